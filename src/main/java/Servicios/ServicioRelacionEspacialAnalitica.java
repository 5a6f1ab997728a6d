/*
 * Decides whether two cell events can be compared spatially under the criterion set in the
 * analysis configuration, and returns a compatible or not-compatible verdict with a readable
 * reason. evaluar dispatches to one of four checks: text equality of cell id, text equality of
 * locality, a centre-distance test against summed coverage radii, or a geometric overlap test of
 * coverage sectors. The two geometric checks read coordinates, radius, azimuth and aperture from
 * the events' text fields through leerDatosGeograficos, which flags which data are usable. Sectors
 * become polygons by walking geodesic points along their arc and projecting them onto one shared
 * local plane, where java.awt.geom.Area intersects them.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.CriterioEspacialAnalisis;
import Modelo.EventoCelda;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.Locale;

/**
 * Evalúa si dos eventos pueden compararse según el criterio espacial elegido.
 */
public class ServicioRelacionEspacialAnalitica {
    /**
     * Mean earth radius in metres, shared by the geodesic destination, the projection and the
     * haversine distance so all three work on the same sphere.
     */
    private static final double RADIO_TIERRA_METROS = 6_371_008.8;

    /**
     * Null inputs and any criterion not matched below, including a null criterion, give a
     * not-compatible result instead of throwing, so callers always receive a verdict.
     */
    public EvaluacionEspacial evaluar(EventoCelda evento1, EventoCelda evento2, ConfiguracionAnalisis configuracion) {
        if (evento1 == null || evento2 == null || configuracion == null) {
            return EvaluacionEspacial.noCompatible("Datos insuficientes");
        }
        CriterioEspacialAnalisis criterio = configuracion.getCriterioEspacial();
        if (criterio == CriterioEspacialAnalisis.MISMA_CELDA) {
            return evaluarMismaCelda(evento1, evento2);
        }
        if (criterio == CriterioEspacialAnalisis.MISMA_LOCALIDAD) {
            return evaluarMismaLocalidad(evento1, evento2);
        }
        if (criterio == CriterioEspacialAnalisis.CELDAS_PROXIMAS) {
            return evaluarCeldasProximas(evento1, evento2, configuracion);
        }
        if (criterio == CriterioEspacialAnalisis.COBERTURAS_SUPERPUESTAS) {
            return evaluarCoberturasSuperpuestas(evento1, evento2, configuracion);
        }
        return EvaluacionEspacial.noCompatible("Criterio no reconocido");
    }

    private EvaluacionEspacial evaluarMismaCelda(EventoCelda evento1, EventoCelda evento2) {
        String celda1 = normalizarTexto(evento1.getIdCelda());
        String celda2 = normalizarTexto(evento2.getIdCelda());
        // Ids that are empty after trimming never match, so two events that both lack a cell id
        // are not treated as the same cell; normalisation makes " ab " and "AB" equal, while the
        // description shows the first event's trimmed id in its original case.
        boolean compatible = !celda1.isEmpty() && celda1.equals(celda2);
        return compatible ? EvaluacionEspacial.compatible("Misma celda: " + texto(evento1.getIdCelda()))
                : EvaluacionEspacial.noCompatible("Celdas distintas o no informadas");
    }

    private EvaluacionEspacial evaluarMismaLocalidad(EventoCelda evento1, EventoCelda evento2) {
        String localidad1 = normalizarTexto(evento1.getLocalidad());
        String localidad2 = normalizarTexto(evento2.getLocalidad());
        // Same rule as for cells: blank localities never match, and comparison ignores surrounding
        // spaces and letter case.
        boolean compatible = !localidad1.isEmpty() && localidad1.equals(localidad2);
        return compatible ? EvaluacionEspacial.compatible("Misma localidad: " + texto(evento1.getLocalidad()))
                : EvaluacionEspacial.noCompatible("Localidades distintas o no informadas");
    }

    private EvaluacionEspacial evaluarCeldasProximas(EventoCelda evento1, EventoCelda evento2,
            ConfiguracionAnalisis configuracion) {
        DatosGeograficos datos1 = leerDatosGeograficos(evento1, configuracion, false);
        DatosGeograficos datos2 = leerDatosGeograficos(evento2, configuracion, false);
        // Proximity is not evaluated unless both events have a valid centre and a positive radius.
        if (!datos1.validoCentroRadio || !datos2.validoCentroRadio) {
            return EvaluacionEspacial.noCompatible("No puede evaluarse proximidad: faltan coordenadas o radio válido");
        }
        double distancia = distanciaMetros(datos1.latitud, datos1.longitud, datos2.latitud, datos2.longitud);
        double alcanceCombinado = datos1.radioMetros + datos2.radioMetros;
        // Touching or overlapping circles count: centres 1500 m apart with radii 1000 m and 600 m
        // give 1600 m combined, so compatible; exact equality also passes.
        boolean compatible = distancia <= alcanceCombinado;
        // Locale.ROOT keeps a dot as decimal separator whatever the default locale, and both
        // values are rounded to whole metres.
        String detalle = String.format(Locale.ROOT,
                "Distancia entre centros %.0f m; radios combinados %.0f m", distancia, alcanceCombinado);
        return compatible ? EvaluacionEspacial.compatible(detalle) : EvaluacionEspacial.noCompatible(detalle);
    }

    private EvaluacionEspacial evaluarCoberturasSuperpuestas(EventoCelda evento1, EventoCelda evento2,
            ConfiguracionAnalisis configuracion) {
        DatosGeograficos datos1 = leerDatosGeograficos(evento1, configuracion, true);
        DatosGeograficos datos2 = leerDatosGeograficos(evento2, configuracion, true);
        if (!datos1.validoSector || !datos2.validoSector) {
            return EvaluacionEspacial.noCompatible("No puede evaluarse superposición: faltan parámetros técnicos válidos");
        }
        // The midpoint of the two centres serves as the common origin, so both sectors are
        // projected onto the same plane before intersecting.
        double latReferencia = (datos1.latitud + datos2.latitud) / 2.0;
        double lonReferencia = (datos1.longitud + datos2.longitud) / 2.0;
        Area area1 = new Area(construirSector(datos1, latReferencia, lonReferencia));
        Area area2 = new Area(construirSector(datos2, latReferencia, lonReferencia));
        // intersect changes area1 in place; afterwards it holds only the shared region, so isEmpty
        // tells whether any overlap exists.
        area1.intersect(area2);
        boolean compatible = !area1.isEmpty();
        // This distance only feeds the description; the verdict comes from the polygon
        // intersection alone.
        double distancia = distanciaMetros(datos1.latitud, datos1.longitud, datos2.latitud, datos2.longitud);
        String detalle = String.format(Locale.ROOT,
                "Sectores %s; centros separados %.0f m",
                compatible ? "superpuestos" : "sin superposición",
                distancia);
        return compatible ? EvaluacionEspacial.compatible(detalle) : EvaluacionEspacial.noCompatible(detalle);
    }

    private DatosGeograficos leerDatosGeograficos(EventoCelda evento, ConfiguracionAnalisis configuracion,
            boolean exigirSector) {
        DatosGeograficos datos = new DatosGeograficos();
        datos.latitud = parsearDouble(evento.getLatitud());
        datos.longitud = parsearDouble(evento.getLongitud());
        double radio = parsearDouble(evento.getRadioCobertura());
        boolean centroValido = Double.isFinite(datos.latitud)
                && Double.isFinite(datos.longitud)
                && datos.latitud >= -90.0
                && datos.latitud <= 90.0
                && datos.longitud >= -180.0
                && datos.longitud <= 180.0;
        boolean radioValido = Double.isFinite(radio) && radio > 0.0;
        // A valid radius is converted to metres when the configuration says kilometres, e.g. "1,5"
        // becomes 1.5 and then 1500 m; otherwise it is taken as metres. A non-finite or
        // non-positive radius becomes NaN.
        datos.radioMetros = radioValido ? configuracion.isRadioEnKilometros() ? radio * 1_000.0 : radio : Double.NaN;
        // Requires latitude in [-90, 90], longitude in [-180, 180] and a positive finite radius.
        datos.validoCentroRadio = centroValido && Double.isFinite(datos.radioMetros) && datos.radioMetros > 0.0;
        // The proximity check stops here, leaving azimut and apertura at 0 and validoSector false.
        if (!exigirSector) {
            return datos;
        }
        datos.azimut = parsearDouble(evento.getAzimut());
        double apertura = parsearDouble(evento.getApertura());
        // A missing, unparseable or out-of-range aperture is replaced by the configured default,
        // e.g. "5" falls back to it; the default is checked again below, so a bad default still
        // makes the sector invalid.
        if (!Double.isFinite(apertura) || apertura < 10.0 || apertura > 360.0) {
            apertura = configuracion.getAperturaPorDefecto();
        }
        datos.apertura = apertura;
        // Azimuth has no fallback: a missing value or one outside [0, 360] makes the sector
        // invalid.
        datos.validoSector = datos.validoCentroRadio
                && Double.isFinite(datos.azimut) && datos.azimut >= 0.0 && datos.azimut <= 360.0
                && Double.isFinite(datos.apertura) && datos.apertura >= 10.0 && datos.apertura <= 360.0;
        return datos;
    }

    /**
     * Builds a pie-slice polygon: it starts at the centre, follows the arc from azimuth minus half
     * the aperture to azimuth plus half, and closes back to the centre.
     */
    private Path2D.Double construirSector(DatosGeograficos datos, double latReferencia, double lonReferencia) {
        Path2D.Double sector = new Path2D.Double();
        PuntoPlano centro = proyectar(datos.latitud, datos.longitud, latReferencia, lonReferencia);
        sector.moveTo(centro.x, centro.y);
        double mitadApertura = datos.apertura / 2.0;
        double inicio = datos.azimut - mitadApertura;
        double fin = datos.azimut + mitadApertura;
        // Uses about one segment per 3 degrees with a floor of 8: aperture 65 gives ceil(21.67) =
        // 22 steps, while aperture 10 gives 4, so 8 is used.
        int pasos = Math.max(8, (int) Math.ceil(datos.apertura / 3.0));
        double incremento = (fin - inicio) / pasos;
        // The inclusive bound emits pasos + 1 points, so both ends of the arc are included.
        for (int i = 0; i <= pasos; i++) {
            double rumbo = inicio + incremento * i;
            Coordenada destino = destinoGeodesico(datos.latitud, datos.longitud, rumbo, datos.radioMetros);
            PuntoPlano punto = proyectar(destino.latitud, destino.longitud, latReferencia, lonReferencia);
            sector.lineTo(punto.x, punto.y);
        }
        sector.closePath();
        return sector;
    }

    /**
     * Computes the point reached from the given position after travelling the distance along the
     * initial bearing on a sphere; dr is that distance as an angle in radians.
     */
    private Coordenada destinoGeodesico(double latitud, double longitud, double rumboGrados,
            double distanciaMetros) {
        double lat1 = Math.toRadians(latitud);
        double lon1 = Math.toRadians(longitud);
        double rumbo = Math.toRadians(normalizar360(rumboGrados));
        double dr = distanciaMetros / RADIO_TIERRA_METROS;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(dr)
                + Math.cos(lat1) * Math.sin(dr) * Math.cos(rumbo));
        double lon2 = lon1 + Math.atan2(Math.sin(rumbo) * Math.sin(dr) * Math.cos(lat1),
                Math.cos(dr) - Math.sin(lat1) * Math.sin(lat2));
        return new Coordenada(Math.toDegrees(lat2), normalizarLongitud(Math.toDegrees(lon2)));
    }

    // Proyección equirectangular local alrededor del punto de referencia, en metros.
    private PuntoPlano proyectar(double latitud, double longitud, double latReferencia, double lonReferencia) {
        // x is scaled by the cosine of the reference latitude so east-west metres shrink toward
        // the poles; one reference for both sectors keeps them in the same frame.
        double x = Math.toRadians(longitud - lonReferencia) * RADIO_TIERRA_METROS
                * Math.cos(Math.toRadians(latReferencia));
        double y = Math.toRadians(latitud - latReferencia) * RADIO_TIERRA_METROS;
        return new PuntoPlano(x, y);
    }

    // Distancia por la fórmula del haversine.
    private double distanciaMetros(double latitud1, double longitud1, double latitud2, double longitud2) {
        double phi1 = Math.toRadians(latitud1);
        double phi2 = Math.toRadians(latitud2);
        double deltaPhi = Math.toRadians(latitud2 - latitud1);
        double deltaLambda = Math.toRadians(longitud2 - longitud1);
        double h = Math.sin(deltaPhi / 2.0) * Math.sin(deltaPhi / 2.0)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLambda / 2.0) * Math.sin(deltaLambda / 2.0);
        // Uses the atan2 form of the haversine; identical points give h = 0 and a distance of 0.
        return 2.0 * RADIO_TIERRA_METROS * Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h));
    }

    /**
     * Returns NaN instead of throwing for null, blank or unparseable text, and accepts a comma as
     * decimal mark, e.g. " -34,6 " gives -34.6.
     */
    private double parsearDouble(String valor) {
        if (valor == null) return Double.NaN;
        String limpio = valor.trim().replace(',', '.');
        if (limpio.isEmpty()) return Double.NaN;
        try {
            return Double.parseDouble(limpio);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    private String normalizarTexto(String texto) {
        return texto(texto).toUpperCase(Locale.ROOT);
    }

    private String texto(String texto) {
        return texto == null ? "" : texto.trim();
    }

    /**
     * Java's % keeps the sign of the dividend, so -30 % 360 is -30, which is then shifted to 330.
     */
    private double normalizar360(double grados) {
        double salida = grados % 360.0;
        return salida < 0 ? salida + 360.0 : salida;
    }

    private double normalizarLongitud(double grados) {
        // Maps into [-180, 180): 190 gives (730 % 360) - 180 = -170, and 180 gives -180.
        return ((grados + 540.0) % 360.0) - 180.0;
    }

    /**
     * Mutable holder filled by leerDatosGeograficos; its two flags tell callers which fields are
     * usable for proximity and for sectors.
     */
    private static final class DatosGeograficos {
        private double latitud;
        private double longitud;
        private double radioMetros;
        private double azimut;
        private double apertura;
        private boolean validoCentroRadio;
        private boolean validoSector;
    }

    private static final class PuntoPlano {
        private final double x;
        private final double y;

        private PuntoPlano(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private static final class Coordenada {
        private final double latitud;
        private final double longitud;

        private Coordenada(double latitud, double longitud) {
            this.latitud = latitud;
            this.longitud = longitud;
        }
    }

    /**
     * Immutable verdict; its description is trimmed, and null becomes an empty string.
     */
    public static final class EvaluacionEspacial {
        private final boolean compatible;
        private final String descripcion;

        private EvaluacionEspacial(boolean compatible, String descripcion) {
            this.compatible = compatible;
            this.descripcion = descripcion == null ? "" : descripcion.trim();
        }

        public static EvaluacionEspacial compatible(String descripcion) {
            return new EvaluacionEspacial(true, descripcion);
        }

        public static EvaluacionEspacial noCompatible(String descripcion) {
            return new EvaluacionEspacial(false, descripcion);
        }

        public boolean isCompatible() { return compatible; }
        public String getDescripcion() { return descripcion; }
    }
}
