/*
 * Stops a heat-map export when the shown view no longer is the state the export was chosen from.
 */
package Controladores;

import Modelo.Analisis.EstadoMapaCalorAnalitico;

public final class PoliticaCoherenciaMapaCalor15DS {
    private PoliticaCoherenciaMapaCalor15DS() { }

    /**
     * Holds only for a non-null state with data that is the very same object shown; an equal copy
     * counts as changed.
     */
    public static boolean esEstadoVigente(EstadoMapaCalorAnalitico esperado, Object estadoVisible) {
        return esperado != null && esperado.tieneDatos() && esperado == estadoVisible;
    }

    public static void validarEstadoVista(EstadoMapaCalorAnalitico esperado, Object estadoVisible) {
        if (!esEstadoVigente(esperado, estadoVisible)) {
            throw new IllegalStateException("La vista del mapa de calor cambió durante la selección de exportación. No se generaron archivos; vuelva a exportar desde la vista actual.");
        }
    }
}
