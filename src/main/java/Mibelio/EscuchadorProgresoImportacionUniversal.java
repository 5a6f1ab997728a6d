/*
 * Callback receiving each progress update of a universal import; lambda-friendly.
 */
package Mibelio;

import Modelo.ProgresoImportacionUniversal;

@FunctionalInterface
public interface EscuchadorProgresoImportacionUniversal {
    void progresoActualizado(ProgresoImportacionUniversal progreso);
}
