/*
 * Builds a unified synthesis of per-entity profiles, findings and a chronology from a stream of
 * unified analytic records plus an already computed analysis result. A caller gets an Acumulador
 * for the selected subscribers, passes each record to incorporar, and then calls construir with
 * the analysis result. Each record is attributed to profiles keyed either by a known subscriber's
 * canonical "ABONADO:<id>" key or by a normalized number, and each profile tallies counts, dates,
 * cells, places and technical identifiers. construir then adds relation, coincidence and trip
 * counts from the result, turns its sections into findings sorted by date, keeps the earliest
 * 5,000 dated findings as the chronology, and caps visible profiles at 500 and visible findings at
 * 5,000.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasHallazgo;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.MetricasPerfilVisualAnalitico;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.RegistroCronologiaUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoCoincidenciaTemporalUnificada;
import Modelo.Analisis.ResultadoCruceAbonadoFuente;
import Modelo.Analisis.ResultadoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoHallazgoUnificado;
import Modelo.Analisis.ResultadoPatronCompuestoUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.TipoEventoAnalisis;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public final class ServicioSintesisAnaliticaUnificada {
    /**
     * Upper bound on retained profiles for entities that are not selected subscribers; once it is
     * reached, new unknown numbers are dropped and the synthesis is flagged as truncated, while
     * selected subscribers still get a profile.
     */
    private static final int MAX_PERFILES_RETENIDOS = 100_000;
    /**
     * Caps on what construir hands back: visible profiles, materialized findings and chronology
     * entries. The totals reported alongside still count everything.
     */
    private static final int MAX_PERFILES_VISUALES = 500;
    private static final int MAX_HALLAZGOS_VISUALES = 5_000;
    private static final int MAX_CRONOLOGIA_VISUAL = 5_000;
    /**
     * Evidence limits passed to agregarEvidencia: per finding or chronology entry, and per
     * profile, which keeps at most its first two records anyway.
     */
    private static final int MAX_EVIDENCIAS = 8;
    private static final int MAX_EVIDENCIAS_PERFIL = 2;
    /**
     * Ceiling on the distinct IP set per profile, so one profile with very many addresses cannot
     * grow its set without bound.
     */
    private static final int MAX_IP_POR_PERFIL = 2_000;

    /**
     * Shared by every accumulator created from this service instance, because Acumulador is an
     * inner class and reaches it through the outer instance.
     */
    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

    /**
     * Entry point for one synthesis run; the selected subscribers are indexed at once so that
     * later records can be matched to them by id or by number.
     */
    public Acumulador nuevoAcumulador(Collection<EntidadAnalitica> abonadosSeleccionados) {
        return new Acumulador(abonadosSeleccionados);
    }

    /**
     * Holds all mutable state of one run: subscriber indexes built at construction, the profile
     * map filled by incorporar, and the truncation flag. Not meant to be shared across runs, since
     * construir mutates profile counters.
     */
    public final class Acumulador {
        /**
         * Maps each uppercase normalized number or persisted key of a selected subscriber to its
         * entry; a key shared by two subscribers ends up pointing to the one indexed last.
         */
        private final Map<String, EntidadConocida> abonadoPorClave = new HashMap<>();
        private final Map<Long, EntidadConocida> abonadoPorId = new HashMap<>();
        /**
         * Insertion-ordered by first appearance of each canonical key; the profile order shown to
         * the user comes from the sort in construirPerfilesVisuales, not from this map.
         */
        private final LinkedHashMap<String, AcPerfil> perfiles = new LinkedHashMap<>();
        /**
         * Uppercased display name to canonical key, used to match trips and transitions that only
         * carry an entity's visible name; the first profile to claim a name keeps it.
         */
        private final Map<String, String> visibleACanonica = new HashMap<>();
        /**
         * Scratch list reused by every incorporar call to avoid allocating per record; it is
         * cleared at the start of each call, so incorporar must not be called re-entrantly.
         */
        private final List<Participante> participantesTemporales = new ArrayList<>(4);
        private boolean perfilesTruncados;

        private Acumulador(Collection<EntidadAnalitica> abonadosSeleccionados) {
            indexarAbonados(abonadosSeleccionados);
        }

        /**
         * Attributes one record to every distinct participant, then separately to a spatial owner
         * and a technical owner. Null records are ignored. Participants come first from related
         * subscriber ids and then from origin and destination numbers, deduplicated by key, so a
         * subscriber matched both by id and by number is counted once.
         */
        public void incorporar(RegistroAnaliticoUnificado registro) {
            if (registro == null) {
                return;
            }
            participantesTemporales.clear();

            for (Long id : registro.getIdsAbonadosRelacionados()) {
                EntidadConocida conocida = id == null ? null : abonadoPorId.get(id);
                if (conocida != null) {
                    agregarParticipante(participantesTemporales, conocida.participante);
                }
            }

            // Each side prefers the normalized field and falls back to the raw number; an empty
            // result yields no participant for that side.
            Participante origen = resolverNumero(numeroPreferido(registro.getOrigenNormalizado(), registro.getNumeroA()));
            Participante destino = resolverNumero(numeroPreferido(registro.getDestinoNormalizado(), registro.getNumeroB()));
            agregarParticipante(participantesTemporales, origen);
            agregarParticipante(participantesTemporales, destino);

            for (Participante participante : participantesTemporales) {
                AcPerfil perfil = obtenerOCrear(
                        participante.clave,
                        participante.visible,
                        participante.idAbonado,
                        participante.abonadoConocido
                );
                // A null profile means the key was empty or the retention cap refused a new
                // unknown entity; that participant simply loses this record.
                if (perfil == null) {
                    continue;
                }
                // Direction is decided by key equality; when origin and destination resolve to the
                // same key both flags are true and the profile counts the event as undetermined
                // direction.
                boolean esOrigen = origen != null && participante.clave.equals(origen.clave);
                boolean esDestino = destino != null && participante.clave.equals(destino.clave);
                perfil.registrarParticipacion(registro, esOrigen, esDestino);
            }

            // The spatial owner is the origin number for external-source records; for other
            // records it is only assigned when exactly one selected subscriber is related, so
            // records tied to several subscribers add no location to anyone.
            Participante espacial = null;
            if (registro.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                espacial = resolverNumero(numeroPreferido(registro.getOrigenNormalizado(), registro.getNumeroA()));
            } else if (registro.getIdsAbonadosRelacionados().size() == 1) {
                Long id = registro.getIdsAbonadosRelacionados().iterator().next();
                EntidadConocida conocida = abonadoPorId.get(id);
                if (conocida != null) {
                    espacial = conocida.participante;
                }
            }
            if (espacial != null) {
                AcPerfil perfil = obtenerOCrear(espacial.clave, espacial.visible,
                        espacial.idAbonado, espacial.abonadoConocido);
                if (perfil != null) {
                    perfil.registrarEspacio(registro);
                }
            }

            // Technical identifiers (IMEI, IMSI, IP) go to a single owner, chosen by
            // resolverPropietarioTecnico.
            Participante tecnico = resolverPropietarioTecnico(registro);
            if (tecnico != null) {
                AcPerfil perfil = obtenerOCrear(tecnico.clave, tecnico.visible,
                        tecnico.idAbonado, tecnico.abonadoConocido);
                if (perfil != null) {
                    perfil.registrarTecnica(registro);
                }
            }
        }

        /**
         * Order matters: enriquecerPerfiles and construirHallazgosLigeros both increment profile
         * counters, so profiles are only materialized after both have run. A second call on the
         * same accumulator would add relation, coincidence and finding counts again. A null result
         * still yields profiles built from the incorporated records alone.
         */
        public ResultadoSintesisAnaliticaUnificada construir(ResultadoAnalisisUnificado resultado) {
            ResultadoSintesisAnaliticaUnificada salida = new ResultadoSintesisAnaliticaUnificada();
            enriquecerPerfiles(resultado);

            List<CandidatoHallazgo> candidatos = construirHallazgosLigeros(resultado);
            ResultadoCronologiaLimitada cronologia = construirCronologiaLimitada(candidatos);
            List<ResultadoPerfilEntidadUnificado> perfilesDto = construirPerfilesVisuales();
            salida.setPerfiles(perfilesDto);
            registrarMetricasVisuales(resultado, perfilesDto);
            // The reported total may exceed what was retained: with 100,000 profiles retained and
            // a relational section reporting 130,000 observed entities, the total is 130,000, and
            // because at most 500 are visible the flag below is set.
            long totalPerfiles = resultado == null || resultado.getRelacional() == null
                    ? perfiles.size()
                    : Math.max(perfiles.size(),
                    resultado.getRelacional().getTotalEntidadesObservadas());
            salida.setTotalPerfiles(totalPerfiles);
            salida.setPerfilesTruncados(perfilesTruncados || totalPerfiles > perfilesDto.size());

            salida.setTotalHallazgos(candidatos.size());
            // Evaluated on the full candidate list before materialization cuts it to the visible
            // cap; totalHallazgos keeps the full count.
            boolean truncHall = candidatos.size() > MAX_HALLAZGOS_VISUALES;
            salida.setHallazgos(materializarHallazgosVisuales(candidatos));
            salida.setHallazgosTruncados(truncHall);

            // The chronology total counts only findings with some date, so it can be lower than
            // totalHallazgos.
            salida.setTotalCronologia(cronologia.total);
            salida.setCronologia(cronologia.visibles);
            salida.setCronologiaTruncada(cronologia.total > cronologia.visibles.size());
            return salida;
        }

        /**
         * Adds counts computed elsewhere in the analysis to profiles that already exist; entities
         * that have no profile here, whether never seen or dropped by the cap, are silently
         * skipped. Keys are canonized first so a subscriber's number maps to its "ABONADO:<id>"
         * profile.
         */
        private void enriquecerPerfiles(ResultadoAnalisisUnificado resultado) {
            if (resultado == null) {
                return;
            }

            if (resultado.getRelacional() != null) {
                for (ResultadoRelacionDirectaUnificada relacion : resultado.getRelacional().getRelacionesDirectas()) {
                    String a = canonizarClave(relacion.getClaveA());
                    String b = canonizarClave(relacion.getClaveB());
                    incrementarRelacion(a);
                    // A relation whose two ends canonize to the same profile counts once for it,
                    // not twice.
                    if (!b.equals(a)) {
                        incrementarRelacion(b);
                    }
                }
            }

            if (resultado.getActividadTemporalCruzada() != null) {
                for (ResultadoCoincidenciaTemporalUnificada coincidencia
                        : resultado.getActividadTemporalCruzada().getCoincidencias()) {
                    AcPerfil perfil = perfiles.get(canonizarClave(coincidencia.getClaveEntidad()));
                    if (perfil != null) {
                        perfil.coincidenciasTemporales += coincidencia.getOcurrencias();
                    }
                }
            }

            if (resultado.getEspacialMovilidad() != null) {
                for (ResultadoCoincidenciaEspacialUnificada coincidencia
                        : resultado.getEspacialMovilidad().getCoincidenciasEspacialesHistoricas()) {
                    AcPerfil a = perfiles.get(canonizarClave(coincidencia.getClaveA()));
                    AcPerfil b = perfiles.get(canonizarClave(coincidencia.getClaveB()));
                    if (a != null) {
                        a.coincidenciasEspaciales += coincidencia.getOcurrencias();
                    }
                    // Same guard as for relations: when both ends resolve to one profile it gets
                    // the occurrences once.
                    if (b != null && b != a) {
                        b.coincidenciasEspaciales += coincidencia.getOcurrencias();
                    }
                }
                // Current spatio-temporal coincidences add to the same counter as historical ones,
                // so coincidenciasEspaciales is the sum of both lists.
                for (ResultadoCoincidenciaEspacialUnificada coincidencia : resultado.getEspacialMovilidad().getCoincidencias()) {
                    AcPerfil a = perfiles.get(canonizarClave(coincidencia.getClaveA()));
                    AcPerfil b = perfiles.get(canonizarClave(coincidencia.getClaveB()));
                    if (a != null) {
                        a.coincidenciasEspaciales += coincidencia.getOcurrencias();
                    }
                    if (b != null && b != a) {
                        b.coincidenciasEspaciales += coincidencia.getOcurrencias();
                    }
                }

                for (ResultadoTransicionMovilidadUnificada transicion
                        : resultado.getEspacialMovilidad().getTransiciones()) {
                    if (transicion == null) {
                        continue;
                    }
                    // Transitions and trips carry only a display name, so they are matched through
                    // the visible-name index rather than by key.
                    AcPerfil perfil = perfilPorVisible(transicion.getEntidad());
                    if (perfil != null) {
                        // Negative occurrence values are clamped to zero so they cannot reduce the
                        // cell-change count.
                        perfil.cambiosCelda += Math.max(0L, transicion.getOcurrencias());
                    }
                }

                for (ResultadoViajeUnificado viaje : resultado.getEspacialMovilidad().getViajes()) {
                    AcPerfil perfil = perfilPorVisible(viaje.getEntidad());
                    if (perfil != null) {
                        perfil.viajes++;
                    }
                }
            }
        }

        /**
         * Computes detailed visual metrics only for the profiles actually shown, keyed by the
         * DTO's entity key, and registers them with the result in CacheMetricasPerfilesAnalisis.
         * With a null result nothing is registered; with an empty list an empty map is registered.
         */
        private void registrarMetricasVisuales(ResultadoAnalisisUnificado resultado,
                                               List<ResultadoPerfilEntidadUnificado> perfilesDto) {
            if (resultado == null) {
                return;
            }
            LinkedHashMap<String, MetricasPerfilVisualAnalitico> metricas = new LinkedHashMap<>();
            if (perfilesDto != null) {
                for (ResultadoPerfilEntidadUnificado dto : perfilesDto) {
                    if (dto == null) {
                        continue;
                    }
                    AcPerfil acumulado = perfiles.get(dto.getClaveEntidad());
                    if (acumulado == null) {
                        // The DTO key is normally already canonical; the canonized lookup is a
                        // fallback for keys stored in a different form.
                        acumulado = perfiles.get(canonizarClave(dto.getClaveEntidad()));
                    }
                    if (acumulado != null) {
                        metricas.put(dto.getClaveEntidad(), acumulado.construirMetricasVisuales());
                    }
                }
            }
            CacheMetricasPerfilesAnalisis.registrarUnificado(resultado, metricas);
        }

        private List<ResultadoPerfilEntidadUnificado> construirPerfilesVisuales() {
            List<AcPerfil> orden = new ArrayList<>(perfiles.values());
            // Known subscribers first, then profiles with more records, then display name ignoring
            // case; for example, an unknown number with 900 records still comes after a selected
            // subscriber with 3.
            orden.sort(Comparator.comparing(AcPerfil::isAbonadoConocido).reversed()
                    .thenComparing(Comparator.comparingLong(AcPerfil::getRegistros).reversed())
                    .thenComparing(AcPerfil::getVisible, String.CASE_INSENSITIVE_ORDER));

            List<ResultadoPerfilEntidadUnificado> salida = new ArrayList<>();
            for (AcPerfil perfil : orden) {
                // Only the first MAX_PERFILES_VISUALES after sorting are materialized; the rest
                // remain counted in the total.
                if (salida.size() >= MAX_PERFILES_VISUALES) {
                    break;
                }
                salida.add(perfil.construir());
            }
            return salida;
        }


        /**
         * Turns each section of the analysis result into lightweight candidates, applying
         * per-section inclusion rules, and marks involved profiles through marcarHallazgo as a
         * side effect. Returns an empty list for a null result. The list is sorted by first date
         * before returning, and visible ids are assigned later from that sorted position.
         */
        private List<CandidatoHallazgo> construirHallazgosLigeros(
                ResultadoAnalisisUnificado resultado) {
            List<CandidatoHallazgo> salida = new ArrayList<>();
            if (resultado == null) {
                return salida;
            }
            // Minimum occurrences for recurrence-based findings: 2 without configuration,
            // otherwise the configured value raised to at least 1, so a configured 0 behaves as 1.
            int recurrencia = resultado.getConfiguracion() == null
                    ? 2
                    : Math.max(1, resultado.getConfiguracion().getRecurrenciaMinima());
            int correlativo = 1;

            // Every subscriber/external-source crossing becomes a finding, with no recurrence
            // threshold.
            for (ResultadoCruceAbonadoFuente cruce : resultado.getCrucesAbonadoFuente()) {
                CandidatoHallazgo h = nuevoCandidato(correlativo++, "Cruce entre universos",
                        "Abonado observado en OTRAS FUENTES");
                h.setEntidades(cruce.getAbonadoVisible());
                h.setPrimera(cruce.getPrimera());
                h.setUltima(cruce.getUltima());
                h.setDescripcion("La numeración de un abonado seleccionado aparece también en una fuente externa sin convertir ese registro en GENERAL.");
                h.setCriterios(cruce.getFuenteVisible() + " · "
                        + cruce.getRegistrosCoincidentes() + " registro(s) · número observado "
                        + cruce.getNumeroObservado());
                copiar(cruce.getEvidenciasMuestra(), h);
                salida.add(h);
                // Builds the same "ABONADO:<id>" key that indexarAbonados uses, so the selected
                // subscriber's profile is credited.
                marcarHallazgo("ABONADO:" + cruce.getIdAbonado());
            }

            if (resultado.getRelacional() != null) {
                for (ResultadoRelacionDirectaUnificada relacion
                        : resultado.getRelacional().getRelacionesDirectas()) {
                    // Only relations that appear in both the call/SMS/GPRS data and the external
                    // sources qualify; relations seen in one universe alone are skipped.
                    if (!relacion.cruzaUniversos()) {
                        continue;
                    }
                    CandidatoHallazgo h = nuevoCandidato(correlativo++, "Relaciones",
                            "Relación presente en ambos repositorios");
                    h.setEntidades(relacion.getEntidadA() + " / " + relacion.getEntidadB());
                    h.setPrimera(relacion.getPrimera());
                    h.setUltima(relacion.getUltima());
                    h.setDescripcion("La misma relación numérica posee referencias en LLAMADAS/SMS/GPRS y en OTRAS FUENTES.");
                    h.setCriterios(relacion.getRegistrosLlamadasSmsGprs() + " registro(s) GENERAL · "
                            + relacion.getRegistrosOtrasFuentes() + " registro(s) OTRAS FUENTES");
                    copiar(relacion.getEvidenciasMuestra(), h);
                    salida.add(h);
                    marcarHallazgo(canonizarClave(relacion.getClaveA()));
                    marcarHallazgo(canonizarClave(relacion.getClaveB()));
                }
            }

            if (resultado.getActividadTemporalCruzada() != null) {
                for (ResultadoCoincidenciaTemporalUnificada coincidencia
                        : resultado.getActividadTemporalCruzada().getCoincidencias()) {
                    // Temporal coincidences qualify either by crossing universes, regardless of
                    // count, or by reaching the recurrence threshold; with threshold 2, a
                    // non-crossing coincidence with 1 occurrence is skipped.
                    if (!coincidencia.isCruceEntreUniversos()
                            && coincidencia.getOcurrencias() < recurrencia) {
                        continue;
                    }
                    CandidatoHallazgo h = nuevoCandidato(correlativo++, "Temporal",
                            coincidencia.isCruceEntreUniversos()
                                    ? "Misma entidad observada en ambos repositorios"
                                    : "Recurrencia temporal entre fuentes externas");
                    h.setEntidades(coincidencia.getEntidadVisible());
                    h.setPrimera(coincidencia.getPrimera());
                    h.setUltima(coincidencia.getUltima());
                    h.setDescripcion("La misma identidad numérica fue observada en contextos distintos dentro de la ventana temporal configurada.");
                    h.setCriterios(coincidencia.getOcurrencias() + " coincidencia(s) · "
                            + coincidencia.getContextosVisible()
                            + " · diferencia mínima "
                            + coincidencia.getDiferenciaMinimaSegundos() + " s");
                    copiar(coincidencia.getEvidenciasMuestra(), h);
                    salida.add(h);
                    marcarHallazgo(canonizarClave(coincidencia.getClaveEntidad()));
                }
            }

            if (resultado.getEspacialMovilidad() != null) {
                for (ResultadoCoincidenciaEspacialUnificada coincidencia
                        : resultado.getEspacialMovilidad().getCoincidenciasEspacialesHistoricas()) {
                    // Historical spatial coincidences need the recurrence threshold even when they
                    // cross universes; no simultaneity is required.
                    if (coincidencia.getOcurrencias() < recurrencia) {
                        continue;
                    }
                    CandidatoHallazgo h = nuevoCandidato(correlativo++, "Espacial histórica",
                            coincidencia.getTipo().getTextoVisible()
                                    + " recurrente");
                    h.setEntidades(coincidencia.getEntidadesVisible());
                    h.setPrimera(coincidencia.getPrimera());
                    h.setUltima(coincidencia.getUltima());
                    h.setDescripcion("Dos identidades comparten contexto espacial histórico. No se exige simultaneidad entre las observaciones.");
                    h.setCriterios(coincidencia.getOcurrencias() + " contexto(s) · "
                            + coincidencia.getContextosVisible());
                    h.setConsultaReferencias(
                            ContextoConsultaReferenciasResultadoAnalitico.obtener(
                                    coincidencia));
                    copiar(coincidencia.getEvidenciasMuestra(), h);
                    salida.add(h);
                    marcarHallazgo(canonizarClave(coincidencia.getClaveA()));
                    marcarHallazgo(canonizarClave(coincidencia.getClaveB()));
                }
                for (ResultadoCoincidenciaEspacialUnificada coincidencia
                        : resultado.getEspacialMovilidad().getCoincidencias()) {
                    // Spatio-temporal co-presence uses the same threshold; both involved profiles
                    // are credited below.
                    if (coincidencia.getOcurrencias() < recurrencia) {
                        continue;
                    }
                    CandidatoHallazgo h = nuevoCandidato(correlativo++, "Espacio-tiempo",
                            coincidencia.getTipo().getTextoVisible()
                                    + " recurrente");
                    h.setEntidades(coincidencia.getEntidadesVisible());
                    h.setPrimera(coincidencia.getPrimera());
                    h.setUltima(coincidencia.getUltima());
                    h.setDescripcion("Dos identidades presentan co-presencia espacio-temporal recurrente según el criterio espacial calculado automáticamente.");
                    h.setCriterios(coincidencia.getOcurrencias() + " episodio(s) · "
                            + coincidencia.getContextosVisible()
                            + " · diferencia mínima "
                            + coincidencia.getDiferenciaMinimaSegundos() + " s");
                    h.setConsultaReferencias(
                            ContextoConsultaReferenciasResultadoAnalitico.obtener(
                                    coincidencia));
                    copiar(coincidencia.getEvidenciasMuestra(), h);
                    salida.add(h);
                    marcarHallazgo(canonizarClave(coincidencia.getClaveA()));
                    marcarHallazgo(canonizarClave(coincidencia.getClaveB()));
                }
                for (ResultadoViajeUnificado viaje
                        : resultado.getEspacialMovilidad().getViajes()) {
                    // Every trip is reported; a positive compatibility-alert count only switches
                    // the wording of type and description. The trip's profile is credited through
                    // its visible name, since trips carry no key.
                    CandidatoHallazgo h = nuevoCandidato(correlativo++, "Movilidad",
                            viaje.getAlertasCompatibilidad() > 0
                                    ? "Desplazamiento con compatibilidad "
                                    + "espacio-temporal a revisar"
                                    : "Viaje / desplazamiento relevante");
                    h.setEntidades(viaje.getEntidad());
                    h.setPrimera(viaje.getInicio());
                    h.setUltima(viaje.getFin());
                    h.setDescripcion(viaje.getAlertasCompatibilidad() > 0
                            ? "Se observó un desplazamiento relevante con uno o más tramos cuya velocidad mínima necesaria requiere revisión. BELDELOR no atribuye automáticamente la causa."
                            : "Se observó una secuencia geográfica compatible con un desplazamiento relevante. Los huecos temporales permanecen expresamente como intervalos sin observación.");
                    h.setCriterios(viaje.getRecorridoVisible()
                            + " · distancia acumulada " + viaje.getDistanciaAcumuladaVisible()
                            + " · " + viaje.getTramos() + " tramo(s) · "
                            + viaje.getIntervalosSinObservacion()
                            + " intervalo(s) extenso(s) sin observación");
                    h.setConsultaReferencias(
                            ContextoConsultaReferenciasResultadoAnalitico.obtener(
                                    viaje));
                    copiar(viaje.getEvidenciasMuestra(), h);
                    salida.add(h);
                    AcPerfil perfil = perfilPorVisible(viaje.getEntidad());
                    if (perfil != null) {
                        perfil.hallazgos++;
                    }
                }
            }

            // Composite-pattern and technical-identity findings are copied as given and credit no
            // profile.
            if (resultado.getPatronesCompuestos() != null) {
                for (ResultadoPatronCompuestoUnificado origen
                        : resultado.getPatronesCompuestos().getHallazgos()) {
                    CandidatoHallazgo h = nuevoCandidato(correlativo++, "Patrón compuesto",
                            origen.getTipo().getTextoVisible());
                    h.setEntidades(origen.getEntidades());
                    h.setPrimera(origen.getPrimera());
                    h.setUltima(origen.getUltima());
                    h.setDescripcion(origen.getDescripcion());
                    h.setCriterios(origen.getCriterios());
                    copiar(origen.getEvidenciasMuestra(), h);
                    salida.add(h);
                }
            }

            if (resultado.getIdentidadTecnica() != null) {
                for (ResultadoHallazgoIdentidadTecnicaUnificada origen
                        : resultado.getIdentidadTecnica().getHallazgos()) {
                    CandidatoHallazgo h = nuevoCandidato(correlativo++, "Identidad técnica",
                            origen.getTipo().getTextoVisible());
                    h.setEntidades(origen.getEntidades());
                    h.setPrimera(origen.getPrimera());
                    h.setUltima(origen.getUltima());
                    h.setDescripcion(origen.getDescripcion());
                    h.setCriterios(origen.getCriterios());
                    copiar(origen.getEvidenciasMuestra(), h);
                    salida.add(h);
                }
            }

            // Undated findings sort last; ties fall back to category and then type ignoring case,
            // and List.sort is stable, so fully equal candidates keep the order of the sections
            // above.
            salida.sort(Comparator.comparing(CandidatoHallazgo::getPrimera,
                            Comparator.nullsLast(Comparator.<LocalDateTime>naturalOrder()))
                    .thenComparing(CandidatoHallazgo::getCategoria,
                            String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(CandidatoHallazgo::getTipo,
                            String.CASE_INSENSITIVE_ORDER));
            return salida;
        }

        private List<ResultadoHallazgoUnificado> materializarHallazgosVisuales(
                List<CandidatoHallazgo> candidatos) {
            if (candidatos == null || candidatos.isEmpty()) {
                return new ArrayList<>();
            }
            // Only the first MAX_HALLAZGOS_VISUALES candidates in sorted order become visible
            // DTOs; position i gets id number i + 1.
            int limite = Math.min(MAX_HALLAZGOS_VISUALES, candidatos.size());
            List<ResultadoHallazgoUnificado> salida = new ArrayList<>(limite);
            for (int i = 0; i < limite; i++) {
                salida.add(materializarHallazgo(candidatos.get(i), i + 1));
            }
            return salida;
        }

        private ResultadoHallazgoUnificado materializarHallazgo(
                CandidatoHallazgo candidato, int orden) {
            ResultadoHallazgoUnificado h = new ResultadoHallazgoUnificado();
            // Ids come from the sorted position, not from the correlativo passed to
            // nuevoCandidato, which is what keeps them equal to the ids the chronology derives
            // from the same index.
            h.setId(idHallazgo(orden));
            h.setCategoria(candidato.getCategoria());
            h.setTipo(candidato.getTipo());
            h.setEntidades(candidato.getEntidades());
            h.setPrimera(candidato.getPrimera());
            h.setUltima(candidato.getUltima());
            h.setDescripcion(candidato.getDescripcion());
            h.setCriterios(candidato.getCriterios());
            copiarEvidencias(candidato.getEvidenciasMuestra(), h);
            // Carries over the contextual reference query that spatial and trip candidates set;
            // other candidates pass null here.
            ContextoConsultaReferenciasHallazgo.asociar(h,
                    candidato.getConsultaReferencias());
            return h;
        }

        /**
         * Selects the earliest MAX_CRONOLOGIA_VISUAL dated findings without sorting everything,
         * using a bounded max-heap whose head is the latest kept entry, then sorts the survivors
         * ascending. Findings are read in their sorted-list order so each entry's id matches the
         * id its finding gets in materializarHallazgosVisuales.
         */
        private ResultadoCronologiaLimitada construirCronologiaLimitada(
                List<CandidatoHallazgo> candidatos) {
            ResultadoCronologiaLimitada salida = new ResultadoCronologiaLimitada();
            if (candidatos == null || candidatos.isEmpty()) {
                return salida;
            }

            Comparator<CandidatoCronologia> ascendente = Comparator
                    .comparing(CandidatoCronologia::getMomento,
                            Comparator.nullsLast(
                                    Comparator.<LocalDateTime>naturalOrder()))
                    .thenComparing(CandidatoCronologia::getId);
            // Montículo invertido: la cabeza es el más tardío, para conservar solo los primeros.
            PriorityQueue<CandidatoCronologia> top = new PriorityQueue<>(
                    Math.max(1, MAX_CRONOLOGIA_VISUAL),
                    ascendente.reversed());

            for (int i = 0; i < candidatos.size(); i++) {
                CandidatoHallazgo h = candidatos.get(i);
                LocalDateTime inicio = h.getPrimera();
                LocalDateTime fin = h.getUltima();
                // Missing bounds fall back to the earliest and latest evidence moments, so a
                // finding without its own dates can still be placed in time.
                if (inicio == null) {
                    inicio = primeraEvidencia(h.getEvidenciasMuestra());
                }
                if (fin == null) {
                    fin = ultimaEvidencia(h.getEvidenciasMuestra());
                }
                // Findings with no date from any source are left out of both the chronology and
                // its total.
                if (inicio == null && fin == null) {
                    continue;
                }

                salida.total++;
                // A single known bound serves as both ends; with only a last date of 10:00, the
                // entry runs from 10:00 to 10:00.
                LocalDateTime momento = inicio != null ? inicio : fin;
                LocalDateTime hasta = fin != null ? fin : inicio;
                int orden = i + 1;
                // Until the heap is full every dated entry is kept; after that a new entry only
                // enters by displacing the current latest one.
                if (top.size() < MAX_CRONOLOGIA_VISUAL) {
                    top.add(new CandidatoCronologia(h, orden, momento, hasta));
                    continue;
                }
                // Replacement needs a strictly earlier key (moment, then id), so on an exact tie
                // the entry already kept stays.
                CandidatoCronologia peor = top.peek();
                if (peor != null
                        && compararClaveCronologia(momento, orden, peor) < 0) {
                    top.poll();
                    top.add(new CandidatoCronologia(h, orden, momento, hasta));
                }
            }

            // PriorityQueue iteration order is not sorted, so the survivors are sorted ascending
            // before materialization.
            List<CandidatoCronologia> ordenados = new ArrayList<>(top);
            ordenados.sort(ascendente);
            salida.visibles = new ArrayList<>(ordenados.size());
            for (CandidatoCronologia candidato : ordenados) {
                salida.visibles.add(materializarCronologia(candidato));
            }
            return salida;
        }

        /**
         * Must order exactly like the heap comparator: moment with nulls last, then the id string;
         * the id is rebuilt from the finding's position the same way CandidatoCronologia builds
         * it.
         */
        private int compararClaveCronologia(LocalDateTime momento, int ordenHallazgo,
                                            CandidatoCronologia existente) {
            int cmp = Comparator.nullsLast(
                    Comparator.<LocalDateTime>naturalOrder())
                    .compare(momento, existente.getMomento());
            if (cmp != 0) {
                return cmp;
            }
            return idHallazgo(ordenHallazgo).compareTo(existente.getId());
        }

        /**
         * Copies a kept candidate into the output record; the type label joins category and type
         * with " · ", criteria become context and description becomes the observation.
         */
        private RegistroCronologiaUnificada materializarCronologia(
                CandidatoCronologia candidato) {
            CandidatoHallazgo h = candidato.hallazgo;
            RegistroCronologiaUnificada registro = new RegistroCronologiaUnificada();
            registro.setId(candidato.getId());
            registro.setMomento(candidato.getMomento());
            registro.setHasta(candidato.hasta);
            registro.setTipo(h.getCategoria() + " · " + h.getTipo());
            registro.setEntidades(h.getEntidades());
            registro.setContexto(h.getCriterios());
            registro.setObservacion(h.getDescripcion());
            for (ReferenciaRegistroAnalitico referencia : h.getEvidenciasMuestra()) {
                registro.agregarEvidencia(referencia, MAX_EVIDENCIAS);
            }
            return registro;
        }

        /**
         * Candidates start with trimmed category and type only; dates, entities, texts and
         * evidence are set by the caller.
         */
        private CandidatoHallazgo nuevoCandidato(int correlativo, String categoria,
                                                 String tipo) {
            CandidatoHallazgo h = new CandidatoHallazgo();
            h.setCategoria(categoria);
            h.setTipo(tipo);
            return h;
        }

        /**
         * Stores the caller's evidence collection by reference rather than copying it; a null
         * collection later reads back as an empty list.
         */
        private void copiar(Collection<ReferenciaRegistroAnalitico> refs,
                            CandidatoHallazgo hallazgo) {
            if (hallazgo != null) {
                hallazgo.setEvidenciasMuestra(refs);
            }
        }

        /**
         * Evidence is added one reference at a time with MAX_EVIDENCIAS as the limit argument;
         * null inputs do nothing.
         */
        private void copiarEvidencias(Collection<ReferenciaRegistroAnalitico> refs,
                                      ResultadoHallazgoUnificado h) {
            if (refs == null || h == null) {
                return;
            }
            for (ReferenciaRegistroAnalitico referencia : refs) {
                h.agregarEvidencia(referencia, MAX_EVIDENCIAS);
            }
        }

        /**
         * Zero-padded to at least four digits: position 7 gives "UNI-0007", while 12345 gives
         * "UNI-12345".
         */
        private String idHallazgo(int orden) {
            return String.format(Locale.ROOT, "UNI-%04d", orden);
        }

        /**
         * Earliest non-null moment among the evidence, skipping null references; null when none
         * has a moment or the collection is null.
         */
        private LocalDateTime primeraEvidencia(Collection<ReferenciaRegistroAnalitico> refs) {
            LocalDateTime min = null;
            if (refs == null) {
                return null;
            }
            for (ReferenciaRegistroAnalitico referencia : refs) {
                if (referencia != null
                        && referencia.getMomento() != null
                        && (min == null || referencia.getMomento().isBefore(min))) {
                    min = referencia.getMomento();
                }
            }
            return min;
        }

        /**
         * Mirror of primeraEvidencia, returning the latest moment instead.
         */
        private LocalDateTime ultimaEvidencia(Collection<ReferenciaRegistroAnalitico> refs) {
            LocalDateTime max = null;
            if (refs == null) {
                return null;
            }
            for (ReferenciaRegistroAnalitico referencia : refs) {
                if (referencia != null
                        && referencia.getMomento() != null
                        && (max == null || referencia.getMomento().isAfter(max))) {
                    max = referencia.getMomento();
                }
            }
            return max;
        }

        /**
         * Credits a relation only to an existing profile; the empty key from canonizarClave never
         * matches because empty keys are never stored.
         */
        private void incrementarRelacion(String clave) {
            AcPerfil perfil = perfiles.get(clave);
            if (perfil != null) {
                perfil.relacionesDirectas++;
            }
        }

        private void marcarHallazgo(String clave) {
            AcPerfil perfil = perfiles.get(clave);
            if (perfil != null) {
                perfil.hallazgos++;
            }
        }

        /**
         * Matches a display name case-insensitively after trimming; returns null for blank names
         * or names never indexed. Names adopted later through mejorarVisible are not added to the
         * index.
         */
        private AcPerfil perfilPorVisible(String visible) {
            String limpio = limpiar(visible);
            if (limpio.isEmpty()) {
                return null;
            }
            String canon = visibleACanonica.get(limpio.toUpperCase(Locale.ROOT));
            return canon == null ? null : perfiles.get(canon);
        }

        /**
         * Trims and uppercases a key, then swaps a known subscriber's number or persisted key for
         * its canonical "ABONADO:<id>"; unknown keys are returned in their trimmed uppercase form
         * and blank input gives "".
         */
        private String canonizarClave(String claveNormalizada) {
            String normalizada = limpiar(claveNormalizada).toUpperCase(Locale.ROOT);
            if (normalizada.isEmpty()) {
                return "";
            }
            EntidadConocida conocida = abonadoPorClave.get(normalizada);
            return conocida == null ? normalizada : conocida.canonica;
        }

        /**
         * Owner priority: the record's technical-identity number, then the origin number for
         * external-source records, then the only related subscriber; otherwise null and the
         * technical data is not attributed.
         */
        private Participante resolverPropietarioTecnico(RegistroAnaliticoUnificado registro) {
            Participante porNumero = resolverNumero(registro.getNumeroIdentidadTecnica());
            if (porNumero != null) {
                return porNumero;
            }
            if (registro.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                return resolverNumero(numeroPreferido(registro.getOrigenNormalizado(),
                        registro.getNumeroA()));
            }
            if (registro.getIdsAbonadosRelacionados().size() == 1) {
                Long id = registro.getIdsAbonadosRelacionados().iterator().next();
                EntidadConocida conocida = abonadoPorId.get(id);
                if (conocida != null) {
                    return conocida.participante;
                }
            }
            return null;
        }

        /**
         * Known numbers return the subscriber's shared participant, so all its numbers feed one
         * profile. Unknown numbers get a fresh participant whose key is the uppercased normalized
         * number and whose display name is the trimmed original text.
         */
        private Participante resolverNumero(String numero) {
            String visible = limpiar(numero);
            String clave = normalizador.normalizar(visible);
            if (clave.isEmpty()) {
                return null;
            }
            clave = clave.toUpperCase(Locale.ROOT);
            EntidadConocida conocida = abonadoPorClave.get(clave);
            if (conocida != null) {
                return conocida.participante;
            }
            return new Participante(clave, visible.isEmpty() ? clave : visible, null, false);
        }

        /**
         * Linear duplicate check by key; the list holds only the handful of participants of one
         * record, so a scan is enough.
         */
        private void agregarParticipante(List<Participante> participantes, Participante p) {
            if (p == null || p.clave.isEmpty()) {
                return;
            }
            for (Participante existente : participantes) {
                if (existente != null && p.clave.equals(existente.clave)) {
                    return;
                }
            }
            participantes.add(p);
        }

        /**
         * Returns the existing profile, possibly upgrading its placeholder display name, or
         * creates and indexes a new one. Returns null for null or empty keys.
         */
        private AcPerfil obtenerOCrear(String clave, String visible,
                                       Long idAbonado, boolean conocido) {
            if (clave == null || clave.isEmpty()) {
                return null;
            }
            AcPerfil existente = perfiles.get(clave);
            if (existente != null) {
                existente.mejorarVisible(visible);
                return existente;
            }
            // The cap only blocks new unknown entities; existing profiles keep accumulating and
            // selected subscribers are still created past the limit.
            if (perfiles.size() >= MAX_PERFILES_RETENIDOS && !conocido) {
                perfilesTruncados = true;
                return null;
            }
            AcPerfil creado = new AcPerfil(clave, visible, idAbonado, conocido);
            perfiles.put(clave, creado);
            // Indexes the name as stored in the new profile, which is already trimmed and falls
            // back to the key.
            indexarVisible(creado.visible, clave);
            return creado;
        }

        /**
         * putIfAbsent keeps the first profile that claimed a name; a later profile with the same
         * uppercased name is not reachable by name.
         */
        private void indexarVisible(String visible, String canonica) {
            String limpio = limpiar(visible);
            if (!limpio.isEmpty()) {
                visibleACanonica.putIfAbsent(limpio.toUpperCase(Locale.ROOT), canonica);
            }
        }

        /**
         * Skips null entities and ids of zero or less. Each subscriber is reachable by id and by
         * every key derived from its main number, its persisted keys and its per-key numbers; a
         * key shared with a previously indexed subscriber is reassigned to the later one.
         */
        private void indexarAbonados(Collection<EntidadAnalitica> entidades) {
            if (entidades == null) {
                return;
            }
            for (EntidadAnalitica entidad : entidades) {
                if (entidad == null || entidad.getIdAbonado() <= 0) {
                    continue;
                }
                EntidadConocida conocida = new EntidadConocida(
                        "ABONADO:" + entidad.getIdAbonado(),
                        entidad.getEtiquetaVisible(),
                        entidad.getIdAbonado()
                );
                abonadoPorId.put(entidad.getIdAbonado(), conocida);
                registrarClave(conocida, entidad.getNumeroPrincipal());
                // Persisted keys keep their raw uppercase text when the normalizer yields nothing
                // for them, so keys that are not plain numbers still match.
                for (String clavePersistida : entidad.getClavesNumericas()) {
                    String clave = normalizarClavePersistida(clavePersistida);
                    if (!clave.isEmpty()) {
                        abonadoPorClave.put(clave, conocida);
                    }
                }
                for (String numero : entidad.getNumerosPorClave().values()) {
                    registrarClave(conocida, numero);
                }
            }
        }

        /**
         * Numbers that normalize to empty are not indexed.
         */
        private void registrarClave(EntidadConocida conocida, String numero) {
            String clave = normalizador.normalizar(numero);
            if (!clave.isEmpty()) {
                abonadoPorClave.put(clave.toUpperCase(Locale.ROOT), conocida);
            }
        }

        /**
         * Normalizes a stored key for lookup, falling back to the trimmed uppercase original when
         * normalization yields an empty string; blank input gives "".
         */
        private String normalizarClavePersistida(String valor) {
            String visible = limpiar(valor);
            if (visible.isEmpty()) {
                return "";
            }
            String normalizada = normalizador.normalizar(visible);
            return normalizada.isEmpty()
                    ? visible.toUpperCase(Locale.ROOT)
                    : normalizada.toUpperCase(Locale.ROOT);
        }
    }


    /**
     * Lightweight finding before materialization; every text field is trimmed and never null,
     * which the case-insensitive sort comparators in construirHallazgosLigeros rely on.
     */
    private static final class CandidatoHallazgo {
        private String categoria = "";
        private String tipo = "";
        private String entidades = "";
        private String descripcion = "";
        private String criterios = "";
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private Collection<ReferenciaRegistroAnalitico> evidenciasMuestra;
        private ConsultaReferenciasContextualesAnaliticas consultaReferencias;

        String getCategoria() { return categoria; }
        void setCategoria(String v) { categoria = limpiar(v); }
        String getTipo() { return tipo; }
        void setTipo(String v) { tipo = limpiar(v); }
        String getEntidades() { return entidades; }
        void setEntidades(String v) { entidades = limpiar(v); }
        String getDescripcion() { return descripcion; }
        void setDescripcion(String v) { descripcion = limpiar(v); }
        String getCriterios() { return criterios; }
        void setCriterios(String v) { criterios = limpiar(v); }
        LocalDateTime getPrimera() { return primera; }
        void setPrimera(LocalDateTime v) { primera = v; }
        LocalDateTime getUltima() { return ultima; }
        void setUltima(LocalDateTime v) { ultima = v; }
        void setEvidenciasMuestra(Collection<ReferenciaRegistroAnalitico> v) {
            evidenciasMuestra = v;
        }
        /**
         * Never returns null, so callers iterate without checks.
         */
        Collection<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
            return evidenciasMuestra == null ? Collections.emptyList() : evidenciasMuestra;
        }
        void setConsultaReferencias(
                ConsultaReferenciasContextualesAnaliticas v) {
            consultaReferencias = v;
        }
        ConsultaReferenciasContextualesAnaliticas getConsultaReferencias() {
            return consultaReferencias;
        }
    }

    /**
     * One entry held in the chronology heap, pairing a finding with its computed moment, its end
     * and the id derived from its position.
     */
    private static final class CandidatoCronologia {
        final CandidatoHallazgo hallazgo;
        final int ordenHallazgo;
        final LocalDateTime momento;
        final LocalDateTime hasta;
        final String id;

        CandidatoCronologia(CandidatoHallazgo hallazgo, int ordenHallazgo,
                            LocalDateTime momento, LocalDateTime hasta) {
            this.hallazgo = hallazgo;
            this.ordenHallazgo = ordenHallazgo;
            this.momento = momento;
            this.hasta = hasta;
            // Same format as idHallazgo, so a chronology entry and its visible finding share an
            // id.
            this.id = String.format(Locale.ROOT, "UNI-%04d", ordenHallazgo);
        }

        LocalDateTime getMomento() { return momento; }
        String getId() { return id; }
    }

    /**
     * total counts every dated finding; visibles holds at most MAX_CRONOLOGIA_VISUAL entries in
     * ascending order.
     */
    private static final class ResultadoCronologiaLimitada {
        long total;
        List<RegistroCronologiaUnificada> visibles = new ArrayList<>();
    }

    /**
     * A selected subscriber's identity; its single Participante instance is reused for every
     * record matched to it, marked as known and carrying its id.
     */
    private static final class EntidadConocida {
        final String canonica;
        final String visible;
        final long idAbonado;
        final Participante participante;

        EntidadConocida(String canonica, String visible, long idAbonado) {
            this.canonica = canonica;
            this.visible = limpiar(visible).isEmpty() ? canonica : limpiar(visible);
            this.idAbonado = idAbonado;
            this.participante = new Participante(this.canonica, this.visible, this.idAbonado, true);
        }
    }

    /**
     * One side of a record resolved to a profile key; the key is trimmed and the display name
     * falls back to the key when blank.
     */
    private static final class Participante {
        final String clave;
        final String visible;
        final Long idAbonado;
        final boolean abonadoConocido;

        Participante(String clave, String visible, Long idAbonado, boolean abonadoConocido) {
            this.clave = limpiar(clave);
            this.visible = limpiar(visible).isEmpty() ? this.clave : limpiar(visible);
            this.idAbonado = idAbonado;
            this.abonadoConocido = abonadoConocido;
        }
    }

    /**
     * Running aggregate for one entity. Counters grow through registrarParticipacion,
     * registrarEspacio and registrarTecnica during incorporation, and through the Acumulador's
     * enrichment and finding steps during construir. Distinct-value fields keep a single value
     * until a second distinct one appears, and only then allocate a set or map.
     */
    private static final class AcPerfil {
        final String clave;
        String visible;
        final Long idAbonado;
        final boolean abonadoConocido;

        long registros;
        long general;
        long otras;
        long llamadas;
        long sms;
        long gprs;
        long otros;
        // Posiciones 0-23: actividad por hora; 24-30: actividad por día de la semana.
        final int[] actividadTemporal = new int[31];
        long salientes;
        long entrantes;
        long direccionNoDeterminada;
        long observacionesEspaciales;
        long relacionesDirectas;
        long coincidenciasTemporales;
        long coincidenciasEspaciales;
        long cambiosCelda;
        long viajes;
        long hallazgos;

        /**
         * Span of record moments seen for this entity; records without a moment leave both
         * untouched.
         */
        LocalDateTime primera;
        LocalDateTime ultima;
        /**
         * While only one distinct day has been seen, diaUnico holds it and diasMultiples stays
         * null; the set is created holding both days when a second one appears.
         */
        LocalDate diaUnico;
        Set<LocalDate> diasMultiples;
        String celdaUnica;
        long celdaUnicaOcurrencias;
        Map<String, Long> celdasMultiples;
        Map<String, AcPuntoPerfilUnificado> puntosMapaCalor;
        String localidadUnica;
        Set<String> localidadesMultiples;
        String provinciaUnica;
        Set<String> provinciasMultiples;
        Long fuenteUnica;
        Set<Long> fuentesMultiples;
        String imeiUnico;
        Set<String> imeiMultiples;
        String imsiUnico;
        Set<String> imsiMultiples;
        String ipUnica;
        Set<String> ipsMultiples;

        /**
         * The first two records attributed to this profile, in incorporation order, kept as sample
         * evidence.
         */
        ReferenciaRegistroAnalitico evidenciaPrimera;
        ReferenciaRegistroAnalitico evidenciaSegunda;

        AcPerfil(String clave, String visible, Long idAbonado, boolean abonadoConocido) {
            this.clave = clave;
            this.visible = limpiar(visible).isEmpty() ? clave : limpiar(visible);
            this.idAbonado = idAbonado;
            this.abonadoConocido = abonadoConocido;
        }

        /**
         * Replaces the display name only when it is still empty or just the key, so a real name
         * set earlier is never overwritten by a later one.
         */
        void mejorarVisible(String v) {
            String nuevo = limpiar(v);
            if (!nuevo.isEmpty() && (visible.isEmpty() || visible.equals(clave))) {
                visible = nuevo;
            }
        }

        /**
         * Counts one record for this entity by universe, by event type, by hour and weekday, by
         * direction and by distinct day and external source, and keeps it as evidence if fewer
         * than two are held.
         */
        void registrarParticipacion(RegistroAnaliticoUnificado r, boolean esOrigen, boolean esDestino) {
            registros++;
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                otras++;
                if (r.getIdFuenteOtra() != null) {
                    agregarFuente(r.getIdFuenteOtra());
                }
            } else {
                general++;
            }

            TipoEventoAnalisis tipo = r.getTipoAnalitico();
            if (tipo == TipoEventoAnalisis.LLAMADA) {
                llamadas++;
            } else if (tipo == TipoEventoAnalisis.SMS) {
                sms++;
            } else if (tipo == TipoEventoAnalisis.GPRS) {
                gprs++;
            } else {
                otros++;
            }

            LocalDateTime m = r.getMomentoTemporal();
            if (m != null) {
                agregarDia(m.toLocalDate());
                // Hour slots 0-23 are indexed by hour; weekday slots use ISO day values 1-7, so a
                // Wednesday at 14:30 increments slots 14 and 26, Monday maps to 24 and Sunday to
                // 30.
                actividadTemporal[m.getHour()]++;
                actividadTemporal[24 + m.getDayOfWeek().getValue() - 1]++;
                if (primera == null || m.isBefore(primera)) {
                    primera = m;
                }
                if (ultima == null || m.isAfter(ultima)) {
                    ultima = m;
                }
            }

            // Direction only applies to calls and SMS; other event types leave all three direction
            // counters unchanged.
            if (tipo == TipoEventoAnalisis.LLAMADA || tipo == TipoEventoAnalisis.SMS) {
                if (esOrigen && !esDestino) {
                    salientes++;
                } else if (esDestino && !esOrigen) {
                    entrantes++;
                } else {
                    direccionNoDeterminada++;
                }
            }

            if (evidenciaPrimera == null) {
                evidenciaPrimera = ReferenciaRegistroAnalitico.desde(r);
            } else if (evidenciaSegunda == null) {
                evidenciaSegunda = ReferenciaRegistroAnalitico.desde(r);
            }
        }

        /**
         * Skips records not fit for spatial analysis. Cell, locality and province are counted for
         * every entity, while heat-map points are only kept for selected subscribers with
         * coordinates that parse and fall within range.
         */
        void registrarEspacio(RegistroAnaliticoUnificado r) {
            if (r == null || !r.esAptoAnalisisEspacial()) {
                return;
            }
            observacionesEspaciales++;
            agregarCelda(r.getCelda());
            agregarLocalidad(r.getLocalidad());
            agregarProvincia(r.getProvincia());

            if (abonadoConocido && r.tieneCoordenadasValidas()) {
                Double latitud = parsearCoordenadaPerfil(
                        r.getLatitud(), -90D, 90D);
                Double longitud = parsearCoordenadaPerfil(
                        r.getLongitud(), -180D, 180D);
                // Cell and place counts above are kept even when coordinates are rejected here.
                if (latitud == null || longitud == null) {
                    return;
                }
                if (puntosMapaCalor == null) {
                    puntosMapaCalor = new LinkedHashMap<>();
                }
                // Points within the same six-decimal rounding share one bucket, for example
                // latitude 40.4167754 and longitude -3.7037902 give the key "40.416775|-3.703790".
                String puntoClave = String.format(
                        java.util.Locale.ROOT, "%.6f|%.6f",
                        latitud, longitud);
                AcPuntoPerfilUnificado punto = puntosMapaCalor.get(puntoClave);
                if (punto == null) {
                    punto = new AcPuntoPerfilUnificado(latitud, longitud);
                    puntosMapaCalor.put(puntoClave, punto);
                }
                punto.peso++;
                if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                    punto.otras++;
                } else {
                    punto.general++;
                }
            }
        }

        void registrarTecnica(RegistroAnaliticoUnificado r) {
            agregarImei(r.getImei());
            agregarImsi(r.getImsi());
            agregarIp(r.getIp());
        }

        /**
         * Materializes the DTO; distinct counts come from the single-value/set pairs via contar,
         * and cells from contarCeldas.
         */
        ResultadoPerfilEntidadUnificado construir() {
            ResultadoPerfilEntidadUnificado resultado = new ResultadoPerfilEntidadUnificado();
            resultado.setClaveEntidad(clave);
            resultado.setEntidadVisible(visible);
            resultado.setIdAbonado(idAbonado);
            resultado.setAbonadoConocido(abonadoConocido);
            resultado.setRegistros(registros);
            resultado.setRegistrosLlamadasSmsGprs(general);
            resultado.setRegistrosOtrasFuentes(otras);
            resultado.setLlamadas(llamadas);
            resultado.setSms(sms);
            resultado.setGprs(gprs);
            resultado.setOtros(otros);
            resultado.setDiasActivos(contar(diaUnico, diasMultiples));
            resultado.setCeldas(contarCeldas());
            resultado.setLocalidades(contar(localidadUnica, localidadesMultiples));
            resultado.setProvincias(contar(provinciaUnica, provinciasMultiples));
            resultado.setFuentesOtras(contar(fuenteUnica, fuentesMultiples));
            resultado.setImeiDistintos(contar(imeiUnico, imeiMultiples));
            resultado.setImsiDistintos(contar(imsiUnico, imsiMultiples));
            resultado.setIpDistintas(contar(ipUnica, ipsMultiples));
            resultado.setObservacionesEspaciales(observacionesEspaciales);
            resultado.setRelacionesDirectas(relacionesDirectas);
            resultado.setCoincidenciasTemporales(coincidenciasTemporales);
            resultado.setCoincidenciasEspaciales(coincidenciasEspaciales);
            resultado.setViajes(viajes);
            resultado.setHallazgos(hallazgos);
            resultado.setPrimera(primera);
            resultado.setUltima(ultima);
            if (evidenciaPrimera != null) {
                resultado.agregarEvidencia(evidenciaPrimera, MAX_EVIDENCIAS_PERFIL);
            }
            if (evidenciaSegunda != null) {
                resultado.agregarEvidencia(evidenciaSegunda, MAX_EVIDENCIAS_PERFIL);
            }
            return resultado;
        }

        /**
         * Splits the 31-slot activity array into copies of 24 hourly and 7 weekday counts, adds
         * direction and cell figures, the eight most frequent cells, and heat-map points in
         * first-seen order.
         */
        MetricasPerfilVisualAnalitico construirMetricasVisuales() {
            MetricasPerfilVisualAnalitico metricas = new MetricasPerfilVisualAnalitico();
            int[] hora = new int[24];
            int[] diaSemana = new int[7];
            System.arraycopy(actividadTemporal, 0, hora, 0, hora.length);
            System.arraycopy(actividadTemporal, 24, diaSemana, 0, diaSemana.length);
            metricas.setActividadPorHora(hora);
            metricas.setActividadPorDiaSemana(diaSemana);
            metricas.setSalientes(salientes);
            metricas.setEntrantes(entrantes);
            metricas.setDireccionNoDeterminada(direccionNoDeterminada);
            metricas.setCambiosCelda(cambiosCelda);
            metricas.setTopCeldas(topCeldas(8));
            if (puntosMapaCalor != null && !puntosMapaCalor.isEmpty()) {
                List<MetricasPerfilVisualAnalitico.PuntoCalorPerfil> puntos = new ArrayList<>();
                for (AcPuntoPerfilUnificado punto : puntosMapaCalor.values()) {
                    puntos.add(new MetricasPerfilVisualAnalitico.PuntoCalorPerfil(punto.latitud,
                            punto.longitud, punto.peso, punto.general,
                            punto.otras));
                }
                metricas.setPuntosMapaCalor(puntos);
            }
            return metricas;
        }

        boolean isAbonadoConocido() { return abonadoConocido; }
        long getRegistros() { return registros; }
        String getVisible() { return visible; }

        /**
         * Single-value then set pattern: first day goes to diaUnico, a repeat of it is ignored,
         * and a different day creates the set holding both.
         */
        private void agregarDia(LocalDate valor) {
            if (valor == null) {
                return;
            }
            if (diaUnico == null) {
                diaUnico = valor;
                return;
            }
            if (diasMultiples == null) {
                if (diaUnico.equals(valor)) {
                    return;
                }
                diasMultiples = new HashSet<>();
                diasMultiples.add(diaUnico);
            }
            diasMultiples.add(valor);
        }

        /**
         * Ignores null and non-positive source ids; otherwise follows the same single-value then
         * set pattern as agregarDia.
         */
        private void agregarFuente(Long valor) {
            if (valor == null || valor <= 0) {
                return;
            }
            if (fuenteUnica == null) {
                fuenteUnica = valor;
                return;
            }
            if (fuentesMultiples == null) {
                if (fuenteUnica.equals(valor)) {
                    return;
                }
                fuentesMultiples = new HashSet<>();
                fuentesMultiples.add(fuenteUnica);
            }
            fuentesMultiples.add(valor);
        }

        /**
         * Like the other distinct-value collectors but with counts: cells A, A, B leave celdaUnica
         * A with 2 until B arrives, then the map becomes {A=2, B=1}.
         */
        private void agregarCelda(String valor) {
            String normalizado = normalizarDistinto(valor);
            if (normalizado.isEmpty()) {
                return;
            }
            if (celdaUnica == null) {
                celdaUnica = normalizado;
                celdaUnicaOcurrencias = 1;
                return;
            }
            if (celdasMultiples == null) {
                if (celdaUnica.equals(normalizado)) {
                    celdaUnicaOcurrencias++;
                    return;
                }
                celdasMultiples = new HashMap<>();
                celdasMultiples.put(celdaUnica, celdaUnicaOcurrencias);
            }
            celdasMultiples.put(normalizado,
                    celdasMultiples.getOrDefault(normalizado, 0L) + 1);
        }

        /**
         * Number of distinct cells: the map size once two distinct cells have been seen, otherwise
         * 1 or 0.
         */
        private int contarCeldas() {
            if (celdasMultiples != null) {
                return celdasMultiples.size();
            }
            return celdaUnica == null ? 0 : 1;
        }

        /**
         * Highest counts first, at least one entry even for a non-positive limit; cells with equal
         * counts follow the HashMap's iteration order, which is not fixed.
         */
        private Map<String, Long> topCeldas(int limite) {
            LinkedHashMap<String, Long> salida = new LinkedHashMap<>();
            if (celdasMultiples == null) {
                if (celdaUnica != null) {
                    salida.put(celdaUnica, celdaUnicaOcurrencias);
                }
                return salida;
            }
            celdasMultiples.entrySet().stream()
                    .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                    .limit(Math.max(1, limite))
                    .forEach(e -> salida.put(e.getKey(), e.getValue()));
            return salida;
        }

        private void agregarLocalidad(String valor) {
            String normalizado = normalizarDistinto(valor);
            if (normalizado.isEmpty()) {
                return;
            }
            if (localidadUnica == null) {
                localidadUnica = normalizado;
                return;
            }
            if (localidadesMultiples == null) {
                if (localidadUnica.equals(normalizado)) {
                    return;
                }
                localidadesMultiples = new HashSet<>();
                localidadesMultiples.add(localidadUnica);
            }
            localidadesMultiples.add(normalizado);
        }

        private void agregarProvincia(String valor) {
            String normalizado = normalizarDistinto(valor);
            if (normalizado.isEmpty()) {
                return;
            }
            if (provinciaUnica == null) {
                provinciaUnica = normalizado;
                return;
            }
            if (provinciasMultiples == null) {
                if (provinciaUnica.equals(normalizado)) {
                    return;
                }
                provinciasMultiples = new HashSet<>();
                provinciasMultiples.add(provinciaUnica);
            }
            provinciasMultiples.add(normalizado);
        }

        private void agregarImei(String valor) {
            String normalizado = normalizarDistinto(valor);
            if (normalizado.isEmpty()) {
                return;
            }
            if (imeiUnico == null) {
                imeiUnico = normalizado;
                return;
            }
            if (imeiMultiples == null) {
                if (imeiUnico.equals(normalizado)) {
                    return;
                }
                imeiMultiples = new HashSet<>();
                imeiMultiples.add(imeiUnico);
            }
            imeiMultiples.add(normalizado);
        }

        private void agregarImsi(String valor) {
            String normalizado = normalizarDistinto(valor);
            if (normalizado.isEmpty()) {
                return;
            }
            if (imsiUnico == null) {
                imsiUnico = normalizado;
                return;
            }
            if (imsiMultiples == null) {
                if (imsiUnico.equals(normalizado)) {
                    return;
                }
                imsiMultiples = new HashSet<>();
                imsiMultiples.add(imsiUnico);
            }
            imsiMultiples.add(normalizado);
        }

        private void agregarIp(String valor) {
            String normalizado = normalizarDistinto(valor);
            if (normalizado.isEmpty()) {
                return;
            }
            if (ipUnica == null) {
                ipUnica = normalizado;
                return;
            }
            if (ipsMultiples == null) {
                if (ipUnica.equals(normalizado)) {
                    return;
                }
                ipsMultiples = new HashSet<>();
                ipsMultiples.add(ipUnica);
            }
            // Distinct IPs beyond MAX_IP_POR_PERFIL are ignored, so the reported count stops
            // growing at that ceiling.
            if (ipsMultiples.size() < MAX_IP_POR_PERFIL) {
                ipsMultiples.add(normalizado);
            }
        }

        /**
         * Distinct values are compared trimmed and uppercased, so "ab12" and " AB12 " count as
         * one; blank becomes "" and is skipped by callers.
         */
        private static String normalizarDistinto(String valor) {
            String limpio = limpiar(valor);
            return limpio.isEmpty() ? "" : limpio.toUpperCase(Locale.ROOT);
        }

        /**
         * Set size when a set was created, otherwise 1 if a single value was seen and 0 if none.
         */
        private static int contar(Object unico, Set<?> multiples) {
            if (multiples != null) {
                return multiples.size();
            }
            return unico == null ? 0 : 1;
        }
    }

    /**
     * Prefers the trimmed normalized number and falls back to the trimmed original; both blank
     * gives "".
     */
    private static String numeroPreferido(String normalizado, String original) {
        String n = limpiar(normalizado);
        return n.isEmpty() ? limpiar(original) : n;
    }

    /**
     * Null-safe trim used throughout so that emptiness checks never meet null.
     */
    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }


    /**
     * Punto del mapa de calor de un perfil. La clave se forma con las coordenadas
     * redondeadas a seis decimales; se conservan las coordenadas de la primera observación.
     */
    private static final class AcPuntoPerfilUnificado {
        final double latitud;
        final double longitud;
        /**
         * peso always equals general plus otras, since each observation increments peso and
         * exactly one of the two.
         */
        long peso;
        long general;
        long otras;

        AcPuntoPerfilUnificado(double latitud, double longitud) {
            this.latitud = latitud;
            this.longitud = longitud;
        }
    }

    /**
     * Parses a coordinate accepting a comma decimal separator, for example "-3,70" as -3.70;
     * returns null for null, blank, unparseable, non-finite or out-of-range text, with both bounds
     * inclusive.
     */
    private static Double parsearCoordenadaPerfil(String valor,
                                                     double minimo,
                                                     double maximo) {
        if (valor == null) {
            return null;
        }
        String texto = valor.trim().replace(',', '.');
        if (texto.isEmpty()) {
            return null;
        }
        try {
            double numero = Double.parseDouble(texto);
            return Double.isFinite(numero)
                    && numero >= minimo
                    && numero <= maximo
                    ? numero : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
