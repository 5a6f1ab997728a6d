package BELDELOR;
import Controladores.DialogoExportacionMasiva;

import Renvatix.ConfiguracionExportacionKMZ;
import Modelo.ContextoEventoKMZ;
import Modelo.DatosLibroBeldelorXLSXStreaming;
import Modelo.FormatoExportacionMasiva;
import Modelo.ResultadoExportacionMasiva;
import Servicios.MonitorExportacionCentral;
import Servicios.ServicioAuditoria;
import Servicios.ServicioBlindajeExportacionForense;
import Servicios.ServicioLibroBeldelorXLSX;
import ValdeTor.DialogoMensajeConScroll;
import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Pantalla_Principal extends javax.swing.JFrame {

    // Textos de los dos encabezados configurables de la tabla
    private String TipoDestino = "B";
    /**
     * A blank or null value in either field makes the table header fall back to "Destino" or
     * "Fin".
     */
    private String DuracionFin = "A";

    
    /**
     * Created on first use by registrarAuditoria.
     */
    private ServicioAuditoria servicioAuditoria;

    /**
     * Alcances soportados por la exportaci\u00f3n XLSX compatible con el libro 7.5.1.
     */
    private enum AlcanceExportacionXLSXTabla {
        FILAS_SELECCIONADAS,
        DESDE_FILA_ACTIVA,
        PESTANA_COMPLETA,
        /**
         * Handled without a preparation step and always written with all of its tabs.
         */
        LIBRO_COMPLETO
    }


    /**
     * Datos materializados para exportaci\u00f3n XLSX.
     */
    private static final class PreparacionExportacionXLSXTabla {
        private final DatosLibroBeldelorXLSXStreaming datos;
        private final String nombreSugerido;
        private final String descripcionAlcance;
        private final String origenExportacion;

        private PreparacionExportacionXLSXTabla(DatosLibroBeldelorXLSXStreaming datos, String nombreSugerido,
                String descripcionAlcance, String origenExportacion) {
            this.datos = datos;
            this.nombreSugerido = nombreSugerido;
            this.descripcionAlcance = descripcionAlcance;
            this.origenExportacion = origenExportacion;
        }
    }



	


    /**
     * Exporta a KMZ, en segundo plano, los contextos seleccionados.
     */
    private void exportarContextosKmzDesdeUnificado(List<ContextoEventoKMZ> contextos, String nombreSugerido,
            String origenExportacion, ConfiguracionExportacionKMZ configuracion, boolean mostrarLineaAzimut) {
        if (contextos == null || contextos.isEmpty()) {
            JOptionPane.showMessageDialog(this, "El alcance seleccionado no contiene eventos exportables.",
                    "BELDELOR - Exportar KMZ", JOptionPane.WARNING_MESSAGE);
            return;
        }
        final List<ContextoEventoKMZ> unicos;
        try {
            unicos = deduplicarContextosKMZ(contextos);
        } catch (OutOfMemoryError ex) {
            JOptionPane.showMessageDialog(this,
                    "No se pudo preparar la exportación KMZ porque el alcance seleccionado "
                    + "excede la memoria disponible antes de iniciar la escritura.\\n\\n"
                    + "Pruebe un alcance más acotado o reinicie BELDELOR antes de repetir la exportación.",
                    "BELDELOR - Exportar KMZ",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!configurarColoresPersonalizadosKMZ(unicos, configuracion)) {
            mostrarEstado("La exportaci\u00f3n KMZ fue cancelada.", Color.RED);
            return;
        }
        final File destino = seleccionarArchivoDestinoKMZ("Guardar archivo KMZ", nombreSugerido);
        if (destino == null) {
            mostrarEstado("La exportaci\u00f3n KMZ fue cancelada.", Color.RED);
            return;
        }
        // The KMZ document name comes from the chosen file, so this step must come after the
        // destination dialog. The configuration passed in is not altered by this call.
        final ConfiguracionExportacionKMZ finalConfig = configuracion
                .copiarConNombre(obtenerNombreDocumentoKMZ(destino));
        final boolean lineaAzimutFinal = mostrarLineaAzimut;
        final File destinoFinal = destino;
        // The current cursor is kept so done() can restore it on every path. If it is null, done()
        // falls back to the default cursor.
        final java.awt.Cursor cursorAnterior = getCursor();
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        mostrarEstado("Generando KMZ en segundo plano: " + unicos.size() + " contexto(s)...", Color.BLUE);

        // doInBackground runs off the EDT. done() runs on the EDT, so status and cursor updates
        // there touch Swing from the right thread.
        new javax.swing.SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                return exportarContextosAKMZ(unicos, destinoFinal, finalConfig,
                        "BELDELOR - Exportar KMZ", origenExportacion, true, lineaAzimutFinal);
            }

            @Override
            protected void done() {
                try {
                    // A null result from the background task counts as a failure, not a success.
                    boolean exito = Boolean.TRUE.equals(get());
                    // A cancellation requested while the export was running is confirmed before
                    // the state is read. That way a cancel wins over an exit flag of true.
                    MonitorExportacionCentral.confirmarCancelacionPendiente(
                            "La exportación KMZ fue cancelada por el operador.");
                    boolean cancelada = MonitorExportacionCentral.obtenerInstantanea().getEstado()
                            == MonitorExportacionCentral.Estado.CANCELADA;
                    mostrarEstado(cancelada ? "La exportación KMZ fue cancelada."
                                    : (exito ? "KMZ exportado correctamente." : "No se pudo generar el KMZ."),
                            exito && !cancelada ? Color.BLUE : Color.RED);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared by throwing.
                    Thread.currentThread().interrupt();
                    MonitorExportacionCentral.confirmarCancelacionPendiente(
                            "La exportación KMZ fue interrumpida durante la cancelación.");
                    // Failure is recorded only when the monitor is not already CANCELADA, so a
                    // confirmed cancel is never overwritten.
                    if (MonitorExportacionCentral.obtenerInstantanea().getEstado()
                            != MonitorExportacionCentral.Estado.CANCELADA) {
                        MonitorExportacionCentral.fallar("La exportación KMZ fue interrumpida.");
                    }
                    mostrarEstado(MonitorExportacionCentral.obtenerInstantanea().getEstado()
                                    == MonitorExportacionCentral.Estado.CANCELADA
                            ? "La exportación KMZ fue cancelada." : "La exportación KMZ fue interrumpida.", Color.RED);
                } catch (ExecutionException ex) {
                    MonitorExportacionCentral.confirmarCancelacionPendiente(
                            "La exportación KMZ fue cancelada por el operador.");
                    if (MonitorExportacionCentral.obtenerInstantanea().getEstado()
                            != MonitorExportacionCentral.Estado.CANCELADA) {
                        // The worker's real exception is logged. The ExecutionException itself is
                        // used only when it carries no cause.
                        Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                        Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, causa);
                        MonitorExportacionCentral.fallar("No se pudo generar el KMZ.");
                    }
                    mostrarEstado(MonitorExportacionCentral.obtenerInstantanea().getEstado()
                                    == MonitorExportacionCentral.Estado.CANCELADA
                            ? "La exportación KMZ fue cancelada." : "No se pudo generar el KMZ.", Color.RED);
                } finally {
                    // Runs after success, cancellation, interruption and failure alike, so the
                    // wait cursor never stays on.
                    setCursor(cursorAnterior == null ? java.awt.Cursor.getDefaultCursor() : cursorAnterior);
                }
            }
        }.execute();
    }



    /**
     * Abre el exportador masivo y muestra el resultado en la barra de estado.
     */
    private void abrirExportacionMasiva(FormatoExportacionMasiva formatoInicial) {
        try {
            ResultadoExportacionMasiva resultado = DialogoExportacionMasiva.mostrar(this, formatoInicial,
                    obtenerEncabezadosTablaActual(), crearConfiguracionKMZ("BELDELOR"));
            // A null result leaves the status bar untouched.
            if (resultado == null) {
                return;
            }
            if (resultado.isExitoso()) {
                mostrarEstado("Exportación masiva completada correctamente.", Color.BLUE);
            } else if (resultado.isCancelado()) {
                mostrarEstado("La exportación masiva fue cancelada.", Color.RED);
            } else {
                mostrarEstado("No se pudo completar la exportación masiva.", Color.RED);
            }
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll("BELDELOR - Exportación masiva",
                    "No se pudo abrir o ejecutar el exportador masivo.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE, "BELDELOR_Error_Exportacion_Masiva.txt");
            mostrarEstado("No se pudo ejecutar la exportación masiva.", Color.RED);
        }
    }

    /**
     * Devuelve los encabezados visibles actuales, incluyendo los dos campos
     * configurables.
     */
    private String[] obtenerEncabezadosTablaActual() {
        // A null or blank configurable header falls back to a fixed label. For example, "  " gives
        // "Destino".
        String destinoTipo = TipoDestino != null && !TipoDestino.trim().isEmpty() ? TipoDestino.trim() : "Destino";
        String finDuracion = DuracionFin != null && !DuracionFin.trim().isEmpty() ? DuracionFin.trim() : "Fin";
        // There are 17 columns. Positions 11 and 12 have empty titles, position 14 carries
        // destinoTipo and position 16 carries finDuracion. Callers that index by position depend
        // on this order.
        return new String[] { "Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia", "Latitud", "Longitud",
                "Azimut", "Radio de Cobertura", "Apertura", "", "", "Origen", destinoTipo, "Inicio", finDuracion };
    }

    /**
     * Arma el nombre versionado del libro XLSX a partir del nombre sugerido,
     * sin la extensi\u00f3n ni el prefijo "BELDELOR_".
     */
    private String nombreSugeridoLibroVersionado(String nombreSugerido) {
        String nombre = nombreSugerido == null ? "" : nombreSugerido.trim();
        // The extension match ignores case, but the "BELDELOR_" prefix match below is
        // case-sensitive. The value 5 is the length of ".xlsx".
        if (nombre.toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            nombre = nombre.substring(0, nombre.length() - 5);
        }
        // For example, "BELDELOR_Abonados.XLSX" becomes "Libro_BELDELOR_7.5.1_Abonados.xlsx".
        if (nombre.startsWith("BELDELOR_")) {
            nombre = nombre.substring("BELDELOR_".length());
        }
        // A null, blank, ".xlsx" or "BELDELOR_.xlsx" input leaves nothing, which is named
        // "General".
        if (nombre.isEmpty()) {
            nombre = "General";
        }
        return "Libro_BELDELOR_7.5.1_" + nombre + ".xlsx";
    }

    /**
     * Selector de destino para archivos XLSX.
     */
    private File seleccionarArchivoDestinoXLSX(String tituloDialogo, String nombreSugerido) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(
                tituloDialogo != null && !tituloDialogo.trim().isEmpty() ? tituloDialogo.trim() : "Guardar archivo XLSX");
        fc.setFileFilter(new FileNameExtensionFilter("Archivo XLSX (*.xlsx)", "xlsx"));

        if (nombreSugerido == null || nombreSugerido.trim().isEmpty()) {
            nombreSugerido = "BELDELOR_Exportacion.xlsx";
        }
        // The suggested name always ends in .xlsx. For example, "Reporte" is shown as
        // "Reporte.xlsx".
        if (!nombreSugerido.toLowerCase().endsWith(".xlsx")) {
            nombreSugerido = nombreSugerido + ".xlsx";
        }

        fc.setSelectedFile(new File(nombreSugerido));

        int seleccion = fc.showSaveDialog(this);
        // Cancel, closing the dialog and an error all return null, which callers treat as a
        // cancellation.
        if (seleccion != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File archivoDestino = fc.getSelectedFile();
        if (archivoDestino == null) {
            return null;
        }

        // A name typed without the extension gets one. For example, "/tmp/informe" becomes
        // "/tmp/informe.xlsx".
        if (!archivoDestino.getName().toLowerCase().endsWith(".xlsx")) {
            archivoDestino = new File(archivoDestino.getAbsolutePath() + ".xlsx");
        }

        return archivoDestino;
    }

    /**
     * Exporta la tabla actual a un nuevo libro XLSX versionado.
     */
    private void Exportar_XLSX_TABLA() {
        try {
            ServicioLibroBeldelorXLSX servicioLibro = new ServicioLibroBeldelorXLSX();
            long cantidadGeneral = servicioLibro.contarEventosGeneral();
            // With no records at all, the operator is never asked for a scope and no trace is
            // recorded.
            if (cantidadGeneral == 0) {
                JOptionPane.showMessageDialog(this, "No hay registros para exportar.", "BELDELOR - Exportar Planilla",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            AlcanceExportacionXLSXTabla alcance = solicitarAlcanceExportacionXLSXTabla();
            if (alcance == null) {
                // Cancelling the scope prompt is still recorded in the forensic trace, with a
                // count of 0.
                registrarCancelacionExportacionForense("EXPORTACION_XLSX", "XLSX", "TABLA_PRINCIPAL", null, 0, null,
                        "El operador canceló la selección del alcance XLSX.");
                mostrarEstado("La exportación de planilla fue cancelada.", Color.RED);
                return;
            }

            // Libro completo: se exporta directamente, con todas sus pestañas.
            if (alcance == AlcanceExportacionXLSXTabla.LIBRO_COMPLETO) {
                File archivoDestinoCompleto = seleccionarArchivoDestinoXLSX("Guardar Libro BELDELOR",
                        "Libro_BELDELOR_7.5.1_General_y_Abonados.xlsx");
                if (archivoDestinoCompleto == null) {
                    registrarCancelacionExportacionForense("EXPORTACION_XLSX", "XLSX", "LIBRO_COMPLETO", null,
                            cantidadGeneral > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) cantidadGeneral, null,
                            "Selección de destino cancelada por el operador.");
                    mostrarEstado("La exportación de planilla fue cancelada.", Color.RED);
                    return;
                }
                exportarLibroBeldelor7ConTrazabilidad(archivoDestinoCompleto, true, "LIBRO_COMPLETO");
                return;
            }

            PreparacionExportacionXLSXTabla preparacion = prepararExportacionXLSXTabla(alcance);
            // An unprepared or empty scope ends here without a status message or a cancellation
            // record.
            if (preparacion == null || preparacion.datos == null
                    || preparacion.datos.getCantidadEventosGeneral() == 0) {
                return;
            }

            File archivoDestino = seleccionarArchivoDestinoXLSX("Guardar Libro BELDELOR",
                    nombreSugeridoLibroVersionado(preparacion.nombreSugerido));
            if (archivoDestino == null) {
                registrarCancelacionExportacionForense("EXPORTACION_XLSX", "XLSX", preparacion.origenExportacion,
                        null, preparacion.datos.getCantidadEventosGeneral() > Integer.MAX_VALUE ? Integer.MAX_VALUE
                        : (int) preparacion.datos.getCantidadEventosGeneral(), null,
                        "Selección de destino cancelada por el operador.");
                mostrarEstado("La exportación de planilla fue cancelada.", Color.RED);
                return;
            }

            exportarDatosLibroBeldelor7StreamingConTrazabilidad(archivoDestino, preparacion.datos,
                    preparacion.origenExportacion, preparacion.descripcionAlcance);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll("BELDELOR - Error",
                    "No se pudo exportar la planilla BELDELOR.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE, "BELDELOR_Error_XLSX.txt");
            mostrarEstado("No se pudo exportar la planilla BELDELOR.", Color.RED);
        }
    }

    /**
     * Muestra un mensaje con scroll, con la opción de guardarlo como TXT.
     * Fuera del EDT, la llamada se pasa al EDT y se espera a que termine.
     */
    private void mostrarMensajeConScroll(String titulo, String mensaje, int tipoMensaje, String nombreSugeridoTXT) {
        // Off the EDT, the call is re-entered on the EDT and waited for. The re-entered call takes
        // the branch below, so this recursion runs at most one level deep. Any failure there is
        // only logged.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                ejecutarEnEdtYEsperarResultado(() -> {
                    mostrarMensajeConScroll(titulo, mensaje, tipoMensaje, nombreSugeridoTXT);
                    return null;
                });
            } catch (Exception ex) {
                Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.WARNING, null, ex);
            }
            return;
        }

        String tituloFinal = (titulo == null || titulo.trim().isEmpty()) ? "BELDELOR" : titulo.trim();
        String mensajeFinal = mensaje == null ? "" : mensaje;

        // The save action captures mensajeFinal, so the TXT holds exactly the text shown, with
        // null already turned into "".
        DialogoMensajeConScroll.mostrar(this, tituloFinal, mensajeFinal, tipoMensaje,
                () -> guardarTextoMostradoComoTXT(tituloFinal, mensajeFinal, nombreSugeridoTXT));
    }

    /**
     * Guarda el texto exacto mostrado al usuario en archivo TXT.
     */
    private void guardarTextoMostradoComoTXT(String titulo, String texto, String nombreSugeridoTXT) {
        ServicioBlindajeExportacionForense blindaje = null;
        ServicioBlindajeExportacionForense.SesionSalida salidaForense = null;
        File archivoDestino = null;
        try {
            // Blank text is rejected before a destination is chosen, so no empty file is ever
            // produced.
            if (texto == null || texto.trim().isEmpty()) {
                JOptionPane.showMessageDialog(this, "No hay texto para guardar.",
                        titulo == null || titulo.trim().isEmpty() ? "BELDELOR" : titulo, JOptionPane.WARNING_MESSAGE);
                return;
            }

            archivoDestino = seleccionarArchivoDestinoTXT("Guardar observaciones", nombreSugeridoTXT);
            if (archivoDestino == null) {
                // El operador cerró el diálogo de guardado.
                return;
            }

            // The forensic session is opened before the write and confirmed only after the write
            // succeeds. That order keeps a failed write from being recorded as a successful
            // output.
            blindaje = new ServicioBlindajeExportacionForense();
            salidaForense = blindaje.prepararSalida("TEXTO_AUXILIAR", "TXT",
                    "DIALOGO_RESULTADO_EXPORTACION", archivoDestino, 1,
                    "Producto=TEXTO_AUXILIAR; titulo=" + (titulo == null ? "" : titulo.replace(';', ','))
                            + "; criterio=TEXTO_MOSTRADO_AL_OPERADOR");
            // Files.write with no options creates the file, or truncates it if it already exists.
            Files.write(archivoDestino.toPath(), texto.getBytes(StandardCharsets.UTF_8));
            blindaje.confirmarSalida(salidaForense, archivoDestino, 1, 0,
                    "Archivo TXT exportado correctamente.", "");
            JOptionPane.showMessageDialog(this,
                    "Archivo TXT guardado correctamente:\n\n" + archivoDestino.getAbsolutePath(),
                    titulo == null || titulo.trim().isEmpty() ? "BELDELOR" : titulo,
                    JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception ex) {
            // An exception thrown before or inside prepararSalida leaves no session, so there is
            // nothing to mark as failed.
            if (blindaje != null && salidaForense != null) {
                blindaje.fallarSalida(salidaForense, archivoDestino,
                        "Falló la exportación del texto auxiliar TXT.",
                        "Producto=TEXTO_AUXILIAR",
                        ex);
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "No se pudo guardar el archivo TXT.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Selector de destino para archivos TXT.
     */
    private File seleccionarArchivoDestinoTXT(String tituloDialogo, String nombreSugerido) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(
                tituloDialogo != null && !tituloDialogo.trim().isEmpty() ? tituloDialogo.trim() : "Guardar archivo TXT");
        fc.setFileFilter(new FileNameExtensionFilter("Archivo TXT (*.txt)", "txt"));

        if (nombreSugerido == null || nombreSugerido.trim().isEmpty()) {
            nombreSugerido = "BELDELOR_Observaciones.txt";
        }
        // The suggested name always ends in .txt, even when the caller passes an exported file
        // name.
        if (!nombreSugerido.toLowerCase().endsWith(".txt")) {
            nombreSugerido = nombreSugerido + ".txt";
        }

        fc.setSelectedFile(new File(nombreSugerido));

        int seleccion = fc.showSaveDialog(this);
        if (seleccion != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File archivoDestino = fc.getSelectedFile();
        if (archivoDestino == null) {
            return null;
        }

        if (!archivoDestino.getName().toLowerCase().endsWith(".txt")) {
            archivoDestino = new File(archivoDestino.getAbsolutePath() + ".txt");
        }

        return archivoDestino;
    }

    /**
     * Arma un nombre sugerido para TXT de observaciones, tomando como base el
     * nombre del archivo exportado.
     */
    private String obtenerNombreSugeridoObservaciones(String prefijo, File archivoExportado) {
        String base = prefijo != null && !prefijo.trim().isEmpty() ? prefijo.trim() : "BELDELOR_Observaciones";

        if (archivoExportado != null && archivoExportado.getName() != null) {
            String nombreArchivo = archivoExportado.getName();
            // The extensions are removed one after another, each ignoring case, and only at the
            // end of the name. For example, prefix "Obs" with "Rutas.KMZ" gives "Obs_Rutas" before
            // cleaning, and ".txt" is added afterwards. A name like "a.txt.kmz" loses both
            // extensions.
            nombreArchivo = nombreArchivo.replaceAll("(?i)\\.kmz$", "");
            nombreArchivo = nombreArchivo.replaceAll("(?i)\\.xlsx$", "");
            nombreArchivo = nombreArchivo.replaceAll("(?i)\\.txt$", "");

            // A name that was only an extension adds nothing, so the result is the cleaned prefix
            // plus ".txt".
            if (!nombreArchivo.trim().isEmpty()) {
                base = base + "_" + nombreArchivo.trim();
            }
        }

        base = limpiarNombreArchivo(base);
        return base + ".txt";
    }

    /**
     * Registra una operación en la auditoría; un error solo queda en el log.
     */
    private void registrarAuditoria(String modulo, String accion, String detalle, int cantidadRegistros) {
        try {
            // The service is created lazily. If creation throws, the field stays null and the next
            // call tries again.
            if (servicioAuditoria == null) {
                servicioAuditoria = new ServicioAuditoria();
            }
            servicioAuditoria.registrar(modulo, accion, detalle, cantidadRegistros);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Convierte un conteo largo a int para registros de trazabilidad.
     */
    private static int cantidadForenseSegura(long cantidad) {
        // Zero and negative counts both map to 0.
        if (cantidad <= 0L) {
            return 0;
        }
        // Counts above int range are clamped. For example, 3000000000 gives 2147483647.
        return cantidad > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) cantidad;
    }
        
}
