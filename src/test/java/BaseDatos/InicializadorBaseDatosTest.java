/*
 * Points user.home at a temporary folder, runs the schema initializer and checks the result
 * through plain JDBC. The test checks three things: that the database file lies inside that
 * folder, that each of the nine expected tables exists, and that SQLite's user_version equals
 * `InicializadorBaseDatos.VERSION_ESQUEMA`.
 */
package BaseDatos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InicializadorBaseDatosTest {

    @TempDir
    Path carpeta;

    @Test
    void creaElEsquemaEnUnaBaseNuevaYConexionSQLiteLaAbre() throws Exception {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();

        InicializadorBaseDatos.inicializar();

        File base = ConexionSQLite.obtenerArchivoBaseDatos();
        assertTrue(base.toPath().startsWith(carpeta), "la base vive en la carpeta del usuario");
        assertTrue(base.isFile());
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            for (String tabla : List.of("eventos_celda", "abonados", "abonado_aliases", "importaciones",
                    "evento_abonado", "sesiones_forenses", "auditoria_operaciones", "otras_fuentes",
                    "registros_otras_fuentes")) {
                // The table name is a JDBC search pattern, in which "_" matches any single
                // character. `rs.next()` is true when at least one table matches.
                try (ResultSet rs = con.getMetaData().getTables(null, null, tabla, null)) {
                    assertTrue(rs.next(), "falta la tabla " + tabla);
                }
            }
            // user_version is SQLite's header integer; a fresh base reads 0 until the initializer
            // writes the schema version.
            try (ResultSet rs = con.createStatement().executeQuery("PRAGMA user_version")) {
                rs.next();
                assertEquals(InicializadorBaseDatos.VERSION_ESQUEMA, rs.getInt(1));
            }
        }
    }
}
