/*
 * Records, as a mutable bean, everything needed to trace one generated output: the session,
 * operation, configuration and validation it belongs to, where the file was written and any
 * controlled copy, its size and hashes, the record counts of the dataset, and the analysis
 * universe that produced it. Setters normalise rather than reject input: every text setter turns
 * null into an empty string and trims, code-like fields are upper-cased, hash fields are
 * lower-cased, and counts and size are clamped at zero, so String getters never return null. No
 * setter checks one field against another, so counts and hashes are not cross-validated here.
 */
package Modelo;

/**
 * Manifiesto forense de una salida generada por BELDELOR.
 *
 * Una exportación no debe contar únicamente cuántas filas salieron, sino cuál
 * fue el universo realmente procesado, qué análisis lo produjo y con qué
 * configuración pueda reconstruirse el comportamiento del programa.
 */
public class ExportacionForense {

    /**
     * Identifiers stay null until set, and their setters store the value as given, null included,
     * so null means no id was assigned.
     */
    private Long idExportacion = null;
    private Long idSesion = null;
    private Long idOperacion = null;

    /**
     * Code-like fields whose setters trim and upper-case, so " csv " is stored as "CSV";
     * comparisons against these values should use upper-case text.
     */
    private String tipoExportacion = "";
    private String formatoArchivo = "";
    private String origenExportacion = "";
    private String nombreArchivo = "";
    private String rutaArchivo = "";
    /**
     * Trimmed like rutaArchivo but stored independently; nothing in this class keeps the two paths
     * in sync.
     */
    private String rutaArchivoOriginal = "";
    private boolean archivoExistiaAntes = false;
    /**
     * Nullable size: setTamanoBytes(null) keeps null, while a negative value such as -5 becomes 0,
     * so null and 0 remain distinct states.
     */
    private Long tamanoBytes = null;
    /**
     * Hash fields are lower-cased on set, so a hex digest "AB12" is stored as "ab12"; compare
     * stored hashes against lower-case text.
     */
    private String hashSha256 = "";
    private String nombreCopiaControlada = "";
    private String rutaCopiaControlada = "";
    private String hashCopiaControladaSha256 = "";
    private String fechaHora = "";

    private String fechaHoraInicio = "";
    private String fechaHoraFin = "";
    /**
     * Record counts are clamped at zero on set, so setCantidadRegistrosOmitidos(-3) stores 0; the
     * class enforces no sum between the dataset, received, exported and omitted counts.
     */
    private int cantidadRegistrosDataset = 0;
    private int cantidadRegistrosRecibidos = 0;
    private int cantidadRegistrosExportados = 0;
    private int cantidadRegistrosOmitidos = 0;
    private String hashDataset = "";

    private Long idConfiguracion = null;
    private String hashConfiguracionSha256 = "";

    private Long idValidacion = null;
    private Long idOperacionValidacion = null;

    private String resultado = "";
    private String observaciones = "";
    private String usuarioSistema = "";
    private String equipo = "";
    private boolean incluidaEnPaquete = false;
    private String rutaRelativaPaquete = "";

    // Análisis lógico y alcance explicito de la salida.
    private String idAnalisis = "";
    private String hashUniversoAnalizado = "";
    /**
     * Unlike the int counts above, this one is a long, so a universe larger than Integer.MAX_VALUE
     * can be recorded; it is clamped at zero too.
     */
    private long cantidadRegistrosUniversoAnalizado = 0L;
    private String origenUniversoAnalizado = "";
    private String hashConfiguracionAnalitica = "";
    private String fuentesOtrasAnalisis = "";
    /**
     * Only the field starts as "NO_APLICA"; setEstadoIntegridadAnalitica(null) stores an empty
     * string, not this default.
     */
    private String estadoIntegridadAnalitica = "NO_APLICA";

    public ExportacionForense() {
    }

    public Long getIdExportacion() { return idExportacion; }
    public void setIdExportacion(Long idExportacion) { this.idExportacion = idExportacion; }
    public Long getIdSesion() { return idSesion; }
    public void setIdSesion(Long idSesion) { this.idSesion = idSesion; }
    public Long getIdOperacion() { return idOperacion; }
    public void setIdOperacion(Long idOperacion) { this.idOperacion = idOperacion; }

    public String getTipoExportacion() { return tipoExportacion; }
    public void setTipoExportacion(String v) { this.tipoExportacion = up(v); }
    public String getFormatoArchivo() { return formatoArchivo; }
    public void setFormatoArchivo(String v) { this.formatoArchivo = up(v); }
    public String getOrigenExportacion() { return origenExportacion; }
    public void setOrigenExportacion(String v) { this.origenExportacion = up(v); }
    public String getNombreArchivo() { return nombreArchivo; }
    public void setNombreArchivo(String v) { this.nombreArchivo = safe(v); }
    public String getRutaArchivo() { return rutaArchivo; }
    public void setRutaArchivo(String v) { this.rutaArchivo = safe(v); }
    public String getRutaArchivoOriginal() { return rutaArchivoOriginal; }
    public void setRutaArchivoOriginal(String v) { this.rutaArchivoOriginal = safe(v); }
    public boolean isArchivoExistiaAntes() { return archivoExistiaAntes; }
    public void setArchivoExistiaAntes(boolean v) { this.archivoExistiaAntes = v; }
    public Long getTamanoBytes() { return tamanoBytes; }
    /**
     * The null check comes first because Math.max would unbox null and throw NullPointerException;
     * a positive size passes unchanged and any negative one becomes 0.
     */
    public void setTamanoBytes(Long v) { this.tamanoBytes = v == null ? null : Math.max(0L, v); }
    public String getHashSha256() { return hashSha256; }
    public void setHashSha256(String v) { this.hashSha256 = low(v); }
    public String getNombreCopiaControlada() { return nombreCopiaControlada; }
    public void setNombreCopiaControlada(String v) { this.nombreCopiaControlada = safe(v); }
    public String getRutaCopiaControlada() { return rutaCopiaControlada; }
    public void setRutaCopiaControlada(String v) { this.rutaCopiaControlada = safe(v); }
    public String getHashCopiaControladaSha256() { return hashCopiaControladaSha256; }
    public void setHashCopiaControladaSha256(String v) { this.hashCopiaControladaSha256 = low(v); }
    public String getFechaHora() { return fechaHora; }
    public void setFechaHora(String v) { this.fechaHora = safe(v); }

    public String getFechaHoraInicio() { return fechaHoraInicio; }
    public void setFechaHoraInicio(String v) { this.fechaHoraInicio = safe(v); }
    public String getFechaHoraFin() { return fechaHoraFin; }
    public void setFechaHoraFin(String v) { this.fechaHoraFin = safe(v); }
    public int getCantidadRegistrosDataset() { return cantidadRegistrosDataset; }
    public void setCantidadRegistrosDataset(int v) { this.cantidadRegistrosDataset = Math.max(0, v); }
    public int getCantidadRegistrosRecibidos() { return cantidadRegistrosRecibidos; }
    public void setCantidadRegistrosRecibidos(int v) { this.cantidadRegistrosRecibidos = Math.max(0, v); }
    public int getCantidadRegistrosExportados() { return cantidadRegistrosExportados; }
    public void setCantidadRegistrosExportados(int v) { this.cantidadRegistrosExportados = Math.max(0, v); }
    public int getCantidadRegistrosOmitidos() { return cantidadRegistrosOmitidos; }
    public void setCantidadRegistrosOmitidos(int v) { this.cantidadRegistrosOmitidos = Math.max(0, v); }
    public String getHashDataset() { return hashDataset; }
    public void setHashDataset(String v) { this.hashDataset = low(v); }

    public Long getIdConfiguracion() { return idConfiguracion; }
    public void setIdConfiguracion(Long v) { this.idConfiguracion = v; }
    public String getHashConfiguracionSha256() { return hashConfiguracionSha256; }
    public void setHashConfiguracionSha256(String v) { this.hashConfiguracionSha256 = low(v); }

    public Long getIdValidacion() { return idValidacion; }
    public void setIdValidacion(Long v) { this.idValidacion = v; }
    public Long getIdOperacionValidacion() { return idOperacionValidacion; }
    public void setIdOperacionValidacion(Long v) { this.idOperacionValidacion = v; }
    public String getResultado() { return resultado; }
    public void setResultado(String v) { this.resultado = up(v); }
    public String getObservaciones() { return observaciones; }
    public void setObservaciones(String v) { this.observaciones = safe(v); }
    public String getUsuarioSistema() { return usuarioSistema; }
    public void setUsuarioSistema(String v) { this.usuarioSistema = safe(v); }
    public String getEquipo() { return equipo; }
    public void setEquipo(String v) { this.equipo = safe(v); }
    public boolean isIncluidaEnPaquete() { return incluidaEnPaquete; }
    public void setIncluidaEnPaquete(boolean v) { this.incluidaEnPaquete = v; }
    public String getRutaRelativaPaquete() { return rutaRelativaPaquete; }
    public void setRutaRelativaPaquete(String v) { this.rutaRelativaPaquete = safe(v); }

    public String getIdAnalisis() { return idAnalisis; }
    public void setIdAnalisis(String v) { this.idAnalisis = safe(v); }
    public String getHashUniversoAnalizado() { return hashUniversoAnalizado; }
    public void setHashUniversoAnalizado(String v) { this.hashUniversoAnalizado = low(v); }
    public long getCantidadRegistrosUniversoAnalizado() { return cantidadRegistrosUniversoAnalizado; }
    public void setCantidadRegistrosUniversoAnalizado(long v) { this.cantidadRegistrosUniversoAnalizado = Math.max(0L, v); }
    public String getOrigenUniversoAnalizado() { return origenUniversoAnalizado; }
    public void setOrigenUniversoAnalizado(String v) { this.origenUniversoAnalizado = up(v); }
    public String getHashConfiguracionAnalitica() { return hashConfiguracionAnalitica; }
    public void setHashConfiguracionAnalitica(String v) { this.hashConfiguracionAnalitica = low(v); }
    public String getFuentesOtrasAnalisis() { return fuentesOtrasAnalisis; }
    public void setFuentesOtrasAnalisis(String v) { this.fuentesOtrasAnalisis = safe(v); }
    public String getEstadoIntegridadAnalitica() { return estadoIntegridadAnalitica; }
    public void setEstadoIntegridadAnalitica(String v) { this.estadoIntegridadAnalitica = up(v); }

    /**
     * Shared base of all String setters: null becomes "" and surrounding whitespace is removed, so
     * "  a.csv \n" becomes "a.csv".
     */
    private String safe(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Trims before upper-casing; toUpperCase() with no Locale argument follows the JVM default
     * locale.
     */
    private String up(String v) {
        return safe(v).toUpperCase();
    }

    /**
     * Same as up but lower-case, used for every hash field so digests compare equal regardless of
     * the case they arrived in.
     */
    private String low(String v) {
        return safe(v).toLowerCase();
    }
}
