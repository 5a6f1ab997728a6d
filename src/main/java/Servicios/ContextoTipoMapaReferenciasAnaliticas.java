/*
 * Keeps a weakly keyed, synchronized type per consulta: asociar stores it and resolver reads it,
 * and resolver never returns null.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Asocia a cada consulta de referencias el tipo de evidencia cartográfica del
 * mapa; si no hay uno asociado se usa la selección de eventos.
 */
public final class ContextoTipoMapaReferenciasAnaliticas {
    private static final Map<ConsultaReferenciasContextualesAnaliticas, TipoEvidenciaCartograficaAnalitica> TIPOS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ContextoTipoMapaReferenciasAnaliticas() {
    }

    public static void asociar(ConsultaReferenciasContextualesAnaliticas consulta,
                               TipoEvidenciaCartograficaAnalitica tipo) {
        if (consulta == null) {
            return;
        }
        // A null type is stored as SELECCION_EVENTOS, so asociar(c, null) overwrites an earlier
        // type for c instead of removing it.
        TIPOS.put(consulta, tipo == null
                ? TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS
                : tipo);
    }

    /**
     * Returns SELECCION_EVENTOS for a null consulta, one never associated, or one whose entry the
     * WeakHashMap has dropped.
     */
    public static TipoEvidenciaCartograficaAnalitica resolver(ConsultaReferenciasContextualesAnaliticas consulta) {
        if (consulta == null) {
            return TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS;
        }
        TipoEvidenciaCartograficaAnalitica tipo = TIPOS.get(consulta);
        return tipo == null
                ? TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS
                : tipo;
    }
}
