/*
 * Builds a read-only row from a unified analytic record for a contextual reference table. Text
 * fields are trimmed and null becomes "". A null record yields an empty row of origin
 * LLAMADAS_SMS_GPRS. The row produces the same "G:"/"O:" reference tokens the evidence class
 * stores, can build a ReferenciaRegistroAnalitico from its ids, and formats visible order and
 * document references differently for general events and other sources.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

public final class FilaReferenciaContextualAnalitica {
    private final OrigenRegistroAnalitico origen; private final Long idEvento; private final Long idFuente; private final Long idRegistro;
    private final long orden; private final LocalDateTime momento; private final String tipo; private final String modoRegistrado; private final String numeroA;
    private final String numeroB; private final String duracionVolumen; private final String celda; private final String localidad;
    private final String provincia; private final String imei; private final String imsi; private final String ip;
    private final String tipoTrafico; private final String procedencia;

    private final Long idImportacionGeneral;
    private final Long filaOrigenImportacionGeneral;
    private final String archivoOriginalGeneral;
    private final String sha256OriginalGeneral;
    private final String tipoFuenteGeneral;
    private final String fechaImportacionGeneral;

    /**
     * Every field is derived in the constructor and none can change later. When r is null, ids and
     * momento are null and orden is 0.
     */
    public FilaReferenciaContextualAnalitica(RegistroAnaliticoUnificado r) {
        this.origen = r == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : r.getOrigenDatos();
        this.idEvento = r == null ? null : r.getIdEvento();
        this.idFuente = r == null ? null : r.getIdFuenteOtra();
        this.idRegistro = r == null ? null : r.getIdRegistroOtraFuente();
        this.orden = r == null ? 0L : r.getOrden();
        this.momento = r == null ? null : r.getMomentoTemporal();
        this.tipo = r == null || r.getTipoAnalitico() == null ? "" : r.getTipoAnalitico().name();
        this.modoRegistrado = r == null ? "" : limpiar(r.getModoOperacion());
        this.numeroA = r == null ? "" : limpiar(r.getNumeroA());
        this.numeroB = r == null ? "" : limpiar(r.getNumeroB());
        this.duracionVolumen = r == null ? "" : limpiar(r.getDuracionVolumen());
        this.celda = r == null ? "" : limpiar(r.getCelda());
        this.localidad = r == null ? "" : limpiar(r.getLocalidad());
        this.provincia = r == null ? "" : limpiar(r.getProvincia());
        this.imei = r == null ? "" : limpiar(r.getImei());
        this.imsi = r == null ? "" : limpiar(r.getImsi());
        this.ip = r == null ? "" : limpiar(r.getIp());
        this.tipoTrafico = r == null ? "" : limpiar(r.getTipoTrafico());

        this.idImportacionGeneral = r == null ? null : r.getIdImportacionGeneral();
        this.filaOrigenImportacionGeneral = r == null ? null : r.getFilaOrigenImportacionGeneral();
        this.archivoOriginalGeneral = r == null ? "" : limpiar(r.getNombreArchivoImportacionGeneral());
        this.sha256OriginalGeneral = r == null ? "" : limpiar(r.getHashArchivoImportacionGeneral());
        this.tipoFuenteGeneral = r == null ? "" : limpiar(r.getTipoFuenteImportacionGeneral());
        this.fechaImportacionGeneral = r == null ? "" : limpiar(r.getFechaImportacionGeneral());

        // For general-origin records, the original import file name wins as procedencia; the
        // import provenance is the fallback. Other origins always use the import provenance.
        if (this.origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
            this.procedencia = !this.archivoOriginalGeneral.isEmpty()
                    ? this.archivoOriginalGeneral
                    : (r == null ? "" : limpiar(r.getProcedenciaImportacion()));
        } else {
            this.procedencia = r == null ? "" : limpiar(r.getProcedenciaImportacion());
        }
    }

    /**
     * The event id takes precedence. Event 12 gives "G:12"; source 3 with record 8 and no event
     * gives "O:3:8"; with neither, the result is "".
     */
    public String getReferencia() {
        if (idEvento != null && idEvento > 0L) return "G:" + idEvento;
        if (idFuente != null && idRegistro != null && idFuente > 0L && idRegistro > 0L) return "O:" + idFuente + ":" + idRegistro;
        return "";
    }

    /**
     * Copies the ids as they are. The traceability key depends only on which ids are non-null, and
     * event wins over source and record.
     */
    public ReferenciaRegistroAnalitico crearReferencia() {
        ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
        ref.setOrigenDatos(origen); ref.setIdEvento(idEvento); ref.setIdFuenteOtra(idFuente); ref.setIdRegistroOtraFuente(idRegistro); ref.setMomento(momento);
        // For general origin, the file name is preferred over procedencia, matching the choice
        // made in the constructor.
        ref.setDescripcionFuente(origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                ? (!archivoOriginalGeneral.isEmpty() ? archivoOriginalGeneral : procedencia)
                : procedencia);
        if (idEvento != null) ref.setClaveTrazabilidad("GENERAL:" + idEvento);
        else if (idFuente != null && idRegistro != null) ref.setClaveTrazabilidad("OTRAS:" + idFuente + ":" + idRegistro);
        return ref;
    }

    public OrigenRegistroAnalitico getOrigen() { return origen; }

    /**
     * For other sources, source 4 with orden 17 shows "OF-4 · Reg. 17". With orden 0 and record 9
     * it shows "OF-4 · ID 9". With no source it shows an em dash. For general origin, orden 5
     * shows "Ord. 5" and orden 0 shows the dash.
     */
    public String getOrdenVisible() {
        if (origen == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            if (idFuente != null && idFuente > 0L) {
                if (orden > 0L) return "OF-" + idFuente + " \u00b7 Reg. " + orden;
                if (idRegistro != null && idRegistro > 0L) return "OF-" + idFuente + " \u00b7 ID " + idRegistro;
                return "OF-" + idFuente;
            }
            return "\u2014";
        }
        return orden <= 0L ? "\u2014" : "Ord. " + orden;
    }

    public long getOrden() { return orden; } public LocalDateTime getMomento() { return momento; }
    public String getTipo() { return tipo; } public String getModoRegistrado() { return modoRegistrado; }
    public String getNumeroA() { return numeroA; }
    public String getNumeroB() { return numeroB; } public String getDuracionVolumen() { return duracionVolumen; }
    public String getCelda() { return celda; } public String getLocalidad() { return localidad; }
    public String getProvincia() { return provincia; } public String getImei() { return imei; }
    public String getImsi() { return imsi; } public String getIp() { return ip; }
    public String getTipoTrafico() { return tipoTrafico; } public String getProcedencia() { return procedencia; }

    public Long getIdImportacionGeneral() { return idImportacionGeneral; }
    public Long getFilaOrigenImportacionGeneral() { return filaOrigenImportacionGeneral; }
    public String getArchivoOriginalGeneral() { return archivoOriginalGeneral; }
    public String getSha256OriginalGeneral() { return sha256OriginalGeneral; }
    public String getTipoFuenteGeneral() { return tipoFuenteGeneral; }
    public String getFechaImportacionGeneral() { return fechaImportacionGeneral; }

    public String getIdImportacionVisible() {
        return idImportacionGeneral == null ? "" : String.valueOf(idImportacionGeneral);
    }

    public String getFilaOrigenVisible() {
        return filaOrigenImportacionGeneral == null ? "" : String.valueOf(filaOrigenImportacionGeneral);
    }

    /**
     * For general origin, joins the available parts with a middle dot, for example "a.csv · Reg.
     * lógico 10 · Imp. 2", and falls back to getReferencia when all parts are absent. For other
     * sources, the record id is shown rather than orden.
     */
    public String getReferenciaDocumentalVisible() {
        if (origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
            StringBuilder sb = new StringBuilder();
            if (!archivoOriginalGeneral.isEmpty()) sb.append(archivoOriginalGeneral);
            if (filaOrigenImportacionGeneral != null) {
                if (sb.length() > 0) sb.append(" \u00b7 ");
                sb.append("Reg. l\u00f3gico ").append(filaOrigenImportacionGeneral);
            }
            if (idImportacionGeneral != null) {
                if (sb.length() > 0) sb.append(" \u00b7 ");
                sb.append("Imp. ").append(idImportacionGeneral);
            }
            return sb.length() > 0 ? sb.toString() : getReferencia();
        }
        if (idFuente != null && idFuente > 0L) {
            if (idRegistro != null && idRegistro > 0L) return "OF-" + idFuente + " \u00b7 Reg. " + idRegistro;
            return "OF-" + idFuente;
        }
        return getReferencia();
    }

    /**
     * True only for general-origin rows with at least one import provenance field; a digest alone
     * is enough.
     */
    public boolean tieneProcedenciaGeneralDocumental() {
        return origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                && (idImportacionGeneral != null
                || filaOrigenImportacionGeneral != null
                || !archivoOriginalGeneral.isEmpty()
                || !sha256OriginalGeneral.isEmpty());
    }

    private static String limpiar(String s) { return s == null ? "" : s.trim(); }
}
