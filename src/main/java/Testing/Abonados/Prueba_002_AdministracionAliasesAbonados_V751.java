/*
 * Exercises ServicioAbonados against a throwaway SQLite database. main points user.home to a
 * temporary directory before initializing the database, and always restores the property and
 * deletes that directory afterwards. Events are written straight into eventos_celda over JDBC.
 * Subscribers are created through the service, linked to events, have their aliases edited, and
 * are retired when they have no events. comprobar throws on the first failed check, so the success
 * banner prints only if every check passed.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Verifica la administración manual de alias y la depuración de abonados sin eventos.
 *
 * <p>La prueba utiliza una base SQLite temporal. Además, redirige temporalmente
 * {@code user.home} a un directorio temporal que se elimina al terminar.</p>
 */
public class Prueba_002_AdministracionAliasesAbonados_V751 {

    /**
     * Running number of checks, used both in the OK line and in the failure message.
     */
    private static int comprobaciones;
    /**
     * Set by prepararEntornoTemporal and read by restaurarEntorno; a null hogarOriginal means
     * user.home had no value and is cleared rather than restored.
     */
    private static Path hogarTemporal;
    private static String hogarOriginal;

    private Prueba_002_AdministracionAliasesAbonados_V751() {
    }

    /**
     * The finally block restores user.home and removes the temporary directory even when a check
     * throws; the exception still propagates, so a failed run ends with an error.
     */
    public static void main(String[] args) throws Exception {
        prepararEntornoTemporal();
        try {
            InicializadorBaseDatos.inicializar();
            ejecutarPruebas();
            System.out.println();
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DE ALIAS Y DEPURACION DE ABONADOS FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            restaurarEntorno();
        }
    }

    /**
     * All steps share one database, so the order matters: each expected count depends on the
     * inserts, assignments and purges made before it.
     */
    private static void ejecutarPruebas() throws Exception {
        ServicioAbonados servicio = new ServicioAbonados("PRUEBA_ALIAS_ABONADOS");

        comprobar(Files.exists(Path.of(ConexionSQLite.obtenerRutaBaseDatos())), "La base temporal fue creada.");

        // Two events with distinct origins; their ids come from last_insert_rowid and are later
        // used to link subscribers.
        int idEventoA = insertarEvento(1, "11 5555-1001", "11 5555-9001");
        int idEventoB = insertarEvento(2, "11 5555-1002", "11 5555-9002");
        comprobar(idEventoA > 0, "El evento A tiene id_evento.");
        comprobar(idEventoB > 0, "El evento B tiene id_evento.");
        comprobar(contarFilas("eventos_celda") == 2L, "General contiene dos eventos.");

        // Three subscribers are created; the third never receives an event, which makes it the
        // only target of the first purge.
        Abonado abonadoA = servicio.obtenerOCrearAbonado("11 5555-1001", "ALIAS INICIAL A", "Prueba de alias", "PRUEBA_ALIAS");
        Abonado abonadoB = servicio.obtenerOCrearAbonado("11 5555-1002", "ALIAS INICIAL B", "Prueba de alias", "PRUEBA_ALIAS");
        Abonado abonadoSinEventos = servicio.obtenerOCrearAbonado("11 5555-1003", "SIN COMUNICACIONES", "Debe retirarse de las vistas activas", "PRUEBA_ALIAS");

        comprobar(abonadoA.getIdAbonado() != null, "El abonado A tiene identificador.");
        comprobar(abonadoB.getIdAbonado() != null, "El abonado B tiene identificador.");
        comprobar(abonadoSinEventos.getIdAbonado() != null, "El abonado sin eventos tiene identificador.");
        // The count of three holds only because the database starts empty.
        comprobar(servicio.listarActivos().size() == 3, "Antes de depurar existen tres abonados activos.");

        // asignarEventos is expected to return the number of events linked, which is 1 for each
        // single-element list.
        comprobar(servicio.asignarEventos(abonadoA.getIdAbonado(), Collections.singletonList(idEventoA), "MANUAL", null) == 1,
                "El evento A fue asignado al abonado A.");
        comprobar(servicio.asignarEventos(abonadoB.getIdAbonado(), Collections.singletonList(idEventoB), "MANUAL", null) == 1,
                "El evento B fue asignado al abonado B.");
        comprobar(servicio.contarEventosPorAbonado(abonadoA.getIdAbonado()) == 1,
                "El abonado A conserva una comunicación.");
        comprobar(servicio.contarEventosPorAbonado(abonadoB.getIdAbonado()) == 1,
                "El abonado B conserva una comunicación.");
        comprobar(servicio.contarEventosPorAbonado(abonadoSinEventos.getIdAbonado()) == 0,
                "El tercer abonado no tiene comunicaciones.");

        // Only the alias changes; the shown number and the observations are passed back unchanged.
        // The checks then confirm that the number and the event link are untouched.
        String numeroOriginalA = abonadoA.getNumeroMostrado();
        Abonado abonadoActualizado = servicio.actualizarDatosAbonado(
                abonadoA.getIdAbonado(),
                numeroOriginalA,
                "INVESTIGADO PRINCIPAL",
                abonadoA.getObservaciones());
        comprobar("INVESTIGADO PRINCIPAL".equals(abonadoActualizado.getAlias()), "El alias descriptivo fue actualizado.");
        comprobar(numeroOriginalA.equals(abonadoActualizado.getNumeroMostrado()), "La edición del alias no modificó el número principal.");
        comprobar(servicio.contarEventosPorAbonado(abonadoA.getIdAbonado()) == 1, "Editar el alias no modificó sus relaciones.");

        // Passing an empty alias clears it; the check calls isEmpty directly, so it expects a
        // non-null empty alias back.
        Abonado abonadoBActualizado = servicio.actualizarDatosAbonado(
                abonadoB.getIdAbonado(),
                abonadoB.getNumeroMostrado(),
                "",
                abonadoB.getObservaciones());
        comprobar(abonadoBActualizado.getAlias().isEmpty(), "Un alias descriptivo puede eliminarse.");
        comprobar(servicio.contarEventosPorAbonado(abonadoB.getIdAbonado()) == 1,
                "Quitar el alias no desasignó comunicaciones.");

        // At this point only abonadoSinEventos has zero events, so exactly 1 is retired.
        // obtenerPorId still finds it, showing it is marked inactive rather than deleted.
        int retirados = servicio.retirarAbonadosSinEventos();
        comprobar(retirados == 1, "La depuración retiró al único abonado sin eventos.");
        comprobar(!servicio.obtenerPorId(abonadoSinEventos.getIdAbonado()).isActivo(),
                "El abonado sin eventos quedó inactivo.");
        comprobar(servicio.listarActivos().size() == 2, "Solo permanecen activos los abonados con comunicaciones.");
        comprobar(idsActivosContienen(servicio.listarActivos(),
                        abonadoA.getIdAbonado(), abonadoB.getIdAbonado()),
                "El listado activo conserva A y B.");

        // Removing B's only event deactivates B right away, without another purge; A is then the
        // sole active subscriber and keeps its alias.
        comprobar(servicio.quitarEvento(idEventoB, abonadoB.getIdAbonado()),
                "La última relación del abonado B fue retirada.");
        comprobar(servicio.contarEventosPorAbonado(abonadoB.getIdAbonado()) == 0,
                "El abonado B quedó con cero comunicaciones.");
        comprobar(!servicio.obtenerPorId(abonadoB.getIdAbonado()).isActivo(),
                "El abonado B fue desactivado al perder su última relación.");
        comprobar(servicio.listarActivos().size() == 1, "El listado activo ya no contiene al abonado B.");
        comprobar(servicio.listarActivos().get(0).getIdAbonado().equals(abonadoA.getIdAbonado()),
                "El abonado A es el único que debe conservar pestaña.");
        comprobar("INVESTIGADO PRINCIPAL".equals(servicio.listarActivos().get(0).getAlias()),
                "El listado activo conserva el alias definido por el usuario.");

        // A second purge finds nothing because A still has its event and the other two are already
        // inactive. The table counts confirm that no event rows were deleted and that only A's
        // link remains.
        comprobar(servicio.retirarAbonadosSinEventos() == 0, "Una segunda depuración es idempotente.");
        comprobar(contarFilas("eventos_celda") == 2L, "La depuración nunca eliminó eventos de General.");
        comprobar(contarFilas("evento_abonado") == 1L, "Solo permanece la relación válida del abonado A.");
    }

    /**
     * Inserts a row with a fixed mode and a cell id built from orden (orden 1 gives
     * "ALIAS-CELDA-1"). The id is read with last_insert_rowid on the same connection, since SQLite
     * tracks that value per connection; a missing result row throws.
     */
    private static int insertarEvento(int orden, String origen, String destino) throws Exception {
        String sql = "INSERT INTO eventos_celda " +
                "(orden, id_celda, origen, destino, modo_operacion, fecha_carga) " +
                "VALUES (?, ?, ?, ?, ?, ?);";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, orden);
            ps.setString(2, "ALIAS-CELDA-" + orden);
            ps.setString(3, origen);
            ps.setString(4, destino);
            ps.setString(5, "LLAMADAS");
            ps.setString(6, "2026-07-24 21:00:00");
            ps.executeUpdate();

            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT last_insert_rowid() AS id_evento;")) {
                if (!rs.next()) {
                    throw new IllegalStateException("No se obtuvo el id_evento insertado.");
                }
                return rs.getInt("id_evento");
            }
        }
    }

    /**
     * Returns true only if the sizes match and every expected id appears in the list; null entries
     * and null ids are skipped. For example, lists [A, B] with expected (A, B) pass, while [A, A]
     * with expected (A, B) fail because B is not found.
     */
    private static boolean idsActivosContienen(List<Abonado> abonados, long... idsEsperados) {
        if (abonados == null || abonados.size() != idsEsperados.length) {
            return false;
        }
        for (long idEsperado : idsEsperados) {
            boolean encontrado = false;
            for (Abonado abonado : abonados) {
                if (abonado != null && abonado.getIdAbonado() != null && abonado.getIdAbonado() == idEsperado) {
                    encontrado = true;
                    break;
                }
            }
            if (!encontrado) {
                return false;
            }
        }
        return true;
    }

    /**
     * The table name is concatenated into the SQL, so it is limited to letters, digits and
     * underscores; an empty result yields 0.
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

    /**
     * Saves the current home before replacing it; it must run before the database is initialized.
     */
    private static void prepararEntornoTemporal() throws Exception {
        hogarOriginal = System.getProperty("user.home");
        hogarTemporal = Files.createTempDirectory("beldelor-prueba-alias-abonados-");
        System.setProperty("user.home", hogarTemporal.toAbsolutePath().toString());
    }

    /**
     * Sorting the walked paths in reverse puts children before their parents, so files are deleted
     * before the directories that hold them; individual deletion errors are ignored.
     */
    private static void restaurarEntorno() throws Exception {
        if (hogarOriginal == null) {
            System.clearProperty("user.home");
        } else {
            System.setProperty("user.home", hogarOriginal);
        }

        if (hogarTemporal != null && Files.exists(hogarTemporal)) {
            try (Stream<Path> rutas = Files.walk(hogarTemporal)) {
                rutas.sorted(Comparator.reverseOrder())
                        .forEach(ruta -> {
                            try {
                                Files.deleteIfExists(ruta);
                            } catch (Exception ignorado) {
                                // El borrado no debe enmascarar el resultado de la prueba.
                            }
                        });
            }
        }
    }

    /**
     * The counter is incremented before the test, so a failure reports the number of the failing
     * check and stops the run by throwing.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        comprobaciones++;
        if (!condicion) {
            throw new IllegalStateException("Fallo la comprobación " + comprobaciones + ": " + descripcion);
        }
        System.out.println("[OK " + comprobaciones + "] " + descripcion);
    }
}
