/*
 * Immutable description of one map a CGI capture can be sent to: a display name, a type, a
 * subscriber-filter description, the map panel and the event currently shown. The constructor
 * trims text and substitutes defaults for blank values, so the getters never return null or blank
 * strings, while the panel and event may be null.
 */
package Vista_Previa.model;

import Vista_Previa.map.MapaPreviewPanel;

/**
 * Mapa disponible como objetivo para capturar CGI desde la previsualización.
 */
public final class ObjetivoCapturaMapa {

    private final String nombreMapa;
    private final String tipoMapa;
    private final String descripcionFiltro;
    private final MapaPreviewPanel mapaPanel;
    private final PoligonoCoberturaVP eventoActual;

    public ObjetivoCapturaMapa(String nombreMapa,
            String tipoMapa,
            String descripcionFiltro,
            MapaPreviewPanel mapaPanel,
            PoligonoCoberturaVP eventoActual) {
        // Null, empty or whitespace-only names become "Mapa"; the same rule applies to the type.
        this.nombreMapa = safe(nombreMapa).isEmpty() ? "Mapa" : safe(nombreMapa);
        this.tipoMapa = safe(tipoMapa).isEmpty() ? "Mapa" : safe(tipoMapa);
        this.descripcionFiltro = safe(descripcionFiltro).isEmpty() ? "Todos los abonados" : safe(descripcionFiltro);
        this.mapaPanel = mapaPanel;
        this.eventoActual = eventoActual;
    }

    public String getNombreMapa() {
        return nombreMapa;
    }

    public String getTipoMapa() {
        return tipoMapa;
    }

    public String getDescripcionFiltro() {
        return descripcionFiltro;
    }

    public MapaPreviewPanel getMapaPanel() {
        return mapaPanel;
    }

    public PoligonoCoberturaVP getEventoActual() {
        return eventoActual;
    }

    /**
     * True only when the event, its context and the wrapped cell event are all present; a polygon
     * without context counts as no current event.
     */
    public boolean tieneEventoActual() {
        return eventoActual != null
                && eventoActual.getContextoEvento() != null
                && eventoActual.getContextoEvento().getEvento() != null;
    }

    @Override
    public String toString() {
        return nombreMapa + " · " + descripcionFiltro;
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
