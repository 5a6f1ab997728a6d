/*
 * Filters the records of a unified analytic result against context reference queries, then either
 * streams the matches to a callback or folds them into a summary. recorrer picks the path for each
 * query. A union query runs its subqueries one after another and drops repeated record keys. A
 * query that the exact spatial or temporal service accepts goes to that service. Any other query
 * scans the whole universe and tests each record with coincide. resumir builds a summary from the
 * matches, and union queries also get a round-robin map sample per group.
 * recorrerMultiplesGenericas checks several generic queries in a single scan.
 */
package Servicios;

import Herramientas.NormalizadorFechaHora;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResumenReferenciasContextualesAnaliticas;
import Modelo.Analisis.TipoEventoAnalisis;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServicioReferenciasContextualesAnaliticas {

    /**
     * Matches an optional sign, digits and an optional fraction. parsearDuracionLibre turns commas
     * into dots before matching, so in practice only the dot form is used.
     */
    private static final Pattern NUMERO = Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?");
    /**
     * One shared instance serves every entity key built by claveEntidad. Numbers from queries and
     * from records therefore go through the same normalisation before they are compared.
     */
    private static final NormalizadorNumeroAbonado NORMALIZADOR_NUMEROS = new NormalizadorNumeroAbonado();

    /**
     * Row callback. As the union paths show, true continues the traversal and false makes it stop
     * and report that it did not finish. Checked exceptions are allowed here; the callers rethrow
     * them wrapped in RuntimeException.
     */
    @FunctionalInterface
    public interface ConsumidorFila {
        boolean aceptar(RegistroAnaliticoUnificado registro) throws Exception;
    }

    /**
     * Like ConsumidorFila, but it also receives the query that matched, because
     * recorrerMultiplesGenericas tests several queries in one scan.
     */
    @FunctionalInterface
    public interface ConsumidorCoincidenciaConsulta {
        boolean aceptar(ConsultaReferenciasContextualesAnaliticas consulta,
                        RegistroAnaliticoUnificado registro) throws Exception;
    }

    public boolean recorrerMultiplesGenericas(ResultadoAnalisisUnificado resultado,
                                              List<ConsultaReferenciasContextualesAnaliticas> consultas,
                                              ConsumidorCoincidenciaConsulta consumidor) {
        // A result without a configuration cannot be traversed, so this is rejected before any
        // work starts.
        if (resultado == null || resultado.getConfiguracion() == null) {
            throw new IllegalArgumentException("No existe un resultado analítico vigente.");
        }
        // A missing query list, an empty list or a missing consumer counts as a finished traversal
        // with nothing to deliver.
        if (consultas == null || consultas.isEmpty() || consumidor == null) {
            return true;
        }
        List<ConsultaReferenciasContextualesAnaliticas> validas = new ArrayList<ConsultaReferenciasContextualesAnaliticas>();
        // The map is keyed by identity, so each query object keeps its own explicit-reference key
        // set even when two queries would compare equal. If the same instance appears twice in the
        // list, it is also added to validas twice, and every match reaches the consumer twice.
        final Map<ConsultaReferenciasContextualesAnaliticas, Set<String>> clavesPorConsulta =
                new IdentityHashMap<ConsultaReferenciasContextualesAnaliticas, Set<String>>();
        // Null queries are skipped. A single exact chronological query makes the whole call throw
        // before any scan starts, even if the other queries are valid.
        for (ConsultaReferenciasContextualesAnaliticas consulta : consultas) {
            if (consulta == null) {
                continue;
            }
            ConsultaReferenciasContextualesAnaliticas.Tipo tipo = consulta.getTipo();
            if (tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.UNION_EXACTA ||
                tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA ||
                tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.COINCIDENCIA_ESPACIAL_EXACTA ||
                tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.TRANSICION_MOVILIDAD_EXACTA ||
                tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.VIAJE_MOVILIDAD_EXACTO ||
                tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.MOVILIDAD_CONJUNTA_EXACTA ||
                tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.COINCIDENCIA_TEMPORAL_EXACTA ||
                tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.SUCESION_TEMPORAL_EXACTA ||
                tipo == ConsultaReferenciasContextualesAnaliticas.Tipo.ALTERNANCIA_TEMPORAL_EXACTA) {
                throw new IllegalArgumentException(
                        "La resolución múltiple genérica no admite consultas exactas cronológicas.");
            }
            // UNION_EXACTA is not rejected here. coincide returns false for that type, so such a
            // query never reaches the consumer in this path.
            validas.add(consulta);
            clavesPorConsulta.put(consulta, construirClaves(consulta));
        }
        if (validas.isEmpty()) {
            return true;
        }
        // A single universe scan serves every query. For each record, each valid query is tested
        // in list order, so one record can reach the consumer once per matching query.
        return new ServicioUniversoAnaliticoUnificado().recorrer(
                resultado.getConfiguracion(),
                registro -> {
                    for (ConsultaReferenciasContextualesAnaliticas consultaValida : validas) {
                        Set<String> claves = clavesPorConsulta.get(consultaValida);
                        if (!coincide(registro, consultaValida, claves)) {
                            continue;
                        }
                        try {
                            // A false from the consumer aborts the scan at once, even if later
                            // queries would also match this record.
                            if (!consumidor.aceptar(consultaValida, registro)) {
                                return false;
                            }
                        } catch (RuntimeException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            // Checked exceptions cannot leave the lambda, so they are wrapped.
                            // Runtime exceptions are rethrown unchanged so callers see the
                            // original type.
                            throw new RuntimeException(ex);
                        }
                    }
                    // After a record has been processed, an interrupted thread makes the callback
                    // return false, which ends the scan.
                    return !Thread.currentThread().isInterrupted();
                });
    }


    /**
     * maxVista and maxMapa are passed unchanged to the summary's incorporar. Union queries go to
     * their own method because they need deduplication and a per-group map sample.
     */
    public ResumenReferenciasContextualesAnaliticas resumir(ResultadoAnalisisUnificado resultado,
                                                             ConsultaReferenciasContextualesAnaliticas consulta,
                                                             int maxVista,
                                                             int maxMapa) {
        if (consulta != null &&
                consulta.getTipo() == ConsultaReferenciasContextualesAnaliticas.Tipo.UNION_EXACTA) {
            return resumirUnionExacta(resultado, consulta, maxVista, maxMapa);
        }
        final ResumenReferenciasContextualesAnaliticas resumen = new ResumenReferenciasContextualesAnaliticas();
        // The boolean from recorrer is ignored. An interrupted or stopped traversal still returns
        // the partial summary built so far.
        recorrer(resultado, consulta, new ConsumidorFila() {
            public boolean aceptar(RegistroAnaliticoUnificado r) {
                // The interrupt is checked before incorporating, so nothing is added once
                // interruption is seen.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                resumen.incorporar(r, maxVista, maxMapa);
                return !Thread.currentThread().isInterrupted();
            }
        });
        return resumen;
    }

    private ResumenReferenciasContextualesAnaliticas resumirUnionExacta(
            ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta,
            int maxVista,
            int maxMapa) {
        final ResumenReferenciasContextualesAnaliticas resumen =
                new ResumenReferenciasContextualesAnaliticas();
        // Subqueries and group labels are paired by position. Index i of getGruposSubconsultas
        // labels subquery i.
        final List<ConsultaReferenciasContextualesAnaliticas> partes = consulta.getSubconsultas();
        final List<String> grupos = consulta.getGruposSubconsultas();
        if (partes == null || partes.isEmpty()) {
            return resumen;
        }
        // Keys of records already counted in the summary, shared across all subqueries. A record
        // matched by two parts is counted only once.
        final Set<String> emitidas = new LinkedHashSet<String>();
        // Map candidates collected per group label, in the order the groups first appear. The
        // sampler relies on this order for its turns.
        final LinkedHashMap<String, List<ReferenciaRegistroAnalitico>> geografiaPorGrupo =
                new LinkedHashMap<String, List<ReferenciaRegistroAnalitico>>();
        // Keys already seen for each group's map. This is per group, so the same record can be a
        // map candidate in several groups, while emitidas counts it only once.
        final LinkedHashMap<String, Set<String>> clavesGeoPorGrupo =
                new LinkedHashMap<String, Set<String>>();
        for (int i = 0; i < partes.size(); i++) {
            final ConsultaReferenciasContextualesAnaliticas parte = partes.get(i);
            if (parte == null || parte == consulta) {
                continue;
            }
            // A missing or short group list gives the fallback label RECORRIDO-n, with n counted
            // from 1. A present but blank label becomes "", and its parts skip both association
            // and map collection.
            final String grupo = grupos != null && i < grupos.size()
                    ? limpiar(grupos.get(i))
                    : "RECORRIDO-" + (i + 1);
            geografiaPorGrupo.computeIfAbsent(grupo, g -> new ArrayList<ReferenciaRegistroAnalitico>());
            clavesGeoPorGrupo.computeIfAbsent(grupo, g -> new LinkedHashSet<String>());
            boolean completo = recorrer(resultado, parte,
                    new ConsumidorFila() {
                        public boolean aceptar(RegistroAnaliticoUnificado r) {
                            if (Thread.currentThread().isInterrupted()) {
                                return false;
                            }
                            // Records without an event id or an other-source pair have an empty
                            // key. They are never associated with a group and never deduplicated.
                            String k = clave(r);
                            if (!grupo.isEmpty() && !k.isEmpty()) {
                                ReferenciaRegistroAnalitico ref = ReferenciaRegistroAnalitico.desde(r);
                                // Every keyed record from this part is reported with the union
                                // query and its group label, including records already counted for
                                // an earlier group.
                                ContextoSegmentacionRecorridoAnalitico.asociar(
                                        consulta,
                                        Collections.singletonList(ref),
                                        grupo);
                                // The key is added to the group's seen set even when the group's
                                // list is already full at maxMapa, so later copies of it are not
                                // considered again. Records without valid coordinates are not map
                                // candidates.
                                if (maxMapa > 0 && r.tieneCoordenadasValidas() &&
                                    clavesGeoPorGrupo.get(grupo).add(k) &&
                                    geografiaPorGrupo.get(grupo).size() < maxMapa) {
                                    geografiaPorGrupo.get(grupo).add(ref);
                                }
                            }
                            // maxMapa is 0 here, so incorporar receives no map limit from
                            // individual rows. The map is set afterwards from the balanced sample.
                            if (k.isEmpty() || emitidas.add(k)) {
                                resumen.incorporar(r, maxVista, 0);
                            }
                            return !Thread.currentThread().isInterrupted();
                        }
                    });
            // An unfinished part or an interrupt stops the remaining parts, but the summary and
            // map built so far are still returned.
            if (!completo || Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        // The round-robin sample replaces the summary's map references, so every group gets a
        // share instead of the first groups filling the map.
        if (maxMapa > 0 && !geografiaPorGrupo.isEmpty()) {
            resumen.reemplazarReferenciasMapa(
                    seleccionarMuestraEquilibrada(geografiaPorGrupo, maxMapa));
        }
        return resumen;
    }

    // Toma referencias por turnos de cada grupo, sin repetir, hasta llegar al máximo.
    private List<ReferenciaRegistroAnalitico> seleccionarMuestraEquilibrada(
            LinkedHashMap<String, List<ReferenciaRegistroAnalitico>> porGrupo,
            int maximo) {
        // Example: groups A=[a1,a2,a3] and B=[b1] with maximo 3. Round one takes a1 and b1, round
        // two takes a2 while B has nothing left, and the result is [a1,b1,a2].
        List<ReferenciaRegistroAnalitico> salida =
                new ArrayList<ReferenciaRegistroAnalitico>();
        if (porGrupo == null || porGrupo.isEmpty() || maximo <= 0) {
            return salida;
        }
        // Holds each group's read position between rounds, so every round resumes where that group
        // stopped.
        LinkedHashMap<String, Integer> indices =
                new LinkedHashMap<String, Integer>();
        for (String grupo : porGrupo.keySet()) {
            indices.put(grupo, Integer.valueOf(0));
        }
        // References are deduplicated by their trimmed visible reference across all groups. A
        // reference already taken through one group is skipped in the others.
        Set<String> incluidas = new LinkedHashSet<String>();
        boolean avanzo = true;
        // The loop ends once the maximum is reached or a full round adds nothing. Without avanzo,
        // exhausted groups would make it loop forever.
        while (salida.size() < maximo && avanzo) {
            avanzo = false;
            for (Map.Entry<String, List<ReferenciaRegistroAnalitico>> e
                    : porGrupo.entrySet()) {
                if (salida.size() >= maximo) {
                    break;
                }
                List<ReferenciaRegistroAnalitico> lista = e.getValue();
                int idx = indices.get(e.getKey()).intValue();
                // The group's list is scanned until one new, non-blank reference is taken. Null
                // and repeated entries are consumed while searching, so a group gives at most one
                // reference per round.
                while (idx < lista.size()) {
                    ReferenciaRegistroAnalitico ref = lista.get(idx++);
                    String k = ref == null ? "" : limpiar(ref.getReferenciaVisible());
                    if (!k.isEmpty() && incluidas.add(k)) {
                        salida.add(ref);
                        avanzo = true;
                        break;
                    }
                }
                indices.put(e.getKey(), idx);
            }
        }
        return salida;
    }

    public boolean recorrer(ResultadoAnalisisUnificado resultado,
                            ConsultaReferenciasContextualesAnaliticas consulta,
                            final ConsumidorFila consumidor) {
        // Unlike recorrerMultiplesGenericas, this method throws for a missing query or consumer
        // instead of returning true.
        if (resultado == null || resultado.getConfiguracion() == null) {
            throw new IllegalArgumentException("No existe un resultado analítico vigente.");
        }
        if (consulta == null || consumidor == null) {
            throw new IllegalArgumentException("La consulta de referencias es obligatoria.");
        }
        // Dispatch order matters. Union comes first, then the exact spatial service, then the
        // temporal one. The generic scan runs only if none of those accept the query.
        if (consulta.getTipo() ==
                ConsultaReferenciasContextualesAnaliticas.Tipo.UNION_EXACTA) {
            return recorrerUnionExacta(resultado, consulta, consumidor);
        }
        ServicioReferenciasEspacialesExactasAnaliticas exactas =
                new ServicioReferenciasEspacialesExactasAnaliticas();
        if (exactas.aplica(consulta)) {
            // The exact services take a callback that cannot throw checked exceptions, so the
            // consumer is adapted here and any checked exception is wrapped.
            return exactas.recorrer(resultado, consulta,
                    r -> {
                        try {
                            return consumidor.aceptar(r);
                        } catch (RuntimeException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    });
        }
        ServicioReferenciasTemporalesExactasAnaliticas temporales =
                new ServicioReferenciasTemporalesExactasAnaliticas();
        if (temporales.aplica(consulta)) {
            return temporales.recorrer(resultado, consulta,
                    r -> {
                        try {
                            return consumidor.aceptar(r);
                        } catch (RuntimeException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    });
        }
        // The explicit-reference keys are built once per traversal, not once per record. They are
        // empty for every type other than REFERENCIAS_EXPLICITAS.
        final Set<String> claves = construirClaves(consulta);
        return new ServicioUniversoAnaliticoUnificado().recorrer(
                resultado.getConfiguracion(),
                r -> {
                    // A record that does not match returns true, so the scan goes on. Only the
                    // consumer's answer can stop it.
                    if (!coincide(r, consulta, claves)) {
                        return true;
                    }
                    try {
                        return consumidor.aceptar(r);
                    } catch (RuntimeException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });
    }

    /**
     * Each subquery goes back through recorrer, so a part can itself take an exact or generic
     * path. A part equal to this union query is skipped, which prevents direct self-recursion.
     */
    private boolean recorrerUnionExacta(ResultadoAnalisisUnificado resultado,
                                        ConsultaReferenciasContextualesAnaliticas consulta,
                                        final ConsumidorFila consumidor) {
        List<ConsultaReferenciasContextualesAnaliticas> partes = consulta.getSubconsultas();
        if (partes == null || partes.isEmpty()) {
            return true;
        }
        final List<String> grupos = consulta.getGruposSubconsultas();
        // Shared across all parts. A record matched by several parts reaches the consumer only
        // through the first one.
        final Set<String> emitidas = new HashSet<String>();
        for (int i = 0; i < partes.size(); i++) {
            ConsultaReferenciasContextualesAnaliticas parte = partes.get(i);
            if (parte == null || parte == consulta) {
                continue;
            }
            // Here a missing label becomes "", and the records of that part are not associated
            // with any group. resumirUnionExacta uses RECORRIDO-n instead.
            final String grupo = grupos != null && i < grupos.size()
                    ? limpiar(grupos.get(i))
                    : "";
            boolean completo = recorrer(resultado, parte,
                    new ConsumidorFila() {
                        public boolean aceptar(RegistroAnaliticoUnificado r) throws Exception {
                            String k = clave(r);
                            // Association happens before the duplicate check. A record already
                            // delivered through one group is still associated with each later
                            // group that matches it.
                            if (!grupo.isEmpty() && !k.isEmpty()) {
                                ContextoSegmentacionRecorridoAnalitico.asociar(
                                        consulta,
                                        Collections.singletonList(
                                                ReferenciaRegistroAnalitico.desde(r)),
                                        grupo);
                            }
                            // A duplicate returns true, so it is skipped without stopping the
                            // traversal.
                            if (!k.isEmpty() && !emitidas.add(k)) {
                                return true;
                            }
                            return consumidor.aceptar(r);
                        }
                    });
            // A false from a part means that the part stopped. The whole union then reports that
            // it did not finish and runs no further parts.
            if (!completo || Thread.currentThread().isInterrupted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests one record against one non-exact query. Every text comparison trims both sides and
     * ignores case through igual, except where noted.
     */
    private boolean coincide(RegistroAnaliticoUnificado r,
                             ConsultaReferenciasContextualesAnaliticas c,
                             Set<String> claves) {
        if (r == null) {
            return false;
        }
        ConsultaReferenciasContextualesAnaliticas.Tipo tipo = c.getTipo();
        switch (tipo) {
            case REFERENCIAS_EXPLICITAS:
                // Matches only when one of the query's visible references is exactly the key text
                // that clave builds for the record.
                return claves.contains(clave(r));
            case TIPO_EVENTO:
                return r.getTipoAnalitico() != null &&
                        r.getTipoAnalitico().name().equalsIgnoreCase(c.getValor());
            case DURACION_LLAMADA:
                if (r.getTipoAnalitico() != TipoEventoAnalisis.LLAMADA) {
                    return false;
                }
                // Example: a 95-second call falls in range 2, covering 61 to 120 seconds. A call
                // with no computable duration never matches.
                Long s = duracionSegundos(r);
                return s != null && rangoDuracion(s.longValue()) == c.getIndiceRangoDuracion();
            case IMEI:
                return igual(r.getImei(), c.getValor());
            case IMSI:
                return igual(r.getImsi(), c.getValor());
            case IP:
                return igual(r.getIp(), c.getValor());
            case CON_IMEI:
                return !limpiar(r.getImei()).isEmpty();
            case CON_IMSI:
                return !limpiar(r.getImsi()).isEmpty();
            case CON_IP:
                return !limpiar(r.getIp()).isEmpty();
            case TIPO_TRAFICO:
                // If the record has no traffic type text, the event type name is used instead, so
                // a query can name either one.
                String trafico = limpiar(r.getTipoTrafico());
                if (trafico.isEmpty() && r.getTipoAnalitico() != null) {
                    trafico = r.getTipoAnalitico().name();
                }
                return igual(trafico, c.getValor());
            case ESPACIAL_UTILIZABLE:
                return r.esAptoAnalisisEspacial();
            case CON_LOCALIDAD:
                return !limpiar(r.getLocalidad()).isEmpty();
            case CON_PROVINCIA:
                return !limpiar(r.getProvincia()).isEmpty();
            case CELDA:
                return igual(r.getCelda(), c.getValor());
            case CELDAS:
                return coincideListaExacta(r.getCelda(), c.getValor());
            case LOCALIDAD:
                return igual(r.getLocalidad(), c.getValor());
            case PROVINCIA:
                return igual(r.getProvincia(), c.getValor());
            case PAR_DIRECTO:
                return coincideParDirecto(r, c.getValor(), c.getValorSecundario());
            case CONTACTO_ENTIDADES:
                return coincideContactoEntidades(r, c.getValor(), c.getValorSecundario());
            case ENTIDADES_PERIODO:
                // Every PERFIL_* case and ENTIDADES_PERIODO first apply the inclusive date window.
                // A record without a time matches only when the query has no bounds.
                return dentroPeriodo(r, c) &&
                        coincideAlgunaEntidad(r, c.getValor());
            case PERFIL_ENTIDAD:
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor());
            case GPRS_ENTIDAD:
                return r.getTipoAnalitico() == TipoEventoAnalisis.GPRS &&
                        dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor());
            case PERFIL_TIPO_EVENTO:
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor()) &&
                        r.getTipoAnalitico() != null &&
                        r.getTipoAnalitico().name().equalsIgnoreCase(
                                limpiar(c.getValorSecundario()));
            case PERFIL_HORA:
                // The hour runs from 0 to 23. An unparsable secondary value becomes -1, which
                // never matches.
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor()) &&
                        r.getMomentoTemporal() != null &&
                        r.getMomentoTemporal().getHour() ==
                                enteroSeguro(c.getValorSecundario(), -1);
            case PERFIL_DIA_SEMANA:
                // getDayOfWeek().getValue() gives 1 for Monday through 7 for Sunday, so the
                // secondary value must use that numbering.
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor()) &&
                        r.getMomentoTemporal() != null &&
                        r.getMomentoTemporal().getDayOfWeek().getValue() ==
                                enteroSeguro(c.getValorSecundario(), -1);
            case PERFIL_DIRECCION:
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor()) &&
                        coincideDireccionPerfil(r, c.getValorSecundario());
            case PERFIL_CELDA:
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor()) &&
                        igual(r.getCelda(), c.getValorSecundario());
            case PERFIL_REPOSITORIO:
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor()) &&
                        coincideRepositorioPerfil(r, c.getValorSecundario());
            case PERFIL_TECNICA:
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor()) &&
                        (!limpiar(r.getImei()).isEmpty() ||
                                !limpiar(r.getImsi()).isEmpty() ||
                                !limpiar(r.getIp()).isEmpty());
            case PERFIL_ESPACIAL:
                return dentroPeriodo(r, c) &&
                        coincidePerfilEntidad(r, c.getValor()) &&
                        r.esAptoAnalisisEspacial();
            // Exact chronological types return false here because they are answered by dedicated
            // services or rejected before a generic scan.
            case COINCIDENCIA_ESPACIAL_EXACTA:
            case TRANSICION_MOVILIDAD_EXACTA:
            case VIAJE_MOVILIDAD_EXACTO:
            case MOVILIDAD_CONJUNTA_EXACTA:
            case COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA:
            case COINCIDENCIA_TEMPORAL_EXACTA:
            case SUCESION_TEMPORAL_EXACTA:
            case ALTERNANCIA_TEMPORAL_EXACTA:
            case UNION_EXACTA:
                return false;
            case VINCULO_TECNICO:
                return coincideVinculoTecnico(r, c.getValor(), c.getValorSecundario());
            case ENTIDAD_TECNICA:
                return coincideEntidad(r, c.getValor()) &&
                        (!limpiar(r.getImei()).isEmpty() ||
                                !limpiar(r.getImsi()).isEmpty() ||
                                !limpiar(r.getIp()).isEmpty());
            case TIMELINE_INTERVALO_EXACTO:
                return dentroPeriodo(r, c) &&
                        coincideTimelineIntervalo(r, c.getValor(), c.getValorSecundario());
            default:
                return false;
        }
    }

    /**
     * The keys are trimmed and blank references are dropped. For any type other than
     * REFERENCIAS_EXPLICITAS the set stays empty, so such a lookup matches nothing.
     */
    private Set<String> construirClaves(ConsultaReferenciasContextualesAnaliticas c) {
        Set<String> out = new HashSet<String>();
        if (c == null ||
                c.getTipo() != ConsultaReferenciasContextualesAnaliticas.Tipo.REFERENCIAS_EXPLICITAS) {
            return out;
        }
        for (ReferenciaRegistroAnalitico ref : c.getReferencias()) {
            if (ref == null) {
                continue;
            }
            String k = ref.getReferenciaVisible();
            if (k != null && !k.trim().isEmpty()) {
                out.add(k.trim());
            }
        }
        return out;
    }

    /**
     * Records from the general repository are keyed by "G:" plus the event id. Other sources use
     * "O:source:record". A record with neither gets "", which callers treat as having no identity.
     */
    private static String clave(RegistroAnaliticoUnificado r) {
        if (r.getIdEvento() != null) {
            return "G:" + r.getIdEvento();
        }
        if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
            return "O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente();
        }
        return "";
    }

    private static boolean igual(String a, String b) {
        return limpiar(a).equalsIgnoreCase(limpiar(b));
    }

    /**
     * Both bounds are inclusive. Example: with a window from 10:00 to 11:00, records at 10:00 and
     * at 11:00 both pass, and one at 11:00:01 does not.
     */
    private static boolean dentroPeriodo(RegistroAnaliticoUnificado r,
                                         ConsultaReferenciasContextualesAnaliticas c) {
        java.time.LocalDateTime m = r.getMomentoTemporal();
        if (m == null) {
            return c.getDesde() == null && c.getHasta() == null;
        }
        return (c.getDesde() == null || !m.isBefore(c.getDesde())) &&
               (c.getHasta() == null || !m.isAfter(c.getHasta()));
    }

    private static boolean coincideListaExacta(String valor, String listaSeparada) {
        String actual = limpiar(valor);
        if (actual.isEmpty() || listaSeparada == null) {
            return false;
        }
        // String.split drops trailing empty entries. A blank candidate can never equal a non-empty
        // cell anyway, because a blank cell is rejected above.
        for (String candidato : listaSeparada.split("\u001f")) {
            if (igual(actual, candidato)) {
                return true;
            }
        }
        return false;
    }

    private static boolean coincideParDirecto(RegistroAnaliticoUnificado r,
                                              String a,
                                              String b) {
        // The comparison ignores direction. The pair A,B matches a record going from A to B and
        // one going from B to A. An empty key on either side of the query fails.
        String ka = claveEntidad(a);
        String kb = claveEntidad(b);
        String ra = claveNumeroRegistro(r.getOrigenNormalizado(), r.getNumeroA());
        String rb = claveNumeroRegistro(r.getDestinoNormalizado(), r.getNumeroB());
        return !ka.isEmpty() && !kb.isEmpty() &&
               ((ka.equals(ra) && kb.equals(rb)) || (ka.equals(rb) && kb.equals(ra)));
    }

    private static boolean coincideContactoEntidades(RegistroAnaliticoUnificado r,
                                                     String contacto,
                                                     String entidadesSeparadas) {
        if (r == null || entidadesSeparadas == null) {
            return false;
        }
        // Entries are separated by "|". An "ABONADO:" entry needs the subscriber id on the record
        // plus the contact as any entity. Any other entry needs a direct pair between the contact
        // and that entity.
        for (String entidad : entidadesSeparadas.split("\\|")) {
            String e = limpiar(entidad);
            if (e.toUpperCase(java.util.Locale.ROOT).startsWith("ABONADO:")) {
                if (coincidePerfilEntidad(r, e) && coincideEntidad(r, contacto)) {
                    return true;
                }
            } else if (coincideParDirecto(r, contacto, e)) {
                return true;
            }
        }
        return false;
    }

    private static boolean coincidePerfilEntidad(RegistroAnaliticoUnificado r,
                                                 String clavePerfil) {
        String perfil = limpiar(clavePerfil);
        // For the "ABONADO:" form, the text after the prefix must parse as a long. Anything
        // unparsable fails instead of falling back to number matching.
        if (perfil.toUpperCase(java.util.Locale.ROOT).startsWith("ABONADO:")) {
            String idTexto = perfil.substring("ABONADO:".length()).trim();
            try {
                long id = Long.parseLong(idTexto);
                return r.getIdsAbonadosRelacionados() != null &&
                        r.getIdsAbonadosRelacionados().contains(id);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return coincideEntidad(r, perfil);
    }

    private static boolean coincideDireccionPerfil(RegistroAnaliticoUnificado r,
                                                   String descriptor) {
        if (r == null || r.getTipoAnalitico() == null) {
            return false;
        }
        if (r.getTipoAnalitico() != TipoEventoAnalisis.LLAMADA &&
                r.getTipoAnalitico() != TipoEventoAnalisis.SMS) {
            return false;
        }
        String[] p = descriptor == null
                ? new String[0]
                : descriptor.split("\u001f", 2);
        if (p.length != 2) {
            return false;
        }
        String direccion = limpiar(p[0]).toUpperCase(java.util.Locale.ROOT);
        String a = claveEntidad(r.getNumeroA());
        String b = claveEntidad(r.getNumeroB());
        boolean esA = coincideIdentificadorDireccional(a, p[1]);
        boolean esB = coincideIdentificadorDireccional(b, p[1]);
        // ORIGEN requires that only number A is a candidate, and DESTINO that only number B is.
        // NO_DETERMINADA matches when both or neither are candidates, for example when the entity
        // called itself. Any other word fails.
        if ("ORIGEN".equals(direccion)) {
            return esA && !esB;
        }
        if ("DESTINO".equals(direccion)) {
            return esB && !esA;
        }
        if ("NO_DETERMINADA".equals(direccion)) {
            return esA == esB;
        }
        return false;
    }

    private static boolean coincideIdentificadorDireccional(
            String numeroRegistro,
            String candidatosSeparados) {
        String actual = claveEntidad(numeroRegistro);
        if (actual.isEmpty() || candidatosSeparados == null) {
            return false;
        }
        // Each candidate goes through the same normalisation as the record number, so different
        // formats of one number compare equal. Blank candidates are ignored.
        for (String candidato : candidatosSeparados.split("\\|")) {
            String esperado = claveEntidad(candidato);
            if (!esperado.isEmpty() && actual.equals(esperado)) {
                return true;
            }
        }
        return false;
    }

    private static boolean coincideRepositorioPerfil(RegistroAnaliticoUnificado r,
                                                     String repositorio) {
        // The value is trimmed and upper-cased. "GENERAL" selects the call/SMS/GPRS repository.
        // Other sources can be written with an underscore or a space.
        String v = limpiar(repositorio).toUpperCase(java.util.Locale.ROOT);
        if ("GENERAL".equals(v)) {
            return r.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
        }
        if ("OTRAS_FUENTES".equals(v) || "OTRAS FUENTES".equals(v)) {
            return r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES;
        }
        return false;
    }

    private static int enteroSeguro(String valor, int defecto) {
        try {
            // Any parse failure, including null, returns the default instead of throwing.
            return Integer.parseInt(limpiar(valor));
        } catch (Exception ex) {
            return defecto;
        }
    }

    private static boolean coincideAlgunaEntidad(RegistroAnaliticoUnificado r, String clavesSeparadas) {
        if (clavesSeparadas == null) {
            return false;
        }
        // The keys are "|"-separated. One matching entity is enough.
        for (String k : clavesSeparadas.split("\\|")) {
            if (coincideEntidad(r, k)) {
                return true;
            }
        }
        return false;
    }

    private static boolean coincideEntidad(RegistroAnaliticoUnificado r, String clave) {
        if (r == null) {
            return false;
        }
        String original = limpiar(clave);
        if (original.toUpperCase(java.util.Locale.ROOT).startsWith("ABONADO:")) {
            String idTexto = original.substring("ABONADO:".length()).trim();
            try {
                long id = Long.parseLong(idTexto);
                // A subscriber id must be positive and present among the record's related
                // subscriber ids.
                return id > 0L && r.getIdsAbonadosRelacionados() != null &&
                        r.getIdsAbonadosRelacionados().contains(id);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        String k = claveEntidad(original);
        if (k.isEmpty()) {
            return false;
        }
        // Otherwise the key must equal the record's origin, its destination or its technical
        // identity number. The normalised origin and destination fields are preferred over the raw
        // numbers.
        return k.equals(claveNumeroRegistro(r.getOrigenNormalizado(), r.getNumeroA())) ||
               k.equals(claveNumeroRegistro(r.getDestinoNormalizado(), r.getNumeroB())) ||
               k.equals(claveEntidad(r.getNumeroIdentidadTecnica()));
    }

    private static boolean coincideVinculoTecnico(RegistroAnaliticoUnificado r,
                                                  String entidad,
                                                  String descriptor) {
        if (!coincideEntidad(r, entidad)) {
            return false;
        }
        String[] p = descriptor == null ? new String[0] : descriptor.split("\u001f", 2);
        if (p.length != 2) {
            return false;
        }
        String tipo = limpiar(p[0]).toUpperCase(java.util.Locale.ROOT);
        String valor = limpiar(p[1]);
        if ("IMSI".equals(tipo)) {
            return igual(r.getImsi(), valor);
        }
        if ("IP".equals(tipo)) {
            return igual(r.getIp(), valor);
        }
        return igual(r.getImei(), valor);
    }

    // El descriptor lleva origen, id de fuente, dimensión y valor separados por \u001f.
    private static boolean coincideTimelineIntervalo(RegistroAnaliticoUnificado r,
                                                     String entidad,
                                                     String descriptor) {
        if (r == null || !coincideEntidad(r, entidad)) {
            return false;
        }
        String[] p = descriptor == null
                ? new String[0]
                : descriptor.split("\u001f", -1);
        if (p.length < 4) {
            return false;
        }
        String origen = limpiar(p[0]);
        String idFuente = limpiar(p[1]);
        String dimension = limpiar(p[2]).toUpperCase(java.util.Locale.ROOT);
        String valor = limpiar(p[3]);
        // A blank origin skips the check. Otherwise it must equal the name of the record's origin
        // enum, ignoring case.
        if (!origen.isEmpty() &&
                (r.getOrigenDatos() == null ||
                 !r.getOrigenDatos().name().equalsIgnoreCase(origen))) {
            return false;
        }
        if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES &&
                !idFuente.isEmpty()) {
            Long actual = r.getIdFuenteOtra();
            if (actual == null || !String.valueOf(actual).equals(idFuente)) {
                return false;
            }
        }
        // CONSOLIDADA accepts every record that passed the entity, origin and source checks,
        // whatever the value.
        if ("CONSOLIDADA".equals(dimension)) {
            return true;
        }
        if ("TIPO_EVENTO".equals(dimension)) {
            String tipo = r.getTipoAnalitico() == null ? "" : r.getTipoAnalitico().name();
            if (igual(tipo, valor)) {
                return true;
            }
            return igual(r.getTipoTrafico(), valor);
        }
        if ("IMEI".equals(dimension)) {
            return igual(r.getImei(), valor);
        }
        if ("IMSI".equals(dimension)) {
            return igual(r.getImsi(), valor);
        }
        if ("IP".equals(dimension)) {
            return igual(r.getIp(), valor);
        }
        return false;
    }

    private static String claveEntidad(String valor) {
        String t = limpiar(valor);
        if (t.isEmpty()) {
            return "";
        }
        // If the normaliser returns empty, the trimmed original text, upper-cased, is used as the
        // key. Values it cannot normalise can therefore still match as plain text.
        String normalizada = NORMALIZADOR_NUMEROS.normalizar(t);
        return normalizada.isEmpty() ? t.toUpperCase(java.util.Locale.ROOT) :
                normalizada.toUpperCase(java.util.Locale.ROOT);
    }

    private static String claveNumeroRegistro(String normalizado, String original) {
        String preferido = limpiar(normalizado);
        // The normalised field wins when it is non-blank. Otherwise the raw number is keyed.
        return claveEntidad(preferido.isEmpty() ? original : preferido);
    }

    /**
     * The ranges are at most 30, 31 to 60, 61 to 120, and 121 to 300 seconds, plus anything
     * longer. The indices 0 to 4 must match what queries store as getIndiceRangoDuracion.
     */
    private static int rangoDuracion(long s) {
        if (s <= 30L) return 0;
        if (s <= 60L) return 1;
        if (s <= 120L) return 2;
        if (s <= 300L) return 3;
        return 4;
    }

    private static Long duracionSegundos(RegistroAnaliticoUnificado r) {
        // Other sources hold the duration as free text. General records derive it from start and
        // end, and an end that does not parse or comes before the start gives no duration.
        if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            return parsearDuracionLibre(r.getDuracionVolumen());
        }
        LocalDateTime ini = r.getMomentoTemporal();
        LocalDateTime fin = NormalizadorFechaHora.intentarParsear(r.getFin());
        if (ini == null || fin == null || fin.isBefore(ini)) {
            return null;
        }
        // getSeconds truncates. An interval of 59.9 seconds counts as 59.
        return Duration.between(ini, fin).getSeconds();
    }

    // Acepta "h:m:s", "m:s" o, en su defecto, el primer número del texto.
    private static Long parsearDuracionLibre(String valor) {
        String t = limpiar(valor);
        if (t.isEmpty()) {
            return null;
        }
        // Examples: "1:02:03" gives 3723 and "2:30" gives 150. A form with a negative or
        // unparsable part falls through to the number scan, so "1:-2:3" becomes 1.
        String[] p = t.split(":");
        try {
            if (p.length == 3) {
                long h = Long.parseLong(p[0].trim());
                long m = Long.parseLong(p[1].trim());
                long s = Long.parseLong(p[2].trim());
                if (h >= 0L && m >= 0L && s >= 0L) {
                    return h * 3600L + m * 60L + s;
                }
            }
            if (p.length == 2) {
                long m = Long.parseLong(p[0].trim());
                long s = Long.parseLong(p[1].trim());
                if (m >= 0L && s >= 0L) {
                    return m * 60L + s;
                }
            }
        } catch (NumberFormatException ignorado) {
        }
        // Commas become dots first. "12,7 s" then reads as 12.7 and rounds to 13. A leading
        // negative number such as "-5" gives null.
        Matcher m = NUMERO.matcher(t.replace(',', '.'));
        if (!m.find()) {
            return null;
        }
        try {
            double n = Double.parseDouble(m.group());
            return Double.isFinite(n) && n >= 0d ? Long.valueOf(Math.round(n)) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Every comparison in this class uses this method, so null and whitespace-only values behave
     * the same: both become "".
     */
    private static String limpiar(String s) {
        return s == null ? "" : s.trim();
    }
}
