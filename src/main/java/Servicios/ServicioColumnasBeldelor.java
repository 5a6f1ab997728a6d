/*
 * Keeps the fixed column positions of the BELDELOR table and builds, from them, the title lists a
 * search or a search-and-replace can offer and a map from title to column index. Two titles come
 * from the caller: the destination title and the end title. Each falls back to "Destino" or "Fin"
 * after trimming if it is null or blank. Every public method rebuilds its list or map on each
 * call, and obtenerIndiceColumna goes through that map, so an index always matches the titles
 * built from the same two arguments.
 */
package Servicios;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Servicio centralizado para la estructura de columnas de BELDELOR.
 * Los títulos de destino y fin son dinámicos; si llegan vacíos se usan "Destino" y "Fin".
 */
public class ServicioColumnasBeldelor {
    /**
     * Column positions run 0 to 16, but no title in the map points to 11 or 12, so
     * obtenerIndiceColumna never returns those two.
     */
    public static final int COL_ORDEN = 0;
    public static final int COL_CELDA = 1;
    public static final int COL_CALLE = 2;
    public static final int COL_NRO = 3;
    public static final int COL_LOCALIDAD = 4;
    public static final int COL_PROVINCIA = 5;
    public static final int COL_LATITUD = 6;
    public static final int COL_LONGITUD = 7;
    public static final int COL_AZIMUT = 8;
    public static final int COL_RADIO_COBERTURA = 9;
    public static final int COL_APERTURA = 10;
    public static final int COL_EMPRESA = 11;
    public static final int COL_EXPEDIENTE = 12;
    public static final int COL_ORIGEN = 13;
    public static final int COL_DESTINO_TIPO = 14;
    public static final int COL_INICIO = 15;
    public static final int COL_FIN_DURACION = 16;

    private ServicioColumnasBeldelor() {
    }

    /**
     * The array position is not a column index, because "TODAS" takes slot 0 and titles 11 and 12
     * are absent. "Origen" sits at slot 12 while COL_ORIGEN is 13, so a chosen title has to be
     * turned into an index through obtenerIndiceColumna.
     */
    public static String[] obtenerColumnasBusqueda(String tipoDestino, String duracionFin) {
        String destino = normalizarTituloDinamico(tipoDestino, "Destino");
        String fin = normalizarTituloDinamico(duracionFin, "Fin");
        return new String[]{
            "TODAS", "Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia",
            "Latitud", "Longitud", "Azimut", "Radio de Cobertura", "Apertura Horizontal",
            "Origen", destino, "Inicio", fin
        };
    }

    /**
     * Leaves out "TODAS" and "Ord.", so the order column cannot be chosen as a replace target.
     */
    public static String[] obtenerColumnasBuscarYReemplazar(String tipoDestino, String duracionFin) {
        String destino = normalizarTituloDinamico(tipoDestino, "Destino");
        String fin = normalizarTituloDinamico(duracionFin, "Fin");
        return new String[]{
            "Celda", "Calle", "Nro.", "Localidad", "Provincia", "Latitud", "Longitud",
            "Azimut", "Radio de Cobertura", "Apertura Horizontal", "Origen", destino,
            "Inicio", fin
        };
    }

    /**
     * A dynamic title equal to a fixed one overwrites that entry. With tipoDestino "Celda", the
     * "Celda" key ends up at 14 and column 1 loses its title. If both dynamic titles are equal,
     * the end column wins with 16.
     */
    public static Map<String, Integer> obtenerMapaColumnas(String tipoDestino, String duracionFin) {
        String destino = normalizarTituloDinamico(tipoDestino, "Destino");
        String fin = normalizarTituloDinamico(duracionFin, "Fin");
        Map<String, Integer> mapaColumnas = new LinkedHashMap<>();
        mapaColumnas.put("Ord.", COL_ORDEN);
        mapaColumnas.put("Celda", COL_CELDA);
        mapaColumnas.put("Calle", COL_CALLE);
        mapaColumnas.put("Nro.", COL_NRO);
        mapaColumnas.put("Localidad", COL_LOCALIDAD);
        mapaColumnas.put("Provincia", COL_PROVINCIA);
        mapaColumnas.put("Latitud", COL_LATITUD);
        mapaColumnas.put("Longitud", COL_LONGITUD);
        mapaColumnas.put("Azimut", COL_AZIMUT);
        mapaColumnas.put("Radio de Cobertura", COL_RADIO_COBERTURA);
        mapaColumnas.put("Apertura Horizontal", COL_APERTURA);
        mapaColumnas.put("Origen", COL_ORIGEN);
        mapaColumnas.put(destino, COL_DESTINO_TIPO);
        mapaColumnas.put("Inicio", COL_INICIO);
        mapaColumnas.put(fin, COL_FIN_DURACION);
        return mapaColumnas;
    }

    /**
     * Titles must match exactly, including case and spaces. The dynamic titles are trimmed but
     * columnaSeleccionada is not. ("Fin", null, "") gives 16, and "TODAS" or any unknown title
     * gives -1.
     */
    public static int obtenerIndiceColumna(String columnaSeleccionada, String tipoDestino, String duracionFin) {
        if (columnaSeleccionada == null) {
            return -1;
        }
        Map<String, Integer> mapaColumnas = obtenerMapaColumnas(tipoDestino, duracionFin);
        return mapaColumnas.getOrDefault(columnaSeleccionada, -1);
    }

    /**
     * "  Llamada " becomes "Llamada", and "   " becomes the default.
     */
    private static String normalizarTituloDinamico(String valor, String valorPorDefecto) {
        if (valor == null || valor.trim().isEmpty()) {
            return valorPorDefecto;
        }
        return valor.trim();
    }
}
