/*
 * Imports one TEMIS-format TXT report whose criterion marks it as a subscriber report, storing
 * each record as an event tied to the subscriber declared in its header. importar checks the file
 * and header, hashes the file with SHA-256 for two duplicate checks, and gets or creates the
 * subscriber. Then, in one transaction, it inserts an import row, streams the reader's records
 * through convertirRegistro into two batched statements, and checks the stored count against the
 * parsed count. It links the events to the subscriber, marks the import COMPLETADA and commits.
 * The helpers normalize dates, directions, traffic types and numbers, and safe turns null into a
 * trimmed empty string throughout.
 */
package Servicios;

import BaseDatos.ConexionSQLite;
import BaseDatos.MigradorImportacionUniversal;

import DAO.EventoImportacionUniversalDAO;
import DAO.ImportacionDAO;

import Herramientas.CatalogoModelosImportacion;

import Mibelio.ClasificadorDestinoTemis;
import Mibelio.ImportadorTemisTxtOtrasFuentes;

import Modelo.Abonado;
import Modelo.CampoImportacionUniversal;
import Modelo.EventoCelda;
import Modelo.FuenteOtra;
import Modelo.ImportacionDatos;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.RegistroOtraFuente;
import Modelo.ResultadoImportacionTemisAbonado;
import Modelo.TipoFuenteImportacionUniversal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public class ServicioImportacionTemisAbonado {

    /**
     * Flush size for both event and detail batches. For example, 2500 records flush at 1000 and
     * 2000 inside the reader callback, and the remaining 500 flush after it.
     */
    private static final int TAMANIO_BATCH = 1000;
    /**
     * The visible code only appears in user messages, while the persistence code is stored as the
     * import's source type and passed to ServicioAbonados.
     */
    private static final String MODELO_VISIBLE = CatalogoModelosImportacion.MOD_010.getCodigoVisible();
    private static final String MODELO_PERSISTENCIA = CatalogoModelosImportacion.MOD_010.getCodigoPersistencia();

    /**
     * FECHA_SQL formats the timestamps produced by ahora(), and FECHA_GENERAL formats the event
     * start and end values.
     */
    private static final DateTimeFormatter FECHA_SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FECHA_GENERAL = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Tried in this order by parsearFecha, and the first pattern that parses the whole string
     * wins. Values with seconds match the first or third pattern, and values without seconds match
     * the second or fourth.
     */
    private static final DateTimeFormatter[] FORMATOS_ENTRADA = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    };

    private final ImportadorTemisTxtOtrasFuentes lectorTemis;
    private final EventoImportacionUniversalDAO eventoDAO;
    private final ImportacionDAO importacionDAO;
    private final ServicioAbonados servicioAbonados;
    private final MigradorImportacionUniversal migrador;

    /**
     * Every collaborator is created per instance, so separate services share no fields.
     */
    public ServicioImportacionTemisAbonado() {
        this.lectorTemis = new ImportadorTemisTxtOtrasFuentes();
        this.eventoDAO = new EventoImportacionUniversalDAO();
        this.importacionDAO = new ImportacionDAO();
        this.servicioAbonados = new ServicioAbonados(MODELO_PERSISTENCIA);
        this.migrador = new MigradorImportacionUniversal();
    }

    /**
     * Only delegates to the reader, and importar repeats its own structure and criterion checks,
     * so callers are not required to call this first.
     */
    public boolean esCompatible(File archivo) {
        return lectorTemis.esReporteAbonado(archivo);
    }

    /**
     * Reads the header metadata only, and importar reads it again itself.
     */
    public FuenteOtra leerMetadatos(File archivo) throws IOException {
        return lectorTemis.leerMetadatos(archivo);
    }

    /**
     * Checks run in a fixed order before anything is written: file exists, TEMIS structure,
     * subscriber criterion, non-blank consulted value, then both duplicate checks. The first three
     * checks and the blank value throw IllegalArgumentException, and a completed duplicate throws
     * IllegalStateException. A result is returned only on success, and every failure inside the
     * transaction is rethrown after a rollback.
     */
    public ResultadoImportacionTemisAbonado importar(File archivo,
                                                     String causaExpediente,
                                                     String empresaInformada) throws Exception {
        // isFile() is false for directories and for missing paths, so both are rejected here.
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo del modelo " + MODELO_VISIBLE + " no existe.");
        }

        if (!lectorTemis.esFormatoTemis(archivo)) {
            throw new IllegalArgumentException(
                    "El TXT no posee la estructura TEMIS compatible con el modelo " + MODELO_VISIBLE + ".");
        }

        FuenteOtra meta = lectorTemis.leerMetadatos(archivo);
        if (!ClasificadorDestinoTemis.esAbonado(meta.getCriterio())) {
            throw new IllegalArgumentException(
                    "El criterio del modelo " + MODELO_VISIBLE + " '" + meta.getCriterio()
                            + "' no corresponde a una sábana de abonado.");
        }

        // Every event's subscriber and contraparte depend on this header value, so a value that is
        // blank after trimming stops the import.
        String abonadoDeclarado = safe(meta.getValorConsultado());
        if (abonadoDeclarado.isEmpty()) {
            throw new IllegalArgumentException(
                    "El archivo " + MODELO_VISIBLE + " de abonado no informa el valor consultado.");
        }

        String causa = safe(causaExpediente);
        String empresa = safe(empresaInformada);
        final String empresaFinal = empresa;

        // The structure is ensured before the duplicate queries below, because they read the
        // importaciones and eventos_celda tables.
        migrador.asegurarEstructura();
        String hash = calcularSha256(archivo);

        // The forensic duplicate check receives the file and its hash before any row is written,
        // and the local check on completed imports follows it.
        new ServicioDuplicidadImportacionForense()
                .verificarOtraFuenteAntesDePersistir(archivo, hash);

        verificarNoDuplicada(hash, archivo.getName());

        // Called before the transaction below is opened, and a null subscriber or one without an
        // id aborts with IllegalStateException.
        Abonado abonado = servicioAbonados.obtenerOCrearAbonado(
                abonadoDeclarado,
                "",
                "Incorporado desde modelo " + MODELO_VISIBLE + " " + meta.getCriterio(),
                MODELO_PERSISTENCIA);

        if (abonado == null || abonado.getIdAbonado() == null) {
            throw new IllegalStateException(
                    "No se pudo crear o recuperar el abonado declarado por el modelo " + MODELO_VISIBLE + ".");
        }

        ResultadoImportacionTemisAbonado resultado = new ResultadoImportacionTemisAbonado();
        resultado.setAbonado(abonadoDeclarado);
        resultado.setIdAbonado(abonado.getIdAbonado());
        resultado.setCriterio(meta.getCriterio());

        // Auto-commit is off, so the import row, events, details, subscriber links and final
        // status are committed together or rolled back together.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // The order is read once, and each record takes siguienteOrden[0]++. With an
                // initial value of 500, the records get 500, 501, 502 and so on in reading order.
                int ordenInicial = eventoDAO.obtenerSiguienteOrden(con);
                // Contadores mutables accesibles desde la lambda del lector
                final int[] cantidad = {0};
                final int[] siguienteOrden = {ordenInicial};

                // The import row starts as EN_PROCESO with a count of 0, and both values are
                // overwritten by actualizarEstadoYCantidad just before commit.
                ImportacionDatos lote = construirLote(archivo, hash, meta, causa, abonado);
                long idImportacion = importacionDAO.insertar(con, lote);
                resultado.setIdImportacion(idImportacion);
                // Records the declared subscriber as the principal link of this import, using the
                // normalized key obtained from ServicioAbonados.
                importacionDAO.vincularAbonado(con,
                        idImportacion,
                        abonado.getIdAbonado(),
                        "PRINCIPAL_DECLARADO",
                        abonadoDeclarado,
                        abonado.getClaveNormalizada(),
                        ahora());

                // Both statements are prepared on the transaction's connection and closed by
                // try-with-resources after the final flush.
                try (PreparedStatement psEvento = eventoDAO.prepararInsercionEventos(con);
                     PreparedStatement psDetalle = eventoDAO.prepararInsercionDetalles(con)) {

                    // For each record, the order is post-incremented and the source row is
                    // cantidad+1, so the first record is row 1. The event and detail are added to
                    // their batches, and only then is the counter incremented.
                    lectorTemis.procesar(archivo, registro -> {
                        RegistroNormalizadoImportacionUniversal normalizado = convertirRegistro(
                                registro,
                                siguienteOrden[0]++,
                                cantidad[0] + 1,
                                abonadoDeclarado,
                                empresaFinal,
                                causa);
                        eventoDAO.agregarEventoAlBatch(psEvento, normalizado, idImportacion);
                        eventoDAO.agregarDetalleAlBatch(psDetalle, normalizado, idImportacion);
                        cantidad[0]++;

                        // After each full batch of 1000, both statements execute and are cleared,
                        // which keeps batch memory bounded on large files.
                        if (cantidad[0] % TAMANIO_BATCH == 0) {
                            psEvento.executeBatch();
                            psDetalle.executeBatch();
                            psEvento.clearBatch();
                            psDetalle.clearBatch();
                        }
                    });

                    // Flushes any remainder. With 0 records or an exact multiple of 1000 nothing
                    // is pending, and no extra execute happens.
                    if (cantidad[0] % TAMANIO_BATCH != 0) {
                        psEvento.executeBatch();
                        psDetalle.executeBatch();
                        psEvento.clearBatch();
                        psDetalle.clearBatch();
                    }
                }

                // Counts the stored events again in the database. A mismatch throws SQLException,
                // which the catch below turns into a rollback.
                int persistidos = eventoDAO.contarPorImportacion(con, idImportacion);
                if (persistidos != cantidad[0]) {
                    throw new SQLException("La verificación de la Base de Datos devolvió "
                            + persistidos + " eventos y el parser procesó " + cantidad[0] + ".");
                }

                // INSERT OR IGNORE counts only inserted rows, so any event that was not linked
                // makes the numbers differ and aborts the whole import.
                int relaciones = asignarEventosAlAbonado(con, idImportacion, abonado.getIdAbonado());
                if (relaciones != persistidos) {
                    throw new SQLException("Se persistieron " + persistidos
                            + " eventos pero sólo se asociaron " + relaciones + " al abonado declarado.");
                }

                // The status, final detail and count are written inside the same transaction, just
                // before commit.
                importacionDAO.actualizarEstadoYCantidad(con,
                        idImportacion,
                        "COMPLETADA",
                        construirDetalleFinal(meta, abonadoDeclarado, relaciones),
                        persistidos);
                con.commit();

                resultado.setExitoso(true);
                resultado.setRegistros(persistidos);
                resultado.setMensaje("Modelo " + MODELO_VISIBLE + " de abonado incorporado en LLAMADAS, SMS Y GPRS.");
                return resultado;
            } catch (Exception ex) {
                try {
                    con.rollback();
                } catch (SQLException rb) {
                    ex.addSuppressed(rb);
                }
                throw ex;
            } finally {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Maps one source record to an EventoCelda plus its normalized wrapper. It keeps both the
     * trimmed raw values and the derived values, and always marks the row VALIDA.
     */
    private RegistroNormalizadoImportacionUniversal convertirRegistro(RegistroOtraFuente r,
                                                                      int orden,
                                                                      int filaOrigen,
                                                                      String abonadoDeclarado,
                                                                      String empresa,
                                                                      String causa) {
        EventoCelda evento = new EventoCelda();
        evento.setOrden(orden);
        evento.setIdCelda(safe(r.getCelda()));
        evento.setCalle(direccionVisible(r));
        evento.setNro("");
        evento.setLocalidad(safe(r.getLocalidad()));
        evento.setProvincia(safe(r.getProvincia()));
        evento.setLatitud(safe(r.getLatitud()));
        evento.setLongitud(safe(r.getLongitud()));
        evento.setAzimut(safe(r.getAzimut()));
        evento.setRadioCobertura(safe(r.getRadioCobertura()));
        // Horizontal aperture is preferred, and the vertical value is used only when the
        // horizontal one is blank.
        evento.setApertura(!safe(r.getAperturaHorizontal()).isEmpty()
                ? safe(r.getAperturaHorizontal()) : safe(r.getAperturaVertical()));
        evento.setEmpresa("");
        evento.setExpediente("");
        evento.setOrigen(safe(r.getOrigenNormalizado()));
        evento.setDestino(safe(r.getDestinoNormalizado()));

        // A parsed start is reformatted to dd/MM/yyyy HH:mm:ss, while an unparseable start keeps
        // the trimmed raw text.
        LocalDateTime inicio = parsearFecha(r.getFechaHora());
        evento.setInicio(inicio == null ? safe(r.getFechaHora()) : inicio.format(FECHA_GENERAL));
        evento.setFin(calcularFin(r, inicio));
        evento.setModoOperacion(resolverModoOperacion(r.getTipoTrafico()));
        evento.setFechaCarga(ahora());

        RegistroNormalizadoImportacionUniversal out = new RegistroNormalizadoImportacionUniversal();
        // Clamped to at least 1, so a non-positive row number still produces a valid row index.
        out.setNumeroFilaExcel(Math.max(1, filaOrigen));
        out.setTipoFuente(TipoFuenteImportacionUniversal.ABONADO);
        out.setEvento(evento);
        out.setAbonadoFuente(abonadoDeclarado);
        out.setContraparte(resolverContraparte(r, abonadoDeclarado));
        out.setDireccionComunicacion(normalizarDireccion(r.getDireccionEvento()));
        out.setTipoEvento(safe(r.getTipoTrafico()));
        out.setImei(safe(r.getImei()));
        out.setImsi(safe(r.getImsi()));
        // For data traffic the duration/volume text is kept as volume and the duration is null.
        // For other traffic the volume is empty and the duration is the parsed number, or null if
        // parsing fails.
        out.setVolumenDatos(esDatos(r.getTipoTrafico()) ? safe(r.getDuracionVolumen()) : "");
        out.setDuracionSegundos(esDatos(r.getTipoTrafico()) ? null : parseLongSeguro(r.getDuracionVolumen()));
        out.setIp(safe(r.getIp()));
        out.setAbonadoInvestigadoDeclarado(true);

        // Original values store the trimmed source text, so they can differ from the derived
        // fields. For example, CONTRAPARTE here is always number B, while setContraparte may have
        // chosen number A.
        out.agregarValorOriginal(CampoImportacionUniversal.FECHA_HORA_INICIO, safe(r.getFechaHora()));
        out.agregarValorOriginal(CampoImportacionUniversal.ABONADO, abonadoDeclarado);
        out.agregarValorOriginal(CampoImportacionUniversal.CONTRAPARTE, safe(r.getNumeroB()));
        out.agregarValorOriginal(CampoImportacionUniversal.DIRECCION_COMUNICACION, safe(r.getDireccionEvento()));
        out.agregarValorOriginal(CampoImportacionUniversal.TIPO_EVENTO, safe(r.getTipoTrafico()));
        out.agregarValorOriginal(CampoImportacionUniversal.IMEI, safe(r.getImei()));
        out.agregarValorOriginal(CampoImportacionUniversal.IMSI, safe(r.getImsi()));
        out.agregarValorOriginal(CampoImportacionUniversal.CELDA, safe(r.getCelda()));
        out.agregarValorOriginal(CampoImportacionUniversal.DURACION, safe(r.getDuracionVolumen()));
        out.agregarValorOriginal(CampoImportacionUniversal.ESTADO_SMS, safe(r.getEstadoSms()));
        out.agregarValorOriginal(CampoImportacionUniversal.DIRECCION_ANTENA, safe(r.getDireccionCelda()));
        out.agregarValorOriginal(CampoImportacionUniversal.LOCALIDAD, safe(r.getLocalidad()));
        out.agregarValorOriginal(CampoImportacionUniversal.PROVINCIA, safe(r.getProvincia()));
        out.agregarValorOriginal(CampoImportacionUniversal.LATITUD, safe(r.getLatitud()));
        out.agregarValorOriginal(CampoImportacionUniversal.LONGITUD, safe(r.getLongitud()));
        out.agregarValorOriginal(CampoImportacionUniversal.RADIO_COBERTURA, safe(r.getRadioCobertura()));
        out.agregarValorOriginal(CampoImportacionUniversal.AZIMUT, safe(r.getAzimut()));
        out.agregarValorOriginal(CampoImportacionUniversal.APERTURA_VERTICAL, safe(r.getAperturaVertical()));
        out.agregarValorOriginal(CampoImportacionUniversal.APERTURA_HORIZONTAL, safe(r.getAperturaHorizontal()));

        out.agregarValorNormalizado(CampoImportacionUniversal.ORIGEN, evento.getOrigen());
        out.agregarValorNormalizado(CampoImportacionUniversal.DESTINO, evento.getDestino());
        out.agregarValorNormalizado(CampoImportacionUniversal.CELDA, evento.getIdCelda());
        out.agregarValorNormalizado(CampoImportacionUniversal.ABONADO, abonadoDeclarado);
        out.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.VALIDA);
        return out;
    }

    /**
     * Builds the import header row, and its detail string is a list of key=value pairs separated
     * by semicolons.
     */
    private ImportacionDatos construirLote(File archivo,
                                           String hash,
                                           FuenteOtra meta,
                                           String causa,
                                           Abonado abonado) {
        ImportacionDatos lote = new ImportacionDatos();
        lote.setFechaImportacion(ahora());
        lote.setTipoFuente(MODELO_PERSISTENCIA);
        lote.setNombreArchivo(archivo.getName());
        lote.setHashArchivo(hash);
        lote.setCantidadRegistros(0);
        lote.setIdAbonadoPrincipal(abonado.getIdAbonado());
        lote.setAbonadoDeclarado(meta.getValorConsultado());
        lote.setClaveAbonadoDeclarado(abonado.getClaveNormalizada());
        lote.setEstado("EN_PROCESO");
        lote.setDetalle("perfil=" + MODELO_PERSISTENCIA
                + "; criterio=" + safe(meta.getCriterio())
                + "; valor=" + safe(meta.getValorConsultado())
                + "; solicitud=" + safe(meta.getNumeroSolicitud())
                + "; oficio=" + safe(meta.getNumeroOficio())
                + "; fecha_desde_solicitada=" + safe(meta.getFechaDesde())
                + "; fecha_hasta_solicitada=" + safe(meta.getFechaHasta()));
        return lote;
    }

    /**
     * A single INSERT ... SELECT links every event of this import to the subscriber and returns
     * the number of rows actually inserted. Rows skipped by OR IGNORE are not counted.
     */
    private int asignarEventosAlAbonado(Connection con, long idImportacion, long idAbonado) throws SQLException {
        String sql = "INSERT OR IGNORE INTO evento_abonado "
                + "(id_evento, id_abonado, origen_asignacion, id_importacion, fecha_asignacion) "
                + "SELECT id_evento, ?, ?, ?, ? FROM eventos_celda WHERE id_importacion = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            ps.setString(2, "AUTOMATICA_REPORTE_OPERADOR");
            ps.setLong(3, idImportacion);
            ps.setString(4, ahora());
            ps.setLong(5, idImportacion);
            return ps.executeUpdate();
        }
    }

    /**
     * Blocks only when an earlier import with the same hash is COMPLETADA, compared
     * case-insensitively, and still has at least one event. Imports that are in progress, failed
     * or empty do not block. It uses its own connection, separate from the import transaction.
     */
    private void verificarNoDuplicada(String hash, String nombre) throws SQLException {
        String sql = "SELECT i.id_importacion FROM importaciones i "
                + "WHERE i.hash_archivo = ? AND UPPER(i.estado) = 'COMPLETADA' "
                + "AND EXISTS (SELECT 1 FROM eventos_celda e WHERE e.id_importacion = i.id_importacion) "
                + "LIMIT 1;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new IllegalStateException(
                            "El archivo ya se encuentra incorporado en el dataset actual: " + nombre);
                }
            }
        }
    }

    /**
     * Data traffic gets a fixed label, and an unparsed start returns the raw text. For a call with
     * non-negative seconds, the end is start plus duration, so 10:00:00 with "75" gives 10:01:15.
     * Every other case returns the start unchanged.
     */
    private String calcularFin(RegistroOtraFuente r, LocalDateTime inicio) {
        if (esDatos(r.getTipoTrafico())) {
            return "Conexión Móvil";
        }
        if (inicio == null) {
            return safe(r.getFechaHora());
        }
        // Sólo las llamadas suman la duración al inicio
        Long segundos = parseLongSeguro(r.getDuracionVolumen());
        if (segundos != null && segundos >= 0L && esLlamada(r.getTipoTrafico())) {
            // plusSeconds can throw DateTimeException, which is a RuntimeException, on an
            // out-of-range result, and the code then falls back to the start.
            try {
                return inicio.plusSeconds(segundos).format(FECHA_GENERAL);
            } catch (RuntimeException ignored) {
            }
        }
        return inicio.format(FECHA_GENERAL);
    }

    /**
     * If A matches the declared subscriber, B is returned, and if B matches, A is returned. When
     * neither matches, B is the default.
     */
    private String resolverContraparte(RegistroOtraFuente r, String abonadoDeclarado) {
        String a = safe(r.getNumeroA());
        String b = safe(r.getNumeroB());
        if (equivalentes(a, abonadoDeclarado)) {
            return b;
        }
        if (equivalentes(b, abonadoDeclarado)) {
            return a;
        }
        return b;
    }

    // Compara sólo dígitos; con al menos 8 dígitos acepta coincidencia por sufijo (prefijos de país o área)
    private boolean equivalentes(String a, String b) {
        // Example: "+54 11 1234-5678" becomes "541112345678", which ends with "1112345678", and
        // both have at least 8 digits, so they match. With fewer than 8 digits only exact equality
        // counts, so "1234" and "01234" do not match.
        String da = digitos(a);
        String db = digitos(b);
        if (da.isEmpty() || db.isEmpty()) {
            return false;
        }
        if (da.equals(db)) {
            return true;
        }
        return da.length() >= 8
                && db.length() >= 8
                && (da.endsWith(db) || db.endsWith(da));
    }

    /**
     * Removes every non-digit character, and null yields an empty string.
     */
    private String digitos(String valor) {
        return safe(valor).replaceAll("[^0-9]", "");
    }

    /**
     * Uses the cell address when present. When it is empty, the result is "" if latitude,
     * longitude or cell id exist, and the SIN_DATOS_CELDA marker only when all of them are
     * missing.
     */
    private String direccionVisible(RegistroOtraFuente r) {
        String d = safe(r.getDireccionCelda());
        if (!d.isEmpty()) {
            return d;
        }
        boolean tieneTecnicos = !safe(r.getLatitud()).isEmpty()
                || !safe(r.getLongitud()).isEmpty()
                || !safe(r.getCelda()).isEmpty();
        return tieneTecnicos ? "" : "SIN_DATOS_CELDA";
    }

    /**
     * The checks run in order, so text containing ENTRANTE gives E even if it also contains
     * SALIENTE. Unrecognized text is returned uppercased, and null gives "".
     */
    private String normalizarDireccion(String valor) {
        String v = safe(valor).toUpperCase(Locale.ROOT);
        if (v.contains("ENTRANTE")) {
            return "E";
        }
        if (v.contains("SALIENTE")) {
            return "S";
        }
        if (v.contains("OTROS")) {
            return "T";
        }
        return v;
    }

    /**
     * Uses the same keywords as esDatos, so GPRS mode coincides with esDatos being true. SMS is
     * checked next, and everything else, including an empty type, becomes LLAMADAS.
     */
    private String resolverModoOperacion(String tipo) {
        String v = safe(tipo).toUpperCase(Locale.ROOT);
        if (v.contains("DATO") || v.contains("GPRS") || v.contains("INTERNET")) {
            return "GPRS";
        }
        if (v.contains("SMS") || v.contains("MENSAJE")) {
            return "SMS";
        }
        return "LLAMADAS";
    }

    private boolean esDatos(String tipo) {
        String v = safe(tipo).toUpperCase(Locale.ROOT);
        return v.contains("DATO") || v.contains("GPRS") || v.contains("INTERNET");
    }

    /**
     * Only types containing LLAMADA add the duration in calcularFin, so any other non-data type
     * ends at its start time.
     */
    private boolean esLlamada(String tipo) {
        return safe(tipo).toUpperCase(Locale.ROOT).contains("LLAMADA");
    }

    /**
     * A comma is read as a decimal point, and any value containing a dot is parsed as a double and
     * rounded with Math.round, so "12,5" gives 13. Blank or non-numeric text gives null.
     */
    private Long parseLongSeguro(String valor) {
        String v = safe(valor).replace(",", ".");
        if (v.isEmpty()) {
            return null;
        }
        try {
            if (v.contains(".")) {
                return Math.round(Double.parseDouble(v));
            }
            return Long.parseLong(v);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Each pattern must match the whole trimmed string. A blank, null or unmatched value returns
     * null, and callers then fall back to the raw text.
     */
    private LocalDateTime parsearFecha(String valor) {
        String v = safe(valor);
        for (DateTimeFormatter f : FORMATOS_ENTRADA) {
            try {
                return LocalDateTime.parse(v, f);
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Final detail written at completion, recording the destination and the number of
     * event-to-subscriber links created.
     */
    private String construirDetalleFinal(FuenteOtra meta, String abonado, int relaciones) {
        return "perfil=" + MODELO_PERSISTENCIA
                + "; destino=LLAMADAS_SMS_GPRS"
                + "; criterio=" + safe(meta.getCriterio())
                + "; valor=" + abonado
                + "; solicitud=" + safe(meta.getNumeroSolicitud())
                + "; oficio=" + safe(meta.getNumeroOficio())
                + "; relaciones_evento_abonado=" + relaciones;
    }

    /**
     * Streams the file in 64 KiB chunks, so memory use does not depend on file size. The loop ends
     * when read returns -1, and zero-length reads are skipped.
     */
    private String calcularSha256(File archivo) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 no está disponible.", ex);
        }

        byte[] buffer = new byte[65536];
        try (FileInputStream in = new FileInputStream(archivo)) {
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    digest.update(buffer, 0, leidos);
                }
            }
        }

        // Each byte is masked to 0-255 and written as two lowercase hex digits, which gives a
        // 64-character hash.
        StringBuilder sb = new StringBuilder(64);
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Nanoseconds are dropped so the result fits the yyyy-MM-dd HH:mm:ss format. Each call reads
     * the clock again, so timestamps within one import may differ by seconds.
     */
    private String ahora() {
        return LocalDateTime.now().withNano(0).format(FECHA_SQL);
    }

    /**
     * Used everywhere so that helpers and messages never see null and compare trimmed text only.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
