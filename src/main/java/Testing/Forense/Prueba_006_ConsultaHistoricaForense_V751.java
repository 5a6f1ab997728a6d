/*
 * Exercises the process-wide historical-query switch of the SQLite connection helper against a
 * throwaway directory, then checks text patterns in several application source files. It first
 * seeds a table in normal mode. It then switches the mode on and confirms that new connections can
 * read but reject writes, and that the sources DAO and service see no schema and an empty list.
 * Finally it switches back and confirms writes work again without touching earlier rows. The mode
 * flag and the user.home property are shared process state, so the finally block resets both and
 * deletes the temporary directory even when a check throws. Twelve checks are expected, matching
 * the printed denominator.
 */
package Testing.Forense;

import BaseDatos.ConexionSQLite;

import DAO.OtrasFuentesDAO;

import Servicios.ServicioOtrasFuentes;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;

/**
 * Pruebas de la PARTE 15CY-F: consulta histórica forense local.
 *
 * <p>Se utiliza una base temporal aislada para validar que el modo de consulta
 * histórica interpreta la ausencia de OTRAS FUENTES como inventario vacío sin
 * modificar la base y abre nuevas conexiones exclusivamente en modo lectura.
 * La prueba finaliza restaurando el estado previo del proceso.</p>
 */
public final class Prueba_006_ConsultaHistoricaForense_V751 {

    private static int comprobaciones = 0;
    /**
     * Saved before redirection. If it is null, the finally block skips the restore and the
     * property keeps pointing at the temporary directory.
     */
    private static String userHomeOriginal;
    private static Path temporal;

    private Prueba_006_ConsultaHistoricaForense_V751() {
    }

    public static void main(String[] args) throws Exception {
        userHomeOriginal = System.getProperty("user.home");
        temporal = Files.createTempDirectory("beldelor_prueba_15cyf_consulta_historica_");
        try {
            // Set before any connection is requested and before any mode change.
            System.setProperty("user.home", temporal.toString());
            // Forces normal mode explicitly, so the seeding steps can write whatever the flag held
            // before.
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            try (Connection con = ConexionSQLite.obtenerConexion();
                 Statement st = con.createStatement()) {
                comprobar(leerPragmaQueryOnly(st) == 0,
                        "El modo normal abre SQLite con query_only desactivado.");
                st.execute("CREATE TABLE control_lectura (id INTEGER PRIMARY KEY, valor TEXT);");
                st.execute("INSERT INTO control_lectura(id,valor) VALUES (1,'ORIGINAL');");
            }

            ConexionSQLite.establecerModoConsultaHistoricaForense(true);
            try (Connection con = ConexionSQLite.obtenerConexion();
                 Statement st = con.createStatement()) {
                comprobar(leerPragmaQueryOnly(st) == 1,
                        "La consulta histórica abre nuevas conexiones con query_only=1.");
                try (ResultSet rs = st.executeQuery(
                        "SELECT valor FROM control_lectura WHERE id=1;")) {
                    comprobar(rs.next() && "ORIGINAL".equals(rs.getString(1)),
                            "La consulta histórica permite leer datos persistidos.");
                }
                // The insert must throw SQLException. If it succeeds silently, the flag stays
                // false and the next check fails.
                boolean escrituraBloqueada = false;
                try {
                    st.execute("INSERT INTO control_lectura(id,valor) VALUES (2,'NO');");
                } catch (SQLException ex) {
                    escrituraBloqueada = true;
                }
                comprobar(escrituraBloqueada,
                        "SQLite rechaza escrituras mientras la consulta histórica está activa.");

                OtrasFuentesDAO dao = new OtrasFuentesDAO();
                comprobar(!dao.existeEsquema(con),
                        "Una base histórica sin OTRAS FUENTES se reconoce sin modificarla.");
            }

            // Runs after the connection block closes but with the mode still on, so the service
            // obtains its own connection under historical mode.
            comprobar(new ServicioOtrasFuentes().listarFuentes().isEmpty(),
                    "OTRAS FUENTES interpreta el esquema ausente como inventario vacío.");

            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            try (Connection con = ConexionSQLite.obtenerConexion();
                 Statement st = con.createStatement()) {
                comprobar(leerPragmaQueryOnly(st) == 0,
                        "Al salir del modo histórico las nuevas conexiones recuperan modo normal.");
                st.execute("INSERT INTO control_lectura(id,valor) VALUES (3,'LOCAL');");
                try (ResultSet rs = st.executeQuery(
                        "SELECT COUNT(*) FROM control_lectura;")) {
                    // Expected 2: row 1 from seeding plus row 3 just inserted, because the row 2
                    // insert was refused in historical mode.
                    comprobar(rs.next() && rs.getInt(1) == 2,
                            "El modo normal vuelve a permitir escrituras sin alterar los datos previos.");
                }
            }

            comprobarContratosFuente();

            System.out.println();
            System.out.println("BELDELOR 7.5.1 PARTE 15CY-F - CONSULTA HISTORICA FORENSE: OK "
                    + comprobaciones + "/12");
        } finally {
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            if (userHomeOriginal != null) {
                System.setProperty("user.home", userHomeOriginal);
            }
            eliminarRecursivamente(temporal);
        }
    }

    /**
     * Checks by plain substring search, so reformatting or renaming inside the read files changes
     * the outcome. The first check needs the preflight call text to appear before the initializer
     * call text. indexOf returns -1 when either is absent, which fails the combined condition.
     */
    private static void comprobarContratosFuente() throws Exception {
        String pantalla = leerFuente("BELDELOR/Pantalla_Principal.java");
        int preflight = pantalla.indexOf(
                "requiereConsultaHistoricaPorSesionAjenaSinModificarBase");
        int inicializador = pantalla.indexOf("InicializadorBaseDatos.inicializar()");
        comprobar(preflight >= 0 && inicializador > preflight,
                "La sesión ajena se detecta antes de ejecutar el inicializador productivo.");

        String eventos = leerFuente("Servicios/ServicioEventos.java");
        comprobar(eventos.contains("!ConexionSQLite.isModoConsultaHistoricaForense()")
                        && eventos.contains("verificarIntegridadDatasetSesionActiva()"),
                "GENERAL conserva la verificación forense normal y la omite sólo para consulta histórica.");

        String tabs = leerFuente("Controladores/ControladorTabsAbonados.java");
        comprobar(tabs.contains("ConexionSQLite.isModoConsultaHistoricaForense()")
                        && tabs.contains("retirarAbonadosSinEventos()"),
                "La reconstrucción de Abonados evita la limpieza mutante únicamente en consulta histórica.");

        String modoForense = leerFuente("Servicios/ServicioModoForense.java");
        comprobar(modoForense.contains("asegurarYVerificarContinuidadSesion(")
                        && modoForense.contains("verificarHmac("),
                "La continuidad criptográfica 15CY permanece como barrera de las operaciones forenses.");
    }

    /**
     * Tries the path relative to the working directory, then the same path under src, and throws
     * IllegalStateException if neither is a regular file.
     */
    private static String leerFuente(String relativa) throws Exception {
        Path directa = Path.of(relativa);
        if (Files.isRegularFile(directa)) {
            return Files.readString(directa);
        }
        Path bajoSrc = Path.of("src").resolve(relativa);
        if (Files.isRegularFile(bajoSrc)) {
            return Files.readString(bajoSrc);
        }
        throw new IllegalStateException("No se encontró el fuente requerido para la prueba: " + relativa);
    }

    private static int leerPragmaQueryOnly(Statement st) throws SQLException {
        try (ResultSet rs = st.executeQuery("PRAGMA query_only;")) {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    private static void comprobar(boolean condicion, String descripcion) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + descripcion);
        }
        System.out.println("[OK " + comprobaciones + "] " + descripcion);
    }

    /**
     * Sorting the walked paths in reverse puts children before their parent directory, which
     * matters because File.delete cannot remove a non-empty directory. Exceptions and individual
     * delete failures are ignored.
     */
    private static void eliminarRecursivamente(Path ruta) {
        if (ruta == null || !Files.exists(ruta)) {
            return;
        }
        try {
            Files.walk(ruta)
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        } catch (Exception ignorada) {
            // La eliminación del directorio temporal no debe ocultar el resultado.
        }
    }
}
