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

/**
 * Builds the analytical PDF report from an already computed analysis result. It lays out the
 * cover, a reserved index page and numbered sections, writes the report identifiers into the
 * document metadata, and stamps footers before saving.
 */
public class GeneradorReporteAnaliticoPDFMaestro {

    public static final String VERSION_PLANTILLA = "ANALITICO-MAESTRO-R18-HF40-6A-2026.09";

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
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter SOLO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private final ServicioHashForense hash = new ServicioHashForense();

    public int generar(Path destino,
                       ResultadoAnalisisBase resultado,
                       List<EvidenciaCartograficaAnalitica> evidencias,
                       RegistroReporteAnalitico registro) {
        // The public overload always passes no network snapshot, so section 13 receives null for
        // redActual.
        return generar(destino, resultado, evidencias, registro, null);
    }

    /**
     * Package-private overload that also accepts the current relational network snapshot for
     * section 13. Section order below is the page order of the PDF.
     */
    int generar(Path destino,
                ResultadoAnalisisBase resultado,
                List<EvidenciaCartograficaAnalitica> evidencias,
                RegistroReporteAnalitico registro,
                SnapshotRedRelacionalReporte redActual) {
        // Only destino, resultado and registro are required. Missing evidence or a missing network
        // snapshot still yields a report.
        if (destino == null || resultado == null || registro == null) {
            throw new IllegalArgumentException("Los datos del reporte analítico están incompletos.");
        }
        // A null evidence list is replaced by an empty one, so every section that takes figuras
        // can iterate without a null check.
        List<EvidenciaCartograficaAnalitica> figuras = evidencias == null
                ? Collections.emptyList()
                : evidencias;
        try {
            // toAbsolutePath keeps getParent from returning null when destino is a bare file name.
            // createDirectories does nothing if the folder already exists.
            Files.createDirectories(destino.toAbsolutePath().getParent());
            try (PDDocument doc = new PDDocument()) {
                configurarMetadatos(doc, resultado, registro);
                EscritorPDF w = new EscritorPDF(doc, registro.getUuidReporte());
                portada(w, resultado, registro);
                // Reserves a blank index page between the cover and section 1 before any section
                // is written. completarIndice fills it only once every section has been laid out
                // and its page is known. Moving this call after the sections would place the index
                // at the end instead.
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
                w.cerrar();
                // Must run after cerrar and after every section, because the index can only list
                // pages that already exist.
                w.completarIndice();
                // Footers are stamped over the finished document, so this has to come after the
                // index is filled and before save. Any page added later would be saved without a
                // footer.
                escribirPiesFinales(doc, registro.getUuidReporte());
                doc.save(destino.toFile());
                // The count is read after save but inside the try-with-resources, while the
                // document is still open. It includes the cover and the reserved index page.
                return doc.getNumberOfPages();
            }
        } catch (IOException ex) {
            // Checked IOException from directory creation, drawing or saving is rethrown
            // unchecked, so callers of generar are not forced to catch it. The original cause is
            // kept.
            throw new IllegalStateException("No se pudo construir el Reporte Analítico PDF.", ex);
        }
    }

    private void configurarMetadatos(PDDocument doc,
                                     ResultadoAnalisisBase resultado,
                                     RegistroReporteAnalitico registro) {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setTitle("BELDELOR - Reporte Analítico");
        info.setAuthor("BELDELOR");
        info.setSubject("Análisis " + resultado.getIdAnalisis());
        info.setKeywords("BELDELOR, análisis, telecomunicaciones, abonados, "
                + "relaciones, celdas, actividad temporal, cartografía, trazabilidad");
        // Custom metadata keys are written with these exact names into the saved file. Renaming
        // one changes what the PDF carries, not just a label.
        info.setCustomMetadataValue("UUID_REPORTE", registro.getUuidReporte());
        info.setCustomMetadataValue("ID_ANALISIS", resultado.getIdAnalisis());
        info.setCustomMetadataValue("HASH_DATASET", registro.getHashDataset());
        info.setCustomMetadataValue("HASH_CONFIGURACION", registro.getHashConfiguracion());
        // The template identifier is embedded in every generated PDF, so reports built with
        // different templates can be told apart from the file itself.
        info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
        doc.setDocumentInformation(info);
    }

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

    private void seccion01Objeto(EscritorPDF w,
                                 ResultadoAnalisisBase r,
                                 RegistroReporteAnalitico registro) throws IOException {
        w.seccion("1. Objeto y alcance del análisis");
        // The representation level decides both the wording and the shape of section 2. POR_NUMERO
        // gives a four-column table without variants; any other level gives five columns with
        // variants.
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
        // The wording here states that sections only present the engines' results. Keep section
        // code limited to formatting values already in resultado.
        w.nota("Todo resultado enumerado en las secciones de relaciones, actividad cruzada, "
                + "movilidad, clústeres y hallazgos procede de los motores analíticos ya "
                + "ejecutados. El generador del PDF no vuelve a determinar esos hallazgos.");
    }

    private void seccion02Entidades(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("2. Entidades analizadas");
        // With no entities the section prints a single sentence and returns before any table is
        // built.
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
            // Column widths are fractions of the table width and add up to 1.00 (0.18 + 0.29 +
            // 0.36 + 0.17). The array length must match the four headers.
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
            // Five widths summing to 1.00 for five headers. The variants column gets 0.40 because
            // it can hold several numbers.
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

    private void seccion03UniversoCalidad(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("3. Universo y calidad de los datos");
        ResumenUniversoAnalitico u = r.getResumen();
        w.kpis("Eventos", String.valueOf(u.getEventos()), "Entidades",
                String.valueOf(u.getEntidades()), "Contactos externos",
                String.valueOf(u.getContactosExternos()), "Celdas", String.valueOf(u.getCeldas()));
        w.subseccion("Distribución del universo");
        w.kpis("Llamadas", String.valueOf(u.getLlamadas()), "SMS", String.valueOf(u.getSms()),
                "GPRS", String.valueOf(u.getGprs()), "Otros", String.valueOf(u.getOtros()));
        w.imagen(graficoTipos(u), 455f, 205f,
                "Figura 3.1 - Composición del universo por tipo de evento.");
        w.subseccion("Cobertura y completitud");
        // Two widths summing to 1.00 for the Indicador and Cantidad columns.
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

    private void seccion04Resumen(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("4. Resumen analítico ejecutivo");
        ResumenUniversoAnalitico u = r.getResumen();
        // The first entry is shown as the predominant cell and the first contact as the most
        // frequent. The order of these lists therefore decides what appears in the summary. Empty
        // lists print "No disponible".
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
            // At most 5 findings are listed in the executive summary. With 3 findings all 3
            // appear; with 8, only the first 5 appear, followed by the note below.
            int limite = Math.min(5, r.getHallazgos().getHallazgos().size());
            for (int i = 0; i < limite; i++) {
                ResultadoHallazgoAnalitico h = r.getHallazgos().getHallazgos().get(i);
                w.vineta(h.getIdHallazgo() + " - " + h.getDescripcion());
            }
            // The note is added only when findings were actually left out.
            if (r.getHallazgos().getHallazgos().size() > limite) {
                w.nota("El cuerpo principal muestra una selección ejecutiva. "
                        + "El detalle completo permanece en la sección de hallazgos.");
            }
        }
        w.cajaFuerte("BELDELOR resume resultados medibles y patrones observados. No formula "
                + "conclusiones periciales ni atribuye intencionalidad; la valoración "
                + "corresponde al profesional interviniente.");
    }

    private void seccion05Temporal(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("5. Análisis temporal general");
        // Without daily counts the section returns early, and none of the KPIs or figures 5.1 to
        // 5.5 are drawn.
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

    private void seccion06LlamadasSms(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("6. Llamadas y SMS");
        // The section is skipped only when both calls and SMS are zero. Either one alone is enough
        // to render it.
        if (r.getResumen().getLlamadas() <= 0 && r.getResumen().getSms() <= 0) {
            w.cajaNota("No aplicable. No se registraron llamadas ni SMS dentro del universo seleccionado.");
            return;
        }
        // When no call has a usable duration, the total reads "No determinable" rather than a zero
        // duration that would look like a real measurement.
        String durTotal = r.getComunicaciones().getLlamadasConDuracionValida() > 0
                ? duracion(r.getComunicaciones().getDuracionTotalSegundos())
                : "No determinable";
        w.kpis("Llamadas", String.valueOf(r.getComunicaciones().getLlamadas()),
                "SMS", String.valueOf(r.getResumen().getSms()),
                "Duración total", durTotal,
                "Contactos", String.valueOf(r.getContactos().size()));
        // The duration fields are printed only under the same condition, so average and maximum
        // never show for calls without valid durations.
        if (r.getComunicaciones().getLlamadasConDuracionValida() > 0) {
            w.campo("Llamadas con duración determinable",
                    String.valueOf(r.getComunicaciones().getLlamadasConDuracionValida()));
            // The average is rounded to whole seconds before formatting, e.g. 62.5 s becomes 63 s.
            w.campo("Duración promedio",
                    duracion(Math.round(r.getComunicaciones().getDuracionPromedioSegundos())));
            w.campo("Duración máxima",
                    duracion(r.getComunicaciones().getDuracionMaximaSegundos()));
        }
        MetricasComunicacionTecnicaVisual tecnica =
                CacheMetricasComunicacionTecnicaAnalisis.obtenerHistorico(r);
        // The technical metrics can be null. The duration-range figure is drawn only when they
        // exist and at least one call has a duration.
        if (tecnica != null && tecnica.getLlamadasConDuracion() > 0L) {
            w.imagen(GraficosReporteAnaliticoVisual.comunicacionesTecnica(tecnica),
                    455f, 205f,
                    "Figura 6.1 - Distribución de llamadas por rangos de duración.");
        }
        w.subseccion("Principales contrapartes de llamadas/SMS");
        // Widths 0.25 + 0.19 + 0.12 × 3 + 0.20 = 1.00 for six headers. filasContactos is asked for
        // 12 rows, the same limit checked below.
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas",
                        "SMS", "Días activos"), filasContactos(r.getContactos(), 12),
                new float[]{0.25f, 0.19f, 0.12f, 0.12f, 0.12f, 0.20f}, 7.5f);
        // The note appears only when there are more than the 12 contacts shown in the table.
        if (r.getContactos().size() > 12) {
            w.nota("Se muestran las 12 principales contrapartes. El ranking ampliado se "
                    + "incluye al final del reporte.");
        }
    }

    private void seccion07Gprs(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("7. Análisis GPRS");
        // With no GPRS events the section prints "No aplicable" and returns without a table.
        if (r.getResumen().getGprs() <= 0) {
            w.parrafo("No aplicable. No se registraron eventos GPRS en el universo seleccionado.");
            return;
        }
        w.campo("Eventos GPRS", String.valueOf(r.getResumen().getGprs()));
        List<List<String>> filas = new ArrayList<>();
        for (ResumenGprsEntidadAnalitica g : r.getResumenesGprsEntidades()) {
            // Entities without GPRS events are left out, so the table lists only entities that
            // contributed to the count above.
            if (g.getEventos() <= 0) {
                continue;
            }
            filas.add(Arrays.asList(g.getEtiqueta(), String.valueOf(g.getEventos()),
                    String.valueOf(g.getDiasActivos()), String.valueOf(g.getCeldas()),
                    String.valueOf(g.getLocalidades()), fecha(g.getPrimera()),
                    fecha(g.getUltima())));
        }
        // Seven widths summing to 1.00 (0.20 + 0.10 + 0.09 + 0.09 + 0.11 + 0.20 + 0.21), one per
        // header.
        w.tabla(Arrays.asList("Entidad", "Eventos", "Días", "Celdas",
                        "Localidades", "Primera", "Última"), filas,
                new float[]{0.20f, 0.10f, 0.09f, 0.09f, 0.11f, 0.20f, 0.21f}, 7.1f);
        w.nota("GPRS se presenta separado de llamadas y SMS para evitar que su volumen "
                + "distorsione las métricas relacionales.");
    }

}
