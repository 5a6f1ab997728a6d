/*
 * Builds small .xlsx packages by hand as raw ZIP entries in a temporary directory, then runs them
 * through the detector, the streaming inspector and the streaming GENERAL reader, asserting
 * classification codes, formats, row counts and cell values. main creates eight files through
 * crear, whose flags choose the header layout, an optional metadata sheet, an optional extra sheet
 * and the number of data rows. Every assertion goes through ok, which aborts on the first failure
 * and otherwise increments the shared static counter that the final message reports. The finally
 * block deletes the whole temporary tree whether or not a check failed.
 */
package Testing.Importacion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds small synthetic .xlsx packages by hand in a temporary directory and checks how the
 * importers classify them. The focus is a GENERAL sheet without the _BELDELOR_META sheet, which
 * must stay on the direct streaming route.
 */
public final class Prueba_030_LibroBeldelorDirectoSinMetadatos15DY {
    /**
     * Number of passed checks; ok increments it only after the condition holds, so the printed
     * total equals the number of checks that ran.
     */
    private static int controles;
    /**
     * SpreadsheetML main namespace, set as the default namespace on every workbook and worksheet
     * root so that namespace-aware readers match the element names.
     */
    private static final String NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

    private Prueba_030_LibroBeldelorDirectoSinMetadatos15DY() {}

    public static void main(String[] args) throws Exception {
        // Every generated file lives inside this one directory, so the finally block can remove
        // them all with a single walk.
        Path dir = Files.createTempDirectory("beldelor-15dy-");
        try {
            // crear arguments: 15, 17 and 16 select the standard, historical and alias header
            // sets, any other value selects a three-column foreign header; then the metadata flag,
            // the extra-sheet flag and the count of data rows.
            File t15 = crear(dir, "general15.xlsx", 15, false, false, 2);
            File t17 = crear(dir, "general17.xlsx", 17, false, false, 2);
            File variante = crear(dir, "generalCabecerasUI.xlsx", 16, false, false, 2);
            File n15 = crear(dir, "libro15.xlsx", 15, true, false, 2);
            // Built exactly like n15; only its name differs, and crear writes VERSION 8.0 instead
            // of 7.0 into the metadata sheet when the name contains "Invalido".
            File nInvalido = crear(dir, "libroInvalido.xlsx", 15, true, false, 2);
            File completoSinMarca = crear(dir, "hojasSinMeta.xlsx", 15, false, true, 2);
            File externo = crear(dir, "externo.xlsx", 0, false, false, 2);
            File grande = crear(dir, "generalGrande.xlsx", 15, false, false, 160000);

            // Expected codes: 1 for files that must stay on the direct route (t15, t17, variante,
            // n15, grande) and 2 for those that must not (nInvalido, completoSinMarca, externo).
            ok(Mibelio.DetectorFormatoXLSXSeguro.verificar(t15) == 1, "15 columnas en ruta directa");
            ok(Mibelio.DetectorFormatoXLSXSeguro.verificar(t17) == 1, "17 columnas hist\u00f3ricas en ruta directa");
            ok(Mibelio.DetectorFormatoXLSXSeguro.verificar(variante) == 1,
                    "Encabezados visibles ID Celda y RadioCob admitidos");
            ok(Mibelio.InspectorLibroBeldelorXLSXStreaming.inspeccionar(t15).isRequiereStreaming(), "GENERAL sin metadatos no abre XSSFWorkbook");
            // A one-element array lets the lambda store a value. Each row overwrites it, so with
            // two data rows the last value wins: row 2 gives "CELDA2". This proves that the "ID
            // Celda" header is read under the key "celda".
            final String[] celdaVariante = {""};
            Mibelio.LectorGeneralBeldelorXLSXStreaming.leer(variante, (n, f) -> celdaVariante[0] = f.get("celda"), null, null);
            ok("CELDA2".equals(celdaVariante[0]), "Lector GENERAL normaliza alias de columnas del operador");
            ok(Mibelio.InspectorLibroBeldelorXLSXStreaming.inspeccionar(t17).isRequiereStreaming(), "GENERAL hist\u00f3rico sin metadatos no abre XSSFWorkbook");
            ok("BELDELOR_TABLA_GENERAL".equals(Mibelio.InspectorLibroBeldelorXLSXStreaming.inspeccionar(t15).getFormato()),
                    "La variante sin metadatos se distingue del libro nativo");
            ok(Mibelio.DetectorFormatoXLSXSeguro.verificar(n15) == 1, "Libro nativo no cambia");
            ok(Mibelio.DetectorFormatoXLSXSeguro.verificar(nInvalido) == 2, "Marcador BELDELOR incompatible no va a asistido");
            ok("BELDELOR_XLSX".equals(Mibelio.InspectorLibroBeldelorXLSXStreaming.inspeccionar(n15).getFormato()), "Marcador nativo conservado");
            ok(Mibelio.DetectorFormatoXLSXSeguro.verificar(completoSinMarca) == 2, "No asumir relaciones de libro multihoja sin marcador");
            ok(Mibelio.DetectorFormatoXLSXSeguro.verificar(externo) == 2, "Encabezados externos no se confunden con BELDELOR");
            ok(Mibelio.DetectorFormatoXLSXSeguro.verificar(grande) == 1, "GENERAL de 160000 filas conserva ruta directa");
            // crear writes a header row plus 160000 data rows with dimension A1:Q160001, so the
            // expected count excludes the header row.
            ok(Mibelio.InspectorLibroBeldelorXLSXStreaming.inspeccionar(grande).getRegistrosFisicosGeneral() == 160000L,
                    "Dimensi\u00f3n masiva conserva conteo exacto");
            ok(Mibelio.InspectorLibroBeldelorXLSXStreaming.inspeccionar(grande).isRequiereStreaming(), "Procesamiento masivo siempre secuencial");
            ok(!Mibelio.InspectorLibroBeldelorXLSXStreaming.inspeccionar(externo).isLibroBeldelor(), "Libro ajeno sin marca queda ajeno");

            // Mutable holders for the full sequential read: the row counter and the "celda" value
            // of the most recent row.
            final long[] leidas = {0};
            final String[] ultimo = {""};
            Mibelio.LectorGeneralBeldelorXLSXStreaming.leer(grande, (n, f) -> { leidas[0]++; ultimo[0] = f.get("celda"); }, null, null);
            ok(leidas[0] == 160000L, "Lectura real de 160000 registros sin materializar libro");
            // Data row j carries "CELDA" + j in column B, so the last of 160000 rows must yield
            // "CELDA160000".
            ok("CELDA160000".equals(ultimo[0]), "\u00daltimo registro exacto en lectura secuencial");

            System.out.println("BELDELOR 7.5.1 HF15DY: OK " + controles + " controles de detección y ruta directa; Base de Datos Local no modificada.");
        } finally {
            // Files.walk lists a directory before its contents. Reverse ordering puts children
            // before parents, so each directory is already empty when it is deleted.
            // try-with-resources closes the walk stream.
            try (Stream<Path> archivos = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) archivos.sorted(Comparator.reverseOrder())::iterator) Files.deleteIfExists(p);
            }
        }
    }

    /**
     * Writes the workbook part, its relationships, then sheet1 row by row, and finally the
     * optional metadata and extra sheets, all into one ZIP that is closed before the File is
     * returned.
     */
    private static File crear(Path dir, String nombre, int columnas, boolean meta, boolean extra, int datos) throws Exception {
        Path destino = dir.resolve(nombre);
        String[] cab = {"Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia", "Latitud", "Longitud", "Azimut",
                "Radio de Cobertura", "Apertura", "Origen", "Destino", "Inicio", "Fin"};
        String[] cab17 = {"Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia", "Latitud", "Longitud", "Azimut",
                "Radio de Cobertura", "Apertura", "Empresa", "Causa/Expediente", "Origen", "Destino", "Inicio", "Fin"};
        String[] cabUI = {"Ord.", "ID Celda", "Calle", "Nro.", "Localidad", "Provincia", "Latitud", "Longitud",
                "Azimut", "RadioCob", "Apertura", "Origen", "Destino", "Inicio", "Fin"};
        String[] cabExterno = {"Nombre", "Precio", "Localidad"};
        // 17 maps to cab17, 15 to cab, 16 to cabUI (which still has 15 headers, with alias names),
        // and anything else to cabExterno.
        String[] headers = columnas == 17 ? cab17 : columnas == 15 ? cab : columnas == 16 ? cabUI : cabExterno;
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(destino))) {
            escribir(zip, "xl/workbook.xml", "<workbook xmlns=\"" + NS + "\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"GENERAL\" sheetId=\"1\" r:id=\"rId1\"/>" + (meta ? "<sheet name=\"_BELDELOR_META\" sheetId=\"2\" r:id=\"rId2\"/>" : "") + (extra ? "<sheet name=\"ABONADOS\" sheetId=\"3\" r:id=\"rId3\"/>" : "") + "</sheets></workbook>");
            // Relationship rIdN targets worksheets/sheetN.xml. The meta and extra flags must add
            // matching entries here and in workbook.xml, or the sheet names would point nowhere.
            escribir(zip, "xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/>" + (meta ? "<Relationship Id=\"rId2\" Target=\"worksheets/sheet2.xml\"/>" : "") + (extra ? "<Relationship Id=\"rId3\" Target=\"worksheets/sheet3.xml\"/>" : "") + "</Relationships>");
            // sheet1 is streamed piece by piece instead of going through escribir, so 160000 rows
            // are never concatenated into a single string.
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            // The dimension always ends at column Q with row datos+1 to include the header row;
            // for example, datos=2 gives A1:Q3.
            emitir(zip, "<worksheet xmlns=\"" + NS + "\"><dimension ref=\"A1:Q" + (datos + 1) + "\"/><sheetData><row r=\"1\">");
            for (int i = 0; i < headers.length; i++) {
                // Column letter by offset from 'A'; this holds up to 26 headers, and at most 17
                // (A..Q) are used here.
                char c = (char) ('A' + i);
                emitir(zip, "<c r=\"" + c + "1\" t=\"inlineStr\"><is><t>" + headers[i] + "</t></is></c>");
            }
            emitir(zip, "</row>");
            // Data starts at sheet row 2: data row j is written as r=j+1, with the value j in
            // column A.
            for (int j = 1; j <= datos; j++) {
                String filaExcel = String.valueOf(j + 1);
                String celdas = "<c r=\"A" + filaExcel + "\" t=\"n\"><v>" + j + "</v></c>";
                // Only the three BELDELOR layouts get Celda, Origen and Inicio cells;
                // foreign-header files get column A only.
                if (columnas == 15 || columnas == 16 || columnas == 17) {
                    celdas += "<c r=\"B" + filaExcel + "\" t=\"inlineStr\"><is><t>CELDA" + j + "</t></is></c>";
                    // The 17-column layout inserts Empresa and Causa/Expediente after Apertura,
                    // shifting Origen from L to N and Inicio from N to P.
                    String origenCol = columnas == 17 ? "N" : "L";
                    String inicioCol = columnas == 17 ? "P" : "N";
                    celdas += "<c r=\"" + origenCol + filaExcel + "\" t=\"inlineStr\"><is><t>111</t></is></c>";
                    celdas += "<c r=\"" + inicioCol + filaExcel + "\" t=\"inlineStr\"><is><t>2026-01-01 10:00:00</t></is></c>";
                }
                emitir(zip, "<row r=\"" + filaExcel + "\">" + celdas + "</row>");
            }
            emitir(zip, "</sheetData></worksheet>");
            zip.closeEntry();
            // Two key/value rows, FORMATO and VERSION; the version depends only on the file name.
            if (meta) escribir(zip, "xl/worksheets/sheet2.xml", "<worksheet xmlns=\"" + NS + "\"><sheetData><row r=\"1\"><c r=\"A1\" t=\"inlineStr\"><is><t>FORMATO</t></is></c><c r=\"B1\" t=\"inlineStr\"><is><t>BELDELOR_XLSX</t></is></c></row><row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>VERSION</t></is></c><c r=\"B2\" t=\"inlineStr\"><is><t>" + (nombre.contains("Invalido") ? "8.0" : "7.0") + "</t></is></c></row></sheetData></worksheet>");
            // The extra sheet is empty; it exists only to make the workbook multi-sheet without a
            // metadata marker.
            if (extra) escribir(zip, "xl/worksheets/sheet3.xml", "<worksheet xmlns=\"" + NS + "\"><sheetData/></worksheet>");
        }
        return destino.toFile();
    }

    /**
     * Writes one complete ZIP entry from a single string. Opening and closing the entry here keeps
     * each part separate.
     */
    private static void escribir(ZipOutputStream zip, String ruta, String txt) throws Exception { zip.putNextEntry(new ZipEntry(ruta)); emitir(zip, txt); zip.closeEntry(); }
    /**
     * Appends UTF-8 bytes to whichever entry is currently open.
     */
    private static void emitir(ZipOutputStream zip, String s) throws Exception { zip.write(s.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Throws an AssertionError prefixed with HF15DY and the description; the counter advances only
     * on success.
     */
    private static void ok(boolean v, String d) { if (!v) throw new AssertionError("HF15DY: " + d); controles++; }
}
