/*
 * Holds an immutable set of match details: counts of compatible points and territories, the
 * strictest match level, a territorial text, a pattern key, minimum and average time gaps in
 * seconds, and the first and last match times. The constructor clamps counts and gaps to zero or
 * more and turns null text into empty strings. Because of that, getResumenVisible can build its
 * summary without null checks.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

public final class DetalleRecorridoCoincidenciaViajeAnalitico {
    private final int puntosCompatibles;
    private final int territoriosCompatibles;
    private final NivelCoincidenciaViajeAnalitico nivelMasEstricto;
    private final String textoTerritorial;
    private final String clavePatron;
    private final long diferenciaMinimaSegundos;
    private final long diferenciaMediaSegundos;
    private final LocalDateTime primeraCoincidencia;
    private final LocalDateTime ultimaCoincidencia;

    public DetalleRecorridoCoincidenciaViajeAnalitico(int puntosCompatibles,
            int territoriosCompatibles,
            NivelCoincidenciaViajeAnalitico nivelMasEstricto,
            String textoTerritorial,
            String clavePatron,
            long diferenciaMinimaSegundos,
            long diferenciaMediaSegundos,
            LocalDateTime primeraCoincidencia,
            LocalDateTime ultimaCoincidencia) {
        // Negative counts become 0. The two dates are stored as given and may be null.
        this.puntosCompatibles = Math.max(0, puntosCompatibles);
        this.territoriosCompatibles = Math.max(0, territoriosCompatibles);
        // A null level becomes NINGUNA.
        this.nivelMasEstricto = nivelMasEstricto == null ? NivelCoincidenciaViajeAnalitico.NINGUNA : nivelMasEstricto;
        this.textoTerritorial = limpiar(textoTerritorial);
        this.clavePatron = limpiar(clavePatron);
        // Negative gaps are clamped to 0 seconds.
        this.diferenciaMinimaSegundos = Math.max(0L, diferenciaMinimaSegundos);
        this.diferenciaMediaSegundos = Math.max(0L, diferenciaMediaSegundos);
        this.primeraCoincidencia = primeraCoincidencia;
        this.ultimaCoincidencia = ultimaCoincidencia;
    }

    public int getPuntosCompatibles() {
        return puntosCompatibles;
    }

    public int getTerritoriosCompatibles() {
        return territoriosCompatibles;
    }

    public NivelCoincidenciaViajeAnalitico getNivelMasEstricto() {
        return nivelMasEstricto;
    }

    public String getTextoTerritorial() {
        return textoTerritorial;
    }

    public String getClavePatron() {
        return clavePatron;
    }

    public long getDiferenciaMinimaSegundos() {
        return diferenciaMinimaSegundos;
    }

    public long getDiferenciaMediaSegundos() {
        return diferenciaMediaSegundos;
    }

    public LocalDateTime getPrimeraCoincidencia() {
        return primeraCoincidencia;
    }

    public LocalDateTime getUltimaCoincidencia() {
        return ultimaCoincidencia;
    }

    /**
     * Joins the non-empty parts with " · ". For example, text "Centro", 3 points and 2 territories
     * give "Centro · 3 puntos compatibles · 2 territorios". Exactly 1 point uses the singular
     * wording.
     */
    public String getResumenVisible() {
        StringBuilder sb = new StringBuilder();
        if (!textoTerritorial.isEmpty()) {
            sb.append(textoTerritorial);
        }
        if (puntosCompatibles > 0) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(puntosCompatibles).append(puntosCompatibles == 1 ? " punto compatible" : " puntos compatibles");
        }
        // A single territory is not mentioned; only counts above 1 are appended.
        if (territoriosCompatibles > 1) {
            sb.append(" · ").append(territoriosCompatibles).append(" territorios");
        }
        // With no text, no points and at most one territory, the fixed text "Coincidencia
        // intermedia" is returned instead of an empty string.
        return sb.length() == 0 ? "Coincidencia intermedia" : sb.toString();
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
