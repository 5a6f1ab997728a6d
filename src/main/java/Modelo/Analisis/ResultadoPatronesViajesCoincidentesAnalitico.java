/*
 * Holds the result of a coincident-trip pattern search: how many coincidences were considered, the
 * minimum repetitions used, and the patterns found.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoPatronesViajesCoincidentesAnalitico {
    private int coincidenciasConsideradas;
    private int minimoRepeticiones;
    private final List<ResultadoPatronViajesCoincidentesAnalitico> patrones = new ArrayList<>();

    public int getCoincidenciasConsideradas() { return coincidenciasConsideradas; }
    public void setCoincidenciasConsideradas(int valor) { coincidenciasConsideradas = Math.max(0, valor); }
    public int getMinimoRepeticiones() { return minimoRepeticiones; }
    /**
     * Floors the value at 2, so 0 or 1 is stored as 2 and 5 stays 5.
     */
    public void setMinimoRepeticiones(int valor) { minimoRepeticiones = Math.max(2, valor); }
    public List<ResultadoPatronViajesCoincidentesAnalitico> getPatrones() { return Collections.unmodifiableList(patrones); }
    /**
     * Replaces the whole list, and null leaves it empty.
     */
    public void setPatrones(List<ResultadoPatronViajesCoincidentesAnalitico> valores) {
        patrones.clear();
        if (valores != null) {
            patrones.addAll(valores);
        }
    }
}
