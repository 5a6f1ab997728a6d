/*
 * Describes one edge between two keyed entities. It holds trimmed text fields, record counts
 * clamped at zero, a first and last moment, and a sample of evidence capped at 128 entries.
 * Setters are the only way in, and each normalizes its value, so the strings are never null.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoAristaRedSocial360 {

    /**
     * Both keys and both entity labels start empty and stay non-null, because limpiar turns null
     * into "" and trims everything else.
     */
    private String claveA = "";
    private String claveB = "";
    private String entidadA = "";
    private String entidadB = "";
    /**
     * The three counts are clamped at zero by their setters; no check ties them to one another.
     */
    private long registros;
    private long general;
    private long otrasFuentes;
    /**
     * primera and ultima are stored as given, with no null or ordering check between them.
     */
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();

    public String getClaveA() {
        return claveA;
    }

    public void setClaveA(String v) {
        claveA = limpiar(v);
    }

    public String getClaveB() {
        return claveB;
    }

    public void setClaveB(String v) {
        claveB = limpiar(v);
    }

    public String getEntidadA() {
        return entidadA;
    }

    public void setEntidadA(String v) {
        entidadA = limpiar(v);
    }

    public String getEntidadB() {
        return entidadB;
    }

    public void setEntidadB(String v) {
        entidadB = limpiar(v);
    }

    public long getRegistros() {
        return registros;
    }

    public void setRegistros(long v) {
        registros = Math.max(0, v);
    }

    public long getGeneral() {
        return general;
    }

    public void setGeneral(long v) {
        general = Math.max(0, v);
    }

    public long getOtrasFuentes() {
        return otrasFuentes;
    }

    public void setOtrasFuentes(long v) {
        otrasFuentes = Math.max(0, v);
    }

    public LocalDateTime getPrimera() {
        return primera;
    }

    public void setPrimera(LocalDateTime v) {
        primera = v;
    }

    public LocalDateTime getUltima() {
        return ultima;
    }

    public void setUltima(LocalDateTime v) {
        ultima = v;
    }

    /**
     * Null references are ignored, and once 128 entries are held any further evidence is silently
     * dropped. Insertion order is kept.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico r) {
        if (r != null && evidencias.size() < 128) {
            evidencias.add(r);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidencias() {
        return Collections.unmodifiableList(evidencias);
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
