/*
 * Plain holder for one contact's record counts, split into general and other sources, plus first
 * and last timestamps. Setters trim strings (null becomes empty) and clamp counts at zero. Dates
 * are stored as given, including null. registros is not derived from or checked against general
 * plus otrasFuentes.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

public final class ResultadoContactoEntidad360 {
    private String clave = "";
    private String visible = "";
    private long registros;
    private long general;
    private long otrasFuentes;
    private LocalDateTime primera;
    private LocalDateTime ultima;

    public String getClave() {
        return clave;
    }

    public void setClave(String v) {
        clave = limpiar(v);
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String v) {
        visible = limpiar(v);
    }

    public long getRegistros() {
        return registros;
    }

    public void setRegistros(long v) {
        registros = Math.max(0L, v);
    }

    public long getGeneral() {
        return general;
    }

    public void setGeneral(long v) {
        general = Math.max(0L, v);
    }

    public long getOtrasFuentes() {
        return otrasFuentes;
    }

    public void setOtrasFuentes(long v) {
        otrasFuentes = Math.max(0L, v);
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

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
