package BELDELOR;
import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import java.awt.Dimension;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Ventana principal de BELDELOR. Un menú superior activa o desactiva secciones
 * del área de trabajo y del panel lateral del mapa.
 */
public class Pantalla_Principal extends JFrame {

    // =========================================================================
    //  CONFIGURACIÓN PERSISTENTE DE PANELES
    //
    //  Esta configuración guarda qué menús/secciones se muestran u ocultan.
    // =========================================================================

    private Servicios.ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;
    private javax.swing.JCheckBoxMenuItem VerADC;
    private javax.swing.JCheckBoxMenuItem VerCapturaRegistroMapa;
    private javax.swing.JCheckBoxMenuItem VerExportar;
    private javax.swing.JCheckBoxMenuItem VerGDD;
    private javax.swing.JCheckBoxMenuItem VerHerramientasMapa;
    private javax.swing.JCheckBoxMenuItem VerHerramientasVP;
    private javax.swing.JCheckBoxMenuItem VerImportar;
    private javax.swing.JCheckBoxMenuItem VerListadoMapa;
    private javax.swing.JCheckBoxMenuItem VerMF;
    private javax.swing.JCheckBoxMenuItem VerMapasCapasMapa;
    private javax.swing.JCheckBoxMenuItem VerMonitorReproduccionMapa;
    private javax.swing.JCheckBoxMenuItem VerVP;
    private javax.swing.JToggleButton btnToggleAreaCargaDatos;
    private javax.swing.JToggleButton btnToggleDocumentacionMapa;
    private javax.swing.JToggleButton btnToggleExportarDatos;
    private javax.swing.JToggleButton btnToggleGestionDatos;
    private javax.swing.JToggleButton btnToggleHerramientasMapa;
    private javax.swing.JToggleButton btnToggleImportarDatos;
    private javax.swing.JToggleButton btnToggleListadoMapa;
    private javax.swing.JToggleButton btnToggleMapasCapas;
    private javax.swing.JToggleButton btnToggleTrazabilidadForense;
    private javax.swing.JCheckBox chkMostrarMonitorReproduccion;
    private javax.swing.JPanel jPanel_Acciones_Rápidas;
    private javax.swing.JPanel panelAreaCargaDatos;
    private javax.swing.JPanel panelContenidoAreaCargaDatos;
    private javax.swing.JPanel panelContenidoDocumentacionMapa;
    private javax.swing.JPanel panelContenidoExportarDatos;
    private javax.swing.JPanel panelContenidoGestionDatos;
    private javax.swing.JPanel panelContenidoHerramientasMapa;
    private javax.swing.JPanel panelContenidoImportarDatos;
    private javax.swing.JPanel panelContenidoListadoMapa;
    private javax.swing.JPanel panelContenidoMapasCapas;
    private javax.swing.JPanel panelContenidoTrazabilidadForense;
    private javax.swing.JPanel panelDocumentacionForenseMapa;
    private javax.swing.JPanel panelExportarDatos;
    private javax.swing.JPanel panelHerramientasMapa;
    private javax.swing.JPanel panelImportarDatos;
    private javax.swing.JPanel panelLateralAreaPrincipal;
    private javax.swing.JPanel panelListadoMapa;
    private javax.swing.JPanel panelMapasCapas;
    private javax.swing.JPanel panelTrazabilidadForense;

    private javax.swing.JScrollPane scrollPanelLateralAreaPrincipal;
    private javax.swing.JScrollPane scrollPanelLateralMapa;

    /**
     * Aplica a los menús y paneles la visibilidad guardada en los ajustes. Si
     * no hay ajustes, usa los valores por defecto.
     */
    private void aplicarVisibilidadPanelesDesdeAjustes(Herramientas.AjustesUsuario ajustes) {
        // A null argument falls back to a freshly built AjustesUsuario, so its default values
        // decide what is shown and the checkbox calls below never see null.
        Herramientas.AjustesUsuario a = ajustes == null ? new Herramientas.AjustesUsuario() : ajustes;

        // Menu items are set first and the panels below read them back, so each panel always
        // matches the state of its menu item.
        VerADC.setSelected(a.isMostrarAreaCarga());
        VerGDD.setSelected(a.isMostrarAccionesRapidas());
        VerImportar.setSelected(a.isMostrarImportarDesde());
        VerExportar.setSelected(a.isMostrarExportar());
        VerVP.setSelected(a.isMostrarVistaPrevia());
        VerMF.setSelected(a.isMostrarModoForense());
        VerHerramientasVP.setSelected(a.isMostrarHerramientasVistaPrevia());

        VerListadoMapa.setSelected(a.isMostrarListadoMapa());
        VerMonitorReproduccionMapa.setSelected(a.isMostrarMonitorReproduccionMapa());
        VerMapasCapasMapa.setSelected(a.isMostrarMapasCapasMapa());
        VerHerramientasMapa.setSelected(a.isMostrarHerramientasMapa());
        VerCapturaRegistroMapa.setSelected(a.isMostrarCapturaRegistroMapa());

        panelAreaCargaDatos.setVisible(VerADC.isSelected());
        jPanel_Acciones_Rápidas.setVisible(VerGDD.isSelected());
        panelImportarDatos.setVisible(VerImportar.isSelected());
        panelExportarDatos.setVisible(VerExportar.isSelected());
        panelTrazabilidadForense.setVisible(VerMF.isSelected());
        // Unlike the other sections, the whole map side scroll pane follows the VerHerramientasVP
        // item, not a single section panel.
        scrollPanelLateralMapa.setVisible(VerHerramientasVP.isSelected());

        panelListadoMapa.setVisible(VerListadoMapa.isSelected());
        panelMapasCapas.setVisible(VerMapasCapasMapa.isSelected());
        panelHerramientasMapa.setVisible(VerHerramientasMapa.isSelected());
        panelDocumentacionForenseMapa.setVisible(VerCapturaRegistroMapa.isSelected());

        // The playback monitor has no panel of its own here; its menu state is mirrored into the
        // side-panel checkbox, and availability is recalculated afterwards.
        chkMostrarMonitorReproduccion.setSelected(VerMonitorReproduccionMapa.isSelected());
        actualizarDisponibilidadMonitorReproduccionMapa();

        // The main-area side panel follows VerVP through AbriroCerrarPanel rather than a direct
        // setVisible call here.
        AbriroCerrarPanel();
        scrollPanelLateralMapa.getParent().revalidate();
        scrollPanelLateralMapa.getParent().repaint();
    }

    // =========================================================================
    //  GUARDADO AUTOMÁTICO AL CAMBIAR VISIBILIDAD
    // =========================================================================

    /**
     * Guarda inmediatamente el estado actual de los checkboxes en los ajustes.
     */
    private void guardarVisibilidadPanelesActual() {
        try {
            // Current settings are loaded first and only the visibility fields are overwritten, so
            // every other stored setting is written back unchanged.
            Herramientas.AjustesUsuario ajustes = Herramientas.AjustesManager.cargar();
            ajustes.setMostrarAreaCarga(VerADC.isSelected());
            ajustes.setMostrarAccionesRapidas(VerGDD.isSelected());
            ajustes.setMostrarImportarDesde(VerImportar.isSelected());
            ajustes.setMostrarExportar(VerExportar.isSelected());
            ajustes.setMostrarVistaPrevia(VerVP.isSelected());
            ajustes.setMostrarModoForense(VerMF.isSelected());
            ajustes.setMostrarHerramientasVistaPrevia(VerHerramientasVP.isSelected());
            ajustes.setMostrarListadoMapa(VerListadoMapa.isSelected());
            // Temporal map controls are always saved as shown; no menu item here can turn them
            // off.
            ajustes.setMostrarControlesTemporalesMapa(true);
            // The monitor value comes from the side-panel checkbox, not from
            // VerMonitorReproduccionMapa, so both must be kept in step wherever either changes.
            ajustes.setMostrarMonitorReproduccionMapa(chkMostrarMonitorReproduccion.isSelected());
            ajustes.setMostrarMapasCapasMapa(VerMapasCapasMapa.isSelected());
            ajustes.setMostrarHerramientasMapa(VerHerramientasMapa.isSelected());
            ajustes.setMostrarCapturaRegistroMapa(VerCapturaRegistroMapa.isSelected());
            Herramientas.AjustesManager.guardar(ajustes);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(java.util.logging.Level.WARNING, "No se pudo guardar la visibilidad de los paneles.", ex);
        }
    }

    /**
     * Vuelve a calcular el contenedor lateral después de cambiar la visibilidad
     * de un panel.
     */
    private void refrescarLateralMapaDespuesDeCambioVisibilidad() {
        if (scrollPanelLateralMapa != null) {
            scrollPanelLateralMapa.revalidate();
            scrollPanelLateralMapa.repaint();

            if (scrollPanelLateralMapa.getParent() != null) {
                scrollPanelLateralMapa.getParent().revalidate();
                scrollPanelLateralMapa.getParent().repaint();
            }
        }
        // Deferred to a later pass of the event queue so that the height is measured after the
        // layout requested by revalidate above.
        SwingUtilities.invokeLater(this::actualizarAlturaPanelLateralMapa);
    }

    /**
     * Selects and shows every map section and persists the result. With restablecerDespliegue, it
     * also expands every collapsed section and scrolls back to the top.
     */
    private void mostrarTodosLosPanelesMapa(boolean restablecerDespliegue) {
        VerHerramientasVP.setSelected(true);
        VerListadoMapa.setSelected(true);
        VerMonitorReproduccionMapa.setSelected(true);
        VerMapasCapasMapa.setSelected(true);
        VerHerramientasMapa.setSelected(true);
        VerCapturaRegistroMapa.setSelected(true);

        scrollPanelLateralMapa.setVisible(true);
        panelListadoMapa.setVisible(true);
        panelMapasCapas.setVisible(true);
        panelHerramientasMapa.setVisible(true);
        panelDocumentacionForenseMapa.setVisible(true);
        chkMostrarMonitorReproduccion.setSelected(true);
        actualizarDisponibilidadMonitorReproduccionMapa();

        if (restablecerDespliegue) {
            restablecerSeccionMapa(panelContenidoListadoMapa, btnToggleListadoMapa);
            restablecerSeccionMapa(panelContenidoMapasCapas, btnToggleMapasCapas);
            restablecerSeccionMapa(panelContenidoHerramientasMapa, btnToggleHerramientasMapa);
            restablecerSeccionMapa(panelContenidoDocumentacionMapa, btnToggleDocumentacionMapa);
            if (scrollPanelLateralMapa.getVerticalScrollBar() != null) {
                scrollPanelLateralMapa.getVerticalScrollBar().setValue(0);
            }
        }

        // Layout is refreshed before saving, so a failed save still leaves the panels correctly
        // drawn.
        refrescarLateralMapaDespuesDeCambioVisibilidad();
        guardarVisibilidadPanelesActual();
    }

    /**
     * Expands one section; a selected toggle with "▼" is the expanded state. Null arguments are
     * skipped individually.
     */
    private void restablecerSeccionMapa(javax.swing.JPanel contenido, javax.swing.JToggleButton boton) {
        if (contenido != null) {
            contenido.setVisible(true);
        }
        if (boton != null) {
            boton.setSelected(true);
            boton.setText("▼");
        }
    }

    // =========================================================================
    //  PLEGADO DE SECCIONES EN EL PANEL LATERAL DEL ÁREA PRINCIPAL
    // =========================================================================

    private void mostrarTodosLosPanelesAreaPrincipal(boolean restablecerDespliegue) {
        // VerVP must be selected, because AbriroCerrarPanel below sets the scroll pane's
        // visibility from it again.
        VerVP.setSelected(true);
        VerADC.setSelected(true);
        VerGDD.setSelected(true);
        VerImportar.setSelected(true);
        VerExportar.setSelected(true);
        VerMF.setSelected(true);

        panelAreaCargaDatos.setVisible(true);
        jPanel_Acciones_Rápidas.setVisible(true);
        panelImportarDatos.setVisible(true);
        panelExportarDatos.setVisible(true);
        panelTrazabilidadForense.setVisible(true);
        scrollPanelLateralAreaPrincipal.setVisible(true);

        if (restablecerDespliegue) {
            restablecerSeccionAreaPrincipal(panelContenidoAreaCargaDatos, btnToggleAreaCargaDatos);
            restablecerSeccionAreaPrincipal(panelContenidoGestionDatos, btnToggleGestionDatos);
            restablecerSeccionAreaPrincipal(panelContenidoImportarDatos, btnToggleImportarDatos);
            restablecerSeccionAreaPrincipal(panelContenidoExportarDatos, btnToggleExportarDatos);
            restablecerSeccionAreaPrincipal(panelContenidoTrazabilidadForense, btnToggleTrazabilidadForense);

            if (scrollPanelLateralAreaPrincipal.getVerticalScrollBar() != null) {
                scrollPanelLateralAreaPrincipal.getVerticalScrollBar().setValue(0);
            }
        }

        AbriroCerrarPanel();
        guardarVisibilidadPanelesActual();
    }

    private void restablecerSeccionAreaPrincipal(javax.swing.JPanel contenido, javax.swing.JToggleButton boton) {
        if (contenido != null) {
            contenido.setVisible(true);
        }
        if (boton != null) {
            boton.setSelected(true);
            boton.setText("▼");
        }
    }

    /**
     * The side panel itself is always visible; only its scroll pane follows VerVP. Both parents
     * are revalidated because each may sit in a different container.
     */
    private void AbriroCerrarPanel() {
        // Panel lateral real de Área de Trabajo. Debe mostrarse aunque Vista Previa esté oculta.
        panelLateralAreaPrincipal.setVisible(true);
        scrollPanelLateralAreaPrincipal.setVisible(VerVP.isSelected());

        if (panelLateralAreaPrincipal.getParent() != null) {
            panelLateralAreaPrincipal.getParent().revalidate();
            panelLateralAreaPrincipal.getParent().repaint();
        }
        if (scrollPanelLateralAreaPrincipal.getParent() != null) {
            scrollPanelLateralAreaPrincipal.getParent().revalidate();
            scrollPanelLateralAreaPrincipal.getParent().repaint();
        }

        actualizarAlturaPanelLateralAreaPrincipal();
    }

    /**
     * Every field starts with a display default, and those defaults remain for anything the
     * settings lack, including when cargar returns null or throws partway through.
     */
    private void mostrarLicencia() {
        // ── Valores por defecto si no hay AjustesUsuario cargado ──
        String idLicencia = "NO DISPONIBLE";
        String cui = "NO DISPONIBLE";
        String cua = "NO DISPONIBLE";

        // Left empty on purpose, so the " — Código" suffix is added only when a type was actually
        // stored.
        String codigoTipoLicencia = "";
        String nombreTipoLicencia = "NO DISPONIBLE";
        String estadoLicencia = "SIN ACTIVAR";

        String vigencia = "NO DISPONIBLE";
        String ultimaConexion = "NO DISPONIBLE";
        String graciaOffline = "0 día/s";
        String vigenciaOffline = "NO DISPONIBLE";

        String moduloVistaMapa = "NO HABILITADO";
        String moduloReportes = "NO HABILITADO";
        String moduloForense = "NO HABILITADO";

        try {
            AjustesUsuario au = AjustesManager.cargar();

            if (au != null) {
                if (au.getCuiLocal16() != null && !au.getCuiLocal16().isBlank()) {
                    cui = au.getCuiLocal16().trim().toUpperCase();
                }

                if (au.getCodigoActivacion() != null && !au.getCodigoActivacion().isBlank()) {
                    cua = au.getCodigoActivacion().trim().toUpperCase();
                }

                if (au.getIdLicencia() != null && !au.getIdLicencia().isBlank()) {
                    idLicencia = au.getIdLicencia().trim().toUpperCase();
                }

                if (au.getTipoLicencia() != null && !au.getTipoLicencia().isBlank()) {
                    // Uppercased before matching, so the text codes match in any letter case. The
                    // two-digit and one-digit forms can name the same modality, for example "10"
                    // and "1".
                    codigoTipoLicencia = au.getTipoLicencia().trim().toUpperCase();

                    switch (codigoTipoLicencia) {
                        case "0" -> nombreTipoLicencia = "Evaluación";

                        case "10" -> nombreTipoLicencia = "Individual Esencial";
                        case "11" -> nombreTipoLicencia = "Individual Avanzada";
                        case "12" -> nombreTipoLicencia = "Individual Integral";

                        case "20" -> nombreTipoLicencia = "Equipo Esencial";
                        case "21" -> nombreTipoLicencia = "Equipo Avanzado";
                        case "22" -> nombreTipoLicencia = "Equipo Integral";

                        case "30" -> nombreTipoLicencia = "Institucional Esencial";
                        case "31" -> nombreTipoLicencia = "Institucional Avanzada";
                        case "32" -> nombreTipoLicencia = "Institucional Integral";
                        case "33" -> nombreTipoLicencia = "Institucional Convenio";

                        // Códigos cortos
                        case "1" -> nombreTipoLicencia = "Individual Esencial";
                        case "2" -> nombreTipoLicencia = "Equipo Esencial";
                        case "3" -> nombreTipoLicencia = "Equipo Avanzado";
                        case "4" -> nombreTipoLicencia = "Equipo Integral";
                        case "5" -> nombreTipoLicencia = "Institucional Esencial";
                        case "6" -> nombreTipoLicencia = "Institucional Integral";
                        case "7" -> nombreTipoLicencia = "Institucional Convenio";

                        // Códigos en texto
                        case "INDIVIDUAL" -> nombreTipoLicencia = "Individual";
                        case "EVALUACION", "EVALUACIÓN", "PRUEBA" -> nombreTipoLicencia = "Evaluación";

                        // Unknown codes are still shown with their raw value instead of failing.
                        default -> nombreTipoLicencia = "Modalidad " + codigoTipoLicencia;
                    }
                }

                // Precedence: cached state text, then a valid token, then a registered activation
                // code; with none of these the state stays "SIN ACTIVAR".
                if (au.getEstadoLocalCache() != null && !au.getEstadoLocalCache().isBlank()) {
                    estadoLicencia = au.getEstadoLocalCache().trim().toUpperCase();
                } else if (Boolean.TRUE.equals(au.getTokenValido())) {
                    estadoLicencia = "ACTIVA";
                } else if (au.getCodigoActivacion() != null && !au.getCodigoActivacion().isBlank()) {
                    estadoLicencia = "ACTIVACIÓN REGISTRADA";
                }

                if (au.getExp() != null) {
                    DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("dd-MM-yyyy");
                    vigencia = au.getExp().format(formatoFecha);
                }

                if (au.getUltimaConexionOnlineAR() != null) {
                    DateTimeFormatter formatoFechaHora = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
                    ultimaConexion = au.getUltimaConexionOnlineAR().format(formatoFechaHora);
                }

                // A null or negative grace period is treated as 0 days.
                int gracia = au.getGraciaOfflineDias() == null ? 0 : Math.max(0, au.getGraciaOfflineDias());
                graciaOffline = gracia + " día/s";

                // ---- Cálculo del límite offline ----
                if (au.getUltimaConexionOnlineAR() != null) {

                    // Día del último contacto real AR
                    LocalDate limiteOffline = au.getUltimaConexionOnlineAR()
                            .toLocalDate()
                            .plusDays(gracia);

                    // Zona horaria Argentina
                    ZoneId zonaArgentina = ZoneId.of("America/Argentina/Buenos_Aires");

                    // Fecha actual en Argentina
                    LocalDate fechaActual = LocalDate.now(zonaArgentina);

                    // Días restantes / vencidos
                    long diasRestantes = ChronoUnit.DAYS.between(fechaActual, limiteOffline);

                    DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("dd-MM-yyyy");

                    if (diasRestantes > 0) {

                        vigenciaOffline
                                = limiteOffline.format(formatoFecha)
                                + " (restan "
                                + diasRestantes
                                + " día/s)";

                    } else if (diasRestantes == 0) {

                        vigenciaOffline
                                = limiteOffline.format(formatoFecha)
                                + " (vence hoy)";

                    } else {

                        // Negative days are shown as a positive count of days since expiry.
                        vigenciaOffline
                                = limiteOffline.format(formatoFecha)
                                + " (vencida hace "
                                + Math.abs(diasRestantes)
                                + " día/s)";
                    }
                }

                moduloVistaMapa = au.isVpMapaHabilitadoSafe() ? "HABILITADO" : "NO HABILITADO";
                moduloReportes = au.isMdReporteHabilitadoSafe() ? "HABILITADO" : "NO HABILITADO";
                moduloForense = au.isMdForenseHabilitadoSafe() ? "HABILITADO" : "NO HABILITADO";
            }

        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(Level.WARNING, "No se pudieron cargar todos los datos de la licencia.", ex);
        }

        // ── Función local para evitar caracteres HTML problemáticos ──
        java.util.function.Function<String, String> escaparHtml = valor -> {
            if (valor == null) {
                return "";
            }

            return valor
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;");
        };

        String tipoLicenciaMostrar = nombreTipoLicencia;

        if (codigoTipoLicencia != null && !codigoTipoLicencia.isBlank()) {
            tipoLicenciaMostrar
                    = tipoLicenciaMostrar
                    + " — Código "
                    + codigoTipoLicencia;
        }

        // ── Color simple según estado ──
        String colorEstado;
        // estadoLicencia is already uppercased when it comes from settings. Any state not listed,
        // such as "SIN ACTIVAR" or "ACTIVACIÓN REGISTRADA", is shown in grey.
        switch (estadoLicencia.toUpperCase()) {
            case "ACTIVA" -> colorEstado = "#137333";
            case "SUSPENDIDA", "VENCIDA" -> colorEstado = "#B06000";
            case "REVOCADA" -> colorEstado = "#B3261E";
            default -> colorEstado = "#444444";
        }

        // ── Texto HTML ──
        String textoHTML
                = "<html>"
                + "<body style='font-family:Segoe UI,Arial,sans-serif;font-size:12px;padding:10px;'>"
                + ""
                + "<div style='font-size:18px;font-weight:bold;margin-bottom:14px;'>MI LICENCIA</div>"
                + ""
                + "<table cellpadding='4' cellspacing='0' width='100%'>"
                + "<tr><td width='42%'><b>ID de licencia:</b></td><td>" + escaparHtml.apply(idLicencia) + "</td></tr>"
                + "<tr><td><b>CUI del equipo:</b></td><td>" + escaparHtml.apply(cui) + "</td></tr>"
                + "<tr><td><b>CUA de activación:</b></td><td>" + escaparHtml.apply(cua) + "</td></tr>"
                + "<tr><td><b>Modalidad:</b></td><td>" + escaparHtml.apply(tipoLicenciaMostrar) + "</td></tr>"
                + "<tr><td><b>Estado:</b></td><td style='color:" + colorEstado + ";font-weight:bold;'>"
                + escaparHtml.apply(estadoLicencia)
                + "</td></tr>"
                + "</table>"
                + ""
                + "<hr style='margin-top:12px;margin-bottom:12px;'>"
                + ""
                + "<div style='font-size:14px;font-weight:bold;margin-bottom:6px;'>MÓDULOS HABILITADOS</div>"
                + ""
                + "<table cellpadding='4' cellspacing='0' width='100%'>"
                + "<tr><td width='58%'><b>Módulo Mapa:</b></td><td>" + escaparHtml.apply(moduloVistaMapa) + "</td></tr>"
                + "<tr><td><b>Módulo Analítico:</b></td><td>" + escaparHtml.apply(moduloReportes) + "</td></tr>"
                + "<tr><td><b>Trazabilidad e Integridad Forense:</b></td><td>" + escaparHtml.apply(moduloForense) + "</td></tr>"
                + "</table>"
                + ""
                + "<hr style='margin-top:12px;margin-bottom:12px;'>"
                + ""
                + "<div style='font-size:14px;font-weight:bold;margin-bottom:6px;'>VIGENCIA</div>"
                + ""
                + "<table cellpadding='4' cellspacing='0' width='100%'>"
                + "<tr><td width='42%'><b>Vencimiento:</b></td><td>" + escaparHtml.apply(vigencia) + "</td></tr>"
                + "<tr><td><b>Última conexión online:</b></td><td>" + escaparHtml.apply(ultimaConexion) + "</td></tr>"
                + "<tr><td><b>Gracia offline:</b></td><td>" + escaparHtml.apply(graciaOffline) + "</td></tr>"
                + "<tr><td><b>Límite offline:</b></td><td>" + escaparHtml.apply(vigenciaOffline) + "</td></tr>"
                + "</table>"
                + ""
                + "</body>"
                + "</html>";

        // Read-only and non-opaque so the dialog background shows through. Caret 0 keeps the view
        // scrolled to the top.
        JEditorPane editorPane = new JEditorPane("text/html", textoHTML);
        editorPane.setEditable(false);
        editorPane.setOpaque(false);
        editorPane.setCaretPosition(0);

        JScrollPane scroll = new JScrollPane(editorPane);
        // Horizontal scrolling is disabled, so content wraps to the 600-pixel width and only
        // vertical scrolling appears.
        scroll.setPreferredSize(new Dimension(600, 465));
        scroll.setBorder(BorderFactory.createTitledBorder("Información de licencia"));
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JOptionPane.showMessageDialog(
                this,
                scroll,
                "BELDELOR - Mi licencia",
                JOptionPane.PLAIN_MESSAGE,
                icono("/Imágenes/ANTENA.png", 40, 40)
        );
    }

    /**
     * Created on first use; later calls return the same instance.
     */
    private Servicios.ServicioTrazabilidadImportacionForense obtenerServicioTrazabilidadImportacionForense() {
        if (servicioTrazabilidadImportacionForense == null) {
            servicioTrazabilidadImportacionForense = new Servicios.ServicioTrazabilidadImportacionForense();
        }

        return servicioTrazabilidadImportacionForense;
    }

    /**
     * Consulta la sesión forense activa en
     * {@link Servicios.ServicioTrazabilidadImportacionForense}.
     */
    private Modelo.SesionModoForense obtenerSesionForenseActivaParaImportacion() {
        return obtenerServicioTrazabilidadImportacionForense().obtenerSesionForenseActiva();
    }

    /**
     * A null session means no forensic session is active.
     */
    private boolean haySesionForenseActivaParaImportacion() {
        return obtenerSesionForenseActivaParaImportacion() != null;
    }

}
