/*
 * Opens a separate window that plots one result of map representations on an interactive map and
 * summarises what was loaded. The constructor builds the widgets, copies the initial base-map and
 * layer choices into the map panel, replaces the mouse-wheel zoom with one that keeps the point
 * under the cursor fixed, and then fills the labels and map from the result. A helper service
 * draws the representations onto the map panel and returns counts, which become the status line.
 * The combo box and the three check boxes forward each change straight to the map panel. The
 * panel's resources are released once the window closes.
 */
package PelbeVel;

import Modelo.ResultadoMapaOtrasFuentes;

import Servicios.ServicioMapaOtrasFuentes;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.TipoMapaBase;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * Window state lives in the four fields below plus the widgets; the constructor must run
 * initComponents before any other step, because every later step reads those widgets.
 */
public final class VentanaMapaOtrasFuentes extends JFrame {

    /**
     * Never null or blank after construction, because seguro falls back to a fixed default for
     * null or whitespace-only input.
     */
    private final String referencia;
    /**
     * May be null; cargarResultado then shows an empty context and clears the map instead of
     * rendering.
     */
    private final ResultadoMapaOtrasFuentes resultado;
    private final ServicioMapaOtrasFuentes servicioMapa;
    /**
     * Set on the first windowOpened event so the initial fit to the visible content is scheduled
     * only once for this window.
     */
    private boolean vistaInicialAjustada;

    /**
     * The order matters: configurarVentana and configurarInteraccionMapaOtrasFuentes use widgets
     * created by initComponents, and cargarResultado runs last, after the map panel has its base
     * map, layer flags and wheel handler.
     */
    public VentanaMapaOtrasFuentes(Window propietario,
                                   String referencia,
                                   ResultadoMapaOtrasFuentes resultado,
                                   TipoMapaBase mapaBaseInicial) {
        this.referencia = seguro(referencia, "OTRAS FUENTES");
        this.resultado = resultado;
        this.servicioMapa = new ServicioMapaOtrasFuentes();
        initComponents();
        configurarVentana(propietario, mapaBaseInicial);
        configurarInteraccionMapaOtrasFuentes();
        cargarResultado();
    }

    /* ── Configuración ── */

    private void configurarVentana(Window propietario, TipoMapaBase mapaBaseInicial) {
        // A null initial base map falls back to OPENSTREETMAP, so the combo box and the panel
        // always start with a concrete value.
        TipoMapaBase base = mapaBaseInicial == null ? TipoMapaBase.OPENSTREETMAP : mapaBaseInicial;
        cmbMapaBase.setModel(new DefaultComboBoxModel<>(TipoMapaBase.values()));
        cmbMapaBase.setSelectedItem(base);
        mapaPanel.setTipoMapaBase(base);
        // The check boxes start selected in initComponents; copying their current state here keeps
        // the panel's layer flags equal to what the user sees before any click.
        mapaPanel.setMostrarCoberturas(chkCoberturas.isSelected());
        mapaPanel.setMostrarAntenas(chkAntenas.isSelected());
        mapaPanel.setMostrarEtiquetas(chkEtiquetas.isSelected());

        // The icon is inherited only when the owner is a Frame that has one; a Dialog owner, a
        // null owner or a Frame without an icon leaves the default icon.
        if (propietario instanceof Frame) {
            Image icono = ((Frame) propietario).getIconImage();
            if (icono != null) {
                setIconImage(icono);
            }
        }
        // With a null owner Swing centres the window on the screen instead.
        setLocationRelativeTo(propietario);
    }

    private void configurarInteraccionMapaOtrasFuentes() {
        JXMapViewer visor = mapaPanel.getMapViewer();
        // Every wheel listener already on the viewer is removed first, so the handler added below
        // is the only one reacting to the wheel; otherwise each notch would be handled by both the
        // old listeners and this one.
        for (MouseWheelListener listener : visor.getMouseWheelListeners()) {
            visor.removeMouseWheelListener(listener);
        }

        visor.addMouseWheelListener(e -> {
            int rotacion = e.getWheelRotation();
            // A zero rotation (possible with fine-grained wheels or trackpads) is ignored without
            // consuming the event.
            if (rotacion == 0) {
                return;
            }

            Point puntoMouse = e.getPoint();
            // The geographic point under the cursor is captured before zooming so it can be put
            // back under the cursor afterwards.
            GeoPosition anclaGeografica = visor.convertPointToGeoPosition(puntoMouse);
            GeoPosition centroAnterior = mapaPanel.getCentroActual();
            int zoomAnterior = mapaPanel.getZoomActual();
            // The zoom level moves by the number of notches, so two notches in one event change
            // the level by two.
            int zoomObjetivo = zoomAnterior + rotacion;

            // The current centre is reused, so this call changes only the zoom; the anchoring
            // below then corrects the centre.
            mapaPanel.aplicarVista(centroAnterior, zoomObjetivo);

            // Anchoring runs only when the zoom reported after the call differs from the previous
            // one and the cursor mapped to a geographic position; otherwise the event is still
            // consumed below and nothing else changes.
            if (mapaPanel.getZoomActual() != zoomAnterior && anclaGeografica != null) {
                Point2D posicionAnclaDespues = visor.convertGeoPositionToPoint(anclaGeografica);
                Point2D centroPixel = visor.getCenter();
                if (posicionAnclaDespues != null && centroPixel != null) {
                    // The offset is how far the anchored point drifted on screen. Example: cursor
                    // at (100, 50), anchor now drawn at (160, 80), so the offset is (60, 30);
                    // moving the viewer centre by (+60, +30) shifts the content 60 left and 30 up,
                    // putting the anchor back at (100, 50).
                    double desplazamientoX = posicionAnclaDespues.getX() - puntoMouse.getX();
                    double desplazamientoY = posicionAnclaDespues.getY() - puntoMouse.getY();
                    visor.setCenter(new Point2D.Double(
                            centroPixel.getX() + desplazamientoX,
                            centroPixel.getY() + desplazamientoY));
                    visor.repaint();
                }
                // Consuming the event stops other handlers on the event path from acting on the
                // same wheel step.
                e.consume();
                return;
            }

            e.consume();
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // windowOpened is expected once per window, but the flag keeps a repeat from
                // fitting the view again.
                if (vistaInicialAjustada) {
                    return;
                }
                vistaInicialAjustada = true;
                // The fit is queued on the event dispatch thread so it runs after this event's
                // handling has finished rather than inside it.
                SwingUtilities.invokeLater(() -> mapaPanel.encuadrarContenidoVisible());
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed fires after dispose, which both the close button (DISPOSE_ON_CLOSE)
                // and CERRAR trigger, so the map panel is released on either path.
                mapaPanel.liberarRecursosMapa();
            }
        });
    }

    /**
     * Fills the context labels, draws the representations through the service, and writes the
     * status line from the render counts.
     */
    private void cargarResultado() {
        lblSeleccionValor.setText(referencia);
        // A null result resets every value label and clears the map, so nothing stays from the
        // initial text set in initComponents.
        if (resultado == null) {
            lblFiltroValor.setText("Sin filtro de entidad");
            lblRepresentacionesValor.setText("0");
            lblLimiteValor.setText("—");
            lblEstado.setText("No hay representaciones disponibles.");
            mapaPanel.limpiar();
            return;
        }

        // With a filter the label shows type and value joined by " = ", for example a type of
        // "IMEI" and a value of "123" give "IMEI = 123".
        if (resultado.isFiltradoPorEntidad()) {
            lblFiltroValor.setText(resultado.getTipoEntidad() + " = " + resultado.getValorEntidad());
        } else {
            lblFiltroValor.setText("Sin filtro de entidad");
        }

        // Shows loaded versus total, for example 3 representations out of a total of 1250 give "3
        // cargadas de 1.250".
        lblRepresentacionesValor.setText(formatear(resultado.getRepresentaciones().size())
                + " cargadas de " + formatear(resultado.getTotalRepresentaciones()));
        // The limit label names the applied maximum only when the result reports it was limited;
        // otherwise it reads "No".
        lblLimiteValor.setText(resultado.isLimitado()
                ? "Sí · máximo " + formatear(resultado.getLimiteAplicado()) + " huellas, priorizadas por apariciones"
                : "No");

        // The service draws the loaded representations onto the panel and returns counts of what
        // was plotted, with or without coverage, and what was dropped.
        ServicioMapaOtrasFuentes.ResultadoRender render =
                servicioMapa.actualizar(mapaPanel, resultado.getRepresentaciones());
        // When nothing could be plotted the status explains it and the breakdown is skipped, even
        // if some representations were discarded.
        if (render.getGraficadas() == 0) {
            lblEstado.setText("No hay coordenadas válidas para representar en la selección.");
            return;
        }

        // The discarded-for-invalid-coordinates part is appended only when that count is above
        // zero, for example 10 plotted, 4 with coverage, 6 point-only and 0 discarded give only
        // the first three parts.
        lblEstado.setText("Graficadas: " + formatear(render.getGraficadas())
                + " · con cobertura informada: " + formatear(render.getConCobertura())
                + " · sólo punto: " + formatear(render.getSoloPunto())
                + (render.getDescartadasSinCoordenadas() > 0
                ? " · descartadas por coordenadas inválidas: " + formatear(render.getDescartadasSinCoordenadas())
                : ""));
    }

    /**
     * Groups thousands with dots: Locale.ROOT produces commas, which are then replaced, so 1234567
     * becomes "1.234.567"; negative values are clamped to 0 first, so -5 becomes "0".
     */
    private String formatear(long valor) {
        return String.format(Locale.ROOT, "%,d", Math.max(0L, valor)).replace(',', '.');
    }

    /**
     * Trims the value and returns the default when it is null or empty after trimming, for example
     * "  ABC  " gives "ABC" and "   " gives the default.
     */
    private String seguro(String valor, String defecto) {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? defecto : limpio;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelCabecera = new JPanel();
        lblTitulo = new JLabel();
        lblSubtitulo = new JLabel();
        panelContexto = new JPanel();
        lblSeleccion = new JLabel();
        lblSeleccionValor = new JLabel();
        lblFiltro = new JLabel();
        lblFiltroValor = new JLabel();
        lblRepresentaciones = new JLabel();
        lblRepresentacionesValor = new JLabel();
        lblLimite = new JLabel();
        lblLimiteValor = new JLabel();
        panelHerramientas = new JPanel();
        lblMapaBase = new JLabel();
        cmbMapaBase = new JComboBox<>();
        chkCoberturas = new JCheckBox();
        chkAntenas = new JCheckBox();
        chkEtiquetas = new JCheckBox();
        lblLeyenda = new JLabel();
        mapaPanel = new MapaPreviewPanel();
        panelAcciones = new JPanel();
        lblEstado = new JLabel();
        btnCerrar = new JButton();

        // Closing with the window button disposes it, which is what raises windowClosed and frees
        // the map resources.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Mapa de OTRAS FUENTES");
        // The minimum size keeps room for the 700 by 400 minimum of the map panel plus the header,
        // context, tools and action rows.
        setMinimumSize(new java.awt.Dimension(900, 620));

        panelCabecera.setBorder(BorderFactory.createEmptyBorder(10, 12, 6, 12));

        lblTitulo.setFont(new java.awt.Font("Arial", Font.BOLD, 18));
        lblTitulo.setText("MAPA · OTRAS FUENTES");

        lblSubtitulo.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
        lblSubtitulo.setText("Vista cartográfica independiente. No modifica GENERAL, abonados ni el Módulo Mapa principal.");

        GroupLayout panelCabeceraLayout = new GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        panelCabeceraLayout.setHorizontalGroup(
            panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblTitulo)
                    .addComponent(lblSubtitulo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        panelCabeceraLayout.setVerticalGroup(
            panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addComponent(lblTitulo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblSubtitulo))
        );

        panelContexto.setBorder(BorderFactory.createTitledBorder("CONTEXTO"));

        lblSeleccion.setFont(new java.awt.Font("Arial", Font.BOLD, 11));
        lblSeleccion.setText("Selección:");

        lblSeleccionValor.setFont(new java.awt.Font("Arial", Font.PLAIN, 11));
        lblSeleccionValor.setText("—");

        lblFiltro.setFont(new java.awt.Font("Arial", Font.BOLD, 11));
        lblFiltro.setText("Entidad:");

        lblFiltroValor.setFont(new java.awt.Font("Arial", Font.PLAIN, 11));
        lblFiltroValor.setText("Sin filtro de entidad");

        lblRepresentaciones.setFont(new java.awt.Font("Arial", Font.BOLD, 11));
        lblRepresentaciones.setText("Huellas:");

        lblRepresentacionesValor.setFont(new java.awt.Font("Arial", Font.PLAIN, 11));
        lblRepresentacionesValor.setText("0");

        lblLimite.setFont(new java.awt.Font("Arial", Font.BOLD, 11));
        lblLimite.setText("Límite visual:");

        lblLimiteValor.setFont(new java.awt.Font("Arial", Font.PLAIN, 11));
        lblLimiteValor.setText("—");

        GroupLayout panelContextoLayout = new GroupLayout(panelContexto);
        panelContexto.setLayout(panelContextoLayout);
        panelContextoLayout.setHorizontalGroup(
            panelContextoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelContextoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelContextoLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(lblSeleccion)
                    .addComponent(lblFiltro))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelContextoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblSeleccionValor, GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE)
                    .addComponent(lblFiltroValor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(panelContextoLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(lblRepresentaciones)
                    .addComponent(lblLimite))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelContextoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblRepresentacionesValor, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                    .addComponent(lblLimiteValor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelContextoLayout.setVerticalGroup(
            panelContextoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelContextoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelContextoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSeleccion)
                    .addComponent(lblSeleccionValor)
                    .addComponent(lblRepresentaciones)
                    .addComponent(lblRepresentacionesValor))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelContextoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFiltro)
                    .addComponent(lblFiltroValor)
                    .addComponent(lblLimite)
                    .addComponent(lblLimiteValor))
                .addContainerGap())
        );

        panelHerramientas.setBorder(BorderFactory.createTitledBorder("VISTA DEL MAPA"));

        lblMapaBase.setText("Mapa base:");

        // Each widget below forwards its events to a private handler further down, which updates
        // the map panel.
        cmbMapaBase.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbMapaBaseActionPerformed(evt);
            }
        });

        // All three layers start visible; configurarVentana copies these states into the map
        // panel.
        chkCoberturas.setSelected(true);
        chkCoberturas.setText("Coberturas");
        chkCoberturas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkCoberturasActionPerformed(evt);
            }
        });

        chkAntenas.setSelected(true);
        chkAntenas.setText("Antenas / puntos");
        chkAntenas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkAntenasActionPerformed(evt);
            }
        });

        chkEtiquetas.setSelected(true);
        chkEtiquetas.setText("Etiquetas de celda");
        chkEtiquetas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkEtiquetasActionPerformed(evt);
            }
        });

        lblLeyenda.setFont(new java.awt.Font("Arial", Font.PLAIN, 10));
        lblLeyenda.setText("La cobertura sólo se dibuja cuando el archivo informa coordenadas + radio + azimut + apertura. Un punto no implica presencia exacta de una persona en esa coordenada.");

        GroupLayout panelHerramientasLayout = new GroupLayout(panelHerramientas);
        panelHerramientas.setLayout(panelHerramientasLayout);
        // The tools row puts the combo box (fixed 220 wide) and the three check boxes on one line,
        // with the legend taking the full width beneath them.
        panelHerramientasLayout.setHorizontalGroup(
            panelHerramientasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelHerramientasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelHerramientasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(panelHerramientasLayout.createSequentialGroup()
                        .addComponent(lblMapaBase)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbMapaBase, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(chkCoberturas)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(chkAntenas)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(chkEtiquetas)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(lblLeyenda, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelHerramientasLayout.setVerticalGroup(
            panelHerramientasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelHerramientasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelHerramientasLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMapaBase)
                    .addComponent(cmbMapaBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(chkCoberturas)
                    .addComponent(chkAntenas)
                    .addComponent(chkEtiquetas))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblLeyenda)
                .addContainerGap())
        );

        mapaPanel.setBorder(BorderFactory.createEtchedBorder());
        mapaPanel.setMinimumSize(new java.awt.Dimension(700, 400));

        panelAcciones.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));

        lblEstado.setText("Preparando representación cartográfica...");

        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCerrarActionPerformed(evt);
            }
        });

        GroupLayout panelAccionesLayout = new GroupLayout(panelAcciones);
        panelAcciones.setLayout(panelAccionesLayout);
        panelAccionesLayout.setHorizontalGroup(
            panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelAccionesLayout.createSequentialGroup()
                .addComponent(lblEstado, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(btnCerrar))
        );
        panelAccionesLayout.setVerticalGroup(
            panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblEstado)
                .addComponent(btnCerrar))
        );

        // Only the map panel may grow vertically (preferred 480, unbounded maximum); the header,
        // context, tools and action rows stay at their preferred heights, so extra window height
        // goes to the map.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panelCabecera, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelContexto, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelHerramientas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(mapaPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addComponent(panelAcciones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(panelCabecera, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelContexto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelHerramientas, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mapaPanel, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelAcciones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Sizing to the preferred sizes happens here, before configurarVentana positions the
        // window relative to its owner.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The instanceof check skips a null selection, so the panel's base map changes only to a real
     * TipoMapaBase value.
     */
    private void cmbMapaBaseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbMapaBaseActionPerformed
        Object seleccionado = cmbMapaBase.getSelectedItem();
        if (seleccionado instanceof TipoMapaBase) {
            mapaPanel.setTipoMapaBase((TipoMapaBase) seleccionado);
        }
    }//GEN-LAST:event_cmbMapaBaseActionPerformed

    /**
     * Each check box toggles one layer by passing its new selected state, so the panel flag always
     * follows the box.
     */
    private void chkCoberturasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkCoberturasActionPerformed
        mapaPanel.setMostrarCoberturas(chkCoberturas.isSelected());
    }//GEN-LAST:event_chkCoberturasActionPerformed

    private void chkAntenasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkAntenasActionPerformed
        mapaPanel.setMostrarAntenas(chkAntenas.isSelected());
    }//GEN-LAST:event_chkAntenasActionPerformed

    private void chkEtiquetasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkEtiquetasActionPerformed
        mapaPanel.setMostrarEtiquetas(chkEtiquetas.isSelected());
    }//GEN-LAST:event_chkEtiquetasActionPerformed

    /**
     * Disposing the window raises windowClosed, where the map panel's resources are released.
     */
    private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCerrarActionPerformed
        dispose();
    }//GEN-LAST:event_btnCerrarActionPerformed



    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCerrar;
    private JCheckBox chkAntenas;
    private JCheckBox chkCoberturas;
    private JCheckBox chkEtiquetas;
    /**
     * Its model holds every TipoMapaBase value, set in configurarVentana.
     */
    private JComboBox<TipoMapaBase> cmbMapaBase;
    private JLabel lblEstado;
    private JLabel lblFiltro;
    private JLabel lblFiltroValor;
    private JLabel lblLeyenda;
    private JLabel lblLimite;
    private JLabel lblLimiteValor;
    private JLabel lblMapaBase;
    private JLabel lblRepresentaciones;
    private JLabel lblRepresentacionesValor;
    private JLabel lblSeleccion;
    private JLabel lblSeleccionValor;
    private JLabel lblSubtitulo;
    private JLabel lblTitulo;
    /**
     * Shared by the layer handlers, the wheel handler, the window listener and the map service; it
     * is created in initComponents and released when the window closes.
     */
    private MapaPreviewPanel mapaPanel;
    private JPanel panelAcciones;
    private JPanel panelCabecera;
    private JPanel panelContexto;
    private JPanel panelHerramientas;
    // End of variables declaration//GEN-END:variables
}
