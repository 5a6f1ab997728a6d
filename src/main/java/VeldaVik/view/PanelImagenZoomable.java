package VeldaVik.view;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Visor raster interactivo para el resultado final de una corrida.
 *
 * Lee la `BufferedImage` base, controla zoom/paneo/selección y, cuando existen
 * regiones etiquetables, dibuja encima etiquetas nítidas sobre círculos. No
 * recalcula grafos: únicamente usa las coordenadas de las regiones recibidas.
 */
public class PanelImagenZoomable extends JLabel {
    private static final double ZOOM_MINIMO = 0.35;
    private static final double ZOOM_MAXIMO = 8.00;
    private static final double ZOOM_MAXIMO_ENCUADRE_RASTER = 1.00;
    private static final double ZOOM_INICIO_DETALLE_VECTORIAL = 1.35;
    private static final double ZOOM_MOSTRAR_TODAS_LAS_ETIQUETAS = 1.35;
    private static final double FACTOR_CRECIENTO_NODO_DETALLE = 1.22;
    private static final double FACTOR_CRECIENTO_HOJA_DETALLE = 1.36;
    private static final double PADDING_TEXTO_DETALLE = 10.0;
    private static final int FUENTE_MINIMA_ANALIZADO = 17;
    private static final int FUENTE_MINIMA_INTERNA = 14;
    private static final int FUENTE_MINIMA_HOJA = 13;
    private static final int FUENTE_MAXIMA_DETALLE = 30;
    private static final Color DETALLE_TEXTO = new Color(35, 35, 35);
    private static final Color DETALLE_AZUL = new Color(35, 112, 184);
    private static final Color DETALLE_VERDE = new Color(50, 145, 102);
    private static final Color DETALLE_NARANJA = new Color(224, 126, 48);
    private static final Color DETALLE_VIOLETA = new Color(121, 84, 160);
    private static final double FACTOR_RUEDA = 1.12;

    /** Guías magnéticas visuales únicamente: ayudan a reacomodar nodos, no modifican aristas/grafo. */
    private static final double UMBRAL_GUIA_MAGNETICA_PX = 10.0;

    private BufferedImage imagenBase;
    private double zoom = 1.0;

    private Point inicioArrastrePantalla;
    private Point inicioVista;

    private List<RegionNodoRedRelacionalVisual> regionesNodos = Collections.emptyList();
    private List<RegionAristaRedRelacionalVisual> regionesAristas = Collections.emptyList();
    private List<RegionNodoRedRelacionalVisual> nodosSeleccionados = Collections.emptyList();
    private RegionNodoRedRelacionalVisual nodoSeleccionado;
    private RegionAristaRedRelacionalVisual aristaSeleccionada;
    private RegionAristaRedRelacionalVisual aristaHover;
    private RegionNodoRedRelacionalVisual nodoHover;
    private Consumer<RegionNodoRedRelacionalVisual> listenerSeleccionNodo;
    private Consumer<RegionAristaRedRelacionalVisual> listenerSeleccionArista;
    private Area mascaraFocoCache = null;
    private String firmaFocoCache = "";
    private Point inicioSeleccionArea;
    private Point finSeleccionArea;
    private boolean seleccionandoArea;
    private boolean seleccionAreaAcumulativa;
    private boolean seleccionAreaSuperoUmbral;
    private long suprimirClickAreaHastaNanos;


    private static final int MAX_CAMINOS_RELACIONALES = 10000;

    private String firmaRutaDosNodosCache = "";
    private CalculadorRutaRedRelacional.Resultado rutaDosNodosCache = null;
    private String firmaRutasAlternativasCache = "";
    private CalculadorRutasAlternativasRedRelacional.Resultado rutasAlternativasCache = null;
    private int indiceRutaAlternativa = 0;
    private int indiceTramoRutaActivo = -1;
    private RegionAristaRedRelacionalVisual tramoRutaNotificado = null;
    private List<RegionNodoRedRelacionalVisual> extremosRutaSeleccionados = Collections.emptyList();
    private String estadoRutaNotificado = "";

    private boolean mostrarTodosCaminosRelacionales = false;
    private boolean mostrarSeleccionCaminosRelacionales = false;
    private LinkedHashSet<Integer> indicesCaminosSeleccionados = new LinkedHashSet<>();
    private String filtroMaxSaltosCaminos = "Sin límite";
    private String filtroTipoCaminos = "Todos";
    private boolean seleccionBusquedaVisualActiva = false;
    private boolean inicializacionPanelCompleta;
    private RegionNodoRedRelacionalVisual nodoArrastreManual;
    private List<RegionNodoRedRelacionalVisual> nodosArrastreManual = Collections.emptyList();
    private Point inicioArrastreNodoManual;
    private Point puntoArrastreNodoManual;
    private boolean arrastreNodoManualSuperoUmbral;
    private Double guiaMagneticaXVisual = null;
    private Double guiaMagneticaYVisual = null;
    private double deltaArrastreAjustadoXVisual = 0.0;
    private double deltaArrastreAjustadoYVisual = 0.0;
    private long suprimirClickNodoManualHastaNanos;
    private boolean autoEncuadrePendiente = false;

    private static final String CLIENT_PROPERTY_NODOS_BLOQUEADOS = "nodosBloqueadosRedRelacionalVisual";

    public PanelImagenZoomable() {
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.LEFT);
        setVerticalAlignment(SwingConstants.TOP);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFocusable(true);
        instalarInteraccion();
        instalarAtajosTeclado();
        inicializacionPanelCompleta = true;
    }

    /**
     * Once construction has finished, every icon goes through here so the panel can paint its own
     * BufferedImage instead of letting JLabel paint the icon.
     */
    @Override
    public void setIcon(Icon icon) {
        // Durante el constructor de JLabel, Swing puede invocar setIcon(null)
        // antes de que los campos propios dejen de ser null. Ese caso inicial no
        // debe tocar nuestro estado ni disparar repaint().
        if (!inicializacionPanelCompleta) {
            super.setIcon(icon);
            return;
        }
        if (icon == null) {
            imagenBase = null;
            regionesNodos = Collections.emptyList();
            regionesAristas = Collections.emptyList();
            nodosSeleccionados = Collections.emptyList();
            nodoSeleccionado = null;
            aristaSeleccionada = null;
            aristaHover = null;
            nodoHover = null;
            seleccionBusquedaVisualActiva = false;
            mostrarTodosCaminosRelacionales = false;
            limpiarExtremosRuta(false);
            limpiarEstadoSeleccionArea();
            suprimirClickAreaHastaNanos = 0L;
            autoEncuadrePendiente = false;
            super.setIcon(null);
            revalidate();
            repaint();
            return;
        }
        if (icon instanceof ImageIcon) {
            Image imagen = ((ImageIcon) icon).getImage();
            // Only an ImageIcon that converts to a BufferedImage enters raster mode. Anything else
            // falls through to plain JLabel behaviour below.
            BufferedImage convertida = convertirABufferedImage(imagen);
            if (convertida != null) {
                imagenBase = convertida;
                // The fit to content is deferred until node regions arrive, because
                // encuadrarContenidoInicial needs regionesNodos. The current zoom is kept on this
                // path.
                autoEncuadrePendiente = true;
                // The icon is cleared so JLabel does not paint it again underneath; paintComponent
                // draws imagenBase itself.
                super.setIcon(null);
                super.setText("");
                revalidate();
                repaint();
                return;
            }
        }
        // Fallback for non-ImageIcon icons or failed conversion. All overlay state is dropped and
        // zoom resets to 1.0 so getPreferredSize reports JLabel's own size.
        imagenBase = null;
        regionesNodos = Collections.emptyList();
        regionesAristas = Collections.emptyList();
        nodosSeleccionados = Collections.emptyList();
        nodoSeleccionado = null;
        aristaSeleccionada = null;
        aristaHover = null;
        nodoHover = null;
        seleccionBusquedaVisualActiva = false;
        mostrarTodosCaminosRelacionales = false;
        limpiarExtremosRuta(false);
        limpiarEstadoSeleccionArea();
        suprimirClickAreaHastaNanos = 0L;
        autoEncuadrePendiente = false;
        zoom = 1.0;
        super.setIcon(icon);
        revalidate();
        repaint();
    }

    public double getZoomActual() {
        return zoom;
    }

    public void restaurarZoom() {
        aplicarZoom(1.0, centroVisibleEnComponente());
    }

    public int getAnchoViewport() {
        JViewport viewport = obtenerViewport();
        return viewport == null ? getWidth() : viewport.getExtentSize().width;
    }

    public int getAltoViewport() {
        JViewport viewport = obtenerViewport();
        return viewport == null ? getHeight() : viewport.getExtentSize().height;
    }

    /**
     * Recibe las regiones interactivas ya calculadas para la corrida visible. La
     * selección se vincula por clave estable, de manera que se pueda reencontrar
     * el mismo nodo aun si se movieron sus coordenadas.
     */
    public void setRegionesNodos(List<RegionNodoRedRelacionalVisual> regiones) {
            // Conservar por clave la selección/rutas existentes antes de reemplazar la lista.
            List<String> clavesAnteriores = getClavesNodosSeleccionados();
            List<String> clavesRutaAnteriores = clavesExtremosRuta();
        // A null or empty list wipes edges too, since edges without nodes have nothing to attach
        // to.
        if (regiones == null || regiones.isEmpty()) {
            regionesNodos = Collections.emptyList();
            regionesAristas = Collections.emptyList();
            nodosSeleccionados = Collections.emptyList();
            nodoSeleccionado = null;
            aristaSeleccionada = null;
            aristaHover = null;
            nodoHover = null;
            limpiarExtremosRuta(true);
            repaint();
            return;
        }
        regionesNodos = Collections.unmodifiableList(new ArrayList<>(regiones));
        // The hover object belongs to the old list, so it is dropped rather than remapped.
        nodoHover = null;
        aplicarSeleccionPorClaves(clavesAnteriores);
        aplicarExtremosRutaPorClaves(clavesRutaAnteriores);
        if (autoEncuadrePendiente) {
            autoEncuadrePendiente = false;
            // Runs later on the event thread, after any pending revalidate.
            // encuadrarContenidoInicial checks the image and regions again because either may have
            // been cleared in between.
            SwingUtilities.invokeLater(this::encuadrarContenidoInicial);
        }
        repaint();
    }

    /** Encuadra inicialmente todo el gráfico generado por la corrida. */
    private void encuadrarContenidoInicial() {
        if (imagenBase == null || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        encuadrarSeleccionOContenido();
    }

    public List<RegionNodoRedRelacionalVisual> getRegionesNodos() {
        return regionesNodos;
    }

    public void setRegionesAristas(List<RegionAristaRedRelacionalVisual> regiones) {
        RegionAristaRedRelacionalVisual seleccionAnterior = aristaSeleccionada;
        regionesAristas = regiones == null || regiones.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(regiones));
        // Selection and hover are remapped to the matching edge in the new list. Either becomes
        // null when no equivalent exists.
        aristaSeleccionada = buscarAristaEquivalente(seleccionAnterior);
        aristaHover = buscarAristaEquivalente(aristaHover);
        // Cached routes depend on the edge set, so they are invalidated and the route state is
        // re-announced.
        invalidarRutaCache();
        notificarEstadoRuta();
        repaint();
    }

    public List<RegionAristaRedRelacionalVisual> getRegionesAristas() {
        return regionesAristas;
    }

    public void setListenerSeleccionArista(Consumer<RegionAristaRedRelacionalVisual> listenerSeleccionArista) {
        this.listenerSeleccionArista = listenerSeleccionArista;
    }

    public RegionAristaRedRelacionalVisual getAristaSeleccionada() {
        return aristaSeleccionada;
    }
    public void setListenerSeleccionNodo(Consumer<RegionNodoRedRelacionalVisual> listenerSeleccionNodo) {
        this.listenerSeleccionNodo = listenerSeleccionNodo;
    }

    public String getClaveNodoSeleccionado() {
        return nodoSeleccionado == null ? null : nodoSeleccionado.getClave();
    }

    public List<String> getClavesNodosSeleccionados() {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> claves = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual region : nodosSeleccionados) {
            // Null or blank keys are skipped so they can never be used to restore a selection.
            if (region != null && region.getClave() != null && !region.getClave().trim().isEmpty()) {
                claves.add(region.getClave());
            }
        }
        return Collections.unmodifiableList(claves);
    }

    public boolean seleccionarNodosPorClave(Collection<String> claves, boolean centrar) {
        // An ordinary selection always turns the search highlight off, even when no key matches.
        seleccionBusquedaVisualActiva = false;
        aristaSeleccionada = null;
        boolean hay = aplicarSeleccionPorClaves(claves);
        repaint();
        if (hay && centrar) {
            centrarNodosSeleccionados();
        }
        return hay;
    }

    public boolean seleccionarNodosBusquedaPorClave(Collection<String> claves, boolean centrar) {
        aristaSeleccionada = null;
        boolean hay = aplicarSeleccionPorClaves(claves);
        // The search flag is set only when at least one key matched. The empty signature forces
        // the focus mask to be rebuilt on the next paint.
        seleccionBusquedaVisualActiva = hay;
        firmaFocoCache = "";
        mascaraFocoCache = null;
        repaint();
        if (hay && centrar) {
            centrarNodosSeleccionados();
        }
        return hay;
    }

    public boolean isSeleccionBusquedaVisualActiva() {
        return seleccionBusquedaVisualActiva;
    }

    /** Selecciona el nodo indicado y, si se pide, lo centra; una clave vacía limpia la selección. */
    public boolean seleccionarNodoPorClave(String clave, boolean centrar) {
        if (clave == null || clave.trim().isEmpty()) {
            limpiarSeleccionNodoSilenciosa();
            return false;
        }
        return seleccionarNodosPorClave(Collections.singletonList(clave), centrar);
    }

    /** Limpia la selección de nodos y notifica al listener. */
    public void limpiarSeleccionNodo() {
        // Returns without calling the listener when nothing is selected, so clearing twice
        // notifies only once.
        if (nodoSeleccionado == null && (nodosSeleccionados == null || nodosSeleccionados.isEmpty())) {
            return;
        }
        limpiarSeleccionNodoSilenciosa();
        notificarSeleccion(null);
    }

    /** Limpia estado visual sin disparar callbacks. */
    public void limpiarSeleccionNodoSilenciosa() {
        seleccionBusquedaVisualActiva = false;
        nodoSeleccionado = null;
        nodosSeleccionados = Collections.emptyList();
        aristaSeleccionada = null;
        repaint();
    }

    BufferedImage getImagenBaseParaPrueba() {
        return imagenBase;
    }

    @Override
    public Dimension getPreferredSize() {
        if (imagenBase == null) {
            return super.getPreferredSize();
        }
        // Image pixels times zoom, at least 1 px per side. For example, 800x600 at zoom 1.5 gives
        // 1200x900, which the enclosing viewport scrolls.
        int ancho = Math.max(1, (int) Math.round(imagenBase.getWidth() * zoom));
        int alto = Math.max(1, (int) Math.round(imagenBase.getHeight() * zoom));
        return new Dimension(ancho, alto);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (imagenBase == null) {
            super.paintComponent(graphics);
            return;
        }
        // Working on a copy keeps the hints, colour and strokes set below from leaking into the
        // caller's Graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setColor(getBackground());
            // The panel is opaque, so the whole area is painted, including any space beyond the
            // scaled image.
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    zoom <= 2.0 ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Dimension d = getPreferredSize();
            // At zoom 1 the rounded preferred size equals the image size, so the image is drawn
            // unscaled. Any other zoom stretches it to d.
            if (Math.abs(zoom - 1.0) < 0.0001 && d.width == imagenBase.getWidth() && d.height == imagenBase.getHeight()) {
                g.drawImage(imagenBase, 0, 0, null);
            } else {
                g.drawImage(imagenBase, 0, 0, d.width, d.height, null);
            }
            // Paint order is stacking order: vector nodes sit just above the raster and the
            // area-selection rectangle ends on top of everything.
            dibujarDetalleVectorialNodos(g);
            dibujarFocoSeleccion(g, d);
            dibujarHoverNodo(g);
            dibujarHoverArista(g);
            dibujarSeleccionArista(g);
            dibujarCaminosRelacionales(g);
            dibujarTramoRutaActivo(g);
            dibujarSeleccionNodo(g);
            dibujarBloqueosNodos(g);
            dibujarExtremosRuta(g);
            dibujarGuiasMagneticasArrastre(g);
            dibujarArrastreNodoManual(g);
            dibujarSeleccionArea(g);
        } finally {
            g.dispose();
        }
    }

    /**
     * Sustituye visualmente los nodos ampliados y sus etiquetas por geometría
     * vectorial. Las regiones ya pueden estar desplazadas manualmente, por lo que
     * este método usa exactamente sus coordenadas actuales y no ejecuta redistribución.
     */
    private void dibujarDetalleVectorialNodos(Graphics2D g) {
        // Below 1.35 only the raster nodes are visible; vector detail starts at that zoom.
        if (g == null || zoom < ZOOM_INICIO_DETALLE_VECTORIAL
                || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        Graphics2D detalle = (Graphics2D) g.create();
        try {
            Rectangle clip = detalle.getClipBounds();
            // The count covers all regions, not just those inside the clip.
            final int cantidad = regionesNodos.size();
            for (RegionNodoRedRelacionalVisual region : regionesNodos) {
                if (region == null) {
                    continue;
                }
                // Region coordinates are in image pixels; multiplying by zoom gives component
                // coordinates.
                double cx = region.getCentroX() * zoom;
                double cy = region.getCentroY() * zoom;
                double factorCrecimiento = region.isHoja()
                        ? FACTOR_CRECIENTO_HOJA_DETALLE
                        : FACTOR_CRECIENTO_NODO_DETALLE;
                // Radius has a 12 px floor. For example, radius 10 at zoom 2 for an inner node
                // gives 10 * 2 * 1.22 = 24.4 px.
                double radio = Math.max(12.0, region.getRadio() * zoom * factorCrecimiento);
                // Nodes whose box, padded by 24 px per side, misses the clip are skipped. The
                // padding leaves room for the border and for a circle later enlarged to fit its
                // label.
                if (clip != null && !clip.intersects(cx - radio - 24.0, cy - radio - 24.0,
                        radio * 2.0 + 48.0, radio * 2.0 + 48.0)) {
                    continue;
                }
                dibujarNodoDetalleVectorial(detalle, region, cantidad, cx, cy, radio);
            }
        } finally {
            detalle.dispose();
        }
    }

    private void dibujarNodoDetalleVectorial(Graphics2D g,
                                             RegionNodoRedRelacionalVisual region,
                                             int cantidadNodosVisible,
                                             double cx,
                                             double cy,
                                             double radio) {
        Color borde;
        Color fondo;
        switch (region.getTipo()) {
            case ABONADO_ANALIZADO:
                borde = DETALLE_AZUL;
                fondo = new Color(230, 240, 250);
                break;
            case ABONADO_CONOCIDO:
                borde = DETALLE_VIOLETA;
                fondo = new Color(241, 235, 248);
                break;
            case CONTACTO_COMUN:
                borde = DETALLE_VERDE;
                fondo = new Color(232, 246, 237);
                break;
            default:
                borde = DETALLE_NARANJA;
                fondo = new Color(252, 241, 228);
                break;
        }

        // Relleno ligeramente opaco para ocultar las etiquetas raster que quedaron
        // debajo del círculo, y contorno más grueso para la lectura ampliada.
        Shape circulo = new Ellipse2D.Double(cx - radio, cy - radio, radio * 2.0, radio * 2.0);
        // The fill covers the raster node and label underneath before the outline is stroked.
        g.setColor(fondo);
        g.fill(circulo);
        g.setColor(borde);
        float anchoBordeBase = region.isHoja() ? 2.4f : 2.0f;
        // Border scales with zoom with a 1.5 px floor. For example, a leaf at zoom 2 gets 2.4 * 2
        // = 4.8 px.
        float anchoBorde = (float) Math.max(1.5, anchoBordeBase * zoom);
        g.setStroke(new BasicStroke(anchoBorde, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(circulo);

        // Both thresholds are 1.35, so from dibujarDetalleVectorialNodos this check only matters
        // if the constants diverge.
        boolean mostrarEtiqueta = zoom >= ZOOM_MOSTRAR_TODAS_LAS_ETIQUETAS;
        if (!mostrarEtiqueta) {
            return;
        }

        String etiqueta = etiquetaVisibleDetalle(region);
        if (etiqueta.isEmpty()) {
            return;
        }
        int tamanoBase = region.getTipo() == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO
                ? 12 : (region.isHoja() ? 10 : 11);
        int minimo = region.getTipo() == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO
                ? FUENTE_MINIMA_ANALIZADO : (region.isHoja() ? FUENTE_MINIMA_HOJA : FUENTE_MINIMA_INTERNA);
        // Font size is base * zoom * 1.15, clamped between the type's minimum and 30. For example,
        // an analysed node at zoom 2 gives 12 * 2 * 1.15 = 27.6, rounded to 28. A leaf at 1.35
        // gives 15.5, rounded to 16.
        float tamanoPantalla = (float) Math.min(FUENTE_MAXIMA_DETALLE,
                Math.max(minimo, tamanoBase * zoom * 1.15));
        g.setFont(new Font("Arial", Font.BOLD, Math.max(1, Math.round(tamanoPantalla))));
        g.setColor(DETALLE_TEXTO);

        FontMetrics fm = g.getFontMetrics();
        double radioNecesario = calcularRadioNecesarioDetalle(etiqueta, fm, radio, region);
        // The circle only grows, never shrinks, to fit the label.
        double radioFinal = Math.max(radio, radioNecesario);
        // The enlarged circle is filled and stroked over the first one so the smaller outline is
        // hidden.
        if (Math.abs(radioFinal - radio) > 0.01) {
            Shape circuloAmpliado = new Ellipse2D.Double(cx - radioFinal, cy - radioFinal,
                    radioFinal * 2.0, radioFinal * 2.0);
            g.setColor(fondo);
            g.fill(circuloAmpliado);
            g.setColor(borde);
            g.setStroke(new BasicStroke(anchoBorde, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(circuloAmpliado);
        }

        // Text width is the diameter minus 10 px padding on each side, with a 24 px floor. For
        // example, radius 30 gives 60 - 20 = 40 px.
        dibujarTextoCentradoDetalle(g, etiqueta, cx, cy,
                Math.max(24.0, radioFinal * 2.0 - PADDING_TEXTO_DETALLE * 2.0));
    }

    private void dibujarTextoCentradoDetalle(Graphics2D g, String texto, double cx, double cy,
                                             double anchoDisponible) {
        if (g == null || texto == null || texto.trim().isEmpty()) {
            return;
        }
        String limpio = texto.trim();
        FontMetrics fm = g.getFontMetrics();
        // The width is never below 8 px, so trimming always has some room.
        int max = Math.max(8, (int) Math.floor(anchoDisponible));
        if (fm.stringWidth(limpio) <= max) {
            int x = (int) Math.round(cx - fm.stringWidth(limpio) / 2.0);
            // Adding half of (ascent - descent) to cy places the baseline so the glyphs sit
            // vertically centred on the node.
            int y = (int) Math.round(cy + (fm.getAscent() - fm.getDescent()) / 2.0);
            g.drawString(limpio, x, y);
            return;
        }
        String[] lineas = partirEnDosLineasDetalle(limpio, fm, max);
        // When the text cannot be split, one line is trimmed to the width instead.
        if (lineas.length == 1) {
            String recortado = recortarAAnchoDetalle(lineas[0], fm, max);
            int x = (int) Math.round(cx - fm.stringWidth(recortado) / 2.0);
            int y = (int) Math.round(cy + (fm.getAscent() - fm.getDescent()) / 2.0);
            g.drawString(recortado, x, y);
            return;
        }
        int altoLinea = Math.max(1, fm.getHeight());
        // The first baseline sits slightly above the centre and the second is one line height
        // lower, so the pair straddles cy.
        int y1 = (int) Math.round(cy - altoLinea * 0.18);
        int y2 = y1 + altoLinea;
        // Each line is trimmed on its own, because the split does not guarantee that either line
        // fits.
        String l1 = recortarAAnchoDetalle(lineas[0], fm, max);
        String l2 = recortarAAnchoDetalle(lineas[1], fm, max);
        g.drawString(l1, (int) Math.round(cx - fm.stringWidth(l1) / 2.0), y1);
        g.drawString(l2, (int) Math.round(cx - fm.stringWidth(l2) / 2.0), y2);
    }

}
