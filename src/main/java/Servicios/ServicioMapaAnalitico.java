/*
 * Draws analysis results on a map preview panel as coverage sector polygons, through two redraw
 * paths. actualizar draws the first cells of the result, coloured by a band chosen from each
 * cell's event count divided by the first cell's count. actualizarEventosSeleccionados draws one
 * polygon per distinct cell among chosen events, coloured by entity, and can add a time-ordered
 * route. Both paths clear the panel, pass their candidates through the grouping helper and then
 * fill two maps from cell key to surviving polygon. The selection methods read those maps, so they
 * only find polygons built by the last redraw or added by seleccionarCeldaManteniendoZoom.
 */
package Servicios;

import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.EventoCelda;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.service.AgrupadorRepresentacionesMapa;
import Vista_Previa.service.PoligonoBuilder;
import Vista_Previa.service.PoligonoBuilderGeodesico;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * An instance keeps the cell index from the last redraw between calls, so selection calls should
 * go to the same instance that drew the map.
 */
public class ServicioMapaAnalitico {

    private static final int MAX_CELDAS_DEFECTO = 12;
    /**
     * Fallback radius used when an event's radius is missing, unparseable or not positive.
     */
    private static final double RADIO_DEFECTO_KM = 0.5;
    /**
     * Fallback aperture, applied under the same conditions as the radius fallback.
     */
    private static final double APERTURA_DEFECTO = 120.0;

    /**
     * One geodesic builder is shared by every polygon built here, in both redraw paths and in
     * on-demand selection.
     */
    private final PoligonoBuilder poligonoBuilder = new PoligonoBuilderGeodesico(3.0, true);
    private final AgrupadorRepresentacionesMapa agrupadorRender = new AgrupadorRepresentacionesMapa();
    /**
     * Cell key (trimmed, upper-cased cell ID) to the id of the drawn polygon that represents that
     * cell; cleared at the start of each redraw.
     */
    private final Map<String, String> idPoligonoPorClaveCelda = new LinkedHashMap<String, String>();
    /**
     * Written together with idPoligonoPorClaveCelda, and a lookup needs both maps to hold the key.
     */
    private final Map<String, PoligonoCoberturaVP> poligonoPorClaveCelda = new LinkedHashMap<String, PoligonoCoberturaVP>();

    public void actualizar(MapaPreviewPanel mapa, ResultadoAnalisisBase resultado) {
        actualizar(mapa, resultado, MAX_CELDAS_DEFECTO);
    }

    public void actualizar(MapaPreviewPanel mapa, ResultadoAnalisisBase resultado, int maxCeldas) {
        if (mapa == null) {
            return;
        }
        // The panel and both indexes are cleared before the null check, so a null or empty result
        // leaves an empty map and no stale selection.
        mapa.limpiar();
        idPoligonoPorClaveCelda.clear();
        poligonoPorClaveCelda.clear();
        if (resultado == null || resultado.getCeldas().isEmpty()) {
            return;
        }

        // Each cell is drawn with its first event that has valid coordinates, as chosen by
        // construirRepresentantes.
        Map<String, EventoCelda> representantePorCelda = construirRepresentantes(resultado.getEventos());
        // Clamps the count to at least 1 and at most the number of cells: maxCeldas 12 with 5
        // cells gives 5, and maxCeldas 0 with 5 cells gives 1.
        int limite = Math.max(1, Math.min(maxCeldas, resultado.getCeldas().size()));
        // The first cell's count is the scale for intensity, floored at 1 to avoid division by
        // zero: with 40 there, a cell of 24 gets 0.6 and falls in the orange band.
        int maxEventos = Math.max(1, resultado.getCeldas().get(0).getEventos());
        List<PoligonoCoberturaVP> candidatos = new ArrayList<PoligonoCoberturaVP>();

        for (int i = 0; i < limite; i++) {
            ResultadoCeldaAnalitica celda = resultado.getCeldas().get(i);
            // A cell with no valid-coordinate event gets null here, construirPoligono then returns
            // null, and the cell is skipped, so fewer than limite polygons may be drawn.
            EventoCelda evento = representantePorCelda.get(claveCelda(celda.getIdCelda()));
            PoligonoCoberturaVP poligono = construirPoligono(celda, evento, i, maxEventos);
            if (poligono != null) {
                candidatos.add(poligono);
            }
        }
        // The helper merges candidates that share a visual footprint, so the drawn list can be
        // shorter than the candidate list.
        List<PoligonoCoberturaVP> poligonos =
                agrupadorRender.reducirParaRender(candidatos, Collections.<String>emptySet());
        Map<String, PoligonoCoberturaVP> representantePorHuella = indexarRepresentantesPorHuella(poligonos);
        // All candidates, including merged-away ones, are mapped to the survivor with the same
        // visual key, so selecting any of their cells highlights the drawn polygon.
        registrarCeldasContraRepresentantes(candidatos, representantePorHuella);

        // A set, so polygons with identical centres add one position to the fit.
        Set<GeoPosition> posiciones = new LinkedHashSet<GeoPosition>();
        for (PoligonoCoberturaVP poligono : poligonos) {
            posiciones.add(new GeoPosition(poligono.getLat(), poligono.getLon()));
        }
        mapa.agregarPoligonos(poligonos);
        if (!poligonos.isEmpty()) {
            // Only the first surviving polygon starts out selected.
            mapa.setPoligonosSeleccionados(Collections.singleton(poligonos.get(0).getId()));
        }

        // A single polygon is centred directly; otherwise the view fits every centre, and any
        // failure of the fit falls back to centring the first polygon.
        if (poligonos.size() == 1) {
            mapa.centrarEnPoligono(poligonos.get(0), true);
        } else if (!posiciones.isEmpty()) {
            try {
                mapa.getMapViewer().zoomToBestFit(posiciones, 0.72);
            } catch (Exception ex) {
                mapa.centrarEnPoligono(poligonos.get(0), true);
            }
        }
        mapa.refrescar();
    }

    /**
     * Defaults to no route and an empty selected-entities string.
     */
    public void actualizarEventosSeleccionados(MapaPreviewPanel mapa,
                                               ResultadoAnalisisBase resultado,
                                               Set<Integer> idsEventos) {
        actualizarEventosSeleccionados(mapa, resultado, idsEventos, false);
    }

    public void actualizarEventosSeleccionados(MapaPreviewPanel mapa,
                                               ResultadoAnalisisBase resultado,
                                               Set<Integer> idsEventos,
                                               boolean mostrarRecorrido) {
        actualizarEventosSeleccionados(mapa, resultado, idsEventos, mostrarRecorrido, "");
    }

    /**
     * Draws only the events whose ids are in idsEventos, grouping them by cell, colouring by
     * entity and weighting each polygon by how many selected events fall in its cell.
     */
    public void actualizarEventosSeleccionados(MapaPreviewPanel mapa,
                                               ResultadoAnalisisBase resultado,
                                               Set<Integer> idsEventos,
                                               boolean mostrarRecorrido,
                                               String entidadesSeleccionadas) {
        if (mapa == null) {
            return;
        }
        mapa.limpiar();
        idPoligonoPorClaveCelda.clear();
        poligonoPorClaveCelda.clear();
        // Clearing above happens first, so an empty selection also leaves a blank map.
        if (resultado == null || idsEventos == null || idsEventos.isEmpty()) {
            return;
        }

        LinkedHashMap<String, EventoCelda> representantePorCelda =
                new LinkedHashMap<String, EventoCelda>();
        LinkedHashMap<String, Integer> cantidadEventosPorCelda =
                new LinkedHashMap<String, Integer>();
        List<EventoAnalitico> eventosSeleccionados = new ArrayList<EventoAnalitico>();
        for (EventoAnalitico analitico : resultado.getEventos()) {
            EventoCelda evento = analitico == null ? null : analitico.getEvento();
            Integer id = evento == null ? null : evento.getIdEvento();
            // Events with no id or with coordinates that fail coordenadasValidas are dropped
            // before any grouping.
            if (id != null && idsEventos.contains(id) && coordenadasValidas(evento)) {
                eventosSeleccionados.add(analitico);
            }
        }

        // Earliest start time first, with missing times last; ties go by event id, with missing
        // ids last, so both the representatives and the route order are stable.
        eventosSeleccionados.sort(Comparator
                .comparing(EventoAnalitico::getInicioTemporal,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingInt(a -> {
                    EventoCelda e = a == null ? null : a.getEvento();
                    Integer id = e == null ? null : e.getIdEvento();
                    return id == null ? Integer.MAX_VALUE : id.intValue();
                }));

        List<GeoPosition> puntosRecorrido = new ArrayList<GeoPosition>();
        List<Color> coloresRecorrido = new ArrayList<Color>();
        List<String> entidadesRecorrido = new ArrayList<String>();
        LinkedHashMap<String, List<Color>> coloresAntenas =
                new LinkedHashMap<String, List<Color>>();
        for (EventoAnalitico analitico : eventosSeleccionados) {
            EventoCelda evento = analitico.getEvento();
            Integer id = evento.getIdEvento();
            String clave = claveCelda(evento.getIdCelda());
            // An event with a blank cell ID gets its own key, such as "EVENTO:7", so it is still
            // drawn but never shares a polygon with another event.
            if (clave.isEmpty()) {
                clave = "EVENTO:" + id;
            }
            // The earliest event per key becomes the drawn one, while the counter below counts
            // every selected event in that key.
            representantePorCelda.putIfAbsent(clave, evento);
            cantidadEventosPorCelda.put(clave, cantidadEventosPorCelda.getOrDefault(clave, 0) + 1);
            String entidad = entidadSeleccionadaEvento(entidadesSeleccionadas, evento);
            Color color = ColorAnaliticoHelper.colorEntidad(entidad);
            double lat = parsear(evento.getLatitud(), 0.0);
            double lon = parsear(evento.getLongitud(), 0.0);
            // Antenna colours are grouped by exact position to eight decimals, with each entity
            // colour stored once per position in order of first appearance.
            String claveCoord = claveCoordenada(lat, lon);
            List<Color> coloresCoord = coloresAntenas.computeIfAbsent(
                    claveCoord, k -> new ArrayList<Color>());
            if (!coloresCoord.contains(color)) {
                coloresCoord.add(color);
            }
            // The route gets one point per event in time order, repeated positions included, with
            // parallel colour and entity lists.
            if (mostrarRecorrido) {
                puntosRecorrido.add(new GeoPosition(lat, lon));
                coloresRecorrido.add(color);
                entidadesRecorrido.add(entidad);
            }
        }
        // Reached only when no selected event passed the filter.
        if (representantePorCelda.isEmpty()) {
            return;
        }

        List<PoligonoCoberturaVP> candidatos = new ArrayList<PoligonoCoberturaVP>();
        int indice = 0;
        for (Map.Entry<String, EventoCelda> entrada : representantePorCelda.entrySet()) {
            EventoCelda evento = entrada.getValue();
            double lat = parsear(evento.getLatitud(), 0.0);
            double lon = parsear(evento.getLongitud(), 0.0);
            double azimut = parsear(evento.getAzimut(), 0.0);
            double radio = parsear(evento.getRadioCobertura(), RADIO_DEFECTO_KM);
            double apertura = parsear(evento.getApertura(), APERTURA_DEFECTO);
            // A parsed value of zero or less counts as missing, the same rule construirPoligono
            // applies.
            if (radio <= 0.0) {
                radio = RADIO_DEFECTO_KM;
            }
            if (apertura <= 0.0) {
                apertura = APERTURA_DEFECTO;
            }
            String entidadVisible = entidadSeleccionadaEvento(entidadesSeleccionadas, evento);
            Color color = ColorAnaliticoHelper.colorEntidad(entidadVisible);
            EstiloPoligonoVP estilo = EstiloPoligonoVP.desdeColor(color, 42);
            List<GeoPosition> puntos = poligonoBuilder.construirPoligono(
                    lat, lon, azimut, radio, apertura);
            Integer idEvento = evento.getIdEvento();
            // Without an explicit order the polygon uses its 1-based position in key order.
            int orden = evento.getOrden() == null ? indice + 1 : evento.getOrden();
            // Index plus key keeps ids unique, for example "ANALISIS_CELDA|0|C1".
            String idPoligono = "ANALISIS_CELDA|" + indice + "|" + entrada.getKey();
            PoligonoCoberturaVP poligono = new PoligonoCoberturaVP(
                    idPoligono,
                    idEvento,
                    orden,
                    evento.getIdCelda(),
                    lat,
                    lon,
                    FuentePoligonoVP.OTRO,
                    estilo,
                    puntos,
                    null,
                    idPoligono);
            // Frequency weight is the number of selected events in this cell, such as 3 when three
            // chosen events share it.
            int cantidad = cantidadEventosPorCelda.getOrDefault(entrada.getKey(), 1);
            poligono.configurarHuellaTecnicaRender(azimut, radio, apertura);
            poligono.setPesoFrecuenciaRender(cantidad);
            poligono.setNombreColor(entidadVisible);
            candidatos.add(poligono);
            indice++;
        }

        List<PoligonoCoberturaVP> poligonos =
                agrupadorRender.reducirParaRender(candidatos, Collections.<String>emptySet());
        Map<String, PoligonoCoberturaVP> representantePorHuella = indexarRepresentantesPorHuella(poligonos);
        // Candidates whose cell ID is blank (the "EVENTO:" keys) are skipped when registering, so
        // they are drawn but cannot be found by seleccionarCelda.
        registrarCeldasContraRepresentantes(candidatos, representantePorHuella);
        LinkedHashSet<GeoPosition> posiciones = new LinkedHashSet<GeoPosition>();
        LinkedHashSet<String> idsPoligonos = new LinkedHashSet<String>();
        for (PoligonoCoberturaVP poligono : poligonos) {
            idsPoligonos.add(poligono.getId());
            posiciones.add(new GeoPosition(poligono.getLat(), poligono.getLon()));
            // Unlike actualizar, the fit also takes every outline point, so whole sectors stay in
            // view and not only their centres.
            if (poligono.getPuntos() != null) {
                posiciones.addAll(poligono.getPuntos());
            }
        }

        mapa.agregarPoligonos(poligonos);
        mapa.setColoresAntenasAnaliticas(coloresAntenas);
        // Every drawn polygon is selected at once, not just the first.
        mapa.setPoligonosSeleccionados(idsPoligonos);
        // The route is set or explicitly cleared, so one left by an earlier call does not stay
        // visible.
        if (mostrarRecorrido) {
            mapa.setRecorridoAnalitico(
                    puntosRecorrido,
                    coloresRecorrido,
                    entidadesRecorrido);
        } else {
            mapa.limpiarRecorridoAnalitico();
        }
        if (poligonos.size() == 1) {
            mapa.centrarEnPoligono(poligonos.get(0), true);
        } else if (!posiciones.isEmpty()) {
            try {
                mapa.getMapViewer().zoomToBestFit(posiciones, 0.72);
            } catch (Exception ex) {
                mapa.centrarEnPoligono(poligonos.get(0), true);
            }
        }
        mapa.refrescar();
    }

    /**
     * Entity resolution is left to the helper, which gets the selected-entities text, origin,
     * destination and the origin-or-destination fallback.
     */
    private String entidadSeleccionadaEvento(String entidadesSeleccionadas, EventoCelda evento) {
        if (evento == null) {
            return "SIN ENTIDAD";
        }
        return ColorAnaliticoHelper.resolverEntidad(
                entidadesSeleccionadas,
                evento.getOrigen(),
                evento.getDestino(),
                textoEntidadAnalitica(evento));
    }

    /**
     * Locale.ROOT keeps the decimal point fixed whatever the default locale: 19.4326, -99.1332
     * gives "19.43260000|-99.13320000".
     */
    private static String claveCoordenada(double lat, double lon) {
        return String.format(Locale.ROOT, "%.8f|%.8f", lat, lon);
    }

    private Map<String, PoligonoCoberturaVP> indexarRepresentantesPorHuella(
            Collection<PoligonoCoberturaVP> representantes) {
        LinkedHashMap<String, PoligonoCoberturaVP> salida =
                new LinkedHashMap<String, PoligonoCoberturaVP>();
        if (representantes == null) {
            return salida;
        }
        for (PoligonoCoberturaVP poligono : representantes) {
            if (poligono != null) {
                // If two polygons share a visual key, the later one overwrites the earlier one in
                // this index.
                salida.put(agrupadorRender.construirClaveVisual(poligono), poligono);
            }
        }
        return salida;
    }

    /**
     * Fills both cell indexes by looking up each candidate's visual key among the drawn
     * representatives; candidates with no cell ID or no matching representative are skipped.
     */
    private void registrarCeldasContraRepresentantes(
            Collection<PoligonoCoberturaVP> candidatos,
            Map<String, PoligonoCoberturaVP> representantePorHuella) {
        if (candidatos == null || representantePorHuella == null) {
            return;
        }
        for (PoligonoCoberturaVP candidato : candidatos) {
            if (candidato == null) {
                continue;
            }
            String claveCelda = claveCelda(candidato.getIdCelda());
            if (claveCelda.isEmpty()) {
                continue;
            }
            PoligonoCoberturaVP representante = representantePorHuella.get(
                    agrupadorRender.construirClaveVisual(candidato));
            if (representante == null) {
                continue;
            }
            idPoligonoPorClaveCelda.put(claveCelda, representante.getId());
            poligonoPorClaveCelda.put(claveCelda, representante);
        }
    }

    public void seleccionarCelda(MapaPreviewPanel mapa, String idCelda) {
        seleccionarCelda(mapa, idCelda, true);
    }

    /**
     * An unknown or unindexed cell clears the selection rather than leaving the previous one
     * highlighted.
     */
    public void seleccionarCelda(MapaPreviewPanel mapa, String idCelda, boolean centrar) {
        if (mapa == null) {
            return;
        }
        String clave = claveCelda(idCelda);
        String idPoligono = idPoligonoPorClaveCelda.get(clave);
        PoligonoCoberturaVP poligono = poligonoPorClaveCelda.get(clave);
        if (idPoligono == null || poligono == null) {
            mapa.setPoligonosSeleccionados(Collections.emptySet());
            return;
        }
        mapa.setPoligonosSeleccionados(Collections.singleton(idPoligono));
        if (centrar) {
            mapa.centrarEnPoligono(poligono, true);
        } else {
            mapa.refrescar();
        }
    }

    /**
     * Selects a cell while keeping the caller's zoom, building and adding its polygon on demand
     * when the last redraw did not index it; returns false when the cell or a usable event for it
     * cannot be found.
     */
    public boolean seleccionarCeldaManteniendoZoom(MapaPreviewPanel mapa,
                                                   ResultadoAnalisisBase resultado,
                                                   String idCelda,
                                                   int zoomActual) {
        if (mapa == null || resultado == null) {
            return false;
        }
        String clave = claveCelda(idCelda);
        if (clave.isEmpty()) {
            return false;
        }
        String idPoligono = idPoligonoPorClaveCelda.get(clave);
        PoligonoCoberturaVP poligono = poligonoPorClaveCelda.get(clave);
        if (idPoligono == null || poligono == null) {
            List<ResultadoCeldaAnalitica> celdas = resultado.getCeldas();
            ResultadoCeldaAnalitica objetivo = null;
            int indice = -1;
            // The first cell whose trimmed, upper-cased ID matches is taken, and its list position
            // becomes the polygon's index.
            for (int i = 0; i < celdas.size(); i++) {
                ResultadoCeldaAnalitica c = celdas.get(i);
                if (c != null && clave.equals(claveCelda(c.getIdCelda()))) {
                    objetivo = c;
                    indice = i;
                    break;
                }
            }
            if (objetivo == null) {
                mapa.setPoligonosSeleccionados(Collections.emptySet());
                return false;
            }
            Map<String, EventoCelda> representantes = construirRepresentantes(resultado.getEventos());
            EventoCelda evento = representantes.get(clave);
            // Scales by the first cell's count as actualizar does, so the on-demand polygon gets
            // the same colour band it would have had there.
            int maxEventos = celdas.isEmpty() ? Math.max(1, objetivo.getEventos()) : Math.max(1, celdas.get(0).getEventos());
            poligono = construirPoligono(objetivo, evento, Math.max(0, indice), maxEventos);
            if (poligono == null) {
                mapa.setPoligonosSeleccionados(Collections.emptySet());
                return false;
            }
            // The polygon is added without clearing the panel and then stored in both indexes, so
            // a repeat call takes the fast path.
            mapa.agregarPoligonos(Collections.singleton(poligono));
            idPoligono = poligono.getId();
            idPoligonoPorClaveCelda.put(clave, idPoligono);
            poligonoPorClaveCelda.put(clave, poligono);
        }

        mapa.setPoligonosSeleccionados(Collections.singleton(idPoligono));
        mapa.centrarEnPoligonoConZoom(poligono, zoomActual);
        return true;
    }

    /**
     * Applies the same filter and ordering as actualizarEventosSeleccionados without drawing,
     * returning a new list that is empty on null or empty input.
     */
    public List<EventoAnalitico> prepararSecuenciaTemporal(ResultadoAnalisisBase resultado, Set<Integer> idsEventos) {
        List<EventoAnalitico> secuencia = new ArrayList<EventoAnalitico>();
        if (resultado == null || idsEventos == null || idsEventos.isEmpty()) {
            return secuencia;
        }
        for (EventoAnalitico analitico : resultado.getEventos()) {
            EventoCelda evento = analitico == null ? null : analitico.getEvento();
            Integer id = evento == null ? null : evento.getIdEvento();
            if (id != null && idsEventos.contains(id) && coordenadasValidas(evento)) {
                secuencia.add(analitico);
            }
        }
        secuencia.sort(Comparator
                .comparing(EventoAnalitico::getInicioTemporal,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingInt(a -> {
                    EventoCelda e = a == null ? null : a.getEvento();
                    Integer id = e == null ? null : e.getIdEvento();
                    return id == null ? Integer.MAX_VALUE : id.intValue();
                }));
        return secuencia;
    }

    /**
     * Trimmed origin is preferred over destination, and "SIN ENTIDAD" is returned when both are
     * blank.
     */
    private String textoEntidadAnalitica(EventoCelda evento) {
        if (evento == null) {
            return "SIN ENTIDAD";
        }
        String origen = limpiar(evento.getOrigen());
        String destino = limpiar(evento.getDestino());
        if (!origen.isEmpty()) {
            return origen;
        }
        if (!destino.isEmpty()) {
            return destino;
        }
        return "SIN ENTIDAD";
    }

    /**
     * Keeps the first event per cell key in iteration order, skipping events with invalid
     * coordinates or a blank cell ID.
     */
    private Map<String, EventoCelda> construirRepresentantes(Collection<EventoAnalitico> eventos) {
        LinkedHashMap<String, EventoCelda> salida = new LinkedHashMap<String, EventoCelda>();
        if (eventos == null) {
            return salida;
        }
        for (EventoAnalitico analitico : eventos) {
            EventoCelda evento = analitico == null ? null : analitico.getEvento();
            if (evento == null || !coordenadasValidas(evento)) {
                continue;
            }
            String clave = claveCelda(evento.getIdCelda());
            if (clave.isEmpty()) {
                continue;
            }
            salida.putIfAbsent(clave, evento);
        }
        return salida;
    }

    private PoligonoCoberturaVP construirPoligono(ResultadoCeldaAnalitica celda,
                                                  EventoCelda evento,
                                                  int indice,
                                                  int maxEventos) {
        // Returns null when there is no event or its coordinates fail validation; callers skip or
        // reject that cell.
        if (celda == null || evento == null || !coordenadasValidas(evento)) {
            return null;
        }
        double lat = parsear(evento.getLatitud(), 0.0);
        double lon = parsear(evento.getLongitud(), 0.0);
        double azimut = parsear(evento.getAzimut(), 0.0);
        double radio = parsear(evento.getRadioCobertura(), RADIO_DEFECTO_KM);
        double apertura = parsear(evento.getApertura(), APERTURA_DEFECTO);
        if (radio <= 0.0) {
            radio = RADIO_DEFECTO_KM;
        }
        if (apertura <= 0.0) {
            apertura = APERTURA_DEFECTO;
        }
        // Event count over the scale count, for example 12 / 40 = 0.3, which is the yellow band.
        double intensidad = ((double) celda.getEventos()) / Math.max(1, maxEventos);
        Color color = colorPorRango(intensidad);
        EstiloPoligonoVP estilo = EstiloPoligonoVP.desdeColor(color, 20);
        List<GeoPosition> puntos = poligonoBuilder.construirPoligono(lat, lon, azimut, radio, apertura);
        Integer idEvento = evento.getIdEvento();
        int orden = evento.getOrden() == null ? indice + 1 : evento.getOrden();
        // Built from the trimmed cell ID without upper-casing: index 2 with " c7 " gives
        // "ANALISIS|2|c7".
        String id = "ANALISIS|" + indice + "|" + limpiar(celda.getIdCelda());
        PoligonoCoberturaVP poligono = new PoligonoCoberturaVP(
                id,
                idEvento,
                orden,
                celda.getIdCelda(),
                lat,
                lon,
                FuentePoligonoVP.OTRO,
                estilo,
                puntos,
                null,
                id);
        poligono.configurarHuellaTecnicaRender(azimut, radio, apertura);
        // Weight is floored at 1, so a cell reporting zero events still counts once.
        poligono.setPesoFrecuenciaRender(Math.max(1, celda.getEventos()));
        poligono.setNombreColor("Intensidad analítica");
        return poligono;
    }

    private Color colorPorRango(double intensidad) {
        // Clamped to 0 to 1 first, so a cell above the scale count still gets the top red band and
        // a negative ratio gets blue.
        double i = Math.max(0.0, Math.min(1.0, intensidad));
        if (i >= 0.80) {
            return new Color(195, 64, 54);
        }
        if (i >= 0.55) {
            return new Color(222, 121, 46);
        }
        if (i >= 0.30) {
            return new Color(223, 171, 50);
        }
        return new Color(45, 112, 183);
    }

    /**
     * Both values must parse as finite numbers, with latitude in -90 to 90 and longitude in -180
     * to 180, bounds included.
     */
    private boolean coordenadasValidas(EventoCelda evento) {
        if (evento == null) {
            return false;
        }
        Double lat = parsearNullable(evento.getLatitud());
        Double lon = parsearNullable(evento.getLongitud());
        return lat != null && lon != null
                && lat >= -90.0 && lat <= 90.0
                && lon >= -180.0 && lon <= 180.0;
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private double parsear(String valor, double defecto) {
        Double numero = parsearNullable(valor);
        return numero == null ? defecto : numero.doubleValue();
    }

    /**
     * Commas become dots, so "19,43" parses as 19.43; a value with both, such as "1,234.5", fails
     * to parse and returns null, as do NaN and infinities.
     */
    private Double parsearNullable(String valor) {
        String limpio = limpiar(valor).replace(',', '.');
        if (limpio.isEmpty()) {
            return null;
        }
        try {
            double numero = Double.parseDouble(limpio);
            return Double.isFinite(numero) ? numero : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Cell key used across every index: "c1 " and "C1" both give "C1", and null gives the empty
     * string.
     */
    private String claveCelda(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }
}
