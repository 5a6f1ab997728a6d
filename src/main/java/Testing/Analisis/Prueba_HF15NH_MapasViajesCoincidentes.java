/*
 * Checks that ServicioMapaCoincidenciasViajes turns a coincidence, a pattern or a group into a
 * trip-route map request that covers only the related trips. Hand-built trips carry evidence
 * references, and an unrelated trip with event 99 is always passed in to prove nothing outside the
 * relation leaks in. Each result is inspected for reference counts, event ids, time bounds and the
 * drawing groups returned by ContextoSegmentacionRecorridoAnalitico. verificar counts passes in
 * correctas and stops at the first failure.
 */
package Testing.Analisis;

import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import Servicios.ContextoSegmentacionRecorridoAnalitico;
import Servicios.ServicioMapaCoincidenciasViajes;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Deja activo sólo el recorrido de los viajes de la relación seleccionada. */
public final class Prueba_HF15NH_MapasViajesCoincidentes
{
    /**
     * Pass counter; the final line is printed only when it was never interrupted.
     */
    private static int correctas = 0;
    /**
     * Fixed anchor time; trips, references and coincidences are all offsets from it.
     */
    private static final LocalDateTime BASE = LocalDateTime.of(2026, 3, 6, 8, 0);

    private static void verificar(final boolean condicion, final String descripcion)
    {
        if(!condicion)
        {
            throw new AssertionError("HF15NH: " + descripcion);
        }
        correctas++;
    }

    private static ReferenciaRegistroAnalitico ref(final long id)
    {
        final ReferenciaRegistroAnalitico r = new ReferenciaRegistroAnalitico();
        r.setIdEvento(id);
        // The reference moment is BASE plus id % 500 minutes; for id 10 that is BASE + 10 minutes,
        // and all ids used here are below 500.
        r.setMomento(BASE.plusMinutes(id % 500));
        return r;
    }

    private static ResultadoViajeUnificado viaje(final String id, final String entidad,
                                                 final int dia, final long... ids)
    {
        final ResultadoViajeUnificado v = new ResultadoViajeUnificado();
        v.setIdViaje(id);
        v.setEntidad(entidad);
        // A trip starts dia days after BASE and ends 4 hours later; each given id adds one
        // evidence reference.
        v.setInicio(BASE.plusDays(dia));
        v.setFin(BASE.plusDays(dia).plusHours(4));
        for(final long r : ids)
        {
            v.agregarEvidencia(ref(r), 25);
        }
        return v;
    }

    /**
     * Always JOSE against JUAN from BASE to BASE + 4 hours, whatever trips are named; callers
     * change the entities where needed.
     */
    private static ResultadoCoincidenciaViajeAnalitico coincidencia(final String id,
                                                                    final String a,
                                                                    final String b)
    {
        final ResultadoCoincidenciaViajeAnalitico r = new ResultadoCoincidenciaViajeAnalitico();
        r.setId(id);
        r.setEntidadA("JOSE");
        r.setEntidadB("JUAN");
        r.setViajeA(a);
        r.setViajeB(b);
        r.setDesde(BASE);
        r.setHasta(BASE.plusHours(4));
        return r;
    }

    private static SolicitudEvidenciaCartograficaAnalitica solicitud()
    {
        final SolicitudEvidenciaCartograficaAnalitica r = new SolicitudEvidenciaCartograficaAnalitica();
        // Every request starts as a trip route, so later checks can tell whether the service kept
        // or changed that type.
        r.setTipo(TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE);
        return r;
    }

    public static void main(final String[] args)
    {
        // a and b fall on day 0, c and d on day 3, and the unrelated trip on day 1 with the single
        // event 99.
        final ResultadoViajeUnificado a = viaje("V-U-0003", "JOSE", 0, 10L, 11L);
        final ResultadoViajeUnificado b = viaje("V-U-0004", "JUAN", 0, 20L, 21L);
        final ResultadoViajeUnificado c = viaje("V-U-0011", "JOSE", 3, 30L, 31L);
        final ResultadoViajeUnificado d = viaje("V-U-0012", "JUAN", 3, 40L, 41L);
        final ResultadoViajeUnificado ajeno = viaje("V-U-0099", "JOSE", 1, 99L);
        final List<ResultadoViajeUnificado> todos = Arrays.asList(a, b, c, d, ajeno);

        /* Primera coincidencia activa sus dos recorridos, sin agregar el evento ajeno. */
        final ResultadoCoincidenciaViajeAnalitico primera = coincidencia("VC-1", a.getIdViaje(), b.getIdViaje());
        primera.agregarReferencia(ref(10L));
        primera.agregarReferencia(ref(20L));
        final SolicitudEvidenciaCartograficaAnalitica par = solicitud();
        // All five trips are offered, so only the coincidence's own trip ids can narrow the
        // selection.
        final boolean ok = ServicioMapaCoincidenciasViajes.preparar(
                primera, par, todos, Collections.emptyList());
        verificar(ok && par.getTipo() == TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE,
                "coincidencia activa recorridos de ambos viajes");
        // 4 references = 2 evidence refs each for a and b; event 99 must be absent, and each trip
        // must appear under its drawing-group key.
        verificar(par.getReferenciasRegistros().size() == 4
                && !par.getIdsEventos().contains(Integer.valueOf(99))
                && ContextoSegmentacionRecorridoAnalitico.gruposPara(par, "G:11").contains(a.getIdViaje())
                && ContextoSegmentacionRecorridoAnalitico.gruposPara(par, "G:21").contains(b.getIdViaje()),
                "par conserva sólo sus dos viajes y sus grupos de dibujo");

        /* Un patrón activa todos los viajes de todas sus ocurrencias, con fechas diferentes. */
        final ResultadoCoincidenciaViajeAnalitico segunda = coincidencia("VC-2", c.getIdViaje(), d.getIdViaje());
        final ResultadoPatronViajesCoincidentesAnalitico patron = new ResultadoPatronViajesCoincidentesAnalitico();
        patron.setId("PATRON-1");
        patron.agregarOcurrencia(primera);
        patron.agregarOcurrencia(segunda);
        final SolicitudEvidenciaCartograficaAnalitica conjunto = solicitud();
        // The two occurrences name four trips on two dates, so the expected count is 4.
        final int cantidad = ServicioMapaCoincidenciasViajes.prepararPatron(
                patron, conjunto, todos, Collections.emptyList());
        verificar(cantidad == 4
                && conjunto.getTipo() == TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE,
                "patrón muestra cuatro viajes de dos ocurrencias");
        // 8 references = 4 trips × 2 refs, none from the unrelated trip.
        verificar(conjunto.getReferenciasRegistros().size() == 8
                && !conjunto.getIdsEventos().contains(Integer.valueOf(99)),
                "patrón no agrega actividad ajena a sus ocurrencias");
        // Bounds span from a's start on day 0 to d's end on day 3 + 4 hours, and a per-trip query
        // context must be attached.
        verificar(conjunto.getDesde().equals(a.getInicio()) && conjunto.getHasta().equals(d.getFin())
                && ContextoConsultaReferenciasSolicitud.obtener(conjunto) != null,
                "patrón conserva extremos temporales y consulta exacta por viaje");
        verificar(ContextoSegmentacionRecorridoAnalitico.gruposPara(conjunto, "G:31")
                .contains(c.getIdViaje())
                && ContextoSegmentacionRecorridoAnalitico.gruposPara(conjunto, "G:41")
                .contains(d.getIdViaje()),
                "patrón separa recorridos de fechas distintas");

        /* La misma ocurrencia repetida no duplica viajes. */
        patron.agregarOcurrencia(coincidencia("VC-3", a.getIdViaje(), b.getIdViaje()));
        final SolicitudEvidenciaCartograficaAnalitica repetido = solicitud();
        verificar(ServicioMapaCoincidenciasViajes.prepararPatron(
                patron, repetido, todos, Collections.emptyList()) == 4,
                "deduplicación por entidad e identificador de viaje");

        /* Un grupo activa los tres recorridos, sin datos ajenos. */
        final ResultadoViajeUnificado tercero = viaje("V-U-0005", "ANA", 0, 50L, 51L);
        final ResultadoCoincidenciaViajeAnalitico ca = coincidencia("VC-4", a.getIdViaje(), tercero.getIdViaje());
        ca.setEntidadB("ANA");
        final ResultadoCoincidenciaViajeAnalitico cb = coincidencia("VC-5", b.getIdViaje(), tercero.getIdViaje());
        cb.setEntidadA("JUAN");
        cb.setEntidadB("ANA");
        final ResultadoGrupoViajesCoincidentesAnalitico grupo = new ResultadoGrupoViajesCoincidentesAnalitico();
        grupo.setId("GRUPO-1");
        grupo.agregarCoincidencia(primera);
        grupo.agregarCoincidencia(ca);
        grupo.agregarCoincidencia(cb);
        final SolicitudEvidenciaCartograficaAnalitica grupoMapa = solicitud();
        // The list leaves out c and d but keeps the unrelated trip; 3 trips × 2 refs gives the
        // expected 6 references.
        final int viajesGrupo = ServicioMapaCoincidenciasViajes.prepararGrupo(
                grupo, grupoMapa, Arrays.asList(a, b, tercero, ajeno),
                Collections.emptyList());
        verificar(viajesGrupo == 3 && grupoMapa.getReferenciasRegistros().size() == 6
                && grupoMapa.getTipo() == TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE
                && !grupoMapa.getIdsEventos().contains(Integer.valueOf(99))
                && ContextoSegmentacionRecorridoAnalitico.gruposPara(grupoMapa, "G:50")
                        .contains(tercero.getIdViaje()),
                "grupo de 3 entidades conserva 3 viajes reproducibles, sin datos ajenos");

        /* Sin el recorrido relacionado, la acción no crea un mapa parcial ni ficticio. */
        final SolicitudEvidenciaCartograficaAnalitica incompleto = solicitud();
        // With only a supplied, b cannot be found, so preparar must return false and the request
        // must take the COINCIDENCIA_ESPACIO_TEMPORAL type instead of a route.
        verificar(!ServicioMapaCoincidenciasViajes.preparar(
                primera, incompleto, Collections.singletonList(a),
                Collections.emptyList())
                && incompleto.getTipo() == TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIO_TEMPORAL,
                "falla sin crear recorrido ficticio cuando falta un viaje");

        // Both figures are the same counter, for example "OK 9/9" when all nine checks pass.
        System.out.println("HF15NH: OK " + correctas + "/" + correctas);
    }
}
