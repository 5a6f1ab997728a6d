/*
 * Shows one analytic selection on its own map window and fills the header labels from the request.
 * The selection comes either from a base analysis result with event ids or from a unified result
 * with a ready cartographic resolution. Each constructor sets one of the two sources and leaves
 * the other null, and most methods branch on whether resolucionUnificada is null. Construction
 * runs initComponents, configurarVentana and cargarSeleccion in that order, and the map services
 * then paint MapaPreviewPanel. For trip and mobility-transition selections, a Timer-driven player
 * steps through an ordered sequence, limiting the drawn trail and selecting the current cell or
 * record. Exports build an off-screen copy of the map on the event thread, wait for tiles, print
 * it to an image with a colour legend, and pass it to export services inside SwingWorkers.
 */
package VeldaVik.view;

import Controladores.DialogoExportacionMapaAnaliticoContextual;

import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import Servicios.ColorAnaliticoHelper;
import Servicios.ContextoSegmentacionRecorridoAnalitico;
import Servicios.ServicioExportacionDetalleViajeAnalitico;
import Servicios.ServicioExportacionMapaAnaliticoContextual;
import Servicios.ServicioMapaAnalitico;
import Servicios.ServicioMapaAnaliticoUnificado;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ObjetivoCapturaMapa;
import Vista_Previa.model.TipoMapaBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Ventana del Módulo Analítico para visualizar únicamente las celdas y
 * eventos relacionados con la selección analítica actual.
 */
public final class VentanaMapaAnalitico extends JFrame {

    /**
     * Callback behind the CAPTURAR button, which receives this window. A non-null evidence it
     * returns is reported in the status line through informarEvidenciaRegistrada. An exception it
     * throws is shown in an error dialog. The button stays disabled when no handler was supplied.
     */
    @FunctionalInterface
    public interface ManejadorCapturaAnalitica {
        EvidenciaCartograficaAnalitica capturar(VentanaMapaAnalitico ventana);
    }
    /** Abre la selección actual en el módulo Mapa principal. */
    @FunctionalInterface
    public interface ManejadorMapaPrincipalAnalitico {
        /**
         * Called only from the main-map button. configurarVentana enables that button only when a
         * handler was passed to the constructor, and the click handler checks for null again
         * before calling.
         */
        void abrirEnMapaPrincipal(VentanaMapaAnalitico ventana);
    }
    /**
     * Shared by the period label, the player status text and the capture captions, so all of them
     * show day/month/year with 24-hour time and seconds.
     */
    private static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Set only by the base-result constructors and null in unified mode. When present together
     * with a request that has events, it feeds ServicioMapaAnalitico for painting, the step
     * sequence and the fallback export.
     */
    private final ResultadoAnalisisBase resultado;
    /**
     * Paired with resolucionUnificada in the unified constructors. It is read only for the export
     * file-name id and to pass to the unified export.
     */
    private final ResultadoAnalisisUnificado resultadoUnificado;
    /**
     * A non-null value selects the unified path everywhere. Loading, the step accessors, step
     * application, the legend and both captures test this field before looking at resultado.
     */
    private final ResultadoResolucionCartograficaAnalitica resolucionUnificada;
    /**
     * May be null. The header labels, the period text and the capture target fall back to
     * placeholder strings in that case instead of reading it.
     */
    private final SolicitudEvidenciaCartograficaAnalitica solicitud;
    /**
     * Optional. When null, the capture button is disabled in both load paths and its click handler
     * returns early.
     */
    private final ManejadorCapturaAnalitica manejadorCaptura;
    /**
     * Optional. A null value disables the main-map button, and the click handler ignores it.
     */
    private final ManejadorMapaPrincipalAnalitico manejadorMapaPrincipal;
    /**
     * Long-lived service for the base-result path. It paints events, builds the step list, selects
     * cells while stepping, and paints the contextual export copy.
     */
    private final ServicioMapaAnalitico servicioMapa;
    /**
     * Long-lived service for the unified path. It paints the resolution, builds the record
     * sequence and selects records while stepping. Trip captures and the batched export resolution
     * create their own instances instead.
     */
    private final ServicioMapaAnaliticoUnificado servicioMapaUnificado;
    // Reproducción temporal sobre un rango ya limitado por la selección analítica.
    private final List<EventoAnalitico> secuenciaTemporalGeneral = new ArrayList<>();
    /**
     * Filled only in unified mode. cantidadPasosTemporales picks between this list and
     * secuenciaTemporalGeneral, so only one of them is ever read for a given window.
     */
    private final List<RegistroCartograficoAnalitico> secuenciaTemporalUnificada = new ArrayList<>();
    /**
     * Number of trail points to draw at each step index. It is rebuilt as 1..n by
     * calcularPuntosRecorridoPorPaso. If its length ever differs from the step count,
     * aplicarPasoTemporal falls back to index + 1.
     */
    private int[] puntosRecorridoPorPaso = new int[0];
    /**
     * Created lazily on the first play and reused afterwards. Stopping it keeps the instance, so
     * play/pause and speed changes act on the same Timer.
     */
    private Timer timerReproduccion;
    /**
     * Current step. The value -1 means no sequence is loaded. After a successful player setup it
     * points at the last step, so the full trail is shown first.
     */
    private int indiceTemporal = -1;
    /**
     * Becomes true once a step is applied by a button, the slider or the timer, and is reset only
     * by inicializarReproductorTemporal. While it is true, the capture captions describe that step
     * instead of the whole period.
     */
    private boolean reproduccionTemporalActiva = false;
    /**
     * Set while the code itself changes the slider, so the change listener does not treat that
     * change as user input and apply a step again.
     */
    private boolean actualizandoSliderTemporal = false;

    public VentanaMapaAnalitico(Window propietario,
            ResultadoAnalisisBase resultado,
            SolicitudEvidenciaCartograficaAnalitica solicitud,
            TipoMapaBase mapaBaseInicial,
            ManejadorCapturaAnalitica manejadorCaptura) {
        // Base-result convenience form with no main-map handler. It delegates with null, which
        // leaves the main-map button disabled.
        this(propietario, resultado, solicitud, mapaBaseInicial, manejadorCaptura, null);
    }

    /**
     * Base-result form. resultadoUnificado and resolucionUnificada stay null, so every later
     * branch takes the event-id path.
     */
    public VentanaMapaAnalitico(Window propietario,
            ResultadoAnalisisBase resultado,
            SolicitudEvidenciaCartograficaAnalitica solicitud,
            TipoMapaBase mapaBaseInicial,
            ManejadorCapturaAnalitica manejadorCaptura,
            ManejadorMapaPrincipalAnalitico manejadorMapaPrincipal) {
        this.resultado = resultado;
        this.resultadoUnificado = null;
        this.resolucionUnificada = null;
        this.solicitud = solicitud;
        this.manejadorCaptura = manejadorCaptura;
        this.manejadorMapaPrincipal = manejadorMapaPrincipal;
        this.servicioMapa = new ServicioMapaAnalitico();
        this.servicioMapaUnificado = new ServicioMapaAnaliticoUnificado();
        // initComponents must run first because the next two calls use the components it creates.
        // cargarSeleccion runs last so that the map panel already has its base layer and display
        // flags when data is pushed into it.
        initComponents();
        configurarVentana(propietario, mapaBaseInicial);
        cargarSeleccion();
    }


    // -------------------------------------------------------------------------
    // Constructor para resultados unificados con resolución cartográfica previa.
    // -------------------------------------------------------------------------
    public VentanaMapaAnalitico(Window propietario,
            ResultadoAnalisisUnificado resultadoUnificado,
            ResultadoResolucionCartograficaAnalitica resolucionUnificada,
            SolicitudEvidenciaCartograficaAnalitica solicitud,
            TipoMapaBase mapaBaseInicial,
            ManejadorCapturaAnalitica manejadorCaptura) {
        // Unified convenience form with no main-map handler. It delegates with null for the last
        // argument.
        this(propietario, resultadoUnificado, resolucionUnificada, solicitud,
                mapaBaseInicial, manejadorCaptura, null);
    }

    /**
     * Unified form. resultado stays null, and the given resolution drives painting, playback and
     * export.
     */
    public VentanaMapaAnalitico(Window propietario,
            ResultadoAnalisisUnificado resultadoUnificado,
            ResultadoResolucionCartograficaAnalitica resolucionUnificada,
            SolicitudEvidenciaCartograficaAnalitica solicitud,
            TipoMapaBase mapaBaseInicial,
            ManejadorCapturaAnalitica manejadorCaptura,
            ManejadorMapaPrincipalAnalitico manejadorMapaPrincipal) {
        this.resultado = null;
        this.resultadoUnificado = resultadoUnificado;
        this.resolucionUnificada = resolucionUnificada;
        this.solicitud = solicitud;
        this.manejadorCaptura = manejadorCaptura;
        this.manejadorMapaPrincipal = manejadorMapaPrincipal;
        this.servicioMapa = new ServicioMapaAnalitico();
        this.servicioMapaUnificado = new ServicioMapaAnaliticoUnificado();
        initComponents();
        configurarVentana(propietario, mapaBaseInicial);
        cargarSeleccion();
    }

    /**
     * Syncs the map panel with the control defaults and decides which action buttons are enabled
     * or visible. It then hooks cleanup on close and places the window on the usable screen area.
     */
    private void configurarVentana(Window propietario, TipoMapaBase mapaBaseInicial) {
        // A null base defaults to OPENSTREETMAP. The same default is applied in both capture
        // methods when the panel reports no base.
        TipoMapaBase base = mapaBaseInicial == null ? TipoMapaBase.OPENSTREETMAP : mapaBaseInicial;
        cmbMapaBase.setModel(new DefaultComboBoxModel<>(TipoMapaBase.values()));
        cmbMapaBase.setSelectedItem(base);
        mapaPanelAnalitico.setTipoMapaBase(base);
        // These flags copy the checkbox and combo defaults set in initComponents, so the map
        // starts in the same state the controls show.
        mapaPanelAnalitico.setMostrarCoberturas(chkCoberturas.isSelected());
        mapaPanelAnalitico.setMostrarAntenas(chkAntenas.isSelected());
        mapaPanelAnalitico.setMostrarEtiquetas(chkEtiquetas.isSelected());
        mapaPanelAnalitico.setModoEtiquetasAnalitico(modoEtiquetasSeleccionado());
        mapaPanelAnalitico.setModoRastroAnalitico(modoRastroSeleccionado());
        btnMapaPrincipal.setEnabled(manejadorMapaPrincipal != null);
        btnMapaPrincipal.setToolTipText("Envía exactamente esta selección analítica al Módulo Mapa como universo temporal de trabajo, sin copiar ni mezclar registros.");
        // Uses the same availability rule as btnExportarContextoActionPerformed: a unified
        // resolution with geography, or a base result whose request has events.
        btnExportarContexto.setEnabled((resolucionUnificada != null && resolucionUnificada.tieneGeografia())
                || (resultado != null && solicitud != null && solicitud.tieneEventos()));
        btnExportarContexto.setToolTipText("Exporta este subconjunto geográfico como PNG, PDF, KMZ y/o XLSX de referencias. Con sesión forense activa, las salidas se registran en la cadena vigente.");
        // Player and trip-detail controls start hidden. inicializarReproductorTemporal shows them
        // only for trip-type selections.
        panelReproductor.setVisible(false);
        btnReproducirAqui.setVisible(false);
        cmbFormatoDetalleViaje.setVisible(false);
        btnExportarDetalleViaje.setVisible(false);

        // Reuses the owner's icon when the owner is a Frame that has one. Otherwise the window
        // keeps its default icon.
        if (propietario instanceof Frame) {
            Image icono = ((Frame) propietario).getIconImage();
            if (icono != null) {
                setIconImage(icono);
            }
        }
        // windowClosed runs after dispose, which happens through the close box (DISPOSE_ON_CLOSE)
        // or the CERRAR button. Stopping the timer here keeps ticks from reaching a disposed map,
        // and the panel then releases its map resources.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                detenerTimerReproduccion();
                mapaPanelAnalitico.liberarRecursosMapa();
            }
        });

        // Centres the window on its owner first, then clamps it. A centred window larger than the
        // screen would otherwise spill past the work area.
        setLocationRelativeTo(propietario);
        ajustarAlAreaUtilPantalla(propietario);
    }

    /**
     * Shrinks and moves the window so it fits the usable area of its screen, excluding taskbar
     * insets. Example: a 768-px-high screen with a 40-px bottom bar gives a usable height of 728.
     * An 800-px window becomes 728 high, and its y is clamped between the top of the usable area
     * and 728 − 728 = 0 below it.
     */
    private void ajustarAlAreaUtilPantalla(Window propietario) {
        // A headless environment has no screen insets or configuration to measure, so nothing is
        // adjusted.
        if (GraphicsEnvironment.isHeadless()) return;
        // Prefers the owner's screen so the window lands on the monitor it was opened from, and
        // falls back to this window's own configuration.
        GraphicsConfiguration pantalla = propietario != null
                && propietario.getGraphicsConfiguration() != null
                ? propietario.getGraphicsConfiguration()
                : getGraphicsConfiguration();
        if (pantalla == null) return;
        Rectangle bounds = pantalla.getBounds();
        Insets barras = Toolkit.getDefaultToolkit().getScreenInsets(pantalla);
        // Math.max(1, …) keeps the usable width and height positive even if the insets reach or
        // exceed the screen size.
        Rectangle util = new Rectangle(
                bounds.x + barras.left,
                bounds.y + barras.top,
                Math.max(1, bounds.width - barras.left - barras.right),
                Math.max(1, bounds.height - barras.top - barras.bottom));
        int ancho = Math.min(getWidth(), util.width);
        int alto = Math.min(getHeight(), util.height);
        // Window enforces its minimum size on setSize, so a minimum larger than the usable area
        // (900×700 by default) is lowered first. Otherwise the clamp below would have no effect.
        if (getMinimumSize().width > ancho || getMinimumSize().height > alto) {
            setMinimumSize(new Dimension(
                    Math.min(getMinimumSize().width, util.width),
                    Math.min(getMinimumSize().height, util.height)));
        }
        if (getWidth() != ancho || getHeight() != alto) setSize(ancho, alto);
        Point posicion = getLocation();
        // Clamps each coordinate into [util start, util end − window size]. A window that ran past
        // the right or bottom edge slides back, and one above or left of the area moves to its
        // start.
        setLocation(
                Math.max(util.x, Math.min(posicion.x, util.x + util.width - ancho)),
                Math.max(util.y, Math.min(posicion.y, util.y + util.height - alto)));
    }

    /**
     * Fills the context labels first so they show even when there is nothing to draw. It then
     * takes the unified or base-result path, and ends with the player and the colour legend.
     */
    private void cargarSeleccion() {
        String referencia = solicitud == null ? "Selección analítica"
                : textoSeguro(solicitud.getReferenciaOrigen(), "Selección analítica");
        String entidades = solicitud == null ? "—" : textoSeguro(solicitud.getEntidades(), "—");
        String criterio = solicitud == null ? "—" : textoSeguro(solicitud.getCriterio(), "—");
        lblReferenciaValor.setText(referencia);
        lblEntidadesValor.setText(entidades);
        lblPeriodoValor.setText(construirPeriodoVisible());
        lblCriterioValor.setText(criterio);

        // Unified mode has its own rules, based on references and geography instead of event ids,
        // so it returns here once that method has run.
        if (resolucionUnificada != null) {
            cargarSeleccionUnificada();
            return;
        }

        // The base path needs the result plus a request with event ids. If any is missing, the map
        // is cleared and capture is disabled so an empty view cannot be saved as evidence.
        if (resultado == null || solicitud == null || !solicitud.tieneEventos()) {
            lblEstado.setText("No hay eventos disponibles para representar.");
            btnCapturar.setEnabled(false);
            mapaPanelAnalitico.limpiar();
            return;
        }

        boolean mostrarRecorrido = esRecorrido();
        lblLeyenda.setText(mostrarRecorrido
                ? "Leyenda: punto rojo = antena · área coloreada = cobertura aproximada · etiqueta = celda · línea azul = secuencia observada entre celdas"
                : "Leyenda: punto rojo = antena · área coloreada = cobertura aproximada · etiqueta = celda");
        // Paints only the requested event ids. The trip flag adds the sequence line, and the
        // entity text is passed for colouring.
        servicioMapa.actualizarEventosSeleccionados(mapaPanelAnalitico, resultado,
                solicitud.getIdsEventos(), mostrarRecorrido, solicitud.getEntidades());
        // The count is pluralised: one id gives "1 evento relacionado", seven give "7 eventos
        // relacionados".
        lblEstado.setText("Vista independiente · " + solicitud.getIdsEventos().size()
                + (solicitud.getIdsEventos().size() == 1 ? " evento relacionado" : " eventos relacionados"));
        btnCapturar.setEnabled(manejadorCaptura != null);
        // The player is built after painting, because inicializarReproductorTemporal reads the
        // panel's trail point count to show the full trail.
        inicializarReproductorTemporal();
        actualizarLeyendaEntidades();
    }


    /**
     * Unified counterpart of the loading path. It checks references, then geography, then paints
     * the resolution and reports resolved, geographic, coverage and missing counts.
     */
    private void cargarSeleccionUnificada() {
        // Unified requests are checked for references, not event ids, because records may come
        // from other sources without an event id.
        if (solicitud == null || !solicitud.tieneReferencias()) {
            lblEstado.setText("No hay referencias analíticas disponibles para representar.");
            btnCapturar.setEnabled(false);
            mapaPanelAnalitico.limpiar();
            return;
        }

        // Data without coordinates is kept but cannot be drawn. The map is cleared, capture is
        // disabled, and the method returns before the player and the legend are built.
        if (!resolucionUnificada.tieneGeografia()) {
            lblEstado.setText("No aplicable / sin información geográfica suficiente para la selección realizada.");
            lblLeyenda.setText("La información analítica se conserva, pero no contiene coordenadas representables.");
            btnCapturar.setEnabled(false);
            mapaPanelAnalitico.limpiar();
            return;
        }

        boolean mostrarRecorrido = esRecorrido();
        lblLeyenda.setText(mostrarRecorrido
                ? "Leyenda: punto = observación geográfica · área = cobertura técnica cuando existe · línea = secuencia cronológica de observaciones (no ruta GPS inferida)"
                : "Leyenda: punto = observación geográfica · área = cobertura técnica cuando existe · GENERAL y OTRAS FUENTES conservan trazabilidad independiente");

        servicioMapaUnificado.presentar(mapaPanelAnalitico, resolucionUnificada,
                mostrarRecorrido, solicitud.getEntidades());
        // Counts trip groups only for trip-type selections. The status mentions them only when
        // there are more than one.
        int gruposRecorrido = esRecorrido()
                ? ContextoSegmentacionRecorridoAnalitico.cantidadGrupos(resolucionUnificada) : 0;
        // Example: 12 resolved, 10 with geography, 4 with coverage, 2 groups and 2 without
        // geography give "… 12 referencia(s) resuelta(s) · 10 con geografía · 4 con cobertura
        // técnica · 2 recorridos independientes · 2 sin geografía".
        lblEstado.setText("Vista independiente unificada · "
                + resolucionUnificada.getReferenciasResueltas() + " referencia(s) resuelta(s) · "
                + resolucionUnificada.getConGeografia() + " con geografía · "
                + resolucionUnificada.getConCobertura() + " con cobertura técnica"
                + (gruposRecorrido > 1 ? " · " + gruposRecorrido + " recorridos independientes" : "")
                + (resolucionUnificada.getSinGeografia() > 0 ? " · "
                + resolucionUnificada.getSinGeografia() + " sin geografía" : ""));
        btnCapturar.setEnabled(manejadorCaptura != null);
        inicializarReproductorTemporal();
        actualizarLeyendaEntidades();
    }

    /**
     * True only for the RECORRIDO_VIAJE and TRANSICION_MOVILIDAD types. It switches on the trail
     * line, the player, the trip-detail export and the trip-style capture, and it is false when
     * the request or its type is null.
     */
    private boolean esRecorrido() {
        return solicitud != null && solicitud.getTipo() != null
                && (solicitud.getTipo() == TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE
                || solicitud.getTipo() == TipoEvidenciaCartograficaAnalitica.TRANSICION_MOVILIDAD);
    }

    /**
     * Rebuilds all player state from scratch: timer stopped, lists cleared, index back to −1 and
     * step mode off. Because of this reset it is safe to run again after a reload.
     */
    private void inicializarReproductorTemporal() {
        detenerTimerReproduccion();
        secuenciaTemporalGeneral.clear();
        secuenciaTemporalUnificada.clear();
        puntosRecorridoPorPaso = new int[0];
        indiceTemporal = -1;
        reproduccionTemporalActiva = false;

        if (!esRecorrido()) {
            panelReproductor.setVisible(false);
            btnReproducirAqui.setVisible(false);
            cmbFormatoDetalleViaje.setVisible(false);
            btnExportarDetalleViaje.setVisible(false);
            return;
        }

        // The detail export appears for every trip selection, even one with fewer than two steps,
        // but is enabled only when the request has references.
        cmbFormatoDetalleViaje.setVisible(true);
        btnExportarDetalleViaje.setVisible(true);
        btnExportarDetalleViaje.setEnabled(solicitud != null && solicitud.tieneReferencias());

        if (resolucionUnificada != null) {
            secuenciaTemporalUnificada.addAll(servicioMapaUnificado.prepararSecuenciaTemporal(resolucionUnificada));
        } else if (resultado != null && solicitud != null) {
            secuenciaTemporalGeneral.addAll(servicioMapa.prepararSecuenciaTemporal(resultado, solicitud.getIdsEventos()));
        }
        int total = cantidadPasosTemporales();
        // A single point cannot be animated, so the player stays hidden with fewer than two steps.
        // The previously set -1 index and empty point array remain.
        if (total < 2) {
            panelReproductor.setVisible(false);
            btnReproducirAqui.setVisible(false);
            return;
        }

        puntosRecorridoPorPaso = calcularPuntosRecorridoPorPaso();
        panelReproductor.setVisible(true);
        btnReproducirAqui.setVisible(true);
        // setMinimum and setMaximum can clamp the slider value and fire change events. The guard
        // stops the listener from treating that as a user jump and applying a step.
        actualizandoSliderTemporal = true;
        try {
            sliderTiempoAnalitico.setMinimum(0);
            sliderTiempoAnalitico.setMaximum(total - 1);
        } finally {
            actualizandoSliderTemporal = false;
        }
        // Places about four major ticks. For example, 9 steps give (9 − 1) / 4 = 2, so a tick
        // every 2 steps, while 3 steps give 0, which is raised to 1.
        sliderTiempoAnalitico.setMajorTickSpacing(Math.max(1, (total - 1) / 4));
        // Ticks are drawn only up to 200 steps, where they would otherwise crowd into a solid bar.
        sliderTiempoAnalitico.setPaintTicks(total <= 200);
        sliderTiempoAnalitico.setPaintLabels(false);

        // Starts at the last step with the whole trail. reproduccionTemporalActiva stays false, so
        // the status text and captions describe the complete trip rather than one step.
        indiceTemporal = total - 1;
        sincronizarSliderTemporal(indiceTemporal);
        mapaPanelAnalitico.setLimiteRecorridoAnalitico(mapaPanelAnalitico.getCantidadPuntosRecorridoAnalitico());
        actualizarTextoReproductor(false);
        actualizarBotonesReproductor();
        panelReproductor.revalidate();
        panelReproductor.repaint();
    }

    /**
     * Maps the trail combo's position to a mode, so the order must match the model set in
     * initComponents. Index 0, index −1 or a missing combo all fall to ACUMULADO.
     */
    private MapaPreviewPanel.ModoRastroAnalitico modoRastroSeleccionado() {
        int idx = cmbModoRastro == null ? 0 : cmbModoRastro.getSelectedIndex();
        return switch (idx) {
            case 1 -> MapaPreviewPanel.ModoRastroAnalitico.SOLO_ACTUAL;
            case 2 -> MapaPreviewPanel.ModoRastroAnalitico.ANTERIOR_Y_ACTUAL;
            case 3 -> MapaPreviewPanel.ModoRastroAnalitico.COMPLETO_AL_FINAL;
            default -> MapaPreviewPanel.ModoRastroAnalitico.ACUMULADO;
        };
    }

    /**
     * Maps the label-mode combo's position to a mode in the order of its model ("Todas", "Sólo
     * actual", "Ninguna"). Any other index gives TODAS.
     */
    private MapaPreviewPanel.ModoEtiquetasAnalitico modoEtiquetasSeleccionado() {
        int idx = cmbModoEtiquetas == null ? 0 : cmbModoEtiquetas.getSelectedIndex();
        return switch (idx) {
            case 1 -> MapaPreviewPanel.ModoEtiquetasAnalitico.SOLO_ACTUAL;
            case 2 -> MapaPreviewPanel.ModoEtiquetasAnalitico.NINGUNA;
            default -> MapaPreviewPanel.ModoEtiquetasAnalitico.TODAS;
        };
    }

    /**
     * Builds the HTML legend label. In unified trip mode it uses
     * ContextoSegmentacionRecorridoAnalitico.grupos as the colour keys; otherwise it uses the
     * entity names extracted from the request. Each key gets a coloured square from
     * ColorAnaliticoHelper, the same colour the map uses for it.
     */
    private void actualizarLeyendaEntidades() {
        List<String> recorridos = esRecorrido() && resolucionUnificada != null
                ? ContextoSegmentacionRecorridoAnalitico.grupos(resolucionUnificada)
                : java.util.Collections.emptyList();
        List<String> etiquetas = !recorridos.isEmpty()
                ? recorridos
                : ColorAnaliticoHelper.extraerEntidades(solicitud == null ? "" : solicitud.getEntidades());
        boolean porRecorrido = !recorridos.isEmpty();
        StringBuilder html = new StringBuilder("<html>");
        html.append("Leyenda: punto = antena · área = cobertura técnica · etiqueta = celda · línea = secuencia observada (no ruta real)");
        if (!etiquetas.isEmpty()) {
            html.append("<br/>").append(porRecorrido
                    ? "Colores por viaje/recorrido: " : "Colores por abonado/entidad: ");
            for (int i = 0; i < etiquetas.size(); i++) {
                if (i > 0) html.append(" · ");
                String etiqueta = etiquetas.get(i);
                Color color = ColorAnaliticoHelper.colorEntidad(etiqueta);
                html.append("<font color='").append(ColorAnaliticoHelper.aHex(color)).append("'>■</font> ")
                        .append(etiqueta);
                // Stops after the eighth entry when more remain and adds an ellipsis. Nine or ten
                // keys show eight plus "...", while exactly eight show all of them with no
                // ellipsis.
                if (i >= 7 && etiquetas.size() > i + 1) {
                    html.append(" · ...");
                    break;
                }
            }
        }
        html.append("</html>");
        lblLeyenda.setText(html.toString());
    }

    /**
     * Single source of the step count. Every step accessor bounds-checks against it, so switching
     * modes needs no other changes.
     */
    private int cantidadPasosTemporales() {
        return resolucionUnificada != null
                ? secuenciaTemporalUnificada.size()
                : secuenciaTemporalGeneral.size();
    }

    /**
     * Step i draws i + 1 trail points. For example, 4 steps give [1, 2, 3, 4], so step 0 shows
     * only the first point and the last step shows the whole line.
     */
    private int[] calcularPuntosRecorridoPorPaso() {
        int total = cantidadPasosTemporales();
        int[] salida = new int[total];
        for (int i = 0; i < total; i++) {
            salida[i] = i + 1;
        }
        return salida;
    }

    /**
     * Unified records return their stored latitude. For base events the text is trimmed and a
     * decimal comma is accepted, so " -34,6 " parses to -34.6. Any failure, including null text,
     * yields null instead of an exception.
     */
    private Double latitudPaso(int indice) {
        if (indice < 0 || indice >= cantidadPasosTemporales()) return null;
        if (resolucionUnificada != null) {
            return secuenciaTemporalUnificada.get(indice).getLatitud();
        }
        EventoAnalitico eventoAnalitico = secuenciaTemporalGeneral.get(indice);
        if (eventoAnalitico == null || eventoAnalitico.getEvento() == null) {
            return null;
        }
        try {
            return Double.valueOf(eventoAnalitico.getEvento().getLatitud().trim().replace(',', '.'));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same rules as latitudPaso for the longitude field: the unified value is returned as is,
     * comma decimals are accepted, and unparsable or null text gives null.
     */
    private Double longitudPaso(int indice) {
        if (indice < 0 || indice >= cantidadPasosTemporales()) return null;
        if (resolucionUnificada != null) {
            return secuenciaTemporalUnificada.get(indice).getLongitud();
        }
        EventoAnalitico eventoAnalitico = secuenciaTemporalGeneral.get(indice);
        if (eventoAnalitico == null || eventoAnalitico.getEvento() == null) {
            return null;
        }
        try {
            return Double.valueOf(eventoAnalitico.getEvento().getLongitud().trim().replace(',', '.'));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null outside the sequence, and actualizarTextoReproductor then prints "sin fecha".
     */
    private LocalDateTime momentoPaso(int indice) {
        if (indice < 0 || indice >= cantidadPasosTemporales()) return null;
        if (resolucionUnificada != null) {
            return secuenciaTemporalUnificada.get(indice).getMomento();
        }
        return secuenciaTemporalGeneral.get(indice).getInicioTemporal();
    }

    /**
     * Builds the location shown in the status line. Cell "C1" with locality "X" and province "Y"
     * gives "C1 — X (Y)". The province is left out when it is blank or equals the locality
     * ignoring case, and a missing cell becomes "SIN CELDA".
     */
    private String ubicacionPaso(int indice) {
        if (indice < 0 || indice >= cantidadPasosTemporales()) return "—";
        if (resolucionUnificada != null) {
            return secuenciaTemporalUnificada.get(indice).getUbicacionVisible();
        }
        EventoAnalitico eventoAnalitico = secuenciaTemporalGeneral.get(indice);
        if (eventoAnalitico == null || eventoAnalitico.getEvento() == null) return "—";
        String celda = textoSeguro(eventoAnalitico.getEvento().getIdCelda(), "SIN CELDA");
        String localidad = textoSeguro(eventoAnalitico.getEvento().getLocalidad(), "");
        String provincia = textoSeguro(eventoAnalitico.getEvento().getProvincia(), "");
        StringBuilder sb = new StringBuilder(celda);
        if (!localidad.isEmpty()) sb.append(" — ").append(localidad);
        if (!provincia.isEmpty() && !provincia.equalsIgnoreCase(localidad)) sb.append(" (")
                .append(provincia).append(')');
        return sb.toString();
    }

    /**
     * Picks the most specific identity available: the event id first, then the other-source id
     * plus record id when both exist, and finally the record's unique key. Base events without an
     * id give "—".
     */
    private String identidadPaso(int indice) {
        if (indice < 0 || indice >= cantidadPasosTemporales()) return "—";
        if (resolucionUnificada != null) {
            RegistroCartograficoAnalitico registro = secuenciaTemporalUnificada.get(indice);
            if (registro.getIdEvento() != null) return "ID evento " + registro.getIdEvento();
            if (registro.getIdFuenteOtra() != null && registro.getIdRegistroOtraFuente() != null) {
                return "Fuente " + registro.getIdFuenteOtra() + " · Registro " + registro.getIdRegistroOtraFuente();
            }
            return registro.getClaveUnica();
        }
        EventoAnalitico eventoAnalitico = secuenciaTemporalGeneral.get(indice);
        Integer id = eventoAnalitico == null || eventoAnalitico.getEvento() == null
                ? null : eventoAnalitico.getEvento().getIdEvento();
        return id == null ? "—" : "ID evento " + id;
    }

    /**
     * Index 1 of the direction combo is "Reciente → antiguo". Any other index, including the
     * default 0, plays oldest to newest.
     */
    private boolean sentidoInverso() {
        return cmbSentidoReproduccion.getSelectedIndex() == 1;
    }

    /**
     * The delay is 1000 ms divided by the speed: 0.5x → 2000, 2x → 500, 4x → 250, 8x → 125. "1x"
     * and any unmatched text give 1000. The strings must match the combo model exactly.
     */
    private int demoraReproduccionMs() {
        String valor = String.valueOf(cmbVelocidadReproduccion.getSelectedItem());
        if ("0.5x".equals(valor)) return 2000;
        if ("2x".equals(valor)) return 500;
        if ("4x".equals(valor)) return 250;
        if ("8x".equals(valor)) return 125;
        return 1000;
    }

    /**
     * If the current index is already at the end for the chosen direction, it first jumps back to
     * that direction's start, so pressing play after a finished run replays it. The initial delay
     * equals the period, so the first advance waits one full interval.
     */
    private void iniciarTimerReproduccion() {
        int total = cantidadPasosTemporales();
        if (total < 2) return;
        reproduccionTemporalActiva = true;
        if (!sentidoInverso() && indiceTemporal >= total - 1) {
            aplicarPasoTemporal(0, true);
        } else if (sentidoInverso() && indiceTemporal <= 0) {
            aplicarPasoTemporal(total - 1, true);
        }
        if (timerReproduccion == null) {
            timerReproduccion = new Timer(demoraReproduccionMs(), e -> avanzarTimerReproduccion());
        }
        // The delays are refreshed on every start, so a speed chosen while paused takes effect on
        // resume.
        timerReproduccion.setDelay(demoraReproduccionMs());
        timerReproduccion.setInitialDelay(demoraReproduccionMs());
        timerReproduccion.start();
        actualizarBotonesReproductor();
    }

    /**
     * Only pauses. The index, the trail limit and reproduccionTemporalActiva are kept, so the map
     * stays on the current step and play resumes from there.
     */
    private void detenerTimerReproduccion() {
        if (timerReproduccion != null) {
            timerReproduccion.stop();
        }
        actualizarBotonesReproductor();
    }

    /**
     * One timer tick. It moves one step in the chosen direction and stops once it reaches the end.
     * For example, forward with 5 steps at index 3 applies index 4 and then stops, so the button
     * switches back to REPRODUCIR.
     */
    private void avanzarTimerReproduccion() {
        int total = cantidadPasosTemporales();
        if (total < 2) {
            detenerTimerReproduccion();
            return;
        }
        int siguiente = sentidoInverso() ? indiceTemporal - 1 : indiceTemporal + 1;
        // Covers a direction change during playback that leaves no next step, so the timer never
        // applies an out-of-range index.
        if (siguiente < 0 || siguiente >= total) {
            detenerTimerReproduccion();
            return;
        }
        aplicarPasoTemporal(siguiente, true);
        if ((!sentidoInverso() && siguiente >= total - 1)
                || (sentidoInverso() && siguiente <= 0)) {
            detenerTimerReproduccion();
        }
    }

    /**
     * Central step setter used by the buttons, the slider and the timer. The index is clamped into
     * range, so 7 with 5 steps becomes 4 and −1 becomes 0. It then trims the trail and highlights
     * the step's record or cell.
     */
    private void aplicarPasoTemporal(int indice, boolean activarModoTemporal) {
        int total = cantidadPasosTemporales();
        if (total == 0) {
            return;
        }
        indiceTemporal = Math.max(0, Math.min(indice, total - 1));
        if (activarModoTemporal) reproduccionTemporalActiva = true;
        // Uses the precomputed point count when the array matches the sequence, and otherwise
        // index + 1. Either way step 2 draws 3 points.
        int limitePuntos = puntosRecorridoPorPaso.length == total
                ? puntosRecorridoPorPaso[indiceTemporal] : indiceTemporal + 1;
        mapaPanelAnalitico.setLimiteRecorridoAnalitico(limitePuntos);
        if (resolucionUnificada != null) {
            servicioMapaUnificado.seleccionarRegistro(mapaPanelAnalitico,
                    secuenciaTemporalUnificada.get(indiceTemporal), false);
        } else {
            EventoAnalitico eventoAnalitico = secuenciaTemporalGeneral.get(indiceTemporal);
            // A missing event falls back to an empty cell id rather than skipping the selection
            // call.
            String celda = eventoAnalitico != null && eventoAnalitico.getEvento() != null
                    ? eventoAnalitico.getEvento().getIdCelda() : "";
            servicioMapa.seleccionarCelda(mapaPanelAnalitico, celda, false);
        }
        // Called last so the slider shows the clamped index. It goes through the guard, so it does
        // not trigger its own listener.
        sincronizarSliderTemporal(indiceTemporal);
        actualizarTextoReproductor(true);
        actualizarBotonesReproductor();
    }

    /**
     * Wraps every programmatic slider move in the guard flag. The finally block clears the flag
     * even if setValue throws.
     */
    private void sincronizarSliderTemporal(int valor) {
        actualizandoSliderTemporal = true;
        try {
            sliderTiempoAnalitico.setValue(valor);
        } finally {
            actualizandoSliderTemporal = false;
        }
    }

    /**
     * With mostrarPaso true it describes the current step, for example "Evento 3 de 10 · date · ID
     * evento 42 · cell — place". Otherwise it summarises the whole trip and points the user to the
     * controls.
     */
    private void actualizarTextoReproductor(boolean mostrarPaso) {
        int total = cantidadPasosTemporales();
        if (total < 1) {
            lblEstadoReproduccion.setText("Sin secuencia temporal reproducible.");
            return;
        }
        if (mostrarPaso && indiceTemporal >= 0) {
            LocalDateTime momento = momentoPaso(indiceTemporal);
            String fecha = momento == null ? "sin fecha" : momento.format(FORMATO_FECHA);
            lblEstadoReproduccion.setText("Evento " + (indiceTemporal + 1) + " de " + total
                    + " · " + fecha + " · " + identidadPaso(indiceTemporal)
                    + " · " + ubicacionPaso(indiceTemporal));
        } else {
            lblEstadoReproduccion.setText("Recorrido completo · " + total + (total == 1 ? " evento geográfico" : " eventos geográficos")
                    + " · utilice REPRODUCIR AQUÍ o la línea de tiempo.");
        }
    }

    /**
     * Returns early if the player buttons have not been created. All controls are disabled below
     * two steps; the previous button is also disabled at index 0 and the next button at the last
     * index.
     */
    private void actualizarBotonesReproductor() {
        if (btnPlayPausa == null) return;
        boolean corriendo = timerReproduccion != null && timerReproduccion.isRunning();
        btnPlayPausa.setText(corriendo ? "PAUSAR" : "REPRODUCIR");
        int total = cantidadPasosTemporales();
        boolean disponible = total >= 2;
        btnInicioTiempo.setEnabled(disponible);
        btnPasoAnterior.setEnabled(disponible && indiceTemporal > 0);
        btnPlayPausa.setEnabled(disponible);
        btnPasoSiguiente.setEnabled(disponible && indiceTemporal < total - 1);
        btnFinTiempo.setEnabled(disponible);
        sliderTiempoAnalitico.setEnabled(disponible);
        cmbSentidoReproduccion.setEnabled(disponible);
        cmbVelocidadReproduccion.setEnabled(disponible);
    }

    /** Instante visible que debe rotular una captura del reproductor analítico. */
    public String getMomentoCapturaVisible() {
        // The step's own time is used only after the user or the player has applied a step.
        // Otherwise, or when that step has no time, the caption falls back to the selection
        // period.
        if (reproduccionTemporalActiva && indiceTemporal >= 0) {
            LocalDateTime momento = momentoPaso(indiceTemporal);
            if (momento != null) return momento.format(FORMATO_FECHA);
        }
        return construirPeriodoVisible();
    }

    /** Paso visible que debe rotular una captura del reproductor analítico. */
    public String getModoCapturaVisible() {
        // Non-trip maps get a fixed label. For trips in step mode, forward playback at index 2 of
        // 10 gives "… · antiguo a reciente · evento 3 de 10".
        if (!esRecorrido()) return "Mapa analítico independiente";
        if (reproduccionTemporalActiva && indiceTemporal >= 0) {
            return "Mapa analítico independiente · " + (sentidoInverso() ? "reciente a antiguo" : "antiguo a reciente")
                    + " · evento " + (indiceTemporal + 1) + " de " + cantidadPasosTemporales();
        }
        return "Mapa analítico independiente · recorrido completo";
    }

    /**
     * Always the whole selection period, unlike getMomentoCapturaVisible, which may narrow to one
     * step.
     */
    public String getRangoCapturaVisible() {
        return construirPeriodoVisible();
    }
    // GEN-BEGIN:variables
    // Variables declaration - do not modify
    private javax.swing.JButton btnCapturar;
    private javax.swing.JButton btnCerrar;
    private javax.swing.JButton btnExportarContexto;
    private javax.swing.JButton btnExportarDetalleViaje;
    private javax.swing.JButton btnFinTiempo;
    private javax.swing.JButton btnInicioTiempo;
    private javax.swing.JButton btnMapaPrincipal;
    private javax.swing.JButton btnPasoAnterior;
    private javax.swing.JButton btnPasoSiguiente;
    private javax.swing.JButton btnPlayPausa;
    private javax.swing.JButton btnReproducirAqui;
    private javax.swing.JCheckBox chkAntenas;
    private javax.swing.JCheckBox chkCoberturas;
    private javax.swing.JCheckBox chkEtiquetas;
    private javax.swing.JComboBox<TipoMapaBase> cmbMapaBase;
    private javax.swing.JComboBox<String> cmbModoEtiquetas;
    private javax.swing.JComboBox<String> cmbModoRastro;
    private javax.swing.JComboBox<String> cmbFormatoDetalleViaje;
    private javax.swing.JComboBox<String> cmbSentidoReproduccion;
    private javax.swing.JComboBox<String> cmbVelocidadReproduccion;
    private javax.swing.JLabel lblCriterio;
    private javax.swing.JLabel lblCriterioValor;
    private javax.swing.JLabel lblEntidades;
    private javax.swing.JLabel lblEntidadesValor;
    private javax.swing.JLabel lblEstado;
    private javax.swing.JLabel lblEstadoReproduccion;
    private javax.swing.JLabel lblMapaBase;
    private javax.swing.JLabel lblLeyenda;
    private javax.swing.JLabel lblModoEtiquetas;
    private javax.swing.JLabel lblModoRastro;
    private javax.swing.JLabel lblPeriodo;
    private javax.swing.JLabel lblPeriodoValor;
    private javax.swing.JLabel lblReferencia;
    private javax.swing.JLabel lblReferenciaValor;
    private javax.swing.JLabel lblSentidoReproduccion;
    private javax.swing.JLabel lblSubtitulo;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JLabel lblVelocidadReproduccion;
    /**
     * The live on-screen map. Capture and main-map handlers reach it through
     * getMapaPanelAnalitico. Export images are drawn from separate off-screen copies, so exporting
     * never changes what the user sees.
     */
    private Vista_Previa.map.MapaPreviewPanel mapaPanelAnalitico;
    private javax.swing.JPanel panelAcciones;
    private javax.swing.JPanel panelCabecera;
    private javax.swing.JPanel panelContexto;
    private javax.swing.JPanel panelHerramientas;
    /**
     * Its visibility is set by inicializarReproductorTemporal. The direction-change handler reads
     * it to ignore changes while the player is hidden.
     */
    private javax.swing.JPanel panelReproductor;
    private javax.swing.JSlider sliderTiempoAnalitico;
    // End of variables declaration
    // GEN-END:variables

    public SolicitudEvidenciaCartograficaAnalitica getSolicitud() { return solicitud; }
    public ResultadoAnalisisBase getResultado() { return resultado; }
    public ResultadoAnalisisUnificado getResultadoUnificado() { return resultadoUnificado; }
    public ResultadoResolucionCartograficaAnalitica getResolucionUnificada() { return resolucionUnificada; }
    /**
     * Gives the capture and main-map handlers the on-screen panel itself, including its current
     * step, trail limit and display flags.
     */
    public MapaPreviewPanel getMapaPanelAnalitico() { return mapaPanelAnalitico; }

    /**
     * Same text as the period label: a single time, a "from — to" range, or "—".
     */
    public String getPeriodoVisible() {
        return construirPeriodoVisible();
    }

    /**
     * The name prefers the request's origin reference and falls back to its type's visible text.
     * The context prefers the entity text. Without a request, fixed placeholders are used. The
     * target wraps the live panel.
     */
    public ObjetivoCapturaMapa crearObjetivoCaptura() {
        String nombre = solicitud == null ? "Mapa analítico"
                : textoSeguro(solicitud.getReferenciaOrigen(), solicitud.getTipo().getTextoVisible());
        String contexto = solicitud == null ? "Selección analítica"
                : textoSeguro(solicitud.getEntidades(), "Selección analítica");
        return new ObjetivoCapturaMapa(nombre, "Mapa analítico independiente", contexto, mapaPanelAnalitico, null);
    }

    /**
     * A null evidence leaves the status unchanged. Otherwise the status shows the evidence code
     * and whether it is already in the report or still pending.
     */
    public void informarEvidenciaRegistrada(EvidenciaCartograficaAnalitica evidencia) {
        if (evidencia == null) return;
        lblEstado.setText("Captura registrada como " + evidencia.getCodigo()
                + (evidencia.isIncluidaReporte()
                ? " · incorporada al reporte" : " · pendiente de incorporar al reporte"));
    }

    /**
     * Both bounds null (or no request) gives "—", and equal bounds give one formatted time. A
     * single missing bound shows "—" on that side, for example a start with no end renders as
     * "start — —".
     */
    private String construirPeriodoVisible() {
        if (solicitud == null || (solicitud.getDesde() == null && solicitud.getHasta() == null)) {
            return "—";
        }
        LocalDateTime desde = solicitud.getDesde();
        LocalDateTime hasta = solicitud.getHasta();
        if (desde != null && hasta != null && desde.equals(hasta)) {
            return desde.format(FORMATO_FECHA);
        }
        return (desde == null ? "—" : desde.format(FORMATO_FECHA))
                + " — "
                + (hasta == null ? "—" : hasta.format(FORMATO_FECHA));
    }

    /**
     * Trims the value and returns the default when it is null or blank, so "  " gives the default
     * and " A " gives "A".
     */
    private String textoSeguro(String valor, String defecto) {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? defecto : limpio;
    }

    // GEN-BEGIN:initComponents
    @SuppressWarnings("unchecked")
    private void initComponents() {

        panelCabecera = new javax.swing.JPanel();
        lblTitulo = new javax.swing.JLabel();
        lblSubtitulo = new javax.swing.JLabel();
        panelContexto = new javax.swing.JPanel();
        lblReferencia = new javax.swing.JLabel();
        lblReferenciaValor = new javax.swing.JLabel();
        lblEntidades = new javax.swing.JLabel();
        lblEntidadesValor = new javax.swing.JLabel();
        lblPeriodo = new javax.swing.JLabel();
        lblPeriodoValor = new javax.swing.JLabel();
        lblCriterio = new javax.swing.JLabel();
        lblCriterioValor = new javax.swing.JLabel();
        panelHerramientas = new javax.swing.JPanel();
        lblMapaBase = new javax.swing.JLabel();
        cmbMapaBase = new javax.swing.JComboBox<>();
        chkCoberturas = new javax.swing.JCheckBox();
        chkAntenas = new javax.swing.JCheckBox();
        chkEtiquetas = new javax.swing.JCheckBox();
        lblModoEtiquetas = new javax.swing.JLabel();
        cmbModoEtiquetas = new javax.swing.JComboBox<>();
        lblLeyenda = new javax.swing.JLabel();
        mapaPanelAnalitico = new Vista_Previa.map.MapaPreviewPanel();
        panelReproductor = new javax.swing.JPanel();
        lblEstadoReproduccion = new javax.swing.JLabel();
        lblSentidoReproduccion = new javax.swing.JLabel();
        cmbSentidoReproduccion = new javax.swing.JComboBox<>();
        btnInicioTiempo = new javax.swing.JButton();
        btnPasoAnterior = new javax.swing.JButton();
        btnPlayPausa = new javax.swing.JButton();
        btnPasoSiguiente = new javax.swing.JButton();
        btnFinTiempo = new javax.swing.JButton();
        sliderTiempoAnalitico = new javax.swing.JSlider();
        lblVelocidadReproduccion = new javax.swing.JLabel();
        cmbVelocidadReproduccion = new javax.swing.JComboBox<>();
        lblModoRastro = new javax.swing.JLabel();
        cmbModoRastro = new javax.swing.JComboBox<>();
        panelAcciones = new javax.swing.JPanel();
        lblEstado = new javax.swing.JLabel();
        btnReproducirAqui = new javax.swing.JButton();
        btnCapturar = new javax.swing.JButton();
        btnExportarContexto = new javax.swing.JButton();
        cmbFormatoDetalleViaje = new javax.swing.JComboBox<>();
        btnExportarDetalleViaje = new javax.swing.JButton();
        btnMapaPrincipal = new javax.swing.JButton();
        btnCerrar = new javax.swing.JButton();

        // DISPOSE_ON_CLOSE makes the close box fire windowClosed, which stops the timer and
        // releases the map.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Mapa Analítico");
        // This 900×700 minimum can be lowered later by ajustarAlAreaUtilPantalla on smaller
        // screens.
        setMinimumSize(new java.awt.Dimension(900, 700));

        panelCabecera.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 12, 6, 12));

        lblTitulo.setFont(new java.awt.Font("Arial", 1, 18)); // NOI18N
        lblTitulo.setText("MAPA ANALÍTICO INDEPENDIENTE");

        lblSubtitulo.setFont(new java.awt.Font("Arial", 0, 12)); // NOI18N
        lblSubtitulo.setText("Muestra únicamente las celdas y eventos relacionados con la selección analítica actual.");

        javax.swing.GroupLayout panelCabeceraLayout = new javax.swing.GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        panelCabeceraLayout.setHorizontalGroup(
            panelCabeceraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(panelCabeceraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblTitulo)
                    .addComponent(lblSubtitulo))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelCabeceraLayout.setVerticalGroup(
            panelCabeceraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addComponent(lblTitulo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblSubtitulo)
                .addGap(0, 0, 0))
        );

        panelContexto.setBorder(javax.swing.BorderFactory.createTitledBorder("SELECCIÓN ANALÍTICA"));

        lblReferencia.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        lblReferencia.setText("Referencia:");

        lblReferenciaValor.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        lblReferenciaValor.setText("—");

        lblEntidades.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        lblEntidades.setText("Entidades:");

        lblEntidadesValor.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        lblEntidadesValor.setText("—");

        lblPeriodo.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        lblPeriodo.setText("Período:");

        lblPeriodoValor.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        lblPeriodoValor.setText("—");

        lblCriterio.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        lblCriterio.setText("Criterio:");

        lblCriterioValor.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        lblCriterioValor.setText("—");

        javax.swing.GroupLayout panelContextoLayout = new javax.swing.GroupLayout(panelContexto);
        panelContexto.setLayout(panelContextoLayout);
        panelContextoLayout.setHorizontalGroup(
            panelContextoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelContextoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelContextoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(lblReferencia)
                    .addComponent(lblEntidades))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelContextoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblReferenciaValor, javax.swing.GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                    .addComponent(lblEntidadesValor, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(panelContextoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(lblPeriodo)
                    .addComponent(lblCriterio))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelContextoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblPeriodoValor, javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .addComponent(lblCriterioValor, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelContextoLayout.setVerticalGroup(
            panelContextoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelContextoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelContextoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblReferencia)
                    .addComponent(lblReferenciaValor)
                    .addComponent(lblPeriodo)
                    .addComponent(lblPeriodoValor))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelContextoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblEntidades)
                    .addComponent(lblEntidadesValor)
                    .addComponent(lblCriterio)
                    .addComponent(lblCriterioValor))
                .addContainerGap())
        );

        panelHerramientas.setBorder(javax.swing.BorderFactory.createTitledBorder("VISTA DEL MAPA"));

        lblMapaBase.setText("Mapa base:");

        cmbMapaBase.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbMapaBaseActionPerformed(evt);
            }
        });

        chkCoberturas.setSelected(true);
        chkCoberturas.setText("Coberturas");
        chkCoberturas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkCoberturasActionPerformed(evt);
            }
        });

        chkAntenas.setSelected(true);
        chkAntenas.setText("Antenas");
        chkAntenas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkAntenasActionPerformed(evt);
            }
        });

        chkEtiquetas.setSelected(true);
        chkEtiquetas.setText("Etiquetas");
        chkEtiquetas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkEtiquetasActionPerformed(evt);
            }
        });

        lblModoEtiquetas.setText("Etiquetas:");

        // Keep this order in step with modoEtiquetasSeleccionado, which reads only the selected
        // index.
        cmbModoEtiquetas.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Todas", "Sólo actual", "Ninguna" }));
        cmbModoEtiquetas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbModoEtiquetasActionPerformed(evt);
            }
        });

        lblLeyenda.setFont(new java.awt.Font("Arial", 0, 10)); // NOI18N
        lblLeyenda.setText("Leyenda: punto rojo = antena · área coloreada = cobertura aproximada · etiqueta = celda");

        javax.swing.GroupLayout panelHerramientasLayout = new javax.swing.GroupLayout(panelHerramientas);
        panelHerramientas.setLayout(panelHerramientasLayout);
        panelHerramientasLayout.setHorizontalGroup(
            panelHerramientasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelHerramientasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelHerramientasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelHerramientasLayout.createSequentialGroup()
                        .addComponent(lblMapaBase)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbMapaBase, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(20, 20, 20)
                        .addComponent(chkCoberturas)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(chkAntenas)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(chkEtiquetas)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblModoEtiquetas)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbModoEtiquetas, javax.swing.GroupLayout.PREFERRED_SIZE, 135, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(lblLeyenda, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelHerramientasLayout.setVerticalGroup(
            panelHerramientasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelHerramientasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelHerramientasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMapaBase)
                    .addComponent(cmbMapaBase, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(chkCoberturas)
                    .addComponent(chkAntenas)
                    .addComponent(chkEtiquetas)
                    .addComponent(lblModoEtiquetas)
                    .addComponent(cmbModoEtiquetas, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblLeyenda)
                .addContainerGap())
        );

        mapaPanelAnalitico.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        mapaPanelAnalitico.setMinimumSize(new java.awt.Dimension(700, 400));

        panelReproductor.setBorder(javax.swing.BorderFactory.createTitledBorder("REPRODUCCIÓN DEL DESPLAZAMIENTO"));

        lblEstadoReproduccion.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        lblEstadoReproduccion.setText("Recorrido completo.");

        lblSentidoReproduccion.setText("Sentido:");

        // Index 1 must stay "Reciente → antiguo", because sentidoInverso tests that index.
        cmbSentidoReproduccion.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Antiguo → reciente", "Reciente → antiguo" }));
        cmbSentidoReproduccion.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbSentidoReproduccionActionPerformed(evt);
            }
        });

        btnInicioTiempo.setText("INICIO");
        btnInicioTiempo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnInicioTiempoActionPerformed(evt);
            }
        });

        btnPasoAnterior.setText("<");
        btnPasoAnterior.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPasoAnteriorActionPerformed(evt);
            }
        });

        btnPlayPausa.setText("REPRODUCIR");
        btnPlayPausa.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPlayPausaActionPerformed(evt);
            }
        });

        btnPasoSiguiente.setText(">");
        btnPasoSiguiente.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPasoSiguienteActionPerformed(evt);
            }
        });

        btnFinTiempo.setText("FIN");
        btnFinTiempo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFinTiempoActionPerformed(evt);
            }
        });

        // Setting the value here comes before the listener is added and before the range is known.
        // inicializarReproductorTemporal later sets the real range under the guard flag.
        sliderTiempoAnalitico.setValue(0);
        sliderTiempoAnalitico.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                sliderTiempoAnaliticoStateChanged(evt);
            }
        });

        lblVelocidadReproduccion.setText("Velocidad:");

        // These labels are matched as text by demoraReproduccionMs. Index 1 ("1x") is the default
        // 1000 ms delay.
        cmbVelocidadReproduccion.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "0.5x", "1x", "2x", "4x", "8x" }));
        cmbVelocidadReproduccion.setSelectedIndex(1);
        cmbVelocidadReproduccion.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbVelocidadReproduccionActionPerformed(evt);
            }
        });

        lblModoRastro.setText("Rastro:");

        // Keep this order in step with modoRastroSeleccionado, which maps indexes 0 to 3 in this
        // sequence.
        cmbModoRastro.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Acumulado", "Sólo movimiento actual", "Anterior + actual", "Completo al final" }));
        cmbModoRastro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbModoRastroActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelReproductorLayout = new javax.swing.GroupLayout(panelReproductor);
        panelReproductor.setLayout(panelReproductorLayout);
        panelReproductorLayout.setHorizontalGroup(
            panelReproductorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelReproductorLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelReproductorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblEstadoReproduccion, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelReproductorLayout.createSequentialGroup()
                        .addComponent(lblSentidoReproduccion)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbSentidoReproduccion, javax.swing.GroupLayout.PREFERRED_SIZE, 175, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(14, 14, 14)
                        .addComponent(btnInicioTiempo, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnPasoAnterior, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnPlayPausa, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnPasoSiguiente, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnFinTiempo, javax.swing.GroupLayout.PREFERRED_SIZE, 58, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(14, 14, 14)
                        .addComponent(sliderTiempoAnalitico, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                        .addGap(14, 14, 14)
                        .addComponent(lblModoRastro)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbModoRastro, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(14, 14, 14)
                        .addComponent(lblVelocidadReproduccion)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbVelocidadReproduccion, javax.swing.GroupLayout.PREFERRED_SIZE, 78, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        panelReproductorLayout.setVerticalGroup(
            panelReproductorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelReproductorLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblEstadoReproduccion)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelReproductorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSentidoReproduccion)
                    .addComponent(cmbSentidoReproduccion, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnInicioTiempo)
                    .addComponent(btnPasoAnterior)
                    .addComponent(btnPlayPausa)
                    .addComponent(btnPasoSiguiente)
                    .addComponent(btnFinTiempo)
                    .addComponent(sliderTiempoAnalitico, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblModoRastro)
                    .addComponent(cmbModoRastro, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblVelocidadReproduccion)
                    .addComponent(cmbVelocidadReproduccion, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        panelAcciones.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 10, 10, 10));

        lblEstado.setText("Vista independiente preparada.");

        btnReproducirAqui.setText("REPRODUCIR AQUÍ");
        btnReproducirAqui.setToolTipText("Reproduce la secuencia temporal dentro de este Mapa Analítico.");
        btnReproducirAqui.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnReproducirAquiActionPerformed(evt);
            }
        });

        btnCapturar.setText("CAPTURAR");
        btnCapturar.setToolTipText("Guarda una captura CART de esta vista para poder incorporarla al reporte desde el Módulo Analítico.");
        btnCapturar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCapturarActionPerformed(evt);
            }
        });

        btnExportarContexto.setText("EXPORTAR MAPA...");
        btnExportarContexto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportarContextoActionPerformed(evt);
            }
        });

        // The selected text is passed to Formato.desdeTexto when exporting. Index 2 ("PDF + XLSX")
        // is the default.
        cmbFormatoDetalleViaje.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "PDF", "XLSX", "PDF + XLSX" }));
        cmbFormatoDetalleViaje.setSelectedIndex(2);
        cmbFormatoDetalleViaje.setToolTipText("Formato del detalle completo de eventos del viaje.");

        btnExportarDetalleViaje.setText("EXPORTAR DETALLE");
        btnExportarDetalleViaje.setToolTipText("Exporta el listado completo de eventos de este viaje en PDF, XLSX o ambos.");
        btnExportarDetalleViaje.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportarDetalleViajeActionPerformed(evt);
            }
        });

        btnMapaPrincipal.setText("ABRIR EN MAPA PRINCIPAL");
        btnMapaPrincipal.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMapaPrincipalActionPerformed(evt);
            }
        });

        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCerrarActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelAccionesLayout = new javax.swing.GroupLayout(panelAcciones);
        panelAcciones.setLayout(panelAccionesLayout);
        panelAccionesLayout.setHorizontalGroup(
            panelAccionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelAccionesLayout.createSequentialGroup()
                .addComponent(lblEstado, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(btnReproducirAqui)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCapturar)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnExportarContexto)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cmbFormatoDetalleViaje, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnExportarDetalleViaje)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnMapaPrincipal)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCerrar))
        );
        panelAccionesLayout.setVerticalGroup(
            panelAccionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelAccionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblEstado)
                .addComponent(btnReproducirAqui)
                .addComponent(btnCapturar)
                .addComponent(btnExportarContexto)
                .addComponent(cmbFormatoDetalleViaje, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnExportarDetalleViaje)
                .addComponent(btnMapaPrincipal)
                .addComponent(btnCerrar))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(panelCabecera, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(panelContexto, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelHerramientas, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(mapaPanelAnalitico, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelReproductor, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addComponent(panelAcciones, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(panelCabecera, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelContexto, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelHerramientas, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mapaPanelAnalitico, javax.swing.GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelReproductor, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelAcciones, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // Packing gives the window its preferred size, which configurarVentana then centres and
        // clamps to the screen.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void cmbMapaBaseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbMapaBaseActionPerformed
        Object seleccionado = cmbMapaBase.getSelectedItem();
        // The pattern match skips a null selection, such as the moment a new model is installed.
        if (seleccionado instanceof TipoMapaBase base) {
            mapaPanelAnalitico.setTipoMapaBase(base);
        }
    }//GEN-LAST:event_cmbMapaBaseActionPerformed

    private void chkCoberturasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkCoberturasActionPerformed
        mapaPanelAnalitico.setMostrarCoberturas(chkCoberturas.isSelected());
    }//GEN-LAST:event_chkCoberturasActionPerformed

    private void chkAntenasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkAntenasActionPerformed
        mapaPanelAnalitico.setMostrarAntenas(chkAntenas.isSelected());
    }//GEN-LAST:event_chkAntenasActionPerformed

    private void chkEtiquetasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkEtiquetasActionPerformed
        // The label mode is reapplied along with the flag, so turning labels back on restores the
        // chosen mode.
        mapaPanelAnalitico.setMostrarEtiquetas(chkEtiquetas.isSelected());
        mapaPanelAnalitico.setModoEtiquetasAnalitico(modoEtiquetasSeleccionado());
    }//GEN-LAST:event_chkEtiquetasActionPerformed

    /**
     * Imagen documental del viaje: se prepara una copia del mapa con la
     * secuencia completa, se espera a que carguen los tiles visibles y luego
     * se imprime una sola vez.
     */
    private BufferedImage capturarMapaDocumentoViaje() throws Exception {
        // Single-element arrays carry values out of the lambdas run by invokeAndWait.
        // invokeAndWait refuses to run on the event thread, so this method must be called from a
        // background thread, as the SwingWorkers here do.
        MapaPreviewPanel[] holder = new MapaPreviewPanel[1];
        int[] dimensiones = new int[2];
        TipoMapaBase[] mapaBaseActual = new TipoMapaBase[1];
        SwingUtilities.invokeAndWait(() -> {
            dimensiones[0] = mapaPanelAnalitico.getWidth();
            dimensiones[1] = mapaPanelAnalitico.getHeight();
            mapaBaseActual[0] = mapaPanelAnalitico.getTipoMapaBase();
        });
        // Clamps the image to 1200–1800 px wide and 520–820 px high. A 900 × 450 panel gives 1200
        // × 520, and a 2000 × 1000 panel gives 1800 × 820.
        int ancho = Math.max(1200, Math.min(1800, Math.max(1, dimensiones[0])));
        int alto = Math.max(520, Math.min(820, Math.max(1, dimensiones[1])));
        TipoMapaBase mapaBase = mapaBaseActual[0] == null
                ? TipoMapaBase.OPENSTREETMAP : mapaBaseActual[0];
        // Builds a fresh panel on the event thread with the full accumulated trail and no labels
        // or coverages. The image therefore shows the whole trip regardless of the player state or
        // the user's toggles.
        SwingUtilities.invokeAndWait(() -> {
            MapaPreviewPanel copia = new MapaPreviewPanel();
            copia.setPreferredSize(new Dimension(ancho, alto));
            copia.setSize(ancho, alto);
            copia.doLayout();
            copia.setTipoMapaBase(mapaBase);
            copia.setModoRastroAnalitico(MapaPreviewPanel.ModoRastroAnalitico.ACUMULADO);
            copia.setModoEtiquetasAnalitico(MapaPreviewPanel.ModoEtiquetasAnalitico.NINGUNA);
            if (resolucionUnificada != null) {
                new ServicioMapaAnaliticoUnificado().presentar(copia, resolucionUnificada,
                        true, solicitud == null ? "" : solicitud.getEntidades());
            } else if (resultado != null && solicitud != null) {
                new ServicioMapaAnalitico().actualizarEventosSeleccionados(copia, resultado,
                        solicitud.getIdsEventos(), true, solicitud.getEntidades());
            }
            // The display flags are set after the data is presented, so whatever presentar
            // configures cannot override the fixed document style.
            copia.setMostrarCoberturas(false);
            copia.setMostrarEtiquetas(false);
            copia.setMostrarAntenas(true);
            // The limit is set to every trail point, then the content is framed, so the image
            // covers the complete route.
            copia.setLimiteRecorridoAnalitico(copia.getCantidadPuntosRecorridoAnalitico());
            copia.encuadrarContenidoVisible();
            copia.doLayout();
            copia.repaint();
            holder[0] = copia;
        });
        MapaPreviewPanel copia = holder[0];
        if (copia == null) {
            return null;
        }
        boolean[] tieneContenido = new boolean[1];
        // An empty copy is released at once and null is returned. The trip-detail export turns
        // that null into an error when a PDF is requested.
        SwingUtilities.invokeAndWait(() -> tieneContenido[0] = copia.tieneContenidoCartografico());
        if (!tieneContenido[0]) {
            SwingUtilities.invokeAndWait(copia::liberarRecursosMapa);
            return null;
        }
        try {
            // Polls every 125 ms for up to 6 s, about 48 checks, until at least 88% of the visible
            // tiles report loaded. After the timeout it captures anyway with whatever tiles are
            // present.
            long limite = System.currentTimeMillis() + 6000L;
            while (System.currentTimeMillis() < limite) {
                double[] proporcion = new double[] {0.0};
                SwingUtilities.invokeAndWait(() -> {
                    proporcion[0] = copia.getProporcionTilesVisiblesCargados();
                    copia.repaint();
                });
                if (proporcion[0] >= 0.88) {
                    break;
                }
                Thread.sleep(125L);
            }
            BufferedImage[] imagen = new BufferedImage[1];
            SwingUtilities.invokeAndWait(() -> {
                copia.doLayout();
                // paintImmediately forces a synchronous paint of the whole copy before printAll
                // draws it onto a white, antialiased RGB image.
                copia.paintImmediately(0, 0, ancho, alto);
                BufferedImage salida = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = salida.createGraphics();
                try {
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, ancho, alto);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    copia.printAll(g);
                } finally {
                    g.dispose();
                }
                imagen[0] = salida;
            });
            // The finally below releases the copy's map resources even when waiting or drawing
            // throws. A failure to release is logged instead of hiding the original result.
            return agregarLeyendaEntidadesAImagen(imagen[0]);
        } finally {
            try {
                SwingUtilities.invokeAndWait(copia::liberarRecursosMapa);
            } catch (Exception ex) {
                System.err.println("[Mapa Analítico] No se pudieron liberar recursos de la copia documental: " + ex);
            }
        }
    }

    /**
     * Appends a strip below the map listing each colour key. Without keys the map is returned
     * unchanged, and a null map stays null.
     */
    private BufferedImage agregarLeyendaEntidadesAImagen(BufferedImage mapa) {
        if (mapa == null) {
            return null;
        }
        List<String> recorridos = esRecorrido() && resolucionUnificada != null
                ? ContextoSegmentacionRecorridoAnalitico.grupos(resolucionUnificada)
                : java.util.Collections.emptyList();
        List<String> etiquetas = !recorridos.isEmpty()
                ? recorridos
                : ColorAnaliticoHelper.extraerEntidades(solicitud == null ? "" : solicitud.getEntidades());
        if (etiquetas.isEmpty()) {
            return mapa;
        }
        boolean porRecorrido = !recorridos.isEmpty();
        // Rows are the label count divided by three, rounded up, at 24 px each under a 34 px
        // header. For example, 7 labels give (7 + 2) / 3 = 3 rows, so 34 + 72 = 106 px.
        int altoLeyenda = 34 + (((etiquetas.size() + 2) / 3) * 24);
        BufferedImage salida = new BufferedImage(mapa.getWidth(), mapa.getHeight() + altoLeyenda,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = salida.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, salida.getWidth(), salida.getHeight());
            g.drawImage(mapa, 0, 0, null);
            int y0 = mapa.getHeight();
            g.setColor(new Color(245, 247, 249));
            g.fillRect(0, y0, salida.getWidth(), altoLeyenda);
            g.setColor(new Color(205, 216, 225));
            g.drawLine(0, y0, salida.getWidth(), y0);
            g.setFont(new Font("Arial", Font.BOLD, 14));
            g.setColor(new Color(40, 66, 108));
            g.drawString(porRecorrido
                    ? "COLORES POR VIAJE / RECORRIDO" : "COLORES POR ABONADO / ENTIDAD", 14, y0 + 21);
            g.setFont(new Font("Arial", Font.PLAIN, 13));
            // Uses up to three columns, each at least 220 px. A 1200 px image with 5 labels gives
            // 400 px columns: labels 0–2 on row 0 and 3–4 on row 1.
            int columnas = Math.min(3, Math.max(1, etiquetas.size()));
            int anchoColumna = Math.max(220, salida.getWidth() / columnas);
            for (int i = 0; i < etiquetas.size(); i++) {
                int fila = i / columnas;
                int col = i % columnas;
                int x = 14 + col * anchoColumna;
                int y = y0 + 43 + fila * 24;
                String etiqueta = etiquetas.get(i);
                Color color = ColorAnaliticoHelper.colorEntidad(etiqueta);
                g.setColor(color);
                g.fillRect(x, y - 12, 14, 14);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x, y - 12, 14, 14);
                // Long names are shortened by ColorAnaliticoHelper.abreviarEntidad with a limit of
                // 42, so they stay inside their column.
                g.drawString(ColorAnaliticoHelper.abreviarEntidad(etiqueta, 42), x + 21, y);
            }
        } finally {
            g.dispose();
        }
        return salida;
    }

    /**
     * Like the trip capture, but the copy reproduces what the user currently sees: base layer,
     * coverage/antenna/label toggles, and label and trail modes, all read on the event thread
     * before the copy is built.
     */
    private BufferedImage capturarMapaDocumentoContextual() throws Exception {
        int[] dim = new int[2];
        TipoMapaBase[] base = new TipoMapaBase[1];
        boolean[] cob = new boolean[1];
        boolean[] ant = new boolean[1];
        boolean[] etq = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            dim[0] = mapaPanelAnalitico.getWidth();
            dim[1] = mapaPanelAnalitico.getHeight();
            base[0] = mapaPanelAnalitico.getTipoMapaBase();
            cob[0] = chkCoberturas.isSelected();
            ant[0] = chkAntenas.isSelected();
            etq[0] = chkEtiquetas.isSelected();
        });
        // Same size clamps as the trip capture: 1200–1800 wide and 520–820 high.
        int ancho = Math.max(1200, Math.min(1800, Math.max(1, dim[0])));
        int alto = Math.max(520, Math.min(820, Math.max(1, dim[1])));

        MapaPreviewPanel[] holder = new MapaPreviewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            MapaPreviewPanel copia = new MapaPreviewPanel();
            copia.setPreferredSize(new Dimension(ancho, alto));
            copia.setSize(ancho, alto);
            copia.doLayout();
            copia.setTipoMapaBase(base[0] == null ? TipoMapaBase.OPENSTREETMAP : base[0]);
            copia.setMostrarCoberturas(cob[0]);
            copia.setMostrarAntenas(ant[0]);
            copia.setMostrarEtiquetas(etq[0]);
            copia.setModoEtiquetasAnalitico(modoEtiquetasSeleccionado());
            copia.setModoRastroAnalitico(modoRastroSeleccionado());
            if (resolucionUnificada != null) {
                new ServicioMapaAnaliticoUnificado().presentar(copia, resolucionUnificada,
                        esRecorrido(), solicitud == null ? "" : solicitud.getEntidades());
            } else if (resultado != null && solicitud != null && solicitud.tieneEventos()) {
                servicioMapa.actualizarEventosSeleccionados(copia, resultado,
                        solicitud.getIdsEventos(), esRecorrido(), solicitud.getEntidades());
            }
            copia.encuadrarContenidoVisible();
            copia.doLayout();
            copia.repaint();
            holder[0] = copia;
        });
        MapaPreviewPanel copia = holder[0];
        if (copia == null) return null;
        try {
            // Same tile wait as the trip capture: up to 6 s, every 125 ms, until 88% of the
            // visible tiles are loaded.
            long limite = System.currentTimeMillis() + 6000L;
            while (System.currentTimeMillis() < limite) {
                double[] prop = new double[] {0.0};
                SwingUtilities.invokeAndWait(() -> {
                    prop[0] = copia.getProporcionTilesVisiblesCargados();
                    copia.repaint();
                });
                if (prop[0] >= 0.88) break;
                Thread.sleep(125L);
            }
            BufferedImage[] out = new BufferedImage[1];
            SwingUtilities.invokeAndWait(() -> {
                BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                try {
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, ancho, alto);
                    copia.printAll(g);
                } finally { g.dispose(); }
                out[0] = img;
            });
            return agregarLeyendaEntidadesAImagen(out[0]);
        } finally {
            try { SwingUtilities.invokeAndWait(copia::liberarRecursosMapa); } catch (Exception ignorado) {}
        }
    }

    /**
     * Exports the current selection. It checks availability, asks for formats and a base file
     * name, then generates the outputs in a SwingWorker and lists each file with its SHA-256.
     */
    private void btnExportarContextoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExportarContextoActionPerformed
        // The unified route also needs resultadoUnificado, because the unified export takes it.
        // Otherwise the base-result route is used whenever the request has events.
        boolean unificadoDisponible = resolucionUnificada != null
                && resolucionUnificada.tieneGeografia() && resultadoUnificado != null;
        boolean legacyDisponible = resultado != null && solicitud != null && solicitud.tieneEventos();
        if (!unificadoDisponible && !legacyDisponible) {
            JOptionPane.showMessageDialog(this, "Esta selección no contiene referencias geográficas exportables.",
                    "BELDELOR - Mapa Analítico", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        DialogoExportacionMapaAnaliticoContextual.Resultado opciones
                = DialogoExportacionMapaAnaliticoContextual.mostrar(this);
        // A null dialog result means the user cancelled, and nothing is changed.
        if (opciones == null) {
            return;
        }

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Seleccionar nombre base de la exportación cartográfica");
        // The suggested file name uses at most the first 8 characters of the analysis id.
        // "abcdef123456" gives MAPA_ANALITICO_abcdef12, and a null id gives just the prefix.
        String id = resultadoUnificado != null ? resultadoUnificado.getIdAnalisis()
                : (resultado == null ? "" : resultado.getIdAnalisis());
        String idCorto = id == null ? "" : id.substring(0, Math.min(8, id.length()));
        fc.setSelectedFile(new File("MAPA_ANALITICO_" + idCorto));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        java.io.File baseDestino = fc.getSelectedFile();
        // The button stays disabled until done() re-enables it, which blocks a second concurrent
        // export.
        btnExportarContexto.setEnabled(false);
        lblEstado.setText("Generando salidas cartográficas contextuales...");

        new SwingWorker<ServicioExportacionMapaAnaliticoContextual.Resultado, Void>() {
            @Override protected ServicioExportacionMapaAnaliticoContextual.Resultado doInBackground() throws Exception {
                BufferedImage imagen = null;
                // An image is rendered only when PNG or PDF is requested. Trips use the full-route
                // capture and other selections the view-matching capture.
                if (opciones.isPng() || opciones.isPdf()) {
                    imagen = esRecorrido() ? capturarMapaDocumentoViaje()
                            : capturarMapaDocumentoContextual();
                }
                ServicioExportacionMapaAnaliticoContextual servicio
                        = new ServicioExportacionMapaAnaliticoContextual();
                if (unificadoDisponible) {
                    return servicio.exportar(resultadoUnificado, resolucionUnificada, solicitud,
                            imagen, baseDestino, opciones);
                }
                // The base-result route has no precomputed resolution, so one is built here in the
                // background from the event ids. A result without geography becomes an error for
                // done().
                ResultadoResolucionCartograficaAnalitica resolucionLegacy
                        = resolverResolucionLegacyExportacion();
                if (resolucionLegacy == null || !resolucionLegacy.tieneGeografia()) {
                    throw new IllegalStateException("La selección no contiene referencias geográficas exportables.");
                }
                return servicio.exportarLegacy(resultado, resolucionLegacy, solicitud,
                        imagen, baseDestino, opciones);
            }
            // Runs on the event thread. get() wraps background failures in an exception whose
            // cause is unwrapped below, so the dialog shows the real message.
            @Override protected void done() {
                btnExportarContexto.setEnabled(true);
                try {
                    ServicioExportacionMapaAnaliticoContextual.Resultado resultadoExportacion = get();
                    StringBuilder mensaje = new StringBuilder("Exportación cartográfica completada.\n\n");
                    for (ServicioExportacionMapaAnaliticoContextual.ArchivoGenerado generado
                            : resultadoExportacion.getArchivos()) {
                        mensaje.append(generado.getTipo()).append(": ")
                                .append(generado.getArchivo().getAbsolutePath()).append("\nSHA-256: ")
                                .append(generado.getSha256()).append("\n\n");
                    }
                    lblEstado.setText("Salidas cartográficas contextuales generadas correctamente.");
                    JOptionPane.showMessageDialog(VentanaMapaAnalitico.this, mensaje.toString().trim(),
                            "BELDELOR - Mapa Analítico", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudo completar la exportación cartográfica.");
                    JOptionPane.showMessageDialog(VentanaMapaAnalitico.this,
                            "No se pudo completar la exportación.\n\nDetalle: "
                            + (causa.getMessage() == null ? causa.toString() : causa.getMessage()),
                            "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }//GEN-LAST:event_btnExportarContextoActionPerformed

    /**
     * Resolves the request's event ids in batches of 300. For example, 650 ids make three calls
     * covering [0,300), [300,600) and [600,650). The records are merged into one result whose
     * requested count is the full id total.
     */
    private ResultadoResolucionCartograficaAnalitica resolverResolucionLegacyExportacion() {
        ResultadoResolucionCartograficaAnalitica total = new ResultadoResolucionCartograficaAnalitica();
        // With no request or no events it returns an empty resolution. The caller then checks
        // tieneGeografia before exporting.
        if (solicitud == null || !solicitud.tieneEventos()) {
            return total;
        }
        List<Integer> ids = new ArrayList<>(solicitud.getIdsEventos());
        total.setReferenciasSolicitadas(ids.size());
        int lote = 300;
        ServicioMapaAnaliticoUnificado servicio = new ServicioMapaAnaliticoUnificado();
        for (int desde = 0; desde < ids.size(); desde += lote) {
            // The interrupt check between batches lets a cancelled worker stop early with a
            // CancellationException instead of resolving every remaining batch.
            if (Thread.currentThread().isInterrupted()) {
                throw new java.util.concurrent.CancellationException();
            }
            int hasta = Math.min(ids.size(), desde + lote);
            ResultadoResolucionCartograficaAnalitica parcial
                    = servicio.resolverIdsEventos(ids.subList(desde, hasta));
            for (RegistroCartograficoAnalitico registro : parcial.getRegistros()) {
                total.agregar(registro);
            }
        }
        // After all batches are merged, the request and the merged result are passed to
        // ContextoSegmentacionRecorridoAnalitico.transferir, the same class the unified path uses
        // for trip groups.
        ContextoSegmentacionRecorridoAnalitico.transferir(solicitud, total);
        return total;
    }

    /**
     * Exports the trip's full event list in the chosen format. It applies only to trip selections
     * with references, and a null destination from the chooser means the user cancelled.
     */
    private void btnExportarDetalleViajeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExportarDetalleViajeActionPerformed
        if (!esRecorrido() || solicitud == null || !solicitud.tieneReferencias()) {
            return;
        }
        ServicioExportacionDetalleViajeAnalitico servicio = new ServicioExportacionDetalleViajeAnalitico();
        ServicioExportacionDetalleViajeAnalitico.Formato formato
                = ServicioExportacionDetalleViajeAnalitico.Formato.desdeTexto(
                        String.valueOf(cmbFormatoDetalleViaje.getSelectedItem()));
        java.io.File base = servicio.seleccionarDestino(this, solicitud, formato);
        if (base == null) {
            return;
        }
        btnExportarDetalleViaje.setEnabled(false);
        lblEstado.setText("Exportando detalle completo del viaje...");
        new SwingWorker<ServicioExportacionDetalleViajeAnalitico.Resultado, Void>() {
            @Override protected ServicioExportacionDetalleViajeAnalitico.Resultado doInBackground() throws Exception {
                BufferedImage mapaDocumento = null;
                // PDF output requires the trip map image. A null capture is turned into an
                // explicit error rather than producing a PDF without a map.
                if (formato.incluyePdf()) {
                    mapaDocumento = capturarMapaDocumentoViaje();
                    if (mapaDocumento == null) {
                        throw new IllegalStateException("No se pudo preparar la imagen cartográfica del viaje para el PDF.");
                    }
                }
                return servicio.exportar(solicitud, base, formato, mapaDocumento);
            }
            @Override protected void done() {
                btnExportarDetalleViaje.setEnabled(true);
                try {
                    ServicioExportacionDetalleViajeAnalitico.Resultado resultadoExportacion = get();
                    StringBuilder mensaje = new StringBuilder("Detalle del viaje generado correctamente.\n\nEventos: ")
                            .append(resultadoExportacion.getDocumento().getCantidadEventos()).append("\n\n");
                    for (ServicioExportacionDetalleViajeAnalitico.ArchivoGenerado generado
                            : resultadoExportacion.getArchivos()) {
                        mensaje.append(generado.getTipo()).append(": ")
                                .append(generado.getArchivo().getAbsolutePath()).append("\nSHA-256: ")
                                .append(generado.getSha256()).append("\n\n");
                    }
                    lblEstado.setText("Detalle del viaje exportado · "
                            + resultadoExportacion.getDocumento().getCantidadEventos() + " eventos.");
                    JOptionPane.showMessageDialog(VentanaMapaAnalitico.this, mensaje.toString().trim(),
                            "BELDELOR - Detalle del viaje", JOptionPane.INFORMATION_MESSAGE);
                } catch (java.util.concurrent.CancellationException ex) {
                    lblEstado.setText("Exportación del detalle del viaje cancelada.");
                } catch (Exception ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudo exportar el detalle del viaje.");
                    JOptionPane.showMessageDialog(VentanaMapaAnalitico.this,
                            "No se pudo exportar el detalle del viaje.\n\nDetalle: "
                            + (causa.getMessage() == null ? causa.toString() : causa.getMessage()),
                            "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }//GEN-LAST:event_btnExportarDetalleViajeActionPerformed

    /**
     * Delegates the capture to the handler. A null result leaves the status unchanged, and any
     * exception is shown with its message.
     */
    private void btnCapturarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCapturarActionPerformed
        if (manejadorCaptura == null) return;
        try {
            EvidenciaCartograficaAnalitica evidencia = manejadorCaptura.capturar(this);
            if (evidencia != null) informarEvidenciaRegistrada(evidencia);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "No se pudo generar la captura analítica.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Mapa Analítico", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnCapturarActionPerformed

    // -------------------------------------------------------------------------
    // Integración con el módulo Mapa: la apertura se delega al manejador recibido.
    // -------------------------------------------------------------------------
    private void btnMapaPrincipalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMapaPrincipalActionPerformed
        if (manejadorMapaPrincipal == null) {
            return;
        }
        manejadorMapaPrincipal.abrirEnMapaPrincipal(this);
    }//GEN-LAST:event_btnMapaPrincipalActionPerformed

    /**
     * Always restarts from the start of the chosen direction: index 0 forward, or the last index
     * in reverse. It then starts the timer.
     */
    private void btnReproducirAquiActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnReproducirAquiActionPerformed
        if (cantidadPasosTemporales() < 2) return;
        detenerTimerReproduccion();
        aplicarPasoTemporal(sentidoInverso() ? cantidadPasosTemporales() - 1 : 0, true);
        iniciarTimerReproduccion();
    }//GEN-LAST:event_btnReproducirAquiActionPerformed

    /**
     * Toggles on the timer's running state, so the button text from actualizarBotonesReproductor
     * always matches the action taken.
     */
    private void btnPlayPausaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPlayPausaActionPerformed
        if (timerReproduccion != null && timerReproduccion.isRunning()) detenerTimerReproduccion();
        else iniciarTimerReproduccion();
    }//GEN-LAST:event_btnPlayPausaActionPerformed

    /**
     * Like every manual navigation, it stops playback before moving so the timer cannot overwrite
     * the chosen step.
     */
    private void btnInicioTiempoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnInicioTiempoActionPerformed
        detenerTimerReproduccion();
        aplicarPasoTemporal(0, true);
    }//GEN-LAST:event_btnInicioTiempoActionPerformed

    private void btnFinTiempoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnFinTiempoActionPerformed
        detenerTimerReproduccion();
        // Math.max keeps the target at 0 for an empty sequence. aplicarPasoTemporal then returns
        // without doing anything.
        aplicarPasoTemporal(Math.max(0, cantidadPasosTemporales() - 1), true);
    }//GEN-LAST:event_btnFinTiempoActionPerformed

    private void btnPasoAnteriorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPasoAnteriorActionPerformed
        detenerTimerReproduccion();
        // Stepping back from index 0 stays at 0. The button is also disabled there.
        aplicarPasoTemporal(Math.max(0, indiceTemporal - 1), true);
    }//GEN-LAST:event_btnPasoAnteriorActionPerformed

    private void btnPasoSiguienteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPasoSiguienteActionPerformed
        detenerTimerReproduccion();
        // Stepping forward from the last index stays there, because of the min with count − 1.
        aplicarPasoTemporal(Math.min(cantidadPasosTemporales() - 1, indiceTemporal + 1), true);
    }//GEN-LAST:event_btnPasoSiguienteActionPerformed

    private void sliderTiempoAnaliticoStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_sliderTiempoAnaliticoStateChanged
        // Ignores changes made by the code itself (guard flag) and changes while the player is
        // unavailable. Only user drags stop playback and jump to the slider value.
        if (actualizandoSliderTemporal || cantidadPasosTemporales() < 2) return;
        detenerTimerReproduccion();
        aplicarPasoTemporal(sliderTiempoAnalitico.getValue(), true);
    }//GEN-LAST:event_sliderTiempoAnaliticoStateChanged

    private void cmbSentidoReproduccionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbSentidoReproduccionActionPerformed
        // Changing direction jumps to the start of the new direction, the last step for reverse or
        // step 0 for forward. It is ignored while the player is hidden.
        if (cantidadPasosTemporales() < 2 || !panelReproductor.isVisible()) return;
        detenerTimerReproduccion();
        aplicarPasoTemporal(sentidoInverso() ? cantidadPasosTemporales() - 1 : 0, true);
    }//GEN-LAST:event_cmbSentidoReproduccionActionPerformed

    private void cmbVelocidadReproduccionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbVelocidadReproduccionActionPerformed
        // Updates a running or paused timer at once, so the next tick uses the new speed. Before
        // the first play there is no timer, and iniciarTimerReproduccion reads the speed then.
        if (timerReproduccion != null) {
            timerReproduccion.setDelay(demoraReproduccionMs());
            timerReproduccion.setInitialDelay(demoraReproduccionMs());
        }
    }//GEN-LAST:event_cmbVelocidadReproduccionActionPerformed

    private void cmbModoRastroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbModoRastroActionPerformed
        // refrescar is called after changing the mode so the current trail is redrawn straight
        // away.
        mapaPanelAnalitico.setModoRastroAnalitico(modoRastroSeleccionado());
        mapaPanelAnalitico.refrescar();
    }//GEN-LAST:event_cmbModoRastroActionPerformed

    private void cmbModoEtiquetasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbModoEtiquetasActionPerformed
        mapaPanelAnalitico.setModoEtiquetasAnalitico(modoEtiquetasSeleccionado());
        mapaPanelAnalitico.refrescar();
    }//GEN-LAST:event_cmbModoEtiquetasActionPerformed

    private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCerrarActionPerformed
        // dispose fires windowClosed, whose listener stops the timer and releases the map
        // resources.
        dispose();
    }//GEN-LAST:event_btnCerrarActionPerformed
}
