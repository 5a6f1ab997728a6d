/*
 * Holds one pair of entities compared across eight kinds of relation, all stored as non-negative
 * long counters, together with a capped sample of supporting record references. The setters clamp
 * negatives to zero and trim strings (null becomes ""). The counters can be read one by one or
 * summed through getIndicadoresTotales. Evidence can only be added through agregarEvidencia and is
 * read back through a read-only view.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoNexoMultirrelacionalUnificado {
    private String claveA = "";
    private String claveB = "";
    private String entidadA = "";
    private String entidadB = "";
    private long directas;
    private long contactosComunes;
    private long celdasComunes;
    private long coincidenciasTemporales;
    private long coincidenciasEspacioTemporales;
    private long sucesiones;
    private long identidadesTecnicas;
    private long movilidadCorrelacionada;
    /**
     * Filled only by agregarEvidencia, and its size is limited by the maximo passed on each call.
     */
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getClaveA() { return claveA; }
    public void setClaveA(String clave) { claveA = limpiar(clave); }
    public String getClaveB() { return claveB; }
    public void setClaveB(String clave) { claveB = limpiar(clave); }
    public String getEntidadA() { return entidadA; }
    public void setEntidadA(String entidad) { entidadA = limpiar(entidad); }
    public String getEntidadB() { return entidadB; }
    public void setEntidadB(String entidad) { entidadB = limpiar(entidad); }
    public long getDirectas() { return directas; }
    public void setDirectas(long valor) { directas = Math.max(0L, valor); }
    public long getContactosComunes() { return contactosComunes; }
    public void setContactosComunes(long valor) { contactosComunes = Math.max(0L, valor); }
    public long getCeldasComunes() { return celdasComunes; }
    public void setCeldasComunes(long valor) { celdasComunes = Math.max(0L, valor); }
    public long getCoincidenciasTemporales() { return coincidenciasTemporales; }
    public void setCoincidenciasTemporales(long valor) { coincidenciasTemporales = Math.max(0L, valor); }
    public long getCoincidenciasEspacioTemporales() { return coincidenciasEspacioTemporales; }
    public void setCoincidenciasEspacioTemporales(long valor) { coincidenciasEspacioTemporales = Math.max(0L, valor); }
    public long getSucesiones() { return sucesiones; }
    public void setSucesiones(long valor) { sucesiones = Math.max(0L, valor); }
    public long getIdentidadesTecnicas() { return identidadesTecnicas; }
    public void setIdentidadesTecnicas(long valor) { identidadesTecnicas = Math.max(0L, valor); }
    public long getMovilidadCorrelacionada() { return movilidadCorrelacionada; }
    public void setMovilidadCorrelacionada(long valor) { movilidadCorrelacionada = Math.max(0L, valor); }

    /**
     * Plain sum of all eight counters, for example 2 direct + 3 shared contacts + 1 shared cell
     * with the rest at zero gives 6.
     */
    public long getIndicadoresTotales() {
        return directas + contactosComunes + celdasComunes + coincidenciasTemporales
                + coincidenciasEspacioTemporales + sucesiones + identidadesTecnicas + movilidadCorrelacionada;
    }

    /**
     * Null references are dropped, and so is any call with maximo at or below zero. Otherwise the
     * reference is appended only while the current size is under maximo, so with maximo 3 the
     * fourth call is ignored. The cap is checked against each call's own maximo, so mixing
     * different values gives a limit that depends on call order.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico ref, int maximo) {
        if (ref == null || maximo <= 0 || evidenciasMuestra.size() >= maximo) {
            return;
        }
        evidenciasMuestra.add(ref);
    }

    /**
     * The read-only view reflects later additions but rejects changes made through it.
     */
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
