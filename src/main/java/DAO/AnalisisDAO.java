/*
 * Reads analysis data from SQLite: subscribers with their alternate numbers, and the cell events
 * linked to a chosen set of subscriber ids. listarEntidades folds one row per alias into one
 * entity per subscriber. The two event listers run the same joined query: one groups the rows into
 * one object per event that holds all its subscriber links, and the other returns one record per
 * event-subscriber pair. Both filter ids through normalizarIds and build the IN list with
 * construirMarcadores, so the placeholder count always equals the number of bound values. Each
 * call opens and closes its own connection and rethrows SQLException wrapped in RuntimeException.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Herramientas.NormalizadorFechaHora;

import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.RegistroEventoAnalisis;
import Modelo.EventoCelda;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class AnalisisDAO {

    /**
     * Returns one entity per subscriber, active ones first, then sorted case-insensitively by
     * alias, or by displayed number when the alias is null or blank. The LEFT JOIN yields one row
     * per alias, or a single row with null alias columns when there are none, so rows must be
     * merged by id.
     */
    public List<EntidadAnalitica> listarEntidades(boolean soloActivos) {
        // With soloActivos false the filter is empty and inactive subscribers are included.
        String filtro = soloActivos ? "WHERE a.activo = 1 " : "";
        String sql = "SELECT a.id_abonado, a.numero_mostrado, a.clave_normalizada, a.alias, a.activo, "
                + "aa.numero_original AS alias_numero_original, aa.clave_normalizada AS alias_clave_normalizada "
                + "FROM abonados a "
                + "LEFT JOIN abonado_aliases aa ON aa.id_abonado = a.id_abonado "
                + filtro
                + "ORDER BY a.activo DESC, CASE WHEN a.alias IS NULL OR trim(a.alias) = '' THEN a.numero_mostrado ELSE a.alias END COLLATE NOCASE ASC, a.id_abonado ASC, aa.id_alias ASC;";

        // Keyed by subscriber id so that, for example, a subscriber with three aliases becomes one
        // entity; insertion order keeps the SQL ordering in the returned list.
        LinkedHashMap<Long, EntidadAnalitica> porId = new LinkedHashMap<Long, EntidadAnalitica>();

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                long id = rs.getLong("id_abonado");
                EntidadAnalitica entidad = porId.get(Long.valueOf(id));
                if (entidad == null) {
                    entidad = new EntidadAnalitica();
                    entidad.setIdAbonado(id);
                    entidad.setIdAbonadoOrigen(id);
                    entidad.setNumeroPrincipal(rs.getString("numero_mostrado"));
                    entidad.setClavePrincipal(rs.getString("clave_normalizada"));
                    entidad.setAliasDescriptivo(rs.getString("alias"));
                    entidad.setActivo(rs.getInt("activo") == 1);
                    // The subscriber's own number is registered only once, on the first row seen
                    // for that id.
                    entidad.agregarNumeroConocido(rs.getString("clave_normalizada"), rs.getString("numero_mostrado"));
                    porId.put(Long.valueOf(id), entidad);
                }
                // Runs on every row, including the first, so each alias row adds its number; for a
                // subscriber without aliases both values come from the LEFT JOIN as null.
                entidad.agregarNumeroConocido(rs.getString("alias_clave_normalizada"), rs.getString("alias_numero_original"));
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar las entidades del análisis.", e);
        }

        return new ArrayList<EntidadAnalitica>(porId.values());
    }

    /**
     * Returns one EventoAnalitico per event, holding every link and import source type for the
     * requested ids. Null, empty or all-invalid ids return an empty list without touching the
     * database.
     */
    public List<EventoAnalitico> listarEventosConsolidados(Collection<Long> idsAbonados) {
        LinkedHashSet<Long> ids = normalizarIds(idsAbonados);
        if (ids.isEmpty()) {
            return new ArrayList<EventoAnalitico>();
        }

        String marcadores = construirMarcadores(ids.size());
        String sql = "SELECT e.id_evento, e.orden, e.id_celda, e.calle, e.nro, e.localidad, e.provincia, e.latitud, e.longitud, e.azimut, "
                + "e.radio_cobertura, e.apertura, e.empresa, e.expediente, e.origen, e.destino, e.inicio, e.fin, e.modo_operacion, e.fecha_carga, "
                + "ea.id_abonado, ea.origen_asignacion, ea.id_importacion, i.tipo_fuente "
                + "FROM evento_abonado ea "
                + "INNER JOIN eventos_celda e ON e.id_evento = ea.id_evento "
                + "LEFT JOIN importaciones i ON i.id_importacion = ea.id_importacion "
                + "WHERE ea.id_abonado IN (" + marcadores + ") "
                + "ORDER BY e.orden ASC, e.id_evento ASC, ea.id_abonado ASC;";

        List<EventoAnalitico> salida = new ArrayList<EventoAnalitico>();
        EventoAnalitico actual = null;
        // The -1 sentinel together with the actual == null check makes the first row always start
        // a new event.
        int idActual = -1;
        // A new pool for each call, dropped when the method ends, so shared strings are not kept
        // between calls.
        PoolCadenasAnalitico pool = new PoolCadenasAnalitico();

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Must run before the query so that, while another connection holds a lock, the read
            // waits instead of failing at once.
            configurarLecturaConcurrente(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setFetchSize(2048);
                int indice = 1;
                for (Long id : ids) {
                    // Binding follows the set's iteration order, one value per placeholder,
                    // starting at index 1.
                    ps.setLong(indice++, id.longValue());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // Las filas vienen ordenadas por evento: se agrupan los abonados de un mismo evento
                    while (rs.next()) {
                        int idEvento = rs.getInt("id_evento");
                        // Grouping only works because the ORDER BY puts all rows of one event next
                        // to each other; if that ordering changed, one event would be split into
                        // several objects.
                        if (actual == null || idEvento != idActual) {
                            actual = new EventoAnalitico();
                            actual.setEvento(mapearEvento(rs, pool));
                            salida.add(actual);
                            idActual = idEvento;
                        }
                        actual.agregarRelacionAbonado(rs.getLong("id_abonado"), rs.getString("origen_asignacion"));
                        // tipo_fuente is null when the link has no matching import row, because of
                        // the LEFT JOIN.
                        actual.agregarTipoFuenteImportacion(pool.compartir(rs.getString("tipo_fuente")));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo construir el universo consolidado de eventos del análisis.", e);
        }

        return salida;
    }

    /**
     * Flat variant: one record per event-subscriber row. An event linked to two requested ids
     * appears twice, each time with its own EventoCelda. It uses no string pool and no busy
     * timeout.
     */
    public List<RegistroEventoAnalisis> listarEventosRelacionados(Collection<Long> idsAbonados) {
        LinkedHashSet<Long> ids = normalizarIds(idsAbonados);
        if (ids.isEmpty()) {
            return new ArrayList<RegistroEventoAnalisis>();
        }

        String marcadores = construirMarcadores(ids.size());
        String sql = "SELECT e.id_evento, e.orden, e.id_celda, e.calle, e.nro, e.localidad, e.provincia, e.latitud, e.longitud, e.azimut, "
                + "e.radio_cobertura, e.apertura, e.empresa, e.expediente, e.origen, e.destino, e.inicio, e.fin, e.modo_operacion, e.fecha_carga, "
                + "ea.id_abonado, ea.origen_asignacion, ea.id_importacion, i.tipo_fuente "
                + "FROM evento_abonado ea "
                + "INNER JOIN eventos_celda e ON e.id_evento = ea.id_evento "
                + "LEFT JOIN importaciones i ON i.id_importacion = ea.id_importacion "
                + "WHERE ea.id_abonado IN (" + marcadores + ") "
                + "ORDER BY e.orden ASC, e.id_evento ASC, ea.id_abonado ASC;";

        List<RegistroEventoAnalisis> salida = new ArrayList<RegistroEventoAnalisis>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            int indice = 1;
            for (Long id : ids) {
                ps.setLong(indice++, id.longValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RegistroEventoAnalisis registro = new RegistroEventoAnalisis();
                    registro.setEvento(mapearEvento(rs));
                    registro.setIdAbonado(rs.getLong("id_abonado"));
                    registro.setOrigenAsignacion(rs.getString("origen_asignacion"));
                    long idImportacion = rs.getLong("id_importacion");
                    // getLong returns 0 for SQL NULL, so wasNull is what tells a missing import id
                    // apart from a stored 0.
                    registro.setIdImportacion(rs.wasNull() ? null : Long.valueOf(idImportacion));
                    registro.setTipoFuenteImportacion(rs.getString("tipo_fuente"));
                    salida.add(registro);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo construir el universo de eventos del análisis.", e);
        }
        return salida;
    }

    /**
     * Sets the SQLite busy timeout to 15000 ms on this connection only. A null connection is
     * skipped, and a failure is ignored so the query still runs with the default timeout.
     */
    private void configurarLecturaConcurrente(Connection con) {
        if (con == null) {
            return;
        }
        try (PreparedStatement ps = con.prepareStatement("PRAGMA busy_timeout = 15000;")) {
            ps.execute();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Maps one row to an EventoCelda and passes text columns through the pool, so repeated values
     * such as the same cell id or province share one instance across events.
     */
    private EventoCelda mapearEvento(ResultSet rs, PoolCadenasAnalitico pool) throws SQLException {
        EventoCelda evento = new EventoCelda();
        evento.setIdEvento(rs.getInt("id_evento"));
        evento.setOrden(rs.getInt("orden"));
        evento.setIdCelda(pool.compartir(rs.getString("id_celda")));
        evento.setCalle(pool.compartir(rs.getString("calle")));
        evento.setNro(pool.compartir(rs.getString("nro")));
        evento.setLocalidad(pool.compartir(rs.getString("localidad")));
        evento.setProvincia(pool.compartir(rs.getString("provincia")));
        evento.setLatitud(pool.compartir(rs.getString("latitud")));
        evento.setLongitud(pool.compartir(rs.getString("longitud")));
        evento.setAzimut(pool.compartir(rs.getString("azimut")));
        evento.setRadioCobertura(pool.compartir(rs.getString("radio_cobertura")));
        evento.setApertura(pool.compartir(rs.getString("apertura")));
        evento.setEmpresa(pool.compartir(rs.getString("empresa")));
        evento.setExpediente(pool.compartir(rs.getString("expediente")));
        evento.setOrigen(pool.compartir(rs.getString("origen")));
        evento.setDestino(pool.compartir(rs.getString("destino")));
        // The mode is read before the end time because normalizing fin depends on it.
        String modo = pool.compartir(rs.getString("modo_operacion"));
        // inicio and fin are not pooled, since they are normalized values rather than the raw
        // column text.
        evento.setInicio(NormalizadorFechaHora.normalizarSiReconocible(rs.getString("inicio")));
        evento.setFin(NormalizadorFechaHora.normalizarFinSiReconocible(rs.getString("fin"), modo));
        evento.setModoOperacion(modo);
        evento.setFechaCarga(rs.getString("fecha_carga"));
        return evento;
    }

    /**
     * Same mapping as the pooled overload but with no string sharing; used by
     * listarEventosRelacionados.
     */
    private EventoCelda mapearEvento(ResultSet rs) throws SQLException {
        EventoCelda evento = new EventoCelda();
        evento.setIdEvento(rs.getInt("id_evento"));
        evento.setOrden(rs.getInt("orden"));
        evento.setIdCelda(rs.getString("id_celda"));
        evento.setCalle(rs.getString("calle"));
        evento.setNro(rs.getString("nro"));
        evento.setLocalidad(rs.getString("localidad"));
        evento.setProvincia(rs.getString("provincia"));
        evento.setLatitud(rs.getString("latitud"));
        evento.setLongitud(rs.getString("longitud"));
        evento.setAzimut(rs.getString("azimut"));
        evento.setRadioCobertura(rs.getString("radio_cobertura"));
        evento.setApertura(rs.getString("apertura"));
        evento.setEmpresa(rs.getString("empresa"));
        evento.setExpediente(rs.getString("expediente"));
        evento.setOrigen(rs.getString("origen"));
        evento.setDestino(rs.getString("destino"));
        String modo = rs.getString("modo_operacion");
        evento.setInicio(NormalizadorFechaHora.normalizarSiReconocible(rs.getString("inicio")));
        evento.setFin(NormalizadorFechaHora.normalizarFinSiReconocible(rs.getString("fin"), modo));
        evento.setModoOperacion(modo);
        evento.setFechaCarga(rs.getString("fecha_carga"));
        return evento;
    }

    // Reutiliza instancias de cadenas repetidas para reducir memoria; deja de crecer al llegar al máximo
    private static final class PoolCadenasAnalitico {
        /**
         * Once this many distinct values are stored, new values are returned without being stored,
         * while values already stored keep being shared.
         */
        private static final int MAX_ENTRADAS = 100000;
        private final Map<String, String> valores = new HashMap<String, String>(8192);

        /**
         * Returns the first stored instance equal to valor. For example, two rows that both read
         * "X" both get the instance stored for the first. Null and empty strings are returned
         * unchanged and never stored.
         */
        private String compartir(String valor) {
            if (valor == null || valor.isEmpty()) {
                return valor;
            }
            String existente = valores.get(valor);
            if (existente != null) {
                return existente;
            }
            if (valores.size() >= MAX_ENTRADAS) {
                return valor;
            }
            valores.put(valor, valor);
            return valor;
        }
    }

    /**
     * Drops null and non-positive ids and removes duplicates while keeping first-seen order. A
     * null collection gives an empty set. For example, [3, null, 0, 3, 5] becomes [3, 5].
     */
    private LinkedHashSet<Long> normalizarIds(Collection<Long> valores) {
        LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
        if (valores != null) {
            for (Long id : valores) {
                if (id != null && id.longValue() > 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Builds comma-separated placeholders, for example 3 gives "?,?,?". Callers never pass 0,
     * which would give an empty IN list.
     */
    private String construirMarcadores(int cantidad) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cantidad; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }
}
