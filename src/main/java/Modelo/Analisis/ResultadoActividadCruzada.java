/*
 * Holds the output of the cross-activity analysis: three lists of individual findings and per-pair
 * lookup maps with counts and temporal-coincidence event ids. Each setter replaces the stored
 * contents by copying from its argument, and null clears it. Each getter hands out a read-only
 * view, or a 0 or empty-set default when a pair is missing. Pair keys come from claveParSimetrica
 * (order-independent) or claveParDireccional (order-sensitive). The stored keys must use those
 * exact formats for the id-based getters to find them.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resultado del análisis cruzado.
 *
 * Contiene las listas de coincidencias, sucesiones y alternancias, y los conteos por par de entidades.
 */
public class ResultadoActividadCruzada {

    /**
     * The three lists keep the order the caller passed in; none of them is sorted or deduplicated
     * here.
     */
    private final List<ResultadoCoincidenciaAnalitica> coincidenciasEspacioTemporales = new ArrayList<ResultadoCoincidenciaAnalitica>();
    private final List<ResultadoSucesionAnalitica> sucesiones = new ArrayList<ResultadoSucesionAnalitica>();
    private final List<ResultadoAlternanciaAnalitica> alternancias = new ArrayList<ResultadoAlternanciaAnalitica>();

    /**
     * Keyed by claveParSimetrica strings and read through getCoincidenciasTemporales(idA, idB).
     */
    private final LinkedHashMap<String, Integer> coincidenciasTemporalesPorPar = new LinkedHashMap<String, Integer>();
    private final LinkedHashMap<String, Integer> coincidenciasEspacioTemporalesPorPar = new LinkedHashMap<String, Integer>();
    /**
     * Keyed by claveParDireccional strings, so the count for A before B is stored apart from the
     * count for B before A.
     */
    private final LinkedHashMap<String, Integer> sucesionesDireccionalesPorPar = new LinkedHashMap<String, Integer>();

    /**
     * Ids de los eventos de las coincidencias temporales, por clave de par simétrica.
     */
    private final LinkedHashMap<String, ConjuntoIdsEventos> idsEventosCoincidenciasTemporalesPorPar = new LinkedHashMap<String, ConjuntoIdsEventos>();

    /**
     * Copies the elements into this object's own list, so later changes to the caller's list are
     * not seen here.
     */
    public void setCoincidenciasEspacioTemporales(List<ResultadoCoincidenciaAnalitica> valores) { this.coincidenciasEspacioTemporales.clear(); if (valores != null) { this.coincidenciasEspacioTemporales.addAll(valores); } }
    public List<ResultadoCoincidenciaAnalitica> getCoincidenciasEspacioTemporales() { return Collections.unmodifiableList(coincidenciasEspacioTemporales); }
    public void setSucesiones(List<ResultadoSucesionAnalitica> valores) { this.sucesiones.clear(); if (valores != null) { this.sucesiones.addAll(valores); } }
    public List<ResultadoSucesionAnalitica> getSucesiones() { return Collections.unmodifiableList(sucesiones); }
    public void setAlternancias(List<ResultadoAlternanciaAnalitica> valores) { this.alternancias.clear(); if (valores != null) { this.alternancias.addAll(valores); } }
    public List<ResultadoAlternanciaAnalitica> getAlternancias() { return Collections.unmodifiableList(alternancias); }
    /**
     * Goes through copiarMapa, which drops blank keys and clamps counts to zero or more.
     */
    public void setCoincidenciasTemporalesPorPar(Map<String, Integer> valores) { copiarMapa(coincidenciasTemporalesPorPar, valores); }
    public Map<String, Integer> getCoincidenciasTemporalesPorPar() { return Collections.unmodifiableMap(coincidenciasTemporalesPorPar); }
    public void setCoincidenciasEspacioTemporalesPorPar(Map<String, Integer> valores) { copiarMapa(coincidenciasEspacioTemporalesPorPar, valores); }
    public Map<String, Integer> getCoincidenciasEspacioTemporalesPorPar() { return Collections.unmodifiableMap(coincidenciasEspacioTemporalesPorPar); }
    public void setSucesionesDireccionalesPorPar(Map<String, Integer> valores) { copiarMapa(sucesionesDireccionalesPorPar, valores); }
    public Map<String, Integer> getSucesionesDireccionalesPorPar() { return Collections.unmodifiableMap(sucesionesDireccionalesPorPar); }


    /**
     * Skips null or blank keys but stores the other keys untrimmed. It keeps only positive ids,
     * and a key whose set is null still gets an empty set.
     */
    public void setIdsEventosCoincidenciasTemporalesPorPar(Map<String, ? extends Set<Integer>> valores) {
        idsEventosCoincidenciasTemporalesPorPar.clear();
        if (valores == null) {
            return;
        }
        for (Map.Entry<String, ? extends Set<Integer>> entrada : valores.entrySet()) {
            if (entrada.getKey() == null || entrada.getKey().trim().isEmpty()) {
                continue;
            }
            ConjuntoIdsEventos ids = new ConjuntoIdsEventos();
            if (entrada.getValue() != null) {
                for (Integer id : entrada.getValue()) {
                    if (id != null && id.intValue() > 0) {
                        ids.add(id);
                    }
                }
            }
            idsEventosCoincidenciasTemporalesPorPar.put(entrada.getKey(), ids);
        }
    }

    /**
     * Argument order does not matter: (9, 4) and (4, 9) both look up "4|9". An unknown pair gives
     * an immutable empty set instead of null.
     */
    public Set<Integer> getIdsEventosCoincidenciasTemporales(long idA, long idB) {
        ConjuntoIdsEventos ids = idsEventosCoincidenciasTemporalesPorPar.get(claveParSimetrica(idA, idB));
        return ids == null ? Collections.<Integer>emptySet() : Collections.unmodifiableSet(ids);
    }

    /**
     * Missing pairs count as 0; the symmetric key makes the call independent of argument order.
     */
    public int getCoincidenciasTemporales(long idA, long idB) { return coincidenciasTemporalesPorPar.getOrDefault(claveParSimetrica(idA, idB), 0); }
    public int getCoincidenciasEspacioTemporales(long idA, long idB) { return coincidenciasEspacioTemporalesPorPar.getOrDefault(claveParSimetrica(idA, idB), 0); }
    /**
     * Order-sensitive: (4, 9) reads key "4>9" and never the count stored under "9>4".
     */
    public int getSucesiones(long idPrecedente, long idSiguiente) { return sucesionesDireccionalesPorPar.getOrDefault(claveParDireccional(idPrecedente, idSiguiente), 0); }

    /**
     * Puts the smaller id first, e.g. 12 and 3 both give "3|12", so both orderings share one
     * entry.
     */
    public static String claveParSimetrica(long idA, long idB) { long menor = Math.min(idA, idB); long mayor = Math.max(idA, idB); return menor + "|" + mayor; }
    public static String claveParDireccional(long origen, long destino) { return origen + ">" + destino; }

    /**
     * Clears the destination first, so a null source leaves it empty. Null counts become 0 and
     * negative counts are clamped to 0, e.g. -2 is stored as 0.
     */
    private void copiarMapa(LinkedHashMap<String, Integer> destino, Map<String, Integer> origen) {
        destino.clear();
        if (origen == null) { return; }
        for (Map.Entry<String, Integer> entrada : origen.entrySet()) {
            if (entrada.getKey() != null && !entrada.getKey().trim().isEmpty()) {
                destino.put(entrada.getKey(), Math.max(0, entrada.getValue() == null ? 0 : entrada.getValue().intValue()));
            }
        }
    }
}
