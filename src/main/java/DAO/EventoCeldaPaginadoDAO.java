package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.Busqueda.CondicionBusquedaAvanzada;
import Modelo.Busqueda.ExpresionLogicaBusqueda;
import Modelo.Busqueda.OperadorBusquedaAvanzada;
import Modelo.Busqueda.SolicitudBusquedaAvanzada;
import Modelo.EventoCelda;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acceso paginado y por streaming a eventos_celda.
 */
public final class EventoCeldaPaginadoDAO {

    /**
     * Twenty columns, each qualified with alias e, so any query that selects them must alias
     * eventos_celda as e. mapear reads them back by bare column label, which is why the subscriber
     * relation query can put a.id_abonado in front without disturbing the mapping.
     */
    private static final String COLUMNAS =
        "e.id_evento, e.orden, e.id_celda, e.calle, e.nro, e.localidad, e.provincia, " +
        "e.latitud, e.longitud, e.azimut, e.radio_cobertura, e.apertura, e.empresa, " +
        "e.expediente, e.origen, e.destino, e.inicio, e.fin, e.modo_operacion, e.fecha_carga";

    // Reintentos de las lecturas paginadas cuando SQLite informa un bloqueo temporal.
    private static final int MAX_INTENTOS_PAGINA = 12;
    /**
     * Applied per attempt by configurarLecturaPaginada: SQLite waits up to 300 ms on a lock before
     * reporting it, and then the caller's retry loop decides whether to try again.
     */
    private static final int BUSY_TIMEOUT_PAGINA_MS = 300;
    /**
     * Linear backoff step: esperarAntesDeReintentar sleeps this value times the attempt number, so
     * 120, 240, 360 ms and so on.
     */
    private static final long ESPERA_BASE_REINTENTO_MS = 120L;
    /**
     * Cap on a single wait, first reached after the 8th attempt (8 × 120 = 960, capped to 900).
     * Across the 11 sleeps before the 12th attempt the loop waits 6960 ms in total.
     */
    private static final long ESPERA_MAXIMA_REINTENTO_MS = 900L;

    /**
     * Per-row callback for the streaming walks. It may throw checked exceptions, which the walks
     * wrap in RuntimeException; a RuntimeException it throws propagates unchanged and ends the
     * walk.
     */
    @FunctionalInterface
    public interface ConsumidorEventoStreaming {
        /**
         * Called once per row while the statement and connection are still open.
         */
        void aceptar(EventoCelda evento) throws Exception;
    }

    /**
     * Consumidor de la relación abonado-evento recorrida en una sola consulta.
     */
    @FunctionalInterface
    public interface ConsumidorRelacionAbonadoStreaming {
        /**
         * Receives the subscriber ID next to each mapped event. Calls arrive grouped by subscriber
         * because the query orders by a.id_abonado first.
         */
        void aceptar(long idAbonado, EventoCelda evento) throws Exception;
    }

    /**
     * Callback that receives only id_evento and orden, so the walk builds no EventoCelda for each
     * row.
     */
    @FunctionalInterface
    public interface ConsumidorIdOrdenStreaming {
        void aceptar(int idEvento, int orden) throws Exception;
    }

    /**
     * Counts every event. The null argument tells contar to bind no parameter; the lock-retry loop
     * in contar still applies.
     */
    public long contarTodos() {
        return contar("SELECT COUNT(*) FROM eventos_celda e;", null);
    }

    /**
     * Unassigned means no evento_abonado row references the event, whatever the subscriber.
     */
    public long contarSinAsignar() {
        return contar("SELECT COUNT(*) FROM eventos_celda e " +
                       "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ea WHERE ea.id_evento = e.id_evento);", null);
    }

    /**
     * Counts evento_abonado rows for this subscriber that join an existing event. validarIdAbonado
     * rejects IDs of zero or less before any connection is opened.
     */
    public long contarPorAbonado(long idAbonado) {
        validarIdAbonado(idAbonado);
        return contar("SELECT COUNT(*) FROM evento_abonado ea " +
                       "INNER JOIN eventos_celda e ON e.id_evento = ea.id_evento " +
                       "WHERE ea.id_abonado = ?;", idAbonado);
    }

    /**
     * OFFSET page in orden, id_evento order. listar clamps offset to at least 0 and limit to at
     * least 1 before binding.
     */
    public List<EventoCelda> listarPagina(int offset, int limite) {
        return listar("SELECT " + COLUMNAS + " FROM eventos_celda e " +
                       "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;", null, offset, limite);
    }

    /**
     * Paginación por cursor: utiliza la clave {@code (orden, id_evento)} de la última fila leída
     * en vez de {@code OFFSET}. Sin cursor devuelve la primera página.
     */
    public List<EventoCelda> listarPaginaDespuesDe(Integer ultimoOrden, Integer ultimoIdEvento, int limite) {
        // A limit of zero or less still reads one row.
        int cantidad = Math.max(1, limite);
        // Both cursor parts are needed. If either is null the first page is returned, and
        // listarPorCursor uses the same null test to decide whether to bind them.
        if (ultimoOrden == null || ultimoIdEvento == null) {
            return listarPorCursor("SELECT " + COLUMNAS + " FROM eventos_celda e"
                    + " ORDER BY e.orden ASC, e.id_evento ASC LIMIT ?;",
                    null, null, cantidad);
        }
        // SQLite row values compare lexicographically. After the cursor (5, 30) this returns rows
        // with orden above 5, plus rows with orden 5 and id_evento above 30, so rows sharing an
        // orden are neither skipped nor repeated across pages.
        return listarPorCursor("SELECT " + COLUMNAS + " FROM eventos_celda e"
                + " WHERE (e.orden, e.id_evento) > (?, ?)"
                + " ORDER BY e.orden ASC, e.id_evento ASC LIMIT ?;",
                ultimoOrden, ultimoIdEvento, cantidad);
    }

    /**
     * Same ordering and clamping as listarPagina, restricted by NOT EXISTS to events no subscriber
     * references.
     */
    public List<EventoCelda> listarPaginaSinAsignar(int offset, int limite) {
        return listar("SELECT " + COLUMNAS + " FROM eventos_celda e " +
                       "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ea WHERE ea.id_evento = e.id_evento) " +
                       "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;", null, offset, limite);
    }

    /**
     * The subscriber ID is the first placeholder, ahead of LIMIT and OFFSET, which is the order
     * listar binds them.
     */
    public List<EventoCelda> listarPaginaPorAbonado(long idAbonado, int offset, int limite) {
        validarIdAbonado(idAbonado);
        return listar("SELECT " + COLUMNAS + " FROM eventos_celda e " +
                       "INNER JOIN evento_abonado ea ON ea.id_evento = e.id_evento " +
                       "WHERE ea.id_abonado = ? " +
                       "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;", idAbonado, offset, limite);
    }

    /**
     * ID-only counterpart of listarPagina with the same ordering and offset/limit clamping, read
     * through the retrying listarIdsPaginados.
     */
    public List<Integer> listarIdsPagina(int offset, int limite) {
        return listarIdsPaginados("SELECT e.id_evento FROM eventos_celda e " +
                "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;", null, offset, limite);
    }

    public List<Integer> listarIdsPaginaSinAsignar(int offset, int limite) {
        return listarIdsPaginados("SELECT e.id_evento FROM eventos_celda e " +
                "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ea WHERE ea.id_evento = e.id_evento) " +
                "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;", null, offset, limite);
    }

    public List<Integer> listarIdsPaginaPorAbonado(long idAbonado, int offset, int limite) {
        validarIdAbonado(idAbonado);
        return listarIdsPaginados("SELECT e.id_evento FROM eventos_celda e " +
                "INNER JOIN evento_abonado ea ON ea.id_evento = e.id_evento " +
                "WHERE ea.id_abonado = ? " +
                "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;", idAbonado, offset, limite);
    }

    /**
     * Full ID list for the scope in one read with no LIMIT; listarIds keeps every value the query
     * returns, in query order.
     */
    public List<Integer> listarIdsTodos() {
        return listarIds("SELECT e.id_evento FROM eventos_celda e " +
                "ORDER BY e.orden ASC, e.id_evento ASC;", null);
    }

    public List<Integer> listarIdsSinAsignar() {
        return listarIds("SELECT e.id_evento FROM eventos_celda e " +
                "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ea WHERE ea.id_evento = e.id_evento) " +
                "ORDER BY e.orden ASC, e.id_evento ASC;", null);
    }

    /**
     * Same join and subscriber filter as contarPorAbonado, returning IDs in canonical order
     * instead of a count.
     */
    public List<Integer> listarIdsPorAbonado(long idAbonado) {
        validarIdAbonado(idAbonado);
        return listarIds("SELECT e.id_evento FROM eventos_celda e " +
                "INNER JOIN evento_abonado ea ON ea.id_evento = e.id_evento " +
                "WHERE ea.id_abonado = ? " +
                "ORDER BY e.orden ASC, e.id_evento ASC;", idAbonado);
    }

    /**
     * Plain text search. columna selects one column through expresionColumna unless todas is true;
     * in that case the fixed set of fourteen columns is searched and columna is ignored.
     */
    public long contarBusqueda(String texto, int columna, boolean todas) {
        return contarBusquedaInterna(texto, columna, todas, false, null);
    }

    /**
     * Same search restricted to events with no evento_abonado row.
     */
    public long contarBusquedaSinAsignar(String texto, int columna, boolean todas) {
        return contarBusquedaInterna(texto, columna, todas, true, null);
    }

    /**
     * The subscriber scope adds one leading placeholder that ejecutarConteoBusqueda binds before
     * the search pattern.
     */
    public long contarBusquedaPorAbonado(long idAbonado, String texto, int columna, boolean todas) {
        validarIdAbonado(idAbonado);
        return contarBusquedaInterna(texto, columna, todas, false, idAbonado);
    }

    /**
     * The pattern is '%' + normalised text + '%'. An empty or blank text therefore matches every
     * row in scope, because COALESCE turns NULL columns into ''.
     */
    public List<EventoCelda> listarPaginaBusqueda(String texto, int columna, boolean todas,
                                                  int offset, int limite) {
        return listarPaginaBusquedaInterna(texto, columna, todas, false, null, offset, limite);
    }

    public List<EventoCelda> listarPaginaBusquedaSinAsignar(String texto, int columna,
                                                            boolean todas, int offset, int limite) {
        return listarPaginaBusquedaInterna(texto, columna, todas, true, null, offset, limite);
    }

    public List<EventoCelda> listarPaginaBusquedaPorAbonado(long idAbonado, String texto, int columna,
                                                            boolean todas, int offset, int limite) {
        validarIdAbonado(idAbonado);
        return listarPaginaBusquedaInterna(texto, columna, todas, false, idAbonado, offset, limite);
    }

    /**
     * ID-only pages of the plain search, with the same LIMIT/OFFSET clamping as the full-row
     * pages.
     */
    public List<Integer> listarIdsPaginaBusqueda(String texto, int columna, boolean todas,
                                                 int offset, int limite) {
        return listarIdsPaginaBusquedaInterna(texto, columna, todas, false, null, offset, limite);
    }

    public List<Integer> listarIdsPaginaBusquedaSinAsignar(String texto, int columna,
                                                           boolean todas, int offset, int limite) {
        return listarIdsPaginaBusquedaInterna(texto, columna, todas, true, null, offset, limite);
    }

    public List<Integer> listarIdsPaginaBusquedaPorAbonado(long idAbonado, String texto,
                                                           int columna, boolean todas,
                                                           int offset, int limite) {
        validarIdAbonado(idAbonado);
        return listarIdsPaginaBusquedaInterna(texto, columna, todas, false, idAbonado, offset, limite);
    }

    /**
     * Every matching ID in the scope, without paging, read with the 5000 ms streaming timeout.
     */
    public List<Integer> listarIdsBusqueda(String texto, int columna, boolean todas) {
        return listarIdsBusquedaInterna(texto, columna, todas, false, null);
    }

    public List<Integer> listarIdsBusquedaSinAsignar(String texto, int columna, boolean todas) {
        return listarIdsBusquedaInterna(texto, columna, todas, true, null);
    }

    public List<Integer> listarIdsBusquedaPorAbonado(long idAbonado, String texto,
                                                     int columna, boolean todas) {
        validarIdAbonado(idAbonado);
        return listarIdsBusquedaInterna(texto, columna, todas, false, idAbonado);
    }

    /**
     * Exact orden search. orden must be positive, checked before the query. The count covers every
     * row with that orden in the scope, which can be more than one.
     */
    public long contarOrdenExacto(int orden) {
        validarOrdenBusqueda(orden);
        return contarOrdenExactoInterno(orden, false, null);
    }

    public long contarOrdenExactoSinAsignar(int orden) {
        validarOrdenBusqueda(orden);
        return contarOrdenExactoInterno(orden, true, null);
    }

    public long contarOrdenExactoPorAbonado(long idAbonado, int orden) {
        validarIdAbonado(idAbonado);
        validarOrdenBusqueda(orden);
        return contarOrdenExactoInterno(orden, false, idAbonado);
    }

    /**
     * Pages over the rows that share one orden value; within it rows come in id_evento order.
     */
    public List<EventoCelda> listarPaginaOrdenExacto(int orden, int offset, int limite) {
        validarOrdenBusqueda(orden);
        return listarPaginaOrdenExactoInterno(orden, false, null, offset, limite);
    }

    public List<EventoCelda> listarPaginaOrdenExactoSinAsignar(int orden, int offset, int limite) {
        validarOrdenBusqueda(orden);
        return listarPaginaOrdenExactoInterno(orden, true, null, offset, limite);
    }

    public List<EventoCelda> listarPaginaOrdenExactoPorAbonado(long idAbonado, int orden,
                                                               int offset, int limite) {
        validarIdAbonado(idAbonado);
        validarOrdenBusqueda(orden);
        return listarPaginaOrdenExactoInterno(orden, false, idAbonado, offset, limite);
    }

    /**
     * ID-only pages for one orden; rows whose ID reads as zero or less are left out.
     */
    public List<Integer> listarIdsPaginaOrdenExacto(int orden, int offset, int limite) {
        validarOrdenBusqueda(orden);
        return listarIdsPaginaOrdenExactoInterno(orden, false, null, offset, limite);
    }

    public List<Integer> listarIdsPaginaOrdenExactoSinAsignar(int orden, int offset, int limite) {
        validarOrdenBusqueda(orden);
        return listarIdsPaginaOrdenExactoInterno(orden, true, null, offset, limite);
    }

    public List<Integer> listarIdsPaginaOrdenExactoPorAbonado(long idAbonado, int orden,
                                                              int offset, int limite) {
        validarIdAbonado(idAbonado);
        validarOrdenBusqueda(orden);
        return listarIdsPaginaOrdenExactoInterno(orden, false, idAbonado, offset, limite);
    }

    /**
     * The scope condition comes first in the WHERE, so a subscriber placeholder precedes the orden
     * placeholder. This matches the binding order in ejecutarConteoOrden.
     */
    private long contarOrdenExactoInterno(int orden, boolean sinAsignar, Long idAbonado) {
        String sql = "SELECT COUNT(*) FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado) + " AND e.orden = ?;";
        return ejecutarConteoOrden(sql, idAbonado, orden);
    }

    private List<EventoCelda> listarPaginaOrdenExactoInterno(int orden, boolean sinAsignar,
                                                             Long idAbonado, int offset, int limite) {
        String sql = "SELECT " + COLUMNAS + " FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND e.orden = ? "
                + "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;";
        // ejecutarListadoOrden binds the subscriber (if any), orden, limit, then offset, the same
        // order the placeholders appear.
        return ejecutarListadoOrden(sql, idAbonado, orden, offset, limite);
    }

    private List<Integer> listarIdsPaginaOrdenExactoInterno(int orden, boolean sinAsignar,
                                                            Long idAbonado, int offset, int limite) {
        String sql = "SELECT e.id_evento FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND e.orden = ? "
                + "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;";
        return ejecutarListadoIdsOrden(sql, idAbonado, orden, offset, limite);
    }

    /**
     * Advanced search. construirConsultaAvanzada compiles the request's postfix expression into a
     * WHERE fragment, and malformed expressions or bad values raise IllegalArgumentException
     * before a connection is opened.
     */
    public long contarBusquedaAvanzada(SolicitudBusquedaAvanzada solicitud) {
        return contarBusquedaAvanzadaInterna(solicitud, false, null);
    }

    public long contarBusquedaAvanzadaSinAsignar(SolicitudBusquedaAvanzada solicitud) {
        return contarBusquedaAvanzadaInterna(solicitud, true, null);
    }

    public long contarBusquedaAvanzadaPorAbonado(long idAbonado,
                                                 SolicitudBusquedaAvanzada solicitud) {
        validarIdAbonado(idAbonado);
        return contarBusquedaAvanzadaInterna(solicitud, false, idAbonado);
    }

    public List<EventoCelda> listarPaginaBusquedaAvanzada(SolicitudBusquedaAvanzada solicitud,
                                                          int offset, int limite) {
        return listarPaginaBusquedaAvanzadaInterna(solicitud, false, null, offset, limite);
    }

    public List<EventoCelda> listarPaginaBusquedaAvanzadaSinAsignar(
            SolicitudBusquedaAvanzada solicitud, int offset, int limite) {
        return listarPaginaBusquedaAvanzadaInterna(solicitud, true, null, offset, limite);
    }

    public List<EventoCelda> listarPaginaBusquedaAvanzadaPorAbonado(
            long idAbonado, SolicitudBusquedaAvanzada solicitud, int offset, int limite) {
        validarIdAbonado(idAbonado);
        return listarPaginaBusquedaAvanzadaInterna(solicitud, false, idAbonado, offset, limite);
    }

    public List<Integer> listarIdsPaginaBusquedaAvanzada(
            SolicitudBusquedaAvanzada solicitud, int offset, int limite) {
        return listarIdsPaginaBusquedaAvanzadaInterna(solicitud, false, null, offset, limite);
    }

    public List<Integer> listarIdsPaginaBusquedaAvanzadaSinAsignar(
            SolicitudBusquedaAvanzada solicitud, int offset, int limite) {
        return listarIdsPaginaBusquedaAvanzadaInterna(solicitud, true, null, offset, limite);
    }

    public List<Integer> listarIdsPaginaBusquedaAvanzadaPorAbonado(
            long idAbonado, SolicitudBusquedaAvanzada solicitud, int offset, int limite) {
        validarIdAbonado(idAbonado);
        return listarIdsPaginaBusquedaAvanzadaInterna(solicitud, false, idAbonado, offset, limite);
    }

    public List<Integer> listarIdsBusquedaAvanzada(SolicitudBusquedaAvanzada solicitud) {
        return listarIdsBusquedaAvanzadaInterna(solicitud, false, null);
    }

    public List<Integer> listarIdsBusquedaAvanzadaSinAsignar(SolicitudBusquedaAvanzada solicitud) {
        return listarIdsBusquedaAvanzadaInterna(solicitud, true, null);
    }

    public List<Integer> listarIdsBusquedaAvanzadaPorAbonado(
            long idAbonado, SolicitudBusquedaAvanzada solicitud) {
        validarIdAbonado(idAbonado);
        return listarIdsBusquedaAvanzadaInterna(solicitud, false, idAbonado);
    }

    private long contarBusquedaAvanzadaInterna(SolicitudBusquedaAvanzada solicitud,
                                               boolean sinAsignar,
                                               Long idAbonado) {
        // Compiling first makes invalid requests fail without touching the database.
        ConsultaAvanzada consulta = construirConsultaAvanzada(solicitud);
        // The compiled fragment is wrapped in parentheses so its OR operators cannot combine with
        // the scope condition across the AND.
        String sql = "SELECT COUNT(*) FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND (" + consulta.sql + ");";
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaStreaming(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                // When present, the scope placeholder is the first ? in the statement, so it takes
                // position 1 and the search parameters follow it.
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                // Binds each compiled parameter in the order its ? appears in the fragment and
                // returns the next free position.
                p = vincularParametrosAvanzados(ps, p, consulta.parametros);
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) without GROUP BY yields one row; the 0 fallback only covers an
                    // empty result set.
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo contar la búsqueda avanzada en la Base de Datos.", ex);
        }
    }

    private List<EventoCelda> listarPaginaBusquedaAvanzadaInterna(
            SolicitudBusquedaAvanzada solicitud,
            boolean sinAsignar,
            Long idAbonado,
            int offset,
            int limite) {
        ConsultaAvanzada consulta = construirConsultaAvanzada(solicitud);
        String sql = "SELECT " + COLUMNAS + " FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND (" + consulta.sql + ") "
                + "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;";
        // Negative offsets start at row 0 and non-positive limits read one row; for example offset
        // -10 with limite 0 becomes OFFSET 0 LIMIT 1.
        int inicio = Math.max(0, offset);
        int cantidad = Math.max(1, limite);
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Uses the short 300 ms timeout in a single attempt, so a lock that outlasts it
            // surfaces as the RuntimeException below.
            configurarLecturaPaginada(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                p = vincularParametrosAvanzados(ps, p, consulta.parametros);
                // LIMIT then OFFSET, after all search parameters, matching their order in the SQL
                // text.
                ps.setInt(p++, cantidad);
                ps.setInt(p, inicio);
                // Sized to the page, since at most cantidad rows come back.
                List<EventoCelda> salida = new ArrayList<>(cantidad);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        salida.add(mapear(rs));
                    }
                }
                return salida;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo leer la página de búsqueda avanzada.", ex);
        }
    }

    private List<Integer> listarIdsPaginaBusquedaAvanzadaInterna(
            SolicitudBusquedaAvanzada solicitud,
            boolean sinAsignar,
            Long idAbonado,
            int offset,
            int limite) {
        // Same compile-then-scope layout as the full-row page, selecting only id_evento.
        ConsultaAvanzada consulta = construirConsultaAvanzada(solicitud);
        String sql = "SELECT e.id_evento FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND (" + consulta.sql + ") "
                + "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;";
        int inicio = Math.max(0, offset);
        int cantidad = Math.max(1, limite);
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaPaginada(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                p = vincularParametrosAvanzados(ps, p, consulta.parametros);
                ps.setInt(p++, cantidad);
                ps.setInt(p, inicio);
                List<Integer> salida = new ArrayList<>(cantidad);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        // getInt returns 0 for SQL NULL, so the positive check drops such rows
                        // along with any non-positive ID.
                        if (id > 0) {
                            salida.add(id);
                        }
                    }
                }
                return salida;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron leer IDs de la búsqueda avanzada.", ex);
        }
    }

    private List<Integer> listarIdsBusquedaAvanzadaInterna(
            SolicitudBusquedaAvanzada solicitud,
            boolean sinAsignar,
            Long idAbonado) {
        // Full advanced-search ID list; the statement has no LIMIT or OFFSET, so only scope and
        // compiled parameters are bound.
        ConsultaAvanzada consulta = construirConsultaAvanzada(solicitud);
        String sql = "SELECT e.id_evento FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND (" + consulta.sql + ") "
                + "ORDER BY e.orden ASC, e.id_evento ASC;";
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // An unpaged read uses the 5000 ms streaming timeout.
            configurarLecturaStreaming(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                vincularParametrosAvanzados(ps, p, consulta.parametros);
                List<Integer> salida = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        if (id > 0) {
                            salida.add(id);
                        }
                    }
                }
                return salida;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron leer IDs de la búsqueda avanzada.", ex);
        }
    }

    /**
     * Evaluates the postfix token list with a stack of fragments. Each condition pushes its SQL
     * and parameters, NOT wraps the top entry, and AND/OR pop two entries and push their
     * parenthesised combination. For tokens C1 C2 AND NOT the stack ends with one fragment, (NOT
     * COALESCE(((C1 AND C2)), 0)), carrying the parameters of C1 then C2.
     */
    private ConsultaAvanzada construirConsultaAvanzada(SolicitudBusquedaAvanzada solicitud) {
        if (solicitud == null) {
            throw new IllegalArgumentException("La búsqueda avanzada no contiene una solicitud válida.");
        }
        Deque<FragmentoAvanzado> pila = new ArrayDeque<>();
        for (ExpresionLogicaBusqueda.Token token : solicitud.getExpresionPostfija()) {
            switch (token.getTipo()) {
                case CONDICION:
                    // Condition numbers in tokens refer to conditions of the same request; an
                    // unknown number is rejected rather than skipped.
                    CondicionBusquedaAvanzada condicion = solicitud.getCondicion(token.getNumeroCondicion());
                    if (condicion == null) {
                        throw new IllegalArgumentException(
                                "No existe la condición " + token.getNumeroCondicion() + ".");
                    }
                    pila.push(construirFragmentoCondicion(condicion));
                    break;
                case NOT:
                    // A NOT with nothing on the stack, such as an expression that starts with it,
                    // cannot wrap anything and is rejected.
                    if (pila.isEmpty()) {
                        throw new IllegalArgumentException(
                                "La expresión lógica avanzada contiene EXCLUIR sin una condición o grupo válido.");
                    }
                    // COALESCE turns a NULL result into 0 before NOT. Rows where the inner
                    // comparison is NULL, such as a blank value in a numeric comparison, therefore
                    // match the exclusion instead of dropping out.
                    FragmentoAvanzado negado = pila.pop();
                    pila.push(new FragmentoAvanzado(
                            "(NOT COALESCE((" + negado.sql + "), 0))", new ArrayList<>(negado.parametros)));
                    break;
                case AND:
                case OR:
                    // AND and OR need two operands; with fewer on the stack the expression lacks a
                    // condition.
                    if (pila.size() < 2) {
                        throw new IllegalArgumentException(
                                "La expresión lógica avanzada es incompleta.");
                    }
                    // The right operand was pushed last, so it is popped first. Popping in this
                    // order keeps the SQL text and the parameter list in left-to-right order.
                    FragmentoAvanzado derecha = pila.pop();
                    FragmentoAvanzado izquierda = pila.pop();
                    String operador = token.getTipo() == ExpresionLogicaBusqueda.TipoToken.AND
                            ? " AND " : " OR ";
                    // Parameters are joined left then right, the same order their ? markers appear
                    // in the combined SQL.
                    List<Object> parametros = new ArrayList<>(izquierda.parametros.size()
                            + derecha.parametros.size());
                    parametros.addAll(izquierda.parametros);
                    parametros.addAll(derecha.parametros);
                    pila.push(new FragmentoAvanzado(
                            "(" + izquierda.sql + operador + derecha.sql + ")", parametros));
                    break;
                default:
                    throw new IllegalArgumentException("Token lógico no soportado.");
            }
        }
        // Exactly one fragment must remain. An empty expression leaves none, and operands without
        // enough operators, such as C1 C2, leave two.
        if (pila.size() != 1) {
            throw new IllegalArgumentException(
                    "La expresión lógica avanzada no pudo compilarse.");
        }
        FragmentoAvanzado resultado = pila.pop();
        return new ConsultaAvanzada(resultado.sql, resultado.parametros);
    }

    /**
     * Builds one condition's SQL and parameters. Column 0 means e.orden; other numbers go through
     * expresionColumna, which throws for numbers it does not map. Emptiness checks bind nothing,
     * numeric comparisons bind a Double, and text operators compare the normalised column with a
     * normalised value.
     */
    private FragmentoAvanzado construirFragmentoCondicion(CondicionBusquedaAvanzada condicion) {
        int columna = condicion.getColumna();
        String expresion = columna == 0 ? "e.orden" : expresionColumna(columna);
        OperadorBusquedaAvanzada operador = condicion.getOperador();
        String valor = condicion.getValor();

        // NULL, empty and whitespace-only values all count as empty: the column is cast to text,
        // NULL becomes '', and the result is trimmed.
        if (operador == OperadorBusquedaAvanzada.VACIO) {
            return new FragmentoAvanzado(
                    "TRIM(COALESCE(CAST(" + expresion + " AS TEXT), '')) = ''",
                    new ArrayList<>());
        }
        if (operador == OperadorBusquedaAvanzada.NO_VACIO) {
            return new FragmentoAvanzado(
                    "TRIM(COALESCE(CAST(" + expresion + " AS TEXT), '')) <> ''",
                    new ArrayList<>());
        }

        // Takes the numeric path only when one of the six numeric columns meets a comparison
        // operator. Text operators such as CONTIENE on those columns fall through to the text path
        // below.
        if (esColumnaNumerica(columna) && esOperadorComparacionNumerica(operador)) {
            // The value is parsed before any SQL is built, so a non-numeric value fails the whole
            // request.
            Object numero = convertirNumeroBusqueda(columna, valor);
            String opSql;
            switch (operador) {
                case IGUAL: opSql = " = "; break;
                case DISTINTO: opSql = " <> "; break;
                case MAYOR_QUE: opSql = " > "; break;
                case MAYOR_O_IGUAL: opSql = " >= "; break;
                case MENOR_QUE: opSql = " < "; break;
                case MENOR_O_IGUAL: opSql = " <= "; break;
                default:
                    throw new IllegalArgumentException(
                            "Operador numérico no soportado.");
            }
            List<Object> parametros = new ArrayList<>();
            parametros.add(numero);
            // The column is read as text, trimmed and cast to REAL, and a blank becomes NULL so it
            // satisfies no comparison. A stored '-34.60' compares equal to -34.6.
            return new FragmentoAvanzado(
                    "CAST(NULLIF(TRIM(CAST(" + expresion + " AS TEXT)), '') AS REAL)"
                            + opSql + "?",
                    parametros);
        }

        // Ordering operators reach this point only for non-numeric columns, where they are
        // refused.
        if (operador == OperadorBusquedaAvanzada.MAYOR_QUE
                || operador == OperadorBusquedaAvanzada.MAYOR_O_IGUAL
                || operador == OperadorBusquedaAvanzada.MENOR_QUE
                || operador == OperadorBusquedaAvanzada.MENOR_O_IGUAL) {
            throw new IllegalArgumentException(
                    "El operador " + operador.getTextoVisible()
                            + " sólo está habilitado para columnas numéricas.");
        }

        // Both sides get the same normalisation, the value in Java and the column in SQL, so
        // 'CÓRDOBA' in the data matches 'cordoba' typed by the user.
        String normalizada = normalizarBusqueda(valor);
        String campo = normalizarSql(expresion);
        List<Object> parametros = new ArrayList<>();
        switch (operador) {
            case IGUAL:
                parametros.add(normalizada);
                return new FragmentoAvanzado(campo + " = ?", parametros);
            case DISTINTO:
                parametros.add(normalizada);
                return new FragmentoAvanzado(campo + " <> ?", parametros);
            case CONTIENE:
                // Escaping first makes %, _ and backslash in the value literal, so only the added
                // % signs act as wildcards. For the value 10% the pattern is %10\%%.
                parametros.add("%" + escaparLike(normalizada) + "%");
                return new FragmentoAvanzado(campo + " LIKE ? ESCAPE '\\'", parametros);
            case NO_CONTIENE:
                parametros.add("%" + escaparLike(normalizada) + "%");
                return new FragmentoAvanzado(campo + " NOT LIKE ? ESCAPE '\\'", parametros);
            case EMPIEZA_CON:
                // Prefix match: the wildcard goes only at the end.
                parametros.add(escaparLike(normalizada) + "%");
                return new FragmentoAvanzado(campo + " LIKE ? ESCAPE '\\'", parametros);
            case TERMINA_CON:
                // Suffix match: the wildcard goes only at the start.
                parametros.add("%" + escaparLike(normalizada));
                return new FragmentoAvanzado(campo + " LIKE ? ESCAPE '\\'", parametros);
            default:
                throw new IllegalArgumentException(
                        "Operador avanzado no soportado: " + operador);
        }
    }

    /**
     * Column numbers 0 and 6 to 10, which map (0 through the caller) to orden, latitud, longitud,
     * azimut, radio_cobertura and apertura.
     */
    private boolean esColumnaNumerica(int columna) {
        return columna == 0 || columna == 6 || columna == 7 || columna == 8
                || columna == 9 || columna == 10;
    }

    /**
     * IGUAL and DISTINTO are included so they compare numerically on numeric columns instead of as
     * text.
     */
    private boolean esOperadorComparacionNumerica(OperadorBusquedaAvanzada operador) {
        return operador == OperadorBusquedaAvanzada.IGUAL
                || operador == OperadorBusquedaAvanzada.DISTINTO
                || operador == OperadorBusquedaAvanzada.MAYOR_QUE
                || operador == OperadorBusquedaAvanzada.MAYOR_O_IGUAL
                || operador == OperadorBusquedaAvanzada.MENOR_QUE
                || operador == OperadorBusquedaAvanzada.MENOR_O_IGUAL;
    }

    /**
     * Commas are read as decimal points, so '3,5' becomes 3.5 for latitud. For column 0 the value
     * must be a whole number between 1 and Integer.MAX_VALUE. It is still returned as a Double, so
     * it binds with setDouble like the other values and compares against the REAL cast.
     */
    private Object convertirNumeroBusqueda(int columna, String valor) {
        // A null value becomes '', which both parsers reject, leading to the
        // IllegalArgumentException below.
        String texto = valor == null ? "" : valor.trim().replace(',', '.');
        try {
            if (columna == 0) {
                long numero = Long.parseLong(texto);
                if (numero <= 0L || numero > Integer.MAX_VALUE) {
                    // Goes through the catch below, so out-of-range Ord. values get the same
                    // message as non-numeric ones.
                    throw new NumberFormatException("fuera de rango");
                }
                return (double) numero;
            }
            return Double.parseDouble(texto);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                    "El valor '" + valor + "' no es numérico para la columna seleccionada.", ex);
        }
    }

    /**
     * Backslash is doubled first, because doing it later would double the backslashes the other
     * replacements add. Example: a_b%\ becomes a\_b\%\\.
     */
    private String escaparLike(String valor) {
        String x = valor == null ? "" : valor;
        return x.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Binds parameters by Java type starting at posicionInicial and returns the next free
     * position. Float is widened to double; any other object, including the normalised strings, is
     * bound as text, with null bound as ''.
     */
    private int vincularParametrosAvanzados(PreparedStatement ps, int posicionInicial,
                                            List<Object> parametros) throws SQLException {
        int p = posicionInicial;
        if (parametros == null) {
            return p;
        }
        for (Object valor : parametros) {
            if (valor instanceof Integer) {
                ps.setInt(p++, ((Integer) valor).intValue());
            } else if (valor instanceof Long) {
                ps.setLong(p++, ((Long) valor).longValue());
            } else if (valor instanceof Double) {
                ps.setDouble(p++, ((Double) valor).doubleValue());
            } else if (valor instanceof Float) {
                ps.setDouble(p++, ((Float) valor).doubleValue());
            } else {
                ps.setString(p++, valor == null ? "" : String.valueOf(valor));
            }
        }
        return p;
    }

    /**
     * A partial SQL fragment plus its parameters in placeholder order. A null list is replaced by
     * an empty one, so combining code can always read its size and contents.
     */
    private static final class FragmentoAvanzado {
        private final String sql;
        private final List<Object> parametros;

        private FragmentoAvanzado(String sql, List<Object> parametros) {
            this.sql = sql;
            this.parametros = parametros == null ? new ArrayList<Object>() : parametros;
        }
    }

    /**
     * Final compiled WHERE fragment returned by construirConsultaAvanzada, with the same null
     * handling for its parameter list.
     */
    private static final class ConsultaAvanzada {
        private final String sql;
        private final List<Object> parametros;

        private ConsultaAvanzada(String sql, List<Object> parametros) {
            this.sql = sql;
            this.parametros = parametros == null ? new ArrayList<Object>() : parametros;
        }
    }

    /**
     * Plain search count; the same pattern is bound to every LIKE placeholder the condition
     * contains.
     */
    private long contarBusquedaInterna(String texto,
                                       int columna,
                                       boolean todas,
                                       boolean sinAsignar,
                                       Long idAbonado) {
        // Built before the SQL, so an unmapped column number throws before any connection is
        // opened.
        String condicion = construirCondicionBusqueda(columna, todas);
        String sql = "SELECT COUNT(*) FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND (" + condicion + ");";
        // For texto '  Córdoba ' the bound pattern is %cordoba%.
        return ejecutarConteoBusqueda(sql, idAbonado, "%" + normalizarBusqueda(texto) + "%");
    }

    private List<EventoCelda> listarPaginaBusquedaInterna(String texto,
                                                          int columna,
                                                          boolean todas,
                                                          boolean sinAsignar,
                                                          Long idAbonado,
                                                          int offset,
                                                          int limite) {
        // Same WHERE as the count, with the page clause appended after the search condition.
        String condicion = construirCondicionBusqueda(columna, todas);
        String sql = "SELECT " + COLUMNAS + " FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND (" + condicion + ") "
                + "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;";
        return ejecutarListadoBusqueda(sql, idAbonado,
                "%" + normalizarBusqueda(texto) + "%", offset, limite);
    }

    private List<Integer> listarIdsPaginaBusquedaInterna(String texto,
                                                         int columna,
                                                         boolean todas,
                                                         boolean sinAsignar,
                                                         Long idAbonado,
                                                         int offset,
                                                         int limite) {
        String condicion = construirCondicionBusqueda(columna, todas);
        String sql = "SELECT e.id_evento FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND (" + condicion + ") "
                + "ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;";
        return ejecutarListadoIdsBusqueda(sql, idAbonado,
                "%" + normalizarBusqueda(texto) + "%", offset, limite);
    }

    private List<Integer> listarIdsBusquedaInterna(String texto,
                                                   int columna,
                                                   boolean todas,
                                                   boolean sinAsignar,
                                                   Long idAbonado) {
        String condicion = construirCondicionBusqueda(columna, todas);
        String sql = "SELECT e.id_evento FROM eventos_celda e WHERE "
                + construirCondicionAlcance(sinAsignar, idAbonado)
                + " AND (" + condicion + ") "
                + "ORDER BY e.orden ASC, e.id_evento ASC;";
        return ejecutarListadoIdsBusquedaCompleto(sql, idAbonado,
                "%" + normalizarBusqueda(texto) + "%");
    }

    /**
     * WHERE prefix for the three scopes. '1=1' lets callers always append ' AND (...)'. idAbonado
     * takes precedence over sinAsignar, and the per-subscriber callers pass false for it. Only the
     * subscriber form contains a ?, which is why every executor binds idAbonado first when it is
     * present.
     */
    private String construirCondicionAlcance(boolean sinAsignar, Long idAbonado) {
        if (idAbonado != null) {
            return "EXISTS (SELECT 1 FROM evento_abonado ea "
                    + "WHERE ea.id_evento = e.id_evento AND ea.id_abonado = ?)";
        }
        if (sinAsignar) {
            return "NOT EXISTS (SELECT 1 FROM evento_abonado ea "
                    + "WHERE ea.id_evento = e.id_evento)";
        }
        return "1=1";
    }

    /**
     * With todas the fourteen columns are OR-ed, each with its own LIKE ?, giving fourteen search
     * placeholders; otherwise a single column is searched.
     */
    private String construirCondicionBusqueda(int columna, boolean todas) {
        if (todas) {
            int[] columnasOperativas = {
                1, // Celda
                2, // Calle
                3, // Número
                4, // Localidad
                5, // Provincia
                6, // Latitud
                7, // Longitud
                8, // Azimut
                9, // Radio
                10, // Apertura
                13, // Origen
                14, // Destino
                15, // Inicio
                16  // Fin
            };
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columnasOperativas.length; i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                // The ' LIKE ?' text appended here is what contarMarcadoresBusqueda counts to know
                // how many times to bind the pattern.
                sb.append(normalizarSql(expresionColumna(columnasOperativas[i]))).append(" LIKE ?");
            }
            return sb.toString();
        }
        return normalizarSql(expresionColumna(columna)) + " LIKE ?";
    }

    /**
     * Maps searchable column numbers to SQL expressions. Numbers 0, 11, 12 and anything outside 1
     * to 16 throw. The advanced search uses this too, except for 0, which
     * construirFragmentoCondicion handles itself.
     */
    private String expresionColumna(int columna) {
        switch (columna) {
            case 1: return "e.id_celda";
            case 2: return "e.calle";
            case 3: return "e.nro";
            case 4: return "e.localidad";
            case 5: return "e.provincia";
            case 6: return "e.latitud";
            case 7: return "e.longitud";
            case 8: return "e.azimut";
            case 9: return "e.radio_cobertura";
            case 10: return "e.apertura";
            case 13: return "e.origen";
            case 14: return "e.destino";
            case 15: return "e.inicio";
            case 16: return "e.fin";
            default:
                throw new IllegalArgumentException(
                        "La columna no está habilitada para búsqueda textual.");
        }
    }

    /**
     * Expresión SQL que convierte la columna a texto (NULL como vacío), quita tildes y diéresis
     * y la pasa a minúsculas.
     */
    private String normalizarSql(String expresion) {
        // NULL becomes '', so LIKE and = compare against a string rather than NULL.
        String x = "COALESCE(CAST(" + expresion + " AS TEXT), '')";
        // Upper- and lower-case accented letters are both mapped, so these letters are plain ASCII
        // by the time LOWER runs.
        String[][] reemplazos = {
            {"Á", "A"}, {"É", "E"}, {"Í", "I"}, {"Ó", "O"}, {"Ú", "U"}, {"Ü", "U"}, {"Ñ", "N"},
            {"á", "a"}, {"é", "e"}, {"í", "i"}, {"ó", "o"}, {"ú", "u"}, {"ü", "u"}, {"ñ", "n"}
        };
        for (String[] r : reemplazos) {
            // Each pass wraps the previous expression, giving fourteen nested REPLACE calls around
            // the cast column.
            x = "REPLACE(" + x + ", '" + r[0] + "', '" + r[1] + "')";
        }
        return "LOWER(" + x + ")";
    }

    /**
     * Java side of the normalisation: trim, lower-case with the root locale, decompose to NFD,
     * then drop combining marks. '  Ñandú ' becomes 'nandu', and null becomes ''.
     */
    private String normalizarBusqueda(String texto) {
        String valor = texto == null ? "" : texto.trim().toLowerCase(Locale.ROOT);
        valor = Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return valor;
    }

    /**
     * Counts in one attempt with the 5000 ms timeout. Parameters are bound in order: the scope
     * first, then one copy of the pattern per LIKE placeholder.
     */
    private long ejecutarConteoBusqueda(String sql, Long idAbonado, String patron) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaStreaming(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                // The number of markers comes from the SQL text itself, so it stays in step with
                // construirCondicionBusqueda: 1 for a single column, 14 with todas.
                int repeticiones = contarMarcadoresBusqueda(sql);
                for (int i = 0; i < repeticiones; i++) {
                    ps.setString(p++, patron);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo contar la búsqueda en la Base de Datos.", ex);
        }
    }

    /**
     * Counts occurrences of ' LIKE ?'. After each hit the search resumes 7 characters on, the
     * marker's length, so one marker is never counted twice.
     */
    private int contarMarcadoresBusqueda(String sql) {
        int total = 0;
        for (int desde = 0; (desde = sql.indexOf(" LIKE ?", desde)) >= 0; desde += 7) {
            total++;
        }
        return total;
    }

    private List<EventoCelda> ejecutarListadoBusqueda(String sql, Long idAbonado,
                                                      String patron, int offset, int limite) {
        // Same clamping as listar: OFFSET at least 0, LIMIT at least 1.
        int inicio = Math.max(0, offset);
        int cantidad = Math.max(1, limite);
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaPaginada(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                int repeticiones = contarMarcadoresBusqueda(sql);
                for (int i = 0; i < repeticiones; i++) {
                    ps.setString(p++, patron);
                }
                // LIMIT and OFFSET are the last two placeholders, after every LIKE marker.
                ps.setInt(p++, cantidad);
                ps.setInt(p, inicio);
                List<EventoCelda> salida = new ArrayList<>(cantidad);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        salida.add(mapear(rs));
                    }
                }
                return salida;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo leer la página de búsqueda.", ex);
        }
    }

    private List<Integer> ejecutarListadoIdsBusqueda(String sql, Long idAbonado,
                                                     String patron, int offset, int limite) {
        // ID version of ejecutarListadoBusqueda with identical binding; only the column read and
        // the positive-ID filter differ.
        int inicio = Math.max(0, offset);
        int cantidad = Math.max(1, limite);
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaPaginada(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                int repeticiones = contarMarcadoresBusqueda(sql);
                for (int i = 0; i < repeticiones; i++) {
                    ps.setString(p++, patron);
                }
                ps.setInt(p++, cantidad);
                ps.setInt(p, inicio);
                List<Integer> salida = new ArrayList<>(cantidad);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        if (id > 0) {
                            salida.add(id);
                        }
                    }
                }
                return salida;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron leer IDs de la búsqueda.", ex);
        }
    }

    /**
     * Full ID list without paging. The list is declared outside the try so it can be returned
     * after the connection closes.
     */
    private List<Integer> ejecutarListadoIdsBusquedaCompleto(String sql, Long idAbonado,
                                                             String patron) {
        List<Integer> salida = new ArrayList<>();
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaStreaming(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                int repeticiones = contarMarcadoresBusqueda(sql);
                for (int i = 0; i < repeticiones; i++) {
                    ps.setString(p++, patron);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        if (id > 0) {
                            salida.add(id);
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron leer IDs de la búsqueda.", ex);
        }
        return salida;
    }

    /**
     * Binds the optional subscriber ID, then orden, matching the SQL built by
     * contarOrdenExactoInterno.
     */
    private long ejecutarConteoOrden(String sql, Long idAbonado, int orden) {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            int p = 1;
            if (idAbonado != null) {
                ps.setLong(p++, idAbonado);
            }
            ps.setInt(p, orden);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo contar el Ord. buscado.", ex);
        }
    }

    /**
     * Binds subscriber, orden, limit and offset in that order, clamping limit to at least 1 and
     * offset to at least 0 at binding time.
     */
    private List<EventoCelda> ejecutarListadoOrden(String sql, Long idAbonado, int orden, int offset, int limite) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaPaginada(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                ps.setInt(p++, orden);
                ps.setInt(p++, Math.max(1, limite));
                ps.setInt(p, Math.max(0, offset));
                List<EventoCelda> salida = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        salida.add(mapear(rs));
                    }
                }
                return salida;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo leer el Ord. buscado.", ex);
        }
    }

    /**
     * ID version of ejecutarListadoOrden with the same binding order and a positive-ID filter on
     * each row.
     */
    private List<Integer> ejecutarListadoIdsOrden(String sql, Long idAbonado,
                                                  int orden, int offset, int limite) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaPaginada(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int p = 1;
                if (idAbonado != null) {
                    ps.setLong(p++, idAbonado);
                }
                ps.setInt(p++, orden);
                ps.setInt(p++, Math.max(1, limite));
                ps.setInt(p, Math.max(0, offset));
                List<Integer> salida = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        if (id > 0) {
                            salida.add(id);
                        }
                    }
                }
                return salida;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron leer IDs del Ord. buscado.", ex);
        }
    }

    /**
     * Finds where an Ord. sits in the unfiltered table: if a row with that orden exists, the
     * answer is how many rows have a smaller orden. With orden values 1, 2, 2, 5, a search for 5
     * gives 3 and a search for 2 gives 1, the first of the two rows with orden 2. A search for 4
     * gives -1, which the helper turns into null.
     */
    public Integer buscarIndiceFilaPorOrden(int orden) {
        validarOrdenBusqueda(orden);
        String sql = "SELECT CASE WHEN EXISTS (SELECT 1 FROM eventos_celda x WHERE x.orden = ?)"
            + " THEN (SELECT COUNT(*) FROM eventos_celda e WHERE e.orden < ?)"
            + " ELSE -1 END;";
        return buscarIndiceFilaPorOrden(sql, null, orden);
    }

    public Integer buscarIndiceFilaPorOrdenSinAsignar(int orden) {
        validarOrdenBusqueda(orden);
        // The existence check and the count carry the same NOT EXISTS filter, so the index counts
        // positions among unassigned rows only.
        String sql = "SELECT CASE WHEN EXISTS (SELECT 1 FROM eventos_celda x"
            + " WHERE x.orden = ? AND NOT EXISTS (SELECT 1 FROM evento_abonado eax"
            + " WHERE eax.id_evento = x.id_evento))"
            + " THEN (SELECT COUNT(*) FROM eventos_celda e"
            + " WHERE e.orden < ? AND NOT EXISTS (SELECT 1 FROM evento_abonado ea"
            + " WHERE ea.id_evento = e.id_evento))"
            + " ELSE -1 END;";
        return buscarIndiceFilaPorOrden(sql, null, orden);
    }

    public Integer buscarIndiceFilaPorOrdenPorAbonado(long idAbonado, int orden) {
        validarIdAbonado(idAbonado);
        validarOrdenBusqueda(orden);
        // Placeholders run subscriber, orden, subscriber, orden, the order the helper binds when
        // idAbonado is given.
        String sql = "SELECT CASE WHEN EXISTS (SELECT 1 FROM eventos_celda x"
            + " INNER JOIN evento_abonado eax ON eax.id_evento = x.id_evento"
            + " WHERE eax.id_abonado = ? AND x.orden = ?)"
            + " THEN (SELECT COUNT(*) FROM eventos_celda e"
            + " INNER JOIN evento_abonado ea ON ea.id_evento = e.id_evento"
            + " WHERE ea.id_abonado = ? AND e.orden < ?)"
            + " ELSE -1 END;";
        return buscarIndiceFilaPorOrden(sql, Long.valueOf(idAbonado), orden);
    }

    /**
     * Devuelve el índice 0-based del Ord. dentro del conjunto filtrado, o null si el Ord. no
     * existe en ese conjunto.
     */
    private Integer buscarIndiceFilaPorOrden(String sql, Long idAbonado, int orden) {
        SQLException ultimoError = null;
        // Only lock errors are retried; any other SQLException ends the loop at once.
        for (int intento = 1; intento <= MAX_INTENTOS_PAGINA; intento++) {
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                configurarLecturaPaginada(con);
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    int p = 1;
                    // Without a subscriber, both placeholders are orden.
                    if (idAbonado == null) {
                        ps.setInt(p++, orden);
                        ps.setInt(p, orden);
                    } else {
                        ps.setLong(p++, idAbonado);
                        ps.setInt(p++, orden);
                        ps.setLong(p++, idAbonado);
                        ps.setInt(p, orden);
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            return null;
                        }
                        long indice = rs.getLong(1);
                        // The CASE yields -1 when the Ord. is absent from the scope, which maps to
                        // null.
                        if (indice < 0L) {
                            return null;
                        }
                        // A count beyond int range cannot be a table row index. This
                        // IllegalStateException is not a SQLException, so it escapes the retry
                        // loop.
                        if (indice > Integer.MAX_VALUE) {
                            throw new IllegalStateException("La posición del Ord. excede el "
                                + "rango soportado por JTable.");
                        }
                        return (int) indice;
                    }
                }
            } catch (SQLException ex) {
                ultimoError = ex;
                if (!esBloqueoTemporal(ex) || intento >= MAX_INTENTOS_PAGINA) {
                    break;
                }
                esperarAntesDeReintentar(intento);
            }
        }
        // Reached after a non-lock error or after all 12 attempts; the last SQLException is kept
        // as the cause.
        throw new RuntimeException(
            "No se pudo resolver la posición del Ord. en la vista.", ultimoError);
    }

    /**
     * Rejects zero and negative Ord. values before any SQL runs.
     */
    private void validarOrdenBusqueda(int orden) {
        if (orden <= 0) {
            throw new IllegalArgumentException("Ord. debe ser un entero mayor que cero.");
        }
    }

    /**
     * Count with retry. Each attempt gets its own connection, sets the 300 ms timeout, and binds
     * idAbonado at position 1 when given. A lock error waits and retries; any other error breaks
     * out to the RuntimeException.
     */
    private long contar(String sql, Long idAbonado) {
        SQLException ultimoError = null;
        for (int intento = 1; intento <= MAX_INTENTOS_PAGINA; intento++) {
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                configurarLecturaPaginada(con);
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    if (idAbonado != null) ps.setLong(1, idAbonado);
                    try (ResultSet rs = ps.executeQuery()) {
                        return rs.next() ? rs.getLong(1) : 0L;
                    }
                }
            } catch (SQLException ex) {
                ultimoError = ex;
                if (!esBloqueoTemporal(ex) || intento >= MAX_INTENTOS_PAGINA) break;
                esperarAntesDeReintentar(intento);
            }
        }
        throw new RuntimeException("No se pudo contar la vista del dataset.", ultimoError);
    }

    /**
     * Recorre un subconjunto de eventos en el orden de los IDs recibidos.
     * La consulta se fragmenta en lotes de IDs.
     */
    public void recorrerPorIdsEnOrden(Collection<Integer> idsEventos, ConsumidorEventoStreaming consumidor) {
        // Checked before the IDs, so a null consumer fails even for an empty list.
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor no puede ser nulo.");
        }
        // Duplicates, nulls and non-positive IDs are dropped while first-seen order is kept, so
        // each event is delivered at most once.
        List<Integer> ids = normalizarIdsPersistentes(idsEventos);
        if (ids.isEmpty()) {
            return;
        }
        // Batches of 400 keep each IN list to at most 400 placeholders; 1000 IDs run as three
        // queries of 400, 400 and 200.
        int tamanoLote = 400;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // One connection with the 5000 ms timeout serves every batch.
            configurarLecturaStreaming(con);
            for (int inicio = 0; inicio < ids.size(); inicio += tamanoLote) {
                int fin = Math.min(inicio + tamanoLote, ids.size());
                List<Integer> lote = ids.subList(inicio, fin);
                String marcadores = construirMarcadores(lote.size());
                String sql = "SELECT " + COLUMNAS + " FROM eventos_celda e "
                        + "WHERE e.id_evento IN (" + marcadores + ");";
                // Collects the batch by ID so the loop below can look events up in the requested
                // order.
                Map<Integer, EventoCelda> eventosPorId = new LinkedHashMap<>();
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    for (int i = 0; i < lote.size(); i++) {
                        ps.setInt(i + 1, lote.get(i));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            EventoCelda evento = mapear(rs);
                            if (evento != null && evento.getIdEvento() != null) {
                                eventosPorId.put(evento.getIdEvento(), evento);
                            }
                        }
                    }
                }
                // Se recorre el listado solicitado y no el resultado de SQLite. Así se
                // preserva el orden pedido aunque la consulta devuelva el lote en otro orden.
                for (Integer idEvento : lote) {
                    EventoCelda evento = eventosPorId.get(idEvento);
                    // A missing ID ends the walk with IllegalStateException. Events from earlier
                    // positions have already been passed to the consumer.
                    if (evento == null) {
                        throw new IllegalStateException(
                                "El evento seleccionado G:" + idEvento
                                        + " ya no figura en la Base de Datos Local.");
                    }
                    consumidor.aceptar(evento);
                }
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(
                    "No se pudieron consultar los eventos seleccionados en la Base de Datos Local.", ex);
        }
    }

    /**
     * Determina cuántos de los IDs persistentes existen en la tabla eventos_celda.
     */
    public long contarIdsExistentes(Collection<Integer> idsEventos) {
        return contarIdsEnVista(idsEventos, null, false, false);
    }

    /**
     * Determina cuántos de los IDs persistentes siguen existiendo y continúan sin asignación.
     */
    public long contarIdsSinAsignar(Collection<Integer> idsEventos) {
        return contarIdsEnVista(idsEventos, null, true, false);
    }

    /**
     * Determina cuántos de los IDs persistentes siguen existiendo y continúan relacionados
     * con el abonado indicado.
     */
    public long contarIdsPorAbonado(long idAbonado, Collection<Integer> idsEventos) {
        validarIdAbonado(idAbonado);
        // porAbonado adds the join and the subscriber filter; sinAsignar stays false for this
        // view.
        return contarIdsEnVista(idsEventos, idAbonado, false, true);
    }

    /**
     * Counts how many of the given IDs match the view, batch by batch. IDs are de-duplicated
     * across the whole input, so summing COUNT(DISTINCT) per batch never counts an ID twice.
     */
    private long contarIdsEnVista(Collection<Integer> idsEventos, Long idAbonado,
                                  boolean sinAsignar, boolean porAbonado) {
        List<Integer> ids = normalizarIdsPersistentes(idsEventos);
        if (ids.isEmpty()) {
            return 0L;
        }
        int tamanoLote = 400;
        long total = 0L;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaStreaming(con);
            for (int inicio = 0; inicio < ids.size(); inicio += tamanoLote) {
                int fin = Math.min(inicio + tamanoLote, ids.size());
                List<Integer> lote = ids.subList(inicio, fin);
                String marcadores = construirMarcadores(lote.size());

                StringBuilder sql = new StringBuilder();
                sql.append("SELECT COUNT(DISTINCT e.id_evento) ")
                        .append("FROM eventos_celda e ");
                // The join and the id_abonado filter put the subscriber's ? before the IN list,
                // which is why it is bound first below.
                if (porAbonado) {
                    sql.append("INNER JOIN evento_abonado ea ")
                            .append("ON ea.id_evento = e.id_evento ");
                }
                sql.append("WHERE ");
                if (porAbonado) {
                    sql.append("ea.id_abonado = ? AND ");
                }
                sql.append("e.id_evento IN (")
                        .append(marcadores)
                        .append(')');
                // The unassigned view adds NOT EXISTS on any evento_abonado row, under alias eax.
                if (sinAsignar) {
                    sql.append(" AND NOT EXISTS (")
                            .append("SELECT 1 FROM evento_abonado eax ")
                            .append("WHERE eax.id_evento = e.id_evento)");
                }
                sql.append(';');

                try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                    int indice = 1;
                    if (porAbonado) {
                        // Bound only for the subscriber view, where contarIdsPorAbonado supplies a
                        // validated, non-null ID.
                        ps.setLong(indice++, idAbonado);
                    }
                    for (Integer idEvento : lote) {
                        ps.setInt(indice++, idEvento);
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            // Each batch adds its distinct count; a batch with no matches adds 0.
                            total += rs.getLong(1);
                        }
                    }
                }
            }
            return total;
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "No se pudo validar el subconjunto seleccionado en la Base de Datos Local.", ex);
        }
    }

    /**
     * Normaliza IDs persistentes descartando nulos, no positivos y duplicados, y conserva el
     * orden de llegada. No comprueba que existan en la base.
     */
    private List<Integer> normalizarIdsPersistentes(Collection<Integer> idsEventos) {
        LinkedHashSet<Integer> unicos = new LinkedHashSet<>();
        if (idsEventos != null) {
            for (Integer idEvento : idsEventos) {
                if (idEvento != null && idEvento.intValue() > 0) {
                    unicos.add(idEvento);
                }
            }
        }
        // Copied into a list so callers can take subList batches by index.
        return new ArrayList<>(unicos);
    }

    /**
     * Builds a comma-separated run of question marks; 3 gives ?,?,?. Zero or negative counts
     * throw, and the callers return before reaching here when their ID list is empty.
     */
    private String construirMarcadores(int cantidad) {
        if (cantidad <= 0) {
            throw new IllegalArgumentException("La cantidad de marcadores debe ser positiva.");
        }
        StringBuilder sb = new StringBuilder(cantidad * 2);
        for (int i = 0; i < cantidad; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Streams every event in canonical order to the consumer without building a list.
     */
    public void recorrerTodos(ConsumidorEventoStreaming consumidor) {
        recorrerEventosStreaming("SELECT " + COLUMNAS + " FROM eventos_celda e "
                + "ORDER BY e.orden ASC, e.id_evento ASC;", consumidor);
    }

    /**
     * Streams only events that no evento_abonado row references, in canonical order.
     */
    public void recorrerSinAsignar(ConsumidorEventoStreaming consumidor) {
        recorrerEventosStreaming("SELECT " + COLUMNAS + " FROM eventos_celda e "
                + "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ea "
                + "WHERE ea.id_evento = e.id_evento) "
                + "ORDER BY e.orden ASC, e.id_evento ASC;", consumidor);
    }

    /**
     * Recorre todas las relaciones de abonados activos en una sola consulta ordenada por
     * abonado y Ord.
     */
    public void recorrerRelacionesAbonadosActivos(ConsumidorRelacionAbonadoStreaming consumidor) {
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor no puede ser nulo.");
        }
        // The join through abonados keeps only subscribers with activo = 1. The ORDER BY groups
        // rows by subscriber, then by orden and id_evento.
        String sql = "SELECT a.id_abonado, " + COLUMNAS + " "
                + "FROM evento_abonado ea "
                + "INNER JOIN abonados a ON a.id_abonado = ea.id_abonado "
                + "INNER JOIN eventos_celda e ON e.id_evento = ea.id_evento "
                + "WHERE a.activo = 1 "
                + "ORDER BY a.id_abonado ASC, e.orden ASC, e.id_evento ASC;";
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaStreaming(con);
            try (PreparedStatement ps = con.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // mapear reads columns by label, so the leading a.id_abonado column does not
                    // disturb it.
                    consumidor.aceptar(rs.getLong("id_abonado"), mapear(rs));
                }
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(
                    "No se pudieron recorrer las relaciones de abonados para exportación.", ex);
        }
    }

    public void recorrerIdsYOrdenTodos(ConsumidorIdOrdenStreaming consumidor) {
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor no puede ser nulo.");
        }
        // Selects only the two columns the consumer receives, in canonical order.
        String sql = "SELECT e.id_evento, e.orden FROM eventos_celda e "
                + "ORDER BY e.orden ASC, e.id_evento ASC;";
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaStreaming(con);
            try (PreparedStatement ps = con.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    consumidor.aceptar(rs.getInt("id_evento"), rs.getInt("orden"));
                }
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(
                    "No se pudo recorrer la identidad ordenada del dataset.", ex);
        }
    }

    /**
     * Shared walk for recorrerTodos and recorrerSinAsignar: one connection, the 5000 ms timeout,
     * and the consumer called per row while the ResultSet is still open, so the read lasts as long
     * as the consumer's work.
     */
    private void recorrerEventosStreaming(String sql, ConsumidorEventoStreaming consumidor) {
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor no puede ser nulo.");
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLecturaStreaming(con);
            try (PreparedStatement ps = con.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    consumidor.aceptar(mapear(rs));
                }
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException("No se pudo recorrer secuencialmente el dataset para exportación.", ex);
        }
    }

    /**
     * SQLite waits up to 5000 ms on a lock before failing. Used by reads that make a single
     * attempt with no retry loop.
     */
    private void configurarLecturaStreaming(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("PRAGMA busy_timeout = 5000;");
        }
    }

    /**
     * Ejecuta el acceso paginado con timeout breve y reintentos sólo cuando falla por bloqueo
     * temporal de SQLite.
     */
    private List<EventoCelda> listarPorCursor(String sql, Integer ultimoOrden,
                                              Integer ultimoIdEvento, int limite) {
        int cantidad = Math.max(1, limite);
        SQLException ultimoError = null;
        for (int intento = 1; intento <= MAX_INTENTOS_PAGINA; intento++) {
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                configurarLecturaPaginada(con);
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    int p = 1;
                    // Cursor values are bound only when both are present, which is exactly when
                    // listarPaginaDespuesDe chose the SQL with the row-value WHERE. The limit is
                    // always the last placeholder.
                    if (ultimoOrden != null && ultimoIdEvento != null) {
                        ps.setInt(p++, ultimoOrden);
                        ps.setInt(p++, ultimoIdEvento);
                    }
                    ps.setInt(p, cantidad);
                    List<EventoCelda> salida = new ArrayList<>(cantidad);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            salida.add(mapear(rs));
                        }
                    }
                    return salida;
                }
            } catch (SQLException ex) {
                ultimoError = ex;
                if (!esBloqueoTemporal(ex) || intento >= MAX_INTENTOS_PAGINA) {
                    break;
                }
                esperarAntesDeReintentar(intento);
            }
        }
        throw new RuntimeException("No se pudo leer una página del dataset mediante cursor.", ultimoError);
    }

    /**
     * Retrying OFFSET page read. It binds the optional subscriber, then LIMIT, then OFFSET,
     * clamping offset to at least 0 and limit to at least 1.
     */
    private List<EventoCelda> listar(String sql, Long idAbonado, int offset, int limite) {
        int inicio = Math.max(0, offset);
        int cantidad = Math.max(1, limite);
        SQLException ultimoError = null;
        for (int intento = 1; intento <= MAX_INTENTOS_PAGINA; intento++) {
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                configurarLecturaPaginada(con);
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    int p = 1;
                    if (idAbonado != null) ps.setLong(p++, idAbonado);
                    ps.setInt(p++, cantidad);
                    ps.setInt(p, inicio);
                    List<EventoCelda> salida = new ArrayList<>(cantidad);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) salida.add(mapear(rs));
                    }
                    return salida;
                }
            } catch (SQLException ex) {
                ultimoError = ex;
                if (!esBloqueoTemporal(ex) || intento >= MAX_INTENTOS_PAGINA) break;
                esperarAntesDeReintentar(intento);
            }
        }
        throw new RuntimeException("No se pudo leer una página del dataset.", ultimoError);
    }

    /**
     * Retrying ID page read with the same clamping and binding as listar, keeping only positive
     * IDs.
     */
    private List<Integer> listarIdsPaginados(String sql, Long idAbonado, int offset, int limite) {
        int inicio = Math.max(0, offset);
        int cantidad = Math.max(1, limite);
        SQLException ultimoError = null;
        for (int intento = 1; intento <= MAX_INTENTOS_PAGINA; intento++) {
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                configurarLecturaPaginada(con);
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    int p = 1;
                    if (idAbonado != null) {
                        ps.setLong(p++, idAbonado);
                    }
                    ps.setInt(p++, cantidad);
                    ps.setInt(p, inicio);
                    List<Integer> salida = new ArrayList<>(cantidad);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            int id = rs.getInt(1);
                            if (id > 0) {
                                salida.add(id);
                            }
                        }
                    }
                    return salida;
                }
            } catch (SQLException ex) {
                ultimoError = ex;
                if (!esBloqueoTemporal(ex) || intento >= MAX_INTENTOS_PAGINA) {
                    break;
                }
                esperarAntesDeReintentar(intento);
            }
        }
        throw new RuntimeException("No se pudieron resolver los IDs de una página del dataset.", ultimoError);
    }

    /**
     * Single-attempt full ID read; each value is appended in query order.
     */
    private List<Integer> listarIds(String sql, Long idAbonado) {
        List<Integer> salida = new ArrayList<>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            if (idAbonado != null) ps.setLong(1, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) salida.add(rs.getInt(1));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron leer los IDs de la vista.", ex);
        }
        return salida;
    }

    /**
     * Short busy timeout for retrying readers. A lock lasting more than 300 ms fails fast, so the
     * caller's backoff loop can decide whether to try again.
     */
    private void configurarLecturaPaginada(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("PRAGMA busy_timeout = " + BUSY_TIMEOUT_PAGINA_MS + ";");
        }
    }

    /**
     * Walks the chain of SQLExceptions. Error code 5 is SQLite's SQLITE_BUSY. The message checks,
     * lower-cased with the root locale, catch locks reported only in the text.
     */
    private boolean esBloqueoTemporal(SQLException ex) {
        for (SQLException actual = ex; actual != null; actual = actual.getNextException()) {
            if (actual.getErrorCode() == 5) {
                return true;
            }
            String mensaje = actual.getMessage();
            if (mensaje == null) {
                continue;
            }
            String normalizado = mensaje.toLowerCase(Locale.ROOT);
            if (normalizado.contains("sqlite_busy")
                    || normalizado.contains("database is locked")
                    || normalizado.contains("database table is locked")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sleeps min(900, 120 × intento) ms: 120 after the first failure, 840 after the seventh, 900
     * from the eighth on. If interrupted, the flag is restored and the method returns; later
     * sleeps then throw at once, so the remaining retries run without delay.
     */
    private void esperarAntesDeReintentar(int intento) {
        long espera = Math.min(ESPERA_MAXIMA_REINTENTO_MS,
                ESPERA_BASE_REINTENTO_MS * Math.max(1, intento));
        try {
            Thread.sleep(espera);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds an EventoCelda from the current row by column label. The two integer columns read as
     * 0 when NULL, and every text column goes through valor, so no text field is left null.
     */
    private EventoCelda mapear(ResultSet rs) throws SQLException {
        EventoCelda e = new EventoCelda();
        e.setIdEvento(rs.getInt("id_evento"));
        e.setOrden(rs.getInt("orden"));
        e.setIdCelda(valor(rs, "id_celda"));
        e.setCalle(valor(rs, "calle"));
        e.setNro(valor(rs, "nro"));
        e.setLocalidad(valor(rs, "localidad"));
        e.setProvincia(valor(rs, "provincia"));
        e.setLatitud(valor(rs, "latitud"));
        e.setLongitud(valor(rs, "longitud"));
        e.setAzimut(valor(rs, "azimut"));
        e.setRadioCobertura(valor(rs, "radio_cobertura"));
        e.setApertura(valor(rs, "apertura"));
        e.setEmpresa(valor(rs, "empresa"));
        e.setExpediente(valor(rs, "expediente"));
        e.setOrigen(valor(rs, "origen"));
        e.setDestino(valor(rs, "destino"));
        e.setInicio(valor(rs, "inicio"));
        e.setFin(valor(rs, "fin"));
        e.setModoOperacion(valor(rs, "modo_operacion"));
        e.setFechaCarga(valor(rs, "fecha_carga"));
        return e;
    }

    /**
     * Rejects zero and negative subscriber IDs before any SQL runs.
     */
    private void validarIdAbonado(long idAbonado) {
        if (idAbonado <= 0L) {
            throw new IllegalArgumentException("idAbonado debe ser mayor que cero.");
        }
    }

    /**
     * Turns SQL NULL into '', so users of mapear can treat every text field as non-null.
     */
    private String valor(ResultSet rs, String columna) throws SQLException {
        String valor = rs.getString(columna);
        return valor == null ? "" : valor;
    }
}
