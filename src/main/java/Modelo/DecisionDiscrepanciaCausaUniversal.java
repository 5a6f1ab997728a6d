/*
 * Immutable decision on whether to continue, carrying a trimmed reason; the private constructor
 * leaves the two static factories as the only way to build one.
 */
package Modelo;

public class DecisionDiscrepanciaCausaUniversal {

    private final boolean continuar;
    private final String motivo;

    private DecisionDiscrepanciaCausaUniversal(boolean continuar, String motivo) {
        this.continuar = continuar;
        // Null becomes empty text; cancelar always passes an empty reason.
        this.motivo = motivo == null ? "" : motivo.trim();
    }

    public static DecisionDiscrepanciaCausaUniversal continuar(String motivo) {
        return new DecisionDiscrepanciaCausaUniversal(true, motivo);
    }

    public static DecisionDiscrepanciaCausaUniversal cancelar() {
        return new DecisionDiscrepanciaCausaUniversal(false, "");
    }

    public boolean isContinuar() {
        return continuar;
    }

    public String getMotivo() {
        return motivo;
    }
}
