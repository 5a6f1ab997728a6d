/*
 * Drives automatic playback of the map's time slider by stepping the shared
 * ControladorTemporalMapa forward or backward on a repeating Swing Timer. Callers start playback
 * forward or in reverse, pause it, toggle it, or change the speed. A playback flag and a direction
 * are shared between those calls and the timer ticks. Each step fires the advance callback, and
 * every play/pause/speed change fires the state callback. Playback stops by itself when the slider
 * reaches the end it is moving toward.
 */
package Vista_Previa.controller;

import Vista_Previa.model.ModoTemporalMapa;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Controlador del modo reproducción del mapa de Vista Previa.
 *
 * Se apoya sobre el deslizador temporal compartido ({@link ControladorTemporalMapa}).
 * No crea una segunda línea de tiempo: simplemente mueve automáticamente
 * la posición actual del deslizador existente.
 *
 * El avance se programa con un {@link Timer} de Swing y los callbacks se
 * ejecutan en el EDT para que el mapa/deslizador se actualicen.
 */
public final class ControladorReproduccionMapa {

    public enum Direccion {
        ADELANTE,
        REVERSA
    }

    /**
     * Delay per step at 1x speed; other speeds are computed as this value divided by the
     * multiplier.
     */
    private static final int DEMORA_BASE_1X_MS = 5000;
    /**
     * Lower bound for any delay, whether it comes from text or from setDemoraMilisegundos.
     */
    private static final int DEMORA_MINIMA_MS = 250;

    private final ControladorTemporalMapa controladorTemporal;
    /**
     * Either callback may be null; ejecutarEnEdt skips null actions.
     */
    private final Runnable alAvanzarTemporalmente;
    private final Runnable alCambiarEstadoReproduccion;

    /**
     * Created lazily on the first start and reused afterwards; it stays null if playback never
     * starts.
     */
    private Timer timer;
    private boolean reproduciendo;
    private int demoraMilisegundos;
    private Direccion direccion;

    public ControladorReproduccionMapa(ControladorTemporalMapa controladorTemporal,
                                       Runnable alAvanzarTemporalmente,
                                       Runnable alCambiarEstadoReproduccion) {
        if (controladorTemporal == null) {
            throw new IllegalArgumentException("El controlador temporal no puede ser nulo.");
        }

        this.controladorTemporal = controladorTemporal;
        this.alAvanzarTemporalmente = alAvanzarTemporalmente;
        this.alCambiarEstadoReproduccion = alCambiarEstadoReproduccion;
        this.reproduciendo = false;
        this.demoraMilisegundos = DEMORA_BASE_1X_MS;
        this.direccion = Direccion.ADELANTE;
    }

    public boolean isReproduciendo() {
        return reproduciendo;
    }

    public boolean isReproduciendoAdelante() {
        return reproduciendo && direccion == Direccion.ADELANTE;
    }

    public boolean isReproduciendoReversa() {
        return reproduciendo && direccion == Direccion.REVERSA;
    }

    public Direccion getDireccion() {
        return direccion;
    }

    public int getDemoraMilisegundos() {
        return demoraMilisegundos;
    }

    /**
     * Solo se puede reproducir cuando existe al menos una posición temporal.
     * En modo TODOS no existe un punto temporal específico; por eso se bloquea.
     */
    public boolean puedeReproducir() {
        // With no state it cannot know the mode, so playback is refused rather than risk a null
        // dereference on the next line.
        if (controladorTemporal.getEstado() == null) {
            return false;
        }
        if (controladorTemporal.getEstado().getModo() == ModoTemporalMapa.TODOS) {
            return false;
        }
        return controladorTemporal.getCantidadPosiciones() > 0;
    }

    public boolean iniciar() {
        return iniciarAdelante();
    }

    public boolean iniciarAdelante() {
        return iniciarEnDireccion(Direccion.ADELANTE);
    }

    public boolean iniciarReversa() {
        return iniciarEnDireccion(Direccion.REVERSA);
    }

    private boolean iniciarEnDireccion(Direccion nuevaDireccion) {
        if (!puedeReproducir()) {
            pausar();
            return false;
        }

        int cantidad = controladorTemporal.getCantidadPosiciones();
        Direccion direccionSolicitada = nuevaDireccion == null ? Direccion.ADELANTE : nuevaDireccion;

        // When playback is already running, only the direction changes; the timer keeps its
        // current schedule and the slider is not moved.
        if (reproduciendo) {
            // Permite cambiar sentido en caliente sin crear otra línea de tiempo.
            direccion = direccionSolicitada;
            notificarCambioEstado();
            return true;
        }

        this.direccion = direccionSolicitada;

        // Si ya está en un extremo, el play se reinicia desde el extremo correcto.
        if (direccion == Direccion.ADELANTE && controladorTemporal.getPosicionActual() >= cantidad - 1) {
            controladorTemporal.irPrimero();
            notificarAvanceTemporal();
        } else if (direccion == Direccion.REVERSA && controladorTemporal.getPosicionActual() <= 0) {
            controladorTemporal.irUltimo();
            notificarAvanceTemporal();
        }

        reproduciendo = true;
        asegurarTimer();
        timer.setDelay(demoraMilisegundos);
        // The initial delay is also set, so the first step waits a full interval instead of firing
        // at once.
        timer.setInitialDelay(demoraMilisegundos);
        timer.restart();
        notificarCambioEstado();
        return true;
    }

    public void pausar() {
        if (timer != null) {
            timer.stop();
        }
        // A state notification is sent only when playback actually changes from playing to paused,
        // so repeated pauses do not fire the callback.
        boolean estabaReproduciendo = reproduciendo;
        reproduciendo = false;
        if (estabaReproduciendo) {
            notificarCambioEstado();
        }
    }

    public boolean alternar() {
        if (reproduciendo) {
            pausar();
            return false;
        }
        // Resuming through this toggle always plays forward, whatever direction was used before
        // the pause.
        return iniciarAdelante();
    }

    public void setDemoraMilisegundos(int demoraMilisegundos) {
        this.demoraMilisegundos = normalizarDemora(demoraMilisegundos);
        if (timer != null) {
            timer.setDelay(this.demoraMilisegundos);
            timer.setInitialDelay(this.demoraMilisegundos);
            if (reproduciendo) {
                // The restart makes the new interval count from now; when paused, the new delay
                // only takes effect on the next start.
                timer.restart();
            }
        }
        notificarCambioEstado();
    }

    /**
     * Convierte el texto visible del ComboBox en una demora entre frames.
     *
     * La escala está referida a 1x = 5 segundos por paso temporal.
     * Ejemplo: 2x = 2.5 segundos, 0.5x = 10 segundos, 15x = 333 ms.
     */
    public void setVelocidadDesdeTexto(String texto) {
        setDemoraMilisegundos(milisegundosDesdeTexto(texto));
    }

    /**
     * Examples: "2x" gives 5000/2 = 2500 ms; "0,5x" becomes "0.5x" and gives 10000 ms; "40x" gives
     * 125, which is raised to 250. "2 segundos" gives 2000 ms. Null, "0x", "-1x", unparsable text
     * and unknown prefixes all give 5000 ms.
     */
    public static int milisegundosDesdeTexto(String texto) {
        if (texto == null) {
            return DEMORA_BASE_1X_MS;
        }

        String valor = texto.trim().toLowerCase().replace(',', '.');

        if (valor.endsWith("x")) {
            String numero = valor.substring(0, valor.length() - 1).trim();
            try {
                double multiplicador = Double.parseDouble(numero);
                // A zero or negative multiplier skips this branch and falls through to the prefix
                // checks, which normally end in the 1x default.
                if (multiplicador > 0.0d) {
                    long demora = Math.round(DEMORA_BASE_1X_MS / multiplicador);
                    // The upper clamp keeps the long-to-int cast from overflowing when a tiny
                    // multiplier produces a huge delay.
                    return (int) Math.max(DEMORA_MINIMA_MS, Math.min(Integer.MAX_VALUE, demora));
                }
            } catch (NumberFormatException ex) {
                return DEMORA_BASE_1X_MS;
            }
        }

        // Textos que comienzan con una cantidad de segundos por paso.
        if (valor.startsWith("1 ")) {
            return 1000;
        }
        if (valor.startsWith("2 ")) {
            return 2000;
        }
        if (valor.startsWith("5 ")) {
            return 5000;
        }
        if (valor.startsWith("10 ")) {
            return 10000;
        }
        if (valor.startsWith("15 ")) {
            return 15000;
        }
        if (valor.startsWith("30 ")) {
            return 30000;
        }
        return DEMORA_BASE_1X_MS;
    }

    private void asegurarTimer() {
        if (timer != null) {
            return;
        }

        timer = new Timer(demoraMilisegundos, e -> avanzarAutomaticamente());
        timer.setRepeats(true);
        // Coalescing merges queued ticks, so a busy event thread skips steps instead of replaying
        // a burst of them.
        timer.setCoalesce(true);
    }

    private void avanzarAutomaticamente() {
        // Guards against a tick that was already queued before pausar stopped the timer.
        if (!reproduciendo) {
            return;
        }

        int cantidad = controladorTemporal.getCantidadPosiciones();
        if (cantidad <= 0) {
            pausar();
            return;
        }

        if (direccion == Direccion.REVERSA) {
            avanzarEnReversa();
        } else {
            avanzarHaciaAdelante();
        }
    }

    private void avanzarHaciaAdelante() {
        int posicion = controladorTemporal.getPosicionActual();
        int ultimo = controladorTemporal.getCantidadPosiciones() - 1;

        if (posicion >= ultimo) {
            pausar();
            return;
        }

        controladorTemporal.siguiente();
        notificarAvanceTemporal();

        // Pauses right after reaching the last position, so playback ends on that frame without
        // waiting an extra tick.
        if (controladorTemporal.getPosicionActual() >= ultimo) {
            pausar();
        }
    }

    private void avanzarEnReversa() {
        int posicion = controladorTemporal.getPosicionActual();
        if (posicion <= 0) {
            pausar();
            return;
        }

        controladorTemporal.anterior();
        notificarAvanceTemporal();

        if (controladorTemporal.getPosicionActual() <= 0) {
            pausar();
        }
    }

    private int normalizarDemora(int demora) {
        return Math.max(DEMORA_MINIMA_MS, demora);
    }

    private void notificarAvanceTemporal() {
        ejecutarEnEdt(alAvanzarTemporalmente);
    }

    private void notificarCambioEstado() {
        ejecutarEnEdt(alCambiarEstadoReproduccion);
    }

    private void ejecutarEnEdt(Runnable accion) {
        if (accion == null) {
            return;
        }
        // Swing Timer ticks arrive on the event thread, so callbacks from a step run inline; calls
        // from other threads are queued instead.
        if (SwingUtilities.isEventDispatchThread()) {
            accion.run();
        } else {
            SwingUtilities.invokeLater(accion);
        }
    }
}
