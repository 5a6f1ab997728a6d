/*
 * Holds the metadata of one generated analytical report: identifiers, file name, hash texts,
 * counts of events, entities, evidence and pages, and text describing the analysis mode and
 * parameters. Every text field starts as an empty string, and every text setter trims its input
 * and maps null to empty, so the text getters never return null. The count setters clamp negatives
 * to zero. Values are stored without format checks: the hash, date and id texts are kept exactly
 * as trimmed.
 */
package Modelo.Analisis;

/**
 * Plain holder with no behavior beyond normalizing values on set.
 */
public class RegistroReporteAnalitico {
    /**
     * The only field that can stay null; its setter stores the value as given, without the null or
     * range handling the other setters apply.
     */
    private Long idReporte;
    /**
     * Text fields default to "" so a report built without setting them still returns non-null
     * values.
     */
    private String uuidReporte = "";
    private String idAnalisis = "";
    private String fechaHora = "";
    private String archivo = "";
    private String sha256 = "";
    private String hashDataset = "";
    private String hashConfiguracion = "";
    /**
     * The four counts default to 0 and can never become negative through their setters.
     */
    private int eventos;
    private int entidades;
    private int evidencias;
    private int paginas;
    private String modoAnalisis = "";
    private String nivelRepresentacion = "";
    private String parametrosAnalisis = "";
    private String expedientes = "";
    private String versionBeldelor = "";
    private String uuidSesionForense = "";
    private String caratulaForense = "";

    public Long getIdReporte() {
        return idReporte;
    }

    public void setIdReporte(Long idReporte) {
        this.idReporte = idReporte;
    }

    public String getUuidReporte() {
        return uuidReporte;
    }

    /**
     * Trims but does not check the content; any text, including a value that is not a UUID, is
     * accepted.
     */
    public void setUuidReporte(String valor) {
        this.uuidReporte = seguro(valor);
    }

    public String getIdAnalisis() {
        return idAnalisis;
    }

    public void setIdAnalisis(String valor) {
        this.idAnalisis = seguro(valor);
    }

    public String getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(String valor) {
        this.fechaHora = seguro(valor);
    }

    public String getArchivo() {
        return archivo;
    }

    public void setArchivo(String valor) {
        this.archivo = seguro(valor);
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String valor) {
        // The hash texts are stored as trimmed strings only; their length and characters are not
        // checked.
        this.sha256 = seguro(valor);
    }

    public String getHashDataset() {
        return hashDataset;
    }

    public void setHashDataset(String valor) {
        this.hashDataset = seguro(valor);
    }

    public String getHashConfiguracion() {
        return hashConfiguracion;
    }

    public void setHashConfiguracion(String valor) {
        this.hashConfiguracion = seguro(valor);
    }

    public int getEventos() {
        return eventos;
    }

    /**
     * Clamps with Math.max, e.g. -4 is stored as 0 while 12 is kept.
     */
    public void setEventos(int eventos) {
        this.eventos = Math.max(0, eventos);
    }

    public int getEntidades() {
        return entidades;
    }

    public void setEntidades(int entidades) {
        this.entidades = Math.max(0, entidades);
    }

    public int getEvidencias() {
        return evidencias;
    }

    public void setEvidencias(int evidencias) {
        this.evidencias = Math.max(0, evidencias);
    }

    public int getPaginas() {
        return paginas;
    }

    public void setPaginas(int paginas) {
        this.paginas = Math.max(0, paginas);
    }

    public String getModoAnalisis() {
        return modoAnalisis;
    }

    public void setModoAnalisis(String valor) {
        this.modoAnalisis = seguro(valor);
    }

    public String getNivelRepresentacion() {
        return nivelRepresentacion;
    }

    public void setNivelRepresentacion(String valor) {
        this.nivelRepresentacion = seguro(valor);
    }

    public String getParametrosAnalisis() {
        return parametrosAnalisis;
    }

    public void setParametrosAnalisis(String valor) {
        this.parametrosAnalisis = seguro(valor);
    }

    public String getExpedientes() {
        return expedientes;
    }

    public void setExpedientes(String valor) {
        this.expedientes = seguro(valor);
    }

    public String getVersionBeldelor() {
        return versionBeldelor;
    }

    public void setVersionBeldelor(String valor) {
        this.versionBeldelor = seguro(valor);
    }

    public String getUuidSesionForense() {
        return uuidSesionForense;
    }

    public void setUuidSesionForense(String valor) {
        this.uuidSesionForense = seguro(valor);
    }

    public String getCaratulaForense() {
        return caratulaForense;
    }

    public void setCaratulaForense(String valor) {
        this.caratulaForense = seguro(valor);
    }

    /**
     * Used by every text setter: null becomes "" and anything else is trimmed.
     */
    private String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
