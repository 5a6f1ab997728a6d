/*
 * Turns the numeric results of a finished analysis into a numbered list of descriptive findings.
 * ejecutar runs ten collectors in a fixed order. Each collector reads one part of
 * ResultadoAnalisisBase (cells, relational data, cross activity, mobility or clusters) and appends
 * findings to one shared list through nuevo. Some collectors drop records below the minimum
 * recurrence, and two first group raw records per entity pair with the private accumulator
 * classes. At the end, each finding gets a sequential identifier and, when its date range is
 * incomplete, a range taken from the start times of its linked events.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisHallazgos;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoSucesionAnalitica;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.TipoClusterAnalitico;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoHallazgoAnalitico;
import Modelo.Analisis.TipoMovilidadAnalitica;
import Modelo.EventoCelda;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Genera observaciones analíticas prudentes a partir de todos los resultados numéricos.
 *
 * <p>Ninguna observación incorpora afirmaciones jurídicas o interpretaciones definitivas.
 * Cada texto describe el patrón detectado, su criterio y su alcance. Las relaciones se muestran en
 * indicadores separados y no se fusionan en un puntaje abstracto de vinculación.</p>
 *
 */
public class ServicioAnalisisHallazgos
{
    /** Genera los hallazgos del análisis y les asigna un identificador correlativo. */
    public ResultadoAnalisisHallazgos ejecutar(ResultadoAnalisisBase resultado)
    {
        // A null input yields an empty result object rather than null, so callers always receive
        // something to read.
        ResultadoAnalisisHallazgos salida = new ResultadoAnalisisHallazgos();
        if(resultado == null) return salida;
        List<ResultadoHallazgoAnalitico> hallazgos = new ArrayList<>();
        ConfiguracionAnalisis configuracion = resultado.getConfiguracion();
        // With no configuration the threshold defaults to 2. Otherwise it is clamped to at least
        // 1, so a configured 0 or negative value behaves like 1 and never lets every record
        // through by accident.
        int recurrencia = configuracion == null ? 2 : Math.max(1, configuracion.getRecurrenciaMinima());
        // The call order fixes the order of findings and therefore their identifiers: the
        // predominant cell, when present, is always OBS-0001, and clusters come last.
        agregarCeldaPredominante(resultado, hallazgos);
        agregarRelacionesDirectas(resultado, recurrencia, hallazgos);
        agregarContactosComunes(resultado, hallazgos);
        agregarNexosMultidimensionales(resultado, hallazgos);
        agregarCoincidenciasRecurrentes(resultado, recurrencia, hallazgos);
        agregarSucesionesRecurrentes(resultado, hallazgos);
        agregarAlternancias(resultado, hallazgos);
        agregarViajesRelevantes(resultado, hallazgos);
        agregarTransicionesRecurrentes(resultado, recurrencia, hallazgos);
        agregarClusters(resultado, hallazgos);
        // Numbering runs only after all collectors finish, so identifiers are gapless across
        // categories.
        int correlativo = 1;
        for(ResultadoHallazgoAnalitico hallazgo : hallazgos)
        {
            // %04d pads to four digits: 1 gives OBS-0001 and 37 gives OBS-0037. Past 9999 the
            // number simply widens to five digits.
            hallazgo.setIdHallazgo(String.format("OBS-%04d", correlativo++));
            // The period is filled after the identifier, using the event ids each collector
            // attached. Findings whose collector set no dates, such as nexus, alternation and
            // cluster findings, get their dates here.
            completarPeriodo(resultado, hallazgo);
        }
        salida.setHallazgos(hallazgos);
        return salida;
    }

    /**
     * Produces at most one finding, for the first entry of the cell list, which this method treats
     * as the most used cell.
     */
    private void agregarCeldaPredominante(ResultadoAnalisisBase resultado, List<ResultadoHallazgoAnalitico> salida)
    {
        if(resultado.getCeldas().isEmpty()) return;
        ResultadoCeldaAnalitica celda = resultado.getCeldas().get(0);
        // A top cell with zero events would describe nothing, so no finding is emitted.
        if(celda.getEventos() <= 0) return;
        // The finding is attributed to every analysed entity, joined by etiquetasEntidades. The
        // percentage uses Locale.ROOT so that 37.5 is always written as "37.50", never with a
        // locale decimal comma.
        ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.CELDA_PREDOMINANTE,
                etiquetasEntidades(resultado.getEntidades()),
                "La celda " + celda.getIdCelda() + " concentra " + celda.getEventos()
                        + " eventos (" + String.format(Locale.ROOT, "%.2f", celda.getPorcentaje()) + " % del universo analizado).",
                "Ranking de utilización por cantidad de eventos", "CELDA:" + celda.getIdCelda(),
                TipoEvidenciaCartograficaAnalitica.CELDA_PREDOMINANTE);
        h.setDesde(celda.getPrimera()); h.setHasta(celda.getUltima());
        h.agregarIdsEventos(celda.getIdsEventos());
        salida.add(h);
    }

    /**
     * Emits one finding per direct relation whose total of calls plus SMS reaches the recurrence
     * threshold. With threshold 2, a pair with a single call is skipped.
     */
    private void agregarRelacionesDirectas(ResultadoAnalisisBase resultado, int recurrencia, List<ResultadoHallazgoAnalitico> salida)
    {
        for(ResultadoRelacionDirectaAnalitica r : resultado.getRelacional().getRelacionesDirectas())
        {
            if(r.getEventos() < recurrencia) continue;
            ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.RELACION_DIRECTA_RECURRENTE,
                    r.getEntidadA() + " / " + r.getEntidadB(),
                    "Se registraron " + r.getEventos() + " comunicaciones directas entre las entidades ("
                            + r.getLlamadas() + " llamadas; " + r.getSms() + " SMS).",
                    "Recurrencia mínima=" + recurrencia,
                    clavePar("DIRECTA", r.getIdEntidadA(), r.getIdEntidadB()),
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
            h.setDesde(r.getPrimera()); h.setHasta(r.getUltima());
            h.agregarIdsEventos(r.getIdsEventos());
            salida.add(h);
        }
    }

    /**
     * Every common external contact becomes a finding with no count threshold; any filtering is
     * left to whoever built the relational result.
     */
    private void agregarContactosComunes(ResultadoAnalisisBase resultado, List<ResultadoHallazgoAnalitico> salida)
    {
        for(ResultadoContactoEntidadAnalitica c : resultado.getRelacional().getContactosComunes())
        {
            ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.CONTACTO_COMUN,
                    c.getEntidadesVisible(),
                    "El contacto externo " + c.getNumeroMostrado() + " aparece relacionado con "
                            + c.getCantidadEntidades() + " entidades y reúne " + c.getEventos()
                            + " interacciones en los registros analizados.",
                    "Contacto externo común; abonados y variantes conocidas excluidos",
                    "CONTACTO:" + c.getClaveNormalizada(), TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
            h.setDesde(c.getPrimera()); h.setHasta(c.getUltima());
            h.agregarIdsEventos(c.getIdsEventos());
            salida.add(h);
        }
    }

    /**
     * Counts how many of six independent indicators are present for a pair and reports the pair
     * only when at least two are. For example, 3 direct communications plus 1 common cell, with
     * the rest 0 or null, gives 2 dimensions and is reported.
     */
    private void agregarNexosMultidimensionales(ResultadoAnalisisBase resultado, List<ResultadoHallazgoAnalitico> salida)
    {
        for(ResultadoNexoAnalitico n : resultado.getRelacional().getNexos())
        {
            int dimensiones = 0;
            if(n.getComunicacionesDirectas() > 0) dimensiones++;
            if(n.getContactosComunes() > 0) dimensiones++;
            if(n.getCeldasComunes() > 0) dimensiones++;
            // The three Integer indicators may be null when that measure was not computed; valor
            // treats null or negative as absent.
            if(valor(n.getCoincidenciasTemporales()) > 0) dimensiones++;
            if(valor(n.getCoincidenciasEspacioTemporales()) > 0) dimensiones++;
            if(valor(n.getSucesiones()) > 0) dimensiones++;
            if(dimensiones < 2) continue;
            ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.NEXO_MULTIDIMENSIONAL,
                    n.getEntidadA() + " / " + n.getEntidadB(),
                    "El par presenta indicadores en " + dimensiones + " dimensiones: directas="
                            + n.getComunicacionesDirectas() + ", contactos comunes=" + n.getContactosComunes()
                            + ", celdas comunes=" + n.getCeldasComunes() + ", coincidencias temporales="
                            + texto(n.getCoincidenciasTemporales()) + ", coincidencias espacio-temporales="
                            + texto(n.getCoincidenciasEspacioTemporales()) + ", sucesiones="
                            + texto(n.getSucesiones()) + ".",
                    "Indicadores separados; no se calcula puntaje global de vinculación",
                    clavePar("NEXO", n.getIdEntidadA(), n.getIdEntidadB()),
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
            // No dates are set here; completarPeriodo later derives them from the union of event
            // ids gathered for the pair.
            h.agregarIdsEventos(idsEventosNexo(resultado, n));
            salida.add(h);
        }
    }

    /**
     * Groups the individual spatio-temporal coincidences by unordered entity pair and reports only
     * pairs whose count reaches the threshold. LinkedHashMap keeps pairs in the order they first
     * appear.
     */
    private void agregarCoincidenciasRecurrentes(ResultadoAnalisisBase resultado, int recurrencia, List<ResultadoHallazgoAnalitico> salida)
    {
        LinkedHashMap<String, AcumuladorCoincidencia> porPar = new LinkedHashMap<>();
        for(ResultadoCoincidenciaAnalitica c : resultado.getActividadCruzada().getCoincidenciasEspacioTemporales())
        {
            String clave = par(c.getIdEntidadA(), c.getIdEntidadB());
            // The accumulator is created from the first coincidence of each pair, so the entity
            // label and spatial criterion shown come from that first record. Later records of the
            // same pair only add to the count, event ids and range.
            AcumuladorCoincidencia ac = porPar.computeIfAbsent(clave, k -> new AcumuladorCoincidencia(c));
            ac.registrar(c);
        }
        for(Map.Entry<String, AcumuladorCoincidencia> entrada : porPar.entrySet())
        {
            AcumuladorCoincidencia ac = entrada.getValue();
            if(ac.cantidad < recurrencia) continue;
            ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.COINCIDENCIA_ESPACIO_TEMPORAL_RECURRENTE,
                    ac.entidades,
                    "Se detectaron " + ac.cantidad + " coincidencias espacio-temporales compatibles bajo el criterio " + ac.criterio + ".",
                    "Ventana temporal=" + resultado.getConfiguracion().getVentanaTemporalMinutos() + " min; recurrencia mínima=" + recurrencia + "; criterio=" + ac.criterio,
                    "ET-PAR:" + entrada.getKey(), TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIO_TEMPORAL);
            h.setDesde(ac.desde); h.setHasta(ac.hasta);
            h.agregarIdsEventos(ac.idsEventos);
            salida.add(h);
        }
    }

    /**
     * Groups successions by ordered pair: "4>9" and "9>4" stay separate because direction is the
     * point of a succession. No minimum count is applied, so a single succession already yields a
     * finding.
     */
    private void agregarSucesionesRecurrentes(ResultadoAnalisisBase resultado, List<ResultadoHallazgoAnalitico> salida)
    {
        LinkedHashMap<String, AcumuladorSucesion> porPar = new LinkedHashMap<>();
        for(ResultadoSucesionAnalitica s : resultado.getActividadCruzada().getSucesiones())
        {
            String clave = s.getIdPrecedente() + ">" + s.getIdSiguiente();
            AcumuladorSucesion ac = porPar.computeIfAbsent(clave, k -> new AcumuladorSucesion(s));
            ac.registrar(s);
        }
        for(Map.Entry<String, AcumuladorSucesion> entrada : porPar.entrySet())
        {
            AcumuladorSucesion ac = entrada.getValue();
            ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.SUCESION_RECURRENTE,
                    ac.precedente + " / " + ac.siguiente,
                    "Se observaron " + ac.ocurrencias + " sucesiones " + ac.precedente + " → " + ac.siguiente
                            + " dentro de la ventana temporal configurada. Esto describe actividad consecutiva y no acredita apagado o encendido físico.",
                    "Secuencia direccional recurrente; intervalo medio=" + formatearSegundos((double) ac.totalIntervaloSegundos / Math.max(1, ac.ocurrencias)),
                    "SUC:" + entrada.getKey(), TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
            h.setDesde(ac.desde); h.setHasta(ac.hasta);
            h.agregarIdsEventos(ac.idsEventos);
            salida.add(h);
        }
    }

    /**
     * Each precomputed A→B→A alternation becomes a finding as it stands. Its reference repeats the
     * outer entity id at both ends, for example ALT:4>9>4.
     */
    private void agregarAlternancias(ResultadoAnalisisBase resultado, List<ResultadoHallazgoAnalitico> salida)
    {
        for(ResultadoAlternanciaAnalitica a : resultado.getActividadCruzada().getAlternancias())
        {
            ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.ALTERNANCIA_RECURRENTE,
                    a.getEntidadesVisible(),
                    "Se detectaron " + a.getOcurrencias() + " secuencias en las que la actividad observada pasó de "
                            + a.getEntidadExterior() + " a " + a.getEntidadIntermedia() + " y volvió a " + a.getEntidadExterior() + ".",
                    "Duración media completa del patrón A→B→A=" + formatearSegundos(a.getVentanaMediaSegundos())
                            + "; cada transición consecutiva debe ocurrir dentro de la ventana temporal configurada; compatibilidad espacial="
                            + a.getAmbitoEspacialVisible(),
                    "ALT:" + a.getIdEntidadExterior() + ">" + a.getIdEntidadIntermedia() + ">" + a.getIdEntidadExterior(),
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
            h.agregarIdsEventos(a.getIdsEventos());
            salida.add(h);
        }
    }

    /**
     * Every trip in the mobility result is reported, and the trip's own start and end become the
     * finding's period.
     */
    private void agregarViajesRelevantes(ResultadoAnalisisBase resultado, List<ResultadoHallazgoAnalitico> salida)
    {
        for(ResultadoViajeAnalitico v : resultado.getMovilidad().getViajes())
        {
            ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.VIAJE_RELEVANTE,
                    v.getEntidad(),
                    "Viaje relevante " + v.getIdViaje() + ": " + v.getOrigenVisible()
                            + " → " + v.getDestinoVisible() + "; duración observada " + v.getDuracionVisible()
                            + "; distancia directa aproximada " + v.getDistanciaDirectaVisible()
                            + "; distancia acumulada entre celdas " + v.getDistanciaAcumuladaVisible()
                            + "; " + v.getTramos() + " tramos. Recorrido observado: "
                            + v.getRecorridoVisible() + ".",
                    "Agrupación de cambios de celda consecutivos dentro de un episodio temporalmente continuo; no representa una trayectoria GPS exacta",
                    "VIAJE:" + v.getIdViaje(), TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE);
            h.setDesde(v.getInicio()); h.setHasta(v.getFin());
            h.agregarIdsEventos(v.getIdsEventos());
            salida.add(h);
        }
    }

    /**
     * Skips transitions below the recurrence threshold and any micro cell change, whatever its
     * count.
     */
    private void agregarTransicionesRecurrentes(ResultadoAnalisisBase resultado, int recurrencia, List<ResultadoHallazgoAnalitico> salida)
    {
        for(ResultadoTransicionMovilidadAnalitica t : resultado.getMovilidad().getTransiciones())
        {
            if(t.getOcurrencias() < recurrencia || t.getTipoMovilidad() == TipoMovilidadAnalitica.MICROCAMBIO_CELULAR) continue;
            String tipoVisible = t.getTipoMovilidad().getTextoVisible();
            String distancia = t.getDistanciaVisible();
            ResultadoHallazgoAnalitico h = nuevo(TipoHallazgoAnalitico.TRANSICION_MOVILIDAD_RECURRENTE,
                    t.getEntidad(),
                    tipoVisible + ": " + t.getDesdeVisible()
                            + " → " + t.getHaciaVisible() + ". Se observó " + t.getOcurrencias() + " veces"
                            + (distancia.isEmpty() ? "." : "; distancia aproximada " + distancia + "."),
                    "Secuencia de celdas observada y clasificada por distancia/contexto territorial; no representa trayectoria física exacta",
                    t.getReferenciaAnalitica(), TipoEvidenciaCartograficaAnalitica.TRANSICION_MOVILIDAD);
            h.setDesde(t.getPrimera()); h.setHasta(t.getUltima());
            h.agregarIdsEventos(t.getIdsEventos());
            salida.add(h);
        }
    }

    /**
     * Maps each cluster type to a finding type and a suggested map figure. Temporal and relational
     * clusters are shown as plain event selections, since they carry no geographic shape of their
     * own.
     */
    private void agregarClusters(ResultadoAnalisisBase resultado, List<ResultadoHallazgoAnalitico> salida)
    {
        for(ResultadoClusterAnalitico c : resultado.getClusters().getClusters())
        {
            TipoHallazgoAnalitico tipoHallazgo;
            TipoEvidenciaCartograficaAnalitica figura;
            if(c.getTipo() == TipoClusterAnalitico.TEMPORAL) { tipoHallazgo = TipoHallazgoAnalitico.CLUSTER_TEMPORAL; figura = TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS; }
            else if(c.getTipo() == TipoClusterAnalitico.GEOGRAFICO) { tipoHallazgo = TipoHallazgoAnalitico.CLUSTER_GEOGRAFICO; figura = TipoEvidenciaCartograficaAnalitica.CLUSTER_GEOGRAFICO; }
            else if(c.getTipo() == TipoClusterAnalitico.MIXTO) { tipoHallazgo = TipoHallazgoAnalitico.CLUSTER_MIXTO; figura = TipoEvidenciaCartograficaAnalitica.CLUSTER_MIXTO; }
            else { tipoHallazgo = TipoHallazgoAnalitico.CLUSTER_RELACIONAL; figura = TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS; }
            ResultadoHallazgoAnalitico h = nuevo(tipoHallazgo, c.getMiembrosVisible(),
                    "Se detectó el " + c.getIdCluster() + " bajo criterios " + c.getCriterios() + ".",
                    "Agrupamiento descriptivo; no constituye categorización personal o criminal", c.getIdCluster(), figura);
            h.agregarIdsEventos(c.getIdsEventos());
            salida.add(h);
        }
    }

    /**
     * Single place where the six common fields are set, so every collector fills the same fields
     * the same way.
     */
    private ResultadoHallazgoAnalitico nuevo(TipoHallazgoAnalitico tipo, String entidades,
            String descripcion, String criterio, String referencia, TipoEvidenciaCartograficaAnalitica figura)
    {
        ResultadoHallazgoAnalitico h = new ResultadoHallazgoAnalitico();
        h.setTipo(tipo); h.setEntidades(entidades); h.setDescripcion(descripcion);
        h.setCriterio(criterio); h.setReferenciaOrigen(referencia); h.setTipoFiguraSugerida(figura);
        return h;
    }

    /**
     * Gathers the evidence for a nexus as the union of event ids from every indicator source for
     * the pair: direct relations, common contacts containing both ids, temporal coincidences,
     * successions in either direction and events in shared cells. The LinkedHashSet removes
     * duplicates and keeps first-seen order.
     */
    private Set<Integer> idsEventosNexo(ResultadoAnalisisBase resultado, ResultadoNexoAnalitico nexo)
    {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        long a = nexo.getIdEntidadA(); long b = nexo.getIdEntidadB();
        for(ResultadoRelacionDirectaAnalitica r : resultado.getRelacional().getRelacionesDirectas()) if(mismoPar(a,b,r.getIdEntidadA(),r.getIdEntidadB())) ids.addAll(r.getIdsEventos());
        for(ResultadoContactoEntidadAnalitica c : resultado.getRelacional().getContactosComunes()) if(c.getIdsEntidades().contains(a) && c.getIdsEntidades().contains(b)) ids.addAll(c.getIdsEventos());
        ids.addAll(resultado.getActividadCruzada().getIdsEventosCoincidenciasTemporales(a, b));
        for(ResultadoSucesionAnalitica s : resultado.getActividadCruzada().getSucesiones())
            if((s.getIdPrecedente()==a && s.getIdSiguiente()==b) || (s.getIdPrecedente()==b && s.getIdSiguiente()==a))
            { agregar(ids,s.getIdEventoPrecedente()); agregar(ids,s.getIdEventoSiguiente()); }
        ids.addAll(idsEventosCeldasComunes(resultado.getEventos(), a, b));
        return ids;
    }

    /**
     * Works in two passes. The first collects the normalized cells each entity used and keeps
     * their intersection. The second selects events in those shared cells that involve either
     * entity. Example: A uses C1 and C2 and B uses C2 and C3; only the events of A or B in C2 are
     * returned.
     */
    private Set<Integer> idsEventosCeldasComunes(List<EventoAnalitico> eventos, long idA, long idB)
    {
        LinkedHashSet<String> celdasA = new LinkedHashSet<>();
        LinkedHashSet<String> celdasB = new LinkedHashSet<>();
        if(eventos != null) for(EventoAnalitico e : eventos)
        {
            String celda = celda(e);
            // Events without a cell never enter either set, so in the second pass the empty key
            // never matches.
            if(celda.isEmpty()) continue;
            if(e.getIdsAbonadosRelacionados().contains(idA)) celdasA.add(celda);
            if(e.getIdsAbonadosRelacionados().contains(idB)) celdasB.add(celda);
        }
        celdasA.retainAll(celdasB);
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        // Returns early when there are no shared cells, so the second pass over the events is
        // skipped.
        if(celdasA.isEmpty() || eventos == null) return ids;
        for(EventoAnalitico e : eventos)
            if(celdasA.contains(celda(e)) && (e.getIdsAbonadosRelacionados().contains(idA) || e.getIdsAbonadosRelacionados().contains(idB)))
            { Integer id = idEvento(e); agregar(ids,id); }
        return ids;
    }

    /**
     * Leaves a finding untouched when both bounds are already set. Otherwise any existing bound is
     * kept as the starting value and widened with the start time of each linked event. Ids missing
     * from the index, and events without a start time, are skipped; if none remain, the missing
     * bounds stay null.
     */
    private void completarPeriodo(ResultadoAnalisisBase resultado, ResultadoHallazgoAnalitico h)
    {
        if(h.getDesde()!=null && h.getHasta()!=null) return;
        // The index is rebuilt on each call, meaning once for every finding that lacks a full
        // period.
        Map<Integer,EventoAnalitico> porId = indiceEventos(resultado.getEventos());
        java.time.LocalDateTime desde=h.getDesde(), hasta=h.getHasta();
        for(Integer id : h.getIdsEventos())
        {
            EventoAnalitico e = porId.get(id);
            java.time.LocalDateTime momento = e == null ? null : e.getInicioTemporal();
            if(momento == null) continue;
            if(desde == null || momento.isBefore(desde)) desde = momento;
            if(hasta == null || momento.isAfter(hasta)) hasta = momento;
        }
        h.setDesde(desde); h.setHasta(hasta);
    }

    private Map<Integer,EventoAnalitico> indiceEventos(List<EventoAnalitico> eventos)
    {
        HashMap<Integer,EventoAnalitico> salida = new HashMap<>();
        // Only positive ids are indexed. If two events share an id, the later one in the list
        // wins.
        if(eventos != null) for(EventoAnalitico e : eventos) { Integer id = idEvento(e); if(id != null && id > 0) salida.put(id,e); }
        return salida;
    }

    /**
     * Null entities are skipped and labels are joined with " | ". The fixed label is used when
     * nothing remains to show.
     */
    private String etiquetasEntidades(Collection<EntidadAnalitica> entidades)
    {
        StringBuilder sb = new StringBuilder();
        if(entidades != null) for(EntidadAnalitica e : entidades)
        {
            if(e == null) continue;
            if(sb.length()>0) sb.append(" | ");
            sb.append(e.getEtiquetaVisible());
        }
        return sb.length()==0 ? "Universo seleccionado" : sb.toString();
    }

    private String clavePar(String prefijo, long a, long b) { return prefijo + ":" + par(a,b); }
    /**
     * Orders the two ids so the key does not depend on argument order: par(9, 4) and par(4, 9)
     * both give "4|9".
     */
    private String par(long a, long b) { return Math.min(a,b) + "|" + Math.max(a,b); }
    private boolean mismoPar(long a, long b, long x, long y) { return (a==x && b==y) || (a==y && b==x); }
    /**
     * Null or negative counts count as zero.
     */
    private int valor(Integer v) { return v == null ? 0 : Math.max(0,v); }
    private String texto(Integer v) { return v == null ? "—" : String.valueOf(Math.max(0,v)); }
    /**
     * Ignores null and non-positive ids, the same rule indiceEventos applies, so ids added here
     * can be looked up there.
     */
    private void agregar(Set<Integer> ids, Integer id) { if(ids != null && id != null && id > 0) ids.add(id); }
    private Integer idEvento(EventoAnalitico e) { return e != null && e.getEvento() != null ? e.getEvento().getIdEvento() : null; }
    /**
     * Cell ids are trimmed and upper-cased with Locale.ROOT, so " c2" and "C2" count as the same
     * cell. A missing event or cell gives "".
     */
    private String celda(EventoAnalitico e) { EventoCelda ev = e == null ? null : e.getEvento(); return ev != null && ev.getIdCelda() != null ? ev.getIdCelda().trim().toUpperCase(Locale.ROOT) : ""; }
    /**
     * Rounds to whole seconds and clamps negatives to zero. For example, 125.4 becomes 125, shown
     * as "2m 5s", and 45 is shown as "45s".
     */
    private String formatearSegundos(double segundos)
    { long total = Math.max(0,Math.round(segundos)); long minutos=total/60; long resto=total%60; return minutos>0 ? minutos+"m "+resto+"s" : resto+"s"; }

    /**
     * Running total for one entity pair: count, distinct positive event ids, and the span from the
     * earliest start to the latest end.
     */
    private static final class AcumuladorCoincidencia
    {
        private final String entidades; private final String criterio; private int cantidad;
        private java.time.LocalDateTime desde; private java.time.LocalDateTime hasta; private final LinkedHashSet<Integer> idsEventos;
        private AcumuladorCoincidencia(ResultadoCoincidenciaAnalitica c) { entidades=c.getEntidadesVisible(); criterio=c.getCriterioEspacial().getTextoVisible(); idsEventos=new LinkedHashSet<>(); }
        private void registrar(ResultadoCoincidenciaAnalitica c)
        {
            cantidad++;
            if(c.getIdEventoA()!=null && c.getIdEventoA()>0) idsEventos.add(c.getIdEventoA());
            if(c.getIdEventoB()!=null && c.getIdEventoB()>0) idsEventos.add(c.getIdEventoB());
            java.time.LocalDateTime inicio=c.getMomentoInicial();
            // The end is the later of the two entities' moments, ignoring either one when null.
            // With A at 10:00 and B at 10:04 the end is 10:04, so the range covers both sides of
            // the coincidence.
            java.time.LocalDateTime fin=c.getMomentoA(); if(fin==null || (c.getMomentoB()!=null && c.getMomentoB().isAfter(fin))) fin=c.getMomentoB();
            if(inicio!=null && (desde==null || inicio.isBefore(desde))) desde=inicio;
            if(fin!=null && (hasta==null || fin.isAfter(hasta))) hasta=fin;
        }
    }

    /**
     * Running total for one directed pair: occurrences, summed interval seconds for the mean,
     * distinct positive event ids and the time span.
     */
    private static final class AcumuladorSucesion
    {
        private final String precedente; private final String siguiente; private int ocurrencias; private long totalIntervaloSegundos;
        private java.time.LocalDateTime desde; private java.time.LocalDateTime hasta; private final LinkedHashSet<Integer> idsEventos;
        private AcumuladorSucesion(ResultadoSucesionAnalitica s) { precedente=s.getPrecedente(); siguiente=s.getSiguiente(); idsEventos=new LinkedHashSet<>(); }
        private void registrar(ResultadoSucesionAnalitica s)
        {
            ocurrencias++; totalIntervaloSegundos+=s.getIntervaloSegundos();
            if(s.getIdEventoPrecedente()!=null && s.getIdEventoPrecedente()>0) idsEventos.add(s.getIdEventoPrecedente());
            if(s.getIdEventoSiguiente()!=null && s.getIdEventoSiguiente()>0) idsEventos.add(s.getIdEventoSiguiente());
            // The span runs from the earliest preceding event to the latest following one, so it
            // covers each complete succession rather than only its first events.
            if(s.getMomentoPrecedente()!=null && (desde==null || s.getMomentoPrecedente().isBefore(desde))) desde=s.getMomentoPrecedente();
            if(s.getMomentoSiguiente()!=null && (hasta==null || s.getMomentoSiguiente().isAfter(hasta))) hasta=s.getMomentoSiguiente();
        }
    }
}
