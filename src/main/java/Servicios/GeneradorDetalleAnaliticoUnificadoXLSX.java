/*
 * Writes an analytic report as an .xlsx workbook through streaming POI, with one sheet per block:
 * a label/value cover sheet, a criteria sheet, one numbered sheet per section supplied by
 * ContenidoReporteAnaliticoUnificado, two timeline sheets and, when a network snapshot with
 * grounding is given, two network sheets. The public generar drives the sequence and passes the
 * same Estilos instance and the same set of used sheet names to every writer, so styles are
 * created once and sheet names stay unique across the workbook. Each writer adds rows top-down
 * with a running row index, then sets filters, frozen panes and sampled column widths. Sheet order
 * in the file follows the call order in generar.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.ContextoTimelineAnaliticoUnificado;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.DimensionTimelineAnalitica;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.IntervaloActividadTemporalUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoLineaTiempoDimensionUnificada;
import Modelo.Analisis.ResultadoLineaTiempoEntidadUnificada;
import Modelo.Analisis.SnapshotRedRelacionalReporte;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Generador XLSX del contenido analítico unificado, escrito en modo streaming con SXSSFWorkbook,
 * con autofiltro, paneles fijos y anchos de columna calculados sobre una muestra de filas.
 */
public final class GeneradorDetalleAnaliticoUnificadoXLSX {

    /**
     * Template identifier printed on the cover sheet's "Plantilla" row.
     */
    public static final String VERSION_PLANTILLA = "ANALITICO-UNICO-XLSX-R8-BELDELOR-7.5.1-2026.10";
    /**
     * Excel's per-cell character limit; ajustar truncates any longer text to stay within it.
     */
    private static final int LIMITE_CELDA = 32_767;
    /**
     * Column width cap in POI units of 1/256 of a character: 14080 / 256 = 55 characters.
     */
    private static final int MAX_ANCHO = 14080;
    /**
     * Number of rows before the last one that ajustarAnchos inspects, so up to 301 rows in all;
     * this is below the 400-row window used in generar, so the sampled rows are still held in
     * memory.
     */
    private static final int MUESTRA_ANCHO = 300;

    /**
     * Overload with no network snapshot, so no RED sheets are written; it returns the sheet count
     * from the full overload.
     */
    public int generar(Path destino, ResultadoAnalisisUnificado resultado,
                       ResultadoExploracionEntidad360 explorador,
                       List<EvidenciaCartograficaAnalitica> evidencias,
                       RegistroReporteAnalitico registro) {
        return generar(destino, resultado, explorador, evidencias, registro, null);
    }

    /**
     * Writes every sheet and returns the workbook's sheet count: with N sections and no network
     * snapshot that is N + 4 (cover, criteria, N sections, two timelines), and N + 6 when the two
     * RED sheets are added.
     */
    public int generar(Path destino, ResultadoAnalisisUnificado resultado,
                       ResultadoExploracionEntidad360 explorador,
                       List<EvidenciaCartograficaAnalitica> evidencias,
                       RegistroReporteAnalitico registro,
                       SnapshotRedRelacionalReporte redActual) {
        // registro is required as well; if any of the three is null, IllegalArgumentException is
        // thrown before any directory or file is touched.
        if (destino == null || resultado == null || registro == null) {
            throw new IllegalArgumentException("El destino y el análisis unificado son obligatorios.");
        }
        // A null evidence list is replaced by an empty one, so the content builder always receives
        // a list.
        List<EvidenciaCartograficaAnalitica> cart = evidencias == null ? Collections.emptyList() : evidencias;
        ContenidoReporteAnaliticoUnificado contenido =
            new ContenidoReporteAnaliticoUnificado(resultado, null, cart);
        try {
            // Normalizing to an absolute path gives a parent even for a bare file name, so
            // createDirectories can run; a root path has no parent and is skipped.
            Path absoluto = destino.toAbsolutePath().normalize();
            if (absoluto.getParent() != null) Files.createDirectories(absoluto.getParent());
            // Streaming workbook that keeps 400 rows per sheet in memory and moves older rows to
            // compressed temporary files, which is why column widths are computed only from recent
            // rows.
            SXSSFWorkbook wb = new SXSSFWorkbook(400);
            wb.setCompressTempFiles(true);
            try {
                Estilos estilos = new Estilos(wb);
                // Upper-cased names of every sheet created so far, passed to every writer so
                // nombreSeguro can avoid case-insensitive collisions.
                Set<String> usados = new HashSet<>();
                escribirPresentacion(wb, estilos, usados, contenido, registro, resultado);
                escribirCriteriosUniverso(wb, estilos, usados, resultado);
                // Section sheets are numbered from 01 in the order getSecciones returns them.
                int numero = 1;
                for (ContenidoReporteAnaliticoUnificado.Seccion s : contenido.getSecciones()) {
                    escribirSeccion(wb, estilos, usados, numero++, s);
                }
                escribirTimelineActividad(wb, estilos, usados, resultado);
                escribirTimelineTecnica(wb, estilos, usados, resultado);
                escribirRedActual(wb, estilos, usados, redActual);
                // The output stream is opened only after every sheet is built, so if a writer
                // throws, no file is created or overwritten at this point.
                try (OutputStream out = Files.newOutputStream(absoluto)) {
                    wb.write(out);
                }
                // Counted before the workbook is closed; the optional RED sheets add two when
                // present.
                return wb.getNumberOfSheets();
            } finally {
                // close releases the workbook and dispose deletes the streaming temporary files;
                // the nested finally runs dispose even if close throws. Runtime exceptions from
                // the writers also pass through this cleanup.
                try {
                    wb.close();
                } finally {
                    wb.dispose();
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo generar el detalle analítico unificado XLSX.", ex);
        }
    }

    /**
     * Two-column cover sheet of labels and values built with dato, where each call returns the
     * next free row.
     */
    private void escribirPresentacion(Workbook wb, Estilos e, Set<String> usados,
                                      ContenidoReporteAnaliticoUnificado c, RegistroReporteAnalitico r,
                                      ResultadoAnalisisUnificado resultado) {
        // The cover sheet is created first, so it is the first sheet in the file.
        Sheet s = wb.createSheet(nombreSeguro("LEER PRIMERO", usados));
        int fila = 0;
        fila = dato(s, e, fila, "BELDELOR", "Detalle Analítico BELDELOR");
        fila = dato(s, e, fila, "ID de análisis", r.getIdAnalisis());
        fila = dato(s, e, fila, "UUID del reporte", r.getUuidReporte());
        fila = dato(s, e, fila, "Universo", c.universoVisible());
        fila = dato(s, e, fila, "Período", c.periodoVisible());
        fila = dato(s, e, fila, "Registros", String.valueOf(r.getEventos()));
        fila = dato(s, e, fila, "Familias calculadas", c.familiasVisible());
        fila = dato(s, e, fila, "Abonados seleccionados", c.abonadosSeleccionadosVisible());
        fila = dato(s, e, fila, "Fuentes OTRAS", c.alcanceFuentesVisible());
        // Counts custom criteria through the cache; a missing result or configuration gives 0,
        // which selects the "Sin criterios" wording, while for example 3 gives "3 criterio(s)
        // documentados".
        int criterios = resultado == null || resultado.getConfiguracion() == null ? 0
            : CacheCriteriosAnalisisPersonalizados
                .obtener(resultado.getConfiguracion()).size();
        fila = dato(s, e, fila, "Criterios del universo",
            criterios == 0 ? "Sin criterios personalizados adicionales"
                : criterios + " criterio(s) documentados");
        fila = dato(s, e, fila, "Capturas CART", String.valueOf(r.getEvidencias()));
        fila = dato(s, e, fila, "Cronología unificada",
            "El desarrollo completo se encuentra en la hoja CRONOLOGÍA UNIFICADA (con prefijo numérico). "
                + "No es una copia de todos los eventos: ordena hechos analíticos relevantes y conserva sus "
                + "referencias trazables.");
        fila = dato(s, e, fila, "Relevos / sucesiones temporales",
            "El detalle completo permanece en la hoja numerada SUCESIONES TEMPORALES. Un patrón A→B "
                + "describe actividad recurrente observada y no implica causalidad.");
        fila = dato(s, e, fila, "Actividad alternada",
            "El detalle completo permanece en la hoja numerada ALTERNANCIAS TEMPORALES. Un patrón A→B→A "
                + "describe alternancia observada dentro de la ventana configurada.");
        fila = dato(s, e, fila, "Línea de tiempo",
            "TIMELINE - ACTIVIDAD conserva intervalos consolidados y por tipo de evento; "
                + "TIMELINE - TÉCNICA conserva IMEI/IMSI/IP por entidad cuando existen datos.");
        fila = dato(s, e, fila, "SHA-256 universo", r.getHashDataset());
        fila = dato(s, e, fila, "SHA-256 configuración", r.getHashConfiguracion());
        fila = dato(s, e, fila, "Advertencias", c.advertenciasTruncado());
        fila = dato(s, e, fila, "Plantilla", VERSION_PLANTILLA);
        // Last cover row, so the index it returns is not stored.
        dato(s, e, fila, "Identidad de referencias",
            "GENERAL=G:id_evento | OTRAS=O:id_fuente:id_registro | Ord. no es identidad");
        // Sizes the label and value columns; the frozen pane keeps the first row, the title row,
        // visible while scrolling.
        ajustarAnchos(s, 2);
        s.createFreezePane(0, 1);
    }

    /**
     * Sheet documenting the universe configuration as label/value rows, followed by a filtered
     * table with one row per custom criterion.
     */
    private void escribirCriteriosUniverso(Workbook wb, Estilos e, Set<String> usados,
                                           ResultadoAnalisisUnificado resultado) {
        Sheet s = wb.createSheet(nombreSeguro("CRITERIOS DEL UNIVERSO", usados));
        int fila = 0;
        Row titulo = s.createRow(fila++);
        Cell ct = titulo.createCell(0);
        ct.setCellValue("CRITERIOS DEL UNIVERSO ANALÍTICO");
        ct.setCellStyle(e.titulo);

        ConfiguracionUniversoAnalitico cfg = resultado == null ? null : resultado.getConfiguracion();
        // Without a configuration the sheet holds only the title and a status row, with no table,
        // filter or frozen pane.
        if (cfg == null) {
            dato(s, e, fila, "Estado", "Configuración no disponible");
            ajustarAnchos(s, 2);
            return;
        }
        fila = dato(s, e, fila, "Universo", cfg.getUniversoDatos().getTextoVisible());
        fila = dato(s, e, fila, "Período", cfg.isTodoPeriodo() ? "Todo el período disponible"
            : cfg.getDesde() + " -> " + cfg.getHasta());
        fila = dato(s, e, fila, "Tipos de evento", String.valueOf(cfg.getTiposEventoIncluidos()));
        fila = dato(s, e, fila, "Familias analíticas", String.valueOf(cfg.getFamiliasAnalisis()));
        fila = dato(s, e, fila, "Ventana temporal", cfg.getVentanaTemporalMinutos() + " min");
        fila = dato(s, e, fila, "Recurrencia mínima", String.valueOf(cfg.getRecurrenciaMinima()));
        fila = dato(s, e, fila, "Abonados seleccionados", String.valueOf(cfg.getIdsAbonados()));
        fila = dato(s, e, fila, "SIN ASIGNAR", ContextoSinAsignarAnalitico
            .incluirSinAsignar(cfg) ? "Incluido mediante NOT EXISTS(evento_abonado)" : "No incluido");
        fila = dato(s, e, fila, "Fuentes OTRAS", cfg.getUniversoDatos().incluyeOtrasFuentes()
            ? (cfg.isIncluirTodasFuentesOtras() ? "Todas" : String.valueOf(cfg.getIdsFuentesOtras()))
            : "No aplica");

        List<CriterioAnalisisPersonalizado> criterios =
            CacheCriteriosAnalisisPersonalizados.obtener(cfg);
        // Leaves one empty row between the settings block and the criteria table.
        fila++;
        String[] headers = {"Grupo", "Vínculo entre grupos", "Vínculo", "Campo", "Condición",
            "Valor", "Lectura"};
        Row h = s.createRow(fila++);
        for (int c = 0; c < headers.length; c++) {
            Cell cell = h.createCell(c);
            cell.setCellValue(headers[c]);
            cell.setCellStyle(e.cabecera);
        }
        // Remembered so the filter and frozen pane land on this header no matter how many settings
        // rows came before it.
        int encabezado = h.getRowNum();
        if (criterios.isEmpty()) {
            Row r = s.createRow(fila++);
            Cell cell = r.createCell(0);
            cell.setCellValue("Sin criterios personalizados adicionales");
            cell.setCellStyle(e.nota);
        } else {
            for (CriterioAnalisisPersonalizado criterio : criterios) {
                // Null entries are skipped without leaving an empty row.
                if (criterio == null) continue;
                String[] valores = {String.valueOf(criterio.getGrupo()),
                    criterio.getUnionGrupo().getTextoVisible(), criterio.getUnion().getTextoVisible(),
                    criterio.getCampo().getTextoVisible(), criterio.getOperador().getTextoVisible(),
                    criterio.getValor(), criterio.descripcionVisible()};
                Row r = s.createRow(fila++);
                for (int c = 0; c < valores.length; c++) {
                    Cell cell = r.createCell(c);
                    // Every value goes through ajustar, so over-long criterion values are
                    // truncated rather than rejected.
                    cell.setCellValue(ajustar(valores[c]));
                    cell.setCellStyle(e.dato);
                }
            }
        }
        // Puts a filter arrow on each of the seven header columns; the pane freezes every row down
        // to and including the header.
        s.setAutoFilter(new CellRangeAddress(encabezado, encabezado, 0, headers.length - 1));
        s.createFreezePane(0, encabezado + 1);
        ajustarAnchos(s, headers.length);
    }


    /**
     * One sheet per section: a title, an optional note, a blank row, a header and data rows that
     * are padded or extended to fit.
     */
    private void escribirSeccion(Workbook wb, Estilos e, Set<String> usados, int numero,
                                 ContenidoReporteAnaliticoUnificado.Seccion sec) {
        // Two-digit prefix, so section 3 becomes "03 "; nombreSeguro may still cut the title to 31
        // characters or add a numeric suffix.
        String prefijo = String.format(Locale.ROOT, "%02d ", numero);
        Sheet s = wb.createSheet(nombreSeguro(prefijo + sec.titulo, usados));
        int fila = 0;
        Row titulo = s.createRow(fila++);
        Cell ct = titulo.createCell(0);
        ct.setCellValue(ajustar(sec.titulo));
        ct.setCellStyle(e.titulo);
        if (!sec.nota.isEmpty()) {
            Row nota = s.createRow(fila++);
            Cell cn = nota.createCell(0);
            cn.setCellValue(ajustar(sec.nota));
            cn.setCellStyle(e.nota);
        }
        // Blank spacer row before the header, whether or not a note exists, so the header lands on
        // row 2 without a note and on row 3 with one.
        fila++;
        Row h = s.createRow(fila++);
        for (int c = 0; c < sec.columnas.size(); c++) {
            Cell cell = h.createCell(c);
            cell.setCellValue(ajustar(sec.columnas.get(c)));
            cell.setCellStyle(e.cabecera);
        }
        int encabezado = h.getRowNum();
        for (List<String> valores : sec.filas) {
            Row r = s.createRow(fila++);
            // Each row is written to the wider of the header and its own values: with 3 columns, a
            // 5-value row fills 5 cells and a null row fills 3 empty cells.
            int cols = Math.max(sec.columnas.size(), valores == null ? 0 : valores.size());
            for (int c = 0; c < cols; c++) {
                Cell cell = r.createCell(c);
                String valor = valores != null && c < valores.size() ? valores.get(c) : "";
                cell.setCellValue(ajustar(valor));
                cell.setCellStyle(e.dato);
            }
        }
        // A section with no columns gets no filter, frozen pane or width adjustment.
        if (!sec.columnas.isEmpty()) {
            s.setAutoFilter(new CellRangeAddress(encabezado, encabezado, 0, Math.max(0, sec.columnas.size() - 1)));
            s.createFreezePane(0, encabezado + 1);
            ajustarAnchos(s, sec.columnas.size());
        }
    }

    /**
     * Hoja con los intervalos de actividad consolidados por entidad y los de la dimensión tipo de evento.
     */
    private void escribirTimelineActividad(Workbook wb, Estilos e, Set<String> usados,
                                           ResultadoAnalisisUnificado resultado) {
        Sheet s = wb.createSheet(nombreSeguro("TIMELINE - ACTIVIDAD", usados));
        String[] headers = {"ID conjunto", "Entidad", "Nivel", "Valor", "Desde", "Hasta", "Observaciones", "Repositorio"};
        Row h = s.createRow(0);
        for (int c = 0; c < headers.length; c++) {
            Cell cell = h.createCell(c);
            cell.setCellValue(headers[c]);
            cell.setCellStyle(e.cabecera);
        }
        // Data starts directly below the header on row 0; this sheet gets a frozen header but no
        // filter.
        int fila = 1;
        ResultadoActividadTemporalUnificada actividad = resultado == null
            ? null : resultado.getActividadTemporalCruzada();
        if (actividad != null) {
            // First pass writes each entity's consolidated intervals with a null dimension, which
            // escribirFilaTimeline shows as "Consolidada".
            for (ResultadoLineaTiempoEntidadUnificada l : actividad.getLineasTiempo()) {
                if (l == null) continue;
                for (IntervaloActividadTemporalUnificada i : l.getIntervalos()) {
                    fila = escribirFilaTimeline(s, e, fila, l.getClaveEntidad(), l.getEntidadVisible(),
                        l.getOrigen(), null, "Actividad consolidada", i);
                }
            }
            // Second pass keeps only event-type dimension lines; escribirTimelineTecnica writes
            // the lines of every other dimension.
            for (ResultadoLineaTiempoDimensionUnificada d : ContextoTimelineAnaliticoUnificado.obtener(actividad)) {
                if (d == null || d.getDimension() != DimensionTimelineAnalitica.TIPO_EVENTO) continue;
                for (IntervaloActividadTemporalUnificada i : d.getIntervalos()) {
                    fila = escribirFilaTimeline(s, e, fila, d.getClaveEntidad(), d.getEntidadVisible(),
                        d.getOrigen(), d.getDimension(), d.getValor(), i);
                }
            }
        }
        s.createFreezePane(0, 1);
        ajustarAnchos(s, headers.length);
    }

    /**
     * Technical timeline: one row per interval for every dimension line except event type, in the
     * same eight-column layout as the activity sheet.
     */
    private void escribirTimelineTecnica(Workbook wb, Estilos e, Set<String> usados,
                                         ResultadoAnalisisUnificado resultado) {
        Sheet s = wb.createSheet(nombreSeguro("TIMELINE - TÉCNICA", usados));
        String[] headers = {"ID conjunto", "Entidad", "Dimensión", "Valor", "Desde", "Hasta", "Observaciones", "Repositorio"};
        Row h = s.createRow(0);
        for (int c = 0; c < headers.length; c++) {
            Cell cell = h.createCell(c);
            cell.setCellValue(headers[c]);
            cell.setCellStyle(e.cabecera);
        }
        int fila = 1;
        ResultadoActividadTemporalUnificada actividad = resultado == null
            ? null : resultado.getActividadTemporalCruzada();
        if (actividad != null) {
            for (ResultadoLineaTiempoDimensionUnificada d : ContextoTimelineAnaliticoUnificado.obtener(actividad)) {
                if (d == null || d.getDimension() == DimensionTimelineAnalitica.TIPO_EVENTO) continue;
                for (IntervaloActividadTemporalUnificada i : d.getIntervalos()) {
                    fila = escribirFilaTimeline(s, e, fila, d.getClaveEntidad(), d.getEntidadVisible(),
                        d.getOrigen(), d.getDimension(), d.getValor(), i);
                }
            }
        }
        s.createFreezePane(0, 1);
        ajustarAnchos(s, headers.length);
    }

    /**
     * Writes one interval row and returns the next free row index; an interval missing either
     * bound is skipped and the index comes back unchanged, so no blank row is left.
     */
    private int escribirFilaTimeline(Sheet s, Estilos e, int fila, String claveOriginal, String entidadVisible,
                                     OrigenRegistroAnalitico origen, DimensionTimelineAnalitica dimension, String valor,
                                     IntervaloActividadTemporalUnificada intervalo) {
        if (intervalo == null || intervalo.getDesde() == null || intervalo.getHasta() == null) return fila;
        // The normalized key and the optional OTRAS source id feed the reference query, whose
        // visible set id fills the first column.
        String clave = clavePerfilTimeline(claveOriginal, entidadVisible);
        Long idFuente = idFuenteTimeline(claveOriginal);
        ConsultaReferenciasContextualesAnaliticas q =
            ConsultaReferenciasContextualesAnaliticas.timelineIntervaloExacto(
                "Intervalo temporal · " + entidadVisible,
                "Intervalo temporal documentado en el Paquete Analítico",
                clave, origen, idFuente, dimension, valor, intervalo.getDesde(), intervalo.getHasta());
        Row r = s.createRow(fila++);
        // A null dimension marks a row from the consolidated pass.
        String nivel = dimension == null ? "Consolidada" : dimension.getTextoVisible();
        String[] valores = {q.getIdConjuntoVisible(), limpiar(entidadVisible), nivel, limpiar(valor),
            formatoFecha(intervalo.getDesde()), formatoFecha(intervalo.getHasta()),
            String.valueOf(intervalo.getObservaciones()),
            origen == OrigenRegistroAnalitico.OTRAS_FUENTES ? "OTRAS FUENTES" : "GENERAL"};
        for (int c = 0; c < valores.length; c++) {
            Cell cell = r.createCell(c);
            cell.setCellValue(ajustar(valores[c]));
            cell.setCellStyle(e.dato);
        }
        return fila;
    }

    /**
     * Extracts the profile key: "GENERAL:123" gives "123", with the prefix matched
     * case-insensitively; otherwise it takes the text after the first '|', so "OTRA_FUENTE:7|abc"
     * gives "abc". With no '|', or nothing after it, the trimmed visible name is used. The GENERAL
     * check runs first, so "GENERAL:a|b" gives "a|b".
     */
    private static String clavePerfilTimeline(String claveOriginal, String entidadVisible) {
        String clave = limpiar(claveOriginal);
        if (clave.toUpperCase(Locale.ROOT).startsWith("GENERAL:")) {
            return clave.substring("GENERAL:".length());
        }
        int p = clave.indexOf('|');
        if (p >= 0 && p + 1 < clave.length()) return clave.substring(p + 1);
        return limpiar(entidadVisible);
    }

    /**
     * Parses the source id from keys that start with OTRA_FUENTE:, reading up to the first '|', so
     * "OTRA_FUENTE:7|abc" gives 7. Other prefixes, non-numeric text and ids of 0 or less give
     * null.
     */
    private static Long idFuenteTimeline(String claveOriginal) {
        String clave = limpiar(claveOriginal);
        String prefijo = "OTRA_FUENTE:";
        if (!clave.toUpperCase(Locale.ROOT).startsWith(prefijo)) return null;
        String resto = clave.substring(prefijo.length());
        int p = resto.indexOf('|');
        if (p >= 0) resto = resto.substring(0, p);
        try {
            long id = Long.parseLong(resto.trim());
            return id > 0L ? id : null;
        } catch (NumberFormatException ex) { return null; }
    }

    /**
     * Day-first, 24-hour format; a null timestamp becomes empty text.
     */
    private static String formatoFecha(LocalDateTime v) {
        return v == null ? "" : v.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    /**
     * Null-tolerant trim, applied to every key and visible value in the timeline rows.
     */
    private static String limpiar(String v) { return v == null ? "" : v.trim(); }

    /**
     * Writes RED - RELACIONES and RED - REFERENCIAS only when a snapshot with grounding is given;
     * otherwise no sheet is created and the returned count is two lower.
     */
    private void escribirRedActual(Workbook wb, Estilos e, Set<String> usados,
                                   SnapshotRedRelacionalReporte redActual) {
        if (redActual == null || !redActual.tieneFundamento()) return;
        DocumentoFundamentoRedRelacional doc = redActual.getFundamento();
        Sheet rel = wb.createSheet(nombreSeguro("RED - RELACIONES", usados));
        int fila = 0;
        fila = dato(rel, e, fila, "Vista", redActual.getVista());
        fila = dato(rel, e, fila, "Filtros visuales", redActual.getFiltros());
        fila = dato(rel, e, fila, "Nodos visibles", String.valueOf(redActual.getNodosVisibles()));
        fila = dato(rel, e, fila, "Relaciones visibles", String.valueOf(redActual.getRelacionesVisibles()));
        // Picks one of three wordings: complete with an exhaustive plan, complete without one, or
        // not exhaustive.
        fila = dato(rel, e, fila, "Referencias", doc.isReferenciasCompletas()
            ? (doc.tienePlanReferenciasExhaustivas()
                ? "Resolución exhaustiva contra fuentes de verdad" : "Detalle documental disponible")
            : "No exhaustivas: al menos un criterio carece de resolución exacta verificable");
        fila++;
        String[] headers = {"Relación", "Entidad A", "Entidad B", "Clase", "Fundamento",
            "Cantidad", "Sentido", "Período", "Detalle", "Referencias documentales"};
        Row h = rel.createRow(fila++);
        for (int c=0;c<headers.length;c++) {
            Cell cell=h.createCell(c); cell.setCellValue(headers[c]); cell.setCellStyle(e.cabecera);
        }
        int encabezado=h.getRowNum();
        // The references sheet is created and filled completely while the relations sheet holds
        // only its summary and header; it still comes after RELACIONES in the file because it is
        // created later.
        Sheet refs=wb.createSheet(nombreSeguro("RED - REFERENCIAS", usados));
        String[] headersRef={"Relación", "Fundamento", "Referencia persistente", "Origen", "Momento",
            "Tipo", "A", "B", "Celda", "Localidad", "Provincia", "Descripción fuente"};
        Row hr=refs.createRow(0);
        for(int c=0;c<headersRef.length;c++){Cell cell=hr.createCell(c);cell.setCellValue(headersRef[c]);cell.setCellStyle(e.cabecera);}
        // A one-element array serves as a mutable row counter that the lambda can update, because
        // captured locals must be effectively final.
        final int[] rfila={1};
        try {
            new ServicioReferenciasFundamentoRedRelacional().recorrer(doc,
            filaRef -> {
                String[] valoresRef={String.valueOf(filaRef.getNumeroRelacion()), filaRef.getFundamento(),
                    filaRef.getReferencia(), filaRef.getOrigen(), filaRef.getMomento(), filaRef.getTipoTrafico(),
                    filaRef.getNumeroA(), filaRef.getNumeroB(), filaRef.getCelda(),
                    filaRef.getLocalidad(), filaRef.getProvincia(), filaRef.getDescripcionFuente()};
                Row rRef=refs.createRow(rfila[0]++);
                for(int columna=0;columna<valoresRef.length;columna++){Cell celdaRef=rRef.createCell(columna);celdaRef.setCellValue(ajustar(valoresRef[columna]));celdaRef.setCellStyle(e.dato);}
                // The callback returns true for each row it writes.
                return true;
            });
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudieron resolver las referencias documentales de la RED: "
                + ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        }
        refs.setAutoFilter(new CellRangeAddress(0,0,0,headersRef.length-1));
        refs.createFreezePane(0,1);
        ajustarAnchos(refs,headersRef.length);
        // Relation rows continue below the header at the index kept in fila; the first column
        // holds the same relation number used on the references sheet, so rows can be matched
        // across the two sheets.
        for (DocumentoFundamentoRedRelacional.FilaFundamento f:doc.getFundamentos()){
            String[] valores={String.valueOf(f.getNumeroRelacion()),f.getEntidadA(),f.getEntidadB(),
                f.getClaseRelacion(),f.getFundamento(),String.valueOf(f.getCantidad()),f.getSentido(),
                f.getPeriodo(),f.getDetalle(),String.valueOf(f.getCantidadReferenciasDocumentales())};
            Row r=rel.createRow(fila++);
            for(int c=0;c<valores.length;c++){Cell cell=r.createCell(c);cell.setCellValue(ajustar(valores[c]));cell.setCellStyle(e.dato);}
        }
        rel.setAutoFilter(new CellRangeAddress(encabezado,encabezado,0,headers.length-1));
        rel.createFreezePane(0,encabezado+1);ajustarAnchos(rel,headers.length);
    }

    // Helpers
    private int dato(Sheet s, Estilos e, int fila, String campo, String valor) {
        Row r = s.createRow(fila);
        Cell a = r.createCell(0);
        a.setCellValue(ajustar(campo));
        a.setCellStyle(e.etiqueta);
        Cell b = r.createCell(1);
        b.setCellValue(ajustar(valor));
        b.setCellStyle(e.dato);
        return fila + 1;
    }

    // Calcula el ancho sobre las últimas filas escritas, sin autoSizeColumn.
    private void ajustarAnchos(Sheet s, int columnas) {
        // Each column starts at 10 characters: a 40-character cell gives 42 × 256 = 10752 units,
        // and from 53 characters on the width reaches the 14080 ceiling. With the last row at
        // 1000, rows 700 to 1000 are read.
        int ultima = s.getLastRowNum();
        int primera = Math.max(0, ultima - MUESTRA_ANCHO);
        for (int c = 0; c < columnas; c++) {
            int max = 10;
            for (int r = primera; r <= ultima; r++) {
                Row row = s.getRow(r);
                // Missing rows and cells are skipped, including rows the streaming window has
                // already flushed.
                if (row == null) continue;
                Cell cell = row.getCell(c);
                if (cell == null) continue;
                // toString returns the cell text for string cells, the only kind this class
                // writes.
                String v = cell.toString();
                max = Math.max(max, Math.min(80, (v == null ? 0 : v.length()) + 2));
            }
            s.setColumnWidth(c, Math.min(MAX_ANCHO, max * 256));
        }
    }

    /**
     * Produces a sheet name Excel accepts that has not been used yet: the characters Excel forbids
     * (\ / ? * [ ] :) become spaces, whitespace runs collapse, an empty result becomes HOJA, and
     * the name is cut to 31 characters. Collisions are compared in upper case and resolved with "
     * 2", " 3" and so on, shortening the base so the total stays within 31 characters; a second
     * "LEER PRIMERO" would become "LEER PRIMERO 2".
     */
    private String nombreSeguro(String base, Set<String> usados) {
        String limpio = base == null ? "HOJA" : base.replaceAll("[\\\\/?*\\[\\]:]", " ");
        limpio = limpio.replaceAll("\\s+", " ").trim();
        if (limpio.isEmpty()) limpio = "HOJA";
        if (limpio.length() > 31) limpio = limpio.substring(0, 31).trim();
        String candidato = limpio;
        int n = 2;
        while (usados.contains(candidato.toUpperCase(Locale.ROOT))) {
            String suf = " " + n++;
            int max = Math.max(1, 31 - suf.length());
            candidato = (limpio.length() > max ? limpio.substring(0, max) : limpio) + suf;
        }
        // Registering the final name, suffix included, stops later calls from reusing it.
        usados.add(candidato.toUpperCase(Locale.ROOT));
        return candidato;
    }

    /**
     * Null becomes empty text; text longer than 32767 characters keeps its first 32743 and gains
     * the 19-character marker " [TRUNCADO EN XLSX]", for 32762 characters in all, within the cell
     * limit.
     */
    private String ajustar(String valor) {
        String s = valor == null ? "" : valor;
        if (s.length() > LIMITE_CELDA) return s.substring(0, 32_743) + " [TRUNCADO EN XLSX]";
        return s;
    }

    /**
     * Five cell styles created once per workbook and reused by every cell instead of being created
     * per cell; the header and label styles share one bold font.
     */
    private static final class Estilos {
        final CellStyle titulo;
        final CellStyle cabecera;
        final CellStyle etiqueta;
        final CellStyle dato;
        final CellStyle nota;

        Estilos(Workbook wb) {
            Font ft = wb.createFont();
            ft.setBold(true);
            ft.setFontHeightInPoints((short) 14);
            titulo = wb.createCellStyle();
            titulo.setFont(ft);

            Font fh = wb.createFont();
            fh.setBold(true);
            cabecera = wb.createCellStyle();
            cabecera.setFont(fh);
            // The solid fill pattern is needed for the grey foreground colour to appear.
            cabecera.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cabecera.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cabecera.setAlignment(HorizontalAlignment.CENTER);
            cabecera.setVerticalAlignment(VerticalAlignment.TOP);
            cabecera.setWrapText(true);

            etiqueta = wb.createCellStyle();
            etiqueta.setFont(fh);
            etiqueta.setVerticalAlignment(VerticalAlignment.TOP);
            etiqueta.setWrapText(true);

            dato = wb.createCellStyle();
            dato.setVerticalAlignment(VerticalAlignment.TOP);
            dato.setWrapText(true);

            Font fn = wb.createFont();
            fn.setItalic(true);
            nota = wb.createCellStyle();
            nota.setFont(fn);
            nota.setWrapText(true);
            nota.setVerticalAlignment(VerticalAlignment.TOP);
        }
    }
}
