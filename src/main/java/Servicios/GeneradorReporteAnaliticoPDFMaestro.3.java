package Servicios;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.SnapshotGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.SnapshotViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoMovilidadAnalitica;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GeneradorReporteAnaliticoPDFMaestro {

    /**
     * Pairs the integrity status text shown in the report with the image bytes to embed.
     */
    private static final class IntegridadFigura {
        final String estado;
        final byte[] bytes;

        IntegridadFigura(String e, byte[] b) {
            estado = e;
            // Null bytes are stored as a zero-length array, so readers check only the length.
            bytes = b == null ? new byte[0] : b;
        }
    }

    /*
     * Sector: 18. Análisis celular y geográfico
     */
    private void seccion18Geografia(EscritorPDF w, ResultadoAnalisisBase r,
            List<EvidenciaCartograficaAnalitica> evidencias)
            throws IOException {
        w.seccion("18. Análisis celular y geográfico");
        if (r.getCeldas().isEmpty()) {
            w.cajaNota("No existen celdas identificadas en el universo analizado.");
            return;
        }
        // get(0) is reached only after the emptiness check above. The first element of the cell
        // list is reported as the principal cell.
        w.kpis("Celdas", String.valueOf(r.getResumen().getCeldas()), "Localidades",
                String.valueOf(r.getResumen().getLocalidades()), "Celda principal",
                r.getCeldas().get(0).getIdCelda(), "Eventos celda principal",
                String.valueOf(r.getCeldas().get(0).getEventos()));
        int figurasPredominantes = insertarEvidenciasContextuales(w, evidencias, "Celda predominante en mapa", 1,
                TipoEvidenciaCartograficaAnalitica.CELDA_PREDOMINANTE);
        // The hint appears only when no predominant-cell capture was selected. A selected capture
        // that failed to embed already shows its own warning.
        if (figurasPredominantes == 0)
            w.nota(
                    "No se incorporó una captura CART de la celda predominante. La tabla conserva el resultado cuantitativo; la captura puede prepararse desde Análisis > Celdas y geografía > Ver en mapa > Capturar y luego Incorporar captura al reporte.");
        w.subseccion("Celdas más utilizadas");
        // Each width array has one fraction per header and the fractions sum to 1.0. Keep both
        // rules when adding or removing a column.
        w.tabla(Arrays.asList("Celda", "Localidad", "Provincia", "Eventos", "%", "Primera", "Última"),
                filasCeldas(r.getCeldas(), 12), new float[] { .18f, .18f, .16f, .11f, .08f, .145f, .145f }, 6.5f);
        // Must stay equal to the row limit passed to filasCeldas above, or the note and the table
        // disagree.
        if (r.getCeldas().size() > 12)
            w.nota(
                    "El ranking completo de celdas se deriva a la sección de rankings para preservar una lectura ejecutiva.");
        w.subseccion("Localidades principales");
        w.tabla(Arrays.asList("Localidad", "Eventos"), limitar(rankingLocalidades(r), 10), new float[] { .72f, .28f },
                8);
        w.subseccion("Provincias");
        w.tabla(Arrays.asList("Provincia", "Eventos"), rankingProvincias(r), new float[] { .72f, .28f }, 8);
    }

    /*
     * Sector: 19. Zonas y movilidad
     */
    private void seccion19Movilidad(EscritorPDF w, ResultadoAnalisisBase r,
            List<EvidenciaCartograficaAnalitica> evidencias)
            throws IOException {
        w.seccion("19. Zonas y movilidad");
        if (r.getMovilidad().getTransiciones().isEmpty()) {
            w.cajaNota("No se observaron transiciones entre celdas suficientes para esta sección.");
            return;
        }
        int microcambios = 0;
        java.util.List<ResultadoTransicionMovilidadAnalitica> locales = new java.util.ArrayList<>();
        java.util.List<ResultadoTransicionMovilidadAnalitica> relevantes = new java.util.ArrayList<>();
        // Microcambios are only counted. Relevant displacements go to their own list. Every other
        // type, including a null type, goes to locales; filaMovilidad prints a null type as an
        // empty string.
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
        w.kpis("Viajes relevantes", String.valueOf(r.getMovilidad().getViajes().size()), "Cambios de celda",
                String.valueOf(r.getMovilidad().getTotalCambiosCelda()), "Transiciones relevantes",
                String.valueOf(relevantes.size()), "Microcambios", String.valueOf(microcambios));
        w.campo("Retornos observados", String.valueOf(r.getMovilidad().getTotalRetornos()));
        w.parrafo(
                "BELDELOR distingue entre viajes y transiciones. Un viaje agrupa como una única unidad analítica los cambios de celda que integran un mismo episodio territorial, incluidos tramos locales y microcambios intermedios. Las transiciones conservan el detalle técnico de cada tramo. La línea que pueda representarse entre antenas sólo expresa secuencia observada y no equivale a una trayectoria GPS exacta.");
        if (!r.getMovilidad().getViajes().isEmpty()) {
            w.subseccion("Viajes relevantes detectados");
            java.util.List<List<String>> viajes = new java.util.ArrayList<>();
            for (ResultadoViajeAnalitico v : limitar(r.getMovilidad().getViajes(), 8)) {
                viajes.add(Arrays.asList(v.getIdViaje(), v.getEntidad(), v.getOrigenVisible(), v.getDestinoVisible(),
                        fecha(v.getInicio()), fecha(v.getFin()), v.getDuracionVisible(),
                        v.getDistanciaDirectaVisible(), v.getDistanciaAcumuladaVisible(),
                        String.valueOf(v.getTramos())));
            }
            w.tabla(Arrays.asList("Viaje", "Entidad", "Origen", "Destino", "Inicio", "Fin", "Duración",
                    "Dist. directa", "Dist. acumulada", "Tramos"), viajes,
                    new float[] { .08f, .13f, .13f, .13f, .10f, .10f, .08f, .08f, .09f, .08f }, 5.9f);
            // The threshold must match the limit of 8 used when building the trip rows.
            if (r.getMovilidad().getViajes().size() > 8) {
                w.nota(
                        "Se muestran los 8 primeros viajes relevantes en orden temporal. El detalle completo permanece en el XLSX analítico.");
            }
            // Trip route captures are inserted only when at least one trip exists.
            insertarEvidenciasContextuales(w, evidencias, "Recorrido representado cartográficamente", 2,
                    TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE);
        }
        // Sorts by occurrences, highest first. List.sort is stable, so ties keep the order in
        // which transitions were received.
        Comparator<ResultadoTransicionMovilidadAnalitica> cmp = Comparator
                .comparingInt(ResultadoTransicionMovilidadAnalitica::getOcurrencias).reversed();
        relevantes.sort(cmp);
        locales.sort(cmp);
        // Relevant transitions come first, then local ones, up to 6 each, so at most 12 rows.
        List<List<String>> filas = new ArrayList<>();
        for (ResultadoTransicionMovilidadAnalitica t : limitar(relevantes, 6))
            filas.add(filaMovilidad(t));
        for (ResultadoTransicionMovilidadAnalitica t : limitar(locales, 6))
            filas.add(filaMovilidad(t));
        // Can be empty even though transitions exist, when every transition was a microcambio.
        if (!filas.isEmpty()) {
            w.subseccion("Transiciones destacadas del detalle técnico");
            w.tabla(Arrays.asList("Entidad", "Clasificación", "Desde", "Hacia", "Distancia", "Ocurrencias",
                    "Inicio observado", "Fin observado"), filas,
                    new float[] { .14f, .13f, .15f, .15f, .09f, .09f, .13f, .12f }, 6.35f);
        }
        w.cajaAdvertencia(
                "Las distancias se calculan entre coordenadas de celdas. La distancia acumulada suma tramos observados y la distancia directa une origen y destino; ninguna representa el camino físico exacto.");
    }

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
        // With no cached snapshot the whole section is left out, heading included. Other sections
        // print their heading and a note instead.
        SnapshotViajesCoincidentesAnalitico snapshot = CacheResultadosViajesCoincidentesAnalisis.obtener(r);
        if (snapshot == null)
            return;
        w.seccion("19 bis. Viajes coincidentes y patrones recurrentes");
        w.kpis("COINCIDENCIAS", String.valueOf(snapshot.getCoincidencias().size()), "PATRONES",
                String.valueOf(snapshot.getPatrones().size()), "PARES CANDIDATOS",
                String.valueOf(snapshot.getParesCandidatos()), "VENTANA",
                snapshot.getVentanaTemporalMinutos() + " min");
        w.campo("Nivel territorial máximo", snapshot.getNivelTerritorialVisible());
        // Locale.ROOT keeps the decimal point regardless of the system locale. For example, 2.5 is
        // written as "2.5 km", not "2,5 km".
        w.campo("Proximidad geográfica", String.format(Locale.ROOT, "%.1f km", snapshot.getProximidadKm()));
        w.campo("Alcance documentado", snapshot.getAlcanceVisible());
        w.campo("Repeticiones mínimas para patrones", String.valueOf(snapshot.getRepeticionesMinimas()));
        if (snapshot.isResultadosTruncados()) {
            w.cajaAdvertencia(
                    "La comparación de viajes quedó acotada por seguridad/rendimiento. Las coincidencias y patrones documentados pueden representar un subconjunto del universo candidato.");
        }
        if (snapshot.getCoincidencias().isEmpty()) {
            w.cajaNota("No se detectaron coincidencias de viajes bajo la configuración documental vigente.");
        } else {
            w.subseccion("Coincidencias de viajes detectadas");
            List<List<String>> filas = new ArrayList<>();
            for (ResultadoCoincidenciaViajeAnalitico c : limitar(snapshot.getCoincidencias(), 12)) {
                filas.add(Arrays.asList(c.getTipoVisible(),
                        c.getEntidadA() + " · " + c.getViajeA(), c.getEntidadB() + " · " + c.getViajeB(),
                        PresentacionViajesCoincidentesAnaliticos.descripcion(c),
                        PresentacionViajesCoincidentesAnaliticos.deltaRelevante(c),
                        PresentacionViajesCoincidentesAnaliticos.periodo(c)));
            }
            w.tabla(Arrays.asList("Tipo", "Entidad / viaje A", "Entidad / viaje B", "Coincidencia observada",
                    "Δ relevante", "Período"), filas, new float[] { .14f, .17f, .17f, .24f, .12f, .16f }, 6.1f);
            // Must match the limit of 12 used for the rows above.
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
            // Must match the limit of 10 used for the pattern rows.
            if (snapshot.getPatrones().size() > 10)
                w.nota(
                        "El XLSX conserva el listado completo de patrones recurrentes calculados para este alcance.");
        }
        // Groups are looked up separately and shown whenever cached, even when there are no
        // pairwise coincidences.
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
                    // Shows both ends joined by an arrow only when both are present. Origen "A",
                    // destino "" gives "A"; "" and "B" gives "B"; both empty gives "".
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
                // Must match the limit of 10 used for the group rows.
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
        w.seccion("20. Coincidencias espacio-temporales");
        List<ResultadoCoincidenciaAnalitica> lista = r.getActividadCruzada().getCoincidenciasEspacioTemporales();
        // The criteria and counts are printed before the emptiness check, so the configuration is
        // documented even with zero coincidences.
        w.kpis("Criterio espacial", r.getConfiguracion().getCriterioEspacial().getTextoVisible(), "Ventana temporal",
                r.getConfiguracion().getVentanaTemporalMinutos() + " min", "Coincidencias",
                String.valueOf(lista.size()), "Entidades", String.valueOf(r.getResumen().getEntidades()));
        if (lista.isEmpty()) {
            w.cajaNota("No se detectaron coincidencias espacio-temporales bajo el criterio seleccionado.");
            return;
        }
        // Coincidence captures are inserted only when at least one coincidence exists.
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
        // Must match the limit of 16 used when building the rows.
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
        w.seccion("21. Capturas cartográficas analíticas");
        // An empty selection produces only the note; no inventory table is drawn.
        if (evidencias.isEmpty()) {
            w.cajaNota(
                    "No se seleccionaron capturas cartográficas CART-xxxx para esta emisión. BELDELOR no genera imágenes cartográficas artificiales ni sustituye la selección visual realizada por el operador en el Mapa Analítico independiente.");
            return;
        }
        w.parrafo(
                "Las capturas CART incorporadas por el operador se insertan en las secciones temáticas que corresponden a su significado analítico. Esta sección funciona como inventario documental; el Anexo Cartográfico reproduce todas las imágenes incluidas junto con sus datos de trazabilidad e integridad.");
        List<List<String>> filas = new ArrayList<>();
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            // Integrity is computed again here rather than reused from the thematic sections. The
            // inventory therefore shows the status for every capture, including those a thematic
            // section did not select.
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
        // Returns 0 for a null or empty list and for no admitted types. Callers treat 0 as
        // "nothing inserted".
        if (evidencias == null || evidencias.isEmpty() || tipos == null || tipos.length == 0)
            return 0;
        java.util.List<TipoEvidenciaCartograficaAnalitica> admitidos = Arrays.asList(tipos);
        java.util.List<EvidenciaCartograficaAnalitica> seleccion = new java.util.ArrayList<>();
        // Walks the list from its end, so the last matching captures win. Math.max(1, limite)
        // means a limit of 0 or below still selects one capture. Null entries and other types are
        // skipped without using up the limit.
        for (int i = evidencias.size() - 1; i >= 0 && seleccion.size() < Math.max(1, limite); i--) {
            EvidenciaCartograficaAnalitica e = evidencias.get(i);
            if (e != null && admitidos.contains(e.getTipo()))
                seleccion.add(e);
        }
        // The backward scan collects newest first; reversing restores list order. Example: [A:X,
        // B:Y, C:X, D:X], limit 2, type X selects D, C and prints C then D.
        Collections.reverse(seleccion);
        for (EvidenciaCartograficaAnalitica e : seleccion) {
            w.subseccion(titulo + " · " + e.getCodigo());
            IntegridadFigura integridad = verificarFigura(e);
            // An empty byte array is the only signal that the image cannot be drawn.
            // IntegridadFigura turns null into an empty array, so this check needs no null test.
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
        // Counts selected captures, including those that fell back to the warning box because
        // their bytes were empty. A failed embed is therefore never reported as "no capture".
        return seleccion.size();
    }

}
