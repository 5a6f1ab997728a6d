/*
 * Checks that a KMZ export draws one azimuth line from the cell's antenna outward, for the four
 * cardinal azimuths at a 5 km radius. For each azimuth, probarAzimut builds one event, runs it
 * through GeneradorKML and parses the first two-point LineString out of the KML text. It then
 * checks the start point, the great-circle length (distanciaKm) and the initial bearing
 * (rumboInicial, compared with diferenciaAngular). The first failed check throws
 * IllegalStateException, so the success line prints only when all four azimuths pass.
 */
package Testing.Mapas;

import Renvatix.ConfiguracionExportacionKMZ;
import Renvatix.GeneradorKML;
import Renvatix.ResultadoExportacionKMZ;

import Modelo.EventoCelda;

import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Valida que el KMZ trace desde el centro de la celda la línea visual del azimut
 * usando la longitud configurada como radio.
 *
 * @version 7.5.1
 */
public final class Prueba_010_LineaAzimutKMZ_V751 {

    /**
     * Mean Earth radius in kilometres for the haversine distance; the 0.02 km tolerance at 5 km
     * leaves room for small differences in the sphere model.
     */
    private static final double RADIO_TIERRA_KM = 6371.0088;

    /**
     * Captures lon,lat of both points in KML coordinate order (groups 1-4), each with altitude 0.
     * DOTALL lets the lazy .*? span line breaks, and find() takes the earliest match. Numbers are
     * limited to digits, minus and dot.
     */
    private static final Pattern LINEA_AZIMUT = Pattern.compile(
            "<LineString>.*?<coordinates>\\s*([-0-9.]+),([-0-9.]+),0\\s*"
          + "([-0-9.]+),([-0-9.]+),0\\s*</coordinates>.*?</LineString>",
            Pattern.DOTALL);

    private Prueba_010_LineaAzimutKMZ_V751() {
    }

    public static void main(String[] args) {
        // A dot decimal separator is needed for the regex and Double.parseDouble, so any
        // locale-sensitive formatting must not emit commas.
        Locale.setDefault(Locale.US);

        probarAzimut(0d, 5d);
        probarAzimut(90d, 5d);
        probarAzimut(180d, 5d);
        probarAzimut(270d, 5d);

        System.out.println("OK 4/4 - línea de azimut KMZ validada.");
    }

    /**
     * Expects the line to start within 1e-7 degrees of the antenna, measure within 0.02 km of
     * radioKm, and head within 0.2 degrees of azimut.
     */
    private static void probarAzimut(double azimut, double radioKm) {
        EventoCelda evento = new EventoCelda();
        evento.setIdEvento(123);
        evento.setOrden(1);
        evento.setIdCelda("CELDA-PRUEBA");
        evento.setLatitud("-34.603722");
        evento.setLongitud("-58.381592");
        evento.setAzimut(String.valueOf(azimut));
        evento.setRadioCobertura(String.valueOf(radioKm));
        evento.setApertura("120");
        evento.setInicio("2026-09-29 19:00:00");

        ConfiguracionExportacionKMZ config = ConfiguracionExportacionKMZ.crearPorDefecto("PRUEBA_AZIMUT");
        // Extended data must be on for the AZIMUT and LINEA_AZIMUT Data checks below. The length
        // check compares kilometres against radioKm, so it depends on the kilometre setting.
        config.desactivarAgrupacion();
        config.setIncluirExtendedData(true);
        config.setRadioEnKilometros(true);
        ResultadoExportacionKMZ resultado = new ResultadoExportacionKMZ();
        String kml = new GeneradorKML().generarKML(Collections.singletonList(evento),
                config,
                resultado);

        exigir(resultado.getRegistrosExportados() == 1,
                "No se exportó el evento para azimut " + azimut);
        // The expected text uses String.valueOf(double), as evento.setAzimut above does, so 90d
        // must appear as "90.0".
        exigir(kml.contains("<Data name=\"AZIMUT\"><value>" + azimut + "</value></Data>"),
                "No quedó informado el azimut " + azimut);
        exigir(kml.contains("<Data name=\"LINEA_AZIMUT\">"),
                "No quedó documentado el carácter visual de la línea de azimut.");

        Matcher matcher = LINEA_AZIMUT.matcher(kml);
        exigir(matcher.find(), "No se encontró LineString para azimut " + azimut);

        double lon1 = Double.parseDouble(matcher.group(1));
        double lat1 = Double.parseDouble(matcher.group(2));
        double lon2 = Double.parseDouble(matcher.group(3));
        double lat2 = Double.parseDouble(matcher.group(4));

        exigir(Math.abs(lat1 - (-34.603722d)) < 0.0000001,
                "La línea no parte de la latitud de la antena.");
        exigir(Math.abs(lon1 - (-58.381592d)) < 0.0000001,
                "La línea no parte de la longitud de la antena.");

        double distancia = distanciaKm(lat1, lon1, lat2, lon2);
        exigir(Math.abs(distancia - radioKm) < 0.02,
                "Longitud visual incorrecta: " + distancia + " km para radio " + radioKm);

        // Example: for azimut 0 a bearing of 359.95 gives a difference of 0.05 rather than 359.95,
        // thanks to diferenciaAngular.
        double rumbo = rumboInicial(lat1, lon1, lat2, lon2);
        double diferencia = diferenciaAngular(rumbo, azimut);
        exigir(diferencia < 0.2,
                "Rumbo incorrecto: " + rumbo + "° para azimut " + azimut + "°");
    }

    /**
     * Haversine: a is the squared half-chord and c the central angle in radians, scaled by
     * RADIO_TIERRA_KM.
     */
    private static double distanciaKm(double lat1, double lon1,
            double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2d) * Math.sin(dPhi / 2d)
                + Math.cos(phi1) * Math.cos(phi2)
                * Math.sin(dLambda / 2d) * Math.sin(dLambda / 2d);
        double c = 2d * Math.atan2(Math.sqrt(a), Math.sqrt(1d - a));
        return RADIO_TIERRA_KM * c;
    }

    /**
     * Forward azimuth from point 1 to point 2, in degrees measured clockwise from north.
     */
    private static double rumboInicial(double lat1, double lon1,
            double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        double grados = Math.toDegrees(Math.atan2(y, x));
        // atan2 returns -180..180 and Java's % keeps the sign, so a due-west result of -90 stays
        // -90 here and becomes 270 below.
        grados %= 360d;
        if (grados < 0d) {
            grados += 360d;
        }
        return grados;
    }

    /**
     * Smallest angle between two bearings, in 0..180. Example: a=359.9, b=0 gives d=359.9, which
     * folds to 0.1.
     */
    private static double diferenciaAngular(double a, double b) {
        double d = Math.abs(a - b) % 360d;
        return d > 180d ? 360d - d : d;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
