/*
 * Holds one unified finding: free-text category and type, entities, description, criteria, a
 * first/last time window and a capped evidence sample. Setters trim text and map null to empty.
 * Two display helpers turn the window and the evidence into short strings, showing an em dash when
 * there is nothing to display.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoHallazgoUnificado {

    private String id = "";
    private String categoria = "";
    private String tipo = "";
    private String entidades = "";
    private String descripcion = "";
    private String criterios = "";
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String v) { id = limpiar(v); }
    public String getCategoria() { return categoria; }
    public void setCategoria(String v) { categoria = limpiar(v); }
    public String getTipo() { return tipo; }
    public void setTipo(String v) { tipo = limpiar(v); }
    public String getEntidades() { return entidades; }
    public void setEntidades(String v) { entidades = limpiar(v); }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String v) { descripcion = limpiar(v); }
    public String getCriterios() { return criterios; }
    public void setCriterios(String v) { criterios = limpiar(v); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime v) { primera = v; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime v) { ultima = v; }

    /**
     * The cap comes with each call: null references are skipped, nothing is added once maximo
     * items are held, and a negative maximo acts as zero.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico r, int maximo) {
        if (r != null && evidenciasMuestra.size() < Math.max(0, maximo)) evidenciasMuestra.add(r);
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    public String getEvidenciasVisible() {
        return evidenciasVisibles(evidenciasMuestra);
    }

    /**
     * Both times null gives "—". When one is missing, or both are equal, the single known time is
     * shown in LocalDateTime's text form. Otherwise the result is "first — last".
     */
    public String getPeriodoVisible() {
        if (primera == null && ultima == null) return "—";
        if (primera == null) return String.valueOf(ultima);
        if (ultima == null || primera.equals(ultima)) return String.valueOf(primera);
        return primera + " — " + ultima;
    }

    /**
     * Shows at most the first two keys and counts the rest: five references give "k1 | k2 (+3)",
     * two give "k1 | k2", one gives "k1", and none give "—".
     */
    private static String evidenciasVisibles(List<ReferenciaRegistroAnalitico> refs) {
        if (refs == null || refs.isEmpty()) return "—";
        String primeraClave = claveVisible(refs.get(0));
        if (refs.size() == 1) return primeraClave;
        String segundaClave = claveVisible(refs.get(1));
        if (refs.size() == 2) return primeraClave + " | " + segundaClave;
        return primeraClave + " | " + segundaClave + " (+" + (refs.size() - 2) + ")";
    }

    /**
     * Prefers the trimmed traceability key. Without one, it gives "GENERAL:id_evento=<id>" when
     * there is an event id, then "OTRAS:id_fuente=<f>/id_registro=<r>" when both other-source ids
     * exist, and "—" otherwise.
     */
    private static String claveVisible(ReferenciaRegistroAnalitico ref) {
        if (ref == null) return "—";
        String clave = limpiar(ref.getClaveTrazabilidad());
        if (!clave.isEmpty()) return clave;
        if (ref.getIdEvento() != null) return "GENERAL:id_evento=" + ref.getIdEvento();
        if (ref.getIdFuenteOtra() != null && ref.getIdRegistroOtraFuente() != null) {
            return "OTRAS:id_fuente=" + ref.getIdFuenteOtra() + "/id_registro=" + ref.getIdRegistroOtraFuente();
        }
        return "—";
    }

    private static String limpiar(String v) { return v == null ? "" : v.trim(); }
}
