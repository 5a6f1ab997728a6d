/*
 * Holds the findings list; the setter replaces it in place with null meaning empty, and it is read
 * through a read-only view.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hallazgos producidos por el análisis.
 */
public class ResultadoAnalisisHallazgos {
    private final List<ResultadoHallazgoAnalitico> hallazgos = new ArrayList<>();

    public void setHallazgos(List<ResultadoHallazgoAnalitico> values) {
        hallazgos.clear();
        if (values != null) {
            hallazgos.addAll(values);
        }
    }

    public List<ResultadoHallazgoAnalitico> getHallazgos() {
        return Collections.unmodifiableList(hallazgos);
    }

    /**
     * Counts stored entries, including null entries.
     */
    public int size() {
        return hallazgos.size();
    }
}
