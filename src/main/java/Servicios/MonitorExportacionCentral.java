/*
 * Tracks a single data export in static state shared by the whole process and pushes snapshots of
 * it to registered observers. iniciar moves to PREPARANDO and progress calls move to EN_CURSO.
 * solicitarCancelacion moves to CANCELANDO, while completar, cancelarCompletado,
 * confirmarCancelacionPendiente and fallar close the run, and the limpiar methods return it to
 * INACTIVA. Each mutation happens under BLOQUEO; notificar then builds an immutable Instantanea
 * under that lock and calls observers after releasing it. actualizar and actualizarPorcentaje are
 * throttled to one notification per 150 ms, and every other mutator forces one.
 */
package Servicios;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Estado global único para exportaciones de datos del sistema.
 *
 * <p>El estado es estático y compartido. Solo se sigue una exportación a la vez.
 */
public final class MonitorExportacionCentral {

    private MonitorExportacionCentral() {
    }

    /**
     * PREPARANDO, EN_CURSO and CANCELANDO count as active; progress updates and
     * solicitarCancelacion are ignored in any other state.
     */
    public enum Estado {
        INACTIVA,
        PREPARANDO,
        EN_CURSO,
        CANCELANDO,
        COMPLETADA,
        CANCELADA,
        ERROR
    }

    @FunctionalInterface
    public interface Observador {
        void actualizar(Instantanea instantanea);
    }

    /**
     * Frozen copy of the monitor fields at one moment. Observers and callers read this copy
     * instead of the static fields, which can change right after the lock is released.
     */
    public static final class Instantanea {
        private final Estado estado;
        private final String tipo;
        private final String etapa;
        private final String detalle;
        private final long procesados;
        private final long total;
        private final int porcentaje;
        private final boolean indeterminado;
        private final boolean cancelacionSolicitada;
        private final long inicioMillis;

        /**
         * Re-applies clamping so a snapshot always has non-null trimmed text, non-negative counts
         * and a percentage within 0–100.
         */
        private Instantanea(Estado estado, String tipo, String etapa, String detalle, long procesados,
                long total, int porcentaje, boolean indeterminado, boolean cancelacionSolicitada, long inicioMillis) {
            this.estado = estado;
            this.tipo = texto(tipo);
            this.etapa = texto(etapa);
            this.detalle = texto(detalle);
            this.procesados = Math.max(0L, procesados);
            this.total = Math.max(0L, total);
            this.porcentaje = Math.max(0, Math.min(100, porcentaje));
            this.indeterminado = indeterminado;
            this.cancelacionSolicitada = cancelacionSolicitada;
            this.inicioMillis = Math.max(0L, inicioMillis);
        }

        public Estado getEstado() {
            return estado;
        }

        public String getTipo() {
            return tipo;
        }

        public String getEtapa() {
            return etapa;
        }

        public String getDetalle() {
            return detalle;
        }

        public long getProcesados() {
            return procesados;
        }

        public long getTotal() {
            return total;
        }

        public int getPorcentaje() {
            return porcentaje;
        }

        public boolean isIndeterminado() {
            return indeterminado;
        }

        public boolean isCancelacionSolicitada() {
            return cancelacionSolicitada;
        }

        public long getInicioMillis() {
            return inicioMillis;
        }

        /**
         * Uses the same three active states as esEstadoActivo, so a snapshot reports activity
         * exactly as hayExportacionActiva would have at that moment.
         */
        public boolean isActiva() {
            return estado == Estado.PREPARANDO
                    || estado == Estado.EN_CURSO
                    || estado == Estado.CANCELANDO;
        }

        private static String texto(String valor) {
            return valor == null ? "" : valor.trim();
        }
    }

    private static final Object BLOQUEO = new Object();
    private static final CopyOnWriteArrayList<Observador> OBSERVADORES = new CopyOnWriteArrayList<Observador>();

    private static Estado estado = Estado.INACTIVA;
    private static String tipo = "";
    private static String etapa = "";
    private static String detalle = "";
    private static long procesados = 0L;
    private static long total = 0L;
    private static int porcentaje = 0;
    private static boolean indeterminado = false;
    private static boolean cancelacionSolicitada = false;
    private static long inicioMillis = 0L;
    /**
     * Time of the last delivered notification. notificar uses it for throttling, and it is reset
     * to 0 so the first unforced update after a start or clear is always delivered.
     */
    private static long ultimaNotificacionMillis = 0L;

    /**
     * addIfAbsent keeps an observer from being registered twice. The new observer is immediately
     * given the current snapshot, so it can draw the present state without waiting for the next
     * change.
     */
    public static void agregarObservador(Observador observador) {
        if (observador == null) {
            return;
        }
        OBSERVADORES.addIfAbsent(observador);
        observador.actualizar(obtenerInstantanea());
    }

    public static void quitarObservador(Observador observador) {
        if (observador != null) {
            OBSERVADORES.remove(observador);
        }
    }

    /**
     * Overwrites whatever export was being tracked, even an active one, because only one run is
     * followed. A total of 0 or less marks progress as indeterminate until a later update supplies
     * a positive total.
     */
    public static void iniciar(String tipoExportacion, long totalEsperado, String etapaInicial, String detalleInicial) {
        synchronized (BLOQUEO) {
            estado = Estado.PREPARANDO;
            tipo = normalizarTipo(tipoExportacion);
            etapa = normalizarEtapa(etapaInicial, "Preparando exportación...");
            detalle = texto(detalleInicial);
            procesados = 0L;
            total = Math.max(0L, totalEsperado);
            porcentaje = 0;
            indeterminado = total <= 0L;
            cancelacionSolicitada = false;
            // The start time also serves as the run's identity for limpiarSiCompletada.
            inicioMillis = System.currentTimeMillis();
            ultimaNotificacionMillis = 0L;
        }
        notificar(true);
    }

    /**
     * A cantidadTotal of 0 or less keeps the previous total. A blank etapa keeps the previous
     * stage, whereas a non-null detalle always replaces the detail, so passing "" clears it.
     * CANCELANDO is not overwritten, so a pending cancellation stays visible while the worker
     * keeps reporting.
     */
    public static void actualizar(long cantidadProcesada, long cantidadTotal, String etapaActual, String detalleActual) {
        synchronized (BLOQUEO) {
            if (!esEstadoActivo(estado)) {
                return;
            }
            if (estado != Estado.CANCELANDO) {
                estado = Estado.EN_CURSO;
            }
            procesados = Math.max(0L, cantidadProcesada);
            if (cantidadTotal > 0L) {
                total = cantidadTotal;
            }
            // Percentage is derived from the counts. For example, 2 of 3 gives 66.67, which rounds
            // to 67. With no total it stays 0 and the run is shown as indeterminate.
            porcentaje = calcularPorcentaje(procesados, total);
            indeterminado = total <= 0L;
            if (etapaActual != null && !etapaActual.trim().isEmpty()) {
                etapa = etapaActual.trim();
            }
            if (detalleActual != null) {
                detalle = detalleActual.trim();
            }
        }
        notificar(false);
    }

    /**
     * The caller supplies the percentage directly, clamped to 0–100, and the counts are only
     * displayed. The run is marked determinate even when no total is known.
     */
    public static void actualizarPorcentaje(int porcentajeActual, long cantidadProcesada, long cantidadTotal,
            String etapaActual, String detalleActual) {
        synchronized (BLOQUEO) {
            if (!esEstadoActivo(estado)) {
                return;
            }
            if (estado != Estado.CANCELANDO) {
                estado = Estado.EN_CURSO;
            }
            procesados = Math.max(0L, cantidadProcesada);
            if (cantidadTotal > 0L) {
                total = cantidadTotal;
            }
            porcentaje = Math.max(0, Math.min(100, porcentajeActual));
            indeterminado = false;
            if (etapaActual != null && !etapaActual.trim().isEmpty()) {
                etapa = etapaActual.trim();
            }
            if (detalleActual != null) {
                detalle = detalleActual.trim();
            }
        }
        notificar(false);
    }

    /**
     * Switches to indeterminate display while keeping counts and percentage, and forces a
     * notification so the mode change is not lost to throttling.
     */
    public static void actualizarIndeterminado(String etapaActual, String detalleActual) {
        synchronized (BLOQUEO) {
            if (!esEstadoActivo(estado)) {
                return;
            }
            if (estado != Estado.CANCELANDO) {
                estado = Estado.EN_CURSO;
            }
            indeterminado = true;
            if (etapaActual != null && !etapaActual.trim().isEmpty()) {
                etapa = etapaActual.trim();
            }
            if (detalleActual != null) {
                detalle = detalleActual.trim();
            }
        }
        notificar(true);
    }

    /**
     * Only an active run can be cancelled. The flag is what a worker polls via
     * isCancelacionSolicitada; the run stays active in CANCELANDO until one of the closing methods
     * is called.
     */
    public static void solicitarCancelacion() {
        synchronized (BLOQUEO) {
            if (!esEstadoActivo(estado)) {
                return;
            }
            cancelacionSolicitada = true;
            estado = Estado.CANCELANDO;
            etapa = "Cancelando exportación...";
            indeterminado = true;
        }
        notificar(true);
    }

    public static boolean isCancelacionSolicitada() {
        synchronized (BLOQUEO) {
            return cancelacionSolicitada;
        }
    }

    public static boolean hayExportacionActiva() {
        synchronized (BLOQUEO) {
            return esEstadoActivo(estado);
        }
    }

    /**
     * Sets the percentage to 100 and, when a total is known, raises processed to at least that
     * total. For example, 95/100 is shown as 100/100. Unlike the progress methods, it applies
     * whatever the current state is.
     */
    public static void completar(String detalleFinal) {
        synchronized (BLOQUEO) {
            estado = Estado.COMPLETADA;
            etapa = "Exportación completada";
            if (detalleFinal != null) {
                detalle = detalleFinal.trim();
            }
            porcentaje = 100;
            if (total > 0L) {
                procesados = Math.max(procesados, total);
            }
            indeterminado = false;
            cancelacionSolicitada = false;
        }
        notificar(true);
    }

    /**
     * Closes the run as cancelled unconditionally, unlike confirmarCancelacionPendiente, which
     * acts only when a cancellation was requested.
     */
    public static void cancelarCompletado(String detalleFinal) {
        synchronized (BLOQUEO) {
            estado = Estado.CANCELADA;
            etapa = "Exportación cancelada";
            if (detalleFinal != null) {
                detalle = detalleFinal.trim();
            }
            indeterminado = false;
            cancelacionSolicitada = false;
        }
        notificar(true);
    }

    /**
     * When no cancellation is pending, nothing changes and nothing is notified, so a worker can
     * call this unconditionally on its exit path.
     */
    public static void confirmarCancelacionPendiente(String detalleFinal) {
        boolean debeNotificar = false;
        synchronized (BLOQUEO) {
            if (estado == Estado.CANCELANDO || cancelacionSolicitada) {
                estado = Estado.CANCELADA;
                etapa = "Exportación cancelada";
                if (detalleFinal != null) {
                    detalle = detalleFinal.trim();
                }
                indeterminado = false;
                cancelacionSolicitada = false;
                debeNotificar = true;
            }
        }
        if (debeNotificar) {
            notificar(true);
        }
    }

    public static void fallar(String detalleFinal) {
        synchronized (BLOQUEO) {
            estado = Estado.ERROR;
            etapa = "Error de exportación";
            if (detalleFinal != null) {
                detalle = detalleFinal.trim();
            }
            indeterminado = false;
            cancelacionSolicitada = false;
        }
        notificar(true);
    }

    public static void limpiar() {
        synchronized (BLOQUEO) {
            reiniciarEstadoInterno();
        }
        notificar(true);
    }

    public static void limpiarSiCancelada() {
        boolean limpiarAhora = false;
        synchronized (BLOQUEO) {
            if (estado == Estado.CANCELADA) {
                reiniciarEstadoInterno();
                limpiarAhora = true;
            }
        }
        if (limpiarAhora) {
            notificar(true);
        }
    }

    /**
     * Clears only if the completed run is the one started at inicioExportacionEsperado. If a new
     * export was started meanwhile, its state differs and is left untouched.
     */
    public static void limpiarSiCompletada(long inicioExportacionEsperado) {
        boolean limpiarAhora = false;
        synchronized (BLOQUEO) {
            if (estado == Estado.COMPLETADA && inicioMillis == Math.max(0L, inicioExportacionEsperado)) {
                reiniciarEstadoInterno();
                limpiarAhora = true;
            }
        }
        if (limpiarAhora) {
            notificar(true);
        }
    }

    /**
     * Callers must hold BLOQUEO. Resetting ultimaNotificacionMillis lets the next unforced update
     * through at once.
     */
    private static void reiniciarEstadoInterno() {
        estado = Estado.INACTIVA;
        tipo = "";
        etapa = "";
        detalle = "";
        procesados = 0L;
        total = 0L;
        porcentaje = 0;
        indeterminado = false;
        cancelacionSolicitada = false;
        inicioMillis = 0L;
        ultimaNotificacionMillis = 0L;
    }

    public static Instantanea obtenerInstantanea() {
        synchronized (BLOQUEO) {
            return nuevaInstantanea();
        }
    }

    /**
     * Unforced calls within 150 ms of the last delivery are dropped. For example, deliveries at
     * 1000 ms and a call at 1100 ms means that call is skipped, while a call at 1160 ms is sent.
     * The state change itself is kept, so a later snapshot still carries it. Observers run outside
     * the lock on a CopyOnWriteArrayList, so registering or removing observers during delivery
     * does not disturb the loop.
     */
    private static void notificar(boolean forzar) {
        Instantanea instantanea;
        synchronized (BLOQUEO) {
            long ahora = System.currentTimeMillis();
            if (!forzar && (ahora - ultimaNotificacionMillis) < 150L) {
                return;
            }
            ultimaNotificacionMillis = ahora;
            instantanea = nuevaInstantanea();
        }
        for (Observador observador : OBSERVADORES) {
            // A failing observer only loses its own update; the remaining observers are still
            // called.
            try {
                observador.actualizar(instantanea);
            } catch (RuntimeException ignored) {
                // Ningún observador debe interrumpir la exportación.
            }
        }
    }

    private static Instantanea nuevaInstantanea() {
        return new Instantanea(estado, tipo, etapa, detalle, procesados, total, porcentaje,
                indeterminado, cancelacionSolicitada, inicioMillis);
    }

    private static boolean esEstadoActivo(Estado valor) {
        return valor == Estado.PREPARANDO
                || valor == Estado.EN_CURSO
                || valor == Estado.CANCELANDO;
    }

    /**
     * Processed counts above the total are capped at 100%, and a non-positive total yields 0.
     */
    private static int calcularPorcentaje(long procesados, long total) {
        if (total <= 0L) {
            return 0;
        }
        double porcentajeCalculado = (procesados * 100.0) / total;
        return (int) Math.max(0L, Math.min(100L, Math.round(porcentajeCalculado)));
    }

    private static String normalizarTipo(String valor) {
        String limpio = texto(valor);
        return limpio.isEmpty() ? "EXPORTACIÓN" : limpio;
    }

    private static String normalizarEtapa(String valor, String predeterminado) {
        String limpio = texto(valor);
        return limpio.isEmpty() ? predeterminado : limpio;
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
