/*
 * Holds one movement of an entity from one place to another, with counts, first and last times, a
 * distance and a sample of evidence references, and turns them into display text. Setters
 * normalize input as it arrives: text is trimmed with null becoming empty, numbers are clamped at
 * zero, and a null type falls back to the default. As a result, the three text fields are never
 * null.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Transición de movilidad de una entidad entre dos ubicaciones.
 */
public final class ResultadoTransicionMovilidadUnificada {
    private TipoMovilidadAnalitica tipo = TipoMovilidadAnalitica.MICROCAMBIO_CELULAR;
    private String entidad = "";
    private String desde = "";
    private String hacia = "";
    /**
     * Null means the distance could not be worked out and shows as "No determinable"; the setter
     * keeps null and clamps any other value at zero.
     */
    private Double distanciaKm;
    private long ocurrencias;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private double velocidadMinimaMaximaKmh;
    private long intervalosExtensos;
    private long alertasCompatibilidad;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public TipoMovilidadAnalitica getTipo() { return tipo; }
    public void setTipo(TipoMovilidadAnalitica valor) { tipo = valor == null ? TipoMovilidadAnalitica.MICROCAMBIO_CELULAR : valor; }
    public String getEntidad() { return entidad; }
    public void setEntidad(String valor) { entidad = limpiar(valor); }
    public String getDesde() { return desde; }
    public void setDesde(String valor) { desde = limpiar(valor); }
    public String getHacia() { return hacia; }
    public void setHacia(String valor) { hacia = limpiar(valor); }
    public Double getDistanciaKm() { return distanciaKm; }
    public void setDistanciaKm(Double valor) { distanciaKm = valor == null ? null : Math.max(0.0, valor); }
    public long getOcurrencias() { return ocurrencias; }
    public void setOcurrencias(long valor) { ocurrencias = Math.max(0L, valor); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime valor) { primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { ultima = valor; }
    public double getVelocidadMinimaMaximaKmh() { return velocidadMinimaMaximaKmh; }
    public void setVelocidadMinimaMaximaKmh(double valor) { velocidadMinimaMaximaKmh = Math.max(0.0, valor); }
    public long getIntervalosExtensos() { return intervalosExtensos; }
    public void setIntervalosExtensos(long valor) { intervalosExtensos = Math.max(0L, valor); }
    public long getAlertasCompatibilidad() { return alertasCompatibilidad; }
    public void setAlertasCompatibilidad(long valor) { alertasCompatibilidad = Math.max(0L, valor); }

    /**
     * Adds the review marker as soon as at least one compatibility alert is counted: 0 alerts
     * shows the type text alone, and 2 alerts append " · REVISAR compatibilidad".
     */
    public String getTipoVisible() {
        String base = tipo.getTextoVisible();
        return alertasCompatibilidad > 0L ? base + " · REVISAR compatibilidad" : base;
    }

    /**
     * Shows metres below one kilometre and kilometres with one decimal otherwise, and Locale.ROOT
     * keeps a point as the decimal mark: 0.4567 gives "457 m", 12.34 gives "12.3 km". A positive
     * speed appends a rounded lower bound, so 12.34 with 95.6 reads "12.3 km · ≥ 96 km/h"; a zero
     * speed appends nothing.
     */
    public String getDistanciaVisible() {
        if (distanciaKm == null) return "No determinable";
        String base = distanciaKm < 1.0
                ? String.format(Locale.ROOT, "%.0f m", distanciaKm * 1000.0)
                : String.format(Locale.ROOT, "%.1f km", distanciaKm);
        if (velocidadMinimaMaximaKmh > 0.0) {
            base += String.format(Locale.ROOT, " · ≥ %.0f km/h", velocidadMinimaMaximaKmh);
        }
        return base;
    }

    /**
     * Keeps only the first references up to the cap and ignores nulls. The cap is read on each
     * call and a negative one counts as zero, so once the list reaches a later, smaller cap
     * nothing more is added.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && evidenciasMuestra.size() < Math.max(0, maximo)) evidenciasMuestra.add(referencia);
    }
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() { return Collections.unmodifiableList(evidenciasMuestra); }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
