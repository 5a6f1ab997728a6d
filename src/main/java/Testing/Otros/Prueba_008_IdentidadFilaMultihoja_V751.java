/*
 * Checks that two imported records sharing Excel row 12 but coming from different sheets keep
 * their row, their sheet name and distinct persistence keys. It also checks that a record with
 * only a row number uses that row as its key.
 */
package Testing.Otros;

import Modelo.RegistroNormalizadoImportacionUniversal;

/** Prueba automatizada de identidad por fila en importaciones multihoja. */
public final class Prueba_008_IdentidadFilaMultihoja_V751 {
    public static void main(String[] args) {
        RegistroNormalizadoImportacionUniversal salientes =
                new RegistroNormalizadoImportacionUniversal();
        salientes.setNumeroFilaExcel(12);
        salientes.setHojaOrigen("Salientes");
        salientes.setFilaOrigenPersistencia(1);
        RegistroNormalizadoImportacionUniversal entrantes =
                new RegistroNormalizadoImportacionUniversal();
        entrantes.setNumeroFilaExcel(12);
        entrantes.setHojaOrigen("Entrantes");
        entrantes.setFilaOrigenPersistencia(2);
        exigir(salientes.getNumeroFilaExcel() == 12, "Salientes conserva fila física 12.");
        exigir(entrantes.getNumeroFilaExcel() == 12, "Entrantes conserva fila física 12.");
        exigir("Salientes".equals(salientes.getHojaOrigen()), "Salientes conserva nombre de hoja.");
        exigir("Entrantes".equals(entrantes.getHojaOrigen()), "Entrantes conserva nombre de hoja.");
        exigir(salientes.getFilaOrigenPersistencia() != entrantes.getFilaOrigenPersistencia(),
                "Las claves internas son distintas aunque la fila física coincida.");
        RegistroNormalizadoImportacionUniversal simple =
                new RegistroNormalizadoImportacionUniversal();
        // No persistence key is set, so the check expects the getter to fall back to the row
        // number, 37.
        simple.setNumeroFilaExcel(37);
        exigir(simple.getFilaOrigenPersistencia() == 37,
                "Una hoja mantiene compatibilidad: clave interna = fila física.");
        System.out.println("HF38 PARTE 6B2 - IDENTIDAD MULTIHOJA: OK");
    }

    /**
     * Prints an OK line for each passing check, so the output lists every condition verified
     * before the final line.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
        System.out.println("[OK] " + mensaje);
    }
}
