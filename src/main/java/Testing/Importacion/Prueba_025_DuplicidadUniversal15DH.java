/*
 * Checks that the SHA-256 duplicate barrier blocks only sources that were really incorporated, and
 * that the import monitor tells a duplicate rejection apart from a real error. Five tables are
 * built in a private in-memory SQLite database and seeded with seven 64-character hashes, each set
 * up for a different case. Each `consultar` call uses the connection, a hash and a session id, and
 * a non-null return means the hash is blocked. Any failed expectation ends the run with an
 * `AssertionError` carrying the case message. Only when every case passes is the total count
 * printed.
 */
package Testing.Importacion;

import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;

import Servicios.ServicioDuplicidadImportacionForense;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/** HF15DH: bloqueo universal por SHA-256, compatibilidad SQLite y monitor. */
public final class Prueba_025_DuplicidadUniversal15DH {

    private Prueba_025_DuplicidadUniversal15DH() {}

    public static void main(String[] args) throws Exception {
        // Loads the SQLite JDBC driver so that `DriverManager` can resolve the `jdbc:sqlite:` URL,
        // and fails with `ClassNotFoundException` if the driver is not on the classpath.
        Class.forName("org.sqlite.JDBC");
        // Each hash is 64 copies of one character, the length of a hex SHA-256 digest, and every
        // case gets its own hash so that no row can satisfy another case's lookup.
        String hashGeneral = repetir('a');
        String hashFallida = repetir('b');
        String hashSinEventos = repetir('c');
        String hashOtrasFuentes = repetir('d');
        String hashFuenteExterna = repetir('e');
        String hashCarpeta = repetir('f');
        String hashNueva = repetir('0');
        // One barrier instance serves every lookup, and the connection is passed in on each call.
        ServicioDuplicidadImportacionForense barrera =
                new ServicioDuplicidadImportacionForense();
        int comprobaciones = 0;

        // An in-memory SQLite database exists only for this connection and is discarded when it
        // closes, so no real database is touched.
        try (Connection con = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement st = con.createStatement()) {
            st.execute("CREATE TABLE importaciones (id_importacion INTEGER PRIMARY KEY, hash_archivo TEXT, estado TEXT, nombre_archivo TEXT)");
            st.execute("CREATE TABLE eventos_celda (id_evento INTEGER PRIMARY KEY, id_importacion INTEGER)");
            st.execute("CREATE TABLE otras_fuentes (id_fuente INTEGER PRIMARY KEY, hash_sha256 TEXT, nombre_archivo TEXT)");
            st.execute("CREATE TABLE registros_otras_fuentes (id_registro INTEGER PRIMARY KEY, id_fuente INTEGER)");
            st.execute("CREATE TABLE fuentes_forenses (id_fuente INTEGER PRIMARY KEY, id_sesion INTEGER, hash_sha256 TEXT, nombre_fuente TEXT, estado_procesamiento TEXT, cantidad_registros_importados INTEGER)");

            try (PreparedStatement ps = con.prepareStatement("INSERT INTO importaciones VALUES (?, ?, ?, ?)")) {
                // Rows 1 and 3 are both COMPLETADA, but only row 1 gets a row in `eventos_celda`,
                // so the test separates a completed import with events from one with none.
                insertarImportacion(ps, 1, hashGeneral, "COMPLETADA", "original.xls");
                insertarImportacion(ps, 2, hashFallida, "FALLIDA", "fallida.xlsx");
                insertarImportacion(ps, 3, hashSinEventos, "COMPLETADA", "sin_eventos.txt");
            }
            // Event 100 points at import 1, which is the only import that has incorporated data.
            st.execute("INSERT INTO eventos_celda VALUES (100,1)");
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO otras_fuentes VALUES (?, ?, ?)")) {
                ps.setInt(1, 4); ps.setString(2, hashOtrasFuentes); ps.setString(3, "fuente.pdf"); ps.executeUpdate();
                ps.setInt(1, 5); ps.setString(2, hashFuenteExterna); ps.setString(3, "fuente_sin_registros.pdf"); ps.executeUpdate();
            }
            // Record 10 belongs to source 4, so source 5 is left with no records.
            st.execute("INSERT INTO registros_otras_fuentes VALUES (10,4)");
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO fuentes_forenses VALUES (?, ?, ?, ?, ?, ?)")) {
                // Folder source 6 belongs to session 77, is PROCESADO and reports 12 imported
                // records, and the lookups below depend on that session.
                ps.setInt(1, 6); ps.setLong(2, 77L); ps.setString(3, hashCarpeta);
                ps.setString(4, "archivo_de_carpeta.txt"); ps.setString(5, "PROCESADO");
                ps.setInt(6, 12); ps.executeUpdate();
            }

            exigir(barrera.consultar(con, hashGeneral, 77L) != null, "Archivo GENERAL completo debe bloquearse");
            comprobaciones++;
            // Upper-casing a 64-character run of 'a' gives a run of 'A', so this passes only if
            // the stored and queried hashes are matched without regard to case.
            exigir(barrera.consultar(con, hashGeneral.toUpperCase(), 77L) != null, "La comparación SHA-256 debe ignorar mayúsculas");
            comprobaciones++;
            exigir(barrera.consultar(con, hashFallida, 77L) == null, "Importación FALLIDA no es una incorporación");
            comprobaciones++;
            exigir(barrera.consultar(con, hashSinEventos, 77L) == null, "Importación sin eventos no debe bloquear");
            comprobaciones++;
            exigir(barrera.consultar(con, hashOtrasFuentes, 77L) != null, "Fuente OTRAS FUENTES incorporada debe bloquear");
            comprobaciones++;
            exigir(barrera.consultar(con, hashFuenteExterna, 77L) == null, "Fuente externa sin registros no debe bloquear");
            comprobaciones++;
            exigir(barrera.consultar(con, hashCarpeta, 77L) != null, "Fuente individual incorporada en carpeta debe bloquear");
            comprobaciones++;
            // The same folder hash is expected to block in session 77 but be admitted in session
            // 78, so for that table the session id decides the result.
            exigir(barrera.consultar(con, hashCarpeta, 78L) == null, "Una referencia histórica de otra sesión no basta por sí sola");
            comprobaciones++;
            exigir(barrera.consultar(con, hashNueva, 77L) == null, "Fuente nueva debe ser admitida");
            comprobaciones++;
        }

        // Both entries use the same constructor and differ only in the message passed to `error`,
        // so the test expects that message text alone to choose between RECHAZADO and ERROR.
        EntradaMonitorImportacion entrada = new EntradaMonitorImportacion(1L, new File("repetida.xls"), "GENERAL");
        entrada.error("Importación rechazada por SHA-256 idéntico a una fuente previamente incorporada.");
        exigir(entrada.getEstado() == EstadoMonitorImportacion.RECHAZADO, "El monitor debe mostrar RECHAZADO");
        exigir(entrada.getRegistros() == 0L, "Rechazo no puede declarar registros incorporados");
        // Two checks passed here, which brings the total to 9 database checks plus 3 monitor
        // checks, 12 in all.
        comprobaciones += 2;
        EntradaMonitorImportacion fallida = new EntradaMonitorImportacion(2L, new File("fallida.xls"), "GENERAL");
        fallida.error("Fallo inesperado de importación");
        exigir(fallida.getEstado() == EstadoMonitorImportacion.ERROR, "El error real debe conservar su estado ERROR");
        comprobaciones++;

        System.out.println("HF15DH: OK " + comprobaciones + " verificaciones SQLite/monitor. BD operativa intacta.");
    }

    private static void insertarImportacion(PreparedStatement ps, int id, String hash,
                                            String estado, String nombre) throws Exception {
        ps.setInt(1, id); ps.setString(2, hash); ps.setString(3, estado);
        ps.setString(4, nombre); ps.executeUpdate();
    }

    /**
     * Builds the 64-character string without a separator, and the capacity is set to the final
     * length so the builder never grows.
     */
    private static String repetir(char caracter) {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < 64; i++) sb.append(caracter);
        return sb.toString();
    }

    /**
     * Uses `AssertionError` instead of the `assert` keyword, so the checks run even when the JVM
     * is started without `-ea`.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
