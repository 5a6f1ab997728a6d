/*
 * Drives a Swing view of the technical-identity network. It fills the filter combos and turns
 * their selections into a ConfiguracionRedIdentidadTecnicaVisual. On each change a SwingWorker
 * asks the paginated search service for one page of groups and the relational generator for that
 * page's image and node and edge regions, and done() installs them in the zoomable panel. Manual
 * node positions, locked nodes and a bounded undo/redo history are kept here and fed into every
 * render, so a drag reported by the panel updates the position map and starts a fresh render. A
 * revision counter lets only the newest render reach the screen, layouts are saved to and loaded
 * from a properties file, and the rendered page can be exported to PNG, PDF or XLSX in background
 * workers; cargarResultado must supply a result before mostrarRed can draw anything beyond a
 * status message.
 */
package Controladores;

import Herramientas.GeneradorRedIdentidadTecnicaAnalitica;
import Herramientas.GeneradorRedIdentidadTecnicaRelacional;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.MovimientoGrupoNodosRedRelacionalVisual;
import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import Servicios.ContextoExportacionRedIdentidadTecnicaVisual;
import Servicios.ServicioBusquedaPaginadaRedIdentidadTecnicaVisual;
import Servicios.ServicioExportacionRedIdentidadTecnicaVisual;
import Servicios.ServicioExportacionRedIdentidadTecnicaXLSXVisual;
import Servicios.ServicioPaginacionRedIdentidadTecnicaVisual;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class ControladorRedIdentidadTecnicaIntegrada
{
    /**
     * Timestamp pattern for suggested export file names: year, month and day, an underscore, then
     * hour and minute.
     */
    private static final DateTimeFormatter FECHA_ARCHIVO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");
    /**
     * Extension for layout files. Both the save and the load chooser filter on it, and
     * asegurarExtension appends it with a leading dot when the chosen name lacks it.
     */
    private static final String EXT_DISPOSICION = "beldelor-red-tecnica";

    private final java.awt.Window ventanaPadre;
    private final javax.swing.JScrollPane scrollGrafico;
    private final VeldaVik.view.PanelImagenZoomable lblGrafico;
    private final javax.swing.JLabel lblEstado;
    private final javax.swing.JComboBox<String> cmbTipo;
    private final javax.swing.JComboBox<String> cmbVista;
    private final javax.swing.JComboBox<String> cmbMinRegistros;
    private final javax.swing.JComboBox<String> cmbMaxIdentidades;
    private final javax.swing.JButton btnPaginaAnterior;
    private final javax.swing.JLabel lblPagina;
    private final javax.swing.JButton btnPaginaSiguiente;
    private final javax.swing.JComboBox<String> cmbGruposPagina;
    private final javax.swing.JLabel lblBuscar;
    private final javax.swing.JTextField txtBuscar;
    private final javax.swing.JComboBox<String> cmbBuscarModo;
    private final javax.swing.JButton btnBuscar;
    private final javax.swing.JButton btnLimpiarBusqueda;
    private final javax.swing.JButton btnPaginaPrimera;
    private final javax.swing.JLabel lblPuntosIzquierda;
    private final javax.swing.JButton btnPaginaNumeroAnterior;
    private final javax.swing.JButton btnPaginaNumeroActual;
    private final javax.swing.JButton btnPaginaNumeroSiguiente;
    private final javax.swing.JLabel lblPuntosDerecha;
    private final javax.swing.JButton btnPaginaUltima;
    private final javax.swing.JButton btnSeleccionarTodos;
    private final javax.swing.JButton btnLimpiarSeleccion;
    private final javax.swing.JButton btnEncuadrar;
    private final javax.swing.JButton btnZoom100;
    private final javax.swing.JButton btnDeshacer;
    private final javax.swing.JButton btnRehacer;
    private final javax.swing.JButton btnVerReferencias;
    private final javax.swing.JButton btnBloquear;
    private final javax.swing.JButton btnLiberarBloqueos;
    private final javax.swing.JButton btnRestablecerSeleccion;
    private final javax.swing.JButton btnRestablecerTodo;
    private final javax.swing.JButton btnAlinearH;
    private final javax.swing.JButton btnAlinearV;
    private final javax.swing.JButton btnDistribuirH;
    private final javax.swing.JButton btnDistribuirV;
    private final javax.swing.JButton btnMoverIzquierda;
    private final javax.swing.JButton btnMoverArriba;
    private final javax.swing.JButton btnMoverAbajo;
    private final javax.swing.JButton btnMoverDerecha;
    private final javax.swing.JButton btnRutaAnterior;
    private final javax.swing.JButton btnRutaSiguiente;
    private final javax.swing.JButton btnTramoAnterior;
    private final javax.swing.JButton btnTramoSiguiente;
    private final javax.swing.JButton btnGuardarDisposicion;
    private final javax.swing.JButton btnCargarDisposicion;
    private final javax.swing.JButton btnExportarPng;
    private final javax.swing.JButton btnExportarPdf;
    private final javax.swing.JButton btnExportarXlsx;

    /**
     * Analysis result now shown. cargarResultado compares it by reference to decide whether all
     * per-result state must be reset.
     */
    private ResultadoAnalisisUnificado resultado;
    /**
     * Map handler that is only passed through, unchanged, to the references dialog.
     */
    private DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa;
    /**
     * Maps a node key to its user-chosen position, with each point clamped to at least (70, 120).
     * A copy goes to every render, and layout files write the entries in insertion order.
     */
    private final Map<String, Point> posicionesManuales = new LinkedHashMap<>();
    /**
     * Keys of nodes whose position may not change. aplicarMovimientos skips them, and
     * aplicarBloqueosAlVisor publishes a copy to the panel as a client property.
     */
    private final Set<String> nodosBloqueados = new LinkedHashSet<>();
    /**
     * Undo stack of whole position-map snapshots, newest at the tail, capped at 50 by
     * guardarDeshacer. Lock state is not part of a snapshot, so undo never restores or removes
     * locks.
     */
    private final Deque<Map<String, Point>> historialDeshacer = new ArrayDeque<>();
    /**
     * Redo stack filled by deshacer. guardarDeshacer clears it whenever a new change is recorded.
     */
    private final Deque<Map<String, Point>> historialRehacer = new ArrayDeque<>();
    /**
     * Set while code fills combos or the search field, so their listeners return without
     * scheduling a search or starting a render.
     */
    private boolean actualizandoFiltros;
    /**
     * One-based page requested by the next render. done() replaces it with the page number that
     * the service actually returned.
     */
    private int paginaActual = 1;
    /**
     * Raised on every render start and every cancel. Each worker captures the value when it starts
     * and drops its result in done() unless the value still matches, so only the newest request
     * updates the panel.
     */
    private long revisionRender;
    /**
     * Requests a single fit-to-view after the next successful render. done() clears it, so
     * re-renders caused by drags or undo keep the user's zoom.
     */
    private boolean encuadrarAlFinal;
    /**
     * Render worker in flight, or null after cancelarRender. restaurarHabilitacionExportacion
     * checks it so that an export cannot re-enable buttons while a page is still loading.
     */
    private SwingWorker<CargaVisual, Void> tareaRender;
    /**
     * Non-repeating timer that edits to the search text restart, so the search runs only after
     * typing pauses.
     */
    private javax.swing.Timer temporizadorBusqueda;
    /**
     * Image and regions last delivered by done(), or null when no page has rendered. Export
     * enabling depends on it.
     */
    private GeneradorRedIdentidadTecnicaRelacional.ResultadoVisual visualActual;
    /**
     * Page last delivered by done(). Next-page navigation, both exports and link lookup for
     * references all read it.
     */
    private ServicioPaginacionRedIdentidadTecnicaVisual.Pagina paginaVisualActual;
    /**
     * Group count before search filtering, taken from the last render. Shown in the pager label
     * and passed into the export context.
     */
    private int totalGruposAntesBusquedaActual;
    /**
     * Whether the last render applied a search. It selects the "filtered" wording in the pager and
     * the status text.
     */
    private boolean busquedaActivaActual;

    public ControladorRedIdentidadTecnicaIntegrada(
            java.awt.Window ventanaPadre,
            javax.swing.JScrollPane scrollGrafico,
            VeldaVik.view.PanelImagenZoomable lblGrafico,
            javax.swing.JLabel lblEstado,
            javax.swing.JComboBox<String> cmbTipo,
            javax.swing.JComboBox<String> cmbVista,
            javax.swing.JComboBox<String> cmbMinRegistros,
            javax.swing.JComboBox<String> cmbMaxIdentidades,
            javax.swing.JButton btnPaginaAnterior,
            javax.swing.JLabel lblPagina,
            javax.swing.JButton btnPaginaSiguiente,
            javax.swing.JComboBox<String> cmbGruposPagina,
            javax.swing.JLabel lblBuscar,
            javax.swing.JTextField txtBuscar,
            javax.swing.JComboBox<String> cmbBuscarModo,
            javax.swing.JButton btnBuscar,
            javax.swing.JButton btnLimpiarBusqueda,
            javax.swing.JButton btnPaginaPrimera,
            javax.swing.JLabel lblPuntosIzquierda,
            javax.swing.JButton btnPaginaNumeroAnterior,
            javax.swing.JButton btnPaginaNumeroActual,
            javax.swing.JButton btnPaginaNumeroSiguiente,
            javax.swing.JLabel lblPuntosDerecha,
            javax.swing.JButton btnPaginaUltima,
            javax.swing.JButton btnSeleccionarTodos,
            javax.swing.JButton btnLimpiarSeleccion,
            javax.swing.JButton btnEncuadrar,
            javax.swing.JButton btnZoom100,
            javax.swing.JButton btnDeshacer,
            javax.swing.JButton btnRehacer,
            javax.swing.JButton btnVerReferencias,
            javax.swing.JButton btnBloquear,
            javax.swing.JButton btnLiberarBloqueos,
            javax.swing.JButton btnRestablecerSeleccion,
            javax.swing.JButton btnRestablecerTodo,
            javax.swing.JButton btnAlinearH,
            javax.swing.JButton btnAlinearV,
            javax.swing.JButton btnDistribuirH,
            javax.swing.JButton btnDistribuirV,
            javax.swing.JButton btnMoverIzquierda,
            javax.swing.JButton btnMoverArriba,
            javax.swing.JButton btnMoverAbajo,
            javax.swing.JButton btnMoverDerecha,
            javax.swing.JButton btnRutaAnterior,
            javax.swing.JButton btnRutaSiguiente,
            javax.swing.JButton btnTramoAnterior,
            javax.swing.JButton btnTramoSiguiente,
            javax.swing.JButton btnGuardarDisposicion,
            javax.swing.JButton btnCargarDisposicion,
            javax.swing.JButton btnExportarPng,
            javax.swing.JButton btnExportarPdf,
            javax.swing.JButton btnExportarXlsx)
    {
        // The constructor only stores the widgets and then wires them. No analysis data exists
        // until cargarResultado is called.
        this.ventanaPadre = ventanaPadre;
        this.scrollGrafico = scrollGrafico;
        this.lblGrafico = lblGrafico;
        this.lblEstado = lblEstado;
        this.cmbTipo = cmbTipo;
        this.cmbVista = cmbVista;
        this.cmbMinRegistros = cmbMinRegistros;
        this.cmbMaxIdentidades = cmbMaxIdentidades;
        this.btnPaginaAnterior = btnPaginaAnterior;
        this.lblPagina = lblPagina;
        this.btnPaginaSiguiente = btnPaginaSiguiente;
        this.cmbGruposPagina = cmbGruposPagina;
        this.lblBuscar = lblBuscar;
        this.txtBuscar = txtBuscar;
        this.cmbBuscarModo = cmbBuscarModo;
        this.btnBuscar = btnBuscar;
        this.btnLimpiarBusqueda = btnLimpiarBusqueda;
        this.btnPaginaPrimera = btnPaginaPrimera;
        this.lblPuntosIzquierda = lblPuntosIzquierda;
        this.btnPaginaNumeroAnterior = btnPaginaNumeroAnterior;
        this.btnPaginaNumeroActual = btnPaginaNumeroActual;
        this.btnPaginaNumeroSiguiente = btnPaginaNumeroSiguiente;
        this.lblPuntosDerecha = lblPuntosDerecha;
        this.btnPaginaUltima = btnPaginaUltima;
        this.btnSeleccionarTodos = btnSeleccionarTodos;
        this.btnLimpiarSeleccion = btnLimpiarSeleccion;
        this.btnEncuadrar = btnEncuadrar;
        this.btnZoom100 = btnZoom100;
        this.btnDeshacer = btnDeshacer;
        this.btnRehacer = btnRehacer;
        this.btnVerReferencias = btnVerReferencias;
        this.btnBloquear = btnBloquear;
        this.btnLiberarBloqueos = btnLiberarBloqueos;
        this.btnRestablecerSeleccion = btnRestablecerSeleccion;
        this.btnRestablecerTodo = btnRestablecerTodo;
        this.btnAlinearH = btnAlinearH;
        this.btnAlinearV = btnAlinearV;
        this.btnDistribuirH = btnDistribuirH;
        this.btnDistribuirV = btnDistribuirV;
        this.btnMoverIzquierda = btnMoverIzquierda;
        this.btnMoverArriba = btnMoverArriba;
        this.btnMoverAbajo = btnMoverAbajo;
        this.btnMoverDerecha = btnMoverDerecha;
        this.btnRutaAnterior = btnRutaAnterior;
        this.btnRutaSiguiente = btnRutaSiguiente;
        this.btnTramoAnterior = btnTramoAnterior;
        this.btnTramoSiguiente = btnTramoSiguiente;
        this.btnGuardarDisposicion = btnGuardarDisposicion;
        this.btnCargarDisposicion = btnCargarDisposicion;
        this.btnExportarPng = btnExportarPng;
        this.btnExportarPdf = btnExportarPdf;
        this.btnExportarXlsx = btnExportarXlsx;

        // Combos are filled before any listener is attached, and under the actualizandoFiltros
        // flag, so populating them triggers no render.
        cargarFiltro();
        configurarVisor();
        configurarBotones();
        // The four filter combos all end up in filtrosActionPerformed, which restarts at page 1
        // and drops manual positions.
        cmbTipo.addActionListener(this::cmbTipoActionPerformed);
        cmbVista.addActionListener(this::cmbVistaActionPerformed);
        cmbMinRegistros.addActionListener(this::cmbMinRegistrosActionPerformed);
        cmbMaxIdentidades.addActionListener(this::cmbMaxIdentidadesActionPerformed);
        cmbGruposPagina.addActionListener(this::cmbGruposPaginaActionPerformed);
        btnPaginaAnterior.addActionListener(this::btnPaginaAnteriorActionPerformed);
        btnPaginaSiguiente.addActionListener(this::btnPaginaSiguienteActionPerformed);
        // The five numbered pager buttons share irPaginaDesdeBoton, which reads each button's
        // stored target page. Their labels can therefore change on every render without any
        // listener being registered again.
        btnPaginaPrimera.addActionListener(evt -> irPaginaDesdeBoton(btnPaginaPrimera));
        btnPaginaNumeroAnterior.addActionListener(evt -> irPaginaDesdeBoton(btnPaginaNumeroAnterior));
        btnPaginaNumeroActual.addActionListener(evt -> irPaginaDesdeBoton(btnPaginaNumeroActual));
        btnPaginaNumeroSiguiente.addActionListener(evt -> irPaginaDesdeBoton(btnPaginaNumeroSiguiente));
        btnPaginaUltima.addActionListener(evt -> irPaginaDesdeBoton(btnPaginaUltima));
        btnBuscar.addActionListener(evt -> aplicarBusquedaAhora());
        btnLimpiarBusqueda.addActionListener(evt -> limpiarBusqueda());
        // Changing the search mode reruns the search at once, unless code is resetting the combo
        // under the flag.
        cmbBuscarModo.addActionListener(evt -> {
            if (!actualizandoFiltros) aplicarBusquedaAhora();
        });
        // Pressing Enter in the field searches immediately. aplicarBusquedaAhora stops the pending
        // timer so that the search does not run a second time.
        txtBuscar.addActionListener(evt -> aplicarBusquedaAhora());
        // Each edit restarts this single-shot 450 ms timer, so typing three characters quickly
        // produces one search 450 ms after the last one, not three searches.
        temporizadorBusqueda = new javax.swing.Timer(450, evt -> aplicarBusquedaAhora());
        temporizadorBusqueda.setRepeats(false);
        txtBuscar.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
        {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { programarBusqueda(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { programarBusqueda(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { programarBusqueda(); }
        });
        btnVerReferencias.addActionListener(this::btnVerReferenciasActionPerformed);
        btnExportarXlsx.addActionListener(this::btnExportarXlsxActionPerformed);
        // The pager starts blank and disabled until a page has rendered.
        actualizarControlesPagina(null);
        lblEstado.setText("Ejecute el análisis para construir la Red de Identidades Técnicas.");
    }

    /**
     * Installs a new analysis result. State is reset only when the object differs from the current
     * one, so passing the same result again just replaces the map handler and keeps the page,
     * positions, locks and history. Nothing is rendered here; mostrarRed starts the render.
     */
    public void cargarResultado(ResultadoAnalisisUnificado resultado,
                                DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa)
    {
        boolean cambioResultado = this.resultado != resultado;
        this.resultado = resultado;
        this.manejadorMapa = manejadorMapa;
        if (cambioResultado)
        {
            // Cancelling first raises the revision, so a worker still building a page of the old
            // result cannot draw over the cleared panel.
            cancelarRender();
            paginaActual = 1;
            paginaVisualActual = null;
            visualActual = null;
            posicionesManuales.clear();
            nodosBloqueados.clear();
            historialDeshacer.clear();
            historialRehacer.clear();
            // The flag silences the document listener and the mode-combo listener while the search
            // is reset. Without it, clearing the text would schedule a search against the new
            // result.
            actualizandoFiltros = true;
            try
            {
                if (txtBuscar != null) txtBuscar.setText("");
                if (cmbBuscarModo != null) cmbBuscarModo.setSelectedItem("Todas");
            }
            finally
            {
                actualizandoFiltros = false;
            }
            limpiarVisor();
            btnVerReferencias.setEnabled(false);
            habilitarExportacion(false);
        }
        // A null result, or one with no technical identity section, always shows the prompt and an
        // empty pager, even when the object did not change.
        if (resultado == null || resultado.getIdentidadTecnica() == null)
        {
            lblEstado.setText("Ejecute el análisis para construir la Red de Identidades Técnicas.");
            actualizarControlesPagina(null);
        }
        else if (cambioResultado)
        {
            lblEstado.setText("Resultado técnico disponible · abra RED para cargar la primera página.");
        }
    }

    /**
     * Renders the current page and asks for a fit-to-view once the page arrives.
     */
    public void mostrarRed()
    {
        encuadrarAlFinal = true;
        actualizar();
    }

    /**
     * Stops any running render. Because cancelarRender raises the revision, a worker that has
     * already finished but whose done() is still queued is discarded as well.
     */
    public void ocultarRed()
    {
        cancelarRender();
    }

    /**
     * The item texts here must match the literals tested in filtro, configuracionActual, the
     * search-mode checks and the values written to layout files, because selections are always
     * compared as text.
     */
    private void cargarFiltro()
    {
        actualizandoFiltros = true;
        try
        {
            cmbTipo.removeAllItems();
            cmbTipo.addItem("Todos");
            cmbTipo.addItem("IMEI");
            cmbTipo.addItem("IMSI");
            cmbTipo.addItem("IP");
            cmbTipo.setSelectedIndex(0);

            cmbVista.removeAllItems();
            cmbVista.addItem("Integrada");
            cmbVista.addItem("Identidades compartidas");
            cmbVista.addItem("Vínculos exclusivos");
            cmbVista.setSelectedIndex(0);

            cmbMinRegistros.removeAllItems();
            for (String v : new String[]{"1", "2", "3", "5", "10"}) cmbMinRegistros.addItem(v);
            cmbMinRegistros.setSelectedItem("1");

            cmbMaxIdentidades.removeAllItems();
            for (String v : new String[]{"20", "40", "80", "120", "Todas"}) cmbMaxIdentidades.addItem(v);
            cmbMaxIdentidades.setSelectedItem("40");

            cmbGruposPagina.removeAllItems();
            for (String v : new String[]{"4", "8", "12", "20"}) cmbGruposPagina.addItem(v);
            cmbGruposPagina.setSelectedItem("8");

            cmbBuscarModo.removeAllItems();
            cmbBuscarModo.addItem("Todas");
            cmbBuscarModo.addItem("Cualquiera");
            cmbBuscarModo.setSelectedItem("Todas");
        }
        finally
        {
            actualizandoFiltros = false;
        }
    }

    private TipoIdentidadTecnicaUnificada filtro()
    {
        String s = String.valueOf(cmbTipo.getSelectedItem());
        if ("IMEI".equals(s)) return TipoIdentidadTecnicaUnificada.IMEI;
        if ("IMSI".equals(s)) return TipoIdentidadTecnicaUnificada.IMSI;
        if ("IP".equals(s)) return TipoIdentidadTecnicaUnificada.IP;
        return null;
    }

    private String filtroVisible()
    {
        Object v = cmbTipo.getSelectedItem();
        return v == null ? "Todos" : String.valueOf(v);
    }

    /**
     * Builds a new configuration from the current combo texts on each call. Unknown view text
     * falls back to INTEGRADA, and both limits pass through entero, so neither is ever below 1.
     * For example, "Vínculos exclusivos", "3" and "80" give EXCLUSIVAS, a minimum of 3 and a
     * maximum of 80.
     */
    private ConfiguracionRedIdentidadTecnicaVisual configuracionActual()
    {
        ConfiguracionRedIdentidadTecnicaVisual cfg = new ConfiguracionRedIdentidadTecnicaVisual();
        cfg.setTipo(filtro());
        String vista = String.valueOf(cmbVista.getSelectedItem());
        if ("Identidades compartidas".equals(vista))
        {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.COMPARTIDAS);
        }
        else if ("Vínculos exclusivos".equals(vista))
        {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.EXCLUSIVAS);
        }
        else
        {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.INTEGRADA);
        }
        cfg.setMinimoRegistros(enteroCombo(cmbMinRegistros, 1));
        String max = String.valueOf(cmbMaxIdentidades.getSelectedItem());
        // "Todas" se representa con un máximo muy grande
        cfg.setMaximoIdentidades("Todas".equals(max) ? 536870911 : entero(max, 40));
        return cfg;
    }

    /**
     * A null combo or a null selection is parsed as "" and therefore falls back to the default.
     */
    private static int enteroCombo(javax.swing.JComboBox<String> combo, int defecto)
    {
        Object v = combo == null ? null : combo.getSelectedItem();
        return entero(v == null ? "" : String.valueOf(v), defecto);
    }

    /**
     * Parses the trimmed text and clamps the result to at least 1. Any failure, including
     * overflow, returns the default under the same clamp. So "0" gives 1, " 12 " gives 12, "Todas"
     * gives the default, and a default of 0 still yields 1.
     */
    private static int entero(String s, int defecto)
    {
        try
        {
            return Math.max(1, Integer.parseInt(s == null ? "" : s.trim()));
        }
        catch (Exception ex)
        {
            return Math.max(1, defecto);
        }
    }

    /**
     * The panel reports user edits as named property-change events. Each listener below checks the
     * type of the new value, ignores anything else, and routes the value into this class's
     * movement, undo, reset, lock, layout and export handlers.
     */
    private void configurarVisor()
    {
        // A node selection only updates the status text with its label, a type taken from its key
        // prefix, and its degree. A null selection leaves the previous text unchanged.
        lblGrafico.setListenerSeleccionNodo(nodo ->
        {
            if (nodo == null) return;
            lblEstado.setText("Seleccionado: " + nodo.getEtiqueta()
                    + " · " + tipoNodoVisible(nodo.getClave())
                    + " · grado " + nodo.getGrado());
        });
        // Edge selections are installed through the compatibility helper rather than directly on
        // the panel. Selecting an edge shows both endpoint labels and the number of observed
        // records.
        VeldaVik.view.CompatibilidadPanelImagenZoomable.instalarListenerSeleccionArista(lblGrafico, (RegionAristaRedRelacionalVisual arista) ->
        {
            if (arista == null) return;
            lblEstado.setText(arista.getEtiquetaA() + " ↔ " + arista.getEtiquetaB()
                    + " · " + arista.getEventos() + " registro(s) observados");
        });
        // A single dragged node arrives as one movement and a group move as a list. Both go
        // through aplicarMovimientos, so a whole group move becomes a single undo step.
        lblGrafico.addPropertyChangeListener("movimientoNodoRedRelacionalVisual", evt ->
        {
            Object v = evt.getNewValue();
            if (v instanceof MovimientoNodoRedRelacionalVisual)
            {
                aplicarMovimientos(Collections.singletonList((MovimientoNodoRedRelacionalVisual) v));
            }
        });
        lblGrafico.addPropertyChangeListener("movimientoGrupoNodosRedRelacionalVisual", evt ->
        {
            Object v = evt.getNewValue();
            if (v instanceof MovimientoGrupoNodosRedRelacionalVisual)
            {
                aplicarMovimientos(((MovimientoGrupoNodosRedRelacionalVisual) v).getMovimientos());
            }
        });
        // Undo and redo requests from the panel use the same stacks as the toolbar buttons.
        lblGrafico.addPropertyChangeListener("deshacerMovimientoRedRelacionalVisual", evt -> deshacer());
        lblGrafico.addPropertyChangeListener("rehacerMovimientoRedRelacionalVisual", evt -> rehacer());
        // Reset and lock events carry a collection of node keys. Non-collection values are
        // ignored.
        lblGrafico.addPropertyChangeListener("restablecerSeleccionPosicionesRedRelacionalVisual", evt ->
        {
            Object v = evt.getNewValue();
            if (v instanceof Collection<?>) restablecerSeleccion((Collection<?>) v);
        });
        lblGrafico.addPropertyChangeListener("restablecerTodasPosicionesRedRelacionalVisual", evt -> restablecerTodo());
        lblGrafico.addPropertyChangeListener("alternarBloqueoNodosRedRelacionalVisual", evt ->
        {
            Object v = evt.getNewValue();
            if (v instanceof Collection<?>) alternarBloqueo((Collection<?>) v);
        });
        lblGrafico.addPropertyChangeListener("desbloquearTodosNodosRedRelacionalVisual", evt -> liberarBloqueos());
        lblGrafico.addPropertyChangeListener("guardarDisposicionRedRelacionalVisual", evt -> guardarDisposicion());
        lblGrafico.addPropertyChangeListener("cargarDisposicionRedRelacionalVisual", evt -> cargarDisposicion());
        // Export events carry the already rendered image as bytes. PNG and PDF differ only in the
        // format passed to exportarVisual.
        lblGrafico.addPropertyChangeListener("exportarPngRedRelacionalVisual", evt ->
        {
            Object v = evt.getNewValue();
            if (v instanceof byte[]) exportarVisual((byte[]) v, ServicioExportacionRedIdentidadTecnicaVisual.Formato.PNG);
        });
        lblGrafico.addPropertyChangeListener("exportarPdfRedRelacionalVisual", evt ->
        {
            Object v = evt.getNewValue();
            if (v instanceof byte[]) exportarVisual((byte[]) v, ServicioExportacionRedIdentidadTecnicaVisual.Formato.PDF);
        });
        // Route-navigation messages replace the status text unless they are blank after trimming.
        lblGrafico.addPropertyChangeListener("rutaRedRelacionalVisual", evt ->
        {
            String estado = evt.getNewValue() == null ? "" : String.valueOf(evt.getNewValue()).trim();
            if (!estado.isEmpty()) lblEstado.setText(estado);
        });
        // Publishes the current lock set once, so the panel starts in sync with this controller.
        aplicarBloqueosAlVisor();
    }

    /**
     * Toolbar buttons carry no logic of their own. Each one runs the panel action registered under
     * its key in the panel's ActionMap.
     */
    private void configurarBotones()
    {
        enlazar(btnSeleccionarTodos, "red.seleccionarTodos");
        enlazar(btnLimpiarSeleccion, "red.limpiarSeleccion");
        enlazar(btnEncuadrar, "red.encuadrar");
        enlazar(btnZoom100, "red.zoom100");
        enlazar(btnDeshacer, "red.deshacerMovimiento");
        enlazar(btnRehacer, "red.rehacerMovimiento");
        enlazar(btnBloquear, "red.alternarBloqueo");
        enlazar(btnLiberarBloqueos, "red.desbloquearTodos");
        enlazar(btnRestablecerSeleccion, "red.restablecerSeleccion");
        enlazar(btnRestablecerTodo, "red.restablecerTodo");
        enlazar(btnAlinearH, "red.alinearHorizontal");
        enlazar(btnAlinearV, "red.alinearVertical");
        enlazar(btnDistribuirH, "red.distribuirHorizontal");
        enlazar(btnDistribuirV, "red.distribuirVertical");
        enlazar(btnMoverIzquierda, "red.microIzquierda");
        enlazar(btnMoverArriba, "red.microArriba");
        enlazar(btnMoverAbajo, "red.microAbajo");
        enlazar(btnMoverDerecha, "red.microDerecha");
        enlazar(btnRutaAnterior, "red.rutaAnterior");
        enlazar(btnRutaSiguiente, "red.rutaSiguiente");
        enlazar(btnTramoAnterior, "red.tramoAnterior");
        enlazar(btnTramoSiguiente, "red.tramoSiguiente");
        enlazar(btnGuardarDisposicion, "red.guardarDisposicion");
        enlazar(btnCargarDisposicion, "red.cargarDisposicion");
        enlazar(btnExportarPng, "red.exportarPng");
        enlazar(btnExportarPdf, "red.exportarPdf");
    }

    private void enlazar(javax.swing.JButton boton, String claveAccion)
    {
        boton.addActionListener(e -> ejecutarAccionVisor(claveAccion));
    }

    /**
     * Looks up the action by key. If the panel has no such action, the status bar reports it
     * instead of throwing.
     */
    private void ejecutarAccionVisor(String claveAccion)
    {
        javax.swing.Action accion = lblGrafico.getActionMap().get(claveAccion);
        if (accion == null)
        {
            lblEstado.setText("Acción no disponible en el visor cargado: " + claveAccion);
            return;
        }
        // The synthetic event names the panel as its source and the key as its command, and focus
        // then returns to the panel.
        accion.actionPerformed(new ActionEvent(lblGrafico, ActionEvent.ACTION_PERFORMED, claveAccion));
        lblGrafico.requestFocusInWindow();
    }

    /**
     * Main render path. Without a technical result it cancels any worker, clears the panel and
     * returns. Otherwise it captures every input on the event thread (configuration, page, page
     * size, search text and mode, viewport size, and a copy of the manual positions) and starts a
     * worker that searches and paginates, then generates the image only when the page has results.
     */
    private void actualizar()
    {
        if (resultado == null || resultado.getIdentidadTecnica() == null)
        {
            cancelarRender();
            limpiarVisor();
            actualizarControlesPagina(null);
            lblEstado.setText("Sin resultado técnico disponible.");
            return;
        }
        // The revision is raised before the old worker is cancelled, so that worker's done() sees
        // a mismatch even if cancel comes too late to stop it.
        long revision = ++revisionRender;
        if (tareaRender != null && !tareaRender.isDone()) tareaRender.cancel(true);
        final ResultadoAnalisisUnificado resultadoRender = resultado;
        final ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        final int paginaSolicitada = Math.max(1, paginaActual);
        final int gruposPagina = gruposPorPagina();
        final String busquedaRender = txtBuscar == null ? "" : txtBuscar.getText();
        // The mode counts as "Todas" when the combo is missing or shows that text. Any other
        // selection is passed as false.
        final boolean busquedaTodasRender = cmbBuscarModo == null
                || "Todas".equals(String.valueOf(cmbBuscarModo.getSelectedItem()));
        // The drawing area is at least 1180 by 680 pixels. A viewport 900 pixels wide still
        // renders at 1180, while one 1400 wide renders at 1400.
        final int ancho = Math.max(1180, scrollGrafico == null ? 1180 : scrollGrafico.getViewport().getWidth());
        final int alto = Math.max(680, scrollGrafico == null ? 680 : scrollGrafico.getViewport().getHeight());
        // Works on a copy, so drags made while the worker runs cannot change the map it reads.
        final Map<String, Point> posiciones = copiaPosiciones(posicionesManuales);
        lblEstado.setText("Preparando página " + paginaSolicitada + " de la Red Técnica…");
        // Navigation, references and export stay disabled until done() rebuilds their state from
        // the new page.
        btnPaginaAnterior.setEnabled(false);
        btnPaginaSiguiente.setEnabled(false);
        btnVerReferencias.setEnabled(false);
        habilitarExportacion(false);
        tareaRender = new SwingWorker<CargaVisual, Void>()
        {
            @Override
            protected CargaVisual doInBackground() throws Exception
            {
                ServicioBusquedaPaginadaRedIdentidadTecnicaVisual.Resultado busqueda =
                        new ServicioBusquedaPaginadaRedIdentidadTecnicaVisual().buscarYPaginar(
                        resultadoRender.getIdentidadTecnica(), cfg, paginaSolicitada, gruposPagina,
                        busquedaRender, busquedaTodasRender);
                ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina = busqueda.getPagina();
                // Cancellation is checked after the search, so a superseded request skips the
                // generation step. Returning null here makes done() show nothing.
                if (isCancelled()) return null;
                GeneradorRedIdentidadTecnicaRelacional.ResultadoVisual visual = null;
                // A page without results gets a null visual, which done() turns into the
                // empty-filter message.
                if (pagina != null && pagina.tieneResultados())
                {
                    visual = new GeneradorRedIdentidadTecnicaRelacional().generarPagina(pagina, cfg,
                            posiciones, ancho, alto);
                }
                return new CargaVisual(pagina, visual, cfg, busqueda.getTotalGruposAntesBusqueda(),
                        busqueda.isBusquedaActiva());
            }

            @Override
            protected void done()
            {
                // Stale or cancelled workers return before get(), so they never touch fields or
                // the panel.
                if (revision != revisionRender || isCancelled()) return;
                try
                {
                    CargaVisual carga = get();
                    // A null load comes from a worker that saw its own cancellation in the middle
                    // of the run.
                    if (carga == null || revision != revisionRender) return;
                    paginaVisualActual = carga.pagina;
                    // The current page is taken from the page the service returned, so the page it
                    // actually produced becomes current. A null page resets it to 1.
                    paginaActual = carga.pagina == null ? 1 : carga.pagina.getPagina();
                    visualActual = carga.visual;
                    totalGruposAntesBusquedaActual = carga.totalGruposAntesBusqueda;
                    busquedaActivaActual = carga.busquedaActiva;
                    actualizarControlesPagina(carga.pagina);
                    // An empty page clears the panel and disables references and export, but the
                    // pager above still shows the counts.
                    if (visualActual == null)
                    {
                        limpiarVisor();
                        btnVerReferencias.setEnabled(false);
                        habilitarExportacion(false);
                        lblEstado.setText("Sin vínculos técnicos disponibles para los filtros seleccionados.");
                        return;
                    }
                    btnVerReferencias.setEnabled(true);
                    habilitarExportacion(true);
                    // The icon, node regions and edge regions all come from the same visual, so
                    // clickable areas line up with the image. The locks are published again
                    // afterwards.
                    lblGrafico.setIcon(visualActual.getIcono());
                    lblGrafico.setRegionesNodos(visualActual.getNodos());
                    VeldaVik.view.CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(lblGrafico, visualActual.getAristas());
                    aplicarBloqueosAlVisor();
                    lblEstado.setText("Red técnica · " + carga.cfg.getVista().getTextoVisible()
                            + " · " + carga.cfg.getTipoVisible()
                            + " · página " + carga.pagina.getPagina() + "/" + carga.pagina.getTotalPaginas()
                            + " · grupos " + carga.pagina.getGrupoInicial() + "–"
                            + carga.pagina.getGrupoFinal() + " de " + carga.pagina.getTotalGrupos()
                            + (carga.busquedaActiva ? " (filtrados de " + carga.totalGruposAntesBusqueda + ")" : "")
                            + " · "
                            + visualActual.getNodos().size() + " nodo(s) · "
                            + visualActual.getAristas().size() + " vínculo(s) visibles");
                    // The fit-to-view is queued with invokeLater, so it runs after this handler
                    // finishes and after the new icon and regions are in place.
                    if (encuadrarAlFinal)
                    {
                        encuadrarAlFinal = false;
                        SwingUtilities.invokeLater(() ->
                        {
                            ejecutarAccionVisor("red.encuadrar");
                            lblGrafico.requestFocusInWindow();
                        });
                    }
                }
                catch (java.util.concurrent.CancellationException ignorada)
                {
                    // Tarea cancelada: no hay nada que mostrar.
                }
                catch (Exception ex)
                {
                    // get() wraps worker failures in an ExecutionException, so the cause is shown
                    // whenever there is one.
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    limpiarVisor();
                    // On failure the search counters are reset, so the pager label falls back to
                    // the neutral dash text.
                    totalGruposAntesBusquedaActual = 0;
                    busquedaActivaActual = false;
                    actualizarControlesPagina(null);
                    btnVerReferencias.setEnabled(false);
                    habilitarExportacion(false);
                    mostrarError("No se pudo generar la página de la Red de Identidades Técnicas.", c);
                }
            }
        };
        tareaRender.execute();
    }

    /**
     * Groups per page come from the combo, with a default of 8 and a minimum of 1.
     */
    private int gruposPorPagina()
    {
        return enteroCombo(cmbGruposPagina, 8);
    }

    /**
     * Redraws the pager from a page. With no page or no groups, every button is blanked and
     * disabled. Otherwise it shows first, previous, current, next and last, with ellipses when
     * pages are skipped.
     */
    private void actualizarControlesPagina(ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina)
    {
        boolean hay = pagina != null && pagina.getTotalGrupos() > 0;
        if (!hay)
        {
            // The "no matching groups" text appears only when a page came back empty during an
            // active search. A null page, or an empty result with no search, shows dashes.
            lblPagina.setText(pagina != null && busquedaActivaActual
                    ? "Sin grupos coincidentes · 0 de " + totalGruposAntesBusquedaActual
                    : "Página — / —");
            btnPaginaAnterior.setEnabled(false);
            btnPaginaSiguiente.setEnabled(false);
            configurarBotonPagina(btnPaginaPrimera, 0, false);
            configurarBotonPagina(btnPaginaNumeroAnterior, 0, false);
            configurarBotonPagina(btnPaginaNumeroActual, 0, false);
            configurarBotonPagina(btnPaginaNumeroSiguiente, 0, false);
            configurarBotonPagina(btnPaginaUltima, 0, false);
            lblPuntosIzquierda.setText(" ");
            lblPuntosDerecha.setText(" ");
            return;
        }

        // For example, page 5 of 10 shows 1, "…", 4, 5, 6, "…", 10. Page 2 of 3 shows 1, blank, 2,
        // blank, 3, because the neighbour buttons hide whenever they would repeat the first or
        // last page.
        int actual = Math.max(1, pagina.getPagina());
        int total = Math.max(1, pagina.getTotalPaginas());
        lblPagina.setText("Página " + actual + "/" + total
                + " · grupos " + pagina.getGrupoInicial() + "–" + pagina.getGrupoFinal()
                + " de " + pagina.getTotalGrupos()
                + (busquedaActivaActual ? " · filtrados de " + totalGruposAntesBusquedaActual : ""));

        btnPaginaAnterior.setEnabled(pagina.tieneAnterior());
        btnPaginaSiguiente.setEnabled(pagina.tieneSiguiente());
        configurarBotonPagina(btnPaginaPrimera, 1, total > 1 && actual > 1);
        lblPuntosIzquierda.setText(actual > 3 ? "…" : " ");
        configurarBotonPagina(btnPaginaNumeroAnterior, actual - 1, actual > 2);
        configurarBotonPagina(btnPaginaNumeroActual, actual, true);
        // The current-page button shows its number but stays disabled. Its stored page equals
        // paginaActual, so irPaginaDesdeBoton would ignore a click on it anyway.
        btnPaginaNumeroActual.setEnabled(false);
        btnPaginaNumeroActual.setToolTipText("Página actual: " + actual);
        configurarBotonPagina(btnPaginaNumeroSiguiente, actual + 1, actual < total - 1);
        lblPuntosDerecha.setText(actual < total - 2 ? "…" : " ");
        configurarBotonPagina(btnPaginaUltima, total, total > 1 && actual < total);
    }

    /**
     * Buttons stay visible with a blank label when unused, so the pager keeps its width and does
     * not shift. The target page is stored in the "beldelor.pagina" client property, and it is
     * cleared when the button is disabled.
     */
    private void configurarBotonPagina(javax.swing.JButton boton, int pagina, boolean mostrarContenido)
    {
        // Every button stays visible. An unused one gets a single space as its label, no stored
        // page and no tooltip.
        if (boton == null) return;
        boton.setVisible(true);
        if (mostrarContenido && pagina > 0)
        {
            boton.setText(String.valueOf(pagina));
            boton.putClientProperty("beldelor.pagina", pagina);
            boton.setEnabled(true);
            boton.setToolTipText("Ir a la página " + pagina);
        }
        else
        {
            boton.setText(" ");
            boton.putClientProperty("beldelor.pagina", null);
            boton.setEnabled(false);
            boton.setToolTipText(null);
        }
    }

    /**
     * Reads the button's stored target. Blank buttons hold null and are ignored, and so is the
     * page already shown. Moving to another page keeps the manual positions but clears undo and
     * redo, and asks for a fit-to-view.
     */
    private void irPaginaDesdeBoton(javax.swing.JButton boton)
    {
        if (boton == null) return;
        Object valor = boton.getClientProperty("beldelor.pagina");
        if (!(valor instanceof Number)) return;
        int destino = ((Number) valor).intValue();
        if (destino <= 0 || destino == paginaActual) return;
        paginaActual = destino;
        historialDeshacer.clear();
        historialRehacer.clear();
        encuadrarAlFinal = true;
        actualizar();
    }

    /**
     * Each call pushes the pending search 450 ms further out. It does nothing while code is
     * filling the field.
     */
    private void programarBusqueda()
    {
        if (actualizandoFiltros || temporizadorBusqueda == null) return;
        temporizadorBusqueda.restart();
    }

    /**
     * Runs the search now. It stops the timer so the same search does not fire again, returns to
     * page 1, drops the manual positions and both histories, and asks for a fit-to-view.
     */
    private void aplicarBusquedaAhora()
    {
        if (actualizandoFiltros) return;
        if (temporizadorBusqueda != null) temporizadorBusqueda.stop();
        paginaActual = 1;
        posicionesManuales.clear();
        historialDeshacer.clear();
        historialRehacer.clear();
        encuadrarAlFinal = true;
        actualizar();
    }

    /**
     * Resets the text and the mode under the flag, so neither change starts its own search, and
     * then runs exactly one.
     */
    private void limpiarBusqueda()
    {
        if (txtBuscar == null) return;
        actualizandoFiltros = true;
        try
        {
            txtBuscar.setText("");
            if (cmbBuscarModo != null) cmbBuscarModo.setSelectedItem("Todas");
        }
        finally
        {
            actualizandoFiltros = false;
        }
        aplicarBusquedaAhora();
    }

    /**
     * Clears the image and both region lists together, so no old clickable areas stay over an
     * empty panel.
     */
    private void limpiarVisor()
    {
        lblGrafico.setIcon(null);
        lblGrafico.setRegionesNodos(Collections.<RegionNodoRedRelacionalVisual>emptyList());
        VeldaVik.view.CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(lblGrafico, Collections.<RegionAristaRedRelacionalVisual>emptyList());
    }

    /**
     * Raises the revision even when no worker is running, so a finished worker whose done() is
     * still queued also throws its result away.
     */
    private void cancelarRender()
    {
        revisionRender++;
        if (tareaRender != null && !tareaRender.isDone()) tareaRender.cancel(true);
        tareaRender = null;
    }

    /**
     * Records an undo snapshot before applying the moves. Null, blank or locked keys are skipped,
     * and coordinates are clamped, so a drop at (10, 300) is stored as (70, 300). If every move
     * was skipped, the snapshot just pushed is removed so that undo holds no empty step.
     */
    private void aplicarMovimientos(List<MovimientoNodoRedRelacionalVisual> movimientos)
    {
        if (movimientos == null || movimientos.isEmpty()) return;
        guardarDeshacer();
        boolean cambio = false;
        for (MovimientoNodoRedRelacionalVisual m : movimientos)
        {
            if (m == null || m.getClave() == null || m.getClave().trim().isEmpty()) continue;
            if (nodosBloqueados.contains(m.getClave())) continue;
            posicionesManuales.put(m.getClave(), new Point(Math.max(70, m.getX()), Math.max(120, m.getY())));
            cambio = true;
        }
        if (cambio) actualizar();
        else if (!historialDeshacer.isEmpty()) historialDeshacer.removeLast();
    }

    /**
     * Pushes a copy of the current positions. When the stack passes 50 entries the oldest snapshot
     * is dropped, so the 51st change forgets the first.
     */
    private void guardarDeshacer()
    {
        historialDeshacer.addLast(copiaPosiciones(posicionesManuales));
        while (historialDeshacer.size() > 50) historialDeshacer.removeFirst();
        historialRehacer.clear();
    }

    /**
     * Moves the current map to redo, makes the newest undo snapshot current, and renders again.
     */
    private void deshacer()
    {
        if (historialDeshacer.isEmpty()) return;
        historialRehacer.addLast(copiaPosiciones(posicionesManuales));
        reemplazarPosiciones(historialDeshacer.removeLast());
        actualizar();
    }

    /**
     * The mirror of deshacer: the current map goes back onto undo and the newest redo snapshot
     * becomes current.
     */
    private void rehacer()
    {
        if (historialRehacer.isEmpty()) return;
        historialDeshacer.addLast(copiaPosiciones(posicionesManuales));
        reemplazarPosiciones(historialRehacer.removeLast());
        actualizar();
    }

    /**
     * Removes the manual override for each key, converted with String.valueOf, so later renders no
     * longer receive a fixed point for that node. It renders again only if at least one key had a
     * position; otherwise it drops the snapshot it took.
     */
    private void restablecerSeleccion(Collection<?> claves)
    {
        if (claves == null || claves.isEmpty()) return;
        guardarDeshacer();
        boolean cambio = false;
        for (Object o : claves)
        {
            if (o == null) continue;
            cambio |= posicionesManuales.remove(String.valueOf(o)) != null;
        }
        if (cambio) actualizar();
        else if (!historialDeshacer.isEmpty()) historialDeshacer.removeLast();
    }

    /**
     * Does nothing when no node has a manual position, so no empty undo step is recorded.
     */
    private void restablecerTodo()
    {
        if (posicionesManuales.isEmpty()) return;
        guardarDeshacer();
        posicionesManuales.clear();
        actualizar();
    }

    /**
     * Toggles the selection as a whole. If every selected key is already locked, all of them are
     * unlocked; otherwise all are locked. For example, {A, B} with only A locked ends with both
     * locked. Locks do not trigger a render.
     */
    private void alternarBloqueo(Collection<?> claves)
    {
        LinkedHashSet<String> seleccion = clavesValidas(claves);
        if (seleccion.isEmpty()) return;
        boolean todas = nodosBloqueados.containsAll(seleccion);
        if (todas) nodosBloqueados.removeAll(seleccion);
        else nodosBloqueados.addAll(seleccion);
        aplicarBloqueosAlVisor();
        lblEstado.setText(nodosBloqueados.size() + " nodo(s) con posición bloqueada.");
    }

    /**
     * Removes every lock but keeps the manual positions.
     */
    private void liberarBloqueos()
    {
        nodosBloqueados.clear();
        aplicarBloqueosAlVisor();
        lblEstado.setText("Se liberaron todos los bloqueos de posición.");
    }

    /**
     * Publishes a new copy of the set, so later changes reach the panel only through another call
     * here. The repaint makes the panel redraw with the new set.
     */
    private void aplicarBloqueosAlVisor()
    {
        lblGrafico.putClientProperty("nodosBloqueadosRedRelacionalVisual",
                new LinkedHashSet<>(nodosBloqueados));
        lblGrafico.repaint();
    }

    /**
     * Saves filters, page, search and each node's position and lock as Java properties. Node keys
     * are stored as "pos." or "lock." followed by the unpadded Base64url form of the key, with
     * values "x,y" and "true"; cargarDisposicion reads exactly these names.
     */
    private void guardarDisposicion()
    {
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Guardar disposición de Red de Identidades Técnicas");
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Disposición BELDELOR (*." + EXT_DISPOSICION + ")", EXT_DISPOSICION));
        fc.setSelectedFile(new File("RED_IDENTIDADES_TECNICAS." + EXT_DISPOSICION));
        if (fc.showSaveDialog(ventanaPadre) != javax.swing.JFileChooser.APPROVE_OPTION) return;
        // The extension is added before the overwrite check, so the check applies to the file that
        // will actually be written.
        File destino = asegurarExtension(fc.getSelectedFile(), "." + EXT_DISPOSICION);
        if (!confirmarReemplazo(destino)) return;
        Properties p = new Properties();
        p.setProperty("version", "1");
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        p.setProperty("filtro", cfg.getTipoVisible());
        p.setProperty("vista", cfg.getVista().getTextoVisible());
        p.setProperty("minRegistros", String.valueOf(cfg.getMinimoRegistros()));
        // Any maximum at or above this threshold is written as "Todas", which matches the combo
        // item and keeps the choice when the file is loaded again.
        p.setProperty("maxIdentidades", cfg.getMaximoIdentidades() >= 268435455
                ? "Todas" : String.valueOf(cfg.getMaximoIdentidades()));
        p.setProperty("gruposPagina", String.valueOf(gruposPorPagina()));
        p.setProperty("pagina", String.valueOf(paginaActual));
        p.setProperty("busqueda", txtBuscar == null ? "" : txtBuscar.getText());
        p.setProperty("modoBusqueda", cmbBuscarModo == null ? "Todas" : String.valueOf(cmbBuscarModo.getSelectedItem()));
        for (Map.Entry<String, Point> e : posicionesManuales.entrySet())
        {
            Point v = e.getValue();
            if (v == null) continue;
            p.setProperty("pos." + codificar(e.getKey()), v.x + "," + v.y);
        }
        for (String clave : nodosBloqueados)
        {
            p.setProperty("lock." + codificar(clave), "true");
        }
        // The stream is closed by try-with-resources. Any failure while writing is shown to the
        // user and leaves the controller state untouched.
        try (FileOutputStream out = new FileOutputStream(destino))
        {
            p.store(out, "BELDELOR - Red de Identidades Tecnicas");
            lblEstado.setText("Disposición guardada: " + destino.getName());
        }
        catch (Exception ex)
        {
            mostrarError("No se pudo guardar la disposición.", ex);
        }
    }

    /**
     * Parses the whole file into temporary collections first. A malformed number or Base64 name
     * throws before any field changes, so a failed load leaves the layout, locks and filters as
     * they were. On success the filters are restored, the old positions are saved for undo,
     * positions and locks are replaced, and a single render runs.
     */
    private void cargarDisposicion()
    {
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Cargar disposición de Red de Identidades Técnicas");
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Disposición BELDELOR (*." + EXT_DISPOSICION + ")", EXT_DISPOSICION));
        if (fc.showOpenDialog(ventanaPadre) != javax.swing.JFileChooser.APPROVE_OPTION) return;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(fc.getSelectedFile()))
        {
            p.load(in);
            Map<String, Point> nuevas = new LinkedHashMap<>();
            LinkedHashSet<String> nuevosBloqueos = new LinkedHashSet<>();
            for (String nombre : p.stringPropertyNames())
            {
                if (nombre.startsWith("pos."))
                {
                    String clave = decodificar(nombre.substring(4));
                    String[] xy = p.getProperty(nombre, "").split(",");
                    // An entry without exactly one comma is skipped. "300,150" becomes (300, 150),
                    // and "10,20" is clamped to (70, 120).
                    if (xy.length == 2)
                    {
                        nuevas.put(clave, new Point(Math.max(70, Integer.parseInt(xy[0].trim())),
                                Math.max(120, Integer.parseInt(xy[1].trim()))));
                    }
                }
                else if (nombre.startsWith("lock."))
                {
                    // Only values that parse as true add a lock. "false" or any other text is
                    // ignored.
                    if (Boolean.parseBoolean(p.getProperty(nombre)))
                    {
                        nuevosBloqueos.add(decodificar(nombre.substring("lock.".length())));
                    }
                }
            }
            // Filters are restored under the flag, so the combo changes start no render of their
            // own; only the actualizar call below renders.
            aplicarFiltrosGuardados(p);
            // The snapshot is taken after the filters are restored but before the positions are
            // replaced, so undo brings back the previous positions under the loaded filters. The
            // previous locks are not kept.
            guardarDeshacer();
            reemplazarPosiciones(nuevas);
            nodosBloqueados.clear();
            nodosBloqueados.addAll(nuevosBloqueos);
            actualizar();
            lblEstado.setText("Disposición cargada: " + fc.getSelectedFile().getName());
        }
        catch (Exception ex)
        {
            mostrarError("No se pudo cargar la disposición.", ex);
        }
    }

    /**
     * Missing keys fall back to the same defaults that cargarFiltro selects. A value that matches
     * no item leaves that combo unchanged. The page goes through entero, so it is at least 1, and
     * done() later replaces it with the page the service returns.
     */
    private void aplicarFiltrosGuardados(Properties p)
    {
        if (p == null) return;
        actualizandoFiltros = true;
        try
        {
            seleccionarCombo(cmbTipo, p.getProperty("filtro", "Todos"));
            seleccionarCombo(cmbVista, p.getProperty("vista", "Integrada"));
            seleccionarCombo(cmbMinRegistros, p.getProperty("minRegistros", "1"));
            seleccionarCombo(cmbMaxIdentidades, p.getProperty("maxIdentidades", "40"));
            seleccionarCombo(cmbGruposPagina, p.getProperty("gruposPagina", "8"));
            if (txtBuscar != null) txtBuscar.setText(p.getProperty("busqueda", ""));
            seleccionarCombo(cmbBuscarModo, p.getProperty("modoBusqueda", "Todas"));
            paginaActual = entero(p.getProperty("pagina", "1"), 1);
        }
        finally
        {
            actualizandoFiltros = false;
        }
    }

    /**
     * Selects the first item whose text exactly matches the value. With no match, the selection
     * stays as it was.
     */
    private static void seleccionarCombo(javax.swing.JComboBox<String> combo, String valor)
    {
        if (combo == null || valor == null) return;
        for (int i = 0; i < combo.getItemCount(); i++)
        {
            if (valor.equals(String.valueOf(combo.getItemAt(i))))
            {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Ignores the request when there is no result, no rendered page or no image bytes. Otherwise
     * it suggests a name, adds the extension, derives the companion XLSX name, and asks once if
     * either file exists. The inputs are captured on the event thread and exported in a worker,
     * and the confirmation shows both paths, the batch id and a SHA-256 for each file.
     */
    private void exportarVisual(byte[] png,
                                ServicioExportacionRedIdentidadTecnicaVisual.Formato formato)
    {
        if (resultado == null || paginaVisualActual == null || png == null || png.length == 0) return;
        String ext = formato == ServicioExportacionRedIdentidadTecnicaVisual.Formato.PNG ? "png" : "pdf";
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Exportar Red de Identidades Técnicas a " + ext.toUpperCase());
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                ext.toUpperCase() + " (*." + ext + ")", ext));
        // The page number is zero-padded to two digits, so page 3 gives "_P03_" and page 12 gives
        // "_P12_", followed by the timestamp and the extension.
        fc.setSelectedFile(new File("RED_IDENTIDADES_TECNICAS_P"
                + String.format("%02d", Math.max(1, paginaActual)) + "_"
                + LocalDateTime.now().format(FECHA_ARCHIVO) + "." + ext));
        if (fc.showSaveDialog(ventanaPadre) != javax.swing.JFileChooser.APPROVE_OPTION) return;
        File visual = asegurarExtension(fc.getSelectedFile(), "." + ext);
        File respaldo = archivoRespaldo(visual);
        // A single prompt covers both files and is skipped when neither exists.
        if ((visual.exists() || respaldo.exists()) && !confirmarReemplazoConRespaldo(visual, respaldo))
        {
            return;
        }
        // Every value the worker needs is copied into finals here, so later changes to fields or
        // widgets cannot affect an export already running.
        final ResultadoAnalisisUnificado resultadoExportado = resultado;
        final ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        final ServicioPaginacionRedIdentidadTecnicaVisual.Pagina paginaExportada = paginaVisualActual;
        final String busquedaExportada = txtBuscar == null ? "" : txtBuscar.getText();
        final boolean modoTodasExportado = cmbBuscarModo == null
                || "Todas".equals(String.valueOf(cmbBuscarModo.getSelectedItem()));
        final int totalAntesBusquedaExportado = totalGruposAntesBusquedaActual;
        // Export buttons stay disabled while this export runs. done() decides afterwards whether
        // they come back.
        habilitarExportacion(false);
        lblEstado.setText("Exportando página " + paginaExportada.getPagina() + "/"
                + paginaExportada.getTotalPaginas() + " a " + ext.toUpperCase()
                + " y XLSX de respaldo...");
        new SwingWorker<ServicioExportacionRedIdentidadTecnicaVisual.Resultado, Void>()
        {
            @Override
            protected ServicioExportacionRedIdentidadTecnicaVisual.Resultado doInBackground() throws Exception
            {
                // The search context is set right before the service call and cleared in finally,
                // so it is removed even when the export throws.
                ContextoExportacionRedIdentidadTecnicaVisual.establecer(
                        busquedaExportada, modoTodasExportado, totalAntesBusquedaExportado);
                try
                {
                    return new ServicioExportacionRedIdentidadTecnicaVisual()
                        .exportarPagina(resultadoExportado, png, visual, formato, cfg, paginaExportada);
                }
                finally
                {
                    ContextoExportacionRedIdentidadTecnicaVisual.limpiar();
                }
            }

            @Override
            protected void done()
            {
                // Buttons are restored before the result is read, so they come back whether the
                // export succeeded or failed.
                restaurarHabilitacionExportacion();
                try
                {
                    ServicioExportacionRedIdentidadTecnicaVisual.Resultado r = get();
                    lblEstado.setText("Exportación visual y respaldo XLSX completados.");
                    javax.swing.JOptionPane.showMessageDialog(ventanaPadre,
                        "Exportación completada.\n\n"
                        + ext.toUpperCase() + ": " + r.getVisual().getAbsolutePath() + "\n"
                        + "XLSX: " + r.getRespaldoXlsx().getAbsolutePath() + "\n\n"
                        + "UUID lote común: " + r.getUuidLote() + "\n"
                        + "SHA-256 " + ext.toUpperCase() + ": " + r.getShaVisual() + "\n"
                        + "SHA-256 XLSX: " + r.getShaXlsx(),
                        "BELDELOR - Red de identidades técnicas",
                        javax.swing.JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception ex)
                {
                    // Failures reach get() wrapped in an ExecutionException, so the cause's
                    // message is shown when there is one.
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    mostrarError("No se pudo completar la exportación visual.", c);
                }
            }
        }.execute();
    }


    /**
     * Exports only the XLSX for the rendered page to one file. It follows the same pattern as
     * exportarVisual: capture inputs, set the search context around the service call, then show
     * the path, the link count and the SHA-256.
     */
    private void exportarXlsx()
    {
        if (resultado == null || resultado.getIdentidadTecnica() == null || paginaVisualActual == null) return;
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Exportar respaldo de identidades técnicas a XLSX");
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Excel (*.xlsx)", "xlsx"));
        fc.setSelectedFile(new File("IDENTIDADES_TECNICAS_P"
                + String.format("%02d", Math.max(1, paginaActual)) + "_"
                + LocalDateTime.now().format(FECHA_ARCHIVO) + ".xlsx"));
        if (fc.showSaveDialog(ventanaPadre) != javax.swing.JFileChooser.APPROVE_OPTION) return;
        File destino = asegurarExtension(fc.getSelectedFile(), ".xlsx");
        // Returns without exporting if the user declines to overwrite an existing file.
        if (!confirmarReemplazo(destino)) return;
        final ResultadoAnalisisUnificado resultadoExportado = resultado;
        final ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        final ServicioPaginacionRedIdentidadTecnicaVisual.Pagina paginaExportada = paginaVisualActual;
        final String busquedaExportada = txtBuscar == null ? "" : txtBuscar.getText();
        final boolean modoTodasExportado = cmbBuscarModo == null
                || "Todas".equals(String.valueOf(cmbBuscarModo.getSelectedItem()));
        final int totalAntesBusquedaExportado = totalGruposAntesBusquedaActual;
        habilitarExportacion(false);
        lblEstado.setText("Exportando XLSX de respaldo de la página " + paginaExportada.getPagina()
                + "/" + paginaExportada.getTotalPaginas() + "...");
        new SwingWorker<ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado, Void>()
        {
            @Override
            protected ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado doInBackground() throws Exception
            {
                ContextoExportacionRedIdentidadTecnicaVisual.establecer(
                        busquedaExportada, modoTodasExportado, totalAntesBusquedaExportado);
                try
                {
                    return new ServicioExportacionRedIdentidadTecnicaXLSXVisual()
                        .exportarPagina(resultadoExportado, cfg, paginaExportada, destino);
                }
                finally
                {
                    ContextoExportacionRedIdentidadTecnicaVisual.limpiar();
                }
            }

            @Override
            protected void done()
            {
                // Restores the buttons first, as in the visual export, so they return even when
                // the export failed.
                restaurarHabilitacionExportacion();
                try
                {
                    ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado r = get();
                    lblEstado.setText("XLSX de la vista técnica exportado correctamente.");
                    javax.swing.JOptionPane.showMessageDialog(ventanaPadre,
                            "XLSX exportado correctamente.\n\n" + r.getArchivo().getAbsolutePath()
                            + "\nVínculos respaldados: " + r.getVinculos()
                            + "\nSHA-256: " + r.getSha256(),
                            "BELDELOR - Identidades técnicas",
                            javax.swing.JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception ex)
                {
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    mostrarError("No se pudo exportar el XLSX técnico.", c);
                }
            }
        }.execute();
    }

    /**
     * For example, when an export ends while a new page is still rendering, the buttons stay
     * disabled and that render's done() enables them. They also stay disabled when no page or
     * visual is loaded.
     */
    private void restaurarHabilitacionExportacion()
    {
        boolean renderEnCurso = tareaRender != null && !tareaRender.isDone();
        habilitarExportacion(!renderEnCurso && visualActual != null && paginaVisualActual != null);
    }

    /**
     * Builds a query from the current selection and opens the references dialog with it. With
     * nothing usable selected, an information message asks the user to select first.
     */
    private void abrirReferenciasSeleccion()
    {
        if (resultado == null) return;
        ConsultaReferenciasContextualesAnaliticas consulta = consultaSeleccionActual();
        if (consulta == null)
        {
            javax.swing.JOptionPane.showMessageDialog(ventanaPadre,
                    "Seleccione primero un nodo o un vínculo técnico en la red.",
                    "BELDELOR - Identidades técnicas",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        new DialogoReferenciasAnaliticasContextualesV2(ventanaPadre, resultado, consulta, manejadorMapa)
                .setVisible(true);
    }

    /**
     * An edge selection takes priority over a node selection. A node key beginning with "TEC:"
     * becomes an IMSI, IP or IMEI query, and one beginning with "ENTIDAD:" becomes an entity query
     * on the rest of the key.
     */
    private ConsultaReferenciasContextualesAnaliticas consultaSeleccionActual()
    {
        Object aristaObj = VeldaVik.view.CompatibilidadPanelImagenZoomable.obtenerAristaSeleccionada(lblGrafico);
        if (aristaObj instanceof RegionAristaRedRelacionalVisual)
        {
            RegionAristaRedRelacionalVisual a = (RegionAristaRedRelacionalVisual) aristaObj;
            // The edge is matched to a link by comparing its two keys with the entity and
            // technical keys in either order. If no link matches, the code falls through to the
            // selected node.
            ResultadoVinculoIdentidadTecnicaUnificada v = buscarVinculo(a.getClaveA(), a.getClaveB());
            if (v != null)
            {
                return ConsultaReferenciasContextualesAnaliticas.vinculoTecnico(
                        v.getClaveEntidad(), v.getTipo().getTextoVisible(), v.getValorTecnico());
            }
        }
        String clave = lblGrafico.getClaveNodoSeleccionado();
        if (clave == null || clave.trim().isEmpty()) return null;
        if (clave.startsWith("TEC:"))
        {
            TipoIdentidadTecnicaUnificada tipo = GeneradorRedIdentidadTecnicaAnalitica.tipoDesdeClaveTecnica(clave);
            String valor = GeneradorRedIdentidadTecnicaAnalitica.valorDesdeClaveTecnica(clave);
            if (tipo == TipoIdentidadTecnicaUnificada.IMSI) return ConsultaReferenciasContextualesAnaliticas.imsi(valor);
            if (tipo == TipoIdentidadTecnicaUnificada.IP) return ConsultaReferenciasContextualesAnaliticas.ip(valor);
            // Any type other than IMSI or IP, including null, is queried as IMEI.
            return ConsultaReferenciasContextualesAnaliticas.imei(valor);
        }
        if (clave.startsWith("ENTIDAD:"))
        {
            return ConsultaReferenciasContextualesAnaliticas.entidadTecnica(clave.substring("ENTIDAD:".length()));
        }
        // Keys with any other prefix give null, which leads to the information message.
        return null;
    }

    /**
     * Linear scan that returns the first link whose entity and technical keys match the two given
     * keys in either order, or null.
     */
    private ResultadoVinculoIdentidadTecnicaUnificada buscarVinculo(String a, String b)
    {
        for (ResultadoVinculoIdentidadTecnicaUnificada v : vinculos())
        {
            String e = GeneradorRedIdentidadTecnicaAnalitica.claveEntidad(v);
            String t = GeneradorRedIdentidadTecnicaAnalitica.claveTecnica(v);
            if ((e.equals(a) && t.equals(b)) || (e.equals(b) && t.equals(a))) return v;
        }
        return null;
    }

    /**
     * Prefers the links of the rendered page, falls back to every link in the result, and returns
     * an empty list when neither exists.
     */
    private List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos()
    {
        if (paginaVisualActual != null) return paginaVisualActual.getVinculos();
        if (resultado != null && resultado.getIdentidadTecnica() != null)
            return resultado.getIdentidadTecnica().getVinculos();
        return Collections.emptyList();
    }

    private static List<ReferenciaRegistroAnalitico> referenciasUnicas(Collection<ReferenciaRegistroAnalitico> refs)
    {
        LinkedHashMap<String, ReferenciaRegistroAnalitico> m = new LinkedHashMap<>();
        if (refs != null)
        {
            for (ReferenciaRegistroAnalitico r : refs)
            {
                if (r == null) continue;
                String k = r.getReferenciaVisible();
                if (k == null || k.trim().isEmpty()) continue;
                m.putIfAbsent(k.trim(), r);
            }
        }
        return new ArrayList<>(m.values());
    }

    /**
     * Immutable carrier from the worker to done(). It keeps the configuration used for the render,
     * so the status text describes what was drawn even if the combos have changed since.
     */
    private static final class CargaVisual
    {
        private final ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina;
        private final GeneradorRedIdentidadTecnicaRelacional.ResultadoVisual visual;
        private final ConfiguracionRedIdentidadTecnicaVisual cfg;
        private final int totalGruposAntesBusqueda;
        private final boolean busquedaActiva;

        private CargaVisual(ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina,
                            GeneradorRedIdentidadTecnicaRelacional.ResultadoVisual visual,
                            ConfiguracionRedIdentidadTecnicaVisual cfg,
                            int totalGruposAntesBusqueda,
                            boolean busquedaActiva)
        {
            this.pagina = pagina;
            this.visual = visual;
            this.cfg = cfg;
            // A negative pre-search count is stored as 0.
            this.totalGruposAntesBusqueda = Math.max(0, totalGruposAntesBusqueda);
            this.busquedaActiva = busquedaActiva;
        }
    }


    /**
     * Deep copy: each Point is duplicated because Point is mutable. Null keys and null values are
     * dropped, insertion order is kept, and a null source gives an empty map.
     */
    private static Map<String, Point> copiaPosiciones(Map<String, Point> origen)
    {
        Map<String, Point> out = new LinkedHashMap<>();
        if (origen == null) return out;
        for (Map.Entry<String, Point> e : origen.entrySet())
        {
            if (e.getKey() == null || e.getValue() == null) continue;
            out.put(e.getKey(), new Point(e.getValue()));
        }
        return out;
    }

    /**
     * Copies again, so the live map never shares Point objects with a snapshot taken from history
     * or with a map built while loading.
     */
    private void reemplazarPosiciones(Map<String, Point> nuevas)
    {
        posicionesManuales.clear();
        posicionesManuales.putAll(copiaPosiciones(nuevas));
    }

    /**
     * Converts with String.valueOf, trims, and drops nulls and blanks. The set removes duplicates,
     * so " A" and "A" count once.
     */
    private static LinkedHashSet<String> clavesValidas(Collection<?> valores)
    {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (valores == null) return out;
        for (Object o : valores)
        {
            if (o == null) continue;
            String s = String.valueOf(o).trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Uses the URL-safe alphabet without padding, so encoded names contain only letters, digits,
     * '-' and '_'. UTF-8 bytes keep non-ASCII keys intact.
     */
    private static String codificar(String s)
    {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses codificar. Invalid input throws IllegalArgumentException, which cargarDisposicion
     * catches and reports.
     */
    private static String decodificar(String s)
    {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /**
     * The check ignores case, so "red.PNG" is kept as is, while "red" becomes "red.png" on its
     * absolute path.
     */
    private static File asegurarExtension(File f, String ext)
    {
        return f.getName().toLowerCase(Locale.ROOT).endsWith(ext) ? f : new File(f.getAbsolutePath() + ext);
    }

    /**
     * Places the companion XLSX beside the visual file. "red_p01.png" gives
     * "red_p01_RESPALDO.xlsx", and a name with no dot after its first character, such as "red",
     * keeps its full name as the base.
     */
    private static File archivoRespaldo(File visual)
    {
        String n = visual.getName();
        int p = n.lastIndexOf('.');
        String base = p > 0 ? n.substring(0, p) : n;
        return new File(visual.getParentFile(), base + "_RESPALDO.xlsx");
    }

    /**
     * A null or missing file returns true without asking. Otherwise only an explicit Yes allows
     * the overwrite.
     */
    private boolean confirmarReemplazo(File archivo)
    {
        if (archivo == null || !archivo.exists()) return true;
        return javax.swing.JOptionPane.showConfirmDialog(ventanaPadre,
                "El archivo ya existe:\n" + archivo.getAbsolutePath() + "\n\n¿Desea reemplazarlo?",
                "BELDELOR - Confirmar reemplazo",
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.WARNING_MESSAGE) == javax.swing.JOptionPane.YES_OPTION;
    }

    /**
     * Lists only the files that exist. Only an explicit Yes allows both files to be overwritten.
     */
    private boolean confirmarReemplazoConRespaldo(File visual, File xlsx)
    {
        StringBuilder sb = new StringBuilder("Uno o más archivos ya existen:\n\n");
        if (visual.exists()) sb.append(visual.getName()).append('\n');
        if (xlsx.exists()) sb.append(xlsx.getName()).append('\n');
        sb.append("\n¿Desea reemplazarlos?");
        return javax.swing.JOptionPane.showConfirmDialog(ventanaPadre, sb.toString(),
                "BELDELOR - Confirmar reemplazo",
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.WARNING_MESSAGE) == javax.swing.JOptionPane.YES_OPTION;
    }

    /**
     * Puts the summary in the status bar and shows a dialog. The detail line is added only when
     * the exception has a non-null, non-empty message.
     */
    private void mostrarError(String mensaje, Throwable ex)
    {
        String detalle = ex == null || ex.getMessage() == null ? "" : ex.getMessage();
        lblEstado.setText(mensaje);
        javax.swing.JOptionPane.showMessageDialog(ventanaPadre,
                mensaje + (detalle.isEmpty() ? "" : "\n\nDetalle: " + detalle),
                "BELDELOR - Error",
                javax.swing.JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Maps a node key's prefix to a display type. A "TEC:" key of any other type, and any unknown
     * key, gets the generic label.
     */
    private static String tipoNodoVisible(String clave)
    {
        String k = clave == null ? "" : clave.trim();
        if (k.startsWith("ENTIDAD:")) return "Abonado / MSISDN";
        if (k.startsWith("TEC:IMEI:")) return "IMEI";
        if (k.startsWith("TEC:IMSI:")) return "IMSI";
        if (k.startsWith("TEC:IP:")) return "IP";
        return "Identidad técnica";
    }

    private static String visibleEntidad(ResultadoVinculoIdentidadTecnicaUnificada v)
    {
        if (v == null) return "";
        String s = v.getEntidadVisible();
        return s == null || s.trim().isEmpty() ? v.getClaveEntidad() : s.trim();
    }

    /**
     * Shared by the four filter combos. It returns to page 1 and drops the manual positions and
     * both histories. Unlike page-size, page and search changes, it does not ask for a
     * fit-to-view.
     */
    private void filtrosActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (actualizandoFiltros) return;
        paginaActual = 1;
        posicionesManuales.clear();
        historialDeshacer.clear();
        historialRehacer.clear();
        actualizar();
    }

    private void cmbTipoActionPerformed(java.awt.event.ActionEvent evt)
    {
        filtrosActionPerformed(evt);
    }

    private void cmbVistaActionPerformed(java.awt.event.ActionEvent evt)
    {
        filtrosActionPerformed(evt);
    }

    private void cmbMinRegistrosActionPerformed(java.awt.event.ActionEvent evt)
    {
        filtrosActionPerformed(evt);
    }

    private void cmbMaxIdentidadesActionPerformed(java.awt.event.ActionEvent evt)
    {
        filtrosActionPerformed(evt);
    }

    /**
     * A new page size restarts at page 1 and clears the history, but it keeps the manual positions
     * and asks for a fit-to-view.
     */
    private void cmbGruposPaginaActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (actualizandoFiltros) return;
        paginaActual = 1;
        historialDeshacer.clear();
        historialRehacer.clear();
        encuadrarAlFinal = true;
        actualizar();
    }

    /**
     * Does nothing on page 1. It keeps the manual positions but clears undo and redo.
     */
    private void btnPaginaAnteriorActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (paginaActual <= 1) return;
        paginaActual--;
        historialDeshacer.clear();
        historialRehacer.clear();
        encuadrarAlFinal = true;
        actualizar();
    }

    /**
     * Depends on the last rendered page reporting a next page, so the button does nothing before
     * the first render finishes.
     */
    private void btnPaginaSiguienteActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (paginaVisualActual == null || !paginaVisualActual.tieneSiguiente()) return;
        paginaActual++;
        historialDeshacer.clear();
        historialRehacer.clear();
        encuadrarAlFinal = true;
        actualizar();
    }

    private void btnVerReferenciasActionPerformed(java.awt.event.ActionEvent evt)
    {
        abrirReferenciasSeleccion();
    }

    private void btnExportarXlsxActionPerformed(java.awt.event.ActionEvent evt)
    {
        exportarXlsx();
    }

    /**
     * The three export buttons are always enabled or disabled together.
     */
    private void habilitarExportacion(boolean habilitar)
    {
        btnExportarPng.setEnabled(habilitar);
        btnExportarPdf.setEnabled(habilitar);
        btnExportarXlsx.setEnabled(habilitar);
    }

}
