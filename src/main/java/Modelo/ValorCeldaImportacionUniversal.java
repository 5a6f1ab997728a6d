/*
 * Holds one spreadsheet cell as read by the importer: its original text, plus optional numeric,
 * date-time and time readings and whether it came from a formula. Text setters turn null into an
 * empty string, and temporal setters drop fractions of a second, so copies and comparisons work at
 * whole-second precision.
 */
package Modelo;

import java.time.LocalDateTime;
import java.time.LocalTime;

public class ValorCeldaImportacionUniversal {

    private String textoOriginal = "";
    private Double valorNumerico = null;
    private LocalDateTime valorFechaHora = null;
    private LocalTime valorHora = null;
    private boolean formula = false;
    private String formulaOrigen = "";

    /**
     * Builds a cell that has only text, with every typed reading null and the formula flag false.
     */
    public static ValorCeldaImportacionUniversal texto(String valor) {
        ValorCeldaImportacionUniversal salida = new ValorCeldaImportacionUniversal();
        salida.setTextoOriginal(valor);
        return salida;
    }

    /**
     * Copies field by field through the setters. The java.time values are immutable, and the
     * Double is shared as the same boxed value.
     */
    public ValorCeldaImportacionUniversal copiar() {
        ValorCeldaImportacionUniversal copia = new ValorCeldaImportacionUniversal();
        copia.setTextoOriginal(textoOriginal);
        copia.setValorNumerico(valorNumerico);
        copia.setValorFechaHora(valorFechaHora);
        copia.setValorHora(valorHora);
        copia.setFormula(formula);
        copia.setFormulaOrigen(formulaOrigen);
        return copia;
    }

    /**
     * A cell counts as empty when its text is blank after trimming and it has no typed reading.
     * The formula flag and its source are not checked, so a formula cell with no result is empty.
     */
    public boolean estaVacia() {
        return safe(textoOriginal).isEmpty()
                && valorNumerico == null
                && valorFechaHora == null
                && valorHora == null;
    }

    public String getTextoOriginal() { return textoOriginal; }
    public void setTextoOriginal(String textoOriginal) {
        this.textoOriginal = textoOriginal == null ? "" : textoOriginal;
    }

    public Double getValorNumerico() { return valorNumerico; }
    public void setValorNumerico(Double valorNumerico) { this.valorNumerico = valorNumerico; }

    public LocalDateTime getValorFechaHora() { return valorFechaHora; }
    public void setValorFechaHora(LocalDateTime valorFechaHora) {
        // Truncates to whole seconds, for example 10:15:30.750 becomes 10:15:30.
        this.valorFechaHora = valorFechaHora == null ? null : valorFechaHora.withNano(0);
    }

    public LocalTime getValorHora() { return valorHora; }
    public void setValorHora(LocalTime valorHora) {
        this.valorHora = valorHora == null ? null : valorHora.withNano(0);
    }

    public boolean isFormula() { return formula; }
    public void setFormula(boolean formula) { this.formula = formula; }

    public String getFormulaOrigen() { return formulaOrigen; }
    public void setFormulaOrigen(String formulaOrigen) {
        this.formulaOrigen = formulaOrigen == null ? "" : formulaOrigen;
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
