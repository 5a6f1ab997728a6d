/*
 * Writes a CSV of cantidad records to a temporary directory and converts it with
 * GeneradorXLSXForense. It then opens the workbook as a zip and counts each worksheet's row
 * elements with a streaming SAX parser, expecting sheets of at most LIMITE data rows plus one
 * header row. Next it converts a CSV whose data row has fewer fields than its header, and expects
 * an IllegalStateException with no output file left. The finally block deletes the temporary tree
 * even when an assertion fails.
 */
package Testing.Forense;

import Modelo.DatosPaqueteForense;

import Servicios.GeneradorXLSXForense;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Valida el particionamiento del XLSX forense generado desde CSV en hojas de
 * hasta LIMITE filas de datos, contando las filas de cada hoja con SAX.
 */
public final class Prueba_026_XLSXForenseStreaming15DG {

    /**
     * Data rows per sheet: the XLSX limit of 1,048,576 rows minus the header row.
     */
    private static final int LIMITE = 1_048_575;

    private Prueba_026_XLSXForenseStreaming15DG() {
    }

    public static void main(final String[] argumentos) throws Exception {
        // No argument gives 5 records. --masiva gives LIMITE + 2 = 1,048,577, which spills 2 rows
        // into a second partition. --dos-millones gives 2 × LIMITE + 3 = 2,097,153, which leaves 3
        // rows for a third. Any other argument acts like none.
        final boolean doble = argumentos.length > 0
                && "--dos-millones".equals(argumentos[0]);
        final boolean masiva = doble
                || argumentos.length > 0 && "--masiva".equals(argumentos[0]);
        final int cantidad = doble ? 2_097_153 : masiva ? 1_048_577 : 5;
        final Path raiz = Files.createTempDirectory("beldelor_15dg_");
        try {
            final Path csv = raiz.resolve("dataset_final.csv");
            try (BufferedWriter out = Files.newBufferedWriter(csv,
                    StandardCharsets.UTF_8)) {
                out.write("\"id_evento_original\",\"nombre_archivo_origen\""
                        + ",\"descripcion\"\n");
                for (int i = 0; i < cantidad; i++) {
                    out.write("\"");
                    out.write(Integer.toString(i));
                    out.write("\",\"fuente.txt\",\"");
                    // Record 1 holds a comma, doubled quotes and an embedded newline inside one
                    // quoted field, so the generator must still read it as a single record.
                    out.write(i == 1
                            ? "contiene, coma y \"\"comillas\"\" y\nsalto"
                            : "dato");
                    out.write("\"\n");
                }
            }

            final DatosPaqueteForense datos = new DatosPaqueteForense();
            // The list reports cantidad entries without storing any; each get returns a new empty
            // map.
            datos.setDatasetFinal(new AbstractList<LinkedHashMap<String,
                    String>>() {
                @Override
                public int size() {
                    return cantidad;
                }

                @Override
                public LinkedHashMap<String, String> get(final int i) {
                    return new LinkedHashMap<>();
                }
            });

            final Path xlsx = raiz.resolve("Dataset_Final.xlsx");
            new GeneradorXLSXForense().generarDatasetDesdeCsv(xlsx, csv, datos);
            exigir(Files.isRegularFile(xlsx), "Falta libro XLSX");

            try (ZipFile zip = new ZipFile(xlsx.toFile())) {
                // Each expected count is data rows plus the header. With 5 records, sheet2 holds
                // 6. With 1,048,577, sheet3 holds 1 + 2 = 3. With 2,097,153, sheet4 holds 1 + 3 =
                // 4.
                exigir(filas(zip, "xl/worksheets/sheet2.xml")
                        == 1L + Math.min(cantidad, LIMITE),
                        "Partición principal incorrecta");
                if (masiva) {
                    exigir(filas(zip, "xl/worksheets/sheet3.xml")
                            == 1L + Math.min(LIMITE, cantidad - LIMITE),
                            "Partición secundaria incorrecta");
                    if (doble) {
                        exigir(filas(zip, "xl/worksheets/sheet4.xml")
                                == 1L + (cantidad - 2L * LIMITE),
                                "Partición terciaria incorrecta");
                    }
                } else {
                    // With few records, sheet3 must still exist and hold only a header row.
                    exigir(filas(zip, "xl/worksheets/sheet3.xml") == 1L,
                            "La hoja de abonados vacía debe existir");
                }
            }

            final Path corrupto = raiz.resolve("mal.csv");
            // The header has two columns but the data row has one, which must be rejected.
            Files.writeString(corrupto, "\"a\",\"b\"\n\"1\"\n",
                    StandardCharsets.UTF_8);
            final Path salidaCorrupta = raiz.resolve("mal.xlsx");
            boolean rechazo = false;
            try {
                new GeneradorXLSXForense().generarDatasetDesdeCsv(
                        salidaCorrupta, corrupto, datos);
            } catch (IllegalStateException esperado) {
                rechazo = true;
            }
            exigir(rechazo, "El CSV corrupto debe fallar cerrado");
            exigir(!Files.exists(salidaCorrupta),
                    "No debe quedar un XLSX parcial");
            System.out.println("HF15DG: OK " + cantidad
                    + " registros; partición, CSV multilínea, integridad y limpieza.");
        } finally {
            try (Stream<Path> paths = Files.walk(raiz)) {
                // Reverse order deletes files before their parent directories. The IOException is
                // wrapped because the lambda cannot throw a checked exception.
                paths.sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try {
                                Files.deleteIfExists(p);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        });
            }
        }
    }

    /**
     * Counts the row elements in the entry, header included, and fails when the entry is missing.
     * The one-element array lets the anonymous handler update the total.
     */
    private static long filas(final ZipFile zip, final String nombre)
            throws Exception {
        final ZipEntry entrada = zip.getEntry(nombre);
        exigir(entrada != null, "Falta " + nombre);
        final long[] total = {0L};
        final SAXParserFactory fabrica = SAXParserFactory.newInstance();
        fabrica.setNamespaceAware(true);
        fabrica.setFeature("http://apache.org/xml/features/"
                + "disallow-doctype-decl", true);
        try (InputStream in = zip.getInputStream(entrada)) {
            fabrica.newSAXParser().parse(in, new DefaultHandler() {
                @Override
                public void startElement(final String uri,
                        final String local, final String qName,
                        final Attributes atributos) {
                    // The qualified name is checked too, so a row counts whether or not it has a
                    // prefix.
                    if ("row".equals(local) || "row".equals(qName)) {
                        total[0]++;
                    }
                }
            });
        }
        return total[0];
    }

    private static void exigir(final boolean condicion, final String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
