/*
 * Builds the directed analytic PDF from an exploration result, its synthesis and a report record,
 * and saves it to disk. The public `generar` checks its inputs and wraps the exploration and
 * synthesis in a `ContenidoReporteAnaliticoDirigido360`. It then opens a PDFBox document, writes
 * the metadata and drives a `GeneradorReporteAnaliticoPDFMaestro.EscritorPDF` through a cover, a
 * reserved index page and twelve numbered sections. After that it fills the index, stamps footers,
 * saves the file and returns the page count. The `maestroVisual` field is shared by every call on
 * the instance and supplies the cover logo and the final footers.
 */
package Servicios;

import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoSintesisDirigida360;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/**
 * Generador físico visual del REPORTE ANALÍTICO DIRIGIDO. Reutiliza el maestro
 * PDF y agrega resúmenes, tableros por entidad objetivo, red multisalto
 * con estilo araña, comparador X↔Y, geografía opcional, identidad técnica,
 * hallazgos y detalle tabular con referencias exactas.
 */
public final class GeneradorReporteAnaliticoDirigido360PDF {
    /**
     * Written into the PDF metadata under PLANTILLA_REPORTE by configurarMetadatos, so every newly
     * generated file reports this value as its template.
     */
    public static final String VERSION_PLANTILLA =
        "ANALITICO-DIRIGIDO-VISUAL-R3-HF40-6A-2026.09";

    /**
     * Caps how many rows each detail section with seven or fewer columns prints as a table in
     * seccionesDetalle; extra rows are only counted in a warning box that points to the XLSX.
     */
    private static final int MAX_FILAS_TABLA = 40;
    /**
     * Cap for wider detail sections. It is lower than MAX_FILAS_TABLA because each row there
     * becomes its own "Registro n" subsection with one field line per non-empty column.
     */
    private static final int MAX_FILAS_BLOQUE = 20;

    /**
     * One master instance per generator, reused across calls; only cargarLogo and
     * escribirPiesFinales are called on it, while each document gets its own EscritorPDF.
     */
    private final GeneradorReporteAnaliticoPDFMaestro maestroVisual =
        new GeneradorReporteAnaliticoPDFMaestro();

    /**
     * Convenience overload with no map capture; passing null makes section 5 print the "no map
     * loaded" note instead of figure 5.3.
     */
    public int generar(Path destino,
                       String idAnalisisDirigido,
                       ResultadoExploracionEntidad360 explorador,
                       ResultadoSintesisDirigida360 sintesis,
                       RegistroReporteAnalitico registro) {
        return generar(destino, idAnalisisDirigido, explorador, sintesis, registro, null);
    }

    /**
     * Returns the total page count of the saved PDF, cover and index included. destino, explorador
     * and registro must be non-null; this method does not check idAnalisisDirigido, sintesis or
     * capturaMapaActual.
     */
    public int generar(Path destino,
                       String idAnalisisDirigido,
                       ResultadoExploracionEntidad360 explorador,
                       ResultadoSintesisDirigida360 sintesis,
                       RegistroReporteAnalitico registro,
                       byte[] capturaMapaActual) {
        // The check runs before the try block, so this IllegalArgumentException reaches the caller
        // unwrapped, unlike IO failures.
        if (destino == null || explorador == null || registro == null) {
            throw new IllegalArgumentException("Los datos del reporte dirigido están incompletos.");
        }

        ContenidoReporteAnaliticoDirigido360 contenido =
            new ContenidoReporteAnaliticoDirigido360(idAnalisisDirigido, explorador, sintesis);
        try {
            // Normalizing the absolute form gives a bare file name such as "r.pdf" a parent, the
            // working directory. Only a root-level path has no parent, and then directory creation
            // is skipped.
            Path absoluto = destino.toAbsolutePath().normalize();
            if (absoluto.getParent() != null) {
                Files.createDirectories(absoluto.getParent());
            }

            // try-with-resources closes the document on success and on any exception; the page
            // count is read before the close.
            try (PDDocument doc = new PDDocument()) {
                configurarMetadatos(doc, contenido, registro);
                GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w =
                    new GeneradorReporteAnaliticoPDFMaestro.EscritorPDF(doc, registro.getUuidReporte());

                portada(w, contenido, registro);
                // The index page is reserved right after the cover so that it sits second. It can
                // only be filled in by w.completarIndice() below, once every section has been
                // written. The section titles carry hard-coded numbers 1 to 12, so the call order
                // below must match that numbering. Trazabilidad (11) runs before Síntesis final
                // (12), even though the methods are declared in the opposite order.
                w.reservarPaginaIndice();
                seccionObjeto(w, contenido, registro);
                seccionResumenVisual(w, contenido);
                seccionRelacionesRed(w, contenido);
                seccionComparador(w, contenido);
                seccionGeografiaMovilidad(w, contenido, capturaMapaActual);
                seccionIdentidadTecnica(w, contenido);
                seccionHallazgosCronologia(w, contenido);
                seccionesDetalle(w, contenido);
                seccionMetodologia(w);
                seccionLimitaciones(w, contenido);
                seccionTrazabilidad(w, contenido, registro);
                seccionSintesisFinal(w, contenido);
                // The order cerrar, completarIndice, escribirPiesFinales, save is required. The
                // footer pass receives the whole document, so it must run after every page, index
                // included, exists, or later pages would have no footer.
                w.cerrar();
                w.completarIndice();
                maestroVisual.escribirPiesFinales(doc, registro.getUuidReporte());
                doc.save(absoluto.toFile());
                // Counts every page in the document: cover, index and all section pages.
                return doc.getNumberOfPages();
            }
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo generar el Reporte Analítico Dirigido visual.", ex);
        }
    }

    /**
     * Builds a fresh PDDocumentInformation and replaces the document's one. The custom keys hold
     * the same report UUID, analysis ID and hashes that section 11 prints, so the file metadata
     * and the traceability page match.
     */
    private void configurarMetadatos(PDDocument doc,
                                     ContenidoReporteAnaliticoDirigido360 c,
                                     RegistroReporteAnalitico r) {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setTitle("BELDELOR - Reporte Analítico Dirigido");
        info.setSubject(c.alcanceVisible());
        info.setAuthor("BELDELOR");
        info.setCreator("BELDELOR " + r.getVersionBeldelor());
        info.setKeywords("BELDELOR, análisis dirigido, evidencia, comparador, relaciones, mapa");
        info.setCustomMetadataValue("UUID_REPORTE", r.getUuidReporte());
        info.setCustomMetadataValue("ID_ANALISIS_DIRIGIDO", c.getIdAnalisisDirigido());
        info.setCustomMetadataValue("HASH_DATASET", r.getHashDataset());
        info.setCustomMetadataValue("HASH_CONFIGURACION", r.getHashConfiguracion());
        info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
        doc.setDocumentInformation(info);
    }

    /**
     * Every argument after the logo is a String passed by position, so swapping two of them, for
     * example the date and the version, compiles without error. The objective count and the record
     * count are converted with String.valueOf.
     */
    private void portada(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                         ContenidoReporteAnaliticoDirigido360 c,
                         RegistroReporteAnalitico r) throws IOException {
        w.portadaModerna(maestroVisual.cargarLogo(), "REPORTE ANALÍTICO",
            "Exploración focalizada de identidades, relaciones, coincidencias, movilidad y referencias", "DIRIGIDO",
            c.periodoVisible(), String.valueOf(c.getExplorador().getEntidades().size()),
            String.valueOf(c.getExplorador().getRegistrosRecorridos()), c.getIdAnalisisDirigido(),
            r.getFechaHora(), r.getVersionBeldelor(), r.getUuidReporte());
    }

    /**
     * Section 1 echoes the query, mode, scope, sources, depth, time window and period taken from
     * the content object and the exploration result.
     */
    private void seccionObjeto(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                               ContenidoReporteAnaliticoDirigido360 c,
                               RegistroReporteAnalitico r) throws IOException {
        w.seccion("1. Objeto y alcance del ANÁLISIS DIRIGIDO");
        w.parrafo("El presente reporte documenta exclusivamente el resultado vigente del ANÁLISIS DIRIGIDO. La búsqueda parte de una o varias identidades conocidas y explora sus relaciones dentro de un alcance propio, sin modificar filtros, universo ni resultados del ANÁLISIS COMPLETO.");
        w.campo("Consulta(s)", c.consultasVisible());
        w.campo("Modo", c.modoVisible());
        w.campo("Alcance", c.alcanceVisible());
        w.campo("Fuentes OTRAS", c.fuentesVisible());
        w.campo("Profundidad de red", String.valueOf(c.getExplorador().getProfundidadRed()));
        w.campo("Ventana temporal", c.getExplorador().getVentanaTemporalMinutos() + " min");
        w.campo("Período observado", c.periodoVisible());
        // The truncation box appears only when advertenciasTruncado() differs from this exact
        // sentence; section 10 repeats the same comparison, so a change to that text in the
        // content class must be made in both places.
        if (!"Sin truncamientos informados.".equals(c.advertenciasTruncado())) {
            w.cajaAdvertencia(c.advertenciasTruncado());
        }
        w.cajaNota("Una FUENTE es un contenedor de registros, no una persona. ABONADO, ENTIDAD OBSERVADA y FUENTE se mantienen como conceptos separados.");
    }

    /**
     * Two KPI rows of four tiles each, then five whole-result figures. In these figures -1 is
     * passed as the entity index, while the per-entity profiles below pass 0 to 7.
     */
    private void seccionResumenVisual(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                      ContenidoReporteAnaliticoDirigido360 c) throws IOException {
        w.seccion("2. Resumen analítico ejecutivo");
        ResultadoExploracionEntidad360 e = c.getExplorador();
        w.kpis("OBJETIVOS", String.valueOf(e.getEntidades().size()),
               "REGISTROS RECORRIDOS", String.valueOf(e.getRegistrosRecorridos()),
               "REDES", String.valueOf(e.getRedes().size()),
               "COMPARACIONES X↔Y", String.valueOf(e.getComparaciones().size()));
        w.kpis("HALLAZGOS", String.valueOf(c.getSintesis().getHallazgosTotales()),
               "CRONOLOGÍA", String.valueOf(c.getSintesis().getCronologiaTotal()),
               "PROFUNDIDAD", String.valueOf(e.getProfundidadRed()),
               "VENTANA", e.getVentanaTemporalMinutos() + " min");

        w.imagen(GraficosReporteAnaliticoVisual.tableroDirigido(e, -1), 455.0f, 310.0f,
            "Figura 2.1 - Tablero integral del ANÁLISIS DIRIGIDO vigente.");
        w.imagen(GraficosReporteAnaliticoVisual.registrosPorEntidadDirigida(e), 455.0f, 220.0f,
            "Figura 2.2 - Registros asociados por entidad objetivo.");
        w.imagen(GraficosReporteAnaliticoVisual.actividadPorTipoDirigida(e), 455.0f, 205.0f,
            "Figura 2.3 - Distribución de actividad asociada a los objetivos.");
        w.imagen(GraficosReporteAnaliticoVisual.repositoriosDirigidos(e), 455.0f, 195.0f,
            "Figura 2.4 - Origen de los registros asociados: GENERAL y OTRAS FUENTES.");
        w.imagen(GraficosReporteAnaliticoVisual.temporalDirigido(e, -1), 455.0f, 255.0f,
            "Figura 2.5 - Distribución temporal y mapa de calor día/hora del resultado dirigido.");

        // Profiles are drawn only when there are two or more objectives, for at most eight of
        // them. For example, 11 entities give figures 2.6 to 2.13 and a warning that 8 profiles
        // were included; one entity gives no profile subsection.
        int perfilesGraficos = Math.min(8, e.getEntidades().size());
        if (perfilesGraficos > 1) {
            w.subseccion("Perfiles gráficos por entidad objetivo");
            for (int i = 0; i < perfilesGraficos; i++) {
                String nombre = e.getEntidades().get(i).getEntidadVisible();
                // A null or blank display name falls back to the original query text, so the
                // caption is never left empty.
                if (nombre == null || nombre.trim().isEmpty()) nombre = e.getEntidades().get(i).getConsultaOriginal();
                w.imagen(GraficosReporteAnaliticoVisual.tableroDirigido(e, i), 455.0f, 285.0f,
                    "Figura 2." + (6 + i) + " - Perfil gráfico dirigido: " + nombre + ".");
            }
            if (e.getEntidades().size() > perfilesGraficos) {
                w.cajaAdvertencia("Se incorporan " + perfilesGraficos + " perfiles gráficos individuales en el PDF. El XLSX conserva el detalle tabular disponible de todas las entidades objetivo.");
            }
        }
        w.cajaNota("En búsquedas con varias entidades, los totales por objetivo pueden compartir registros y referencias. Los gráficos describen el resultado dirigido y no deben sumarse como universo físico independiente sin revisar las referencias.");
    }

    private void seccionRelacionesRed(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                      ContenidoReporteAnaliticoDirigido360 c) throws IOException {
        w.seccion("3. Relaciones y red dirigida");
        ResultadoExploracionEntidad360 e = c.getExplorador();
        // With no networks the section ends here, skipping both aggregate figures and the closing
        // note.
        if (e.getRedes().isEmpty()) {
            w.parrafo("No se obtuvo una red multisalto representable para la consulta dirigida.");
            return;
        }
        w.imagen(GraficosReporteAnaliticoVisual.estructuraRedesDirigidas(e), 455.0f, 195.0f,
            "Figura 3.1 - Estructura agregada de las redes multisalto dirigidas.");
        w.imagen(GraficosReporteAnaliticoVisual.contactosDirigidos(e, -1), 455.0f, 235.0f,
            "Figura 3.2 - Principales contactos asociados a las entidades objetivo.");

        // figuras counts networks actually drawn, not list positions. Null or node-less networks
        // are skipped without using a slot, and the loop stops after four drawings. With networks
        // [A, empty, B], the titles read "Red multisalto 1" and "Red multisalto 3", but the
        // figures stay consecutive as 3.3 and 3.4.
        int figuras = 0;
        for (int i = 0; i < e.getRedes().size() && figuras < 4; i++) {
            ResultadoRedSocialMultisalto360 red = e.getRedes().get(i);
            if (red == null || red.getNodos().isEmpty()) continue;
            // A lone network gets an unnumbered title; otherwise the number is its list position
            // plus one.
            w.subseccion(e.getRedes().size() == 1 ? "Red multisalto" : "Red multisalto " + (i + 1));
            w.kpis("NODOS", String.valueOf(red.getNodos().size()),
                   "ARISTAS", String.valueOf(red.getAristas().size()),
                   "PROFUNDIDAD ALCANZADA", String.valueOf(red.getProfundidadAlcanzada()),
                   "CICLOS", String.valueOf(red.getCierresCiclo()));
            ResultadoRedMultirrelacionalUnificada visual = red.comoRedVisual();
            // The network chart is rendered at 1120 by 650 and then placed into a 455 by 330 area,
            // like the other figures, which all use width 455.
            w.imagen(GraficosReporteAnaliticoVisual.red(visual, 1120, 650), 455.0f, 330.0f,
                "Figura 3." + (3 + figuras) + " - Red tipo araña del ANÁLISIS DIRIGIDO.");
            // The warning covers truncation in either the source network or its visual conversion.
            if (red.isTruncada() || visual.isRedTruncada()) {
                w.cajaAdvertencia("La red visual está acotada por seguridad/rendimiento. Los totales y las referencias del resultado dirigido permanecen conservados.");
            }
            figuras++;
        }
        w.nota("La representación visual es selectiva y descriptiva. Las relaciones exactas, caminos y referencias se documentan en las tablas posteriores.");
    }

    private void seccionComparador(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                   ContenidoReporteAnaliticoDirigido360 c) throws IOException {
        w.seccion("4. Comparador X ↔ Y y coincidencias");
        // With no comparisons the section prints one sentence and returns, so figure 4.1 and the
        // explanatory notes are omitted.
        if (c.getExplorador().getComparaciones().isEmpty()) {
            w.parrafo("No existen comparaciones X ↔ Y en el resultado vigente.");
            return;
        }
        w.imagen(GraficosReporteAnaliticoVisual.comparacionesDirigidas(c.getExplorador()), 455.0f, 215.0f,
            "Figura 4.1 - Indicadores agregados de las comparaciones X ↔ Y.");
        w.parrafo("El comparador documenta por separado relación directa/indirecta, camino mínimo, coincidencias temporales, contexto espacial histórico, coincidencias espacio-temporales, identidad técnica compartida y movilidad correlacionada.");
        w.cajaNota("Cuando no existe geografía suficiente, el resultado espacial es No aplicable / sin información geográfica suficiente. BELDELOR no inventa posiciones.");
    }

    private void seccionGeografiaMovilidad(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                           ContenidoReporteAnaliticoDirigido360 c,
                                           byte[] capturaMapaActual) throws IOException {
        w.seccion("5. Zonas, movilidad y mapa dirigido");
        w.imagen(GraficosReporteAnaliticoVisual.coberturaDirigida(c.getExplorador()), 455.0f, 205.0f,
            "Figura 5.1 - Resumen de geografía y movilidad documentada por los objetivos.");
        w.imagen(GraficosReporteAnaliticoVisual.viajesPorEntidadDirigidos(c.getExplorador()), 455.0f, 205.0f,
            "Figura 5.2 - Viajes y desplazamientos relevantes por entidad objetivo.");
        // A null or zero-length capture means no map was loaded, and only the explanatory note is
        // written. Otherwise the raw bytes go straight to w.imagen as figure 5.3.
        if (capturaMapaActual != null && capturaMapaActual.length > 0) {
            w.imagen(capturaMapaActual, 455.0f, 460.0f,
                "Figura 5.3 - Vista cartográfica actual del ANÁLISIS DIRIGIDO al momento de generar el reporte.");
            w.cajaNota("La imagen corresponde al mapa independiente del ANÁLISIS DIRIGIDO. Los viajes representan secuencia observada; las líneas entre puntos no equivalen a una ruta GPS.");
        } else {
            w.cajaNota("No había una vista cartográfica dirigida cargada al generar esta emisión. El reporte conserva las referencias y resultados geográficos disponibles, pero no fabrica una captura de mapa.");
        }
    }

    private void seccionIdentidadTecnica(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                         ContenidoReporteAnaliticoDirigido360 c) throws IOException {
        w.seccion("6. Identidad técnica");
        w.imagen(GraficosReporteAnaliticoVisual.identidadTecnicaDirigida(c.getExplorador()), 455.0f, 205.0f,
            "Figura 6.1 - Cantidad de valores IMEI, IMSI e IP observados en los perfiles dirigidos.");
        w.cajaNota("IMEI, IMSI e IP no significan lo mismo. IP compartida se interpreta como indicio técnico más débil por IP dinámica y CGNAT.");
    }

    private void seccionHallazgosCronologia(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                            ContenidoReporteAnaliticoDirigido360 c) throws IOException {
        w.seccion("7. Hallazgos y cronología dirigida");
        // Visible counts are the sizes of the synthesis lists and totals come from the engine, so
        // they differ when either list was truncated, which also triggers the warning below.
        w.kpis("HALLAZGOS VISIBLES", String.valueOf(c.getSintesis().getHallazgos().size()),
               "HALLAZGOS TOTALES", String.valueOf(c.getSintesis().getHallazgosTotales()),
               "CRONOLOGÍA VISIBLE", String.valueOf(c.getSintesis().getCronologia().size()),
               "CRONOLOGÍA TOTAL", String.valueOf(c.getSintesis().getCronologiaTotal()));
        w.parrafo("Los hallazgos dirigidos describen presencia cruzada, relaciones, coincidencias, identidad técnica, movilidad, viajes, caminos multisalto y ciclos sin utilizar puntajes mágicos.");
        if (c.getSintesis().isHallazgosTruncados() || c.getSintesis().isCronologiaTruncada()) {
            w.cajaAdvertencia("La vista documental está limitada por seguridad/rendimiento. Los totales reales informados por el motor se conservan.");
        }
    }

    /**
     * Subsection numbers advance for every non-null section, empty ones included; null entries are
     * skipped without using a number. With sections [A, null, empty B, C], the titles become 8.1,
     * 8.2 and 8.3.
     */
    private void seccionesDetalle(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                  ContenidoReporteAnaliticoDirigido360 contenido)
        throws IOException {
        w.seccion("8. Detalle analítico y anexos dirigidos");
        w.parrafo("El cuerpo siguiente conserva el detalle de entidades, relaciones, caminos, comparaciones, movilidad, identidad técnica, hallazgos, cronología y referencias exactas del resultado dirigido vigente.");
        int sub = 1;
        for (ContenidoReporteAnaliticoDirigido360.Seccion s : contenido.getSecciones()) {
            if (s == null) continue;
            w.subseccion("8." + sub + " " + s.titulo);
            if (!s.nota.isEmpty()) w.nota(s.nota);
            if (s.filas.isEmpty()) {
                w.parrafo("Sin filas para esta sección.");
                sub++;
                continue;
            }
            // Secciones angostas como tabla; las anchas como bloques campo/valor por registro.
            if (s.columnas.size() <= 7) {
                // The subList view is copied into a new list before it is handed to the table
                // writer. For example, 55 rows print 40, followed by the warning "40 de 55".
                int limite = Math.min(MAX_FILAS_TABLA, s.filas.size());
                List<List<String>> filas =
                    new ArrayList<List<String>>(s.filas.subList(0, limite));
                w.tabla(s.columnas, filas, proporcionesIguales(s.columnas.size()),
                    s.columnas.size() <= 4 ? 7.2f : 6.2f);
                if (s.filas.size() > limite) {
                    w.cajaAdvertencia("El PDF muestra " + limite + " de " + s.filas.size()
                        + " fila(s). El XLSX del paquete dirigido conserva el detalle disponible completo.");
                }
            } else {
                int limite = Math.min(MAX_FILAS_BLOQUE, s.filas.size());
                for (int i = 0; i < limite; i++) {
                    w.subseccion("Registro " + (i + 1));
                    List<String> fila = s.filas.get(i);
                    // Limiting j to both the column count and the row length keeps short rows from
                    // throwing. A null row still gets its "Registro n" heading but no fields.
                    int c = Math.min(s.columnas.size(), fila == null ? 0 : fila.size());
                    for (int j = 0; j < c; j++) {
                        // Values are trimmed and blank ones are left out, so a record shows only
                        // the columns that carry data.
                        String valor = fila.get(j) == null ? "" : fila.get(j).trim();
                        if (!valor.isEmpty()) w.campo(s.columnas.get(j), valor);
                    }
                }
                if (s.filas.size() > limite) {
                    w.cajaAdvertencia("Se muestran " + limite + " de " + s.filas.size()
                        + " registro(s). El XLSX conserva el detalle completo disponible.");
                }
            }
            sub++;
        }
    }

    /**
     * Fixed methodology text; it reads nothing from the result, so it is the same on every report.
     */
    private void seccionMetodologia(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w) throws IOException {
        w.seccion("9. Metodología del ANÁLISIS DIRIGIDO");
        w.parrafo("El ANÁLISIS DIRIGIDO parte de una o varias identidades conocidas y explora sus relaciones dentro de un alcance propio. El reporte documenta el resultado ya calculado y no vuelve a ejecutar la búsqueda ni hereda filtros del ANÁLISIS COMPLETO.");
        w.vineta("La profundidad 1-5 controla el alcance multisalto de la red y no constituye una medida de relevancia por sí sola.");
        w.vineta("El comparador X <-> Y informa por separado relación directa, camino indirecto, tiempo, espacio, identidad técnica y movilidad.");
        w.vineta("La geografía se considera opcional: su ausencia no elimina el análisis general y sólo vuelve no aplicables los resultados espaciales correspondientes.");
        w.vineta("Los viajes representan secuencia observada y no una ruta GPS inferida entre puntos.");
        w.vineta("La referencia exacta conserva G:id_evento u O:id_fuente:id_registro según el repositorio de origen.");
    }

    /**
     * Section 10 adds the same truncation box as section 1, under the same sentinel comparison.
     */
    private void seccionLimitaciones(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                     ContenidoReporteAnaliticoDirigido360 c) throws IOException {
        w.seccion("10. Limitaciones interpretativas");
        w.parrafo("El resultado dirigido describe conexiones y patrones observados alrededor de las identidades buscadas. No acredita por sí mismo identidad personal, presencia física conjunta, causalidad o intencionalidad.");
        w.vineta("Una FUENTE es un contenedor de registros y no debe interpretarse como persona o abonado.");
        w.vineta("Número observado, MSISDN, IMEI, IMSI e IP son clases de identidad distintas; no se fusionan automáticamente.");
        w.vineta("Una IP compartida posee menor fuerza indicativa por IP dinámica, NAT o CGNAT.");
        w.vineta("Las redes y tablas pueden limitar su representación visual para proteger memoria y legibilidad; todo truncamiento debe quedar informado.");
        w.vineta("El mapa sólo se incorpora cuando existe una vista dirigida real cargada; nunca se fabrica una ubicación sin información geográfica suficiente.");
        if (!"Sin truncamientos informados.".equals(c.advertenciasTruncado())) {
            w.cajaAdvertencia(c.advertenciasTruncado());
        }
    }

    /**
     * Repeats four headline totals and the query, scope and mode, then closes with a strong box.
     * It is called last even though it is declared before seccionTrazabilidad.
     */
    private void seccionSintesisFinal(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                      ContenidoReporteAnaliticoDirigido360 c) throws IOException {
        ResultadoExploracionEntidad360 e = c.getExplorador();
        w.seccion("12. Síntesis de resultados del ANÁLISIS DIRIGIDO");
        w.kpis("OBJETIVOS", String.valueOf(e.getEntidades().size()),
               "REGISTROS", String.valueOf(e.getRegistrosRecorridos()),
               "HALLAZGOS", String.valueOf(c.getSintesis().getHallazgosTotales()),
               "COMPARACIONES", String.valueOf(e.getComparaciones().size()));
        w.campo("Consulta(s)", c.consultasVisible());
        w.campo("Alcance", c.alcanceVisible());
        w.campo("Modo", c.modoVisible());
        w.cajaFuerte("Esta síntesis pertenece exclusivamente al ANÁLISIS DIRIGIDO vigente y no altera ni sustituye los resultados del ANÁLISIS COMPLETO.");
    }

    /**
     * The forensic session and cover-sheet fields print only when non-empty. isEmpty is called
     * directly on both values, so the record must return non-null strings for them. Both hashes go
     * through hashCompleto rather than campo.
     */
    private void seccionTrazabilidad(GeneradorReporteAnaliticoPDFMaestro.EscritorPDF w,
                                     ContenidoReporteAnaliticoDirigido360 c,
                                     RegistroReporteAnalitico r) throws IOException {
        w.seccion("11. Trazabilidad e integridad del ANÁLISIS DIRIGIDO");
        w.campo("ID de análisis dirigido", c.getIdAnalisisDirigido());
        w.campo("UUID del reporte", r.getUuidReporte());
        w.campo("Consulta(s)", c.consultasVisible());
        w.campo("Alcance", c.alcanceVisible());
        w.campo("Fuentes OTRAS", c.fuentesVisible());
        w.campo("Versión BELDELOR", r.getVersionBeldelor());
        if (!r.getUuidSesionForense().isEmpty()) w.campo("Sesión forense", r.getUuidSesionForense());
        if (!r.getCaratulaForense().isEmpty()) w.campo("Carátula", r.getCaratulaForense());
        w.hashCompleto("SHA-256 del universo dirigido", r.getHashDataset());
        w.hashCompleto("SHA-256 de configuración dirigida", r.getHashConfiguracion());
        w.cajaFuerte("GENERAL: G:id_evento · OTRAS FUENTES: O:id_fuente:id_registro. Ord. no se utiliza como identidad y JTable no se utiliza como staging.");
    }

    /**
     * Returns n equal column shares that sum to 1. For n = 4, each share is 0.25; zero or a
     * negative n yields a single share of 1.0.
     */
    private float[] proporcionesIguales(int n) {
        int cols = Math.max(1, n);
        float[] p = new float[cols];
        float valor = 1.0f / cols;
        for (int i = 0; i < cols; i++) p[i] = valor;
        return p;
    }
}
