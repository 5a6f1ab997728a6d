/*
 * Turns the visible representations of a map panel into exported files and audit records. Each
 * public entry point first uses the calling Swing thread to pick a map, the outputs and the
 * destination files. It then hands the work to a SwingWorker, which resolves the representations
 * against SQLite through temporary tables, builds a DocumentoDetalleRepresentacionesMapa, writes
 * XLSX, PDF, TXT and, for the integrated capture, PNG files, and hashes each one.
 * MonitorExportacionCentral is the shared state: it refuses a second export, shows progress and
 * holds the cancellation flag that verificarCancelacion polls. The XLSX is written first so the
 * document can carry its name, hash and size.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Controladores.DialogoCapturaExportacionMapa;
import Controladores.DialogoExportarDetalleRepresentacionesMapa;

import DAO.AuditoriaDAO;

import Modelo.DocumentoDetalleRepresentacionesMapa;
import Modelo.RegistroAuditoria;
import Modelo.RegistroCapturaMapa;
import Modelo.SesionModoForense;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ObjetivoCapturaMapa;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Servicio de orquestación de salidas cartográficas del Módulo Mapa.
 *
 * <p>Con el snapshot devuelto por {@link Vista_Previa.map.MapaPreviewPanel} resuelve evento u origen,
 * y registro, contra la Base de Datos.
 */
public final class ServicioExportacionDetalleRepresentacionesMapa {

    /**
     * Timestamp pattern placed at the end of suggested base names, so a name ends in
     * "_yyyyMMdd_HHmmss". Two exports of the same map started in different seconds therefore
     * propose different file names.
     */
    private static final DateTimeFormatter FORMATO_ARCHIVO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Day-first pattern for the emission timestamp stored inside the document. Audit records use a
     * separate year-first pattern that is built inside registrarAuditoria.
     */
    private static final DateTimeFormatter FORMATO_EMISION = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * The DAO and both generators belong to this service instance and are called from the worker
     * threads. Audit rows go through auditoriaDAO only after the final files have been moved into
     * place and hashed.
     */
    private final AuditoriaDAO auditoriaDAO = new AuditoriaDAO();
    private final GeneradorDetalleRepresentacionesMapaPDF generadorPdf = new GeneradorDetalleRepresentacionesMapaPDF();
    private final GeneradorDetalleRepresentacionesMapaXLSX generadorXlsx = new GeneradorDetalleRepresentacionesMapaXLSX();

    /**
     * Integrated capture and export: the dialog chooses the map, the output set and the capture
     * options. The worker then prepares the capture through ServicioCapturaMapa and writes any mix
     * of PNG, PDF, TXT and XLSX that shares one base name.
     */
    public void solicitarCapturaExportacion(Component padre,
            List<ObjetivoCapturaMapa> objetivos, String momento, String modoTemporal,
            String rangoActivo, SesionModoForense sesionForense,
            ServicioCapturaMapa servicioCaptura) {
        // MonitorExportacionCentral is the single gate shared with solicitarExportacion, so a
        // second request is refused here before any dialog opens or any monitor state changes.
        if (MonitorExportacionCentral.hayExportacionActiva()) {
            JOptionPane.showMessageDialog(padre,
                    "Ya existe una exportación en curso.\n\nEspere a que finalice o cancele la operación actual.",
                    "BELDELOR - Exportación en curso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (objetivos == null || objetivos.isEmpty()) {
            JOptionPane.showMessageDialog(padre, "No hay mapas disponibles para capturar o exportar.",
                    "BELDELOR - Capturar / exportar mapa", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The dialog needs a Window owner, so a plain component is replaced by its enclosing
        // window. That window may be null when the component is not yet displayed.
        Window owner = padre instanceof Window ? (Window) padre : SwingUtilities.getWindowAncestor(padre);
        DialogoCapturaExportacionMapa.Resultado seleccion =
                DialogoCapturaExportacionMapa.mostrar(owner, objetivos);
        // A null result or a missing map or output means the dialog was dismissed, and the method
        // returns before the monitor is started.
        if (seleccion == null || seleccion.getObjetivo() == null || seleccion.getSalida() == null) {
            return;
        }

        // Destinations are chosen on the calling thread before MonitorExportacionCentral.iniciar.
        // Cancelling the file chooser or declining to overwrite existing files therefore leaves no
        // export marked as active.
        DestinosIntegrados destinos = seleccionarDestinosIntegrados(padre, seleccion);
        if (destinos == null) {
            return;
        }

        // A caller may pass no capture service, in which case a fresh ServicioCapturaMapa is used.
        // The estimate is clamped to at least 1, so a map with 0 visible representations still
        // starts the monitor with a total of 1.
        final ServicioCapturaMapa captura = servicioCaptura == null ? new ServicioCapturaMapa() : servicioCaptura;
        int estimado = Math.max(1, seleccion.getObjetivo().getMapaPanel()
                .obtenerRepresentacionesVisiblesCaptura().size());
        // The monitor must be started before worker.execute(), because every progress update and
        // every cancellation check inside the worker reads this shared monitor state.
        MonitorExportacionCentral.iniciar(seleccion.getSalida().toString(), estimado,
                "Preparando vista cartográfica...", destinos.descripcionDestino());
        SwingWorker<ResultadoSalidaIntegrada, Void> worker = new SwingWorker<ResultadoSalidaIntegrada, Void>() {
            @Override
            protected ResultadoSalidaIntegrada doInBackground() throws Exception {
                // Cancellation is polled between the expensive steps. A requested cancel surfaces
                // as ExportacionCanceladaException, which done() reports as a cancellation and not
                // as a failure.
                verificarCancelacion();
                // The preparation object supplies both the representation snapshot used for the
                // document and the rendered map image embedded in the PDF and saved as PNG.
                ServicioCapturaMapa.PreparacionCapturaIntegrada preparacion =
                        captura.prepararCapturaIntegrada(seleccion.getObjetivo(), seleccion.getModalidad(),
                                seleccion.getEncuadre(), seleccion.getZoom(), seleccion.isResaltarEvento(),
                                momento, modoTemporal, rangoActivo);
                verificarCancelacion();
                List<MapaPreviewPanel.RepresentacionVisibleCaptura> snapshot = preparacion.getRepresentaciones();
                MonitorExportacionCentral.actualizarPorcentaje(28, snapshot.size(), snapshot.size(),
                        "Vista preparada.", destinos.descripcionDestino());
                DocumentoDetalleRepresentacionesMapa documento = null;
                // A map with no base type is recorded as "--", the same placeholder valor() uses
                // for blank header fields in the TXT output.
                String mapaBase = seleccion.getObjetivo().getMapaPanel().getTipoMapaBase() == null
                        ? "--" : seleccion.getObjetivo().getMapaPanel().getTipoMapaBase().getDescripcion();
                String capas = construirDescripcionCapas(seleccion.getObjetivo().getMapaPanel());
                boolean heatmap = seleccion.getObjetivo().getMapaPanel().isMostrarMapaCalor();
                boolean coberturas = seleccion.getObjetivo().getMapaPanel().isMostrarCoberturas();
                boolean antenas = seleccion.getObjetivo().getMapaPanel().isMostrarAntenas();
                // The document is built only when a PDF or TXT is requested, because those outputs
                // render it. For a PNG-only output documento stays null, and the audit step
                // further down is skipped.
                if (seleccion.getSalida().incluyePdf() || seleccion.getSalida().incluyeTxt()) {
                    // Here database lookup progress is mapped onto the 30–55 percent band, between
                    // the 28 reported after preparation and the 58 reported before file
                    // generation.
                    documento = construirDocumento(seleccion.getObjetivo(), snapshot,
                            mapaBase, capas, momento, modoTemporal, rangoActivo,
                            heatmap, coberturas, antenas, preparacion.getImagenMapa(), 30, 55);
                }

                verificarCancelacion();
                MonitorExportacionCentral.actualizarPorcentaje(58, snapshot.size(), snapshot.size(),
                        "Generando archivos...", destinos.descripcionDestino());
                List<ArchivoGenerado> archivos = new ArrayList<ArchivoGenerado>();
                // Each output is first written to a temporary sibling in the destination's folder.
                // Only after every requested output has been generated are the temporaries moved
                // over the final names.
                File temporalPdf = destinos.pdf == null ? null : crearTemporal(destinos.pdf);
                File temporalTxt = destinos.txt == null ? null : crearTemporal(destinos.txt);
                File temporalXlsx = destinos.xlsx == null ? null : crearTemporal(destinos.xlsx);

                try {
                    // XLSX goes first because conDetalleXlsx stores its name, SHA-256 and size in
                    // the document that the PDF and TXT then render. The bytes are not changed by
                    // the move, so the hash taken from the temporary file matches the final file.
                    if (destinos.xlsx != null) {
                        verificarCancelacion();
                        MonitorExportacionCentral.actualizarPorcentaje(62, snapshot.size(), snapshot.size(),
                                "Generando XLSX con el detalle completo...", destinos.xlsx.getAbsolutePath());
                        // The XLSX generator receives the PDF's file name, or an empty string when
                        // no PDF was requested.
                        generadorXlsx.generar(temporalXlsx.toPath(), documento,
                                destinos.pdf == null ? "" : destinos.pdf.getName());
                        String hashXlsx = calcularSha256(temporalXlsx);
                        documento = documento.conDetalleXlsx(destinos.xlsx.getName(), hashXlsx, temporalXlsx.length());
                    }
                    if (destinos.pdf != null) {
                        verificarCancelacion();
                        // The percentages shift upward when an XLSX was generated first, keeping
                        // the progress bar rising across the combinations of outputs.
                        MonitorExportacionCentral.actualizarPorcentaje(destinos.xlsx == null ? 66 : 72, snapshot.size(), snapshot.size(),
                                "Generando PDF...", destinos.pdf.getAbsolutePath());
                        generadorPdf.generar(temporalPdf.toPath(), documento);
                    }
                    if (destinos.txt != null) {
                        verificarCancelacion();
                        MonitorExportacionCentral.actualizarPorcentaje(destinos.xlsx == null ? 74 : 78, snapshot.size(), snapshot.size(),
                                "Generando TXT complementario...", destinos.txt.getAbsolutePath());
                        generarTxt(temporalTxt.toPath(), documento);
                    }
                    // The PNG is written straight to its destination by the capture service, with
                    // no temporary file. If a later step fails, the PNG may already exist on disk.
                    if (destinos.png != null) {
                        verificarCancelacion();
                        MonitorExportacionCentral.actualizarPorcentaje(destinos.xlsx == null ? 82 : 84, snapshot.size(), snapshot.size(),
                                "Guardando captura PNG...", destinos.png.getAbsolutePath());
                        RegistroCapturaMapa registro = captura.guardarCapturaIntegrada(destinos.png, preparacion,
                                momento, modoTemporal, rangoActivo, sesionForense);
                        // The capture service's record supplies the PNG hash. When it returns
                        // null, the hash is computed from the saved file.
                        String hash = registro == null ? calcularSha256(destinos.png) : registro.getSha256();
                        archivos.add(new ArchivoGenerado(destinos.png, hash));
                    }
                    // This is the last cancellation check before files are moved. After it, the
                    // XLSX, PDF and TXT moves run without checking again, so a cancel request
                    // cannot leave the outputs half moved.
                    verificarCancelacion();
                    if (destinos.xlsx != null) {
                        // After a successful move the temporary reference is set to null, so the
                        // finally block below does not try to delete a file that now lives under
                        // its final name.
                        moverSeguro(temporalXlsx, destinos.xlsx);
                        temporalXlsx = null;
                        archivos.add(new ArchivoGenerado(destinos.xlsx, calcularSha256(destinos.xlsx)));
                    }
                    if (destinos.pdf != null) {
                        moverSeguro(temporalPdf, destinos.pdf);
                        temporalPdf = null;
                        archivos.add(new ArchivoGenerado(destinos.pdf, calcularSha256(destinos.pdf)));
                    }
                    if (destinos.txt != null) {
                        moverSeguro(temporalTxt, destinos.txt);
                        temporalTxt = null;
                        archivos.add(new ArchivoGenerado(destinos.txt, calcularSha256(destinos.txt)));
                    }
                } finally {
                    // Deletes whatever temporary files remain after a failure or cancellation.
                    // Temporaries that were moved are already null, and borrar ignores null
                    // references.
                    borrar(temporalPdf);
                    borrar(temporalTxt);
                    borrar(temporalXlsx);
                }

                verificarCancelacion();
                MonitorExportacionCentral.actualizarPorcentaje(95, snapshot.size(), snapshot.size(),
                        "Registrando salida...", destinos.descripcionDestino());
                // An audit row is written only when a document exists, which excludes PNG-only
                // exports, and when at least one file was produced.
                if (documento != null && !archivos.isEmpty()) {
                    registrarAuditoria(documento, archivos, sesionForense);
                }
                return new ResultadoSalidaIntegrada(snapshot.size(), archivos);
            }

            @Override
            protected void done() {
                // done() runs on the Swing thread. get() either returns the result or rethrows the
                // worker's failure wrapped in ExecutionException.
                try {
                    ResultadoSalidaIntegrada resultado = get();
                    MonitorExportacionCentral.completar("Salida cartográfica generada: " + resultado.archivos.size() + " archivo(s).");
                    mostrarExitoIntegrado(padre, resultado);
                } catch (CancellationException ex) {
                    MonitorExportacionCentral.cancelarCompletado("Exportación cartográfica cancelada.");
                } catch (Exception ex) {
                    // The cause of an ExecutionException is unwrapped so that cancellation raised
                    // inside doInBackground is recognised and the user sees the real error
                    // message.
                    Throwable causa = ex instanceof ExecutionException && ex.getCause() != null
                            ? ex.getCause() : ex;
                    if (causa instanceof ExportacionCanceladaException) {
                        MonitorExportacionCentral.cancelarCompletado("Exportación cartográfica cancelada.");
                    } else {
                        MonitorExportacionCentral.fallar("No se pudo generar la salida cartográfica.");
                        JOptionPane.showMessageDialog(padre,
                                "No se pudo generar la salida del mapa.\n\nDetalle: "
                                        + safe(causa.getMessage()),
                                "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        worker.execute();
    }

    /**
     * Solicita exportación y la ejecuta fuera del EDT. El documento se completa antes de crear
     * archivos finales y cualquier fallo elimina archivos temporales.
     */
    public void solicitarExportacion(Component padre,
            List<ObjetivoCapturaMapa> objetivos,
            String momento,
            String modoTemporal,
            String rangoActivo,
            SesionModoForense sesionForense) {

        if (MonitorExportacionCentral.hayExportacionActiva()) {
            JOptionPane.showMessageDialog(padre,
                    "Ya existe una exportación en curso.\n\nEspere a que finalice o cancele la operación actual.",
                    "BELDELOR - Exportación en curso",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (objetivos == null || objetivos.isEmpty()) {
            JOptionPane.showMessageDialog(padre,
                    "No hay mapas disponibles para exportar.",
                    "BELDELOR - Detalle de representaciones",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        Window owner = padre instanceof Window ? (Window) padre : SwingUtilities.getWindowAncestor(padre);
        DialogoExportarDetalleRepresentacionesMapa.Resultado seleccion =
                DialogoExportarDetalleRepresentacionesMapa.mostrar(owner, objetivos);
        if (seleccion == null || seleccion.getObjetivo() == null || seleccion.getFormato() == null) {
            return;
        }

        final ObjetivoCapturaMapa objetivo = seleccion.getObjetivo();
        final DialogoExportarDetalleRepresentacionesMapa.Formato formato = seleccion.getFormato();
        // The snapshot is taken on the calling thread before the worker starts. The worker only
        // reads this list, so later changes to the panel do not alter the exported set.
        final List<MapaPreviewPanel.RepresentacionVisibleCaptura> snapshot =
                objetivo.getMapaPanel().obtenerRepresentacionesVisiblesCaptura();
        // An empty view ends the request before the file chooser opens. No empty document is ever
        // written.
        if (snapshot.isEmpty()) {
            JOptionPane.showMessageDialog(padre,
                    "La vista seleccionada no contiene representaciones visibles.",
                    "BELDELOR - Detalle de representaciones",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        final Destinos destinos = seleccionarDestinos(padre, objetivo, formato);
        if (destinos == null) {
            return;
        }

        final String mapaBase = objetivo.getMapaPanel().getTipoMapaBase() == null
                ? "--" : objetivo.getMapaPanel().getTipoMapaBase().getDescripcion();
        final String capas = construirDescripcionCapas(objetivo.getMapaPanel());
        final boolean heatmap = objetivo.getMapaPanel().isMostrarMapaCalor();
        final boolean coberturas = objetivo.getMapaPanel().isMostrarCoberturas();
        final boolean antenas = objetivo.getMapaPanel().isMostrarAntenas();

        // The map image is rendered before the worker starts, through capturarImagenMapa, which
        // runs the painting on the Swing thread. A TXT-only export skips the capture, and its
        // document later receives an empty PNG byte array.
        final BufferedImage imagenMapa;
        try {
            imagenMapa = formato == DialogoExportarDetalleRepresentacionesMapa.Formato.TXT
                    ? null : capturarImagenMapa(objetivo.getMapaPanel());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(padre,
                    "No se pudo preparar la imagen del mapa para el PDF.\n\nDetalle: " + safe(ex.getMessage()),
                    "BELDELOR - Detalle de representaciones",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Here the monitor total is the exact snapshot size, which is non-zero because of the
        // check above.
        MonitorExportacionCentral.iniciar(formato.toString(), snapshot.size(),
                "Preparando detalle cartográfico...", destinos.descripcionDestino());
        SwingWorker<ResultadoExportacion, Void> worker = new SwingWorker<ResultadoExportacion, Void>() {
            @Override
            protected ResultadoExportacion doInBackground() throws Exception {
                // The try block exists only to translate the PDF generator's own cancellation
                // exception, so that done() can treat it as a user cancellation.
                try {
                    // Uses the overload whose progress band is 0–50 percent, leaving 55–96 for
                    // file generation and registration.
                    DocumentoDetalleRepresentacionesMapa documento = construirDocumento(objetivo, snapshot,
                            mapaBase, capas, momento, modoTemporal, rangoActivo,
                            heatmap, coberturas, antenas, imagenMapa);
                    verificarCancelacion();
                    MonitorExportacionCentral.actualizarPorcentaje(55, documento.getCantidadTotal(), documento.getCantidadTotal(),
                            "Preparando archivos...", destinos.descripcionDestino());
                    List<ArchivoGenerado> archivos = new ArrayList<ArchivoGenerado>();
                    File temporalPdf = destinos.pdf == null ? null : crearTemporal(destinos.pdf);
                    File temporalTxt = destinos.txt == null ? null : crearTemporal(destinos.txt);
                    File temporalXlsx = destinos.xlsx == null ? null : crearTemporal(destinos.xlsx);
                    try {
                        if (destinos.xlsx != null) {
                            verificarCancelacion();
                            MonitorExportacionCentral.actualizarPorcentaje(60, documento.getCantidadTotal(), documento.getCantidadTotal(),
                                    "Generando XLSX asociado por volumen...", destinos.xlsx.getAbsolutePath());
                            generadorXlsx.generar(temporalXlsx.toPath(), documento,
                                    destinos.pdf == null ? "" : destinos.pdf.getName());
                            String hashXlsx = calcularSha256(temporalXlsx);
                            documento = documento.conDetalleXlsx(destinos.xlsx.getName(), hashXlsx, temporalXlsx.length());
                        }
                        if (destinos.pdf != null) {
                            verificarCancelacion();
                            // The PDF step is reported at 62 when a TXT follows and at 70 when it
                            // does not.
                            MonitorExportacionCentral.actualizarPorcentaje(destinos.txt == null ? 70 : 62, documento.getCantidadTotal(), documento.getCantidadTotal(),
                                    "Generando PDF...", destinos.pdf.getAbsolutePath());
                            generadorPdf.generar(temporalPdf.toPath(), documento);
                        }
                        if (destinos.txt != null) {
                            verificarCancelacion();
                            MonitorExportacionCentral.actualizarPorcentaje(82, documento.getCantidadTotal(), documento.getCantidadTotal(),
                                    "Generando TXT...", destinos.txt.getAbsolutePath());
                            generarTxt(temporalTxt.toPath(), documento);
                        }
                        // This is the last cancellation check before the temporary files are
                        // moved. Once it passes, all requested outputs are moved and hashed
                        // together.
                        verificarCancelacion();
                        MonitorExportacionCentral.actualizarPorcentaje(91, documento.getCantidadTotal(), documento.getCantidadTotal(),
                                "Finalizando archivos...", destinos.descripcionDestino());
                        // The files are moved in XLSX, PDF, TXT order, and each moved file is
                        // re-hashed from its final path for the success message and the audit row.
                        if (destinos.xlsx != null) {
                            moverSeguro(temporalXlsx, destinos.xlsx);
                            temporalXlsx = null;
                            archivos.add(new ArchivoGenerado(destinos.xlsx, calcularSha256(destinos.xlsx)));
                        }
                        if (destinos.pdf != null) {
                            moverSeguro(temporalPdf, destinos.pdf);
                            temporalPdf = null;
                            archivos.add(new ArchivoGenerado(destinos.pdf, calcularSha256(destinos.pdf)));
                        }
                        if (destinos.txt != null) {
                            moverSeguro(temporalTxt, destinos.txt);
                            temporalTxt = null;
                            archivos.add(new ArchivoGenerado(destinos.txt, calcularSha256(destinos.txt)));
                        }
                    } finally {
                        borrar(temporalPdf);
                        borrar(temporalTxt);
                        borrar(temporalXlsx);
                    }
                    verificarCancelacion();
                    MonitorExportacionCentral.actualizarPorcentaje(96, documento.getCantidadTotal(), documento.getCantidadTotal(),
                            "Registrando salida...", destinos.descripcionDestino());
                    // On this path a document always exists and the archivos list is non-empty, so
                    // the guard inside registrarAuditoria always passes.
                    registrarAuditoria(documento, archivos, sesionForense);
                    return new ResultadoExportacion(documento, archivos);
                } catch (GeneradorDetalleRepresentacionesMapaPDF.ExportacionCanceladaException ex) {
                    throw new ExportacionCanceladaException();
                }
            }

            @Override
            protected void done() {
                try {
                    // The result carries the document, so the success dialog can show its total
                    // representation count.
                    ResultadoExportacion resultado = get();
                    MonitorExportacionCentral.completar("Detalle cartográfico generado: "
                            + resultado.archivos.size() + " archivo(s).");
                    mostrarExito(padre, resultado);
                } catch (CancellationException ex) {
                    MonitorExportacionCentral.cancelarCompletado("Exportación de detalle cancelada.");
                } catch (Exception ex) {
                    Throwable causa = ex instanceof ExecutionException && ex.getCause() != null
                            ? ex.getCause() : ex;
                    // A cancellation that started in the worker reaches this branch wrapped in
                    // ExecutionException and is reported through cancelarCompletado, without an
                    // error dialog.
                    if (causa instanceof ExportacionCanceladaException) {
                        MonitorExportacionCentral.cancelarCompletado("Exportación de detalle cancelada.");
                    } else {
                        MonitorExportacionCentral.fallar("No se pudo generar el detalle cartográfico.");
                        JOptionPane.showMessageDialog(padre,
                                "No se pudo exportar el detalle de representaciones.\n\nDetalle: "
                                        + safe(causa.getMessage()),
                                "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        worker.execute();
    }

    /**
     * Convenience overload that maps database lookup progress onto the 0–50 percent band used by
     * solicitarExportacion.
     */
    private DocumentoDetalleRepresentacionesMapa construirDocumento(ObjetivoCapturaMapa objetivo,
                                                                   List<MapaPreviewPanel.RepresentacionVisibleCaptura> snapshot,
                                                                   String mapaBase,
                                                                   String capas,
                                                                   String momento,
                                                                   String modoTemporal,
                                                                   String rangoActivo,
                                                                   boolean heatmap,
                                                                   boolean coberturas,
                                                                   boolean antenas,
                                                                   BufferedImage imagenMapa) throws Exception {
        return construirDocumento(objetivo, snapshot, mapaBase, capas, momento, modoTemporal,
                rangoActivo, heatmap, coberturas, antenas, imagenMapa, 0, 50);
    }

    /**
     * Builds the document in two phases. First it bulk-loads the details for every referenced id
     * over one connection. Then it walks the snapshot in order, creating one row per non-null
     * entry from the preloaded maps. The snapshot's order becomes the row order. Rows whose detail
     * was not found still appear, using the text of the representation.
     */
    private DocumentoDetalleRepresentacionesMapa construirDocumento(ObjetivoCapturaMapa objetivo,
                                                                   List<MapaPreviewPanel.RepresentacionVisibleCaptura> snapshot,
                                                                   String mapaBase,
                                                                   String capas,
                                                                   String momento,
                                                                   String modoTemporal,
                                                                   String rangoActivo,
                                                                   boolean heatmap,
                                                                   boolean coberturas,
                                                                   boolean antenas,
                                                                   BufferedImage imagenMapa,
                                                                   int progresoBase,
                                                                   int progresoTope) throws Exception {
        verificarCancelacion();
        // LinkedHashMap keeps the database return order. The rows themselves are built in snapshot
        // order, so these maps serve only for lookup.
        Map<Integer, GeneralDetalle> general = new LinkedHashMap<Integer, GeneralDetalle>();
        Map<String, OtraDetalle> otras = new LinkedHashMap<String, OtraDetalle>();
        Map<String, OtraAgrupadaDetalle> gruposOtras =
                new LinkedHashMap<String, OtraAgrupadaDetalle>();
        Map<Long, FuenteDetalle> fuentes = new LinkedHashMap<Long, FuenteDetalle>();
        // All temporary tables live in this single connection, and the order matters:
        // cargarOtrasAgrupadas joins temp_detalle_mapa_fuentes, which cargarFuentes creates and
        // fills. Swapping these two calls would break the grouped query.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            cargarGeneral(con, snapshot, general);
            verificarCancelacion();
            cargarFuentes(con, snapshot, fuentes);
            verificarCancelacion();
            cargarOtras(con, snapshot, otras);
            verificarCancelacion();
            cargarOtrasAgrupadas(con, snapshot, gruposOtras,
                    modoTemporal, rangoActivo);
        }

        List<DocumentoDetalleRepresentacionesMapa.Fila> filas =
                new ArrayList<DocumentoDetalleRepresentacionesMapa.Fila>(snapshot.size());
        // The index is increased before the null check, so a null entry consumes a number. Row
        // indices therefore keep the representation's position in the snapshot, and the sequence
        // can have gaps.
        int indice = 0;
        for (MapaPreviewPanel.RepresentacionVisibleCaptura visible : snapshot) {
            verificarCancelacion();
            indice++;
            if (visible == null) {
                continue;
            }
            DocumentoDetalleRepresentacionesMapa.Fila fila;
            // The origin comparison ignores case. Any other origin, or a null one, is treated as a
            // GENERAL representation keyed by event id.
            if ("OTRAS FUENTES".equalsIgnoreCase(visible.getOrigen())) {
                // The individual record is looked up by "fuente:registro". A representation
                // without both ids receives no individual detail and relies on its group or on its
                // visible description.
                OtraDetalle detalle = visible.getIdFuente() == null || visible.getIdRegistro() == null
                        ? null : otras.get(claveOtra(visible.getIdFuente(), visible.getIdRegistro()));
                FuenteDetalle fuente = visible.getIdFuente() == null
                        ? null : fuentes.get(visible.getIdFuente());
                // Grouped details are keyed by the representation's internal id, the same key
                // cargarOtrasAgrupadas writes into gruposOtras.
                OtraAgrupadaDetalle grupo = gruposOtras.get(visible.getIdInterno());
                // When the internal id does parse as a group but no database group matched it, a
                // placeholder group is created. The row then states that no verifiable link was
                // found, instead of looking like a plain record.
                if (grupo == null && decodificarGrupoOtras(visible.getIdInterno()) != null) {
                    grupo = new OtraAgrupadaDetalle();
                    grupo.tiposTrafico = "GRUPO SIN VÍNCULO DOCUMENTAL VERIFICABLE";
                }
                fila = construirFilaOtra(indice, visible, detalle, fuente, grupo);
            } else {
                GeneralDetalle detalle = visible.getIdEvento() == null
                        ? null : general.get(visible.getIdEvento());
                fila = construirFilaGeneral(indice, visible, detalle);
            }
            filas.add(fila);
            // Progress is reported every 250 rows and on the last one. For base 30, tope 55 and
            // 1000 rows, row 250 gives 30 + round(250·25/1000) = 36 and row 1000 gives 55. The
            // clamps keep the base within 0–100 and the top at or above the base.
            if (indice == snapshot.size() || indice % 250 == 0) {
                int base = Math.max(0, Math.min(100, progresoBase));
                int tope = Math.max(base, Math.min(100, progresoTope));
                int porcentaje = Math.min(tope, base + (int) Math.round(
                        (double) (indice * (tope - base)) / Math.max(1, snapshot.size())));
                MonitorExportacionCentral.actualizarPorcentaje(porcentaje, indice,
                        snapshot.size(), "Recuperando detalle desde Base de Datos...",
                        "Representación " + indice + " de " + snapshot.size());
            }
        }

        // The header combines the map's current settings with a fresh short document id and the
        // emission time. The map image is stored as PNG bytes, which are empty when no image was
        // captured.
        return new DocumentoDetalleRepresentacionesMapa(
                construirIdDocumento(),
                LocalDateTime.now().format(FORMATO_EMISION),
                objetivo.getNombreMapa(),
                objetivo.getTipoMapa(),
                mapaBase,
                objetivo.getDescripcionFiltro(),
                safe(momento),
                safe(modoTemporal),
                safe(rangoActivo),
                capas,
                "Mantener vista actual",
                esModoEventoIndividual(modoTemporal),
                heatmap,
                coberturas,
                antenas,
                codificarImagenMapaPng(imagenMapa),
                filas);
    }

    /**
     * Builds a GENERAL row. Without a database match, the order comes from the "Ord." suffix of
     * the visible description and the other event fields are empty strings. The source file name
     * falls back to "SIN PROCEDENCIA DOCUMENTADA".
     */
    private DocumentoDetalleRepresentacionesMapa.Fila construirFilaGeneral(int indice,
                                                                          MapaPreviewPanel.RepresentacionVisibleCaptura visible,
                                                                          GeneralDetalle d) {
        // The context is the visible description with its trailing order marker removed, so it is
        // derived even when the event was not found.
        String contexto = extraerContextoGeneral(visible.getDescripcion());
        return new DocumentoDetalleRepresentacionesMapa.Fila(
                indice,
                "GENERAL",
                visible.getDescripcion(),
                visible.getIdEvento(),
                d == null ? extraerOrden(visible.getDescripcion()) : d.orden,
                contexto,
                d == null ? "" : d.inicio,
                d == null ? "" : d.fin,
                d == null ? "" : d.modoOperacion,
                d == null ? "" : d.origen,
                d == null ? "" : d.destino,
                d == null ? "" : d.celda,
                d == null ? "" : d.localidad,
                d == null ? "" : d.provincia,
                d == null ? "" : d.latitud,
                d == null ? "" : d.longitud,
                "",
                null,
                null,
                d != null && !safe(d.nombreArchivoOrigen).isEmpty()
                        ? d.nombreArchivoOrigen : "SIN PROCEDENCIA DOCUMENTADA",
                "",
                "",
                "",
                "",
                "",
                d == null ? "" : numero(d.idImportacion),
                d == null ? "" : numero(d.filaOrigenImportacion),
                d == null ? "" : safe(d.nombreArchivoOrigen),
                d == null ? "" : safe(d.hashArchivoOrigen));
    }

    /**
     * Builds an OTRAS FUENTES row. For each location and time field, the individual record wins
     * over the group, and an empty string is used when neither exists. The internal id and the
     * group's record count are passed only when a group was resolved, otherwise an empty string
     * and 0.
     */
    private DocumentoDetalleRepresentacionesMapa.Fila construirFilaOtra(int indice,
                                                                       MapaPreviewPanel.RepresentacionVisibleCaptura visible,
                                                                       OtraDetalle d,
                                                                       FuenteDetalle f,
                                                                       OtraAgrupadaDetalle grupo) {
        return new DocumentoDetalleRepresentacionesMapa.Fila(
                indice,
                "OTRAS FUENTES",
                visible.getDescripcion(),
                null,
                d == null ? null : longAInteger(d.orden),
                "",
                d != null ? d.fechaHora : grupo == null ? "" : grupo.primeraFecha,
                grupo == null ? "" : grupo.ultimaFecha,
                d != null ? d.tipoTrafico : grupo == null ? "" : grupo.tiposTrafico,
                "",
                "",
                d != null ? d.celda : grupo == null ? "" : grupo.celda,
                d != null ? d.localidad : grupo == null ? "" : grupo.localidad,
                d != null ? d.provincia : grupo == null ? "" : grupo.provincia,
                d != null ? d.latitud : grupo == null ? "" : grupo.latitud,
                d != null ? d.longitud : grupo == null ? "" : grupo.longitud,
                "",
                visible.getIdFuente(), visible.getIdRegistro(),
                f == null ? describirFuenteBasica(visible) : f.descripcion(),
                d == null ? "" : d.numeroA,
                d == null ? "" : d.numeroB,
                d == null ? "" : d.imsi,
                d == null ? "" : d.imei,
                d == null ? "" : d.ip,
                "", "", "", "",
                grupo == null ? "" : visible.getIdInterno(),
                grupo == null ? 0L : grupo.cantidad);
    }

    /**
     * Loads event details for every positive event id in the snapshot. The ids are staged in a
     * temporary table and read with one join, instead of one query per id. Duplicate ids collapse
     * in the LinkedHashSet, and null or non-positive ids are ignored.
     */
    private void cargarGeneral(Connection con,
                               List<MapaPreviewPanel.RepresentacionVisibleCaptura> snapshot,
                               Map<Integer, GeneralDetalle> salida) throws SQLException {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (MapaPreviewPanel.RepresentacionVisibleCaptura r : snapshot) {
            if (r != null && r.getIdEvento() != null && r.getIdEvento().intValue() > 0) {
                ids.add(r.getIdEvento());
            }
        }
        // With no ids, the temporary table is not even created, and the map stays empty.
        if (ids.isEmpty()) {
            return;
        }

        crearTemporalGeneral(con);
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT OR IGNORE INTO temp_detalle_mapa_general(id_evento) VALUES(?);")) {
            // Inserts are sent in batches of 500, so 1203 ids run as three batches of 500, 500 and
            // 203. The trailing batch is flushed after the loop.
            int lote = 0;
            for (Integer id : ids) {
                ps.setInt(1, id.intValue());
                ps.addBatch();
                lote++;
                if (lote >= 500) {
                    ps.executeBatch();
                    lote = 0;
                }
            }
            if (lote > 0) {
                ps.executeBatch();
            }
        }

        // The LEFT JOIN keeps events that have no import row, with null source name and hash.
        // construirFilaGeneral then reports them as without documented provenance.
        String sql = "SELECT e.id_evento,e.orden,e.id_celda,e.localidad,e.provincia,"
                + "e.latitud,e.longitud,e.origen,e.destino,e.inicio,e.fin,e.modo_operacion,"
                + "e.id_importacion,e.fila_origen_importacion,"
                + "i.nombre_archivo AS nombre_archivo_origen,"
                + "i.hash_archivo AS hash_archivo_origen "
                + "FROM eventos_celda e JOIN temp_detalle_mapa_general t ON t.id_evento=e.id_evento "
                + "LEFT JOIN importaciones i ON i.id_importacion=e.id_importacion;";
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                GeneralDetalle d = new GeneralDetalle();
                d.idEvento = rs.getInt("id_evento");
                d.orden = enteroNullable(rs, "orden");
                d.celda = rs.getString("id_celda");
                d.localidad = rs.getString("localidad");
                d.provincia = rs.getString("provincia");
                d.latitud = rs.getString("latitud");
                d.longitud = rs.getString("longitud");
                d.origen = rs.getString("origen");
                d.destino = rs.getString("destino");
                d.inicio = rs.getString("inicio");
                d.fin = rs.getString("fin");
                d.modoOperacion = rs.getString("modo_operacion");
                // The nullable readers keep SQL NULL distinct from 0, so a missing import id
                // renders as an empty string and not as "0".
                d.idImportacion = longNullable(rs, "id_importacion");
                d.filaOrigenImportacion = longNullable(rs, "fila_origen_importacion");
                d.nombreArchivoOrigen = rs.getString("nombre_archivo_origen");
                d.hashArchivoOrigen = rs.getString("hash_archivo_origen");
                salida.put(Integer.valueOf(d.idEvento), d);
            }
        }
    }

    // Agrupa los registros de otras fuentes por celda, coordenadas y cobertura dentro del
    // intervalo temporal activo, y asocia cada grupo a las representaciones agrupadas visibles.
    private void cargarOtrasAgrupadas(Connection con,
                                      List<MapaPreviewPanel.RepresentacionVisibleCaptura> snapshot,
                                      Map<String, OtraAgrupadaDetalle> salida,
                                      String modoTemporal,
                                      String rangoActivo) throws SQLException {
        // Several visible representations can carry the same group key, so each key maps to the
        // list of representations that need it. All of them receive the aggregated values.
        Map<String, java.util.List<MapaPreviewPanel.RepresentacionVisibleCaptura>> requeridas =
                new java.util.LinkedHashMap<String, java.util.List<MapaPreviewPanel.RepresentacionVisibleCaptura>>();
        for (MapaPreviewPanel.RepresentacionVisibleCaptura r : snapshot) {
            // The source id is part of the grouping key, so a representation without one cannot be
            // matched and is skipped.
            if (r == null || r.getIdFuente() == null) {
                continue;
            }
            String[] partes = decodificarGrupoOtras(r.getIdInterno());
            if (partes == null) {
                continue;
            }
            java.util.List<MapaPreviewPanel.RepresentacionVisibleCaptura> vistas =
                    requeridas.computeIfAbsent(claveAgrupada(r.getIdFuente().longValue(), partes),
                            k -> new java.util.ArrayList<MapaPreviewPanel.RepresentacionVisibleCaptura>());
            vistas.add(r);
        }
        if (requeridas.isEmpty()) {
            return;
        }

        // The time window comes from the active mode and range. Null means the window could not be
        // read, and no query is run.
        String[] intervalo = intervaloTemporalOf(modoTemporal, rangoActivo);
        if (intervalo == null) {
            // When the window cannot be determined, every requested grouped representation gets an
            // explicit "not determined" marker instead of counts computed over an unknown period.
            for (java.util.List<MapaPreviewPanel.RepresentacionVisibleCaptura> vistas : requeridas.values()) {
                for (MapaPreviewPanel.RepresentacionVisibleCaptura r : vistas) {
                    OtraAgrupadaDetalle vacio = new OtraAgrupadaDetalle();
                    vacio.tiposTrafico = "NO DETERMINADO (FILTRO TEMPORAL)";
                    salida.put(r.getIdInterno(), vacio);
                }
            }
            return;
        }

        // Reorders a day-first timestamp stored as "DD/MM/YYYY hh:mm:ss" into "YYYY-MM-DD
        // hh:mm:ss" with substr. The strings then compare in chronological order for MIN, MAX and
        // the range filter.
        String iso = "substr(r.fecha_hora,7,4)||'-'||substr(r.fecha_hora,4,2)||'-'||"
                + "substr(r.fecha_hora,1,2)||' '||substr(r.fecha_hora,12,8)";
        // Groups records of the staged sources by source and by the trimmed cell, latitude,
        // longitude, radius, azimuth and aperture, matching the six decoded parts of a group id.
        // Rows with a blank latitude or longitude are excluded. The date filter is added only for
        // a bounded interval.
        String sql = "SELECT r.id_fuente,trim(COALESCE(r.celda,'')) celda,"
                + "trim(COALESCE(r.latitud,'')) latitud,trim(COALESCE(r.longitud,'')) longitud,"
                + "trim(COALESCE(r.radio_cobertura,'')) radio,trim(COALESCE(r.azimut,'')) azimut,"
                + "trim(COALESCE(r.apertura_horizontal,'')) apertura,COUNT(*) cantidad,"
                + "GROUP_CONCAT(DISTINCT NULLIF(trim(r.tipo_trafico),'')) tipos,"
                + "MIN(" + iso + ") primera_iso,MAX(" + iso + ") ultima_iso,"
                + "MIN(NULLIF(trim(r.localidad),'')) localidad,"
                + "MIN(NULLIF(trim(r.provincia),'')) provincia "
                + "FROM registros_otras_fuentes r "
                + "JOIN temp_detalle_mapa_fuentes f ON f.id_fuente=r.id_fuente "
                + "WHERE trim(COALESCE(r.latitud,''))<>'' AND trim(COALESCE(r.longitud,''))<>'' "
                + (intervalo[0] == null ? "" : "AND " + iso + ">=? AND " + iso + "<=? ")
                + "GROUP BY r.id_fuente,trim(COALESCE(r.celda,'')),trim(COALESCE(r.latitud,'')),"
                + "trim(COALESCE(r.longitud,'')),trim(COALESCE(r.radio_cobertura,'')),"
                + "trim(COALESCE(r.azimut,'')),trim(COALESCE(r.apertura_horizontal,''))";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // The two placeholders exist only when the interval has bounds, so they are bound
            // under the same condition that added them to the SQL.
            if (intervalo[0] != null) {
                ps.setString(1, intervalo[0]);
                ps.setString(2, intervalo[1]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The parts are built in the same order as the decoded group id, so
                    // claveAgrupada produces the same key for a database group and for a
                    // representation.
                    String[] partes = new String[] {
                            rs.getString("celda"), rs.getString("latitud"),
                            rs.getString("longitud"), rs.getString("radio"),
                            rs.getString("azimut"), rs.getString("apertura")};
                    java.util.List<MapaPreviewPanel.RepresentacionVisibleCaptura> vistas =
                            requeridas.get(claveAgrupada(rs.getLong("id_fuente"), partes));
                    if (vistas == null) {
                        continue;
                    }
                    // Each representation receives its own detail object, keyed by its internal
                    // id, even when several share a group.
                    for (MapaPreviewPanel.RepresentacionVisibleCaptura r : vistas) {
                        OtraAgrupadaDetalle g = new OtraAgrupadaDetalle();
                        g.cantidad = rs.getLong("cantidad");
                        g.celda = partes[0];
                        g.latitud = partes[1];
                        g.longitud = partes[2];
                        String tipos = safe(rs.getString("tipos"));
                        // GROUP_CONCAT DISTINCT joins the distinct types with commas. A single
                        // type is kept as is, several become "MIXTO: a,b", and none becomes "NO
                        // INFORMADO".
                        g.tiposTrafico = tipos.isEmpty() ? "NO INFORMADO"
                                : tipos.contains(",") ? "MIXTO: " + tipos : tipos;
                        g.primeraFecha = fechaDeIso(rs.getString("primera_iso"));
                        g.ultimaFecha = fechaDeIso(rs.getString("ultima_iso"));
                        g.localidad = rs.getString("localidad");
                        g.provincia = rs.getString("provincia");
                        salida.put(r.getIdInterno(), g);
                    }
                }
            }
        }
    }

    /**
     * The key is the source id followed by the six parts, with control-character separators
     * between them. This keeps values that contain ordinary punctuation from colliding.
     */
    private static String claveAgrupada(long idFuente, String[] p) {
        return idFuente + "\u001e" + String.join("\u001f", p);
    }

    /**
     * A grouped id has exactly five "|"-separated fields: the first is "OTRAS", the third is
     * "AGG", and the fifth is URL-safe Base64. That field must decode as UTF-8 into exactly six
     * unit-separated parts. Any other shape, or invalid Base64, returns null, meaning the id is
     * not a group.
     */
    private static String[] decodificarGrupoOtras(String id) {
        String[] partes = safe(id).split("\\|", -1);
        if (partes.length != 5 || !"OTRAS".equalsIgnoreCase(partes[0]) || !"AGG".equalsIgnoreCase(partes[2])) {
            return null;
        }
        try {
            String grupo = new String(java.util.Base64.getUrlDecoder().decode(partes[4]),
                    java.nio.charset.StandardCharsets.UTF_8);
            String[] claves = grupo.split("\u001f", -1);
            return claves.length == 6 ? claves : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static String[] intervaloTemporalOf(String modo, String rango) {
        String m = safe(modo).toUpperCase(Locale.ROOT);
        if (m.equals("TODOS")) {
            return new String[] {null, null};
        }
        Matcher coincidencias = Pattern.compile(
                "(\\d{2})/(\\d{2})/(\\d{4}) (\\d{2}:\\d{2}:\\d{2})").matcher(safe(rango));
        java.util.List<String> fechas = new java.util.ArrayList<String>();
        // The loop stops after two matches, so any extra timestamps in the range text are ignored,
        // and the first match is taken as the lower bound.
        while (coincidencias.find() && fechas.size() < 2) {
            fechas.add(coincidencias.group(3) + "-" + coincidencias.group(2) + "-"
                    + coincidencias.group(1) + " " + coincidencias.group(4));
        }
        return fechas.size() == 2 ? new String[] {fechas.get(0), fechas.get(1)} : null;
    }

    /**
     * Reverses the year-first form to day-first for display. Any value that is not 19 characters
     * long with a dash at position 4, including null, becomes an empty string.
     */
    private static String fechaDeIso(String iso) {
        String s = safe(iso);
        return s.length() == 19 && s.charAt(4) == '-'
                ? s.substring(8,10) + "/" + s.substring(5,7) + "/" + s.substring(0,4)
                + " " + s.substring(11) : "";
    }

    /**
     * Aggregated values of one group of OTRAS FUENTES records. It also serves as a placeholder
     * that carries only a type-of-traffic message.
     */
    private static final class OtraAgrupadaDetalle {
        long cantidad; String tiposTrafico; String primeraFecha; String ultimaFecha;
        String celda; String localidad; String provincia; String latitud; String longitud;
    }

    /**
     * Loads one descriptive row per positive source id, staged in temp_detalle_mapa_fuentes. That
     * table must exist before cargarOtrasAgrupadas runs its join.
     */
    private void cargarFuentes(Connection con,
                               List<MapaPreviewPanel.RepresentacionVisibleCaptura> snapshot,
                               Map<Long, FuenteDetalle> salida) throws SQLException {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (MapaPreviewPanel.RepresentacionVisibleCaptura r : snapshot) {
            if (r != null && r.getIdFuente() != null && r.getIdFuente().longValue() > 0L) {
                ids.add(r.getIdFuente());
            }
        }
        if (ids.isEmpty()) {
            return;
        }

        crearTemporalFuentes(con);
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT OR IGNORE INTO temp_detalle_mapa_fuentes(id_fuente) VALUES(?);")) {
            int lote = 0;
            for (Long id : ids) {
                ps.setLong(1, id.longValue());
                ps.addBatch();
                lote++;
                if (lote >= 500) {
                    ps.executeBatch();
                    lote = 0;
                }
            }
            if (lote > 0) {
                ps.executeBatch();
            }
        }

        String sql = "SELECT f.id_fuente,f.tipo_fuente,f.criterio,f.valor_consultado,"
                + "f.nombre_archivo "
                + "FROM otras_fuentes f JOIN temp_detalle_mapa_fuentes t "
                + "ON t.id_fuente=f.id_fuente;";
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                FuenteDetalle d = new FuenteDetalle();
                d.idFuente = rs.getLong("id_fuente");
                d.tipoFuente = rs.getString("tipo_fuente");
                d.criterio = rs.getString("criterio");
                d.valorConsultado = rs.getString("valor_consultado");
                d.nombreArchivo = rs.getString("nombre_archivo");
                salida.put(Long.valueOf(d.idFuente), d);
            }
        }
    }

    /**
     * Loads individual records identified by positive (source, record) pairs. The string key
     * deduplicates the pairs, and the long arrays keep the numeric values for binding.
     */
    private void cargarOtras(Connection con,
                             List<MapaPreviewPanel.RepresentacionVisibleCaptura> snapshot,
                             Map<String, OtraDetalle> salida) throws SQLException {
        Set<String> claves = new LinkedHashSet<String>();
        List<long[]> pares = new ArrayList<long[]>();
        for (MapaPreviewPanel.RepresentacionVisibleCaptura r : snapshot) {
            if (r == null || r.getIdFuente() == null || r.getIdRegistro() == null
                    || r.getIdFuente().longValue() <= 0L
                    || r.getIdRegistro().longValue() <= 0L) {
                continue;
            }
            String clave = claveOtra(r.getIdFuente(), r.getIdRegistro());
            if (claves.add(clave)) {
                pares.add(new long[] {r.getIdFuente().longValue(), r.getIdRegistro().longValue()});
            }
        }
        if (pares.isEmpty()) {
            return;
        }

        crearTemporalOtras(con);
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT OR IGNORE INTO temp_detalle_mapa_otras(id_fuente,id_registro) VALUES(?,?);")) {
            int lote = 0;
            for (long[] par : pares) {
                ps.setLong(1, par[0]);
                ps.setLong(2, par[1]);
                ps.addBatch();
                lote++;
                if (lote >= 500) {
                    ps.executeBatch();
                    lote = 0;
                }
            }
            if (lote > 0) {
                ps.executeBatch();
            }
        }

        // The join on both columns matches the composite primary key of the temporary table, and
        // the result is stored under the same "fuente:registro" key used for lookup in
        // construirDocumento.
        String sql = "SELECT r.id_fuente,r.id_registro,r.orden,r.fecha_hora,r.tipo_trafico,"
                + "r.nro_a,r.nro_b,r.imsi,r.imei,r.ip,r.celda,r.localidad,r.provincia,"
                + "r.latitud,r.longitud "
                + "FROM registros_otras_fuentes r JOIN temp_detalle_mapa_otras t "
                + "ON t.id_fuente=r.id_fuente AND t.id_registro=r.id_registro;";
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                OtraDetalle d = new OtraDetalle();
                d.idFuente = rs.getLong("id_fuente");
                d.idRegistro = rs.getLong("id_registro");
                // getLong returns 0 for a NULL order, and longAInteger later passes that 0 through
                // as the row's order.
                d.orden = rs.getLong("orden");
                d.fechaHora = rs.getString("fecha_hora");
                d.tipoTrafico = rs.getString("tipo_trafico");
                d.numeroA = rs.getString("nro_a");
                d.numeroB = rs.getString("nro_b");
                d.imsi = rs.getString("imsi");
                d.imei = rs.getString("imei");
                d.ip = rs.getString("ip");
                d.celda = rs.getString("celda");
                d.localidad = rs.getString("localidad");
                d.provincia = rs.getString("provincia");
                d.latitud = rs.getString("latitud");
                d.longitud = rs.getString("longitud");
                salida.put(claveOtra(d.idFuente, d.idRegistro), d);
            }
        }
    }

    /**
     * Dropping first makes each export start from an empty table, even if an earlier run on the
     * same connection left rows behind. SQLite temporary tables are private to their connection.
     */
    private void crearTemporalGeneral(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS temp_detalle_mapa_general;");
            st.execute("CREATE TEMP TABLE temp_detalle_mapa_general("
                    + "id_evento INTEGER PRIMARY KEY);");
        }
    }

    private void crearTemporalFuentes(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS temp_detalle_mapa_fuentes;");
            st.execute("CREATE TEMP TABLE temp_detalle_mapa_fuentes("
                    + "id_fuente INTEGER PRIMARY KEY);");
        }
    }

    /**
     * The composite primary key lets INSERT OR IGNORE drop repeated pairs without an error.
     */
    private void crearTemporalOtras(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS temp_detalle_mapa_otras;");
            st.execute("CREATE TEMP TABLE temp_detalle_mapa_otras("
                    + "id_fuente INTEGER NOT NULL,id_registro INTEGER NOT NULL,"
                    + "PRIMARY KEY(id_fuente,id_registro));");
        }
    }

    /**
     * Renders the document as UTF-8 text: a header block with map settings and counts, then one
     * block per row. Blank fields are left out by linea, and cancellation is checked on every row.
     */
    private void generarTxt(Path destino, DocumentoDetalleRepresentacionesMapa d) throws IOException {
        // Reserves about 320 characters per row, with a floor of 4096, so large exports rarely
        // need to grow the buffer.
        StringBuilder sb = new StringBuilder(Math.max(4096, d.getCantidadTotal() * 320));
        sb.append("BELDELOR — SISTEMA DE MAPEO DE CELDAS\n");
        sb.append("DETALLE DE REPRESENTACIONES VISIBLES\n");
        sb.append("============================================================\n\n");
        sb.append("Fecha de emisión: ").append(valor(d.getFechaHoraEmision())).append('\n');
        sb.append("Mapa: ").append(valor(d.getNombreMapa())).append('\n');
        sb.append("Tipo de mapa: ").append(valor(d.getTipoMapa())).append('\n');
        sb.append("Mapa base: ").append(valor(d.getMapaBase())).append('\n');
        sb.append("Filtro: ").append(valor(d.getFiltro())).append('\n');
        sb.append("Momento / referencia: ").append(valor(d.getMomento())).append('\n');
        sb.append("Modo temporal: ").append(valor(d.getModoTemporal())).append('\n');
        sb.append("Rango activo: ").append(valor(d.getRangoActivo())).append('\n');
        sb.append("Capas activas: ").append(valor(d.getCapasActivas())).append('\n');
        sb.append("Mapa de calor: ").append(d.isMapaCalorActivo() ? "Activo" : "Inactivo").append('\n');
        sb.append("Coberturas: ").append(d.isCoberturasActivas() ? "Activas" : "Inactivas").append('\n');
        sb.append("Antenas: ").append(d.isAntenasActivas() ? "Activas" : "Inactivas").append('\n');
        sb.append("Representaciones visibles: ").append(d.getCantidadTotal()).append('\n');
        sb.append("GENERAL: ").append(d.getCantidadGeneral()).append('\n');
        sb.append("OTRAS FUENTES: ").append(d.getCantidadOtrasFuentes()).append("\n\n");
        sb.append("Este documento es una salida independiente del Módulo Mapa. ")
                .append("No constituye por sí mismo un reporte analítico ni un informe forense.\n\n");
        sb.append("============================================================\n");
        sb.append("REPRESENTACIONES VISIBLES\n");
        sb.append("============================================================\n\n");

        for (DocumentoDetalleRepresentacionesMapa.Fila f : d.getFilas()) {
            verificarCancelacion();
            // The index is zero-padded to four digits, so row 7 prints as "[0007]". Larger indices
            // simply print wider.
            sb.append('[').append(String.format(Locale.ROOT, "%04d", Integer.valueOf(f.getIndice())))
                    .append("] ").append(f.getOrigen()).append('\n');
            linea(sb, "Descripción visible", f.getDescripcionVisible());
            // GENERAL rows show event, provenance and party fields. Any other origin shows source,
            // record and subscriber identifiers.
            if ("GENERAL".equalsIgnoreCase(f.getOrigen())) {
                linea(sb, "Abonado / contexto", f.getAbonadoContexto());
                linea(sb, "Ord.", numero(f.getOrden()));
                linea(sb, "ID evento", numero(f.getIdEvento()));
                linea(sb, "Archivo original", f.getNombreArchivoOrigen().isEmpty()
                        ? "SIN PROCEDENCIA DOCUMENTADA" : f.getNombreArchivoOrigen());
                linea(sb, "SHA-256 original", f.getHashArchivoOrigen());
                linea(sb, "ID importación", f.getIdImportacionOrigen());
                linea(sb, "Fila origen importación", f.getFilaOrigenImportacion());
                linea(sb, "Fecha/Hora", f.getFechaHora());
                linea(sb, "Fin", f.getFin());
                linea(sb, "Tipo / modo", f.getTipoTrafico());
                linea(sb, "Origen", f.getNumeroOrigen());
                linea(sb, "Destino", f.getNumeroDestino());
            } else {
                linea(sb, "Fuente", numero(f.getIdFuente()));
                // A grouped row replaces the record id with a count and points to the XLSX sheet
                // holding the individual ids. A group with a count of 0 is marked as having no
                // verifiable detail.
                linea(sb, "Registro", f.isRepresentacionAgrupadaOtras()
                        ? (f.getRegistrosAgrupados() > 0
                        ? "AGRUPACIÓN (" + f.getRegistrosAgrupados()
                        + " registros; IDs individuales en XLSX: REGISTROS_OTRAS)"
                        : "AGRUPACIÓN SIN DETALLE VERIFICABLE")
                        : numero(f.getIdRegistro()));
                linea(sb, "Descripción de fuente", f.getDescripcionFuente());
                linea(sb, "Fecha/Hora", f.getFechaHora());
                linea(sb, "Tipo de tráfico", f.getTipoTrafico());
                linea(sb, "Nro A", f.getNumeroA());
                linea(sb, "Nro B", f.getNumeroB());
                linea(sb, "IMSI", f.getImsi());
                linea(sb, "IMEI", f.getImei());
                linea(sb, "IP", f.getIp());
            }
            linea(sb, "Celda", f.getCelda());
            linea(sb, "Localidad", f.getLocalidad());
            linea(sb, "Provincia", f.getProvincia());
            linea(sb, "Latitud", f.getLatitud());
            linea(sb, "Longitud", f.getLongitud());
            sb.append('\n');
        }

        // The parent directory is created if needed. writeString replaces an existing file at the
        // path.
        Path padre = destino.getParent();
        if (padre != null) {
            Files.createDirectories(padre);
        }
        Files.writeString(destino, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Asks for one file name whose extension is png when a PNG is requested and pdf otherwise. The
     * other requested outputs are siblings that share the chosen base name. Any file that would be
     * overwritten must be confirmed first.
     */
    private DestinosIntegrados seleccionarDestinosIntegrados(Component padre,
                                                            DialogoCapturaExportacionMapa.Resultado seleccion) {
        ObjetivoCapturaMapa objetivo = seleccion.getObjetivo();
        DialogoCapturaExportacionMapa.Salida salida = seleccion.getSalida();
        // The default folder is BELDELOR/Capturas under the user's home and is created if missing.
        // A failure to create it is not checked here.
        File carpeta = new File(System.getProperty("user.home") + File.separator + "BELDELOR"
                + File.separator + "Capturas");
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }
        // The base name combines the cleaned map name and a timestamp. A "_DATOS" suffix is added
        // when the capture includes map plus data.
        String base = "BELDELOR_" + limpiarNombreArchivo(objetivo.getNombreMapa()) + "_"
                + LocalDateTime.now().format(FORMATO_ARCHIVO)
                + (seleccion.getModalidad() == ServicioCapturaMapa.Modalidad.MAPA_MAS_DATOS
                ? "_DATOS" : "");
        boolean principalPng = salida.incluyePng();
        String extensionPrincipal = principalPng ? "png" : "pdf";
        JFileChooser chooser = new JFileChooser(carpeta);
        chooser.setDialogTitle("Guardar salida del Mapa");
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter(
                principalPng ? "Captura PNG (*.png)" : "Documento PDF (*.pdf)", extensionPrincipal));
        chooser.setSelectedFile(new File(carpeta, base + "." + extensionPrincipal));
        if (chooser.showSaveDialog(padre) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // The typed name gets the main extension appended if missing, and the sibling names are
        // derived from it by swapping that extension.
        File elegido = asegurarExtension(chooser.getSelectedFile(), extensionPrincipal);
        if (elegido == null) {
            return null;
        }
        File png = salida.incluyePng() ? cambiarExtension(elegido, "png") : null;
        File pdf = salida.incluyePdf() ? cambiarExtension(elegido, "pdf") : null;
        File txt = salida.incluyeTxt() ? cambiarExtension(elegido, "txt") : null;
        int cantidadReferencias = objetivo.getMapaPanel().obtenerRepresentacionesVisiblesCaptura().size();
        // A PDF over more than 60 visible representations always brings an XLSX, whether or not
        // the user asked for one. At exactly 60 the XLSX is optional.
        boolean xlsxObligatorio = salida.incluyePdf() && cantidadReferencias > 60;
        File xlsx = seleccion.isExportarXlsxDetalle() || xlsxObligatorio ? cambiarExtension(elegido, "xlsx") : null;

        // Only the outputs that will be produced and already exist are listed, so the confirmation
        // names exactly the files that will be replaced.
        List<File> existentes = new ArrayList<File>();
        if (png != null && png.exists()) {
            existentes.add(png);
        }
        if (pdf != null && pdf.exists()) {
            existentes.add(pdf);
        }
        if (txt != null && txt.exists()) {
            existentes.add(txt);
        }
        if (xlsx != null && xlsx.exists()) {
            existentes.add(xlsx);
        }
        if (!existentes.isEmpty()) {
            StringBuilder aviso = new StringBuilder("Uno o más archivos ya existen y serán reemplazados:\n\n");
            for (File f : existentes) {
                aviso.append(f.getName()).append('\n');
            }
            aviso.append("\n¿Desea continuar?");
            int respuesta = JOptionPane.showConfirmDialog(padre, aviso.toString(),
                    "BELDELOR - Reemplazar archivos", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (respuesta != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        return new DestinosIntegrados(png, pdf, txt, xlsx);
    }

    /**
     * Lists each produced file with its path and SHA-256. The final trim removes the blank line
     * after the last entry.
     */
    private void mostrarExitoIntegrado(Component padre, ResultadoSalidaIntegrada resultado) {
        StringBuilder sb = new StringBuilder();
        sb.append("Salida cartográfica generada correctamente.\n\n");
        sb.append("Representaciones visibles: ").append(resultado.cantidadRepresentaciones).append("\n\n");
        for (ArchivoGenerado archivo : resultado.archivos) {
            sb.append(archivo.archivo.getAbsolutePath()).append("\nSHA-256: ")
                    .append(archivo.sha256).append("\n\n");
        }
        JOptionPane.showMessageDialog(padre, sb.toString().trim(),
                "BELDELOR - Exportación completada", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Same flow as seleccionarDestinosIntegrados, but with the BELDELOR/Reportes/Mapa folder, a
     * txt or pdf main extension depending on the format, and no PNG.
     */
    private Destinos seleccionarDestinos(Component padre,
                                        ObjetivoCapturaMapa objetivo,
                                        DialogoExportarDetalleRepresentacionesMapa.Formato formato) {
        File carpeta = new File(System.getProperty("user.home") + File.separator + "BELDELOR"
                + File.separator + "Reportes" + File.separator + "Mapa");
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }
        String base = "BELDELOR_Detalle_Representaciones_" + limpiarNombreArchivo(objetivo.getNombreMapa())
                + "_" + LocalDateTime.now().format(FORMATO_ARCHIVO);
        JFileChooser chooser = new JFileChooser(carpeta);
        chooser.setDialogTitle("Guardar detalle de representaciones visibles");
        chooser.setAcceptAllFileFilterUsed(false);
        boolean soloTxt = formato == DialogoExportarDetalleRepresentacionesMapa.Formato.TXT;
        String extensionPrincipal = soloTxt ? "txt" : "pdf";
        chooser.setFileFilter(new FileNameExtensionFilter(
                soloTxt ? "Texto UTF-8 (*.txt)" : "Documento PDF (*.pdf)", extensionPrincipal));
        chooser.setSelectedFile(new File(carpeta, base + "." + extensionPrincipal));
        if (chooser.showSaveDialog(padre) != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File elegido = asegurarExtension(chooser.getSelectedFile(), extensionPrincipal);
        if (elegido == null) {
            return null;
        }
        File pdf = null;
        File txt = null;
        if (formato == DialogoExportarDetalleRepresentacionesMapa.Formato.PDF
                || formato == DialogoExportarDetalleRepresentacionesMapa.Formato.PDF_Y_TXT) {
            pdf = cambiarExtension(elegido, "pdf");
        }
        if (formato == DialogoExportarDetalleRepresentacionesMapa.Formato.TXT
                || formato == DialogoExportarDetalleRepresentacionesMapa.Formato.PDF_Y_TXT) {
            txt = cambiarExtension(elegido, "txt");
        }

        int cantidadReferencias = objetivo.getMapaPanel().obtenerRepresentacionesVisiblesCaptura().size();
        // An XLSX is added only together with a PDF when the map currently shows more than 60
        // representations. A TXT-only export never gets one.
        File xlsx = pdf != null && cantidadReferencias > 60
                ? cambiarExtension(elegido, "xlsx") : null;

        List<File> existentes = new ArrayList<File>();
        if (pdf != null && pdf.exists()) {
            existentes.add(pdf);
        }
        if (txt != null && txt.exists()) {
            existentes.add(txt);
        }
        if (xlsx != null && xlsx.exists()) {
            existentes.add(xlsx);
        }
        if (!existentes.isEmpty()) {
            StringBuilder aviso = new StringBuilder("Uno o más archivos ya existen y serán reemplazados:\n\n");
            for (File f : existentes) {
                aviso.append(f.getName()).append('\n');
            }
            aviso.append("\n¿Desea continuar?");
            int respuesta = JOptionPane.showConfirmDialog(padre, aviso.toString(),
                    "BELDELOR - Reemplazar archivos", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (respuesta != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        return new Destinos(pdf, txt, xlsx);
    }

    private void mostrarExito(Component padre, ResultadoExportacion resultado) {
        StringBuilder sb = new StringBuilder();
        sb.append("Detalle de representaciones generado correctamente.\n\n");
        sb.append("Representaciones: ").append(resultado.documento.getCantidadTotal()).append("\n\n");
        for (ArchivoGenerado archivo : resultado.archivos) {
            sb.append(archivo.archivo.getAbsolutePath()).append("\nSHA-256: ")
                    .append(archivo.sha256).append("\n\n");
        }
        JOptionPane.showMessageDialog(padre, sb.toString().trim(),
                "BELDELOR - Detalle generado", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Writes one summary audit row for the whole export, then one row per non-PNG file. Every row
     * shares the same timestamp and session fields. Any exception is printed and swallowed, so an
     * audit failure does not turn a completed export into an error.
     */
    private void registrarAuditoria(DocumentoDetalleRepresentacionesMapa documento,
                                    List<ArchivoGenerado> archivos,
                                    SesionModoForense sesion) {
        if (documento == null || archivos == null || archivos.isEmpty()) {
            return;
        }
        try {
            String fecha = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            // The set hash binds the document id to every file's type, name, size and hash, and it
            // becomes the summary row's forensic hash.
            String hashConjunto = calcularHashConjunto(documento.getIdDocumento(), archivos);
            RegistroAuditoria conjunto = nuevaAuditoriaBase(fecha, sesion);
            conjunto.setAccion("EXPORTAR_DETALLE_REPRESENTACIONES_MAPA");
            StringBuilder detalle = new StringBuilder();
            detalle.append("IdSalida=").append(documento.getIdDocumento())
                    .append(" | Mapa=").append(documento.getNombreMapa())
                    .append(" | Modo=").append(documento.getModoTemporal())
                    .append(" | Momento=").append(documento.getMomento())
                    .append(" | Rango=").append(documento.getRangoActivo())
                    .append(" | Representaciones=").append(documento.getCantidadTotal())
                    .append(" | GENERAL=").append(documento.getCantidadGeneral())
                    .append(" | OTRAS FUENTES=").append(documento.getCantidadOtrasFuentes())
                    .append(" | HashConjunto=").append(hashConjunto);
            if (sesion != null) {
                detalle.append(" | SesionForense=").append(sesion.getIdSesion())
                        .append(" | UUIDSesion=").append(safe(sesion.getUuidSesion()));
            }
            if (documento.tieneDetalleXlsxAsociado()) {
                detalle.append(" | DetalleXLSX=").append(documento.getArchivoDetalleXlsx())
                        .append(" | SHA256XLSX=").append(documento.getSha256DetalleXlsx());
            }
            // The summary detail repeats every file, PNG included, even though a PNG gets no row
            // of its own below.
            for (ArchivoGenerado archivo : archivos) {
                detalle.append(" | Archivo=").append(archivo.archivo.getAbsolutePath())
                        .append(" | Tipo=").append(archivo.tipo)
                        .append(" | Tamano=").append(archivo.tamanio)
                        .append(" | SHA-256=").append(archivo.sha256);
            }
            conjunto.setDetalle(detalle.toString());
            conjunto.setCantidadRegistros(documento.getCantidadTotal());
            conjunto.setHashOperacionForense(hashConjunto);
            auditoriaDAO.insertar(conjunto);
            for (ArchivoGenerado archivo : archivos) {
                // Individual rows are written only for PDF, TXT, XLSX and untyped files. A PNG
                // appears only in the summary.
                if ("PNG".equals(archivo.tipo)) {
                    continue;
                }
                RegistroAuditoria item = nuevaAuditoriaBase(fecha, sesion);
                item.setAccion("SALIDA_CARTOGRAFICA_ARCHIVO");
                item.setDetalle("IdSalida=" + documento.getIdDocumento() + " | Tipo="
                        + archivo.tipo + " | Archivo=" + archivo.archivo.getAbsolutePath()
                        + " | Tamano=" + archivo.tamanio + " | SHA-256=" + archivo.sha256
                        + " | Representaciones=" + documento.getCantidadTotal()
                        + (documento.tieneDetalleXlsxAsociado()
                        ? " | XLSXAsociado=" + documento.getArchivoDetalleXlsx() : ""));
                item.setCantidadRegistros(documento.getCantidadTotal());
                item.setHashOperacionForense(archivo.sha256);
                auditoriaDAO.insertar(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the fields common to every audit row. The operation mode falls back to "MAPA" when
     * there is no session or its mode is blank. The forensic flag and session id are set only when
     * a session exists.
     */
    private RegistroAuditoria nuevaAuditoriaBase(String fecha, SesionModoForense sesion) {
        RegistroAuditoria r = new RegistroAuditoria();
        r.setFechaHora(fecha);
        r.setModulo("MAPA");
        r.setUsuarioSistema(System.getProperty("user.name", "No identificado"));
        r.setEquipo(obtenerEquipo());
        r.setModoOperacion(sesion != null && !safe(sesion.getModoOperacion()).isEmpty()
                ? sesion.getModoOperacion() : "MAPA");
        r.setModoForenseActivo(sesion != null);
        r.setIdSesionForense(sesion == null ? null : sesion.getIdSesion());
        r.setIdOperacionForense(null);
        return r;
    }

    /**
     * SHA-256 over the output id followed by the per-file entries, each preceded by a newline.
     * Sorting the entries makes the digest independent of the order in which the files were
     * produced. The result is 64 lowercase hex characters.
     */
    private static String calcularHashConjunto(String idSalida,
                                               List<ArchivoGenerado> archivos) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(safe(idSalida).getBytes(StandardCharsets.UTF_8));
        List<String> entradas = new ArrayList<String>();
        for (ArchivoGenerado a : archivos) {
            entradas.add(a.tipo + "|" + a.archivo.getName() + "|" + a.tamanio + "|" + a.sha256);
        }
        Collections.sort(entradas);
        for (String entrada : entradas) {
            md.update(("\n" + entrada).getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : md.digest()) {
            sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 0xff)));
        }
        return sb.toString();
    }

    /**
     * Painting must happen on the Swing thread. From another thread the capture runs through
     * invokeAndWait, and a failure inside it is carried back through the array and rethrown here.
     */
    private BufferedImage capturarImagenMapa(MapaPreviewPanel mapa) throws Exception {
        if (mapa == null) {
            return null;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            return capturarImagenMapaEdt(mapa);
        }
        final BufferedImage[] salida = new BufferedImage[1];
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                salida[0] = capturarImagenMapaEdt(mapa);
            } catch (Exception ex) {
                error[0] = ex;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return salida[0];
    }

    /**
     * Widths and heights of 0 or 1 are rejected, so a panel that has not been laid out yet raises
     * an IOException. The panel is laid out and painted, then printed into an RGB image of its
     * current size.
     */
    private BufferedImage capturarImagenMapaEdt(MapaPreviewPanel mapa) throws IOException {
        int ancho = Math.max(1, mapa.getWidth());
        int alto = Math.max(1, mapa.getHeight());
        if (ancho <= 1 || alto <= 1) {
            throw new IOException("El mapa todavia no posee dimensiones utilizables.");
        }
        mapa.doLayout();
        mapa.paintImmediately(0, 0, ancho, alto);
        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagen.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            mapa.printAll(g);
        } finally {
            g.dispose();
        }
        return imagen;
    }

    /**
     * Returns an empty array when there is no image, as in a TXT-only export. ImageIO.write
     * returning false means no PNG writer was found.
     */
    private byte[] codificarImagenMapaPng(BufferedImage imagen) throws IOException {
        if (imagen == null) {
            return new byte[0];
        }
        // The initial buffer is sized at one eighth of the pixel count, with a floor of 8192
        // bytes. A 1200×800 map starts at 120000 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8192,
                imagen.getWidth() * imagen.getHeight() / 8));
        if (!ImageIO.write(imagen, "png", out)) {
            throw new IOException("No se encontro codificador PNG disponible.");
        }
        return out.toByteArray();
    }

    /**
     * A UUID string has 36 characters. Its first 18 are the first three groups and two dashes, so
     * ids look like "Captura-Mapa-" followed by 8-4-4 hex digits.
     */
    private static String construirIdDocumento() {
        String uuid = UUID.randomUUID().toString();
        String corto = uuid.length() >= 18 ? uuid.substring(0, 18) : uuid;
        return "Captura-Mapa-" + corto;
    }

    /**
     * The match ignores case and word order: any mode text that contains both words counts as
     * individual-event mode.
     */
    private static boolean esModoEventoIndividual(String modoTemporal) {
        String modo = safe(modoTemporal).toUpperCase(Locale.ROOT);
        return modo.contains("EVENTO") && modo.contains("INDIVIDUAL");
    }

    /**
     * Lists the active layers in a fixed order, joined with " · ". A null panel gives "--" and a
     * panel with no layer gives "Sin capas".
     */
    private String construirDescripcionCapas(MapaPreviewPanel mapa) {
        if (mapa == null) {
            return "--";
        }
        List<String> capas = new ArrayList<String>();
        if (mapa.isMostrarGeneral()) {
            capas.add("LLAMADAS / SMS / GPRS");
        }
        if (mapa.isMostrarOtrasFuentes()) {
            capas.add("OTRAS FUENTES");
        }
        if (mapa.isMostrarMapaCalor()) {
            capas.add("Mapa de calor");
        }
        if (mapa.isMostrarCoberturas()) {
            capas.add("Coberturas");
        }
        if (mapa.isMostrarAntenas()) {
            capas.add("Antenas");
        }
        return capas.isEmpty() ? "Sin capas" : String.join(" · ", capas);
    }

    /**
     * Takes the last "ORD." in the text, in any case, and returns the first run of digits after
     * it. "Abonado — Ord. 12" gives 12 and "Ord. n34b" gives 34. A missing marker, no digits, or a
     * number past the int range returns null.
     */
    private static Integer extraerOrden(String descripcion) {
        if (descripcion == null) {
            return null;
        }
        int p = descripcion.toUpperCase(Locale.ROOT).lastIndexOf("ORD.");
        if (p < 0) {
            return null;
        }
        String cola = descripcion.substring(p + 4).trim();
        StringBuilder numero = new StringBuilder();
        for (int i = 0; i < cola.length(); i++) {
            char c = cola.charAt(i);
            if (Character.isDigit(c)) {
                numero.append(c);
            } else if (numero.length() > 0) {
                break;
            }
        }
        if (numero.length() == 0) {
            return null;
        }
        try {
            return Integer.valueOf(numero.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Cuts the description at its last " — ORD." or, failing that, " - ORD." marker. "Abonado X —
     * Ord. 12" becomes "Abonado X". A marker at position 0, or an empty result, yields "GENERAL".
     */
    private static String extraerContextoGeneral(String descripcion) {
        if (descripcion == null) {
            return "GENERAL";
        }
        String s = descripcion.trim();
        int p = s.toUpperCase(Locale.ROOT).lastIndexOf(" — ORD.");
        if (p < 0) {
            p = s.toUpperCase(Locale.ROOT).lastIndexOf(" - ORD.");
        }
        if (p > 0) {
            s = s.substring(0, p).trim();
        }
        return s.isEmpty() ? "GENERAL" : s;
    }

    /**
     * Used when no source row was found. It names the source by its id, or by the origin label
     * when no id exists.
     */
    private static String describirFuenteBasica(MapaPreviewPanel.RepresentacionVisibleCaptura r) {
        if (r == null) {
            return "OTRAS FUENTES";
        }
        return r.getIdFuente() == null ? "OTRAS FUENTES" : "Fuente " + r.getIdFuente();
    }

    /**
     * Key shared by cargarOtras and construirDocumento. Source 3 and record 45 give "3:45".
     */
    private static String claveOtra(long idFuente, long idRegistro) {
        return idFuente + ":" + idRegistro;
    }

    /**
     * Values outside the int range return null instead of wrapping around.
     */
    private static Integer longAInteger(long valor) {
        if (valor > Integer.MAX_VALUE || valor < Integer.MIN_VALUE) {
            return null;
        }
        return Integer.valueOf((int) valor);
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 apart from a missing value.
     */
    private static Integer enteroNullable(ResultSet rs, String columna) throws SQLException {
        int v = rs.getInt(columna);
        return rs.wasNull() ? null : Integer.valueOf(v);
    }

    /**
     * Blank or null values produce no line at all. Values are written trimmed.
     */
    private static void linea(StringBuilder sb, String etiqueta, String valor) {
        if (valor == null || valor.trim().isEmpty()) {
            return;
        }
        sb.append(etiqueta).append(": ").append(valor.trim()).append('\n');
    }

    private static Long longNullable(ResultSet rs, String campo) throws SQLException {
        long valor = rs.getLong(campo);
        return rs.wasNull() ? null : Long.valueOf(valor);
    }

    private static String numero(Number n) {
        return n == null ? "" : String.valueOf(n);
    }

    /**
     * For TXT header fields, a null or blank value is shown as "--".
     */
    private static String valor(String s) {
        return s == null || s.trim().isEmpty() ? "--" : s.trim();
    }

    /**
     * Turns null into "" and trims the value. Many callers rely on this to compare with an empty
     * string.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Replaces each run of characters outside letters, digits, dot, underscore and hyphen with one
     * underscore, then collapses repeated underscores. "Mapa 1 / Norte" becomes "Mapa_1_Norte",
     * and a blank name becomes "Mapa".
     */
    private static String limpiarNombreArchivo(String valor) {
        String s = safe(valor);
        if (s.isEmpty()) {
            return "Mapa";
        }
        return s.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("_+", "_");
    }

    /**
     * The extension check ignores case, so "informe.PDF" is kept, while "informe" becomes
     * "informe.pdf" in the same folder.
     */
    private static File asegurarExtension(File archivo, String extension) {
        if (archivo == null) {
            return null;
        }
        String sufijo = "." + extension.toLowerCase(Locale.ROOT);
        if (archivo.getName().toLowerCase(Locale.ROOT).endsWith(sufijo)) {
            return archivo;
        }
        return new File(archivo.getParentFile(), archivo.getName() + sufijo);
    }

    /**
     * Only the text after the last dot is replaced, so "a.b.pdf" becomes "a.b.txt". A name whose
     * only dot is the first character keeps it and gets the extension appended.
     */
    private static File cambiarExtension(File archivo, String extension) {
        if (archivo == null) {
            return null;
        }
        String nombre = archivo.getName();
        int p = nombre.lastIndexOf('.');
        if (p > 0) {
            nombre = nombre.substring(0, p);
        }
        return new File(archivo.getParentFile(), nombre + "." + extension);
    }

    /**
     * Streams the file through SHA-256 in 8 KB blocks, so large exports are never fully loaded
     * into memory. The digest is returned as 64 lowercase hex characters.
     */
    private static String calcularSha256(File archivo) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(archivo.toPath())) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                if (n > 0) {
                    md.update(buffer, 0, n);
                }
            }
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : md.digest()) {
            sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 0xff)));
        }
        return sb.toString();
    }

    /**
     * Polls the shared monitor's flag. Throwing an unchecked exception lets cancellation leave any
     * step of the worker without a throws clause on each method.
     */
    private static void verificarCancelacion() {
        if (MonitorExportacionCentral.isCancelacionSolicitada()) {
            throw new ExportacionCanceladaException();
        }
    }

    /**
     * The temporary file sits in the destination's own folder, named after it with ".tmp-" and a
     * nanosecond stamp. The final move is then a rename inside that folder. The file is not
     * created here: the generators create it.
     */
    private static File crearTemporal(File destino) throws IOException {
        File padre = destino.getParentFile();
        if (padre != null && !padre.exists()) {
            Files.createDirectories(padre.toPath());
        }
        return new File(padre, destino.getName() + ".tmp-" + System.nanoTime());
    }

    /**
     * A null on either side makes this a no-op. An existing destination is replaced, which is what
     * the user confirmed in the chooser step.
     */
    private static void moverSeguro(File temporal, File destino) throws IOException {
        if (temporal == null || destino == null) {
            return;
        }
        Files.move(temporal.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void borrarParciales(Destinos destinos) {
        if (destinos == null) {
            return;
        }
        borrar(destinos.pdf);
        borrar(destinos.txt);
    }

    /**
     * Failures to delete are ignored, so cleanup in a finally block never hides the exception that
     * caused it.
     */
    private static void borrar(File archivo) {
        if (archivo == null || !archivo.exists()) {
            return;
        }
        try {
            Files.deleteIfExists(archivo.toPath());
        } catch (Exception ignored) {
            // Un archivo que no se pudo borrar no interrumpe la operación.
        }
    }

    /**
     * Uses the local host name for the audit rows. Any lookup failure, or a null name, becomes "No
     * identificado".
     */
    private static String obtenerEquipo() {
        try {
            InetAddress host = InetAddress.getLocalHost();
            return host == null || host.getHostName() == null
                    ? "No identificado" : host.getHostName();
        } catch (Exception ex) {
            return "No identificado";
        }
    }

    /**
     * Event row joined with its import. Orden, idImportacion and filaOrigenImportacion are boxed
     * so that SQL NULL stays distinct from 0.
     */
    private static final class GeneralDetalle {
        int idEvento;
        Integer orden;
        String celda;
        String localidad;
        String provincia;
        String latitud;
        String longitud;
        String origen;
        String destino;
        String inicio;
        String fin;
        String modoOperacion;
        Long idImportacion;
        Long filaOrigenImportacion;
        String nombreArchivoOrigen;
        String hashArchivoOrigen;
    }

    /**
     * One individual OTRAS FUENTES record, keyed in the maps by its source and record ids.
     */
    private static final class OtraDetalle {
        long idFuente;
        long idRegistro;
        long orden;
        String fechaHora;
        String tipoTrafico;
        String numeroA;
        String numeroB;
        String imsi;
        String imei;
        String ip;
        String celda;
        String localidad;
        String provincia;
        String latitud;
        String longitud;
    }

    private static final class FuenteDetalle {
        long idFuente;
        String tipoFuente;
        String criterio;
        String valorConsultado;
        String nombreArchivo;

        /**
         * Joins the source type and a "criterio=valor" pair with " · ". When only one of criterio
         * and valor is present, it appears alone. The file name is used only when neither part
         * exists, and "Fuente <id>" is the last fallback.
         */
        String descripcion() {
            List<String> partes = new ArrayList<String>();
            if (!safe(tipoFuente).isEmpty()) {
                partes.add(tipoFuente);
            }
            if (!safe(criterio).isEmpty() || !safe(valorConsultado).isEmpty()) {
                String c = safe(criterio);
                String v = safe(valorConsultado);
                partes.add(c.isEmpty() ? v : (v.isEmpty() ? c : c + "=" + v));
            }
            if (partes.isEmpty() && !safe(nombreArchivo).isEmpty()) {
                partes.add(nombreArchivo);
            }
            return partes.isEmpty() ? "Fuente " + idFuente : String.join(" · ", partes);
        }
    }

    private static final class Destinos {
        final File pdf;
        final File txt;
        final File xlsx;

        Destinos(File pdf, File txt, File xlsx) {
            this.pdf = pdf;
            this.txt = txt;
            this.xlsx = xlsx;
        }

        /**
         * The chosen paths joined with " | ", shown by the monitor as the export's destination.
         */
        String descripcionDestino() {
            List<String> rutas = new ArrayList<String>();
            if (pdf != null) {
                rutas.add(pdf.getAbsolutePath());
            }
            if (txt != null) {
                rutas.add(txt.getAbsolutePath());
            }
            if (xlsx != null) {
                rutas.add(xlsx.getAbsolutePath());
            }
            return String.join(" | ", rutas);
        }
    }

    private static final class DestinosIntegrados {
        final File png;
        final File pdf;
        final File txt;
        final File xlsx;

        DestinosIntegrados(File png, File pdf, File txt, File xlsx) {
            this.png = png;
            this.pdf = pdf;
            this.txt = txt;
            this.xlsx = xlsx;
        }

        String descripcionDestino() {
            List<String> rutas = new ArrayList<String>();
            if (png != null) {
                rutas.add(png.getAbsolutePath());
            }
            if (pdf != null) {
                rutas.add(pdf.getAbsolutePath());
            }
            if (txt != null) {
                rutas.add(txt.getAbsolutePath());
            }
            if (xlsx != null) {
                rutas.add(xlsx.getAbsolutePath());
            }
            return String.join(" | ", rutas);
        }
    }

    /**
     * The count is clamped to 0 or more. The file list is copied into an unmodifiable list, so
     * later changes to the worker's list do not reach the success dialog.
     */
    private static final class ResultadoSalidaIntegrada {
        final int cantidadRepresentaciones;
        final List<ArchivoGenerado> archivos;

        ResultadoSalidaIntegrada(int cantidadRepresentaciones, List<ArchivoGenerado> archivos) {
            this.cantidadRepresentaciones = Math.max(0, cantidadRepresentaciones);
            this.archivos = archivos == null
                    ? Collections.<ArchivoGenerado>emptyList()
                    : Collections.unmodifiableList(new ArrayList<ArchivoGenerado>(archivos));
        }
    }

    private static final class ArchivoGenerado {
        final File archivo;
        final String sha256;
        final String tipo;
        final long tamanio;

        ArchivoGenerado(File archivo, String sha256) {
            this.archivo = archivo;
            this.sha256 = sha256;
            this.tipo = tipoArchivo(archivo);
            // The size is read when the object is built. Every caller builds it after the file has
            // reached its final path, so the audited size is that of the final file.
            this.tamanio = archivo == null ? 0L : Math.max(0L, archivo.length());
        }

        /**
         * The type is decided by extension, ignoring case. Unknown extensions and null files
         * become "ARCHIVO", and registrarAuditoria relies on the exact "PNG" value.
         */
        private static String tipoArchivo(File archivo) {
            if (archivo == null) {
                return "ARCHIVO";
            }
            String n = archivo.getName().toLowerCase(Locale.ROOT);
            if (n.endsWith(".png")) {
                return "PNG";
            }
            if (n.endsWith(".pdf")) {
                return "PDF";
            }
            if (n.endsWith(".xlsx")) {
                return "XLSX";
            }
            if (n.endsWith(".txt")) {
                return "TXT";
            }
            return "ARCHIVO";
        }
    }

    private static final class ResultadoExportacion {
        final DocumentoDetalleRepresentacionesMapa documento;
        final List<ArchivoGenerado> archivos;

        ResultadoExportacion(DocumentoDetalleRepresentacionesMapa documento,
                             List<ArchivoGenerado> archivos) {
            this.documento = documento;
            this.archivos = archivos == null
                    ? Collections.<ArchivoGenerado>emptyList()
                    : Collections.unmodifiableList(new ArrayList<ArchivoGenerado>(archivos));
        }
    }

    /**
     * Unchecked so verificarCancelacion can throw it from any step. Both done() handlers unwrap it
     * from ExecutionException and report a cancellation instead of an error.
     */
    private static final class ExportacionCanceladaException extends RuntimeException {
        ExportacionCanceladaException() {
            super("Exportación cancelada por el usuario.");
        }
    }
}
