/*
 * Reads a legacy .xls workbook as a stream of BIFF records through Apache POI's event API and
 * hands each usable data row, as a trimmed Fila, to a caller-supplied consumer. recorrer wires a
 * format-tracking listener in front of the internal Procesador, which collects sheet names and the
 * shared string table, picks the sheet to read, finds a header row among the first rows, and then
 * turns the cells of each later row into a Fila once the next row starts. The caller may poll for
 * cancellation and receive progress updates. Checked exceptions raised inside the listener are
 * carried out wrapped and rethrown unwrapped, and a Resultado with counts is returned after the
 * stream ends.
 */
package Mibelio;

import java.io.File;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Lector de planillas BELDELOR en formato XLS legado.
 *
 * <p>Usa el API de eventos de Apache POI para leer el contenedor BIFF: cada
 * fila se emite al consumidor inmediatamente y no se conserva la planilla como
 * estructura completa en memoria.
 *
 * <p>Si existe una hoja {@code GENERAL}, solo se lee esa hoja. En caso
 * contrario se acepta la primera hoja con los encabezados requeridos.</p>
 */
public final class LectorPlanillaBeldelorXlsDirecto {

    /**
     * Row indices are 0-based, so the header is searched for in rows 0 to 10, which are Excel rows
     * 1 to 11.
     */
    private static final int MAX_FILAS_BUSQUEDA_ENCABEZADO = 10;
    /**
     * Progress is reported on the first emitted row and then every 1000 rows, such as 1000, 2000
     * and so on, plus once with 0 when the header is found and once at the end.
     */
    private static final int CADA_PROGRESO = 1000;

    private LectorPlanillaBeldelorXlsDirecto() {
    }

    /**
     * Receives each non-empty data row in sheet order. A checked exception thrown here is wrapped
     * inside the listener and rethrown unchanged by recorrer.
     */
    @FunctionalInterface
    public interface ConsumidorFila {
        void aceptar(Fila fila) throws Exception;
    }

    /**
     * Receives rows emitted so far and an estimated total that is never lower than the first
     * argument.
     */
    @FunctionalInterface
    public interface EscuchadorProgreso {
        void actualizar(long filasProcesadas, long totalFilasEstimado);
    }

    /**
     * Polled once before each row is handled and once more when reading finishes. Returning true
     * makes the reader throw an unchecked Cancelacion.
     */
    @FunctionalInterface
    public interface ControlCancelacion {
        boolean isCancelado();
    }

    /**
     * Immutable row handed to the consumer. Every text field is trimmed and null becomes the empty
     * string, so getters never return null.
     */
    public static final class Fila {
        private final long numeroFilaExcel;
        private final String ordArchivo;
        private final String celda;
        private final String calle;
        private final String nro;
        private final String localidad;
        private final String provincia;
        private final String latitud;
        private final String longitud;
        private final String azimut;
        private final String radioCobertura;
        private final String apertura;
        private final String origen;
        private final String destino;
        private final String inicio;
        private final String fin;

        private Fila(
                long numeroFilaExcel,
                String ordArchivo,
                String celda,
                String calle,
                String nro,
                String localidad,
                String provincia,
                String latitud,
                String longitud,
                String azimut,
                String radioCobertura,
                String apertura,
                String origen,
                String destino,
                String inicio,
                String fin
        ) {
            // Holds the 1-based Excel row number, because procesarFila passes the 0-based index
            // plus one.
            this.numeroFilaExcel = numeroFilaExcel;
            this.ordArchivo = limpiar(ordArchivo);
            this.celda = limpiar(celda);
            this.calle = limpiar(calle);
            this.nro = limpiar(nro);
            this.localidad = limpiar(localidad);
            this.provincia = limpiar(provincia);
            this.latitud = limpiar(latitud);
            this.longitud = limpiar(longitud);
            this.azimut = limpiar(azimut);
            this.radioCobertura = limpiar(radioCobertura);
            this.apertura = limpiar(apertura);
            this.origen = limpiar(origen);
            this.destino = limpiar(destino);
            this.inicio = limpiar(inicio);
            this.fin = limpiar(fin);
        }

        public long getNumeroFilaExcel() { return numeroFilaExcel; }
        public String getOrdArchivo() { return ordArchivo; }
        public String getCelda() { return celda; }
        public String getCalle() { return calle; }
        public String getNro() { return nro; }
        public String getLocalidad() { return localidad; }
        public String getProvincia() { return provincia; }
        public String getLatitud() { return latitud; }
        public String getLongitud() { return longitud; }
        public String getAzimut() { return azimut; }
        public String getRadioCobertura() { return radioCobertura; }
        public String getApertura() { return apertura; }
        public String getOrigen() { return origen; }
        public String getDestino() { return destino; }
        public String getInicio() { return inicio; }
        public String getFin() { return fin; }
    }

    /**
     * Summary returned by recorrer. Negative counts are clamped to zero and a null sheet name
     * becomes the empty string.
     */
    public static final class Resultado {
        private final long filasEmitidas;
        private final long filasVaciasIgnoradas;
        private final long totalEstimado;
        private final String hoja;

        private Resultado(
                long filasEmitidas,
                long filasVaciasIgnoradas,
                long totalEstimado,
                String hoja
        ) {
            this.filasEmitidas = Math.max(0L, filasEmitidas);
            this.filasVaciasIgnoradas = Math.max(0L, filasVaciasIgnoradas);
            this.totalEstimado = Math.max(0L, totalEstimado);
            this.hoja = limpiar(hoja);
        }

        public long getFilasEmitidas() { return filasEmitidas; }
        public long getFilasVaciasIgnoradas() { return filasVaciasIgnoradas; }
        public long getTotalEstimado() { return totalEstimado; }
        public String getHoja() { return hoja; }
    }

    /**
     * Rejects a missing or non-.xls file and a null consumer before opening anything. control and
     * progreso may be null, in which case cancellation and progress are skipped.
     */
    public static Resultado recorrer(
            File archivo,
            ControlCancelacion control,
            EscuchadorProgreso progreso,
            ConsumidorFila consumidor
    ) throws Exception {
        validarArchivo(archivo);
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor de filas XLS no puede ser nulo.");
        }

        Procesador procesador = new Procesador(control, progreso, consumidor);
        // The POI file system is closed before finalizar runs, so finalizar works only on state
        // already buffered in the processor.
        try (POIFSFileSystem sistema = new POIFSFileSystem(archivo)) {
            // Every record reaches procesador through this wrapper, which tracks the workbook's
            // format records so numeric cells can be rendered as they are displayed, using the
            // es-AR locale.
            FormatTrackingHSSFListener formato = new FormatTrackingHSSFListener(
                    procesador,
                    new Locale("es", "AR")
            );
            // Has to be set before events start, because formatearNumero falls back to raw values
            // when the formatter is null.
            procesador.setFormato(formato);

            HSSFRequest solicitud = new HSSFRequest();
            solicitud.addListenerForAllRecords(formato);
            try {
                new HSSFEventFactory().processWorkbookEvents(solicitud, sistema);
            } catch (FalloLectura ex) {
                // Unwraps the checked exception that processRecord had to wrap, so callers see the
                // original consumer or reader error instead of the wrapper.
                throw ex.desencadenar();
            }
        }
        return procesador.finalizar();
    }

    /**
     * Estado del recorrido por hoja. Cualquier fórmula en la hoja
     * seleccionada se rechaza.
     */
    private static final class Procesador implements HSSFListener {
        /**
         * Shared state across all records of one pass. Row and sheet fields are reset at each
         * worksheet start, while columnas, counters and existeGeneral persist for the whole
         * workbook.
         */
        private final ControlCancelacion control;
        private final EscuchadorProgreso progreso;
        private final ConsumidorFila consumidor;
        /**
         * Sheet entries in workbook order. The n-th worksheet start is matched to the n-th entry
         * to get its name.
         */
        private final List<BoundSheetRecord> hojas = new ArrayList<>();
        /**
         * Column index to trimmed text for the row being gathered. Insertion order is kept so
         * that, for duplicate header names, the first column read wins in mapaEncabezados.
         */
        private final Map<Integer, String> fila = new LinkedHashMap<>();

        private SSTRecord sst;
        private FormatTrackingHSSFListener formato;
        /**
         * Counts worksheet starts and begins at -1, so the first worksheet gets index 0.
         */
        private int indiceHoja = -1;
        private String nombreHoja = "";
        private boolean existeGeneral;
        private boolean hojaSeleccionable;
        /**
         * Set once a compatible sheet has ended. From then on every cell record is ignored, even
         * on sheets that would otherwise be selectable.
         */
        private boolean hojaCompatibleFinalizada;

        /**
         * -1 means no row is open. Any value of zero or more is the 0-based index of the row whose
         * cells are being gathered.
         */
        private int filaActual = -1;
        private int filaEncabezado = -1;
        private long totalEstimado;
        private long filasEmitidas;
        private long filasVacias;
        private Columnas columnas;

        private Procesador(
                ControlCancelacion control,
                EscuchadorProgreso progreso,
                ConsumidorFila consumidor
        ) {
            this.control = control;
            this.progreso = progreso;
            this.consumidor = consumidor;
        }

        private void setFormato(FormatTrackingHSSFListener formato) {
            this.formato = formato;
        }

        @Override
        public void processRecord(Record record) {
            // The event API's listener cannot throw checked exceptions, so these are wrapped in
            // FalloLectura while unchecked ones such as Cancelacion pass through as they are.
            try {
                procesar(record);
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new FalloLectura(ex);
            }
        }

        private void procesar(Record record) throws Exception {
            if (record == null) {
                return;
            }

            // Sheet entries and the shared string table are read from the workbook globals, which
            // come before any worksheet data. They are only stored here.
            if (record instanceof BoundSheetRecord) {
                BoundSheetRecord hoja = (BoundSheetRecord) record;
                hojas.add(hoja);
                if ("GENERAL".equalsIgnoreCase(limpiar(hoja.getSheetname()))) {
                    existeGeneral = true;
                }
                return;
            }

            if (record instanceof SSTRecord) {
                sst = (SSTRecord) record;
                return;
            }

            if (record instanceof BOFRecord) {
                BOFRecord bof = (BOFRecord) record;
                if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
                    // Flushes the last row of the previous sheet, since no end-of-sheet record is
                    // handled and a row is otherwise emitted only when the next row starts.
                    cerrarFilaPendiente();
                    if (columnas != null) {
                        hojaCompatibleFinalizada = true;
                    }
                    indiceHoja++;
                    nombreHoja = indiceHoja >= 0 && indiceHoja < hojas.size()
                            ? limpiar(hojas.get(indiceHoja).getSheetname())
                            : "";
                    // With a GENERAL sheet present, only that sheet is eligible. Without one, each
                    // sheet stays eligible until some sheet yields a header, because columnas is
                    // never reset.
                    hojaSeleccionable = existeGeneral
                            ? "GENERAL".equalsIgnoreCase(nombreHoja)
                            : columnas == null;
                    fila.clear();
                    filaActual = -1;
                    filaEncabezado = -1;
                    totalEstimado = 0L;
                }
                return;
            }

            if (record instanceof DimensionsRecord) {
                if (hojaSeleccionable) {
                    DimensionsRecord dimensiones = (DimensionsRecord) record;
                    // Estimates data rows from the sheet bounds minus one more row. For example,
                    // first row 0 and last row 101 give 100. A negative result is clamped to 0.
                    totalEstimado = Math.max(
                            0L,
                            (long) dimensiones.getLastRow() - dimensiones.getFirstRow() - 1L
                    );
                }
                return;
            }

            // Everything below is cell data. It is dropped for sheets that are not selected and
            // for any sheet after a compatible one has been read.
            if (!hojaSeleccionable || hojaCompatibleFinalizada) {
                return;
            }

            // Any formula cell aborts the whole import, including one in a header row or in an
            // ignored column.
            if (record instanceof FormulaRecord) {
                throw new IllegalArgumentException(
                        "La PLANILLA BELDELOR XLS contiene fórmulas. "
                                + "Esta importación directa admite valores consolidados, no fórmulas."
                );
            }

            if (record instanceof LabelSSTRecord) {
                LabelSSTRecord celdaSst = (LabelSSTRecord) record;
                prepararFila(celdaSst.getRow());
                String valor = "";
                // An index outside the shared string table, or a missing table, leaves the cell as
                // an empty string instead of failing.
                if (sst != null
                        && celdaSst.getSSTIndex() >= 0
                        && celdaSst.getSSTIndex() < sst.getNumUniqueStrings()) {
                    valor = sst.getString(celdaSst.getSSTIndex()).toString();
                }
                poner(celdaSst.getColumn(), valor);
                return;
            }

            if (record instanceof LabelRecord) {
                LabelRecord celdaTexto = (LabelRecord) record;
                prepararFila(celdaTexto.getRow());
                poner(celdaTexto.getColumn(), celdaTexto.getValue());
                return;
            }

            if (record instanceof NumberRecord) {
                NumberRecord celdaNumero = (NumberRecord) record;
                prepararFila(celdaNumero.getRow());
                poner(celdaNumero.getColumn(), formatearNumero(celdaNumero));
                return;
            }

            if (record instanceof RKRecord) {
                RKRecord celdaRk = (RKRecord) record;
                prepararFila(celdaRk.getRow());
                poner(celdaRk.getColumn(), formatearNumero(celdaRk));
                return;
            }

            if (record instanceof BoolErrRecord) {
                BoolErrRecord celdaBool = (BoolErrRecord) record;
                prepararFila(celdaBool.getRow());
                poner(
                        celdaBool.getColumn(),
                        celdaBool.isBoolean()
                                ? celdaBool.getBooleanValue() ? "VERDADERO" : "FALSO"
                                : ""
                );
                return;
            }

            if (record instanceof BlankRecord) {
                BlankRecord celdaVacia = (BlankRecord) record;
                prepararFila(celdaVacia.getRow());
                poner(celdaVacia.getColumn(), "");
            }
        }

        /**
         * Prefers the text the workbook's number or date format would display. If that fails or
         * returns null, plain numbers fall back to numeroEstable, while RK cells abort the import.
         */
        private String formatearNumero(CellValueRecordInterface celda) {
            if (formato != null) {
                try {
                    String valor = formato.formatNumberDateCell(celda);
                    if (valor != null) {
                        return valor;
                    }
                } catch (Exception ignorado) {
                    // Si el formato del libro no puede resolverse, se recurre
                    // al valor leído del BIFF.
                }
            }
            if (celda instanceof NumberRecord) {
                return numeroEstable(((NumberRecord) celda).getValue());
            }
            if (celda instanceof RKRecord) {
                throw new IllegalArgumentException(
                        "No se pudo preservar el formato de una celda RK de la PLANILLA BELDELOR XLS."
                );
            }
            return "";
        }

        private void prepararFila(int numeroFila) throws Exception {
            // Cells of one row arrive together, so a change of row number is the only signal that
            // the previous row is complete and can be processed.
            if (filaActual == numeroFila) {
                return;
            }
            cerrarFilaPendiente();
            filaActual = numeroFila;
            fila.clear();
        }

        private void poner(int columna, String valor) {
            if (columna < 0) {
                return;
            }
            // Las columnas históricas Empresa y Causa se omiten durante el recorrido.
            if (columnas != null && columnas.esLegacyIgnorada(columna)) {
                return;
            }
            fila.put(columna, limpiar(valor));
        }

        /**
         * No-op when no row is open, so it can be called at every sheet start and again at the end
         * without emitting anything twice.
         */
        private void cerrarFilaPendiente() throws Exception {
            if (filaActual < 0) {
                return;
            }
            procesarFila(filaActual);
            fila.clear();
            filaActual = -1;
        }

        private void procesarFila(int numeroFila) throws Exception {
            // Checked once per completed row, including header candidate rows and empty rows.
            verificarCancelacion();

            if (columnas == null) {
                // A row only becomes the header if its normalized names include all 15 required
                // columns. A failed candidate is skipped and the search continues with the next
                // row.
                if (numeroFila <= MAX_FILAS_BUSQUEDA_ENCABEZADO) {
                    Map<String, Integer> mapa = mapaEncabezados(fila);
                    Columnas candidatas = Columnas.desde(mapa);
                    if (candidatas != null) {
                        columnas = candidatas;
                        filaEncabezado = numeroFila;
                        notificar(0L);
                    }
                } else if (existeGeneral && "GENERAL".equalsIgnoreCase(nombreHoja)) {
                    throw new IllegalArgumentException(
                            "La hoja GENERAL no contiene los encabezados requeridos "
                                    + "para una PLANILLA BELDELOR XLS."
                    );
                }
                return;
            }

            if (numeroFila <= filaEncabezado) {
                return;
            }
            // Empty rows are counted in the result but do not reach the consumer and do not
            // advance the emitted count.
            if (filaDatosVacia(fila, columnas)) {
                filasVacias++;
                return;
            }

            Fila salida = new Fila(
                    numeroFila + 1L,
                    valor(columnas.ord),
                    valor(columnas.celda),
                    valor(columnas.calle),
                    valor(columnas.nro),
                    valor(columnas.localidad),
                    valor(columnas.provincia),
                    valor(columnas.latitud),
                    valor(columnas.longitud),
                    valor(columnas.azimut),
                    valor(columnas.radioCobertura),
                    valor(columnas.apertura),
                    valor(columnas.origen),
                    valor(columnas.destino),
                    valor(columnas.inicio),
                    valor(columnas.fin)
            );
            consumidor.aceptar(salida);
            filasEmitidas++;
            if (filasEmitidas == 1L || filasEmitidas % CADA_PROGRESO == 0L) {
                notificar(filasEmitidas);
            }
        }

        /**
         * -1 marks an absent optional column. Every required column has a non-negative index
         * because Columnas.desde checks that they are all present.
         */
        private String valor(int indice) {
            return indice < 0 ? "" : limpiar(fila.get(indice));
        }

        private void verificarCancelacion() {
            if (control != null && control.isCancelado()) {
                throw new Cancelacion();
            }
        }

        private void notificar(long procesadas) {
            if (progreso != null) {
                // The total is raised to the processed count, so a listener never sees processed
                // rows greater than total. For example, 1500 rows against an estimate of 1200 are
                // reported as 1500 of 1500.
                progreso.actualizar(Math.max(0L, procesadas), Math.max(procesadas, totalEstimado));
            }
        }

        private Resultado finalizar() throws Exception {
            try {
                // Emits the final row of the last sheet read, which no later worksheet start would
                // flush.
                cerrarFilaPendiente();
            } catch (FalloLectura ex) {
                throw ex.desencadenar();
            }
            // Cancellation is checked again here, so a cancel raised after the last row still
            // stops the import before a Resultado is built.
            verificarCancelacion();
            if (columnas == null) {
                throw new IllegalArgumentException(
                        "No se localizaron los encabezados requeridos de PLANILLA BELDELOR XLS. "
                                + "Se esperan: Ord., Celda, Calle, Nro., Localidad, Provincia, "
                                + "Latitud, Longitud, Azimut, Radio de Cobertura, Apertura, "
                                + "Origen, Destino, Inicio y Fin. Empresa y Causa, si existen, se ignoran."
                );
            }
            // Reaching the end with a header but no emitted rows, including a sheet whose rows
            // were all empty, is treated as an error.
            if (filasEmitidas <= 0L) {
                throw new IllegalArgumentException(
                        "La PLANILLA BELDELOR XLS no contiene eventos para importar."
                );
            }
            notificar(filasEmitidas);
            return new Resultado(
                    filasEmitidas,
                    filasVacias,
                    Math.max(totalEstimado, filasEmitidas),
                    nombreHoja
            );
        }
    }

    /**
     * Column indices resolved from a header row. Empresa and Causa are optional and are -1 when
     * absent, while the other fields are always set when built through desde.
     */
    private static final class Columnas {
        private final int ord;
        private final int celda;
        private final int calle;
        private final int nro;
        private final int localidad;
        private final int provincia;
        private final int latitud;
        private final int longitud;
        private final int azimut;
        private final int radioCobertura;
        private final int apertura;
        private final int empresa;
        private final int causa;
        private final int origen;
        private final int destino;
        private final int inicio;
        private final int fin;

        private Columnas(Map<String, Integer> mapa) {
            ord = indice(mapa, "ord");
            celda = indice(mapa, "celda");
            calle = indice(mapa, "calle");
            nro = indice(mapa, "nro");
            localidad = indice(mapa, "localidad");
            provincia = indice(mapa, "provincia");
            latitud = indice(mapa, "latitud");
            longitud = indice(mapa, "longitud");
            azimut = indice(mapa, "azimut");
            radioCobertura = indice(mapa, "radio de cobertura");
            apertura = indice(mapa, "apertura");
            empresa = indice(mapa, "empresa");
            causa = indice(mapa, "causa");
            origen = indice(mapa, "origen");
            destino = indice(mapa, "destino");
            inicio = indice(mapa, "inicio");
            fin = indice(mapa, "fin");
        }

        /**
         * Returns null unless every required normalized name is present. Extra columns are
         * allowed, and Empresa and Causa are not required.
         */
        private static Columnas desde(Map<String, Integer> mapa) {
            if (mapa == null || mapa.isEmpty()) {
                return null;
            }
            String[] requeridas = {
                "ord", "celda", "calle", "nro", "localidad", "provincia",
                "latitud", "longitud", "azimut", "radio de cobertura",
                "apertura", "origen", "destino", "inicio", "fin"
            };
            for (String requerida : requeridas) {
                if (!mapa.containsKey(requerida)) {
                    return null;
                }
            }
            return new Columnas(mapa);
        }

        private boolean esLegacyIgnorada(int columna) {
            // The non-negative check keeps an absent Empresa or Causa, stored as -1, from matching
            // anything.
            return columna >= 0 && (columna == empresa || columna == causa);
        }
    }

    /**
     * Maps each normalized header name to its column. Blank cells are skipped, and when two
     * columns normalize to the same name the one inserted first is kept.
     */
    private static Map<String, Integer> mapaEncabezados(Map<Integer, String> fila) {
        Map<String, Integer> mapa = new LinkedHashMap<>();
        if (fila == null) {
            return mapa;
        }
        for (Map.Entry<Integer, String> e : fila.entrySet()) {
            String clave = normalizarEncabezado(e.getValue());
            if (!clave.isEmpty() && !mapa.containsKey(clave)) {
                mapa.put(clave, e.getKey());
            }
        }
        return mapa;
    }

    /**
     * The lookup name is normalized the same way as the header cells, so the keys written in
     * Columnas match headers such as "Ord." or "Radio_de-Cobertura".
     */
    private static int indice(Map<String, Integer> mapa, String nombre) {
        Integer valor = mapa.get(normalizarEncabezado(nombre));
        return valor == null ? -1 : valor.intValue();
    }

    /**
     * A row counts as empty when celda, origen, destino, inicio, latitud and longitud are all
     * blank. Text in other columns, such as calle, does not make it a data row.
     */
    private static boolean filaDatosVacia(Map<Integer, String> fila, Columnas c) {
        if (fila == null || fila.isEmpty()) {
            return true;
        }
        return limpiar(fila.get(c.celda)).isEmpty()
                && limpiar(fila.get(c.origen)).isEmpty()
                && limpiar(fila.get(c.destino)).isEmpty()
                && limpiar(fila.get(c.inicio)).isEmpty()
                && limpiar(fila.get(c.latitud)).isEmpty()
                && limpiar(fila.get(c.longitud)).isEmpty();
    }

    /**
     * Accepts only an existing regular file whose name ends in .xls in any letter case. The file's
     * contents are not checked here.
     */
    private static void validarArchivo(File archivo) {
        if (archivo == null
                || !archivo.isFile()
                || archivo.getName() == null
                || !archivo.getName().toLowerCase(Locale.ROOT).endsWith(".xls")) {
            throw new IllegalArgumentException("Debe seleccionar una PLANILLA BELDELOR en formato .xls.");
        }
    }

    /**
     * Trims and lower-cases the text, strips accents through NFD decomposition, and turns dots,
     * underscores, hyphens and slashes into spaces before collapsing whitespace. For example,
     * "Ord." becomes "ord" and "Radio_de-Cobertura" becomes "radio de cobertura".
     */
    private static String normalizarEncabezado(String valor) {
        String texto = limpiar(valor).toLowerCase(Locale.ROOT);
        texto = Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return texto.replace('.', ' ')
                .replace('_', ' ')
                .replace('-', ' ')
                .replace('/', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * NaN and infinities become the empty string. Whole values print without a decimal part, so
     * 42.0 becomes "42". Other values keep their shortest decimal form without trailing zeros, so
     * 0.1 stays "0.1". Values beyond the long range fail the equality test because the cast
     * saturates, so 1e19 prints as "10000000000000000000".
     */
    private static String numeroEstable(double valor) {
        if (Double.isNaN(valor) || Double.isInfinite(valor)) {
            return "";
        }
        long entero = (long) valor;
        if (valor == entero) {
            return Long.toString(entero);
        }
        return BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Unchecked so that it can cross the event API unchanged. recorrer does not catch it, so it
     * reaches the caller after the file system has been closed.
     */
    private static final class Cancelacion extends RuntimeException {
        private Cancelacion() {
            super("Importación XLS cancelada por el operador.");
        }
    }

    /**
     * Carries a checked exception out of processRecord. desencadenar returns the wrapped exception
     * so that recorrer and finalizar can rethrow the original.
     */
    private static final class FalloLectura extends RuntimeException {
        private final Exception causaReal;

        private FalloLectura(Exception causaReal) {
            super(causaReal);
            this.causaReal = causaReal;
        }

        private Exception desencadenar() {
            return causaReal;
        }
    }
}
