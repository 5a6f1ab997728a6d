/*
 * Mutable record of one file's or folder's outcome in an import; every text setter trims and turns
 * null into an empty string, so the getters never return null.
 */
package Mibelio;

/**
 * Registro liviano para auditar qué ocurrió con cada archivo/carpeta dentro
 * de una importación universal.
 */
public class DetalleProcesamientoArchivo {

    private String rutaRelativa;
    private String formatoDetectado;
    private String estado;
    private int registrosGenerados;
    private String detalle;

    public DetalleProcesamientoArchivo() {
        this.rutaRelativa = "";
        this.formatoDetectado = "";
        this.estado = "PENDIENTE";
        this.detalle = "";
    }

    /**
     * Goes through the setters so the same trimming, uppercasing and clamping apply here as on
     * later updates.
     */
    public DetalleProcesamientoArchivo(String rutaRelativa, String formatoDetectado, String estado,
                                       int registrosGenerados, String detalle) {
        setRutaRelativa(rutaRelativa);
        setFormatoDetectado(formatoDetectado);
        setEstado(estado);
        setRegistrosGenerados(registrosGenerados);
        setDetalle(detalle);
    }

    public String getRutaRelativa() {
        return rutaRelativa;
    }

    public void setRutaRelativa(String rutaRelativa) {
        this.rutaRelativa = safe(rutaRelativa);
    }

    public String getFormatoDetectado() {
        return formatoDetectado;
    }

    public void setFormatoDetectado(String formatoDetectado) {
        this.formatoDetectado = safe(formatoDetectado);
    }

    public String getEstado() {
        return estado;
    }

    /**
     * Status is stored trimmed and uppercased, so "procesado " is kept as "PROCESADO".
     */
    public void setEstado(String estado) {
        this.estado = safe(estado).toUpperCase();
    }

    public int getRegistrosGenerados() {
        return registrosGenerados;
    }

    /**
     * Negative counts are clamped to zero, e.g. -3 is stored as 0.
     */
    public void setRegistrosGenerados(int registrosGenerados) {
        this.registrosGenerados = Math.max(0, registrosGenerados);
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = safe(detalle);
    }

    /**
     * Mutates this record and returns it for chaining. Backslashes become forward slashes in both
     * parts: prefix "Audio\lote" with path "a.txt" gives "Audio/lote/a.txt", and with an empty
     * path just "Audio/lote". An empty prefix returns early and leaves the stored path untouched.
     */
    public DetalleProcesamientoArchivo conPrefijoRuta(String prefijo) {
        String p = safe(prefijo).replace('\\', '/');
        String actual = safe(rutaRelativa).replace('\\', '/');

        if (p.isEmpty()) {
            return this;
        }

        rutaRelativa = actual.isEmpty() ? p : p + "/" + actual;
        return this;
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
