/*
 * Turns spreadsheet rows into EventoCelda objects and collects them, with warnings, errors and
 * counters, into result objects. Apache POI loads workbooks that fit in memory, while streaming
 * helpers read classic .xls files and detect .xlsx files too large to load. The generic `importar`
 * path takes the first sheet whose header row matches a known BELDELOR layout and builds one event
 * per data row through crearEventoDesdeFila. Workbooks marked as Libro BELDELOR 7 take
 * `importarLibroBeldelor7` instead: GENERAL is read first and holds the events keyed by reference,
 * and ABONADOS, the numeric aliases, each abonado sheet and SIN ASIGNAR are then checked against
 * it before the cross-sheet rules run. Every column lookup goes through normalizar and
 * buscarIndiceColumna, so differences in case, accents and punctuation in headers are tolerated.
 */
package Mibelio;

import Herramientas.NormalizadorFechaHora;

import Modelo.EventoCelda;
import Modelo.VersionLibroBeldelor;

import Servicios.ServicioModoOperacionLibroBeldelor;

import java.io.File;
import java.io.FileInputStream;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Holds no instance fields. Each public method works only on its arguments and on the workbooks it
 * opens and closes itself.
 */
public class ImportadorXLSX {

    /**
     * Receives progress as a processed count and a total of data rows, both clamped to zero or
     * more by notificarProgreso. It is called directly on the thread running importar, so slow
     * work in actualizar slows the import.
     */
    @FunctionalInterface
    public interface ObservadorProgreso {

        void actualizar(int procesadas, int totalDatos);
    }

    /**
     * A name ending in .xlsx, in any case, is judged only by DetectorFormatoXLSXSeguro and is
     * accepted only when it returns 1. POI does not load that file here. Any other file, .xls
     * included, is loaded whole and accepted when it carries the BELDELOR metadata or a sheet with
     * compatible headers. Any exception while opening or reading the file gives false.
     */
    public boolean esCompatible(File archivoXLSX) {
        if (!archivoValido(archivoXLSX)) {
            return false;
        }
        if (archivoXLSX.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            return DetectorFormatoXLSXSeguro.verificar(archivoXLSX) == 1;
        }
        try (FileInputStream fis = new FileInputStream(archivoXLSX); Workbook workbook = WorkbookFactory.create(fis)) {
            return esLibroBeldelor7(workbook) || detectarHojaCompatible(workbook) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When the streaming inspector sees an xlsx container, its answer is final and POI never loads
     * the file here. Otherwise the workbook is loaded and its _BELDELOR_META sheet is checked.
     * Opening or parsing errors give false.
     */
    public boolean esLibroBeldelor7(File archivoXLSX) {
        if (!archivoValido(archivoXLSX)) {
            return false;
        }
        if (InspectorLibroBeldelorXLSXStreaming.pareceXlsx(archivoXLSX)) {
            return InspectorLibroBeldelorXLSXStreaming.esLibroBeldelor7(archivoXLSX);
        }
        try (FileInputStream fis = new FileInputStream(archivoXLSX); Workbook workbook = WorkbookFactory.create(fis)) {
            return esLibroBeldelor7(workbook);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The conditions short-circuit in order, so the inspector is never called for a null, missing
     * or non-regular file. A file that the inspector does not take for xlsx never counts as
     * needing streaming.
     */
    public boolean requiereImportacionStreaming(File archivoXLSX) {
        return archivoValido(archivoXLSX)
                && InspectorLibroBeldelorXLSXStreaming.pareceXlsx(archivoXLSX)
                && InspectorLibroBeldelorXLSXStreaming.requiereStreaming(archivoXLSX);
    }

    public InspectorLibroBeldelorXLSXStreaming.Resumen inspeccionarLibroStreaming(File archivoXLSX) throws Exception {
        return InspectorLibroBeldelorXLSXStreaming.inspeccionar(archivoXLSX);
    }

    /**
     * Same import with no progress observer and no cancellation check.
     */
    public ResultadoImportacionEventos importar(File archivoXLSX, int ordenInicial) {
        return importar(archivoXLSX, ordenInicial, null, null);
    }

    /**
     * Decides in order: classic .xls through the streaming reader, refusal of large xlsx, the
     * Libro BELDELOR 7 path, and last the generic POI path over one compatible sheet. Both the
     * observer and the cancellation supplier may be null.
     */
    public ResultadoImportacionEventos importar(
            File archivoXLSX,
            int ordenInicial,
            ObservadorProgreso observador,
            BooleanSupplier cancelacionSolicitada
    ) {
        // The check uses only the file name. Because ".xlsx" does not end with ".xls", "datos.XLS"
        // is classic and "datos.xlsx" is not.
        boolean esXlsClasico = archivoXLSX != null
                && archivoXLSX.getName() != null
                && archivoXLSX.getName().toLowerCase(Locale.ROOT).endsWith(".xls");
        if (esXlsClasico) {
            LectorPlanillaBeldelorXlsStreaming.IntentoLectura intentoStreaming =
                    LectorPlanillaBeldelorXlsStreaming.intentarLeer(
                            archivoXLSX,
                            ordenInicial,
                            observador,
                            cancelacionSolicitada);
            // An applicable streaming attempt returns its result unchanged, failures included.
            // Otherwise the fallback reason is printed and the file goes on to the POI path below.
            // The large-file guard that follows does not apply to .xls files, so a fallen-back
            // .xls is loaded whole.
            if (intentoStreaming.isAplicable()) {
                return intentoStreaming.getResultado();
            }
            System.out.println("[ImportacionXLS][15CF] Fallback WorkbookFactory: "
                    + intentoStreaming.getMotivoFallback());
        }

        // The large-file refusal returns a failed result before any workbook is created. Its
        // message points the user to the assisted importer or the PLANILLA BELDELOR option.
        if (!esXlsClasico && (InspectorLibroBeldelorXLSXStreaming.debeEvitarPoi(archivoXLSX)
                || requiereImportacionStreaming(archivoXLSX))) {
            ResultadoImportacionEventos rechazado = new ResultadoImportacionEventos();
            rechazado.setExitoso(false);
            rechazado.setMensaje("El archivo Excel es de gran tamaño. Utilice el Importador Asistido o la opción PLANILLA BELDELOR, según corresponda.");
            rechazado.agregarError("Se evitó materializar un XLSX extenso en memoria.");
            return rechazado;
        }
        // Only non-.xls files take the Libro BELDELOR 7 path. Its lists are copied into new lists
        // for the generic result.
        if (!esXlsClasico && esLibroBeldelor7(archivoXLSX)) {
            ResultadoImportacionLibroBeldelorXLSX libro =
                    importarLibroBeldelor7(archivoXLSX, ordenInicial);
            ResultadoImportacionEventos salida = new ResultadoImportacionEventos();
            salida.setExitoso(libro.isExitoso());
            salida.setMensaje(libro.getMensaje());
            salida.setEventos(new ArrayList<>(libro.getEventos()));
            salida.setErrores(new ArrayList<>(libro.getErrores()));
            salida.setAdvertencias(new ArrayList<>(libro.getAdvertencias()));
            salida.setFilasOmitidas(libro.getFilasOmitidas());
            salida.setFilasInformativasIgnoradas(
                    libro.getFilasInformativasIgnoradas());
            return salida;
        }

        ResultadoImportacionEventos resultado = new ResultadoImportacionEventos();

        // validarArchivo reports null, missing and non-regular paths with separate messages. This
        // lets a caller tell the cases apart, which archivoValido alone cannot.
        if (!validarArchivo(resultado, archivoXLSX)) {
            return resultado;
        }

        try (FileInputStream fis = new FileInputStream(archivoXLSX); Workbook workbook = WorkbookFactory.create(fis)) {
            // GENERAL is tried before the other sheets, so a workbook with a compatible GENERAL
            // sheet is always read from GENERAL even when an earlier sheet would also match.
            HojaCompatible hojaCompatible = detectarHojaCompatible(workbook);

            if (hojaCompatible == null) {
                resultado.setExitoso(false);
                resultado.setMensaje("El archivo XLS/XLSX no posee formato BELDELOR compatible.");
                resultado.agregarError("No se encontró una hoja con encabezados compatibles.");
                return resultado;
            }

            // One evaluator and one formatter serve every row, so formula cells are read as their
            // computed values, formatted as Excel shows them.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            DataFormatter formatter = new DataFormatter();

            Sheet hoja = hojaCompatible.getHoja();
            Map<String, Integer> mapa = hojaCompatible.getMapaColumnas();

            // Data starts on the row after the header. With the header at index 2 and
            // getLastRowNum 101, rows 3 to 101 are read and totalFilas is 99. The max keeps the
            // total from going negative.
            int filaInicialDatos = hojaCompatible.getIndiceFilaEncabezados() + 1;
            int ultimaFila = hoja.getLastRowNum();
            int totalFilas = Math.max(0, ultimaFila - filaInicialDatos + 1);
            // ordenActual advances only when an event is accepted, so skipped rows leave no gap in
            // the default order. The default only applies when the row has no usable Ord value,
            // since crearEventoDesdeFila takes Ord first.
            int ordenActual = ordenInicial;

            notificarProgreso(observador, 0, totalFilas);
            for (int i = filaInicialDatos; i <= ultimaFila; i++) {
                int procesadas = i - filaInicialDatos + 1;
                // Cancellation is checked only when the processed count is a multiple of 250, so a
                // sheet of fewer than 250 data rows is never cancelled. A cancelled result is
                // marked as failed but keeps the events added before it.
                if (cancelacionSolicitada != null && procesadas % 250 == 0
                        && cancelacionSolicitada.getAsBoolean()) {
                    resultado.setExitoso(false);
                    resultado.setMensaje("La importación fue cancelada por el operador.");
                    return resultado;
                }
                // getRow returns null for rows never written in the file. These still count toward
                // the processed total, so progress reaches the total.
                Row fila = hoja.getRow(i);

                if (fila == null) {
                    notificarProgresoSiCorresponde(observador, procesadas, totalFilas);
                    continue;
                }
                if (filaVacia(fila, formatter, evaluator)) {
                    notificarProgresoSiCorresponde(observador, procesadas, totalFilas);
                    continue;
                }

                EventoCelda evento;
                try {
                    // An IllegalArgumentException, such as the one obtenerFechaHora raises for an
                    // INICIO cell it cannot normalize, skips only this row. The row is then
                    // classed as informative or as an omitted data row.
                    evento = crearEventoDesdeFila(
                            fila,
                            mapa,
                            formatter,
                            evaluator,
                            ordenActual
                    );
                } catch (IllegalArgumentException ex) {
                    boolean informativa = esFilaInformativa(fila, formatter, evaluator);
                    if (informativa) {
                        resultado.incrementarFilasInformativasIgnoradas();
                    } else {
                        resultado.incrementarFilasOmitidas();
                    }
                    // The warning uses i + 1 because POI row indexes are zero-based and the user
                    // sees one-based row numbers.
                    resultado.agregarAdvertencia((informativa
                            ? "Fila informativa ignorada" : "Fila de datos omitida")
                            + " en hoja " + hoja.getSheetName()
                            + ", fila " + (i + 1) + ": " + ex.getMessage());
                    notificarProgresoSiCorresponde(
                            observador, procesadas, totalFilas);
                    continue;
                }

                // A row that yields none of the ten fields eventoVacio checks is dropped without
                // consuming an order number. Informative rows here are counted apart and get no
                // warning.
                if (evento == null || eventoVacio(evento)) {
                    if (!esFilaInformativa(fila, formatter, evaluator)) {
                        resultado.incrementarFilasOmitidas();
                        resultado.agregarAdvertencia(
                                "Fila de datos omitida en hoja "
                                        + hoja.getSheetName() + ", fila " + (i + 1)
                                        + ": no produjo un evento utilizable.");
                    } else {
                        resultado.incrementarFilasInformativasIgnoradas();
                    }
                    notificarProgresoSiCorresponde(
                            observador, procesadas, totalFilas);
                    continue;
                }

                resultado.agregarEvento(evento);
                ordenActual++;
                notificarProgresoSiCorresponde(observador, procesadas, totalFilas);
            }

            // A final notification is sent with the full total even if the last row already
            // reported it, so the observer can receive the total twice.
            notificarProgreso(observador, totalFilas, totalFilas);

            // Having no accepted event is a failure even when every row was skipped only as
            // informative.
            if (resultado.getCantidadEventos() == 0) {
                resultado.setExitoso(false);
                resultado.setMensaje("No se encontraron registros válidos para importar.");
                resultado.agregarError("La hoja compatible no contiene filas de datos.");
                return resultado;
            }

            resultado.setExitoso(true);
            // The message joins the count and the non-zero counters. With 40 events, 2 omitted
            // rows and some warnings it reads "Archivo XLS/XLSX importado con observaciones.
            // Registros: 40; filas de datos omitidas: 2".
            resultado.setMensaje((resultado.tieneAdvertencias()
                    ? "Archivo XLS/XLSX importado con observaciones. Registros: "
                    : "Archivo XLS/XLSX importado correctamente. Registros: ")
                    + resultado.getCantidadEventos()
                    + (resultado.getFilasOmitidas() > 0
                    ? "; filas de datos omitidas: " + resultado.getFilasOmitidas()
                    : "")
                    + (resultado.getFilasInformativasIgnoradas() > 0
                    ? "; filas informativas ignoradas: "
                    + resultado.getFilasInformativasIgnoradas()
                    : ""));

        } catch (Exception ex) {
            // Any other exception, from I/O, POI or evaluation, fails the whole import and records
            // the exception message as an error. Events already added stay in the result.
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo importar el archivo XLS/XLSX.");
            resultado.agregarError(ex.getMessage());
        }

        return resultado;
    }

    /**
     * Limits callbacks to the first row, the last row and every 500th row. For 1200 rows the
     * observer sees 1, 500, 1000 and 1200, in addition to the 0 and final calls made by importar.
     */
    private void notificarProgresoSiCorresponde(
            ObservadorProgreso observador, int procesadas, int total) {
        if (procesadas <= 1 || procesadas >= total || procesadas % 500 == 0) {
            notificarProgreso(observador, procesadas, total);
        }
    }

    /**
     * Negative values are raised to zero before reaching the observer. A null observer makes every
     * notification a no-op.
     */
    private void notificarProgreso(
            ObservadorProgreso observador, int procesadas, int total) {
        if (observador != null) {
            observador.actualizar(
                    Math.max(0, procesadas), Math.max(0, total));
        }
    }

    /**
     * Reads a Libro BELDELOR 7 workbook. It checks metadata, GENERAL, ABONADOS, numeric aliases,
     * per-abonado sheets and SIN ASIGNAR, then the cross-sheet rules. Large files are refused
     * before POI loads them.
     */
    public ResultadoImportacionLibroBeldelorXLSX importarLibroBeldelor7(File archivoXLSX, int ordenInicial) {
        ResultadoImportacionLibroBeldelorXLSX resultado = new ResultadoImportacionLibroBeldelorXLSX();
        if (!archivoValido(archivoXLSX)) {
            resultado.setMensaje("El archivo XLSX no es válido.");
            resultado.agregarError(archivoXLSX == null
                    ? "El archivo recibido es nulo."
                    : "No existe un archivo legible en la ruta indicada.");
            return resultado;
        }
        // The same large-file refusal as in importar, checked again because this method is public
        // and can be called directly.
        if (InspectorLibroBeldelorXLSXStreaming.debeEvitarPoi(archivoXLSX)
                || requiereImportacionStreaming(archivoXLSX)) {
            resultado.setMensaje("Este Libro BELDELOR debe importarse mediante la opción PLANILLA BELDELOR.");
            resultado.agregarError("Para proteger la memoria, el archivo se procesará con el importador adecuado para grandes volúmenes.");
            return resultado;
        }

        try (FileInputStream fis = new FileInputStream(archivoXLSX);
                Workbook workbook = WorkbookFactory.create(fis)) {
            // Metadata keys are stored in upper case and valorMapa upper-cases its key, so a
            // "formato" cell in column A is found as FORMATO. The FORMATO value itself is compared
            // without regard to case.
            Map<String, String> meta = leerMetadatos(workbook);
            if (!"BELDELOR_XLSX".equalsIgnoreCase(valorMapa(meta, "FORMATO"))) {
                resultado.setMensaje("El archivo no es un Libro BELDELOR.");
                resultado.agregarError("No se encontró el marcador de formato BELDELOR_XLSX.");
                return resultado;
            }
            String version = valorMapa(meta, "VERSION");
            // VersionLibroBeldelor decides which versions pass. The message names 7.0 and 7.5.1
            // for the user.
            if (!VersionLibroBeldelor.esCompatible(version)) {
                resultado.setMensaje("La versión del libro BELDELOR no es compatible.");
                resultado.agregarError("Versión detectada: " + version
                        + "; versiones admitidas: 7.0 y 7.5.1.");
                return resultado;
            }
            resultado.setVersionFormato(version);
            // INCLUYE_PESTANAS counts as true only for SI, SÍ, TRUE or 1, in any case, after
            // trimming.
            resultado.setIncluyePestanas(esVerdadero(valorMapa(meta, "INCLUYE_PESTANAS")));

            FormulaEvaluator evaluator =
                    workbook.getCreationHelper().createFormulaEvaluator();
            DataFormatter formatter = new DataFormatter();
            // The starting order is raised to at least 1, so an ordenInicial of 0 or less numbers
            // the first GENERAL event as 1.
            Map<String, EventoCelda> eventosPorReferencia =
                    leerGeneral7(workbook, formatter, evaluator,
                            Math.max(1, ordenInicial), resultado);

            // Without GENERAL events nothing else is read. The generic empty-sheet error is added
            // only when leerGeneral7 did not already explain why.
            if (eventosPorReferencia.isEmpty()) {
                resultado.setMensaje("GENERAL no contiene eventos válidos para importar.");
                if (!resultado.tieneErrores()) {
                    resultado.agregarError("La hoja GENERAL se encuentra vacía.");
                }
                return resultado;
            }

            // The order of these steps matters. Abonados must exist before their aliases and
            // relations are attached. Relations and SIN ASIGNAR look events up in the GENERAL map.
            // The structural check runs last because it reads what the earlier steps recorded in
            // resultado.
            Map<String, ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado> abonadosPorReferencia =
                    leerAbonados7(workbook, formatter, evaluator, resultado);
            leerAliasesNumericos7(workbook, formatter, evaluator,
                    abonadosPorReferencia, resultado);
            leerRelacionesAbonados7(workbook, formatter, evaluator,
                    abonadosPorReferencia, eventosPorReferencia, resultado);
            leerSinAsignar7(workbook, formatter, evaluator, eventosPorReferencia, resultado);
            validarEstructuraReferencial7(resultado, eventosPorReferencia);

            // Any error from any sheet fails the whole read, while warnings alone do not. The
            // result still holds whatever events, abonados and relations were gathered.
            if (resultado.tieneErrores()) {
                resultado.setExitoso(false);
                resultado.setMensaje("El Libro BELDELOR contiene inconsistencias.");
                return resultado;
            }

            resultado.setExitoso(true);
            // The message lists events, abonados and relations, then the omitted and informative
            // counters only when non-zero, and ends with a period.
            resultado.setMensaje((resultado.tieneAdvertencias()
                    ? "Libro BELDELOR leído con observaciones. Eventos: "
                    : "Libro BELDELOR leído correctamente. Eventos: ")
                    + resultado.getCantidadEventos()
                    + "; abonados: " + resultado.getCantidadAbonados()
                    + "; relaciones: " + resultado.getCantidadRelaciones()
                    + (resultado.getFilasOmitidas() > 0
                    ? "; filas de datos omitidas: " + resultado.getFilasOmitidas()
                    : "")
                    + (resultado.getFilasInformativasIgnoradas() > 0
                    ? "; filas informativas ignoradas: "
                    + resultado.getFilasInformativasIgnoradas()
                    : "")
                    + ".");

        } catch (Exception ex) {
            // Exceptions escaping the sheet readers, including a date error from an abonado or SIN
            // ASIGNAR row, end here. Their message becomes the single error added.
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo leer el Libro BELDELOR.");
            resultado.agregarError(ex.getMessage());
        }
        return resultado;
    }

    private Map<String, EventoCelda> leerGeneral7(
            Workbook workbook,
            DataFormatter formatter,
            FormulaEvaluator evaluator,
            int ordenInicial,
            ResultadoImportacionLibroBeldelorXLSX resultado
    ) {
        // A LinkedHashMap keeps the events in GENERAL row order. The relation and SIN ASIGNAR
        // checks use it as the authority for each event reference.
        Map<String, EventoCelda> eventosPorReferencia = new LinkedHashMap<>();
        Sheet hoja = workbook.getSheet("GENERAL");
        if (hoja == null) {
            resultado.agregarError("No existe la hoja GENERAL.");
            return eventosPorReferencia;
        }

        HojaCompatible compatible = detectarHojaCompatible(hoja);
        if (compatible == null) {
            resultado.agregarError("GENERAL no contiene encabezados BELDELOR compatibles.");
            return eventosPorReferencia;
        }

        Map<String, Integer> mapa = compatible.getMapaColumnas();
        // When a REF_EVENTO column exists, its text is the key. Otherwise the key is a strict
        // positive integer read from Ord. Without either column, GENERAL cannot be keyed and is
        // rejected.
        boolean usaReferenciaLegada = existeColumna(mapa, "ref evento", "ref_evento");
        if (!usaReferenciaLegada && !existeColumna(mapa, "ord", "ord.", "orden")) {
            resultado.agregarError("GENERAL no contiene la columna Ord.");
            return eventosPorReferencia;
        }

        int ordenLocal = ordenInicial;
        for (int i = compatible.getIndiceFilaEncabezados() + 1; i <= hoja.getLastRowNum(); i++) {
            Row fila = hoja.getRow(i);
            if (fila == null || filaVacia(fila, formatter, evaluator)) {
                continue;
            }

            // An empty reference, or a second row with the same reference, is an error rather than
            // a warning. The first row with a given reference is kept.
            String referencia = obtenerReferenciaEvento(
                    fila, mapa, formatter, evaluator, usaReferenciaLegada);
            if (referencia.isEmpty()) {
                resultado.agregarError("GENERAL fila " + (i + 1)
                        + ": la referencia del evento está vacía o Ord. no es válido.");
                continue;
            }
            if (eventosPorReferencia.containsKey(referencia)) {
                resultado.agregarError("GENERAL contiene una referencia de evento duplicada: "
                        + referencia + ".");
                continue;
            }

            EventoCelda evento;
            try {
                // ordenLocal is passed only as the default. The order actually stored is assigned
                // once the row is accepted.
                evento = crearEventoDesdeFila(
                        fila, mapa, formatter, evaluator, ordenLocal);
            } catch (IllegalArgumentException ex) {
                boolean informativa = esFilaInformativa(fila, formatter, evaluator);
                if (informativa) {
                    resultado.incrementarFilasInformativasIgnoradas();
                } else {
                    resultado.incrementarFilasOmitidas();
                }
                resultado.agregarAdvertencia((informativa
                        ? "GENERAL: fila informativa ignorada"
                        : "GENERAL: fila de datos omitida")
                        + " en fila " + (i + 1) + ": " + ex.getMessage());
                continue;
            }
            // Unlike the generic path, an empty event here is always counted as an omitted data
            // row, even when the row's text looks informative.
            if (evento == null || eventoVacio(evento)) {
                resultado.incrementarFilasOmitidas();
                resultado.agregarAdvertencia("GENERAL fila " + (i + 1)
                        + ": evento vacío o inválido; se omitió la fila.");
                continue;
            }

            // The stored order replaces whatever Ord held, so accepted events are numbered
            // consecutively from the starting order while the map key keeps the Ord text. With
            // start 1 and Ord values 5, 7 and 9, the events get orders 1, 2 and 3 under keys "5",
            // "7" and "9".
            evento.setOrden(ordenLocal++);
            eventosPorReferencia.put(referencia, evento);
            resultado.agregarEvento(referencia, evento);
        }
        return eventosPorReferencia;
    }

    private Map<String, ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado> leerAbonados7(
            Workbook workbook,
            DataFormatter formatter,
            FormulaEvaluator evaluator,
            ResultadoImportacionLibroBeldelorXLSX resultado
    ) {
        Map<String, ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado> abonados =
                new LinkedHashMap<>();
        // A workbook without ABONADOS is valid and simply has no abonados, relations or alias
        // checks.
        Sheet hoja = workbook.getSheet("ABONADOS");
        if (hoja == null) {
            return abonados;
        }

        // Generic detection takes the first non-blank row among the first eleven as the header. A
        // title row placed above the real headers would therefore be taken as the header.
        FilaEncabezados encabezados = detectarEncabezadosGenericos(hoja);
        if (encabezados == null) {
            resultado.agregarError("ABONADOS no contiene una fila de encabezados.");
            return abonados;
        }
        Map<String, Integer> mapa = encabezados.mapa;
        // REF_ABONADO, NUMERO and HOJA must be present. ALIAS and COLOR are optional and read as
        // empty strings when their columns are absent.
        if (!existeColumna(mapa, "ref abonado") || !existeColumna(mapa, "numero")
                || !existeColumna(mapa, "hoja")) {
            resultado.agregarError("ABONADOS debe contener REF_ABONADO, NUMERO y HOJA.");
            return abonados;
        }

        for (int i = encabezados.indice + 1; i <= hoja.getLastRowNum(); i++) {
            Row fila = hoja.getRow(i);
            if (fila == null || filaVacia(fila, formatter, evaluator)) {
                continue;
            }
            String ref = obtenerValor(fila, mapa, formatter, evaluator, "ref abonado");
            String numero = obtenerValor(fila, mapa, formatter, evaluator, "numero");
            String alias = obtenerValor(fila, mapa, formatter, evaluator, "alias");
            String colorMapa = obtenerValor(fila, mapa, formatter, evaluator, "color");
            // HOJA is read literally, without trimming or dropping a trailing ".0", so the
            // declared sheet name reaches resolverHojaDeclarada exactly as formatted. obtenerValor
            // would turn "11.0" into "11".
            String nombreHoja = obtenerValorLiteral(fila, mapa, formatter, evaluator, "hoja");
            if (ref.isEmpty() || numero.isEmpty() || nombreHoja.isEmpty()) {
                resultado.agregarError("ABONADOS fila " + (i + 1)
                        + ": faltan REF_ABONADO, NUMERO u HOJA.");
                continue;
            }
            // A repeated REF_ABONADO is an error and the first row with that reference is kept.
            if (abonados.containsKey(ref)) {
                resultado.agregarError("ABONADOS contiene REF_ABONADO duplicado: "
                        + ref + ".");
                continue;
            }
            ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado abonado =
                    new ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado();
            abonado.setReferenciaAbonado(ref);
            abonado.setNumero(numero);
            abonado.setAliasDescriptivo(alias);
            abonado.setColorMapa(colorMapa);
            abonado.setNombreHoja(nombreHoja);
            abonados.put(ref, abonado);
            resultado.agregarAbonado(abonado);
        }
        return abonados;
    }

    private void leerAliasesNumericos7(
            Workbook workbook,
            DataFormatter formatter,
            FormulaEvaluator evaluator,
            Map<String, ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado> abonados,
            ResultadoImportacionLibroBeldelorXLSX resultado
    ) {
        // The numeric variants sheet is optional. When it is present, every non-empty row must
        // name an existing abonado.
        Sheet hoja = workbook.getSheet("_ABONADO_NUMEROS");
        if (hoja == null) {
            return;
        }
        FilaEncabezados encabezados = detectarEncabezadosGenericos(hoja);
        if (encabezados == null) {
            resultado.agregarError("La hoja interna de variantes numéricas no tiene encabezados.");
            return;
        }
        Map<String, Integer> mapa = encabezados.mapa;
        for (int i = encabezados.indice + 1; i <= hoja.getLastRowNum(); i++) {
            Row fila = hoja.getRow(i);
            if (fila == null || filaVacia(fila, formatter, evaluator)) {
                continue;
            }
            String ref = obtenerValor(fila, mapa, formatter, evaluator, "ref abonado");
            String numero = obtenerValor(fila, mapa, formatter, evaluator, "numero alias");
            String fuente = obtenerValor(fila, mapa, formatter, evaluator, "fuente");
            // An empty or unknown reference gives no abonado, because ABONADOS rows with an empty
            // reference were never stored, and the row is reported as an error.
            ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado abonado = abonados.get(ref);
            if (abonado == null) {
                resultado.agregarError("La variante numérica referencia un abonado inexistente: "
                        + ref + ".");
                continue;
            }
            // A row with an empty alias number raises no error and adds nothing.
            if (!numero.isEmpty()) {
                abonado.agregarAliasNumerico(
                        new ResultadoImportacionLibroBeldelorXLSX.AliasNumericoImportado(numero, fuente));
            }
        }
    }

    private void leerRelacionesAbonados7(
            Workbook workbook,
            DataFormatter formatter,
            FormulaEvaluator evaluator,
            Map<String, ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado> abonados,
            Map<String, EventoCelda> eventosPorReferencia,
            ResultadoImportacionLibroBeldelorXLSX resultado
    ) {
        // Abonados are visited in ABONADOS order. Each one's declared sheet must exist and repeat
        // GENERAL's data for the events it claims.
        for (ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado abonado
                : abonados.values()) {
            // An exact name is tried first. Otherwise a match ignoring case and repeated spaces is
            // accepted only when it is unique.
            Sheet hoja = resolverHojaDeclarada(workbook, abonado.getNombreHoja());
            if (hoja == null) {
                resultado.agregarError("No existe la hoja declarada para "
                        + abonado.getNumero() + ": " + abonado.getNombreHoja() + ".");
                continue;
            }
            FilaEncabezados encabezados = detectarEncabezadosGenericos(hoja);
            if (encabezados == null) {
                resultado.agregarError("La hoja " + abonado.getNombreHoja()
                        + " no contiene encabezados.");
                continue;
            }
            boolean usaReferenciaLegada =
                    existeColumna(encabezados.mapa, "ref evento", "ref_evento");
            if (!usaReferenciaLegada
                    && !existeColumna(encabezados.mapa, "ord", "ord.", "orden")) {
                resultado.agregarError("La hoja " + abonado.getNombreHoja()
                        + " no contiene la columna Ord.");
                continue;
            }
            // REF_ABONADO is optional in an abonado sheet. When the column is present, every row
            // must carry this abonado's reference, and an empty value also counts as a mismatch.
            boolean declaraRefAbonado =
                    existeColumna(encabezados.mapa, "ref abonado", "ref_abonado");
            // Repeats are tracked per sheet only, so one event may appear in the sheets of several
            // abonados.
            Set<String> relacionesLeidas = new LinkedHashSet<>();

            for (int i = encabezados.indice + 1; i <= hoja.getLastRowNum(); i++) {
                Row fila = hoja.getRow(i);
                if (fila == null || filaVacia(fila, formatter, evaluator)) {
                    continue;
                }
                if (declaraRefAbonado) {
                    String refAbonado = obtenerValor(
                            fila, encabezados.mapa, formatter, evaluator,
                            "ref abonado", "ref_abonado");
                    if (!abonado.getReferenciaAbonado().equals(refAbonado)) {
                        resultado.agregarError("La hoja " + abonado.getNombreHoja()
                                + " contiene una fila de otro abonado: " + refAbonado + ".");
                        continue;
                    }
                }
                String referenciaEvento = obtenerReferenciaEvento(
                        fila, encabezados.mapa, formatter, evaluator, usaReferenciaLegada);
                if (referenciaEvento.isEmpty()) {
                    resultado.agregarError("La hoja " + abonado.getNombreHoja()
                            + " fila " + (i + 1) + ": Ord. o referencia de evento inválida.");
                    continue;
                }
                // The repeat check runs before the existence check. An unknown reference listed
                // twice is reported once as nonexistent and then as repeated.
                if (!relacionesLeidas.add(referenciaEvento)) {
                    resultado.agregarError("La hoja " + abonado.getNombreHoja()
                            + " repite el evento " + referenciaEvento + ".");
                    continue;
                }

                EventoCelda eventoGeneral = eventosPorReferencia.get(referenciaEvento);
                if (eventoGeneral == null) {
                    resultado.agregarError("La hoja " + abonado.getNombreHoja()
                            + " referencia un evento inexistente: " + referenciaEvento + ".");
                    continue;
                }
                // This call is outside any try block. An IllegalArgumentException from an
                // unreadable INICIO in an abonado sheet is not handled per row. It reaches the
                // catch in importarLibroBeldelor7 and fails the whole read with that message.
                EventoCelda eventoRepetido = crearEventoDesdeFila(
                        fila, encabezados.mapa, formatter, evaluator,
                        eventoGeneral.getOrden() == null ? 1 : eventoGeneral.getOrden());
                // The row is rebuilt as an event and compared field by field with GENERAL. Editing
                // any visible value here instead of in GENERAL rejects the relation.
                if (!coincidenDatosVisibles(eventoGeneral, eventoRepetido)) {
                    resultado.agregarError("La hoja " + abonado.getNombreHoja()
                            + " contiene datos distintos de GENERAL para "
                            + referenciaEvento + ". Modifique siempre la hoja GENERAL.");
                    continue;
                }
                // The relation is recorded only after every check above has passed.
                abonado.agregarReferenciaEvento(referenciaEvento);
            }
        }
    }

    private void leerSinAsignar7(
            Workbook workbook,
            DataFormatter formatter,
            FormulaEvaluator evaluator,
            Map<String, EventoCelda> eventosPorReferencia,
            ResultadoImportacionLibroBeldelorXLSX resultado
    ) {
        // A missing SIN ASIGNAR sheet is not an error. A missing header row or Ord column is.
        Sheet hoja = workbook.getSheet("SIN ASIGNAR");
        if (hoja == null) {
            return;
        }
        FilaEncabezados encabezados = detectarEncabezadosGenericos(hoja);
        if (encabezados == null) {
            resultado.agregarError("SIN ASIGNAR no contiene una fila de encabezados.");
            return;
        }
        boolean usaReferenciaLegada =
                existeColumna(encabezados.mapa, "ref evento", "ref_evento");
        if (!usaReferenciaLegada && !existeColumna(
                encabezados.mapa, "ord", "ord.", "orden")) {
            resultado.agregarError("SIN ASIGNAR no contiene la columna Ord.");
            return;
        }
        // Each reference may appear only once here. The checks mirror the abonado sheets, except
        // that there is no REF_ABONADO column to match.
        Set<String> referenciasLeidas = new LinkedHashSet<>();
        for (int i = encabezados.indice + 1; i <= hoja.getLastRowNum(); i++) {
            Row fila = hoja.getRow(i);
            if (fila == null || filaVacia(fila, formatter, evaluator)) {
                continue;
            }
            String referencia = obtenerReferenciaEvento(
                    fila, encabezados.mapa, formatter, evaluator, usaReferenciaLegada);
            if (referencia.isEmpty()) {
                resultado.agregarError("SIN ASIGNAR fila " + (i + 1)
                        + ": Ord. o referencia de evento inválida.");
                continue;
            }
            if (!referenciasLeidas.add(referencia)) {
                resultado.agregarError("SIN ASIGNAR repite el evento " + referencia + ".");
                continue;
            }
            EventoCelda eventoGeneral = eventosPorReferencia.get(referencia);
            if (eventoGeneral == null) {
                resultado.agregarError("SIN ASIGNAR referencia un evento inexistente: "
                        + referencia + ".");
                continue;
            }
            // As in the abonado sheets, a date that cannot be read here is not caught per row. It
            // ends the whole Libro BELDELOR read through the outer catch.
            EventoCelda eventoRepetido = crearEventoDesdeFila(
                    fila, encabezados.mapa, formatter, evaluator,
                    eventoGeneral.getOrden() == null ? 1 : eventoGeneral.getOrden());
            if (!coincidenDatosVisibles(eventoGeneral, eventoRepetido)) {
                resultado.agregarError("SIN ASIGNAR contiene datos distintos de GENERAL para "
                        + referencia + ". Modifique siempre la hoja GENERAL.");
                continue;
            }
            // Accepted references are held on the result, where validarEstructuraReferencial7
            // checks them against the assigned events.
            resultado.agregarReferenciaSinAsignar(referencia);
        }
    }

    private void validarEstructuraReferencial7(
            ResultadoImportacionLibroBeldelorXLSX resultado,
            Map<String, EventoCelda> eventosPorReferencia
    ) {
        // Collects every event reference assigned to any abonado, so SIN ASIGNAR can be checked
        // against the union.
        Set<String> asignadas = new LinkedHashSet<>();
        Set<String> refsAbonados = new LinkedHashSet<>();
        for (ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado abonado
                : resultado.getAbonados()) {
            // Duplicates are checked on the list held by resultado, independently of the map
            // leerAbonados7 used.
            if (!refsAbonados.add(abonado.getReferenciaAbonado())) {
                resultado.agregarError("REF_ABONADO duplicado: "
                        + abonado.getReferenciaAbonado() + ".");
            }
            for (String refEvento : abonado.getReferenciasEventos()) {
                // A relation pointing outside GENERAL is an error. The reference is still added to
                // the assigned set.
                if (!eventosPorReferencia.containsKey(refEvento)) {
                    resultado.agregarError("Relación con evento inexistente: "
                            + refEvento + ".");
                }
                asignadas.add(refEvento);
            }
        }
        // An event may be assigned or left unassigned, not both. An event appearing in neither
        // place raises no error.
        for (String ref : resultado.getReferenciasSinAsignar()) {
            if (asignadas.contains(ref)) {
                resultado.agregarError("El evento " + ref
                        + " aparece asignado y también en SIN ASIGNAR.");
            }
        }
    }

    /**
     * Applies the same marker and version tests as importarLibroBeldelor7, without producing
     * messages.
     */
    private boolean esLibroBeldelor7(Workbook workbook) {
        Map<String, String> meta = leerMetadatos(workbook);
        return "BELDELOR_XLSX".equalsIgnoreCase(valorMapa(meta, "FORMATO"))
                && VersionLibroBeldelor.esCompatible(valorMapa(meta, "VERSION"));
    }

    /**
     * Each row of _BELDELOR_META is a key in column A and a value in column B, with no header row.
     * Keys are trimmed and upper-cased. A repeated key keeps the last value. No evaluator is used,
     * so a formula cell yields its formula text.
     */
    private Map<String, String> leerMetadatos(Workbook workbook) {
        Map<String, String> meta = new LinkedHashMap<>();
        if (workbook == null) {
            return meta;
        }
        Sheet hoja = workbook.getSheet("_BELDELOR_META");
        if (hoja == null) {
            return meta;
        }
        DataFormatter formatter = new DataFormatter();
        for (int i = 0; i <= hoja.getLastRowNum(); i++) {
            Row fila = hoja.getRow(i);
            if (fila == null) {
                continue;
            }
            String clave = limpiarMetadato(formatter.formatCellValue(fila.getCell(0)))
                    .toUpperCase(Locale.ROOT);
            String valor = limpiarMetadato(formatter.formatCellValue(fila.getCell(1)));
            if (!clave.isEmpty()) {
                meta.put(clave, valor);
            }
        }
        return meta;
    }

    /**
     * GENERAL is checked first, and then every sheet in workbook order, so GENERAL may be checked
     * twice. The first compatible sheet wins.
     */
    private HojaCompatible detectarHojaCompatible(Workbook workbook) {
        if (workbook == null || workbook.getNumberOfSheets() == 0) {
            return null;
        }

        Sheet general = workbook.getSheet("GENERAL");
        if (general != null) {
            HojaCompatible compatible = detectarHojaCompatible(general);
            if (compatible != null) {
                return compatible;
            }
        }

        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet hoja = workbook.getSheetAt(i);

            if (hoja == null) {
                continue;
            }

            HojaCompatible compatible = detectarHojaCompatible(hoja);

            if (compatible != null) {
                return compatible;
            }
        }

        return null;
    }

    /**
     * Only the first eleven rows, indexes 0 to 10, are searched, so a header at index 11 or later
     * is never found. The first row whose column map fits a known layout becomes the header.
     */
    private HojaCompatible detectarHojaCompatible(Sheet hoja) {
        if (hoja == null) {
            return null;
        }

        int limiteBusqueda = Math.min(hoja.getLastRowNum(), 10);

        for (int i = 0; i <= limiteBusqueda; i++) {
            Row fila = hoja.getRow(i);

            if (fila == null) {
                continue;
            }

            Map<String, Integer> mapa = construirMapaColumnas(fila);

            if (esFormatoBeldelorCompatible(mapa)) {
                return new HojaCompatible(hoja, i, mapa);
            }
        }

        return null;
    }

    private FilaEncabezados detectarEncabezadosGenericos(Sheet hoja) {
        if (hoja == null) {
            return null;
        }
        int limite = Math.min(hoja.getLastRowNum(), 10);
        for (int i = 0; i <= limite; i++) {
            Row fila = hoja.getRow(i);
            if (fila == null) {
                continue;
            }
            Map<String, Integer> mapa = construirMapaColumnas(fila);
            if (!mapa.isEmpty()) {
                return new FilaEncabezados(i, mapa);
            }
        }
        return null;
    }

    /**
     * Maps each normalized header text to its zero-based column. When two headers normalize alike,
     * the leftmost is kept: "Lat." and "LAT" both become "lat" and map to the first of them.
     * Formula headers are read without evaluation.
     */
    private Map<String, Integer> construirMapaColumnas(Row filaEncabezados) {
        Map<String, Integer> mapa = new LinkedHashMap<>();

        if (filaEncabezados == null) {
            return mapa;
        }

        DataFormatter formatter = new DataFormatter();
        // getLastCellNum is one past the last cell and -1 for a row with no cells, so the loop
        // never runs on an empty row.
        short ultimaCelda = filaEncabezados.getLastCellNum();

        for (int i = 0; i < ultimaCelda; i++) {
            Cell celda = filaEncabezados.getCell(i);

            if (celda == null) {
                continue;
            }

            String texto = formatter.formatCellValue(celda);

            if (texto == null || texto.trim().isEmpty()) {
                continue;
            }

            String clave = normalizar(texto);

            if (!clave.isEmpty() && !mapa.containsKey(clave)) {
                mapa.put(clave, i);
            }
        }

        return mapa;
    }

    /**
     * Two layouts are accepted. The table layout needs cell id, coordinates, azimuth, radius and
     * aperture. The general layout needs cell id, origin, start and coordinates. Because
     * existeColumna also matches substrings, a header like "latitud gps" satisfies "lat".
     */
    private boolean esFormatoBeldelorCompatible(Map<String, Integer> mapa) {
        if (mapa == null || mapa.isEmpty()) {
            return false;
        }

        boolean tieneCelda = existeColumna(mapa,
                "celda",
                "id celda",
                "id_celda",
                "idcode",
                "id code",
                "id antena",
                "cgi"
        );

        boolean tieneLatitud = existeColumna(mapa,
                "latitud",
                "lat"
        );

        boolean tieneLongitud = existeColumna(mapa,
                "longitud",
                "lon",
                "lng"
        );

        boolean tieneAzimut = existeColumna(mapa,
                "azimut",
                "azimuth",
                "az"
        );

        boolean tieneRadio = existeColumna(mapa,
                "radio de cobertura",
                "radio cobertura",
                "radio",
                "rad cob",
                "radiocob"
        );

        boolean tieneApertura = existeColumna(mapa,
                "apertura",
                "apertura horizontal",
                "aphztl"
        );

        boolean tieneOrigen = existeColumna(mapa,
                "origen"
        );

        boolean tieneInicio = existeColumna(mapa,
                "inicio",
                "fecha inicio",
                "fecha y hora inicio"
        );

        /*
         * En formato tabla BELDELOR, APERTURA HORIZONTAL es una
         * condición obligatoria.
         */
        boolean formatoTablaBeldelor = tieneCelda
                && tieneLatitud
                && tieneLongitud
                && tieneAzimut
                && tieneRadio
                && tieneApertura;

        /**
         * Acepta también hojas que no incluyen azimut, radio ni apertura.
         */
        boolean formatoGeneral = tieneCelda
                && tieneOrigen
                && tieneInicio
                && tieneLatitud
                && tieneLongitud;

        // Either layout is enough. A sheet meeting both is treated the same way.
        return formatoTablaBeldelor || formatoGeneral;
    }

    /**
     * Builds one event from whichever alias columns exist, and a missing column gives an empty
     * string. Coordinates and other numbers are stored as text without validation. In the shown
     * code only the INICIO date can raise an exception.
     */
    private EventoCelda crearEventoDesdeFila(
            Row fila,
            Map<String, Integer> mapa,
            DataFormatter formatter,
            FormulaEvaluator evaluator,
            int ordenPorDefecto
    ) {
        EventoCelda evento = new EventoCelda();

        String ordenTexto = obtenerValor(fila, mapa, formatter, evaluator,
                "ord", "ord.", "orden"
        );

        // A missing or unparsable Ord uses the default. "12,7" becomes 12, "abc" gives the
        // default, and "-3" gives -3 because this parser keeps the sign.
        Integer orden = parseEnteroSeguro(ordenTexto, ordenPorDefecto);

        String idCelda = obtenerValor(fila, mapa, formatter, evaluator,
                "celda",
                "id celda",
                "id_celda",
                "idcode",
                "id code",
                "id antena",
                "cgi"
        );

        String calle = obtenerValor(fila, mapa, formatter, evaluator,
                "calle"
        );

        String nro = obtenerValor(fila, mapa, formatter, evaluator,
                "nro",
                "nro.",
                "numero",
                "número",
                "altura",
                "num"
        );

        String calleYAltura = obtenerValor(fila, mapa, formatter, evaluator,
                "calle y altura",
                "direccion",
                "dirección",
                "domicilio",
                "ubicacion",
                "ubicación"
        );

        // Street and number are taken from a combined address when their own columns are
        // empty, absent or resolve to the combined column itself.
        Integer indiceCalleYAltura = buscarIndiceColumna(mapa, "calle y altura", "direccion",
                "dirección", "domicilio", "ubicacion", "ubicación");
        // The substring pass of buscarIndiceColumna means that, when only "Calle y Altura" exists,
        // looking up "calle" finds that same column. Clearing calle here forces it to be split
        // from the combined text instead of copied whole.
        if (indiceCalleYAltura != null
                && indiceCalleYAltura.equals(buscarIndiceColumna(mapa, "calle"))) {
            calle = "";
        }
        // In the same way, "altura" is contained in "calle y altura", so nro would otherwise
        // receive the whole address.
        if (indiceCalleYAltura != null && indiceCalleYAltura.equals(buscarIndiceColumna(mapa,
                "nro", "nro.", "numero", "número", "altura", "num"))) {
            nro = "";
        }

        // "San Martin 1234B" gives calle "San Martin" and nro "1234B". An address without a
        // trailing number keeps its full text as calle and leaves nro empty.
        if (calle.isEmpty() && !calleYAltura.isEmpty()) {
            calle = extraerCalle(calleYAltura);
        }

        if (nro.isEmpty() && !calleYAltura.isEmpty()) {
            nro = extraerAltura(calleYAltura);
        }

        String localidad = obtenerValor(fila, mapa, formatter, evaluator,
                "localidad",
                "ciudad"
        );

        String provincia = obtenerValor(fila, mapa, formatter, evaluator,
                "provincia",
                "provincia estado",
                "provincia/estado"
        );

        /**
         * Leer por columnas semánticas directas y no por orden exacto de columnas.
         * Esto permite tolerar planillas donde LATITUD/LONGITUD se encuentran en
         * posiciones diferentes a la estimada.
         */
        String latitud = obtenerValor(fila, mapa, formatter, evaluator,
                "latitud",
                "lat"
        );

        String longitud = obtenerValor(fila, mapa, formatter, evaluator,
                "longitud",
                "lon",
                "lng"
        );

        String azimut = obtenerValor(fila, mapa, formatter, evaluator,
                "azimut",
                "azimuth",
                "az"
        );

        String radioCobertura = obtenerValor(fila, mapa, formatter, evaluator,
                "radio de cobertura",
                "radio cobertura",
                "radio",
                "rad cob",
                "radiocob"
        );

        String apertura = obtenerValor(fila, mapa, formatter, evaluator,
                "apertura",
                "apertura horizontal",
                "aphztl"
        );

        // A missing or blank aperture defaults to "120". Both sides of a GENERAL comparison pass
        // through here, so blank apertures still compare equal.
        if (apertura.isEmpty()) {
            apertura = "120";
        }

        String origen = obtenerValor(fila, mapa, formatter, evaluator,
                "origen"
        );

        // "tipo" is one of the destination aliases, so a TIPO column fills destino when no DESTINO
        // column exists.
        String destino = obtenerValor(fila, mapa, formatter, evaluator,
                "destino",
                "tipo",
                "destino tipo",
                "destino/tipo"
        );

        String modoDeclarado = obtenerValor(fila, mapa, formatter, evaluator,
                "modo operacion",
                "modo operación",
                "modo_operacion",
                "_modo_operacion"
        );
        // The mode comes from ServicioModoOperacionLibroBeldelor, using the declared mode and the
        // destination. It must be resolved before FIN, because FIN is read differently for GPRS.
        String modoOperacion = inferirModoOperacionFila(modoDeclarado, destino);

        // Start date and time are normalized through NormalizadorFechaHora, and a failure
        // propagates with the row number attached.
        String inicio = obtenerFechaHora(fila, mapa, formatter, evaluator,
                "inicio",
                "fecha inicio",
                "fecha y hora inicio"
        );

        String fin = obtenerFinODuracion(fila, mapa, formatter, evaluator,
                modoOperacion);

        evento.setOrden(orden);
        evento.setIdCelda(idCelda);
        evento.setCalle(calle);
        evento.setNro(nro);
        evento.setLocalidad(localidad);
        evento.setProvincia(provincia);
        evento.setLatitud(latitud);
        evento.setLongitud(longitud);
        evento.setAzimut(azimut);
        evento.setRadioCobertura(radioCobertura);
        evento.setApertura(apertura);
        // Company and file fields are always blank on events created from spreadsheets.
        evento.setEmpresa("");
        evento.setExpediente("");
        evento.setOrigen(origen);
        evento.setDestino(destino);
        evento.setInicio(inicio);
        evento.setFin(fin);
        evento.setModoOperacion(modoOperacion);
        // The load timestamp is the local time at parsing, formatted as yyyy-MM-dd HH:mm:ss.
        // coincidenDatosVisibles ignores it, so rebuilt rows still match GENERAL.
        evento.setFechaCarga(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return evento;
    }

    /**
     * A legacy reference is returned as cleaned text. An Ord reference must be a strict positive
     * integer, returned in canonical form: "0012" gives "12", "7.0" gives "7", and "7.5" or "0"
     * give an empty reference.
     */
    private String obtenerReferenciaEvento(
            Row fila, Map<String, Integer> mapa, DataFormatter formatter,
            FormulaEvaluator evaluator, boolean usarReferenciaLegada) {
        if (usarReferenciaLegada) {
            return obtenerValor(fila, mapa, formatter, evaluator,
                    "ref evento", "ref_evento");
        }
        String ordenTexto = obtenerValor(fila, mapa, formatter, evaluator,
                "ord", "ord.", "orden");
        Integer orden = parseEnteroEstricto(ordenTexto);
        return orden == null ? "" : String.valueOf(orden);
    }

    /**
     * Only digits are accepted, after one trailing ".0" is removed and commas are read as points.
     * A value too large for int makes parseInt throw, and that case gives null.
     */
    private Integer parseEnteroEstricto(String valor) {
        try {
            String limpio = safe(valor).replace(",", ".");
            if (limpio.isEmpty()) {
                return null;
            }
            if (limpio.endsWith(".0")) {
                limpio = limpio.substring(0, limpio.length() - 2);
            }
            if (!limpio.matches("[0-9]+")) {
                return null;
            }
            int numero = Integer.parseInt(limpio);
            return numero > 0 ? numero : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A missing column or cell gives an empty string without error. A normalization failure is
     * rethrown with the one-based row prepended, so index 14 reads "Fila Excel 15: ...".
     */
    private String obtenerFechaHora(Row fila, Map<String, Integer> mapa,
            DataFormatter formatter, FormulaEvaluator evaluator, String... posiblesNombres) {
        Cell celda = obtenerCelda(fila, mapa, posiblesNombres);
        if (celda == null) {
            return "";
        }
        try {
            return NormalizadorFechaHora.normalizarCeldaExcel(
                    celda, formatter, evaluator);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(
                    "Fila Excel " + (fila.getRowNum() + 1) + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Finds the column by any end or duration alias, then checks which exact alias that column
     * answers to and reads the cell accordingly.
     */
    private String obtenerFinODuracion(Row fila, Map<String, Integer> mapa,
            DataFormatter formatter, FormulaEvaluator evaluator, String modoOperacion) {
        Integer indice = buscarIndiceColumna(mapa,
                "fin", "duracion", "duración",
                "fin duracion", "fin/duracion", "fin/duración",
                "fecha fin", "fecha y hora fin");
        if (indice == null || indice < 0) {
            return "";
        }
        Cell celda = fila == null ? null : fila.getCell(indice);
        if (celda == null) {
            return "";
        }

        /* Con GPRS, esta columna se toma siempre como texto de duración. */
        if ("GPRS".equalsIgnoreCase(safe(modoOperacion))) {
            // For GPRS the column holds a duration, so its displayed text is kept rather than read
            // as a date.
            return NormalizadorFechaHora.obtenerTextoExcel(
                    celda, formatter, evaluator);
        }

        // These checks use exact normalized keys only. A header "FIN/DURACIÓN" normalizes to "fin
        // duracion" and counts as the combined column, not as an explicit end or duration.
        boolean finTemporalExplicito = coincideIndice(
                mapa, indice, "fin", "fecha fin", "fecha y hora fin");
        boolean duracionExplicita = coincideIndice(
                mapa, indice, "duracion", "duración");
        boolean columnaAmbigua = coincideIndice(
                mapa, indice, "fin duracion", "fin/duracion", "fin/duración");

        if (finTemporalExplicito && !duracionExplicita) {
            return NormalizadorFechaHora.normalizarCeldaExcelSiReconocible(
                    celda, formatter, evaluator);
        }
        if (duracionExplicita && !finTemporalExplicito) {
            return NormalizadorFechaHora.obtenerTextoExcel(
                    celda, formatter, evaluator);
        }
        /* Columna ambigua FIN/DURACIÓN. */
        if (columnaAmbigua) {
            return NormalizadorFechaHora.normalizarCeldaExcelSiReconocible(
                    celda, formatter, evaluator);
        }
        // A column found only by substring, such as "Hora Fin Llamada", matches none of the exact
        // names and is read like an end date.
        return NormalizadorFechaHora.normalizarCeldaExcelSiReconocible(
                celda, formatter, evaluator);
    }

    /**
     * The third argument is passed as an empty string, so only the declared mode and the
     * destination influence the result.
     */
    private String inferirModoOperacionFila(
            String modoDeclarado, String destino) {
        return ServicioModoOperacionLibroBeldelor.resolver(
                modoDeclarado, destino, "");
    }

    /** Detects informational rows outside the operational table. */
    private boolean esFilaInformativa(
            Row fila, DataFormatter formatter, FormulaEvaluator evaluator) {
        // A null row, or one whose cells are all blank, counts as informative, so it is never
        // reported as an omitted data row.
        if (fila == null) {
            return true;
        }
        // All non-blank cell texts are joined with single spaces, so a marker is found wherever it
        // starts in the row. "Observación: sin datos" becomes "OBSERVACION: SIN DATOS" and
        // matches.
        StringBuilder sb = new StringBuilder();
        short ultima = fila.getLastCellNum();
        for (int c = 0; c < ultima; c++) {
            Cell celda = fila.getCell(c);
            if (celda == null) {
                continue;
            }
            String valor;
            try {
                valor = evaluator == null
                        ? formatter.formatCellValue(celda)
                        : formatter.formatCellValue(celda, evaluator);
            } catch (Exception ex) {
                valor = formatter.formatCellValue(celda);
            }
            if (valor == null || valor.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(valor.trim());
        }

        String texto = normalizarTextoInformativo(sb.toString());
        if (texto.isEmpty()) {
            return true;
        }

        /* Known annotations such as OBSERVACIÓN, NOTA, TOTAL, etc. */
        return texto.startsWith("OBSERVACION")
                || texto.contains(" OBSERVACION")
                || texto.startsWith("NOTA")
                || texto.startsWith("ACLARACION")
                || texto.startsWith("REFERENCIA")
                || texto.startsWith("TOTAL")
                || texto.contains("NO SE OBTUVIERON REGISTROS")
                || texto.contains("SIN REGISTROS")
                || texto.contains("FIN DEL REPORTE");
    }

    /**
     * NFD splits accented letters and \p{M} drops the marks. Upper-casing and collapsing
     * whitespace let a marker such as "Sin   registros" match.
     */
    private String normalizarTextoInformativo(String valor) {
        if (valor == null) {
            return "";
        }
        String normalizado = Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalizado.trim()
                .toUpperCase(Locale.ROOT)
                .replaceAll("\\s+", " ");
    }

    /**
     * Unlike buscarIndiceColumna, this looks names up only as exact normalized keys. A column
     * reached only through a substring match answers false for every name.
     */
    private boolean coincideIndice(
            Map<String, Integer> mapa, Integer indice, String... nombres) {
        if (mapa == null || indice == null || nombres == null) {
            return false;
        }
        for (String nombre : nombres) {
            Integer encontrado = mapa.get(normalizar(nombre));
            if (indice.equals(encontrado)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the column through buscarIndiceColumna and returns the raw cell, or null when the
     * row, map, column or cell is missing.
     */
    private Cell obtenerCelda(
            Row fila,
            Map<String, Integer> mapa,
            String... posiblesNombres
    ) {
        if (fila == null || mapa == null || posiblesNombres == null) {
            return null;
        }

        Integer indice = buscarIndiceColumna(mapa, posiblesNombres);

        if (indice == null || indice < 0) {
            return null;
        }

        return fila.getCell(indice);
    }

    /**
     * Formats with formula evaluation. If that fails, it retries without evaluation, which gives
     * the formula text for formula cells, and then gives an empty string. The result is trimmed
     * and loses one trailing ".0", so "1234.0" becomes "1234" while "-34.60" is unchanged.
     */
    private String obtenerValor(
            Row fila,
            Map<String, Integer> mapa,
            DataFormatter formatter,
            FormulaEvaluator evaluator,
            String... posiblesNombres
    ) {
        if (fila == null || mapa == null || posiblesNombres == null) {
            return "";
        }

        Integer indice = buscarIndiceColumna(mapa, posiblesNombres);

        if (indice == null || indice < 0) {
            return "";
        }

        Cell celda = fila.getCell(indice);

        if (celda == null) {
            return "";
        }

        try {
            String valor;

            if (evaluator == null) {
                valor = formatter.formatCellValue(celda);
            } else {
                valor = formatter.formatCellValue(celda, evaluator);
            }

            return limpiarValor(valor);

        } catch (Exception e) {
            try {
                return limpiarValor(formatter.formatCellValue(celda));
            } catch (Exception ex) {
                return "";
            }
        }
    }

    /**
     * Same lookup as obtenerValor, but the formatted text is returned untouched, with its spaces
     * and any trailing ".0" kept.
     */
    private String obtenerValorLiteral(Row fila, Map<String, Integer> mapa,
            DataFormatter formatter, FormulaEvaluator evaluator,
            String... posiblesNombres) {
        if (fila == null || mapa == null || posiblesNombres == null) {
            return "";
        }
        Integer indice = buscarIndiceColumna(mapa, posiblesNombres);
        if (indice == null || indice < 0) {
            return "";
        }
        Cell celda = fila.getCell(indice);
        if (celda == null) {
            return "";
        }
        try {
            String valor = evaluator == null
                    ? formatter.formatCellValue(celda)
                    : formatter.formatCellValue(celda, evaluator);
            return valor == null ? "" : valor;
        } catch (Exception e) {
            try {
                String valor = formatter.formatCellValue(celda);
                return valor == null ? "" : valor;
            } catch (Exception ex) {
                return "";
            }
        }
    }

    /**
     * After an exact lookup fails, names are compared trimmed, with collapsed whitespace and in
     * upper case: "abonado  1" finds "ABONADO 1". Two sheets matching the same name give null
     * rather than a guess.
     */
    private Sheet resolverHojaDeclarada(Workbook workbook, String nombreDeclarado) {
        if (workbook == null || nombreDeclarado == null) {
            return null;
        }
        Sheet exacta = workbook.getSheet(nombreDeclarado);
        if (exacta != null) {
            return exacta;
        }
        String clave = normalizarNombreHojaComparacion(nombreDeclarado);
        if (clave.isEmpty()) {
            return null;
        }
        Sheet encontrada = null;
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet candidata = workbook.getSheetAt(i);
            if (candidata == null) {
                continue;
            }
            if (clave.equals(normalizarNombreHojaComparacion(
                    candidata.getSheetName()))) {
                if (encontrada != null) {
                    return null;
                }
                encontrada = candidata;
            }
        }
        return encontrada;
    }

    private String normalizarNombreHojaComparacion(String nombre) {
        if (nombre == null) {
            return "";
        }
        return nombre.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    /**
     * Aliases are normalized like headers. The first pass returns the first alias, in the order
     * given, that equals a header key, so earlier aliases take priority.
     */
    private Integer buscarIndiceColumna(
            Map<String, Integer> mapa,
            String... posiblesNombres
    ) {
        if (mapa == null || posiblesNombres == null) {
            return null;
        }

        for (String nombre : posiblesNombres) {
            String clave = normalizar(nombre);

            if (mapa.containsKey(clave)) {
                return mapa.get(clave);
            }
        }

        for (Map.Entry<String, Integer> entry : mapa.entrySet()) {
            String header = entry.getKey();

            for (String nombre : posiblesNombres) {
                String clave = normalizar(nombre);

                if (!clave.isEmpty() && header.equals(clave)) {
                    return entry.getValue();
                }
            }
        }

        // The last pass accepts any header containing an alias, scanning headers from left to
        // right. Alias "inicio" finds "fecha y hora de inicio", and the leftmost such header wins.
        for (Map.Entry<String, Integer> entry : mapa.entrySet()) {
            String header = entry.getKey();

            for (String nombre : posiblesNombres) {
                String clave = normalizar(nombre);

                if (!clave.isEmpty() && header.contains(clave)) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    private boolean existeColumna(
            Map<String, Integer> mapa,
            String... posiblesNombres
    ) {
        return buscarIndiceColumna(mapa, posiblesNombres) != null;
    }

    /**
     * A row is empty when it has no cells or every cell formats to blank text. Formulas are
     * evaluated, so one that yields an empty string also counts as blank.
     */
    private boolean filaVacia(
            Row fila,
            DataFormatter formatter,
            FormulaEvaluator evaluator
    ) {
        if (fila == null) {
            return true;
        }

        short ultimaCelda = fila.getLastCellNum();

        if (ultimaCelda <= 0) {
            return true;
        }

        for (int i = 0; i < ultimaCelda; i++) {
            Cell celda = fila.getCell(i);

            if (celda == null) {
                continue;
            }

            String valor;

            try {
                if (evaluator == null) {
                    valor = formatter.formatCellValue(celda);
                } else {
                    valor = formatter.formatCellValue(celda, evaluator);
                }
            } catch (Exception e) {
                valor = formatter.formatCellValue(celda);
            }

            if (valor != null && !valor.trim().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only ten identifying fields are checked. Number, azimuth, radius and aperture are ignored,
     * so a row holding only those is treated as empty.
     */
    private boolean eventoVacio(EventoCelda evento) {
        if (evento == null) {
            return true;
        }

        return safe(evento.getIdCelda()).isEmpty()
                && safe(evento.getCalle()).isEmpty()
                && safe(evento.getLocalidad()).isEmpty()
                && safe(evento.getProvincia()).isEmpty()
                && safe(evento.getLatitud()).isEmpty()
                && safe(evento.getLongitud()).isEmpty()
                && safe(evento.getOrigen()).isEmpty()
                && safe(evento.getDestino()).isEmpty()
                && safe(evento.getInicio()).isEmpty()
                && safe(evento.getFin()).isEmpty();
    }

    /**
     * Fourteen visible fields must match after trimming, comparing case. Order, operation mode,
     * load timestamp, company and file are excluded because they are assigned or derived rather
     * than entered in the row.
     */
    private boolean coincidenDatosVisibles(
            EventoCelda autoritativo, EventoCelda repetido) {
        if (autoritativo == null || repetido == null) {
            return false;
        }
        return iguales(autoritativo.getIdCelda(), repetido.getIdCelda())
                && iguales(autoritativo.getCalle(), repetido.getCalle())
                && iguales(autoritativo.getNro(), repetido.getNro())
                && iguales(autoritativo.getLocalidad(), repetido.getLocalidad())
                && iguales(autoritativo.getProvincia(), repetido.getProvincia())
                && iguales(autoritativo.getLatitud(), repetido.getLatitud())
                && iguales(autoritativo.getLongitud(), repetido.getLongitud())
                && iguales(autoritativo.getAzimut(), repetido.getAzimut())
                && iguales(autoritativo.getRadioCobertura(), repetido.getRadioCobertura())
                && iguales(autoritativo.getApertura(), repetido.getApertura())
                && iguales(autoritativo.getOrigen(), repetido.getOrigen())
                && iguales(autoritativo.getDestino(), repetido.getDestino())
                && iguales(autoritativo.getInicio(), repetido.getInicio())
                && iguales(autoritativo.getFin(), repetido.getFin());
    }

    /**
     * Null and blank compare as equal, and surrounding spaces are ignored.
     */
    private boolean iguales(Object primero, Object segundo) {
        String uno = primero == null ? "" : primero.toString().trim();
        String dos = segundo == null ? "" : segundo.toString().trim();
        return uno.equals(dos);
    }

    /**
     * The last word is taken as the house number only when it is digits with an optional single
     * letter. "Ruta 5" gives "Ruta", and "Belgrano" with no space is returned whole.
     */
    private String extraerCalle(String calleYAltura) {
        if (safe(calleYAltura).isEmpty()) {
            return "";
        }

        String texto = calleYAltura.trim();
        int ultimaPosicionEspacio = texto.lastIndexOf(" ");

        if (ultimaPosicionEspacio <= 0) {
            return texto;
        }

        String posibleAltura = texto.substring(ultimaPosicionEspacio + 1).trim();

        if (posibleAltura.matches("[0-9]+[A-Za-z]?$")) {
            return texto.substring(0, ultimaPosicionEspacio).trim();
        }

        return texto;
    }

    /**
     * Mirrors extraerCalle and returns only the trailing number, or an empty string when the last
     * word is not a number.
     */
    private String extraerAltura(String calleYAltura) {
        if (safe(calleYAltura).isEmpty()) {
            return "";
        }

        String texto = calleYAltura.trim();
        int ultimaPosicionEspacio = texto.lastIndexOf(" ");

        if (ultimaPosicionEspacio <= 0) {
            return "";
        }

        String posibleAltura = texto.substring(ultimaPosicionEspacio + 1).trim();

        if (posibleAltura.matches("[0-9]+[A-Za-z]?$")) {
            return posibleAltura;
        }

        return "";
    }

    private Integer parseEnteroSeguro(String valor, int valorPorDefecto) {
        try {
            if (safe(valor).isEmpty()) {
                return valorPorDefecto;
            }

            String limpio = valor.trim()
                    .replace(",", ".");

            // Everything from the first point is dropped, so "12.9" gives 12 without rounding.
            if (limpio.contains(".")) {
                limpio = limpio.substring(0, limpio.indexOf("."));
            }

            // Every character except digits and minus signs is removed: "N° 12" gives 12. A
            // leftover like "1-2", or a value too large for int, makes parseInt throw and the
            // default is returned.
            limpio = limpio.replaceAll("[^0-9-]", "");

            if (limpio.isEmpty() || limpio.equals("-")) {
                return valorPorDefecto;
            }

            return Integer.parseInt(limpio);

        } catch (Exception e) {
            return valorPorDefecto;
        }
    }

    private String limpiarMetadato(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Only one trailing ".0" is removed, so "10.0" becomes "10" and "10.00" stays as it is.
     */
    private String limpiarValor(String valor) {
        if (valor == null) {
            return "";
        }

        String limpio = valor.trim();

        if (limpio.endsWith(".0")) {
            limpio = limpio.substring(0, limpio.length() - 2);
        }

        return limpio.trim();
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Produces the lookup form for both headers and aliases. "ID_CELDA" becomes "id celda", "Ord."
     * becomes "ord", "Provincia/Estado" becomes "provincia estado", and "Número" becomes "numero".
     */
    private String normalizar(String texto) {
        if (texto == null) {
            return "";
        }

        String limpio = texto.toLowerCase(Locale.ROOT).trim();
        // Lower-casing happens before NFD, so the accent marks come out of lower-case letters and
        // the later pattern removes them.
        limpio = Normalizer.normalize(limpio, Normalizer.Form.NFD);
        limpio = limpio.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        limpio = limpio.replace("_", " ");
        limpio = limpio.replace("-", " ");
        limpio = limpio.replace(".", "");
        limpio = limpio.replace("/", " ");
        limpio = limpio.replace("\\", " ");
        limpio = limpio.replace(":", "");
        limpio = limpio.replace(";", "");
        limpio = limpio.replace("(", "");
        limpio = limpio.replace(")", "");
        limpio = limpio.replaceAll("\\s+", " ");

        return limpio.trim();
    }

    /**
     * For .xlsx the detector's value is returned as is. For other files, 0 means invalid or
     * unreadable, 1 a Libro BELDELOR or a sheet with compatible headers, and 2 a readable workbook
     * without them.
     */
    public int verificarFormato(File archivoXLSX) {
        // A null, missing or non-regular file gives 0 before any detection is tried.
        if (!archivoValido(archivoXLSX)) {
            return 0;
        }
        if (archivoXLSX.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            return DetectorFormatoXLSXSeguro.verificar(archivoXLSX);
        }

        // Non-xlsx files are loaded whole. A Libro BELDELOR or compatible headers give 1, any
        // other readable workbook gives 2, and any failure gives 0.
        try (FileInputStream fis = new FileInputStream(archivoXLSX); Workbook workbook = WorkbookFactory.create(fis)) {
            if (esLibroBeldelor7(workbook)) {
                return 1;
            }
            return detectarHojaCompatible(workbook) != null ? 1 : 2;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Checks existence and that the path is a regular file. Readability is not checked, so an
     * unreadable file fails later when it is opened.
     */
    private boolean archivoValido(File archivo) {
        return archivo != null
                && archivo.exists()
                && archivo.isFile();
    }

    /**
     * Fills the result with a message and an error naming the absolute path for each failing case.
     * It leaves exitoso unset and returns false.
     */
    private boolean validarArchivo(
            ResultadoImportacionEventos resultado,
            File archivo
    ) {
        if (archivo == null) {
            resultado.setMensaje("El archivo XLSX no es válido.");
            resultado.agregarError("El archivo recibido es nulo.");
            return false;
        }

        if (!archivo.exists()) {
            resultado.setMensaje("El archivo XLSX no existe.");
            resultado.agregarError("No se encontró el archivo: " + archivo.getAbsolutePath());
            return false;
        }

        if (!archivo.isFile()) {
            resultado.setMensaje("La ruta seleccionada no corresponde a un archivo XLSX.");
            resultado.agregarError("La ruta no es un archivo: " + archivo.getAbsolutePath());
            return false;
        }

        return true;
    }

    /**
     * A missing key, or a null map or key, gives an empty string, so a workbook without metadata
     * fails the FORMATO check rather than throwing.
     */
    private String valorMapa(Map<String, String> mapa, String clave) {
        if (mapa == null || clave == null) {
            return "";
        }
        String valor = mapa.get(clave.toUpperCase(Locale.ROOT));
        return valor == null ? "" : valor.trim();
    }

    /**
     * Locale.ROOT upper-casing turns "sí" into "SÍ", so both accented and plain forms pass. Values
     * like "yes" or "x" are false.
     */
    private boolean esVerdadero(String valor) {
        String limpio = safe(valor).toUpperCase(Locale.ROOT);
        return "SI".equals(limpio) || "SÍ".equals(limpio)
                || "TRUE".equals(limpio) || "1".equals(limpio);
    }

    /**
     * Bundles a matched sheet with its zero-based header row index and its column map. The map is
     * the one built during detection and is not copied.
     */
    private static final class HojaCompatible {

        private final Sheet hoja;
        private final int indiceFilaEncabezados;
        private final Map<String, Integer> mapaColumnas;

        private HojaCompatible(
                Sheet hoja,
                int indiceFilaEncabezados,
                Map<String, Integer> mapaColumnas
        ) {
            this.hoja = hoja;
            this.indiceFilaEncabezados = indiceFilaEncabezados;
            this.mapaColumnas = mapaColumnas;
        }

        private Sheet getHoja() {
            return hoja;
        }

        private int getIndiceFilaEncabezados() {
            return indiceFilaEncabezados;
        }

        private Map<String, Integer> getMapaColumnas() {
            return mapaColumnas;
        }
    }

    /**
     * A header row found by generic detection: its zero-based index and the map of its normalized
     * header texts to columns.
     */
    private static final class FilaEncabezados {

        private final int indice;
        private final Map<String, Integer> mapa;

        private FilaEncabezados(int indice, Map<String, Integer> mapa) {
            this.indice = indice;
            this.mapa = mapa;
        }
    }
}
