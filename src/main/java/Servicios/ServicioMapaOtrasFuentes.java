/*
 * Turns representations from other sources into map polygons and points, and reports counts of
 * what was drawn or discarded. prepararCapa does the projection into a CapaPreparada without
 * touching the panel. actualizar clears the panel, runs prepararCapa, then adds the polygons and
 * fits the view. Each source id gets a palette color in first-seen order. Each record's opacity
 * grows with its appearance count.
 */
package Servicios;

import Modelo.RepresentacionMapaOtraFuente;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.service.PoligonoBuilder;
import Vista_Previa.service.PoligonoBuilderGeodesico;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Vuelca representaciones geográficas de otras fuentes en el mapa.
 *
 * <p>Los registros con cobertura técnica completa se dibujan como huella de
 * cobertura; el resto se representa solo como punto. Los registros sin
 * coordenadas válidas se descartan y se contabilizan.</p>
 */
public final class ServicioMapaOtrasFuentes {

    /**
     * Geodesic builder used for records with complete technical coverage. It is shared by every
     * call on this instance.
     */
    private final PoligonoBuilder poligonoBuilder = new PoligonoBuilderGeodesico(3D, true);

    /** Resumen técnico del último render. */
    public static final class ResultadoRender {
        private int graficadas;
        private int conCobertura;
        private int soloPunto;
        private int descartadasSinCoordenadas;

        /**
         * A null layer leaves all counters at zero.
         */
        private void copiarDesde(CapaPreparada capa) {
            if (capa == null) return;
            graficadas = capa.getGraficadas();
            conCobertura = capa.getConCobertura();
            soloPunto = capa.getSoloPunto();
            descartadasSinCoordenadas = capa.getDescartadasSinCoordenadas();
        }

        public int getGraficadas() {
            return graficadas;
        }

        public int getConCobertura() {
            return conCobertura;
        }

        public int getSoloPunto() {
            return soloPunto;
        }

        public int getDescartadasSinCoordenadas() {
            return descartadasSinCoordenadas;
        }
    }

    /**
     * Representación ya proyectada de una capa de Otras Fuentes. Se construye sin
     * tocar componentes de la interfaz gráfica.
     */
    public static final class CapaPreparada {
        /**
         * Positions are kept in a set, so records at identical coordinates add one position for
         * view fitting but still add separate polygons.
         */
        private final List<PoligonoCoberturaVP> poligonos = new ArrayList<>();
        private final Set<GeoPosition> posiciones = new LinkedHashSet<>();
        private int graficadas;
        private int conCobertura;
        private int soloPunto;
        private int descartadasSinCoordenadas;

        public List<PoligonoCoberturaVP> getPoligonos() {
            return Collections.unmodifiableList(poligonos);
        }

        public Set<GeoPosition> getPosiciones() {
            return Collections.unmodifiableSet(posiciones);
        }

        public int getGraficadas() {
            return graficadas;
        }

        public int getConCobertura() {
            return conCobertura;
        }

        public int getSoloPunto() {
            return soloPunto;
        }

        public int getDescartadasSinCoordenadas() {
            return descartadasSinCoordenadas;
        }
    }

    /** Sustituye por completo la capa anterior, evitando marcadores arrastrados. */
    public ResultadoRender actualizar(MapaPreviewPanel mapa, List<RepresentacionMapaOtraFuente> representaciones) {
        ResultadoRender resultado = new ResultadoRender();
        if (mapa == null) return resultado;

        // The panel is cleared before preparation. An empty or null list therefore leaves an empty
        // map and an all-zero result.
        mapa.limpiar();
        CapaPreparada capa = prepararCapa(representaciones);
        resultado.copiarDesde(capa);

        if (capa.getPoligonos().isEmpty()) {
            return resultado;
        }

        mapa.agregarPoligonos(capa.getPoligonos());
        // The first polygon becomes the selected one.
        mapa.setPoligonosSeleccionados(Collections.singleton(capa.getPoligonos().get(0).getId()));

        // A single polygon is centered on directly. Several polygons are fitted with zoomToBestFit
        // at 0.72, and if that throws, the view falls back to centering on the first polygon.
        if (capa.getPoligonos().size() == 1) {
            mapa.centrarEnPoligono(capa.getPoligonos().get(0), true);
        } else if (!capa.getPosiciones().isEmpty()) {
            try {
                mapa.getMapViewer().zoomToBestFit(capa.getPosiciones(), 0.72);
            } catch (Exception ex) {
                mapa.centrarEnPoligono(capa.getPoligonos().get(0), true);
            }
        }
        mapa.refrescar();
        return resultado;
    }

    /**
     * Prepara los marcadores. Este método no manipula componentes Swing y puede
     * ejecutarse en un trabajador en segundo plano.
     */
    public CapaPreparada prepararCapa(List<RepresentacionMapaOtraFuente> representaciones) {
        CapaPreparada salida = new CapaPreparada();
        if (representaciones == null || representaciones.isEmpty()) {
            return salida;
        }

        Map<Long, Color> colorPorFuente = construirColores(representaciones);
        int indice = 0;
        for (RepresentacionMapaOtraFuente r : representaciones) {
            // Null records count as discarded without coordinates, just like records whose
            // coordinates are invalid.
            if (r == null || !r.tieneCoordenadasValidas()) {
                salida.descartadasSinCoordenadas++;
                continue;
            }

            double lat = r.latitudNumerica();
            double lon = r.longitudNumerica();
            Color color = colorPorFuente.getOrDefault(r.getIdFuente(), new Color(0x46, 0x69, 0x8C));
            int opacidad = calcularOpacidad(r.getApariciones());
            EstiloPoligonoVP estilo = EstiloPoligonoVP.desdeColor(color, opacidad);

            List<GeoPosition> puntos = Collections.emptyList();
            // Only records with complete technical coverage get polygon points. The rest keep an
            // empty point list and count as point-only.
            if (r.tieneCoberturaTecnicaCompleta()) {
                puntos = poligonoBuilder.construirPoligono(
                        lat,
                        lon,
                        r.azimutNumerico(),
                        r.radioNumerico(),
                        r.aperturaNumerica());
                salida.conCobertura++;
            } else {
                salida.soloPunto++;
            }

            String celdaClave = seguro(r.getCelda());
            String celda = celdaClave.isEmpty() ? "SIN_CELDA" : celdaClave;
            // The grouping key joins the cell, coordinates, radius, azimuth and aperture. It is
            // used only to build ids for records that lack a record id.
            String claveGrupo = celdaClave + "\u001F" + seguro(r.getLatitud())
                    + "\u001F" + seguro(r.getLongitud())
                    + "\u001F" + seguro(r.getRadioCobertura())
                    + "\u001F" + seguro(r.getAzimut())
                    + "\u001F" + seguro(r.getAperturaHorizontal());
            // URL-safe Base64 without padding uses only letters, digits, '-' and '_', so the
            // encoded key cannot introduce the '|' used as a separator in the id.
            String claveCodificada = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claveGrupo.getBytes(StandardCharsets.UTF_8));
            // Records without a record id also get their running index in the id. This keeps ids
            // distinct even when two such records share the same grouping key.
            String id = r.getIdRegistro() != null
                    ? "OTRAS|" + r.getIdFuente() + "|" + r.getIdRegistro()
                    : "OTRAS|" + r.getIdFuente() + "|AGG|" + indice + "|" + claveCodificada;

            PoligonoCoberturaVP poligono = new PoligonoCoberturaVP(
                    id,
                    null,
                    indice + 1,
                    celda,
                    lat,
                    lon,
                    FuentePoligonoVP.OTRO,
                    estilo,
                    puntos,
                    null,
                    id);

            // Clamps the appearance count to the range 1 to Integer.MAX_VALUE, so a count of 0 or
            // a negative count is rendered as 1.
            int apariciones = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, r.getApariciones()));
            poligono.setPesoFrecuenciaRender(apariciones);
            poligono.setCantidadAparicionesHuella(apariciones);
            if (r.tieneCoberturaTecnicaCompleta()) {
                poligono.configurarHuellaTecnicaRender(
                        r.azimutNumerico(),
                        r.radioNumerico(),
                        r.aperturaNumerica());
            }
            salida.poligonos.add(poligono);
            salida.posiciones.add(new GeoPosition(lat, lon));
            indice++;
        }
        // graficadas equals the number of polygons, which is conCobertura plus soloPunto.
        salida.graficadas = salida.poligonos.size();

        return salida;
    }

    private Map<Long, Color> construirColores(List<RepresentacionMapaOtraFuente> representaciones) {
        Color[] paleta = {
                new Color(0x23, 0x70, 0xB8),
                new Color(0xE0, 0x7E, 0x30),
                new Color(0x32, 0x91, 0x66),
                new Color(0x79, 0x54, 0xA0),
                new Color(0xBE, 0x46, 0x46),
                new Color(0x4A, 0x84, 0x94),
                new Color(0xA6, 0x75, 0x21),
                new Color(0x57, 0x66, 0x7A)
        };
        // Colors follow the first-seen order of source ids and wrap after the eight palette
        // entries, so the ninth distinct source reuses the first color.
        Map<Long, Color> salida = new LinkedHashMap<>();
        for (RepresentacionMapaOtraFuente r : representaciones) {
            if (r == null || salida.containsKey(r.getIdFuente())) continue;
            salida.put(r.getIdFuente(), paleta[salida.size() % paleta.length]);
        }
        return salida;
    }

    /**
     * Opacity grows with the logarithm of the count and is kept between 32 and 72. For example, 1
     * gives 32, 9 gives 32+round(1×14)=46, 99 gives 60, and 999 would give 74, clamped to 72.
     */
    private int calcularOpacidad(long apariciones) {
        if (apariciones <= 1L) return 32;
        double escala = Math.log10(apariciones + 1D);
        return Math.max(32, Math.min(72, 32 + (int) Math.round(escala * 14D)));
    }

    private String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
