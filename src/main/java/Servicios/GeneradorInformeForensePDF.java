/*
 * Builds the forensic session report as an A4 PDF with PDFBox from a DatosPaqueteForense and a
 * ReporteForenseEmitido. generar runs a fixed sequence: a cover, a reserved blank index page,
 * fourteen numbered sections and a hash annex. Each part is written by a private escribir* method
 * that reads package rows (LinkedHashMap columns read through valor) and turns them into calls on
 * the nested EscritorPDF. EscritorPDF owns the open page, its content stream and a vertical
 * cursor, starts new pages on demand, and records each section title with its page number. The
 * index page is filled only after the body stream is closed, and page footers are appended last to
 * every page except the cover.
 */
package Servicios;

import Modelo.ConfiguracionForenseSesion;
import Modelo.DatosPaqueteForense;
import Modelo.ReporteForenseEmitido;
import Modelo.ResultadoVerificacionCadenaForense;
import Modelo.SesionModoForense;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Genera el informe forense en PDF de una sesión del Modo Forense de BELDELOR:
 * portada, índice, secciones de integridad y trazabilidad, y anexo de hashes.
 */
public class GeneradorInformeForensePDF {

    /** Versión de la plantilla, registrada en los metadatos del PDF. */
    public static final String VERSION_PLANTILLA = "FORENSE-MAESTRO-R4-2026.09";
    // =====================================================================
    // Configuración visual
    // =====================================================================

    private static final Color AZUL_BELDELOR = new Color(20, 59, 94);
    /**
     * Shared palette for the cover, headers, boxes and footers. It is read both by the outer
     * static helpers (footer text uses TEXTO_SUAVE) and by the nested EscritorPDF.
     */
    private static final Color AZUL_PORTADA = new Color(15, 46, 72);
    private static final Color AZUL_SECUNDARIO = new Color(40, 95, 132);
    private static final Color AMARILLO_BELDELOR = new Color(216, 169, 40);
    private static final Color TEXTO = new Color(23, 33, 43);
    private static final Color TEXTO_SUAVE = new Color(104, 122, 137);
    private static final Color BORDE = new Color(202, 213, 222);
    private static final Color FONDO_SUAVE = new Color(247, 249, 251);
    private static final Color FONDO_NOTA = new Color(244, 247, 249);
    private static final Color FONDO_ADVERTENCIA = new Color(255, 249, 234);

    // =====================================================================
    // API pública
    // =====================================================================

    public void generar(Path destino,
                        DatosPaqueteForense datos,
                        ReporteForenseEmitido emision) {
        // Validates every required input before any file-system work, so a call that cannot
        // produce a report creates no directories. The session is checked here because nearly
        // every section reads it without its own null test.
        if (destino == null || datos == null || datos.getSesion() == null
                || emision == null) {
            throw new IllegalArgumentException(
                    "Los datos del informe forense están incompletos.");
        }
        try {
            // Creates the destination's parent folders first so the final doc.save can write the
            // file. A relative destino is resolved against the working directory by toAbsolutePath
            // before its parent is taken.
            Files.createDirectories(destino.toAbsolutePath().getParent());
            // try-with-resources closes the PDDocument whether generation succeeds or throws, so a
            // failed run leaves no open document behind.
            try (PDDocument doc = new PDDocument()) {
                // The subject embeds the session UUID and a custom key PLANTILLA_REPORTE records
                // VERSION_PLANTILLA, so the template revision can be read from the PDF properties
                // without parsing the pages.
                PDDocumentInformation info = new PDDocumentInformation();
                info.setTitle("BELDELOR - Informe de Integridad y Trazabilidad");
                info.setAuthor("BELDELOR");
                info.setSubject("Sesión forense " + datos.getSesion().getUuidSesion());
                info.setKeywords("BELDELOR, integridad, trazabilidad, SHA-256, telecomunicaciones, modo forense");
                info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
                doc.setDocumentInformation(info);

                // The EscritorPDF constructor already opens page 1 without a header, so
                // escribirPortada must be the first writer call; it draws onto that open stream.
                EscritorPDF w = new EscritorPDF(doc, emision.getUuidReporte());
                escribirPortada(w, datos, emision);
                // The index page is added as page 2 before any section exists, so every page
                // number recorded by seccion already counts it. Its content cannot be drawn yet
                // because the section pages are unknown; completarIndice fills it at the end.
                w.reservarPaginaIndice();
                // Call order fixes both the page order and the index order. The section numbers
                // are literal text inside each method's title, so reordering these calls also
                // requires renumbering those titles.
                escribirObjetoYGuia(w);
                escribirIdentificacion(w, datos, emision);
                escribirFuentesYComposicion(w, datos);
                escribirMetodologiaNormalizacion(w, datos);
                escribirConfiguracionYMapa(w, datos.getConfiguracion());
                escribirRevisiones(w, datos);
                escribirOperaciones(w, datos);
                escribirExportaciones(w, datos);
                escribirIntegridadResultadoAnalitico(w, datos);
                escribirArtefactosMapa(w, datos);
                escribirAbonadosEIncidentes(w, datos);
                escribirIntegridadCierre(w, datos);
                escribirContenidoPaquete(w, datos);
                escribirAlcanceYConclusion(w);
                escribirAnexoHashes(w, datos);
                // cerrar closes the last body content stream. This must happen before
                // completarIndice opens a stream on the index page and before the footers append
                // to every page.
                w.cerrar();
                // Runs after the whole body so that indice holds every section with its final page
                // number.
                w.completarIndice();
                // Footers are appended only now because "Página n de N" needs the final page
                // count, which includes the cover and the index page.
                escribirPiesFinales(doc, emision.getUuidReporte());
                doc.save(destino.toFile());
            }
        } catch (IOException e) {
            // Any PDFBox or file IOException is rethrown unchecked with the cause attached, so
            // callers of generar handle no checked exceptions.
            throw new RuntimeException("No se pudo generar el informe PDF forense.", e);
        }
    }

    // =====================================================================
    // Portada
    // =====================================================================

    private void escribirPortada(EscritorPDF w, DatosPaqueteForense datos,
                                 ReporteForenseEmitido emision) throws IOException {
        SesionModoForense s = datos.getSesion();
        // Scans incidents only until the first one whose severidad equals CRITICA ignoring case.
        // That single flag then switches both the cover text and the colour of the reading-box
        // accent.
        boolean incidenteCritico = false;
        for (LinkedHashMap<String, String> incidente : datos.getIncidentes()) {
            if ("CRITICA".equalsIgnoreCase(valor(incidente, "severidad"))) {
                incidenteCritico = true;
                break;
            }
        }
        // safe turns null dates into empty text, so a session with no recorded dates shows the
        // period as " - ".
        String periodo = safe(s.getFechaHoraInicio()) + " - "
                + safe(s.getFechaHoraCierre());
        // Three-way choice with priority: any critical incident, then any incident at all, then
        // none. For example, two incidents with severities ALTA and CRITICA produce the first
        // (attention) text, not the second.
        String lectura = incidenteCritico
                ? "ATENCIÓN: la sesión registra uno o más incidentes críticos de integridad. "
                + "El informe documenta su descripción, hashes esperado/obtenido y estado, "
                + "además de la trazabilidad completa de la sesión."
                : !datos.getIncidentes().isEmpty()
                ? "La sesión registra incidentes de integridad o consistencia. Su detalle y estado se "
                + "documentan expresamente dentro del informe. El resto del documento describe fuentes, "
                + "operaciones, revisiones, exportaciones y controles de cierre."
                : "Este informe documenta la integridad y trazabilidad de una sesión controlada de trabajo local: "
                + "fuentes utilizadas, operaciones registradas, revisiones, exportaciones, artefactos cartográficos, "
                + "snapshots y verificaciones de cierre.";
        // Only the cover receives the logo bytes; cargarLogo returns an empty array when no logo
        // is found, and the cover then draws without an image.
        w.portadaModerna(cargarLogo(), "INFORME FORENSE",
                "Integridad, trazabilidad y documentación técnica de sesión",
                s.getNumeroCausaExpediente(),
                periodo,
                s.getUuidSesion(), s.getOperadorNombreApellido(),
                s.getOperadorDependenciaInstitucion(), emision.getFechaHoraEmision(),
                s.getVersionBeldelor(), emision.getUuidReporte(), lectura,
                incidenteCritico);
    }

    // =====================================================================
    // Secciones principales
    // =====================================================================

    private void escribirObjetoYGuia(EscritorPDF w) throws IOException {
        w.seccion("1. Objeto del informe y forma de lectura");
        w.parrafo("El Modo Forense de BELDELOR no se limita a conservar un resultado final. "
                + "Documenta el proceso mediante el cual ese resultado fue obtenido: archivos originales "
                + "de entrada utilizados, estado del dataset, operaciones registradas, revisiones, modificaciones, "
                + "validaciones, exportaciones y material cartográfico generado durante la sesión.");
        w.parrafo("Este informe está redactado para que pueda ser comprendido tanto por personal técnico como por "
                + "operadores, investigadores, policías, abogados, fiscales, magistrados u otras personas que necesiten "
                + "conocer qué ocurrió durante la sesión sin examinar previamente los archivos técnicos.");

        w.subseccion("Principio de lectura");
        w.vineta("El informe explica el proceso y sus resultados.");
        w.vineta("Los CSV/XLSX contienen datos estructurados para revisión y análisis.");
        w.vineta("Los manifiestos y SHA-256 permiten verificar la integridad de los archivos.");
        w.vineta("Las fuentes y exportaciones conservan su relación con el estado del dataset cuando esa información fue registrada.");
        // Adds 3 pt of vertical space, moving to a new page first if that space does not fit, so
        // the next paragraph is visibly detached from the bullet list.
        w.espacio(3f);
        w.parrafo("Una huella criptográfica coincidente permite verificar integridad, pero no acredita por sí sola "
                + "que el contenido aportado por un tercero sea materialmente verdadero. Esa distinción se mantiene "
                + "a lo largo de todo el informe.");
    }

    private void escribirIdentificacion(EscritorPDF w,
                                        DatosPaqueteForense datos,
                                        ReporteForenseEmitido emision) throws IOException {
        SesionModoForense s = datos.getSesion();
        w.seccion("2. Identificación de la sesión");
        w.parrafo("Una sesión forense agrupa las operaciones realizadas dentro de BELDELOR desde su apertura hasta su cierre. "
                + "El UUID permite relacionar entre sí los registros, snapshots, revisiones y archivos generados durante ese trabajo.");
        // Each campo line is a label/value row; null or blank session values print as an empty
        // value column rather than being skipped.
        w.campo("Operador", s.getOperadorNombreApellido());
        w.campo("Jerarquía / cargo", s.getOperadorJerarquiaCargo());
        w.campo("Dependencia / institución", s.getOperadorDependenciaInstitucion());
        w.campo("Correo informado", s.getOperadorCorreo());
        w.campo("Autoridad requirente", s.getAutoridadRequirente());
        w.campo("Unidad interviniente", s.getUnidadInterviniente());
        w.campo("Oficio / requerimiento", s.getOficioRequerimiento());
        w.campo("Causa / expediente", s.getNumeroCausaExpediente());
        w.campo("Modo de operación declarado al inicio", s.getModoOperacion());

        w.subseccion("Identificación técnica de la ejecución");
        w.parrafo("Los datos siguientes identifican el software y el entorno técnico asociados a la sesión y a la "
                + "emisión del informe. No describen condiciones comerciales, planes ni mecanismos de licenciamiento.");
        w.campo("Software", "BELDELOR - Sistema de Mapeo de Celdas");
        w.campo("Versión de BELDELOR registrada en la sesión", s.getVersionBeldelor());
        // Se informa el UUID lógico de la base y solo el nombre del archivo SQLite, no su ruta.
        w.campo("UUID de la Base de Datos Local vinculada a la sesión",
                GestorBasesLocales.uuidDeSesion(s.getUuidSesion()));
        w.campo("Archivo SQLite utilizado para emitir el informe",
                GestorBasesLocales.baseActiva().getFileName().toString());
        w.nota("El UUID identifica la base lógica vinculada a la sesión. No es una huella SHA-256 del archivo SQLite y puede preservarse en sus respaldos.");
        w.campo("Modo Forense durante la sesión", "ACTIVO");
        w.campo("Usuario del sistema registrado al inicio", s.getUsuarioSistema());
        w.campo("Equipo registrado al inicio", s.getEquipo());
        // The operating system, architecture, Java runtime, locale and time zone are read from the
        // JVM generating the report, not from the session; the following nota states that
        // distinction in the output.
        w.campo("Sistema operativo de emisión", descripcionSistemaOperativo());
        w.campo("Arquitectura", propiedadSistema("os.arch"));
        w.campo("Java Runtime", descripcionJava());
        w.campo("Configuración regional", Locale.getDefault().toLanguageTag());
        w.campo("Zona horaria de emisión", ZoneId.systemDefault().getId());
        w.nota("Los datos del sistema operativo, Java, configuración regional y zona horaria corresponden "
                + "al entorno en el que se generó este informe. La versión de BELDELOR, el usuario y el equipo "
                + "indicados como registrados al inicio proceden de la sesión forense.");

        w.subseccion("Preparación controlada del entorno");
        w.parrafo("Al abrir la sesión, BELDELOR registra el estado previo del dataset y realiza la preparación "
                + "controlada prevista para impedir la mezcla involuntaria de información correspondiente a trabajos distintos.");
        // kpis takes label/value pairs; these four fill one row of four cards. The values are
        // plain counts taken from the session and the incident list.
        w.kpis("Registros preexistentes", String.valueOf(s.getCantidadRegistrosPreexistentes()),
                "Registros iniciales", String.valueOf(s.getCantidadRegistrosInicial()),
                "Registros finales", String.valueOf(s.getCantidadRegistrosFinal()),
                "Incidentes", String.valueOf(datos.getIncidentes().size()));
        // Because the label contains "SHA-256", campo routes this row to campoHash, which prints
        // the hash as a full-width monospace block.
        w.campo("SHA-256 lógico preexistente", s.getHashDatasetPreexistente());
        w.campo("Limpieza inicial realizada", siNo(s.isLimpiezaInicialRealizada()));
        w.campo("Fecha de limpieza", s.getFechaHoraLimpiezaInicial());
        w.campo("SHA-256 lógico inicial", s.getHashDatasetInicial());
    }

    private void escribirFuentesYComposicion(EscritorPDF w,
                                             DatosPaqueteForense datos) throws IOException {
        w.seccion("3. Fuentes inventariadas y composición de los datos");
        w.parrafo("En este informe se denomina fuente inventariada a cada archivo original de entrada, "
                + "conjunto de archivos, elemento auxiliar o elemento detectado dentro de una estructura "
                + "proporcionada a BELDELOR. El campo de estado de procesamiento permite distinguir qué "
                + "elementos fueron procesados, cuáles actuaron como auxiliares y cuáles fueron ignorados. "
                + "Esta distinción evita afirmar que todo elemento inventariado aportó registros al dataset.");
        w.parrafo("BELDELOR registra, según corresponda, el nombre del archivo o conjunto, su ruta de origen, tamaño, fecha de modificación, "
                + "SHA-256 o hash lógico de conjunto, mecanismo de procesamiento, adaptador utilizado y relación con el estado del dataset "
                + "antes y después de su incorporación.");

        // contarPor builds a case-insensitive TreeMap. Here it merges states such as "ignorado"
        // and "IGNORADO" into one key, so the getOrDefault("IGNORADO") lookup below finds both
        // spellings.
        java.util.Map<String, Integer> estadosFuentes =
                contarPor(datos.getFuentes(), "estado_procesamiento");
        // Sums every state whose key starts with PROCESADO. For example, PROCESADO=3 and
        // PROCESADO_AUXILIAR=2 give 5 for the "procesadas / auxiliares" card.
        int fuentesProcesadas = contarEstadosFuenteProcesados(estadosFuentes);
        int fuentesIgnoradas = estadosFuentes.getOrDefault("IGNORADO", 0);
        w.kpis("Fuentes inventariadas", String.valueOf(datos.getFuentes().size()),
                "Procesadas / auxiliares", String.valueOf(fuentesProcesadas),
                "Ignoradas", String.valueOf(fuentesIgnoradas),
                "Registros finales", String.valueOf(datos.getDatasetFinal().size()));
        // This value is a fixed statement, not a value read from the package data.
        w.campo("Archivos originales de entrada copiados dentro del paquete", "No");
        w.nota("El paquete forense no copia automáticamente los archivos originales de entrada. Conserva "
                + "su identificación y sus huellas criptográficas para que puedan contrastarse con los "
                + "originales preservados por el operador o la institución.");

        // Counts sources per public description in alphabetical order ignoring case. Rows with no
        // description are counted under "Sin especificar".
        Map<String, Integer> porTipo = contarPor(datos.getFuentes(), "descripcion_publica");
        if (!porTipo.isEmpty()) {
            w.subseccion("Archivos y conjuntos de entrada por tipo");
            for (Map.Entry<String, Integer> e : porTipo.entrySet()) {
                w.vineta(e.getKey() + ": " + e.getValue());
            }
        }
        // Sources are numbered locally from 1 in list order. The note below points to the CSV that
        // keeps the internal identifiers.
        if (!datos.getFuentes().isEmpty()) {
            w.subseccion("Inventario cronológico de fuentes de la sesión");
            int nroFuente = 0;
            for (LinkedHashMap<String, String> fuente : datos.getFuentes()) {
                nroFuente++;
                // For a per-file source the file SHA-256 is used; otherwise the set hash is used.
                // The label on the same line switches with the same test, so the text names which
                // kind of hash is shown.
                String hashFuente = hashFuenteInventariada(fuente);
                String tipoHash = valor(fuente, "hash_sha256").isEmpty() ? "SHA-256 de conjunto" : "SHA-256";
                w.vineta("Fuente N.º " + nroFuente
                        + " | " + valor(fuente, "tipo_fuente")
                        + " | " + valor(fuente, "nombre_fuente")
                        + " | estado=" + valor(fuente, "estado_procesamiento")
                        + " | " + tipoHash + " abreviado=" + abreviarHash(hashFuente));
            }
            w.nota("La numeración anterior es local a esta sesión. Los identificadores internos globales "
                    + "se conservan en 03_FUENTES/listado_fuentes.csv.");
        }

        // Every source of type INVENTARIO_LOTE_IMPORTACION gets its own subsection, so a session
        // with several import batches prints several such blocks in list order.
        for (LinkedHashMap<String, String> fuente : datos.getFuentes()) {
            if ("INVENTARIO_LOTE_IMPORTACION".equals(valor(fuente, "tipo_fuente"))) {
                w.subseccion("Operación de importación - inventario documental completo");
                w.campo("ID operación forense", valor(fuente, "id_operacion"));
                w.campo("ID inventario", valor(fuente, "id_fuente"));
                w.campo("SHA-256 del inventario", valor(fuente, "hash_conjunto_sha256"));
                w.parrafo(valor(fuente, "resultado_procesamiento"));
                w.nota("Detalle individual exhaustivo: 03_FUENTES/inventario_lotes_importacion.csv. "
                        + "Resumen de operaciones: 03_FUENTES/resumen_lotes_importacion.csv. "
                        + "Los archivos omitidos no se cuentan como incorporados; los no procesados "
                        + "por cancelación mantienen su estado propio.");
            }
        }

        // Classifies every final dataset row into an effective mode. An empty dataset yields an
        // empty map, which describirClasificacion reports as SIN DATOS.
        Map<String, Integer> composicion = contarModosEfectivos(datos.getDatasetFinal());
        w.subseccion("Composición efectiva del dataset final");
        // The general classification is the single mode name when only one mode is present, and
        // MIXTO when there are two or more.
        w.campo("Clasificación general", describirClasificacion(composicion));
        for (Map.Entry<String, Integer> e : composicion.entrySet()) {
            w.vineta(e.getKey() + ": " + e.getValue() + " registros");
        }
        w.nota("La composición efectiva se calcula sobre los registros preservados al cierre. "
                + "En archivos históricos puede inferirse GPRS/DATOS por su tipo o destino cuando una "
                + "versión anterior hubiera conservado un modo global.");
        w.parrafo("El inventario y la huella criptográfica permiten contrastar posteriormente los archivos "
                + "o conjuntos preservados por el operador o la institución con los elementos registrados "
                + "por BELDELOR durante la sesión. El estado de procesamiento identifica cuáles aportaron "
                + "datos, cuáles fueron auxiliares y cuáles se ignoraron. La coincidencia del SHA-256 "
                + "permite verificar que el elemento contrastado conserva exactamente el mismo contenido.");
    }

    private void escribirMetodologiaNormalizacion(EscritorPDF w,
                                                  DatosPaqueteForense datos) throws IOException {
        w.seccion("4. Incorporación, normalización y revisión de valores");
        w.parrafo("Las fuentes de telefonía pueden utilizar estructuras, nombres de columnas y representaciones diferentes. "
                + "BELDELOR emplea adaptadores para interpretar esas estructuras y trasladar los campos reconocidos "
                + "a un modelo de trabajo común. Esta automatización facilita el análisis homogéneo, pero no convierte "
                + "al software en certificador del contenido material declarado por la fuente.");

        w.subseccion("Normalización temporal");
        w.parrafo("Las fechas y horas reconocibles se convierten a la representación temporal canónica utilizada internamente por BELDELOR. "
                + "En el dataset entregado se incorpora además una representación ISO 8601 con desplazamiento UTC cuando la fecha puede "
                + "interpretarse sin ambigüedad. El campo Fin se trata de manera diferente cuando el registro corresponde a GPRS/DATOS, "
                + "donde puede representar duración u otro valor no temporal.");

        w.subseccion("Normalización de valores técnicos");
        w.parrafo("BELDELOR puede normalizar representaciones numéricas cuando el contenido conserva inequívocamente el mismo significado "
                + "-por ejemplo separadores, espacios o símbolos accesorios-. Toda modificación aplicada durante una revisión forense queda "
                + "registrada con valor anterior, valor nuevo, motivo, fecha y operación asociada.");

        w.parrafo("Un valor desconocido no debe convertirse silenciosamente en un dato conocido. En particular, un azimut ausente "
                + "no se reemplaza por 0 grados, porque 0 grados representa una orientación real hacia el norte. La ausencia o invalidez "
                + "queda sujeta a revisión del operador.");
        w.parrafo("La apertura horizontal ausente, no numérica o fuera del rango técnico admitido puede requerir un valor predeterminado para "
                + "construir una representación cartográfica. Cuando se utiliza, ese valor pertenece exclusivamente a la representación y no "
                + "sustituye ni modifica el dato de origen conservado dentro del dataset.");

        w.subseccion("Intervención humana");
        w.parrafo("Las validaciones automáticas detectan inconsistencias y pueden proponer correcciones o exclusiones. En Modo Forense, "
                + "las filas propuestas para exclusión permanecen preservadas; el resultado de una exportación puede omitirlas si no reúnen "
                + "los parámetros mínimos requeridos, pero ello no implica su eliminación del dataset final.");
    }

    private void escribirConfiguracionYMapa(EscritorPDF w,
                                            ConfiguracionForenseSesion c) throws IOException {
        w.seccion("5. Configuración y representación cartográfica automatizada");
        w.parrafo("BELDELOR construye las representaciones cartográficas a partir de los parámetros disponibles de cada evento/celda. "
                + "Las coordenadas determinan el punto de referencia; el azimut orienta el sector; el radio define el alcance gráfico; "
                + "y la apertura horizontal determina el ángulo del sector. El polígono es calculado por el software: no es un polígono "
                + "provisto directamente por la empresa de telefonía.");
        // The cartographic disclaimer box is printed even when no configuration snapshot exists,
        // because it precedes the null check.
        w.cajaNota("La representación cartográfica es una visualización técnica orientativa. No constituye una medición física de "
                + "cobertura radioeléctrica ni acredita por sí sola la ubicación exacta de un terminal dentro del área dibujada.");

        // Without a configuration snapshot the section ends after the note, so none of the
        // configuration rows are written.
        if (c == null) {
            w.nota("No se encontró un snapshot de configuración vinculado con la sesión.");
            return;
        }
        // Numeric settings are concatenated with their unit as text, for example 120 becomes "120
        // grados" and an opacity of 60 becomes "60 %".
        w.campo("Apertura técnica por defecto", c.getAperturaPorDefecto() + " grados");
        w.campo("Unidad del radio", c.isRadioEnKilometros() ? "Kilómetros" : "Metros");
        w.campo("Estructura KMZ", c.getEstructuraKMZ());
        w.campo("Nivel temporal", c.construirAgrupacion());
        w.campo("Nivel de detalle del polígono", c.getNivelDetallePoligono());
        w.campo("Modo de color KMZ", c.getModoColorKMZ());
        w.campo("Color fijo", c.getColorFijo());
        w.campo("Opacidad del polígono", c.getOpacidadPoligono() + " %");
        w.campo("Leyenda de abonados", siNo(c.isIncluirLeyendaAbonados()));
        w.campo("Etiqueta: orden", siNo(c.isEtiquetaMostrarOrden()));
        w.campo("Etiqueta: abonado", siNo(c.isEtiquetaMostrarAbonado()));
        w.campo("Etiqueta: celda", siNo(c.isEtiquetaMostrarCelda()));
        w.campo("Etiqueta: fecha y hora", siNo(c.isEtiquetaMostrarFechaHora()));
        w.campo("Información detallada", siNo(c.isIncluirExtendedData()));
        w.campo("Modo declarado en configuración", c.getModoOperacion());
        // Routed to campoHash by its label, so the configuration hash prints in full rather than
        // wrapped in the value column.
        w.campo("SHA-256 de la configuración", c.getHashConfiguracionSha256());
    }

    private void escribirRevisiones(EscritorPDF w,
                                    DatosPaqueteForense datos) throws IOException {
        w.seccion("6. Revisiones, validaciones y modificaciones");
        w.parrafo("Una validación documenta un control efectuado sobre el dataset o sobre una operación de salida. "
                + "Las modificaciones registran cambios concretos de valores. Los reportes preservados en 04_REVISIONES "
                + "permiten examinar el detalle de las observaciones producidas en cada control.");
        // The four cards summarise list sizes. Fuentes and Exportaciones repeat counts shown in
        // other sections so this section reads on its own.
        w.kpis("Validaciones", String.valueOf(datos.getValidaciones().size()),
                "Modificaciones", String.valueOf(datos.getModificaciones().size()),
                "Fuentes", String.valueOf(datos.getFuentes().size()),
                "Exportaciones", String.valueOf(datos.getExportaciones().size()));

        // Validations are numbered from 1 in list order. The report name is included so each
        // bullet can be matched to its file in the revisions folder.
        int nroValidacion = 0;
        for (LinkedHashMap<String, String> val : datos.getValidaciones()) {
            nroValidacion++;
            w.vineta("Validación N.º " + nroValidacion
                    + " | " + valor(val, "fecha_hora")
                    + " | " + valor(val, "tipo_validacion")
                    + " | " + valor(val, "resultado")
                    + " | reporte=" + valor(val, "nombre_reporte"));
        }
        // Modifications are grouped by column name ignoring case. The subsection is omitted when
        // the session has no modifications.
        Map<String, Integer> modificacionesPorColumna = contarPor(datos.getModificaciones(), "columna");
        if (!modificacionesPorColumna.isEmpty()) {
            w.subseccion("Modificaciones por campo");
            for (Map.Entry<String, Integer> e : modificacionesPorColumna.entrySet()) {
                w.vineta(e.getKey() + ": " + e.getValue());
            }
        }
        // Placed after the validation list because it reuses the same validations to judge whether
        // the latest general review covers the final dataset state.
        escribirCoberturaRevisionDatasetFinal(w, datos);
        w.nota("validaciones_forenses.csv y exportaciones_forenses.csv contienen los resúmenes estructurados. "
                + "Los textos extensos se separan en validaciones_detalle.csv y exportaciones_detalle.csv, "
                + "una observación por fila, para facilitar análisis y evitar celdas desproporcionadas.");
    }

    private void escribirOperaciones(EscritorPDF w,
                                     DatosPaqueteForense datos) throws IOException {
        w.seccion("7. Cadena de operaciones");
        w.parrafo("Cada operación relevante queda vinculada criptográficamente con la anterior. El registro conserva un hash de la "
                + "operación y un hash resultante encadenado. Si se altera el contenido de una operación, se elimina un eslabón o se "
                + "modifica el orden sin reconstruir toda la cadena, la verificación deja de coincidir con el valor final registrado.");

        ResultadoVerificacionCadenaForense v = datos.getVerificacionCadena();
        // "Cadena verificada" and the error count come from the package's chain verification
        // result, not from a recomputation in this class.
        w.kpis("Operaciones", String.valueOf(v.getCantidadOperaciones()),
                "Cadena verificada", siNo(v.isValida()),
                "Errores", String.valueOf(v.getErrores().size()),
                "Dataset final", String.valueOf(datos.getDatasetFinal().size()));
        // The calculated and stored final hashes are printed one after the other so a reader can
        // compare them directly. Both are routed to campoHash by their labels.
        w.campo("SHA-256 final calculado", v.getHashFinalCalculado());
        w.campo("SHA-256 final almacenado", v.getHashFinalEsperado());
        if (v.tieneErrores()) {
            w.subseccion("Errores de verificación");
            for (String error : v.getErrores()) {
                w.vineta(error);
            }
        }

        // This subsection heading is written even when there are no operations, in which case it
        // has no bullets under it.
        Map<String, Integer> porTipo = contarPor(datos.getOperaciones(), "tipo_operacion");
        w.subseccion("Operaciones por tipo");
        for (Map.Entry<String, Integer> e : porTipo.entrySet()) {
            w.vineta(e.getKey() + ": " + e.getValue());
        }
        // Only the first operation of type PREPARACION_ENTORNO (matched ignoring case) is
        // described. Its detail text becomes a paragraph and its motivo becomes the criterion row.
        LinkedHashMap<String, String> preparacion = buscarPorValor(
                datos.getOperaciones(), "tipo_operacion", "PREPARACION_ENTORNO");
        if (preparacion != null) {
            w.subseccion("Preparación integral del entorno");
            w.parrafo(valor(preparacion, "detalle"));
            w.campo("Criterio", valor(preparacion, "motivo"));
        }

        if (!datos.getInstanciasEjecucion().isEmpty()) {
            w.subseccion("Continuidad de ejecución de BELDELOR");
            w.parrafo("Una misma sesión forense puede atravesar varios cierres y reinicios de la aplicación. "
                    + "Cada tramo se registra sin confundir el cierre del proceso BELDELOR con el cierre de la sesión forense. "
                    + "Cuando una instancia anterior no posee cierre controlado, la fecha consignada es la fecha de "
                    + "detección en el siguiente arranque y no una hora de cierre inferida.");
            int nroInstancia = 0;
            for (LinkedHashMap<String, String> instancia : datos.getInstanciasEjecucion()) {
                nroInstancia++;
                // An execution instance with no end time is labelled "no confirmado" instead of
                // being left blank.
                String cierre = valor(instancia, "fecha_hora_fin");
                if (cierre.isEmpty()) {
                    cierre = "no confirmado";
                }
                // The detection timestamp is appended only when present, so instances that closed
                // normally print no trailing field.
                String deteccion = valor(instancia, "fecha_hora_deteccion_cierre_no_confirmado");
                w.vineta("Ejecución N.º " + nroInstancia
                        + " | inicio=" + valor(instancia, "fecha_hora_inicio")
                        + " | fin=" + cierre
                        + " | estado=" + valor(instancia, "estado")
                        + (deteccion.isEmpty() ? "" : " | cierre no confirmado detectado=" + deteccion));
            }
        }

        w.subseccion("Secuencia cronológica - SHA-256 abreviado para lectura");
        // Numeración local del informe; los ID internos se conservan en
        // 06_TRAZABILIDAD/cadena_operaciones.csv.
        int nroOperacion = 0;
        // The operations are iterated in the same list order as the annex loop, so "Operación
        // forense N.º k" here and "Operación N.º k" in the annex refer to the same row.
        for (LinkedHashMap<String, String> op : datos.getOperaciones()) {
            nroOperacion++;
            w.vineta("Operación forense N.º " + nroOperacion
                    + " | " + valor(op, "fecha_hora")
                    + " | " + valor(op, "tipo_operacion")
                    + " | SHA-256 abreviado=" + abreviarHash(valor(op, "hash_resultante")));
        }
        w.nota("Los hashes completos de cada operación se encuentran en 06_TRAZABILIDAD/cadena_operaciones.csv "
                + "y se reproducen también en el anexo técnico de este informe.");
    }

    private void escribirExportaciones(EscritorPDF w,
                                       DatosPaqueteForense datos) throws IOException {
        w.seccion("8. Exportaciones y relación con el estado del dataset");
        w.parrafo("Una exportación conserva su propio SHA-256 y el hash del dataset sobre el cual fue generada. "
                + "Esto permite distinguir una salida que representa el estado final de la sesión de una salida "
                + "producida antes de incorporaciones o cambios posteriores.");
        w.campo("Exportaciones registradas", String.valueOf(datos.getExportaciones().size()));
        int nroExportacion = 0;
        for (LinkedHashMap<String, String> ex : datos.getExportaciones()) {
            nroExportacion++;
            // A state stored with the export takes priority. Only when it is absent is the state
            // derived by comparing the export's dataset hash with the session's final hash.
            String estado = valor(ex, "estado_respecto_dataset_final");
            if (estado.isEmpty()) {
                estado = estadoRespectoFinal(valor(ex, "hash_dataset"),
                        datos.getSesion().getHashDatasetFinal());
            }
            // describirEstadoDataset turns the state code into a sentence. Unknown or missing
            // codes fall back to the "insufficient information" wording.
            w.vineta("Exportación N.º " + nroExportacion
                    + " | " + valor(ex, "fecha_hora")
                    + " | " + valor(ex, "tipo_exportacion")
                    + " | " + valor(ex, "resultado")
                    + " | " + valor(ex, "nombre_copia_controlada")
                    + " | " + describirEstadoDataset(estado));
        }
        w.parrafo("Las exportaciones incluidas dentro del paquete se encuentran en 05_EXPORTACIONES. Si una "
                + "exportación omite registros por falta de parámetros cartográficos válidos, esos registros "
                + "permanecen en el dataset final y la omisión se documenta en la validación y en la trazabilidad de la exportación.");
    }

    private void escribirIntegridadResultadoAnalitico(EscritorPDF w,
                                                      DatosPaqueteForense datos) throws IOException {
        w.seccion("9. Integridad del resultado analítico");
        w.parrafo("Este control es independiente de la integridad física del archivo. Un SHA-256 correcto demuestra que "
                + "el archivo no cambió; no demuestra por sí solo que el producto represente el universo correcto. "
                + "BELDELOR contrasta cada exportación analítica con el id de análisis, hash del universo, cantidad de "
                + "registros, configuración y fuentes implicadas.");
        List<LinkedHashMap<String, String>> filas = datos.getIntegridadResultadosAnaliticos();
        // An empty list prints "not applicable" and ends the section before the cards, so no
        // zero-valued KPI row appears.
        if (filas.isEmpty()) {
            w.parrafo("No aplicable: la sesión no contiene exportaciones identificadas como productos analíticos.");
            return;
        }
        // Counts rows whose referential result equals OK ignoring case. The card shows OK only
        // when every row passes; for example, 3 rows with 2 OK give Errores 1 and Estado ERROR.
        int ok = 0;
        for (LinkedHashMap<String, String> r : filas) {
            if ("OK".equalsIgnoreCase(valor(r, "resultado_integridad_referencial"))) {
                ok++;
            }
        }
        w.kpis("Productos analíticos", String.valueOf(filas.size()),
                "Integridad referencial OK", String.valueOf(ok),
                "Errores", String.valueOf(filas.size() - ok),
                "Estado", ok == filas.size() ? "OK" : "ERROR");
        for (LinkedHashMap<String, String> r : filas) {
            // Maps the export ID to its 1-based position in the export list so the label matches
            // the numbering of section 8. An ID not found there (-1) falls back to showing the raw
            // technical ID.
            int nro = ordinalPorId(datos.getExportaciones(), "id_exportacion", valor(r, "id_exportacion"));
            String etiquetaExportacion = nro > 0
                    ? "Exportación N.º " + nro
                    : "Exportación técnica ID " + valor(r, "id_exportacion");
            w.vineta(etiquetaExportacion
                    + " | análisis " + valor(r, "id_analisis")
                    + " | " + valor(r, "origen_universo")
                    + " | " + valor(r, "resultado_integridad_referencial"));
        }
        w.nota("Detalle completo: 06_TRAZABILIDAD/integridad_resultados_analiticos.csv");
    }

    private void escribirArtefactosMapa(EscritorPDF w,
                                        DatosPaqueteForense datos) throws IOException {
        w.seccion("10. Capturas y grabaciones del Módulo Mapa");
        w.parrafo("Las capturas y grabaciones son artefactos visuales generados desde el estado de la interfaz cartográfica. Cada archivo "
                + "conserva su SHA-256. En las versiones actuales, además se registra el hash y la cantidad de registros del dataset "
                + "existente al momento de la captura, y al inicio y final de una grabación.");
        w.kpis("Capturas", String.valueOf(datos.getCapturasMapa().size()),
                "Grabaciones", String.valueOf(datos.getGrabacionesMapa().size()),
                "Exportaciones", String.valueOf(datos.getExportaciones().size()),
                "Incidentes", String.valueOf(datos.getIncidentes().size()));

        // The KPI cards above are printed even when there are no artefacts. The section then ends
        // with a single sentence.
        if (datos.getCapturasMapa().isEmpty() && datos.getGrabacionesMapa().isEmpty()) {
            w.parrafo("No se generaron capturas ni grabaciones durante esta sesión.");
            return;
        }

        // At most 12 captures and 12 recordings are listed here. The annex still lists the hashes
        // of all of them.
        int limite = 12;
        int mostradas = 0;
        int nroCaptura = 0;
        for (LinkedHashMap<String, String> captura : datos.getCapturasMapa()) {
            nroCaptura++;
            // mostradas is compared and then incremented. With 15 captures, bullets 1 to 12 are
            // printed and the loop breaks when the 13th is reached, because mostradas is then 12.
            if (mostradas++ >= limite) {
                break;
            }
            // Same derivation as for exports: use the stored state, otherwise compare the
            // capture's dataset hash with the final session hash.
            String estado = valor(captura, "estado_respecto_dataset_final");
            if (estado.isEmpty()) {
                estado = estadoRespectoFinal(valor(captura, "hash_dataset"), datos.getSesion().getHashDatasetFinal());
            }
            w.vineta("CAPTURA N.º " + nroCaptura
                    + " | " + valor(captura, "fecha_hora")
                    + " | " + valor(captura, "nombre_mapa")
                    + " | " + valor(captura, "modalidad")
                    + " | " + describirEstadoDataset(estado));
        }

        // The counter is reset so recordings get their own limit of 12, independent of how many
        // captures were listed.
        mostradas = 0;
        int nroGrabacion = 0;
        for (LinkedHashMap<String, String> grabacion : datos.getGrabacionesMapa()) {
            nroGrabacion++;
            if (mostradas++ >= limite) {
                break;
            }
            // A missing value is replaced by the code NO_DETERMINABLE_VERSION_ANTERIOR and printed
            // as that code, not passed through describirEstadoDataset.
            String cambio = valor(grabacion, "dataset_cambio_durante_grabacion");
            if (cambio.isEmpty()) {
                cambio = "NO_DETERMINABLE_VERSION_ANTERIOR";
            }
            w.vineta("GRABACIÓN N.º " + nroGrabacion
                    + " | " + valor(grabacion, "fecha_hora_inicio")
                    + " | " + valor(grabacion, "nombre_mapa")
                    + " | " + valor(grabacion, "modalidad")
                    + " | cambio de dataset durante grabación=" + cambio);
        }
        w.nota("Los artefactos visuales están en 09_MAPA. capturas_mapa.csv y grabaciones_mapa.csv conservan "
                + "los metadatos técnicos que permiten relacionarlos con el estado temporal, filtros y dataset "
                + "cuando esa información fue registrada por la versión de BELDELOR utilizada.");
    }

    private void escribirAbonadosEIncidentes(EscritorPDF w,
                                             DatosPaqueteForense datos) throws IOException {
        w.seccion("11. Abonados, relaciones e incidentes");
        if (!datos.tieneSnapshotAbonadosFinal()) {
            w.nota("La sesión no posee snapshot específico de abonados. El dataset y la cadena de operaciones "
                    + "continúan siendo verificables.");
        } else {
            w.parrafo("El snapshot de abonados preserva la identificación utilizada por BELDELOR, alias, "
                    + "relaciones evento-abonado y vínculos de importación. Su hash permite verificar el conjunto completo como una unidad lógica.");
            // The four subscriber counts come from the final subscriber summary and are read only
            // when tieneSnapshotAbonadosFinal is true.
            w.kpis("Abonados", String.valueOf(datos.getResumenAbonadosFinal().getCantidadAbonados()),
                    "Alias numéricos", String.valueOf(datos.getResumenAbonadosFinal().getCantidadAliases()),
                    "Relaciones evento-abonado", String.valueOf(datos.getResumenAbonadosFinal().getCantidadRelaciones()),
                    "Vínculos de importación", String.valueOf(datos.getResumenAbonadosFinal().getCantidadVinculosImportacion()));
            // The stored snapshot hash and the hash recalculated for the package are printed next
            // to each other for comparison. Both use campoHash because their labels contain
            // SHA-256.
            w.campo("SHA-256 del snapshot de abonados",
                    datos.getResumenAbonadosFinal().getHashAbonadosSha256());
            w.campo("SHA-256 recalculado para el paquete",
                    datos.getHashAbonadosSnapshotCalculado());
        }

        w.subseccion("Incidentes de integridad o consistencia");
        w.campo("Incidentes registrados", String.valueOf(datos.getIncidentes().size()));
        if (datos.getIncidentes().isEmpty()) {
            w.parrafo("No se registraron incidentes para la sesión.");
        } else {
            // The warning box appears once before the incident list, not once per incident.
            w.cajaAdvertencia("La sesión contiene incidentes registrados. Cada incidente debe leerse junto con su "
                    + "severidad, descripción, hashes y estado de resolución.");
            int nroIncidente = 0;
            for (LinkedHashMap<String, String> in : datos.getIncidentes()) {
                nroIncidente++;
                w.vineta("Incidente N.º " + nroIncidente
                        + " | " + valor(in, "fecha_hora")
                        + " | " + valor(in, "severidad")
                        + " | " + valor(in, "tipo_incidente"));
                w.parrafo(valor(in, "descripcion"));
                String hashEsperado = valor(in, "hash_esperado");
                String hashObtenido = valor(in, "hash_obtenido");
                // The hash rows appear when either hash is present. An empty one then prints "No
                // disponible" through campoHash instead of being hidden.
                if (!hashEsperado.isEmpty() || !hashObtenido.isEmpty()) {
                    w.campo("SHA-256 esperado", hashEsperado);
                    w.campo("SHA-256 obtenido", hashObtenido);
                }
                String resuelto = valor(in, "resuelto");
                // Only the exact text "1" counts as resolved. An empty value, "0", "true" or
                // anything else prints as pending.
                w.campo("Estado del incidente",
                        "1".equals(resuelto) ? "RESUELTO" : "PENDIENTE / NO RESUELTO");
                String detalleResolucion = valor(in, "detalle_resolucion");
                if (!detalleResolucion.isEmpty()) {
                    w.campo("Detalle", detalleResolucion);
                }
            }
        }
    }

    private void escribirIntegridadCierre(EscritorPDF w,
                                          DatosPaqueteForense datos) throws IOException {
        SesionModoForense s = datos.getSesion();
        w.seccion("12. Integridad del cierre");
        w.parrafo("Al cerrar la sesión, BELDELOR preserva un snapshot del dataset y calcula una huella lógica SHA-256 sobre sus "
                + "campos canónicos. Durante la generación del paquete el hash se recalcula y debe coincidir con el valor registrado al cierre.");
        // Compares the recalculated snapshot hash with the hash recorded at closing, ignoring
        // case. A null recorded hash makes the comparison false.
        boolean datasetCoincide = datos.getHashDatasetSnapshot()
                .equalsIgnoreCase(s.getHashDatasetFinal());
        w.kpis("Filas snapshot final", String.valueOf(datos.getDatasetFinal().size()),
                "Dataset coincide", siNo(datasetCoincide),
                "Cadena válida", siNo(datos.getVerificacionCadena().isValida()),
                "Incidentes", String.valueOf(datos.getIncidentes().size()));
        w.campo("SHA-256 recalculado sobre el snapshot",
                datos.getHashDatasetSnapshot());
        w.campo("SHA-256 registrado al cierre", s.getHashDatasetFinal());
        w.campo("Coincidencia del dataset", siNo(datasetCoincide));
        // This row carries the final chain hash recorded in the session. The chain comparison
        // itself appears in section 7.
        w.campo("SHA-256 final de la cadena", s.getHashOperaciones());

        w.subseccion("Qué significa SHA-256 en este paquete");
        w.vineta("Hash de archivo: identifica el contenido exacto del archivo sobre el que fue calculado.");
        w.vineta("Hash lógico del dataset: identifica el contenido canónico del conjunto de registros.");
        w.vineta("Hash de cadena: identifica la secuencia encadenada de operaciones.");
        w.vineta("Hash del ZIP: identifica la emisión completa del paquete ya construido.");
        w.parrafo("El SHA-256 del ZIP se calcula una vez terminado el contenedor y se entrega en un archivo .sha256 externo. "
                + "No puede incorporarse dentro del propio ZIP sin cambiar el ZIP y, por lo tanto, cambiar nuevamente su hash.");
        w.parrafo("El SHA-256 de este propio PDF tampoco puede imprimirse dentro del PDF como valor definitivo sin producir el "
                + "mismo problema de autorreferencia. Su hash completo se encuentra en el manifiesto y en HASHES_SHA256.txt.");
    }

    private void escribirContenidoPaquete(EscritorPDF w,
                                          DatosPaqueteForense datos) throws IOException {
        w.seccion("13. Contenido del paquete y función de cada componente");
        w.parrafo("La estructura se organiza para que el lector pueda comenzar por este informe y, cuando necesite comprobar una "
                + "afirmación, dirigirse al respaldo técnico correspondiente.");
        w.vineta("00_GUIA_DE_LECTURA.txt: orientación breve para personas no técnicas.");
        w.vineta("01_INFORME: este informe principal.");
        w.vineta("02_MANIFIESTO: inventario, tamaño y SHA-256 de los archivos internos.");
        w.vineta("03_FUENTES: inventario de fuentes y elementos de entrada registrados, con estado de procesamiento, datos identificatorios y huellas criptográficas. Los originales permanecen preservados externamente.");
        w.vineta("04_REVISIONES: reportes controlados de revisión y validación.");
        w.vineta("05_EXPORTACIONES: copias controladas de archivos generados por BELDELOR.");
        w.vineta("06_TRAZABILIDAD: operaciones, ejecuciones/reinicios de BELDELOR, cadena, modificaciones, validaciones, exportaciones, mapa e incidentes; CSV canónico y XLSX de consulta.");
        w.vineta("07_DATASET: snapshot final y relaciones de abonados; CSV canónico y XLSX de consulta.");
        w.vineta("08_EMISION: identificación técnica de la emisión.");
        w.vineta("09_MAPA: capturas y grabaciones de la sesión.");
        w.vineta("HASHES_SHA256.txt: índice de hashes de archivos del paquete; no incluye su propio hash.");

        w.subseccion("CSV y XLSX");
        w.parrafo("Los CSV se mantienen como formato estructurado canónico por ser texto plano, interoperable y sencillo de verificar. "
                + "Los XLSX son copias complementarias destinadas a lectura humana, filtros y consulta. Cuando un campo excede el "
                + "límite técnico de una celda de Excel, la copia XLSX se trunca y remite al CSV, que conserva el detalle completo.");

        w.subseccion("Metadatos del contenedor ZIP");
        w.parrafo("BELDELOR genera el ZIP de forma determinística: ordena las entradas y normaliza sus marcas temporales internas "
                + "para evitar que el hash del paquete dependa de metadatos incidentales del sistema de archivos. Las fechas "
                + "probatorias relevantes son las registradas expresamente en la sesión, operaciones, manifiestos y archivos de trazabilidad.");
    }

    private void escribirAlcanceYConclusion(EscritorPDF w) throws IOException {
        w.seccion("14. Alcance, limitaciones y conclusión técnica");
        w.parrafo("BELDELOR automatiza la incorporación estructurada, normalización de representaciones, validaciones, trazabilidad, "
                + "generación cartográfica y exportación. La automatización reduce tareas manuales y mantiene un registro reproducible "
                + "de las operaciones, pero no sustituye el criterio del operador ni la valoración pericial, investigativa o judicial.");
        w.parrafo("La existencia de hashes coincidentes permite detectar alteraciones posteriores del archivo o conjunto de datos "
                + "respecto del contenido sobre el cual se calculó la huella. No certifica por sí sola la autenticidad originaria de "
                + "la información, su exactitud material, la identidad de quien la produjo ni el cumplimiento de una cadena de custodia "
                + "externa a BELDELOR.");
        w.parrafo("En consecuencia, el paquete debe interpretarse como documentación técnica de integridad y trazabilidad de lo "
                + "realizado dentro de BELDELOR. Las fuentes, los datos normalizados, las representaciones cartográficas y las conclusiones "
                + "que puedan derivarse de ellos permanecen sujetos a revisión y contraste conforme al contexto del caso y a las reglas "
                + "institucionales o procesales aplicables.");
        w.cajaFuerte("Conclusión: el informe describe el proceso; los archivos del paquete permiten comprobarlo; la interpretación "
                + "final corresponde a las personas y autoridades competentes.");
    }

    private void escribirAnexoHashes(EscritorPDF w,
                                     DatosPaqueteForense datos) throws IOException {
        // The annex always starts on a fresh page. nuevaPagina is called before seccion, so this
        // page's header still shows the previous section's context.
        w.nuevaPagina();
        w.seccion("ANEXO A - SHA-256 completos de elementos relevantes");
        w.parrafo("Este anexo reproduce hashes completos para evitar que la presentación resumida del cuerpo principal impida una "
                + "comprobación técnica. El hash del propio PDF y el hash del ZIP se encuentran fuera de esta autorreferencia: "
                + "el primero en el manifiesto/HASHES_SHA256.txt y el segundo en el archivo .sha256 externo.");

        w.subseccion("Dataset y cadena");
        // hashCompleto prints the label and the hash together in monospace. A missing hash prints
        // "No disponible".
        w.hashCompleto("Dataset final", datos.getSesion().getHashDatasetFinal());
        w.hashCompleto("Cadena de operaciones", datos.getSesion().getHashOperaciones());
        // The configuration hash is listed only when a configuration snapshot exists, in line with
        // section 5.
        if (datos.getConfiguracion() != null) {
            w.hashCompleto("Configuración de sesión", datos.getConfiguracion().getHashConfiguracionSha256());
        }
        if (datos.tieneSnapshotAbonadosFinal()) {
            w.hashCompleto("Snapshot de abonados",
                    datos.getResumenAbonadosFinal().getHashAbonadosSha256());
        }

        w.subseccion("Operaciones");
        // La numeración visible es local a la sesión; el ID interno global se muestra entre paréntesis.
        int nroOperacionAnexo = 0;
        // The visible number restarts at 1 and follows list order; the global internal ID is kept
        // in parentheses so the row can be found in the CSV.
        for (LinkedHashMap<String, String> op : datos.getOperaciones()) {
            nroOperacionAnexo++;
            w.hashCompleto("Operación N.º " + nroOperacionAnexo
                            + " (ID interno global " + valor(op, "id_operacion")
                            + ") - " + valor(op, "tipo_operacion"),
                    valor(op, "hash_resultante"));
        }

        // Validation reports, exports, captures and recordings each get a subsection only when
        // their list is non-empty, so absent artefact kinds leave no empty headings.
        if (!datos.getValidaciones().isEmpty()) {
            w.subseccion("Reportes de validación");
            for (LinkedHashMap<String, String> val : datos.getValidaciones()) {
                w.hashCompleto(valor(val, "nombre_reporte"),
                        valor(val, "hash_reporte_sha256"));
            }
        }
        if (!datos.getExportaciones().isEmpty()) {
            w.subseccion("Exportaciones");
            for (LinkedHashMap<String, String> ex : datos.getExportaciones()) {
                w.hashCompleto(valor(ex, "nombre_copia_controlada"),
                        valor(ex, "hash_copia_controlada_sha256"));
            }
        }
        if (!datos.getCapturasMapa().isEmpty()) {
            w.subseccion("Capturas del mapa");
            for (LinkedHashMap<String, String> captura : datos.getCapturasMapa()) {
                // The relative path inside the package is preferred as the label. The bare file
                // name is used only when no path was recorded.
                w.hashCompleto(valor(captura, "ruta_relativa_paquete").isEmpty()
                                ? valor(captura, "archivo")
                                : valor(captura, "ruta_relativa_paquete"),
                        valor(captura, "sha256"));
            }
        }
        if (!datos.getGrabacionesMapa().isEmpty()) {
            w.subseccion("Grabaciones del mapa");
            for (LinkedHashMap<String, String> grabacion : datos.getGrabacionesMapa()) {
                w.hashCompleto(valor(grabacion, "ruta_relativa_paquete").isEmpty()
                                ? valor(grabacion, "archivo")
                                : valor(grabacion, "ruta_relativa_paquete"),
                        valor(grabacion, "sha256"));
            }
        }
    }

    // =====================================================================
    // Auxiliares de contenido
    // =====================================================================

    private void escribirCoberturaRevisionDatasetFinal(EscritorPDF w,
                                                       DatosPaqueteForense datos)
            throws IOException {
        // Finds the most recent validation of type REVISION_DATOS. Its end time is used when
        // present, otherwise its start time.
        LinkedHashMap<String, String> ultimaRevision = null;
        String fechaUltimaRevision = "";
        for (LinkedHashMap<String, String> val : datos.getValidaciones()) {
            if (!"REVISION_DATOS".equalsIgnoreCase(valor(val, "tipo_validacion"))) {
                continue;
            }
            String fecha = valor(val, "fecha_hora_fin");
            if (fecha.isEmpty()) {
                fecha = valor(val, "fecha_hora");
            }
            // Dates are compared as strings, which orders them chronologically when the stored
            // timestamps share a fixed-width year-first format. On equal timestamps the earlier
            // row in the list is kept, because the test is strictly greater.
            if (ultimaRevision == null || fecha.compareTo(fechaUltimaRevision) > 0) {
                ultimaRevision = val;
                fechaUltimaRevision = fecha;
            }
        }
        // Session and final hash are null-guarded here, so an empty final hash can never be
        // reported as a match below.
        String hashFinal = datos.getSesion() == null
                ? "" : safe(datos.getSesion().getHashDatasetFinal());
        w.subseccion("Cobertura de revisión del dataset final");
        // Without any general review the section reports NO REGISTRADA and stops before the hash
        // comparison.
        if (ultimaRevision == null) {
            w.campo("Revisión general del dataset final", "NO REGISTRADA");
            w.nota("El cierre criptográfico verifica la integridad del snapshot final, pero no equivale a una revisión material o estructural de sus registros.");
            return;
        }
        String hashRevision = valor(ultimaRevision, "hash_dataset_despues");
        // Coverage holds only when the dataset hash recorded after the latest review equals the
        // final hash, ignoring case. For example, a review at hash A followed by an import that
        // changed the dataset to B gives "no coincide".
        boolean coincide = !hashFinal.isEmpty() && hashFinal.equalsIgnoreCase(hashRevision);
        w.campo("Revisión general del dataset final",
                coincide ? "COINCIDE CON EL ESTADO FINAL" : "NO COINCIDE CON EL ESTADO FINAL");
        w.campo("Fecha de la última revisión general", fechaUltimaRevision);
        w.campo("SHA-256 lógico revisado", hashRevision);
        w.campo("SHA-256 lógico final", hashFinal);
        if (!coincide) {
            // When coverage is missing, looks for the latest source import strictly after the
            // review date, as a likely explanation for the later dataset state.
            LinkedHashMap<String, String> importacionPosterior = buscarUltimaOperacionPosterior(
                    datos.getOperaciones(), "IMPORTACION_FUENTE", fechaUltimaRevision);
            if (importacionPosterior != null) {
                w.campo("Importación posterior a la revisión",
                        valor(importacionPosterior, "fecha_hora") + " | "
                                + valor(importacionPosterior, "detalle"));
            }
            w.cajaAdvertencia("La última revisión general fue realizada sobre un estado anterior del dataset. "
                    + "El cierre criptográfico sí verifica el snapshot final; esta advertencia se refiere "
                    + "exclusivamente a la cobertura de revisión material/estructural y no implica una "
                    + "falla de integridad del paquete.");
        } else {
            w.nota("La última revisión general registrada corresponde al mismo hash lógico que el snapshot final.");
        }
    }

    /**
     * Returns the latest operation of the given type. Only operations strictly after
     * fechaReferencia are considered, and an empty reference considers every operation of that
     * type; the result is null when none qualifies.
     */
    private LinkedHashMap<String, String> buscarUltimaOperacionPosterior(
            List<LinkedHashMap<String, String>> operaciones, String tipo, String fechaReferencia) {
        LinkedHashMap<String, String> ultima = null;
        String fechaUltima = "";
        if (operaciones == null) {
            return null;
        }
        for (LinkedHashMap<String, String> op : operaciones) {
            if (!tipo.equalsIgnoreCase(valor(op, "tipo_operacion"))) {
                continue;
            }
            String fecha = valor(op, "fecha_hora");
            // Operations at exactly the reference timestamp are skipped, so an import recorded in
            // the same second as the review is not reported as later.
            if (!fechaReferencia.isEmpty() && fecha.compareTo(fechaReferencia) <= 0) {
                continue;
            }
            if (ultima == null || fecha.compareTo(fechaUltima) > 0) {
                ultima = op;
                fechaUltima = fecha;
            }
        }
        return ultima;
    }

    /**
     * Sums the counts of states that start with PROCESADO after trimming and upper-casing. For
     * example, {PROCESADO=4, PROCESADO_AUXILIAR=1, IGNORADO=2} gives 5. Null keys or counts
     * contribute nothing.
     */
    private int contarEstadosFuenteProcesados(java.util.Map<String, Integer> estados) {
        if (estados == null || estados.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (Map.Entry<String, Integer> e : estados.entrySet()) {
            String estado = e.getKey() == null
                    ? "" : e.getKey().trim().toUpperCase(Locale.ROOT);
            if (estado.startsWith("PROCESADO")) {
                total += e.getValue() == null ? 0 : e.getValue();
            }
        }
        return total;
    }

    /**
     * Prefers the per-file SHA-256 and falls back to the set hash. When both are empty it returns
     * an empty string, which abreviarHash leaves empty.
     */
    private String hashFuenteInventariada(LinkedHashMap<String, String> fuente) {
        String archivo = valor(fuente, "hash_sha256");
        return archivo.isEmpty() ? valor(fuente, "hash_conjunto_sha256") : archivo;
    }

    /**
     * Returns the first row whose field equals the expected value ignoring case, or null. Callers
     * use only that first match even if later rows also qualify.
     */
    private LinkedHashMap<String, String> buscarPorValor(
            List<LinkedHashMap<String, String>> filas, String campo, String esperado) {
        if (filas == null) {
            return null;
        }
        for (LinkedHashMap<String, String> fila : filas) {
            if (esperado.equalsIgnoreCase(valor(fila, campo))) {
                return fila;
            }
        }
        return null;
    }

    /**
     * Returns the 1-based position of the first row whose field equals the trimmed id, or -1. The
     * comparison is case-sensitive, unlike buscarPorValor.
     */
    private int ordinalPorId(List<LinkedHashMap<String, String>> filas,
                             String campoId, String id) {
        if (filas == null || id == null) {
            return -1;
        }
        int ordinal = 0;
        for (LinkedHashMap<String, String> fila : filas) {
            ordinal++;
            if (id.trim().equals(valor(fila, campoId))) {
                return ordinal;
            }
        }
        return -1;
    }

    /**
     * Counts rows per field value in a TreeMap using CASE_INSENSITIVE_ORDER. Output is
     * alphabetical, values differing only in case share one counter, and that key keeps the
     * spelling first inserted.
     */
    private Map<String, Integer> contarPor(List<LinkedHashMap<String, String>> filas,
                                           String campo) {
        Map<String, Integer> mapa = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        if (filas == null) {
            return mapa;
        }
        for (LinkedHashMap<String, String> fila : filas) {
            String clave = valor(fila, campo);
            if (clave.isEmpty()) {
                // Blank or missing values are grouped under "Sin especificar" instead of an empty
                // key, so the bullet list never shows a bare ": n".
                clave = "Sin especificar";
            }
            mapa.put(clave, mapa.getOrDefault(clave, 0) + 1);
        }
        return mapa;
    }

    /**
     * Derives one effective mode per dataset row from its modo_operacion and destino, both
     * upper-cased, and counts rows per mode in a case-insensitive sorted map.
     */
    private Map<String, Integer> contarModosEfectivos(List<LinkedHashMap<String, String>> dataset) {
        Map<String, Integer> mapa = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        if (dataset == null) {
            return mapa;
        }
        for (LinkedHashMap<String, String> fila : dataset) {
            String modo = valor(fila, "modo_operacion").toUpperCase(Locale.ROOT);
            String destino = valor(fila, "destino").toUpperCase(Locale.ROOT);
            String efectivo;
            // The data test runs first, so a row with modo LLAMADAS but a destino containing DATOS
            // counts as "GPRS / DATOS". For example, destino "INTERNET GPRS" with an empty mode is
            // classified as data.
            if ("GPRS".equals(modo) || "DATOS".equals(modo)
                    || "GPRS".equals(destino) || "DATOS".equals(destino)
                    || destino.contains("GPRS") || destino.contains("DATOS")) {
                efectivo = "GPRS / DATOS";
            } else if ("LLAMADAS".equals(modo) || "LLAMADA".equals(modo)
                    || "SMS".equals(modo) || modo.isEmpty()) {
                // An empty mode with no data destination counts as calls/SMS, as do LLAMADAS,
                // LLAMADA and SMS.
                efectivo = "LLAMADAS / SMS";
            } else {
                // Any other mode keeps its own upper-cased name as a separate key. For example,
                // "voz" becomes its own "VOZ" group and makes the classification MIXTO.
                efectivo = modo;
            }
            mapa.put(efectivo, mapa.getOrDefault(efectivo, 0) + 1);
        }
        return mapa;
    }

    /**
     * Returns the only key when exactly one mode is present, MIXTO for two or more, and SIN DATOS
     * for a null or empty map.
     */
    private String describirClasificacion(Map<String, Integer> composicion) {
        if (composicion == null || composicion.isEmpty()) {
            return "SIN DATOS";
        }
        return composicion.size() == 1 ? composicion.keySet().iterator().next() : "MIXTO";
    }

    /**
     * Returns NO_REGISTRADO_EN_VERSION_DE_ORIGEN for a blank hash. Otherwise it compares the
     * trimmed hash with the trimmed final hash ignoring case; a null final hash never matches a
     * non-empty hash.
     */
    private String estadoRespectoFinal(String hash, String hashFinal) {
        String h = hash == null ? "" : hash.trim();
        String hf = hashFinal == null ? "" : hashFinal.trim();
        if (h.isEmpty()) {
            return "NO_REGISTRADO_EN_VERSION_DE_ORIGEN";
        }
        return h.equalsIgnoreCase(hf)
                ? "COINCIDE_CON_DATASET_FINAL"
                : "GENERADO_SOBRE_ESTADO_ANTERIOR";
    }

    /**
     * The state code is trimmed and upper-cased with Locale.ROOT before the switch, so lower-case
     * codes still map to their sentences.
     */
    private String describirEstadoDataset(String estado) {
        String e = estado == null ? "" : estado.trim().toUpperCase(Locale.ROOT);
        switch (e) {
            case "COINCIDE_CON_DATASET_FINAL":
                return "representa el mismo dataset existente al cierre";
            case "COINCIDE_CON_UNIVERSO_ANALIZADO":
                return "conserva integridad referencial analítica vigente respecto del universo que originó el producto";
            case "ANALISIS_OBSOLETO":
                return "corresponde a un análisis preservado históricamente cuyo universo ya no es el vigente";
            case "UNIVERSO_NO_VERIFICABLE":
                return "no pudo verificarse de forma suficiente la correspondencia con el universo analítico de origen";
            case "GENERADO_SOBRE_ESTADO_ANTERIOR":
                return "fue generado sobre un estado anterior del dataset";
            case "NO_REGISTRADO_EN_VERSION_DE_ORIGEN":
            case "NO_DETERMINABLE_VERSION_ANTERIOR":
            // Both "not recorded" codes and any unknown or empty code share this wording.
            default:
                return "la versión que lo originó no registró información suficiente para establecer la correspondencia con el estado final";
        }
    }

    /**
     * Central accessor for row columns. Null rows, null keys and missing or null values all become
     * "", and present values are trimmed, so callers can use isEmpty checks without null tests.
     */
    private String valor(LinkedHashMap<String, String> fila, String clave) {
        if (fila == null || clave == null) {
            return "";
        }
        String v = fila.get(clave);
        return v == null ? "" : v.trim();
    }

    /**
     * Strings of up to 20 characters are returned whole. Longer ones keep the first 12 and last 8
     * characters around "...", so a 64-character SHA-256 becomes 23 characters.
     */
    private String abreviarHash(String hash) {
        if (hash == null) {
            return "";
        }
        String h = hash.trim();
        return h.length() <= 20 ? h : h.substring(0, 12) + "..." + h.substring(h.length() - 8);
    }

    /**
     * Joins name and version with one space, leaving out whichever is empty, so no stray spaces
     * appear when a property is missing.
     */
    private String descripcionSistemaOperativo() {
        String nombre = propiedadSistema("os.name");
        String version = propiedadSistema("os.version");
        if (nombre.isEmpty()) {
            return version;
        }
        if (version.isEmpty()) {
            return nombre;
        }
        return nombre + " " + version;
    }

    /**
     * Same joining rule as the operating-system description, applied to the Java vendor and
     * version properties.
     */
    private String descripcionJava() {
        String vendor = propiedadSistema("java.vendor");
        String version = propiedadSistema("java.version");
        if (vendor.isEmpty()) {
            return version;
        }
        if (version.isEmpty()) {
            return vendor;
        }
        return vendor + " " + version;
    }

    /**
     * Missing system properties become "" rather than null, which the joining helpers above rely
     * on.
     */
    private String propiedadSistema(String nombre) {
        String valor = System.getProperty(nombre);
        return valor == null ? "" : valor.trim();
    }

    private String siNo(boolean valor) {
        return valor ? "Sí" : "No";
    }

    /**
     * Tries the two classpath resources first and then three paths relative to the working
     * directory. The first readable source wins, and an empty array means no logo.
     */
    private byte[] cargarLogo() {
        List<String> recursos = new ArrayList<String>();
        recursos.add("/Im" + "á" + "genes/LOGO.png");
        recursos.add("/Imagenes/LOGO.png");
        for (String recurso : recursos) {
            // A null stream means the resource is absent. Any read failure is swallowed so the
            // search moves to the next candidate rather than aborting the report.
            try (InputStream in = GeneradorInformeForensePDF.class.getResourceAsStream(recurso)) {
                if (in == null) {
                    continue;
                }
                return leerTodo(in);
            } catch (Exception ignorado) {
                // Continúa con el siguiente origen.
            }
        }
        // Path.of resolves these against the current working directory. isRegularFile skips
        // directories and missing files before reading.
        String[] rutas = {"Im" + "á" + "genes/LOGO.png", "Imagenes/LOGO.png", "Im#U00e1genes/LOGO.png"};
        for (String ruta : rutas) {
            try {
                Path p = Path.of(ruta);
                if (!Files.isRegularFile(p)) {
                    continue;
                }
                return Files.readAllBytes(p);
            } catch (Exception ignorado) {
                // Continúa con el siguiente origen.
            }
        }
        return new byte[0];
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1. Zero-length reads are skipped rather
     * than treated as the end of the stream.
     */
    private byte[] leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int leidos;
        while ((leidos = in.read(buffer)) >= 0) {
            if (leidos > 0) {
                out.write(buffer, 0, leidos);
            }
        }
        return out.toByteArray();
    }

    /**
     * Prepara el logo para la portada: lo dibuja recortado dentro de un círculo
     * sobre un lienzo cuadrado transparente y le agrega un anillo negro.
     * Si la imagen no puede procesarse, devuelve los bytes originales.
     */
    private static byte[] prepararLogoPortada(byte[] logo) {
        // Null or empty input is returned unchanged; the cover then checks the length and skips
        // the image.
        if (logo == null || logo.length == 0) {
            return logo;
        }
        try {
            // ImageIO.read returns null for formats it has no reader for. In that case the
            // original bytes are passed on so PDFBox can still try to embed them.
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(logo));
            if (src == null) {
                return logo;
            }
            // The canvas is a square sized from the longer side plus a margin for the ring. For a
            // 400x300 image: ladoBase 400, margen max(8, 25) = 25, lado 450.
            int ladoBase = Math.max(src.getWidth(), src.getHeight());
            int margen = Math.max(8, ladoBase / 16); // Aire suficiente para el anillo.
            int lado = ladoBase + margen * 2;

            BufferedImage out = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            // The image is clipped to a circle and stretched to fill the inner square. In the
            // example, the 400x300 source is scaled to 400x400 inside the 450-pixel canvas.
            Ellipse2D.Float clip = new Ellipse2D.Float(margen, margen,
                    lado - margen * 2f, lado - margen * 2f);
            g.setClip(clip);
            g.drawImage(src, margen, margen, lado - margen * 2, lado - margen * 2, null);
            g.setClip(null);
            g.setColor(Color.BLACK);
            // Ring thickness grows with the canvas but never goes below 3.5 pixels; in the
            // example, 450 / 52 gives about 8.65. The ring is inset by 1.5 pixels from the clip
            // circle.
            g.setStroke(new BasicStroke(Math.max(3.5f, lado / 52f)));
            g.draw(new Ellipse2D.Float(margen + 1.5f, margen + 1.5f,
                    lado - margen * 2f - 3f, lado - margen * 2f - 3f));
            g.dispose();

            // The result is re-encoded as PNG so the transparent corners outside the circle keep
            // their alpha. Any failure returns the unmodified input.
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            ImageIO.write(out, "png", outBytes);
            return outBytes.toByteArray();
        } catch (Exception ex) {
            return logo;
        }
    }

    /**
     * Appends a footer to every page except the first (the cover). Numbering counts the cover as
     * page 1, so the index page is "Página 2 de N", matching the page numbers recorded in the
     * index.
     */
    private void escribirPiesFinales(PDDocument doc, String uuid) throws IOException {
        int total = doc.getNumberOfPages();
        int numero = 1;
        for (PDPage page : doc.getPages()) {
            if (numero == 1) {
                numero++;
                continue;
            }
            // Append mode keeps the page's existing content. The last true resets the graphics
            // context, so state left by the page content does not affect the footer drawing.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                float y = 24f;
                float left = EscritorPDF.ML;
                float right = PDRectangle.A4.getWidth() - EscritorPDF.MR;
                cs.setStrokingColor(new Color(200, 210, 219));
                cs.setLineWidth(0.45f);
                cs.moveTo(left, y + 9);
                cs.lineTo(right, y + 9);
                cs.stroke();

                // The left label carries the first 18 characters of the report UUID, truncated
                // without an ellipsis.
                String izq = "BELDELOR - Informe Forense | " + abreviarEstatico(uuid, 18);
                String der = "Página " + numero + " de " + total;
                textoColorEstatico(cs, izq, PDType1Font.HELVETICA, 6.7f, left, y, TEXTO_SUAVE);
                // Right alignment: string width in font units is divided by 1000 and multiplied by
                // the 6.7 pt size, and the text starts that far left of the right margin.
                float aw = PDType1Font.HELVETICA.getStringWidth(normalizarPdfEstatico(der)) / 1000f * 6.7f;
                textoColorEstatico(cs, der, PDType1Font.HELVETICA, 6.7f, right - aw, y, TEXTO_SUAVE);
            }
            numero++;
        }
    }

    /**
     * Outer counterpart of EscritorPDF.textoColor, used for footers written after the writer is
     * closed. It normalises the text the same way before showText.
     */
    private static void textoColorEstatico(PDPageContentStream out, String t, PDFont f,
                                           float s, float x, float y, Color color) throws IOException {
        out.beginText();
        out.setNonStrokingColor(color);
        out.setFont(f, s);
        out.newLineAtOffset(x, y);
        out.showText(normalizarPdfEstatico(t));
        out.endText();
    }

    /**
     * Applies the same character substitutions as EscritorPDF.normalizarPdf, written as escape
     * codes, so footers and body text render the same characters.
     */
    private static String normalizarPdfEstatico(String texto) {
        if (texto == null) {
            return "";
        }
        String t = texto.replace("≥", ">=").replace("≤", "<=")
                .replace("↔", "<->").replace("×", "x")
                .replace('\u2013', '-').replace('\u2014', '-')
                .replace('\u201c', '"').replace('\u201d', '"')
                .replace('\u2018', '\'').replace('\u2019', '\'')
                .replace('\u2192', '>').replace('\u00b0', 'o')
                .replace('\u2026', '.').replace('\u2022', '-')
                .replace('\t', ' ');
        // Round-tripping through ISO-8859-1 replaces any character outside Latin-1 with '?', so
        // showText only ever receives single-byte characters for the standard Type 1 fonts.
        byte[] latin = t.getBytes(StandardCharsets.ISO_8859_1);
        return new String(latin, StandardCharsets.ISO_8859_1);
    }

    /**
     * Plain prefix cut to n characters, with null treated as empty. For example, a 36-character
     * UUID with n = 18 keeps its first 18 characters.
     */
    private static String abreviarEstatico(String s, int n) {
        String t = s == null ? "" : s;
        return t.length() <= n ? t : t.substring(0, n);
    }

    /**
     * Null becomes "" and other values are trimmed; used for the cover period so null session
     * dates do not print "null".
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    // =====================================================================
    // Motor PDF con índice de dos pasadas
    // =====================================================================

    private static final class EscritorPDF {

        /**
         * Points per centimetre (72 / 2.54). Every margin below is expressed in centimetres
         * through it; for example, 3 cm is about 85.04 pt.
         */
        private static final float CM = 28.346457f;
        /**
         * With 3 cm side margins on the 595.28 pt A4 width, the usable width anchoUtil is about
         * 425.2 pt.
         */
        private static final float ML = 3.0f * CM;
        private static final float MR = 3.0f * CM;
        /**
         * The bottom limit. asegurar breaks the page when content would go below MB + 17, about
         * 87.9 pt from the bottom edge, which leaves room for the footer at y = 24.
         */
        private static final float MB = 2.5f * CM;
        // Márgenes laterales de 3 cm; el contenido empieza 2.5 cm por debajo del borde superior.
        private static final float TOP_CONTENIDO = PDRectangle.A4.getHeight() - 2.5f * CM;

        /**
         * The writer only adds pages to this document and never saves it. Saving and the footers
         * stay with the outer class.
         */
        private final PDDocument doc;
        private final String uuidReporte;
        private final float anchoUtil = PDRectangle.A4.getWidth() - ML - MR;
        /**
         * Filled by seccion in call order, one entry per section title with the page it landed on.
         * completarIndice reads it once at the end.
         */
        private final List<EntradaIndice> indice = new ArrayList<EntradaIndice>();
        /**
         * page and cs describe the page currently being written. Both are null after
         * reservarPaginaIndice, and the next write then opens a fresh page.
         */
        private PDPage page;
        private PDPageContentStream cs;
        private PDPage paginaIndice;
        /**
         * Baseline cursor in PDF coordinates, measured from the bottom edge. It starts at
         * TOP_CONTENIDO on each new page and moves down as content is written.
         */
        private float y;
        /**
         * 1-based page counter that counts the cover and the reserved index page. It is the value
         * stored in index entries and matches the footer numbering.
         */
        private int numeroPagina;
        /**
         * Text shown at the top right of each page header. seccion replaces it, and
         * dibujarEncabezado reads it when a page is opened.
         */
        private String contexto = "INFORME FORENSE";

        /**
         * Opens the cover page immediately without a header. A null UUID is stored as "".
         */
        EscritorPDF(PDDocument doc, String uuid) throws IOException {
            this.doc = doc;
            this.uuidReporte = uuid == null ? "" : uuid;
            nuevaPagina(false); // Portada
        }

        /**
         * Draws the whole cover directly onto the open stream at fixed coordinates, without going
         * through the flow cursor or page-break logic.
         */
        void portadaModerna(byte[] logo,
                            String titulo,
                            String subtitulo,
                            String causa,
                            String periodo,
                            String uuidSesion,
                            String operador,
                            String institucion,
                            String fechaEmision,
                            String version,
                            String uuid,
                            String lectura,
                            boolean incidenteCritico) throws IOException {
            // Fondo institucional completo.
            cs.setNonStrokingColor(AZUL_PORTADA);
            // The full-page background is painted first so the logo, text and boxes all sit on top
            // of it.
            cs.addRect(0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
            cs.fill();

            // Insignia BELDELOR sobre el fondo, sin rectángulo propio.
            float logoTam = 145f;
            // The 145 pt logo is centred horizontally. logoY (841.89 - 205, about 636.9) is the
            // image's bottom edge, and the product line below is placed 24 pt under it.
            float logoX = (PDRectangle.A4.getWidth() - logoTam) / 2f;
            float logoY = PDRectangle.A4.getHeight() - 205f;
            byte[] logoPortada = prepararLogoPortada(logo);
            if (logoPortada != null && logoPortada.length > 0) {
                try {
                    // Any failure while decoding or embedding the logo is swallowed, so the cover
                    // is drawn without an image rather than aborting the report.
                    PDImageXObject im = PDImageXObject.createFromByteArray(doc, logoPortada, "LOGO_FORENSE");
                    cs.drawImage(im, logoX, logoY, logoTam, logoTam);
                } catch (Exception ignorado) {
                    // Continúa sin logo. No debe bloquear la emisión del informe.
                }
            }

            // Marca institucional
            String sistema = "Sistema de Mapeo de Celdas";
            float sistemaFs = 17.5f;
            // Centres the line by measuring its width at 17.5 pt after the same normalisation used
            // for drawing.
            float sistemaW = PDType1Font.HELVETICA_BOLD.getStringWidth(normalizarPdf(sistema))
                    / 1000f * sistemaFs;
            textoColor(cs, sistema, PDType1Font.HELVETICA_BOLD, sistemaFs,
                    (PDRectangle.A4.getWidth() - sistemaW) / 2f, logoY - 24f, new Color(225, 236, 244));

            // Título
            float ty = PDRectangle.A4.getHeight() - 385f;
            textoColor(cs, "INFORME", PDType1Font.HELVETICA_BOLD, 28f, ML, ty, Color.WHITE);
            textoColor(cs, "FORENSE", PDType1Font.HELVETICA_BOLD, 28f, ML, ty - 34f,
                    new Color(255, 210, 103));
            textoColor(cs, subtitulo, PDType1Font.HELVETICA_BOLD, 10.5f, ML, ty - 65f,
                    new Color(217, 230, 239));

            // Metadatos de portada
            float my = ty - 88f;
            // Blank values print as "-". Each value wraps within anchoUtil - 111 (about 314 pt) to
            // the right of the label column.
            String[][] meta = {
                    {"Causa / Expediente", vacioEstatico(causa, "-")},
                    {"Período de sesión", vacioEstatico(periodo, "-")},
                    {"UUID de sesión", vacioEstatico(uuidSesion, "-")},
                    {"Operador", vacioEstatico(operador, "-")},
                    {"Institución", vacioEstatico(institucion, "-")},
                    {"Fecha de emisión", vacioEstatico(fechaEmision, "-")},
                    {"Versión BELDELOR", vacioEstatico(version, "-")}
            };
            for (String[] m : meta) {
                textoColor(cs, m[0] + ":", PDType1Font.HELVETICA_BOLD, 8.2f, ML, my, new Color(185, 202, 215));
                List<String> vals = envolver(normalizarPdf(m[1]), PDType1Font.HELVETICA, 8.5f, anchoUtil - 111f);
                float vy = my;
                for (String l : vals) {
                    textoColor(cs, l, PDType1Font.HELVETICA, 8.5f, ML + 111f, vy, Color.WHITE);
                    vy -= 10.5f;
                }
                // Each row advances by max(18, lines * 10.5 + 5). A one-line value moves down 18
                // pt and a two-line value 26 pt, so wrapped values do not overlap the next label.
                my -= Math.max(18f, vals.size() * 10.5f + 5f);
            }

            // Caja de lectura
            float boxY = 86f;
            // The reading box is fixed at 84 pt high and 86 pt above the bottom. The lectura text
            // starts 39 pt below its top with 12 pt leading.
            float boxH = 84f;
            cs.setNonStrokingColor(new Color(25, 67, 96));
            cs.addRect(ML, boxY, anchoUtil, boxH);
            cs.fill();
            // The 4 pt left accent is red when there is a critical incident and yellow otherwise;
            // the heading text changes with the same flag.
            cs.setNonStrokingColor(incidenteCritico ? new Color(203, 63, 54) : AMARILLO_BELDELOR);
            cs.addRect(ML, boxY, 4f, boxH);
            cs.fill();
            textoColor(cs, incidenteCritico ? "ATENCIÓN DE INTEGRIDAD" : "LECTURA DEL DOCUMENTO", PDType1Font.HELVETICA_BOLD, 9.2f,
                    ML + 13f, boxY + boxH - 19f, incidenteCritico ? new Color(255, 210, 103) : new Color(255, 210, 103));
            List<String> lineas = envolver(normalizarPdf(lectura), PDType1Font.HELVETICA, 8.7f, anchoUtil - 26f);
            float ny = boxY + boxH - 39f;
            for (String l : lineas) {
                textoColor(cs, l, PDType1Font.HELVETICA, 8.7f, ML + 13f, ny, new Color(230, 238, 244));
                ny -= 12f;
            }

            textoColor(cs, "BELDELOR - Informe Forense", PDType1Font.HELVETICA, 6.7f,
                    ML, 28f, new Color(185, 202, 215));
            String der = "UUID " + abreviarEstatico(uuid, 18);
            float dw = PDType1Font.HELVETICA.getStringWidth(normalizarPdf(der)) / 1000f * 6.7f;
            textoColor(cs, der, PDType1Font.HELVETICA, 6.7f, PDRectangle.A4.getWidth() - MR - dw, 28f,
                    new Color(185, 202, 215));
            // Setting y to 0 means any flow write that reached this stream would fail the space
            // check and open a new page instead of writing over the cover.
            y = 0f;
        }

        void nuevaPagina() throws IOException {
            nuevaPagina(true);
        }

        /**
         * Closes the previous page's stream before adding the new page, so only one content stream
         * is open at a time. The header is drawn from the current contexto; only the cover passes
         * false.
         */
        private void nuevaPagina(boolean encabezado) throws IOException {
            cerrarStream();
            page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            cs = new PDPageContentStream(doc, page);
            numeroPagina++;
            y = TOP_CONTENIDO;
            if (encabezado) {
                dibujarEncabezado();
            }
        }

        /**
         * Adds the index page and counts it, but leaves no open stream. The next write therefore
         * starts a new page, and completarIndice later opens its own stream on this page.
         */
        void reservarPaginaIndice() throws IOException {
            cerrarStream();
            paginaIndice = new PDPage(PDRectangle.A4);
            doc.addPage(paginaIndice);
            numeroPagina++;
            page = null;
            cs = null;
            y = 0f;
        }

        /**
         * Does nothing if no index page was reserved. It draws onto a fresh stream on that
         * still-empty page.
         */
        void completarIndice() throws IOException {
            if (paginaIndice == null) return;
            try (PDPageContentStream out = new PDPageContentStream(doc, paginaIndice)) {
                dibujarEncabezadoEn(out, "ÍNDICE DEL INFORME");
                float yy = TOP_CONTENIDO - 12f;
                textoColor(out, "Contenido", PDType1Font.HELVETICA_BOLD, 20f, ML, yy,
                        AZUL_BELDELOR);
                yy -= 30f;

                cajaTextoEn(out, "El cuerpo principal explica la sesión de forma progresiva. Los hashes completos y verificaciones técnicas se concentran en el anexo para mantener una lectura clara.",
                        ML, yy - 44f, anchoUtil, 50f, FONDO_NOTA, AZUL_SECUNDARIO, TEXTO, 8.2f);
                yy -= 70f;

                // Splits the entries into two columns, the first taking the extra one. For
                // example, 15 entries put 8 in the left column and 7 in the right. Each column is
                // about 202.6 pt wide.
                int mitad = (indice.size() + 1) / 2;
                float gap = 20f;
                float colW = (anchoUtil - gap) / 2f;
                for (int col = 0; col < 2; col++) {
                    float x = ML + col * (colW + gap);
                    float cy = yy;
                    int ini = col == 0 ? 0 : mitad;
                    int fin = col == 0 ? Math.min(mitad, indice.size()) : indice.size();
                    for (int i = ini; i < fin; i++) {
                        EntradaIndice e = indice.get(i);
                        List<String> ls = envolver(normalizarPdf(e.titulo), PDType1Font.HELVETICA_BOLD, 7.8f, colW - 22f);
                        float rowH = Math.max(22f, ls.size() * 10.5f + 7f);
                        // A column stops once the next row would go below MB + 24 (about 94.9 pt);
                        // entries after that point in the column are not drawn.
                        if (cy - rowH < MB + 24f) break;
                        float ty = cy;
                        for (String l : ls) {
                            textoColor(out, l, PDType1Font.HELVETICA_BOLD, 7.8f, x, ty, AZUL_BELDELOR);
                            ty -= 10.5f;
                        }
                        String pag = String.valueOf(e.pagina);
                        float pw = PDType1Font.HELVETICA.getStringWidth(pag) / 1000f * 7.5f;
                        // The page number is right-aligned to the column edge at 7.5 pt and
                        // aligned with the first line of a wrapped title.
                        textoColor(out, pag, PDType1Font.HELVETICA, 7.5f, x + colW - pw, cy, TEXTO_SUAVE);
                        cy -= rowH;
                    }
                }
            }
        }

        /**
         * Must be called after the last content write so the final body page's stream is closed
         * before completarIndice and the footers open their own streams.
         */
        void cerrar() throws IOException {
            cerrarStream();
        }

        void seccion(String t) throws IOException {
            // contexto is updated before any page is opened, so a page started by this call,
            // either here or inside asegurar, shows the new section's title in its header.
            contexto = limpiarContexto(t);

            // El espacio reservado y el descenso posterior se calculan a partir
            // de las líneas realmente envueltas del título.
            if (page == null || cs == null) {
                nuevaPagina(true);
            }

            String titulo = safe(t);
            int sp = titulo.indexOf(' ');
            float fs = 15.5f;
            float lead = 18.8f;
            float aireAntes = 14f;
            float aireDespues = 12f;

            // A title counts as numbered when it starts with a digit and has a space. For "12.
            // Integridad del cierre", "12." is drawn in yellow and the rest is indented by the
            // number's width plus 8 pt (about 29.5 pt at 15.5 pt).
            boolean numerada = sp > 0 && Character.isDigit(titulo.charAt(0));
            String num = numerada ? titulo.substring(0, sp) : "";
            String resto = numerada ? titulo.substring(sp + 1).trim() : titulo;
            float indent = 0f;
            if (numerada) {
                float nw = PDType1Font.HELVETICA_BOLD.getStringWidth(normalizarPdf(num)) / 1000f * fs;
                indent = nw + 8f;
            }
            // The wrapping width never drops below 80 pt, even with a very wide number prefix.
            float anchoTitulo = Math.max(80f, anchoUtil - indent - 2f);

            List<String> lineas = envolver(normalizarPdf(resto), PDType1Font.HELVETICA_BOLD,
                    fs, anchoTitulo);
            if (lineas.isEmpty()) {
                lineas = Collections.singletonList("");
            }
            float altoTitulo = lineas.size() * lead;
            float requerido = aireAntes + altoTitulo + aireDespues;

            // Space for the whole wrapped title plus its margins is reserved before the index
            // entry is recorded. If the title moves to a new page, the index points to that page.
            // A one-line title needs 14 + 18.8 + 12 = 44.8 pt.
            asegurar(requerido);
            y -= aireAntes;
            indice.add(new EntradaIndice(t, numeroPagina));

            if (numerada) {
                textoColor(cs, num, PDType1Font.HELVETICA_BOLD, fs, ML, y, AMARILLO_BELDELOR);
            }
            float yy = y;
            float xTexto = ML + indent;
            for (String linea : lineas) {
                textoColor(cs, linea, PDType1Font.HELVETICA_BOLD, fs, xTexto, yy, AZUL_BELDELOR);
                yy -= lead;
            }
            // The cursor is left 12 pt below the last title line so the body does not touch the
            // heading.
            y -= altoTitulo + aireDespues;
        }

        void subseccion(String t) throws IOException {
            // Subtítulo clásico con acento vertical.
            float aireAntes = 10f;
            float fs = 10.5f;
            float lead = 13.2f;
            float textoX = ML + 11f;
            float anchoTexto = anchoUtil - 13f;
            List<String> lineas = envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA_BOLD,
                    fs, anchoTexto);
            if (lineas.isEmpty()) {
                lineas = Collections.singletonList("");
            }
            // For one line the bar height is max(cap height + 1, 13.2 - 2 = 11.2). The whole block
            // needs 10 + height + 10 pt, so the subtitle never sits alone at the bottom of a page.
            float cap = alturaMayusculas(PDType1Font.HELVETICA_BOLD, fs);
            float altoTexto = Math.max(cap + 1f, lineas.size() * lead - 2f);
            float requerido = aireAntes + altoTexto + 10f;

            asegurar(requerido);
            y -= aireAntes;
            // The yellow bar is anchored from the first line's baseline downward, so it spans all
            // wrapped lines of the subtitle.
            float baseBarra = y - altoTexto + 2f;
            cs.setNonStrokingColor(AMARILLO_BELDELOR);
            cs.addRect(ML, baseBarra, 3.2f, altoTexto);
            cs.fill();
            float yy = y;
            for (String linea : lineas) {
                textoColor(cs, linea, PDType1Font.HELVETICA_BOLD, fs, textoX, yy, AZUL_BELDELOR);
                yy -= lead;
            }
            y -= altoTexto + 8f;
        }

        void campo(String n, String v) throws IOException {
            String nombre = safe(n);
            String valor = safe(v);
            // Hash-like rows leave the two-column layout, because a 64-character hash wrapped in
            // the narrow value column would break across several short lines.
            if (esCampoHash(nombre, valor)) {
                campoHash(nombre, valor);
                return;
            }

            float labelFs = 7.8f;
            float valueFs = 8.5f;
            float labelLead = 10.5f;
            float valueLead = 11.2f;
            float gapColumnas = 14f;
            // The label column is 35% of the usable width clamped between 126 and 148 pt; for the
            // A4 width that gives 148. The value column then starts 162 pt from the left margin
            // and is about 263 pt wide.
            float labelW = Math.min(148f, Math.max(126f, anchoUtil * 0.35f));
            float valueX = ML + labelW + gapColumnas;
            float valueW = Math.max(60f, anchoUtil - labelW - gapColumnas);

            List<String> labels = envolver(normalizarPdf(nombre), PDType1Font.HELVETICA_BOLD,
                    labelFs, labelW);
            List<String> values = envolver(normalizarPdf(valor), PDType1Font.HELVETICA,
                    valueFs, valueW);
            if (labels.isEmpty()) labels = Collections.singletonList("");
            if (values.isEmpty()) values = Collections.singletonList("");

            float labelH = labels.size() * labelLead;
            float valueH = values.size() * valueLead;
            // Row height is the taller of the label and value blocks plus 3 pt, with at least 18
            // pt. For example, a three-line value gives 33.6 + 3 = 36.6 pt.
            float h = Math.max(18f, Math.max(labelH, valueH) + 3f);
            asegurar(h);

            float yl = y;
            for (String l : labels) {
                textoColor(cs, l, PDType1Font.HELVETICA_BOLD, labelFs, ML, yl, TEXTO_SUAVE);
                yl -= labelLead;
            }
            float yv = y;
            for (String l : values) {
                textoColor(cs, l, PDType1Font.HELVETICA, valueFs, valueX, yv, TEXTO);
                yv -= valueLead;
            }
            y -= h;
        }

        private boolean esCampoHash(String nombre, String valor) {
            String n = normalizarPdf(safe(nombre)).toLowerCase(Locale.ROOT);
            String v = safe(valor).replace(" ", "");
            // A row is treated as a hash if its label mentions sha-256, sha256 or hash, or if its
            // space-free value is 48 or more hex digits. A UUID does not qualify, because its
            // hyphens break the hex run.
            return n.contains("sha-256") || n.contains("sha256") || n.contains("hash")
                    || v.matches("(?i)[0-9a-f]{48,}");
        }

        /**
         * Renderiza un hash como un bloque propio, con la etiqueta encima y el
         * valor en fuente monoespaciada a todo el ancho útil.
         */
        private void campoHash(String nombre, String valor) throws IOException {
            float labelFs = 7.9f;
            float hashFs = 7.1f;
            float labelLead = 10.6f;
            float hashLead = 10.5f;
            float separacion = 4.5f;

            List<String> labels = envolver(normalizarPdf(nombre), PDType1Font.HELVETICA_BOLD,
                    labelFs, anchoUtil);
            List<String> hashes = envolver(normalizarPdf(vacioEstatico(valor, "No disponible")),
                    PDType1Font.COURIER, hashFs, anchoUtil - 4f);

            if (labels.isEmpty()) labels = Collections.singletonList("");
            if (hashes.isEmpty()) hashes = Collections.singletonList("");

            // Height is the label lines, a 4.5 pt gap, the hash lines and 4 pt. It is reserved in
            // one call, so the label and its hash always stay on the same page.
            float h = labels.size() * labelLead + separacion + hashes.size() * hashLead + 4f;
            asegurar(h);
            float yy = y;
            for (String l : labels) {
                textoColor(cs, l, PDType1Font.HELVETICA_BOLD, labelFs, ML, yy, TEXTO_SUAVE);
                yy -= labelLead;
            }
            yy -= separacion;
            for (String l : hashes) {
                textoColor(cs, l, PDType1Font.COURIER, hashFs, ML, yy, TEXTO);
                yy -= hashLead;
            }
            y -= h;
        }

        /**
         * Takes label/value pairs. An odd trailing label is ignored, and fewer than two arguments
         * draw nothing.
         */
        void kpis(String... pares) throws IOException {
            if (pares == null || pares.length < 2) return;
            int n = pares.length / 2;
            // Up to four cards per row, with the rows count rounded up. Four pairs give one row of
            // cards about 101 pt wide; six pairs give two rows of four and two.
            int cols = Math.min(4, Math.max(1, n));
            float gap = 7f;
            float cw = (anchoUtil - gap * (cols - 1)) / cols;
            float ch = 56f;
            int rows = (n + cols - 1) / cols;
            // Space for all card rows is reserved in one step, so a KPI block never splits across
            // pages. One row needs 56 + 7 + 7 = 70 pt.
            asegurar(rows * (ch + gap) + 7f);
            for (int i = 0; i < n; i++) {
                int row = i / cols;
                int col = i % cols;
                float x = ML + col * (cw + gap);
                float top = y - row * (ch + gap);
                cs.setNonStrokingColor(new Color(251, 252, 253));
                cs.addRect(x, top - ch, cw, ch);
                cs.fill();
                cs.setStrokingColor(BORDE);
                cs.setLineWidth(0.65f);
                cs.addRect(x, top - ch, cw, ch);
                cs.stroke();
                String valor = safe(pares[i * 2 + 1]);
                String label = safe(pares[i * 2]);

                // The value font shrinks with length: up to 9 characters use 14.5 pt, up to 16 use
                // 10.5 pt, and longer values such as hashes use 8.7 pt and wrap inside the card.
                float fs = valor.length() > 16 ? 8.7f : valor.length() > 9 ? 10.5f : 14.5f;
                List<String> vs = envolver(normalizarPdf(valor), PDType1Font.HELVETICA_BOLD, fs, cw - 14f);
                float vy = top - 18f;
                for (String l : vs) {
                    textoColor(cs, l, PDType1Font.HELVETICA_BOLD, fs,
                            x + 7f, vy, AZUL_BELDELOR);
                    vy -= fs + 2f;
                }
                List<String> labs = envolver(normalizarPdf(label.toUpperCase(Locale.ROOT)), PDType1Font.HELVETICA_BOLD,
                        5.5f, cw - 14f);
                // Labels are placed bottom-up so their last line sits 10 pt above the card's
                // bottom edge, however many lines the upper-cased label wraps to.
                float ly = top - ch + 10f + (labs.size() - 1) * 6.8f;
                for (int j = labs.size() - 1; j >= 0; j--) {
                    textoColor(cs, labs.get(j), PDType1Font.HELVETICA_BOLD, 5.5f, x + 7f, ly, TEXTO_SUAVE);
                    ly -= 6.8f;
                }
            }
            // Moves below all card rows, leaving 3 pt less than the reserved height because the
            // last row's gap serves as spacing.
            y -= rows * (ch + gap) + 3f;
        }

        /**
         * Body paragraphs are justified except for their last line, and each is followed by 4 pt
         * of space.
         */
        void parrafo(String t) throws IOException {
            bloque(t, PDType1Font.HELVETICA, 8.9f, 13.3f, 0f, true, TEXTO);
            espacio(4f);
        }

        /**
         * Notes are prefixed with "Nota: ", set in oblique at 8 pt, indented 7 pt and
         * left-aligned.
         */
        void nota(String t) throws IOException {
            bloque("Nota: " + t, PDType1Font.HELVETICA_OBLIQUE, 8.0f, 11.8f, 7f, false, TEXTO_SUAVE);
            espacio(4f);
        }

        /**
         * The line height is at least 18 pt, so single-line bullets have even spacing. Three lines
         * take 3 * 12 + 1 = 37 pt.
         */
        void vineta(String t) throws IOException {
            float fs = 8.5f;
            List<String> ls = envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA, fs,
                    anchoUtil - 18f);
            float h = Math.max(18f, ls.size() * 12f + 1f);
            asegurar(h);

            float lado = 4.6f;
            float cap = alturaMayusculas(PDType1Font.HELVETICA, fs);
            float bulletX = ML + 1.2f;
            // The yellow square is centred on the capital height of the first line, so it lines up
            // with the text rather than its baseline.
            float bulletY = y + (cap - lado) / 2f + 0.6f;
            cs.setNonStrokingColor(AMARILLO_BELDELOR);
            cs.addRect(bulletX, bulletY, lado, lado);
            cs.fill();

            float yy = y;
            for (String l : ls) {
                textoColor(cs, l, PDType1Font.HELVETICA, fs, ML + 14.8f, yy, TEXTO);
                yy -= 12f;
            }
            y -= h;
        }

        /**
         * Unlike campoHash, the label and hash are wrapped as one monospace text, so long labels
         * and hashes flow together line by line.
         */
        void hashCompleto(String n, String h) throws IOException {
            bloque(n + ": " + vacioEstatico(h, "No disponible"),
                    PDType1Font.COURIER, 7.2f, 10.9f, 3f, false, TEXTO_SUAVE);
        }

        void cajaNota(String t) throws IOException {
            cajaTexto(t, FONDO_NOTA, AZUL_SECUNDARIO, TEXTO, 8.1f);
        }

        void cajaAdvertencia(String t) throws IOException {
            cajaTexto(t, FONDO_ADVERTENCIA, AMARILLO_BELDELOR, TEXTO, 8.1f);
        }

        void cajaFuerte(String t) throws IOException {
            cajaTexto(t, AZUL_BELDELOR, AMARILLO_BELDELOR, Color.WHITE, 8.2f);
        }

        /**
         * The box is sized from the wrapped line count, at least 36 pt (one line needs 11.8 + 19 =
         * 30.8 pt). The space reserved is 7 pt more, so the box never splits across pages.
         */
        private void cajaTexto(String t, Color fondo, Color acento, Color colorTexto, float fs)
                throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA_BOLD, fs,
                    anchoUtil - 28f);
            float lead = 11.8f;
            float alto = Math.max(36f, ls.size() * lead + 19f);
            asegurar(alto + 7f);
            cs.setNonStrokingColor(fondo);
            // The box top sits 5 pt above the cursor, and the first line is placed 12 pt below the
            // cursor, inside the padded box.
            cs.addRect(ML, y - alto + 5f, anchoUtil, alto);
            cs.fill();
            cs.setNonStrokingColor(acento);
            cs.addRect(ML, y - alto + 5f, 3.5f, alto);
            cs.fill();
            float yy = y - 12f;
            for (String l : ls) {
                textoColor(cs, l, PDType1Font.HELVETICA_BOLD, fs, ML + 13f, yy, colorTexto);
                yy -= lead;
            }
            y -= alto + 4f;
        }

        /**
         * Space is reserved before moving, so a gap near the bottom opens a new page instead of
         * pushing the cursor below the margin.
         */
        void espacio(float p) throws IOException {
            asegurar(p);
            y -= p;
        }

        /**
         * Space is checked line by line, so long paragraphs continue onto the next page instead of
         * requiring the whole block to fit.
         */
        private void bloque(String t, PDFont f, float s, float lead, float ind,
                            boolean just, Color color) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), f, s, anchoUtil - ind);
            for (int i = 0; i < ls.size(); i++) {
                asegurar(lead);
                String l = ls.get(i);
                // The last line of a justified block is drawn without extra word spacing so it is
                // not stretched across the full width.
                if (just && i < ls.size() - 1) {
                    escribirTextoJustificado(l, f, s, ML + ind, y, anchoUtil - ind, color);
                } else {
                    textoColor(cs, l, f, s, ML + ind, y, color);
                }
                y -= lead;
            }
        }

        /**
         * Greedy word wrap measured with the real font metrics. Empty text returns one empty line
         * so callers always have at least one baseline.
         */
        private List<String> envolver(String t, PDFont f, float s, float ancho)
                throws IOException {
            List<String> out = new ArrayList<String>();
            String texto = safe(t);
            if (texto.isEmpty()) {
                out.add("");
                return out;
            }
            // The -1 limit keeps trailing empty segments, so "a\n\nb" yields the lines "a", "",
            // "b" and blank lines inside the text are kept.
            for (String par : texto.split("\n", -1)) {
                String limpio = par.trim();
                if (limpio.isEmpty()) {
                    out.add("");
                    continue;
                }
                StringBuilder lin = new StringBuilder();
                // Each word is first split into pieces no wider than the limit, so a single
                // overlong token never makes a line exceed the width.
                for (String palabraOriginal : limpio.split(" +")) {
                    List<String> partes = partirTokenAncho(palabraOriginal, f, s, ancho);
                    for (String pal : partes) {
                        String cand = lin.length() == 0 ? pal : lin + " " + pal;
                        // A piece joins the current line if the line with one space and the piece
                        // still fits. Otherwise the current line is emitted and the piece starts a
                        // new one.
                        if (anchoTexto(f, s, cand) <= ancho) {
                            lin.setLength(0);
                            lin.append(cand);
                            continue;
                        }
                        if (lin.length() > 0) {
                            out.add(lin.toString());
                            lin.setLength(0);
                        }
                        lin.append(pal);
                    }
                }
                if (lin.length() > 0) out.add(lin.toString());
            }
            return out;
        }

        private static float anchoTexto(PDFont f, float s, String texto) throws IOException {
            return f.getStringWidth(normalizarPdf(safe(texto))) / 1000f * s;
        }

        /**
         * Divide una palabra que excede el ancho en fragmentos que entran en él.
         * Prioriza cortes después de separadores naturales para que correos,
         * hashes y rutas largas se corten en puntos legibles.
         */
        private static List<String> partirTokenAncho(String token, PDFont f, float s, float ancho)
                throws IOException {
            List<String> out = new ArrayList<String>();
            String restante = safe(token);
            if (restante.isEmpty()) {
                out.add("");
                return out;
            }
            // Repeatedly cuts the longest prefix that fits. For example, a 200-character path in
            // 7.2 pt Courier (4.32 pt per character) fits 98 characters in 425.2 pt, so the first
            // cut is at 98 unless a separator comes earlier.
            while (anchoTexto(f, s, restante) > ancho && restante.length() > 1) {
                int mejor = 0;
                int ultimoSeparador = -1;
                for (int i = 1; i <= restante.length(); i++) {
                    String pref = restante.substring(0, i);
                    if (anchoTexto(f, s, pref) > ancho) break;
                    mejor = i;
                    char c = restante.charAt(i - 1);
                    if (c == '-' || c == '/' || c == '|' || c == '.'
                            || c == '_' || c == ':') {
                        ultimoSeparador = i;
                    }
                }
                // A separator is used only if it falls at or past half the fitting length, with a
                // minimum of 2. In the example, a '/' at position 70 (at least 49) gives the cut
                // point; a '/' at 20 is ignored and the cut stays at 98.
                if (ultimoSeparador >= Math.max(2, mejor / 2)) {
                    mejor = ultimoSeparador;
                }
                // If not even one character fits the width, one character is still taken, so the
                // loop always shortens the token and terminates.
                if (mejor <= 0) mejor = 1;
                out.add(restante.substring(0, mejor));
                restante = restante.substring(mejor);
            }
            if (!restante.isEmpty()) out.add(restante);
            return out;
        }

        private void escribirTextoJustificado(String t, PDFont f, float s,
                                              float x, float yy, float objetivo,
                                              Color color) throws IOException {
            String z = normalizarPdf(safe(t));
            int espacios = 0;
            // Counts gaps as spaces not preceded by another space, which is the number of places
            // where word spacing is added.
            for (int i = 1; i < z.length(); i++) {
                if (z.charAt(i) == ' ' && z.charAt(i - 1) != ' ') espacios++;
            }
            if (espacios <= 0) {
                textoColor(cs, z, f, s, x, yy, color);
                return;
            }
            float aw = f.getStringWidth(z) / 1000f * s;
            float sobrante = objetivo - aw;
            // Lines already within 0.4 pt of the target width, or wider, are drawn without
            // adjustment.
            if (sobrante <= 0.4f) {
                textoColor(cs, z, f, s, x, yy, color);
                return;
            }
            cs.beginText();
            cs.setNonStrokingColor(color);
            cs.setFont(f, s);
            // Extra space is spread evenly over the gaps. For example, a 400 pt line with a 425.2
            // pt target and 10 gaps gets about 2.52 pt added per gap.
            cs.setWordSpacing(sobrante / espacios);
            cs.newLineAtOffset(x, yy);
            cs.showText(z);
            cs.endText();
            // Word spacing is part of the text state and persists in the content stream, so it is
            // reset here; otherwise later text on the page would also be spread out.
            cs.setWordSpacing(0f);
        }

        /**
         * Capital height in points from the font descriptor, scaled from units of 1/1000. If none
         * is available, 72% of the font size is used.
         */
        private float alturaMayusculas(PDFont fuente, float tam) {
            try {
                float cap = fuente.getFontDescriptor().getCapHeight();
                if (cap > 0) return cap / 1000f * tam;
            } catch (Exception ignorado) {
                // Recurre a una proporción estable si la fuente no expone CapHeight.
            }
            return tam * 0.72f;
        }

        /**
         * Single page-break rule for the flow: open a page if none is open, and start a new one if
         * req points would go below MB + 17. There is one break per call, so content taller than a
         * page still begins on the new page.
         */
        private void asegurar(float req) throws IOException {
            if (page == null || cs == null) {
                nuevaPagina(true);
            }
            if (y - req < MB + 17f) {
                nuevaPagina(true);
            }
        }

        /**
         * Closing and nulling the stream means a second call does nothing, and it signals asegurar
         * that no page is open.
         */
        private void cerrarStream() throws IOException {
            if (cs != null) {
                cs.close();
                cs = null;
            }
        }

        private void dibujarEncabezado() throws IOException {
            dibujarEncabezadoEn(cs, contexto);
        }

        /**
         * Shared header for body pages and the index page. It shows the product mark on the left
         * and the context, wrapped to 150 pt and right-aligned, on the right, above a rule 22 pt
         * under the top line.
         */
        private void dibujarEncabezadoEn(PDPageContentStream out, String ctx) throws IOException {
            float top = PDRectangle.A4.getHeight() - 34f;
            textoColor(out, "BELDELOR", PDType1Font.HELVETICA_BOLD, 12.5f, ML, top, AZUL_BELDELOR);
            textoColor(out, "Sistema de Mapeo de Celdas", PDType1Font.HELVETICA_BOLD,
                    5.8f, ML, top - 10f, TEXTO_SUAVE);
            // A blank context falls back to the default heading. The text is upper-cased with
            // Locale.ROOT so the result does not depend on the system locale.
            String c = vacioEstatico(ctx, "INFORME FORENSE").toUpperCase(Locale.ROOT);
            List<String> cl = envolver(normalizarPdf(c), PDType1Font.HELVETICA_BOLD, 5.8f, 150f);
            float cy = top;
            for (String l : cl) {
                float aw = PDType1Font.HELVETICA_BOLD.getStringWidth(l) / 1000f * 5.8f;
                textoColor(out, l, PDType1Font.HELVETICA_BOLD, 5.8f,
                        PDRectangle.A4.getWidth() - MR - aw, cy, TEXTO_SUAVE);
                cy -= 8f;
            }
            out.setStrokingColor(AZUL_BELDELOR);
            out.setLineWidth(1.2f);
            out.moveTo(ML, top - 22f);
            out.lineTo(PDRectangle.A4.getWidth() - MR, top - 22f);
            out.stroke();
        }

        /**
         * Removes a leading section number for the header. "7. Cadena de operaciones" becomes
         * "Cadena de operaciones", while "ANEXO A - ..." is kept as it is.
         */
        private String limpiarContexto(String t) {
            String z = safe(t);
            int sp = z.indexOf(' ');
            return sp > 0 && Character.isDigit(z.charAt(0)) ? z.substring(sp + 1) : z;
        }

        /**
         * Static box drawn on an arbitrary stream at fixed coordinates, used on the index page
         * where the flow cursor is not used. The text is not checked against the box height.
         */
        private static void cajaTextoEn(PDPageContentStream out, String texto, float x, float y,
                                        float w, float h, Color fondo, Color acento,
                                        Color colorTexto, float fs) throws IOException {
            out.setNonStrokingColor(fondo);
            out.addRect(x, y, w, h);
            out.fill();
            out.setNonStrokingColor(acento);
            out.addRect(x, y, 3.5f, h);
            out.fill();
            List<String> ls = envolverEstatico(normalizarPdf(texto), PDType1Font.HELVETICA_BOLD, fs, w - 26f);
            float yy = y + h - 16f;
            for (String l : ls) {
                textoColor(out, l, PDType1Font.HELVETICA_BOLD, fs, x + 12f, yy, colorTexto);
                yy -= 11.5f;
            }
        }

        /**
         * Static wrapper with the same greedy rule as envolver, used by static callers. Line
         * breaks in the text are not treated as paragraph breaks here.
         */
        private static List<String> envolverEstatico(String texto, PDFont f, float s, float ancho)
                throws IOException {
            List<String> out = new ArrayList<String>();
            String limpio = safe(texto);
            StringBuilder lin = new StringBuilder();
            for (String palabraOriginal : limpio.split(" +")) {
                List<String> partes = partirTokenAncho(palabraOriginal, f, s, ancho);
                for (String pal : partes) {
                    String cand = lin.length() == 0 ? pal : lin + " " + pal;
                    if (anchoTexto(f, s, cand) <= ancho) {
                        lin.setLength(0);
                        lin.append(cand);
                        continue;
                    }
                    if (lin.length() > 0) {
                        out.add(lin.toString());
                        lin.setLength(0);
                    }
                    lin.append(pal);
                }
            }
            if (lin.length() > 0) out.add(lin.toString());
            return out;
        }

        /**
         * Each call opens and closes its own text object and normalises the text again, so callers
         * may pass raw or already normalised strings.
         */
        private static void textoColor(PDPageContentStream out, String t, PDFont f,
                                       float s, float x, float yy, Color color) throws IOException {
            out.beginText();
            out.setNonStrokingColor(color);
            out.setFont(f, s);
            out.newLineAtOffset(x, yy);
            out.showText(normalizarPdf(t));
            out.endText();
        }

        private static String safe(String s) {
            return s == null ? "" : s.trim();
        }

        /**
         * Returns the fallback r for null or blank input, otherwise the trimmed text.
         */
        private static String vacioEstatico(String s, String r) {
            return s == null || s.trim().isEmpty() ? r : s.trim();
        }

        /**
         * Swaps typographic symbols for ASCII forms, for example "≥" to ">=", "°" to "o" and "…"
         * to ".", so common characters print readably instead of becoming '?'.
         */
        static String normalizarPdf(String texto) {
            if (texto == null) return "";
            String t = texto.replace("≥", ">=").replace("≤", "<=")
                    .replace("↔", "<->").replace("×", "x")
                    .replace('–', '-').replace('—', '-')
                    .replace('“', '"').replace('”', '"')
                    .replace('‘', '\'').replace('’', '\'')
                    .replace('→', '>').replace('°', 'o')
                    .replace('…', '.').replace('•', '-')
                    .replace('\t', ' ');
            // Any character still outside ISO-8859-1 becomes '?' in this round trip, so the
            // standard Type 1 fonts used by showText receive only Latin-1 text.
            byte[] latin = t.getBytes(StandardCharsets.ISO_8859_1);
            return new String(latin, StandardCharsets.ISO_8859_1);
        }

        /**
         * Immutable index row: the title exactly as passed to seccion, number included, and the
         * 1-based page counter value when its title was placed.
         */
        private static final class EntradaIndice {
            final String titulo;
            final int pagina;

            EntradaIndice(String t, int p) {
                this.titulo = t;
                this.pagina = p;
            }
        }
    }
}
