/*
 * Holds square matrices of long values, one per metric, over entities identified by string keys
 * with display labels. Calling setEntidades defines the entities and drops every existing matrix,
 * so metrics must be enabled with habilitar after it. Writes and reads go by position;
 * out-of-range positions and disabled metrics are ignored on write and read as zero. A truncation
 * flag and the total entity count record that the matrix may cover only part of the entities.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class ResultadoMatrizRelacionalUnificada {
    private final List<String> claves = new ArrayList<>();
    private final List<String> etiquetas = new ArrayList<>();
    private final EnumMap<MetricaMatrizRelacional, long[][]> matrices = new EnumMap<>(MetricaMatrizRelacional.class);
    private boolean truncada;
    private long entidadesTotales;

    public void setEntidades(List<String> nuevasClaves, List<String> nuevasEtiquetas) {
        claves.clear();
        etiquetas.clear();
        if (nuevasClaves != null) claves.addAll(nuevasClaves);
        if (nuevasEtiquetas != null) etiquetas.addAll(nuevasEtiquetas);
        while (etiquetas.size() < claves.size()) etiquetas.add(claves.get(etiquetas.size()));
        // Extra labels beyond the number of keys are removed, so both lists always end up the same
        // size.
        if (etiquetas.size() > claves.size()) etiquetas.subList(claves.size(), etiquetas.size()).clear();
        // Matrices are discarded because their size depended on the previous entity list.
        matrices.clear();
    }

    public List<String> getClaves() { return Collections.unmodifiableList(claves); }
    public List<String> getEtiquetas() { return Collections.unmodifiableList(etiquetas); }
    public int size() { return claves.size(); }

    public void habilitar(MetricaMatrizRelacional metrica) {
        if (metrica != null && !matrices.containsKey(metrica)) {
            // The matrix uses the entity count at this moment, so it only fits the entity list set
            // before this call.
            matrices.put(metrica, new long[size()][size()]);
        }
    }

    public void set(MetricaMatrizRelacional metrica, int fila, int columna, long valor) {
        long[][] matriz = matrices.get(metrica);
        if (matriz != null && fila >= 0 && columna >= 0 && fila < size() && columna < size()) {
            // Silently does nothing when the metric is not enabled or a position is out of range;
            // negative values are stored as zero.
            matriz[fila][columna] = Math.max(0L, valor);
        }
    }

    public long get(MetricaMatrizRelacional metrica, int fila, int columna) {
        long[][] matriz = matrices.get(metrica);
        // Returns 0 both for a stored zero and for a disabled metric or bad position; use
        // isDisponible to tell them apart.
        return matriz == null || fila < 0 || columna < 0 || fila >= size() || columna >= size()
                ? 0L
                : matriz[fila][columna];
    }

    public boolean isDisponible(MetricaMatrizRelacional metrica) { return matrices.containsKey(metrica); }
    public Map<MetricaMatrizRelacional, long[][]> getMatrices() { return Collections.unmodifiableMap(matrices); }
    public boolean isTruncada() { return truncada; }
    public void setTruncada(boolean truncada) { this.truncada = truncada; }
    public long getEntidadesTotales() { return entidadesTotales; }
    /**
     * Negative totals are stored as zero.
     */
    public void setEntidadesTotales(long entidadesTotales) { this.entidadesTotales = Math.max(0L, entidadesTotales); }
}
