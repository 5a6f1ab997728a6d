/*
 * Holds one coverage polygon for the map preview: its identity data, a read-only vertex list, an
 * optional KMZ event context and some mutable render state. Both constructors end in the full one.
 * That constructor trims strings, replaces null or blank inputs with defaults and builds a
 * fallback unique key when none is given. Getters that depend on the context return "GENERAL", an
 * empty string or an empty list when there is no context. AgrupadorRepresentacionesMapa reads the
 * footprint and weight fields and writes the count and style fields after construction.
 */
package Vista_Previa.model;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Representa un poligono visible de cobertura.
 */
public final class PoligonoCoberturaVP {

    private final String id;
    private final Integer idEvento;
    private final int ord;
    private final String idCelda;
    private final double lat;
    private final double lon;
    private final FuentePoligonoVP fuente;
    /**
     * The only mutable field among the constructor values; the constructor and setEstilo both keep
     * it non-null.
     */
    private EstiloPoligonoVP estilo;
    private final List<GeoPosition> puntos;
    private final ContextoEventoKMZ contextoEvento;
    private final String claveUnica;

    /**
     * KML color text and display name, replaced through setters that trim but do not validate.
     */
    private String colorKml;
    private String nombreColor;

    private double azimutHuellaRender;
    private double radioKmHuellaRender;
    private double aperturaHuellaRender;
    private boolean huellaTecnicaRenderConfigurada;
    private int pesoFrecuenciaRender;
    private int cantidadAparicionesHuella;

    /**
     * Constructor de compatibilidad.
     *
     * Sin idEvento ni contexto; la clave unica se arma con ORD, ID de celda y coordenadas.
     */
    public PoligonoCoberturaVP(
            String id,
            int ord,
            String idCelda,
            double lat,
            double lon,
            FuentePoligonoVP fuente,
            EstiloPoligonoVP estilo,
            List<GeoPosition> puntos
    ) {
        // Builds a legacy key from ORD, the trimmed cell id and the coordinates. For example, ord
        // 3, idCelda " A1 ", lat -34.6 and lon -58.4 give "LEGACY|3|A1|-34.6|-58.4". This text is
        // never blank, so the fallback key is not built here. safe is static, which lets it be
        // called inside this(...).
        this(
                id,
                null,
                ord,
                idCelda,
                lat,
                lon,
                fuente,
                estilo,
                puntos,
                null,
                "LEGACY|" + ord + "|" + safe(idCelda) + "|" + lat + "|" + lon
        );
    }

    /**
     * Constructor completo.
     *
     * @param id             Identificador interno del poligono.
     * @param idEvento       Identificador real del evento KMZ.
     * @param ord            Dato puntual de la celda.
     * @param idCelda        ID leido desde KMZ/XLSX.
     * @param lat            centro o punto de referencia.
     * @param lon            centro o punto de referencia.
     * @param fuente         origen del poligono.
     * @param estilo         estilo visual.
     * @param puntos         vertices del poligono.
     * @param contextoEvento evento KMZ real.
     * @param claveUnica     clave unica del polígono.
     */
    public PoligonoCoberturaVP(
            String id,
            Integer idEvento,
            int ord,
            String idCelda,
            double lat,
            double lon,
            FuentePoligonoVP fuente,
            EstiloPoligonoVP estilo,
            List<GeoPosition> puntos,
            ContextoEventoKMZ contextoEvento,
            String claveUnica
    ) {
        this.id = safe(id);
        // Zero or negative event ids are stored as null, so getIdEvento returns either null or a
        // positive number.
        this.idEvento = idEvento != null && idEvento > 0 ? idEvento : null;
        this.ord = ord;
        // A null or blank cell id becomes "SIN_ID".
        this.idCelda = safe(idCelda).isEmpty() ? "SIN_ID" : safe(idCelda);
        this.lat = lat;
        this.lon = lon;
        this.fuente = fuente == null ? FuentePoligonoVP.OTRO : fuente;
        this.estilo = estilo == null ? EstiloPoligonoVP.porDefecto() : estilo;
        // Wraps the caller's list in a read-only view rather than copying it, so the vertices
        // cannot be changed through this object. Null or empty input gives an empty list.
        this.puntos = puntos == null || puntos.isEmpty()
                ? Collections.<GeoPosition>emptyList()
                : Collections.unmodifiableList(puntos);
        this.contextoEvento = contextoEvento;
        // Must run after idEvento, ord, idCelda, lat, lon and contextoEvento are assigned, because
        // construirClaveFallback reads them. If moved earlier it would see null and zero values.
        this.claveUnica = safe(claveUnica).isEmpty()
                ? construirClaveFallback()
                : safe(claveUnica);
        this.colorKml = "8000ffff";
        this.nombreColor = "Amarillo";
        this.pesoFrecuenciaRender = 1;
        this.cantidadAparicionesHuella = 1;
        // Stays false until configurarHuellaTecnicaRender receives three finite values.
        this.huellaTecnicaRenderConfigurada = false;
    }

    public String getId() {
        return id;
    }

    public Integer getIdEvento() {
        return idEvento;
    }

    public int getOrd() {
        return ord;
    }

    public String getIdCelda() {
        return idCelda;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public FuentePoligonoVP getFuente() {
        return fuente;
    }

    public EstiloPoligonoVP getEstilo() {
        return estilo;
    }

    public void setEstilo(EstiloPoligonoVP estilo) {
        this.estilo = estilo == null ? EstiloPoligonoVP.porDefecto() : estilo;
    }

    public List<GeoPosition> getPuntos() {
        return puntos;
    }

    public ContextoEventoKMZ getContextoEvento() {
        return contextoEvento;
    }

    public String getClaveUnica() {
        return claveUnica;
    }

    /**
     * Returns "GENERAL" when there is no context; construirClaveFallback and isContextoGeneral
     * both use this value.
     */
    public String getClaveContexto() {
        if (contextoEvento == null) {
            return "GENERAL";
        }

        return contextoEvento.getClaveColor();
    }

    public String getDescripcionContexto() {
        if (contextoEvento == null) {
            return "GENERAL";
        }

        return contextoEvento.getDescripcionAbonado();
    }

    public boolean isSinAsignar() {
        return contextoEvento != null && contextoEvento.isSinAsignar();
    }

    /**
     * The comparison ignores case, so this is true with no context and also when the context's own
     * color key reads "general" in any case.
     */
    public boolean isContextoGeneral() {
        return "GENERAL".equalsIgnoreCase(getClaveContexto());
    }

    public List<String> getAbonadosRelacionados() {
        return contextoEvento == null
                ? Collections.<String>emptyList()
                : contextoEvento.getAbonadosRelacionados();
    }

    /**
     * Returns an empty string when there is no context or the context has no event; otherwise it
     * returns the event's start text, trimmed.
     */
    public String getInicio() {
        EventoCelda evento = contextoEvento == null ? null : contextoEvento.getEvento();

        if (evento == null) {
            return "";
        }

        return safe(evento.getInicio());
    }

    public String getColorKml() {
        return colorKml;
    }

    /**
     * Only values of exactly eight hex digits are parsed by the grouping service; any other text
     * makes it fall back to the style fill.
     */
    public void setColorKml(String colorKml) {
        this.colorKml = safe(colorKml);
    }

    public String getNombreColor() {
        return nombreColor;
    }

    public void setNombreColor(String nombreColor) {
        this.nombreColor = safe(nombreColor);
    }

    public Color getColorVisual() {
        return estilo == null ? Color.GRAY : estilo.getBorde();
    }

    /**
     * Stores nothing unless all three values are finite. With a NaN radius the flag is cleared,
     * the previous numbers stay in the fields, and tieneHuellaTecnicaRender returns false.
     */
    public void configurarHuellaTecnicaRender(double azimut, double radioKm, double apertura) {
        if (!Double.isFinite(azimut) || !Double.isFinite(radioKm) || !Double.isFinite(apertura)) {
            this.huellaTecnicaRenderConfigurada = false;
            return;
        }
        this.azimutHuellaRender = azimut;
        this.radioKmHuellaRender = radioKm;
        this.aperturaHuellaRender = apertura;
        this.huellaTecnicaRenderConfigurada = true;
    }

    public boolean tieneHuellaTecnicaRender() {
        return huellaTecnicaRenderConfigurada;
    }

    public double getAzimutHuellaRender() {
        return azimutHuellaRender;
    }

    public double getRadioKmHuellaRender() {
        return radioKmHuellaRender;
    }

    public double getAperturaHuellaRender() {
        return aperturaHuellaRender;
    }

    /**
     * Clamped to at least 1 on both read and write, so setting 0 or -5 stores and returns 1.
     */
    public int getPesoFrecuenciaRender() {
        return Math.max(1, pesoFrecuenciaRender);
    }

    public void setPesoFrecuenciaRender(int pesoFrecuenciaRender) {
        this.pesoFrecuenciaRender = Math.max(1, pesoFrecuenciaRender);
    }

    public int getCantidadAparicionesHuella() {
        return Math.max(1, cantidadAparicionesHuella);
    }

    public void setCantidadAparicionesHuella(int cantidadAparicionesHuella) {
        this.cantidadAparicionesHuella = Math.max(1, cantidadAparicionesHuella);
    }

    @Override
    public String toString() {
        return "ORD: " + ord
                + " / ID: " + idCelda
                + " / " + getDescripcionContexto();
    }

    /**
     * Example: no event id, no context, ord 5, idCelda "SIN_ID", lat 1.5 and lon 2.0 give
     * "SIN_ID|GENERAL|5|SIN_ID|1.5|2.0".
     */
    private String construirClaveFallback() {
        return String.valueOf(idEvento == null ? "SIN_ID" : idEvento)
                + "|" + getClaveContexto()
                + "|" + ord
                + "|" + idCelda
                + "|" + lat
                + "|" + lon;
    }

    /**
     * Every string input passes through here: null becomes empty and surrounding whitespace is
     * removed.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
