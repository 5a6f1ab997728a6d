/*
 * Holds the relational results as five lists (direct relations, contacts per subscriber, common
 * contacts, exclusive contacts and links) plus one relational matrix. Each list setter clears its
 * list and copies the given elements, treating null as empty. Getters hand out read-only views
 * over the live lists. Common and exclusive contacts share one element type, so the setter that is
 * called decides which list an item lands in.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resultados materializados de relaciones, contactos, nexos y matriz relacional.
 */
public class ResultadoAnalisisRelacional {
    private final List<ResultadoRelacionDirectaAnalitica> relacionesDirectas =
            new ArrayList<>();
    private final List<ResultadoContactoPorAbonadoAnalitico> contactosPorAbonado =
            new ArrayList<>();
    private final List<ResultadoContactoEntidadAnalitica> contactosComunes =
            new ArrayList<>();
    private final List<ResultadoContactoEntidadAnalitica> contactosExclusivos =
            new ArrayList<>();
    private final List<ResultadoNexoAnalitico> nexos = new ArrayList<>();
    /**
     * Starts as a matrix built from an empty list, so getMatriz never returns null before a matrix
     * is set.
     */
    private ResultadoMatrizRelacional matriz = new ResultadoMatrizRelacional(new ArrayList<>());

    public void setRelacionesDirectas(List<ResultadoRelacionDirectaAnalitica> values) {
        relacionesDirectas.clear();
        if (values != null) {
            relacionesDirectas.addAll(values);
        }
    }

    public List<ResultadoRelacionDirectaAnalitica> getRelacionesDirectas() {
        return Collections.unmodifiableList(relacionesDirectas);
    }

    public void setContactosPorAbonado(List<ResultadoContactoPorAbonadoAnalitico> values) {
        contactosPorAbonado.clear();
        if (values != null) {
            contactosPorAbonado.addAll(values);
        }
    }

    public List<ResultadoContactoPorAbonadoAnalitico> getContactosPorAbonado() {
        return Collections.unmodifiableList(contactosPorAbonado);
    }

    /**
     * Replaces only the common list; the exclusive list is independent and is set through its own
     * setter.
     */
    public void setContactosComunes(List<ResultadoContactoEntidadAnalitica> values) {
        contactosComunes.clear();
        if (values != null) {
            contactosComunes.addAll(values);
        }
    }

    public List<ResultadoContactoEntidadAnalitica> getContactosComunes() {
        return Collections.unmodifiableList(contactosComunes);
    }

    public void setContactosExclusivos(List<ResultadoContactoEntidadAnalitica> values) {
        contactosExclusivos.clear();
        if (values != null) {
            contactosExclusivos.addAll(values);
        }
    }

    public List<ResultadoContactoEntidadAnalitica> getContactosExclusivos() {
        return Collections.unmodifiableList(contactosExclusivos);
    }

    public void setNexos(List<ResultadoNexoAnalitico> values) {
        nexos.clear();
        if (values != null) {
            nexos.addAll(values);
        }
    }

    public List<ResultadoNexoAnalitico> getNexos() {
        return Collections.unmodifiableList(nexos);
    }

    public ResultadoMatrizRelacional getMatriz() { return matriz; }

    /**
     * Null falls back to a matrix over a new empty list rather than storing null. A given matrix
     * is kept by reference.
     */
    public void setMatriz(ResultadoMatrizRelacional matriz) {
        this.matriz = matriz == null ? new ResultadoMatrizRelacional(new ArrayList<>()) : matriz;
    }
}
