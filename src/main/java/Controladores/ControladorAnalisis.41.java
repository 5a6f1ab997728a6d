package Controladores;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Drives the 360 analysis views: the relation table, the network image with zoom and drag panning,
 * and double-click navigation between the result tables.
 */
public class ControladorAnalisis {

    private final JTable tablaExplorador360;
    private final JTable tablaRelaciones360;
    private final JButton btnSeleccionarTodoRed360;
    private final JButton btnLimpiarSeleccionRed360;
    private final JTable tablaTiempo360;
    private final JTable tablaMovilidad360;
    private final JTable tablaTecnica360;
    private final JTable tablaComparador360;
    private final JTable tablaHallazgosDirigido360;
    private final JTable tablaCronologiaDirigida360;
    private final JTabbedPane tabVistas360;
    private final JLabel lblRed360;
    private final JTable tablaEvidencias360;

    /**
     * Keyed by model row index, not view row, so sorting the relation table does not change which
     * edge a row maps to.
     */
    private final Map<Integer, ResultadoAristaRedSocial360> aristasRed360PorFila;
    /**
     * Scale applied to the base image, where 1.0 is 100%. The wheel keeps it between 0.5 and 4.0.
     */
    private double zoomVisualRed360 = 1.0d;
    private ResultadoRedMultirrelacionalUnificada ultimaRedVisual360;
    private String ultimoTooltipRed360;
    private ImageIcon imagenBaseRed360;

/**
 * Returns the edges behind the selected rows, or an empty list when there is no table or no
 * mapping. Rows with no mapped edge are skipped.
 */
private List<ResultadoAristaRedSocial360> aristasSeleccionadasRed360() {
        if (tablaRelaciones360 == null || aristasRed360PorFila.isEmpty()) {
            return Collections.emptyList();
        }
        List<ResultadoAristaRedSocial360> salida = new ArrayList<>();
        for (int filaVista : tablaRelaciones360.getSelectedRows()) {
            // Selection indices are view rows, so they are converted before the model-indexed map
            // is read.
            int filaModelo = tablaRelaciones360.convertRowIndexToModel(filaVista);
            ResultadoAristaRedSocial360 arista = aristasRed360PorFila.get(filaModelo);
            if (arista != null) {
                salida.add(arista);
            }
        }
        return salida;
    }

    /**
     * Builds a network with only the selected edges, the nodes they touch and the roots among
     * those nodes. Returns null for a null network or an empty or null selection.
     */
    private ResultadoRedSocialMultisalto360 construirSubredSeleccionada360(
            ResultadoRedSocialMultisalto360 red,
            List<ResultadoAristaRedSocial360> aristas) {
        if (red == null || aristas == null || aristas.isEmpty()) {
            return null;
        }
        // An insertion-ordered set removes duplicate endpoints and keeps first-seen order. Null or
        // empty keys are never added, so they cannot match a node.
        LinkedHashSet<String> claves = new LinkedHashSet<>();
        for (ResultadoAristaRedSocial360 a : aristas) {
            if (a == null) {
                continue;
            }
            if (a.getClaveA() != null && !a.getClaveA().isEmpty()) {
                claves.add(a.getClaveA());
            }
            if (a.getClaveB() != null && !a.getClaveB().isEmpty()) {
                claves.add(a.getClaveB());
            }
        }
        List<NodoRedAnaliticaUnificada> nodos = new ArrayList<>();
        for (NodoRedAnaliticaUnificada n : red.getNodos()) {
            if (n != null && claves.contains(n.getClave())) {
                nodos.add(n);
            }
        }
        ResultadoRedSocialMultisalto360 salida = new ResultadoRedSocialMultisalto360();
        salida.setNodos(nodos);
        salida.setAristas(aristas);
        // Only roots that are endpoints of a selected edge are kept, so the roots set can end up
        // empty.
        LinkedHashSet<String> raices = new LinkedHashSet<>();
        for (String raiz : red.getRaices()) {
            if (claves.contains(raiz)) {
                raices.add(raiz);
            }
        }
        salida.setRaices(raices);
        salida.setProfundidadSolicitada(red.getProfundidadSolicitada());
        salida.setProfundidadAlcanzada(red.getProfundidadAlcanzada());
        salida.setCierresCiclo(red.getCierresCiclo());
        // The subnetwork is flagged truncated only when the original was truncated and every one
        // of its edges is selected. A partial selection is never reported as truncated.
        salida.setTruncada(red.isTruncada() && aristas.size() == red.getAristas().size());
        return salida;
    }

    /**
     * Picks one view in priority order: a selected directed comparison first, then the selected
     * direct contacts (only when no relation row is selected), then the selected edges. Otherwise
     * it shows an empty state with instructions.
     */
    private void actualizarVistaRedSeleccionada360() {
        if (lblRed360 == null) {
            return;
        }
        ResultadoRedSocialMultisalto360 red = redActualExplorador360();
        List<ResultadoAristaRedSocial360> seleccion = aristasSeleccionadasRed360();

        // Select-all is enabled whenever the list has rows. Clear is enabled only while something
        // is selected.
        boolean hayLista = tablaRelaciones360 != null && tablaRelaciones360.getRowCount() > 0;
        if (btnSeleccionarTodoRed360 != null) {
            btnSeleccionarTodoRed360.setEnabled(hayLista);
        }
        if (btnLimpiarSeleccionRed360 != null) {
            btnLimpiarSeleccionRed360.setEnabled(tablaRelaciones360 != null && tablaRelaciones360.getSelectedRowCount() > 0);
        }

        ResultadoComparacionEntidades360 comparacionRelacion = comparacionRelacionSeleccionada360();
        String tipoComparacionRelacion = tipoRelacionComparacionSeleccionada360();
        if (comparacionRelacion != null && !tipoComparacionRelacion.isEmpty()) {
            mostrarComparacionEnRelaciones360(comparacionRelacion, tipoComparacionRelacion, "Relaciones dirigidas");
            return;
        }

        ResultadoRedMultirrelacionalUnificada redContactos = construirRedContactosSeleccionados360();
        if (redContactos != null && redContactos.tieneResultados() && seleccion.isEmpty()) {
            renderizarRed360(redContactos,
                    "Contactos directos seleccionados: " + redContactos.getAristas().size()
                    + " · representación construida desde el resultado dirigido vigente");
            return;
        }

        if (red == null || red.getAristas().isEmpty()) {
            limpiarVisualRed360("Sin relaciones comunicacionales para representar.", null);
            return;
        }

        // With no selection the whole network is deliberately not drawn. The user has to pick rows
        // or press select-all.
        if (seleccion.isEmpty()) {
            limpiarVisualRed360("Seleccione una o varias relaciones de la lista inferior. Use SELECCIONAR TODO sólo cuando quiera ver la vista global.",
                    "La red no se dibuja completa automáticamente para evitar una visualización ilegible.");
            return;
        }

        ResultadoRedSocialMultisalto360 subred = construirSubredSeleccionada360(red, seleccion);
        if (subred == null || subred.getAristas().isEmpty()) {
            return;
        }
        // The global view is reported when the selected count equals the total edge count.
        boolean todo = seleccion.size() == red.getAristas().size();
        renderizarRed360(subred.comoRedVisual(),
                "Relaciones seleccionadas: " + seleccion.size()
                + " · nodos implicados: " + subred.getNodos().size()
                + (todo ? " · vista global solicitada por el usuario" : " · vista filtrada por selección")
                + (red.isTruncada() ? " · la red original tiene límites de seguridad" : ""));
    }

    /**
     * The network and tooltip are stored even when nothing can be drawn, so a later zoom reuses
     * them. A new render keeps the current zoom factor.
     */
    private void renderizarRed360(ResultadoRedMultirrelacionalUnificada redVisual, String tooltipBase) {
        ultimaRedVisual360 = redVisual;
        ultimoTooltipRed360 = tooltipBase;
        if (lblRed360 == null || redVisual == null) {
            return;
        }
        Dimension base = dimensionBaseRed360();
        // The image is never smaller than 840x520, whatever the viewport size.
        imagenBaseRed360 = GeneradorGraficosAnalisis.generarRedRelacional(redVisual,
                Math.max(840, base.width), Math.max(520, base.height));
        aplicarZoomVisualRed360();
        centrarViewportRed360();
    }

    private void centrarViewportRed360() {
        JScrollPane scroll = obtenerScrollRed360();
        if (scroll == null || scroll.getViewport() == null || lblRed360 == null) {
            return;
        }
        JViewport viewport = scroll.getViewport();
        // Deferred so centering runs after revalidation has applied the new preferred size.
        // Reading sizes right away would use the previous image.
        SwingUtilities.invokeLater(() -> {
            Dimension vista = lblRed360.getPreferredSize();
            Dimension extent = viewport.getExtentSize();
            if (vista == null || extent == null) {
                return;
            }
            // Centers the view. An image smaller than the viewport clamps to 0. Example: view 1200
            // wide, extent 800 gives x = 200.
            int x = Math.max(0, (vista.width - extent.width) / 2);
            int y = Math.max(0, (vista.height - extent.height) / 2);
            viewport.setViewPosition(new Point(x, y));
        });
    }

    /**
     * Returns the viewport size minus a 12 px margin, floored at 840x520. Example: extent 1000x600
     * gives 988x588, and 700x400 gives 840x520. If the extent is 100 px or less in either
     * direction, such as before layout, the fixed 1120x520 is used.
     */
    private Dimension dimensionBaseRed360() {
        JScrollPane scroll = obtenerScrollRed360();
        if (scroll != null && scroll.getViewport() != null) {
            Dimension extent = scroll.getViewport().getExtentSize();
            if (extent != null && extent.width > 100 && extent.height > 100) {
                return new Dimension(Math.max(840, extent.width - 12), Math.max(520, extent.height - 12));
            }
        }
        return new Dimension(1120, 520);
    }

    private JScrollPane obtenerScrollRed360() {
        if (lblRed360 == null) {
            return null;
        }
        // Walks up the parent chain because the label may sit in intermediate panels inside the
        // scroll pane.
        for (Component actual = lblRed360; actual != null; actual = actual.getParent()) {
            if (actual instanceof JScrollPane) {
                return (JScrollPane) actual;
            }
        }
        return null;
    }

    private void aplicarZoomVisualRed360() {
        if (lblRed360 == null || imagenBaseRed360 == null) {
            return;
        }
        // Sizes are floored at 1 so a zero-sized or unloaded icon never yields a zero dimension.
        // Example: 988 px at zoom 1.15 gives round(1136.2) = 1136.
        int anchoBase = Math.max(1, imagenBaseRed360.getIconWidth());
        int altoBase = Math.max(1, imagenBaseRed360.getIconHeight());
        int ancho = Math.max(1, (int) Math.round(anchoBase * zoomVisualRed360));
        int alto = Math.max(1, (int) Math.round(altoBase * zoomVisualRed360));
        lblRed360.setText("");
        lblRed360.setIcon(new IconoEscalableRed360(imagenBaseRed360.getImage(), ancho, alto));
        // The preferred size must follow the zoomed size, or the scroll pane would not offer
        // scrolling over the enlarged image.
        lblRed360.setPreferredSize(new Dimension(ancho, alto));
        lblRed360.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblRed360.revalidate();
        lblRed360.repaint();
        // The percentage is rounded. Example: zoom 1.3225 shows "132%".
        lblRed360.setToolTipText((ultimoTooltipRed360 == null ? "" : ultimoTooltipRed360)
                + " · zoom: " + (int) Math.round(zoomVisualRed360 * 100d)
                + "% · rueda: zoom · click sostenido y arrastre: desplazar");
    }

    /**
     * Clears the image and resets zoom to 1.0, so the next network starts unzoomed. A null
     * preferred size returns the label to sizing by its text.
     */
    private void limpiarVisualRed360(String texto, String tooltip) {
        ultimaRedVisual360 = null;
        ultimoTooltipRed360 = tooltip;
        imagenBaseRed360 = null;
        zoomVisualRed360 = 1.0d;
        if (lblRed360 != null) {
            lblRed360.setIcon(null);
            lblRed360.setText(texto);
            lblRed360.setToolTipText(tooltip);
            lblRed360.setPreferredSize(null);
            lblRed360.setCursor(Cursor.getDefaultCursor());
            lblRed360.revalidate();
            lblRed360.repaint();
        }
    }

    private void instalarZoomRed360() {
        if (lblRed360 == null) {
            return;
        }
        lblRed360.addMouseWheelListener(e -> {
            // The wheel does nothing without a drawn image. The event is then left unconsumed so
            // the scroll pane can still scroll.
            if (ultimaRedVisual360 == null || imagenBaseRed360 == null) {
                return;
            }
            // Consumed so the enclosing scroll pane does not also scroll on the same wheel turn.
            e.consume();
            JScrollPane scroll = obtenerScrollRed360();
            JViewport viewport = scroll == null ? null : scroll.getViewport();
            Point posicionAnterior = viewport == null ? new Point(0, 0) : viewport.getViewPosition();
            // Offset of the cursor inside the visible area. Zooming keeps the image point under
            // the cursor at this same offset.
            int offsetCursorX = e.getX() - posicionAnterior.x;
            int offsetCursorY = e.getY() - posicionAnterior.y;
            double zoomAnterior = zoomVisualRed360;
            double factor = e.getWheelRotation() < 0 ? 1.15d : 1d / 1.15d;
            // Each notch multiplies or divides by 1.15, clamped to 0.5–4.0.
            double nuevoZoom = Math.max(0.5d, Math.min(4.0d, zoomAnterior * factor));
            // At a limit the clamped value equals the old one, so nothing is redrawn.
            if (Math.abs(nuevoZoom - zoomAnterior) < 0.0001d) {
                return;
            }
            zoomVisualRed360 = nuevoZoom;
            aplicarZoomVisualRed360();
            if (viewport != null) {
                double relacion = nuevoZoom / zoomAnterior;
                // Anchors the zoom at the cursor. Example: cursor at image x 400, view at 100
                // (offset 300), zoom 1 to 1.15: target = 460 − 300 = 160, so image point 460 stays
                // 300 px from the view edge.
                int destinoX = (int) Math.round(e.getX() * relacion - offsetCursorX);
                int destinoY = (int) Math.round(e.getY() * relacion - offsetCursorY);
                // Deferred until the new preferred size is laid out, then clamped so the view
                // never goes past the image edges.
                SwingUtilities.invokeLater(() -> {
                    Dimension vista = lblRed360.getPreferredSize();
                    Dimension extent = viewport.getExtentSize();
                    int maxX = Math.max(0, vista.width - extent.width);
                    int maxY = Math.max(0, vista.height - extent.height);
                    viewport.setViewPosition(new Point(Math.max(0, Math.min(maxX, destinoX)),
                            Math.max(0, Math.min(maxY, destinoY))));
                });
            }
        });

        MouseAdapter paneo = new MouseAdapter() {
            private boolean arrastrando;
            private Point inicioPantalla;
            private Point inicioVista;
            private JViewport viewport;

            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e) || imagenBaseRed360 == null) {
                    return;
                }
                JScrollPane scroll = obtenerScrollRed360();
                viewport = scroll == null ? null : scroll.getViewport();
                if (viewport == null) {
                    return;
                }
                arrastrando = true;
                // Screen coordinates are used because the label itself moves while the view
                // scrolls. Label-relative coordinates would shift during the drag.
                inicioPantalla = e.getLocationOnScreen();
                inicioVista = viewport.getViewPosition();
                lblRed360.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                e.consume();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!arrastrando || viewport == null || inicioPantalla == null || inicioVista == null) {
                    return;
                }
                Point actual = e.getLocationOnScreen();
                int dx = actual.x - inicioPantalla.x;
                int dy = actual.y - inicioPantalla.y;
                Dimension vista = lblRed360.getPreferredSize();
                Dimension extent = viewport.getExtentSize();
                int maxX = Math.max(0, vista.width - extent.width);
                int maxY = Math.max(0, vista.height - extent.height);
                // The view moves against the pointer, so dragging right reveals content to the
                // left. It is clamped to the scrollable range.
                int x = Math.max(0, Math.min(maxX, inicioVista.x - dx));
                int y = Math.max(0, Math.min(maxY, inicioVista.y - dy));
                viewport.setViewPosition(new Point(x, y));
                e.consume();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!arrastrando) {
                    return;
                }
                arrastrando = false;
                inicioPantalla = null;
                inicioVista = null;
                viewport = null;
                // Restores the hand cursor only if an image is still shown, since the view may
                // have been cleared during the drag.
                lblRed360.setCursor(imagenBaseRed360 == null
                        ? Cursor.getDefaultCursor()
                        : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                e.consume();
            }
        };
        lblRed360.addMouseListener(paneo);
        lblRed360.addMouseMotionListener(paneo);
    }

    /**
     * Icon that draws the shared base image scaled to a fixed size at paint time, so each zoom
     * step needs no new scaled bitmap.
     */
    private static final class IconoEscalableRed360 implements Icon {

        private final Image imagen;
        private final int ancho;
        private final int alto;

        private IconoEscalableRed360(Image imagen, int ancho, int alto) {
            this.imagen = imagen;
            this.ancho = Math.max(1, ancho);
            this.alto = Math.max(1, alto);
        }

        @Override
        public int getIconWidth() {
            return ancho;
        }

        @Override
        public int getIconHeight() {
            return alto;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the graphics so the rendering hints do not leak to other
            // painting. The copy is disposed even if drawing fails.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.drawImage(imagen, x, y, ancho, alto, c);
            } finally {
                g2.dispose();
            }
        }
    }

    private void instalarNavegacionResultadosDirigidos360() {
        JTable[] tablas = {
            tablaExplorador360, tablaRelaciones360, tablaTiempo360, tablaMovilidad360,
            tablaTecnica360, tablaComparador360, tablaHallazgosDirigido360, tablaCronologiaDirigida360
        };
        for (JTable tabla : tablas) {
            if (tabla != null) {
                tabla.getSelectionModel().addListSelectionListener(e -> {
                    // Intermediate events while a selection is still being dragged are ignored, so
                    // syncing runs once per final selection.
                    if (!e.getValueIsAdjusting()) {
                        sincronizarReferenciasSeleccionDirigida360(tabla);
                    }
                });
            }
        }
        instalarDobleClickResumenDirigido360();
        instalarDobleClickMapaResultado360(tablaTiempo360);
        instalarDobleClickMapaResultado360(tablaTecnica360);
        if (tablaComparador360 != null) {
            tablaComparador360.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && tablaComparador360.getSelectedRow() >= 0) {
                        mostrarComparacionSeleccionadaEnMapa360();
                    }
                }
            });
        }

        if (tablaRelaciones360 != null) {
            tablaRelaciones360.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The comparison opens only for a double click with exactly one row selected.
                    if (e.getClickCount() != 2 || tablaRelaciones360.getSelectedRowCount() != 1) {
                        return;
                    }
                    ResultadoComparacionEntidades360 c = comparacionRelacionSeleccionada360();
                    String tipo = tipoRelacionComparacionSeleccionada360();
                    if (c != null && !tipo.isEmpty()) {
                        mostrarComparacionEnRelaciones360(c, tipo, "Relaciones dirigidas");
                    }
                }
            });
        }
        if (tablaEvidencias360 != null) {
            // Forced to single selection so a double click refers to exactly one evidence row.
            tablaEvidencias360.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tablaEvidencias360.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        mostrarReferenciaSeleccionada360EnMapa();
                    }
                }
            });
        }
    }

    private void instalarDobleClickResumenDirigido360() {
        if (tablaExplorador360 == null) {
            return;
        }
        tablaExplorador360.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2 || tablaExplorador360.getSelectedRow() < 0) {
                    return;
                }
                // Cells are read by model row, so the sorted view order does not matter. Columns
                // 0–2 hold entity, category and data.
                int filaModelo = tablaExplorador360.convertRowIndexToModel(tablaExplorador360.getSelectedRow());
                String entidad = valorCeldaModelo360(tablaExplorador360, filaModelo, 0);
                String categoria = valorCeldaModelo360(tablaExplorador360, filaModelo, 1).toLowerCase(Locale.ROOT);
                String dato = valorCeldaModelo360(tablaExplorador360, filaModelo, 2).toLowerCase(Locale.ROOT);
                // Text matching on lower-cased values. Branches are tested in order and the first
                // match wins, so relation and network terms take precedence over time, zone and
                // identity terms.
                if (categoria.contains("relacion") || categoria.contains("red")
                        || dato.contains("contacto") || dato.contains("nodo")) {
                    seleccionarTabPorTitulo(tabVistas360, "RELACIONES Y RED");
                    seleccionarFilaPorEntidad360(tablaRelaciones360, entidad);
                } else if ((categoria.contains("temporal") || categoria.contains("tiempo"))
                        || dato.contains("horario") || dato.contains("período")) {
                    seleccionarTabPorTitulo(tabVistas360, "TIEMPO Y COINCIDENCIAS");
                    seleccionarFilaPorEntidad360(tablaTiempo360, entidad);
                } else if ((categoria.contains("geograf") || categoria.contains("movilidad"))
                        || dato.contains("viaje") || dato.contains("celda")) {
                    seleccionarTabPorTitulo(tabVistas360, "ZONAS Y MOVILIDAD");
                    seleccionarFilaPorEntidad360(tablaMovilidad360, entidad);
                } else if (categoria.contains("identidad") || dato.contains("imei") || dato.contains("imsi") || dato.contains("ip")) {
                    seleccionarTabPorTitulo(tabVistas360, "IDENTIDAD TÉCNICA");
                    seleccionarFilaPorEntidad360(tablaTecnica360, entidad);
                } else {
                    // Rows matching no category go to the map instead of a tab.
                    mostrarReferenciasSeleccionDirigidaEnMapa360(tablaExplorador360);
                }
            }
        });
    }

    private void instalarDobleClickMapaResultado360(JTable tabla) {
        if (tabla == null) {
            return;
        }
        tabla.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && tabla.getSelectedRow() >= 0) {
                    mostrarReferenciasSeleccionDirigidaEnMapa360(tabla);
                }
            }
        });
    }

}
