/*
 * Builds the ordered list of table sections for the unified analytic report from an already
 * computed ResultadoAnalisisUnificado, an optional directed-exploration result and a list of
 * cartographic evidences. The constructor validates the result, copies the evidence list and calls
 * construir. construir runs one builder per analysis area in a fixed order, and each builder
 * appends Seccion objects (title, headers, string rows, footnote) to the shared secciones list.
 * Families disabled in the configuration become a single placeholder section, and coincident-trip
 * sections depend on snapshots fetched from caches keyed by the result. Static helpers such as
 * fila, refs, fecha, duracion and notaTruncado turn every value into a trimmed, non-null display
 * string.
 */
package Servicios;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCronologiaUnificada;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAgrupamientoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoAlternanciaTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoCaminoRedSocial360;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoCoincidenciaTemporalUnificada;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoContactoEntidad360;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoHallazgoUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoNexoUnificado;
import Modelo.Analisis.ResultadoPatronCompuestoUnificado;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronesCompuestosUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.ResultadoSucesionTemporalUnificada;
import Modelo.Analisis.ResultadoTemporalAnalitico;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.SnapshotGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.SnapshotViajesCoincidentesAnalitico;
import Modelo.Analisis.UniversoDatosAnalisis;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Modelo común de presentación para el reporte analítico unificado. Reúne los
 * agregados ya producidos por el motor (y por el análisis dirigido opcional), sin
 * volver a recorrer los repositorios para recalcularlos.
 */
final class ContenidoReporteAnaliticoUnificado {

    /**
     * Shared day/month/year, 24-hour-with-seconds pattern used by fecha; it is package-visible, so
     * other report code can format timestamps identically, e.g. a time of 9:05:03 prints as
     * 09:05:03.
     */
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Checked in the constructor together with its configuration and summary, so the builders
     * dereference those two without further null checks.
     */
    private final ResultadoAnalisisUnificado resultado;
    /**
     * Optional directed-analysis result; when null, construir skips the directed block and
     * advertenciasTruncado adds no directed warnings.
     */
    private final ResultadoExploracionEntidad360 explorador;
    /**
     * Never null: an unmodifiable copy or an empty list. An empty list still produces the
     * cartographic section, just without rows.
     */
    private final List<EvidenciaCartograficaAnalitica> evidencias;

    /**
     * Immutable table description handed to renderers: header list, rows of cell strings and a
     * footnote. Row width is not checked against the headers, so each builder must keep its cells
     * aligned with its own header list.
     */
    static final class Seccion {
        final String titulo;
        final List<String> columnas;
        final List<List<String>> filas;
        final String nota;

        /**
         * A null title or note becomes an empty trimmed string through safe, and null lists become
         * empty lists. The outer lists are copied shallowly into unmodifiable lists, so later
         * appends to the caller's list do not alter the section.
         */
        Seccion(String titulo, List<String> columnas, List<List<String>> filas, String nota) {
            this.titulo = safe(titulo);
            this.columnas = columnas == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(columnas));
            this.filas = filas == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(filas));
            this.nota = safe(nota);
        }
    }

    /**
     * Filled only while construir runs inside the constructor; append order is the order in which
     * sections are later exposed.
     */
    private final List<Seccion> secciones = new ArrayList<>();

    /**
     * Throws IllegalArgumentException when the result, its configuration or its summary is null.
     * construir is called last because every builder reads the fields assigned before it.
     */
    ContenidoReporteAnaliticoUnificado(
            ResultadoAnalisisUnificado resultado,
            ResultadoExploracionEntidad360 explorador,
            List<EvidenciaCartograficaAnalitica> evidencias) {
        if (resultado == null || resultado.getConfiguracion() == null || resultado.getResumen() == null) {
            throw new IllegalArgumentException("El resultado analítico unificado está incompleto.");
        }
        this.resultado = resultado;
        this.explorador = explorador;
        // The evidence list is copied once here; the same unmodifiable list backs getEvidencias
        // and the cartographic section.
        this.evidencias = evidencias == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(evidencias));
        construir();
    }

    ResultadoAnalisisUnificado getResultado() { return resultado; }

    ResultadoExploracionEntidad360 getExplorador() { return explorador; }

    List<EvidenciaCartograficaAnalitica> getEvidencias() { return evidencias; }

    /**
     * Read-only view over the live list rather than a copy; because sections are only added during
     * construction, the view is stable afterwards.
     */
    List<Seccion> getSecciones() { return Collections.unmodifiableList(secciones); }

    /**
     * Returns an em dash when the configuration carries no data universe.
     */
    String universoVisible() {
        UniversoDatosAnalisis universo = resultado.getConfiguracion().getUniversoDatos();
        return universo == null ? "—" : universo.getTextoVisible();
    }

    /**
     * Both ends of the summary's activity range are required; if either is missing, the period is
     * reported as insufficient instead of half-open.
     */
    String periodoVisible() {
        ResumenUniversoAnaliticoUnificado r = resultado.getResumen();
        if (r.getPrimeraActividad() == null || r.getUltimaActividad() == null) {
            return "Sin fecha/hora suficiente";
        }
        return fecha(r.getPrimeraActividad()) + " — " + fecha(r.getUltimaActividad());
    }

    /**
     * Joins the visible text of each selected family with ' | ' in the set's iteration order; a
     * null or empty set gives a fixed 'no optional family' label.
     */
    String familiasVisible() {
        Set<FamiliaAnalisisSeleccionable> familias = resultado.getConfiguracion().getFamiliasAnalisis();
        if (familias == null || familias.isEmpty()) return "Ninguna familia opcional";
        return familias.stream()
                .map(FamiliaAnalisisSeleccionable::getTextoVisible)
                .collect(Collectors.joining(" | "));
    }

    /**
     * Three outcomes: 'No aplica' when the universe excludes the other-sources repository; 'all
     * sources' with the count of source ids the summary found in the filtered universe; or the
     * configured ids joined by commas, e.g. ids 3 and 7 print as '3, 7'. With no ids selected, a
     * 'none selected' label is shown instead.
     */
    String alcanceFuentesVisible() {
        ConfiguracionUniversoAnalitico c = resultado.getConfiguracion();
        if (!c.getUniversoDatos().incluyeOtrasFuentes()) return "No aplica";
        if (c.isIncluirTodasFuentesOtras()) {
            return "Todas las fuentes disponibles ("
                    + resultado.getResumen().getIdsFuentesOtras().size()
                    + " detectada(s) en el universo filtrado)";
        }
        return c.getIdsFuentesOtras().isEmpty()
                ? "Sin fuentes seleccionadas"
                : c.getIdsFuentesOtras().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
    }


    /**
     * Combines the configured subscriber ids with the unassigned flag decided by
     * ContextoSinAsignarAnalitico. Ids 12 and 40 plus the flag give '12, 40 + SIN ASIGNAR'; the
     * flag alone gives 'SIN ASIGNAR'; no ids and no flag give 'No aplica'.
     */
    String abonadosSeleccionadosVisible() {
        ConfiguracionUniversoAnalitico cfg = resultado.getConfiguracion();
        List<Long> ids = cfg.getIdsAbonados();

        boolean sinAsignar = ContextoSinAsignarAnalitico.incluirSinAsignar(cfg);
        String abonados = ids.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));

        if (sinAsignar) {
            return abonados.isEmpty()
                    ? "SIN ASIGNAR"
                    : abonados + " + SIN ASIGNAR";
        }

        return abonados.isEmpty() ? "No aplica" : abonados;
    }

    /**
     * Collects one sentence per truncation or memory-bound flag exposed by the result, the cached
     * trip snapshots and the directed analysis. The sentences are joined with single spaces into
     * the one cell shown in the summary section; with no flag set, a fixed 'no truncations'
     * sentence is returned.
     */
    String advertenciasTruncado() {
        List<String> avisos = new ArrayList<>();
        // An incomplete traversal reported by either the result or its summary is enough to add
        // this warning.
        if (!resultado.isRecorridoCompleto() || !resultado.getResumen().isRecorridoCompleto()) {
            avisos.add("El recorrido del universo no terminó completamente.");
        }
        if (resultado.getRelacional() != null && resultado.getRelacional().isResultadosVisualesTruncados()) {
            avisos.add("Relaciones/contactos: detalle priorizado; se conservan los totales agregados de entidades/relaciones, mientras contactos y nexos visibles pueden estar acotados.");
        }
        if (resultado.getActividadTemporalCruzada() != null
                && resultado.getActividadTemporalCruzada().isResultadosVisualesTruncados()) {
            avisos.add("Coincidencias temporales: detalle visual truncado; los totales se conservan.");
        }
        // The memory-bound message already covers reduced detail, so the plain visual-truncation
        // message is added only when the memory bound is not set.
        if (resultado.getEspacialMovilidad() != null) {
            if (resultado.getEspacialMovilidad().isProcesamientoAcotadoPorMemoria()) {
                avisos.add("Espacio/movilidad: seguridad de memoria activada; se conservaron observaciones y conteos históricos por contexto, pero algunos pares, transiciones o viajes de detalle pueden estar acotados.");
            } else if (resultado.getEspacialMovilidad().isResultadosVisualesTruncados()) {
                avisos.add("Espacio/movilidad: detalle visual truncado; los totales se conservan.");
            }
        }
        // The snapshot is looked up in a cache keyed by this result; null means no coincident-trip
        // comparison is stored, so no warning is added.
        SnapshotViajesCoincidentesAnalitico viajesCoincidentes =
                CacheResultadosViajesCoincidentesAnalisis.obtener(resultado);
        if (viajesCoincidentes != null && viajesCoincidentes.isResultadosTruncados()) {
            avisos.add("Viajes coincidentes: comparación acotada por seguridad/rendimiento; coincidencias y patrones pueden ser parciales.");
        }
        SnapshotGruposViajesCoincidentesAnalitico gruposCoincidentes =
                CacheGruposViajesCoincidentesAnalisis.obtener(resultado);
        if (gruposCoincidentes != null && gruposCoincidentes.isResultadosAcotados()) {
            avisos.add("Grupos coincidentes: detección colectiva acotada; los grupos documentados pueden ser parciales.");
        }
        if (resultado.getPatronesCompuestos() != null
                && resultado.getPatronesCompuestos().isResultadosVisualesTruncados()) {
            avisos.add("Patrones compuestos: detalle visual truncado.");
        }
        // The three technical-identity flags are checked independently, so up to three separate
        // messages can be added here.
        if (resultado.getIdentidadTecnica() != null) {
            if (resultado.getIdentidadTecnica().isAnalisisTecnicoAcotadoPorMemoria()) {
                avisos.add("Identidad técnica: cardinalidad acotada por seguridad de memoria; los valores/vínculos fuera del límite no se infieren ni se sustituyen silenciosamente.");
            }
            if (resultado.getIdentidadTecnica().isVinculosVisualesTruncados()) {
                avisos.add("Identidad técnica: vínculos visibles truncados.");
            }
            if (resultado.getIdentidadTecnica().isAnalisisIpTruncado()) {
                avisos.add("IP: análisis acotado por seguridad/rendimiento; debe interpretarse como indicio técnico débil.");
            }
        }
        if (resultado.getSintesis() != null) {
            if (resultado.getSintesis().isPerfilesTruncados()) avisos.add("Perfiles: detalle truncado.");
            if (resultado.getSintesis().isHallazgosTruncados()) avisos.add("Hallazgos: detalle truncado.");
            if (resultado.getSintesis().isCronologiaTruncada()) avisos.add("Cronología: detalle truncado.");
        }
        if (resultado.getRedMultirrelacional() != null && resultado.getRedMultirrelacional().isRedTruncada()) {
            avisos.add("Red multirrelacional: representación visual truncada; nodos/aristas totales se conservan.");
        }
        // Each loop stops at the first flagged item, so the directed analysis adds at most one
        // message per category however many entities, networks or comparisons are truncated.
        if (explorador != null) {
            for (ResultadoEntidad360 entidad : explorador.getEntidades()) {
                if (entidad != null && entidad.isViajesTruncados()) {
                    avisos.add("ANÁLISIS DIRIGIDO: al menos una entidad tiene viajes truncados.");
                    break;
                }
            }
            for (ResultadoRedSocialMultisalto360 red : explorador.getRedes()) {
                if (red != null && red.isTruncada()) {
                    avisos.add("ANÁLISIS DIRIGIDO: al menos una red multisalto fue truncada.");
                    break;
                }
            }
            for (ResultadoComparacionEntidades360 comparacion : explorador.getComparaciones()) {
                if (comparacion != null && comparacion.isEspaciosTruncados()) {
                    avisos.add("Comparador X↔Y: los contextos espaciales visibles fueron truncados.");
                    break;
                }
            }
        }
        // Example: if only the relational flag is set, the result is that single sentence; if a
        // synthesis profile flag is also set, both sentences appear separated by one space.
        return avisos.isEmpty() ? "Sin truncamientos informados." : String.join(" ", avisos);
    }

    /**
     * Output order follows this call order. The two coincident-trip builders append nothing when
     * their cached snapshot is missing, and the directed block is skipped without an exploration
     * result, so the number of sections varies between runs.
     */
    private void construir() {
        agregarResumenUniverso();
        agregarPatronesHorarios();
        agregarEvolucionTemporal();
        agregarComunicacionesTecnica();
        agregarRelaciones();
        agregarCoincidenciasTemporales();
        agregarEspacioMovilidad();
        agregarViajesCoincidentes();
        agregarGruposViajesCoincidentes();
        agregarPatronesCompuestos();
        agregarIdentidadTecnica();
        agregarSintesis();
        agregarRedMultirrelacional();
        if (explorador != null) agregarExplorador360();
        agregarEvidenciasCartograficas();
    }

    /**
     * Two-column key/value section that mixes configuration text from the helper methods with the
     * summary counters; all truncation warnings end up as one long value in the last row.
     */
    private void agregarResumenUniverso() {
        ResumenUniversoAnaliticoUnificado r = resultado.getResumen();
        secciones.add(new Seccion("Universo y configuración", Arrays.asList("Campo", "Valor"), filas(
                fila("ID de análisis", resultado.getIdAnalisis()),
                fila("Universo", universoVisible()),
                fila("Abonados seleccionados", abonadosSeleccionadosVisible()),
                fila("Fuentes OTRAS", alcanceFuentesVisible()),
                fila("Período efectivo", periodoVisible()),
                fila("Ventana temporal", resultado.getConfiguracion().getVentanaTemporalMinutos() + " min"),
                fila("Recurrencia mínima", resultado.getConfiguracion().getRecurrenciaMinima()),
                fila("Familias calculadas", familiasVisible()),
                fila("Registros totales", r.getRegistrosTotales()),
                fila("GENERAL", r.getRegistrosLlamadasSmsGprs()),
                fila("OTRAS FUENTES", r.getRegistrosOtrasFuentes()),
                fila("Con fecha", r.getConFecha()),
                fila("Sin fecha", r.getSinFecha()),
                fila("Aptos para análisis espacial", r.getAptosAnalisisEspacial()),
                fila("Sin información espacial", r.getSinInformacionEspacial()),
                fila("Llamadas", r.getLlamadas()),
                fila("SMS", r.getSms()),
                fila("GPRS", r.getGprs()),
                fila("Otros", r.getOtros()),
                fila("Advertencias/truncamientos", advertenciasTruncado())
        ), "OTRAS FUENTES permanece físicamente separada de GENERAL. La ausencia de geografía no excluye registros de los análisis no espaciales."));
    }

    /**
     * Requires the hourly-patterns family; otherwise a placeholder replaces the section and
     * getTemporal is never read. Rows are the headline metrics, then one row per hour and one per
     * weekday, in the iteration order of the maps returned by the temporal result.
     */
    private void agregarPatronesHorarios() {
        FamiliaAnalisisSeleccionable familia = FamiliaAnalisisSeleccionable.PATRONES_HORARIOS;
        if (!incluye(familia)) {
            agregarNoCalculada("Patrones horarios", familia);
            return;
        }

        ResultadoTemporalAnalitico t = resultado.getTemporal();
        List<List<String>> filas = new ArrayList<>();
        filas.add(fila("Días activos", t.getDiasActivos()));
        filas.add(fila("Promedio diario activo", decimal(t.getPromedioDiarioActivo())));
        filas.add(fila("Eventos nocturnos", t.getEventosNocturnos()));
        filas.add(fila("Porcentaje nocturno", porcentaje(t.getPorcentajeNocturno())));
        // The peak hour is an Integer printed zero-padded with ':00', so 7 prints as '07:00'; a
        // null peak prints the em dash.
        filas.add(fila("Hora pico", t.getHoraPico() == null ? "—" : String.format(Locale.ROOT, "%02d:00", t.getHoraPico())));
        filas.add(fila("Día pico", t.getDiaPico() == null ? "—" : t.getDiaPico().toString()));
        filas.add(fila("Franja predominante", t.getFranjaPredominanteVisible()));
        for (Map.Entry<Integer, Integer> e : t.getEventosPorHora().entrySet()) {
            filas.add(fila(String.format(Locale.ROOT, "Hora %02d", e.getKey()), e.getValue()));
        }
        for (Map.Entry<DayOfWeek, Integer> e : t.getEventosPorDiaSemana().entrySet()) {
            // Weekday labels use the DayOfWeek constant name, e.g. 'Día semana MONDAY', not a
            // localized name.
            filas.add(fila("Día semana " + e.getKey().name(), e.getValue()));
        }
        secciones.add(new Seccion("Patrones horarios", Arrays.asList("Métrica", "Valor"), filas,
                "Distribuciones calculadas en el motor principal; el reporte no vuelve a recorrer el dataset para reconstruirlas."));
    }

    /**
     * Gated by the same hourly-patterns family as agregarPatronesHorarios, so both sections appear
     * with data or both become placeholders. It makes two passes over the daily counts: the first
     * sums the total, and the second emits a running total and its share of that total for each
     * day.
     */
    private void agregarEvolucionTemporal() {
        FamiliaAnalisisSeleccionable familia = FamiliaAnalisisSeleccionable.PATRONES_HORARIOS;
        if (!incluye(familia)) {
            agregarNoCalculada("Evolución temporal", familia);
            return;
        }

        ResultadoTemporalAnalitico t = resultado.getTemporal();
        List<List<String>> filas = new ArrayList<>();

        long total = 0L;
        // Null and negative daily counts are treated as zero here, exactly as in the per-day pass
        // below. This keeps the last cumulative row at 100 percent whenever the total is positive.
        if (t != null) {
            for (Integer v : t.getEventosPorDia().values()) {
                total += Math.max(0, v == null ? 0 : v);
            }
        }

        long acumulado = 0L;
        if (t != null) {
            // Rows follow the iteration order of the daily map, so the running total is
            // chronological only when that map is ordered by date.
            for (Map.Entry<LocalDate, Integer> e : t.getEventosPorDia().entrySet()) {
                long diarios = Math.max(0, e.getValue() == null ? 0 : e.getValue());
                acumulado += diarios;
                // Worked example: daily counts 2, 3 and 5 give a total of 10, running totals 2, 5
                // and 10, and percentages 20.00%, 50.00% and 100.00%. A zero total yields 0.00% on
                // every row instead of dividing by zero.
                double porcentaje = total <= 0L ? 0.0D : (acumulado * 100.0D / total);
                // Dates use a day/month/year pattern without time; a null date leaves the cell
                // empty rather than showing the em dash.
                filas.add(fila(
                        e.getKey() == null ? "" : e.getKey().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                        diarios,
                        acumulado,
                        String.format(Locale.ROOT, "%.2f%%", porcentaje)
                ));
            }
        }

        secciones.add(new Seccion(
                "Evolución temporal",
                Arrays.asList("Fecha", "Registros del día", "Acumulado", "% acumulado"),
                filas,
                "La evolución acumulada se deriva de los conteos diarios ya calculados; no vuelve a recorrer GENERAL ni OTRAS FUENTES."
        ));
    }

    /**
     * Not gated by any family: it reads technical communication metrics from a cache keyed by the
     * result. When none are stored, it still appends the section, with no rows and an explanatory
     * note.
     */
    private void agregarComunicacionesTecnica() {
        MetricasComunicacionTecnicaVisual m = CacheMetricasComunicacionTecnicaAnalisis.obtenerUnificado(resultado);
        List<List<String>> filas = new ArrayList<>();

        if (m == null) {
            secciones.add(new Seccion(
                    "Comunicaciones y técnica",
                    Arrays.asList("Métrica", "Valor"),
                    filas,
                    "No se conservaron agregados técnicos adicionales para este resultado."
            ));
            return;
        }

        // The duration histogram is positional: index 0 is up to 30 s, 1 is 31–60 s, 2 is 1–2 min,
        // 3 is 2–5 min and 4 is over 5 min. Any bucket missing from a shorter array is shown as 0.
        long[] rangos = m.getRangosDuracion();

        filas.add(fila("Registros GENERAL", m.getRegistrosGeneral()));
        filas.add(fila("Registros OTRAS FUENTES", m.getRegistrosOtrasFuentes()));
        filas.add(fila("Llamadas con duración", m.getLlamadasConDuracion()));
        filas.add(fila("Duración total (s)", m.getDuracionTotalSegundos()));
        filas.add(fila("Duración promedio (s)", decimal(m.getDuracionPromedioSegundos())));
        filas.add(fila("Duración máxima (s)", m.getDuracionMaximaSegundos()));
        filas.add(fila("Duración ≤30 s", rangos.length > 0 ? rangos[0] : 0L));
        filas.add(fila("Duración 31–60 s", rangos.length > 1 ? rangos[1] : 0L));
        filas.add(fila("Duración 1–2 min", rangos.length > 2 ? rangos[2] : 0L));
        filas.add(fila("Duración 2–5 min", rangos.length > 3 ? rangos[3] : 0L));
        filas.add(fila("Duración >5 min", rangos.length > 4 ? rangos[4] : 0L));
        filas.add(fila("Registros con IMEI", m.getRegistrosConImei()));
        filas.add(fila("Registros con IMSI", m.getRegistrosConImsi()));
        filas.add(fila("Registros con IP", m.getRegistrosConIp()));

        // Each observed-value map contributes at most 10 rows: n is pre-incremented for the label
        // and checked after the row is added, so labels run from 1 to 10. The counter is reset
        // before each map, and which entries appear depends on that map's iteration order.
        int n = 0;
        for (Map.Entry<String, Long> e : m.getImei().entrySet()) {
            // The cell shows the value and its count joined by a middle dot, e.g. a key counted 4
            // times prints as 'key · 4'.
            filas.add(fila("IMEI observado " + (++n), e.getKey() + " · " + e.getValue()));
            if (n >= 10) break;
        }

        n = 0;
        for (Map.Entry<String, Long> e : m.getImsi().entrySet()) {
            filas.add(fila("IMSI observado " + (++n), e.getKey() + " · " + e.getValue()));
            if (n >= 10) break;
        }

        n = 0;
        for (Map.Entry<String, Long> e : m.getEntidadesOtras().entrySet()) {
            filas.add(fila("Entidad observada OTRAS " + (++n), e.getKey() + " · " + e.getValue()));
            if (n >= 10) break;
        }

        n = 0;
        for (Map.Entry<String, Long> e : m.getTiposTraficoOtras().entrySet()) {
            filas.add(fila("Tipo de tráfico OTRAS " + (++n), e.getKey() + " · " + e.getValue()));
            if (n >= 10) break;
        }

        secciones.add(new Seccion(
                "Comunicaciones y técnica",
                Arrays.asList("Métrica", "Valor"),
                filas,
                "Agregados producidos durante el cálculo analítico. No se vuelve a recorrer el dataset para generar esta sección."
        ));
    }

    /**
     * Two families share the relational result. The relations family yields one section; the
     * contacts family yields three (common contacts, exclusive contacts, and nexus/bridges). Each
     * family is checked separately, so either can be a placeholder while the other has data.
     */
    private void agregarRelaciones() {
        boolean relaciones = incluye(FamiliaAnalisisSeleccionable.RELACIONES);
        boolean contactos = incluye(FamiliaAnalisisSeleccionable.CONTACTOS);
        ResultadoRelacionalUnificado r = resultado.getRelacional();
        if (!relaciones) agregarNoCalculada("Relaciones directas", FamiliaAnalisisSeleccionable.RELACIONES);
        else {
            List<List<String>> filas = new ArrayList<>();
            // Each row has 12 cells matching the 12 headers, with counts split between GENERAL and
            // other sources and by traffic type.
            for (ResultadoRelacionDirectaUnificada x : r.getRelacionesDirectas()) {
                filas.add(fila(x.getEntidadA(), x.getEntidadB(), x.getRegistros(),
                        x.getRegistrosLlamadasSmsGprs(), x.getRegistrosOtrasFuentes(), x.getLlamadas(), x.getSms(), x.getGprs(), x.getOtros(),
                        fecha(x.getPrimera()), fecha(x.getUltima()), refs(x.getEvidenciasMuestra())));
            }
            // The note carries the real totals because the visible list may be cut short, as
            // signalled by the relational truncation flag.
            secciones.add(new Seccion("Relaciones directas", Arrays.asList("Entidad A", "Entidad B", "Registros", "GENERAL", "OTRAS", "Llamadas", "SMS", "GPRS", "Otros", "Primera", "Última", "Referencias"), filas,
                    notaTruncado(r.isResultadosVisualesTruncados(), "Total real de relaciones directas: " + r.getTotalRelacionesDirectas() + ". Presentes en ambos repositorios: " + r.getRelacionesPresentesEnAmbosUniversos() + ".")));
        }

        if (!contactos) agregarNoCalculada("Contactos comunes y exclusivos", FamiliaAnalisisSeleccionable.CONTACTOS);
        else {
            List<List<String>> comunes = new ArrayList<>();
            for (ResultadoContactoUnificado x : r.getContactosComunes()) {
                // The subscribers linked to a contact are joined with ' / ' into a single cell.
                comunes.add(fila(x.getContactoVisible(), x.getClasificacion(), String.join(" / ", x.getAbonadosVisibles()), x.getRegistros(),
                        x.getRegistrosLlamadasSmsGprs(), x.getRegistrosOtrasFuentes(), fecha(x.getPrimera()), fecha(x.getUltima()), refs(x.getEvidenciasMuestra())));
            }
            // The same relational truncation flag drives the notes for both common and exclusive
            // contacts.
            secciones.add(new Seccion("Contactos comunes", Arrays.asList("Contacto", "Clasificación", "Abonados", "Registros", "GENERAL", "OTRAS", "Primera", "Última", "Referencias"), comunes,
                    notaTruncado(r.isResultadosVisualesTruncados(), "Los contactos se calculan sin promover entidades observadas a abonados.")));

            List<List<String>> exclusivos = new ArrayList<>();
            for (ResultadoContactoUnificado x : r.getContactosExclusivos()) {
                exclusivos.add(fila(x.getContactoVisible(), x.getClasificacion(), String.join(" / ", x.getAbonadosVisibles()), x.getRegistros(),
                        x.getRegistrosLlamadasSmsGprs(), x.getRegistrosOtrasFuentes(), fecha(x.getPrimera()), fecha(x.getUltima()), refs(x.getEvidenciasMuestra())));
            }
            secciones.add(new Seccion("Contactos exclusivos", Arrays.asList("Contacto", "Clasificación", "Abonados", "Registros", "GENERAL", "OTRAS", "Primera", "Última", "Referencias"), exclusivos,
                    notaTruncado(r.isResultadosVisualesTruncados(),
                            "EXCLUSIVO significa que, dentro del universo, período y contextos incluidos en esta ejecución, el contacto fue observado asociado a una sola entidad objetivo. No implica exclusividad fuera de los datos analizados.")));

            // Nexus rows end with a Sí/No bridge flag. The footnote's bridge count comes from the
            // relational result, not from counting the visible rows.
            List<List<String>> nexos = new ArrayList<>();
            for (ResultadoNexoUnificado x : r.getNexos()) {
                nexos.add(fila(x.getEntidadVisible(), x.getConexionesDistintas(), x.getRegistrosRelacionados(),
                        x.getRegistrosLlamadasSmsGprs(), x.getRegistrosOtrasFuentes(), x.getAbonadosSeleccionadosConectados(), x.isPuenteEntreAbonadosSeleccionados() ? "Sí" : "No"));
            }
            secciones.add(new Seccion("Nexos y puentes", Arrays.asList("Entidad", "Conexiones", "Registros", "GENERAL", "OTRAS", "Abonados conectados", "Puente"), nexos,
                    "Entidades puente detectadas: " + r.getPuentesEntreAbonadosSeleccionados() + "."));
        }
    }

    /**
     * With the temporal-coincidence family enabled, this emits three sections from the same
     * cross-activity result: coincidences, successions and alternations. When the family is
     * disabled, only one placeholder is added for all three.
     */
    private void agregarCoincidenciasTemporales() {
        FamiliaAnalisisSeleccionable familia = FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES;
        if (!incluye(familia)) {
            agregarNoCalculada("Coincidencias temporales", familia);
            return;
        }

        ResultadoActividadTemporalUnificada a = resultado.getActividadTemporalCruzada();

        List<List<String>> coincidencias = new ArrayList<>();
        for (ResultadoCoincidenciaTemporalUnificada x : a.getCoincidencias()) {
            coincidencias.add(fila(
                    x.getIdCoincidencia(),
                    x.getEntidadVisible(),
                    x.getContextosVisible(),
                    x.getOcurrencias(),
                    duracion(x.getDiferenciaMinimaSegundos()),
                    duracion(x.getDiferenciaMaximaSegundos()),
                    duracion(Math.round(x.getDiferenciaMediaSegundos())),
                    fecha(x.getPrimera()),
                    fecha(x.getUltima()),
                    refs(x.getEvidenciasMuestra())
            ));
        }
        // Only this coincidence section carries the truncation note; the succession and
        // alternation notes are fixed text.
        secciones.add(new Seccion(
                "Coincidencias temporales",
                Arrays.asList("ID", "Entidad", "Contextos", "Ocurrencias", "Dif. mín.", "Dif. máx.", "Dif. media", "Primera", "Última", "Referencias"),
                coincidencias,
                notaTruncado(a.isResultadosVisualesTruncados(), "Total real de coincidencias: " + a.getCoincidenciasTotales() + ". Una coincidencia temporal no implica cercanía física.")
        ));

        List<List<String>> sucesiones = new ArrayList<>();
        for (ResultadoSucesionTemporalUnificada x : a.getSucesiones()) {
            sucesiones.add(fila(
                    x.getContexto(),
                    x.getPatronVisible(),
                    x.getOcurrencias(),
                    duracion(x.getIntervaloMinimoSegundos()),
                    duracion(Math.round(x.getIntervaloMedioSegundos())),
                    fecha(x.getPrimera()),
                    fecha(x.getUltima()),
                    refs(x.getEvidenciasMuestra())
            ));
        }
        secciones.add(new Seccion(
                "Sucesiones temporales",
                Arrays.asList("Contexto", "Patrón", "Ocurrencias", "Intervalo mín.", "Intervalo medio", "Primera", "Última", "Referencias"),
                sucesiones,
                "Secuencias recurrentes observadas; no implican causalidad."
        ));

        List<List<String>> alternancias = new ArrayList<>();
        for (ResultadoAlternanciaTemporalUnificada x : a.getAlternancias()) {
            alternancias.add(fila(
                    x.getContexto(),
                    x.getPatronVisible(),
                    x.getOcurrencias(),
                    duracion(Math.round(x.getDuracionMediaSegundos())),
                    fecha(x.getPrimera()),
                    fecha(x.getUltima()),
                    refs(x.getEvidenciasMuestra())
            ));
        }
        secciones.add(new Seccion(
                "Alternancias temporales",
                Arrays.asList("Contexto", "Patrón", "Ocurrencias", "Duración media", "Primera", "Última", "Referencias"),
                alternancias,
                "Patrones A→B→A detectados dentro del alcance temporal configurado."
        ));
    }

    /**
     * Three families read the same spatial/mobility result. Historical and spatio-temporal
     * coincidences each add one section or a placeholder. The mobility family adds trips,
     * transitions and correlated mobility, and its early return comes last so it cannot suppress
     * the other two.
     */
    private void agregarEspacioMovilidad() {
        boolean espacial = incluye(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES);
        boolean espacioTiempo = incluye(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
        boolean movilidad = incluye(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD);

        ResultadoEspacialMovilidadUnificado e = resultado.getEspacialMovilidad();

        if (!espacial) {
            agregarNoCalculada(
                    "Coincidencias espaciales históricas",
                    FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES
            );
        } else {
            List<List<String>> filasHistoricas = new ArrayList<>();
            // Historical rows have no time-difference cells, since these coincidences do not
            // require simultaneity.
            for (ResultadoCoincidenciaEspacialUnificada x : e.getCoincidenciasEspacialesHistoricas()) {
                filasHistoricas.add(fila(
                        x.getIdCoincidencia(),
                        x.getEntidadesVisible(),
                        x.getTipo() == null ? "—" : x.getTipo().getTextoVisible(),
                        x.getOcurrencias(),
                        x.getContextosVisible(),
                        fecha(x.getPrimera()),
                        fecha(x.getUltima()),
                        refs(x.getEvidenciasMuestra())
                ));
            }
            // The note's totals are split into same-cell and overlapping-coverage kinds and are
            // read from the result rather than counted from the visible rows.
            secciones.add(new Seccion(
                    "Coincidencias espaciales históricas",
                    Arrays.asList("ID", "Entidades", "Tipo", "Contextos", "Detalle", "Primera observación", "Última observación", "Referencias"),
                    filasHistoricas,
                    notaTruncado(
                            e.isResultadosVisualesTruncados(),
                            "No exigen simultaneidad: indican que las entidades compartieron celda/cobertura en algún momento del período. MISMA CELDA y COBERTURAS SUPERPUESTAS se mantienen diferenciadas. Totales: misma celda="
                                    + e.getCoincidenciasEspacialesHistoricasMismaCeldaTotales()
                                    + ", superposición="
                                    + e.getCoincidenciasEspacialesHistoricasSuperposicionTotales()
                                    + "."
                    )
            ));
        }

        if (!espacioTiempo) {
            agregarNoCalculada(
                    "Coincidencias espacio-temporales",
                    FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES
            );
        } else {
            List<List<String>> filasEspacioTiempo = new ArrayList<>();
            // As the note states, these coincidences are bound by the configured time window,
            // which is why minimum and maximum time differences are shown.
            for (ResultadoCoincidenciaEspacialUnificada x : e.getCoincidencias()) {
                filasEspacioTiempo.add(fila(
                        x.getIdCoincidencia(),
                        x.getEntidadesVisible(),
                        x.getTipo() == null ? "—" : x.getTipo().getTextoVisible(),
                        x.getOcurrencias(),
                        x.getContextosVisible(),
                        duracion(x.getDiferenciaMinimaSegundos()),
                        duracion(x.getDiferenciaMaximaSegundos()),
                        fecha(x.getPrimera()),
                        fecha(x.getUltima()),
                        refs(x.getEvidenciasMuestra())
                ));
            }
            secciones.add(new Seccion(
                    "Coincidencias espacio-temporales",
                    Arrays.asList("ID", "Entidades", "Tipo", "Ocurrencias", "Contextos", "Dif. mín.", "Dif. máx.", "Primera", "Última", "Referencias"),
                    filasEspacioTiempo,
                    notaTruncado(
                            e.isResultadosVisualesTruncados(),
                            "Estas coincidencias sí exigen la ventana temporal configurada. MISMA CELDA y COBERTURAS SUPERPUESTAS se mantienen diferenciadas. Totales: misma celda="
                                    + e.getCoincidenciasMismaCeldaTotales()
                                    + ", superposición="
                                    + e.getCoincidenciasSuperposicionTotales()
                                    + "."
                    )
            ));
        }

        if (!movilidad) {
            agregarNoCalculada("Viajes y movilidad", FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD);
            return;
        }

        List<List<String>> viajes = new ArrayList<>();
        // Trip rows have 15 cells, one per header. Duration and distances arrive already formatted
        // from the result.
        for (ResultadoViajeUnificado x : e.getViajes()) {
            viajes.add(fila(x.getIdViaje(), x.getEntidad(), x.getOrigen(), x.getDestino(), fecha(x.getInicio()), fecha(x.getFin()),
                    x.getDuracionVisible(), x.getDistanciaDirectaVisible(), x.getDistanciaAcumuladaVisible(),
                    x.getTramos(), x.getCeldas(), x.getIntervalosSinObservacion(), x.getAlertasCompatibilidad(), x.getRecorridoVisible(), refs(x.getEvidenciasMuestra())));
        }
        // The trip note uses the same spatial truncation flag as the coincidence sections; the
        // transition and correlated-mobility notes are fixed text.
        secciones.add(new Seccion("Viajes", Arrays.asList("ID", "Entidad", "Origen", "Destino", "Inicio", "Fin", "Duración", "Dist. directa", "Dist. acumulada", "Tramos", "Celdas", "Huecos", "Alertas", "Secuencia observada", "Referencias"), viajes,
                notaTruncado(e.isResultadosVisualesTruncados(), "Los viajes representan secuencias de observaciones. BELDELOR no inventa una ruta GPS entre puntos.")));

        List<List<String>> transiciones = new ArrayList<>();
        for (ResultadoTransicionMovilidadUnificada x : e.getTransiciones()) {
            transiciones.add(fila(x.getTipoVisible(), x.getEntidad(), x.getDesde(), x.getHacia(), x.getDistanciaVisible(),
                    x.getOcurrencias(), fecha(x.getPrimera()), fecha(x.getUltima()), x.getIntervalosExtensos(), x.getAlertasCompatibilidad(), refs(x.getEvidenciasMuestra())));
        }
        secciones.add(new Seccion("Transiciones de movilidad", Arrays.asList("Tipo", "Entidad", "Desde", "Hacia", "Distancia", "Ocurrencias", "Primera", "Última", "Intervalos extensos", "Alertas", "Referencias"), transiciones,
                "Las alertas de compatibilidad se reportan como criterio de revisión, no como conclusión automática."));

        List<List<String>> conjunta = new ArrayList<>();
        for (ResultadoMovilidadConjuntaUnificada x : e.getMovilidadConjunta()) {
            conjunta.add(fila(x.getEntidadesVisible(), x.getEpisodiosCoincidentes(), x.getLugaresDistintos(), x.getTransicionesCompartidas(),
                    x.getEpisodiosMismaCelda(), x.getEpisodiosSuperposicion(),
                    fecha(x.getPrimera()), fecha(x.getUltima()), x.getDistanciaVisible(), x.getRecorridoVisible(), refs(x.getEvidenciasMuestra())));
        }
        secciones.add(new Seccion("Movilidad correlacionada", Arrays.asList("Entidades", "Episodios", "Lugares", "Transiciones", "Misma celda", "Superposición", "Primera", "Última", "Distancia", "Recorrido", "Referencias"), conjunta,
                "Una trayectoria compatible no prueba que las personas hayan viajado juntas; describe observaciones espaciales compatibles."));
    }

    /**
     * Not gated by a family: the section pair exists only when a coincident-trip snapshot is
     * cached for this result. Otherwise nothing is added, not even a placeholder. Description,
     * relevant delta and references are produced by PresentacionViajesCoincidentesAnaliticos
     * rather than by the local helpers.
     */
    private void agregarViajesCoincidentes() {
        SnapshotViajesCoincidentesAnalitico snapshot =
                CacheResultadosViajesCoincidentesAnalisis.obtener(resultado);
        if (snapshot == null) {
            return;
        }

        List<List<String>> coincidencias = new ArrayList<>();
        // Each coincidence row has 17 cells, matching the 17 headers.
        for (ResultadoCoincidenciaViajeAnalitico c : snapshot.getCoincidencias()) {
            coincidencias.add(fila(
                    c.getId(),
                    c.getTipoVisible(),
                    c.getEntidadA(),
                    c.getViajeA(),
                    c.getEntidadB(),
                    c.getViajeB(),
                    c.getNivelOrigenVisible(),
                    c.getNivelDestinoVisible(),
                    PresentacionViajesCoincidentesAnaliticos.descripcion(c),
                    PresentacionViajesCoincidentesAnaliticos.deltaRelevante(c),
                    c.getOrigenA(),
                    c.getOrigenB(),
                    c.getDestinoA(),
                    c.getDestinoB(),
                    fecha(c.getDesde()),
                    fecha(c.getHasta()),
                    PresentacionViajesCoincidentesAnaliticos.referencias(c)
            ));
        }

        // The note records the derived comparison parameters. Proximity is printed with one
        // decimal under Locale.ROOT, e.g. 2.5 km, and when the snapshot is truncated the warning
        // replaces the closing period.
        String notaCoincidencias = "Configuración derivada: nivel territorial máximo="
                + snapshot.getNivelTerritorialVisible()
                + ", ventana="
                + snapshot.getVentanaTemporalMinutos()
                + " min, proximidad="
                + String.format(Locale.ROOT, "%.1f km", snapshot.getProximidadKm())
                + ", alcance="
                + snapshot.getAlcanceVisible()
                + ", pares candidatos="
                + snapshot.getParesCandidatos()
                + (snapshot.isResultadosTruncados()
                ? ". ADVERTENCIA: comparación acotada por seguridad/rendimiento."
                : ".");

        secciones.add(new Seccion(
                "Viajes coincidentes",
                Arrays.asList(
                        "ID",
                        "Tipo",
                        "Entidad A",
                        "Viaje A",
                        "Entidad B",
                        "Viaje B",
                        "Coinc. origen",
                        "Coinc. destino",
                        "Coincidencia observada",
                        "Δ relevante",
                        "Origen A",
                        "Origen B",
                        "Destino A",
                        "Destino B",
                        "Desde",
                        "Hasta",
                        "Referencias"
                ),
                coincidencias,
                notaCoincidencias
        ));

        List<List<String>> patrones = new ArrayList<>();
        // Patterns are built on the coincidences above. Average departure and arrival differences
        // use the presenter's duration format, not the local duracion.
        for (ResultadoPatronViajesCoincidentesAnalitico p : snapshot.getPatrones()) {
            patrones.add(fila(
                    p.getId(),
                    p.getTipoVisible(),
                    p.getEntidadA(),
                    p.getEntidadB(),
                    p.getRepeticiones(),
                    p.getViajesUnicos(),
                    p.getTerritorioOrigen(),
                    p.getTerritorioDestino(),
                    PresentacionViajesCoincidentesAnaliticos.duracion(
                            p.getPromedioDiferenciaSalidaSegundos()
                    ),
                    PresentacionViajesCoincidentesAnaliticos.duracion(
                            p.getPromedioDiferenciaLlegadaSegundos()
                    ),
                    fecha(p.getPrimera()),
                    fecha(p.getUltima())
            ));
        }

        secciones.add(new Seccion(
                "Patrones de viajes coincidentes",
                Arrays.asList(
                        "ID",
                        "Tipo",
                        "Entidad A",
                        "Entidad B",
                        "Repeticiones",
                        "Viajes únicos",
                        "Territorio origen",
                        "Territorio destino",
                        "Δ salida prom.",
                        "Δ llegada prom.",
                        "Primera",
                        "Última"
                ),
                patrones,
                "Patrones construidos exclusivamente sobre las coincidencias del alcance documentado; mínimo "
                        + snapshot.getRepeticionesMinimas()
                        + " repetición(es). Una recurrencia no prueba viaje conjunto ni encuentro físico."
        ));
    }

    /**
     * Like the coincident-trip builder, this appends nothing when no group snapshot is cached for
     * the result.
     */
    private void agregarGruposViajesCoincidentes() {
        SnapshotGruposViajesCoincidentesAnalitico snapshot =
                CacheGruposViajesCoincidentesAnalisis.obtener(resultado);
        if (snapshot == null) {
            return;
        }

        List<List<String>> grupos = new ArrayList<>();
        // Group rows have 12 cells and use referenciasGrupo instead of refs, so a group without
        // references shows an empty cell rather than an em dash.
        for (ResultadoGrupoViajesCoincidentesAnalitico g : snapshot.getGrupos()) {
            // Territory cell: the destination alone when the origin is empty, the origin alone
            // when the destination is empty, otherwise 'origin → destination'. When both are
            // empty, the cell is an empty string.
            String territorio = g.getTerritorioOrigen().isEmpty()
                    ? g.getTerritorioDestino()
                    : g.getTerritorioDestino().isEmpty()
                    ? g.getTerritorioOrigen()
                    : g.getTerritorioOrigen() + " → " + g.getTerritorioDestino();
            grupos.add(fila(
                    g.getId(),
                    g.getTipoVisible(),
                    g.getCantidadEntidades(),
                    g.getEntidadesVisible(),
                    g.getCantidadViajes(),
                    g.getViajesVisible(),
                    territorio,
                    g.getParesCompatibles(),
                    PresentacionViajesCoincidentesAnaliticos.duracion(
                            g.getDiferenciaMaximaSegundos()
                    ),
                    fecha(g.getDesde()),
                    fecha(g.getHasta()),
                    referenciasGrupo(g)
            ));
        }

        secciones.add(new Seccion(
                "Grupos de viajes coincidentes",
                Arrays.asList(
                        "Grupo",
                        "Tipo",
                        "Cantidad entidades",
                        "Entidades",
                        "Cantidad viajes",
                        "Viajes",
                        "Territorio común",
                        "Pares compatibles",
                        "Δ máximo",
                        "Desde",
                        "Hasta",
                        "Referencias"
                ),
                grupos,
                "Grupos construidos sólo cuando todos los pares entre sus integrantes cumplen el mismo criterio territorial. Mínimo "
                        + snapshot.getMinimoEntidades()
                        + " entidades; firmas evaluadas="
                        + snapshot.getFirmasEvaluadas()
                        + (snapshot.isResultadosAcotados()
                        ? ". ADVERTENCIA: detección colectiva acotada por seguridad/rendimiento."
                        : ".")
        ));
    }

    /**
     * Builds a comma-separated reference list, choosing per reference: the event id as 'G:id',
     * else source and record ids as 'O:source:record', else the trimmed traceability key. Null
     * references and references with none of these are skipped, e.g. event 15 plus source 2 record
     * 88 give 'G:15,O:2:88'.
     */
    private String referenciasGrupo(ResultadoGrupoViajesCoincidentesAnalitico g) {
        List<String> refs = new ArrayList<>();
        if (g == null) {
            return "";
        }
        for (ReferenciaRegistroAnalitico r : g.getReferencias()) {
            if (r == null) {
                continue;
            }
            if (r.getIdEvento() != null) {
                refs.add("G:" + r.getIdEvento());
            } else if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
                refs.add("O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente());
            } else if (!safe(r.getClaveTrazabilidad()).isEmpty()) {
                refs.add(safe(r.getClaveTrazabilidad()));
            }
        }
        // Fallback when no reference produced text: the group's raw event ids are listed as G:
        // references. If that id list is also empty, an empty string is returned.
        if (refs.isEmpty()) {
            for (Integer id : g.getIdsEventos()) {
                refs.add("G:" + id);
            }
        }
        return String.join(",", refs);
    }

    /**
     * Gated by the profiles/findings family, which also controls agregarSintesis, so disabling it
     * replaces both areas with placeholders.
     */
    private void agregarPatronesCompuestos() {
        if (!incluye(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS)) {
            agregarNoCalculada("Patrones compuestos", FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
            return;
        }
        ResultadoPatronesCompuestosUnificado p = resultado.getPatronesCompuestos();
        List<List<String>> filas = new ArrayList<>();
        for (ResultadoPatronCompuestoUnificado x : p.getHallazgos()) {
            filas.add(fila(x.getId(), x.getTipo() == null ? "—" : x.getTipo().getTextoVisible(), x.getEntidades(), x.getDescripcion(),
                    x.getCriterios(), x.getRelacionesDirectas(), x.getEpisodiosEspaciales(), x.getTransicionesCompartidas(),
                    fecha(x.getPrimera()), fecha(x.getUltima()), refs(x.getEvidenciasMuestra())));
        }
        // The footnote reports pairs with correlated mobility, detected groups and composite
        // findings, all taken from the result's counters.
        secciones.add(new Seccion("Patrones compuestos", Arrays.asList("ID", "Tipo", "Entidades", "Descripción", "Criterios", "Relaciones", "Episodios espaciales", "Transiciones", "Primera", "Última", "Referencias"), filas,
                notaTruncado(p.isResultadosVisualesTruncados(), "Pares con movilidad correlacionada=" + p.getParesConMovilidadCorrelacionada() + ", grupos=" + p.getGruposDetectados() + ", hallazgos compuestos=" + p.getHallazgosCompuestos() + ".")));
    }

    /**
     * Two sections come from the technical-identity result: shared technical values with the
     * entities that carry them, and the findings derived from them.
     */
    private void agregarIdentidadTecnica() {
        FamiliaAnalisisSeleccionable familia = FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA;
        if (!incluye(familia)) {
            agregarNoCalculada("Identidad técnica IMEI / IMSI / IP", familia);
            return;
        }

        ResultadoIdentidadTecnicaUnificada i = resultado.getIdentidadTecnica();

        List<List<String>> grupos = new ArrayList<>();
        for (ResultadoAgrupamientoIdentidadTecnicaUnificada x : i.getAgrupamientos()) {
            grupos.add(fila(
                    x.getId(),
                    x.getTipo() == null ? "—" : x.getTipo().getTextoVisible(),
                    x.getValorTecnico(),
                    x.getEntidadesVisible(),
                    x.getRegistros(),
                    x.isObservadoEnGeneral() ? "Sí" : "No",
                    x.isObservadoEnOtrasFuentes() ? "Sí" : "No",
                    fecha(x.getPrimera()),
                    fecha(x.getUltima()),
                    refs(x.getEvidenciasMuestra())
            ));
        }
        secciones.add(new Seccion(
                "Identidad técnica compartida",
                Arrays.asList("ID", "Tipo", "Valor", "Entidades", "Registros", "GENERAL", "OTRAS", "Primera", "Última", "Referencias"),
                grupos,
                notaTruncado(
                        i.isVinculosVisualesTruncados() || i.isAnalisisIpTruncado(),
                        "IMEI, IMSI e IP se mantienen como señales distintas. IP compartida es un indicio más débil por IP dinámica/CGNAT."
                )
        ));

        List<List<String>> hallazgos = new ArrayList<>();
        for (ResultadoHallazgoIdentidadTecnicaUnificada x : i.getHallazgos()) {
            hallazgos.add(fila(
                    x.getId(),
                    x.getTipo() == null ? "—" : x.getTipo().getTextoVisible(),
                    x.getEntidades(),
                    x.getDescripcion(),
                    x.getCriterios(),
                    fecha(x.getPrimera()),
                    fecha(x.getUltima()),
                    refs(x.getEvidenciasMuestra())
            ));
        }
        // The findings note reports aggregate counters of the technical analysis, not counts of
        // the rows listed above.
        secciones.add(new Seccion(
                "Hallazgos de identidad técnica",
                Arrays.asList("ID", "Tipo", "Entidades", "Descripción", "Criterios", "Primera", "Última", "Referencias"),
                hallazgos,
                "Registros con dato técnico=" + i.getRegistrosConDatoTecnico()
                        + ", IMEI distintos="
                        + i.getImeiDistintos()
                        + ", IMSI distintos="
                        + i.getImsiDistintos()
                        + ", IP relevantes="
                        + i.getIpRelevantes()
                        + "."
        ));
    }

    /**
     * Emits profiles, findings and chronology sections from the synthesis result, each with its
     * own truncation flag and real total.
     */
    private void agregarSintesis() {
        FamiliaAnalisisSeleccionable familia = FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS;
        if (!incluye(familia)) {
            agregarNoCalculada("Perfiles, hallazgos y cronología", familia);
            return;
        }

        ResultadoSintesisAnaliticaUnificada s = resultado.getSintesis();

        List<List<String>> perfiles = new ArrayList<>();
        // Profile rows have 24 cells matching the 24 headers. The class cell separates known
        // subscribers from entities that were only observed.
        for (ResultadoPerfilEntidadUnificado x : s.getPerfiles()) {
            perfiles.add(fila(
                    x.getEntidadVisible(),
                    x.isAbonadoConocido() ? "Abonado" : "Entidad observada",
                    x.getRegistros(),
                    x.getRegistrosLlamadasSmsGprs(),
                    x.getRegistrosOtrasFuentes(),
                    x.getLlamadas(),
                    x.getSms(),
                    x.getGprs(),
                    x.getDiasActivos(),
                    x.getCeldas(),
                    x.getLocalidades(),
                    x.getProvincias(),
                    x.getFuentesOtras(),
                    x.getImeiDistintos(),
                    x.getImsiDistintos(),
                    x.getIpDistintas(),
                    x.getRelacionesDirectas(),
                    x.getCoincidenciasTemporales(),
                    x.getCoincidenciasEspaciales(),
                    x.getViajes(),
                    x.getHallazgos(),
                    fecha(x.getPrimera()),
                    fecha(x.getUltima()),
                    refs(x.getEvidenciasMuestra())
            ));
        }
        secciones.add(new Seccion(
                "Perfiles unificados",
                Arrays.asList(
                        "Entidad",
                        "Clase",
                        "Registros",
                        "GENERAL",
                        "OTRAS",
                        "Llamadas",
                        "SMS",
                        "GPRS",
                        "Días",
                        "Celdas",
                        "Localidades",
                        "Provincias",
                        "Fuentes",
                        "IMEI",
                        "IMSI",
                        "IP",
                        "Relaciones",
                        "Coinc. temp.",
                        "Coinc. espac.",
                        "Viajes",
                        "Hallazgos",
                        "Primera",
                        "Última",
                        "Referencias"
                ),
                perfiles,
                notaTruncado(
                        s.isPerfilesTruncados(),
                        "Total real de perfiles: " + s.getTotalPerfiles() + "."
                )
        ));

        List<List<String>> hallazgos = new ArrayList<>();
        for (ResultadoHallazgoUnificado x : s.getHallazgos()) {
            hallazgos.add(fila(
                    x.getId(),
                    x.getCategoria(),
                    x.getTipo(),
                    x.getEntidades(),
                    x.getDescripcion(),
                    x.getCriterios(),
                    x.getPeriodoVisible(),
                    refs(x.getEvidenciasMuestra())
            ));
        }
        secciones.add(new Seccion(
                "Hallazgos unificados",
                Arrays.asList("ID", "Categoría", "Tipo", "Entidades", "Descripción", "Criterios", "Período", "Referencias"),
                hallazgos,
                notaTruncado(
                        s.isHallazgosTruncados(),
                        "Total real de hallazgos: " + s.getTotalHallazgos() + "."
                )
        ));

        List<List<String>> cronologia = new ArrayList<>();
        // Each chronology entry has a moment and an optional end; a null end prints as an em dash.
        for (RegistroCronologiaUnificada x : s.getCronologia()) {
            cronologia.add(fila(
                    x.getId(),
                    fecha(x.getMomento()),
                    fecha(x.getHasta()),
                    x.getTipo(),
                    x.getEntidades(),
                    x.getContexto(),
                    x.getObservacion(),
                    refs(x.getEvidenciasMuestra())
            ));
        }

        // The explanatory text comes first, followed by notaTruncado's output. Without truncation,
        // that output is just the total sentence; with truncation, the warning follows the total.
        String notaCronologia =
                "La cronología unificada no replica todos los registros por fecha: ordena hechos analíticos relevantes " +
                        "derivados de las familias calculadas. Momento/Hasta delimitan el punto o intervalo observado; " +
                        "Tipo y Entidades identifican el hecho; Contexto resume su fundamento; Observación aclara su " +
                        "alcance y Referencias permite volver a los registros base. " +
                        notaTruncado(
                                s.isCronologiaTruncada(),
                                "Total real de hechos cronológicos: " + s.getTotalCronologia() + "."
                        );

        secciones.add(new Seccion(
                "Cronología unificada",
                Arrays.asList("ID", "Momento", "Hasta", "Tipo", "Entidades", "Contexto", "Observación", "Referencias"),
                cronologia,
                notaCronologia
        ));
    }

    /**
     * Nodes and edges become two sections; the truncation flag and the real node and edge totals
     * appear only on the node section.
     */
    private void agregarRedMultirrelacional() {
        FamiliaAnalisisSeleccionable familia = FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL;
        if (!incluye(familia)) {
            agregarNoCalculada("Red multirrelacional", familia);
            return;
        }
        ResultadoRedMultirrelacionalUnificada r = resultado.getRedMultirrelacional();

        List<List<String>> nodos = new ArrayList<>();
        for (NodoRedAnaliticaUnificada x : r.getNodos()) {
            // Each node row shows whether the node was a query root and its query depth, next to
            // its presence in each repository.
            nodos.add(fila(x.getEtiqueta(), x.isAbonadoConocido() ? "Abonado" : "Observada",
                    x.isPresenteEnGeneral() ? "Sí" : "No", x.isPresenteEnOtrasFuentes() ? "Sí" : "No",
                    x.getRegistros(), x.getGrado(), x.isRaizConsulta() ? "Sí" : "No", x.getProfundidadConsulta()));
        }
        secciones.add(new Seccion("Red multirrelacional - nodos", Arrays.asList("Entidad", "Clase", "GENERAL", "OTRAS", "Registros", "Grado", "Raíz", "Profundidad"), nodos,
                notaTruncado(r.isRedTruncada(), "Nodos totales=" + r.getNodosTotales() + ", aristas totales=" + r.getAristasTotales() + ".")));

        List<List<String>> aristas = new ArrayList<>();
        for (AristaRedAnaliticaUnificada x : r.getAristas()) {
            // The 'Indicadores' column receives the edge's total weight.
            aristas.add(fila(x.getEntidadA(), x.getEntidadB(), x.getTiposVisible(), x.getPesoTotal(),
                    fecha(x.getPrimera()), fecha(x.getUltima()), refs(x.getEvidenciasMuestra())));
        }
        secciones.add(new Seccion("Red multirrelacional - aristas", Arrays.asList("Entidad A", "Entidad B", "Tipos de vínculo", "Indicadores", "Primera", "Última", "Referencias"), aristas,
                "No se genera un puntaje opaco: cada arista conserva tipos de vínculo, cantidades y referencias trazables."));
    }

    /**
     * Builds the directed-analysis block: profiles, contacts, trips, multi-hop network and
     * pairwise comparisons. construir calls this only with a non-null exploration result; the
     * leading branch adds a placeholder for a null one.
     */
    private void agregarExplorador360() {
        if (explorador == null) {
            secciones.add(new Seccion("ANÁLISIS DIRIGIDO", Arrays.asList("Estado"),
                    Collections.singletonList(Collections.singletonList("No incluido en esta exportación")),
                    "El ANÁLISIS DIRIGIDO es independiente del universo/filtros del análisis principal."));
            return;
        }

        List<List<String>> entidades = new ArrayList<>();
        for (ResultadoEntidad360 x : explorador.getEntidades()) {
            entidades.add(fila(x.getConsultaOriginal(), x.getEntidadVisible(), x.getTipo() == null ? "—" : x.getTipo().getTextoVisible(),
                    x.isAbonadoConocido() ? "Sí" : "No", x.getRegistros(), x.getGeneral(), x.getOtrasFuentes(), x.getLlamadas(), x.getSms(), x.getGprs(),
                    x.getDiasActivos(), x.getHorariosFrecuentes(), x.getCeldas(), x.getLocalidades(), x.getProvincias(), x.getFuentesExternas(),
                    x.getRelacionesDirectas(), x.getViajesTotales(), String.join(" / ", x.getImei()), String.join(" / ", x.getImsi()), String.join(" / ", x.getIp()),
                    fecha(x.getPrimera()), fecha(x.getUltima()), refs(x.getEvidencias())));
        }
        // The note records the mode, the scope from alcanceExplorador360, the window, the network
        // depth and the number of records traversed by the directed search.
        secciones.add(new Seccion("ANÁLISIS DIRIGIDO - perfiles", Arrays.asList("Consulta", "Entidad", "Tipo", "Abonado", "Registros", "GENERAL", "OTRAS", "Llamadas", "SMS", "GPRS", "Días", "Horarios", "Celdas", "Localidades", "Provincias", "Fuentes", "Relaciones", "Viajes", "IMEI", "IMSI", "IP", "Primera", "Última", "Referencias"), entidades,
                "Modo=" + explorador.getModo() + "; alcance=" + alcanceExplorador360(explorador) + "; ventana=" + explorador.getVentanaTemporalMinutos() + " min; profundidad=" + explorador.getProfundidadRed() + "; registros recorridos=" + explorador.getRegistrosRecorridos() + ". Esta búsqueda no altera los filtros de ANALIZAR SELECCIÓN."));

        List<List<String>> contactos = new ArrayList<>();
        List<List<String>> viajes = new ArrayList<>();
        // Contacts and trips are flattened across all entities in one pass, each row prefixed with
        // its owning entity's visible name.
        for (ResultadoEntidad360 entidad : explorador.getEntidades()) {
            for (ResultadoContactoEntidad360 x : entidad.getContactos()) {
                contactos.add(fila(entidad.getEntidadVisible(), x.getVisible(), x.getRegistros(), x.getGeneral(), x.getOtrasFuentes(), fecha(x.getPrimera()), fecha(x.getUltima())));
            }
            for (ResultadoViajeEntidad360 x : entidad.getViajes()) {
                // Minimum speed is printed with two decimals and a ' km/h' suffix; the interval
                // uses the local duracion format.
                viajes.add(fila(entidad.getEntidadVisible(), x.getDesde(), x.getHacia(), fecha(x.getInicio()), fecha(x.getFin()), x.getDistanciaVisible(), duracion(x.getSegundos()), decimal(x.getVelocidadMinimaKmh()) + " km/h", x.isIntervaloSinObservacion() ? "Sí" : "No", x.isRevisarCompatibilidad() ? "Sí" : "No", refs(x.getEvidencias())));
            }
        }
        secciones.add(new Seccion("ANÁLISIS DIRIGIDO - contactos", Arrays.asList("Entidad", "Contacto", "Registros", "GENERAL", "OTRAS", "Primera", "Última"), contactos, "Contactos agregados dentro del alcance propio del ANÁLISIS DIRIGIDO."));
        secciones.add(new Seccion("ANÁLISIS DIRIGIDO - viajes", Arrays.asList("Entidad", "Desde", "Hacia", "Inicio", "Fin", "Distancia", "Intervalo", "Vel. mínima", "Hueco", "Revisar", "Referencias"), viajes, "Secuencias observadas; no se interpola una ruta GPS."));

        List<List<String>> redes = new ArrayList<>();
        // Each network adds its edges first and then its shortest paths between roots, all in one
        // 11-column table. Path rows put 'Camino mínimo' in the records column, dashes in the two
        // count columns and the hop count in the depth column.
        for (ResultadoRedSocialMultisalto360 red : explorador.getRedes()) {
            for (ResultadoAristaRedSocial360 x : red.getAristas()) {
                redes.add(fila(String.join(" / ", red.getRaices()), x.getEntidadA(), x.getEntidadB(), x.getRegistros(), x.getGeneral(), x.getOtrasFuentes(), red.getProfundidadSolicitada(), red.getProfundidadAlcanzada(), red.getCierresCiclo(), red.isTruncada() ? "Sí" : "No", refs(x.getEvidencias())));
            }
            for (ResultadoCaminoRedSocial360 camino : red.getCaminosEntreRaices()) {
                redes.add(fila(String.join(" / ", red.getRaices()), camino.getOrigen(), camino.getDestino(), "Camino mínimo", "—", "—", camino.getSaltos(), red.getProfundidadAlcanzada(), red.getCierresCiclo(), red.isTruncada() ? "Sí" : "No", camino.getCaminoVisible()));
            }
        }
        secciones.add(new Seccion("ANÁLISIS DIRIGIDO - red multisalto", Arrays.asList("Raíces", "Entidad A", "Entidad B", "Registros/Camino", "GENERAL", "OTRAS", "Saltos/profundidad", "Prof. alcanzada", "Ciclos", "Truncada", "Referencias/camino"), redes,
                "Expansión BFS con profundidad configurable. Cada arista comunicacional conserva referencias exactas."));

        List<List<String>> comparaciones = new ArrayList<>();
        // List values such as shared IMEI, IMSI and IP values and spatial contexts are each joined
        // with ' / ' into single cells.
        for (ResultadoComparacionEntidades360 x : explorador.getComparaciones()) {
            comparaciones.add(fila(
                    x.getParVisible(),
                    x.getRelacionesDirectas(),
                    x.getSaltosRelacion(),
                    x.getCaminoRelacion(),
                    x.getCoincidenciasTemporales(),
                    x.getCoincidenciasMismaCelda(),
                    x.getCoincidenciasCoberturaSuperpuesta(),
                    x.getCoincidenciasEspacioTemporales(),
                    x.getTrayectoriasCompatibles(),
                    String.join(" / ", x.getImeiCompartidos()),
                    String.join(" / ", x.getImsiCompartidos()),
                    String.join(" / ", x.getIpCompartidas()),
                    String.join(" / ", x.getContextosEspaciales()),
                    refs(x.getEvidencias())));
        }
        secciones.add(new Seccion("Comparador X ↔ Y",
                Arrays.asList("Par", "Relación directa", "Saltos", "Camino mínimo", "Coinc. temporal", "Misma celda", "Cobertura superpuesta", "Espacio-tiempo", "Trayectorias", "IMEI compartido", "IMSI compartido", "IP compartida", "Contextos espaciales", "Referencias"),
                comparaciones,
                "Coincidencia temporal, coincidencia espacial histórica y coincidencia espacio-temporal se documentan por separado. IP compartida se interpreta como señal técnica de menor fortaleza."));
    }

    /**
     * Always appended last, even when there are no evidences. Each evidence contributes its code,
     * type, period, criterion, record-reference CSV, file name, SHA-256 digest and inclusion flag.
     */
    private void agregarEvidenciasCartograficas() {
        List<List<String>> filas = new ArrayList<>();
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            // A null evidence type prints as an em dash; the reference CSV is passed through as
            // stored.
            filas.add(fila(e.getCodigo(), e.getTipo() == null ? "—" : e.getTipo().getTextoVisible(), e.getEntidades(), e.getPeriodo(),
                    e.getCriterio(), e.getDescripcion(), e.getReferenciasRegistrosCsv(), e.getArchivo(), e.getSha256(), e.isIncluidaReporte() ? "Sí" : "No"));
        }
        secciones.add(new Seccion("Capturas CART y referencias cartográficas", Arrays.asList("Código", "Tipo", "Entidades", "Período", "Criterio", "Descripción", "Referencias", "Archivo", "SHA-256", "Incluida"), filas,
                "Referencias válidas: G:id_evento y O:id_fuente:id_registro. Las figuras conservan SHA-256 y no convierten Ord. en identidad."));
    }

    /**
     * Scope label from the two repository flags: both give 'AMBOS', GENERAL alone the
     * call/SMS/GPRS label, other sources alone 'OTRAS FUENTES', and neither 'NINGUNO'. A source
     * suffix is added only when other sources are included, e.g. ids 4 and 9 give 'OTRAS FUENTES ·
     * fuentes OTRAS=[4, 9]'.
     */
    private static String alcanceExplorador360(ResultadoExploracionEntidad360 e) {
        if (e == null) return "No incluido";
        String base;
        if (e.isIncluirGeneral() && e.isIncluirOtrasFuentes()) base = "AMBOS";
        else if (e.isIncluirGeneral()) base = "LLAMADAS/SMS/GPRS";
        else if (e.isIncluirOtrasFuentes()) base = "OTRAS FUENTES";
        else base = "NINGUNO";
        if (!e.isIncluirOtrasFuentes()) return base;
        if (e.isIncluirTodasFuentesOtras()) return base + " · todas las OTRAS FUENTES";
        String ids = e.getIdsFuentesOtras().stream().map(String::valueOf).collect(Collectors.joining(", "));
        return base + " · fuentes OTRAS=[" + ids + "]";
    }

    /**
     * The single point through which every family gate consults the configuration.
     */
    private boolean incluye(FamiliaAnalisisSeleccionable familia) {
        return resultado.getConfiguracion().incluyeFamilia(familia);
    }

    /**
     * Placeholder with one 'Estado' column and one row. The note names the family's visible text,
     * or an em dash for a null family.
     */
    private void agregarNoCalculada(String titulo, FamiliaAnalisisSeleccionable familia) {
        secciones.add(new Seccion(
                titulo,
                Collections.singletonList("Estado"),
                Collections.singletonList(Collections.singletonList("No calculada en esta ejecución")),
                "Familia desactivada en la configuración: "
                        + (familia == null ? "—" : familia.getTextoVisible())
                        + ". El reporte no la recalcula ni la infiere."
        ));
    }

    /**
     * Joins the non-empty visible references with ' | '. A null list, an empty list, or a list
     * holding only null or empty references all give the em dash, e.g. 'G:1', '' and 'O:2:5'
     * produce 'G:1 | O:2:5'.
     */
    private static String refs(List<ReferenciaRegistroAnalitico> referencias) {
        if (referencias == null || referencias.isEmpty()) return "—";
        StringBuilder sb = new StringBuilder();
        for (ReferenciaRegistroAnalitico r : referencias) {
            if (r == null) continue;
            String ref = r.getReferenciaVisible();
            if (ref.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" | ");
            sb.append(ref);
        }
        return sb.length() == 0 ? "—" : sb.toString();
    }

    /**
     * Null timestamps print as an em dash, so a missing date never leaves an empty cell.
     */
    private static String fecha(LocalDateTime v) {
        return v == null ? "—" : v.format(FECHA);
    }

    /**
     * Negative input is clamped to zero. Hours appear only when non-zero, and then minutes and
     * seconds are zero-padded: 3725 s gives '1h 02m 05s', 125 s gives '2m 05s' and 45 s gives
     * '45s'.
     */
    private static String duracion(long segundos) {
        long s = Math.max(0L, segundos);
        long h = s / 3600L;
        long m = (s % 3600L) / 60L;
        long r = s % 60L;
        if (h > 0L) return String.format(Locale.ROOT, "%dh %02dm %02ds", h, m, r);
        if (m > 0L) return String.format(Locale.ROOT, "%dm %02ds", m, r);
        return r + "s";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so 3.14159
     * prints as '3.14'.
     */
    private static String decimal(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * The input is already a percentage, not a fraction: 12.5 prints as '12.50 %', with a space
     * before the sign, unlike the evolution section's format.
     */
    private static String porcentaje(double v) {
        return String.format(Locale.ROOT, "%.2f %%", v);
    }

    /**
     * Appends the fixed truncation warning to the trimmed base note only when the flag is set; an
     * empty base yields the warning alone, without a leading space.
     */
    private static String notaTruncado(boolean truncado, String base) {
        String b = safe(base);
        if (!truncado) return b;
        return (b.isEmpty() ? "" : b + " ")
                + "ATENCIÓN: el detalle fue truncado por seguridad/rendimiento; los totales agregados informados por el motor se conservan.";
    }

    /**
     * Wraps the given rows in a mutable ArrayList; Seccion later copies the list into its own
     * unmodifiable one.
     */
    @SafeVarargs
    private static List<List<String>> filas(List<String>... valores) {
        return new ArrayList<>(Arrays.asList(valores));
    }

    /**
     * Every value passes through safe, so nulls become empty strings, numbers and booleans become
     * their String.valueOf text, and all text is trimmed. Row width equals the argument count.
     */
    private static List<String> fila(Object... valores) {
        List<String> salida = new ArrayList<>(valores.length);
        for (Object valor : valores) salida.add(safe(valor));
        return salida;
    }

    /**
     * Central null-to-empty and trim rule, shared by cells, section titles and notes.
     */
    private static String safe(Object valor) {
        return valor == null ? "" : String.valueOf(valor).trim();
    }
}
