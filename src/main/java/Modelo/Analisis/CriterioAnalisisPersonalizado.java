/*
 * Describes one user-built filter condition: a field, a comparison operator, a text value, a join
 * kind for the condition, a group number and a join kind for the group. The three nested enums
 * carry their display labels and turn text back into constants through the shared normalizar
 * helper. The constructor replaces null or out-of-range input with defaults, so every getter
 * returns a usable value.
 */
package Modelo.Analisis;

import java.util.Locale;

public final class CriterioAnalisisPersonalizado {

    public enum Campo {
        ENTIDAD_NUMERO("Entidad / número"),
        ORIGEN("Origen"),
        DESTINO("Destino"),
        CELDA("Celda"),
        LOCALIDAD("Localidad"),
        PROVINCIA("Provincia"),
        IMEI("IMEI"),
        IMSI("IMSI"),
        IP("IP"),
        TIPO_EVENTO("Tipo de evento"),
        FECHA_HORA("Fecha y hora"),
        DIRECCION_EVENTO("Dirección del evento"),
        FUENTE("Fuente");

        private final String textoVisible;

        Campo(String textoVisible) {
            this.textoVisible = textoVisible;
        }

        public String getTextoVisible() {
            return textoVisible;
        }

        @Override
        public String toString() {
            return textoVisible;
        }

        /**
         * Both sides are trimmed and upper-cased before comparing, so " entidad / número " finds
         * ENTIDAD_NUMERO. Text that matches no label, null included, falls back to ENTIDAD_NUMERO.
         */
        public static Campo desdeTexto(String texto) {
            String t = normalizar(texto);
            for (Campo valor : values()) {
                if (normalizar(valor.textoVisible).equals(t)) {
                    return valor;
                }
            }
            return ENTIDAD_NUMERO;
        }
    }

    public enum Operador {
        IGUAL_A("Es igual a"),
        DISTINTO_DE("Es distinto de"),
        CONTIENE("Contiene"),
        NO_CONTIENE("No contiene"),
        COMIENZA_CON("Comienza con"),
        TERMINA_EN("Termina en"),
        MAYOR_QUE("Mayor que"),
        MAYOR_O_IGUAL("Mayor o igual que"),
        MENOR_QUE("Menor que"),
        MENOR_O_IGUAL("Menor o igual que");

        private final String textoVisible;

        Operador(String textoVisible) {
            this.textoVisible = textoVisible;
        }

        public String getTextoVisible() {
            return textoVisible;
        }

        @Override
        public String toString() {
            return textoVisible;
        }

        /**
         * Only display labels are compared, not constant names. The text "MAYOR_QUE" therefore
         * matches nothing and yields the default IGUAL_A, just like null or unknown text.
         */
        public static Operador desdeTexto(String texto) {
            String t = normalizar(texto);
            for (Operador valor : values()) {
                if (normalizar(valor.textoVisible).equals(t)) {
                    return valor;
                }
            }
            return IGUAL_A;
        }
    }

    public enum Union {
        Y("Y"),
        O("O"),
        EXCLUIR("EXCLUIR");

        private final String textoVisible;

        Union(String textoVisible) {
            this.textoVisible = textoVisible;
        }

        public String getTextoVisible() {
            return textoVisible;
        }

        @Override
        public String toString() {
            return textoVisible;
        }

        /**
         * Unknown or null text gives Y.
         */
        public static Union desdeTexto(String texto) {
            String t = normalizar(texto);
            for (Union valor : values()) {
                if (normalizar(valor.textoVisible).equals(t)) {
                    return valor;
                }
            }
            return Y;
        }
    }

    private final Campo campo;
    private final Operador operador;
    private final String valor;
    private final Union union;
    private final int grupo;
    private final Union unionGrupo;

    public CriterioAnalisisPersonalizado(Campo campo, Operador operador, String valor, Union union) {
        // Shorthand that places the condition in group 1 with a Y group join.
        this(campo, operador, valor, union, 1, Union.Y);
    }

    public CriterioAnalisisPersonalizado(Campo campo, Operador operador, String valor, Union union, int grupo, Union unionGrupo) {
        this.campo = campo == null ? Campo.ENTIDAD_NUMERO : campo;
        this.operador = operador == null ? Operador.IGUAL_A : operador;
        // The value is trimmed and null becomes an empty string, so descripcionVisible never
        // prints "null".
        this.valor = valor == null ? "" : valor.trim();
        this.union = union == null ? Union.Y : union;
        // Group numbers below 1, such as 0 or -3, are raised to 1.
        this.grupo = Math.max(1, grupo);
        this.unionGrupo = unionGrupo == null ? Union.Y : unionGrupo;
    }

    public Campo getCampo() {
        return campo;
    }

    public Operador getOperador() {
        return operador;
    }

    public String getValor() {
        return valor;
    }

    public Union getUnion() {
        return union;
    }

    public int getGrupo() {
        return grupo;
    }

    public Union getUnionGrupo() {
        return unionGrupo;
    }

    /**
     * Builds text such as Origen contiene "123": the field label unchanged, the operator label
     * lower-cased, and the value in quotes.
     */
    public String descripcionVisible() {
        return campo.getTextoVisible() + " " + operador.getTextoVisible().toLowerCase(Locale.ROOT) + " \"" + valor + "\"";
    }

    /**
     * Used by all three enums' lookups. Null becomes an empty string, which matches no label, so
     * each enum returns its default.
     */
    private static String normalizar(String texto) {
        return texto == null ? "" : texto.trim().toUpperCase(Locale.ROOT);
    }
}
