/*
 * Runs a standalone check of the subscriber service against a SQLite database created under a
 * throwaway user.home directory. main redirects user.home, initializes the schema and runs one
 * ordered sequence of checks, and its finally block restores the property and deletes the
 * directory. The checks depend on each other: subscriber A is created, edited, recoloured,
 * duplicated, linked to events, shares one event with B, is removed and is then recreated, so
 * reordering them changes the expected counts. Each SQL helper opens and closes its own connection
 * through ConexionSQLite, and comprobar stops the whole run at the first failed check.
 */
package Testing.Abonados;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.Abonado;

import Servicios.ServicioAbonados;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Pruebas HF32 de Administrador de Abonados.
 *
 * <p>La prueba usa un user.home temporal que se elimina al terminar.</p>
 */
public final class Prueba_003_AdministradorAbonados_V751 {

    /**
     * Incremented by comprobar before the condition is tested, so the number in a failure message
     * is the 1-based position of the failing check.
     */
    private static int comprobaciones = 0;
    /**
     * Set by prepararEntornoTemporal and removed from disk by restaurarEntorno; it stays null if
     * directory creation fails.
     */
    private static Path hogarTemporal;
    /**
     * May be null when user.home was unset, in which case restaurarEntorno clears the property
     * instead of setting it.
     */
    private static String hogarOriginal;

    private Prueba_003_AdministradorAbonados_V751() {
    }

    public static void main(String[] args) throws Exception {
        // user.home is redirected before any database call, and the finally block undoes it even
        // when inicializar or a check throws.
        prepararEntornoTemporal();
        try {
            InicializadorBaseDatos.inicializar();
            ejecutarPruebas();
            System.out.println();
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DEL ADMINISTRADOR DE ABONADOS HF32 FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            restaurarEntorno();
        }
    }

    private static void ejecutarPruebas() throws Exception {
        ServicioAbonados servicio = new ServicioAbonados("PRUEBA_ADMINISTRADOR_ABONADOS_HF32");

        // The schema is checked before any service call that depends on the conservar_sin_eventos
        // column.
        comprobar(existeColumna("abonados", "conservar_sin_eventos"),
                "La migración HF32 creó conservar_sin_eventos.");

        Abonado abonadoA = servicio.crearAbonadoAdministrado("11 5555-3201", "OBJETIVO HF32 A");
        comprobar(abonadoA.getIdAbonado() != null, "El Administrador puede crear un abonado nuevo.");
        comprobar(abonadoA.isConservarSinEventos(),
                "El abonado creado manualmente puede conservarse sin eventos.");
        // The colour must be '#' followed by exactly six uppercase hex digits, so a lowercase
        // value such as #12abcd fails this check.
        comprobar(abonadoA.getColorMapa().matches("#[0-9A-F]{6}"),
                "El abonado nuevo recibe color automático persistente.");
        long idA = abonadoA.getIdAbonado();
        // Kept so the later restore step can be compared against the colour assigned at creation.
        String colorAutomaticoA = abonadoA.getColorMapa();

        comprobar(servicio.contarEventosPorAbonado(idA) == 0,
                "El abonado nuevo puede existir inicialmente sin eventos.");
        // At this point A is the only subscriber and has no events, so a return of 0 shows the
        // purge skipped it because of its conservar_sin_eventos flag.
        comprobar(servicio.retirarAbonadosSinEventos() == 0,
                "La depuración histórica no retira abonados creados por el administrador.");
        comprobar(servicio.obtenerPorId(idA).isActivo(),
                "El abonado manual vacío permanece activo después de depurar.");

        // The current number and observations are passed back unchanged so that only the alias
        // differs.
        Abonado aliasActualizado = servicio.actualizarDatosAbonado(
                idA, abonadoA.getNumeroMostrado(), "OBJETIVO PRINCIPAL HF32", abonadoA.getObservaciones());
        comprobar("OBJETIVO PRINCIPAL HF32".equals(aliasActualizado.getAlias()),
                "El alias descriptivo se administra desde el mismo registro.");

        Abonado colorManual = servicio.cambiarColorMapa(idA, "#123ABC");
        comprobar("#123ABC".equals(colorManual.getColorMapa()),
                "El color manual se guarda como #RRGGBB.");
        comprobar("#123ABC".equals(servicio.obtenerPorId(idA).getColorMapa()),
                "El color manual persiste al volver a leer SQLite.");
        Abonado colorRestaurado = servicio.restablecerColorMapaAutomatico(idA);
        comprobar(colorAutomaticoA.equals(colorRestaurado.getColorMapa()),
                "Restablecer color recupera el color automático determinístico.");

        // Only IllegalStateException sets the flag; any other exception escapes and aborts main,
        // and a call that succeeds leaves the flag false so the check fails.
        boolean duplicadoRechazado = false;
        try {
            servicio.crearAbonadoAdministrado("11 5555-3201", "DUPLICADO");
        } catch (IllegalStateException esperado) {
            duplicadoRechazado = true;
        }
        comprobar(duplicadoRechazado,
                "El Administrador no crea dos abonados activos equivalentes.");

        Abonado abonadoB = servicio.crearAbonadoAdministrado("11 5555-3202", "OBJETIVO HF32 B");
        long idB = abonadoB.getIdAbonado();

        // Event 1 links A's number to a third number, while event 2 links A to B, so event 2
        // becomes the shared one; both ids are SQLite rowids.
        int idEventoSoloA = insertarEvento(1, "11 5555-3201", "11 5555-9001");
        int idEventoCompartido = insertarEvento(2, "11 5555-3201", "11 5555-3202");

        comprobar(servicio.asignarEventos(idA,
                        Arrays.asList(idEventoSoloA, idEventoCompartido),
                        "MANUAL", null) == 2,
                "El abonado A puede recibir sus dos eventos.");

        comprobar(servicio.asignarEventos(idB,
                        Collections.singletonList(idEventoCompartido),
                        "MANUAL", null) == 1,
                "El evento compartido puede pertenecer también al abonado B.");

        // The fresh database holds only the two inserted events, so this baseline is 2.
        long eventosAntes = contarFilas("eventos_celda");
        comprobar(eventosAntes == 2, "General contiene los dos eventos antes de eliminar el abonado.");

        ServicioAbonados.ResultadoEliminacionAbonados resultado =
                servicio.eliminarAbonadosAdministrados(Collections.singletonList(idA));

        comprobar(resultado.getAbonadosEliminados() == 1,
                "La eliminación administrativa retiró un abonado.");
        // The expected 2 are A's link to the event it alone holds and its link to the shared
        // event; B's link must survive.
        comprobar(resultado.getRelacionesEliminadas() == 2,
                "Se retiraron solamente las relaciones del abonado eliminado.");
        comprobar(contarFilas("eventos_celda") == eventosAntes,
                "Eliminar el abonado no elimina eventos de General.");
        comprobar(!servicio.obtenerPorId(idA).isActivo(),
                "El abonado eliminado queda inactivo para conservar trazabilidad.");
        comprobar(servicio.contarEventosPorAbonado(idA) == 0,
                "El abonado eliminado ya no conserva relaciones de eventos.");
        comprobar(servicio.contarEventosPorAbonado(idB) == 1,
                "Las relaciones de otros abonados se conservan.");
        // Traced: event 1 lost its only link and event 2 keeps B's, so exactly one event is left
        // without subscribers.
        comprobar(servicio.contarEventosSinAsignar() == 1,
                "El evento que quedó sin abonados pasa a SIN ASIGNAR.");
        comprobar(contarRelacionesEvento(idEventoCompartido) == 1,
                "El evento compartido conserva una sola relación, la del abonado B.");
        comprobar(contarAliasesNumericos(idA) == 0,
                "Las variantes numéricas del abonado retirado fueron eliminadas.");
        comprobar(servicio.obtenerPorId(idA).getAlias().isEmpty(),
                "El alias descriptivo del abonado retirado fue limpiado.");

        // The earlier duplicate attempt threw while A was active; after removal the same number
        // must succeed and return A's original id.
        Abonado reactivado = servicio.crearAbonadoAdministrado("11 5555-3201", "OBJETIVO REACTIVADO HF32");
        comprobar(reactivado.getIdAbonado().equals(idA),
                "Recrear un abonado retirado reactiva el mismo ID persistente.");
        comprobar(reactivado.isConservarSinEventos(),
                "El abonado reactivado vuelve a poder permanecer sin eventos.");
        comprobar(reactivado.getColorMapa().matches("#[0-9A-F]{6}"),
                "El abonado reactivado conserva un color cartográfico válido.");
    }

    /**
     * Inserts one event with a cell id built from orden (orden 2 gives HF32-CELDA-2) and fixed
     * mode and load time, and returns the new rowid.
     */
    private static int insertarEvento(int orden,
                                      String origen,
                                      String destino) throws Exception {
        String sql = "INSERT INTO eventos_celda "
                + "(orden, id_celda, origen, destino, modo_operacion, fecha_carga) "
                + "VALUES (?, ?, ?, ?, ?, ?);";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, orden);
            ps.setString(2, "HF32-CELDA-" + orden);
            ps.setString(3, origen);
            ps.setString(4, destino);
            ps.setString(5, "LLAMADAS");
            ps.setString(6, "2026-09-07 22:00:00");
            ps.executeUpdate();

            // last_insert_rowid() is tracked per connection, so it has to be read on the same
            // connection that ran the INSERT.
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT last_insert_rowid() AS id_evento;")) {
                if (!rs.next()) {
                    throw new IllegalStateException("No se obtuvo el id_evento insertado.");
                }
                return rs.getInt("id_evento");
            }
        }
    }

    private static boolean existeColumna(String tabla, String columna) throws Exception {
        if (tabla == null || !tabla.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Nombre de tabla no válido.");
        }

        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + tabla + ");")) {
            while (rs.next()) {
                // Column names are matched case-insensitively; a missing table yields no rows and
                // so false.
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same name check as existeColumna because the name is concatenated into the query; the
     * fallback 0 applies only when no row is returned.
     */
    private static long contarFilas(String tabla) throws Exception {
        if (tabla == null || !tabla.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Nombre de tabla no válido.");
        }

        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) AS total FROM " + tabla + ";")) {
            return rs.next() ? rs.getLong("total") : 0L;
        }
    }

    private static long contarRelacionesEvento(int idEvento) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT COUNT(*) AS total FROM evento_abonado WHERE id_evento = ?;")) {
            ps.setInt(1, idEvento);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    private static long contarAliasesNumericos(long idAbonado) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT COUNT(*) AS total FROM abonado_aliases WHERE id_abonado = ?;")) {
            ps.setLong(1, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * The absolute path is stored so the property does not depend on the current working
     * directory.
     */
    private static void prepararEntornoTemporal() throws Exception {
        hogarOriginal = System.getProperty("user.home");
        hogarTemporal = Files.createTempDirectory("beldelor-prueba-administrador-abonados-hf32-");
        System.setProperty("user.home", hogarTemporal.toAbsolutePath().toString());
    }

    private static void restaurarEntorno() throws Exception {
        if (hogarOriginal == null) {
            System.clearProperty("user.home");
        } else {
            System.setProperty("user.home", hogarOriginal);
        }

        // Reverse lexicographic order puts each child before its parent directory, so files are
        // deleted before the folders that hold them; individual delete failures are ignored so
        // cleanup never hides the test outcome.
        if (hogarTemporal != null && Files.exists(hogarTemporal)) {
            try (Stream<Path> rutas = Files.walk(hogarTemporal)) {
                rutas.sorted(Comparator.reverseOrder()).forEach(ruta -> {
                    try {
                        Files.deleteIfExists(ruta);
                    } catch (Exception ignorado) {
                    }
                });
            }
        }
    }

    /**
     * Prints one [OK n] line per passed check; a false condition throws IllegalStateException,
     * which ends main after the finally cleanup.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        comprobaciones++;
        if (!condicion) {
            throw new IllegalStateException(
                    "Falló la comprobación " + comprobaciones + ": " + descripcion);
        }
        System.out.println("[OK " + comprobaciones + "] " + descripcion);
    }
}
