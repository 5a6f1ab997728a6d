package Servicios;

import java.util.Locale;

/**
 * Convierte formatos telefónicos distintos a una clave única y estable.
 *
 * <p>Permite comparar números de abonado, sean números argentinos,
 * internacionales explícitos o números con otro formato.</p>
 */
public class NormalizadorNumeroAbonado {

    /**
     * Key prefixes are compared case-insensitively on input but always emitted in this uppercase
     * form, so an existing key maps to itself.
     */
    public static final String PREFIJO_ARGENTINA = "AR:";
    public static final String PREFIJO_INTERNACIONAL = "INT:";
    public static final String PREFIJO_NUMERICO = "NUM:";

    /**
     * Normaliza teléfonos de Argentina de 10 dígitos, con o sin 54, 549 o +54,
     * y conserva como internacionales o numéricos los demás formatos.
     *
     * @param numeroOriginal valor a normalizar.
     * @return clave comparable o cadena vacía cuando no hay un número normalizable.
     */
    public String normalizar(String numeroOriginal) {
        // A null or blank input returns "" here. Callers treat "" as "not normalizable" and never
        // as a key.
        String original = limpiar(numeroOriginal);
        if (original.isEmpty()) {
            return "";
        }

        // An already prefixed key is handled before digit extraction. Otherwise "AR:2611111111"
        // would lose its prefix and be classified again from bare digits.
        String yaClave = normalizarClaveYaPrefijada(original);
        if (!yaClave.isEmpty()) {
            return yaClave;
        }

        String digitos = extraerDigitos(original);
        if (digitos.isEmpty()) {
            return "";
        }

        // A leading "+" or "00" marks the number as international. "0054 9 261 111 1111" drops the
        // "00" and leaves 5492611111111.
        boolean pareceNumeroInternacional = original.startsWith("+") || digitos.startsWith("00");
        if (pareceNumeroInternacional && digitos.startsWith("00")) {
            digitos = digitos.substring(2);
        }
        // The input "00" alone leaves no digits once the marker is removed.
        if (digitos.isEmpty()) {
            return "";
        }

        // Argentine detection runs before the international branch. "+54 261 111 1111" and
        // "2611111111" therefore share the key "AR:2611111111".
        String argentina = obtenerNumeroArgentinoNacional(digitos);
        if (!argentina.isEmpty()) {
            return PREFIJO_ARGENTINA + argentina;
        }

        if (pareceNumeroInternacional) {
            return PREFIJO_INTERNACIONAL + digitos;
        }

        return PREFIJO_NUMERICO + digitos;
    }

    /**
     * Equivale a {@link #normalizar(String)}.
     */
    public String obtenerClaveNormalizada(String numeroOriginal) {
        return normalizar(numeroOriginal);
    }

    /**
     * Compara dos valores mediante su clave normalizada.
     */
    public boolean sonEquivalentes(String numeroUno, String numeroDos) {
        String claveUno = normalizar(numeroUno);
        String claveDos = normalizar(numeroDos);
        // An empty key never matches, so two values that cannot be normalized are not equivalent.
        return !claveUno.isEmpty() && claveUno.equalsIgnoreCase(claveDos);
    }

    public boolean esNormalizable(String numeroOriginal) {
        return !normalizar(numeroOriginal).isEmpty();
    }

    public String extraerDigitos(String valor) {
        String textoLimpio = limpiar(valor);
        StringBuilder digitos = new StringBuilder(textoLimpio.length());
        for (int indice = 0; indice < textoLimpio.length(); indice++) {
            char caracter = textoLimpio.charAt(indice);
            if (caracter >= '0' && caracter <= '9') {
                digitos.append(caracter);
            }
        }
        return digitos.toString();
    }

    private String obtenerNumeroArgentinoNacional(String digitos) {
        if (digitos == null || digitos.isEmpty()) {
            return "";
        }

        // Móvil argentino en formato internacional:
        // 54, luego 9, luego código de área y abonado (10 dígitos).
        if (digitos.length() == 13 && digitos.startsWith("549")) {
            String nacional = digitos.substring(3);
            return nacional.length() == 10 ? nacional : "";
        }

        // Argentino fijo o móvil sin el dígito móvil internacional.
        if (digitos.length() == 12 && digitos.startsWith("54")) {
            String nacional = digitos.substring(2);
            return nacional.length() == 10 ? nacional : "";
        }

        // Nacional de 10 dígitos sin 54, sin consultar una lista de prefijos válidos.
        if (digitos.length() == 10) {
            // Any 10 digits count as Argentine national. No 10-digit value ever gets the NUM:
            // prefix.
            return digitos;
        }

        return "";
    }

    private String normalizarClaveYaPrefijada(String valor) {
        String prefijo = "";
        // Locale.ROOT keeps "INT:" matching under locales with special case rules for "i".
        String valorMayusculas = valor.toUpperCase(Locale.ROOT);
        if (valorMayusculas.startsWith(PREFIJO_ARGENTINA)) {
            prefijo = PREFIJO_ARGENTINA;
        } else if (valorMayusculas.startsWith(PREFIJO_INTERNACIONAL)) {
            prefijo = PREFIJO_INTERNACIONAL;
        } else if (valorMayusculas.startsWith(PREFIJO_NUMERICO)) {
            prefijo = PREFIJO_NUMERICO;
        }
        if (prefijo.isEmpty()) {
            return "";
        }

        String digitos = extraerDigitos(valor.substring(prefijo.length()));
        if (digitos.isEmpty()) {
            return "";
        }
        // An AR: key must carry exactly 10 digits. Otherwise "" is returned and normalizar
        // re-parses the whole text: "AR:5492611111111" still ends as "AR:2611111111".
        if (PREFIJO_ARGENTINA.equals(prefijo) && digitos.length() != 10) {
            return "";
        }
        // Separators are dropped: "ar:261-111-1111" becomes "AR:2611111111".
        return prefijo + digitos;
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
