/*
 * Describes one source of another kind, tied to an import through idImportacion. Text setters trim
 * input and turn null into an empty string. The count is clamped at zero. The type can be set from
 * the enum or from text, and text is resolved to an enum. Several alias pairs read and write a
 * shared field: hash, import date and origin format. getDescripcionCorta combines the type and the
 * most specific non-empty value into a display label.
 */
package Modelo;

public class FuenteOtra {

    private Long idFuente;
    private Long idImportacion;
    /**
     * Never null. Both setTipoFuente overloads fall back to OTRO.
     */
    private TipoOtraFuente tipoFuente = TipoOtraFuente.OTRO;

    private String empresa = "";
    private String criterio = "";
    private String valorConsultado = "";
    private String fechaDesde = "";
    private String fechaHasta = "";
    private String fechaRegistroMin = "";
    private String fechaRegistroMax = "";
    private String numeroSolicitud = "";
    private String numeroOficio = "";
    private String causaExpediente = "";

    private String nombreArchivo = "";
    private String rutaArchivo = "";
    private String hashSha256 = "";

    private String fechaImportacion = "";
    /**
     * A long, clamped at zero by its setter.
     */
    private long cantidadRegistros = 0;
    private String formatoOrigen = "";
    private String observaciones = "";

    public FuenteOtra() {
    }

    public Long getIdFuente() {
        return idFuente;
    }

    public void setIdFuente(Long idFuente) {
        this.idFuente = idFuente;
    }

    public Long getIdImportacion() {
        return idImportacion;
    }

    public void setIdImportacion(Long idImportacion) {
        this.idImportacion = idImportacion;
    }

    public TipoOtraFuente getTipoFuente() {
        return tipoFuente;
    }

    public void setTipoFuente(TipoOtraFuente tipoFuente) {
        // A null enum resets the type to OTRO.
        this.tipoFuente = tipoFuente == null ? TipoOtraFuente.OTRO : tipoFuente;
    }

    /**
     * Resolves text in three steps. Blank or null gives OTRO. An exact constant name is matched
     * through valueOf after trimming. Any other text is passed to TipoOtraFuente.desdeCriterio,
     * and its result is stored.
     */
    public void setTipoFuente(String tipoFuente) {
        String valor = safe(tipoFuente);
        if (valor.isEmpty()) {
            this.tipoFuente = TipoOtraFuente.OTRO;
            return;
        }
        try {
            // valueOf matches names exactly and is case-sensitive. " OTRO " trims to a match, but
            // "otro" throws and falls through to desdeCriterio.
            this.tipoFuente = TipoOtraFuente.valueOf(valor);
        } catch (IllegalArgumentException ex) {
            this.tipoFuente = TipoOtraFuente.desdeCriterio(valor);
        }
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = safe(empresa);
    }

    public String getCriterio() {
        return criterio;
    }

    public void setCriterio(String criterio) {
        this.criterio = safe(criterio);
    }

    public String getValorConsultado() {
        return valorConsultado;
    }

    public void setValorConsultado(String valorConsultado) {
        this.valorConsultado = safe(valorConsultado);
    }

    public String getFechaDesde() {
        return fechaDesde;
    }

    public void setFechaDesde(String fechaDesde) {
        this.fechaDesde = safe(fechaDesde);
    }

    public String getFechaHasta() {
        return fechaHasta;
    }

    public void setFechaHasta(String fechaHasta) {
        this.fechaHasta = safe(fechaHasta);
    }

    public String getFechaRegistroMin() {
        return fechaRegistroMin;
    }

    public void setFechaRegistroMin(String fechaRegistroMin) {
        this.fechaRegistroMin = safe(fechaRegistroMin);
    }

    public String getFechaRegistroMax() {
        return fechaRegistroMax;
    }

    public void setFechaRegistroMax(String fechaRegistroMax) {
        this.fechaRegistroMax = safe(fechaRegistroMax);
    }

    public String getNumeroSolicitud() {
        return numeroSolicitud;
    }

    public void setNumeroSolicitud(String numeroSolicitud) {
        this.numeroSolicitud = safe(numeroSolicitud);
    }

    public String getNumeroOficio() {
        return numeroOficio;
    }

    public void setNumeroOficio(String numeroOficio) {
        this.numeroOficio = safe(numeroOficio);
    }

    public String getCausaExpediente() {
        return causaExpediente;
    }

    public void setCausaExpediente(String causaExpediente) {
        this.causaExpediente = safe(causaExpediente);
    }

    public String getNombreArchivo() {
        return nombreArchivo;
    }

    public void setNombreArchivo(String nombreArchivo) {
        this.nombreArchivo = safe(nombreArchivo);
    }

    public String getRutaArchivo() {
        return rutaArchivo;
    }

    public void setRutaArchivo(String rutaArchivo) {
        this.rutaArchivo = safe(rutaArchivo);
    }

    public String getHashSha256() {
        return hashSha256;
    }

    public void setHashSha256(String hashSha256) {
        this.hashSha256 = safe(hashSha256);
    }

    // Alias de setHashSha256/getHashSha256.
    public void setHashArchivoSha256(String hashSha256) {
        // Writes through setHashSha256, so the trim and null handling are the same and both
        // getters see the last value written.
        setHashSha256(hashSha256);
    }

    public String getHashArchivoSha256() {
        return getHashSha256();
    }

    public String getFechaImportacion() {
        return fechaImportacion;
    }

    public void setFechaImportacion(String fechaImportacion) {
        this.fechaImportacion = safe(fechaImportacion);
    }

    /**
     * fechaCarga and fechaImportacion are one field. A write through either name replaces the
     * other's value.
     */
    public void setFechaCarga(String fechaCarga) {
        setFechaImportacion(fechaCarga);
    }

    public String getFechaCarga() {
        return getFechaImportacion();
    }

    public long getCantidadRegistros() {
        return cantidadRegistros;
    }

    public void setCantidadRegistros(long cantidadRegistros) {
        // A negative count is stored as 0.
        this.cantidadRegistros = Math.max(0, cantidadRegistros);
    }

    public String getFormatoOrigen() {
        return formatoOrigen;
    }

    public void setFormatoOrigen(String formatoOrigen) {
        this.formatoOrigen = safe(formatoOrigen);
    }

    /**
     * Perfil and formatoOrigen share storage. Setting one overwrites what the other returns.
     */
    public void setPerfilImportacion(String perfilImportacion) {
        setFormatoOrigen(perfilImportacion);
    }

    public String getPerfilImportacion() {
        return getFormatoOrigen();
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = safe(observaciones);
    }

    /**
     * Picks valorConsultado if it is non-empty, otherwise criterio, otherwise nombreArchivo. If
     * all three are empty, only the type description is returned, with no separator. For example,
     * with an empty valorConsultado and criterio "X", the result is the type text followed by " ·
     * X".
     */
    public String getDescripcionCorta() {
        String valor = !getValorConsultado().isEmpty() ? getValorConsultado() : getCriterio();
        if (valor.isEmpty()) {
            valor = getNombreArchivo();
        }
        return getTipoFuente().getDescripcion() + (valor.isEmpty() ? "" : " · " + valor);
    }

    /**
     * Trims the value, and null becomes an empty string. Every text setter in this class goes
     * through here.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
