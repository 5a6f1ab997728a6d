/*
 * Keeps technical timeline details per observation (event type, IMEI, IMSI, internal IP) in a
 * static synchronized WeakHashMap keyed by the observation, leaving the observation itself
 * untouched. registrar builds an immutable Detalle with trimmed fields. obtener returns that
 * Detalle, or a shared empty one when the observation is null or has nothing registered, so
 * callers never receive null.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class MetadatosTimelineObservacionTemporalUnificada {
    private static final Map<ObservacionTemporalUnificada, Detalle> DETALLES = Collections.synchronizedMap(new WeakHashMap<>());

    private MetadatosTimelineObservacionTemporalUnificada() {
    }

    public static void registrar(ObservacionTemporalUnificada observacion, String tipoEvento, String imei, String imsi, String ipInterna) {
        if (observacion == null) {
            return;
        }
        // Replaces any earlier Detalle for the same observation; null strings end up stored as
        // empty strings.
        DETALLES.put(observacion, new Detalle(tipoEvento, imei, imsi, ipInterna));
    }

    public static Detalle obtener(ObservacionTemporalUnificada observacion) {
        Detalle detalle = observacion == null ? null : DETALLES.get(observacion);
        return detalle == null ? Detalle.VACIO : detalle;
    }

    public static final class Detalle {
        /**
         * Shared instance with all four fields empty, handed out by obtener in place of null.
         */
        private static final Detalle VACIO = new Detalle("", "", "", "");
        private final String tipoEvento;
        private final String imei;
        private final String imsi;
        private final String ipInterna;

        private Detalle(String tipoEvento, String imei, String imsi, String ipInterna) {
            this.tipoEvento = limpiar(tipoEvento);
            this.imei = limpiar(imei);
            this.imsi = limpiar(imsi);
            this.ipInterna = limpiar(ipInterna);
        }

        public String getTipoEvento() {
            return tipoEvento;
        }

        public String getImei() {
            return imei;
        }

        public String getImsi() {
            return imsi;
        }

        public String getIp() {
            return ipInterna;
        }

        /**
         * True when at least one of IMEI, IMSI or IP is non-empty after trimming. The event type
         * is ignored, so a Detalle carrying only tipoEvento returns false.
         */
        public boolean tieneTecnica() {
            return !imei.isEmpty() || !imsi.isEmpty() || !ipInterna.isEmpty();
        }

        private static String limpiar(String valor) {
            return valor == null ? "" : valor.trim();
        }
    }
}
