/*
 * Writes the analytic heat map out as up to three files (XLSX data, PNG image, PDF report) that
 * share one free base path, then records their SHA-256 digests in the forensic trail when a
 * session is active. exportar validates its inputs and the analysis context, picks a root name
 * that no earlier output or ".part" temporary uses, and writes XLSX, PNG and PDF in that order.
 * Each writer fills a ".part" file and then moves it into place. The PDF lists the files written
 * before it together with their hashes, so it has to come last. On any failure, the files already
 * produced and any leftover temporaries are deleted before the exception is rethrown.
 */
package Servicios;

import Controladores.DialogoExportacionMapaCalorAnalitico;

import Modelo.Analisis.EstadoMapaCalorAnalitico;
import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.ResultadoExportacionForense;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Exportación del mapa de calor analítico a XLSX, PNG y PDF.
 */
public final class ServicioExportacionMapaCalorAnalitico {
    /**
     * Template identifier stamped into the PDF's custom metadata under PLANTILLA_REPORTE.
     */
    public static final String VERSION_PLANTILLA = "MAPA-CALOR-ANALITICO-R2-2026.09";

    /**
     * One file produced by an export: a display type label, its location and its lowercase hex
     * SHA-256, taken after the file was moved into place. The label's prefix (XLSX, PNG, or
     * otherwise PDF) also decides the format reported to the forensic trail.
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

        public String getTipo() {
            return tipo;
        }

        public File getArchivo() {
            return archivo;
        }

        public String getSha256() {
            return sha256;
        }
    }

    /**
     * Immutable list of the files written by one export, in XLSX, PNG, PDF order for whichever
     * were selected.
     */
    public static final class Resultado {
        private final List<ArchivoGenerado> archivos;

        Resultado(List<ArchivoGenerado> archivos) {
            // Copies the list before wrapping it, so later changes to the caller's list don't show
            // through.
            this.archivos = Collections.unmodifiableList(new ArrayList<ArchivoGenerado>(archivos));
        }

        public List<ArchivoGenerado> getArchivos() {
            return archivos;
        }
    }

    /**
     * Writes each format selected in opciones, naming the files from archivoBase without its
     * extension, and returns the files written. Example: base "/out/mapa.pdf" with nothing
     * existing gives "/out/mapa_DATOS_MAPA_CALOR.xlsx", "/out/mapa_MAPA_CALOR.png" and
     * "/out/mapa_MAPA_CALOR.pdf". If any of those already exists, the root becomes "/out/mapa_2",
     * then "_3", and so on.
     */
    public Resultado exportar(EstadoMapaCalorAnalitico estado,
                              BufferedImage imagenMapaCalor,
                              File archivoBase,
                              DialogoExportacionMapaCalorAnalitico.Resultado opciones)
            throws Exception {
        if (estado == null || !estado.tieneDatos()) {
            throw new IllegalArgumentException("El mapa de calor no contiene datos exportables.");
        }
        if (archivoBase == null || opciones == null) {
            throw new IllegalArgumentException("Falta el destino o la configuración de exportación.");
        }
        // Only PNG and PDF need the image, so an XLSX-only export may pass null.
        if ((opciones.isPng() || opciones.isPdf()) && imagenMapaCalor == null) {
            throw new IllegalStateException("No se pudo capturar la capa de intensidad del mapa de calor.");
        }

        // Checks that the analysis ID still matches the current analytic context before anything
        // is written, so a failure here leaves the disk untouched.
        new ServicioTrazabilidadExportacionForense()
                .validarContextoAnaliticoVigente(estado.getIdAnalisis());

        File directorio = archivoBase.getParentFile();
        if (directorio != null) {
            Files.createDirectories(directorio.toPath());
        }
        // The root is chosen once, so all three outputs share the same suffix number.
        String raiz = resolverRaizDisponible(sinExtension(archivoBase.getAbsolutePath()));
        List<ArchivoGenerado> generados = new ArrayList<ArchivoGenerado>();
        // Order matters: the PDF embeds the list of files written before it, so XLSX and PNG must
        // come first.
        try {
            if (opciones.isXlsx()) {
                File xlsx = new File(raiz + "_DATOS_MAPA_CALOR.xlsx");
                escribirXlsxAtomico(estado, xlsx);
                // The hash is taken from the final file, after the move.
                generados.add(new ArchivoGenerado("XLSX DATOS MAPA CALOR", xlsx, sha256(xlsx)));
            }
            if (opciones.isPng()) {
                File png = new File(raiz + "_MAPA_CALOR.png");
                escribirPngAtomico(imagenMapaCalor, png);
                generados.add(new ArchivoGenerado("PNG MAPA CALOR", png, sha256(png)));
            }
            if (opciones.isPdf()) {
                File pdf = new File(raiz + "_MAPA_CALOR.pdf");
                escribirPdfAtomico(estado, imagenMapaCalor, generados, pdf);
                generados.add(new ArchivoGenerado("PDF MAPA CALOR", pdf, sha256(pdf)));
            }
            // Registration runs only after every file exists, so each record can name its
            // siblings.
            registrarLoteForense(estado, generados);
        } catch (Exception ex) {
            eliminarGenerados(generados);
            eliminarTemporalesLote(raiz);
            throw ex;
        }
        return new Resultado(generados);
    }

    /**
     * Builds a two-sheet workbook: an explanatory sheet of key/value rows, and a data sheet with
     * one row per point that has positive observations. It is written to "destino.part" and then
     * moved over destino, so a reader never sees a half-written workbook.
     */
    private void escribirXlsxAtomico(EstadoMapaCalorAnalitico estado, File destino)
            throws Exception {
        File temporal = new File(destino.getAbsolutePath() + ".part");
        // Removes a stale temporary left by an earlier failed run.
        Files.deleteIfExists(temporal.toPath());
        // Streaming workbook that keeps 150 rows in memory. Older rows are flushed to compressed
        // temp files, which dispose later removes.
        SXSSFWorkbook libro = new SXSSFWorkbook(150);
        libro.setCompressTempFiles(true);
        try {
            CellStyle estiloTitulo = libro.createCellStyle();
            Font fuenteTitulo = libro.createFont();
            fuenteTitulo.setBold(true);
            fuenteTitulo.setFontHeightInPoints((short) 14);
            estiloTitulo.setFont(fuenteTitulo);
            CellStyle estiloCabecera = libro.createCellStyle();
            Font fuenteCabecera = libro.createFont();
            fuenteCabecera.setBold(true);
            estiloCabecera.setFont(fuenteCabecera);

            // Rows 1 and 8 are left empty as visual spacers.
            Sheet leer = libro.createSheet("LEER PRIMERO");
            filaKv(leer, 0, "BELDELOR", "MAPA DE CALOR ANALÍTICO", estiloTitulo);
            filaKv(leer, 2, "ID de análisis", estado.getIdAnalisis(), null);
            filaKv(leer, 3, "Contexto", estado.getContexto(), null);
            filaKv(leer, 4, "Observaciones representadas",
                    String.valueOf(estado.getObservaciones()), null);
            filaKv(leer, 5, "GENERAL",
                    String.valueOf(estado.getObservacionesGeneral()), null);
            filaKv(leer, 6, "OTRAS FUENTES",
                    String.valueOf(estado.getObservacionesOtrasFuentes()), null);
            filaKv(leer, 7, "Puntos agregados",
                    String.valueOf(estado.getPuntos().size()), null);
            filaKv(leer, 9, "Interpretación",
                    "La intensidad representa concentración de actividad observada; "
                    + "no densidad de personas ni posición GPS.", null);
            filaKv(leer, 10, "Correspondencia",
                    "PNG y PDF conservan la capa raster/intensidad visible. "
                    + "Esta hoja respalda los datos agregados que la originan.", null);
            filaKv(leer, 11, "KMZ",
                    "No generado: convertir esta capa raster/intensidad en puntos "
                    + "normales modificaría su significado cartográfico.", null);
            // Widths are in units of 1/256 of a character, so roughly 27 and 105 characters.
            leer.setColumnWidth(0, 7000);
            leer.setColumnWidth(1, 27000);

            Sheet datos = libro.createSheet("DATOS MAPA CALOR");
            String[] columnas = {
                    "Latitud", "Longitud", "Observaciones / peso",
                    "GENERAL", "OTRAS FUENTES", "Intensidad relativa"
            };
            Row cabecera = datos.createRow(0);
            for (int i = 0; i < columnas.length; i++) {
                Cell celda = cabecera.createCell(i);
                celda.setCellValue(columnas[i]);
                celda.setCellStyle(estiloCabecera);
                datos.setColumnWidth(i, i < 2 ? 5200 : 6500);
            }
            // Starting at 1 means the relative intensity never divides by zero, even when every
            // point has a zero or negative count.
            long maximo = 1L;
            for (EstadoMapaCalorAnalitico.Punto punto : estado.getPuntos()) {
                if (punto != null) {
                    // The maximum is taken over every non-null point, including the ones skipped
                    // below.
                    maximo = Math.max(maximo, punto.getObservaciones());
                }
            }
            int fila = 1;
            for (EstadoMapaCalorAnalitico.Punto punto : estado.getPuntos()) {
                // Points with zero or negative observations get no row. So the data row count can
                // be lower than "Puntos agregados" on the first sheet, which counts the whole
                // list.
                if (punto == null || punto.getObservaciones() <= 0L) {
                    continue;
                }
                Row row = datos.createRow(fila++);
                row.createCell(0).setCellValue(punto.getLatitud());
                row.createCell(1).setCellValue(punto.getLongitud());
                row.createCell(2).setCellValue(punto.getObservaciones());
                row.createCell(3).setCellValue(punto.getObservacionesGeneral());
                row.createCell(4).setCellValue(punto.getObservacionesOtrasFuentes());
                // Ratio to the largest count; for example, counts 5 and 20 give 0.25 and 1.0.
                row.createCell(5).setCellValue((double) punto.getObservaciones() / maximo);
            }
            try (FileOutputStream salida = new FileOutputStream(temporal)) {
                libro.write(salida);
            }
        } finally {
            // dispose deletes the streaming temp files. Both calls are attempted even if writing
            // failed, and their errors are swallowed so they cannot mask the original exception.
            try { libro.dispose(); } catch (Exception ignored) { }
            try { libro.close(); } catch (Exception ignored) { }
        }
        // Reached only if the workbook was written without an exception.
        mover(temporal, destino);
    }

    /**
     * ImageIO.write returns false when no writer handles the format. That case becomes an
     * exception instead of moving a missing or empty temporary into place.
     */
    private void escribirPngAtomico(BufferedImage imagen, File destino) throws Exception {
        File temporal = new File(destino.getAbsolutePath() + ".part");
        Files.deleteIfExists(temporal.toPath());
        if (!ImageIO.write(imagen, "png", temporal)) {
            throw new IllegalStateException("No hay un codificador PNG disponible.");
        }
        mover(temporal, destino);
    }

    /**
     * Lays out a single A4 page from the top down, using y as a cursor that decreases as content
     * is drawn. relacionados holds only the files written before this PDF, so the PDF never lists
     * itself. Any failure deletes the temporary before rethrowing.
     */
    private void escribirPdfAtomico(EstadoMapaCalorAnalitico estado,
                                    BufferedImage imagen,
                                    List<ArchivoGenerado> relacionados,
                                    File destino)
            throws Exception {
        File temporal = new File(destino.getAbsolutePath() + ".part");
        Files.deleteIfExists(temporal.toPath());
        // The image is encoded as PNG bytes in memory because PDImageXObject.createFromByteArray
        // builds the embedded image from encoded bytes.
        ByteArrayOutputStream bytesImagen = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", bytesImagen);
        Color azul = new Color(40, 66, 108);
        Color suave = new Color(83, 103, 119);
        Color panel = new Color(235, 244, 248);
        // A null ID becomes empty, so metadata, header and footer never show "null".
        String idAnalisis = estado.getIdAnalisis() == null ? "" : estado.getIdAnalisis().trim();
        try (PDDocument documento = new PDDocument()) {
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle("BELDELOR - Mapa de calor analítico");
            info.setAuthor("BELDELOR - Sistema de Mapeo de Celdas");
            info.setSubject("Capa de intensidad del Módulo Analítico");
            info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
            info.setCustomMetadataValue("ID_ANALISIS", idAnalisis);
            documento.setDocumentInformation(info);
            PDPage pagina = new PDPage(PDRectangle.A4);
            documento.addPage(pagina);
            try (PDPageContentStream cs = new PDPageContentStream(documento, pagina)) {
                // A4 is about 595 × 842 points. PDF y grows upward, so the cursor starts near the
                // top and moves down.
                float W = pagina.getMediaBox().getWidth();
                float H = pagina.getMediaBox().getHeight();
                float margen = 42f;
                float ancho = W - 2f * margen;
                float y = H - 36f;
                texto(cs, PDType1Font.HELVETICA_BOLD, 13, azul, margen, y, "BELDELOR");
                texto(cs, PDType1Font.HELVETICA_BOLD, 6.7f, new Color(44, 112, 151),
                        margen, y - 13f, "SISTEMA DE MAPEO DE CELDAS");
                // Right-aligned to the right margin by subtracting the text's measured width.
                textoDerecha(cs, PDType1Font.HELVETICA_BOLD, 5.8f,
                        new Color(44, 112, 151), W - margen, y - 1f,
                        "ID análisis: " + idAnalisis);
                y -= 30f;
                linea(cs, margen, y, W - margen, y, azul, 1.2f);
                y -= 28f;
                texto(cs, PDType1Font.HELVETICA_BOLD, 20, azul,
                        margen, y, "Mapa de calor analítico");
                textoDerecha(cs, PDType1Font.HELVETICA, 7.2f, suave, W - margen, y,
                        "Generado: " + LocalDateTime.now().format(
                                DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
                y -= 25f;

                List<CampoPdf> campos = new ArrayList<CampoPdf>();
                campos.add(new CampoPdf("ID de análisis", idAnalisis));
                campos.add(new CampoPdf("Contexto", estado.getContexto()));
                campos.add(new CampoPdf("Actividad", estado.getObservaciones()
                        + " observaciones · GENERAL " + estado.getObservacionesGeneral()
                        + " · OTRAS FUENTES " + estado.getObservacionesOtrasFuentes()));
                campos.add(new CampoPdf("Puntos agregados",
                        String.valueOf(estado.getPuntos().size())));
                // The box height comes from the same wrapping rules campoEnvuelto uses, so the
                // shaded panel fits the text drawn over it.
                float altoCaja = calcularAltoContexto(campos, ancho - 24f);
                // The fill is painted before the text so the text lands on top of it.
                caja(cs, margen, y - altoCaja, ancho, altoCaja, panel);
                float t = y - 17f;
                texto(cs, PDType1Font.HELVETICA_BOLD, 8.5f, Color.DARK_GRAY,
                        margen + 12f, t, "CONTEXTO ANALÍTICO");
                t -= 15f;
                for (CampoPdf campo : campos) {
                    t = campoEnvuelto(cs, margen + 12f, t, campo.etiqueta, campo.valor, ancho - 24f);
                }
                // Moves the cursor below the box, plus an 18-point gap.
                y -= altoCaja + 18f;

                PDImageXObject imagenPdf = PDImageXObject.createFromByteArray(
                        documento, bytesImagen.toByteArray(), "mapa-calor.png");
                // Scales uniformly to fit both the content width and 315 points of height.
                // Example: an 800×600 image with width about 511 gives min(0.639, 0.525) = 0.525,
                // drawn at about 420×315 and centred horizontally. Small images are scaled up the
                // same way.
                float maxH = 315f;
                float escala = Math.min(ancho / imagenPdf.getWidth(),
                        maxH / imagenPdf.getHeight());
                float iw = imagenPdf.getWidth() * escala;
                float ih = imagenPdf.getHeight() * escala;
                cs.drawImage(imagenPdf, margen + (ancho - iw) / 2f, y - ih, iw, ih);
                y -= ih + 17f;

                y = parrafo(cs, PDType1Font.HELVETICA_OBLIQUE, 7.4f, suave,
                        margen, y, ancho, "La intensidad representa concentración de "
                                + "actividad observada; no densidad de personas ni posición GPS.");
                y -= 4f;
                y = parrafo(cs, PDType1Font.HELVETICA, 7.2f, suave, margen, y, ancho,
                        "KMZ no se genera porque la capa visible es raster/intensidad "
                        + "y no debe degradarse a puntos normales.");

                y -= 10f;
                texto(cs, PDType1Font.HELVETICA_BOLD, 10, azul, margen, y,
                        "Archivos relacionados generados desde el mismo contexto");
                y -= 16f;
                // When only the PDF is selected the list is empty, and a placeholder sentence is
                // drawn instead.
                if (relacionados == null || relacionados.isEmpty()) {
                    texto(cs, PDType1Font.HELVETICA, 8, Color.DARK_GRAY, margen, y,
                            "No se generaron salidas adicionales antes de este PDF.");
                    y -= 14f;
                } else {
                    for (ArchivoGenerado archivo : relacionados) {
                        // Each entry prints the type and file name, then the hash indented by 10
                        // points.
                        if (archivo == null || archivo.getArchivo() == null) {
                            continue;
                        }
                        y = parrafo(cs, PDType1Font.HELVETICA_BOLD, 7.3f, Color.DARK_GRAY,
                                margen, y, ancho, archivo.getTipo()
                                + " - " + archivo.getArchivo().getName());
                        y = parrafo(cs, PDType1Font.HELVETICA, 7.1f, Color.DARK_GRAY,
                                margen + 10f, y, ancho - 10f,
                                "SHA-256: " + archivo.getSha256());
                        y -= 6f;
                    }
                }
                y = parrafo(cs, PDType1Font.HELVETICA, 7.1f, suave, margen, y, ancho,
                        "El SHA-256 del presente PDF y de cada salida se registra en la "
                        + "cadena forense vigente cuando existe una sesión activa.");

                // The footer sits at fixed coordinates near the bottom, independent of the y
                // cursor.
                linea(cs, margen, 31f, W - margen, 31f, new Color(194, 211, 221), .6f);
                texto(cs, PDType1Font.HELVETICA, 6.2f, suave, margen, 19f,
                        "BELDELOR - Mapa de calor analítico");
                textoDerecha(cs, PDType1Font.HELVETICA, 5.8f, suave, W - margen, 19f,
                        "ID análisis: " + idAnalisis + " - Página 1 de 1");
            }
            // The document is saved and moved only after the content stream has closed, so the
            // page content is complete.
            documento.save(temporal);
            mover(temporal, destino);
        } catch (Exception ex) {
            // Also removes the temporary if the move itself fails.
            Files.deleteIfExists(temporal.toPath());
            throw ex;
        }
    }

    /**
     * Prepares one forensic export per file and then registers them all in a single call. It does
     * nothing when no session is active or the list is empty. Each record carries a shared scope
     * string, and its observations add that file's SHA-256.
     */
    private void registrarLoteForense(EstadoMapaCalorAnalitico estado,
                                      List<ArchivoGenerado> archivos)
            throws Exception {
        ServicioTrazabilidadExportacionForense servicio =
                new ServicioTrazabilidadExportacionForense();
        if (!servicio.haySesionForenseActiva() || archivos.isEmpty()) {
            return;
        }
        List<PreparacionExportacionForense> preparaciones =
                new ArrayList<PreparacionExportacionForense>();
        List<ResultadoExportacionForense> resultados =
                new ArrayList<ResultadoExportacionForense>();
        // Every record lists all files of the batch, which ties them to each other.
        String relacionados = nombresRelacionados(archivos);
        for (ArchivoGenerado archivo : archivos) {
            // The format comes from the type label's prefix; anything not starting with XLSX or
            // PNG is reported as PDF.
            String formato = archivo.getTipo().startsWith("XLSX")
                    ? "XLSX" : archivo.getTipo().startsWith("PNG") ? "PNG" : "PDF";
            String alcance = "Análisis=" + estado.getIdAnalisis()
                    + " | Contexto=" + estado.getContexto()
                    + " | Criterio=INTENSIDAD_DE_OBSERVACIONES_GEOGRAFICAS"
                    + " | Referencias=" + estado.getObservaciones()
                    + " | Observaciones=" + estado.getObservaciones()
                    + " | Puntos=" + estado.getPuntos().size()
                    + " | Producto=MAPA_CALOR_ANALITICO"
                    + " | Salidas relacionadas=" + relacionados;
            PreparacionExportacionForense preparacion =
                    servicio.prepararExportacion("MAPA_CALOR_ANALITICO", formato,
                            "MODULO_ANALITICO", archivo.getArchivo(),
                            cantidadForense(estado.getObservaciones()), null, alcance);
            // An inactive preparation is skipped, leaving that file unrecorded while the others
            // are still registered.
            if (!preparacion.isActiva()) {
                continue;
            }
            ResultadoExportacionForense resultado = new ResultadoExportacionForense();
            resultado.setEstado(EstadoExportacionForense.GENERADA);
            resultado.setArchivoGenerado(archivo.getArchivo());
            resultado.setMensaje("Mapa de calor analítico exportado correctamente.");
            resultado.setCantidadRegistrosExportados(cantidadForense(
                    estado.getObservaciones()));
            resultado.setCantidadRegistrosOmitidos(0);
            resultado.setObservaciones(alcance + " | SHA-256=" + archivo.getSha256());
            preparaciones.add(preparacion);
            resultados.add(resultado);
        }
        // If no preparation was active, nothing is registered.
        if (preparaciones.isEmpty()) {
            return;
        }
        try {
            // Preparations and results are passed as parallel lists. The loop keeps them in step
            // by adding to both at the same point.
            servicio.registrarResultadosAtomicos(preparaciones, resultados);
        } catch (RuntimeException ex) {
            eliminarGenerados(archivos);
            throw ex;
        }
    }

    /**
     * Clamps a long count into int range: zero and negatives give 0, and values above
     * Integer.MAX_VALUE give Integer.MAX_VALUE.
     */
    private static int cantidadForense(long cantidad) {
        if (cantidad <= 0L) {
            return 0;
        }
        return cantidad > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) cantidad;
    }

    /**
     * Puts the key in column A and the value in column B, turning null into an empty string. The
     * style, if given, applies only to the value cell.
     */
    private static void filaKv(Sheet hoja, int fila, String clave, String valor,
                               CellStyle estiloValor) {
        Row row = hoja.createRow(fila);
        row.createCell(0).setCellValue(clave == null ? "" : clave);
        Cell valorCelda = row.createCell(1);
        valorCelda.setCellValue(valor == null ? "" : valor);
        if (estiloValor != null) {
            valorCelda.setCellStyle(estiloValor);
        }
    }

    /**
     * Best-effort deletion: failures are ignored, so cleanup never replaces the exception that
     * triggered it.
     */
    private static void eliminarGenerados(List<ArchivoGenerado> archivos) {
        if (archivos == null) {
            return;
        }
        for (ArchivoGenerado archivo : archivos) {
            if (archivo == null || archivo.getArchivo() == null) {
                continue;
            }
            try {
                Files.deleteIfExists(archivo.getArchivo().toPath());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Joins "type=name" pairs with ", ", for example "PNG MAPA CALOR=mapa_MAPA_CALOR.png, PDF MAPA
     * CALOR=mapa_MAPA_CALOR.pdf". Null entries are skipped.
     */
    private static String nombresRelacionados(List<ArchivoGenerado> archivos) {
        StringBuilder sb = new StringBuilder();
        for (ArchivoGenerado archivo : archivos) {
            if (archivo == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(archivo.getTipo()).append('=')
                    .append(archivo.getArchivo().getName());
        }
        return sb.toString();
    }

    /**
     * Cuts at the last dot only if it comes after the last separator, so a dot in a folder name is
     * kept. "/a.b/mapa" stays whole, while "/a.b/mapa.pdf" becomes "/a.b/mapa". Both slash kinds
     * are checked.
     */
    private static String sinExtension(String ruta) {
        int slash = Math.max(ruta.lastIndexOf('/'), ruta.lastIndexOf('\\'));
        int punto = ruta.lastIndexOf('.');
        return punto > slash ? ruta.substring(0, punto) : ruta;
    }

    /**
     * Tries an atomic replacing move first. If the file system cannot move atomically, it falls
     * back to a plain replacing move.
     */
    static void mover(File origen, File destino) throws Exception {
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
     * Streams the file in 64 KiB chunks, so large files are hashed without loading them whole. The
     * result is 64 lowercase hex characters.
     */
    private static String sha256(File archivo) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(archivo.toPath())) {
            byte[] buffer = new byte[65536];
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    md.update(buffer, 0, leidos);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Two digits per byte keep leading zeros; for example, byte 0x0a becomes "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Label/value pair for the PDF context panel. Both are trimmed and null becomes empty, so
     * measuring and wrapping never see null.
     */
    private static final class CampoPdf {
        final String etiqueta;
        final String valor;

        CampoPdf(String etiqueta, String valor) {
            this.etiqueta = etiqueta == null ? "" : etiqueta.trim();
            this.valor = valor == null ? "" : valor.trim();
        }
    }

    /**
     * Predicts the panel height: 32 points for padding and heading, plus 10 points per wrapped
     * value line and 3 points per field. For example, four single-line fields give 32 + 4 × 13 =
     * 84 points. This must match campoEnvuelto's spacing, or the text will spill past the box.
     */
    private static float calcularAltoContexto(List<CampoPdf> campos, float ancho)
            throws Exception {
        float anchoEtiqueta = 86f;
        // Values start 86 points to the right of the label, and at least 120 points are kept for
        // them even in a narrower column.
        float anchoValor = Math.max(120f, ancho - anchoEtiqueta);
        float alto = 32f;
        if (campos == null) {
            return alto;
        }
        for (CampoPdf campo : campos) {
            int lineas = envolver(PDType1Font.HELVETICA, 7.5f, latin(
                    campo == null ? "" : campo.valor), anchoValor).size();
            alto += Math.max(1, lineas) * 10f + 3f;
        }
        return alto;
    }

    /**
     * Draws the bold label, then the value wrapped in a column 86 points to its right. It returns
     * the y for the next field: 10 points per line plus a 3-point gap.
     */
    private static float campoEnvuelto(PDPageContentStream cs, float x, float y,
                                       String clave, String valor, float ancho)
            throws Exception {
        float anchoEtiqueta = 86f;
        texto(cs, PDType1Font.HELVETICA_BOLD, 7.5f, Color.DARK_GRAY, x, y,
                (clave == null ? "" : clave) + ":");
        List<String> lineas = envolver(PDType1Font.HELVETICA, 7.5f,
                latin(valor), Math.max(120f, ancho - anchoEtiqueta));
        float yy = y;
        for (String linea : lineas) {
            texto(cs, PDType1Font.HELVETICA, 7.5f, Color.DARK_GRAY,
                    x + anchoEtiqueta, yy, linea);
            yy -= 10f;
        }
        return yy - 3f;
    }

    /**
     * Draws wrapped text and returns the y below it, stepping down by the font size plus 3 points
     * per line.
     */
    private static float parrafo(PDPageContentStream cs, PDFont fuente, float tamano,
                                 Color color, float x, float y, float ancho,
                                 String valor) throws Exception {
        for (String linea : envolver(fuente, tamano, latin(valor), ancho)) {
            texto(cs, fuente, tamano, color, x, y, linea);
            y -= tamano + 3f;
        }
        return y;
    }

    /**
     * Greedy word wrap that measures candidate lines with the font's widths. A word wider than the
     * line is kept whole on a line of its own rather than split. Blank text yields one empty line,
     * so callers always advance at least one line.
     */
    static List<String> envolver(PDFont fuente, float tamano, String valor,
                                         float ancho) throws Exception {
        List<String> salida = new ArrayList<String>();
        String texto = latin(valor).trim();
        if (texto.isEmpty()) {
            salida.add("");
            return salida;
        }
        StringBuilder linea = new StringBuilder();
        for (String palabra : texto.split("\\s+")) {
            String candidato = linea.length() == 0 ? palabra : linea + " " + palabra;
            // Font widths are in thousandths of the font size, so a string 2000 units wide at 7.5
            // points measures 15 points.
            float w = fuente.getStringWidth(candidato) / 1000f * tamano;
            // The first word of a line is always accepted, even if it alone overflows.
            if (w <= ancho || linea.length() == 0) {
                linea.setLength(0);
                linea.append(candidato);
            } else {
                salida.add(linea.toString());
                linea.setLength(0);
                linea.append(palabra);
            }
        }
        if (linea.length() > 0) {
            salida.add(linea.toString());
        }
        return salida;
    }

    /**
     * Text passes through latin first, so showText only ever receives printable ASCII.
     */
    static void texto(PDPageContentStream cs, PDFont fuente, float tamano,
                              Color color, float x, float y, String texto)
            throws Exception {
        cs.beginText();
        cs.setFont(fuente, tamano);
        cs.setNonStrokingColor(color);
        cs.newLineAtOffset(x, y);
        cs.showText(latin(texto));
        cs.endText();
    }

    /**
     * Measures the converted string, since that is the string actually drawn.
     */
    private static void textoDerecha(PDPageContentStream cs, PDFont fuente,
                                     float tamano, Color color, float x, float y,
                                     String texto) throws Exception {
        String seguro = latin(texto);
        float ancho = fuente.getStringWidth(seguro) / 1000f * tamano;
        texto(cs, fuente, tamano, color, x - ancho, y, seguro);
    }

    private static void linea(PDPageContentStream cs, float x1, float y1,
                              float x2, float y2, Color color, float ancho)
            throws Exception {
        cs.setStrokingColor(color);
        cs.setLineWidth(ancho);
        cs.moveTo(x1, y1);
        cs.lineTo(x2, y2);
        cs.stroke();
    }

    /**
     * Fills a rectangle whose lower-left corner is at (x, y).
     */
    private static void caja(PDPageContentStream cs, float x, float y, float ancho,
                             float alto, Color color) throws Exception {
        cs.setNonStrokingColor(color);
        cs.addRect(x, y, ancho, alto);
        cs.fill();
    }

    /**
     * Maps arrows, dashes and middle dots to ASCII, then strips accents by NFD decomposition and
     * removing combining marks. Anything still outside space..tilde becomes '?'. For example,
     * "Análisis · ñ" becomes "Analisis - n". Null yields an empty string.
     */
    private static String latin(String texto) {
        if (texto == null) {
            return "";
        }
        String valor = texto.replace('→', '>').replace('—', '-')
                .replace('–', '-').replace('·', '-');
        valor = Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return valor.replaceAll("[^\\x20-\\x7E]", "?");
    }

    /**
     * Tries the root itself first, then appends _2, _3 and so on until no output or temporary of
     * the batch uses that name.
     */
    private static String resolverRaizDisponible(String raiz) {
        String base = raiz;
        String candidato = base;
        int n = 2;
        while (existeSalidaLote(candidato)) {
            candidato = base + "_" + (n++);
        }
        return candidato;
    }

    /**
     * A root counts as taken if any of the three outputs or its ".part" temporary exists, even for
     * a format not selected this time.
     */
    private static boolean existeSalidaLote(String raiz) {
        String[] sufijos = {
                "_DATOS_MAPA_CALOR.xlsx",
                "_MAPA_CALOR.png",
                "_MAPA_CALOR.pdf"
        };
        for (String sufijo : sufijos) {
            File archivo = new File(raiz + sufijo);
            File temporal = new File(archivo.getAbsolutePath() + ".part");
            if (archivo.exists() || temporal.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the ".part" temporaries for this root and ignores errors. A blank root does
     * nothing.
     */
    private static void eliminarTemporalesLote(String raiz) {
        if (raiz == null || raiz.trim().isEmpty()) {
            return;
        }
        String[] sufijos = {
                "_DATOS_MAPA_CALOR.xlsx.part",
                "_MAPA_CALOR.png.part",
                "_MAPA_CALOR.pdf.part"
        };
        for (String sufijo : sufijos) {
            try {
                Files.deleteIfExists(new File(raiz + sufijo).toPath());
            } catch (Exception ignored) {
            }
        }
    }
}
