/*
 * Builds display strings for travel-coincidence results: a description, the relevant time
 * difference, record references and the period. Description and delta look up the route detail and
 * the territorial signature in caches keyed by the result. When those are missing, they fall back
 * to the result's own visible levels or its type label. Most public methods accept a null result
 * and return a placeholder instead of throwing.
 */
package Servicios;

import Modelo.Analisis.DetalleRecorridoCoincidenciaViajeAnalitico;
import Modelo.Analisis.FirmaTerritorialCoincidenciaViajeAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Textos y valores de presentación para coincidencias de viajes analíticas.
 */
public final class PresentacionViajesCoincidentesAnaliticos {

    /**
     * Day/month/year with a 24-hour clock. DateTimeFormatter is immutable, so one instance is
     * shared by all static calls.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private PresentacionViajesCoincidentesAnaliticos() {
    }

    public static String descripcion(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null || c.getTipo() == null) {
            return "Coincidencia de viajes";
        }
        DetalleRecorridoCoincidenciaViajeAnalitico detalle = CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
        // Intermediate and partial-route types are answered from the route detail alone, before
        // the signature cache is consulted.
        if (esIntermedia(c)) {
            return detalle == null ? "Coincidencia observada durante el recorrido" : "Recorrido: " + detalle.getResumenVisible();
        }
        FirmaTerritorialCoincidenciaViajeAnalitico firma = CacheFirmasCoincidenciasViajesAnalisis.obtener(c);
        // A missing signature or blank texts become empty strings, so preferir switches to the
        // result's visible level.
        String origen = firma == null ? "" : limpiar(firma.getTextoOrigen());
        String destino = firma == null ? "" : limpiar(firma.getTextoDestino());
        switch (c.getTipo()) {
            case ORIGEN_Y_DESTINO_COINCIDENTES:
                // For example, origin text "X" with a blank destination text gives "Origen: X ·
                // Destino: " followed by the trimmed nivelDestinoVisible.
                return "Origen: " + preferir(origen, c.getNivelOrigenVisible()) + " · Destino: " + preferir(destino, c.getNivelDestinoVisible());
            case CONVERGENCIA_DESTINO:
                return "Destino compartido: " + preferir(destino, c.getNivelDestinoVisible());
            case SALIDA_COMUN_DIVERGENCIA:
                return "Salida compartida: " + preferir(origen, c.getNivelOrigenVisible());
            // Any other type shows its visible label as is.
            default:
                return c.getTipoVisible();
        }
    }

    public static String deltaRelevante(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null || c.getTipo() == null) {
            return "—";
        }
        DetalleRecorridoCoincidenciaViajeAnalitico detalle = CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
        switch (c.getTipo()) {
            case ORIGEN_Y_DESTINO_COINCIDENTES:
                // Both differences go through duracion, so negative values show as "0s".
                return "Salida " + duracion(c.getDiferenciaSalidaSegundos())
                        + " · llegada " + duracion(c.getDiferenciaLlegadaSegundos());
            case CONVERGENCIA_DESTINO:
                return "Llegada " + duracion(c.getDiferenciaLlegadaSegundos());
            case SALIDA_COMUN_DIVERGENCIA:
                return "Salida " + duracion(c.getDiferenciaSalidaSegundos());
            case COINCIDENCIA_INTERMEDIA:
            case RECORRIDO_PARCIAL_COINCIDENTE:
                // Without a cached detail the minimum difference is unknown, so only the label is
                // shown.
                return detalle == null
                        ? "Intermedia"
                        : "Intermedia " + duracion(detalle.getDiferenciaMinimaSegundos());
            default:
                return "—";
        }
    }

    public static long deltaIntermediaMinima(ResultadoCoincidenciaViajeAnalitico c) {
        DetalleRecorridoCoincidenciaViajeAnalitico detalle = CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
        // Returns 0 when no detail is cached, which looks the same as a real zero difference.
        return detalle == null ? 0L : detalle.getDiferenciaMinimaSegundos();
    }

    public static String referencias(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null) {
            return "";
        }
        List<String> valores = new ArrayList<>();
        // Each reference yields one token, by priority: the event id as G:id; otherwise both
        // other-source ids as O:fuente:registro; otherwise the trimmed traceability key.
        // References with none of these are skipped.
        for (ReferenciaRegistroAnalitico r : c.getReferencias()) {
            if (r == null) {
                continue;
            }
            if (r.getIdEvento() != null) {
                valores.add("G:" + r.getIdEvento());
            } else if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
                valores.add("O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente());
            } else if (!limpiar(r.getClaveTrazabilidad()).isEmpty()) {
                valores.add(limpiar(r.getClaveTrazabilidad()));
            }
        }
        // Event ids are used only when no reference produced a token. Sorting keeps the output
        // stable: ids {12, 3} become "G:3,G:12".
        if (valores.isEmpty() && c.getIdsEventos() != null) {
            List<Integer> ids = new ArrayList<>(c.getIdsEventos());
            Collections.sort(ids);
            for (Integer id : ids) {
                valores.add("G:" + id);
            }
        }
        return String.join(",", valores);
    }

    public static String periodo(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null) {
            return "";
        }
        // A missing bound leaves its side of the dash empty instead of failing.
        return fecha(c.getDesde()) + " — " + fecha(c.getHasta());
    }

    public static String fecha(LocalDateTime v) {
        return v == null ? "" : v.format(FECHA);
    }

    public static String duracion(long segundos) {
        // Negative input is clamped to zero. For example, 3725 gives h=1, m=2 and "1h 2m", because
        // seconds are dropped once hours appear; 125 gives "2m 5s" and 45 gives "45s".
        long s = Math.max(0, segundos);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        if (h > 0) {
            return h + "h " + m + "m";
        }
        if (m > 0) {
            return m + "m " + sec + "s";
        }
        return sec + "s";
    }

    private static boolean esIntermedia(ResultadoCoincidenciaViajeAnalitico c) {
        TipoCoincidenciaViajeAnalitico t = c == null ? null : c.getTipo();
        return t == TipoCoincidenciaViajeAnalitico.COINCIDENCIA_INTERMEDIA
                || t == TipoCoincidenciaViajeAnalitico.RECORRIDO_PARCIAL_COINCIDENTE;
    }

    private static String preferir(String valor, String defecto) {
        String limpio = limpiar(valor);
        // A non-blank trimmed value wins; a null or blank one falls back to the trimmed default,
        // which may itself be empty.
        return limpio.isEmpty() ? limpiar(defecto) : limpio;
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
