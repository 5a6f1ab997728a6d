/*
 * Reads an operator's exported spreadsheet with Apache POI and turns each traffic row into a
 * FilaBeldelor, filling in the cell site's position from a technical sheet. adaptar drives the
 * whole flow. It scores every sheet to find the results, technical and search-criteria sheets,
 * then finds each header row by counting known normalized titles. From the headers it decides
 * between calls/SMS and GPRS, builds a map of technical data keyed by cell ID, and walks the
 * result rows. Rows whose date and time cannot be rebuilt are counted and reported as warnings
 * rather than aborting. Subscriber numbers from the criteria sheet, or each row's own number, are
 * then attached to rows through a digit-only comparison key. In assisted mode, Swing dialogs ask
 * for any sheet or header row that detection missed.
 */
package Herramientas;

import java.io.File;
import java.io.FileInputStream;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Lee resultados exportados por operadores, hojas "Resultados", "Datos Técnicos" y "Criterio de Búsqueda", y los
 * transforma a filas FilaBeldelor.
 *
 * Estructura esperada (flexible): - Hoja "Resultados" (o equivalente). Campos típicos LLAMADAS/SMS: NÚMERO, IMEI,
 * IMSI, Fecha, Hora, Tipo, Duración, Otro, Celda ID, Celda Calle Altura, Celda Localidad, Celda Provincia. Campos
 * típicos GPRS: NÚMERO, IMSI, Fecha, Hora, Duración, IP, IP Dual Stack, Volumen (kb), Celda, Celda direccion, Celda
 * localidad, Celda provincia, IP WIFI. - Hoja "Datos Técnicos". Columnas relevantes: CeldaID, Celda Loc, Rad Cob (KM),
 * Azimuth, Lat, Long, A. Horiz, A. Vert, Celda Direccion, etc.
 *
 * Modo Automático: intenta detectar todo. Modo Asistido: pregunta por hojas / encabezados si no los detecta.
 */
public class AdaptadorPlanillaOperador {

    /**
     * AUTO only runs detection; ASISTIDO also makes adaptar open dialogs when the results or
     * technical sheet, or one of their header rows, is not found.
     */
    public enum Modo {AUTO, ASISTIDO}

    /**
     * Chosen by inferirTipoResultado: GPRS when any IP or volume header is present, otherwise
     * LLAMADAS_SMS.
     */
    public enum TipoResultado {LLAMADAS_SMS, GPRS}

    /**
     * adaptar sets REPORTE_OPERADOR on every result it builds; a freshly created
     * ResultadoAdaptacion starts at NINGUNA.
     */
    public enum FuenteAsociacionAbonado {REPORTE_OPERADOR, TEMIS_PDF, EMPRESA_563043, NINGUNA}

    /**
     * Records how a row's declared number was attached: CRITERIO_BUSQUEDA when it came from the
     * criteria sheet, TRAFICO_EXPLICITO when the row's own "Número" was used, NINGUNO before
     * anything is attached.
     */
    public enum OrigenDeteccionAbonado {CRITERIO_BUSQUEDA, CLIENTES, TRAFICO_EXPLICITO, NINGUNO}

    /**
     * Mutable container that adaptar fills field by field; callers read its public fields
     * directly.
     */
    public static class ResultadoAdaptacion {

        public TipoResultado tipoResultado;
        public MetadatosConsulta metadatos;
        public List<FilaBeldelor> filasBeldelor;
        public FuenteAsociacionAbonado fuenteAsociacionAbonado = FuenteAsociacionAbonado.NINGUNA;
        /**
         * Summary text in the form "abonados_detectados=2; filas_asociadas=10;
         * filas_sin_asociar=3". It is only refreshed by actualizarDetalleDeteccionAbonado, so it
         * goes stale if filasBeldelor changes afterwards.
         */
        public String detalleDeteccionAbonado = "";

        // Info útil para UI
        public String hojaResultado;
        public String hojaTecnicos;
        public String hojaCriterio;

        /**
         * adaptar stores headerRowIndex + 1, so a header in the sheet's first row is reported as
         * 1.
         */
        public int headerRowResultado; // 1-based para UI
        public int headerRowTecnicos;  // 1-based para UI

        /**
         * adaptar replaces this list with the one filled while reading rows; the initial empty
         * list only matters for results built elsewhere.
         */
        public List<String> advertencias = new ArrayList<>();
        /**
         * Data rows dropped because their date/time could not be rebuilt, as opposed to rows
         * recognized as notes or totals.
         */
        public int filasOmitidas = 0;
        /**
         * Rows dropped for the same date/time reason that esFilaInformativa classified as notes,
         * totals or blank lines.
         */
        public int filasInformativasIgnoradas = 0;

        /**
         * Trims the text and silently ignores null or blank warnings, so the list never holds
         * empty entries.
         */
        public void agregarAdvertencia(String advertencia) {
            String detalle = safeTrim(advertencia);
            if (detalle != null && !detalle.isEmpty()) {
                advertencias.add(detalle);
            }
        }

        /**
         * Returns a read-only view that is backed by the live list, so warnings added later still
         * show up through it.
         */
        public List<String> getAdvertencias() {
            return advertencias == null ? Collections.emptyList() : Collections.unmodifiableList(advertencias);
        }

        /**
         * Collects declared numbers across all rows in row order and removes duplicates by
         * comparison key, keeping the first spelling seen. For example, "+54 9 11 1234-5678"
         * reduces to key 1112345678, the same key as "1112345678", so only whichever appears first
         * is returned. Null rows are skipped.
         */
        public List<String> obtenerAbonadosDeclaradosUnicos() {
            LinkedHashMap<String, String> porClave = new LinkedHashMap<>();
            if (filasBeldelor != null) {
                for (FilaBeldelor fila : filasBeldelor) {
                    if (fila == null) {
                        continue;
                    }
                    for (String numero : fila.getAbonadosDeclarados()) {
                        String clave = claveComparacionNumero(numero);
                        if (!clave.isEmpty() && !porClave.containsKey(clave)) {
                            porClave.put(clave, numero);
                        }
                    }
                }
            }
            return new ArrayList<>(porClave.values());
        }

        /**
         * Null entries count as rows without a declared number, as do rows where
         * aplicarAbonadosDeclaradosOperador attached nothing.
         */
        public int contarFilasSinAbonadoDeclarado() {
            int cantidad = 0;
            if (filasBeldelor != null) {
                for (FilaBeldelor fila : filasBeldelor) {
                    if (fila == null || fila.getAbonadosDeclarados().isEmpty()) {
                        cantidad++;
                    }
                }
            }
            return cantidad;
        }

        /**
         * Must be called after filasBeldelor is assigned or modified, because the summary is
         * computed from the rows at call time.
         */
        public void actualizarDetalleDeteccionAbonado() {
            detalleDeteccionAbonado = construirDetalleDeteccion(filasBeldelor);
        }

    }

    /**
     * Trimmed raw strings taken from column B next to a matching label in column A of the criteria
     * sheet. Fields stay null when their label is absent, and every field is null when the
     * workbook has no criteria sheet.
     */
    public static class MetadatosConsulta {

        public String consulta;
        public String desde;
        public String hasta;
        public String llamada;
        public String filtro;
        public String valores;
        public String datosBuscados;
    }

    /**
     * One row of the technical sheet. Numeric fields are null when the cell is blank, missing or
     * cannot be parsed.
     */
    public static class DatosTecnicos {

        public String celdaId;
        public String direccion;
        public String localidad;
        public String provincia;
        public Double radioKm;
        public Double azimuth;
        public Double lat;
        public Double lon;
        public Double aperturaHoriz; // a. Horiz
        public Double aperturaVert;  // a. Vert
    }

    /**
     * Fila normalizada de resultados, con la celda enriquecida con sus datos técnicos.
     */
    public static class FilaBeldelor {
        /**
         * Consecutive only over rows that are kept, since skipped rows do not consume a number; it
         * can therefore differ from filaOrigen.
         */
        public int ord;               // número de orden (1-based)

        // ===== Ubicación técnica de la celda =====
        public String celda;          // ID de la celda (ej: "MO1011AB")
        public String calle;          // Calle de la celda
        public String nro;            // Número de la celda
        public String localidad;      // Localidad de la celda
        public String provincia;      // Provincia de la celda
        /**
         * Coordinates, azimuth, radius and apertures are copied from DatosTecnicos only when the
         * cell ID matches an entry there; otherwise they stay null.
         */
        public Double lat;            // Latitud de la celda
        public Double lon;            // Longitud de la celda
        public Double azimut;         // Azimut de la celda
        public Double radioCobertura; // Radio de cobertura (Km)
        public Double apertura;       // Apertura Horiz. (°)
        public Double aperturaVertical; // Apertura Vertical (°) si lo extraés

        // ===== Empresa / expediente (no vienen en estos Excels) =====
        public String empresa;        // (si no lo tenés, dejalo en blanco)
        public String causaExpediente;// (vacío si no aplica)

        // ===== Datos operativos de la comunicación =====
        public String origen;         // Normalmente el "NÚMERO del abonado"
        /**
         * Only set for calls/SMS; GPRS rows leave it null.
         */
        public String destino;        // Normalmente "Otro" (solo Llamadas/SMS)
        /**
         * Set on every row that is kept, using NormalizadorFechaHora.formatear on the combined
         * date and hour.
         */
        public String inicio;         // Fecha+Hora combinado (formato legible)
        /**
         * For calls this is inicio plus the duration, formatted the same way, or empty when there
         * is no usable duration. For GPRS it holds the duration in seconds as text, or the raw
         * duration text.
         */
        public String fin;            // Fecha+Hora + Duración (si la procesás)
        /**
         * For calls it is the raw "Tipo" column text, or empty when that is missing; every GPRS
         * row gets the literal "GPRS".
         */
        public String tipo;           // "Entrante"/"Saliente" (si existe) o "GPRS"
        /**
         * Result of parseDuracionASegundos; null when the duration is blank or unparsable.
         */
        public Long duracionSeg;   // En segundos si se puede; sino null
        // ===== Identificadores y datos GPRS =====
        public String imsi;
        public String imei;
        public String ip;
        public String ipDualStack;
        public String ipWifi;
        /**
         * Only the "Volumen (kb)" title survives automatic header detection; the shorter titles
         * only match when the header map was built from a row the user chose.
         */
        public String volumenDatos;   // "Volumen (kb)" LEIDO COMO TEXTO (lo parseás si querés)

        // Para validación/diagnóstico
        public int filaOrigen;        // fila en la hoja Resultados (1-based)
        /**
         * Raw "Número" value, kept before any origin/destination swap. It is the only value
         * compared against criteria numbers, so an IMSI is never matched.
         */
        public String numeroAbonadoFuente;
        /**
         * No two entries share a comparison key; entries are added only through
         * agregarAbonadoDeclarado.
         */
        private final List<String> abonadosDeclarados = new ArrayList<>();
        /**
         * Reflects the source of the most recently added number, not of the first one.
         */
        private OrigenDeteccionAbonado origenDeteccionAbonado = OrigenDeteccionAbonado.NINGUNO;

        /**
         * Ignores values whose comparison key is empty (fewer than 8 or more than 15 digits after
         * prefix stripping) and values whose key is already present. The origin is updated only
         * when a number is actually added and the given origin is neither null nor NINGUNO.
         */
        public void agregarAbonadoDeclarado(String numero, OrigenDeteccionAbonado origenDeteccion) {
            String valor = safeTrim(numero);
            String clave = claveComparacionNumero(valor);
            if (valor == null || valor.isEmpty() || clave.isEmpty()) {
                return;
            }
            for (String existente : abonadosDeclarados) {
                if (clave.equals(claveComparacionNumero(existente))) {
                    return;
                }
            }
            abonadosDeclarados.add(valor);
            if (origenDeteccion != null && origenDeteccion != OrigenDeteccionAbonado.NINGUNO) {
                origenDeteccionAbonado = origenDeteccion;
            }
        }

        /**
         * Returns a read-only snapshot copy, so numbers added to the row later are not reflected
         * in a list already returned.
         */
        public List<String> getAbonadosDeclarados() {
            return Collections.unmodifiableList(new ArrayList<>(abonadosDeclarados));
        }

        public OrigenDeteccionAbonado getOrigenDeteccionAbonado() {
            return origenDeteccionAbonado;
        }

    }

    // =========================
    // API principal
    // =========================
    public static ResultadoAdaptacion adaptar(File archivoExcel, Modo modo) throws Exception {

        // Try-with-resources closes the stream and workbook on exit; all sheet, row and cell
        // access must happen inside this block, which is why the rows are fully converted into
        // plain objects before returning.
        try (FileInputStream fis = new FileInputStream(archivoExcel); Workbook wb = WorkbookFactory.create(fis)) {
            // 1) Detectar hojas (Resultados / Datos Técnicos / Criterio de Búsqueda)
            SheetDetectada shResultado = detectarHojaResultado(wb);
            SheetDetectada shTecnicos = detectarHojaTecnicos(wb);
            SheetDetectada shCriterio = detectarHojaCriterio(wb);

            // Only the results and technical sheets get a selection dialog. A missing criteria
            // sheet is accepted and yields empty metadata. Cancelling the dialog leaves the value
            // null, which leads to the exception below.
            if (modo == Modo.ASISTIDO) {
                if (shResultado == null) {
                    shResultado = elegirHojaManual(wb, "Seleccione la hoja que contiene RESULTADOS (llamadas/sms o gprs):");
                }
                if (shTecnicos == null) {
                    shTecnicos = elegirHojaManual(wb, "Seleccione la hoja que contiene DATOS TÉCNICOS (celdas):");
                }
            }

            // Both sheets are required in either mode; detection failure in AUTO mode ends here.
            if (shResultado == null) {
                throw new Exception("No se pudo detectar la hoja de RESULTADOS.");
            }
            if (shTecnicos == null) {
                throw new Exception("No se pudo detectar la hoja de DATOS TÉCNICOS.");
            }

            // 2) Detectar fila de encabezados en RESULTADOS
            HeaderMap hmResultado = detectarEncabezadosResultado(shResultado.sheet);
            // The dialog answer is 1-based, hence fila - 1. The map built from that row keeps
            // every non-empty title, not only known ones, and skips the six-header threshold.
            // Cancelling the dialog yields 1, so the sheet's first row is used.
            if (hmResultado == null && modo == Modo.ASISTIDO) {
                int fila = pedirFilaEncabezados(shResultado.sheet,
                        "No se detectó encabezado en RESULTADOS.\nIndique la fila (1..n) donde están los títulos:"
                );
                hmResultado = construirHeaderMapDesdeFila(shResultado.sheet, fila - 1);
            }
            // Reached in AUTO mode when detection fails, or in assisted mode when the chosen row
            // is missing or blank.
            if (hmResultado == null) {
                throw new Exception("No se detectaron encabezados válidos en hoja RESULTADOS.");
            }

            // 3) Detectar fila encabezado TÉCNICOS
            HeaderMap hmTecnicos = detectarEncabezadosTecnicos(shTecnicos.sheet);
            // Same assisted fallback as for the results sheet, with the same first-row default on
            // cancel.
            if (hmTecnicos == null && modo == Modo.ASISTIDO) {
                int fila = pedirFilaEncabezados(shTecnicos.sheet,
                        "No se detectó encabezado en DATOS TÉCNICOS.\nIndique la fila (1..n) donde están los títulos:"
                );
                hmTecnicos = construirHeaderMapDesdeFila(shTecnicos.sheet, fila - 1);
            }
            if (hmTecnicos == null) {
                throw new Exception("No se detectaron encabezados válidos en hoja DATOS TÉCNICOS.");
            }

            // 4) Inferir tipo resultado
            TipoResultado tipo = inferirTipoResultado(hmResultado);

            // 5) Metadatos de criterio
            MetadatosConsulta meta = (shCriterio != null) ? leerMetadatosCriterio(shCriterio.sheet) : new MetadatosConsulta();

            // 6) Leer datos técnicos en mapa por CeldaID
            Map<String, DatosTecnicos> mapaTecnicos = leerMapaTecnicos(shTecnicos.sheet, hmTecnicos);

            // 7) Convertir a FilaBeldelor
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            List<String> advertencias = new ArrayList<>();
            // Two counters passed by reference into the row reader: index 0 counts omitted data
            // rows and index 1 counts informative rows; both are copied into the result below.
            int[] diagnosticoFilas = new int[]{0, 0};

            List<FilaBeldelor> filas = leerFilasBeldelorDesdeResultado(
                    shResultado.sheet, hmResultado, tipo, mapaTecnicos, meta, evaluator, advertencias, diagnosticoFilas
            );
            // Must run after every row has been read, because several criteria numbers are matched
            // against each row's numeroAbonadoFuente.
            aplicarAbonadosDeclaradosOperador(filas, meta);

            ResultadoAdaptacion out = new ResultadoAdaptacion();
            out.tipoResultado = tipo;
            out.metadatos = meta;
            out.filasBeldelor = filas;
            // Set before actualizarDetalleDeteccionAbonado, which needs filasBeldelor already
            // assigned to produce the summary.
            out.fuenteAsociacionAbonado = FuenteAsociacionAbonado.REPORTE_OPERADOR;
            out.actualizarDetalleDeteccionAbonado();

            out.hojaResultado = shResultado.sheet.getSheetName();
            out.hojaTecnicos = shTecnicos.sheet.getSheetName();
            out.hojaCriterio = (shCriterio != null) ? shCriterio.sheet.getSheetName() : null;

            // Header indexes are 0-based internally and converted here to the 1-based row the user
            // sees in the spreadsheet.
            out.headerRowResultado = hmResultado.headerRowIndex + 1;
            out.headerRowTecnicos = hmTecnicos.headerRowIndex + 1;
            out.advertencias = advertencias;
            out.filasOmitidas = diagnosticoFilas[0];
            out.filasInformativasIgnoradas = diagnosticoFilas[1];
            return out;
        }
    }

    // =========================
    // Detección de hojas
    // =========================
    private static class SheetDetectada {

        /**
         * Kept so detection can compare candidates; elegirHojaManual uses 999 to mark a sheet the
         * user picked.
         */
        Sheet sheet;
        int score;

        SheetDetectada(Sheet s, int sc) {
            sheet = s;
            score = sc;
        }
    }

    /**
     * Scores each sheet by name and by header content and keeps the highest; ties keep the earlier
     * sheet because the comparison is strict. A name such as "resultados" contains both
     * "resultado" and "result", giving 80. The better of the two header hints adds 8 per matched
     * title. A sheet named "Hoja1" whose best row has five known titles scores 40 and still
     * qualifies.
     */
    private static SheetDetectada detectarHojaResultado(Workbook wb) {
        SheetDetectada best = null;
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sh = wb.getSheetAt(i);
            String name = sh.getSheetName().trim().toLowerCase(Locale.ROOT);
            int score = 0;

            if (name.contains("resultado")) {
                score += 50;
            }
            if (name.contains("result")) {
                score += 30;
            }

            // Además, busca encabezados típicos
            int headerHint = scoreEncabezadosPosibles(sh, getHeadersResultadoLlamadas(), 40);
            int headerHint2 = scoreEncabezadosPosibles(sh, getHeadersResultadoGprs(), 40);
            score += Math.max(headerHint, headerHint2);

            if (best == null || score > best.score) {
                best = new SheetDetectada(sh, score);
            }
        }
        return (best != null && best.score >= 40) ? best : null;
    }

    /**
     * A name like "Datos Técnicos" gets 50 from "técn" plus 10 from "datos", which already passes
     * the 40 threshold. The unaccented "Datos Tecnicos" matches "tecnic" instead and gets the same
     * 60. The header hint counts the technical title set in the first 41 rows.
     */
    private static SheetDetectada detectarHojaTecnicos(Workbook wb) {
        SheetDetectada best = null;
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sh = wb.getSheetAt(i);
            String name = sh.getSheetName().trim().toLowerCase(Locale.ROOT);
            int score = 0;

            if (name.contains("técn")) {
                score += 50;
            }
            if (name.contains("tecnic")) {
                score += 50;
            }
            if (name.contains("datos")) {
                score += 10;
            }

            int headerHint = scoreEncabezadosPosibles(sh, getHeadersTecnicos(), 40);
            score += headerHint;

            if (best == null || score > best.score) {
                best = new SheetDetectada(sh, score);
            }
        }
        return (best != null && best.score >= 40) ? best : null;
    }

    /**
     * Requires 60 points; "Criterio de Búsqueda" gets 130 from its name alone. Any sheet
     * containing a "datos buscados" cell reaches 60 from content even with an unrelated name.
     */
    private static SheetDetectada detectarHojaCriterio(Workbook wb) {
        SheetDetectada best = null;
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sh = wb.getSheetAt(i);
            String name = sh.getSheetName().trim().toLowerCase(Locale.ROOT);
            int score = 0;

            if (name.contains("criterio")) {
                score += 80;
            }
            if (name.contains("búsqueda") || name.contains("busqueda")) {
                score += 50;
            }

            // contenido clave
            int content = scoreContenidoCriterio(sh, 30);
            score += content;

            if (best == null || score > best.score) {
                best = new SheetDetectada(sh, score);
            }
        }
        return (best != null && best.score >= 60) ? best : null;
    }

    /**
     * Adds points for every matching cell in the first 20 columns of the scanned rows, so repeated
     * words accumulate. A single cell containing several keywords scores each of them.
     */
    private static int scoreContenidoCriterio(Sheet sh, int maxRows) {
        int score = 0;
        DataFormatter fmt = new DataFormatter();

        for (int r = 0; r <= Math.min(maxRows, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) {
                continue;
            }

            for (int c = 0; c < 20; c++) {
                Cell cell = row.getCell(c);
                String v = normalize(fmt.formatCellValue(cell));
                if (v.contains("consulta")) {
                    score += 10;
                }
                if (v.contains("desde")) {
                    score += 10;
                }
                if (v.contains("hasta")) {
                    score += 10;
                }
                if (v.contains("llamada")) {
                    score += 6;
                }
                if (v.contains("filtro")) {
                    score += 6;
                }
                if (v.contains("valores")) {
                    score += 6;
                }
                if (v.contains("datos buscados") || v.contains("dato buscado")) {
                    score += 60;
                }
            }
        }
        return score;
    }

    /**
     * Compares normalized cell text exactly against the expected set, over the first 40 columns.
     * It returns 8 times the match count of the best row; for example, six matching titles in one
     * row give 48.
     */
    private static int scoreEncabezadosPosibles(Sheet sh, Set<String> headersEsperados, int maxRows) {
        DataFormatter fmt = new DataFormatter();
        int best = 0;

        for (int r = 0; r <= Math.min(maxRows, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) {
                continue;
            }

            int matches = 0;
            for (int c = 0; c < 40; c++) {
                Cell cell = row.getCell(c);
                String v = normalize(fmt.formatCellValue(cell));
                if (!v.isEmpty() && headersEsperados.contains(v)) {
                    matches++;
                }
            }
            best = Math.max(best, matches * 8);
        }
        return best;
    }

    /**
     * Lists every sheet name in a Swing selection dialog with the first sheet preselected, and
     * returns null when the user cancels.
     */
    private static SheetDetectada elegirHojaManual(Workbook wb, String titulo) {
        String[] names = new String[wb.getNumberOfSheets()];
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            names[i] = wb.getSheetAt(i).getSheetName();
        }
        String chosen = (String) JOptionPane.showInputDialog(
                null, titulo, "BELDELOR - Selección de hoja",
                JOptionPane.QUESTION_MESSAGE, null, names, names[0]
        );
        if (chosen == null) {
            return null;
        }
        return new SheetDetectada(wb.getSheet(chosen), 999);
    }

    /**
     * Repeats until the user types an integer between 1 and the last row number + 1. Non-numeric
     * input is swallowed and triggers a warning and a new prompt. Cancelling returns 1.
     */
    private static int pedirFilaEncabezados(Sheet sh, String msg) {
        while (true) {
            String in = JOptionPane.showInputDialog(
                    null, msg, "BELDELOR - Encabezados", JOptionPane.QUESTION_MESSAGE
            );
            if (in == null) {
                return 1; // fallback
            }
            try {
                int v = Integer.parseInt(in.trim());
                if (v >= 1 && v <= sh.getLastRowNum() + 1) {
                    return v;
                }
            } catch (Exception ignored) {
            }
            JOptionPane.showMessageDialog(null, "Fila inválida. Intente nuevamente.", "BELDELOR", JOptionPane.WARNING_MESSAGE);
        }
    }

    // =========================
    // Encabezados
    // =========================
    private static class HeaderMap {

        /**
         * 0-based POI row index; adaptar adds 1 for display.
         */
        int headerRowIndex; // 0-based row
        /**
         * Keys are normalize()d header texts. When a title repeats in one row, the later column
         * overwrites the earlier one.
         */
        Map<String, Integer> col = new HashMap<>(); // normalized header -> colIndex
    }

    /**
     * Tries both title sets. When both pass the threshold, the map with more matched columns wins,
     * and a tie goes to the calls/SMS map. Titles shared by both sets, such as Fecha, Hora and
     * IMSI, count toward each.
     */
    private static HeaderMap detectarEncabezadosResultado(Sheet sh) {
        HeaderMap hmL = detectarHeaderRowPorSet(sh, getHeadersResultadoLlamadas(), 60);
        HeaderMap hmG = detectarHeaderRowPorSet(sh, getHeadersResultadoGprs(), 60);
        if (hmL == null && hmG == null) {
            return null;
        }
        if (hmL != null && hmG == null) {
            return hmL;
        }
        if (hmG != null && hmL == null) {
            return hmG;
        }
        return (hmG.col.size() > hmL.col.size()) ? hmG : hmL;
    }

    /**
     * Technical headers are searched deeper (up to row 80) than result headers (up to row 60).
     */
    private static HeaderMap detectarEncabezadosTecnicos(Sheet sh) {
        return detectarHeaderRowPorSet(sh, getHeadersTecnicos(), 80);
    }

    /**
     * Scans rows 0..maxRows and up to 120 columns, keeping the row with the most distinct known
     * titles; the earliest row wins ties. At least six matches are required: a row with Número,
     * IMSI, Fecha, Hora, Duración and Celda is accepted, while five matches yield null.
     */
    private static HeaderMap detectarHeaderRowPorSet(Sheet sh, Set<String> headers, int maxRows) {
        DataFormatter fmt = new DataFormatter();
        HeaderMap best = null;
        int bestCount = 0;

        for (int r = 0; r <= Math.min(maxRows, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) {
                continue;
            }

            HeaderMap hm = new HeaderMap();
            hm.headerRowIndex = r;

            for (int c = 0; c < 120; c++) {
                Cell cell = row.getCell(c);
                String v = normalize(fmt.formatCellValue(cell));
                if (v.isEmpty()) {
                    continue;
                }
                if (headers.contains(v)) {
                    hm.col.put(v, c);
                }
            }

            if (hm.col.size() > bestCount) {
                bestCount = hm.col.size();
                best = hm;
            }
        }

        if (best == null) {
            return null;
        }
        // umbral mínimo
        if (best.col.size() < 6) {
            return null;
        }
        return best;
    }

    /**
     * Accepts every non-empty title in up to 200 columns, so unknown titles also enter the map. It
     * returns null when the row does not exist or is entirely blank.
     */
    private static HeaderMap construirHeaderMapDesdeFila(Sheet sh, int rowIndex) {
        DataFormatter fmt = new DataFormatter();
        Row row = sh.getRow(rowIndex);
        if (row == null) {
            return null;
        }
        HeaderMap hm = new HeaderMap();
        hm.headerRowIndex = rowIndex;
        for (int c = 0; c < 200; c++) {
            Cell cell = row.getCell(c);
            String v = normalize(fmt.formatCellValue(cell));
            if (!v.isEmpty()) {
                hm.col.put(v, c);
            }
        }
        return hm.col.isEmpty() ? null : hm;
    }

    /**
     * Any one of the four IP or volume titles is enough to classify the sheet as GPRS; otherwise
     * it is treated as calls/SMS.
     */
    private static TipoResultado inferirTipoResultado(HeaderMap hmResultado) {
        if (hmResultado.col.containsKey(norm("ip"))
                || hmResultado.col.containsKey(norm("volumen (kb)"))
                || hmResultado.col.containsKey(norm("ip dual stack"))
                || hmResultado.col.containsKey(norm("ip wifi"))) {
            return TipoResultado.GPRS;
        }
        return TipoResultado.LLAMADAS_SMS;
    }

    // =========================
    // Metadatos Criterio de Búsqueda
    // =========================
    private static MetadatosConsulta leerMetadatosCriterio(Sheet sh) {
        // Reads label/value pairs from columns A and B in the first 81 rows. Labels are matched by
        // substring, so one label can fill several fields, and a later matching row overwrites an
        // earlier one.
        MetadatosConsulta m = new MetadatosConsulta();
        DataFormatter fmt = new DataFormatter();

        for (int r = 0; r <= Math.min(80, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) {
                continue;
            }

            String a = normalize(fmt.formatCellValue(row.getCell(0)));
            String b = fmt.formatCellValue(row.getCell(1));

            if (a.contains("consulta")) {
                m.consulta = safeTrim(b);
            }
            if (a.contains("desde")) {
                m.desde = safeTrim(b);
            }
            if (a.contains("hasta")) {
                m.hasta = safeTrim(b);
            }
            if (a.contains("llamada")) {
                m.llamada = safeTrim(b);
            }
            if (a.contains("filtro")) {
                m.filtro = safeTrim(b);
            }
            // When column B beside "Valores" is blank, the values are read from the rows below
            // instead.
            if (a.contains("valores")) {
                // normalmente "Valores:" seguido de listado debajo
                String val = safeTrim(b);
                if (val == null || val.isEmpty()) {
                    // concatenar siguientes filas (columna B, o A si B está vacía) hasta una fila vacía
                    StringBuilder sb = new StringBuilder();
                    // Looks at up to 20 rows below, taking B or else A. It stops at the first row
                    // where both are blank, while physically missing rows are skipped without
                    // stopping. For example, rows "111", "222" and then a blank row give "111 |
                    // 222".
                    for (int rr = r + 1; rr <= Math.min(r + 20, sh.getLastRowNum()); rr++) {
                        Row r2 = sh.getRow(rr);
                        if (r2 == null) {
                            continue;
                        }
                        String v0 = safeTrim(fmt.formatCellValue(r2.getCell(0)));
                        String v1 = safeTrim(fmt.formatCellValue(r2.getCell(1)));
                        String vv = (v1 != null && !v1.isEmpty()) ? v1 : v0;
                        if (vv == null || vv.isEmpty()) {
                            break;
                        }
                        if (sb.length() > 0) {
                            sb.append(" | ");
                        }
                        sb.append(vv);
                    }
                    m.valores = sb.toString();
                } else {
                    m.valores = val;
                }
            }
        }

        // Formato esperado en Criterio de Búsqueda típico:
        // "Datos buscados: <número>"
        // Puede estar en A/B o repartido entre varias celdas de la misma fila.
        m.datosBuscados = buscarDatosBuscados(sh, fmt);
        return m;
    }

    /**
     * Uses only the first cell, in row order over 101 rows and 20 columns, whose normalized text
     * contains the label. It returns right there, even with an empty result, so later label cells
     * are never considered. Numbers are deduplicated by comparison key and joined with " | ".
     */
    private static String buscarDatosBuscados(Sheet sh, DataFormatter fmt) {
        if (sh == null) {
            return "";
        }

        for (int r = 0; r <= Math.min(100, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) {
                continue;
            }

            for (int c = 0; c < 20; c++) {
                String original = safeTrim(fmt.formatCellValue(row.getCell(c)));
                String etiqueta = normalize(original);
                if (!etiqueta.contains("datos buscados") && !etiqueta.contains("dato buscado")) {
                    continue;
                }

                List<String> valores = new ArrayList<>();

                // Caso clásico: "Datos buscados: +549..."
                String valorEnEtiqueta = extraerValorDespuesDeDosPuntos(original);
                // Gathers numbers written after the colon in the label itself, then from up to
                // seven cells to the right in the same row, never beyond column 39.
                agregarSiTieneNumero(valores, valorEnEtiqueta);

                // Caso real de planillas: la etiqueta y el número están separados en la fila.
                for (int cc = c + 1; cc < Math.min(c + 8, 40); cc++) {
                    agregarSiTieneNumero(valores, fmt.formatCellValue(row.getCell(cc)));
                }

                // Caso tabla: los números pueden continuar en filas siguientes debajo de la etiqueta.
                if (valores.isEmpty()) {
                    // Only used when the label row produced nothing. Each row below is read in the
                    // label's column and the next one. Rows before the first number do not stop
                    // the scan, but once a number has been found, a row without one ends it. For
                    // example, label in A5, blank A6, "11 2345 6789" in A7 and "Total" in A8
                    // collects A7 and stops at A8.
                    for (int rr = r + 1; rr <= Math.min(r + 20, sh.getLastRowNum()); rr++) {
                        Row filaSiguiente = sh.getRow(rr);
                        if (filaSiguiente == null) {
                            continue;
                        }
                        String primero = safeTrim(fmt.formatCellValue(filaSiguiente.getCell(c)));
                        String siguiente = safeTrim(fmt.formatCellValue(filaSiguiente.getCell(c + 1)));
                        boolean agregadoAntes = !valores.isEmpty();
                        agregarSiTieneNumero(valores, primero);
                        agregarSiTieneNumero(valores, siguiente);
                        if (agregadoAntes && !contieneNumeroTelefonico(primero) && !contieneNumeroTelefonico(siguiente)) {
                            break;
                        }
                    }
                }

                return String.join(" | ", valores);
            }
        }

        return "";
    }

    /**
     * Returns the text after the first colon, trimmed, or an empty string when there is no colon
     * or nothing follows it.
     */
    private static String extraerValorDespuesDeDosPuntos(String valor) {
        String texto = safeTrim(valor);
        if (texto == null) {
            return "";
        }
        int indice = texto.indexOf(':');
        if (indice < 0 || indice + 1 >= texto.length()) {
            return "";
        }
        return texto.substring(indice + 1).trim();
    }

    /**
     * Adds each phone-like number found in the candidate unless one with the same comparison key
     * is already listed, so insertion order and first spelling are preserved.
     */
    private static void agregarSiTieneNumero(List<String> valores, String candidato) {
        if (valores == null) {
            return;
        }
        for (String numero : extraerNumerosTelefonicos(candidato)) {
            String clave = claveComparacionNumero(numero);
            boolean existe = false;
            for (String valor : valores) {
                if (clave.equals(claveComparacionNumero(valor))) {
                    existe = true;
                    break;
                }
            }
            if (!existe) {
                valores.add(numero);
            }
        }
    }

    // =========================
    // Datos técnicos
    // =========================
    private static Map<String, DatosTecnicos> leerMapaTecnicos(Sheet sh, HeaderMap hm) {
        // Reads every row below the header; rows without a CeldaID are skipped. Keys come from
        // normalizeKey, so "MO 1011 ab" and "mo1011AB" share an entry. When a cell ID repeats, the
        // later row replaces the earlier one.
        Map<String, DatosTecnicos> map = new HashMap<>();
        DataFormatter fmt = new DataFormatter();

        int startRow = hm.headerRowIndex + 1;
        for (int r = startRow; r <= sh.getLastRowNum(); r++) {
            Row row = sh.getRow(r);
            if (row == null) {
                continue;
            }

            String celdaId = leerTexto(row, hm, "celdaid", fmt);
            if (celdaId == null || celdaId.isEmpty()) {
                continue;
            }

            DatosTecnicos dt = new DatosTecnicos();
            dt.celdaId = celdaId;

            dt.direccion = firstNonEmpty(
                    leerTexto(row, hm, "celda direccion", fmt),
                    leerTexto(row, hm, "celda direccion", fmt)
            );

            // The short "Celda Loc" title is preferred over "Celda Localidad", and the same
            // preference applies to the province columns.
            dt.localidad = firstNonEmpty(
                    leerTexto(row, hm, "celda loc", fmt),
                    leerTexto(row, hm, "celda localidad", fmt)
            );

            dt.provincia = firstNonEmpty(
                    leerTexto(row, hm, "celda prov", fmt),
                    leerTexto(row, hm, "celda provincia", fmt)
            );

            // Each number goes through leerDouble, so a text cell using a decimal comma, such as
            // "-34,6", is also accepted.
            dt.radioKm = leerDouble(row, hm, "rad cob (km)", fmt);
            dt.azimuth = leerDouble(row, hm, "azimuth", fmt);
            dt.lat = leerDouble(row, hm, "lat", fmt);
            dt.lon = leerDouble(row, hm, "long", fmt);
            dt.aperturaHoriz = leerDouble(row, hm, "a. horiz", fmt);
            dt.aperturaVert = leerDouble(row, hm, "a. vert", fmt);

            map.put(normalizeKey(celdaId), dt);
        }

        return map;
    }

    // =========================
    // Construcción FilaBeldelor
    // =========================
    private static List<FilaBeldelor> leerFilasBeldelorDesdeResultado(
            Sheet shResultado,
            HeaderMap hmRes,
            TipoResultado tipo,
            Map<String, DatosTecnicos> mapaTecnicos,
            MetadatosConsulta meta,
            FormulaEvaluator evaluator,
            List<String> advertencias,
            int[] diagnosticoFilas) {

        // Walks every row from the one after the header to the sheet's last row. Rows with no cell
        // ID are skipped silently and are neither counted nor warned about, while rows whose
        // date/time fails are counted and warned about. Each kept row becomes one FilaBeldelor in
        // sheet order.
        List<FilaBeldelor> out = new ArrayList<>();
        DataFormatter fmt = new DataFormatter();

        int startRow = hmRes.headerRowIndex + 1;
        int ord = 1;

        for (int r = startRow; r <= shResultado.getLastRowNum(); r++) {
            Row row = shResultado.getRow(r);
            if (row == null) {
                continue;
            }

            // Celda ID (clave para vincular con técnicos)
            String celdaId;
            // Calls prefer "Celda ID" and fall back to "Celda"; GPRS prefers "Celda" first. Either
            // way, the first non-blank value becomes the key into the technical map.
            if (tipo == TipoResultado.LLAMADAS_SMS) {
                celdaId = firstNonEmpty(
                        leerTexto(row, hmRes, "celda id", fmt),
                        leerTexto(row, hmRes, "celda", fmt)
                );
            } else {
                // GPRS suele traer "Celda" y a veces "Celda direccion"
                celdaId = firstNonEmpty(
                        leerTexto(row, hmRes, "celda", fmt),
                        leerTexto(row, hmRes, "celda id", fmt)
                );
            }
            // No cell ID means the row cannot be linked to technical data, so it is dropped
            // without a warning.
            if (celdaId == null || celdaId.trim().isEmpty()) {
                continue;
            }

            FilaBeldelor fs = new FilaBeldelor();
            fs.ord = ord;              // renumerar
            fs.celda = celdaId.trim();

            // Dirección celda: Llamadas/SMS trae "Celda Calle Altura" y localidad/provincia en la misma fila,
            // GPRS trae "Celda direccion" + localidad + provincia.
            // Si faltan, se completa con técnicos.
            fs.localidad = firstNonEmpty(
                    leerTexto(row, hmRes, "celda localidad", fmt),
                    leerTexto(row, hmRes, "celda loc", fmt)
            );
            // Locality and province taken from the results row itself take priority over the
            // technical sheet.
            fs.provincia = firstNonEmpty(
                    leerTexto(row, hmRes, "celda provincia", fmt),
                    leerTexto(row, hmRes, "celda prov", fmt)
            );

            // Calls carry "Celda Calle Altura" and GPRS carries "Celda direccion"; whichever is
            // present is split into street and number.
            String dir = firstNonEmpty(
                    leerTexto(row, hmRes, "celda calle altura", fmt),
                    leerTexto(row, hmRes, "celda direccion", fmt)
            );
            // Separa calle y nro del texto de la dirección
            if (dir != null) {
                // The address is only parsed when a non-blank address exists; otherwise calle and
                // nro stay null until the technical sheet possibly fills them.
                DireccionParseada dp = parseDireccion(dir);
                fs.calle = dp.calle;
                fs.nro = dp.nro;
            }

            // Enriquecer con Datos Técnicos (si existe match por CeldaID)
            DatosTecnicos dt = mapaTecnicos.get(normalizeKey(fs.celda));
            // The technical data only fills the address, locality or province when the row lacks
            // them. Coordinates, azimuth, radius and apertures always come from the technical
            // entry because result rows do not carry them. Without a match, all of these stay
            // null.
            if (dt != null) {
                // Dirección: si no teníamos, usa la de Datos Técnicos
                if ((fs.calle == null || fs.calle.isEmpty())
                        && dt.direccion != null) {
                    DireccionParseada dp = parseDireccion(dt.direccion);
                    fs.calle = dp.calle;
                    fs.nro = dp.nro;
                }
                if (fs.localidad == null || fs.localidad.isEmpty()) {
                    fs.localidad = dt.localidad;
                }
                if (fs.provincia == null || fs.provincia.isEmpty()) {
                    fs.provincia = dt.provincia;
                }

                fs.lat = dt.lat;
                fs.lon = dt.lon;
                fs.azimut = dt.azimuth;
                fs.radioCobertura = dt.radioKm;
                fs.apertura = dt.aperturaHoriz;
                fs.aperturaVertical = dt.aperturaVert;
            }

            // 1-based sheet row, matching the row number the user sees in the spreadsheet.
            fs.filaOrigen = r + 1;

            // Identificadores y datos GPRS
            fs.imsi = leerTexto(row, hmRes, "imsi", fmt);
            fs.imei = leerTexto(row, hmRes, "imei", fmt);
            fs.ip = leerTexto(row, hmRes, "ip", fmt);
            fs.ipDualStack = leerTexto(row, hmRes, "ip dual stack", fmt);
            fs.ipWifi = leerTexto(row, hmRes, "ip wifi", fmt);
            // Tries three volume titles in order and keeps the first non-blank value.
            fs.volumenDatos = firstNonEmpty(
                    leerTexto(row, hmRes, "volumen (kb)", fmt),
                    leerTexto(row, hmRes, "volumen kb", fmt),
                    leerTexto(row, hmRes, "volumen", fmt)
            );

            // Empresa / expediente no vienen en estos Excels => dejar vacíos (o lo completás luego)
            fs.empresa = "";
            fs.causaExpediente = "";

// Fecha/hora/duración (LEVANTAR celdas reales para usar serial Excel si aplica)
            Cell celdaFecha = leerCelda(row, hmRes, "fecha");
            // The raw Cell objects are passed rather than text so that NormalizadorFechaHora can
            // work from the stored cell values, while the duration is read only as formatted text.
            Cell celdaHora = leerCelda(row, hmRes, "hora");
            String durTxt = leerComoTexto(row, hmRes, "duracion", fmt);

            // A null result means the date and hour could not be combined; the code below treats
            // that as the signal to drop the row.
            LocalDateTime inicioFechaHora = NormalizadorFechaHora.combinarFechaHoraExcel(
                    celdaFecha,
                    celdaHora,
                    fmt,
                    evaluator
            );

            // Drops only this row. It is classified as informative or as data for the counters,
            // and a warning records the sheet name, the 1-based row and the visible texts, for
            // example: Fila de datos omitida en hoja Resultados, fila 12: fecha="", hora="".
            if (inicioFechaHora == null) {
                // Si no pudimos reconstruir la fecha/hora, omitimos SOLO esta fila.
                String fechaVisible = NormalizadorFechaHora.obtenerTextoExcel(celdaFecha, fmt, evaluator);
                String horaVisible = NormalizadorFechaHora.obtenerTextoExcel(celdaHora, fmt, evaluator);
                boolean informativa = esFilaInformativa(row, fmt, evaluator);

                // The guard lets callers pass null or a short array to skip counting without an
                // index error.
                if (diagnosticoFilas != null && diagnosticoFilas.length >= 2) {
                    diagnosticoFilas[informativa ? 1 : 0]++;
                }
                if (advertencias != null) {
                    advertencias.add((informativa ? "Fila informativa ignorada" : "Fila de datos omitida")
                            + " en hoja " + shResultado.getSheetName() + ", fila " + (r + 1)
                            + ": fecha=\"" + safeTrim(fechaVisible) + "\", hora=\"" + safeTrim(horaVisible) + "\".");
                }
                continue;
            }

            // SIEMPRE guardamos inicio como texto normalizado
            fs.inicio = NormalizadorFechaHora.formatear(inicioFechaHora);

            // Duración en segundos + fin calculado SOLO si es posible
            fs.duracionSeg = parseDuracionASegundos(safeTrim(durTxt));

// Para que la UI siempre tenga un campo "fin", lo dejamos como texto:
            if (tipo == TipoResultado.LLAMADAS_SMS) {
                // En llamadas, "fin" debe ser un DateTime completo normalizado.
                // Si tenemos duración válida, calculamos fin exacto; si no, lo dejamos vacío.
                if (fs.duracionSeg != null && fs.duracionSeg >= 0) {
                    // For example, an inicio of 10:00:00 with a duration of 95 seconds gives a fin
                    // of 10:01:35, formatted like inicio.
                    fs.fin = NormalizadorFechaHora.formatear(inicioFechaHora.plusSeconds(fs.duracionSeg));
                } else {
                    // A null or negative duration leaves fin empty rather than guessing the end
                    // time.
                    fs.fin = "";
                }
            } else {
                // En GPRS se muestra la duración en lugar de un fin real.
                fs.fin = (fs.duracionSeg != null) ? String.valueOf(fs.duracionSeg) : safeTrim(durTxt);
            }

// Tipo / contraparte / tipo comunicación
            if (tipo == TipoResultado.LLAMADAS_SMS) {
                // Both spellings normalize to the same key, so this finds the "Número" column
                // whether or not it carries an accent.
                String numero = firstNonEmpty(
                        leerTexto(row, hmRes, "número", fmt),
                        leerTexto(row, hmRes, "numero", fmt)
                );
                String otro = leerTexto(row, hmRes, "otro", fmt);
                String tipoTxt = leerTexto(row, hmRes, "tipo", fmt);

                // Stored before the swap so that criteria matching always uses the subscriber
                // column, whatever the call direction.
                fs.numeroAbonadoFuente = numero;

                // Heurística simple: si "Tipo" indica entrante, invertimos origen/destino.
                DireccionComunicacion dc = inferirOrigenDestino(numero, otro, tipoTxt);
                // For example, Número A, Otro B and Tipo "Entrante" give origen B and destino A;
                // any other type keeps A as origen.
                fs.origen = dc.origen;
                fs.destino = dc.destino;
                fs.tipo = (tipoTxt != null) ? tipoTxt : "";

            } else {
                // GPRS: no trae "otro" => origen es el número o, si falta, el IMSI
                fs.tipo = "GPRS";
                // GPRS rows have no counterpart, so destino stays null.
                String numeroAbonado = firstNonEmpty(
                        leerTexto(row, hmRes, "número", fmt),
                        leerTexto(row, hmRes, "numero", fmt)
                );
                // The origin falls back to the IMSI when the number is blank, but
                // numeroAbonadoFuente keeps only the number, possibly null.
                String origen = firstNonEmpty(numeroAbonado, leerTexto(row, hmRes, "imsi", fmt));
                fs.numeroAbonadoFuente = numeroAbonado;
                fs.origen = origen;

            }

            out.add(fs);
            // Incremented only after a row is added, so numbering stays consecutive over kept
            // rows.
            ord++;
        }

        return out;
    }

    /**
     * Joins the text of all non-blank cells with spaces, evaluating formulas when an evaluator is
     * given and falling back to plain formatting if evaluation throws. A null row or a row with no
     * text counts as informative. For example, "Total registros: 45" becomes "TOTAL REGISTROS:
     * 45", which starts with TOTAL and so is informative.
     */
    private static boolean esFilaInformativa(Row row, DataFormatter formatter, FormulaEvaluator evaluator) {
        if (row == null) {
            return true;
        }

        StringBuilder sb = new StringBuilder();
        short ultima = row.getLastCellNum();
        for (int c = 0; c < ultima; c++) {
            Cell celda = row.getCell(c);
            if (celda == null) {
                continue;
            }

            String valor;
            try {
                valor = (evaluator == null)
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

        // Most markers must appear at the very start of the row text. OBSERVACION is also accepted
        // after a space, and the "no records" and "end of report" phrases may appear anywhere.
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
     * NFD decomposition followed by removal of combining marks strips every accent, after which
     * the text is upper-cased and runs of whitespace collapse. For example, " Observación  final"
     * becomes "OBSERVACION FINAL".
     */
    private static String normalizarTextoInformativo(String valor) {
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
     * When the criteria yield exactly one number, it is attached to every row regardless of that
     * row's own number. Otherwise each row receives the criteria numbers equivalent to its
     * numeroAbonadoFuente. A row left with none falls back to its own number tagged
     * TRAFICO_EXPLICITO; this adds nothing when that number is null or has no valid key.
     */
    private static void aplicarAbonadosDeclaradosOperador(List<FilaBeldelor> filas, MetadatosConsulta metadatos) {
        if (filas == null || filas.isEmpty()) {
            return;
        }

        List<String> declarados = obtenerNumerosDeclaradosCriterio(metadatos);
        if (declarados.size() == 1) {
            String unico = declarados.get(0);
            for (FilaBeldelor fila : filas) {
                if (fila != null) {
                    fila.agregarAbonadoDeclarado(unico, OrigenDeteccionAbonado.CRITERIO_BUSQUEDA);
                }
            }
            return;
        }

        for (FilaBeldelor fila : filas) {
            if (fila == null) {
                continue;
            }
            if (!declarados.isEmpty()) {
                for (String declarado : declarados) {
                    if (numerosEquivalentes(declarado, fila.numeroAbonadoFuente)) {
                        fila.agregarAbonadoDeclarado(declarado, OrigenDeteccionAbonado.CRITERIO_BUSQUEDA);
                    }
                }
            }
            if (fila.getAbonadosDeclarados().isEmpty()) {
                fila.agregarAbonadoDeclarado(fila.numeroAbonadoFuente, OrigenDeteccionAbonado.TRAFICO_EXPLICITO);
            }
        }
    }

    /**
     * Sources are tried in priority order: datosBuscados, then valores, then llamada. Only the
     * first source that yields any number is used, and duplicates by key keep their first
     * spelling.
     */
    private static List<String> obtenerNumerosDeclaradosCriterio(MetadatosConsulta metadatos) {
        LinkedHashMap<String, String> porClave = new LinkedHashMap<>();
        if (metadatos == null) {
            return new ArrayList<>();
        }

        agregarNumerosPorPrioridad(porClave, metadatos.datosBuscados);
        if (porClave.isEmpty()) {
            agregarNumerosPorPrioridad(porClave, metadatos.valores);
        }
        if (porClave.isEmpty()) {
            agregarNumerosPorPrioridad(porClave, metadatos.llamada);
        }
        return new ArrayList<>(porClave.values());
    }

    /**
     * Keeps the first spelling per key, so an earlier source or earlier mention wins over later
     * equivalent forms.
     */
    private static void agregarNumerosPorPrioridad(Map<String, String> destino, String texto) {
        for (String numero : extraerNumerosTelefonicos(texto)) {
            String clave = claveComparacionNumero(numero);
            if (!clave.isEmpty() && !destino.containsKey(clave)) {
                destino.put(clave, numero);
            }
        }
    }

    /**
     * Pulls phone-like runs from free text and removes duplicates by comparison key. For example,
     * "11 2345-6789 / +54 9 11 2345 6789" yields only the first, since both reduce to 1123456789.
     * Matches whose key is empty are discarded.
     */
    private static List<String> extraerNumerosTelefonicos(String texto) {
        List<String> numeros = new ArrayList<>();
        String valor = safeTrim(texto);
        if (valor == null || valor.isEmpty()) {
            return numeros;
        }

        // The pattern accepts an optional plus and then 8 to 15 digits, separated by spaces,
        // parentheses, dots or hyphens. The digit lookarounds stop it from matching inside a
        // longer digit run, and a match always ends on a digit.
        Pattern patron = Pattern.compile("(?<!\\d)(?:\\+?\\d(?:[\\s().-]*\\d){7,14})(?!\\d)");
        Matcher matcher = patron.matcher(valor);
        while (matcher.find()) {
            String numero = safeTrim(matcher.group());
            String clave = claveComparacionNumero(numero);
            if (clave.isEmpty()) {
                continue;
            }
            boolean existe = false;
            for (String actual : numeros) {
                if (clave.equals(claveComparacionNumero(actual))) {
                    existe = true;
                    break;
                }
            }
            if (!existe) {
                numeros.add(numero);
            }
        }
        return numeros;
    }

    private static boolean contieneNumeroTelefonico(String texto) {
        return !extraerNumerosTelefonicos(texto).isEmpty();
    }

    /**
     * Returns false when either side lacks a valid key, so null or short values never count as
     * equal, not even to each other.
     */
    private static boolean numerosEquivalentes(String numeroUno, String numeroDos) {
        String claveUno = claveComparacionNumero(numeroUno);
        String claveDos = claveComparacionNumero(numeroDos);
        return !claveUno.isEmpty() && claveUno.equals(claveDos);
    }

    /**
     * Keeps only digits, drops a leading "00", then removes "549" from 13-digit values and "54"
     * from 12-digit values. Only 8 to 15 digits are accepted; otherwise it returns an empty
     * string. For example, "0054 11 2345 6789" gives 00541123456789, then 541123456789, then
     * 1123456789, while "1234567" gives an empty string.
     */
    private static String claveComparacionNumero(String numero) {
        String texto = safeTrim(numero);
        if (texto == null || texto.isEmpty()) {
            return "";
        }
        String digitos = texto.replaceAll("[^0-9]", "");
        if (digitos.startsWith("00")) {
            digitos = digitos.substring(2);
        }
        if (digitos.length() == 13 && digitos.startsWith("549")) {
            digitos = digitos.substring(3);
        } else if (digitos.length() == 12 && digitos.startsWith("54")) {
            digitos = digitos.substring(2);
        }
        return (digitos.length() >= 8 && digitos.length() <= 15) ? digitos : "";
    }

    /**
     * Counts rows with at least one declared number and distinct keys across them; the
     * unassociated count is the total minus the associated rows, floored at zero.
     */
    private static String construirDetalleDeteccion(List<FilaBeldelor> filas) {
        int total = (filas == null) ? 0 : filas.size();
        int asociadas = 0;
        LinkedHashSet<String> claves = new LinkedHashSet<>();
        if (filas != null) {
            for (FilaBeldelor fila : filas) {
                if (fila != null && !fila.getAbonadosDeclarados().isEmpty()) {
                    asociadas++;
                    for (String numero : fila.getAbonadosDeclarados()) {
                        String clave = claveComparacionNumero(numero);
                        if (!clave.isEmpty()) {
                            claves.add(clave);
                        }
                    }
                }
            }
        }
        return "abonados_detectados=" + claves.size()
                + "; filas_asociadas=" + asociadas
                + "; filas_sin_asociar=" + Math.max(0, total - asociadas);
    }

    /**
     * Returns the raw cell for date/time handling, or null when the header is unknown or the cell
     * is absent.
     */
    private static Cell leerCelda(Row row, HeaderMap hm, String header) {
        if (row == null || hm == null) {
            return null;
        }
        Integer columna = hm.col.get(norm(header));
        if (columna == null) {
            return null;
        }
        return row.getCell(columna);
    }

    /**
     * Colon form: two parts are read as hours:minutes, and three or more parts as
     * hours:minutes:seconds, ignoring any extras. For example, "01:02:03" gives 3723 and "02:30"
     * gives 9000. Any non-integer part returns null. Otherwise a decimal with comma or dot is
     * rounded, so "30,6" gives 31.
     */
    private static Long parseDuracionASegundos(String durTxt) {
        String s = safeTrim(durTxt);
        if (s == null || s.isEmpty()) {
            return null;
        }

        s = s.trim();

        // Caso 1: "hh:mm:ss" o "hh:mm"
        if (s.contains(":")) {
            try {
                String[] p = s.split(":");
                int hh = 0, mm = 0, ss = 0;
                if (p.length == 2) {
                    hh = Integer.parseInt(p[0].trim());
                    mm = Integer.parseInt(p[1].trim());
                } else if (p.length >= 3) {
                    hh = Integer.parseInt(p[0].trim());
                    mm = Integer.parseInt(p[1].trim());
                    ss = Integer.parseInt(p[2].trim());
                }
                return (long) (hh * 3600 + mm * 60 + ss);
            } catch (Exception ignored) {
                return null; // duración rara, la dejamos sin número
            }
        }

        // Caso 2: número puro (segundos) "30", "30.0", "30,0"
        try {
            s = s.replace(",", ".");
            double dv = Double.parseDouble(s);
            return Math.round(dv);
        } catch (Exception ignored) {
        }

        // Caso 3: último intento como entero
        try {
            // Last attempt as a whole number after dropping a trailing ".0"; null when that also
            // fails.
            String x = s.replaceAll("\\.0$", "");
            return Long.parseLong(x);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static class DireccionComunicacion {

        String origen;
        String destino;

        DireccionComunicacion(String o, String d) {
            origen = o;
            destino = d;
        }
    }

    /**
     * The type text is normalized first, so "ENTRANTE" and "Entrante" both match "entr" and swap
     * the roles. Anything else, including blank or unknown types, keeps the subscriber as origen.
     */
    private static DireccionComunicacion inferirOrigenDestino(String numero, String otro, String tipo) {
        // Convención típica: el abonado es origen en saliente, y destino es el "Otro"
        String n = safeTrim(numero);
        String o = safeTrim(otro);
        String t = normalize(safeTrim(tipo));

        if (t.contains("entr")) {
            return new DireccionComunicacion(o, n);
        }
        if (t.contains("sal")) {
            return new DireccionComunicacion(n, o);
        }
        // fallback: si no sabemos, dejamos numero como origen
        return new DireccionComunicacion(n, o);
    }

    private static class DireccionParseada {

        String calle;
        String nro;

        DireccionParseada(String c, String n) {
            calle = c;
            nro = n;
        }
    }

    /**
     * The greedy prefix makes the regex capture the last standalone group of 1 to 6 digits as nro.
     * calle is the text before that number's last occurrence, minus trailing commas, semicolons or
     * hyphens, and anything after the number is dropped. For example, "Calle 155 1456 - Detras del
     * palacio" gives calle "Calle 155" and nro "1456". When the number opens the text, as in "25
     * de Mayo", calle keeps the whole text.
     */
    private static DireccionParseada parseDireccion(String dir) {
        // intenta extraer "Calle 155 1456" o "Calle 155 1456 - Detras del palacio"
        String d = safeTrim(dir);
        if (d == null) {
            return new DireccionParseada("", "");
        }

        d = d.replaceAll("\\s+", " ").trim();

        // heurística: último token numérico suelto
        // ej: "Av.Libertad 32" => calle "Av.Libertad", nro "32"
        // ej: "Moreno 829" => calle "Moreno", nro "829"
        Pattern p = Pattern.compile(".*\\b(\\d{1,6})\\b.*");
        Matcher m = p.matcher(d);
        if (m.matches()) {
            String nro = m.group(1);
            int idx = d.lastIndexOf(nro);
            String calle = (idx > 0) ? d.substring(0, idx).trim() : d;
            // limpia colas tipo "," o "-"
            calle = calle.replaceAll("[,;\\-]+$", "").trim();
            return new DireccionParseada(calle, nro);
        }

        return new DireccionParseada(d, "");
    }

    // =========================
    // Lectura de celdas / normalización
    // =========================
    private static String leerTexto(Row row, HeaderMap hm, String header, DataFormatter fmt) {
        // Looks up the normalized header and returns the trimmed formatted text, or null when the
        // column is unknown or the cell is blank.
        Integer c = hm.col.get(norm(header));
        if (c == null) {
            return null;
        }
        String v = fmt.formatCellValue(row.getCell(c));
        v = safeTrim(v);
        return (v == null || v.isEmpty()) ? null : v;
    }

    private static String leerComoTexto(Row row, HeaderMap hm, String header, DataFormatter fmt) {
        // Same result as leerTexto, but also returns null when the cell is absent or formatting
        // throws.
        Integer c = hm.col.get(norm(header));
        if (c == null) {
            return null;
        }
        Cell cell = row.getCell(c);
        if (cell == null) {
            return null;
        }
        try {
            String s = safeTrim(fmt.formatCellValue(cell));
            return (s == null || s.isEmpty()) ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    private static Double leerDouble(Row row, HeaderMap hm, String header, DataFormatter fmt) {
        // Numeric cells, and formulas with a cached numeric result, are read directly. Other cells
        // are parsed from their formatted text, with a comma taken as the decimal separator, so
        // "-34,6037" gives -34.6037. Anything unparsable returns null.
        Integer c = hm.col.get(norm(header));
        if (c == null) {
            return null;
        }
        Cell cell = row.getCell(c);
        if (cell == null) {
            return null;
        }

        try {
            int ct = cell.getCellType();
            if (ct == Cell.CELL_TYPE_NUMERIC) {
                return cell.getNumericCellValue();
            }
            if (ct == Cell.CELL_TYPE_FORMULA) {
                int fct = cell.getCachedFormulaResultType();
                if (fct == Cell.CELL_TYPE_NUMERIC) {
                    return cell.getNumericCellValue();
                }
            }
            String s = safeTrim(fmt.formatCellValue(cell));
            if (s == null || s.isEmpty()) {
                return null;
            }
            s = s.replace(",", ".");
            return Double.parseDouble(s);
        } catch (Exception e) {
            return null;
        }
    }

// =========================
// Headers sets
// =========================
    private static Set<String> getHeadersResultadoLlamadas() {
        // Builds a new normalized set on every call; detection compares cell text against it by
        // exact equality.
        return new HashSet<>(Arrays.asList(
                norm("Número"),
                norm("IMEI"),
                norm("IMSI"),
                norm("Fecha"),
                norm("Hora"),
                norm("Tipo"),
                norm("Duracion"),
                norm("Otro"),
                norm("Celda ID"),
                norm("Celda Calle Altura"),
                norm("Celda Localidad"),
                norm("Celda Provincia")
        ));
    }

    private static Set<String> getHeadersResultadoGprs() {
        // Includes the IP and volume titles that inferirTipoResultado uses to classify a sheet as
        // GPRS.
        return new HashSet<>(Arrays.asList(
                norm("Número"),
                norm("IMSI"),
                norm("Fecha"),
                norm("Hora"),
                norm("Duracion"),
                norm("IP"),
                norm("IP Dual Stack"),
                norm("Volumen (kb)"),
                norm("Celda"),
                norm("Celda direccion"),
                norm("Celda localidad"),
                norm("Celda provincia"),
                norm("IP WIFI")
        ));
    }

    private static Set<String> getHeadersTecnicos() {
        // "Rango de consulta" only contributes to header detection; leerMapaTecnicos reads none of
        // its values.
        return new HashSet<>(Arrays.asList(
                norm("CeldaID"),
                norm("Rango de consulta"),
                norm("Celda Direccion"),
                norm("Celda Loc"),
                norm("Celda Prov"),
                norm("Rad Cob (KM)"),
                norm("Azimuth"),
                norm("Lat"),
                norm("Long"),
                norm("A. Horiz"),
                norm("A. Vert"),
                norm("Celda Localidad"),
                norm("Celda Provincia"),
                norm("Celda Direccion")
        ));
    }

// =========================
// Utils
// =========================
    private static String safeTrim(String s) {
        // Passes null through, so callers must still check for null before testing for emptiness.
        return s == null ? null : s.trim();
    }

    /**
     * Returns the first argument that is not blank, trimmed, or null when all are blank or null.
     */
    private static String firstNonEmpty(String... vals) {
        if (vals == null) {
            return null;
        }
        for (String v : vals) {
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return null;
    }

    /**
     * Also removes every space, so cell IDs match regardless of spacing or case; null becomes an
     * empty string.
     */
    private static String normalizeKey(String s) {
        if (s == null) {
            return "";
        }
        return normalize(s).replace(" ", "");
    }

    /**
     * Alias used wherever header titles are compared, giving them the same normalization as the
     * cell text.
     */
    private static String norm(String s) {
        return normalize(s);
    }

// Normaliza encabezados y textos: minúsculas, sin acentos simples, trim, colapsa espacios
    private static String normalize(String s) {
        // Only lowercase accented vowels and ñ are replaced, which works because the text is
        // lower-cased first. For example, "  Duración   (Seg) " becomes "duracion (seg)".
        if (s == null) {
            return "";
        }
        String x = s.toLowerCase(Locale.ROOT).trim();
        x = x.replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u").replace("ü", "u").replace("ñ", "n");
        x = x.replaceAll("\\s+", " ");
        return x;
    }

}
