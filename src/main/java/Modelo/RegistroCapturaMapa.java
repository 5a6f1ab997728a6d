/*
 * Mutable record of one map capture and its forensic context. It holds the capture id, time, saved
 * file and that file's SHA-256, and the map's name, type, filtroAbonados, modality, event id,
 * moment, temporal mode and active range. It also holds the forensic session's id and uuid, the
 * dataset's record count, and the dataset and configuration hashes. Text setters trim and map null
 * to "", the three hash setters also lower-case, and the count is clamped at zero. idCaptura,
 * idEvento and idSesionForense are boxed and stay null until set.
 */
package Modelo;

public class RegistroCapturaMapa {

    /**
     * A boxed Long, so a capture without an id holds null rather than 0.
     */
    private Long idCaptura;
    private String fechaHora = "";
    private String archivo = "";
    private String sha256 = "";
    private String nombreMapa = "";
    private String tipoMapa = "";
    private String filtroAbonados = "";
    private String modalidad = "";
    /**
     * Integer rather than int, so a capture with no event keeps null.
     */
    private Integer idEvento;
    private String momentoMapa = "";
    private String modoTemporal = "";
    private String rangoActivo = "";

    /**
     * No initialiser, so it is false until set; like the boxed ids, it is not normalised.
     */
    private boolean modoForenseActivo;
    private Long idSesionForense;
    /**
     * idSesionForense and uuidSesionForense are separate fields; setting one neither fills nor
     * checks the other.
     */
    private String uuidSesionForense = "";

    /**
     * Clamped at zero by its setter.
     */
    private int cantidadRegistrosDataset = 0;

    private String hashDataset = "";

    private String hashConfiguracionForense = "";

    public Long getIdCaptura() {
        return idCaptura;
    }

    public void setIdCaptura(Long idCaptura) {
        this.idCaptura = idCaptura;
    }

    public String getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.fechaHora = safe(fechaHora);
    }

    public String getArchivo() {
        return archivo;
    }

    public void setArchivo(String archivo) {
        this.archivo = safe(archivo);
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        // Lower-cased so a digest given in upper-case hex is stored in the same form as a
        // lower-case one: "ABCD" becomes "abcd".
        this.sha256 = lower(sha256);
    }

    public String getNombreMapa() {
        return nombreMapa;
    }

    public void setNombreMapa(String nombreMapa) {
        this.nombreMapa = safe(nombreMapa);
    }

    public String getTipoMapa() {
        return tipoMapa;
    }

    public void setTipoMapa(String tipoMapa) {
        // The descriptive fields, such as tipoMapa, are only trimmed; their case is kept as given.
        this.tipoMapa = safe(tipoMapa);
    }

    public String getFiltroAbonados() {
        return filtroAbonados;
    }

    public void setFiltroAbonados(String filtroAbonados) {
        this.filtroAbonados = safe(filtroAbonados);
    }

    public String getModalidad() {
        return modalidad;
    }

    public void setModalidad(String modalidad) {
        this.modalidad = safe(modalidad);
    }

    public Integer getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(Integer idEvento) {
        this.idEvento = idEvento;
    }

    public String getMomentoMapa() {
        return momentoMapa;
    }

    public void setMomentoMapa(String momentoMapa) {
        this.momentoMapa = safe(momentoMapa);
    }

    public String getModoTemporal() {
        return modoTemporal;
    }

    public void setModoTemporal(String modoTemporal) {
        this.modoTemporal = safe(modoTemporal);
    }

    public String getRangoActivo() {
        return rangoActivo;
    }

    public void setRangoActivo(String rangoActivo) {
        this.rangoActivo = safe(rangoActivo);
    }

    public boolean isModoForenseActivo() {
        return modoForenseActivo;
    }

    public void setModoForenseActivo(boolean modoForenseActivo) {
        this.modoForenseActivo = modoForenseActivo;
    }

    public Long getIdSesionForense() {
        return idSesionForense;
    }

    public void setIdSesionForense(Long idSesionForense) {
        this.idSesionForense = idSesionForense;
    }

    public String getUuidSesionForense() {
        return uuidSesionForense;
    }

    public void setUuidSesionForense(String uuidSesionForense) {
        this.uuidSesionForense = safe(uuidSesionForense);
    }

    public int getCantidadRegistrosDataset() {
        return cantidadRegistrosDataset;
    }

    public void setCantidadRegistrosDataset(int cantidadRegistrosDataset) {
        this.cantidadRegistrosDataset = Math.max(0, cantidadRegistrosDataset);
    }

    public String getHashDataset() {
        return hashDataset;
    }

    public void setHashDataset(String hashDataset) {
        // Dataset and configuration hashes use the same lower-casing as sha256, so all three
        // compare consistently.
        this.hashDataset = lower(hashDataset);
    }

    public String getHashConfiguracionForense() {
        return hashConfiguracionForense;
    }

    public void setHashConfiguracionForense(String hashConfiguracionForense) {
        this.hashConfiguracionForense = lower(hashConfiguracionForense);
    }

    /**
     * Static, since it uses no instance state; null becomes "" and surrounding whitespace is
     * removed.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Builds on safe, so null still yields "" before lower-casing.
     */
    private static String lower(String valor) {
        return safe(valor).toLowerCase();
    }
}
