/*
 * Installs a row sorter on a Swing `JTable` whose comparator for each column decides how to
 * compare cells from that column's lowercase header. Numbers are compared directly. For other
 * values, the comparator tries date, distance, duration and percentage readings when the header
 * suggests them, then plain numbers, then Spanish collation. A reading is used only when both
 * values parse, otherwise the next is tried. Headers are read once, when the sorter is installed.
 */
package Herramientas;

import java.math.BigDecimal;
import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Ordenamiento para las tablas de análisis.
 *
 * <p>Según el encabezado de cada columna, el comparador reconoce fechas,
 * distancias, duraciones y porcentajes; además compara números. El resto de
 * cadenas se compara con un {@link Collator} en español y los vacíos quedan
 * después de los valores con contenido.</p>
 */
public final class OrdenamientoTablaAnalisis {

    /**
     * Whole value must be a number, with point or comma decimals, followed by "km" or "m"; "1,5
     * km" becomes 1500.0 and "800 m" stays 800.0.
     */
    private static final Pattern DISTANCIA = Pattern.compile(
            "^\\s*([+-]?[0-9]+(?:[.,][0-9]+)?)\\s*(km|m)\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Tokens are searched anywhere in the text, and a bare "m" means minutes. "1 h 30 min" yields
     * 3600 + 1800 = 5400 seconds.
     */
    private static final Pattern DURACION_TOKEN = Pattern.compile(
            "([0-9]+(?:[.,][0-9]+)?)\\s*(horas?|hs?|minutos?|mins?|min|segundos?|segs?|seg|s|m)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Two-part clock values are read as minutes:seconds and three-part values as
     * hours:minutes:seconds, so "1:30" is 90 seconds and "1:30:00" is 5400.
     */
    private static final Pattern DURACION_RELOJ = Pattern.compile(
            "^\\s*([0-9]{1,4}):([0-5][0-9])(?::([0-5][0-9]))?\\s*$");
    private static final Pattern NUMERO = Pattern.compile("^\\s*[+-]?[0-9]+(?:[.,][0-9]+)?\\s*$");

    /**
     * These formatters use the default resolver, not strict. Index 2 is the date-only pattern,
     * which `parsearFecha` detects by identity.
     */
    private static final List<DateTimeFormatter> FORMATOS_FECHA = new ArrayList<>();
    static {
        FORMATOS_FECHA.add(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        FORMATOS_FECHA.add(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        FORMATOS_FECHA.add(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        FORMATOS_FECHA.add(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    private OrdenamientoTablaAnalisis() { }

    /** Instala el comparador analítico en todas las columnas de la tabla. */
    public static void aplicar(JTable tabla) {
        // Any existing sorter is replaced; each comparator captures the column header as it reads
        // at this moment.
        if (tabla == null || tabla.getModel() == null) {
            return;
        }

        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabla.getModel());
        for (int i = 0; i < tabla.getColumnCount(); i++) {
            String encabezado = tabla.getColumnName(i);
            sorter.setComparator(i, new ComparadorAnalitico(encabezado));
        }
        tabla.setRowSorter(sorter);
    }

    /** Instala el comparador solo si la tabla no tiene ya un {@link TableRowSorter}. */
    public static void reaplicarSiCorresponde(JTable tabla) {
        if (tabla == null) {
            return;
        }
        RowSorter<? extends TableModel> actual = tabla.getRowSorter();
        // An existing `TableRowSorter` is kept as is, whatever comparators it has; only a missing
        // or different sorter triggers installation.
        if (!(actual instanceof TableRowSorter<?>)) {
            aplicar(tabla);
        }
    }

    /**
     * Comparator shared by every reading of one column; its header is stored trimmed and
     * lowercased, so a null header matches no special kind.
     */
    private static final class ComparadorAnalitico implements Comparator<Object> {
        private final String encabezado;
        private final Collator collator;

        private ComparadorAnalitico(String encabezado) {
            this.encabezado = normalizar(encabezado);
            // PRIMARY strength ignores accents and case, so "Ángel" and "angel" compare equal.
            this.collator = Collator.getInstance(new Locale("es", "AR"));
            this.collator.setStrength(Collator.PRIMARY);
        }

        @Override
        public int compare(Object a, Object b) {
            if (a == b) return 0;
            // Nulls go after any value in ascending order. The sorter inverts results for
            // descending order, which puts them first there.
            if (a == null) return 1;
            if (b == null) return -1;

            // A Number compared with a String falls through to the text rules below.
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }

            String sa = String.valueOf(a).trim();
            String sb = String.valueOf(b).trim();
            boolean vacioA = esVacio(sa);
            boolean vacioB = esVacio(sb);
            // Placeholder values count as empty and sort like null.
            if (vacioA || vacioB) {
                if (vacioA && vacioB) return 0;
                return vacioA ? 1 : -1;
            }

            // If only one side parses, the comparison falls through to the later readings and
            // finally to collation.
            if (esFecha(encabezado)) {
                LocalDateTime da = parsearFecha(sa);
                LocalDateTime db = parsearFecha(sb);
                if (da != null && db != null) return da.compareTo(db);
            }

            if (encabezado.contains("distancia") || encabezado.startsWith("dist.") || encabezado.startsWith("dist ")) {
                Double da = parsearDistanciaMetros(sa);
                Double db = parsearDistanciaMetros(sb);
                if (da != null && db != null) return Double.compare(da, db);
            }

            if (esDuracion(encabezado)) {
                Double da = parsearDuracionSegundos(sa);
                Double db = parsearDuracionSegundos(sb);
                if (da != null && db != null) return Double.compare(da, db);
            }

            if (esPorcentaje(encabezado)) {
                Double pa = parsearPorcentaje(sa);
                Double pb = parsearPorcentaje(sb);
                if (pa != null && pb != null) return Double.compare(pa, pb);
            }

            // `BigDecimal.compareTo` ignores scale, so "1,5" and "1.50" compare equal.
            BigDecimal na = parsearNumero(sa);
            BigDecimal nb = parsearNumero(sb);
            if (na != null && nb != null) return na.compareTo(nb);

            return collator.compare(sa, sb);
        }
    }

    private static boolean esFecha(String h) {
        return h.contains("fecha") || h.startsWith("primera") || h.startsWith("ultima") || h.startsWith("última")
                || h.startsWith("inicio") || h.startsWith("fin") || h.contains("momento");
    }

    private static boolean esDuracion(String h) {
        return h.contains("duracion") || h.contains("duración") || h.contains("diferencia")
                || h.contains("intervalo") || h.contains("ventana media");
    }

    private static boolean esPorcentaje(String h) {
        return h.equals("%") || h.contains("%") || h.contains("porcentaje");
    }

    /**
     * Example: "05/03/2024" fails both timed patterns, matches the date-only one and gives
     * 2024-03-05T00:00. ISO text such as "2024-03-05T14:30" is tried last.
     */
    private static LocalDateTime parsearFecha(String s) {
        for (DateTimeFormatter formato : FORMATOS_FECHA) {
            try {
                if (formato == FORMATOS_FECHA.get(2)) {
                    LocalDate fecha = LocalDate.parse(s, formato);
                    return fecha.atStartOfDay();
                }
                return LocalDateTime.parse(s, formato);
            } catch (DateTimeParseException ignorado) {
                // Intenta el siguiente formato.
            }
        }
        return null;
    }

    private static Double parsearDistanciaMetros(String s) {
        Matcher m = DISTANCIA.matcher(s);
        if (!m.matches()) return null;
        double valor = Double.parseDouble(m.group(1).replace(',', '.'));
        return "km".equalsIgnoreCase(m.group(2)) ? valor * 1000.0 : valor;
    }

    private static Double parsearDuracionSegundos(String s) {
        Matcher reloj = DURACION_RELOJ.matcher(s);
        if (reloj.matches()) {
            double a = Double.parseDouble(reloj.group(1));
            double b = Double.parseDouble(reloj.group(2));
            String tercero = reloj.group(3);
            if (tercero != null) {
                return a * 3600.0 + b * 60.0 + Double.parseDouble(tercero);
            }
            return a * 60.0 + b;
        }

        // Numbers are summed per unit, and text between tokens is ignored; returns null when no
        // token is found.
        Matcher m = DURACION_TOKEN.matcher(s);
        double total = 0.0;
        boolean encontrado = false;
        while (m.find()) {
            encontrado = true;
            double valor = Double.parseDouble(m.group(1).replace(',', '.'));
            String unidad = m.group(2).toLowerCase(Locale.ROOT);
            // Units starting with "h" are hours, with "m" minutes, and the remaining units ("s",
            // "seg", "segundos") seconds.
            if (unidad.startsWith("h")) {
                total += valor * 3600.0;
            } else if (unidad.startsWith("m")) {
                total += valor * 60.0;
            } else {
                total += valor;
            }
        }
        return encontrado ? total : null;
    }

    private static Double parsearPorcentaje(String s) {
        // Every percent sign is removed and a decimal comma becomes a point, so "12,5 %" gives
        // 12.5.
        String limpio = s.replace("%", "").trim().replace(',', '.');
        try {
            return Double.parseDouble(limpio);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static BigDecimal parsearNumero(String s) {
        // The regex runs first, so thousands separators or exponent forms are rejected before
        // `BigDecimal` sees them.
        if (!NUMERO.matcher(s).matches()) return null;
        try {
            return new BigDecimal(s.trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static boolean esVacio(String s) {
        // Dashes and "not available" phrases are treated as empty so they sort with blank cells.
        String n = normalizar(s);
        return n.isEmpty()
                || n.equals("—") || n.equals("-")
                || n.equals("sin coordenadas")
                || n.equals("no determinable")
                || n.equals("no disponible");
    }

    private static String normalizar(String s) {
        // `Locale.ROOT` lowercasing avoids locale-specific case rules such as the Turkish dotless
        // i.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
