/*
 * Reads a classic .xls workbook as a stream of BIFF records through Apache POI's event API, finds
 * a BELDELOR-style header row and turns each later data row into an EventoCelda. Both public entry
 * points check the file, build a ProcesadorEventos wrapped in a FormatTrackingHSSFListener, and
 * let HSSFEventFactory push every record through processRecord. recorrerEventos hands events to a
 * caller's consumer and returns only counters, while intentarLeer collects them into a
 * ResultadoImportacionEventos. The processor buffers one row's cells at a time and flushes the row
 * when the row number or sheet changes. Formulas, unformattable RK numbers or a GENERAL sheet
 * without headers abort with RequiereFallback, which becomes a not-applicable result carrying the
 * reason.
 */
package Mibelio;

import Herramientas.NormalizadorFechaHora;

import Modelo.EventoCelda;

import Servicios.ServicioModoOperacionLibroBeldelor;

import java.io.File;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Importador XLS clásico mediante eventos BIFF.
 */
public final class LectorPlanillaBeldelorXlsStreaming {

    /**
     * Header search covers zero-based rows 0 through 10 inclusive, which is 11 rows; the GENERAL
     * error message prints this value plus one for that reason.
     */
    private static final int MAX_FILAS_ENCABEZADO = 10;
    /**
     * Progress is reported on the first data row and then every 500 data rows. Cancellation is
     * polled separately, every 250 rows.
     */
    private static final int CADA_PROGRESO = 500;
    /**
     * Format of the load timestamp. The timestamp is taken once per processor, so every event from
     * one read carries the same fechaCarga.
     */
    private static final DateTimeFormatter FORMATO_CARGA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private LectorPlanillaBeldelorXlsStreaming() {
    }

    /** Resultado de una lectura que acumula los eventos importados. */
    public static final class IntentoLectura {
        /**
         * True when the file was read as a classic XLS with a compatible header, including the
         * cancelled case; false means the caller should use another reader and look at
         * motivoFallback.
         */
        private final boolean aplicable;
        private final ResultadoImportacionEventos resultado;
        private final String motivoFallback;

        private IntentoLectura(boolean aplicable, ResultadoImportacionEventos resultado,
                               String motivoFallback) {
            this.aplicable = aplicable;
            this.resultado = resultado;
            // A null reason becomes an empty string, so callers can test isEmpty() without a null
            // check.
            this.motivoFallback = motivoFallback == null ? "" : motivoFallback;
        }

        /** @return true cuando se usó el lector y la solicitud pudo completarse (éxito o cancelación). */
        public boolean isAplicable() {
            return aplicable;
        }

        /** @return resultado de la importación; null cuando el lector no es aplicable. */
        public ResultadoImportacionEventos getResultado() {
            return resultado;
        }

        /** @return motivo por el que el lector no resultó aplicable. */
        public String getMotivoFallback() {
            return motivoFallback;
        }

    }

    /**
     * Recorre un XLS clásico emitiendo registros normalizados uno por uno, sin acumular sus filas.
     */
    public static ResultadoRecorrido recorrerEventos(File archivo, int ordenInicial,
                                                     ImportadorXLSX.ObservadorProgreso observador,
                                                     BooleanSupplier cancelacionSolicitada,
                                                     Consumer<EventoCelda> consumidorEvento) {
        // Only an existing regular file whose name ends in ".xls" (in any case) is accepted.
        // ".xlsx" does not pass this test, so those files get a not-applicable result instead of a
        // parse error.
        if (archivo == null
                || !archivo.isFile()
                || archivo.getName() == null
                || !archivo.getName().toLowerCase(Locale.ROOT).endsWith(".xls")) {
            return new ResultadoRecorrido(false, false, false, 0, 0, 0, 0, "", "No es un archivo XLS clásico.");
        }
        // This check comes after the file check, so a non-XLS file with a null consumer still
        // returns not-applicable rather than throwing.
        if (consumidorEvento == null) {
            throw new IllegalArgumentException("No se ha definido el destino de los registros a importar.");
        }
        ResultadoImportacionEventos estado = new ResultadoImportacionEventos();
        // Order numbers start at ordenInicial but never below 1; for example 0 or -5 both start at
        // 1. The ResultadoImportacionEventos here gathers warnings and skip counters only, because
        // events go straight to the consumer.
        ProcesadorEventos procesador = new ProcesadorEventos(
                Math.max(1, ordenInicial), observador, cancelacionSolicitada, estado, consumidorEvento);
        try (POIFSFileSystem sistema = new POIFSFileSystem(archivo)) {
            // The format-tracking listener sees every record first and forwards each one to the
            // processor. It keeps the workbook's number formats so formatearNumero can render
            // cells as Excel displays them, using the es-AR locale for separators.
            FormatTrackingHSSFListener formato =
                    new FormatTrackingHSSFListener(procesador, new Locale("es", "AR"));
            // This must be set before processWorkbookEvents runs; without it formatearNumero skips
            // Excel formatting, and every RK cell would end in RequiereFallback.
            procesador.setFormatTracking(formato);
            HSSFRequest solicitud = new HSSFRequest();
            solicitud.addListenerForAllRecords(formato);
            new HSSFEventFactory().processWorkbookEvents(solicitud, sistema);
        } catch (CancelarLectura ex) {
            // Cancellation counts as applicable and cancelled. Events already passed to the
            // consumer stay delivered, and the counters show how far the read got.
            return procesador.construirResultadoRecorrido(true, false, true,
                    "La importación fue cancelada por el operador.", "");
        } catch (RequiereFallback ex) {
            return procesador.construirResultadoRecorrido(false, false, false, "", ex.getMessage());
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            return procesador.construirResultadoRecorrido(false, false, false, "",
                    ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        }
        // A file that parsed but never showed a compatible header in any selectable sheet is
        // handed back as not applicable, so the caller can try another reader.
        if (!procesador.isEncabezadoCompatibleEncontrado()) {
            return procesador.construirResultadoRecorrido(false, false, false, "",
                    "No se localizaron encabezados BELDELOR compatibles en el archivo Excel.");
        }
        // finalizarResultado flushes the last buffered row and sets the success flag and message
        // that are copied into the returned counters.
        procesador.finalizarResultado();
        return procesador.construirResultadoRecorrido(true, estado.isExitoso(), false, estado.getMensaje(), "");
    }

    /** Resultado de streaming: contiene solo contadores y estado; no almacena la colección completa. */
    public static final class ResultadoRecorrido {
        private final boolean aplicable;
        private final boolean exitoso;
        private final boolean cancelado;
        private final int eventosEmitidos;
        private final int filasDatosProcesadas;
        private final int filasOmitidas;
        private final int filasInformativasIgnoradas;
        private final String mensaje;
        private final String motivoFallback;

        /**
         * Counters are clamped to zero or more and null texts become empty, so consumers never see
         * negative counts or null strings.
         */
        private ResultadoRecorrido(boolean aplicable, boolean exitoso, boolean cancelado, int eventosEmitidos,
                                   int filasDatosProcesadas, int filasOmitidas, int filasInformativasIgnoradas,
                                   String mensaje, String motivoFallback) {
            this.aplicable = aplicable;
            this.exitoso = exitoso;
            this.cancelado = cancelado;
            this.eventosEmitidos = Math.max(0, eventosEmitidos);
            this.filasDatosProcesadas = Math.max(0, filasDatosProcesadas);
            this.filasOmitidas = Math.max(0, filasOmitidas);
            this.filasInformativasIgnoradas = Math.max(0, filasInformativasIgnoradas);
            this.mensaje = mensaje == null ? "" : mensaje;
            this.motivoFallback = motivoFallback == null ? "" : motivoFallback;
        }

        public boolean isAplicable() { return aplicable; }
        public boolean isExitoso() { return exitoso; }
        public boolean isCancelado() { return cancelado; }
        public int getEventosEmitidos() { return eventosEmitidos; }
        public int getFilasDatosProcesadas() { return filasDatosProcesadas; }
        public int getFilasOmitidas() { return filasOmitidas; }
        public int getFilasInformativasIgnoradas() { return filasInformativasIgnoradas; }
        public String getMensaje() { return mensaje; }
        public String getMotivoFallback() { return motivoFallback; }
    }

    /** Lee un XLS clásico acumulando los eventos en un ResultadoImportacionEventos. */
    public static IntentoLectura intentarLeer(File archivo, int ordenInicial,
                                              ImportadorXLSX.ObservadorProgreso observador,
                                              BooleanSupplier cancelacionSolicitada) {
        if (archivo == null
                || !archivo.isFile()
                || archivo.getName() == null
                || !archivo.getName().toLowerCase(Locale.ROOT).endsWith(".xls")) {
            return noAplicable("No es un archivo XLS clásico.");
        }
        ResultadoImportacionEventos resultado = new ResultadoImportacionEventos();
        // The method reference makes each emitted event go into the same result object that is
        // returned, so the whole sheet's events are kept in memory.
        ProcesadorEventos procesador = new ProcesadorEventos(
                Math.max(1, ordenInicial), observador, cancelacionSolicitada, resultado, resultado::agregarEvento);
        try (POIFSFileSystem sistema = new POIFSFileSystem(archivo)) {
            FormatTrackingHSSFListener formato =
                    new FormatTrackingHSSFListener(procesador, new Locale("es", "AR"));
            procesador.setFormatTracking(formato);
            HSSFRequest solicitud = new HSSFRequest();
            solicitud.addListenerForAllRecords(formato);
            new HSSFEventFactory().processWorkbookEvents(solicitud, sistema);
        } catch (CancelarLectura ex) {
            // On cancellation the result keeps the events added before the stop, is marked
            // unsuccessful, and is still reported as applicable.
            resultado.setExitoso(false);
            resultado.setMensaje("La importación fue cancelada por el operador.");
            return new IntentoLectura(true, resultado, "");
        } catch (RequiereFallback ex) {
            return noAplicable(ex.getMessage());
        } catch (Exception ex) {
            return noAplicable(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        }
        if (!procesador.isEncabezadoCompatibleEncontrado()) {
            return noAplicable("No se localizaron encabezados BELDELOR compatibles en el archivo Excel.");
        }
        procesador.finalizarResultado();
        return new IntentoLectura(true, resultado, "");
    }

    private static IntentoLectura noAplicable(String motivo) {
        return new IntentoLectura(false, null, motivo);
    }

    /**
     * Stateful listener that holds one sheet's header resolution and one row's buffered cells. It
     * relies on BIFF order: sheet names come in the globals section before any worksheet BOF, and
     * cell records of a row arrive together.
     */
    private static final class ProcesadorEventos implements HSSFListener {
        private final int ordenInicial;
        private final ImportadorXLSX.ObservadorProgreso observador;
        private final BooleanSupplier cancelacionSolicitada;
        private final ResultadoImportacionEventos resultado;
        private final Consumer<EventoCelda> consumidorEvento;
        /**
         * Sheet entries in workbook order; indiceHoja indexes into this list as each worksheet BOF
         * arrives.
         */
        private final List<BoundSheetRecord> hojas = new ArrayList<>();
        /**
         * Column index to trimmed text for the row being buffered, in arrival order;
         * construirMapaColumnas depends on this order to resolve duplicate header names.
         */
        private final Map<Integer, String> valoresFila = new LinkedHashMap<>();
        private FormatTrackingHSSFListener formatTracking;
        private SSTRecord sst;
        /**
         * Starts at -1 so the first worksheet BOF moves it to 0 and the first sheet is not treated
         * as one that follows a finished compatible sheet.
         */
        private int indiceHoja = -1;
        private String nombreHojaActual = "";
        private boolean existeGeneral;
        private boolean hojaSeleccionable;
        private boolean encabezadoCompatibleEncontrado;
        /**
         * Set when a new worksheet starts after a compatible header was already found; from then
         * on every cell record is ignored, so only one sheet supplies data.
         */
        private boolean hojaCompatibleFinalizada;
        private ColumnasResueltas columnas;
        private final String fechaCarga;
        /**
         * Zero-based row of the accepted header; rows at or above it are discarded, and
         * calcularTotalDatos subtracts it from the estimate.
         */
        private int filaEncabezado = -1;
        private int filaActual = -1;
        private int totalFilasEstimadas;
        /**
         * Next default order number; it grows only when an event is emitted, so skipped rows leave
         * no gaps in default numbering.
         */
        private int ordenActual;
        private int filasDatosProcesadas;
        private int eventosEmitidos;

        private ProcesadorEventos(int ordenInicial, ImportadorXLSX.ObservadorProgreso observador,
                                  BooleanSupplier cancelacionSolicitada, ResultadoImportacionEventos resultado,
                                  Consumer<EventoCelda> consumidorEvento) {
            this.ordenInicial = ordenInicial;
            this.ordenActual = ordenInicial;
            this.observador = observador;
            this.cancelacionSolicitada = cancelacionSolicitada;
            this.resultado = resultado;
            this.consumidorEvento = consumidorEvento;
            this.fechaCarga = LocalDateTime.now().format(FORMATO_CARGA);
        }

        private void setFormatTracking(FormatTrackingHSSFListener formatTracking) {
            this.formatTracking = formatTracking;
        }

        private boolean isEncabezadoCompatibleEncontrado() {
            return encabezadoCompatibleEncontrado;
        }

        @Override
        public void processRecord(org.apache.poi.hssf.record.Record record) {
            // Records that describe no sheet, string table or cell fall through every test below
            // and are ignored.
            if (record == null) {
                return;
            }
            if (record instanceof BoundSheetRecord) {
                BoundSheetRecord hoja = (BoundSheetRecord) record;
                hojas.add(hoja);
                // Any sheet named GENERAL (case-insensitive, trimmed) makes only that sheet
                // selectable for the rest of the read.
                if ("GENERAL".equalsIgnoreCase(limpiar(hoja.getSheetname()))) {
                    existeGeneral = true;
                }
                return;
            }
            if (record instanceof SSTRecord) {
                // The shared string table comes in the globals section before the sheets, so
                // LabelSSTRecord cells can look up their text by index.
                sst = (SSTRecord) record;
                return;
            }
            if (record instanceof BOFRecord) {
                BOFRecord bof = (BOFRecord) record;
                // Type 16 is POI's BOFRecord.TYPE_WORKSHEET; BOFs of the globals section and other
                // substreams leave sheet state alone.
                if (bof.getType() == 16) {
                    // The previous sheet's last row has no later row change to flush it, so it is
                    // flushed here before the state is reset.
                    if (filaActual >= 0 && !valoresFila.isEmpty()) {
                        finalizarFila(filaActual);
                    }
                    if (encabezadoCompatibleEncontrado && indiceHoja >= 0) {
                        hojaCompatibleFinalizada = true;
                    }
                    indiceHoja++;
                    // The bounds check keeps a worksheet BOF without a matching sheet entry from
                    // failing; such a sheet gets an empty name and is selectable only when no
                    // GENERAL sheet exists.
                    nombreHojaActual = indiceHoja >= 0 && indiceHoja < hojas.size()
                            ? limpiar(hojas.get(indiceHoja).getSheetname()) : "";
                    hojaSeleccionable = !existeGeneral || "GENERAL".equalsIgnoreCase(nombreHojaActual);
                    valoresFila.clear();
                    filaActual = -1;
                    columnas = null;
                    filaEncabezado = -1;
                    totalFilasEstimadas = 0;
                }
                return;
            }
            if (record instanceof DimensionsRecord) {
                if (hojaSeleccionable) {
                    DimensionsRecord dimensiones = (DimensionsRecord) record;
                    // Estimated row count for progress, the last row minus the first row as the
                    // dimensions record reports them. For example first 0 and last 1001 give 1001;
                    // with the header at row 0, calcularTotalDatos reports 1000 data rows.
                    totalFilasEstimadas = Math.max(0,
                            dimensiones.getLastRow() - dimensiones.getFirstRow());
                }
                return;
            }
            // This filter runs after the BOF and dimensions handling on purpose, so sheet changes
            // are still tracked while cells of ignored sheets are dropped.
            if (hojaCompatibleFinalizada || !hojaSeleccionable) {
                return;
            }
            if (record instanceof FormulaRecord) {
                // The whole streaming read stops at the first formula in a selectable sheet,
                // because formula cells are not evaluated here; the message goes back as the
                // fallback reason.
                throw new RequiereFallback(
                        "La planilla XLS contiene fórmulas; se conserva la ruta compatible WorkbookFactory.");
            }
            if (record instanceof LabelSSTRecord) {
                LabelSSTRecord celdaSst = (LabelSSTRecord) record;
                prepararFila(celdaSst.getRow());
                String valor = "";
                // An index outside the table, or a missing table, leaves the cell as an empty
                // string instead of failing.
                if (sst != null && celdaSst.getSSTIndex() >= 0 && celdaSst.getSSTIndex() < sst.getNumUniqueStrings()) {
                    valor = sst.getString(celdaSst.getSSTIndex()).toString();
                }
                ponerValor(celdaSst.getColumn(), valor);
                return;
            }
            if (record instanceof LabelRecord) {
                LabelRecord celdaEtiqueta = (LabelRecord) record;
                prepararFila(celdaEtiqueta.getRow());
                ponerValor(celdaEtiqueta.getColumn(), celdaEtiqueta.getValue());
                return;
            }
            if (record instanceof NumberRecord) {
                NumberRecord celdaNumero = (NumberRecord) record;
                prepararFila(celdaNumero.getRow());
                // Numbers go through formatearNumero so dates and codes keep the text Excel would
                // show rather than raw doubles.
                ponerValor(celdaNumero.getColumn(), formatearNumero(celdaNumero, celdaNumero.getColumn()));
                return;
            }
            if (record instanceof RKRecord) {
                RKRecord celdaRk = (RKRecord) record;
                prepararFila(celdaRk.getRow());
                ponerValor(celdaRk.getColumn(), formatearNumero(celdaRk, celdaRk.getColumn()));
                return;
            }
            if (record instanceof BoolErrRecord) {
                BoolErrRecord celdaBooleana = (BoolErrRecord) record;
                prepararFila(celdaBooleana.getRow());
                // Booleans become the Spanish words VERDADERO/FALSO; error cells become empty
                // strings.
                if (celdaBooleana.isBoolean()) {
                    ponerValor(celdaBooleana.getColumn(), celdaBooleana.getBooleanValue() ? "VERDADERO" : "FALSO");
                } else {
                    ponerValor(celdaBooleana.getColumn(), "");
                }
                return;
            }
            if (record instanceof BlankRecord) {
                BlankRecord celdaVacia = (BlankRecord) record;
                // Blank cells still open a row, so a row made only of formatted blanks is flushed
                // and counted as a processed data row, but it emits no event.
                prepararFila(celdaVacia.getRow());
                ponerValor(celdaVacia.getColumn(), "");
            }
        }

        private String formatearNumero(CellValueRecordInterface celda, int columna) {
            // Before the header is known, every number is formatted the Excel way so header
            // detection sees displayed text. After it, only the id, number, origin, destination,
            // start and end columns are, plus every RK cell. Unresolved columns are -1 and can
            // never equal a real column index.
            boolean requiereFormato = columnas == null
                    || columnas.requiereFormatoExcel(columna)
                    || celda instanceof RKRecord;
            if (requiereFormato && formatTracking != null) {
                try {
                    String valor = formatTracking.formatNumberDateCell(celda);
                    if (valor != null) {
                        return valor;
                    }
                } catch (Exception ignorado) {
                    // Si falla el formato de Excel se usa la conversión numérica directa.
                }
            }
            // Plain doubles fall back to limpiarNumero, so 42.0 becomes "42" and 3.5 stays "3.5".
            if (celda instanceof NumberRecord) {
                return limpiarNumero(((NumberRecord) celda).getValue());
            }
            if (celda instanceof RKRecord) {
                // An RK cell that could not be formatted aborts the read, so the caller falls back
                // rather than importing a value that may be wrong.
                throw new RequiereFallback(
                        "No se pudo interpretar correctamente el formato de una celda del archivo Excel.");
            }
            return "";
        }

        private void prepararFila(int fila) {
            // Consecutive cells of the same row keep adding to the buffer; a new row number
            // flushes the buffered one first.
            if (filaActual == fila) {
                return;
            }
            if (filaActual >= 0 && !valoresFila.isEmpty()) {
                finalizarFila(filaActual);
            }
            filaActual = fila;
            valoresFila.clear();
        }

        private void ponerValor(int columna, String valor) {
            // Negative column indexes are dropped; a second value for the same column replaces the
            // first.
            if (columna < 0) {
                return;
            }
            valoresFila.put(columna, limpiar(valor));
        }

        private void finalizarFila(int fila) {
            if (fila < 0) {
                valoresFila.clear();
                return;
            }
            // Until a header is accepted, each flushed row within the first 11 rows is tried as a
            // header, and rows that fail are thrown away.
            if (!encabezadoCompatibleEncontrado) {
                if (fila <= MAX_FILAS_ENCABEZADO) {
                    Map<String, Integer> candidato = construirMapaColumnas(valoresFila);
                    if (esFormatoBeldelorCompatible(candidato)) {
                        columnas = new ColumnasResueltas(candidato);
                        filaEncabezado = fila;
                        encabezadoCompatibleEncontrado = true;
                        notificar(0, calcularTotalDatos());
                    }
                } else if (existeGeneral && "GENERAL".equalsIgnoreCase(nombreHojaActual)) {
                    // La hoja GENERAL tiene un contrato explícito: no continuar por otra hoja.
                    throw new RequiereFallback(
                            "GENERAL no presentó encabezados compatibles en las primeras "
                                    + (MAX_FILAS_ENCABEZADO + 1) + " filas.");
                }
                valoresFila.clear();
                filaActual = -1;
                return;
            }
            // Rows at or before the header row are never data, even if they show up after it.
            if (fila <= filaEncabezado) {
                valoresFila.clear();
                filaActual = -1;
                return;
            }
            // The count includes rows whose values are all empty, so progress and cancellation
            // follow the rows read, not the events emitted.
            filasDatosProcesadas++;
            // The cancellation callback is polled only every 250 rows to keep its cost low; a
            // request made between polls takes effect at the next multiple of 250.
            if (cancelacionSolicitada != null
                    && filasDatosProcesadas % 250 == 0
                    && cancelacionSolicitada.getAsBoolean()) {
                throw new CancelarLectura();
            }
            if (!filaVacia(valoresFila)) {
                try {
                    EventoCelda evento = crearEvento(valoresFila, columnas, ordenActual, fechaCarga);
                    // A null or empty event counts as an informative row when its text looks like
                    // a note or total; otherwise it counts as an omitted data row.
                    if (evento != null && !eventoVacio(evento)) {
                        consumidorEvento.accept(evento);
                        eventosEmitidos++;
                        ordenActual++;
                    } else if (esFilaInformativa(valoresFila)) {
                        resultado.incrementarFilasInformativasIgnoradas();
                    } else {
                        resultado.incrementarFilasOmitidas();
                    }
                } catch (IllegalArgumentException ex) {
                    if (esFilaInformativa(valoresFila)) {
                        resultado.incrementarFilasInformativasIgnoradas();
                    } else {
                        resultado.incrementarFilasOmitidas();
                    }
                    resultado.agregarAdvertencia("Fila de datos omitida en hoja "
                            + (nombreHojaActual.isEmpty() ? "XLS" : nombreHojaActual)
                            + ", fila " + (fila + 1) + ": " + ex.getMessage());
                }
            }
            if (filasDatosProcesadas <= 1 || filasDatosProcesadas % CADA_PROGRESO == 0) {
                notificar(filasDatosProcesadas, calcularTotalDatos());
            }
            valoresFila.clear();
            filaActual = -1;
        }

        private void finalizarResultado() {
            // The final row has no following row or sheet to flush it, so it is flushed here;
            // without this the last record of the file would be lost.
            if (filaActual >= 0 && !valoresFila.isEmpty()) {
                finalizarFila(filaActual);
            }
            // The larger of processed rows and the estimate is used, so the final progress never
            // reports more rows done than the total.
            int total = Math.max(filasDatosProcesadas, calcularTotalDatos());
            notificar(filasDatosProcesadas, total);
            // A compatible header with no emitted events still counts as a failed import and adds
            // an error.
            if (eventosEmitidos <= 0) {
                resultado.setExitoso(false);
                resultado.setMensaje("No se encontraron registros válidos para importar.");
                resultado.agregarError("La hoja compatible no contiene filas de datos.");
                return;
            }
            resultado.setExitoso(true);
            // The message names the emitted count and adds omitted and informative counts only
            // when they are above zero. For example 120 events with 3 omitted rows and no warnings
            // gives "Archivo Excel importado correctamente. Registros: 120; filas de datos
            // omitidas: 3".
            resultado.setMensaje((resultado.tieneAdvertencias()
                    ? "Archivo Excel importado con observaciones. Registros: "
                    : "Archivo Excel importado correctamente. Registros: ")
                    + eventosEmitidos
                    + (resultado.getFilasOmitidas() > 0
                    ? "; filas de datos omitidas: " + resultado.getFilasOmitidas() : "")
                    + (resultado.getFilasInformativasIgnoradas() > 0
                    ? "; filas informativas ignoradas: " + resultado.getFilasInformativasIgnoradas() : ""));
        }

        private ResultadoRecorrido construirResultadoRecorrido(boolean aplicable, boolean exitoso,
                                                               boolean cancelado, String mensaje,
                                                               String motivoFallback) {
            // Snapshot of the counters at the moment of return; the skip counts live in the shared
            // result object, the others in this processor.
            return new ResultadoRecorrido(aplicable, exitoso, cancelado, eventosEmitidos,
                    filasDatosProcesadas, resultado.getFilasOmitidas(),
                    resultado.getFilasInformativasIgnoradas(), mensaje, motivoFallback);
        }

        private int calcularTotalDatos() {
            // With no dimensions estimate, the rows processed so far stand in for the total.
            if (totalFilasEstimadas <= 0) {
                return Math.max(0, filasDatosProcesadas);
            }
            // The estimate minus the rows up to and including the header. Before a header is known
            // filaEncabezado is -1, so nothing is subtracted.
            int total = totalFilasEstimadas - Math.max(0, filaEncabezado + 1);
            return Math.max(0, total);
        }

        private void notificar(int procesadas, int total) {
            if (observador == null) {
                return;
            }
            observador.actualizar(Math.max(0, procesadas), Math.max(0, total));
        }
    }

    /**
     * Maps each normalized header text to its column. An empty cell adds nothing, and when two
     * columns normalize to the same text, the first one inserted keeps the key.
     */
    private static Map<String, Integer> construirMapaColumnas(Map<Integer, String> fila) {
        Map<String, Integer> mapa = new LinkedHashMap<>();
        if (fila == null || fila.isEmpty()) {
            return mapa;
        }
        for (Map.Entry<Integer, String> entrada : fila.entrySet()) {
            String clave = normalizar(entrada.getValue());
            if (!clave.isEmpty() && !mapa.containsKey(clave)) {
                mapa.put(clave, entrada.getKey());
            }
        }
        return mapa;
    }

    /**
     * Acepta encabezados con los datos completos de la antena o con celda, origen, inicio y coordenadas.
     */
    private static boolean esFormatoBeldelorCompatible(Map<String, Integer> mapa) {
        if (mapa == null || mapa.isEmpty()) {
            return false;
        }
        boolean tieneCelda = existe(mapa, "celda", "id celda", "id_celda", "idcode", "id code", "id antena", "cgi");
        boolean tieneLatitud = existe(mapa, "latitud", "lat");
        boolean tieneLongitud = existe(mapa, "longitud", "lon", "lng");
        boolean tieneAzimut = existe(mapa, "azimut", "azimuth", "az");
        boolean tieneRadio = existe(mapa, "radio de cobertura", "radio cobertura", "radio", "rad cob", "radiocob");
        boolean tieneApertura = existe(mapa, "apertura", "apertura horizontal", "aphztl");
        boolean tieneOrigen = existe(mapa, "origen");
        boolean tieneInicio = existe(mapa, "inicio", "fecha inicio", "fecha y hora inicio");
        return (tieneCelda && tieneLatitud && tieneLongitud && tieneAzimut && tieneRadio && tieneApertura)
                || (tieneCelda && tieneOrigen && tieneInicio && tieneLatitud && tieneLongitud);
    }

    private static EventoCelda crearEvento(Map<Integer, String> fila, ColumnasResueltas c,
                                           int ordenPorDefecto, String fechaCarga) {
        // A null column set raises IllegalArgumentException, which finalizarFila turns into an
        // omitted row with a warning.
        if (c == null) {
            throw new IllegalArgumentException("No se resolvieron las columnas del XLS.");
        }
        EventoCelda evento = new EventoCelda();
        // An order column that is missing or unparseable uses the running default, so rows without
        // numbering are numbered in the order they are read.
        int orden = parseEnteroSeguro(valor(fila, c.orden), ordenPorDefecto);
        String idCelda = valor(fila, c.idCelda);
        String calle = valor(fila, c.calle);
        String nro = valor(fila, c.nro);
        String calleYAltura = valor(fila, c.calleYAltura);
        // Street and number come from a combined address column only when their own columns are
        // empty; for example "Av. Rivadavia 1234B" gives "Av. Rivadavia" and "1234B".
        if (calle.isEmpty() && !calleYAltura.isEmpty()) {
            calle = extraerCalle(calleYAltura);
        }
        if (nro.isEmpty() && !calleYAltura.isEmpty()) {
            nro = extraerAltura(calleYAltura);
        }
        String localidad = valor(fila, c.localidad);
        String provincia = valor(fila, c.provincia);
        String latitud = valor(fila, c.latitud);
        String longitud = valor(fila, c.longitud);
        String azimut = valor(fila, c.azimut);
        String radio = valor(fila, c.radio);
        String apertura = valor(fila, c.apertura);
        // An empty aperture is filled with "120", so aperture never makes an event look empty.
        if (apertura.isEmpty()) {
            apertura = "120";
        }
        String origen = valor(fila, c.origen);
        String destino = valor(fila, c.destino);
        String modoDeclarado = valor(fila, c.modoOperacion);
        // The operating mode is resolved from the declared mode and the destination; it then
        // decides how the end value is treated.
        String modoOperacion = inferirModoOperacion(modoDeclarado, destino);
        String inicioCrudo = valor(fila, c.inicio);
        String inicio = NormalizadorFechaHora.normalizarOpcional(inicioCrudo);
        String finCrudo = valor(fila, c.fin);
        // In GPRS mode the end value is only trimmed; other modes pass it to the date normalizer,
        // which gets the mode to decide how to read it.
        String fin = "GPRS".equalsIgnoreCase(modoOperacion)
                ? limpiar(finCrudo)
                : NormalizadorFechaHora.normalizarFinSiReconocible(finCrudo, modoOperacion);

        evento.setOrden(orden);
        evento.setIdCelda(idCelda);
        evento.setCalle(calle);
        evento.setNro(nro);
        evento.setLocalidad(localidad);
        evento.setProvincia(provincia);
        evento.setLatitud(latitud);
        evento.setLongitud(longitud);
        evento.setAzimut(azimut);
        evento.setRadioCobertura(radio);
        evento.setApertura(apertura);
        // Company and case file are never in the sheet and are always set to empty strings.
        evento.setEmpresa("");
        evento.setExpediente("");
        evento.setOrigen(origen);
        evento.setDestino(destino);
        evento.setInicio(inicio);
        evento.setFin(fin);
        evento.setModoOperacion(modoOperacion);
        evento.setFechaCarga(fechaCarga == null ? "" : fechaCarga);
        return evento;
    }

    private static String valor(Map<Integer, String> fila, int indice) {
        if (fila == null || indice < 0) {
            return "";
        }
        // The lookup also drops a trailing ".0", so a code read as "15.0" becomes "15".
        return limpiarValor(fila.get(indice));
    }

    /**
     * Column index of each event field in the accepted header, or -1 when no alias was present.
     * When several aliases match, the first alias in the list wins.
     */
    private static final class ColumnasResueltas {
        private final int orden;
        private final int idCelda;
        private final int calle;
        private final int nro;
        private final int calleYAltura;
        private final int localidad;
        private final int provincia;
        private final int latitud;
        private final int longitud;
        private final int azimut;
        private final int radio;
        private final int apertura;
        private final int origen;
        private final int destino;
        private final int modoOperacion;
        private final int inicio;
        private final int fin;

        private ColumnasResueltas(Map<String, Integer> mapa) {
            orden = indice(mapa, "ord", "ord.", "orden");
            idCelda = indice(mapa, "celda", "id celda", "id_celda",
                    "idcode", "id code", "id antena", "cgi");
            calle = indice(mapa, "calle");
            // Aliases go through normalizar before lookup, so "nro." and "nro", or "número" and
            // "numero", match the same header.
            nro = indice(mapa, "nro", "nro.", "numero", "número", "altura", "num");
            calleYAltura = indice(mapa, "calle y altura", "direccion", "dirección",
                    "domicilio", "ubicacion", "ubicación");
            localidad = indice(mapa, "localidad", "ciudad");
            provincia = indice(mapa, "provincia", "provincia estado", "provincia/estado");
            latitud = indice(mapa, "latitud", "lat");
            longitud = indice(mapa, "longitud", "lon", "lng");
            azimut = indice(mapa, "azimut", "azimuth", "az");
            radio = indice(mapa, "radio de cobertura", "radio cobertura", "radio", "rad cob", "radiocob");
            apertura = indice(mapa, "apertura", "apertura horizontal", "aphztl");
            origen = indice(mapa, "origen");
            // "tipo" is accepted as a destination header as well.
            destino = indice(mapa, "destino", "tipo", "destino tipo", "destino/tipo");
            modoOperacion = indice(mapa, "modo operacion", "modo operación",
                    "modo_operacion", "_modo_operacion");
            inicio = indice(mapa, "inicio", "fecha inicio", "fecha y hora inicio");
            fin = indice(mapa, "fin", "duracion", "duración", "fin duracion",
                    "fin/duracion", "fin/duración", "fecha fin", "fecha y hora fin");
        }

        private boolean requiereFormatoExcel(int columna) {
            // Columns whose numbers must keep Excel's displayed text, such as dates and long
            // identifiers.
            return columna == idCelda
                    || columna == nro
                    || columna == origen
                    || columna == destino
                    || columna == inicio
                    || columna == fin;
        }
    }

    private static int indice(Map<String, Integer> mapa, String... nombres) {
        if (mapa == null || nombres == null) {
            return -1;
        }
        for (String nombre : nombres) {
            // Each alias is normalized the same way as the header keys so that spelling
            // differences like accents or punctuation do not block a match.
            Integer valor = mapa.get(normalizar(nombre));
            if (valor != null) {
                return valor;
            }
        }
        return -1;
    }

    private static boolean existe(Map<String, Integer> mapa, String... nombres) {
        if (mapa == null || nombres == null) {
            return false;
        }
        for (String nombre : nombres) {
            if (mapa.containsKey(normalizar(nombre))) {
                return true;
            }
        }
        return false;
    }

    private static boolean filaVacia(Map<Integer, String> fila) {
        // A row counts as empty when every value is empty after trimming; an empty map also counts
        // as empty.
        if (fila == null || fila.isEmpty()) {
            return true;
        }
        for (String valor : fila.values()) {
            if (!limpiar(valor).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean eventoVacio(EventoCelda evento) {
        // Only the ten location, identity, party and time fields are checked; order, number,
        // azimuth, radius and aperture do not stop a row from being treated as empty.
        return evento == null
                || (limpiar(evento.getIdCelda()).isEmpty()
                && limpiar(evento.getCalle()).isEmpty()
                && limpiar(evento.getLocalidad()).isEmpty()
                && limpiar(evento.getProvincia()).isEmpty()
                && limpiar(evento.getLatitud()).isEmpty()
                && limpiar(evento.getLongitud()).isEmpty()
                && limpiar(evento.getOrigen()).isEmpty()
                && limpiar(evento.getDestino()).isEmpty()
                && limpiar(evento.getInicio()).isEmpty()
                && limpiar(evento.getFin()).isEmpty());
    }

    private static boolean esFilaInformativa(Map<Integer, String> fila) {
        // An empty row counts as informative, so it is never counted as an omitted data row.
        if (fila == null || fila.isEmpty()) {
            return true;
        }
        StringBuilder texto = new StringBuilder();
        for (String valor : fila.values()) {
            String limpio = limpiar(valor);
            if (!limpio.isEmpty()) {
                if (texto.length() > 0) {
                    texto.append(' ');
                }
                texto.append(limpio);
            }
        }
        // The non-empty cells are joined with spaces, stripped of accents and upper-cased; for
        // example "Observación: sin datos" becomes "OBSERVACION: SIN DATOS" and matches the first
        // prefix.
        String normalizado = normalizarInformativo(texto.toString());
        // Una fila sin texto útil también se considera informativa.
        return normalizado.isEmpty()
                || normalizado.startsWith("OBSERVACION")
                || normalizado.contains(" OBSERVACION")
                || normalizado.startsWith("NOTA")
                || normalizado.startsWith("ACLARACION")
                || normalizado.startsWith("REFERENCIA")
                || normalizado.startsWith("TOTAL")
                || normalizado.contains("NO SE OBTUVIERON REGISTROS")
                || normalizado.contains("SIN REGISTROS")
                || normalizado.contains("FIN DEL REPORTE");
    }

    private static String inferirModoOperacion(String modoDeclarado, String destino) {
        // The third argument is always an empty string here.
        return ServicioModoOperacionLibroBeldelor.resolver(modoDeclarado, destino, "");
    }

    private static int parseEnteroSeguro(String valor, int porDefecto) {
        try {
            // Commas become dots and the text is cut at the first dot, then everything except
            // digits and minus is removed. For example "12,7" gives 12 and "N° 15" gives 15, while
            // "-", empty text or a number too large for int gives the default.
            String limpio = limpiar(valor).replace(',', '.');
            if (limpio.isEmpty()) {
                return porDefecto;
            }
            int punto = limpio.indexOf('.');
            if (punto >= 0) {
                limpio = limpio.substring(0, punto);
            }
            limpio = limpio.replaceAll("[^0-9-]", "");
            if (limpio.isEmpty() || "-".equals(limpio)) {
                return porDefecto;
            }
            return Integer.parseInt(limpio);
        } catch (Exception ex) {
            return porDefecto;
        }
    }

    private static String extraerCalle(String calleYAltura) {
        String texto = limpiar(calleYAltura);
        if (texto.isEmpty()) {
            return "";
        }
        // Only a last word of digits with at most one letter after them counts as the house
        // number; "Ruta 3 km" keeps the whole text as the street.
        int espacio = texto.lastIndexOf(' ');
        if (espacio > 0 && espacio < texto.length() - 1) {
            String posibleAltura = texto.substring(espacio + 1).trim();
            if (posibleAltura.matches("[0-9]+[A-Za-z]?$")) {
                return texto.substring(0, espacio).trim();
            }
        }
        return texto;
    }

    /**
     * Uses the same split rule as extraerCalle, so together the two never drop or repeat a word;
     * when there is no number an empty string is returned.
     */
    private static String extraerAltura(String calleYAltura) {
        String texto = limpiar(calleYAltura);
        if (texto.isEmpty()) {
            return "";
        }
        int espacio = texto.lastIndexOf(' ');
        if (espacio > 0 && espacio < texto.length() - 1) {
            String posibleAltura = texto.substring(espacio + 1).trim();
            if (posibleAltura.matches("[0-9]+[A-Za-z]?$")) {
                return posibleAltura;
            }
        }
        return "";
    }

    /** Quita el sufijo ".0" de los valores numéricos enteros. */
    private static String limpiarValor(String valor) {
        String limpio = limpiar(valor);
        // Only the exact ending ".0" is removed: "10.0" becomes "10", while "10.05" is left as it
        // is.
        if (limpio.endsWith(".0")) {
            limpio = limpio.substring(0, limpio.length() - 2);
        }
        return limpio.trim();
    }

    /** Escribe los números enteros sin parte decimal. */
    private static String limpiarNumero(double valor) {
        // Integral values within long range print without decimals. Larger values, fractions and
        // NaN use Double.toString, for example 1e20 becomes "1.0E20".
        if (Math.rint(valor) == valor && valor >= Long.MIN_VALUE && valor <= Long.MAX_VALUE) {
            return Long.toString((long) valor);
        }
        return Double.toString(valor);
    }

    /**
     * Header key form: lower case, no accents, underscores, hyphens and slashes turned into
     * spaces, dots, colons, semicolons and parentheses removed, and spaces collapsed. For example
     * "Fecha_Inicio" becomes "fecha inicio" and "Provincia/Estado" becomes "provincia estado".
     */
    private static String normalizar(String texto) {
        if (texto == null) {
            return "";
        }
        String limpio = texto.toLowerCase(Locale.ROOT).trim();
        limpio = Normalizer.normalize(limpio, Normalizer.Form.NFD);
        limpio = limpio.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        limpio = limpio.replace('_', ' ');
        limpio = limpio.replace('-', ' ');
        limpio = limpio.replace(".", "");
        limpio = limpio.replace('/', ' ');
        limpio = limpio.replace('\\', ' ');
        limpio = limpio.replace(":", "");
        limpio = limpio.replace(";", "");
        limpio = limpio.replace("(", "");
        limpio = limpio.replace(")", "");
        limpio = limpio.replaceAll("\\s+", " ");
        return limpio.trim();
    }

    /**
     * Unlike normalizar, punctuation is kept and the text is upper-cased, because informative rows
     * are matched on prefixes and phrases, not on exact keys.
     */
    private static String normalizarInformativo(String valor) {
        if (valor == null) {
            return "";
        }
        return Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .trim()
                .toUpperCase(Locale.ROOT)
                .replaceAll("\\s+", " ");
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Unchecked so it can leave processRecord, which cannot throw checked exceptions, and stop
     * processWorkbookEvents; both entry points catch it and report its message as the fallback
     * reason.
     */
    private static final class RequiereFallback extends RuntimeException {
        private RequiereFallback(String mensaje) {
            super(mensaje);
        }
    }

    /**
     * Unchecked signal used to stop the event loop when the operator cancels; it carries no
     * message because each entry point supplies its own.
     */
    private static final class CancelarLectura extends RuntimeException {
    }
}
