/*
 * Runs a single pass over the configured observations and feeds each one into both a
 * temporal-activity session and a spatial/mobility session, then builds both results together.
 * ejecutar validates the configuration, opens both sessions, and picks the pass. With no custom
 * criteria and no unassigned context, the DAO walk runs with a separate callback per kind.
 * Otherwise the universe is walked chronologically and each record is split through the adapter.
 * If the thread is interrupted or the pass is incomplete, both sessions are discarded.
 */
package Servicios;

import DAO.AnalisisUnificadoDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.ObservacionTemporalUnificada;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;

import java.util.Collection;

/**
 * Orquesta un solo recorrido unificado para actividad temporal y análisis
 * espacial/movilidad. No contiene criterios de actividad ni de movilidad; sólo
 * reparte las observaciones recorridas entre las sesiones de cada análisis.
 */
final class ServicioAnalisisTemporalEspacialCompartido {

    private final AnalisisUnificadoDAO dao;
    private final ServicioAnalisisTemporalUnificado temporal;
    private final ServicioAnalisisEspacialMovilidadUnificado espacial;

    ServicioAnalisisTemporalEspacialCompartido(
            ServicioAnalisisTemporalUnificado temporal,
            ServicioAnalisisEspacialMovilidadUnificado espacial) {
        this(new AnalisisUnificadoDAO(), temporal, espacial);
    }

    ServicioAnalisisTemporalEspacialCompartido(
            AnalisisUnificadoDAO dao,
            ServicioAnalisisTemporalUnificado temporal,
            ServicioAnalisisEspacialMovilidadUnificado espacial) {
        // A null dependency is replaced by a fresh default instance, so these fields are never
        // null afterwards.
        this.dao = dao == null ? new AnalisisUnificadoDAO() : dao;
        this.temporal = temporal == null ? new ServicioAnalisisTemporalUnificado() : temporal;
        this.espacial = espacial == null ? new ServicioAnalisisEspacialMovilidadUnificado() : espacial;
    }

    /**
     * The three boolean flags are only handed to the spatial session; the temporal session ignores
     * them.
     */
    Resultado ejecutar(ConfiguracionUniversoAnalitico configuracion,
                       Collection<EntidadAnalitica> abonadosSeleccionados,
                       boolean calcularCoincidenciasEspacialesHistoricas,
                       boolean calcularCoincidenciasEspacioTemporales,
                       boolean calcularMovilidad) {
        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración unificada es obligatoria.");
        }
        // Validation runs before either session is created, so an invalid configuration fails
        // before any traversal starts.
        configuracion.validar();
        ServicioAnalisisTemporalUnificado.Sesion sesionTemporal =
                temporal.nuevaSesion(configuracion, abonadosSeleccionados);
        ServicioAnalisisEspacialMovilidadUnificado.Sesion sesionEspacial =
                espacial.nuevaSesion(configuracion,
                        abonadosSeleccionados,
                        calcularCoincidenciasEspacialesHistoricas,
                        calcularCoincidenciasEspacioTemporales,
                        calcularMovilidad);
        boolean completo;
        // The direct DAO walk is used only when both conditions hold: the cached custom criteria
        // are empty and unassigned contexts are excluded. Either one sends the run through the
        // general universe walk.
        if (CacheCriteriosAnalisisPersonalizados.obtener(configuracion).isEmpty()
                && !ContextoSinAsignarAnalitico.incluirSinAsignar(configuracion)) {
            // Temporal and spatial observations arrive through separate callbacks. Each callback
            // returns false once the current thread is interrupted.
            completo = dao.recorrerObservacionesTemporalesEspaciales(
                    configuracion.getIdsAbonados(),
                    configuracion.getUniversoDatos().incluyeLlamadasSmsGprs(),
                    configuracion.getIdsFuentesOtras(),
                    configuracion.getUniversoDatos().incluyeOtrasFuentes(),
                    configuracion.isIncluirTodasFuentesOtras(),
                    observacion -> {
                sesionTemporal.incorporar(observacion);
                return !Thread.currentThread().isInterrupted();
            },
            observacion -> {
                sesionEspacial.incorporar(observacion);
                return !Thread.currentThread().isInterrupted();
            });
        } else {
            ServicioUniversoAnaliticoUnificado universo =
                    new ServicioUniversoAnaliticoUnificado();
            // One record can yield several temporal observations but at most one spatial one. A
            // null spatial result means the record contributes nothing to the spatial session.
            completo = universo.recorrerCronologicamente(configuracion, registro -> {
                for (ObservacionTemporalUnificada o
                        : AdaptadorObservacionesUniversoParametrizado.temporales(registro)) {
                    sesionTemporal.incorporar(o);
                }
                ObservacionEspacialUnificada espacialFiltrada =
                        AdaptadorObservacionesUniversoParametrizado.espacial(registro);
                if (espacialFiltrada != null) sesionEspacial.incorporar(espacialFiltrada);
                return !Thread.currentThread().isInterrupted();
            });
        }
        // Interruption is checked again here because it may happen after the last callback
        // returned. In that case the sessions are not built and both results are null.
        if (!completo || Thread.currentThread().isInterrupted()) {
            return new Resultado(null, null, false);
        }
        return new Resultado(sesionTemporal.construir(), sesionEspacial.construir(), true);
    }

    /**
     * Pairs the two built results with a completeness flag. When completo is false, both temporal
     * and espacial are null, so callers should check isCompleto first.
     */
    static final class Resultado {
        private final ResultadoActividadTemporalUnificada temporal;
        private final ResultadoEspacialMovilidadUnificado espacial;
        private final boolean completo;

        Resultado(ResultadoActividadTemporalUnificada temporal,
                  ResultadoEspacialMovilidadUnificado espacial,
                  boolean completo) {
            this.temporal = temporal;
            this.espacial = espacial;
            this.completo = completo;
        }

        ResultadoActividadTemporalUnificada getTemporal() { return temporal; }
        ResultadoEspacialMovilidadUnificado getEspacial() { return espacial; }
        boolean isCompleto() { return completo; }
    }
}
