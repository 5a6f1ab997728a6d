/*
 * Reads a Claro coordinates XLSX report in two streaming passes and hands each usable row to the
 * caller as a RegistroOtraFuente. The first pass keeps only sheets whose normalized name starts
 * with SALIENTES or ENTRANTES, samples their leading rows to find the header row, the column map
 * and the declared coordinate and period labels, and stores these in a PlanHoja. The second pass
 * re-reads each planned sheet row by row and converts rows below the header. A single
 * ResultadoLectura and a RangoTemporal accumulate counts and the real timestamp range across all
 * sheets. Cancellation is checked before every sheet and row, and progress is published as rows
 * are read.
 */
package Mibelio;

import Modelo.RegistroOtraFuente;

import java.io.File;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Importador streaming para reportes Claro de coordenadas con hojas Salientes y Entrantes.
 */
public final class ImportadorClaroCoordenadasXlsxOtrasFuentes {

    /**
     * Callback that gets each converted record, in sheet order and then row order; it may throw
     * checked exceptions.
     */
    @FunctionalInterface
    public interface ReceptorRegistro {
        void recibir(RegistroOtraFuente registro) throws Exception;
    }

    /**
     * Progress callback; during reading the percentage stays at or below 99, and only the final
     * call reports 100.
     */
    @FunctionalInterface
    public interface EscuchadorProgreso {
        void actualizar(int porcentaje, long registros, String detalle);
    }

    /**
     * Summary filled only by procesar; the date fields stay empty when no timestamp could be
     * parsed.
     */
    public static final class ResultadoLectura {
        private long cantidadRegistros;
        private String fechaRegistroMin = "";
        private String fechaRegistroMax = "";
        private String fechaDesdeSolicitada = "";
        private String fechaHastaSolicitada = "";
        private String valorConsultado = "";
        private String observaciones = "";
        private int hojasProcesadas;
        private int filasOmitidas;

        public long getCantidadRegistros() { return cantidadRegistros; }
        public String getFechaRegistroMin() { return fechaRegistroMin; }
        public String getFechaRegistroMax() { return fechaRegistroMax; }
        public String getFechaDesdeSolicitada() { return fechaDesdeSolicitada; }
        public String getFechaHastaSolicitada() { return fechaHastaSolicitada; }
        public String getValorConsultado() { return valorConsultado; }
        public String getObservaciones() { return observaciones; }
        public int getHojasProcesadas() { return hojasProcesadas; }
        public int getFilasOmitidas() { return filasOmitidas; }
    }

    /**
     * Matched against normalized text (uppercased, accents stripped, whitespace collapsed), so
     * case and accents do not matter; group 1 is the start time, group 2 the end time and group 3
     * the day/month/year text, and the trailing H after each time is optional.
     */
    private static final Pattern PATRON_PERIODO = Pattern.compile(
            "DESDE\\s+LAS\\s+(\\d{1,2}:\\d{2})(?:\\s*H)?\\s+A\\s+LAS\\s+(\\d{1,2}:\\d{2})(?:\\s*H)?\\s+DEL\\s+(\\d{1,2}/\\d{1,2}/\\d{4})",
            Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter FECHA_DMY = DateTimeFormatter.ofPattern("d/M/uuuu");
    private static final DateTimeFormatter FORMATO_SALIDA = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss");
    /**
     * Last-resort parser: the date part is required, while the time and its seconds are optional
     * sections, so a date-only value still parses.
     */
    private static final DateTimeFormatter FECHA_HORA_FLEXIBLE = new DateTimeFormatterBuilder()
            .appendPattern("d/M/uuuu")
            .optionalStart()
            .appendLiteral(' ')
            .appendPattern("H:mm")
            .optionalStart()
            .appendLiteral(':')
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .optionalEnd()
            .optionalEnd()
            .toFormatter();

    public ResultadoLectura procesar(File archivo,
                                     ReceptorRegistro receptor,
                                     ControlCancelacionImportacionUniversal control,
                                     EscuchadorProgreso progreso) throws Exception {
        // Fails before any reading when the path is not an existing regular file or no receptor is
        // given.
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo XLSX no es válido.");
        }
        if (receptor == null) {
            throw new IllegalArgumentException("El receptor de registros es obligatorio.");
        }

        // First pass: each sheet summary is inspected to build the list of plans and the requested
        // period.
        List<LectorXLSXStreamingLigero.ResumenHoja> todas = LectorXLSXStreamingLigero.inspeccionarHojas(archivo);
        List<PlanHoja> planes = new ArrayList<>();
        // Insertion-ordered set, so a coordinate declared on several sheets appears once, in
        // first-seen order, in the " | "-joined valorConsultado.
        Set<String> coordenadas = new LinkedHashSet<>();
        RangoTemporal solicitado = new RangoTemporal();
        long filasEstimadas = 0L;

        for (LectorXLSXStreamingLigero.ResumenHoja resumen : todas) {
            verificarCancelacion(control);
            TipoHoja tipo = tipoHoja(resumen.getNombre());
            if (tipo == TipoHoja.IGNORAR) {
                continue;
            }
            // A sheet whose sample holds no valid header gives null and is skipped without error.
            PlanHoja plan = inspeccionarPlan(archivo, resumen, tipo, control);
            if (plan == null) {
                continue;
            }
            planes.add(plan);
            if (!plan.coordenada.isEmpty()) {
                coordenadas.add(plan.coordenada);
            }
            solicitado.incorporar(plan.desdeSolicitado);
            solicitado.incorporar(plan.hastaSolicitado);
            // Estimated data rows are the rows below the header; for example, last row 1005 with
            // the header on row 5 gives 1000, and max keeps a header beyond the last row from
            // subtracting.
            filasEstimadas += Math.max(0, resumen.getUltimaFilaExcel() - plan.filaEncabezado);
        }

        // Without at least one usable sheet there is nothing to read, so the import fails.
        if (planes.isEmpty()) {
            throw new IllegalArgumentException("No se encontraron hojas Salientes/Entrantes con encabezados compatibles con el perfil COORDENADAS/CELDAS.");
        }

        ResultadoLectura salida = new ResultadoLectura();
        salida.valorConsultado = String.join(" | ", coordenadas);
        salida.fechaDesdeSolicitada = solicitado.minTexto();
        salida.fechaHastaSolicitada = solicitado.maxTexto();
        RangoTemporal real = new RangoTemporal();
        // At least 1, so porcentaje never divides by zero when every sheet looks empty.
        long totalEstimado = Math.max(1L, filasEstimadas);
        // One-element arrays act as mutable counters the row lambda can update. orden is shared
        // across sheets and advances even for omitted rows, so record order numbers can have gaps.
        long[] procesadasGlobal = new long[] { 0L };
        long[] orden = new long[] { 0L };

        for (PlanHoja plan : planes) {
            verificarCancelacion(control);
            long[] procesadasHoja = new long[] { 0L };
            publicar(progreso, porcentaje(procesadasGlobal[0], totalEstimado), salida.cantidadRegistros,
                    "Leyendo " + plan.nombreHoja + " de forma progresiva.");

            LectorXLSXStreamingLigero.recorrer(archivo, plan.nombreHoja, fila -> {
                verificarCancelacion(control);
                int numeroFila = fila.getNumeroFilaExcel();
                // The header and the rows above it are skipped and do not count toward progress.
                if (numeroFila <= plan.filaEncabezado) {
                    return;
                }
                procesadasHoja[0]++;
                procesadasGlobal[0]++;
                RegistroOtraFuente registro = convertirFila(fila, plan, ++orden[0]);
                if (registro == null) {
                    salida.filasOmitidas++;
                } else {
                    receptor.recibir(registro);
                    salida.cantidadRegistros++;
                    // The record's timestamp was written with FORMATO_SALIDA, so it parses back on
                    // the first format and widens the real range.
                    LocalDateTime fh = intentarParsearFechaHora(registro.getFechaHora());
                    real.incorporar(fh);
                }
                // Progress is throttled to the first row and every 2000th row, counted across all
                // sheets.
                if (procesadasGlobal[0] == 1L || procesadasGlobal[0] % 2000L == 0L) {
                    publicar(progreso, porcentaje(procesadasGlobal[0], totalEstimado), salida.cantidadRegistros,
                            "Procesando " + plan.nombreHoja + " · fila " + numeroFila + ".");
                }
            }, () -> control != null && control.isCancelacionSolicitada(), null);
            salida.hojasProcesadas++;
        }

        // The real range comes only from emitted records, so it stays empty when every row was
        // omitted.
        salida.fechaRegistroMin = real.minTexto();
        salida.fechaRegistroMax = real.maxTexto();
        salida.observaciones = "Perfil automático COORDENADAS/CELDAS. Hojas procesadas=" + salida.hojasProcesadas
                + "; filas omitidas=" + salida.filasOmitidas + "; coordenadas declaradas=" + coordenadas.size() + '.';
        publicar(progreso, 100, salida.cantidadRegistros, "Lectura XLSX finalizada.");
        return salida;
    }

    private PlanHoja inspeccionarPlan(File archivo,
                                      LectorXLSXStreamingLigero.ResumenHoja resumen,
                                      TipoHoja tipo,
                                      ControlCancelacionImportacionUniversal control) throws Exception {
        // Reads only a leading sample of the sheet, and cancellation is polled while reading; the
        // header has to appear within this sample or the sheet is dropped.
        List<LectorXLSXStreamingLigero.FilaXLSX> muestra = LectorXLSXStreamingLigero.leerRango(
                archivo,
                resumen.getNombre(),
                1,
                40,
                64,
                () -> control != null && control.isCancelacionSolicitada());
        String coordenada = "";
        String periodo = "";
        int filaHeader = -1;
        Map<String, Integer> columnas = null;
        for (LectorXLSXStreamingLigero.FilaXLSX fila : muestra) {
            verificarCancelacion(control);
            for (int c = 0; c < fila.getCantidadColumnas(); c++) {
                String actual = limpiar(fila.getValor(c));
                String n = normalizar(actual);
                // A COORDENADAS or PERIODO label takes its value from the cell to its right; a
                // later label overwrites an earlier one, and labels below the header row are never
                // read because the loop stops there.
                if ("COORDENADAS".equals(n) && c + 1 < fila.getCantidadColumnas()) {
                    coordenada = limpiar(fila.getValor(c + 1));
                }
                if ("PERIODO".equals(n) && c + 1 < fila.getCantidadColumnas()) {
                    periodo = limpiar(fila.getValor(c + 1));
                }
            }
            // Every sampled row is tried as a header candidate, and the first one that passes
            // wins.
            Map<String, Integer> candidato = construirColumnas(fila);
            if (esHeaderValido(candidato, tipo)) {
                filaHeader = fila.getNumeroFilaExcel();
                columnas = candidato;
                break;
            }
        }
        if (filaHeader < 0 || columnas == null) {
            return null;
        }
        PlanHoja plan = new PlanHoja();
        plan.nombreHoja = resumen.getNombre();
        plan.tipo = tipo;
        plan.filaEncabezado = filaHeader;
        plan.columnas = columnas;
        plan.coordenada = coordenada;
        plan.periodo = periodo;
        // An empty or unparseable period leaves both bounds null, which RangoTemporal.incorporar
        // later ignores.
        RangoTemporal r = parsearPeriodo(periodo);
        plan.desdeSolicitado = r.min;
        plan.hastaSolicitado = r.max;
        return plan;
    }

    /**
     * Returns null for blank rows and for rows lacking a parseable date or a cell id; procesar
     * counts these as omitted.
     */
    private RegistroOtraFuente convertirFila(LectorXLSXStreamingLigero.FilaXLSX fila,
                                             PlanHoja plan,
                                             long orden) {
        String fechaRaw = valor(fila, plan.columnas, "FECHA Y HORA");
        String celda = primero(valor(fila, plan.columnas, "ID CELDA"), valor(fila, plan.columnas, "ID. CELDA"));
        // Both key fields blank means an empty row, checked before any date parsing is attempted.
        if (limpiar(fechaRaw).isEmpty() && limpiar(celda).isEmpty()) {
            return null;
        }
        LocalDateTime fecha = intentarParsearFechaHora(fechaRaw);
        if (fecha == null || limpiar(celda).isEmpty()) {
            return null;
        }
        String llamante;
        String llamado;
        String tipoTrafico;
        String direccionEvento;
        // The two branches read the caller and called numbers from the same columns; only outgoing
        // sheets read DESTINO to derive the traffic type, and incoming rows are always LLAMADA.
        if (plan.tipo == TipoHoja.SALIENTES) {
            llamante = valor(fila, plan.columnas, "NRO. LLAMANTE", "NRO LLAMANTE");
            llamado = valor(fila, plan.columnas, "NRO. LLAMADO", "NRO LLAMADO");
            String destinoTipo = valor(fila, plan.columnas, "DESTINO");
            tipoTrafico = normalizarTipo(destinoTipo);
            direccionEvento = "SALIENTE";
        } else {
            llamado = valor(fila, plan.columnas, "NRO. LLAMADO", "NRO LLAMADO");
            llamante = valor(fila, plan.columnas, "NRO. LLAMANTE", "NRO LLAMANTE");
            tipoTrafico = "LLAMADA";
            direccionEvento = "ENTRANTE";
        }
        String origen = limpiar(llamante);
        String destino = limpiar(llamado);
        // Outgoing data sessions have no called party, so the normalized destination is replaced
        // with a fixed label, while numeroB keeps the raw called value.
        if (plan.tipo == TipoHoja.SALIENTES && "GPRS".equals(tipoTrafico)) {
            destino = "Conexión Móvil";
        }
        RegistroOtraFuente r = new RegistroOtraFuente();
        r.setOrden(orden);
        r.setFechaHora(formatearFechaHora(fecha));
        r.setNumeroA(limpiar(llamante));
        r.setDireccionEvento(direccionEvento);
        r.setNumeroB(limpiar(llamado));
        r.setOrigenNormalizado(origen);
        r.setDestinoNormalizado(destino);
        // Each lookup tries its aliases in order and keeps the first non-blank cell, so an empty
        // DURACION (SEG) column falls back to DURACION.
        r.setDuracionVolumen(valor(fila, plan.columnas, "DURACION (SEG)", "DURACIÓN (SEG)", "DURACION", "DURACIÓN"));
        r.setTipoTrafico(tipoTrafico);
        r.setCelda(celda);
        r.setDireccionCelda(valor(fila, plan.columnas, "DIR CELDA", "DIR. CELDA", "DIRECCION CELDA", "DIRECCIÓN CELDA"));
        r.setLatitud(decimal(valor(fila, plan.columnas, "LATITUD", "LAT")));
        r.setLongitud(decimal(valor(fila, plan.columnas, "LONGITUD", "LONG", "LON")));
        r.setRadioCobertura(decimal(valor(fila, plan.columnas, "RADIO COBERTURA (KM)", "RADIO DE COBERTURA (KM)", "RADIO COBERTURA")));
        r.setAzimut(decimal(valor(fila, plan.columnas, "AZIMUTH", "AZIMUT")));
        r.setAperturaHorizontal(decimal(valor(fila, plan.columnas, "ANGULO DE APERTURA", "ÁNGULO DE APERTURA", "APERTURA")));
        r.setFilaOrigen(fila.getNumeroFilaExcel());
        String descripcion = valor(fila, plan.columnas, "DESCRIPC. CELDA", "DESCRIPC CELDA", "DESCRIPCION CELDA", "DESCRIPCIÓN CELDA");
        // datosExtra is a "key=value; key=value" string; blank values are left out, and semicolons
        // inside values become commas so the separator stays unambiguous.
        StringBuilder extra = new StringBuilder();
        anexar(extra, "hoja", plan.nombreHoja);
        anexar(extra, "coordenada_consultada", plan.coordenada);
        anexar(extra, "descripcion_celda", descripcion);
        if (!plan.periodo.isEmpty()) {
            anexar(extra, "periodo_solicitado", plan.periodo);
        }
        r.setDatosExtra(extra.toString());
        return r;
    }

    /**
     * Maps each normalized header text to the leftmost column holding it; blank cells are skipped
     * and duplicate headers keep their first index.
     */
    private static Map<String, Integer> construirColumnas(LectorXLSXStreamingLigero.FilaXLSX fila) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < fila.getCantidadColumnas(); i++) {
            String n = normalizar(fila.getValor(i));
            if (!n.isEmpty() && !out.containsKey(n)) {
                out.put(n, i);
            }
        }
        return out;
    }

    /**
     * A header needs date-time, cell id, caller and called columns, and outgoing sheets also need
     * DESTINO.
     */
    private static boolean esHeaderValido(Map<String, Integer> cols, TipoHoja tipo) {
        if (cols == null || cols.isEmpty()) {
            return false;
        }
        boolean fecha = tiene(cols, "FECHA Y HORA");
        boolean celda = tiene(cols, "ID CELDA") || tiene(cols, "ID. CELDA");
        boolean llamante = tiene(cols, "NRO LLAMANTE") || tiene(cols, "NRO. LLAMANTE");
        boolean llamado = tiene(cols, "NRO LLAMADO") || tiene(cols, "NRO. LLAMADO");
        if (!fecha || !celda || !llamante || !llamado) {
            return false;
        }
        if (tipo == TipoHoja.SALIENTES && !tiene(cols, "DESTINO")) {
            return false;
        }
        return true;
    }

    /**
     * The key is normalized the same way as the headers, so accented and unaccented aliases match
     * the same column.
     */
    private static boolean tiene(Map<String, Integer> cols, String k) {
        return cols.containsKey(normalizar(k));
    }

    /**
     * Moves to the next alias when the column is missing or the cell is blank, and returns an
     * empty string when no alias yields a value.
     */
    private static String valor(LectorXLSXStreamingLigero.FilaXLSX fila, Map<String, Integer> cols, String... nombres) {
        for (String nombre : nombres) {
            Integer c = cols.get(normalizar(nombre));
            if (c != null) {
                String v = limpiar(fila.getValor(c));
                if (!v.isEmpty()) {
                    return v;
                }
            }
        }
        return "";
    }

    /**
     * Prefix test on the normalized name, so a sheet named "salientes 2" is treated as SALIENTES.
     */
    private static TipoHoja tipoHoja(String nombre) {
        String n = normalizar(nombre);
        if (n.startsWith("SALIENTES")) {
            return TipoHoja.SALIENTES;
        }
        if (n.startsWith("ENTRANTES")) {
            return TipoHoja.ENTRANTES;
        }
        return TipoHoja.IGNORAR;
    }

    /**
     * The order of checks decides overlaps: a value holding both DATOS and SMS becomes GPRS.
     * Unmatched text is returned trimmed, and blank text becomes OTRO.
     */
    private static String normalizarTipo(String raw) {
        String n = normalizar(raw);
        if (n.contains("CONEXION MOVIL") || n.contains("GPRS") || n.contains("DATOS") || n.contains("INTERNET") || n.contains("M2M")) {
            return "GPRS";
        }
        if (n.contains("SMS") || n.contains("MENSAJ")) {
            return "SMS";
        }
        if (n.contains("LLAM") || n.contains("VOZ")) {
            return "LLAMADA";
        }
        return limpiar(raw).isEmpty() ? "OTRO" : limpiar(raw);
    }

    /**
     * Spaces are removed and a comma becomes a decimal point, so "-34,6037" becomes "-34.6037".
     * Anything else that still fails the pattern, such as "1.234,5" turning into "1.234.5", is
     * returned trimmed but otherwise unchanged.
     */
    private static String decimal(String raw) {
        String v = limpiar(raw);
        if (v.isEmpty()) {
            return "";
        }
        String candidato = v.replace(" ", "").replace(',', '.');
        if (candidato.matches("[-+]?\\d+(?:\\.\\d+)?")) {
            return candidato;
        }
        return v;
    }

    /**
     * Both times fall on the same date, and incorporar orders them, so an end time earlier than
     * the start time simply swaps min and max.
     */
    private static RangoTemporal parsearPeriodo(String texto) {
        RangoTemporal r = new RangoTemporal();
        String limpio = limpiar(texto);
        if (limpio.isEmpty()) {
            return r;
        }
        // find() lets the period phrase sit inside longer text.
        Matcher m = PATRON_PERIODO.matcher(normalizar(limpio));
        if (!m.find()) {
            return r;
        }
        // Values that match the pattern but are not valid, such as hour 25, fail here and leave
        // the range empty.
        try {
            LocalDate fecha = LocalDate.parse(m.group(3), FECHA_DMY);
            LocalTime desde = LocalTime.parse(m.group(1), DateTimeFormatter.ofPattern("H:mm"));
            LocalTime hasta = LocalTime.parse(m.group(2), DateTimeFormatter.ofPattern("H:mm"));
            r.incorporar(LocalDateTime.of(fecha, desde));
            r.incorporar(LocalDateTime.of(fecha, hasta));
        } catch (Exception ignored) {
            // periodo no interpretable: se devuelve el rango vacío
        }
        return r;
    }

    /**
     * Returns null for blank or unparseable text. A T separator becomes a space, so an ISO-style
     * value matches the year-first patterns; formats are tried in order and the first success
     * wins.
     */
    private static LocalDateTime intentarParsearFechaHora(String valor) {
        String texto = limpiar(valor);
        if (texto.isEmpty()) {
            return null;
        }
        String normal = texto.replace('T', ' ').replaceAll("\\s+", " ").trim();
        DateTimeFormatter[] formatos = new DateTimeFormatter[] {
                FORMATO_SALIDA,
                DateTimeFormatter.ofPattern("d/M/uuuu H:mm:ss"),
                DateTimeFormatter.ofPattern("d/M/uuuu H:mm"),
                DateTimeFormatter.ofPattern("d-M-uuuu H:mm:ss"),
                DateTimeFormatter.ofPattern("d-M-uuuu H:mm"),
                DateTimeFormatter.ofPattern("uuuu-M-d H:mm:ss"),
                DateTimeFormatter.ofPattern("uuuu-M-d H:mm")
        };
        for (DateTimeFormatter formato : formatos) {
            try {
                return LocalDateTime.parse(normal, formato);
            } catch (DateTimeParseException ignored) {
                // siguiente
            }
        }
        // Reached mainly by date-only values, which get midnight.
        try {
            TemporalAccessor ta = FECHA_HORA_FLEXIBLE.parse(normal);
            LocalDate fecha = LocalDate.from(ta);
            // Optional time fields may be absent from the parse result, so each one is checked
            // before being read and defaults to 0.
            int hora = ta.isSupported(ChronoField.HOUR_OF_DAY) ? ta.get(ChronoField.HOUR_OF_DAY) : 0;
            int minuto = ta.isSupported(ChronoField.MINUTE_OF_HOUR) ? ta.get(ChronoField.MINUTE_OF_HOUR) : 0;
            int segundo = ta.isSupported(ChronoField.SECOND_OF_MINUTE) ? ta.get(ChronoField.SECOND_OF_MINUTE) : 0;
            return LocalDateTime.of(fecha, LocalTime.of(hora, minuto, segundo));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String formatearFechaHora(LocalDateTime valor) {
        return valor == null ? "" : FORMATO_SALIDA.format(valor);
    }

    /**
     * Skips blank values and adds the "; " separator only between entries.
     */
    private static void anexar(StringBuilder sb, String clave, String valor) {
        String v = limpiar(valor);
        if (v.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append("; ");
        }
        sb.append(clave).append('=').append(v.replace(';', ','));
    }

    /**
     * Returns the first non-blank value, trimmed; the caller uses it to accept either spelling of
     * the cell id column.
     */
    private static String primero(String... valores) {
        for (String v : valores) {
            String limpio = limpiar(v);
            if (!limpio.isEmpty()) {
                return limpio;
            }
        }
        return "";
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Uppercases with the root locale, strips combining marks after NFD decomposition and
     * collapses whitespace; for example, "Descripción  celda" becomes "DESCRIPCION CELDA".
     */
    private static String normalizar(String valor) {
        String s = limpiar(valor).toUpperCase(Locale.ROOT);
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return s.replaceAll("\\s+", " ").trim();
    }

    /**
     * Turns a pending cancellation into a CancellationException carrying the control's reason,
     * which unwinds the whole import.
     */
    private static void verificarCancelacion(ControlCancelacionImportacionUniversal control) {
        if (control != null && control.isCancelacionSolicitada()) {
            throw new CancellationException(control.getMotivo());
        }
    }

    /**
     * Capped at 99 so only the final call reports completion; for example, 1500 of 2000 gives 75,
     * and a low row estimate that gets exceeded stays at 99.
     */
    private static int porcentaje(long procesadas, long total) {
        if (total <= 0L) {
            return 0;
        }
        return Math.max(0, Math.min(99, (int) ((procesadas * 100L) / total)));
    }

    /**
     * Clamps the values and replaces a null detail with an empty string before calling the
     * listener, if there is one.
     */
    private static void publicar(EscuchadorProgreso e, int porcentaje, long registros, String detalle) {
        if (e != null) {
            e.actualizar(Math.max(0, Math.min(100, porcentaje)), Math.max(0L, registros), detalle == null ? "" : detalle);
        }
    }

    private enum TipoHoja { SALIENTES, ENTRANTES, IGNORAR }

    /**
     * Per-sheet result of the first pass, only read during the second pass.
     */
    private static final class PlanHoja {
        String nombreHoja = "";
        TipoHoja tipo = TipoHoja.IGNORAR;
        int filaEncabezado;
        Map<String, Integer> columnas = new LinkedHashMap<>();
        String coordenada = "";
        String periodo = "";
        LocalDateTime desdeSolicitado;
        LocalDateTime hastaSolicitado;
    }

    /**
     * Running min and max that ignore nulls; both stay null until the first value, and the text
     * getters then return an empty string.
     */
    private static final class RangoTemporal {
        LocalDateTime min;
        LocalDateTime max;
        void incorporar(LocalDateTime v) {
            if (v == null) {
                return;
            }
            if (min == null || v.isBefore(min)) {
                min = v;
            }
            if (max == null || v.isAfter(max)) {
                max = v;
            }
        }
        String minTexto() {
            return min == null ? "" : formatearFechaHora(min);
        }
        String maxTexto() {
            return max == null ? "" : formatearFechaHora(max);
        }
    }
}
