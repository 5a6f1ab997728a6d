/*
 * Builds an A4 PDF report from a finished analysis result, a list of map figures and a report
 * record. It uses PDFBox for the pages and Java2D for the charts. The public generar method calls
 * the numbered section writers in a fixed order. Each section reads the result and sends headings,
 * fields, tables, notes and images through the nested EscritorPDF writer, which owns the current
 * page, its content stream and a vertical cursor. Charts are drawn on white images and encoded as
 * PNG bytes, while figures from disk are embedded only after their SHA-256 is checked. Once every
 * section has run, the writer closes its stream, fills a reserved index page, and a last pass
 * stamps a footer on every page.
 */
package Servicios;

import static java.lang.String.valueOf;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.NivelRepresentacionAnalisis;
import Modelo.Analisis.RegistroCronologiaAnalitica;
import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoActividadCruzada;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.Analisis.ResultadoMatrizRelacional;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoSucesionAnalitica;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Modelo.Analisis.ResumenGprsEntidadAnalitica;
import Modelo.Analisis.ResumenUniversoAnalitico;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.TipoMovilidadAnalitica;
import Modelo.EventoCelda;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class GeneradorReporteAnaliticoPDF {

    /**
     * Date-time pattern used by fecha(LocalDateTime) for every timestamp cell and field:
     * day/month/year followed by 24-hour time with seconds.
     */
    private static final DateTimeFormatter FECHA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter SOLO_FECHA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Hashing service used only by verificarFigura, which recomputes each figure file's SHA-256
     * before the file may be embedded.
     */
    private final ServicioHashForense hash = new ServicioHashForense();

    /**
     * Validates the inputs, builds the whole document in memory, saves it to destino and returns
     * the final page count, cover and index page included. The three required arguments must be
     * non-null, otherwise an IllegalArgumentException is thrown; a null evidence list is treated
     * as empty. Any IOException from PDFBox, ImageIO or directory creation is rethrown as
     * IllegalStateException with the cause attached, so callers handle a single unchecked failure
     * type.
     */
    public int generar(Path destino,
                       ResultadoAnalisisBase resultado,
                       List<EvidenciaCartograficaAnalitica> evidencias,
                       RegistroReporteAnalitico registro) {
        if (destino == null || resultado == null || registro == null) {
            throw new IllegalArgumentException(
                    "Los datos del reporte analítico están incompletos.");
        }
        List<EvidenciaCartograficaAnalitica> figuras = evidencias == null
                ? Collections.<EvidenciaCartograficaAnalitica>emptyList()
                : evidencias;
        try {
            // The parent folder of the absolute destination is created first, so that doc.save can
            // write into a folder that does not exist yet. createDirectories does nothing when the
            // folder already exists.
            Files.createDirectories(destino.toAbsolutePath().getParent());
            // try-with-resources closes the PDDocument even when a section throws. Nothing is
            // written to destino before doc.save at the very end.
            try (PDDocument doc = new PDDocument()) {
                configurarMetadatos(doc, resultado, registro);
                // Constructing the writer creates page 1, and the cover is drawn on it next.
                EscritorPDF w = new EscritorPDF(doc, registro.getUuidReporte());
                portada(w, resultado, registro);
                // This call comes right after the cover, so the blank index page becomes page 2
                // and section 1 starts on page 3. Moving it would change which physical page
                // completarIndice later writes into.
                w.reservarPaginaIndice();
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
                seccion13Red(w, resultado);
                seccion14Matrices(w, resultado);
                seccion15ActividadCruzada(w, resultado);
                seccion16Alternancias(w, resultado);
                seccion17Clusters(w, resultado);
                seccion18Geografia(w, resultado);
                seccion19Movilidad(w, resultado);
                seccion20Coincidencias(w, resultado);
                // Passing false limits section 21 to the first four figures; section 28 later
                // repeats every figure in full.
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
                // The writer's open content stream must be closed before the index page gets its
                // own stream and before the footer pass reopens every page in append mode. The
                // page total used in the footers is only final once all sections have run.
                w.cerrar();
                w.completarIndice();
                escribirPiesFinales(doc, registro.getUuidReporte());
                // Saving comes after the footer pass, so the saved file and the returned page
                // count describe the same finished document.
                doc.save(destino.toFile());
                return doc.getNumberOfPages();
            }
        } catch (IOException ex) {
            throw new IllegalStateException(
                    "No se pudo construir el Reporte Analítico PDF.", ex);
        }
    }

    /**
     * Fills the PDF document information dictionary. Besides title, author, subject and keywords,
     * four custom keys carry the report UUID, the analysis id, and the dataset and configuration
     * hashes. These can therefore be read from the file properties without parsing any page
     * content.
     */
    private void configurarMetadatos(PDDocument doc,
                                     ResultadoAnalisisBase resultado,
                                     RegistroReporteAnalitico registro) {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setTitle("BELDELOR - Reporte Analítico");
        info.setAuthor("BELDELOR");
        info.setSubject("Análisis " + resultado.getIdAnalisis());
        info.setKeywords("BELDELOR, análisis, telecomunicaciones, abonados, relaciones, celdas, actividad temporal, cartografía, trazabilidad");
        info.setCustomMetadataValue("UUID_REPORTE", registro.getUuidReporte());
        info.setCustomMetadataValue("ID_ANALISIS", resultado.getIdAnalisis());
        info.setCustomMetadataValue("HASH_DATASET", registro.getHashDataset());
        info.setCustomMetadataValue("HASH_CONFIGURACION", registro.getHashConfiguracion());
        doc.setDocumentInformation(info);
    }

    /**
     * Draws the cover on page 1: the logo when one could be loaded, centred titles, then
     * label/value fields and a framed disclaimer. The caption field and the forensic session field
     * print only when their strings are non-empty. The period comes from periodo, so it shows
     * either the observed event range or the configured bounds.
     */
    private void portada(EscritorPDF w,
                         ResultadoAnalisisBase r,
                         RegistroReporteAnalitico registro) throws IOException {
        byte[] logo = cargarLogo();
        // cargarLogo returns an empty array when no logo is found, and the cover then simply
        // starts with the title. The 16 pt gap is added only after a logo has been drawn.
        if (logo.length > 0) {
            // The logo is scaled to fit a 115 x 115 pt box while keeping its aspect ratio.
            w.imagenCentrada(logo, 115, 115);
            w.espacio(16);
        }
        w.tituloCentrado("SISTEMA DE MAPEO DE CELDAS");
        w.subtituloCentrado("REPORTE ANALÍTICO");
        w.espacio(14);
        w.textoCentrado("Análisis descriptivo, relacional, temporal y cartográfico de eventos",
                PDType1Font.HELVETICA, 9.8f);
        w.espacio(22);

        if (!registro.getCaratulaForense().isEmpty()) {
            w.campo("Carátula", registro.getCaratulaForense());
        }
        w.campo("Período analizado", periodo(r));
        w.campo("Modo de análisis", registro.getModoAnalisis());
        w.campo("Nivel de representación", registro.getNivelRepresentacion());
        w.campo("Entidades analizadas", valueOf(r.getResumen().getEntidades()));
        w.campo("Eventos considerados", valueOf(r.getResumen().getEventos()));
        w.campo("UUID del reporte", registro.getUuidReporte());
        w.campo("ID del análisis", r.getIdAnalisis());
        if (!registro.getUuidSesionForense().isEmpty()) {
            w.campo("Sesión forense vinculada", registro.getUuidSesionForense());
        }
        w.campo("Fecha de generación", registro.getFechaHora());
        w.campo("Versión BELDELOR", registro.getVersionBeldelor());
        w.espacio(14);
        w.cajaNota("El presente documento describe resultados obtenidos mediante "
                + "procesamiento automatizado de los registros incorporados a BELDELOR. "
                + "Las observaciones, coincidencias, clústeres y representaciones "
                + "cartográficas deben interpretarse conforme a los criterios y "
                + "limitaciones consignados en este mismo reporte.");
    }

    /**
     * States the scope of the report. The opening paragraph changes wording with the
     * representation level: POR_NUMERO gets the per-number text and any other level gets the
     * consolidated-entity text. The fields that follow repeat configuration values, so this
     * section can be read on its own.
     */
    private void seccion01Objeto(EscritorPDF w,
                                 ResultadoAnalisisBase r,
                                 RegistroReporteAnalitico registro) throws IOException {
        w.seccion("1. Objeto y alcance del análisis");
        boolean porNumero = r.getConfiguracion().getNivelRepresentacion()
                == NivelRepresentacionAnalisis.POR_NUMERO;
        w.parrafo("El presente reporte documenta los resultados obtenidos a partir del "
                + "universo de eventos seleccionado en el Módulo Analítico de BELDELOR. "
                + (porNumero
                ? "El análisis se realizó con representación desagregada por número: "
                + "cada número conocido de los abonados seleccionados se trató como "
                + "identidad analítica diferenciada, conservando su abonado de origen."
                : "El análisis se realizó sobre entidades consolidadas, respetando la "
                + "asociación entre abonados, alias descriptivos y variantes numéricas "
                + "registradas en el sistema."));
        w.campo("Modo", registro.getModoAnalisis());
        w.campo("Representación", registro.getNivelRepresentacion());
        w.campo("Tipos incluidos", tiposIncluidos(r.getConfiguracion()));
        w.campo("Período", periodo(r));
        w.campo("Criterio espacial", r.getConfiguracion().getCriterioEspacial().getTextoVisible());
        w.campo("Ventana temporal", r.getConfiguracion().getVentanaTemporalMinutos() + " minutos");
        w.campo("Recurrencia mínima", valueOf(r.getConfiguracion().getRecurrenciaMinima()));
        w.nota("Todo resultado enumerado en las secciones de relaciones, actividad cruzada, "
                + "movilidad, clústeres y hallazgos procede de los motores analíticos ya "
                + "ejecutados. El generador del PDF no vuelve a determinar esos hallazgos.");
    }

    /**
     * Lists the analysed entities in one of two table layouts. Per-number mode has no variants
     * column, because each number is already its own entity. Consolidated mode adds the joined
     * variants from variantes. An empty entity list prints a single sentence and skips the
     * explanatory subsection.
     */
    private void seccion02Entidades(EscritorPDF w,
                                    ResultadoAnalisisBase r) throws IOException {
        w.seccion("2. Entidades analizadas");
        if (r.getEntidades().isEmpty()) {
            w.parrafo("No se registraron entidades en el universo analizado.");
            return;
        }
        boolean porNumero = r.getConfiguracion().getNivelRepresentacion()
                == NivelRepresentacionAnalisis.POR_NUMERO;
        List<List<String>> filas = new ArrayList<List<String>>();
        if (porNumero) {
            for (EntidadAnalitica e : r.getEntidades()) {
                filas.add(Arrays.asList(
                        valueOf(e.getIdAbonadoOrigen()),
                        e.getNumeroPrincipal(),
                        vacio(e.getAliasDescriptivo(), "-"),
                        e.isActivo() ? "Activo" : "Inactivo"));
            }
            // The column fractions add up to 1.0, so the table spans the full usable width. tabla
            // falls back to equal widths if the array length differs from the number of headers.
            w.tabla(Arrays.asList("Abonado origen", "Número analizado",
                            "Alias descriptivo", "Estado"),
                    filas, new float[]{0.18f, 0.29f, 0.36f, 0.17f}, 7.9f);
            w.subseccion("Representación desagregada por número");
            w.parrafo("En este nivel, cada número principal o variante numérica conocida "
                    + "de los abonados seleccionados se representa de manera independiente. "
                    + "Todos los números conservan la referencia al abonado real del que proceden. "
                    + "Cuando un evento asociado a un abonado no permite determinar de forma inequívoca "
                    + "qué variante intervino, el evento se conserva bajo su número principal para evitar "
                    + "pérdida del universo y esa decisión queda limitada a la representación analítica "
                    + "del evento.");
        } else {
            for (EntidadAnalitica e : r.getEntidades()) {
                filas.add(Arrays.asList(
                        valueOf(e.getIdAbonadoOrigen()),
                        e.getNumeroPrincipal(),
                        vacio(e.getAliasDescriptivo(), "-"),
                        variantes(e),
                        e.isActivo() ? "Activo" : "Inactivo"));
            }
            w.tabla(Arrays.asList("ID abonado", "Número principal",
                            "Alias descriptivo", "Variantes numéricas", "Estado"),
                    filas, new float[]{0.08f, 0.19f, 0.20f, 0.40f, 0.13f}, 7.7f);
            w.subseccion("Consolidación analítica");
            w.parrafo("En el nivel de representación por abonado, el número principal y sus "
                    + "variantes numéricas se consideran identificadores de una misma entidad. "
                    + "Esta consolidación impide que una variante propia sea contabilizada como "
                    + "contacto externo y evita duplicaciones artificiales en los análisis relacionales.");
        }
    }

    /**
     * Prints the universe counters as two label/count tables with a bar chart of the four event
     * types between them. Every value comes straight from the result summary; nothing is
     * recomputed here.
     */
    private void seccion03UniversoCalidad(EscritorPDF w,
                                          ResultadoAnalisisBase r) throws IOException {
        w.seccion("3. Universo y calidad de los datos");
        ResumenUniversoAnalitico u = r.getResumen();
        List<List<String>> filas = Arrays.asList(
                fila("Eventos totales", u.getEventos()),
                fila("Llamadas", u.getLlamadas()),
                fila("SMS", u.getSms()),
                fila("GPRS", u.getGprs()),
                fila("Otros", u.getOtros()),
                fila("Entidades", u.getEntidades()),
                fila("Contactos externos", u.getContactosExternos()),
                fila("Abonados conocidos como contraparte", u.getAbonadosConocidosContraparte()),
                fila("Celdas", u.getCeldas()),
                fila("Localidades", u.getLocalidades()));
        w.tabla(Arrays.asList("Concepto", "Cantidad"), filas, new float[]{0.72f, 0.28f}, 8.4f);

        // The 900 x 400 chart must fit a 430 x 215 pt box. Here the width limits first (430/900 ≈
        // 0.478 against 215/400 = 0.5375), so the chart is placed at about 430 x 191 pt.
        w.imagen(graficoTipos(u), 430, 215, "Figura 3.1 - Composición del universo por tipo de evento.");
        w.subseccion("Cobertura y completitud");
        w.tabla(Arrays.asList("Indicador", "Cantidad"), Arrays.asList(
                fila("Eventos con coordenadas válidas", u.getEventosConCoordenadas()),
                fila("Eventos sin coordenadas válidas", u.getEventosSinCoordenadas()),
                fila("Eventos con celda", u.getEventosConCelda()),
                fila("Eventos sin celda", u.getEventosSinCelda()),
                fila("Fechas válidas", u.getFechasValidas()),
                fila("Fechas no reconocibles", u.getFechasInvalidas()),
                fila("Excluidos por período sin fecha válida", u.getExcluidosPorPeriodoSinFechaValida())
        ), new float[]{0.72f, 0.28f}, 8.4f);
    }

    /**
     * A one-table summary followed by up to ten observations. The predominant cell and the most
     * frequent contact are simply the first elements of their lists, so the order of those lists
     * in the result decides what appears. An empty list prints 'No disponible'.
     */
    private void seccion04Resumen(EscritorPDF w,
                                  ResultadoAnalisisBase r) throws IOException {
        w.seccion("4. Resumen analítico");
        ResumenUniversoAnalitico u = r.getResumen();
        ResultadoCeldaAnalitica celda = r.getCeldas().isEmpty()
                ? null : r.getCeldas().get(0);
        ResultadoContactoAnalitico contacto = r.getContactos().isEmpty()
                ? null : r.getContactos().get(0);

        w.tabla(Arrays.asList("Indicador", "Resultado"), Arrays.asList(
                Arrays.asList("Eventos analizados", valueOf(u.getEventos())),
                Arrays.asList("Días activos", valueOf(r.getTemporal().getDiasActivos())),
                Arrays.asList("Día de mayor actividad", fecha(r.getTemporal().getDiaPico())),
                Arrays.asList("Hora de mayor actividad", hora(r.getTemporal().getHoraPico())),
                Arrays.asList("Celda predominante", celda == null ? "No disponible"
                        : celda.getIdCelda() + " (" + formatoPorcentaje(celda.getPorcentaje()) + ")"),
                Arrays.asList("Contacto más frecuente", contacto == null ? "No disponible"
                        : contacto.getNumeroMostrado() + " (" + contacto.getEventos() + " eventos)"),
                Arrays.asList("Contactos comunes", valueOf(r.getRelacional().getContactosComunes().size())),
                Arrays.asList("Coincidencias espacio-temporales",
                        valueOf(r.getActividadCruzada().getCoincidenciasEspacioTemporales().size())),
                Arrays.asList("Clústeres", valueOf(r.getClusters().getClusters().size())),
                Arrays.asList("Hallazgos OBS", valueOf(r.getHallazgos().size()))
        ), new float[]{0.48f, 0.52f}, 8.4f);

        w.subseccion("Observaciones destacadas");
        if (r.getHallazgos().getHallazgos().isEmpty()) {
            w.parrafo("No se generaron observaciones analíticas bajo los criterios configurados.");
        } else {
            // Only the first ten observations are listed here; the complete list appears in
            // section 22.
            int limite = Math.min(10, r.getHallazgos().getHallazgos().size());
            for (int i = 0; i < limite; i++) {
                ResultadoHallazgoAnalitico h = r.getHallazgos().getHallazgos().get(i);
                w.vineta(h.getIdHallazgo() + " - " + h.getDescripcion());
            }
        }
    }

    /**
     * The whole section is skipped when the per-day map is empty. Otherwise it prints the first
     * and last events, active days, the daily average and the night count, then places four
     * charts, each scaled into a box 455 pt wide.
     */
    private void seccion05Temporal(EscritorPDF w,
                                   ResultadoAnalisisBase r) throws IOException {
        w.seccion("5. Análisis temporal general");
        if (r.getTemporal().getEventosPorDia().isEmpty()) {
            w.parrafo("No existen eventos con fecha válida suficientes para construir distribuciones temporales.");
            return;
        }
        w.campo("Primer evento", fecha(r.getResumen().getPrimerEvento()));
        w.campo("Último evento", fecha(r.getResumen().getUltimoEvento()));
        w.campo("Días activos", valueOf(r.getTemporal().getDiasActivos()));
        w.campo("Promedio por día activo", formatoDecimal(r.getTemporal().getPromedioDiarioActivo()));
        w.campo("Eventos en franja nocturna 22:00-05:59", valueOf(r.getTemporal().getEventosNocturnos()));

        w.imagen(graficoSerieDiaria(r), 455, 220, "Figura 5.1 - Evolución diaria de eventos.");
        w.imagen(graficoHoras(r), 455, 215, "Figura 5.2 - Distribución de eventos por hora del día.");
        w.imagen(graficoDiaSemana(r), 455, 215, "Figura 5.3 - Distribución por día de la semana.");
        w.imagen(graficoHeatmap(r), 455, 245, "Figura 5.4 - Mapa de calor día/hora.");
    }

    /**
     * Runs when the summary holds at least one call or SMS. Duration fields print only when at
     * least one call had a determinable duration, so calls without one never show as zero-length
     * totals. The contact table is capped at 20 rows by filasContactos.
     */
    private void seccion06LlamadasSms(EscritorPDF w,
                                      ResultadoAnalisisBase r) throws IOException {
        w.seccion("6. Llamadas y SMS");
        if (r.getResumen().getLlamadas() <= 0 && r.getResumen().getSms() <= 0) {
            w.parrafo("No aplicable. No se registraron llamadas ni SMS dentro del universo seleccionado.");
            return;
        }
        w.subseccion("Llamadas");
        w.campo("Cantidad", valueOf(r.getComunicaciones().getLlamadas()));
        w.campo("Llamadas con duración determinable", valueOf(r.getComunicaciones().getLlamadasConDuracionValida()));
        if (r.getComunicaciones().getLlamadasConDuracionValida() > 0) {
            w.campo("Duración total", duracion(r.getComunicaciones().getDuracionTotalSegundos()));
            // The average is a double, and Math.round takes it to whole seconds before formatting;
            // for example 62.6 s becomes 63 and prints as 00:01:03.
            w.campo("Duración promedio", duracion(Math.round(r.getComunicaciones().getDuracionPromedioSegundos())));
            w.campo("Duración máxima", duracion(r.getComunicaciones().getDuracionMaximaSegundos()));
        }
        w.subseccion("SMS");
        w.campo("Cantidad", valueOf(r.getResumen().getSms()));

        w.subseccion("Principales contrapartes de llamadas/SMS");
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas", "SMS", "Días activos"),
                filasContactos(r.getContactos(), 20), new float[]{0.22f, 0.18f, 0.12f, 0.12f, 0.12f, 0.14f}, 7.4f);
    }

    /**
     * Only entities with at least one GPRS event get a row, so zero-event summaries add no empty
     * lines. If every entry is filtered out, tabla still draws the header with a single 'Sin
     * registros' row.
     */
    private void seccion07Gprs(EscritorPDF w,
                               ResultadoAnalisisBase r) throws IOException {
        w.seccion("7. Análisis GPRS");
        if (r.getResumen().getGprs() <= 0) {
            w.parrafo("No aplicable. No se registraron eventos GPRS en el universo seleccionado.");
            return;
        }
        w.campo("Eventos GPRS", valueOf(r.getResumen().getGprs()));
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResumenGprsEntidadAnalitica g : r.getResumenesGprsEntidades()) {
            if (g.getEventos() <= 0) {
                continue;
            }
            filas.add(Arrays.asList(
                    g.getEtiqueta(),
                    valueOf(g.getEventos()),
                    valueOf(g.getDiasActivos()),
                    valueOf(g.getCeldas()),
                    valueOf(g.getLocalidades()),
                    fecha(g.getPrimera()),
                    fecha(g.getUltima())));
        }
        w.tabla(Arrays.asList("Entidad", "Eventos", "Días", "Celdas", "Localidades", "Primera", "Última"),
                filas, new float[]{0.20f, 0.10f, 0.09f, 0.09f, 0.11f, 0.20f, 0.21f}, 7.1f);
        w.nota("GPRS se presenta separado de llamadas y SMS para evitar que su volumen "
                + "distorsione las métricas relacionales.");
    }

    /**
     * Writes one subsection per entity summary. The entity record is looked up by subscriber id to
     * print its number, alias and variants. When no matching entity exists, those three fields are
     * skipped but the metric table still prints. A relations table follows only when at least one
     * nexus involves this entity.
     */
    private void seccion08Perfiles(EscritorPDF w,
                                   ResultadoAnalisisBase r) throws IOException {
        w.seccion("8. Perfil individual por abonado");
        Map<Long, EntidadAnalitica> entidades = entidadesPorId(r);
        for (ResumenEntidadAnalitica p : r.getResumenesEntidades()) {
            EntidadAnalitica e = entidades.get(p.getIdAbonado());
            w.subseccion(p.getEtiqueta());
            if (e != null) {
                w.campo("Número principal", e.getNumeroPrincipal());
                w.campo("Alias descriptivo", vacio(e.getAliasDescriptivo(), "No consignado"));
                w.campo("Variantes", variantes(e));
            }
            w.tabla(Arrays.asList("Métrica", "Valor"), Arrays.asList(
                    fila("Eventos", p.getEventos()),
                    fila("Llamadas", p.getLlamadas()),
                    fila("SMS", p.getSms()),
                    fila("GPRS", p.getGprs()),
                    fila("Días activos", p.getDiasActivos()),
                    fila("Celdas", p.getCeldas()),
                    fila("Localidades", p.getLocalidades()),
                    Arrays.asList("Primera actividad", fecha(p.getPrimera())),
                    Arrays.asList("Última actividad", fecha(p.getUltima()))
            ), new float[]{0.48f, 0.52f}, 8.2f);

            List<List<String>> relaciones = new ArrayList<List<String>>();
            for (ResultadoNexoAnalitico n : r.getRelacional().getNexos()) {
                // A nexus involves this entity when either side carries its id, and 'otro' is then
                // the opposite side. A nexus A-B therefore appears once under A, showing B, and
                // once under B, showing A.
                if (n.getIdEntidadA() != p.getIdAbonado()
                        && n.getIdEntidadB() != p.getIdAbonado()) {
                    continue;
                }
                String otro = n.getIdEntidadA() == p.getIdAbonado()
                        ? n.getEntidadB() : n.getEntidadA();
                relaciones.add(Arrays.asList(
                        otro,
                        valueOf(n.getComunicacionesDirectas()),
                        valueOf(n.getContactosComunes()),
                        valueOf(n.getCeldasComunes()),
                        nullable(n.getCoincidenciasTemporales()),
                        nullable(n.getCoincidenciasEspacioTemporales()),
                        nullable(n.getSucesiones())));
            }
            if (!relaciones.isEmpty()) {
                w.tabla(Arrays.asList("Otra entidad", "Directas", "Contactos comunes",
                                "Celdas", "Coinc. temporal", "Coinc. E-T", "Sucesiones"),
                        relaciones, new float[]{0.19f, 0.10f, 0.15f, 0.10f, 0.15f, 0.15f, 0.16f}, 6.8f);
            }
        }
    }

    /**
     * Side-by-side comparison of the entity metrics. It needs at least two summaries; otherwise a
     * not-applicable sentence is printed.
     */
    private void seccion09Comparativo(EscritorPDF w,
                                      ResultadoAnalisisBase r) throws IOException {
        w.seccion("9. Análisis comparativo");
        if (r.getResumenesEntidades().size() < 2) {
            w.parrafo("No aplicable. El análisis actual contiene una sola entidad.");
            return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResumenEntidadAnalitica e : r.getResumenesEntidades()) {
            filas.add(Arrays.asList(e.getEtiqueta(), valueOf(e.getEventos()),
                    valueOf(e.getLlamadas()), valueOf(e.getSms()), valueOf(e.getGprs()),
                    valueOf(e.getDiasActivos()), valueOf(e.getCeldas()), valueOf(e.getLocalidades())));
        }
        w.tabla(Arrays.asList("Entidad", "Eventos", "Llamadas", "SMS", "GPRS", "Días", "Celdas", "Localidades"),
                filas, new float[]{0.22f, 0.11f, 0.11f, 0.09f, 0.09f, 0.10f, 0.10f, 0.18f}, 7.1f);
    }

    /**
     * Shows the direct relations between analysed entities, then the top 30 external contacts. The
     * contact table is always drawn; with no contacts it holds one 'Sin registros' row.
     */
    private void seccion10ContactosRelaciones(EscritorPDF w,
                                              ResultadoAnalisisBase r) throws IOException {
        w.seccion("10. Contactos y relaciones");
        w.subseccion("Relaciones directas entre entidades analizadas");
        if (r.getRelacional().getRelacionesDirectas().isEmpty()) {
            w.parrafo("No se registraron comunicaciones directas entre las entidades seleccionadas.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoRelacionDirectaAnalitica x : r.getRelacional().getRelacionesDirectas()) {
                filas.add(Arrays.asList(x.getEntidadA(), x.getEntidadB(),
                        valueOf(x.getEventos()), valueOf(x.getLlamadas()), valueOf(x.getSms()),
                        fecha(x.getPrimera()), fecha(x.getUltima())));
            }
            w.tabla(Arrays.asList("Entidad A", "Entidad B", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filas, new float[]{0.18f, 0.18f, 0.10f, 0.10f, 0.09f, 0.18f, 0.17f}, 7.1f);
        }

        w.subseccion("Contactos externos");
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas", "SMS", "Primera", "Última", "Días"),
                filasContactosDetalladas(r.getContactos(), 30), new float[]{0.19f, 0.14f, 0.09f, 0.09f, 0.08f, 0.16f, 0.16f, 0.09f}, 6.8f);
    }

    /**
     * Two lists from the relational result: contacts shared by two or more entities, with their
     * joined entity names, and contacts linked to a single entity. Each list prints a sentence
     * instead of a table when it is empty. The common-contact list is not capped.
     */
    private void seccion11ContactosComunes(EscritorPDF w,
                                           ResultadoAnalisisBase r) throws IOException {
        w.seccion("11. Contactos comunes");
        if (r.getRelacional().getContactosComunes().isEmpty()) {
            w.parrafo("No se detectaron contactos externos comunes entre dos o más entidades analizadas.");
        } else {
            w.tabla(Arrays.asList("Contacto", "Entidades", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filasContactosEntidad(r.getRelacional().getContactosComunes()),
                    new float[]{0.17f, 0.25f, 0.09f, 0.09f, 0.08f, 0.16f, 0.16f}, 6.9f);
        }

        w.subseccion("Contactos exclusivos");
        if (r.getRelacional().getContactosExclusivos().isEmpty()) {
            w.parrafo("No se registraron contactos externos exclusivos bajo el universo actual.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoContactoEntidadAnalitica c : r.getRelacional().getContactosExclusivos()) {
                filas.add(Arrays.asList(c.getNumeroMostrado(), c.getEntidadExclusivaVisible(),
                        valueOf(c.getEventos()), valueOf(c.getLlamadas()), valueOf(c.getSms()),
                        fecha(c.getPrimera()), fecha(c.getUltima())));
            }
            w.tabla(Arrays.asList("Contacto", "Entidad", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filas, new float[]{0.19f, 0.21f, 0.09f, 0.09f, 0.08f, 0.17f, 0.17f}, 7.0f);
        }
    }

    /**
     * Pairwise nexus table. nullable renders a missing indicator as '-' rather than 0, so an
     * indicator not computed in this run is distinguishable from a real count of zero.
     */
    private void seccion12Nexos(EscritorPDF w,
                                ResultadoAnalisisBase r) throws IOException {
        w.seccion("12. Nexos entre abonados");
        if (r.getRelacional().getNexos().isEmpty()) {
            w.parrafo("No aplicable o sin pares de entidades disponibles para comparación.");
            return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoNexoAnalitico n : r.getRelacional().getNexos()) {
            filas.add(Arrays.asList(
                    n.getEntidadA(), n.getEntidadB(),
                    valueOf(n.getComunicacionesDirectas()),
                    valueOf(n.getContactosComunes()),
                    valueOf(n.getCeldasComunes()),
                    nullable(n.getCoincidenciasTemporales()),
                    nullable(n.getCoincidenciasEspacioTemporales()),
                    nullable(n.getSucesiones())));
        }
        w.tabla(Arrays.asList("A", "B", "Directas", "Contactos", "Celdas",
                        "Coinc. temp.", "Coinc. E-T", "Sucesiones"),
                filas, new float[]{0.16f, 0.16f, 0.09f, 0.10f, 0.09f, 0.13f, 0.13f, 0.14f}, 6.8f);
        w.nota("Los indicadores se presentan separados. BELDELOR no calcula un puntaje general "
                + "de sospecha o vinculación.");
    }

    /**
     * The network chart is skipped only when there are fewer than two entities and also no common
     * contacts. A single entity with common contacts still gets a figure.
     */
    private void seccion13Red(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("13. Red de relaciones");
        if (r.getEntidades().size() < 2
                && r.getRelacional().getContactosComunes().isEmpty()) {
            w.parrafo("No se dispone de una red relacional suficiente para representar.");
            return;
        }
        w.imagen(graficoRed(r), 455, 335,
                "Figura 13.1 - Red descriptiva de entidades y principales contactos comunes.");
        w.nota("El tamaño y disposición de los nodos se utilizan únicamente para mejorar "
                + "la legibilidad. La figura debe interpretarse junto con las tablas de "
                + "relaciones y contactos comunes.");
    }

    /**
     * Iterates every constant of the matrix metric enum in declaration order, so a new constant
     * automatically gets its own subsection. A metric not computed in this run prints a short
     * sentence instead of a table. Directional metrics get an extra note on how rows and columns
     * read.
     */
    private void seccion14Matrices(EscritorPDF w,
                                   ResultadoAnalisisBase r) throws IOException {
        w.seccion("14. Matrices de coincidencia");
        ResultadoMatrizRelacional m = r.getRelacional().getMatriz();
        if (m == null || m.getCantidadEntidades() < 2) {
            w.parrafo("No aplicable. Se requieren al menos dos entidades.");
            return;
        }
        for (MetricaMatrizRelacional metrica : MetricaMatrizRelacional.values()) {
            w.subseccion(metrica.getTextoVisible());
            if (!m.isMetricaDisponible(metrica)) {
                w.parrafo("Métrica no disponible en la ejecución actual.");
            } else {
                w.tablaMatriz(m, metrica);
                if (metrica.isDireccional()) {
                    w.nota("En esta matriz la fila representa la entidad precedente y "
                            + "la columna la entidad siguiente.");
                }
            }
        }
    }

    /**
     * Cross-activity section, which needs at least two entities. The pairwise temporal count is
     * the sum over the per-pair map, with null values counted as zero: values 3, null and 5 give
     * 8. The relay table is capped at 40 rows by limitar.
     */
    private void seccion15ActividadCruzada(EscritorPDF w,
                                           ResultadoAnalisisBase r) throws IOException {
        w.seccion("15. Actividad temporal cruzada");
        ResultadoActividadCruzada a = r.getActividadCruzada();
        if (r.getEntidades().size() < 2) {
            w.parrafo("No aplicable. Se requieren al menos dos entidades.");
            return;
        }
        int temporales = 0;
        for (Integer v : a.getCoincidenciasTemporalesPorPar().values()) {
            temporales += v == null ? 0 : v;
        }
        w.campo("Coincidencias temporales por pares", valueOf(temporales));
        w.campo("Coincidencias espacio-temporales", valueOf(a.getCoincidenciasEspacioTemporales().size()));
        w.campo("Relevos de actividad registrados", valueOf(a.getSucesiones().size()));
        w.campo("Patrones de actividad alternada", valueOf(a.getAlternancias().size()));
        w.imagen(graficoTimeline(r), 455, 260,
                "Figura 15.1 - Timeline comparativo de actividad observada por entidad.");

        if (!a.getSucesiones().isEmpty()) {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoSucesionAnalitica s : limitar(a.getSucesiones(), 40)) {
                filas.add(Arrays.asList(
                        s.getPrecedente(),
                        s.getSiguiente(),
                        intervalo(s.getIntervaloSegundos()),
                        vacio(s.getRelacionEspacial(), "-"),
                        s.getOcurrenciaVisible()));
            }
            w.subseccion("Relevos de actividad");
            w.parrafo("Un relevo describe que el último evento observado de una entidad "
                    + "es seguido por un evento de otra dentro del intervalo temporal "
                    + "configurado. No implica por sí mismo apagado o encendido real de dispositivos.");
            w.tabla(Arrays.asList("Actividad precedente", "Actividad siguiente",
                            "Diferencia temporal", "Relación espacial", "Ocurrencia"),
                    filas, new float[]{0.20f, 0.20f, 0.14f, 0.30f, 0.16f}, 7.0f);
        }
    }

    /**
     * The explanatory paragraph and the closing note print even when no pattern was found. The
     * mean window is a double and is rounded to whole seconds before intervalo formats it.
     */
    private void seccion16Alternancias(EscritorPDF w,
                                       ResultadoAnalisisBase r) throws IOException {
        w.seccion("16. Actividad alternada");
        w.parrafo("Esta sección identifica patrones recurrentes A→B→A en los que la actividad "
                + "observada de una entidad es seguida por actividad de otra y posteriormente "
                + "vuelve a registrarse actividad de la primera. Cada transición consecutiva "
                + "debe producirse dentro de la ventana temporal configurada para el análisis.");
        if (r.getActividadCruzada().getAlternancias().isEmpty()) {
            w.parrafo("No se detectaron patrones recurrentes de actividad alternada bajo la configuración actual.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoAlternanciaAnalitica a : r.getActividadCruzada().getAlternancias()) {
                filas.add(Arrays.asList(
                        a.getEntidadesVisible(),
                        a.getPatronVisible(),
                        valueOf(a.getOcurrencias()),
                        intervalo(Math.round(a.getVentanaMediaSegundos())),
                        a.getAmbitoEspacialVisible()));
            }
            w.tabla(Arrays.asList("Entidades", "Patrón observado", "Repeticiones",
                            "Duración media A→B→A", "Coincidencia espacial"),
                    filas, new float[]{0.20f, 0.20f, 0.12f, 0.18f, 0.30f}, 7.0f);
        }
        w.nota("La duración media A→B→A corresponde al tiempo transcurrido entre el primer "
                + "evento de A y el siguiente evento de A que completa el patrón. La detección "
                + "describe una secuencia de actividad observada y no permite afirmar por sí "
                + "sola apagado, encendido, uso alternativo ni identidad de dispositivos o personas.");
    }

    /**
     * Cluster table built directly from the cluster list, one row per cluster with its type text,
     * members, criteria and related event count. With no clusters, a sentence replaces both the
     * table and the note.
     */
    private void seccion17Clusters(EscritorPDF w,
                                   ResultadoAnalisisBase r) throws IOException {
        w.seccion("17. Clústeres");
        if (r.getClusters().getClusters().isEmpty()) {
            w.parrafo("No se detectaron agrupamientos que alcanzaran los umbrales configurados.");
            return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoClusterAnalitico c : r.getClusters().getClusters()) {
            filas.add(Arrays.asList(
                    c.getIdCluster(),
                    c.getTipo().getTextoVisible(),
                    c.getMiembrosVisible(),
                    c.getCriterios(),
                    valueOf(c.getEventosRelacionados())));
        }
        w.tabla(Arrays.asList("ID", "Tipo", "Miembros", "Criterios", "Eventos"),
                filas, new float[]{0.12f, 0.15f, 0.26f, 0.37f, 0.10f}, 6.8f);
        w.nota("Los clústeres son agrupamientos analíticos construidos con criterios explícitos. "
                + "No constituyen categorizaciones personales, organizacionales ni criminales.");
    }

    /**
     * The cell table is capped at 30 rows. The locality and province rankings, however, add up
     * event counts over every cell in the result, not just the 30 shown, and keep the top 25.
     */
    private void seccion18Geografia(EscritorPDF w,
                                    ResultadoAnalisisBase r) throws IOException {
        w.seccion("18. Análisis celular y geográfico");
        if (r.getCeldas().isEmpty()) {
            w.parrafo("No existen celdas identificadas en el universo analizado.");
            return;
        }
        w.subseccion("Celdas principales");
        w.tabla(Arrays.asList("Celda", "Localidad", "Provincia", "Eventos", "%", "Primera", "Última"),
                filasCeldas(r.getCeldas(), 30), new float[]{0.17f, 0.18f, 0.16f, 0.10f, 0.08f, 0.155f, 0.155f}, 6.5f);

        w.subseccion("Localidades");
        w.tabla(Arrays.asList("Localidad", "Eventos"), rankingLocalidades(r),
                new float[]{0.72f, 0.28f}, 8.0f);
        w.subseccion("Provincias");
        w.tabla(Arrays.asList("Provincia", "Eventos"), rankingProvincias(r),
                new float[]{0.72f, 0.28f}, 8.0f);
    }

    /**
     * Sorts transitions by mobility type while building the table. Micro-changes are counted and
     * left out of the rows. Relevant displacements are counted and shown. Every other type,
     * including a null one, is counted as local and shown, with an empty classification when null.
     * The counters are printed before the table, so the loop must finish before any field is
     * written.
     */
    private void seccion19Movilidad(EscritorPDF w,
                                    ResultadoAnalisisBase r) throws IOException {
        w.seccion("19. Zonas y movilidad");
        if (r.getMovilidad().getTransiciones().isEmpty()) {
            w.parrafo("No se observaron transiciones entre celdas suficientes para esta sección.");
            return;
        }
        int microcambios = 0;
        int locales = 0;
        int relevantes = 0;
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoTransicionMovilidadAnalitica t : r.getMovilidad().getTransiciones()) {
            TipoMovilidadAnalitica tipo = t.getTipoMovilidad();
            if (tipo == TipoMovilidadAnalitica.MICROCAMBIO_CELULAR) {
                microcambios++;
                continue;
            }
            if (tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE) {
                relevantes++;
            } else {
                locales++;
            }
            filas.add(Arrays.asList(
                    t.getEntidad(),
                    tipo == null ? "" : tipo.getTextoVisible(),
                    t.getDesdeVisible(),
                    t.getHaciaVisible(),
                    t.getDistanciaVisible(),
                    valueOf(t.getOcurrencias()),
                    fecha(t.getPrimera()),
                    fecha(t.getUltima())));
        }
        w.campo("Cambios de celda observados", valueOf(r.getMovilidad().getTotalCambiosCelda()));
        w.campo("Desplazamientos relevantes agregados", valueOf(relevantes));
        w.campo("Desplazamientos locales agregados", valueOf(locales));
        w.campo("Microcambios celulares omitidos de la tabla principal", valueOf(microcambios));
        w.campo("Retornos observados", valueOf(r.getMovilidad().getTotalRetornos()));
        w.parrafo("La tabla principal prioriza desplazamientos territorialmente interpretables. "
                + "Los microcambios entre celdas cercanas de una misma localidad se contabilizan, "
                + "pero se omiten de esta vista para evitar presentarlos como desplazamientos relevantes.");
        // Reached when every transition was a micro-change. The sentence replaces the table, so no
        // 'Sin registros' row appears.
        if (filas.isEmpty()) {
            w.parrafo("Las transiciones detectadas corresponden únicamente a microcambios celulares "
                    + "bajo los criterios actuales; no se identificaron desplazamientos locales o relevantes.");
        } else {
            w.tabla(Arrays.asList("Entidad", "Clasificación", "Desde", "Hacia",
                            "Distancia", "Ocurrencias", "Primera", "Última"),
                    filas, new float[]{0.14f, 0.13f, 0.15f, 0.15f, 0.09f, 0.09f, 0.13f, 0.12f}, 6.4f);
        }
        w.nota("La distancia se calcula entre las coordenadas de las celdas y no representa "
                + "una trayectoria física exacta del dispositivo. La clasificación distingue "
                + "microcambios celulares, desplazamientos locales y desplazamientos relevantes "
                + "según contexto territorial y distancia.");
    }

    /**
     * Lists at most 50 coincidences and adds a note only when more exist. The count field above
     * the table still shows the full size of the list.
     */
    private void seccion20Coincidencias(EscritorPDF w,
                                        ResultadoAnalisisBase r) throws IOException {
        w.seccion("20. Coincidencias espacio-temporales");
        List<ResultadoCoincidenciaAnalitica> lista =
                r.getActividadCruzada().getCoincidenciasEspacioTemporales();
        if (lista.isEmpty()) {
            w.parrafo("No se detectaron coincidencias espacio-temporales bajo el criterio seleccionado.");
            return;
        }
        w.campo("Criterio espacial", r.getConfiguracion().getCriterioEspacial().getTextoVisible());
        w.campo("Ventana temporal", r.getConfiguracion().getVentanaTemporalMinutos() + " minutos");
        w.campo("Coincidencias detectadas", valueOf(lista.size()));
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoCoincidenciaAnalitica c : limitar(lista, 50)) {
            filas.add(Arrays.asList(
                    c.getIdCoincidencia(),
                    c.getEntidadesVisible(),
                    c.getEventosVisible(),
                    fecha(c.getMomentoA()),
                    fecha(c.getMomentoB()),
                    intervalo(c.getDiferenciaSegundos()),
                    c.getCriterioEspacial().getTextoVisible(),
                    c.getDescripcionEspacial()));
        }
        w.tabla(Arrays.asList("ID", "Entidades", "Eventos", "Momento A", "Momento B",
                        "Dif.", "Criterio", "Descripción"),
                filas, new float[]{0.10f, 0.14f, 0.11f, 0.14f, 0.14f, 0.08f, 0.13f, 0.16f}, 6.4f);
        if (lista.size() > 50) {
            w.nota("Se muestran las primeras 50 coincidencias. Los hallazgos recurrentes "
                    + "y eventos vinculados permanecen trazados en las secciones posteriores.");
        }
        w.cajaNota("Una coincidencia espacio-temporal expresa compatibilidad entre eventos "
                + "dentro de la ventana y criterio seleccionados. No acredita por sí sola "
                + "la posición exacta de los dispositivos ni la presencia física conjunta "
                + "de sus usuarios.");
    }

    /**
     * Shows figures inline. With todas false, at most the first four are shown and a note points
     * to the annex; with true, every figure is shown. Each figure file is re-hashed, and its bytes
     * are embedded only when the SHA-256 matches; otherwise a note stating the integrity result
     * takes the image's place.
     */
    private void seccion21Evidencias(EscritorPDF w,
                                     List<EvidenciaCartograficaAnalitica> evidencias,
                                     boolean todas) throws IOException {
        w.seccion("21. Capturas cartográficas analíticas");
        if (evidencias.isEmpty()) {
            w.parrafo("No se seleccionaron figuras cartográficas CART-xxxx para incorporar al reporte.");
            return;
        }
        int limite = todas ? evidencias.size() : Math.min(4, evidencias.size());
        for (int i = 0; i < limite; i++) {
            EvidenciaCartograficaAnalitica e = evidencias.get(i);
            w.subseccion(e.getCodigo() + " - " + e.getTipo().getTextoVisible());
            w.campo("Entidades", e.getEntidades());
            w.campo("Período", e.getPeriodo());
            w.campo("Criterio", e.getCriterio());
            w.parrafo(e.getDescripcion());

            // verificarFigura reads and hashes the file on every call, so section 28 checks the
            // same figure again rather than reusing this result.
            IntegridadFigura integridad = verificarFigura(e);
            w.campo("Integridad de la imagen", integridad.estado);
            w.campo("SHA-256 registrado", e.getSha256());
            if (integridad.bytes.length > 0) {
                w.imagen(integridad.bytes, 455, 430, e.getCodigo() + " - " + e.getDescripcion());
            } else {
                w.nota("La imagen no pudo incorporarse al documento: " + integridad.estado);
            }
            w.cajaNota("La figura representa los eventos y parámetros indicados. "
                    + "La cobertura de una celda constituye una aproximación técnica "
                    + "y no una determinación exacta de ubicación.");
        }
        // limite is below the list size only in the non-todas case with more than four figures,
        // which is exactly when the pointer to the annex is needed.
        if (!todas && evidencias.size() > limite) {
            w.nota("Las restantes figuras seleccionadas se incorporan completas en el "
                    + "Anexo Cartográfico (sección 28).");
        }
    }

    /**
     * Finding table with a Figure column that links each finding to a figure whose origin
     * reference equals the finding id. Figures with an empty origin are ignored. If two figures
     * share an origin, the later one overwrites the earlier in the map, so only its code is shown.
     * Findings without a figure print '-'.
     */
    private void seccion22Hallazgos(EscritorPDF w,
                                    ResultadoAnalisisBase r,
                                    List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("22. Hallazgos analíticos");
        if (r.getHallazgos().getHallazgos().isEmpty()) {
            w.parrafo("No se generaron hallazgos analíticos bajo los criterios configurados.");
            return;
        }
        Map<String, String> figuraPorOrigen = new HashMap<String, String>();
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            if (!e.getReferenciaOrigen().isEmpty()) {
                figuraPorOrigen.put(e.getReferenciaOrigen(), e.getCodigo());
            }
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoHallazgoAnalitico h : r.getHallazgos().getHallazgos()) {
            filas.add(Arrays.asList(
                    h.getIdHallazgo(),
                    h.getTipo().getTextoVisible(),
                    h.getEntidades(),
                    h.getDescripcion(),
                    h.getCriterio(),
                    valueOf(h.getEventosRelacionados()),
                    vacio(figuraPorOrigen.get(h.getIdHallazgo()), "-")));
        }
        w.tabla(Arrays.asList("OBS", "Tipo", "Entidades", "Descripción", "Criterio", "Eventos", "Figura"),
                filas, new float[]{0.09f, 0.15f, 0.14f, 0.27f, 0.20f, 0.07f, 0.08f}, 6.4f);
    }

    /**
     * The explanatory paragraph always prints. Rows come directly from the chronology records in
     * their stored order, with the timestamp formatted and every other column taken as given.
     */
    private void seccion23Cronologia(EscritorPDF w,
                                     ResultadoAnalisisBase r) throws IOException {
        w.seccion("23. Cronología analítica relevante");
        w.parrafo("La cronología reúne hechos analíticos destacados y no una repetición de la "
                + "matriz general ordenada por fecha. Cada fila representa un hallazgo o patrón "
                + "y conserva la referencia a todos los eventos base que lo originan.");
        if (r.getCronologia().getRegistros().isEmpty()) {
            w.parrafo("No existen hallazgos con eventos base suficientes para construir una cronología analítica relevante.");
            return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (RegistroCronologiaAnalitica c : r.getCronologia().getRegistros()) {
            filas.add(Arrays.asList(
                    fecha(c.getMomento()),
                    c.getReferenciasVisible(),
                    c.getTipoEvento(),
                    c.getEntidades(),
                    c.getCeldaLocalidad(),
                    c.getEventosVisible(),
                    c.getObservacion()));
        }
        w.tabla(Arrays.asList("Fecha/Hora", "Hallazgo", "Tipo de hecho", "Entidades",
                        "Zona/Celdas", "Eventos base", "Descripción"),
                filas, new float[]{0.14f, 0.10f, 0.13f, 0.16f, 0.16f, 0.12f, 0.19f}, 6.4f);
    }

    /**
     * Ranking tables capped at 25 rows each: contacts and cells in the order the result provides,
     * then transitions re-sorted by occurrences. The transitions subsection is omitted entirely
     * when there are none.
     */
    private void seccion24Rankings(EscritorPDF w,
                                   ResultadoAnalisisBase r) throws IOException {
        w.seccion("24. Rankings extendidos");
        w.subseccion("Contactos");
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas", "SMS", "Días activos"),
                filasContactos(r.getContactos(), 25), new float[]{0.24f, 0.18f, 0.13f, 0.13f, 0.12f, 0.20f}, 7.4f);

        w.subseccion("Celdas");
        w.tabla(Arrays.asList("Celda", "Localidad", "Provincia", "Eventos", "%"),
                filasCeldasBreves(r.getCeldas(), 25), new float[]{0.22f, 0.24f, 0.20f, 0.18f, 0.16f}, 7.3f);

        if (!r.getMovilidad().getTransiciones().isEmpty()) {
            w.subseccion("Transiciones");
            // The transitions are copied before sorting, so the result's own list keeps its
            // original order.
            List<ResultadoTransicionMovilidadAnalitica> trans =
                    new ArrayList<ResultadoTransicionMovilidadAnalitica>(r.getMovilidad().getTransiciones());
            // Sorted by occurrences, highest first. List.sort is stable, so ties keep their
            // original relative order.
            trans.sort(Comparator.comparingInt(ResultadoTransicionMovilidadAnalitica::getOcurrencias).reversed());
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoTransicionMovilidadAnalitica t : limitar(trans, 25)) {
                filas.add(Arrays.asList(t.getEntidad(), t.getDesdeVisible(),
                        t.getHaciaVisible(), valueOf(t.getOcurrencias())));
            }
            w.tabla(Arrays.asList("Entidad", "Desde", "Hacia", "Ocurrencias"),
                    filas, new float[]{0.22f, 0.29f, 0.29f, 0.20f}, 7.4f);
        }
    }

    /**
     * Fixed methodology text with configuration values inserted: the representation level chooses
     * between two paragraphs, and the time window, spatial criterion, default aperture and minimum
     * recurrence are read from the configuration at print time.
     */
    private void seccion25Metodologia(EscritorPDF w,
                                      ResultadoAnalisisBase r) throws IOException {
        w.seccion("25. Metodología analítica");
        w.subseccion("Entidad y nivel de representación");
        if (r.getConfiguracion().getNivelRepresentacion() == NivelRepresentacionAnalisis.POR_NUMERO) {
            w.parrafo("La ejecución utilizó representación por número. Cada número principal "
                    + "o variante numérica conocida de los abonados seleccionados se trató "
                    + "como identidad analítica diferenciada, manteniendo la referencia al "
                    + "abonado real de origen. Si una asociación no permite determinar qué "
                    + "variante intervino, el evento se conserva bajo el número principal para "
                    + "no eliminarlo del universo analizado.");
        } else {
            w.parrafo("La ejecución utilizó representación por abonado. El número principal "
                    + "y todas las variantes numéricas registradas para un mismo abonado se "
                    + "consolidaron como una única entidad analítica.");
        }

        w.subseccion("Contacto externo");
        w.parrafo("Se considera contacto externo a una contraparte que no coincide con el "
                + "número principal ni con ninguna variante numérica de un abonado conocido "
                + "por BELDELOR.");

        w.subseccion("Contacto común");
        w.parrafo("Es un contacto externo relacionado con dos o más entidades analizadas. "
                + "Una variante numérica perteneciente a un abonado no puede convertirse "
                + "en contacto común externo.");

        w.subseccion("Coincidencia temporal");
        w.parrafo("Corresponde a eventos de entidades distintas cuya diferencia temporal "
                + "se encuentra dentro de la ventana configurada de "
                + r.getConfiguracion().getVentanaTemporalMinutos() + " minutos.");

        w.subseccion("Coincidencia espacio-temporal");
        w.parrafo("Requiere coincidencia temporal y compatibilidad con el criterio espacial "
                + "seleccionado: " + r.getConfiguracion().getCriterioEspacial().getTextoVisible() + ".");

        w.subseccion("Cobertura");
        w.parrafo("Cuando se evalúa superposición de cobertura se utilizan, cuando están "
                + "disponibles, coordenadas, azimut, apertura y radio de cobertura de las "
                + "celdas. La apertura predeterminada configurada es "
                + r.getConfiguracion().getAperturaPorDefecto() + " grados.");

        w.subseccion("Sucesión y alternancia");
        w.parrafo("Una sucesión describe actividad consecutiva de entidades diferentes. "
                + "Una alternancia identifica reiteración de patrones A > B > A o "
                + "equivalentes dentro de la ventana establecida. Ninguna de estas "
                + "métricas determina por sí sola el estado físico de encendido o apagado "
                + "de un dispositivo.");

        w.subseccion("Clústeres");
        w.parrafo("Los clústeres agrupan entidades cuando alcanzan el umbral de recurrencia "
                + "en dimensiones relacionales, temporales, geográficas o en una combinación "
                + "de ellas. La recurrencia mínima de esta ejecución fue "
                + r.getConfiguracion().getRecurrenciaMinima() + ".");

        w.subseccion("Movilidad");
        w.parrafo("La movilidad se construye como secuencia temporal de celdas observadas "
                + "por entidad. Repeticiones consecutivas sobre la misma celda no se "
                + "contabilizan como movimientos independientes.");

        w.subseccion("Evento asociado a múltiples entidades");
        w.parrafo("Una única fila vinculada simultáneamente a más de una entidad puede "
                + "documentar una relación telefónica directa, pero no se duplica "
                + "artificialmente para inferir dos posiciones independientes en movilidad, "
                + "coincidencias espaciales, sucesiones o alternancias.");
    }

    /**
     * Fixed list of interpretive limits printed as bullets; it reads no analysis data, so it looks
     * the same in every report.
     */
    private void seccion26Limitaciones(EscritorPDF w) throws IOException {
        w.seccion("26. Limitaciones interpretativas");
        w.vineta("La asociación de un evento a una celda no determina la ubicación geográfica exacta de un dispositivo ni de su usuario.");
        w.vineta("Las áreas de cobertura son aproximaciones construidas a partir de los parámetros técnicos disponibles y no límites radioeléctricos absolutos.");
        w.vineta("La superposición de coberturas y la compatibilidad temporal no acreditan por sí mismas presencia física conjunta, contacto personal ni reunión entre usuarios.");
        w.vineta("La ausencia de eventos durante un intervalo no permite afirmar por sí sola que un dispositivo estuviera apagado, fuera de servicio o sin uso.");
        w.vineta("Los contactos comunes expresan relaciones presentes en los registros y no permiten atribuir automáticamente naturaleza, finalidad o jerarquía a dichas relaciones.");
        w.vineta("Los clústeres son agrupamientos matemáticos/descriptivos y no categorizaciones personales o criminales.");
        w.vineta("Las secuencias entre celdas no representan una trayectoria física exacta y dependen de la calidad y completitud de los datos disponibles.");
        w.vineta("Los resultados deben interpretarse junto con la fuente original, contexto investigativo y demás elementos de corroboración disponibles.");
    }

    /**
     * Prints identifiers, counts and parameters that tie this report to its run. The forensic
     * session line appears only when that UUID is non-empty. The two reproducibility hashes are
     * printed in full under their own subsection.
     */
    private void seccion27Trazabilidad(EscritorPDF w,
                                       ResultadoAnalisisBase r,
                                       RegistroReporteAnalitico registro,
                                       List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("27. Trazabilidad del análisis");
        w.campo("UUID del reporte", registro.getUuidReporte());
        w.campo("ID del análisis", r.getIdAnalisis());
        w.campo("Fecha/hora de emisión", registro.getFechaHora());
        w.campo("Versión BELDELOR", registro.getVersionBeldelor());
        w.campo("Eventos de entrada al reporte", valueOf(r.getResumen().getEventos()));
        w.campo("Entidades", valueOf(r.getResumen().getEntidades()));
        w.campo("Capturas CART incorporadas", valueOf(evidencias.size()));
        w.campo("Modo", registro.getModoAnalisis());
        w.campo("Representación", registro.getNivelRepresentacion());
        w.campo("Parámetros", registro.getParametrosAnalisis());
        if (!registro.getUuidSesionForense().isEmpty()) {
            w.campo("Sesión forense activa al emitir", registro.getUuidSesionForense());
        }
        w.subseccion("Huellas de reproducibilidad");
        // hashCompleto prints in a monospaced font without justification, so the hex digits keep a
        // uniform width. A missing hash prints 'No disponible'.
        w.hashCompleto("SHA-256 lógico del dataset analizado", registro.getHashDataset());
        w.hashCompleto("SHA-256 de la configuración analítica", registro.getHashConfiguracion());
        w.nota("El SHA-256 del propio archivo PDF se calcula después de finalizar la "
                + "escritura y queda registrado en analisis_reportes y en la auditoría "
                + "de BELDELOR. No se incrusta dentro del mismo archivo para evitar una "
                + "referencia criptográfica circular.");
    }

    /**
     * Repeats every figure in full, each with its origin reference, event ids, integrity state and
     * full registered hash. Each call to verificarFigura hashes the file again.
     */
    private void seccion28AnexoCartografico(EscritorPDF w,
                                            List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("28. Anexo cartográfico");
        if (evidencias.isEmpty()) {
            w.parrafo("No se incorporaron capturas cartográficas a esta emisión.");
            return;
        }
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            w.subseccion(e.getCodigo() + " - " + e.getTipo().getTextoVisible());
            IntegridadFigura integridad = verificarFigura(e);
            w.campo("Referencia de origen", e.getReferenciaOrigen());
            w.campo("Entidades", e.getEntidades());
            w.campo("Período", e.getPeriodo());
            w.campo("Criterio", e.getCriterio());
            w.campo("Eventos", e.getIdsEventosCsv());
            w.campo("Integridad", integridad.estado);
            w.hashCompleto("SHA-256 registrado", e.getSha256());
            if (integridad.bytes.length > 0) {
                // The annex allows a taller box than section 21 (500 pt against 430 pt), so tall
                // figures come out larger here. When the hash check fails nothing is drawn, but
                // the integrity field above already states why.
                w.imagen(integridad.bytes, 455, 500, e.getCodigo() + " - " + e.getDescripcion());
            }
            w.parrafo(e.getDescripcion());
        }
    }

    /**
     * Collects the event ids referenced by findings and by figures. The LinkedHashSet removes
     * duplicates across both sources, then the ids are sorted in ascending order. Ids with no
     * matching event in the result are skipped, so the table can have fewer rows than referenced
     * ids, or only a 'Sin registros' row.
     */
    private void seccion29AnexoEventos(EscritorPDF w,
                                       ResultadoAnalisisBase r,
                                       List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("29. Anexo de eventos relacionados");
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (ResultadoHallazgoAnalitico h : r.getHallazgos().getHallazgos()) {
            ids.addAll(h.getIdsEventos());
        }
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            ids.addAll(e.getIdsEventos());
        }
        if (ids.isEmpty()) {
            w.parrafo("No existen eventos específicamente referenciados por hallazgos o capturas cartográficas.");
            return;
        }
        // A lookup map built once, so each referenced id is resolved by a hash lookup instead of a
        // scan of the full event list.
        Map<Integer, EventoAnalitico> porId = eventosPorId(r);
        List<Integer> ordenados =
                new ArrayList<Integer>(ids);
        Collections.sort(ordenados);

        List<List<String>> filas = new ArrayList<List<String>>();
        for (Integer id : ordenados) {
            EventoAnalitico a = porId.get(id);
            if (a == null || a.getEvento() == null) {
                continue;
            }
            EventoCelda e = a.getEvento();
            filas.add(Arrays.asList(
                    valueOf(id),
                    a.getTipoAnalitico() == null ? "" : a.getTipoAnalitico().getTextoVisible(),
                    e.getOrigen(),
                    e.getDestino(),
                    e.getIdCelda(),
                    e.getLocalidad(),
                    fecha(a.getInicioTemporal()),
                    e.getFin()));
        }
        w.tabla(Arrays.asList("ID", "Tipo", "Origen", "Destino", "Celda", "Localidad", "Inicio", "Fin"),
                filas, new float[]{0.07f, 0.09f, 0.16f, 0.16f, 0.12f, 0.13f, 0.14f, 0.13f}, 6.3f);
        w.nota("El anexo incluye únicamente eventos relacionados con hallazgos OBS o figuras "
                + "CART de esta emisión; no reproduce automáticamente todo el dataset.");
    }

    /**
     * Closing summary built entirely from sizes and totals already in the result and from the
     * figure count. The period sentence uses the same periodo rule as the cover.
     */
    private void seccion30Sintesis(EscritorPDF w,
                                   ResultadoAnalisisBase r,
                                   List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("30. Síntesis de resultados analíticos");
        w.parrafo("La ejecución analizó " + r.getResumen().getEventos()
                + " eventos correspondientes a " + r.getResumen().getEntidades()
                + " entidades, dentro del período " + periodo(r) + ".");
        w.vineta("Se identificaron " + r.getRelacional().getRelacionesDirectas().size()
                + " pares con comunicaciones directas registradas.");
        w.vineta("Se identificaron " + r.getRelacional().getContactosComunes().size()
                + " contactos externos comunes.");
        w.vineta("Se registraron " + r.getActividadCruzada().getCoincidenciasEspacioTemporales().size()
                + " coincidencias espacio-temporales bajo el criterio configurado.");
        w.vineta("Se detectaron " + r.getMovilidad().getTotalCambiosCelda()
                + " cambios de celda y " + r.getMovilidad().getTotalRetornos()
                + " retornos observados.");
        w.vineta("Se generaron " + r.getClusters().getClusters().size()
                + " clústeres descriptivos y " + r.getHallazgos().size()
                + " observaciones OBS.");
        w.vineta("Se incorporaron " + evidencias.size()
                + " capturas cartográficas CART al reporte.");
        w.parrafo("Esta síntesis resume resultados descriptivos producidos por los criterios "
                + "documentados. La valoración investigativa o pericial de dichos resultados "
                + "corresponde a quien examine el conjunto de registros, contexto y demás "
                + "elementos disponibles.");
    }

    /**
     * Turns up to limite contacts into six-column rows. The post-increment test lets exactly
     * limite rows through: with limite 20, elements 0 to 19 are added, and the 21st finds n equal
     * to 20 and stops the loop.
     */
    private List<List<String>> filasContactos(List<ResultadoContactoAnalitico> contactos, int limite) {
        List<List<String>> filas = new ArrayList<List<String>>();
        int n = 0;
        for (ResultadoContactoAnalitico c : contactos) {
            if (n++ >= limite) {
                break;
            }
            filas.add(Arrays.asList(c.getNumeroMostrado(), c.getTipoContraparte().getTextoVisible(),
                    valueOf(c.getEventos()), valueOf(c.getLlamadas()), valueOf(c.getSms()), valueOf(c.getDiasActivos())));
        }
        return filas;
    }

    /**
     * Same cap rule as filasContactos, with first and last dates added: eight columns for the
     * section 10 table.
     */
    private List<List<String>> filasContactosDetalladas(List<ResultadoContactoAnalitico> contactos, int limite) {
        List<List<String>> filas = new ArrayList<List<String>>();
        int n = 0;
        for (ResultadoContactoAnalitico c : contactos) {
            if (n++ >= limite) {
                break;
            }
            filas.add(Arrays.asList(c.getNumeroMostrado(), c.getTipoContraparte().getTextoVisible(),
                    valueOf(c.getEventos()), valueOf(c.getLlamadas()), valueOf(c.getSms()),
                    fecha(c.getPrimera()), fecha(c.getUltima()), valueOf(c.getDiasActivos())));
        }
        return filas;
    }

    /**
     * One row per shared contact with its joined entity names; unlike the other row builders, this
     * one applies no limit.
     */
    private List<List<String>> filasContactosEntidad(List<ResultadoContactoEntidadAnalitica> contactos) {
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoContactoEntidadAnalitica c : contactos) {
            filas.add(Arrays.asList(c.getNumeroMostrado(), c.getEntidadesVisible(),
                    valueOf(c.getEventos()), valueOf(c.getLlamadas()), valueOf(c.getSms()),
                    fecha(c.getPrimera()), fecha(c.getUltima())));
        }
        return filas;
    }

    /**
     * Cell rows for section 18, capped like the contact builders; the percentage uses
     * formatoPorcentaje and the dates fall back to 'No disponible'.
     */
    private List<List<String>> filasCeldas(List<ResultadoCeldaAnalitica> celdas, int limite) {
        List<List<String>> filas = new ArrayList<List<String>>();
        int n = 0;
        for (ResultadoCeldaAnalitica c : celdas) {
            if (n++ >= limite) {
                break;
            }
            filas.add(Arrays.asList(c.getIdCelda(), c.getLocalidad(), c.getProvincia(),
                    valueOf(c.getEventos()), formatoPorcentaje(c.getPorcentaje()),
                    fecha(c.getPrimera()), fecha(c.getUltima())));
        }
        return filas;
    }

    /**
     * Five-column version without dates, used by the section 24 ranking.
     */
    private List<List<String>> filasCeldasBreves(List<ResultadoCeldaAnalitica> celdas, int limite) {
        List<List<String>> filas = new ArrayList<List<String>>();
        int n = 0;
        for (ResultadoCeldaAnalitica c : celdas) {
            if (n++ >= limite) {
                break;
            }
            filas.add(Arrays.asList(c.getIdCelda(), c.getLocalidad(), c.getProvincia(),
                    valueOf(c.getEventos()), formatoPorcentaje(c.getPorcentaje())));
        }
        return filas;
    }

    /**
     * Adds up cell event counts per locality, with blank or null names grouped under 'Sin
     * localidad'. Two cells in the same locality with 12 and 8 events become one row of 20.
     */
    private List<List<String>> rankingLocalidades(ResultadoAnalisisBase r) {
        Map<String, Integer> mapa = new HashMap<String, Integer>();
        for (ResultadoCeldaAnalitica c : r.getCeldas()) {
            mapa.merge(vacio(c.getLocalidad(), "Sin localidad"), c.getEventos(), Integer::sum);
        }
        return rankingMapa(mapa, 25);
    }

    /**
     * Same aggregation as rankingLocalidades, keyed by province, with 'Sin provincia' for blank
     * names.
     */
    private List<List<String>> rankingProvincias(ResultadoAnalisisBase r) {
        Map<String, Integer> mapa = new HashMap<String, Integer>();
        for (ResultadoCeldaAnalitica c : r.getCeldas()) {
            mapa.merge(vacio(c.getProvincia(), "Sin provincia"), c.getEventos(), Integer::sum);
        }
        return rankingMapa(mapa, 25);
    }

    /**
     * Orders entries by count, highest first, breaks ties by name in ascending order, and keeps
     * the first limite. For {B=7, A=5, C=5} the rows are B 7, A 5, C 5.
     */
    private List<List<String>> rankingMapa(Map<String, Integer> mapa, int limite) {
        List<Map.Entry<String, Integer>> e =
                new ArrayList<Map.Entry<String, Integer>>(mapa.entrySet());
        e.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        List<List<String>> filas = new ArrayList<List<String>>();
        for (Map.Entry<String, Integer> x : limitar(e, limite)) {
            filas.add(Arrays.asList(x.getKey(), valueOf(x.getValue())));
        }
        return filas;
    }

    /**
     * Insertion-ordered map keyed by subscriber id. If two entities share an id, the later one
     * replaces the earlier. graficoTimeline draws its rows in this map's order.
     */
    private Map<Long, EntidadAnalitica> entidadesPorId(ResultadoAnalisisBase r) {
        Map<Long, EntidadAnalitica> mapa =
                new LinkedHashMap<Long, EntidadAnalitica>();
        for (EntidadAnalitica e : r.getEntidades()) {
            mapa.put(e.getIdAbonado(), e);
        }
        return mapa;
    }

    /**
     * Indexes events by their underlying event id. Null entries, events without an underlying
     * record and null ids are skipped. A repeated id keeps the last event seen.
     */
    private Map<Integer, EventoAnalitico> eventosPorId(ResultadoAnalisisBase r) {
        Map<Integer, EventoAnalitico> mapa =
                new LinkedHashMap<Integer, EventoAnalitico>();
        for (EventoAnalitico a : r.getEventos()) {
            Integer id = a == null || a.getEvento() == null ? null : a.getEvento().getIdEvento();
            if (id != null) {
                mapa.put(id, a);
            }
        }
        return mapa;
    }

    /**
     * Two-column label/count row; the int is converted to text so it fits the List<String> rows
     * that tabla expects.
     */
    private List<String> fila(String nombre, int valor) {
        return Arrays.asList(nombre, valueOf(valor));
    }

    /**
     * Joins an entity's numbers other than its principal one with ' | '. Values are trimmed,
     * blanks are dropped, and duplicates are removed while keeping the first-seen order of the
     * map's values. '-' is returned when nothing remains. The trimmed value is compared with the
     * principal number as stored, without trimming the principal.
     */
    private String variantes(EntidadAnalitica e) {
        List<String> numeros = new ArrayList<String>();
        for (String valor : e.getNumerosPorClave().values()) {
            if (valor == null || valor.trim().isEmpty()) {
                continue;
            }
            if (valor.trim().equals(e.getNumeroPrincipal())) {
                continue;
            }
            if (!numeros.contains(valor.trim())) {
                numeros.add(valor.trim());
            }
        }
        return numeros.isEmpty() ? "-" : String.join(" | ", numeros);
    }

    /**
     * Joins the display names of the included event types with ' | ', or returns 'Ninguno' when
     * the configuration includes none.
     */
    private String tiposIncluidos(ConfiguracionAnalisis c) {
        List<String> nombres = new ArrayList<String>();
        for (TipoEventoAnalisis t : c.getTiposEventoIncluidos()) {
            nombres.add(t.getTextoVisible());
        }
        return nombres.isEmpty() ? "Ninguno" : String.join(" | ", nombres);
    }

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
     * Renders an hour bucket as a range: 7 becomes '07:00-07:59'. A null peak hour prints 'No
     * disponible'.
     */
    private String hora(Integer h) {
        return h == null ? "No disponible" : String.format(Locale.ROOT, "%02d:00-%02d:59", h, h);
    }

    /**
     * Keeps '-' for an indicator that was not computed, so it is not confused with 0.
     */
    private String nullable(Integer v) {
        return v == null ? "-" : String.valueOf(v);
    }

    /**
     * Returns the trimmed string, or the replacement when the string is null or only whitespace: '
     * x ' gives 'x', and '   ' gives the replacement.
     */
    private String vacio(String s, String reemplazo) {
        return s == null || s.trim().isEmpty() ? reemplazo : s.trim();
    }

    private String seguro(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the JVM default locale is, so 12.5
     * gives '12.50 %'.
     */
    private String formatoPorcentaje(double v) {
        return String.format(Locale.ROOT, "%.2f %%", v);
    }

    /**
     * Two decimals with a dot separator, used for the daily average.
     */
    private String formatoDecimal(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Splits seconds into hours, minutes and seconds, treating negative input as zero; 3725
     * becomes 01:02:05. Hours are not capped at 24, so 90000 prints 25:00:00.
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
     * Short interval text: 125 gives '2m 5s', 45 gives '45s', and negative values print '0s'.
     * Minutes are never rolled over into hours.
     */
    private String intervalo(long segundos) {
        long s = Math.max(0, segundos);
        long m = s / 60;
        long resto = s % 60;
        return m > 0 ? m + "m " + resto + "s" : resto + "s";
    }

    /**
     * Returns a subList view of at most limite leading elements, not a copy. Null or empty input
     * gives an immutable empty list, and a negative limit yields an empty view.
     */
    private <T> List<T> limitar(List<T> lista, int limite) {
        if (lista == null || lista.isEmpty()) {
            return Collections.emptyList();
        }
        return lista.subList(0, Math.min(Math.max(0, limite), lista.size()));
    }

    /**
     * Four fixed categories in insertion order, so the bars always appear as calls, SMS, GPRS and
     * others, even when some are zero.
     */
    private byte[] graficoTipos(ResumenUniversoAnalitico u) throws IOException {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<String, Integer>();
        m.put("Llamadas", u.getLlamadas());
        m.put("SMS", u.getSms());
        m.put("GPRS", u.getGprs());
        m.put("Otros", u.getOtros());
        return barras(m, "Composición por tipo de evento", 900, 400);
    }

    /**
     * Line chart of events per day on a 1000 x 440 canvas. Points are spaced evenly by their
     * position in the map, not by calendar distance, so gaps between dates are not widened. Height
     * is the day's count relative to the maximum: with a maximum of 40, a day of 20 sits at y =
     * 350 - 135 = 215. A single day is drawn as one point in the horizontal middle.
     */
    private byte[] graficoSerieDiaria(ResultadoAnalisisBase r) throws IOException {
        Map<LocalDate, Integer> datos =
                r.getTemporal().getEventosPorDia();
        BufferedImage img = lienzo(1000, 440);
        Graphics2D g = img.createGraphics();
        preparar(g);
        int x0 = 70, y0 = 350, w = 870, h = 270;
        ejes(g, x0, y0, w, h, "Evolución diaria");
        if (!datos.isEmpty()) {
            int max = Collections.max(datos.values());
            int n = datos.size();
            int i = 0;
            int px = x0, py = y0;
            g.setColor(new Color(55, 80, 120));
            g.setStroke(new BasicStroke(3f));
            for (Map.Entry<LocalDate, Integer> e : datos.entrySet()) {
                int x = n == 1 ? x0 + w / 2 : x0 + (int) Math.round(i * (w / (double) (n - 1)));
                int y = y0 - (int) Math.round((e.getValue() / (double) Math.max(1, max)) * h);
                if (i > 0) {
                    g.drawLine(px, py, x, y);
                }
                g.fillOval(x - 4, y - 4, 8, 8);
                px = x; py = y; i++;
            }
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font("SansSerif", Font.PLAIN, 18));
            // The first and last keys in the map's iteration order label the two ends of the axis.
            // They are the earliest and latest dates only if that map iterates in date order.
            g.drawString(datos.keySet().iterator().next().format(SOLO_FECHA), x0, y0 + 32);
            LocalDate ultima = null;
            for (LocalDate d : datos.keySet()) {
                ultima = d;
            }
            String txt = ultima == null ? "" : ultima.format(SOLO_FECHA);
            g.drawString(txt, x0 + w - g.getFontMetrics().stringWidth(txt), y0 + 32);
            // Only the maximum is labelled; the chart has no vertical scale.
            g.drawString("Máx: " + max, x0 + 5, y0 - h - 10);
        }
        g.dispose();
        return png(img);
    }

    /**
     * Builds 24 bars keyed '00' to '23' in order. Hours missing from the result map count as zero,
     * so the chart always has 24 slots.
     */
    private byte[] graficoHoras(ResultadoAnalisisBase r) throws IOException {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<String, Integer>();
        for (int h = 0; h < 24; h++) {
            m.put(String.format(Locale.ROOT, "%02d", h),
                    r.getTemporal().getEventosPorHora().getOrDefault(h, 0));
        }
        return barras(m, "Eventos por hora", 1000, 440);
    }

    /**
     * Seven bars from Monday to Sunday, the order of DayOfWeek.values(), labelled with Spanish
     * (Argentina) short day names. Missing days count as zero.
     */
    private byte[] graficoDiaSemana(ResultadoAnalisisBase r) throws IOException {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<String, Integer>();
        for (DayOfWeek d : DayOfWeek.values()) {
            m.put(d.getDisplayName(TextStyle.SHORT, new Locale("es", "AR")),
                    r.getTemporal().getEventosPorDiaSemana().getOrDefault(d, 0));
        }
        return barras(m, "Eventos por día de la semana", 900, 420);
    }

    /**
     * Draws a 7 x 24 grid of grey cells, reading the array as data[day][hour] with row 0 as
     * Monday. max starts at 1, so an all-zero grid never divides by zero. Shade runs from 245 at
     * zero to 100 at the maximum: with a maximum of 20, a count of 12 gives f = 0.6, grey 158 and
     * white text, since f exceeds 0.55.
     */
    private byte[] graficoHeatmap(ResultadoAnalisisBase r) throws IOException {
        int[][] data = r.getTemporal().getMapaCalorDiaHora();
        BufferedImage img = lienzo(1100, 520);
        Graphics2D g = img.createGraphics();
        preparar(g);
        int x0 = 90, y0 = 70, cw = 38, ch = 52;
        int max = 1;
        for (int[] fila : data) {
            for (int v : fila) {
                max = Math.max(max, v);
            }
        }
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font("SansSerif", Font.BOLD, 24));
        g.drawString("Mapa de calor día/hora", x0, 35);
        g.setFont(new Font("SansSerif", Font.PLAIN, 14));
        for (int h = 0; h < 24; h++) {
            g.setColor(Color.DARK_GRAY);
            g.drawString(String.format(Locale.ROOT, "%02d", h), x0 + h * cw + 10, y0 - 10);
        }
        for (int d = 0; d < 7; d++) {
            String dia = DayOfWeek.of(d + 1).getDisplayName(TextStyle.SHORT, new Locale("es", "AR"));
            g.setColor(Color.DARK_GRAY);
            g.drawString(dia, 15, y0 + d * ch + 31);
            for (int h = 0; h < 24; h++) {
                float f = data[d][h] / (float) max;
                int c = 245 - (int) (145f * f);
                g.setColor(new Color(c, c, c));
                // Each cell is 2 px smaller than its slot, which leaves a white gutter. 24 columns
                // of 38 px starting at x 90 end at x 1002, inside the 1100 px canvas.
                g.fillRect(x0 + h * cw, y0 + d * ch, cw - 2, ch - 2);
                if (data[d][h] > 0) {
                    g.setColor(f > 0.55f ? Color.WHITE : Color.BLACK);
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
     * Places entities on an outer ring and up to eight common contacts on an inner ring. Edges are
     * drawn first, so the ovals drawn afterwards cover the line ends and the labels stay readable.
     */
    private byte[] graficoRed(ResultadoAnalisisBase r) throws IOException {
        BufferedImage img = lienzo(1000, 700);
        Graphics2D g = img.createGraphics();
        preparar(g);
        int cx = 500, cy = 350, radio = 245;
        List<EntidadAnalitica> ents = r.getEntidades();
        Map<Long, Point> pos =
                new HashMap<Long, Point>();
        g.setFont(new Font("SansSerif", Font.BOLD, 17));
        for (int i = 0; i < ents.size(); i++) {
            // The angle starts at -π/2, so the first entity sits at the top. With four entities
            // they land at the top, right, bottom and left of the centre (500, 350), at radius
            // 245.
            double a = -Math.PI / 2 + 2 * Math.PI * i / Math.max(1, ents.size());
            int x = cx + (int) (Math.cos(a) * radio);
            int y = cy + (int) (Math.sin(a) * radio);
            pos.put(ents.get(i).getIdAbonado(), new Point(x, y));
        }
        g.setColor(new Color(150, 150, 150));
        for (ResultadoRelacionDirectaAnalitica rd : r.getRelacional().getRelacionesDirectas()) {
            Point a = pos.get(rd.getIdEntidadA());
            Point b = pos.get(rd.getIdEntidadB());
            if (a != null && b != null) {
                // Stroke width grows with the logarithm of the event count and is capped at 8: 20
                // events give about 1.5 + ln 21 ≈ 4.5.
                g.setStroke(new BasicStroke(Math.min(8f, 1.5f + (float) Math.log1p(rd.getEventos()))));
                g.drawLine(a.x, a.y, b.x, b.y);
            }
        }
        List<ResultadoContactoEntidadAnalitica> comunes =
                new ArrayList<ResultadoContactoEntidadAnalitica>(r.getRelacional().getContactosComunes());
        // Sorted on a copy by events, highest first, then cut to the eight largest. The inner ring
        // starts at angle 0, to the right of the centre, with radius 100.
        comunes.sort(Comparator.comparingInt(ResultadoContactoEntidadAnalitica::getEventos).reversed());
        comunes = limitar(comunes, 8);
        Map<ResultadoContactoEntidadAnalitica, Point> pc =
                new LinkedHashMap<ResultadoContactoEntidadAnalitica, Point>();
        for (int i = 0; i < comunes.size(); i++) {
            double a = 2 * Math.PI * i / Math.max(1, comunes.size());
            int x = cx + (int) (Math.cos(a) * 100);
            int y = cy + (int) (Math.sin(a) * 100);
            pc.put(comunes.get(i), new Point(x, y));
        }
        g.setStroke(new BasicStroke(1.5f));
        g.setColor(new Color(175, 175, 175));
        for (Map.Entry<ResultadoContactoEntidadAnalitica, Point> en : pc.entrySet()) {
            // A contact is linked to every entity id it lists. Ids with no position, meaning they
            // are not among the drawn entities, are skipped.
            for (Long id : en.getKey().getIdsEntidades()) {
                Point pe = pos.get(id);
                if (pe != null) {
                    g.drawLine(pe.x, pe.y, en.getValue().x, en.getValue().y);
                }
            }
        }
        for (EntidadAnalitica e : ents) {
            Point p = pos.get(e.getIdAbonado());
            g.setColor(new Color(235, 235, 235));
            g.fillOval(p.x - 54, p.y - 28, 108, 56);
            g.setColor(Color.DARK_GRAY);
            g.drawOval(p.x - 54, p.y - 28, 108, 56);
            centrar(g, abreviar(e.getEtiquetaVisible(), 18), p.x, p.y + 6);
        }
        g.setFont(new Font("SansSerif", Font.PLAIN, 14));
        for (Map.Entry<ResultadoContactoEntidadAnalitica, Point> en : pc.entrySet()) {
            Point p = en.getValue();
            g.setColor(Color.WHITE);
            g.fillOval(p.x - 37, p.y - 22, 74, 44);
            g.setColor(Color.GRAY);
            g.drawOval(p.x - 37, p.y - 22, 74, 44);
            centrar(g, abreviar(en.getKey().getNumeroMostrado(), 12), p.x, p.y + 5);
        }
        g.setFont(new Font("SansSerif", Font.BOLD, 25));
        g.setColor(Color.DARK_GRAY);
        g.drawString("Red relacional descriptiva", 35, 40);
        g.dispose();
        return png(img);
    }

    /**
     * One horizontal track per entity, 70 px apart, with a tick for each event timestamp. Canvas
     * height is 160 + 70 per entity, with a floor of 320. When the first or last event is missing,
     * or both are the same instant, only the title is drawn.
     */
    private byte[] graficoTimeline(ResultadoAnalisisBase r) throws IOException {
        int filas = Math.max(1, r.getEntidades().size());
        int alto = 160 + filas * 70;
        BufferedImage img = lienzo(1100, Math.max(320, alto));
        Graphics2D g = img.createGraphics();
        preparar(g);
        LocalDateTime min = r.getResumen().getPrimerEvento();
        LocalDateTime max = r.getResumen().getUltimoEvento();
        int x0 = 190, x1 = 1040, top = 85;
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font("SansSerif", Font.BOLD, 24));
        g.drawString("Timeline multientidad", 40, 42);
        if (min == null || max == null || !max.isAfter(min)) {
            g.dispose();
            return png(img);
        }
        long total = Duration.between(min, max).getSeconds();
        Map<Long, EntidadAnalitica> em = entidadesPorId(r);
        Map<Long, List<LocalDateTime>> momentos =
                new LinkedHashMap<Long, List<LocalDateTime>>();
        for (Long id : em.keySet()) {
            momentos.put(id, new ArrayList<LocalDateTime>());
        }
        // Solo se representan eventos atribuibles a una única entidad.
        for (EventoAnalitico e : r.getEventos()) {
            if (e.getInicioTemporal() != null && e.getIdsAbonadosRelacionados().size() == 1) {
                Long id = e.getIdsAbonadosRelacionados().iterator().next();
                List<LocalDateTime> l = momentos.get(id);
                // Events whose single subscriber is not an analysed entity have no track and are
                // dropped.
                if (l != null) {
                    l.add(e.getInicioTemporal());
                }
            }
        }
        int idx = 0;
        for (Map.Entry<Long, List<LocalDateTime>> en : momentos.entrySet()) {
            int y = top + idx * 70;
            EntidadAnalitica ent = em.get(en.getKey());
            g.setFont(new Font("SansSerif", Font.BOLD, 15));
            g.setColor(Color.DARK_GRAY);
            g.drawString(abreviar(ent.getEtiquetaVisible(), 20), 20, y + 8);
            g.setColor(new Color(215, 215, 215));
            g.drawLine(x0, y, x1, y);
            g.setColor(new Color(65, 85, 120));
            for (LocalDateTime m : en.getValue()) {
                long s = Duration.between(min, m).getSeconds();
                // Position is linear over the whole span. With a one-day span of 86400 s, an event
                // at 43200 s lands at 190 + 425 = 615.
                int x = x0 + (int) Math.round((double) s / Math.max(1L, total) * (x1 - x0));
                g.fillRect(x - 2, y - 8, 4, 16);
            }
            idx++;
        }
        g.setFont(new Font("SansSerif", Font.PLAIN, 13));
        g.setColor(Color.DARK_GRAY);
        g.drawString(fecha(min), x0, top + filas * 70 + 15);
        String t = fecha(max);
        g.drawString(t, x1 - g.getFontMetrics().stringWidth(t), top + filas * 70 + 15);
        g.dispose();
        return png(img);
    }

    /**
     * Generic bar chart. The plot area leaves 70 px on the left and at the bottom. The maximum
     * starts at 1, so all-zero data draws flat bars without dividing by zero. Each bar takes 62%
     * of its slot, with an 8 px minimum, and is centred in the slot: for 24 bars on a 1000 px
     * canvas, the slot is 880/24 ≈ 36.7 px and the bar 22 px.
     */
    private byte[] barras(Map<String, Integer> datos,
                          String titulo,
                          int ancho,
                          int alto) throws IOException {
        BufferedImage img = lienzo(ancho, alto);
        Graphics2D g = img.createGraphics();
        preparar(g);
        int x0 = 70, y0 = alto - 70, w = ancho - 120, h = alto - 145;
        ejes(g, x0, y0, w, h, titulo);
        int max = 1;
        for (Integer v : datos.values()) {
            max = Math.max(max, v == null ? 0 : v);
        }
        int n = Math.max(1, datos.size());
        double espacio = w / (double) n;
        int i = 0;
        g.setFont(new Font("SansSerif", Font.PLAIN, 14));
        for (Map.Entry<String, Integer> e : datos.entrySet()) {
            int v = e.getValue() == null ? 0 : e.getValue();
            int bh = (int) Math.round((v / (double) max) * h);
            int bw = (int) Math.max(8, espacio * 0.62);
            int x = x0 + (int) Math.round(i * espacio + (espacio - bw) / 2);
            int y = y0 - bh;
            g.setColor(new Color(90, 105, 125));
            g.fillRect(x, y, bw, bh);
            g.setColor(Color.DARK_GRAY);
            String val = String.valueOf(v);
            // The value label is never placed above y 18, so it stays inside the canvas even over
            // the tallest bar.
            centrar(g, val, x + bw / 2, Math.max(18, y - 6));
            // Category labels are cut to nine characters so they fit under narrow bars.
            String lab = abreviar(e.getKey(), 9);
            centrar(g, lab, x + bw / 2, y0 + 22);
            i++;
        }
        g.dispose();
        return png(img);
    }

    /**
     * A new TYPE_INT_RGB image starts black, so it is filled white before any chart is drawn on
     * it.
     */
    private BufferedImage lienzo(int w, int h) {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = i.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return i;
    }

    /**
     * Antialiasing for shapes and text, applied to every chart canvas before drawing.
     */
    private void preparar(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Draws the x and y axes from the origin (x0, y0), with the title at a fixed y of 35
     * regardless of where the plot area sits.
     */
    private void ejes(Graphics2D g, int x0, int y0, int w, int h, String titulo) {
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(1.2f));
        g.drawLine(x0, y0, x0 + w, y0);
        g.drawLine(x0, y0, x0, y0 - h);
        g.setFont(new Font("SansSerif", Font.BOLD, 24));
        g.drawString(titulo, x0, 35);
    }

    /**
     * Centres the text horizontally on x using the current font's width; y is the baseline.
     */
    private void centrar(Graphics2D g, String s, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(s, x - fm.stringWidth(s) / 2, y);
    }

    /**
     * Trims the string and cuts it to at most n characters, a trailing ellipsis included:
     * 'Contacto principal' with n = 9 becomes 'Contacto…'. It is used only inside chart images,
     * where AWT draws the ellipsis itself. Math.max keeps at least one character when n is very
     * small.
     */
    private String abreviar(String s, int n) {
        String t = vacio(s, "");
        return t.length() <= n ? t : t.substring(0, Math.max(1, n - 1)) + "…";
    }

    /**
     * Encodes the image as PNG in memory; EscritorPDF.imagen decodes these bytes again.
     */
    private byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // Solo se incorpora la imagen si su SHA-256 actual coincide con el registrado.
    private IntegridadFigura verificarFigura(EvidenciaCartograficaAnalitica e) {
        // The recorded hash is compared ignoring case, so upper- and lower-case hex both match.
        // Any exception, including one from an invalid path, becomes a 'NO VERIFICABLE' state
        // built from its message, or from the exception's simple class name when the message is
        // blank. Callers never see the exception.
        try {
            Path p = Path.of(e.getArchivo());
            // A missing file or a directory yields empty bytes, which callers treat as 'do not
            // embed'.
            if (!Files.isRegularFile(p)) {
                return new IntegridadFigura("ARCHIVO NO DISPONIBLE", new byte[0]);
            }
            String actual = hash.calcularSha256Archivo(p.toFile());
            if (!actual.equalsIgnoreCase(e.getSha256())) {
                return new IntegridadFigura("NO COINCIDE CON SHA-256 REGISTRADO", new byte[0]);
            }
            return new IntegridadFigura("SHA-256 COINCIDENTE", Files.readAllBytes(p));
        } catch (Exception ex) {
            return new IntegridadFigura("NO VERIFICABLE: " + vacio(ex.getMessage(), ex.getClass().getSimpleName()), new byte[0]);
        }
    }

    /**
     * Pairs a printable integrity state with the bytes to embed. A null byte array is stored as
     * empty, so callers only need to test its length.
     */
    private static final class IntegridadFigura {
        final String estado;
        final byte[] bytes;

        IntegridadFigura(String e, byte[] b) {
            this.estado = e;
            this.bytes = b == null ? new byte[0] : b;
        }
    }

    /**
     * Looks for the logo first on the classpath under two folder spellings, then as files relative
     * to the working directory; the first readable source wins. Every failure is swallowed, and an
     * empty array means 'no logo', which the cover handles by skipping the image.
     */
    private byte[] cargarLogo() {
        for (String recurso : Arrays.asList(
                "/Imágenes/LOGO.png", "/Imagenes/LOGO.png")) {
            try (InputStream in =
                         GeneradorReporteAnaliticoPDF.class.getResourceAsStream(recurso)) {
                if (in == null) {
                    continue;
                }
                return leerTodo(in);
            } catch (Exception ignored) {
            }
        }
        for (String ruta : new String[]{"Imágenes/LOGO.png", "Imagenes/LOGO.png"}) {
            try {
                Path p = Path.of(ruta);
                if (!Files.isRegularFile(p)) {
                    continue;
                }
                return Files.readAllBytes(p);
            } catch (Exception ignored) {
            }
        }
        return new byte[0];
    }

    /**
     * Copies the stream into memory in 8 KiB chunks until read returns -1. Zero-length reads are
     * skipped rather than treated as the end of the stream.
     */
    private byte[] leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) >= 0) {
            if (n > 0) {
                out.write(b, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * Stamps a footer on every page once all content exists, so the page total is known. Each page
     * gets an extra content stream in append mode, with compression on and the graphics state
     * reset, so whatever state the page content left cannot shift or recolour the footer.
     * Numbering counts physical pages, cover and index included, which matches the page numbers
     * stored in the index.
     */
    private void escribirPiesFinales(PDDocument doc, String uuid) throws IOException {
        int total = doc.getNumberOfPages();
        int numero = 1;
        for (PDPage page : doc.getPages()) {
            try (PDPageContentStream cs =
                         new PDPageContentStream(doc, page,
                                 PDPageContentStream.AppendMode.APPEND, true, true)) {
                String izq = "BELDELOR - Reporte Analítico | " + abreviarEstatico(uuid, 18);
                String der = "Página " + numero + " de " + total;
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 7.2f);
                cs.newLineAtOffset(54, 20);
                cs.showText(EscritorPDF.normalizarPdf(izq));
                cs.endText();

                // Text width in PDF points is the glyph width divided by 1000 times the font size.
                // Subtracting it from the right edge minus 54 pt right-aligns the page label.
                float aw = PDType1Font.HELVETICA.getStringWidth(
                        EscritorPDF.normalizarPdf(der)) / 1000f * 7.2f;
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 7.2f);
                cs.newLineAtOffset(PDRectangle.A4.getWidth() - 54 - aw, 20);
                cs.showText(EscritorPDF.normalizarPdf(der));
                cs.endText();
            }
            numero++;
        }
    }

    /**
     * Hard cut to n characters with no ellipsis; null becomes an empty string. It is static so the
     * nested writer can use it for matrix headers.
     */
    private static String abreviarEstatico(String s, int n) {
        String t = s == null ? "" : s;
        return t.length() <= n ? t : t.substring(0, n);
    }

    /**
     * Stateful page writer over one PDDocument. It keeps the current page, that page's open
     * content stream, and a baseline cursor y measured from the page bottom that moves down as
     * content is written. asegurar starts a new page whenever the next item would cross the bottom
     * margin. Each section heading is recorded with its page number for the index. cerrar must be
     * called before other code opens content streams on these pages.
     */
    private static final class EscritorPDF {

        /**
         * Points per centimetre (72 / 2.54). With it the margins come to about 63.8 pt at the top,
         * left and right, and 62.4 pt at the bottom.
         */
        private static final float CM = 28.346457f;
        private static final float MT = 2.25f * CM;
        private static final float MB = 2.20f * CM;
        private static final float ML = 2.25f * CM;
        private static final float MR = 2.25f * CM;

        private final PDDocument doc;
        private final String uuidReporte;
        private PDPage page;
        private PDPageContentStream cs;
        /**
         * Baseline of the next line, in PDF points from the bottom of the page; every new page
         * resets it to the page height minus the top margin.
         */
        private float y;
        /**
         * Number of pages this writer has added. It equals the physical page number, because every
         * page, the index page included, is added through this writer.
         */
        private int numeroPagina;
        /**
         * A4 width (about 595.3 pt) minus both side margins, roughly 467.7 pt. Every table,
         * paragraph and framed note spans this width.
         */
        private final float anchoUtil = PDRectangle.A4.getWidth() - ML - MR;
        private PDPage paginaIndice;
        private final List<EntradaIndice> indice = new ArrayList<EntradaIndice>();

        /**
         * Opens page 1 at once, so callers can start drawing without a separate start call.
         */
        EscritorPDF(PDDocument doc, String uuid) throws IOException {
            this.doc = doc;
            this.uuidReporte = uuid;
            nuevaPagina();
        }

        /**
         * Closes the previous page's stream before opening one on the new page, so each page's
         * content is finished before the next page begins.
         */
        void nuevaPagina() throws IOException {
            cerrarStream();
            page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            cs = new PDPageContentStream(doc, page);
            numeroPagina++;
            y = PDRectangle.A4.getHeight() - MT;
        }

        // Deja una página vacía para el índice, que se completa al final.
        void reservarPaginaIndice() throws IOException {
            // The index page gets no stream here; completarIndice writes it later. numeroPagina is
            // raised by hand because this page does not go through nuevaPagina, which keeps the
            // page numbers of later sections correct.
            cerrarStream();
            paginaIndice = new PDPage(PDRectangle.A4);
            doc.addPage(paginaIndice);
            numeroPagina++;
            nuevaPagina();
        }

        /**
         * Writes the title and one line per recorded section: titles at the left margin and page
         * numbers right-aligned, 17 pt apart. Every entry goes on the single reserved page, with
         * no overflow onto further pages. Does nothing when no index page was reserved.
         */
        void completarIndice() throws IOException {
            if (paginaIndice == null) {
                return;
            }
            // Opened in the default overwrite mode, which suits a page that has no content yet.
            try (PDPageContentStream idx =
                         new PDPageContentStream(doc, paginaIndice)) {
                float yy = PDRectangle.A4.getHeight() - MT;
                texto(idx, "ÍNDICE", PDType1Font.HELVETICA_BOLD,
                        16, ML, yy);
                yy -= 30;
                for (EntradaIndice e : indice) {
                    String t = e.titulo;
                    String pag = String.valueOf(e.pagina);
                    float anchoPag = PDType1Font.HELVETICA.getStringWidth(pag) / 1000f * 9f;
                    texto(idx, t, PDType1Font.HELVETICA, 9, ML, yy);
                    texto(idx, pag, PDType1Font.HELVETICA, 9,
                            PDRectangle.A4.getWidth() - MR - anchoPag, yy);
                    yy -= 17;
                }
            }
        }

        /**
         * Must be called before completarIndice and before any append pass, so the last page's
         * stream is finished.
         */
        void cerrar() throws IOException {
            cerrarStream();
        }

        /**
         * asegurar(42) reserves room for the gap, the heading and some following content, so a
         * heading is not left alone at the bottom of a page. The index entry is recorded after
         * that check, so its page number is the page the heading is actually drawn on.
         */
        void seccion(String t) throws IOException {
            asegurar(42);
            espacio(9);
            indice.add(new EntradaIndice(t, numeroPagina));
            linea(t, PDType1Font.HELVETICA_BOLD, 13, 20);
            espacio(2);
        }

        /**
         * Same keep-together idea as seccion with a smaller reservation of 26 pt. Subsections are
         * not added to the index.
         */
        void subseccion(String t) throws IOException {
            asegurar(26);
            espacio(6);
            linea(t, PDType1Font.HELVETICA_BOLD, 10.8f, 17);
        }

        /**
         * The extra 9 pt after the line separates the main title from the subtitle below it.
         */
        void tituloCentrado(String t) throws IOException {
            textoCentrado(t, PDType1Font.HELVETICA_BOLD, 19);
            y -= 9;
        }

        void subtituloCentrado(String t) throws IOException {
            textoCentrado(t, PDType1Font.HELVETICA_BOLD, 14);
            y -= 7;
        }

        /**
         * Centres on the page width, not on the text column, but never starts left of the left
         * margin, so text wider than the page begins at the margin instead of off the page. Width
         * is measured on the normalized text that will actually be drawn.
         */
        void textoCentrado(String t, PDFont f, float s) throws IOException {
            String x = normalizarPdf(safe(t));
            float a = f.getStringWidth(x) / 1000f * s;
            asegurar(s + 10);
            escribirTexto(x, f, s, Math.max(ML, (PDRectangle.A4.getWidth() - a) / 2f), y);
            y -= s + 5;
        }

        /**
         * Label and value form one wrapped, justified block; a null value prints as an empty
         * string after the colon.
         */
        void campo(String n, String v) throws IOException {
            bloque(n + ": " + safe(v), PDType1Font.HELVETICA, 9.2f, 13.6f, 0, true);
        }

        /**
         * A justified block followed by a 3 pt gap, so consecutive paragraphs do not touch.
         */
        void parrafo(String t) throws IOException {
            bloque(t, PDType1Font.HELVETICA, 9.4f, 14.1f, 0, true);
            espacio(3);
        }

        /**
         * Oblique text indented 7 pt and prefixed 'Nota: ', followed by the same 3 pt gap as a
         * paragraph.
         */
        void nota(String t) throws IOException {
            bloque("Nota: " + t, PDType1Font.HELVETICA_OBLIQUE, 8.5f, 12.8f, 7, true);
            espacio(3);
        }

        /**
         * A bullet is a '- ' prefix with a 10 pt indent; continuation lines keep the indent but
         * not the dash.
         */
        void vineta(String t) throws IOException {
            bloque("- " + t, PDType1Font.HELVETICA, 9.0f, 13.4f, 10, true);
        }

        /**
         * Uses Courier and turns justification off, so the hex digits keep fixed spacing. envolver
         * never splits a word, so a hash without spaces stays whole on one line.
         */
        void hashCompleto(String n, String h) throws IOException {
            bloque(n + ": " + vacioEstatico(h, "No disponible"),
                    PDType1Font.COURIER, 7.5f, 11.5f, 3, false);
        }

        /**
         * Framed note. Text wraps 22 pt narrower than the column, giving 11 pt of inner padding on
         * each side. Box height is lines x 13.2 + 16, with a 32 pt floor, so three lines give 55.6
         * pt. asegurar keeps the whole box on one page, unlike bloque, which can break between
         * lines.
         */
        void cajaNota(String t) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)),
                    PDType1Font.HELVETICA_OBLIQUE, 8.8f, anchoUtil - 22);
            float lead = 13.2f;
            float alto = Math.max(32, ls.size() * lead + 16);
            asegurar(alto + 5);
            cs.setLineWidth(0.6f);
            // The frame runs from y - alto + 5 up to y + 5, so it rises 5 pt above the cursor and
            // the first baseline, at y - 10, sits inside it.
            cs.addRect(ML, y - alto + 5, anchoUtil, alto);
            cs.stroke();
            float yy = y - 10;
            for (String l : ls) {
                escribirTexto(l, PDType1Font.HELVETICA_OBLIQUE, 8.8f, ML + 11, yy);
                yy -= lead;
            }
            y -= alto + 4;
        }

        /**
         * Adds vertical space. If the gap would cross the bottom margin, a new page is started
         * first and the gap is then taken from the top of that page.
         */
        void espacio(float p) throws IOException {
            asegurar(p);
            y -= p;
        }

        /**
         * Scales the image to fit mw x mh while keeping its aspect ratio; small images are scaled
         * up as well. It is centred on the page width, and null or empty bytes draw nothing.
         */
        void imagenCentrada(byte[] b, float mw, float mh) throws IOException {
            if (b == null || b.length == 0) {
                return;
            }
            PDImageXObject im = PDImageXObject.createFromByteArray(doc, b, "IMG");
            float f = Math.min(mw / im.getWidth(), mh / im.getHeight());
            float aw = im.getWidth() * f;
            float ah = im.getHeight() * f;
            asegurar(ah + 8);
            cs.drawImage(im, (PDRectangle.A4.getWidth() - aw) / 2f, y - ah, aw, ah);
            y -= ah;
        }

        /**
         * Figure with caption. The scale factor is the smaller of the two box ratios: a 1000 x 440
         * chart in a 455 x 220 box uses min(0.455, 0.5) = 0.455, giving 455 x 200.2 pt. Space for
         * the image and all caption lines is reserved together, so a caption never ends up on the
         * next page apart from its image.
         */
        void imagen(byte[] b, float mw, float mh, String pie) throws IOException {
            if (b == null || b.length == 0) {
                return;
            }
            PDImageXObject im = PDImageXObject.createFromByteArray(doc, b, "FIG");
            float f = Math.min(mw / im.getWidth(), mh / im.getHeight());
            float aw = im.getWidth() * f;
            float ah = im.getHeight() * f;
            List<String> cap = envolver(normalizarPdf(safe(pie)),
                    PDType1Font.HELVETICA_OBLIQUE, 8f, anchoUtil);
            // Reserved height is the image height, plus 11 pt per caption line, plus 18 pt
            // covering the 7 pt gap after the image, the 5 pt gap after the caption, and some
            // slack.
            float requerido = ah + cap.size() * 11 + 18;
            asegurar(requerido);
            float x = ML + (anchoUtil - aw) / 2f;
            cs.drawImage(im, x, y - ah, aw, ah);
            y -= ah + 7;
            for (String l : cap) {
                escribirTexto(l, PDType1Font.HELVETICA_OBLIQUE, 8, ML, y);
                y -= 11;
            }
            y -= 5;
        }

        /**
         * Draws a header and rows at fixed column fractions. A proportions array of the wrong
         * length is replaced by equal widths. With no rows, a single row of 'Sin registros' in
         * every column keeps the empty table visible. Each row's wrapped height is measured first;
         * if the row would cross the bottom limit, a new page starts and the header is repeated.
         * Row shading alternates, starting unshaded.
         */
        void tabla(List<String> headers,
                   List<List<String>> rows,
                   float[] proporciones,
                   float fontSize) throws IOException {
            if (headers == null || headers.isEmpty()) {
                return;
            }
            if (proporciones == null || proporciones.length != headers.size()) {
                proporciones = new float[headers.size()];
                Arrays.fill(proporciones, 1f / headers.size());
            }
            dibujarHeaderTabla(headers, proporciones, fontSize);
            if (rows == null || rows.isEmpty()) {
                dibujarFilaTabla(Collections.nCopies(headers.size(), "Sin registros"),
                        proporciones, fontSize, false);
                return;
            }
            boolean alt = false;
            for (List<String> row : rows) {
                float h = altoFila(row, proporciones, fontSize);
                // The row check is done here instead of through asegurar, so that the header can
                // be redrawn right after the page break.
                if (y - h < MB + 16) {
                    nuevaPagina();
                    dibujarHeaderTabla(headers, proporciones, fontSize);
                }
                dibujarFilaTabla(row, proporciones, fontSize, alt);
                alt = !alt;
            }
            y -= 5;
        }

        /**
         * Turns an n x n matrix into a table: a first column of row labels at 24%, with the
         * remaining 76% split evenly, so four entities get 19% each. Header labels are cut to 12
         * characters, the diagonal and null values print '-', and cell (i, j) holds the value for
         * row i and column j. The font shrinks 0.12 pt per entity from 7.2 pt down to a 5.6 pt
         * floor: 4 entities give 6.72 pt, and 14 or more give 5.6 pt.
         */
        void tablaMatriz(ResultadoMatrizRelacional m,
                         MetricaMatrizRelacional metrica) throws IOException {
            List<String> et = m.getEtiquetasEntidades();
            List<String> h = new ArrayList<String>();
            h.add("Entidad");
            for (String e : et) {
                h.add(abreviarEstatico(e, 12));
            }
            float[] p = new float[h.size()];
            p[0] = 0.24f;
            float resto = 0.76f / Math.max(1, et.size());
            for (int i = 1; i < p.length; i++) {
                p[i] = resto;
            }
            List<List<String>> rows = new ArrayList<List<String>>();
            for (int i = 0; i < et.size(); i++) {
                List<String> row = new ArrayList<String>();
                row.add(et.get(i));
                for (int j = 0; j < et.size(); j++) {
                    if (i == j) {
                        row.add("-");
                    } else {
                        Integer v = m.getValor(metrica, i, j);
                        row.add(v == null ? "-" : String.valueOf(v));
                    }
                }
                rows.add(row);
            }
            tabla(h, rows, p, Math.max(5.6f, 7.2f - et.size() * 0.12f));
        }

        /**
         * The header row is 4 pt taller than its text needs, filled light grey and labelled in
         * bold. asegurar moves it to a new page if it does not fit.
         */
        private void dibujarHeaderTabla(List<String> h, float[] p, float fs) throws IOException {
            float alto = altoFila(h, p, fs) + 4;
            asegurar(alto);
            float x = ML;
            cs.setNonStrokingColor(new Color(225, 225, 225));
            cs.addRect(ML, y - alto, anchoUtil, alto);
            cs.fill();
            cs.setNonStrokingColor(Color.BLACK);
            for (int i = 0; i < h.size(); i++) {
                float cw = anchoUtil * p[i];
                celdaTexto(h.get(i), PDType1Font.HELVETICA_BOLD, fs, x, y, cw, alto);
                x += cw;
            }
            y -= alto;
            cs.setNonStrokingColor(Color.BLACK);
        }

        /**
         * Draws one row at the cursor: optional shading, a light border rectangle, a vertical
         * separator before every column except the first, and centred cell text. Cells missing
         * from a short row print empty. It does not check page space itself; tabla does that
         * before calling. Colours are reset to black afterwards so later text and lines are
         * unaffected.
         */
        private void dibujarFilaTabla(List<String> row, float[] p, float fs, boolean alt) throws IOException {
            float alto = altoFila(row, p, fs);
            float x = ML;
            if (alt) {
                cs.setNonStrokingColor(new Color(247, 247, 247));
                cs.addRect(ML, y - alto, anchoUtil, alto);
                cs.fill();
                cs.setNonStrokingColor(Color.BLACK);
            }
            cs.setStrokingColor(new Color(200, 200, 200));
            cs.setLineWidth(0.35f);
            cs.addRect(ML, y - alto, anchoUtil, alto);
            cs.stroke();
            for (int i = 0; i < p.length; i++) {
                float cw = anchoUtil * p[i];
                if (i > 0) {
                    cs.moveTo(x, y);
                    cs.lineTo(x, y - alto);
                    cs.stroke();
                }
                String t = row != null && i < row.size() ? row.get(i) : "";
                celdaTexto(t, PDType1Font.HELVETICA, fs, x, y, cw, alto);
                x += cw;
            }
            y -= alto;
            cs.setNonStrokingColor(Color.BLACK);
            cs.setStrokingColor(Color.BLACK);
        }

        /**
         * Row height comes from the column whose text wraps into the most lines. Text is wrapped
         * in regular Helvetica to the column width minus 6, the same width celdaTexto uses, giving
         * height = max(18, lines x (fs + 3) + 6). At 7 pt, three lines give 36 pt.
         */
        private float altoFila(List<String> row, float[] p, float fs) throws IOException {
            int max = 1;
            for (int i = 0; i < p.length; i++) {
                String t = row != null && i < row.size() ? row.get(i) : "";
                max = Math.max(max, envolver(normalizarPdf(safe(t)),
                        PDType1Font.HELVETICA, fs, anchoUtil * p[i] - 6).size());
            }
            return Math.max(18, max * (fs + 3) + 6);
        }

        /**
         * Centres the wrapped lines vertically in the row, with the first baseline at top - (h -
         * lines x lead)/2 - fs. For an 18 pt row holding one 7 pt line, lead is 10 and the
         * baseline falls at top - 11. Each line is also centred horizontally, keeping at least 3
         * pt of left padding when it fills the cell.
         */
        private void celdaTexto(String t, PDFont f, float fs, float x, float top, float cw, float h) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), f, fs, cw - 6);
            float lead = fs + 3;
            float yy = top - (h - ls.size() * lead) / 2f - fs;
            for (String l : ls) {
                float aw = f.getStringWidth(l) / 1000f * fs;
                escribirTexto(l, f, fs, x + Math.max(3, (cw - aw) / 2f), yy);
                yy -= lead;
            }
        }

        /**
         * A single unwrapped line at the left margin, used for section and subsection headings.
         */
        private void linea(String t, PDFont f, float s, float lead) throws IOException {
            asegurar(lead);
            escribirTexto(safe(t), f, s, ML, y);
            y -= lead;
        }

        /**
         * Wraps the text to the column width minus the indent and writes it line by line. Page
         * space is checked before each line, so a long paragraph can continue on the next page.
         * When just is true, every line except the last is stretched to the full width.
         */
        private void bloque(String t, PDFont f, float s, float lead, float ind, boolean just) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), f, s, anchoUtil - ind);
            for (int i = 0; i < ls.size(); i++) {
                asegurar(lead);
                String l = ls.get(i);
                if (just && i < ls.size() - 1) {
                    escribirTextoJustificado(l, f, s, ML + ind, y, anchoUtil - ind);
                } else {
                    escribirTexto(l, f, s, ML + ind, y);
                }
                y -= lead;
            }
        }

        /**
         * Greedy word wrap. Explicit newlines start new paragraphs, and blank ones are kept as
         * empty lines; the -1 split limit keeps trailing empty strings. Words are added while the
         * line still fits, and a word too wide on its own is placed alone and never split. If 'uno
         * dos' fits but 'uno dos tres' does not, the result is 'uno dos' followed by 'tres'. Empty
         * input yields one empty line, so callers still move down one line.
         */
        private List<String> envolver(String t, PDFont f, float s, float ancho) throws IOException {
            List<String> out = new ArrayList<String>();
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
                // Splitting on runs of whitespace collapses repeated spaces, so every line
                // produced has single spaces between words. That keeps the justification gap count
                // equal to the number of spaces.
                for (String pal : limpio.split("\\s+")) {
                    String cand = lin.length() == 0 ? pal : lin + " " + pal;
                    if (f.getStringWidth(cand) / 1000f * s <= ancho || lin.length() == 0) {
                        lin.setLength(0);
                        lin.append(cand);
                    } else {
                        out.add(lin.toString());
                        lin.setLength(0);
                        lin.append(pal);
                    }
                }
                if (lin.length() > 0) {
                    out.add(lin.toString());
                }
            }
            return out;
        }

        /**
         * Each call is a self-contained text object. Normalizing again is harmless, because
         * normalizarPdf leaves already normalized text unchanged.
         */
        private void escribirTexto(String t, PDFont f, float s, float x, float yy) throws IOException {
            cs.beginText();
            cs.setFont(f, s);
            cs.newLineAtOffset(x, yy);
            cs.showText(normalizarPdf(t));
            cs.endText();
        }

        /**
         * Justifies a line through PDF word spacing, which adds the given amount to each space
         * character. Only spaces not preceded by another space are counted as gaps. The spare
         * width is shared evenly: a 400 pt line in a 467.7 pt target with 9 gaps gets about 7.5 pt
         * extra per space. Lines without gaps, or with 0.4 pt or less to spare, are written
         * normally.
         */
        private void escribirTextoJustificado(String t, PDFont f, float s,
                                              float x, float yy, float objetivo) throws IOException {
            String z = normalizarPdf(safe(t));
            int espacios = 0;
            for (int i = 1; i < z.length(); i++) {
                if (z.charAt(i) == ' ' && z.charAt(i - 1) != ' ') {
                    espacios++;
                }
            }
            if (espacios <= 0) {
                escribirTexto(z, f, s, x, yy);
                return;
            }
            float aw = f.getStringWidth(z) / 1000f * s;
            float sobrante = objetivo - aw;
            if (sobrante <= 0.4f) {
                escribirTexto(z, f, s, x, yy);
                return;
            }
            cs.beginText();
            cs.setFont(f, s);
            cs.setWordSpacing(sobrante / espacios);
            cs.newLineAtOffset(x, yy);
            cs.showText(z);
            cs.endText();
            // Word spacing belongs to the text state and persists after endText, so it is reset to
            // keep later plain text from being stretched.
            cs.setWordSpacing(0f);
        }

        /**
         * Page-break rule for all vertical placement: a new page starts when the cursor minus the
         * requested height would fall below the bottom margin plus 18 pt.
         */
        private void asegurar(float req) throws IOException {
            if (y - req < MB + 18) {
                nuevaPagina();
            }
        }

        /**
         * Safe to call repeatedly; clearing cs makes a second call do nothing.
         */
        private void cerrarStream() throws IOException {
            if (cs != null) {
                cs.close();
                cs = null;
            }
        }

        /**
         * Static version of escribirTexto that writes to an explicit stream; it is used for the
         * index page, which is not the writer's current stream.
         */
        private static void texto(PDPageContentStream cs, String t, PDFont f, float s, float x, float y) throws IOException {
            cs.beginText();
            cs.setFont(f, s);
            cs.newLineAtOffset(x, y);
            cs.showText(normalizarPdf(t));
            cs.endText();
        }

        /**
         * Null becomes an empty string and surrounding whitespace is removed before measuring or
         * drawing.
         */
        private static String safe(String s) {
            return s == null ? "" : s.trim();
        }

        /**
         * Like safe, except that blank or null input returns the supplied replacement text.
         */
        private static String vacioEstatico(String s, String r) {
            return s == null || s.trim().isEmpty() ? r : s.trim();
        }

        // Sustituye caracteres tipográficos y reduce el texto a ISO-8859-1,
        // que es lo que admiten las fuentes Type1 estándar.
        static String normalizarPdf(String texto) {
            if (texto == null) {
                return "";
            }
            // Null gives an empty string. The mapping keeps common punctuation readable: both
            // dashes become '-', curly quotes become straight ones, the right arrow becomes '>',
            // the degree sign becomes 'o', the ellipsis becomes a single '.', and tabs become
            // spaces.
            String t = texto.replace('\u2013', '-')
                    .replace('\u2014', '-')
                    .replace('\u201C', '"')
                    .replace('\u201D', '"')
                    .replace('\u2018', '\'')
                    .replace('\u2019', '\'')
                    .replace('\u2192', '>')
                    .replace('\u00B0', 'o')
                    .replace('\u2026', '.')
                    .replace('\t', ' ');
            // Any character still outside ISO-8859-1 is replaced by '?' when encoded, so accented
            // Latin letters survive but other scripts and symbols do not.
            byte[] latin = t.getBytes(StandardCharsets.ISO_8859_1);
            return new String(latin, StandardCharsets.ISO_8859_1);
        }

        /**
         * One index line: the section title and the physical page on which its heading was drawn.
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
