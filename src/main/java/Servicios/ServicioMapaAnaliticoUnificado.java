/*
 * Turns record references into map records and draws them on a map panel. A reference is either an
 * event id of the general source or an other-source id plus a record id. resolver reads each
 * referenced record from the database, converts it and orders the results chronologically.
 * presentar clears the panel, builds one candidate polygon per distinct technical footprint and
 * lets the render grouper reduce them; it can also draw a coloured route. It records, in a static
 * weak map keyed by panel, which drawn polygon stands for each record key. seleccionarRegistro
 * reads that index, so it only finds records drawn by the last presentar on the same panel.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.EventoCeldaDAO;
import DAO.OtrasFuentesDAO;

import Herramientas.NormalizadorFechaHora;

import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.EventoCelda;
import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.service.AgrupadorRepresentacionesMapa;
import Vista_Previa.service.PoligonoBuilder;
import Vista_Previa.service.PoligonoBuilderGeodesico;

import java.awt.Color;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Mapa analítico unificado: resuelve referencias GENERAL (G:id_evento) y OTRAS FUENTES
 * (O:id_fuente:id_registro) a sus datos cartográficos y los representa sobre un
 * MapaPreviewPanel. Un registro con coordenadas es un punto; sólo el registro técnicamente
 * completo (centro, radio, azimut y apertura) dibuja además su sector de cobertura.
 */
public final class ServicioMapaAnaliticoUnificado {

    /**
     * Polygon drawn for each record key, per map panel. It is kept per panel rather than per
     * service instance because the player selects records with a fresh service instance. Weak
     * keys let a closed map be collected.
     */
    private static final Map<MapaPreviewPanel, Map<String, PoligonoCoberturaVP>> POLIGONOS_POR_MAPA =
            Collections.synchronizedMap(new WeakHashMap<MapaPreviewPanel, Map<String, PoligonoCoberturaVP>>());

    private final PoligonoBuilder poligonoBuilder = new PoligonoBuilderGeodesico(3.0, true);
    private final AgrupadorRepresentacionesMapa agrupadorRender = new AgrupadorRepresentacionesMapa();

    /**
     * Resolves GENERAL event ids only. Their radius is taken in kilometres, as the map of the base
     * result draws it.
     */
    public ResultadoResolucionCartograficaAnalitica resolverIdsEventos(List<Integer> idsEventos) {
        // Null ids and ids of zero or less are dropped before resolving, and the radius is read as
        // kilometres.
        List<ReferenciaRegistroAnalitico> referencias = new ArrayList<ReferenciaRegistroAnalitico>();
        if (idsEventos != null) {
            for (Integer id : idsEventos) {
                if (id != null && id > 0) {
                    ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
                    ref.setIdEvento(id.longValue());
                    referencias.add(ref);
                }
            }
        }
        return resolver(referencias, true);
    }

    /**
     * Reads each referenced record once (repeated references count once) and returns them in
     * chronological order; records without a date go last. References that no longer exist in
     * the base are not resolved. A radius in metres is converted to kilometres.
     */
    public ResultadoResolucionCartograficaAnalitica resolver(List<ReferenciaRegistroAnalitico> referencias,
                                                             boolean radioEnKilometros) {
        ResultadoResolucionCartograficaAnalitica salida = new ResultadoResolucionCartograficaAnalitica();
        // Deduplication: event ids through the set, other-source references by their visible text,
        // and refPorEvento keeps the first reference per event as an order fallback.
        LinkedHashSet<Integer> idsEventos = new LinkedHashSet<Integer>();
        LinkedHashMap<String, ReferenciaRegistroAnalitico> otras = new LinkedHashMap<String, ReferenciaRegistroAnalitico>();
        LinkedHashMap<Long, ReferenciaRegistroAnalitico> refPorEvento = new LinkedHashMap<Long, ReferenciaRegistroAnalitico>();
        if (referencias != null) {
            for (ReferenciaRegistroAnalitico ref : referencias) {
                if (ref == null) continue;
                // Only event ids that fit an int are read as events. A reference without a usable
                // event id is kept only if it carries both other-source ids.
                if (ref.getIdEvento() != null && ref.getIdEvento() <= Integer.MAX_VALUE) {
                    idsEventos.add(ref.getIdEvento().intValue());
                    refPorEvento.putIfAbsent(ref.getIdEvento(), ref);
                } else if (ref.getIdFuenteOtra() != null && ref.getIdRegistroOtraFuente() != null) {
                    otras.putIfAbsent(ref.getReferenciaVisible(), ref);
                }
            }
        }
        // Counted after deduplication: references [5, 5, one other-source record] count 2.
        salida.setReferenciasSolicitadas(idsEventos.size() + otras.size());
        List<RegistroCartograficoAnalitico> registros = new ArrayList<RegistroCartograficoAnalitico>();

        if (!idsEventos.isEmpty()) {
            // Ids not found in the base simply produce no record.
            for (EventoCelda evento : new EventoCeldaDAO().listarPorIds(idsEventos)) {
                if (evento == null || evento.getIdEvento() == null) continue;
                ReferenciaRegistroAnalitico ref = refPorEvento.get(evento.getIdEvento().longValue());
                registros.add(desdeEvento(evento, ref, radioEnKilometros));
            }
        }
        if (!otras.isEmpty()) {
            OtrasFuentesDAO dao = new OtrasFuentesDAO();
            // One connection serves every other-source lookup and is closed by try-with-resources.
            // An SQLException is rethrown unchecked.
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                // Without the other-sources schema these references resolve to nothing and no
                // error is raised.
                if (dao.existeEsquema(con)) {
                    Map<Long, FuenteOtra> fuentes = new LinkedHashMap<Long, FuenteOtra>();
                    for (ReferenciaRegistroAnalitico ref : otras.values()) {
                        // An interrupt stops further reads, but records already read are still
                        // sorted and returned.
                        if (Thread.currentThread().isInterrupted()) break;
                        RegistroOtraFuente r = dao.buscarRegistro(con, ref.getIdFuenteOtra(), ref.getIdRegistroOtraFuente());
                        if (r == null) continue;
                        // Each source's metadata is read once per source id; containsKey also
                        // caches a null lookup.
                        if (!fuentes.containsKey(ref.getIdFuenteOtra())) {
                            fuentes.put(ref.getIdFuenteOtra(), dao.buscarFuente(con, ref.getIdFuenteOtra()));
                        }
                        registros.add(desdeOtraFuente(r, ref, fuentes.get(ref.getIdFuenteOtra()), radioEnKilometros));
                    }
                }
            } catch (SQLException ex) {
                throw new RuntimeException("No se pudieron resolver las referencias de OTRAS FUENTES para el mapa analítico.", ex);
            }
        }
        // Sorted before adding, so the result keeps chronological order.
        registros.sort(ORDEN_CRONOLOGICO);
        for (RegistroCartograficoAnalitico r : registros) salida.agregar(r);
        return salida;
    }

    public void presentar(MapaPreviewPanel mapa,
                          ResultadoResolucionCartograficaAnalitica resolucion,
                          boolean mostrarRecorrido) {
        presentar(mapa, resolucion, mostrarRecorrido, "");
    }

    /**
     * Draws every located record of the resolution. Each record is coloured by the trip/route it
     * belongs to when the resolution carries route groups, otherwise by its entity among the
     * selected ones. With mostrarRecorrido the located records are joined in chronological order,
     * one line per group, in the same order prepararSecuenciaTemporal returns them.
     */
    public void presentar(MapaPreviewPanel mapa,
                          ResultadoResolucionCartograficaAnalitica resolucion,
                          boolean mostrarRecorrido,
                          String entidadesSeleccionadas) {
        // With a non-null map, the panel is cleared and a fresh empty index is installed even
        // before the geography check. A later selection on this map therefore never finds polygons
        // from an earlier drawing.
        if (mapa == null) return;
        mapa.limpiar();
        mapa.limpiarRecorridoAnalitico();
        Map<String, PoligonoCoberturaVP> indice = new LinkedHashMap<String, PoligonoCoberturaVP>();
        POLIGONOS_POR_MAPA.put(mapa, indice);
        if (resolucion == null || !resolucion.tieneGeografia()) {
            mapa.refrescar();
            return;
        }
        // With route groups present, colour follows the trip/route group; otherwise it follows the
        // resolved entity.
        boolean porGrupo = ContextoSegmentacionRecorridoAnalitico.cantidadGrupos(resolucion) > 0;

        // Records sharing one technical footprint share one candidate polygon; its weight is the
        // number of records drawn on it.
        LinkedHashMap<String, PoligonoCoberturaVP> porHuella = new LinkedHashMap<String, PoligonoCoberturaVP>();
        LinkedHashMap<String, Integer> pesoPorHuella = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, String> huellaPorRegistro = new LinkedHashMap<String, String>();
        LinkedHashMap<String, List<Color>> coloresAntenas = new LinkedHashMap<String, List<Color>>();
        List<GeoPosition> puntosRecorrido = new ArrayList<GeoPosition>();
        List<Color> coloresRecorrido = new ArrayList<Color>();
        List<String> clavesRecorrido = new ArrayList<String>();

        // Iterating in route order makes footprint indexes chronological: the first distinct
        // footprint gets index 0.
        for (RegistroCartograficoAnalitico registro : prepararSecuenciaTemporal(resolucion)) {
            String claveGrupo = porGrupo
                    ? ContextoSegmentacionRecorridoAnalitico.grupoPara(resolucion, registro, entidadRegistro(registro, entidadesSeleccionadas))
                    : entidadRegistro(registro, entidadesSeleccionadas);
            Color color = ColorAnaliticoHelper.colorEntidad(claveGrupo);
            double lat = registro.getLatitud();
            double lon = registro.getLongitud();
            String huella = huella(registro);
            huellaPorRegistro.put(registro.getClaveUnica(), huella);
            // Example: three records on the same footprint give that polygon a weight of 3.
            pesoPorHuella.merge(huella, 1, Integer::sum);
            if (!porHuella.containsKey(huella)) {
                // A footprint's polygon takes the colour and group of its first record; later
                // records on it only add weight.
                porHuella.put(huella, construirPoligono(registro, porHuella.size(), color, claveGrupo));
            }
            // Position keys are rounded to 8 decimals. Each distinct colour is listed once per
            // position, in first-seen order.
            List<Color> colores = coloresAntenas.computeIfAbsent(
                    String.format(Locale.ROOT, "%.8f|%.8f", lat, lon), k -> new ArrayList<Color>());
            if (!colores.contains(color)) colores.add(color);
            if (mostrarRecorrido) {
                // The three route lists stay index-aligned: point i, colour i and group key i
                // belong to the same record.
                puntosRecorrido.add(new GeoPosition(lat, lon));
                coloresRecorrido.add(color);
                clavesRecorrido.add(claveGrupo);
            }
        }
        for (Map.Entry<String, PoligonoCoberturaVP> e : porHuella.entrySet()) {
            e.getValue().setPesoFrecuenciaRender(pesoPorHuella.getOrDefault(e.getKey(), 1));
        }

        List<PoligonoCoberturaVP> candidatos = new ArrayList<PoligonoCoberturaVP>(porHuella.values());
        List<PoligonoCoberturaVP> poligonos =
                agrupadorRender.reducirParaRender(candidatos, Collections.<String>emptySet());
        // Every record points at the polygon that survived the reduction for its footprint, so
        // selecting any record highlights what is actually drawn.
        Map<String, PoligonoCoberturaVP> representantes = new LinkedHashMap<String, PoligonoCoberturaVP>();
        // Representatives are keyed by visual key. A record whose candidate's key has no
        // representative gets no index entry, so selecting it clears the selection.
        for (PoligonoCoberturaVP p : poligonos) representantes.put(agrupadorRender.construirClaveVisual(p), p);
        for (Map.Entry<String, String> e : huellaPorRegistro.entrySet()) {
            PoligonoCoberturaVP candidato = porHuella.get(e.getValue());
            PoligonoCoberturaVP representante = candidato == null ? null
                    : representantes.get(agrupadorRender.construirClaveVisual(candidato));
            if (representante != null) indice.put(e.getKey(), representante);
        }

        // Fit positions include polygon centres and outline points, so the zoom covers whole
        // sectors.
        LinkedHashSet<GeoPosition> posiciones = new LinkedHashSet<GeoPosition>();
        for (PoligonoCoberturaVP p : poligonos) {
            posiciones.add(new GeoPosition(p.getLat(), p.getLon()));
            if (p.getPuntos() != null) posiciones.addAll(p.getPuntos());
        }
        mapa.agregarPoligonos(poligonos);
        mapa.setColoresAntenasAnaliticas(coloresAntenas);
        mapa.setPoligonosSeleccionados(Collections.<String>emptySet());
        if (mostrarRecorrido) {
            mapa.setRecorridoAnalitico(puntosRecorrido, coloresRecorrido, clavesRecorrido);
        }
        // One polygon is centred. Several positions are fitted, falling back to centring the first
        // polygon if fitting throws. A single position without a single polygon leaves the view as
        // it is.
        if (poligonos.size() == 1) {
            mapa.centrarEnPoligono(poligonos.get(0), true);
        } else if (posiciones.size() > 1) {
            try {
                mapa.getMapViewer().zoomToBestFit(posiciones, 0.72);
            } catch (Exception ex) {
                mapa.centrarEnPoligono(poligonos.get(0), true);
            }
        }
        mapa.refrescar();
    }

    /**
     * Located records only, chronological, records without a date last. This is the order of the
     * drawn route, so step i of a player is point i + 1 of the route.
     */
    public List<RegistroCartograficoAnalitico> prepararSecuenciaTemporal(
            ResultadoResolucionCartograficaAnalitica resolucion) {
        // A null resolution gives an empty list, and records without coordinates are left out.
        List<RegistroCartograficoAnalitico> salida = new ArrayList<RegistroCartograficoAnalitico>();
        if (resolucion == null) return salida;
        for (RegistroCartograficoAnalitico r : resolucion.getRegistros()) {
            if (r != null && r.tieneCoordenadas()) salida.add(r);
        }
        salida.sort(ORDEN_CRONOLOGICO);
        return salida;
    }

    /**
     * Highlights the polygon drawn for the record by the last presentar on this map. An unknown
     * record clears the selection.
     */
    public void seleccionarRegistro(MapaPreviewPanel mapa, RegistroCartograficoAnalitico registro, boolean centrar) {
        if (mapa == null) return;
        Map<String, PoligonoCoberturaVP> indice = POLIGONOS_POR_MAPA.get(mapa);
        // A null record or a map never presented has no entry, and either case clears the
        // selection.
        PoligonoCoberturaVP poligono = registro == null || indice == null ? null : indice.get(registro.getClaveUnica());
        if (poligono == null) {
            mapa.setPoligonosSeleccionados(Collections.<String>emptySet());
            return;
        }
        // Selection is by polygon id. With centrar the map recentres on the polygon, otherwise it
        // only repaints.
        mapa.setPoligonosSeleccionados(Collections.singleton(poligono.getId()));
        if (centrar) {
            mapa.centrarEnPoligono(poligono, true);
        } else {
            mapa.refrescar();
        }
    }

    private PoligonoCoberturaVP construirPoligono(RegistroCartograficoAnalitico r, int indice,
                                                  Color color, String claveGrupo) {
        double lat = r.getLatitud();
        double lon = r.getLongitud();
        // Only a record with representable coverage gets a sector outline; the others have no
        // points and are drawn as plain points.
        List<GeoPosition> puntos = r.tieneCoberturaRepresentable()
                ? poligonoBuilder.construirPoligono(lat, lon, r.getAzimut(), r.getRadioCoberturaKm(), r.getAperturaHorizontal())
                : Collections.<GeoPosition>emptyList();
        // The footprint index plus the record key keeps ids distinct within one drawing.
        String id = "ANALITICO_UNIFICADO|" + indice + "|" + r.getClaveUnica();
        // Event ids outside the int range are passed as null.
        Integer idEvento = r.getIdEvento() == null || r.getIdEvento() > Integer.MAX_VALUE
                ? null : r.getIdEvento().intValue();
        // The order is at least index + 1 and clamped to the int range. Example: index 4 with
        // order 2 gives 5, and order 10 stays 10.
        int orden = r.getOrden() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(indice + 1, r.getOrden());
        PoligonoCoberturaVP p = new PoligonoCoberturaVP(id, idEvento, orden, r.getCelda(), lat, lon,
                FuentePoligonoVP.OTRO, EstiloPoligonoVP.desdeColor(color, 42), puntos, null, id);
        if (r.tieneCoberturaRepresentable()) {
            p.configurarHuellaTecnicaRender(r.getAzimut(), r.getRadioCoberturaKm(), r.getAperturaHorizontal());
        }
        p.setNombreColor(claveGrupo);
        return p;
    }

    /**
     * A record with coverage is keyed by its full technical footprint; a point only by its
     * position and cell.
     */
    private static String huella(RegistroCartograficoAnalitico r) {
        // Position is rounded to 8 decimals and the cell is upper-cased, so cells "a1" and "A1" at
        // the same spot share a footprint.
        String base = String.format(Locale.ROOT, "%.8f|%.8f|%s", r.getLatitud(), r.getLongitud(),
                r.getCelda().toUpperCase(Locale.ROOT));
        // The P and C prefixes keep point footprints apart from coverage footprints at the same
        // position.
        if (!r.tieneCoberturaRepresentable()) return "P|" + base;
        return "C|" + base + String.format(Locale.ROOT, "|%.6f|%.8f|%.6f",
                r.getAzimut(), r.getRadioCoberturaKm(), r.getAperturaHorizontal());
    }

    private static String entidadRegistro(RegistroCartograficoAnalitico r, String entidadesSeleccionadas) {
        return ColorAnaliticoHelper.resolverEntidad(entidadesSeleccionadas,
                r.getEntidadVisible(), "", r.getEntidadVisible());
    }

    private RegistroCartograficoAnalitico desdeEvento(EventoCelda e, ReferenciaRegistroAnalitico ref,
                                                      boolean radioEnKilometros) {
        RegistroCartograficoAnalitico r = new RegistroCartograficoAnalitico();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(e.getIdEvento().longValue());
        // The event's own order wins, then the reference's order, then 0.
        r.setOrden(e.getOrden() == null ? (ref == null ? 0L : ref.getOrden()) : e.getOrden());
        r.setMomento(NormalizadorFechaHora.intentarParsear(e.getInicio()));
        r.setCelda(e.getIdCelda());
        r.setLocalidad(e.getLocalidad());
        r.setProvincia(e.getProvincia());
        r.setDescripcionFuente("LLAMADAS/SMS/GPRS");
        String origen = limpiar(e.getOrigen());
        // The visible entity is the event's origin, or its destination when the origin is blank.
        r.setEntidadVisible(origen.isEmpty() ? e.getDestino() : origen);
        completarGeografia(r, e.getLatitud(), e.getLongitud(), e.getRadioCobertura(),
                e.getAzimut(), e.getApertura(), radioEnKilometros);
        return r;
    }

    private RegistroCartograficoAnalitico desdeOtraFuente(RegistroOtraFuente o, ReferenciaRegistroAnalitico ref,
                                                          FuenteOtra fuente, boolean radioEnKilometros) {
        RegistroCartograficoAnalitico r = new RegistroCartograficoAnalitico();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(ref.getIdFuenteOtra());
        r.setIdRegistroOtraFuente(ref.getIdRegistroOtraFuente());
        r.setOrden(o.getOrden());
        r.setMomento(NormalizadorFechaHora.intentarParsear(o.getFechaHora()));
        r.setCelda(o.getCelda());
        r.setLocalidad(o.getLocalidad());
        r.setProvincia(o.getProvincia());
        // The description comes from the file name, else the source type, else a numbered label.
        String descripcion = fuente == null ? "" : limpiar(fuente.getNombreArchivo());
        if (descripcion.isEmpty() && fuente != null && fuente.getTipoFuente() != null) {
            descripcion = fuente.getTipoFuente().toString();
        }
        r.setDescripcionFuente(descripcion.isEmpty() ? "OTRA FUENTE #" + ref.getIdFuenteOtra() : descripcion);
        String entidad = limpiar(o.getOrigenNormalizado());
        // The visible entity is the normalised origin, or number A when that is blank.
        r.setEntidadVisible(entidad.isEmpty() ? o.getNumeroA() : entidad);
        completarGeografia(r, o.getLatitud(), o.getLongitud(), o.getRadioCobertura(),
                o.getAzimut(), o.getAperturaHorizontal(), radioEnKilometros);
        return r;
    }

    private static void completarGeografia(RegistroCartograficoAnalitico r, String lat, String lon,
                                           String radio, String azimut, String apertura,
                                           boolean radioEnKilometros) {
        r.setLatitud(numero(lat));
        r.setLongitud(numero(lon));
        Double radioValor = numero(radio);
        // With the flag false the radius is taken as metres: 2500 becomes 2.5 km.
        if (radioValor != null && !radioEnKilometros) radioValor = radioValor / 1000.0;
        r.setRadioCoberturaKm(radioValor);
        r.setAzimut(numero(azimut));
        r.setAperturaHorizontal(numero(apertura));
    }

    /**
     * Accepts a decimal comma ("19,43"). Blank, non-numeric, NaN and infinite values give null.
     */
    private static Double numero(String valor) {
        // Examples: " 19,43 " gives 19.43, "abc" gives null, and "NaN" parses to NaN and so gives
        // null.
        String limpio = limpiar(valor).replace(',', '.');
        if (limpio.isEmpty()) return null;
        try {
            double d = Double.parseDouble(limpio);
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Moment first (null last), then data origin, order and unique key. The last key makes the
     * order total, so sorts are deterministic.
     */
    private static final Comparator<RegistroCartograficoAnalitico> ORDEN_CRONOLOGICO =
            Comparator.comparing(RegistroCartograficoAnalitico::getMomento,
                            Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(RegistroCartograficoAnalitico::getOrigenDatos)
                    .thenComparingLong(RegistroCartograficoAnalitico::getOrden)
                    .thenComparing(RegistroCartograficoAnalitico::getClaveUnica);
}
