/*
 * Immutable snapshot of a spreadsheet import's progress: file and sheet names, the current Excel
 * row, the row range, and counts of processed, total, valid and skipped rows. The constructor
 * trims the names and clamps every number at zero. It computes the percentage once from the
 * clamped processed and total counts, so getPorcentaje returns a stored value.
 */
package Modelo;

public class ProgresoImportacionUniversal {

    private final String nombreArchivo;
    private final String nombreHoja;
    /**
     * The current row and the start and end rows are stored independently; the constructor does
     * not check that the current row lies in the range or that the start precedes the end.
     */
    private final int filaExcelActual;
    private final int filaInicio;
    private final int filaFin;
    private final int filasProcesadas;
    private final int filasTotales;
    private final int filasValidas;
    private final int filasOmitidas;
    private final int porcentaje;

    public ProgresoImportacionUniversal(
            String nombreArchivo,
            String nombreHoja,
            int filaExcelActual,
            int filaInicio,
            int filaFin,
            int filasProcesadas,
            int filasTotales,
            int filasValidas,
            int filasOmitidas) {

        this.nombreArchivo = safe(nombreArchivo);
        this.nombreHoja = safe(nombreHoja);
        this.filaExcelActual = Math.max(0, filaExcelActual);
        this.filaInicio = Math.max(0, filaInicio);
        this.filaFin = Math.max(0, filaFin);
        this.filasProcesadas = Math.max(0, filasProcesadas);
        this.filasTotales = Math.max(0, filasTotales);
        this.filasValidas = Math.max(0, filasValidas);
        this.filasOmitidas = Math.max(0, filasOmitidas);
        // Uses the already-clamped fields, so a negative argument contributes 0 to the percentage
        // rather than a negative value.
        this.porcentaje = calcularPorcentaje(this.filasProcesadas, this.filasTotales);
    }

    private int calcularPorcentaje(int procesadas, int total) {
        // A zero total means 0 percent, which avoids division by zero.
        if (total <= 0) {
            return 0;
        }
        // procesadas * 100.0 is computed as a double, so the int product cannot overflow. Example:
        // 250 of 1000 gives 25.0, so 25; 1 of 3 gives 33.33, so 33; 1200 of 1000 is capped at 100.
        long valor = Math.round((procesadas * 100.0) / total);
        return (int) Math.max(0, Math.min(100, valor));
    }

    public String getNombreArchivo() {
        return nombreArchivo;
    }

    public String getNombreHoja() {
        return nombreHoja;
    }

    public int getFilaExcelActual() {
        return filaExcelActual;
    }

    public int getFilaInicio() {
        return filaInicio;
    }

    public int getFilaFin() {
        return filaFin;
    }

    public int getFilasProcesadas() {
        return filasProcesadas;
    }

    public int getFilasTotales() {
        return filasTotales;
    }

    public int getFilasValidas() {
        return filasValidas;
    }

    public int getFilasOmitidas() {
        return filasOmitidas;
    }

    public int getPorcentaje() {
        return porcentaje;
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
