/*
 * Builds and checks lot markers of the form LOTE_UUID=<36 hex or hyphen
 * characters>;ESTADO=<INICIADO, CONFIRMADO or FALLIDO>. motivo builds one, ultimosEstados reduces
 * a sequence to each lot's last status, and exigirConfirmados uses that result to block unless
 * every lot ends CONFIRMADO.
 */
package Servicios;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContratoInventarioLoteForense15DEC {
    /**
     * Anchored at both ends, so surrounding text or whitespace invalidates a marker; the uuid part
     * is checked only for length and characters.
     */
    private static final Pattern MOTIVO = Pattern.compile("^LOTE_UUID=([0-9a-fA-F-]{36});ESTADO=(INICIADO|CONFIRMADO|FALLIDO)$");

    private ContratoInventarioLoteForense15DEC() {
    }

    public static String motivo(String uuid, String estado) {
        String s = "LOTE_UUID=" + uuid + ";ESTADO=" + estado;
        if (!MOTIVO.matcher(s).matches()) {
            throw new IllegalArgumentException("Marcador de lote inválido: " + s);
        }
        return s;
    }

    /**
     * Later markers overwrite earlier ones for the same lot while keeping its first position:
     * A=INICIADO, B=INICIADO, A=CONFIRMADO gives {A=CONFIRMADO, B=INICIADO}. Any null or malformed
     * marker throws.
     */
    public static Map<String, String> ultimosEstados(Iterable<String> motivos) {
        Map<String, String> estado = new LinkedHashMap<>();
        for (String m : motivos) {
            Matcher matcher = MOTIVO.matcher(m == null ? "" : m);
            if (!matcher.matches()) {
                throw new IllegalStateException("Operación 15DE-C con identificador/estado inválido: " + m);
            }
            estado.put(matcher.group(1), matcher.group(2));
        }
        return estado;
    }

    /**
     * The example above throws, listing "B=INICIADO"; an empty sequence passes.
     */
    public static void exigirConfirmados(Iterable<String> motivos) {
        List<String> noConfirmados = new ArrayList<>();
        for (Map.Entry<String, String> e : ultimosEstados(motivos).entrySet()) {
            if (!"CONFIRMADO".equals(e.getValue())) {
                noConfirmados.add(e.getKey() + "=" + e.getValue());
            }
        }
        if (!noConfirmados.isEmpty()) {
            throw new IllegalStateException("BARRERA FORENSE 15DE-C: existen " + noConfirmados.size()
                    + " lotes cuyo inventario no fue confirmado: " + String.join(", ", noConfirmados)
                    + ". No se permite cierre ni emisión definitiva.");
        }
    }
}
