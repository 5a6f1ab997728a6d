/*
 * Wraps an ordered list of timeline records. setRegistros replaces the whole content, and null
 * leaves it empty. getRegistros exposes a read-only view of that internal list.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultadoCronologiaAnalitica {
    private final List<RegistroCronologiaAnalitica> registros = new ArrayList<>();

    public void setRegistros(List<RegistroCronologiaAnalitica> valores) {
        registros.clear();
        if (valores != null) {
            registros.addAll(valores);
        }
    }

    public List<RegistroCronologiaAnalitica> getRegistros() {
        return Collections.unmodifiableList(registros);
    }

    public int size() {
        return registros.size();
    }
}
