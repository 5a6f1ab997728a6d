package Controladores;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoGeneracionPaqueteAnalitico;
import Modelo.Analisis.ResultadoGeneracionReporteAnalitico;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.Analisis.UniversoDatosAnalisis;
import Servicios.ServicioPaqueteAnalitico;

import Vista_Previa.map.MapaPreviewPanel;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Coordinates the analysis panel: it keeps the latest results, starts background jobs for packages
 * and reports, and switches the controls on or off around them. The workers' done() callbacks and
 * the monitor Timer run on the Swing event thread, so they can update these controls directly.
 */
public class ControladorAnalisis {
    private final Component parent;
    private final JButton btnActualizar;
    private final JButton btnRestablecer;
    private final JButton btnGenerarPaquete;
    private final JComboBox<String> cmbUniversoDatos;
    private final JComboBox<String> cmbRepresentacion;
    private final JList<String> listaAbonados;
    private final JCheckBox chkTodosAbonados;
    private final JCheckBox chkSinAsignar;
    private final JList<String> listaFuentesOtras;
    private final JCheckBox chkTodasFuentesOtras;
    private final JCheckBox chkLlamadas;
    private final JCheckBox chkSms;
    private final JCheckBox chkGprs;
    private final JCheckBox chkOtros;
    private final JCheckBox chkTodoPeriodo;
    private final JTextField txtDesde;
    private final JTextField txtHasta;
    private final JComboBox<String> cmbCriterioEspacial;
    private final JTextField txtVentana;
    private final JTextField txtRecurrencia;
    private final JComboBox<String> cmbPerfilCalculo;
    private final JLabel lblEstadoFiltros;
    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;
    /**
     * Manual node positions by key, in insertion order. Each package generation takes its own copy
     * of these positions, so moving a node while a package is being generated does not change that
     * package.
     */
    private final Map<String, Point> posicionesManualesRedRelacionalVisual = new LinkedHashMap<>();
    private final JComboBox<String> cmbMetricaMatriz;
    private final MapaPreviewPanel mapaDirigido360;
    private final JLabel lblEstadoMapa360;
    private JComboBox<String> cmbAlcanceCriteriosAnalisis;
    private JComboBox<String> cmbUnionCriterioAnalisis;
    private JComboBox<String> cmbCampoCriterioAnalisis;
    private JComboBox<String> cmbOperadorCriterioAnalisis;
    private JTextField txtValorCriterioAnalisis;
    private JButton btnAgregarCriterioAnalisis;
    private JButton btnQuitarCriterioAnalisis;
    private JButton btnLimpiarCriteriosAnalisis;
    private JComboBox<String> cmbGrupoCriterioAnalisis;
    private JComboBox<String> cmbUnionGrupoCriterioAnalisis;
    private JButton btnNuevoGrupoCriterioAnalisis;
    private JButton btnPrevisualizarUniversoAnalisis;
    private final ServicioPaqueteAnalitico servicioPaquete;

    /** Último resultado base disponible para generar el paquete. */
    private ResultadoAnalisisBase ultimoResultado;

    /** Último resultado de análisis unificado. */
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /** Último universo de datos usado para calcular. */
    private UniversoDatosAnalisis ultimoUniversoDatos;

    /** Tarea del análisis principal. */
    private SwingWorker<ResultadoAnalisisUnificado, Void> tareaActual;

    /** Tarea de generación del paquete o reporte analítico. */
    private SwingWorker<?, Void> tareaPaquete;

    /** Último explorador 360 disponible. */
    private ResultadoExploracionEntidad360 ultimoExplorador360;

    /** Última síntesis dirigida disponible. */
    private ResultadoSintesisDirigida360 ultimaSintesisDirigida360;

    /**
     * A map resolution that is still running blocks the map capture, which then returns an empty
     * array.
     */
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapa360;
    /**
     * Always the inverse of the last value passed to setControlesCalculoHabilitados.
     */
    private boolean operacionEnCurso;
    private Timer monitorCalculoAnalisis;
    private long inicioCalculoAnalisisMillis;

    private void iniciarGeneracionPaqueteAnaliticoGeneral(
            final Path carpetaDestino,
            final String baseDestino,
            final boolean incluirDirigido) {
        // Every input is read here, on the event thread, before the worker starts. Later
        // recalculations or UI changes therefore do not reach a package that is already being
        // generated.
        final ResultadoAnalisisBase resultadoPaquete = ultimoResultado;
        final ResultadoAnalisisUnificado resultadoUnificadoPaquete = ultimoResultadoUnificado;
        // The 360 explorer goes into the package only when incluirDirigido is true; otherwise the
        // service receives null.
        final ResultadoExploracionEntidad360 exploradorPaquete =
                incluirDirigido ? ultimoExplorador360 : null;
        // A unified result takes precedence. When one exists, the unified overload of generar is
        // used, and the base result only feeds the network snapshot.
        final boolean paqueteUnificado = ultimoResultadoUnificado != null;
        // The raster is copied here because it comes from the visible UI state, which must not be
        // read from the worker thread.
        final BufferedImage rasterRedPaquete = copiarRasterRedRelacionalActual();
        final RedRelacionalIntegradaVisual redHistoricaPaquete = redVisibleRelacionalVisual;
        final ConfiguracionRedRelacionalVisual configuracionRedPaquete =
                configuracionRedVisualActual();
        final Map<String, Point> posicionesRedPaquete = new LinkedHashMap<>();
        // Entries with a null key or value are skipped. Each Point is copied because Point is
        // mutable.
        for (Map.Entry<String, Point> e : posicionesManualesRedRelacionalVisual.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                posicionesRedPaquete.put(e.getKey(), new Point(e.getValue()));
            }
        }
        final int anchoRedPaquete = anchoBaseRedRelacional();
        final int altoRedPaquete = altoBaseRedRelacional();
        // "ANÁLISIS" is the label used when no data universe has been calculated yet.
        final String universoRedPaquete = ultimoUniversoDatos == null
                ? "ANÁLISIS"
                : ultimoUniversoDatos.getTextoVisible();

        // The controls are disabled before execute(). done() re-enables them in finally, so they
        // come back on both the success path and the failure path.
        setControlesCalculoHabilitados(false);
        lblEstadoFiltros.setText("Generando Paquete Analítico: PDF + XLSX...");

        tareaPaquete = new SwingWorker<ResultadoGeneracionPaqueteAnalitico, Void>() {
            @Override
            protected ResultadoGeneracionPaqueteAnalitico doInBackground() {
                // The snapshot is built on the worker thread, but only from the values captured
                // above.
                SnapshotRedRelacionalReporte redPaquete =
                        construirSnapshotRedRelacionalReporte(
                                rasterRedPaquete,
                                paqueteUnificado,
                                resultadoPaquete,
                                resultadoUnificadoPaquete,
                                redHistoricaPaquete,
                                configuracionRedPaquete,
                                universoRedPaquete,
                                posicionesRedPaquete,
                                anchoRedPaquete,
                                altoRedPaquete);
                if (paqueteUnificado) {
                    return servicioPaquete.generar(
                            carpetaDestino,
                            baseDestino,
                            resultadoUnificadoPaquete,
                            exploradorPaquete,
                            redPaquete);
                }
                return servicioPaquete.generar(
                        carpetaDestino,
                        baseDestino,
                        resultadoPaquete,
                        redPaquete);
            }

            @Override
            protected void done() {
                try {
                    ResultadoGeneracionPaqueteAnalitico generado = get();
                    lblEstadoFiltros.setText("Paquete Analítico generado correctamente: PDF + XLSX.");
                    JOptionPane.showMessageDialog(
                            parent,
                            "Paquete Analítico BELDELOR generado correctamente.\n\n"
                                    + "PDF: " + generado.getArchivoPdf() + "\n"
                                    + "XLSX: " + generado.getArchivoXlsx() + "\n\n"
                                    + "UUID del paquete: " + generado.getUuidPaquete() + "\n"
                                    + "Páginas PDF: " + generado.getResultadoPdf().getRegistro().getPaginas() + "\n"
                                    + "SHA-256 PDF: " + generado.getSha256Pdf() + "\n"
                                    + "SHA-256 XLSX: " + generado.getSha256Xlsx(),
                            "Paquete Analítico BELDELOR",
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // get() wraps failures from doInBackground in an ExecutionException.
                    // Unwrapping it shows the service's own message. If that message is null,
                    // toString() is shown instead.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    mostrarError("No se pudo completar el Paquete Analítico.\n\nDetalle: "
                            + (causa.getMessage() == null ? causa.toString() : causa.getMessage()));
                    lblEstadoFiltros.setText("La generación del Paquete Analítico no pudo completarse.");
                } finally {
                    // Cleared before the controls are re-enabled, so the field is null again by
                    // the time the user can start another job.
                    tareaPaquete = null;
                    setControlesCalculoHabilitados(true);
                }
            }
        };
        tareaPaquete.execute();
    }

    private void iniciarGeneracionPaqueteDirigido(
            final Path carpetaDestino,
            final String baseDestino) {
        final ResultadoExploracionEntidad360 exploradorPaquete = ultimoExplorador360;
        final ResultadoSintesisDirigida360 sintesisPaquete = ultimaSintesisDirigida360;
        // The map is captured on the event thread before the worker starts, because the capture
        // paints and moves a Swing component. An empty array means no image is available.
        final byte[] capturaMapaPaquete = capturarMapaDirigidoActualPng();

        setControlesCalculoHabilitados(false);
        lblEstadoFiltros.setText("Generando Paquete Analítico Dirigido: PDF + XLSX...");

        tareaPaquete = new SwingWorker<ResultadoGeneracionPaqueteAnalitico, Void>() {
            @Override
            protected ResultadoGeneracionPaqueteAnalitico doInBackground() {
                return servicioPaquete.generarDirigido(
                        carpetaDestino,
                        baseDestino,
                        exploradorPaquete,
                        sintesisPaquete,
                        capturaMapaPaquete);
            }

            @Override
            protected void done() {
                try {
                    ResultadoGeneracionPaqueteAnalitico generado = get();
                    lblEstadoFiltros.setText("Paquete Analítico Dirigido generado correctamente.");
                    JOptionPane.showMessageDialog(
                            parent,
                            "Paquete Analítico Dirigido generado correctamente.\n\n"
                                    + "PDF: " + generado.getArchivoPdf() + "\n"
                                    + "XLSX: " + generado.getArchivoXlsx() + "\n\n"
                                    + "UUID del paquete: " + generado.getUuidPaquete() + "\n"
                                    + "Páginas PDF: " + generado.getResultadoPdf().getRegistro().getPaginas() + "\n"
                                    + "SHA-256 PDF: " + generado.getSha256Pdf() + "\n"
                                    + "SHA-256 XLSX: " + generado.getSha256Xlsx(),
                            "Paquete Analítico Dirigido",
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    mostrarError("No se pudo completar el Paquete Analítico Dirigido.\n\nDetalle: "
                            + (causa.getMessage() == null ? causa.toString() : causa.getMessage()));
                    lblEstadoFiltros.setText("La generación del Paquete Analítico Dirigido no pudo completarse.");
                } finally {
                    tareaPaquete = null;
                    setControlesCalculoHabilitados(true);
                }
            }
        };
        tareaPaquete.execute();
    }

    private void iniciarGeneracionReporteDirigido(final Path pdfDestino) {
        final ResultadoExploracionEntidad360 exploradorPaquete = ultimoExplorador360;
        final ResultadoSintesisDirigida360 sintesisPaquete = ultimaSintesisDirigida360;
        // Same capture as the package path, with the same empty-array result when the map is
        // unusable.
        final byte[] capturaMapaPaquete = capturarMapaDirigidoActualPng();

        setControlesCalculoHabilitados(false);
        lblEstadoFiltros.setText("Generando Reporte Analítico Dirigido PDF...");

        tareaPaquete = new SwingWorker<ResultadoGeneracionReporteAnalitico, Void>() {
            @Override
            protected ResultadoGeneracionReporteAnalitico doInBackground() {
                return servicioPaquete.generarReporteDirigido(
                        pdfDestino,
                        exploradorPaquete,
                        sintesisPaquete,
                        "",
                        capturaMapaPaquete);
            }

            @Override
            protected void done() {
                try {
                    ResultadoGeneracionReporteAnalitico generado = get();
                    lblEstadoFiltros.setText("Reporte Analítico Dirigido generado correctamente.");
                    JOptionPane.showMessageDialog(
                            parent,
                            "Reporte Analítico Dirigido generado correctamente.\n\n"
                                    + "PDF: " + generado.getArchivo() + "\n\n"
                                    + "UUID del reporte: " + generado.getRegistro().getUuidReporte() + "\n"
                                    + "Páginas PDF: " + generado.getRegistro().getPaginas() + "\n"
                                    + "SHA-256 PDF: " + generado.getRegistro().getSha256(),
                            "Reporte Analítico Dirigido",
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    mostrarError("No se pudo completar el Reporte Analítico Dirigido.\n\nDetalle: "
                            + (causa.getMessage() == null ? causa.toString() : causa.getMessage()));
                    lblEstadoFiltros.setText("La generación del Reporte Analítico Dirigido no pudo completarse.");
                } finally {
                    tareaPaquete = null;
                    setControlesCalculoHabilitados(true);
                }
            }
        };
        tareaPaquete.execute();
    }

    /**
     * Captura el mapa dirigido como PNG; devuelve un arreglo vacío si no hay
     * representación utilizable. La vista original se restaura tras la captura.
     */
    private byte[] capturarMapaDirigidoActualPng() {
        if (mapaDirigido360 == null) {
            return new byte[0];
        }
        if (tareaMapa360 != null && !tareaMapa360.isDone()) {
            return new byte[0];
        }
        String estado = lblEstadoMapa360 == null ? "" : lblEstadoMapa360.getText();
        String normalizado = estado == null ? "" : estado.trim().toLowerCase(Locale.ROOT);
        if (normalizado.isEmpty()
                || normalizado.startsWith("sin representación")
                || normalizado.startsWith("no se pudo")
                || normalizado.contains("resolviendo")) {
            return new byte[0];
        }
        // The size is read before reframing and fixes the image size. The image uses TYPE_INT_RGB,
        // so it has no alpha channel.
        int ancho = mapaDirigido360.getWidth();
        int alto = mapaDirigido360.getHeight();
        if (ancho < 80 || alto < 80) {
            return new byte[0];
        }
        GeoPosition centroOriginal = null;
        int zoomOriginal = -1;
        boolean restaurar = false;
        try {
            // When there is cartographic content, the map is reframed to show all visible content
            // for the capture. The user's own view is restored in finally.
            if (mapaDirigido360.tieneContenidoCartografico()) {
                centroOriginal = mapaDirigido360.getCentroActual();
                zoomOriginal = mapaDirigido360.getZoomActual();
                // Restoring happens only when a center was read and the zoom is not negative.
                // Otherwise the reframed view stays.
                restaurar = centroOriginal != null && zoomOriginal >= 0;
                mapaDirigido360.encuadrarContenidoVisible();
                mapaDirigido360.revalidate();
            }
            BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = imagen.createGraphics();
            mapaDirigido360.printAll(g);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(imagen, "png", out);
            return out.toByteArray();
        } catch (Exception ex) {
            return new byte[0];
        } finally {
            if (restaurar) {
                try {
                    // A failed restore is ignored so that it cannot discard an image that was
                    // already encoded.
                    mapaDirigido360.aplicarVista(centroOriginal, zoomOriginal);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void iniciarMonitorCalculoAnalisis() {
        // Any previous timer is stopped first, so only one monitor is ever ticking.
        detenerMonitorCalculoAnalisis();
        inicioCalculoAnalisisMillis = System.currentTimeMillis();
        // Ticks every 1000 ms on the event thread. The timer stops itself once tareaActual is null
        // or done.
        monitorCalculoAnalisis = new Timer(1000, e -> {
            if (tareaActual == null || tareaActual.isDone()) {
                detenerMonitorCalculoAnalisis();
                return;
            }
            // Clamped at 0 in case the wall clock moves backwards during the calculation.
            long transcurrido = Math.max(0L, System.currentTimeMillis() - inicioCalculoAnalisisMillis);
            Runtime runtime = Runtime.getRuntime();
            // Heap in use, meaning allocated minus free, shown against the JVM's maximum heap.
            long usados = runtime.totalMemory() - runtime.freeMemory();
            long maximo = runtime.maxMemory();

            lblEstadoFiltros.setText(
                    "Análisis en curso · tiempo "
                            + formatearDuracionMonitor(transcurrido)
                            + " · memoria "
                            + mbMonitor(usados)
                            + " MB / "
                            + mbMonitor(maximo)
                            + " MB · CANCELAR ANÁLISIS permite cancelar.");
        });
        monitorCalculoAnalisis.setRepeats(true);
        monitorCalculoAnalisis.start();
    }

    private void detenerMonitorCalculoAnalisis() {
        if (monitorCalculoAnalisis != null) {
            monitorCalculoAnalisis.stop();
            monitorCalculoAnalisis = null;
        }
    }

    /**
     * Formats elapsed time as HH:MM:SS, with seconds truncated. For example, 3,725,000 ms is 3725
     * s, which becomes 01:02:05. Hours do not wrap at 24, so 100 hours or more gives a wider
     * field.
     */
    private String formatearDuracionMonitor(long milisegundos) {
        long segundos = Math.max(0L, milisegundos / 1000L);
        long horas = segundos / 3600L;
        long minutos = (segundos % 3600L) / 60L;
        long resto = segundos % 60L;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", horas, minutos, resto);
    }

    /**
     * Whole mebibytes, truncated. For example, 1,572,864 bytes gives 1.
     */
    private long mbMonitor(long bytes) {
        return Math.max(0L, bytes / (1024L * 1024L));
    }

    /**
     * false locks every calculation and filter control for the duration of a background job; true
     * unlocks them.
     */
    private void setControlesCalculoHabilitados(boolean habilitados) {
        operacionEnCurso = !habilitados;
        if (habilitados) {
            // The "ANALIZAR" label is restored only when the controls are unlocked.
            btnActualizar.setText("ANALIZAR");
        }
        btnRestablecer.setEnabled(habilitados);
        // The package button is enabled only when there is something reportable, even when the
        // controls are unlocked.
        btnGenerarPaquete.setEnabled(habilitados && hayResultadoReportable());
        cmbUniversoDatos.setEnabled(habilitados);
        chkLlamadas.setEnabled(habilitados);
        chkSms.setEnabled(habilitados);
        chkGprs.setEnabled(habilitados);
        chkOtros.setEnabled(habilitados);
        chkTodoPeriodo.setEnabled(habilitados);
        cmbCriterioEspacial.setEnabled(habilitados);
        cmbMetricaMatriz.setEnabled(habilitados);
        txtVentana.setEnabled(habilitados);
        txtRecurrencia.setEnabled(habilitados);
        if (cmbPerfilCalculo != null) {
            cmbPerfilCalculo.setEnabled(habilitados);
        }
        if (cmbAlcanceCriteriosAnalisis != null) {
            cmbAlcanceCriteriosAnalisis.setEnabled(habilitados);
        }
        // When locking, the criteria editors are forced off. When unlocking, they are not
        // blanket-enabled: actualizarHabilitacionCriteriosAnalisis decides their state.
        if (!habilitados) {
            if (cmbUnionCriterioAnalisis != null) {
                cmbUnionCriterioAnalisis.setEnabled(false);
            }
            if (cmbCampoCriterioAnalisis != null) {
                cmbCampoCriterioAnalisis.setEnabled(false);
            }
            if (cmbOperadorCriterioAnalisis != null) {
                cmbOperadorCriterioAnalisis.setEnabled(false);
            }
            if (txtValorCriterioAnalisis != null) {
                txtValorCriterioAnalisis.setEnabled(false);
            }
            if (btnAgregarCriterioAnalisis != null) {
                btnAgregarCriterioAnalisis.setEnabled(false);
            }
            if (btnQuitarCriterioAnalisis != null) {
                btnQuitarCriterioAnalisis.setEnabled(false);
            }
            if (btnLimpiarCriteriosAnalisis != null) {
                btnLimpiarCriteriosAnalisis.setEnabled(false);
            }
            if (cmbGrupoCriterioAnalisis != null) {
                cmbGrupoCriterioAnalisis.setEnabled(false);
            }
            if (cmbUnionGrupoCriterioAnalisis != null) {
                cmbUnionGrupoCriterioAnalisis.setEnabled(false);
            }
            if (btnNuevoGrupoCriterioAnalisis != null) {
                btnNuevoGrupoCriterioAnalisis.setEnabled(false);
            }
            if (btnPrevisualizarUniversoAnalisis != null) {
                btnPrevisualizarUniversoAnalisis.setEnabled(false);
            }
        }
        for (JCheckBox controlFamilia : controlesFamiliasAnalisis()) {
            if (controlFamilia != null) {
                controlFamilia.setEnabled(habilitados);
            }
        }
        // On unlock, these updates re-derive state that depends on the period, the universe and
        // the criteria. Turning those controls on unconditionally would bypass those rules.
        if (habilitados) {
            actualizarEstadoPeriodo();
            actualizarControlesPorUniverso();
            actualizarHabilitacionCriteriosAnalisis();
        } else {
            cmbRepresentacion.setEnabled(false);
            listaAbonados.setEnabled(false);
            if (chkTodosAbonados != null) {
                chkTodosAbonados.setEnabled(false);
            }
            if (chkSinAsignar != null) {
                chkSinAsignar.setEnabled(false);
            }
            listaFuentesOtras.setEnabled(false);
            chkTodasFuentesOtras.setEnabled(false);
            btnActualizar.setEnabled(false);
            txtDesde.setEnabled(false);
            txtHasta.setEnabled(false);
        }
        // Runs in both states, so the cartographic actions always match operacionEnCurso.
        actualizarEstadoAccionesCartograficas();
    }

}
