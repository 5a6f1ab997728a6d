/*
 * Holds one validated comparison row of the advanced search. The constructor rejects a
 * non-positive number, a column outside 0 to 16, a null operator, or a blank value for an operator
 * that needs one, and otherwise stores trimmed text. Instances are immutable, and
 * SolicitudBusquedaAvanzada matches them to the expression's condition numbers.
 */
package Modelo.Busqueda;

/**
 * Una condición independiente de la búsqueda avanzada. Se identifica por su
 * número visible y por la columna donde se aplicará el filtro.
 */
public final class CondicionBusquedaAvanzada {
    private final int numero;
    private final int columna;
    private final String nombreColumna;
    private final OperadorBusquedaAvanzada operador;
    private final String valor;

    public CondicionBusquedaAvanzada(int numero, int columna, String nombreColumna,
                                     OperadorBusquedaAvanzada operador, String valor) {
        if (numero <= 0) {
            throw new IllegalArgumentException("El número de condición debe ser positivo.");
        }
        if (columna < 0 || columna > 16) {
            throw new IllegalArgumentException("La columna de búsqueda no es válida.");
        }
        if (operador == null) {
            throw new IllegalArgumentException("Debe indicar un operador.");
        }

        // Null and whitespace-only values both become empty, so VACIO or NO_VACIO accept no value,
        // while CONTIENE with "  " is rejected.
        String valorSeguro = valor == null ? "" : valor.trim();
        if (operador.isRequiereValor() && valorSeguro.isEmpty()) {
            throw new IllegalArgumentException("La condición " + numero + " requiere un valor.");
        }

        this.numero = numero;
        this.columna = columna;
        // A null column name is stored as empty; the name itself is not validated.
        this.nombreColumna = nombreColumna == null ? "" : nombreColumna.trim();
        this.operador = operador;
        this.valor = valorSeguro;
    }

    public int getNumero() {
        return numero;
    }

    public int getColumna() {
        return columna;
    }

    public String getNombreColumna() {
        return nombreColumna;
    }

    public OperadorBusquedaAvanzada getOperador() {
        return operador;
    }

    public String getValor() {
        return valor;
    }
}
