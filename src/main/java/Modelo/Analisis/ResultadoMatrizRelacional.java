/*
 * Builds a square matrix per relational metric over a fixed list of entities taken once in the
 * constructor. Entity ids map to row and column positions through indicePorId, and a metric's
 * matrix is created lazily the first time it is enabled or written. Symmetric metrics are written
 * to both cells of a pair, directional ones to the origin-to-destination cell only. Reads go by
 * position rather than by id and return null for the diagonal, for positions out of range and for
 * metrics never enabled.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Representa el resultado de un análisis matricial para una selección de
 * entidades.
 *
 * <p>La clase encapsula la lista de entidades seleccionadas y los valores
 * numéricos calculados entre cada par, una matriz por cada
 * {@link MetricaMatrizRelacional} habilitada.</p>
 */
public class ResultadoMatrizRelacional {

    private final List<Long> idsEntidades = new ArrayList<>();
    private final List<String> etiquetasEntidades = new ArrayList<>();
    /**
     * Maps each accepted subscriber id to its position, which is the same index used in
     * idsEntidades, etiquetasEntidades and both axes of every matrix.
     */
    private final LinkedHashMap<Long, Integer> indicePorId = new LinkedHashMap<>();
    private final EnumMap<MetricaMatrizRelacional, int[][]> matrices =
            new EnumMap<>(MetricaMatrizRelacional.class);

    /**
     * Skips null entities, ids of zero or less, and repeated ids (only the first occurrence is
     * kept). For example ids 7, 0, 9, 7 give positions 7→0 and 9→1 and a size of 2.
     */
    public ResultadoMatrizRelacional(List<EntidadAnalitica> entidades) {
        if (entidades != null) {
            for (EntidadAnalitica entidad : entidades) {
                if (entidad == null || entidad.getIdAbonado() <= 0L) {
                    continue;
                }
                if (indicePorId.containsKey(entidad.getIdAbonado())) {
                    continue;
                }

                int indice = idsEntidades.size();
                idsEntidades.add(entidad.getIdAbonado());
                etiquetasEntidades.add(entidad.getEtiquetaVisible());
                indicePorId.put(entidad.getIdAbonado(), indice);
            }
        }
    }

    public List<Long> getIdsEntidades() {
        return Collections.unmodifiableList(idsEntidades);
    }

    public List<String> getEtiquetasEntidades() {
        return Collections.unmodifiableList(etiquetasEntidades);
    }

    public int getCantidadEntidades() {
        return idsEntidades.size();
    }

    public boolean isMetricaDisponible(MetricaMatrizRelacional metrica) {
        return metrica != null && matrices.containsKey(metrica);
    }

    public void habilitarMetrica(MetricaMatrizRelacional metrica) {
        if (metrica == null || matrices.containsKey(metrica)) {
            return;
        }
        // The matrix is sized to the entity count fixed by the constructor, so every index in
        // indicePorId fits inside it.
        matrices.put(metrica, new int[getCantidadEntidades()][getCantidadEntidades()]);
    }

    /**
     * Asigna el valor en ambos sentidos del par. Las métricas direccionales
     * se delegan a setValorDireccional.
     */
    public void setValor(MetricaMatrizRelacional metrica, long idA, long idB, int valor) {
        if (metrica == null) {
            return;
        }
        if (metrica.isDireccional()) {
            setValorDireccional(metrica, idA, idB, valor);
            return;
        }
        // The metric is enabled before the ids are checked, so a write with unknown ids still
        // makes isMetricaDisponible true with an all-zero matrix.
        habilitarMetrica(metrica);
        Integer a = indicePorId.get(idA);
        Integer b = indicePorId.get(idB);
        if (a == null || b == null) {
            return;
        }
        // Negative values are stored as zero, and the same value goes to [a][b] and [b][a], e.g.
        // setValor(m, 7, 9, 4) sets both cells (0,1) and (1,0) to 4.
        int seguro = Math.max(0, valor);
        matrices.get(metrica)[a][b] = seguro;
        matrices.get(metrica)[b][a] = seguro;
    }

    public void setValorDireccional(MetricaMatrizRelacional metrica, long idOrigen, long idDestino, int valor) {
        if (metrica == null) {
            return;
        }
        habilitarMetrica(metrica);
        Integer origen = indicePorId.get(idOrigen);
        Integer destino = indicePorId.get(idDestino);
        if (origen == null || destino == null) {
            return;
        }
        // Only the origin row and destination column cell is written, so [destino][origen] keeps
        // its own value.
        matrices.get(metrica)[origen][destino] = Math.max(0, valor);
    }

    /**
     * Takes matrix positions, not subscriber ids; use the order of getIdsEntidades to translate.
     */
    public Integer getValor(MetricaMatrizRelacional metrica, int fila, int columna) {
        int[][] matriz = matrices.get(metrica);
        if (matriz == null || fila < 0 || columna < 0 || fila >= matriz.length || columna >= matriz.length) {
            return null;
        }
        // La diagonal no tiene valor.
        if (fila == columna) {
            return null;
        }
        return matriz[fila][columna];
    }

    public Map<MetricaMatrizRelacional, int[][]> getMatricesDisponibles() {
        // The map is read-only, but the arrays it holds are the same ones setValor writes to.
        return Collections.unmodifiableMap(matrices);
    }
}
