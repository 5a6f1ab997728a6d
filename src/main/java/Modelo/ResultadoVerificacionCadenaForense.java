/*
 * Collects the result of independently verifying a custody chain: a validity flag, the operation
 * count, the computed and expected final hashes, and a list of error messages. Hash setters trim
 * and lowercase, so the two hashes compare as text regardless of input case. The count is clamped
 * to zero or more. valida starts false and is not derived from errores, so callers must set it
 * explicitly.
 */
package Modelo;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de la verificación independiente de una cadena de custodia forense.
 */
public class ResultadoVerificacionCadenaForense {

    private boolean valida = false;
    private int cantidadOperaciones = 0;
    private String hashFinalCalculado = "";
    private String hashFinalEsperado = "";
    private List<String> errores = new ArrayList<>();

    public ResultadoVerificacionCadenaForense() {
    }

    public boolean isValida() {
        return valida;
    }

    public void setValida(boolean valida) {
        this.valida = valida;
    }

    public int getCantidadOperaciones() {
        return cantidadOperaciones;
    }

    public void setCantidadOperaciones(int cantidadOperaciones) {
        this.cantidadOperaciones = Math.max(0, cantidadOperaciones);
    }

    public String getHashFinalCalculado() {
        return hashFinalCalculado;
    }

    public void setHashFinalCalculado(String valor) {
        this.hashFinalCalculado = safe(valor).toLowerCase();
    }

    public String getHashFinalEsperado() {
        return hashFinalEsperado;
    }

    public void setHashFinalEsperado(String valor) {
        this.hashFinalEsperado = safe(valor).toLowerCase();
    }

    public List<String> getErrores() {
        return errores;
    }

    public void setErrores(List<String> errores) {
        // A null is replaced by a fresh empty list so agregarError never fails on a null list; a
        // non-null list is kept as given, so later errors are added to the caller's own list.
        this.errores = errores == null ? new ArrayList<>() : errores;
    }

    /**
     * Null or blank messages are dropped and others are stored trimmed, so " x " adds "x" and "
     * " adds nothing.
     */
    public void agregarError(String error) {
        if (error != null && !error.trim().isEmpty()) {
            this.errores.add(error.trim());
        }
    }

    public boolean tieneErrores() {
        return errores != null && !errores.isEmpty();
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
