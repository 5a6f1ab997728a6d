package BELDELOR;
import Herramientas.EstiloBotonDesplegableBELDELOR;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Main window. The side panel and the relational tools panel are rearranged at runtime from these
 * fields. Most layout methods return early when one of their components is null.
 */
public class Pantalla_Principal extends JFrame {
    private JButton btnBuscar;
    private JButton btnBuscarReemplazar;
    private JButton btnEliminarFila;
    private JButton btnEliminarTabla;
    private JButton btnFinBusqueda;
    private JButton btnFinalizarSesionForense;
    private JButton btnGenerarReporteForense;
    private JButton btnIniciarSesionForense;
    private JButton btnLimpiarAreaCarga;
    private JButton btnModificar;
    private JButton btnRevisar;
    private JToggleButton btnToggleAreaCargaDatos;
    private JToggleButton btnToggleExportarDatos;
    private JToggleButton btnToggleGestionDatos;
    private JToggleButton btnToggleImportarDatos;
    private JToggleButton btnToggleTrazabilidadForense;
    private JPanel jPanel_Acciones_Rápidas;
    private JLabel lblAperturaHorizontal;
    private JLabel lblAzimut;
    private JLabel lblCalle;
    private JScrollPane scrollHerramientasRedRelacionesAnalisis;
    private JLabel lblDestino;
    private JLabel lblFin;
    private JLabel lblIdCelda;
    private JLabel lblInformacionAdicional;
    private JLabel lblInicio;
    private JLabel lblLatitud;
    private JLabel lblLocalidad;
    private JLabel lblLongitud;
    private JLabel lblNumero;
    private JLabel lblOrigen;
    private JLabel lblProvincia;
    private JLabel lblRadioCobertura;
    private JLabel lblTituloAreaCargaDatos;
    private JLabel lblTituloExportarDatos;
    private JLabel lblTituloGestionDatos;
    private JLabel lblTituloImportarDatos;
    private JLabel lblTituloTrazabilidadForense;
    private JPanel panelAreaCargaDatos;
    private JPanel panelCabeceraAreaCargaDatos;
    private JPanel panelCabeceraExportarDatos;
    private JPanel panelCabeceraGestionDatos;
    private JPanel panelCabeceraImportarDatos;
    private JPanel panelCabeceraTrazabilidadForense;
    private JPanel panelContenidoAreaCargaDatos;
    private JPanel panelContenidoExportarDatos;
    private JPanel panelContenidoGestionDatos;
    private JPanel panelContenidoImportarDatos;
    private JPanel panelHerramientasRedRelacionesAnalisis;
    private JPanel panelSeccionRedRelArchivoAnalisis;
    private JPanel panelSeccionRedRelCaminosAnalisis;
    private JPanel panelSeccionRedRelFiltrosAnalisis;
    private JPanel panelSeccionRedRelOrganizacionAnalisis;
    private JPanel panelSeccionRedRelSeleccionAnalisis;
    private JToggleButton btnToggleRedRelFiltrosAnalisis;
    private JPanel panelRedRelFiltrosAnalisis;
    private JToggleButton btnToggleRedRelSeleccionAnalisis;
    private JPanel panelRedRelSeleccionAnalisis;
    private JToggleButton btnToggleRedRelOrganizacionAnalisis;
    private JPanel panelRedRelOrganizacionAnalisis;
    private JToggleButton btnToggleRedRelCaminosAnalisis;
    private JPanel panelRedRelCaminosAnalisis;
    private JToggleButton btnToggleRedRelArchivoAnalisis;
    private JPanel panelRedRelArchivoAnalisis;
    private JPanel panelContenidoTrazabilidadForense;
    private JPanel panelExportarDatos;
    private JPanel panelImportarDatos;
    private JPanel panelLateralAreaPrincipal;
    private JPanel panelTrazabilidadForense;
    private JScrollPane scrollPanelLateralAreaPrincipal;
    private JTextField txtAperturaHorizontal;
    private JTextField txtAzimut;
    private JTextField txtCalle;
    private JTextField txtDestino;
    private JTextField txtFin;
    private JTextField txtIdCelda;
    private JTextField txtInformacionAdicional;
    private JTextField txtInicio;
    private JTextField txtLatitud;
    private JTextField txtLocalidad;
    private JTextField txtLongitud;
    private JTextField txtNumero;
    private JTextField txtOrigen;
    private JTextField txtProvincia;
    private JTextField txtRadioCobertura;

    /**
     * Each toggle is bound to its own content panel. Calling this again does not stack listeners,
     * because the binding method clears the old ones first.
     */
    private void inicializarSeccionesPanelRedRelacional() {

        enlazarToggleSeccionRedRelacional(
                btnToggleRedRelFiltrosAnalisis,
                panelRedRelFiltrosAnalisis
        );

        enlazarToggleSeccionRedRelacional(
                btnToggleRedRelSeleccionAnalisis,
                panelRedRelSeleccionAnalisis
        );

        enlazarToggleSeccionRedRelacional(
                btnToggleRedRelOrganizacionAnalisis,
                panelRedRelOrganizacionAnalisis
        );

        enlazarToggleSeccionRedRelacional(
                btnToggleRedRelCaminosAnalisis,
                panelRedRelCaminosAnalisis
        );

        enlazarToggleSeccionRedRelacional(
                btnToggleRedRelArchivoAnalisis,
                panelRedRelArchivoAnalisis
        );
    }

    /**
     * Ties one toggle to the content panel it shows or hides. A null argument makes the call do
     * nothing.
     */
    private void enlazarToggleSeccionRedRelacional(
            JToggleButton toggle,
            JPanel contenido
    ) {
        if (toggle == null || contenido == null) {
            return;
        }

        // Quita los oyentes previos para que el botón solo tenga este comportamiento.
        for (ActionListener al : toggle.getActionListeners()) {
            toggle.removeActionListener(al);
        }

        // Selected means expanded (▼), unselected means collapsed (▶). The height is recomputed
        // after the visibility change so the scroll range matches.
        toggle.addActionListener(e -> {
            boolean visible = toggle.isSelected();
            contenido.setVisible(visible);
            toggle.setText(visible ? "▼" : "▶");
            actualizarAlturaHerramientasRedRelacional();
        });
    }

    private void inicializarScrollHerramientasRedRelacional() {
        if (scrollHerramientasRedRelacionesAnalisis == null
                || panelHerramientasRedRelacionesAnalisis == null) {
            return;
        }

        scrollHerramientasRedRelacionesAnalisis.setHorizontalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        );

        scrollHerramientasRedRelacionesAnalisis.setVerticalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        );

        // Each arrow or wheel step scrolls 22 px, and a page scrolls 110 px (five steps).
        scrollHerramientasRedRelacionesAnalisis.getVerticalScrollBar().setUnitIncrement(22);
        scrollHerramientasRedRelacionesAnalisis.getVerticalScrollBar().setBlockIncrement(110);

        // Any viewport resize recomputes the size, so the panel width keeps following the visible
        // width and no horizontal scrolling is needed.
        scrollHerramientasRedRelacionesAnalisis.getViewport().addChangeListener(e ->
                actualizarAlturaHerramientasRedRelacional()
        );

        // Deferred so the first pass runs after pending layout, when the viewport has a real
        // width.
        SwingUtilities.invokeLater(this::actualizarAlturaHerramientasRedRelacional);
    }

    /**
     * Recomputes the preferred height of the relational tools panel from its visible sections so
     * the scroll pane gets a matching scroll range. For example, two visible sections of 80 and
     * 120 px give 80 + 120 + 6 (one gap) + 12 = 218 px.
     */
    private void actualizarAlturaHerramientasRedRelacional() {
        if (scrollHerramientasRedRelacionesAnalisis == null
                || panelHerramientasRedRelacionesAnalisis == null) {
            return;
        }

        JPanel[] secciones = {
            panelSeccionRedRelFiltrosAnalisis,
            panelSeccionRedRelSeleccionAnalisis,
            panelSeccionRedRelOrganizacionAnalisis,
            panelSeccionRedRelCaminosAnalisis,
            panelSeccionRedRelArchivoAnalisis
        };

        int alto = 0;
        int visibles = 0;

        for (JPanel seccion : secciones) {
            if (seccion == null || !seccion.isVisible()) {
                continue;
            }

            seccion.revalidate();

            // Asking the layout manager directly gives the size computed from the children and
            // ignores any fixed preferred size set on the section panel.
            Dimension pref = seccion.getLayout() == null
                    ? seccion.getPreferredSize()
                    : seccion.getLayout().preferredLayoutSize(seccion);

            // Each visible section counts at least 1 px, even if its preferred size is null or has
            // zero height.
            alto += Math.max(1, pref == null ? 1 : pref.height);
            visibles++;
        }

        // Gaps of 6 px go only between consecutive visible sections, not before the first or after
        // the last.
        if (visibles > 1) {
            alto += (visibles - 1) * 6;
        }

        // 12 px of extra room below the last section.
        alto += 12;

        int anchoViewport = scrollHerramientasRedRelacionesAnalisis
                .getViewport()
                .getExtentSize()
                .width;

        // The extent width is 0 until the scroll pane has been laid out. In that case the width
        // falls back to the panel's own preferred width, but never less than 350 px.
        int ancho = anchoViewport > 0
                ? anchoViewport
                : Math.max(350, panelHerramientasRedRelacionesAnalisis.getPreferredSize().width);

        // Both dimensions are kept at 1 or more so the panel never gets an empty preferred size.
        Dimension dimension = new Dimension(Math.max(1, ancho), Math.max(1, alto));

        panelHerramientasRedRelacionesAnalisis.setPreferredSize(dimension);
        // A minimum width of 0 lets the panel narrow with the viewport while keeping its full
        // computed height.
        panelHerramientasRedRelacionesAnalisis.setMinimumSize(new Dimension(0, dimension.height));

        panelHerramientasRedRelacionesAnalisis.revalidate();
        panelHerramientasRedRelacionesAnalisis.repaint();

        scrollHerramientasRedRelacionesAnalisis.revalidate();
        scrollHerramientasRedRelacionesAnalisis.repaint();
    }

    /**
     * Normaliza las secciones desplegables del panel lateral del área principal
     * y reorganiza el contenido de cada una.
     */
    private void normalizarDisenoPanelesAreaPrincipal() {
        normalizarSeccionAreaPrincipal(
                panelAreaCargaDatos,
                panelCabeceraAreaCargaDatos,
                panelContenidoAreaCargaDatos,
                lblTituloAreaCargaDatos,
                btnToggleAreaCargaDatos
        );
        normalizarSeccionAreaPrincipal(
                jPanel_Acciones_Rápidas,
                panelCabeceraGestionDatos,
                panelContenidoGestionDatos,
                lblTituloGestionDatos,
                btnToggleGestionDatos
        );
        normalizarSeccionAreaPrincipal(
                panelImportarDatos,
                panelCabeceraImportarDatos,
                panelContenidoImportarDatos,
                lblTituloImportarDatos,
                btnToggleImportarDatos
        );
        normalizarSeccionAreaPrincipal(
                panelExportarDatos,
                panelCabeceraExportarDatos,
                panelContenidoExportarDatos,
                lblTituloExportarDatos,
                btnToggleExportarDatos
        );
        normalizarSeccionAreaPrincipal(
                panelTrazabilidadForense,
                panelCabeceraTrazabilidadForense,
                panelContenidoTrazabilidadForense,
                lblTituloTrazabilidadForense,
                btnToggleTrazabilidadForense
        );

        // Section structure is fixed first, then the inner content. The import content is left as
        // built.
        normalizarContenidoAreaCargaDatos();
        normalizarContenidoGestionDatos();
        normalizarContenidoExportarDatos();
        normalizarContenidoTrazabilidadForense();
    }

    /**
     * Reemplaza el layout del panel principal de cada área por una estructura
     * fija: cabecera con título y botón desplegable arriba, y contenido a
     * continuación.
     *
     * @param panelSeccion panel principal del área.
     * @param panelCabecera línea visual con el título.
     * @param panelContenido área expandible con los controles internos.
     * @param lblTitulo título descriptivo del área.
     * @param btnToggle botón para contraer o desplegar el panel completo.
     */
    private void normalizarSeccionAreaPrincipal(
            JPanel panelSeccion,
            JPanel panelCabecera,
            JPanel panelContenido,
            JLabel lblTitulo,
            JToggleButton btnToggle
    ) {
        if (panelSeccion == null || panelCabecera == null || panelContenido == null
                || lblTitulo == null || btnToggle == null) {
            return;
        }

        // The section is rebuilt from scratch, so any other child previously placed in it is
        // dropped. Only the header goes to the north and the content to the center.
        panelSeccion.removeAll();
        panelSeccion.setLayout(new BorderLayout(0, 0));
        normalizarCabeceraAreaPrincipal(panelCabecera, lblTitulo, btnToggle);
        panelSeccion.add(panelCabecera, BorderLayout.NORTH);
        panelSeccion.add(panelContenido, BorderLayout.CENTER);

        panelSeccion.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Clearing fixed sizes lets BorderLayout compute the size from header and content. A
        // hidden content panel is ignored, so the section shrinks to its header when collapsed.
        panelSeccion.setMinimumSize(null);
        panelSeccion.setPreferredSize(null);
    }

    /**
     * Ordena la cabecera de cada sección con el título a la izquierda y el botón
     * de despliegue al extremo derecho.
     */
    private void normalizarCabeceraAreaPrincipal(
            JPanel panelCabecera,
            JLabel lblTitulo,
            JToggleButton btnToggle
    ) {
        panelCabecera.removeAll();
        panelCabecera.setLayout(new BorderLayout(8, 0));
        // Padding of 6 px above and below inside a 40 px header leaves 28 px, enough for the 26 px
        // toggle.
        panelCabecera.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));

        // Minimum and preferred width are nominal. The unbounded maximum width lets BoxLayout
        // stretch the header sideways, but never beyond 40 px in height.
        Dimension altoCabecera = new Dimension(10, 40);
        panelCabecera.setMinimumSize(altoCabecera);
        panelCabecera.setPreferredSize(altoCabecera);
        panelCabecera.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        // The toggle is a fixed 26×26 square with no margin, so the arrow glyph fits without being
        // clipped.
        Dimension medidaToggle = new Dimension(26, 26);
        btnToggle.setMinimumSize(medidaToggle);
        btnToggle.setPreferredSize(medidaToggle);
        btnToggle.setMaximumSize(medidaToggle);
        btnToggle.setMargin(new Insets(0, 0, 0, 0));
        // Clicking the toggle does not take keyboard focus away from the form fields.
        btnToggle.setFocusable(false);

        panelCabecera.add(lblTitulo, BorderLayout.CENTER);
        panelCabecera.add(btnToggle, BorderLayout.EAST);
    }

    /**
     * Distribuye los botones de Gestión de Datos en dos columnas mediante un
     * GridBagLayout.
     */
    private void normalizarContenidoGestionDatos() {
        // Buttons form two columns and four rows. Both columns have weight 0.5, so they share
        // extra width equally.
        panelContenidoGestionDatos.removeAll();
        panelContenidoGestionDatos.setLayout(new GridBagLayout());
        panelContenidoGestionDatos.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        agregarBotonDobleAreaPrincipal(panelContenidoGestionDatos, btnBuscar, 0, 0);
        agregarBotonDobleAreaPrincipal(panelContenidoGestionDatos, btnFinBusqueda, 1, 0);

        agregarBotonDobleAreaPrincipal(panelContenidoGestionDatos, btnBuscarReemplazar, 0, 1);
        agregarBotonDobleAreaPrincipal(panelContenidoGestionDatos, btnModificar, 1, 1);

        agregarBotonDobleAreaPrincipal(panelContenidoGestionDatos, btnRevisar, 0, 2);
        agregarBotonDobleAreaPrincipal(panelContenidoGestionDatos, btnEliminarFila, 1, 2);

        agregarBotonDobleAreaPrincipal(panelContenidoGestionDatos, btnLimpiarAreaCarga, 0, 3);
        agregarBotonDobleAreaPrincipal(panelContenidoGestionDatos, btnEliminarTabla, 1, 3);
    }

    /**
     * Conserva el contenido del panel de exportación y solo fuerza su
     * revalidación y repintado.
     */
    private void normalizarContenidoExportarDatos() {
        // The export content keeps its existing layout. It is only revalidated and repainted.
        panelContenidoExportarDatos.revalidate();
        panelContenidoExportarDatos.repaint();
    }

    /**
     * Fuerza una sola columna para Trazabilidad Forense; cada botón ocupa todo
     * el ancho disponible.
     */
    private void normalizarContenidoTrazabilidadForense() {
        panelContenidoTrazabilidadForense.removeAll();
        panelContenidoTrazabilidadForense.setLayout(new GridBagLayout());
        panelContenidoTrazabilidadForense.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        agregarBotonAnchoCompletoAreaPrincipal(panelContenidoTrazabilidadForense, btnIniciarSesionForense, 0);
        agregarBotonAnchoCompletoAreaPrincipal(panelContenidoTrazabilidadForense, btnGenerarReporteForense, 1);
        agregarBotonAnchoCompletoAreaPrincipal(panelContenidoTrazabilidadForense, btnFinalizarSesionForense, 2);
    }

    /**
     * Ordena el formulario del Área de Carga de Datos: etiqueta a la izquierda
     * y campo expandible a la derecha.
     */
    private void normalizarContenidoAreaCargaDatos() {
        panelContenidoAreaCargaDatos.removeAll();
        panelContenidoAreaCargaDatos.setLayout(new GridBagLayout());
        panelContenidoAreaCargaDatos.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // There are fifteen rows, numbered 0 to 14. The last call does not increment because no
        // further row follows.
        int fila = 0;
        agregarCampoAreaCarga(lblIdCelda, txtIdCelda, fila++);
        agregarCampoAreaCarga(lblCalle, txtCalle, fila++);
        agregarCampoAreaCarga(lblNumero, txtNumero, fila++);
        agregarCampoAreaCarga(lblLocalidad, txtLocalidad, fila++);
        agregarCampoAreaCarga(lblProvincia, txtProvincia, fila++);
        agregarCampoAreaCarga(lblLatitud, txtLatitud, fila++);
        agregarCampoAreaCarga(lblLongitud, txtLongitud, fila++);
        agregarCampoAreaCarga(lblAzimut, txtAzimut, fila++);
        agregarCampoAreaCarga(lblRadioCobertura, txtRadioCobertura, fila++);
        agregarCampoAreaCarga(lblAperturaHorizontal, txtAperturaHorizontal, fila++);
        agregarCampoAreaCarga(lblInformacionAdicional, txtInformacionAdicional, fila++);
        agregarCampoAreaCarga(lblOrigen, txtOrigen, fila++);
        agregarCampoAreaCarga(lblDestino, txtDestino, fila++);
        agregarCampoAreaCarga(lblInicio, txtInicio, fila++);
        agregarCampoAreaCarga(lblFin, txtFin, fila);
    }

    /**
     * Ubica un botón en una celda de un GridBagLayout de dos columnas.
     */
    private void agregarBotonDobleAreaPrincipal(JPanel panel, JButton boton, int columna, int fila) {
        normalizarBotonAreaPrincipal(boton);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = columna;
        gbc.gridy = fila;
        gbc.weightx = 0.5d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // Column 0 gets 4 px on the right and column 1 gets 4 px on the left, giving an 8 px gap.
        // Every row after the first gets 6 px on top.
        gbc.insets = new Insets(fila == 0 ? 0 : 6, columna == 0 ? 0 : 4,
                0, columna == 0 ? 4 : 0);
        panel.add(boton, gbc);
    }

    /**
     * Ubica un botón ocupando toda la anchura disponible del panel.
     */
    private void agregarBotonAnchoCompletoAreaPrincipal(JPanel panel, JButton boton, int fila) {
        normalizarBotonAreaPrincipal(boton);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = fila;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // The first row has no top inset, and later rows are spaced 6 px apart.
        gbc.insets = new Insets(fila == 0 ? 0 : 6, 0, 0, 0);
        panel.add(boton, gbc);
    }

    private void normalizarBotonAreaPrincipal(JButton boton) {
        if (boton == null) {
            return;
        }
        // A minimum width of 0 lets buttons shrink below their text width in a narrow panel. The
        // height stays at 26 px in every case. The preferred width of 120 is only a starting
        // point, because fill HORIZONTAL stretches the button to its cell.
        boton.setMinimumSize(new Dimension(0, 26));
        boton.setPreferredSize(new Dimension(120, 26));
        boton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
        boton.setMargin(new Insets(2, 8, 2, 8));
    }

    /**
     * Labels sit in column 0 with weight 0 and a 125 px preferred width, plus a 12 px gap on the
     * right. Fields sit in column 1 with weight 1 and take all extra width.
     */
    private void agregarCampoAreaCarga(JLabel etiqueta, Component campo, int fila) {
        GridBagConstraints gbcEtiqueta = new GridBagConstraints();
        gbcEtiqueta.gridx = 0;
        gbcEtiqueta.gridy = fila;
        gbcEtiqueta.weightx = 0.0d;
        gbcEtiqueta.anchor = GridBagConstraints.WEST;
        gbcEtiqueta.fill = GridBagConstraints.HORIZONTAL;
        gbcEtiqueta.insets = new Insets(fila == 0 ? 0 : 6, 0, 0, 12);
        etiqueta.setPreferredSize(new Dimension(125, 22));
        panelContenidoAreaCargaDatos.add(etiqueta, gbcEtiqueta);

        GridBagConstraints gbcCampo = new GridBagConstraints();
        gbcCampo.gridx = 1;
        gbcCampo.gridy = fila;
        gbcCampo.weightx = 1.0d;
        gbcCampo.anchor = GridBagConstraints.WEST;
        gbcCampo.fill = GridBagConstraints.HORIZONTAL;
        gbcCampo.insets = new Insets(fila == 0 ? 0 : 6, 0, 0, 0);
        // A minimum width of 0 means that when space is short, GridBagLayout shrinks the fields
        // instead of overflowing the panel.
        campo.setMinimumSize(new Dimension(0, 22));
        campo.setPreferredSize(new Dimension(180, 22));
        panelContenidoAreaCargaDatos.add(campo, gbcCampo);
    }

    /**
     * Configura el panel lateral izquierdo con secciones desplegables y un scroll
     * vertical. Cada sección conserva un botón para ocultar o mostrar su contenido.
     */
    private void inicializarPanelesDesplegablesAreaPrincipal() {
        // Rebuilds the side panel as a vertical stack in a fixed order: load area, management,
        // import, export, forensic traceability. A null side panel or scroll pane leaves
        // everything untouched.
        if (panelLateralAreaPrincipal == null || scrollPanelLateralAreaPrincipal == null) {
            return;
        }

        panelLateralAreaPrincipal.removeAll();
        panelLateralAreaPrincipal.setLayout(new BoxLayout(
                panelLateralAreaPrincipal,
                BoxLayout.Y_AXIS
        ));
        // Fixed sizes are cleared so the scroll pane sees the height computed from the stacked
        // sections.
        panelLateralAreaPrincipal.setMinimumSize(null);
        panelLateralAreaPrincipal.setPreferredSize(null);
        // Autoscroll is turned off on the side panel.
        panelLateralAreaPrincipal.setAutoscrolls(false);

        scrollPanelLateralAreaPrincipal.setHorizontalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPanelLateralAreaPrincipal.setVerticalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Each wheel or arrow step scrolls 24 px.
        scrollPanelLateralAreaPrincipal.getVerticalScrollBar().setUnitIncrement(24);

        prepararSeccionDesplegableAreaPrincipal(
                panelAreaCargaDatos,
                panelContenidoAreaCargaDatos,
                btnToggleAreaCargaDatos
        );
        prepararSeccionDesplegableAreaPrincipal(
                jPanel_Acciones_Rápidas,
                panelContenidoGestionDatos,
                btnToggleGestionDatos
        );
        prepararSeccionDesplegableAreaPrincipal(
                panelImportarDatos,
                panelContenidoImportarDatos,
                btnToggleImportarDatos
        );
        prepararSeccionDesplegableAreaPrincipal(
                panelExportarDatos,
                panelContenidoExportarDatos,
                btnToggleExportarDatos
        );
        prepararSeccionDesplegableAreaPrincipal(
                panelTrazabilidadForense,
                panelContenidoTrazabilidadForense,
                btnToggleTrazabilidadForense
        );

        agregarSeccionAreaPrincipal(panelAreaCargaDatos);
        agregarSeparacionAreaPrincipal();
        agregarSeccionAreaPrincipal(jPanel_Acciones_Rápidas);
        agregarSeparacionAreaPrincipal();
        agregarSeccionAreaPrincipal(panelImportarDatos);
        agregarSeparacionAreaPrincipal();
        agregarSeccionAreaPrincipal(panelExportarDatos);
        agregarSeparacionAreaPrincipal();
        agregarSeccionAreaPrincipal(panelTrazabilidadForense);

        // As with the tools panel, the height is recomputed on every viewport change and once
        // after pending layout, when the viewport width is known.
        scrollPanelLateralAreaPrincipal.getViewport().addChangeListener(
                e -> actualizarAlturaPanelLateralAreaPrincipal());
        SwingUtilities.invokeLater(this::actualizarAlturaPanelLateralAreaPrincipal);
    }

    /**
     * Configura una sección individual y su botón de despliegue.
     */
    private void prepararSeccionDesplegableAreaPrincipal(
            JPanel panelSeccion,
            JPanel panelContenido,
            JToggleButton botonToggle
    ) {
        if (panelSeccion == null || panelContenido == null || botonToggle == null) {
            return;
        }

        panelSeccion.setMinimumSize(null);
        panelSeccion.setPreferredSize(null);
        panelSeccion.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Every section starts expanded, with the toggle selected and showing ▼, so the content
        // visibility and the toggle state agree.
        panelContenido.setVisible(true);
        botonToggle.setSelected(true);
        botonToggle.setText("▼");
        botonToggle.setFont(new Font("Segoe UI Symbol", Font.PLAIN, 12));
        botonToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        botonToggle.setToolTipText("Contraer / desplegar esta sección.");
        EstiloBotonDesplegableBELDELOR.aplicar(botonToggle);


        // The expanded state always follows isSelected. Visibility changes before the height is
        // recomputed, so the new height reflects it.
        botonToggle.addActionListener(e -> {
            boolean desplegado = botonToggle.isSelected();
            panelContenido.setVisible(desplegado);
            botonToggle.setText(desplegado ? "▼" : "▶");
            actualizarAlturaPanelLateralAreaPrincipal();
        });

        ajustarMaximoSeccionAreaPrincipal(panelSeccion);
    }

    /**
     * Agrega una sección al panel lateral alineada a la izquierda.
     */
    private void agregarSeccionAreaPrincipal(JPanel panelSeccion) {
        if (panelSeccion == null) {
            return;
        }
        // In a Y_AXIS BoxLayout, children with different alignmentX values are offset from each
        // other. Keeping every section at LEFT_ALIGNMENT lines them up on the left edge.
        panelSeccion.setAlignmentX(Component.LEFT_ALIGNMENT);
        panelLateralAreaPrincipal.add(panelSeccion);
    }

    /**
     * Genera una separación vertical fija entre secciones.
     */
    private void agregarSeparacionAreaPrincipal() {
        // The gap is a fixed 6 px. It is only added between sections, never after the last one.
        panelLateralAreaPrincipal.add(Box.createVerticalStrut(6));
    }

}
