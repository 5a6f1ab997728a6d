/*
 * Checks that a coincidence between a unified trip and a general trip can be turned into a map
 * request. Trip V-1 for JOSE carries a full event reference, while trip V-2 for JUAN carries only
 * a bare event id. The two are linked over a four-hour window, and the test expects preparar to
 * accept them and mark the request as a trip route.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServicioMapaCoincidenciasViajesTest {

    @Test
    void viajeGeneralConIdsCuentaAunqueOtroAporteReferencias() {
        LocalDateTime base = LocalDateTime.of(2026, 3, 6, 8, 0);
        ReferenciaRegistroAnalitico referencia = new ReferenciaRegistroAnalitico();
        referencia.setIdEvento(10L);
        referencia.setMomento(base);
        ResultadoViajeUnificado unificado = new ResultadoViajeUnificado();
        unificado.setIdViaje("V-1");
        unificado.setEntidad("JOSE");
        unificado.agregarEvidencia(referencia, 25);
        ResultadoViajeAnalitico general = new ResultadoViajeAnalitico();
        general.setIdViaje("V-2");
        general.setEntidad("JUAN");
        // The general trip gets an event id only, with no reference object, which is the case the
        // test name says must still count.
        general.agregarIdEvento(20);

        // The entity and trip pairs must match V-1/JOSE and V-2/JUAN, or the coincidence would not
        // point at either trip.
        ResultadoCoincidenciaViajeAnalitico coincidencia = new ResultadoCoincidenciaViajeAnalitico();
        coincidencia.setEntidadA("JOSE");
        coincidencia.setViajeA("V-1");
        coincidencia.setEntidadB("JUAN");
        coincidencia.setViajeB("V-2");
        coincidencia.setDesde(base);
        coincidencia.setHasta(base.plusHours(4));
        SolicitudEvidenciaCartograficaAnalitica solicitud = new SolicitudEvidenciaCartograficaAnalitica();

        // Unified and general trips are passed in separate lists. A true result means the request
        // was filled in.
        assertTrue(ServicioMapaCoincidenciasViajes.preparar(
                coincidencia, solicitud, List.of(unificado), List.of(general)));
        assertEquals(TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE, solicitud.getTipo());
    }
}
