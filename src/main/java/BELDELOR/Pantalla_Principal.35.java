package BELDELOR;
import Modelo.SesionModoForense;
import Servicios.ServicioModoForense;

import javax.swing.JFrame;

/**
 * Main application window. Here it builds the forensic session form, reports forensic-mode errors,
 * and enables or disables license-dependent tabs.
 */
public class Pantalla_Principal extends JFrame {

    private ServicioModoForense servicioModoForense;

    private javax.swing.JPanel AreaPrincipal;
    private javax.swing.JTabbedPane TabCentral;
    private javax.swing.JPanel panelModuloAnalisis;
    private javax.swing.JPanel panelModuloMapa;

    /**
     * Shows the new forensic session form as a modal dialog and keeps showing it until the
     * required fields pass or the user backs out. It returns null on cancel or close, and a filled
     * session otherwise.
     */
    private SesionModoForense mostrarFormularioNuevaSesionForense() {
        javax.swing.JTextField txtOperadorNombreApellido = crearCampoTextoForense();
        javax.swing.JTextField txtOperadorJerarquiaCargo = crearCampoTextoForense();
        javax.swing.JTextField txtOperadorDependencia = crearCampoTextoForense();
        javax.swing.JTextField txtOperadorCorreo = crearCampoTextoForense();
        javax.swing.JTextArea txtOperadorObservaciones = crearAreaTextoForense(5, 40);

        javax.swing.JTextField txtNumeroCausa = crearCampoTextoForense();
        javax.swing.JTextField txtCaratula = crearCampoTextoForense();
        javax.swing.JTextField txtAutoridadRequirente = crearCampoTextoForense();
        javax.swing.JTextField txtUnidadInterviniente = crearCampoTextoForense();
        javax.swing.JTextField txtOficioRequerimiento = crearCampoTextoForense();
        javax.swing.JTextArea txtCausaObservaciones = crearAreaTextoForense(5, 40);

        String modoOperacion = obtenerModoOperacionActualParaForense();
        String versionBeldelor = obtenerVersionBeldelorParaForense();
        Modelo.DatosLicenciaForense datosLicencia = servicioModoForense.obtenerDatosLicenciaForense();
        // "No identificado" is used only when the property is absent.
        String usuarioSistema = System.getProperty("user.name", "No identificado");
        String equipo = obtenerEquipoParaFormularioForense();

        javax.swing.JPanel panelOperador = crearPanelFormularioForense();
        agregarCampoFormularioForense(panelOperador, 0, "Nombre y apellido (*):", txtOperadorNombreApellido);
        agregarCampoFormularioForense(panelOperador, 1, "Jerarquía / cargo / función:", txtOperadorJerarquiaCargo);
        agregarCampoFormularioForense(panelOperador, 2, "Dependencia / institución:", txtOperadorDependencia);
        agregarCampoFormularioForense(panelOperador, 3, "Correo electrónico(*):", txtOperadorCorreo);
        agregarAreaFormularioForense(panelOperador, 4, "Observaciones del operador:", txtOperadorObservaciones);
        // Glue with weighty 1 takes all spare height, keeping the rows packed at the top of the
        // tab instead of spread out.
        agregarRellenoVerticalFormularioForense(panelOperador, 5);

        javax.swing.JPanel panelCausa = crearPanelFormularioForense();
        agregarCampoFormularioForense(panelCausa, 0, "Número de causa / expediente (*):", txtNumeroCausa);
        agregarCampoFormularioForense(panelCausa, 1, "Carátula:", txtCaratula);
        agregarCampoFormularioForense(panelCausa, 2, "Autoridad requirente:", txtAutoridadRequirente);
        agregarCampoFormularioForense(panelCausa, 3, "Juzgado / fiscalía / unidad interviniente:", txtUnidadInterviniente);
        agregarCampoFormularioForense(panelCausa, 4, "Oficio / requerimiento:", txtOficioRequerimiento);
        agregarAreaFormularioForense(panelCausa, 5, "Observaciones de la causa:", txtCausaObservaciones);
        // Row 6 is empty. GridBagLayout gives a row with no components no height, so the glue
        // still sits directly under the observations.
        agregarRellenoVerticalFormularioForense(panelCausa, 7);

        javax.swing.JPanel panelAutomaticos = crearPanelFormularioForense();
        agregarDatoTecnicoForense(panelAutomaticos, 0, "Usuario del sistema operativo:", usuarioSistema);
        agregarDatoTecnicoForense(panelAutomaticos, 1, "Equipo / host:", equipo);
        agregarDatoTecnicoForense(panelAutomaticos, 2, "Modo de operación:", modoOperacion);
        agregarDatoTecnicoForense(panelAutomaticos, 3, "Versión de BELDELOR:", versionBeldelor);
        // License values go through valorVisual, so missing data shows as "No disponible" rather
        // than an empty box.
        agregarDatoTecnicoForense(panelAutomaticos, 4, "CUI del equipo:", valorVisual(datosLicencia.getCuiLocal()));
        agregarDatoTecnicoForense(panelAutomaticos, 5, "CUI_INDEX:", valorVisual(datosLicencia.getCuiIndex()));
        agregarDatoTecnicoForense(panelAutomaticos, 6, "ID de licencia:", valorVisual(datosLicencia.getIdLicencia()));
        agregarDatoTecnicoForense(panelAutomaticos, 7, "Estado de licencia:", valorVisual(datosLicencia.getEstadoLicencia()));
        agregarDatoTecnicoForense(panelAutomaticos, 8, "Tipo de licencia:", valorVisual(datosLicencia.getTipoLicencia()));
        agregarDatoTecnicoForense(panelAutomaticos, 9, "Vencimiento:", valorVisual(datosLicencia.getFechaVencimiento()));
        agregarDatoTecnicoForense(panelAutomaticos, 10, "Origen de validación:", valorVisual(datosLicencia.getOrigenValidacion()));
        agregarDatoTecnicoForense(panelAutomaticos, 11, "Última conexión online:", valorVisual(datosLicencia.getUltimaConexionOnline()));
        agregarDatoTecnicoForense(panelAutomaticos, 12, "Límite offline actual:", valorVisual(datosLicencia.getFechaLimiteOffline()));
        agregarDatoTecnicoForense(panelAutomaticos, 13, "Trazabilidad e Integridad Forense:", datosLicencia.isModuloForenseHabilitado() ? "HABILITADO" : "NO HABILITADO");
        agregarDatoTecnicoForense(panelAutomaticos, 14, "Módulo Analítico:", datosLicencia.isModuloReporteHabilitado() ? "HABILITADO" : "NO HABILITADO");
        agregarDatoTecnicoForense(panelAutomaticos, 15, "Activación inicial registrada:", datosLicencia.isActivacionInicialRegistrada() ? "SÍ" : "NO");
        agregarRellenoVerticalFormularioForense(panelAutomaticos, 16);

        javax.swing.JTabbedPane pestanas = new javax.swing.JTabbedPane();
        pestanas.addTab("Operador", crearScrollFormularioForense(panelOperador));
        pestanas.addTab("Causa", crearScrollFormularioForense(panelCausa));
        pestanas.addTab("Datos técnicos", crearScrollFormularioForense(panelAutomaticos));
        pestanas.setSelectedIndex(0);

        javax.swing.JPanel contenido = new javax.swing.JPanel(new java.awt.BorderLayout(10, 10));
        contenido.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Fixed preferred size for the dialog body. Longer tabs scroll inside it rather than
        // growing the dialog.
        contenido.setPreferredSize(new java.awt.Dimension(860, 560));
        javax.swing.JLabel lblIndicacion = new javax.swing.JLabel(
            "<html>Complete los datos obligatorios para iniciar la sesión de Integridad y Trazabilidad.</html>"
        );
        lblIndicacion.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 4, 2));
        contenido.add(lblIndicacion, java.awt.BorderLayout.NORTH);
        contenido.add(pestanas, java.awt.BorderLayout.CENTER);

        // The same content panel is shown again on every pass, so whatever the user typed stays in
        // the fields after a warning.
        while (true) {
            int opcion = javax.swing.JOptionPane.showConfirmDialog(
                this,
                contenido,
                "BELDELOR - Iniciar sesión forense",
                javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE
            );

            // Any answer other than OK ends the form with null, including closing the window
            // (CLOSED_OPTION).
            if (opcion != javax.swing.JOptionPane.OK_OPTION) {
                return null;
            }

            String operadorNombreApellido = txtOperadorNombreApellido.getText() == null ? "" : txtOperadorNombreApellido.getText().trim();
            String numeroCausa = txtNumeroCausa.getText() == null ? "" : txtNumeroCausa.getText().trim();
            String correo = txtOperadorCorreo.getText() == null ? "" : txtOperadorCorreo.getText().trim();

            // Checks run in this order: email present, name present, case number present, then
            // email format. Each failure selects the tab holding the field and focuses it before
            // the dialog is shown again.
            if (correo.isEmpty()) {
                javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Debe ingresar el correo electrónico del operador.",
                    "BELDELOR - Dato obligatorio",
                    javax.swing.JOptionPane.WARNING_MESSAGE
                );
                pestanas.setSelectedIndex(0);
                txtOperadorCorreo.requestFocusInWindow();
                continue;
            }

            if (operadorNombreApellido.isEmpty()) {
                javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Debe ingresar el nombre y apellido del operador.",
                    "BELDELOR - Dato obligatorio",
                    javax.swing.JOptionPane.WARNING_MESSAGE
                );
                pestanas.setSelectedIndex(0);
                txtOperadorNombreApellido.requestFocusInWindow();
                continue;
            }

            if (numeroCausa.isEmpty()) {
                javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Debe ingresar el número de causa o expediente.",
                    "BELDELOR - Dato obligatorio",
                    javax.swing.JOptionPane.WARNING_MESSAGE
                );
                pestanas.setSelectedIndex(1);
                txtNumeroCausa.requestFocusInWindow();
                continue;
            }

            // The format check treats an empty address as valid, so the emptiness check above is
            // what makes the email required.
            if (!correo.isEmpty() && !correoPareceValidoParaForense(correo)) {
                javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "El correo electrónico ingresado no tiene un formato válido.",
                    "BELDELOR - Correo no válido",
                    javax.swing.JOptionPane.WARNING_MESSAGE
                );
                pestanas.setSelectedIndex(0);
                txtOperadorCorreo.requestFocusInWindow();
                continue;
            }

            SesionModoForense sesion = new SesionModoForense();
            sesion.setOperadorNombreApellido(operadorNombreApellido);
            // Optional fields are stored exactly as typed, without trimming. Only name, email and
            // case number are trimmed.
            sesion.setOperadorJerarquiaCargo(txtOperadorJerarquiaCargo.getText());
            sesion.setOperadorDependenciaInstitucion(txtOperadorDependencia.getText());
            sesion.setOperadorCorreo(correo);
            sesion.setOperadorObservaciones(txtOperadorObservaciones.getText());
            sesion.setNumeroCausaExpediente(numeroCausa);
            sesion.setCaratula(txtCaratula.getText());
            sesion.setAutoridadRequirente(txtAutoridadRequirente.getText());
            sesion.setUnidadInterviniente(txtUnidadInterviniente.getText());
            sesion.setOficioRequerimiento(txtOficioRequerimiento.getText());
            sesion.setCausaObservaciones(txtCausaObservaciones.getText());
            // Mode and version are read once, before the dialog opens, so a settings change while
            // the form is open is not picked up.
            sesion.setModoOperacion(modoOperacion);
            sesion.setVersionBeldelor(versionBeldelor);
            return sesion;
        }
    }

    private javax.swing.JTextField crearCampoTextoForense() {
        javax.swing.JTextField campo = new javax.swing.JTextField();
        // Minimum width 280 keeps fields readable when the form is narrowed below the 460
        // preferred width.
        campo.setPreferredSize(new java.awt.Dimension(460, 30));
        campo.setMinimumSize(new java.awt.Dimension(280, 30));
        return campo;
    }

    private javax.swing.JTextArea crearAreaTextoForense(int filas, int columnas) {
        // Word wrapping keeps long notes inside the width, since the field is never scrolled
        // sideways.
        javax.swing.JTextArea area = new javax.swing.JTextArea(filas, columnas);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setTabSize(4);
        return area;
    }

    private javax.swing.JPanel crearPanelFormularioForense() {
        javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridBagLayout());
        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 14, 14, 14));
        return panel;
    }

    private void agregarCampoFormularioForense(javax.swing.JPanel panel, int fila, String textoEtiqueta, javax.swing.JComponent componente) {
        java.awt.GridBagConstraints gbcEtiqueta = new java.awt.GridBagConstraints();
        gbcEtiqueta.gridx = 0;
        gbcEtiqueta.gridy = fila;
        // Labels get no extra width. Column 1 has weight 1 and absorbs all horizontal growth.
        gbcEtiqueta.weightx = 0;
        gbcEtiqueta.fill = java.awt.GridBagConstraints.NONE;
        gbcEtiqueta.anchor = java.awt.GridBagConstraints.WEST;
        gbcEtiqueta.insets = new java.awt.Insets(5, 0, 5, 14);

        javax.swing.JLabel etiqueta = new javax.swing.JLabel(textoEtiqueta);
        etiqueta.setPreferredSize(new java.awt.Dimension(250, 30));
        panel.add(etiqueta, gbcEtiqueta);

        java.awt.GridBagConstraints gbcComponente = new java.awt.GridBagConstraints();
        gbcComponente.gridx = 1;
        gbcComponente.gridy = fila;
        gbcComponente.weightx = 1;
        gbcComponente.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbcComponente.anchor = java.awt.GridBagConstraints.WEST;
        gbcComponente.insets = new java.awt.Insets(5, 0, 5, 0);
        panel.add(componente, gbcComponente);
    }

    private void agregarAreaFormularioForense(javax.swing.JPanel panel, int fila, String textoEtiqueta, javax.swing.JTextArea area) {
        java.awt.GridBagConstraints gbcEtiqueta = new java.awt.GridBagConstraints();
        gbcEtiqueta.gridx = 0;
        gbcEtiqueta.gridy = fila;
        gbcEtiqueta.weightx = 0;
        gbcEtiqueta.fill = java.awt.GridBagConstraints.NONE;
        // Anchored to the top, with a 7-pixel top inset against the area's 5, so the label lines
        // up with the first text line instead of the area's middle.
        gbcEtiqueta.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbcEtiqueta.insets = new java.awt.Insets(7, 0, 5, 14);

        javax.swing.JLabel etiqueta = new javax.swing.JLabel(textoEtiqueta);
        etiqueta.setPreferredSize(new java.awt.Dimension(250, 30));
        panel.add(etiqueta, gbcEtiqueta);

        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(area);
        // Preferred about five lines of height, minimum 100 pixels, so the area stays usable when
        // the dialog is small.
        scroll.setPreferredSize(new java.awt.Dimension(460, 120));
        scroll.setMinimumSize(new java.awt.Dimension(280, 100));

        java.awt.GridBagConstraints gbcArea = new java.awt.GridBagConstraints();
        gbcArea.gridx = 1;
        gbcArea.gridy = fila;
        gbcArea.weightx = 1;
        gbcArea.weighty = 0;
        gbcArea.fill = java.awt.GridBagConstraints.BOTH;
        gbcArea.anchor = java.awt.GridBagConstraints.WEST;
        gbcArea.insets = new java.awt.Insets(5, 0, 5, 0);
        panel.add(scroll, gbcArea);
    }

    private void agregarDatoTecnicoForense(javax.swing.JPanel panel, int fila, String textoEtiqueta, String valor) {
        java.awt.GridBagConstraints gbcEtiqueta = new java.awt.GridBagConstraints();
        gbcEtiqueta.gridx = 0;
        gbcEtiqueta.gridy = fila;
        gbcEtiqueta.weightx = 0;
        gbcEtiqueta.fill = java.awt.GridBagConstraints.NONE;
        gbcEtiqueta.anchor = java.awt.GridBagConstraints.WEST;
        gbcEtiqueta.insets = new java.awt.Insets(4, 0, 4, 14);

        javax.swing.JLabel etiqueta = new javax.swing.JLabel(textoEtiqueta);
        etiqueta.setPreferredSize(new java.awt.Dimension(250, 26));
        panel.add(etiqueta, gbcEtiqueta);

        // Null values display as empty. The field is read-only but stays focusable so its text can
        // be selected and copied.
        javax.swing.JTextField campoValor = new javax.swing.JTextField(valor == null ? "" : valor);
        campoValor.setEditable(false);
        campoValor.setFocusable(true);
        campoValor.setPreferredSize(new java.awt.Dimension(460, 28));
        campoValor.setMinimumSize(new java.awt.Dimension(280, 28));
        // Puts the caret at the start so long values show their beginning rather than their end.
        campoValor.setCaretPosition(0);

        java.awt.GridBagConstraints gbcValor = new java.awt.GridBagConstraints();
        gbcValor.gridx = 1;
        gbcValor.gridy = fila;
        gbcValor.weightx = 1;
        gbcValor.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbcValor.anchor = java.awt.GridBagConstraints.WEST;
        gbcValor.insets = new java.awt.Insets(4, 0, 4, 0);
        panel.add(campoValor, gbcValor);
    }

    private void agregarRellenoVerticalFormularioForense(javax.swing.JPanel panel, int fila) {
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = fila;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = java.awt.GridBagConstraints.BOTH;
        panel.add(javax.swing.Box.createGlue(), gbc);
    }

    private javax.swing.JScrollPane crearScrollFormularioForense(javax.swing.JPanel panel) {
        // With horizontal scrolling off, the form panel is held to the viewport width and scrolls
        // only vertically.
        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(
            panel,
            javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );
        scroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        // Scrolls 16 pixels per wheel notch or arrow click instead of the default single pixel.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    /**
     * Falls back to "LLAMADAS" when settings are missing, the mode is blank, or loading throws.
     * The form therefore always has a mode to record.
     */
    private String obtenerModoOperacionActualParaForense() {
        try {
            Herramientas.AjustesUsuario ajustes = Herramientas.AjustesManager.cargar();
            if (ajustes == null || ajustes.getModoOperacion() == null || ajustes.getModoOperacion().trim().isEmpty()) {
                return "LLAMADAS";
            }
            return ajustes.getModoOperacion().trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "LLAMADAS";
        }
    }

    private String obtenerVersionBeldelorParaForense() {
        // Centraliza la versión visual utilizada por Integridad y Trazabilidad.
        return "7.5.1-R6";
    }

    /**
     * getLocalHost can throw when the host name does not resolve. That case, like a blank name,
     * shows "No identificado" instead of failing the form.
     */
    private String obtenerEquipoParaFormularioForense() {
        try {
            java.net.InetAddress localHost = java.net.InetAddress.getLocalHost();
            if (localHost == null || localHost.getHostName() == null || localHost.getHostName().trim().isEmpty()) {
                return "No identificado";
            }
            return localHost.getHostName().trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "No identificado";
        }
    }

    private boolean correoPareceValidoParaForense(String correo) {
        if (correo == null || correo.trim().isEmpty()) {
            return true;
        }
        String valor = correo.trim();
        int arroba = valor.indexOf('@');
        int ultimoPunto = valor.lastIndexOf('.');
        return arroba > 0
            && arroba == valor.lastIndexOf('@')
            && ultimoPunto > arroba + 1
            && ultimoPunto < valor.length() - 1
            && !valor.contains(" ");
    }

    /**
     * Accepts null license data and shows "No identificado" for every field in that case.
     */
    private void mostrarModuloForenseNoHabilitado(Modelo.DatosLicenciaForense datosLicencia) {
        String idLicencia = datosLicencia == null ? "No identificado" : valorVisual(datosLicencia.getIdLicencia());
        String tipoLicencia = datosLicencia == null ? "No identificado" : valorVisual(datosLicencia.getTipoLicencia());
        String estado = datosLicencia == null ? "No identificado" : valorVisual(datosLicencia.getEstadoLicencia());

        javax.swing.JOptionPane.showMessageDialog(
            this,
            "El módulo de Integridad y Trazabilidad no está habilitado para la licencia actual.\n\n"
                + "ID de licencia: " + idLicencia + "\n"
                + "Tipo de licencia: " + tipoLicencia + "\n"
                + "Estado: " + estado + "\n\n"
                + "La aplicación general continuará funcionando normalmente.",
            "BELDELOR - Módulo forense no habilitado",
            javax.swing.JOptionPane.WARNING_MESSAGE
        );
    }

    /**
     * Null or blank values show as "No disponible". Others are shown trimmed.
     */
    private String valorVisual(String valor) {
        return valor == null || valor.trim().isEmpty() ? "No disponible" : valor.trim();
    }

    /**
     * When no message can be extracted, the dialog omits the "Detalle" section entirely.
     */
    private void mostrarErrorModoForense(String mensaje, Throwable error) {
        String detalle = obtenerMensajeErrorModoForense(error);

        if (error != null) {
            error.printStackTrace();
        }

        javax.swing.JOptionPane.showMessageDialog(
            this,
            mensaje + (detalle.isEmpty() ? "" : "\n\nDetalle: " + detalle),
            "BELDELOR - Error de Integridad y Trazabilidad",
            javax.swing.JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Returns "" for a null error, otherwise the deepest non-blank message in the cause chain. For
     * example, a wrapper saying "close failed" whose cause says "disk full" yields "disk full".
     */
    private String obtenerMensajeErrorModoForense(Throwable error) {
        if (error == null) {
            return "";
        }

        // Se queda con el mensaje no vacío más profundo de la cadena de causas.
        String ultimoMensaje = "";
        for (Throwable actual = error; actual != null; actual = actual.getCause()) {
            if (actual.getMessage() != null && !actual.getMessage().trim().isEmpty()) {
                ultimoMensaje = actual.getMessage().trim();
            }
        }

        // The prefix is tested only on that deepest message. A match replaces the raw text with
        // user guidance instead of showing it.
        if (ultimoMensaje.startsWith("BARRERA FORENSE 15DE-C:")) {
            return "Hay una importación cuya verificación documental quedó interrumpida o no pudo confirmarse."
                + "\n\nPara proteger la integridad de la sesión, no se permite cerrarla ni generar el paquete hasta resolver ese control."
                + "\nNo elimine la Base de Datos Local: conserve sus datos y los registros de ejecución para una recuperación verificada.";
        }

        return ultimoMensaje;
    }

    /**
     * Null settings fall back to a freshly built AjustesUsuario, so both tabs are still processed.
     */
    private void aplicarHabilitacionModulosDesdeLicencia(Herramientas.AjustesUsuario ajustes) {
        Herramientas.AjustesUsuario a = ajustes == null ? new Herramientas.AjustesUsuario() : ajustes;

        aplicarHabilitacionPestanaPrincipal(
            panelModuloMapa,
            a.isVpMapaHabilitadoSafe(),
            "Módulo Mapa",
            "El Módulo Mapa no está habilitado para la licencia actual."
        );

        aplicarHabilitacionPestanaPrincipal(
            panelModuloAnalisis,
            a.isMdReporteHabilitadoSafe(),
            "Módulo Analítico",
            "El Módulo Analítico no está habilitado para la licencia actual."
        );
    }

    /**
     * Does nothing when the tab pane does not exist yet or the component is not one of its tabs.
     * This makes it callable before the UI is built.
     */
    private void aplicarHabilitacionPestanaPrincipal(
        java.awt.Component componente,
        boolean habilitado,
        String nombreModulo,
        String mensajeNoHabilitado
    ) {
        if (TabCentral == null || componente == null) {
            return;
        }

        int indice = TabCentral.indexOfComponent(componente);
        if (indice < 0) {
            return;
        }

        TabCentral.setEnabledAt(indice, habilitado);
        TabCentral.setToolTipTextAt(
            indice,
            habilitado ? nombreModulo + " habilitado." : mensajeNoHabilitado
        );

        // If the tab being disabled is the selected one, selection moves to AreaPrincipal. When
        // AreaPrincipal is not a tab, the selection stays on the disabled tab.
        if (!habilitado && TabCentral.getSelectedIndex() == indice) {
            int indiceAreaPrincipal = TabCentral.indexOfComponent(AreaPrincipal);
            if (indiceAreaPrincipal >= 0) {
                TabCentral.setSelectedIndex(indiceAreaPrincipal);
            }
        }
    }

}
