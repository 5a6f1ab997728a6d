/*
 * Turns a unified technical-identity result, or one page of it, into a rendered image plus the
 * node and edge regions drawn on it. Both public entry points reduce their input to a relational
 * network and meet in dibujar. dibujar rejects empty networks, hands the manual node positions to
 * ContextoPosicionesManualesRed around the render call, and renders with the configuration
 * converted by the same adapter. A null return always means there is nothing to show: no edges
 * passed, or the renderer gave no icon.
 */
package Herramientas;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;

import Servicios.ServicioAdaptadorRedIdentidadTecnicaVisual;
import Servicios.ServicioPaginacionRedIdentidadTecnicaVisual;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Dibuja la Red de Identidades Técnicas con el motor de la red relacional.
 *
 * Las entidades (MSISDN / abonado) y los identificadores técnicos (IMEI, IMSI, IP) se
 * adaptan a una red relacional de dos lados; la vista técnica se traduce a la vista
 * relacional equivalente y las posiciones manuales se aplican durante el dibujo.
 */
public final class GeneradorRedIdentidadTecnicaRelacional {

    /**
     * The rendered icon with the node and edge regions drawn on it, in image coordinates.
     */
    public static final class ResultadoVisual {
        private final ImageIcon icono;
        private final List<RegionNodoRedRelacionalVisual> nodos;
        private final List<RegionAristaRedRelacionalVisual> aristas;

        ResultadoVisual(ImageIcon icono,
                        List<RegionNodoRedRelacionalVisual> nodos,
                        List<RegionAristaRedRelacionalVisual> aristas) {
            this.icono = icono;
            // The region lists are copied and wrapped, so later changes to the renderer's lists do
            // not reach callers, and callers cannot modify them.
            this.nodos = Collections.unmodifiableList(new ArrayList<>(nodos));
            this.aristas = Collections.unmodifiableList(new ArrayList<>(aristas));
        }

        public ImageIcon getIcono() { return icono; }
        public List<RegionNodoRedRelacionalVisual> getNodos() { return nodos; }
        public List<RegionAristaRedRelacionalVisual> getAristas() { return aristas; }
    }

    /**
     * One adapter serves both steps, building the network and converting the configuration, so the
     * two always use the same mapping.
     */
    private final ServicioAdaptadorRedIdentidadTecnicaVisual adaptador =
            new ServicioAdaptadorRedIdentidadTecnicaVisual();

    /**
     * Draws the whole visible network for the filters. Returns null when no link passes them.
     */
    public ResultadoVisual generar(ResultadoIdentidadTecnicaUnificada tecnica,
                                   ConfiguracionRedIdentidadTecnicaVisual configuracion,
                                   Map<String, Point> posicionesManuales,
                                   int ancho,
                                   int alto) {
        // construirVisible applies the configured filters; a null or edgeless result becomes a
        // null return in dibujar.
        return dibujar(adaptador.construirVisible(tecnica, configuracion), configuracion,
                posicionesManuales, ancho, alto);
    }

    /**
     * Draws only the groups of one page. Returns null for a missing or empty page.
     */
    public ResultadoVisual generarPagina(ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina,
                                         ConfiguracionRedIdentidadTecnicaVisual configuracion,
                                         Map<String, Point> posicionesManuales,
                                         int ancho,
                                         int alto) {
        // A null page becomes a null network, which dibujar turns into a null result.
        return dibujar(pagina == null ? null : pagina.getRed(), configuracion,
                posicionesManuales, ancho, alto);
    }

    private ResultadoVisual dibujar(RedRelacionalIntegradaVisual red,
                                    ConfiguracionRedIdentidadTecnicaVisual configuracion,
                                    Map<String, Point> posicionesManuales,
                                    int ancho,
                                    int alto) {
        // A network with nodes but no edges is not drawn at all; at least one edge is required.
        if (red == null || !red.tieneResultados() || red.getAristas().isEmpty()) return null;
        GeneradorGraficosAnalisis.RenderRedRelacionalInteractiva render;
        // Manual positions live on this thread only while drawing, and are cleared even if the
        // drawing throws.
        ContextoPosicionesManualesRed.establecer(posicionesManuales);
        try {
            render = GeneradorGraficosAnalisis.generarRedRelacionalInteractiva(
                    red, adaptador.adaptarConfiguracion(configuracion), ancho, alto);
        } finally {
            // Clearing in finally keeps manual positions from one drawing from leaking into the
            // next, even when rendering throws.
            ContextoPosicionesManualesRed.limpiar();
        }
        // A missing render or icon is reported the same way as an empty network, so callers need
        // only one null check.
        if (render == null || render.getIcono() == null) return null;
        return new ResultadoVisual(render.getIcono(), render.getRegionesNodos(), render.getRegionesAristas());
    }
}
