/*
 * Calls the DAO's private multi-row INSERT builder through reflection and checks the generated SQL
 * by counting '?' placeholders. The checks cover 50 rows and 1 row, the target table and the
 * absence of one text fragment. The first failed expectation throws and stops the run.
 */
package Testing.BaseDatos;

import DAO.EventoCeldaDAO;

import java.lang.reflect.Method;

public final class Prueba_005_PersistenciaSqliteMultiValues_V751 {

    private Prueba_005_PersistenciaSqliteMultiValues_V751() {
    }

    public static void main(String[] args) throws Exception {

        EventoCeldaDAO dao = new EventoCeldaDAO();

        // Lookup needs the primitive `int.class`; `Integer.class` would not match the declared
        // signature.
        Method metodo = EventoCeldaDAO.class.getDeclaredMethod(
                "construirSqlInsertMultiple",
                int.class
        );

        metodo.setAccessible(true);

        String sql50 = (String) metodo.invoke(
                dao,
                50
        );

        // 950 equals 50 rows × 19 placeholders per row, which also stays under the 999 limit
        // checked next.
        int parametros50 = contar(sql50, '?');

        exigir(
                parametros50 == 950,
                "50 filas deben generar exactamente 950 parámetros."
        );

        exigir(
                parametros50 <= 999,
                "La sentencia debe respetar el límite histórico SQLite de 999 variables."
        );

        String sql1 = (String) metodo.invoke(
                dao,
                1
        );

        exigir(
                contar(sql1, '?') == 19,
                "Una fila debe contener exactamente 19 parámetros."
        );

        exigir(
                sql50.contains("INSERT INTO eventos_celda"),
                "La sentencia debe persistir directamente en eventos_celda."
        );

        // Lowercased before searching, so any letter case of "orden = id_evento" in the SQL fails
        // the check.
        exigir(
                !sql50.toLowerCase().contains("orden = id_evento"),
                "Ord. no puede utilizarse como identidad persistente."
        );

        System.out.println(
                "15CJ - SQLITE MULTI-VALUES: OK 5/5 | variables="
                        + parametros50
        );
    }

    /**
     * Counts every occurrence of the character in the whole text, including any inside quoted
     * literals, so the count is of '?' characters, not of bound parameters.
     */
    private static int contar(
            String texto,
            char caracter
    ) {

        int cantidad = 0;

        for (int i = 0; i < texto.length(); i++) {

            if (texto.charAt(i) == caracter) {

                cantidad++;
            }
        }

        return cantidad;
    }

    private static void exigir(
            boolean condición,
            String mensaje
    ) {

        if (!condición) {

            throw new IllegalStateException(mensaje);
        }
    }
}
