/*
 * Styles Swing tables with a light or dark palette built from UIManager colors: striped rows, a
 * full grid, and a bordered active cell. It also adds copy actions and sizes column widths.
 * instalar sets a few UIManager keys and walks a component tree. Once per JVM it also registers an
 * AWT listener, which restyles windows as they open and structural containers as they are added,
 * and a key dispatcher for Ctrl/Cmd+C. Each table keeps its state in client properties: guard
 * flags for every listener, the last clicked cell in view and model indices, and the outcome of
 * the last copy. Most follow-up work is queued through ejecutarDespues so it runs after the
 * current event.
 */
package Herramientas;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

/**
 * Uniformiza tablas Swing principales de BELDELOR.
 *
 * Objetivos visuales:
 * - las filas alternan un tono suave y uniforme;
 * - la celda activa seleccionada se marca con un borde sólido;
 * - las columnas quedan con un ancho visual mínimo de 58 px;
 * - las celdas conservan copia segura de texto.
 */
public final class EstiloTablaGlobalBELDELOR {

    /* -----------------------------------------------------------------------------------------
     * Configuración fija de estilo. Se define en código para que no dependa de archivos externos.
     * ----------------------------------------------------------------------------------------- */

    private static final Color LIGHT_FILA_A = new Color(255, 255, 255);

    /**
     * Alternate stripe colour of the fixed light palette; it is also pushed to UIManager as
     * Table.alternateRowColor when that palette is chosen.
     */
    private static final Color LIGHT_FILA_B = new Color(248, 249, 250);

    /**
     * Selection background of the fixed light palette, used for selected cells that are not the
     * active one.
     */
    private static final Color LIGHT_SELECCION = new Color(220, 238, 255);

    /**
     * Text colour of the fixed light palette, and the fallback text colour when Table.foreground
     * is missing and the base colour is light.
     */
    private static final Color LIGHT_TEXTO = new Color(32, 37, 43);

    /**
     * Grid line colour of the fixed light palette.
     */
    private static final Color LIGHT_REJILLA = new Color(235, 238, 241);

    /**
     * Set on a table once aplicar has run all of its steps.
     */
    private static final String PROP_INSTALADA = "beldelor.estiloTablaGlobal.instalado";

    /**
     * Guards the column-model listener so repeated aplicar calls attach it only once per table.
     */
    private static final String PROP_COLUMN_MODEL_LISTENER = "beldelor.estiloTablaGlobal.columnModelListener";

    /**
     * Guards the property-change listener that reacts to model, column-model and UI replacement.
     */
    private static final String PROP_MODELO_LISTENER = "beldelor.estiloTablaGlobal.modelListener";

    /**
     * Guards the resize listener on the enclosing JViewport; it is only set once a viewport parent
     * was actually found.
     */
    private static final String PROP_VIEWPORT_LISTENER = "beldelor.estiloTablaGlobal.viewportListener";

    /**
     * Guards the mouse listener and the copy actions registered by instalarCopiadoSeguro.
     */
    private static final String PROP_COPIA_INSTALADA = "beldelor.estiloTablaGlobal.copiaInstalada";

    /**
     * Marks a popup menu created here, so a table whose popup came from this class is not given a
     * second one.
     */
    private static final String PROP_MENU_COPIA_GLOBAL = "beldelor.estiloTablaGlobal.menuCopiaGlobal";

    /**
     * True once initial widths have been computed. It is reset to false when columns are added or
     * removed, or when the model or column model is replaced, so widths are recomputed.
     */
    private static final String PROP_AJUSTE_INICIAL = "beldelor.estiloTablaGlobal.ajusteInicial";

    /**
     * True while a width-adjustment task is queued, so bursts of events queue only one task.
     */
    private static final String PROP_AJUSTE_PROGRAMADO = "beldelor.estiloTablaGlobal.ajusteProgramado";

    /**
     * View row of the last mouse press on a cell; used as a fallback when the model row cannot be
     * mapped back to the view.
     */
    private static final String PROP_ULTIMA_FILA = "beldelor.estiloTablaGlobal.ultimaFila";

    /**
     * View column of the last mouse press on a cell.
     */
    private static final String PROP_ULTIMA_COLUMNA = "beldelor.estiloTablaGlobal.ultimaColumna";

    /**
     * Model row of the last press. It is preferred over the view row because it still points at
     * the same data after sorting or filtering.
     */
    private static final String PROP_ULTIMA_FILA_MODELO = "beldelor.estiloTablaGlobal.ultimaFilaModelo";

    /**
     * Model column of the last press, which still holds after columns are dragged to new
     * positions.
     */
    private static final String PROP_ULTIMA_COLUMNA_MODELO = "beldelor.estiloTablaGlobal.ultimaColumnaModelo";

    /**
     * Full text last shown in the cell text selector. It is stored even in headless mode, where no
     * popup opens.
     */
    private static final String PROP_SELECTOR_TEXTO_VALOR = "beldelor.estiloTablaGlobal.selectorTextoValor";

    /**
     * Tooltip text this style last placed on a renderer label, used to tell its own tooltip apart
     * from one the renderer set.
     */
    private static final String PROP_TOOLTIP_AUTOMATICO = "beldelor.estiloTablaGlobal.tooltipAutomatico";

    /**
     * Text produced by the last copy action, kept whether or not the system clipboard accepted it.
     */
    private static final String PROP_ULTIMA_COPIA = "beldelor.ultimaCopiaTabla";

    /**
     * Boolean outcome of the last clipboard write, including delayed retries.
     */
    private static final String PROP_ULTIMA_COPIA_PORTAPAPELES_OK = "beldelor.ultimaCopiaPortapapelesOK";

    /**
     * ActionMap key for copying the selection; bound to Ctrl/Cmd+C.
     */
    private static final String ACTION_COPIAR = "beldelor.copiarSeleccionTabla";

    /**
     * ActionMap key for opening the cell text selector; bound to Ctrl/Cmd+Shift+C.
     */
    private static final String ACTION_SELECCIONAR_TEXTO = "beldelor.seleccionarTextoCelda";

    /**
     * compareAndSet on this flag lets only the first caller register the AWT listener, even across
     * threads.
     */
    private static final AtomicBoolean ESCUCHA_GLOBAL_INSTALADA = new AtomicBoolean(false);

    /**
     * Same once-only guard for the KeyEventDispatcher.
     */
    private static final AtomicBoolean DESPACHADOR_COPIA_GLOBAL_INSTALADO = new AtomicBoolean(false);

    /**
     * Classes whose default renderers are wrapped. JTable.getDefaultRenderer falls back to
     * superclass entries, so other value types usually resolve to a wrapped entry such as
     * Object's.
     */
    private static final Class<?>[] CLASES_RENDER = new Class<?>[] { Object.class, String.class, Number.class, Integer.class,
            Long.class, Double.class, Float.class, Boolean.class, Date.class, Icon.class };

    /**
     * Only static members; no instances.
     */
    private EstiloTablaGlobalBELDELOR() {
    }

    /* -----------------------------------------------------------------------------------------
     * API pública.
     * ----------------------------------------------------------------------------------------- */

    public static void instalar(Container raiz) {
        // With no table given, the palette comes from UIManager colours alone; it is used only to
        // seed look-and-feel defaults.
        Paleta paleta = paletaActual(null);
        aplicarValoresUIManager(paleta);
        // A null root still installs both global hooks, which then style every existing and future
        // window.
        if (raiz != null) {
            aplicarRecursivo(raiz);
        }
        // The AWT listener is registered before the global dispatcher; both calls return at once
        // after their first success.
        instalarEscuchaGlobalUnaVez();
        instalarDespachadorCopiaGlobalUnaVez();
    }

    /**
     * Styles one table and attaches its behaviour. It is safe to call many times, since the AWT
     * listener may reach the same table on every container addition. Colours are reapplied each
     * time, while renderer wrapping and each listener are skipped when already present.
     */
    public static void aplicar(JTable tabla) {
        if (tabla == null) {
            return;
        }

        // The palette depends on current UIManager colours, so a call after a theme change picks
        // up the new colours.
        Paleta paleta = paletaActual(tabla);

        // Estilo global consistente para todas las tablas principales.
        tabla.setBackground(paleta.filaA);
        tabla.setForeground(paleta.texto);
        tabla.setSelectionBackground(paleta.seleccion);
        tabla.setSelectionForeground(paleta.textoSeleccion);
        // Rejilla visible en ambos sentidos para que la tabla se lea como malla completa.
        tabla.setGridColor(paleta.rejilla);
        tabla.setShowHorizontalLines(true);
        tabla.setShowVerticalLines(true);
        // Keeps a row height already taller than 22 px; only shorter rows are raised.
        tabla.setRowHeight(Math.max(22, tabla.getRowHeight()));
        tabla.setOpaque(true);
        // Paints the table background under the last row too, so the empty area below short tables
        // matches filaA.
        tabla.setFillsViewportHeight(true);
        // Los atajos de copia requieren que la tabla pueda recibir el foco.
        if (!tabla.isFocusable()) {
            tabla.setFocusable(true);
        }
        // Turns off automatic resizing so widths set by ajustarAnchosIniciales hold; wider tables
        // then scroll sideways inside their JScrollPane.
        tabla.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Renderers are wrapped before listeners go in, so the first repaint already uses the
        // striped style.
        envolverRenderersPredeterminados(tabla);
        envolverRenderersDeColumnas(tabla);
        instalarEscuchaColumnas(tabla);
        instalarEscuchaModelo(tabla);
        instalarCopiadoSeguro(tabla);
        instalarMenuContextualCopiaSiCorresponde(tabla);
        reinstalarAtajosCopia(tabla);
        instalarDespachadorCopiaGlobalUnaVez();
        // Width sizing and the viewport hook are deferred: on the first pass the table may not be
        // laid out yet or placed inside a scroll pane.
        programarAjusteInicial(tabla);
        programarInstalacionViewport(tabla);

        // Set last, after every step has been attempted.
        tabla.putClientProperty(PROP_INSTALADA, Boolean.TRUE);
        tabla.repaint();
    }

    /**
     * Depth-first walk. A JTable is itself a Container, so its child components are visited after
     * it is styled.
     */
    public static void aplicarRecursivo(Component raiz) {
        if (raiz == null) {
            return;
        }

        if (raiz instanceof JTable) {
            aplicar((JTable) raiz);
        }

        if (raiz instanceof Container) {
            for (Component hijo : ((Container) raiz).getComponents()) {
                aplicarRecursivo(hijo);
            }
        }
    }

    /* -----------------------------------------------------------------------------------------
     * Instalación global y recursiva.
     * ----------------------------------------------------------------------------------------- */

    private static void aplicarValoresUIManager(Paleta p) {
        // These keys only reach components that read them when their UI is installed; tables
        // already on screen get their colours from aplicar instead.
        if (p == null) {
            return;
        }
        UIManager.put("Table.alternateRowColor", p.filaB);
        UIManager.put("Table.selectionBackground", p.seleccion);
        UIManager.put("Table.selectionForeground", p.textoSeleccion);
        UIManager.put("Table.gridColor", p.rejilla);
    }

    /**
     * Runs its body only on the first successful compareAndSet; later calls return at once.
     */
    private static void instalarEscuchaGlobalUnaVez() {
        if (!ESCUCHA_GLOBAL_INSTALADA.compareAndSet(false, true)) {
            return;
        }

        // Only two event kinds pick a target: a window that has just opened (the whole window is
        // walked) and a structural component added to a container.
        AWTEventListener escucha = evento -> {
            Component objetivo = null;
            if (evento instanceof WindowEvent) {
                WindowEvent we = (WindowEvent) evento;
                if (we.getID() == WindowEvent.WINDOW_OPENED) {
                    objetivo = we.getWindow();
                }
            } else if (evento instanceof ContainerEvent) {
                ContainerEvent ce = (ContainerEvent) evento;
                if (ce.getID() == ContainerEvent.COMPONENT_ADDED && esComponenteEstructural(ce.getChild())) {
                    objetivo = ce.getChild();
                }
            }
            if (objetivo != null) {
                Component componente = objetivo;
                // The walk is queued so it runs after the add or open event is fully handled, when
                // the new component may already hold its own children.
                ejecutarDespues(() -> aplicarRecursivo(componente));
            }
        };

        // The listener is registered before existing windows are scanned, so a window that opens
        // between the two steps is still seen.
        Toolkit.getDefaultToolkit().addAWTEventListener(escucha,
                AWTEvent.WINDOW_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK);

        // Windows that already exist are styled right away on the calling thread, not deferred.
        for (Window ventana : Window.getWindows()) {
            if (ventana != null) {
                aplicarRecursivo(ventana);
            }
        }
    }

    /**
     * Filters COMPONENT_ADDED events so that labels, buttons and other leaf components do not
     * start a tree walk.
     */
    private static boolean esComponenteEstructural(Component componente) {
        return componente instanceof JTable || componente instanceof JPanel || componente instanceof JScrollPane
                || componente instanceof JTabbedPane || componente instanceof JSplitPane
                || componente instanceof JViewport || componente instanceof JLayeredPane;
    }

    /* -----------------------------------------------------------------------------------------
     * Renderers: mismo estilo para todas las celdas.
     * ----------------------------------------------------------------------------------------- */

    private static void envolverRenderersPredeterminados(JTable tabla) {
        // All originals are read before any entry is replaced, so each lookup sees the table's
        // unmodified map. A class without its own entry gets the renderer it inherited, wrapped as
        // a separate entry.
        Map<Class<?>, TableCellRenderer> originales = new LinkedHashMap<>();
        for (Class<?> clase : CLASES_RENDER) {
            try {
                originales.put(clase, tabla.getDefaultRenderer(clase));
            } catch (RuntimeException ignored) {
                // Un renderer que falla no debe impedir el resto del estilo.
            }
        }
        for (Map.Entry<Class<?>, TableCellRenderer> e : originales.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            tabla.setDefaultRenderer(e.getKey(), envolver(e.getValue()));
        }
    }

    /**
     * Wraps renderers set on individual columns. Columns with a null renderer fall back to the
     * default renderers, which are already wrapped.
     */
    private static void envolverRenderersDeColumnas(JTable tabla) {
        if (tabla.getColumnModel() == null) {
            return;
        }
        for (int i = 0; i < tabla.getColumnModel().getColumnCount(); i++) {
            TableColumn columna = tabla.getColumnModel().getColumn(i);
            if (columna == null) {
                continue;
            }
            TableCellRenderer renderer = columna.getCellRenderer();
            if (renderer != null) {
                columna.setCellRenderer(envolver(renderer));
            }
        }
    }

    /**
     * Returns an existing wrapper unchanged, so repeated styling never nests wrappers.
     */
    private static TableCellRenderer envolver(TableCellRenderer renderer) {
        if (renderer instanceof RenderFilasGlobal) {
            return renderer;
        }
        return new RenderFilasGlobal(renderer);
    }

    /**
     * Decorator around any renderer. It first lets the delegate build the component, then
     * overrides background, foreground, border, opacity and the label tooltip with palette values
     * for every painted cell.
     */
    private static final class RenderFilasGlobal implements TableCellRenderer {

        /**
         * Delegate renderer; a null value is tolerated and replaced by respaldo.
         */
        private final TableCellRenderer delegado;

        /**
         * Plain renderer used when there is no delegate or when the delegate returns null.
         */
        private final DefaultTableCellRenderer respaldo = new DefaultTableCellRenderer();

        private RenderFilasGlobal(TableCellRenderer delegado) {
            this.delegado = delegado;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // The delegate runs first, so its text, icon and alignment are kept and only the
            // styling below is replaced.
            Component c = delegado == null ? respaldo.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
                    : delegado.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (c == null) {
                c = respaldo.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }

            // The palette is rebuilt for every painted cell, so a theme change shows up on the
            // next repaint without restyling.
            Paleta p = paletaActual(table);
            // The active cell is the last clicked one. When it is also selected it gets the
            // stronger seleccionCelda colour and a border, while the rest of the selection uses
            // seleccion.
            boolean celdaActiva = esCeldaActiva(table, row, column);
            if (isSelected) {
                c.setBackground(celdaActiva ? p.seleccionCelda : p.seleccion);
                c.setForeground(p.textoSeleccion);
            } else {
                // Stripes follow the view row: row 0 gets filaA, row 1 gets filaB, row 2 gets
                // filaA again. They therefore stay evenly spaced after sorting.
                c.setBackground((row & 1) == 0 ? p.filaA : p.filaB);
                // The renderer's own colour is kept, except when it is missing or pure black on a
                // dark palette, where it would be unreadable.
                if (c.getForeground() == null || (p.oscura && Color.BLACK.equals(c.getForeground()))) {
                    c.setForeground(p.texto);
                }
            }

            if (c instanceof JComponent) {
                JComponent jc = (JComponent) c;
                // Opaque is required for the background colour set above to be painted.
                jc.setOpaque(true);

                // El borde de la celda activa envuelve al borde propio del renderer,
                // de modo que se conservan sus márgenes internos.
                Border base = jc.getBorder();
                // Renderer components are shared by all cells, so a border added for the previous
                // active cell must be peeled off before this cell is styled.
                if (base instanceof BordeCeldaActiva) {
                    // Evita acumular bordes externos cuando el mismo componente vuelve
                    // a pasar por getTableCellRendererComponent durante un repintado.
                    base = ((BordeCeldaActiva) base).getBase();
                    jc.setBorder(base);
                }
                if (celdaActiva && isSelected) {
                    Border foco = BorderFactory.createLineBorder(p.bordeCelda, 2);
                    // A 2 px line in bordeCelda wraps the renderer's own border, which still
                    // provides the inner padding.
                    jc.setBorder(new BordeCeldaActiva(foco, base));
                }

                // Si el renderer ya trae un tooltip propio, se preserva. Si el tooltip
                // lo puso este estilo o no hay ninguno, se muestra el texto completo.
                if (jc instanceof JLabel) {
                    // Example: a tooltip "Juan" set automatically is replaced by "Ana" on the next
                    // cell, because it still matches the stored text. A tooltip "Detalle" that the
                    // renderer set itself differs from the stored text, so it is kept and the
                    // stored text is cleared.
                    JLabel etiqueta = (JLabel) jc;
                    Object automaticoAnterior = etiqueta.getClientProperty(PROP_TOOLTIP_AUTOMATICO);
                    String tooltipActual = etiqueta.getToolTipText();
                    boolean eraAutomatico = automaticoAnterior != null
                            && Objects.equals(String.valueOf(automaticoAnterior), tooltipActual);
                    if (tooltipActual != null && !eraAutomatico) {
                        // Tooltip propio del renderer: se conserva.
                        etiqueta.putClientProperty(PROP_TOOLTIP_AUTOMATICO, null);
                    } else {
                        String completo = value == null ? "" : String.valueOf(value);
                        // A blank or whitespace-only value clears the tooltip instead of showing
                        // an empty one.
                        String nuevo = completo.trim().isEmpty() ? null : completo;
                        etiqueta.setToolTipText(nuevo);
                        etiqueta.putClientProperty(PROP_TOOLTIP_AUTOMATICO, nuevo);
                    }
                }
            }
            return c;
        }
    }

    /**
     * Compares the painted cell in model coordinates with the recorded click. Before any click
     * both stored indices default to -1, so no cell counts as active.
     */
    private static boolean esCeldaActiva(JTable tabla, int filaVista, int columnaVista) {
        if (tabla == null || filaVista < 0 || columnaVista < 0) {
            return false;
        }
        int filaModelo;
        int columnaModelo;
        try {
            filaModelo = tabla.convertRowIndexToModel(filaVista);
            columnaModelo = tabla.convertColumnIndexToModel(columnaVista);
        } catch (RuntimeException ex) {
            filaModelo = filaVista;
            columnaModelo = columnaVista;
        }
        return filaModelo == enteroPropiedad(tabla, PROP_ULTIMA_FILA_MODELO, -1)
                && columnaModelo == enteroPropiedad(tabla, PROP_ULTIMA_COLUMNA_MODELO, -1);
    }

    /**
     * Marker subclass that identifies a border added by this class and remembers the renderer's
     * border beneath it, which may be null.
     */
    private static final class BordeCeldaActiva extends CompoundBorder {

        private final Border base;

        private BordeCeldaActiva(Border foco, Border base) {
            super(foco, base);
            this.base = base;
        }

        private Border getBase() {
            return base;
        }
    }

    /**
     * The guard flag sits on the table, while the listener is attached to the column model present
     * at the time of the call.
     */
    private static void instalarEscuchaColumnas(JTable tabla) {
        Object instalada = tabla.getClientProperty(PROP_COLUMN_MODEL_LISTENER);
        if (Boolean.TRUE.equals(instalada) || tabla.getColumnModel() == null) {
            return;
        }

        tabla.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

            @Override
            public void columnAdded(TableColumnModelEvent e) {
                // Added columns make the current widths stale. The deferred task then wraps any
                // new column renderers and asks for a fresh sizing; a burst of adds still queues
                // one sizing, thanks to PROP_AJUSTE_PROGRAMADO.
                tabla.putClientProperty(PROP_AJUSTE_INICIAL, Boolean.FALSE);
                ejecutarDespues(() -> {
                    envolverRenderersDeColumnas(tabla);
                    programarAjusteInicial(tabla);
                });
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                // A removal only marks the widths stale; the next programarAjusteInicial call will
                // recompute them.
                tabla.putClientProperty(PROP_AJUSTE_INICIAL, Boolean.FALSE);
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
        tabla.putClientProperty(PROP_COLUMN_MODEL_LISTENER, Boolean.TRUE);
    }

    /**
     * Listens for JTable bound properties. Replacing the model or column model changes the column
     * set, so styling steps that depend on columns are queued again.
     */
    private static void instalarEscuchaModelo(JTable tabla) {
        if (Boolean.TRUE.equals(tabla.getClientProperty(PROP_MODELO_LISTENER))) {
            return;
        }

        PropertyChangeListener listener = evt -> {
            String nombre = evt.getPropertyName();
            if ("model".equals(nombre) || "columnModel".equals(nombre)) {
                tabla.putClientProperty(PROP_AJUSTE_INICIAL, Boolean.FALSE);
                // Deferred so the JTable has finished rebuilding its columns from the new model
                // before renderers are wrapped and widths sized.
                ejecutarDespues(() -> {
                    envolverRenderersDeColumnas(tabla);
                    reinstalarAtajosCopia(tabla);
                    programarAjusteInicial(tabla);
                    programarInstalacionViewport(tabla);
                });
            } else if ("UI".equals(nombre)) {
                // Al recrearse la UI de la tabla pueden reinstalarse sus InputMaps;
                // se reponen los atajos de copia una vez terminado el cambio.
                ejecutarDespues(() -> reinstalarAtajosCopia(tabla));
            }
        };

        tabla.addPropertyChangeListener(listener);
        tabla.putClientProperty(PROP_MODELO_LISTENER, Boolean.TRUE);
    }

    /* -----------------------------------------------------------------------------------------
     * Copiado seguro y no editable.
     * ----------------------------------------------------------------------------------------- */

    private static void instalarCopiadoSeguro(JTable tabla) {
        // Installs the click-tracking listener and the two copy actions once per table; the key
        // bindings are refreshed elsewhere whenever the UI or model changes.
        if (Boolean.TRUE.equals(tabla.getClientProperty(PROP_COPIA_INSTALADA))) {
            return;
        }

        tabla.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // rowAtPoint and columnAtPoint return -1 outside cells, for example in the empty
                // area below the rows, and then the previous record is kept.
                Point p = e.getPoint();
                int fila = tabla.rowAtPoint(p);
                int columna = tabla.columnAtPoint(p);
                if (fila >= 0 && columna >= 0) {
                    if (!tabla.isFocusable()) {
                        tabla.setFocusable(true);
                    }
                    // Se pide el foco para que los atajos de copia lleguen a esta tabla.
                    tabla.requestFocusInWindow();
                    // Both coordinate systems are stored. The model pair survives sorting and
                    // column moves, and the view pair serves as a fallback.
                    tabla.putClientProperty(PROP_ULTIMA_FILA, fila);
                    tabla.putClientProperty(PROP_ULTIMA_COLUMNA, columna);
                    try {
                        tabla.putClientProperty(PROP_ULTIMA_FILA_MODELO, tabla.convertRowIndexToModel(fila));
                        tabla.putClientProperty(PROP_ULTIMA_COLUMNA_MODELO, tabla.convertColumnIndexToModel(columna));
                    } catch (RuntimeException ex) {
                        tabla.putClientProperty(PROP_ULTIMA_FILA_MODELO, fila);
                        tabla.putClientProperty(PROP_ULTIMA_COLUMNA_MODELO, columna);
                    }
                    // Los bordes de foco/selección se calculan durante la renderización;
                    // se repinta una sola vez en respuesta directa al gesto del usuario.
                    tabla.repaint();
                }
            }
        });

        // The actions capture this table, so each table copies from itself no matter which
        // keystroke map triggered them.
        tabla.getActionMap().put(ACTION_COPIAR, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                copiarSeleccion(tabla);
            }
        });

        tabla.getActionMap().put(ACTION_SELECCIONAR_TEXTO, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                abrirSelectorTextoCelda(tabla);
            }
        });

        // Bindings are put in place here too, because this method can run before the UI property
        // listener fires.
        reinstalarAtajosCopia(tabla);

        tabla.putClientProperty(PROP_COPIA_INSTALADA, Boolean.TRUE);
    }

    /**
     * Adds the copy menu only to tables without their own popup. Views that supply a popup can
     * call agregarAccionesCopiaMenu instead.
     */
    private static void instalarMenuContextualCopiaSiCorresponde(JTable tabla) {
        if (tabla == null || tabla.getComponentPopupMenu() != null
                || Boolean.TRUE.equals(tabla.getClientProperty(PROP_MENU_COPIA_GLOBAL))) {
            return;
        }

        JPopupMenu menu = new JPopupMenu();
        agregarAccionesCopiaMenu(menu, tabla, false);
        tabla.setComponentPopupMenu(menu);
        tabla.putClientProperty(PROP_MENU_COPIA_GLOBAL, Boolean.TRUE);
    }

    /**
     * Agrega a un menú contextual las acciones de copia de la tabla. Permite
     * reutilizarlas en popups propios de otras vistas; un mismo menú sólo las
     * recibe una vez.
     */
    public static void agregarAccionesCopiaMenu(JPopupMenu menu, JTable tabla, boolean agregarSeparadorInicial) {
        // The marker stored on the menu keeps the four items from being added twice when the same
        // menu is passed again.
        if (menu == null || tabla == null) {
            return;
        }
        if (Boolean.TRUE.equals(menu.getClientProperty("beldelor.accionesCopiaGlobal"))) {
            return;
        }

        // A separator is added only when the menu already has items, so a menu is never started
        // with a divider.
        if (agregarSeparadorInicial && menu.getComponentCount() > 0) {
            menu.addSeparator();
        }

        JMenuItem copiarCelda = new JMenuItem("Copiar celda");
        JMenuItem copiarFila = new JMenuItem("Copiar fila");
        JMenuItem copiarSeleccion = new JMenuItem("Copiar selección");
        JMenuItem copiarFragmento = new JMenuItem("Seleccionar texto de celda...");
        copiarCelda.addActionListener(e -> copiarCeldaActiva(tabla));
        copiarFila.addActionListener(e -> copiarFilaActiva(tabla));
        copiarSeleccion.addActionListener(e -> copiarSeleccion(tabla));
        copiarFragmento.addActionListener(e -> abrirSelectorTextoCelda(tabla));
        menu.add(copiarCelda);
        menu.add(copiarFila);
        menu.add(copiarSeleccion);
        menu.add(copiarFragmento);
        menu.putClientProperty("beldelor.accionesCopiaGlobal", Boolean.TRUE);

        // Al abrir el menú se habilitan sólo las acciones que tienen una celda o fila activa.
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Deferred so the table's mouse listeners have recorded the clicked cell first.
                SwingUtilities.invokeLater(() -> {
                    int fila = filaActivaVista(tabla);
                    int col = columnaActivaVista(tabla);
                    // Example: with 10 rows and 4 columns, a recorded cell (3, 2) enables every
                    // item. A recorded row of 12, left over after rows were removed, disables the
                    // cell and row items.
                    boolean hayCelda = fila >= 0 && fila < tabla.getRowCount() && col >= 0 && col < tabla.getColumnCount();
                    copiarCelda.setEnabled(hayCelda);
                    copiarFila.setEnabled(fila >= 0 && fila < tabla.getRowCount());
                    // Copy selection stays usable without a recorded cell as long as rows are
                    // selected.
                    copiarSeleccion.setEnabled(tabla.getSelectedRowCount() > 0 || hayCelda);
                    copiarFragmento.setEnabled(hayCelda);
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    /**
     * Copies the recorded cell, even when its text is empty; copiarSeleccion by contrast skips
     * empty text.
     */
    private static void copiarCeldaActiva(JTable tabla) {
        int fila = filaActivaVista(tabla);
        int columna = columnaActivaVista(tabla);
        if (fila < 0 || columna < 0 || fila >= tabla.getRowCount() || columna >= tabla.getColumnCount()) {
            return;
        }
        String texto = valorVisible(tabla, fila, columna);
        tabla.putClientProperty(PROP_ULTIMA_COPIA, texto);
        copiarAlPortapapelesSistema(tabla, texto);
    }

    /**
     * Copies the recorded row as one tab-separated line, with columns in view order.
     */
    private static void copiarFilaActiva(JTable tabla) {
        int fila = filaActivaVista(tabla);
        if (fila < 0 || fila >= tabla.getRowCount()) {
            return;
        }
        String texto = serializarFilasCompletas(tabla, new int[] { fila });
        tabla.putClientProperty(PROP_ULTIMA_COPIA, texto);
        copiarAlPortapapelesSistema(tabla, texto);
    }

    /**
     * Registra Ctrl/⌘+C (copiar) y Ctrl/⌘+Shift+C (seleccionar texto de celda)
     * en los InputMaps de foco propio y de componente ancestro del foco.
     */
    private static void reinstalarAtajosCopia(JTable tabla) {
        // put replaces any binding on the same keystroke, including a look-and-feel copy binding,
        // so repeated calls simply rebind. The ancestor map makes the keys work while focus is
        // inside a child of the table, such as an editor.
        if (tabla == null) {
            return;
        }
        int mascara = mascaraAtajoMenu();
        KeyStroke copiar = KeyStroke.getKeyStroke(KeyEvent.VK_C, mascara);
        KeyStroke seleccionarTexto = KeyStroke.getKeyStroke(KeyEvent.VK_C, mascara | InputEvent.SHIFT_DOWN_MASK);
        tabla.getInputMap(JComponent.WHEN_FOCUSED).put(copiar, ACTION_COPIAR);
        tabla.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copiar, ACTION_COPIAR);
        tabla.getInputMap(JComponent.WHEN_FOCUSED).put(seleccionarTexto, ACTION_SELECCIONAR_TEXTO);
        tabla.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(seleccionarTexto, ACTION_SELECCIONAR_TEXTO);
    }

    /**
     * A KeyEventDispatcher sees every key event of the current focus manager; returning true stops
     * any further dispatch of that event.
     */
    private static void instalarDespachadorCopiaGlobalUnaVez() {
        // El despachador observa las teclas antes del dispatch normal, de modo que
        // los atajos de copia funcionan aunque el foco esté en un componente
        // interno de la tabla.
        if (!DESPACHADOR_COPIA_GLOBAL_INSTALADO.compareAndSet(false, true)) {
            return;
        }
        try {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(evento -> {
                Component foco = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                return procesarAtajoCopiaGlobal(evento, foco);
            });
        } catch (RuntimeException ignored) {
            // Entorno restringido: los atajos locales siguen siendo el respaldo.
        }
    }

    /**
     * Atiende Ctrl/⌘+C y Ctrl/⌘+Shift+C cuando el foco está en una tabla o dentro
     * de ella. Consume el evento si lo procesa.
     */
    private static boolean procesarAtajoCopiaGlobal(KeyEvent evento, Component foco) {
        // Only the key press is handled, so the release and typed events of the same keystroke
        // pass through unchanged.
        if (evento == null || evento.getID() != KeyEvent.KEY_PRESSED
                || evento.getKeyCode() != KeyEvent.VK_C || evento.isConsumed()) {
            return false;
        }
        int mascara = mascaraAtajoMenu();
        // Every bit of the platform mask must be present. Shift is allowed and selects the partial
        // variant below.
        if ((evento.getModifiersEx() & mascara) != mascara) {
            return false;
        }
        // No interfiere con combinaciones que incluyan Alt o AltGr.
        int extrasNoPermitidos = InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;
        if ((evento.getModifiersEx() & extrasNoPermitidos) != 0) {
            return false;
        }
        // Focus anywhere inside a table, such as an editor field, still counts as that table.
        JTable tabla = tablaDesdeFoco(foco);
        if (tabla == null) {
            return false;
        }
        // Una celda en edición mantiene el Ctrl+C de texto del editor.
        if (tabla.isEditing() && foco instanceof JTextComponent) {
            return false;
        }
        // Example: Ctrl+C copies the selection, while Ctrl+Shift+C opens the text selector for the
        // active cell.
        boolean parcial = (evento.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
        if (parcial) {
            abrirSelectorTextoCelda(tabla);
        } else {
            copiarSeleccion(tabla);
        }
        evento.consume();
        return true;
    }

    /**
     * Walks up the parent chain from the focus owner; a null focus owner or one outside any table
     * returns null.
     */
    private static JTable tablaDesdeFoco(Component foco) {
        if (foco instanceof JTable) {
            return (JTable) foco;
        }
        for (Component actual = foco; actual != null; actual = actual.getParent()) {
            if (actual instanceof JTable) {
                return (JTable) actual;
            }
        }
        return null;
    }

    /**
     * Ctrl en Windows/Linux y Command en macOS; Ctrl como respaldo si el Toolkit
     * no está disponible.
     */
    private static int mascaraAtajoMenu() {
        // getMenuShortcutKeyMaskEx throws HeadlessException, a RuntimeException, when no display
        // is available; Ctrl is used then.
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (RuntimeException ex) {
            return InputEvent.CTRL_DOWN_MASK;
        }
    }

    /**
     * Muestra el valor completo de la celda activa en un área de sólo lectura
     * bajo la celda, para seleccionar y copiar un fragmento.
     */
    private static void abrirSelectorTextoCelda(JTable tabla) {
        // The active cell is resolved the same way as for copying. The value is stored before the
        // headless check, so it can still be read without a display.
        if (tabla == null || tabla.getRowCount() == 0 || tabla.getColumnCount() == 0) {
            return;
        }
        int fila = filaActivaVista(tabla);
        int columna = columnaActivaVista(tabla);
        if (fila < 0 || columna < 0 || fila >= tabla.getRowCount() || columna >= tabla.getColumnCount()) {
            return;
        }
        String valor = valorVisible(tabla, fila, columna);
        tabla.putClientProperty(PROP_SELECTOR_TEXTO_VALOR, valor);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }

        // A non-editable text area shows the full value with wrapping, so a fragment can be
        // selected and copied by the user.
        JTextArea texto = new JTextArea(valor == null ? "" : valor);
        texto.setEditable(false);
        texto.setLineWrap(true);
        texto.setWrapStyleWord(false);
        texto.setRows(4);
        texto.setColumns(48);
        texto.setCaretPosition(0);
        texto.setBorder(BorderFactory.createEmptyBorder(7, 9, 7, 9));
        Color bg = UIManager.getColor("TextArea.background");
        Color fg = UIManager.getColor("TextArea.foreground");
        if (bg != null) {
            texto.setBackground(bg);
        }
        if (fg != null) {
            texto.setForeground(fg);
        }

        JScrollPane scroll = new JScrollPane(texto);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Width is three times the cell width, clamped to 360–720 px. A 100 px cell gives 360, 200
        // px gives 600, and 300 px gives 720.
        int anchoCelda = Math.max(360, Math.min(720, tabla.getCellRect(fila, columna, true).width * 3));
        scroll.setPreferredSize(new Dimension(anchoCelda, 112));

        JLabel ayuda = new JLabel("Sólo lectura · seleccione el fragmento y use Ctrl+C · Esc para cerrar");
        ayuda.setBorder(BorderFactory.createEmptyBorder(5, 8, 6, 8));
        JPanel contenido = new JPanel(new BorderLayout());
        contenido.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(paletaActual(tabla).bordeCelda, 1),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        contenido.add(scroll, BorderLayout.CENTER);
        contenido.add(ayuda, BorderLayout.SOUTH);

        JPopupMenu popup = new JPopupMenu();
        popup.setBorder(BorderFactory.createEmptyBorder());
        popup.add(contenido);

        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape is bound on the text area itself, since it holds the focus while the popup is
        // open.
        texto.getInputMap(JComponent.WHEN_FOCUSED).put(esc, "beldelor.cerrarSelectorTexto");
        texto.getActionMap().put("beldelor.cerrarSelectorTexto", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
            }
        });

        Rectangle celda = tabla.getCellRect(fila, columna, true);
        // The popup opens just below the active cell, using cell coordinates relative to the
        // table.
        popup.show(tabla, celda.x, celda.y + celda.height);
        // Focus and select-all are queued until after the popup is shown; a component that is not
        // yet visible cannot take the focus.
        SwingUtilities.invokeLater(() -> {
            texto.requestFocusInWindow();
            texto.selectAll();
        });
    }

    /**
     * Resolves the active row in view terms. It tries the stored model row first (-1 if that row
     * is filtered out), then the stored view row, then the selected row.
     */
    private static int filaActivaVista(JTable tabla) {
        int modelo = enteroPropiedad(tabla, PROP_ULTIMA_FILA_MODELO, -1);
        if (modelo >= 0) {
            try {
                int vista = tabla.convertRowIndexToView(modelo);
                if (vista >= 0) {
                    return vista;
                }
            } catch (RuntimeException ignored) {
                // El modelo cambió después del clic; se usa la última referencia segura.
            }
        }
        int vista = enteroPropiedad(tabla, PROP_ULTIMA_FILA, -1);
        return vista >= 0 ? vista : tabla.getSelectedRow();
    }

    /**
     * Same lookup for the column, except that the last fallback is column 0 rather than a
     * selection.
     */
    private static int columnaActivaVista(JTable tabla) {
        int modelo = enteroPropiedad(tabla, PROP_ULTIMA_COLUMNA_MODELO, -1);
        if (modelo >= 0) {
            try {
                int vista = tabla.convertColumnIndexToView(modelo);
                if (vista >= 0) {
                    return vista;
                }
            } catch (RuntimeException ignored) {
                // El modelo cambió después del clic; se usa la última referencia segura.
            }
        }
        int vista = enteroPropiedad(tabla, PROP_ULTIMA_COLUMNA, -1);
        return vista >= 0 ? vista : 0;
    }

    /**
     * Chooses what to copy. With cell selection on, it copies the selected block. With one
     * selected row, it copies only the clicked cell when the click was on that row, and the whole
     * row otherwise. With several rows, it copies them all. With no selection, it copies a single
     * cell at the lead row.
     */
    private static void copiarSeleccion(JTable tabla) {
        if (tabla == null || tabla.getRowCount() == 0 || tabla.getColumnCount() == 0) {
            return;
        }

        int[] filas = tabla.getSelectedRows();
        int[] columnas = tabla.getSelectedColumns();
        String texto;

        if (tabla.getCellSelectionEnabled() && filas != null && filas.length > 0
                && columnas != null && columnas.length > 0) {
            texto = serializarCeldas(tabla, filas, columnas);
        } else if (filas != null && filas.length == 1) {
            int columna = enteroPropiedad(tabla, PROP_ULTIMA_COLUMNA, -1);
            int filaClick = enteroPropiedad(tabla, PROP_ULTIMA_FILA, -1);
            // Example: row 4 is selected and the last click was (4, 2), so only cell (4, 2) is
            // copied. If the last click was on row 7, all of row 4 is copied.
            if (columna >= 0 && columna < tabla.getColumnCount() && filaClick == filas[0]) {
                texto = valorVisible(tabla, filas[0], columna);
            } else {
                texto = serializarFilasCompletas(tabla, filas);
            }
        } else if (filas != null && filas.length > 0) {
            texto = serializarFilasCompletas(tabla, filas);
        } else {
            int fila = tabla.getSelectionModel().getLeadSelectionIndex();
            int columna = enteroPropiedad(tabla, PROP_ULTIMA_COLUMNA, 0);
            if (fila < 0 || fila >= tabla.getRowCount()) {
                return;
            }
            // The stored column is clamped into range, so a stale index still picks an existing
            // column.
            columna = Math.max(0, Math.min(tabla.getColumnCount() - 1, columna));
            texto = valorVisible(tabla, fila, columna);
        }

        // Empty text leaves both the clipboard and the last stored copy untouched.
        if (texto == null || texto.isEmpty()) {
            return;
        }

        tabla.putClientProperty(PROP_ULTIMA_COPIA, texto);
        copiarAlPortapapelesSistema(tabla, texto);
    }

    /**
     * Headless environments skip the clipboard entirely; the copied text is still stored by the
     * caller.
     */
    private static void copiarAlPortapapelesSistema(JTable tabla, String texto) {
        if (texto == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The system clipboard throws IllegalStateException when it is unavailable at that
            // moment, which starts the delayed retries below.
            clipboard.setContents(new StringSelection(texto), null);
            tabla.putClientProperty(PROP_ULTIMA_COPIA_PORTAPAPELES_OK, Boolean.TRUE);
        } catch (IllegalStateException ocupado) {
            // El portapapeles puede estar momentáneamente ocupado por otro proceso;
            // se reintenta sin perder el texto capturado.
            reintentarPortapapeles(tabla, texto, 1);
        } catch (RuntimeException ex) {
            tabla.putClientProperty(PROP_ULTIMA_COPIA_PORTAPAPELES_OK, Boolean.FALSE);
        }
    }

    /**
     * Retries on Swing Timers with delays of 35, 70, 105, 140 and 175 ms, for attempts 1–5, about
     * 525 ms in all. A failure on attempt 5 leads to attempt 6, which records FALSE.
     */
    private static void reintentarPortapapeles(JTable tabla, String texto, int intento) {
        if (intento > 5 || texto == null || GraphicsEnvironment.isHeadless()) {
            if (tabla != null) {
                tabla.putClientProperty(PROP_ULTIMA_COPIA_PORTAPAPELES_OK, Boolean.FALSE);
            }
            return;
        }
        // Each Timer fires once on the event thread; a further failure schedules a new Timer
        // instead of looping.
        Timer timer = new Timer(35 * intento, e -> {
            ((Timer) e.getSource()).stop();
            try {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new StringSelection(texto), null);
                if (tabla != null) {
                    tabla.putClientProperty(PROP_ULTIMA_COPIA_PORTAPAPELES_OK, Boolean.TRUE);
                }
            } catch (IllegalStateException ocupado) {
                reintentarPortapapeles(tabla, texto, intento + 1);
            } catch (RuntimeException ex) {
                if (tabla != null) {
                    tabla.putClientProperty(PROP_ULTIMA_COPIA_PORTAPAPELES_OK, Boolean.FALSE);
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Copies whole rows by selecting every view column index from 0 up to the column count minus
     * one.
     */
    private static String serializarFilasCompletas(JTable tabla, int[] filas) {
        int[] columnas = new int[tabla.getColumnCount()];
        for (int i = 0; i < columnas.length; i++) {
            columnas[i] = i;
        }
        return serializarCeldas(tabla, filas, columnas);
    }

    /**
     * Builds tab-separated text with rows split by newlines. Rows and columns appear in the order
     * of the given arrays.
     */
    private static String serializarCeldas(JTable tabla, int[] filas, int[] columnas) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < filas.length; r++) {
            if (r > 0) {
                sb.append('\n');
            }
            for (int c = 0; c < columnas.length; c++) {
                if (c > 0) {
                    sb.append('\t');
                }
                sb.append(valorVisible(tabla, filas[r], columnas[c]));
            }
        }
        return sb.toString();
    }

    /**
     * Uses the cell value turned into text with String.valueOf, not the renderer's formatting.
     * Out-of-range indices and null values both give an empty string.
     */
    private static String valorVisible(JTable tabla, int filaVista, int columnaVista) {
        if (filaVista < 0 || filaVista >= tabla.getRowCount() || columnaVista < 0
                || columnaVista >= tabla.getColumnCount()) {
            return "";
        }
        Object valor = tabla.getValueAt(filaVista, columnaVista);
        return valor == null ? "" : String.valueOf(valor);
    }

    /**
     * Returns the default when the property is missing or not numeric.
     */
    private static int enteroPropiedad(JTable tabla, String clave, int defecto) {
        Object valor = tabla.getClientProperty(clave);
        return valor instanceof Number ? ((Number) valor).intValue() : defecto;
    }

    /* -----------------------------------------------------------------------------------------
     * Reparto de anchos: evita columnas demasiado angostas y aprovecha anchos previos.
     * ----------------------------------------------------------------------------------------- */

    private static void programarAjusteInicial(JTable tabla) {
        // The two flags stop the sizing from running again after it succeeded, and stop a second
        // task from being queued while one is waiting.
        if (tabla == null) {
            return;
        }
        if (Boolean.TRUE.equals(tabla.getClientProperty(PROP_AJUSTE_INICIAL))
                || Boolean.TRUE.equals(tabla.getClientProperty(PROP_AJUSTE_PROGRAMADO))) {
            return;
        }
        tabla.putClientProperty(PROP_AJUSTE_PROGRAMADO, Boolean.TRUE);
        ejecutarDespues(() -> {
            // The pending flag is cleared first, so a later request can queue again even if this
            // task exits early.
            tabla.putClientProperty(PROP_AJUSTE_PROGRAMADO, Boolean.FALSE);
            if (tabla.getColumnCount() == 0) {
                return;
            }
            int anchoViewport = anchoViewport(tabla);
            // Before layout, the viewport width can be 0. The done flag then stays false, so the
            // next programarAjusteInicial call tries again.
            if (anchoViewport <= 0) {
                return;
            }
            ajustarAnchosIniciales(tabla, anchoViewport);
            tabla.putClientProperty(PROP_AJUSTE_INICIAL, Boolean.TRUE);
        });
    }

    /**
     * Estimates one width per column from the header and sampled cell text, clamps it to 58–420
     * px, and spreads any spare viewport width across all columns.
     */
    private static void ajustarAnchosIniciales(JTable tabla, int anchoViewport) {
        int columnas = tabla.getColumnCount();
        if (columnas <= 0 || anchoViewport <= 0) {
            return;
        }

        FontMetrics fm = tabla.getFontMetrics(tabla.getFont());
        int[] anchos = new int[columnas];
        int suma = 0;

        int filasModelo = tabla.getRowCount();
        int maxMuestras = 90;
        // At most 90 rows are sampled per column at an even step. With 1000 rows the step is 11
        // (rows 0, 11, …, 979); with 10 rows every row is read.
        int paso = Math.max(1, filasModelo / Math.max(1, maxMuestras));

        for (int c = 0; c < columnas; c++) {
            TableColumn tc = tabla.getColumnModel().getColumn(c);

            // Toda columna tiene al menos 58 px y lo necesario para mostrar su encabezado.
            int ancho = Math.max(58, fm.stringWidth(String.valueOf(tabla.getColumnName(c))) + 28);
            int tomadas = 0;
            for (int r = 0; r < filasModelo && tomadas < maxMuestras; r += paso, tomadas++) {
                Object valor = tabla.getValueAt(r, c);
                if (valor == null) {
                    continue;
                }
                String s = String.valueOf(valor);
                // Text is cut to 80 characters before measuring, so a very long value cannot set
                // the width on its own.
                if (s.length() > 80) {
                    s = s.substring(0, 80);
                }
                ancho = Math.max(ancho, fm.stringWidth(s) + 24);
            }

            // Se respeta el ancho preferido previo de la columna, hasta 420 px.
            ancho = Math.max(ancho, Math.min(420, Math.max(0, tc.getPreferredWidth())));
            ancho = Math.max(58, Math.min(420, ancho));
            anchos[c] = ancho;
            suma += ancho;
        }

        // Three pixels are kept free, so filling the viewport does not produce a horizontal scroll
        // bar.
        int util = Math.max(0, anchoViewport - 3);
        if (suma < util) {
            distribuirExtra(anchos, util - suma);
        }

        for (int c = 0; c < columnas; c++) {
            TableColumn tc = tabla.getColumnModel().getColumn(c);
            // Both widths are set, because with auto-resize off the current width is what gets
            // painted, and the preferred width is what later layouts read.
            tc.setPreferredWidth(anchos[c]);
            tc.setWidth(anchos[c]);
        }
        tabla.revalidate();
    }

    /**
     * Splits the extra width evenly, giving the first columns one more pixel each for the
     * remainder. Example: 100 px over 3 columns gives 34, 33, 33.
     */
    private static void distribuirExtra(int[] anchos, int extra) {
        if (anchos == null || anchos.length == 0 || extra <= 0) {
            return;
        }
        int base = extra / anchos.length;
        int resto = extra % anchos.length;
        for (int i = 0; i < anchos.length; i++) {
            anchos[i] += base + (i < resto ? 1 : 0);
        }
    }

    /**
     * Deferred because when aplicar runs, the table may not yet sit inside a JScrollPane.
     */
    private static void programarInstalacionViewport(JTable tabla) {
        ejecutarDespues(() -> instalarEscuchaViewport(tabla));
    }

    private static void instalarEscuchaViewport(JTable tabla) {
        if (tabla == null || Boolean.TRUE.equals(tabla.getClientProperty(PROP_VIEWPORT_LISTENER))) {
            return;
        }
        // Without a viewport parent no flag is set, so a later call can still attach the listener.
        if (!(tabla.getParent() instanceof JViewport)) {
            return;
        }

        JViewport viewport = (JViewport) tabla.getParent();
        // Every resize of the viewport queues a check that widens columns to fill new space.
        viewport.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                ejecutarDespues(() -> expandirSiSobraEspacio(tabla));
            }
        });
        tabla.putClientProperty(PROP_VIEWPORT_LISTENER, Boolean.TRUE);
        // Checks right away too, in case the viewport is already wider than the columns.
        expandirSiSobraEspacio(tabla);
    }

    /**
     * Only widens columns and never narrows them. Gaps of 2 px or less are ignored. Example:
     * viewport 600 and column total 500 leave 97 px; over 4 columns that is 24 each, plus 1 for
     * the first.
     */
    private static void expandirSiSobraEspacio(JTable tabla) {
        if (tabla == null || tabla.getColumnCount() == 0) {
            return;
        }
        int viewport = anchoViewport(tabla);
        if (viewport <= 0) {
            return;
        }
        int suma = 0;
        for (int i = 0; i < tabla.getColumnCount(); i++) {
            suma += tabla.getColumnModel().getColumn(i).getWidth();
        }
        int extra = viewport - suma - 3;
        if (extra <= 2) {
            return;
        }
        int base = extra / tabla.getColumnCount();
        int resto = extra % tabla.getColumnCount();
        for (int i = 0; i < tabla.getColumnCount(); i++) {
            TableColumn tc = tabla.getColumnModel().getColumn(i);
            int nuevo = tc.getWidth() + base + (i < resto ? 1 : 0);
            tc.setPreferredWidth(nuevo);
            tc.setWidth(nuevo);
        }
        tabla.revalidate();
    }

    /**
     * Uses the viewport's visible extent when the parent is a JViewport; otherwise the larger of
     * the visible rectangle and the table width.
     */
    private static int anchoViewport(JTable tabla) {
        if (tabla == null) {
            return 0;
        }
        if (tabla.getParent() instanceof JViewport) {
            return ((JViewport) tabla.getParent()).getExtentSize().width;
        }
        int visible = tabla.getVisibleRect() == null ? 0 : tabla.getVisibleRect().width;
        return Math.max(visible, tabla.getWidth());
    }

    /**
     * Both branches put the task at the end of the event queue. Even on the event thread the task
     * is queued, so it runs after the current event rather than inside it.
     */
    private static void ejecutarDespues(Runnable tarea) {
        if (tarea == null) {
            return;
        }
        if (EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(tarea);
        } else {
            EventQueue.invokeLater(tarea);
        }
    }

    /* -----------------------------------------------------------------------------------------
     * Paleta dinámica compatible con el modo claro/oscuro de BELDELOR.
     * ----------------------------------------------------------------------------------------- */

    private static Paleta paletaActual(JTable tabla) {
        // The base colour falls back from Table.background to Panel.background, then to the
        // table's own background, then to white.
        Color base = UIManager.getColor("Table.background");
        if (base == null) {
            base = UIManager.getColor("Panel.background");
        }
        if (base == null && tabla != null) {
            base = tabla.getBackground();
        }
        if (base == null) {
            base = LIGHT_FILA_A;
        }
        Color texto = UIManager.getColor("Table.foreground");
        if (texto == null) {
            // Without a UIManager text colour, dark bases get light grey text and light bases get
            // LIGHT_TEXTO.
            texto = esOscuro(base) ? new Color(232, 235, 238) : LIGHT_TEXTO;
        }

        // Near-white bases, with luminance of at least 245, use the fixed light palette. Pure
        // white (255) takes this path, while a (242, 242, 242) base takes the derived light
        // palette below.
        if (!esOscuro(base) && luminancia(base) >= 245.0) {
            // Fondos casi blancos usan la paleta fija del modo claro.
            return new Paleta(LIGHT_FILA_A, LIGHT_FILA_B, LIGHT_SELECCION, new Color(174, 214, 247),
                    new Color(72, 145, 205), LIGHT_TEXTO, LIGHT_REJILLA, false);
        }

        // Dark bases lighten toward white and blue. Example: base (43, 43, 43) gives filaB (57,
        // 57, 57), since 43×0.935 + 255×0.065 ≈ 56.8.
        if (esOscuro(base)) {
            Color filaA = base;
            Color filaB = mezclar(base, Color.WHITE, 0.065);
            Color seleccion = mezclar(base, new Color(96, 178, 235), 0.36);
            Color seleccionCelda = mezclar(base, new Color(108, 190, 248), 0.56);
            Color bordeCelda = mezclar(base, new Color(118, 198, 255), 0.78);
            Color rejilla = mezclar(base, Color.WHITE, 0.14);
            return new Paleta(filaA, filaB, seleccion, seleccionCelda, bordeCelda, texto, rejilla, true);
        }

        // Light bases that are not near-white darken slightly toward black for stripes and grid,
        // and mix toward blue for selection.
        Color filaA = base;
        Color filaB = mezclar(base, Color.BLACK, 0.025);
        Color seleccion = mezclar(base, new Color(110, 184, 245), 0.30);
        Color seleccionCelda = mezclar(base, new Color(90, 174, 238), 0.48);
        Color bordeCelda = mezclar(base, new Color(47, 126, 194), 0.72);
        Color rejilla = mezclar(base, Color.BLACK, 0.08);
        return new Paleta(filaA, filaB, seleccion, seleccionCelda, bordeCelda, texto, rejilla, false);
    }

    /**
     * Blends each channel, alpha included, linearly, with the weight clamped to 0–1. Example: 240
     * mixed with black at 0.025 gives 234.
     */
    private static Color mezclar(Color a, Color b, double pesoB) {
        double p = Math.max(0.0, Math.min(1.0, pesoB));
        double q = 1.0 - p;
        return new Color(limitar((int) Math.round(a.getRed() * q + b.getRed() * p)),
                limitar((int) Math.round(a.getGreen() * q + b.getGreen() * p)),
                limitar((int) Math.round(a.getBlue() * q + b.getBlue() * p)),
                limitar((int) Math.round(a.getAlpha() * q + b.getAlpha() * p)));
    }

    /**
     * Keeps rounded channel values inside the 0–255 range that Color accepts.
     */
    private static int limitar(int valor) {
        return Math.max(0, Math.min(255, valor));
    }

    /**
     * Example: a mid-grey (128, 128, 128) has luminance 128 and is treated as dark.
     */
    private static boolean esOscuro(Color color) {
        // Umbral propio de luminancia: por debajo de 135 el fondo se trata como oscuro.
        return luminancia(color) < 135.0;
    }

    /**
     * Weighted sum of the gamma-encoded RGB values using the Rec. 709 coefficients, giving 0–255.
     * A null colour counts as 255, which is light.
     */
    private static double luminancia(Color color) {
        if (color == null) {
            return 255;
        }
        return 0.2126 * color.getRed() + 0.7152 * color.getGreen() + 0.0722 * color.getBlue();
    }

    /**
     * Immutable set of colours. A new one is built on every paletaActual call, so every painted
     * cell gets a fresh instance.
     */
    private static final class Paleta {

        private final Color filaA;

        private final Color filaB;

        private final Color seleccion;

        private final Color seleccionCelda;

        private final Color bordeCelda;

        private final Color texto;

        private final Color rejilla;

        /**
         * Always the same as texto; selected cells keep the normal text colour.
         */
        private final Color textoSeleccion;

        /**
         * Marks a dark palette; the renderer then swaps pure black foregrounds for the palette
         * text colour.
         */
        private final boolean oscura;

        private Paleta(Color filaA, Color filaB, Color seleccion, Color seleccionCelda, Color bordeCelda, Color texto,
                Color rejilla, boolean oscura) {
            this.filaA = filaA;
            this.filaB = filaB;
            this.seleccion = seleccion;
            this.seleccionCelda = seleccionCelda;
            this.bordeCelda = bordeCelda;
            this.texto = texto;
            this.rejilla = rejilla;
            this.textoSeleccion = texto;
            this.oscura = oscura;
        }
    }
}
