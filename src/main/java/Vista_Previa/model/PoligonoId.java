/*
 * Static helper that issues polygon ids by prefixing a random UUID with "VP-"; it keeps no state
 * and cannot be instantiated.
 */
package Vista_Previa.model;

import java.util.UUID;

/**
 * Genera identificadores internos de polígonos de Vista Previa.
 *
 * <p>Cada llamada entrega un identificador nuevo, aun para el mismo evento y contexto; lo que
 * deba sobrevivir a una reconstrucción se indexa por la clave única del polígono.</p>
 */
public final class PoligonoId {

    private PoligonoId() {
        // No instanciable.
    }

    public static String nuevo() {
        return "VP-" + UUID.randomUUID();
    }
}
