/*
 * Freezes the result of a coincident-trip search together with the normalised parameters that
 * produced it. The constructor clamps each setting into a usable range and defaults the
 * territorial level to LOCALIDAD when none is given. It trims the visible scope text and copies
 * both result lists into read-only lists, with null becoming empty. All fields are final, and the
 * getters return the stored values. getNivelTerritorialVisible can rely on the level never being
 * null.
 */
package Modelo.Analisis;

import Modelo.Analisis.ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SnapshotViajesCoincidentesAnalitico {
    /**
     * At least one minute after construction.
     */
    private final int ventanaTemporalMinutos;
    private final NivelTerritorialMaximo nivelTerritorialMaximo;
    private final double proximidadKm;
    private final String alcanceVisible;
    /**
     * Minimum repetitions of a pattern; at least 2.
     */
    private final int repeticionesMinimas;
    private final long paresCandidatos;
    /**
     * Flags that the result lists were cut short, stored as given.
     */
    private final boolean resultadosTruncados;
    private final List<ResultadoCoincidenciaViajeAnalitico> coincidencias;
    private final List<ResultadoPatronViajesCoincidentesAnalitico> patrones;

    public SnapshotViajesCoincidentesAnalitico(int ventanaTemporalMinutos,
                                               NivelTerritorialMaximo nivelTerritorialMaximo,
                                               double proximidadKm,
                                               String alcanceVisible,
                                               int repeticionesMinimas,
                                               long paresCandidatos,
                                               boolean resultadosTruncados,
                                               List<ResultadoCoincidenciaViajeAnalitico> coincidencias,
                                               List<ResultadoPatronViajesCoincidentesAnalitico> patrones) {
        // A window of 0 or a negative value becomes 1 minute.
        this.ventanaTemporalMinutos = Math.max(1, ventanaTemporalMinutos);
        this.nivelTerritorialMaximo = nivelTerritorialMaximo == null
            ? NivelTerritorialMaximo.LOCALIDAD : nivelTerritorialMaximo;
        // NaN and infinities become 0.0, and negatives are raised to 0.0, so -2.5 gives 0.0 while
        // 1.5 stays 1.5.
        this.proximidadKm = Double.isFinite(proximidadKm) ? Math.max(0.0, proximidadKm) : 0.0;
        this.alcanceVisible = limpiar(alcanceVisible);
        // Values of 1 or less become 2, so a pattern always needs at least two repetitions.
        this.repeticionesMinimas = Math.max(2, repeticionesMinimas);
        // Negative candidate-pair counts are stored as 0.
        this.paresCandidatos = Math.max(0L, paresCandidatos);
        this.resultadosTruncados = resultadosTruncados;
        // Each list is copied before being wrapped, so changes to the caller's list afterwards are
        // not seen here.
        this.coincidencias = coincidencias == null
            ? Collections.<ResultadoCoincidenciaViajeAnalitico>emptyList()
            : Collections.unmodifiableList(new ArrayList<ResultadoCoincidenciaViajeAnalitico>(coincidencias));
        this.patrones = patrones == null
            ? Collections.<ResultadoPatronViajesCoincidentesAnalitico>emptyList()
            : Collections.unmodifiableList(new ArrayList<ResultadoPatronViajesCoincidentesAnalitico>(patrones));
    }

    public int getVentanaTemporalMinutos() {
        return ventanaTemporalMinutos;
    }

    public NivelTerritorialMaximo getNivelTerritorialMaximo() {
        return nivelTerritorialMaximo;
    }

    public double getProximidadKm() {
        return proximidadKm;
    }

    public String getAlcanceVisible() {
        return alcanceVisible;
    }

    public int getRepeticionesMinimas() {
        return repeticionesMinimas;
    }

    public long getParesCandidatos() {
        return paresCandidatos;
    }

    public boolean isResultadosTruncados() {
        return resultadosTruncados;
    }

    public List<ResultadoCoincidenciaViajeAnalitico> getCoincidencias() {
        return coincidencias;
    }

    public List<ResultadoPatronViajesCoincidentesAnalitico> getPatrones() {
        return patrones;
    }

    /**
     * Delegates to the stored level, which the constructor guarantees is non-null.
     */
    public String getNivelTerritorialVisible() {
        return nivelTerritorialMaximo.getTextoVisible();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
