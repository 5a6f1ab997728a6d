/*
 * Classifies a unified record with ServicioClasificacionRegistroAnalitico and stores the resulting
 * type on that record; null records are ignored.
 */
package Servicios;

import Modelo.Analisis.RegistroAnaliticoUnificado;

public final class ServicioClasificacionReferenciaEspacialAnalitica {

    /**
     * One shared instance is enough because the classifier has no fields.
     */
    private static final ServicioClasificacionRegistroAnalitico
            CLASIFICADOR = new ServicioClasificacionRegistroAnalitico();

    private ServicioClasificacionReferenciaEspacialAnalitica() {
    }

    public static void clasificar(RegistroAnaliticoUnificado registro) {

        if (registro == null) {
            return;
        }

        registro.setTipoAnalitico(
                CLASIFICADOR.clasificar(registro)
        );
    }
}
