/*
 * Writes the relational network's foundation document to an .xlsx workbook with Apache POI's
 * streaming SXSSF writer. The four-argument generar is the only real entry point. It checks its
 * inputs, creates the parent folder and builds three cell styles that every sheet shares. It then
 * fills REFERENCIAS through a callback from ServicioReferenciasFundamentoRedRelacional, writes the
 * LEER PRIMERO summary, the per-relation SINTESIS, the optional CAMINOS sheet and the per-row
 * RELACIONES sheet, and streams the result to disk. Every value written is a string: text and
 * texto pass it through seguro, so null becomes empty and whitespace is trimmed, and numbers are
 * turned into text with String.valueOf before writing.
 */
package Servicios;

import Herramientas.ExportadorPdfRedRelacionalVisual;

import Modelo.Analisis.DocumentoFundamentoRedRelacional;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Holds no mutable state, only constant formats and column titles. Each generar call builds and
 * disposes of its own workbook, so one instance can be reused for many calls.
 */
public final class GeneradorFundamentoRedRelacionalXLSX {

    /**
     * Day/month/year with a 24-hour clock. Used only for the "Fecha / hora" row of LEER PRIMERO.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Titles for the RELACIONES header. Their order must match the ten texto calls in generar and
     * the ten widths in aplicarAnchosRelaciones.
     */
    private static final String[] COLUMNAS_RELACIONES = {
            "Relación", "Entidad A", "Entidad B", "Clase", "Fundamento", "Cantidad",
            "Sentido", "Período", "Detalle", "Referencias disponibles"
    };

    /**
     * Titles for the REFERENCIAS header. Their order must match the twelve texto calls in the
     * callback and the twelve widths in aplicarAnchosReferencias.
     */
    private static final String[] COLUMNAS_REFERENCIAS = {
            "Relación", "Fundamento", "Referencia", "Origen", "Momento", "Tipo de tráfico",
            "Nro A / Origen", "Nro B / Destino", "Celda", "Localidad", "Provincia",
            "Descripción de fuente"
    };

    public void generar(Path destino,
                        DocumentoFundamentoRedRelacional documento,
                        String nombrePdfAsociado) throws Exception {
        // Same as the four-argument form with no visual context. LEER PRIMERO then skips the
        // context rows and no CAMINOS sheet is created.
        generar(destino, documento, nombrePdfAsociado, null);
    }

    public void generar(Path destino,
                        DocumentoFundamentoRedRelacional documento,
                        String nombrePdfAsociado,
                        ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto) throws Exception {
        // Both are needed before anything touches the disk. A null pdf name or context is accepted
        // and handled further down.
        if (destino == null || documento == null) {
            throw new IllegalArgumentException(
                    "El destino y el fundamento de la RED son obligatorios.");
        }
        Path padre = destino.getParent();
        if (padre != null) {
            // Creates any missing folders so that newOutputStream below does not fail on a new
            // path. A bare file name has no parent and skips this step.
            Files.createDirectories(padre);
        }

        // Keeps at most 200 rows of each sheet in memory and flushes older ones to temporary
        // files. Rows must therefore be created in ascending order and not revisited far behind.
        // Compressing the temporary files trades CPU for disk space on large reference lists.
        SXSSFWorkbook libro = new SXSSFWorkbook(200);
        libro.setCompressTempFiles(true);
        try {
            // Built once and shared by every cell that uses them, so the workbook holds only these
            // three styles besides the default one.
            CellStyle titulo = crearEstiloTitulo(libro);
            CellStyle cabecera = crearEstiloCabecera(libro);
            CellStyle envuelto = crearEstiloEnvuelto(libro);

            // Tab order is fixed by the order of creation here, not by the order in which the
            // sheets are filled below.
            Sheet leer = libro.createSheet("LEER PRIMERO");
            Sheet sintesis = libro.createSheet("SINTESIS");
            Sheet relaciones = libro.createSheet("RELACIONES");
            Sheet referencias = libro.createSheet("REFERENCIAS");
            // The CAMINOS tab exists only when a context is supplied and it lists at least one
            // path. Otherwise it stays null and is skipped later.
            Sheet caminos = contexto != null && !contexto.getCaminos().isEmpty()
                    ? libro.createSheet("CAMINOS")
                    : null;

            escribirCabecera(referencias, COLUMNAS_REFERENCIAS, cabecera);
            // A one-element array serves as a counter the lambda can increment, because a captured
            // local must be effectively final. It starts at 1 because row 0 holds the header.
            int[] filaReferencia = {1};
            new ServicioReferenciasFundamentoRedRelacional().recorrer(
                    documento,
                    fila -> {
                        // Each row the service delivers becomes one sheet row, in the order
                        // delivered. The relation number is written as text, like every other
                        // value.
                        Row filaHoja = referencias.createRow(filaReferencia[0]++);
                        int columna = 0;
                        texto(filaHoja, columna++, String.valueOf(fila.getNumeroRelacion()));
                        texto(filaHoja, columna++, fila.getFundamento());
                        texto(filaHoja, columna++, fila.getReferencia());
                        texto(filaHoja, columna++, fila.getOrigen());
                        texto(filaHoja, columna++, fila.getMomento());
                        texto(filaHoja, columna++, fila.getTipoTrafico());
                        texto(filaHoja, columna++, fila.getNumeroA());
                        texto(filaHoja, columna++, fila.getNumeroB());
                        texto(filaHoja, columna++, fila.getCelda());
                        texto(filaHoja, columna++, fila.getLocalidad());
                        texto(filaHoja, columna++, fila.getProvincia());
                        // The last column uses the index without incrementing it, since no cell
                        // follows.
                        texto(filaHoja, columna, fila.getDescripcionFuente());
                        // The callback returns true after every row written. What that value means
                        // is decided by recorrer.
                        return true;
                    });
            // Freezes row 0 so the header stays visible while scrolling.
            referencias.createFreezePane(0, 1);
            aplicarAnchosReferencias(referencias);

            escribirLeerPrimero(leer, documento, nombrePdfAsociado, contexto, titulo, envuelto);
            escribirSintesis(sintesis, documento, cabecera, envuelto);
            if (caminos != null) {
                escribirCaminos(caminos, contexto, cabecera, envuelto);
            }
            escribirCabecera(relaciones, COLUMNAS_RELACIONES, cabecera);

            int r = 1;
            // One sheet row per foundation, in document order. Rows are not grouped here; grouping
            // happens only in SINTESIS.
            for (DocumentoFundamentoRedRelacional.FilaFundamento f : documento.getFundamentos()) {
                Row row = relaciones.createRow(r++);
                int c = 0;
                texto(row, c++, String.valueOf(f.getNumeroRelacion()));
                texto(row, c++, f.getEntidadA());
                texto(row, c++, f.getEntidadB());
                texto(row, c++, f.getClaseRelacion());
                texto(row, c++, f.getFundamento());
                // Quantities are stored as text cells, so the spreadsheet will not sum them
                // without conversion.
                texto(row, c++, String.valueOf(f.getCantidad()));
                texto(row, c++, f.getSentido());
                texto(row, c++, f.getPeriodo());
                texto(row, c++, f.getDetalle());
                texto(row, c, String.valueOf(f.getCantidadReferenciasDocumentales()));
                // Index 8 is the "Detalle" column. Wrapping keeps long details readable within its
                // width of 80 characters.
                row.getCell(8).setCellStyle(envuelto);
            }
            relaciones.createFreezePane(0, 1);
            aplicarAnchosRelaciones(relaciones);

            // try-with-resources closes the file stream before the finally block disposes of the
            // workbook.
            try (OutputStream out = Files.newOutputStream(destino)) {
                libro.write(out);
            }
        } finally {
            try {
                // The nested finally ensures dispose runs and deletes the streaming temporary
                // files even if close throws.
                libro.close();
            } finally {
                libro.dispose();
            }
        }
    }

    /**
     * Produces one row per relation number, merging every foundation row that shares it into a
     * single sentence.
     */
    private static void escribirSintesis(Sheet hoja,
                                         DocumentoFundamentoRedRelacional documento,
                                         CellStyle cabecera,
                                         CellStyle envuelto) {
        escribirCabecera(hoja, new String[]{
                        "Relación", "Entidad A", "Entidad B", "Clase", "Fundamentación sintética"},
                cabecera);
        // LinkedHashMap keeps relations in the order their first row appears in the document, so
        // the output follows document order rather than numeric order.
        LinkedHashMap<Integer, List<DocumentoFundamentoRedRelacional.FilaFundamento>> porRelacion =
                new LinkedHashMap<>();
        for (DocumentoFundamentoRedRelacional.FilaFundamento fila : documento.getFundamentos()) {
            // Null rows are skipped here so they do not reach the grouping.
            if (fila == null) {
                continue;
            }
            porRelacion.computeIfAbsent(
                    fila.getNumeroRelacion(),
                    k -> new ArrayList<>()).add(fila);
        }
        int r = 1;
        for (Map.Entry<Integer, List<DocumentoFundamentoRedRelacional.FilaFundamento>> entrada
                : porRelacion.entrySet()) {
            List<DocumentoFundamentoRedRelacional.FilaFundamento> filas = entrada.getValue();
            if (filas == null || filas.isEmpty()) {
                continue;
            }
            DocumentoFundamentoRedRelacional.FilaFundamento primera = filas.get(0);
            // A relation counts as indirect if any of its rows has a class containing "indirecta",
            // in any letter case.
            boolean indirecta = false;
            List<String> criterios = new ArrayList<>();
            for (DocumentoFundamentoRedRelacional.FilaFundamento fila : filas) {
                String clase = seguro(fila.getClaseRelacion()).toLowerCase(Locale.ROOT);
                indirecta |= clase.contains("indirecta");
                String nombre = seguro(fila.getFundamento());
                // A blank foundation name is replaced by a generic label, so the list never
                // contains an empty item.
                if (nombre.isEmpty()) {
                    nombre = "Nexo analítico";
                }
                // The count is appended only when positive. For example, "Contacto común" with 3
                // becomes "Contacto común (3)", and "Tiempo" with 0 stays "Tiempo".
                String item = nombre + (fila.getCantidad() > 0
                        ? " (" + fila.getCantidad() + ")" : "");
                // Exact duplicates are dropped and first occurrences kept. Rows ("Contacto común",
                // 3), ("Tiempo", 0) and ("Contacto común", 3) yield ["Contacto común (3)",
                // "Tiempo"], which reads "Contacto común (3) y Tiempo".
                if (!criterios.contains(item)) {
                    criterios.add(item);
                }
            }
            // Indirect relations get a sentence stating there is no direct communication. All
            // others are described as including direct communication.
            String texto = indirecta
                    ? "La vinculación es indirecta; no afirma una comunicación directa entre ambas entidades. Se fundamenta en "
                    + unirNatural(criterios) + "."
                    : "La relación incluye comunicación directa y puede incorporar criterios analíticos adicionales: "
                    + unirNatural(criterios) + ".";
            Row row = hoja.createRow(r++);
            texto(row, 0, String.valueOf(entrada.getKey()));
            // Both entities come from the first row of the group. Later rows of the same relation
            // are assumed to name the same pair.
            texto(row, 1, primera.getEntidadA());
            texto(row, 2, primera.getEntidadB());
            // A single indirect row overrides the class. Otherwise the first row's class is shown.
            texto(row, 3, indirecta ? "Indirecta" : primera.getClaseRelacion());
            texto(row, 4, texto);
            row.getCell(4).setCellStyle(envuelto);
        }
        hoja.createFreezePane(0, 1);
        // The widths line up with the five header titles above. The 100-character column holds the
        // wrapped sentence.
        aplicarAnchos(hoja, new int[]{10, 26, 26, 22, 100});
    }

    /**
     * Writes one row per path in the context, in list order. It is called only when that list is
     * non-empty.
     */
    private static void escribirCaminos(Sheet hoja,
                                        ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto,
                                        CellStyle cabecera,
                                        CellStyle envuelto) {
        String[] columnas = {
                "ID camino", "Activo", "Saltos", "Distancia relacional",
                "Tipo de relaciones", "Color de referencia", "Secuencia / descripción"
        };
        escribirCabecera(hoja, columnas, cabecera);
        int r = 1;
        for (ExportadorPdfRedRelacionalVisual.CaminoDocumento camino : contexto.getCaminos()) {
            Row row = hoja.createRow(r++);
            texto(row, 0, camino.getId());
            texto(row, 1, camino.isActivo() ? "Sí" : "No");
            texto(row, 2, String.valueOf(camino.getSaltos()));
            texto(row, 3, camino.getDistanciaRelativa());
            texto(row, 4, camino.getTipoRelaciones());
            texto(row, 5, camino.getColorReferencia());
            // The description cell is created directly so it can take the wrapping style. Its
            // value is still trimmed and null-safe.
            Cell c = row.createCell(6);
            c.setCellValue(seguro(camino.getDescripcion()));
            c.setCellStyle(envuelto);
        }
        hoja.createFreezePane(0, 1);
        aplicarAnchos(hoja, new int[]{22, 10, 10, 34, 28, 20, 110});
    }

    /**
     * Joins items as a Spanish enumeration: ["a"] gives "a", ["a","b"] gives "a y b", and
     * ["a","b","c"] gives "a, b y c". A null or empty list yields a generic phrase instead of an
     * empty string.
     */
    private static String unirNatural(List<String> valores) {
        if (valores == null || valores.isEmpty()) {
            return "criterios analíticos asociados";
        }
        if (valores.size() == 1) {
            return valores.get(0);
        }
        if (valores.size() == 2) {
            return valores.get(0) + " y " + valores.get(1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valores.size(); i++) {
            if (i > 0) {
                // Only the separator before the last item is " y ". All earlier separators are
                // commas.
                sb.append(i == valores.size() - 1 ? " y " : ", ");
            }
            sb.append(valores.get(i));
        }
        return sb.toString();
    }

    private static void escribirLeerPrimero(Sheet hoja,
                                            DocumentoFundamentoRedRelacional d,
                                            String pdfAsociado,
                                            ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto,
                                            CellStyle titulo,
                                            CellStyle envuelto) {
        // The title goes in row 0 and the r++ after it leaves row 1 blank, so the summary rows
        // start at row 2.
        int r = 0;
        Row encabezado = hoja.createRow(r++);
        Cell c = encabezado.createCell(0);
        c.setCellValue("BELDELOR — BASES DE LA RED DE RELACIONES");
        c.setCellStyle(titulo);
        r++;

        // Each filaResumen call returns the next free row index. Reassigning r keeps the rows
        // contiguous in the order of the calls.
        r = filaResumen(hoja, r, "ID de documento", d.getIdDocumento(), null);
        r = filaResumen(hoja, r, "ID de análisis", d.getIdAnalisis(), null);
        // Rows describing the visual filters are added only when a context exists. Without one the
        // summary jumps straight to "Universo".
        if (contexto != null) {
            r = filaResumen(hoja, r, "ID del conjunto representado",
                    seguro(contexto.getIdConjunto()), null);
            r = filaResumen(hoja, r, "Vista",
                    seguro(contexto.getVistaVisual()), null);
            r = filaResumen(hoja, r, "Mín. eventos",
                    String.valueOf(contexto.getMinimoEventosVisual()), null);
            r = filaResumen(hoja, r, "Máx. contactos",
                    seguro(contexto.getMaximoContactosVisual()), null);
            r = filaResumen(hoja, r, "Mostrar nexos",
                    contexto.isMostrarNexosVisual() ? "Sí" : "No", null);
            String busqueda = seguro(contexto.getBusquedaVisual());
            r = filaResumen(hoja, r, "Buscar varios",
                    busqueda.isEmpty() ? "Sin resaltado de búsqueda" : busqueda, null);
            r = filaResumen(hoja, r, "Modo de búsqueda",
                    busqueda.isEmpty() ? "—" : seguro(contexto.getModoBusquedaVisual()), null);
            r = filaResumen(hoja, r, "Selección resaltada",
                    contexto.getSeleccionResaltada().isEmpty()
                            ? "Sin selección resaltada"
                            : contexto.getSeleccionResaltada(), envuelto);
            r = filaResumen(hoja, r, "Efecto del resaltado",
                    "Las entidades/vínculos en foco se conservan nítidos en la imagen y el resto permanece visible atenuado como contexto. Es un efecto visual; no modifica el universo analítico ni probatorio.",
                    envuelto);
            r = filaResumen(hoja, r, "Alcance documental",
                    seguro(contexto.getAlcanceDocumental()), null);
            // The comparison ignores case. Only this scope adds the path-filter rows and the list
            // of selected path ids.
            if ("CAMINOS_SELECCIONADOS".equalsIgnoreCase(contexto.getAlcanceDocumental())) {
                r = filaResumen(hoja, r, "Máx. saltos aplicado",
                        seguro(contexto.getFiltroMaxSaltosCaminos()), null);
                r = filaResumen(hoja, r, "Tipo de caminos admitido",
                        seguro(contexto.getFiltroTipoCaminos()), null);
                r = filaResumen(hoja, r, "Caminos seleccionados",
                        seguro(contexto.getIdsCaminosSeleccionados()), envuelto);
            }
            // Any scope other than RED_COMPLETA gets the path rows, including
            // CAMINOS_SELECCIONADOS and a null scope, because equalsIgnoreCase(null) returns
            // false.
            if (!"RED_COMPLETA".equalsIgnoreCase(contexto.getAlcanceDocumental())) {
                r = filaResumen(hoja, r, "Extremos del camino",
                        seguro(contexto.getExtremosCamino()), null);
                r = filaResumen(hoja, r, "Caminos disponibles",
                        seguro(contexto.getCantidadCaminos()) + (contexto.isCaminosCompletos()
                                ? " (enumeración completa)"
                                : " (enumeración truncada por límite protector)"), null);
                r = filaResumen(hoja, r, "Definición de camino",
                        "Camino relacional simple = secuencia de vínculos de la RED visible que conecta los extremos sin repetir nodos. Puede haber alternativas de distinta longitud. No implica por sí solo comunicación directa extremo a extremo ni secuencia temporal.",
                        envuelto);
                ExportadorPdfRedRelacionalVisual.CaminoDocumento activo = null;
                // Picks the first path flagged active. If none is flagged, the classification row
                // is left out.
                for (ExportadorPdfRedRelacionalVisual.CaminoDocumento caminoDoc : contexto.getCaminos()) {
                    if (caminoDoc.isActivo()) {
                        activo = caminoDoc;
                        break;
                    }
                }
                if (activo != null) {
                    r = filaResumen(hoja, r, "Camino activo / clasificación",
                            activo.getId() + " · " + activo.getSaltos() + " saltos · "
                                    + seguro(activo.getDistanciaRelativa()) + " · "
                                    + seguro(activo.getTipoRelaciones()) + " · color "
                                    + seguro(activo.getColorReferencia()), envuelto);
                }
            }
        }
        r = filaResumen(hoja, r, "Universo", d.getUniverso(), null);
        r = filaResumen(hoja, r, "Fecha / hora",
                d.getFechaHora() == null ? "" : d.getFechaHora().format(FECHA), null);
        String asociado = seguro(pdfAsociado);
        // When no PDF name is given, the workbook describes itself as a standalone product.
        // Otherwise it names the PDF it accompanies.
        if (asociado.isEmpty()) {
            r = filaResumen(hoja, r, "Producto",
                    "XLSX independiente de fundamentos de la RED relacional", null);
        } else {
            r = filaResumen(hoja, r, "PDF asociado", asociado, null);
        }
        r = filaResumen(hoja, r, "Fundamentos documentados",
                String.valueOf(d.getCantidadFundamentos()), null);
        r = filaResumen(hoja, r, "Referencias incluidas",
                String.valueOf(d.getCantidadReferenciasDocumentales()), null);
        // One of three texts is chosen: complete with an exhaustive plan, complete for the
        // available foundation, or not exhaustive.
        r = filaResumen(hoja, r, "Cobertura de referencias",
                d.isReferenciasCompletas()
                        ? (d.tienePlanReferenciasExhaustivas()
                        ? "Completa: referencias resueltas bajo demanda contra las fuentes de verdad mediante los criterios exactos de cada fundamento."
                        : "Completa para el fundamento documental disponible.")
                        : "No exhaustiva: al menos un criterio no pudo reconstruirse completamente desde su definición analítica exacta.",
                envuelto);
        r = filaResumen(hoja, r, "Identidad",
                "GENERAL = G:id_evento; OTRAS FUENTES = O:id_fuente:id_registro. Ord. no se utiliza como identidad.",
                envuelto);
        // Leaves a blank row before the interpretation block.
        r++;
        // Passing the title style here makes filaResumen style the field cell, so the heading
        // appears bold in column A with an empty value beside it.
        r = filaResumen(hoja, r, "INTERPRETACIÓN", "", titulo);
        r = filaResumen(hoja, r, "Relación directa",
                "Existe una comunicación o interacción registrada entre las entidades representadas.",
                envuelto);
        r = filaResumen(hoja, r, "Contacto común",
                "Dos entidades comparten contacto cuando ambas presentan interacción con una misma tercera entidad o contraparte dentro del universo analizado.",
                envuelto);
        r = filaResumen(hoja, r, "Espacio",
                "El vínculo espacial se basa en una misma celda o en coberturas superpuestas según el criterio disponible. Por sí solo no acredita presencia física simultánea.",
                envuelto);
        r = filaResumen(hoja, r, "Tiempo",
                "La actividad de ambas entidades ocurre dentro de la ventana temporal configurada. Por sí sola no implica coincidencia espacial.",
                envuelto);
        r = filaResumen(hoja, r, "Espacio-tiempo",
                "Se satisfacen simultáneamente los criterios espacial y temporal configurados para el análisis.",
                envuelto);
        r = filaResumen(hoja, r, "Sucesión",
                "Una sucesión describe actividad consecutiva de entidades diferentes dentro de la ventana temporal configurada: una entidad registra actividad y, a continuación, la otra. No implica por sí sola encendido/apagado, transferencia de equipo ni identidad común.",
                envuelto);
        r = filaResumen(hoja, r, "Relación indirecta",
                "Una relación indirecta no afirma una comunicación directa entre X e Y. Puede estar fundamentada por contactos comunes, espacio, tiempo, espacio-tiempo, sucesiones y, cuando el universo lo permite, identidades técnicas o movilidad correlacionada.",
                envuelto);
        // Widths are given as characters times 256, the unit POI uses: 29 and 110 characters. This
        // sheet bypasses aplicarAnchos and its cap.
        hoja.setColumnWidth(0, 256 * 29);
        hoja.setColumnWidth(1, 256 * 110);
    }

    /**
     * Writes a label in column A and a value in column B on the given row, then returns the next
     * row index. The style, if any, goes on the value cell, except for the "INTERPRETACIÓN"
     * heading, where it goes on the label.
     */
    private static int filaResumen(Sheet hoja, int fila, String campo, String valor,
                                   CellStyle estiloValor) {
        Row row = hoja.createRow(fila);
        Cell celdaCampo = row.createCell(0);
        celdaCampo.setCellValue(seguro(campo));
        Cell celdaValor = row.createCell(1);
        celdaValor.setCellValue(seguro(valor));
        if (estiloValor != null) {
            if (campo != null && "INTERPRETACIÓN".equals(campo)) {
                celdaCampo.setCellStyle(estiloValor);
            } else {
                celdaValor.setCellStyle(estiloValor);
            }
        }
        return fila + 1;
    }

    private static void escribirCabecera(Sheet hoja, String[] columnas, CellStyle estilo) {
        // Always uses row 0, which is why every data loop starts at row 1 and freezes the first
        // row.
        Row row = hoja.createRow(0);
        for (int i = 0; i < columnas.length; i++) {
            Cell c = row.createCell(i);
            c.setCellValue(columnas[i]);
            c.setCellStyle(estilo);
        }
    }

    /**
     * Creating the cell again replaces any cell already at that column. Every value is trimmed and
     * null becomes an empty string.
     */
    private static void texto(Row row, int columna, String valor) {
        row.createCell(columna).setCellValue(seguro(valor));
    }

    /**
     * Bold 14-point font, used for the sheet title and the interpretation heading.
     */
    private static CellStyle crearEstiloTitulo(SXSSFWorkbook libro) {
        CellStyle estilo = libro.createCellStyle();
        Font fuente = libro.createFont();
        fuente.setBold(true);
        fuente.setFontHeightInPoints((short) 14);
        estilo.setFont(fuente);
        return estilo;
    }

    /**
     * Bold white text on a solid dark-blue fill, applied to every header row.
     */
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

    /**
     * Wraps text and aligns it to the top, so long values grow downward inside fixed-width
     * columns.
     */
    private static CellStyle crearEstiloEnvuelto(SXSSFWorkbook libro) {
        CellStyle estilo = libro.createCellStyle();
        estilo.setWrapText(true);
        estilo.setVerticalAlignment(VerticalAlignment.TOP);
        return estilo;
    }

    private static void aplicarAnchosRelaciones(Sheet hoja) {
        int[] anchos = {10, 24, 24, 18, 28, 12, 18, 35, 80, 22};
        aplicarAnchos(hoja, anchos);
    }

    private static void aplicarAnchosReferencias(Sheet hoja) {
        int[] anchos = {10, 28, 24, 18, 22, 18, 22, 22, 24, 22, 20, 44};
        aplicarAnchos(hoja, anchos);
    }

    /**
     * Widths are in characters. Each is capped at 255, the largest column width Excel accepts,
     * then multiplied by 256 because POI measures in 1/256 of a character. For example, 110
     * becomes 28160.
     */
    private static void aplicarAnchos(Sheet hoja, int[] anchos) {
        for (int i = 0; i < anchos.length; i++) {
            hoja.setColumnWidth(i, Math.min(255, anchos[i]) * 256);
        }
    }

    /**
     * Turns null into "" and trims surrounding whitespace, so "  abc " becomes "abc". Callers use
     * it both before writing and before isEmpty checks.
     */
    private static String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
