package BELDELOR;
import Modelo.CambioRevisionForense;
import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.ResultadoRegistroValidacionForense;
import Modelo.SolicitudRegistroValidacionForense;
import Servicios.ServicioBlindajeExportacionForense;
import Servicios.ServicioInventarioLoteImportacionForense;
import Servicios.ServicioModoForense;
import Servicios.ServicioValidacionEventos;
import ValdeTor.VentanaMonitorImportaciones;

import Vista_Previa.controller.ControladorReproduccionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.GestorMapasActivos;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Pantalla_Principal extends javax.swing.JFrame {
    private ServicioModoForense servicioModoForense;

    /** Contexto del lote de importación activo. */
    private ContextoLoteImportacion contextoLoteImportacionActivo;
    private VentanaMonitorImportaciones ventanaMonitorImportaciones;

    /** Lotes con la validación final forense en curso o ya completada. */
    private final java.util.Set<ContextoLoteImportacion> validacionesFinalesForensesEnCurso = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<ContextoLoteImportacion, Boolean>());
    /**
     * Identity sets: batches are matched by reference, never by equals, so two equal-looking
     * contexts are tracked separately.
     */
    private final java.util.Set<ContextoLoteImportacion> validacionesFinalesForensesCompletadas = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<ContextoLoteImportacion, Boolean>());
    private boolean sincronizacionMapaPendiente = false;

    /** Indica que hay una eliminación del dataset en curso. */
    private volatile boolean eliminacionTablaEnCurso = false;

    /** Lotes con el inventario forense 15DE en registro o ya confirmado. */
    private final Set<ContextoLoteImportacion> inventariosForensesEnCurso15DE = Collections.newSetFromMap(new IdentityHashMap<ContextoLoteImportacion, Boolean>());
    /**
     * Same identity rule as above. A context stays here only until it is finalized.
     */
    private final Set<ContextoLoteImportacion> inventariosForensesConfirmados15DE = Collections.newSetFromMap(new IdentityHashMap<ContextoLoteImportacion, Boolean>());
    private Timer timerLicencia;
    private Timer timerPausa;
    private Timer timerRemoto;
    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private GestorMapasActivos gestorMapasActivos;
    private ControladorTemporalMapa controladorTemporalMapa;
    private ControladorReproduccionMapa controladorReproduccionMapa;

    /**
     * Runs the inventory in the background. Success re-enters completion. Failure leaves the batch
     * unfinalized and records a FALLIDO state. A repeat call while one is running does nothing.
     */
    private void registrarInventarioForenseLote15DE(final ContextoLoteImportacion contexto,
                                                    final String detalleFinal) {
        if (inventariosForensesEnCurso15DE.contains(contexto)) {
            return;
        }
        inventariosForensesEnCurso15DE.add(contexto);
        contexto.setDetalleGeneral("Registrando identificación y resultado individual de todos los archivos en la historia forense...");
        new javax.swing.SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() {
                new ServicioInventarioLoteImportacionForense().registrar(contexto);
                return null;
            }
            @Override protected void done() {
                // Leave the in-progress set before checking the result, so a later completion call
                // can retry the inventory after a failure.
                inventariosForensesEnCurso15DE.remove(contexto);
                try {
                    get();
                    // Mark the batch confirmed before calling back into completion; otherwise the
                    // inventory gate there would send it straight back here and register it again.
                    inventariosForensesConfirmados15DE.add(contexto);
                    System.out.println("[InventarioLoteForense][15DE] Inventario individual y resumen sellados en la cadena forense.");
                    completarFinalizacionContextoLote(contexto, detalleFinal);
                } catch (Exception ex) {
                    // get() wraps the background failure in ExecutionException, so report its
                    // cause when there is one.
                    Throwable motivo = ex.getCause() == null ? ex : ex.getCause();
                    contexto.setDetalleGeneral("BLOQUEADO: no se pudo confirmar el inventario forense del lote. "
                            + motivo.getMessage());
                    try {
                        new ServicioModoForense().registrarEstadoInventarioLote15DE(
                                contexto.getUuidInventarioForense15DE(), "FALLIDO",
                                "El inventario individual no fue confirmado: "
                                + motivo.getClass().getSimpleName() + ": " + motivo.getMessage());
                    } catch (Throwable errorRegistro) {
                        // A failure while recording FALLIDO is attached to the original, so the
                        // logged cause stays the inventory failure.
                        motivo.addSuppressed(errorRegistro);
                    }
                    Logger.getLogger(Pantalla_Principal.class.getName())
                          .log(Level.SEVERE, "No se pudo confirmar el inventario 15DE.", motivo);
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se confirmó el inventario forense de cada archivo. "
                            + "El lote sigue retenido y no se declara finalizado.\n\n"
                            + motivo.getMessage(), "BELDELOR - Integridad de importación",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Gates run in a fixed order, each returning early: forensic final validation (only when at
     * least one source completed), then the 15DE inventory, then the actual finalization.
     * Non-forensic batches go straight to finalization, and null does nothing.
     */
    private void completarFinalizacionContextoLote(ContextoLoteImportacion contexto,
                                                   String detalleGeneral) {
        if (contexto == null) return;

        if (contexto.isModoForense()
                && contexto.getCantidadCompletadas() > 0
                && !validacionesFinalesForensesCompletadas.contains(contexto)) {
            // A second call while validation is already running starts nothing and still skips
            // finalization.
            if (!validacionesFinalesForensesEnCurso.contains(contexto)) {
                iniciarValidacionFinalForenseLote(contexto, detalleGeneral);
            }
            return;
        }

        if (contexto.isModoForense() && !inventariosForensesConfirmados15DE.contains(contexto)) {
            registrarInventarioForenseLote15DE(contexto, detalleGeneral);
            return;
        }

        // A null detail keeps whatever detail the batch already has.
        if (detalleGeneral != null) {
            contexto.setDetalleGeneral(detalleGeneral);
        }
        contexto.finalizar();
        // Drop the batch from every per-batch set once it is finalized, so the identity sets do
        // not keep finished contexts alive.
        inventariosForensesConfirmados15DE.remove(contexto);
        inventariosForensesEnCurso15DE.remove(contexto);

        // The monitor is refreshed only when it is showing this same batch.
        if (ventanaMonitorImportaciones != null && ventanaMonitorImportaciones.getContexto() == contexto) {
            ventanaMonitorImportaciones.actualizarAhora();
        }

        // The active batch is cleared only if it is this one, so a newer batch is left untouched.
        if (contextoLoteImportacionActivo == contexto) {
            contextoLoteImportacionActivo = null;
        }

        validacionesFinalesForensesEnCurso.remove(contexto);
        validacionesFinalesForensesCompletadas.remove(contexto);

        // Only logs; the map sync stays pending until the Map view is activated.
        if (sincronizacionMapaPendiente) {
            System.out.println("[Mapa][HF38-6C2] Importación finalizada; sincronización visual diferida hasta activar Mapa.");
        }
    }

    private boolean esperarInicioLoteAntesDeProcesar(ContextoLoteImportacion contexto) {
        if (contexto == null || !contexto.isActivo()) {
            return false;
        }
        if (contexto.isCancelacionSolicitada()) {
            return false;
        }
        contexto.setDetalleGeneral("Lote preparado. Configure la asociación correspondiente y luego presione INICIAR IMPORTACIÓN.");
        if (ventanaMonitorImportaciones != null && ventanaMonitorImportaciones.getContexto() == contexto) {
            // The monitor is touched directly only on the EDT; from any other thread the refresh
            // is queued.
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                ventanaMonitorImportaciones.actualizarAhora();
            } else {
                javax.swing.SwingUtilities.invokeLater(ventanaMonitorImportaciones::actualizarAhora);
            }
        }
        /* Obtiene el modo elegido por el operador; el resultado no se usa aquí. */
        contexto.obtenerModoEfectivo();
        // State is read again after the mode lookup, so a deactivation or cancellation that
        // happens meanwhile still stops the batch.
        return contexto.isActivo() && !contexto.isCancelacionSolicitada();
    }

    /**
     * Ejecuta una importación por lote en el EDT, procesando cada fuente en una
     * tarea posterior de la cola de eventos.
     */
    private void ejecutarLoteImportacionSincrono(final java.util.List<File> fuentes,
                                                 final String tipoPredeterminado,
                                                 final String descripcion,
                                                 final java.util.function.Function<File, Boolean> procesador) {
        // Null or empty input creates no batch context at all.
        if (fuentes == null || fuentes.isEmpty() || procesador == null) {
            return;
        }
        // Null entries are dropped into a new list, so the batch iterates this copy rather than
        // the caller's list.
        final java.util.List<File> lote = new java.util.ArrayList<File>();
        for (File fuente : fuentes) {
            if (fuente != null) {
                lote.add(fuente);
            }
        }
        if (lote.isEmpty()) {
            return;
        }
        final ContextoLoteImportacion contexto =
                iniciarContextoLoteImportacion(lote, tipoPredeterminado, descripcion);
        if (contexto == null) {
            return;
        }
        // The first source runs in a later EDT task, so this method returns before any source is
        // processed.
        javax.swing.SwingUtilities.invokeLater(() ->
                procesarSiguienteFuenteLoteSincrono(lote, 0, contexto, tipoPredeterminado,
                        procesador, 0, 0));
    }

    /**
     * Processes exactly one source per call, then queues the next index as a new EDT task, so
     * events such as a cancellation can run between sources. Counters travel as arguments instead
     * of fields.
     */
    private void procesarSiguienteFuenteLoteSincrono(final java.util.List<File> fuentes,
                                                     final int indice,
                                                     final ContextoLoteImportacion contexto,
                                                     final String tipoPredeterminado,
                                                     final java.util.function.Function<File, Boolean> procesador,
                                                     final int correctas,
                                                     final int fallidas) {
        if (contexto == null) {
            return;
        }
        // When the end is reached or cancellation is requested, any remaining entry not yet final
        // is cancelled and the batch is closed with the running totals.
        if (indice >= fuentes.size() || contexto.isCancelacionSolicitada()) {
            if (contexto.isCancelacionSolicitada()) {
                for (int i = indice; i < fuentes.size(); i++) {
                    EntradaMonitorImportacion pendiente = contexto.buscarPorArchivo(fuentes.get(i));
                    if (pendiente != null && !pendiente.getEstado().esFinal()) {
                        pendiente.cancelar("Cancelada antes de iniciar por solicitud del operador.");
                    }
                }
            }
            finalizarContextoLoteImportacion(contexto,
                    "Lote finalizado. Fuentes correctas: " + correctas
                    + "; con error: " + fallidas
                    + "; omitidas: " + contexto.getCantidadOmitidas() + ".");
            return;
        }

        // Checked before every source, not just the first, so deactivation or cancellation
        // mid-batch also closes the remaining entries.
        if (!esperarInicioLoteAntesDeProcesar(contexto)) {
            for (int i = indice; i < fuentes.size(); i++) {
                EntradaMonitorImportacion pendiente = contexto.buscarPorArchivo(fuentes.get(i));
                if (pendiente != null && !pendiente.getEstado().esFinal()) {
                    pendiente.cancelar("Cancelada antes de iniciar por solicitud del operador.");
                }
            }
            finalizarContextoLoteImportacion(contexto,
                    "Lote cancelado antes de iniciar. Fuentes correctas: " + correctas
                    + "; con error: " + fallidas + ".");
            return;
        }

        final File fuente = fuentes.get(indice);
        final String tipo = tipoPredeterminado == null
                ? clasificarTipoFuenteMonitor(fuente)
                : tipoPredeterminado;
        actualizarMonitorImportacion(fuente, tipo,
                EstadoMonitorImportacion.PREPARANDO, -1, 0L,
                "Preparando la fuente para importación.");

        boolean ok;
        try {
            // A null or FALSE result counts as a failure, the same as a thrown RuntimeException.
            ok = Boolean.TRUE.equals(procesador.apply(fuente));
        } catch (RuntimeException ex) {
            ok = false;
            Logger.getLogger(Pantalla_Principal.class.getName())
                  .log(Level.SEVERE, "Falló una fuente del lote de importación: "
                          + (fuente == null ? "-" : fuente.getAbsolutePath()), ex);
            marcarErrorMonitorImportacion(fuente, tipo, ex.getMessage());
        }

        EntradaMonitorImportacion entrada = contexto.buscarPorArchivo(fuente);
        int nuevasCorrectas = correctas;
        int nuevasFallidas = fallidas;
        if (ok) {
            nuevasCorrectas++;
            // Entries the processor left open are closed here. Its own detail text is kept when it
            // wrote one.
            if (entrada != null && !entrada.getEstado().esFinal()) {
                entrada.completar(entrada.getRegistros(),
                        entrada.getDetalle().isEmpty()
                                ? "Fuente incorporada correctamente."
                                : entrada.getDetalle());
            }
        } else {
            nuevasFallidas++;
            if (entrada != null && !entrada.getEstado().esFinal()) {
                // After a cancellation request, a failed source is recorded as cancelled rather
                // than as an error, but it still counts toward the failed total.
                if (contexto.isCancelacionSolicitada()) {
                    entrada.cancelar(entrada.getDetalle().isEmpty()
                            ? "Importación cancelada por el operador."
                            : entrada.getDetalle());
                } else {
                    entrada.error(entrada.getDetalle().isEmpty()
                            ? "La fuente no pudo incorporarse."
                            : entrada.getDetalle());
                }
            }
        }

        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
        final int correctasFinal = nuevasCorrectas;
        final int fallidasFinal = nuevasFallidas;
        javax.swing.SwingUtilities.invokeLater(() ->
                procesarSiguienteFuenteLoteSincrono(fuentes, indice + 1, contexto,
                        tipoPredeterminado, procesador, correctasFinal, fallidasFinal));
    }




    /**
     * Registra la revisión como validación forense 15DO cuando hay sesión
     * forense activa; en otro caso devuelve null.
     */
    private ResultadoRegistroValidacionForense registrarRevisionForense(
            ServicioValidacionEventos.ResultadoRevision rev,
            String resultadoValidacion,
            String accionUsuario,
            String reporte,
            String hashAntes,
            java.util.List<CambioRevisionForense> cambiosAplicados) {
        // Returns null without an active forensic session; the message builder then leaves the
        // main message unchanged.
        if (!haySesionForenseActivaParaBloqueos()) {
            return null;
        }
        SolicitudRegistroValidacionForense req = crearSolicitudRevision15DO(rev,
                resultadoValidacion, accionUsuario, hashAntes, cambiosAplicados);
        req.setContenidoReporte(reporte);
        return servicioModoForense.registrarValidacionForense(req);
    }


    /** Prepara la solicitud 15DO para una revisión forense. */
    private SolicitudRegistroValidacionForense crearSolicitudRevision15DO(
            ServicioValidacionEventos.ResultadoRevision rev,
            String resultadoValidacion,
            String accionUsuario,
            String hashAntes,
            java.util.List<CambioRevisionForense> cambiosAplicados) {
        SolicitudRegistroValidacionForense req = new SolicitudRegistroValidacionForense();
        req.setTipoValidacion("REVISION_DATOS");
        req.setResultado(resultadoValidacion);
        req.setAccionUsuario(accionUsuario);
        req.setDetalle(rev.getDetalle());
        req.setNombreReporteSugerido("BELDELOR_Revision_Dataset.txt");
        req.setHashDatasetAntes(hashAntes);
        req.setCantidadRegistrosEvaluados(rev.getFilasEvaluadas());
        req.setCantidadRegistrosValidos(rev.getFilasSinObservaciones());
        // Observations are evaluated minus clean rows, e.g. 120 evaluated and 100 clean gives 20.
        req.setCantidadObservaciones(rev.getFilasEvaluadas() - rev.getFilasSinObservaciones());
        // Errors are proposed corrections plus proposed exclusions only when the review flags
        // errors, e.g. 3 + 2 = 5; otherwise 0.
        req.setCantidadErrores(rev.isHayErrores()
                ? rev.getCorreccionesPropuestas() + rev.getEliminacionesPropuestas() : 0);
        req.setCantidadCorreccionesPropuestas(rev.getCorreccionesPropuestas());
        // A null change list counts as zero applied corrections.
        req.setCantidadCorreccionesAplicadas(cambiosAplicados == null ? 0 : cambiosAplicados.size());
        req.setCantidadEliminacionesPropuestas(rev.getEliminacionesPropuestas());
        req.setCambiosAplicados(cambiosAplicados);
        return req;
    }


    /** Construye el reporte de revisión de datos. */
    private String construirContenidoReporteRevisionForense(
            ServicioValidacionEventos.ResultadoRevision rev,
            String resultadoValidacion,
            String accionUsuario,
            String hashAntes,
            String hashDespues,
            java.util.List<CambioRevisionForense> cambiosAplicados) {
        // The forensic flag is taken from the current session state at the time the report is
        // built.
        return construirContenidoReporteRevisionForense(rev, resultadoValidacion, accionUsuario,
                hashAntes, hashDespues, cambiosAplicados, haySesionForenseActivaParaBloqueos());
    }

    private String construirContenidoReporteRevisionForense(
            ServicioValidacionEventos.ResultadoRevision rev,
            String resultadoValidacion,
            String accionUsuario,
            String hashAntes,
            String hashDespues,
            java.util.List<CambioRevisionForense> cambiosAplicados,
            boolean forense) {
        StringBuilder sb = new StringBuilder();
        sb.append("BELDELOR - REPORTE DE REVISIÓN DE DATOS\n");
        sb.append("========================================\n\n");
        sb.append("Resultado: ").append(resultadoValidacion).append("\n");
        sb.append("Decisión del operador: ").append(accionUsuario).append("\n");
        sb.append("Registros evaluados: ").append(rev.getFilasEvaluadas()).append("\n");
        sb.append("Registros sin observaciones: ").append(rev.getFilasSinObservaciones()).append("\n");
        sb.append("Registros con observaciones: ").append(rev.getFilasEvaluadas() - rev.getFilasSinObservaciones()).append("\n");
        sb.append("Correcciones propuestas: ").append(rev.getCorreccionesPropuestas()).append("\n");
        sb.append("Correcciones aplicadas: ").append(cambiosAplicados == null ? 0 : cambiosAplicados.size()).append("\n");
        sb.append("Filas propuestas para exclusión: ").append(rev.getEliminacionesPropuestas()).append("\n");
        if (forense) {
            // In forensic mode this line is fixed text; rows are never reported as deleted.
            sb.append("Filas eliminadas durante la sesión forense: 0\n");
        }
        sb.append("Hash del dataset antes: ").append(hashAntes).append("\n");
        sb.append("Hash del dataset después: ").append(hashDespues).append("\n\n");
        // A null or blank detail produces the no-observations line instead of a detail section.
        if (rev.getDetalle() != null && !rev.getDetalle().trim().isEmpty()) {
            sb.append("DETALLE DE LA REVISIÓN\n");
            sb.append("----------------------\n");
            sb.append(rev.getDetalle()).append("\n");
        } else {
            sb.append("No se detectaron observaciones.\n");
        }
        if (cambiosAplicados != null && !cambiosAplicados.isEmpty()) {
            sb.append("\nCORRECCIONES EFECTIVAMENTE APLICADAS\n");
            sb.append("------------------------------------\n");
            for (CambioRevisionForense c : cambiosAplicados) {
                sb.append("Ord. ").append(c.getOrdenFila())
                  .append(" | ").append(c.getNombreColumna())
                  .append(" | anterior='").append(c.getValorAnterior())
                  .append("' | nuevo='").append(c.getValorNuevo())
                  .append("' | motivo=").append(c.getMotivo())
                  .append("\n");
            }
        }
        // The integrity note appears only in forensic mode and only when some rows were proposed
        // for exclusion.
        if (forense && rev.getEliminacionesPropuestas() > 0) {
            sb.append("\nOBSERVACIÓN DE INTEGRIDAD\n");
            sb.append("------------------------\n");
            sb.append("Las filas propuestas para exclusión fueron preservadas. ")
              .append("No se permite eliminar registros durante una sesión forense.\n");
        }
        return sb.toString();
    }


    /** Permite retener, por decisión explícita del operador, una copia TXT. */
    private File guardarCopiaReporteRevisionComoTXT(String contenido, String nombreSugerido) throws Exception {
        JFileChooser selector = new JFileChooser();
        selector.setDialogTitle("Guardar copia del reporte de revisión");
        selector.setFileFilter(new FileNameExtensionFilter("Archivo de texto (*.txt)", "txt"));
        selector.setSelectedFile(new File(nombreSugerido));
        // Returns null when the operator does not approve the dialog; nothing is written.
        int opcion = selector.showSaveDialog(this);
        if (opcion != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File destino = selector.getSelectedFile();
        // The extension check ignores case, so "X.TXT" is kept as is and "X" becomes "X.txt".
        if (!destino.getName().toLowerCase().endsWith(".txt")) {
            destino = new File(destino.getParentFile(), destino.getName() + ".txt");
        }

        ServicioBlindajeExportacionForense blindaje = new ServicioBlindajeExportacionForense();
        // The output session is prepared before writing, so a failed write can be recorded against
        // it.
        ServicioBlindajeExportacionForense.SesionSalida salida = blindaje.prepararSalida(
                "REPORTE_REVISION_DATOS", "TXT", "REVISION_DATOS", destino, 1,
                "Producto=REPORTE_REVISION_DATOS; criterio=COPIA_SOLICITADA_POR_OPERADOR");
        try {
            Files.writeString(destino.toPath(), contenido, StandardCharsets.UTF_8);
            blindaje.confirmarSalida(salida, destino, 1, 0,
                    "Reporte de revisión exportado correctamente.", "");
            return destino;
        } catch (Exception ex) {
            // The failure is recorded and then rethrown, so callers still see the original
            // exception.
            blindaje.fallarSalida(salida, destino,
                    "Falló la exportación del reporte de revisión TXT.",
                    "Producto=REPORTE_REVISION_DATOS", ex);
            throw ex;
        }
    }

    /** Añade al mensaje los datos del registro forense del reporte, si existe. */
    private String construirMensajeRegistroRevision(String mensajePrincipal, ResultadoRegistroValidacionForense registro) {
        // Without a forensic record, the main message is returned unchanged.
        if (registro == null) {
            return mensajePrincipal;
        }
        return mensajePrincipal
                + "\n\nReporte interno: " + registro.getNombreReporte()
                + "\nSHA-256 del reporte:\n" + registro.getHashReporteSha256()
                + "\n\nOperación forense: " + registro.getIdOperacion();
    }


        private void SeleccionarImportar_Operador() {
            // Importing is refused while a dataset deletion is in progress. The flag is volatile,
            // so a change made on another thread is seen here.
            if (eliminacionTablaEnCurso) {
            permitirOperacionManual("IMPORTAR_FORMATO_EXTERNO",
                "Espere a que finalice la eliminación del dataset.");
                return;
            }
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter(
            "Archivos soportados (*.xls, *.xlsx, *.pdf)", "xls", "xlsx", "pdf"));
            fc.setMultiSelectionEnabled(true);
            fc.setDialogTitle("Seleccione uno o varios formatos externos compatibles.");
            int seleccion = fc.showOpenDialog(this);
            if (seleccion != JFileChooser.APPROVE_OPTION) {
                mostrarEstado("El archivo no ha sido cargado.", Color.RED);
                return;
            }
            File[] seleccionados = fc.getSelectedFiles();
            java.util.List<File> archivos = new java.util.ArrayList<>();
            // Falls back to the single selection when the multi-selection array comes back empty.
            if (seleccionados != null && seleccionados.length > 0) {
                archivos.addAll(java.util.Arrays.asList(seleccionados));
            } else if (fc.getSelectedFile() != null) {
                archivos.add(fc.getSelectedFile());
            }
            // Filtering may redirect every file elsewhere; an empty result ends here without
            // starting a batch.
            archivos = filtrarYOfrecerRedireccionAOtrasFuentes(archivos);
            if (archivos.isEmpty()) {
                return;
            }
            ejecutarLoteImportacionSincrono(archivos, "FORMATO EXTERNO",
                construirDescripcionLoteImportacion(archivos),
                this::importarFormatoExternoSeleccionado);
        }

}
