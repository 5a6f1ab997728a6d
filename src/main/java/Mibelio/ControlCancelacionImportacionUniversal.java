/*
 * Cancellation flag with a reason text, shared between threads: one side sets it and the running
 * import polls it.
 */
package Mibelio;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Control ultraligero para solicitar la cancelación de una importación universal.
 */
public class ControlCancelacionImportacionUniversal {

    private final AtomicBoolean cancelacionSolicitada = new AtomicBoolean(false);
    private volatile String motivo = "";

    public ControlCancelacionImportacionUniversal() {
    }

    public void solicitarCancelacion() {
        solicitarCancelacion("Cancelación solicitada por el operador.");
    }

    /**
     * The reason is written before the flag, so a thread that reads the flag as true and then
     * calls getMotivo sees this reason.
     */
    public void solicitarCancelacion(String motivo) {
        this.motivo = safe(motivo);
        cancelacionSolicitada.set(true);
    }

    public boolean isCancelacionSolicitada() {
        return cancelacionSolicitada.get();
    }

    /**
     * A blank or never-set reason falls back to the default operator message.
     */
    public String getMotivo() {
        String valor = safe(motivo);
        return valor.isEmpty() ? "Cancelación solicitada por el operador." : valor;
    }

    public void reiniciar() {
        motivo = "";
        cancelacionSolicitada.set(false);
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
