/*
 * Runs an end-to-end check of manual event assignment in ServicioAbonados against a throwaway
 * SQLite database, as a plain main program. main points user.home at a new temporary directory and
 * initializes the schema. ejecutarPruebas then inserts five call events directly with JDBC,
 * creates subscribers through the service and walks one ordered scenario of assigning, filtering,
 * reassigning and removing events. Each expectation depends on the state left by earlier steps, so
 * checks cannot be reordered freely. JDBC helpers read evento_abonado, eventos_celda and
 * auditoria_operaciones to verify effects, comprobar aborts at the first failure, and a finally
 * block deletes the temporary folder.
 */
package Testing.Abonados;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.Abonado;

import Servicios.ServicioAbonados;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Prueba directa del servicio de gestion manual sobre una base temporal.
 */
public class Prueba_009_GestionManualEventosAbonados_V751 {

    /**
     * Lets the exception probes take lambdas whose body throws checked exceptions, which Runnable
     * would not allow.
     */
    @FunctionalInterface
    private interface Accion {
        void ejecutar() throws Exception;
    }

    /**
     * Incremented by every comprobar call before its condition is tested, so it both numbers a
     * failing check and gives the total printed at the end.
     */
    private static int comprobaciones = 0;
    /**
     * Set by prepararEntornoTemporal and read by the finally block in main; it stays null if the
     * folder could not be created, which eliminarRecursivamente tolerates.
     */
    private static Path hogarTemporal;

    public static void main(String[] args) throws Exception {
        // Runs outside the try, so a failure here ends main with nothing to clean up; it also runs
        // before inicializar, so anything that resolves paths from user.home during initialization
        // already sees the temporary folder.
        prepararEntornoTemporal();

        try {
            InicializadorBaseDatos.inicializar();
            ejecutarPruebas();

            // Reached only when no comprobar threw; an AssertionError skips these lines but still
            // passes through the cleanup in finally.
            System.out.println();
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DE GESTION MANUAL DE EVENTOS FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            eliminarRecursivamente(hogarTemporal);
        }
    }

    /**
     * Runs the whole scenario over one service instance. The five events pair subscribers as 1 =
     * A–B, 2 and 3 = B–C, 4 = A–C and 5 = A–D, and most compatibility and counting expectations
     * below follow from that pairing.
     */
    private static void ejecutarPruebas() throws Exception {
        ServicioAbonados servicio = new ServicioAbonados("PRUEBA_2E");
        comprobar(Files.exists(Path.of(ConexionSQLite.obtenerRutaBaseDatos())),
                "La base temporal debe existir.");

        // The ids come back in insertion order, so index 0 is the event built from the first
        // interlocutor row.
        List<Integer> idsEventos = insertarEventos(5);
        comprobar(idsEventos.size() == 5, "Deben insertarse cinco eventos.");
        comprobar(todosPositivos(idsEventos), "Los id_evento deben ser positivos.");
        comprobar(todosDiferentes(idsEventos), "Los id_evento deben ser únicos.");
        comprobar(contar("eventos_celda") == 5, "General debe contener cinco eventos.");

        Abonado abonadoA = servicio.obtenerOCrearAbonado(
                "11 5555-0001", "ABONADO A", "Prueba Fase 2E", "PRUEBA_MANUAL");
        Abonado abonadoB = servicio.obtenerOCrearAbonado(
                "11 5555-0002", "ABONADO B", "Prueba Fase 2E", "PRUEBA_MANUAL");
        Abonado abonadoC = servicio.obtenerOCrearAbonado(
                "11 5555-0003", "ABONADO C", "Prueba Fase 2E", "PRUEBA_MANUAL");

        long idA = abonadoA.getIdAbonado();
        long idB = abonadoB.getIdAbonado();
        long idC = abonadoC.getIdAbonado();
        comprobar(idA > 0, "El abonado A debe tener identificador.");
        comprobar(idB > 0, "El abonado B debe tener identificador.");
        comprobar(idC > 0, "El abonado C debe tener identificador.");
        comprobar(idA != idB && idA != idC && idB != idC,
                "Los abonados deben tener identificadores diferentes.");
        // Exactly three are expected, which holds only if the freshly initialized database holds
        // no other active subscribers.
        comprobar(servicio.listarActivos().size() == 3, "Deben existir tres abonados activos.");

        int evento1 = idsEventos.get(0);
        int evento2 = idsEventos.get(1);
        int evento3 = idsEventos.get(2);
        int evento4 = idsEventos.get(3);
        int evento5 = idsEventos.get(4);

        // The return value of asignarEventos is compared as the number of newly inserted
        // relations.
        comprobar(servicio.asignarEventos(
                idA, Collections.singletonList(evento1), "MANUAL", null) == 1,
                "La primera asignación manual debe insertarse.");
        comprobar(existeRelacion(evento1, idA),
                "El evento 1 debe pertenecer al abonado A.");
        comprobar("MANUAL".equals(obtenerOrigen(evento1, idA)),
                "La asignación debe registrarse como MANUAL.");
        comprobar(contar("eventos_celda") == 5,
                "Asignar no debe eliminar eventos de General.");

        // Repeating the identical assignment must return 0 and leave a single relation, so
        // duplicates are skipped rather than raising an error.
        comprobar(servicio.asignarEventos(
                idA, Collections.singletonList(evento1), "MANUAL", null) == 0,
                "Una relación duplicada debe omitirse.");
        comprobar(contarRelacionesEvento(evento1) == 1,
                "El evento 1 debe conservar una sola relación con A.");

        // B takes events 1 to 3, all of which involve B; event 1 then has two owners, A and B,
        // while eventos_celda still holds five rows, showing that assignment only adds link rows.
        comprobar(servicio.asignarEventos(
                idB, Arrays.asList(evento1, evento2, evento3), "MANUAL", null) == 3,
                "El lote manual del abonado B debe insertar tres relaciones.");
        comprobar(servicio.contarEventosPorAbonado(idB) == 3,
                "El abonado B debe contener tres eventos.");
        comprobar(contarRelacionesEvento(evento1) == 2,
                "Un evento debe poder pertenecer a dos abonados.");
        comprobar(contarRelacionesEvento(evento2) == 1,
                "El evento 2 debe tener una relación.");
        comprobar(contar("eventos_celda") == 5,
                "La asignación múltiple no debe alterar General.");

        // After this batch only events 4 and 5 have no relation, hence the expected count of 2.
        comprobar(servicio.contarEventosSinAsignar() == 2,
                "Deben quedar dos eventos SIN ASIGNAR.");

        // Event 2 is between B and C only, so assigning it to A must raise a RuntimeException and
        // leave no row; the next checks enforce the same rule through validation by number and
        // through reassignment from B.
        comprobar(lanzaRuntime(() -> servicio.asignarEventos(
                idA, Collections.singletonList(evento2), "MANUAL", null)),
                "No debe asignarse a A una comunicacion exclusiva entre B y C.");
        comprobar(!existeRelacion(evento2, idA),
                "La asignacion incompatible no debe crear una relacion con A.");
        comprobar(lanzaRuntime(() -> servicio.validarAsignacionManual(
                "11 5555-0099", Collections.singletonList(evento2))),
                "La validacion previa debe rechazar un numero ajeno al evento.");
        comprobar(lanzaRuntime(() -> servicio.reasignarEventos(
                idB, idA, Collections.singletonList(evento2), null)),
                "No debe reasignarse a A una comunicacion entre B y C.");
        comprobar(existeRelacion(evento2, idB),
                "La reasignacion incompatible debe conservar el origen.");
        comprobar(!existeRelacion(evento2, idA),
                "La reasignacion incompatible no debe crear el destino.");

        // Filtering A's candidates 1, 2 and 4 must keep 1 and 4 in input order and drop 2, since A
        // is not a party to event 2.
        List<Integer> compatiblesA = servicio.obtenerEventosCompatiblesAsignacionManual(
                idA, Arrays.asList(evento1, evento2, evento4));
        comprobar(compatiblesA.size() == 2,
                "El filtro parcial de A debe conservar dos eventos.");
        comprobar(compatiblesA.get(0) == evento1,
                "El filtro parcial debe mantener el orden del evento 1.");
        comprobar(compatiblesA.get(1) == evento4,
                "El filtro parcial debe omitir el evento 2 y conservar el 4.");

        // This form of A's number carries a country and mobile prefix, while the events store A's
        // number both prefixed and plain; expecting 4 and 5 out of 2, 4 and 5 requires the match
        // to tolerate that difference in formatting.
        List<Integer> compatiblesNumeroA =
                servicio.obtenerEventosCompatiblesAsignacionManual(
                        "+54 9 11 5555-0001",
                        Arrays.asList(evento2, evento4, evento5));
        comprobar(compatiblesNumeroA.size() == 2,
                "El filtro previo a crear debe admitir variantes numericas.");
        comprobar(compatiblesNumeroA.contains(evento4),
                "El numero A debe coincidir con el evento 4.");
        comprobar(compatiblesNumeroA.contains(evento5),
                "El numero A debe coincidir con el evento 5.");

        // An unknown number must yield an empty list rather than an exception, unlike the unknown
        // event id check that follows.
        List<Integer> compatiblesDesconocido =
                servicio.obtenerEventosCompatiblesAsignacionManual(
                        "11 5555-0099", Arrays.asList(evento1, evento2, evento3));
        comprobar(compatiblesDesconocido.isEmpty(),
                "Un numero ajeno debe devolver un lote compatible vacio.");

        // One nonexistent id makes the whole filter call throw, even though event 1 on its own
        // would pass.
        comprobar(lanzaRuntime(() -> servicio.obtenerEventosCompatiblesAsignacionManual(
                idA, Arrays.asList(evento1, 999999999))),
                "El filtro parcial debe rechazar id_evento inexistentes.");

        // Assigning 4 and then 5 to A drives the unassigned count from 2 to 1 to 0.
        comprobar(servicio.asignarEventos(
                idA, Collections.singletonList(evento4), "MANUAL", null) == 1,
                "El evento 4 debe asignarse al abonado A.");
        comprobar(servicio.contarEventosSinAsignar() == 1,
                "Debe quedar un solo evento SIN ASIGNAR.");
        comprobar(servicio.asignarEventos(
                idA, Collections.singletonList(evento5), "MANUAL", null) == 1,
                "El evento 5 debe asignarse al abonado A.");
        comprobar(servicio.contarEventosSinAsignar() == 0,
                "No deben quedar eventos SIN ASIGNAR.");

        // Removing 4 from A makes it unowned again, taking the count back to 1, while its
        // eventos_celda row stays.
        comprobar(servicio.quitarEventos(
                idA, Collections.singletonList(evento4)) == 1,
                "La relación del evento 4 con A debe retirarse.");
        comprobar(servicio.contarEventosSinAsignar() == 1,
                "El evento 4 debe pasar a SIN ASIGNAR.");
        comprobar(contar("eventos_celda") == 5,
                "Desasignar no debe eliminar eventos de General.");

        // Event 4 involves C, so after losing its link to A it can be given to C.
        comprobar(servicio.asignarEventos(
                idC, Collections.singletonList(evento4), "MANUAL", null) == 1,
                "El evento 4 debe poder asignarse al abonado C.");
        comprobar(servicio.contarEventosSinAsignar() == 0,
                "El evento 4 debe salir de SIN ASIGNAR.");

        // Reassigning 2 from B to C must move rather than copy: B's link disappears, C's link is
        // tagged REASIGNACION instead of MANUAL, and the event keeps exactly one relation.
        comprobar(servicio.reasignarEventos(
                idB, idC, Collections.singletonList(evento2), null) == 1,
                "El evento 2 debe reasignarse de B hacia C.");
        comprobar(!existeRelacion(evento2, idB),
                "La relación anterior del evento 2 debe desaparecer.");
        comprobar(existeRelacion(evento2, idC),
                "El evento 2 debe pertenecer al abonado C.");
        comprobar("REASIGNACION".equals(obtenerOrigen(evento2, idC)),
                "El destino debe registrar origen REASIGNACION.");
        comprobar(contarRelacionesEvento(evento2) == 1,
                "El evento 2 debe conservar una única relación.");
        comprobar(contar("eventos_celda") == 5,
                "Reasignar no debe eliminar eventos de General.");

        // The target A already owns event 1 here; the call must still report 1 and remove B's link
        // without adding a second A row, leaving B with only event 3.
        comprobar(servicio.reasignarEventos(
                idB, idA, Collections.singletonList(evento1), null) == 1,
                "Debe retirarse B aunque A ya contenga el evento 1.");
        comprobar(existeRelacion(evento1, idA),
                "La relación existente con A debe conservarse.");
        comprobar(!existeRelacion(evento1, idB),
                "La relación del evento 1 con B debe retirarse.");
        comprobar(contarRelacionesEvento(evento1) == 1,
                "No debe duplicarse la relación existente con A.");
        comprobar(servicio.contarEventosPorAbonado(idB) == 1,
                "B debe conservar únicamente el evento 3.");

        // At this point event 1 belongs only to A, so removing that link makes it the single
        // unassigned event.
        comprobar(servicio.quitarEventos(
                idA, Collections.singletonList(evento1)) == 1,
                "El evento 1 debe desasignarse de A.");
        comprobar(esEventoSinAsignar(evento1),
                "El evento 1 debe quedar SIN ASIGNAR.");
        comprobar(servicio.contarEventosSinAsignar() == 1,
                "Debe contabilizarse un evento SIN ASIGNAR.");

        // Event 1 goes to both A and B and is then removed one owner at a time; it must count as
        // unassigned only after its last relation is gone.
        comprobar(servicio.asignarEventos(
                idA, Collections.singletonList(evento1), "MANUAL", null) == 1,
                "El evento 1 debe volver a asignarse a A.");
        comprobar(servicio.asignarEventos(
                idB, Collections.singletonList(evento1), "MANUAL", null) == 1,
                "El evento 1 debe asignarse también a B.");
        comprobar(contarRelacionesEvento(evento1) == 2,
                "El evento 1 debe tener dos relaciones.");
        comprobar(servicio.quitarEventos(
                idA, Collections.singletonList(evento1)) == 1,
                "Debe retirarse solamente la relación con A.");
        comprobar(!esEventoSinAsignar(evento1),
                "El evento 1 no debe quedar SIN ASIGNAR mientras pertenezca a B.");
        comprobar(contarRelacionesEvento(evento1) == 1,
                "Debe conservarse la relación con B.");
        comprobar(servicio.quitarEventos(
                idB, Collections.singletonList(evento1)) == 1,
                "Debe retirarse la última relación del evento 1.");
        comprobar(esEventoSinAsignar(evento1),
                "El evento 1 debe volver a SIN ASIGNAR.");
        comprobar(servicio.contarEventosSinAsignar() == 1,
                "SIN ASIGNAR debe contener únicamente el evento 1.");

        // Empty batches must be a no-op returning 0 in both directions, while reassigning to the
        // same subscriber must fail specifically with IllegalArgumentException.
        comprobar(servicio.asignarEventos(
                idA, Collections.emptyList(), "MANUAL", null) == 0,
                "Asignar una lista vacía no debe modificar datos.");
        comprobar(servicio.quitarEventos(
                idA, Collections.emptyList()) == 0,
                "Desasignar una lista vacía no debe modificar datos.");
        comprobar(lanzaIllegalArgument(() -> servicio.reasignarEventos(
                idA, idA, Collections.singletonList(evento5), null)),
                "No debe permitirse reasignar al mismo abonado.");

        // Event 3 involves C, so the batch can fail only because of the nonexistent id; the
        // following checks require the whole batch to be rolled back rather than just the bad id
        // being skipped.
        comprobar(!existeRelacion(evento3, idC),
                "El evento 3 no debe pertenecer inicialmente a C.");
        comprobar(lanzaRuntime(() -> servicio.asignarEventos(
                idC, Arrays.asList(evento3, 999999999), "MANUAL", null)),
                "Un id_evento inexistente debe provocar rollback.");
        comprobar(!existeRelacion(evento3, idC),
                "El rollback debe impedir la asignación parcial del lote.");
        comprobar(existeRelacion(evento3, idB),
                "El rollback no debe alterar la relación original de evento 3.");

        comprobar(contar("eventos_celda") == 5,
                "Todas las operaciones deben conservar los cinco eventos.");
        // listarIdsEventos sorts ascending, so this equality also requires the generated ids to
        // have increased in insertion order and no other event rows to exist.
        comprobar(idsEventos.equals(listarIdsEventos()),
                "Los id_evento originales deben permanecer estables.");

        // D takes part only in event 5; giving it that event and removing it again takes D to zero
        // relations, which must deactivate D and drop it from listarActivos.
        Abonado abonadoD = servicio.obtenerOCrearAbonado(
                "11 5555-0004", "ABONADO D",
                "Prueba de retiro automatico sin eventos", "PRUEBA_MANUAL");
        long idD = abonadoD.getIdAbonado();
        comprobar(servicio.asignarEventos(
                idD, Collections.singletonList(evento5), "MANUAL", null) == 1,
                "D debe poder recibir el evento 5 porque interviene en el.");
        comprobar(servicio.quitarEventos(
                idD, Collections.singletonList(evento5)) == 1,
                "Debe retirarse la ultima relacion de D.");
        comprobar(!servicio.obtenerPorId(idD).isActivo(),
                "D debe quedar retirado al alcanzar cero eventos.");
        comprobar(servicio.contarEventosPorAbonado(idD) == 0,
                "D debe conservar cero relaciones.");
        comprobar(!contieneAbonadoActivo(servicio, idD),
                "D no debe aparecer en las listas activas.");

        // Retirement must also follow from reassignment: event 3 is B's last relation, so moving
        // it to C leaves B with zero and inactive.
        comprobar(servicio.reasignarEventos(
                idB, idC, Collections.singletonList(evento3), null) == 1,
                "El ultimo evento de B debe reasignarse validamente a C.");
        comprobar(!servicio.obtenerPorId(idB).isActivo(),
                "B debe quedar retirado al perder su ultima relacion.");
        comprobar(servicio.contarEventosPorAbonado(idB) == 0,
                "B debe quedar con cero eventos.");
        comprobar(!contieneAbonadoActivo(servicio, idB),
                "B no debe aparecer en las listas activas.");
        comprobar(existeRelacion(evento3, idC),
                "El evento 3 debe conservarse en el abonado C.");
        comprobar(contar("eventos_celda") == 5,
                "Retirar abonados sin eventos no debe alterar General.");

        // Each of the three action names must have been written at least once by the operations
        // above; only presence is checked, not an exact count.
        comprobar(contarAuditoria("ASIGNAR_EVENTOS_ABONADO") > 0,
                "Las asignaciones deben quedar auditadas.");
        comprobar(contarAuditoria("REASIGNAR_EVENTOS") > 0,
                "Las reasignaciones deben quedar auditadas.");
        comprobar(contarAuditoria("QUITAR_EVENTOS_ABONADO") > 0,
                "Las desasignaciones deben quedar auditadas.");
    }

    /**
     * Creates a fresh directory for each run and replaces the user.home system property for the
     * rest of this JVM; the previous value is not restored.
     */
    private static void prepararEntornoTemporal() throws Exception {
        hogarTemporal = Files.createTempDirectory("beldelor-prueba-2e-");
        System.setProperty("user.home", hogarTemporal.toString());
    }

    /**
     * Inserts rows through one connection and one prepared statement and returns their generated
     * id_evento values in insertion order; 0 gives an empty list, and values outside 0 to 5 are
     * rejected because only five interlocutor pairs exist.
     */
    private static List<Integer> insertarEventos(int cantidad) throws Exception {
        // Each row is the origin and destination of one event; some rows write the same
        // subscriber's number with and without a prefix, which the number-based compatibility
        // checks rely on.
        String[][] interlocutores = {
                {"+54 9 11 5555-0001", "11 5555-0002"},
                {"11 5555-0002", "11 5555-0003"},
                {"11 5555-0002", "+54 9 11 5555-0003"},
                {"11 5555-0001", "11 5555-0003"},
                {"11 5555-0001", "11 5555-0004"}
        };
        if (cantidad < 0 || cantidad > interlocutores.length) {
            throw new IllegalArgumentException("La cantidad solicitada no es valida para esta prueba.");
        }

        List<Integer> ids = new ArrayList<>();
        String sql = "INSERT INTO eventos_celda "
                + "(orden, origen, destino, modo_operacion, fecha_carga) "
                + "VALUES (?, ?, ?, ?, ?);";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     sql, Statement.RETURN_GENERATED_KEYS)) {
            // orden is 1-based and selects row i - 1, so event i always gets pair i.
            for (int i = 1; i <= cantidad; i++) {
                ps.setInt(1, i);
                ps.setString(2, interlocutores[i - 1][0]);
                ps.setString(3, interlocutores[i - 1][1]);
                ps.setString(4, "PRUEBA_2E");
                ps.setString(5, "2026-07-23 12:00:00");
                ps.executeUpdate();
                // Keys are read after each single executeUpdate, so each read yields the id of the
                // row just inserted; a missing key aborts the run with IllegalStateException.
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (!rs.next()) {
                        throw new IllegalStateException(
                                "No se obtuvo el id_evento insertado.");
                    }
                    ids.add(rs.getInt(1));
                }
            }
        }
        return ids;
    }

    /**
     * Opens its own connection on each call, separate from the service, and reports whether one
     * link row exists for the pair.
     */
    private static boolean existeRelacion(int idEvento, long idAbonado) throws Exception {
        String sql = "SELECT 1 FROM evento_abonado "
                + "WHERE id_evento = ? AND id_abonado = ? LIMIT 1;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, idEvento);
            ps.setLong(2, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Returns origen_asignacion of that link, or null when no link exists, which is why callers
     * write the constant first in equals.
     */
    private static String obtenerOrigen(int idEvento, long idAbonado) throws Exception {
        String sql = "SELECT origen_asignacion FROM evento_abonado "
                + "WHERE id_evento = ? AND id_abonado = ? LIMIT 1;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, idEvento);
            ps.setLong(2, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Counts every subscriber link of one event, giving 0 when there are none; esEventoSinAsignar
     * treats that 0 as unassigned.
     */
    private static int contarRelacionesEvento(int idEvento) throws Exception {
        String sql = "SELECT COUNT(*) FROM evento_abonado WHERE id_evento = ?;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, idEvento);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    private static boolean esEventoSinAsignar(int idEvento) throws Exception {
        return contarRelacionesEvento(idEvento) == 0;
    }

    /**
     * The table name is concatenated into the SQL text; here it is only called with eventos_celda.
     */
    private static int contar(String tabla) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + tabla + ";")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Counts audit rows whose accion equals the given name exactly.
     */
    private static int contarAuditoria(String accion) throws Exception {
        String sql = "SELECT COUNT(*) FROM auditoria_operaciones WHERE accion = ?;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, accion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Returns every event id sorted ascending, for comparison with the list returned by
     * insertarEventos.
     */
    private static List<Integer> listarIdsEventos() throws Exception {
        List<Integer> ids = new ArrayList<>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT id_evento FROM eventos_celda ORDER BY id_evento ASC;")) {
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        }
        return ids;
    }

    /**
     * Scans what the service itself reports as active instead of querying the table; null entries
     * and null ids are skipped, and the boxed id is unboxed for == only after the null test.
     */
    private static boolean contieneAbonadoActivo(ServicioAbonados servicio, long idAbonado) {
        for (Abonado abonado : servicio.listarActivos()) {
            if (abonado != null && abonado.getIdAbonado() != null
                    && abonado.getIdAbonado() == idAbonado) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list passes; any null or non-positive id fails.
     */
    private static boolean todosPositivos(List<Integer> ids) {
        for (Integer id : ids) {
            if (id == null || id <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the distinct count with the size, so a single repeated id makes it false and an
     * empty list passes.
     */
    private static boolean todosDiferentes(List<Integer> ids) {
        return ids.stream().distinct().count() == ids.size();
    }

    /**
     * Only IllegalArgumentException counts as success; no exception, or any other Exception,
     * returns false, and Errors such as AssertionError are not caught.
     */
    private static boolean lanzaIllegalArgument(Accion accion) {
        try {
            accion.ejecutar();
            return false;
        } catch (IllegalArgumentException esperada) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Broader than lanzaIllegalArgument: any RuntimeException, IllegalArgumentException included,
     * counts as the expected failure, while checked exceptions return false.
     */
    private static boolean lanzaRuntime(Accion accion) {
        try {
            accion.ejecutar();
            return false;
        } catch (RuntimeException esperada) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops the run at the first false condition; for example, if the fourth call fails, the
     * message reads "Comprobación 4 fallida" followed by its text.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + mensaje);
        }
    }

    /**
     * Does nothing for a null or missing path; sorting the walked paths in reverse puts each child
     * before its parent, so every directory is already empty when deleted, and File.delete results
     * are ignored.
     */
    private static void eliminarRecursivamente(Path raiz) {
        if (raiz == null || !Files.exists(raiz)) {
            return;
        }
        try (var recorrido = Files.walk(raiz)) {
            recorrido.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        } catch (Exception e) {
            System.err.println("No se pudo eliminar completamente la carpeta temporal: "
                    + e.getMessage());
        }
    }
}
