package Controladores;
import Herramientas.ExportadorPdfRedRelacionalVisual;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.EstadoCaminosRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;
import Servicios.GeneradorFundamentoRedRelacionalXLSX;
import Servicios.ServicioFundamentoRedRelacional;
import Servicios.ServicioHashForense;
import Servicios.ServicioReferenciasFundamentoRedRelacional;
import Servicios.ServicioTrazabilidadExportacionForense;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ControladorAnalisis {

    private final Component parent;

    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;

    /**
     * Only whether this map is empty is read in this file. It sets the manual-adjustment flag of
     * the PDF context.
     */
    private final Map<String, Point> posicionesManualesRedRelacionalVisual =
            new LinkedHashMap<>();

    private ResultadoAnalisisBase ultimoResultado;

    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    private UniversoDatosAnalisis ultimoUniversoDatos;

    /**
     * This holds the worker's outcome for done(). xlsx is null when no XLSX was generated.
     * registradaForense is true only when a session was active and every record was confirmed.
     */
    private static final class ResultadoExportacionRedRelacionalPdf {

        final java.io.File pdf;
        final java.io.File xlsx;
        final DocumentoFundamentoRedRelacional fundamento;
        final boolean registradaForense;

        ResultadoExportacionRedRelacionalPdf(java.io.File pdf, java.io.File xlsx,
                DocumentoFundamentoRedRelacional fundamento,
                boolean registradaForense) {

            this.pdf = pdf;
            this.xlsx = xlsx;
            this.fundamento = fundamento;
            this.registradaForense = registradaForense;
        }
    }

    private void guardarPdfRedRelacionalVisual(
            byte[] png) {

        // An absent or empty image ends the export silently, before any dialog is shown.
        if (png == null || png.length == 0) {

            return;
        }

        // When the path scope is not accepted for export, nothing is asked or written.
        if (!validarAlcanceCaminosParaExportar()) {

            return;
        }

        JFileChooser fileChooser =
                new JFileChooser();

        fileChooser.setDialogTitle(
                "Exportar RED de relaciones a PDF");

        fileChooser.setFileFilter(
                new FileNameExtensionFilter(
                        "Documento PDF (*.pdf)",
                        "pdf"));

        // The timestamp has minute precision, for example eight date digits, "_" and four time
        // digits. Two exports in the same minute with the same scope propose the same name, and
        // the overwrite check below then applies.
        String instante =
                java.time.LocalDateTime
                        .now()
                        .format(
                                java.time
                                        .format
                                        .DateTimeFormatter
                                        .ofPattern(
                                                "yyyyMMdd_HHmm"));

        String idConjuntoRed =
                idConjuntoRedRelacionalActual();

        fileChooser.setSelectedFile(
                new java.io.File(
                        "RED_RELACIONAL_"
                                + idConjuntoRed
                                + sufijoAlcanceArchivoRedRelacional()
                                + "_"
                                + instante
                                + ".pdf"));

        int opcion =
                fileChooser.showSaveDialog(
                        parent);

        if (opcion != JFileChooser.APPROVE_OPTION) {

            return;
        }

        java.io.File archivoSeleccionado =
                fileChooser.getSelectedFile();

        if (archivoSeleccionado == null) {

            return;
        }

        // The check ignores case, so "Caso.PDF" is kept as is, while "Caso" becomes "Caso.pdf" in
        // the same folder.
        if (!archivoSeleccionado
                .getName()
                .toLowerCase(Locale.ROOT)
                .endsWith(".pdf")) {

            archivoSeleccionado =
                    new java.io.File(
                            archivoSeleccionado
                                    .getParentFile(),
                            archivoSeleccionado
                                    .getName()
                                    + ".pdf");
        }

        final File destino =
                archivoSeleccionado
                        .getAbsoluteFile();
        // The XLSX path is derived from the absolute PDF path, so both files always land in the
        // same folder.
        final File destinoXlsx =
                archivoBasesRedRelacional(destino);

        // Overwriting is confirmed once for the pair. Declining cancels the whole export,
        // including the XLSX.
        if (destino.exists()
                || destinoXlsx.exists()) {

            StringBuilder msg =
                    new StringBuilder(
                            "Uno o más archivos de esta salida ya existen:\n\n");

            if (destino.exists()) {
                msg.append(destino.getName())
                        .append('\n');
            }

            if (destinoXlsx.exists()) {
                msg.append(destinoXlsx.getName())
                        .append(" (se actualizará o retirará según corresponda a la nueva exportación)\n");
            }

            msg.append("\n¿Desea continuar?");

            int respuesta =
                    JOptionPane.showConfirmDialog(
                            parent,
                            msg.toString(),
                            "Exportar RED",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

            if (respuesta != JOptionPane.YES_OPTION) {

                return;
            }
        }

        // La exportación relacional conserva el universo y los
        // resultados del análisis congelados al momento de iniciarla.
        // Así, un análisis posterior no puede mezclarse con el fundamento
        // del PDF que se está generando en segundo plano.
        final UniversoDatosAnalisis universoSnapshot =
                ultimoUniversoDatos;
        final ResultadoAnalisisBase resultadoHistoricoSnapshot =
                ultimoResultado;
        final ResultadoAnalisisUnificado resultadoUnificadoSnapshot =
                ultimoResultadoUnificado;
        final RedRelacionalIntegradaVisual redHistoricaSnapshot =
                redVisibleRelacionalVisual;
        final ConfiguracionRedRelacionalVisual configuracionSnapshot =
                configuracionRedVisualActual();

        // The context is built on the calling thread as well, because it reads controller fields
        // such as the visible network and the manual positions.
        ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto =
                construirContextoDocumentoPdfRedRelacional();
        final EstadoCaminosRedRelacionalVisual estadoCaminosSnapshot =
                estadoCaminosRedRelacionalActual();

        SwingWorker<ResultadoExportacionRedRelacionalPdf, Void>
                tarea =
                        new SwingWorker<ResultadoExportacionRedRelacionalPdf, Void>() {

                    @Override
                    protected ResultadoExportacionRedRelacionalPdf
                            doInBackground()
                            throws Exception {

                        ServicioFundamentoRedRelacional
                                servicioFundamento =
                                        new ServicioFundamentoRedRelacional();

                        DocumentoFundamentoRedRelacional
                                fundamento =
                                        construirFundamentoDocumentoPdfRedRelacional(
                                                servicioFundamento,
                                                contexto,
                                                universoSnapshot,
                                                resultadoHistoricoSnapshot,
                                                resultadoUnificadoSnapshot,
                                                redHistoricaSnapshot,
                                                configuracionSnapshot);

                        // Limiting to paths applies only when a path state exists and actually has
                        // paths. Otherwise the full fundamento is exported.
                        if (estadoCaminosSnapshot != null
                                && estadoCaminosSnapshot.tieneCaminos()) {
                            fundamento =
                                    servicioFundamento.limitarACaminos(
                                            fundamento,
                                            estadoCaminosSnapshot,
                                            estadoCaminosSnapshot.isMostrarTodos());
                        }

                        // The XLSX decision is taken after path limiting, so the 60-reference
                        // threshold is measured on the limited fundamento.
                        boolean generarXlsx =
                                requiereXlsxFundamentoRed(fundamento);
                        // This count is computed once and reused for both preparations and both
                        // forensic results, so PDF and XLSX report the same figure.
                        int registrosAsociados =
                                cantidadRegistrosAsociadosRed(
                                        fundamento, contexto);

                        // La trazabilidad se prepara antes de generar los
                        // archivos; PDF y XLSX se registran juntos como lote.
                        ServicioTrazabilidadExportacionForense
                                trazabilidad =
                                        new ServicioTrazabilidadExportacionForense();
                        PreparacionExportacionForense
                                preparacionPdf = null;
                        PreparacionExportacionForense
                                preparacionXlsx = null;
                        Path temporalPdf = null;
                        Path temporalXlsx = null;
                        Path respaldoPdf = null;
                        Path respaldoXlsx = null;
                        boolean publicadoPdf = false;
                        boolean publicadoXlsx = false;
                        boolean registrada = false;

                        try {
                            String detalleInicial =
                                    construirDetalleForensePdfRedRelacional(
                                            contexto,
                                            fundamento,
                                            generarXlsx ? "PDF+XLSX" : "PDF");

                            // The PDF preparation is always requested. Whether anything is
                            // registered depends only on isActiva at the end, so exports outside a
                            // session still produce files.
                            preparacionPdf =
                                    trazabilidad.prepararExportacion(
                                            "RED_RELACIONAL",
                                            "PDF",
                                            "ANALISIS_RELACIONES_RED",
                                            destino,
                                            registrosAsociados,
                                            null,
                                            detalleInicial);

                            if (generarXlsx) {
                                preparacionXlsx =
                                        trazabilidad.prepararExportacion(
                                                "RED_RELACIONAL",
                                                "XLSX",
                                                "ANALISIS_RELACIONES_RED",
                                                destinoXlsx,
                                                registrosAsociados,
                                                null,
                                                detalleInicial);
                            }

                            java.io.File carpetaDestino =
                                    destino.getParentFile();
                            if (carpetaDestino != null) {
                                Files.createDirectories(
                                        carpetaDestino.toPath());
                            }
                            // Temporaries and backups are created in the destination folder
                            // itself. When the destination has no parent, the current working
                            // directory is used instead.
                            Path carpetaTemporal =
                                    carpetaDestino == null
                                            ? new File(".").getAbsoluteFile().toPath()
                                            : carpetaDestino.toPath();

                            if (generarXlsx) {
                                temporalXlsx =
                                        Files.createTempFile(
                                                carpetaTemporal,
                                                ".beldelor-red-bases-",
                                                ".xlsx.tmp");
                                new GeneradorFundamentoRedRelacionalXLSX()
                                        .generar(
                                                temporalXlsx,
                                                fundamento,
                                                destino.getName(),
                                                contexto);
                                String shaXlsx =
                                        new ServicioHashForense()
                                                .calcularSha256Archivo(
                                                        temporalXlsx.toFile());
                                // The XLSX name, SHA-256 and size are attached to the fundamento
                                // before the PDF is exported with that same fundamento. The XLSX
                                // must therefore be generated first, and it must not be
                                // regenerated after this point.
                                fundamento.asociarXlsx(
                                        destinoXlsx.getName(),
                                        shaXlsx,
                                        Files.size(temporalXlsx));
                            }

                            temporalPdf =
                                    Files.createTempFile(
                                            carpetaTemporal,
                                            ".beldelor-red-",
                                            ".pdf.tmp");
                            ExportadorPdfRedRelacionalVisual.exportar(
                                    png,
                                    temporalPdf.toFile(),
                                    contexto,
                                    fundamento);

                            // Backups of any existing outputs are taken only after both new files
                            // exist as temporaries, so a failure while generating leaves the
                            // previous PDF and XLSX untouched in place.
                            if (destino.exists()) {
                                respaldoPdf =
                                        crearRespaldoTemporalRed(
                                                carpetaTemporal,
                                                ".beldelor-red-pdf-anterior-",
                                                destino.toPath());
                            }
                            if (destinoXlsx.exists()) {
                                respaldoXlsx =
                                        crearRespaldoTemporalRed(
                                                carpetaTemporal,
                                                ".beldelor-red-xlsx-anterior-",
                                                destinoXlsx.toPath());
                            }

                            // The XLSX is published before the PDF. Clearing the temporary
                            // reference right after each move keeps the finally block from
                            // deleting a file that is now the published output. The publicado
                            // flags record which destinations this run actually wrote.
                            if (generarXlsx) {
                                moverArchivoRedPdf(
                                        temporalXlsx,
                                        destinoXlsx.toPath());
                                temporalXlsx = null;
                                publicadoXlsx = true;
                            }

                            moverArchivoRedPdf(
                                    temporalPdf,
                                    destino.toPath());
                            temporalPdf = null;
                            publicadoPdf = true;

                            // Si la sesión forense ya estaba activa, la
                            // operación debe quedar registrada con todos los
                            // artefactos publicados. Cualquier rechazo aparece
                            // antes de limpiar los respaldos y la recuperación
                            // restaura los archivos anteriores.
                            boolean sesionForenseActiva =
                                    preparacionPdf != null
                                            && preparacionPdf.isActiva();

                            if (sesionForenseActiva) {
                                List<PreparacionExportacionForense>
                                        preparaciones =
                                                new ArrayList<PreparacionExportacionForense>();
                                List<ResultadoExportacionForense>
                                        resultados =
                                                new ArrayList<ResultadoExportacionForense>();

                                preparaciones.add(preparacionPdf);
                                resultados.add(
                                        resultadoForenseRed(
                                                destino,
                                                registrosAsociados,
                                                "Red relacional PDF generada correctamente.",
                                                construirDetalleForensePdfRedRelacional(
                                                        contexto,
                                                        fundamento,
                                                        generarXlsx ? "PDF+XLSX" : "PDF")));

                                if (generarXlsx) {
                                    preparaciones.add(preparacionXlsx);
                                    resultados.add(
                                            resultadoForenseRed(
                                                    destinoXlsx,
                                                    registrosAsociados,
                                                    "Bases de la red relacional XLSX generadas correctamente.",
                                                    construirDetalleForensePdfRedRelacional(
                                                            contexto,
                                                            fundamento,
                                                            "XLSX")));
                                }

                                List<RegistroExportacionForense>
                                        registros =
                                                trazabilidad
                                                        .registrarResultadosAtomicos(
                                                                preparaciones,
                                                                resultados);

                                // Throwing here sends control to the catch block. While registrada
                                // is still false, that block removes the freshly published files
                                // and restores the backups, so an unconfirmed registration never
                                // leaves new outputs behind.
                                if (registros == null
                                        || registros.size()
                                                != preparaciones.size()) {
                                    throw new IllegalStateException(
                                            "La salida fue generada, pero no pudo confirmarse su registro completo en la sesión forense activa.");
                                }

                                // Every returned record must carry positive export and operation
                                // ids. A null record or an id of 0 counts as incomplete
                                // traceability and triggers the same rollback.
                                for (RegistroExportacionForense registro
                                        : registros) {
                                    if (registro == null
                                            || registro.getIdExportacion() <= 0L
                                            || registro.getIdOperacion() <= 0L) {
                                        throw new IllegalStateException(
                                                "La salida fue generada, pero su trazabilidad forense quedó incompleta.");
                                    }
                                }
                                registrada = true;
                            }

                            // Backups are discarded only after registration is confirmed, or when
                            // no session was active. Nulling them afterwards keeps the finally
                            // block from acting on them a second time.
                            borrarSilenciosoRed(respaldoPdf);
                            respaldoPdf = null;
                            borrarSilenciosoRed(respaldoXlsx);
                            respaldoXlsx = null;
                            return new ResultadoExportacionRedRelacionalPdf(
                                    destino,
                                    generarXlsx ? destinoXlsx : null,
                                    fundamento,
                                    sesionForenseActiva);

                        } catch (Exception ex) {
                            // A failure is recorded only when the preparation belongs to an active
                            // session and the batch was not already registered. Errors while
                            // recording the failure are swallowed so that the original exception
                            // is the one rethrown.
                            if (preparacionPdf != null
                                    && preparacionPdf.isActiva()
                                    && !registrada) {
                                try {
                                    trazabilidad.registrarFallo(
                                            preparacionPdf,
                                            "Falló la exportación PDF de la red relacional.",
                                            construirDetalleForensePdfRedRelacional(
                                                    contexto,
                                                    fundamento,
                                                    "PDF"));
                                } catch (Exception ignorada) {}
                            }
                            if (preparacionXlsx != null
                                    && preparacionXlsx.isActiva()
                                    && !registrada) {
                                try {
                                    trazabilidad.registrarFallo(
                                            preparacionXlsx,
                                            "Falló la exportación XLSX asociada a la red relacional.",
                                            construirDetalleForensePdfRedRelacional(
                                                    contexto,
                                                    fundamento,
                                                    "XLSX"));
                                } catch (Exception ignorada) {}
                            }
                            // Solo se borran destinos que esta operación ya
                            // publicó. Si se sobrescribió una salida previa,
                            // el respaldo se restaura para preservarla.
                            if (publicadoPdf) {
                                borrarSilenciosoRed(destino.toPath());
                            }
                            if (publicadoXlsx) {
                                borrarSilenciosoRed(destinoXlsx.toPath());
                            }
                            restaurarRespaldoRed(respaldoPdf, destino.toPath());
                            respaldoPdf = null;
                            restaurarRespaldoRed(respaldoXlsx, destinoXlsx.toPath());
                            respaldoXlsx = null;
                            // Rethrowing makes get() in done() fail with an ExecutionException,
                            // which done() unwraps to show the real cause.
                            throw ex;
                        } finally {
                            // On success the temporaries and backups are already null here. After
                            // a failure this removes whatever was left half-written or was not
                            // restored.
                            borrarSilenciosoRed(temporalPdf);
                            borrarSilenciosoRed(temporalXlsx);
                            borrarSilenciosoRed(respaldoPdf);
                            borrarSilenciosoRed(respaldoXlsx);
                        }
                    }

                    @Override
                    protected void done() {

                        try {

                            ResultadoExportacionRedRelacionalPdf resultado =
                                    get();

                            StringBuilder confirmacion =
                                    new StringBuilder();
                            confirmacion.append(
                                            "RED exportada correctamente a PDF.\n")
                                    .append(resultado.pdf.getAbsolutePath());
                            if (resultado.xlsx != null) {
                                // The "60 referencias" wording matches the 60L threshold in
                                // requiereXlsxFundamentoRed, and the two must be changed together.
                                confirmacion
                                        .append("\n\nPor superar las 60 referencias se generó también:\n")
                                        .append(resultado.xlsx.getAbsolutePath())
                                        .append("\nSHA-256 XLSX: ")
                                        .append(resultado.fundamento.getSha256Xlsx());
                            }
                            if (resultado.registradaForense) {
                                confirmacion.append(
                                        "\n\nLa salida quedó registrada en la sesión forense activa.");
                            }

                            JOptionPane.showMessageDialog(
                                    parent,
                                    confirmacion.toString(),
                                    "Exportar RED",
                                    JOptionPane.INFORMATION_MESSAGE);

                        } catch (Exception ex) {

                            // Exceptions from get() wrap the worker's failure, so the cause is
                            // preferred. When the message is blank, the exception's simple class
                            // name is shown instead.
                            Throwable causa =
                                    ex.getCause() == null
                                            ? ex : ex.getCause();
                            String mensaje = causa.getMessage();
                            if (mensaje == null || mensaje.trim().isEmpty()) {
                                mensaje = causa.getClass().getSimpleName();
                            }

                            JOptionPane.showMessageDialog(
                                    parent,
                                    "No se pudo exportar la RED a PDF.\n"
                                            + mensaje,
                                    "Exportar RED",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };

        tarea.execute();
    }

    private ExportadorPdfRedRelacionalVisual.ContextoDocumento
            construirContextoDocumentoPdfRedRelacional() {

        ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto =
                new ExportadorPdfRedRelacionalVisual.ContextoDocumento();

        String idAnalisis = "";

        // The unified result's analysis id takes precedence over the base result's. With neither
        // present, the id stays empty.
        if (ultimoResultadoUnificado != null) {

            idAnalisis = ultimoResultadoUnificado.getIdAnalisis();

        } else if (ultimoResultado != null) {

            idAnalisis = ultimoResultado.getIdAnalisis();
        }

        String universo =
                ultimoUniversoDatos == null
                        ? "--"
                        : ultimoUniversoDatos.getTextoVisible();

        int nodos = 0;
        int relaciones = 0;
        int hojas = 0;
        int abonadosAnalizados = 0;

        // Los conteos del documento se toman de la red relacional visible
        // en pantalla.
        RedRelacionalIntegradaVisual redDocumento =
                redVisibleRelacionalVisual;

        if (redDocumento != null) {

            nodos = redDocumento.getNodos().size();

            relaciones = redDocumento.getAristas().size();

            hojas = redDocumento.getCantidadHojas();

            for (RedRelacionalIntegradaVisual.Nodo nodo
                    : redDocumento.getNodos()) {

                // Null nodes are skipped. Only ABONADO_ANALIZADO nodes add to the analysed
                // subscriber count.
                if (nodo != null
                        && nodo.getTipo()
                        == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO) {

                    abonadosAnalizados++;
                }
            }
        }

        String uuidDocumento =
                UUID.randomUUID().toString();

        // A random UUID string is always 36 characters, so this keeps its first 18, which is three
        // groups. For example "123e4567-e89b-12d3-..." gives "Red-Relacional-123e4567-e89b-12d3".
        // Each call produces a new id.
        String idDocumento =
                "Red-Relacional-"
                        + uuidDocumento.substring(
                                0,
                                Math.min(
                                        18,
                                        uuidDocumento.length()));

        ConfiguracionRedRelacionalVisual cfg =
                configuracionRedVisualActual();

        String idConjunto =
                idConjuntoRedRelacionalActual();

        contexto.setIdDocumento(idDocumento);

        contexto.setIdAnalisis(idAnalisis);

        contexto.setIdConjunto(idConjunto);

        contexto.setUniverso(universo);

        contexto.setVistaVisual(
                cfg.getVista()
                        .getTextoVisible());

        contexto.setMinimoEventosVisual(
                cfg.getMinimoEventos());

        contexto.setMaximoContactosVisual(
                cfg.getMaximoContactos()
                        == Integer.MAX_VALUE
                        ? "Todos los contactos"
                        : String.valueOf(
                                cfg.getMaximoContactos()));

        contexto.setMostrarNexosVisual(
                cfg.isMostrarNexos());

        contexto.setBusquedaVisual(
                cfg.getBusqueda());

        contexto.setModoBusquedaVisual(
                cfg.isBuscarTodas()
                        ? "Todas"
                        : "Cualquiera");

        contexto.setTituloDocumento(
                "Red de Relaciones");

        contexto.setDescripcion(
                "Representación relacional del universo analizado");

        contexto.setCantidadNodos(nodos);

        contexto.setCantidadRelaciones(relaciones);

        contexto.setCantidadHojas(hojas);

        contexto.setCantidadAbonadosAnalizados(
                abonadosAnalizados);

        // Any entry in the manual position map marks the layout as manually adjusted.
        contexto.setPosicionAjustadaManualmente(
                !posicionesManualesRedRelacionalVisual.isEmpty());

        contexto.setFechaHoraExportacion(
                LocalDateTime.now());

        aplicarAlcanceVisualAlContexto(
                contexto,
                estadoCaminosRedRelacionalActual());

        return contexto;
    }

    /**
     * This builds the fundamento only from the snapshot arguments and the context, so it can run
     * off the UI thread. The historical form is used only for the LLAMADAS_SMS_GPRS universe with
     * a historical result. Otherwise the unified result is used, and without either an empty
     * document is returned.
     */
    private DocumentoFundamentoRedRelacional construirFundamentoDocumentoPdfRedRelacional(
            ServicioFundamentoRedRelacional servicio,
            ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto,
            UniversoDatosAnalisis universoSnapshot,
            ResultadoAnalisisBase resultadoHistoricoSnapshot,
            ResultadoAnalisisUnificado resultadoUnificadoSnapshot,
            RedRelacionalIntegradaVisual redVisibleSnapshot,
            ConfiguracionRedRelacionalVisual configuracionSnapshot) {

        // A null context yields empty document id and universe strings rather than failing.
        String idDocumento =
                contexto == null
                        ? ""
                        : contexto.getIdDocumento();

        String universo =
                contexto == null
                        ? ""
                        : contexto.getUniverso();

        if (universoSnapshot ==
                UniversoDatosAnalisis.LLAMADAS_SMS_GPRS
                && resultadoHistoricoSnapshot != null) {

            return servicio.construirHistorico(
                    idDocumento,
                    universo,
                    redVisibleSnapshot,
                    resultadoHistoricoSnapshot);
        }

        if (resultadoUnificadoSnapshot != null) {

            return servicio.construirUnificado(
                    idDocumento,
                    universo,
                    resultadoUnificadoSnapshot,
                    configuracionSnapshot);
        }

        return new DocumentoFundamentoRedRelacional();
    }

    /**
     * A null fundamento never requires an XLSX. Otherwise the reference service decides against
     * the fixed threshold of 60.
     */
    private boolean requiereXlsxFundamentoRed(
            DocumentoFundamentoRedRelacional fundamento)
            throws Exception {
        if (fundamento == null) {
            return false;
        }
        return new ServicioReferenciasFundamentoRedRelacional()
                .superaUmbral(
                        fundamento,
                        60L);
    }

    /**
     * This sums the row quantities, skipping null rows and counting negative quantities as 0. The
     * sum saturates at Long.MAX_VALUE instead of wrapping, so rows of Long.MAX_VALUE and 5 return
     * Long.MAX_VALUE.
     */
    private long cantidadIndicadoresFundamentoRed(
            DocumentoFundamentoRedRelacional fundamento) {
        if (fundamento == null) {
            return 0L;
        }
        long total = 0L;
        for (DocumentoFundamentoRedRelacional.FilaFundamento fila
                : fundamento.getFundamentos()) {
            if (fila == null) {
                continue;
            }
            long valor = Math.max(0L, fila.getCantidad());
            if (Long.MAX_VALUE - total < valor) {
                return Long.MAX_VALUE;
            }
            total += valor;
        }
        return total;
    }

    /**
     * The larger of the documentary references and the indicator sum is used. For example, 40
     * references and 75 indicators give 75. If both are 0 and the context has 12 nodes and 15
     * relations, the result is 27. The value is clamped to the range 0 to Integer.MAX_VALUE.
     */
    private int cantidadRegistrosAsociadosRed(
            DocumentoFundamentoRedRelacional fundamento,
            ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto) {
        long total = fundamento == null
                ? 0L
                : Math.max(
                        fundamento.getCantidadReferenciasDocumentales(),
                        cantidadIndicadoresFundamentoRed(fundamento));
        if (total <= 0L && contexto != null) {
            total = (long) contexto.getCantidadNodos()
                    + contexto.getCantidadRelaciones();
        }
        return total > Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : (int) Math.max(0L, total);
    }

    /**
     * The name becomes the PDF base plus "_BASES.xlsx" in the same folder, for example "Caso.PDF"
     * gives "Caso_BASES.xlsx". A null PDF gives "RED_RELACIONAL_BASES.xlsx" in the working
     * directory. A name starting with ".pdf" has no base before the dot, so it is kept whole.
     */
    private java.io.File archivoBasesRedRelacional(
            java.io.File pdf) {
        java.io.File absoluto =
                pdf == null
                        ? new java.io.File("RED_RELACIONAL.pdf")
                        : pdf.getAbsoluteFile();
        String nombre = absoluto.getName();
        int punto =
                nombre.toLowerCase(Locale.ROOT).lastIndexOf(".pdf");
        String base =
                punto > 0 ? nombre.substring(0, punto) : nombre;
        java.io.File carpeta = absoluto.getParentFile();
        return new java.io.File(
                carpeta == null
                        ? new java.io.File(".")
                        : carpeta,
                base + "_BASES.xlsx");
    }

    /**
     * Results built here are always marked GENERADA with 0 omitted records, so they must be used
     * only after the file is published.
     */
    private ResultadoExportacionForense resultadoForenseRed(
            java.io.File archivo,
            int registrosAsociados,
            String mensaje,
            String observaciones) {

        ResultadoExportacionForense resultado =
                new ResultadoExportacionForense();
        resultado.setEstado(EstadoExportacionForense.GENERADA);
        resultado.setArchivoGenerado(archivo);
        resultado.setMensaje(mensaje);
        resultado.setCantidadRegistrosExportados(registrosAsociados);
        resultado.setCantidadRegistrosOmitidos(0);
        resultado.setObservaciones(observaciones);
        return resultado;
    }

    /**
     * This overload describes a PDF with no fundamento, passing null and "PDF" to the full form.
     */
    private String construirDetalleForensePdfRedRelacional(
            ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto) {

        return construirDetalleForensePdfRedRelacional(
                contexto,
                null,
                "PDF");
    }

}
