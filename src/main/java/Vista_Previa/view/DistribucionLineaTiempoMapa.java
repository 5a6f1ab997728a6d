/*
 * Swaps a timeline panel between its GroupLayout design and a compact flow arrangement, depending
 * on visible width. It delegates to the original GroupLayout until the frame's visible width drops
 * below what that design needs. It then puts the frame on a BorderLayout around the panel, gives
 * the listed labels and buttons short texts, and wraps each strip's control groups into rows. The
 * slider takes spare row width, and momento and rango give up width when a group does not fit.
 */
package Vista_Previa.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.LayoutManager2;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Pasa la linea de tiempo a un modo compacto cuando el ancho visible no alcanza el
 * ancho minimo del diseno original: reparte los grupos de controles de cada franja
 * en filas y alterna entre rotulos completos y abreviados por componente.
 */
public final class DistribucionLineaTiempoMapa implements LayoutManager2 {
    private static final int MARGEN = 6;
    private static final int SEPARACION = 8;
    private static final int SEPARACION_INTERNA = 4;
    private static final int SEPARACION_VERTICAL = 5;
    private static final int ANCHO_DESLIZADOR_COMPACTO = 96;

    private record Grupo(JComponent[] controles, int recorte) {}

    private final JPanel marco, panel;
    private final GroupLayout marcoOriginal;
    private final BorderLayout marcoCompacto = new BorderLayout();
    private final GroupLayout original;
    private final JSlider deslizador;
    private final JLabel momento, rango;
    private final JComponent[][][] franjas;

    private final Map<JComponent, String> rotulosCompactos;
    private final Map<JComponent, String> rotulosOriginales = new LinkedHashMap<>();
    private LookAndFeel temaMedido;
    private GraphicsConfiguration monitorMedido;
    private int anchoOriginal;
    private int ultimoAltoCompacto = -1;
    private boolean compacto;

    /**
     * Must be created after marco and panel use GroupLayout, since both are cast and kept. Keys of
     * rotulosCompactos must be JLabel or AbstractButton; their current texts become the full
     * labels restored later.
     */
    public DistribucionLineaTiempoMapa(JPanel marco, JPanel panel, JSlider deslizador,
            JLabel momento, JLabel rango, JComponent[][][] franjas, Map<JComponent, String> rotulosCompactos) {
        this.marco = marco;
        this.panel = panel;
        marcoOriginal = (GroupLayout) marco.getLayout();
        marcoCompacto.addLayoutComponent(panel, BorderLayout.CENTER);
        original = (GroupLayout) panel.getLayout();
        this.deslizador = deslizador;
        this.momento = momento;
        this.rango = rango;
        this.franjas = franjas;
        this.rotulosCompactos = rotulosCompactos;
        rotulosCompactos.keySet().forEach(componente -> rotulosOriginales.put(componente,
                componente instanceof JLabel etiqueta ? etiqueta.getText() : ((AbstractButton) componente).getText()));
        // A resize of any ancestor can change the visible width without resizing the panel itself,
        // so it triggers a new layout pass.
        panel.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
            @Override public void ancestorResized(HierarchyEvent evento) { panel.revalidate(); }
        });
        panel.setLayout(this);
    }

    /**
     * Minimum width is that of the widest single group with momento and rango dropped; the height
     * is the preferred one.
     */
    @Override public Dimension minimumLayoutSize(Container contenedor) {
        Dimension medida = preferredLayoutSize(contenedor);
        return new Dimension(anchoMinimoCompacto(), medida.height);
    }

    @Override public Dimension preferredLayoutSize(Container contenedor) {
        if (!compacto) return original.preferredLayoutSize(contenedor);
        // Compact height is a dry run of the same row arrangement at the width that will be used
        // for placement.
        int ancho = Math.max(anchoMinimoCompacto(), anchoVisible(panel));
        return new Dimension(ancho, distribuirCompacto(ancho, false));
    }

    @Override public void layoutContainer(Container contenedor) {
        if (SwingUtilities.getWindowAncestor(panel) instanceof Frame ventana
                && (ventana.getExtendedState() & Frame.ICONIFIED) != 0) return;
        int ancho = anchoVisible(marco);
        if (ancho <= 0) return;
        actualizarModo(ancho);
        if (!compacto) {
            original.layoutContainer(contenedor);
            return;
        }
        // The mode is decided from the frame's visible width, but rows are built from the panel's
        // own visible width.
        int alto = distribuirCompacto(Math.max(anchoMinimoCompacto(), anchoVisible(panel)), true);
        // Revalidates once per new height, deferred because this runs inside a layout pass.
        if (alto != ultimoAltoCompacto) {
            ultimoAltoCompacto = alto;
            if (alto != panel.getHeight()) SwingUtilities.invokeLater(panel::revalidate);
        }
    }

    /**
     * Inside a scroll pane the component may be wider than what is shown, so the width the view
     * spends on other content is subtracted from the extent. Example: view 1200, component 1000,
     * extent 900 leaves min(1000, 900 - 200) = 700.
     */
    private int anchoVisible(Component componente) {
        int ancho = componente.getWidth();
        if (SwingUtilities.getAncestorOfClass(JViewport.class, componente) instanceof JViewport viewport
                && viewport.getView() != null && viewport.getExtentSize().width > 0) {
            int anchoOcupadoFueraDeLaLinea = viewport.getView().getWidth() - ancho;
            ancho = Math.min(ancho, viewport.getExtentSize().width - anchoOcupadoFueraDeLaLinea);
        }
        return ancho;
    }

    private void actualizarModo(int ancho) {
        LookAndFeel tema = UIManager.getLookAndFeel();
        GraphicsConfiguration monitor = panel.getGraphicsConfiguration();
        // Remeasured on every call in full mode, and in compact mode only after a look and feel or
        // screen change. Full texts return first because the GroupLayout minimum depends on them;
        // short texts come back if the width is still too small.
        if (!compacto || tema != temaMedido || monitor != monitorMedido) {
            if (compacto) {
                aplicarRotulos(rotulosOriginales);
                original.invalidateLayout(panel);
            }
            marcoOriginal.invalidateLayout(marco);
            // Width the frame adds around the panel, so the threshold compares against the frame's
            // visible width.
            int margenes = marcoOriginal.minimumLayoutSize(marco).width - panel.getMinimumSize().width;
            anchoOriginal = original.minimumLayoutSize(panel).width + margenes;
            temaMedido = tema;
            monitorMedido = monitor;
            if (compacto && ancho < anchoOriginal) aplicarRotulos(rotulosCompactos);
        }
        boolean necesitaCompacto = ancho < anchoOriginal;
        // Only a real change resets the texts, the frame layout and the cached GroupLayout sizes;
        // the frame is revalidated later because this runs during layout.
        if (necesitaCompacto == compacto) return;
        compacto = necesitaCompacto;
        aplicarRotulos(compacto ? rotulosCompactos : rotulosOriginales);
        marco.setLayout(compacto ? marcoCompacto : marcoOriginal);
        marcoOriginal.invalidateLayout(marco);
        original.invalidateLayout(panel);
        ultimoAltoCompacto = -1;
        SwingUtilities.invokeLater(marco::revalidate);
    }

    private static void aplicarRotulos(Map<JComponent, String> rotulos) {
        rotulos.forEach((componente, texto) -> {
            if (componente instanceof JLabel etiqueta) etiqueta.setText(texto);
            else ((AbstractButton) componente).setText(texto);
        });
    }

    private int anchoMinimoCompacto() {
        int ancho = 0;
        for (JComponent[][] franja : franjas)
            for (JComponent[] grupo : franja) ancho = Math.max(ancho, medirGrupo(grupo, true).width);
        return ancho + 2 * MARGEN;
    }

    /**
     * Lays each strip's groups left to right, wrapping when the next group would exceed the width;
     * each strip starts a new row, and with ubicar false only the height is computed. Example at
     * 300 px: groups of 120, 150 and 100 make a row of 120 + 8 + 150 = 278, and the 100 px group
     * wraps.
     */
    private int distribuirCompacto(int anchoTotal, boolean ubicar) {
        int ancho = anchoTotal - 2 * MARGEN;
        int y = MARGEN;
        for (JComponent[][] franja : franjas) {
            List<Grupo> fila = new ArrayList<>();
            int anchoFila = 0, altoFila = 0;
            for (JComponent[] controles : franja) {
                Dimension medida = medirGrupo(controles, false);
                // A group wider than the row is capped, and the excess is kept as the recorte its
                // labels must lose.
                int anchoGrupo = Math.min(ancho, medida.width);
                if (!fila.isEmpty() && anchoFila + SEPARACION + anchoGrupo > ancho) {
                    if (ubicar) ubicarFila(fila, y, ancho, anchoFila, altoFila);
                    y += altoFila + SEPARACION_VERTICAL;
                    fila.clear();
                    anchoFila = 0;
                    altoFila = 0;
                }
                anchoFila += fila.isEmpty() ? anchoGrupo : SEPARACION + anchoGrupo;
                altoFila = Math.max(altoFila, medida.height);
                fila.add(new Grupo(controles, medida.width - anchoGrupo));
            }
            if (ubicar) ubicarFila(fila, y, ancho, anchoFila, altoFila);
            y += altoFila + SEPARACION_VERTICAL;
        }
        return y - SEPARACION_VERTICAL + MARGEN;
    }

    private void ubicarFila(List<Grupo> fila, int y, int ancho, int anchoFila, int altoFila) {
        // Leftover row width goes to the slider when it is in this row; momento and rango each
        // shrink by their group's recorte.
        int x = MARGEN, libre = ancho - anchoFila;
        for (Grupo grupo : fila) {
            for (JComponent control : grupo.controles()) {
                Dimension medida = medirControl(control);
                int anchoControl = medida.width;
                if (control == deslizador) anchoControl += libre;
                else if (control == momento || control == rango) anchoControl -= grupo.recorte();
                control.setBounds(x, y + (altoFila - medida.height) / 2, anchoControl, medida.height);
                x += anchoControl + SEPARACION_INTERNA;
            }
            // Inner gap after the last control plus this one equals SEPARACION, matching the
            // measured spacing.
            x += SEPARACION_INTERNA;
        }
    }

    /**
     * Adds the inner gaps between controls; in minimum mode momento and rango count for their gaps
     * and height but not their width.
     */
    private Dimension medirGrupo(JComponent[] controles, boolean minimo) {
        int ancho = SEPARACION_INTERNA * (controles.length - 1), alto = 0;
        for (JComponent control : controles) {
            Dimension medida = medirControl(control);
            if (!minimo || (control != momento && control != rango)) ancho += medida.width;
            alto = Math.max(alto, medida.height);
        }
        return new Dimension(ancho, alto);
    }

    private Dimension medirControl(JComponent control) {
        Dimension medida = control.getPreferredSize();
        if (control == deslizador) return new Dimension(ANCHO_DESLIZADOR_COMPACTO, medida.height);
        // A button with a fixed preferred size is measured by its UI delegate instead, so its
        // width follows its current, possibly short, text.
        if (control instanceof AbstractButton boton && boton.isPreferredSizeSet()
                && boton.getUI() != null) {
            Dimension natural = boton.getUI().getPreferredSize(boton);
            if (natural != null) return natural;
        }
        return medida;
    }

    /**
     * Remaining calls go to the original GroupLayout, which keeps the registrations and
     * constraints made through it.
     */
    @Override public void invalidateLayout(Container contenedor) { original.invalidateLayout(contenedor); }
    @Override public Dimension maximumLayoutSize(Container contenedor) { return original.maximumLayoutSize(contenedor); }
    @Override public float getLayoutAlignmentX(Container contenedor) { return original.getLayoutAlignmentX(contenedor); }
    @Override public float getLayoutAlignmentY(Container contenedor) { return original.getLayoutAlignmentY(contenedor); }
    @Override public void addLayoutComponent(Component componente, Object restricciones) {
        original.addLayoutComponent(componente, restricciones);
    }
    @Override public void addLayoutComponent(String nombre, Component componente) { original.addLayoutComponent(nombre, componente); }
    @Override public void removeLayoutComponent(Component componente) { original.removeLayoutComponent(componente); }
}
