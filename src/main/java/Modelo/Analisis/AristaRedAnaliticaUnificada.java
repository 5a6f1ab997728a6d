/*
 * Accumulates one link between two nodes. It keeps a count per link type, exact queries per type
 * deduplicated by visible set id, a capped sample of evidence references, and first and last
 * timestamps. setCantidad and sumar ignore null types and values of zero or less. The counts feed
 * getPesoTotal, getTiposVinculo, tieneTipo and the display text. Accessors return read-only views,
 * and the query list is a fresh copy.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vínculo entre dos nodos de la red unificada: cantidades por tipo de vínculo,
 * consultas exactas por tipo, evidencias de muestra y primera/última fecha.
 */
public final class AristaRedAnaliticaUnificada {
    private String claveA = "";
    private String claveB = "";
    private String entidadA = "";
    private String entidadB = "";
    /**
     * EnumMap iterates in enum declaration order, which fixes the order of getCantidades and
     * getTiposVisible.
     */
    private final EnumMap<TipoVinculoRedUnificada, Long> cantidades = new EnumMap<>(TipoVinculoRedUnificada.class);
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();
    /**
     * Per type, a LinkedHashMap keyed by getIdConjuntoVisible keeps one query per set id in
     * first-insertion order.
     */
    private final EnumMap<TipoVinculoRedUnificada, LinkedHashMap<String, ConsultaReferenciasContextualesAnaliticas>> consultasPorTipo
            = new EnumMap<>(TipoVinculoRedUnificada.class);
    private LocalDateTime primera;
    private LocalDateTime ultima;

    public String getClaveA() { return claveA; }
    public void setClaveA(String valor) { claveA = limpiar(valor); }
    public String getClaveB() { return claveB; }
    public void setClaveB(String valor) { claveB = limpiar(valor); }
    public String getEntidadA() { return entidadA; }
    public void setEntidadA(String valor) { entidadA = limpiar(valor); }
    public String getEntidadB() { return entidadB; }
    public void setEntidadB(String valor) { entidadB = limpiar(valor); }
    public String getEntidadesVisible() { return entidadA + " / " + entidadB; }

    /**
     * Replaces the count rather than adding to it; zero or negative values are ignored, so this
     * cannot clear an existing count.
     */
    public void setCantidad(TipoVinculoRedUnificada tipo, long valor) {
        if (tipo == null || valor <= 0) return;
        cantidades.put(tipo, valor);
    }

    /**
     * Adds to any existing count: sumar(t, 3) followed by sumar(t, 2) leaves 5 for t.
     */
    public void sumar(TipoVinculoRedUnificada tipo, long valor) {
        if (tipo == null || valor <= 0) return;
        cantidades.merge(tipo, valor, Long::sum);
    }

    public long getCantidad(TipoVinculoRedUnificada tipo) {
        return tipo == null ? 0 : cantidades.getOrDefault(tipo, 0L);
    }

    public java.util.Map<TipoVinculoRedUnificada, Long> getCantidades() {
        return Collections.unmodifiableMap(cantidades);
    }

    /** Registra la consulta para el tipo; una ya presente con el mismo id de conjunto se conserva. */
    public void agregarConsultaExacta(TipoVinculoRedUnificada tipo, ConsultaReferenciasContextualesAnaliticas consulta) {
        // putIfAbsent keeps the first query stored for an id, so a later query with the same id is
        // dropped.
        if (tipo == null || consulta == null) return;
        consultasPorTipo.computeIfAbsent(tipo, clave -> new LinkedHashMap<>())
                .putIfAbsent(consulta.getIdConjuntoVisible(), consulta);
    }

    public List<ConsultaReferenciasContextualesAnaliticas> getConsultasExactas(TipoVinculoRedUnificada tipo) {
        // A null or unregistered type yields an empty list; otherwise a snapshot copy, so later
        // additions do not appear in it.
        LinkedHashMap<String, ConsultaReferenciasContextualesAnaliticas> consultas = consultasPorTipo.get(tipo);
        return consultas == null
                ? java.util.Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(consultas.values()));
    }

    public int getTiposVinculo() { return cantidades.size(); }

    /**
     * Adds up every type's count, e.g. counts 5 and 2 for two types give a total weight of 7.
     */
    public long getPesoTotal() {
        long total = 0;
        for (Long v : cantidades.values()) total += v == null ? 0 : v;
        return total;
    }

    public boolean tieneTipo(TipoVinculoRedUnificada tipo) {
        return getCantidad(tipo) > 0;
    }

    public void agregarEvidencia(ReferenciaRegistroAnalitico ref, int maximo) {
        // Only the first maximo references are kept and later ones are dropped; the cap is read on
        // each call, so callers should pass the same value.
        if (ref == null || maximo <= 0 || evidenciasMuestra.size() >= maximo) return;
        evidenciasMuestra.add(ref);
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    /**
     * primera and ultima are stored as given; nothing in this class derives or compares them.
     */
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime valor) { primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { ultima = valor; }

    public String getTiposVisible() {
        // With no counts this returns "—"; otherwise entries join as "text (count)" with " · ",
        // e.g. "A (5) · B (2)".
        if (cantidades.isEmpty()) return "—";
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<TipoVinculoRedUnificada, Long> e : cantidades.entrySet()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(e.getKey().getTextoVisible()).append(" (").append(e.getValue()).append(")");
        }
        return sb.toString();
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
