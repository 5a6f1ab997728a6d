/*
 * Gives each entity label a stable color from a fixed ten-color palette and formats colors as hex.
 * It also splits a pipe-separated selection into unique entities and picks which entity a record
 * belongs to. The choice first compares trailing digits against the record's numbers, then tries
 * an exact name match on the alternative identifier, then falls back to the first entity.
 */
package Servicios;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ColorAnaliticoHelper {
    private static final Color[] PALETA = {
        new Color(35, 112, 184),
        new Color(224, 126, 48),
        new Color(50, 145, 102),
        new Color(121, 84, 160),
        new Color(190, 70, 70),
        new Color(74, 132, 148),
        new Color(196, 147, 32),
        new Color(83, 103, 196),
        new Color(34, 155, 138),
        new Color(161, 74, 110)
    };

    private ColorAnaliticoHelper() {
    }

    /**
     * The key is trimmed and upper-cased, so case and surrounding spaces do not change the color.
     * Math.abs(Integer.MIN_VALUE) stays negative, hence the guard. For example, "a" becomes "A",
     * whose hash is 65, which maps to index 5.
     */
    public static Color colorEntidad(String entidadVisible) {
        String clave = limpiar(entidadVisible).toUpperCase(Locale.ROOT);
        if (clave.isEmpty()) return PALETA[0];
        int hash = clave.hashCode();
        if (hash == Integer.MIN_VALUE) hash = 0;
        hash = Math.abs(hash);
        return PALETA[hash % PALETA.length];
    }

    public static String aHex(Color color) {
        // A null color prints as Color.GRAY, which is #808080.
        Color c = color == null ? Color.GRAY : color;
        return String.format(Locale.ROOT, "#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    public static List<String> extraerEntidades(String entidadesSeleccionadas) {
        String texto = limpiar(entidadesSeleccionadas);
        // An em dash alone means nothing selected. Duplicates are dropped case-sensitively and the
        // first-seen order is kept.
        if (texto.isEmpty() || "—".equals(texto)) return Collections.emptyList();
        ArrayList<String> salida = new ArrayList<>();
        for (String parte : texto.split("\\|")) {
            String entidad = limpiar(parte);
            if (!entidad.isEmpty() && !salida.contains(entidad)) salida.add(entidad);
        }
        return salida;
    }

    /**
     * One entity is returned as-is with no matching. Entities carrying fewer than 7 digits never
     * take part in the number match.
     */
    public static String resolverEntidad(String entidadesSeleccionadas, String nroA, String nroB,
                                         String identificadorAlternativo) {
        List<String> entidades = extraerEntidades(entidadesSeleccionadas);
        if (entidades.isEmpty()) {
            String alternativo = limpiar(identificadorAlternativo);
            return alternativo.isEmpty() ? "SIN ENTIDAD" : alternativo;
        }
        if (entidades.size() == 1) return entidades.get(0);

        String a = soloDigitos(nroA);
        String b = soloDigitos(nroB);
        String alt = soloDigitos(identificadorAlternativo);
        for (String entidad : entidades) {
            String numeroEntidad = soloDigitos(entidad);
            if (numeroEntidad.length() < 7) continue;
            if (coincideNumero(numeroEntidad, a) || coincideNumero(numeroEntidad, b)
                    || coincideNumero(numeroEntidad, alt)) {
                return entidad;
            }
        }
        String alternativo = limpiar(identificadorAlternativo);
        if (!alternativo.isEmpty()) {
            for (String entidad : entidades) {
                if (entidad.equalsIgnoreCase(alternativo)) return entidad;
            }
        }
        return entidades.get(0);
    }

    /**
     * The limit never drops below 8. For example, a 20-character name with maximo 10 becomes its
     * first 7 characters plus "...".
     */
    public static String abreviarEntidad(String entidad, int maximo) {
        String texto = limpiar(entidad);
        int max = Math.max(8, maximo);
        if (texto.length() <= max) return texto;
        return texto.substring(0, Math.max(1, max - 3)) + "...";
    }

    /**
     * Apart from exact equality, both values need at least 7 digits. In effect it matches when the
     * last min(10, shorter length) digits agree; for example, 5491123456789 and 1123456789 share
     * the last 10.
     */
    private static boolean coincideNumero(String esperado, String observado) {
        if (esperado.isEmpty() || observado.isEmpty()) return false;
        if (esperado.equals(observado)) return true;
        int min = Math.min(esperado.length(), observado.length());
        if (min < 7) return false;
        String e = esperado.substring(esperado.length() - min);
        String o = observado.substring(observado.length() - min);
        if (e.equals(o)) return true;
        int ultimos = Math.min(10, min);
        return esperado.substring(esperado.length() - ultimos).equals(
            observado.substring(observado.length() - ultimos));
    }

    private static String soloDigitos(String valor) {
        String texto = limpiar(valor);
        StringBuilder sb = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (Character.isDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
