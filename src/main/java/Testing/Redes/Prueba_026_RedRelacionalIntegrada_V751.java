/*
 * Builds an analysis result with one entity and two external contacts and checks the network that
 * `construir` produces from it. The first contact has call 101 from the entity and call 102 back
 * to it; the second has only call 103 from the entity. The network must hold 3 nodes and 2 edges,
 * with both contacts counted as leaves and exactly one marked bidirectional. The same network is
 * then filtered twice: the `NUCLEO` view must keep only the analyzed subscriber, and the `HOJAS`
 * view must keep all 3 nodes, since the leaves stay with their analyzed anchor.
 */
package Testing.Redes;

import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisRelacional;
import Modelo.Analisis.ResultadoContactoPorAbonadoAnalitico;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.EventoCelda;

import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioRedRelacionalIntegradaVisual;

import java.util.Arrays;

public final class Prueba_026_RedRelacionalIntegrada_V751
{
    public static void main(String[] args)
    {
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

        EntidadAnalitica entidad = new EntidadAnalitica();
        entidad.setIdAbonado(1L);
        entidad.setNumeroPrincipal("2615550101");
        entidad.agregarNumeroConocido(normalizador.normalizar("2615550101"), "2615550101");

        // The ids 101 and 102 registered here match the two events between the entity and
        // 1155550102 added below.
        ResultadoContactoPorAbonadoAnalitico bidireccional = contacto(entidad,
                normalizador.normalizar("1155550102"), "1155550102", 101, 102);
        // A single id, 103, registered here; its event runs only from the entity, so this contact
        // has no incoming traffic.
        ResultadoContactoPorAbonadoAnalitico saliente = contacto(entidad,
                normalizador.normalizar("2615550103"), "2615550103", 103);

        ResultadoAnalisisRelacional relacional = new ResultadoAnalisisRelacional();
        relacional.setContactosPorAbonado(Arrays.asList(bidireccional, saliente));

        ResultadoAnalisisBase resultado = new ResultadoAnalisisBase();
        resultado.setEntidades(Arrays.asList(entidad));
        resultado.setRelacional(relacional);
        // These event ids must match the ids registered on the contacts. Event 101 goes out, 102
        // comes back and 103 goes out only, which gives one two-way leaf and one one-way leaf.
        resultado.setEventos(Arrays.asList(
                evento(101, "2615550101", "1155550102"),
                evento(102, "1155550102", "2615550101"),
                evento(103, "2615550101", "2615550103")));

        ServicioRedRelacionalIntegradaVisual servicio = new ServicioRedRelacionalIntegradaVisual();
        RedRelacionalIntegradaVisual red = servicio.construir(resultado);

        exigir(red.getNodos().size() == 3, "Debe haber un abonado y dos contactos");
        exigir(red.getAristas().size() == 2, "Debe haber dos relaciones visibles");
        exigir(red.getCantidadHojas() == 2, "Ambos contactos deben ser hojas");
        // Of the two leaves, only the contact with calls in both directions counts as a
        // bidirectional leaf.
        exigir(red.getCantidadHojasBidireccionales() == 1, "La hoja con ida y vuelta debe seguir siendo hoja y marcarse bidireccional");

        ConfiguracionRedRelacionalVisual nucleo = new ConfiguracionRedRelacionalVisual();
        nucleo.setVista(ConfiguracionRedRelacionalVisual.Vista.NUCLEO);
        RedRelacionalIntegradaVisual redNucleo = servicio.filtrar(red, nucleo);
        // Both contacts are leaves, so removing them leaves only the analyzed subscriber, and that
        // node must not be dropped.
        exigir(redNucleo.getNodos().size() == 1, "Núcleo sin hojas debe conservar al abonado analizado");

        ConfiguracionRedRelacionalVisual hojas = new ConfiguracionRedRelacionalVisual();
        hojas.setVista(ConfiguracionRedRelacionalVisual.Vista.HOJAS);
        RedRelacionalIntegradaVisual redHojas = servicio.filtrar(red, hojas);
        // All 3 nodes remain: the 2 leaves and the subscriber they connect to.
        exigir(redHojas.getNodos().size() == 3, "Vista hojas debe conservar hojas y su ancla analizada");
        System.out.println("HF40 PARTE 4A - RED RELACIONAL INTEGRADA Y ENTIDADES HOJA: OK");
    }

    /**
     * Builds an exclusive external contact for the given entity and registers each id as a call
     * with no further data. With no ids passed, no events are registered.
     */
    private static ResultadoContactoPorAbonadoAnalitico contacto(
            EntidadAnalitica entidad,
            String clave,
            String visible,
            int... ids)
    {
        ResultadoContactoPorAbonadoAnalitico c = new ResultadoContactoPorAbonadoAnalitico();
        c.setIdEntidad(entidad.getIdAbonado());
        c.setEntidadVisible(entidad.getEtiquetaVisible());
        c.setClaveContraparte(clave);
        c.setContraparteVisible(visible);
        c.setTipoContraparte(ResultadoContactoPorAbonadoAnalitico.TipoContraparte.CONTACTO_EXTERNO);
        c.setClasificacion(ResultadoContactoPorAbonadoAnalitico.ClasificacionContacto.EXCLUSIVO);
        for (int id : ids)
        {
            c.registrarEvento(id, TipoEventoAnalisis.LLAMADA, null);
        }
        return c;
    }

    /**
     * Wraps an `EventoCelda` with the given id, origin and destination into an `EventoAnalitico`
     * typed as a call.
     */
    private static EventoAnalitico evento(int id, String origen, String destino)
    {
        EventoCelda e = new EventoCelda();
        e.setIdEvento(id);
        e.setOrigen(origen);
        e.setDestino(destino);

        EventoAnalitico a = new EventoAnalitico();
        a.setEvento(e);
        a.setTipoAnalitico(TipoEventoAnalisis.LLAMADA);
        return a;
    }

    /**
     * Throws `IllegalStateException` with the message when the condition is false, which aborts
     * `main`.
     */
    private static void exigir(boolean condicion, String mensaje)
    {
        if (!condicion)
        {
            throw new IllegalStateException(mensaje);
        }
    }
}
