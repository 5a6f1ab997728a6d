/*
 * Turns loosely formatted date and time text, and spreadsheet cells, into `LocalDateTime`,
 * `LocalDate` or `LocalTime` values and back into the two fixed day/month/year output patterns.
 * Text is first cleaned by `limpiar`, then tried against an ordered list of strict date-time
 * formatters and, failing those, date-only formatters that yield midnight; the first pattern that
 * parses wins. The `normalizar*` methods build on that parse: some throw on unrecognised text,
 * some return the cleaned text unchanged, and the event-end variants pass through a few non-time
 * markers. The Excel methods prefer a cell's numeric date value and otherwise parse the cell's
 * displayed text with the same text parser.
 */
package Herramientas;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

/**
 * Parser y formateador centralizado de fechas/horas.
 *
 * <p>Formatos canonicos de salida:</p>
 * <ul>
 *   <li>Fecha / hora: {@code dd/MM/uuuu HH:mm:ss}</li>
 *   <li>Fecha: {@code dd/MM/uuuu}</li>
 * </ul>
 *
 * <p>La clase no depende de Swing ni JSON.</p>
 */
public final class NormalizadorFechaHora {

    /**
     * `uuuu` (proleptic year) is used rather than `yyyy` because, under `ResolverStyle.STRICT`, a
     * year-of-era without an era field does not resolve to a date.
     */
    public static final String PATRON_CANONICO = "dd/MM/uuuu HH:mm:ss";
    public static final String PATRON_FECHA_CANONICA = "dd/MM/uuuu";

    /**
     * Supplies Spanish month abbreviations for the `d-MMM-uuuu` patterns; the English locale
     * covers English abbreviations.
     */
    private static final Locale LOCALE_ES = new Locale("es", "ES");
    private static final Locale LOCALE_EN = Locale.ENGLISH;

    /**
     * `Locale.ROOT` keeps output digits and separators independent of the machine's default
     * locale.
     */
    private static final DateTimeFormatter FORMATO_CANONICO =
            estricto(PATRON_CANONICO, Locale.ROOT);

    private static final DateTimeFormatter FORMATO_FECHA_CANONICA =
            estricto(PATRON_FECHA_CANONICA, Locale.ROOT);

    /**
     * Order matters because `intentarParsear` returns on the first formatter that succeeds, and
     * forms with seconds come before minute-only ones. Single pattern letters accept one or two
     * digits, so "5/3/2024 8:07:09" parses as 5 March 2024 08:07:09. Day-first slash and dash
     * forms read "03/04/2024" as 3 April. Textual months must match the locale's abbreviation,
     * since these formatters are case sensitive.
     */
    private static final List<DateTimeFormatter> FORMATOS_FECHA_HORA = Arrays.asList(
            // d/M con dia, mes y hora de uno o dos digitos.
            estricto("d/M/uuuu H:mm:ss", Locale.ROOT),
            estricto("d/M/uuuu H:mm", Locale.ROOT),

            estricto("d-M-uuuu H:mm:ss", Locale.ROOT),
            estricto("d-M-uuuu H:mm", Locale.ROOT),

            estricto("uuuu-M-d H:mm:ss", Locale.ROOT),
            estricto("uuuu-M-d H:mm", Locale.ROOT),

            estricto("uuuu/M/d H:mm:ss", Locale.ROOT),
            estricto("uuuu/M/d H:mm", Locale.ROOT),

            estricto("uuuu-M-d'T'H:mm:ss", Locale.ROOT),
            estricto("uuuu-M-d'T'H:mm", Locale.ROOT),

            // Soporte de meses textuales comunes.
            estricto("d-MMM-uuuu H:mm:ss", LOCALE_ES),
            estricto("d-MMM-uuuu H:mm", LOCALE_ES),
            estricto("d-MMM-uuuu H:mm:ss", LOCALE_EN),
            estricto("d-MMM-uuuu H:mm", LOCALE_EN)
    );

    /**
     * Tried only after every date-time pattern has failed; a match here becomes midnight of that
     * day.
     */
    private static final List<DateTimeFormatter> FORMATOS_FECHA = Arrays.asList(
            estricto("d/M/uuuu", Locale.ROOT),
            estricto("d-M-uuuu", Locale.ROOT),
            estricto("uuuu-M-d", Locale.ROOT),
            estricto("uuuu/M/d", Locale.ROOT),
            estricto("d-MMM-uuuu", LOCALE_ES),
            estricto("d-MMM-uuuu", LOCALE_EN)
    );

    /**
     * Used only by `intentarParsearHora`; seconds are optional, and fractions of a second are not
     * accepted.
     */
    private static final List<DateTimeFormatter> FORMATOS_HORA = Arrays.asList(
            estricto("H:mm:ss", Locale.ROOT),
            estricto("H:mm", Locale.ROOT)
    );

    /**
     * Holds only static helpers and is never instantiated.
     */
    private NormalizadorFechaHora() {
    }

    // API principal

    public static LocalDateTime parsear(String texto) {
        // Converts the null from `intentarParsear` into an exception quoting the cleaned input.
        // Blank text and "SIN FECHA" therefore throw here as well.
        LocalDateTime valor = intentarParsear(texto);
        if (valor == null) {
            throw new IllegalArgumentException(
                    "Fecha/hora no válida: " + mostrarValor(texto)
                            + ". Formatos esperados: día/mes/año o año-mes-día, " +
                            "con hora opcional en formato de 24 horas.");
        }
        return valor;
    }

    public static LocalDateTime intentarParsear(String texto) {
        String valor = limpiar(texto);
        // "SIN FECHA" in any letter case counts as no date, exactly like blank text.
        if (valor.isEmpty() || "SIN FECHA".equalsIgnoreCase(valor)) {
            return null;
        }

        // Example: "2024-03-05T14:30" fails every earlier entry and matches `uuuu-M-d'T'H:mm`,
        // giving 2024-03-05T14:30.
        for (DateTimeFormatter formato : FORMATOS_FECHA_HORA) {
            try {
                // A parse exception is the only signal that a pattern does not match, so it is
                // swallowed and the loop moves on.
                return LocalDateTime.parse(valor, formato);
            } catch (DateTimeParseException ignored) {
                // Prueba el siguiente formato.
            }
        }

        // Example: "05-03-2024" matches `d-M-uuuu` and becomes 2024-03-05T00:00, which later
        // formats as 05/03/2024 00:00:00.
        for (DateTimeFormatter formato : FORMATOS_FECHA) {
            try {
                return LocalDate.parse(valor, formato).atStartOfDay();
            } catch (DateTimeParseException ignored) {
                // Prueba el siguiente formato.
            }
        }

        return null;
    }

    public static LocalDate intentarParsearFecha(String texto) {
        // Text that carries a time is also accepted; the time part is simply dropped.
        LocalDateTime fechaHora = intentarParsear(texto);
        if (fechaHora != null) {
            return fechaHora.toLocalDate();
        }
        return null;
    }

    public static LocalTime intentarParsearHora(String texto) {
        // Unlike the date parser, there is no "SIN FECHA" check here; full date-time text also
        // matches no pattern in this list.
        String valor = limpiar(texto);
        if (valor.isEmpty()) {
            return null;
        }

        for (DateTimeFormatter formato : FORMATOS_HORA) {
            try {
                // Example: "7:05" fails `H:mm:ss`, then matches `H:mm`, giving 07:05.
                return LocalTime.parse(valor, formato);
            } catch (DateTimeParseException ignored) {
                // Prueba el siguiente formato.
            }
        }

        return null;
    }

    /** Normaliza a dd/MM/uuuu HH:mm:ss o falla si no puede parsear. */
    public static String normalizar(String texto) {
        // Blank input throws here through `parsear`; `normalizarOpcional` is the variant that lets
        // blank through.
        return formatear(parsear(texto));
    }

    /**
     * Normaliza un texto opcional.
     *
     * <p>Cadena vacia o {@code null} devuelven cadena vacia. Si tiene contenido,
     * debe poder parsearse.
     */
    public static String normalizarOpcional(String texto) {
        String valor = limpiar(texto);
        if (valor.isEmpty()) {
            return "";
        }
        // Any non-blank text that cannot be parsed throws, including "SIN FECHA".
        return normalizar(valor);
    }

    /**
     * Normaliza valores reconocibles y, si no puede parsearlos, conserva el
     * texto original antes que perder informacion.
     */
    public static String normalizarSiReconocible(String texto) {
        String valor = limpiar(texto);
        if (valor.isEmpty()) {
            return "";
        }
        // When nothing matches, the returned text is the cleaned form, so internal whitespace is
        // still collapsed, e.g. "  sin   dato " becomes "sin dato".
        LocalDateTime fechaHora = intentarParsear(valor);
        return fechaHora == null ? valor : formatear(fechaHora);
    }

    /** Normaliza el inicio de un evento; vacio devuelve cadena vacia y lo no parseable falla. */
    public static String normalizarInicioEvento(String inicio) {
        // Shares the exact rules of `normalizarOpcional`.
        return normalizarOpcional(inicio);
    }

    /**
     * Converge el fin de un evento sin borrar marcadores operativos no temporales.
     */
    public static String normalizarFinEvento(String fin, String modoOperacion) {
        String valor = limpiar(fin);
        if (valor.isEmpty()) {
            return "";
        }
        // In GPRS mode the value is returned cleaned but unparsed, even if it looks like a date.
        // The marker check runs on cleaned text, so "  sms " also passes through.
        if (esModoGprs(modoOperacion) || esFinEspecialNoTemporal(valor)) {
            return valor;
        }
        // Any other non-blank value must parse or an exception is thrown.
        return normalizar(valor);
    }

    /** Variante que conserva el texto original si no es reconocible. */
    public static String normalizarFinSiReconocible(String fin, String modoOperacion) {
        String valor = limpiar(fin);
        if (valor.isEmpty()) {
            return "";
        }
        if (esModoGprs(modoOperacion) || esFinEspecialNoTemporal(valor)) {
            return valor;
        }
        // Unparseable values come back as cleaned text instead of failing.
        return normalizarSiReconocible(valor);
    }

    public static String formatear(LocalDateTime fechaHora) {
        // Null formats as an empty string rather than throwing.
        return fechaHora == null ? "" : fechaHora.format(FORMATO_CANONICO);
    }

    public static String formatearFecha(LocalDate fecha) {
        return fecha == null ? "" : fecha.format(FORMATO_FECHA_CANONICA);
    }

    // Excel

    public static LocalDateTime leerFechaHoraExcel(Cell celda,
                                                   DataFormatter formatter,
                                                   FormulaEvaluator evaluator) {
        // Any cell-reading failure below ends in null instead of an exception.
        if (celda == null) {
            return null;
        }

        // Date-formatted numeric cells are converted from POI's `Date` with the system default
        // zone, and `withNano(0)` drops any sub-second part. If conversion fails, the code falls
        // through to the displayed text.
        if (esCeldaFechaNumerica(celda)) {
            Date fecha = obtenerDateExcel(celda);
            if (fecha != null) {
                return LocalDateTime.ofInstant(fecha.toInstant(), ZoneId.systemDefault())
                        .withNano(0);
            }
        }

        // Example: a plain numeric cell holding 45000 with no date format displays "45000", which
        // matches no pattern, so the result is null.
        String texto = obtenerTextoExcel(celda, formatter, evaluator);
        if (texto.isEmpty()) {
            return null;
        }
        return intentarParsear(texto);
    }

    /** Lee una celda Excel como dd/MM/uuuu HH:mm:ss; falla si hay texto no reconocible. */
    public static String normalizarCeldaExcel(Cell celda,
                                              DataFormatter formatter,
                                              FormulaEvaluator evaluator) {
        // A cell whose displayed text is blank yields "" instead of an error.
        if (celda == null || esCeldaVacia(celda, formatter, evaluator)) {
            return "";
        }

        LocalDateTime fechaHora = leerFechaHoraExcel(celda, formatter, evaluator);
        if (fechaHora == null) {
            // The message shows the cell's displayed text, not its raw value.
            throw new IllegalArgumentException(
                    "Fecha/hora Excel no válida: "
                            + mostrarValor(obtenerTextoExcel(celda, formatter, evaluator)));
        }
        return formatear(fechaHora);
    }

    /** Variante que devuelve el texto de la celda si no es reconocible. */
    public static String normalizarCeldaExcelSiReconocible(Cell celda,
                                                           DataFormatter formatter,
                                                           FormulaEvaluator evaluator) {
        // No separate blank check is needed: a blank cell gives null from the reader and then ""
        // from `obtenerTextoExcel`.
        if (celda == null) {
            return "";
        }

        LocalDateTime fechaHora = leerFechaHoraExcel(celda, formatter, evaluator);
        if (fechaHora != null) {
            return formatear(fechaHora);
        }
        return obtenerTextoExcel(celda, formatter, evaluator);
    }

    /**
     * Combina una celda fecha+hora y una celda horaria opcional. Si la celda
     * horaria tiene contenido no reconocible, devuelve {@code null}.
     */
    public static LocalDateTime combinarFechaHoraExcel(Cell celdaFecha,
                                                       Cell celdaHora,
                                                       DataFormatter formatter,
                                                       FormulaEvaluator evaluator) {
        // The first cell may already contain a time; that time is kept when the hour cell is
        // empty.
        LocalDateTime fechaHora = leerFechaHoraExcel(celdaFecha, formatter, evaluator);
        if (fechaHora == null) {
            return null;
        }

        if (celdaHora == null || esCeldaVacia(celdaHora, formatter, evaluator)) {
            return fechaHora.withNano(0);
        }

        // A non-empty hour cell that cannot be read makes the whole combination null rather than
        // falling back to the first cell's time.
        LocalTime hora = leerHoraExcel(celdaHora, formatter, evaluator);
        if (hora == null) {
            return null;
        }
        // The date comes from the first cell and the time from the second, replacing any time the
        // first cell held.
        return LocalDateTime.of(fechaHora.toLocalDate(), hora.withNano(0));
    }

    public static LocalTime leerHoraExcel(Cell celda,
                                          DataFormatter formatter,
                                          FormulaEvaluator evaluator) {
        if (celda == null) {
            return null;
        }

        // Any numeric value that is a valid Excel serial is treated as a date, whatever its
        // format, and only its time of day is kept. So 0.5 gives 12:00, while a cell holding 14 is
        // a whole day and gives 00:00.
        if (esCeldaNumerica(celda)) {
            try {
                double numero = celda.getNumericCellValue();
                if (DateUtil.isValidExcelDate(numero)) {
                    Date fecha = celda.getDateCellValue();
                    if (fecha != null) {
                        return LocalDateTime.ofInstant(fecha.toInstant(),
                                ZoneId.systemDefault()).toLocalTime().withNano(0);
                    }
                }
            } catch (Exception ignored) {
                // Se intentara por texto.
            }
        }

        String texto = obtenerTextoExcel(celda, formatter, evaluator);
        // Text is tried as a bare time first, then as a full date-time, keeping only the time;
        // "05/03/2024 14:30" gives 14:30.
        LocalTime hora = intentarParsearHora(texto);
        if (hora != null) {
            return hora.withNano(0);
        }

        LocalDateTime fechaHora = intentarParsear(texto);
        return fechaHora == null ? null : fechaHora.toLocalTime().withNano(0);
    }

    public static String obtenerTextoExcel(Cell celda,
                                           DataFormatter formatter,
                                           FormulaEvaluator evaluator) {
        if (celda == null) {
            return "";
        }

        // A null formatter means a new default `DataFormatter` is built on each call.
        DataFormatter fmt = formatter == null ? new DataFormatter() : formatter;
        try {
            // With an evaluator, formula cells are evaluated before formatting. If that throws,
            // the retry formats without one, which for formula cells returns the formula text.
            String texto = evaluator == null
                    ? fmt.formatCellValue(celda)
                    : fmt.formatCellValue(celda, evaluator);
            return limpiar(texto);
        } catch (Exception ex) {
            try {
                return limpiar(fmt.formatCellValue(celda));
            } catch (Exception ignored) {
                // If even plain formatting fails, the cell counts as blank.
                return "";
            }
        }
    }

    // Deteccion interna

    private static boolean esCeldaVacia(Cell celda,
                                        DataFormatter formatter,
                                        FormulaEvaluator evaluator) {
        // Blank means the cleaned displayed text is empty, so whitespace-only cells are blank.
        return obtenerTextoExcel(celda, formatter, evaluator).isEmpty();
    }

    /**
     * Plain numeric cells use POI's own date-format check. Formula cells with a numeric cached
     * result are tested against their style's format, since `isCellDateFormatted` is applied only
     * to the numeric branch.
     */
    private static boolean esCeldaFechaNumerica(Cell celda) {
        if (!esCeldaNumerica(celda)) {
            return false;
        }

        try {
            if (celda.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                return DateUtil.isCellDateFormatted(celda);
            }

            if (celda.getCellType() == Cell.CELL_TYPE_FORMULA
                    && celda.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC) {
                return celda.getCellStyle() != null
                        && DateUtil.isADateFormat(
                        celda.getCellStyle().getDataFormat(),
                        celda.getCellStyle().getDataFormatString());
            }
        } catch (Exception ignored) {
            // A cell whose type or style cannot be read is treated as not a date.
            return false;
        }
        return false;
    }

    /**
     * A formula counts as numeric only when its cached result is numeric; exceptions mean not
     * numeric.
     */
    private static boolean esCeldaNumerica(Cell celda) {
        if (celda == null) {
            return false;
        }
        try {
            int tipo = celda.getCellType();
            if (tipo == Cell.CELL_TYPE_NUMERIC) {
                return true;
            }
            return tipo == Cell.CELL_TYPE_FORMULA
                    && celda.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tries POI's own date conversion first. On failure it reads the raw serial and converts it
     * only when it is a valid Excel date, otherwise it returns null.
     */
    private static Date obtenerDateExcel(Cell celda) {
        try {
            return celda.getDateCellValue();
        } catch (Exception ex) {
            try {
                double serial = celda.getNumericCellValue();
                if (!DateUtil.isValidExcelDate(serial)) {
                    return null;
                }
                return DateUtil.getJavaDate(serial);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * The mode is trimmed and compared ignoring case; null is not GPRS.
     */
    private static boolean esModoGprs(String modoOperacion) {
        return modoOperacion != null
                && "GPRS".equalsIgnoreCase(modoOperacion.trim());
    }

    /**
     * Matches the whole cleaned value ignoring case, with both the accented and unaccented
     * spellings.
     */
    private static boolean esFinEspecialNoTemporal(String valor) {
        return "SMS".equalsIgnoreCase(valor)
                || "CONEXIÓN MÓVIL".equalsIgnoreCase(valor)
                || "CONEXION MOVIL".equalsIgnoreCase(valor);
    }

    // Utilidades

    private static DateTimeFormatter estricto(String patron, Locale locale) {
        // STRICT resolution rejects impossible values such as 30/02/2024 or hour 24 instead of
        // adjusting them.
        return DateTimeFormatter.ofPattern(patron, locale).withResolverStyle(ResolverStyle.STRICT);
    }

    /**
     * Collapsing whitespace runs to a single space lets "05/03/2024   14:30" match the
     * single-space patterns; null becomes "".
     */
    private static String limpiar(String texto) {
        if (texto == null) {
            return "";
        }
        return texto.trim().replaceAll("\\s+", " ");
    }

    /**
     * Empty input is shown as a placeholder so error messages never end in a blank quote.
     */
    private static String mostrarValor(String texto) {
        String valor = limpiar(texto);
        return valor.isEmpty() ? "<vacío>" : "\"" + valor + "\"";
    }
}
