/*
 * Exports an analytic trip-detail document to an XLSX workbook with two sheets. The RESUMEN sheet
 * holds label/value pairs taken from the document, and the EVENTOS sheet holds one styled header
 * row plus one row per document row. Rows are streamed through a small in-memory window, and
 * cancellation is checked before each event row. The file is written only after every row is
 * built, and temporary workbook resources are released whether or not the export succeeds.
 */
package Servicios;

import Modelo.DocumentoDetalleViajeAnalitico;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public final class GeneradorDetalleViajeAnaliticoXLSX {
    /**
     * Header labels in column order; the loop in generar fills cells in this same sequence, and
     * column widths are chosen by index, so adding or moving a label means changing both places.
     */
    private static final String[] COLUMNAS = {
        "#", "Entidad analítica", "Origen", "Identidad", "ID evento", "ID fuente", "ID registro",
        "Ord.", "Fecha / Hora", "Fin", "Tipo", "Nro A / Origen", "Nro B / Destino", "IMSI", "IMEI", "IP",
        "Fuente", "Celda", "Dirección celda", "Localidad", "Provincia", "Latitud", "Longitud",
        "Azimut", "Radio cobertura", "Apertura", "Datos adicionales"
    };

    /**
     * Rejects a null path or document, creates missing parent directories, then builds the
     * workbook and writes it to destino, replacing any existing file there.
     */
    public void generar(Path destino, DocumentoDetalleViajeAnalitico documento) throws Exception {
        if (destino == null || documento == null) throw new IllegalArgumentException("Destino y documento son obligatorios.");
        if (destino.getParent() != null) Files.createDirectories(destino.getParent());
        // Streaming workbook that keeps 200 rows in memory and flushes older rows to compressed
        // temporary files, so large row lists don't have to fit in the heap.
        SXSSFWorkbook wb = new SXSSFWorkbook(200);
        wb.setCompressTempFiles(true);
        try {
            CellStyle titulo = estiloTitulo(wb);
            CellStyle cabecera = estiloCabecera(wb);
            Sheet resumen = wb.createSheet("RESUMEN");
            // Next free row index; each filaResumen call returns the index after the row it wrote.
            int r = 0;
            r = filaResumen(resumen, r, "BELDELOR — DETALLE DE VIAJE ANALÍTICO", "", titulo);
            r = filaResumen(resumen, r, "ID de salida", documento.getIdDocumento(), null);
            r = filaResumen(resumen, r, "ID del conjunto representado", documento.getIdConjunto(), null);
            r = filaResumen(resumen, r, "Referencia", documento.getReferencia(), null);
            r = filaResumen(resumen, r, "Entidades", documento.getEntidades(), null);
            r = filaResumen(resumen, r, "Criterio", documento.getCriterio(), null);
            r = filaResumen(resumen, r, "Descripción", documento.getDescripcion(), null);
            r = filaResumen(resumen, r, "Período", documento.getPeriodo(), null);
            r = filaResumen(resumen, r, "Eventos", String.valueOf(documento.getCantidadEventos()), null);
            r = filaResumen(resumen, r, "Generado", documento.getGenerado(), null);
            r = filaResumen(resumen, r, "Identidad", "GENERAL=id_evento | OTRAS FUENTES=id_fuente + id_registro. Ord. es sólo un dato visible.", null);
            resumen.setColumnWidth(0, 7000); resumen.setColumnWidth(1, 30000);

            Sheet sh = wb.createSheet("EVENTOS");
            Row h = sh.createRow(0);
            for (int i = 0; i < COLUMNAS.length; i++) {
                Cell c = h.createCell(i); c.setCellValue(COLUMNAS[i]); c.setCellStyle(cabecera);
            }
            // Freezes the first row so the header stays visible while scrolling.
            sh.createFreezePane(0,1);
            int idx = 1;
            for (DocumentoDetalleViajeAnalitico.Fila f : documento.getFilas()) {
                // Runs before each row, so a cancellation stops the export within one row and
                // skips writing the file; the parent directories may already have been created.
                verificarCancelacion();
                Row row = sh.createRow(idx++);
                int c = 0;
                texto(row, c++, String.valueOf(f.getSecuencia()));
                // The entity is resolved per row from the document's entity list and the row's A
                // and B numbers.
                texto(row, c++, ColorAnaliticoHelper.resolverEntidad(documento.getEntidades(), f.getNroAOrigen(), f.getNroBDestino(), ""));
                texto(row, c++, f.getOrigenDatos());
                texto(row, c++, f.getIdentidadVisible());
                texto(row, c++, numero(f.getIdEvento()));
                texto(row, c++, numero(f.getIdFuente()));
                texto(row, c++, numero(f.getIdRegistro()));
                texto(row, c++, String.valueOf(f.getOrden()));
                texto(row, c++, f.getFechaHora());
                texto(row, c++, f.getFin());
                texto(row, c++, f.getTipo());
                texto(row, c++, f.getNroAOrigen());
                texto(row, c++, f.getNroBDestino());
                texto(row, c++, f.getImsi());
                texto(row, c++, f.getImei());
                texto(row, c++, f.getIp());
                texto(row, c++, f.getFuente());
                texto(row, c++, f.getCelda());
                texto(row, c++, f.getDireccionCelda());
                texto(row, c++, f.getLocalidad());
                texto(row, c++, f.getProvincia());
                texto(row, c++, f.getLatitud());
                texto(row, c++, f.getLongitud());
                texto(row, c++, f.getAzimut());
                texto(row, c++, f.getRadioCobertura());
                texto(row, c++, f.getApertura());
                texto(row, c++, f.getDatosAdicionales());
            }
            // Width by index: column 1 gets 9000, the last column (26) gets 14000, columns 11 to
            // 18 get 6000, and all others get 4800; for example, column 14 (IMEI) gets 6000.
            for (int i=0;i<COLUMNAS.length;i++) sh.setColumnWidth(i, Math.min(18000, i==1?9000:(i==COLUMNAS.length-1?14000:(i>=11&&i<=18?6000:4800))));
            // The file is opened only here, after all rows exist, and the workbook writes its
            // flushed temporary data into the output stream.
            try (OutputStream out = Files.newOutputStream(destino)) { wb.write(out); }
        } finally { try{wb.dispose();}catch(Exception ignored){} try{wb.close();}catch(Exception ignored){} }
    }
    /**
     * Writes the label in column 0 and the value in column 1, with null shown as an empty cell;
     * the style, if given, applies only to the label.
     */
    private static int filaResumen(Sheet s,int r,String k,String v,CellStyle st){Row row=s.createRow(r);Cell c=row.createCell(0);c.setCellValue(k==null?"":k);if(st!=null)c.setCellStyle(st);Cell v2=row.createCell(1);v2.setCellValue(v==null?"":v);return r+1;}
    /**
     * Every value is stored as a text cell, including numeric IDs and coordinates.
     */
    private static void texto(Row row,int c,String v){row.createCell(c).setCellValue(v==null?"":v);}
    /**
     * A null ID becomes an empty string instead of "null".
     */
    private static String numero(Long v){return v==null?"":String.valueOf(v);}
    private static CellStyle estiloTitulo(SXSSFWorkbook wb){CellStyle s=wb.createCellStyle();Font f=wb.createFont();f.setBold(true);f.setFontHeightInPoints((short)14);s.setFont(f);return s;}
    private static CellStyle estiloCabecera(SXSSFWorkbook wb){CellStyle s=wb.createCellStyle();Font f=wb.createFont();f.setBold(true);f.setColor(IndexedColors.WHITE.getIndex());s.setFont(f);s.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());s.setFillPattern(FillPatternType.SOLID_FOREGROUND);return s;}
    /**
     * Uses isInterrupted, which leaves the thread's interrupt flag set, and also checks the shared
     * cancellation flag on MonitorExportacionCentral.
     */
    private static void verificarCancelacion() throws InterruptedException { if (Thread.currentThread().isInterrupted() || MonitorExportacionCentral.isCancelacionSolicitada()) throw new InterruptedException("Exportación cancelada."); }
}
