package Herramientas;

import javax.swing.JTable;

/**
 * Estilo para tablas de Otras Fuentes.
 * Solamente delega en EstiloTablaGlobalBELDELOR.
 */
public final class EstiloTablaOtrasFuentes {

    private EstiloTablaOtrasFuentes() {
    }

    /**
     * Null handling and all styling come from EstiloTablaGlobalBELDELOR.aplicar.
     */
    public static void aplicar(JTable tabla) {
        EstiloTablaGlobalBELDELOR.aplicar(tabla);
    }
}
