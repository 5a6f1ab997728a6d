package BELDELOR;
import Controladores.ControladorTabsAbonados;

import Renvatix.ConfiguracionExportacionKMZ;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.ContextoEventoKMZ;
import Modelo.SolicitudExportacionMapa;
import Servicios.ServicioSeleccionExportacion;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.PoligonoCoberturaVP;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class Pantalla_Principal extends JFrame {

    // =========================
    // Controladores modulares
    // =========================
    private ControladorTabsAbonados controladorTabsAbonados;
    private VistaPreviaController vistaPreviaController;
    private VistaPreviaController.ResultadoSincronizacionMapa ultimoResultadoSincronizacionMapa;
    /**
     * Added to the visible count only while chkMostrarOtrasFuentesMapa is selected.
     */
    private int huellasCargadasOtrasFuentesMapa = 0;
    // Universo propio del resultado analítico, separado de General/pestañas/selección del mapa.
    private boolean universoAnaliticoMapaActivo = false;
    /**
     * Ids of General events in the analytic universe; the set ignores duplicates and keeps
     * insertion order.
     */
    private final Set<Integer> idsEventosUniversoAnaliticoMapa = new LinkedHashSet<>();
    /**
     * Other-source records of the analytic universe; a list, so each entry counts as its own
     * reference.
     */
    private final List<RegistroCartograficoAnalitico> registrosOtrasUniversoAnaliticoMapa = new ArrayList<>();

    /**
     * Declared in the same order as the first three options of the load dialog.
     */
    private enum AlcanceCargaVistaPrevia {
        PESTANA_ACTIVA,
        PERSONALIZADO,
        TODAS
    }

    private JTabbedPane TabCentral;
    private JButton btnDetalleAdvertenciasMapa;
    private JButton btnDetalleNoGraficadosMapa;
    private JCheckBox chkMostrarOtrasFuentesMapa;
    private JLabel lblCantidadEventosMapa;
    private JLabel lblCantidadGraficadosMapa;
    private JLabel lblCantidadSeleccionadosMapa;
    private JLabel lblCantidadVisiblesMapa;
    private JPanel panelModuloMapa;
    private JTable tablaEventosMapa;

    private void actualizarResumenEventosMapa() {
        // Returns silently until all summary labels exist, so early calls are harmless.
        if (lblCantidadEventosMapa == null || lblCantidadGraficadosMapa == null
                || lblCantidadVisiblesMapa == null || lblCantidadSeleccionadosMapa == null) {
            return;
        }

        // Without a controller every label reads zero, and the incident buttons are still
        // refreshed.
        if (vistaPreviaController == null) {
            lblCantidadEventosMapa.setText("0 eventos");
            lblCantidadGraficadosMapa.setText("0 graficados");
            lblCantidadVisiblesMapa.setText("0 visibles");
            lblCantidadSeleccionadosMapa.setText("0 seleccionados");
            actualizarBotonesIncidenciasMapa();
            return;
        }

        // In analytic mode every count is limited to the analytic universe instead of the last
        // synchronization result. Sets keep an event counted once however many polygons it has.
        if (universoAnaliticoMapaActivo) {
            Set<Integer> generalConMapa = new LinkedHashSet<>();
            Set<Integer> generalVisibles = new LinkedHashSet<>();
            for (PoligonoCoberturaVP poligono : vistaPreviaController.getPoligonos()) {
                if (poligono != null && poligono.getIdEvento() != null
                        && idsEventosUniversoAnaliticoMapa.contains(poligono.getIdEvento())) {
                    generalConMapa.add(poligono.getIdEvento());
                    if (vistaPreviaController.estaVisibleEfectivamente(poligono)) {
                        generalVisibles.add(poligono.getIdEvento());
                    }
                }
            }

            int otrasConMapa = 0;
            for (RegistroCartograficoAnalitico registro : registrosOtrasUniversoAnaliticoMapa) {
                if (registro != null && registro.tieneCoordenadas()) {
                    otrasConMapa++;
                }
            }
            // Each General event counts once even with several polygons, and each other-source
            // record counts once. Example: 3 ids and 2 records give 5 refs. If 2 of those events
            // have polygons and 1 record has coordinates, that is 3 with map and 2 without.
            int referencias = idsEventosUniversoAnaliticoMapa.size() + registrosOtrasUniversoAnaliticoMapa.size();
            int conMapa = generalConMapa.size() + otrasConMapa;
            // The other-source footprint counter is added whole, only while the checkbox is
            // ticked; it is not filtered by the analytic universe.
            int visibles = generalVisibles.size()
                    + (chkMostrarOtrasFuentesMapa != null && chkMostrarOtrasFuentesMapa.isSelected()
                    ? huellasCargadasOtrasFuentesMapa : 0);
            int seleccionados = 0;
            for (Integer id : vistaPreviaController.getIdsEventosSeleccionados()) {
                if (id != null && idsEventosUniversoAnaliticoMapa.contains(id)) {
                    seleccionados++;
                }
            }

            lblCantidadEventosMapa.setText(referencias + (referencias == 1
                    ? " ref. análisis" : " refs. análisis"));
            lblCantidadGraficadosMapa.setText(conMapa + (conMapa == 1
                    ? " con mapa" : " con mapa"));
            lblCantidadVisiblesMapa.setText(visibles + (visibles == 1
                    ? " visible" : " visibles"));
            lblCantidadSeleccionadosMapa.setText(seleccionados + (seleccionados == 1
                    ? " seleccionado" : " seleccionados"));

            // Clamped so the label never shows a negative count.
            int sinMapa = Math.max(0, referencias - conMapa);
            btnDetalleNoGraficadosMapa.setText(sinMapa + (sinMapa == 1
                    ? " sin mapa" : " sin mapa"));
            // These buttons are disabled here, and the early return below skips
            // actualizarBotonesIncidenciasMapa, so this state is left as set for the analytic
            // view.
            btnDetalleNoGraficadosMapa.setEnabled(false);
            btnDetalleNoGraficadosMapa.setToolTipText(
                    "Conteo correspondiente únicamente a la selección analítica actual.");
            btnDetalleAdvertenciasMapa.setText("No aplica");
            btnDetalleAdvertenciasMapa.setEnabled(false);
            btnDetalleAdvertenciasMapa.setToolTipText(
                    "Las advertencias globales de sincronización no se mezclan con esta vista temporal.");
            actualizarContextoUniversoAnaliticoMapa();
            return;
        }

        // With no synchronization yet, events and graphed counts show as zero.
        int eventos = ultimoResultadoSincronizacionMapa == null
                ? 0
                : ultimoResultadoSincronizacionMapa.getEventosProcesados();
        int graficados = ultimoResultadoSincronizacionMapa == null
                ? 0
                : ultimoResultadoSincronizacionMapa.getEventosGraficados();

        lblCantidadEventosMapa.setText(eventos + (eventos == 1 ? " evento" : " eventos"));
        lblCantidadGraficadosMapa.setText(graficados + (graficados == 1
                ? " graficado" : " graficados"));
        int visibles = vistaPreviaController.cantidadEventosVisiblesUnicos();
        lblCantidadVisiblesMapa.setText(visibles + (visibles == 1
                ? " visible" : " visibles"));
        int seleccionados = vistaPreviaController.cantidadEventosSeleccionadosUnicos();
        lblCantidadSeleccionadosMapa.setText(seleccionados + (seleccionados == 1
                ? " seleccionado" : " seleccionados"));
        actualizarBotonesIncidenciasMapa();
    }

    /**
     * Tries lazy initialization once; if the controller is still null, returns an empty list
     * instead of failing.
     */
    private List<ContextoEventoKMZ> prepararContextosSeleccionVistaPrevia(ConfiguracionExportacionKMZ configuracion) {
        if (controladorTabsAbonados == null) {
            inicializarTabsAbonados();
        }
        if (controladorTabsAbonados == null) {
            return Collections.emptyList();
        }
        return prepararContextosTablaActiva(configuracion,
                ServicioSeleccionExportacion.AlcanceFilas.FILAS_SELECCIONADAS);
    }

    /**
     * Same lazy initialization as the selection variant, but takes the whole active tab.
     */
    private List<ContextoEventoKMZ> prepararContextosPestanaActivaVistaPrevia(ConfiguracionExportacionKMZ configuracion) {
        if (controladorTabsAbonados == null) {
            inicializarTabsAbonados();
        }
        if (controladorTabsAbonados == null) {
            return Collections.emptyList();
        }
        return prepararContextosTablaActiva(configuracion,
                ServicioSeleccionExportacion.AlcanceFilas.PESTANA_COMPLETA);
    }

    /**
     * Returns null when the user cancels; callers must check before using the scope.
     */
    private AlcanceCargaVistaPrevia solicitarAlcanceCargaVistaPrevia() {
        String vistaActiva = controladorTabsAbonados == null
                ? "General"
                : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();
        String[] opciones = {"PESTAÑA ACTIVA", "PERSONALIZADO", "TODAS", "CANCELAR"};
        int opcion = JOptionPane.showOptionDialog(this,
                "Seleccione qué contenido desea agregar a Vista Previa.\n\nPestaña activa: " + vistaActiva
                + "\nTODAS agrega cada abonado y SIN ASIGNAR, sin duplicar otra copia de General.",
                "BELDELOR - Agregar a Vista Previa", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                icono("/Imágenes/ANTENA.png", 40, 40), opciones, opciones[0]);
        // Cases follow the index order of opciones; reordering the array means changing these
        // cases. CANCELAR (3) and closing the dialog (-1) both yield null.
        switch (opcion) {
            case 0:
                return AlcanceCargaVistaPrevia.PESTANA_ACTIVA;
            case 1:
                return AlcanceCargaVistaPrevia.PERSONALIZADO;
            case 2:
                return AlcanceCargaVistaPrevia.TODAS;
            default:
                // CANCELAR o cierre del diálogo.
                return null;
        }
    }

    /**
     * Up to 5000 items load without asking; 5001 or more require a Yes.
     */
    private boolean confirmarCargaMasivaVistaPrevia(int cantidad) {
        if (cantidad <= 5000) {
            return true;
        }
        int opcion = JOptionPane.showConfirmDialog(this,
                "Se intentarán agregar " + cantidad
                + " representaciones a Vista Previa.\n\nUna cantidad elevada puede demorar el dibujo del mapa."
                + " Los datos no se modificarán en la Base de Datos.\n\n¿Desea continuar?",
                "BELDELOR - Carga masiva de Vista Previa", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return opcion == JOptionPane.YES_OPTION;
    }

    /**
     * Checks run in order: controller present, non-empty list, bulk confirmation, custom colours.
     * Any refusal returns before the map is changed.
     */
    private void agregarContextosAVistaPrevia(List<ContextoEventoKMZ> contextos,
            ConfiguracionExportacionKMZ configuracion, FuentePoligonoVP fuente) {
        if (vistaPreviaController == null) {
            JOptionPane.showMessageDialog(this, "Vista Previa no está inicializada.",
                    "BELDELOR - Vista Previa", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (contextos == null || contextos.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No se encontraron eventos para agregar.",
                    "BELDELOR - Vista Previa", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (!confirmarCargaMasivaVistaPrevia(contextos.size())) {
            return;
        }
        if (!configurarColoresPersonalizadosKMZ(contextos, configuracion)) {
            return;
        }
        // The wait cursor is reset in finally, even if adding the contexts throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            VistaPreviaController.ResultadoAlta resultado = vistaPreviaController.agregarContextos(contextos,
                    configuracion, fuente);
            // Switches to the map tab only when at least one item was actually added.
            if (resultado.getAgregados() > 0) {
                TabCentral.setSelectedComponent(panelModuloMapa);
            }
            actualizarResumenEventosMapa();
            if (resultado.tieneObservaciones()) {
                mostrarMensajeConScroll("BELDELOR - Resultado de carga al Mapa",
                        resultado.construirInformeCompleto(), JOptionPane.WARNING_MESSAGE,
                        "BELDELOR_Carga_Mapa_Observaciones.txt");
            } else {
                JOptionPane.showMessageDialog(this, resultado.construirResumen(),
                        "BELDELOR - Resultado de carga al Mapa", JOptionPane.INFORMATION_MESSAGE);
            }
            mostrarEstado("Vista Previa actualizada: " + resultado.getAgregados() + " elemento(s) agregado(s).",
                    resultado.getAgregados() > 0 ? Color.BLUE : Color.RED);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void agregarFilasSeleccionadasAVistaPrevia() {
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionVistaPreviaActual();
        List<ContextoEventoKMZ> contextos = prepararContextosSeleccionVistaPrevia(configuracion);
        // Checked here so the user gets a selection-specific hint before the generic empty message
        // in agregarContextosAVistaPrevia.
        if (contextos.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione una o varias filas de General, SIN ASIGNAR o una pestaña de abonado.",
                    "BELDELOR - Vista Previa", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        agregarContextosAVistaPrevia(contextos, configuracion, FuentePoligonoVP.SELECCION_TABLA);
    }

    private void agregarAlcanceAVistaPrevia() {
        // The configuration is built before the dialog, so it is created even when the user
        // cancels.
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionVistaPreviaActual();
        AlcanceCargaVistaPrevia alcance = solicitarAlcanceCargaVistaPrevia();
        if (alcance == null) {
            return;
        }
        List<ContextoEventoKMZ> contextos;
        if (alcance == AlcanceCargaVistaPrevia.PESTANA_ACTIVA) {
            contextos = prepararContextosPestanaActivaVistaPrevia(configuracion);
        } else if (alcance == AlcanceCargaVistaPrevia.PERSONALIZADO) {
            contextos = solicitarContextosPersonalizadosKMZ(configuracion);
        } else {
            contextos = prepararContextosTodasPestanas(configuracion);
        }
        // All three scopes, including PERSONALIZADO, are tagged TABLA_COMPLETA; only row selection
        // uses SELECCION_TABLA.
        agregarContextosAVistaPrevia(contextos, configuracion, FuentePoligonoVP.TABLA_COMPLETA);
    }

    /**
     * Exports only what is visible, or visible and selected. Does nothing when Vista Previa is not
     * initialized.
     */
    private void exportarVistaPreviaContextual(boolean soloSeleccionados) {
        if (vistaPreviaController == null) {
            return;
        }
        List<ContextoEventoKMZ> contextos = soloSeleccionados
                ? vistaPreviaController.getContextosSeleccionadosVisibles()
                : vistaPreviaController.getContextosVisibles();
        if (contextos == null || contextos.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    soloSeleccionados
                    ? "No hay elementos seleccionados y visibles para exportar."
                    : "No hay elementos visibles en el mapa para exportar.",
                    "BELDELOR - Exportar Vista Previa", JOptionPane.WARNING_MESSAGE);
            return;
        }
        File archivoDestino = seleccionarArchivoDestinoKMZ("Guardar contenido visible de Vista Previa",
                soloSeleccionados ? "BELDELOR_Vista_Previa_Seleccion.kmz" : "BELDELOR_Vista_Previa.kmz");
        if (archivoDestino == null) {
            // The cancellation is logged with the number of unique events, not the number of
            // contexts.
            registrarCancelacionExportacionForense("EXPORTACION_KMZ", "KMZ", "VISTA_PREVIA", null,
                    extraerEventosUnicosContextos(contextos).size(), null,
                    "Selección de destino cancelada por el operador.");
            return;
        }
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionKMZVistaPrevia(
                obtenerNombreDocumentoKMZ(archivoDestino), contextos.size());
        // The colours now shown on the map are copied into the configuration so the KMZ matches
        // the preview.
        vistaPreviaController.aplicarColoresActualesA(configuracion, contextos);
        exportarContextosAKMZ(contextos, archivoDestino, configuracion, "BELDELOR - Exportar Vista Previa",
                "VISTA_PREVIA", true);
    }

    private void instalarMenuContextualVistaPrevia() {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem detallesEvento = new JMenuItem("Detalles del evento");
        JMenuItem irEventoLineaTemporal = new JMenuItem("Ir a este evento en la línea temporal");
        JMenuItem verEnAreaPrincipal = new JMenuItem("Ver fila en Área Principal");
        JMenuItem exportarSeleccion = new JMenuItem("Exportar selección visible");

        // Acts on the right-clicked view row if one was stored, otherwise on the selected row.
        detallesEvento.addActionListener(e -> {
            Object valorFila = tablaEventosMapa.getClientProperty("BELDELOR_FILA_CONTEXTUAL_MAPA");
            int filaVista = valorFila instanceof Integer
                    ? (Integer) valorFila
                    : tablaEventosMapa.getSelectedRow();
            mostrarDetallesEventoMapa(filaVista);
        });
        irEventoLineaTemporal.addActionListener(e -> {
            Object valorFila = tablaEventosMapa.getClientProperty("BELDELOR_FILA_CONTEXTUAL_MAPA");
            int filaVista = valorFila instanceof Integer
                    ? (Integer) valorFila
                    : tablaEventosMapa.getSelectedRow();
            irFilaMapaALineaTemporal(filaVista);
        });
        verEnAreaPrincipal.addActionListener(e -> {
            Object valorFila = tablaEventosMapa.getClientProperty("BELDELOR_FILA_CONTEXTUAL_MAPA");
            int filaVista = valorFila instanceof Integer
                    ? (Integer) valorFila
                    : tablaEventosMapa.getSelectedRow();
            verFilaMapaEnAreaPrincipal(filaVista);
        });
        exportarSeleccion.addActionListener(e -> abrirExportadorMapa(
                SolicitudExportacionMapa.Alcance.MAPA_SELECCION));

        menu.add(detallesEvento);
        menu.addSeparator();
        menu.add(irEventoLineaTemporal);
        menu.add(verEnAreaPrincipal);
        menu.addSeparator();
        menu.add(exportarSeleccion);

        // Both press and release are checked because the popup trigger fires on one or the other
        // depending on the platform.
        tablaEventosMapa.addMouseListener(new MouseAdapter() {
            private void mostrar(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                int fila = tablaEventosMapa.rowAtPoint(e.getPoint());
                // A click outside any row clears the remembered row, so the actions fall back to
                // the table selection, which may be -1.
                if (fila < 0) {
                    tablaEventosMapa.putClientProperty("BELDELOR_FILA_CONTEXTUAL_MAPA", null);
                    return;
                }
                // Se recuerda la fila del clic derecho para las acciones del menú.
                tablaEventosMapa.putClientProperty("BELDELOR_FILA_CONTEXTUAL_MAPA", fila);
                // A right click inside an existing multi-row selection keeps it; a click outside
                // it selects only that row.
                if (!tablaEventosMapa.isRowSelected(fila)) {
                    tablaEventosMapa.setRowSelectionInterval(fila, fila);
                }
                menu.show(tablaEventosMapa, e.getX(), e.getY());
            }

            @Override
            public void mousePressed(MouseEvent e) {
                mostrar(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mostrar(e);
            }
        });
    }

    /**
     * The argument is a view row of tablaEventosMapa. A row that maps to no polygon shows a
     * warning instead of details.
     */
    private void mostrarDetallesEventoMapa(int filaVistaMapa) {
        if (vistaPreviaController == null) {
            return;
        }
        PoligonoCoberturaVP poligono = vistaPreviaController.getPoligonoEnFilaVista(filaVistaMapa);
        if (poligono == null) {
            JOptionPane.showMessageDialog(this, "No se pudo identificar el evento seleccionado.",
                    "BELDELOR - Detalles del evento", JOptionPane.WARNING_MESSAGE);
            return;
        }
        mostrarDetallesEventoMapa(poligono);
    }
}
