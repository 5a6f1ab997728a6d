/*
 * Holds one analysis row that can come from either the general event table or one of the
 * other-source tables, with each text field trimmed and defaulted to empty so callers never see
 * null strings. The ids are stored only when positive, and getClaveTrazabilidad builds the row's
 * identity from them according to origenDatos. Derived answers (the parsed moment and whether the
 * coordinates are valid) are cached in transient fields. Only the setters of the fields they read
 * reset those caches, so every change to fechaHora, latitud or longitud must go through its
 * setter. The presence checks build on one another, from cell or coordinates up to any geographic
 * reference.
 */
package Modelo.Analisis;

import Herramientas.NormalizadorFechaHora;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fila interna común del workspace analítico. Unifica eventos generales y
 * registros de otras fuentes sin obligar a que ambos IDs convivan en el mismo
 * objeto. La clave de trazabilidad conserva siempre el origen real y depende de
 * la pareja "id_fuente_otra" + "id_registro_otra_fuente" en el punto exacto
 * donde hay pluralidad de tablas originales.
 */
public class RegistroAnaliticoUnificado {

    /**
     * Decides which ids make up the traceability key and which fields feed the source description;
     * it starts as LLAMADAS_SMS_GPRS and returns to it when set to null.
     */
    private OrigenRegistroAnalitico origenDatos = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private Long idEvento;
    private Long idRegistroOtraFuente;
    private Long idFuenteOtra;
    /**
     * Position of the row within its source; negative values are clamped to 0 by the setter.
     */
    private long orden;

    /**
     * Every String field starts empty and its setter trims it and turns null into "", so isEmpty()
     * checks throughout the class are enough to test for presence.
     */
    private String fechaHora = "";
    private String fin = "";
    private TipoEventoAnalisis tipoAnalitico = TipoEventoAnalisis.OTRO;
    private String modoOperacion = "";

    private String numeroA = "";
    private String numeroB = "";
    private String direccionEvento = "";
    private String origenNormalizado = "";
    private String destinoNormalizado = "";
    private String duracionVolumen = "";
    private String numeroIdentidadTecnica = "";
    private String imsi = "";
    private String imei = "";
    private String ip = "";
    private String tipoTrafico = "";
    private String estadoSms = "";

    private String celda = "";
    private String direccionCelda = "";
    private String localidad = "";
    private String provincia = "";
    private String latitud = "";
    private String longitud = "";
    private String radioCobertura = "";
    private String azimut = "";
    private String aperturaHorizontal = "";

    private String procedenciaImportacion = "";

    private Long idImportacionGeneral;
    private Long filaOrigenImportacionGeneral;
    private String nombreArchivoImportacionGeneral = "";
    private String hashArchivoImportacionGeneral = "";
    private String tipoFuenteImportacionGeneral = "";
    private String fechaImportacionGeneral = "";

    /**
     * These four fields are read only by getDescripcionFuente when the origin is not
     * LLAMADAS_SMS_GPRS.
     */
    private String criterioFuente = "";
    private String valorConsultadoFuente = "";
    private String nombreArchivoFuente = "";
    private String formatoOrigenFuente = "";

    /**
     * Insertion order is kept and duplicates are dropped, so adding 5, 3, 5 yields the ids 5 and 3
     * in that order.
     */
    private final LinkedHashSet<Long> idsAbonadosRelacionados = new LinkedHashSet<>();

    /**
     * The boolean flags, not null checks, mark each cache as computed, so a null moment or a false
     * coordinate result is kept and not recomputed on every call.
     */
    private transient boolean momentoTemporalEvaluado;
    private transient LocalDateTime momentoTemporalCache;
    private transient boolean coordenadasEvaluadas;
    private transient boolean coordenadasValidasCache;

    public RegistroAnaliticoUnificado() {
    }

    public OrigenRegistroAnalitico getOrigenDatos() { return origenDatos; }
    public void setOrigenDatos(OrigenRegistroAnalitico origenDatos) {
        // A null origin falls back to the default rather than being stored, which keeps the
        // comparisons in getClaveTrazabilidad and getDescripcionFuente from having a third case.
        this.origenDatos = origenDatos == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : origenDatos;
    }

    public Long getIdEvento() { return idEvento; }
    /**
     * Zero or negative ids become null, so valorId later renders them as "0".
     */
    public void setIdEvento(Long idEvento) { this.idEvento = positivoONulo(idEvento); }

    public Long getIdRegistroOtraFuente() { return idRegistroOtraFuente; }
    public void setIdRegistroOtraFuente(Long idRegistroOtraFuente) {
        this.idRegistroOtraFuente = positivoONulo(idRegistroOtraFuente);
    }

    public Long getIdFuenteOtra() { return idFuenteOtra; }
    public void setIdFuenteOtra(Long idFuenteOtra) { this.idFuenteOtra = positivoONulo(idFuenteOtra); }

    public long getOrden() { return orden; }
    /**
     * Clamped so that, for example, -4 is stored as 0.
     */
    public void setOrden(long orden) { this.orden = Math.max(0L, orden); }

    public String getFechaHora() { return fechaHora; }
    public void setFechaHora(String fechaHora) {
        this.fechaHora = safe(fechaHora);
        // Clearing the flag makes the next getMomentoTemporal parse the new text instead of
        // returning the old cached moment.
        momentoTemporalEvaluado = false;
        momentoTemporalCache = null;
    }

    public String getFin() { return fin; }
    public void setFin(String fin) { this.fin = safe(fin); }

    public TipoEventoAnalisis getTipoAnalitico() { return tipoAnalitico; }
    public void setTipoAnalitico(TipoEventoAnalisis tipoAnalitico) {
        this.tipoAnalitico = tipoAnalitico == null ? TipoEventoAnalisis.OTRO : tipoAnalitico;
    }

    public String getModoOperacion() { return modoOperacion; }
    public void setModoOperacion(String modoOperacion) { this.modoOperacion = safe(modoOperacion); }

    public String getNumeroA() { return numeroA; }
    public void setNumeroA(String numeroA) { this.numeroA = safe(numeroA); }

    public String getNumeroB() { return numeroB; }
    public void setNumeroB(String numeroB) { this.numeroB = safe(numeroB); }

    public String getDireccionEvento() { return direccionEvento; }
    public void setDireccionEvento(String direccionEvento) { this.direccionEvento = safe(direccionEvento); }

    public String getOrigenNormalizado() { return origenNormalizado; }
    public void setOrigenNormalizado(String origenNormalizado) {
        this.origenNormalizado = safe(origenNormalizado);
    }

    public String getDestinoNormalizado() { return destinoNormalizado; }
    public void setDestinoNormalizado(String destinoNormalizado) {
        this.destinoNormalizado = safe(destinoNormalizado);
    }

    public String getDuracionVolumen() { return duracionVolumen; }
    public void setDuracionVolumen(String duracionVolumen) { this.duracionVolumen = safe(duracionVolumen); }

    public String getNumeroIdentidadTecnica() { return numeroIdentidadTecnica; }
    public void setNumeroIdentidadTecnica(String numeroIdentidadTecnica) {
        this.numeroIdentidadTecnica = safe(numeroIdentidadTecnica);
    }

    public String getImsi() { return imsi; }
    public void setImsi(String imsi) { this.imsi = safe(imsi); }

    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = safe(imei); }

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = safe(ip); }

    public String getTipoTrafico() { return tipoTrafico; }
    public void setTipoTrafico(String tipoTrafico) { this.tipoTrafico = safe(tipoTrafico); }

    public String getEstadoSms() { return estadoSms; }
    public void setEstadoSms(String estadoSms) { this.estadoSms = safe(estadoSms); }

    public String getCelda() { return celda; }
    public void setCelda(String celda) { this.celda = safe(celda); }

    public String getDireccionCelda() { return direccionCelda; }
    public void setDireccionCelda(String direccionCelda) { this.direccionCelda = safe(direccionCelda); }

    public String getLocalidad() { return localidad; }
    public void setLocalidad(String localidad) { this.localidad = safe(localidad); }

    public String getProvincia() { return provincia; }
    public void setProvincia(String provincia) { this.provincia = safe(provincia); }

    public String getLatitud() { return latitud; }
    public void setLatitud(String latitud) {
        this.latitud = safe(latitud);
        // Invalidates the coordinate check so tieneCoordenadasValidas reparses both values;
        // setLongitud does the same.
        coordenadasEvaluadas = false;
    }

    public String getLongitud() { return longitud; }
    public void setLongitud(String longitud) {
        this.longitud = safe(longitud);
        coordenadasEvaluadas = false;
    }

    public String getRadioCobertura() { return radioCobertura; }
    public void setRadioCobertura(String radioCobertura) { this.radioCobertura = safe(radioCobertura); }

    public String getAzimut() { return azimut; }
    public void setAzimut(String azimut) { this.azimut = safe(azimut); }

    public String getAperturaHorizontal() { return aperturaHorizontal; }
    public void setAperturaHorizontal(String aperturaHorizontal) {
        this.aperturaHorizontal = safe(aperturaHorizontal);
    }

    public String getProcedenciaImportacion() { return procedenciaImportacion; }
    public void setProcedenciaImportacion(String procedenciaImportacion) {
        this.procedenciaImportacion = safe(procedenciaImportacion);
    }

    public Long getIdImportacionGeneral() { return idImportacionGeneral; }
    public void setIdImportacionGeneral(Long idImportacionGeneral) {
        this.idImportacionGeneral = positivoONulo(idImportacionGeneral);
    }

    public Long getFilaOrigenImportacionGeneral() { return filaOrigenImportacionGeneral; }
    public void setFilaOrigenImportacionGeneral(Long filaOrigenImportacionGeneral) {
        this.filaOrigenImportacionGeneral = positivoONulo(filaOrigenImportacionGeneral);
    }

    public String getNombreArchivoImportacionGeneral() { return nombreArchivoImportacionGeneral; }
    public void setNombreArchivoImportacionGeneral(String valor) {
        this.nombreArchivoImportacionGeneral = safe(valor);
    }

    public String getHashArchivoImportacionGeneral() { return hashArchivoImportacionGeneral; }
    public void setHashArchivoImportacionGeneral(String valor) {
        this.hashArchivoImportacionGeneral = safe(valor);
    }

    public String getTipoFuenteImportacionGeneral() { return tipoFuenteImportacionGeneral; }
    public void setTipoFuenteImportacionGeneral(String valor) {
        this.tipoFuenteImportacionGeneral = safe(valor);
    }

    public String getFechaImportacionGeneral() { return fechaImportacionGeneral; }
    public void setFechaImportacionGeneral(String valor) {
        this.fechaImportacionGeneral = safe(valor);
    }

    public String getCriterioFuente() { return criterioFuente; }
    public void setCriterioFuente(String criterioFuente) { this.criterioFuente = safe(criterioFuente); }

    public String getValorConsultadoFuente() { return valorConsultadoFuente; }
    public void setValorConsultadoFuente(String valorConsultadoFuente) {
        this.valorConsultadoFuente = safe(valorConsultadoFuente);
    }

    public String getNombreArchivoFuente() { return nombreArchivoFuente; }
    public void setNombreArchivoFuente(String nombreArchivoFuente) {
        this.nombreArchivoFuente = safe(nombreArchivoFuente);
    }

    public String getFormatoOrigenFuente() { return formatoOrigenFuente; }
    public void setFormatoOrigenFuente(String formatoOrigenFuente) {
        this.formatoOrigenFuente = safe(formatoOrigenFuente);
    }

    public void agregarIdAbonadoRelacionado(long idAbonado) {
        // Non-positive ids are ignored silently, so 0 and -1 never enter the set.
        if (idAbonado > 0L) idsAbonadosRelacionados.add(idAbonado);
    }

    public Set<Long> getIdsAbonadosRelacionados() {
        // Read-only view of the live set: later calls to agregarIdAbonadoRelacionado show through
        // it, but callers cannot add or remove ids via it.
        return Collections.unmodifiableSet(idsAbonadosRelacionados);
    }

    public LocalDateTime getMomentoTemporal() {
        if (!momentoTemporalEvaluado) {
            // Parsed lazily on first request and reused until setFechaHora changes the text.
            momentoTemporalCache = NormalizadorFechaHora.intentarParsear(fechaHora);
            momentoTemporalEvaluado = true;
        }
        return momentoTemporalCache;
    }

    public boolean tieneCelda() { return !celda.isEmpty(); }

    public boolean tieneCoordenadasValidas() {
        // Both coordinates are parsed together once and the single boolean is cached until either
        // setter runs.
        if (!coordenadasEvaluadas) {
            Double lat = parseDecimal(latitud);
            Double lon = parseDecimal(longitud);
            // Valid only when both parse to finite numbers within latitude [-90, 90] and longitude
            // [-180, 180]; for example "40,41" and "-3,70" pass, while a latitude of "91" or an
            // empty longitude fails.
            coordenadasValidasCache = lat != null && lon != null
                    && lat >= -90.0 && lat <= 90.0
                    && lon >= -180.0 && lon <= 180.0;
            coordenadasEvaluadas = true;
        }
        return coordenadasValidasCache;
    }

    public boolean esAptoAnalisisEspacial() {
        // A cell id alone is enough, so a row with a cell but no coordinates still counts for
        // spatial analysis.
        return tieneCelda() || tieneCoordenadasValidas();
    }

    public boolean tieneReferenciaGeografica() {
        // Broader than esAptoAnalisisEspacial: a cell address, locality or province alone also
        // counts as a geographic reference.
        return esAptoAnalisisEspacial()
                || !direccionCelda.isEmpty()
                || !localidad.isEmpty()
                || !provincia.isEmpty();
    }

    public boolean tieneIdentidadTecnica() {
        // True when at least one party number, normalized origin or destination, IMSI, IMEI or IP
        // is present; the technical identity number field is not part of this check.
        return !numeroA.isEmpty()
                || !numeroB.isEmpty()
                || !origenNormalizado.isEmpty()
                || !destinoNormalizado.isEmpty()
                || !imsi.isEmpty()
                || !imei.isEmpty()
                || !ip.isEmpty();
    }

    /**
     * La clave separa por origen y conserva el compuesto real para otras fuentes.
     * Así, dos registros con idRegistroOtraFuente=7 pero idFuenteOtra distinto no
     * se pueden fusionar nunca.
     */
    public String getClaveTrazabilidad() {
        // Other-source rows key on both ids, so source 3 record 7 gives "OTRAS_FUENTES:3:7" while
        // source 4 record 7 gives "OTRAS_FUENTES:4:7"; a missing id shows as 0.
        if (origenDatos == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            return "OTRAS_FUENTES:" + valorId(idFuenteOtra) + ":" + valorId(idRegistroOtraFuente);
        }
        // Every other origin keys only on idEvento, for example "LLAMADAS_SMS_GPRS:42", and this
        // branch ignores the other-source ids.
        return "LLAMADAS_SMS_GPRS:" + valorId(idEvento);
    }

    public String getDescripcionFuente() {
        if (origenDatos == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
            // The import file name takes priority over procedenciaImportacion; the latter is used
            // only when no file name is set.
            if (!nombreArchivoImportacionGeneral.isEmpty()) {
                return "LLAMADAS, SMS Y GPRS \u00b7 " + nombreArchivoImportacionGeneral;
            }
            return procedenciaImportacion.isEmpty()
                    ? "LLAMADAS, SMS Y GPRS"
                    : "LLAMADAS, SMS Y GPRS \u00b7 " + procedenciaImportacion;
        }
        // Other-source rows start from their file name or the generic label, then append the
        // criterion and value, so an empty file name, criterion "IMEI" and value "123" give "OTRAS
        // FUENTES · IMEI=123".
        String base = nombreArchivoFuente.isEmpty() ? "OTRAS FUENTES" : nombreArchivoFuente;
        if (!criterioFuente.isEmpty()) base = base + " \u00b7 " + criterioFuente;
        // The value is appended even when the criterion is empty, which gives "file=123" with no
        // criterion part.
        if (!valorConsultadoFuente.isEmpty()) base = base + "=" + valorConsultadoFuente;
        return base;
    }

    private static Long positivoONulo(Long valor) {
        // Shared by all Long id setters so that null and non-positive input are treated the same
        // way.
        return valor != null && valor > 0L ? valor : null;
    }

    private static String valorId(Long valor) {
        // Keeps the key format fixed when an id is absent, at the cost of making "absent" and "0"
        // look the same.
        return valor == null ? "0" : String.valueOf(valor);
    }

    private static Double parseDecimal(String valor) {
        // A decimal comma is accepted by swapping it for a dot, so "-3,70" parses as -3.7.
        String limpio = safe(valor).replace(',', '.');
        if (limpio.isEmpty()) return null;
        try {
            double numero = Double.parseDouble(limpio);
            // Double.parseDouble accepts "NaN" and "Infinity", so non-finite results are rejected
            // here and treated like unparseable text.
            return Double.isFinite(numero) ? numero : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String safe(String valor) {
        // Trims surrounding whitespace, so input made only of spaces becomes empty and fails every
        // isEmpty-based presence check.
        return valor == null ? "" : valor.trim();
    }
}
