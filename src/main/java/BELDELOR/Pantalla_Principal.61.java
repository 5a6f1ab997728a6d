package BELDELOR;
import Controladores.ControladorTabsAbonados;
import Controladores.DialogoExportacionMasiva;
import Controladores.DialogoProgresoExportacionPestanas;

import Renvatix.ConfiguracionExportacionKMZ;

import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;
import Modelo.DatosLibroBeldelorXLSXStreaming;
import Modelo.FormatoExportacionMasiva;
import Modelo.ResultadoExportacionMasiva;
import Modelo.ResultadoExportacionPestanasDatos;
import Modelo.SolicitudExportacionUnificada;
import Servicios.MonitorExportacionCentral;
import Servicios.ServicioBlindajeExportacionForense;
import Servicios.ServicioExportacionKMZAbonados;
import Servicios.ServicioExportacionPestanasDatos;
import Servicios.ServicioLibroBeldelorXLSX;
import Servicios.ServicioSeleccionExportacion;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Pantalla_Principal extends JFrame {

    private ControladorTabsAbonados controladorTabsAbonados;

    /**
     * These are the scopes an XLSX table export can cover, from selected rows up to the whole
     * book.
     */
    private enum AlcanceExportacionXLSXTabla {
        FILAS_SELECCIONADAS,
        DESDE_FILA_ACTIVA,
        PESTANA_COMPLETA,
        LIBRO_COMPLETO
    }

    /**
     * This immutable holder carries the prepared data together with the suggested file name, the
     * scope description and the origin tag used for traceability.
     */
    private static final class PreparacionExportacionXLSXTabla {
        private final Modelo.DatosLibroBeldelorXLSXStreaming datos;
        private final String nombreSugerido;
        private final String descripcionAlcance;
        private final String origenExportacion;

        private PreparacionExportacionXLSXTabla(DatosLibroBeldelorXLSXStreaming datos,
                                                String nombreSugerido,
                                                String descripcionAlcance,
                                                String origenExportacion) {
            this.datos = datos;
            this.nombreSugerido = nombreSugerido;
            this.descripcionAlcance = descripcionAlcance;
            this.origenExportacion = origenExportacion;
        }
    }

    /**
     * Returns true only for the tabular formats XLSX, XLS, CSV and TXT; any other value, including
     * null, gives false.
     */
    private boolean esFormatoDatosTabulares(FormatoExportacionMasiva formato) {
        return formato == FormatoExportacionMasiva.XLSX
                || formato == FormatoExportacionMasiva.XLS
                || formato == FormatoExportacionMasiva.CSV
                || formato == FormatoExportacionMasiva.TXT;
    }

    private void exportarLibroCompletoDesdeUnificado() {
        ServicioLibroBeldelorXLSX servicioLibro = new ServicioLibroBeldelorXLSX();
        long cantidadGeneral = servicioLibro.contarEventosGeneral();
        // GENERAL is counted before asking for a file, so an empty GENERAL never opens the save
        // dialog or starts the monitor.
        if (cantidadGeneral <= 0L) {
            JOptionPane.showMessageDialog(this,
                    "No hay registros en GENERAL para exportar.",
                    "BELDELOR - Exportar",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        File destino = seleccionarArchivoDestinoXLSX(
                "Guardar Libro BELDELOR completo",
                "Libro_BELDELOR_7.5.1_General_y_Abonados.xlsx");
        if (destino == null) {
            mostrarEstado("La exportación fue cancelada.", Color.RED);
            return;
        }

        final File destinoFinal = destino;
        // The cursor is captured before switching to WAIT_CURSOR so done() can put back exactly
        // what was there.
        final java.awt.Cursor cursorAnterior = getCursor();
        setCursor(java.awt.Cursor.getPredefinedCursor(
                java.awt.Cursor.WAIT_CURSOR));
        MonitorExportacionCentral.iniciar(
                "LIBRO BELDELOR",
                cantidadGeneral,
                "Preparando Libro BELDELOR...",
                destinoFinal.getName());

        // The book is written on a SwingWorker thread so the window stays responsive. Only done()
        // touches the UI and the monitor outcome.
        new javax.swing.SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                return exportarLibroBeldelor7ConTrazabilidad(
                        destinoFinal,
                        true,
                        "LIBRO_COMPLETO_HF37D");
            }

            @Override
            protected void done() {
                try {
                    Boolean exito = get();
                    // Any cancellation requested while the worker ran is settled before the state
                    // is read. Only then can the CANCELADA check below tell an operator cancel
                    // apart from a plain failure.
                    MonitorExportacionCentral.confirmarCancelacionPendiente(
                            "La exportación del Libro BELDELOR fue cancelada por el operador.");
                    // Only the cancelled outcome sets the status bar here. Success and non-cancel
                    // failures produce no status message from this callback.
                    if (!Boolean.TRUE.equals(exito)
                            && MonitorExportacionCentral.obtenerInstantanea()
                            .getEstado() == MonitorExportacionCentral.Estado.CANCELADA) {
                        mostrarEstado(
                                "La exportación del Libro BELDELOR fue cancelada.",
                                Color.RED);
                    }
                } catch (InterruptedException ex) {
                    // get() was interrupted, so the interrupt flag is restored before updating the
                    // monitor. The export is marked failed only if the pending confirmation did
                    // not already leave it CANCELADA.
                    Thread.currentThread().interrupt();
                    MonitorExportacionCentral.confirmarCancelacionPendiente(
                            "La exportación del Libro BELDELOR fue interrumpida durante la cancelación.");
                    if (MonitorExportacionCentral.obtenerInstantanea()
                            .getEstado() != MonitorExportacionCentral.Estado.CANCELADA) {
                        MonitorExportacionCentral.fallar(
                                "La exportación del Libro BELDELOR fue interrumpida.");
                    }
                } catch (java.util.concurrent.ExecutionException ex) {
                    MonitorExportacionCentral.confirmarCancelacionPendiente(
                            "La exportación del Libro BELDELOR fue cancelada por el operador.");
                    if (MonitorExportacionCentral.obtenerInstantanea()
                            .getEstado() != MonitorExportacionCentral.Estado.CANCELADA) {
                        // ExecutionException wraps what the worker threw, so the cause is logged.
                        // The exception itself is used when there is no cause.
                        Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                        Logger.getLogger(Pantalla_Principal.class.getName()).log(
                                Level.SEVERE,
                                null,
                                causa);
                        MonitorExportacionCentral.fallar(
                                "No se pudo completar la exportación del Libro BELDELOR.");
                    }
                } finally {
                    // done() runs even when get() throws, so the cursor is always restored here. A
                    // null saved cursor falls back to the default cursor.
                    setCursor(cursorAnterior == null
                            ? java.awt.Cursor.getDefaultCursor()
                            : cursorAnterior);
                }
            }
        }.execute();
    }

    /**
     * The mass-export dialog runs with a fixed format, and its result is mapped to a monitor
     * outcome and a status message.
     */
    private void exportarGeneralMasivoDesdeUnificado(FormatoExportacionMasiva formato) {
        ResultadoExportacionMasiva resultado =
                DialogoExportacionMasiva.mostrarFormatoFijoAuto(
                        this,
                        formato,
                        obtenerEncabezadosTablaActual(),
                        crearConfiguracionKMZ("BELDELOR"));
        // A null result is handled as a cancellation: only the pending cancellation is confirmed,
        // and no status message is shown.
        if (resultado == null) {
            MonitorExportacionCentral.confirmarCancelacionPendiente(
                    "La exportación de GENERAL fue cancelada.");
            return;
        }
        if (resultado.isExitoso()) {
            // completar and fallar are guarded by hayExportacionActiva, while cancelarCompletado
            // is called unconditionally.
            if (MonitorExportacionCentral.hayExportacionActiva()) {
                MonitorExportacionCentral.completar(
                        "Exportación de GENERAL completada correctamente.");
            }
            mostrarEstado(
                    "Exportación de GENERAL completada correctamente.",
                    Color.BLUE);
        } else if (resultado.isCancelado()) {
            MonitorExportacionCentral.cancelarCompletado(
                    "La exportación de GENERAL fue cancelada por el operador.");
            mostrarEstado("La exportación fue cancelada.", Color.RED);
        } else {
            if (MonitorExportacionCentral.hayExportacionActiva()) {
                MonitorExportacionCentral.fallar(
                        "No se pudo completar la exportación de GENERAL.");
            }
            mostrarEstado("No se pudo completar la exportación.", Color.RED);
        }
    }

    /**
     * This exports the selected tabs to one file. It computes the plan, asks for the destination,
     * opens a forensic output session, then runs the progress dialog.
     */
    private void exportarPestanasDatosDesdeUnificado(
            List<SolicitudExportacionUnificada.Pestana> pestanas,
            FormatoExportacionMasiva formato,
            boolean incluirEncabezados,
            String nombreBase) {
        // These are declared outside the try so the catch block can fail the forensic session that
        // was already opened.
        ServicioBlindajeExportacionForense blindaje = null;
        ServicioBlindajeExportacionForense.SesionSalida salidaForense = null;
        File destino = null;
        try {
            ServicioExportacionPestanasDatos servicio =
                    new ServicioExportacionPestanasDatos();
            ServicioExportacionPestanasDatos.Plan plan =
                    servicio.calcularPlan(formato, pestanas, incluirEncabezados);
            // An empty plan stops before the file dialog, so no file is chosen and no forensic
            // session or monitor run is started.
            if (plan.getTotalRegistros() <= 0L) {
                JOptionPane.showMessageDialog(this,
                        "Las pestañas seleccionadas no contienen eventos.",
                        "BELDELOR - Exportar",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            destino = seleccionarArchivoDestinoGenerico(
                    "Guardar exportación de pestañas",
                    nombreBase + "." + plan.getExtension(),
                    plan.getExtension());
            if (destino == null) {
                mostrarEstado("La exportación fue cancelada.", Color.RED);
                return;
            }
            // The plan total is a long, but the forensic session takes an int. Totals above
            // Integer.MAX_VALUE are clamped rather than truncated: 3,000,000,000 becomes
            // 2,147,483,647 instead of wrapping to a negative number. The monitor still receives
            // the unclamped long.
            final int cantidadForense = plan.getTotalRegistros() > Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : (int) plan.getTotalRegistros();
            // With no format, the label falls back to the plan extension in upper case; for
            // example, "csv" becomes "CSV".
            String formatoForense = formato == null
                    ? plan.getExtension().toUpperCase(java.util.Locale.ROOT)
                    : formato.name();
            String detalleForense = "Producto=TABLA_DATOS; alcance=PESTANAS_BASE_DATOS"
                    + "; formato=" + formatoForense
                    + "; pestanas=" + (pestanas == null ? 0 : pestanas.size())
                    + "; registros_plan=" + plan.getTotalRegistros()
                    + "; encabezados=" + incluirEncabezados
                    + "; nombre_base=" + (nombreBase == null ? "" : nombreBase);
            // From here on, every outcome of the progress dialog is mirrored twice: into the
            // forensic session (confirm, cancel or fail) and into the central monitor.
            blindaje = new ServicioBlindajeExportacionForense();
            salidaForense = blindaje.prepararSalida(
                    "EXPORTACION_TABLA",
                    formatoForense,
                    "EXPORTAR_TABLA_PESTANAS",
                    destino,
                    cantidadForense,
                    detalleForense);

            MonitorExportacionCentral.iniciar(
                    formato == null ? "EXPORTACIÓN" : formato.name(),
                    plan.getTotalRegistros(),
                    "Exportando pestañas...",
                    destino.getName());
            MonitorExportacionCentral.actualizarIndeterminado(
                    "Exportando pestañas...",
                    "Procesando las pestañas seleccionadas.");
            ResultadoExportacionPestanasDatos resultado =
                    DialogoProgresoExportacionPestanas.mostrar(
                    this, formato, pestanas, destino,
                    obtenerEncabezadosTablaActual(),
                    incluirEncabezados);
            // A null result is treated as a cancellation. cancelarCompletado is called only if the
            // export is still active after the pending cancellation was confirmed.
            if (resultado == null) {
                blindaje.cancelarSalida(
                        salidaForense,
                        destino,
                        "La exportación de pestañas fue cancelada.",
                        detalleForense);
                MonitorExportacionCentral.confirmarCancelacionPendiente(
                        "La exportación de pestañas fue cancelada.");
                if (MonitorExportacionCentral.hayExportacionActiva()) {
                    MonitorExportacionCentral.cancelarCompletado(
                            "La exportación de pestañas fue cancelada.");
                }
                return;
            }
            if (resultado.isExitoso()) {
                blindaje.confirmarSalida(
                        salidaForense,
                        destino,
                        cantidadForense,
                        0,
                        "Exportación tabular completada correctamente.",
                        detalleForense);
                MonitorExportacionCentral.completar(
                        "Exportación de pestañas completada correctamente.");
            } else if (resultado.isCancelado()) {
                blindaje.cancelarSalida(
                        salidaForense,
                        destino,
                        "La exportación de pestañas fue cancelada por el operador.",
                        detalleForense);
                MonitorExportacionCentral.cancelarCompletado(
                        "La exportación de pestañas fue cancelada por el operador.");
            } else {
                blindaje.fallarSalida(
                        salidaForense,
                        destino,
                        "No se pudo completar la exportación de pestañas.",
                        detalleForense,
                        null);
                MonitorExportacionCentral.fallar(
                        "No se pudo completar la exportación de pestañas.");
            }
            // The dialog type follows the outcome: information on success, warning on cancel,
            // error otherwise.
            mostrarMensajeConScroll(
                    "BELDELOR - Exportar",
                    resultado.construirResumen(),
                    resultado.isExitoso() ? JOptionPane.INFORMATION_MESSAGE
                            : resultado.isCancelado()
                                    ? JOptionPane.WARNING_MESSAGE
                                    : JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Resultado_Exportacion_Pestanas.txt");
            mostrarEstado(
                    resultado.isExitoso()
                            ? "Exportación de pestañas completada correctamente."
                            : resultado.isCancelado()
                                    ? "La exportación fue cancelada."
                    : "No se pudo completar la exportación de pestañas.",
                    resultado.isExitoso() ? Color.BLUE : Color.RED);
        } catch (Exception ex) {
            // An exception can occur before prepararSalida, for example while computing the plan
            // or in the file dialog. In that case there is no forensic session to fail, only the
            // monitor and the user message.
            if (blindaje != null && salidaForense != null) {
                blindaje.fallarSalida(
                        salidaForense,
                        destino,
                        "Excepción durante la exportación de pestañas.",
                        "El archivo no debe conservarse sin trazabilidad forense.",
                        ex);
            }
            if (MonitorExportacionCentral.hayExportacionActiva()) {
                MonitorExportacionCentral.fallar(
                        "No se pudo completar la exportación de pestañas.");
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.SEVERE,
                    null,
                    ex);
            mostrarMensajeConScroll(
                    "BELDELOR - Error",
                    "No se pudo completar la exportación de pestañas.\n\nDetalle: "
                            + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_Exportacion_Pestanas.txt");
            mostrarEstado(
                    "No se pudo completar la exportación de pestañas.",
                    Color.RED);
        }
    }

    private File seleccionarArchivoDestinoGenerico(
            String titulo,
            String nombreSugerido,
            String extension) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(titulo);
        // A null extension becomes "dat". Otherwise it is trimmed and lower-cased, so " XLSX "
        // yields "xlsx" and the filter label "XLSX (*.xlsx)".
        String ext = extension == null ? "dat" : extension.trim().toLowerCase(
                java.util.Locale.ROOT);
        chooser.setFileFilter(new FileNameExtensionFilter(
                ext.toUpperCase(java.util.Locale.ROOT) + " (*." + ext + ")",
                ext));
        chooser.setSelectedFile(new File(nombreSugerido));
        if (chooser.showSaveDialog(this)
                != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File archivo = chooser.getSelectedFile();
        if (archivo == null) {
            return null;
        }
        // The suffix comparison ignores case, so "Informe.XLSX" is kept as is. "informe" becomes
        // "informe.xlsx" using the absolute path.
        if (!archivo.getName().toLowerCase(java.util.Locale.ROOT).endsWith("." + ext)) {
            archivo = new File(archivo.getAbsolutePath() + "." + ext);
        }
        // The overwrite check runs after the extension is appended, so it tests the path that will
        // actually be written. Declining returns null, exactly like cancelling the dialog.
        if (archivo.exists()) {
            int opcion = JOptionPane.showConfirmDialog(this,
                    "El archivo ya existe:\n\n"
                            + archivo.getAbsolutePath()
                            + "\n\n¿Desea reemplazarlo?",
                    "BELDELOR - Confirmar reemplazo",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (opcion != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        return archivo;
    }

    /**
     * This exports the chosen scope to XLSX with traceability. Any exception is logged and shown
     * in a scrollable message.
     */
    private void exportarXlsxAlcanceDirecto(AlcanceExportacionXLSXTabla alcance) {
        try {
            PreparacionExportacionXLSXTabla preparacion =
                    prepararExportacionXLSXTabla(alcance);
            // Returns without any message when there is nothing to prepare or GENERAL has no
            // events.
            if (preparacion == null
                    || preparacion.datos == null
                    || preparacion.datos.getCantidadEventosGeneral() <= 0L) {
                return;
            }

            File destino = seleccionarArchivoDestinoXLSX(
                    "Guardar exportación XLSX",
                    preparacion.nombreSugerido);
            if (destino == null) {
                mostrarEstado("La exportación fue cancelada.", Color.RED);
                return;
            }

            exportarDatosLibroBeldelor7StreamingConTrazabilidad(
                    destino,
                    preparacion.datos,
                    preparacion.origenExportacion,
                    preparacion.descripcionAlcance);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.SEVERE,
                    null,
                    ex);
            mostrarMensajeConScroll(
                    "BELDELOR - Error",
                    "No se pudo exportar el subconjunto XLSX.\n\nDetalle: "
                            + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_XLSX_Subconjunto.txt");
        }
    }

    private void exportarKmzPestanaActualDesdeUnificado(boolean incluirExtendedData) {
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionKMZ("BELDELOR");
        configuracion.setIncluirExtendedData(incluirExtendedData);
        List<ContextoEventoKMZ> contextos = prepararContextosPestanaActiva(configuracion);
        // With no tab controller, the file name is built from "GENERAL".
        exportarContextosKmzDesdeUnificado(
                contextos,
                "BELDELOR_" + limpiarNombreArchivo(
                        controladorTabsAbonados == null
                                ? "GENERAL"
                                : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada()
                ) + ".kmz",
                "PESTANA_ACTUAL_HF37",
                configuracion);
    }

    private void exportarKmzFilasDesdeUnificado(
            ServicioSeleccionExportacion.AlcanceFilas alcance,
            boolean incluirExtendedData) {
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionKMZ("BELDELOR");
        configuracion.setIncluirExtendedData(incluirExtendedData);
        List<ContextoEventoKMZ> contextos =
                prepararContextosTablaActiva(configuracion, alcance);
        exportarContextosKmzDesdeUnificado(
                contextos,
                "BELDELOR_SELECCION.kmz",
                "PESTANA_FILAS_HF37",
                configuracion);
    }

    /**
     * This builds KMZ contexts for the selected tabs, from GENERAL alone or from the chosen
     * abonados plus the unassigned events.
     */
    private void exportarKmzPestanasDesdeUnificado(
            List<SolicitudExportacionUnificada.Pestana> pestanas,
            boolean incluirExtendedData) {
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionKMZ("BELDELOR");
        configuracion.setIncluirExtendedData(incluirExtendedData);
        ServicioExportacionKMZAbonados servicio = obtenerServicioExportacionKMZAbonados();
        List<ContextoEventoKMZ> contextos = new ArrayList<>();

        // Null entries are skipped. Abonado ids go into a LinkedHashSet, so repeated ids collapse
        // while keeping the first-seen order.
        boolean general = false;
        Set<Long> idsAbonados = new LinkedHashSet<>();
        boolean sinAsignar = false;
        if (pestanas != null) {
            for (SolicitudExportacionUnificada.Pestana pestana : pestanas) {
                if (pestana == null) {
                    continue;
                }
                if (pestana.getTipo()
                        == SolicitudExportacionUnificada.TipoPestana.GENERAL) {
                    general = true;
                } else if (pestana.getTipo()
                        == SolicitudExportacionUnificada.TipoPestana.SIN_ASIGNAR) {
                    sinAsignar = true;
                } else if (pestana.esAbonado()) {
                    idsAbonados.add(pestana.getIdAbonado());
                }
            }
        }

        // GENERAL ya abarca todos los eventos; solo si no se pidió se arma por abonado
        if (general) {
            contextos.addAll(servicio.prepararGeneral(configuracion));
        } else {
            // Active abonados with events are indexed by id. Requested ids missing from this list
            // are skipped without notice, and entries with a null id are never indexed.
            Map<Long, Abonado> abonados = new LinkedHashMap<>();
            for (Abonado abonado : servicio.listarAbonadosActivosConEventos()) {
                if (abonado != null && abonado.getIdAbonado() != null) {
                    abonados.put(abonado.getIdAbonado(), abonado);
                }
            }
            for (Long idAbonado : idsAbonados) {
                Abonado abonado = abonados.get(idAbonado);
                if (abonado != null) {
                    contextos.addAll(servicio.prepararAbonado(abonado, configuracion));
                }
            }
            if (sinAsignar) {
                contextos.addAll(servicio.prepararSinAsignar(configuracion));
            }
        }

        // The combined list is passed through deduplicarContextosKMZ before export.
        exportarContextosKmzDesdeUnificado(
                deduplicarContextosKMZ(contextos),
                "BELDELOR_PESTANAS_SELECCIONADAS.kmz",
                "PESTANAS_SELECCIONADAS_HF37",
                configuracion);
    }

    /**
     * This overload delegates with the trailing flag fixed to true.
     */
    private void exportarContextosKmzDesdeUnificado(
            List<ContextoEventoKMZ> contextos,
            String nombreSugerido,
            String origenExportacion,
            ConfiguracionExportacionKMZ configuracion) {
        exportarContextosKmzDesdeUnificado(contextos, nombreSugerido,
                origenExportacion, configuracion, true);
    }

}
