/*
 * Lists the comparison operators a condition may use, each with a displayed label and whether it
 * needs a value; only VACIO and NO_VACIO need none. desdeTexto turns a label back into a constant,
 * and toString returns the label, so a displayed operator parses back to itself.
 */
package Modelo.Busqueda;

/**
 * Operadores de comparación disponibles en la búsqueda avanzada.
 */
public enum OperadorBusquedaAvanzada {
    CONTIENE("Contiene", true),
    NO_CONTIENE("No contiene", true),
    IGUAL("Es igual a", true),
    DISTINTO("Es distinto de", true),
    EMPIEZA_CON("Comienza con", true),
    TERMINA_CON("Termina en", true),
    MAYOR_QUE("Mayor que", true),
    MAYOR_O_IGUAL("Mayor o igual que", true),
    MENOR_QUE("Menor que", true),
    MENOR_O_IGUAL("Menor o igual que", true),
    VACIO("Vacío", false),
    NO_VACIO("No vacío", false);

    private final String textoVisible;
    /**
     * Read by CondicionBusquedaAvanzada to reject a blank value.
     */
    private final boolean requiereValor;

    OperadorBusquedaAvanzada(String textoVisible, boolean requiereValor) {
        this.textoVisible = textoVisible;
        this.requiereValor = requiereValor;
    }

    public String getTextoVisible() {
        return textoVisible;
    }

    public boolean isRequiereValor() {
        return requiereValor;
    }

    /**
     * Matches case-insensitively against each label or constant name in declaration order, then
     * against a fixed set of alternate labels. Null becomes empty and, like any unmatched text,
     * ends in IllegalArgumentException. For example "mayor que (>)" yields MAYOR_QUE and
     * "no_vacio" yields NO_VACIO.
     */
    public static OperadorBusquedaAvanzada desdeTexto(String texto) {
        String valor = texto == null ? "" : texto.trim();
        for (OperadorBusquedaAvanzada operador : values()) {
            if (operador.textoVisible.equalsIgnoreCase(valor)
                    || operador.name().equalsIgnoreCase(valor)) {
                return operador;
            }
        }

        // Textos alternativos aceptados para los operadores.
        if ("Igual a (=)".equalsIgnoreCase(valor)) return IGUAL;
        if ("Distinto de (!=)".equalsIgnoreCase(valor)) return DISTINTO;
        if ("Empieza con".equalsIgnoreCase(valor)) return EMPIEZA_CON;
        if ("Termina con".equalsIgnoreCase(valor)) return TERMINA_CON;
        if ("Mayor que (>)".equalsIgnoreCase(valor)) return MAYOR_QUE;
        if ("Mayor o igual (>=)".equalsIgnoreCase(valor)) return MAYOR_O_IGUAL;
        if ("Menor que (<)".equalsIgnoreCase(valor)) return MENOR_QUE;
        if ("Menor o igual (<=)".equalsIgnoreCase(valor)) return MENOR_O_IGUAL;

        throw new IllegalArgumentException("Operador de búsqueda avanzada no reconocido: " + valor);
    }

    @Override
    public String toString() {
        return textoVisible;
    }
}
