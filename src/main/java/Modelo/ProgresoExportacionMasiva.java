/*
 * Immutable snapshot of bulk export progress: records processed out of a total, the current part
 * and estimated parts, and a stage with a detail text. The constructor clamps the numbers at zero
 * and trims the text, turning null into "". getPorcentaje derives the percentage on each call.
 */
package Modelo;

public final class ProgresoExportacionMasiva {

    private final long procesados;
    private final long total;
    private final int parteActual;
    private final int partesEstimadas;
    private final String etapa;
    private final String detalle;

    public ProgresoExportacionMasiva(
            long procesados,
            long total,
            int parteActual,
            int partesEstimadas,
            String etapa,
            String detalle) {
        this.procesados = Math.max(0L, procesados);
        this.total = Math.max(0L, total);
        this.parteActual = Math.max(0, parteActual);
        this.partesEstimadas = Math.max(0, partesEstimadas);
        this.etapa = etapa == null ? "" : etapa.trim();
        this.detalle = detalle == null ? "" : detalle.trim();
    }

    public long getProcesados() {
        return procesados;
    }

    public long getTotal() {
        return total;
    }

    public int getParteActual() {
        return parteActual;
    }

    public int getPartesEstimadas() {
        return partesEstimadas;
    }

    public String getEtapa() {
        return etapa;
    }

    public String getDetalle() {
        return detalle;
    }

    public int getPorcentaje() {
        // A zero total, which a negative total also becomes in the constructor, returns 0 instead
        // of dividing by zero.
        if (total <= 0L) {
            return 0;
        }
        // Example: 1 of 3 gives 33.33, rounded to 33; 2 of 3 gives 66.67, rounded to 67. The clamp
        // keeps the result at 100 when procesados exceeds total, as with 150 of 100.
        long valor = Math.round((procesados * 100.0) / total);
        return (int) Math.max(0L, Math.min(100L, valor));
    }
}
