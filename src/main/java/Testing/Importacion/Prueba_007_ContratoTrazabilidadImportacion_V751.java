/*
 * Checks that initialization adds the import traceability columns to an older schema that lacks
 * them. main points user.home at a new temporary directory, creates legacy versions of
 * eventos_celda and importaciones without the four columns, then runs
 * InicializadorBaseDatos.inicializar twice. After the first run it checks the columns and
 * user_version 700, and after the second it checks that the columns are still there. The temporary
 * directory is not deleted; its database path is printed, and user.home and the forensic mode are
 * reset in finally.
 */
package Testing.Importacion;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public final class Prueba_007_ContratoTrazabilidadImportacion_V751 {

    /**
     * Counts passed checks; the first failure throws before the summary, so the printed N/N always
     * shows equal numbers.
     */
    private static int comprobaciones = 0;

    private Prueba_007_ContratoTrazabilidadImportacion_V751() {
    }

    public static void main(String[] args) throws Exception {
        String userHomeOriginal = System.getProperty("user.home");
        Path entorno = Files.createTempDirectory("beldelor-15cyj-");

        try {
            System.setProperty("user.home", entorno.toString());
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);

            // Must run before inicializar, so the initializer finds legacy tables already in place
            // and has to alter them rather than create them from scratch.
            crearEsquemaHistoricoMinimo();
            InicializadorBaseDatos.inicializar();

            verificar(existeColumna("eventos_celda", "id_importacion"),
                    "eventos_celda.id_importacion fue restaurada.");
            verificar(existeColumna("eventos_celda", "fila_origen_importacion"),
                    "eventos_celda.fila_origen_importacion fue restaurada.");
            verificar(existeColumna("importaciones", "id_fuente_forense"),
                    "importaciones.id_fuente_forense fue restaurada.");
            verificar(existeColumna("importaciones",
                            "id_operacion_forense"),
                    "importaciones.id_operacion_forense fue restaurada.");
            verificar(obtenerUserVersion() == 700,
                    "PRAGMA user_version conserva VERSION_ESQUEMA=700.");

            // A second run over the migrated schema must still leave all four columns in place
            // without failing.
            InicializadorBaseDatos.inicializar();
            verificar(existeColumna("eventos_celda", "id_importacion")
                            && existeColumna(
                            "eventos_celda",
                            "fila_origen_importacion")
                            && existeColumna(
                            "importaciones",
                            "id_fuente_forense")
                            && existeColumna(
                            "importaciones",
                            "id_operacion_forense"),
                    "La migración es idempotente en una segunda inicialización.");

            System.out.println();
            System.out.println(
                    "BELDELOR 7.5.1 PARTE 15CY-J - "
                            + "TRAZABILIDAD IMPORTACION: OK "
                            + comprobaciones + "/" + comprobaciones);
            System.out.println("Base temporal: "
                    + ConexionSQLite.obtenerRutaBaseDatos());
        } finally {
            if (userHomeOriginal == null) {
                System.clearProperty("user.home");
            } else {
                System.setProperty("user.home", userHomeOriginal);
            }
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
        }
    }

    /**
     * eventos_celda lacks id_importacion and fila_origen_importacion, and importaciones lacks
     * id_fuente_forense and id_operacion_forense. These are the four columns the checks in main
     * expect inicializar to add.
     */
    private static void crearEsquemaHistoricoMinimo() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement()) {
            st.execute(
                    "CREATE TABLE eventos_celda ("
                            + "id_evento INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "orden INTEGER NOT NULL, "
                            + "id_celda TEXT, calle TEXT, nro TEXT,"
                            + "localidad TEXT, provincia TEXT, latitud TEXT, "
                            + "longitud TEXT,azimut TEXT, "
                            + "radio_cobertura TEXT, apertura TEXT, "
                            + "empresa TEXT,expediente TEXT, "
                            + "origen TEXT, destino TEXT, "
                            + "inicio TEXT, fin TEXT,"
                            + "modo_operacion TEXT, fecha_carga TEXT);");

            st.execute(
                    "CREATE TABLE importaciones ("
                            + "id_importacion INTEGER PRIMARY KEY "
                            + "AUTOINCREMENT,"
                            + "fecha_importacion TEXT NOT NULL, "
                            + "tipo_fuente TEXT NOT NULL,"
                            + "nombre_archivo TEXT NOT NULL, "
                            + "hash_archivo TEXT,"
                            + "cantidad_registros INTEGER NOT NULL DEFAULT 0,"
                            + "id_abonado_principal INTEGER, "
                            + "abonado_declarado TEXT,"
                            + "clave_abonado_declarado TEXT COLLATE NOCASE,"
                            + "estado TEXT NOT NULL, "
                            + "detalle TEXT);");
        }
    }

    private static boolean existeColumna(String tabla, String columna)
            throws Exception {
        String sql = "PRAGMA table_info(" + tabla + ");";

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            try (PreparedStatement ps = con.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (columna.equalsIgnoreCase(rs.getString("name"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static int obtenerUserVersion() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA user_version;")) {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    /**
     * Throws IllegalStateException on the first false condition, so the counter only reflects
     * checks that passed.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException("[FALLO] " + mensaje);
        }
        comprobaciones++;
        System.out.println("[OK] " + mensaje);
    }
}
