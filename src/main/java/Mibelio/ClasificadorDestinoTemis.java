/*
 * Sorts a free-text TEMIS search criterion into one of three destinations by keyword matching
 * after normalization. clasificar normalizes once, checks location and device keywords first, then
 * subscriber-number keywords, and otherwise returns DESCONOCIDO; esAbonado and esOtraFuente only
 * compare its result.
 */
package Mibelio;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Clasificador central para importaciones TEMIS.
 *
 * <p>Separa tres destinos:
 * <ul>
 *   <li>Llamadas, SMS y GPRS cuando el criterio se refiere a números o abonados.</li>
 *   <li>Otras fuentes basadas en IMEI, IMSI, celda, sector, antena, zona o coordenadas.</li>
 *   <li>Desconocido cuando el criterio está vacío o no coincide con ninguno de los anteriores.</li>
 * </ul>
 */
public final class ClasificadorDestinoTemis {

    public enum Destino {
        LLAMADAS_SMS_GPRS,
        OTRAS_FUENTES,
        DESCONOCIDO
    }

    private ClasificadorDestinoTemis() {
    }

    public static Destino clasificar(String criterio) {
        String c = normalizar(criterio);
        if (c.isEmpty()) {
            return Destino.DESCONOCIDO;
        }

        // Location and device keywords are tested before number keywords, so a criterion holding
        // both, such as "IMEI ABONADO", lands in OTRAS_FUENTES. Matching is by substring, so any
        // text that contains one of these words counts.
        if (contiene(c, "IMEI")
                || contiene(c, "IMSI")
                || contiene(c, "CELDA")
                || contiene(c, "ANTENA")
                || contiene(c, "SECTOR")
                || contiene(c, "COORDENADA")
                || contiene(c, "COORDENADAS")
                || contiene(c, "LATITUD")
                || contiene(c, "LONGITUD")
                || contiene(c, "ZONA")) {
            return Destino.OTRAS_FUENTES;
        }

        // "ANI", "NUMERO" and "NRO" on their own must equal the whole criterion, or for ANI start
        // it followed by a space, so longer words that merely contain those letters are not
        // caught; the other phrases match anywhere.
        if (contiene(c, "ANI ORIGEN")
                || contiene(c, "ANI DESTINO")
                || c.equals("ANI")
                || c.startsWith("ANI ")
                || contiene(c, "MSISDN")
                || contiene(c, "ABONADO")
                || contiene(c, "LINEA")
                || c.equals("NUMERO")
                || c.equals("NRO")
                || contiene(c, "NUMERO TELEFONICO")
                || contiene(c, "NRO TELEFONO")
                || contiene(c, "NUMERO LINEA")
                || contiene(c, "NRO LINEA")
                || contiene(c, "NUMERO ABONADO")
                || contiene(c, "NRO ABONADO")
                || contiene(c, "TELEFONO")) {
            return Destino.LLAMADAS_SMS_GPRS;
        }

        return Destino.DESCONOCIDO;
    }

    public static boolean esAbonado(String criterio) {
        return clasificar(criterio) == Destino.LLAMADAS_SMS_GPRS;
    }

    public static boolean esOtraFuente(String criterio) {
        return clasificar(criterio) == Destino.OTRAS_FUENTES;
    }

    private static boolean contiene(String texto, String patron) {
        return texto.contains(patron);
    }

    private static String normalizar(String valor) {
        if (valor == null) {
            return "";
        }
        // Uppercasing, decomposing to NFD and dropping combining marks removes accents; the
        // separators then become single spaces. Example: " Número_Línea " becomes "NUMERO LINEA",
        // which contains "LINEA".
        String n = Normalizer.normalize(valor.trim().toUpperCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        n = n.replace('_', ' ').replace('-', ' ').replace('.', ' ')
                .replace(':', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        return n;
    }
}
