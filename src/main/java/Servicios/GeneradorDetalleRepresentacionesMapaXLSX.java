/*
 * Builds an Excel workbook from a map-representation document through Apache POI's streaming
 * writer, with a RESUMEN sheet of document metadata, a REPRESENTACIONES sheet with one row per
 * document row, and, when grouped OTRAS rows exist, sheets listing the underlying records fetched
 * from SQLite. generar drives everything in order and writes the file only after every sheet is
 * filled, so a cancellation or failure part-way leaves no workbook written. Text values pass
 * through seguro, which turns null into an empty, trimmed string. The main loop honours the export
 * monitor's cancel flag, while the SQLite listing stops on thread interruption.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.DocumentoDetalleRepresentacionesMapa;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Exportador XLSX para el detalle de representaciones cartográficas.
 *
 * <p>Usa Apache POI SXSSF para producir una salida .xlsx sin cargar toda la hoja en memoria.</p>
 */
public final class GeneradorDetalleRepresentacionesMapaXLSX {

    /**
     * Header texts of REPRESENTACIONES, 31 in all; escribirFila writes its cells in exactly this
     * order (indices 0 to 30) and aplicarAnchos has one width per entry, so adding or moving a
     * column means changing all three together.
     */
    private static final String[] COLUMNAS = {
        "#", "Origen", "Abonado / contexto", "Ord.", "ID evento", "Fuente", "ID fuente",
        "ID registro", "Fecha / Hora", "Fin", "Tipo de tráfico", "GPRS", "LLAMADA", "SMS",
        "OTRAS FUENTES", "Nro A / Origen", "Nro B / Destino", "IMSI", "IMEI", "IP", "Celda",
        "Localidad", "Provincia", "Latitud", "Longitud", "ID importación original",
        "Fila origen importación", "Archivo original", "SHA-256 archivo original",
        "Tipo de representación", "Registros representados"
    };

    /**
     * Genera un libro XLSX con resumen, detalle y hoja suplementaria para grupos OTRAS.
     *
     * @param destino Ruta .xlsx final.
     * @param documento Documento cartográfico a exportar.
     * @param nombrePdfAsociado Nombre/ruta del PDF asociado, si existe.
     */
    public void generar(Path destino, DocumentoDetalleRepresentacionesMapa documento,
            String nombrePdfAsociado) throws Exception {
        if (destino == null || documento == null) {
            throw new IllegalArgumentException("El destino y el documento cartográfico son obligatorios.");
        }
        // getParent is null for a bare file name, in which case the file goes to the working
        // directory and no folder is created.
        Path padre = destino.getParent();
        if (padre != null) Files.createDirectories(padre);
        // The streaming workbook keeps only the last 200 rows of a sheet in memory and flushes
        // older rows to temporary files, compressed by the next line; rows already flushed can no
        // longer be edited.
        SXSSFWorkbook libro = new SXSSFWorkbook(200);
        libro.setCompressTempFiles(true);
        try {
            CellStyle estiloTitulo = crearEstiloTitulo(libro);
            CellStyle estiloCabecera = crearEstiloCabecera(libro);
            Sheet resumen = libro.createSheet("RESUMEN");
            escribirResumen(resumen, documento, nombrePdfAsociado, estiloTitulo);

            Sheet detalle = libro.createSheet("REPRESENTACIONES");
            Row cabecera = detalle.createRow(0);
            for (int c = 0; c < COLUMNAS.length; c++) {
                Cell celda = cabecera.createCell(c);
                celda.setCellValue(COLUMNAS[c]);
                celda.setCellStyle(estiloCabecera);
            }
            // Freezing at row 1 keeps the header row visible while scrolling.
            detalle.createFreezePane(0, 1);

            // Row 0 holds the headers, so data starts at row 1 and row index equals the data row
            // count plus one.
            int filaExcel = 1;
            int procesadas = 0;
            for (DocumentoDetalleRepresentacionesMapa.Fila fila : documento.getFilas()) {
                verificarCancelacion();
                Row row = detalle.createRow(filaExcel++);
                // A null document row still leaves an empty row here, because the row is created
                // before escribirFila returns early.
                escribirFila(row, fila);
                procesadas++;
                // Progress is reported every 500 rows and once more at the final row; with a total
                // of 1234 rows the updates come at 500, 1000 and 1234.
                if (procesadas % 500 == 0 || procesadas == documento.getCantidadTotal()) {
                    MonitorExportacionCentral.actualizarPorcentaje(64,
                            procesadas, documento.getCantidadTotal(),
                            "Generando detalle XLSX...",
                            "Representación " + procesadas + " de " + documento.getCantidadTotal());
                }
            }
            // Runs after the main loop, so the detail rows are complete before the database query;
            // it may add no sheet at all.
            generarRegistrosOtras(libro, documento, estiloCabecera);
            aplicarAnchos(detalle);
            // Widths are in 1/256 of a character, so these give 28 and 82 characters.
            resumen.setColumnWidth(0, 256 * 28);
            resumen.setColumnWidth(1, 256 * 82);
            try (OutputStream out = Files.newOutputStream(destino)) {
                libro.write(out);
            }
        } finally {
            // close and then dispose run even if writing fails; dispose removes the temporary
            // files the streaming workbook created.
            try {
                libro.close();
            } finally {
                libro.dispose();
            }
        }
    }

    private static void escribirResumen(Sheet hoja, DocumentoDetalleRepresentacionesMapa d,
            String pdfAsociado, CellStyle titulo) {
        int r = 0;
        Row encabezado = hoja.createRow(r++);
        Cell c = encabezado.createCell(0);
        c.setCellValue("BELDELOR — DETALLE DE REPRESENTACIONES VISIBLES");
        c.setCellStyle(titulo);
        // Skips one row, leaving a blank line between the title and the first field, which
        // therefore lands on row 2.
        r++;
        r = filaResumen(hoja, r, "ID de salida", d.getIdDocumento());
        r = filaResumen(hoja, r, "Fecha / hora de emisión", d.getFechaHoraEmision());
        r = filaResumen(hoja, r, "Mapa", d.getNombreMapa());
        r = filaResumen(hoja, r, "Tipo de mapa", d.getTipoMapa());
        r = filaResumen(hoja, r, "Mapa base", d.getMapaBase());
        r = filaResumen(hoja, r, "Filtro", d.getFiltro());
        r = filaResumen(hoja, r, "Modo temporal", d.getModoTemporal());
        r = filaResumen(hoja, r, "Momento", d.getMomento());
        r = filaResumen(hoja, r, "Rango activo", d.getRangoActivo());
        r = filaResumen(hoja, r, "Capas activas", d.getCapasActivas());
        r = filaResumen(hoja, r, "Representaciones", String.valueOf(d.getCantidadTotal()));
        r = filaResumen(hoja, r, "GENERAL", String.valueOf(d.getCantidadGeneral()));
        r = filaResumen(hoja, r, "OTRAS FUENTES", String.valueOf(d.getCantidadOtrasFuentes()));
        r = filaResumen(hoja, r, "OTRAS FUENTES agrupadas",
                "ID registro en grupo = no único; los IDs reales y tipos de tráfico se detallan en REGISTROS_OTRAS cuando corresponda.");
        r = filaResumen(hoja, r, "Procedencia GENERAL",
                "Archivo original, SHA-256, ID importación y fila origen en REPRESENTACIONES; si no existen: SIN PROCEDENCIA DOCUMENTADA.");
        r = filaResumen(hoja, r, "PDF asociado", seguro(pdfAsociado));
        // The returned next row index is not needed because this is the last summary line.
        filaResumen(hoja, r, "Identidad",
                "GENERAL=id_evento; OTRAS FUENTES=id_fuente + id_registro. Ord. es sólo un dato visible.");
    }

    /**
     * Writes label and value in columns 0 and 1 of the given row and returns the next free row
     * index so calls can be chained.
     */
    private static int filaResumen(Sheet hoja, int fila, String campo, String valor) {
        Row row = hoja.createRow(fila);
        row.createCell(0).setCellValue(campo);
        row.createCell(1).setCellValue(seguro(valor));
        return fila + 1;
    }

    private static void escribirFila(Row row, DocumentoDetalleRepresentacionesMapa.Fila f) {
        if (f == null) return;
        int c = 0;
        texto(row, c++, String.valueOf(f.getIndice()));
        texto(row, c++, f.getOrigen());
        texto(row, c++, f.getAbonadoContexto());
        texto(row, c++, f.getOrden() == null ? "" : String.valueOf(f.getOrden()));
        texto(row, c++, f.getIdEvento() == null ? "" : String.valueOf(f.getIdEvento()));
        texto(row, c++, f.getDescripcionFuente());
        texto(row, c++, f.getIdFuente() == null ? "" : String.valueOf(f.getIdFuente()));
        // Grouped OTRAS rows carry no single record id; with a positive group count the cell
        // points to REGISTROS_OTRAS, otherwise it states the group has no verifiable detail.
        texto(row, c++, f.isRepresentacionAgrupadaOtras()
                ? (f.getRegistrosAgrupados() > 0 ? "AGRUPADO (" + f.getRegistrosAgrupados() + " registros; ver REGISTROS_OTRAS)" : "AGRUPADO SIN DETALLE VERIFICABLE")
                : (f.getIdRegistro() == null ? "" : String.valueOf(f.getIdRegistro())));
        texto(row, c++, f.getFechaHora());
        texto(row, c++, f.getFin());
        texto(row, c++, f.getTipoTrafico());
        texto(row, c++, f.isGprs() ? "SI" : "NO");
        texto(row, c++, f.isLlamada() ? "SI" : "NO");
        texto(row, c++, f.isSms() ? "SI" : "NO");
        texto(row, c++, f.isOtraFuente() ? "SI" : "NO");
        // Uses the A number and falls back to the origin number only when A is null or blank after
        // trimming; the B column below works the same way.
        texto(row, c++, valorPreferente(f.getNumeroA(), f.getNumeroOrigen()));
        texto(row, c++, valorPreferente(f.getNumeroB(), f.getNumeroDestino()));
        texto(row, c++, f.getImsi());
        texto(row, c++, f.getImei());
        texto(row, c++, f.getIp());
        texto(row, c++, f.getCelda());
        texto(row, c++, f.getLocalidad());
        texto(row, c++, f.getProvincia());
        texto(row, c++, f.getLatitud());
        texto(row, c++, f.getLongitud());
        texto(row, c++, f.getIdImportacionOrigen());
        texto(row, c++, f.getFilaOrigenImportacion());
        // A GENERAL row with an empty file name shows the marker text instead of a blank, matching
        // the provenance rule given on the summary sheet.
        texto(row, c++, "GENERAL".equalsIgnoreCase(f.getOrigen()) && f.getNombreArchivoOrigen().isEmpty()
                ? "SIN PROCEDENCIA DOCUMENTADA" : f.getNombreArchivoOrigen());
        texto(row, c++, f.getHashArchivoOrigen());
        // GENERAL is checked first, so a GENERAL row is always EVENTO INDIVIDUAL even if it is
        // flagged as grouped.
        texto(row, c++, "GENERAL".equalsIgnoreCase(f.getOrigen()) ? "EVENTO INDIVIDUAL"
                : f.isRepresentacionAgrupadaOtras() ? "HUELLA AGRUPADA" : "REGISTRO INDIVIDUAL");
        // The last column uses c without incrementing because nothing follows; a group reports its
        // count or NO VERIFICADO, and any other row counts as 1.
        texto(row, c, f.isRepresentacionAgrupadaOtras() ? (f.getRegistrosAgrupados() > 0 ? String.valueOf(f.getRegistrosAgrupados()) : "NO VERIFICADO") : "1");
    }

    /**
     * Lists the real records behind each grouped OTRAS row by loading the group keys into a
     * temporary SQLite table and joining them with registros_otras_fuentes, limited to the
     * document's time range when it has one.
     */
    private static void generarRegistrosOtras(SXSSFWorkbook libro, DocumentoDetalleRepresentacionesMapa doc,
            CellStyle cabecera) throws java.sql.SQLException, InterruptedException {
        List<DocumentoDetalleRepresentacionesMapa.Fila> grupos = new ArrayList<>();
        for (DocumentoDetalleRepresentacionesMapa.Fila f : doc.getFilas()) {
            // Only groups with a positive count are detailed; the ones with no count are the rows
            // shown as not verified in REPRESENTACIONES.
            if (f != null && f.isRepresentacionAgrupadaOtras() && f.getRegistrosAgrupados() > 0) grupos.add(f);
        }
        if (grupos.isEmpty()) return;
        String[] intervalo = intervaloDeDocumento(doc);
        // A null interval means the range text could not be read, and then no REGISTROS_OTRAS
        // sheet is created at all.
        if (intervalo == null) return;
        Sheet hoja = libro.createSheet("REGISTROS_OTRAS");
        String[] titulos = {"# representación", "ID fuente", "ID registro", "Ord.", "Tipo de tráfico",
            "Fecha / Hora", "Nro A", "Nro B", "IMSI", "IMEI", "IP", "Celda", "Latitud", "Longitud"};
        Row tit = hoja.createRow(0);
        for (int i = 0; i < titulos.length; i++) {
            Cell c = tit.createCell(i);
            c.setCellValue(titulos[i]);
            c.setCellStyle(cabecera);
        }
        hoja.createFreezePane(0, 1);
        int indexHoja = 1;
        int n = 1;
        // Convierte fecha_hora "dd/MM/yyyy HH:mm:ss" a "yyyy-MM-dd HH:mm:ss" para compararla como texto
        String fIso = "substr(r.fecha_hora,7,4)||'-'||substr(r.fecha_hora,4,2)||'-'||substr(r.fecha_hora,1,2)||' '||substr(r.fecha_hora,12,8)";
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            try (Statement st = con.createStatement()) {
                // A temporary table lives with this connection only, and the DELETE clears rows
                // left from an earlier export if the same connection still holds the table.
                st.execute("CREATE TEMP TABLE IF NOT EXISTS temp_detalle_of_xlsx(indice INTEGER PRIMARY KEY,id_fuente INTEGER,celda TEXT,latitud TEXT,longitud TEXT,radio TEXT,azimut TEXT,apertura TEXT)");
                st.execute("DELETE FROM temp_detalle_of_xlsx");
            }
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO temp_detalle_of_xlsx VALUES(?,?,?,?,?,?,?,?)")) {
                for (DocumentoDetalleRepresentacionesMapa.Fila g : grupos) {
                    String[] key = decodificarGrupo(g.getClaveGrupoOtras());
                    // Groups whose key does not decode or that lack a source id are left out of
                    // the table, so none of their records get listed.
                    if (key == null || g.getIdFuente() == null) continue;
                    // indice is the table's primary key, so each group row must carry a distinct
                    // index or the batch fails.
                    ps.setInt(1, g.getIndice()); ps.setLong(2, g.getIdFuente());
                    // The six decoded key parts fill columns 3 to 8 in the order celda, latitud,
                    // longitud, radio, azimut, apertura.
                    for (int i = 0; i < 6; i++) ps.setString(i + 3, key[i]);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            // Record fields are trimmed with null taken as empty before the comparison, so they
            // must equal the decoded key parts exactly; results come grouped by representation
            // index, then by record id.
            String sql = "SELECT g.indice,r.id_fuente,r.id_registro,r.orden,r.tipo_trafico,r.fecha_hora,r.nro_a,r.nro_b,r.imsi,r.imei,r.ip,r.celda,r.latitud,r.longitud "
                    + "FROM temp_detalle_of_xlsx g JOIN registros_otras_fuentes r ON r.id_fuente=g.id_fuente AND trim(COALESCE(r.celda,''))=g.celda "
                    + "AND trim(COALESCE(r.latitud,''))=g.latitud AND trim(COALESCE(r.longitud,''))=g.longitud "
                    + "AND trim(COALESCE(r.radio_cobertura,''))=g.radio AND trim(COALESCE(r.azimut,''))=g.azimut AND trim(COALESCE(r.apertura_horizontal,''))=g.apertura "
                    + ((intervalo != null && intervalo[0] != null) ? "WHERE " + fIso + ">=? AND " + fIso + "<=? " : "")
                    + "ORDER BY g.indice,r.id_registro";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                if (intervalo != null && intervalo[0] != null) { ps.setString(1, intervalo[0]); ps.setString(2, intervalo[1]); }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Exportación cancelada");
                        // Límite de filas de una hoja XLSX: se continúa en una hoja nueva
                        if (n >= 1048576) {
                            indexHoja++;
                            hoja = libro.createSheet("REGISTROS_OF_" + indexHoja);
                            tit = hoja.createRow(0);
                            for (int i = 0; i < titulos.length; i++) { Cell c = tit.createCell(i); c.setCellValue(titulos[i]); c.setCellStyle(cabecera); }
                            hoja.createFreezePane(0, 1); n = 1;
                        }
                        Row fila = hoja.createRow(n++);
                        for (int col = 0; col < titulos.length; col++) texto(fila, col, rs.getString(col + 1));
                    }
                }
            }
        }
        // Widths are set only on the sheet in use when the loop ends.
        int[] widths = {19, 14, 18, 12, 22, 20, 20, 20, 18, 18, 18, 26, 20, 20};
        for (int i = 0; i < widths.length; i++) hoja.setColumnWidth(i, widths[i] * 256);
    }

    /**
     * Expects five pipe-separated parts, OTRAS in the first and AGG in the third, with the fifth
     * part in URL-safe Base64 holding six fields joined by the U+001F separator; any other shape
     * or invalid Base64 yields null.
     */
    private static String[] decodificarGrupo(String id) {
        // The -1 limit keeps trailing empty parts, so an empty last field still counts toward the
        // part total.
        String[] partes = seguro(id).split("\\|", -1);
        if (partes.length != 5 || !"OTRAS".equalsIgnoreCase(partes[0]) || !"AGG".equalsIgnoreCase(partes[2])) return null;
        try {
            String[] arr = new String(Base64.getUrlDecoder().decode(partes[4]), StandardCharsets.UTF_8).split("\u001F", -1);
            return arr.length == 6 ? arr : null;
        } catch (IllegalArgumentException ex) { return null; }
    }

    private static String[] intervaloDeDocumento(DocumentoDetalleRepresentacionesMapa doc) {
        if ("TODOS".equalsIgnoreCase(seguro(doc.getModoTemporal()))) return new String[]{null, null};
        Matcher m = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4}) (\\d{2}:\\d{2}:\\d{2})").matcher(seguro(doc.getRangoActivo()));
        List<String> fechas = new ArrayList<>();
        while (m.find() && fechas.size() < 2) fechas.add(m.group(3) + "-" + m.group(2) + "-" + m.group(1) + " " + m.group(4));
        // Fewer than two timestamps gives null, which the caller takes as no usable range.
        return fechas.size() == 2 ? new String[]{fechas.get(0), fechas.get(1)} : null;
    }

    private static void texto(Row row, int columna, String valor) {
        row.createCell(columna).setCellValue(seguro(valor));
    }

    private static String valorPreferente(String a, String b) {
        String s = seguro(a);
        return s.isEmpty() ? seguro(b) : s;
    }

    private static CellStyle crearEstiloTitulo(SXSSFWorkbook libro) {
        CellStyle estilo = libro.createCellStyle();
        Font fuente = libro.createFont();
        fuente.setBold(true);
        fuente.setFontHeightInPoints((short) 14);
        estilo.setFont(fuente);
        return estilo;
    }

    private static CellStyle crearEstiloCabecera(SXSSFWorkbook libro) {
        CellStyle estilo = libro.createCellStyle();
        Font fuente = libro.createFont();
        fuente.setBold(true);
        fuente.setColor(IndexedColors.WHITE.getIndex());
        estilo.setFont(fuente);
        estilo.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());
        estilo.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return estilo;
    }

    private static void aplicarAnchos(Sheet hoja) {
        int[] anchos = {8, 18, 24, 10, 12, 34, 12, 13, 20, 20, 18, 10, 11, 9, 14, 20, 20, 20, 20,
            20, 24, 22, 20, 16, 16, 24, 24, 52, 70, 23, 23};
        for (int i = 0; i < anchos.length; i++) {
            // Each width is capped at 255 characters, the largest column width a sheet accepts.
            hoja.setColumnWidth(i, Math.min(255, anchos[i]) * 256);
        }
    }

    /**
     * Every cell and summary value passes through here, so a null becomes an empty string and
     * surrounding spaces are removed.
     */
    private static String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Checked once per detail row so a cancel request from the export monitor stops generation
     * before the file is written.
     */
    private static void verificarCancelacion() {
        if (MonitorExportacionCentral.isCancelacionSolicitada()) {
            throw new GeneradorDetalleRepresentacionesMapaPDF.ExportacionCanceladaException();
        }
    }
}
