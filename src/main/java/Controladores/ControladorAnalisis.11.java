package Controladores;
import Herramientas.ExportadorPdfRedRelacionalVisual;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.EstadoCaminosRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Servicios.GeneradorFundamentoRedRelacionalXLSX;
import Servicios.ServicioBlindajeExportacionForense;
import Servicios.ServicioFundamentoRedRelacional;
import Servicios.ServicioHashForense;
import Servicios.ServicioTrazabilidadExportacionForense;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ControladorAnalisis {
    private final Component parent;
    private JLabel lblEstadoRedRelacionalVisual;
    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;
    private String estadoBaseRedRelacionalVisual = "";
    /**
     * Insertion order is kept and duplicates are ignored, so the size equals the number of
     * distinct locked entities.
     */
    private final LinkedHashSet<String> nodosBloqueadosRedRelacionalVisual = new LinkedHashSet<>();
    private double escalaEntidadesRedRelacionalVisual = 1.0d;
    private int varianteDistribucionRedRelacionalVisual = 0;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private UniversoDatosAnalisis ultimoUniversoDatos;

    private static final class ResultadoExportacionRedRelacionalXlsx {
        final File xlsx;
        final DocumentoFundamentoRedRelacional fundamento;
        final String sha256;
        final boolean registradaForense;

        ResultadoExportacionRedRelacionalXlsx(
                File xlsx,
                DocumentoFundamentoRedRelacional fundamento,
                String sha256,
                boolean registradaForense) {
            this.xlsx = xlsx;
            this.fundamento = fundamento;
            // A null hash becomes empty so the success message never prints "null".
            this.sha256 = sha256 != null ? sha256 : "";
            this.registradaForense = registradaForense;
        }
    }

    /**
     * Does nothing until a status label is attached. For example, a base "Red lista" with 3 locked
     * nodes shows "Red lista · 3 entidad(es) con posición bloqueada."
     */
    private void actualizarEstadoBloqueosRedRelacionalVisual() {
        if (lblEstadoRedRelacionalVisual == null) {
            return;
        }
        String estado = estadoBaseRedRelacionalVisual != null ? estadoBaseRedRelacionalVisual : "";
        if (!nodosBloqueadosRedRelacionalVisual.isEmpty()) {
            estado += " \u00b7 " + nodosBloqueadosRedRelacionalVisual.size() + " entidad(es) con posici\u00f3n bloqueada.";
        }
        aplicarEstadoRedRelacionalVisual(estado);
    }
    private void guardarPngRedRelacionalVisual(byte[] png) {
        // A null or empty image is ignored silently, before any dialog is shown.
        if (png == null || png.length == 0) {
            return;
        }
        if (!validarAlcanceCaminosParaExportar()) {
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Exportar RED de relaciones a PNG");
        chooser.setFileFilter(new FileNameExtensionFilter("Imagen PNG (*.png)", "png"));
        // The name uses minute precision, so two exports within the same minute propose the same
        // file and reach the overwrite prompt.
        String fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"));
        String idConjuntoRed = idConjuntoRedRelacionalActual();
        chooser.setSelectedFile(new File(
                "RED_RELACIONAL_" + idConjuntoRed + sufijoAlcanceArchivoRedRelacional() + "_" + fecha + ".png"));

        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File archivo = chooser.getSelectedFile();
        if (archivo == null) {
            return;
        }
        // The check ignores case with Locale.ROOT, so "red.PNG" is kept as it is while "red"
        // becomes "red.png" regardless of the default locale.
        if (!archivo.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
            archivo = new File(archivo.getParentFile(), archivo.getName() + ".png");
        }

        if (archivo.exists()) {
            int opcion = JOptionPane.showConfirmDialog(
                    parent,
                    "El archivo ya existe. \u00bfDesea reemplazarlo?",
                    "Exportar RED",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (opcion != JOptionPane.YES_OPTION) {
                return;
            }
        }

        ServicioBlindajeExportacionForense blindaje = new ServicioBlindajeExportacionForense();
        ServicioBlindajeExportacionForense.SesionSalida salidaForense = null;
        try {
            int nodos = clavesNodosVisiblesRedRelacionalVisual().size();
            // The forensic output is prepared before any bytes are written. If preparation itself
            // throws, salidaForense stays null and no failure is recorded against it.
            salidaForense = blindaje.prepararSalida(
                    "RED_RELACIONAL",
                    "PNG",
                    "ANALISIS_RELACIONES_RED",
                    archivo,
                    nodos,
                    "Producto=RED_RELACIONAL; criterio=RASTER_DOCUMENTAL_ESTADO_VISUAL; id_conjunto="
                    + idConjuntoRed + "; nodos=" + nodos + "; seleccion_resaltada="
                    + descripcionSeleccionResaltadaRedRelacional() + "; alcance="
                    + (estadoCaminosRedRelacionalActual().tieneCaminos()
                        ? (estadoCaminosRedRelacionalActual().isMostrarTodos() ? "TODOS_LOS_CAMINOS" : "CAMINO_ACTIVO")
                        : "RED_COMPLETA")
                    + "; disposicion_manual=CONSERVADA; escala_entidades="
                    + String.format(Locale.ROOT, "%.1f", escalaEntidadesRedRelacionalVisual)
                    + "; variante_distribucion=" + varianteDistribucionRedRelacionalVisual);
            try (FileOutputStream out = new FileOutputStream(archivo)) {
                out.write(png);
                out.flush();
            }
            // The second count is always zero for a PNG. Only the visible node count is reported.
            blindaje.confirmarSalida(salidaForense, archivo, nodos, 0,
                    "RED relacional PNG exportada correctamente.",
                    "La posici\u00f3n visual puede haber sido ajustada manualmente por el operador.");
            JOptionPane.showMessageDialog(parent, "RED exportada correctamente.\n" + archivo.getAbsolutePath(), "Exportar RED",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            if (salidaForense != null) {
                blindaje.fallarSalida(salidaForense, archivo,
                        "Fall\u00f3 la exportaci\u00f3n PNG de la RED relacional.",
                        "Producto=RED_RELACIONAL", e);
            }
            JOptionPane.showMessageDialog(parent, "No se pudo exportar la RED a PNG.\n" + e.getMessage(), "Exportar RED",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void exportarXlsxRedRelacionalActual() {
        // Either the historical or the unified result is enough to build the fundamento. Only when
        // both are missing is there nothing to export.
        if (ultimoResultadoUnificado == null && ultimoResultado == null) {
            JOptionPane.showMessageDialog(parent, "No existe una RED relacional calculada para exportar.",
                    "Exportar RED", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (!validarAlcanceCaminosParaExportar()) {
            return;
        }

        final JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Exportar fundamentos de la RED de relaciones a XLSX");
        chooser.setFileFilter(new FileNameExtensionFilter("Libro Excel (*.xlsx)", "xlsx"));
        final String fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"));
        final String idConjuntoRed = idConjuntoRedRelacionalActual();
        chooser.setSelectedFile(new File("RED_RELACIONAL_" + idConjuntoRed
                + sufijoAlcanceArchivoRedRelacional() + "_" + fecha + ".xlsx"));

        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File archivo = chooser.getSelectedFile();
        if (archivo == null) {
            return;
        }
        if (!archivo.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            archivo = new File(archivo.getParentFile(), archivo.getName() + ".xlsx");
        }

        if (archivo.exists()) {
            int opcion = JOptionPane.showConfirmDialog(
                    parent,
                    "El archivo ya existe. \u00bfDesea reemplazarlo?",
                    "Exportar RED",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (opcion != JOptionPane.YES_OPTION) {
                return;
            }
        }

        final File destino = archivo.getAbsoluteFile();
        // Every field the worker needs is copied here on the Swing thread, so later changes to the
        // analysis or the view cannot alter a build already running in the background.
        final UniversoDatosAnalisis universoSnapshot = ultimoUniversoDatos;
        final ResultadoAnalisisBase resultadoHistoricoSnapshot = ultimoResultado;
        final ResultadoAnalisisUnificado resultadoUnificadoSnapshot = ultimoResultadoUnificado;
        final RedRelacionalIntegradaVisual redHistoricaSnapshot = redVisibleRelacionalVisual;
        final ConfiguracionRedRelacionalVisual configuracionSnapshot = configuracionRedVisualActual();
        final ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto = construirContextoDocumentoPdfRedRelacional();
        final EstadoCaminosRedRelacionalVisual estadoCaminosSnapshot = estadoCaminosRedRelacionalActual();
        SwingWorker<ResultadoExportacionRedRelacionalXlsx, Void> tarea =
                new SwingWorker<ResultadoExportacionRedRelacionalXlsx, Void>() {
                    @Override
                    protected ResultadoExportacionRedRelacionalXlsx doInBackground() throws Exception {
                        ServicioFundamentoRedRelacional servicioFundamento = new ServicioFundamentoRedRelacional();
                        DocumentoFundamentoRedRelacional fundamento = construirFundamentoDocumentoPdfRedRelacional(
                                servicioFundamento, contexto, universoSnapshot, resultadoHistoricoSnapshot,
                                resultadoUnificadoSnapshot, redHistoricaSnapshot, configuracionSnapshot);
                        // Without paths the whole relational network is exported. With paths it is
                        // cut to the active path, or to all paths when all are shown.
                        if (estadoCaminosSnapshot != null && estadoCaminosSnapshot.tieneCaminos()) {
                            fundamento = servicioFundamento.limitarACaminos(fundamento,
                                    estadoCaminosSnapshot, estadoCaminosSnapshot.isMostrarTodos());
                        }
                        // Counted after path limiting, so the registered record count matches the
                        // restricted scope that is exported.
                        final int registrosAsociados = cantidadRegistrosAsociadosRed(fundamento, contexto);
                        final ServicioTrazabilidadExportacionForense trazabilidad =
                                new ServicioTrazabilidadExportacionForense();
                        PreparacionExportacionForense preparacion = null;
                        Path temporal = null;
                        Path respaldo = null;
                        boolean publicado = false;
                        boolean registrada = false;
                        try {
                            String detalleInicial = construirDetalleForensePdfRedRelacional(contexto, fundamento, "XLSX");
                            preparacion = trazabilidad.prepararExportacion(
                                    "RED_RELACIONAL", "XLSX", "ANALISIS_RELACIONES_RED", destino,
                                    registrosAsociados, null, detalleInicial);

                            File carpeta = destino.getParentFile();
                            if (carpeta != null) {
                                Files.createDirectories(carpeta.toPath());
                            }
                            // The temporary file goes in the destination folder, or the working
                            // directory when there is no parent, so the later move never leaves
                            // that folder and the destination is only replaced by a finished
                            // workbook.
                            Path carpetaTemporal = carpeta == null
                                    ? new File(".").getAbsoluteFile().toPath()
                                    : carpeta.toPath();
                            temporal = Files.createTempFile(
                                    carpetaTemporal,
                                    ".beldelor-red-xlsx-",
                                    ".xlsx.tmp");
                            new GeneradorFundamentoRedRelacionalXLSX()
                                    .generar(temporal, fundamento, "", contexto);
                            // The hash is taken from the temporary file before it is moved, so the
                            // reported SHA-256 is of the exact bytes that are then published under
                            // the destination name.
                            String sha256 = new ServicioHashForense().calcularSha256Archivo(temporal.toFile());
                            fundamento.asociarXlsx(destino.getName(), sha256, Files.size(temporal));
                            // An existing destination is moved aside first so that any later
                            // failure, including one after publishing, can put the previous file
                            // back.
                            if (destino.exists()) {
                                respaldo = crearRespaldoTemporalRed(carpetaTemporal,
                                        ".beldelor-red-xlsx-anterior-", destino.toPath());
                            }
                            moverArchivoRedPdf(temporal, destino.toPath());
                            // Cleared once moved so the finally block does not delete the
                            // published workbook.
                            temporal = null;
                            // From here on a failure must remove the published file, because it
                            // would otherwise stand without a matching forensic record.
                            publicado = true;

                            boolean sesionForenseActiva = preparacion != null && preparacion.isActiva();
                            if (sesionForenseActiva) {
                                RegistroExportacionForense registro = trazabilidad.registrarResultado(preparacion,
                                        resultadoForenseRed(destino, registrosAsociados,
                                                "Fundamentos de la red relacional XLSX generados correctamente.",
                                                construirDetalleForensePdfRedRelacional(contexto, fundamento, "XLSX")));
                                // A record without positive export and operation ids counts as a
                                // failure, which triggers rollback of the published file and
                                // restores the backup.
                                if (registro == null || registro.getIdExportacion() <= 0L
                                        || registro.getIdOperacion() <= 0L) {
                                    throw new IllegalStateException("La salida fue generada, pero su trazabilidad forense qued\u00f3 incompleta.");
                                }
                                registrada = true;
                            }
                            borrarSilenciosoRed(respaldo);
                            respaldo = null;
                            // The flag is true only when a session was active, and reaching this
                            // line with one active means registration passed the id check above.
                            return new ResultadoExportacionRedRelacionalXlsx(
                                    destino, fundamento, sha256, sesionForenseActiva);
                        } catch (Exception ex) {
                            // A failure is recorded only for an active session that has not
                            // already recorded success. Errors while recording are swallowed so
                            // the original exception is the one rethrown.
                            if (preparacion != null && preparacion.isActiva() && !registrada) {
                                try {
                                    trazabilidad.registrarFallo(preparacion,
                                            "Fall\u00f3 la exportaci\u00f3n XLSX de la red relacional.",
                                            construirDetalleForensePdfRedRelacional(contexto, fundamento, "XLSX"));
                                } catch (Exception ignorado) {
                                }
                            }
                            if (publicado) {
                                borrarSilenciosoRed(destino.toPath());
                            }
                            // Cleared after restoring so the finally block does not delete the
                            // restored backup.
                            restaurarRespaldoRed(respaldo, destino.toPath());
                            respaldo = null;
                            throw ex;
                        } finally {
                            borrarSilenciosoRed(temporal);
                            borrarSilenciosoRed(respaldo);
                        }
                    }

                    @Override
                    protected void done() {
                        try {
                            ResultadoExportacionRedRelacionalXlsx resultado = get();
                            StringBuilder mensaje = new StringBuilder();
                            mensaje.append("Fundamentos de la RED exportados correctamente a XLSX.\n")
                                    .append(resultado.xlsx.getAbsolutePath())
                                    .append("\nSHA-256: ").append(resultado.sha256);
                            if (!resultado.fundamento.isReferenciasCompletas()) {
                                mensaje.append("\n\nAdvertencia: al menos un criterio de la RED no pudo reconstruirse exhaustivamente desde su definici\u00f3n anal\u00edtica. El libro lo identifica y no presenta esa muestra como universo probatorio completo.");
                            }
                            if (resultado.registradaForense) {
                                mensaje.append("\n\nLa salida qued\u00f3 registrada en la sesi\u00f3n forense activa.");
                            }
                            JOptionPane.showMessageDialog(parent, mensaje.toString(), "Exportar RED",
                                    JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex) {
                            // get() wraps failures from doInBackground in an ExecutionException,
                            // so the cause holds the real message. A null or blank message falls
                            // back to the exception class name.
                            Throwable causa = ex.getCause() != null ? ex.getCause() : ex;
                            String mensaje = causa.getMessage();
                            if (mensaje == null || mensaje.trim().isEmpty()) {
                                mensaje = causa.getClass().getSimpleName();
                            }
                            JOptionPane.showMessageDialog(parent, "No se pudo exportar la RED a XLSX.\n" + mensaje,
                                    "Exportar RED", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
        tarea.execute();
    }
}
