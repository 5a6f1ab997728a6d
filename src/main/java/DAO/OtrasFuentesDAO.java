/*
 * Stores and queries imported external-source data in SQLite: one otras_fuentes row per source and
 * many registros_otras_fuentes rows per source. An import first calls insertarFuente to get
 * id_fuente. It then feeds records, possibly built by convertirRegistroUniversal, through a
 * statement from prepararInsercionRegistros and agregarRegistroAlBatch, and finally writes totals
 * with actualizarResultadoFuente. Read methods page records and derive per-source entities
 * (MSISDN, IMSI, IMEI, CELDA), cross-source matches and map groupings with SQL built from shared
 * fragment builders such as condicionMsisdn and fechaOrdenable. The caller keeps the Connection,
 * its transactions and the statement returned by prepararInsercionRegistros.
 */
package DAO;

import Herramientas.NormalizadorFechaHora;

import Modelo.CampoImportacionUniversal;
import Modelo.CoincidenciaOtraFuente;
import Modelo.EntidadObservadaOtraFuente;
import Modelo.FuenteOtra;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.RegistroOtraFuente;
import Modelo.RepresentacionMapaOtraFuente;
import Modelo.ResumenOtraFuente;
import Modelo.TipoOtraFuente;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class OtrasFuentesDAO {

    /**
     * Upper bound for the page size in listarRegistros and listarEntidades. A requested limit is
     * clamped to 1..50,000, so 0 gives 1 row and 80,000 gives 50,000. The map queries clamp
     * separately to 10,000.
     */
    public static final int LIMITE_MAXIMO_PAGINA = 50_000;

    /**
     * Seventeen columns and seventeen placeholders. id_fuente is left out so the database assigns
     * it, and insertarFuente binds parameters in exactly this column order, so adding a column
     * means changing both.
     */
    private static final String SQL_INSERTAR_FUENTE =
            "INSERT INTO otras_fuentes (" +
            "id_importacion,tipo_fuente,criterio,valor_consultado,fecha_desde,fecha_hasta," +
            "fecha_registro_min,fecha_registro_max,numero_solicitud,numero_oficio," +
            "nombre_archivo,ruta_archivo,hash_sha256,fecha_importacion,cantidad_registros," +
            "formato_origen,observaciones) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Twenty-six columns bound by position in agregarRegistroAlBatch, with id_registro left to the
     * database. The column list, placeholder count and bind order must stay in step.
     */
    private static final String SQL_INSERTAR_REGISTRO =
            "INSERT INTO registros_otras_fuentes (" +
            "id_fuente,orden,fecha_hora,nro_a,direccion_evento,nro_b,origen_normalizado," +
            "destino_normalizado,duracion_volumen,imsi,imei,ip,tipo_trafico,estado_sms," +
            "celda,direccion_celda,localidad,provincia,latitud,longitud,radio_cobertura," +
            "azimut,apertura_vertical,apertura_horizontal,fila_origen,datos_extra) VALUES " +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * True only when both tables exist, so callers can detect a database without this schema
     * before running any other query.
     */
    public boolean existeEsquema(Connection con) throws SQLException {
        validarConexion(con);
        return existeTabla(con, "otras_fuentes") && existeTabla(con, "registros_otras_fuentes");
    }

    /**
     * Looks the table up in sqlite_master, so this check is specific to SQLite. The name is
     * matched exactly.
     */
    private boolean existeTabla(Connection con, String nombreTabla) throws SQLException {
        String sql = "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, nombreTabla);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Inserts the source header and writes the new key back into the object with setIdFuente, so
     * the same object can be used later for updates. getTipoFuente must be non-null because its
     * name() is stored.
     */
    public long insertarFuente(Connection con, FuenteOtra fuente) throws SQLException {
        validarConexion(con);
        if (fuente == null) {
            throw new IllegalArgumentException("La fuente no puede ser nula.");
        }

        try (PreparedStatement ps = con.prepareStatement(
                SQL_INSERTAR_FUENTE,
                Statement.RETURN_GENERATED_KEYS)) {
            int p = 1;
            // A missing or non-positive import id is stored as SQL NULL. mapearFuente reads it
            // back with wasNull, so it round-trips as null rather than 0.
            if (fuente.getIdImportacion() != null && fuente.getIdImportacion() > 0) {
                ps.setLong(p++, fuente.getIdImportacion());
            } else {
                ps.setNull(p++, Types.BIGINT);
            }
            ps.setString(p++, fuente.getTipoFuente().name());
            ps.setString(p++, fuente.getCriterio());
            ps.setString(p++, fuente.getValorConsultado());
            ps.setString(p++, fuente.getFechaDesde());
            ps.setString(p++, fuente.getFechaHasta());
            ps.setString(p++, fuente.getFechaRegistroMin());
            ps.setString(p++, fuente.getFechaRegistroMax());
            ps.setString(p++, fuente.getNumeroSolicitud());
            ps.setString(p++, fuente.getNumeroOficio());
            ps.setString(p++, fuente.getNombreArchivo());
            ps.setString(p++, fuente.getRutaArchivo());
            ps.setString(p++, fuente.getHashSha256());
            ps.setString(p++, fuente.getFechaImportacion());
            ps.setLong(p++, fuente.getCantidadRegistros());
            ps.setString(p++, fuente.getFormatoOrigen());
            ps.setString(p, fuente.getObservaciones());

            // The insert must report exactly one affected row; any other count is treated as
            // failure before a key is read.
            if (ps.executeUpdate() != 1) {
                throw new SQLException("La fuente no pudo insertarse.");
            }

            // Generated keys may come back empty. In that case the id is read with
            // last_insert_rowid, which SQLite tracks per connection, so it has to run on this same
            // connection before any other insert.
            long id = 0;
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
            if (id <= 0) {
                try (Statement st = con.createStatement();
                     ResultSet rs = st.executeQuery("SELECT last_insert_rowid();")) {
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
            // Neither path produced a key, and records could not reference the row, so the method
            // fails instead of returning 0.
            if (id <= 0) {
                throw new SQLException("La Base de Datos no devolvió id_fuente.");
            }
            fuente.setIdFuente(id);
            return id;
        }
    }

    /**
     * Returns an open statement that the caller owns. Records are added with
     * agregarRegistroAlBatch and sent with executeBatch, and the caller must close the statement.
     * It can serve records of several sources because the source id is bound per record.
     */
    public PreparedStatement prepararInsercionRegistros(Connection con) throws SQLException {
        validarConexion(con);
        return con.prepareStatement(SQL_INSERTAR_REGISTRO);
    }

    /**
     * Binds one record in the column order of SQL_INSERTAR_REGISTRO and queues it; nothing reaches
     * the database until the caller executes the batch. idFuente must come from an earlier
     * insertarFuente, which is why non-positive ids are rejected.
     */
    public void agregarRegistroAlBatch(PreparedStatement ps, RegistroOtraFuente r, long idFuente)
            throws SQLException {
        if (ps == null || r == null || idFuente <= 0) {
            throw new IllegalArgumentException("Registro, sentencia e idFuente son obligatorios.");
        }
        int p = 1;
        ps.setLong(p++, idFuente);
        ps.setLong(p++, r.getOrden());
        ps.setString(p++, r.getFechaHora());
        ps.setString(p++, r.getNumeroA());
        ps.setString(p++, r.getDireccionEvento());
        ps.setString(p++, r.getNumeroB());
        ps.setString(p++, r.getOrigenNormalizado());
        ps.setString(p++, r.getDestinoNormalizado());
        ps.setString(p++, r.getDuracionVolumen());
        ps.setString(p++, r.getImsi());
        ps.setString(p++, r.getImei());
        ps.setString(p++, r.getIp());
        ps.setString(p++, r.getTipoTrafico());
        ps.setString(p++, r.getEstadoSms());
        ps.setString(p++, r.getCelda());
        ps.setString(p++, r.getDireccionCelda());
        ps.setString(p++, r.getLocalidad());
        ps.setString(p++, r.getProvincia());
        ps.setString(p++, r.getLatitud());
        ps.setString(p++, r.getLongitud());
        ps.setString(p++, r.getRadioCobertura());
        ps.setString(p++, r.getAzimut());
        ps.setString(p++, r.getAperturaVertical());
        ps.setString(p++, r.getAperturaHorizontal());
        ps.setInt(p++, r.getFilaOrigen());
        ps.setString(p, r.getDatosExtra());
        ps.addBatch();
    }

    /**
     * Variant for records that already carry their source id, such as those built by
     * convertirRegistroUniversal. A record whose id is 0 is rejected here instead of being
     * inserted without a source.
     */
    public void agregarRegistroAlBatch(PreparedStatement ps, RegistroOtraFuente r)
            throws SQLException {
        if (r == null || r.getIdFuente() <= 0) {
            throw new IllegalArgumentException("El registro universal no tiene idFuente.");
        }
        agregarRegistroAlBatch(ps, r, r.getIdFuente());
    }

    /**
     * Maps one normalized universal import row onto the stored record shape without touching the
     * database. Values come partly from the event object and partly from the normalized field map
     * through valorNormalizado, which gives empty text rather than null when a field is absent.
     */
    public RegistroOtraFuente convertirRegistroUniversal(
            RegistroNormalizadoImportacionUniversal registro,
            long idFuente) {
        if (registro == null || registro.getEvento() == null) {
            throw new IllegalArgumentException("Registro universal inválido.");
        }
        RegistroOtraFuente r = new RegistroOtraFuente();
        r.setIdFuente(idFuente);
        // A missing event order is stored as 0, which sorts such records first under the (orden,
        // id_registro) ordering used by listarRegistros.
        r.setOrden(registro.getEvento().getOrden() == null
                ? 0 : registro.getEvento().getOrden().intValue());
        r.setFechaHora(registro.getEvento().getInicio());
        r.setNumeroA(registro.getAbonadoFuente());
        r.setDireccionEvento(registro.getDireccionComunicacion());
        r.setNumeroB(registro.getContraparte());
        r.setOrigenNormalizado(registro.getEvento().getOrigen());
        r.setDestinoNormalizado(registro.getEvento().getDestino());
        r.setTipoTrafico(registro.getTipoEvento());
        // Duration in seconds wins when present and is converted to text; otherwise the data
        // volume is used, so one column holds either kind of measure.
        r.setDuracionVolumen(registro.getDuracionSegundos() != null
                ? String.valueOf(registro.getDuracionSegundos())
                : registro.getVolumenDatos());
        r.setImsi(registro.getImsi());
        r.setImei(registro.getImei());
        r.setIp(registro.getIp());
        r.setEstadoSms(valorNormalizado(registro, CampoImportacionUniversal.ESTADO_SMS));
        r.setCelda(registro.getEvento().getIdCelda());
        r.setDireccionCelda(combinarDireccion(
                registro.getEvento().getCalle(), registro.getEvento().getNro()));
        r.setLocalidad(registro.getEvento().getLocalidad());
        r.setProvincia(registro.getEvento().getProvincia());
        r.setLatitud(registro.getEvento().getLatitud());
        r.setLongitud(registro.getEvento().getLongitud());
        r.setRadioCobertura(registro.getEvento().getRadioCobertura());
        r.setAzimut(registro.getEvento().getAzimut());
        // Horizontal aperture falls back in three steps: the APERTURA_HORIZONTAL field, then the
        // generic APERTURA field, then the event's own aperture. Vertical aperture has no fallback
        // and stays empty text when absent.
        String aperturaVertical = valorNormalizado(
                registro, CampoImportacionUniversal.APERTURA_VERTICAL);
        String aperturaHorizontal = valorNormalizado(
                registro, CampoImportacionUniversal.APERTURA_HORIZONTAL);
        if (aperturaHorizontal.isEmpty()) {
            aperturaHorizontal = valorNormalizado(
                    registro, CampoImportacionUniversal.APERTURA);
        }
        if (aperturaHorizontal.isEmpty()) {
            aperturaHorizontal = registro.getEvento().getApertura();
        }
        r.setAperturaVertical(aperturaVertical);
        r.setAperturaHorizontal(aperturaHorizontal);
        // Keeps the spreadsheet row number so a stored record can be traced back to its source
        // row.
        r.setFilaOrigen(registro.getNumeroFilaExcel());
        r.setDatosExtra(construirDatosExtraUniversal(registro));
        return r;
    }

    /**
     * Writes the final totals after the records are inserted. Negative counts become 0 and null
     * dates become empty text. An id with no row changes nothing and raises no error.
     */
    public void actualizarResultadoFuente(Connection con,
                                          long idFuente,
                                          long cantidad,
                                          String fechaRegistroMin,
                                          String fechaRegistroMax) throws SQLException {
        validarConexion(con);
        String sql = "UPDATE otras_fuentes SET cantidad_registros=?, "
                + "fecha_registro_min=?, fecha_registro_max=? "
                + "WHERE id_fuente=?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, Math.max(0, cantidad));
            ps.setString(2, safe(fechaRegistroMin));
            ps.setString(3, safe(fechaRegistroMax));
            ps.setLong(4, idFuente);
            ps.executeUpdate();
        }
    }

    /**
     * Updates only the count, clamping negatives to 0. The date range columns keep their current
     * values.
     */
    public void actualizarCantidadFuente(Connection con, long idFuente, int cantidad)
            throws SQLException {
        validarConexion(con);
        try (PreparedStatement ps = con.prepareStatement(
                "UPDATE otras_fuentes SET cantidad_registros=? WHERE id_fuente=?;")) {
            ps.setInt(1, Math.max(0, cantidad));
            ps.setLong(2, idFuente);
            ps.executeUpdate();
        }
    }

    /**
     * A blank or null hash returns false without a query, so it is never reported as already
     * imported. Non-blank hashes are compared after trimming.
     */
    public boolean existeHash(Connection con, String hash) throws SQLException {
        validarConexion(con);
        String h = safe(hash);
        if (h.isEmpty()) {
            return false;
        }
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT 1 FROM otras_fuentes WHERE hash_sha256=? LIMIT 1;")) {
            ps.setString(1, h);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Newest sources first, since ids grow with each insert.
     */
    public List<FuenteOtra> listarFuentes(Connection con) throws SQLException {
        validarConexion(con);
        List<FuenteOtra> salida = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT * FROM otras_fuentes ORDER BY id_fuente DESC;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                salida.add(mapearFuente(rs));
            }
        }
        return salida;
    }

    /**
     * Returns null when no row has that id.
     */
    public FuenteOtra buscarFuente(Connection con, long idFuente) throws SQLException {
        validarConexion(con);
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT * FROM otras_fuentes WHERE id_fuente=? LIMIT 1;")) {
            ps.setLong(1, idFuente);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapearFuente(rs) : null;
            }
        }
    }

    /**
     * Pages one source's records in (orden, id_registro) order, the same order
     * buscarPosicionRegistro counts in. A non-positive id returns an empty list without querying.
     */
    public List<RegistroOtraFuente> listarRegistros(Connection con, long idFuente, String filtro, int limite, long desplazamiento) throws SQLException {
        validarConexion(con);
        if (idFuente <= 0) {
            return Collections.emptyList();
        }
        // The limit is clamped to 1..LIMITE_MAXIMO_PAGINA and the offset is floored at 0. For
        // example, limite -5 becomes 1 and desplazamiento -10 becomes 0.
        int lim = Math.max(1, Math.min(LIMITE_MAXIMO_PAGINA, limite));
        long off = Math.max(0, desplazamiento);
        String f = safe(filtro);
        // A non-blank filter adds a substring test over seven columns joined by OR, and the loop
        // below fills the seven placeholders with the same pattern. contarRegistros builds the
        // same condition, so counts and pages agree.
        String cond = f.isEmpty() ? "" : " AND (nro_a LIKE ? ESCAPE '\\' OR nro_b LIKE ? ESCAPE '\\' OR imsi LIKE ? ESCAPE '\\' OR imei LIKE ? ESCAPE '\\' OR celda LIKE ? ESCAPE '\\' OR tipo_trafico LIKE ? ESCAPE '\\' OR ip LIKE ? ESCAPE '\\')";
        String sql = "SELECT * FROM registros_otras_fuentes WHERE id_fuente=?" + cond + " ORDER BY orden,id_registro LIMIT ? OFFSET ?;";
        List<RegistroOtraFuente> salida = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = 1;
            ps.setLong(p++, idFuente);
            if (!f.isEmpty()) {
                // escaparLike neutralizes LIKE wildcards before the text is wrapped in %. A filter
                // of 10_% therefore matches those literal characters: it becomes %10\_\%%.
                String like = "%" + escaparLike(f) + "%";
                for (int i = 0; i < 7; i++) {
                    ps.setString(p++, like);
                }
            }
            // Limit and offset follow the filter placeholders, so their indexes shift by seven
            // when a filter is present.
            ps.setInt(p++, lim);
            ps.setLong(p, off);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    salida.add(mapearRegistro(rs));
                }
            }
        }
        return salida;
    }

    /**
     * Unfiltered paging: the empty filter skips the LIKE condition entirely.
     */
    public List<RegistroOtraFuente> listarRegistros(Connection con, long idFuente, int limite,
                                                    long desplazamiento) throws SQLException {
        return listarRegistros(con, idFuente, "", limite, desplazamiento);
    }

    /**
     * Both ids must match, so a record id that belongs to another source returns null.
     * Non-positive ids return null without a query.
     */
    public RegistroOtraFuente buscarRegistro(Connection con, long idFuente, long idRegistro)
            throws SQLException {
        validarConexion(con);
        if (idFuente <= 0 || idRegistro <= 0) {
            return null;
        }
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT * FROM registros_otras_fuentes WHERE id_fuente=? "
                        + "AND id_registro=? LIMIT 1;")) {
            ps.setLong(1, idFuente);
            ps.setLong(2, idRegistro);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapearRegistro(rs) : null;
            }
        }
    }

    /**
     * The result is the zero-based index of the record in the unfiltered order of listarRegistros,
     * so with page size n it lies on page position / n. Non-positive ids give -1 without querying.
     */
    public long buscarPosicionRegistro(Connection con, long idFuente, long idRegistro)
            throws SQLException {
        validarConexion(con);
        if (idFuente <= 0 || idRegistro <= 0) {
            return -1;
        }
        // Cuenta los registros que preceden al buscado en el orden (orden, id_registro); -1 si no existe.
        String sql = "WITH objetivo AS (SELECT orden,id_registro "
                + "FROM registros_otras_fuentes WHERE id_fuente=? AND id_registro=? LIMIT 1) "
                + "SELECT CASE WHEN EXISTS(SELECT 1 FROM objetivo) THEN COUNT(*) ELSE -1 END "
                + "FROM registros_otras_fuentes r, objetivo o WHERE r.id_fuente=? AND "
                + "(r.orden<o.orden OR (r.orden=o.orden AND r.id_registro<o.id_registro));";
        // Three placeholders: the first two select the target row and the third limits the counted
        // rows to the same source. When the target is missing the cross join is empty, yet the
        // aggregate still returns one row; the CASE is what tells -1 apart from position 0.
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idFuente);
            ps.setLong(2, idRegistro);
            ps.setLong(3, idFuente);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /**
     * Counts with the same filter condition as listarRegistros, so the total matches what paging
     * through that method yields.
     */
    public long contarRegistros(Connection con, long idFuente, String filtro) throws SQLException {
        validarConexion(con);
        String f = safe(filtro);
        String cond = f.isEmpty() ? "" : " AND (nro_a LIKE ? ESCAPE '\\' OR nro_b LIKE ? ESCAPE '\\' OR imsi LIKE ? ESCAPE '\\' OR imei LIKE ? ESCAPE '\\' OR celda LIKE ? ESCAPE '\\' OR tipo_trafico LIKE ? ESCAPE '\\' OR ip LIKE ? ESCAPE '\\')";
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM registros_otras_fuentes WHERE id_fuente=?" + cond + ";")) {
            int p = 1;
            ps.setLong(p++, idFuente);
            if (!f.isEmpty()) {
                String like = "%" + escaparLike(f) + "%";
                for (int i = 0; i < 7; i++) {
                    ps.setString(p++, like);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /**
     * Always returns an object. With no matching rows the COUNTs are 0 and primera and ultima are
     * null, because MIN and MAX over no values give NULL.
     */
    public ResumenOtraFuente obtenerResumen(Connection con, long idFuente) throws SQLException {
        validarConexion(con);
        // Distinct counts use the same validity rules as the entity listings. MIN and MAX compare
        // dates in year, month, day order and return the stored text. Empty dates are ignored.
        String sql = "SELECT COUNT(*) registros,"
                + "COUNT(DISTINCT CASE WHEN " + condicionMsisdn("nro_a") + " THEN trim(nro_a) END) nros_a,"
                + "COUNT(DISTINCT CASE WHEN " + condicionMsisdn("nro_b") + " THEN trim(nro_b) END) nros_b,"
                + "COUNT(DISTINCT CASE WHEN " + condicionEntidadValida("imsi") + " THEN trim(imsi) END) imsis,"
                + "COUNT(DISTINCT CASE WHEN " + condicionEntidadValida("imei") + " THEN trim(imei) END) imeis,"
                + "COUNT(DISTINCT CASE WHEN " + condicionEntidadValida("celda") + " THEN trim(celda) END) celdas,"
                + "substr(MIN(" + fechaOrdenable("fecha_hora") + "),17) primera,"
                + "substr(MAX(" + fechaOrdenable("fecha_hora") + "),17) ultima "
                + "FROM registros_otras_fuentes WHERE id_fuente=?;";
        ResumenOtraFuente r = new ResumenOtraFuente();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idFuente);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    r.setRegistros(rs.getLong("registros"));
                    r.setNumerosADistintos(rs.getLong("nros_a"));
                    r.setNumerosBDistintos(rs.getLong("nros_b"));
                    r.setImsiDistintos(rs.getLong("imsis"));
                    r.setImeiDistintos(rs.getLong("imeis"));
                    r.setCeldasDistintas(rs.getLong("celdas"));
                    r.setPrimeraFecha(rs.getString("primera"));
                    r.setUltimaFecha(rs.getString("ultima"));
                }
            }
        }
        return r;
    }

    /**
     * Lists each distinct (tipo, valor) in a source with its number of appearances and its first
     * and last dates. UNION ALL keeps every occurrence, so a number that is both nro_a and nro_b
     * in one row counts twice. Each of the five branches binds the same source id.
     */
    public List<EntidadObservadaOtraFuente> listarEntidades(Connection con, long idFuente, String filtro, int limite, long offset) throws SQLException {
        validarConexion(con);
        if (idFuente <= 0) {
            return Collections.emptyList();
        }
        String f = safe(filtro);
        int lim = Math.max(1, Math.min(LIMITE_MAXIMO_PAGINA, limite));
        String entidades = "SELECT fecha_hora,'MSISDN' tipo,trim(nro_a) valor FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionMsisdn("nro_a")
                + " UNION ALL SELECT fecha_hora,'MSISDN',trim(nro_b) FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionMsisdn("nro_b")
                + " UNION ALL SELECT fecha_hora,'IMSI',trim(imsi) FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionEntidadValida("imsi")
                + " UNION ALL SELECT fecha_hora,'IMEI',trim(imei) FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionEntidadValida("imei")
                + " UNION ALL SELECT fecha_hora,'CELDA',trim(celda) FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionEntidadValida("celda");
        // The filter matches either the value or the type name, so filtering by IMEI returns every
        // IMEI entity. Ordering by apariciones, then tipo and valor, gives a total order that
        // keeps OFFSET paging stable.
        String sql = "WITH entidades AS (" + entidades + ") SELECT tipo,valor,COUNT(*) apariciones,substr(MIN(" + fechaOrdenable("fecha_hora") + "),17) primera,substr(MAX(" + fechaOrdenable("fecha_hora") + "),17) ultima FROM entidades"
                + (f.isEmpty() ? "" : " WHERE valor LIKE ? ESCAPE '\\' OR tipo LIKE ? ESCAPE '\\'")
                + " GROUP BY tipo,valor ORDER BY apariciones DESC,tipo,valor LIMIT ? OFFSET ?;";
        List<EntidadObservadaOtraFuente> out = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = 1;
            // Five id binds for the five UNION ALL branches, then the two filter patterns, then
            // limit and offset. The placeholder order in the SQL must stay the same.
            for (int i = 0; i < 5; i++) {
                ps.setLong(p++, idFuente);
            }
            if (!f.isEmpty()) {
                String like = "%" + escaparLike(f) + "%";
                ps.setString(p++, like);
                ps.setString(p++, like);
            }
            ps.setInt(p++, lim);
            ps.setLong(p, Math.max(0, offset));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    EntidadObservadaOtraFuente e = new EntidadObservadaOtraFuente();
                    e.setTipo(rs.getString("tipo"));
                    e.setValor(rs.getString("valor"));
                    e.setApariciones(rs.getLong("apariciones"));
                    e.setPrimeraFecha(rs.getString("primera"));
                    e.setUltimaFecha(rs.getString("ultima"));
                    out.add(e);
                }
            }
        }
        return out;
    }

    /**
     * Counts the groups listarEntidades would page through, using the same branches and filter. A
     * non-positive id returns 0 without a query.
     */
    public long contarEntidades(Connection con, long idFuente, String filtro) throws SQLException {
        validarConexion(con);
        if (idFuente <= 0) {
            return 0;
        }
        String f = safe(filtro);
        String entidades = "SELECT 'MSISDN' tipo,trim(nro_a) valor FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionMsisdn("nro_a")
                + " UNION ALL SELECT 'MSISDN',trim(nro_b) FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionMsisdn("nro_b")
                + " UNION ALL SELECT 'IMSI',trim(imsi) FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionEntidadValida("imsi")
                + " UNION ALL SELECT 'IMEI',trim(imei) FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionEntidadValida("imei")
                + " UNION ALL SELECT 'CELDA',trim(celda) FROM registros_otras_fuentes WHERE id_fuente=? AND " + condicionEntidadValida("celda");
        String sql = "WITH entidades AS (" + entidades + "), agrupadas AS (SELECT tipo,valor FROM entidades"
                + (f.isEmpty() ? "" : " WHERE valor LIKE ? ESCAPE '\\' OR tipo LIKE ? ESCAPE '\\'")
                + " GROUP BY tipo,valor) SELECT COUNT(*) FROM agrupadas;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = 1;
            for (int i = 0; i < 5; i++) ps.setLong(p++, idFuente);
            if (!f.isEmpty()) {
                String like = "%" + escaparLike(f) + "%";
                ps.setString(p++, like);
                ps.setString(p, like);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /**
     * Collects the normalized keys of active subscribers and of aliases whose subscriber is
     * active. UNION removes duplicates in SQL, and uppercasing with Locale.ROOT avoids
     * locale-dependent case mapping. The LinkedHashSet then drops keys that only became equal
     * after uppercasing, keeping first-seen order.
     */
    public Set<String> listarClavesAbonadosActivos(Connection con) throws SQLException {
        validarConexion(con);
        String sql = "SELECT clave_normalizada AS clave FROM abonados WHERE activo=1 "
                + "UNION SELECT aa.clave_normalizada AS clave FROM abonado_aliases aa "
                + "JOIN abonados a ON a.id_abonado=aa.id_abonado WHERE a.activo=1;";
        Set<String> claves = new LinkedHashSet<>();
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String clave = safe(rs.getString("clave"));
                if (!clave.isEmpty()) {
                    claves.add(clave.toUpperCase(Locale.ROOT));
                }
            }
        }
        return claves;
    }

    /**
     * Finds entities present in every selected source. Null, non-positive and repeated ids are
     * dropped first. Fewer than two distinct ids leaves nothing to compare: [3, 3, null] reduces
     * to [3] and returns an empty list.
     */
    public List<CoincidenciaOtraFuente> buscarCoincidencias(Connection con, List<Long> idsFuentes, int limite) throws SQLException {
        validarConexion(con);
        if (idsFuentes == null || idsFuentes.size() < 2) {
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>();
        for (Long id : idsFuentes) {
            if (id != null && id > 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
        if (ids.size() < 2) {
            return Collections.emptyList();
        }
        // One placeholder per id, so ids are bound as parameters and never concatenated into the
        // SQL.
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                in.append(',');
            }
            in.append('?');
        }
        // Entity rows are built over all sources with the same validity rules as listarEntidades.
        // The source restriction is applied in the outer WHERE.
        String ent = "SELECT id_fuente,fecha_hora,'MSISDN' tipo,trim(nro_a) valor FROM registros_otras_fuentes WHERE " + condicionMsisdn("nro_a")
                + " UNION ALL SELECT id_fuente,fecha_hora,'MSISDN',trim(nro_b) FROM registros_otras_fuentes WHERE " + condicionMsisdn("nro_b")
                + " UNION ALL SELECT id_fuente,fecha_hora,'IMSI',trim(imsi) FROM registros_otras_fuentes WHERE " + condicionEntidadValida("imsi")
                + " UNION ALL SELECT id_fuente,fecha_hora,'IMEI',trim(imei) FROM registros_otras_fuentes WHERE " + condicionEntidadValida("imei")
                + " UNION ALL SELECT id_fuente,fecha_hora,'CELDA',trim(celda) FROM registros_otras_fuentes WHERE " + condicionEntidadValida("celda");
        // Solo entidades presentes en todas las fuentes seleccionadas.
        String sql = "WITH entidades AS (" + ent + ") SELECT tipo,valor,COUNT(DISTINCT id_fuente) fuentes,COUNT(*) eventos,substr(MIN(" + fechaOrdenable("fecha_hora") + "),17) primera,substr(MAX(" + fechaOrdenable("fecha_hora") + "),17) ultima FROM entidades WHERE id_fuente IN (" + in + ") GROUP BY tipo,valor HAVING COUNT(DISTINCT id_fuente)=? ORDER BY eventos DESC,tipo,valor LIMIT ?;";
        List<CoincidenciaOtraFuente> out = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = 1;
            for (Long id : ids) {
                ps.setLong(p++, id);
            }
            // The HAVING parameter is the number of distinct ids. With [3, 7], only entities seen
            // in both sources reach COUNT(DISTINCT id_fuente)=2. The limit is clamped to
            // 1..10,000.
            ps.setInt(p++, ids.size());
            ps.setInt(p, Math.max(1, Math.min(10000, limite)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    CoincidenciaOtraFuente c = new CoincidenciaOtraFuente();
                    c.setTipoEntidad(rs.getString("tipo"));
                    c.setValor(rs.getString("valor"));
                    c.setCantidadFuentes(rs.getInt("fuentes"));
                    c.setCantidadEventos(rs.getLong("eventos"));
                    c.setPrimeraFecha(rs.getString("primera"));
                    c.setUltimaFecha(rs.getString("ultima"));
                    out.add(c);
                }
            }
        }
        return out;
    }


    /**
     * Groups the geolocated records of the given sources by source and cell geometry (cell,
     * latitude, longitude, radius, azimuth, horizontal aperture), optionally limited to one
     * entity. Rows without both coordinates are skipped. Each group carries its appearance count
     * and its chronological first and last dates.
     */
    public List<RepresentacionMapaOtraFuente> listarRepresentacionesMapa(
            Connection con,
            List<Long> idsFuentes,
            String tipoEntidad,
            String valorEntidad,
            int limite) throws SQLException {
        validarConexion(con);
        List<Long> ids = normalizarIdsFuentes(idsFuentes);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        int lim = Math.max(1, Math.min(10000, limite));
        // Throws before any SQL runs when only one of type and value is given or the type is
        // unknown.
        FiltroEntidadMapa filtro = construirFiltroEntidadMapa(tipoEntidad, valorEntidad);
        String in = placeholders(ids.size());
        // The filter fragment is appended after the coordinate checks, so its placeholders come
        // right after the id placeholders. Binding follows the same order: bindIds, then
        // filtro.bind, then the limit.
        String baseWhere = "r.id_fuente IN (" + in + ") "
                + "AND trim(COALESCE(r.latitud,''))<>'' "
                + "AND trim(COALESCE(r.longitud,''))<>''"
                + filtro.sql;
        String sql = "SELECT r.id_fuente,f.tipo_fuente,f.criterio,f.valor_consultado,"
                + "trim(COALESCE(r.celda,'')) celda,trim(r.latitud) latitud,"
                + "trim(r.longitud) longitud,"
                + "trim(COALESCE(r.radio_cobertura,'')) radio_cobertura,"
                + "trim(COALESCE(r.azimut,'')) azimut,"
                + "trim(COALESCE(r.apertura_horizontal,'')) apertura_horizontal,"
                + "COUNT(*) apariciones,"
                + "substr(MIN(" + fechaOrdenable("r.fecha_hora") + "),17) primera,"
                + "substr(MAX(" + fechaOrdenable("r.fecha_hora") + "),17) ultima "
                + "FROM registros_otras_fuentes r "
                + "JOIN otras_fuentes f ON f.id_fuente=r.id_fuente "
                + "WHERE " + baseWhere + " "
                + "GROUP BY r.id_fuente,f.tipo_fuente,f.criterio,f.valor_consultado,"
                + "trim(COALESCE(r.celda,'')),trim(r.latitud),trim(r.longitud),"
                + "trim(COALESCE(r.radio_cobertura,'')),trim(COALESCE(r.azimut,'')),"
                + "trim(COALESCE(r.apertura_horizontal,'')) "
                + "ORDER BY apariciones DESC,r.id_fuente,celda,latitud,longitud LIMIT ?;";

        List<RepresentacionMapaOtraFuente> salida = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = bindIds(ps, 1, ids);
            p = filtro.bind(ps, p);
            ps.setInt(p, lim);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RepresentacionMapaOtraFuente r = new RepresentacionMapaOtraFuente();
                    r.setIdFuente(rs.getLong("id_fuente"));
                    r.setDescripcionFuente(describirFuenteMapa(
                            rs.getString("tipo_fuente"),
                            rs.getString("criterio"),
                            rs.getString("valor_consultado")));
                    r.setCelda(rs.getString("celda"));
                    r.setLatitud(rs.getString("latitud"));
                    r.setLongitud(rs.getString("longitud"));
                    r.setRadioCobertura(rs.getString("radio_cobertura"));
                    r.setAzimut(rs.getString("azimut"));
                    r.setAperturaHorizontal(rs.getString("apertura_horizontal"));
                    r.setApariciones(rs.getLong("apariciones"));
                    r.setPrimeraFecha(rs.getString("primera"));
                    r.setUltimaFecha(rs.getString("ultima"));
                    salida.add(r);
                }
            }
        }
        return salida;
    }

    /**
     * Counts the groups listarRepresentacionesMapa would return. The columns of otras_fuentes are
     * left out of GROUP BY because r.id_fuente fixes each of them, so the grouping is the same.
     */
    public long contarRepresentacionesMapa(
            Connection con,
            List<Long> idsFuentes,
            String tipoEntidad,
            String valorEntidad) throws SQLException {
        validarConexion(con);
        List<Long> ids = normalizarIdsFuentes(idsFuentes);
        if (ids.isEmpty()) {
            return 0;
        }

        FiltroEntidadMapa filtro = construirFiltroEntidadMapa(tipoEntidad, valorEntidad);
        String in = placeholders(ids.size());
        String baseWhere = "r.id_fuente IN (" + in + ") "
                + "AND trim(COALESCE(r.latitud,''))<>'' "
                + "AND trim(COALESCE(r.longitud,''))<>''"
                + filtro.sql;
        String sql = "SELECT COUNT(*) FROM ("
                + "SELECT 1 FROM registros_otras_fuentes r WHERE " + baseWhere + " "
                + "GROUP BY r.id_fuente,trim(COALESCE(r.celda,'')),trim(r.latitud),"
                + "trim(r.longitud),trim(COALESCE(r.radio_cobertura,'')),"
                + "trim(COALESCE(r.azimut,'')),trim(COALESCE(r.apertura_horizontal,''))) q;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = bindIds(ps, 1, ids);
            // Filter values follow the ids. There is no limit placeholder here.
            filtro.bind(ps, p);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /**
     * Returns the distinct trimmed timestamps of geolocated records. They are ordered by
     * rebuilding dd/MM/yyyy HH:mm:ss as yyyyMMdd followed by the time, so text in that layout
     * comes out chronologically.
     */
    public List<String> listarMomentosMapa(
            Connection con,
            List<Long> idsFuentes) throws SQLException {
        validarConexion(con);
        List<Long> ids = normalizarIdsFuentes(idsFuentes);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        String in = placeholders(ids.size());
        String sql = "SELECT DISTINCT trim(fecha_hora) fecha "
                + "FROM registros_otras_fuentes "
                + "WHERE id_fuente IN (" + in + ") "
                + "AND trim(COALESCE(fecha_hora,''))<>'' "
                + "AND trim(COALESCE(latitud,''))<>'' "
                + "AND trim(COALESCE(longitud,''))<>'' "
                + "ORDER BY substr(fecha_hora,7,4)||substr(fecha_hora,4,2)||"
                + "substr(fecha_hora,1,2)||substr(fecha_hora,12,8);";

        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bindIds(ps, 1, ids);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String fecha = rs.getString("fecha");
                    if (fecha != null && !fecha.trim().isEmpty()) {
                        out.add(fecha.trim());
                    }
                }
            }
        }
        return out;
    }

    /**
     * Same timestamps as listarMomentosMapa, but as numeric yyyyMMddHHmmss keys that are sorted
     * and deduplicated in Java. Different texts for one instant, such as the same time in two
     * layouts, map to one key. That is why duplicates are removed after conversion rather than
     * left to SQL DISTINCT.
     */
    public long[] listarClavesMomentosMapa(
            Connection con,
            List<Long> idsFuentes) throws SQLException {
        validarConexion(con);
        List<Long> ids = normalizarIdsFuentes(idsFuentes);
        if (ids.isEmpty()) {
            return new long[0];
        }

        String in = placeholders(ids.size());
        String sql = "SELECT DISTINCT trim(fecha_hora) fecha "
                + "FROM registros_otras_fuentes "
                + "WHERE id_fuente IN (" + in + ") "
                + "AND trim(COALESCE(fecha_hora,''))<>'' "
                + "AND trim(COALESCE(latitud,''))<>'' "
                + "AND trim(COALESCE(longitud,''))<>'';";

        // Growable buffer. It starts at 1024 and doubles up to 1 << 20 (1,048,576), then grows by
        // 1 << 18 (262,144), for example from 1,048,576 to 1,310,720, which limits overshoot on
        // very large result sets.
        long[] valores = new long[1024];
        int cantidad = 0;
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bindIds(ps, 1, ids);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long clave = claveTemporalCompacta(rs.getString("fecha"));
                    // Unparseable timestamps give 0 and are skipped.
                    if (clave <= 0L) {
                        continue;
                    }
                    if (cantidad == valores.length) {
                        int nuevo = valores.length < (1 << 20)
                                ? valores.length << 1
                                : valores.length + (1 << 18);
                        valores = Arrays.copyOf(valores, nuevo);
                    }
                    valores[cantidad++] = clave;
                }
            }
        }
        if (cantidad == 0) {
            return new long[0];
        }
        // Because of the key layout, numeric order is chronological order.
        Arrays.sort(valores, 0, cantidad);
        // Compacta los valores ordenados eliminando duplicados.
        int unicos = 1;
        // Works in place: unicos is the length of the deduplicated prefix, and each value is
        // compared with the last one kept. Sorted [5, 5, 7, 9, 9] leaves [5, 7, 9] and unicos 3.
        for (int i = 1; i < cantidad; i++) {
            if (valores[i] != valores[unicos - 1]) {
                valores[unicos++] = valores[i];
            }
        }
        return Arrays.copyOf(valores, unicos);
    }

    /**
     * Tries the allocation-free dd/MM/yyyy HH:mm:ss parser first and falls back to
     * NormalizadorFechaHora only when that gives 0. Both paths produce the same yyyyMMddHHmmss
     * layout, so keys from either compare correctly. Blank or unparseable text returns 0.
     */
    private static long claveTemporalCompacta(String valor) {
        String texto = valor == null ? "" : valor.trim();
        if (texto.isEmpty()) {
            return 0L;
        }
        long canonica = claveCanonicaSinObjetos(texto);
        if (canonica > 0L) {
            return canonica;
        }
        LocalDateTime fecha = NormalizadorFechaHora.intentarParsear(texto);
        if (fecha == null) {
            return 0L;
        }
        return claveDesdeLocalDateTime(fecha);
    }

    // Interpreta "dd/MM/yyyy HH:mm:ss" como yyyyMMddHHmmss sin crear objetos; 0 si no coincide.
    private static long claveCanonicaSinObjetos(String texto) {
        // Separators are checked at fixed positions. Characters after position 19, such as
        // fractional seconds, are ignored.
        if (texto.length() < 19
                || texto.charAt(2) != '/'
                || texto.charAt(5) != '/'
                || texto.charAt(10) != ' '
                || texto.charAt(13) != ':'
                || texto.charAt(16) != ':') {
            return 0L;
        }
        // numero returns -1 for any non-digit, which then fails the range checks below.
        int dia = numero(texto, 0, 2);
        int mes = numero(texto, 3, 5);
        int anio = numero(texto, 6, 10);
        int hora = numero(texto, 11, 13);
        int minuto = numero(texto, 14, 16);
        int segundo = numero(texto, 17, 19);
        // Calendar validation includes leap years. An impossible day such as 31 in month 4 returns
        // 0, and claveTemporalCompacta then tries the slower fallback parser.
        if (anio < 1 || mes < 1 || mes > 12 || dia < 1
                || dia > diasDelMes(anio, mes)
                || hora < 0 || hora > 23
                || minuto < 0 || minuto > 59
                || segundo < 0 || segundo > 59) {
            return 0L;
        }
        // Each step shifts by two decimal digits. Hour 14, minute 30, second 0 of day 5, month 3
        // in year Y gives Y*10^10 + 3*10^8 + 5*10^6 + 143000. The largest valid key has 14 digits
        // and fits a long.
        long clave = anio;
        clave = clave * 100L + mes;
        clave = clave * 100L + dia;
        clave = clave * 100L + hora;
        clave = clave * 100L + minuto;
        clave = clave * 100L + segundo;
        return clave;
    }

    /**
     * Parses the characters in [desde, hasta) as a non-negative decimal, or returns -1 if any of
     * them is not an ASCII digit.
     */
    private static int numero(String texto, int desde, int hasta) {
        int valor = 0;
        for (int i = desde; i < hasta; i++) {
            char c = texto.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            valor = valor * 10 + (c - '0');
        }
        return valor;
    }

    /**
     * Gregorian rule: month 2 has 29 days when the year is divisible by 4 but not by 100, or is
     * divisible by 400. A year divisible by 100 but not by 400 gets 28.
     */
    private static int diasDelMes(int anio, int mes) {
        switch (mes) {
            case 2:
                boolean bisiesto = (anio % 4 == 0 && anio % 100 != 0)
                        || anio % 400 == 0;
                return bisiesto ? 29 : 28;
            case 4: case 6: case 9: case 11: return 30;
            default: return 31;
        }
    }

    /**
     * Builds the same key layout as claveCanonicaSinObjetos from a parsed LocalDateTime.
     * Nanoseconds are dropped.
     */
    private static long claveDesdeLocalDateTime(LocalDateTime fecha) {
        long clave = fecha.getYear();
        clave = clave * 100L + fecha.getMonthValue();
        clave = clave * 100L + fecha.getDayOfMonth();
        clave = clave * 100L + fecha.getHour();
        clave = clave * 100L + fecha.getMinute();
        clave = clave * 100L + fecha.getSecond();
        return clave;
    }

    /**
     * Like listarRepresentacionesMapa, but limited to a time window and without an entity filter.
     * isoDesde and isoHasta must be yyyy-MM-dd HH:mm:ss text, and both bounds are inclusive.
     */
    public List<RepresentacionMapaOtraFuente> listarRepresentacionesMapaTemporal(
            Connection con,
            List<Long> idsFuentes,
            String isoDesde,
            String isoHasta,
            int limite) throws SQLException {
        validarConexion(con);
        List<Long> ids = normalizarIdsFuentes(idsFuentes);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        int lim = Math.max(1, Math.min(10000, limite));
        String in = placeholders(ids.size());
        // Rebuilds stored dd/MM/yyyy HH:mm:ss as yyyy-MM-dd HH:mm:ss. Fixed-width, zero-padded
        // fields make text comparison chronological, so the window can be checked with >= and <=
        // on strings.
        String isoExpr = "substr(r.fecha_hora,7,4)||'-'||"
                + "substr(r.fecha_hora,4,2)||'-'||"
                + "substr(r.fecha_hora,1,2)||' '||"
                + "substr(r.fecha_hora,12,8)";
        // Here primera and ultima are the plain text MIN and MAX of the trimmed timestamp, not the
        // fechaOrdenable form used by the other map query.
        String sql = "SELECT r.id_fuente,f.tipo_fuente,f.criterio,f.valor_consultado,"
                + "trim(COALESCE(r.celda,'')) celda,trim(r.latitud) latitud,"
                + "trim(r.longitud) longitud,"
                + "trim(COALESCE(r.radio_cobertura,'')) radio_cobertura,"
                + "trim(COALESCE(r.azimut,'')) azimut,"
                + "trim(COALESCE(r.apertura_horizontal,'')) apertura_horizontal,"
                + "COUNT(*) apariciones,MIN(NULLIF(trim(r.fecha_hora),'')) primera,"
                + "MAX(NULLIF(trim(r.fecha_hora),'')) ultima "
                + "FROM registros_otras_fuentes r "
                + "JOIN otras_fuentes f ON f.id_fuente=r.id_fuente "
                + "WHERE r.id_fuente IN (" + in + ") "
                + "AND trim(COALESCE(r.latitud,''))<>'' "
                + "AND trim(COALESCE(r.longitud,''))<>'' "
                + "AND " + isoExpr + ">=? AND " + isoExpr + "<=? "
                + "GROUP BY r.id_fuente,f.tipo_fuente,f.criterio,f.valor_consultado,"
                + "trim(COALESCE(r.celda,'')),trim(r.latitud),trim(r.longitud),"
                + "trim(COALESCE(r.radio_cobertura,'')),trim(COALESCE(r.azimut,'')),"
                + "trim(COALESCE(r.apertura_horizontal,'')) "
                + "ORDER BY apariciones DESC,r.id_fuente,celda,latitud,longitud "
                + "LIMIT ?;";

        List<RepresentacionMapaOtraFuente> out = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = bindIds(ps, 1, ids);
            // Bind order: ids, lower bound, upper bound, limit.
            ps.setString(p++, isoDesde);
            ps.setString(p++, isoHasta);
            ps.setInt(p, lim);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RepresentacionMapaOtraFuente r =
                            new RepresentacionMapaOtraFuente();
                    r.setIdFuente(rs.getLong("id_fuente"));
                    r.setDescripcionFuente(describirFuenteMapa(
                            rs.getString("tipo_fuente"),
                            rs.getString("criterio"),
                            rs.getString("valor_consultado")));
                    r.setCelda(rs.getString("celda"));
                    r.setLatitud(rs.getString("latitud"));
                    r.setLongitud(rs.getString("longitud"));
                    r.setRadioCobertura(rs.getString("radio_cobertura"));
                    r.setAzimut(rs.getString("azimut"));
                    r.setAperturaHorizontal(rs.getString("apertura_horizontal"));
                    r.setApariciones(rs.getLong("apariciones"));
                    r.setPrimeraFecha(rs.getString("primera"));
                    r.setUltimaFecha(rs.getString("ultima"));
                    out.add(r);
                }
            }
        }
        return out;
    }

    /**
     * Counts the groups listarRepresentacionesMapaTemporal would return, using the same window
     * expression and grouping.
     */
    public long contarRepresentacionesMapaTemporal(
            Connection con,
            List<Long> idsFuentes,
            String isoDesde,
            String isoHasta) throws SQLException {
        validarConexion(con);
        List<Long> ids = normalizarIdsFuentes(idsFuentes);
        if (ids.isEmpty()) {
            return 0;
        }

        String in = placeholders(ids.size());
        String isoExpr = "substr(r.fecha_hora,7,4)||'-'||"
                + "substr(r.fecha_hora,4,2)||'-'||"
                + "substr(r.fecha_hora,1,2)||' '||"
                + "substr(r.fecha_hora,12,8)";
        String sql = "SELECT COUNT(*) FROM ("
                + "SELECT 1 FROM registros_otras_fuentes r "
                + "WHERE r.id_fuente IN (" + in + ") "
                + "AND trim(COALESCE(r.latitud,''))<>'' "
                + "AND trim(COALESCE(r.longitud,''))<>'' "
                + "AND " + isoExpr + ">=? AND " + isoExpr + "<=? "
                + "GROUP BY r.id_fuente,trim(COALESCE(r.celda,'')),trim(r.latitud),"
                + "trim(r.longitud),trim(COALESCE(r.radio_cobertura,'')),"
                + "trim(COALESCE(r.azimut,'')),"
                + "trim(COALESCE(r.apertura_horizontal,''))"
                + ");";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = bindIds(ps, 1, ids);
            ps.setString(p++, isoDesde);
            ps.setString(p, isoHasta);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /**
     * Lists geolocated records whose trimmed timestamp equals fechaCanonica exactly, so the
     * argument should be one of the texts returned by listarMomentosMapa. No date parsing is
     * involved.
     */
    public List<RegistroOtraFuente> listarRegistrosMapaEnMomento(
            Connection con,
            List<Long> idsFuentes,
            String fechaCanonica,
            int limite) throws SQLException {
        validarConexion(con);
        List<Long> ids = normalizarIdsFuentes(idsFuentes);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        int lim = Math.max(1, Math.min(10000, limite));
        String sql = "SELECT r.* FROM registros_otras_fuentes r "
                + "WHERE r.id_fuente IN (" + placeholders(ids.size()) + ") "
                + "AND trim(r.fecha_hora)=? "
                + "AND trim(COALESCE(r.latitud,''))<>'' "
                + "AND trim(COALESCE(r.longitud,''))<>'' "
                + "ORDER BY r.id_fuente,r.id_registro LIMIT ?;";

        List<RegistroOtraFuente> out = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = bindIds(ps, 1, ids);
            ps.setString(p++, fechaCanonica);
            ps.setInt(p, lim);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(mapearRegistro(rs));
                }
            }
        }
        return out;
    }

    /**
     * Counts the rows listarRegistrosMapaEnMomento pages through, without its limit.
     */
    public long contarRegistrosMapaEnMomento(
            Connection con,
            List<Long> idsFuentes,
            String fechaCanonica) throws SQLException {
        validarConexion(con);
        List<Long> ids = normalizarIdsFuentes(idsFuentes);
        if (ids.isEmpty()) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM registros_otras_fuentes r "
                + "WHERE r.id_fuente IN (" + placeholders(ids.size()) + ") "
                + "AND trim(r.fecha_hora)=? "
                + "AND trim(COALESCE(r.latitud,''))<>'' "
                + "AND trim(COALESCE(r.longitud,''))<>'';";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = bindIds(ps, 1, ids);
            ps.setString(p, fechaCanonica);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /**
     * Drops null, non-positive and repeated ids while keeping first-seen order, so [4, null, 4,
     * -1, 2] becomes [4, 2]. The map methods return early when nothing is left, so placeholders
     * never has to build an empty IN list.
     */
    private static List<Long> normalizarIdsFuentes(List<Long> idsFuentes) {
        if (idsFuentes == null || idsFuentes.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>();
        for (Long id : idsFuentes) {
            if (id != null && id > 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Comma-separated question marks, so 3 gives ?,?,?. The count must match the number of values
     * bound later with bindIds.
     */
    private static String placeholders(int cantidad) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cantidad; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Binds ids starting at indice and returns the next free parameter index, so later binds
     * continue from there.
     */
    private static int bindIds(PreparedStatement ps, int indice, List<Long> ids)
            throws SQLException {
        int p = indice;
        for (Long id : ids) {
            ps.setLong(p++, id);
        }
        return p;
    }

    /**
     * Two blank arguments mean no filter, and exactly one blank is rejected. The type is matched
     * case-insensitively against MSISDN, IMSI, IMEI and CELDA. The value is trimmed and compared
     * for equality with the trimmed column, without the validity rules of the entity listings.
     */
    private static FiltroEntidadMapa construirFiltroEntidadMapa(String tipoEntidad,
                                                                String valorEntidad) {
        String tipo = safe(tipoEntidad).toUpperCase(Locale.ROOT);
        String valor = safe(valorEntidad);
        if (tipo.isEmpty() && valor.isEmpty()) {
            return new FiltroEntidadMapa("", Collections.emptyList());
        }
        if (tipo.isEmpty() || valor.isEmpty()) {
            throw new IllegalArgumentException(
                    "Tipo y valor de entidad deben informarse juntos.");
        }
        switch (tipo) {
            // An MSISDN may appear on either side, so the value is bound twice, once for nro_a and
            // once for nro_b.
            case "MSISDN":
                List<String> dos = new ArrayList<>();
                dos.add(valor);
                dos.add(valor);
                return new FiltroEntidadMapa(
                        " AND (trim(COALESCE(r.nro_a,''))=? "
                                + "OR trim(COALESCE(r.nro_b,''))=?)",
                        dos);
            case "IMSI":
                return new FiltroEntidadMapa(
                        " AND trim(COALESCE(r.imsi,''))=?",
                        Collections.singletonList(valor));
            case "IMEI":
                return new FiltroEntidadMapa(
                        " AND trim(COALESCE(r.imei,''))=?",
                        Collections.singletonList(valor));
            case "CELDA":
                return new FiltroEntidadMapa(
                        " AND trim(COALESCE(r.celda,''))=?",
                        Collections.singletonList(valor));
            default:
                throw new IllegalArgumentException(
                        "Tipo de entidad cartográfica no soportado: " + tipoEntidad);
        }
    }

    /**
     * Builds text from the type description followed by the criterion and the queried value, each
     * joined with ' · ' and left out when blank.
     */
    private String describirFuenteMapa(String tipoFuente, String criterio,
                                       String valorConsultado) {
        String tipo = parseTipo(tipoFuente).getDescripcion();
        String c = safe(criterio);
        String v = safe(valorConsultado);
        StringBuilder sb = new StringBuilder(tipo);
        if (!c.isEmpty()) {
            sb.append(" · ").append(c);
        }
        if (!v.isEmpty()) {
            sb.append(" · ").append(v);
        }
        return sb.toString();
    }

    /**
     * Pairs an SQL fragment with the values for its placeholders so the two stay consistent. bind
     * writes the values in order from a given index and returns the next one.
     */
    private static final class FiltroEntidadMapa {
        private final String sql;
        private final List<String> valores;

        private FiltroEntidadMapa(String sql, List<String> valores) {
            // Null arguments become an empty fragment with no values, which is the no-filter case.
            this.sql = sql == null ? "" : sql;
            this.valores = valores == null
                    ? Collections.<String>emptyList()
                    : valores;
        }

        private int bind(PreparedStatement ps, int indice) throws SQLException {
            int p = indice;
            for (String valor : valores) {
                ps.setString(p++, valor);
            }
            return p;
        }
    }


    /**
     * Updates only the header fields a user edits. File name, path, hash, import date, count and
     * record date range are left untouched. The source id must be positive and getTipoFuente
     * non-null.
     */
    public void actualizarMetadatos(Connection con, FuenteOtra f) throws SQLException {
        validarConexion(con);
        if (f == null || f.getIdFuente() == null || f.getIdFuente() <= 0) {
            throw new IllegalArgumentException("Fuente inválida.");
        }
        String sql = "UPDATE otras_fuentes SET tipo_fuente=?,criterio=?,valor_consultado=?,fecha_desde=?,fecha_hasta=?,numero_solicitud=?,numero_oficio=?,observaciones=? WHERE id_fuente=?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int p = 1;
            ps.setString(p++, f.getTipoFuente().name());
            ps.setString(p++, f.getCriterio());
            ps.setString(p++, f.getValorConsultado());
            ps.setString(p++, f.getFechaDesde());
            ps.setString(p++, f.getFechaHasta());
            ps.setString(p++, f.getNumeroSolicitud());
            ps.setString(p++, f.getNumeroOficio());
            ps.setString(p++, f.getObservaciones());
            ps.setLong(p, f.getIdFuente());
            ps.executeUpdate();
        }
    }

    /**
     * Deletes the header row with that id. A missing id deletes nothing and raises nothing.
     */
    public void eliminarFuente(Connection con, long idFuente) throws SQLException {
        validarConexion(con);
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM otras_fuentes WHERE id_fuente=?;")) {
            ps.setLong(1, idFuente);
            ps.executeUpdate();
        }
    }

    /**
     * Deletes the given sources in blocks of 400 ids, which keeps each statement's parameter count
     * below SQLite's limit on bound parameters. Ids are deduplicated in first-seen order, and the
     * result is the total rows deleted across blocks. For example, 1000 ids run as blocks of 400,
     * 400 and 200.
     */
    public int eliminarFuentes(Connection con, List<Long> idsFuentes) throws SQLException {
        validarConexion(con);
        if (idsFuentes == null || idsFuentes.isEmpty()) {
            return 0;
        }
        List<Long> ids = new ArrayList<>();
        LinkedHashSet<Long> unicos = new LinkedHashSet<>();
        for (Long id : idsFuentes) {
            if (id != null && id > 0) {
                unicos.add(id);
            }
        }
        ids.addAll(unicos);
        if (ids.isEmpty()) {
            return 0;
        }
        int tamanoBloque = 400;
        int eliminadas = 0;
        for (int inicio = 0; inicio < ids.size(); inicio += tamanoBloque) {
            int fin = Math.min(ids.size(), inicio + tamanoBloque);
            StringBuilder sql = new StringBuilder(
                    "DELETE FROM otras_fuentes WHERE id_fuente IN (");
            for (int i = inicio; i < fin; i++) {
                if (i > inicio) {
                    sql.append(',');
                }
                sql.append('?');
            }
            sql.append(");");
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                int parametro = 1;
                for (int i = inicio; i < fin; i++) {
                    ps.setLong(parametro++, ids.get(i));
                }
                eliminadas += ps.executeUpdate();
            }
        }
        return eliminadas;
    }

    /**
     * Deletes every source header and returns how many rows were removed.
     */
    public int eliminarTodasFuentes(Connection con) throws SQLException {
        validarConexion(con);
        try (PreparedStatement ps =
                     con.prepareStatement("DELETE FROM otras_fuentes;")) {
            return ps.executeUpdate();
        }
    }

    /**
     * Removes the sources linked to one import id and returns the number removed.
     */
    public int eliminarFuentePorImportacion(Connection con, long idImportacion) throws SQLException {
        validarConexion(con);
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM otras_fuentes WHERE id_importacion=?;")) {
            ps.setLong(1, idImportacion);
            return ps.executeUpdate();
        }
    }

    /**
     * Counts records, not sources, across every source of the import through the join on
     * id_fuente.
     */
    public int contarPorImportacion(Connection con, long idImportacion) throws SQLException {
        validarConexion(con);
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(r.id_registro) FROM registros_otras_fuentes r JOIN otras_fuentes f ON f.id_fuente=r.id_fuente WHERE f.id_importacion=?;")) {
            ps.setLong(1, idImportacion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Reads one field from the record's normalized values. A null record, a null field and a
     * missing value all give empty text, and present values are trimmed.
     */
    private static String valorNormalizado(RegistroNormalizadoImportacionUniversal registro,
                                           CampoImportacionUniversal campo) {
        if (registro == null || campo == null) {
            return "";
        }
        String valor = registro.getValoresNormalizados().get(campo);
        return safe(valor);
    }

    /**
     * Joins street and number with one space. If only one is non-blank it is returned alone, and
     * two blanks give empty text.
     */
    private static String combinarDireccion(String calle, String numero) {
        String c = safe(calle);
        String n = safe(numero);
        if (c.isEmpty()) {
            return n;
        }
        if (n.isEmpty()) {
            return c;
        }
        return c + " " + n;
    }

    /**
     * Packs the fields that have no column of their own into KEY=value pairs separated by ';',
     * skipping blank ones, for example LAC=x;CID=y.
     */
    private static String construirDatosExtraUniversal(
            RegistroNormalizadoImportacionUniversal registro) {
        StringBuilder sb = new StringBuilder();
        agregarDatoExtra(sb, "LAC", registro.getLac());
        agregarDatoExtra(sb, "CID", registro.getCid());
        agregarDatoExtra(sb, "CGI", registro.getCgi());
        agregarDatoExtra(sb, "FIN",
                valorNormalizado(registro, CampoImportacionUniversal.FECHA_HORA_FIN));
        agregarDatoExtra(sb, "OTRO",
                valorNormalizado(registro, CampoImportacionUniversal.OTRO));
        return sb.toString();
    }

    /**
     * ';' separates pairs, so any ';' inside a value becomes ',' and line breaks become spaces,
     * keeping datos_extra on one line. A value a;b is stored as OTRO=a,b.
     */
    private static void agregarDatoExtra(StringBuilder sb, String clave, String valor) {
        String v = safe(valor);
        if (v.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(';');
        }
        sb.append(clave).append('=').append(v.replace(";", ",")
                .replace("\n", " ").replace("\r", " "));
    }

    /**
     * Maps a SELECT * row of otras_fuentes. id_importacion stays null when the column is NULL,
     * because getLong alone would give 0.
     */
    private FuenteOtra mapearFuente(ResultSet rs) throws SQLException {
        FuenteOtra f = new FuenteOtra();
        f.setIdFuente(rs.getLong("id_fuente"));
        long imp = rs.getLong("id_importacion");
        if (!rs.wasNull()) {
            f.setIdImportacion(imp);
        }
        f.setTipoFuente(parseTipo(rs.getString("tipo_fuente")));
        f.setCriterio(rs.getString("criterio"));
        f.setValorConsultado(rs.getString("valor_consultado"));
        f.setFechaDesde(rs.getString("fecha_desde"));
        f.setFechaHasta(rs.getString("fecha_hasta"));
        f.setFechaRegistroMin(rs.getString("fecha_registro_min"));
        f.setFechaRegistroMax(rs.getString("fecha_registro_max"));
        f.setNumeroSolicitud(rs.getString("numero_solicitud"));
        f.setNumeroOficio(rs.getString("numero_oficio"));
        f.setNombreArchivo(rs.getString("nombre_archivo"));
        f.setRutaArchivo(rs.getString("ruta_archivo"));
        f.setHashSha256(rs.getString("hash_sha256"));
        f.setFechaImportacion(rs.getString("fecha_importacion"));
        f.setCantidadRegistros(rs.getLong("cantidad_registros"));
        f.setFormatoOrigen(rs.getString("formato_origen"));
        f.setObservaciones(rs.getString("observaciones"));
        return f;
    }

    /**
     * Maps a row of registros_otras_fuentes by column name, so it works for any query that selects
     * all its columns, such as SELECT * and SELECT r.*.
     */
    private RegistroOtraFuente mapearRegistro(ResultSet rs) throws SQLException {
        RegistroOtraFuente r = new RegistroOtraFuente();
        r.setIdRegistro(rs.getLong("id_registro"));
        r.setIdFuente(rs.getLong("id_fuente"));
        r.setOrden(rs.getLong("orden"));
        r.setFechaHora(rs.getString("fecha_hora"));
        r.setNumeroA(rs.getString("nro_a"));
        r.setDireccionEvento(rs.getString("direccion_evento"));
        r.setNumeroB(rs.getString("nro_b"));
        r.setOrigenNormalizado(rs.getString("origen_normalizado"));
        r.setDestinoNormalizado(rs.getString("destino_normalizado"));
        r.setDuracionVolumen(rs.getString("duracion_volumen"));
        r.setImsi(rs.getString("imsi"));
        r.setImei(rs.getString("imei"));
        r.setIp(rs.getString("ip"));
        r.setTipoTrafico(rs.getString("tipo_trafico"));
        r.setEstadoSms(rs.getString("estado_sms"));
        r.setCelda(rs.getString("celda"));
        r.setDireccionCelda(rs.getString("direccion_celda"));
        r.setLocalidad(rs.getString("localidad"));
        r.setProvincia(rs.getString("provincia"));
        r.setLatitud(rs.getString("latitud"));
        r.setLongitud(rs.getString("longitud"));
        r.setRadioCobertura(rs.getString("radio_cobertura"));
        r.setAzimut(rs.getString("azimut"));
        r.setAperturaVertical(rs.getString("apertura_vertical"));
        r.setAperturaHorizontal(rs.getString("apertura_horizontal"));
        r.setFilaOrigen(rs.getInt("fila_origen"));
        r.setDatosExtra(rs.getString("datos_extra"));
        return r;
    }

    /**
     * Tries the exact enum name first. Any failure, including an empty or unknown name, falls back
     * to TipoOtraFuente.desdeCriterio with the raw text.
     */
    private TipoOtraFuente parseTipo(String v) {
        try {
            return TipoOtraFuente.valueOf(safe(v));
        } catch (Exception ex) {
            return TipoOtraFuente.desdeCriterio(v);
        }
    }

    /**
     * SQL condition for a usable entity: non-blank after trimming and not one of the placeholder
     * markers. The comparison goes through upper, so n/a is excluded just like N/A.
     */
    private static String condicionEntidadValida(String c) {
        return "trim(COALESCE(" + c + ",''))<>'' AND upper(trim(" + c + ")) NOT IN ('NO DISPONIBLE','N/D','ND','N/A','NA','NULL','-')";
    }

    private static String fechaOrdenable(String c) {
        // Prefixes the trimmed dd/MM/yyyy HH:mm:ss (or TEMIS yyyy-MM-dd HH:mm:ss) text with a
        // 16-character yyyyMMddHH:mm:ss key, so MIN/MAX order chronologically; substr(...,17)
        // recovers the text. Empty gives NULL.
        String t = "trim(" + c + ")";
        // Padding with twenty spaces lets every substr reach its full length, so the prefix is
        // exactly 16 characters even for short text and substr(...,17) always starts at the
        // original text.
        String p = "(" + t + "||'                    ')";
        // A '-' as the fifth character selects the yyyy-MM-dd layout; anything else is read as
        // dd/MM/yyyy. For example, dd/MM/yyyy HH:mm:ss becomes yyyyMMddHH:mm:ss followed by the
        // original text.
        return "CASE WHEN trim(COALESCE(" + c + ",''))='' THEN NULL WHEN substr(" + t + ",5,1)='-' THEN substr("
                + p + ",1,4)||substr(" + p + ",6,2)||substr(" + p + ",9,2)||substr(" + p + ",12,8)||" + t
                + " ELSE substr(" + p + ",7,4)||substr(" + p + ",4,2)||substr(" + p + ",1,2)||substr("
                + p + ",12,8)||" + t + " END";
    }

    /**
     * Adds two rules to the entity rules: a length of 6 to 20 and digits only. GLOB '*[^0-9]*'
     * matches any text that contains a non-digit, so NOT excludes it. 12345 fails on length and
     * 12-3456 fails on the hyphen.
     */
    private static String condicionMsisdn(String c) {
        return condicionEntidadValida(c) + " AND length(trim(" + c + ")) BETWEEN 6 AND 20 AND trim(" + c + ") NOT GLOB '*[^0-9]*'";
    }

    /**
     * Backslashes are escaped first, so the escapes added for % and _ are not doubled. The result
     * matches the backslash ESCAPE clause in the queries.
     */
    private static String escaparLike(String v) {
        return safe(v).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Methods that take a connection call this first, so a null connection fails with
     * IllegalArgumentException before any SQL runs.
     */
    private static void validarConexion(Connection con) {
        if (con == null) {
            throw new IllegalArgumentException("La conexión no puede ser nula.");
        }
    }

    /**
     * Null becomes empty text and other values are trimmed. The emptiness checks on filters,
     * hashes, dates and keys in this class rely on it.
     */
    private static String safe(String v) {
        return v == null ? "" : v.trim();
    }
}
