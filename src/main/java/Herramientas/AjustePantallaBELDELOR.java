/*
 * Keeps every showing JFrame and JDialog inside the usable area of its monitor. It lowers the
 * window's minimum size and bounds to fit, turns long option-pane messages into scrollable text,
 * and wraps content that no longer fits in a scroll pane. Each window's state lives in an Estado
 * stored as a client property on its root pane. Moves, resizes, activations and tab switches only
 * restart that state's single-shot timer, so a burst of events ends in one call to preparar.
 * preparar uses a flag to ignore calls that arrive while it is already working on the same window.
 * The static helpers dentroDe, crearDesplazamiento, desplazarDesdeArriba and confirmar can also be
 * called directly.
 */
package Herramientas;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.JTextComponent;

/**
 * Adapta cualquier ventana modal o secundaria del sistema a la pantalla donde se abre.
 *
 * No valida formularios ni modifica información: solo verifica dimensiones,
 * límites visibles y el área útil del monitor al momento de mostrarla.
 */
public final class AjustePantallaBELDELOR {

    /**
     * Client-property keys: the first holds each root pane's Estado. The other two mark tabbed
     * panes that already have a change listener and message scroll panes already built, so neither
     * is added twice.
     */
    private static final String ESTADO_VENTANA = "beldelor.ajustePantalla";
    private static final String PESTANA_OBSERVADA = "beldelor.pestanaObservada";
    private static final String MENSAJE_DESPLAZABLE = "beldelor.mensajeDesplazable";
    /**
     * Unit increment in pixels for both scroll bars of every pane made by crearDesplazamiento.
     */
    private static final int PASO_DESPLAZAMIENTO = 24;
    /**
     * Read and written only inside the synchronized instalar, so the listener is registered at
     * most once.
     */
    private static boolean instalado;

    private AjustePantallaBELDELOR() {
    }

    /**
     * Listens to component and window events from the whole toolkit. It does nothing when no
     * display is available.
     */
    public static synchronized void instalar() {
        if (instalado || GraphicsEnvironment.isHeadless()) {
            return;
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(
                AjustePantallaBELDELOR::procesarEvento,
                AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
        instalado = true;
    }

    private static void procesarEvento(AWTEvent evento) {
        // Ignores events whose source is not a window (components inside a window also fire
        // component events), windows other than JFrame or JDialog, and hidden windows.
        if (!(evento.getSource() instanceof Window ventana) || !esVentanaSwing(ventana) || !ventana.isShowing()) {
            return;
        }

        switch (evento.getID()) {
            // A move counts only when the usable area differs from the last one recorded, which
            // happens when the window reaches another monitor. Plain drags within the same screen
            // do not schedule anything.
            case ComponentEvent.COMPONENT_MOVED -> {
                if (!areaUtil(ventana).equals(estado(ventana).areaAnterior)) {
                    programar(ventana);
                }
            }
            case ComponentEvent.COMPONENT_RESIZED, WindowEvent.WINDOW_ACTIVATED -> programar(ventana);
            // Showing or opening a window adjusts it at once instead of through the timer, so it
            // first appears already inside the screen.
            case ComponentEvent.COMPONENT_SHOWN, WindowEvent.WINDOW_OPENED -> preparar(ventana);
            default -> {
            }
        }
    }

    private static boolean esVentanaSwing(Window ventana) {
        return ventana instanceof JFrame || ventana instanceof JDialog;
    }

    /**
     * Restarting the single-shot timer pushes the adjustment back until 120 ms pass with no new
     * request. Window events, tab changes and graphics-configuration changes all call this.
     */
    static void programar(Window ventana) {
        if (esVentanaSwing(ventana) && ventana.isShowing()) {
            estado(ventana).ajustePendiente.restart();
        }
    }

    /**
     * Creates the Estado on first use and reuses it afterwards. This matters because its
     * constructor adds a timer and a property listener to the window. The cast holds because every
     * caller first checks that the window is a JFrame or JDialog.
     */
    private static Estado estado(Window ventana) {
        JRootPane raiz = ((RootPaneContainer) ventana).getRootPane();
        Estado estado = (Estado) raiz.getClientProperty(ESTADO_VENTANA);
        if (estado == null) {
            estado = new Estado(ventana);
            raiz.putClientProperty(ESTADO_VENTANA, estado);
        }
        return estado;
    }

    /** Garantiza que el título, los botones y el marco queden visibles en el área utilizable. */
    public static void preparar(Window ventana) {
        if (!esVentanaSwing(ventana) || GraphicsEnvironment.isHeadless()) {
            return;
        }

        Estado estado = estado(ventana);
        // Ignores a call that arrives while this window is already being adjusted. The finally
        // block clears the flag even if a step throws.
        if (estado.ajustando) {
            return;
        }

        estado.ajustando = true;
        try {
            RootPaneContainer raiz = (RootPaneContainer) ventana;
            Rectangle area = areaUtil(ventana);
            // Stored so procesarEvento can tell later whether a move changed the usable area.
            estado.areaAnterior = area;
            Rectangle solicitada = ventana.getBounds();
            // Read before the bounds are limited, because afterwards they never exceed the area.
            // An oversized request therefore still forces the message adaptation below, even when
            // the content's minimum fits.
            boolean excediaArea = solicitada.width > area.width || solicitada.height > area.height;
            // The minimum size is lowered first, so the window's own minimum cannot push the
            // bounds set in ajustarLimites back above the area.
            limitarMinimo(ventana, estado, area);
            ajustarLimites(ventana, ventana.getBounds(), area);
            ventana.validate();

            Container contenido = raiz.getContentPane();
            // If an earlier call already put our scroll pane in as the content pane, the original
            // content inside it is measured. If the content pane has been replaced since, the old
            // wrapper is dropped.
            if (estado.vista != null && contenido == estado.desplazamiento) {
                contenido = estado.vista.contenido;
            } else {
                estado.vista = null;
                estado.desplazamiento = null;
            }

            Dimension disponible = raiz.getContentPane().getSize();
            // A zero width or height means the content pane has not been laid out yet, so nothing
            // can be measured.
            if (disponible.width <= 0 || disponible.height <= 0) {
                return;
            }

            JOptionPane opcion = panelOpciones(contenido);
            // Only option-pane dialogs get their message reduced, and only when the window had to
            // be shrunk or the content's minimum no longer fits.
            if (opcion != null && (excediaArea || excede(contenido.getMinimumSize(), disponible))) {
                Dimension preferido = adaptarMensaje(opcion, disponible);
                if (preferido != null) {
                    // Window size minus content-pane size gives the frame's thickness, and adding
                    // it back turns the pane's preferred size into window bounds. Example: a
                    // 520x300 window with a 500x260 content pane has a 20x40 frame, so a 400x200
                    // preferred pane gives 420x240 before the area limit is applied.
                    int marcoAncho = Math.max(0, ventana.getWidth() - disponible.width);
                    int marcoAlto = Math.max(0, ventana.getHeight() - disponible.height);
                    Rectangle actual = ventana.getBounds();
                    Rectangle nueva = new Rectangle(actual.x, actual.y,
                            preferido.width + marcoAncho,
                            preferido.height + marcoAlto);
                    ajustarLimites(ventana, nueva, area);
                }
                ventana.validate();
                // Read again because the resize changed the content pane, and the next check
                // compares against its new size.
                disponible = raiz.getContentPane().getSize();
            }

            Dimension necesario = minimoVisible(contenido);
            // The content is wrapped in a scroll pane only once, and only if it does not fit;
            // content that is already a scroll pane scrolls by itself. Later calls only update the
            // wrapper's minimum, so the scroll extent follows tab changes.
            if (estado.vista == null && excede(necesario, disponible) && !(contenido instanceof JScrollPane)) {
                estado.vista = new VistaDesplazable(contenido, BorderLayout.CENTER, necesario);
                estado.desplazamiento = crearDesplazamiento();
                estado.desplazamiento.setViewportView(estado.vista);
                raiz.setContentPane(estado.desplazamiento);
                ventana.validate();
            } else if (estado.vista != null) {
                estado.vista.actualizarMinimo(necesario);
            }
        } finally {
            estado.ajustando = false;
        }
    }

    /**
     * Keeps the application's declared minimum apart from the reduced one set here. A current
     * minimum equal to minimoAplicado is this code's own value and is ignored. Any other value,
     * including none, is taken as newly declared. Each axis is then capped by the area: a declared
     * 1200x900 on a 1366x728 area becomes 1200x728, and the full 1200x900 returns on a larger
     * monitor.
     */
    private static void limitarMinimo(Window ventana, Estado estado, Rectangle area) {
        Dimension actual = ventana.isMinimumSizeSet() ? ventana.getMinimumSize() : null;
        if (!Objects.equals(actual, estado.minimoAplicado)) {
            estado.minimoDeclarado = actual;
        }
        if (estado.minimoDeclarado != null) {
            Dimension minimo = new Dimension(Math.min(estado.minimoDeclarado.width, area.width),
                    Math.min(estado.minimoDeclarado.height, area.height));
            if (!minimo.equals(actual)) {
                ventana.setMinimumSize(minimo);
            }
            estado.minimoAplicado = minimo;
        } else {
            estado.minimoAplicado = null;
        }
    }

    private static void ajustarLimites(Window ventana, Rectangle solicitada, Rectangle area) {
        // Frames that are maximized or iconified are not moved or resized.
        if (ventana instanceof Frame marco && marco.getExtendedState() != Frame.NORMAL) {
            return;
        }
        Rectangle destino = dentroDe(solicitada, area);
        if (!destino.equals(ventana.getBounds())) {
            ventana.setBounds(destino);
        }
    }

    /** Área útil del monitor, descontando barras y márgenes del sistema. */
    public static Rectangle areaUtil(Component referencia) {
        // Without a graphics configuration, the usable bounds come from the local environment,
        // which already leaves out system bars.
        GraphicsConfiguration configuracion = referencia.getGraphicsConfiguration();
        if (configuracion == null) {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        return descontarMargenes(configuracion.getBounds(),
                Toolkit.getDefaultToolkit().getScreenInsets(configuracion));
    }

    /**
     * Removes the insets on each side. Width and height are at least 1, so the area is never empty
     * or negative. Example: a 1920x1080 monitor at (0,0) with a 40-pixel bottom inset gives
     * (0,0,1920,1040).
     */
    static Rectangle descontarMargenes(Rectangle monitor, Insets margenes) {
        return new Rectangle(monitor.x + margenes.left, monitor.y + margenes.top,
                Math.max(1, monitor.width - margenes.left - margenes.right),
                Math.max(1, monitor.height - margenes.top - margenes.bottom));
    }

    /** Reduce el tamaño solo cuando excede el área y desplaza la ubicación lo mínimo para quedar dentro. */
    public static Rectangle dentroDe(Rectangle solicitada, Rectangle area) {
        // The size is kept between 1 and the area's size. The position then moves just enough for
        // the right and bottom edges to stay inside, and the area's origin wins on conflict.
        // Example: area (0,0,1920,1040) and request (1700,100,600,500) keep the width at 600, and
        // x becomes max(0, min(1700, 1320)) = 1320, so the window slides left without shrinking.
        int ancho = Math.min(Math.max(1, solicitada.width), area.width);
        int alto = Math.min(Math.max(1, solicitada.height), area.height);
        int x = Math.max(area.x, Math.min(solicitada.x, area.x + area.width - ancho));
        int y = Math.max(area.y, Math.min(solicitada.y, area.y + area.height - alto));
        return new Rectangle(x, y, ancho, alto);
    }

    private static boolean excede(Dimension necesario, Dimension disponible) {
        return necesario.width > disponible.width || necesario.height > disponible.height;
    }

    /** Crea un desplazamiento sin borde y con un paso de avance uniforme en ambos ejes. */
    public static JScrollPane crearDesplazamiento() {
        JScrollPane scroll = new JScrollPane();
        // With no border, wrapped content shows no extra frame around it.
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(PASO_DESPLAZAMIENTO);
        scroll.getHorizontalScrollBar().setUnitIncrement(PASO_DESPLAZAMIENTO);
        return scroll;
    }

    /** Crea un panel de paso cuyo tamaño preferido es su tamaño mínimo. */
    public static JPanel crearPasoDesplazable() {
        // Because it reports its minimum as its preferred size, layouts and scroll panes size the
        // panel at its smallest acceptable size.
        return new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                return getMinimumSize();
            }
        };
    }

    /** Envuelve contenido existente en un desplazamiento que mantiene su contenido alineado arriba. */
    public static JScrollPane desplazarDesdeArriba(JPanel contenido) {
        JScrollPane scroll = crearDesplazamiento();
        // NORTH makes the wrapper use the content's preferred height, so short content stays at
        // the top. The empty extra minimum leaves the sizing to the content alone.
        scroll.setViewportView(new VistaDesplazable(contenido, BorderLayout.NORTH, new Dimension()));
        return scroll;
    }

    /** Muestra un diálogo de confirmación ajustado a la pantalla y devuelve la opción elegida o CLOSED_OPTION. */
    public static int confirmar(Component padre, Object mensaje, String titulo, int opciones, int tipo) {
        // The JOptionPane constructor takes the message type before the option type, which is why
        // tipo comes first.
        JOptionPane panel = new JOptionPane(mensaje, tipo, opciones);
        if (padre != null) {
            panel.setComponentOrientation(padre.getComponentOrientation());
        }
        JDialog dialogo = panel.createDialog(padre, titulo);
        try {
            // Adjusted before setVisible, because on a modal dialog that call blocks until the
            // dialog closes.
            preparar(dialogo);
            panel.selectInitialValue();
            dialogo.setVisible(true);
            // A button press stores an Integer. Anything else, such as the value left after
            // closing the window, is reported as CLOSED_OPTION.
            return panel.getValue() instanceof Integer seleccion ? seleccion : JOptionPane.CLOSED_OPTION;
        } finally {
            // Disposing in finally frees the dialog even if showing it throws.
            dialogo.dispose();
        }
    }

    /**
     * Accepts the option pane either as the content pane itself or as its only child, which is
     * where createDialog places it.
     */
    private static JOptionPane panelOpciones(Container contenido) {
        if (contenido instanceof JOptionPane panel) {
            return panel;
        }
        if (contenido.getComponentCount() == 1 && contenido.getComponent(0) instanceof JOptionPane panelHijo) {
            return panelHijo;
        }
        return null;
    }

    /**
     * Evita que un mensaje largo aumente sin control el tamaño del diálogo.
     *
     * El texto se muestra en un área desplazable con la fuente y el color del panel.
     * Devuelve el nuevo tamaño preferido del panel, o null si no se recalculó.
     */
    static Dimension adaptarMensaje(JOptionPane panel, Dimension disponible) {
        // Works only when the pane uses BoxLayout and has at least two children, the first being
        // the message area. Any other structure is left unchanged and null is returned.
        if (!(panel.getLayout() instanceof BoxLayout) || panel.getComponentCount() < 2) {
            return null;
        }
        Component cuerpo = panel.getComponent(0);
        // The marker property recognizes a message area already wrapped by an earlier call, so
        // calling this twice changes nothing.
        if (cuerpo instanceof JScrollPane scroll
                && Boolean.TRUE.equals(scroll.getClientProperty(MENSAJE_DESPLAZABLE))) {
            return null;
        }

        // The focus owner is saved before children are removed and re-added, which can lose focus,
        // so it can be restored afterwards.
        Component foco = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        Dimension preferido = null;
        // A non-empty String message on a pane without an input field is replaced by read-only
        // text sized to the screen. setMessage rebuilds the pane's children, so cuerpo is read
        // again afterwards.
        if (panel.getMessage() instanceof String texto
                && !panel.getWantsInput() && !texto.isEmpty()) {
            panel.setMessage(crearTextoDesplazable(texto, panel, disponible));
            preferido = panel.getPreferredSize();
            cuerpo = panel.getComponent(0);
        }
        // Whatever fills the message slot, rebuilt or original, goes into a marked scroll pane at
        // index 0. The message then scrolls instead of enlarging the dialog.
        if (cuerpo instanceof Container contenedor) {
            panel.remove(cuerpo);
            JScrollPane scrollMensaje = crearDesplazamiento();
            scrollMensaje.putClientProperty(MENSAJE_DESPLAZABLE, Boolean.TRUE);
            scrollMensaje.setViewportView(new VistaDesplazable(contenedor, BorderLayout.CENTER, new Dimension()));
            panel.add(scrollMensaje, 0);
        }
        // After a rebuild, focus goes back to the pane's initial value. Otherwise it returns to
        // the earlier owner if that was inside the pane.
        if (preferido != null) {
            panel.selectInitialValue();
        } else if (foco != null && SwingUtilities.isDescendingFrom(foco, panel)) {
            foco.requestFocusInWindow();
        }
        return preferido;
    }

    private static JScrollPane crearTextoDesplazable(String mensaje, JOptionPane panel, Dimension disponible) {
        // Strings that Swing's HTML check accepts go into an editor pane; all others go into a
        // word-wrapping text area.
        JTextComponent texto = BasicHTML.isHTMLString(mensaje) ? new JEditorPane() : new JTextArea(mensaje);
        if (texto instanceof JEditorPane html) {
            // With display properties honored, the editor pane uses the font and color set below
            // instead of its HTML defaults.
            html.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            html.setContentType("text/html");
            html.setText(mensaje);
        } else {
            JTextArea plano = (JTextArea) texto;
            plano.setLineWrap(true);
            plano.setWrapStyleWord(true);
        }
        texto.setEditable(false);
        texto.setFont(panel.getFont());
        texto.setForeground(panel.getForeground());
        texto.setOpaque(false);
        texto.setCaretPosition(0);

        // The width is the available width minus 100, at most 700 and at least 1. The text is laid
        // out 24 pixels narrower with unlimited height, so its preferred height is the wrapped
        // height. The scroll pane is that height plus 8, at most the available height minus 100.
        // Example: 1000x600 available gives width 700, and text 900 tall gives height min(908,
        // 500) = 500.
        int ancho = Math.max(1, Math.min(700, disponible.width - 100));
        texto.setSize(Math.max(1, ancho - 24), Short.MAX_VALUE);
        int alto = Math.max(1, Math.min(texto.getPreferredSize().height + 8, disponible.height - 100));
        JScrollPane scroll = crearDesplazamiento();
        scroll.setPreferredSize(new Dimension(ancho, alto));
        scroll.setViewportView(texto);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        return scroll;
    }


    /**
     * Starts from the content's minimum size, then grows it so the selected tab of each visible
     * tabbed pane has room for its own minimum.
     */
    static Dimension minimoVisible(Container contenido) {
        Dimension necesario = new Dimension(contenido.getMinimumSize());
        medirPestanas(contenido, contenido, necesario);
        return necesario;
    }

    private static void medirPestanas(Container raiz, Component componente, Dimension necesario) {
        // Hidden components and scroll panes are skipped; nothing below them is measured.
        if (!componente.isVisible() || componente instanceof JScrollPane) {
            return;
        }
        if (componente instanceof JTabbedPane pestañas) {
            // Each tabbed pane gets a single change listener, marked by a client property, that
            // schedules an adjustment when the selected tab changes.
            if (!Boolean.TRUE.equals(pestañas.getClientProperty(PESTANA_OBSERVADA))) {
                pestañas.putClientProperty(PESTANA_OBSERVADA, Boolean.TRUE);
                pestañas.addChangeListener(e -> programar(SwingUtilities.getWindowAncestor(pestañas)));
            }
            Component activa = pestañas.getSelectedComponent();
            // Only a tab that has been laid out can be placed. Its needed size is its offset in
            // root coordinates, plus its minimum, plus the space to its right or below it inside
            // the root. Example: a tab at x=10 and 300 wide, in a 400-wide root, with a 500
            // minimum needs 10 + 500 + 90 = 600.
            if (activa != null && activa.getWidth() > 0 && activa.getHeight() > 0) {
                Rectangle ubicacion = SwingUtilities.convertRectangle(activa.getParent(), activa.getBounds(), raiz);
                Dimension minimo = activa.getMinimumSize();
                necesario.width = Math.max(necesario.width,
                        ubicacion.x + minimo.width + Math.max(0, raiz.getWidth() - ubicacion.x - ubicacion.width));
                necesario.height = Math.max(necesario.height,
                        ubicacion.y + minimo.height + Math.max(0, raiz.getHeight() - ubicacion.y - ubicacion.height));
                // Continues into the selected tab only; other tabs are not measured.
                medirPestanas(raiz, activa, necesario);
            }
            return;
        }
        if (componente instanceof Container panel) {
            for (Component hijo : panel.getComponents()) {
                medirPestanas(raiz, hijo, necesario);
            }
        }
    }

    /** Envuelve el contenido y reporta como tamaño preferido al menos su mínimo, para desplazarlo si no cabe. */
    private static final class VistaDesplazable extends JPanel {
        private final Container contenido;
        private final boolean alineadoArriba;
        /**
         * Extra lower bound from minimoVisible, replaced through actualizarMinimo.
         */
        private Dimension minimo;

        private VistaDesplazable(Container contenido, String posicion, Dimension minimo) {
            super(new BorderLayout());
            this.contenido = contenido;
            this.alineadoArriba = BorderLayout.NORTH.equals(posicion);
            this.minimo = minimo;
            setOpaque(false);
            add(contenido, posicion);
        }

        @Override
        public Dimension getPreferredSize() {
            // The width is never below the content's minimum, so the viewport scrolls instead of
            // squeezing the content. The height uses the preferred height only when aligned to the
            // top.
            Dimension base = contenido.getMinimumSize();
            int alto = alineadoArriba ? contenido.getPreferredSize().height : base.height;
            return new Dimension(Math.max(base.width, minimo.width), Math.max(alto, minimo.height));
        }

        private void actualizarMinimo(Dimension nuevo) {
            // Revalidates only on a real change, so the scroll pane reads the new preferred size.
            if (!minimo.equals(nuevo)) {
                minimo = nuevo;
                revalidate();
            }
        }
    }

    /**
     * State for one window: the last usable area, the declared and applied minimums, the installed
     * wrapper and scroll pane, and the flag that blocks nested calls.
     */
    private static final class Estado {
        private final Timer ajustePendiente;
        private Rectangle areaAnterior;
        private Dimension minimoDeclarado;
        private Dimension minimoAplicado;
        private VistaDesplazable vista;
        private JScrollPane desplazamiento;
        private boolean ajustando;

        private Estado(Window ventana) {
            // Runs 120 ms after the last restart. It checks again that the window is showing,
            // since it may have been hidden while waiting.
            ajustePendiente = new Timer(120, e -> {
                if (ventana.isShowing()) {
                    preparar(ventana);
                }
            });
            ajustePendiente.setRepeats(false);
            // A move to another screen changes the graphics configuration. invokeLater queues the
            // restart on the event dispatch thread.
            ventana.addPropertyChangeListener("graphicsConfiguration", evento ->
                    SwingUtilities.invokeLater(() -> programar(ventana)));
        }
    }
}
