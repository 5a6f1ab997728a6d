package BELDELOR;
import Controladores.ControladorAnalisis;
import Controladores.ControladorTabsAbonados;
import Controladores.DialogoReferenciasAnaliticasContextualesV2;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.ModeloTablaEventosBeldelor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingWorker;

public class Pantalla_Principal extends JFrame {

    /**
     * Tabs de abonados y controlador de análisis.
     */
    private ControladorTabsAbonados controladorTabsAbonados;
    private ControladorAnalisis controladorAnalisis;

    /**
     * Tarea en segundo plano que sincroniza el Timeline con la tabla del abonado y su revisión vigente.
     */
    private SwingWorker<ResultadoSincronizacionTimelineTabla, Void> tareaSincronizacionTimelineTabla;
    private long revisionSincronizacionTimelineTabla;
    private JTable tablaBusquedaActiva;
    private boolean sincronizandoSeleccionVistaPrevia = false;


    /**
     * Paneles, tabla principal y botones de la red relacional.
     */
    private javax.swing.JPanel AreaPrincipal;
    private javax.swing.JTable PlanillaPPal;
    private javax.swing.JTabbedPane TabCentral;
    private VeldaVik.view.PanelImagenZoomable lblContenidoRedRelacionesAnalisis;
    private javax.swing.JButton btnRedSeleccionarTodosAnalisis;
    private javax.swing.JButton btnRedLimpiarSeleccionAnalisis;
    private javax.swing.JButton btnRedEncuadrarAnalisis;
    private javax.swing.JButton btnRedZoom100Analisis;
    private javax.swing.JButton btnRedDeshacerAnalisis;
    private javax.swing.JButton btnRedRehacerAnalisis;
    private javax.swing.JButton btnRedBloquearAnalisis;
    private javax.swing.JButton btnRedLiberarBloqueosAnalisis;
    private javax.swing.JButton btnRedRestablecerSeleccionAnalisis;
    private javax.swing.JButton btnRedRestablecerTodoAnalisis;
    private javax.swing.JButton btnRedRedistribuirAnalisis;
    private javax.swing.JButton btnRedTamanoMenosAnalisis;
    private javax.swing.JButton btnRedTamanoMasAnalisis;
    private javax.swing.JButton btnRedAlinearHAnalisis;
    private javax.swing.JButton btnRedAlinearVAnalisis;
    private javax.swing.JButton btnRedDistribuirHAnalisis;
    private javax.swing.JButton btnRedDistribuirVAnalisis;
    private javax.swing.JButton btnRedMoverIzquierdaAnalisis;
    private javax.swing.JButton btnRedMoverArribaAnalisis;
    private javax.swing.JButton btnRedMoverAbajoAnalisis;
    private javax.swing.JButton btnRedMoverDerechaAnalisis;
    private javax.swing.JButton btnRedRutaAnteriorAnalisis;
    private javax.swing.JButton btnRedRutaSiguienteAnalisis;
    private javax.swing.JButton btnRedTodosCaminosAnalisis;
    private javax.swing.JButton btnRedTramoAnteriorAnalisis;
    private javax.swing.JButton btnRedTramoSiguienteAnalisis;
    private javax.swing.JButton btnRedGuardarDisposicionAnalisis;
    private javax.swing.JButton btnRedCargarDisposicionAnalisis;
    private javax.swing.JButton btnRedExportarPngAnalisis;
    private javax.swing.JButton btnRedExportarPdfAnalisis;
    private javax.swing.JButton btnRedExportarXlsxAnalisis;

    /**
     * Conecta los botones de acceso rápido con las acciones internas del panel de la red
     * relacional. La exportación XLSX se delega al controlador de análisis.
     */
    private void configurarBotonesAccesoRapidoRedAnalisis() {
        // Without the network panel no listener is attached at all, so every quick-access button
        // stays inert.
        if (lblContenidoRedRelacionesAnalisis == null) {
            return;
        }

        btnRedSeleccionarTodosAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.seleccionarTodos"));
        btnRedLimpiarSeleccionAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.limpiarSeleccion"));
        btnRedEncuadrarAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.encuadrar"));
        btnRedZoom100Analisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.zoom100"));
        btnRedDeshacerAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.deshacerMovimiento"));
        btnRedRehacerAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.rehacerMovimiento"));
        btnRedBloquearAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.alternarBloqueo"));
        btnRedLiberarBloqueosAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.desbloquearTodos"));
        btnRedRestablecerSeleccionAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.restablecerSeleccion"));
        btnRedRestablecerTodoAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.restablecerTodo"));
        btnRedRedistribuirAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.redistribuir"));
        btnRedTamanoMenosAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.tamanoMenos"));
        btnRedTamanoMasAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.tamanoMas"));
        btnRedAlinearHAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.alinearHorizontal"));
        btnRedAlinearVAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.alinearVertical"));
        btnRedDistribuirHAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.distribuirHorizontal"));
        btnRedDistribuirVAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.distribuirVertical"));
        btnRedMoverIzquierdaAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.microIzquierda"));
        btnRedMoverArribaAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.microArriba"));
        btnRedMoverAbajoAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.microAbajo"));
        btnRedMoverDerechaAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.microDerecha"));
        btnRedRutaAnteriorAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.rutaAnterior"));
        btnRedRutaSiguienteAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.rutaSiguiente"));
        btnRedTodosCaminosAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.todosCaminos"));
        btnRedTramoAnteriorAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.tramoAnterior"));
        btnRedTramoSiguienteAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.tramoSiguiente"));
        btnRedGuardarDisposicionAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.guardarDisposicion"));
        btnRedCargarDisposicionAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.cargarDisposicion"));
        btnRedExportarPngAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.exportarPng"));
        btnRedExportarPdfAnalisis.addActionListener(e -> ejecutarAccionRapidaRedAnalisis("red.exportarPdf"));
        // XLSX export goes to the analysis controller instead of the panel's ActionMap, and it is
        // skipped while the controller is null.
        btnRedExportarXlsxAnalisis.addActionListener(e -> {
            if (controladorAnalisis != null) {
                controladorAnalisis.exportarXlsxRedRelacionalActual();
            }
        });
    }

    /**
     * Ejecuta una acción registrada en el ActionMap del panel de la red relacional. Si la acción
     * no existe, se registra en el log y se omite.
     */
    private void ejecutarAccionRapidaRedAnalisis(String claveAccion) {
        // Null or blank keys are ignored before the ActionMap lookup.
        if (lblContenidoRedRelacionesAnalisis == null || claveAccion == null || claveAccion.trim().isEmpty()) {
            return;
        }

        // Keys must match the names registered in the panel's ActionMap. An unknown key is only
        // logged at FINE, so a typo fails silently for the user.
        Action accion = lblContenidoRedRelacionesAnalisis.getActionMap().get(claveAccion);
        if (accion == null) {
            java.util.logging.Logger.getLogger(Pantalla_Principal.class.getName()).log(java.util.logging.Level.FINE,
                    "Acción rápida de RED no disponible: {0}", claveAccion);
            return;
        }

        // The panel is passed as the event source, as if the action had been fired from the panel
        // itself.
        accion.actionPerformed(new java.awt.event.ActionEvent(lblContenidoRedRelacionesAnalisis,
                java.awt.event.ActionEvent.ACTION_PERFORMED, claveAccion));
        // After the click, focus goes back to the panel instead of staying on the button.
        lblContenidoRedRelacionesAnalisis.requestFocusInWindow();
    }

    /**
     * Selecciona y enfoca en la tabla del abonado los eventos resueltos por una selección del
     * Timeline. La búsqueda de filas se hace en segundo plano y sólo se aplica la revisión más reciente.
     */
    private void seleccionarEventosTimelineEnTablaAbonado(String claveEntidad, Set<Integer> idsEventos) {
        // An empty id set does nothing, and no tab is opened or selected.
        if (idsEventos == null || idsEventos.isEmpty()) {
            return;
        }
        Long idAbonado = idAbonadoDesdeClaveTimeline(claveEntidad);
        // Keys that yield no id, or an id that is not positive, are ignored.
        if (idAbonado == null || idAbonado <= 0L) {
            return;
        }
        if (controladorTabsAbonados == null) {
            inicializarTabsAbonados();
        }
        if (controladorTabsAbonados == null) {
            return;
        }
        // If the abonado tab is not open yet, it is shown and selection is tried once more. When
        // the second attempt also fails, nothing happens.
        boolean seleccionada = controladorTabsAbonados.seleccionarAbonado(idAbonado);
        if (!seleccionada) {
            controladorTabsAbonados.mostrarPestanaAbonado(idAbonado);
            seleccionada = controladorTabsAbonados.seleccionarAbonado(idAbonado);
        }
        if (!seleccionada) {
            return;
        }
        JTable tablaObjetivo = controladorTabsAbonados.obtenerTablaAbonado(idAbonado);
        if (tablaObjetivo == null) {
            return;
        }
        // The search filter is cleared only when it belongs to the target table, so rows hidden by
        // that search can be selected.
        if (tablaBusquedaActiva == tablaObjetivo) {
            limpiarFiltroBusquedaActivo();
            aplicarRenderTabla();
        }
        // The ids are copied before the worker starts, so later changes to the caller's set cannot
        // affect the background scan. Duplicates collapse here, so 'solicitados' counts distinct
        // ids.
        Set<Integer> idsSolicitados = new LinkedHashSet<>(idsEventos);
        // Each call takes a new revision number. Both the background step and done() compare
        // against it, so only the most recent Timeline selection is applied, even when an older
        // worker completes later.
        long revision = ++revisionSincronizacionTimelineTabla;
        // cancel(true) interrupts the previous worker. Its done() still runs, but it returns early
        // on isCancelled().
        if (tareaSincronizacionTimelineTabla != null && !tareaSincronizacionTimelineTabla.isDone()) {
            tareaSincronizacionTimelineTabla.cancel(true);
        }

        tareaSincronizacionTimelineTabla = new SwingWorker<ResultadoSincronizacionTimelineTabla, Void>() {
            @Override
            protected ResultadoSincronizacionTimelineTabla doInBackground() {
                if (isCancelled() || revision != revisionSincronizacionTimelineTabla) {
                    return null;
                }
                // This waits up to 60_000 ms (60 s) for the selected tab to finish loading. On
                // timeout the exception reaches done() through get() and is shown as a red status.
                if (!controladorTabsAbonados.esperarCargaSeleccionada(60_000L)) {
                    throw new IllegalStateException("La tabla del abonado no terminó de cargarse dentro del tiempo esperado.");
                }
                if (isCancelled() || revision != revisionSincronizacionTimelineTabla) {
                    return null;
                }
                JTable tabla = controladorTabsAbonados.obtenerTablaAbonado(idAbonado);
                if (tabla == null) {
                    return null;
                }
                // Position i in this list is used directly as model row i, so the list must be in
                // the same order as the abonado table's model. For example, ids [7, 9, 12] with a
                // request for {9} select model row 1.
                List<Integer> idsVista = new DAO.EventoCeldaPaginadoDAO().listarIdsPorAbonado(idAbonado);
                List<Integer> filasModelo = new ArrayList<>();
                for (int i = 0; i < idsVista.size(); i++) {
                    // Cancellation and revision are checked on every row, so a long scan stops as
                    // soon as a newer request arrives.
                    if (isCancelled() || revision != revisionSincronizacionTimelineTabla) {
                        return null;
                    }
                    Integer idEvento = idsVista.get(i);
                    if (idEvento != null && idsSolicitados.contains(idEvento)) {
                        filasModelo.add(i);
                    }
                }
                return new ResultadoSincronizacionTimelineTabla(tabla, filasModelo, idAbonado, idsSolicitados.size());
            }

            @Override
            protected void done() {
                if (isCancelled() || revision != revisionSincronizacionTimelineTabla) {
                    return;
                }
                try {
                    ResultadoSincronizacionTimelineTabla resultado = get();
                    // A null result means the table was gone after loading, and an empty list
                    // means no requested id was found in the listing. Both show the same orange
                    // status.
                    if (resultado == null || resultado.tabla == null || resultado.filasModelo.isEmpty()) {
                        mostrarEstado("El intervalo temporal fue resuelto, pero sus eventos no están disponibles en la tabla del abonado.", Color.ORANGE);
                        return;
                    }
                    JTable tabla = resultado.tabla;
                    int primeraFilaVista = -1;
                    int seleccionados = 0;
                    // The flag stays raised for the whole clear-and-select sequence. The finally
                    // block resets it even if a selection call throws.
                    sincronizandoSeleccionVistaPrevia = true;
                    try {
                        tabla.clearSelection();
                        for (Integer filaModelo : resultado.filasModelo) {
                            // Model rows were computed off the EDT, and the model may have shrunk
                            // since then. Out-of-range rows are skipped instead of failing the
                            // selection.
                            if (filaModelo == null || filaModelo < 0 || filaModelo >= tabla.getModel().getRowCount()) {
                                continue;
                            }
                            // The result is -1 when the row is hidden by the current sorter or
                            // filter. Such rows are left out of 'seleccionados', so the status can
                            // report fewer than requested.
                            int filaVista = tabla.convertRowIndexToView(filaModelo);
                            if (filaVista < 0) {
                                continue;
                            }
                            tabla.addRowSelectionInterval(filaVista, filaVista);
                            if (primeraFilaVista < 0) {
                                primeraFilaVista = filaVista;
                            }
                            seleccionados++;
                        }
                    } finally {
                        sincronizandoSeleccionVistaPrevia = false;
                    }
                    if (primeraFilaVista >= 0) {
                        tabla.scrollRectToVisible(tabla.getCellRect(primeraFilaVista, 0, true));
                    }
                    mostrarEstado("Timeline sincronizado con " + seleccionados + " de "
                            + resultado.solicitados + " evento(s) persistente(s) del abonado "
                            + resultado.idAbonado + ".", Color.BLUE);
                } catch (java.util.concurrent.CancellationException ignored) {
                } catch (Exception ex) {
                    // get() wraps background failures in ExecutionException. Its cause is
                    // unwrapped so the status shows the real message, for example the timeout text
                    // above. A cancelled worker's CancellationException is ignored silently.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    mostrarEstado("No se pudo sincronizar Timeline con la tabla del abonado: "
                            + (causa.getMessage() == null ? causa.toString() : causa.getMessage()), Color.RED);
                }
            }
        };
        tareaSincronizacionTimelineTabla.execute();
    }

    /**
     * Holds what the background step found, for done() to use on the EDT.
     */
    private static final class ResultadoSincronizacionTimelineTabla {
        private final JTable tabla;
        private final List<Integer> filasModelo;
        private final long idAbonado;
        private final int solicitados;

        private ResultadoSincronizacionTimelineTabla(JTable tabla, List<Integer> filasModelo,
                                                     long idAbonado, int solicitados) {
            this.tabla = tabla;
            // The list is copied, and null becomes an empty list, so done() can call isEmpty()
            // without a null check.
            this.filasModelo = filasModelo == null ? Collections.emptyList() : new ArrayList<>(filasModelo);
            this.idAbonado = idAbonado;
            // Negative counts are clamped to 0 for the status message.
            this.solicitados = Math.max(0, solicitados);
        }
    }

    /**
     * Extracts the abonado id from a Timeline entity key. The prefix match ignores case, and
     * anything after '|' is dropped. "general:abonado: 42 |x" gives 42, while "GENERAL:ABONADO:0",
     * "GENERAL:ABONADO:abc" or any other prefix gives null.
     */
    private Long idAbonadoDesdeClaveTimeline(String claveEntidad) {
        String clave = claveEntidad == null ? "" : claveEntidad.trim();
        String prefijo = "GENERAL:ABONADO:";
        if (!clave.toUpperCase(java.util.Locale.ROOT).startsWith(prefijo)) {
            return null;
        }
        String resto = clave.substring(prefijo.length()).trim();
        int separador = resto.indexOf('|');
        if (separador >= 0) {
            resto = resto.substring(0, separador).trim();
        }
        try {
            long id = Long.parseLong(resto);
            return id > 0L ? id : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Cambia al área principal y selecciona los registros generales asociados a los eventos de
     * análisis indicados.
     */
    private void verEventosAnalisisEnAreaPrincipal(Set<Integer> idsEventos) {
        if (idsEventos == null || idsEventos.isEmpty()) {
            return;
        }

        // Event ids can only be read through
        // ModeloTablaEventosBeldelor.obtenerIdEventoEnFilaModelo. Any other model stops here with
        // an error dialog, before the tab is switched.
        if (!(PlanillaPPal.getModel() instanceof ModeloTablaEventosBeldelor)) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    "La tabla General no conserva los identificadores internos necesarios para localizar los eventos.",
                    "BELDELOR - Análisis",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (controladorTabsAbonados == null) {
            inicializarTabsAbonados();
        }
        if (controladorTabsAbonados != null) {
            controladorTabsAbonados.seleccionarGeneral();
        }
        TabCentral.setSelectedComponent(AreaPrincipal);

        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) PlanillaPPal.getModel();
        List<Integer> filasModelo = new ArrayList<>();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            Integer id = modelo.obtenerIdEventoEnFilaModelo(i);
            if (id != null && idsEventos.contains(id)) {
                filasModelo.add(i);
            }
        }
        if (filasModelo.isEmpty()) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    "Los eventos relacionados ya no se encuentran en la tabla General.",
                    "BELDELOR - Análisis",
                    javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The search filter is cleared only if at least one matching row is hidden and the active
        // search is on PlanillaPPal. A search on another table leaves hidden rows unselected.
        boolean requiereLimpiarBusqueda = false;
        for (Integer filaModelo : filasModelo) {
            if (PlanillaPPal.convertRowIndexToView(filaModelo) < 0) {
                requiereLimpiarBusqueda = true;
                break;
            }
        }
        if (requiereLimpiarBusqueda && tablaBusquedaActiva == PlanillaPPal) {
            limpiarFiltroBusquedaActivo();
            aplicarRenderTabla();
        }

        // The flag stays raised while the selection is rebuilt and is reset in finally.
        sincronizandoSeleccionVistaPrevia = true;
        int primeraFilaVista = -1;
        int seleccionados = 0;
        try {
            PlanillaPPal.clearSelection();
            for (Integer filaModelo : filasModelo) {
                int filaVista = PlanillaPPal.convertRowIndexToView(filaModelo);
                if (filaVista < 0) {
                    continue;
                }
                PlanillaPPal.addRowSelectionInterval(filaVista, filaVista);
                if (primeraFilaVista < 0) {
                    primeraFilaVista = filaVista;
                }
                seleccionados++;
            }
        } finally {
            sincronizandoSeleccionVistaPrevia = false;
        }
        // Focus and scrolling happen only when at least one row became visible. The status line is
        // shown even when zero rows were selected.
        if (primeraFilaVista >= 0) {
            PlanillaPPal.scrollRectToVisible(PlanillaPPal.getCellRect(primeraFilaVista, 0, true));
            PlanillaPPal.requestFocusInWindow();
        }
        mostrarEstado("Eventos analíticos localizados en General: " + seleccionados + ".", Color.BLUE);
    }

    /**
     * Abre un resumen contextual de registros usados por una selección analítica. Sin un resultado
     * unificado disponible, localiza directamente los eventos en la tabla General.
     */
    private void verReferenciasAnalisis(List<ReferenciaRegistroAnalitico> referencias) {
        // A null controller or an empty reference list makes this a no-op.
        if (referencias == null || referencias.isEmpty() || controladorAnalisis == null) {
            return;
        }
        ResultadoAnalisisUnificado resultado = controladorAnalisis.getUltimoResultadoUnificado();
        // Without a unified result there is nothing for the contextual dialog to show, so the
        // referenced events are located in General instead. If no id survives the filter, nothing
        // happens.
        if (resultado == null) {
            LinkedHashSet<Integer> idsGeneral = new LinkedHashSet<>();
            for (ReferenciaRegistroAnalitico ref : referencias) {
                // Ids are narrowed from Long to int, so only values in 1..Integer.MAX_VALUE are
                // kept. For example, 3_000_000_000 or 0 is dropped.
                if (ref != null && ref.getIdEvento() != null
                        && ref.getIdEvento() > 0L && ref.getIdEvento() <= Integer.MAX_VALUE) {
                    idsGeneral.add(ref.getIdEvento().intValue());
                }
            }
            if (!idsGeneral.isEmpty()) {
                verEventosAnalisisEnAreaPrincipal(idsGeneral);
            }
            return;
        }
        ConsultaReferenciasContextualesAnaliticas consulta =
                ConsultaReferenciasContextualesAnaliticas.explicitas(
                        "Referencias del resultado",
                        "Selección analítica actual",
                        referencias);
        DialogoReferenciasAnaliticasContextualesV2.mostrar(
                this, resultado, consulta, this::abrirMapaAnaliticoIndependiente);
    }
}
