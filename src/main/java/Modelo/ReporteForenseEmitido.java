/*
 * Holds the local record of one emitted forensic package: generation and emission timestamps, ZIP
 * and checksum-file names and paths, SHA-256 hashes of the package pieces and final datasets, file
 * count, format label, emission status and error detail. Every String setter passes its input
 * through safe, so the text getters never return null, and each hash setter also lowercases the
 * value. The two Long fields accept null, while the int and long counters are clamped to zero or
 * more. No setter reads or changes another field, so the fields can be filled in any order.
 */
package Modelo;

/*
 * Registro local de un reporte forense emitido: rutas, hashes y estado
 * del paquete generado.
 */
public class ReporteForenseEmitido {
    /**
     * Stays null until setIdReporte is called, and the setter stores null as given, unlike the
     * String fields.
     */
    private Long idReporte;
    /**
     * The text fields start empty rather than null, which is also what safe returns for a null
     * argument.
     */
    private String uuidReporte = "";
    /**
     * Primitive, so it reads 0 before being set; the setter clamps negatives, e.g. -3 becomes 0.
     */
    private long idSesion;
    private String fechaHoraInicioGeneracion = "";
    private String fechaHoraFinGeneracion = "";
    private String fechaHoraEmision = "";
    private String nombreZip = "";
    private String rutaZip = "";
    private String rutaZipControlada = "";
    /**
     * Nullable and stored unchanged by its setter, with no clamping, unlike the int and long
     * counters.
     */
    private Long tamanoZipBytes;
    /**
     * Hash fields are lowercased on set, so a digest given as "AB12" is stored as "ab12" and
     * compares with equals against lowercase hex.
     */
    private String hashZipSha256 = "";
    private String hashZipControladaSha256 = "";
    private String nombreArchivoSha256 = "";
    private String rutaArchivoSha256 = "";
    private String rutaArchivoSha256Controlado = "";
    private String nombreInformePdf = "";
    private String hashInformePdfSha256 = "";
    private String nombreManifiesto = "";
    private String hashManifiestoSha256 = "";
    private String hashDatasetFinal = "";
    private String hashAbonadosFinal = "";
    private String hashOperacionesFinal = "";
    private int cantidadArchivosPaquete = 0;
    /**
     * Default label kept until setVersionFormatoPaquete is called; passing null there replaces it
     * with an empty string, not with this default.
     */
    private String versionFormatoPaquete = "BELDELOR_PAQUETE_FORENSE_V2";
    /**
     * Starts as "GENERANDO"; the setter only trims, so the case of any later status is kept
     * exactly as given.
     */
    private String estadoEmision = "GENERANDO";
    private String usuarioSistema = "";
    private String equipo = "";
    private String detalleError = "";
    private String hashRegistroEmisionSha256 = "";
    private String observaciones = "";

    public Long getIdReporte() { return idReporte; }
    public void setIdReporte(Long valor) { idReporte = valor; }
    public String getUuidReporte() { return uuidReporte; }
    public void setUuidReporte(String valor) { uuidReporte = safe(valor); }
    public long getIdSesion() { return idSesion; }
    public void setIdSesion(long valor) { idSesion = Math.max(0, valor); }
    public String getFechaHoraInicioGeneracion() { return fechaHoraInicioGeneracion; }
    public void setFechaHoraInicioGeneracion(String valor) { fechaHoraInicioGeneracion = safe(valor); }
    public String getFechaHoraFinGeneracion() { return fechaHoraFinGeneracion; }
    public void setFechaHoraFinGeneracion(String valor) { fechaHoraFinGeneracion = safe(valor); }
    public String getFechaHoraEmision() { return fechaHoraEmision; }
    public void setFechaHoraEmision(String valor) { fechaHoraEmision = safe(valor); }
    public String getNombreZip() { return nombreZip; }
    public void setNombreZip(String valor) { nombreZip = safe(valor); }
    public String getRutaZip() { return rutaZip; }
    public void setRutaZip(String valor) { rutaZip = safe(valor); }
    public String getRutaZipControlada() { return rutaZipControlada; }
    public void setRutaZipControlada(String valor) { rutaZipControlada = safe(valor); }
    public Long getTamanoZipBytes() { return tamanoZipBytes; }
    public void setTamanoZipBytes(Long valor) { tamanoZipBytes = valor; }
    public String getHashZipSha256() { return hashZipSha256; }
    /**
     * Trim, then lowercase: " ABCD " becomes "abcd", and null becomes an empty string.
     */
    public void setHashZipSha256(String valor) { hashZipSha256 = safe(valor).toLowerCase(); }
    public String getHashZipControladaSha256() { return hashZipControladaSha256; }
    public void setHashZipControladaSha256(String valor) { hashZipControladaSha256 = safe(valor).toLowerCase(); }
    public String getNombreArchivoSha256() { return nombreArchivoSha256; }
    public void setNombreArchivoSha256(String valor) { nombreArchivoSha256 = safe(valor); }
    public String getRutaArchivoSha256() { return rutaArchivoSha256; }
    public void setRutaArchivoSha256(String valor) { rutaArchivoSha256 = safe(valor); }
    public String getRutaArchivoSha256Controlado() { return rutaArchivoSha256Controlado; }
    public void setRutaArchivoSha256Controlado(String valor) { rutaArchivoSha256Controlado = safe(valor); }
    public String getNombreInformePdf() { return nombreInformePdf; }
    public void setNombreInformePdf(String valor) { nombreInformePdf = safe(valor); }
    public String getHashInformePdfSha256() { return hashInformePdfSha256; }
    public void setHashInformePdfSha256(String valor) { hashInformePdfSha256 = safe(valor).toLowerCase(); }
    public String getNombreManifiesto() { return nombreManifiesto; }
    public void setNombreManifiesto(String valor) { nombreManifiesto = safe(valor); }
    public String getHashManifiestoSha256() { return hashManifiestoSha256; }
    public void setHashManifiestoSha256(String valor) { hashManifiestoSha256 = safe(valor).toLowerCase(); }
    public String getHashDatasetFinal() { return hashDatasetFinal; }
    public void setHashDatasetFinal(String valor) { hashDatasetFinal = safe(valor).toLowerCase(); }
    public String getHashAbonadosFinal() { return hashAbonadosFinal; }
    public void setHashAbonadosFinal(String valor) { hashAbonadosFinal = safe(valor).toLowerCase(); }
    public String getHashOperacionesFinal() { return hashOperacionesFinal; }
    public void setHashOperacionesFinal(String valor) { hashOperacionesFinal = safe(valor).toLowerCase(); }
    public int getCantidadArchivosPaquete() { return cantidadArchivosPaquete; }
    /**
     * Clamps negatives to 0, so -1 is stored as 0; the count has no upper bound.
     */
    public void setCantidadArchivosPaquete(int valor) { cantidadArchivosPaquete = Math.max(0, valor); }
    public String getVersionFormatoPaquete() { return versionFormatoPaquete; }
    public void setVersionFormatoPaquete(String valor) { versionFormatoPaquete = safe(valor); }
    public String getEstadoEmision() { return estadoEmision; }
    public void setEstadoEmision(String valor) { estadoEmision = safe(valor); }
    public String getUsuarioSistema() { return usuarioSistema; }
    public void setUsuarioSistema(String valor) { usuarioSistema = safe(valor); }
    public String getEquipo() { return equipo; }
    public void setEquipo(String valor) { equipo = safe(valor); }
    public String getDetalleError() { return detalleError; }
    public void setDetalleError(String valor) { detalleError = safe(valor); }
    public String getHashRegistroEmisionSha256() { return hashRegistroEmisionSha256; }
    /**
     * The emission-record hash gets the same trim-and-lowercase treatment as the package hashes.
     */
    public void setHashRegistroEmisionSha256(String valor) { hashRegistroEmisionSha256 = safe(valor).toLowerCase(); }
    public String getObservaciones() { return observaciones; }
    public void setObservaciones(String valor) { observaciones = safe(valor); }

    /**
     * Maps null to an empty string and trims everything else, so "  x " becomes "x" and a
     * whitespace-only value becomes empty.
     */
    private String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
