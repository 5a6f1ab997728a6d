/*
 * Callbacks a map analysis view uses to hand selected event ids, analytic references or
 * cartographic evidence requests to its host; the query and timeline hooks default to no-ops, so
 * implementers may skip them.
 */
package Controladores;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;

import java.util.List;
import java.util.Set;

public interface AccionesAnalisisMapa {

    void verEventos(Set<Integer> idsEventos);

    void verReferencias(List<ReferenciaRegistroAnalitico> referencias);

    default void verConsultaReferencias(ConsultaReferenciasContextualesAnaliticas consulta) {
    }

    default void seleccionarEventosTimeline(String claveEntidad, Set<Integer> idsEventos) {
    }

    void verEnMapa(SolicitudEvidenciaCartograficaAnalitica solicitud);
}
