/*
 * Collapses coverage polygons that describe the same technical footprint into one representative
 * per group, so the preview draws fewer shapes. reducirParaRender gives each polygon a key: a
 * quantized ClaveHuella when a footprint is configured, otherwise a text built from coordinates
 * and event data. Groups are kept in first-seen order, and each GrupoHuella counts distinct
 * appearances and collects distinct base colors. After finding the largest count, it writes onto
 * each representative the count and a new style with blended color and log-scaled opacity,
 * changing those input objects. IntSetCompacto supports the per-group deduplication of event ids.
 */
package Vista_Previa.service;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.PoligonoCoberturaVP;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reduce la cantidad de huellas que se dibujan en la vista previa usando
 * mediciones tecnicas equivalentes del propio mapa.
 */
public final class AgrupadorRepresentacionesMapa {

    /**
     * Opacity range used by calcularOpacidad; a single appearance always gets the minimum.
     */
    private static final int OPACIDAD_MINIMA = 20;
    private static final int OPACIDAD_MAXIMA = 100;

    /**
     * Reemplaza visualmente grupos de entidades con la misma definicion tecnica
     * por un unico poligono representante y ajusta su opacidad segun la
     * cantidad de apariciones del grupo.
     */
    public List<PoligonoCoberturaVP> reducirParaRender(Collection<PoligonoCoberturaVP> candidatos,
            Collection<String> idsSeleccionados) {
        // Null or empty input returns an immutable empty list.
        if (candidatos == null || candidatos.isEmpty()) {
            return Collections.emptyList();
        }

        // Ids are trimmed and blanks dropped, which matches the trimmed ids that
        // PoligonoCoberturaVP stores.
        Set<String> seleccionados = normalizarIds(idsSeleccionados);
        // Insertion order makes the output follow the order in which each group's first member
        // appeared.
        Map<Object, GrupoHuella> grupos = new LinkedHashMap<>();

                for (PoligonoCoberturaVP poligono : candidatos) {
                        if (poligono == null) {
                                continue;
                        }
                        // The key is either a ClaveHuella or a String, and the two never compare
                        // equal. So a polygon with a configured footprint never shares a group
                        // with one that has none.
                        Object clave = construirClaveInterna(poligono);
            GrupoHuella grupo = grupos.get(clave);
            if (grupo == null) {
                grupo = new GrupoHuella(poligono);
                grupos.put(clave, grupo);
            } else {
                // The first member stays representative unless a later member is selected while
                // the current one is not. Among several selected members, the first selected one
                // wins.
                boolean seleccionadoNuevo = seleccionados.contains(poligono.getId());
                boolean seleccionadoActual = seleccionados.contains(grupo.representante.getId());
                if (seleccionadoNuevo && !seleccionadoActual) {
                    grupo.representante = poligono;
                }
            }
                                    // Runs for every member, including the first, so the group's
                                    // count and colors cover all of them.
                                    grupo.registrarAparicion(poligono);
        }

        if (grupos.isEmpty()) {
            return Collections.emptyList();
        }

        // Starting at 1 keeps the maximum passed to calcularOpacidad at least 1.
        int maximoVista = 1;
        for (GrupoHuella grupo : grupos.values()) {
            maximoVista = Math.max(maximoVista, grupo.cantidadApariciones);
        }

        List<PoligonoCoberturaVP> salida = new ArrayList<>(grupos.size());
        for (GrupoHuella grupo : grupos.values()) {
            PoligonoCoberturaVP representante = grupo.representante;
            if (representante == null) {
                continue;
            }

            int opacidad = calcularOpacidad(grupo.cantidadApariciones, maximoVista);
            Color visual = grupo.obtenerColorCombinado();
            // Only representatives are changed; other members keep their style. registrarColor
            // reads colorKml first, and setEstilo does not change it. So when colorKml is valid,
            // repeating this call on the same polygons gives the same blended color.
            representante.setCantidadAparicionesHuella(grupo.cantidadApariciones);
            representante.setEstilo(EstiloPoligonoVP.desdeColor(visual, opacidad));
            salida.add(representante);
        }

        return salida;
    }

    /**
     * Text form of the grouping key; a null polygon gives "NULO". With a footprint it is the
     * quantized ClaveHuella text. Otherwise it joins latitude and longitude at 8 decimals with the
     * event's azimuth (6), coverage radius (8) and aperture (6); for example, lat -34.6 becomes
     * "-34.60000000".
     */
    public String construirClaveVisual(PoligonoCoberturaVP poligono) {
        if (poligono == null) {
            return "NULO";
        }

        if (poligono.tieneHuellaTecnicaRender()) {
            ClaveHuella clave = new ClaveHuella(
                    poligono.getLat(),
                    poligono.getLon(),
                    poligono.getAzimutHuellaRender(),
                    poligono.getRadioKmHuellaRender(),
                    poligono.getAperturaHuellaRender()
            );
            return clave.toString();
        }

        ContextoEventoKMZ contexto = poligono.getContextoEvento();
        EventoCelda evento = contexto == null ? null : contexto.getEvento();
        // Without an event the three trailing parts are empty, so polygons at the same rounded
        // point with no event share a key.
        String azimut = evento == null ? "" : normalizarNumeroTexto(evento.getAzimut(), 6);
        String radio = evento == null ? "" : normalizarNumeroTexto(evento.getRadioCobertura(), 8);
        String apertura = evento == null ? "" : normalizarNumeroTexto(evento.getApertura(), 6);

        return normalizarNumero(poligono.getLat(), 8)
                + "|" + normalizarNumero(poligono.getLon(), 8)
                + "|" + azimut
                + "|" + radio
                + "|" + apertura;
    }

    /**
     * Mapea la cantidad de apariciones a una opacidad entre el minimo y el
     * maximo, en escala logaritmica respecto del maximo de la vista.
     */
    public int calcularOpacidad(int cantidadApariciones, int maximoVista) {
        // Trace: 10 appearances with a maximum of 100 give log(10)/log(100) = 0.5, so 20 +
        // round(80 × 0.5) = 60. A count equal to the maximum gives 100, and a count of 1 gives 20.
        int vistas = Math.max(1, cantidadApariciones);
        int maximo = Math.max(1, maximoVista);
        if (vistas <= 1 || maximo <= 1) {
            return OPACIDAD_MINIMA;
        }

        double denominador = Math.log(maximo);
        if (!Double.isFinite(denominador) || denominador <= 0.0) {
            return OPACIDAD_MINIMA;
        }

        double normalizado = Math.log(vistas) / denominador;
        // A count above the maximum would give more than 1, so it is clamped to full opacity.
        normalizado = Math.max(0.0, Math.min(1.0, normalizado));
        int resultado = OPACIDAD_MINIMA + (int) Math.round((OPACIDAD_MAXIMA - OPACIDAD_MINIMA) * normalizado);
        return Math.max(OPACIDAD_MINIMA, Math.min(OPACIDAD_MAXIMA, resultado));
    }

    /**
     * Returns the ClaveHuella object itself when a footprint exists; otherwise it uses the same
     * text as construirClaveVisual.
     */
    private Object construirClaveInterna(PoligonoCoberturaVP poligono) {
        if (poligono.tieneHuellaTecnicaRender()) {
            return new ClaveHuella(
                    poligono.getLat(),
                    poligono.getLon(),
                    poligono.getAzimutHuellaRender(),
                    poligono.getRadioKmHuellaRender(),
                    poligono.getAperturaHuellaRender()
            );
        }
        return construirClaveVisual(poligono);
    }

    private Set<String> normalizarIds(Collection<String> ids) {
        Set<String> salida = new LinkedHashSet<>();
        if (ids == null) {
            return salida;
        }
        for (String valor : ids) {
            String limpio = seguro(valor);
            if (!limpio.isEmpty()) {
                salida.add(limpio);
            }
        }
        return salida;
    }

    /**
     * Locale.ROOT forces a dot as decimal separator whatever the default locale, so keys match
     * across machines; for example, 1.5 with 3 decimals gives "1.500".
     */
    private String normalizarNumero(double valor, int decimales) {
        return String.format(Locale.ROOT, "%." + Math.max(0, decimales) + "f", valor);
    }

	/**
	 * Commas become dots, so "45,5" parses to 45.5 and gives "45.500000" with 6 decimals, the same
	 * key as "45.5". Text that parses to NaN or infinity is kept in uppercase. Text that cannot be
	 * parsed is uppercased with runs of whitespace collapsed, so it still groups by its exact
	 * wording.
	 */
	private String normalizarNumeroTexto(String valor, int decimales) {
		String limpio = seguro(valor).replace(',', '.');
		if (limpio.isEmpty()) {
			return "";
		}
		try {
			double numero = Double.parseDouble(limpio);
			if (!Double.isFinite(numero)) {
				return limpio.toUpperCase(Locale.ROOT);
			}
			return normalizarNumero(numero, decimales);
		} catch (NumberFormatException ex) {
			return limpio.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
		}
	}

	private String seguro(String valor) {
		return valor == null ? "" : valor.trim();
	}

    /**
     * Per-group state: the current representative, a weighted appearance count, two deduplication
     * sets created only when needed, and the distinct base colors keyed by RGB.
     */
    private static final class GrupoHuella {
                private PoligonoCoberturaVP representante;
                private int cantidadApariciones;
                                private IntSetCompacto idsEventosContados;
                                private IdentityHashMap<EventoCelda, Boolean> eventosSinIdContados;
                private final Map<Integer, Color> coloresUnicos = new LinkedHashMap<>();

        private GrupoHuella(PoligonoCoberturaVP representante) {
            this.representante = representante;
        }

        /**
         * The checks run in this order. A frequency weight above 1 adds the weight with no
         * deduplication. Otherwise a positive event id counts once per id, then an event object
         * counts once per instance, and anything else counts every time. Example: weight-1 members
         * with event ids 7, 7 and 9 give a count of 2.
         */
        private void registrarAparicion(PoligonoCoberturaVP poligono) {
            registrarColor(poligono);
            int peso = Math.max(1, poligono.getPesoFrecuenciaRender());
            if (peso > 1) {
                this.cantidadApariciones += peso;
                return;
            }
            Integer idEvento = poligono.getIdEvento();
            if (idEvento != null && idEvento > 0) {
                                if (idsEventosContados == null) {
                                        idsEventosContados = new IntSetCompacto();
                                }
                                if (idsEventosContados.add(idEvento)) {
                                        cantidadApariciones++;
                                }
                return;
            }

            ContextoEventoKMZ contexto = poligono.getContextoEvento();
            EventoCelda evento = contexto == null ? null : contexto.getEvento();
            // The IdentityHashMap counts the same EventoCelda instance once. Two different
            // instances count twice even if equals would call them equal.
            if (evento != null) {
                                if (eventosSinIdContados == null) {
                                        eventosSinIdContados = new IdentityHashMap<>();
                                }
                                if (!eventosSinIdContados.containsKey(evento)) {
                                        eventosSinIdContados.put(evento, Boolean.TRUE);
                                        cantidadApariciones++;
                                }
                return;
            }
            cantidadApariciones++;
        }

        private void registrarColor(PoligonoCoberturaVP poligono) {
            Color base = colorBasePersistente(poligono);
            // Alpha is masked off, so colors that differ only in alpha share one entry, and the
            // first one seen is kept.
            int clave = base.getRGB() & 0x00FFFFFF;
            coloresUnicos.putIfAbsent(clave, base);
        }

        /**
         * KML colors are aabbggrr: characters 2–3 are blue, 4–5 green and 6–7 red, and the alpha
         * pair is ignored; for example, "ff0000ff" yields red 255, green 0, blue 0. Lowercasing
         * first lets uppercase hex match. Other text falls back to the style fill, then to the
         * default style fill, always without alpha.
         */
        private Color colorBasePersistente(PoligonoCoberturaVP poligono) {
            if (poligono != null) {
                String kml = poligono.getColorKml();
                String rgba = kml == null ? "" : kml.trim().toLowerCase(Locale.ROOT);
                // Formato KML aabbggrr
                if (rgba.matches("[0-9a-f]{8}")) {
                    int azul = Integer.parseInt(rgba.substring(2, 4), 16);
                    int verde = Integer.parseInt(rgba.substring(4, 6), 16);
                    int rojo = Integer.parseInt(rgba.substring(6, 8), 16);
                    return new Color(rojo, verde, azul);
                }
                EstiloPoligonoVP estilo = poligono.getEstilo();
                Color relleno = estilo == null ? null : estilo.getRelleno();
                if (relleno != null) {
                    return new Color(relleno.getRed(), relleno.getGreen(), relleno.getBlue());
                }
            }
            Color defecto = EstiloPoligonoVP.porDefecto().getRelleno();
            return new Color(defecto.getRed(), defecto.getGreen(), defecto.getBlue());
        }

        /**
         * Plain average of the distinct colors, not weighted by counts. Red (255,0,0) and blue
         * (0,0,255) give (128,0,128), since 127.5 rounds up.
         */
        private Color obtenerColorCombinado() {
            if (coloresUnicos.isEmpty()) {
                EstiloPoligonoVP estilo = representante == null ? null : representante.getEstilo();
                Color base = estilo == null ? null : estilo.getRelleno();
                if (base == null) {
                    return EstiloPoligonoVP.porDefecto().getRelleno();
                }
                return new Color(base.getRed(), base.getGreen(), base.getBlue());
            }

            long sumaR = 0L;
            long sumaG = 0L;
            long sumaB = 0L;
            for (Color color : coloresUnicos.values()) {
                sumaR += color.getRed();
                sumaG += color.getGreen();
                sumaB += color.getBlue();
            }
            int cantidad = coloresUnicos.size();
            int r = (int) Math.round(sumaR / (double) cantidad);
            int g = (int) Math.round(sumaG / (double) cantidad);
            int b = (int) Math.round(sumaB / (double) cantidad);
            return new Color(r, g, b);
        }
    }

    /**
     * Coordinates and radius are rounded to 1e-8 and angles to 1e-6. So an azimuth of 120.0000004
     * and one of 120.0 both become 120000000 and match. Non-finite values become 0.
     */
    private static final class ClaveHuella {
        private final long lat;
        private final long lon;
        private final long azimut;
        private final long radioKm;
        private final long apertura;

        private ClaveHuella(double lat, double lon, double azimut, double radioKm, double apertura) {
            this.lat = cuantizar(lat, 100_000_000L);
            this.lon = cuantizar(lon, 100_000_000L);
            this.azimut = cuantizar(azimut, 1_000_000L);
            this.radioKm = cuantizar(radioKm, 100_000_000L);
            this.apertura = cuantizar(apertura, 1_000_000L);
        }

        /**
         * Compares the quantized longs; hashCode combines the same five fields, so the two methods
         * agree.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ClaveHuella)) {
                return false;
            }
            ClaveHuella otra = (ClaveHuella) obj;
            return lat == otra.lat
                    && lon == otra.lon
                    && azimut == otra.azimut
                    && radioKm == otra.radioKm
                    && apertura == otra.apertura;
        }

        @Override
        public int hashCode() {
            int h = Long.hashCode(lat);
            h = 31 * h + Long.hashCode(lon);
            h = 31 * h + Long.hashCode(azimut);
            h = 31 * h + Long.hashCode(radioKm);
            h = 31 * h + Long.hashCode(apertura);
            return h;
        }

        @Override
        public String toString() {
            return lat + "|" + lon + "|" + azimut + "|" + radioKm + "|" + apertura;
        }

        private static long cuantizar(double valor, long escala) {
            if (!Double.isFinite(valor)) {
                return 0L;
            }
            return Math.round(valor * escala);
        }
    }

        /**
         * Conjunto de enteros positivos con direccionamiento abierto; 0 marca celda libre.
         */
        private static final class IntSetCompacto {
                /**
                 * With a load factor of 0.65, 16 slots hold 10 values, and the 11th add doubles
                 * the table to 32 slots with a limit of 20. Growth is checked before looking for
                 * duplicates, so adding a value already present can still trigger it.
                 */
                private static final float FACTOR_CARGA = 0.65f;

                private int[] tabla = new int[16];
                private int cantidad;
                private int limite = (int) (tabla.length * FACTOR_CARGA);

                /**
                 * Zero and negative values are rejected because 0 marks a free slot. Linear
                 * probing wraps with the mask, which needs the table length to stay a power of
                 * two. Returns true only when the value is newly stored.
                 */
                private boolean add(int valor) {
                        if (valor <= 0) {
                                return false;
                        }
                        if ((cantidad + 1) > limite) {
                                redimensionar();
                        }

                        int mascara = tabla.length - 1;
                        int indice = mezclar(valor) & mascara;
                        while (true) {
                                int actual = tabla[indice];
                                if (actual == 0) {
                                        tabla[indice] = valor;
                                        cantidad++;
                                        return true;
                                }
                                if (actual == valor) {
                                        return false;
                                }
                                indice = (indice + 1) & mascara;
                        }
                }

                /**
                 * Rebuilds into a table twice as large; cantidad is reset and counted again as
                 * each old value is reinserted.
                 */
                private void redimensionar() {
                        int[] anterior = tabla;
                        tabla = new int[anterior.length << 1];
                        cantidad = 0;
                        limite = (int) (tabla.length * FACTOR_CARGA);
                        for (int valor : anterior) {
                                if (valor > 0) {
                                        insertarSinRedimensionar(valor);
                                }
                        }
                }

                /**
                 * No duplicate check is needed, because the old table held each value once. The
                 * load limit guarantees a free slot, which ends the probe.
                 */
                private void insertarSinRedimensionar(int valor) {
                        int mascara = tabla.length - 1;
                        int indice = mezclar(valor) & mascara;
                        while (tabla[indice] != 0) {
                                indice = (indice + 1) & mascara;
                        }
                        tabla[indice] = valor;
                        cantidad++;
                }

                /**
                 * Scrambles the bits so nearby ids spread across the table instead of clustering
                 * in neighbouring slots. The result may be negative; the callers' mask turns it
                 * into a valid index.
                 */
                private static int mezclar(int valor) {
                        int x = valor;
                        x ^= (x >>> 16);
                        x *= 0x7feb352d;
                        x ^= (x >>> 15);
                        x *= 0x846ca68b;
                        x ^= (x >>> 16);
                        return x;
                }
        }
}
