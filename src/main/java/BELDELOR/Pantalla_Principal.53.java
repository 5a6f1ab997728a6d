package BELDELOR;
import Herramientas.NormalizadorFechaHora;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.FuenteOtra;
import Modelo.SesionModoForense;
import Servicios.ServicioCapturaMapa;
import Servicios.ServicioExportacionDetalleRepresentacionesMapa;
import Servicios.ServicioGrabacionMapa;
import Servicios.ServicioModoForense;

import Vista_Previa.controller.ControladorReproduccionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.GestorMapasActivos;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.ObjetivoCapturaMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import java.awt.Color;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Pantalla_Principal extends JFrame {

    private ServicioModoForense servicioModoForense;
    private ServicioCapturaMapa servicioCapturaMapa;
    private ServicioExportacionDetalleRepresentacionesMapa servicioExportacionDetalleRepresentacionesMapa;
    private ServicioGrabacionMapa servicioGrabacionMapa;
    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private GestorMapasActivos gestorMapasActivos;
    private ControladorTemporalMapa controladorTemporalMapa;
    private ControladorReproduccionMapa controladorReproduccionMapa;
    private boolean reproduccionTemporalReversaSeleccionada = false;
    private final Set<Long> idsAbonadosFiltroMapa = new LinkedHashSet<>();
    private boolean incluirSinAsignarFiltroMapa = false;
    private final List<FuenteOtra> fuentesDisponiblesOtrasMapa = new ArrayList<>();
    private final Set<Long> idsFuentesOtrasMapa = new LinkedHashSet<>();
    private long totalHuellasOtrasFuentesMapa = 0;
    private int huellasCargadasOtrasFuentesMapa = 0;
    private boolean universoAnaliticoMapaActivo = false;
    private final List<RegistroCartograficoAnalitico> registrosOtrasUniversoAnaliticoMapa = new ArrayList<>();
    private String referenciaUniversoAnaliticoMapa = "";
    private ModoFiltroAbonadosMapa modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;

    private JButton btnSeleccionarFuentesOtrasMapa;
    private JButton btnCapturaMapa;
    private JButton btnGrabacionMapa;
    private JButton btnVerRegistrosForensesMapa;
    private JCheckBox chkMostrarOtrasFuentesMapa;
    private JCheckBox chkSeguimientoMapa;
    private JComboBox<String> cmbVelocidadReproduccion;
    private JLabel lblFuentesOtrasMapa;

    /**
     * Refreshes the OTRAS FUENTES summary. It does nothing until the label, checkbox and button
     * exist. The cases are checked in order: analytic universe, no available sources, nothing
     * selected, then the current selection.
     */
    private void actualizarResumenFuentesOtrasMapa() {
        if (lblFuentesOtrasMapa == null || chkMostrarOtrasFuentesMapa == null
                || btnSeleccionarFuentesOtrasMapa == null) {
            return;
        }
        if (universoAnaliticoMapaActivo) {
            String etiqueta = registrosOtrasUniversoAnaliticoMapa.size()
                    + (registrosOtrasUniversoAnaliticoMapa.size() == 1
                    ? " registro analítico"
                    : " registros analíticos");
            // In analytic mode only the visible count is added, with no total.
            if (chkMostrarOtrasFuentesMapa.isSelected()) {
                etiqueta += " · "
                        + formatearEnteroMapa(huellasCargadasOtrasFuentesMapa) + " visibles";
            }
            lblFuentesOtrasMapa.setText(etiqueta);
            lblFuentesOtrasMapa.setToolTipText(
                    "Universo temporal procedente del análisis: " + referenciaUniversoAnaliticoMapa);
            return;
        }
        if (fuentesDisponiblesOtrasMapa.isEmpty()) {
            lblFuentesOtrasMapa.setText("Sin fuentes disponibles");
            lblFuentesOtrasMapa.setToolTipText("No hay registros en OTRAS FUENTES.");
            return;
        }
        if (idsFuentesOtrasMapa.isEmpty()) {
            lblFuentesOtrasMapa.setText(
                    fuentesDisponiblesOtrasMapa.size()
                    + (fuentesDisponiblesOtrasMapa.size() == 1
                    ? " disponible · sin selección"
                    : " disponibles · sin selección"));
            lblFuentesOtrasMapa.setToolTipText("Pulse FUENTES... para seleccionar qué fuentes se incorporarán.");
            return;
        }
        String etiqueta = idsFuentesOtrasMapa.size()
                + (idsFuentesOtrasMapa.size() == 1 ? " fuente seleccionada" : " fuentes seleccionadas");
        // Loaded and total counts appear only while the layer is shown and the total is positive,
        // e.g. "3 fuentes seleccionadas · 1.250/4.000 huellas".
        if (chkMostrarOtrasFuentesMapa.isSelected()
                && totalHuellasOtrasFuentesMapa > 0) {
            etiqueta += " · "
                    + formatearEnteroMapa(huellasCargadasOtrasFuentesMapa)
                    + "/"
                    + formatearEnteroMapa(totalHuellasOtrasFuentesMapa)
                    + " huellas";
        }
        lblFuentesOtrasMapa.setText(etiqueta);
        lblFuentesOtrasMapa.setToolTipText(chkMostrarOtrasFuentesMapa.isSelected()
                ? "Capa OTRAS FUENTES activa. Los datos permanecen separados de GENERAL."
                : "Fuentes preparadas para mostrar como capa contextual.");
    }

    private String formatearEnteroMapa(long valor) {
        // Negative values print as 0. Locale.ROOT groups digits with commas, which are then
        // swapped for dots, so 1234567 prints as "1.234.567".
        return String.format(Locale.ROOT, "%,d", Math.max(0, valor)).replace(',', '.');
    }

    private void inicializarCapturaYRegistroMapa() {
        btnCapturaMapa.setToolTipText(
                "Capturar o exportar el mapa actual en PNG, PDF y/o TXT complementario.");
        btnGrabacionMapa.setToolTipText(
                "Iniciar o detener la grabación del recorrido temporal del mapa.");
        btnVerRegistrosForensesMapa.setToolTipText(
                "Consultar capturas y grabaciones generadas, archivos y hashes SHA-256.");
    }

    private ServicioCapturaMapa obtenerServicioCapturaMapa() {
        if (servicioCapturaMapa == null) {
            servicioCapturaMapa = new ServicioCapturaMapa();
        }
        return servicioCapturaMapa;
    }

    /**
     * The recording service is built on the same capture service instance used for single
     * captures.
     */
    private ServicioGrabacionMapa obtenerServicioGrabacionMapa() {
        if (servicioGrabacionMapa == null) {
            servicioGrabacionMapa = new ServicioGrabacionMapa(obtenerServicioCapturaMapa());
        }
        return servicioGrabacionMapa;
    }

    private ServicioExportacionDetalleRepresentacionesMapa obtenerServicioExportacionDetalleRepresentacionesMapa() {
        if (servicioExportacionDetalleRepresentacionesMapa == null) {
            servicioExportacionDetalleRepresentacionesMapa = new ServicioExportacionDetalleRepresentacionesMapa();
        }
        return servicioExportacionDetalleRepresentacionesMapa;
    }

    private void alternarGrabacionMapa() {
        ServicioGrabacionMapa servicio = obtenerServicioGrabacionMapa();
        // A running recording is always stopped, even if the map or the timeline is no longer in a
        // recordable state.
        if (servicio.isGrabando()) {
            servicio.detenerGrabacion(this);
            actualizarEstadoVisualGrabacionMapa();
            return;
        }
        if (mapaPreviewPanel == null) {
            JOptionPane.showMessageDialog(this,
                    "El Módulo Mapa todavía no está inicializado.",
                    "BELDELOR - Grabación del Mapa",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (controladorTemporalMapa == null
                || controladorTemporalMapa.getEstado() == null
                || controladorTemporalMapa.getEstado().getModo() == ModoTemporalMapa.TODOS) {
            JOptionPane.showMessageDialog(this,
                    "La grabación de recorrido requiere una cronología navegable.\n\n"
                    + "Seleccione EVENTO INDIVIDUAL, VENTANA TEMPORAL o ÚLTIMO MOVIMIENTO POR ABONADO.",
                    "BELDELOR - Grabación del Mapa",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<ObjetivoCapturaMapa> objetivos = construirObjetivosGrabacionMapa();
        // The session is resolved last among the arguments. If that check throws, iniciarGrabacion
        // is never called and the button stays idle.
        boolean iniciado = servicio.iniciarGrabacion(
                this,
                objetivos,
                obtenerMomentoMapaTexto(),
                obtenerModoTemporalMapaTexto(),
                obtenerRangoTemporalMapaTexto(),
                reproduccionTemporalReversaSeleccionada ? "Reversa" : "Adelante",
                cmbVelocidadReproduccion == null
                        || cmbVelocidadReproduccion.getSelectedItem() == null
                        ? "1x"
                        : String.valueOf(cmbVelocidadReproduccion.getSelectedItem()),
                obtenerDemoraReproduccionMapa(),
                obtenerSesionForenseActivaParaMapa());
        // The button only switches to DETENER once the service confirms the start.
        if (iniciado) {
            actualizarEstadoVisualGrabacionMapa();
        }
    }

    private void registrarPasoGrabacionMapa() {
        // Uses the field rather than the lazy getter so a step never creates the service. It does
        // nothing unless a recording is running.
        if (servicioGrabacionMapa == null || !servicioGrabacionMapa.isGrabando()) {
            return;
        }
        boolean correcto = servicioGrabacionMapa.registrarPaso(
                construirObjetivosGrabacionMapa(),
                obtenerMomentoMapaTexto(),
                obtenerModoTemporalMapaTexto(),
                obtenerRangoTemporalMapaTexto(),
                obtenerDemoraReproduccionMapa());
        if (!correcto) {
            // The error text is read before stopping, so the dialog shows the detail reported by
            // the failing step. With a null or blank detail the recording stops without any
            // message.
            String detalle = servicioGrabacionMapa.getUltimoError();
            servicioGrabacionMapa.detenerGrabacion(this);
            actualizarEstadoVisualGrabacionMapa();
            if (detalle != null && !detalle.trim().isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "La grabación se detuvo por un problema durante el registro de fotogramas.\n\nDetalle: "
                        + detalle,
                        "BELDELOR - Grabación detenida",
                        JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private void actualizarEstadoVisualGrabacionMapa() {
        boolean activa = servicioGrabacionMapa != null && servicioGrabacionMapa.isGrabando();
        btnGrabacionMapa.setText(activa ? "DETENER" : "GRABAR");
        btnGrabacionMapa.setToolTipText(activa
                ? "Detener y guardar la grabación temporal activa."
                : "Iniciar la grabación del recorrido temporal del mapa.");
        // The look and feel may not define this key, so black is the fallback.
        Color normal = UIManager.getColor("Button.foreground");
        btnGrabacionMapa.setForeground(activa
                ? new Color(190, 0, 0)
                : (normal == null ? Color.BLACK : normal));
    }

    private void mostrarRegistrosCapturaYGrabacionMapa() {
        Object seleccion = JOptionPane.showInputDialog(this,
                "¿Qué registros desea consultar?",
                "BELDELOR - Captura y Registro",
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[]{"Capturas", "Grabaciones"},
                "Capturas");
        // Null means the dialog was closed or cancelled.
        if (seleccion == null) {
            return;
        }
        // Any choice other than "Grabaciones" opens the capture records.
        if ("Grabaciones".equals(String.valueOf(seleccion))) {
            obtenerServicioGrabacionMapa().mostrarRegistros(this);
        } else {
            obtenerServicioCapturaMapa().mostrarRegistros(this);
        }
    }

    /**
     * Each of these text helpers returns "--" when the timeline data it needs is unavailable.
     */
    private String obtenerMomentoMapaTexto() {
        if (controladorTemporalMapa != null
                && controladorTemporalMapa.getEstado() != null
                && controladorTemporalMapa.getEstado().getMomentoActual() != null) {
            return NormalizadorFechaHora.formatear(
                    controladorTemporalMapa.getEstado().getMomentoActual());
        }
        return "--";
    }

    private String obtenerModoTemporalMapaTexto() {
        if (controladorTemporalMapa != null
                && controladorTemporalMapa.getEstado() != null
                && controladorTemporalMapa.getEstado().getModo() != null) {
            return controladorTemporalMapa.getEstado().getModo().getDescripcion();
        }
        return "--";
    }

    private String obtenerRangoTemporalMapaTexto() {
        return controladorTemporalMapa == null
                ? "--"
                : controladorTemporalMapa.describirRangoActual();
    }

    /**
     * Without a playback controller, recordings report a 5000 ms step delay.
     */
    private int obtenerDemoraReproduccionMapa() {
        return controladorReproduccionMapa == null
                ? 5000
                : controladorReproduccionMapa.getDemoraMilisegundos();
    }

    /**
     * Returns null when there is no forensic service or no active session, and the map operation
     * then runs without one. Any failure while checking is logged and rethrown as
     * IllegalStateException, so the capture or recording that asked for the session is not
     * started.
     */
    private SesionModoForense obtenerSesionForenseActivaParaMapa() {
        try {
            if (servicioModoForense == null || !servicioModoForense.haySesionActiva()) {
                return null;
            }
            return servicioModoForense.obtenerSesionActiva();
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                    "No se pudo validar la continuidad de la sesión forense para el Módulo Mapa.",
                    ex);
            throw new IllegalStateException("La continuidad de la sesión forense no pudo validarse. "
                    + "La operación del Módulo Mapa se bloquea en modo fail-closed.", ex);
        }
    }

    private void capturarMapa() {
        if (mapaPreviewPanel == null) {
            JOptionPane.showMessageDialog(this,
                    "El Módulo Mapa todavía no está inicializado.",
                    "BELDELOR - Capturar / exportar mapa",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<ObjetivoCapturaMapa> objetivos = construirObjetivosCapturaMapa();
        if (objetivos.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No hay mapas disponibles para capturar o exportar.",
                    "BELDELOR - Capturar / exportar mapa",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The session is resolved as the last argument, so if its check throws, no export dialog
        // is opened.
        obtenerServicioExportacionDetalleRepresentacionesMapa().solicitarCapturaExportacion(
                this,
                objetivos,
                obtenerMomentoMapaTexto(),
                obtenerModoTemporalMapaTexto(),
                obtenerRangoTemporalMapaTexto(),
                obtenerSesionForenseActivaParaMapa(),
                obtenerServicioCapturaMapa());
    }

    private List<ObjetivoCapturaMapa> construirObjetivosGrabacionMapa() {
        List<ObjetivoCapturaMapa> objetivos = new ArrayList<>();
        // The main map is always the first target, followed by any detached maps.
        objetivos.add(new ObjetivoCapturaMapa(
                "Mapa principal",
                "Integrado",
                describirContextoCapturaMapaPrincipal(),
                mapaPreviewPanel,
                obtenerEventoActualParaGrabacionMapaPrincipal()));
        if (gestorMapasActivos != null) {
            objetivos.addAll(gestorMapasActivos.obtenerObjetivosCapturaDesacoplados());
        }
        return objetivos;
    }

    /**
     * Picks the event shown for the main map in a recording. Among effectively visible polygons,
     * one whose start equals the current moment wins; otherwise the latest start wins. A start
     * that does not parse loses to any that does. Equal starts, or two unparsable ones, go to the
     * larger getClaveUnica(). Example: with the moment at 10:00 and starts at 09:00, 10:00 and
     * 11:00, the 10:00 polygon is chosen; with no 10:00 start, the 11:00 one is. Returns null only
     * when there is no controller or no visible polygon.
     */
    private PoligonoCoberturaVP obtenerEventoActualParaGrabacionMapaPrincipal() {
        if (vistaPreviaController == null) {
            return null;
        }
        LocalDateTime momentoActual = controladorTemporalMapa == null
                || controladorTemporalMapa.getEstado() == null
                ? null
                : controladorTemporalMapa.getEstado().getMomentoActual();
        PoligonoCoberturaVP mejor = null;
        LocalDateTime fechaMejor = null;
        boolean mejorEsActual = false;
        for (PoligonoCoberturaVP poligono : vistaPreviaController.getPoligonos()) {
            if (poligono == null
                    || !vistaPreviaController.estaVisibleEfectivamente(poligono)) {
                continue;
            }
            LocalDateTime fecha = ControladorTemporalMapa.parsearFechaHora(poligono.getInicio());
            boolean esActual = momentoActual != null && fecha != null && fecha.isEqual(momentoActual);
            if (mejor == null) {
                mejor = poligono;
                fechaMejor = fecha;
                mejorEsActual = esActual;
                continue;
            }
            // A polygon at the current moment replaces any best that is not at it, and the next
            // check keeps a non-current polygon from ever replacing a current best.
            if (esActual && !mejorEsActual) {
                mejor = poligono;
                fechaMejor = fecha;
                mejorEsActual = true;
                continue;
            }
            if (esActual != mejorEsActual) {
                continue;
            }
            if (fecha != null
                    && (fechaMejor == null || fecha.isAfter(fechaMejor))) {
                mejor = poligono;
                fechaMejor = fecha;
            } else if ((fecha == null && fechaMejor == null)
                    || (fecha != null && fechaMejor != null && fecha.isEqual(fechaMejor))) {
                if (poligono.getClaveUnica().compareTo(mejor.getClaveUnica()) > 0) {
                    mejor = poligono;
                    fechaMejor = fecha;
                }
            }
        }
        return mejor;
    }

    private List<ObjetivoCapturaMapa> construirObjetivosCapturaMapa() {
        List<ObjetivoCapturaMapa> objetivos = new ArrayList<>();
        // Same target list as for recordings, except that the main map event is chosen by the
        // capture rule.
        objetivos.add(new ObjetivoCapturaMapa(
                "Mapa principal",
                "Integrado",
                describirContextoCapturaMapaPrincipal(),
                mapaPreviewPanel,
                obtenerEventoActualParaCapturaMapaPrincipal()));
        if (gestorMapasActivos != null) {
            objetivos.addAll(gestorMapasActivos.obtenerObjetivosCapturaDesacoplados());
        }
        return objetivos;
    }

    /**
     * Picks the event for a capture, in priority order. First comes the first visible selected
     * polygon, then a visible polygon whose event id matches the monitor selection. Only in
     * EVENTO_INDIVIDUAL mode does it fall back to the same current-moment and latest-start rule
     * used for recordings. In any other mode it returns null when nothing is selected.
     */
    private PoligonoCoberturaVP obtenerEventoActualParaCapturaMapaPrincipal() {
        if (vistaPreviaController == null) {
            return null;
        }
        List<PoligonoCoberturaVP> seleccionados = vistaPreviaController.getSeleccionados();
        if (seleccionados != null) {
            for (PoligonoCoberturaVP poligono : seleccionados) {
                if (poligono != null
                        && vistaPreviaController.estaVisibleEfectivamente(poligono)) {
                    return poligono;
                }
            }
        }
        Integer idMonitor = obtenerIdEventoSeleccionadoMonitorMapa();
        if (idMonitor != null) {
            for (PoligonoCoberturaVP poligono : vistaPreviaController.getPoligonos()) {
                if (poligono != null
                        && idMonitor.equals(poligono.getIdEvento())
                        && vistaPreviaController.estaVisibleEfectivamente(poligono)) {
                    return poligono;
                }
            }
        }
        ModoTemporalMapa modoCaptura = controladorTemporalMapa == null
                || controladorTemporalMapa.getEstado() == null
                ? ModoTemporalMapa.TODOS
                : controladorTemporalMapa.getEstado().getModo();
        if (modoCaptura != ModoTemporalMapa.EVENTO_INDIVIDUAL) {
            return null;
        }
        LocalDateTime momentoActual = controladorTemporalMapa == null
                || controladorTemporalMapa.getEstado() == null
                ? null
                : controladorTemporalMapa.getEstado().getMomentoActual();
        PoligonoCoberturaVP mejor = null;
        LocalDateTime fechaMejor = null;
        boolean mejorEsActual = false;
        for (PoligonoCoberturaVP poligono : vistaPreviaController.getPoligonos()) {
            if (poligono == null
                    || !vistaPreviaController.estaVisibleEfectivamente(poligono)) {
                continue;
            }
            LocalDateTime fecha = ControladorTemporalMapa.parsearFechaHora(poligono.getInicio());
            boolean esActual = momentoActual != null
                    && fecha != null
                    && fecha.isEqual(momentoActual);
            if (mejor == null) {
                mejor = poligono;
                fechaMejor = fecha;
                mejorEsActual = esActual;
                continue;
            }
            if (esActual && !mejorEsActual) {
                mejor = poligono;
                fechaMejor = fecha;
                mejorEsActual = true;
                continue;
            }
            if (esActual != mejorEsActual) {
                continue;
            }
            if (fecha != null
                    && (fechaMejor == null || fecha.isAfter(fechaMejor))) {
                mejor = poligono;
                fechaMejor = fecha;
            } else if ((fecha == null && fechaMejor == null)
                    || (fecha != null && fechaMejor != null && fecha.isEqual(fechaMejor))) {
                if (poligono.getClaveUnica().compareTo(mejor.getClaveUnica()) > 0) {
                    mejor = poligono;
                    fechaMejor = fecha;
                }
            }
        }
        return mejor;
    }

    private void desacoplarMapaActual() {
        if (mapaPreviewPanel == null || vistaPreviaController == null) {
            JOptionPane.showMessageDialog(this,
                    "El Módulo Mapa todavía no está inicializado.",
                    "BELDELOR - Desacoplar mapa",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (gestorMapasActivos == null) {
            gestorMapasActivos = new GestorMapasActivos(this);
        }
        // The manager receives the current data, time state and main map state before the new map
        // is created, so the new map starts in step with the central timeline.
        actualizarDatasetMapasDesacoplados();
        actualizarEstadoTemporalMapasDesacoplados();
        actualizarEstadoMapaPrincipalEnGestor();

        // Traduce el modo de filtro local (por posición) al modo del gestor
        GestorMapasActivos.ModoFiltroAbonados modo;
        switch (modoFiltroAbonadosMapa.ordinal()) {
            case 1:
                modo = GestorMapasActivos.ModoFiltroAbonados.UNO;
                break;
            case 2:
                modo = GestorMapasActivos.ModoFiltroAbonados.PERSONALIZADO;
                break;
            default:
                modo = GestorMapasActivos.ModoFiltroAbonados.TODOS;
                break;
        }
        gestorMapasActivos.crearMapaDesacoplado(
                mapaPreviewPanel.getCentroActual(),
                mapaPreviewPanel.getZoomActual(),
                mapaPreviewPanel.getTipoMapaBase(),
                mapaPreviewPanel.isMostrarCoberturas(),
                mapaPreviewPanel.isMostrarAntenas(),
                modo,
                new LinkedHashSet<>(idsAbonadosFiltroMapa),
                incluirSinAsignarFiltroMapa,
                chkSeguimientoMapa != null && chkSeguimientoMapa.isSelected());
        mostrarEstado("Mapa desacoplado creado. Permanece sincronizado con la línea temporal central.",
                Color.BLUE);
    }

    private void mostrarMapasActivos() {
        // The manager is created on first use and then reused by both desacoplarMapaActual and
        // this method.
        if (gestorMapasActivos == null) {
            gestorMapasActivos = new GestorMapasActivos(this);
        }
        actualizarEstadoMapaPrincipalEnGestor();
        gestorMapasActivos.mostrarMapasActivos(this);
    }
}
