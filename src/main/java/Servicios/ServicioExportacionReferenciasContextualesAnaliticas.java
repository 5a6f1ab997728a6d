/*
 * Exports to XLSX every record reference that supports one analysis result, walking the records
 * with the same query used by the contextual-references view. exportarSinRegistrar streams each
 * record from ServicioReferenciasContextualesAnaliticas.recorrer into a REFERENCIAS sheet, and
 * also into a VIAJES sheet once per trip or route the record belongs to. Hoja splits both sheets
 * into continuation sheets, while totals and the time span accumulate. LEER PRIMERO is filled
 * after the walk because it needs those totals. The workbook goes to a ".part" file that is moved
 * into place and hashed, and exportar wraps this with context validation and forensic
 * registration.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.FilaReferenciaContextualAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.ResultadoExportacionForense;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Exporta a XLSX el subconjunto completo de referencias que sustenta un resultado analítico,
 * resuelto con la misma consulta exacta que la vista de referencias contextuales.
 */
public final class ServicioExportacionReferenciasContextualesAnaliticas {

    /**
     * Template identifier written on the summary sheet.
     */
    public static final String VERSION_PLANTILLA = "REFERENCIAS-CONTEXTUALES-XLSX-R3-2026.09";
    /**
     * Format for record moments, the summary period and the generation time.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /** Rows per sheet before a continuation sheet is opened (Excel allows 1,048,576). */
    private static final int MAX_FILAS_HOJA = 1_000_000;
    /**
     * Excel's maximum number of characters in one cell; ajustar cuts longer values to this length.
     */
    private static final int LIMITE_CELDA = 32_767;

    /**
     * Header of the REFERENCIAS sheet. The refs.fila call passes its values in this exact order,
     * so the two must change together.
     */
    private static final String[] COLUMNAS = {"Referencia documental", "ID persistente", "Ord. / Localizador",
            "Fecha y hora", "Repositorio", "Tipo", "Modo registrado", "Número A", "Número B",
            "Duración / volumen", "Celda", "Localidad", "Provincia", "IMEI", "IMSI", "IP", "Tipo tráfico",
            "Procedencia", "Archivo original GENERAL", "SHA-256 original GENERAL", "Fila / registro origen",
            "ID importación", "Tipo fuente importación", "Fecha importación"};
    /**
     * Header of the VIAJES sheet, matched by position with the viajes.fila call.
     */
    private static final String[] COLUMNAS_VIAJES = {"Viaje / recorrido", "Orden en viaje", "Referencia documental", "ID persistente",
            "Fecha y hora", "Repositorio", "Número A", "Número B", "Celda", "Localidad", "Provincia"};

    public static final class Resultado {
        private final File archivo;
        /**
         * Count of references walked, kept as a long; exportar narrows it with cantidad for the
         * forensic record.
         */
        private final long registros;
        private final String sha256;

        Resultado(File archivo, long registros, String sha256) {
            this.archivo = archivo;
            this.registros = registros;
            this.sha256 = sha256;
        }

        public File getArchivo() { return archivo; }
        public long getRegistros() { return registros; }
        public String getSha256() { return sha256; }
    }

    /**
     * Writes the workbook and, with an active forensic session, registers it in the session's
     * chain. The analysis context is validated before any file is written; a failed registration
     * removes the file.
     */
    public Resultado exportar(ResultadoAnalisisUnificado resultado,
                              ConsultaReferenciasContextualesAnaliticas consulta,
                              File destino) throws Exception {
        // Inputs and the analysis context are checked before any preparation is made or any file
        // exists.
        validar(resultado, consulta, destino);
        ServicioTrazabilidadExportacionForense trazabilidad = new ServicioTrazabilidadExportacionForense();
        trazabilidad.validarContextoAnaliticoVigente(resultado.getIdAnalisis());
        // The file name is fixed before preparation, so "informe" becomes "informe.xlsx" and the
        // record matches the file.
        File archivo = conExtension(destino);
        String detalle = detalleForense(resultado, consulta);
        // Prepared with 0 records because the count is known only after the walk; the real count
        // goes into the result below.
        PreparacionExportacionForense preparacion = trazabilidad.prepararExportacion(
                "REFERENCIAS_CONTEXTUALES_ANALITICAS_XLSX", "XLSX", "MODULO_ANALITICO",
                archivo, 0, null, detalle);
        Resultado r;
        try {
            // exportarSinRegistrar cleans up its own .part on failure, so here the failure is only
            // recorded before rethrowing.
            r = exportarSinRegistrar(resultado, consulta, archivo);
        } catch (Exception ex) {
            registrarFallo(trazabilidad, preparacion, "No se pudo exportar el XLSX de referencias contextuales.", ex);
            throw ex;
        }
        // With no active session, the written file is returned without any registration.
        if (preparacion.isActiva()) {
            ResultadoExportacionForense rf = new ResultadoExportacionForense();
            rf.setEstado(EstadoExportacionForense.GENERADA);
            rf.setArchivoGenerado(r.getArchivo());
            rf.setMensaje("Referencias contextuales exportadas correctamente.");
            // The long count is clamped to int range for this field; the full count still appears
            // in the observations.
            rf.setCantidadRegistrosExportados(cantidad(r.getRegistros()));
            rf.setCantidadRegistrosOmitidos(0);
            rf.setObservaciones(detalle + " | Referencias=" + r.getRegistros() + " | SHA-256=" + r.getSha256());
            try {
                trazabilidad.registrarResultadosAtomicos(Collections.singletonList(preparacion),
                        Collections.singletonList(rf));
            } catch (RuntimeException ex) {
                // A registration failure deletes the already published file so no unregistered
                // export remains, then rethrows.
                Files.deleteIfExists(r.getArchivo().toPath());
                throw ex;
            }
        }
        return r;
    }

    /**
     * Writes the workbook to destino (through a ".part" file) without forensic registration; the
     * caller registers it together with its own outputs.
     */
    Resultado exportarSinRegistrar(ResultadoAnalisisUnificado resultado,
                                   ConsultaReferenciasContextualesAnaliticas consulta,
                                   File destino) throws Exception {
        // Validated again because this method can also be called without going through exportar.
        validar(resultado, consulta, destino);
        File archivo = destino.getAbsoluteFile();
        // Missing parent folders are created; an existing folder is left as it is.
        if (archivo.getParentFile() != null) Files.createDirectories(archivo.getParentFile().toPath());
        // Written next to the target so the final move stays in the same folder; a leftover .part
        // is removed first.
        File temporal = new File(archivo.getAbsolutePath() + ".part");
        Files.deleteIfExists(temporal.toPath());
        // Streaming workbook that keeps 200 rows per sheet in memory and sends older rows to
        // compressed temporary files, so very large reference sets fit.
        SXSSFWorkbook libro = new SXSSFWorkbook(200);
        libro.setCompressTempFiles(true);
        // One-element arrays let the callback below update counters, since a lambda can only
        // capture effectively final locals.
        long[] total = {0L};
        long[] general = {0L};
        long[] otras = {0L};
        // periodo[0] holds the earliest moment and periodo[1] the latest; both stay null if no
        // record has a moment.
        LocalDateTime[] periodo = new LocalDateTime[2];
        try {
            CellStyle titulo = estilo(libro, true, (short) 14);
            CellStyle cabecera = estilo(libro, true, (short) 10);
            // LEER PRIMERO is created first so it is the first tab, even though its rows are
            // written only after the walk.
            Sheet leer = libro.createSheet("LEER PRIMERO");
            Hoja refs = new Hoja(libro, "REFERENCIAS", COLUMNAS, cabecera);
            Hoja viajes = new Hoja(libro, "VIAJES - REFERENCIAS", COLUMNAS_VIAJES, cabecera);
            // Running position of records within each trip, in walk order.
            Map<String, Long> ordenPorViaje = new LinkedHashMap<>();
            boolean completo = new ServicioReferenciasContextualesAnaliticas().recorrer(resultado, consulta, r -> {
                // Returning false on interruption is how the callback asks to stop; the check on
                // completo below then aborts the export.
                if (Thread.currentThread().isInterrupted()) return false;
                FilaReferenciaContextualAnalitica f = new FilaReferenciaContextualAnalitica(r);
                total[0]++;
                // Anything not from OTRAS_FUENTES counts as GENERAL, so general plus otras always
                // equals total.
                if (f.getOrigen() == OrigenRegistroAnalitico.OTRAS_FUENTES) otras[0]++; else general[0]++;
                if (f.getMomento() != null) {
                    if (periodo[0] == null || f.getMomento().isBefore(periodo[0])) periodo[0] = f.getMomento();
                    if (periodo[1] == null || f.getMomento().isAfter(periodo[1])) periodo[1] = f.getMomento();
                }
                refs.fila(f.getReferenciaDocumentalVisible(), f.getReferencia(), f.getOrdenVisible(),
                        fecha(f.getMomento()), repositorio(f), f.getTipo(), f.getModoRegistrado(),
                        f.getNumeroA(), f.getNumeroB(), f.getDuracionVolumen(), f.getCelda(), f.getLocalidad(),
                        f.getProvincia(), f.getImei(), f.getImsi(), f.getIp(), f.getTipoTrafico(),
                        f.getProcedencia(), f.getArchivoOriginalGeneral(), f.getSha256OriginalGeneral(),
                        f.getFilaOrigenVisible(), f.getIdImportacionVisible(), f.getTipoFuenteGeneral(),
                        f.getFechaImportacionGeneral());
                // A union of trips keeps, for each record, the trip/route it was resolved under.
                for (String viaje : ContextoSegmentacionRecorridoAnalitico.gruposPara(consulta, f.getReferencia())) {
                    // merge starts each trip at 1 and adds 1 per record, so a trip's first three
                    // records get orders 1, 2 and 3. A record in two trips gets one row and one
                    // order in each.
                    long orden = ordenPorViaje.merge(viaje, 1L, Long::sum);
                    viajes.fila(viaje, String.valueOf(orden), f.getReferenciaDocumentalVisible(), f.getReferencia(),
                            fecha(f.getMomento()), repositorio(f), f.getNumeroA(), f.getNumeroB(),
                            f.getCelda(), f.getLocalidad(), f.getProvincia());
                }
                return true;
            });
            // An incomplete walk never reaches the write; the catch deletes the .part and nothing
            // is moved into place.
            if (!completo) {
                throw new IllegalStateException("La exportación de referencias fue interrumpida antes de completarse.");
            }

            // The title goes on row 0, followed by a blank row, the data rows, another blank row
            // and then the explanatory notes; fila++ after each kv keeps the rows consecutive.
            int fila = 0;
            kv(leer, fila++, "BELDELOR", "REFERENCIAS CONTEXTUALES ANALÍTICAS", titulo);
            fila++;
            kv(leer, fila++, "ID de análisis", resultado.getIdAnalisis(), null);
            kv(leer, fila++, "Título", consulta.getTitulo(), null);
            kv(leer, fila++, "Criterio", consulta.getCriterioVisible(), null);
            kv(leer, fila++, "ID del conjunto", consulta.getIdConjuntoVisible(), null);
            kv(leer, fila++, "Referencias exportadas", String.valueOf(total[0]), null);
            kv(leer, fila++, "GENERAL", String.valueOf(general[0]), null);
            kv(leer, fila++, "OTRAS FUENTES", String.valueOf(otras[0]), null);
            // When no record is dated, both ends read "sin fecha".
            kv(leer, fila++, "Período", fecha(periodo[0]) + " — " + fecha(periodo[1]), null);
            kv(leer, fila++, "Generado", LocalDateTime.now().format(FECHA), null);
            kv(leer, fila++, "Plantilla", VERSION_PLANTILLA, null);
            fila++;
            kv(leer, fila++, "Alcance", "Contiene exclusivamente las referencias del resultado seleccionado, "
                    + "resueltas con su consulta exacta. No depende de evento_abonado para identificar el registro.", null);
            kv(leer, fila++, "Referencia documental", "GENERAL: archivo original · registro lógico · importación. "
                    + "OTRAS FUENTES: fuente y registro. Registro lógico de origen identifica el registro persistido "
                    + "por el importador; BELDELOR no inventa coordenadas documentales ausentes.", null);
            kv(leer, fila++, "ID persistente", "G:id_evento para GENERAL y O:id_fuente:id_registro para OTRAS FUENTES.", null);
            kv(leer, fila++, "VIAJES - REFERENCIAS", "Documenta qué referencia/comunicación pertenece a cada viaje "
                    + "o recorrido cuando el resultado une varios.", null);
            leer.setColumnWidth(0, 7000);
            leer.setColumnWidth(1, 27000);

            // The workbook is written to the .part file only after every sheet is complete.
            try (FileOutputStream salida = new FileOutputStream(temporal)) {
                libro.write(salida);
            }
        } catch (Exception ex) {
            Files.deleteIfExists(temporal.toPath());
            throw ex;
        } finally {
            // dispose and close each run in their own try, so a failure in one neither skips the
            // other nor replaces the exception being thrown.
            try { libro.dispose(); } catch (Exception ignored) { }
            try { libro.close(); } catch (Exception ignored) { }
        }
        // The move happens after the workbook is closed, and the hash is taken from the final
        // file.
        ServicioExportacionMapaCalorAnalitico.mover(temporal, archivo);
        return new Resultado(archivo, total[0], new ServicioHashForense().calcularSha256Archivo(archivo));
    }

    private static void validar(ResultadoAnalisisUnificado resultado,
                                ConsultaReferenciasContextualesAnaliticas consulta, File destino) {
        // A result without configuration is treated as having no current analysis.
        if (resultado == null || resultado.getConfiguracion() == null) {
            throw new IllegalArgumentException("No existe un resultado analítico vigente.");
        }
        if (consulta == null) throw new IllegalArgumentException("La consulta de referencias es obligatoria.");
        if (destino == null) throw new IllegalArgumentException("El destino de la exportación es obligatorio.");
    }

    static String detalleForense(ResultadoAnalisisUnificado resultado,
                                 ConsultaReferenciasContextualesAnaliticas consulta) {
        // The analysis id is trimmed; the consulta fields go in as returned.
        return "ID_ANALISIS=" + limpiar(resultado.getIdAnalisis())
                + " | Producto=REFERENCIAS_CONTEXTUALES"
                + " | Consulta=" + consulta.getTipo()
                + " | ID conjunto=" + consulta.getIdConjuntoVisible()
                + " | Titulo=" + consulta.getTitulo();
    }

    static File conExtension(File destino) {
        File f = destino.getAbsoluteFile();
        // The check ignores case, so "Datos.XLSX" is kept. Otherwise ".xlsx" is appended to the
        // full name, so "datos.csv" becomes "datos.csv.xlsx".
        return f.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx") ? f : new File(f.getParentFile(), f.getName() + ".xlsx");
    }

    static String repositorio(FilaReferenciaContextualAnalitica f) {
        // Any origin other than OTRAS_FUENTES, including null, is shown as GENERAL.
        return f.getOrigen() == OrigenRegistroAnalitico.OTRAS_FUENTES ? "OTRAS FUENTES" : "GENERAL";
    }

    static String fecha(LocalDateTime m) {
        // Null moments are written as the text "sin fecha" rather than left empty.
        return m == null ? "sin fecha" : m.format(FECHA);
    }

    static int cantidad(long n) {
        // -5 gives 0 and 3,000,000,000 gives Integer.MAX_VALUE; counts within int range pass
        // unchanged.
        return n <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, n);
    }

    private static CellStyle estilo(SXSSFWorkbook libro, boolean negrita, short alto) {
        CellStyle s = libro.createCellStyle();
        Font f = libro.createFont();
        f.setBold(negrita);
        f.setFontHeightInPoints(alto);
        s.setFont(f);
        return s;
    }

    /**
     * The key goes in column 0 trimmed, and the value goes in column 1 trimmed and cut to the cell
     * limit. When a style is given, it applies only to the value.
     */
    private static void kv(Sheet hoja, int fila, String clave, String valor, CellStyle estilo) {
        Row row = hoja.createRow(fila);
        row.createCell(0).setCellValue(limpiar(clave));
        Cell c = row.createCell(1);
        c.setCellValue(ajustar(valor));
        if (estilo != null) c.setCellStyle(estilo);
    }

    private static String ajustar(String v) {
        String s = limpiar(v);
        // A 40,000-character value keeps its first 32,767 characters.
        return s.length() > LIMITE_CELDA ? s.substring(0, LIMITE_CELDA) : s;
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Records the failure on an active preparation; a failure to record it is added to ex as
     * suppressed, so the original error is the one thrown.
     */
    static void registrarFallo(ServicioTrazabilidadExportacionForense trazabilidad,
                               PreparacionExportacionForense preparacion, String mensaje, Exception ex) {
        // Without an active preparation there is nothing to record.
        if (preparacion == null || !preparacion.isActiva()) return;
        try {
            // The detail names the exception type, e.g. "IllegalStateException: ...", and a null
            // message shows as "null".
            trazabilidad.registrarFallo(preparacion, mensaje, ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } catch (Exception registro) {
            // Added as suppressed so the caller still rethrows the original ex, with the recording
            // error attached.
            ex.addSuppressed(registro);
        }
    }

    /**
     * A data sheet that continues on "NAME (2)", "NAME (3)"... once it reaches MAX_FILAS_HOJA.
     */
    private static final class Hoja {
        private final SXSSFWorkbook libro;
        private final String nombre;
        private final String[] columnas;
        private final CellStyle cabecera;
        /**
         * actual is the sheet currently receiving rows, fila is its next free row and partes is
         * how many sheets this Hoja has opened.
         */
        private Sheet actual;
        private int fila;
        private int partes;

        Hoja(SXSSFWorkbook libro, String nombre, String[] columnas, CellStyle cabecera) {
            this.libro = libro;
            this.nombre = nombre;
            this.columnas = columnas;
            this.cabecera = cabecera;
            // The first sheet is opened during construction, so the header exists even when no
            // rows are ever written.
            abrir();
        }

        private void abrir() {
            partes++;
            // The first part keeps the plain name and later parts get a suffix; the third part is
            // "REFERENCIAS (3)".
            actual = libro.createSheet(partes == 1 ? nombre : nombre + " (" + partes + ")");
            Row r = actual.createRow(0);
            for (int i = 0; i < columnas.length; i++) {
                Cell c = r.createCell(i);
                c.setCellValue(columnas[i]);
                c.setCellStyle(cabecera);
                // 5200/256 gives each column about 20 characters of width.
                actual.setColumnWidth(i, 5200);
            }
            actual.createFreezePane(0, 1);
            // On every part, data starts directly under the header.
            fila = 1;
        }

        void fila(String... valores) {
            // Row 0 is the header, so each part holds 999,999 data rows. The 1,000,000th row opens
            // the next part and lands on its row 1.
            if (fila >= MAX_FILAS_HOJA) abrir();
            Row r = actual.createRow(fila++);
            // Values fill columns by position, and each one is trimmed and cut to the cell limit;
            // null becomes empty text.
            for (int i = 0; i < valores.length; i++) r.createCell(i).setCellValue(ajustar(valores[i]));
        }
    }
}
