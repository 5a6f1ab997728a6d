/*
 * Summarizes one Otras Fuentes import for the analytic context. The constructor clamps the id and
 * every count or order to zero or more and trims text, with null becoming "". It also derives a
 * visible code and a record range label for display.
 */
package Modelo.Analisis;

/**
 * Resumen legible de una importación de Otras Fuentes usada en el contexto
 * analítico.
 */
public final class FuenteOriginalContextualAnalitica {
    private final long idFuente;
    private final String codigoVisible;
    private final String nombreArchivo;
    private final String formatoOrigen;
    private final String criterio;
    private final String valorConsultado;
    private final String fechaImportacion;
    private final String hashSha256;
    private final long registrosContexto;
    private final long ordenMinimo;
    private final long ordenMaximo;
    private final long registrosFuente;

    public FuenteOriginalContextualAnalitica(long idFuente, String nombreArchivo,
            String formatoOrigen, String criterio, String valorConsultado,
            String fechaImportacion, String hashSha256, long registrosContexto,
            long ordenMinimo, long ordenMaximo, long registrosFuente) {
        this.idFuente = Math.max(0L, idFuente);
        // A positive id 7 gives "OF-7"; an id of 0 or less is clamped to 0 and gives "OF-?".
        this.codigoVisible = this.idFuente > 0L ? "OF-" + this.idFuente : "OF-?";
        this.nombreArchivo = safe(nombreArchivo);
        this.formatoOrigen = safe(formatoOrigen);
        this.criterio = safe(criterio);
        this.valorConsultado = safe(valorConsultado);
        this.fechaImportacion = safe(fechaImportacion);
        this.hashSha256 = safe(hashSha256);
        this.registrosContexto = Math.max(0L, registrosContexto);
        this.ordenMinimo = Math.max(0L, ordenMinimo);
        this.ordenMaximo = Math.max(0L, ordenMaximo);
        this.registrosFuente = Math.max(0L, registrosFuente);
    }

    public long getIdFuente() { return idFuente; }
    public String getCodigoVisible() { return codigoVisible; }
    public String getNombreArchivo() { return nombreArchivo; }
    public String getFormatoOrigen() { return formatoOrigen; }
    public String getCriterio() { return criterio; }
    public String getValorConsultado() { return valorConsultado; }
    public String getFechaImportacion() { return fechaImportacion; }
    public String getHashSha256() { return hashSha256; }
    public long getRegistrosContexto() { return registrosContexto; }
    public long getOrdenMinimo() { return ordenMinimo; }
    public long getOrdenMaximo() { return ordenMaximo; }
    public long getRegistrosFuente() { return registrosFuente; }

    /**
     * Both orders 0 give an em dash. Equal orders of 5 give "Reg. 5". Orders 3 and 8 give "Reg.
     * 3–8". Orders 0 and 5 give "Reg. 0–5", because only the case where both are zero is treated
     * as empty.
     */
    public String getRangoVisible() {
        if (ordenMinimo <= 0L && ordenMaximo <= 0L) return "—";
        if (ordenMinimo == ordenMaximo) return "Reg. " + ordenMinimo;
        return "Reg. " + ordenMinimo + "–" + ordenMaximo;
    }

    private static String safe(String s) { return s == null ? "" : s.trim(); }
}
