/*
 * Queues rows for two parameterized inserts, one into eventos_celda and one into
 * detalle_importacion_universal, with both rows tagged by the same import id and source row. It
 * also runs maintenance queries on eventos_celda: next order value, count and delete by import,
 * delete all, and renumbering. A caller obtains a statement from a prepararInsercion method, calls
 * the matching agregar method once per record, and then runs the batch itself, because this class
 * only calls addBatch. Every method works on the connection it is given, and each prepared
 * statement it returns belongs to the caller, who must close it.
 */
package DAO;

import Modelo.CampoImportacionUniversal;
import Modelo.EventoCelda;
import Modelo.RegistroNormalizadoImportacionUniversal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * DAO especializado en las inserciones masivas de
 * {@link RegistroNormalizadoImportacionUniversal}.
 *
 * <p>
 * Esta clase no abre ni cierra conexiones: trabaja siempre sobre la conexión
 * recibida.</p>
 */
public class EventoImportacionUniversalDAO {

    /**
     * The 21 placeholders line up one to one with the columns, and agregarEventoAlBatch must set
     * them in exactly this order.
     */
    private static final String SQL_INSERTAR_EVENTO
            = "INSERT INTO eventos_celda ("
            + "orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, "
            + "azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, "
            + "inicio, fin, modo_operacion, fecha_carga, id_importacion, fila_origen_importacion"
            + ") VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * The 20 placeholders must be set in this column order, which is the order
     * agregarDetalleAlBatch uses.
     */
    private static final String SQL_INSERTAR_DETALLE
            = "INSERT INTO detalle_importacion_universal ("
            + "id_importacion, fila_origen, hoja_origen, fila_fisica_origen, tipo_fuente, "
            + "abonado_fuente, contraparte, direccion_comunicacion, tipo_evento, imei, imsi, "
            + "lac, cid, cgi, volumen_datos, ip, duracion_segundos, "
            + "abonado_investigado_declarado, valores_originales, valores_normalizados"
            + ") VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Crea el PreparedStatement para la inserción de eventos.
     */
    public PreparedStatement prepararInsercionEventos(Connection con) throws SQLException {
        // A null connection fails here with IllegalArgumentException rather than failing later on
        // a null dereference.
        validarConexion(con);
        return con.prepareStatement(SQL_INSERTAR_EVENTO);
    }

    /**
     * Crea el PreparedStatement para la inserción de detalles.
     */
    public PreparedStatement prepararInsercionDetalles(Connection con) throws SQLException {
        validarConexion(con);
        return con.prepareStatement(SQL_INSERTAR_DETALLE);
    }

    /**
     * Agrega un evento normalizado al batch actual.
     */
    public void agregarEventoAlBatch(PreparedStatement ps,
            RegistroNormalizadoImportacionUniversal registro,
            long idImportacion) throws SQLException {
        if (ps == null) {
            throw new IllegalArgumentException("El PreparedStatement de eventos no puede ser nulo.");
        }
        // Every check runs before any parameter is set, so a rejected record never reaches
        // addBatch and the batch stays unchanged.
        validarRegistro(registro);
        validarId(idImportacion, "idImportacion");

        EventoCelda evento = registro.getEvento();
        // The index advances from 1 to 21, and the last setter uses p without incrementing it.
        int p = 1;
        // The order value must already be positive on the event, or valorOrden throws; this class
        // never assigns it.
        ps.setInt(p++, valorOrden(evento));
        // safe() turns null into an empty string and trims the value, so absent text fields are
        // stored as '' and never as SQL NULL.
        ps.setString(p++, safe(evento.getIdCelda()));
        ps.setString(p++, safe(evento.getCalle()));
        ps.setString(p++, safe(evento.getNro()));
        ps.setString(p++, safe(evento.getLocalidad()));
        ps.setString(p++, safe(evento.getProvincia()));
        ps.setString(p++, safe(evento.getLatitud()));
        ps.setString(p++, safe(evento.getLongitud()));
        ps.setString(p++, safe(evento.getAzimut()));
        ps.setString(p++, safe(evento.getRadioCobertura()));
        ps.setString(p++, safe(evento.getApertura()));
        ps.setString(p++, safe(evento.getEmpresa()));
        ps.setString(p++, safe(evento.getExpediente()));
        ps.setString(p++, safe(evento.getOrigen()));
        ps.setString(p++, safe(evento.getDestino()));
        ps.setString(p++, safe(evento.getInicio()));
        ps.setString(p++, safe(evento.getFin()));
        ps.setString(p++, safe(evento.getModoOperacion()));
        ps.setString(p++, safe(evento.getFechaCarga()));
        // The import id and the persisted source row are the values that tie this event to its
        // detail row in agregarDetalleAlBatch.
        ps.setLong(p++, idImportacion);
        ps.setInt(p, registro.getFilaOrigenPersistencia());
        ps.addBatch();
    }

    /**
     * Agrega un detalle originario al batch actual.
     */
    public void agregarDetalleAlBatch(PreparedStatement ps,
            RegistroNormalizadoImportacionUniversal registro,
            long idImportacion) throws SQLException {
        if (ps == null) {
            throw new IllegalArgumentException("El PreparedStatement de detalle no puede ser nulo.");
        }
        validarRegistro(registro);
        validarId(idImportacion, "idImportacion");

        int p = 1;
        ps.setLong(p++, idImportacion);
        // fila_origen holds the persistence row, while fila_fisica_origen gets the spreadsheet row
        // number, which validarRegistro has checked to be positive.
        ps.setInt(p++, registro.getFilaOrigenPersistencia());
        ps.setString(p++, safe(registro.getHojaOrigen()));
        ps.setInt(p++, registro.getNumeroFilaExcel());
        // A missing source type is stored as "OTRO"; any other value is stored as the enum
        // constant name.
        ps.setString(p++, registro.getTipoFuente() == null ? "OTRO" : registro.getTipoFuente().name());
        ps.setString(p++, safe(registro.getAbonadoFuente()));
        ps.setString(p++, safe(registro.getContraparte()));
        ps.setString(p++, safe(registro.getDireccionComunicacion()));
        ps.setString(p++, safe(registro.getTipoEvento()));
        ps.setString(p++, safe(registro.getImei()));
        ps.setString(p++, safe(registro.getImsi()));
        ps.setString(p++, safe(registro.getLac()));
        ps.setString(p++, safe(registro.getCid()));
        ps.setString(p++, safe(registro.getCgi()));
        ps.setString(p++, safe(registro.getVolumenDatos()));
        ps.setString(p++, safe(registro.getIp()));
        // Duration is the one detail field written as a real SQL NULL when it is absent.
        if (registro.getDuracionSegundos() == null) {
            ps.setNull(p++, Types.BIGINT);
        } else {
            ps.setLong(p++, registro.getDuracionSegundos());
        }
        ps.setInt(p++, registro.isAbonadoInvestigadoDeclarado() ? 1 : 0);
        // Maps are flattened to text such as "IMEI=123;IMSI=456"; serializarValores describes the
        // format.
        ps.setString(p++, serializarValores(registro.getValoresOriginales()));
        ps.setString(p, serializarValores(registro.getValoresNormalizados()));
        ps.addBatch();
    }

    /**
     * Computes max(orden)+1, and COALESCE makes an empty table give 1. For example, a highest
     * orden of 41 gives 42, and Math.max keeps the result at 1 or above.
     */
    public int obtenerSiguienteOrden(Connection con) throws SQLException {
        validarConexion(con);
        String sql = "SELECT COALESCE(MAX(orden), 0) + 1 AS siguiente FROM eventos_celda;";
        try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? Math.max(1, rs.getInt("siguiente")) : 1;
        }
    }

    public int contarPorImportacion(Connection con, long idImportacion) throws SQLException {
        validarConexion(con);
        validarId(idImportacion, "idImportacion");
        String sql = "SELECT COUNT(*) AS cantidad FROM eventos_celda WHERE id_importacion = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            try (ResultSet rs = ps.executeQuery()) {
                // An id with no events returns 0.
                return rs.next() ? rs.getInt("cantidad") : 0;
            }
        }
    }

    /**
     * Elimina todos los eventos asociados a una importación universal.
     */
    public int eliminarEventosPorImportacion(Connection con, long idImportacion)
            throws SQLException {
        validarConexion(con);
        validarId(idImportacion, "idImportacion");
        String sql = "DELETE FROM eventos_celda WHERE id_importacion = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            // Returns how many rows were deleted, which is 0 when the import has no events.
            return ps.executeUpdate();
        }
    }

    /**
     * Elimina todos los eventos almacenados.
     */
    public int eliminarTodosEventos(Connection con) throws SQLException {
        validarConexion(con);
        // There is no filter, so this removes events from every import.
        String sql = "DELETE FROM eventos_celda;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            return ps.executeUpdate();
        }
    }

    /**
     * Reenumera la columna orden de todos los eventos de forma consecutiva.
     */
    public void reenumerarTodos(Connection con) throws SQLException {
        validarConexion(con);
        // Renumbers rows 1..n by current orden, with id_evento breaking ties. For example, rows
        // with (orden 5, id 3), (orden 5, id 7) and (orden 9, id 2) become 1, 2 and 3. This relies
        // on the database supporting CTEs and window functions.
        String sql
                = "WITH ordenados AS ("
                + "SELECT id_evento, ROW_NUMBER() OVER (ORDER BY orden ASC, id_evento ASC) AS nuevo_orden "
                + "FROM eventos_celda) "
                + "UPDATE eventos_celda SET orden = (SELECT nuevo_orden FROM ordenados "
                + "WHERE ordenados.id_evento = eventos_celda.id_evento);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }

    /**
     * A null or empty map gives "". Entries with a null key are skipped, a ';' goes only between
     * entries, and entry order follows the map's iteration order.
     */
    private String serializarValores(Map<CampoImportacionUniversal, String> valores) {
        if (valores == null || valores.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<CampoImportacionUniversal, String> entry : valores.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            // A null value becomes empty, so {IMEI=null} serializes as "IMEI=".
            sb.append(entry.getKey().name()).append('=').append(escapar(entry.getValue()));
        }
        return sb.toString();
    }

    private String escapar(String valor) {
        // Backslashes must be escaped first, or the backslashes added for ';' and '=' would be
        // doubled. For example, "a;b=c" becomes "a\;b\=c". Values are also trimmed through safe().
        return safe(valor)
                .replace("\\", "\\\\")
                .replace(";", "\\;")
                .replace("=", "\\=")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    private int valorOrden(EventoCelda evento) {
        // Rejects a missing event, a null orden, and zero or negative orden values.
        if (evento == null || evento.getOrden() == null || evento.getOrden() <= 0) {
            throw new IllegalArgumentException("El evento normalizado no posee un orden válido.");
        }
        return evento.getOrden();
    }

    private void validarRegistro(RegistroNormalizadoImportacionUniversal registro) {
        // Only records that report themselves valid, carry an event and have a positive
        // spreadsheet row may be persisted.
        if (registro == null || !registro.esValido() || registro.getEvento() == null) {
            throw new IllegalArgumentException("Sólo pueden persistirse registros normalizados válidos.");
        }
        if (registro.getNumeroFilaExcel() <= 0) {
            throw new IllegalArgumentException("El registro no posee número de fila de origen válido.");
        }
    }

    private void validarConexion(Connection con) {
        if (con == null) {
            throw new IllegalArgumentException("La conexión no puede ser nula.");
        }
    }

    private void validarId(long id, String nombre) {
        if (id <= 0) {
            throw new IllegalArgumentException(nombre + " debe ser mayor que cero.");
        }
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
