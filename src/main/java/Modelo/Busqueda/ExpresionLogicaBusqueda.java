/*
 * Turns the user's boolean formula over numbered conditions into a validated postfix token list
 * with a shunting-yard pass. compilar tokenizes the text and walks the lexemes with an operator
 * stack and an esperaOperando flag that enforces operand/operator alternation. It then drains the
 * stack, checks that every condition from 1 to the given count is referenced, and re-checks the
 * postfix by simulating stack depth. Spanish and English keywords are normalized to AND, OR and
 * NOT, with NOT binding tighter than AND and AND tighter than OR. Every rejection is an
 * IllegalArgumentException with a user-facing message.
 */
package Modelo.Busqueda;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Compila la expresión escrita por el usuario a una forma postfija validada.
 *
 * Operadores aceptados:
 * <ul>
 *   <li>Y / AND</li>
 *   <li>O / OR</li>
 *   <li>EXCLUIR / NO / NOT</li>
 *   <li>paréntesis</li>
 * </ul>
 */
public final class ExpresionLogicaBusqueda {

    public enum TipoToken {
        CONDICION,
        NOT,
        AND,
        OR
    }

    /**
     * One postfix element; operator tokens carry condition number 0, so getNumeroCondicion is
     * meaningful only for CONDICION.
     */
    public static final class Token {
        private final TipoToken tipo;
        private final int numeroCondicion;

        private Token(TipoToken tipo, int numeroCondicion) {
            this.tipo = tipo;
            this.numeroCondicion = numeroCondicion;
        }

        public TipoToken getTipo() {
            return tipo;
        }

        public int getNumeroCondicion() {
            return numeroCondicion;
        }

        private static Token condicion(int numero) {
            return new Token(TipoToken.CONDICION, numero);
        }

        private static Token operador(TipoToken tipo) {
            return new Token(tipo, 0);
        }
    }

    private ExpresionLogicaBusqueda() {
    }

    /**
     * Example: "1 Y (2 O NO 3)" with 3 conditions yields 1 2 3 NOT OR AND; the returned list is
     * unmodifiable.
     */
    public static List<Token> compilar(String expresion, int cantidadCondiciones) {
        if (cantidadCondiciones <= 0) {
            throw new IllegalArgumentException("Debe existir al menos una condición.");
        }

        String fuente = expresion == null ? "" : expresion.trim();
        if (fuente.isEmpty()) {
            throw new IllegalArgumentException("Debe indicar la expresión lógica.");
        }

        List<String> lexemas = tokenizar(fuente);
        List<Token> salida = new ArrayList<>();
        Deque<String> operadores = new ArrayDeque<>();
        Set<Integer> referenciadas = new LinkedHashSet<>();
        // True at the start and after any operator or "(", false after a condition or ")"; each
        // branch checks it so that "1 2", "Y 1" or "1 Y" are rejected.
        boolean esperaOperando = true;

        for (String lexema : lexemas) {
            if (esNumero(lexema)) {
                if (!esperaOperando) {
                    throw new IllegalArgumentException("Falta un operador lógico antes de la condición " + lexema + ".");
                }
                // A digit run too long for an int makes parseInt throw NumberFormatException,
                // which is itself an IllegalArgumentException.
                int numero = Integer.parseInt(lexema);
                if (numero <= 0 || numero > cantidadCondiciones) {
                    throw new IllegalArgumentException("La expresión referencia la condición " + numero
                            + ", pero existen " + cantidadCondiciones + ".");
                }
                salida.add(Token.condicion(numero));
                // A condition may appear more than once; the set only records which numbers were
                // used.
                referenciadas.add(numero);
                esperaOperando = false;
                continue;
            }

            String op = normalizarOperador(lexema);
            if ("(".equals(op)) {
                if (!esperaOperando) {
                    throw new IllegalArgumentException("Falta un operador lógico antes de '('.");
                }
                operadores.push(op);
                continue;
            }

            if (")".equals(op)) {
                if (esperaOperando) {
                    throw new IllegalArgumentException("Paréntesis de cierre inesperado.");
                }
                boolean encontroApertura = false;
                while (!operadores.isEmpty()) {
                    String cima = operadores.pop();
                    if ("(".equals(cima)) {
                        encontroApertura = true;
                        break;
                    }
                    salida.add(Token.operador(tipoOperador(cima)));
                }
                if (!encontroApertura) {
                    throw new IllegalArgumentException("Los paréntesis de la expresión no están balanceados.");
                }
                esperaOperando = false;
                continue;
            }

            // NOT is a prefix operator: it is pushed without emitting anything and leaves
            // esperaOperando true, so "NO NO 1" is accepted while "1 NO 2" needs a Y/O in between.
            if ("NOT".equals(op)) {
                if (!esperaOperando) {
                    throw new IllegalArgumentException("Falta un operador Y/O antes de EXCLUIR.");
                }
                operadores.push(op);
                esperaOperando = true;
                continue;
            }

            if (!"AND".equals(op) && !"OR".equals(op)) {
                throw new IllegalArgumentException("Elemento no permitido en la expresión: " + lexema);
            }
            if (esperaOperando) {
                throw new IllegalArgumentException("Operador lógico '" + textoVisibleOperador(op)
                        + "' sin condición previa.");
            }

            // Pops stacked operators of equal or higher precedence first, which makes AND and OR
            // left-associative and applies pending NOTs before the binary operator. For "1 O 2 Y
            // 3" nothing is popped at Y, so AND sits above OR and the result is 1 2 3 AND OR.
            while (!operadores.isEmpty()
                    && !"(".equals(operadores.peek())
                    && precedencia(operadores.peek()) >= precedencia(op)) {
                salida.add(Token.operador(tipoOperador(operadores.pop())));
            }
            operadores.push(op);
            esperaOperando = true;
        }

        if (esperaOperando) {
            throw new IllegalArgumentException("La expresión termina con un operador lógico incompleto.");
        }

        // A "(" still on the stack here means an opening parenthesis that was never closed.
        while (!operadores.isEmpty()) {
            String op = operadores.pop();
            if ("(".equals(op) || ")".equals(op)) {
                throw new IllegalArgumentException("Los paréntesis de la expresión no están balanceados.");
            }
            salida.add(Token.operador(tipoOperador(op)));
        }

        // Every accepted number lies in 1..cantidadCondiciones, so the set size equals the count
        // only when all are used. The message lists the missing ones, for example [2] for "1 Y 3"
        // with three conditions.
        if (referenciadas.size() != cantidadCondiciones) {
            List<Integer> faltantes = new ArrayList<>();
            for (int i = 1; i <= cantidadCondiciones; i++) {
                if (!referenciadas.contains(i)) {
                    faltantes.add(i);
                }
            }
            throw new IllegalArgumentException("La expresión no utiliza la(s) condición(es): " + faltantes + ".");
        }

        validarPostfija(salida);
        return Collections.unmodifiableList(salida);
    }

    /**
     * Produces each parenthesis alone, each maximal run of digits and each maximal run of letters,
     * skipping whitespace. For example "1Y2" becomes 1, Y, 2, and any other character such as "&"
     * aborts.
     */
    private static List<String> tokenizar(String fuente) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < fuente.length()) {
            char c = fuente.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
                continue;
            }
            if (Character.isDigit(c)) {
                int inicio = i++;
                while (i < fuente.length() && Character.isDigit(fuente.charAt(i))) {
                    i++;
                }
                tokens.add(fuente.substring(inicio, i));
                continue;
            }
            if (Character.isLetter(c)) {
                int inicio = i++;
                while (i < fuente.length() && Character.isLetter(fuente.charAt(i))) {
                    i++;
                }
                tokens.add(fuente.substring(inicio, i));
                continue;
            }
            throw new IllegalArgumentException("Carácter no permitido en la expresión lógica: '" + c + "'.");
        }
        return tokens;
    }

    /**
     * Maps the Spanish keywords to canonical names; any other lexeme, including parentheses, comes
     * back uppercased and is rejected by compilar unless it is "(", ")", AND, OR or NOT.
     */
    private static String normalizarOperador(String lexema) {
        String x = lexema == null ? "" : lexema.trim().toUpperCase(Locale.ROOT);
        if ("Y".equals(x)) {
            return "AND";
        }
        if ("O".equals(x)) {
            return "OR";
        }
        if ("EXCLUIR".equals(x) || "NO".equals(x)) {
            return "NOT";
        }
        return x;
    }

    /**
     * Converts canonical names back to the Spanish words for error messages.
     */
    private static String textoVisibleOperador(String op) {
        if ("NOT".equals(op)) {
            return "EXCLUIR";
        }
        if ("AND".equals(op)) {
            return "Y";
        }
        if ("OR".equals(op)) {
            return "O";
        }
        return op;
    }

    private static boolean esNumero(String valor) {
        return valor != null && valor.matches("\\d+");
    }

    /**
     * Anything other than NOT or AND, in practice OR, gets 1; "(" never reaches here because the
     * popping loop stops at it.
     */
    private static int precedencia(String op) {
        if ("NOT".equals(op)) {
            return 3;
        }
        if ("AND".equals(op)) {
            return 2;
        }
        return 1;
    }

    private static TipoToken tipoOperador(String op) {
        if ("NOT".equals(op)) {
            return TipoToken.NOT;
        }
        if ("AND".equals(op)) {
            return TipoToken.AND;
        }
        return TipoToken.OR;
    }

    /**
     * Simulates the evaluation stack: a condition adds one, NOT needs one and leaves the depth
     * unchanged, and AND/OR need two and leave one. A well-formed list ends at exactly one; for
     * example 1 2 3 NOT OR AND goes 1, 2, 3, 3, 2, 1.
     */
    private static void validarPostfija(List<Token> tokens) {
        int pila = 0;
        for (Token token : tokens) {
            if (token.tipo == TipoToken.CONDICION) {
                pila++;
            } else if (token.tipo == TipoToken.NOT) {
                if (pila < 1) {
                    throw new IllegalArgumentException("La expresión lógica contiene EXCLUIR sin una condición o grupo válido.");
                }
            } else {
                if (pila < 2) {
                    throw new IllegalArgumentException("La expresión lógica es incompleta.");
                }
                pila--;
            }
        }
        if (pila != 1) {
            throw new IllegalArgumentException("La expresión lógica no es válida.");
        }
    }
}
