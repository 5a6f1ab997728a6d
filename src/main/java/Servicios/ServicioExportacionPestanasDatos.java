/*
 * Exports selected event tabs from the local SQLite store into XLSX, XLS, CSV or TXT files.
 * calcularPlan counts each tab through contar to choose the output extension and the number of
 * parts. exportar uses that plan to pick a writer, which streams each tab's events through
 * recorrer into a consumer lambda. Every writer fills a ".part" file beside the destination, which
 * is moved into place only after a final cancellation check and is deleted on cancellation or
 * error. Progress and cancellation are checked on every event through the optional observer and
 * BooleanSupplier, and counters shared with lambdas are held in one-element arrays.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.EventoCeldaPaginadoDAO;

import Modelo.EventoCelda;
import Modelo.FormatoExportacionMasiva;
import Modelo.ResultadoExportacionPestanasDatos;
import Modelo.SolicitudExportacionUnificada;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Motor único para exportar pestañas provenientes de datos ya almacenados en SQLite.
 *
 * <p>Cada pestaña se recorre directamente desde la base de datos local.</p>
 *
 * <p>Formatos: XLSX (un archivo con hojas sucesivas según el límite de filas de Excel),
 * XLS (archivo único o ZIP cuando divide), CSV y TXT (archivo único o ZIP cuando hay varias pestañas).</p>
 */
public final class ServicioExportacionPestanasDatos {

    /** Límite de filas por hoja de XLSX en Excel 2007+ (65536 * 16). */
    public static final int MAX_FILAS_XLSX = 1_048_576;

    /** Límite clásico de Excel 97-2003. */
    public static final int MAX_FILAS_XLS = 65_536;

    /**
     * Number of rows SXSSFWorkbook keeps in memory; older rows are flushed to temporary files on
     * disk, so XLSX memory use stays bounded however large a tab is.
     */
    private static final int VENTANA_XLSX = 200;
    /**
     * Progress is reported at the first record, at the last one, and every this many records in
     * between; see notificar.
     */
    private static final int FRECUENCIA_PROGRESO = 2_000;

    /**
     * Callback that receives the cumulative record count, the planned total, a stage label and the
     * current tab name, called synchronously from inside exportar.
     */
    public interface ObservadorProgreso {
        void actualizar(long procesados, long total, String etapa, String detalle);
    }

    /**
     * Immutable result of calcularPlan: the total number of records, the expected number of output
     * parts, the extension the destination will get and a description for the user.
     */
    public static final class Plan {
        private final long totalRegistros;
        private final int partesEstimadas;
        private final String extension;
        private final String descripcion;

        /**
         * A negative total is clamped to zero and the part count to at least one, so a plan never
         * reports zero parts.
         */
        private Plan(long totalRegistros, int partesEstimadas, String extension, String descripcion) {
            this.totalRegistros = Math.max(0L, totalRegistros);
            this.partesEstimadas = Math.max(1, partesEstimadas);
            this.extension = extension;
            this.descripcion = descripcion;
        }

        public long getTotalRegistros() { return totalRegistros; }
        public int getPartesEstimadas() { return partesEstimadas; }
        public String getExtension() { return extension; }
        public String getDescripcion() { return descripcion; }
    }

    /**
     * Event callback that, unlike java.util.function.Consumer, may throw checked exceptions from
     * POI or file I/O while a tab is being walked.
     */
    @FunctionalInterface
    private interface ConsumidorEvento {
        void aceptar(EventoCelda evento) throws Exception;
    }

    /**
     * Unchecked so it can be thrown from inside the consumer lambdas without being declared;
     * exportar catches it separately from other failures and reports a cancellation instead of an
     * error.
     */
    private static final class Cancelada extends RuntimeException {
        private Cancelada() { super("Exportación cancelada por el operador."); }
    }

    /**
     * Counts every tab against the database before anything is written. With headers, one row per
     * sheet is reserved, so an XLS tab of 70,000 events needs techo(70000, 65535) = 2 parts. XLS
     * counts at least one part per tab, so two small tabs already give 2 parts and a ZIP. Any
     * other format throws IllegalArgumentException.
     */
    public Plan calcularPlan(FormatoExportacionMasiva formato,
                             List<SolicitudExportacionUnificada.Pestana> pestanas,
                             boolean incluirEncabezados) {
        List<SolicitudExportacionUnificada.Pestana> lista = limpiarPestanas(pestanas);
        long total = 0L;
        int partes = 0;
        int maxXlsx = incluirEncabezados ? MAX_FILAS_XLSX - 1 : MAX_FILAS_XLSX;
        int maxXls = incluirEncabezados ? MAX_FILAS_XLS - 1 : MAX_FILAS_XLS;

        for (SolicitudExportacionUnificada.Pestana pestana : lista) {
            long cantidad = contar(pestana);
            total += cantidad;
            if (formato == FormatoExportacionMasiva.XLS) {
                partes += Math.max(1, techo(cantidad, maxXls));
            }
        }

        // XLSX always produces one file; the sheet count only feeds the description. For example,
        // 2,000,000 events with headers give techo(2000000, 1048575) = 2 sheets. contar is called
        // again here, so each tab is counted twice.
        if (formato == FormatoExportacionMasiva.XLSX) {
            int hojasFisicas = 0;
            for (SolicitudExportacionUnificada.Pestana pestana : lista) {
                hojasFisicas += Math.max(1, techo(contar(pestana), maxXlsx));
            }
            return new Plan(total, 1, "xlsx", "Se generará un único XLSX con "
                    + hojasFisicas + " hoja(s), con división automática según el límite de Excel.");
        }

        if (formato == FormatoExportacionMasiva.XLS) {
            boolean zip = partes > 1;
            return new Plan(total, Math.max(1, partes), zip ? "zip" : "xls",
                    zip ? "El formato XLS requiere " + partes + " partes. Se entregarán dentro de un único ZIP."
                            : "Se generará un único XLS compatible con Excel 97-2003.");
        }

        // CSV and TXT write one file per tab, so only a selection of several tabs forces a ZIP.
        if (formato == FormatoExportacionMasiva.CSV || formato == FormatoExportacionMasiva.TXT) {
            boolean zip = lista.size() > 1;
            String base = formato == FormatoExportacionMasiva.CSV ? "csv" : "txt";
            return new Plan(total, Math.max(1, lista.size()), zip ? "zip" : base,
                    zip ? "Se generará un archivo por pestaña dentro de un ZIP."
                            : "Se generará un único archivo " + base.toUpperCase(Locale.ROOT) + ".");
        }

        throw new IllegalArgumentException("Este servicio sólo admite XLSX, XLS, CSV y TXT.");
    }

    /**
     * Never throws: every outcome, including no tabs, zero events, cancellation and errors, is
     * returned in the result with a message. The plan is recomputed here, so the extension and
     * part count reflect the current database counts.
     */
    public ResultadoExportacionPestanasDatos exportar(FormatoExportacionMasiva formato,
                                                      List<SolicitudExportacionUnificada.Pestana> pestanas,
                                                      File destinoSolicitado,
                                                      String[] encabezados,
                                                      boolean incluirEncabezados,
                                                      ObservadorProgreso observador,
                                                      BooleanSupplier cancelacion) {
        ResultadoExportacionPestanasDatos resultado = new ResultadoExportacionPestanasDatos();
        File temporal = null;
        try {
            List<SolicitudExportacionUnificada.Pestana> lista = limpiarPestanas(pestanas);
            if (lista.isEmpty()) {
                resultado.setMensaje("No se seleccionaron pestañas para exportar.");
                return resultado;
            }
            Plan plan = calcularPlan(formato, lista, incluirEncabezados);
            // A zero total stops before any file is created, so the destination is left untouched.
            if (plan.getTotalRegistros() <= 0L) {
                resultado.setMensaje("Las pestañas seleccionadas no contienen eventos.");
                return resultado;
            }

            // The plan's extension is appended when the path does not already end with it, so a
            // requested "datos.xls" becomes "datos.xls.zip" when XLS needs several parts.
            File destino = asegurarExtension(destinoSolicitado, plan.getExtension());
            asegurarCarpeta(destino);
            // Writers target a sibling ".part" file so that an existing destination survives a
            // failed or cancelled run; a leftover file from an earlier run is removed first.
            temporal = new File(destino.getAbsolutePath() + ".part");
            Files.deleteIfExists(temporal.toPath());

            if (formato == FormatoExportacionMasiva.XLSX) {
                exportarXlsx(lista, temporal, encabezados, incluirEncabezados,
                        plan.getTotalRegistros(), resultado, observador, cancelacion);
                resultado.setPartesGeneradas(1);
            } else if (formato == FormatoExportacionMasiva.XLS) {
                exportarXls(lista, temporal, encabezados, incluirEncabezados,
                        plan, resultado, observador, cancelacion);
            } else if (formato == FormatoExportacionMasiva.CSV || formato == FormatoExportacionMasiva.TXT) {
                exportarTexto(lista, temporal, encabezados, incluirEncabezados,
                        formato, plan, resultado, observador, cancelacion);
            } else {
                throw new IllegalArgumentException("Formato no admitido para pestañas de datos.");
            }

            // A cancellation requested after the last event still discards the finished file.
            comprobarCancelacion(cancelacion);
            moverDefinitivo(temporal, destino);
            // Cleared so the catch blocks do not delete the file, which now lives at the
            // destination.
            temporal = null;
            resultado.setArchivo(destino);
            resultado.setExitoso(true);
            resultado.setMensaje("Exportación de pestañas completada correctamente.");
            // A failure to audit is added as an observation and does not turn a finished export
            // into a failure; the record count is clamped to fit the int parameter.
            try {
                new ServicioAuditoria().registrar("EXPORTACION", "EXPORTACION_PESTANAS_HF37",
                        "formato=" + formato.name() + "; pestañas=" + lista.size()
                                + "; fuente=BASE_DATOS_LOCAL; staging_jtable=NO; archivo="
                                + destino.getAbsolutePath(),
                        resultado.getRegistrosExportados() > Integer.MAX_VALUE
                                ? Integer.MAX_VALUE : (int) resultado.getRegistrosExportados());
            } catch (Exception ex) {
                resultado.agregarObservacion("No se pudo registrar la auditoría: " + ex.getMessage());
            }
            return resultado;
        } catch (Cancelada ex) {
            resultado.setCancelado(true);
            resultado.setMensaje("La exportación fue cancelada.");
            // temporal is still null when the failure happened before the plan was applied;
            // eliminar ignores null.
            eliminar(temporal);
            return resultado;
        } catch (Exception ex) {
            resultado.setMensaje("No se pudo completar la exportación de pestañas.");
            resultado.agregarObservacion(ex.getMessage());
            eliminar(temporal);
            return resultado;
        }
    }

    /**
     * Writes all tabs into one streaming workbook. A new sheet starts for each tab, and again when
     * the row index reaches MAX_FILAS_XLSX. Because the header takes one row, each sheet then
     * holds 1,048,575 events, the same figure calcularPlan uses. Continuation sheets are named
     * from the tab name with "_002", "_003" and so on.
     */
    private void exportarXlsx(List<SolicitudExportacionUnificada.Pestana> pestanas,
                              File salida,
                              String[] encabezados,
                              boolean incluirEncabezados,
                              long total,
                              ResultadoExportacionPestanasDatos resultado,
                              ObservadorProgreso observador,
                              BooleanSupplier cancelacion) throws Exception {
        int maxEventos = incluirEncabezados ? MAX_FILAS_XLSX - 1 : MAX_FILAS_XLSX;
        SXSSFWorkbook workbook = new SXSSFWorkbook(VENTANA_XLSX);
        // Compresses SXSSF's temporary row files, trading CPU time for disk space on very large
        // exports.
        workbook.setCompressTempFiles(true);
        Map<String, Integer> nombresUsados = new HashMap<>();
        // One-element arrays let the lambda below update counters that must outlive each call.
        long[] procesados = {0L};
        try {
            for (SolicitudExportacionUnificada.Pestana pestana : pestanas) {
                comprobarCancelacion(cancelacion);
                Sheet[] hoja = {null};
                int[] fila = {0};
                int[] parte = {0};
                recorrer(pestana, evento -> {
                    comprobarCancelacion(cancelacion);
                    // hoja is null on the first event of each tab, so the same branch also creates
                    // the tab's first sheet.
                    if (hoja[0] == null || fila[0] >= MAX_FILAS_XLSX) {
                        parte[0]++;
                        hoja[0] = workbook.createSheet(nombreHojaUnico(workbook,
                                nombresUsados, pestana.getNombre(), parte[0]));
                        fila[0] = 0;
                        if (incluirEncabezados) escribirEncabezados(hoja[0].createRow(fila[0]++), encabezados);
                    }
                    escribirEvento(hoja[0].createRow(fila[0]++), evento);
                    procesados[0]++;
                    resultado.incrementarRegistrosExportados();
                    notificar(observador, procesados[0], total, "Exportando XLSX", pestana.getNombre());
                });
                // Una pestaña sin eventos genera igualmente su hoja.
                if (hoja[0] == null) {
                    hoja[0] = workbook.createSheet(nombreHojaUnico(workbook,
                            nombresUsados, pestana.getNombre(), 1));
                    if (incluirEncabezados) escribirEncabezados(hoja[0].createRow(0), encabezados);
                }
            }
            // The workbook is written only after every tab has been streamed; SXSSF reassembles
            // the flushed rows from its temporary files at this point.
            try (OutputStream out = new FileOutputStream(salida)) {
                workbook.write(out);
            }
        } finally {
            // dispose removes SXSSF's temporary files even if close throws.
            try { workbook.close(); } finally { workbook.dispose(); }
        }
    }

    /**
     * Each tab becomes one or more standalone HSSF workbooks with a single sheet. A workbook rolls
     * over after maxEventos events, and the header does not count toward that limit, so with
     * headers each part holds 65,535 events. Each finished workbook is written to a temporary
     * file, and its entry name is stored at the same index in nombres. A single part under an
     * "xls" plan is copied as is; otherwise all parts go into a ZIP with a manifest.
     */
    private void exportarXls(List<SolicitudExportacionUnificada.Pestana> pestanas,
                             File salida,
                             String[] encabezados,
                             boolean incluirEncabezados,
                             Plan plan,
                             ResultadoExportacionPestanasDatos resultado,
                             ObservadorProgreso observador,
                             BooleanSupplier cancelacion) throws Exception {
        int maxEventos = incluirEncabezados ? MAX_FILAS_XLS - 1 : MAX_FILAS_XLS;
        long total = plan.getTotalRegistros();
        long[] procesados = {0L};
        List<File> partes = new ArrayList<>();
        List<String> nombres = new ArrayList<>();
        Set<String> nombresUsados = new HashSet<>();

        try {
            for (SolicitudExportacionUnificada.Pestana pestana : pestanas) {
                comprobarCancelacion(cancelacion);
                HSSFWorkbook[] libro = {null};
                Sheet[] hoja = {null};
                int[] fila = {0};
                int[] parte = {0};
                long[] escritosParte = {0L};
                ConsumidorEvento cerrarParte = eventoIgnorado -> { };

                recorrer(pestana, evento -> {
                    comprobarCancelacion(cancelacion);
                    // On rollover the full workbook is written out before a new one is opened.
                    // parte still holds the number of the part being closed, so its file is named
                    // "Tab.xls" for part 1 and "Tab_002.xls" for part 2.
                    if (libro[0] == null || escritosParte[0] >= maxEventos) {
                        if (libro[0] != null) {
                            File tmp = File.createTempFile("BELDELOR_HF37_XLS_", ".xls");
                            partes.add(tmp);
                            try (OutputStream out = new FileOutputStream(tmp)) { libro[0].write(out); }
                            libro[0].close();
                            nombres.add(nombreArchivoUnico(nombresUsados,
                                    nombreParteArchivo(pestana, parte[0], "xls")));
                        }
                        parte[0]++;
                        libro[0] = new HSSFWorkbook();
                        hoja[0] = libro[0].createSheet(nombreHojaXls(pestana.getNombre()));
                        fila[0] = 0; escritosParte[0] = 0L;
                        if (incluirEncabezados) escribirEncabezados(hoja[0].createRow(fila[0]++), encabezados);
                    }
                    escribirEvento(hoja[0].createRow(fila[0]++), evento);
                    escritosParte[0]++;
                    procesados[0]++;
                    resultado.incrementarRegistrosExportados();
                    notificar(observador, procesados[0], total, "Exportando XLS", pestana.getNombre());
                });

                // A tab without events still yields one part that contains only the header, as the
                // XLSX writer does.
                if (libro[0] == null) {
                    libro[0] = new HSSFWorkbook();
                    hoja[0] = libro[0].createSheet(nombreHojaXls(pestana.getNombre()));
                    if (incluirEncabezados) escribirEncabezados(hoja[0].createRow(0), encabezados);
                    parte[0] = 1;
                }
                // The last, possibly partial, workbook of each tab is always written here.
                File tmp = File.createTempFile("BELDELOR_HF37_XLS_", ".xls");
                partes.add(tmp);
                try (OutputStream out = new FileOutputStream(tmp)) { libro[0].write(out); }
                libro[0].close();
                nombres.add(nombreArchivoUnico(nombresUsados, nombreParteArchivo(pestana, parte[0], "xls")));
            }

            // Both conditions must hold: when the plan chose ZIP, the destination has a .zip
            // extension and must receive an archive even if only one part exists now.
            if (partes.size() == 1 && "xls".equalsIgnoreCase(plan.getExtension())) {
                java.nio.file.Files.copy(partes.get(0).toPath(), salida.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else {
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(salida))) {
                    for (int i = 0; i < partes.size(); i++) agregarZip(zip, partes.get(i), nombres.get(i));
                    // The manifest records the total exported across all tabs, read after every
                    // part has been written.
                    agregarManifiesto(zip, pestanas, resultado.getRegistrosExportados(), "XLS");
                }
            }
        } finally {
            // Temporary parts are deleted whether the export succeeds, fails or is cancelled.
            for (File parte : partes) eliminar(parte);
        }
        // Reached only on success, since an exception leaves the method after the finally block
        // runs.
        resultado.setPartesGeneradas(partes.size());
    }

    /**
     * CSV uses ';' as separator with quoted fields; TXT uses tabs and replaces tabs and line
     * breaks inside values with spaces. A single tab whose plan extension matches is written
     * directly to the output. Otherwise each tab goes to a temporary file, which is copied into a
     * ZIP under a unique name, and the manifest follows.
     */
    private void exportarTexto(List<SolicitudExportacionUnificada.Pestana> pestanas,
                               File salida,
                               String[] encabezados,
                               boolean incluirEncabezados,
                               FormatoExportacionMasiva formato,
                               Plan plan,
                               ResultadoExportacionPestanasDatos resultado,
                               ObservadorProgreso observador,
                               BooleanSupplier cancelacion) throws Exception {
        char separador = formato == FormatoExportacionMasiva.CSV ? ';' : '\t';
        boolean csv = formato == FormatoExportacionMasiva.CSV;
        String ext = csv ? "csv" : "txt";
        long total = plan.getTotalRegistros();
        // Shared across tabs so the reported progress is cumulative against the overall total.
        long[] procesados = {0L};

        // The direct write happens only when there is one tab and the plan did not switch to ZIP.
        if (pestanas.size() == 1 && ext.equalsIgnoreCase(plan.getExtension())) {
            escribirTextoPestana(pestanas.get(0), salida, encabezados, incluirEncabezados,
                    separador, csv, total, procesados, resultado, observador, cancelacion);
            resultado.setPartesGeneradas(1);
            return;
        }

        List<File> temporales = new ArrayList<>();
        List<String> nombres = new ArrayList<>();
        Set<String> nombresUsados = new HashSet<>();
        // try-with-resources closes the ZIP stream first, then the finally block deletes every
        // temporary file, including one left by a tab that failed midway.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(salida))) {
            for (SolicitudExportacionUnificada.Pestana pestana : pestanas) {
                comprobarCancelacion(cancelacion);
                File tmp = File.createTempFile("BELDELOR_HF37_", "." + ext);
                temporales.add(tmp);
                escribirTextoPestana(pestana, tmp, encabezados, incluirEncabezados,
                        separador, csv, total, procesados, resultado, observador, cancelacion);
                // Two tabs with the same name, for example "Abonado 5", become "Abonado 5.csv" and
                // "Abonado 5_2.csv".
                String nombre = nombreArchivoUnico(nombresUsados, limpiarArchivo(pestana.getNombre()) + "." + ext);
                nombres.add(nombre);
                agregarZip(zip, tmp, nombre);
            }
            agregarManifiesto(zip, pestanas, resultado.getRegistrosExportados(), ext.toUpperCase(Locale.ROOT));
        } finally {
            for (File tmp : temporales) eliminar(tmp);
        }
        resultado.setPartesGeneradas(pestanas.size());
    }

    /**
     * Each file starts with a byte order mark, encoded in UTF-8, which lets readers such as Excel
     * detect the encoding; rows end in CRLF. The 128 KiB buffer reduces the number of write calls
     * on large tabs. The writer is closed, and therefore flushed, even when the consumer throws
     * Cancelada.
     */
    private void escribirTextoPestana(SolicitudExportacionUnificada.Pestana pestana,
                                      File archivo,
                                      String[] encabezados,
                                      boolean incluirEncabezados,
                                      char separador,
                                      boolean csv,
                                      long total,
                                      long[] procesados,
                                      ResultadoExportacionPestanasDatos resultado,
                                      ObservadorProgreso observador,
                                      BooleanSupplier cancelacion) throws Exception {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(archivo), java.nio.charset.StandardCharsets.UTF_8), 131_072)) {
            writer.write('\ufeff');
            if (incluirEncabezados) escribirTexto(writer, normalizarEncabezados(encabezados), separador, csv);
            recorrer(pestana, evento -> {
                comprobarCancelacion(cancelacion);
                escribirTexto(writer, valores(evento), separador, csv);
                procesados[0]++;
                resultado.incrementarRegistrosExportados();
                notificar(observador, procesados[0], total, csv ? "Exportando CSV" : "Exportando TXT", pestana.getNombre());
            });
        }
    }

    /**
     * Drops null entries and turns a null list into an empty one, keeping the original order, so
     * later loops need no null checks.
     */
    private List<SolicitudExportacionUnificada.Pestana> limpiarPestanas(
            List<SolicitudExportacionUnificada.Pestana> pestanas) {
        List<SolicitudExportacionUnificada.Pestana> salida = new ArrayList<>();
        if (pestanas == null) return salida;
        for (SolicitudExportacionUnificada.Pestana pestana : pestanas) {
            if (pestana != null) salida.add(pestana);
        }
        return salida;
    }

    /**
     * A null tab, or one that is neither GENERAL, SIN_ASIGNAR nor a subscriber tab, counts as
     * zero. Each call creates its own DAO.
     */
    public long contar(SolicitudExportacionUnificada.Pestana pestana) {
        if (pestana == null) return 0L;
        EventoCeldaPaginadoDAO dao = new EventoCeldaPaginadoDAO();
        if (pestana.getTipo() == SolicitudExportacionUnificada.TipoPestana.GENERAL) return dao.contarTodos();
        if (pestana.getTipo() == SolicitudExportacionUnificada.TipoPestana.SIN_ASIGNAR) return dao.contarSinAsignar();
        if (pestana.esAbonado()) return dao.contarPorAbonado(pestana.getIdAbonado());
        return 0L;
    }

    /**
     * Dispatches on the same tab kinds as contar, so a tab of unrecognised kind is counted as zero
     * and yields no events.
     */
    private void recorrer(SolicitudExportacionUnificada.Pestana pestana, ConsumidorEvento consumidor) throws Exception {
        if (pestana.getTipo() == SolicitudExportacionUnificada.TipoPestana.GENERAL) {
            new EventoCeldaPaginadoDAO().recorrerTodos(consumidor::aceptar);
            return;
        }
        if (pestana.getTipo() == SolicitudExportacionUnificada.TipoPestana.SIN_ASIGNAR) {
            new EventoCeldaPaginadoDAO().recorrerSinAsignar(consumidor::aceptar);
            return;
        }
        if (pestana.esAbonado()) recorrerAbonado(pestana.getIdAbonado(), consumidor);
    }

    /**
     * Streams a subscriber's events through the evento_abonado join in one query, ordered by orden
     * and then id_evento so the output order is stable. Each row is mapped and passed to the
     * consumer before the next one is read, so the events are never collected into a list.
     */
    private void recorrerAbonado(long idAbonado, ConsumidorEvento consumidor) throws Exception {
        final String sql = "SELECT e.id_evento, e.orden, e.id_celda, e.calle, e.nro, e.localidad, e.provincia, " +
                "e.latitud, e.longitud, e.azimut, e.radio_cobertura, e.apertura, e.empresa, e.expediente, " +
                "e.origen, e.destino, e.inicio, e.fin, e.modo_operacion, e.fecha_carga " +
                "FROM evento_abonado ea INNER JOIN eventos_celda e ON e.id_evento = ea.id_evento " +
                "WHERE ea.id_abonado = ? ORDER BY e.orden ASC, e.id_evento ASC;";
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Makes SQLite wait up to 5000 ms for a lock instead of failing at once when another
            // connection holds it.
            try (Statement st = con.createStatement()) { st.execute("PRAGMA busy_timeout = 5000;"); }
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setLong(1, idAbonado);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) consumidor.aceptar(mapear(rs));
                }
            }
        }
    }

    /**
     * Copies every selected column, including empresa, expediente and fecha_carga, although
     * valores emits only 15 of them.
     */
    private EventoCelda mapear(ResultSet rs) throws Exception {
        EventoCelda e = new EventoCelda();
        e.setIdEvento(rs.getInt("id_evento"));
        e.setOrden(rs.getInt("orden"));
        e.setIdCelda(rs.getString("id_celda"));
        e.setCalle(rs.getString("calle"));
        e.setNro(rs.getString("nro"));
        e.setLocalidad(rs.getString("localidad"));
        e.setProvincia(rs.getString("provincia"));
        e.setLatitud(rs.getString("latitud"));
        e.setLongitud(rs.getString("longitud"));
        e.setAzimut(rs.getString("azimut"));
        e.setRadioCobertura(rs.getString("radio_cobertura"));
        e.setApertura(rs.getString("apertura"));
        e.setEmpresa(rs.getString("empresa"));
        e.setExpediente(rs.getString("expediente"));
        e.setOrigen(rs.getString("origen"));
        e.setDestino(rs.getString("destino"));
        e.setInicio(rs.getString("inicio"));
        e.setFin(rs.getString("fin"));
        e.setModoOperacion(rs.getString("modo_operacion"));
        e.setFechaCarga(rs.getString("fecha_carga"));
        return e;
    }

    /**
     * Headers pass through normalizarEncabezados, so the header row always has the same 15 columns
     * as the data rows.
     */
    private void escribirEncabezados(Row fila, String[] encabezados) {
        String[] h = normalizarEncabezados(encabezados);
        for (int i = 0; i < h.length; i++) fila.createCell(i).setCellValue(h[i]);
    }

    /**
     * Values longer than 32,767 characters, the maximum text length of an Excel cell, are cut to
     * that length; POI rejects longer strings.
     */
    private void escribirEvento(Row fila, EventoCelda e) {
        String[] valores = valores(e);
        for (int i = 0; i < valores.length; i++) {
            Cell cell = fila.createCell(i);
            String valor = valores[i];
            if (valor.length() > 32767) valor = valor.substring(0, 32767);
            cell.setCellValue(valor);
        }
    }

    /**
     * Fixed order of 15 columns that matches the default labels in normalizarEncabezados. Null
     * fields, or a null event, become empty strings, and orden is turned into text.
     */
    private String[] valores(EventoCelda e) {
        return new String[] {
                e == null || e.getOrden() == null ? "" : String.valueOf(e.getOrden()),
                v(e == null ? null : e.getIdCelda()),
                v(e == null ? null : e.getCalle()),
                v(e == null ? null : e.getNro()),
                v(e == null ? null : e.getLocalidad()),
                v(e == null ? null : e.getProvincia()),
                v(e == null ? null : e.getLatitud()),
                v(e == null ? null : e.getLongitud()),
                v(e == null ? null : e.getAzimut()),
                v(e == null ? null : e.getRadioCobertura()),
                v(e == null ? null : e.getApertura()),
                v(e == null ? null : e.getOrigen()),
                v(e == null ? null : e.getDestino()),
                v(e == null ? null : e.getInicio()),
                v(e == null ? null : e.getFin())
        };
    }

    /**
     * Accepts either 17 labels, skipping positions 11 and 12, or exactly 15; any other length, or
     * null, returns the default labels. Blank or null entries fall back to the default at the same
     * position, so a first label of "" becomes "Ord.".
     */
    private String[] normalizarEncabezados(String[] e) {
        String[] base = {"Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia",
                "Latitud", "Longitud", "Azimut", "Radio de Cobertura", "Apertura", "Origen", "Destino", "Inicio", "Fin"};
        if (e == null) return base;
        String[] origen;
        if (e.length == 17) origen = new String[] { e[0], e[1], e[2], e[3], e[4], e[5], e[6], e[7], e[8],
                e[9], e[10], e[13], e[14], e[15], e[16] };
        else if (e.length == base.length) origen = e;
        else return base;
        String[] salida = new String[base.length];
        for (int i = 0; i < base.length; i++) salida[i] = origen[i] == null || origen[i].trim().isEmpty() ? base[i] : origen[i].trim();
        return salida;
    }

    /**
     * In CSV a value is quoted only when it contains the separator, a double quote, CR or LF, and
     * inner quotes are doubled: a"b is written as "a""b". Null values are written as empty fields.
     */
    private void escribirTexto(BufferedWriter writer, String[] valores, char separador, boolean csv) throws Exception {
        for (int i = 0; i < valores.length; i++) {
            if (i > 0) writer.write(separador);
            String valor = v(valores[i]);
            if (csv) {
                boolean citar = valor.indexOf(separador) >= 0 || valor.indexOf('"') >= 0
                        || valor.indexOf('\n') >= 0 || valor.indexOf('\r') >= 0;
                valor = valor.replace("\"", "\"\"");
                writer.write(citar ? "\"" + valor + "\"" : valor);
            } else {
                writer.write(valor.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '));
            }
        }
        writer.write("\r\n");
    }

    /**
     * A name starts as the cleaned tab name, with a "_NNN" suffix for parts after the first. While
     * the workbook already has a sheet with that name, the suffix number is raised, so a second
     * tab named "Datos" gets "Datos_002" and a third gets "Datos_003". The map stores, per
     * uppercase name, how many increments were needed, and the next call resumes from there.
     */
    private String nombreHojaUnico(SXSSFWorkbook workbook, Map<String, Integer> usados, String base, int parte) {
        String limpio = limpiarHoja(base);
        String candidato = parte <= 1 ? limpio : sufijarHoja(limpio, parte);
        String clave = candidato.toUpperCase(Locale.ROOT);
        int repeticion = usados.getOrDefault(clave, 0);
        while (workbook.getSheet(candidato) != null) {
            repeticion++;
            candidato = sufijarHoja(limpio, parte + repeticion);
        }
        usados.put(clave, repeticion);
        return candidato;
    }

    /**
     * Sheet names are capped at 31 characters, so the base is cut to leave room for the suffix:
     * "_002" leaves 27 characters for the prefix.
     */
    private String sufijarHoja(String base, int parte) {
        String sufijo = String.format(Locale.ROOT, "_%03d", parte);
        int max = Math.max(1, 31 - sufijo.length());
        String prefijo = base.length() > max ? base.substring(0, max) : base;
        return prefijo + sufijo;
    }

    /**
     * Replaces the characters Excel forbids in sheet names (\ / ? * [ ] :) with underscores; an
     * empty result becomes "DATOS".
     */
    private String limpiarHoja(String nombre) {
        String s = v(nombre).replaceAll("[\\\\/\\?\\*\\[\\]:]", "_").trim();
        if (s.isEmpty()) s = "DATOS";
        return s.length() > 31 ? s.substring(0, 31) : s;
    }

    /**
     * Each XLS part is its own workbook with one sheet, so the cleaned name needs no uniqueness
     * check.
     */
    private String nombreHojaXls(String nombre) { return limpiarHoja(nombre); }

    /**
     * Part 1 keeps the plain name; later parts get a three-digit suffix, such as
     * "Abonado_003.xls".
     */
    private String nombreParteArchivo(SolicitudExportacionUnificada.Pestana pestana, int parte, String ext) {
        String base = limpiarArchivo(pestana.getNombre());
        return base + (parte > 1 ? String.format(Locale.ROOT, "_%03d", parte) : "") + "." + ext;
    }

    /**
     * The comparison ignores case, so "Datos.csv" and "datos.csv" collide. A duplicate gets "_2",
     * then "_3", inserted before the extension, and the chosen name is added to the set.
     */
    private String nombreArchivoUnico(Set<String> usados, String nombre) {
        String candidato = nombre;
        String minuscula = candidato.toLowerCase(Locale.ROOT);
        int n = 2;
        int punto = candidato.lastIndexOf('.');
        String base = punto > 0 ? candidato.substring(0, punto) : candidato;
        String extension = punto > 0 ? candidato.substring(punto) : "";
        while (usados.contains(minuscula)) {
            candidato = base + "_" + (n++) + extension;
            minuscula = candidato.toLowerCase(Locale.ROOT);
        }
        usados.add(minuscula);
        return candidato;
    }

    /**
     * Replaces characters that Windows forbids in file names with underscores; an empty name falls
     * back to a fixed default.
     */
    private String limpiarArchivo(String nombre) {
        String s = v(nombre).replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return s.isEmpty() ? "BELDELOR_DATOS" : s;
    }

    /**
     * Copies the temporary file into a new ZIP entry in 128 KiB chunks; the loop ends when read
     * returns -1.
     */
    private void agregarZip(ZipOutputStream zip, File archivo, String nombre) throws Exception {
        zip.putNextEntry(new ZipEntry(nombre));
        try (InputStream in = new FileInputStream(archivo)) {
            byte[] buffer = new byte[131_072];
            int n;
            while ((n = in.read(buffer)) >= 0) if (n > 0) zip.write(buffer, 0, n);
        }
        zip.closeEntry();
    }

    /**
     * Plain-text summary added as the last ZIP entry, with the format, total records, number of
     * requested tabs and one line per tab name, CRLF-terminated and encoded in UTF-8.
     */
    private void agregarManifiesto(ZipOutputStream zip, List<SolicitudExportacionUnificada.Pestana> pestanas,
                                   long registros, String formato) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("BELDELOR - EXPORTACIÓN DE PESTAÑAS HF37\r\n")
                .append("Generado: ")
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .append("\r\nFormato: ").append(formato)
                .append("\r\nRegistros exportados: ").append(registros)
                .append("\r\nPestañas solicitadas: ").append(pestanas.size())
                .append("\r\n\r\n");
        for (SolicitudExportacionUnificada.Pestana p : pestanas) sb.append("- ").append(p.getNombre()).append("\r\n");
        zip.putNextEntry(new ZipEntry("MANIFIESTO.txt"));
        zip.write(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Throttles callbacks: with a total of 5,000 the observer is called at 1, 2,000, 4,000 and
     * 5,000. A null observer turns reporting off.
     */
    private void notificar(ObservadorProgreso observador, long procesados, long total, String etapa, String detalle) {
        if (observador != null && (procesados == 1L || procesados == total || procesados % FRECUENCIA_PROGRESO == 0L)) {
            observador.actualizar(procesados, total, etapa, detalle);
        }
    }

    /**
     * A null supplier means the export cannot be cancelled.
     */
    private void comprobarCancelacion(BooleanSupplier cancelacion) throws Cancelada {
        if (cancelacion != null && cancelacion.getAsBoolean()) throw new Cancelada();
    }

    /**
     * Ceiling division clamped to int. Zero or negative counts give 0, and callers apply
     * Math.max(1, ...) where a tab always needs one part. For example, techo(131070, 65535) = 2
     * and techo(131071, 65535) = 3.
     */
    private int techo(long n, long d) {
        if (n <= 0L) return 0;
        long r = (n + d - 1L) / d;
        return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) r;
    }

    /**
     * The check ignores case, so "Reporte.CSV" is kept as is for the csv extension.
     */
    private File asegurarExtension(File archivo, String extension) {
        if (archivo == null) throw new IllegalArgumentException("El archivo de destino no es válido.");
        String ruta = archivo.getAbsolutePath();
        if (!ruta.toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT))) {
            ruta += "." + extension;
        }
        return new File(ruta);
    }

    /**
     * Creates any missing parent folders, and throws when mkdirs cannot create them.
     */
    private void asegurarCarpeta(File archivo) {
        File padre = archivo.getParentFile();
        if (padre != null && !padre.exists() && !padre.mkdirs()) {
            throw new IllegalStateException("No se pudo crear la carpeta de destino.");
        }
    }

    /**
     * Tries an atomic replace first, so the destination never holds a half-moved file; on file
     * systems without atomic moves it falls back to a plain replacing move.
     */
    private void moverDefinitivo(File origen, File destino) throws Exception {
        try {
            Files.move(origen.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origen.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Best-effort delete for cleanup paths; any failure is swallowed so it cannot mask the outcome
     * already recorded.
     */
    private void eliminar(File archivo) {
        if (archivo != null) {
            try { Files.deleteIfExists(archivo.toPath()); } catch (Exception ignored) { }
        }
    }

    /**
     * Maps null to an empty string so values can be written and measured without null checks.
     */
    private String v(String s) { return s == null ? "" : s; }
}
