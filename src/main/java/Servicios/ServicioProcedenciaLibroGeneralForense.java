/*
 * Links a batch of GENERAL events from the BELDELOR book to one new importacion_datos row, inside
 * a single SQLite transaction. Events are chosen either by an explicit ID_EVENTO list or by every
 * id above the maximum from the 15CY-Q snapshot. `registrar` counts the events, inserts the import
 * with state IMPORTANDO, then stamps eventos_celda, evento_abonado and importacion_abonado before
 * committing. Any failure rolls back the whole batch and is rethrown as IllegalStateException.
 * Both public entry points return null without touching the database when the preparation is
 * missing, inactive or lacks atomicidadGeneral.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.ImportacionDAO;

import Modelo.ImportacionDatos;
import Modelo.PreparacionImportacionForense;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registra la procedencia de los eventos GENERAL del Libro BELDELOR identificados por ID_EVENTO:
 * todos los eventos del lote reciben una sola importacion_datos y sus relaciones con abonados
 * en la misma transacción.
 */
public final class ServicioProcedenciaLibroGeneralForense {

    /**
     * Used both for fechaImportacion and for each importacion_abonado fecha_vinculacion, e.g.
     * "2024-01-31 14:05:09" in form.
     */
    private static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private ServicioProcedenciaLibroGeneralForense() {
    }

    /** Vincula los eventos indicados por su ID_EVENTO. */
    public static Long registrarPorIds(PreparacionImportacionForense preparacion,
                                       File fuente,
                                       String tipoFuente,
                                       List<Integer> idsEventos) {
        // Returns null rather than throwing, so callers must treat null as "not applicable" and
        // not as failure.
        if (!aplica(preparacion)) {
            return null;
        }
        // Runs before any connection is opened, so duplicate or non-positive ids fail with
        // IllegalArgumentException, not the wrapped IllegalStateException.
        List<Integer> ids = normalizarIds(idsEventos);
        if (ids.isEmpty()) {
            throw new IllegalStateException("No existen id_evento para registrar la procedencia del Libro BELDELOR.");
        }
        return registrar(preparacion, fuente, tipoFuente, ids, null);
    }

    /**
     * Vincula los eventos con id_evento posterior al máximo registrado en el snapshot 15CY-Q,
     * exigiendo que su cantidad coincida con la esperada.
     */
    public static Long registrarPorRangoNuevo(PreparacionImportacionForense preparacion,
                                              File fuente,
                                              String tipoFuente,
                                              int cantidadEsperada) {
        if (!aplica(preparacion)) {
            return null;
        }
        // Events created after this snapshot id form the range; without it the range has no lower
        // bound, so the call fails.
        Long maxInicial = ServicioAtomicidadImportacionForense.obtenerMaxIdEventoInicial(preparacion);
        if (maxInicial == null) {
            throw new IllegalStateException("No existe snapshot 15CY-Q para resolver el rango del Libro BELDELOR.");
        }
        // A negative cantidadEsperada becomes 0; a range of 0 then passes the equality check but
        // fails the later cantidad <= 0 check.
        return registrar(preparacion, fuente, tipoFuente, Collections.emptyList(),
                new Rango(maxInicial, Math.max(0, cantidadEsperada)));
    }

    /**
     * Exactly one of ids or rango drives the work: a null rango means list mode, otherwise the
     * empty list is ignored.
     */
    private static Long registrar(PreparacionImportacionForense preparacion,
                                  File fuente,
                                  String tipoFuente,
                                  List<Integer> ids,
                                  Rango rango) {
        ImportacionDAO dao = new ImportacionDAO();
        Connection con = null;
        try {
            con = ConexionSQLite.obtenerConexion();
            // Every statement below shares this transaction, so the import row and all links
            // appear together or not at all.
            con.setAutoCommit(false);
            // The count covers every event above the snapshot maximum, including ones already
            // linked, while the later UPDATE touches only unlinked rows; any already linked event
            // therefore makes the range update fail its count check.
            int cantidad = rango == null ? ids.size() : contarEventosNuevos(con, rango.maxIdEventoInicial);
            if (rango != null && cantidad != rango.cantidadEsperada) {
                throw new SQLException("El rango GENERAL del Libro BELDELOR contiene " + cantidad
                        + " evento(s), pero se esperaban " + rango.cantidadEsperada + ".");
            }
            if (cantidad <= 0) {
                throw new SQLException("No existen eventos GENERAL para vincular con la importación.");
            }
            ImportacionDatos importacion = new ImportacionDatos();
            importacion.setFechaImportacion(LocalDateTime.now().format(FORMATO_FECHA));
            // A blank or null tipoFuente falls back to LIBRO_BELDELOR.
            importacion.setTipoFuente(limpiar(tipoFuente).isEmpty() ? "LIBRO_BELDELOR" : limpiar(tipoFuente));
            importacion.setNombreArchivo(fuente == null ? "LIBRO_BELDELOR" : fuente.getName());
            // A missing principal source stores an empty hash; a present one has its hash trimmed,
            // with null becoming "".
            importacion.setHashArchivo(preparacion.getFuentePrincipal() == null
                    ? "" : limpiar(preparacion.getFuentePrincipal().getHashSha256()));
            importacion.setCantidadRegistros(cantidad);
            importacion.setEstado("IMPORTANDO");
            importacion.setDetalle("pipeline=15CY-Q; procedencia=LIBRO_BELDELOR; "
                    + "identidad=ID_EVENTO; estado_logico=PENDIENTE_SELLO_FORENSE");
            // The generated id is needed as the foreign key for every link written afterwards.
            long idImportacion = dao.insertar(con, importacion);

            if (rango == null) {
                vincularEventosPorIds(con, idImportacion, ids);
                vincularRelacionesPorIds(con, idImportacion, ids);
            } else {
                vincularEventosPorRango(con, idImportacion, rango.maxIdEventoInicial, rango.cantidadEsperada);
                vincularRelacionesPorRango(con, idImportacion, rango.maxIdEventoInicial);
            }
            // Only reached when every event link succeeded; relation updates never fail on row
            // counts.
            con.commit();
            return idImportacion;
        } catch (Exception ex) {
            // Rollback errors are attached as suppressed to the original cause instead of
            // replacing it.
            rollback(con, ex);
            throw new IllegalStateException("No se pudo registrar la procedencia atómica del Libro BELDELOR.", ex);
        } finally {
            cerrar(con);
        }
    }

    /**
     * Rows are numbered 1, 2, 3… in list order; an id that does not exist or is already linked
     * updates 0 rows and aborts the batch.
     */
    private static void vincularEventosPorIds(Connection con, long idImportacion, List<Integer> ids) throws SQLException {
        String sql = "UPDATE eventos_celda SET id_importacion=?, fila_origen_importacion=? "
                + "WHERE id_evento=? AND id_importacion IS NULL;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int fila = 1;
            for (Integer idEvento : ids) {
                ps.setLong(1, idImportacion);
                ps.setInt(2, fila++);
                ps.setInt(3, idEvento);
                if (ps.executeUpdate() != 1) {
                    throw new SQLException("No se pudo vincular id_evento=" + idEvento
                            + " con id_importacion=" + idImportacion + ".");
                }
            }
        }
    }

    private static void vincularEventosPorRango(Connection con, long idImportacion, long maxIdInicial, int cantidadEsperada)
            throws SQLException {
        // fila_origen_importacion is the offset from the snapshot maximum: with maximum 100, event
        // 101 gets row 1 and event 103 gets row 3.
        String sql = "UPDATE eventos_celda SET id_importacion=?, fila_origen_importacion=(id_evento - ?) "
                + "WHERE id_evento > ? AND id_importacion IS NULL;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            ps.setLong(2, maxIdInicial);
            ps.setLong(3, maxIdInicial);
            int filas = ps.executeUpdate();
            // Guards against rows already owned by another import or appearing after the count,
            // since either changes the updated total.
            if (filas != cantidadEsperada) {
                throw new SQLException("Se vincularon " + filas + " evento(s) del Libro BELDELOR, "
                        + "pero se esperaban " + cantidadEsperada + ".");
            }
        }
    }

    private static void vincularRelacionesPorIds(Connection con, long idImportacion, List<Integer> ids) throws SQLException {
        if (ids.isEmpty()) {
            return;
        }
        // Ids are sent in batches of at most 800, so 1,700 ids run three statements of 800, 800
        // and 100 placeholders each.
        for (int desde = 0; desde < ids.size(); desde += 800) {
            List<Integer> lote = ids.subList(desde, Math.min(ids.size(), desde + 800));
            String marcas = placeholders(lote.size());
            actualizarEventoAbonado(con, idImportacion, "id_evento IN (" + marcas + ")", lote, null);
            insertarImportacionAbonado(con, idImportacion, "ea.id_evento IN (" + marcas + ")", lote, null);
        }
    }

    private static void vincularRelacionesPorRango(Connection con, long idImportacion, long maxIdInicial)
            throws SQLException {
        // A single bound limit replaces the id list, so the empty list is never read.
        actualizarEventoAbonado(con, idImportacion, "id_evento > ?", Collections.emptyList(), maxIdInicial);
        insertarImportacionAbonado(con, idImportacion, "ea.id_evento > ?", Collections.emptyList(), maxIdInicial);
    }

    /**
     * Only fills evento_abonado rows that have no import yet; rows already owned keep their import
     * and are not counted.
     */
    private static void actualizarEventoAbonado(Connection con, long idImportacion, String condicion,
                                                List<Integer> ids, Long limite) throws SQLException {
        // The condition text carries its own placeholders, which cargarCondicion fills starting
        // after the import id.
        String sql = "UPDATE evento_abonado SET id_importacion=? WHERE " + condicion + " AND id_importacion IS NULL;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            cargarCondicion(ps, 2, ids, limite);
            ps.executeUpdate();
        }
    }

    private static void insertarImportacionAbonado(Connection con, long idImportacion, String condicion,
                                                   List<Integer> ids, Long limite) throws SQLException {
        // DISTINCT collapses several events sharing a subscriber into one row, and OR IGNORE skips
        // rows the table's constraints reject as duplicates, so repeated calls do not fail.
        String sql = "INSERT OR IGNORE INTO importacion_abonado "
                + "(id_importacion,id_abonado,origen_vinculo,numero_declarado,clave_normalizada,fecha_vinculacion) "
                + "SELECT DISTINCT ?, ea.id_abonado, 'DECLARADO_CLIENTES', "
                + "a.numero_mostrado, a.clave_normalizada, ? "
                + "FROM evento_abonado ea JOIN abonados a ON a.id_abonado=ea.id_abonado "
                + "WHERE " + condicion + ";";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            // The link timestamp is taken per statement, so batches in list mode may carry
            // slightly different times.
            ps.setString(2, LocalDateTime.now().format(FORMATO_FECHA));
            cargarCondicion(ps, 3, ids, limite);
            ps.executeUpdate();
        }
    }

    /**
     * Binds either the single limit or every id in order; for ids [7, 9] starting at 3, parameter
     * 3 gets 7 and 4 gets 9.
     */
    private static void cargarCondicion(PreparedStatement ps, int inicial, List<Integer> ids, Long limite)
            throws SQLException {
        if (limite != null) {
            ps.setLong(inicial, limite);
            return;
        }
        for (int i = 0; i < ids.size(); i++) {
            ps.setInt(inicial + i, ids.get(i));
        }
    }

    /**
     * Counts every event above the snapshot maximum, linked or not; an empty result yields 0.
     */
    private static int contarEventosNuevos(Connection con, long maxIdInicial) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM eventos_celda WHERE id_evento > ?;")) {
            ps.setLong(1, maxIdInicial);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * All three conditions must hold; a null preparation simply disables provenance.
     */
    private static boolean aplica(PreparacionImportacionForense preparacion) {
        return preparacion != null && preparacion.isActiva() && preparacion.isAtomicidadGeneral();
    }

    private static List<Integer> normalizarIds(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Integer> unicos = new LinkedHashSet<Integer>();
        for (Integer id : ids) {
            // Set.add returns false on a repeat, so [5, 3, 5] throws while [5, 3] passes.
            if (id == null || id <= 0 || !unicos.add(id)) {
                throw new IllegalArgumentException("La lista de id_evento del Libro BELDELOR es inválida.");
            }
        }
        // The LinkedHashSet keeps the caller's order, which determines fila_origen_importacion.
        return new ArrayList<Integer>(unicos);
    }

    /**
     * Builds comma-separated markers, e.g. 3 gives "?,?,?"; 0 gives an empty string, which callers
     * avoid by skipping empty lists.
     */
    private static String placeholders(int cantidad) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cantidad; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private static void rollback(Connection con, Exception original) {
        if (con == null) return;
        try { con.rollback(); } catch (SQLException ex) { original.addSuppressed(ex); }
    }

    /**
     * Close failures are swallowed so they cannot mask the result or the original exception.
     */
    private static void cerrar(Connection con) {
        if (con != null) try { con.close(); } catch (SQLException ignored) { }
    }

    /**
     * Holds the snapshot maximum and the expected count; its presence switches registrar into
     * range mode.
     */
    private static final class Rango {
        private final long maxIdEventoInicial;
        private final int cantidadEsperada;

        private Rango(long maxIdEventoInicial, int cantidadEsperada) {
            this.maxIdEventoInicial = maxIdEventoInicial;
            this.cantidadEsperada = cantidadEsperada;
        }
    }
}
