/*
 * Groups the repeated coincident trips of two entities between an origin and a destination
 * territory into one pattern. Each occurrence added through agregarOcurrencia is kept in order and
 * also feeds a set of distinct entity/trip keys. getRepeticiones counts the occurrences and
 * getViajesUnicos counts the distinct trips. Time window and average time differences are set from
 * outside, and the differences are clamped to zero or more.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResultadoPatronViajesCoincidentesAnalitico {
    private String id = "";
    /**
     * Unlike the other fields this one has no default and may be null. getTipoVisible covers that
     * case.
     */
    private TipoPatronViajesCoincidentesAnalitico tipo;
    private String entidadA = "";
    private String entidadB = "";
    private String territorioOrigen = "";
    private String territorioDestino = "";
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private long promedioDiferenciaSalidaSegundos;
    private long promedioDiferenciaLlegadaSegundos;
    private final List<ResultadoCoincidenciaViajeAnalitico> ocurrencias = new ArrayList<>();
    /**
     * Holds keys of the form "entity|trip". The set removes duplicates and keeps the order of
     * insertion.
     */
    private final Set<String> viajesUnicos = new LinkedHashSet<>();

    public String getId() { return id; }
    public void setId(String valor) { id = limpiar(valor); }
    public TipoPatronViajesCoincidentesAnalitico getTipo() { return tipo; }
    public void setTipo(TipoPatronViajesCoincidentesAnalitico valor) { tipo = valor; }
    public String getEntidadA() { return entidadA; }
    public void setEntidadA(String valor) { entidadA = limpiar(valor); }
    public String getEntidadB() { return entidadB; }
    public void setEntidadB(String valor) { entidadB = limpiar(valor); }
    public String getTerritorioOrigen() { return territorioOrigen; }
    public void setTerritorioOrigen(String valor) { territorioOrigen = limpiar(valor); }
    public String getTerritorioDestino() { return territorioDestino; }
    public void setTerritorioDestino(String valor) { territorioDestino = limpiar(valor); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime valor) { primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { ultima = valor; }
    public long getPromedioDiferenciaSalidaSegundos() { return promedioDiferenciaSalidaSegundos; }
    public void setPromedioDiferenciaSalidaSegundos(long valor) { promedioDiferenciaSalidaSegundos = Math.max(0L, valor); }
    public long getPromedioDiferenciaLlegadaSegundos() { return promedioDiferenciaLlegadaSegundos; }
    public void setPromedioDiferenciaLlegadaSegundos(long valor) { promedioDiferenciaLlegadaSegundos = Math.max(0L, valor); }

    /**
     * Null occurrences are skipped. Otherwise every occurrence counts as a repetition, but a trip
     * is recorded as distinct only when its trip id is non-blank after trimming.
     */
    public void agregarOcurrencia(ResultadoCoincidenciaViajeAnalitico ocurrencia) {
        if (ocurrencia == null) {
            return;
        }
        ocurrencias.add(ocurrencia);
        // If A's trip "V1" shows up in two occurrences, key "A|V1" is added once, so there are 2
        // repetitions but 1 distinct trip for that side.
        if (!limpiar(ocurrencia.getViajeA()).isEmpty()) {
            viajesUnicos.add(limpiar(ocurrencia.getEntidadA()) + "|" + limpiar(ocurrencia.getViajeA()));
        }
        if (!limpiar(ocurrencia.getViajeB()).isEmpty()) {
            viajesUnicos.add(limpiar(ocurrencia.getEntidadB()) + "|" + limpiar(ocurrencia.getViajeB()));
        }
    }

    public List<ResultadoCoincidenciaViajeAnalitico> getOcurrencias() {
        return Collections.unmodifiableList(ocurrencias);
    }

    public int getRepeticiones() { return ocurrencias.size(); }
    public int getViajesUnicos() { return viajesUnicos.size(); }
    /**
     * Falls back to a fixed label when no type was set.
     */
    public String getTipoVisible() { return tipo == null ? "Patrón recurrente" : tipo.getTextoVisible(); }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
