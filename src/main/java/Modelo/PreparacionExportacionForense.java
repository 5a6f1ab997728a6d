/*
 * Mutable holder for the state collected before an export runs in forensic mode. It records
 * whether it applies, the session, the export type, format and origin, and the requested target
 * file and whether that file already existed. It also keeps record counts, dataset and
 * configuration hashes, and validation ids, plus a block describing an analysed universe. Every
 * String setter passes its input through a private normaliser, so String getters never return
 * null: free text is trimmed, codes are trimmed and upper-cased, and hashes are trimmed and
 * lower-cased. Counts are clamped at zero, and object fields (session, file, Long ids) are stored
 * as given and may be null.
 */
package Modelo;

import java.io.File;

public class PreparacionExportacionForense {

    /**
     * Defaults to false, so an instance from inactiva() or the constructor reports no forensic
     * preparation until setActiva(true) is called.
     */
    private boolean activa = false;
    private SesionModoForense sesion = null;

    /**
     * Type, format and origin hold codes; their setters store them trimmed and upper-cased.
     */
    private String tipoExportacion = "";
    private String formatoArchivo = "";
    private String origenExportacion = "";
    private String fechaHoraInicio = "";
    /**
     * Null until set. It is paired with archivoExistiaAntes, which the caller records separately
     * because nothing in this class reads the file system.
     */
    private File archivoDestinoSolicitado = null;
    private boolean archivoExistiaAntes = false;

    /**
     * Both counts are clamped at zero by their setters, so they are never negative.
     */
    private int cantidadRegistrosDataset = 0;
    private int cantidadRegistrosRecibidos = 0;
    /**
     * Hash fields hold lower-case text once set through their setters.
     */
    private String hashDatasetAntes = "";
    /**
     * Null means no configuration id was recorded; unlike the String fields it has no empty
     * default.
     */
    private Long idConfiguracion = null;
    private String hashConfiguracionSha256 = "";
    private Long idValidacion = null;
    private Long idOperacionValidacion = null;
    private String observacionesIniciales = "";

    /**
     * The fields from here down describe the analysed universe and use the same normalisers as the
     * export fields above.
     */
    private String idAnalisis = "";
    private String hashUniversoAnalizado = "";
    /**
     * A long rather than an int, clamped at zero like the int counts.
     */
    private long cantidadRegistrosUniversoAnalizado = 0L;
    private String origenUniversoAnalizado = "";
    private String hashConfiguracionAnalitica = "";
    private String fuentesOtrasAnalisis = "";
    /**
     * Starts as NO_APLICA rather than empty, so an instance that never receives analytic data
     * still carries an explicit state.
     */
    private String estadoIntegridadAnalitica = "NO_APLICA";

    /**
     * Same as calling the constructor: every field keeps its default, so isActiva() returns false.
     */
    public static PreparacionExportacionForense inactiva() {
        return new PreparacionExportacionForense();
    }

    public boolean isActiva() {
        return activa;
    }

    public void setActiva(boolean activa) {
        this.activa = activa;
    }

    public SesionModoForense getSesion() {
        return sesion;
    }

    public void setSesion(SesionModoForense sesion) {
        this.sesion = sesion;
    }

    public String getTipoExportacion() {
        return tipoExportacion;
    }

    public void setTipoExportacion(String tipoExportacion) {
        this.tipoExportacion = safeUpper(tipoExportacion);
    }

    public String getFormatoArchivo() {
        return formatoArchivo;
    }

    public void setFormatoArchivo(String formatoArchivo) {
        // Example: " csv " is stored as "CSV", and null is stored as "".
        this.formatoArchivo = safeUpper(formatoArchivo);
    }

    public String getOrigenExportacion() {
        return origenExportacion;
    }

    public void setOrigenExportacion(String origenExportacion) {
        this.origenExportacion = safeUpper(origenExportacion);
    }

    public String getFechaHoraInicio() {
        return fechaHoraInicio;
    }

    public void setFechaHoraInicio(String fechaHoraInicio) {
        this.fechaHoraInicio = safe(fechaHoraInicio);
    }

    public File getArchivoDestinoSolicitado() {
        return archivoDestinoSolicitado;
    }

    public void setArchivoDestinoSolicitado(File archivoDestinoSolicitado) {
        // Stored as given, including null; no path check happens here.
        this.archivoDestinoSolicitado = archivoDestinoSolicitado;
    }

    public boolean isArchivoExistiaAntes() {
        return archivoExistiaAntes;
    }

    public void setArchivoExistiaAntes(boolean archivoExistiaAntes) {
        this.archivoExistiaAntes = archivoExistiaAntes;
    }

    public int getCantidadRegistrosDataset() {
        return cantidadRegistrosDataset;
    }

    public void setCantidadRegistrosDataset(int cantidadRegistrosDataset) {
        // Negative input is stored as 0 (for example, -5 becomes 0); zero and positive values pass
        // unchanged.
        this.cantidadRegistrosDataset = Math.max(0, cantidadRegistrosDataset);
    }

    public int getCantidadRegistrosRecibidos() {
        return cantidadRegistrosRecibidos;
    }

    public void setCantidadRegistrosRecibidos(int cantidadRegistrosRecibidos) {
        this.cantidadRegistrosRecibidos = Math.max(0, cantidadRegistrosRecibidos);
    }

    public String getHashDatasetAntes() {
        return hashDatasetAntes;
    }

    public void setHashDatasetAntes(String hashDatasetAntes) {
        // Stored lower-case so a digest given in upper-case hex compares equal with String.equals:
        // "AB12" becomes "ab12".
        this.hashDatasetAntes = safeLower(hashDatasetAntes);
    }

    public Long getIdConfiguracion() {
        return idConfiguracion;
    }

    public void setIdConfiguracion(Long idConfiguracion) {
        this.idConfiguracion = idConfiguracion;
    }

    public String getHashConfiguracionSha256() {
        return hashConfiguracionSha256;
    }

    public void setHashConfiguracionSha256(String hashConfiguracionSha256) {
        this.hashConfiguracionSha256 = safeLower(hashConfiguracionSha256);
    }

    public Long getIdValidacion() {
        return idValidacion;
    }

    public void setIdValidacion(Long idValidacion) {
        this.idValidacion = idValidacion;
    }

    public Long getIdOperacionValidacion() {
        return idOperacionValidacion;
    }

    public void setIdOperacionValidacion(Long idOperacionValidacion) {
        this.idOperacionValidacion = idOperacionValidacion;
    }

    public String getObservacionesIniciales() {
        return observacionesIniciales;
    }

    public void setObservacionesIniciales(String observacionesIniciales) {
        this.observacionesIniciales = safe(observacionesIniciales);
    }

    public String getIdAnalisis() {
        return idAnalisis;
    }

    public void setIdAnalisis(String valor) {
        this.idAnalisis = safe(valor);
    }

    public String getHashUniversoAnalizado() {
        return hashUniversoAnalizado;
    }

    public void setHashUniversoAnalizado(String valor) {
        this.hashUniversoAnalizado = safeLower(valor);
    }

    public long getCantidadRegistrosUniversoAnalizado() {
        return cantidadRegistrosUniversoAnalizado;
    }

    public void setCantidadRegistrosUniversoAnalizado(long valor) {
        // Same clamp as the int counts, done in long arithmetic.
        this.cantidadRegistrosUniversoAnalizado = Math.max(0L, valor);
    }

    public String getOrigenUniversoAnalizado() {
        return origenUniversoAnalizado;
    }

    public void setOrigenUniversoAnalizado(String valor) {
        this.origenUniversoAnalizado = safeUpper(valor);
    }

    public String getHashConfiguracionAnalitica() {
        return hashConfiguracionAnalitica;
    }

    public void setHashConfiguracionAnalitica(String valor) {
        this.hashConfiguracionAnalitica = safeLower(valor);
    }

    public String getFuentesOtrasAnalisis() {
        return fuentesOtrasAnalisis;
    }

    public void setFuentesOtrasAnalisis(String valor) {
        this.fuentesOtrasAnalisis = safe(valor);
    }

    public String getEstadoIntegridadAnalitica() {
        return estadoIntegridadAnalitica;
    }

    public void setEstadoIntegridadAnalitica(String valor) {
        // Upper-cases input, so "no_aplica" stores NO_APLICA; null stores "", not the NO_APLICA
        // default.
        this.estadoIntegridadAnalitica = safeUpper(valor);
    }

    /**
     * Shared normaliser: null becomes "" and surrounding whitespace is removed. The two variants
     * below build on it, so they are null-tolerant as well.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * toUpperCase() with no Locale argument applies the default locale's case rules.
     */
    private String safeUpper(String valor) {
        return safe(valor).toUpperCase();
    }

    private String safeLower(String valor) {
        return safe(valor).toLowerCase();
    }
}
