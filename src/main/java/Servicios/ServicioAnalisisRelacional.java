/*
 * Compares a set of selected subscriber entities through a list of analytic events, producing
 * direct communications between selected pairs, external numbers shared by several entities or
 * reached by just one, a per-entity contact listing, shared-cell counts, pairwise link summaries
 * and a matrix of these metrics. `ejecutar` drives everything: it builds number and id indices,
 * walks the events once to fill local accumulators, then sorts, classifies, fills the matrix and
 * builds the links. Numbers are matched by a normalized key (normalizer, then trim and root-locale
 * uppercase), and pair maps all use the `clavePar` "min:max" key so they can be joined. Only the
 * two collaborators are kept as state; every accumulator lives inside one call.
 */
package Servicios;

import DAO.AnalisisDAO;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.ResultadoAnalisisRelacional;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoContactoPorAbonadoAnalitico;
import Modelo.Analisis.ResultadoMatrizRelacional;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.EventoCelda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Ejecuta la comparativa relacional entre entidades analíticas.
 */
public class ServicioAnalisisRelacional {

    /**
     * Supplies the full list of entities, used to recognise numbers that belong to any known
     * subscriber, not only the selected ones.
     */
    private final AnalisisDAO analisisDAO;
    /**
     * Turns raw event numbers into the canonical form before they are trimmed and uppercased by
     * `normalizar`.
     */
    private final NormalizadorNumeroAbonado normalizadorNumero;

    public ServicioAnalisisRelacional() {
        this(new AnalisisDAO(), new NormalizadorNumeroAbonado());
    }

    /**
     * Null collaborators are replaced with defaults, so neither field is ever null afterwards.
     */
    ServicioAnalisisRelacional(AnalisisDAO analisisDAO,
                               NormalizadorNumeroAbonado normalizadorNumero) {
        this.analisisDAO = analisisDAO == null ? new AnalisisDAO() : analisisDAO;
        this.normalizadorNumero = normalizadorNumero == null ? new NormalizadorNumeroAbonado() : normalizadorNumero;
    }

    /**
     * Copies the selection so the caller's list is never reordered or modified; an empty or null
     * selection returns early with only an empty matrix set.
     */
    public ResultadoAnalisisRelacional ejecutar(ConfiguracionAnalisis configuracion,
                                                List<EntidadAnalitica> entidadesSeleccionadas,
                                                List<EventoAnalitico> eventos) {
        ResultadoAnalisisRelacional salida = new ResultadoAnalisisRelacional();
        List<EntidadAnalitica> seleccionadas = entidadesSeleccionadas == null
                ? new ArrayList<>()
                : new ArrayList<>(entidadesSeleccionadas);
        if (seleccionadas.isEmpty()) {
            salida.setMatriz(new ResultadoMatrizRelacional(seleccionadas));
            return salida;
        }

        // The full entity list lets a counterpart be recognised as a known subscriber even when it
        // was not selected, which keeps such numbers out of the external contact lists.
        List<EntidadAnalitica> todasLasEntidades = analisisDAO.listarEntidades(false);
        Map<String, EntidadAnalitica> identidadConocidaPorClave = construirIndicePorClave(todasLasEntidades);
        Map<String, EntidadAnalitica> seleccionadaPorClave = construirIndicePorClave(seleccionadas);
        Map<Long, EntidadAnalitica> seleccionadaPorId = construirIndicePorId(seleccionadas);

        LinkedHashMap<String, ResultadoRelacionDirectaAnalitica> directasPorPar = new LinkedHashMap<>();
        LinkedHashMap<String, ResultadoContactoEntidadAnalitica> contactosExternos = new LinkedHashMap<>();
        LinkedHashMap<String, ResultadoContactoPorAbonadoAnalitico> contactosPorAbonado = new LinkedHashMap<>();
        // Pre-seeded with one empty set per selected id, so pairs with no recorded cells still
        // intersect to zero.
        Map<Long, LinkedHashSet<String>> celdasPorEntidad = inicializarCeldasPorEntidad(seleccionadas);

        if (eventos != null) {
            for (EventoAnalitico eventoAnalitico : eventos) {
                if (eventoAnalitico == null || eventoAnalitico.getEvento() == null) {
                    continue;
                }
                // Cells are recorded before the type filter, so every event type, not just calls
                // and SMS, counts toward shared cells.
                registrarCeldaPorEntidad(eventoAnalitico, seleccionadaPorId, celdasPorEntidad);

                TipoEventoAnalisis tipo = eventoAnalitico.getTipoAnalitico();
                // Only calls and SMS carry an origin and a destination that can be treated as
                // counterparts; other types stop here.
                if (tipo != TipoEventoAnalisis.LLAMADA && tipo != TipoEventoAnalisis.SMS) {
                    continue;
                }

                EventoCelda evento = eventoAnalitico.getEvento();
                String claveOrigen = normalizar(evento.getOrigen());
                String claveDestino = normalizar(evento.getDestino());
                EntidadAnalitica entidadOrigen = seleccionadaPorClave.get(claveOrigen);
                EntidadAnalitica entidadDestino = seleccionadaPorClave.get(claveDestino);

                // A direct link needs both ends in the selection and different ids; two numbers of
                // the same entity talking to each other are not a relation.
                if (entidadOrigen != null
                        && entidadDestino != null
                        && entidadOrigen.getIdAbonado() != entidadDestino.getIdAbonado()) {
                    registrarRelacionDirecta(directasPorPar, entidadOrigen, entidadDestino, eventoAnalitico);
                }

                // Each event is recorded from both sides: origin's view of the destination and
                // destination's view of the origin; a side whose entity is not selected is null
                // and is skipped inside the helpers.
                registrarContactoExternoParaEntidad(contactosExternos, entidadOrigen, claveDestino, evento.getDestino(), identidadConocidaPorClave, eventoAnalitico);
                registrarContactoExternoParaEntidad(contactosExternos, entidadDestino, claveOrigen, evento.getOrigen(), identidadConocidaPorClave, eventoAnalitico);

                registrarContactoPorAbonado(contactosPorAbonado, entidadOrigen, claveDestino, evento.getDestino(), identidadConocidaPorClave, eventoAnalitico);
                registrarContactoPorAbonado(contactosPorAbonado, entidadDestino, claveOrigen, evento.getOrigen(), identidadConocidaPorClave, eventoAnalitico);
            }
        }

        List<ResultadoRelacionDirectaAnalitica> directas = new ArrayList<>(directasPorPar.values());
        // Busiest pairs first; ties are broken by the visible labels, case-insensitively, so the
        // order is stable across runs.
        directas.sort(Comparator.comparingInt(ResultadoRelacionDirectaAnalitica::getEventos).reversed()
                .thenComparing(ResultadoRelacionDirectaAnalitica::getEntidadA, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ResultadoRelacionDirectaAnalitica::getEntidadB, String.CASE_INSENSITIVE_ORDER));

        List<ResultadoContactoEntidadAnalitica> comunes = new ArrayList<>();
        List<ResultadoContactoEntidadAnalitica> exclusivos = new ArrayList<>();
        for (ResultadoContactoEntidadAnalitica contacto : contactosExternos.values()) {
            // An external number reached by two or more selected entities is common, by exactly
            // one is exclusive; a count of zero would land in neither list.
            if (contacto.getCantidadEntidades() >= 2) {
                comunes.add(contacto);
            } else if (contacto.getCantidadEntidades() == 1) {
                exclusivos.add(contacto);
            }
        }
        Comparator<ResultadoContactoEntidadAnalitica> comparadorContactos =
                Comparator.comparingInt(ResultadoContactoEntidadAnalitica::getEventos)
                .reversed()
                .thenComparing(ResultadoContactoEntidadAnalitica::getNumeroMostrado, String.CASE_INSENSITIVE_ORDER);
        comunes.sort(comparadorContactos);
        exclusivos.sort(comparadorContactos);

        // Keys of common numbers, used below to reclassify the per-entity entries that were
        // created as exclusive.
        LinkedHashSet<String> clavesComunes = new LinkedHashSet<>();
        for (ResultadoContactoEntidadAnalitica contacto : comunes) {
            if (contacto != null && !contacto.getClaveNormalizada().isEmpty()) {
                clavesComunes.add(contacto.getClaveNormalizada());
            }
        }

        List<ResultadoContactoPorAbonadoAnalitico> todosPorAbonado = new ArrayList<>(contactosPorAbonado.values());
        // Reclassification must wait until all events are processed, because whether a number is
        // common depends on every entity that reached it; entries for known subscribers keep their
        // own classification.
        for(ResultadoContactoPorAbonadoAnalitico contacto : todosPorAbonado) {
            if (contacto.getTipoContraparte() == ResultadoContactoPorAbonadoAnalitico.TipoContraparte.CONTACTO_EXTERNO) {
                contacto.setClasificacion(clavesComunes.contains(contacto.getClaveContraparte())
                        ? ResultadoContactoPorAbonadoAnalitico.ClasificacionContacto.COMUN
                        : ResultadoContactoPorAbonadoAnalitico.ClasificacionContacto.EXCLUSIVO);
            }
        }
        ordenarContactosPorAbonado(todosPorAbonado, seleccionadas);

        // The matrix is laid out from the selection order, with the three metrics enabled before
        // any value is written.
        ResultadoMatrizRelacional matriz = new ResultadoMatrizRelacional(seleccionadas);
        matriz.habilitarMetrica(MetricaMatrizRelacional.COMUNICACIONES_DIRECTAS);
        matriz.habilitarMetrica(MetricaMatrizRelacional.CONTACTOS_COMUNES);
        matriz.habilitarMetrica(MetricaMatrizRelacional.CELDAS_COMUNES);

        // Keyed by `clavePar`, the same key the common-contact and cell maps use, so
        // `construirNexos` can join the three by pair.
        Map<String, Integer> directasPorParCantidad = new HashMap<>();
        for (ResultadoRelacionDirectaAnalitica directa : directas) {
            String par = clavePar(directa.getIdEntidadA(), directa.getIdEntidadB());
            directasPorParCantidad.put(par, directa.getEventos());
            matriz.setValor(MetricaMatrizRelacional.COMUNICACIONES_DIRECTAS,
                    directa.getIdEntidadA(), directa.getIdEntidadB(), directa.getEventos());
        }

        Map<String, Integer> contactosComunesPorPar = contarContactosComunesPorPar(comunes, matriz);
        Map<String, Integer> celdasComunesPorPar = contarCeldasComunesPorPar(seleccionadas, celdasPorEntidad, matriz);
        List<ResultadoNexoAnalitico> nexos = construirNexos(seleccionadas, directasPorParCantidad, contactosComunesPorPar, celdasComunesPorPar);

        salida.setRelacionesDirectas(directas);
        salida.setContactosPorAbonado(todosPorAbonado);
        salida.setContactosComunes(comunes);
        salida.setContactosExclusivos(exclusivos);
        salida.setNexos(nexos);
        salida.setMatriz(matriz);
        return salida;
    }

    /**
     * Maps each normalized persisted number to its entity; `putIfAbsent` means that when two
     * entities share a number, the first one in collection order wins. Null entities and blank
     * keys are skipped.
     */
    private Map<String, EntidadAnalitica> construirIndicePorClave(Collection<EntidadAnalitica> entidades) {
        Map<String, EntidadAnalitica> indice = new HashMap<>();
        if (entidades == null) {
            return indice;
        }
        for (EntidadAnalitica entidad : entidades) {
            if (entidad == null) {
                continue;
            }
            for (String clave : entidad.getClavesNumericas()) {
                String normalizada = normalizarClavePersistida(clave);
                if (!normalizada.isEmpty()) {
                    indice.putIfAbsent(normalizada, entidad);
                }
            }
        }
        return indice;
    }

    /**
     * Ids of zero or below are left out, so such entities never receive cells; a repeated id keeps
     * the last entity while the linked map keeps first-insertion order.
     */
    private Map<Long, EntidadAnalitica> construirIndicePorId(Collection<EntidadAnalitica> entidades) {
        Map<Long, EntidadAnalitica> indice = new LinkedHashMap<>();
        if (entidades == null) {
            return indice;
        }
        for (EntidadAnalitica entidad : entidades) {
            if (entidad != null && entidad.getIdAbonado() > 0L) {
                indice.put(entidad.getIdAbonado(), entidad);
            }
        }
        return indice;
    }

    /**
     * Every selected entity gets an empty set, including ones whose id is excluded from the id
     * index; those sets simply stay empty.
     */
    private Map<Long, LinkedHashSet<String>> inicializarCeldasPorEntidad(List<EntidadAnalitica> entidades) {
        Map<Long, LinkedHashSet<String>> salida = new LinkedHashMap<>();
        for (EntidadAnalitica entidad : entidades) {
            salida.put(entidad.getIdAbonado(), new LinkedHashSet<>());
        }
        return salida;
    }

    /**
     * Adds the event's cell to each related subscriber that is selected; the set discards repeats,
     * so visiting the same cell many times counts once.
     */
    private void registrarCeldaPorEntidad(EventoAnalitico eventoAnalitico,
                                          Map<Long, EntidadAnalitica> seleccionadaPorId,
                                          Map<Long, LinkedHashSet<String>> celdasPorEntidad) {
        String claveCelda = claveCelda(eventoAnalitico.getEvento());
        if (claveCelda.isEmpty()) {
            return;
        }
        for (Long idAbonado : eventoAnalitico.getIdsAbonadosRelacionados()) {
            if (idAbonado == null || !seleccionadaPorId.containsKey(idAbonado)) {
                continue;
            }
            LinkedHashSet<String> celdas = celdasPorEntidad.get(idAbonado);
            if (celdas != null) {
                celdas.add(claveCelda);
            }
        }
    }

    /**
     * Orders the pair by id so both directions share one record: ids 7 and 3 give A=3, B=7 and key
     * "3:7", whichever side called.
     */
    private void registrarRelacionDirecta(Map<String, ResultadoRelacionDirectaAnalitica> porPar,
                                          EntidadAnalitica una,
                                          EntidadAnalitica otra,
                                          EventoAnalitico eventoAnalitico) {
        EntidadAnalitica a = una.getIdAbonado() <= otra.getIdAbonado() ? una : otra;
        EntidadAnalitica b = una.getIdAbonado() <= otra.getIdAbonado() ? otra : una;
        String clave = clavePar(a.getIdAbonado(), b.getIdAbonado());
        ResultadoRelacionDirectaAnalitica resultado = porPar.get(clave);
        if (resultado == null) {
            resultado = new ResultadoRelacionDirectaAnalitica();
            resultado.setIdEntidadA(a.getIdAbonado());
            resultado.setIdEntidadB(b.getIdAbonado());
            resultado.setEntidadA(a.getEtiquetaVisible());
            resultado.setEntidadB(b.getEtiquetaVisible());
            porPar.put(clave, resultado);
        }
        Integer idEvento = eventoAnalitico.getEvento().getIdEvento();
        resultado.registrarEvento(idEvento, eventoAnalitico.getTipoAnalitico(), eventoAnalitico.getInicioTemporal());
    }

    /**
     * Builds the per-entity view of counterparts, keyed "id|number", e.g. owner 12 and counterpart
     * "600111222" give "12|600111222". A counterpart that is one of the owner's own numbers, or
     * resolves to the owner through the known index, is ignored. Known subscribers, selected or
     * not, are labelled as such; any other number starts as an exclusive external contact and is
     * shown by its trimmed original text, falling back to the normalized key.
     */
    private void registrarContactoPorAbonado(Map<String, ResultadoContactoPorAbonadoAnalitico> contactos,
                                             EntidadAnalitica entidadPropietaria,
                                             String claveContraparte,
                                             String numeroOriginalContraparte,
                                             Map<String, EntidadAnalitica> identidadConocidaPorClave,
                                             EventoAnalitico eventoAnalitico) {
        if (entidadPropietaria == null || claveContraparte == null || claveContraparte.isEmpty() || eventoAnalitico == null || eventoAnalitico.getEvento() == null) {
            return;
        }
        if (entidadPropietaria.contieneClave(claveContraparte)) {
            return;
        }

        EntidadAnalitica conocida = identidadConocidaPorClave.get(claveContraparte);
        if (conocida != null && conocida.getIdAbonado() == entidadPropietaria.getIdAbonado()) {
            return;
        }

        String claveRegistro = entidadPropietaria.getIdAbonado() + "|" + claveContraparte;
        ResultadoContactoPorAbonadoAnalitico resultado = contactos.get(claveRegistro);
        if (resultado == null) {
            resultado = new ResultadoContactoPorAbonadoAnalitico();
            resultado.setIdEntidad(entidadPropietaria.getIdAbonado());
            resultado.setEntidadVisible(entidadPropietaria.getEtiquetaVisible());
            resultado.setClaveContraparte(claveContraparte);

            if (conocida != null) {
                resultado.setContraparteVisible(conocida.getEtiquetaVisible());
                resultado.setTipoContraparte(ResultadoContactoPorAbonadoAnalitico.TipoContraparte.ABONADO_CONOCIDO);
                resultado.setClasificacion(ResultadoContactoPorAbonadoAnalitico.ClasificacionContacto.ABONADO_CONOCIDO);
            } else {
                String mostrado = limpiar(numeroOriginalContraparte);
                resultado.setContraparteVisible(mostrado.isEmpty() ? claveContraparte : mostrado);
                resultado.setTipoContraparte(ResultadoContactoPorAbonadoAnalitico.TipoContraparte.CONTACTO_EXTERNO);
                resultado.setClasificacion(ResultadoContactoPorAbonadoAnalitico.ClasificacionContacto.EXCLUSIVO);
            }
            contactos.put(claveRegistro, resultado);
        }

        resultado.registrarEvento(eventoAnalitico.getEvento().getIdEvento(), eventoAnalitico.getTipoAnalitico(), eventoAnalitico.getInicioTemporal());
    }

    /**
     * Groups contacts by the position of their owner in the selection, with unknown owners last
     * via `Integer.MAX_VALUE`; within an owner, more events come first, then counterpart label
     * case-insensitively. With selection [9, 4], all contacts of 9 precede those of 4.
     */
    private void ordenarContactosPorAbonado(List<ResultadoContactoPorAbonadoAnalitico> contactos, List<EntidadAnalitica> entidades) {
        Map<Long, Integer> ordenEntidades = new HashMap<>();
        for (int i = 0; i < entidades.size(); i++) {
            EntidadAnalitica entidad = entidades.get(i);
            if (entidad != null) {
                ordenEntidades.put(entidad.getIdAbonado(), i);
            }
        }

        contactos.sort((a, b) -> {
            int oa = ordenEntidades.getOrDefault(a.getIdEntidad(), Integer.MAX_VALUE);
            int ob = ordenEntidades.getOrDefault(b.getIdEntidad(), Integer.MAX_VALUE);
            int cmp = Integer.compare(oa, ob);
            if (cmp != 0) return cmp;
            
            // Arguments are swapped on purpose to sort event counts in descending order.
            cmp = Integer.compare(b.getEventos(), a.getEventos());
            if (cmp != 0) return cmp;
    
            return a.getContraparteVisible().compareToIgnoreCase(b.getContraparteVisible());
        });
    }

    /**
     * Records an external number once, keyed only by its normalized form, so several entities
     * reaching the same number accumulate in a single record whose entity count later decides
     * common versus exclusive. Unlike the per-entity view, any number known to any entity is
     * skipped entirely here.
     */
    private void registrarContactoExternoParaEntidad(Map<String, ResultadoContactoEntidadAnalitica> contactos,
                                                    EntidadAnalitica entidadPropietaria,
                                                    String claveContraparte,
                                                    String numeroOriginalContraparte,
                                                    Map<String, EntidadAnalitica> identidadConocidaPorClave,
                                                    EventoAnalitico eventoAnalitico) {
        if (entidadPropietaria == null || claveContraparte == null || claveContraparte.isEmpty()) {
            return;
        }
        if (entidadPropietaria.contieneClave(claveContraparte)) {
            return;
        }
        if (identidadConocidaPorClave.containsKey(claveContraparte)) {
            return;
        }
        ResultadoContactoEntidadAnalitica resultado = contactos.get(claveContraparte);
        if (resultado == null) {
            resultado = new ResultadoContactoEntidadAnalitica();
            resultado.setClaveNormalizada(claveContraparte);
            String mostrado = limpiar(numeroOriginalContraparte);
            resultado.setNumeroMostrado(mostrado.isEmpty() ? claveContraparte : mostrado);
            contactos.put(claveContraparte, resultado);
        }
        // Adds this entity's interaction to the shared record; the record tracks which entities
        // reached the number.
        resultado.registrarInteraccion(
                entidadPropietaria.getIdAbonado(),
                entidadPropietaria.getEtiquetaVisible(),
                eventoAnalitico.getEvento().getIdEvento(),
                eventoAnalitico.getTipoAnalitico(),
                eventoAnalitico.getInicioTemporal());
    }

    /**
     * Each common number adds one to every pair among the entities that reached it: a number
     * reached by ids {2, 5, 8} adds 1 to "2:5", "2:8" and "5:8". Only pairs with at least one
     * common number appear in the map.
     */
    private Map<String, Integer> contarContactosComunesPorPar(List<ResultadoContactoEntidadAnalitica> comunes,
                                                              ResultadoMatrizRelacional matriz) {
        Map<String, Integer> conteo = new HashMap<>();
        for (ResultadoContactoEntidadAnalitica contacto : comunes) {
            List<Long> ids = new ArrayList<>(contacto.getIdsEntidades());
            for (int i = 0; i < ids.size(); i++) {
                for (int j = i + 1; j < ids.size(); j++) {
                    long a = ids.get(i);
                    long b = ids.get(j);
                    String par = clavePar(a, b);
                    conteo.put(par, conteo.getOrDefault(par, 0) + 1);
                }
            }
        }
        // Pair keys are parsed back into ids to address the matrix cells.
        for (Map.Entry<String, Integer> entrada : conteo.entrySet()) {
            long[] ids = idsDesdeClavePar(entrada.getKey());
            matriz.setValor(MetricaMatrizRelacional.CONTACTOS_COMUNES, ids[0], ids[1], entrada.getValue());
        }
        return conteo;
    }

    /**
     * Unlike the contact count, every pair of selected entities gets an entry, zero included, and
     * the same value goes into the matrix.
     */
    private Map<String, Integer> contarCeldasComunesPorPar(List<EntidadAnalitica> entidades,
                                                           Map<Long, LinkedHashSet<String>> celdasPorEntidad,
                                                           ResultadoMatrizRelacional matriz) {
        Map<String, Integer> conteo = new HashMap<>();
        for (int i = 0; i < entidades.size(); i++) {
            for (int j = i + 1; j < entidades.size(); j++) {
                long idA = entidades.get(i).getIdAbonado();
                long idB = entidades.get(j).getIdAbonado();
                Set<String> a = celdasPorEntidad.getOrDefault(idA, new LinkedHashSet<>());
                Set<String> b = celdasPorEntidad.getOrDefault(idB, new LinkedHashSet<>());
                int cantidad = interseccion(a, b);
                String par = clavePar(idA, idB);
                conteo.put(par, cantidad);
                matriz.setValor(MetricaMatrizRelacional.CELDAS_COMUNES, idA, idB, cantidad);
            }
        }
        return conteo;
    }

    /**
     * Creates one link per unordered pair, n*(n-1)/2 of them, taking each metric from the pair
     * maps and defaulting to zero. Links are ranked by the plain sum of the three metrics: 4
     * direct events, 2 common contacts and 3 common cells score 9. Ties fall back to the labels.
     */
    private List<ResultadoNexoAnalitico> construirNexos(List<EntidadAnalitica> entidades,
                                                        Map<String, Integer> directas,
                                                        Map<String, Integer> contactos,
                                                        Map<String, Integer> celdas) {
        List<ResultadoNexoAnalitico> salida = new ArrayList<>();
        for (int i = 0; i < entidades.size(); i++) {
            for (int j = i + 1; j < entidades.size(); j++) {
                EntidadAnalitica a = entidades.get(i);
                EntidadAnalitica b = entidades.get(j);
                String par = clavePar(a.getIdAbonado(), b.getIdAbonado());
                ResultadoNexoAnalitico nexo = new ResultadoNexoAnalitico();
                nexo.setIdEntidadA(a.getIdAbonado());
                nexo.setIdEntidadB(b.getIdAbonado());
                nexo.setEntidadA(a.getEtiquetaVisible());
                nexo.setEntidadB(b.getEtiquetaVisible());
                nexo.setComunicacionesDirectas(directas.getOrDefault(par, 0));
                nexo.setContactosComunes(contactos.getOrDefault(par, 0));
                nexo.setCeldasComunes(celdas.getOrDefault(par, 0));
                salida.add(nexo);
            }
        }
        salida.sort(Comparator.comparingInt((ResultadoNexoAnalitico n) ->
                        n.getComunicacionesDirectas() + n.getContactosComunes() + n.getCeldasComunes())
                .reversed()
                .thenComparing(ResultadoNexoAnalitico::getEntidadA, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ResultadoNexoAnalitico::getEntidadB, String.CASE_INSENSITIVE_ORDER));
        return salida;
    }

    /**
     * Iterates the smaller set and probes the larger, so the cost follows the smaller size.
     */
    private int interseccion(Set<String> a, Set<String> b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return 0;
        }
        Set<String> menor = a.size() <= b.size() ? a : b;
        Set<String> mayor = a.size() <= b.size() ? b : a;
        int cantidad = 0;
        for (String valor : menor) {
            if (mayor.contains(valor)) {
                cantidad++;
            }
        }
        return cantidad;
    }

    /**
     * Event numbers go through the normalizer and then the same trim and uppercase as persisted
     * keys, so both sides compare equal.
     */
    private String normalizar(String numero) {
        return normalizarClavePersistida(normalizadorNumero.normalizar(numero));
    }

    private String normalizarClavePersistida(String clave) {
        return limpiar(clave).toUpperCase(Locale.ROOT);
    }

    /**
     * The cell key combines the uppercased cell id with the trimmed coordinates, so one id seen at
     * different coordinates counts as different cells: " ab12 ", "40.1", "-3.7" give
     * "AB12|40.1|-3.7". An empty result means the event has no usable cell and is ignored for
     * cells.
     */
    private String claveCelda(EventoCelda evento) {
        if (evento == null) {
            return "";
        }
        String idCelda = limpiar(evento.getIdCelda());
        if (idCelda.isEmpty()) {
            return "";
        }
        return mayusculas(idCelda)
                + "|" + limpiar(evento.getLatitud())
                + "|" + limpiar(evento.getLongitud());
    }

    /**
     * Order-independent pair key: (9, 3) and (3, 9) both give "3:9".
     */
    private String clavePar(long idA, long idB) {
        long menor = Math.min(idA, idB);
        long mayor = Math.max(idA, idB);
        return menor + ":" + mayor;
    }

    /**
     * Inverse of `clavePar`; anything that does not split into two parseable numbers yields {0,
     * 0}.
     */
    private long[] idsDesdeClavePar(String clave) {
        String[] partes = clave == null ? new String[0] : clave.split(":");
        if (partes.length != 2) {
            return new long[]{0L, 0L};
        }
        try {
            return new long[]{Long.parseLong(partes[0]), Long.parseLong(partes[1])};
        } catch (NumberFormatException ex) {
            return new long[]{0L, 0L};
        }
    }

    private String mayusculas(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    /**
     * Null becomes the empty string so callers can test `isEmpty` without null checks.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
