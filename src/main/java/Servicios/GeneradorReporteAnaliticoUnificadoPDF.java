/*
 * Turns an already computed unified analysis result into a PDF report using PDFBox, through the
 * page writer that GeneradorReporteAnaliticoPDFMaestro provides. The public generar checks its
 * inputs and wraps the result and map captures in a content model. It then sets the document
 * metadata, writes the cover and reserves an index page. Sections follow in a fixed order, and
 * afterwards the index and footers are completed, the file is saved and its page count is
 * returned. Each section reads optional parts of the result and prints an explanatory note instead
 * of data when a part is null or empty. Long tables are capped, with a note pointing to the XLSX.
 * Static helpers flatten a unified record into a seven-column row whose first cell is a G: or O:
 * reference. The instance holds only three helper objects created at construction, and all
 * per-report data travels through parameters.
 */
package Servicios;

import Herramientas.GeneradorTimelineAnalisis;

import Modelo.Analisis.ContextoTimelineAnaliticoUnificado;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.DimensionTimelineAnalitica;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.IntegridadUniversoAnalitico;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAlternanciaTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoLineaTiempoDimensionUnificada;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoSucesionTemporalUnificada;
import Modelo.Analisis.SnapshotGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.Analisis.SnapshotViajesCoincidentesAnalitico;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/**
 * Final class with no subclasses. Instances keep no per-report state, so one generator can produce
 * several reports one after another; concurrent use depends on the three helper objects it holds.
 */
public final class GeneradorReporteAnaliticoUnificadoPDF {

    /**
     * Template identifier stored in the PDF's custom metadata under PLANTILLA_REPORTE, so a saved
     * file can be matched to the layout that produced it.
     */
    public static final String VERSION_PLANTILLA = "ANALITICO-UNICO-SINTETICO-R12-BELDELOR-7.5.1-2026.10";
    /**
     * Row cap for sections of seven or fewer columns, which seccionesDetalle renders as a single
     * table.
     */
    private static final int MAX_FILAS_TABLA = 40;
    /**
     * Cap on the number of per-record field blocks that seccionesDetalle writes for sections with
     * more than seven columns.
     */
    private static final int MAX_FILAS_BLOQUE = 20;

    /**
     * Tamaño de lote utilizado por la enumeración integral del anexo.
     * Las filas se acumulan y cada lote se escribe al PDF y se descarta
     * antes de registrar el siguiente.
     */
    private static final int LOTE_ANEXO_REGISTROS = 80;

    /**
     * Recomputes a map capture's file SHA-256 before the capture is embedded; see
     * leerCapturaVerificada.
     */
    private final ServicioHashForense hash = new ServicioHashForense();
    /**
     * Used by the registry annex to walk the configured universe a second time and check its count
     * and hash.
     */
    private final ServicioUniversoAnaliticoUnificado servicioUniverso = new ServicioUniversoAnaliticoUnificado();
    /**
     * Supplies the logo, the EscritorPDF writer type and the final footer pass applied to the
     * finished document.
     */
    private final GeneradorReporteAnaliticoPDFMaestro maestroVisual = new GeneradorReporteAnaliticoPDFMaestro();

    /**
     * Public entry point with no forensic record and no current network snapshot. It delegates
     * with null for both, so the forensic section prints its "no session" note and the network
     * section falls back to the stored result.
     */
    public int generar(Path destino,
                       ResultadoAnalisisUnificado resultado,
                       ResultadoExploracionEntidad360 explorador,
                       List<EvidenciaCartograficaAnalitica> evidencias,
                       RegistroReporteAnalitico registro) {
        return generar(destino, resultado, explorador, evidencias, registro, null);
    }

    /**
     * Package-private overload that adds the forensic record and passes a null network snapshot
     * onward.
     */
    int generar(Path destino,
                ResultadoAnalisisUnificado resultado,
                ResultadoExploracionEntidad360 explorador,
                List<EvidenciaCartograficaAnalitica> evidencias,
                RegistroReporteAnalitico registro,
                ConstanciaForenseReporteAnalitico constanciaForense) {
        return generar(destino, resultado, explorador, evidencias,
                registro, constanciaForense, null);
    }

    /**
     * Does the real work. It returns the number of pages in the saved PDF and turns any
     * IOException into an IllegalStateException that keeps the original as its cause.
     */
    int generar(Path destino,
                ResultadoAnalisisUnificado resultado,
                ResultadoExploracionEntidad360 explorador,
                List<EvidenciaCartograficaAnalitica> evidencias,
                RegistroReporteAnalitico registro,
                ConstanciaForenseReporteAnalitico constanciaForense,
                SnapshotRedRelacionalReporte redActual) {
        // Only the destination, the result and the report record are required. explorador is never
        // read, and evidencias may be null.
        if (destino == null || resultado == null || registro == null) {
            throw new IllegalArgumentException("Los datos del reporte analítico unificado están incompletos.");
        }
        // A null capture list becomes an immutable empty list, so the geography loop and the
        // content model never see null.
        List<EvidenciaCartograficaAnalitica> cart = evidencias == null ? Collections.emptyList() : evidencias;
        // El PDF se documenta exclusivamente a partir del resultado analítico;
        // la exploración 360° no forma parte del reporte.
        final ContenidoReporteAnaliticoUnificado c = new ContenidoReporteAnaliticoUnificado(resultado, null, cart);
        // The try covers directory creation, page writing and saving, so a failure at any of these
        // steps surfaces as the same IllegalStateException.
        try {
            // The path is made absolute and normalized before its parent is taken. A bare file
            // name therefore still resolves to a real parent directory, and the null check only
            // skips a root path.
            Path abs = destino.toAbsolutePath().normalize();
            if (abs.getParent() != null) Files.createDirectories(abs.getParent());
            // try-with-resources closes the PDDocument on both success and failure. The page count
            // is read inside the block, before the close happens.
            try (PDDocument doc = new PDDocument()) {
                // Metadata is set before any page is written. It uses only the report record and
                // the content model.
                configurarMetadatos(doc, c, registro);
                // The writer receives the report UUID, the same value later passed to the footer
                // pass, so both stamp one identifier.
                GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w =
                        new GeneradorReporteAnaliticoPDFMaestro.EscritorPDF(doc, registro.getUuidReporte());
                // The cover must come first so that the reserved index page directly follows it.
                portada(w, c, registro);
                // El índice de contenidos se reserva después de la portada
                // y se completa al final, una vez conocida la paginación.
                w.reservarPaginaIndice();
                // Sections are written in this exact order, and their titles carry hard-coded
                // numbers. Moving a call changes the printed order without renumbering the titles.
                seccionObjeto(w, resultado, c, registro);
                seccionUniversoVisual(w, resultado, c);
                seccionResumenEjecutivo(w, resultado, c);
                seccionTemporalVisual(w, resultado);
                seccionActividadTemporalCruzada(w, resultado);
                seccionRedVisual(w, resultado, redActual);
                seccionGeografiaVisual(w, resultado, cart);
                seccionGraficosComplementarios(w, resultado);
                seccionResultadosAnaliticosDestacados(w, c);
                seccionMetodologia(w);
                seccionLimitaciones(w, c);
                seccionTrazabilidad(w, c, registro);
                seccionConstanciaForense(w, constanciaForense, registro);
                seccionSintesisFinal(w, resultado, c);
                // The writer is closed before the index is filled in, so all page numbers the
                // index refers to are final by then.
                w.cerrar();
                // Se completa el índice con los números de página ya conocidos.
                w.completarIndice();
                // The footer pass receives the whole finished document after the index is
                // complete, just before it is written to disk.
                maestroVisual.escribirPiesFinales(doc, registro.getUuidReporte());
                // The save targets the normalized absolute path whose parent directory was created
                // above.
                doc.save(abs.toFile());
                // The count includes the cover, the reserved index page and any landscape page
                // that the network figure adds.
                return doc.getNumberOfPages();
            }
        } catch (IOException ex) {
            // The IOException is kept as the cause, so the caller can see whether directory
            // creation, image writing or saving failed.
            throw new IllegalStateException("No se pudo generar el Reporte Analítico visual.", ex);
        }
    }

    /**
     * A fresh information dictionary replaces whatever the new document had. Beyond the standard
     * title, subject, author, creator and keywords it stores five custom keys: report UUID,
     * analysis ID, dataset hash, configuration hash and template version.
     */
    private void configurarMetadatos(PDDocument doc, ContenidoReporteAnaliticoUnificado c, RegistroReporteAnalitico r) {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setTitle("BELDELOR - Reporte Analítico");
        // The subject is the same visible universe text that the scope, traceability and closing
        // sections print.
        info.setSubject(c.universoVisible());
        info.setAuthor("BELDELOR");
        info.setCreator("BELDELOR " + r.getVersionBeldelor());
        info.setKeywords("BELDELOR, análisis, universo parametrizable, OTRAS FUENTES, GENERAL, referencias, cartografía");
        info.setCustomMetadataValue("UUID_REPORTE", r.getUuidReporte());
        info.setCustomMetadataValue("ID_ANALISIS", r.getIdAnalisis());
        info.setCustomMetadataValue("HASH_DATASET", r.getHashDataset());
        info.setCustomMetadataValue("HASH_CONFIGURACION", r.getHashConfiguracion());
        info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
        doc.setDocumentInformation(info);
    }

    /**
     * Passes the cover the visible period, the entity and event counts turned into text, and the
     * record's identifiers, date and version. The logo is loaded again on each call.
     */
    private void portada(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ContenidoReporteAnaliticoUnificado c, RegistroReporteAnalitico r) throws IOException {
        w.portadaModerna(maestroVisual.cargarLogo(), "REPORTE ANALÍTICO",
                "Análisis integral del universo parametrizado con referencias trazables",
                "UNIVERSO PARAMETRIZABLE",
                c.periodoVisible(),
                String.valueOf(r.getEntidades()),
                String.valueOf(r.getEventos()),
                r.getIdAnalisis(), r.getFechaHora(), r.getVersionBeldelor(), r.getUuidReporte());
    }

    /**
     * Section 1 lists the universe scope fields, the custom criteria table, an optional truncation
     * warning and the reference-format note.
     */
    private void seccionObjeto(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ResultadoAnalisisUnificado resultado, ContenidoReporteAnaliticoUnificado c, RegistroReporteAnalitico r) throws IOException {
        w.seccion("1. Objeto, alcance y criterios del análisis");
        w.parrafo("El presente reporte documenta el resultado del ANÁLISIS único de BELDELOR sobre el universo configurado por el operador. GENERAL y OTRAS FUENTES permanecen físicamente separados; la correlación ocurre en el motor analítico y en la presentación de resultados.");
        w.campo("Universo", c.universoVisible());
        w.campo("Período", c.periodoVisible());
        w.campo("Familias calculadas", c.familiasVisible());
        w.campo("Abonados seleccionados", c.abonadosSeleccionadosVisible());
        w.campo("Fuentes OTRAS", c.alcanceFuentesVisible());
        w.campo("Capturas cartográficas", String.valueOf(r.getEvidencias()));

        // Criteria come from a cache keyed by the result's configuration. An empty list selects
        // the "no additional criteria" note instead of a table.
        List<CriterioAnalisisPersonalizado> criterios =
                CacheCriteriosAnalisisPersonalizados.obtener(resultado.getConfiguracion());
        w.subseccion("1.1 Criterios del universo");
        if (criterios.isEmpty()) {
            w.cajaNota("No se aplicaron criterios personalizados adicionales. El universo se define por fuentes, entidades/abonados, período, tipos de evento y demás parámetros consignados en esta sección.");
        } else {
            List<List<String>> filas = new ArrayList<>();
            for (CriterioAnalisisPersonalizado criterio : criterios) {
                // Null criteria are skipped, so the table can have fewer rows than the list has
                // entries.
                if (criterio == null) {
                    continue;
                }
                filas.add(Arrays.asList(
                        String.valueOf(criterio.getGrupo()),
                        criterio.getUnionGrupo().getTextoVisible(),
                        criterio.getUnion().getTextoVisible(),
                        criterio.getCampo().getTextoVisible(),
                        criterio.getOperador().getTextoVisible(),
                        criterio.getValor()));
            }
            // The six width fractions add up to 1.00 and line up one-to-one with the six header
            // labels.
            w.tabla(Arrays.asList("Grupo", "Vínculo entre grupos", "Vínculo",
                            "Campo", "Condición", "Valor"), filas,
                    new float[]{.08f, .17f, .09f, .20f, .23f, .23f}, 6.1f);
            w.cajaNota("Los vínculos se expresan como Y, O y EXCLUIR. Esta misma configuración integra la huella SHA-256 de configuración del paquete.");
        }

        // The warning appears only when the truncation text differs from the exact sentinel
        // sentence. Any other wording, including an empty string, is printed as a warning.
        if (!"Sin truncamientos informados.".equals(c.advertenciasTruncado())) {
            w.cajaAdvertencia(c.advertenciasTruncado());
        }
        w.cajaNota("Las referencias exactas usan G:id_evento para GENERAL y O:id_fuente:id_registro para OTRAS FUENTES. Ord. no se utiliza como identidad.");
    }

    /**
     * Section 2. Without a summary it writes a single paragraph and returns before any KPI or
     * figure.
     */
    private void seccionUniversoVisual(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ResultadoAnalisisUnificado r, ContenidoReporteAnaliticoUnificado c) throws IOException {
        w.seccion("2. Universo y calidad de los datos");
        if (r.getResumen() == null) {
            w.parrafo("No se dispone de resumen del universo analizado.");
            return;
        }
        // Four KPIs are shown: total records, GENERAL records, OTRAS FUENTES records, and records
        // that have a geographic reference.
        w.kpis("REGISTROS", String.valueOf(r.getResumen().getRegistrosTotales()),
               "GENERAL", String.valueOf(r.getResumen().getRegistrosLlamadasSmsGprs()),
               "OTRAS FUENTES", String.valueOf(r.getResumen().getRegistrosOtrasFuentes()),
               "CON GEOGRAFÍA", String.valueOf(r.getResumen().getConReferenciaGeografica()));
        w.imagen(GraficosReporteAnaliticoVisual.composicionUnificada(r.getResumen()), 455f, 205f,
                "Figura 2.1 - Composición del universo por tipo de registro.");
        w.imagen(GraficosReporteAnaliticoVisual.repositoriosUnificados(r.getResumen()), 455f, 200f,
                "Figura 2.2 - Participación de GENERAL y OTRAS FUENTES en el universo seleccionado.");
        w.parrafo("La ausencia de celda o coordenadas no excluye registros de los análisis no espaciales. Las figuras se construyen únicamente con agregados ya calculados.");
    }

    /**
     * Section 3 builds its headline numbers from result parts that may be null. Each missing part
     * counts as 0, so the KPI strip always has all its values.
     */
    private void seccionResumenEjecutivo(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ResultadoAnalisisUnificado r, ContenidoReporteAnaliticoUnificado c) throws IOException {
        w.seccion("3. Resumen analítico ejecutivo");
        long relaciones = r.getRelacional() == null ? 0L : r.getRelacional().getTotalRelacionesDirectas();
        long temporales = r.getActividadTemporalCruzada() == null ? 0L : r.getActividadTemporalCruzada().getCoincidenciasTotales();
        // The space-time figure adds same-cell and overlap coincidence totals, for example 14 + 6
        // = 20.
        long espacioTiempo = r.getEspacialMovilidad() == null ? 0L : r.getEspacialMovilidad().getCoincidenciasMismaCeldaTotales() + r.getEspacialMovilidad().getCoincidenciasSuperposicionTotales();
        // The trip count is the size of the list held in the result, which is why its label says
        // "visible".
        long viajes = r.getEspacialMovilidad() == null ? 0L : r.getEspacialMovilidad().getViajes().size();
        w.kpis("RELACIONES DIRECTAS", String.valueOf(relaciones),
               "COINCIDENCIAS TEMP.", String.valueOf(temporales),
               "COINCIDENCIAS E-T", String.valueOf(espacioTiempo),
               "VIAJES VISIBLES", String.valueOf(viajes));
        // The coincident-trip snapshot comes from a cache. When it is null both of its fields are
        // omitted, not shown as zero.
        SnapshotViajesCoincidentesAnalitico viajesCoincidentes =
                CacheResultadosViajesCoincidentesAnalisis.obtener(r);
        if (viajesCoincidentes != null) {
            w.campo("Viajes coincidentes documentados",
                    String.valueOf(viajesCoincidentes.getCoincidencias().size()));
            w.campo("Patrones recurrentes de viajes",
                    String.valueOf(viajesCoincidentes.getPatrones().size()));
        }
        // The group snapshot follows the same rule: its two fields appear only when the cached
        // snapshot exists.
        SnapshotGruposViajesCoincidentesAnalitico gruposCoincidentes =
                CacheGruposViajesCoincidentesAnalisis.obtener(r);
        if (gruposCoincidentes != null) {
            w.campo("Grupos colectivos de viajes",
                    String.valueOf(gruposCoincidentes.getGrupos().size()));
            w.campo("Mínimo de entidades por grupo",
                    String.valueOf(gruposCoincidentes.getMinimoEntidades()));
        }
        long hallazgos = r.getSintesis() == null ? 0L : r.getSintesis().getTotalHallazgos();
        long perfiles = r.getSintesis() == null ? 0L : r.getSintesis().getTotalPerfiles();
        long nodos = r.getRedMultirrelacional() == null ? 0L : r.getRedMultirrelacional().getNodosTotales();
        long aristas = r.getRedMultirrelacional() == null ? 0L : r.getRedMultirrelacional().getAristasTotales();
        w.kpis("PERFILES", String.valueOf(perfiles), "HALLAZGOS", String.valueOf(hallazgos),
               "NODOS DE RED", String.valueOf(nodos), "ARISTAS DE RED", String.valueOf(aristas));
        // The dashboard gets the configured data universe, or null when the result has no
        // configuration.
        w.imagen(GraficosReporteAnaliticoVisual.resumenCompletoUnificado(r,
                        r.getConfiguracion() == null ? null : r.getConfiguracion().getUniversoDatos()),
                455f, 255f, "Figura 3.1 - Tablero gráfico integral del universo analizado.");
        // The technical-communication figure is added only when cached metrics exist and the
        // renderer returns a non-empty image.
        MetricasComunicacionTecnicaVisual tecnica =
                CacheMetricasComunicacionTecnicaAnalisis.obtenerUnificado(r);
        if (tecnica != null) {
            byte[] figuraTecnica = GraficosReporteAnaliticoVisual.comunicacionesTecnica(tecnica);
            if (figuraTecnica.length > 0) {
                w.imagen(figuraTecnica, 455f, 205f,
                        "Figura 3.2 - Resumen de comunicaciones e identidad técnica disponible.");
            }
        }
        w.cajaNota("BELDELOR resume resultados medibles y patrones observados. No formula conclusiones periciales ni atribuye intencionalidad.");
    }

    /**
     * Section 4 is skipped with a "not applicable" paragraph when there is no temporal result, no
     * summary, or no dated record.
     */
    private void seccionTemporalVisual(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ResultadoAnalisisUnificado r) throws IOException {
        w.seccion("4. Análisis temporal general");
        if (r.getTemporal() == null || r.getResumen() == null || r.getResumen().getConFecha() <= 0L) {
            w.parrafo("No aplicable: el universo no contiene información temporal suficiente.");
            return;
        }
        // The peak hour is padded to two digits, so 7 becomes "07:00". A null peak hour prints an
        // em dash.
        String horaPico = r.getTemporal().getHoraPico() == null ? "—" : String.format(Locale.ROOT, "%02d:00", r.getTemporal().getHoraPico());
        // Locale.ROOT fixes the decimal point regardless of the machine locale: 3.456 prints as
        // "3.46".
        w.kpis("DÍAS ACTIVOS", String.valueOf(r.getTemporal().getDiasActivos()),
               "PROMEDIO / DÍA", String.format(Locale.ROOT, "%.2f", r.getTemporal().getPromedioDiarioActivo()),
               "HORA PICO", horaPico,
               "ACTIVIDAD NOCTURNA", String.valueOf(r.getTemporal().getEventosNocturnos()));
        w.imagen(GraficosReporteAnaliticoVisual.serieDiaria(r.getTemporal()), 455f, 220f,
                "Figura 4.1 - Cantidad de registros observados por día.");
        w.imagen(GraficosReporteAnaliticoVisual.evolucionAcumulada(r.getTemporal()), 455f, 220f,
                "Figura 4.2 - Evolución acumulada de registros durante el período analizado.");
        w.imagen(GraficosReporteAnaliticoVisual.horas(r.getTemporal()), 455f, 205f,
                "Figura 4.3 - Distribución de registros por hora del día.");
        w.imagen(GraficosReporteAnaliticoVisual.diasSemana(r.getTemporal()), 455f, 205f,
                "Figura 4.4 - Distribución por día de la semana.");
        w.imagen(GraficosReporteAnaliticoVisual.heatmap(r.getTemporal()), 455f, 235f,
                "Figura 4.5 - Mapa de calor día/hora.");
    }

    /**
     * Subsection 4.1 writes nothing at all, not even its heading, when the result or its
     * cross-temporal activity is null.
     */
    private void seccionActividadTemporalCruzada(
            GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
            ResultadoAnalisisUnificado r) throws IOException {
        ResultadoActividadTemporalUnificada actividad =
                r == null ? null : r.getActividadTemporalCruzada();
        if (actividad == null) {
            return;
        }
        List<ResultadoSucesionTemporalUnificada> sucesiones =
                actividad.getSucesiones();
        List<ResultadoAlternanciaTemporalUnificada> alternancias =
                actividad.getAlternancias();
        // The dimension timelines come from ContextoTimelineAnaliticoUnificado and feed both the
        // technical-link KPI and table 4.1.1.
        List<ResultadoLineaTiempoDimensionUnificada> dimensiones =
                ContextoTimelineAnaliticoUnificado.obtener(actividad);
        // Counts only non-null dimensions other than TIPO_EVENTO. The same filter selects the rows
        // of the later technical table.
        int tecnicas = 0;
        for (ResultadoLineaTiempoDimensionUnificada d : dimensiones) {
            if (d != null && d.getDimension() != DimensionTimelineAnalitica.TIPO_EVENTO) {
                tecnicas++;
            }
        }

        w.subseccion("4.1 Actividad temporal cruzada, relevos y alternancias");
        w.parrafo("Esta vista documenta actividad temporal atribuible a las entidades del universo analizado. La línea de tiempo compara intervalos observados; los relevos expresan secuencias recurrentes A→B y las alternancias patrones A→B→A dentro de la ventana temporal configurada. No implican causalidad, transferencia de equipos ni presencia física por sí solos.");
        w.kpis("ENTIDADES EN TIMELINE",
                String.valueOf(actividad.getLineasTiempo().size()),
                "RELEVOS", String.valueOf(sucesiones.size()),
                "ALTERNANCIAS", String.valueOf(alternancias.size()),
                "VÍNCULOS TÉCNICOS TEMP.", String.valueOf(tecnicas));

        // The timeline PNG is rendered from the full result. An empty byte array means no figure
        // and no caption.
        byte[] timeline = GeneradorTimelineAnalisis.generarPng(r);
        if (timeline.length > 0) {
            w.imagen(timeline, 455f, 245f,
                    "Figura 4.6 - Línea de tiempo comparada de actividad por entidad.");
        }

        if (!sucesiones.isEmpty()) {
            List<List<String>> filas = new ArrayList<>();
            // At most eight handoffs are listed, in list order. With 20 handoffs the note reads
            // "Se muestran 8 de 20".
            int limite = Math.min(8, sucesiones.size());
            for (int i = 0; i < limite; i++) {
                ResultadoSucesionTemporalUnificada x = sucesiones.get(i);
                filas.add(Arrays.asList(x.getContexto(), x.getPatronVisible(),
                        String.valueOf(x.getOcurrencias()),
                        formatearFechaTemporal(x.getPrimera()),
                        formatearFechaTemporal(x.getUltima())));
            }
            w.tabla(Arrays.asList("Contexto", "Patrón", "Ocurr.",
                    "Primera", "Última"), filas,
                    new float[]{.25f, .25f, .10f, .20f, .20f}, 7.2f);
            if (sucesiones.size() > limite) {
                w.nota("Se muestran " + limite + " de " + sucesiones.size()
                        + " relevos. El XLSX DETALLE conserva el conjunto completo y sus referencias trazables.");
            }
        } else {
            w.cajaNota("No se detectaron relevos recurrentes que alcancen la recurrencia mínima configurada.");
        }

        if (!alternancias.isEmpty()) {
            List<List<String>> filas = new ArrayList<>();
            // Alternations follow the same cap of eight and the same columns as handoffs, so both
            // tables look alike.
            int limite = Math.min(8, alternancias.size());
            for (int i = 0; i < limite; i++) {
                ResultadoAlternanciaTemporalUnificada x = alternancias.get(i);
                filas.add(Arrays.asList(x.getContexto(), x.getPatronVisible(),
                        String.valueOf(x.getOcurrencias()),
                        formatearFechaTemporal(x.getPrimera()),
                        formatearFechaTemporal(x.getUltima())));
            }
            w.tabla(Arrays.asList("Contexto", "Patrón", "Ocurr.",
                    "Primera", "Última"), filas,
                    new float[]{.25f, .25f, .10f, .20f, .20f}, 7.2f);
            if (alternancias.size() > limite) {
                w.nota("Se muestran " + limite + " de " + alternancias.size()
                        + " alternancias. El XLSX DETALLE conserva el conjunto completo y sus referencias trazables.");
            }
        } else {
            w.cajaNota("No se detectaron patrones alternados A→B→A que alcancen la recurrencia mínima configurada.");
        }

        // Technical rows use the same filter as the counter above but stop at 12 rows. The KPI can
        // therefore exceed the rows shown, for example 30 counted and 12 listed.
        List<List<String>> tecnicasFilas = new ArrayList<>();
        for (ResultadoLineaTiempoDimensionUnificada d : dimensiones) {
            if (d == null
                    || d.getDimension()
                    == DimensionTimelineAnalitica.TIPO_EVENTO) {
                continue;
            }
            tecnicasFilas.add(Arrays.asList(
                    d.getEntidadVisible(),
                    d.getDimension().getTextoVisible(),
                    d.getValor(),
                    String.valueOf(d.getObservaciones()),
                    formatearFechaTemporal(d.getPrimera()),
                    formatearFechaTemporal(d.getUltima())));
            // The check runs after the row is added, so the table holds exactly 12 rows once the
            // cap is reached.
            if (tecnicasFilas.size() >= 12) {
                break;
            }
        }
        // The 4.1.1 heading and its note appear only when at least one technical row exists.
        if (!tecnicasFilas.isEmpty()) {
            w.subseccion("4.1.1 Evolución temporal de identidades técnicas");
            w.tabla(Arrays.asList("Entidad", "Dimensión", "Valor", "Obs.",
                            "Primera", "Última"), tecnicasFilas,
                    new float[]{.18f, .12f, .24f, .08f, .19f, .19f}, 6.8f);
            w.cajaNota("Los cambios observados de IMEI, IMSI o IP describen variaciones presentes en los registros. No constituyen por sí solos una sustitución confirmada de equipo, SIM o identidad. El detalle temporal exhaustivo se conserva en las hojas TIMELINE - ACTIVIDAD y TIMELINE - TÉCNICA del XLSX.");
        }
        // This warning depends only on the visual truncation flag and is independent of the
        // handoff and alternation caps above.
        if (actividad.isLineaTiempoVisualTruncada()) {
            w.cajaAdvertencia("La visualización temporal fue acotada por rendimiento. El universo analítico y los resultados probatorios no fueron truncados.");
        }
    }

    /**
     * Formats a timestamp as day/month/year with seconds. Null prints an em dash so table cells
     * are never blank.
     */
    private static String formatearFechaTemporal(LocalDateTime valor) {
        if (valor == null) {
            return "—";
        }
        return valor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    /**
     * Section 5 has three exclusive branches. A snapshot with a raster image wins; otherwise the
     * stored network prints totals and warnings without any graphic; otherwise a single paragraph
     * is written.
     */
    private void seccionRedVisual(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ResultadoAnalisisUnificado r, SnapshotRedRelacionalReporte redActual) throws IOException {
        ResultadoRedMultirrelacionalUnificada red = r.getRedMultirrelacional();
        w.seccion("5. Red de relaciones");
        // When a snapshot with a raster is present it always takes precedence, even if the stored
        // network result also has data.
        if (redActual != null && redActual.tieneRaster()) {
            w.kpis("NODOS VISIBLES", String.valueOf(redActual.getNodosVisibles()),
                   "RELACIONES", String.valueOf(redActual.getRelacionesVisibles()),
                   "VISTA", redActual.getVista(),
                   "BASES", redActual.tieneFundamento()
                           ? "Documentadas" : "No disponibles");
            w.nota("La página siguiente se dedica al gráfico completo en A4 apaisado para maximizar su legibilidad.");
            // The raster goes on a dedicated landscape page, and the caption text includes the
            // snapshot's visual filters.
            w.figuraApaisada("5. Red de relaciones", redActual.getRasterPng(),
                    "Figura 5.1 - RED actual completa, conservando la disposición visible del operador.",
                    "La posición visual puede haber sido ajustada manualmente y no representa distancia geográfica ni intensidad salvo indicación expresa. Filtros visuales: " + redActual.getFiltros());
            w.subseccion("5.1 Fundamento documental de la RED");
            // The documentary basis of the current network is written by a static helper on the
            // master generator.
            GeneradorReporteAnaliticoPDFMaestro.escribirFundamentoRedActual(
                    w, redActual.getFundamento());
            return;
        }
        // The visible node and edge counts come from the list sizes, while the totals come from
        // the result, so the two can differ.
        if (red != null && red.tieneResultados()) {
            w.kpis("NODOS TOTALES", String.valueOf(red.getNodosTotales()),
                   "ARISTAS TOTALES", String.valueOf(red.getAristasTotales()),
                   "NODOS VISIBLES", String.valueOf(red.getNodos().size()),
                   "ARISTAS VISIBLES", String.valueOf(red.getAristas().size()));
            w.cajaAdvertencia("La RED relacional avanzada vigente no pudo incorporarse a esta emisión. Para evitar documentar una representación distinta de la vista actual del operador, BELDELOR omite el gráfico sustituto. El XLSX conserva los nodos, relaciones y fundamentos disponibles.");
            if (red.isRedTruncada()) {
                w.cajaAdvertencia("La representación analítica está acotada por seguridad/rendimiento. Los totales reales de nodos y aristas se conservan en el resultado.");
            }
            return;
        }
        w.parrafo("No se obtuvo una red de relaciones representable para este universo.");
    }

    /**
     * Section 6 shows the spatial summary, the top cells and the verified map captures, each of
     * them optional.
     */
    private void seccionGeografiaVisual(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ResultadoAnalisisUnificado r, List<EvidenciaCartograficaAnalitica> cart) throws IOException {
        w.seccion("6. Geografía, movilidad y capturas cartográficas");
        byte[] resumenEspacial = GraficosReporteAnaliticoVisual.espacialUnificado(r);
        if (resumenEspacial.length > 0) {
            w.imagen(resumenEspacial, 455f, 260f,
                    "Figura 6.1 - Resumen espacial y de movilidad del universo analizado.");
        }
        if (r.getEspacialMovilidad() != null) {
            w.kpis("OBS. ESPACIALES", String.valueOf(r.getEspacialMovilidad().getObservacionesEspacialesProcesadas()),
                   "MISMA CELDA E-T", String.valueOf(r.getEspacialMovilidad().getCoincidenciasMismaCeldaTotales()),
                   "SUPERPOSICIÓN E-T", String.valueOf(r.getEspacialMovilidad().getCoincidenciasSuperposicionTotales()),
                   "VIAJES VISIBLES", String.valueOf(r.getEspacialMovilidad().getViajes().size()));
            // The insertion-ordered map keeps the order in which the result lists cells. Blank
            // cell labels all become "Sin celda", so later ones overwrite earlier values without
            // increasing the count.
            LinkedHashMap<String, Long> celdas = new LinkedHashMap<>();
            for (ResultadoCeldaUnificada celda : r.getEspacialMovilidad().getCeldas()) {
                if (celda == null) {
                    continue;
                }
                String etiqueta = celda.getCelda();
                if (etiqueta == null || etiqueta.trim().isEmpty()) {
                    etiqueta = "Sin celda";
                }
                celdas.put(etiqueta, celda.getObservaciones());
                // Stops after 10 distinct labels. Entries that reused a label do not count toward
                // the limit.
                if (celdas.size() >= 10) {
                    break;
                }
            }
            if (!celdas.isEmpty()) {
                w.imagen(GraficosReporteAnaliticoVisual.barras("Principales celdas / referencias espaciales", celdas, 1100, 440),
                        455f, 210f, "Figura 6.2 - Principales contextos espaciales del resultado.");
            }
        }
        // Capture figures start at 6.3 whether or not 6.1 and 6.2 were printed. The number only
        // advances for captures that are actually embedded.
        int figura = 3;
        int incorporadas = 0;
        for (EvidenciaCartograficaAnalitica e : cart) {
            if (e == null) {
                continue;
            }
            // Captures that are unreadable or fail the hash check are skipped silently. Only
            // embedded captures count toward incorporadas.
            byte[] bytes = leerCapturaVerificada(e);
            if (bytes.length == 0) {
                continue;
            }
            w.subseccion(e.getCodigo().isEmpty() ? "Captura cartográfica" : e.getCodigo());
            w.imagen(bytes, 455f, 500f,
                    "Figura 6." + (figura++) + " - "
                            + (e.getDescripcion().isEmpty() ? "Captura cartográfica analítica" : e.getDescripcion()));
            w.campo("Tipo", e.getTipo() == null ? "" : e.getTipo().getTextoVisible());
            w.campo("Entidades", e.getEntidades());
            w.campo("Período", e.getPeriodo());
            w.campo("Criterio", e.getCriterio());
            w.hashCompleto("SHA-256 captura", e.getSha256());
            incorporadas++;
        }
        // With no embedded capture, a note explains that map images must come from the analytic
        // map together with their hash.
        if (incorporadas == 0) {
            w.cajaNota("No se incorporaron capturas cartográficas CART-xxxx a esta emisión. BELDELOR no fabrica imágenes cartográficas: las capturas deben provenir del mapa analítico y conservar su SHA-256.");
        }
    }

    /**
     * Section 7 embeds up to three figures. An empty image skips that figure, and the closing note
     * depends on whether any figure was produced.
     */
    private void seccionGraficosComplementarios(
            GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
            ResultadoAnalisisUnificado resultado) throws IOException {
        w.seccion("7. Comunicaciones, contactos, perfiles y gráficos complementarios");

        byte[] contactos =
                GraficosReporteAnaliticoVisual.contactosUnificados(resultado);
        if (contactos.length > 0) {
            w.imagen(contactos, 455f, 220f,
                    "Figura 7.1 - Contactos, relaciones directas y clasificación relacional.");
        }

        byte[] gprs =
                GraficosReporteAnaliticoVisual.gprsUnificado(resultado);
        if (gprs.length > 0) {
            w.imagen(gprs, 455f, 235f,
                    "Figura 7.2 - Actividad GPRS por entidad dentro del universo analizado.");
        }

        byte[] comparativa =
                GraficosReporteAnaliticoVisual.comparativaPerfilesUnificados(resultado);
        if (comparativa.length > 0) {
            w.imagen(comparativa, 455f, 270f,
                    "Figura 7.3 - Comparativa de perfiles analíticos.");
        }

        // The "no figures" note is chosen only when all three renderers returned empty output.
        if ((contactos == null || contactos.length == 0)
                && (gprs == null || gprs.length == 0)
                && (comparativa == null || comparativa.length == 0)) {
            w.cajaNota("No se generaron gráficos complementarios para las familias calculadas en este universo.");
        } else {
            w.cajaNota("Estas figuras reutilizan los mismos agregados y renderizadores del ANÁLISIS visible. Los perfiles individuales permanecen disponibles en la interfaz y en el XLSX; el PDF conserva sólo la comparativa para evitar repetición documental.");
        }
    }

    /**
     * Section 8 projects chosen columns from named content sections into compact tables. Each call
     * returns the next subsection number, so skipped sections leave no gaps.
     */
    private void seccionResultadosAnaliticosDestacados(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                                       ContenidoReporteAnaliticoUnificado c) throws IOException {
        w.seccion("8. Resultados analíticos destacados");
        w.cajaFuerte("Este PDF es una síntesis analítica. No reproduce el universo evento por evento. "
                + "Las tablas extensas, referencias completas y desarrollos de alta dimensionalidad se conservan "
                + "en el XLSX DETALLE del mismo Paquete Analítico.");

        int sub = 1;
        // Each width array is positional to its desired column list. It is only used as given when
        // every desired column exists in the section.
        sub = escribirDestacado(w, c, sub, "Hallazgos unificados", new String[]{
                "Categoría", "Tipo", "Entidades", "Descripción", "Período"
        }, 12, new float[]{.13f, .14f, .19f, .38f, .16f});
        sub = escribirDestacado(w, c, sub, "Relaciones directas", new String[]{
                "Entidad A", "Entidad B", "Registros", "Llamadas", "SMS", "GPRS", "Primera", "Última"
        }, 10, new float[]{.17f, .17f, .08f, .08f, .06f, .06f, .19f, .19f});
        sub = escribirDestacado(w, c, sub, "Contactos comunes", new String[]{
                "Contacto", "Abonados", "Registros", "Primera", "Última"
        }, 10, new float[]{.17f, .31f, .09f, .215f, .215f});
        sub = escribirDestacado(w, c, sub, "Nexos y puentes", new String[]{
                "Entidad", "Conexiones", "Registros", "Abonados conectados", "Puente"
        }, 10, new float[]{.30f, .14f, .14f, .27f, .15f});
        sub = escribirDestacado(w, c, sub, "Coincidencias espacio-temporales", new String[]{
                "Entidades", "Tipo", "Ocurrencias", "Primera", "Última"
        }, 10, new float[]{.28f, .20f, .12f, .20f, .20f});
        sub = escribirDestacado(w, c, sub, "Viajes", new String[]{
                "Entidad", "Origen", "Destino", "Inicio", "Fin", "Dist. directa", "Alertas"
        }, 10, new float[]{.13f, .20f, .20f, .15f, .15f, .10f, .07f});

        // La cronología unificada ya calculada se presenta de forma compacta.
        seccionCronologiaUnificadaCompacta(w, c, sub);
    }

    /**
     * Writes an explanatory subsection with no table. It is skipped when the chronology section is
     * missing or has no rows, and it takes the subsection number after the last highlighted table.
     */
    private void seccionCronologiaUnificadaCompacta(
            GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
            ContenidoReporteAnaliticoUnificado c,
            int numero) throws IOException {
        ContenidoReporteAnaliticoUnificado.Seccion s =
                buscarSeccion(c, "Cronología unificada");
        if (s == null || s.filas == null || s.filas.isEmpty()) {
            return;
        }

        w.subseccion("8." + numero + " Cronología analítica unificada");
        w.cajaFuerte("La cronología analítica unificada NO es una lista de todos los registros ordenados por fecha. "
                + "Es una línea temporal de hechos analíticos relevantes ya detectados por las distintas familias del análisis.");
        w.parrafo("Puede integrar, según el resultado disponible, relaciones, coincidencias, hallazgos, contextos espaciales, viajes o desplazamientos y otros hechos analíticos. "
                + "Un hecho puede corresponder a un momento puntual o a un intervalo: Momento indica su inicio o primera observación; Hasta, cuando existe, señala su cierre o última observación. "
                + "Tipo identifica la clase de hecho; Entidades indica quiénes intervienen; Contexto resume el fundamento analítico; y Observación aclara el alcance o la limitación interpretativa.");
        w.cajaNota("Por legibilidad, el PDF no desarrolla la cronología fila por fila. La cronología completa se adjunta en el archivo XLSX DETALLE del mismo Paquete Analítico, en la hoja identificada como CRONOLOGÍA UNIFICADA, con ID, Momento, Hasta, Tipo, Entidades, Contexto, Observación y Referencias trazables.");
    }

    /**
     * Finds a content section by title and keeps only the desired columns that the section
     * actually has, in the order they were requested. It writes at most limite rows and returns
     * numero + 1 only when a table was written.
     */
    private int escribirDestacado(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                  ContenidoReporteAnaliticoUnificado c,
                                  int numero,
                                  String titulo,
                                  String[] columnasDeseadas,
                                  int limite,
                                  float[] anchos) throws IOException {
        ContenidoReporteAnaliticoUnificado.Seccion s = buscarSeccion(c, titulo);
        if (s == null || s.filas == null || s.filas.isEmpty()) {
            return numero;
        }
        List<Integer> indices = new ArrayList<>();
        List<String> encabezados = new ArrayList<>();
        for (String columna : columnasDeseadas) {
            int indice = s.columnas.indexOf(columna);
            if (indice >= 0) {
                indices.add(Integer.valueOf(indice));
                encabezados.add(columna);
            }
        }
        // When none of the desired columns exist, the section is skipped and the number is
        // returned unchanged.
        if (indices.isEmpty()) {
            return numero;
        }
        // A limit below 1 is raised to 1, and the row count is capped by the available rows: limit
        // 12 with 30 rows gives 12.
        int max = Math.min(Math.max(1, limite), s.filas.size());
        List<List<String>> filas = new ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            List<String> origen = s.filas.get(i);
            List<String> proyectada = new ArrayList<>(indices.size());
            for (Integer indice : indices) {
                // Short source rows yield empty cells instead of failing, and null values also
                // print as empty.
                String valor = indice == null || indice < 0 || indice >= origen.size()
                        ? "" : origen.get(indice);
                proyectada.add(valor == null ? "" : valor);
            }
            filas.add(proyectada);
        }
        w.subseccion("8." + numero + " " + titulo);
        if (s.nota != null && !s.nota.trim().isEmpty()) {
            w.nota(s.nota);
        }
        // If a desired column was missing, the width array no longer matches the header count and
        // equal widths are used instead. For example, four of five columns found gives 0.25 each.
        w.tabla(encabezados, filas, normalizarAnchos(anchos, encabezados.size()), 5.7f);
        if (s.filas.size() > max) {
            w.cajaNota("Se muestran " + max + " de " + s.filas.size()
                    + " resultado(s) priorizados. El XLSX DETALLE conserva el desarrollo completo y sus referencias trazables.");
        }
        return numero + 1;
    }

    /**
     * Returns the first section whose title matches, ignoring case, or null when none matches or
     * either argument is null.
     */
    private ContenidoReporteAnaliticoUnificado.Seccion buscarSeccion(ContenidoReporteAnaliticoUnificado c, String titulo) {
        if (c == null || titulo == null) {
            return null;
        }
        for (ContenidoReporteAnaliticoUnificado.Seccion s : c.getSecciones()) {
            if (s != null && titulo.equalsIgnoreCase(s.titulo)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Keeps the given widths only when their number equals the column count. Otherwise it returns
     * equal shares, with at least one column.
     */
    private float[] normalizarAnchos(float[] anchos, int columnas) {
        if (anchos == null || anchos.length != columnas) {
            int n = Math.max(1, columnas);
            float[] resultado = new float[n];
            float valor = 1f / n;
            Arrays.fill(resultado, valor);
            return resultado;
        }
        return anchos;
    }

    /**
     * Lays out every content section in turn. Sections with seven or fewer columns become one
     * table, and wider sections become per-record field lists.
     */
    private void seccionesDetalle(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ContenidoReporteAnaliticoUnificado c) throws IOException {
        w.seccion("8. Detalle analítico y anexos");
        w.parrafo("Las tablas siguientes documentan el detalle disponible de cada familia calculada. Cuando la representación PDF se limita por legibilidad, el XLSX del mismo paquete conserva el detalle disponible completo.");
        int sub = 1;
        for (ContenidoReporteAnaliticoUnificado.Seccion s : c.getSecciones()) {
            if (s == null) {
                continue;
            }
            w.subseccion("8." + sub + " " + s.titulo);
            if (!s.nota.isEmpty()) {
                w.nota(s.nota);
            }
            if (s.filas.isEmpty()) {
                w.parrafo("Sin filas para esta sección.");
                sub++;
                continue;
            }
            // For narrow tables the font drops from 7.2 to 6.2 when there are more than four
            // columns.
            if (s.columnas.size() <= 7) {
                int limite = Math.min(MAX_FILAS_TABLA, s.filas.size());
                List<List<String>> filas = new ArrayList<>(s.filas.subList(0, limite));
                w.tabla(s.columnas, filas, proporcionesIguales(s.columnas.size()), s.columnas.size() <= 4 ? 7.2f : 6.2f);
                if (s.filas.size() > limite) {
                    w.cajaAdvertencia("El PDF muestra " + limite + " de " + s.filas.size()
                            + " fila(s). El XLSX del mismo paquete conserva el detalle disponible completo.");
                }
            } else {
                // Each record becomes its own "Registro n" subsection. Only non-blank, trimmed
                // values are printed, and values beyond the shorter of header and row length are
                // ignored.
                int limite = Math.min(MAX_FILAS_BLOQUE, s.filas.size());
                for (int i = 0; i < limite; i++) {
                    w.subseccion("Registro " + (i + 1));
                    List<String> fila = s.filas.get(i);
                    int lc = Math.min(s.columnas.size(), fila == null ? 0 : fila.size());
                    for (int j = 0; j < lc; j++) {
                        String valor = fila.get(j) == null ? "" : fila.get(j).trim();
                        if (!valor.isEmpty()) {
                            w.campo(s.columnas.get(j), valor);
                        }
                    }
                }
                if (s.filas.size() > limite) {
                    w.cajaAdvertencia("Sección de alta dimensionalidad: se muestran " + limite + " de " + s.filas.size()
                            + " registro(s). El XLSX conserva el detalle completo disponible.");
                }
            }
            sub++;
        }
    }


    /**
     * Section 9 is fixed text and does not depend on the result.
     */
    private void seccionMetodologia(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w) throws IOException {
        w.seccion("9. Metodología analítica");
        w.parrafo("El reporte se construye a partir de los resultados ya calculados por los motores del Módulo Analítico. El generador documental no vuelve a determinar relaciones, coincidencias, viajes, identidad técnica, perfiles ni hallazgos.");
        w.vineta("GENERAL y OTRAS FUENTES permanecen en repositorios físicamente separados; la correlación es analítica, no una fusión de tablas.");
        w.vineta("Las coincidencias temporales dependen de la ventana configurada; las espaciales exigen referencias geográficas comprobables.");
        w.vineta("Los viajes expresan secuencias observadas entre referencias geográficas y no trayectorias GPS reconstruidas.");
        w.vineta("IMEI, IMSI e IP se conservan como dimensiones técnicas distintas. IP compartida no equivale por sí sola a identidad común.");
        w.vineta("Las referencias de registros preservan id_evento o id_fuente + id_registro según su repositorio de origen.");
    }

    /**
     * Section 10 is fixed text, followed by the same truncation warning rule used in section 1.
     */
    private void seccionLimitaciones(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ContenidoReporteAnaliticoUnificado c) throws IOException {
        w.seccion("10. Limitaciones interpretativas");
        w.parrafo("Los resultados describen patrones presentes en el universo seleccionado. No constituyen por sí solos una atribución de identidad, presencia física, causalidad, intencionalidad ni pertenencia organizacional.");
        w.vineta("La ausencia de geografía no invalida análisis relacionales o temporales, pero impide conclusiones espaciales para esos registros.");
        w.vineta("Misma celda, coberturas superpuestas y coincidencia espacio-temporal son criterios diferentes y deben interpretarse con sus referencias exactas.");
        w.vineta("Las visualizaciones pueden estar acotadas por seguridad/rendimiento; los totales reales se mantienen cuando el motor dispone de ellos.");
        w.vineta("Las capturas cartográficas sólo se incorporan cuando provienen del mapa analítico y superan la verificación de integridad disponible.");
        if (!"Sin truncamientos informados.".equals(c.advertenciasTruncado())) {
            w.cajaAdvertencia(c.advertenciasTruncado());
        }
    }


    /**
     * Section 12 prints the forensic session details, or a single note when there is no record or
     * the session is not active.
     */
    private void seccionConstanciaForense(
            GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
            ConstanciaForenseReporteAnalitico c,
            RegistroReporteAnalitico r) throws IOException {
        w.seccion("12. Constancia de integración con sesión forense");
        if (c == null || !c.isActiva()) {
            w.cajaNota("Esta emisión no se inició dentro de una sesión forense activa. El PDF conserva su UUID, el SHA-256 lógico del universo analítico y la huella de configuración, pero no se presenta como una exportación perteneciente a una sesión forense.");
            return;
        }
        w.cajaFuerte("Emisión vinculada a una sesión forense activa de BELDELOR. La publicación del PDF queda condicionada a que la exportación controlada se registre correctamente en la cadena de trazabilidad.");
        w.campo("UUID de la sesión", c.getUuidSesion());
        w.campo("Estado de la sesión al iniciar la emisión", c.getEstadoSesion());
        w.campo("Fecha/hora de inicio", c.getFechaHoraInicio());
        // Optional text fields fall back to readable placeholders through vacio, so blank or null
        // values never print as empty fields.
        w.campo("Causa / expediente", vacio(c.getCausaExpediente(), "No consignado"));
        w.campo("Carátula", vacio(c.getCaratula(), "No consignada"));
        w.campo("Operador", vacio(c.getOperador(), "No consignado"));
        w.campo("Jerarquía / cargo", vacio(c.getJerarquiaCargo(), "No consignado"));
        w.campo("Dependencia / institución", vacio(c.getDependenciaInstitucion(), "No consignada"));
        w.campo("Autoridad requirente", vacio(c.getAutoridadRequirente(), "No consignada"));
        w.campo("Unidad interviniente", vacio(c.getUnidadInterviniente(), "No consignada"));
        w.campo("Oficio / requerimiento", vacio(c.getOficioRequerimiento(), "No consignado"));
        w.campo("Usuario del sistema", vacio(c.getUsuarioSistema(), "No disponible"));
        w.campo("Equipo", vacio(c.getEquipo(), "No disponible"));
        // When the session version is blank, the report record's version is shown instead.
        w.campo("Versión BELDELOR de la sesión", vacio(c.getVersionBeldelor(), r.getVersionBeldelor()));

        w.subseccion("12.1 Estado de integridad al iniciar la emisión");
        w.campo("Registros GENERAL al inicio de sesión", String.valueOf(c.getRegistrosIniciales()));
        w.campo("Registros GENERAL al iniciar esta emisión", String.valueOf(c.getRegistrosDatasetActual()));
        w.hashCompleto("SHA-256 lógico GENERAL al inicio de sesión", c.getHashDatasetInicial());
        w.hashCompleto("SHA-256 lógico GENERAL al iniciar esta emisión", c.getHashDatasetActual());
        w.hashCompleto("SHA-256 de configuración forense", c.getHashConfiguracionForense());
        w.hashCompleto("Cadena de operaciones al iniciar la emisión", c.getHashCadenaOperacionesInicioEmision());

        w.subseccion("12.2 Identificación técnica de la sesión");
        w.campo("CUI index", vacio(c.getCuiIndex(), "No disponible"));
        w.campo("ID de licencia", vacio(c.getIdLicencia(), "No disponible"));
        w.campo("Tipo de licencia", vacio(c.getTipoLicencia(), "No disponible"));
        w.campo("Estado de licencia", vacio(c.getEstadoLicencia(), "No disponible"));
        w.campo("Origen de validación", vacio(c.getOrigenValidacionLicencia(), "No disponible"));

        w.cajaNota("El hash lógico forense GENERAL corresponde a la cadena histórica de eventos_celda de la sesión. El SHA-256 del universo analítico consignado en la sección 11 cubre además el universo unificado seleccionado, incluida OTRAS FUENTES cuando corresponda. Son controles distintos y complementarios.");
        w.cajaNota("El SHA-256 final del propio archivo PDF y el identificador de su exportación forense se calculan y registran después de cerrar el documento. No pueden auto-incluirse dentro del mismo PDF sin modificar el archivo cuyo hash se pretende fijar. En una emisión exitosa, BELDELOR conserva esos valores en la exportación forense y en la copia controlada incorporable al paquete de sesión.");
    }

    /**
     * Lists every record of the universe again in batches. It then requires that the walk
     * finished, that it matched the declared record count and that it matched the recorded dataset
     * hash, and throws otherwise.
     */
    private void seccionAnexoIntegralRegistros(
            GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
            ResultadoAnalisisUnificado resultado,
            RegistroReporteAnalitico registro) throws IOException {
        w.seccion("13. Anexo integral de registros asociados");
        long esperados = resultado.getResumen() == null ? 0L : resultado.getResumen().getRegistrosTotales();
        w.parrafo("Este anexo enumera todos los registros que integran el universo efectivo del ANÁLISIS. No se toma la JTable ni se utiliza Ord. como identidad. El recorrido vuelve a pasar por ServicioUniversoAnaliticoUnificado, aplicando los mismos repositorios, tipos de evento y período configurados.");
        w.campo("Registros esperados según el resultado analítico", String.valueOf(esperados));
        w.hashCompleto("SHA-256 lógico esperado del universo analítico", registro.getHashDataset());

        final List<List<String>> lote = new ArrayList<>(LOTE_ANEXO_REGISTROS);
        // Single-element arrays hold counters that the lambda below changes, because captured
        // locals must be effectively final.
        final long[] total = {0L};
        final int[] bloque = {0};
        final AcumuladorIntegridadAnaliticaUnificada acumulador =
                new AcumuladorIntegridadAnaliticaUnificada();
        final boolean completo;

        try {
            // Each record is fed to the integrity accumulator, counted and turned into a row. A
            // full batch of 80 is written and cleared, so the rows held in memory stay small.
            completo = servicioUniverso.recorrer(resultado.getConfiguracion(), r -> {
                acumulador.incorporar(r);
                total[0]++;
                lote.add(construirFilaRegistroAnexo(r));
                if (lote.size() >= LOTE_ANEXO_REGISTROS) {
                    try {
                        escribirLoteRegistros(w, lote, ++bloque[0]);
                    } catch (IOException io) {
                        // The IOException is wrapped in an unchecked exception to leave the
                        // callback, then unwrapped below so callers still receive an IOException.
                        throw new FalloEscrituraAnexo(io);
                    }
                    lote.clear();
                }
                // The callback's boolean follows the thread's interrupt flag.
                return !Thread.currentThread().isInterrupted();
            });
            // Writes the final partial batch: with 250 records, blocks 1 to 3 hold 80 rows each
            // and block 4 holds 10.
            if (!lote.isEmpty()) {
                escribirLoteRegistros(w, lote, ++bloque[0]);
                lote.clear();
            }
        } catch (FalloEscrituraAnexo fallo) {
            throw fallo.getIOException();
        }

        // The accumulator is finalized before the checks, because the hash comparison needs its
        // SHA-256.
        IntegridadUniversoAnalitico verificada = acumulador.construir(completo);
        if (!completo) {
            throw new IllegalStateException("La enumeración integral de registros fue interrumpida; el PDF no se emitirá como íntegro.");
        }
        // The count must match exactly: for example, 1,200 records traversed against 1,205
        // declared aborts the emission.
        if (total[0] != esperados) {
            throw new IllegalStateException("El anexo integral recorrió " + total[0]
                    + " registro(s), pero el análisis declara " + esperados
                    + ". El PDF no se emitirá como íntegro.");
        }
        // The hashes are compared after trimming and ignoring case. A null hash on either side
        // becomes an empty string.
        if (!seguro(registro.getHashDataset()).equalsIgnoreCase(seguro(verificada.getSha256()))) {
            throw new IllegalStateException("El SHA-256 del universo cambió entre el análisis y la generación del PDF. Debe recalcular el análisis antes de emitir documentación.");
        }
        w.cajaFuerte("ANEXO COMPLETO VERIFICADO: " + total[0]
                + " registro(s). El recuento y el SHA-256 lógico coinciden con el universo analizado.");
        w.hashCompleto("SHA-256 lógico verificado durante la emisión", verificada.getSha256());
    }

    /**
     * The subsection title gives the record range of the block. Block 3 with 80 rows reads 161 to
     * 240, and block 4 with 10 rows reads 241 to 250.
     */
    private void escribirLoteRegistros(
            GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
            List<List<String>> filas, int bloque) throws IOException {
        // The arithmetic uses long so that large block numbers cannot overflow the range labels.
        w.subseccion("13.A-" + bloque + " Registros "
                + ((bloque - 1L) * LOTE_ANEXO_REGISTROS + 1L)
                + " a "
                + ((bloque - 1L) * LOTE_ANEXO_REGISTROS + filas.size()));
        // The list is copied so that clearing the batch after the write cannot change the rows
        // already handed to the table.
        w.tabla(Arrays.asList("Referencia", "Fecha / hora", "Tipo",
                        "Comunicación / dato", "Celda / ubicación",
                        "Identidad técnica", "Fuente / procedencia"),
                new ArrayList<>(filas),
                new float[]{.11f, .13f, .08f, .18f, .18f, .16f, .16f}, 5.15f);
    }

    /**
     * Builds the seven annex cells in the order of the annex headers. A null record yields seven
     * empty strings so the table shape holds.
     */
    static List<String> construirFilaRegistroAnexo(RegistroAnaliticoUnificado r) {
        if (r == null) {
            return Arrays.asList("", "", "", "", "", "", "");
        }
        String referencia = referenciaVisible(r);
        // Start and end are joined with an arrow. If either is blank, only the other appears.
        String fecha = unirNoVacios(" → ", r.getFechaHora(), r.getFin());
        String tipo = r.getTipoAnalitico() == null ? "" : r.getTipoAnalitico().getTextoVisible();
        String comunicacion = unirNoVacios(" | ",
                flecha(r.getNumeroA(), r.getNumeroB()),
                r.getDireccionEvento(),
                r.getTipoTrafico(),
                r.getEstadoSms(),
                rotular("Dur./vol.", r.getDuracionVolumen()));
        String ubicacion = unirNoVacios(" | ",
                rotular("Celda", r.getCelda()),
                r.getDireccionCelda(),
                unirNoVacios(", ", r.getLocalidad(), r.getProvincia()),
                coordenadas(r.getLatitud(), r.getLongitud()),
                rotular("R", r.getRadioCobertura()),
                rotular("Az", r.getAzimut()),
                rotular("Ap", r.getAperturaHorizontal()));
        String tecnica = unirNoVacios(" | ",
                rotular("Nro.téc.", r.getNumeroIdentidadTecnica()),
                rotular("IMEI", r.getImei()),
                rotular("IMSI", r.getImsi()),
                rotular("IP", r.getIp()));
        String fuente;
        // OTRAS FUENTES rows show the source id, file, format, query criterion and import origin.
        // All other rows show GENERAL plus the import origin.
        if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            fuente = unirNoVacios(" | ",
                    "OTRAS F:" + valorId(r.getIdFuenteOtra()),
                    r.getNombreArchivoFuente(),
                    r.getFormatoOrigenFuente(),
                    criterio(r.getCriterioFuente(), r.getValorConsultadoFuente()),
                    r.getProcedenciaImportacion());
        } else {
            fuente = unirNoVacios(" | ", "GENERAL", r.getProcedenciaImportacion());
        }
        return Arrays.asList(referencia, fecha, tipo, comunicacion, ubicacion, tecnica, fuente);
    }

    /**
     * Builds the record identity: "O:12:345" for another source with source 12 and record 345, or
     * "G:77" for event 77. Row order is never used.
     */
    static String referenciaVisible(RegistroAnaliticoUnificado r) {
        if (r == null) {
            return "";
        }
        if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            return "O:" + valorId(r.getIdFuenteOtra()) + ":" + valorId(r.getIdRegistroOtraFuente());
        }
        return "G:" + valorId(r.getIdEvento());
    }

    /**
     * Returns "name=value", or whichever of the two is non-blank; both blank gives an empty
     * string.
     */
    private static String criterio(String nombre, String valor) {
        String n = seguro(nombre);
        String v = seguro(valor);
        if (n.isEmpty()) {
            return v;
        }
        if (v.isEmpty()) {
            return n;
        }
        return n + "=" + v;
    }

    /**
     * Returns an empty string only when both parts are blank. Otherwise it prints both parts
     * around a comma, even if one of them is empty.
     */
    private static String coordenadas(String latitud, String longitud) {
        String lat = seguro(latitud);
        String lon = seguro(longitud);
        if (lat.isEmpty() && lon.isEmpty()) {
            return "";
        }
        return "Coord. " + lat + "," + lon;
    }

    /**
     * Returns "a → b" when both numbers are present, otherwise the one that is present.
     */
    private static String flecha(String a, String b) {
        String aa = seguro(a);
        String bb = seguro(b);
        if (aa.isEmpty()) {
            return bb;
        }
        if (bb.isEmpty()) {
            return aa;
        }
        return aa + " → " + bb;
    }

    /**
     * Prefixes a label only when the trimmed value is non-blank, so "IMEI=" never appears on its
     * own.
     */
    private static String rotular(String nombre, String valor) {
        String v = seguro(valor);
        return v.isEmpty() ? "" : nombre + "=" + v;
    }

    /**
     * Trims each value and drops blanks before joining: "a", null, " ", "b" with " | " gives "a |
     * b".
     */
    private static String unirNoVacios(String separador, String... valores) {
        StringBuilder b = new StringBuilder();
        if (valores == null) {
            return "";
        }
        for (String valor : valores) {
            String v = seguro(valor);
            if (v.isEmpty()) {
                continue;
            }
            if (b.length() > 0) {
                b.append(separador);
            }
            b.append(v);
        }
        return b.toString();
    }

    /**
     * Null, zero and negative ids all print as "0".
     */
    private static String valorId(Long valor) {
        return valor == null || valor <= 0L ? "0" : String.valueOf(valor);
    }

    /**
     * Trims the value and substitutes the placeholder when it is null or blank.
     */
    private static String vacio(String valor, String reemplazo) {
        String v = seguro(valor);
        return v.isEmpty() ? reemplazo : v;
    }

    /**
     * Turns null into an empty string and trims everything else. Most text helpers here go through
     * it.
     */
    private static String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Unchecked carrier that lets the annex move an IOException out of the traversal callback.
     */
    private static final class FalloEscrituraAnexo extends RuntimeException {
        private final IOException ioException;

        FalloEscrituraAnexo(IOException ioException) {
            super(ioException);
            this.ioException = ioException;
        }

        IOException getIOException() {
            return ioException;
        }
    }

    /**
     * The closing section repeats headline totals, each counting as 0 when its part is missing,
     * and uses the total edge count of the network.
     */
    private void seccionSintesisFinal(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ResultadoAnalisisUnificado r, ContenidoReporteAnaliticoUnificado c) throws IOException {
        w.seccion("13. Síntesis de resultados analíticos");
        long relaciones = r.getRelacional() == null ? 0L : r.getRelacional().getTotalRelacionesDirectas();
        long hallazgos = r.getSintesis() == null ? 0L : r.getSintesis().getTotalHallazgos();
        long viajes = r.getEspacialMovilidad() == null ? 0L : r.getEspacialMovilidad().getViajes().size();
        long red = r.getRedMultirrelacional() == null ? 0L : r.getRedMultirrelacional().getAristasTotales();
        w.kpis("REGISTROS", String.valueOf(r.getResumen() == null ? 0L : r.getResumen().getRegistrosTotales()),
               "RELACIONES", String.valueOf(relaciones),
               "HALLAZGOS", String.valueOf(hallazgos),
               "VIAJES VISIBLES", String.valueOf(viajes));
        w.campo("Universo", c.universoVisible());
        w.campo("Aristas de red totales", String.valueOf(red));
        w.cajaFuerte("El reporte conserva la separación GENERAL / OTRAS FUENTES y documenta exclusivamente "
                + "resultados derivados del universo analizado con referencias trazables.");
    }

    /**
     * Section 11 prints identifiers and hashes. The session UUID and the case title appear only
     * when they are non-empty.
     */
    private void seccionTrazabilidad(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w, ContenidoReporteAnaliticoUnificado c, RegistroReporteAnalitico r) throws IOException {
        w.seccion("11. Trazabilidad e integridad documental");
        w.campo("ID de análisis", r.getIdAnalisis());
        w.campo("UUID del reporte", r.getUuidReporte());
        w.campo("Universo", c.universoVisible());
        w.campo("Versión BELDELOR", r.getVersionBeldelor());
        if (!r.getUuidSesionForense().isEmpty()) {
            w.campo("Sesión forense", r.getUuidSesionForense());
        }
        if (!r.getCaratulaForense().isEmpty()) {
            w.campo("Carátula", r.getCaratulaForense());
        }
        w.hashCompleto("SHA-256 del universo lógico", r.getHashDataset());
        w.hashCompleto("SHA-256 de configuración", r.getHashConfiguracion());
        w.cajaFuerte("GENERAL: G:id_evento · OTRAS FUENTES: O:id_fuente:id_registro. El reporte no utiliza Ord. como identidad ni JTable como staging.");
    }

    /**
     * Returns the capture bytes only when the file exists as a regular file and its recomputed
     * SHA-256 equals the declared one, after trimming and ignoring case. Any failure, including an
     * exception, returns an empty array, which the caller skips.
     */
    private byte[] leerCapturaVerificada(EvidenciaCartograficaAnalitica e) {
        try {
            if (e == null || e.getArchivo() == null || e.getArchivo().trim().isEmpty()) {
                return new byte[0];
            }
            Path p = Path.of(e.getArchivo()).toAbsolutePath().normalize();
            if (!Files.isRegularFile(p)) {
                return new byte[0];
            }
            String real = hash.calcularSha256Archivo(p.toFile());
            if (e.getSha256() == null || e.getSha256().trim().isEmpty() || !real.equalsIgnoreCase(e.getSha256().trim())) {
                return new byte[0];
            }
            return Files.readAllBytes(p);
        } catch (Exception ex) {
            return new byte[0];
        }
    }

    /**
     * Gives n columns equal width, at least one column. With n = 4 each gets 0.25, and with n = 0
     * a single column gets 1.0.
     */
    private float[] proporcionesIguales(int n) {
        int cols = Math.max(1, n);
        float[] p = new float[cols];
        float valor = 1f / cols;
        for (int i = 0; i < cols; i++) {
            p[i] = valor;
        }
        return p;
    }
}
