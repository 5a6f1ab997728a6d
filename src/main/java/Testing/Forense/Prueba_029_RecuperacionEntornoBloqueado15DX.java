/*
 * Checks that the forensic recovery service backs up and then empties the fixed database, with
 * user.home redirected to a temporary directory. main runs three stages in order. A first recovery
 * runs with no active-environment file. A second runs after a marker file selects a database under
 * Entornos. Last, the startup completion step runs. ok counts passed checks in the shared static
 * controles, so a failure reports how many checks had already passed.
 */
package Testing.Forense;

import BaseDatos.ConexionSQLite;

import Servicios.ServicioRecuperacionForense15DX;

import java.nio.file.Files;
import java.nio.file.Path;

public final class Prueba_029_RecuperacionEntornoBloqueado15DX {
    /**
     * Starts at zero and grows only after a check passes, so its value in the AssertionError
     * message is the zero-based index of the failing check.
     */
    static int controles = 0;

    static void ok(boolean condicion) {
        if (!condicion) throw new AssertionError("control " + controles);
        controles++;
    }

    public static void main(String[] args) throws Exception {
        // Saved so the finally block can put the real home back, because the path resolution below
        // reads user.home and is pointed at the temporary directory for the whole run.
        String old = System.getProperty("user.home");
        Path home = Files.createTempDirectory("dx2-test");
        try {
            System.setProperty("user.home", home.toString());
            Path root = home.resolve("BELDELOR/Soporte");
            Files.createDirectories(root);
            Path db = root.resolve("beldelor.db");
            Files.writeString(db, "BASE_FORENSE_ORIGINAL");
            // The WAL sidecar name is the database path with "-wal" appended; later checks expect
            // it copied into the backup and gone from beside the database.
            Path wal = Path.of(db + "-wal");
            Files.writeString(wal, "WAL_ORIGINAL");

            // With no active-environment file, the database path resolves to the fixed
            // BELDELOR/Soporte/beldelor.db under user.home.
            ok(ConexionSQLite.obtenerArchivoBaseDatos().toPath().equals(db));
            // First recovery: the fixed database must drop to zero bytes, both files must appear
            // in the returned backup directory along with a SHA-256 manifest, and resolution must
            // stay on the fixed path.
            Path respaldo = ServicioRecuperacionForense15DX.crearEntornoNuevoConRespaldo();
            ok(Files.size(db) == 0);
            ok(Files.readString(respaldo.resolve("beldelor.db")).equals("BASE_FORENSE_ORIGINAL"));
            ok(Files.readString(respaldo.resolve("beldelor.db-wal")).equals("WAL_ORIGINAL"));
            ok(!Files.exists(wal));
            ok(Files.exists(respaldo.resolve("MANIFIESTO_SHA256.txt")));
            ok(ConexionSQLite.obtenerArchivoBaseDatos().toPath().equals(db));

            Path leg = root.resolve("Entornos");
            Files.createDirectories(leg);
            Path other = leg.resolve("beldelor_recuperado_20261026_194235_31206807.db");
            Files.writeString(other, "BASE_ANTERIOR_SELECCIONADA");
            // Only the bare file name goes into the marker, and resolution then points at
            // Entornos/<that name> instead of the fixed database.
            Files.writeString(root.resolve("entorno_activo_15dx.txt"), other.getFileName().toString());
            ok(ConexionSQLite.obtenerArchivoBaseDatos().toPath().equals(other));

            // Second recovery with a selected environment: the marker must be removed, the
            // selected database kept under its own name, and the already empty fixed database kept
            // under PREVIA_FIJA.
            Path respaldo2 = ServicioRecuperacionForense15DX.crearEntornoNuevoConRespaldo();
            ok(!Files.exists(root.resolve("entorno_activo_15dx.txt")));
            ok(Files.size(db) == 0);
            ok(Files.readString(respaldo2.resolve(other.getFileName())).equals("BASE_ANTERIOR_SELECCIONADA"));
            ok(Files.readString(respaldo2.resolve("PREVIA_FIJA/beldelor.db")).isEmpty());
            ok(ConexionSQLite.obtenerArchivoBaseDatos().toPath().equals(db));

            // Running the startup step after a completed recovery must leave the fixed database at
            // zero bytes.
            ServicioRecuperacionForense15DX.completarRecuperacionPendienteAlInicio();
            ok(Files.size(db) == 0);
            System.out.println("HF15DX-2: OK " + controles + " controles de ruta fija y preservación.");
        } finally {
            System.setProperty("user.home", old);
        }
    }
}
