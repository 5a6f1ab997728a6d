/*
 * Builds an XLSX backup of the technical-identity network view, with a summary sheet, a NODOS
 * sheet holding one row per node and a VÍNCULOS sheet holding one row per link. exportarPagina
 * drives the process. It validates the input and the current analysis context, resolves the
 * exported view (one page or the whole visible view) and prepares a forensic record. It then
 * writes the workbook through a ".part" file that is moved into place, hashes the result and
 * registers it. Any failure after preparation is recorded as a failure, and a file already
 * published is deleted before the exception is rethrown.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Respaldo XLSX de la vista de la Red de Identidades Técnicas: una fila por nodo y una
 * fila por vínculo técnico de la vista (o de la página) exportada.
 */
public final class ServicioExportacionRedIdentidadTecnicaXLSXVisual {

    /**
     * Product type passed to prepararExportacion and written as "Producto=" in the forensic detail
     * text.
     */
    static final String TIPO_FORENSE = "RED_IDENTIDADES_TECNICAS";
    /**
     * Origin label passed to prepararExportacion for every export made by this class.
     */
    static final String ORIGEN_FORENSE = "ANALISIS_RED_IDENTIDADES_TECNICAS";
    /**
     * The controllers store "Todas" as a very large maximum; any value from here up is shown as
     * that label.
     */
    private static final int MAXIMO_TODAS = 268435455;
    /**
     * Shared format for the export timestamp and for link first/last dates: day/month/year plus
     * 24-hour time to the second.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Returned after a successful export: the published file, the number of links in the exported
     * view and the lowercase hex SHA-256 of the file as written.
     */
    public static final class Resultado {
        private final File archivo;
        /**
         * Holds vista.vinculos.size(), the same count sent to the forensic preparation and
         * registration.
         */
        private final int vinculos;
        private final String sha256;

        Resultado(File archivo, int vinculos, String sha256) {
            this.archivo = archivo;
            this.vinculos = vinculos;
            this.sha256 = sha256;
        }

        public File getArchivo() { return archivo; }
        public int getVinculos() { return vinculos; }
        public String getSha256() { return sha256; }
    }

    /**
     * The network and links that one export describes: the whole visible view, or one page.
     */
    static final class VistaExportada {
        final RedRelacionalIntegradaVisual red;
        final List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos;
        /**
         * Human-readable scope label written both to the summary sheet and to the forensic detail.
         */
        final String alcance;
        final boolean pagina;

        private VistaExportada(RedRelacionalIntegradaVisual red,
                               List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos,
                               String alcance, boolean pagina) {
            // Null inputs become an empty network and an empty list, so later calls such as
            // getNodos().size() and vinculos.size() need no null checks.
            this.red = red == null ? new RedRelacionalIntegradaVisual() : red;
            this.vinculos = vinculos == null ? Collections.emptyList() : vinculos;
            this.alcance = alcance;
            this.pagina = pagina;
        }
    }

    /**
     * Exports the whole visible view for the filters.
     */
    public Resultado exportar(ResultadoAnalisisUnificado resultado,
                              ConfiguracionRedIdentidadTecnicaVisual configuracion,
                              File destino) throws Exception {
        // A null page makes vista() build the whole visible view through the adapter.
        return exportarPagina(resultado, configuracion, null, destino);
    }

    /**
     * Exports one page of groups; a null page exports the whole visible view. In an active
     * forensic session the file is registered, and a failed registration removes it.
     */
    public Resultado exportarPagina(ResultadoAnalisisUnificado resultado,
                                    ConfiguracionRedIdentidadTecnicaVisual configuracion,
                                    ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina,
                                    File destino) throws Exception {
        // Validation runs before any forensic preparation, so bad input never leaves a prepared
        // record behind.
        validar(resultado, destino);
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracion(configuracion);
        ServicioTrazabilidadExportacionForense trazabilidad = new ServicioTrazabilidadExportacionForense();
        // The analysis context is checked before anything is prepared or written; if it throws, no
        // file is touched.
        trazabilidad.validarContextoAnaliticoVigente(resultado.getIdAnalisis());
        // The view is resolved once and then reused for the count, the detail text and the sheets,
        // so all three describe the same data.
        VistaExportada vista = vista(resultado, cfg, pagina);
        int vinculos = vista.vinculos.size();
        // uuidLote is empty here, so the detail omits the batch UUID and lists only this file's
        // name as the related output.
        String detalle = detalleForense(resultado, cfg, vista, "", destino.getName());
        // The preparation is made before writing, with the link count already known. It is wrapped
        // in a one-element list because registrarLote and registrarFallo work on lists.
        List<PreparacionExportacionForense> preparaciones = Collections.singletonList(
                trazabilidad.prepararExportacion(TIPO_FORENSE, "XLSX", ORIGEN_FORENSE, destino,
                        vinculos, null, detalle));
        // publicado becomes true only once the workbook has been moved onto destino; a failure
        // before that leaves whatever was already at destino alone.
        boolean publicado = false;
        try {
            crearCarpeta(destino);
            escribirAtomico(resultado, cfg, vista, "", destino);
            publicado = true;
            // The hash is taken from the final file after the move, so it covers the exact bytes
            // being registered.
            String sha = sha256(destino);
            // If registration throws, including the incomplete-registration check, the catch below
            // records the failure and deletes the published file.
            registrarLote(trazabilidad, preparaciones, Collections.singletonList(destino),
                    Collections.singletonList(sha), vinculos, detalle,
                    "Respaldo XLSX de la Red de Identidades Técnicas exportado correctamente.");
            return new Resultado(destino, vinculos, sha);
        } catch (Exception ex) {
            // The failure is recorded first, and any error from that is swallowed inside
            // registrarFallo, so ex is what the caller sees.
            registrarFallo(trazabilidad, preparaciones, detalle, ex);
            if (publicado) Files.deleteIfExists(destino.toPath());
            throw ex;
        }
    }

    static void validar(ResultadoAnalisisUnificado resultado, File destino) {
        // A result without a technical-identity part gives the adapter nothing to build from, so
        // it is rejected up front.
        if (resultado == null || resultado.getIdentidadTecnica() == null) {
            throw new IllegalArgumentException("No existe un resultado de identidades técnicas para exportar.");
        }
        if (destino == null) {
            throw new IllegalArgumentException("Debe indicar el archivo de destino.");
        }
    }

    static ConfiguracionRedIdentidadTecnicaVisual configuracion(ConfiguracionRedIdentidadTecnicaVisual cfg) {
        // A null configuration falls back to a default instance, so no later step has to check cfg
        // for null.
        return cfg == null ? new ConfiguracionRedIdentidadTecnicaVisual() : cfg;
    }

    static VistaExportada vista(ResultadoAnalisisUnificado resultado,
                                ConfiguracionRedIdentidadTecnicaVisual cfg,
                                ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina) {
        // For a page, the network and links come straight from the page, and the scope label is
        // built from its counters. For example, page 2 of 5 holding groups 11 to 20 of 47 gives
        // "Página 2/5 · grupos 11–20 de 47".
        if (pagina != null) {
            return new VistaExportada(pagina.getRed(), pagina.getVinculos(),
                    "Página " + pagina.getPagina() + "/" + pagina.getTotalPaginas()
                            + " · grupos " + pagina.getGrupoInicial() + "–" + pagina.getGrupoFinal()
                            + " de " + pagina.getTotalGrupos(), true);
        }
        // Without a page, the adapter builds both the visible network and the visible links from
        // the same result and configuration, so nodes and links follow the same filters.
        ServicioAdaptadorRedIdentidadTecnicaVisual adaptador = new ServicioAdaptadorRedIdentidadTecnicaVisual();
        return new VistaExportada(adaptador.construirVisible(resultado.getIdentidadTecnica(), cfg),
                adaptador.vinculosVisibles(resultado.getIdentidadTecnica(), cfg), "Vista completa", false);
    }

    static String maximoVisible(ConfiguracionRedIdentidadTecnicaVisual cfg) {
        // A maximum of 50 is shown as "50"; any value at or above MAXIMO_TODAS is shown as
        // "Todas".
        return cfg.getMaximoIdentidades() >= MAXIMO_TODAS ? "Todas" : String.valueOf(cfg.getMaximoIdentidades());
    }

    /**
     * "Análisis=" lets the forensic trace pick up the analysis id from this text.
     */
    static String detalleForense(ResultadoAnalisisUnificado resultado,
                                 ConfiguracionRedIdentidadTecnicaVisual cfg,
                                 VistaExportada vista,
                                 String uuidLote,
                                 String salidas) {
        // When search context is present, its compact description is added; when absent, that
        // segment is left out entirely.
        ContextoExportacionRedIdentidadTecnicaVisual.Datos busqueda = ContextoExportacionRedIdentidadTecnicaVisual.obtener();
        String compacta = busqueda == null ? "" : busqueda.descripcionCompacta();
        // Segments are joined with " | ". An empty uuidLote skips the UUID segment, and the output
        // names always come last.
        return "Análisis=" + seguro(resultado.getIdAnalisis())
                + " | Producto=" + TIPO_FORENSE
                + " | Vista=" + cfg.getVista().getTextoVisible()
                + " | Filtro=" + cfg.getTipoVisible()
                + " | MinRegistros=" + cfg.getMinimoRegistros()
                + " | MaxIdentidades=" + maximoVisible(cfg)
                + " | Alcance=" + vista.alcance
                + " | Nodos=" + vista.red.getNodos().size()
                + " | Vínculos=" + vista.vinculos.size()
                + (compacta.isEmpty() ? "" : " | " + compacta)
                + (seguro(uuidLote).isEmpty() ? "" : " | UUID lote=" + uuidLote)
                + " | Salidas relacionadas=" + seguro(salidas);
    }

    /**
     * Registers every output as one forensic batch when the preparations are active. An
     * incomplete registration is an error.
     */
    static void registrarLote(ServicioTrazabilidadExportacionForense trazabilidad,
                              List<PreparacionExportacionForense> preparaciones,
                              List<File> archivos,
                              List<String> hashes,
                              int registros,
                              String detalle,
                              String mensaje) {
        // Outside an active forensic session (no preparation, or an inactive first one) nothing is
        // registered and the export still succeeds.
        if (preparaciones.isEmpty() || preparaciones.get(0) == null || !preparaciones.get(0).isActiva()) return;
        List<ResultadoExportacionForense> resultados = new ArrayList<>();
        // archivos and hashes are read by the same index, so both lists must have the same size
        // and order.
        for (int i = 0; i < archivos.size(); i++) {
            ResultadoExportacionForense r = new ResultadoExportacionForense();
            r.setEstado(EstadoExportacionForense.GENERADA);
            r.setArchivoGenerado(archivos.get(i));
            r.setMensaje(mensaje);
            r.setCantidadRegistrosExportados(registros);
            r.setCantidadRegistrosOmitidos(0);
            // The hash is appended to the detail so the registered observations carry the file's
            // SHA-256.
            r.setObservaciones(detalle + " | SHA-256=" + hashes.get(i));
            resultados.add(r);
        }
        List<RegistroExportacionForense> registrados =
                trazabilidad.registrarResultadosAtomicos(preparaciones, resultados);
        // A null or short answer means not every preparation was confirmed. Throwing makes the
        // caller treat the export as failed and remove the file.
        if (registrados == null || registrados.size() != preparaciones.size()) {
            throw new IllegalStateException(
                    "La salida fue generada, pero no pudo confirmarse su registro completo en la sesión forense activa.");
        }
    }

    /**
     * Errors while recording the failure are swallowed so the original one is rethrown.
     */
    static void registrarFallo(ServicioTrazabilidadExportacionForense trazabilidad,
                               List<PreparacionExportacionForense> preparaciones,
                               String detalle,
                               Throwable causa) {
        // Null or inactive preparations are skipped, matching registrarLote's rule that only
        // active sessions are recorded.
        for (PreparacionExportacionForense p : preparaciones) {
            if (p == null || !p.isActiva()) continue;
            try {
                // The technical detail uses the exception message, or String.valueOf(causa) when
                // there is none, so a message-less exception still yields its type name and a null
                // cause yields "null".
                trazabilidad.registrarFallo(p, "Falló la exportación de la Red de Identidades Técnicas.",
                        detalle + "\nDetalle técnico: " + (causa == null || causa.getMessage() == null
                                ? String.valueOf(causa) : causa.getMessage()));
            } catch (Exception ignorada) {
                // El fallo original es el que se informa.
            }
        }
    }

    static void crearCarpeta(File destino) throws Exception {
        // getAbsoluteFile gives a relative name such as "red.xlsx" the working directory as its
        // parent. createDirectories leaves existing folders as they are.
        File padre = destino.getAbsoluteFile().getParentFile();
        if (padre != null) Files.createDirectories(padre.toPath());
    }

    /**
     * Writes to a ".part" file next to the destination and then moves it into place, so a failed
     * write never leaves a half-written workbook under the final name.
     */
    void escribirAtomico(ResultadoAnalisisUnificado resultado,
                         ConfiguracionRedIdentidadTecnicaVisual cfg,
                         VistaExportada vista,
                         String uuidLote,
                         File destino) throws Exception {
        // The temporary file sits in the same folder as destino, so the final move stays within
        // that folder. Any stale .part left by an earlier attempt is removed first.
        File temporal = new File(destino.getAbsolutePath() + ".part");
        Files.deleteIfExists(temporal.toPath());
        // SXSSF keeps only 200 rows per sheet in memory and flushes older ones to temporary files,
        // compressed here, so a large network never needs a whole sheet in memory.
        SXSSFWorkbook wb = new SXSSFWorkbook(200);
        wb.setCompressTempFiles(true);
        try {
            // The title style is 14 pt bold without wrapping; the header style is 11 pt bold with
            // wrapping.
            CellStyle titulo = estilo(wb, (short) 14, false);
            CellStyle cabecera = estilo(wb, (short) 11, true);
            // Sheets appear in creation order: summary first, then nodes, then links.
            escribirResumen(wb, titulo, resultado, cfg, vista, uuidLote);
            escribirNodos(wb, cabecera, vista);
            escribirVinculos(wb, cabecera, vista);
            try (FileOutputStream out = new FileOutputStream(temporal)) { wb.write(out); }
        } catch (Exception ex) {
            // On any write failure the partial .part is deleted; destino has not been touched at
            // this point.
            Files.deleteIfExists(temporal.toPath());
            throw ex;
        } finally {
            // dispose runs even if close throws; dispose removes the SXSSF temporary files.
            try { wb.close(); } finally { wb.dispose(); }
        }
        // The move happens only after the workbook is fully written and closed.
        mover(temporal, destino);
    }

    private void escribirResumen(SXSSFWorkbook wb, CellStyle titulo, ResultadoAnalisisUnificado a,
                                 ConfiguracionRedIdentidadTecnicaVisual cfg, VistaExportada vista, String uuidLote) {
        Sheet s = wb.createSheet("LEER PRIMERO");
        // Row 0 holds the title. Each dato call writes a label/value pair on row f and returns
        // f+1, so rows stay contiguous even when the optional UUID row is skipped.
        Cell c = s.createRow(0).createCell(0);
        c.setCellValue("BELDELOR - RED DE IDENTIDADES TÉCNICAS · VISTA EXPORTADA");
        c.setCellStyle(titulo);
        int f = 1;
        f = dato(s, f, "ID de análisis", seguro(a.getIdAnalisis()));
        if (!seguro(uuidLote).isEmpty()) f = dato(s, f, "UUID de lote", uuidLote);
        f = dato(s, f, "Filtro", cfg.getTipoVisible());
        f = dato(s, f, "Vista", cfg.getVista().getTextoVisible());
        f = dato(s, f, "Mínimo de registros por vínculo", String.valueOf(cfg.getMinimoRegistros()));
        f = dato(s, f, "Máximo de identidades técnicas", maximoVisible(cfg));
        f = dato(s, f, "Alcance", vista.alcance);
        ContextoExportacionRedIdentidadTecnicaVisual.Datos b = ContextoExportacionRedIdentidadTecnicaVisual.obtener();
        // With an active search the value reads "term (mode)", plus the group count before the
        // search when that count is positive; otherwise it reads "Sin búsqueda".
        f = dato(s, f, "Búsqueda", b == null || !b.isBusquedaActiva() ? "Sin búsqueda"
                : b.getBusqueda() + " (" + b.getModoVisible() + ")"
                + (b.getTotalGruposAntesBusqueda() > 0 ? " · grupos antes de la búsqueda: " + b.getTotalGruposAntesBusqueda() : ""));
        f = dato(s, f, "Nodos exportados", String.valueOf(vista.red.getNodos().size()));
        f = dato(s, f, "Vínculos exportados", String.valueOf(vista.vinculos.size()));
        // The timestamp is taken when the sheet is written, not from the analysis.
        f = dato(s, f, "Fecha de exportación", LocalDateTime.now().format(FMT));
        f = dato(s, f, "Finalidad", "Respaldo tabular de la representación visual exportada. No recalcula el análisis.");
        dato(s, f, "Lectura", "Los vínculos indican asociaciones técnicas observadas; no atribuyen por sí solos identidad personal ni causa del uso compartido.");
        // Widths are in 1/256 of a character, so these columns are about 35 and 94 characters
        // wide.
        s.setColumnWidth(0, 9000);
        s.setColumnWidth(1, 24000);
    }

    private void escribirNodos(SXSSFWorkbook wb, CellStyle cab, VistaExportada vista) {
        Sheet s = wb.createSheet("NODOS");
        // The column order here must match the order of the set calls in the loop below.
        String[] h = {"Clave", "Tipo", "Identidad", "Registros", "Vínculos visibles"};
        cabecera(s, cab, h);
        int f = 1;
        for (RedRelacionalIntegradaVisual.Nodo n : vista.red.getNodos()) {
            // Null nodes are skipped without advancing f, so no blank rows appear.
            if (n == null) continue;
            Row r = s.createRow(f++);
            // c++ fills the columns left to right in the same order as the header array.
            int c = 0;
            set(r, c++, n.getClave());
            set(r, c++, tipoNodoVisible(n.getClave()));
            set(r, c++, n.getEtiqueta());
            set(r, c++, n.getEventos());
            set(r, c++, n.getGrado());
        }
        // Widths are given in characters and converted to POI units by anchos.
        anchos(s, new int[]{40, 20, 45, 14, 16});
        s.createFreezePane(0, 1);
        // The filter spans the header and every written row. With 3 nodes f ends at 4, giving rows
        // 0–3; with no nodes, Math.max keeps the range on the header row alone.
        s.setAutoFilter(new CellRangeAddress(0, Math.max(0, f - 1), 0, h.length - 1));
    }

    private void escribirVinculos(SXSSFWorkbook wb, CellStyle cab, VistaExportada vista) {
        Sheet s = wb.createSheet("VÍNCULOS");
        String[] h = {"Tipo", "Valor técnico", "Entidad / abonado", "Registros", "Repositorio(s)",
                "Primera", "Última", "Referencias de muestra"};
        cabecera(s, cab, h);
        int f = 1;
        for (ResultadoVinculoIdentidadTecnicaUnificada v : vista.vinculos) {
            // Null links are skipped without using a row, so the sheet stays gap-free.
            if (v == null) continue;
            Row r = s.createRow(f++);
            // Dates go through fecha and become empty text when null; the sample references are
            // joined into a single cell by referencias.
            int c = 0;
            set(r, c++, v.getTipo().getTextoVisible());
            set(r, c++, v.getValorTecnico());
            set(r, c++, visibleEntidad(v));
            set(r, c++, v.getRegistros());
            set(r, c++, repositorios(v));
            set(r, c++, fecha(v.getPrimera()));
            set(r, c++, fecha(v.getUltima()));
            set(r, c++, referencias(v.getEvidenciasMuestra()));
        }
        // The wide last column holds the joined sample references.
        anchos(s, new int[]{12, 30, 45, 14, 26, 22, 22, 70});
        s.createFreezePane(0, 1);
        // As on the node sheet, the filter covers the header plus every link row, or only the
        // header when there are none.
        s.setAutoFilter(new CellRangeAddress(0, Math.max(0, f - 1), 0, h.length - 1));
    }

    static String sha256(File archivo) throws Exception {
        // The file is streamed in 64 KiB chunks so large workbooks are never loaded whole; a read
        // of 0 bytes is ignored and -1 ends the loop.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(archivo.toPath())) {
            byte[] buffer = new byte[65536];
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) md.update(buffer, 0, leidos);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void mover(File origen, File destino) throws Exception {
        try {
            // An atomic replace is tried first. File systems that cannot do one throw
            // AtomicMoveNotSupportedException, and the plain replacing move is used instead.
            Files.move(origen.toPath(), destino.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origen.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String tipoNodoVisible(String clave) {
        // Null keys become empty and fall through to the generic label. Otherwise the prefix picks
        // the type, e.g. "TEC:IMSI:..." gives "IMSI".
        String k = seguro(clave);
        if (k.startsWith("ENTIDAD:")) return "Abonado / MSISDN";
        if (k.startsWith("TEC:IMEI:")) return "IMEI";
        if (k.startsWith("TEC:IMSI:")) return "IMSI";
        if (k.startsWith("TEC:IP:")) return "IP";
        return "Identidad técnica";
    }

    private static String visibleEntidad(ResultadoVinculoIdentidadTecnicaUnificada v) {
        String s = v.getEntidadVisible();
        // A null or blank visible name falls back to claveEntidad, which is written as it is,
        // untrimmed.
        return s == null || s.trim().isEmpty() ? v.getClaveEntidad() : s.trim();
    }

    private static String repositorios(ResultadoVinculoIdentidadTecnicaUnificada v) {
        // The two flags give four outcomes: both set, only other sources, only general (shown as
        // LLAMADAS/SMS/GPRS), or neither (a dash).
        if (v.isObservadoEnGeneral() && v.isObservadoEnOtrasFuentes()) return "GENERAL + OTRAS FUENTES";
        if (v.isObservadoEnOtrasFuentes()) return "OTRAS FUENTES";
        return v.isObservadoEnGeneral() ? "LLAMADAS/SMS/GPRS" : "—";
    }

    private static String referencias(List<ReferenciaRegistroAnalitico> refs) {
        // Null or blank references are skipped and the rest joined with ", ", so references A,
        // blank and C give "A, C".
        if (refs == null || refs.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (ReferenciaRegistroAnalitico r : refs) {
            if (r == null || seguro(r.getReferenciaVisible()).isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(r.getReferenciaVisible());
        }
        return sb.toString();
    }

    private static CellStyle estilo(SXSSFWorkbook wb, short alto, boolean ajustar) {
        // Every style is bold; only the size and the wrapping differ.
        CellStyle s = wb.createCellStyle();
        Font f = wb.createFont();
        f.setBold(true);
        f.setFontHeightInPoints(alto);
        s.setFont(f);
        s.setWrapText(ajustar);
        return s;
    }

    private static void cabecera(Sheet s, CellStyle st, String[] h) {
        // The header always occupies row 0, which is why data rows start at 1 and the freeze pane
        // sits below row 0.
        Row r = s.createRow(0);
        for (int i = 0; i < h.length; i++) {
            Cell c = r.createCell(i);
            c.setCellValue(h[i]);
            c.setCellStyle(st);
        }
    }

    private static int dato(Sheet s, int f, String k, String v) {
        Row r = s.createRow(f);
        set(r, 0, k);
        set(r, 1, v);
        return f + 1;
    }

    /**
     * Numbers become numeric cells so the sheet sorts and filters them as numbers.
     */
    private static void set(Row r, int c, Object v) {
        Cell x = r.createCell(c);
        // A count of 12 is stored as the number 12.0. Null is stored as empty text, and any other
        // object goes through String.valueOf.
        if (v instanceof Number) x.setCellValue(((Number) v).doubleValue());
        else x.setCellValue(v == null ? "" : String.valueOf(v));
    }

    private static void anchos(Sheet s, int[] a) {
        // Widths are given in characters, capped at 255, and multiplied by 256 because POI
        // measures in 1/256 of a character; 40 becomes 10240.
        for (int i = 0; i < a.length; i++) s.setColumnWidth(i, Math.min(255, a[i]) * 256);
    }

    /**
     * Null dates produce an empty cell rather than placeholder text.
     */
    private static String fecha(LocalDateTime f) { return f == null ? "" : f.format(FMT); }

    /**
     * Trims as well as replacing null, so whitespace-only values count as empty wherever
     * seguro(...).isEmpty() is tested.
     */
    private static String seguro(String s) { return s == null ? "" : s.trim(); }
}
