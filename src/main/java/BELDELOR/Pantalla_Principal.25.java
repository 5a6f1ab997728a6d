package BELDELOR;
import Controladores.ControladorGestionManualEventosAbonados;
import Controladores.ControladorTabsAbonados;

import Renvatix.ConfiguracionExportacionKMZ;
import Mibelio.ImportadorXLSX;
import Modelo.ModeloTablaEventosBeldelor;
import Modelo.ModeloTablaEventosBeldelorPaginado;
import Servicios.ServicioEventos;
import Vista_Previa.controller.VistaPreviaController;
import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.Timer;

public class Pantalla_Principal extends JFrame {

    private ServicioEventos servicioEventos;
    private ControladorTabsAbonados controladorTabsAbonados;
    private ControladorGestionManualEventosAbonados controladorGestionManualEventosAbonados;
    private ControladorTabsAbonados.SeleccionEvento seleccionEventoAreaCarga;
    private ImportadorXLSX importadorXLSX;
    private boolean busquedaActiva = false;
    private JTable tablaBusquedaActiva;
    private boolean sincronizandoSeleccionVistaPrevia = false;
    private VistaPreviaController vistaPreviaController;

    private void refrescarVistasTrasLoteXlsDirectoAsincrono(Runnable alFinalizar) {
        if (servicioEventos == null) {
            servicioEventos = new ServicioEventos();
        }

        // This local copy lets the background step and done() use the same service instance, even
        // if the field is reassigned later.
        final ServicioEventos servicio = servicioEventos;
        // The headers are read from the table before the worker starts, so the background step
        // never touches the JTable.
        final Object[] encabezados = servicio.capturarEncabezadosTabla(PlanillaPPal);
        // Elapsed times are nanoTime differences divided by 1_000_000, for example 2_500_000_000
        // ns is logged as 2500 ms.
        final long inicioRefresco = System.nanoTime();
        System.out.println("[ImportacionXLS][15CN] Inicio refresco visual final fuera del EDT.");

        // Only the database preparation runs in doInBackground. done() runs on the Swing event
        // thread, so every JTable and label change happens there.
        new javax.swing.SwingWorker<ServicioEventos.CargaBasePreparada, Void>() {
            @Override
            protected ServicioEventos.CargaBasePreparada doInBackground() {
                long inicioPreparacion = System.nanoTime();
                ServicioEventos.CargaBasePreparada carga = servicio.prepararCargaBaseTrasLoteXlsAutorizado(encabezados);
                System.out.println("[ImportacionXLS][15CN][TIEMPO] preparación vista desde Base de Datos Local="
                        + ((System.nanoTime() - inicioPreparacion) / 1_000_000L)
                        + " ms | registros=" + carga.getTotalRegistros()
                        + " | paginada=" + carga.isPaginada());
                return carga;
            }

            @Override
            protected void done() {
                try {
                    long inicioAplicacion = System.nanoTime();
                    // get() rethrows any failure from doInBackground. The outer catch logs it and
                    // still runs alFinalizar, so the caller is never left waiting.
                    ServicioEventos.CargaBasePreparada carga = get();
                    // The previous selection and search are dropped before the new model is
                    // applied, as in the synchronous variant.
                    seleccionEventoAreaCarga = null;
                    busquedaActiva = false;
                    tablaBusquedaActiva = null;
                    servicio.aplicarCargaBasePreparadaEnTabla(PlanillaPPal, carga);
                    aplicarRenderTabla();
                    actualizarEncabezadosTabla();
                    System.out.println("[ImportacionXLS][15CN][TIEMPO] aplicación JTable="
                            + ((System.nanoTime() - inicioAplicacion) / 1_000_000L)
                            + " ms");

                    // alFinalizar is called from the finally block, so it runs even when the
                    // instalaciones refresh, map sync or analytics notification throws.
                    Runnable terminar = () -> {
                        try {
                            if (controladorGestionManualEventosAbonados != null) {
                                controladorGestionManualEventosAbonados.refrescarInstalaciones();
                            }

                            // A paginated model does not hold every event. In that case the
                            // preview is cleared instead of synchronised with the map.
                            boolean modoPaginado = PlanillaPPal != null
                                    && PlanillaPPal.getModel() instanceof ModeloTablaEventosBeldelorPaginado;
                            if (modoPaginado) {
                                if (vistaPreviaController != null) {
                                    vistaPreviaController.quitarTodo();
                                }
                            } else {
                                solicitarSincronizacionMapaAutomatica();
                            }

                            notificarCambioDatosAnaliticos();
                        } catch (Exception ex1) {
                            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                                    "No se pudieron completar las vistas posteriores al lote XLS 15CM.", ex1);
                        } finally {
                            System.out.println("[ImportacionXLS][15CN][TIEMPO] refresco final TOTAL="
                                    + ((System.nanoTime() - inicioRefresco) / 1_000_000L)
                                    + " ms");
                            if (alFinalizar != null) {
                                alFinalizar.run();
                            }
                        }
                    };

                    // The tab refresh may finish later. terminar is passed on as its continuation
                    // and runs on both success and error.
                    if (controladorTabsAbonados != null) {
                        refrescarPestanasLoteXlsCompatible(terminar);
                    } else {
                        terminar.run();
                    }
                } catch (Exception ex) {
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                            "No se pudo preparar la vista General después del lote XLS 15CM.", ex);
                    if (alFinalizar != null) {
                        alFinalizar.run();
                    }
                }
            }
        }.execute();
    }

    /**
     * This is true only for a non-empty list in which every file name ends in ".xls", ignoring
     * case. For example, "A.XLS" passes, while "a.xlsx" or an empty list returns false.
     */
    private boolean esLoteExclusivamenteXls(List<File> archivos) {
        if (archivos == null || archivos.isEmpty()) {
            return false;
        }
        for (File archivo : archivos) {
            if (archivo == null || archivo.getName() == null
                    || !archivo.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".xls")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the XLS variant, the base load and table rendering run on the calling thread. Only
     * the tab refresh may complete asynchronously.
     */
    private void refrescarVistasTrasLotePlanillasBeldelorAsincrono(Runnable alFinalizar) {
        try {
            if (servicioEventos == null) {
                servicioEventos = new ServicioEventos();
            }

            // Se descartan la selección y la búsqueda previas antes de recargar desde la base.
            seleccionEventoAreaCarga = null;
            busquedaActiva = false;
            tablaBusquedaActiva = null;

            servicioEventos.cargarBaseEnTabla(PlanillaPPal);
            aplicarRenderTabla();
            actualizarEncabezadosTabla();

            Runnable terminar = () -> {
                try {
                    if (controladorGestionManualEventosAbonados != null) {
                        controladorGestionManualEventosAbonados.refrescarInstalaciones();
                    }

                    boolean modoPaginado = PlanillaPPal != null
                            && PlanillaPPal.getModel() instanceof ModeloTablaEventosBeldelorPaginado;
                    if (modoPaginado) {
                        if (vistaPreviaController != null) {
                            vistaPreviaController.quitarTodo();
                        }
                    } else {
                        solicitarSincronizacionMapaAutomatica();
                    }

                    notificarCambioDatosAnaliticos();
                } catch (Exception ex1) {
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                            "No se pudieron completar las vistas posteriores al lote XLS.", ex1);
                } finally {
                    if (alFinalizar != null) {
                        alFinalizar.run();
                    }
                }
            };

            if (controladorTabsAbonados != null) {
                refrescarPestanasLoteXlsCompatible(terminar);
            } else {
                terminar.run();
            }
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                    "No se pudo refrescar la vista General después del lote XLS.", ex);
            if (alFinalizar != null) {
                alFinalizar.run();
            }
        }
    }

    /**
     * The asynchronous tab refresh is looked up by reflection, and terminar is called on every
     * path. A missing method or a failed call is logged at FINE and terminar runs at once instead
     * of waiting for a blocking refresh.
     */
    private void refrescarPestanasLoteXlsCompatible(Runnable terminar) {
        try {
            // Se busca por reflexión para no depender de una versión del controlador que lo posea.
            java.lang.reflect.Method metodo = controladorTabsAbonados.getClass()
                    .getMethod("refrescarPestanasDesdeBaseAsincrono", java.util.function.Consumer.class,
                            java.util.function.Consumer.class);
            // The count passed to the success callback is ignored. Only the continuation matters
            // here.
            java.util.function.Consumer<Integer> exito = retirados -> {
                if (terminar != null) {
                    terminar.run();
                }
            };
            java.util.function.Consumer<Throwable> error = fallo -> {
                Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                        "No se pudieron refrescar las pestañas después del lote XLS.", fallo);
                if (terminar != null) {
                    terminar.run();
                }
            };
            metodo.invoke(controladorTabsAbonados, exito, error);
        } catch (ReflectiveOperationException | LinkageError ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.FINE,
                    "El controlador de pestañas cargado no posee el refresco asíncrono HF32C; se evita un refresco bloqueante.",
                    ex);
            if (terminar != null) {
                terminar.run();
            }
        }
    }

    private boolean procesarArchivoXLSXSeleccionado(File fichero) {
        return procesarArchivoXLSXSeleccionado(fichero, null);
    }

    /**
     * alFinalizar receives the same result that is returned on the synchronous paths. The .xls and
     * streaming paths pass alFinalizar on and return whatever those methods report.
     */
    private boolean procesarArchivoXLSXSeleccionado(File fichero, Consumer<Boolean> alFinalizar) {
        if (fichero == null || !fichero.exists() || !fichero.isFile()) {
            JOptionPane.showMessageDialog(this, "El archivo seleccionado no existe o no es válido.",
                    "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
            lblEstado.setText("La planilla xlsx no ha sido cargada.");
            lblEstado.setForeground(Color.RED);
            t.start();
            marcarErrorMonitorImportacion(fichero, "LIBRO / PLANILLA BELDELOR",
                    "El archivo no existe o no es válido.");
            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }
            return false;
        }

        // A null name is treated as empty, so the file skips the .xls branch and goes through XLSX
        // verification.
        String nombreArchivo = fichero.getName() == null ? "" : fichero.getName().toLowerCase(Locale.ROOT);
        if (nombreArchivo.endsWith(".xls")) {
            return iniciarImportacionPlanillaXlsAsincrona(fichero, alFinalizar);
        }

        // 3: requiere el importador universal, 2: formato incompatible, 0: error de lectura
        int resultadoVerificacion = importarDesdeArchivoXLSX(fichero, true);
        if (resultadoVerificacion == 3) {
            boolean ok = abrirImportadorUniversal(Collections.singletonList(fichero));
            if (alFinalizar != null) {
                alFinalizar.accept(ok);
            }
            return ok;
        }
        if (resultadoVerificacion == 2) {
            JOptionPane.showMessageDialog(this,
                    "El archivo \"" + fichero.getName()
                    + "\" no posee un formato compatible.\n\nVerifique que los encabezados sean correctos.",
                    "Formato inválido", JOptionPane.ERROR_MESSAGE);
            lblEstado.setText("La planilla xlsx no tiene formato compatible.");
            lblEstado.setForeground(Color.RED);
            t.start();
            marcarErrorMonitorImportacion(fichero, "LIBRO / PLANILLA BELDELOR",
                    "El XLSX no posee un formato compatible.");
            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }
            return false;
        }
        if (resultadoVerificacion == 0) {
            JOptionPane.showMessageDialog(this, "No se pudo leer el archivo seleccionado.", "Error de lectura",
                    JOptionPane.ERROR_MESSAGE);
            lblEstado.setText("La planilla xlsx no ha sido cargada.");
            lblEstado.setForeground(Color.RED);
            t.start();
            marcarErrorMonitorImportacion(fichero, "LIBRO / PLANILLA BELDELOR",
                    "No se pudo leer el archivo seleccionado.");
            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }
            return false;
        }

        // Files that need streaming go to the bulk path before the in-memory import is attempted.
        if (importadorXLSX != null && importadorXLSX.requiereImportacionStreaming(fichero)) {
            return iniciarImportacionLibroBeldelorMasivo(fichero, alFinalizar);
        }

        boolean ok = false;
        try {
            // Here 1 means imported, 2 means invalid format, and any other value means the file
            // was not loaded.
            int resultado = importarDesdeArchivoXLSX(fichero, false);
            if (resultado == 1) {
                lblEstado.setText("Archivo \"" + fichero.getName() + "\" importado correctamente.");
                lblEstado.setForeground(Color.BLUE);
                ok = true;
            } else if (resultado == 2) {
                lblEstado.setText("El archivo \"" + fichero.getName() + "\" no tiene formato válido.");
                lblEstado.setForeground(Color.RED);
            } else {
                lblEstado.setText("La planilla xlsx no ha sido cargada.");
                lblEstado.setForeground(Color.RED);
            }
            t.start();
            return ok;
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this,
                    "No se pudo importar la planilla seleccionada.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
            lblEstado.setText("Error al importar planilla xlsx.");
            lblEstado.setForeground(Color.RED);
            t.start();
            marcarErrorMonitorImportacion(fichero, "LIBRO / PLANILLA BELDELOR", ex.getMessage());
            return false;
        } finally {
            if (alFinalizar != null) {
                alFinalizar.accept(ok);
            }
        }
    }

    private Timer t;
    private JTable PlanillaPPal;
    private JLabel lblEstado;

    private javax.swing.JMenuItem SopMAIL;
    private javax.swing.JMenuItem SopMU;
    private javax.swing.JMenuItem SopWSP;
    private javax.swing.JMenuItem SopYT;

    private void TXTActionPerformed(java.awt.event.ActionEvent evt) {
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Seleccione una o varias carpetas para importar");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(true);
        fc.setAcceptAllFileFilterUsed(false);

        int seleccion = fc.showOpenDialog(this);
        if (seleccion != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // With multi-selection an empty array can come back, so the single selected file is used
        // as the fallback.
        File[] carpetas = fc.getSelectedFiles();
        if (carpetas != null && carpetas.length > 0) {
            DragAndDrop(Arrays.asList(carpetas));
        } else {
            final File carpeta = fc.getSelectedFile();
            importarCarpetaUniversal(carpeta);
        }
    }

    private void ImpMenuTXTActionPerformed(java.awt.event.ActionEvent evt) {
        importarTXT();
    }

    private void SopMAILActionPerformed(java.awt.event.ActionEvent evt) {
        SopMAIL();
    }

    private void SopWSPActionPerformed(java.awt.event.ActionEvent evt) {
        SopWSP();
    }

    private void SopMUActionPerformed(java.awt.event.ActionEvent evt) {
        SopMU();
    }

    private void SopYTActionPerformed(java.awt.event.ActionEvent evt) {
        SopYT();
    }

    private enum AlcanceCargaVistaPrevia {
        PESTANA_ACTIVA,
        PERSONALIZADO,
        TODAS
    }

    private ConfiguracionExportacionKMZ crearConfiguracionVistaPreviaActual() {
        return crearConfiguracionKMZ("VISTA_PREVIA");
    }

    private void manejarSeleccionEventoTabla(ControladorTabsAbonados.SeleccionEvento seleccion) {
        cargarSeleccionEventoEnAreaCarga(seleccion);
        // While a selection is being pushed from the preview into the table, it is not pushed
        // back. This stops the two views from echoing each other.
        if (!sincronizandoSeleccionVistaPrevia && seleccion != null && seleccion.getTabla() != null) {
            sincronizarSeleccionVistaPreviaDesdeTabla(seleccion.getTabla());
        }
    }

    /**
     * The result keeps the on-screen row order and collapses duplicate IDs. IDs that are null or 0
     * and below are left out, and an unsupported model gives an empty set.
     */
    private Set<Integer> obtenerIdsEventosSeleccionadosTabla(JTable tabla) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (tabla == null || !(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            return ids;
        }

        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) tabla.getModel();
        int[] filasVista = tabla.getSelectedRows();
        if (filasVista == null) {
            return ids;
        }

        for (int filaVista : filasVista) {
            // Selected indices outside the current row count are skipped before conversion.
            if (filaVista < 0 || filaVista >= tabla.getRowCount()) {
                continue;
            }
            // Selected rows are view indices. They must be converted to model indices, or sorting
            // and filtering would map them to the wrong event.
            int filaModelo = tabla.convertRowIndexToModel(filaVista);
            Integer idEvento = modelo.obtenerIdEventoEnFilaModelo(filaModelo);
            if (idEvento != null && idEvento > 0) {
                ids.add(idEvento);
            }
        }
        return ids;
    }

    private void sincronizarSeleccionVistaPreviaDesdeTabla(JTable tabla) {
        if (vistaPreviaController == null || tabla == null) {
            return;
        }

        Set<Integer> ids = obtenerIdsEventosSeleccionadosTabla(tabla);
        // The flag blocks re-entrant sync while the preview fires its own selection events. The
        // finally block clears it even if the preview throws.
        sincronizandoSeleccionVistaPrevia = true;
        try {
            vistaPreviaController.seleccionarPorIdsEventos(ids);
        } finally {
            sincronizandoSeleccionVistaPrevia = false;
        }
    }

    private void sincronizarSeleccionTablaDesdeVistaPrevia() {
        if (sincronizandoSeleccionVistaPrevia || vistaPreviaController == null || controladorTabsAbonados == null) {
            return;
        }

        JTable tabla = controladorTabsAbonados.obtenerTablaSeleccionada();
        if (tabla == null || !(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            return;
        }

        Set<Integer> ids = vistaPreviaController.getIdsEventosSeleccionados();
        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) tabla.getModel();
        sincronizandoSeleccionVistaPrevia = true;
        try {
            // The table selection is always cleared first, so an empty preview selection leaves
            // nothing selected. The early return still passes through the finally block that
            // resets the flag.
            tabla.clearSelection();
            if (ids.isEmpty()) {
                return;
            }
            // The loop walks model rows so that events hidden by a filter are also checked. Rows
            // not shown convert to a negative view index and are skipped.
            for (int filaModelo = 0; filaModelo < modelo.getRowCount(); filaModelo++) {
                Integer idEvento = modelo.obtenerIdEventoEnFilaModelo(filaModelo);
                if (idEvento == null || !ids.contains(idEvento)) {
                    continue;
                }
                int filaVista = tabla.convertRowIndexToView(filaModelo);
                if (filaVista >= 0) {
                    tabla.addRowSelectionInterval(filaVista, filaVista);
                }
            }
        } finally {
            sincronizandoSeleccionVistaPrevia = false;
        }
    }
}
