/*
 * Writes the resolved records of a map selection to up to four files sharing one root name: a
 * reference workbook, a KMZ, a PNG capture and a PDF sheet. Both public entry points check that
 * the analysis is still current, then delegate to exportarInterno. That method picks a root no
 * earlier output uses, writes each chosen format through a ".part" file moved into place, hashes
 * it, and finally records the batch in the forensic trail when a session is active. If any step
 * throws, every file of the batch and every leftover ".part" file is deleted before rethrowing.
 * The rows built by contexto feed both the workbook's first sheet and the PDF side panel.
 */
package Servicios;

import Controladores.DialogoExportacionMapaAnaliticoContextual;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.ResultadoExportacionForense;

import Vista_Previa.service.PoligonoBuilder;
import Vista_Previa.service.PoligonoBuilderGeodesico;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * Exporta la selección geográfica visible del Mapa Analítico (y del mapa del Explorador 360) a
 * PNG, PDF, KMZ y XLSX. Todas las salidas se limitan a los registros resueltos de la selección y
 * conservan sus referencias persistentes G:/O:. Cuando la selección une varios viajes, cada uno
 * conserva su propia carpeta, color y secuencia.
 */
public final class ServicioExportacionMapaAnaliticoContextual {
    public static final String VERSION_PLANTILLA = "MAPA-ANALITICO-CONTEXTUAL-R2-2026.09";
    /**
     * Used for record timestamps, the selection period and the PDF generation stamp.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Order matters: indexes 0 to 3 serve XLSX, KMZ, PNG and PDF. The same array drives the
     * free-root check and the ".part" cleanup.
     */
    private static final String[] SUFIJOS = {"_REFERENCIAS_MAPA.xlsx", "_MAPA.kmz", "_MAPA.png", "_MAPA.pdf"};

    /**
     * One written output with the label shown in the PDF and in the forensic record. The label's
     * prefix also decides the format recorded there.
     */
    public static final class ArchivoGenerado {
        private final String tipo;
        private final File archivo;
        private final String sha256;

        ArchivoGenerado(String tipo, File archivo, String sha256) {
            this.tipo = tipo;
            this.archivo = archivo;
            this.sha256 = sha256;
        }

        public String getTipo() { return tipo; }
        public File getArchivo() { return archivo; }
        public String getSha256() { return sha256; }
    }

    public static final class Resultado {
        private final List<ArchivoGenerado> archivos;

        Resultado(List<ArchivoGenerado> archivos) {
            // Copies the list before wrapping it, so later changes to the caller's list do not
            // show through.
            this.archivos = Collections.unmodifiableList(new ArrayList<ArchivoGenerado>(archivos));
        }

        public List<ArchivoGenerado> getArchivos() { return archivos; }
    }

    public Resultado exportar(ResultadoAnalisisUnificado resultado,
                              ResultadoResolucionCartograficaAnalitica resolucion,
                              SolicitudEvidenciaCartograficaAnalitica solicitud,
                              BufferedImage imagen,
                              File archivoBase,
                              DialogoExportacionMapaAnaliticoContextual.Resultado opciones) throws Exception {
        if (resultado == null) {
            throw new IllegalArgumentException("El mapa no conserva el contexto analítico necesario para exportar.");
        }
        // The analysis must still be the current one before anything is written.
        new ServicioTrazabilidadExportacionForense().validarContextoAnaliticoVigente(resultado.getIdAnalisis());
        return exportarInterno(resultado.getIdAnalisis(), resolucion, solicitud, imagen, archivoBase, opciones);
    }

    /**
     * Same checks and outputs as exportar, for callers holding a ResultadoAnalisisBase; only the
     * analysis id is taken from it.
     */
    public Resultado exportarLegacy(ResultadoAnalisisBase resultado,
                                    ResultadoResolucionCartograficaAnalitica resolucion,
                                    SolicitudEvidenciaCartograficaAnalitica solicitud,
                                    BufferedImage imagen,
                                    File archivoBase,
                                    DialogoExportacionMapaAnaliticoContextual.Resultado opciones) throws Exception {
        if (resultado == null) {
            throw new IllegalArgumentException("El mapa no conserva el contexto analítico necesario para exportar.");
        }
        new ServicioTrazabilidadExportacionForense().validarContextoAnaliticoVigente(resultado.getIdAnalisis());
        return exportarInterno(resultado.getIdAnalisis(), resolucion, solicitud, imagen, archivoBase, opciones);
    }

    /**
     * Order: XLSX, KMZ, PNG and last the PDF, which lists the other outputs with their SHA-256. A
     * failure at any step removes what this batch already wrote.
     */
    private Resultado exportarInterno(String idAnalisis,
                                      ResultadoResolucionCartograficaAnalitica resolucion,
                                      SolicitudEvidenciaCartograficaAnalitica solicitud,
                                      BufferedImage imagen,
                                      File archivoBase,
                                      DialogoExportacionMapaAnaliticoContextual.Resultado opciones) throws Exception {
        // These checks run before any folder or file is created, so rejected input leaves the disk
        // untouched.
        if (resolucion == null || !resolucion.tieneGeografia()) {
            throw new IllegalArgumentException("La selección no contiene referencias geográficas exportables.");
        }
        if (archivoBase == null || opciones == null) {
            throw new IllegalArgumentException("Falta el destino o la configuración de exportación.");
        }
        // The image is needed only for PNG and PDF, so an XLSX- or KMZ-only export accepts a null
        // image.
        if ((opciones.isPng() || opciones.isPdf()) && imagen == null) {
            throw new IllegalStateException("No se pudo capturar la imagen del mapa analítico.");
        }
        File directorio = archivoBase.getAbsoluteFile().getParentFile();
        if (directorio != null) Files.createDirectories(directorio.toPath());
        // Example: archivoBase "/out/mapa.pdf" gives root "/out/mapa". If "/out/mapa_MAPA.kmz"
        // already exists, the root becomes "/out/mapa_2", so a new batch never overwrites an
        // earlier output.
        String raiz = resolverRaizDisponible(sinExtension(archivoBase.getAbsolutePath()));
        List<ArchivoGenerado> generados = new ArrayList<ArchivoGenerado>();
        ServicioHashForense hash = new ServicioHashForense();
        try {
            if (opciones.isXlsx()) {
                File xlsx = new File(raiz + SUFIJOS[0]);
                escribirXlsx(idAnalisis, resolucion, solicitud, xlsx);
                // Each hash is taken right after its file reaches its final name, so the PDF
                // written later can quote it.
                generados.add(new ArchivoGenerado("XLSX REFERENCIAS", xlsx, hash.calcularSha256Archivo(xlsx)));
            }
            if (opciones.isKmz()) {
                File kmz = new File(raiz + SUFIJOS[1]);
                escribirKmz(idAnalisis, resolucion, solicitud, kmz);
                generados.add(new ArchivoGenerado("KMZ MAPA", kmz, hash.calcularSha256Archivo(kmz)));
            }
            if (opciones.isPng()) {
                File png = new File(raiz + SUFIJOS[2]);
                File temporal = temporal(png);
                // ImageIO.write returns false when no writer handles the format. That is turned
                // into an error so an empty file is never reported as produced.
                if (!ImageIO.write(imagen, "png", temporal)) {
                    throw new IllegalStateException("No hay un codificador PNG disponible.");
                }
                // The PNG is encoded into its ".part" file and only then moved to the final name.
                ServicioExportacionMapaCalorAnalitico.mover(temporal, png);
                generados.add(new ArchivoGenerado("PNG MAPA", png, hash.calcularSha256Archivo(png)));
            }
            if (opciones.isPdf()) {
                File pdf = new File(raiz + SUFIJOS[3]);
                // generados does not yet contain the PDF itself, so the PDF lists only the outputs
                // written before it.
                escribirPdf(idAnalisis, resolucion, solicitud, imagen, generados, pdf);
                generados.add(new ArchivoGenerado("PDF MAPA", pdf, hash.calcularSha256Archivo(pdf)));
            }
            // This call runs inside the try, so if recording fails, the files just written are
            // deleted too.
            registrarLoteForense(idAnalisis, resolucion, solicitud, generados);
        } catch (Exception ex) {
            // Cleanup errors are swallowed so that the original exception is the one rethrown.
            for (ArchivoGenerado a : generados) {
                try { Files.deleteIfExists(a.getArchivo().toPath()); } catch (Exception ignored) { }
            }
            // Also removes the temporary file of the interrupted step, which never reached
            // generados.
            for (String sufijo : SUFIJOS) {
                try { Files.deleteIfExists(new File(raiz + sufijo + ".part").toPath()); } catch (Exception ignored) { }
            }
            throw ex;
        }
        return new Resultado(generados);
    }

    private void escribirXlsx(String idAnalisis, ResultadoResolucionCartograficaAnalitica resolucion,
                              SolicitudEvidenciaCartograficaAnalitica solicitud, File destino) throws Exception {
        File temporal = temporal(destino);
        // The streaming workbook keeps a window of 200 rows in memory and flushes older rows to
        // compressed temporary files. dispose in the finally block removes those files.
        SXSSFWorkbook libro = new SXSSFWorkbook(200);
        libro.setCompressTempFiles(true);
        try {
            CellStyle negrita = libro.createCellStyle();
            Font f = libro.createFont();
            f.setBold(true);
            negrita.setFont(f);
            Sheet leer = libro.createSheet("LEER PRIMERO");
            int fila = 0;
            // Each context entry becomes one row: the key in bold in column A, the value in column
            // B.
            for (String[] kv : contexto(idAnalisis, resolucion, solicitud)) {
                Row r = leer.createRow(fila++);
                r.createCell(0).setCellValue(kv[0]);
                r.createCell(1).setCellValue(kv[1]);
                r.getCell(0).setCellStyle(negrita);
            }
            // fila + 1 leaves one blank row between the context block and the interpretation note.
            Row nota = leer.createRow(fila + 1);
            nota.createCell(0).setCellValue("Interpretación");
            nota.createCell(1).setCellValue("Punto = observación geográfica registrada; área = cobertura técnica cuando "
                    + "el registro la documenta; la secuencia une observaciones en orden cronológico y no es una ruta GPS.");
            leer.setColumnWidth(0, 7000);
            leer.setColumnWidth(1, 27000);

            Sheet hoja = libro.createSheet("REFERENCIAS");
            String[] columnas = {"Referencia", "Viaje / recorrido", "Orden", "Fecha y hora", "Repositorio",
                    "Fuente", "Entidad", "Celda", "Localidad", "Provincia", "Latitud", "Longitud",
                    "Radio (km)", "Azimut", "Apertura", "Representación"};
            Row cab = hoja.createRow(0);
            for (int i = 0; i < columnas.length; i++) {
                Cell c = cab.createCell(i);
                c.setCellValue(columnas[i]);
                c.setCellStyle(negrita);
                hoja.setColumnWidth(i, 4800);
            }
            // Freezes the header row so it stays visible while scrolling.
            hoja.createFreezePane(0, 1);
            int n = 1;
            Map<String, Integer> ordenPorGrupo = new LinkedHashMap<String, Integer>();
            for (RegistroCartograficoAnalitico r : resolucion.getRegistros()) {
                // Here a record outside any trip group gets the empty string as its group, while
                // the KMZ uses a named default group.
                String grupo = ContextoSegmentacionRecorridoAnalitico.grupoPara(resolucion, r, "");
                // Running counter per group. merge returns the updated value, so each group's
                // records are numbered 1, 2, 3 independently of the other groups.
                int orden = ordenPorGrupo.merge(grupo, 1, Integer::sum);
                Row row = hoja.createRow(n++);
                // These ten text values fill columns 0 to 9. The numeric columns 10 to 14 and the
                // representation label in column 15 follow.
                String[] valores = {referencia(r), grupo, String.valueOf(orden), fecha(r.getMomento()),
                        r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES ? "OTRAS FUENTES" : "GENERAL",
                        r.getDescripcionFuente(), r.getEntidadVisible(), r.getCelda(), r.getLocalidad(), r.getProvincia()};
                for (int i = 0; i < valores.length; i++) row.createCell(i).setCellValue(valores[i]);
                numero(row, 10, r.getLatitud());
                numero(row, 11, r.getLongitud());
                numero(row, 12, r.getRadioCoberturaKm());
                numero(row, 13, r.getAzimut());
                numero(row, 14, r.getAperturaHorizontal());
                // Coverage takes precedence over a plain point. A record with neither is still
                // listed, labelled as having no geography.
                row.createCell(15).setCellValue(r.tieneCoberturaRepresentable() ? "Cobertura técnica"
                        : r.tieneCoordenadas() ? "Punto" : "Sin geografía");
            }
            // The workbook goes to the ".part" file and is moved to the final name only after
            // writing finishes without error.
            try (FileOutputStream salida = new FileOutputStream(temporal)) {
                libro.write(salida);
            }
        } finally {
            // Both steps are guarded so that an exception raised while cleaning up cannot replace
            // one thrown earlier in the try.
            try { libro.dispose(); } catch (Exception ignored) { }
            try { libro.close(); } catch (Exception ignored) { }
        }
        ServicioExportacionMapaCalorAnalitico.mover(temporal, destino);
    }

    /**
     * One folder per trip/route when the selection has several (or a single folder otherwise).
     * Each located record is a point; records with full technical data also carry their coverage
     * polygon; trip selections add the chronological line of each route.
     */
    private void escribirKmz(String idAnalisis, ResultadoResolucionCartograficaAnalitica resolucion,
                             SolicitudEvidenciaCartograficaAnalitica solicitud, File destino) throws Exception {
        LinkedHashMap<String, List<RegistroCartograficoAnalitico>> porGrupo =
                new LinkedHashMap<String, List<RegistroCartograficoAnalitico>>();
        // Records without coordinates are left out of the KMZ but still appear in the workbook.
        // Groups keep the order in which their first record appears.
        for (RegistroCartograficoAnalitico r : resolucion.getRegistros()) {
            if (r == null || !r.tieneCoordenadas()) continue;
            String grupo = ContextoSegmentacionRecorridoAnalitico.grupoPara(resolucion, r, "Selección analítica");
            porGrupo.computeIfAbsent(grupo, k -> new ArrayList<RegistroCartograficoAnalitico>()).add(r);
        }
        // Only trip and mobility-transition selections get the chronological line for each group.
        boolean recorrido = solicitud != null
                && (solicitud.getTipo() == TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE
                || solicitud.getTipo() == TipoEvidenciaCartograficaAnalitica.TRANSICION_MOVILIDAD);
        PoligonoBuilder builder = new PoligonoBuilderGeodesico(3.0, true);
        File temporal = temporal(destino);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temporal))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            // The writer is never closed, since closing it would also close the zip. It is flushed
            // before closeEntry instead.
            Writer w = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
            w.write("<name>" + xml("BELDELOR - Mapa analítico " + idConjuntoSolicitud(solicitud)) + "</name>\n");
            w.write("<description>" + xml("ID análisis: " + limpiar(idAnalisis) + " | ID conjunto: "
                    + idConjuntoSolicitud(solicitud) + " | Viajes / recorridos: " + porGrupo.size()) + "</description>\n");
            for (Map.Entry<String, List<RegistroCartograficoAnalitico>> e : porGrupo.entrySet()) {
                String grupo = e.getKey();
                // The colour comes from the group name through ColorAnaliticoHelper, and a group's
                // points, coverage polygons and line all share it.
                String color = kmlColor(ColorAnaliticoHelper.colorEntidad(grupo));
                w.write("<Folder><name>" + xml(grupo) + "</name>\n");
                int orden = 0;
                StringBuilder linea = new StringBuilder();
                for (RegistroCartograficoAnalitico r : e.getValue()) {
                    orden++;
                    // Locale.ROOT keeps a decimal point whatever the system locale is. KML expects
                    // longitude first, then latitude.
                    String coord = String.format(Locale.ROOT, "%.8f,%.8f,0", r.getLongitud(), r.getLatitud());
                    // The same coordinates are collected, in record order, to build the group's
                    // sequence line.
                    linea.append(coord).append(' ');
                    w.write("<Placemark><name>" + xml(orden + ". " + referencia(r)) + "</name>");
                    w.write("<description>" + xml("Viaje/recorrido: " + grupo + " | " + fecha(r.getMomento())
                            + " | " + r.getEntidadVisible() + " | " + r.getUbicacionVisible()
                            + " | " + r.getDescripcionFuente()) + "</description>");
                    w.write("<Style><IconStyle><color>" + color + "</color></IconStyle></Style>");
                    w.write("<Point><coordinates>" + coord + "</coordinates></Point></Placemark>\n");
                    if (r.tieneCoberturaRepresentable()) {
                        List<GeoPosition> puntos = builder.construirPoligono(r.getLatitud(), r.getLongitud(),
                                r.getAzimut(), r.getRadioCoberturaKm(), r.getAperturaHorizontal());
                        // Fewer than three vertices cannot enclose an area, so no polygon is
                        // written in that case.
                        if (puntos.size() >= 3) {
                            StringBuilder anillo = new StringBuilder();
                            for (GeoPosition p : puntos) {
                                anillo.append(String.format(Locale.ROOT, "%.8f,%.8f,0 ", p.getLongitude(), p.getLatitude()));
                            }
                            // Repeats the first vertex at the end to close the ring, as KML linear
                            // rings require.
                            anillo.append(String.format(Locale.ROOT, "%.8f,%.8f,0",
                                    puntos.get(0).getLongitude(), puntos.get(0).getLatitude()));
                            w.write("<Placemark><name>" + xml("Cobertura " + referencia(r)) + "</name>");
                            // The fill reuses the line colour with its alpha byte replaced by 55,
                            // which gives a translucent area.
                            w.write("<Style><LineStyle><color>" + color + "</color></LineStyle><PolyStyle><color>"
                                    + "55" + color.substring(2) + "</color></PolyStyle></Style>");
                            w.write("<Polygon><outerBoundaryIs><LinearRing><coordinates>" + anillo
                                    + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n");
                        }
                    }
                }
                // A line needs at least two points, so a single-record group gets only its
                // placemark.
                if (recorrido && e.getValue().size() >= 2) {
                    w.write("<Placemark><name>" + xml("Secuencia · " + grupo) + "</name>");
                    w.write("<description>" + xml("Viaje/recorrido: " + grupo
                            + " | Secuencia cronológica de observaciones; no es una ruta GPS.") + "</description>");
                    w.write("<Style><LineStyle><color>" + color + "</color><width>3</width></LineStyle></Style>");
                    // trim drops the trailing space left after the last coordinate.
                    w.write("<LineString><coordinates>" + linea.toString().trim() + "</coordinates></LineString></Placemark>\n");
                }
                w.write("</Folder>\n");
            }
            w.write("</Document></kml>\n");
            w.flush();
            zip.closeEntry();
        } catch (Exception ex) {
            // On failure the partial ".part" file is deleted. try-with-resources has already
            // closed the zip stream by this point.
            Files.deleteIfExists(temporal.toPath());
            throw ex;
        }
        ServicioExportacionMapaCalorAnalitico.mover(temporal, destino);
    }

    private void escribirPdf(String idAnalisis, ResultadoResolucionCartograficaAnalitica resolucion,
                             SolicitudEvidenciaCartograficaAnalitica solicitud, BufferedImage imagen,
                             List<ArchivoGenerado> relacionados, File destino) throws Exception {
        File temporal = temporal(destino);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The capture is encoded to PNG bytes once, and the PDF embeds it from memory.
        ImageIO.write(imagen, "png", bytes);
        Color azul = new Color(40, 66, 108);
        Color texto = new Color(23, 33, 43);
        try (PDDocument documento = new PDDocument()) {
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle("BELDELOR - Mapa analítico contextual");
            info.setAuthor("BELDELOR - Sistema de Mapeo de Celdas");
            info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
            info.setCustomMetadataValue("ID_ANALISIS", limpiar(idAnalisis));
            info.setCustomMetadataValue("ID_CONJUNTO", idConjuntoSolicitud(solicitud));
            documento.setDocumentInformation(info);
            // Swapping A4's width and height gives a landscape page.
            PDPage pagina = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
            documento.addPage(pagina);
            float w = pagina.getMediaBox().getWidth();
            float h = pagina.getMediaBox().getHeight();
            float margen = 36f;
            PDPageContentStream cs = new PDPageContentStream(documento, pagina);
            try {
                float y = h - 32f;
                ServicioExportacionMapaCalorAnalitico.texto(cs, PDType1Font.HELVETICA_BOLD, 13, azul, margen, y,
                        "BELDELOR");
                ServicioExportacionMapaCalorAnalitico.texto(cs, PDType1Font.HELVETICA_BOLD, 16, azul, margen + 90f, y,
                        "Mapa analítico contextual");
                ServicioExportacionMapaCalorAnalitico.texto(cs, PDType1Font.HELVETICA, 7, texto, w - margen - 150f, y,
                        "Generado: " + LocalDateTime.now().format(FECHA));
                y -= 18f;
                // Map on the left, context on the right.
                float anchoImagen = (w - 3f * margen) * 0.62f;
                // The map keeps the capture's aspect ratio, uses 62% of the width left after three
                // margins, and is capped by the page height. Example: on landscape A4, about 842
                // by 595 points, the width is about 455, so a 1200x800 capture is drawn about 303
                // high. Math.max guards against a zero-width image.
                float altoImagen = Math.min(h - 110f, anchoImagen * imagen.getHeight() / (float) Math.max(1, imagen.getWidth()));
                PDImageXObject img = PDImageXObject.createFromByteArray(documento, bytes.toByteArray(), "mapa");
                cs.drawImage(img, margen, y - altoImagen, anchoImagen, altoImagen);
                // The text column starts one margin to the right of the image and runs up to the
                // right margin.
                float x = margen * 2f + anchoImagen;
                float anchoTexto = w - x - margen;
                List<CampoPdf> campos = new ArrayList<CampoPdf>();
                campos.add(new CampoPdf("ID de análisis", limpiar(idAnalisis)));
                campos.add(new CampoPdf("ID del conjunto", idConjuntoSolicitud(solicitud)));
                for (String[] kv : contexto(idAnalisis, resolucion, solicitud)) {
                    // Skips contexto's title row and its two ID rows, since both IDs were already
                    // added at the top.
                    if (kv[0].startsWith("ID ") || kv[0].equals("BELDELOR")) continue;
                    campos.add(new CampoPdf(kv[0], kv[1]));
                }
                // Each output written before the PDF is listed with its file name and SHA-256.
                for (ArchivoGenerado a : relacionados) {
                    campos.add(new CampoPdf(a.getTipo(), a.getArchivo().getName() + " - SHA-256: " + a.getSha256()));
                }
                float yy = y - 4f;
                for (CampoPdf c : campos) {
                    // Text stops 60 points above the bottom edge so it never reaches the footer
                    // note, which is printed from 40 points down. Fields that do not fit are
                    // dropped.
                    if (yy < 60f) break;
                    ServicioExportacionMapaCalorAnalitico.texto(cs, PDType1Font.HELVETICA_BOLD, 7f, texto, x, yy,
                            c.etiqueta + ":");
                    yy -= 9f;
                    for (String l : ServicioExportacionMapaCalorAnalitico.envolver(PDType1Font.HELVETICA, 7f, c.valor,
                            anchoTexto)) {
                        if (yy < 60f) break;
                        ServicioExportacionMapaCalorAnalitico.texto(cs, PDType1Font.HELVETICA, 7f, texto, x + 6f, yy, l);
                        yy -= 9f;
                    }
                    yy -= 3f;
                }
                // The footer note starts 40 points from the bottom and moves down 9 points per
                // wrapped line.
                float yNota = 40f;
                for (String l : ServicioExportacionMapaCalorAnalitico.envolver(PDType1Font.HELVETICA, 6.8f,
                        "Punto = observación geográfica registrada; área = "
                        + "cobertura técnica cuando existe; la línea une observaciones en orden cronológico y no es una "
                        + "ruta GPS. " + VERSION_PLANTILLA, w - 2f * margen)) {
                    ServicioExportacionMapaCalorAnalitico.texto(cs, PDType1Font.HELVETICA, 6.8f, new Color(83, 103, 119),
                            margen, yNota, l);
                    yNota -= 9f;
                }
            } finally {
                // The content stream is closed before save, because PDFBox needs it finished
                // before the document is written.
                cs.close();
            }
            documento.save(temporal);
        } catch (Exception ex) {
            Files.deleteIfExists(temporal.toPath());
            throw ex;
        }
        ServicioExportacionMapaCalorAnalitico.mover(temporal, destino);
    }

    private void registrarLoteForense(String idAnalisis, ResultadoResolucionCartograficaAnalitica resolucion,
                                      SolicitudEvidenciaCartograficaAnalitica solicitud,
                                      List<ArchivoGenerado> archivos) throws Exception {
        ServicioTrazabilidadExportacionForense servicio = new ServicioTrazabilidadExportacionForense();
        // With no active forensic session, or nothing written, nothing is recorded and the export
        // still succeeds.
        if (!servicio.haySesionForenseActiva() || archivos.isEmpty()) return;
        StringBuilder relacionados = new StringBuilder();
        for (ArchivoGenerado a : archivos) {
            if (relacionados.length() > 0) relacionados.append(", ");
            relacionados.append(a.getTipo()).append('=').append(a.getArchivo().getName());
        }
        List<PreparacionExportacionForense> preparaciones = new ArrayList<PreparacionExportacionForense>();
        List<ResultadoExportacionForense> resultados = new ArrayList<ResultadoExportacionForense>();
        int cantidad = resolucion.getReferenciasResueltas();
        for (ArchivoGenerado a : archivos) {
            // The format comes from the label prefix set in exportarInterno; any label not
            // starting with XLSX, KMZ or PNG counts as PDF.
            String formato = a.getTipo().startsWith("XLSX") ? "XLSX" : a.getTipo().startsWith("KMZ") ? "KMZ"
                    : a.getTipo().startsWith("PNG") ? "PNG" : "PDF";
            // Every record carries the same scope text, including the names of all sibling
            // outputs, so each file can be traced back to its batch.
            String alcance = "ID_ANALISIS=" + limpiar(idAnalisis)
                    + " | ID conjunto=" + idConjuntoSolicitud(solicitud)
                    + " | Referencia=" + (solicitud == null ? "" : solicitud.getReferenciaOrigen())
                    + " | Referencias=" + cantidad
                    + " | Con geografía=" + resolucion.getConGeografia()
                    + " | Producto=MAPA_ANALITICO_CONTEXTUAL"
                    + " | Salidas relacionadas=" + relacionados;
            PreparacionExportacionForense p = servicio.prepararExportacion("MAPA_ANALITICO_CONTEXTUAL", formato,
                    "MODULO_ANALITICO", a.getArchivo(), cantidad, null, alcance);
            // Outputs whose preparation is not active are skipped. The rest are gathered for a
            // single registration call.
            if (!p.isActiva()) continue;
            ResultadoExportacionForense r = new ResultadoExportacionForense();
            r.setEstado(EstadoExportacionForense.GENERADA);
            r.setArchivoGenerado(a.getArchivo());
            r.setMensaje("Mapa analítico contextual exportado correctamente.");
            r.setCantidadRegistrosExportados(cantidad);
            r.setCantidadRegistrosOmitidos(0);
            r.setObservaciones(alcance + " | SHA-256=" + a.getSha256());
            preparaciones.add(p);
            resultados.add(r);
        }
        // The two lists are aligned by index: the preparation and the result at the same position
        // belong to the same file.
        if (!preparaciones.isEmpty()) servicio.registrarResultadosAtomicos(preparaciones, resultados);
    }

    private List<String[]> contexto(String idAnalisis, ResultadoResolucionCartograficaAnalitica resolucion,
                                    SolicitudEvidenciaCartograficaAnalitica solicitud) {
        List<String[]> salida = new ArrayList<String[]>();
        salida.add(new String[]{"BELDELOR", "MAPA ANALÍTICO CONTEXTUAL"});
        salida.add(new String[]{"ID de análisis", limpiar(idAnalisis)});
        salida.add(new String[]{"ID del conjunto", idConjuntoSolicitud(solicitud)});
        if (solicitud != null) {
            salida.add(new String[]{"Selección", solicitud.getReferenciaOrigen()});
            salida.add(new String[]{"Entidades", solicitud.getEntidades()});
            salida.add(new String[]{"Criterio", solicitud.getCriterio()});
            salida.add(new String[]{"Descripción", solicitud.getDescripcion()});
            salida.add(new String[]{"Período", fecha(solicitud.getDesde()) + " — " + fecha(solicitud.getHasta())});
        }
        salida.add(new String[]{"Referencias resueltas", String.valueOf(resolucion.getReferenciasResueltas())});
        salida.add(new String[]{"Con geografía", String.valueOf(resolucion.getConGeografia())});
        salida.add(new String[]{"Con cobertura técnica", String.valueOf(resolucion.getConCobertura())});
        salida.add(new String[]{"Sin geografía", String.valueOf(resolucion.getSinGeografia())});
        // The trip-list row is added only when grupos returns at least one name.
        List<String> grupos = ContextoSegmentacionRecorridoAnalitico.grupos(resolucion);
        if (!grupos.isEmpty()) salida.add(new String[]{"Viajes / recorridos", String.join(", ", grupos)});
        salida.add(new String[]{"Plantilla", VERSION_PLANTILLA});
        return salida;
    }

    /**
     * The id of the exact set behind the selection when it has one; otherwise the selection's own
     * reference.
     */
    private static String idConjuntoSolicitud(SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (solicitud == null) return "";
        ConsultaReferenciasContextualesAnaliticas consulta = ContextoConsultaReferenciasSolicitud.obtener(solicitud);
        if (consulta != null) return consulta.getIdConjuntoVisible();
        return limpiar(solicitud.getReferenciaOrigen());
    }

    private static String referencia(RegistroCartograficoAnalitico r) {
        String visible = r.crearReferencia().getReferenciaVisible();
        // Falls back to the record's unique key when the visible reference is empty.
        return visible.isEmpty() ? r.getClaveUnica() : visible;
    }

    private static void numero(Row row, int columna, Double valor) {
        Cell c = row.createCell(columna);
        // A missing value becomes an empty text cell rather than a zero.
        if (valor == null) c.setCellValue(""); else c.setCellValue(valor);
    }

    /** KML colours are aabbggrr. */
    private static String kmlColor(Color c) {
        // Example: Color(255, 128, 0) becomes "ff0080ff": full alpha, then blue, green and red.
        return String.format(Locale.ROOT, "ff%02x%02x%02x", c.getBlue(), c.getGreen(), c.getRed());
    }

    private static String xml(String v) {
        // "&" is replaced first so the entities added afterwards are not escaped twice. limpiar
        // turns null into an empty string.
        return limpiar(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String fecha(LocalDateTime m) {
        return m == null ? "sin fecha" : m.format(FECHA);
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    private static File temporal(File destino) throws Exception {
        // Deleting any stale ".part" file first means each write starts from a fresh file.
        File t = new File(destino.getAbsolutePath() + ".part");
        Files.deleteIfExists(t.toPath());
        return t;
    }

    private static String sinExtension(String ruta) {
        // Only a dot after the last separator counts as an extension. "/out/mapa.pdf" gives
        // "/out/mapa", while "/out/v1.2/mapa" is returned unchanged.
        int slash = Math.max(ruta.lastIndexOf('/'), ruta.lastIndexOf('\\'));
        int punto = ruta.lastIndexOf('.');
        return punto > slash ? ruta.substring(0, punto) : ruta;
    }

    /**
     * A root none of whose outputs (or leftover ".part" files) exist yet: "mapa", then "mapa_2"...
     */
    private static String resolverRaizDisponible(String raiz) {
        String candidato = raiz;
        int n = 2;
        while (existeSalida(candidato)) candidato = raiz + "_" + (n++);
        return candidato;
    }

    private static boolean existeSalida(String raiz) {
        for (String sufijo : SUFIJOS) {
            // A root counts as taken when any of the four outputs or its ".part" file exists, even
            // for a format not being exported now.
            if (new File(raiz + sufijo).exists() || new File(raiz + sufijo + ".part").exists()) return true;
        }
        return false;
    }

    private static final class CampoPdf {
        final String etiqueta;
        final String valor;

        CampoPdf(String etiqueta, String valor) {
            // Null or padded values are normalised here so the drawing code can print them
            // directly.
            this.etiqueta = etiqueta == null ? "" : etiqueta.trim();
            this.valor = valor == null ? "" : valor.trim();
        }
    }
}
