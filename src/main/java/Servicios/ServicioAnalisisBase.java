/*
 * Runs the base analysis for a set of selected subscribers and returns one ResultadoAnalisisBase.
 * ejecutar loads the entity catalog and consolidated events through AnalisisDAO and can rewrite
 * them into one virtual entity per number. It then classifies each event and filters by type,
 * period and custom criteria, builds the summary, contacts, cells and per-entity profiles locally,
 * and hands the filtered list to the statistics, relational, cross-activity, mobility, cluster,
 * findings and chronology services for the chosen families. Relational output feeds cross-activity
 * and clusters, and findings feed chronology, so that order is fixed. The helpers share one key
 * rule: trimmed, upper-cased text, with event numbers first passed through
 * NormalizadorNumeroAbonado.
 */
package Servicios;

import DAO.AnalisisDAO;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsumidorRegistroAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.MetricasPerfilVisualAnalitico;
import Modelo.Analisis.NivelRepresentacionAnalisis;
import Modelo.Analisis.RegistroEventoAnalisis;
import Modelo.Analisis.ResultadoActividadCruzada;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisHallazgos;
import Modelo.Analisis.ResultadoAnalisisRelacional;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Modelo.Analisis.ResumenGprsEntidadAnalitica;
import Modelo.Analisis.ResumenUniversoAnalitico;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.EventoCelda;
import Modelo.FuenteOtra;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ServicioAnalisisBase {

    /**
     * Each collaborator is built once per instance and reused across calls; the class keeps no
     * per-call state in fields, so everything an analysis needs travels through parameters and
     * local variables.
     */
    private final AnalisisDAO analisisDAO = new AnalisisDAO();
    private final NormalizadorNumeroAbonado normalizadorNumero = new NormalizadorNumeroAbonado();
    private final ServicioClasificacionEventoAnalitico clasificador = new ServicioClasificacionEventoAnalitico();
    private final ServicioAnalisisRelacional servicioRelacional = new ServicioAnalisisRelacional();
    private final ServicioAnalisisActividadCruzada servicioActividadCruzada = new ServicioAnalisisActividadCruzada();
    private final ServicioAnalisisMovilidad servicioMovilidad = new ServicioAnalisisMovilidad();
    private final ServicioAnalisisClusters servicioClusters = new ServicioAnalisisClusters();
    private final ServicioAnalisisHallazgos servicioHallazgos = new ServicioAnalisisHallazgos();
    private final ServicioCronologiaAnalitica servicioCronologia = new ServicioCronologiaAnalitica();
    private final ServicioAnalisisEstadisticas servicioEstadisticas = new ServicioAnalisisEstadisticas();
    private final ServicioAuditoria servicioAuditoria = new ServicioAuditoria();
    private final ServicioUniversoAnaliticoUnificado servicioUniversoUnificado = new ServicioUniversoAnaliticoUnificado();
    private final ServicioAnalisisUnificado servicioAnalisisUnificado = new ServicioAnalisisUnificado();

    /**
     * Passes true to the DAO listing, while ejecutar passes false to obtain the catalog it
     * searches for the selected ids.
     */
    public List<EntidadAnalitica> listarEntidadesActivas() {
        return analisisDAO.listarEntidades(true);
    }

    public List<FuenteOtra> listarFuentesOtrasDisponibles() {
        return servicioUniversoUnificado.listarFuentesOtrasDisponibles();
    }

    public ResumenUniversoAnaliticoUnificado resumirUniversoUnificado(ConfiguracionAnalisis configuracion) {
        return servicioUniversoUnificado.resumir(configuracion);
    }

    public ResumenUniversoAnaliticoUnificado resumirUniversoUnificado(ConfiguracionUniversoAnalitico configuracion) {
        return servicioUniversoUnificado.resumir(configuracion);
    }

    public ResultadoAnalisisUnificado ejecutarUnificado(ConfiguracionUniversoAnalitico configuracion) {
        return servicioAnalisisUnificado.ejecutar(configuracion);
    }

    public boolean recorrerUniversoUnificado(ConfiguracionAnalisis configuracion,
                                             ConsumidorRegistroAnalitico consumidor) {
        return servicioUniversoUnificado.recorrer(configuracion, consumidor);
    }

    public boolean recorrerUniversoUnificado(ConfiguracionUniversoAnalitico configuracion,
                                             ConsumidorRegistroAnalitico consumidor) {
        return servicioUniversoUnificado.recorrer(configuracion, consumidor);
    }

    /**
     * The order of steps matters: entities and keys must exist before filtering, filtering before
     * every family, relational before cross-activity and clusters, and setEventos before findings,
     * because the findings service reads the whole result object.
     */
    public ResultadoAnalisisBase ejecutar(ConfiguracionAnalisis configuracion) {
        if (configuracion == null) throw new IllegalArgumentException("La configuración del análisis es obligatoria.");
        configuracion.validar();

        // Las entidades seleccionadas se separan en memoria del catálogo completo.
        List<EntidadAnalitica> todasLasEntidades = analisisDAO.listarEntidades(false);
        // Selected entities keep the order of the configured ids; an id missing from the catalog,
        // or whose entity has an id of zero or less, is dropped here.
        List<EntidadAnalitica> seleccionadas = cargarEntidades(configuracion.getIdsAbonados(), todasLasEntidades);
        // Example: ids [5, 7] with only 5 in the catalog gives one entity against two ids, so the
        // analysis stops instead of running on a partial selection.
        if (seleccionadas.size() != configuracion.getIdsAbonados().size()) {
            throw new IllegalStateException("No pudieron recuperarse todos los abonados seleccionados.");
        }

        // Built from the whole catalog rather than the selection, so a counterparty that is a
        // known but unselected subscriber is labelled ABONADO_CONOCIDO instead of
        // CONTACTO_EXTERNO.
        Map<String, EntidadAnalitica> identidadesConocidas = construirIndiceIdentidadesConocidas(todasLasEntidades);
        List<EventoAnalitico> consolidados = analisisDAO.listarEventosConsolidados(configuracion.getIdsAbonados());
        List<EntidadAnalitica> entidadesAnaliticas = seleccionadas;
        // In POR_NUMERO mode both the entity list and the event list are replaced, so every later
        // step, including the selected keys, works on virtual per-number entities.
        if (configuracion.getNivelRepresentacion() == NivelRepresentacionAnalisis.POR_NUMERO) {
            RepresentacionPorNumero representacion = construirRepresentacionPorNumero(seleccionadas, consolidados);
            entidadesAnaliticas = representacion.entidades;
            consolidados = representacion.eventos;
        }
        // These keys decide which end of an event belongs to the selection when
        // resolverContraparte picks the counterparty.
        Set<String> clavesSeleccionadas = obtenerClaves(entidadesAnaliticas);

        // Clasifica cada evento y lo filtra por tipo, periodo y criterios personalizados.
        // Sin filtros activos se reutiliza la lista consolidada completa.
        int excluidosPeriodoSinFecha = 0;
        // The included types form a set of enum values, so equal size means every type is included
        // and the type test cannot exclude anything.
        boolean incluyeTodosLosTipos = configuracion.getTiposEventoIncluidos().size() == TipoEventoAnalisis.values().length;
        List<CriterioAnalisisPersonalizado> criteriosPersonalizados =
                CacheCriteriosAnalisisPersonalizados.obtener(configuracion);
        // When no filter is active, incluidos is the same list object as consolidados, no copy is
        // made and the clear below is skipped.
        boolean requiereFiltrado = !incluyeTodosLosTipos || !configuracion.isTodoPeriodo()
                || !criteriosPersonalizados.isEmpty();
        // Initial capacity is capped at 65536 so a very large source list does not force a huge
        // allocation up front; the list still grows past it when needed.
        List<EventoAnalitico> incluidos = requiereFiltrado ? new ArrayList<>(Math.min(consolidados.size(), 65536)) : consolidados;
        AcumuladorMetricasComunicacionTecnica acumuladorTecnico = new AcumuladorMetricasComunicacionTecnica();
        for (EventoAnalitico evento : consolidados) {
            // Classification runs before the type test on every event, including those later
            // dropped, and it is stored on the event itself; construirResumen, contacts and GPRS
            // summaries rely on that stored type.
            evento.setTipoAnalitico(clasificador.clasificar(evento));
            if (!configuracion.getTiposEventoIncluidos().contains(evento.getTipoAnalitico())) continue;
            if (!configuracion.isTodoPeriodo()) {
                LocalDateTime momento = evento.getInicioTemporal();
                // Undated events are counted as excluded only when a period is active; with the
                // whole period selected they pass and later appear as invalid dates in the
                // summary.
                if (momento == null) { excluidosPeriodoSinFecha++; continue; }
                // Both bounds are inclusive: an event exactly at desde or at hasta stays, only
                // strictly earlier or later ones are skipped.
                if (momento.isBefore(configuracion.getDesde()) || momento.isAfter(configuracion.getHasta())) continue;
            }
            if (!EvaluadorCriteriosAnalisisPersonalizados.cumple(evento, criteriosPersonalizados)) continue;

            // The technical metrics only ever see events that survived every filter, so they match
            // the events stored in the result.
            acumuladorTecnico.incorporar(evento);
            if (requiereFiltrado) incluidos.add(evento);
        }
        // After the copy the consolidated list is not read again, so emptying it leaves incluidos
        // as the only list holding the filtered events.
        if (requiereFiltrado) consolidados.clear();

        ResumenUniversoAnalitico resumen = construirResumen(entidadesAnaliticas, incluidos, clavesSeleccionadas,
                identidadesConocidas, excluidosPeriodoSinFecha);

        boolean calcularPatrones = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS);
        boolean calcularRelaciones = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES);
        boolean calcularContactos = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.CONTACTOS);
        boolean calcularCoincidenciasTemporales = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES);
        boolean calcularCoincidenciasEspaciales = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES);
        boolean calcularCoincidenciasEspacioTemporales = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
        // Cross activity is computed when either temporal or spatiotemporal coincidences are
        // requested; spatial coincidences alone do not trigger it.
        boolean calcularActividadCruzada = calcularCoincidenciasTemporales || calcularCoincidenciasEspacioTemporales;
        boolean calcularMovilidad = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD);
        boolean calcularPerfiles = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
        boolean calcularRed = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL);
        // Contacts and the multi-relational network both depend on the relational service, not
        // only the relations family.
        boolean requiereRelacional = calcularRelaciones || calcularContactos || calcularRed;

        List<ResultadoContactoAnalitico> contactos = calcularContactos
                ? construirContactos(incluidos, clavesSeleccionadas, identidadesConocidas)
                : Collections.emptyList();
        // Cell rankings are shared by spatial, spatiotemporal and mobility families, so any one of
        // them builds the list once.
        List<ResultadoCeldaAnalitica> celdas = calcularCoincidenciasEspaciales
                || calcularCoincidenciasEspacioTemporales
                || calcularMovilidad
                ? construirCeldas(incluidos)
                : Collections.emptyList();

        boolean calcularMapaCalorEspacial = calcularCoincidenciasEspaciales
                || calcularCoincidenciasEspacioTemporales
                || calcularMovilidad;
        // For heat-map families without profiles, construction still runs but with individual
        // profiles off, which yields no summaries and only the global geographic metrics under key
        // 0.
        ConstruccionPerfilesHistoricos construccionPerfiles = calcularPerfiles || calcularMapaCalorEspacial
                ? construirResumenesYMetricasEntidades(
                        entidadesAnaliticas, incluidos, calcularPerfiles)
                : ConstruccionPerfilesHistoricos.vacia();
        List<ResumenEntidadAnalitica> resumenesEntidades = calcularPerfiles
                ? construccionPerfiles.resumenes
                : Collections.emptyList();
        // GPRS summaries are tied to the profiles family only; heat-map families never build them.
        List<ResumenGprsEntidadAnalitica> resumenesGprsEntidades = calcularPerfiles
                ? construirResumenesGprsEntidades(entidadesAnaliticas, incluidos)
                : Collections.emptyList();

        ResultadoAnalisisBase resultado = new ResultadoAnalisisBase();
        resultado.setConfiguracion(configuracion);
        resultado.setEntidades(entidadesAnaliticas);
        resultado.setResumen(resumen);
        resultado.setContactos(contactos);
        resultado.setCeldas(celdas);
        resultado.setResumenesEntidades(resumenesEntidades);
        resultado.setResumenesGprsEntidades(resumenesGprsEntidades);
        // The metrics map comes from construction even when profiles are off, so the cache
        // receives either the key-0 global entry or an empty map from vacia().
        CacheMetricasPerfilesAnalisis.registrarHistorico(
                resultado, construccionPerfiles.metricasPorId);
        CacheMetricasComunicacionTecnicaAnalisis.registrarHistorico(
                resultado, acumuladorTecnico.construir());
        if (calcularPatrones) {
            resultado.setTemporal(servicioEstadisticas.temporal(incluidos));
        }
        if (calcularRelaciones || calcularContactos) {
            resultado.setComunicaciones(servicioEstadisticas.comunicaciones(incluidos));
        }

        // An empty result is kept when relations are not needed, so cross-activity, clusters and
        // the result setter always receive a non-null object.
        ResultadoAnalisisRelacional relacional = new ResultadoAnalisisRelacional();
        if (requiereRelacional) {
            relacional = servicioRelacional.ejecutar(configuracion, entidadesAnaliticas, incluidos);
        }
        resultado.setRelacional(relacional);

        // Same default as the relational result, so the cluster service gets a non-null
        // cross-activity result when coincidences were not requested.
        ResultadoActividadCruzada actividadCruzada = new ResultadoActividadCruzada();
        if (calcularActividadCruzada) {
            actividadCruzada = servicioActividadCruzada.ejecutar(
                    configuracion,
                    entidadesAnaliticas,
                    incluidos,
                    relacional,
                    calcularCoincidenciasTemporales,
                    calcularCoincidenciasEspacioTemporales,
                    calcularCoincidenciasTemporales);
        }
        resultado.setActividadCruzada(actividadCruzada);
        if (calcularMovilidad) {
            resultado.setMovilidad(servicioMovilidad.ejecutar(entidadesAnaliticas, incluidos));
        }
        if (calcularRed) {
            resultado.setClusters(servicioClusters.ejecutar(configuracion, entidadesAnaliticas,
                    incluidos, relacional, actividadCruzada));
        }

        // Set before findings run, because the findings service reads the events from the result
        // it is given.
        resultado.setEventos(incluidos);
        if (calcularPerfiles) {
            // Chronology takes both the result and the findings, so it must follow the findings
            // call.
            ResultadoAnalisisHallazgos hallazgos = servicioHallazgos.ejecutar(resultado);
            resultado.setHallazgos(hallazgos);
            resultado.setCronologia(servicioCronologia.ejecutar(resultado, hallazgos));
        }
        // Auditing runs last so the message can report the counts of findings and chronology
        // entries.
        registrarAuditoria(configuracion, resumen, resultado);
        return resultado;
    }

    /**
     * Builds an id index from the catalog, ignoring null entities and ids of zero or less; a later
     * catalog entry with the same id replaces an earlier one. Output follows the order of the
     * requested ids, skips null or unknown ids, and repeats an entity if its id is requested
     * twice.
     */
    private List<EntidadAnalitica> cargarEntidades(Collection<Long> ids, List<EntidadAnalitica> disponibles) {
        LinkedHashMap<Long, EntidadAnalitica> porId = new LinkedHashMap<>();
        if (disponibles != null) {
            for (EntidadAnalitica entidad : disponibles) {
                if (entidad != null && entidad.getIdAbonado() > 0) porId.put(entidad.getIdAbonado(), entidad);
            }
        }
        List<EntidadAnalitica> salida = new ArrayList<>();
        if (ids != null) {
            for (Long id : ids) {
                EntidadAnalitica entidad = id == null ? null : porId.get(id);
                if (entidad != null) salida.add(entidad);
            }
        }
        return salida;
    }

    /**
     * Maps every normalized numeric key of every catalog entity to that entity; an empty key can
     * be stored, but resolverContraparte returns before looking up an empty key.
     */
    private Map<String, EntidadAnalitica> construirIndiceIdentidadesConocidas(List<EntidadAnalitica> entidades) {
        Map<String, EntidadAnalitica> indice = new HashMap<>();
        if (entidades == null) return indice;
        // En caso de colisión se conserva la primera entidad de la lista.
        for (EntidadAnalitica entidad : entidades) {
            if (entidad == null) continue;
            for (String clave : entidad.getClavesNumericas()) indice.putIfAbsent(normalizarClave(clave), entidad);
        }
        return indice;
    }

    /**
     * Insertion order is kept and duplicates collapse, so two entities sharing a number contribute
     * that key once; blank keys are never added.
     */
    private Set<String> obtenerClaves(List<EntidadAnalitica> entidades) {
        LinkedHashSet<String> salida = new LinkedHashSet<>();
        if (entidades == null) return salida;
        for (EntidadAnalitica entidad : entidades) {
            if (entidad == null) continue;
            for (String clave : entidad.getClavesNumericas()) {
                String normalizada = normalizarClave(clave);
                if (!normalizada.isEmpty()) salida.add(normalizada);
            }
        }
        return salida;
    }

    /** Agrupa las filas por identificador de evento y acumula sus relaciones con abonados. */
    private List<EventoAnalitico> consolidarEventos(List<RegistroEventoAnalisis> filas) {
        LinkedHashMap<Integer, EventoAnalitico> porId = new LinkedHashMap<>();
        if (filas == null) return new ArrayList<>();
        for (RegistroEventoAnalisis fila : filas) {
            // Rows without an event or with a missing or non-positive event id are ignored rather
            // than grouped under a bogus key.
            if (fila == null || fila.getEvento() == null
                    || fila.getEvento().getIdEvento() == null
                    || fila.getEvento().getIdEvento() <= 0) continue;
            int idEvento = fila.getEvento().getIdEvento();
            EventoAnalitico evento = porId.get(idEvento);
            if (evento == null) {
                evento = new EventoAnalitico();
                evento.setEvento(fila.getEvento());
                porId.put(idEvento, evento);
            }
            // When several rows share an event id, the first row sets the event and every row,
            // including that first one, adds its subscriber relation and import source type, so
            // one event can end up related to several subscribers.
            evento.agregarRelacionAbonado(fila.getIdAbonado(), fila.getOrigenAsignacion());
            evento.agregarTipoFuenteImportacion(fila.getTipoFuenteImportacion());
        }
        return new ArrayList<>(porId.values());
    }

    /**
     * Turns each subscriber into one virtual entity per distinct normalized number key and
     * redistributes event relations onto those virtual ids. Example: subscriber 12 with keys 600
     * and 700 and principal key 700 yields two virtual entities, the second being its principal.
     */
    private RepresentacionPorNumero construirRepresentacionPorNumero(
            List<EntidadAnalitica> entidadesOrigen,
            List<EventoAnalitico> eventosOrigen) {
        List<EntidadAnalitica> entidadesNumero = new ArrayList<>();
        LinkedHashMap<Long, LinkedHashMap<String, EntidadAnalitica>> porAbonado = new LinkedHashMap<>();
        LinkedHashMap<Long, EntidadAnalitica> principalPorAbonado = new LinkedHashMap<>();
        // Virtual ids are taken from this counter and it is decremented after each use, so every
        // virtual entity in one call gets a distinct id.
        long idAnalitico = 9223372036853775807L;
        if (entidadesOrigen != null) {
            for (EntidadAnalitica origen : entidadesOrigen) {
                if (origen == null || origen.getIdAbonado() <= 0) continue;
                LinkedHashMap<String, EntidadAnalitica> porClave = new LinkedHashMap<>();
                Map<String, String> numeros = origen.getNumerosPorClave();
                if (numeros != null) {
                    for (Map.Entry<String, String> numero : numeros.entrySet()) {
                        String clave = normalizarClave(numero.getKey());
                        // Keys that collapse to the same normalized text, such as " 600" and
                        // "600", create only one virtual entity.
                        if (clave.isEmpty() || porClave.containsKey(clave)) continue;
                        EntidadAnalitica virtual = crearEntidadNumerica(origen, idAnalitico--, clave, numero.getValue());
                        porClave.put(clave, virtual);
                        entidadesNumero.add(virtual);
                        if (normalizarClave(origen.getClavePrincipal()).equals(clave)) {
                            principalPorAbonado.put(origen.getIdAbonado(), virtual);
                        }
                    }
                }
                // A subscriber with no usable numbers still gets one virtual entity, keyed by its
                // principal key or, if that is blank, by ABONADO_ followed by its id, so its
                // events are not lost.
                if (porClave.isEmpty()) {
                    String clave = normalizarClave(origen.getClavePrincipal());
                    if (clave.isEmpty()) clave = "ABONADO_" + origen.getIdAbonado();
                    EntidadAnalitica virtual = crearEntidadNumerica(origen, idAnalitico--, clave, origen.getNumeroPrincipal());
                    porClave.put(clave, virtual);
                    entidadesNumero.add(virtual);
                    principalPorAbonado.put(origen.getIdAbonado(), virtual);
                } else if (!principalPorAbonado.containsKey(origen.getIdAbonado())) {
                    principalPorAbonado.put(origen.getIdAbonado(), porClave.values().iterator().next());
                }
                porAbonado.put(origen.getIdAbonado(), porClave);
            }
        }

        List<EventoAnalitico> eventosNumero = new ArrayList<>();
        if (eventosOrigen != null) {
            for (EventoAnalitico original : eventosOrigen) {
                if (original == null || original.getEvento() == null) continue;
                EventoAnalitico copia = new EventoAnalitico();
                copia.setEvento(original.getEvento());
                // The copied type is later overwritten, because ejecutar classifies every event
                // again after this method returns.
                copia.setTipoAnalitico(original.getTipoAnalitico());
                for (String fuente : original.getTiposFuenteImportacion()) {
                    copia.agregarTipoFuenteImportacion(fuente);
                }

                // Origin and destination go through the same normalization as the virtual keys, so
                // a raw event number can be matched against the keys of each related subscriber.
                String claveOrigen = normalizarClave(normalizadorNumero.normalizar(original.getEvento().getOrigen()));
                String claveDestino = normalizarClave(normalizadorNumero.normalizar(original.getEvento().getDestino()));
                // Each original relation is resolved separately. Example: an event related to
                // subscriber 12 with origin 600 and destination 999 is related to the 600 virtual
                // entity with POR_NUMERO:ORIGEN; if neither end matched, it would go to the
                // principal.
                for (Long idOrigen : original.getIdsAbonadosRelacionados()) {
                    LinkedHashMap<String, EntidadAnalitica> variantes = porAbonado.get(idOrigen);
                    if (variantes == null || variantes.isEmpty()) continue;
                    boolean determinada = false;
                    EntidadAnalitica porOrigen = variantes.get(claveOrigen);
                    if (porOrigen != null) {
                        copia.agregarRelacionAbonado(porOrigen.getIdAbonado(),
                                origenAsignacionNumero(original, idOrigen, "ORIGEN"));
                        determinada = true;
                    }
                    EntidadAnalitica porDestino = variantes.get(claveDestino);
                    // Because each key maps to one virtual entity, this check only matters when
                    // origin and destination normalize to the same key, and it prevents relating
                    // the event twice.
                    if (porDestino != null && (porOrigen == null
                            || porDestino.getIdAbonado() != porOrigen.getIdAbonado())) {
                        copia.agregarRelacionAbonado(porDestino.getIdAbonado(),
                                origenAsignacionNumero(original, idOrigen, "DESTINO"));
                        determinada = true;
                    }
                    if (!determinada) {
                        // Sin coincidencia por origen ni destino, el evento se asigna
                        // a la entidad numérica principal del abonado.
                        EntidadAnalitica principal = principalPorAbonado.get(idOrigen);
                        if (principal != null) {
                            copia.agregarRelacionAbonado(principal.getIdAbonado(),
                                    origenAsignacionNumero(original, idOrigen, "PRINCIPAL_NO_DETERMINABLE"));
                        }
                    }
                }
                // Every valid event is kept even when none of its subscribers is in the selection,
                // in which case the copy has no relations.
                eventosNumero.add(copia);
            }
        }
        return new RepresentacionPorNumero(entidadesNumero, eventosNumero);
    }

    /**
     * The display number falls back to the key when the given number is blank, and the key is
     * registered as a known number so the virtual entity's numeric keys include it.
     */
    private EntidadAnalitica crearEntidadNumerica(EntidadAnalitica origen, long idAnalitico,
                                                 String clave, String numeroMostrado) {
        EntidadAnalitica virtual = new EntidadAnalitica();
        virtual.setIdAbonado(idAnalitico);
        // The origin id is copied from the source entity's own origin field, not from its
        // subscriber id.
        virtual.setIdAbonadoOrigen(origen.getIdAbonadoOrigen());
        virtual.setRepresentacionNumerica(true);
        virtual.setNumeroPrincipal(limpiar(numeroMostrado).isEmpty() ? clave : numeroMostrado);
        virtual.setClavePrincipal(clave);
        virtual.setAliasDescriptivo(origen.getAliasDescriptivo());
        virtual.setActivo(origen.isActivo());
        virtual.agregarNumeroConocido(clave, virtual.getNumeroPrincipal());
        return virtual;
    }

    /**
     * Produces text like POR_NUMERO:DESTINO|<previous assignment>. The direction count in
     * AcMetricasPerfilHistorico searches this whole string for ORIGEN before DESTINO, so the
     * appended previous assignment also takes part in that test.
     */
    private String origenAsignacionNumero(EventoAnalitico evento, Long idAbonadoOrigen, String criterio) {
        String base = "";
        if (evento != null && idAbonadoOrigen != null) {
            String valor = evento.getOrigenAsignacionPorAbonado().get(idAbonadoOrigen);
            base = limpiar(valor);
        }
        return "POR_NUMERO:" + criterio + (base.isEmpty() ? "" : "|" + base);
    }

    /**
     * Counts in one pass over the filtered events: events per type, distinct cells and localities,
     * coordinate, cell and date presence, the first and last start times, and distinct
     * counterparties of each kind.
     */
    private ResumenUniversoAnalitico construirResumen(List<EntidadAnalitica> entidades,
                                                     List<EventoAnalitico> eventos,
                                                     Set<String> clavesSeleccionadas,
                                                     Map<String, EntidadAnalitica> identidadesConocidas,
                                                     int excluidosPeriodoSinFecha) {
        ResumenUniversoAnalitico resumen = new ResumenUniversoAnalitico();
        resumen.setEntidades(entidades == null ? 0 : entidades.size());
        resumen.setEventos(eventos == null ? 0 : eventos.size());
        resumen.setExcluidosPorPeriodoSinFechaValida(excluidosPeriodoSinFecha);
        EnumMap<TipoEventoAnalisis, Integer> porTipo = new EnumMap<>(TipoEventoAnalisis.class);
        // Every type starts at zero so the per-type getters below never receive null for a type
        // absent from the events.
        for (TipoEventoAnalisis tipo : TipoEventoAnalisis.values()) porTipo.put(tipo, 0);
        LinkedHashSet<String> celdas = new LinkedHashSet<>();
        LinkedHashSet<String> localidades = new LinkedHashSet<>();
        LinkedHashSet<String> contactosExternos = new LinkedHashSet<>();
        LinkedHashSet<String> abonadosContraparte = new LinkedHashSet<>();
        int conCoordenadas = 0;
        int sinCoordenadas = 0;
        int conCelda = 0;
        int sinCelda = 0;
        int fechasValidas = 0;
        int fechasInvalidas = 0;
        LocalDateTime primero = null;
        LocalDateTime ultimo = null;
        if (eventos != null) {
            for (EventoAnalitico eventoAnalitico : eventos) {
                TipoEventoAnalisis tipo = eventoAnalitico.getTipoAnalitico();
                porTipo.put(tipo, porTipo.get(tipo) + 1);
                EventoCelda evento = eventoAnalitico.getEvento();
                String celda = limpiar(evento.getIdCelda());
                if (celda.isEmpty()) sinCelda++;
                else {
                    conCelda++;
                    // Cells and localities are counted case-insensitively, since both are
                    // upper-cased before entering the sets.
                    celdas.add(mayusculas(celda));
                }
                String localidad = limpiar(evento.getLocalidad());
                if (!localidad.isEmpty()) localidades.add(mayusculas(localidad));
                // Coordinates are valid only when both parse as finite numbers and lie within
                // latitude ±90 and longitude ±180.
                if (coordenadasValidas(evento.getLatitud(), evento.getLongitud())) conCoordenadas++;
                else sinCoordenadas++;
                LocalDateTime momento = eventoAnalitico.getInicioTemporal();
                if (momento == null) fechasInvalidas++;
                else {
                    fechasValidas++;
                    if (primero == null || momento.isBefore(primero)) primero = momento;
                    if (ultimo == null || momento.isAfter(ultimo)) ultimo = momento;
                }
                // Unlike construirContactos, the summary resolves counterparties for every event
                // type, so GPRS or other events with a counterparty also add to these distinct
                // counts.
                Contraparte contraparte = resolverContraparte(evento, clavesSeleccionadas, identidadesConocidas);
                if (contraparte == null) continue;
                if (contraparte.tipo == ResultadoContactoAnalitico.TipoContraparte.CONTACTO_EXTERNO) {
                    contactosExternos.add(contraparte.clave);
                } else {
                    abonadosContraparte.add(contraparte.clave);
                }
            }
        }
        resumen.setLlamadas(porTipo.get(TipoEventoAnalisis.LLAMADA));
        resumen.setSms(porTipo.get(TipoEventoAnalisis.SMS));
        resumen.setGprs(porTipo.get(TipoEventoAnalisis.GPRS));
        resumen.setOtros(porTipo.get(TipoEventoAnalisis.OTRO));
        resumen.setContactosExternos(contactosExternos.size());
        resumen.setAbonadosConocidosContraparte(abonadosContraparte.size());
        resumen.setCeldas(celdas.size());
        resumen.setLocalidades(localidades.size());
        resumen.setEventosConCoordenadas(conCoordenadas);
        resumen.setEventosSinCoordenadas(sinCoordenadas);
        resumen.setEventosConCelda(conCelda);
        resumen.setEventosSinCelda(sinCelda);
        resumen.setFechasValidas(fechasValidas);
        resumen.setFechasInvalidas(fechasInvalidas);
        resumen.setPrimerEvento(primero);
        resumen.setUltimoEvento(ultimo);
        return resumen;
    }

    /**
     * Groups calls and SMS by counterparty key; the first event seen sets the display label and
     * type. Sorting is by event count descending, then label ignoring case: contacts with 5, 5 and
     * 9 events come out 9 first, then the two 5s in alphabetical label order.
     */
    private List<ResultadoContactoAnalitico> construirContactos(List<EventoAnalitico> eventos,
                                                               Set<String> clavesSeleccionadas,
                                                               Map<String, EntidadAnalitica> identidadesConocidas) {
        LinkedHashMap<String, ResultadoContactoAnalitico> porClave = new LinkedHashMap<>();
        if (eventos != null) for (EventoAnalitico eventoAnalitico : eventos) {
            TipoEventoAnalisis tipo = eventoAnalitico.getTipoAnalitico();
            if (tipo != TipoEventoAnalisis.LLAMADA && tipo != TipoEventoAnalisis.SMS) continue;
            Contraparte contraparte = resolverContraparte(eventoAnalitico.getEvento(), clavesSeleccionadas, identidadesConocidas);
            if (contraparte == null) continue;
            ResultadoContactoAnalitico resultado = porClave.get(contraparte.clave);
            if (resultado == null) {
                resultado = new ResultadoContactoAnalitico();
                resultado.setClaveNormalizada(contraparte.clave);
                resultado.setNumeroMostrado(contraparte.etiqueta);
                resultado.setTipoContraparte(contraparte.tipo);
                porClave.put(contraparte.clave, resultado);
            }
            resultado.registrarEvento(tipo, eventoAnalitico.getInicioTemporal());
        }
        List<ResultadoContactoAnalitico> salida = new ArrayList<>(porClave.values());
        salida.sort(Comparator.comparingInt(ResultadoContactoAnalitico::getEventos)
                .reversed()
                .thenComparing(ResultadoContactoAnalitico::getNumeroMostrado, String.CASE_INSENSITIVE_ORDER));
        return salida;
    }

    /**
     * Groups events by cell id together with the raw trimmed coordinates, so one cell id reported
     * with two different coordinate strings yields two rows; events without a cell are skipped.
     */
    private List<ResultadoCeldaAnalitica> construirCeldas(List<EventoAnalitico> eventos) {
        LinkedHashMap<String, ResultadoCeldaAnalitica> porClave = new LinkedHashMap<>();
        int totalEventos = eventos == null ? 0 : eventos.size();
        if (eventos != null) for (EventoAnalitico eventoAnalitico : eventos) {
            EventoCelda evento = eventoAnalitico.getEvento();
            String idCelda = limpiar(evento.getIdCelda());
            if (idCelda.isEmpty()) continue;
            String clave = mayusculas(idCelda) + "|" + limpiar(evento.getLatitud()) + "|" + limpiar(evento.getLongitud());
            ResultadoCeldaAnalitica resultado = porClave.get(clave);
            if (resultado == null) {
                resultado = new ResultadoCeldaAnalitica();
                resultado.setIdCelda(idCelda);
                resultado.setLocalidad(evento.getLocalidad());
                resultado.setProvincia(evento.getProvincia());
                porClave.put(clave, resultado);
            }
            resultado.registrarEvento(eventoAnalitico.getEvento().getIdEvento(), eventoAnalitico.getInicioTemporal());
        }
        List<ResultadoCeldaAnalitica> salida = new ArrayList<>(porClave.values());
        for (ResultadoCeldaAnalitica celda : salida) {
            // The percentage is over all included events, including those without a cell, so rows
            // can sum below 100. Example: a cell with 50 of 200 events gets 25.0.
            celda.setPorcentaje(totalEventos <= 0 ? 0 : (celda.getEventos() * 100.0) / totalEventos);
        }
        salida.sort(Comparator.comparingInt(ResultadoCeldaAnalitica::getEventos)
                .reversed()
                .thenComparing(ResultadoCeldaAnalitica::getIdCelda, String.CASE_INSENSITIVE_ORDER));
        return salida;
    }

    /**
     * The global accumulator under id 0 records geography for every event whatever the flag;
     * per-subscriber summaries and metrics exist only when individual profiles are requested.
     * Entities with ids of zero or less are skipped, so key 0 stays reserved for the global entry.
     */
    private ConstruccionPerfilesHistoricos construirResumenesYMetricasEntidades(
            List<EntidadAnalitica> entidades,
            List<EventoAnalitico> eventos,
            boolean incluirPerfilesIndividuales) {
        LinkedHashMap<Long, ResumenEntidadAnalitica> porId = new LinkedHashMap<>();
        LinkedHashMap<Long, AcMetricasPerfilHistorico> metricas = new LinkedHashMap<>();
        AcMetricasPerfilHistorico metricasGlobales = new AcMetricasPerfilHistorico(0L);
        if (incluirPerfilesIndividuales && entidades != null) for (EntidadAnalitica entidad : entidades) {
            if (entidad == null || entidad.getIdAbonado() <= 0) continue;
            ResumenEntidadAnalitica resumen = new ResumenEntidadAnalitica();
            resumen.setIdAbonado(entidad.getIdAbonado());
            resumen.setEtiqueta(entidad.getEtiquetaVisible());
            porId.put(entidad.getIdAbonado(), resumen);
            metricas.put(entidad.getIdAbonado(), new AcMetricasPerfilHistorico(entidad.getIdAbonado()));
        }
        if (eventos != null) for (EventoAnalitico evento : eventos) {
            if (evento == null) continue;
            metricasGlobales.registrarGeografia(evento);
            if (!incluirPerfilesIndividuales) continue;
            // An event related to several selected subscribers is counted once for each of them.
            for (Long idAbonado : evento.getIdsAbonadosRelacionados()) {
                if (idAbonado == null) continue;
                ResumenEntidadAnalitica resumen = porId.get(idAbonado);
                if (resumen != null) resumen.registrarEvento(evento);
                AcMetricasPerfilHistorico ac = metricas.get(idAbonado);
                if (ac != null) ac.registrar(evento);
            }
        }
        LinkedHashMap<Long, MetricasPerfilVisualAnalitico> salidaMetricas = new LinkedHashMap<>();
        salidaMetricas.put(0L, metricasGlobales.construir());
        for (Map.Entry<Long, AcMetricasPerfilHistorico> e : metricas.entrySet()) {
            salidaMetricas.put(e.getKey(), e.getValue().construir());
        }
        return new ConstruccionPerfilesHistoricos(new ArrayList<>(porId.values()), salidaMetricas);
    }

    /**
     * Creates one summary per entity, even those without GPRS activity, then feeds each GPRS event
     * to every related entity that has a summary.
     */
    private List<ResumenGprsEntidadAnalitica> construirResumenesGprsEntidades(List<EntidadAnalitica> entidades, List<EventoAnalitico> eventos) {
        LinkedHashMap<Long, ResumenGprsEntidadAnalitica> porId = new LinkedHashMap<>();
        if (entidades != null) for (EntidadAnalitica entidad : entidades) {
            ResumenGprsEntidadAnalitica resumen = new ResumenGprsEntidadAnalitica();
            resumen.setIdAbonado(entidad.getIdAbonado());
            resumen.setEtiqueta(entidad.getEtiquetaVisible());
            porId.put(entidad.getIdAbonado(), resumen);
        }
        if (eventos != null) for (EventoAnalitico evento : eventos) {
            if (evento.getTipoAnalitico() != TipoEventoAnalisis.GPRS) continue;
            for (Long idAbonado : evento.getIdsAbonadosRelacionados()) {
                ResumenGprsEntidadAnalitica resumen = porId.get(idAbonado);
                if (resumen != null) resumen.registrarEvento(evento);
            }
        }
        return new ArrayList<>(porId.values());
    }

    /**
     * Returns a counterparty only when exactly one end of the event is a selected key: both ends
     * selected or neither gives null. Example: origin 600 selected, destination 999 not, gives key
     * 999; if 999 is in the catalog index the label is that entity's, otherwise the trimmed raw
     * destination, or the key when that is blank.
     */
    private Contraparte resolverContraparte(EventoCelda evento, Set<String> clavesSeleccionadas,
                                           Map<String, EntidadAnalitica> identidadesConocidas) {
        if (evento == null) return null;
        String claveOrigen = normalizadorNumero.normalizar(evento.getOrigen());
        String claveDestino = normalizadorNumero.normalizar(evento.getDestino());
        String origen = normalizarClave(claveOrigen);
        String destino = normalizarClave(claveDestino);
        boolean origenSeleccionado = !origen.isEmpty() && clavesSeleccionadas.contains(origen);
        boolean destinoSeleccionado = !destino.isEmpty() && clavesSeleccionadas.contains(destino);
        if (origenSeleccionado == destinoSeleccionado) return null;
        String claveContraparte = origenSeleccionado ? destino : origen;
        String originalContraparte = origenSeleccionado ? limpiar(evento.getDestino()) : limpiar(evento.getOrigen());
        if (claveContraparte.isEmpty()) return null;

        EntidadAnalitica conocida = identidadesConocidas.get(claveContraparte);
        if (conocida != null) {
            return new Contraparte(claveContraparte, conocida.getEtiquetaVisible(),
                    ResultadoContactoAnalitico.TipoContraparte.ABONADO_CONOCIDO);
        }
        return new Contraparte(claveContraparte, originalContraparte.isEmpty() ? claveContraparte : originalContraparte,
                ResultadoContactoAnalitico.TipoContraparte.CONTACTO_EXTERNO);
    }

    private boolean coordenadasValidas(String latitud, String longitud) {
        Double lat = parsearCoordenada(latitud);
        Double lon = parsearCoordenada(longitud);
        return lat != null && lon != null
                && lat >= -90 && lat <= 90
                && lon >= -180 && lon <= 180;
    }

    private Double parsearCoordenada(String valor) {
        // A decimal comma is accepted: "40,5" parses as 40.5; NaN or infinite values are rejected.
        String limpio = limpiar(valor).replace(',', '.');
        if (limpio.isEmpty()) return null;
        try {
            double numero = Double.parseDouble(limpio);
            return Double.isFinite(numero) ? numero : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Any exception while building the message or registering it is swallowed, so the analysis
     * result is returned either way; the last argument passes the event count.
     */
    private void registrarAuditoria(ConfiguracionAnalisis configuracion,
                                   ResumenUniversoAnalitico resumen,
                                   ResultadoAnalisisBase resultado) {
        try {
            servicioAuditoria.registrar("ANALISIS", "CALCULAR_ANALISIS_BASE",
                    "modo=" + configuracion.getModoAnalisis().name()
                    + "; representacion=" + configuracion.getNivelRepresentacion().name()
                    + "; abonados=" + configuracion.getIdsAbonados()
                    + "; eventos=" + resumen.getEventos()
                    + "; ventana_min=" + configuracion.getVentanaTemporalMinutos()
                    + "; criterio_espacial=" + configuracion.getCriterioEspacial().name()
                    + "; recurrencia_min=" + configuracion.getRecurrenciaMinima()
                    + "; unidad_radio=" + (configuracion.isRadioEnKilometros() ? "KM" : "M")
                    + "; apertura_defecto=" + configuracion.getAperturaPorDefecto()
                    + "; hallazgos=" + resultado.getHallazgos().size()
                    + "; cronologia_relevante=" + resultado.getCronologia().size(),
                    resumen.getEventos());
        } catch (Exception ignorada) {
            // La auditoría nunca impide que el análisis concluya.
        }
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the default locale, so keys compare the same
     * on every machine.
     */
    private String normalizarClave(String clave) {
        return limpiar(clave).toUpperCase(Locale.ROOT);
    }

    private String mayusculas(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Holds the virtual entities and re-related events; null lists are replaced with empty ones so
     * ejecutar can use the fields directly.
     */
    private static final class RepresentacionPorNumero {
        private final List<EntidadAnalitica> entidades;
        private final List<EventoAnalitico> eventos;
        private RepresentacionPorNumero(List<EntidadAnalitica> entidades, List<EventoAnalitico> eventos) {
            this.entidades = entidades == null ? new ArrayList<>() : entidades;
            this.eventos = eventos == null ? new ArrayList<>() : eventos;
        }
    }

    /**
     * Counterparty of one event: normalized key used for grouping, display label, and whether it
     * is a known subscriber or an external contact.
     */
    private static final class Contraparte {
        private final String clave;
        private final String etiqueta;
        private final ResultadoContactoAnalitico.TipoContraparte tipo;

        private Contraparte(String clave, String etiqueta,
                            ResultadoContactoAnalitico.TipoContraparte tipo) {
            this.clave = clave;
            this.etiqueta = etiqueta;
            this.tipo = tipo;
        }
    }

    /**
     * Resúmenes por entidad y métricas visuales por abonado; la clave 0 guarda
     * las métricas geográficas globales.
     */
    private static final class ConstruccionPerfilesHistoricos {
        final List<ResumenEntidadAnalitica> resumenes;
        final Map<Long, MetricasPerfilVisualAnalitico> metricasPorId;

        ConstruccionPerfilesHistoricos(
                List<ResumenEntidadAnalitica> resumenes,
                Map<Long, MetricasPerfilVisualAnalitico> metricasPorId) {
            // Null inputs are replaced with empty collections, so ejecutar can read resumenes and
            // metricasPorId without checking for null.
            this.resumenes = resumenes == null
                    ? Collections.emptyList()
                    : resumenes;
            this.metricasPorId = metricasPorId == null
                    ? Collections.emptyMap()
                    : metricasPorId;
        }

        static ConstruccionPerfilesHistoricos vacia() {
            return new ConstruccionPerfilesHistoricos(
                    Collections.emptyList(), Collections.emptyMap());
        }
    }

    /**
     * Accumulates one subscriber's visual profile: activity by hour and weekday, call and SMS
     * direction, per-cell counts and weighted map points.
     */
    private static final class AcMetricasPerfilHistorico {
        final long idAbonado;
        final int[] horas = new int[24];
        final int[] dias = new int[7];
        long salientes;
        long entrantes;
        long sinDireccion;
        final LinkedHashMap<String, Long> celdas = new LinkedHashMap<>();
        final LinkedHashMap<String, AcPuntoPerfilHistorico> puntos = new LinkedHashMap<>();

        AcMetricasPerfilHistorico(long idAbonado) {
            this.idAbonado = idAbonado;
        }

        void registrar(EventoAnalitico evento) {
            if (evento == null || evento.getEvento() == null) return;
            LocalDateTime momento = evento.getInicioTemporal();
            if (momento != null) {
                horas[momento.getHour()]++;
                // Weekday values run from 1 for Monday to 7 for Sunday, so Sunday lands at index
                // 6.
                dias[momento.getDayOfWeek().getValue() - 1]++;
            }

            TipoEventoAnalisis tipo = evento.getTipoAnalitico();
            if (tipo == TipoEventoAnalisis.LLAMADA
                    || tipo == TipoEventoAnalisis.SMS) {
                String asignacion = evento.getOrigenAsignacionPorAbonado()
                        .get(idAbonado);
                String normalizada = asignacion == null ? ""
                        : asignacion.trim().toUpperCase(Locale.ROOT);
                // ORIGEN is tested first, so an assignment containing both words counts as
                // outgoing; calls and SMS with no assignment count as undetermined, and other
                // types are not counted at all.
                if (normalizada.contains("ORIGEN")) {
                    salientes++;
                } else if (normalizada.contains("DESTINO")) {
                    entrantes++;
                } else {
                    sinDireccion++;
                }
            }

            String celda = evento.getEvento().getIdCelda();
            String claveCelda = celda == null ? ""
                    : celda.trim().toUpperCase(Locale.ROOT);
            if (!claveCelda.isEmpty()) {
                // Cells keep first-seen order and are passed on unsorted.
                celdas.put(claveCelda, celdas.getOrDefault(claveCelda, 0L) + 1L);
            }
            // Per-subscriber recording also feeds that subscriber's own map points, separate from
            // the global accumulator.
            registrarGeografia(evento);
        }

        void registrarGeografia(EventoAnalitico evento) {
            if (evento == null || evento.getEvento() == null) return;
            Double lat = parsearCoordenadaPerfil(
                    evento.getEvento().getLatitud(), -90D, 90D);
            Double lon = parsearCoordenadaPerfil(
                    evento.getEvento().getLongitud(), -180D, 180D);
            if (lat != null && lon != null) {
                // Coordinates are rounded to six decimals for the key, so "40.4168" and "40.41680"
                // fall on the same point and add to its weight.
                String clave = String.format(Locale.ROOT, "%.6f|%.6f",
                        lat, lon);
                AcPuntoPerfilHistorico punto = puntos.get(clave);
                if (punto == null) {
                    punto = new AcPuntoPerfilHistorico(lat, lon);
                    puntos.put(clave, punto);
                }
                punto.peso++;
            }
        }

        MetricasPerfilVisualAnalitico construir() {
            MetricasPerfilVisualAnalitico salida =
                    new MetricasPerfilVisualAnalitico();
            salida.setActividadPorHora(horas);
            salida.setActividadPorDiaSemana(dias);
            salida.setSalientes(salientes);
            salida.setEntrantes(entrantes);
            salida.setDireccionNoDeterminada(sinDireccion);
            salida.setTopCeldas(celdas);
            List<MetricasPerfilVisualAnalitico.PuntoCalorPerfil> heat =
                    new ArrayList<>();
            for (AcPuntoPerfilHistorico p : puntos.values()) {
                // Each point is emitted with its weight in two arguments and zero in the last.
                heat.add(new MetricasPerfilVisualAnalitico.PuntoCalorPerfil(
                        p.latitud, p.longitud, p.peso, p.peso, 0L));
            }
            salida.setPuntosMapaCalor(heat);
            return salida;
        }
    }

    private static final class AcPuntoPerfilHistorico {
        final double latitud;
        final double longitud;
        long peso;

        AcPuntoPerfilHistorico(double latitud, double longitud) {
            this.latitud = latitud;
            this.longitud = longitud;
        }
    }

    /**
     * Unlike parsearCoordenada, this static version also checks the given range, so an
     * out-of-range value returns null instead of a number.
     */
    private static Double parsearCoordenadaPerfil(String valor,
                                                  double minimo,
                                                  double maximo) {
        if (valor == null) return null;
        String t = valor.trim().replace(',', '.');
        if (t.isEmpty()) return null;
        try {
            double n = Double.parseDouble(t);
            return Double.isFinite(n) && n >= minimo && n <= maximo
                    ? n : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

}
