/*
 * Reads every row of the eventos_celda table from SQLite in pages and writes it out as XLSX, XLS,
 * CSV, TXT or KMZ without holding the whole table in memory. exportar counts the rows, asks
 * calcularPlan how the per-format limits split them, writes everything into a ".part" file beside
 * the destination, and only moves that file onto the final name once writing has finished and
 * cancellation is still clear. When the plan needs several parts, each part is built in a system
 * temp file, copied into an outer ZIP, hashed with SHA-256 and listed in a MANIFIESTO.txt entry.
 * Progress goes to an optional observer, cancellation is polled once per row, and each run is
 * recorded with the forensic trace service and the audit service.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.EventoCeldaPaginadoDAO;

import Renvatix.ConfiguracionExportacionKMZ;

import Modelo.EstadoExportacionForense;
import Modelo.EventoCelda;
import Modelo.FormatoExportacionMasiva;
import Modelo.PreparacionExportacionForense;
import Modelo.ProgresoExportacionMasiva;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;
import Modelo.ResultadoExportacionMasiva;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Motor de exportación masiva de GENERAL con lectura secuencial desde SQLite,
 * streaming real de XLSX, XLS, CSV, TXT y KMZ, división automática por límites
 * técnicos, empaquetado ZIP, trazabilidad forense local y escritura atómica.
 */
public final class ServicioExportacionMasiva {

    /**
     * One row per sheet is taken by headers, so a sheet holds 1,048,575 events and a four-sheet
     * file holds 4,194,300; the long cast keeps that product from overflowing int arithmetic.
     */
    public static final int MAX_FILAS_XLSX = 1_048_576;
    public static final int MAX_EVENTOS_HOJA_XLSX = MAX_FILAS_XLSX - 1;
    public static final int MAX_HOJAS_XLSX_POR_ARCHIVO = 4;
    public static final long MAX_EVENTOS_XLSX_POR_ARCHIVO
            = (long) MAX_EVENTOS_HOJA_XLSX * MAX_HOJAS_XLSX_POR_ARCHIVO;

    /**
     * Each XLS part has a single sheet, so 65,535 events is both the per-sheet and the per-file
     * limit.
     */
    public static final int MAX_FILAS_XLS = 65_536;
    public static final int MAX_EVENTOS_HOJA_XLS = MAX_FILAS_XLS - 1;

    /**
     * Cap on rows per KMZ part in event-by-event mode; calcularPlan divides the total by it to
     * decide whether a ZIP of several KMZ files is needed.
     */
    public static final int MAX_EVENTOS_KMZ_POR_PARTE = 100_000;

    /**
     * Number of rows SXSSF keeps in memory per sheet; older rows are flushed to its temporary
     * storage.
     */
    private static final int VENTANA_SXSSF = 200;
    /**
     * Progress is reported every 2,000 processed rows, plus the first and the last row, as decided
     * in debeNotificar.
     */
    private static final int FRECUENCIA_PROGRESO = 2_000;
    /**
     * Mean earth radius in km; calcularDestino divides a distance by it to get the angular
     * distance on the sphere.
     */
    private static final double RADIO_TIERRA_KM = 6_371.0088;
    private static final DateTimeFormatter FORMATO_MANIFIESTO
            = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Receives progress snapshots; a null observer is accepted and notificar then does nothing.
     */
    @FunctionalInterface
    public interface ObservadorProgreso {
        void actualizar(ProgresoExportacionMasiva progreso);
    }

    /**
     * Polled before each row is written; returning true makes the export throw
     * ExportacionCanceladaException and discard the partial file.
     */
    @FunctionalInterface
    public interface ControlCancelacion {
        boolean estaCancelado();
    }

    /**
     * Immutable summary built only by calcularPlan; exportar and the format writers read
     * isPaqueteZip to choose between one file and a ZIP of parts, and the part count and
     * description feed progress, forensic and audit text.
     */
    public static final class PlanExportacionMasiva {
        private final FormatoExportacionMasiva formato;
        private final long totalEventos;
        private final boolean paqueteZip;
        private final int partesEstimadas;
        private final int hojasEstimadas;
        private final String extensionSalida;
        private final String descripcion;

        private PlanExportacionMasiva(FormatoExportacionMasiva formato,
                long totalEventos,
                boolean paqueteZip,
                int partesEstimadas,
                int hojasEstimadas,
                String extensionSalida,
                String descripcion) {
            this.formato = formato;
            this.totalEventos = totalEventos;
            this.paqueteZip = paqueteZip;
            this.partesEstimadas = partesEstimadas;
            this.hojasEstimadas = hojasEstimadas;
            this.extensionSalida = extensionSalida;
            this.descripcion = descripcion;
        }

        public FormatoExportacionMasiva getFormato() { return formato; }
        public long getTotalEventos() { return totalEventos; }
        public boolean isPaqueteZip() { return paqueteZip; }
        public int getPartesEstimadas() { return partesEstimadas; }
        public int getHojasEstimadas() { return hojasEstimadas; }
        public String getExtensionSalida() { return extensionSalida; }
        public String getDescripcion() { return descripcion; }
    }

    /**
     * One part already copied into the outer ZIP: entry name, first and last sequential row
     * positions, row count and lowercase hex SHA-256; it is read only when the manifest is
     * written.
     */
    private static final class ParteGenerada {
        private final String nombre;
        private final long desde;
        private final long hasta;
        private final long registros;
        private final String sha256;

        private ParteGenerada(String nombre, long desde, long hasta,
                long registros, String sha256) {
            this.nombre = nombre;
            this.desde = desde;
            this.hasta = hasta;
            this.registros = registros;
            this.sha256 = sha256;
        }
    }

    /**
     * A checked exception of its own so exportar can tell an operator cancellation apart from any
     * other failure and report it differently.
     */
    private static final class ExportacionCanceladaException extends Exception {
        private ExportacionCanceladaException() {
            super("Exportación cancelada por el operador.");
        }
    }

    /**
     * Row callback used by recorrerEventos; posicion is the 1-based count of rows delivered so far
     * across all pages, not the row's id.
     */
    @FunctionalInterface
    private interface ConsumidorEvento {
        void aceptar(EventoCelda evento, long posicion) throws Exception;
    }

    /**
     * Counts all rows once per export; any query error is wrapped in a RuntimeException, which
     * exportar's generic catch turns into a failed result.
     */
    public long contarEventosGeneral() {
        final String sql = "SELECT COUNT(*) FROM eventos_celda;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception ex) {
            throw new RuntimeException(
                    "No se pudo contar GENERAL para preparar la exportación masiva.",
                    ex);
        }
    }

    /**
     * Depends only on its arguments: a null format becomes XLSX and a negative count becomes zero.
     * Part and sheet counts are ceiling divisions by the format limits, for example 5,000,000 XLSX
     * events give 5 sheets and 2 files, so the output becomes a ZIP.
     */
    public PlanExportacionMasiva calcularPlan(FormatoExportacionMasiva formato,
            long totalEventos) {
        final FormatoExportacionMasiva formatoSeguro =
                formato == null ? FormatoExportacionMasiva.XLSX : formato;
        final long total = Math.max(0L, totalEventos);

        switch (formatoSeguro) {
            case XLSX: {
                final int hojas = enteroTecho(total, MAX_EVENTOS_HOJA_XLSX);
                final int partes = enteroTecho(total, MAX_EVENTOS_XLSX_POR_ARCHIVO);
                final boolean zip = partes > 1;
                final String descripcion = zip
                        ? "Se generarán " + hojas + " hojas distribuidas en "
                        + partes + " archivos XLSX dentro de un ZIP."
                        : "Se generará un único XLSX con "
                        + Math.max(1, hojas) + " hoja(s) GENERAL.";
                // Counts are raised to at least 1 so that a zero total still reports one part and
                // one sheet to the progress display.
                return new PlanExportacionMasiva(formatoSeguro, total, zip, Math.max(1, partes),
                        Math.max(1, hojas), zip ? "zip" : "xlsx", descripcion);
            }
            // XLS has one sheet per file, so parts and sheets are the same number; 100,000 events
            // give ceil(100,000 / 65,535) = 2 XLS files inside a ZIP.
            case XLS: {
                final int partes = enteroTecho(total, MAX_EVENTOS_HOJA_XLS);
                final boolean zip = partes > 1;
                final String descripcion = zip
                        ? "El formato XLS admite 65.535 eventos por hoja. "
                        + "Se generarán " + partes + " archivos XLS dentro de un ZIP."
                        : "Se generará un único XLS compatible con Excel 97-2003.";
                return new PlanExportacionMasiva(formatoSeguro, total, zip, Math.max(1, partes),
                        Math.max(1, partes), zip ? "zip" : "xls", descripcion);
            }
            // 250,000 events give 3 KMZ parts in a ZIP; the sheet count is 0 because KMZ has no
            // sheets.
            case KMZ_EVENTO_POR_EVENTO: {
                final int partes = enteroTecho(total, MAX_EVENTOS_KMZ_POR_PARTE);
                final boolean zip = partes > 1;
                final String descripcion = zip
                        ? "Se generarán " + partes
                        + " KMZ de hasta 100.000 eventos dentro de un ZIP."
                        : "Se generará un único KMZ evento por evento.";
                return new PlanExportacionMasiva(formatoSeguro, total, zip, Math.max(1, partes),
                        0, zip ? "zip" : "kmz", descripcion);
            }
            // Delimited text has no row limit, so CSV and TXT are never split or zipped.
            case CSV:
                return new PlanExportacionMasiva(formatoSeguro, total, false, 1, 0, "csv",
                        "Se generará un CSV UTF-8 con BOM y separador punto y coma (;), "
                        + "sin límite de filas del formato.");
            case TXT:
                return new PlanExportacionMasiva(formatoSeguro, total, false, 1, 0, "txt",
                        "Se generará un TXT UTF-8 con BOM delimitado por tabulaciones, "
                        + "sin límite de filas del formato.");
            // Any other format is routed, here and in exportar, to the single KMZ grouped by
            // technical fingerprint, whose placemark count depends on distinct geometries rather
            // than on the event count.
            default:
                return new PlanExportacionMasiva(formatoSeguro, total, false, 1, 0, "kmz",
                        "Se generará un único KMZ deduplicado por huella técnica. "
                        + "La cantidad de eventos no determina la cantidad de polígonos.");
        }
    }

    /**
     * Does not throw for export failures: every outcome ends in the returned result with its
     * success, cancel, message and observation fields set. The steps run in order: count,
     * validate, plan, resolve paths, prepare the forensic record, write to the ".part" file, check
     * cancellation, move, confirm forensics, audit, final progress.
     */
    public ResultadoExportacionMasiva exportar(FormatoExportacionMasiva formato,
            File archivoDestino,
            String[] encabezados,
            ConfiguracionExportacionKMZ configuracionKMZ,
            ObservadorProgreso observador,
            ControlCancelacion controlCancelacion) {
        final ResultadoExportacionMasiva resultado = new ResultadoExportacionMasiva();
        // These three are declared outside the try so the catch blocks can delete the ".part" file
        // and close the forensic record that was opened before the failure.
        PreparacionExportacionForense preparacionForense = null;
        File destinoFinal = null;
        File temporalFinal = null;

        try {
            final FormatoExportacionMasiva formatoSeguro =
                    formato == null ? FormatoExportacionMasiva.XLSX : formato;
            final long total = contarEventosGeneral();
            resultado.setRegistrosRecibidos(total);

            // An empty table or a null destination returns before any file is created or any
            // forensic record is opened.
            if (total <= 0L) {
                resultado.setMensaje("No hay eventos en GENERAL para exportar.");
                return resultado;
            }
            if (archivoDestino == null) {
                resultado.setMensaje("El archivo de destino no es válido.");
                return resultado;
            }

            final PlanExportacionMasiva plan = calcularPlan(formatoSeguro, total);
            // The planned extension is appended when missing, so "salida" planned as a ZIP becomes
            // "salida.zip"; the comparison is lowercase, so "SALIDA.ZIP" is kept as it is.
            destinoFinal = asegurarExtension(archivoDestino, plan.getExtensionSalida());
            asegurarCarpetaDestino(destinoFinal);
            // The working file is the destination path plus ".part"; any existing file with that
            // name is removed before writing starts.
            temporalFinal = archivoTemporal(destinoFinal);
            eliminarSilencioso(temporalFinal);

            // Caller headers are reduced to the 15 exported columns, with defaults for a missing
            // or mismatched set.
            final String[] encabezadosSeguros = normalizarEncabezados(encabezados);
            // A null KMZ configuration is replaced by the default one; only the KMZ formats read
            // it.
            final ConfiguracionExportacionKMZ config = configuracionKMZ == null
                    ? ConfiguracionExportacionKMZ.crearPorDefecto("BELDELOR")
                    : configuracionKMZ;

            final ServicioTrazabilidadExportacionForense trazabilidad =
                    new ServicioTrazabilidadExportacionForense();
            // The forensic preparation is opened before any data is written so that a later
            // failure or cancellation can be recorded against it; the total is clamped into int
            // range.
            preparacionForense = trazabilidad.prepararExportacion(
                    "EXPORTACION_MASIVA",
                    formatoSeguro.name(),
                    "GENERAL_COMPLETO",
                    destinoFinal,
                    convertirCantidadInt(total),
                    null,
                    "HF34; fuente=BASE_DATOS_LOCAL; staging_jtable=NO; "
                    + plan.getDescripcion());

            notificar(observador, 0, total, 1, plan.getPartesEstimadas(),
                    "Preparando exportación", plan.getDescripcion());
            // Cancellation is checked once before any output file is opened.
            verificarCancelacion(controlCancelacion);

            // Every branch writes only to the ".part" file; the destination itself is touched only
            // by the move below.
            switch (formatoSeguro) {
                case XLSX:
                    exportarXlsx(temporalFinal, encabezadosSeguros, total, plan,
                            resultado, observador, controlCancelacion);
                    break;
                case XLS:
                    exportarXls(temporalFinal, encabezadosSeguros, total, plan,
                            resultado, observador, controlCancelacion);
                    break;
                case CSV:
                    exportarTextoDelimitado(temporalFinal, encabezadosSeguros, total,
                            ';', true, resultado, observador, controlCancelacion);
                    // The text writer does not set the internal file count, so it is set to 1 here
                    // for CSV and TXT.
                    resultado.setArchivosInternos(1);
                    break;
                case TXT:
                    exportarTextoDelimitado(temporalFinal, encabezadosSeguros, total,
                            '\t', false, resultado, observador, controlCancelacion);
                    resultado.setArchivosInternos(1);
                    break;
                case KMZ_EVENTO_POR_EVENTO:
                    exportarKmzEventoPorEvento(temporalFinal, total, plan, config,
                            resultado, observador, controlCancelacion);
                    break;
                default:
                    exportarKmzOptimizado(temporalFinal, config, resultado,
                            observador, controlCancelacion);
                    break;
            }

            // A cancellation arriving after the last row still discards the output, because the
            // move only happens after this check passes.
            verificarCancelacion(controlCancelacion);
            moverAtomico(temporalFinal, destinoFinal);
            resultado.setArchivoGenerado(destinoFinal);
            resultado.setExitoso(true);
            resultado.setMensaje("Exportación masiva completada correctamente.");

            // If the forensic record cannot be confirmed, this call deletes the already-moved file
            // and throws, which reaches the generic catch below and turns the result into a
            // failure. It runs before the audit so that the audit only records exports that were
            // kept.
            registrarForenseExitoso(preparacionForense, resultado, trazabilidad);
            registrarAuditoria(formatoSeguro, resultado, plan);
            notificar(observador, total, total, plan.getPartesEstimadas(),
                    plan.getPartesEstimadas(), "Finalizado",
                    destinoFinal.getAbsolutePath());
            return resultado;

        } catch (ExportacionCanceladaException ex) {
            eliminarSilencioso(temporalFinal);
            resultado.setCancelado(true);
            resultado.setExitoso(false);
            resultado.setMensaje("La exportación fue cancelada por el operador.");
            registrarForenseCancelado(preparacionForense, resultado);
            return resultado;
        } catch (Exception ex) {
            eliminarSilencioso(temporalFinal);
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo completar la exportación masiva.");
            resultado.agregarObservacion(
                    ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            registrarForenseFallido(preparacionForense, ex);
            return resultado;
        }
    }

    /**
     * With no ZIP in the plan, one writer takes every row into up to four sheets. Otherwise
     * writers are rotated: each full workbook becomes a numbered XLSX entry in the outer ZIP,
     * followed by a manifest.
     */
    private void exportarXlsx(File salida,
            String[] encabezados,
            long total,
            PlanExportacionMasiva plan,
            ResultadoExportacionMasiva resultado,
            ObservadorProgreso observador,
            ControlCancelacion cancelacion) throws Exception {
        if (!plan.isPaqueteZip()) {
            try (XlsxParteWriter writer = new XlsxParteWriter(encabezados, 1,
                    MAX_HOJAS_XLSX_POR_ARCHIVO)) {
                recorrerEventos((evento, procesados) -> {
                    verificarCancelacion(cancelacion);
                    // The plan chose a single file only when the count fit in 4,194,300 rows, so a
                    // refusal here means more rows were read than had been counted.
                    if (!writer.aceptar(evento)) {
                        throw new IllegalStateException(
                                "El XLSX superó la capacidad planificada del libro.");
                    }
                    resultado.incrementarExportados();
                    if (debeNotificar(procesados, total)) {
                        notificar(observador, procesados, total, 1, 1,
                                "Exportando XLSX", writer.getDetalleActual());
                    }
                });
                // SXSSF builds the final file only when it is written, so this runs after every
                // row has been accepted.
                writer.escribirEn(salida);
            }
            resultado.setArchivosInternos(1);
            return;
        }

        final List<ParteGenerada> partes = new ArrayList<>();
        File temporalParte = null;

        // The writer and counters are one-element arrays because the lambda below must replace and
        // update them, and a lambda can only capture effectively final locals.
        final XlsxParteWriter[] writer = {
                new XlsxParteWriter(encabezados, 1, MAX_HOJAS_XLSX_POR_ARCHIVO)
        };
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(salida))) {
            final int[] numeroParte = {1};
            final int[] hojaGlobalInicial = {1};
            final long[] inicioParte = {1};
            final long[] escritosParte = {0};

            recorrerEventos((evento, procesados) -> {
                verificarCancelacion(cancelacion);
                // Rotation is lazy: when the current writer refuses a row, the full part is
                // written to a temp file, copied into the ZIP, hashed and deleted, and a new
                // writer starts with the refused row.
                if (!writer[0].aceptar(evento)) {
                    final File tmp = crearTemporalInterno("BELDELOR_XLSX_", ".xlsx");
                    writer[0].escribirEn(tmp);
                    writer[0].close();
                    final String nombre = String.format(Locale.ROOT,
                            "BELDELOR_EXPORTACION_%03d.xlsx", numeroParte[0]);
                    agregarArchivoZip(zip, tmp, nombre);
                    // For the first part, inicioParte is 1 and escritosParte is 4,194,300, so the
                    // recorded range is 1 - 4,194,300.
                    partes.add(new ParteGenerada(nombre, inicioParte[0],
                            inicioParte[0] + escritosParte[0] - 1L,
                            escritosParte[0], sha256(tmp)));
                    eliminarSilencioso(tmp);

                    numeroParte[0]++;
                    // Sheet names continue across files: the second file's first sheet is
                    // GENERAL_005.
                    hojaGlobalInicial[0] += MAX_HOJAS_XLSX_POR_ARCHIVO;
                    // procesados here is the position of the refused row, which becomes the first
                    // row of the new part.
                    inicioParte[0] = procesados;
                    escritosParte[0] = 0;
                    writer[0] = new XlsxParteWriter(encabezados,
                            hojaGlobalInicial[0], MAX_HOJAS_XLSX_POR_ARCHIVO);
                    if (!writer[0].aceptar(evento)) {
                        throw new IllegalStateException(
                                "No se pudo iniciar la siguiente parte XLSX.");
                    }
                }
                // This count also covers the refused row after a rotation, because that row now
                // belongs to the new part.
                escritosParte[0]++;
                resultado.incrementarExportados();
                if (debeNotificar(procesados, total)) {
                    notificar(observador, procesados, total, numeroParte[0],
                            plan.getPartesEstimadas(), "Exportando XLSX",
                            writer[0].getDetalleActual());
                }
            });

            // After the last page, the part still open is written out the same way; if no row
            // reached it, the writer is only closed.
            if (escritosParte[0] > 0L) {
                temporalParte = crearTemporalInterno("BELDELOR_XLSX_", ".xlsx");
                writer[0].escribirEn(temporalParte);
                writer[0].close();
                final String nombre = String.format(Locale.ROOT,
                        "BELDELOR_EXPORTACION_%03d.xlsx", numeroParte[0]);
                agregarArchivoZip(zip, temporalParte, nombre);
                partes.add(new ParteGenerada(nombre, inicioParte[0],
                        inicioParte[0] + escritosParte[0] - 1L,
                        escritosParte[0], sha256(temporalParte)));
                eliminarSilencioso(temporalParte);
                temporalParte = null;
            } else {
                writer[0].close();
            }

            // The manifest is written after all parts so it can list every part's range and hash.
            agregarManifiesto(zip, FormatoExportacionMasiva.XLSX, total, partes);
        } finally {
            eliminarSilencioso(temporalParte);
            try {
                writer[0].close();
            } catch (Exception ignorado) {
            }
        }

        resultado.setArchivosInternos(partes.size());
    }

    /**
     * Same structure as the XLSX export, but each part is a single-sheet HSSF workbook that keeps
     * all of its rows in memory until it is written, so a part never holds more than 65,535
     * events.
     */
    private void exportarXls(File salida,
            String[] encabezados,
            long total,
            PlanExportacionMasiva plan,
            ResultadoExportacionMasiva resultado,
            ObservadorProgreso observador,
            ControlCancelacion cancelacion) throws Exception {
        if (!plan.isPaqueteZip()) {
            try (XlsParteWriter writer = new XlsParteWriter(encabezados)) {
                recorrerEventos((evento, procesados) -> {
                    verificarCancelacion(cancelacion);
                    // A single file was planned only for up to 65,535 rows, so a refusal means
                    // more rows were read than had been counted.
                    if (!writer.aceptar(evento)) {
                        throw new IllegalStateException(
                                "El XLS superó las 65.535 filas de datos permitidas.");
                    }
                    resultado.incrementarExportados();
                    if (debeNotificar(procesados, total)) {
                        notificar(observador, procesados, total, 1, 1,
                                "Exportando XLS",
                                "GENERAL - fila " + writer.getCantidadEventos());
                    }
                });
                writer.escribirEn(salida);
            }
            resultado.setArchivosInternos(1);
            return;
        }

        final List<ParteGenerada> partes = new ArrayList<>();
        File temporalParte = null;

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(salida))) {
            final XlsParteWriter[] writer = {new XlsParteWriter(encabezados)};
            final int[] numeroParte = {1};
            final long[] inicioParte = {1};
            final long[] escritosParte = {0};

            recorrerEventos((evento, procesados) -> {
                verificarCancelacion(cancelacion);
                // Example: row 65,536 is refused, so part 001 covers 1 - 65,535 and part 002
                // starts at 65,536 with that row.
                if (!writer[0].aceptar(evento)) {
                    final File tmp = crearTemporalInterno("BELDELOR_XLS_", ".xls");
                    writer[0].escribirEn(tmp);
                    writer[0].close();
                    final String nombre = String.format(Locale.ROOT,
                            "BELDELOR_EXPORTACION_%03d.xls", numeroParte[0]);
                    agregarArchivoZip(zip, tmp, nombre);
                    partes.add(new ParteGenerada(nombre, inicioParte[0],
                            inicioParte[0] + escritosParte[0] - 1L,
                            escritosParte[0], sha256(tmp)));
                    eliminarSilencioso(tmp);
                    numeroParte[0]++;
                    inicioParte[0] = procesados;
                    escritosParte[0] = 0;
                    writer[0] = new XlsParteWriter(encabezados);
                    if (!writer[0].aceptar(evento)) {
                        throw new IllegalStateException(
                                "No se pudo iniciar la siguiente parte XLS.");
                    }
                }
                escritosParte[0]++;
                resultado.incrementarExportados();
                if (debeNotificar(procesados, total)) {
                    notificar(observador, procesados, total, numeroParte[0],
                            plan.getPartesEstimadas(), "Exportando XLS",
                            "GENERAL - fila " + writer[0].getCantidadEventos());
                }
            });

            // The final part is flushed only if it received rows; otherwise its workbook is just
            // closed.
            if (escritosParte[0] > 0L) {
                temporalParte = crearTemporalInterno("BELDELOR_XLS_", ".xls");
                writer[0].escribirEn(temporalParte);
                writer[0].close();
                final String nombre = String.format(Locale.ROOT,
                        "BELDELOR_EXPORTACION_%03d.xls", numeroParte[0]);
                agregarArchivoZip(zip, temporalParte, nombre);
                partes.add(new ParteGenerada(nombre, inicioParte[0],
                        inicioParte[0] + escritosParte[0] - 1L,
                        escritosParte[0], sha256(temporalParte)));
                eliminarSilencioso(temporalParte);
                temporalParte = null;
            } else {
                writer[0].close();
            }

            agregarManifiesto(zip, FormatoExportacionMasiva.XLS, total, partes);
        } finally {
            // Only the temp part is removed here; the outer ZIP stream is closed by the
            // try-with-resources.
            eliminarSilencioso(temporalParte);
        }

        resultado.setArchivosInternos(partes.size());
    }

    /**
     * Writes a byte order mark, then the header line, then one line per row with CRLF endings. CSV
     * values are quoted when needed, while TXT values have tabs and line breaks replaced by
     * spaces. The writer has a 128 KB buffer.
     */
    private void exportarTextoDelimitado(File salida,
            String[] encabezados,
            long total,
            char separador,
            boolean csv,
            ResultadoExportacionMasiva resultado,
            ObservadorProgreso observador,
            ControlCancelacion cancelacion) throws Exception {
        try (OutputStream os = new FileOutputStream(salida);
             BufferedWriter writer = new BufferedWriter(
                     new OutputStreamWriter(os, StandardCharsets.UTF_8),
                     128 * 1024)) {
            // The character U+FEFF is encoded as the UTF-8 byte order mark; it is written for TXT
            // as well as CSV, because this line does not depend on the csv flag.
            writer.write('\uFEFF');
            escribirFilaTexto(writer, encabezados, separador, csv);

            recorrerEventos((evento, procesados) -> {
                verificarCancelacion(cancelacion);
                escribirFilaTexto(writer, valoresEvento(evento), separador, csv);
                resultado.incrementarExportados();
                if (debeNotificar(procesados, total)) {
                    notificar(observador, procesados, total, 1, 1,
                            csv ? "Exportando CSV" : "Exportando TXT",
                            "Escritura secuencial desde la Base de Datos");
                }
            });
            // Flushes the buffered text before the streams are closed, so the file on disk is
            // complete when the move happens.
            writer.flush();
        }
    }

    /**
     * In the single-file case every row goes to one KmzWriter. In the ZIP case, writers are
     * created lazily and rotated before writing once a part holds 100,000 rows. Rows whose
     * geometry cannot be built are counted as omitted.
     */
    private void exportarKmzEventoPorEvento(File salida,
            long total,
            PlanExportacionMasiva plan,
            ConfiguracionExportacionKMZ config,
            ResultadoExportacionMasiva resultado,
            ObservadorProgreso observador,
            ControlCancelacion cancelacion) throws Exception {
        if (!plan.isPaqueteZip()) {
            try (KmzWriter writer = new KmzWriter(salida, "BELDELOR - GENERAL COMPLETO")) {
                recorrerEventos((evento, procesados) -> {
                    verificarCancelacion(cancelacion);
                    // A false return means the row had no usable geometry; it is counted as
                    // omitted and no placemark is written.
                    if (writer.escribirEvento(evento, config)) {
                        resultado.incrementarExportados();
                    } else {
                        resultado.incrementarOmitidos();
                    }
                    if (debeNotificar(procesados, total)) {
                        notificar(observador, procesados, total, 1, 1,
                                "Exportando KMZ evento por evento",
                                "Placemark " + procesados);
                    }
                });
            }
            resultado.setArchivosInternos(1);
            return;
        }

        final List<ParteGenerada> partes = new ArrayList<>();
        File temporalParte = null;

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(salida))) {
            final int[] numeroParte = {1};
            final long[] inicioParte = {1};
            final long[] escritosParte = {0};
            final KmzWriter[] writer = {null};
            final File[] archivoParte = {null};

            recorrerEventos((evento, procesados) -> {
                verificarCancelacion(cancelacion);
                // The first part's temp file and writer are created only when the first row
                // arrives, so an empty read adds no KMZ entry to the ZIP.
                if (writer[0] == null) {
                    archivoParte[0] = crearTemporalInterno("BELDELOR_KMZ_", ".kmz");
                    writer[0] = new KmzWriter(archivoParte[0],
                            String.format(Locale.ROOT,
                                    "BELDELOR - GENERAL - PARTE %03d",
                                    numeroParte[0]));
                }
                // The check runs before writing, so row 100,001 closes part 1 as 1 - 100,000 and
                // starts part 2. Omitted rows are counted too, so a part's count is rows read
                // rather than placemarks written.
                if (escritosParte[0] >= MAX_EVENTOS_KMZ_POR_PARTE) {
                    // KmzWriter.close writes the closing KML tags and the icon entry, so it must
                    // run before the temp file is copied into the ZIP and hashed.
                    writer[0].close();
                    final String nombre = String.format(Locale.ROOT,
                            "BELDELOR_EXPORTACION_%03d.kmz", numeroParte[0]);
                    agregarArchivoZip(zip, archivoParte[0], nombre);
                    partes.add(new ParteGenerada(nombre, inicioParte[0],
                            inicioParte[0] + escritosParte[0] - 1L,
                            escritosParte[0], sha256(archivoParte[0])));
                    eliminarSilencioso(archivoParte[0]);

                    numeroParte[0]++;
                    inicioParte[0] = procesados;
                    escritosParte[0] = 0;
                    archivoParte[0] = crearTemporalInterno("BELDELOR_KMZ_", ".kmz");
                    writer[0] = new KmzWriter(archivoParte[0],
                            String.format(Locale.ROOT,
                                    "BELDELOR - GENERAL - PARTE %03d",
                                    numeroParte[0]));
                }
                if (writer[0].escribirEvento(evento, config)) {
                    resultado.incrementarExportados();
                } else {
                    resultado.incrementarOmitidos();
                }
                escritosParte[0]++;
                if (debeNotificar(procesados, total)) {
                    notificar(observador, procesados, total, numeroParte[0],
                            plan.getPartesEstimadas(),
                            "Exportando KMZ evento por evento",
                            "Parte " + numeroParte[0]);
                }
            });

            // The last open part is finished and copied the same way as in a rotation.
            if (writer[0] != null) {
                writer[0].close();
                final String nombre = String.format(Locale.ROOT,
                        "BELDELOR_EXPORTACION_%03d.kmz", numeroParte[0]);
                agregarArchivoZip(zip, archivoParte[0], nombre);
                partes.add(new ParteGenerada(nombre, inicioParte[0],
                        inicioParte[0] + escritosParte[0] - 1L,
                        escritosParte[0], sha256(archivoParte[0])));
                eliminarSilencioso(archivoParte[0]);
            }

            agregarManifiesto(zip,
                    FormatoExportacionMasiva.KMZ_EVENTO_POR_EVENTO,
                    total, partes);
        } finally {
            eliminarSilencioso(temporalParte);
        }

        resultado.setArchivosInternos(partes.size());
    }

    /**
     * Groups rows in SQL by rounded latitude, longitude, azimuth, radius and aperture, and writes
     * one placemark per group rather than per row. Each group's color averages its active
     * subscribers' colors, and its opacity grows with the group's size. Two preliminary queries
     * give the group count for progress and the largest group size for the opacity scale.
     */
    private void exportarKmzOptimizado(File salida,
            ConfiguracionExportacionKMZ config,
            ResultadoExportacionMasiva resultado,
            ObservadorProgreso observador,
            ControlCancelacion cancelacion) throws Exception {
        final long totalHuellas = contarHuellasTecnicas();
        final long maxFrecuencia = obtenerMaximaFrecuenciaHuella();
        // The output is a single KMZ, so the internal file count is fixed at 1 before writing.
        resultado.setArchivosInternos(1);
        notificar(observador, 0, totalHuellas, 1, 1,
                "Preparando KMZ optimizado",
                "Huellas técnicas: " + totalHuellas);

        // Each text value is trimmed, has a decimal comma turned into a dot, is cast to REAL and
        // rounded (8 decimals for position and radius, 6 for angles), so " -34,6" and "-34.6" fall
        // into the same group. Because a text without digits casts to 0, lat_ok and lon_ok flag
        // groups where some source text holds a digit. Frequency counts distinct events because
        // the subscriber joins repeat rows, and only active subscribers contribute colors.
        final String sql =
                  "SELECT "
                + "ROUND(CAST(REPLACE(TRIM(e.latitud), ',', '.') AS REAL), 8) AS lat_n, "
                + "ROUND(CAST(REPLACE(TRIM(e.longitud), ',', '.') AS REAL), 8) AS lon_n, "
                + "ROUND(CAST(REPLACE(TRIM(e.azimut), ',', '.') AS REAL), 6) AS azi_n, "
                + "ROUND(CAST(REPLACE(TRIM(e.radio_cobertura), ',', '.') AS REAL), 8) AS radio_n, "
                + "ROUND(CAST(REPLACE(TRIM(e.apertura), ',', '.') AS REAL), 6) AS apertura_n, "
                + "MAX(CASE WHEN REPLACE(TRIM(e.latitud), ',', '.') GLOB '*[0-9]*' THEN 1 ELSE 0 END) AS lat_ok, "
                + "MAX(CASE WHEN REPLACE(TRIM(e.longitud), ',', '.') GLOB '*[0-9]*' THEN 1 ELSE 0 END) AS lon_ok, "
                + "COUNT(DISTINCT e.id_evento) AS frecuencia, "
                + "MIN(e.id_celda) AS id_celda_referencia, "
                + "MIN(e.inicio) AS inicio_min, "
                + "MAX(e.inicio) AS inicio_max, "
                + "COUNT(DISTINCT a.id_abonado) AS abonados_distintos, "
                + "GROUP_CONCAT(DISTINCT a.color_mapa) AS colores_abonados "
                + "FROM eventos_celda e "
                + "LEFT JOIN evento_abonado ea ON ea.id_evento = e.id_evento "
                + "LEFT JOIN abonados a ON a.id_abonado = ea.id_abonado AND a.activo = 1 "
                + "GROUP BY lat_n, lon_n, azi_n, radio_n, apertura_n "
                + "ORDER BY lat_n, lon_n, azi_n, radio_n, apertura_n;";

        try (KmzWriter writer = new KmzWriter(salida,
                "BELDELOR - HUELLAS TÉCNICAS - GENERAL");
             Connection con = ConexionSQLite.obtenerConexion()) {
            // Sets a busy timeout on this connection so the long read waits for a lock instead of
            // failing at once.
            configurarLecturaStreaming(con);
            try (PreparedStatement ps = con.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                // 1-based group number, used in the placemark name and in progress messages.
                long huella = 0L;
                while (rs.next()) {
                    verificarCancelacion(cancelacion);
                    huella++;
                    final int frecuencia = rs.getInt("frecuencia");
                    // The largest group size is clamped into int range before the opacity
                    // calculation.
                    final int opacidad = calcularOpacidad(frecuencia,
                            maxFrecuencia > Integer.MAX_VALUE
                                    ? Integer.MAX_VALUE : (int) maxFrecuencia);
                    // The color is computed before the position check, from the group's subscriber
                    // colors or, if there are none, from its radius.
                    final String color = mezclarColoresKml(
                            rs.getString("colores_abonados"), rs.getDouble("radio_n"),
                            opacidad, config);
                    // A group whose latitude or longitude text holds no digits has no position.
                    final boolean escrito = rs.getInt("lat_ok") > 0 && rs.getInt("lon_ok") > 0
                            && writer.escribirHuella(huella,
                            rs.getDouble("lat_n"), rs.getDouble("lon_n"),
                            rs.getDouble("azi_n"), rs.getDouble("radio_n"),
                            rs.getDouble("apertura_n"), frecuencia,
                            rs.getString("id_celda_referencia"),
                            rs.getString("inicio_min"),
                            rs.getString("inicio_max"),
                            rs.getInt("abonados_distintos"), color, config);
                    // Groups with no position or invalid geometry are counted as omitted; any
                    // omission later gives the forensic record the state that marks observations.
                    if (escrito) {
                        resultado.incrementarExportados();
                    } else {
                        resultado.incrementarOmitidos();
                    }
                    if (debeNotificar(huella, totalHuellas)) {
                        notificar(observador, huella, totalHuellas, 1, 1,
                                "Exportando KMZ optimizado",
                                "Huella técnica " + huella + " de " + totalHuellas);
                    }
                }
            }
        }
        // Compares the number of placemarks written with the number of events counted at the
        // start, so the report shows how much the grouping reduced them.
        resultado.agregarObservacion("KMZ optimizado: "
                + resultado.getRegistrosExportados() + " huellas técnicas generadas "
                + "desde " + resultado.getRegistrosRecibidos() + " eventos.");
    }

    /**
     * Uses the same grouping expressions as the main KMZ query, so the count matches the number of
     * groups it returns; the left joins are left out because they add no grouping keys.
     */
    private long contarHuellasTecnicas() throws Exception {
        final String sql =
                  "SELECT COUNT(*) FROM ("
                + "SELECT 1 FROM eventos_celda e "
                + "GROUP BY ROUND(CAST(REPLACE(TRIM(e.latitud), ',', '.') AS REAL), 8), "
                + "ROUND(CAST(REPLACE(TRIM(e.longitud), ',', '.') AS REAL), 8), "
                + "ROUND(CAST(REPLACE(TRIM(e.azimut), ',', '.') AS REAL), 6), "
                + "ROUND(CAST(REPLACE(TRIM(e.radio_cobertura), ',', '.') AS REAL), 8), "
                + "ROUND(CAST(REPLACE(TRIM(e.apertura), ',', '.') AS REAL), 6));";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Returns the size of the largest group under the same grouping, never less than 1; it sets
     * the top of the opacity scale. It counts joined-free rows with COUNT(*).
     */
    private long obtenerMaximaFrecuenciaHuella() throws Exception {
        final String sql =
                  "SELECT MAX(frecuencia) FROM ("
                + "SELECT COUNT(*) AS frecuencia FROM eventos_celda e "
                + "GROUP BY ROUND(CAST(REPLACE(TRIM(e.latitud), ',', '.') AS REAL), 8), "
                + "ROUND(CAST(REPLACE(TRIM(e.longitud), ',', '.') AS REAL), 8), "
                + "ROUND(CAST(REPLACE(TRIM(e.azimut), ',', '.') AS REAL), 6), "
                + "ROUND(CAST(REPLACE(TRIM(e.radio_cobertura), ',', '.') AS REAL), 8), "
                + "ROUND(CAST(REPLACE(TRIM(e.apertura), ',', '.') AS REAL), 6));";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? Math.max(1L, rs.getLong(1)) : 1L;
        }
    }

    /**
     * Keyset pagination: each request asks for up to 5,000 rows after the (orden, id_evento) key
     * of the previous page's last row, starting from null keys. Positions keep counting across
     * pages. Reading stops on a null or empty page, or on a short page.
     */
    private void recorrerEventos(ConsumidorEvento consumidor) throws Exception {
        final int tamanioPagina = 5_000;
        final EventoCeldaPaginadoDAO dao = new EventoCeldaPaginadoDAO();
        Integer ultimoOrden = null;
        Integer ultimoIdEvento = null;
        long procesados = 0L;

        while (true) {
            final List<EventoCelda> pagina = dao.listarPaginaDespuesDe(
                    ultimoOrden, ultimoIdEvento, tamanioPagina);
            if (pagina == null || pagina.isEmpty()) {
                return;
            }

            for (EventoCelda evento : pagina) {
                procesados++;
                consumidor.aceptar(evento, procesados);
            }

            // The next key comes from the last row of the page; if it lacks orden or id, no key
            // can be formed and the export fails instead of continuing.
            final EventoCelda ultimo = pagina.get(pagina.size() - 1);
            final Integer ordenActual = ultimo == null ? null : ultimo.getOrden();
            final Integer idActual = ultimo == null ? null : ultimo.getIdEvento();
            if (ordenActual == null || idActual == null) {
                throw new IllegalStateException(
                        "La exportación masiva detectó un cursor de Base de Datos inválido.");
            }
            // If the last key equals the previous page's last key, the next request would return
            // the same page again, so the loop stops with an error instead of repeating forever.
            if (ultimoOrden != null
                    && ultimoIdEvento != null
                    && ordenActual.equals(ultimoOrden)
                    && idActual.equals(ultimoIdEvento)) {
                throw new IllegalStateException(
                        "La exportación masiva detectó un cursor de Base de Datos que no avanza.");
            }
            ultimoOrden = ordenActual;
            ultimoIdEvento = idActual;

            // A page shorter than 5,000 rows means the table is exhausted: 12,000 rows end after
            // pages of 5,000, 5,000 and 2,000, while exactly 10,000 rows need a third, empty
            // request.
            if (pagina.size() < tamanioPagina) {
                return;
            }
        }
    }

    /**
     * Only sets a 5,000 ms SQLite busy timeout on the given connection.
     */
    private void configurarLecturaStreaming(Connection con) throws Exception {
        try (Statement st = con.createStatement()) {
            st.execute("PRAGMA busy_timeout = 5000;");
        }
    }

    /**
     * Returns the 15 values in the same order as the default headers; a null event or null field
     * becomes an empty string, and the numeric orden is turned into text.
     */
    private String[] valoresEvento(EventoCelda evento) {
        return new String[] {
                evento != null && evento.getOrden() != null
                        ? String.valueOf(evento.getOrden()) : "",
                valor(evento == null ? null : evento.getIdCelda()),
                valor(evento == null ? null : evento.getCalle()),
                valor(evento == null ? null : evento.getNro()),
                valor(evento == null ? null : evento.getLocalidad()),
                valor(evento == null ? null : evento.getProvincia()),
                valor(evento == null ? null : evento.getLatitud()),
                valor(evento == null ? null : evento.getLongitud()),
                valor(evento == null ? null : evento.getAzimut()),
                valor(evento == null ? null : evento.getRadioCobertura()),
                valor(evento == null ? null : evento.getApertura()),
                valor(evento == null ? null : evento.getOrigen()),
                valor(evento == null ? null : evento.getDestino()),
                valor(evento == null ? null : evento.getInicio()),
                valor(evento == null ? null : evento.getFin())
        };
    }

    /**
     * Accepts 15 headers positionally or 17 headers remapped down to 15; null or any other length
     * gives the defaults. Each blank entry is replaced by the default in the same position, and
     * the others are trimmed.
     */
    private String[] normalizarEncabezados(String[] encabezados) {
        final String[] defecto = {
                "Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia",
                "Latitud", "Longitud", "Azimut", "Radio de Cobertura",
                "Apertura", "Origen", "Destino", "Inicio", "Fin"
        };
        if (encabezados == null) {
            return defecto;
        }
        String[] origen = encabezados;
        if (encabezados.length == 17) {
            // Encabezados de la tabla completa: se omiten las columnas 11 y 12
            origen = new String[] {
                    encabezados[0], encabezados[1], encabezados[2],
                    encabezados[3], encabezados[4], encabezados[5],
                    encabezados[6], encabezados[7], encabezados[8],
                    encabezados[9], encabezados[10], encabezados[13],
                    encabezados[14], encabezados[15], encabezados[16]
            };
        } else if (encabezados.length != defecto.length) {
            return defecto;
        }
        final String[] salida = new String[defecto.length];
        for (int i = 0; i < defecto.length; i++) {
            salida[i] = origen[i] == null || origen[i].trim().isEmpty()
                    ? defecto[i] : origen[i].trim();
        }
        return salida;
    }

    /**
     * Null values are written as empty fields; every line ends with CRLF, the header line
     * included.
     */
    private void escribirFilaTexto(Writer writer,
            String[] valores,
            char separador,
            boolean csv) throws Exception {
        for (int i = 0; i < valores.length; i++) {
            if (i > 0) {
                writer.write(separador);
            }
            final String texto = valor(valores[i]);
            if (csv) {
                writer.write(escaparCsv(texto, separador));
            } else {
                writer.write(limpiarTxt(texto));
            }
        }
        writer.write("\r\n");
    }

    /**
     * A value is quoted only when it contains the separator, a quote, CR or LF, and its quotes are
     * doubled: 5"x becomes "5""x", and a;b becomes "a;b".
     */
    private String escaparCsv(String texto, char separador) {
        String valor = texto == null ? "" : texto;
        final boolean comillas = valor.indexOf(separador) >= 0
                || valor.indexOf('"') >= 0
                || valor.indexOf('\r') >= 0
                || valor.indexOf('\n') >= 0;
        valor = valor.replace("\"", "\"\"");
        return comillas ? "\"" + valor + "\"" : valor;
    }

    /**
     * TXT has no quoting, so tabs and line breaks become spaces to keep one row per line and a
     * fixed column count.
     */
    private String limpiarTxt(String texto) {
        return valor(texto).replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Ceiling division for a positive divisor: 65,536 / 65,535 gives (65,536 + 65,534) / 65,535 =
     * 2. Zero or negative values give 0, and results above Integer.MAX_VALUE are capped there.
     */
    private int enteroTecho(long valor, long divisor) {
        if (valor <= 0) {
            return 0;
        }
        final long partes = (valor + divisor - 1L) / divisor;
        return partes > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) partes;
    }

    /**
     * With a total of 4,500, progress is sent at rows 1, 2,000, 4,000 and 4,500.
     */
    private boolean debeNotificar(long procesados, long total) {
        return procesados == 1L
                || procesados == total
                || procesados % FRECUENCIA_PROGRESO == 0L;
    }

    private void notificar(ObservadorProgreso observador,
            long procesados,
            long total,
            int parte,
            int partes,
            String etapa,
            String detalle) {
        if (observador != null) {
            observador.actualizar(new ProgresoExportacionMasiva(
                    procesados, total, parte, partes, etapa, detalle));
        }
    }

    /**
     * A null control never cancels the export.
     */
    private void verificarCancelacion(ControlCancelacion control)
            throws ExportacionCanceladaException {
        if (control != null && control.estaCancelado()) {
            throw new ExportacionCanceladaException();
        }
    }

    /**
     * Works on the absolute path; a null or blank extension returns the file unchanged.
     */
    private File asegurarExtension(File archivo, String extension) {
        final String ext = extension == null ? "" : extension.trim().toLowerCase(Locale.ROOT);
        if (ext.isEmpty()) {
            return archivo;
        }
        String ruta = archivo.getAbsolutePath();
        if (!ruta.toLowerCase(Locale.ROOT).endsWith("." + ext)) {
            ruta += "." + ext;
        }
        return new File(ruta);
    }

    /**
     * Creates a missing parent folder; a parent that exists but is not a directory is rejected.
     */
    private void asegurarCarpetaDestino(File destino) {
        final File padre = destino == null ? null : destino.getParentFile();
        if (padre != null && !padre.exists() && !padre.mkdirs()) {
            throw new IllegalStateException("No se pudo crear la carpeta de destino.");
        }
        if (padre != null && !padre.isDirectory()) {
            throw new IllegalStateException("La carpeta de destino no es válida.");
        }
    }

    /**
     * The working file stays in the destination folder, so the final move happens within one file
     * system, where an atomic move is possible.
     */
    private File archivoTemporal(File destino) {
        return new File(destino.getAbsolutePath() + ".part");
    }

    /**
     * Created in the system temp folder; deleteOnExit removes any file that is not deleted
     * explicitly before the JVM exits.
     */
    private File crearTemporalInterno(String prefijo, String sufijo) throws Exception {
        final File archivo = File.createTempFile(prefijo, sufijo);
        archivo.deleteOnExit();
        return archivo;
    }

    /**
     * Recreates the parent folder if it disappeared, then replaces any existing destination. It
     * tries an atomic move first and falls back to a plain replacing move where the file system
     * does not support atomic moves.
     */
    private void moverAtomico(File origen, File destino) throws Exception {
        final File padre = destino.getParentFile();
        if (padre != null && !padre.exists() && !padre.mkdirs()) {
            throw new IllegalStateException("No se pudo crear la carpeta de destino.");
        }
        try {
            Files.move(origen.toPath(), destino.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origen.toPath(), destino.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Null is ignored and deletion errors are swallowed, so cleanup in catch and finally blocks
     * cannot replace the exception being handled.
     */
    private void eliminarSilencioso(File archivo) {
        if (archivo != null) {
            try {
                Files.deleteIfExists(archivo.toPath());
            } catch (Exception ignorado) {
            }
        }
    }

    /**
     * Copies the whole file into a new entry in 128 KB chunks; the caller must close the part's
     * writer first, because the file has to be complete before it is read.
     */
    private void agregarArchivoZip(ZipOutputStream zip, File archivo, String nombre)
            throws Exception {
        zip.putNextEntry(new ZipEntry(nombre));
        try (InputStream in = new FileInputStream(archivo)) {
            byte[] buffer = new byte[128 * 1024];
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    zip.write(buffer, 0, leidos);
                }
            }
        }
        zip.closeEntry();
    }

    /**
     * Plain text with CRLF line endings, encoded as UTF-8, stamped with local time; parts are
     * numbered from 1 in the order they were added to the list.
     */
    private void agregarManifiesto(ZipOutputStream zip,
            FormatoExportacionMasiva formato,
            long total,
            List<ParteGenerada> partes) throws Exception {
        final StringBuilder sb = new StringBuilder();
        sb.append("BELDELOR - MANIFIESTO DE EXPORTACIÓN MASIVA\r\n");
        sb.append("Generado: ").append(LocalDateTime.now().format(FORMATO_MANIFIESTO)).append("\r\n");
        sb.append("Formato: ").append(formato.getEtiqueta()).append("\r\n");
        sb.append("Eventos totales: ").append(total).append("\r\n");
        sb.append("Partes: ").append(partes.size()).append("\r\n\r\n");
        for (int i = 0; i < partes.size(); i++) {
            final ParteGenerada p = partes.get(i);
            sb.append("PARTE ").append(i + 1).append("\r\n");
            sb.append("Archivo: ").append(p.nombre).append("\r\n");
            sb.append("Eventos: ").append(p.registros).append("\r\n");
            sb.append("Rango secuencial: ").append(p.desde).append(" - ").append(p.hasta).append("\r\n");
            sb.append("SHA-256: ").append(p.sha256).append("\r\n\r\n");
        }
        zip.putNextEntry(new ZipEntry("MANIFIESTO.txt"));
        zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Reads the file in 128 KB chunks and returns the digest as 64 lowercase hex characters.
     */
    private String sha256(File archivo) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(archivo)) {
            byte[] buffer = new byte[128 * 1024];
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    digest.update(buffer, 0, leidos);
                }
            }
        }
        final StringBuilder sb = new StringBuilder(64);
        for (byte b : digest.digest()) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * A failure to audit is only added as an observation; it does not undo a successful export.
     */
    private void registrarAuditoria(FormatoExportacionMasiva formato,
            ResultadoExportacionMasiva resultado,
            PlanExportacionMasiva plan) {
        try {
            new ServicioAuditoria().registrar(
                    "EXPORTACION",
                    "EXPORTACION_MASIVA_" + formato.name(),
                    "HF34; fuente=BASE_DATOS_LOCAL; archivo="
                            + (resultado.getArchivoGenerado() == null
                            ? "" : resultado.getArchivoGenerado().getAbsolutePath())
                            + "; partes=" + resultado.getArchivosInternos()
                            + "; " + plan.getDescripcion(),
                    convertirCantidadInt(resultado.getRegistrosExportados()));
        } catch (Exception ex) {
                resultado.agregarObservacion(
                        "No se pudo registrar la auditoría local: " + ex.getMessage());
        }
    }

    /**
     * Does nothing without an active preparation. The state is the observation state when any row
     * was omitted. If the trace service fails or returns a record without positive export and
     * operation ids, the final file is deleted, its path cleared, and an exception raised.
     */
    private void registrarForenseExitoso(PreparacionExportacionForense preparacion,
            ResultadoExportacionMasiva resultado,
            ServicioTrazabilidadExportacionForense trazabilidad) throws Exception {
        if (preparacion == null || !preparacion.isActiva()) {
            return;
        }

        final ResultadoExportacionForense forense = new ResultadoExportacionForense();
        forense.setEstado(resultado.getRegistrosOmitidos() > 0
                ? EstadoExportacionForense.GENERADA_CON_OBSERVACIONES
                : EstadoExportacionForense.GENERADA);
        forense.setArchivoGenerado(resultado.getArchivoGenerado());
        forense.setMensaje(resultado.getMensaje());
        forense.setCantidadRegistrosExportados(
                convertirCantidadInt(resultado.getRegistrosExportados()));
        forense.setCantidadRegistrosOmitidos(
                convertirCantidadInt(resultado.getRegistrosOmitidos()));
        forense.setObservaciones(String.join(" | ", resultado.getObservaciones()));

        // An exception from the trace service is folded into a null record, so both failure paths
        // lead to the same file deletion.
        RegistroExportacionForense registro;
        try {
            registro = trazabilidad.registrarResultado(preparacion, forense);
        } catch (Exception ex) {
            registro = null;
        }
        if (registro == null
                || registro.getIdExportacion() <= 0
                || registro.getIdOperacion() <= 0) {
            eliminarSilencioso(resultado.getArchivoGenerado());
            resultado.setArchivoGenerado(null);
            throw new IllegalStateException(
                    "La exportación fue generada, pero no pudo confirmarse su registro "
                            + "forense. El archivo fue eliminado.");
        }
    }

    /**
     * Records the cancelled state with the counters reached so far; a failure to record it becomes
     * an observation on the result.
     */
    private void registrarForenseCancelado(PreparacionExportacionForense preparacion,
            ResultadoExportacionMasiva resultado) {
        if (preparacion == null || !preparacion.isActiva()) {
            return;
        }
        try {
            final ResultadoExportacionForense forense = new ResultadoExportacionForense();
            forense.setEstado(EstadoExportacionForense.CANCELADA);
            forense.setMensaje(resultado.getMensaje());
            forense.setCantidadRegistrosExportados(
                    convertirCantidadInt(resultado.getRegistrosExportados()));
            forense.setCantidadRegistrosOmitidos(
                    convertirCantidadInt(resultado.getRegistrosOmitidos()));
            new ServicioTrazabilidadExportacionForense()
                    .registrarResultado(preparacion, forense);
        } catch (Exception ex) {
                resultado.agregarObservacion(
                        "No se pudo registrar la cancelación forense: " + ex.getMessage());
        }
    }

    /**
     * Errors while recording the failure are swallowed, so the result keeps the message of the
     * original failure.
     */
    private void registrarForenseFallido(PreparacionExportacionForense preparacion,
            Exception error) {
        if (preparacion == null || !preparacion.isActiva()) {
            return;
        }
        try {
            new ServicioTrazabilidadExportacionForense().registrarFallo(
                    preparacion,
                    "Falló la exportación masiva HF34.",
                    error == null ? "" : valor(error.getMessage()));
        } catch (Exception ignorado) {
        }
    }

    /**
     * Clamps to the range 0 to Integer.MAX_VALUE: 3,000,000,000 becomes 2,147,483,647 and -5
     * becomes 0.
     */
    private int convertirCantidadInt(long cantidad) {
        return cantidad > Integer.MAX_VALUE
                ? Integer.MAX_VALUE : (int) Math.max(0L, cantidad);
    }

    private String valor(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * Holds one SXSSF workbook that fills up to maxHojas sheets in turn. hojaGlobalInicial offsets
     * the sheet names across files, filaHoja is the next row index in the current sheet, and
     * cantidadEventos counts rows across all sheets.
     */
    private static final class XlsxParteWriter implements AutoCloseable {
        private final String[] encabezados;
        private final int hojaGlobalInicial;
        private final int maxHojas;
        private SXSSFWorkbook workbook;
        private CellStyle estiloEncabezado;
        private CellStyle estiloTexto;
        private Sheet hoja;
        private int hojaLocal;
        private int filaHoja;
        private long cantidadEventos;

        private XlsxParteWriter(String[] encabezados,
                int hojaGlobalInicial,
                int maxHojas) {
            this.encabezados = encabezados;
            this.hojaGlobalInicial = hojaGlobalInicial;
            this.maxHojas = Math.max(1, maxHojas);
            this.workbook = new SXSSFWorkbook(VENTANA_SXSSF);
            // Compresses the temporary files SXSSF uses for rows flushed out of its memory window.
            this.workbook.setCompressTempFiles(true);
            this.estiloEncabezado = crearEstiloEncabezado(workbook);
            this.estiloTexto = workbook.createCellStyle();
            crearNuevaHoja();
        }

        /**
         * A sheet is full once rows 1 to 1,048,575 are written, because filaHoja then equals
         * 1,048,576. A new sheet is opened if the file has room; otherwise false tells the caller
         * to start a new part.
         */
        private boolean aceptar(EventoCelda evento) {
            if (filaHoja > MAX_EVENTOS_HOJA_XLSX) {
                if (hojaLocal >= maxHojas) {
                    return false;
                }
                crearNuevaHoja();
            }
            final Row fila = hoja.createRow(filaHoja++);
            escribirEventoExcel(fila, evento, estiloTexto);
            cantidadEventos++;
            return true;
        }

        /**
         * The global sheet number is hojaGlobalInicial + hojaLocal - 1, so starting sheet 5 with
         * local sheet 2 gives GENERAL_006; each new sheet gets headers and widths, and writing
         * resumes at row 1.
         */
        private void crearNuevaHoja() {
            hojaLocal++;
            final int numeroGlobal = hojaGlobalInicial + hojaLocal - 1;
            final String nombre = String.format(Locale.ROOT, "GENERAL_%03d", numeroGlobal);
            hoja = workbook.createSheet(nombre);
            crearEncabezadosExcel(hoja, encabezados, estiloEncabezado);
            aplicarAnchos(hoja);
            filaHoja = 1;
        }

        /**
         * The %,d pattern with Locale.ROOT groups thousands with commas, for example "GENERAL_002
         * - fila 12,345".
         */
        private String getDetalleActual() {
            final int numeroGlobal = hojaGlobalInicial + hojaLocal - 1;
            return String.format(Locale.ROOT, "GENERAL_%03d - fila %,d",
                    numeroGlobal, filaHoja);
        }

        private void escribirEn(File archivo) throws Exception {
            try (OutputStream out = new FileOutputStream(archivo)) {
                workbook.write(out);
            }
        }

        /**
         * dispose runs in finally so SXSSF temporary files are removed even if close throws;
         * setting the workbook to null makes later calls do nothing.
         */
        @Override
        public void close() throws Exception {
            if (workbook != null) {
                try {
                    workbook.close();
                } finally {
                    workbook.dispose();
                    workbook = null;
                }
            }
        }
    }

    /**
     * An in-memory HSSF workbook with one "GENERAL" sheet; fila is the next row index, and rows
     * are refused from index 65,536 on.
     */
    private static final class XlsParteWriter implements AutoCloseable {
        private final HSSFWorkbook workbook = new HSSFWorkbook();
        private final Sheet hoja;
        private final CellStyle estiloTexto;
        private int fila;

        private XlsParteWriter(String[] encabezados) {
            final CellStyle estiloEncabezado = crearEstiloEncabezado(workbook);
            this.estiloTexto = workbook.createCellStyle();
            this.hoja = workbook.createSheet("GENERAL");
            crearEncabezadosExcel(hoja, encabezados, estiloEncabezado);
            aplicarAnchos(hoja);
            this.fila = 1;
        }

        private boolean aceptar(EventoCelda evento) {
            if (fila > MAX_EVENTOS_HOJA_XLS) {
                return false;
            }
            final Row row = hoja.createRow(fila++);
            escribirEventoExcel(row, evento, estiloTexto);
            return true;
        }

        /**
         * Row 0 holds headers, so the next index minus one is the number of events written.
         */
        private int getCantidadEventos() {
            return fila - 1;
        }

        private void escribirEn(File archivo) throws Exception {
            try (OutputStream out = new FileOutputStream(archivo)) {
                workbook.write(out);
            }
        }

        @Override
        public void close() throws Exception {
            workbook.close();
        }
    }

    /**
     * Creates one bold style per workbook, which is then reused for every header cell instead of
     * creating a style per cell.
     */
    private static CellStyle crearEstiloEncabezado(Workbook workbook) {
        final CellStyle estilo = workbook.createCellStyle();
        final Font fuente = workbook.createFont();
        fuente.setBold(true);
        estilo.setFont(fuente);
        return estilo;
    }

    /**
     * Writes the header row at index 0 and freezes it so it stays visible while scrolling.
     */
    private static void crearEncabezadosExcel(Sheet hoja,
            String[] encabezados,
            CellStyle estilo) {
        final Row fila = hoja.createRow(0);
        for (int i = 0; i < encabezados.length; i++) {
            final Cell celda = fila.createCell(i);
            celda.setCellValue(encabezados[i]);
            celda.setCellStyle(estilo);
        }
        hoja.createFreezePane(0, 1);
    }

    /**
     * Every value is written as text with the shared style. Texts longer than 32,767 characters,
     * the Excel cell limit, are cut to that length because POI rejects longer cell strings.
     */
    private static void escribirEventoExcel(Row fila,
            EventoCelda evento,
            CellStyle estilo) {
        final String[] valores = {
                evento != null && evento.getOrden() != null
                        ? String.valueOf(evento.getOrden()) : "",
                evento == null ? "" : valorEstatico(evento.getIdCelda()),
                evento == null ? "" : valorEstatico(evento.getCalle()),
                evento == null ? "" : valorEstatico(evento.getNro()),
                evento == null ? "" : valorEstatico(evento.getLocalidad()),
                evento == null ? "" : valorEstatico(evento.getProvincia()),
                evento == null ? "" : valorEstatico(evento.getLatitud()),
                evento == null ? "" : valorEstatico(evento.getLongitud()),
                evento == null ? "" : valorEstatico(evento.getAzimut()),
                evento == null ? "" : valorEstatico(evento.getRadioCobertura()),
                evento == null ? "" : valorEstatico(evento.getApertura()),
                evento == null ? "" : valorEstatico(evento.getOrigen()),
                evento == null ? "" : valorEstatico(evento.getDestino()),
                evento == null ? "" : valorEstatico(evento.getInicio()),
                evento == null ? "" : valorEstatico(evento.getFin())
        };
        for (int i = 0; i < valores.length; i++) {
            final Cell celda = fila.createCell(i);
            String texto = valores[i];
            if (texto.length() > 32_767) {
                texto = texto.substring(0, 32_767);
            }
            celda.setCellValue(texto);
            celda.setCellStyle(estilo);
        }
    }

    private static String valorEstatico(String texto) { return texto == null ? "" : texto; }

    /**
     * Widths are in 1/256 of a character, so 2500 is about 9.8 characters.
     */
    private static void aplicarAnchos(Sheet hoja) {
        final int[] anchos = {2500, 5000, 6000, 2500, 5000, 5000, 3500, 3500, 2500,
                4200, 3000, 5000, 6500, 5000, 5000, 5200, 5200};
        for (int i = 0; i < anchos.length; i++) {
            hoja.setColumnWidth(i, anchos[i]);
        }
    }

    /**
     * A KMZ is a ZIP whose doc.kml entry holds the KML. The constructor opens that entry and
     * writes the document header, each write call appends one Placemark, and close writes the
     * closing tags and adds the icon entry. The file is only a complete KMZ after close.
     */
    private static final class KmzWriter implements AutoCloseable {
        private final ZipOutputStream zip;
        private final OutputStreamWriter writer;
        private boolean entradaKmlAbierta;

        private KmzWriter(File archivo, String nombreDocumento) throws Exception {
            this.zip = new ZipOutputStream(new FileOutputStream(archivo));
            this.zip.putNextEntry(new ZipEntry("doc.kml"));
            this.entradaKmlAbierta = true;
            // The text writer sits on top of the zip stream, so flushing it pushes text into
            // whichever entry is open.
            this.writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
            writer.write("<name>" + escaparXml(nombreDocumento) + "</name>\n");
            writer.write("<visibility>0</visibility><open>0</open>\n");
        }

        /**
         * Returns false for a null event or for values that do not form a valid geometry. The fill
         * color comes from the radius through the configuration and gets its polygon opacity
         * there.
         */
        private boolean escribirEvento(EventoCelda evento,
                ConfiguracionExportacionKMZ config) throws Exception {
            if (evento == null) {
                return false;
            }
            final DatosGeometria g = geometriaEvento(evento, config);
            if (g == null) {
                return false;
            }
            final String colorBase = config.obtenerColorParaRadio(g.radioKm);
            final String color = config.aplicarOpacidadPoligono(colorBase);
            final String nombre = "Ord. "
                    + String.valueOf(evento.getOrden() == null ? "-" : evento.getOrden())
                    + " - " + valorEstatico(evento.getIdCelda());

            writer.write("<Placemark>\n<name>" + escaparXml(nombre) + "</name>\n");
            escribirEstilo(writer, color);
            writer.write("<ExtendedData>\n");
            data(writer, "ORDEN", evento.getOrden() == null ? "" : String.valueOf(evento.getOrden()));
            data(writer, "ID_EVENTO", evento.getIdEvento() == null ? "" : String.valueOf(evento.getIdEvento()));
            data(writer, "ID_CELDA", evento.getIdCelda());
            data(writer, "CALLE", evento.getCalle());
            data(writer, "NRO", evento.getNro());
            data(writer, "LOCALIDAD", evento.getLocalidad());
            data(writer, "PROVINCIA", evento.getProvincia());
            data(writer, "LATITUD", evento.getLatitud());
            data(writer, "LONGITUD", evento.getLongitud());
            data(writer, "AZIMUT", evento.getAzimut());
            data(writer, "RADIO", evento.getRadioCobertura());
            data(writer, "APERTURA", evento.getApertura());
            data(writer, "ORIGEN", evento.getOrigen());
            data(writer, "DESTINO_TIPO", evento.getDestino());
            data(writer, "INICIO", evento.getInicio());
            data(writer, "FIN_DURACION", evento.getFin());
            data(writer, "MODO_OPERACION", evento.getModoOperacion());
            writer.write("</ExtendedData>\n");
            escribirGeometria(writer, g);
            writer.write("</Placemark>\n");
            return true;
        }

        /**
         * Same layout as a single event, but the color arrives precomputed and the data fields
         * describe the group rather than one event.
         */
        private boolean escribirHuella(long numero,
                double latitud,
                double longitud,
                double azimut,
                double radio,
                double apertura,
                int frecuencia,
                String idCeldaReferencia,
                String inicioMin,
                String inicioMax,
                int abonadosDistintos,
                String color,
                ConfiguracionExportacionKMZ config) throws Exception {
            final DatosGeometria g = geometriaValores(latitud, longitud, azimut,
                    radio, apertura, config);
            if (g == null) {
                return false;
            }
            writer.write("<Placemark>\n<name>Huella técnica " + numero + "</name>\n");
            escribirEstilo(writer, color);
            writer.write("<ExtendedData>\n");
            data(writer, "TIPO_REPRESENTACION", "HUELLA_TECNICA_BELDELOR");
            data(writer, "FRECUENCIA_EVENTOS", String.valueOf(frecuencia));
            data(writer, "ABONADOS_DISTINTOS", String.valueOf(abonadosDistintos));
            data(writer, "ID_CELDA_REFERENCIA", idCeldaReferencia);
            data(writer, "INICIO_MIN", inicioMin);
            data(writer, "INICIO_MAX", inicioMax);
            data(writer, "LATITUD", String.valueOf(latitud));
            data(writer, "LONGITUD", String.valueOf(longitud));
            data(writer, "AZIMUT", String.valueOf(azimut));
            data(writer, "RADIO", String.valueOf(radio));
            data(writer, "APERTURA", String.valueOf(apertura));
            data(writer, "ACLARACION", "Misma representación cartográfica por huella técnica; no implica identidad de antena física.");
            writer.write("</ExtendedData>\n");
            escribirGeometria(writer, g);
            writer.write("</Placemark>\n");
            return true;
        }

        /**
         * The icon href names the ANTENA.png entry added at close, relative to the KMZ. Outlines
         * are opaque black and the fill uses the KML aabbggrr color string.
         */
        private static void escribirEstilo(Writer writer, String color) throws Exception {
            writer.write("<Style>\n");
            writer.write("<IconStyle><scale>1.0</scale><Icon><href>ANTENA.png</href></Icon></IconStyle>\n");
            writer.write("<LineStyle><color>ff000000</color><width>1</width></LineStyle>\n");
            writer.write("<PolyStyle><color>" + escaparXml(color)
                    + "</color></PolyStyle>\n</Style>\n");
        }

        /**
         * KML coordinates are longitude,latitude,altitude, so the longitude is written first; each
         * placemark holds a point at the site and the sector polygon.
         */
        private static void escribirGeometria(Writer writer, DatosGeometria g) throws Exception {
            writer.write("<MultiGeometry>\n<Point><coordinates>");
            writer.write(formatoNumero(g.longitud) + "," + formatoNumero(g.latitud) + ",0");
            writer.write("</coordinates></Point>\n");
            writer.write("<Polygon><outerBoundaryIs><LinearRing><coordinates>\n");
            writer.write(g.coordenadas);
            writer.write("</coordinates></LinearRing></outerBoundaryIs></Polygon>\n");
            writer.write("</MultiGeometry>\n");
        }

        private static void data(Writer writer, String nombre, String valor) throws Exception {
            writer.write("<Data name=\"" + escaparXml(nombre) + "\"><value>"
                    + escaparXml(valor) + "</value></Data>\n");
        }

        /**
         * Keeps the first failure while still trying to close the zip stream, then rethrows it.
         * The flag prevents closing the KML entry twice.
         */
        @Override
        public void close() throws Exception {
            Exception error = null;
            try {
                writer.write("</Document>\n</kml>\n");
                writer.flush();
                if (entradaKmlAbierta) {
                    zip.closeEntry();
                    entradaKmlAbierta = false;
                }
                agregarIcono(zip);
            } catch (Exception ex) {
                error = ex;
            }
            try {
                zip.close();
            } catch (Exception ex) {
                if (error == null) {
                    error = ex;
                }
            }
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * A validated center, the radius converted to km, and the polygon ring already formatted as
     * KML coordinate lines.
     */
    private static final class DatosGeometria {
        private final double latitud;
        private final double longitud;
        private final double radioKm;
        private final String coordenadas;

        private DatosGeometria(double latitud,
                double longitud,
                double radioKm,
                String coordenadas) {
            this.latitud = latitud;
            this.longitud = longitud;
            this.radioKm = radioKm;
            this.coordenadas = coordenadas;
        }
    }

    /**
     * Any parse error, including a null field or non-numeric text, gives null, so the row is
     * counted as omitted.
     */
    private static DatosGeometria geometriaEvento(EventoCelda evento,
            ConfiguracionExportacionKMZ config) {
        try {
            return geometriaValores(parseDouble(evento.getLatitud()),
                    parseDouble(evento.getLongitud()), parseDouble(evento.getAzimut()),
                    parseDouble(evento.getRadioCobertura()), parseDouble(evento.getApertura()),
                    config);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rejects non-finite or out-of-range latitude, longitude or azimuth, and any radius that is
     * not positive. An aperture outside 10 to 360 takes the configured default. The radius is read
     * as km or metres depending on the configuration, so 1500 in metres becomes 1.5 km.
     */
    private static DatosGeometria geometriaValores(double latitud,
            double longitud,
            double azimut,
            double radio,
            double apertura,
            ConfiguracionExportacionKMZ config) {
        if (!Double.isFinite(latitud) || latitud < -90 || latitud > 90
                || !Double.isFinite(longitud) || longitud < -180 || longitud > 180
                || !Double.isFinite(azimut) || azimut < 0 || azimut > 360
                || !Double.isFinite(radio) || radio <= 0) {
            return null;
        }
        ConfiguracionExportacionKMZ cfg = config == null
                ? ConfiguracionExportacionKMZ.crearPorDefecto("BELDELOR") : config;
        if (!Double.isFinite(apertura) || apertura < 10 || apertura > 360) {
            apertura = cfg.getAperturaPorDefecto();
        }
        double radioKm = cfg.isRadioEnKilometros() ? radio : radio / 1000.0;
        if (radioKm <= 0) {
            radioKm = 0.001;
        }
        final String coordenadas = generarCoordenadasPoligono(latitud, longitud, azimut,
                radioKm, apertura, cfg.obtenerPasoGrados());
        return new DatosGeometria(latitud, longitud, radioKm, coordenadas);
    }

    /**
     * Builds a closed ring from the center along the arc from azimut - apertura/2 to azimut +
     * apertura/2 in steps of paso degrees, then back to the center. Azimut 90, apertura 60 and
     * paso 5 give arc points at 60, 65 and so on up to 120, 15 points in all.
     */
    private static String generarCoordenadasPoligono(double latitud,
            double longitud,
            double azimut,
            double radioKm,
            double apertura,
            int pasoGrados) {
        final int paso = Math.max(1, pasoGrados);
        final StringBuilder sb = new StringBuilder();
        final double inicio = azimut - apertura / 2.0;
        final double fin = azimut + apertura / 2.0;

        sb.append(formatoNumero(longitud)).append(',')
          .append(formatoNumero(latitud)).append(",0\n");

        for (double angulo = inicio; angulo <= fin; angulo += paso) {
            final double[] punto = calcularDestino(latitud, longitud, radioKm,
                    normalizarGrados(angulo));
            sb.append(formatoNumero(punto[1])).append(',')
              .append(formatoNumero(punto[0])).append(",0\n");
        }
        // When the span is not a multiple of the step, the loop stops before fin, so the end point
        // is added: apertura 62 around 90 stops at 119 and then adds 121.
        if (Math.abs((fin - inicio) % paso) > 1e-7) {
            final double[] punto = calcularDestino(latitud, longitud, radioKm,
                    normalizarGrados(fin));
            sb.append(formatoNumero(punto[1])).append(',')
              .append(formatoNumero(punto[0])).append(",0\n");
        }
        sb.append(formatoNumero(longitud)).append(',')
          .append(formatoNumero(latitud)).append(",0\n");
        return sb.toString();
    }

    /**
     * Spherical destination formula: from a start point, bearing and distance, it computes the end
     * point on a sphere of radius RADIO_TIERRA_KM and returns {latitude, longitude} in degrees.
     */
    private static double[] calcularDestino(double latitud,
            double longitud,
            double distanciaKm,
            double rumboGrados) {
        final double lat1 = Math.toRadians(latitud);
        final double lon1 = Math.toRadians(longitud);
        final double brng = Math.toRadians(rumboGrados);
        final double d = distanciaKm / RADIO_TIERRA_KM;

        final double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
                + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
        final double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));

        // Wraps the longitude into the range [-π, π), so an eastward result of 190 degrees comes
        // back as -170.
        double lon = (lon2 + 3.0 * Math.PI) % (2.0 * Math.PI) - Math.PI;
        return new double[] {Math.toDegrees(lat2), Math.toDegrees(lon)};
    }

    /**
     * Maps any angle into [0, 360): -30 becomes 330 and 370 becomes 10.
     */
    private static double normalizarGrados(double grados) {
        final double r = grados % 360.0;
        return r < 0 ? r + 360.0 : r;
    }

    /**
     * Accepts a decimal comma and surrounding spaces, so " -34,6 " parses as -34.6; null throws
     * the same exception type as bad text, and geometriaEvento catches both.
     */
    private static double parseDouble(String texto) {
        if (texto == null) {
            throw new NumberFormatException("nulo");
        }
        return Double.parseDouble(texto.trim().replace(',', '.'));
    }

    /**
     * Locale.US forces a decimal dot whatever the default locale is, and every value gets 8
     * decimals.
     */
    private static String formatoNumero(double valor) {
        return String.format(Locale.US, "%.8f", valor);
    }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped a second time.
     */
    private static String escaparXml(String texto) {
        final String s = texto == null ? "" : texto;
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Tries the classpath paths in order and adds the first one found as the ANTENA.png entry; if
     * none is found or reading fails, the KMZ simply has no icon entry.
     */
    private static void agregarIcono(ZipOutputStream zip) {
        final String[] rutas = {"/Imágenes/ANTENA.png", "/Imagenes/ANTENA.png", "/ANTENA.png"};
        for (String ruta : rutas) {
            try (InputStream in = ServicioExportacionMasiva.class.getResourceAsStream(ruta)) {
                if (in == null) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry("ANTENA.png"));
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = in.read(buffer)) >= 0) {
                    if (leidos > 0) {
                        zip.write(buffer, 0, leidos);
                    }
                }
                zip.closeEntry();
                return;
            } catch (Exception ignorado) {
            }
        }
    }

    /**
     * Maps group size to an opacity from 20 to 100 on a log scale: with a largest group of 1,000,
     * a group of 10 gives log 10 / log 1000 = 1/3, so 20 + 27 = 47. Size 1 or a largest group of 1
     * gives 20.
     */
    private int calcularOpacidad(int cantidadApariciones, int maximoVista) {
        final int cantidad = Math.max(1, cantidadApariciones);
        final int maximo = Math.max(1, maximoVista);
        if (cantidad <= 1 || maximo <= 1) {
            return 20;
        }
        final double denominador = Math.log(maximo);
        if (!Double.isFinite(denominador) || denominador <= 0) {
            return 20;
        }
        double intensidad = Math.log(cantidad) / denominador;
        intensidad = Math.max(0.0, Math.min(1.0, intensidad));
        final int opacidad = 20 + (int) Math.round(80.0 * intensidad);
        return Math.max(20, Math.min(100, opacidad));
    }

    /**
     * Parses the comma-separated "#RRGGBB" entries from GROUP_CONCAT, drops duplicates and
     * averages each channel. With no valid entry it falls back to the configured radius color,
     * read as bbggrr after dropping two leading alpha characters, or gray. Output is KML aabbggrr:
     * #FF0000 and #0000FF at opacity 50 give "80800080".
     */
    private String mezclarColoresKml(String coloresRgb,
            double radio,
            int opacidad,
            ConfiguracionExportacionKMZ config) {
        final Set<Integer> colores = new LinkedHashSet<>();
        if (coloresRgb != null && !coloresRgb.trim().isEmpty()) {
            for (String parte : coloresRgb.split(",")) {
                final String valor = parte == null ? "" : parte.trim();
                if (valor.matches("(?i)^#[0-9A-F]{6}$")) {
                    colores.add(Integer.parseInt(valor.substring(1), 16));
                }
            }
        }

        final int r;
        final int g;
        final int b;
        if (colores.isEmpty()) {
            // The radius is converted the same way as in geometriaValores, so the fallback color
            // matches the one used for event-by-event placemarks.
            final double radioParaColor = config.isRadioEnKilometros() ? radio : radio / 1000.0;
            final String base = config.obtenerColorParaRadio(radioParaColor);
            String seis = base == null ? "" : base.trim();
            if (seis.length() == 8) {
                seis = seis.substring(2);
            }
            if (seis.matches("(?i)^[0-9A-F]{6}$")) {
                b = Integer.parseInt(seis.substring(0, 2), 16);
                g = Integer.parseInt(seis.substring(2, 4), 16);
                r = Integer.parseInt(seis.substring(4, 6), 16);
            } else {
                r = 0x80;
                g = 0x80;
                b = 0x80;
            }
        } else {
            long sumaR = 0;
            long sumaG = 0;
            long sumaB = 0;
            for (Integer rgb : colores) {
                sumaR += (rgb >> 16) & 0xFF;
                sumaG += (rgb >> 8) & 0xFF;
                sumaB += rgb & 0xFF;
            }
            r = (int) Math.round((double) sumaR / colores.size());
            g = (int) Math.round((double) sumaG / colores.size());
            b = (int) Math.round((double) sumaB / colores.size());
        }

        // Opacity percent is scaled to a byte: 50 gives round(127.5) = 128, written as 80 in hex.
        final int alpha = (int) Math.round(255.0 * opacidad / 100.0);
        return String.format(Locale.ROOT, "%02x%02x%02x%02x", alpha, b, g, r);
    }
}
