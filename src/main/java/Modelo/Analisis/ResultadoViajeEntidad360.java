/*
 * Holds one leg of an entity's movement between two places, with its times, distance, duration in
 * seconds, a lower speed bound, two review flags and up to four evidence references. Integer
 * setters turn negative values into 0. The double setters also turn NaN and infinities into 0, so
 * distance and speed are always finite and non-negative.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Tramo de viaje de una entidad entre dos ubicaciones.
 */
public final class ResultadoViajeEntidad360 {
    private String desde = "";
    private String hacia = "";
    private LocalDateTime inicio;
    private LocalDateTime fin;
    private double distanciaKm;
    private long segundos;
    private double velocidadMinimaKmh;
    private boolean intervaloSinObservacion;
    private boolean revisarCompatibilidad;
    /**
     * Exposed only as a read-only view, so additions must go through agregarEvidencia and its cap.
     */
    private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();

    public String getDesde() { return desde; }
    public void setDesde(String valor) { desde = limpiar(valor); }
    public String getHacia() { return hacia; }
    public void setHacia(String valor) { hacia = limpiar(valor); }
    public LocalDateTime getInicio() { return inicio; }
    public void setInicio(LocalDateTime valor) { inicio = valor; }
    public LocalDateTime getFin() { return fin; }
    public void setFin(LocalDateTime valor) { fin = valor; }
    public double getDistanciaKm() { return distanciaKm; }
    public void setDistanciaKm(double valor) { distanciaKm = Double.isFinite(valor) ? Math.max(0.0, valor) : 0.0; }
    public long getSegundos() { return segundos; }
    public void setSegundos(long valor) { segundos = Math.max(0L, valor); }
    public double getVelocidadMinimaKmh() { return velocidadMinimaKmh; }
    public void setVelocidadMinimaKmh(double valor) { velocidadMinimaKmh = Double.isFinite(valor) ? Math.max(0.0, valor) : 0.0; }
    public boolean isIntervaloSinObservacion() { return intervaloSinObservacion; }
    public void setIntervaloSinObservacion(boolean valor) { intervaloSinObservacion = valor; }
    public boolean isRevisarCompatibilidad() { return revisarCompatibilidad; }
    public void setRevisarCompatibilidad(boolean valor) { revisarCompatibilidad = valor; }

    /**
     * The cap of four is fixed here. Nulls are ignored, and any reference after the fourth is
     * dropped without notice.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia) {
        if (referencia != null && evidencias.size() < 4) evidencias.add(referencia);
    }

    public List<ReferenciaRegistroAnalitico> getEvidencias() { return Collections.unmodifiableList(evidencias); }
    /**
     * Always shows kilometres with one decimal, even below one kilometre, so 0.4 gives "0.4 km".
     * Locale.ROOT keeps the point as separator.
     */
    public String getDistanciaVisible() { return String.format(Locale.ROOT, "%.1f km", distanciaKm); }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
