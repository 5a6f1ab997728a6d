/*
 * Writes event rows to XLSX files with Apache POI in three ways: a plain one-sheet planilla, a
 * consolidated book built fully in memory with XSSF, and the same consolidated book written row by
 * row with SXSSF for large inputs. Both book paths number GENERAL events 1, 2, 3… by position (the
 * book-local "Ord.") and key that number by id_evento. The per-abonado sheets and SIN ASIGNAR then
 * reuse it to point back at GENERAL. Sheets appear in a fixed order when present: GENERAL,
 * metadata, ABONADOS, one sheet per abonado, numeric aliases and SIN ASIGNAR. Metadata and aliases
 * are hidden at the end. Export failures inside the main work are caught and returned in a
 * ResultadoExportacionXLSX, and the streaming path also drives MonitorExportacionCentral for
 * progress and cancellation.
 */
package Renvatix;

import Modelo.Abonado;
import Modelo.AbonadoAlias;
import Modelo.DatosLibroBeldelorXLSX;
import Modelo.DatosLibroBeldelorXLSXStreaming;
import Modelo.EventoCelda;

import Servicios.MonitorExportacionCentral;
import Servicios.ServicioModoOperacionLibroBeldelor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exportador XLSX del sistema BELDELOR.
 */
public class ExportadorXLSX {

    /**
     * Sheet names of the consolidated book. All five are reserved, compared in upper case, when
     * per-abonado sheet names are built, so no abonado sheet can take one of them. HOJA_META and
     * HOJA_ALIASES_NUMERICOS are hidden just before saving.
     */
    public static final String HOJA_META = "_BELDELOR_META";
    public static final String HOJA_GENERAL = "GENERAL";
    public static final String HOJA_ABONADOS = "ABONADOS";
    public static final String HOJA_SIN_ASIGNAR = "SIN ASIGNAR";
    public static final String HOJA_ALIASES_NUMERICOS = "_ABONADO_NUMEROS";

    /**
     * Written as the FORMATO and VERSION rows of the metadata sheet in both book paths.
     */
    public static final String FORMATO_LIBRO = "BELDELOR_XLSX";
    public static final String VERSION_LIBRO = "7.5.1";
    /**
     * Header of the extra column written right after the visible headers in every book event
     * sheet. The value comes from determinarModoOperacionExportado, and the column is hidden after
     * the rows are written.
     */
    public static final String COLUMNA_TECNICA_MODO_OPERACION = "MODO_OPERACION";

    /**
     * Sheets whose last row index is at most this value get POI's full autoSizeColumn. Larger
     * sheets get a cheaper estimate from their first MAX_FILAS_MUESTRA_ANCHO rows.
     */
    private static final int MAX_FILAS_AUTOSIZE_COMPLETO = 3000;
    /**
     * Also caps how many events each RastreadorAnchos measures in the streaming path.
     */
    private static final int MAX_FILAS_MUESTRA_ANCHO = 400;
    /**
     * Column widths are in 1/256 of a character, so the clamp range runs from about 9.8 characters
     * (2500/256) to about 70.3 characters (18000/256).
     */
    private static final int ANCHO_MINIMO_COLUMNA = 2500;
    private static final int ANCHO_MAXIMO_COLUMNA = 18000;
    /**
     * The XLSX row limit. One row of every event sheet holds the headers, which leaves
     * MAX_EVENTOS_POR_HOJA = 1048575 data rows per sheet.
     */
    private static final int MAX_FILAS_XLSX = 1048576;
    private static final int MAX_EVENTOS_POR_HOJA = MAX_FILAS_XLSX - 1;
    /**
     * SXSSF keeps only this many recent rows of each sheet in memory and flushes older rows to
     * temporary files. Flushed rows can't be read again, which is why the streaming path measures
     * widths while writing instead of autosizing afterwards.
     */
    private static final int VENTANA_FILAS_SXSSF = 200;

    /**
     * Exporta una planilla simple de una sola hoja con los eventos recibidos.
     */
    public ResultadoExportacionXLSX exportarPlanillaBeldelor(List<EventoCelda> eventos,
                                                            File archivoDestino,
                                                            String[] encabezados,
                                                            String nombreHoja) {
        // Single-sheet export: no Ord. renumbering, no technical column, no metadata. Column 0 is
        // the event's own getOrden value.
        ResultadoExportacionXLSX resultado = new ResultadoExportacionXLSX();

        // An empty or null list returns before any file is touched, with zero received records.
        if (eventos == null || eventos.isEmpty()) {
            resultado.setExitoso(false);
            resultado.setMensaje("No hay registros para exportar.");
            resultado.setRegistrosRecibidos(0);
            return resultado;
        }

        // The received count is set before the destination check, so a null destination still
        // reports how many records came in.
        resultado.setRegistrosRecibidos(eventos.size());

        if (archivoDestino == null) {
            resultado.setExitoso(false);
            resultado.setMensaje("El archivo de destino no es válido.");
            return resultado;
        }

        // The destination always ends in ".xlsx", the headers always have 15 entries, and the
        // sheet name has no Excel-forbidden characters and at most 31 characters.
        File destinoFinal = asegurarExtensionXLSX(archivoDestino);
        String[] headers = normalizarEncabezados(encabezados);
        String hojaSegura = limpiarNombreHoja(nombreHoja);

        // Try-with-resources closes the workbook on every exit. Any exception, including one from
        // writing the file, becomes a failed result carrying the exception message instead of
        // propagating.
        try (Workbook workbook = new XSSFWorkbook()) {
            CellStyle estiloEncabezado = crearEstiloEncabezado(workbook);
            CellStyle estiloTexto = crearEstiloTexto(workbook);

            Sheet hoja = workbook.createSheet(hojaSegura);
            crearEncabezados(hoja, headers, estiloEncabezado);

            // Row 0 holds the headers. The row index advances only when an event is written, so
            // skipped null events leave no blank rows. For example, three events with the middle
            // one null fill rows 1 and 2.
            int filaExcel = 1;
            for (EventoCelda evento : eventos) {
                if (evento == null) {
                    resultado.incrementarOmitidos();
                    resultado.agregarError("Registro nulo omitido.");
                    continue;
                }

                Row fila = hoja.createRow(filaExcel++);
                escribirEvento(fila, 0, evento, estiloTexto);
                resultado.incrementarExportados();
            }

            // Widths are set after all rows exist, because the autosize/sample logic reads the
            // written cells.
            ajustarColumnas(hoja, headers.length);
            escribirArchivo(workbook, destinoFinal);

            resultado.setArchivoGenerado(destinoFinal);
            // The file may be written even when every event was null. It then has only a header
            // row and the result is marked unsuccessful.
            resultado.setExitoso(resultado.getRegistrosExportados() > 0);
            resultado.setMensaje(resultado.isExitoso()
                    ? "Planilla BELDELOR exportada correctamente."
                    : "No se exportaron registros válidos a la planilla BELDELOR.");
        } catch (Exception ex) {
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo exportar la planilla BELDELOR.");
            resultado.agregarError(ex.getMessage());
        }

        return resultado;
    }

    /**
     * Exportador consolidado. Genera un libro XLSX en memoria.
     */
    public ResultadoExportacionXLSX exportarLibroBeldelor7(DatosLibroBeldelorXLSX datos,
                                                          File archivoDestino,
                                                          String[] encabezadosVisibles) {
        // In-memory consolidated book. Every row of every sheet lives in the XSSFWorkbook until
        // the single write at the end, so it suits sizes that fit in the heap.
        ResultadoExportacionXLSX resultado = new ResultadoExportacionXLSX();

        // Only an empty GENERAL stops the export. An empty abonado list or an empty SIN ASIGNAR
        // list still produces a book.
        if (datos == null || datos.getEventosGeneral().isEmpty()) {
            resultado.setExitoso(false);
            resultado.setMensaje("No hay registros en General para exportar.");
            return resultado;
        }

        if (archivoDestino == null) {
            resultado.setExitoso(false);
            resultado.setMensaje("El archivo de destino no es válido.");
            return resultado;
        }

        List<EventoCelda> general = datos.getEventosGeneral();
        resultado.setRegistrosRecibidos(general.size());

        // Same 15-column normalization as the planilla. The hidden technical column is appended to
        // these headers per sheet, not here.
        String[] headers = normalizarEncabezados(encabezadosVisibles);
        File destinoFinal = asegurarExtensionXLSX(archivoDestino);

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            CellStyle estiloEncabezado = crearEstiloEncabezado(workbook);
            CellStyle estiloTexto = crearEstiloTexto(workbook);
            CellStyle estiloMetaClave = crearEstiloMetaClave(workbook);

            // The maps are built before any sheet exists. A missing or repeated id_evento, or a
            // repeated abonado id, throws here and ends in the catch with no file written.
            // Example: GENERAL ids [57, 12, 90] map to Ord. "1", "2", "3", so an abonado sheet
            // listing event 90 shows Ord. 3.
            Map<Integer, String> referenciasEventos = construirReferenciasEventosPorOrden(general);
            Map<Long, String> referenciasAbonados = construirReferenciasAbonados(datos.getVistasAbonados());
            Map<Long, String> nombresHojas = construirNombresHojasAbonados(datos.getVistasAbonados());

            // Creation order fixes the tab order: GENERAL first, then the metadata sheet, then the
            // optional tabs below.
            crearHojaGeneral(workbook, general, referenciasEventos, headers, estiloEncabezado, estiloTexto, resultado);
            crearHojaMeta(workbook, datos, estiloMetaClave, estiloTexto);

            if (datos.isIncluirPestanas()) {
                crearHojaAbonados(workbook,
                        datos.getVistasAbonados(),
                        referenciasAbonados,
                        nombresHojas,
                        estiloEncabezado,
                        estiloTexto);

                // Each abonado sheet name comes from nombresHojas, keyed by the same abonado id
                // used to build it, so the lookup matches one entry per vista.
                for (DatosLibroBeldelorXLSX.VistaAbonado vista : datos.getVistasAbonados()) {
                    crearHojaVistaAbonado(workbook,
                            vista,
                            nombresHojas.get(vista.getAbonado().getIdAbonado()),
                            referenciasEventos,
                            headers,
                            estiloEncabezado,
                            estiloTexto,
                            resultado);
                }

                crearHojaAliasesNumericos(workbook,
                        datos.getVistasAbonados(),
                        referenciasAbonados,
                        estiloEncabezado,
                        estiloTexto);

                // SIN ASIGNAR is created only when there are events for it, so the sheet may be
                // missing from a book with tabs.
                if (!datos.getEventosSinAsignar().isEmpty()) {
                    crearHojaSinAsignar(workbook,
                            datos.getEventosSinAsignar(),
                            referenciasEventos,
                            headers,
                            estiloEncabezado,
                            estiloTexto,
                            resultado);
                }
            }

            // Both helpers tolerate a missing sheet. Activating GENERAL makes the book open on it
            // even though hidden sheets follow.
            ocultarHojaSiExiste(workbook, HOJA_META);
            ocultarHojaSiExiste(workbook, HOJA_ALIASES_NUMERICOS);
            workbook.setActiveSheet(workbook.getSheetIndex(HOJA_GENERAL));
            escribirArchivo(workbook, destinoFinal);

            resultado.setArchivoGenerado(destinoFinal);
            // Success counts only GENERAL rows. Rows dropped from abonado or SIN ASIGNAR sheets
            // add error messages but don't change this outcome.
            resultado.setExitoso(resultado.getRegistrosExportados() > 0);
            resultado.setMensaje(resultado.isExitoso()
                    ? "Libro BELDELOR 7.5.1 exportado correctamente."
                    : "No se pudieron exportar registros válidos.");
        } catch (Exception ex) {
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo exportar el Libro BELDELOR.");
            resultado.agregarError(ex.getMessage());
        }

        return resultado;
    }

    /**
     * Exportador streaming para bases grandes. Usa SXSSF: GENERAL, hojas por
     * abonado, SIN ASIGNAR y metadatos quedan dentro de un solo XLSX.
     */
    public ResultadoExportacionXLSX exportarLibroBeldelor7Streaming(DatosLibroBeldelorXLSXStreaming datos,
                                                                   File archivoDestino,
                                                                   String[] encabezadosVisibles) {
        // Streaming consolidated book. Events are pulled from datos.getFuenteEventos() in three
        // passes (GENERAL, abonado relations, SIN ASIGNAR), and only the id→Ord. map and per-sheet
        // counters stay in memory. Counts declared by datos are checked against what each pass
        // delivers, and any mismatch aborts the export.
        ResultadoExportacionXLSX resultado = new ResultadoExportacionXLSX();
        SXSSFWorkbook workbook = null;
        // Becomes true only just before the file is opened for writing. The error handlers delete
        // the destination only then, so an existing file at that path survives failures that
        // happen earlier.
        boolean escrituraIniciada = false;
        // Computed outside the try so the catch blocks can reach the path for cleanup. A null
        // destination stays null and is rejected inside the try.
        File destinoFinal = archivoDestino == null ? null : asegurarExtensionXLSX(archivoDestino);

        try {
            if (datos == null || datos.getCantidadEventosGeneral() <= 0L) {
                resultado.setExitoso(false);
                resultado.setMensaje("No hay registros en General para exportar.");
                return resultado;
            }

            if (destinoFinal == null) {
                resultado.setExitoso(false);
                resultado.setMensaje("El archivo de destino no es válido.");
                return resultado;
            }

            // Rejects sheets above the XLSX row limit before any work starts. This also guarantees
            // the GENERAL count fits the int casts below.
            validarCapacidadLibroStreaming(datos);
            resultado.setRegistrosRecibidos((int) datos.getCantidadEventosGeneral());

            // One unit per row that will be written across GENERAL, abonado sheets and SIN
            // ASIGNAR, so progress reaches the total only when the last pass ends.
            final long totalTrabajoMonitor = calcularTotalTrabajoStreaming(datos);
            // Single-element arrays let the lambdas below update counters, since lambdas can only
            // capture effectively final locals.
            final long[] procesadosMonitor = new long[] {0L};
            MonitorExportacionCentral.iniciar("LIBRO BELDELOR", totalTrabajoMonitor,
                    "Preparando Libro BELDELOR...", destinoFinal.getName());

            String[] headers = normalizarEncabezados(encabezadosVisibles);
            workbook = new SXSSFWorkbook(VENTANA_FILAS_SXSSF);
            // Compresses the temporary files SXSSF uses for flushed rows, which trades CPU for
            // disk space on large books.
            workbook.setCompressTempFiles(true);

            CellStyle estiloEncabezado = crearEstiloEncabezado(workbook);
            CellStyle estiloTexto = crearEstiloTexto(workbook);
            CellStyle estiloMetaClave = crearEstiloMetaClave(workbook);

            // Sized from the expected GENERAL count so that it normally never has to resize while
            // GENERAL is read.
            MapaEnteroEntero ordenLibroPorId = new MapaEnteroEntero((int) datos.getCantidadEventosGeneral());

            Sheet hojaGeneral = workbook.createSheet(HOJA_GENERAL);
            crearEncabezadosLibro(hojaGeneral, headers, estiloEncabezado);
            // Starts with the header lengths and then measures up to the first 400 events.
            RastreadorAnchos anchosGeneral = new RastreadorAnchos(headers);
            final int[] filaGeneral = new int[] {1};
            final int[] ordenLibro = new int[] {0};
            // First pass: every GENERAL event gets the next Ord. and its row in one step. The
            // id→Ord. map filled here is required by both later passes, so this pass must run
            // first.
            datos.getFuenteEventos().recorrerGeneral(evento -> {
                verificarCancelacionMonitor();
                // Unlike the in-memory path, an invalid event aborts the whole export rather than
                // being skipped, because later passes could not resolve it.
                if (evento == null || evento.getIdEvento() == null || evento.getIdEvento().intValue() <= 0) {
                    throw new IllegalStateException("GENERAL contiene un evento sin id_evento válido.");
                }
                // Ord. counts from 1. put throws on a repeated id_evento, which also aborts the
                // export.
                int ord = ++ordenLibro[0];
                ordenLibroPorId.put(evento.getIdEvento(), ord);
                Row fila = hojaGeneral.createRow(filaGeneral[0]++);
                escribirEventoLibro(fila, 0, evento, ord, estiloTexto);
                anchosGeneral.registrarEvento(ord, evento);
                resultado.incrementarExportados();

                procesadosMonitor[0]++;
                notificarProgresoStreaming(procesadosMonitor[0], totalTrabajoMonitor,
                        "Escribiendo GENERAL...", "Ord. " + ord);
            });
            // Detects a source that delivered more or fewer events than declared. Example: 10000
            // declared but 9998 read throws, and the file is never written.
            if (ordenLibro[0] != datos.getCantidadEventosGeneral()) {
                throw new IllegalStateException("La Base de Datos devolvió una cantidad de eventos distinta de la "
                        + "cantidad preparada para GENERAL. Esperados: " + datos.getCantidadEventosGeneral()
                        + "; recorridos: " + ordenLibro[0] + ".");
            }
            // Widths are applied only after the pass, since the maximum is known only after every
            // sampled row. The hidden column index equals headers.length (15), where the technical
            // column was written.
            anchosGeneral.aplicar(hojaGeneral);
            ocultarColumnaModoOperacion(hojaGeneral, headers.length);

            crearHojaMetaStreaming(workbook, datos, estiloMetaClave, estiloTexto);

            if (datos.isIncluirPestanas()) {
                Map<Long, String> referenciasAbonados = construirReferenciasAbonadosStreaming(datos.getVistasAbonados());
                Map<Long, String> nombresHojas = construirNombresHojasAbonadosStreaming(datos.getVistasAbonados());

                // All abonado sheets and their headers are created before the relation pass,
                // because that pass may deliver rows for any abonado in any order and appends each
                // to its sheet's next free row.
                Map<Long, EstadoHojaAbonado> hojasAbonados = crearHojasAbonadosStreaming(workbook,
                        datos.getVistasAbonados(),
                        referenciasAbonados,
                        nombresHojas,
                        headers,
                        estiloEncabezado,
                        estiloTexto);

                // Second pass: each (abonado id, event) relation is routed to that abonado's
                // sheet. A relation for an abonado outside the vistas, or for an event without an
                // id, aborts the export.
                datos.getFuenteEventos().recorrerRelacionesAbonados((idAbonado, evento) -> {
                    verificarCancelacionMonitor();
                    EstadoHojaAbonado estadoHoja = hojasAbonados.get(idAbonado);
                    if (estadoHoja == null) {
                        throw new IllegalStateException("Se encontró una relación para el abonado " + idAbonado
                                + " que no pertenece al alcance del libro.");
                    }
                    if (evento == null || evento.getIdEvento() == null) {
                        throw new IllegalStateException("Una relación de abonado no posee id_evento.");
                    }
                    // get returns 0 for an id not present, and stored values are always positive,
                    // so ord <= 0 means the event never appeared in GENERAL.
                    int ord = ordenLibroPorId.get(evento.getIdEvento());
                    if (ord <= 0) {
                        throw new IllegalStateException("El evento " + evento.getIdEvento()
                                + " relacionado con el abonado " + idAbonado + " no existe en GENERAL.");
                    }
                    Row fila = estadoHoja.hoja.createRow(estadoHoja.siguienteFila++);
                    escribirEventoLibro(fila, 0, evento, ord, estiloTexto);
                    estadoHoja.anchos.registrarEvento(ord, evento);
                    estadoHoja.eventosEscritos++;

                    procesadosMonitor[0]++;
                    notificarProgresoStreaming(procesadosMonitor[0], totalTrabajoMonitor,
                            "Escribiendo pestañas de abonados...", estadoHoja.numeroAbonado);
                });

                // Every abonado sheet must have received exactly its declared count. Example: an
                // abonado declared with 40 events that received 39 relations aborts the export
                // before any file is written.
                for (EstadoHojaAbonado estado : hojasAbonados.values()) {
                    if (estado.eventosEscritos != estado.cantidadEsperada) {
                        throw new IllegalStateException("La hoja del abonado " + estado.numeroAbonado
                                + " esperaba " + estado.cantidadEsperada + " relaciones y recibió "
                                + estado.eventosEscritos + ".");
                    }
                    estado.anchos.aplicar(estado.hoja);
                    ocultarColumnaModoOperacion(estado.hoja, headers.length);
                }

                // Alias rows come straight from the vistas, not from the event source, so they
                // need no cancellation check or progress update.
                crearHojaAliasesNumericosStreaming(workbook,
                        datos.getVistasAbonados(),
                        referenciasAbonados,
                        estiloEncabezado,
                        estiloTexto);

                // Third pass, guarded by the declared count rather than by reading the source.
                // With a declared count of 0 the source is never asked for SIN ASIGNAR events.
                if (datos.getCantidadSinAsignar() > 0L) {
                    Sheet hojaSinAsignar = workbook.createSheet(HOJA_SIN_ASIGNAR);
                    crearEncabezadosLibro(hojaSinAsignar, headers, estiloEncabezado);
                    RastreadorAnchos anchosSinAsignar = new RastreadorAnchos(headers);
                    final int[] filaSinAsignar = new int[] {1};
                    final long[] escritosSinAsignar = new long[] {0L};
                    datos.getFuenteEventos().recorrerSinAsignar(evento -> {
                        verificarCancelacionMonitor();
                        if (evento == null || evento.getIdEvento() == null) {
                            throw new IllegalStateException("SIN ASIGNAR contiene un evento sin id_evento.");
                        }
                        // SIN ASIGNAR rows must also exist in GENERAL, so they show the same Ord.
                        // as their GENERAL row.
                        int ord = ordenLibroPorId.get(evento.getIdEvento());
                        if (ord <= 0) {
                            throw new IllegalStateException("El evento SIN ASIGNAR " + evento.getIdEvento()
                                    + " no existe en GENERAL.");
                        }
                        Row fila = hojaSinAsignar.createRow(filaSinAsignar[0]++);
                        escribirEventoLibro(fila, 0, evento, ord, estiloTexto);
                        anchosSinAsignar.registrarEvento(ord, evento);
                        escritosSinAsignar[0]++;
                        procesadosMonitor[0]++;
                        notificarProgresoStreaming(procesadosMonitor[0], totalTrabajoMonitor,
                                "Escribiendo SIN ASIGNAR...", "Evento " + escritosSinAsignar[0]);
                    });
                    // Same declared-versus-delivered check as for GENERAL and the abonado sheets.
                    if (escritosSinAsignar[0] != datos.getCantidadSinAsignar()) {
                        throw new IllegalStateException("SIN ASIGNAR esperaba " + datos.getCantidadSinAsignar()
                                + " eventos y recibió " + escritosSinAsignar[0] + ".");
                    }
                    anchosSinAsignar.aplicar(hojaSinAsignar);
                    ocultarColumnaModoOperacion(hojaSinAsignar, headers.length);
                }
            }

            ocultarHojaSiExiste(workbook, HOJA_META);
            ocultarHojaSiExiste(workbook, HOJA_ALIASES_NUMERICOS);
            workbook.setActiveSheet(workbook.getSheetIndex(HOJA_GENERAL));
            // This is the last cancellation point. Once saving starts it runs to the end, and only
            // an error can still stop it.
            verificarCancelacionMonitor();
            MonitorExportacionCentral.actualizarIndeterminado("Guardando XLSX...", destinoFinal.getName());
            escrituraIniciada = true;
            // Writing flushes all rows held in the SXSSF temporary files into the final file.
            escribirArchivo(workbook, destinoFinal);

            resultado.setArchivoGenerado(destinoFinal);
            resultado.setExitoso(resultado.getRegistrosExportados() > 0);
            resultado.setMensaje(resultado.isExitoso()
                    ? "Libro BELDELOR 7.5.1 exportado correctamente."
                    : "No se pudieron exportar registros válidos.");
            // The monitor is closed as completed or failed so its state matches the returned
            // result.
            if (resultado.isExitoso()) {
                MonitorExportacionCentral.completar(destinoFinal.getName());
            } else {
                MonitorExportacionCentral.fallar(resultado.getMensaje());
            }
        } catch (CancellationException cancelacion) {
            resultado.setExitoso(false);
            resultado.setCancelado(true);
            resultado.setMensaje("La exportación del Libro BELDELOR fue cancelada.");
            MonitorExportacionCentral.cancelarCompletado("Cancelada antes de guardar el XLSX definitivo.");
        } catch (OutOfMemoryError err) {
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo exportar el Libro BELDELOR por falta de memoria.");
            resultado.agregarError("La exportación no pudo completarse por falta de memoria disponible: "
                    + valor(err.getMessage()));
            if (escrituraIniciada) {
                eliminarArchivoParcial(destinoFinal);
            }
            MonitorExportacionCentral.fallar(resultado.getMensaje());
        } catch (Exception ex) {
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo exportar el Libro BELDELOR.");
            resultado.agregarError(ex.getMessage());
            if (escrituraIniciada) {
                eliminarArchivoParcial(destinoFinal);
            }
            MonitorExportacionCentral.fallar(resultado.getMensaje());
        } finally {
            if (workbook != null) {
                try { workbook.close(); } catch (Exception ignored) {}
                try { workbook.dispose(); } catch (Exception ignored) {}
            }
        }

        return resultado;
    }

    /**
     * Negative counts count as zero and null vistas are skipped. Abonado and SIN ASIGNAR work
     * counts only when tabs are included, matching the passes that actually run. Example: GENERAL
     * 5000, abonados 1200 and 800, SIN ASIGNAR 300 gives 7300.
     */
    private long calcularTotalTrabajoStreaming(DatosLibroBeldelorXLSXStreaming datos) {
        if (datos == null) {
            return 0L;
        }
        long total = Math.max(0L, datos.getCantidadEventosGeneral());
        if (datos.isIncluirPestanas()) {
            for (DatosLibroBeldelorXLSXStreaming.VistaAbonado vista : datos.getVistasAbonados()) {
                if (vista != null) {
                    total += Math.max(0L, vista.getCantidadEventos());
                }
            }
            total += Math.max(0L, datos.getCantidadSinAsignar());
        }
        return total;
    }

    /**
     * Throttles monitor updates to every 2000 rows plus the final row. With a total of 7300 the
     * monitor is updated at 2000, 4000, 6000 and 7300.
     */
    private void notificarProgresoStreaming(long procesados, long total, String etapa, String detalle) {
        if (procesados % 2000L == 0L || procesados >= total) {
            MonitorExportacionCentral.actualizar(procesados, total, etapa, detalle);
        }
    }

    /**
     * Turns an operator's cancel request into a CancellationException. It is thrown from inside
     * the source's callbacks and caught by the streaming export's cancellation handler.
     */
    private void verificarCancelacionMonitor() {
        if (MonitorExportacionCentral.isCancelacionSolicitada()) {
            throw new CancellationException("Exportación cancelada por el operador.");
        }
    }

    /**
     * Each sheet is checked on its own. Several sheets may each hold up to 1048575 events, since
     * the row limit applies per sheet.
     */
    private void validarCapacidadLibroStreaming(DatosLibroBeldelorXLSXStreaming datos) {
        if (datos.getCantidadEventosGeneral() > MAX_EVENTOS_POR_HOJA) {
            throw new IllegalStateException("GENERAL contiene " + datos.getCantidadEventosGeneral()
                    + " eventos y excede el máximo de " + MAX_EVENTOS_POR_HOJA
                    + " registros de datos admitidos por una hoja XLSX.");
        }
        if (datos.getCantidadSinAsignar() > MAX_EVENTOS_POR_HOJA) {
            throw new IllegalStateException("SIN ASIGNAR excede el máximo de filas de una hoja XLSX.");
        }
        for (DatosLibroBeldelorXLSXStreaming.VistaAbonado vista : datos.getVistasAbonados()) {
            if (vista.getCantidadEventos() > MAX_EVENTOS_POR_HOJA) {
                throw new IllegalStateException("El abonado " + valor(vista.getAbonado().getNumeroMostrado())
                        + " posee " + vista.getCantidadEventos()
                        + " eventos y excede el máximo de una hoja XLSX.");
            }
        }
    }

    /**
     * Ten key/value rows with no header row. TOTAL_EVENTOS is the declared GENERAL count, and
     * CREADO_UTC is the current instant in ISO-8601 UTC form.
     */
    private void crearHojaMetaStreaming(Workbook workbook,
                                        DatosLibroBeldelorXLSXStreaming datos,
                                        CellStyle estiloClave,
                                        CellStyle estiloValor) {
        Sheet hoja = workbook.createSheet(HOJA_META);
        String[][] metadatos = new String[][] {
                {"FORMATO", FORMATO_LIBRO},
                {"VERSION", VERSION_LIBRO},
                {"ESTRUCTURA", datos.isIncluirPestanas() ? "GENERAL_ABONADOS_PESTANAS" : "SOLO_GENERAL"},
                {"INCLUYE_PESTANAS", datos.isIncluirPestanas() ? "SI" : "NO"},
                {"TOTAL_EVENTOS", String.valueOf(datos.getCantidadEventosGeneral())},
                {"TOTAL_ABONADOS", String.valueOf(datos.getCantidadAbonados())},
                {"CREADO_UTC", Instant.now().toString()},
                {"REFERENCIAS", "ORD_LOCAL_DEL_LIBRO_NO_ES_IDENTIDAD_PERSISTENTE"},
                {"CLAVE_RELACION_EVENTO", "Ord."},
                {"MODO_OPERACION_POR_EVENTO", "SI"}
        };

        // Width is measured while writing, as elsewhere in the streaming path, instead of reading
        // cells back.
        RastreadorAnchos anchos = new RastreadorAnchos(2);
        for (int i = 0; i < metadatos.length; i++) {
            Row fila = hoja.createRow(i);
            escribirCelda(fila, 0, metadatos[i][0], estiloClave);
            escribirCelda(fila, 1, metadatos[i][1], estiloValor);
            anchos.registrar(0, metadatos[i][0]);
            anchos.registrar(1, metadatos[i][1]);
        }
        anchos.aplicar(hoja);
    }

    /**
     * Writes the ABONADOS summary (one row per vista, in vista order) and creates each abonado's
     * empty event sheet with headers. Returns per-abonado writing state keyed by abonado id for
     * the relation pass.
     */
    private Map<Long, EstadoHojaAbonado> crearHojasAbonadosStreaming(Workbook workbook,
                                                                     List<DatosLibroBeldelorXLSXStreaming.VistaAbonado> vistas,
                                                                     Map<Long, String> referencias,
                                                                     Map<Long, String> nombresHojas,
                                                                     String[] headers,
                                                                     CellStyle estiloEncabezado,
                                                                     CellStyle estiloTexto) {
        Sheet hojaAbonados = workbook.createSheet(HOJA_ABONADOS);
        String[] encabezados = new String[] {
                "REF_ABONADO", "NUMERO", "ALIAS", "COLOR", "CANTIDAD_EVENTOS", "HOJA"
        };
        crearEncabezados(hojaAbonados, encabezados, estiloEncabezado);
        RastreadorAnchos anchosAbonados = new RastreadorAnchos(encabezados);
        // Order here doesn't matter: entries are looked up by id during the relation pass, and the
        // later check loop only compares counts and sets widths.
        Map<Long, EstadoHojaAbonado> estados = new HashMap<>();
        int filaExcel = 1;

        for (DatosLibroBeldelorXLSXStreaming.VistaAbonado vista : vistas) {
            Abonado abonado = vista.getAbonado();
            Long id = abonado.getIdAbonado();
            String ref = referencias.get(id);
            String nombreHoja = nombresHojas.get(id);
            String cantidad = String.valueOf(vista.getCantidadEventos());
            Row fila = hojaAbonados.createRow(filaExcel++);
            escribirCelda(fila, 0, ref, estiloTexto);
            escribirCelda(fila, 1, valor(abonado.getNumeroMostrado()), estiloTexto);
            escribirCelda(fila, 2, valor(abonado.getAlias()), estiloTexto);
            escribirCelda(fila, 3, valor(abonado.getColorMapa()), estiloTexto);
            escribirCelda(fila, 4, cantidad, estiloTexto);
            escribirCelda(fila, 5, nombreHoja, estiloTexto);
            anchosAbonados.registrar(0, ref);
            anchosAbonados.registrar(1, abonado.getNumeroMostrado());
            anchosAbonados.registrar(2, abonado.getAlias());
            anchosAbonados.registrar(3, abonado.getColorMapa());
            anchosAbonados.registrar(4, cantidad);
            anchosAbonados.registrar(5, nombreHoja);

            // Sheet names come from construirNombresHojasAbonadosStreaming, which keeps them
            // unique case-insensitively and apart from the reserved names, so creating the sheet
            // doesn't clash.
            Sheet hojaVista = workbook.createSheet(nombreHoja);
            crearEncabezadosLibro(hojaVista, headers, estiloEncabezado);
            estados.put(id, new EstadoHojaAbonado(hojaVista, new RastreadorAnchos(headers),
                    vista.getCantidadEventos(), valor(abonado.getNumeroMostrado())));
        }

        anchosAbonados.aplicar(hojaAbonados);

        return estados;
    }

    /**
     * Lists each abonado's numeric aliases under its ABO-nnnn reference. Rows are written
     * directly, without buffering.
     */
    private void crearHojaAliasesNumericosStreaming(Workbook workbook,
                                                    List<DatosLibroBeldelorXLSXStreaming.VistaAbonado> vistas,
                                                    Map<Long, String> referenciasAbonados,
                                                    CellStyle estiloEncabezado,
                                                    CellStyle estiloTexto) {
        // The pre-scan decides whether to create the sheet at all. It looks only at whether any
        // vista has a non-empty alias list, before the individual entries are filtered.
        boolean hayAliases = false;
        for (DatosLibroBeldelorXLSXStreaming.VistaAbonado vista : vistas) {
            if (!vista.getAliasesNumericos().isEmpty()) { hayAliases = true; break; }
        }
        if (!hayAliases) {
            return;
        }

        Sheet hoja = workbook.createSheet(HOJA_ALIASES_NUMERICOS);
        String[] encabezados = new String[] {"REF_ABONADO", "NUMERO_ALIAS", "FUENTE"};
        crearEncabezados(hoja, encabezados, estiloEncabezado);
        RastreadorAnchos anchos = new RastreadorAnchos(encabezados);
        int filaExcel = 1;

        for (DatosLibroBeldelorXLSXStreaming.VistaAbonado vista : vistas) {
            Long idAbonado = vista.getAbonado().getIdAbonado();
            String refAbonado = referenciasAbonados.get(idAbonado);
            // Duplicates are detected per abonado only, so the same number under two abonados
            // yields two rows.
            Set<String> numerosAgregados = new LinkedHashSet<>();

            for (AbonadoAlias alias : vista.getAliasesNumericos()) {
                if (alias == null || valor(alias.getNumeroOriginal()).isEmpty()) {
                    continue;
                }

                String numero = valor(alias.getNumeroOriginal());
                // Upper-casing with Locale.ROOT makes the duplicate check case-insensitive while
                // the row keeps the first spelling seen.
                String clave = numero.toUpperCase(Locale.ROOT);

                if (!numerosAgregados.add(clave)) {
                    continue;
                }

                Row fila = hoja.createRow(filaExcel++);
                escribirCelda(fila, 0, refAbonado, estiloTexto);
                escribirCelda(fila, 1, numero, estiloTexto);
                escribirCelda(fila, 2, valor(alias.getFuente()), estiloTexto);
                anchos.registrar(0, refAbonado);
                anchos.registrar(1, numero);
                anchos.registrar(2, alias.getFuente());
            }
        }

        anchos.aplicar(hoja);
    }

    /**
     * Gives each vista a stable reference in list order: ABO-0001, ABO-0002, and so on. With more
     * than 9999 abonados the number simply widens.
     */
    private Map<Long, String> construirReferenciasAbonadosStreaming(List<DatosLibroBeldelorXLSXStreaming.VistaAbonado> vistas) {
        Map<Long, String> referencias = new LinkedHashMap<>();
        int secuencia = 1;
        for (DatosLibroBeldelorXLSXStreaming.VistaAbonado vista : vistas) {
            Long id = vista.getAbonado().getIdAbonado();
            // put returns the previous value for a repeated id, which makes a duplicate abonado
            // abort the export.
            if (referencias.put(id, String.format(Locale.ROOT, "ABO-%04d", secuencia++)) != null) {
                throw new IllegalStateException("Se recibió dos veces el mismo abonado: " + id);
            }
        }
        return referencias;
    }

    /**
     * Builds one unique, Excel-valid sheet name per abonado from "ABO_" + number, plus "_" + alias
     * when an alias is present. Collisions, including with the reserved sheet names, get "_2",
     * "_3", and so on.
     */
    private Map<Long, String> construirNombresHojasAbonadosStreaming(List<DatosLibroBeldelorXLSXStreaming.VistaAbonado> vistas) {
        Map<Long, String> nombres = new LinkedHashMap<>();
        Set<String> usados = new HashSet<>();
        usados.add(HOJA_GENERAL.toUpperCase(Locale.ROOT));
        usados.add(HOJA_ABONADOS.toUpperCase(Locale.ROOT));
        usados.add(HOJA_SIN_ASIGNAR.toUpperCase(Locale.ROOT));
        usados.add(HOJA_META.toUpperCase(Locale.ROOT));
        usados.add(HOJA_ALIASES_NUMERICOS.toUpperCase(Locale.ROOT));
        int secuencia = 1;

        for (DatosLibroBeldelorXLSXStreaming.VistaAbonado vista : vistas) {
            Abonado abonado = vista.getAbonado();
            String base = "ABO_" + valor(abonado.getNumeroMostrado());
            if (!valor(abonado.getAlias()).isEmpty()) {
                base += "_" + abonado.getAlias();
            }
            // Replaces forbidden characters, collapses whitespace and cuts the name to 31
            // characters.
            base = limpiarNombreHoja(base);
            if (base.isEmpty() || HOJA_GENERAL.equalsIgnoreCase(base)) {
                base = String.format(Locale.ROOT, "ABONADO_%04d", secuencia);
            }
            // Example: a base of exactly 31 characters that is already taken becomes its first 29
            // characters + "_2". The base is shortened just enough that the suffix still fits in
            // 31.
            String candidato = limitarNombreHoja(base, 31);
            int sufijo = 2;
            while (usados.contains(candidato.toUpperCase(Locale.ROOT))) {
                String textoSufijo = "_" + sufijo++;
                candidato = limitarNombreHoja(base, 31 - textoSufijo.length()) + textoSufijo;
            }
            usados.add(candidato.toUpperCase(Locale.ROOT));
            nombres.put(abonado.getIdAbonado(), candidato);
            secuencia++;
        }

        return nombres;
    }

    /**
     * If the file can't be deleted now, it is scheduled for deletion at JVM exit. Failures here
     * are swallowed so cleanup never masks the original error.
     */
    private void eliminarArchivoParcial(File archivo) {
        if (archivo == null || !archivo.exists()) {
            return;
        }
        try {
            if (!archivo.delete()) {
                archivo.deleteOnExit();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writing state of one abonado sheet during the streaming relation pass: where the next row
     * goes and how many rows arrived versus how many were declared.
     */
    private static final class EstadoHojaAbonado {
        private final Sheet hoja;
        private final RastreadorAnchos anchos;
        private final long cantidadEsperada;
        private final String numeroAbonado;
        /**
         * Starts at 1 because row 0 holds the headers.
         */
        private int siguienteFila;
        private long eventosEscritos;

        private EstadoHojaAbonado(Sheet hoja, RastreadorAnchos anchos, long cantidadEsperada, String numeroAbonado) {
            this.hoja = hoja;
            this.anchos = anchos;
            this.cantidadEsperada = cantidadEsperada;
            this.numeroAbonado = numeroAbonado;
            this.siguienteFila = 1;
            this.eventosEscritos = 0L;
        }
    }

    /**
     * Tracks the longest text per column as rows are written, so streaming sheets can get widths
     * without reading flushed rows back. Columns outside the tracked range are ignored.
     */
    private final class RastreadorAnchos {
        private final int[] maximos;
        private int eventosMuestreados;

        private RastreadorAnchos(int cantidadColumnas) {
            // At least one column, so an empty header array still gives a valid tracker.
            this.maximos = new int[Math.max(1, cantidadColumnas)];
            this.eventosMuestreados = 0;
        }

        /**
         * Header lengths count, so a column is never narrower than its header text allows.
         */
        private RastreadorAnchos(String[] encabezados) {
            this(encabezados == null ? 1 : encabezados.length);
            if (encabezados != null) {
                for (int i = 0; i < encabezados.length; i++) {
                    registrar(i, encabezados[i]);
                }
            }
        }

        /**
         * Only the first 400 events are measured. Later rows keep the widths from that sample.
         * Column 0 measures the book Ord. rather than the event's own order value. The technical
         * column index 15 is outside the 15 tracked columns, so it is never measured.
         */
        private void registrarEvento(int ordenLibro, EventoCelda evento) {
            if (evento == null || eventosMuestreados >= MAX_FILAS_MUESTRA_ANCHO) {
                return;
            }
            eventosMuestreados++;
            registrar(0, String.valueOf(ordenLibro));
            registrar(1, evento.getIdCelda());
            registrar(2, evento.getCalle());
            registrar(3, evento.getNro());
            registrar(4, evento.getLocalidad());
            registrar(5, evento.getProvincia());
            registrar(6, evento.getLatitud());
            registrar(7, evento.getLongitud());
            registrar(8, evento.getAzimut());
            registrar(9, evento.getRadioCobertura());
            registrar(10, evento.getApertura());
            registrar(11, evento.getOrigen());
            registrar(12, evento.getDestino());
            registrar(13, evento.getInicio());
            registrar(14, evento.getFin());
        }

        /**
         * Null counts as length 0, and out-of-range columns are silently ignored.
         */
        private void registrar(int columna, String texto) {
            if (columna < 0 || columna >= maximos.length) {
                return;
            }
            int longitud = texto == null ? 0 : texto.length();
            if (longitud > maximos[columna]) {
                maximos[columna] = longitud;
            }
        }

        /**
         * Same formula as the sampled autosize: (length + 3) × 256, clamped. A 12-character
         * maximum gives 15 × 256 = 3840, while 0 gives 768, which is raised to 2500.
         */
        private void aplicar(Sheet hoja) {
            if (hoja == null) {
                return;
            }
            for (int i = 0; i < maximos.length; i++) {
                int anchoEstimado = (maximos[i] + 3) * 256;
                int anchoSeguro = Math.max(ANCHO_MINIMO_COLUMNA, Math.min(ANCHO_MAXIMO_COLUMNA, anchoEstimado));
                hoja.setColumnWidth(i, anchoSeguro);
            }
        }
    }

    /**
     * Open-addressing map from positive int to positive int with linear probing. Key 0 marks an
     * empty slot, which is why keys and values must be positive and why get can return 0 for
     * "absent". It holds id_evento→Ord. for streaming GENERAL without boxing each entry.
     */
    private static final class MapaEnteroEntero {
        private int[] claves;
        private int[] valores;
        private int mascara;
        private int cantidad;
        private int limiteRedimension;

        /**
         * Capacity is the smallest power of two at or above expected/0.65, with a minimum of 16.
         * Example: 1000 expected gives ceil(1538.5) = 1539, so capacity 2048 and a resize
         * threshold of int(0.70 × 2048) = 1433, which leaves room for all 1000 without resizing.
         */
        private MapaEnteroEntero(int cantidadEsperada) {
            int capacidad = 16;
            long objetivo = Math.max(16L, (long) Math.ceil(Math.max(1, cantidadEsperada) / 0.65d));
            while (capacidad < objetivo && capacidad < (1 << 30)) {
                capacidad <<= 1;
            }
            this.claves = new int[capacidad];
            this.valores = new int[capacidad];
            this.mascara = capacidad - 1;
            this.limiteRedimension = (int) (capacidad * 0.70d);
        }

        /**
         * Rejects non-positive pairs, since 0 is the empty-slot marker and 0 from get means
         * "missing".
         */
        private void put(int clave, int valor) {
            if (clave <= 0 || valor <= 0) {
                throw new IllegalArgumentException("La correspondencia del libro requiere enteros positivos.");
            }
            // The map is resized before inserting, which keeps the table below 70% full so probing
            // always finds an empty slot.
            if (cantidad >= limiteRedimension) {
                redimensionar();
            }
            int indice = indice(clave);
            while (true) {
                if (claves[indice] == 0) {
                    claves[indice] = clave;
                    valores[indice] = valor;
                    cantidad++;
                    return;
                }
                // A repeated key is treated as a repeated id_evento in GENERAL, so an existing
                // entry is never overwritten.
                if (claves[indice] == clave) {
                    throw new IllegalStateException("GENERAL contiene un id_evento repetido: " + clave);
                }
                indice = (indice + 1) & mascara;
            }
        }

        /**
         * Probes from the hashed slot until an empty slot is reached. An empty slot ends the
         * search because entries are never removed.
         */
        private int get(int clave) {
            if (clave <= 0) {
                return 0;
            }
            int indice = indice(clave);
            while (claves[indice] != 0) {
                if (claves[indice] == clave) {
                    return valores[indice];
                }
                indice = (indice + 1) & mascara;
            }
            return 0;
        }

        /**
         * Multiplies the key, then folds the high 16 bits into the low ones before masking. The
         * mask keeps only the low bits, so without the fold sequential ids would depend on the low
         * bits alone.
         */
        private int indice(int clave) {
            int h = clave * 0x9E3779B9;
            h ^= (h >>> 16);
            return h & mascara;
        }

        /**
         * Doubles the capacity and reinserts every entry, since each slot depends on the mask. It
         * stops at 2^30 slots.
         */
        private void redimensionar() {
            if (claves.length >= (1 << 30)) {
                throw new IllegalStateException("La correspondencia de eventos excede la capacidad admitida.");
            }
            int[] clavesAnteriores = claves;
            int[] valoresAnteriores = valores;
            int nuevaCapacidad = claves.length << 1;
            claves = new int[nuevaCapacidad];
            valores = new int[nuevaCapacidad];
            mascara = nuevaCapacidad - 1;
            limiteRedimension = (int) (nuevaCapacidad * 0.70d);
            cantidad = 0;
            for (int i = 0; i < clavesAnteriores.length; i++) {
                if (clavesAnteriores[i] != 0) {
                    insertarSinRedimensionar(clavesAnteriores[i], valoresAnteriores[i]);
                }
            }
        }

        /**
         * Used only during a resize. The keys come from a map that already had no duplicates, so
         * no equality check is needed.
         */
        private void insertarSinRedimensionar(int clave, int valor) {
            int indice = indice(clave);
            while (claves[indice] != 0) {
                indice = (indice + 1) & mascara;
            }
            claves[indice] = clave;
            valores[indice] = valor;
            cantidad++;
        }
    }

    /**
     * Delegado de exportarPlanillaBeldelor.
     */
    public ResultadoExportacionXLSX exportarEventos(List<EventoCelda> eventos,
                                                    File archivoDestino,
                                                    String[] encabezados,
                                                    String nombreHoja) {
        // Same arguments and result as exportarPlanillaBeldelor.
        return exportarPlanillaBeldelor(eventos, archivoDestino, encabezados, nombreHoja);
    }

    /**
     * Same ten key/value rows as the streaming metadata, except TOTAL_EVENTOS comes from
     * datos.getCantidadEventos() and widths come from ajustarColumnas.
     */
    private void crearHojaMeta(XSSFWorkbook workbook,
                               DatosLibroBeldelorXLSX datos,
                               CellStyle estiloClave,
                               CellStyle estiloValor) {
        Sheet hoja = workbook.createSheet(HOJA_META);

        String[][] metadatos = new String[][]{
                {"FORMATO", FORMATO_LIBRO},
                {"VERSION", VERSION_LIBRO},
                {"ESTRUCTURA", datos.isIncluirPestanas() ? "GENERAL_ABONADOS_PESTANAS" : "SOLO_GENERAL"},
                {"INCLUYE_PESTANAS", datos.isIncluirPestanas() ? "SI" : "NO"},
                {"TOTAL_EVENTOS", String.valueOf(datos.getCantidadEventos())},
                {"TOTAL_ABONADOS", String.valueOf(datos.getCantidadAbonados())},
                {"CREADO_UTC", Instant.now().toString()},
                {"REFERENCIAS", "ORD_LOCAL_DEL_LIBRO_NO_ES_IDENTIDAD_PERSISTENTE"},
                {"CLAVE_RELACION_EVENTO", "Ord."},
                {"MODO_OPERACION_POR_EVENTO", "SI"}
        };

        for (int i = 0; i < metadatos.length; i++) {
            Row fila = hoja.createRow(i);
            escribirCelda(fila, 0, metadatos[i][0], estiloClave);
            escribirCelda(fila, 1, metadatos[i][1], estiloValor);
        }

        ajustarColumnas(hoja, 2);
    }

    /**
     * Writes GENERAL with the Ord. from referencias, which construirReferenciasEventosPorOrden
     * already validated, so the rows get Ord. 1..N in list order. Every written row counts as
     * exported, and these are the only rows the result counts.
     */
    private void crearHojaGeneral(XSSFWorkbook workbook,
                                  List<EventoCelda> eventos,
                                  Map<Integer, String> referencias,
                                  String[] headers,
                                  CellStyle estiloEncabezado,
                                  CellStyle estiloTexto,
                                  ResultadoExportacionXLSX resultado) {
        Sheet hoja = workbook.createSheet(HOJA_GENERAL);
        crearEncabezadosLibro(hoja, headers, estiloEncabezado);

        int filaExcel = 1;
        for (EventoCelda evento : eventos) {
            if (evento == null || evento.getIdEvento() == null || !referencias.containsKey(evento.getIdEvento())) {
                resultado.incrementarOmitidos();
                resultado.agregarError("Se omitió un evento de General sin id_evento u Ord. válido.");
                continue;
            }
            Row fila = hoja.createRow(filaExcel++);
            // The reference is stored as a String and parsed back to an int for the first cell.
            escribirEventoLibro(fila, 0, evento, Integer.parseInt(referencias.get(evento.getIdEvento())), estiloTexto);
            resultado.incrementarExportados();
        }

        // Only the visible columns are sized. The technical column at index headers.length is
        // hidden right after.
        ajustarColumnas(hoja, headers.length);
        ocultarColumnaModoOperacion(hoja, headers.length);
    }

    /**
     * Summary of abonados in vista order. The ABO-nnnn reference and the sheet name link each row
     * to its abonado sheet and to the alias rows.
     */
    private void crearHojaAbonados(XSSFWorkbook workbook,
                                   List<DatosLibroBeldelorXLSX.VistaAbonado> vistas,
                                   Map<Long, String> referencias,
                                   Map<Long, String> nombresHojas,
                                   CellStyle estiloEncabezado,
                                   CellStyle estiloTexto) {
        Sheet hoja = workbook.createSheet(HOJA_ABONADOS);
        String[] encabezados = new String[]{
                "REF_ABONADO", "NUMERO", "ALIAS", "COLOR", "CANTIDAD_EVENTOS", "HOJA"
        };
        crearEncabezados(hoja, encabezados, estiloEncabezado);

        int filaExcel = 1;
        for (DatosLibroBeldelorXLSX.VistaAbonado vista : vistas) {
            Abonado abonado = vista.getAbonado();
            Long id = abonado.getIdAbonado();
            Row fila = hoja.createRow(filaExcel++);
            escribirCelda(fila, 0, referencias.get(id), estiloTexto);
            escribirCelda(fila, 1, valor(abonado.getNumeroMostrado()), estiloTexto);
            escribirCelda(fila, 2, valor(abonado.getAlias()), estiloTexto);
            escribirCelda(fila, 3, valor(abonado.getColorMapa()), estiloTexto);
            escribirCelda(fila, 4, String.valueOf(vista.getCantidadEventos()), estiloTexto);
            escribirCelda(fila, 5, nombresHojas.get(id), estiloTexto);
        }

        ajustarColumnas(hoja, encabezados.length);
    }

    /**
     * Writes one abonado's events with the Ord. those events have in GENERAL. An event that can't
     * be linked is dropped with an error message, and the sheet's remaining rows stay contiguous.
     */
    private void crearHojaVistaAbonado(XSSFWorkbook workbook,
                                       DatosLibroBeldelorXLSX.VistaAbonado vista,
                                       String nombreHoja,
                                       Map<Integer, String> referenciasEventos,
                                       String[] headers,
                                       CellStyle estiloEncabezado,
                                       CellStyle estiloTexto,
                                       ResultadoExportacionXLSX resultado) {
        Sheet hoja = workbook.createSheet(nombreHoja);
        crearEncabezadosLibro(hoja, headers, estiloEncabezado);

        int filaExcel = 1;
        for (EventoCelda evento : vista.getEventos()) {
            String referenciaEvento = evento == null || evento.getIdEvento() == null
                    ? null
                    : referenciasEventos.get(evento.getIdEvento());
            // Dropped rows are not counted as omitted, so they change only the error list and
            // never whether the export succeeds.
            if (referenciaEvento == null) {
                resultado.agregarError("Una relación del abonado " + vista.getAbonado().getNumeroMostrado()
                        + " no pudo vincularse con GENERAL por Ord.");
                continue;
            }
            Row fila = hoja.createRow(filaExcel++);
            escribirEventoLibro(fila, 0, evento, Integer.parseInt(referenciaEvento), estiloTexto);
        }

        ajustarColumnas(hoja, headers.length);
        ocultarColumnaModoOperacion(hoja, headers.length);
    }

    /**
     * Same linking rule as the abonado sheets, applied to events with no abonado.
     */
    private void crearHojaSinAsignar(XSSFWorkbook workbook,
                                     List<EventoCelda> eventos,
                                     Map<Integer, String> referenciasEventos,
                                     String[] headers,
                                     CellStyle estiloEncabezado,
                                     CellStyle estiloTexto,
                                     ResultadoExportacionXLSX resultado) {
        Sheet hoja = workbook.createSheet(HOJA_SIN_ASIGNAR);
        crearEncabezadosLibro(hoja, headers, estiloEncabezado);

        int filaExcel = 1;
        for (EventoCelda evento : eventos) {
            String referencia = evento == null || evento.getIdEvento() == null
                    ? null
                    : referenciasEventos.get(evento.getIdEvento());
            if (referencia == null) {
                resultado.agregarError("Un evento SIN ASIGNAR no pudo vincularse con GENERAL por Ord.");
                continue;
            }
            Row fila = hoja.createRow(filaExcel++);
            escribirEventoLibro(fila, 0, evento, Integer.parseInt(referencia), estiloTexto);
        }

        ajustarColumnas(hoja, headers.length);
        ocultarColumnaModoOperacion(hoja, headers.length);
    }

    /**
     * In-memory version of the alias sheet. Rows are collected first so the sheet is created only
     * when at least one valid alias remains after filtering.
     */
    private void crearHojaAliasesNumericos(XSSFWorkbook workbook,
                                           List<DatosLibroBeldelorXLSX.VistaAbonado> vistas,
                                           Map<Long, String> referenciasAbonados,
                                           CellStyle estiloEncabezado,
                                           CellStyle estiloTexto) {
        // Blank numbers are skipped, and each number appears once per abonado, compared
        // case-insensitively with the first spelling kept.
        List<FilaAlias> filas = new ArrayList<>();
        for (DatosLibroBeldelorXLSX.VistaAbonado vista : vistas) {
            Long idAbonado = vista.getAbonado().getIdAbonado();
            String refAbonado = referenciasAbonados.get(idAbonado);
            Set<String> numerosAgregados = new LinkedHashSet<>();
            for (AbonadoAlias alias : vista.getAliasesNumericos()) {
                if (alias == null || valor(alias.getNumeroOriginal()).isEmpty()) {
                    continue;
                }
                String numero = valor(alias.getNumeroOriginal());
                String clave = numero.toUpperCase(Locale.ROOT);
                if (numerosAgregados.add(clave)) {
                    filas.add(new FilaAlias(refAbonado, numero, valor(alias.getFuente())));
                }
            }
        }

        if (filas.isEmpty()) {
            return;
        }

        Sheet hoja = workbook.createSheet(HOJA_ALIASES_NUMERICOS);
        String[] encabezados = new String[]{"REF_ABONADO", "NUMERO_ALIAS", "FUENTE"};
        crearEncabezados(hoja, encabezados, estiloEncabezado);
        int filaExcel = 1;
        for (FilaAlias alias : filas) {
            Row fila = hoja.createRow(filaExcel++);
            escribirCelda(fila, 0, alias.refAbonado, estiloTexto);
            escribirCelda(fila, 1, alias.numero, estiloTexto);
            escribirCelda(fila, 2, alias.fuente, estiloTexto);
        }

        ajustarColumnas(hoja, encabezados.length);
    }

    /**
     * Assigns Ord. 1..N in list order and fails on the first invalid or repeated id, so a valid
     * result always has exactly one entry per GENERAL event.
     */
    private Map<Integer, String> construirReferenciasEventosPorOrden(List<EventoCelda> eventos) {
        Map<Integer, String> referencias = new LinkedHashMap<>();
        int ordenLibro = 1;
        for (EventoCelda evento : eventos) {
            if (evento == null || evento.getIdEvento() == null || evento.getIdEvento() <= 0) {
                throw new IllegalStateException("No todos los eventos de General poseen id_evento válido.");
            }
            if (referencias.put(evento.getIdEvento(), String.valueOf(ordenLibro++)) != null) {
                throw new IllegalStateException("General contiene un id_evento repetido: "
                        + evento.getIdEvento());
            }
        }
        // After the loop above this always matches the list size. It is kept as a final guard on
        // the one-entry-per-event rule.
        if (referencias.size() != eventos.size()) {
            throw new IllegalStateException("No todos los eventos de General pudieron recibir Ord. de libro.");
        }
        return referencias;
    }

    /**
     * Same ABO-0001… numbering and duplicate check as the streaming version, for in-memory vistas.
     */
    private Map<Long, String> construirReferenciasAbonados(List<DatosLibroBeldelorXLSX.VistaAbonado> vistas) {
        Map<Long, String> referencias = new LinkedHashMap<>();
        int secuencia = 1;
        for (DatosLibroBeldelorXLSX.VistaAbonado vista : vistas) {
            Long id = vista.getAbonado().getIdAbonado();
            if (referencias.put(id, String.format(Locale.ROOT, "ABO-%04d", secuencia++)) != null) {
                throw new IllegalStateException("Se recibió dos veces el mismo abonado: " + id);
            }
        }
        return referencias;
    }

    /**
     * Same naming rules as the streaming version: "ABO_" + number, "_" + alias when present,
     * cleaned, cut to 31 characters, and given a "_2", "_3"… suffix on case-insensitive collision
     * with a reserved or earlier name.
     */
    private Map<Long, String> construirNombresHojasAbonados(List<DatosLibroBeldelorXLSX.VistaAbonado> vistas) {
        Map<Long, String> nombres = new LinkedHashMap<>();
        Set<String> usados = new HashSet<>();
        usados.add(HOJA_GENERAL.toUpperCase(Locale.ROOT));
        usados.add(HOJA_ABONADOS.toUpperCase(Locale.ROOT));
        usados.add(HOJA_SIN_ASIGNAR.toUpperCase(Locale.ROOT));
        usados.add(HOJA_META.toUpperCase(Locale.ROOT));
        usados.add(HOJA_ALIASES_NUMERICOS.toUpperCase(Locale.ROOT));

        int secuencia = 1;
        for (DatosLibroBeldelorXLSX.VistaAbonado vista : vistas) {
            Abonado abonado = vista.getAbonado();
            String base = "ABO_" + valor(abonado.getNumeroMostrado());
            if (!valor(abonado.getAlias()).isEmpty()) {
                base += "_" + abonado.getAlias();
            }
            base = limpiarNombreHoja(base);
            if (base.isEmpty() || HOJA_GENERAL.equalsIgnoreCase(base)) {
                base = String.format(Locale.ROOT, "ABONADO_%04d", secuencia);
            }
            String candidato = limitarNombreHoja(base, 31);
            int sufijo = 2;
            while (usados.contains(candidato.toUpperCase(Locale.ROOT))) {
                String textoSufijo = "_" + sufijo++;
                candidato = limitarNombreHoja(base, 31 - textoSufijo.length()) + textoSufijo;
            }
            usados.add(candidato.toUpperCase(Locale.ROOT));
            nombres.put(abonado.getIdAbonado(), candidato);
            secuencia++;
        }

        return nombres;
    }

    /**
     * Writes row 0 with the headers (null becomes ""). It freezes the rows above row 1 so the
     * headers stay visible, and puts an autofilter over exactly the header columns.
     */
    private void crearEncabezados(Sheet hoja, String[] encabezados, CellStyle estiloEncabezado) {
        Row filaEncabezados = hoja.createRow(0);
        for (int i = 0; i < encabezados.length; i++) {
            Cell celda = filaEncabezados.createCell(i);
            celda.setCellValue(encabezados[i] == null ? "" : encabezados[i]);
            if (estiloEncabezado != null) {
                celda.setCellStyle(estiloEncabezado);
            }
        }
        hoja.createFreezePane(0, 1);
        if (encabezados.length > 0) {
            hoja.setAutoFilter(new CellRangeAddress(0, 0, 0, encabezados.length - 1));
        }
    }

    /**
     * Adds the technical MODO_OPERACION header right after the visible headers. It sits outside
     * the autofilter range set by crearEncabezados. Since normalized headers always have 15
     * entries, it lands at column 15, where the book rows write the mode value.
     */
    private void crearEncabezadosLibro(Sheet hoja, String[] encabezadosVisibles, CellStyle estiloEncabezado) {
        crearEncabezados(hoja, encabezadosVisibles, estiloEncabezado);
        Row fila = hoja.getRow(0);
        if (fila == null) {
            fila = hoja.createRow(0);
        }
        escribirCelda(fila, encabezadosVisibles.length, COLUMNA_TECNICA_MODO_OPERACION, estiloEncabezado);
    }

    /**
     * Hiding is best-effort, and any POI failure is swallowed so it can't abort an export.
     */
    private void ocultarColumnaModoOperacion(Sheet hoja, int indice) {
        if (hoja == null || indice < 0) {
            return;
        }
        try {
            hoja.setColumnHidden(indice, true);
        } catch (Exception ignored) {
        }
    }

    private void escribirEventoLibro(Row fila,
                                     int columnaInicial,
                                     EventoCelda evento,
                                     CellStyle estilo) {
        escribirEvento(fila, columnaInicial, evento, estilo);
        escribirCelda(fila, columnaInicial + 15, determinarModoOperacionExportado(evento), estilo);
    }

    /**
     * Book row layout: column 0 is the book Ord. (not the event's own order value), columns 1–14
     * are event fields with values trimmed and null written as "", and column 15 is the resolved
     * mode. The fixed +15 offset must stay in line with the 15 normalized headers.
     */
    private void escribirEventoLibro(Row fila,
                                     int columnaInicial,
                                     EventoCelda evento,
                                     int ordenLibro,
                                     CellStyle estilo) {
        escribirCelda(fila, columnaInicial, String.valueOf(ordenLibro), estilo);
        escribirCelda(fila, columnaInicial + 1, valor(evento.getIdCelda()), estilo);
        escribirCelda(fila, columnaInicial + 2, valor(evento.getCalle()), estilo);
        escribirCelda(fila, columnaInicial + 3, valor(evento.getNro()), estilo);
        escribirCelda(fila, columnaInicial + 4, valor(evento.getLocalidad()), estilo);
        escribirCelda(fila, columnaInicial + 5, valor(evento.getProvincia()), estilo);
        escribirCelda(fila, columnaInicial + 6, valor(evento.getLatitud()), estilo);
        escribirCelda(fila, columnaInicial + 7, valor(evento.getLongitud()), estilo);
        escribirCelda(fila, columnaInicial + 8, valor(evento.getAzimut()), estilo);
        escribirCelda(fila, columnaInicial + 9, valor(evento.getRadioCobertura()), estilo);
        escribirCelda(fila, columnaInicial + 10, valor(evento.getApertura()), estilo);
        escribirCelda(fila, columnaInicial + 11, valor(evento.getOrigen()), estilo);
        escribirCelda(fila, columnaInicial + 12, valor(evento.getDestino()), estilo);
        escribirCelda(fila, columnaInicial + 13, valor(evento.getInicio()), estilo);
        escribirCelda(fila, columnaInicial + 14, valor(evento.getFin()), estilo);
        escribirCelda(fila, columnaInicial + 15, determinarModoOperacionExportado(evento), estilo);
    }

    /**
     * A null event gets "LLAMADAS". Otherwise the stored mode, destino and fin are passed to
     * ServicioModoOperacionLibroBeldelor, which decides the exported value.
     */
    private String determinarModoOperacionExportado(EventoCelda evento) {
        if (evento == null) {
            return "LLAMADAS";
        }
        return ServicioModoOperacionLibroBeldelor.resolver(evento.getModoOperacion(), evento.getDestino(), evento.getFin());
    }

    /**
     * Planilla row layout: the same 15 columns as book rows, but column 0 is the event's own
     * getOrden value and there is no technical column.
     */
    private void escribirEvento(Row fila,
                                int columnaInicial,
                                EventoCelda evento,
                                CellStyle estilo) {
        escribirCelda(fila, columnaInicial, valor(evento.getOrden()), estilo);
        escribirCelda(fila, columnaInicial + 1, valor(evento.getIdCelda()), estilo);
        escribirCelda(fila, columnaInicial + 2, valor(evento.getCalle()), estilo);
        escribirCelda(fila, columnaInicial + 3, valor(evento.getNro()), estilo);
        escribirCelda(fila, columnaInicial + 4, valor(evento.getLocalidad()), estilo);
        escribirCelda(fila, columnaInicial + 5, valor(evento.getProvincia()), estilo);
        escribirCelda(fila, columnaInicial + 6, valor(evento.getLatitud()), estilo);
        escribirCelda(fila, columnaInicial + 7, valor(evento.getLongitud()), estilo);
        escribirCelda(fila, columnaInicial + 8, valor(evento.getAzimut()), estilo);
        escribirCelda(fila, columnaInicial + 9, valor(evento.getRadioCobertura()), estilo);
        escribirCelda(fila, columnaInicial + 10, valor(evento.getApertura()), estilo);
        escribirCelda(fila, columnaInicial + 11, valor(evento.getOrigen()), estilo);
        escribirCelda(fila, columnaInicial + 12, valor(evento.getDestino()), estilo);
        escribirCelda(fila, columnaInicial + 13, valor(evento.getInicio()), estilo);
        escribirCelda(fila, columnaInicial + 14, valor(evento.getFin()), estilo);
    }

    /**
     * Every value is written as a string cell, so numbers and dates show as text. A null style
     * leaves the cell with POI's default style.
     */
    private void escribirCelda(Row fila, int columna, String valor, CellStyle estilo) {
        Cell celda = fila.createCell(columna);
        celda.setCellValue(valor == null ? "" : valor);
        if (estilo != null) {
            celda.setCellStyle(estilo);
        }
    }

    /**
     * Styles are created once per workbook and shared by all cells, which keeps the workbook's
     * style table small. A style belongs to the workbook that created it.
     */
    private CellStyle crearEstiloEncabezado(Workbook workbook) {
        CellStyle estilo = workbook.createCellStyle();
        Font fuente = workbook.createFont();
        fuente.setBold(true);
        fuente.setColor(IndexedColors.WHITE.getIndex());
        estilo.setFont(fuente);
        estilo.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());
        estilo.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        aplicarBordes(estilo);
        return estilo;
    }

    private CellStyle crearEstiloMetaClave(Workbook workbook) {
        CellStyle estilo = workbook.createCellStyle();
        Font fuente = workbook.createFont();
        fuente.setBold(true);
        estilo.setFont(fuente);
        estilo.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        estilo.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        aplicarBordes(estilo);
        return estilo;
    }

    /**
     * Body cells only get thin borders, with default font and no fill.
     */
    private CellStyle crearEstiloTexto(Workbook workbook) {
        CellStyle estilo = workbook.createCellStyle();
        aplicarBordes(estilo);
        return estilo;
    }

    private void aplicarBordes(CellStyle estilo) {
        estilo.setBorderBottom(BorderStyle.THIN);
        estilo.setBorderTop(BorderStyle.THIN);
        estilo.setBorderLeft(BorderStyle.THIN);
        estilo.setBorderRight(BorderStyle.THIN);
    }

    /**
     * Sheets with a last row index up to 3000 are autosized cell by cell and then clamped. Larger
     * sheets fall back to sampling. getLastRowNum is zero-based, so a header plus 3000 data rows
     * still qualifies for full autosizing.
     */
    private void ajustarColumnas(Sheet hoja, int cantidadColumnas) {
        if (hoja == null || cantidadColumnas <= 0) {
            return;
        }

        int ultimaFila = Math.max(0, hoja.getLastRowNum());
        if (ultimaFila <= MAX_FILAS_AUTOSIZE_COMPLETO) {
            for (int i = 0; i < cantidadColumnas; i++) {
                hoja.autoSizeColumn(i);
                limitarAnchoColumna(hoja, i);
            }
            return;
        }

        ajustarColumnasPorMuestra(hoja, cantidadColumnas, ultimaFila);
    }

    /**
     * Reads rows 0..min(lastRow, 400), header row included, and sizes each column from the longest
     * text found. Missing rows and cells are skipped.
     */
    private void ajustarColumnasPorMuestra(Sheet hoja, int cantidadColumnas, int ultimaFila) {
        int filasMuestra = Math.min(ultimaFila, MAX_FILAS_MUESTRA_ANCHO);
        for (int columna = 0; columna < cantidadColumnas; columna++) {
            int longitudMaxima = 0;
            for (int fila = 0; fila <= filasMuestra; fila++) {
                Row row = hoja.getRow(fila);
                if (row == null) {
                    continue;
                }
                Cell cell = row.getCell(columna);
                if (cell == null) {
                    continue;
                }
                String texto = cell.toString();
                if (texto != null) {
                    longitudMaxima = Math.max(longitudMaxima, texto.length());
                }
            }

            // Example: a 30-character maximum gives 33 × 256 = 8448. A 100-character one gives
            // 26368, which is capped at 18000.
            int anchoEstimado = (longitudMaxima + 3) * 256;
            int anchoSeguro = Math.max(ANCHO_MINIMO_COLUMNA, Math.min(ANCHO_MAXIMO_COLUMNA, anchoEstimado));
            hoja.setColumnWidth(columna, anchoSeguro);
        }
    }

    /**
     * Clamps the autosized width into the same 2500–18000 range used for estimated widths.
     */
    private void limitarAnchoColumna(Sheet hoja, int columna) {
        int anchoActual = hoja.getColumnWidth(columna);
        if (anchoActual > ANCHO_MAXIMO_COLUMNA) {
            hoja.setColumnWidth(columna, ANCHO_MAXIMO_COLUMNA);
        } else if (anchoActual < ANCHO_MINIMO_COLUMNA) {
            hoja.setColumnWidth(columna, ANCHO_MINIMO_COLUMNA);
        }
    }

    /**
     * Creates missing parent folders, and fails with an exception if they can't be created.
     */
    private void escribirArchivo(Workbook workbook, File destino) throws Exception {
        File carpetaDestino = destino.getParentFile();
        if (carpetaDestino != null && !carpetaDestino.exists() && !carpetaDestino.mkdirs()) {
            throw new IllegalStateException("No se pudo crear la carpeta de destino.");
        }

        // An existing file at the destination is overwritten, and the stream is closed even if
        // writing fails.
        try (FileOutputStream fos = new FileOutputStream(destino)) {
            workbook.write(fos);
        }
    }

    /**
     * getSheetIndex returns -1 for a missing sheet, so optional sheets such as the alias sheet are
     * skipped quietly.
     */
    private void ocultarHojaSiExiste(Workbook workbook, String nombre) {
        int indice = workbook.getSheetIndex(nombre);
        if (indice >= 0) {
            workbook.setSheetHidden(indice, true);
        }
    }

    /**
     * Always returns 15 headers. Null or any length other than 15 or 17 gives the defaults. Blank
     * entries fall back to the default at the same position, and the others are trimmed.
     */
    private String[] normalizarEncabezados(String[] encabezados) {
        String[] defecto = obtenerEncabezadosBeldelorPorDefecto();
        if (encabezados == null) {
            return defecto;
        }

        String[] origen;
        // A 17-entry array is reduced to 15 by dropping positions 11 and 12: positions 0–10 are
        // kept, and 13–16 move to 11–14.
        if (encabezados.length == 17) {
            origen = new String[]{
                    encabezados[0], encabezados[1], encabezados[2], encabezados[3],
                    encabezados[4], encabezados[5], encabezados[6], encabezados[7],
                    encabezados[8], encabezados[9], encabezados[10], encabezados[13],
                    encabezados[14], encabezados[15], encabezados[16]
            };
        } else if (encabezados.length == defecto.length) {
            origen = encabezados;
        } else {
            return defecto;
        }

        String[] copia = new String[defecto.length];
        for (int i = 0; i < defecto.length; i++) {
            copia[i] = origen[i] == null || origen[i].trim().isEmpty() ? defecto[i] : origen[i].trim();
        }
        return copia;
    }

    /**
     * Uses the absolute path and checks the extension case-insensitively: "informe" becomes
     * "informe.xlsx", "informe.XLSX" is kept, and "informe.xls" becomes "informe.xls.xlsx".
     */
    private File asegurarExtensionXLSX(File archivo) {
        String ruta = archivo.getAbsolutePath();
        if (!ruta.toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            ruta += ".xlsx";
        }
        return new File(ruta);
    }

    /**
     * Replaces each of the characters Excel forbids in sheet names (\ / ? * [ ] :) and control
     * characters with "_", collapses whitespace and trims. An empty result becomes "GENERAL", and
     * the name is cut to 31 characters.
     */
    private String limpiarNombreHoja(String nombreHoja) {
        String limpio = nombreHoja == null ? "" : nombreHoja.trim();
        limpio = limpio.replace("\\", "_");
        limpio = limpio.replace("/", "_");
        limpio = limpio.replace("?", "_");
        limpio = limpio.replace("*", "_");
        limpio = limpio.replace("[", "_");
        limpio = limpio.replace("]", "_");
        limpio = limpio.replace(":", "_");
        limpio = limpio.replaceAll("[\\p{Cntrl}]", "_");
        limpio = limpio.replaceAll("\\s+", " ").trim();
        if (limpio.isEmpty()) {
            limpio = HOJA_GENERAL;
        }
        return limitarNombreHoja(limpio, 31);
    }

    /**
     * Clamps the limit to 1–31 and cuts the text, then trims again, since the cut may leave
     * trailing spaces. An empty result becomes "HOJA", so a sheet name is never empty.
     */
    private String limitarNombreHoja(String texto, int maximo) {
        String seguro = texto == null ? "" : texto;
        int limite = Math.max(1, Math.min(31, maximo));
        String limitado = seguro.length() <= limite ? seguro : seguro.substring(0, limite);
        limitado = limitado.trim();
        return limitado.isEmpty() ? "HOJA" : limitado;
    }

    /**
     * Default visible headers. Their order matches the 15 columns written by escribirEvento and
     * escribirEventoLibro.
     */
    private String[] obtenerEncabezadosBeldelorPorDefecto() {
        return new String[]{
                "Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia",
                "Latitud", "Longitud", "Azimut", "Radio de Cobertura", "Apertura",
                "Origen", "Destino", "Inicio", "Fin"
        };
    }

    private String valor(Object valor) {
        return valor == null ? "" : valor.toString().trim();
    }

    /**
     * One buffered row of the in-memory alias sheet: abonado reference, alias number and fuente,
     * already trimmed.
     */
    private static final class FilaAlias {
        private final String refAbonado;
        private final String numero;
        private final String fuente;

        private FilaAlias(String refAbonado, String numero, String fuente) {
            this.refAbonado = refAbonado;
            this.numero = numero;
            this.fuente = fuente;
        }
    }
}
