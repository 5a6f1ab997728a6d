/*
 * Turns a finished analysis result into a multi-section A4 PDF report with PDFBox and returns the
 * document's page count. generar checks its inputs and writes the document metadata. It then calls
 * the section methods in a fixed order, and each of them writes through one EscritorPDF that owns
 * the current page, its content stream and a vertical cursor. Charts are painted with Java2D into
 * PNG bytes and embedded as framed figures; map captures are embedded only after their SHA-256 is
 * recomputed from the file on disk and matches. The cover is written first and an index page is
 * reserved right after it; the index is filled once every section has recorded its page, and
 * footers are stamped last on every page except the cover.
 */
package Servicios;

import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.NivelRepresentacionAnalisis;
import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.Analisis.ResumenGprsEntidadAnalitica;
import Modelo.Analisis.ResumenUniversoAnalitico;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.ResultadoActividadCruzada;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoMatrizRelacional;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoSucesionAnalitica;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.SnapshotGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.SnapshotViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoMovilidadAnalitica;
import java.util.Comparator;
import java.util.Locale;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.RegistroCronologiaAnalitica;
import Modelo.EventoCelda;
import java.util.HashMap;
import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.TipoEventoAnalisis;
import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.LinkedHashMap;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.font.PDFont;
import java.nio.charset.StandardCharsets;

/**
 * Holds no per-report state apart from the hash service. All layout state (page, stream, cursor,
 * index) lives in the EscritorPDF that generar creates for each call, so successive calls each
 * start from a blank document.
 */
public class GeneradorReporteAnaliticoPDFMaestro {


    /**
     * Written into the PDF's custom metadata under the key PLANTILLA_REPORTE. Changing the section
     * layout while leaving this value unchanged gives reports with different layouts the same
     * identifier.
     */
    public static final String VERSION_PLANTILLA = "ANALITICO-MAESTRO-R18-HF40-6A-2026.09";

    /**
     * Palette shared by the PDF drawing and the Java2D charts. The nested EscritorPDF reads these
     * statics directly, so page elements and embedded figures use the same colours.
     */
    private static final Color AZUL_BELDELOR = new Color(20, 59, 94);
    private static final Color AZUL_PORTADA = new Color(15, 46, 72);
    private static final Color AZUL_SECUNDARIO = new Color(40, 95, 132);
    private static final Color AMARILLO_BELDELOR = new Color(216, 169, 40);
    private static final Color TEXTO = new Color(23, 33, 43);
    private static final Color TEXTO_SUAVE = new Color(104, 122, 137);
    private static final Color BORDE = new Color(202, 213, 222);
    private static final Color FONDO_SUAVE = new Color(247, 249, 251);
    private static final Color FONDO_NOTA = new Color(244, 247, 249);
    private static final Color FONDO_ADVERTENCIA = new Color(255, 249, 234);
    /**
     * Day-first patterns used by the two fecha overloads for every date and timestamp printed in
     * tables, fields, notes and the timeline's end labels.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter SOLO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Used only by verificarFigura, which recomputes each capture file's SHA-256 before deciding
     * whether the image may be embedded.
     */
    private final ServicioHashForense hash = new ServicioHashForense();

    /**
     * Public entry point. It passes no network snapshot, so section 13 either draws its graph from
     * the result itself or states that there is not enough network to draw.
     */
    public int generar(Path destino,
                       ResultadoAnalisisBase resultado,
                       List<EvidenciaCartograficaAnalitica> evidencias,
                       RegistroReporteAnalitico registro) {
        return generar(destino, resultado, evidencias, registro, null);
    }

    /**
     * Builds the whole document and saves it to destino, returning the final page count, which
     * includes the cover and the index page. destino, resultado and registro are required. A null
     * evidencias is replaced by an empty list, so every section can iterate the captures without
     * its own null check. Any IOException from PDFBox or the file system is rethrown as an
     * unchecked IllegalStateException. The try-with-resources closes the in-memory document
     * whether or not the save succeeds.
     */
    int generar(Path destino,
                ResultadoAnalisisBase resultado,
                List<EvidenciaCartograficaAnalitica> evidencias,
                RegistroReporteAnalitico registro,
                SnapshotRedRelacionalReporte redActual) {
        if (destino == null || resultado == null || registro == null) {
            throw new IllegalArgumentException("Los datos del reporte analítico están incompletos.");
        }
        List<EvidenciaCartograficaAnalitica> figuras = evidencias == null
                ? Collections.emptyList()
                : evidencias;
        try {
            // Creates any missing parent folders first. The path is made absolute so that a bare
            // file name still has a parent directory to resolve.
            Files.createDirectories(destino.toAbsolutePath().getParent());
            try (PDDocument doc = new PDDocument()) {
                configurarMetadatos(doc, resultado, registro);
                // The writer's constructor already adds page 1 without a header, and the cover is
                // painted on it by the next call.
                EscritorPDF w = new EscritorPDF(doc, registro.getUuidReporte());
                portada(w, resultado, registro);
                // Page 2 is reserved for the index now, because the page numbers of the sections
                // are only known after they have been written. The page stays blank until
                // completarIndice runs.
                w.reservarPaginaIndice();
                // The call order sets both the page order and the order of the index entries,
                // because each w.seccion call appends an entry at the moment its title is written.
                seccion01Objeto(w, resultado, registro);
                seccion02Entidades(w, resultado);
                seccion03UniversoCalidad(w, resultado);
                seccion04Resumen(w, resultado);
                seccion05Temporal(w, resultado);
                seccion06LlamadasSms(w, resultado);
                seccion07Gprs(w, resultado);
                seccion08Perfiles(w, resultado);
                seccion09Comparativo(w, resultado);
                seccion10ContactosRelaciones(w, resultado);
                seccion11ContactosComunes(w, resultado);
                seccion12Nexos(w, resultado);
                seccion13Red(w, resultado, redActual);
                seccion14Matrices(w, resultado);
                seccion15ActividadCruzada(w, resultado);
                seccion16Alternancias(w, resultado);
                seccion17Clusters(w, resultado, figuras);
                seccion18Geografia(w, resultado, figuras);
                seccion19Movilidad(w, resultado, figuras);
                seccion19BisViajesCoincidentes(w, resultado);
                seccion20Coincidencias(w, resultado, figuras);
                seccion21Evidencias(w, figuras, false);
                seccion22Hallazgos(w, resultado, figuras);
                seccion23Cronologia(w, resultado);
                seccion24Rankings(w, resultado);
                seccion25Metodologia(w, resultado);
                seccion26Limitaciones(w);
                seccion27Trazabilidad(w, resultado, registro, figuras);
                seccion28AnexoCartografico(w, figuras);
                seccion29AnexoEventos(w, resultado, figuras);
                seccion30Sintesis(w, resultado, figuras);
                // The last content stream must be closed before the index and the footers open new
                // streams on pages that already exist.
                w.cerrar();
                // Runs after every section has been written, so each index entry already holds the
                // page on which its title landed.
                w.completarIndice();
                // Footers print 'Página n de total', so they can only be added once the total page
                // count is final.
                escribirPiesFinales(doc, registro.getUuidReporte());
                doc.save(destino.toFile());
                return doc.getNumberOfPages();
            }
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo construir el Reporte Analítico PDF.", ex);
        }
    }

    /**
     * Fills the standard information dictionary and adds custom keys for the report UUID, the
     * analysis id, the dataset and configuration hashes and the template id. These values can then
     * be read from the file's properties without parsing any page content.
     */
    private void configurarMetadatos(PDDocument doc,
                                     ResultadoAnalisisBase resultado,
                                     RegistroReporteAnalitico registro) {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setTitle("BELDELOR - Reporte Analítico");
        info.setAuthor("BELDELOR");
        info.setSubject("Análisis " + resultado.getIdAnalisis());
        info.setKeywords("BELDELOR, análisis, telecomunicaciones, abonados, "
                + "relaciones, celdas, actividad temporal, cartografía, trazabilidad");
        info.setCustomMetadataValue("UUID_REPORTE", registro.getUuidReporte());
        info.setCustomMetadataValue("ID_ANALISIS", resultado.getIdAnalisis());
        info.setCustomMetadataValue("HASH_DATASET", registro.getHashDataset());
        info.setCustomMetadataValue("HASH_CONFIGURACION", registro.getHashConfiguracion());
        info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
        doc.setDocumentInformation(info);
    }

    /**
     * Passes an empty causa, so the cover uses the shorter layout without the extra highlighted
     * line. The entity and event counts come from the summary, and the period comes from periodo.
     */
    private void portada(EscritorPDF w,
                         ResultadoAnalisisBase r,
                         RegistroReporteAnalitico registro) throws IOException {
        w.portadaModerna(cargarLogo(), "REPORTE ANALÍTICO",
                "Análisis descriptivo, relacional, temporal y cartográfico de eventos", "",
                periodo(r), String.valueOf(r.getResumen().getEntidades()),
                String.valueOf(r.getResumen().getEventos()), r.getIdAnalisis(),
                registro.getFechaHora(), registro.getVersionBeldelor(),
                registro.getUuidReporte());
    }

    /**
     * The opening section. The wording of its paragraph depends on whether the run used per-number
     * representation, and the fields that follow repeat the registry and configuration values of
     * the run.
     */
    private void seccion01Objeto(EscritorPDF w,
                                 ResultadoAnalisisBase r,
                                 RegistroReporteAnalitico registro) throws IOException {
        w.seccion("1. Objeto y alcance del análisis");
        // Any level other than POR_NUMERO is described as consolidated per subscriber, both here
        // and in the methodology section.
        boolean porNumero = r.getConfiguracion().getNivelRepresentacion()
                == NivelRepresentacionAnalisis.POR_NUMERO;
        w.parrafo("El presente reporte documenta los resultados obtenidos a partir del universo "
                + "de eventos seleccionado en el Módulo Analítico de BELDELOR. "
                + (porNumero
                ? "El análisis se realizó con representación desagregada por número: cada número conocido de "
                + "los abonados seleccionados se trató como identidad analítica diferenciada, "
                + "conservando su abonado de origen."
                : "El análisis se realizó sobre entidades consolidadas, respetando la "
                + "asociación entre abonados, alias descriptivos y variantes numéricas "
                + "registradas en el sistema."));
        w.campo("Modo", registro.getModoAnalisis());
        w.campo("Representación", registro.getNivelRepresentacion());
        w.campo("Tipos incluidos", tiposIncluidos(r.getConfiguracion()));
        w.campo("Período", periodo(r));
        w.campo("Criterio espacial",
                r.getConfiguracion().getCriterioEspacial().getTextoVisible());
        w.campo("Ventana temporal",
                r.getConfiguracion().getVentanaTemporalMinutos() + " minutos");
        w.campo("Recurrencia mínima", String.valueOf(r.getConfiguracion().getRecurrenciaMinima()));
        w.nota("Todo resultado enumerado en las secciones de relaciones, actividad cruzada, "
                + "movilidad, clústeres y hallazgos procede de los motores analíticos ya "
                + "ejecutados. El generador del PDF no vuelve a determinar esos hallazgos.");
    }

    /**
     * Lists the analysed entities. The table layout follows the representation level: per-number
     * runs show the origin subscriber and the analysed number, while consolidated runs add a
     * column with every known numeric variant of the subscriber.
     */
    private void seccion02Entidades(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("2. Entidades analizadas");
        // An empty entity list prints one sentence and skips both the table and the explanatory
        // subsection.
        if (r.getEntidades().isEmpty()) {
            w.parrafo("No se registraron entidades en el universo analizado.");
            return;
        }
        boolean porNumero = r.getConfiguracion().getNivelRepresentacion()
                == NivelRepresentacionAnalisis.POR_NUMERO;
        List<List<String>> filas = new ArrayList<>();
        if (porNumero) {
            for (EntidadAnalitica e : r.getEntidades()) {
                filas.add(Arrays.asList(
                        String.valueOf(e.getIdAbonadoOrigen()),
                        e.getNumeroPrincipal(),
                        vacio(e.getAliasDescriptivo(), "-"),
                        e.isActivo() ? "Activo" : "Inactivo"));
            }
            // The column proportions add up to 1 and are fractions of the usable page width; the
            // last argument is the font size in points.
            w.tabla(Arrays.asList("Abonado origen", "Número analizado",
                            "Alias descriptivo", "Estado"), filas,
                    new float[]{0.18f, 0.29f, 0.36f, 0.17f}, 7.9f);
            w.subseccion("Representación desagregada por número");
            w.parrafo("En este nivel, cada número principal o variante numérica conocida de "
                    + "los abonados seleccionados se representa de manera independiente. "
                    + "Todos los números conservan la referencia al abonado real del que "
                    + "proceden. Cuando un evento asociado a un abonado no permite determinar "
                    + "de forma inequívoca qué variante intervino, el evento se conserva "
                    + "bajo su número principal para evitar pérdida del universo y esa decisión "
                    + "queda limitada a la representación analítica del evento.");
        } else {
            for (EntidadAnalitica e : r.getEntidades()) {
                filas.add(Arrays.asList(String.valueOf(e.getIdAbonadoOrigen()),
                        e.getNumeroPrincipal(), vacio(e.getAliasDescriptivo(), "-"),
                        variantes(e), e.isActivo() ? "Activo" : "Inactivo"));
            }
            w.tabla(Arrays.asList("ID abonado", "Número principal", "Alias descriptivo",
                            "Variantes numéricas", "Estado"), filas,
                    new float[]{0.08f, 0.19f, 0.20f, 0.40f, 0.13f}, 7.7f);
            w.subseccion("Consolidación analítica");
            w.parrafo("En el nivel de representación por abonado, el número principal y sus "
                    + "variantes numéricas se consideran identificadores de una misma entidad. "
                    + "Esta consolidación impide que una variante propia sea contabilizada como "
                    + "contacto externo y evita duplicaciones artificiales en los análisis relacionales.");
        }
    }

    /**
     * Every count and completeness indicator here is read from the precomputed summary; none of
     * them is recounted from events.
     */
    private void seccion03UniversoCalidad(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("3. Universo y calidad de los datos");
        ResumenUniversoAnalitico u = r.getResumen();
        w.kpis("Eventos", String.valueOf(u.getEventos()), "Entidades",
                String.valueOf(u.getEntidades()), "Contactos externos",
                String.valueOf(u.getContactosExternos()), "Celdas", String.valueOf(u.getCeldas()));
        w.subseccion("Distribución del universo");
        w.kpis("Llamadas", String.valueOf(u.getLlamadas()), "SMS", String.valueOf(u.getSms()),
                "GPRS", String.valueOf(u.getGprs()), "Otros", String.valueOf(u.getOtros()));
        // The figure is the four-bar chart from graficoTipos, scaled to fit inside a box of at
        // most 455×205 points.
        w.imagen(graficoTipos(u), 455f, 205f,
                "Figura 3.1 - Composición del universo por tipo de evento.");
        w.subseccion("Cobertura y completitud");
        // Each row is built by fila, which turns an int count into its text form next to the
        // indicator name.
        w.tabla(Arrays.asList("Indicador", "Cantidad"), Arrays.asList(
                fila("Eventos con coordenadas válidas", u.getEventosConCoordenadas()),
                fila("Eventos sin coordenadas válidas", u.getEventosSinCoordenadas()),
                fila("Eventos con celda", u.getEventosConCelda()),
                fila("Eventos sin celda", u.getEventosSinCelda()),
                fila("Fechas válidas", u.getFechasValidas()),
                fila("Fechas no reconocibles", u.getFechasInvalidas()),
                fila("Excluidos por período sin fecha válida",
                        u.getExcluidosPorPeriodoSinFechaValida())), new float[]{0.72f, 0.28f}, 8.2f);
        w.cajaNota("Los análisis cartográficos precisos dependen de la disponibilidad de coordenadas "
                + "y parámetros técnicos suficientes. Los registros incompletos se conservan en las "
                + "dimensiones en las que siguen siendo válidos, sin fabricar información faltante.");
    }

    /**
     * Executive summary. It mixes KPIs, a dashboard figure from GraficosReporteAnaliticoVisual, an
     * indicators table and up to five findings, and closes with a fixed disclaimer box.
     */
    private void seccion04Resumen(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("4. Resumen analítico ejecutivo");
        ResumenUniversoAnalitico u = r.getResumen();
        // The first entry of each list is printed as the predominant cell and the most frequent
        // contact, so the ranking shown here is simply the order of those lists. An empty list
        // prints 'No disponible' instead.
        ResultadoCeldaAnalitica celda = r.getCeldas().isEmpty()
                ? null : r.getCeldas().get(0);
        ResultadoContactoAnalitico contacto = r.getContactos().isEmpty()
                ? null : r.getContactos().get(0);
        w.kpis("Día de mayor actividad", fecha(r.getTemporal().getDiaPico()),
                "Franja predominante", hora(r.getTemporal().getHoraPico()),
                "Contactos comunes", String.valueOf(r.getRelacional().getContactosComunes().size()),
                "Coincidencias E-T", String.valueOf(
                        r.getActividadCruzada().getCoincidenciasEspacioTemporales().size()));
        w.imagen(GraficosReporteAnaliticoVisual.resumenCompleto(r), 455f, 255f,
                "Figura 4.1 - Tablero gráfico integral del ANÁLISIS COMPLETO.");
        w.subseccion("Indicadores principales");
        w.tabla(Arrays.asList("Indicador", "Resultado"), Arrays.asList(
                Arrays.asList("Eventos analizados", String.valueOf(u.getEventos())),
                Arrays.asList("Días activos", String.valueOf(r.getTemporal().getDiasActivos())),
                Arrays.asList("Celda predominante", celda == null ? "No disponible"
                        : celda.getIdCelda() + " (" + formatoPorcentaje(celda.getPorcentaje()) + ")"),
                Arrays.asList("Contacto más frecuente", contacto == null ? "No disponible"
                        : contacto.getNumeroMostrado() + " (" + contacto.getEventos() + " eventos)"),
                Arrays.asList("Clústeres descriptivos",
                        String.valueOf(r.getClusters().getClusters().size())),
                Arrays.asList("Hallazgos OBS", String.valueOf(r.getHallazgos().size()))),
                new float[]{0.42f, 0.58f}, 8.4f);
        w.subseccion("Observaciones destacadas");
        if (r.getHallazgos().getHallazgos().isEmpty()) {
            w.cajaNota("No se generaron observaciones analíticas bajo los criterios configurados.");
        } else {
            // At most five findings are listed here, and the note below appears only when there
            // are more. Example: with 7 findings, the first 5 are printed as bullets followed by
            // the note.
            int limite = Math.min(5, r.getHallazgos().getHallazgos().size());
            for (int i = 0; i < limite; i++) {
                ResultadoHallazgoAnalitico h = r.getHallazgos().getHallazgos().get(i);
                w.vineta(h.getIdHallazgo() + " - " + h.getDescripcion());
            }
            if (r.getHallazgos().getHallazgos().size() > limite) {
                w.nota("El cuerpo principal muestra una selección ejecutiva. "
                        + "El detalle completo permanece en la sección de hallazgos.");
            }
        }
        w.cajaFuerte("BELDELOR resume resultados medibles y patrones observados. No formula "
                + "conclusiones periciales ni atribuye intencionalidad; la valoración "
                + "corresponde al profesional interviniente.");
    }

    /**
     * General time analysis: KPIs, the first and last event, and five figures, of which four are
     * drawn in this class and one comes from GraficosReporteAnaliticoVisual.
     */
    private void seccion05Temporal(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("5. Análisis temporal general");
        // With no per-day counts, no figure could have data, so the KPIs and all five figures are
        // skipped and only the note is printed.
        if (r.getTemporal().getEventosPorDia().isEmpty()) {
            w.cajaNota("No existen eventos con fecha válida suficientes para construir "
                    + "distribuciones temporales.");
            return;
        }
        w.kpis("Días activos", String.valueOf(r.getTemporal().getDiasActivos()),
                "Promedio / día activo", formatoDecimal(r.getTemporal().getPromedioDiarioActivo()),
                "Hora pico", hora(r.getTemporal().getHoraPico()),
                "Actividad nocturna",
                String.valueOf(r.getTemporal().getEventosNocturnos()));
        w.campo("Primer evento", fecha(r.getResumen().getPrimerEvento()));
        w.campo("Último evento", fecha(r.getResumen().getUltimoEvento()));
        w.subseccion("Cantidad de eventos por día");
        w.parrafo("Cada punto representa la cantidad total de eventos registrada en una fecha "
                + "del período analizado. La línea punteada indica el promedio de eventos por día activo.");
        // The daily series, hourly bars, weekday bars and heatmap are drawn locally; the
        // cumulative evolution chart is drawn by the external chart class from the same temporal
        // result.
        w.imagen(graficoSerieDiaria(r), 455f, 220f,
                "Figura 5.1 - Cantidad de eventos registrados por día.");
        w.imagen(GraficosReporteAnaliticoVisual.evolucionAcumulada(r.getTemporal()),
                455f, 220f,
                "Figura 5.2 - Evolución acumulada de eventos durante el período analizado.");
        w.imagen(graficoHoras(r), 455f, 205f,
                "Figura 5.3 - Distribución de eventos por hora del día.");
        w.imagen(graficoDiaSemana(r), 455f, 205f,
                "Figura 5.4 - Distribución por día de la semana.");
        w.imagen(graficoHeatmap(r), 455f, 235f,
                "Figura 5.5 - Mapa de calor día/hora.");
        w.cajaNota("Los gráficos temporales permiten identificar concentración horaria, "
                + "recurrencias y cambios de patrón. Cada valor deriva del mismo universo "
                + "seleccionado y conserva trazabilidad hacia los eventos base.");
    }

    /**
     * Calls and SMS. Durations are shown only when they can be determined, and the contact table
     * is capped at 12 rows.
     */
    private void seccion06LlamadasSms(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("6. Llamadas y SMS");
        // The section applies when at least one call or SMS exists; if both counts are zero or
        // less, only the 'not applicable' note is printed.
        if (r.getResumen().getLlamadas() <= 0 && r.getResumen().getSms() <= 0) {
            w.cajaNota("No aplicable. No se registraron llamadas ni SMS dentro del universo seleccionado.");
            return;
        }
        // A total duration is printed only if at least one call had a usable duration, so a 0
        // total is never shown as if it had been measured.
        String durTotal = r.getComunicaciones().getLlamadasConDuracionValida() > 0
                ? duracion(r.getComunicaciones().getDuracionTotalSegundos())
                : "No determinable";
        w.kpis("Llamadas", String.valueOf(r.getComunicaciones().getLlamadas()),
                "SMS", String.valueOf(r.getResumen().getSms()),
                "Duración total", durTotal,
                "Contactos", String.valueOf(r.getContactos().size()));
        if (r.getComunicaciones().getLlamadasConDuracionValida() > 0) {
            w.campo("Llamadas con duración determinable",
                    String.valueOf(r.getComunicaciones().getLlamadasConDuracionValida()));
            w.campo("Duración promedio",
                    duracion(Math.round(r.getComunicaciones().getDuracionPromedioSegundos())));
            w.campo("Duración máxima",
                    duracion(r.getComunicaciones().getDuracionMaximaSegundos()));
        }
        // The technical metrics come from a cache keyed on this result. A null entry, or one with
        // no calls that have a duration, leaves out figure 6.1.
        MetricasComunicacionTecnicaVisual tecnica =
                CacheMetricasComunicacionTecnicaAnalisis.obtenerHistorico(r);
        if (tecnica != null && tecnica.getLlamadasConDuracion() > 0L) {
            w.imagen(GraficosReporteAnaliticoVisual.comunicacionesTecnica(tecnica),
                    455f, 205f,
                    "Figura 6.1 - Distribución de llamadas por rangos de duración.");
        }
        w.subseccion("Principales contrapartes de llamadas/SMS");
        // Only the first 12 contacts appear here; section 24 lists the same contacts again, up to
        // 25.
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas",
                        "SMS", "Días activos"), filasContactos(r.getContactos(), 12),
                new float[]{0.25f, 0.19f, 0.12f, 0.12f, 0.12f, 0.20f}, 7.5f);
        if (r.getContactos().size() > 12) {
            w.nota("Se muestran las 12 principales contrapartes. El ranking ampliado se "
                    + "incluye al final del reporte.");
        }
    }

    /**
     * GPRS activity per entity, kept apart from calls and SMS.
     */
    private void seccion07Gprs(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("7. Análisis GPRS");
        if (r.getResumen().getGprs() <= 0) {
            w.parrafo("No aplicable. No se registraron eventos GPRS en el universo seleccionado.");
            return;
        }
        w.campo("Eventos GPRS", String.valueOf(r.getResumen().getGprs()));
        List<List<String>> filas = new ArrayList<>();
        for (ResumenGprsEntidadAnalitica g : r.getResumenesGprsEntidades()) {
            // Entities without GPRS events are skipped. The table can still end up empty, in which
            // case tabla prints a single 'Sin registros' row.
            if (g.getEventos() <= 0) {
                continue;
            }
            filas.add(Arrays.asList(g.getEtiqueta(), String.valueOf(g.getEventos()),
                    String.valueOf(g.getDiasActivos()), String.valueOf(g.getCeldas()),
                    String.valueOf(g.getLocalidades()), fecha(g.getPrimera()),
                    fecha(g.getUltima())));
        }
        w.tabla(Arrays.asList("Entidad", "Eventos", "Días", "Celdas",
                        "Localidades", "Primera", "Última"), filas,
                new float[]{0.20f, 0.10f, 0.09f, 0.09f, 0.11f, 0.20f, 0.21f}, 7.1f);
        w.nota("GPRS se presenta separado de llamadas y SMS para evitar que su volumen "
                + "distorsione las métricas relacionales.");
    }





    /**
     * Writes one profile per entity summary, and each profile after the first starts on a new
     * page. The number, alias and variants are printed only when the summary's id matches an
     * analysed entity. The contact count is the deduplicated union from contarContactosEntidad.
     * The link table lists every nexus that involves this entity, showing the label of the other
     * side; when there is none, the subsection is left out.
     */
    private void seccion08Perfiles(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("8. Perfil individual por abonado");
        Map<Long, EntidadAnalitica> entidades = entidadesPorId(r);
        boolean primero = true;
        for (ResumenEntidadAnalitica p : r.getResumenesEntidades()) {
            if (!primero) w.saltoPagina();
            primero = false;
            EntidadAnalitica e = entidades.get(p.getIdAbonado());
            w.subseccion("Perfil analítico - " + p.getEtiqueta());
            w.kpis("Eventos", String.valueOf(p.getEventos()),
                    "Contactos", String.valueOf(contarContactosEntidad(r, p.getIdAbonado())),
                    "Celdas", String.valueOf(p.getCeldas()),
                    "Localidades", String.valueOf(p.getLocalidades()));
            if (e != null) {
                w.campo("Número principal", e.getNumeroPrincipal());
                w.campo("Alias descriptivo", vacio(e.getAliasDescriptivo(), "No consignado"));
                w.campo("Variantes", variantes(e));
            }
            w.campo("Primera actividad", fecha(p.getPrimera()));
            w.campo("Última actividad", fecha(p.getUltima()));
            w.campo("Días activos", String.valueOf(p.getDiasActivos()));
            w.campo("Llamadas / SMS / GPRS", p.getLlamadas() + " / " + p.getSms() + " / " + p.getGprs());

            List<List<String>> relaciones = new ArrayList<List<String>>();
            for (ResultadoNexoAnalitico n : r.getRelacional().getNexos()) {
                if (n.getIdEntidadA() != p.getIdAbonado() && n.getIdEntidadB() != p.getIdAbonado()) continue;
                // For a nexus A–B, the profile of A shows B and the profile of B shows A, so each
                // pair appears in both profiles.
                String otro = n.getIdEntidadA() == p.getIdAbonado() ? n.getEntidadB() : n.getEntidadA();
                relaciones.add(Arrays.asList(otro,
                        String.valueOf(n.getComunicacionesDirectas()),
                        String.valueOf(n.getContactosComunes()),
                        String.valueOf(n.getCeldasComunes()),
                        nullable(n.getCoincidenciasTemporales()),
                        nullable(n.getCoincidenciasEspacioTemporales()),
                        nullable(n.getSucesiones())));
            }
            if (!relaciones.isEmpty()) {
                w.subseccion("Indicadores de vinculación con otras entidades");
                w.tabla(Arrays.asList("Otra entidad", "Directas", "Contactos", "Celdas",
                                "Coinc. temporal", "Coinc. E-T", "Relevos"),
                        relaciones, new float[]{0.22f,0.10f,0.12f,0.10f,0.15f,0.14f,0.17f}, 6.8f);
            }
        }
    }

    /**
     * Counts the distinct displayed numbers among the common and exclusive contacts whose entity
     * ids include this subscriber. The set drops repeats, so a number listed in both lists, or
     * twice in one list, counts once. Example: common {X, Y} and exclusive {Y} give 2.
     */
    private int contarContactosEntidad(ResultadoAnalisisBase r, long idAbonado) {
        Set<String> numeros = new LinkedHashSet<String>();
        for (ResultadoContactoEntidadAnalitica c : r.getRelacional().getContactosComunes())
            if (c.getIdsEntidades().contains(idAbonado)) numeros.add(c.getNumeroMostrado());
        for (ResultadoContactoEntidadAnalitica c : r.getRelacional().getContactosExclusivos())
            if (c.getIdsEntidades().contains(idAbonado)) numeros.add(c.getNumeroMostrado());
        return numeros.size();
    }

    /**
     * Side-by-side counts for each entity. With fewer than two summaries there is nothing to
     * compare, so a single sentence replaces the table.
     */
    private void seccion09Comparativo(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("9. Análisis comparativo");
        if (r.getResumenesEntidades().size() < 2) {
            w.parrafo("No aplicable. El análisis actual contiene una sola entidad."); return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResumenEntidadAnalitica e : r.getResumenesEntidades())
            filas.add(Arrays.asList(e.getEtiqueta(), String.valueOf(e.getEventos()),
                    String.valueOf(e.getLlamadas()), String.valueOf(e.getSms()),
                    String.valueOf(e.getGprs()), String.valueOf(e.getDiasActivos()),
                    String.valueOf(e.getCeldas()), String.valueOf(e.getLocalidades())));
        w.tabla(Arrays.asList("Entidad", "Eventos", "Llamadas", "SMS", "GPRS", "Días", "Celdas", "Localidades"),
                filas, new float[]{0.22f,0.11f,0.11f,0.09f,0.09f,0.10f,0.10f,0.18f}, 7.1f);
    }

    /**
     * Relationship overview: KPIs, then direct relations between the analysed entities, then the
     * external contact ranking capped at 12 rows.
     */
    private void seccion10ContactosRelaciones(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("10. Contactos y relaciones");
        w.kpis("Relaciones directas", String.valueOf(r.getRelacional().getRelacionesDirectas().size()),
                "Contactos externos", String.valueOf(r.getResumen().getContactosExternos()),
                "Contactos comunes", String.valueOf(r.getRelacional().getContactosComunes().size()),
                "Contactos exclusivos", String.valueOf(r.getRelacional().getContactosExclusivos().size()));
        w.subseccion("Relaciones directas entre entidades analizadas");
        if (r.getRelacional().getRelacionesDirectas().isEmpty()) {
            w.cajaNota("No se registraron comunicaciones directas entre las entidades seleccionadas.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoRelacionDirectaAnalitica x : r.getRelacional().getRelacionesDirectas())
                filas.add(Arrays.asList(x.getEntidadA(), x.getEntidadB(), String.valueOf(x.getEventos()),
                        String.valueOf(x.getLlamadas()), String.valueOf(x.getSms()),
                        fecha(x.getPrimera()), fecha(x.getUltima())));
            w.tabla(Arrays.asList("Entidad A", "Entidad B", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filas, new float[]{0.19f,0.19f,0.09f,0.09f,0.08f,0.18f,0.18f}, 7.0f);
        }
        w.subseccion("Ranking de contactos externos");
        // Uses the detailed row builder, which adds first and last dates; like the simple builder,
        // it stops after 12 contacts.
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas", "SMS", "Primera", "Última", "Días"),
                filasContactosDetalladas(r.getContactos(), 12),
                new float[]{0.19f,0.14f,0.09f,0.09f,0.08f,0.16f,0.16f,0.09f}, 6.8f);
        if (r.getContactos().size() > 12)
            w.nota("El cuerpo principal muestra los 12 contactos de mayor actividad; el ranking ampliado queda en anexos.");
    }

    /**
     * Common contacts and then exclusive contacts, each capped at 12 rows and taken in list order,
     * followed by a fixed note on alias handling.
     */
    private void seccion11ContactosComunes(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("11. Contactos comunes");
        if (r.getRelacional().getContactosComunes().isEmpty()) {
            w.cajaNota("No se detectaron contactos externos comunes entre dos o más entidades analizadas.");
        } else {
            w.tabla(Arrays.asList("Contacto", "Entidades", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filasContactosEntidad(limitar(r.getRelacional().getContactosComunes(), 12)),
                    new float[]{0.17f,0.25f,0.09f,0.09f,0.08f,0.16f,0.16f}, 6.9f);
            if (r.getRelacional().getContactosComunes().size() > 12)
                w.nota("Se muestran los 12 contactos comunes de mayor prioridad visual.");
        }
        w.subseccion("Contactos exclusivos");
        if (r.getRelacional().getContactosExclusivos().isEmpty()) {
            w.parrafo("No se registraron contactos externos exclusivos bajo el universo actual.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoContactoEntidadAnalitica c : limitar(r.getRelacional().getContactosExclusivos(), 12))
                filas.add(Arrays.asList(c.getNumeroMostrado(), c.getEntidadExclusivaVisible(),
                        String.valueOf(c.getEventos()), String.valueOf(c.getLlamadas()),
                        String.valueOf(c.getSms()), fecha(c.getPrimera()), fecha(c.getUltima())));
            w.tabla(Arrays.asList("Contacto", "Entidad", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filas, new float[]{0.18f,0.24f,0.09f,0.09f,0.08f,0.16f,0.16f}, 6.8f);
            if (r.getRelacional().getContactosExclusivos().size() > 12)
                w.nota("Los contactos exclusivos restantes se conservan en los rankings y datos de respaldo.");
        }
        w.cajaNota("Control de alias: una variante perteneciente a un abonado no se presenta como "
                + "contacto externo de ese mismo abonado ni puede crear artificialmente un contacto común.");
    }

    /**
     * Pairwise indicators, each in its own column. nullable prints '-' for metrics the engine did
     * not supply, which keeps them apart from a real 0.
     */
    private void seccion12Nexos(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("12. Nexos entre abonados");
        if (r.getRelacional().getNexos().isEmpty()) {
            w.parrafo("No aplicable o sin pares de entidades disponibles para comparación."); return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoNexoAnalitico n : r.getRelacional().getNexos())
            filas.add(Arrays.asList(n.getEntidadA(), n.getEntidadB(),
                    String.valueOf(n.getComunicacionesDirectas()),
                    String.valueOf(n.getContactosComunes()),
                    String.valueOf(n.getCeldasComunes()),
                    nullable(n.getCoincidenciasTemporales()),
                    nullable(n.getCoincidenciasEspacioTemporales()),
                    nullable(n.getSucesiones())));
        w.tabla(Arrays.asList("A", "B", "Directas", "Contactos", "Celdas", "Coinc. temp.", "Coinc. E-T", "Sucesiones"),
                filas, new float[]{0.16f,0.16f,0.09f,0.10f,0.09f,0.13f,0.13f,0.14f}, 6.8f);
        w.nota("Los indicadores se presentan separados. BELDELOR no calcula un puntaje general de sospecha o vinculación.");
    }

    /**
     * Prefers the operator's current network view when a snapshot with a raster image is supplied:
     * it prints that image with its KPIs and filters, documents the bases of the relations and
     * returns. Otherwise it draws graficoRed from the result, unless there are fewer than two
     * entities and no common contacts, in which case there is nothing to connect.
     */
    private void seccion13Red(EscritorPDF w, ResultadoAnalisisBase r, SnapshotRedRelacionalReporte redActual) throws IOException {
        w.seccion("13. Red de relaciones");
        if (redActual != null && redActual.tieneRaster()) {
            w.kpis("NODOS VISIBLES", String.valueOf(redActual.getNodosVisibles()),
                    "RELACIONES", String.valueOf(redActual.getRelacionesVisibles()),
                    "VISTA", redActual.getVista(),
                    "BASES", redActual.tieneFundamento() ? "Documentadas" : "No disponibles");
            w.imagen(redActual.getRasterPng(), 455f, 335f,
                    "Figura 13.1 - RED actual conservando la disposición visible del operador.");
            w.nota("La posición visual de los nodos puede haber sido ajustada manualmente por el operador. "
                    + "No representa distancia geográfica ni intensidad, salvo que una métrica o leyenda lo indique expresamente. "
                    + "Filtros visuales: " + redActual.getFiltros());
            escribirFundamentoRedActual(w, redActual.getFundamento());
            return;
        }
        if (r.getEntidades().size() < 2 && r.getRelacional().getContactosComunes().isEmpty()) {
            w.parrafo("No se dispone de una red relacional suficiente para representar."); return;
        }
        w.imagen(graficoRed(r), 455f, 335f,
                "Figura 13.1 - Red descriptiva de entidades y principales contactos comunes.");
        w.nota("No se encontraba disponible un raster vigente de la RED actual al emitir el paquete; "
                + "se utiliza la representación documental compatible del resultado analítico. El tamaño y disposición "
                + "de los nodos se utilizan únicamente para mejorar la legibilidad.");
    }

    /**
     * Static and package-visible; it depends only on its two arguments. A null or empty
     * fundamentals document prints nothing. At most 16 rows are shown, and a note points to the
     * full detail when there are more. The closing note depends on two flags: complete references
     * with an exhaustive plan get one note, incomplete references get another, and complete
     * references without a plan get no closing note.
     */
    static void escribirFundamentoRedActual(EscritorPDF w, DocumentoFundamentoRedRelacional doc)
            throws IOException {
        if (doc == null || doc.getFundamentos().isEmpty()) return;
        w.subseccion("Fundamento de las relaciones representadas");
        w.parrafo("Una relación indirecta no equivale a una comunicación directa. Puede derivar, según el resultado "
                + "calculado, de contactos comunes, coincidencias de espacio, coincidencias de tiempo, coincidencias espacio-tiempo y/o sucesiones. "
                + "Una sucesión indica que la actividad de una entidad fue seguida por actividad de otra dentro de la ventana temporal configurada; "
                + "por sí sola no demuestra transferencia de equipos, identidad común ni causalidad.");
        List<List<String>> filas = new ArrayList<List<String>>();
        int limite = Math.min(16, doc.getFundamentos().size());
        for (int i = 0; i < limite; i++) {
            DocumentoFundamentoRedRelacional.FilaFundamento f = doc.getFundamentos().get(i);
            filas.add(Arrays.asList(String.valueOf(f.getNumeroRelacion()), vacioEstatico(f.getEntidadA()),
                    vacioEstatico(f.getEntidadB()), vacioEstatico(f.getClaseRelacion()),
                    vacioEstatico(f.getFundamento()), String.valueOf(f.getCantidad())));
        }
        w.tabla(Arrays.asList("Rel.", "Entidad A", "Entidad B", "Clase", "Fundamento", "Cant."),
                filas, new float[]{0.07f,0.19f,0.19f,0.15f,0.29f,0.11f}, 6.8f);
        if (doc.getFundamentos().size() > limite)
            w.nota("Se muestra un resumen. El detalle completo se conserva en las hojas RED - RELACIONES y RED - REFERENCIAS del XLSX del paquete.");
        if (doc.isReferenciasCompletas() && doc.tienePlanReferenciasExhaustivas())
            w.nota("Las referencias probatorias de la RED se resuelven mediante los criterios exactos de cada fundamento "
                    + "contra las fuentes de verdad y se documentan en la hoja RED - REFERENCIAS del XLSX del paquete.");
        else if (!doc.isReferenciasCompletas())
            w.nota("Al menos un criterio de la RED no dispone de resolución exhaustiva verificable. "
                    + "El paquete no presenta evidencias de muestra como si fueran el universo probatorio completo.");
    }

    /**
     * Returns the trimmed value, or '-' for null or blank input. The instance method vacio does
     * the same with a caller-chosen replacement.
     */
    private static String vacioEstatico(String valor) {
        return valor == null || valor.trim().isEmpty() ? "-" : valor.trim();
    }

    /**
     * Writes one subsection per matrix metric, in the enum's declaration order. A missing matrix,
     * or one with fewer than two entities, replaces all of them with a single sentence.
     */
    private void seccion14Matrices(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("14. Matrices de coincidencia");
        ResultadoMatrizRelacional m = r.getRelacional().getMatriz();
        if (m == null || m.getCantidadEntidades() < 2) {
            w.parrafo("No aplicable. Se requieren al menos dos entidades."); return;
        }
        for (MetricaMatrizRelacional metrica : MetricaMatrizRelacional.values()) {
            w.subseccion(metrica.getTextoVisible());
            // A metric that is not available keeps its heading, so the reader can see which matrix
            // was not computed in this run.
            if (!m.isMetricaDisponible(metrica)) {
                w.parrafo("Métrica no disponible en la ejecución actual.");
                continue;
            }
            w.tablaMatriz(m, metrica);
            if (metrica.isDireccional())
                w.nota("En esta matriz la fila representa la entidad precedente y la columna la entidad siguiente.");
        }
    }

    /**
     * Cross-entity timing: totals, a comparative timeline figure and up to 14 successions.
     */
    private void seccion15ActividadCruzada(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("15. Actividad temporal cruzada");
        ResultadoActividadCruzada a = r.getActividadCruzada();
        // Needs two entities, since every indicator in this section compares pairs.
        if (r.getEntidades().size() < 2) {
            w.cajaNota("No aplicable. Se requieren al menos dos entidades."); return;
        }
        int temporales = 0;
        // Adds up the per-pair counts into one total, treating a null count as 0. Example: {A-B:
        // 3, A-C: null, B-C: 2} gives 5.
        for (Integer v : a.getCoincidenciasTemporalesPorPar().values())
            temporales += v == null ? 0 : v.intValue();
        w.kpis("Coincidencias temporales", String.valueOf(temporales),
                "Coincidencias E-T", String.valueOf(a.getCoincidenciasEspacioTemporales().size()),
                "Relevos de actividad", String.valueOf(a.getSucesiones().size()),
                "Actividad alternada", String.valueOf(a.getAlternancias().size()));
        w.imagen(graficoTimeline(r), 455f, 250f,
                "Figura 15.1 - Línea de tiempo comparada de actividad observada por entidad.");
        if (!a.getSucesiones().isEmpty()) {
            List<List<String>> filas = new ArrayList<List<String>>();
            // Takes up to 14 successions in list order; the note after the table is shown only
            // when more were found.
            for (ResultadoSucesionAnalitica s : limitar(a.getSucesiones(), 14))
                filas.add(Arrays.asList(s.getPrecedente(), s.getSiguiente(),
                        intervalo(s.getIntervaloSegundos()),
                        vacio(s.getRelacionEspacial(), "-"), s.getOcurrenciaVisible()));
            w.subseccion("Relevos de actividad destacados");
            w.parrafo("Un relevo describe que el último evento observado de una entidad es seguido por "
                    + "actividad observada de otra dentro del intervalo temporal configurado. No implica por sí mismo apagado o encendido real de dispositivos.");
            w.tabla(Arrays.asList("Actividad precedente", "Actividad siguiente", "Diferencia",
                    "Relación espacial", "Ocurrencia"), filas,
                    new float[]{0.21f,0.21f,0.13f,0.30f,0.15f}, 7.0f);
            if (a.getSucesiones().size() > 14)
                w.nota("Se muestran 14 relevos representativos. El detalle completo permanece trazado en hallazgos y eventos relacionados.");
        }
    }

    /**
     * Recurring A→B→A patterns. The explanatory paragraph and the closing note are always printed;
     * the table appears only when at least one pattern exists.
     */
    private void seccion16Alternancias(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("16. Actividad alternada");
        w.parrafo("Esta sección identifica patrones recurrentes A→B→A en los que la actividad "
                + "observada de una entidad es seguida por actividad de otra y posteriormente vuelve a "
                + "registrarse actividad de la primera. Cada transición consecutiva debe producirse "
                + "dentro de la ventana temporal configurada para el análisis.");
        if (r.getActividadCruzada().getAlternancias().isEmpty()) {
            w.parrafo("No se detectaron patrones recurrentes de actividad alternada bajo la configuración actual.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoAlternanciaAnalitica a : r.getActividadCruzada().getAlternancias())
                filas.add(Arrays.asList(a.getEntidadesVisible(), a.getPatronVisible(),
                        String.valueOf(a.getOcurrencias()),
                        intervalo(Math.round(a.getVentanaMediaSegundos())),
                        a.getAmbitoEspacialVisible()));
            w.tabla(Arrays.asList("Entidades", "Patrón observado", "Repeticiones",
                            "Duración media A→B→A", "Coincidencia espacial"),
                    filas, new float[]{0.20f,0.20f,0.12f,0.18f,0.30f}, 7.0f);
        }
        w.nota("La duración media A→B→A corresponde al tiempo transcurrido entre el primer evento "
                + "de A y el siguiente evento de A que completa el patrón. La detección describe una "
                + "secuencia de actividad observada y no permite afirmar por sí sola apagado, encendido, uso alternativo ni identidad de dispositivos o personas.");
    }

    /**
     * Cluster table followed by at most one map capture of a cluster and a fixed warning box.
     */
    private void seccion17Clusters(EscritorPDF w, ResultadoAnalisisBase r,
                                   List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("17. Clústeres detectados");
        if (r.getClusters().getClusters().isEmpty()) {
            w.cajaNota("No se detectaron agrupamientos que alcanzaran los umbrales configurados."); return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoClusterAnalitico c : r.getClusters().getClusters())
            filas.add(Arrays.asList(c.getIdCluster(), c.getTipo().getTextoVisible(),
                    c.getMiembrosVisible(), c.getCriterios().replace("?2", ">=2"),
                    String.valueOf(c.getEventosRelacionados())));
        w.tabla(Arrays.asList("ID", "Tipo", "Miembros", "Criterios", "Eventos"), filas,
                new float[]{0.12f,0.15f,0.26f,0.37f,0.10f}, 6.8f);
        // Embeds at most one capture: the latest one whose type is either of the two cluster
        // types.
        insertarEvidenciasContextuales(w, evidencias, "Captura cartográfica de clúster",
                1, TipoEvidenciaCartograficaAnalitica.CLUSTER_GEOGRAFICO,
                TipoEvidenciaCartograficaAnalitica.CLUSTER_MIXTO);
        w.cajaAdvertencia("Los clústeres son agrupamientos analíticos construidos con criterios "
                + "explícitos. No constituyen categorizaciones personales, organizacionales ni criminales.");
    }





    /**
     * Result of verificarFigura: a status text for tables and notes, and the image bytes. bytes is
     * never null; it is empty whenever the capture must not be embedded, which callers check with
     * length > 0.
     */
    private static final class IntegridadFigura {
        final String estado;
        final byte[] bytes;

        IntegridadFigura(String e, byte[] b) {
            estado = e;
            bytes = b == null ? new byte[0] : b;
        }
    }

    /*
     * Sector: 18. Análisis celular y geográfico
     */
    private void seccion18Geografia(EscritorPDF w, ResultadoAnalisisBase r,
            List<EvidenciaCartograficaAnalitica> evidencias)
            throws IOException {
        // Leads with the first cell of the list as the principal cell, then at most one
        // predominant-cell capture, then rankings of cells, localities and provinces.
        w.seccion("18. Análisis celular y geográfico");
        if (r.getCeldas().isEmpty()) {
            w.cajaNota("No existen celdas identificadas en el universo analizado.");
            return;
        }
        w.kpis("Celdas", String.valueOf(r.getResumen().getCeldas()), "Localidades",
                String.valueOf(r.getResumen().getLocalidades()), "Celda principal",
                r.getCeldas().get(0).getIdCelda(), "Eventos celda principal",
                String.valueOf(r.getCeldas().get(0).getEventos()));
        // The returned count decides whether the hint about preparing a capture is printed. A
        // capture that was selected but fails verification still counts, because it was selected.
        int figurasPredominantes = insertarEvidenciasContextuales(w, evidencias, "Celda predominante en mapa", 1,
                TipoEvidenciaCartograficaAnalitica.CELDA_PREDOMINANTE);
        if (figurasPredominantes == 0)
            w.nota(
                    "No se incorporó una captura CART de la celda predominante. La tabla conserva el resultado cuantitativo; la captura puede prepararse desde Análisis > Celdas y geografía > Ver en mapa > Capturar y luego Incorporar captura al reporte.");
        w.subseccion("Celdas más utilizadas");
        w.tabla(Arrays.asList("Celda", "Localidad", "Provincia", "Eventos", "%", "Primera", "Última"),
                filasCeldas(r.getCeldas(), 12), new float[] { .18f, .18f, .16f, .11f, .08f, .145f, .145f }, 6.5f);
        if (r.getCeldas().size() > 12)
            w.nota(
                    "El ranking completo de celdas se deriva a la sección de rankings para preservar una lectura ejecutiva.");
        w.subseccion("Localidades principales");
        // rankingLocalidades already stops at 25 entries; only the first 10 of those are shown
        // here.
        w.tabla(Arrays.asList("Localidad", "Eventos"), limitar(rankingLocalidades(r), 10), new float[] { .72f, .28f },
                8);
        w.subseccion("Provincias");
        // Provinces are not trimmed further, so up to 25 rows can appear.
        w.tabla(Arrays.asList("Provincia", "Eventos"), rankingProvincias(r), new float[] { .72f, .28f }, 8);
    }

    /*
     * Sector: 19. Zonas y movilidad
     */
    private void seccion19Movilidad(EscritorPDF w, ResultadoAnalisisBase r,
            List<EvidenciaCartograficaAnalitica> evidencias)
            throws IOException {
        // Trips and cell transitions. The counts shown come partly from the mobility result and
        // partly from the split of transitions done here.
        w.seccion("19. Zonas y movilidad");
        if (r.getMovilidad().getTransiciones().isEmpty()) {
            w.cajaNota("No se observaron transiciones entre celdas suficientes para esta sección.");
            return;
        }
        // Splits transitions three ways. Micro cell changes are only counted. Relevant moves go to
        // one list, and everything else, including transitions without a type, goes to the local
        // list; both lists feed the highlight table.
        int microcambios = 0;
        java.util.List<ResultadoTransicionMovilidadAnalitica> locales = new java.util.ArrayList<>();
        java.util.List<ResultadoTransicionMovilidadAnalitica> relevantes = new java.util.ArrayList<>();
        for (ResultadoTransicionMovilidadAnalitica t : r.getMovilidad().getTransiciones()) {
            TipoMovilidadAnalitica tipo = t.getTipoMovilidad();
            if (tipo == TipoMovilidadAnalitica.MICROCAMBIO_CELULAR) {
                microcambios++;
            } else if (tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE) {
                relevantes.add(t);
            } else {
                locales.add(t);
            }
        }
        // The trip count and the total of cell changes come from the mobility result, while the
        // relevant-transition and micro-change counts come from the split above.
        w.kpis("Viajes relevantes", String.valueOf(r.getMovilidad().getViajes().size()), "Cambios de celda",
                String.valueOf(r.getMovilidad().getTotalCambiosCelda()), "Transiciones relevantes",
                String.valueOf(relevantes.size()), "Microcambios", String.valueOf(microcambios));
        w.campo("Retornos observados", String.valueOf(r.getMovilidad().getTotalRetornos()));
        w.parrafo(
                "BELDELOR distingue entre viajes y transiciones. Un viaje agrupa como una única unidad analítica los cambios de celda que integran un mismo episodio territorial, incluidos tramos locales y microcambios intermedios. Las transiciones conservan el detalle técnico de cada tramo. La línea que pueda representarse entre antenas sólo expresa secuencia observada y no equivale a una trayectoria GPS exacta.");
        if (!r.getMovilidad().getViajes().isEmpty()) {
            w.subseccion("Viajes relevantes detectados");
            java.util.List<List<String>> viajes = new java.util.ArrayList<>();
            // The first 8 trips in list order. Trip captures, up to two, are inserted after this
            // table and only when at least one trip exists.
            for (ResultadoViajeAnalitico v : limitar(r.getMovilidad().getViajes(), 8)) {
                viajes.add(Arrays.asList(v.getIdViaje(), v.getEntidad(), v.getOrigenVisible(), v.getDestinoVisible(),
                        fecha(v.getInicio()), fecha(v.getFin()), v.getDuracionVisible(),
                        v.getDistanciaDirectaVisible(), v.getDistanciaAcumuladaVisible(),
                        String.valueOf(v.getTramos())));
            }
            w.tabla(Arrays.asList("Viaje", "Entidad", "Origen", "Destino", "Inicio", "Fin", "Duración",
                    "Dist. directa", "Dist. acumulada", "Tramos"), viajes,
                    new float[] { .08f, .13f, .13f, .13f, .10f, .10f, .08f, .08f, .09f, .08f }, 5.9f);
            if (r.getMovilidad().getViajes().size() > 8) {
                w.nota(
                        "Se muestran los 8 primeros viajes relevantes en orden temporal. El detalle completo permanece en el XLSX analítico.");
            }
            insertarEvidenciasContextuales(w, evidencias, "Recorrido representado cartográficamente", 2,
                    TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE);
        }
        // Only the local lists built above are sorted, by occurrences from highest to lowest, so
        // the result's own transition list keeps its order.
        Comparator<ResultadoTransicionMovilidadAnalitica> cmp = Comparator
                .comparingInt(ResultadoTransicionMovilidadAnalitica::getOcurrencias).reversed();
        relevantes.sort(cmp);
        locales.sort(cmp);
        List<List<String>> filas = new ArrayList<>();
        // Relevant transitions come first, then local ones, up to 6 of each, so the table holds at
        // most 12 rows.
        for (ResultadoTransicionMovilidadAnalitica t : limitar(relevantes, 6))
            filas.add(filaMovilidad(t));
        for (ResultadoTransicionMovilidadAnalitica t : limitar(locales, 6))
            filas.add(filaMovilidad(t));
        if (!filas.isEmpty()) {
            w.subseccion("Transiciones destacadas del detalle técnico");
            w.tabla(Arrays.asList("Entidad", "Clasificación", "Desde", "Hacia", "Distancia", "Ocurrencias",
                    "Inicio observado", "Fin observado"), filas,
                    new float[] { .14f, .13f, .15f, .15f, .09f, .09f, .13f, .12f }, 6.35f);
        }
        w.cajaAdvertencia(
                "Las distancias se calculan entre coordenadas de celdas. La distancia acumulada suma tramos observados y la distancia directa une origen y destino; ninguna representa el camino físico exacto.");
    }

    /**
     * One table row per transition; a transition with no type gets an empty classification cell.
     */
    private List<String> filaMovilidad(ResultadoTransicionMovilidadAnalitica t) {
        TipoMovilidadAnalitica tipo = t.getTipoMovilidad();
        return Arrays.asList(t.getEntidad(), tipo == null ? "" : tipo.getTextoVisible(),
                t.getDesdeVisible(), t.getHaciaVisible(), t.getDistanciaVisible(),
                String.valueOf(t.getOcurrencias()), fecha(t.getPrimera()), fecha(t.getUltima()));
    }

    /*
     * Sector: 19 bis. Viajes coincidentes y patrones recurrentes
     */
    private void seccion19BisViajesCoincidentes(EscritorPDF w, ResultadoAnalisisBase r)
            throws IOException {
        // Reads the cached trip comparison for this result. Without one, the whole section is left
        // out, including its title and its index entry.
        SnapshotViajesCoincidentesAnalitico snapshot = CacheResultadosViajesCoincidentesAnalisis.obtener(r);
        if (snapshot == null)
            return;
        w.seccion("19 bis. Viajes coincidentes y patrones recurrentes");
        w.kpis("COINCIDENCIAS", String.valueOf(snapshot.getCoincidencias().size()), "PATRONES",
                String.valueOf(snapshot.getPatrones().size()), "PARES CANDIDATOS",
                String.valueOf(snapshot.getParesCandidatos()), "VENTANA",
                snapshot.getVentanaTemporalMinutos() + " min");
        w.campo("Nivel territorial máximo", snapshot.getNivelTerritorialVisible());
        w.campo("Proximidad geográfica", String.format(Locale.ROOT, "%.1f km", snapshot.getProximidadKm()));
        w.campo("Alcance documentado", snapshot.getAlcanceVisible());
        w.campo("Repeticiones mínimas para patrones", String.valueOf(snapshot.getRepeticionesMinimas()));
        // The truncation warning is placed before any table, so that partial lists are not read as
        // complete.
        if (snapshot.isResultadosTruncados()) {
            w.cajaAdvertencia(
                    "La comparación de viajes quedó acotada por seguridad/rendimiento. Las coincidencias y patrones documentados pueden representar un subconjunto del universo candidato.");
        }
        if (snapshot.getCoincidencias().isEmpty()) {
            w.cajaNota("No se detectaron coincidencias de viajes bajo la configuración documental vigente.");
        } else {
            w.subseccion("Coincidencias de viajes detectadas");
            List<List<String>> filas = new ArrayList<>();
            // The first 12 coincidences. The description, delta and period cells are formatted by
            // PresentacionViajesCoincidentesAnaliticos.
            for (ResultadoCoincidenciaViajeAnalitico c : limitar(snapshot.getCoincidencias(), 12)) {
                filas.add(Arrays.asList(c.getTipoVisible(),
                        c.getEntidadA() + " · " + c.getViajeA(), c.getEntidadB() + " · " + c.getViajeB(),
                        PresentacionViajesCoincidentesAnaliticos.descripcion(c),
                        PresentacionViajesCoincidentesAnaliticos.deltaRelevante(c),
                        PresentacionViajesCoincidentesAnaliticos.periodo(c)));
            }
            w.tabla(Arrays.asList("Tipo", "Entidad / viaje A", "Entidad / viaje B", "Coincidencia observada",
                    "Δ relevante", "Período"), filas, new float[] { .14f, .17f, .17f, .24f, .12f, .16f }, 6.1f);
            if (snapshot.getCoincidencias().size() > 12)
                w.nota(
                        "Se muestran 12 coincidencias representativas. El XLSX del paquete conserva el detalle documental completo de la vista calculada.");
        }
        if (!snapshot.getPatrones().isEmpty()) {
            w.subseccion("Patrones recurrentes de viajes coincidentes");
            List<List<String>> filas = new ArrayList<>();
            for (ResultadoPatronViajesCoincidentesAnalitico p : limitar(snapshot.getPatrones(), 10)) {
                filas.add(Arrays.asList(p.getTipoVisible(), p.getEntidadA() + " / " + p.getEntidadB(),
                        String.valueOf(p.getRepeticiones()), String.valueOf(p.getViajesUnicos()),
                        p.getTerritorioOrigen(), p.getTerritorioDestino(), fecha(p.getPrimera()), fecha(p.getUltima())));
            }
            w.tabla(Arrays.asList("Patrón", "Entidades", "Repet.", "Viajes", "Territorio origen",
                    "Territorio destino", "Primera", "Última"), filas,
                    new float[] { .15f, .16f, .08f, .07f, .16f, .16f, .11f, .11f }, 5.9f);
            if (snapshot.getPatrones().size() > 10)
                w.nota(
                        "El XLSX conserva el listado completo de patrones recurrentes calculados para este alcance.");
        }
        // Groups come from a separate cache. When that entry is missing, only this subsection is
        // dropped and the closing warning is still printed.
        SnapshotGruposViajesCoincidentesAnalitico grupos = CacheGruposViajesCoincidentesAnalisis.obtener(r);
        if (grupos != null) {
            w.subseccion("Grupos de viajes coincidentes");
            w.kpis("GRUPOS", String.valueOf(grupos.getGrupos().size()), "MÍNIMO ENTIDADES",
                    String.valueOf(grupos.getMinimoEntidades()), "FIRMAS EVALUADAS",
                    String.valueOf(grupos.getFirmasEvaluadas()), "ESTADO",
                    grupos.isResultadosAcotados() ? "ACOTADO" : "COMPLETO");
            if (grupos.getGrupos().isEmpty()) {
                w.cajaNota("No se detectaron grupos colectivos bajo la configuración vigente.");
            } else {
                List<List<String>> filasGrupos = new ArrayList<>();
                for (ResultadoGrupoViajesCoincidentesAnalitico g : limitar(grupos.getGrupos(), 10)) {
                    // Territory cell: the destination when the origin is empty, the origin when
                    // the destination is empty, otherwise 'origin → destination', whose arrow
                    // normalizarPdf later prints as '>'. If both are empty, the cell is empty.
                    String territorio = g.getTerritorioOrigen().isEmpty()
                            ? g.getTerritorioDestino()
                            : g.getTerritorioDestino().isEmpty()
                                    ? g.getTerritorioOrigen()
                                    : g.getTerritorioOrigen() + " → " + g.getTerritorioDestino();
                    filasGrupos.add(Arrays.asList(g.getId(), g.getTipoVisible(),
                            String.valueOf(g.getCantidadEntidades()), g.getEntidadesVisible(),
                            String.valueOf(g.getCantidadViajes()), territorio,
                            String.valueOf(g.getParesCompatibles()),
                            PresentacionViajesCoincidentesAnaliticos.duracion(g.getDiferenciaMaximaSegundos()),
                            fecha(g.getDesde()), fecha(g.getHasta())));
                }
                w.tabla(Arrays.asList("Grupo", "Tipo", "Entidades", "Integrantes", "Viajes", "Territorio", "Pares",
                        "Δ máx.", "Desde", "Hasta"), filasGrupos,
                        new float[] { .08f, .13f, .07f, .18f, .07f, .16f, .06f, .08f, .085f, .085f }, 5.65f);
                if (grupos.getGrupos().size() > 10)
                    w.nota("Se muestran 10 grupos representativos. El XLSX conserva el listado completo calculado.");
            }
            if (grupos.isResultadosAcotados())
                w.cajaAdvertencia(
                        "La detección colectiva fue acotada por protección de rendimiento o heredó una vista de coincidencias acotada; los grupos documentados pueden ser parciales.");
        }
        w.cajaAdvertencia(
                "Una coincidencia o recurrencia de viajes describe compatibilidad temporal y territorial entre observaciones registradas. No demuestra por sí sola viaje conjunto, encuentro físico, ruta exacta ni causalidad.");
    }

    /*
     * Sector: 20. Coincidencias espacio-temporales
     */
    private void seccion20Coincidencias(EscritorPDF w, ResultadoAnalisisBase r,
            List<EvidenciaCartograficaAnalitica> evidencias)
            throws IOException {
        // Spatio-temporal coincidences, with captures placed before the table.
        w.seccion("20. Coincidencias espacio-temporales");
        List<ResultadoCoincidenciaAnalitica> lista = r.getActividadCruzada().getCoincidenciasEspacioTemporales();
        w.kpis("Criterio espacial", r.getConfiguracion().getCriterioEspacial().getTextoVisible(), "Ventana temporal",
                r.getConfiguracion().getVentanaTemporalMinutos() + " min", "Coincidencias",
                String.valueOf(lista.size()), "Entidades", String.valueOf(r.getResumen().getEntidades()));
        // The KPIs are written before the empty check, so the criterion and the time window are
        // documented even when nothing was found.
        if (lista.isEmpty()) {
            w.cajaNota("No se detectaron coincidencias espacio-temporales bajo el criterio seleccionado.");
            return;
        }
        // Up to two coincidence captures are placed before the table.
        insertarEvidenciasContextuales(w, evidencias, "Coincidencia representada cartográficamente", 2,
                TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIO_TEMPORAL);
        List<List<String>> filas = new ArrayList<>();
        for (ResultadoCoincidenciaAnalitica c : limitar(lista, 16)) {
            filas.add(Arrays.asList(c.getIdCoincidencia(), c.getEntidadesVisible(), c.getEventosVisible(),
                    fecha(c.getMomentoA()), fecha(c.getMomentoB()), intervalo(c.getDiferenciaSegundos()),
                    c.getCriterioEspacial().getTextoVisible(), c.getDescripcionEspacial()));
        }
        w.tabla(Arrays.asList("ID", "Entidades", "Eventos", "Momento A", "Momento B", "Dif.", "Criterio",
                "Descripción"), filas, new float[] { .10f, .14f, .11f, .14f, .14f, .08f, .13f, .16f },
                6.4f);
        if (lista.size() > 16)
            w.nota(
                    "Se muestran 16 coincidencias representativas. El resto permanece trazado en hallazgos y eventos relacionados.");
        w.cajaFuerte(
                "Una coincidencia espacio-temporal expresa compatibilidad entre eventos dentro de la ventana y criterio seleccionados. No acredita por sí sola posición exacta ni presencia física conjunta.");
    }

    /*
     * Sector: 21. Capturas cartográficas analíticas
     */
    private void seccion21Evidencias(EscritorPDF w, List<EvidenciaCartograficaAnalitica> evidencias, boolean todas)
            throws IOException {
        // Inventory of every incorporated capture. The images themselves are reproduced in section
        // 28.
        w.seccion("21. Capturas cartográficas analíticas");
        if (evidencias.isEmpty()) {
            w.cajaNota(
                    "No se seleccionaron capturas cartográficas CART-xxxx para esta emisión. BELDELOR no genera imágenes cartográficas artificiales ni sustituye la selección visual realizada por el operador en el Mapa Analítico independiente.");
            return;
        }
        w.parrafo(
                "Las capturas CART incorporadas por el operador se insertan en las secciones temáticas que corresponden a su significado analítico. Esta sección funciona como inventario documental; el Anexo Cartográfico reproduce todas las imágenes incluidas junto con sus datos de trazabilidad e integridad.");
        List<List<String>> filas = new ArrayList<>();
        // Each capture is checked again here, so the Integridad column reflects the hash check at
        // the moment this table is written.
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            IntegridadFigura integridad = verificarFigura(e);
            filas.add(Arrays.asList(e.getCodigo(), e.getTipo().getTextoVisible(), ubicacionTematica(e.getTipo()),
                    vacio(e.getReferenciaOrigen(), "-"), vacio(e.getEntidades(), "-"),
                    String.valueOf(e.getIdsEventos().size()), integridad.estado));
        }
        w.tabla(Arrays.asList("Código", "Tipo", "Ubicación", "Referencia", "Entidades", "Eventos", "Integridad"), filas,
                new float[] { .10f, .18f, .14f, .16f, .18f, .09f, .15f }, 6.6f);
        w.cajaNota(
                "Sólo las capturas marcadas para incorporación al momento de emitir el reporte forman parte de esta tabla y del Anexo Cartográfico.");
    }

    // Inserts the most recent captures of the admitted types (up to the limit), in their original order.
    private int insertarEvidenciasContextuales(EscritorPDF w, List<EvidenciaCartograficaAnalitica> evidencias,
            String titulo, int limite, TipoEvidenciaCartograficaAnalitica... tipos) throws IOException {
        // Returns 0 and writes nothing when there are no captures or no types. The loop scans from
        // the end and stops once the limit is reached; because of Math.max(1, limite), a limit of
        // 0 or less still selects one capture. Null entries are skipped. Example: captures
        // [A:celda, B:cluster, C:celda] with the celda type and limit 2 select C and then A, and
        // the reverse prints A then C.
        if (evidencias == null || evidencias.isEmpty() || tipos == null || tipos.length == 0)
            return 0;
        java.util.List<TipoEvidenciaCartograficaAnalitica> admitidos = Arrays.asList(tipos);
        java.util.List<EvidenciaCartograficaAnalitica> seleccion = new java.util.ArrayList<>();
        for (int i = evidencias.size() - 1; i >= 0 && seleccion.size() < Math.max(1, limite); i--) {
            EvidenciaCartograficaAnalitica e = evidencias.get(i);
            if (e != null && admitidos.contains(e.getTipo()))
                seleccion.add(e);
        }
        Collections.reverse(seleccion);
        for (EvidenciaCartograficaAnalitica e : seleccion) {
            w.subseccion(titulo + " · " + e.getCodigo());
            // The returned count covers selected captures, so a capture that fails verification is
            // still counted while a warning box takes the place of its image.
            IntegridadFigura integridad = verificarFigura(e);
            if (integridad.bytes.length > 0)
                w.imagen(integridad.bytes, 455f, 345f,
                        e.getCodigo() + " - " + e.getTipo().getTextoVisible());
            else
                w.cajaAdvertencia("La captura " + e.getCodigo() + " no pudo incrustarse: " + integridad.estado);
            w.campo("Entidades", vacio(e.getEntidades(), "No consignadas"));
            w.campo("Período", vacio(e.getPeriodo(), "No consignado"));
            w.campo("Criterio", vacio(e.getCriterio(), "No consignado"));
            w.campo("Eventos base", String.valueOf(e.getIdsEventos().size()));
            w.nota(
                    "Integridad de " + e.getCodigo() + ": " + integridad.estado
                            + ". La cobertura representada es aproximada y no equivale a posicionamiento GPS.");
            if (!e.getDescripcion().isEmpty())
                w.parrafo(e.getDescripcion());
        }
        return seleccion.size();
    }






    /**
     * Label for the inventory's location column, naming the section in which a capture of that
     * type may appear in context. Null and unlisted types point to the annex.
     */
    private String ubicacionTematica(TipoEvidenciaCartograficaAnalitica tipo) {
        if (tipo == null) return "Anexo cartogr\u00e1fico";
        switch (tipo) {
            case CELDA_PREDOMINANTE: return "Sec. 18 \u00b7 Celda predominante";
            case TRANSICION_MOVILIDAD: return "Sec. 19 \u00b7 Transiciones";
            case RECORRIDO_VIAJE: return "Sec. 19 \u00b7 Viajes";
            case COINCIDENCIA_ESPACIO_TEMPORAL: return "Sec. 20 \u00b7 Coincidencias";
            case CLUSTER_GEOGRAFICO:
            case CLUSTER_MIXTO: return "Sec. 17 \u00b7 Cl\u00fasteres";
            default: return "Anexo cartogr\u00e1fico";
        }
    }

    private void seccion22Hallazgos(EscritorPDF w, ResultadoAnalisisBase r, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        // The title is written through a Unicode escape, which is the same text as the other
        // accented section titles.
        w.seccion("22. Hallazgos anal\u00edticos");
        if (r.getHallazgos().getHallazgos().isEmpty()) { w.cajaNota("No se generaron hallazgos anal\u00edticos bajo los criterios configurados."); return; }
        // Maps each capture's origin reference to its code. When several captures share a
        // reference, the later one wins. A finding whose id equals a reference shows that
        // capture's code in the Figura column; otherwise the column shows '-'.
        Map<String, String> figuraPorOrigen = new HashMap<>();
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            if (!e.getReferenciaOrigen().isEmpty()) figuraPorOrigen.put(e.getReferenciaOrigen(), e.getCodigo());
        }
        List<List<String>> filas = new ArrayList<>();
        // Only the first 18 findings are listed; the note after the table points to the full set.
        for (ResultadoHallazgoAnalitico h : limitar(r.getHallazgos().getHallazgos(), 18)) {
            filas.add(Arrays.asList(h.getIdHallazgo(), h.getTipo().getTextoVisible(), h.getEntidades(), h.getDescripcion(), h.getCriterio(), String.valueOf(h.getEventosRelacionados()), vacio(figuraPorOrigen.get(h.getIdHallazgo()), "-")));
        }
        w.tabla(Arrays.asList("OBS", "Tipo", "Entidades", "Descripci\u00f3n", "Criterio", "Eventos", "Figura"), filas, new float[]{0.09f, 0.15f, 0.14f, 0.27f, 0.20f, 0.07f, 0.08f}, 6.35f);
        if (r.getHallazgos().getHallazgos().size() > 18) w.nota("Se muestran los 18 hallazgos principales. La trazabilidad completa permanece en el an\u00e1lisis y los eventos relacionados.");
    }

    /**
     * Relevant chronology: up to 10 records in list order, each tied back to its base events.
     */
    private void seccion23Cronologia(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("23. Cronolog\u00eda anal\u00edtica relevante");
        w.parrafo("La cronolog\u00eda re\u00fane hechos anal\u00edticos destacados y no una repetici\u00f3n de la matriz general ordenada por fecha. Cada fila representa un hallazgo o patr\u00f3n y conserva la referencia a los eventos base que lo originan.");
        if (r.getCronologia().getRegistros().isEmpty()) { w.cajaNota("No existen hallazgos con eventos base suficientes para construir una cronolog\u00eda anal\u00edtica relevante."); return; }
        List<List<String>> filas = new ArrayList<>();
        for (RegistroCronologiaAnalitica c : limitar(r.getCronologia().getRegistros(), 10)) filas.add(Arrays.asList(fecha(c.getMomento()), c.getReferenciasVisible(), c.getTipoEvento(), c.getEntidades(), c.getCeldaLocalidad(), c.getEventosVisible(), c.getObservacion()));
        w.tabla(Arrays.asList("Fecha/Hora", "Hallazgo", "Tipo de hecho", "Entidades", "Zona/Celdas", "Eventos base", "Descripci\u00f3n"), filas, new float[]{0.14f, 0.10f, 0.13f, 0.16f, 0.16f, 0.12f, 0.19f}, 6.35f);
        if (r.getCronologia().getRegistros().size() > 10) w.nota("Se muestran como m\u00e1ximo 10 hechos de la cronolog\u00eda anal\u00edtica relevante. El detalle completo permanece disponible en el M\u00f3dulo Anal\u00edtico y puede consultarse all\u00ed cuando sea necesario.");
    }

    /**
     * Extended rankings: up to 25 contacts and 25 cells in list order, and up to 25 transitions
     * sorted by occurrences.
     */
    private void seccion24Rankings(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("24. Rankings extendidos");
        w.subseccion("Contactos");
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas", "SMS", "D\u00edas activos"), filasContactos(r.getContactos(), 25), new float[]{0.24f, 0.18f, 0.13f, 0.13f, 0.12f, 0.20f}, 7.4f);
        w.subseccion("Celdas");
        w.tabla(Arrays.asList("Celda", "Localidad", "Provincia", "Eventos", "%"), filasCeldasBreves(r.getCeldas(), 25), new float[]{0.22f, 0.24f, 0.20f, 0.18f, 0.16f}, 7.3f);
        if (!r.getMovilidad().getTransiciones().isEmpty()) {
            w.subseccion("Transiciones");
            // The list is copied before sorting so the mobility result keeps its order; the copy
            // is sorted by occurrences, highest first.
            List<ResultadoTransicionMovilidadAnalitica> trans = new ArrayList<>(r.getMovilidad().getTransiciones());
            trans.sort(Comparator.comparingInt(ResultadoTransicionMovilidadAnalitica::getOcurrencias).reversed());
            List<List<String>> filas = new ArrayList<>();
            for (ResultadoTransicionMovilidadAnalitica t : limitar(trans, 25)) filas.add(Arrays.asList(t.getEntidad(), t.getDesdeVisible(), t.getHaciaVisible(), String.valueOf(t.getOcurrencias())));
            w.tabla(Arrays.asList("Entidad", "Desde", "Hacia", "Ocurrencias"), filas, new float[]{0.22f, 0.29f, 0.29f, 0.20f}, 7.4f);
        }
    }

    /**
     * Methodology text. The configuration values it quotes (time window, spatial criterion,
     * default aperture and minimum recurrence) are read from the run, so the text states the
     * parameters that were actually used.
     */
    private void seccion25Metodologia(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("25. Metodolog\u00eda anal\u00edtica");
        w.subseccion("Entidad y nivel de representaci\u00f3n");
        if (r.getConfiguracion().getNivelRepresentacion() == NivelRepresentacionAnalisis.POR_NUMERO) {
            w.parrafo("La ejecuci\u00f3n utiliz\u00f3 representaci\u00f3n por n\u00famero. Cada n\u00famero principal o variante num\u00e9rica conocida de los abonados seleccionados se trat\u00f3 como identidad anal\u00edtica diferenciada, manteniendo la referencia al abonado real de origen. Si una asociaci\u00f3n no permite determinar qu\u00e9 variante intervino, el evento se conserva bajo el n\u00famero principal para no eliminarlo del universo analizado.");
        } else {
            w.parrafo("La ejecuci\u00f3n utiliz\u00f3 representaci\u00f3n por abonado. El n\u00famero principal y todas las variantes num\u00e9ricas registradas para un mismo abonado se consolidaron como una \u00fanica entidad anal\u00edtica.");
        }
        w.subseccion("Contacto externo"); w.parrafo("Se considera contacto externo a una contraparte que no coincide con el n\u00famero principal ni con ninguna variante num\u00e9rica de un abonado conocido por BELDELOR.");
        w.subseccion("Contacto com\u00fan"); w.parrafo("Es un contacto externo relacionado con dos o m\u00e1s entidades analizadas. Una variante num\u00e9rica perteneciente a un abonado no puede convertirse en contacto com\u00fan externo.");
        w.subseccion("Coincidencia temporal"); w.parrafo("Corresponde a eventos de entidades distintas cuya diferencia temporal se encuentra dentro de la ventana configurada de " + r.getConfiguracion().getVentanaTemporalMinutos() + " minutos.");
        w.subseccion("Coincidencia espacio-temporal"); w.parrafo("Requiere coincidencia temporal y compatibilidad con el criterio espacial seleccionado: " + r.getConfiguracion().getCriterioEspacial().getTextoVisible() + ".");
        w.subseccion("Cobertura"); w.parrafo("Cuando se eval\u00faa superposici\u00f3n de cobertura se utilizan, cuando est\u00e1n disponibles, coordenadas, azimut, apertura y radio de cobertura de las celdas. La apertura predeterminada configurada es " + r.getConfiguracion().getAperturaPorDefecto() + " grados.");
        w.subseccion("Sucesi\u00f3n y alternancia"); w.parrafo("Una sucesi\u00f3n describe actividad consecutiva de entidades diferentes. Una alternancia identifica reiteraci\u00f3n de patrones A > B > A o equivalentes dentro de la ventana establecida. Ninguna de estas m\u00e9tricas determina por s\u00ed sola el estado f\u00edsico de encendido o apagado de un dispositivo.");
        w.subseccion("Cl\u00fasteres"); w.parrafo("Los cl\u00fasteres agrupan entidades cuando alcanzan el umbral de recurrencia en dimensiones relacionales, temporales, geogr\u00e1ficas o en una combinaci\u00f3n de ellas. La recurrencia m\u00ednima de esta ejecuci\u00f3n fue " + r.getConfiguracion().getRecurrenciaMinima() + ".");
        w.subseccion("Movilidad, transiciones y viajes"); w.parrafo("La movilidad se construye como secuencia temporal de celdas observadas por entidad. Repeticiones consecutivas sobre la misma celda no se contabilizan como movimientos independientes. Las transiciones describen cada cambio entre dos celdas. Un viaje relevante agrupa los tramos de un mismo episodio cuando existe cambio de provincia, una excursi\u00f3n aproximada de 50 km o m\u00e1s, o una distancia acumulada de al menos 80 km. Para impedir que semanas de actividad local queden unidas artificialmente, una interrupci\u00f3n superior a 24 horas, 18 horas sin nuevo progreso territorial o una duraci\u00f3n m\u00e1xima de 96 horas separan recorridos. La representaci\u00f3n contin\u00faa siendo inferencial y no GPS.");
        w.subseccion("Evento asociado a m\u00faltiples entidades"); w.parrafo("Una \u00fanica fila vinculada simult\u00e1neamente a m\u00e1s de una entidad puede documentar una relaci\u00f3n telef\u00f3nica directa, pero no se duplica artificialmente para inferir dos posiciones independientes en movilidad, coincidencias espaciales, sucesiones o alternancias.");
    }

    /**
     * Fixed limitation boxes that do not depend on the data; they are printed for every report.
     */
    private void seccion26Limitaciones(EscritorPDF w) throws IOException {
        w.seccion("26. Limitaciones interpretativas");
        w.cajaAdvertencia("Ubicaci\u00f3n: la asociaci\u00f3n de un evento a una celda no determina la posici\u00f3n exacta del dispositivo ni de su usuario. La cobertura representada es una aproximaci\u00f3n basada en par\u00e1metros t\u00e9cnicos disponibles.");
        w.cajaAdvertencia("Coincidencia: la coincidencia temporal, celular, geogr\u00e1fica o la superposici\u00f3n de coberturas no acredita por s\u00ed sola presencia conjunta, encuentro f\u00edsico, contacto personal ni relaci\u00f3n entre individuos.");
        w.cajaAdvertencia("Actividad: la ausencia de eventos no demuestra que un tel\u00e9fono se encuentre apagado, fuera de servicio o inactivo. Inicio y cese se refieren exclusivamente a actividad observada en los registros.");
        w.cajaAdvertencia("Movilidad: la sucesi\u00f3n entre celdas no equivale a una trayectoria GPS ni permite reconstruir por s\u00ed sola el camino exacto entre ubicaciones.");
        w.cajaAdvertencia("Calidad de fuente: los resultados dependen de la integridad, granularidad, exactitud y cobertura temporal de la informaci\u00f3n incorporada al sistema.");
        w.cajaFuerte("BELDELOR presenta hechos computables e inferencias t\u00e9cnicas acotadas. La valoraci\u00f3n investigativa, pericial o judicial corresponde al profesional interviniente.");
    }

    /**
     * Traceability fields and both reproducibility hashes, printed in full in Courier by
     * hashCompleto.
     */
    private void seccion27Trazabilidad(EscritorPDF w, ResultadoAnalisisBase r, RegistroReporteAnalitico registro, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("27. Trazabilidad del an\u00e1lisis");
        w.campo("UUID del reporte", registro.getUuidReporte());
        w.campo("ID del an\u00e1lisis", r.getIdAnalisis());
        w.campo("Fecha/hora de emisi\u00f3n", registro.getFechaHora());
        w.campo("Versi\u00f3n BELDELOR", registro.getVersionBeldelor());
        w.campo("Eventos de entrada al reporte", String.valueOf(r.getResumen().getEventos()));
        w.campo("Entidades", String.valueOf(r.getResumen().getEntidades()));
        w.campo("Capturas CART incorporadas", String.valueOf(evidencias.size()));
        w.campo("Modo", registro.getModoAnalisis());
        w.campo("Representaci\u00f3n", registro.getNivelRepresentacion());
        w.campo("Par\u00e1metros", registro.getParametrosAnalisis());
        // The forensic session id is printed only when it is non-empty.
        if (!registro.getUuidSesionForense().isEmpty()) w.campo("Sesi\u00f3n forense activa al emitir", registro.getUuidSesionForense());
        w.subseccion("Huellas de reproducibilidad");
        w.hashCompleto("SHA-256 l\u00f3gico del dataset analizado", registro.getHashDataset());
        w.hashCompleto("SHA-256 de la configuraci\u00f3n anal\u00edtica", registro.getHashConfiguracion());
        w.nota("El SHA-256 del propio archivo PDF se calcula despu\u00e9s de finalizar la escritura y queda registrado en analisis_reportes y en la auditor\u00eda de BELDELOR. No se incrusta dentro del mismo archivo para evitar una referencia criptogr\u00e1fica circular.");
    }

    /**
     * Reproduces every capture with its traceability fields and its registered hash. The image
     * appears only when verification succeeds, while the fields and the description are always
     * printed.
     */
    private void seccion28AnexoCartografico(EscritorPDF w, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("28. Anexo de capturas cartogr\u00e1ficas");
        if (evidencias.isEmpty()) { w.parrafo("No se incorporaron capturas cartogr\u00e1ficas a esta emisi\u00f3n."); return; }
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            w.subseccion(e.getCodigo() + " - " + e.getTipo().getTextoVisible());
            IntegridadFigura integridad = verificarFigura(e);
            w.campo("Referencia de origen", e.getReferenciaOrigen());
            w.campo("Entidades", e.getEntidades()); w.campo("Per\u00edodo", e.getPeriodo()); w.campo("Criterio", e.getCriterio()); w.campo("Eventos", e.getIdsEventosCsv()); w.campo("Integridad", integridad.estado);
            w.hashCompleto("SHA-256 registrado", e.getSha256());
            if (integridad.bytes.length > 0) {
                w.imagen(integridad.bytes, 455f, 500f, e.getCodigo() + " - " + e.getDescripcion());
            }
            w.parrafo(e.getDescripcion());
        }
    }

    /**
     * Summary annex of the events referenced by findings or captures, showing at most 10 rows.
     */
    private void seccion29AnexoEventos(EscritorPDF w, ResultadoAnalisisBase r, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("29. Anexo de eventos relacionados");
        // Union of event ids from all findings and all captures; the set drops duplicates.
        Set<Integer> ids = new LinkedHashSet<>();
        for (ResultadoHallazgoAnalitico h : r.getHallazgos().getHallazgos()) ids.addAll(h.getIdsEventos());
        for (EvidenciaCartograficaAnalitica e : evidencias) ids.addAll(e.getIdsEventos());
        if (ids.isEmpty()) { w.parrafo("No existen eventos espec\u00edficamente referenciados por hallazgos o capturas cartogr\u00e1ficas."); return; }
        Map<Integer, EventoAnalitico> porId = eventosPorId(r);
        // The ids are sorted ascending, so the sample consists of the lowest ids that resolve.
        List<Integer> ordenados = new ArrayList<>(ids); Collections.sort(ordenados);
        int totalReferenciados = 0;
        // Only ids that resolve to an analytic event with a base record are counted. Example: ids
        // {9, 3, 5} with 9 unknown give a total of 2 and rows for 3 and 5.
        for (Integer id : ordenados) { EventoAnalitico a = porId.get(id); if (a != null && a.getEvento() != null) totalReferenciados++; }
        w.kpis("Eventos referenciados", String.valueOf(totalReferenciados),
                "Muestra incluida", String.valueOf(Math.min(10, totalReferenciados)),
                "Hallazgos OBS", String.valueOf(r.getHallazgos().getHallazgos().size()),
                "Capturas CART", String.valueOf(evidencias.size()));
        w.cajaNota("Este anexo es deliberadamente resumido para preservar el car\u00e1cter anal\u00edtico del informe. El detalle completo de los eventos relacionados permanece disponible en el M\u00f3dulo Anal\u00edtico y puede exportarse o imprimirse por separado cuando sea necesario.");
        List<List<String>> filas = new ArrayList<>();
        for (Integer id : ordenados) {
            // The sample stops at 10 rows; ids that cannot be resolved are skipped and do not use
            // up a slot.
            if (filas.size() >= 10) break;
            EventoAnalitico a = porId.get(id);
            if (a == null || a.getEvento() == null) continue;
            EventoCelda e = a.getEvento();
            filas.add(Arrays.asList(String.valueOf(id), a.getTipoAnalitico() == null ? "" : a.getTipoAnalitico().getTextoVisible(), e.getOrigen(), e.getDestino(), e.getIdCelda(), e.getLocalidad(), fecha(a.getInicioTemporal()), e.getFin()));
        }
        w.subseccion("Muestra de trazabilidad");
        w.tabla(Arrays.asList("ID", "Tipo", "Origen", "Destino", "Celda", "Localidad", "Inicio", "Fin"), filas, new float[]{0.07f, 0.09f, 0.16f, 0.16f, 0.12f, 0.13f, 0.14f, 0.13f}, 6.3f);
        if (totalReferenciados > filas.size()) w.nota("Se muestran " + filas.size() + " de " + totalReferenciados + " eventos referenciados. Los " + (totalReferenciados - filas.size()) + " restantes no se reproducen en este PDF para evitar convertir el reporte en una planilla extensa.");
    }

    /**
     * Closing summary. Every figure in it repeats a count already shown in the earlier sections.
     */
    private void seccion30Sintesis(EscritorPDF w, ResultadoAnalisisBase r, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("30. S\u00edntesis de resultados anal\u00edticos");
        w.parrafo("La ejecuci\u00f3n analiz\u00f3 " + r.getResumen().getEventos() + " eventos correspondientes a " + r.getResumen().getEntidades() + " entidades, dentro del per\u00edodo " + periodo(r) + ".");
        w.vineta("Se identificaron " + r.getRelacional().getRelacionesDirectas().size() + " pares con comunicaciones directas registradas.");
        w.vineta("Se identificaron " + r.getRelacional().getContactosComunes().size() + " contactos externos comunes.");
        w.vineta("Se registraron " + r.getActividadCruzada().getCoincidenciasEspacioTemporales().size() + " coincidencias espacio-temporales bajo el criterio configurado.");
        w.vineta("Se detectaron " + r.getMovilidad().getViajes().size() + " viajes relevantes, " + r.getMovilidad().getTotalCambiosCelda() + " cambios de celda y " + r.getMovilidad().getTotalRetornos() + " retornos observados.");
        w.vineta("Se generaron " + r.getClusters().getClusters().size() + " cl\u00fasteres descriptivos y " + r.getHallazgos().size() + " observaciones OBS.");
        w.vineta("Se incorporaron " + evidencias.size() + " capturas cartogr\u00e1ficas CART al reporte.");
        w.parrafo("Esta s\u00edntesis resume resultados descriptivos producidos por los criterios documentados. La valoraci\u00f3n investigativa o pericial de dichos resultados corresponde a quien examine el conjunto de registros, contexto y dem\u00e1s elementos disponibles.");
    }

    /**
     * Returns the first `limite` contacts in list order. n++ is compared before it is incremented,
     * so with a limit of 12 contacts 0 to 11 are added and the 13th iteration breaks.
     */
    private List<List<String>> filasContactos(List<ResultadoContactoAnalitico> contactos, int limite) {
        List<List<String>> filas = new ArrayList<>(); int n = 0;
        for (ResultadoContactoAnalitico c : contactos) { if (n++ >= limite) break; filas.add(Arrays.asList(c.getNumeroMostrado(), c.getTipoContraparte().getTextoVisible(), String.valueOf(c.getEventos()), String.valueOf(c.getLlamadas()), String.valueOf(c.getSms()), String.valueOf(c.getDiasActivos()))); }
        return filas;
    }

    /**
     * Same cap as filasContactos, with the first and last dates added as extra columns.
     */
    private List<List<String>> filasContactosDetalladas(List<ResultadoContactoAnalitico> contactos, int limite) {
        List<List<String>> filas = new ArrayList<>(); int n = 0;
        for (ResultadoContactoAnalitico c : contactos) { if (n++ >= limite) break; filas.add(Arrays.asList(c.getNumeroMostrado(), c.getTipoContraparte().getTextoVisible(), String.valueOf(c.getEventos()), String.valueOf(c.getLlamadas()), String.valueOf(c.getSms()), fecha(c.getPrimera()), fecha(c.getUltima()), String.valueOf(c.getDiasActivos()))); }
        return filas;
    }

    /**
     * Has no cap of its own; callers pass a list that has already been limited.
     */
    private List<List<String>> filasContactosEntidad(List<ResultadoContactoEntidadAnalitica> contactos) {
        List<List<String>> filas = new ArrayList<>();
        for (ResultadoContactoEntidadAnalitica c : contactos) filas.add(Arrays.asList(c.getNumeroMostrado(), c.getEntidadesVisible(), String.valueOf(c.getEventos()), String.valueOf(c.getLlamadas()), String.valueOf(c.getSms()), fecha(c.getPrimera()), fecha(c.getUltima())));
        return filas;
    }







    /**
     * Returns the first `limite` cells in list order, with the percentage formatted by
     * formatoPorcentaje and both dates formatted by fecha.
     */
    private List<List<String>> filasCeldas(List<ResultadoCeldaAnalitica> celdas, int limite) {
        List<List<String>> filas = new ArrayList<>();
        int n = 0;

        for (ResultadoCeldaAnalitica c : celdas) {
            if (n++ >= limite) {
                break;
            }

            filas.add(Arrays.asList(c.getIdCelda(),c.getLocalidad(),c.getProvincia(),String.valueOf(c.getEventos()),formatoPorcentaje(c.getPorcentaje()),fecha(c.getPrimera()),fecha(c.getUltima())));
        }

        return filas;
    }


    /**
     * Short form of filasCeldas without dates, used by the extended rankings.
     */
    private List<List<String>> filasCeldasBreves(List<ResultadoCeldaAnalitica> celdas, int limite) {
        List<List<String>> filas = new ArrayList<>();
        int n = 0;

        for (ResultadoCeldaAnalitica c : celdas) {
            if (n++ >= limite) {
                break;
            }

            filas.add(Arrays.asList(
                    c.getIdCelda(),
                    c.getLocalidad(),
                    c.getProvincia(),
                    String.valueOf(c.getEventos()),
                    formatoPorcentaje(c.getPorcentaje())));
        }

        return filas;
    }

    /**
     * Sums cell events per locality and groups blank or missing names under 'Sin localidad'.
     * Example: cells X(Centro, 10), Y(Centro, 5) and Z(blank, 3) give Centro 15 and Sin localidad
     * 3.
     */
    private List<List<String>> rankingLocalidades(ResultadoAnalisisBase r) {
        Map<String, Integer> mapa = new HashMap<>();

        for (ResultadoCeldaAnalitica c : r.getCeldas()) {
            mapa.merge(vacio(c.getLocalidad(), "Sin localidad"), c.getEventos(), Integer::sum);
        }

        return rankingMapa(mapa, 25);
    }


    /**
     * Same aggregation per province, with blank names grouped under 'Sin provincia'.
     */
    private List<List<String>> rankingProvincias(ResultadoAnalisisBase r) {
        Map<String, Integer> mapa = new HashMap<>();

        for (ResultadoCeldaAnalitica c : r.getCeldas()) {
            mapa.merge(vacio(c.getProvincia(), "Sin provincia"), c.getEventos(), Integer::sum);
        }

        return rankingMapa(mapa, 25);
    }

    /**
     * Orders by event count from highest to lowest and breaks ties by name ascending, so equal
     * counts always appear in the same order. Example: {B:5, A:5, C:7} gives C, A, B.
     */
    private List<List<String>> rankingMapa(Map<String, Integer> mapa, int limite) {
        List<Map.Entry<String, Integer>> e = new ArrayList<>(mapa.entrySet());

        e.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));

        List<List<String>> filas = new ArrayList<>();

        for (Map.Entry<String, Integer> x : limitar(e, limite)) {
            filas.add(Arrays.asList(x.getKey(), String.valueOf(x.getValue())));
        }

        return filas;
    }

    /**
     * Insertion-ordered map keyed by subscriber id; if two entities share an id, the later one
     * replaces the earlier.
     */
    private Map<Long, EntidadAnalitica> entidadesPorId(ResultadoAnalisisBase r) {
        Map<Long, EntidadAnalitica> mapa = new LinkedHashMap<>();

        for (EntidadAnalitica e : r.getEntidades()) {
            mapa.put(e.getIdAbonado(), e);
        }

        return mapa;
    }

    /**
     * Skips null entries and entries without a base record; if an id repeats, the last event with
     * that id is kept.
     */
    private Map<Integer, EventoAnalitico> eventosPorId(ResultadoAnalisisBase r) {
        Map<Integer, EventoAnalitico> mapa = new LinkedHashMap<>();

        for (EventoAnalitico a : r.getEventos()) {
            Integer id = a != null && a.getEvento() != null ? a.getEvento().getIdEvento() : null;

            if (id != null) {
                mapa.put(id, a);
            }
        }

        return mapa;
    }

    private List<String> fila(String nombre, int valor) {
        return Arrays.asList(nombre, String.valueOf(valor));
    }

    /**
     * Collects the trimmed, non-blank numbers other than the principal number, without repeats and
     * in the map's value order, joined with ' | '. Returns '-' when none remain. Example: values
     * {' 111', '222', '111', ''} with principal '222' give '111'.
     */
    private String variantes(EntidadAnalitica e) {
        List<String> numeros = new ArrayList<>();

        for (String valor : e.getNumerosPorClave().values()) {
            if (valor != null
                    && !valor.trim().isEmpty()
                    && !valor.trim().equals(e.getNumeroPrincipal())
                    && !numeros.contains(valor.trim())) {
                numeros.add(valor.trim());
            }
        }

        return numeros.isEmpty() ? "-" : String.join(" | ", numeros);
    }

    /**
     * The visible names of the configured event types joined with ' | ', or 'Ninguno' when no type
     * is configured.
     */
    private String tiposIncluidos(ConfiguracionAnalisis c) {
        List<String> nombres = new ArrayList<>();

        for (TipoEventoAnalisis t : c.getTiposEventoIncluidos()) {
            nombres.add(t.getTextoVisible());
        }

        return nombres.isEmpty() ? "Ninguno" : String.join(" | ", nombres);
    }

    /**
     * When the whole period was selected, the bounds are the first and last observed events;
     * otherwise they are the configured from and to dates. A missing bound prints 'No disponible'.
     */
    private String periodo(ResultadoAnalisisBase r) {
        LocalDateTime d = r.getConfiguracion().isTodoPeriodo()
                ? r.getResumen().getPrimerEvento()
                : r.getConfiguracion().getDesde();

        LocalDateTime h = r.getConfiguracion().isTodoPeriodo()
                ? r.getResumen().getUltimoEvento()
                : r.getConfiguracion().getHasta();

        return fecha(d) + " - " + fecha(h);
    }

    private String fecha(LocalDateTime v) {
        return v == null ? "No disponible" : v.format(FECHA);
    }

    private String fecha(LocalDate v) {
        return v == null ? "No disponible" : v.format(SOLO_FECHA);
    }

    /**
     * Hour-slot label. Example: 14 gives '14:00-14:59'.
     */
    private String hora(Integer h) {
        return h == null ? "No disponible" : String.format(Locale.ROOT, "%02d:00-%02d:59", h, h);
    }

    /**
     * Keeps an absent metric ('-') visibly different from a real zero.
     */
    private String nullable(Integer v) {
        return v == null ? "-" : String.valueOf(v);
    }

    /**
     * Returns the trimmed text, or the replacement when the text is null or blank.
     */
    private String vacio(String s, String reemplazo) {
        return s == null || s.trim().isEmpty() ? reemplazo : s.trim();
    }

    private String seguro(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale. Example: 12.3
     * gives '12.30 %'.
     */
    private String formatoPorcentaje(double v) {
        return String.format(Locale.ROOT, "%.2f %%", v);
    }

    private String formatoDecimal(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Formats seconds as HH:MM:SS after clamping negative values to 0; hours do not wrap at 24.
     * Examples: 3725 gives '01:02:05' and 90000 gives '25:00:00'.
     */
    private String duracion(long segundos) {
        long s = Math.max(0, segundos);
        long h = s / 3600;
        s %= 3600;
        long m = s / 60;
        s %= 60;

        return String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Shows minutes and seconds only, with no hour unit. Examples: 125 gives '2m 5s', 45 gives
     * '45s' and 3700 gives '61m 40s'.
     */
    private String intervalo(long segundos) {
        long s = Math.max(0, segundos);
        long m = s / 60;
        long resto = s % 60;

        return m > 0 ? m + "m " + resto + "s" : resto + "s";
    }

    /**
     * Returns a subList view backed by the given list, not a copy. Null or empty input returns an
     * immutable empty list, and a negative limit returns an empty view.
     */
    private <T> List<T> limitar(List<T> lista, int limite) {
        if (lista == null || lista.isEmpty()) {
            return Collections.emptyList();
        }

        int finIndex = Math.min(Math.max(0, limite), lista.size());
        return lista.subList(0, finIndex);
    }


    // Gráficos PNG para incrustar en el PDF.
    private byte[] graficoTipos(ResumenUniversoAnalitico u) throws IOException {
        // Four fixed bars in insertion order, drawn on a 900×400 canvas by barras.
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>();

        m.put("Llamadas", u.getLlamadas());
        m.put("SMS", u.getSms());
        m.put("GPRS", u.getGprs());
        m.put("Otros", u.getOtros());

        return barras(m, "Composición por tipo de evento", 900, 400);
    }


    /**
     * Line chart of events per day on a 1000×480 canvas. The plot area starts at x 100 with its
     * baseline at y 385 and spans 835×245 pixels. Points are placed in the map's iteration order.
     * With no days, only the titles are drawn.
     */
    private byte[] graficoSerieDiaria(ResultadoAnalisisBase r) throws IOException {
        Map<LocalDate, Integer> datos = r.getTemporal().getEventosPorDia();

        BufferedImage img = lienzo(1000, 480);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int x0 = 100;
        int y0 = 385;
        int w = 835;
        int h = 245;

        g.setColor(AZUL_BELDELOR);
        g.setFont(new Font("SansSerif", Font.BOLD, 25));
        g.drawString("Cantidad de eventos por día", x0, 42);

        g.setColor(TEXTO_SUAVE);
        g.setFont(new Font("SansSerif", Font.PLAIN, 15));
        g.drawString("Total de eventos registrados en cada fecha con actividad", x0, 67);

        if (datos.isEmpty()) {
            g.dispose();
            return png(img);
        }

        // max is at least 1, so the divisions below never divide by zero. The average is taken
        // over the days present in the map.
        int max = Math.max(1, Collections.max(datos.values()));
        double promedio = datos.values().stream()
                .mapToInt(Integer::intValue)
                .average()
                .orElse(0);

        // Grilla y eje numérico.
        g.setFont(new Font("SansSerif", Font.PLAIN, 13));
        // Draws five grid lines at 0, 25, 50, 75 and 100 % of max, labelled with the rounded
        // values; the y position comes from the rounded value, so each line sits exactly at its
        // label. Example: with max 10 the labels are 0, 3, 5, 8 and 10.
        for (int i = 0; i <= 4; i++) {
            int valor = (int) Math.round(max * (i / 4.0));
            int y = y0 - (int) Math.round((valor / (double) max) * h);

            g.setColor(new Color(220, 227, 232));
            g.setStroke(new BasicStroke(1f));
            g.drawLine(x0, y, x0 + w, y);

            String etiqueta = String.valueOf(valor);
            int tw = g.getFontMetrics().stringWidth(etiqueta);

            g.setColor(TEXTO_SUAVE);
            g.drawString(etiqueta, x0 - tw - 12, y + 5);
        }

        g.setColor(TEXTO_SUAVE);
        g.setFont(new Font("SansSerif", Font.BOLD, 14));
        g.drawString("Eventos", x0 - 62, y0 - h - 14);

        // Promedio con línea discontinua y etiqueta.
        int yProm = y0 - (int) Math.round((promedio / max) * h);

        // The average is drawn as a dashed line across the full width, with its value
        // right-aligned just above it.
        g.setColor(new Color(132, 149, 162));
        float[] dash = {8f, 7f};
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
        g.drawLine(x0, yProm, x0 + w, yProm);

        g.setFont(new Font("SansSerif", Font.PLAIN, 13));
        String promTxt = "Promedio: " + String.format(Locale.ROOT, "%.1f", promedio);
        g.drawString(promTxt, x0 + w - g.getFontMetrics().stringWidth(promTxt), yProm - 7);

        // px and py keep the previous point, so each segment joins that point to the current one;
        // the first point draws no segment.
        int n = datos.size();
        int i = 0;
        int px = x0;
        int py = y0;

        g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        for (Map.Entry<LocalDate, Integer> e : datos.entrySet()) {
            // A single day is centred. Otherwise the days are spread evenly from x0 to x0+w.
            // Example: 5 days over 835 px put a point every 208.75 px.
            int x = n == 1 ? x0 + w / 2 : x0 + (int) Math.round(i * ((double) w / (n - 1)));
            int y = y0 - (int) Math.round((e.getValue() / (double) max) * h);

            if (i > 0) {
                g.setColor(AZUL_BELDELOR);
                g.drawLine(px, py, x, y);
            }

            g.setColor(AMARILLO_BELDELOR);
            g.fillOval(x - 6, y - 6, 12, 12);

            // Con pocos días se muestra el valor sobre cada punto.
            boolean mostrarValor = n <= 16;

            // Value labels appear only when there are at most 16 days, to keep them from
            // overlapping.
            if (mostrarValor) {
                String valor = String.valueOf(e.getValue());
                g.setColor(AZUL_BELDELOR);
                g.setFont(new Font("SansSerif", Font.BOLD, 12));
                int vw = g.getFontMetrics().stringWidth(valor);
                g.drawString(valor, x - vw / 2, y - 12);
            }

            // Etiquetas de fecha alineadas debajo del gráfico.
            boolean mostrarFecha = n <= 16 || i % Math.max(1, (int) Math.ceil(n / 7.0)) == 0 || i == n - 1;

            // With more than 16 days, only every ceil(n/7)-th date and the last date are labelled.
            // Example: 30 days label indices 0, 5, 10, 15, 20, 25 and 29.
            if (mostrarFecha) {
                String f = e.getKey().format(DateTimeFormatter.ofPattern("dd/MM"));

                g.setColor(TEXTO_SUAVE);
                g.setFont(new Font("SansSerif", Font.PLAIN, 11));

                int fw = g.getFontMetrics().stringWidth(f);
                g.drawString(f, x - fw / 2, y0 + 24);
            }

            px = x;
            py = y;
            i++;
        }

        g.setColor(TEXTO_SUAVE);
        g.setFont(new Font("SansSerif", Font.PLAIN, 12));
        String leyenda = "Fecha";
        g.drawString(leyenda, x0 + w / 2 - g.getFontMetrics().stringWidth(leyenda) / 2, y0 + 49);

        g.dispose();
        return png(img);
    }
    /**
     * All 24 hours appear as two-digit labels, and hours missing from the map are shown as 0.
     */
    private byte[] graficoHoras(ResultadoAnalisisBase r) throws IOException {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>();

        for (int h = 0; h < 24; h++) {
            m.put(String.format(Locale.ROOT, "%02d", h), r.getTemporal().getEventosPorHora().getOrDefault(h, 0));
        }

        return barras(m, "Eventos por hora", 1000, 440);
    }


    /**
     * Monday to Sunday in DayOfWeek order, with short names from the es-AR locale; days missing
     * from the map count as 0.
     */
    private byte[] graficoDiaSemana(ResultadoAnalisisBase r) throws IOException {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>();

        for (DayOfWeek d : DayOfWeek.values()) {
            m.put(d.getDisplayName(TextStyle.SHORT, new Locale("es", "AR")), r.getTemporal().getEventosPorDiaSemana().getOrDefault(d, 0));
        }

        return barras(m, "Eventos por día de la semana", 900, 420);
    }

    /**
     * Expects a grid indexed [day][hour] with at least 7 rows of 24 values, where day 0 is Monday,
     * as the labels show. Each cell's colour step is floor(value/max × 5.999), capped at 5.
     * Example: with max 20, a value of 10 gives step 2 and a value of 20 gives step 5. Zero cells
     * get the lightest step and no number.
     */
    private byte[] graficoHeatmap(ResultadoAnalisisBase r) throws IOException {
        int[][] data = r.getTemporal().getMapaCalorDiaHora();

        BufferedImage img = lienzo(1100, 520);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int x0 = 92;
        int y0 = 78;
        int cw = 38;
        int ch = 51;
        int max = 1;

        // max starts at 1, so an all-zero grid divides by 1 and every cell gets the lightest
        // colour.
        for (int[] fila : data) {
            for (int v : fila) {
                max = Math.max(max, v);
            }
        }

        g.setColor(AZUL_BELDELOR);
        g.setFont(new Font("SansSerif", Font.BOLD, 25));
        g.drawString("Mapa de calor día / hora", x0, 38);
        g.setFont(new Font("SansSerif", Font.PLAIN, 14));

        Color[] escala = {
                new Color(243, 245, 246),
                new Color(221, 231, 238),
                new Color(191, 210, 223),
                new Color(147, 179, 200),
                new Color(93, 139, 169),
                new Color(40, 95, 132)
        };

        for (int h = 0; h < 24; h++) {
            g.setColor(TEXTO_SUAVE);
            g.drawString(String.format(Locale.ROOT, "%02d", h), x0 + h * cw + 10, y0 - 11);
        }

        for (int d = 0; d < 7; d++) {
            String dia = DayOfWeek.of(d + 1).getDisplayName(TextStyle.SHORT, new Locale("es", "AR"));
            g.setColor(TEXTO_SUAVE);
            g.drawString(dia, 18, y0 + d * ch + 31);

            for (int h = 0; h < 24; h++) {
                float f = (float) data[d][h] / max;
                int idx = Math.min(5, (int) Math.floor(f * 5.999f));

                g.setColor(escala[idx]);
                g.fillRoundRect(x0 + h * cw, y0 + d * ch, cw - 3, ch - 3, 6, 6);

                if (data[d][h] > 0) {
                    // White numbers on the two darkest steps and dark text on the others, for
                    // contrast.
                    g.setColor(idx >= 4 ? Color.WHITE : TEXTO);
                    String t = String.valueOf(data[d][h]);
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString(t, x0 + h * cw + (cw - fm.stringWidth(t)) / 2, y0 + d * ch + 31);
                }
            }
        }

        g.dispose();
        return png(img);
    }

    /**
     * Entities sit evenly on a circle of radius 245 around (500, 360), the first one at the top.
     * Up to eight common contacts with the most events sit on an inner circle of radius 112,
     * starting at the right. Lines are drawn before the boxes, so the boxes cover the line ends.
     * Relations that involve ids outside the entity list are skipped.
     */
    private byte[] graficoRed(ResultadoAnalisisBase r) throws IOException {
        BufferedImage img = lienzo(1000, 700);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int cx = 500;
        int cy = 360;
        int radio = 245;

        List<EntidadAnalitica> ents = r.getEntidades();
        Map<Long, Point> pos = new HashMap<>();

        g.setFont(new Font("SansSerif", Font.BOLD, 16));

        for (int i = 0; i < ents.size(); i++) {
            double a = -Math.PI / 2 + 2 * Math.PI * i / Math.max(1, ents.size());
            int x = cx + (int) (Math.cos(a) * radio);
            int y = cy + (int) (Math.sin(a) * radio);

            pos.put(ents.get(i).getIdAbonado(), new Point(x, y));
        }

        g.setColor(new Color(119, 144, 163));

        for (ResultadoRelacionDirectaAnalitica rd : r.getRelacional().getRelacionesDirectas()) {
            Point a = pos.get(rd.getIdEntidadA());
            Point b = pos.get(rd.getIdEntidadB());

            if (a != null && b != null) {
                // The line width grows with the log of the event count and is capped at 8.
                // Example: 10 events give 1.8 + ln 11 ≈ 4.2.
                g.setStroke(new BasicStroke(Math.min(8, 1.8f + (float) Math.log1p(rd.getEventos())), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawLine(a.x, a.y, b.x, b.y);
            }
        }

        List<ResultadoContactoEntidadAnalitica> comunes = new ArrayList<>(r.getRelacional().getContactosComunes());
        // Sorts a copy by events, highest first, so the result's own list keeps its order.
        comunes.sort(Comparator.comparingInt(ResultadoContactoEntidadAnalitica::getEventos).reversed());
        comunes = limitar(comunes, 8);

        Map<ResultadoContactoEntidadAnalitica, Point> pc = new LinkedHashMap<>();

        for (int i = 0; i < comunes.size(); i++) {
            double a = 2 * Math.PI * i / Math.max(1, comunes.size());
            int x = cx + (int) (Math.cos(a) * 112);
            int y = cy + (int) (Math.sin(a) * 112);

            pc.put(comunes.get(i), new Point(x, y));
        }

        g.setStroke(new BasicStroke(1.8f));
        g.setColor(new Color(150, 170, 184));

        for (Map.Entry<ResultadoContactoEntidadAnalitica, Point> en : pc.entrySet()) {
            for (Long id : en.getKey().getIdsEntidades()) {
                Point pe = pos.get(id);

                if (pe != null) {
                    g.drawLine(pe.x, pe.y, en.getValue().x, en.getValue().y);
                }
            }
        }

        g.setFont(new Font("SansSerif", Font.BOLD, 15));

        for (EntidadAnalitica e : ents) {
            Point p = pos.get(e.getIdAbonado());

            List<String> lineas = lineasNodo(e.getEtiquetaVisible(), 2, 190, g.getFontMetrics());

            int maxW = 0;
            for (String l : lineas) {
                maxW = Math.max(maxW, g.getFontMetrics().stringWidth(l));
            }

            // The box width follows the wrapped label and is clamped to 150–220 px; two-line
            // labels get a taller box.
            int boxW = Math.max(150, Math.min(220, maxW + 28));
            int boxH = lineas.size() > 1 ? 64 : 52;

            g.setColor(AZUL_BELDELOR);
            g.fillRoundRect(p.x - boxW / 2, p.y - boxH / 2, boxW, boxH, 26, 26);

            g.setColor(Color.WHITE);

            int yy = p.y - (lineas.size() - 1) * 10 + 5;

            for (String l : lineas) {
                centrar(g, l, p.x, yy);
                yy += 20;
            }
        }

        g.setFont(new Font("SansSerif", Font.PLAIN, 13));

        int cidx = 0;

        for (Map.Entry<ResultadoContactoEntidadAnalitica, Point> en : pc.entrySet()) {
            Point p = en.getValue();
            String rotulo = ajustarAnchoGrafico(en.getKey().getNumeroMostrado(), g.getFontMetrics(), 108);
            int boxW = Math.max(94, g.getFontMetrics().stringWidth(rotulo) + 22);

            // The first contact, the one with the most events, is highlighted in yellow with dark
            // text.
            g.setColor(cidx == 0 ? AMARILLO_BELDELOR : new Color(113, 135, 154));
            g.fillRoundRect(p.x - boxW / 2, p.y - 22, boxW, 44, 22, 22);

            g.setColor(cidx == 0 ? TEXTO : Color.WHITE);
            centrar(g, rotulo, p.x, p.y + 5);

            cidx++;
        }

        g.setFont(new Font("SansSerif", Font.BOLD, 25));
        g.setColor(AZUL_BELDELOR);

        g.drawString("Red relacional descriptiva", 38, 42);

        g.dispose();
        return png(img);
    }



/**
 * Draws one horizontal track per entity, with a tick for each event placed by its time between the
 * first and last event of the summary. The canvas grows by 78 px per entity, with a minimum height
 * of 350. If either bound is missing, or the span is not positive, only the title is drawn.
 */
private byte[] graficoTimeline(ResultadoAnalisisBase r) throws IOException {
int filas = Math.max(1, r.getEntidades().size());
int alto = 185 + filas * 78;
BufferedImage img = lienzo(1100, Math.max(350, alto));
Graphics2D g = img.createGraphics();
preparar(g);
LocalDateTime min = r.getResumen().getPrimerEvento();
LocalDateTime max = r.getResumen().getUltimoEvento();
int x0 = 300;
int x1 = 1040;
int top = 100;
g.setColor(AZUL_BELDELOR);
g.setFont(new Font("SansSerif", Font.BOLD, 25));
g.drawString("Línea de tiempo comparada", 40, 44);
if (min == null || max == null || !max.isAfter(min)) {
g.dispose();
return png(img);
}
long total = Duration.between(min, max).getSeconds();
Map<Long, EntidadAnalitica> em = entidadesPorId(r);
Map<Long, List<LocalDateTime>> momentos = new LinkedHashMap<>();
for (Long id : em.keySet()) momentos.put(id, new ArrayList<>());
for (EventoAnalitico e : r.getEventos()) {
// Only events tied to exactly one subscriber are plotted, so an event linked to several entities
// is not drawn twice. Events whose id is not in the entity map are ignored.
if (e.getInicioTemporal() == null || e.getIdsAbonadosRelacionados().size() != 1) continue;
Long id = e.getIdsAbonadosRelacionados().iterator().next();
List<LocalDateTime> l = momentos.get(id);
if (l != null) l.add(e.getInicioTemporal());
}
Color[] paleta = {AZUL_BELDELOR, new Color(175, 94, 53), new Color(70, 125, 82), new Color(113, 135, 154)};
int idx = 0;
for (Map.Entry<Long, List<LocalDateTime>> entrada : momentos.entrySet()) {
int yy = top + idx * 78;
EntidadAnalitica ent = em.get(entrada.getKey());
g.setFont(new Font("SansSerif", Font.BOLD, 14));
g.setColor(AZUL_BELDELOR);
List<String> etiqueta = lineasNodo(ent.getEtiquetaVisible(), 2, 245, g.getFontMetrics());
int ly = yy - ((etiqueta.size() - 1) * 9) + 5;
for (String l : etiqueta) {
g.drawString(l, 28, ly);
ly += 18;
}
g.setColor(new Color(238, 242, 245));
g.fillRoundRect(x0, yy - 11, x1 - x0, 22, 10, 10);
// Four colours cycle, so the fifth entity reuses the first colour.
g.setColor(paleta[idx % paleta.length]);
for (LocalDateTime m : entrada.getValue()) {
long ss = Duration.between(min, m).getSeconds();
// Example: with a span of 100 hours, an event 25 hours in is placed at x = 300 + 0.25 × 740 = 485.
int x = x0 + (int) Math.round(((double) ss / Math.max(1, total)) * (x1 - x0));
g.fillRoundRect(x - 3, yy - 9, 6, 18, 5, 5);
}
idx++;
}
g.setFont(new Font("SansSerif", Font.PLAIN, 13));
g.setColor(TEXTO_SUAVE);
g.drawString(fecha(min), x0, top + filas * 78 + 20);
String t = fecha(max);
g.drawString(t, x1 - g.getFontMetrics().stringWidth(t), top + filas * 78 + 20);
g.dispose();
return png(img);
}

/**
 * Greedy word wrap to at most maxLineas lines of `ancho` pixels. A word wider than a line is cut
 * with '...'. Once maxLineas−1 lines are full, the word in progress becomes the last line and the
 * remaining words are dropped. Blank text yields one empty line.
 */
private static List<String> lineasNodo(String texto, int maxLineas, int ancho, FontMetrics fm) {
List<String> out = new ArrayList<>();
String limpio = texto == null ? "" : texto.trim();
if (limpio.isEmpty()) {
out.add("");
return out;
}
StringBuilder actual = new StringBuilder();
for (String palabra : limpio.split("\\s+")) {
String cand = actual.length() == 0 ? palabra : actual + " " + palabra;
if (fm.stringWidth(cand) <= ancho) {
actual.setLength(0);
actual.append(cand);
continue;
}
if (actual.length() > 0) {
out.add(actual.toString());
actual.setLength(0);
}
actual.append(ajustarAnchoGrafico(palabra, fm, ancho));
if (out.size() >= maxLineas - 1) break;
}
if (actual.length() > 0 && out.size() < maxLineas) out.add(actual.toString());
if (out.size() > maxLineas) out = new ArrayList<>(out.subList(0, maxLineas));
if (!out.isEmpty() && fm.stringWidth(out.get(out.size() - 1)) > ancho) {
out.set(out.size() - 1, ajustarAnchoGrafico(out.get(out.size() - 1), fm, ancho));
}
return out;
}

/**
 * Removes characters from the end until the text plus '...' fits, keeping at least one character.
 * Text that already fits is returned trimmed and otherwise unchanged.
 */
private static String ajustarAnchoGrafico(String texto, FontMetrics fm, int ancho) {
String t = texto == null ? "" : texto.trim();
if (fm.stringWidth(t) <= ancho) return t;
String suf = "...";
while (t.length() > 1 && fm.stringWidth(t + suf) > ancho) t = t.substring(0, t.length() - 1);
return t + suf;
}
/**
 * The plot area is inset from the canvas: 72 px on the left, the baseline 70 px above the bottom,
 * and 150 px of height reserved for the title and labels. Each category gets an equal slot with a
 * bar 62 % of its width, at least 8 px. Example: 24 hours on a 1000 px canvas give slots of 878/24
 * ≈ 36.6 px and bars 22 px wide. Bars equal to the maximum are yellow. An all-zero set keeps max
 * at 1, so every bar is blue and flat.
 */
private byte[] barras(Map<String, Integer> datos, String titulo, int ancho, int alto) throws IOException {
BufferedImage img = lienzo(ancho, alto);
Graphics2D g = img.createGraphics();
preparar(g);
int x0 = 72;
int y0 = alto - 70;
int w = ancho - 122;
int h = alto - 150;
ejes(g, x0, y0, w, h, titulo);
int max = 1;
for (Integer v : datos.values()) max = Math.max(max, v == null ? 0 : v);
int n = Math.max(1, datos.size());
double espacio = (double) w / n;
int i = 0;
g.setFont(new Font("SansSerif", Font.PLAIN, 14));
for (Map.Entry<String, Integer> e : datos.entrySet()) {
int v = e.getValue() == null ? 0 : e.getValue();
int bh = (int) Math.round(((double) v / max) * h);
int bw = (int) Math.max(8, espacio * .62);
int x = x0 + (int) Math.round(i * espacio + (espacio - bw) / 2);
int y = y0 - bh;
g.setColor(v == max && max > 0 ? AMARILLO_BELDELOR : AZUL_BELDELOR);
g.fillRoundRect(x, y, bw, bh, 8, 8);
g.setColor(TEXTO);
String val = String.valueOf(v);
// The value label is kept at least 20 px below the top edge when a bar is tall.
centrar(g, val, x + bw / 2, Math.max(20, y - 7));
g.setColor(TEXTO_SUAVE);
// Category labels longer than 9 characters are cut to 8 characters plus an ellipsis.
String lab = abreviar(e.getKey(), 9);
centrar(g, lab, x + bw / 2, y0 + 23);
i++;
}
g.dispose();
return png(img);
}
/**
 * Every chart starts from a white image with a light rounded panel inset 18 px on each side.
 */
private BufferedImage lienzo(int w, int h) {
BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
Graphics2D g = img.createGraphics();
g.setColor(Color.WHITE);
g.fillRect(0, 0, w, h);
g.setColor(FONDO_SUAVE);
g.fillRoundRect(18, 18, w - 36, h - 36, 18, 18);
g.dispose();
return img;
}
/**
 * Turns on antialiasing for shapes and text; every chart and the cover logo call it before
 * drawing.
 */
private static void preparar(Graphics2D g) {
g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
}
/**
 * Draws the two axis lines and the chart title at the top left of the canvas.
 */
private void ejes(Graphics2D g, int x0, int y0, int w, int h, String titulo) {
g.setColor(new Color(210, 220, 227));
g.setStroke(new BasicStroke(1.2f));
g.drawLine(x0, y0, x0 + w, y0);
g.drawLine(x0, y0, x0, y0 - h);
g.setFont(new Font("SansSerif", Font.BOLD, 24));
g.setColor(AZUL_BELDELOR);
g.drawString(titulo, x0, 42);
}
private void centrar(Graphics2D g, String s, int x, int y) {
FontMetrics fm = g.getFontMetrics();
g.drawString(s, x - fm.stringWidth(s) / 2, y);
}
/**
 * Cuts the text to n−1 characters plus '…' when it is longer than n; blank input yields ''.
 */
private String abreviar(String s, int n) {
String t = vacio(s, "");
return t.length() <= n ? t : t.substring(0, Math.max(1, n - 1)) + "…";
}
/**
 * Encodes the image as PNG bytes, the format that the writer's image methods embed.
 */
private static byte[] png(BufferedImage img) throws IOException {
ByteArrayOutputStream out = new ByteArrayOutputStream();
ImageIO.write(img, "png", out);
return out.toByteArray();
}
/**
 * Recomputes the SHA-256 of the capture file and compares it, ignoring case, with the registered
 * value. Only a match returns the file's bytes. A missing file, a mismatch or any exception
 * returns a status with empty bytes, so nothing unverified is embedded. A null registered hash
 * counts as a mismatch, and an exception is reported by its message or, if it has none, by its
 * class name.
 */
private IntegridadFigura verificarFigura(EvidenciaCartograficaAnalitica e) {
try {
Path archivo = Path.of(e.getArchivo());
if (!Files.isRegularFile(archivo)) return new IntegridadFigura("ARCHIVO NO DISPONIBLE", new byte[0]);
String actual = hash.calcularSha256Archivo(archivo.toFile());
if (!actual.equalsIgnoreCase(e.getSha256())) return new IntegridadFigura("NO COINCIDE CON SHA-256 REGISTRADO", new byte[0]);
return new IntegridadFigura("SHA-256 COINCIDENTE", Files.readAllBytes(archivo));
} catch (Exception ex) {
return new IntegridadFigura("NO VERIFICABLE: " + vacio(ex.getMessage(), ex.getClass().getSimpleName()), new byte[0]);
}
}
/**
 * Crops the logo into a circle with a black ring on a transparent square canvas. The side is the
 * longer image side plus a margin of max(8, side/16) on each edge. The image is scaled into the
 * square, so a non-square logo is stretched. Example: an 800×800 logo gives a margin of 50, a
 * canvas of 900 and a ring width of 900/52 ≈ 17.3. Unreadable input, or any failure, returns the
 * original bytes.
 */
private static byte[] prepararLogoPortada(byte[] logo) {
if (logo == null || logo.length == 0) return logo;
try {
BufferedImage src = ImageIO.read(new ByteArrayInputStream(logo));
if (src == null) return logo;

int ladoBase = Math.max(src.getWidth(), src.getHeight());
int margen = Math.max(8, ladoBase / 16);
int lado = ladoBase + margen * 2;
BufferedImage out = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
Graphics2D g = out.createGraphics();
preparar(g);
Ellipse2D.Float clip = new Ellipse2D.Float(margen, margen, lado - margen * 2f, lado - margen * 2f);
g.setClip(clip);
g.drawImage(src, margen, margen, lado - margen * 2, lado - margen * 2, null);
g.setClip(null);
g.setColor(Color.BLACK);
g.setStroke(new BasicStroke(Math.max(3.5f, lado / 52f)));
g.draw(new Ellipse2D.Float(margen + 1.5f, margen + 1.5f, lado - margen * 2f - 3f, lado - margen * 2f - 3f));
g.dispose();
return png(out);
} catch (Exception ex) {
return logo;
}
}

/**
 * Looks for the logo first on the classpath and then relative to the working directory, trying the
 * folder name both with and without the accent. A read error moves on to the next candidate.
 * Returns an empty array when nothing is found, and the cover is then drawn without a logo.
 */
byte[] cargarLogo() {
for (String recurso : Arrays.asList("/Im" + "\u00e1" + "genes/LOGO.png", "/Imagenes/LOGO.png")) {
try (InputStream in = GeneradorReporteAnaliticoPDFMaestro.class.getResourceAsStream(recurso)) {
if (in == null) continue;
return leerTodo(in);
} catch (Exception ignorar) {}
}
for (String ruta : new String[]{"Im" + "\u00e1" + "genes/LOGO.png", "Imagenes/LOGO.png"}) {
try {
Path archivo = Path.of(ruta);
if (!Files.isRegularFile(archivo)) continue;
return Files.readAllBytes(archivo);
} catch (Exception ignorar) {}
}
return new byte[0];
}
/**
 * Copies the whole stream into memory in 8 KiB chunks until read reports the end of the stream.
 */
private byte[] leerTodo(InputStream in) throws IOException {
ByteArrayOutputStream out = new ByteArrayOutputStream();
byte[] buffer = new byte[8192];
int leidos;
while ((leidos = in.read(buffer)) >= 0) if (leidos > 0) out.write(buffer, 0, leidos);
return out.toByteArray();
}
/**
 * Appends a rule and a footer line to every page except the first (the cover). Append mode with a
 * reset context wraps the existing page content, so the footer starts from a clean graphics state.
 * The page number counts the cover, so the first footer reads 'Página 2 de N'. The right text is
 * right-aligned by measuring it in Helvetica at 6.7 pt. The width comes from each page's media
 * box, so landscape pages get a full-width rule.
 */
void escribirPiesFinales(PDDocument doc, String uuid) throws IOException {
int total = doc.getNumberOfPages();
int numero = 1;
for (PDPage page : doc.getPages()) {
if (numero == 1) {
numero++;
continue;
}
try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
float y = 24f;
cs.setStrokingColor(new Color(200, 210, 219));
cs.setLineWidth(.45f);
float anchoPagina = page.getMediaBox() == null ? PDRectangle.A4.getWidth() : page.getMediaBox().getWidth();
cs.moveTo(42.5f, y + 9f);
cs.lineTo(anchoPagina - 42.5f, y + 9f);
cs.stroke();
String izq = "BELDELOR - Reporte Analítico | " + abreviarEstatico(uuid, 18);
String der = "Página " + numero + " de " + total;
cs.beginText();
cs.setNonStrokingColor(TEXTO_SUAVE);
cs.setFont(PDType1Font.HELVETICA, 6.7f);
cs.newLineAtOffset(42.5f, y);
cs.showText(EscritorPDF.normalizarPdf(izq));
cs.endText();
float aw = PDType1Font.HELVETICA.getStringWidth(EscritorPDF.normalizarPdf(der)) / 1000f * 6.7f;
cs.beginText();
cs.setNonStrokingColor(TEXTO_SUAVE);
cs.setFont(PDType1Font.HELVETICA, 6.7f);
cs.newLineAtOffset(anchoPagina - 42.5f - aw, y);
cs.showText(EscritorPDF.normalizarPdf(der));
cs.endText();
}
numero++;
}
}
/**
 * Hard cut to n characters with no ellipsis. It is used for the shortened UUID on the cover and in
 * the footers, and for matrix headers.
 */
private static String abreviarEstatico(String s, int n) {
String t = s == null ? "" : s;
return t.length() <= n ? t : t.substring(0, n);
}

/**
 * Stateful layout engine. It keeps the current page, its open content stream and a cursor y
 * measured in points from the page bottom, and moves y down as content is written. Most drawing
 * methods first call asegurar, which opens a new page with a header when the space left above the
 * bottom limit is too small. Section titles are recorded with their page numbers so that
 * completarIndice can draw the index at the end. The writer keeps at most one of its own content
 * streams open, closing it before opening another.
 */
static final class EscritorPDF {
/**
 * Title and page of one index line, captured when the section title is written.
 */
private static final class EntradaIndice { final String titulo; final int pagina; EntradaIndice(String t, int p){ titulo=t; pagina=p; } }
private static final float CM = 28.346457f;
/**
 * Side margins of 42.52 pt, which is 15 mm at 28.35 pt per centimetre.
 */
private static final float ML = 42.519684f;
private static final float MR = 42.519684f;
private static final float MB = 43.937008f;
/**
 * Content starts 63.78 pt (22.5 mm) below the top of the page, leaving room for the header and its
 * rule.
 */
private static final float TOP_CONTENIDO = PDRectangle.A4.getHeight() - 63.779526f;
private static final float GAP = 8f;
private final PDDocument doc;
private final String uuidReporte;
/**
 * The usable width is the A4 width minus two 15mm margins, about 510.2pt.
 */
private final float anchoUtil = PDRectangle.A4.getWidth() - ML - MR;
/**
 * Index entries in the order the sections were written.
 */
private final List<EntradaIndice> indice = new ArrayList<>();
/**
 * Current page and its open stream. Both are null after reservarPaginaIndice until the next
 * section opens a page.
 */
private PDPage page;
private PDPageContentStream cs;
private PDPage paginaIndice;
/**
 * Baseline for the next line, in points from the page bottom. A value of 0 forces the next
 * asegurar to open a new page.
 */
private float y;
/**
 * Pages created so far, counting the cover and the index page; this is the number stored in the
 * index entries.
 */
private int numeroPagina;
/**
 * Text shown at the right of each page header; it is updated from every section title.
 */
private String contexto = "REPORTE ANALÍTICO";
/**
 * Opens the first page without a header, because it becomes the cover.
 */
EscritorPDF(PDDocument doc, String uuid) throws IOException {
this.doc = doc;
this.uuidReporte = uuid;
nuevaPagina(false);
}
/**
 * Paints the full-bleed cover on the current page. It draws the logo, the system name, the
 * two-line title, an optional highlighted line, the subtitle, six metadata rows, a reading-guide
 * box and a shortened UUID. Positions are fixed offsets from the A4 edges, so the cover does not
 * use the cursor.
 */
void portadaModerna(byte[] logo, String titulo, String subtitulo, String causa, String periodo, String entidades,
String eventos, String idAnalisis, String fechaGeneracion, String version, String uuid) throws IOException {
// Fills the whole page with the dark cover colour before anything else, so everything after is
// drawn on top of it.
cs.setNonStrokingColor(AZUL_PORTADA);
cs.addRect(0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
cs.fill();
float logoTam = 165f;
float logoX = (PDRectangle.A4.getWidth() - logoTam) / 2f;
float logoY = PDRectangle.A4.getHeight() - 225f;
byte[] logoPortada = GeneradorReporteAnaliticoPDFMaestro.prepararLogoPortada(logo);
// If the logo cannot be embedded, the cover is still drawn without it.
if (logoPortada != null && logoPortada.length > 0) {
try {
PDImageXObject im = PDImageXObject.createFromByteArray(doc, logoPortada, "LOGO_PORTADA");
cs.drawImage(im, logoX, logoY, logoTam, logoTam);
} catch (Exception ignorar) {}
}
String sistema = "Sistema de Mapeo de Celdas";
float sistemaFs = 34f;
// Centred by measuring the normalized text at 34 pt.
float sistemaW = PDType1Font.HELVETICA_BOLD.getStringWidth(normalizarPdf(sistema)) / 1000f * sistemaFs;
textoColor(cs, sistema, PDType1Font.HELVETICA_BOLD, sistemaFs, (PDRectangle.A4.getWidth() - sistemaW) / 2f, logoY - 30f, new Color(225, 230, 239));
float ty = PDRectangle.A4.getHeight() - 435f;
textoColor(cs, "REPORTE", PDType1Font.HELVETICA_BOLD, 28f, ML, ty, Color.WHITE);
textoColor(cs, "ANALÍTICO", PDType1Font.HELVETICA_BOLD, 28f, ML, ty - 34f, new Color(255, 210, 103));
float subtituloY;
float my;
// A non-empty causa adds a highlighted line and moves the subtitle and the metadata block lower.
String variante = safe(causa);
if (!variante.isEmpty()) {
textoColor(cs, variante.toUpperCase(Locale.ROOT), PDType1Font.HELVETICA_BOLD, 11.2f, ML, ty - 58f, new Color(255, 210, 103));
subtituloY = ty - 80f;
my = ty - 98f;
} else {
subtituloY = ty - 65f;
my = ty - 80f;
}
textoColor(cs, subtitulo, PDType1Font.HELVETICA_BOLD, 10.5f, ML, subtituloY, new Color(217, 230, 239));
// Blank metadata values print '-' or '0' instead of leaving a gap.
String[][] meta = {{"Período analizado", vacioEstatico(periodo, "-")}, {"Entidades analizadas", vacioEstatico(entidades, "0")},
{"Eventos analizados", vacioEstatico(eventos, "0")}, {"ID de análisis", vacioEstatico(idAnalisis, "-")},
{"Fecha de generación", vacioEstatico(fechaGeneracion, "-")}, {"Versión BELDELOR", vacioEstatico(version, "-")}};
for (String[] m : meta) {
textoColor(cs, m[0] + ":", PDType1Font.HELVETICA_BOLD, 8.1f, ML, my, new Color(185, 202, 215));
// Values start 104 pt right of the margin, leaving room for the bold labels.
textoColor(cs, m[1], PDType1Font.HELVETICA, 8.4f, 146.51968f, my, Color.WHITE);
my -= 18f;
}
float boxY = 94f;
float boxH = 76f;
cs.setNonStrokingColor(new Color(25, 67, 96));
cs.addRect(ML, boxY, anchoUtil, boxH);
cs.fill();
cs.setStrokingColor(new Color(76, 112, 138));
cs.addRect(ML, boxY, anchoUtil, boxH);
cs.stroke();
textoColor(cs, "LECTURA DEL DOCUMENTO", PDType1Font.HELVETICA_BOLD, 9.5f, ML + 13f, boxY + boxH - 19f, new Color(255, 210, 103));
String nota = "Este reporte presenta resultados descriptivos, relaciones, patrones temporales y capturas cartográficas con trazabilidad. Las inferencias deben interpretarse conforme a la metodología y limitaciones consignadas en el propio documento.";
// The reading note is wrapped to the box width minus 13 pt of padding on each side.
List<String> lineas = envolver(normalizarPdf(nota), PDType1Font.HELVETICA, 9.2f, anchoUtil - 26f);
float ny = boxY + boxH - 39f;
for (String l : lineas) {
textoColor(cs, l, PDType1Font.HELVETICA, 9.2f, ML + 13f, ny, new Color(230, 238, 244));
ny -= 13f;
}
textoColor(cs, "BELDELOR - Reporte Analítico", PDType1Font.HELVETICA, 6.7f, ML, 28f, new Color(185, 202, 215));
String der = "UUID " + GeneradorReporteAnaliticoPDFMaestro.abreviarEstatico(uuid, 18);
float dw = PDType1Font.HELVETICA.getStringWidth(normalizarPdf(der)) / 1000f * 6.7f;
textoColor(cs, der, PDType1Font.HELVETICA, 6.7f, PDRectangle.A4.getWidth() - MR - dw, 28f, new Color(185, 202, 215));
// Setting y to 0 leaves no room, so the next content opens a new page instead of writing over the
// cover.
y = 0f;
}
void nuevaPagina() throws IOException { nuevaPagina(true); }
/**
 * Closes the current stream, adds an A4 page with a fresh stream, advances the page counter and
 * puts the cursor at the content top, drawing the header when requested.
 */
private void nuevaPagina(boolean encabezado) throws IOException {
cerrarStream();
page = new PDPage(PDRectangle.A4);
doc.addPage(page);
cs = new PDPageContentStream(doc, page);
numeroPagina++;
y = TOP_CONTENIDO;
if (encabezado) dibujarEncabezado();
}
void saltoPagina() throws IOException { nuevaPagina(true); }
/**
 * Adds the blank index page without opening a stream on it. page and cs are cleared, so the next
 * section opens its own page with a header.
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
         * Opens its own stream on the reserved index page once all other streams are closed.
         * Entries are split into two columns, and the first column takes the extra entry when the
         * count is odd. Example: 31 entries put 16 on the left and 15 on the right. Rows that
         * would end below 68.94 pt are not drawn, since the index occupies only this one page.
         */
        void completarIndice() throws IOException {
            if (paginaIndice == null) {
                return;
            }
            try (PDPageContentStream out = new PDPageContentStream(doc, paginaIndice)) {
                dibujarEncabezadoEn(out, "ÍNDICE DEL REPORTE");
                float yy = TOP_CONTENIDO - 12;
                textoColor(out, "Contenido", PDType1Font.HELVETICA_BOLD, 20, ML, yy, AZUL_BELDELOR);
                yy -= 28;
                cajaTextoEn(out, "El reporte se adapta al universo analizado. Las tablas extensas se desplazan a anexos para preservar una lectura operativa.",
                        ML, yy - 42, anchoUtil, 48, FONDO_NOTA, AZUL_SECUNDARIO, TEXTO, 8.1f);
                yy -= 66;
                int mitad = (indice.size() + 1) / 2;
                float colW = (anchoUtil - 24) / 2f;
                for (int col = 0; col < 2; col++) {
                    float x = ML + col * (colW + 24);
                    float cy = yy;
                    int ini = col == 0 ? 0 : mitad;
                    int fin = col == 0 ? Math.min(mitad, indice.size()) : indice.size();
                    for (int i = ini; i < fin; i++) {
                        EntradaIndice e = indice.get(i);
                        List<String> ls = envolver(normalizarPdf(e.titulo), PDType1Font.HELVETICA_BOLD, 8.0f, colW - 22);
                        // Row height grows by 10.6 pt per wrapped title line, with a minimum of 21
                        // pt.
                        float rowH = Math.max(21, ls.size() * 10.6f + 7);
                        if (cy - rowH < 68.93701f) {
                            break;
                        }
                        float ty = cy;
                        for (String l : ls) {
                            textoColor(out, l, PDType1Font.HELVETICA_BOLD, 8.0f, x, ty, AZUL_BELDELOR);
                            ty -= 10.6f;
                        }
                        String pag = String.valueOf(e.pagina);
                        float pw = PDType1Font.HELVETICA.getStringWidth(pag) / 1000f * 7.7f;
                        // Page numbers are right-aligned at the column edge by measuring them at
                        // 7.7 pt.
                        textoColor(out, pag, PDType1Font.HELVETICA, 7.7f, x + colW - pw, cy, TEXTO_SUAVE);
                        cy -= rowH;
                    }
                }
            }
        }

        void cerrar() throws IOException {
            cerrarStream();
        }

        /**
         * Starts a numbered section: it sets the header context, makes room, records the index
         * entry and draws the title, which takes 31 pt of the page.
         */
        void seccion(String t) throws IOException {
            // The context is set before any page break, so a header drawn by this call already
            // shows the new section.
            contexto = limpiarContexto(t);
            if (page == null || cs == null) {
                nuevaPagina(true);
            }
            // Requires 86 pt, so a title is not left at the bottom of a page without content after
            // it.
            asegurar(86);
            espacio(14);
            // Recorded after the space checks, so the page number is the page where the title is
            // actually drawn.
            indice.add(new EntradaIndice(t, numeroPagina));

            String titulo = safe(t);
            int sp = titulo.indexOf(' ');
            // A leading number such as '18.' is drawn in yellow, with the rest in blue right after
            // it; titles without a leading digit are drawn in one colour.
            if (sp > 0 && Character.isDigit(titulo.charAt(0))) {
                String num = titulo.substring(0, sp);
                String resto = titulo.substring(sp + 1);
                textoColor(cs, num, PDType1Font.HELVETICA_BOLD, 17, ML, y, AMARILLO_BELDELOR);
                // The rest of the title starts 7 pt after the measured width of the number.
                float nw = PDType1Font.HELVETICA_BOLD.getStringWidth(normalizarPdf(num)) / 1000f * 17;
                textoColor(cs, resto, PDType1Font.HELVETICA_BOLD, 17, ML + nw + 7, y, AZUL_BELDELOR);
            } else {
                textoColor(cs, titulo, PDType1Font.HELVETICA_BOLD, 17, ML, y, AZUL_BELDELOR);
            }
            y -= 31;
        }

        /**
         * Subheading with a yellow bar to its left. The bar's height matches the caps of the 10.5
         * pt bold text, and it sits on the text baseline.
         */
        void subseccion(String t) throws IOException {
            asegurar(58);
            espacio(10);
            float fs = 10.5f;
            // La barra se dimensiona con la altura real de mayúsculas de la
            // fuente, no con su tamaño nominal.
            float cap = alturaMayusculas(PDType1Font.HELVETICA_BOLD, fs);
            // The 0.6 pt extra height and the 0.2 pt lift align the bar with the visible top and
            // bottom of the capitals.
            float altoBarra = cap + 0.6f;
            float baseBarra = y + 0.2f;
            cs.setNonStrokingColor(AMARILLO_BELDELOR);
            cs.addRect(ML, baseBarra, 3.2f, altoBarra);
            cs.fill();
            textoColor(cs, safe(t), PDType1Font.HELVETICA_BOLD, fs, 53.519684f, y, AZUL_BELDELOR);
            y -= 24;
        }

        /**
         * Cap height per 1000 units multiplied by the font size. Example: 700 units at 10.5 pt
         * give 7.35 pt. If the descriptor is missing, fails or reports 0, 72 % of the size is used
         * instead.
         */
        private float alturaMayusculas(PDFont fuente, float tam) {
            try {
                float cap = fuente.getFontDescriptor().getCapHeight();
                if (cap > 0) {
                    return cap / 1000f * tam;
                }
            } catch (Exception ignored) {
                // usa la aproximación de abajo
            }
            return tam * 0.72f;
        }

        /**
         * Centred 19 pt bold title with 9 pt of extra space below.
         */
        void tituloCentrado(String t) throws IOException {
            textoCentrado(t, PDType1Font.HELVETICA_BOLD, 19);
            y -= 9;
        }

        /**
         * Centred 14 pt bold subtitle with 7 pt of extra space below.
         */
        void subtituloCentrado(String t) throws IOException {
            textoCentrado(t, PDType1Font.HELVETICA_BOLD, 14);
            y -= 7;
        }

        /**
         * Centres the text on the page, and never starts it left of the margin when it is wider
         * than the page.
         */
        void textoCentrado(String t, PDFont f, float s) throws IOException {
            String x = normalizarPdf(safe(t));
            float anchoTexto = f.getStringWidth(x) / 1000f * s;
            asegurar(s + 10);
            textoColor(cs, x, f, s, Math.max(ML, (PDRectangle.A4.getWidth() - anchoTexto) / 2f), y, TEXTO);
            y -= s + 5;
        }

        /**
         * The label sits in a 128 pt left column and the value is wrapped in the remaining width.
         * The row grows by 11 pt per value line, with a minimum of 17, and is reserved before
         * drawing so a field is not split across pages.
         */
        void campo(String n, String v) throws IOException {
            String nombre = safe(n), valor = safe(v);
            float labelW = 128;
            List<String> ls = envolver(normalizarPdf(valor), PDType1Font.HELVETICA, 8.5f, anchoUtil - labelW - 8);
            float h = Math.max(17, ls.size() * 11 + 4);
            asegurar(h);
            textoColor(cs, nombre, PDType1Font.HELVETICA_BOLD, 7.8f, ML, y, TEXTO_SUAVE);
            float yy = y;
            for (String l : ls) {
                textoColor(cs, l, PDType1Font.HELVETICA, 8.5f, ML + labelW, yy, TEXTO);
                yy -= 11;
            }
            y -= h;
        }

        /**
         * Tablero de indicadores clave: una tarjeta con borde por cada par
         * etiqueta/valor.
         */
        void kpis(String... pares) throws IOException {
            // Arguments are label, value pairs; a trailing unmatched label is ignored, and fewer
            // than two arguments draw nothing. Up to four 54 pt cards fit in a row, and all rows
            // are reserved together. The value font shrinks with its length: more than 18
            // characters use 9.3 pt, more than 10 use 11.2 pt, otherwise 15 pt. Labels are
            // uppercased, wrapped and anchored 10 pt above the card bottom.
            if (pares == null || pares.length < 2) {
                return;
            }
            int n = pares.length / 2;
            int cols = Math.min(4, Math.max(1, n));
            float gap = 7;
            // Card width is the usable width minus 7 pt gaps, shared equally. Example: four cards
            // give (510.2 − 21)/4 ≈ 122.3 pt each.
            float cw = (anchoUtil - gap * (cols - 1)) / cols;
            float ch = 54;
            int rows = (n + cols - 1) / cols;
            asegurar(rows * (ch + gap) + 7);
            for (int i = 0; i < n; i++) {
                int row = i / cols, col = i % cols;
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
                float fs = valor.length() > 18 ? 9.3f : (valor.length() > 10 ? 11.2f : 15f);
                List<String> vs = envolver(normalizarPdf(valor), PDType1Font.HELVETICA_BOLD, fs, cw - 16);
                float vy = top - 18;
                for (String l : vs) {
                    textoColor(cs, l, PDType1Font.HELVETICA_BOLD, fs, x + 8, vy, AZUL_BELDELOR);
                    vy -= fs + 2;
                }
                List<String> labs = envolver(normalizarPdf(label.toUpperCase(Locale.ROOT)), PDType1Font.HELVETICA_BOLD, 5.8f, cw - 16);
                float ly = top - ch + 10 + (labs.size() - 1) * 7;
                for (int j = labs.size() - 1; j >= 0; j--) {
                    textoColor(cs, labs.get(j), PDType1Font.HELVETICA_BOLD, 5.8f, x + 8, ly, TEXTO_SUAVE);
                    ly -= 7;
                }
            }
            y -= rows * (ch + gap) + 2;
        }

        /**
         * Justified body text at 8.7 pt, with 3 pt of space after it.
         */
        void parrafo(String t) throws IOException {
            bloque(t, PDType1Font.HELVETICA, 8.7f, 12.6f, 0, true, TEXTO);
            espacio(3);
        }

        /**
         * Italic, grey and indented 7 pt, prefixed with 'Nota: '; not justified.
         */
        void nota(String t) throws IOException {
            bloque("Nota: " + t, PDType1Font.HELVETICA_OBLIQUE, 7.8f, 11.5f, 7, false, TEXTO_SUAVE);
            espacio(3);
        }

        /**
         * Bullet item with a 4.6 pt yellow square; the text is wrapped 18 pt narrower than the
         * page.
         */
        void vineta(String t) throws IOException {
            float fs = 8.4f;
            List<String> ls = envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA, fs, anchoUtil - 18);
            float h = Math.max(18, ls.size() * 12 + 1);
            asegurar(h);
            float lado = 4.6f;
            // Centra el marcador cuadrado sobre la altura de mayúsculas de la
            // primera línea de la viñeta.
            float cap = alturaMayusculas(PDType1Font.HELVETICA, fs);
            float bulletX = 43.719685f;
            // Centres the square on the capital height of the first text line.
            float bulletY = y + (cap - lado) / 2f + 0.6f;
            cs.setNonStrokingColor(AMARILLO_BELDELOR);
            cs.addRect(bulletX, bulletY, lado, lado);
            cs.fill();
            float yy = y;
            for (String l : ls) {
                textoColor(cs, l, PDType1Font.HELVETICA, fs, 57.319683f, yy, TEXTO);
                yy -= 12;
            }
            y -= h;
        }

        /**
         * Courier gives every hash character the same width; a blank hash prints 'No disponible'.
         */
        void hashCompleto(String n, String h) throws IOException {
            bloque(n + ": " + vacioEstatico(h, "No disponible"), PDType1Font.COURIER, 7.1f, 10.8f, 3, false, TEXTO_SUAVE);
        }

        /**
         * The three box styles differ only in their background, accent colour, text colour and
         * font size.
         */
        void cajaNota(String t) throws IOException {
            cajaTexto(t, FONDO_NOTA, AZUL_SECUNDARIO, TEXTO, 8);
        }

        void cajaAdvertencia(String t) throws IOException {
            cajaTexto(t, FONDO_ADVERTENCIA, AMARILLO_BELDELOR, TEXTO, 8);
        }

        void cajaFuerte(String t) throws IOException {
            cajaTexto(t, AZUL_BELDELOR, AMARILLO_BELDELOR, Color.WHITE, 8.2f);
        }

        /**
         * The box height is lines × 11.8 + 19, with a minimum of 36, and is reserved with 7 pt
         * extra so the box and its text stay on one page. The accent is a 3.5 pt bar on the left
         * edge.
         */
        private void cajaTexto(String t, Color fondo, Color acento, Color colorTexto, float fs) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA_BOLD, fs, anchoUtil - 28);
            float lead = 11.8f;
            float alto = Math.max(36, ls.size() * lead + 19);
            asegurar(alto + 7);
            cs.setNonStrokingColor(fondo);
            cs.addRect(ML, y - alto + 5, anchoUtil, alto);
            cs.fill();
            cs.setNonStrokingColor(acento);
            cs.addRect(ML, y - alto + 5, 3.5f, alto);
            cs.fill();
            float yy = y - 12;
            for (String l : ls) {
                textoColor(cs, l, PDType1Font.HELVETICA_BOLD, fs, 55.519684f, yy, colorTexto);
                yy -= lead;
            }
            y -= alto + 4;
        }

        /**
         * Vertical gap that can also trigger a page break, so no gap is drawn below the bottom
         * limit.
         */
        void espacio(float p) throws IOException {
            asegurar(p);
            y -= p;
        }

        /**
         * Scales the image to fit mw×mh while keeping its aspect ratio, enlarging small images as
         * well, and centres it on the page.
         */
        void imagenCentrada(byte[] b, float mw, float mh) throws IOException {
            if (b == null || b.length == 0) {
                return;
            }
            PDImageXObject im = PDImageXObject.createFromByteArray(doc, b, "IMG");
            float f = Math.min(mw / im.getWidth(), mh / im.getHeight());
            float aw = im.getWidth() * f, ah = im.getHeight() * f;
            asegurar(ah + 8);
            cs.drawImage(im, (PDRectangle.A4.getWidth() - aw) / 2, y - ah, aw, ah);
            y -= ah;
        }

        /**
         * Imagen dentro de un marco con pie de figura. Marco, imagen y pie se
         * reservan juntos antes de dibujarse.
         */
        void imagen(byte[] b, float mw, float mh, String pie) throws IOException {
            // Empty bytes draw nothing. The scale fits the image inside the frame minus 7 pt of
            // padding on each side, and it enlarges as well as reduces. Example: a 900×400 PNG in
            // a 455×205 box uses min(441/900, 191/400) = 0.4775, giving 429.75×191 pt.
            if (b == null || b.length == 0) {
                return;
            }
            PDImageXObject im = PDImageXObject.createFromByteArray(doc, b, "FIG");
            float f = Math.min((mw - 14) / im.getWidth(), (mh - 14) / im.getHeight());
            float aw = im.getWidth() * f;
            float ah = im.getHeight() * f;
            List<String> cap = envolver(normalizarPdf(safe(pie)), PDType1Font.HELVETICA_OBLIQUE, 7.3f, anchoUtil - 10);
            float frameH = ah + 14;

            // The frame and every caption line are reserved together, and the caption loop makes
            // no page checks, so the caption stays on the same page as its figure.
            float requerido = frameH + cap.size() * 10 + 17;
            asegurar(requerido);

            // The frame is centred in the usable width and extends 7 pt beyond the image on each
            // side.
            float x = ML + (anchoUtil - aw) / 2f, frameX = x - 7, frameY = y - frameH + 4;
            cs.setNonStrokingColor(FONDO_SUAVE);
            cs.addRect(frameX, frameY, aw + 14, frameH);
            cs.fill();
            cs.setStrokingColor(BORDE);
            cs.setLineWidth(0.6f);
            cs.addRect(frameX, frameY, aw + 14, frameH);
            cs.stroke();
            cs.drawImage(im, x, y - ah - 3, aw, ah);
            y -= frameH + 2;

            for (String l : cap) {
                textoColor(cs, l, PDType1Font.HELVETICA_OBLIQUE, 7.3f, 44.519684f, y, TEXTO_SUAVE);
                y -= 10;
            }
            y -= 4;
        }

        /**
         * Figura en una página apaisada propia, con encabezado, título, marco,
         * pie y nota opcional; después se continúa en una página vertical nueva.
         */
        void figuraApaisada(String tituloSeccion, byte[] b, String pie, String nota) throws IOException {
            // Gives the figure a landscape page of its own, with its own header, title, framed
            // image, caption and optional note. It then closes that page and opens a new portrait
            // page with a header, so the normal flow continues below. The header context switches
            // to the figure's title and stays that way for the pages that follow.
            if (b == null || b.length == 0) {
                return;
            }
            cerrarStream();
            // Landscape A4 is made by swapping the A4 height and width.
            PDRectangle formato = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
            page = new PDPage(formato);
            doc.addPage(page);
            cs = new PDPageContentStream(doc, page);
            numeroPagina++;
            contexto = limpiarContexto(tituloSeccion);
            float ancho = formato.getWidth();
            float alto = formato.getHeight();
            float margen = 42.5f;
            float top = alto - 34;
            textoColor(cs, "BELDELOR", PDType1Font.HELVETICA_BOLD, 12.5f, 42.5f, top, AZUL_BELDELOR);
            textoColor(cs, "SISTEMA DE MAPEO DE CELDAS", PDType1Font.HELVETICA_BOLD, 5.8f, 42.5f, top - 10, TEXTO_SUAVE);
            String ctx = vacioEstatico(contexto, "REPORTE ANALÍTICO").toUpperCase(Locale.ROOT);
            float cw = PDType1Font.HELVETICA_BOLD.getStringWidth(normalizarPdf(ctx)) / 1000f * 5.8f;
            textoColor(cs, ctx, PDType1Font.HELVETICA_BOLD, 5.8f, Math.max(42.5f, ancho - 42.5f - cw), top, TEXTO_SUAVE);
            cs.setStrokingColor(AZUL_BELDELOR);
            cs.setLineWidth(1.2f);
            cs.moveTo(42.5f, top - 22);
            cs.lineTo(ancho - 42.5f, top - 22);
            cs.stroke();
            float tituloY = top - 52;
            textoColor(cs, safe(tituloSeccion), PDType1Font.HELVETICA_BOLD, 16, 42.5f, tituloY, AZUL_BELDELOR);

            PDImageXObject im = PDImageXObject.createFromByteArray(doc, b, "FIG_APAISADA");
            float captionReserve = 54;
            float imgTop = tituloY - 20;
            float imgBottom = 54 + captionReserve;
            float maxW = ancho - 85 - 12;
            // The image area is at least 120 pt tall, even when the title leaves less room.
            float maxH = Math.max(120, imgTop - imgBottom);
            float factor = Math.min(maxW / im.getWidth(), maxH / im.getHeight());
            float aw = im.getWidth() * factor;
            float ah = im.getHeight() * factor;
            float x = (ancho - aw) / 2f;
            float iy = imgTop - ah;
            cs.setNonStrokingColor(FONDO_SUAVE);
            cs.addRect(x - 6, iy - 6, aw + 12, ah + 12);
            cs.fill();
            cs.setStrokingColor(BORDE);
            cs.setLineWidth(0.6f);
            cs.addRect(x - 6, iy - 6, aw + 12, ah + 12);
            cs.stroke();
            cs.drawImage(im, x, iy, aw, ah);

            // The caption starts 18 pt below the image, but never lower than 48 pt.
            float cy = Math.max(48, iy - 18);
            List<String> lineasPie = envolver(normalizarPdf(safe(pie)), PDType1Font.HELVETICA_OBLIQUE, 7.3f, ancho - 85);
            for (String linea : lineasPie) {
                textoColor(cs, linea, PDType1Font.HELVETICA_OBLIQUE, 7.3f, 42.5f, cy, TEXTO_SUAVE);
                cy -= 10;
            }
            if (nota != null && !nota.trim().isEmpty()) {
                List<String> lineasNota = envolver(normalizarPdf(nota), PDType1Font.HELVETICA, 6.8f, ancho - 85);
                for (String linea : lineasNota) {
                    textoColor(cs, linea, PDType1Font.HELVETICA, 6.8f, 42.5f, cy, TEXTO_SUAVE);
                    cy -= 9;
                }
            }
            cerrarStream();
            page = null;
            y = 0;
            nuevaPagina(true);
        }
        // Margen lateral de 15 mm a cada lado

        void tabla(List<String> headers, List<List<String>> rows, float[] proporciones, float fontSize) throws IOException {
            // Returns without drawing when there are no headers; an empty row list draws the
            // header and one 'Sin registros' row.
            if (headers == null || headers.isEmpty()) return;
            // Missing or mismatched proportions fall back to equal column widths.
            if (proporciones == null || proporciones.length != headers.size()) {
                proporciones = new float[headers.size()];
                Arrays.fill(proporciones, 1f / headers.size());
            }
            float altoHeader = altoFila(headers, proporciones, Math.max(fontSize, 6.4f)) + 4f;
            float altoPrimera = rows != null && !rows.isEmpty()
                    ? altoFila(rows.get(0), proporciones, fontSize)
                    : altoFila(Collections.nCopies(headers.size(), "Sin registros"), proporciones, fontSize);
            // The header and the first row are reserved together, so the header is placed with
            // room for its first row below it.
            asegurar(altoHeader + altoPrimera + 8f);
            dibujarHeaderTabla(headers, proporciones, fontSize);
            if (rows == null || rows.isEmpty()) {
                dibujarFilaTabla(headers, Collections.nCopies(headers.size(), "Sin registros"), proporciones, fontSize, false);
                y -= 7f;
                return;
            }
            boolean alt = false;
            for (List<String> row : rows) {
                float h = altoFila(row, proporciones, fontSize);
                // A row that would reach below 67.94 pt starts a new page, and the header is drawn
                // again there.
                if (y - h < 67.93701f) {
                    nuevaPagina(true);
                    dibujarHeaderTabla(headers, proporciones, fontSize);
                }
                dibujarFilaTabla(headers, row, proporciones, fontSize, alt);
                alt = !alt;
            }
            y -= 9f;
        }

        /**
         * Builds a square table with one row per entity; the diagonal and missing values print
         * '-'. The font shrinks by 0.12 pt per entity from 7.2, with a floor of 5.6. Examples: 10
         * entities give 6.0 pt and 14 give 5.6 pt.
         */
        void tablaMatriz(ResultadoMatrizRelacional m, MetricaMatrizRelacional metrica) throws IOException {
            List<String> et = m.getEtiquetasEntidades();
            List<String> h = new ArrayList<>();
            h.add("Entidad");
            for (String e : et) h.add(abreviarEstatico(e, 12));
            float[] p = new float[h.size()];
            p[0] = 0.24f;
            // The first column takes 24 % of the width, and the remaining 76 % is shared equally
            // among the entity columns.
            float resto = 0.76f / Math.max(1, et.size());
            for (int i = 1; i < p.length; i++) p[i] = resto;
            List<List<String>> rows = new ArrayList<>();
            for (int i = 0; i < et.size(); i++) {
                List<String> row = new ArrayList<>();
                row.add(et.get(i));
                for (int j = 0; j < et.size(); j++) {
                    if (i == j) row.add("-");
                    else {
                        Integer v = m.getValor(metrica, i, j);
                        row.add(v == null ? "-" : String.valueOf(v));
                    }
                }
                rows.add(row);
            }
            tabla(h, rows, p, Math.max(5.6f, 7.2f - et.size() * 0.12f));
        }

        /**
         * Blue header band; its font size is at least 6.4 pt, and value columns are centred.
         */
        private void dibujarHeaderTabla(List<String> h, float[] p, float fs) throws IOException {
            float alto = altoFila(h, p, Math.max(fs, 6.4f)) + 3f;
            asegurar(alto);
            float x = ML;
            cs.setNonStrokingColor(AZUL_BELDELOR);
            cs.addRect(ML, y - alto, anchoUtil, alto);
            cs.fill();
            for (int i = 0; i < h.size(); i++) {
                float cw = anchoUtil * p[i];
                AlineacionCelda al = esColumnaDeValor(h.get(i)) ? AlineacionCelda.CENTRO : AlineacionCelda.IZQUIERDA;
                celdaTexto(h.get(i), PDType1Font.HELVETICA_BOLD, fs, x, y, cw, alto, al, Color.WHITE);
                x += cw;
            }
            y -= alto;
        }

        /**
         * Draws one row: an optional light background, a thin rule along its bottom, and each cell
         * aligned by its column header.
         */
        private void dibujarFilaTabla(List<String> headers, List<String> row, float[] p, float fs, boolean alt) throws IOException {
            float alto = altoFila(row, p, fs);
            float x = ML;
            if (alt) {
                cs.setNonStrokingColor(FONDO_SUAVE);
                cs.addRect(ML, y - alto, anchoUtil, alto);
                cs.fill();
            }
            cs.setStrokingColor(new Color(217, 225, 231));
            cs.setLineWidth(0.35f);
            cs.moveTo(ML, y - alto);
            cs.lineTo(ML + anchoUtil, y - alto);
            cs.stroke();
            for (int i = 0; i < p.length; i++) {
                float cw = anchoUtil * p[i];
                String t = row != null && i < row.size() ? row.get(i) : "";
                String header = headers != null && i < headers.size() ? headers.get(i) : "";
                AlineacionCelda al = alineacionCelda(header, t);
                celdaTexto(t, PDType1Font.HELVETICA, fs, x, y, cw, alto, al, TEXTO);
                x += cw;
            }
            y -= alto;
        }

        /**
         * Height of the tallest wrapped cell: lines × (fs + 3.6) + 10, with a minimum of 20.
         * Example: at fs 7, a cell on two lines gives 31.2 pt.
         */
        private float altoFila(List<String> row, float[] p, float fs) throws IOException {
            int max = 1;
            for (int i = 0; i < p.length; i++) {
                String t = row != null && i < row.size() ? row.get(i) : "";
                // Cells are wrapped to the column width minus 11 pt, which matches the padding
                // that celdaTexto uses.
                max = Math.max(max, envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA, fs, anchoUtil * p[i] - 11f).size());
            }
            float lead = fs + 3.6f;
            return Math.max(20f, max * lead + 10f);
        }

        /**
         * Centres the text block vertically in the row; the 0.78×fs offset moves from the top of
         * the block down to the first baseline.
         */
        private void celdaTexto(String t, PDFont f, float fs, float x, float top, float cw, float h, AlineacionCelda alineacion, Color color) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), f, fs, cw - 11f);
            float lead = fs + 3.5f;
            float bloqueH = fs + Math.max(0, ls.size() - 1) * lead;
            float yy = top - ((h - bloqueH) / 2f) - (fs * 0.78f);
            for (String l : ls) {
                float tx = x + 5.5f;
                if (alineacion == AlineacionCelda.CENTRO) {
                    float aw = f.getStringWidth(l) / 1000f * fs;
                    tx = x + ((cw - aw) / 2f);
                }
                textoColor(cs, l, f, fs, tx, yy, color);
                yy -= lead;
            }
        }

        private enum AlineacionCelda { IZQUIERDA, CENTRO }

        private AlineacionCelda alineacionCelda(String header, String valor) {
            if (esColumnaDeValor(header)) return AlineacionCelda.CENTRO;
            return AlineacionCelda.IZQUIERDA;
        }

        /**
         * Headers are normalized and lowercased before matching, so 'días' and 'dias' both match.
         * Matched columns are centred in both the header and the body.
         */
        private boolean esColumnaDeValor(String header) {
            String h = normalizarPdf(safe(header)).toLowerCase(Locale.ROOT).trim();
            if (h.isEmpty()) return false;
            return h.equals("cantidad")
                    || h.equals("eventos")
                    || h.equals("evento")
                    || h.equals("llamadas")
                    || h.equals("sms")
                    || h.equals("gprs")
                    || h.equals("días")
                    || h.equals("dias")
                    || h.contains("días activos")
                    || h.contains("dias activos")
                    || h.equals("ocurrencias")
                    || h.equals("ocurrencia")
                    || h.equals("distancia")
                    || h.equals("%")
                    || h.contains("porcentaje")
                    || h.equals("directas")
                    || h.equals("contactos")
                    || h.equals("celdas")
                    || h.contains("coinc. temp")
                    || h.contains("coinc. e-t")
                    || h.equals("sucesiones")
                    || h.equals("relevos")
                    || h.equals("repeticiones")
                    || h.contains("duración")
                    || h.contains("duracion")
                    || h.contains("diferencia")
                    || h.contains("ventana")
                    || h.equals("primera")
                    || h.equals("última")
                    || h.equals("ultima")
                    || h.equals("inicio")
                    || h.equals("fin")
                    || h.contains("fecha/hora")
                    || h.equals("eventos base");
        }

        /**
         * Reserves space one line at a time, so a long paragraph can continue on the next page.
         * When just is true, every line except the last is justified.
         */
        private void bloque(String t, PDFont f, float s, float lead, float ind, boolean just, Color color) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), f, s, anchoUtil - ind);
            for (int i = 0; i < ls.size(); i++) {
                asegurar(lead);
                String l = ls.get(i);
                if (just && i < ls.size() - 1) {
                    escribirTextoJustificado(l, f, s, ML + ind, y, anchoUtil - ind, color);
                } else {
                    textoColor(cs, l, f, s, ML + ind, y, color);
                }
                y -= lead;
            }
        }

        /**
         * Wraps each explicit line separately and keeps blank lines. Words too wide for a line are
         * split by partirTokenAncho, so long tokens are broken instead of overflowing. Empty text
         * yields one empty line, so callers always have at least one line to measure.
         */
        private List<String> envolver(String t, PDFont f, float s, float ancho) throws IOException {
            List<String> out = new ArrayList<>();
            String texto = safe(t);
            if (texto.isEmpty()) {
                out.add("");
                return out;
            }
            for (String par : texto.split("\\n", -1)) {
                String limpio = par.trim();
                if (limpio.isEmpty()) {
                    out.add("");
                    continue;
                }
                StringBuilder lin = new StringBuilder();
                for (String palabraOriginal : limpio.split("\\s+")) {
                    List<String> partes = partirTokenAncho(palabraOriginal, f, s, ancho);
                    for (String pal : partes) {
                        String cand = lin.length() == 0 ? pal : lin + " " + pal;
                        if (anchoTexto(f, s, cand) <= ancho) {
                            lin.setLength(0);
                            lin.append(cand);
                        } else {
                            if (lin.length() > 0) {
                                out.add(lin.toString());
                                lin.setLength(0);
                            }
                            if (anchoTexto(f, s, pal) <= ancho) lin.append(pal);
                            else {
                                List<String> cortes = partirTokenAncho(pal, f, s, ancho);
                                for (int i = 0; i < cortes.size(); i++) {
                                    if (i < cortes.size() - 1) out.add(cortes.get(i));
                                    else lin.append(cortes.get(i));
                                }
                            }
                        }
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
         * Cuts a token into pieces that fit. Each pass finds the longest fitting prefix and
         * prefers to end at the last separator when it lies in the second half of that prefix,
         * that is at a position of at least max(2, prefix/2). At least one character is cut on
         * each pass, so the loop ends. Example: 'ABC-DEFGHIJ' with 8 fitting characters splits
         * into 'ABC-' and 'DEFGHIJ'.
         */
        private static List<String> partirTokenAncho(String token, PDFont f, float s, float ancho) throws IOException {
            List<String> out = new ArrayList<>();
            String restante = safe(token);
            if (restante.isEmpty()) {
                out.add("");
                return out;
            }
            while (anchoTexto(f, s, restante) > ancho && restante.length() > 1) {
                int mejor = 0;
                int ultimoSeparador = -1;
                for (int i = 1; i <= restante.length(); i++) {
                    String pref = restante.substring(0, i);
                    if (anchoTexto(f, s, pref) > ancho) break;
                    mejor = i;
                    char c = restante.charAt(i - 1);
                    if (c == '-' || c == '/' || c == '|' || c == '.' || c == '_' || c == ':') {
                        ultimoSeparador = i;
                    }
                }
                if (ultimoSeparador >= Math.max(2, mejor / 2)) mejor = ultimoSeparador;
                if (mejor <= 0) mejor = 1;
                out.add(restante.substring(0, mejor));
                restante = restante.substring(mejor);
            }
            if (!restante.isEmpty()) out.add(restante);
            return out;
        }

        /**
         * Spreads the free width evenly over the word gaps using PDF word spacing; a run of spaces
         * counts as one gap. Lines with no gap, or with no more than 0.4 pt to spare, are written
         * plainly. Word spacing is reset afterwards, because it otherwise stays in effect for
         * later text.
         */
        private void escribirTextoJustificado(String t, PDFont f, float s, float x, float yy, float objetivo, Color color) throws IOException {
            String z = normalizarPdf(safe(t));
            int espacios = 0;
            for (int i = 1; i < z.length(); i++) {
                if (z.charAt(i) == ' ' && z.charAt(i - 1) != ' ') espacios++;
            }
            if (espacios <= 0) {
                textoColor(cs, z, f, s, x, yy, color);
                return;
            }
            float aw = f.getStringWidth(z) / 1000f * s;
            float sobrante = objetivo - aw;
            if (sobrante <= 0.4f) {
                textoColor(cs, z, f, s, x, yy, color);
                return;
            }
            cs.beginText();
            cs.setNonStrokingColor(color);
            cs.setFont(f, s);
            cs.setWordSpacing(sobrante / espacios);
            cs.newLineAtOffset(x, yy);
            cs.showText(z);
            cs.endText();
            cs.setWordSpacing(0f);
        }

        /**
         * Opens a page if none is active, and breaks to a new page when y − req would fall below
         * 60.94 pt (about 21.5 mm), which keeps content above the footer band.
         */
        private void asegurar(float req) throws IOException {
            if (page == null || cs == null) nuevaPagina(true);
            if (y - req < 60.937008f) nuevaPagina(true);
        }

        /**
         * Closing the stream commits the drawing of the current page; nulling it lets asegurar
         * know that a page must be opened.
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
         * Draws the brand line at the left, the uppercase context wrapped to 150 pt and
         * right-aligned at the top right, and a rule 22 pt below the top line.
         */
        private void dibujarEncabezadoEn(PDPageContentStream out, String ctx) throws IOException {
            float top = PDRectangle.A4.getHeight() - 34f;
            textoColor(out, "BELDELOR", PDType1Font.HELVETICA_BOLD, 12.5f, ML, top, AZUL_BELDELOR);
            textoColor(out, "SISTEMA DE MAPEO DE CELDAS", PDType1Font.HELVETICA_BOLD, 5.8f, ML, top - 10f, TEXTO_SUAVE);
            String c = vacioEstatico(ctx, "REPORTE ANALÍTICO").toUpperCase(Locale.ROOT);
            List<String> cl = envolver(normalizarPdf(c), PDType1Font.HELVETICA_BOLD, 5.8f, 150f);
            float cy = top;
            for (String l : cl) {
                float aw = PDType1Font.HELVETICA_BOLD.getStringWidth(l) / 1000f * 5.8f;
                textoColor(out, l, PDType1Font.HELVETICA_BOLD, 5.8f, PDRectangle.A4.getWidth() - MR - aw, cy, TEXTO_SUAVE);
                cy -= 8f;
            }
            out.setStrokingColor(AZUL_BELDELOR);
            out.setLineWidth(1.2f);
            out.moveTo(ML, top - 22f);
            out.lineTo(PDRectangle.A4.getWidth() - MR, top - 22f);
            out.stroke();
        }

        /**
         * Drops a leading numbered token. Example: '13. Red de relaciones' becomes 'Red de
         * relaciones'.
         */
        private String limpiarContexto(String t) {
            String z = safe(t);
            int sp = z.indexOf(' ');
            return sp > 0 && Character.isDigit(z.charAt(0)) ? z.substring(sp + 1) : z;
        }

        /**
         * Fixed-size box for the index page, drawn on the given stream without moving the writer's
         * cursor.
         */
        private static void cajaTextoEn(PDPageContentStream out, String texto, float x, float y, float w, float h, Color fondo, Color acento, Color colorTexto, float fs) throws IOException {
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
         * Static wrap without newline handling, used for the index page's box.
         */
        private static List<String> envolverEstatico(String texto, PDFont f, float s, float ancho) throws IOException {
            List<String> out = new ArrayList<>();
            String limpio = safe(texto);
            StringBuilder lin = new StringBuilder();
            for (String palabraOriginal : limpio.split("\\s+")) {
                List<String> partes = partirTokenAncho(palabraOriginal, f, s, ancho);
                for (String pal : partes) {
                    String cand = lin.length() == 0 ? pal : lin + " " + pal;
                    if (anchoTexto(f, s, cand) <= ancho) {
                        lin.setLength(0);
                        lin.append(cand);
                    } else {
                        if (lin.length() > 0) {
                            out.add(lin.toString());
                            lin.setLength(0);
                        }
                        lin.append(pal);
                    }
                }
            }
            if (lin.length() > 0) out.add(lin.toString());
            return out;
        }

        /**
         * Every string drawn passes through normalizarPdf here, even when the caller has already
         * normalized it.
         */
        private static void textoColor(PDPageContentStream out, String t, PDFont f, float s, float x, float yy, Color color) throws IOException {
            out.beginText();
            out.setNonStrokingColor(color);
            out.setFont(f, s);
            out.newLineAtOffset(x, yy);
            out.showText(normalizarPdf(t));
            out.endText();
        }

        private static String safe(String s) { return s == null ? "" : s.trim(); }
        private static String vacioEstatico(String s, String r) { return s == null || s.trim().isEmpty() ? r : s.trim(); }

        /**
         * Replaces common typographic symbols with ASCII forms, then round-trips the text through
         * ISO-8859-1, so any character still outside that set becomes '?'. This keeps the text
         * within the single-byte range of the standard Type 1 fonts, where a character they cannot
         * encode would make showText fail. Example: 'a → b ≥ 2' becomes 'a > b >= 2'.
         */
        static String normalizarPdf(String texto) {
            if (texto == null) return "";
            String t = texto
                    .replace("≥", ">=")
                    .replace("≤", "<=")
                    .replace("↔", "<->")
                    .replace("×", "x")
                    .replace('–', '-')
                    .replace('—', '-')
                    .replace('“', '"')
                    .replace('”', '"')
                    .replace('‘', '\'')
                    .replace('’', '\'')
                    .replace('→', '>')
                    .replace('°', 'o')
                    .replace('…', '.')
                    .replace('•', '-')
                    .replace('\t', ' ');
            byte[] latin = t.getBytes(StandardCharsets.ISO_8859_1);
            return new String(latin, StandardCharsets.ISO_8859_1);
        }
}












}
