/*
 * Fills a cartographic evidence request from trip-matching results: either one match between two
 * trips, or a set of matches taken from a pattern or a group. For each trip that belongs to the
 * match, it adds sample references or event ids to the request. Each added item is tagged with a
 * segmentation group named after that trip's trimmed id, through
 * ContextoSegmentacionRecorridoAnalitico. The request type becomes RECORRIDO_VIAJE only when
 * enough trips are found or segmented, and COINCIDENCIA_ESPACIO_TEMPORAL otherwise. For sets, the
 * per-trip contextual queries are merged into one exact union attached to the request. All methods
 * are static, keep no state between calls and change the given request in place.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Traslada los viajes implicados en una coincidencia, un grupo o un patrón a la
 * solicitud que se enviará al módulo cartográfico.
 *
 * <p>Cada viaje se asocia a su propio grupo de segmentación y, para conjuntos de
 * viajes, se construye una consulta contextual que une exactamente los viajes
 * encontrados.</p>
 */
public final class ServicioMapaCoincidenciasViajes {

    /**
     * Private constructor so the class cannot be instantiated; it is used only through its static
     * methods.
     */
    private ServicioMapaCoincidenciasViajes() {
    }

    /**
     * @return {@code true} cuando los dos viajes de la coincidencia aparecen en
     *         la segmentación de la solicitud y pueden mostrarse como recorrido.
     */
    public static boolean preparar(ResultadoCoincidenciaViajeAnalitico coincidencia,
                                   SolicitudEvidenciaCartograficaAnalitica solicitud,
                                   Iterable<ResultadoViajeUnificado> unificados,
                                   Iterable<ResultadoViajeAnalitico> generales) {
        // Null inputs return false and leave the request untouched.
        if (coincidencia == null || solicitud == null) {
            return false;
        }

        // The match's own window, event ids and references are copied before any trip-level data,
        // so the request carries them even when neither trip is later found.
        solicitud.setDesde(coincidencia.getDesde());
        solicitud.setHasta(coincidencia.getHasta());
        solicitud.agregarIdsEventos(coincidencia.getIdsEventos());
        solicitud.agregarReferencias(coincidencia.getReferencias());

        // When the match carries an exact contextual query, it is attached to the request and its
        // segmentation is transferred, so its groups also count in the presence check further
        // down.
        ConsultaReferenciasContextualesAnaliticas consultaExacta =
                ContextoConsultaReferenciasResultadoAnalitico.obtener(coincidencia);

        if (consultaExacta != null) {
            ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaExacta);
            ContextoSegmentacionRecorridoAnalitico.transferir(consultaExacta, solicitud);
        }

        if (unificados != null) {
            for (ResultadoViajeUnificado v : unificados) {
                if (v == null) {
                    continue;
                }
                // Only the two trips of the match get a group. Any other trip yields an empty
                // string and is skipped, so unrelated trips in the lists add nothing.
                String grupo = grupoCorrespondiente(coincidencia, v.getIdViaje(), v.getEntidad());
                if (grupo.isEmpty()) {
                    continue;
                }
                // Unified trips contribute their sample references. General trips below contribute
                // event ids instead, because that is what each result type exposes here.
                List<ReferenciaRegistroAnalitico> refs = v.getEvidenciasMuestra();
                solicitud.agregarReferencias(refs);
                ContextoSegmentacionRecorridoAnalitico.asociar(solicitud, refs, grupo);
            }
        }

        if (generales != null) {
            for (ResultadoViajeAnalitico v : generales) {
                if (v == null) {
                    continue;
                }
                String grupo = grupoCorrespondiente(coincidencia, v.getIdViaje(), v.getEntidad());
                if (grupo.isEmpty()) {
                    continue;
                }
                solicitud.agregarIdsEventos(v.getIdsEventos());
                ContextoSegmentacionRecorridoAnalitico.asociarIdsEventos(solicitud, v.getIdsEventos(), grupo);
            }
        }

        // If a trip id is blank, or both ids trim to the same text ignoring case (for example " v1
        // " and "V1"), the two routes cannot be told apart. The type then falls back to
        // COINCIDENCIA_ESPACIO_TEMPORAL, although the references and ids added above stay in the
        // request.
        String grupoA = limpiar(coincidencia.getViajeA());
        String grupoB = limpiar(coincidencia.getViajeB());
        if (grupoA.isEmpty() || grupoB.isEmpty() || grupoA.equalsIgnoreCase(grupoB)) {
            solicitud.setTipo(TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIO_TEMPORAL);
            return false;
        }

        // Collects every segmentation group attached to any reference now in the request, whether
        // it came from the match, from the exact query or from a unified trip. The set removes
        // duplicates.
        Set<String> presentes = new LinkedHashSet<>();
        for (ReferenciaRegistroAnalitico r : solicitud.getReferenciasRegistros()) {
            if (r == null) {
                continue;
            }
            presentes.addAll(ContextoSegmentacionRecorridoAnalitico.gruposPara(solicitud, r.getReferenciaVisible()));
        }
        // Event ids are consulted too, since a trip from the general results brings ids and no
        // references. They are looked up as "G:" plus the id, and null or non-positive ids are
        // skipped.
        for (Integer id : solicitud.getIdsEventos()) {
            if (id != null && id > 0) {
                presentes.addAll(ContextoSegmentacionRecorridoAnalitico.gruposPara(solicitud, "G:" + id));
            }
        }

        // Both groups must be present, compared case-insensitively through igual. If only trip A's
        // group was attached, ambos is false, the type is COINCIDENCIA_ESPACIO_TEMPORAL and the
        // method returns false.
        boolean ambos = contiene(presentes, grupoA) && contiene(presentes, grupoB);
        solicitud.setTipo(ambos
                ? TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE
                : TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIO_TEMPORAL);
        return ambos;
    }

    /**
     * Returns how many of the pattern's trips were found, or 0 on null input. The title and
     * description passed on are used only for the union query.
     */
    public static int prepararPatron(ResultadoPatronViajesCoincidentesAnalitico patron,
                                     SolicitudEvidenciaCartograficaAnalitica solicitud,
                                     Iterable<ResultadoViajeUnificado> unificados,
                                     Iterable<ResultadoViajeAnalitico> generales) {
        if (patron == null || solicitud == null) {
            return 0;
        }
        return prepararConjunto(patron.getOcurrencias(), solicitud, unificados, generales,
                "Patrón de viajes · " + patron.getId(),
                patron.getRepeticiones() + " ocurrencias de un patrón recurrente");
    }

    /**
     * Same as prepararPatron, but for a group: the description quotes the group's entity count
     * instead of a repetition count.
     */
    public static int prepararGrupo(ResultadoGrupoViajesCoincidentesAnalitico grupo,
                                    SolicitudEvidenciaCartograficaAnalitica solicitud,
                                    Iterable<ResultadoViajeUnificado> unificados,
                                    Iterable<ResultadoViajeAnalitico> generales) {
        if (grupo == null || solicitud == null) {
            return 0;
        }
        return prepararConjunto(grupo.getCoincidencias(), solicitud, unificados, generales,
                "Grupo de viajes · " + grupo.getId(),
                grupo.getCantidadEntidades() + " entidades en coincidencia colectiva");
    }

    /**
     * Returns the number of distinct requested trips found in the unified or general results. If
     * the match list is null or empty, it returns 0 without touching the request, not even its
     * type.
     */
    private static int prepararConjunto(List<ResultadoCoincidenciaViajeAnalitico> coincidencias,
                                        SolicitudEvidenciaCartograficaAnalitica solicitud,
                                        Iterable<ResultadoViajeUnificado> unificados,
                                        Iterable<ResultadoViajeAnalitico> generales,
                                        String tituloConsulta,
                                        String descripcion) {
        if (coincidencias == null || coincidencias.isEmpty()) {
            return 0;
        }

        // Both result lists are indexed by the entity-plus-trip key. putIfAbsent keeps the first
        // result when the same trip appears twice.
        Map<String, ResultadoViajeUnificado> porIdUnificado = new LinkedHashMap<>();
        Map<String, ResultadoViajeAnalitico> porIdGeneral = new LinkedHashMap<>();
        if (unificados != null) {
            for (ResultadoViajeUnificado v : unificados) {
                if (v != null) {
                    porIdUnificado.putIfAbsent(claveViaje(v.getEntidad(), v.getIdViaje()), v);
                }
            }
        }
        if (generales != null) {
            for (ResultadoViajeAnalitico v : generales) {
                if (v != null) {
                    porIdGeneral.putIfAbsent(claveViaje(v.getEntidad(), v.getIdViaje()), v);
                }
            }
        }

        // Distinct trips across all matches, in first-seen order. Matches (E1,v1)-(E2,v2) and
        // (E2,v2)-(E3,v3) give three keys, so a trip shared by two matches is counted once. Each
        // value is the trimmed trip id, used as that trip's segmentation group.
        Map<String, String> viajesSolicitados = new LinkedHashMap<>();
        for (ResultadoCoincidenciaViajeAnalitico c : coincidencias) {
            if (c == null) {
                continue;
            }
            registrarViaje(viajesSolicitados, c.getEntidadA(), c.getViajeA());
            registrarViaje(viajesSolicitados, c.getEntidadB(), c.getViajeB());
        }

        List<ConsultaReferenciasContextualesAnaliticas> consultas = new ArrayList<>();
        List<String> grupos = new ArrayList<>();
        LocalDateTime desde = null;
        LocalDateTime hasta = null;
        int encontrados = 0;

        // A requested trip found in neither index is skipped and does not count toward
        // encontrados.
        for (Map.Entry<String, String> e : viajesSolicitados.entrySet()) {
            String clave = e.getKey();
            String grupoViaje = e.getValue();
            ResultadoViajeUnificado u = porIdUnificado.get(clave);
            ResultadoViajeAnalitico g = porIdGeneral.get(clave);
            if (u == null && g == null) {
                continue;
            }
            encontrados++;
            ConsultaReferenciasContextualesAnaliticas consulta;
            // When a trip exists in both lists, the unified result is preferred and the general
            // one is ignored.
            if (u != null) {
                solicitud.agregarReferencias(u.getEvidenciasMuestra());
                ContextoSegmentacionRecorridoAnalitico.asociar(solicitud, u.getEvidenciasMuestra(), grupoViaje);
                // Without a stored query, an exact mobility query is built for the trip's entity
                // over its start and end, and tagged with the trip id. A general-only trip with no
                // stored query still adds event ids but no query.
                consulta = ContextoConsultaReferenciasResultadoAnalitico.obtener(u);
                if (consulta == null) {
                    consulta = ConsultaReferenciasContextualesAnaliticas.viajeMovilidadExacto(
                            "Viaje · " + u.getEntidad(),
                            "Referencias exactas del viaje seleccionado",
                            u.getEntidad(),
                            u.getInicio(),
                            u.getFin()).conIdConjunto(u.getIdViaje());
                }
                // The request window widens to the earliest start and the latest end among found
                // trips. Null bounds are ignored.
                desde = anterior(desde, u.getInicio());
                hasta = posterior(hasta, u.getFin());
            } else {
                solicitud.agregarIdsEventos(g.getIdsEventos());
                ContextoSegmentacionRecorridoAnalitico.asociarIdsEventos(solicitud, g.getIdsEventos(), grupoViaje);
                consulta = ContextoConsultaReferenciasResultadoAnalitico.obtener(g);
                desde = anterior(desde, g.getInicio());
                hasta = posterior(hasta, g.getFin());
            }
            // Queries and groups are appended together, so position i in both lists refers to the
            // same trip when they are passed to unionExacta.
            if (consulta != null) {
                consultas.add(consulta);
                grupos.add(grupoViaje);
            }
        }

        // The window is overwritten even when it is null, which happens when no trip was found.
        // This replaces any window set earlier on the request.
        solicitud.setDesde(desde);
        solicitud.setHasta(hasta);
        // The union is attached only if at least one trip produced a query.
        if (!consultas.isEmpty()) {
            ContextoConsultaReferenciasSolicitud.asociar(solicitud,
                    ConsultaReferenciasContextualesAnaliticas.unionExacta(
                            tituloConsulta,
                            descripcion + " · " + encontrados
                                    + " viajes independientes. Unión exacta de los viajes, sin registros de otros recorridos ni fechas intermedias.",
                            consultas,
                            grupos));
        }
        // Unlike preparar, this only needs two or more found trips for RECORRIDO_VIAJE; it does
        // not check which segmentation groups are present.
        solicitud.setTipo(encontrados >= 2
                ? TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE
                : TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIO_TEMPORAL);
        return encontrados;
    }

    /**
     * Trips with a blank entity or id produce an empty key and are not requested.
     */
    private static void registrarViaje(Map<String, String> viajes, String entidad, String idViaje) {
        String clave = claveViaje(entidad, idViaje);
        if (!clave.isEmpty()) {
            viajes.putIfAbsent(clave, limpiar(idViaje));
        }
    }

    /**
     * Both parts are trimmed and upper-cased with Locale.ROOT so keys match case-insensitively.
     * They are joined by a separator character, so entity "AB" with trip "C" gives a different key
     * from entity "A" with trip "BC".
     */
    private static String claveViaje(String entidad, String idViaje) {
        if (limpiar(entidad).isEmpty() || limpiar(idViaje).isEmpty()) {
            return "";
        }
        return limpiar(entidad).toUpperCase(Locale.ROOT) + "\u001F"
                + limpiar(idViaje).toUpperCase(Locale.ROOT);
    }

    /**
     * Keeps the earlier of the two values; a null candidate leaves the current value.
     * anterior(null, 10:00) gives 10:00, then anterior(10:00, 09:00) gives 09:00.
     */
    private static LocalDateTime anterior(LocalDateTime actual, LocalDateTime candidato) {
        return candidato != null && (actual == null || candidato.isBefore(actual)) ? candidato : actual;
    }

    /**
     * Mirror of anterior that keeps the later value, also ignoring a null candidate.
     */
    private static LocalDateTime posterior(LocalDateTime actual, LocalDateTime candidato) {
        return candidato != null && (actual == null || candidato.isAfter(actual)) ? candidato : actual;
    }

    /**
     * Trip A is checked first. If A and B describe the same trip and entity, the result is always
     * A's trimmed id.
     */
    private static String grupoCorrespondiente(ResultadoCoincidenciaViajeAnalitico c, String idViaje, String entidad) {
        if (igual(idViaje, c.getViajeA()) && igual(entidad, c.getEntidadA())) {
            return limpiar(c.getViajeA());
        }
        if (igual(idViaje, c.getViajeB()) && igual(entidad, c.getEntidadB())) {
            return limpiar(c.getViajeB());
        }
        return "";
    }

    private static boolean contiene(Set<String> grupos, String grupo) {
        for (String presente : grupos) {
            if (igual(presente, grupo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blank first value never matches, so two blank or null values are not treated as equal.
     */
    private static boolean igual(String a, String b) {
        return !limpiar(a).isEmpty() && limpiar(a).equalsIgnoreCase(limpiar(b));
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
