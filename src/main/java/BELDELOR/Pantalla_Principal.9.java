package BELDELOR;
import Controladores.ControladorGestionManualEventosAbonados;
import Controladores.ControladorTabsAbonados;
import Herramientas.CatalogoModelosImportacion;

import Mibelio.DetectorPerfilFuenteReal;
import Modelo.ContextoLoteImportacion;
import Modelo.EventoCelda;
import Servicios.CoordinadorPoliticaAsociacionImportacion;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioAsociacionFinalLoteImportacion;
import Servicios.ServicioEventos;
import Servicios.ServicioModoForense;

import ValdeTor.DialogoAsociacionFinalLote;
import ValdeTor.VentanaMonitorImportaciones;
import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class Pantalla_Principal extends JFrame {

    private ServicioEventos servicioEventos;
    private ServicioModoForense servicioModoForense;
    private ControladorTabsAbonados controladorTabsAbonados;
    private ControladorGestionManualEventosAbonados controladorGestionManualEventosAbonados;

    private ControladorTabsAbonados.SeleccionEvento seleccionEventoAreaCarga;
    private ContextoLoteImportacion contextoLoteImportacionActivo;
    private VentanaMonitorImportaciones ventanaMonitorImportaciones;

    /* Control anti-reentrada de la validación forense final global por lote. */
    private final Set<ContextoLoteImportacion> validacionesFinalesForensesEnCurso =
            Collections.newSetFromMap(new IdentityHashMap<ContextoLoteImportacion, Boolean>());
    /**
     * Both sets compare contexts by object identity, not equals(), so each lot object is tracked
     * on its own. A context enters the completed set after a successful or a failed validation, so
     * it is never validated twice.
     */
    private final Set<ContextoLoteImportacion> validacionesFinalesForensesCompletadas =
            Collections.newSetFromMap(new IdentityHashMap<ContextoLoteImportacion, Boolean>());

    /* Búsqueda */
    private boolean busquedaActiva = false;
    private javax.swing.JTable tablaBusquedaActiva;

    /* Borrado de tabla en segundo plano en curso -> se bloquean nuevas importaciones */
    private volatile boolean eliminacionTablaEnCurso = false;

    private javax.swing.JTable PlanillaPPal;

    private void confirmarReemplazoLoteAplicadoSiCorresponde(String modo) {
        if (!"REEMPLAZAR".equals(modo)) {
            return;
        }

        ContextoLoteImportacion contexto = contextoLoteImportacionActivo;
        if (contexto != null && contexto.isActivo()) {
            contexto.confirmarReemplazoAplicado();
        }
    }

    /**
     * Vacía las columnas de datos generales (empresa y expediente) de los eventos del lote.
     */
    private void aplicarDatosGeneralesGlobalesLote(java.util.List<EventoCelda> eventos) {
        if (eventos == null || eventos.isEmpty()) {
            return;
        }

        for (EventoCelda evento : eventos) {
            if (evento == null) {
                continue;
            }

            evento.setEmpresa("");
            evento.setExpediente("");
        }
    }

    private boolean esLoteRecursivoMixtoActivo() {
        ContextoLoteImportacion contexto = contextoLoteImportacionActivo;
        return contexto != null
                && contexto.isActivo()
                && contexto.isLoteRecursivoMixto();
    }

    private boolean mostrarDialogosIndividualesImportacion() {
        ContextoLoteImportacion contexto = contextoLoteImportacionActivo;
        return contexto == null
                || !contexto.isActivo()
                || !contexto.isSilenciarDialogosIndividuales();
    }

    private boolean omitirAsociacionInteractivaDuranteLote() {
        ContextoLoteImportacion contexto = contextoLoteImportacionActivo;
        return contexto != null
                && contexto.isActivo()
                && contexto.isOmitirAsociacionInteractivaDuranteLote();
    }

        private int obtenerPoliticaAsociacionLoteActual() {
        ContextoLoteImportacion contexto = contextoLoteImportacionActivo;
        if (contexto != null && contexto.isActivo()) {
            return CoordinadorPoliticaAsociacionImportacion.obtenerPolitica(contexto);
        }

        // With no active lot the policy is 0.
        return 0;
    }

    private boolean asociacionSoloGeneralSinAnalisis() {
        if (omitirAsociacionInteractivaDuranteLote()) {
            return true;
        }

        // Policy 3 is handled the same way as skipping interactive association during the lot.
        return obtenerPoliticaAsociacionLoteActual() == 3;
    }

    /**
     * Reemplaza el dataset de trabajo cuando el modo solicitado es REEMPLAZAR.
     */
    private void aplicarReemplazoDatasetCentralizadoSiCorresponde(String modo) {
        if (!"REEMPLAZAR".equals(modo)) {
            return;
        }

        /* Se valida el modo de incorporación forense antes de limpiar la base. */
        servicioModoForense.validarModoIncorporacionForense(modo);

        if (servicioEventos == null) {
            servicioEventos = new ServicioEventos();
        }
        servicioEventos.limpiarBase();
        servicioEventos.cargarBaseEnTabla(PlanillaPPal);

        aplicarRenderTabla();
        actualizarEncabezadosTabla();

        // The table was just reloaded, so the previous selection and search results no longer
        // point at valid rows.
        seleccionEventoAreaCarga = null;
        busquedaActiva = false;
        tablaBusquedaActiva = null;

        confirmarReemplazoLoteAplicadoSiCorresponde(modo);
    }

    /**
     * Persistencia centralizada de los eventos importados.
     * Devuelve los id_evento asignados por la Base de Datos.
     */
    private java.util.List<Integer> persistirEventosImportadosCentralizado(java.util.List<EventoCelda> eventos,
            String modoIncorporacion,
            String descripcionFuente) {
        return persistirEventosImportadosCentralizado(eventos, modoIncorporacion, descripcionFuente, null);
    }

    private java.util.List<Integer> persistirEventosImportadosCentralizado(java.util.List<EventoCelda> eventos,
            String modoIncorporacion,
            String descripcionFuente,
            java.util.function.BiConsumer<Integer, Integer> observadorPersistencia) {
        // New imports are refused while the table is being deleted in the background. The check
        // comes before the empty-list return, so even an empty import fails in that state.
        if (eliminacionTablaEnCurso) {
            throw new IllegalStateException("El dataset se está eliminando en segundo plano. Espere a que finalice antes de importar nuevos eventos.");
        }

        // An empty or null list returns before mode validation and before a replacement is
        // confirmed.
        if (eventos == null || eventos.isEmpty()) {
            return java.util.Collections.emptyList();
        }

        if (servicioEventos == null) {
            servicioEventos = new ServicioEventos();
        }

        // A null mode counts as AGREGAR. Locale.ROOT keeps the upper-casing independent of the
        // user's locale, so "reemplazar" always matches REEMPLAZAR.
        String modo = modoIncorporacion == null ? "AGREGAR" : modoIncorporacion.trim().toUpperCase(java.util.Locale.ROOT);
        boolean reemplazar = "REEMPLAZAR".equals(modo);

        /* Se valida el modo de incorporación antes de tocar la Base de Datos. */
        servicioModoForense.validarModoIncorporacionForense(modo);

        aplicarDatosGeneralesGlobalesLote(eventos);

        // After a replacement the base has been emptied, so numbering restarts at 1. Otherwise it
        // continues from the stored order. Example: if the next order is 41 and there are 3
        // events, they get 41, 42 and 43.
        int ordenInicial = reemplazar ? 1 : servicioEventos.obtenerSiguienteOrdenPersistido();
        int orden = ordenInicial;
        // A null event aborts the whole import before anything is written. Events earlier in the
        // list have already been renumbered and had their general data cleared by then.
        for (EventoCelda evento : eventos) {
            if (evento == null) {
                throw new IllegalArgumentException("La importación contiene un evento nulo.");
            }
            // The id is cleared so the Base de Datos assigns a fresh id_evento to every event,
            // even one that was imported earlier.
            evento.setIdEvento(null);
            evento.setOrden(orden++);
        }

        System.out.println("[ImportacionCentral][HF25] Guardado directo en la Base de Datos Local: "
                + valorSeguro(descripcionFuente)
                + " | modo=" + modo
                + " | filas=" + eventos.size()
                + " | ord_inicial=" + ordenInicial);

        // Passes the cancellation check, so the service can stop a lot the operator cancels
        // partway through persistence.
        java.util.List<Integer> ids = servicioEventos.incorporarEventosImportadosRetornandoIds(
                eventos,
                reemplazar,
                observadorPersistencia,
                this::cancelacionLoteSolicitada);

        /*
         * Sólo la primera persistencia del lote (sin fuentes completadas, con error
         * o canceladas) registra el límite inicial de id_evento del lote.
         */
        ContextoLoteImportacion contextoLote = contextoLoteImportacionActivo;
        if (!reemplazar
                && contextoLote != null
                && contextoLote.isActivo()
                && contextoLote.getCantidadCompletadas() == 0
                && contextoLote.getCantidadErrores() == 0
                && contextoLote.getCantidadCanceladas() == 0
                && ids != null
                && !ids.isEmpty()
                && ids.get(0) != null
                && ids.get(0) > 0) {
            // Records the highest id_evento that existed before the lot, as the first new id minus
            // one. Example: if the first id returned is 501, the limit is 500. The final
            // association later reads this limit to tell the lot's events from earlier ones. Only
            // the first persistence of an active, non-replacing lot sets it, and only while no
            // source has completed, failed or been cancelled.
            contextoLote.setIdEventoMaximoInicial(Math.max(0, ids.get(0) - 1));
        }

        // Callers rely on one id per event, in the same order as the list. Any other count is
        // treated as a failure.
        if (ids.size() != eventos.size()) {
            throw new IllegalStateException("La Base de Datos devolvió "
                    + ids.size() + " id_evento para " + eventos.size()
                    + " evento(s) importados.");
        }

        // The replacement is only confirmed after the ids have been checked.
        confirmarReemplazoLoteAplicadoSiCorresponde(modo);
        return ids;
    }


    private void registrarLimiteInicialLoteDesdeIdsSiCorresponde(String modoIncorporacion,
            java.util.List<Integer> idsEventosImportados) {
        // Same rule as the one inside the persistence method, for callers that persist by other
        // means. Here the mode is trimmed and compared without regard to case.
        if ("REEMPLAZAR".equalsIgnoreCase(modoIncorporacion == null ? "" : modoIncorporacion.trim())) {
            return;
        }

        ContextoLoteImportacion contextoLote = contextoLoteImportacionActivo;
        if (contextoLote == null
                || !contextoLote.isActivo()
                || contextoLote.getCantidadCompletadas() != 0
                || contextoLote.getCantidadErrores() != 0
                || contextoLote.getCantidadCanceladas() != 0
                || idsEventosImportados == null
                || idsEventosImportados.isEmpty()
                || idsEventosImportados.get(0) == null
                || idsEventosImportados.get(0) <= 0) {
            return;
        }

        contextoLote.setIdEventoMaximoInicial(Math.max(0, idsEventosImportados.get(0) - 1));
    }

    private String clasificarTipoFuenteMonitor(File fuente) {
        if (fuente == null) {
            return "FUENTE";
        }

        if (fuente.isDirectory()) {
            // The order of checks matters. A structured CD folder wins over a folder holding Audio
            // or SMS subfolders, and that in turn wins over a folder that is itself named Audio or
            // SMS.
            if (esCarpetaCDEstructurada(fuente)) {
                return "CARPETA CD";
            }

            File audioDirecto = new File(fuente, "Audio");
            File smsDirecto = new File(fuente, "SMS");
            if ((audioDirecto.exists() && audioDirecto.isDirectory())
                    || (smsDirecto.exists() && smsDirecto.isDirectory())) {
                return "CARPETA ABONADO";
            }

            if (fuente.getName().equalsIgnoreCase("Audio")) {
                return "CARPETA AUDIO";
            }

            if (fuente.getName().equalsIgnoreCase("SMS")) {
                return "CARPETA SMS";
            }

            return "CARPETA";
        }

        String nombre = fuente.getName().toLowerCase(Locale.ROOT);

        if (nombre.endsWith(".txt")) {
        // Only .txt files go through profile detection, so the two TEMIS labels can appear only
        // for text files.
        DetectorPerfilFuenteReal.Resultado perfil = new DetectorPerfilFuenteReal().detectar(fuente);

            if (esTemisAbonadoTxt(perfil)) {
                return CatalogoModelosImportacion.MOD_010.getCodigoVisible() + " - ABONADO";
            }

            if (perfil != null
                    && perfil.isPerfilRealReconocido()
                    && perfil.getPerfil() == DetectorPerfilFuenteReal.Perfil.TEMIS_TRAFICO_TXT) {
                return CatalogoModelosImportacion.MOD_001.getCodigoVisible() + " - TEMIS";
            }

            return "TXT / SMS";
        }

        if (nombre.endsWith(".pdf")) {
            return "FORMATO EXTERNO PDF";
        }

        if (nombre.endsWith(".xls")) {
            return "XLS";
        }

        if (nombre.endsWith(".xlsx")) {
            return "XLSX";
        }

        return "ARCHIVO";
    }

    private void finalizarContextoLoteImportacion(ContextoLoteImportacion contexto, String detalleGeneral) {
        if (contexto == null) {
            return;
        }

        if (detalleGeneral != null) {
            contexto.setDetalleGeneral(detalleGeneral);
        }

        // Short-circuit evaluation means iniciarAsociacionFinalSiCorresponde() is only called when
        // the lot qualifies. When the final association starts, finalization is deferred to its
        // workers.
        if (debeEjecutarAsociacionFinalLote(contexto) && contexto.iniciarAsociacionFinalSiCorresponde()) {
            iniciarAsociacionFinalLote(contexto, detalleGeneral);
            return;
        }

        completarFinalizacionContextoLote(contexto, detalleGeneral);
    }

    private boolean debeEjecutarAsociacionFinalLote(ContextoLoteImportacion contexto) {
        // The final association only applies to an active, mixed recursive lot that skipped
        // interactive association. The lot must also not be cancelled and must have at least one
        // completed source.
        return contexto != null
                && contexto.isActivo()
                && contexto.isLoteRecursivoMixto()
                && contexto.isOmitirAsociacionInteractivaDuranteLote()
                && !contexto.isCancelacionSolicitada()
                && contexto.getCantidadCompletadas() > 0;
    }

    private void iniciarAsociacionFinalLote(ContextoLoteImportacion contexto, String detalleGeneral) {
        if (contexto == null) {
            return;
        }

        /* En modo forense la asociación final global se omite. */
        if (contexto.isModoForense()) {
            contexto.omitirAsociacionFinal(
                    "La asociación final global no se ejecutó durante la sesión forense. Se conservaron "
                            + "únicamente las relaciones nativas de las fuentes y los restantes eventos quedaron "
                            + "SIN ASIGNAR.");
            completarFinalizacionContextoLote(contexto, detalleGeneral);
            return;
        }

        contexto.setDetalleGeneral(detalleGeneral == null ? "" : detalleGeneral);
        if (ventanaMonitorImportaciones != null && ventanaMonitorImportaciones.getContexto() == contexto) {
            // The monitor must be refreshed on the event dispatch thread. When called from another
            // thread the refresh is posted to it.
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                ventanaMonitorImportaciones.actualizarAhora();
            } else {
                javax.swing.SwingUtilities.invokeLater(ventanaMonitorImportaciones::actualizarAhora);
            }
        }

        // The analysis covers the whole dataset only when a replacement was actually applied. Both
        // values are read before the worker starts, so the background analysis uses this snapshot.
        final boolean todoDataset = "REEMPLAZAR".equals(contexto.getModoSolicitado())
                && contexto.isReemplazoAplicado();
        final int idMaximoInicial = contexto.getIdEventoMaximoInicial();

        SwingWorker<ServicioAsociacionFinalLoteImportacion.AnalisisFinalLote, Void> worker =
                new SwingWorker<ServicioAsociacionFinalLoteImportacion.AnalisisFinalLote, Void>() {
                    @Override
                    protected ServicioAsociacionFinalLoteImportacion.AnalisisFinalLote doInBackground() {
                        ServicioAsociacionFinalLoteImportacion servicio =
                                new ServicioAsociacionFinalLoteImportacion();
                        return servicio.analizar(todoDataset, idMaximoInicial);
                    }

                    @Override
                    protected void done() {
                        try {
                            ServicioAsociacionFinalLoteImportacion.AnalisisFinalLote analisis = get();
                            contexto.actualizarAnalisisAsociacionFinal(
                                    analisis.getCantidadEventosPendientes(),
                                    analisis.getCantidadCandidatos(),
                                    "Análisis final completado. Esperando la decisión de asociación de abonados.");

                            if (ventanaMonitorImportaciones != null
                                    && ventanaMonitorImportaciones.getContexto() == contexto) {
                                ventanaMonitorImportaciones.actualizarAhora();
                            }

                            // With nothing pending, the association completes with zero relations
                            // and no dialog is shown.
                            if (analisis.getCantidadEventosPendientes() <= 0) {
                                contexto.completarAsociacionFinal(0,
                                        "Todos los eventos nuevos ya poseían relaciones de abonados o no quedaron eventos pendientes.");
                                completarFinalizacionContextoLote(contexto, detalleGeneral);
                                return;
                            }

                            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision =
                                    DialogoAsociacionFinalLote.mostrar(Pantalla_Principal.this, analisis);
                            // Closing the dialog without a decision counts the same as keeping
                            // events general only.
                            if (decision == null || decision.isSoloGeneral()) {
                                contexto.omitirAsociacionFinal(
                                        "El operador decidió conservar " + analisis.getCantidadEventosPendientes()
                                                + " evento(s) del lote sin asignar.");
                                completarFinalizacionContextoLote(contexto, detalleGeneral);
                                return;
                            }

                            aplicarAsociacionFinalLote(contexto, detalleGeneral, analisis, decision);
                        } catch (Exception ex) {
                            // get() wraps failures from doInBackground in an ExecutionException,
                            // so the cause carries the useful message.
                            Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                            contexto.errorAsociacionFinal(causa.getMessage() == null
                                    ? causa.toString() : causa.getMessage());
                            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                                    "No se pudo preparar la asociación final del lote.", causa);
                            mostrarMensajeConScroll(
                                    "BELDELOR - Asociación final",
                                    "El lote fue importado, pero no se pudo preparar la asociación final de abonados. "
                                            + "Los eventos quedaron sin asignar.\n\nDetalle: " + causa.getMessage(),
                                    JOptionPane.WARNING_MESSAGE,
                                    "BELDELOR_Asociacion_Final_Lote.txt");
                            // The lot is still finalized after a failed analysis, so it never
                            // stays stuck waiting for a decision.
                            completarFinalizacionContextoLote(contexto, detalleGeneral);
                        }
                    }
                };
        worker.execute();
    }

    private void aplicarAsociacionFinalLote(ContextoLoteImportacion contexto,
            String detalleGeneral,
            ServicioAsociacionFinalLoteImportacion.AnalisisFinalLote analisis,
            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision) {
        contexto.marcarAplicacionAsociacionFinal("Aplicando la asociación final confirmada por el operador.");
        if (ventanaMonitorImportaciones != null && ventanaMonitorImportaciones.getContexto() == contexto) {
            ventanaMonitorImportaciones.actualizarAhora();
        }

        SwingWorker<ServicioAsociacionFinalLoteImportacion.ResultadoAplicacion, Void> worker =
                new SwingWorker<ServicioAsociacionFinalLoteImportacion.ResultadoAplicacion, Void>() {
                    @Override
                    protected ServicioAsociacionFinalLoteImportacion.ResultadoAplicacion doInBackground() {
                        ServicioAsociacionFinalLoteImportacion servicio =
                                new ServicioAsociacionFinalLoteImportacion();
                        return servicio.aplicar(analisis, decision,
                                (porcentaje, detalle) -> {
                                    // This callback runs on the worker thread. The context is
                                    // updated there, and only the monitor refresh is posted to the
                                    // event dispatch thread.
                                    contexto.marcarAplicacionAsociacionFinal(detalle);
                                    javax.swing.SwingUtilities.invokeLater(() -> {
                                        if (ventanaMonitorImportaciones != null
                                                && ventanaMonitorImportaciones.getContexto() == contexto) {
                                            ventanaMonitorImportaciones.actualizarAhora();
                                        }
                                    });
                                });
                    }

                    @Override
                    protected void done() {
                        try {
                            ServicioAsociacionFinalLoteImportacion.ResultadoAplicacion resultado = get();
                            contexto.completarAsociacionFinal(resultado.getRelacionesAsignadas(),
                                    "Asociación final completada. Relaciones creadas: "
                                            + resultado.getRelacionesAsignadas() + ".");
                            // Views are refreshed only when the association succeeded.
                            refrescarVistasTrasAsociacionFinalLote();
                        } catch (Exception ex) {
                            Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                            contexto.errorAsociacionFinal(causa.getMessage() == null
                                    ? causa.toString() : causa.getMessage());
                            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                                    "No se pudo aplicar la asociación final del lote.", causa);
                            mostrarMensajeConScroll(
                                    "BELDELOR - Asociación final",
                                    "El lote fue importado, pero la asociación final no pudo completarse. "
                                            + "Las relaciones que no llegaron a confirmarse fueron revertidas.\n\nDetalle: "
                                            + causa.getMessage(),
                                    JOptionPane.WARNING_MESSAGE,
                                    "BELDELOR_Asociacion_Final_Lote.txt");
                        } finally {
                            // The lot is finalized whether applying the association succeeded or
                            // failed.
                            completarFinalizacionContextoLote(contexto, detalleGeneral);
                        }
                    }
                };
        worker.execute();
    }

    private void refrescarVistasTrasAsociacionFinalLote() {
        try {
            // If the subscriber tabs were never built, they are initialized from the base instead
            // of refreshed asynchronously.
            if (controladorTabsAbonados == null) {
                inicializarTabsAbonados();
                if (controladorGestionManualEventosAbonados != null) {
                    controladorGestionManualEventosAbonados.refrescarInstalaciones();
                }
                notificarCambioDatosAnaliticos();
                return;
            }

            controladorTabsAbonados.refrescarPestanasDesdeBaseAsincrono(retirados -> {
                if (controladorGestionManualEventosAbonados != null) {
                    controladorGestionManualEventosAbonados.refrescarInstalaciones();
                }
                notificarCambioDatosAnaliticos();
            }, fallo -> Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.WARNING,
                    "La asociación final fue guardada, pero no se pudieron refrescar las pestañas de abonados.",
                    fallo));
        } catch (Exception ex) {
            // The association is already stored, so a refresh failure is only logged and never
            // reaches the caller.
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.WARNING,
                    "La asociación final fue guardada, pero no se pudieron refrescar inmediatamente las pestañas de abonados.",
                    ex);
        }
    }

    private void iniciarValidacionFinalForenseLote(ContextoLoteImportacion contexto, String detalleGeneral) {
        // Returns if this context is already being validated or has been validated once, whatever
        // the outcome.
        if (contexto == null
                || validacionesFinalesForensesEnCurso.contains(contexto)
                || validacionesFinalesForensesCompletadas.contains(contexto)) {
            return;
        }

        // The context is marked as in progress before the worker starts, so a second call during
        // the run returns early.
        validacionesFinalesForensesEnCurso.add(contexto);
        contexto.setDetalleGeneral("Validación forense final del lote: verificando el dataset completo.");
        if (ventanaMonitorImportaciones != null && ventanaMonitorImportaciones.getContexto() == contexto) {
            ventanaMonitorImportaciones.actualizarAhora();
        }

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                // A failed verification is reported by an exception, which get() rethrows in
                // done(). The returned value carries no result.
                servicioModoForense.verificarYObtenerEstadoDatasetSesionActivaExhaustivo(
                        (procesados, total) -> {
                            // A total of zero or less is reported as an empty dataset instead of a
                            // 0 / 0 count.
                            String detalle = total <= 0
                                    ? "Validación forense final: dataset vacío."
                                    : "Validación forense final: "
                                            + procesados + " / " + total + " evento(s).";
                            contexto.setDetalleGeneral(detalle);
                            SwingUtilities.invokeLater(() -> {
                                if (ventanaMonitorImportaciones != null
                                        && ventanaMonitorImportaciones.getContexto() == contexto) {
                                    ventanaMonitorImportaciones.actualizarAhora();
                                }
                            });
                        });
                return Boolean.TRUE;
            }

            @Override
            protected void done() {
                // The context is removed from the in-progress set before get(), so both the
                // success and the failure path clear it.
                validacionesFinalesForensesEnCurso.remove(contexto);
                try {
                    get();
                    validacionesFinalesForensesCompletadas.add(contexto);
                    contexto.setDetalleGeneral("Validación forense final completada: el dataset coincide con la cadena autorizada.");
                    completarFinalizacionContextoLote(contexto, detalleGeneral);
                } catch (Exception ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    // A failed validation is also recorded as completed, so the same lot is not
                    // validated again. The lot is then finalized with the error left in its
                    // detail.
                    validacionesFinalesForensesCompletadas.add(contexto);
                    contexto.setDetalleGeneral("ERROR DE INTEGRIDAD EN VALIDACIÓN FINAL: "
                            + (causa.getMessage() == null ? causa.toString() : causa.getMessage()));
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(
                            Level.SEVERE,
                            "Falló la validación forense final del lote.",
                            causa);
                    mostrarMensajeConScroll(
                            "BELDELOR - Integridad del lote",
                            "La importación terminó, pero la validación forense final detectó un problema. "
                                    + "La sesión queda bloqueada para nuevas operaciones hasta su cierre.\n\nDetalle: "
                                    + causa.getMessage(),
                            JOptionPane.ERROR_MESSAGE,
                            "BELDELOR_Error_Integridad_Lote.txt");
                    completarFinalizacionContextoLote(contexto, detalleGeneral);
                }
            }
        };
        worker.execute();
    }

}
