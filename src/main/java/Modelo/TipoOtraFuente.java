/*
 * Maps a free-text criterion to a category of OTRAS FUENTES. The text is trimmed, uppercased with
 * the root locale, and stripped of combining marks after NFD decomposition. It is then tested
 * against keyword groups in a fixed order, and OTRO is the fallback.
 */
package Modelo;

import java.text.Normalizer;
import java.util.Locale;

public enum TipoOtraFuente {
    TRAFICO_CELDA("Tráfico de celda"),
    COORDENADAS("Coordenadas / zona"),
    IMEI("IMEI"),
    IMSI("IMSI"),
    ABONADO("Abonado / línea"),
    OTRO("Otro");

    private final String descripcion;

    TipoOtraFuente(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDescripcion() {
        return descripcion;
    }

    /**
     * The order of the checks decides ties. "IMEI por antena" returns TRAFICO_CELDA, because
     * ANTENA is tested first, and "COORD IMSI" returns COORDENADAS. Null or blank input returns
     * OTRO.
     */
    public static TipoOtraFuente desdeCriterio(String criterio) {
        String normalizado = normalizar(criterio);
        if (normalizado.isEmpty()) {
            return OTRO;
        }
        if (normalizado.contains("CELDA")
                || normalizado.contains("ANTENA")
                || normalizado.contains("SECTOR")) {
            return TRAFICO_CELDA;
        }
        if (normalizado.contains("COORD")
                || normalizado.contains("LATITUD")
                || normalizado.contains("LONGITUD")
                || normalizado.contains("ZONA")) {
            return COORDENADAS;
        }
        if (normalizado.contains("IMEI")) {
            return IMEI;
        }
        if (normalizado.contains("IMSI")) {
            return IMSI;
        }
        // Bare "ANI" matches only as the whole string or as the first word. For example, "ANI 123"
        // returns ABONADO, but "CANI" falls through the ANI tests. "Teléfono" becomes "TELEFONO"
        // and matches the last test.
        if (normalizado.contains("ANI_ORIGEN")
                || normalizado.contains("ANI DESTINO")
                || normalizado.contains("ANI_DESTINO")
                || normalizado.equals("ANI")
                || normalizado.startsWith("ANI ")
                || normalizado.contains("ABONADO")
                || normalizado.contains("MSISDN")
                || normalizado.contains("LINEA")
                || normalizado.contains("NUMERO TELEFONICO")
                || normalizado.contains("NRO TELEFONO")
                || normalizado.contains("TELEFONO")) {
            return ABONADO;
        }
        return OTRO;
    }

    private static String normalizar(String valor) {
        if (valor == null) {
            return "";
        }
        // Uppercases before NFD so that accented letters split into a base letter and a mark, and
        // replaceAll then removes the marks; for example, "línea" becomes "LINEA".
        String salida = Normalizer.normalize(valor.trim().toUpperCase(Locale.ROOT), Normalizer.Form.NFD);
        return salida.replaceAll("\\p{M}+", "");
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
