/*
 * Shows an analysis result as an interactive network of subscriber entities and technical
 * identities (IMEI, IMSI, IP), redrawn from scratch on every change. Each redraw is done by
 * actualizar: it turns the filter combos into a ConfiguracionRedIdentidadTecnicaVisual, then
 * passes that, the manual node positions and a minimum canvas size to
 * GeneradorRedIdentidadTecnicaRelacional, and loads the returned image and hit regions into the
 * zoomable viewer lblGrafico. The viewer reports user gestures back as named property-change
 * events: node moves, undo/redo, reset, lock, save/load layout and export. The panel answers them
 * with its own state: manual positions, locked node keys, and bounded undo/redo stacks of position
 * snapshots. Layouts are saved and loaded as Properties files, and exports run on SwingWorker
 * threads.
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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Toolbar buttons hold no logic of their own: most only invoke an Action that the viewer registers
 * in its ActionMap under a "red.*" key, and the viewer in turn fires the property events handled
 * here.
 */
public final class PanelRedIdentidadTecnicaAnalitica extends JPanel {

    /**
     * Minute precision only, so two exports started within the same minute propose the same
     * default file name.
     */
    private static final DateTimeFormatter FECHA_ARCHIVO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");
    /**
     * Stored without the leading dot; the dot is added wherever a file name or extension check
     * needs it.
     */
    private static final String EXT_DISPOSICION = "beldelor-red-tecnica";

    /**
     * Compared by reference in cargarResultado to decide whether the manual layout belongs to the
     * same result or must be discarded.
     */
    private ResultadoAnalisisUnificado resultado;
    /**
     * Kept only to hand on to the contextual references dialog opened from
     * abrirReferenciasSeleccion.
     */
    private DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa;
    /**
     * Node key to user-chosen position, passed to the generator on every redraw; entries are
     * clamped to x >= 70 and y >= 120 when moved or loaded, and nodes without an entry are placed
     * by the generator.
     */
    private final Map<String, Point> posicionesManuales = new LinkedHashMap<>();
    /**
     * Keys whose moves aplicarMovimientos ignores; a copy is pushed to the viewer so it can show
     * the lock state.
     */
    private final Set<String> nodosBloqueados = new LinkedHashSet<>();
    /**
     * Snapshots of posicionesManuales taken before each layout change, newest last, trimmed to 50
     * by guardarDeshacer.
     */
    private final Deque<Map<String, Point>> historialDeshacer = new ArrayDeque<>();
    /**
     * Filled only by deshacer and emptied by any new change, so redo is available only right after
     * one or more undos.
     */
    private final Deque<Map<String, Point>> historialRehacer = new ArrayDeque<>();
    /**
     * Guard that is true while cargarFiltro repopulates the combos, so the action events they fire
     * do not reset the layout.
     */
    private boolean actualizandoFiltros;
    /**
     * Last output of the generator; null when there was nothing to draw for the current filters.
     */
    private GeneradorRedIdentidadTecnicaRelacional.ResultadoVisual visualActual;

    /**
     * The order matters: initComponents creates every field that the later steps touch, and
     * cargarFiltro fills the combos under its guard before any listener can react. The final
     * status text replaces the placeholder set in initComponents.
     */
    public PanelRedIdentidadTecnicaAnalitica() {
        initComponents();
        cargarFiltro();
        configurarVisor();
        configurarBotones();
        lblEstado.setText("Ejecute el análisis para construir la Red de Identidades Técnicas.");
    }

    /**
     * Only a different result object clears the manual positions, locks and both histories;
     * passing the same object again keeps the user's layout and just redraws. The handler is
     * always replaced, even when the result is the same.
     */
    public void cargarResultado(ResultadoAnalisisUnificado resultado,
            DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa) {
        final boolean cambioResultado = this.resultado != resultado;
        this.resultado = resultado;
        this.manejadorMapa = manejadorMapa;
        if (cambioResultado) {
            posicionesManuales.clear();
            nodosBloqueados.clear();
            historialDeshacer.clear();
            historialRehacer.clear();
        }
        actualizar();
    }

    /**
     * The fit-to-view action and the focus request are deferred with invokeLater, so they run
     * after events already queued on the dispatch thread rather than inside the current call.
     */
    public void mostrarRed() {
        actualizar();
        SwingUtilities.invokeLater(() -> {
            ejecutarAccionVisor("red.encuadrar");
            lblGrafico.requestFocusInWindow();
        });
    }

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
            for (String v : new String[]{"1", "2", "3", "5", "10"}) {
                cmbMinRegistros.addItem(v);
            }
            cmbMinRegistros.setSelectedItem("1");

            cmbMaxIdentidades.removeAllItems();
            for (String v : new String[]{"20", "40", "80", "120", "Todas"}) {
                cmbMaxIdentidades.addItem(v);
            }
            cmbMaxIdentidades.setSelectedItem("40");
        } finally {
            actualizandoFiltros = false;
        }
    }

    private TipoIdentidadTecnicaUnificada filtro() {
        final String s = String.valueOf(cmbTipo.getSelectedItem());
        if ("IMEI".equals(s)) return TipoIdentidadTecnicaUnificada.IMEI;
        if ("IMSI".equals(s)) return TipoIdentidadTecnicaUnificada.IMSI;
        if ("IP".equals(s)) return TipoIdentidadTecnicaUnificada.IP;
        return null;
    }

    private String filtroVisible() {
        final Object v = cmbTipo.getSelectedItem();
        return v == null ? "Todos" : String.valueOf(v);
    }

    /**
     * Builds a fresh configuration from the combos on every call, so callers always see the
     * current selection. Any view text other than the two named ones falls back to INTEGRADA.
     */
    private ConfiguracionRedIdentidadTecnicaVisual configuracionActual() {
        final ConfiguracionRedIdentidadTecnicaVisual cfg = new ConfiguracionRedIdentidadTecnicaVisual();
        cfg.setTipo(filtro());

        final String vista = String.valueOf(cmbVista.getSelectedItem());
        if ("Identidades compartidas".equals(vista)) {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.COMPARTIDAS);
        } else if ("Vínculos exclusivos".equals(vista)) {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.EXCLUSIVAS);
        } else {
            cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.INTEGRADA);
        }

        // Falls back to 1 if the combo has no valid number selected.
        cfg.setMinimoRegistros(enteroCombo(cmbMinRegistros, 1));
        final String max = String.valueOf(cmbMaxIdentidades.getSelectedItem());
        // "Todas" se representa con un límite muy alto en lugar de quitar el límite
        cfg.setMaximoIdentidades("Todas".equals(max) ? Integer.MAX_VALUE / 4 : entero(max, 40));
        return cfg;
    }

    /**
     * A null combo or an empty selection becomes an empty string, which makes entero return the
     * default.
     */
    private static int enteroCombo(JComboBox<String> combo, int defecto) {
        final Object v = combo == null ? null : combo.getSelectedItem();
        return entero(v == null ? "" : String.valueOf(v), defecto);
    }

    /**
     * The result is never below 1. Examples: " 5 " gives 5, "0" or "-3" gives 1, "abc" with
     * default 40 gives 40, and a default of 0 still gives 1. Any parse failure is caught here.
     */
    private static int entero(String s, int defecto) {
        try {
            return Math.max(1, Integer.parseInt(s == null ? "" : s.trim()));
        } catch (Exception ex) {
            return Math.max(1, defecto);
        }
    }

    /**
     * Wires the viewer to the panel. The property names are the contract with PanelImagenZoomable:
     * an event whose name or value type does not match is simply not handled.
     */
    private void configurarVisor() {
        // The status line shows the node's label, the node type taken from its key prefix, and its
        // degree.
        lblGrafico.setListenerSeleccionNodo(nodo -> {
            if (nodo == null) return;
            lblEstado.setText("Seleccionado: " + nodo.getEtiqueta()
                    + " · " + tipoNodoVisible(nodo.getClave()) + " · grado " + nodo.getGrado());
        });
        // Edge selection is installed through the compatibility helper rather than a method on the
        // viewer itself.
        CompatibilidadPanelImagenZoomable.instalarListenerSeleccionArista(lblGrafico, (RegionAristaRedRelacionalVisual arista) -> {
            if (arista == null) return;
            lblEstado.setText(arista.getEtiquetaA() + " ↔ " + arista.getEtiquetaB()
                    + " · " + arista.getEventos() + " registro(s) observados");
        });

        // A single-node move is wrapped in a one-element list, so it goes through the same clamp,
        // lock and undo logic as group moves.
        lblGrafico.addPropertyChangeListener("movimientoNodoRedRelacionalVisual", evt -> {
            final Object v = evt.getNewValue();
            if (v instanceof MovimientoNodoRedRelacionalVisual) {
                aplicarMovimientos(java.util.Collections.singletonList((MovimientoNodoRedRelacionalVisual) v));
            }
        });
        lblGrafico.addPropertyChangeListener("movimientoGrupoNodosRedRelacionalVisual", evt -> {
            final Object v = evt.getNewValue();
            if (v instanceof MovimientoGrupoNodosRedRelacionalVisual) {
                aplicarMovimientos(((MovimientoGrupoNodosRedRelacionalVisual) v).getMovimientos());
            }
        });
        lblGrafico.addPropertyChangeListener("deshacerMovimientoRedRelacionalVisual", evt -> deshacer());
        lblGrafico.addPropertyChangeListener("rehacerMovimientoRedRelacionalVisual", evt -> rehacer());
        // The event value must be a collection of node keys; any other value is ignored.
        lblGrafico.addPropertyChangeListener("restablecerSeleccionPosicionesRedRelacionalVisual", evt -> {
            final Object v = evt.getNewValue();
            if (v instanceof Collection<?>) restablecerSeleccion((Collection<?>) v);
        });
        lblGrafico.addPropertyChangeListener("restablecerTodasPosicionesRedRelacionalVisual", evt -> restablecerTodo());
        // Same value contract as the reset event: a collection of selected node keys.
        lblGrafico.addPropertyChangeListener("alternarBloqueoNodosRedRelacionalVisual", evt -> {
            final Object v = evt.getNewValue();
            if (v instanceof Collection<?>) alternarBloqueo((Collection<?>) v);
        });
        lblGrafico.addPropertyChangeListener("desbloquearTodosNodosRedRelacionalVisual", evt -> liberarBloqueos());
        lblGrafico.addPropertyChangeListener("guardarDisposicionRedRelacionalVisual", evt -> guardarDisposicion());
        lblGrafico.addPropertyChangeListener("cargarDisposicionRedRelacionalVisual", evt -> cargarDisposicion());
        // Both PNG and PDF exports receive the viewer's rendered PNG bytes; only the format
        // argument differs.
        lblGrafico.addPropertyChangeListener("exportarPngRedRelacionalVisual", evt -> {
            final Object v = evt.getNewValue();
            if (v instanceof byte[]) exportarVisual((byte[]) v, ServicioExportacionRedIdentidadTecnicaVisual.Formato.PNG);
        });
        lblGrafico.addPropertyChangeListener("exportarPdfRedRelacionalVisual", evt -> {
            final Object v = evt.getNewValue();
            if (v instanceof byte[]) exportarVisual((byte[]) v, ServicioExportacionRedIdentidadTecnicaVisual.Formato.PDF);
        });
        // Route messages from the viewer replace the status line only when they are non-blank, so
        // an empty event leaves the previous text in place.
        lblGrafico.addPropertyChangeListener("rutaRedRelacionalVisual", evt -> {
            final String estado = evt.getNewValue() == null ? "" : String.valueOf(evt.getNewValue()).trim();
            if (!estado.isEmpty()) lblEstado.setText(estado);
        });
        // Sends the lock set, still empty at construction, so the viewer starts with the property
        // defined.
        aplicarBloqueosAlVisor();
    }

    /**
     * Binds each button to a viewer action key. The references and XLSX buttons are not listed
     * here because initComponents wires them to panel methods directly.
     */
    private void configurarBotones() {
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

    /**
     * The action is looked up when the button is clicked, not when it is bound, so an action the
     * viewer registers later is still found.
     */
    private void enlazar(JButton boton, String claveAccion) {
        boton.addActionListener(e -> ejecutarAccionVisor(claveAccion));
    }

    /**
     * A key the viewer does not provide is reported in the status line instead of failing. The
     * event uses the viewer as its source, and focus goes back to the viewer after the button
     * click took it.
     */
    private void ejecutarAccionVisor(String claveAccion) {
        final Action accion = lblGrafico.getActionMap().get(claveAccion);
        if (accion == null) {
            lblEstado.setText("Acción no disponible en el visor cargado: " + claveAccion);
            return;
        }
        accion.actionPerformed(new ActionEvent(lblGrafico, ActionEvent.ACTION_PERFORMED, claveAccion));
        lblGrafico.requestFocusInWindow();
    }

    /**
     * Regenerates the whole picture. The canvas is at least 1180 x 680 and grows with the
     * viewport; before the first layout the viewport reports 0 x 0, so the minimum applies. With
     * no result, a null identity is passed and the generator decides what to return.
     */
    private void actualizar() {
        final ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        final int ancho = Math.max(1180, scrollGrafico == null ? 1180 : scrollGrafico.getViewport().getWidth());
        final int alto = Math.max(680, scrollGrafico == null ? 680 : scrollGrafico.getViewport().getHeight());
        final GeneradorRedIdentidadTecnicaRelacional generador = new GeneradorRedIdentidadTecnicaRelacional();
        visualActual = generador.generar(resultado == null ? null : resultado.getIdentidadTecnica(),
                cfg, posicionesManuales, ancho, alto);

        // When there is nothing to draw, the node and edge regions are cleared along with the
        // icon, so clicks cannot hit regions from the previous drawing.
        if (visualActual == null) {
            lblGrafico.setIcon(null);
            lblGrafico.setRegionesNodos(java.util.Collections.emptyList());
            CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(lblGrafico, java.util.Collections.emptyList());
            lblEstado.setText("Sin vínculos técnicos disponibles para los filtros seleccionados.");
            return;
        }

        lblGrafico.setIcon(visualActual.getIcono());
        lblGrafico.setRegionesNodos(visualActual.getNodos());
        CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(lblGrafico, visualActual.getAristas());
        // Locks are pushed again after the new regions are installed, so the viewer's lock display
        // matches the new node set.
        aplicarBloqueosAlVisor();
        lblEstado.setText("Red técnica · " + cfg.getVista().getTextoVisible()
                + " · " + cfg.getTipoVisible()
                + " · " + visualActual.getNodos().size() + " nodo(s) · "
                + visualActual.getAristas().size() + " vínculo(s) visible(s)"
                + " · rueda=zoom · arrastrar fondo=pan · arrastrar nodo=mover");
    }

    /**
     * A snapshot is pushed before anything changes. Moves with blank keys or locked nodes are
     * skipped, and the others are clamped: (30, 500) is stored as (70, 500), and (200, 90) as
     * (200, 120). If every move was skipped, the snapshot is popped again so undo does not hold a
     * step that changed nothing, and no redraw happens.
     */
    private void aplicarMovimientos(List<MovimientoNodoRedRelacionalVisual> movimientos) {
        if (movimientos == null || movimientos.isEmpty()) return;
        guardarDeshacer();
        boolean cambio = false;
        for (MovimientoNodoRedRelacionalVisual m : movimientos) {
            if (m == null || m.getClave() == null || m.getClave().trim().isEmpty()) continue;
            if (nodosBloqueados.contains(m.getClave())) continue;
            posicionesManuales.put(m.getClave(), new Point(Math.max(70, m.getX()), Math.max(120, m.getY())));
            cambio = true;
        }
        if (!cambio) {
            if (!historialDeshacer.isEmpty()) historialDeshacer.removeLast();
            return;
        }
        actualizar();
    }

    /**
     * Stores deep copies, so later edits to posicionesManuales cannot change a saved snapshot. The
     * oldest entries are dropped beyond 50, and redo is cleared because a new change starts a new
     * branch of history.
     */
    private void guardarDeshacer() {
        historialDeshacer.addLast(copiaPosiciones(posicionesManuales));
        while (historialDeshacer.size() > 50) historialDeshacer.removeFirst();
        historialRehacer.clear();
    }

    /**
     * The current positions go onto the redo stack before the previous snapshot is restored, so
     * rehacer can return to them.
     */
    private void deshacer() {
        if (historialDeshacer.isEmpty()) return;
        historialRehacer.addLast(copiaPosiciones(posicionesManuales));
        reemplazarPosiciones(historialDeshacer.removeLast());
        actualizar();
    }

    /**
     * This push onto the undo stack skips the 50-entry trim; guardarDeshacer applies the trim on
     * its next call.
     */
    private void rehacer() {
        if (historialRehacer.isEmpty()) return;
        historialDeshacer.addLast(copiaPosiciones(posicionesManuales));
        reemplazarPosiciones(historialRehacer.removeLast());
        actualizar();
    }

    /**
     * Removing a key's manual position hands that node back to the generator's automatic
     * placement. Keys are matched through String.valueOf. If none of the keys had a manual
     * position, the snapshot is popped and nothing is redrawn.
     */
    private void restablecerSeleccion(Collection<?> claves) {
        if (claves == null || claves.isEmpty()) return;
        guardarDeshacer();
        boolean cambio = false;
        for (Object o : claves) {
            if (o == null) continue;
            cambio |= posicionesManuales.remove(String.valueOf(o)) != null;
        }
        if (!cambio) {
            if (!historialDeshacer.isEmpty()) historialDeshacer.removeLast();
            return;
        }
        actualizar();
    }

    /**
     * The early return avoids recording an undo step when there is nothing to reset. Locks are
     * left untouched.
     */
    private void restablecerTodo() {
        if (posicionesManuales.isEmpty()) return;
        guardarDeshacer();
        posicionesManuales.clear();
        actualizar();
    }

    /**
     * If every selected key is already locked, they are all unlocked; otherwise they are all
     * locked. For example, with {A} locked and {A, B} selected, the first call locks B and a
     * second call unlocks both. No redraw is needed because positions do not change.
     */
    private void alternarBloqueo(Collection<?> claves) {
        final LinkedHashSet<String> seleccion = clavesValidas(claves);
        if (seleccion.isEmpty()) return;
        final boolean todas = nodosBloqueados.containsAll(seleccion);
        if (todas) nodosBloqueados.removeAll(seleccion);
        else nodosBloqueados.addAll(seleccion);
        aplicarBloqueosAlVisor();
        lblEstado.setText(nodosBloqueados.size() + " nodo(s) con posición bloqueada.");
    }

    private void liberarBloqueos() {
        nodosBloqueados.clear();
        aplicarBloqueosAlVisor();
        lblEstado.setText("Se liberaron todos los bloqueos de posición.");
    }

    /**
     * The viewer gets a copy, so later changes to nodosBloqueados reach it only when this method
     * runs again.
     */
    private void aplicarBloqueosAlVisor() {
        lblGrafico.putClientProperty("nodosBloqueadosRedRelacionalVisual", new LinkedHashSet<String>(nodosBloqueados));
        lblGrafico.repaint();
    }

    /**
     * Writes a Properties file with a format version, the current filter texts, one "pos." entry
     * per manual position and one "lock." entry per locked key. The extension is added if missing,
     * and an existing file is replaced only after confirmation.
     */
    private void guardarDisposicion() {
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Guardar disposición de Red de Identidades Técnicas");
        fc.setFileFilter(new FileNameExtensionFilter("Disposición BELDELOR (*." + EXT_DISPOSICION + ")", EXT_DISPOSICION));
        fc.setSelectedFile(new File("RED_IDENTIDADES_TECNICAS." + EXT_DISPOSICION));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File destino = asegurarExtension(fc.getSelectedFile(), "." + EXT_DISPOSICION);
        if (!confirmarReemplazo(destino)) return;

        final Properties p = new Properties();
        p.setProperty("version", "1");
        final ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        // The filter is stored as visible text; on load it is restored only when that text equals
        // one of the combo items.
        p.setProperty("filtro", cfg.getTipoVisible());
        p.setProperty("vista", cfg.getVista().getTextoVisible());
        p.setProperty("minRegistros", String.valueOf(cfg.getMinimoRegistros()));
        // The "Todas" sentinel is Integer.MAX_VALUE / 4, which is above this MAX_VALUE / 8
        // threshold, so it is written back as the combo text "Todas"; a value such as 120 is
        // written as "120".
        p.setProperty("maxIdentidades", cfg.getMaximoIdentidades() >= Integer.MAX_VALUE / 8 ? "Todas" : String.valueOf(cfg.getMaximoIdentidades()));
        for (Map.Entry<String, Point> e : posicionesManuales.entrySet()) {
            final Point v = e.getValue();
            if (v == null) continue;
            // Node keys are written as URL-safe Base64 without padding, which keeps property names
            // to letters, digits, '-' and '_' whatever characters the key contains. The value has
            // the form "x,y".
            p.setProperty("pos." + codificar(e.getKey()), v.x + "," + v.y);
        }
        for (String clave : nodosBloqueados) p.setProperty("lock." + codificar(clave), "true");
        // try-with-resources closes the stream on success and on failure; any exception ends in an
        // error dialog and the layout stays in memory unchanged.
        try (FileOutputStream out = new FileOutputStream(destino)) {
            p.store(out, "BELDELOR - Red de Identidades Tecnicas");
            lblEstado.setText("Disposición guardada: " + destino.getName());
        } catch (Exception ex) {
            mostrarError("No se pudo guardar la disposición.", ex);
        }
    }

    /**
     * Parses every entry into local collections before touching panel state. A bad number or
     * invalid Base64 throws inside the loop, reaches the catch below, and leaves the current
     * layout, locks and filters as they were.
     */
    private void cargarDisposicion() {
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Cargar disposición de Red de Identidades Técnicas");
        fc.setFileFilter(new FileNameExtensionFilter("Disposición BELDELOR (*." + EXT_DISPOSICION + ")", EXT_DISPOSICION));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        final Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(fc.getSelectedFile())) {
            p.load(in);
            Map<String, Point> nuevas = new LinkedHashMap<>();
            LinkedHashSet<String> nuevosBloqueos = new LinkedHashSet<>();
            for (String nombre : p.stringPropertyNames()) {
                if (nombre.startsWith("pos.")) {
                    final String clave = decodificar(nombre.substring(4));
                    final String[] xy = p.getProperty(nombre, "").split(",");
                    // Values without exactly one comma are skipped. Coordinates are clamped to the
                    // same minimums used for moves, e.g. "10,300" becomes (70, 300).
                    if (xy.length == 2) {
                        nuevas.put(clave, new Point(Math.max(70, Integer.parseInt(xy[0].trim())), Math.max(120, Integer.parseInt(xy[1].trim()))));
                    }
                } else if (nombre.startsWith("lock.") && Boolean.parseBoolean(p.getProperty(nombre))) {
                    nuevosBloqueos.add(decodificar(nombre.substring(5)));
                }
            }
            // Selecting combo items here can fire action events that run filtrosActionPerformed,
            // which clears positions and history and redraws. That is why this call comes before
            // the snapshot and before the loaded positions are applied.
            aplicarFiltrosGuardados(p);
            // The undo snapshot is taken after any filter reset, so undoing returns to the layout
            // as it stood after that reset.
            guardarDeshacer();
            reemplazarPosiciones(nuevas);
            // Loaded locks replace the current ones rather than being merged with them.
            nodosBloqueados.clear();
            nodosBloqueados.addAll(nuevosBloqueos);
            actualizar();
            lblEstado.setText("Disposición cargada: " + fc.getSelectedFile().getName());
        } catch (Exception ex) {
            mostrarError("No se pudo cargar la disposición.", ex);
        }
    }

    /**
     * Missing keys fall back to the same defaults cargarFiltro sets; a stored value that matches
     * no item leaves that combo as it is.
     */
    private void aplicarFiltrosGuardados(Properties p) {
        if (p == null) return;
        seleccionarCombo(cmbTipo, p.getProperty("filtro", "Todos"));
        seleccionarCombo(cmbVista, p.getProperty("vista", "Integrada"));
        seleccionarCombo(cmbMinRegistros, p.getProperty("minRegistros", "1"));
        seleccionarCombo(cmbMaxIdentidades, p.getProperty("maxIdentidades", "40"));
    }

    /**
     * Selects the first item whose text matches exactly. When nothing matches, the selection is
     * not changed and no event is fired.
     */
    private static void seleccionarCombo(JComboBox<String> combo, String valor) {
        if (combo == null || valor == null) return;
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (valor.equals(String.valueOf(combo.getItemAt(i)))) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Does nothing without a result or without image bytes. The visual file gets a matching XLSX
     * backup next to it, and confirmation is asked only if at least one of the two files already
     * exists.
     */
    private void exportarVisual(byte[] png, ServicioExportacionRedIdentidadTecnicaVisual.Formato formato) {
        if (resultado == null || png == null || png.length == 0) return;
        final String ext = formato == ServicioExportacionRedIdentidadTecnicaVisual.Formato.PNG ? "png" : "pdf";
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Exportar Red de Identidades Técnicas a " + ext.toUpperCase());
        fc.setFileFilter(new FileNameExtensionFilter(ext.toUpperCase() + " (*." + ext + ")", ext));
        fc.setSelectedFile(new File("RED_IDENTIDADES_TECNICAS_" + LocalDateTime.now().format(FECHA_ARCHIVO) + "." + ext));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        final File visual = asegurarExtension(fc.getSelectedFile(), "." + ext);
        // For example, "RED.png" gives "RED_RESPALDO.xlsx" in the same folder.
        final File respaldo = archivoRespaldo(visual);
        if ((visual.exists() || respaldo.exists()) && !confirmarReemplazoConRespaldo(visual, respaldo)) return;

        // The configuration is read from the combos here, on the dispatch thread, and captured for
        // the worker, which must not touch Swing components.
        final ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        // The export buttons stay disabled until done re-enables them; done runs on the dispatch
        // thread whether the export succeeds or fails.
        habilitarExportacion(false);
        lblEstado.setText("Exportando " + ext.toUpperCase() + " y XLSX de respaldo...");
        new SwingWorker<ServicioExportacionRedIdentidadTecnicaVisual.Resultado, Void>() {
            @Override
            protected ServicioExportacionRedIdentidadTecnicaVisual.Resultado doInBackground() throws Exception {
                ServicioExportacionRedIdentidadTecnicaVisual servicio = new ServicioExportacionRedIdentidadTecnicaVisual();
                return servicio.exportar(resultado, png, visual, formato, cfg);
            }

            @Override
            protected void done() {
                habilitarExportacion(true);
                try {
                    ServicioExportacionRedIdentidadTecnicaVisual.Resultado r = get();
                    lblEstado.setText("Exportación visual y respaldo XLSX completados.");
                    JOptionPane.showMessageDialog(PanelRedIdentidadTecnicaAnalitica.this,
                            "Exportación completada.\n\n"
                            + ext.toUpperCase() + ": " + r.getVisual().getAbsolutePath()
                            + "\nXLSX: " + r.getRespaldoXlsx().getAbsolutePath()
                            + "\n\nSHA-256 " + ext.toUpperCase() + ": " + r.getShaVisual()
                            + "\nSHA-256 XLSX: " + r.getShaXlsx(),
                            "BELDELOR - Red de identidades técnicas", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // get() wraps failures from doInBackground in an exception whose cause holds
                    // the real error, so the cause is what gets shown.
                    final Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    mostrarError("No se pudo completar la exportación visual.", c);
                }
            }
        }.execute();
    }

    /**
     * Same pattern as exportarVisual, but it writes one XLSX file and asks about overwriting that
     * file only. It returns early without a result or without identity data.
     */
    private void exportarXlsx() {
        if (resultado == null || resultado.getIdentidadTecnica() == null) return;
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Exportar respaldo de identidades técnicas a XLSX");
        fc.setFileFilter(new FileNameExtensionFilter("Excel (*.xlsx)", "xlsx"));
        fc.setSelectedFile(new File("IDENTIDADES_TECNICAS_" + LocalDateTime.now().format(FECHA_ARCHIVO) + ".xlsx"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        final File destino = asegurarExtension(fc.getSelectedFile(), ".xlsx");
        if (!confirmarReemplazo(destino)) return;
        habilitarExportacion(false);
        lblEstado.setText("Exportando XLSX de respaldo...");
        final ConfiguracionRedIdentidadTecnicaVisual cfg = configuracionActual();
        new SwingWorker<ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado, Void>() {
            @Override
            protected ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado doInBackground() throws Exception {
                // The result and configuration are captured from the panel; the worker only passes
                // them to the export service.
                return new ServicioExportacionRedIdentidadTecnicaXLSXVisual().exportar(resultado, cfg, destino);
            }

            @Override
            protected void done() {
                habilitarExportacion(true);
                try {
                    final ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado r = get();
                    lblEstado.setText("XLSX de la vista técnica exportado correctamente.");
                    JOptionPane.showMessageDialog(PanelRedIdentidadTecnicaAnalitica.this,
                            "XLSX exportado correctamente.\n\n"
                            + r.getArchivo().getAbsolutePath()
                            + "\nVínculos respaldados: " + r.getVinculos()
                            + "\nSHA-256: " + r.getSha256(),
                            "BELDELOR - Identidades técnicas", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // Unwraps the cause from get() so the dialog shows the service's own message.
                    final Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    mostrarError("No se pudo exportar el XLSX técnico.", c);
                }
            }
        }.execute();
    }

    /**
     * With no node or edge selected, the user gets a hint instead of an empty references dialog.
     */
    private void abrirReferenciasSeleccion() {
        if (resultado == null) return;
        final ConsultaReferenciasContextualesAnaliticas consulta = consultaSeleccionActual();
        if (consulta == null) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione primero un nodo o un vínculo técnico en la red.",
                    "BELDELOR - Identidades técnicas", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        final Window ventana = SwingUtilities.getWindowAncestor(this);
        new DialogoReferenciasAnaliticasContextualesV2(ventana, resultado, consulta, manejadorMapa)
                .setVisible(true);
    }

    /**
     * A selected edge takes precedence over a selected node. If the edge matches no link in the
     * result, the node selection is used instead. Node keys with prefix "TEC:" are split into type
     * and value by the generator's helpers; any type other than IMSI or IP, including an unknown
     * one, is queried as IMEI. For "ENTIDAD:X" the query uses "X".
     */
    private ConsultaReferenciasContextualesAnaliticas consultaSeleccionActual() {
        final Object aristaObj = CompatibilidadPanelImagenZoomable.obtenerAristaSeleccionada(lblGrafico);
        if (aristaObj instanceof RegionAristaRedRelacionalVisual) {
            final RegionAristaRedRelacionalVisual a = (RegionAristaRedRelacionalVisual) aristaObj;
            final ResultadoVinculoIdentidadTecnicaUnificada v = buscarVinculo(a.getClaveA(), a.getClaveB());
            if (v != null) {
                return ConsultaReferenciasContextualesAnaliticas.vinculoTecnico(
                        v.getClaveEntidad(), v.getTipo().getTextoVisible(), v.getValorTecnico());
            }
        }

        final String clave = lblGrafico.getClaveNodoSeleccionado();
        if (clave == null || clave.trim().isEmpty()) return null;
        if (clave.startsWith("TEC:")) {
            final TipoIdentidadTecnicaUnificada tipo =
                    GeneradorRedIdentidadTecnicaAnalitica.tipoDesdeClaveTecnica(clave);
            final String valor = GeneradorRedIdentidadTecnicaAnalitica.valorDesdeClaveTecnica(clave);
            if (tipo == TipoIdentidadTecnicaUnificada.IMSI)
                return ConsultaReferenciasContextualesAnaliticas.imsi(valor);
            if (tipo == TipoIdentidadTecnicaUnificada.IP)
                return ConsultaReferenciasContextualesAnaliticas.ip(valor);
            return ConsultaReferenciasContextualesAnaliticas.imei(valor);
        }
        if (clave.startsWith("ENTIDAD:")) {
            return ConsultaReferenciasContextualesAnaliticas.entidadTecnica(
                    clave.substring("ENTIDAD:".length()));
        }
        return null;
    }

    /**
     * A linear scan that returns the first link whose entity key and technical key match a and b
     * in either order, since an edge's two ends may come in either order.
     */
    private ResultadoVinculoIdentidadTecnicaUnificada buscarVinculo(String a, String b) {
        for (ResultadoVinculoIdentidadTecnicaUnificada v : vinculos()) {
            final String e = GeneradorRedIdentidadTecnicaAnalitica.claveEntidad(v);
            final String t = GeneradorRedIdentidadTecnicaAnalitica.claveTecnica(v);
            if ((e.equals(a) && t.equals(b)) || (e.equals(b) && t.equals(a))) return v;
        }
        return null;
    }

    /**
     * Gives an empty list when there is no result or no identity data, so callers can loop without
     * null checks.
     */
    private List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos() {
        if (resultado == null || resultado.getIdentidadTecnica() == null) return java.util.Collections.emptyList();
        return resultado.getIdentidadTecnica().getVinculos();
    }

    private static List<ReferenciaRegistroAnalitico> referenciasUnicas(Collection<ReferenciaRegistroAnalitico> refs) {
        LinkedHashMap<String, ReferenciaRegistroAnalitico> m = new LinkedHashMap<>();
        if (refs != null) {
            for (ReferenciaRegistroAnalitico r : refs) {
                if (r == null) continue;
                final String k = r.getReferenciaVisible();
                if (k != null && !k.trim().isEmpty()) m.putIfAbsent(k.trim(), r);
            }
        }
        return new ArrayList<>(m.values());
    }

    /**
     * A filter change can change which nodes exist, so manual positions and both histories are
     * discarded; locks are kept. Events fired while cargarFiltro runs are ignored.
     */
    private void filtrosActionPerformed(ActionEvent evt) {
        if (actualizandoFiltros) return;
        posicionesManuales.clear();
        historialDeshacer.clear();
        historialRehacer.clear();
        actualizar();
    }

    private void cmbTipoActionPerformed(ActionEvent evt) { filtrosActionPerformed(evt); }

    private void cmbVistaActionPerformed(ActionEvent evt) { filtrosActionPerformed(evt); }

    private void cmbMinRegistrosActionPerformed(ActionEvent evt) { filtrosActionPerformed(evt); }

    private void cmbMaxIdentidadesActionPerformed(ActionEvent evt) { filtrosActionPerformed(evt); }

    private void btnVerReferenciasActionPerformed(ActionEvent evt) { abrirReferenciasSeleccion(); }

    private void btnExportarXlsxActionPerformed(ActionEvent evt) { exportarXlsx(); }

    /**
     * Toggles all three export buttons together.
     */
    private void habilitarExportacion(boolean habilitar) {
        btnExportarPng.setEnabled(habilitar);
        btnExportarPdf.setEnabled(habilitar);
        btnExportarXlsx.setEnabled(habilitar);
    }

    /**
     * Deep copy: each Point is a new instance. Null keys or values are dropped, and a null source
     * gives an empty map.
     */
    private static Map<String, Point> copiaPosiciones(Map<String, Point> origen) {
        Map<String, Point> out = new LinkedHashMap<>();
        if (origen == null) return out;
        for (Map.Entry<String, Point> e : origen.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            out.put(e.getKey(), new Point(e.getValue()));
        }
        return out;
    }

    /**
     * Copies the incoming map, so a snapshot popped from a history stack is never shared with
     * posicionesManuales.
     */
    private void reemplazarPosiciones(Map<String, Point> nuevas) {
        posicionesManuales.clear();
        posicionesManuales.putAll(copiaPosiciones(nuevas));
    }

    /**
     * Trims each value, drops nulls, blanks and duplicates, and keeps the first-seen order; a null
     * collection gives an empty set.
     */
    private static LinkedHashSet<String> clavesValidas(Collection<?> valores) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (valores == null) return out;
        for (Object o : valores) {
            if (o == null) continue;
            final String s = String.valueOf(o).trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * A null key is encoded as an empty string.
     */
    private static String codificar(String s) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Invalid Base64 throws IllegalArgumentException, which cargarDisposicion's catch turns into
     * an error dialog.
     */
    private static String decodificar(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /**
     * The check ignores case: "red.PNG" is kept as is, "red" becomes "red.png", and "red.txt"
     * becomes "red.txt.png".
     */
    private static File asegurarExtension(File f, String ext) {
        return f.getName().toLowerCase(Locale.ROOT).endsWith(ext) ? f : new File(f.getAbsolutePath() + ext);
    }

    /**
     * Only a dot after the first character counts as an extension separator, so ".png" keeps its
     * full name and gives ".png_RESPALDO.xlsx".
     */
    private static File archivoRespaldo(File visual) {
        String n = visual.getName();
        int p = n.lastIndexOf('.');
        String base = p > 0 ? n.substring(0, p) : n;
        return new File(visual.getParentFile(), base + "_RESPALDO.xlsx");
    }

    /**
     * Returns true without asking when the file is null or does not exist; otherwise only an
     * explicit Yes allows the overwrite.
     */
    private boolean confirmarReemplazo(File archivo) {
        return archivo == null || !archivo.exists() || JOptionPane.showConfirmDialog(this,
                "El archivo ya existe:\n" + archivo.getAbsolutePath() + "\n\n¿Desea reemplazarlo?",
                "BELDELOR - Confirmar reemplazo", JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Lists only the files that already exist. The caller asks only when at least one of them
     * does.
     */
    private boolean confirmarReemplazoConRespaldo(File visual, File xlsx) {
        StringBuilder sb = new StringBuilder("Uno o más archivos ya existen:\n\n");
        if (visual.exists()) sb.append(visual.getName()).append('\n');
        if (xlsx.exists()) sb.append(xlsx.getName()).append('\n');
        sb.append("\n¿Desea reemplazarlos?");
        return JOptionPane.showConfirmDialog(this, sb.toString(),
                "BELDELOR - Confirmar reemplazo", JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * The short message goes to the status line; the dialog adds the exception's message when
     * there is one.
     */
    private void mostrarError(String mensaje, Throwable ex) {
        final String detalle = ex == null || ex.getMessage() == null ? "" : ex.getMessage();
        lblEstado.setText(mensaje);
        JOptionPane.showMessageDialog(this, mensaje + (detalle.isEmpty() ? "" : "\n\nDetalle: " + detalle),
                "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Uses the prefix of the trimmed key; any key that matches none of the prefixes is shown under
     * the generic label.
     */
    private static String tipoNodoVisible(String clave) {
        final String k = clave == null ? "" : clave.trim();
        if (k.startsWith("ENTIDAD:")) return "Abonado / MSISDN";
        if (k.startsWith("TEC:IMEI:")) return "IMEI";
        if (k.startsWith("TEC:IMSI:")) return "IMSI";
        if (k.startsWith("TEC:IP:")) return "IP";
        return "Identidad técnica";
    }

    private static String visibleEntidad(ResultadoVinculoIdentidadTecnicaUnificada v) {
        if (v == null) return "";
        final String s = v.getEntidadVisible();
        return s == null || s.trim().isEmpty() ? v.getClaveEntidad() : s.trim();
    }

    /**
     * Builds the component tree. Only the four filter combos and the references and XLSX buttons
     * get listeners here; every other button is bound to a viewer action in configurarBotones.
     */
    private void initComponents() {
        this.panelContenido = new JPanel();
        this.panelFiltros = new JPanel();
        this.lblTipo = new JLabel();
        this.cmbTipo = new JComboBox<>();
        this.lblVista = new JLabel();
        this.cmbVista = new JComboBox<>();
        this.lblMinRegistros = new JLabel();
        this.cmbMinRegistros = new JComboBox<>();
        this.lblMaxIdentidades = new JLabel();
        this.cmbMaxIdentidades = new JComboBox<>();
        this.panelHerramientas = new JPanel();
        this.panelSeleccion = new JPanel();
        this.lblHerramientasSeleccion = new JLabel();
        this.btnSeleccionarTodos = new JButton();
        this.btnLimpiarSeleccion = new JButton();
        this.btnEncuadrar = new JButton();
        this.btnZoom100 = new JButton();
        this.btnDeshacer = new JButton();
        this.btnRehacer = new JButton();
        this.btnVerReferencias = new JButton();
        this.panelOrganizacion = new JPanel();
        this.lblHerramientasOrganizacion = new JLabel();
        this.btnBloquear = new JButton();
        this.btnLiberarBloqueos = new JButton();
        this.btnRestablecerSeleccion = new JButton();
        this.btnRestablecerTodo = new JButton();
        this.btnAlinearH = new JButton();
        this.btnAlinearV = new JButton();
        this.btnDistribuirH = new JButton();
        this.btnDistribuirV = new JButton();
        this.btnMoverIzquierda = new JButton();
        this.btnMoverArriba = new JButton();
        this.btnMoverAbajo = new JButton();
        this.btnMoverDerecha = new JButton();
        this.panelRuta = new JPanel();
        this.lblHerramientasRuta = new JLabel();
        this.btnRutaAnterior = new JButton();
        this.btnRutaSiguiente = new JButton();
        this.btnTramoAnterior = new JButton();
        this.btnTramoSiguiente = new JButton();
        this.panelArchivo = new JPanel();
        this.lblHerramientasArchivo = new JLabel();
        this.btnGuardarDisposicion = new JButton();
        this.btnCargarDisposicion = new JButton();
        this.btnExportarPng = new JButton();
        this.btnExportarPdf = new JButton();
        this.btnExportarXlsx = new JButton();
        this.scrollGrafico = new JScrollPane();
        this.lblGrafico = new PanelImagenZoomable();
        this.lblEstado = new JLabel();

        this.panelContenido.setBorder(BorderFactory.createTitledBorder("GRAFO ANALÍTICO DE IDENTIDADES TÉCNICAS"));

        this.panelFiltros.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 3));

        this.lblTipo.setText("Mostrar:");
        this.panelFiltros.add(this.lblTipo);

        this.cmbTipo.addActionListener(this::cmbTipoActionPerformed);
        this.panelFiltros.add(this.cmbTipo);

        this.lblVista.setText("Vista:");
        this.panelFiltros.add(this.lblVista);

        this.cmbVista.addActionListener(this::cmbVistaActionPerformed);
        this.panelFiltros.add(this.cmbVista);

        this.lblMinRegistros.setText("Mín. registros:");
        this.panelFiltros.add(this.lblMinRegistros);

        this.cmbMinRegistros.addActionListener(this::cmbMinRegistrosActionPerformed);
        this.panelFiltros.add(this.cmbMinRegistros);

        this.lblMaxIdentidades.setText("Máx. identidades:");
        this.panelFiltros.add(this.lblMaxIdentidades);

        this.cmbMaxIdentidades.addActionListener(this::cmbMaxIdentidadesActionPerformed);
        this.panelFiltros.add(this.cmbMaxIdentidades);

        this.panelHerramientas.setBorder(BorderFactory.createTitledBorder("HERRAMIENTAS DE RED"));
        // Four rows, one per tool group: selection/view, organization, route, and layout/file.
        this.panelHerramientas.setLayout(new GridLayout(4, 1, 0, 1));

        this.panelSeleccion.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));

        this.lblHerramientasSeleccion.setFont(new Font("Arial", Font.BOLD, 11));
        this.lblHerramientasSeleccion.setText("Selección / vista:");
        this.panelSeleccion.add(this.lblHerramientasSeleccion);

        this.btnSeleccionarTodos.setText("Seleccionar todos");
        this.panelSeleccion.add(this.btnSeleccionarTodos);

        this.btnLimpiarSeleccion.setText("Limpiar selección");
        this.panelSeleccion.add(this.btnLimpiarSeleccion);

        this.btnEncuadrar.setText("Encuadrar");
        this.panelSeleccion.add(this.btnEncuadrar);

        this.btnZoom100.setText("100 %");
        this.panelSeleccion.add(this.btnZoom100);

        this.btnDeshacer.setText("Deshacer");
        this.panelSeleccion.add(this.btnDeshacer);

        this.btnRehacer.setText("Rehacer");
        this.panelSeleccion.add(this.btnRehacer);

        this.btnVerReferencias.setText("VER REFERENCIAS");
        this.btnVerReferencias.setToolTipText("Abre sólo las referencias del nodo o vínculo técnico seleccionado.");
        this.btnVerReferencias.addActionListener(this::btnVerReferenciasActionPerformed);
        this.panelSeleccion.add(this.btnVerReferencias);

        this.panelHerramientas.add(this.panelSeleccion);

        this.panelOrganizacion.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));

        this.lblHerramientasOrganizacion.setFont(new Font("Arial", Font.BOLD, 11));
        this.lblHerramientasOrganizacion.setText("Organización:");
        this.panelOrganizacion.add(this.lblHerramientasOrganizacion);

        this.btnBloquear.setText("Bloquear / desbloquear");
        this.panelOrganizacion.add(this.btnBloquear);

        this.btnLiberarBloqueos.setText("Liberar bloqueos");
        this.panelOrganizacion.add(this.btnLiberarBloqueos);

        this.btnRestablecerSeleccion.setText("Rest. selección");
        this.panelOrganizacion.add(this.btnRestablecerSeleccion);

        this.btnRestablecerTodo.setText("Rest. todo");
        this.panelOrganizacion.add(this.btnRestablecerTodo);

        this.btnAlinearH.setText("Alinear H");
        this.panelOrganizacion.add(this.btnAlinearH);

        this.btnAlinearV.setText("Alinear V");
        this.panelOrganizacion.add(this.btnAlinearV);

        this.btnDistribuirH.setText("Distribuir H");
        this.panelOrganizacion.add(this.btnDistribuirH);

        this.btnDistribuirV.setText("Distribuir V");
        this.panelOrganizacion.add(this.btnDistribuirV);

        this.btnMoverIzquierda.setText("←");
        this.panelOrganizacion.add(this.btnMoverIzquierda);

        this.btnMoverArriba.setText("↑");
        this.panelOrganizacion.add(this.btnMoverArriba);

        this.btnMoverAbajo.setText("↓");
        this.panelOrganizacion.add(this.btnMoverAbajo);

        this.btnMoverDerecha.setText("→");
        this.panelOrganizacion.add(this.btnMoverDerecha);

        this.panelHerramientas.add(this.panelOrganizacion);

        this.panelRuta.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));

        this.lblHerramientasRuta.setFont(new Font("Arial", Font.BOLD, 11));
        this.lblHerramientasRuta.setText("Ruta (seleccionar 2 extremos con Ctrl+clic derecho):");
        this.panelRuta.add(this.lblHerramientasRuta);

        this.btnRutaAnterior.setText("Ruta anterior");
        this.panelRuta.add(this.btnRutaAnterior);

        this.btnRutaSiguiente.setText("Ruta siguiente");
        this.panelRuta.add(this.btnRutaSiguiente);

        this.btnTramoAnterior.setText("Tramo anterior");
        this.panelRuta.add(this.btnTramoAnterior);

        this.btnTramoSiguiente.setText("Tramo siguiente");
        this.panelRuta.add(this.btnTramoSiguiente);

        this.panelHerramientas.add(this.panelRuta);

        this.panelArchivo.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));

        this.lblHerramientasArchivo.setFont(new Font("Arial", Font.BOLD, 11));
        this.lblHerramientasArchivo.setText("Disposición / archivo:");
        this.panelArchivo.add(this.lblHerramientasArchivo);

        this.btnGuardarDisposicion.setText("Guardar disposición");
        this.panelArchivo.add(this.btnGuardarDisposicion);

        this.btnCargarDisposicion.setText("Cargar disposición");
        this.panelArchivo.add(this.btnCargarDisposicion);

        this.btnExportarPng.setText("Exportar PNG");
        this.panelArchivo.add(this.btnExportarPng);

        this.btnExportarPdf.setText("Exportar PDF");
        this.panelArchivo.add(this.btnExportarPdf);

        this.btnExportarXlsx.setText("Exportar XLSX");
        this.btnExportarXlsx.setToolTipText("Exporta el XLSX que respalda exactamente la vista y filtros actuales de la red.");
        this.btnExportarXlsx.addActionListener(this::btnExportarXlsxActionPerformed);
        this.panelArchivo.add(this.btnExportarXlsx);

        this.panelHerramientas.add(this.panelArchivo);

        this.btnSeleccionarTodos.setToolTipText("Seleccionar todos los nodos visibles (Ctrl+A).");
        this.btnLimpiarSeleccion.setToolTipText("Limpiar la selección actual (Esc).");
        this.btnEncuadrar.setToolTipText("Encuadrar la selección o toda la red (F).");
        this.btnZoom100.setToolTipText("Restablecer zoom al 100 % (Ctrl+0).");
        this.btnDeshacer.setToolTipText("Deshacer el último cambio de disposición (Ctrl+Z).");
        this.btnRehacer.setToolTipText("Rehacer el último cambio de disposición (Ctrl+Y).");
        this.btnBloquear.setToolTipText("Bloquear o desbloquear nodos seleccionados (L).");
        this.btnLiberarBloqueos.setToolTipText("Liberar todos los bloqueos (Shift+L).");
        this.btnRestablecerSeleccion.setToolTipText("Restablecer posición automática de la selección.");
        this.btnRestablecerTodo.setToolTipText("Restablecer toda la disposición automática.");
        this.btnAlinearH.setToolTipText("Alinear horizontalmente la selección (H).");
        this.btnAlinearV.setToolTipText("Alinear verticalmente la selección (V).");
        this.btnDistribuirH.setToolTipText("Distribuir horizontalmente la selección (Shift+H).");
        this.btnDistribuirV.setToolTipText("Distribuir verticalmente la selección (Shift+V).");
        this.btnMoverIzquierda.setToolTipText("Mover 8 px a la izquierda las entidades seleccionadas (Ctrl+←).");
        this.btnMoverArriba.setToolTipText("Mover 8 px hacia arriba las entidades seleccionadas (Ctrl+↑).");
        this.btnMoverAbajo.setToolTipText("Mover 8 px hacia abajo las entidades seleccionadas (Ctrl+↓).");
        this.btnMoverDerecha.setToolTipText("Mover 8 px a la derecha las entidades seleccionadas (Ctrl+→).");
        this.btnRutaAnterior.setToolTipText("Mostrar la ruta mínima alternativa anterior (Shift+R).");
        this.btnRutaSiguiente.setToolTipText("Mostrar la siguiente ruta mínima alternativa (R).");
        this.btnTramoAnterior.setToolTipText("Inspeccionar el tramo anterior de la ruta activa (Shift+T).");
        this.btnTramoSiguiente.setToolTipText("Inspeccionar el siguiente tramo de la ruta activa (T).");
        this.btnGuardarDisposicion.setToolTipText("Guardar la disposición manual actual (Ctrl+Alt+S).");
        this.btnCargarDisposicion.setToolTipText("Recuperar una disposición manual guardada (Ctrl+Alt+O).");
        this.btnExportarPng.setToolTipText("Exporta la red actual a PNG junto con el XLSX que respalda exactamente la vista actual.");
        this.btnExportarPdf.setToolTipText("Exporta la red actual a PDF junto con el XLSX que respalda exactamente la vista actual.");

        this.scrollGrafico.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.scrollGrafico.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        this.lblGrafico.setText("RED DE IDENTIDADES TÉCNICAS");
        this.lblGrafico.setToolTipText("Rueda: zoom · arrastrar fondo: desplazar · arrastrar nodo: mover entidad · doble clic: 100 %");
        // The viewer sits inside the scroll pane, whose viewport size actualizar reads to size the
        // canvas.
        this.scrollGrafico.setViewportView(this.lblGrafico);

        GroupLayout panelContenidoLayout = new GroupLayout(this.panelContenido);
        this.panelContenido.setLayout(panelContenidoLayout);
        // Filters, tools and graph share one column; only the graph's scroll pane is given room to
        // grow, with a preferred width of 1430.
        panelContenidoLayout.setHorizontalGroup(
            panelContenidoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelContenidoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelContenidoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.panelFiltros, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(this.panelHerramientas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(this.scrollGrafico, GroupLayout.DEFAULT_SIZE, 1430, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Filters and tools keep their preferred height, and the graph takes the remaining
        // vertical space from a preferred 650.
        panelContenidoLayout.setVerticalGroup(
            panelContenidoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelContenidoLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.panelFiltros, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.panelHerramientas, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.scrollGrafico, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
                .addContainerGap())
        );

        this.lblEstado.setText("Preparando red...");

        // The content panel fills the panel, with the status line below it at its natural height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.panelContenido, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(this.lblEstado, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.panelContenido, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.lblEstado)
                .addContainerGap())
        );
    }

    private JButton btnAlinearH;
    private JButton btnAlinearV;
    private JButton btnBloquear;
    private JButton btnCargarDisposicion;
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
    private JComboBox<String> cmbMaxIdentidades;
    private JComboBox<String> cmbMinRegistros;
    private JComboBox<String> cmbTipo;
    private JComboBox<String> cmbVista;
    /**
     * Despite the label-style name, this field is the zoomable network viewer that the panel
     * drives.
     */
    private PanelImagenZoomable lblGrafico;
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
    private JScrollPane scrollGrafico;

}
