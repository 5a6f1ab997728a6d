/*
 * Shows the events visible during map playback in a non-modal dialog and forwards operator actions
 * to an Acciones callback. The owner calls actualizar with the playback state and the visible
 * contexts. Each event is then wrapped, sorted with the event at the current moment first and then
 * by newest start, renumbered, and loaded into the list while the selected event is kept by id.
 * Row selection, the context menu, double-click and the buttons call the matching Acciones
 * methods. A user close notifies monitorCerradoPorUsuario unless ocultarProgramaticamente is the
 * one hiding the dialog.
 */
package Vista_Previa.view;

import Herramientas.AjustePantallaBELDELOR;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.model.EstadoTemporalMapa;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Ventana flotante para inspeccionar los eventos visibles durante la reproducción cronológica del mapa.
 * La misma muestra los eventos actualmente visibles y puede ubicarse sobre
 * el panel derecho (lo toma como referencia) de Vista Previa.
 */
public final class MonitorReproduccionMapa extends JDialog {

    /**
     * Acciones contextuales disponibles para el operador.
     */
    public interface Acciones {
        void seleccionarEvento(Integer idEvento);

        void mostrarDetalles(Integer idEvento);

        void verEnListado(Integer idEvento);

        void verEnAreaPrincipal(Integer idEvento);

        void parar();

        void restablecer();

        void reiniciar();

        void monitorCerradoPorUsuario();
    }

    /**
     * May be null. Every callback site checks it first, and the dialog then only displays events.
     */
    private final Acciones acciones;
    private final DefaultListModel<ComunicacionMonitor> modelo = new DefaultListModel<ComunicacionMonitor>();
    private final JList<ComunicacionMonitor> lista = new JList<ComunicacionMonitor>(modelo);
    private final JButton btnParar = new JButton("PARAR");
    private final JButton btnRestablecer = new JButton("RESTABLECER");
    private final JButton btnReiniciar = new JButton("REINICIAR");
    private final JButton btnCerrar = new JButton("CERRAR");
    /**
     * True only while ocultarProgramaticamente runs. cerrarPorUsuario reads it to skip the
     * user-close callback.
     */
    private boolean cierreProgramatico;

    public MonitorReproduccionMapa(Window propietario, Acciones acciones) {
        super(propietario, "MONITOR DE REPRODUCCIÓN");
        // Non-modal, so the owner window keeps receiving input while the monitor is open.
        setModal(false);
        this.acciones = acciones;
        construirInterfaz();
        instalarEventos();
        // A title-bar close is handled by the window listener installed in instalarEventos. That
        // listener routes it through cerrarPorUsuario instead of letting the dialog hide or
        // dispose itself.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(380, 430));
        setSize(new Dimension(430, 650));
    }

    /**
     * Rebuilds the whole list from visibles. A null estado leaves the list untouched.
     */
    public void actualizar(EstadoTemporalMapa estado, String velocidad, boolean reproduciendo, List<ContextoEventoKMZ> visibles) {
        if (estado == null) 
        {
            return;
        }
        LocalDateTime momento = estado.getMomentoActual();
        // The selected id is read before modelo.clear, which drops the selection. This lets
        // restaurarSeleccion pick the same event again in the new list.
        Integer idSeleccionado = obtenerIdEventoSeleccionado();
        List<ComunicacionMonitor> comunicaciones = construirComunicaciones(visibles, momento);
        modelo.clear();
        int numero = 1;
        for(ComunicacionMonitor comunicacion : comunicaciones) 
        {
            // Numbers follow the sorted order starting at 1, so they are positions in the monitor,
            // not event ids. construirDetalle prints them as "COMUNICACIÓN n".
            comunicacion.numeroVisual = numero++;
            modelo.addElement(comunicacion);
        }
        // Restoring the selection fires the list selection listener. As a result,
        // seleccionarEvento is called again for that id on every update while a row stays
        // selected.
        restaurarSeleccion(idSeleccionado);
        // PARAR is enabled only while playback is running.
        btnParar.setEnabled(reproduciendo);
    }

    /**
     * Places the dialog above the given panel with the right edges aligned. If the panel is null
     * or not showing, or reading its screen position throws, the dialog is centered on the owner
     * instead.
     */
    public void ubicarSobrePanelDerecho(Component panelHerramientas) {
        if (panelHerramientas == null || !panelHerramientas.isShowing())
        {
            setLocationRelativeTo(getOwner());
            return;
        }

        try 
        {
            Point punto = panelHerramientas.getLocationOnScreen();
            int anchoReferencia = Math.max(320, panelHerramientas.getWidth());
            // Width is the panel width plus 70, clamped to 380..460. For example, a 300 px panel
            // is raised to 320, giving 390.
            int ancho = Math.max(380, Math.min(460, anchoReferencia + 70));
            Rectangle pantalla = AjustePantallaBELDELOR.areaUtil(panelHerramientas);
            // Height is the usable screen height minus 120, clamped to 480..690 and never above
            // the screen height. For example, a 1000 px area gives 690.
            int alto = Math.min(pantalla.height, Math.max(480, Math.min(690, pantalla.height - 120)));
            // Aligns the right edges: with a 390 px dialog over a 300 px panel, x falls 90 px left
            // of the panel.
            int x = punto.x + panelHerramientas.getWidth() - ancho;
            // Sits 8 px above the panel, but never higher than 45 px below the top of the usable
            // area.
            int y = Math.max(pantalla.y + 45, punto.y - alto - 8);
            // The bounds are passed together with the usable area to
            // AjustePantallaBELDELOR.dentroDe before being applied.
            setBounds(AjustePantallaBELDELOR.dentroDe(new Rectangle(x, y, ancho, alto), pantalla));
        }
        catch(Exception ex) 
        {
            setLocationRelativeTo(getOwner());
        }
    }

    public void mostrarMonitor() {
        if(!isVisible()) 
        {
            // AjustePantallaBELDELOR.preparar runs only when a hidden dialog is shown. toFront
            // runs on every call, so an already visible monitor is raised again.
            AjustePantallaBELDELOR.preparar(this);
            setVisible(true);
        }
        toFront();
    }

    public void ocultarProgramaticamente() {
        // The flag is cleared in finally, so a failure while hiding cannot leave later user closes
        // silenced.
        cierreProgramatico = true;
        try 
        {
            setVisible(false);
        }
        finally 
        {
            cierreProgramatico = false;
        }
    }

    private void construirInterfaz() {
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lista.setCellRenderer(new RenderComunicacion());
        // -1 means no fixed size. The list then asks the renderer for each cell's size, so rows
        // can have different heights.
        lista.setFixedCellHeight(-1);
        lista.setFixedCellWidth(-1);
        JScrollPane scroll = new JScrollPane(lista);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Horizontal scrolling is off because the renderer wraps text to the list width.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(28);

        JPanel botones = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));
        botones.add(btnParar);
        botones.add(btnRestablecer);
        botones.add(btnReiniciar);
        botones.add(btnCerrar);

        btnParar.setToolTipText("Pausar la reproducción en el momento actual.");
        btnRestablecer.setToolTipText("Volver al primer momento y quedar pausado.");
        btnReiniciar.setToolTipText("Volver al primer momento y comenzar nuevamente.");
        btnCerrar.setToolTipText("Cerrar el monitor. La reproducción puede continuar.");

        setLayout(new BorderLayout(0, 4));
        add(scroll, BorderLayout.CENTER);
        add(botones, BorderLayout.SOUTH);
    }

    private void instalarEventos() {
        // Adjusting events during a drag are ignored. Ids that are null or not positive never
        // reach seleccionarEvento.
        lista.addListSelectionListener(e -> { if (e.getValueIsAdjusting() || acciones == null) return; Integer id = obtenerIdEventoSeleccionado(); if (id != null && id > 0) acciones.seleccionarEvento(id); });
        final JPopupMenu menu = new JPopupMenu();
        JMenuItem detalles = new JMenuItem("Detalles del evento");
        JMenuItem verListado = new JMenuItem("Ver en Listado de Mapa");
        JMenuItem verPrincipal = new JMenuItem("Ver en Área Principal");
        // Codes 0, 1 and 2 are mapped by ejecutarSobreSeleccion to mostrarDetalles, verEnListado
        // and verEnAreaPrincipal.
        detalles.addActionListener(e -> ejecutarSobreSeleccion(0));
        verListado.addActionListener(e -> ejecutarSobreSeleccion(1));
        verPrincipal.addActionListener(e -> ejecutarSobreSeleccion(2));
        menu.add(detalles);
        menu.add(verListado);
        menu.add(verPrincipal);
        lista.addMouseListener(new MouseAdapter() {
            private void seleccionar(MouseEvent e) {
                int indice = lista.locationToIndex(e.getPoint());
                // A negative index, as on an empty list, leaves the current selection unchanged.
                if(indice >= 0) 
                {
                    lista.setSelectedIndex(indice);
                }
            }

            private void popup(MouseEvent e) {
                // The popup trigger is checked on both press and release because the platform
                // decides which of the two carries it.
                if (!e.isPopupTrigger()) 
                {
                   return; 
                }
                // The row under the pointer is selected first, so the menu actions act on the
                // right-clicked row. The menu appears only if some row ends up selected.
                seleccionar(e);
                if (lista.getSelectedIndex() >= 0) 
                {
                    menu.show(lista, e.getX(), e.getY());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) { popup(e); }

            @Override
            public void mouseReleased(MouseEvent e) { popup(e); }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double-click selects the clicked row and opens its details, the same as
                // the first menu item.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) 
                {
                    seleccionar(e);
                    ejecutarSobreSeleccion(0);
                }
            }
        });

        btnParar.addActionListener(e -> { if (acciones != null) acciones.parar(); });
        btnRestablecer.addActionListener(e -> { if (acciones != null) acciones.restablecer(); });
        btnReiniciar.addActionListener(e -> { if (acciones != null) acciones.reiniciar(); });
        btnCerrar.addActionListener(e -> cerrarPorUsuario());
        // With DO_NOTHING_ON_CLOSE, title-bar closes arrive here and take the same path as the
        // CERRAR button.
        addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { cerrarPorUsuario(); } });
    }

    /**
     * Hides without disposing, so mostrarMonitor can show the same dialog again later.
     */
    private void cerrarPorUsuario() {
        setVisible(false);
        if (!cierreProgramatico && acciones != null) 
        {
            acciones.monitorCerradoPorUsuario();
        }
    }

    /**
     * Does nothing for an unknown code, a missing selection, or an id that is null or not
     * positive.
     */
    private void ejecutarSobreSeleccion(int accion) {
        if (acciones == null)  return;
        Integer id = obtenerIdEventoSeleccionado();
        if(id == null || id <= 0)
        {
            return;
        }
        if(accion == 0) 
        {
            acciones.mostrarDetalles(id);
        }
        else if(accion == 1) 
        {
            acciones.verEnListado(id);
        }
        else if(accion == 2) 
        {
            acciones.verEnAreaPrincipal(id);
        }
    }

    /**
     * Skips null entries and entries without an event. A null list yields an empty result.
     */
    private List<ComunicacionMonitor> construirComunicaciones(List<ContextoEventoKMZ> contextos, LocalDateTime momento) 
    {
        List<ComunicacionMonitor> resultado = new ArrayList<ComunicacionMonitor>();
        if(contextos == null) 
        {
            return resultado;
        }
        
        for(ContextoEventoKMZ contexto : contextos) 
        {
            if(contexto == null || contexto.getEvento() == null)
            {
                continue;
            }
            EventoCelda evento = contexto.getEvento();
            LocalDateTime fecha = ControladorTemporalMapa.parsearFechaHora(evento.getInicio());
            // A row is current only when its start equals the playback moment exactly and both
            // values are non-null. A null fecha is never current and sorts after dated rows.
            boolean actual = fecha != null && momento != null && fecha.isEqual(momento);
            resultado.add(new ComunicacionMonitor(evento, contexto, fecha, actual));
        }
        
        // Reversing Boolean's false-before-true order puts current rows first. Next come rows with
        // the newest start, with undated rows last, then rows ordered by clave text. For example,
        // with the moment at 10:00, starts of 10:05, none and 10:00 end up as 10:00, 10:05, none.
        resultado.sort(Comparator.comparing(ComunicacionMonitor::isActual).reversed()
                .thenComparing(ComunicacionMonitor::getFecha, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(ComunicacionMonitor::getClave));
        return resultado;
    }

    private Integer obtenerIdEventoSeleccionado() {
        ComunicacionMonitor valor = lista.getSelectedValue();
        // Returns the event's id, which can itself be null.
        return valor == null ? null : valor.evento.getIdEvento();
    }

    private void restaurarSeleccion(Integer idEvento) {
        // A null or non-positive id clears the selection. These are the same ids that the
        // selection listener ignores.
        if(idEvento == null || idEvento <= 0) 
        {
            lista.clearSelection();
            return;
        }
        // The first row with an equal id wins. If the event is no longer visible, the selection is
        // cleared.
        for(int i = 0; i < modelo.size(); i++) {
            ComunicacionMonitor valor = modelo.get(i);
            if(idEvento.equals(valor.evento.getIdEvento())) 
            {
                lista.setSelectedIndex(i);
                lista.ensureIndexIsVisible(i);
                return;
            }
        }
        lista.clearSelection();
    }

    /**
     * Trims the text and returns the fallback for null or blank input, e.g. "  " with "(sin
     * informar)" gives "(sin informar)". A null fallback becomes "".
     */
    private static String textoSeguro(String valor, String fallback) 
    {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? (fallback == null ? "" : fallback) : limpio;
    }

    /**
     * Pairs an event with its context, parsed start and current flag. numeroVisual is the only
     * mutable field and is set by actualizar after sorting.
     */
    private static final class ComunicacionMonitor {
        private final EventoCelda evento;
        private final ContextoEventoKMZ contexto;
        private final LocalDateTime fecha;
        private final boolean actual;
        private int numeroVisual;

        private ComunicacionMonitor(EventoCelda evento, ContextoEventoKMZ contexto, LocalDateTime fecha, boolean actual) 
        {
            this.evento = evento;
            this.contexto = contexto;
            this.fecha = fecha;
            this.actual = actual;
        }

        private boolean isActual() 
        {
            return actual;
        }

        private LocalDateTime getFecha() 
        {
            return fecha;
        }

        private String getClave() 
        {
            // Final sort key, compared as text, so "10|…" sorts before "9|…". A null id becomes
            // "SIN_ID".
            return (evento.getIdEvento() == null ? "SIN_ID" : evento.getIdEvento().toString()) + "|" + textoSeguro(evento.getInicio(), "");
        }

        private String construirDetalle() 
        {
            // contexto is non-null here because construirComunicaciones skips null contexts.
            String contextoVisual = contexto.getDescripcionAbonado();
            if(contextoVisual == null || contextoVisual.trim().isEmpty()) 
            {
                // A blank subscriber description falls back to SIN ASIGNAR or GENERAL, depending
                // on isSinAsignar.
                contextoVisual = contexto.isSinAsignar() ? "SIN ASIGNAR" : "GENERAL";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("COMUNICACIÓN ").append(numeroVisual);
            if(actual) 
            {
                sb.append(" (ACTUAL)");
            }
            
            sb.append("\n\n");
            sb.append("IDENTIDAD\n");
            sb.append("----------------------------------------\n");
            sb.append("ORD.: ").append(evento.getOrden() == null ? "(sin informar)" : evento.getOrden()).append("\n");
            sb.append("Contexto / Abonado:\n");
            sb.append(textoSeguro(contextoVisual, "(sin informar)"));
            sb.append("\n\n");
            sb.append("COMUNICACIÓN\n");
            sb.append("----------------------------------------\n");
            sb.append("Origen: ").append(textoSeguro(evento.getOrigen(), "(sin informar)")).append("\n");
            sb.append("Destino: ").append(textoSeguro(evento.getDestino(), "(sin informar)")).append("\n");
            sb.append("Inicio: ").append(textoSeguro(evento.getInicio(), "(sin informar)")).append("\n");
            sb.append("Fin: ").append(textoSeguro(evento.getFin(), "(sin informar)")).append("\n\n");
            sb.append("CELDA / UBICACIÓN\n");
            sb.append("----------------------------------------\n");
            sb.append("ID Celda: ").append(textoSeguro(evento.getIdCelda(), "(sin informar)")).append("\n");
            sb.append("Calle: ").append(textoSeguro(evento.getCalle(), "(sin informar)")).append("\n");
            sb.append("Nro.: ").append(textoSeguro(evento.getNro(), "(sin informar)")).append("\n");
            sb.append("Localidad: ").append(textoSeguro(evento.getLocalidad(), "(sin informar)")).append("\n");
            sb.append("Provincia: ").append(textoSeguro(evento.getProvincia(), "(sin informar)")).append("\n");
            sb.append("Latitud: ").append(textoSeguro(evento.getLatitud(), "(sin informar)")).append("\n");
            sb.append("Longitud: ").append(textoSeguro(evento.getLongitud(), "(sin informar)"));
            return sb.toString();
        }
    }

    /**
     * One panel and one text area are reused for every cell. Each call overwrites the text,
     * colors, border and preferred size, so nothing carries over from the previous row.
     */
    private static final class RenderComunicacion extends DefaultListCellRenderer 
    {
        private final JPanel panel = new JPanel(new BorderLayout());
        private final JTextArea texto = new JTextArea();

        private RenderComunicacion() 
        {
            texto.setEditable(false);
            texto.setLineWrap(true);
            texto.setWrapStyleWord(true);
            texto.setOpaque(false);
            texto.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            texto.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            panel.add(texto, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Values that are not rows render as an empty block.
            ComunicacionMonitor comunicacion = value instanceof ComunicacionMonitor ? (ComunicacionMonitor) value : null;
            texto.setText(comunicacion == null ? "" : comunicacion.construirDetalle());
            
            // Selected rows take the list's selection colors. The text area is transparent, so the
            // panel background shows through.
            if (isSelected) 
            {
                panel.setBackground(list.getSelectionBackground());
                texto.setForeground(list.getSelectionForeground());
            } else {
                panel.setBackground(list.getBackground());
                texto.setForeground(list.getForeground());
            }
            
            panel.setOpaque(true);
            panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, list.getForeground()), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
            // Ajusta el alto de la celda al texto envuelto según el ancho disponible.
            int ancho = Math.max(320, list.getWidth() - 28);
            // A large height with a fixed width makes the wrapping text area report its preferred
            // height for that width. For example, a 400 px list gives ancho 372 and a 348 px text
            // width.
            texto.setSize(new Dimension(ancho - 24, Short.MAX_VALUE));
            Dimension preferido = texto.getPreferredSize();
            // The cell's preferred height is the wrapped text height plus 14 px.
            panel.setPreferredSize(new Dimension(ancho, preferido.height + 14));
            return panel;
        }
    }
}
