/*
 * Exports the technical-identity results of a unified analysis to an Excel workbook as a read-only
 * backup: a summary sheet, then sheets for shared identities, automatic findings and observed
 * links. Each detail sheet writes only the rows that pass the optional type filter, using the same
 * tests as contarFilas, so that count equals the data rows written across the three sheets, up to
 * the int limit. generar streams rows through SXSSF with a 200-row window, keeping memory bounded
 * for large networks, and opens the destination only after all four sheets are built. The analysis
 * itself is only read.
 */
package Servicios;

import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAgrupamientoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/** Exportador de solo lectura del grafo de Identidades T\u00e9cnicas Unificadas. */
final class GeneradorRespaldoRedIdentidadTecnicaXLSX {
    /**
     * Dates are shown as day/month/year with 24-hour time to the second; fecha turns a null date
     * into an empty cell.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Counts in a long and clamps to Integer.MAX_VALUE so a huge total cannot wrap to a negative
     * int; a missing analysis or technical result counts as zero instead of failing.
     */
    int contarFilas(ResultadoAnalisisUnificado analisis, TipoIdentidadTecnicaUnificada filtro) {
        if (analisis == null || analisis.getIdentidadTecnica() == null) return 0;
        ResultadoIdentidadTecnicaUnificada t = analisis.getIdentidadTecnica();
        long total = 0;
        for (ResultadoAgrupamientoIdentidadTecnicaUnificada g : t.getAgrupamientos()) if (filtro == null || g.getTipo()==filtro) total++;
        for (ResultadoHallazgoIdentidadTecnicaUnificada h : t.getHallazgos()) if (hallazgoCorresponde(h, filtro)) total++;
        for (ResultadoVinculoIdentidadTecnicaUnificada v : t.getVinculos()) if (filtro == null || v.getTipo()==filtro) total++;
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    void generar(ResultadoAnalisisUnificado analisis, TipoIdentidadTecnicaUnificada filtro, File destino) throws Exception {
        if (analisis == null || analisis.getIdentidadTecnica() == null || destino == null) {
            throw new IllegalArgumentException("El análisis, su resultado técnico y el destino son obligatorios.");
        }
        ResultadoIdentidadTecnicaUnificada tecnica = analisis.getIdentidadTecnica();
        // Keeps at most 200 rows per sheet in memory and flushes older ones to temporary files,
        // which compression shrinks on disk; flushed rows cannot be revisited, so each sheet is
        // written top to bottom in one pass.
        SXSSFWorkbook wb = new SXSSFWorkbook(200);
        wb.setCompressTempFiles(true);
        // The nested finally below closes the workbook and then disposes of it even if close
        // throws, so SXSSF's temporary files are removed on every exit path.
        try {
            // Styles belong to the workbook, so each is created once and shared by the sheets.
            CellStyle titulo = estiloTitulo(wb); CellStyle cabecera = estiloCabecera(wb);
            escribirResumen(wb, titulo, analisis, tecnica, filtro);
            escribirCompartidas(wb, cabecera, tecnica, filtro);
            escribirHallazgos(wb, cabecera, tecnica, filtro);
            escribirVinculos(wb, cabecera, tecnica, filtro);
            // FileOutputStream truncates the destination only here, after every sheet is built, so
            // a failure while building leaves an existing file untouched.
            try (FileOutputStream out = new FileOutputStream(destino)) { wb.write(out); }
        } finally { try { wb.close(); } finally { wb.dispose(); } }
    }

    private void escribirResumen(SXSSFWorkbook wb, CellStyle titulo, ResultadoAnalisisUnificado a, ResultadoIdentidadTecnicaUnificada t, TipoIdentidadTecnicaUnificada filtro) {
        // dato writes a label/value pair at row f and returns the next row index, so the pairs
        // follow one another from row 1 under the title in row 0.
        Sheet s = wb.createSheet("LEER PRIMERO"); int f=0; Row r=s.createRow(f++); Cell c=r.createCell(0); c.setCellValue("BELDELOR - RESPALDO DE RED DE IDENTIDADES TÉCNICAS"); c.setCellStyle(titulo);
        f=dato(s,f,"ID de análisis",seguro(a.getIdAnalisis())); f=dato(s,f,"Filtro de la red exportada", filtro==null?"Todos":filtro.getTextoVisible());
        f=dato(s,f,"Registros con dato técnico", String.valueOf(t.getRegistrosConDatoTecnico())); f=dato(s,f,"IMEI distintos", String.valueOf(t.getImeiDistintos()));
        f=dato(s,f,"IMSI distintos", String.valueOf(t.getImsiDistintos())); f=dato(s,f,"IP relevantes", String.valueOf(t.getIpRelevantes()));
        f=dato(s,f,"Identidades compartidas", String.valueOf(t.getAgrupamientosCompartidos())); f=dato(s,f,"Variaciones equipo / SIM", String.valueOf(t.getVariacionesEquipoSim()));
        f=dato(s,f,"Identidad persistente", "GENERAL=G:id_evento | OTRAS FUENTES=O:id_fuente:id_registro | Ord. no es identidad");
        f=dato(s,f,"Finalidad", "Respaldo analítico de la representación visual exportada. No recalcula el análisis.");
        // The returned row index is not needed after the last pair.
        dato(s,f,"Lectura", "Los vínculos indican asociaciones técnicas observadas; no atribuyen por sí solos identidad personal ni causa del uso compartido.");
        // Widths are in 1/256 of a character, so these are about 35 and 94 characters wide.
        s.setColumnWidth(0,9000); s.setColumnWidth(1,24000);
    }

    private void escribirCompartidas(SXSSFWorkbook wb, CellStyle cab, ResultadoIdentidadTecnicaUnificada t, TipoIdentidadTecnicaUnificada filtro) {
        // The header takes row 0 and data starts at row 1; f always holds the next free row.
        Sheet s=wb.createSheet("IDENTIDADES COMPARTIDAS"); String[] h={"ID","Tipo","Valor técnico","Entidades / abonados","Cant. entidades","Registros","Repositorio(s)","Primera","Última","Referencias de muestra"}; cabecera(s,cab,h); int f=1;
        for (ResultadoAgrupamientoIdentidadTecnicaUnificada g:t.getAgrupamientos()) {
            // Cell order must follow the header array h; counts such as the entity total go
            // through set as numeric cells.
            if (filtro!=null && g.getTipo()!=filtro) continue; Row r=s.createRow(f++); int c=0; set(r,c++,g.getId()); set(r,c++,g.getTipo().getTextoVisible()); set(r,c++,g.getValorTecnico()); set(r,c++,g.getEntidadesVisible()); set(r,c++,g.getEntidades().size()); set(r,c++,g.getRegistros()); set(r,c++,repositorios(g.isObservadoEnGeneral(), g.isObservadoEnOtrasFuentes())); set(r,c++,fecha(g.getPrimera())); set(r,c++,fecha(g.getUltima())); set(r,c++,referencias(g.getEvidenciasMuestra()));
        }
        // Freezes the header row and filters over header plus data; with no matching rows f stays
        // 1 and the range covers the header row alone.
        anchos(s,new int[]{18,18,28,55,16,16,26,22,22,70}); s.createFreezePane(0,1); s.setAutoFilter(new CellRangeAddress(0,Math.max(0,f-1),0,h.length-1));
    }

    private void escribirHallazgos(SXSSFWorkbook wb, CellStyle cab, ResultadoIdentidadTecnicaUnificada t, TipoIdentidadTecnicaUnificada filtro) {
        Sheet s=wb.createSheet("HALLAZGOS AUTOMÁTICOS"); String[] h={"ID","Hallazgo","Entidad(es)","Criterio técnico","Descripción","Primera","Última","Referencias de muestra"}; cabecera(s,cab,h); int f=1;
        for (ResultadoHallazgoIdentidadTecnicaUnificada x:t.getHallazgos()) {
            // hallazgoCorresponde also drops null findings, keeping this sheet in step with
            // contarFilas.
            if (!hallazgoCorresponde(x,filtro)) continue; Row r=s.createRow(f++); int c=0; set(r,c++,x.getId()); set(r,c++,x.getTipo().getTextoVisible()); set(r,c++,x.getEntidades()); set(r,c++,x.getCriterios()); set(r,c++,x.getDescripcion()); set(r,c++,fecha(x.getPrimera())); set(r,c++,fecha(x.getUltima())); set(r,c++,referencias(x.getEvidenciasMuestra()));
        }
        anchos(s,new int[]{18,30,55,55,90,22,22,70}); s.createFreezePane(0,1); s.setAutoFilter(new CellRangeAddress(0,Math.max(0,f-1),0,h.length-1));
    }

    private void escribirVinculos(SXSSFWorkbook wb, CellStyle cab, ResultadoIdentidadTecnicaUnificada t, TipoIdentidadTecnicaUnificada filtro) {
        Sheet s=wb.createSheet("VÍNCULOS OBSERVADOS"); String[] h={"Tipo","Valor técnico","Entidad / abonado","Registros","Repositorio(s)","Primera","Última","Referencias de muestra"}; cabecera(s,cab,h); int f=1;
        for (ResultadoVinculoIdentidadTecnicaUnificada v:t.getVinculos()) {
            // The entity column falls back to the entity key when the visible name is blank.
            if (filtro!=null && v.getTipo()!=filtro) continue; Row r=s.createRow(f++); int c=0; set(r,c++,v.getTipo().getTextoVisible()); set(r,c++,v.getValorTecnico()); set(r,c++,visibleEntidad(v)); set(r,c++,v.getRegistros()); set(r,c++,repositorios(v.isObservadoEnGeneral(), v.isObservadoEnOtrasFuentes())); set(r,c++,fecha(v.getPrimera())); set(r,c++,fecha(v.getUltima())); set(r,c++,referencias(v.getEvidenciasMuestra()));
        }
        anchos(s,new int[]{18,30,55,16,26,22,22,70}); s.createFreezePane(0,1); s.setAutoFilter(new CellRangeAddress(0,Math.max(0,f-1),0,h.length-1));
    }

    private static boolean hallazgoCorresponde(ResultadoHallazgoIdentidadTecnicaUnificada h, TipoIdentidadTecnicaUnificada filtro){
        // Typed sharing and change findings map to their identifier kind. Any other type matches
        // when its criteria text, upper-cased with Locale.ROOT to avoid locale-specific casing,
        // contains the filter's constant name as a whole word; filter IMEI matches criteria "imei repetido". A
        // null finding never matches, and no filter matches all findings.
        if(h==null)return false; if(filtro==null)return true; switch(h.getTipo()){case IMEI_COMPARTIDO:case CAMBIO_IMEI:return filtro==TipoIdentidadTecnicaUnificada.IMEI;case IMSI_COMPARTIDO:case CAMBIO_IMSI:return filtro==TipoIdentidadTecnicaUnificada.IMSI;case IP_COMPARTIDA:return filtro==TipoIdentidadTecnicaUnificada.IP;default:String c=h.getCriterios()==null?"":h.getCriterios().toUpperCase(Locale.ROOT);return java.util.regex.Pattern.compile("\\b"+java.util.regex.Pattern.quote(filtro.name())+"\\b").matcher(c).find();}
    }
    private static CellStyle estiloTitulo(SXSSFWorkbook wb){CellStyle s=wb.createCellStyle();Font f=wb.createFont();f.setBold(true);f.setFontHeightInPoints((short)14);s.setFont(f);return s;}
    private static CellStyle estiloCabecera(SXSSFWorkbook wb){CellStyle s=wb.createCellStyle();Font f=wb.createFont();f.setBold(true);s.setFont(f);s.setWrapText(true);return s;}
    private static void cabecera(Sheet s,CellStyle st,String[]h){Row r=s.createRow(0);for(int i=0;i<h.length;i++){Cell c=r.createCell(i);c.setCellValue(h[i]);c.setCellStyle(st);}}
    private static int dato(Sheet s,int f,String k, String v){Row r=s.createRow(f);set(r,0,k);set(r,1,v);return f+1;}
    /**
     * Numbers become numeric cells so spreadsheet filters and sorting treat them as numbers; any
     * other value is written as its text, with null as an empty cell.
     */
    private static void set(Row r,int c,Object v){Cell x=r.createCell(c);if(v instanceof Number)x.setCellValue(((Number)v).doubleValue());else x.setCellValue(v==null?"":String.valueOf(v));}
    /**
     * Widths are given in characters, capped at 255, the spreadsheet maximum, and converted to
     * 1/256 units, e.g. 70 becomes 17920.
     */
    private static void anchos(Sheet s,int[]a){for(int i=0;i<a.length;i++)s.setColumnWidth(i,Math.min(255,a[i])*256);}
    private static String fecha(LocalDateTime f){return f==null?"":f.format(FMT);}
    /**
     * Maps the two repository flags to a label: both repositories, only other sources, only the
     * general call/SMS/GPRS repository, or a dash when neither is set.
     */
    private static String repositorios(boolean g,boolean o){if(g&&o)return"GENERAL + OTRAS FUENTES";if(o)return"OTRAS FUENTES";return g?"LLAMADAS/SMS/GPRS":"—";}
    /**
     * Joins visible references with commas, skipping null references and empty texts so no stray
     * separators appear; a null or empty list gives an empty string.
     */
    private static String referencias(List<ReferenciaRegistroAnalitico>refs){if(refs==null||refs.isEmpty())return"";StringBuilder sb=new StringBuilder();for(ReferenciaRegistroAnalitico r:refs){if(r==null||r.getReferenciaVisible().isEmpty())continue;if(sb.length()>0)sb.append(", ");sb.append(r.getReferenciaVisible());}return sb.toString();}
    /**
     * A blank visible name is replaced by the entity key; a non-blank one is trimmed.
     */
    private static String visibleEntidad(ResultadoVinculoIdentidadTecnicaUnificada v){String s=v.getEntidadVisible();return s==null||s.trim().isEmpty()?v.getClaveEntidad():s.trim();}
    /**
     * Trims the value and turns null into an empty string for the summary sheet.
     */
    private static String seguro(String s){return s==null?"":s.trim();}
}
