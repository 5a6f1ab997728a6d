package BELDELOR;
import Herramientas.AjustePantallaBELDELOR;
import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Herramientas.EstiloTablaGlobalBELDELOR;
import Herramientas.TemaVisual;
import Modelo.ConfiguracionForenseSesion;
import Servicios.ServicioModoForense;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Main BELDELOR window. It also builds the settings dialog, which edits the user settings and keeps
 * forensic parameters fixed while a session is active.
 */
public class Pantalla_Principal extends javax.swing.JFrame {

    /**
     * May be null. Every use below is null-checked, and without it there is neither a forensic
     * lock nor validation on save.
     */
    private ServicioModoForense servicioModoForense;

    private javax.swing.Timer t;

    private javax.swing.JComboBox<String> cmbColorFijo;
    private javax.swing.JLabel lblEstado;

    /**
     * Shows the settings dialog in four tabs and saves the result only on OK. While a forensic
     * session is active, the cell and KMZ controls are disabled and the service validates the
     * settings again before saving.
     */
    private void mostrarPanelConfiguracion() {

        AjustesUsuario ajustes = AjustesManager.cargar();
        boolean ajustesForensesBloqueados = false;
        ConfiguracionForenseSesion configuracionForense = null;

        try {
            // Only an active session locks the dialog. The loaded settings are then replaced by
            // the session's protected configuration, so the controls show the locked values.
            if (servicioModoForense != null && servicioModoForense.obtenerSesionActiva() != null) {
                // * Modo forense activo: se carga la configuración protegida y se bloquean los controles.
                ajustesForensesBloqueados = true;
                ajustes = servicioModoForense.aplicarConfiguracionForenseActiva(ajustes);
                configuracionForense = servicioModoForense.obtenerConfiguracionForenseActiva();
            }
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo cargar la configuración protegida de la sesión forense.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Ajustes",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // The flag is assigned in two places, so it is not effectively final and lambdas cannot
        // capture it. This final copy lets the listeners below keep locked controls disabled when
        // they re-enable controls.
        final boolean bloqueoForense = ajustesForensesBloqueados;

        JPanel panelCeldas = new JPanel(new GridBagLayout());
        panelCeldas.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 5, 5, 5);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;

        JTextField txtApertura = new JTextField(String.valueOf(ajustes.getAperturaPorDefecto()), 8);
        JRadioButton rbtnKm = new JRadioButton("Kilómetros", ajustes.isRadioEnKilometros());
        JRadioButton rbtnM = new JRadioButton("Metros", !ajustes.isRadioEnKilometros());
        ButtonGroup grupoUnidad = new ButtonGroup();
        grupoUnidad.add(rbtnKm);
        grupoUnidad.add(rbtnM);

        JPanel unidadPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        unidadPanel.add(rbtnKm);
        unidadPanel.add(rbtnM);

        gc.gridx = 0;
        gc.gridy = 0;
        panelCeldas.add(new JLabel("Apertura horizontal por defecto (grados):"), gc);
        gc.gridx = 1;
        gc.weightx = 0.3;
        panelCeldas.add(txtApertura, gc);

        gc.gridx = 0;
        gc.gridy = 1;
        gc.weightx = 1.0;
        panelCeldas.add(new JLabel("Unidad del radio de cobertura:"), gc);
        gc.gridx = 1;
        panelCeldas.add(unidadPanel, gc);

        JTextArea ayudaCeldas = new JTextArea(
                "Estos parámetros se utilizan al construir los sectores de cobertura. "
                + "Los valores inválidos de apertura se reemplazan por 120° durante la exportación."
        );
        ayudaCeldas.setLineWrap(true);
        ayudaCeldas.setWrapStyleWord(true);
        ayudaCeldas.setEditable(false);
        ayudaCeldas.setOpaque(false);
        ayudaCeldas.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        gc.gridx = 0;
        gc.gridy = 2;
        gc.gridwidth = 2;
        panelCeldas.add(ayudaCeldas, gc);

        JPanel panelRepresentacion = new JPanel();
        panelRepresentacion.setLayout(new BoxLayout(panelRepresentacion, BoxLayout.Y_AXIS));
        panelRepresentacion.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Zero rows with one column stacks the options vertically, whatever their number.
        JPanel panelDetalle = new JPanel(new GridLayout(0, 1, 4, 4));
        panelDetalle.setBorder(BorderFactory.createTitledBorder("Detalle del polígono"));
        JRadioButton rbtnDetBajo = new JRadioButton("Bajo (1 punto cada 6°)");
        JRadioButton rbtnDetMedio = new JRadioButton("Medio (1 punto cada 3°)");
        JRadioButton rbtnDetAlto = new JRadioButton("Alto (1 punto por grado)");
        ButtonGroup grupoDetalle = new ButtonGroup();
        grupoDetalle.add(rbtnDetBajo);
        grupoDetalle.add(rbtnDetMedio);
        grupoDetalle.add(rbtnDetAlto);
        // A missing detail level is treated as MEDIO, so exactly one radio starts selected.
        AjustesUsuario.NivelDetallePoligono nivelDetalle = ajustes.getNivelDetallePoligono() == null
                ? AjustesUsuario.NivelDetallePoligono.MEDIO
                : ajustes.getNivelDetallePoligono();
        rbtnDetBajo.setSelected(nivelDetalle == AjustesUsuario.NivelDetallePoligono.BAJO);
        rbtnDetMedio.setSelected(nivelDetalle == AjustesUsuario.NivelDetallePoligono.MEDIO);
        rbtnDetAlto.setSelected(nivelDetalle == AjustesUsuario.NivelDetallePoligono.ALTO);
        panelDetalle.add(rbtnDetBajo);
        panelDetalle.add(rbtnDetMedio);
        panelDetalle.add(rbtnDetAlto);

        JPanel panelColor = new JPanel(new GridLayout(0, 1, 4, 4));
        panelColor.setBorder(BorderFactory.createTitledBorder("Color de los polígonos"));
        JRadioButton rbtnColorRadio = new JRadioButton("Dinámico según radio de cobertura");
        JRadioButton rbtnColorAbonado = new JRadioButton("Automático por abonado (colores bien diferenciados)");
        JRadioButton rbtnColorPersonalizado = new JRadioButton("Personalizado por abonado al exportar");
        JRadioButton rbtnColorFijo = new JRadioButton("Color fijo");
        ButtonGroup grupoColor = new ButtonGroup();
        grupoColor.add(rbtnColorRadio);
        grupoColor.add(rbtnColorAbonado);
        grupoColor.add(rbtnColorPersonalizado);
        grupoColor.add(rbtnColorFijo);
        // If the stored mode matches none of the four values, no radio is selected. Saving then
        // stores POR_RADIO through the final else at 528.
        AjustesUsuario.ModoColorKMZ modoColor = ajustes.getModoColorKMZ();
        rbtnColorRadio.setSelected(modoColor == AjustesUsuario.ModoColorKMZ.POR_RADIO);
        rbtnColorAbonado.setSelected(modoColor == AjustesUsuario.ModoColorKMZ.POR_ABONADO);
        rbtnColorPersonalizado.setSelected(modoColor == AjustesUsuario.ModoColorKMZ.PERSONALIZADO);
        rbtnColorFijo.setSelected(modoColor == AjustesUsuario.ModoColorKMZ.FIJO);
        JComboBox<String> cmbColorFijo = new JComboBox<>(new String[]{"Amarillo", "Rojo", "Verde", "Azul", "Gris", "Naranja"});
        cmbColorFijo.setSelectedItem(colorNombreDesdeHex(ajustes.getColorFijo()));
        // The stored opacity must lie between 10 and 100. SpinnerNumberModel throws
        // IllegalArgumentException if the initial value is outside its range, and the dialog would
        // then never open.
        JSpinner spnOpacidadPoligono = new JSpinner(new SpinnerNumberModel(ajustes.getOpacidadPoligono(), 10, 100, 5));
        JPanel panelOpacidad = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        panelOpacidad.add(new JLabel("Opacidad del relleno del polígono:"));
        panelOpacidad.add(spnOpacidadPoligono);
        panelOpacidad.add(new JLabel("%"));
        JCheckBox chkLeyendaAbonados = new JCheckBox("Incluir carpeta de referencias con los colores por abonado", ajustes.isIncluirLeyendaAbonados());
        JLabel lblColorAbonado = new JLabel("<html>La paleta comienza con rojo, azul y amarillo; luego utiliza secundarios y complementarios bien separados. SIN ASIGNAR se muestra en gris.</html>");
        lblColorAbonado.setBorder(BorderFactory.createEmptyBorder(2, 22, 4, 2));
        // The fixed-color combo is enabled only in FIJO mode. The legend checkbox is enabled only
        // in the per-subscriber modes (POR_ABONADO or PERSONALIZADO). The forensic lock disables
        // both. The explanatory label follows the mode alone.
        Runnable actualizarControlesColor = () -> {
            boolean fijo = rbtnColorFijo.isSelected();
            boolean abonado = rbtnColorAbonado.isSelected() || rbtnColorPersonalizado.isSelected();
            cmbColorFijo.setEnabled(!bloqueoForense && fijo);
            chkLeyendaAbonados.setEnabled(!bloqueoForense && abonado);
            lblColorAbonado.setEnabled(abonado);
        };
        rbtnColorRadio.addActionListener(e -> actualizarControlesColor.run());
        rbtnColorAbonado.addActionListener(e -> actualizarControlesColor.run());
        rbtnColorPersonalizado.addActionListener(e -> actualizarControlesColor.run());
        rbtnColorFijo.addActionListener(e -> actualizarControlesColor.run());
        panelColor.add(rbtnColorRadio);
        panelColor.add(rbtnColorAbonado);
        panelColor.add(rbtnColorPersonalizado);
        panelColor.add(lblColorAbonado);
        panelColor.add(chkLeyendaAbonados);
        panelColor.add(rbtnColorFijo);
        panelColor.add(cmbColorFijo);
        panelColor.add(panelOpacidad);

        JPanel panelEtiqueta = new JPanel(new GridLayout(0, 1, 4, 4));
        panelEtiqueta.setBorder(BorderFactory.createTitledBorder("Texto visible de cada elemento en Google Earth"));
        JCheckBox chkEtiquetaOrden = new JCheckBox("Mostrar Ord.", ajustes.isEtiquetaMostrarOrden());
        JCheckBox chkEtiquetaAbonado = new JCheckBox("Mostrar abonado (número y alias)", ajustes.isEtiquetaMostrarAbonado());
        JCheckBox chkEtiquetaCelda = new JCheckBox("Mostrar nombre o ID de celda", ajustes.isEtiquetaMostrarCelda());
        JCheckBox chkEtiquetaFechaHora = new JCheckBox("Mostrar fecha y hora de inicio", ajustes.isEtiquetaMostrarFechaHora());
        panelEtiqueta.add(chkEtiquetaOrden);
        panelEtiqueta.add(chkEtiquetaAbonado);
        panelEtiqueta.add(chkEtiquetaCelda);
        panelEtiqueta.add(chkEtiquetaFechaHora);

        JCheckBox chkExtendedData = new JCheckBox("Incluir cuadro con información detallada (ExtendedData)", ajustes.isIncluirExtendedData());
        chkExtendedData.setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));

        panelRepresentacion.add(panelDetalle);
        panelRepresentacion.add(Box.createVerticalStrut(8));
        panelRepresentacion.add(panelColor);
        panelRepresentacion.add(Box.createVerticalStrut(8));
        panelRepresentacion.add(panelEtiqueta);
        panelRepresentacion.add(chkExtendedData);
        // Listeners fire only on user clicks, so this first run sets the enabled state for the
        // loaded mode.
        actualizarControlesColor.run();

        JPanel panelEstructura = new JPanel(new GridBagLayout());
        panelEstructura.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JComboBox<String> cmbEstructura = new JComboBox<>(new String[]{
            "Sin agrupar",
            "Solo temporal",
            "Solo por abonado",
            "Abonado → temporal",
            "Temporal → abonado"
        });
        // The combo indices must match the order of the labels above and the reverse mapping at
        // 544. TEMPORAL and any value not listed map to index 1. A null structure throws
        // NullPointerException here, because switching on a null enum does.
        switch (ajustes.getEstructuraKMZ()) {
            case SIN_AGRUPAR: cmbEstructura.setSelectedIndex(0); break;
            case ABONADO: cmbEstructura.setSelectedIndex(2); break;
            case ABONADO_TEMPORAL: cmbEstructura.setSelectedIndex(3); break;
            case TEMPORAL_ABONADO: cmbEstructura.setSelectedIndex(4); break;
            case TEMPORAL: default: cmbEstructura.setSelectedIndex(1);
        }
        // DESAGRUPADO starts checked exactly when none of the four stored levels is set.
        JCheckBox chkDesagrupado = new JCheckBox("DESAGRUPADO", !ajustes.isAgruparPorAnio() && !ajustes.isAgruparPorMes() && !ajustes.isAgruparPorDia() && !ajustes.isAgruparPorHora());
        JCheckBox chkAnio = new JCheckBox("Agrupar por año", ajustes.isAgruparPorAnio());
        JCheckBox chkMes = new JCheckBox("Agrupar por mes", ajustes.isAgruparPorMes());
        JCheckBox chkDia = new JCheckBox("Agrupar por día", ajustes.isAgruparPorDia());
        JCheckBox chkHora = new JCheckBox("Agrupar por hora", ajustes.isAgruparPorHora());
        JPanel panelTemporal = new JPanel(new GridLayout(0, 1, 4, 4));
        panelTemporal.setBorder(BorderFactory.createTitledBorder("Nivel temporal"));
        panelTemporal.add(chkDesagrupado);
        panelTemporal.add(chkAnio);
        panelTemporal.add(chkMes);
        panelTemporal.add(chkDia);
        panelTemporal.add(chkHora);
        // Enforces the temporal hierarchy. A finer level turns on every coarser one (Hora → Día →
        // Mes → Año), and a missing coarser level clears the finer ones. DESAGRUPADO ends up
        // checked exactly when no level is. For example, checking only Hora yields Año, Mes, Día
        // and Hora. Unchecking Año while Mes is on turns Año back on.
        Runnable normalizarJerarquiaTemporal = () -> {
            if (chkDesagrupado.isSelected()) {
                chkAnio.setSelected(false);
                chkMes.setSelected(false);
                chkDia.setSelected(false);
                chkHora.setSelected(false);
                return;
            }

            if (chkHora.isSelected()) chkDia.setSelected(true);
            if (chkDia.isSelected()) chkMes.setSelected(true);
            if (chkMes.isSelected()) chkAnio.setSelected(true);

            if (!chkAnio.isSelected()) {
                chkMes.setSelected(false);
                chkDia.setSelected(false);
                chkHora.setSelected(false);
            } else if (!chkMes.isSelected()) {
                chkDia.setSelected(false);
                chkHora.setSelected(false);
            } else if (!chkDia.isSelected()) {
                chkHora.setSelected(false);
            }

            boolean algunoTemporal = chkAnio.isSelected() || chkMes.isSelected() || chkDia.isSelected() || chkHora.isSelected();
            chkDesagrupado.setSelected(!algunoTemporal);
        };
        // Unchecking DESAGRUPADO with no level selected turns Año on. Otherwise the normalizer
        // would see no level and check DESAGRUPADO again, so the click would have no visible
        // effect.
        chkDesagrupado.addActionListener(e -> {
            if (chkDesagrupado.isSelected()) {
                chkAnio.setSelected(false);
                chkMes.setSelected(false);
                chkDia.setSelected(false);
                chkHora.setSelected(false);
            } else if (!chkAnio.isSelected() && !chkMes.isSelected() && !chkDia.isSelected() && !chkHora.isSelected()) {
                chkAnio.setSelected(true);
            }
            normalizarJerarquiaTemporal.run();
        });
        java.awt.event.ActionListener temporalListener = e -> {
            JCheckBox origenTemporal = (JCheckBox) e.getSource();
            // DESAGRUPADO must be cleared before normalizing. While it is checked, the
            // normalizer's first branch wipes every level, which would undo the click.
            if (origenTemporal.isSelected()) chkDesagrupado.setSelected(false);
            normalizarJerarquiaTemporal.run();
        };
        chkAnio.addActionListener(temporalListener);
        chkMes.addActionListener(temporalListener);
        chkDia.addActionListener(temporalListener);
        chkHora.addActionListener(temporalListener);
        // Indices 1, 3 and 4 are the options that involve time ("Solo temporal", "Abonado →
        // temporal", "Temporal → abonado"). The other options force DESAGRUPADO and clear every
        // level. Controls stay disabled while the forensic lock is on.
        Runnable actualizarControlesEstructura = () -> {
            int indice = cmbEstructura.getSelectedIndex();
            boolean usaTiempo = indice == 1 || indice == 3 || indice == 4;
            chkDesagrupado.setEnabled(!bloqueoForense && usaTiempo);
            chkAnio.setEnabled(!bloqueoForense && usaTiempo);
            chkMes.setEnabled(!bloqueoForense && usaTiempo);
            chkDia.setEnabled(!bloqueoForense && usaTiempo);
            chkHora.setEnabled(!bloqueoForense && usaTiempo);
            if (!usaTiempo) {
                chkDesagrupado.setSelected(true);
                chkAnio.setSelected(false);
                chkMes.setSelected(false);
                chkDia.setSelected(false);
                chkHora.setSelected(false);
            } else {
                normalizarJerarquiaTemporal.run();
            }
        };
        // This listener is added after the initial selection at 220, so that selection does not
        // fire it. The explicit run at 330 sets the starting state instead.
        cmbEstructura.addActionListener(e -> actualizarControlesEstructura.run());
        JTextArea ayudaEstructura = new JTextArea(
            "Abonado → temporal crea primero una carpeta por abonado y dentro organiza Año/Mes/Día/Hora. "
            + "Temporal → abonado invierte ese orden. Los eventos compartidos se representan dentro de cada abonado relacionado "
            + "sin duplicarse en la Base de Datos."
        );
        ayudaEstructura.setLineWrap(true);
        ayudaEstructura.setWrapStyleWord(true);
        ayudaEstructura.setEditable(false);
        ayudaEstructura.setOpaque(false);
        gc = new GridBagConstraints();
        gc.insets = new Insets(5, 5, 5, 5);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;
        panelEstructura.add(new JLabel("Estructura interna del KMZ:"), gc);
        gc.gridy = 1;
        panelEstructura.add(cmbEstructura, gc);
        gc.gridy = 2;
        gc.insets = new Insets(12, 5, 5, 5);
        panelEstructura.add(panelTemporal, gc);
        gc.gridy = 3;
        gc.insets = new Insets(12, 5, 5, 5);
        panelEstructura.add(ayudaEstructura, gc);
        // Applies the enabled state and temporal rules for the loaded structure before the dialog
        // is shown.
        actualizarControlesEstructura.run();

        JPanel panelModos = new JPanel(new GridBagLayout());
        panelModos.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // A stored visual mode other than CLARO, INTERMEDIO or OSCURO leaves no radio selected.
        // Saving then stores OSCURO through the final else.
        JRadioButton rbtnClaro = new JRadioButton("Luminoso", "CLARO".equalsIgnoreCase(ajustes.getModoVisual()));
        JRadioButton rbtnPro = new JRadioButton("Intermedio", "INTERMEDIO".equalsIgnoreCase(ajustes.getModoVisual()));
        JRadioButton rbtnOscuro = new JRadioButton("Oscuro", "OSCURO".equalsIgnoreCase(ajustes.getModoVisual()));
        ButtonGroup grupoModo = new ButtonGroup();
        grupoModo.add(rbtnClaro);
        grupoModo.add(rbtnPro);
        grupoModo.add(rbtnOscuro);
        JPanel modoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        modoPanel.add(rbtnClaro);
        modoPanel.add(rbtnPro);
        modoPanel.add(rbtnOscuro);

        JRadioButton rbtnGPRS = new JRadioButton("GPRS", "GPRS".equalsIgnoreCase(ajustes.getModoOperacion()));
        // Any stored value other than "GPRS" (case-insensitive), including null, selects Llamadas
        // y SMS. That option is saved as "LLAMADAS" at 577.
        JRadioButton rbtnLySMS = new JRadioButton("Llamadas y SMS", !"GPRS".equalsIgnoreCase(ajustes.getModoOperacion()));
        ButtonGroup grupoOperacion = new ButtonGroup();
        grupoOperacion.add(rbtnGPRS);
        grupoOperacion.add(rbtnLySMS);
        JPanel operacionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        operacionPanel.add(rbtnGPRS);
        operacionPanel.add(rbtnLySMS);

        JPanel panelVisibilidadPrincipal = new JPanel(new GridLayout(0, 1, 4, 4));
        panelVisibilidadPrincipal.setBorder(BorderFactory.createTitledBorder("Paneles de la pantalla principal"));
        JPanel panelVisibilidadVistaPrevia = new JPanel(new GridLayout(0, 1, 4, 4));
        panelVisibilidadVistaPrevia.setBorder(BorderFactory.createTitledBorder("Mapa"));
        JCheckBox chkMostrarAreaCarga = new JCheckBox("Área de carga de datos", ajustes.isMostrarAreaCarga());
        JCheckBox chkMostrarAccionesRapidas = new JCheckBox("Gestión de datos / acciones rápidas", ajustes.isMostrarAccionesRapidas());
        JCheckBox chkMostrarImportar = new JCheckBox("Panel Importar", ajustes.isMostrarImportarDesde());
        JCheckBox chkMostrarExportar = new JCheckBox("Panel Exportar", ajustes.isMostrarExportar());
        JCheckBox chkMostrarVistaPrevia = new JCheckBox("Panel Vista Previa", ajustes.isMostrarVistaPrevia());
        JCheckBox chkMostrarModoForense = new JCheckBox("Panel Modo Forense", ajustes.isMostrarModoForense());
        JCheckBox chkMostrarHerramientasVP = new JCheckBox("Panel lateral del Módulo Mapa", ajustes.isMostrarHerramientasVistaPrevia());
        JCheckBox chkMostrarListadoMapaAjustes = new JCheckBox("Listado de Mapa", ajustes.isMostrarListadoMapa());
        JCheckBox chkMostrarMonitorMapaAjustes = new JCheckBox("Monitor de Reproducción", ajustes.isMostrarMonitorReproduccionMapa());
        JCheckBox chkMostrarMapasCapasAjustes = new JCheckBox("Mapa y Capas", ajustes.isMostrarMapasCapasMapa());
        JCheckBox chkMostrarHerramientasMapaAjustes = new JCheckBox("Herramientas", ajustes.isMostrarHerramientasMapa());
        JCheckBox chkMostrarCapturaMapaAjustes = new JCheckBox("Captura y Registro", ajustes.isMostrarCapturaRegistroMapa());
        panelVisibilidadPrincipal.add(chkMostrarAreaCarga);
        panelVisibilidadPrincipal.add(chkMostrarAccionesRapidas);
        panelVisibilidadPrincipal.add(chkMostrarImportar);
        panelVisibilidadPrincipal.add(chkMostrarExportar);
        panelVisibilidadPrincipal.add(chkMostrarVistaPrevia);
        panelVisibilidadPrincipal.add(chkMostrarModoForense);
        panelVisibilidadVistaPrevia.add(chkMostrarHerramientasVP);
        panelVisibilidadVistaPrevia.add(chkMostrarListadoMapaAjustes);
        panelVisibilidadVistaPrevia.add(chkMostrarMonitorMapaAjustes);
        panelVisibilidadVistaPrevia.add(chkMostrarMapasCapasAjustes);
        panelVisibilidadVistaPrevia.add(chkMostrarHerramientasMapaAjustes);
        panelVisibilidadVistaPrevia.add(chkMostrarCapturaMapaAjustes);

        gc = new GridBagConstraints();
        gc.insets = new Insets(5, 5, 5, 5);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;
        panelModos.add(new JLabel("Modo visual:"), gc);
        gc.gridy = 1;
        panelModos.add(modoPanel, gc);
        gc.gridy = 2;
        gc.insets = new Insets(18, 5, 5, 5);
        panelModos.add(new JLabel("Tipo de datos:"), gc);
        gc.gridy = 3;
        gc.insets = new Insets(5, 5, 5, 5);
        panelModos.add(operacionPanel, gc);
        gc.gridy = 4;
        gc.insets = new Insets(18, 5, 5, 5);
        panelModos.add(panelVisibilidadPrincipal, gc);
        gc.gridy = 5;
        gc.insets = new Insets(10, 5, 5, 5);
        panelModos.add(panelVisibilidadVistaPrevia, gc);

        JButton btnReset = new JButton("Restablecer ajustes predeterminados");
        // Only the controls are reset; nothing is stored unless the dialog is accepted. The
        // updaters are re-run at the end because setSelected on buttons fires no ActionEvent.
        // Also, setSelectedIndex(1) fires nothing if index 1 is already selected.
        btnReset.addActionListener(e -> {
            txtApertura.setText("120");
            rbtnKm.setSelected(true);
            rbtnDetMedio.setSelected(true);
            rbtnColorAbonado.setSelected(true);
            cmbColorFijo.setSelectedItem("Amarillo");
            spnOpacidadPoligono.setValue(50);
            chkEtiquetaOrden.setSelected(true);
            chkEtiquetaAbonado.setSelected(false);
            chkEtiquetaCelda.setSelected(true);
            chkEtiquetaFechaHora.setSelected(false);
            chkLeyendaAbonados.setSelected(true);
            chkExtendedData.setSelected(true);
            cmbEstructura.setSelectedIndex(1);
            chkDesagrupado.setSelected(false);
            chkAnio.setSelected(true);
            chkMes.setSelected(true);
            chkDia.setSelected(true);
            chkHora.setSelected(true);
            rbtnClaro.setSelected(true);
            rbtnLySMS.setSelected(true);
            chkMostrarAreaCarga.setSelected(true);
            chkMostrarAccionesRapidas.setSelected(true);
            chkMostrarImportar.setSelected(true);
            chkMostrarExportar.setSelected(true);
            chkMostrarVistaPrevia.setSelected(true);
            chkMostrarModoForense.setSelected(true);
            chkMostrarHerramientasVP.setSelected(true);
            chkMostrarListadoMapaAjustes.setSelected(true);
            chkMostrarMonitorMapaAjustes.setSelected(true);
            chkMostrarMapasCapasAjustes.setSelected(true);
            chkMostrarHerramientasMapaAjustes.setSelected(true);
            chkMostrarCapturaMapaAjustes.setSelected(true);
            actualizarControlesColor.run();
            actualizarControlesEstructura.run();
        });
        
        JLabel lblBloqueoForense = null;

        // The lock covers the Celdas tab, the KMZ tabs and the data type. The visual mode and the
        // panel-visibility checkboxes stay editable. The updaters honour bloqueoForense, so they
        // never re-enable these controls.
        if (ajustesForensesBloqueados) {
            // * Bloqueo visual adicional: también se deshabilitan en la UI porque el servicio validará al guardar.
            txtApertura.setEditable(false);
            txtApertura.setEnabled(false);
            rbtnKm.setEnabled(false);
            rbtnM.setEnabled(false);
            rbtnDetBajo.setEnabled(false);
            rbtnDetMedio.setEnabled(false);
            rbtnDetAlto.setEnabled(false);
            rbtnColorRadio.setEnabled(false);
            rbtnColorAbonado.setEnabled(false);
            rbtnColorPersonalizado.setEnabled(false);
            rbtnColorFijo.setEnabled(false);
            cmbColorFijo.setEnabled(false);
            spnOpacidadPoligono.setEnabled(false);
            chkLeyendaAbonados.setEnabled(false);
            chkEtiquetaOrden.setEnabled(false);
            chkEtiquetaAbonado.setEnabled(false);
            chkEtiquetaCelda.setEnabled(false);
            chkEtiquetaFechaHora.setEnabled(false);
            chkExtendedData.setEnabled(false);
            cmbEstructura.setEnabled(false);
            chkDesagrupado.setEnabled(false);
            chkAnio.setEnabled(false);
            chkMes.setEnabled(false);
            chkDia.setEnabled(false);
            chkHora.setEnabled(false);
            rbtnGPRS.setEnabled(false);
            rbtnLySMS.setEnabled(false);
            btnReset.setEnabled(false);

            // When the session exposes no configuration object, the banner shows "No disponible"
            // instead of a hash.
            String hashConfiguracion = configuracionForense == null
                    ? "No disponible"
                    : configuracionForense.getHashConfiguracionSha256();
            lblBloqueoForense = new JLabel(
                    "<html><b>Sesión forense activa.</b> Los parámetros de celdas y exportación KMZ permanecen fijados hasta el cierre de la sesión.<br>"
                    + "SHA-256 de configuración: " + hashConfiguracion + "<br>"
                    + "El modo visual y la visibilidad de los paneles sí pueden modificarse.</html>"
            );
            lblBloqueoForense.setBorder(BorderFactory.createEmptyBorder(5, 8, 8, 8));
        }

        JTabbedPane pestañas = new JTabbedPane();
        pestañas.addTab("Celdas", AjustePantallaBELDELOR.desplazarDesdeArriba(panelCeldas));
        pestañas.addTab("Representación KMZ", AjustePantallaBELDELOR.desplazarDesdeArriba(panelRepresentacion));
        pestañas.addTab("Estructura KMZ", AjustePantallaBELDELOR.desplazarDesdeArriba(panelEstructura));
        pestañas.addTab("Interfaz y datos", AjustePantallaBELDELOR.desplazarDesdeArriba(panelModos));
        // Fixes the dialog's preferred size. Each tab is wrapped so its content starts at the top.
        pestañas.setPreferredSize(new Dimension(800, 580));

        JPanel panelPrincipal = new JPanel(new BorderLayout(8, 8));
        if (lblBloqueoForense != null) {
            panelPrincipal.add(lblBloqueoForense, BorderLayout.NORTH);
        }
        panelPrincipal.add(pestañas, BorderLayout.CENTER);
        panelPrincipal.add(btnReset, BorderLayout.SOUTH);

        // Cancelling or closing the dialog returns without saving. The settings on disk stay
        // unchanged.
        int resultado = AjustePantallaBELDELOR.confirmar(
                this,
                panelPrincipal,
                ajustesForensesBloqueados ? "Ajustes - Parámetros forenses bloqueados" : "Ajustes de BELDELOR",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
        );
        if (resultado != JOptionPane.OK_OPTION) {
            return;
        }

        try {
            // Accepts whole degrees from 10 to 360 after trimming spaces. Anything else falls back
            // to 120. For example, " 90 " gives 90, while "400", "5" and "abc" each give 120.
            int apertura = Integer.parseInt(txtApertura.getText().trim());
            ajustes.setAperturaPorDefecto(apertura >= 10 && apertura <= 360 ? apertura : 120);
        } catch (Exception e) {
            ajustes.setAperturaPorDefecto(120);
        }
        ajustes.setRadioEnKilometros(rbtnKm.isSelected());
        if (rbtnColorAbonado.isSelected()) {
            ajustes.setModoColorKMZ(AjustesUsuario.ModoColorKMZ.POR_ABONADO);
        } else if (rbtnColorPersonalizado.isSelected()) {
            ajustes.setModoColorKMZ(AjustesUsuario.ModoColorKMZ.PERSONALIZADO);
        } else if (rbtnColorFijo.isSelected()) {
            ajustes.setModoColorKMZ(AjustesUsuario.ModoColorKMZ.FIJO);
        } else {
            ajustes.setModoColorKMZ(AjustesUsuario.ModoColorKMZ.POR_RADIO);
        }
        // The fixed color is stored whatever mode is selected, so it survives switching to another
        // mode and back.
        ajustes.setColorFijo(colorHexDesdeNombre((String) cmbColorFijo.getSelectedItem()));
        ajustes.setOpacidadPoligono(((Number) spnOpacidadPoligono.getValue()).intValue());
        ajustes.setIncluirLeyendaAbonados(chkLeyendaAbonados.isSelected());
        ajustes.setEtiquetaMostrarOrden(chkEtiquetaOrden.isSelected());
        ajustes.setEtiquetaMostrarAbonado(chkEtiquetaAbonado.isSelected());
        ajustes.setEtiquetaMostrarCelda(chkEtiquetaCelda.isSelected());
        ajustes.setEtiquetaMostrarFechaHora(chkEtiquetaFechaHora.isSelected());
        if (rbtnClaro.isSelected()) ajustes.setModoVisual("CLARO");
        else if (rbtnPro.isSelected()) ajustes.setModoVisual("INTERMEDIO");
        else ajustes.setModoVisual("OSCURO");

        if (rbtnDetBajo.isSelected()) ajustes.setNivelDetallePoligono(AjustesUsuario.NivelDetallePoligono.BAJO);
        else if (rbtnDetAlto.isSelected()) ajustes.setNivelDetallePoligono(AjustesUsuario.NivelDetallePoligono.ALTO);
        else ajustes.setNivelDetallePoligono(AjustesUsuario.NivelDetallePoligono.MEDIO);
        // Mirror of the switch at 220. Index 1 and any unexpected index store TEMPORAL.
        switch (cmbEstructura.getSelectedIndex()) {
            case 0: ajustes.setEstructuraKMZ(AjustesUsuario.EstructuraKMZ.SIN_AGRUPAR); break;
            case 2: ajustes.setEstructuraKMZ(AjustesUsuario.EstructuraKMZ.ABONADO); break;
            case 3: ajustes.setEstructuraKMZ(AjustesUsuario.EstructuraKMZ.ABONADO_TEMPORAL); break;
            case 4: ajustes.setEstructuraKMZ(AjustesUsuario.EstructuraKMZ.TEMPORAL_ABONADO); break;
            default: ajustes.setEstructuraKMZ(AjustesUsuario.EstructuraKMZ.TEMPORAL);
        }
        // Normalizes once more before reading the checkboxes, so the stored flags always follow
        // the hierarchy. When DESAGRUPADO is checked, all four flags are stored as false.
        normalizarJerarquiaTemporal.run();
        if (chkDesagrupado.isSelected()) {
            chkAnio.setSelected(false);
            chkMes.setSelected(false);
            chkDia.setSelected(false);
            chkHora.setSelected(false);
        }
        ajustes.setAgruparPorAnio(chkAnio.isSelected());
        ajustes.setAgruparPorMes(chkMes.isSelected());
        ajustes.setAgruparPorDia(chkDia.isSelected());
        ajustes.setAgruparPorHora(chkHora.isSelected());
        ajustes.setIncluirExtendedData(chkExtendedData.isSelected());

        ajustes.setMostrarAreaCarga(chkMostrarAreaCarga.isSelected());
        ajustes.setMostrarAccionesRapidas(chkMostrarAccionesRapidas.isSelected());
        ajustes.setMostrarImportarDesde(chkMostrarImportar.isSelected());
        ajustes.setMostrarExportar(chkMostrarExportar.isSelected());
        ajustes.setMostrarVistaPrevia(chkMostrarVistaPrevia.isSelected());
        ajustes.setMostrarModoForense(chkMostrarModoForense.isSelected());
        ajustes.setMostrarHerramientasVistaPrevia(chkMostrarHerramientasVP.isSelected());
        ajustes.setMostrarListadoMapa(chkMostrarListadoMapaAjustes.isSelected());
        // Always stored as visible, since no checkbox in this dialog covers it.
        ajustes.setMostrarControlesTemporalesMapa(true);
        ajustes.setMostrarMonitorReproduccionMapa(chkMostrarMonitorMapaAjustes.isSelected());
        ajustes.setMostrarMapasCapasMapa(chkMostrarMapasCapasAjustes.isSelected());
        ajustes.setMostrarHerramientasMapa(chkMostrarHerramientasMapaAjustes.isSelected());
        ajustes.setMostrarCapturaRegistroMapa(chkMostrarCapturaMapaAjustes.isSelected());
        ajustes.setModoOperacion(rbtnGPRS.isSelected() ? "GPRS" : "LLAMADAS");

        // The order matters: validate, then save, then apply. If validation throws, nothing is
        // written and the panels and theme stay as they were.
        try {
            if (servicioModoForense != null) {
                // * Defensa doble: aunque la UI esté deshabilitada, el servicio rechaza cambios protegidos.
                servicioModoForense.validarConfiguracionForenseInmutable(ajustes);
            }

            AjustesManager.guardar(ajustes);
            aplicarVisibilidadPanelesDesdeAjustes(ajustes);
            // The table style is reinstalled only when the theme was actually applied. When it was
            // not, the status message says the mode takes effect after a restart.
            boolean visualAplicado = TemaVisual.aplicar(ajustes.getModoVisual(), this);
            if (visualAplicado) {
                EstiloTablaGlobalBELDELOR.instalar(this);
            }
            sincronizarMenuModoVisual(ajustes.getModoVisual());
            actualizarEncabezadosTabla();
            // Message priority: a theme pending restart comes first. Next, under the forensic
            // lock, only interface changes can have taken effect. Otherwise the status reports a
            // normal save.
            lblEstado.setText(
                    !visualAplicado ? "Ajustes guardados. El modo visual se aplicará al reiniciar BELDELOR."
                    : ajustesForensesBloqueados ? "Se actualizó únicamente la visualización de la interfaz."
                    : "Los ajustes fueron guardados correctamente."
            );
            lblEstado.setForeground(Color.BLUE);
            t.start();
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudieron guardar los ajustes.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Ajustes bloqueados",
                    JOptionPane.WARNING_MESSAGE
            );
            // After a rejected save, the protected configuration is written back into the local
            // settings. This keeps them consistent with the active session.
            if (servicioModoForense != null) {
                // * Se restaura la configuración protegida en los ajustes locales tras el rechazo.
                servicioModoForense.restaurarConfiguracionForenseActivaEnAjustesLocales();
            }
            // This branch also runs when saving fails outside forensic mode.
            lblEstado.setText("No se modificaron los ajustes protegidos.");
            lblEstado.setForeground(Color.RED);
            t.start();
        }
    }

}
