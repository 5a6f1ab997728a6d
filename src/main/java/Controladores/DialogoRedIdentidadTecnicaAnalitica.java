/*
 * Shows a modeless Swing dialog that draws a network of technical identities (IMEI, IMSI and IP)
 * linked to entities, built from a ResultadoAnalisisUnificado. Each redraw reads the filter combos
 * into a ConfiguracionRedIdentidadTecnicaVisual and passes it, together with the user's manual
 * node positions, to GeneradorRedIdentidadTecnicaRelacional, which returns the image and the node
 * and edge hit regions. The zoomable viewer reports drags, locks, undo and export requests as
 * named property-change events. The dialog updates its own state (manual positions, locked keys,
 * and undo and redo stacks of position snapshots) and then regenerates the whole picture through
 * actualizar. Layouts are saved and loaded as Properties files, and exports run in SwingWorkers.
 * The constructor must build the components, fill the combos and register the listeners before the
 * first actualizar.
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
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import Servicios.ServicioExportacionRedIdentidadTecnicaVisual;
import Servicios.ServicioExportacionRedIdentidadTecnicaXLSXVisual;

import VeldaVik.view.CompatibilidadPanelImagenZoomable;
import VeldaVik.view.PanelImagenZoomable;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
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

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds the layout state between regenerations. Every redraw hands posicionesManuales to the
 * generator, so a stored position lasts until it is reset, undone, or cleared by a filter change.
 */
public final class DialogoRedIdentidadTecnicaAnalitica extends JDialog {
    /**
     * Stamps default export file names to the minute, giving eight date digits, an underscore and
     * four time digits.
     */
    private static final DateTimeFormatter FECHA_ARCHIVO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");
    /**
     * Used bare as the chooser filter extension and with a leading dot when a suffix is forced
     * onto a chosen file.
     */
    private static final String EXT_DISPOSICION = "beldelor-red-tecnica";

    private final ResultadoAnalisisUnificado resultado;
    private final DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa;
    /**
     * Maps a node key to the point the user placed it at. Values are always clamped to x ≥ 70 and
     * y ≥ 120 before they are stored. Insertion order is kept, so a saved layout lists nodes in
     * the order they were first moved.
     */
    private final Map<String, Point> posicionesManuales = new LinkedHashMap<>();
    /**
     * Keys of nodes whose incoming moves aplicarMovimientos skips. A copy is pushed to the viewer
     * as a client property after each change. Locks are not part of undo snapshots and survive
     * filter changes.
     */
    private final Set<String> nodosBloqueados = new LinkedHashSet<>();
    /**
     * Snapshots of posicionesManuales taken before each layout edit, newest last. guardarDeshacer
     * keeps at most 50 by dropping the oldest.
     */
    private final Deque<Map<String, Point>> historialDeshacer = new ArrayDeque<>();
    /**
     * Filled by deshacer and emptied by every new guardarDeshacer, so redo is only possible right
     * after undo steps.
     */
    private final Deque<Map<String, Point>> historialRehacer = new ArrayDeque<>();
    /**
     * Set while combos are filled or selected by code. The combo action listeners check it, so
     * programmatic selection neither wipes the layout nor triggers repeated redraws.
     */
    private boolean actualizandoFiltros;
    /**
     * Last generator output, or null when nothing matched the filters.
     */
    private GeneradorRedIdentidadTecnicaRelacional.ResultadoVisual visualActual;

    /**
     * Without a map handler; null is passed on to the references dialog opened from here.
     */
    public DialogoRedIdentidadTecnicaAnalitica(Window parent, ResultadoAnalisisUnificado resultado) {
        this(parent, resultado, null);
    }

    public DialogoRedIdentidadTecnicaAnalitica(Window parent,
                                               ResultadoAnalisisUnificado resultado,
                                               DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa) {
        // Modeless, so the owner window stays usable while the network is open.
        super(parent, Dialog.ModalityType.MODELESS);
        this.resultado = resultado;
        this.manejadorMapa = manejadorMapa;
        // Order matters: cargarFiltro needs the combos created here, configurarVisor must register
        // viewer listeners before the first draw, and actualizar needs filled combos to build its
        // configuration.
        initComponents();
        cargarFiltro();
        configurarVisor();
        configurarBotones();
        actualizar();
        // Runs after pack (called inside initComponents), so centring uses the packed size.
        setLocationRelativeTo(parent);
    }

    /**
     * Convenience entry without a map handler.
     */
    public static void mostrar(Window parent, ResultadoAnalisisUnificado resultado) {
        mostrar(parent, resultado, null);
    }

    /**
     * Returns as soon as the dialog is shown, because it is modeless.
     */
    public static void mostrar(Window parent,
                               ResultadoAnalisisUnificado resultado,
                               DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa) {
        new DialogoRedIdentidadTecnicaAnalitica(parent, resultado, manejadorMapa).setVisible(true);
    }

    /**
     * Filling an empty combo auto-selects the first item and fires action events, as does
     * removeAllItems. The flag stops each event from clearing positions and redrawing, and finally
     * clears the flag even if filling fails.
     */
    private void cargarFiltro() {
        actualizandoFiltros = true;
        try {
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
            // The identity cap starts at 40, which matches the fallback used by
            // configuracionActual when the text cannot be parsed.
            cmbMaxIdentidades.setSelectedItem("40");
        } finally {
            actualizandoFiltros = false;
        }
    }

    private TipoIdentidadTecnicaUnificada filtro() {
        String s = String.valueOf(cmbTipo.getSelectedItem());
        if ("IMEI".equals(s)) return TipoIdentidadTecnicaUnificada.IMEI;
        if ("IMSI".equals(s)) return TipoIdentidadTecnicaUnificada.IMSI;
        if ("IP".equals(s)) return TipoIdentidadTecnicaUnificada.IP;
        return null;
    }

    private String filtroVisible() {
        Object v = cmbTipo.getSelectedItem();
        return v == null ? "Todos" : String.valueOf(v);
    }

    /**
     * Builds a fresh configuration from the combos on every call. Redraw, save and both exports
     * all read the combos at that moment, so they agree with what is shown. Any unrecognised view
     * text falls through to INTEGRADA.
     */
    private ConfiguracionRedIdentidadTecnicaVisual configuracionActual() {
        ConfiguracionRedIdentidadTecnicaVisual cfg = new ConfiguracionRedIdentidadTecnicaVisual();
        cfg.setTipo(filtro());
        String vista = String.valueOf(cmbVista.getSelectedItem());
        if ("Identidades compartidas".equals(vista)) {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.COMPARTIDAS);
        } else if ("Vínculos exclusivos".equals(vista)) {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.EXCLUSIVAS);
        } else {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.INTEGRADA);
        }
        cfg.setMinimoRegistros(enteroCombo(cmbMinRegistros, 1));
        String max = String.valueOf(cmbMaxIdentidades.getSelectedItem());
        // "Todas" becomes 536870911; other items are parsed, for example "80" gives 80, and
        // unparsable text gives 40.
        cfg.setMaximoIdentidades("Todas".equals(max) ? 536870911 : entero(max, 40));
        return cfg;
    }

    /**
     * A null combo or empty selection becomes "", which fails to parse and returns the default.
     */
    private static int enteroCombo(JComboBox<String> combo, int defecto) {
        Object v = combo == null ? null : combo.getSelectedItem();
        return entero(v == null ? "" : String.valueOf(v), defecto);
    }

    /**
     * The result is never below 1: "0" and "-5" both give 1, " 10 " gives 10, and "abc" with
     * default 0 also gives 1.
     */
    private static int entero(String s, int defecto) {
        try { return Math.max(1, Integer.parseInt(s == null ? "" : s.trim())); }
        catch (Exception ex) { return Math.max(1, defecto); }
    }

    /**
     * Connects the viewer's callbacks. Selection listeners only rewrite the status line. Every
     * layout event changes dialog state, and the handlers called here regenerate through
     * actualizar when something changed.
     */
    private void configurarVisor() {
        lblGrafico.setListenerSeleccionNodo(nodo -> {
            // A null node means the selection was cleared; the previous status text is left as it
            // is.
            if (nodo == null) return;
            lblEstado.setText("Seleccionado: " + nodo.getEtiqueta() + " · " + tipoNodoVisible(nodo.getClave()) + " · grado " + nodo.getGrado());
        });
        // The edge listener is installed through the compatibility helper rather than directly on
        // the viewer.
        CompatibilidadPanelImagenZoomable.instalarListenerSeleccionArista(lblGrafico, (RegionAristaRedRelacionalVisual arista) -> {
            if (arista == null) return;
            lblEstado.setText(arista.getEtiquetaA() + " ↔ " + arista.getEtiquetaB() + " · " + arista.getEventos() + " registro(s) observados");
        });
        lblGrafico.addPropertyChangeListener("movimientoNodoRedRelacionalVisual", evt -> {
            Object v = evt.getNewValue();
            // A single move is wrapped in a one-element list, so single and group drags share
            // aplicarMovimientos and each produces exactly one undo step.
            if (v instanceof MovimientoNodoRedRelacionalVisual) aplicarMovimientos(Collections.singletonList((MovimientoNodoRedRelacionalVisual) v));
        });
        lblGrafico.addPropertyChangeListener("movimientoGrupoNodosRedRelacionalVisual", evt -> {
            Object v = evt.getNewValue();
            // A whole group drag becomes one undo snapshot, not one per node.
            if (v instanceof MovimientoGrupoNodosRedRelacionalVisual) aplicarMovimientos(((MovimientoGrupoNodosRedRelacionalVisual) v).getMovimientos());
        });
        lblGrafico.addPropertyChangeListener("deshacerMovimientoRedRelacionalVisual", evt -> deshacer());
        lblGrafico.addPropertyChangeListener("rehacerMovimientoRedRelacionalVisual", evt -> rehacer());
        lblGrafico.addPropertyChangeListener("restablecerSeleccionPosicionesRedRelacionalVisual", evt -> {
            // The payload must be a collection of node keys; any other value is ignored.
            Object v = evt.getNewValue(); if (v instanceof Collection) restablecerSeleccion((Collection<?>) v);
        });
        lblGrafico.addPropertyChangeListener("restablecerTodasPosicionesRedRelacionalVisual", evt -> restablecerTodo());
        lblGrafico.addPropertyChangeListener("alternarBloqueoNodosRedRelacionalVisual", evt -> {
            Object v = evt.getNewValue(); if (v instanceof Collection) alternarBloqueo((Collection<?>) v);
        });
        lblGrafico.addPropertyChangeListener("desbloquearTodosNodosRedRelacionalVisual", evt -> liberarBloqueos());
        lblGrafico.addPropertyChangeListener("guardarDisposicionRedRelacionalVisual", evt -> guardarDisposicion());
        lblGrafico.addPropertyChangeListener("cargarDisposicionRedRelacionalVisual", evt -> cargarDisposicion());
        lblGrafico.addPropertyChangeListener("exportarPngRedRelacionalVisual", evt -> {
            // The viewer supplies the rendered image as PNG bytes, and the PDF export is produced
            // from those same bytes.
            Object v = evt.getNewValue(); if (v instanceof byte[]) exportarVisual((byte[]) v, ServicioExportacionRedIdentidadTecnicaVisual.Formato.PNG);
        });
        lblGrafico.addPropertyChangeListener("exportarPdfRedRelacionalVisual", evt -> {
            Object v = evt.getNewValue(); if (v instanceof byte[]) exportarVisual((byte[]) v, ServicioExportacionRedIdentidadTecnicaVisual.Formato.PDF);
        });
        lblGrafico.addPropertyChangeListener("rutaRedRelacionalVisual", evt -> {
            // Null or blank route text is ignored, so the previous status stays visible.
            String estado = evt.getNewValue() == null ? "" : String.valueOf(evt.getNewValue()).trim();
            if (!estado.isEmpty()) lblEstado.setText(estado);
        });
        // Publishes the initial empty lock set, so the viewer has the property before the first
        // draw.
        aplicarBloqueosAlVisor();
    }

    /**
     * These toolbar buttons carry no logic of their own. Each one triggers the viewer action
     * registered under its key, so buttons and the viewer's keyboard shortcuts run the same code.
     * Ver referencias, Exportar XLSX and Cerrar get their listeners in initComponents instead.
     */
    private void configurarBotones() {
        enlazar(btnSeleccionarTodos, "red.seleccionarTodos"); enlazar(btnLimpiarSeleccion, "red.limpiarSeleccion");
        enlazar(btnEncuadrar, "red.encuadrar"); enlazar(btnZoom100, "red.zoom100");
        enlazar(btnDeshacer, "red.deshacerMovimiento"); enlazar(btnRehacer, "red.rehacerMovimiento");
        enlazar(btnBloquear, "red.alternarBloqueo"); enlazar(btnLiberarBloqueos, "red.desbloquearTodos");
        enlazar(btnRestablecerSeleccion, "red.restablecerSeleccion"); enlazar(btnRestablecerTodo, "red.restablecerTodo");
        enlazar(btnAlinearH, "red.alinearHorizontal"); enlazar(btnAlinearV, "red.alinearVertical");
        enlazar(btnDistribuirH, "red.distribuirHorizontal"); enlazar(btnDistribuirV, "red.distribuirVertical");
        enlazar(btnMoverIzquierda, "red.microIzquierda"); enlazar(btnMoverArriba, "red.microArriba");
        enlazar(btnMoverAbajo, "red.microAbajo"); enlazar(btnMoverDerecha, "red.microDerecha");
        enlazar(btnRutaAnterior, "red.rutaAnterior"); enlazar(btnRutaSiguiente, "red.rutaSiguiente");
        enlazar(btnTramoAnterior, "red.tramoAnterior"); enlazar(btnTramoSiguiente, "red.tramoSiguiente");
        enlazar(btnGuardarDisposicion, "red.guardarDisposicion"); enlazar(btnCargarDisposicion, "red.cargarDisposicion");
        enlazar(btnExportarPng, "red.exportarPng"); enlazar(btnExportarPdf, "red.exportarPdf");
    }

    private void enlazar(JButton boton, String claveAccion) { boton.addActionListener(e -> ejecutarAccionVisor(claveAccion)); }
    /**
     * Looks the key up in the viewer's ActionMap. A missing action only produces a status message,
     * not an exception. The event's source is the viewer, and focus is returned to it so keyboard
     * shortcuts keep working after a button click.
     */
    private void ejecutarAccionVisor(String claveAccion) {
        Action accion = lblGrafico.getActionMap().get(claveAccion);
        if (accion == null) { lblEstado.setText("Acción no disponible en el visor cargado: " + claveAccion); return; }
        accion.actionPerformed(new ActionEvent(lblGrafico, ActionEvent.ACTION_PERFORMED, claveAccion));
        lblGrafico.requestFocusInWindow();
    }

    /**
     * Regenerates the full image and all hit regions; nothing is updated incrementally.
     */
    private void actualizar() {
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        // The canvas is at least 1180×680 and grows with the viewport. Before the dialog is shown
        // the viewport reports 0, so the first draw uses 1180×680.
        int ancho = Math.max(1180, scrollGrafico == null ? 1180 : scrollGrafico.getViewport().getWidth());
        int alto = Math.max(680, scrollGrafico == null ? 680 : scrollGrafico.getViewport().getHeight());
        GeneradorRedIdentidadTecnicaRelacional generador = new GeneradorRedIdentidadTecnicaRelacional();
        // With no result, the generator receives null identity data.
        visualActual = generador.generar(resultado == null ? null : resultado.getIdentidadTecnica(), cfg, posicionesManuales, ancho, alto);
        // On an empty result the icon and both region lists are cleared, so clicks cannot hit
        // nodes or edges from the previous drawing.
        if (visualActual == null) {
            lblGrafico.setIcon(null);
            lblGrafico.setRegionesNodos(Collections.emptyList());
            CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(lblGrafico, Collections.emptyList());
            lblEstado.setText("Sin vínculos técnicos disponibles para los filtros seleccionados.");
            return;
        }
        lblGrafico.setIcon(visualActual.getIcono());
        lblGrafico.setRegionesNodos(visualActual.getNodos());
        CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(lblGrafico, visualActual.getAristas());
        // Locks are re-published after the regions are replaced, so the new regions are drawn with
        // the current lock set.
        aplicarBloqueosAlVisor();
        lblEstado.setText("Red técnica · " + cfg.getVista().getTextoVisible() + " · " + cfg.getTipoVisible() + " · "
                + visualActual.getNodos().size() + " nodo(s) · " + visualActual.getAristas().size() + " vínculo(s) visible(s) · rueda=zoom · arrastrar fondo=pan · arrastrar nodo=mover");
    }

    /**
     * Takes a snapshot before the loop. Moves of locked nodes and moves with a blank or null key
     * are skipped. If nothing was applied, the snapshot is popped again so undo does not gain an
     * empty step. Positions are clamped: a drop at (10, 50) is stored as (70, 120).
     */
    private void aplicarMovimientos(List<MovimientoNodoRedRelacionalVisual> movimientos) {
        if (movimientos == null || movimientos.isEmpty()) return;
        guardarDeshacer(); boolean cambio = false;
        for (MovimientoNodoRedRelacionalVisual m : movimientos) {
            if (m == null || m.getClave() == null || m.getClave().trim().isEmpty() || nodosBloqueados.contains(m.getClave())) continue;
            posicionesManuales.put(m.getClave(), new Point(Math.max(70, m.getX()), Math.max(120, m.getY()))); cambio = true;
        }
        if (cambio) actualizar(); else if (!historialDeshacer.isEmpty()) historialDeshacer.removeLast();
    }
    /**
     * Points are deep-copied because java.awt.Point is mutable. The stack is trimmed from the
     * oldest end to 50 entries, and redo is cleared because a new edit starts a new branch.
     */
    private void guardarDeshacer() { historialDeshacer.addLast(copiaPosiciones(posicionesManuales)); while (historialDeshacer.size() > 50) historialDeshacer.removeFirst(); historialRehacer.clear(); }
    /**
     * Saves the current layout to redo first, then restores the newest snapshot and redraws.
     */
    private void deshacer() { if (historialDeshacer.isEmpty()) return; historialRehacer.addLast(copiaPosiciones(posicionesManuales)); reemplazarPosiciones(historialDeshacer.removeLast()); actualizar(); }
    /**
     * Mirror of deshacer: the current layout goes onto the undo stack and the newest redo snapshot
     * is restored.
     */
    private void rehacer() { if (historialRehacer.isEmpty()) return; historialDeshacer.addLast(copiaPosiciones(posicionesManuales)); reemplazarPosiciones(historialRehacer.removeLast()); actualizar(); }
    /**
     * Removing a key's manual position lets the generator place that node automatically again.
     * Keys are matched by String.valueOf. If no key had a manual position, the snapshot is
     * discarded.
     */
    private void restablecerSeleccion(Collection<?> claves) { if (claves == null || claves.isEmpty()) return; guardarDeshacer(); boolean c = false; for (Object o : claves) { if (o == null) continue; c |= posicionesManuales.remove(String.valueOf(o)) != null; } if (c) actualizar(); else if (!historialDeshacer.isEmpty()) historialDeshacer.removeLast(); }
    /**
     * With no manual positions there is nothing to undo, so no snapshot is taken.
     */
    private void restablecerTodo() { if (posicionesManuales.isEmpty()) return; guardarDeshacer(); posicionesManuales.clear(); actualizar(); }
    /**
     * If every selected key is already locked, all of them are unlocked; otherwise all are locked.
     * For example, a selection {A locked, B free} ends with both locked. Blank keys are dropped
     * first, and the image is not regenerated, only repainted.
     */
    private void alternarBloqueo(Collection<?> claves) { LinkedHashSet<String> seleccion = clavesValidas(claves); if (seleccion.isEmpty()) return; boolean todas = nodosBloqueados.containsAll(seleccion); if (todas) nodosBloqueados.removeAll(seleccion); else nodosBloqueados.addAll(seleccion); aplicarBloqueosAlVisor(); lblEstado.setText(nodosBloqueados.size() + " nodo(s) con posición bloqueada."); }
    private void liberarBloqueos() { nodosBloqueados.clear(); aplicarBloqueosAlVisor(); lblEstado.setText("Se liberaron todos los bloqueos de posición."); }
    /**
     * Hands the viewer a copy, so later changes to nodosBloqueados reach it only through this
     * method, then repaints.
     */
    private void aplicarBloqueosAlVisor() { lblGrafico.putClientProperty("nodosBloqueadosRedRelacionalVisual", new LinkedHashSet<>(nodosBloqueados)); lblGrafico.repaint(); }

    /**
     * Writes a Properties file holding the format version, the visible filter labels, one
     * pos.<key>=x,y entry per manual position and one lock.<key>=true entry per locked node. Node
     * keys are Base64-encoded so characters such as the ':' in "TEC:" keys become
     * property-name-safe tokens.
     */
    private void guardarDisposicion() {
        JFileChooser fc = new JFileChooser(); fc.setDialogTitle("Guardar disposición de Red de Identidades Técnicas");
        fc.setFileFilter(new FileNameExtensionFilter("Disposición BELDELOR (*." + EXT_DISPOSICION + ")", EXT_DISPOSICION));
        fc.setSelectedFile(new File("RED_IDENTIDADES_TECNICAS." + EXT_DISPOSICION));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        // A file not already ending in the extension gets it appended; "red.TXT" becomes "red.TXT"
        // plus the layout suffix.
        File destino = asegurarExtension(fc.getSelectedFile(), "." + EXT_DISPOSICION);
        if (!confirmarReemplazo(destino)) return;
        Properties p = new Properties(); p.setProperty("version", "1");
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        p.setProperty("filtro", cfg.getTipoVisible()); p.setProperty("vista", cfg.getVista().getTextoVisible());
        // Stores values that match combo items, so loading can select them again: 536870911 is at
        // least 268435455 and is saved as "Todas", while 120 is saved as "120".
        p.setProperty("minRegistros", String.valueOf(cfg.getMinimoRegistros())); p.setProperty("maxIdentidades", cfg.getMaximoIdentidades() >= 268435455 ? "Todas" : String.valueOf(cfg.getMaximoIdentidades()));
        // Entries with null points are skipped.
        for (Map.Entry<String, Point> e : posicionesManuales.entrySet()) { Point v = e.getValue(); if (v == null) continue; p.setProperty("pos." + codificar(e.getKey()), v.x + "," + v.y); }
        for (String clave : nodosBloqueados) p.setProperty("lock." + codificar(clave), "true");
        try (FileOutputStream out = new FileOutputStream(destino)) { p.store(out, "BELDELOR - Red de Identidades Tecnicas"); lblEstado.setText("Disposición guardada: " + destino.getName()); }
        catch (Exception ex) { mostrarError("No se pudo guardar la disposición.", ex); }
    }

    /**
     * All entries are parsed into temporary collections first. A malformed number or Base64 key
     * throws before any state changes, and the catch reports the error while the current layout
     * stays intact.
     */
    private void cargarDisposicion() {
        JFileChooser fc = new JFileChooser(); fc.setDialogTitle("Cargar disposición de Red de Identidades Técnicas");
        fc.setFileFilter(new FileNameExtensionFilter("Disposición BELDELOR (*." + EXT_DISPOSICION + ")", EXT_DISPOSICION));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Properties p = new Properties(); try (FileInputStream in = new FileInputStream(fc.getSelectedFile())) {
            p.load(in); Map<String, Point> nuevas = new LinkedHashMap<>(); LinkedHashSet<String> nuevosBloqueos = new LinkedHashSet<>();
            for (String nombre : p.stringPropertyNames()) {
                // Values that do not split into exactly two parts are skipped. Parsed points get
                // the same clamp as drags: "12,40" loads as (70, 120).
                if (nombre.startsWith("pos.")) { String clave = decodificar(nombre.substring(4)); String[] xy = p.getProperty(nombre, "").split(","); if (xy.length == 2) nuevas.put(clave, new Point(Math.max(70, Integer.parseInt(xy[0].trim())), Math.max(120, Integer.parseInt(xy[1].trim())))); }
                else if (nombre.startsWith("lock.") && Boolean.parseBoolean(p.getProperty(nombre))) nuevosBloqueos.add(decodificar(nombre.substring(5)));
            }
            // The undo snapshot is taken first, and the filters are applied with the guard flag set
            // so filtrosActionPerformed does not clear positions and history. The loaded positions
            // and locks are put in place afterwards, and the snapshot lets the user step back
            // from the load.
            guardarDeshacer(); actualizandoFiltros = true; try { aplicarFiltrosGuardados(p); } finally { actualizandoFiltros = false; } reemplazarPosiciones(nuevas); nodosBloqueados.clear(); nodosBloqueados.addAll(nuevosBloqueos); actualizar(); lblEstado.setText("Disposición cargada: " + fc.getSelectedFile().getName());
        } catch (Exception ex) { mostrarError("No se pudo cargar la disposición.", ex); }
    }

    /**
     * Missing keys fall back to the combo defaults. A value that matches no item leaves that combo
     * unchanged.
     */
    private void aplicarFiltrosGuardados(Properties p) {
        if (p == null) return;
        seleccionarCombo(cmbTipo, p.getProperty("filtro", "Todos"));
        seleccionarCombo(cmbVista, p.getProperty("vista", "Integrada"));
        seleccionarCombo(cmbMinRegistros, p.getProperty("minRegistros", "1"));
        seleccionarCombo(cmbMaxIdentidades, p.getProperty("maxIdentidades", "40"));
    }
    /**
     * Exact string match against the item text; with no match the selection is not touched and no
     * event fires.
     */
    private static void seleccionarCombo(JComboBox<String> combo, String valor) {
        if (combo == null || valor == null) return;
        for (int i = 0; i < combo.getItemCount(); i++) if (valor.equals(String.valueOf(combo.getItemAt(i)))) { combo.setSelectedIndex(i); return; }
    }

    /**
     * Writes the chosen image file plus an XLSX backup named after it, asking once if either file
     * already exists. The configuration is read on the event thread before the worker starts, and
     * the export buttons stay disabled until done runs.
     */
    private void exportarVisual(byte[] png, ServicioExportacionRedIdentidadTecnicaVisual.Formato formato) {
        // No result or an empty image means nothing is exported and no dialog is shown.
        if (resultado == null || png == null || png.length == 0) return;
        String ext = formato == ServicioExportacionRedIdentidadTecnicaVisual.Formato.PNG ? "png" : "pdf";
        JFileChooser fc = new JFileChooser(); fc.setDialogTitle("Exportar Red de Identidades Técnicas a " + ext.toUpperCase());
        fc.setFileFilter(new FileNameExtensionFilter(ext.toUpperCase() + " (*." + ext + ")", ext));
        fc.setSelectedFile(new File("RED_IDENTIDADES_TECNICAS_" + LocalDateTime.now().format(FECHA_ARCHIVO) + "." + ext));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        // The backup sits beside the image: "red.png" gives "red_RESPALDO.xlsx".
        File visual = asegurarExtension(fc.getSelectedFile(), "." + ext); File respaldo = archivoRespaldo(visual);
        if ((visual.exists() || respaldo.exists()) && !confirmarReemplazoConRespaldo(visual, respaldo)) return;
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual(); habilitarExportacion(false); lblEstado.setText("Exportando " + ext.toUpperCase() + " y XLSX de respaldo...");
        new SwingWorker<ServicioExportacionRedIdentidadTecnicaVisual.Resultado, Void>() {
            @Override protected ServicioExportacionRedIdentidadTecnicaVisual.Resultado doInBackground() throws Exception { return new ServicioExportacionRedIdentidadTecnicaVisual().exportar(resultado, png, visual, formato, cfg); }
            // Runs on the event thread. Buttons are re-enabled before get, so they come back on
            // failure too. get wraps worker failures in an ExecutionException, so the cause is
            // unwrapped to show its message. On success the paths and both SHA-256 values are
            // shown.
            @Override protected void done() { habilitarExportacion(true); try { ServicioExportacionRedIdentidadTecnicaVisual.Resultado r = get(); lblEstado.setText("Exportación visual y respaldo XLSX completados."); JOptionPane.showMessageDialog(DialogoRedIdentidadTecnicaAnalitica.this, "Exportación completada.\n\n" + ext.toUpperCase() + ": " + r.getVisual().getAbsolutePath() + "\nXLSX: " + r.getRespaldoXlsx().getAbsolutePath() + "\n\nSHA-256 " + ext.toUpperCase() + ": " + r.getShaVisual() + "\nSHA-256 XLSX: " + r.getShaXlsx(), "BELDELOR - Red de identidades técnicas", JOptionPane.INFORMATION_MESSAGE); }
                catch (Exception ex) { Throwable c = ex.getCause() == null ? ex : ex.getCause(); mostrarError("No se pudo completar la exportación visual.", c); } }
        }.execute();
    }

    /**
     * Exports only the XLSX for the current configuration, with no image. It needs identity data
     * and confirms replacement of the single target file.
     */
    private void exportarXlsx() {
        if (resultado == null || resultado.getIdentidadTecnica() == null) return;
        JFileChooser fc = new JFileChooser(); fc.setDialogTitle("Exportar respaldo de identidades técnicas a XLSX");
        fc.setFileFilter(new FileNameExtensionFilter("Excel (*.xlsx)", "xlsx"));
        fc.setSelectedFile(new File("IDENTIDADES_TECNICAS_" + LocalDateTime.now().format(FECHA_ARCHIVO) + ".xlsx"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return; File destino = asegurarExtension(fc.getSelectedFile(), ".xlsx"); if (!confirmarReemplazo(destino)) return;
        habilitarExportacion(false); lblEstado.setText("Exportando XLSX de respaldo..."); ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        new SwingWorker<ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado, Void>() {
            // The configuration captured on the event thread above is passed in, so the worker
            // never reads the combos.
            @Override protected ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado doInBackground() throws Exception { return new ServicioExportacionRedIdentidadTecnicaXLSXVisual().exportar(resultado, cfg, destino); }
            @Override protected void done() { habilitarExportacion(true); try { ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado r = get(); lblEstado.setText("XLSX de la vista técnica exportado correctamente."); JOptionPane.showMessageDialog(DialogoRedIdentidadTecnicaAnalitica.this, "XLSX exportado correctamente.\n\n" + r.getArchivo().getAbsolutePath() + "\nVínculos respaldados: " + r.getVinculos() + "\nSHA-256: " + r.getSha256(), "BELDELOR - Identidades técnicas", JOptionPane.INFORMATION_MESSAGE); }
                catch (Exception ex) { Throwable c = ex.getCause() == null ? ex : ex.getCause(); mostrarError("No se pudo exportar el XLSX técnico.", c); } }
        }.execute();
    }

    /**
     * Opens the references dialog, owned by this dialog, limited to the current selection; without
     * a selection it only shows a hint.
     */
    private void abrirReferenciasSeleccion() {
        if (resultado == null) return;
        ConsultaReferenciasContextualesAnaliticas consulta = consultaSeleccionActual();
        if (consulta == null) { JOptionPane.showMessageDialog(this, "Seleccione primero un nodo o un vínculo técnico en la red.", "BELDELOR - Identidades técnicas", JOptionPane.INFORMATION_MESSAGE); return; }
        new DialogoReferenciasAnaliticasContextualesV2(this, resultado, consulta, manejadorMapa).setVisible(true);
    }

    /**
     * An edge selection takes precedence over a node. An edge whose link cannot be found falls
     * through to the selected node. "TEC:" keys are split by the generator's helpers, and any type
     * other than IMSI or IP is queried as IMEI. "ENTIDAD:X" queries entity "X". Any other key
     * gives null.
     */
    private ConsultaReferenciasContextualesAnaliticas consultaSeleccionActual() {
        Object aristaObj = CompatibilidadPanelImagenZoomable.obtenerAristaSeleccionada(lblGrafico);
        if (aristaObj instanceof RegionAristaRedRelacionalVisual) {
            RegionAristaRedRelacionalVisual a = (RegionAristaRedRelacionalVisual) aristaObj;
            ResultadoVinculoIdentidadTecnicaUnificada v = buscarVinculo(a.getClaveA(), a.getClaveB());
            if (v != null) return ConsultaReferenciasContextualesAnaliticas.vinculoTecnico(v.getClaveEntidad(), v.getTipo().getTextoVisible(), v.getValorTecnico());
        }
        String clave = lblGrafico.getClaveNodoSeleccionado();
        if (clave == null || clave.trim().isEmpty()) return null;
        if (clave.startsWith("TEC:")) {
            TipoIdentidadTecnicaUnificada tipo = GeneradorRedIdentidadTecnicaAnalitica.tipoDesdeClaveTecnica(clave);
            String valor = GeneradorRedIdentidadTecnicaAnalitica.valorDesdeClaveTecnica(clave);
            if (tipo == TipoIdentidadTecnicaUnificada.IMSI) return ConsultaReferenciasContextualesAnaliticas.imsi(valor);
            if (tipo == TipoIdentidadTecnicaUnificada.IP) return ConsultaReferenciasContextualesAnaliticas.ip(valor);
            return ConsultaReferenciasContextualesAnaliticas.imei(valor);
        }
        if (clave.startsWith("ENTIDAD:")) return ConsultaReferenciasContextualesAnaliticas.entidadTecnica(clave.substring("ENTIDAD:".length()));
        return null;
    }

    /**
     * Linear scan that accepts the endpoints in either order, because an edge's A/B order need not
     * match entity/technical order. The first match wins.
     */
    private ResultadoVinculoIdentidadTecnicaUnificada buscarVinculo(String a, String b) {
        for (ResultadoVinculoIdentidadTecnicaUnificada v : vinculos()) { String e = GeneradorRedIdentidadTecnicaAnalitica.claveEntidad(v); String t = GeneradorRedIdentidadTecnicaAnalitica.claveTecnica(v); if ((e.equals(a) && t.equals(b)) || (e.equals(b) && t.equals(a))) return v; }
        return null;
    }
    /**
     * Returns an empty list when the result or its identity data is null, so callers can loop
     * without checks.
     */
    private List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos() { return resultado != null && resultado.getIdentidadTecnica() != null ? resultado.getIdentidadTecnica().getVinculos() : Collections.emptyList(); }
    /**
     * Deduplicates by trimmed visible reference. The first occurrence wins, order is kept, and
     * null or blank references are dropped.
     */
    private static List<ReferenciaRegistroAnalitico> referenciasUnicas(Collection<ReferenciaRegistroAnalitico> refs) { LinkedHashMap<String, ReferenciaRegistroAnalitico> m = new LinkedHashMap<>(); if (refs != null) for (ReferenciaRegistroAnalitico r : refs) { if (r == null) continue; String k = r.getReferenciaVisible(); if (k != null && !k.trim().isEmpty()) m.putIfAbsent(k.trim(), r); } return new ArrayList<>(m.values()); }

    /**
     * A real filter change clears manual positions and both histories before redrawing. Locks are
     * kept. The flag makes this a no-op during programmatic selection.
     */
    private void filtrosActionPerformed(ActionEvent evt) { if (actualizandoFiltros) return; posicionesManuales.clear(); historialDeshacer.clear(); historialRehacer.clear(); actualizar(); }
    private void cmbTipoActionPerformed(ActionEvent evt) { filtrosActionPerformed(evt); }
    private void cmbVistaActionPerformed(ActionEvent evt) { filtrosActionPerformed(evt); }
    private void cmbMinRegistrosActionPerformed(ActionEvent evt) { filtrosActionPerformed(evt); }
    private void cmbMaxIdentidadesActionPerformed(ActionEvent evt) { filtrosActionPerformed(evt); }
    private void btnVerReferenciasActionPerformed(ActionEvent evt) { abrirReferenciasSeleccion(); }
    private void btnExportarXlsxActionPerformed(ActionEvent evt) { exportarXlsx(); }
    private void btnCerrarActionPerformed(ActionEvent evt) { dispose(); }

    /**
     * All three export buttons toggle together, so no button export can start while another export
     * is running.
     */
    private void habilitarExportacion(boolean habilitar) { btnExportarPng.setEnabled(habilitar); btnExportarPdf.setEnabled(habilitar); btnExportarXlsx.setEnabled(habilitar); }

    /**
     * Builds a fresh map with new Point objects. Entries with a null key or value are dropped, and
     * a null source gives an empty map.
     */
    private static Map<String, Point> copiaPosiciones(Map<String, Point> origen) { Map<String, Point> out = new LinkedHashMap<>(); if (origen == null) return out; for (Map.Entry<String, Point> e : origen.entrySet()) { if (e.getKey() == null || e.getValue() == null) continue; out.put(e.getKey(), new Point(e.getValue())); } return out; }
    /**
     * Copies again, so a snapshot taken from history is never shared with the live map.
     */
    private void reemplazarPosiciones(Map<String, Point> nuevas) { posicionesManuales.clear(); posicionesManuales.putAll(copiaPosiciones(nuevas)); }
    /**
     * Trims, drops nulls and blanks, and removes duplicates while keeping first-seen order.
     */
    private static LinkedHashSet<String> clavesValidas(Collection<?> valores) { LinkedHashSet<String> out = new LinkedHashSet<>(); if (valores == null) return out; for (Object o : valores) { if (o == null) continue; String s = String.valueOf(o).trim(); if (!s.isEmpty()) out.add(s); } return out; }
    /**
     * URL-safe Base64 without padding, over UTF-8, so the output only contains letters, digits,
     * '-' and '_'. A null input is encoded as "".
     */
    private static String codificar(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Malformed input throws IllegalArgumentException, which aborts cargarDisposicion through its
     * catch.
     */
    private static String decodificar(String s) { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); }
    /**
     * The comparison is case-insensitive via Locale.ROOT, so "RED.PNG" keeps its name when ".png"
     * is required.
     */
    private static File asegurarExtension(File f, String ext) { return f.getName().toLowerCase(Locale.ROOT).endsWith(ext) ? f : new File(f.getAbsolutePath() + ext); }
    /**
     * A name with no dot, or only a leading dot (p ≤ 0), is used whole: ".png" gives
     * ".png_RESPALDO.xlsx".
     */
    private static File archivoRespaldo(File visual) { String n = visual.getName(); int p = n.lastIndexOf('.'); String base = p > 0 ? n.substring(0, p) : n; return new File(visual.getParentFile(), base + "_RESPALDO.xlsx"); }
    /**
     * Returns true without asking when the file is null or does not exist yet.
     */
    private boolean confirmarReemplazo(File archivo) { return archivo == null || !archivo.exists() || JOptionPane.showConfirmDialog(this, "El archivo ya existe:\n" + archivo.getAbsolutePath() + "\n\n¿Desea reemplazarlo?", "BELDELOR - Confirmar reemplazo", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION; }
    /**
     * Lists only the files that actually exist before asking a single yes/no question.
     */
    private boolean confirmarReemplazoConRespaldo(File visual, File xlsx) { StringBuilder sb = new StringBuilder("Uno o más archivos ya existen:\n\n"); if (visual.exists()) sb.append(visual.getName()).append('\n'); if (xlsx.exists()) sb.append(xlsx.getName()).append('\n'); sb.append("\n¿Desea reemplazarlos?"); return JOptionPane.showConfirmDialog(this, sb.toString(), "BELDELOR - Confirmar reemplazo", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION; }
    /**
     * Sets the status line and shows a modal; the detail line is added only when the exception has
     * a non-empty message.
     */
    private void mostrarError(String mensaje, Throwable ex) { String detalle = ex == null || ex.getMessage() == null ? "" : ex.getMessage(); lblEstado.setText(mensaje); JOptionPane.showMessageDialog(this, mensaje + (detalle.isEmpty() ? "" : "\n\nDetalle: " + detalle), "BELDELOR - Error", JOptionPane.ERROR_MESSAGE); }
    /**
     * Chooses the label by key prefix, checking "ENTIDAD:" first: "TEC:IP:x" gives "IP", and an
     * unrecognised key gives the generic label.
     */
    private static String tipoNodoVisible(String clave) { String k = clave == null ? "" : clave.trim(); if (k.startsWith("ENTIDAD:")) return "Abonado / MSISDN"; if (k.startsWith("TEC:IMEI:")) return "IMEI"; if (k.startsWith("TEC:IMSI:")) return "IMSI"; if (k.startsWith("TEC:IP:")) return "IP"; return "Identidad técnica"; }
    /**
     * Falls back to the entity key when the display name is null or blank.
     */
    private static String visibleEntidad(ResultadoVinculoIdentidadTecnicaUnificada v) { if (v == null) return ""; String s = v.getEntidadVisible(); return s == null || s.trim().isEmpty() ? v.getClaveEntidad() : s.trim(); }

    /**
     * Creates and lays out all widgets. Combo listeners are attached here, so the filling in
     * cargarFiltro would fire them without its guard flag. Most toolbar buttons get their
     * listeners later, in configurarBotones.
     */
    private void initComponents() {
        panelContenido = new JPanel();
        panelFiltros = new JPanel();
        lblTipo = new JLabel();
        cmbTipo = new JComboBox<>();
        lblVista = new JLabel();
        cmbVista = new JComboBox<>();
        lblMinRegistros = new JLabel();
        cmbMinRegistros = new JComboBox<>();
        lblMaxIdentidades = new JLabel();
        cmbMaxIdentidades = new JComboBox<>();
        panelHerramientas = new JPanel();
        panelSeleccion = new JPanel();
        lblHerramientasSeleccion = new JLabel();
        btnSeleccionarTodos = new JButton();
        btnLimpiarSeleccion = new JButton();
        btnEncuadrar = new JButton();
        btnZoom100 = new JButton();
        btnDeshacer = new JButton();
        btnRehacer = new JButton();
        btnVerReferencias = new JButton();
        panelOrganizacion = new JPanel();
        lblHerramientasOrganizacion = new JLabel();
        btnBloquear = new JButton();
        btnLiberarBloqueos = new JButton();
        btnRestablecerSeleccion = new JButton();
        btnRestablecerTodo = new JButton();
        btnAlinearH = new JButton();
        btnAlinearV = new JButton();
        btnDistribuirH = new JButton();
        btnDistribuirV = new JButton();
        btnMoverIzquierda = new JButton();
        btnMoverArriba = new JButton();
        btnMoverAbajo = new JButton();
        btnMoverDerecha = new JButton();
        panelRuta = new JPanel();
        lblHerramientasRuta = new JLabel();
        btnRutaAnterior = new JButton();
        btnRutaSiguiente = new JButton();
        btnTramoAnterior = new JButton();
        btnTramoSiguiente = new JButton();
        panelArchivo = new JPanel();
        lblHerramientasArchivo = new JLabel();
        btnGuardarDisposicion = new JButton();
        btnCargarDisposicion = new JButton();
        btnExportarPng = new JButton();
        btnExportarPdf = new JButton();
        btnExportarXlsx = new JButton();
        scrollGrafico = new JScrollPane();
        lblGrafico = new PanelImagenZoomable();
        lblEstado = new JLabel();
        btnCerrar = new JButton();

        // Closing releases the dialog, so a new call to mostrar starts with empty layout state.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Red de identidades técnicas");
        setMinimumSize(new Dimension(1100, 700));
        setPreferredSize(new Dimension(1480, 900));

        panelContenido.setBorder(BorderFactory.createTitledBorder("GRAFO ANALÍTICO DE IDENTIDADES TÉCNICAS"));

        panelFiltros.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 3));
        lblTipo.setText("Mostrar:");
        panelFiltros.add(lblTipo);
        cmbTipo.addActionListener(this::cmbTipoActionPerformed);
        panelFiltros.add(cmbTipo);
        lblVista.setText("Vista:");
        panelFiltros.add(lblVista);
        cmbVista.addActionListener(this::cmbVistaActionPerformed);
        panelFiltros.add(cmbVista);
        lblMinRegistros.setText("Mín. registros:");
        panelFiltros.add(lblMinRegistros);
        cmbMinRegistros.addActionListener(this::cmbMinRegistrosActionPerformed);
        panelFiltros.add(cmbMinRegistros);
        lblMaxIdentidades.setText("Máx. identidades:");
        panelFiltros.add(lblMaxIdentidades);
        cmbMaxIdentidades.addActionListener(this::cmbMaxIdentidadesActionPerformed);
        panelFiltros.add(cmbMaxIdentidades);

        panelHerramientas.setBorder(BorderFactory.createTitledBorder("HERRAMIENTAS DE RED"));
        // One grid row per toolbar group: selection, organisation, route and file.
        panelHerramientas.setLayout(new GridLayout(4, 1, 0, 1));

        panelSeleccion.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lblHerramientasSeleccion.setFont(new Font("Arial", Font.BOLD, 11));
        lblHerramientasSeleccion.setText("Selección / vista:");
        panelSeleccion.add(lblHerramientasSeleccion);
        btnSeleccionarTodos.setText("Seleccionar todos");
        panelSeleccion.add(btnSeleccionarTodos);
        btnLimpiarSeleccion.setText("Limpiar selección");
        panelSeleccion.add(btnLimpiarSeleccion);
        btnEncuadrar.setText("Encuadrar");
        panelSeleccion.add(btnEncuadrar);
        btnZoom100.setText("100 %");
        panelSeleccion.add(btnZoom100);
        btnDeshacer.setText("Deshacer");
        panelSeleccion.add(btnDeshacer);
        btnRehacer.setText("Rehacer");
        panelSeleccion.add(btnRehacer);
        btnVerReferencias.setText("VER REFERENCIAS");
        btnVerReferencias.setToolTipText("Abre sólo las referencias del nodo o vínculo técnico seleccionado.");
        btnVerReferencias.addActionListener(this::btnVerReferenciasActionPerformed);
        panelSeleccion.add(btnVerReferencias);
        panelHerramientas.add(panelSeleccion);

        panelOrganizacion.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lblHerramientasOrganizacion.setFont(new Font("Arial", Font.BOLD, 11));
        lblHerramientasOrganizacion.setText("Organización:");
        panelOrganizacion.add(lblHerramientasOrganizacion);
        btnBloquear.setText("Bloquear / desbloquear");
        panelOrganizacion.add(btnBloquear);
        btnLiberarBloqueos.setText("Liberar bloqueos");
        panelOrganizacion.add(btnLiberarBloqueos);
        btnRestablecerSeleccion.setText("Rest. selección");
        panelOrganizacion.add(btnRestablecerSeleccion);
        btnRestablecerTodo.setText("Rest. todo");
        panelOrganizacion.add(btnRestablecerTodo);
        btnAlinearH.setText("Alinear H");
        panelOrganizacion.add(btnAlinearH);
        btnAlinearV.setText("Alinear V");
        panelOrganizacion.add(btnAlinearV);
        btnDistribuirH.setText("Distribuir H");
        panelOrganizacion.add(btnDistribuirH);
        btnDistribuirV.setText("Distribuir V");
        panelOrganizacion.add(btnDistribuirV);
        btnMoverIzquierda.setText("←");
        panelOrganizacion.add(btnMoverIzquierda);
        btnMoverArriba.setText("↑");
        panelOrganizacion.add(btnMoverArriba);
        btnMoverAbajo.setText("↓");
        panelOrganizacion.add(btnMoverAbajo);
        btnMoverDerecha.setText("→");
        panelOrganizacion.add(btnMoverDerecha);
        panelHerramientas.add(panelOrganizacion);

        panelRuta.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lblHerramientasRuta.setFont(new Font("Arial", Font.BOLD, 11));
        lblHerramientasRuta.setText("Ruta (seleccionar 2 extremos con Ctrl+clic derecho):");
        panelRuta.add(lblHerramientasRuta);
        btnRutaAnterior.setText("Ruta anterior");
        panelRuta.add(btnRutaAnterior);
        btnRutaSiguiente.setText("Ruta siguiente");
        panelRuta.add(btnRutaSiguiente);
        btnTramoAnterior.setText("Tramo anterior");
        panelRuta.add(btnTramoAnterior);
        btnTramoSiguiente.setText("Tramo siguiente");
        panelRuta.add(btnTramoSiguiente);
        panelHerramientas.add(panelRuta);

        panelArchivo.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lblHerramientasArchivo.setFont(new Font("Arial", Font.BOLD, 11));
        lblHerramientasArchivo.setText("Disposición / archivo:");
        panelArchivo.add(lblHerramientasArchivo);
        btnGuardarDisposicion.setText("Guardar disposición");
        panelArchivo.add(btnGuardarDisposicion);
        btnCargarDisposicion.setText("Cargar disposición");
        panelArchivo.add(btnCargarDisposicion);
        btnExportarPng.setText("Exportar PNG");
        panelArchivo.add(btnExportarPng);
        btnExportarPdf.setText("Exportar PDF");
        panelArchivo.add(btnExportarPdf);
        btnExportarXlsx.setText("Exportar XLSX");
        btnExportarXlsx.setToolTipText("Exporta el XLSX que respalda exactamente la vista y filtros actuales de la red.");
        btnExportarXlsx.addActionListener(this::btnExportarXlsxActionPerformed);
        panelArchivo.add(btnExportarXlsx);
        panelHerramientas.add(panelArchivo);

        btnSeleccionarTodos.setToolTipText("Seleccionar todos los nodos visibles (Ctrl+A).");
        btnLimpiarSeleccion.setToolTipText("Limpiar la selección actual (Esc).");
        btnEncuadrar.setToolTipText("Encuadrar la selección o toda la red (F).");
        btnZoom100.setToolTipText("Restablecer zoom al 100 % (Ctrl+0).");
        btnDeshacer.setToolTipText("Deshacer el último cambio de disposición (Ctrl+Z).");
        btnRehacer.setToolTipText("Rehacer el último cambio de disposición (Ctrl+Y).");
        btnBloquear.setToolTipText("Bloquear o desbloquear nodos seleccionados (L).");
        btnLiberarBloqueos.setToolTipText("Liberar todos los bloqueos (Shift+L).");
        btnRestablecerSeleccion.setToolTipText("Restablecer posición automática de la selección.");
        btnRestablecerTodo.setToolTipText("Restablecer toda la disposición automática.");
        btnAlinearH.setToolTipText("Alinear horizontalmente la selección (H).");
        btnAlinearV.setToolTipText("Alinear verticalmente la selección (V).");
        btnDistribuirH.setToolTipText("Distribuir horizontalmente la selección (Shift+H).");
        btnDistribuirV.setToolTipText("Distribuir verticalmente la selección (Shift+V).");
        btnMoverIzquierda.setToolTipText("Mover 8 px a la izquierda las entidades seleccionadas (Ctrl+←).");
        btnMoverArriba.setToolTipText("Mover 8 px hacia arriba las entidades seleccionadas (Ctrl+↑).");
        btnMoverAbajo.setToolTipText("Mover 8 px hacia abajo las entidades seleccionadas (Ctrl+↓).");
        btnMoverDerecha.setToolTipText("Mover 8 px a la derecha las entidades seleccionadas (Ctrl+→).");
        btnRutaAnterior.setToolTipText("Mostrar la ruta mínima alternativa anterior (Shift+R).");
        btnRutaSiguiente.setToolTipText("Mostrar la siguiente ruta mínima alternativa (R).");
        btnTramoAnterior.setToolTipText("Inspeccionar el tramo anterior de la ruta activa (Shift+T).");
        btnTramoSiguiente.setToolTipText("Inspeccionar el siguiente tramo de la ruta activa (T).");
        btnGuardarDisposicion.setToolTipText("Guardar la disposición manual actual (Ctrl+Alt+S).");
        btnCargarDisposicion.setToolTipText("Recuperar una disposición manual guardada (Ctrl+Alt+O).");
        btnExportarPng.setToolTipText("Exporta la red actual a PNG junto con el XLSX que respalda exactamente la vista actual.");
        btnExportarPdf.setToolTipText("Exporta la red actual a PDF junto con el XLSX que respalda exactamente la vista actual.");

        scrollGrafico.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollGrafico.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        lblGrafico.setText("RED DE IDENTIDADES TÉCNICAS");
        lblGrafico.setToolTipText("Rueda: zoom · arrastrar fondo: desplazar · arrastrar nodo: mover entidad · doble clic: 100 %");
        // The viewer is the viewport's view; actualizar reads this viewport's size to choose the
        // canvas size.
        scrollGrafico.setViewportView(lblGrafico);

        GroupLayout panelContenidoLayout = new GroupLayout(panelContenido);
        panelContenido.setLayout(panelContenidoLayout);
        // Filters, tools and the graph share one column; the graph prefers 1430 px and stretches
        // with the dialog.
        panelContenidoLayout.setHorizontalGroup(
            panelContenidoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelContenidoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelContenidoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelFiltros, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelHerramientas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollGrafico, GroupLayout.DEFAULT_SIZE, 1430, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Filters and tools keep their preferred height, and the graph takes all the remaining
        // vertical space.
        panelContenidoLayout.setVerticalGroup(
            panelContenidoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelContenidoLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelFiltros, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelHerramientas, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollGrafico, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
                .addContainerGap())
        );

        lblEstado.setText("Preparando red...");

        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(this::btnCerrarActionPerformed);

        // The status label stretches across the bottom, the close button stays at its right, and
        // both share a baseline.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelContenido, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblEstado, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnCerrar)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelContenido, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblEstado)
                    .addComponent(btnCerrar))
                .addContainerGap())
        );

        // Sizes the dialog from its preferred 1480×900 before the constructor centres it.
        pack();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAlinearH;
    private JButton btnAlinearV;
    private JButton btnBloquear;
    private JButton btnCargarDisposicion;
    private JButton btnCerrar;
    private JButton btnDeshacer;
    private JButton btnDistribuirH;
    private JButton btnDistribuirV;
    private JButton btnEncuadrar;
    private JButton btnExportarPdf;
    private JButton btnExportarPng;
    private JButton btnExportarXlsx;
    private JButton btnGuardarDisposicion;
    private JButton btnLiberarBloqueos;
    private JButton btnLimpiarSeleccion;
    private JButton btnMoverAbajo;
    private JButton btnMoverArriba;
    private JButton btnMoverDerecha;
    private JButton btnMoverIzquierda;
    private JButton btnRehacer;
    private JButton btnRestablecerSeleccion;
    private JButton btnRestablecerTodo;
    private JButton btnRutaAnterior;
    private JButton btnRutaSiguiente;
    private JButton btnSeleccionarTodos;
    private JButton btnTramoAnterior;
    private JButton btnTramoSiguiente;
    private JButton btnVerReferencias;
    private JButton btnZoom100;
    /**
     * Items run from "20" to "Todas"; configuracionActual turns the selection into the generator's
     * identity cap.
     */
    private JComboBox<String> cmbMaxIdentidades;
    private JComboBox<String> cmbMinRegistros;
    private JComboBox<String> cmbTipo;
    private JComboBox<String> cmbVista;
    /**
     * The zoomable viewer: it shows the generated image, keeps node and edge hit regions, fires
     * the layout property events and holds the actions the toolbar buttons invoke.
     */
    private PanelImagenZoomable lblGrafico;
    /**
     * A single status line that most operations overwrite with their latest result or error.
     */
    private JLabel lblEstado;
    private JLabel lblHerramientasArchivo;
    private JLabel lblHerramientasOrganizacion;
    private JLabel lblHerramientasRuta;
    private JLabel lblHerramientasSeleccion;
    private JLabel lblMaxIdentidades;
    private JLabel lblMinRegistros;
    private JLabel lblTipo;
    private JLabel lblVista;
    private JPanel panelArchivo;
    private JPanel panelContenido;
    private JPanel panelFiltros;
    private JPanel panelHerramientas;
    private JPanel panelOrganizacion;
    private JPanel panelRuta;
    private JPanel panelSeleccion;
    /**
     * Its viewport width and height set the minimum canvas size passed to the generator.
     */
    private JScrollPane scrollGrafico;
    // End of variables declaration//GEN-END:variables
}
