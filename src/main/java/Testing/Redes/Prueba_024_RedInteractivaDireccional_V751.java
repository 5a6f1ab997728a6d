/*
 * Console test for the visual relational network, made of four independent checks that `main` runs
 * in sequence. The first builds a network from a synthetic analysis result and checks that traffic
 * in both directions with one contact is counted per direction on a single edge. The second
 * filters a hand-built network with and without a contact limit. The third drives a zoomable Swing
 * panel with mouse events on the event dispatch thread. The fourth checks the six-argument edge
 * constructor. Every failed expectation throws `IllegalStateException` through `exigir`, so the
 * final OK line is printed only when all four checks pass.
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

import VeldaVik.view.PanelImagenZoomable;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public final class Prueba_024_RedInteractivaDireccional_V751
{
    /**
     * Order matters only for reporting: the first check that throws stops `main`, and the later
     * checks do not run.
     */
    public static void main(String[] args) throws Exception
    {
        probarDireccionalidadSeparadaYHoja();
        probarTodosLosContactosSinTruncamiento();
        probarZoomPanYViewport();

        probarConstructorHistoricoDeArista();
        System.out.println("HF40 PARTE 4B - RED INTERACTIVA DIRECCIONAL: OK");
    }

    /**
     * Builds one analyzed entity and one external contact with 11 call ids. For ids 1 to 4 the
     * entity number is the origin, and for ids 5 to 11 the contact is the origin. The checks then
     * require one edge carrying 4 outgoing and 7 incoming events, marked `BIDIRECCIONAL`, whose
     * contact node is still a leaf.
     */
    private static void probarDireccionalidadSeparadaYHoja()
    {
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

        EntidadAnalitica entidad = new EntidadAnalitica();
        entidad.setIdAbonado(1L);
        entidad.setNumeroPrincipal("2615550101");
        // The normalized key is stored together with the raw form, and the same raw string is used
        // as origin or destination in the synthetic events below.
        entidad.agregarNumeroConocido(
                normalizador.normalizar("2615550101"),
                "2615550101");

        // The contact keeps both forms: the normalized key is the counterpart key, and the visible
        // form is the string the events carry.
        String contactoVisible = "1155550102";
        String contactoClave =
                normalizador.normalizar(contactoVisible);

        ResultadoContactoPorAbonadoAnalitico contacto =
                new ResultadoContactoPorAbonadoAnalitico();

        contacto.setIdEntidad(1L);
        contacto.setEntidadVisible(
                entidad.getEtiquetaVisible());
        contacto.setClaveContraparte(contactoClave);
        contacto.setContraparteVisible(contactoVisible);
        contacto.setTipoContraparte(
                ResultadoContactoPorAbonadoAnalitico
                        .TipoContraparte
                        .CONTACTO_EXTERNO);
        contacto.setClasificacion(
                ResultadoContactoPorAbonadoAnalitico
                        .ClasificacionContacto
                        .EXCLUSIVO);

        List<EventoAnalitico> eventos =
                new ArrayList<>();

        // One counter is shared by both loops, so the ids never collide: 1 to 4 go one way and 5
        // to 11 the other. Each id is both registered on the contact and added as an event, which
        // keeps the two lists matched.
        int id = 1;

        // Entity number as origin and contact as destination; the test expects these 4 to count as
        // outgoing.
        for (int i = 0; i < 4; i++)
        {
            contacto.registrarEvento(
                    id,
                    TipoEventoAnalisis.LLAMADA,
                    null);

            eventos.add(
                    evento(
                            id,
                            "2615550101",
                            contactoVisible));

            id++;
        }

        // Origin and destination are reversed here; the test expects these 7 to count as incoming.
        for (int i = 0; i < 7; i++)
        {
            contacto.registrarEvento(
                    id,
                    TipoEventoAnalisis.LLAMADA,
                    null);

            eventos.add(
                    evento(
                            id,
                            contactoVisible,
                            "2615550101"));

            id++;
        }

        ResultadoAnalisisRelacional relacional =
                new ResultadoAnalisisRelacional();

        relacional.setContactosPorAbonado(
                Arrays.asList(contacto));

        ResultadoAnalisisBase resultado =
                new ResultadoAnalisisBase();

        resultado.setEntidades(
                Arrays.asList(entidad));
        resultado.setRelacional(relacional);
        resultado.setEventos(eventos);

        ServicioRedRelacionalIntegradaVisual servicio =
                new ServicioRedRelacionalIntegradaVisual();

        RedRelacionalIntegradaVisual red =
                servicio.construir(resultado);

        // Traffic in both directions must still collapse into a single edge rather than one edge
        // per direction.
        exigir(
                red.getAristas().size() == 1,
                "Debe existir una única relación con el contacto");

        RedRelacionalIntegradaVisual.Arista arista =
                red.getAristas().get(0);

        exigir(
                arista.getEventosSalientes() == 4,
                "Debe conservar 4 eventos salientes");

        exigir(
                arista.getEventosEntrantes() == 7,
                "Debe conservar 7 eventos entrantes");

        // With 4 outgoing and 7 incoming, neither direction is zero, so the test requires
        // `BIDIRECCIONAL` rather than either single direction.
        exigir(
                arista.getSentido()
                        == RedRelacionalIntegradaVisual
                        .SentidoRelacion
                        .BIDIRECCIONAL,
                "La relación 4/7 debe ser bidireccional");

        // Finds the contact node by its "C:" key prefix, the same prefix used for contact keys in
        // the next check. It takes the first match; if there is none the variable stays null and
        // the next check fails.
        RedRelacionalIntegradaVisual.Nodo nodoContacto =
                null;

        for (RedRelacionalIntegradaVisual.Nodo nodo
                : red.getNodos())
        {
            if (nodo != null
                    && nodo.getClave()
                    .startsWith("C:"))
            {
                nodoContacto = nodo;
                break;
            }
        }

        // Having two-way traffic must not remove the leaf status of a contact that connects to
        // only one entity.
        exigir(
                nodoContacto != null
                        && nodoContacto.isHoja(),
                "El contacto debe seguir siendo hoja aunque exista ida y vuelta");

        // Only a lower bound is checked, so other bidirectional leaves in the network would not
        // fail this check.
        exigir(
                red.getCantidadHojasBidireccionales()
                        >= 1,
                "La hoja bidireccional debe conservar su clasificación estructural");
    }

    /**
     * Hand-builds a star: central node "A:1" with degree 100, plus 100 contacts "C:1" to "C:100"
     * whose event count equals their index. Filtering with an unlimited contact count must keep
     * all 101 nodes and 100 edges. A limit of 20 must keep 21 nodes and 20 edges.
     */
    private static void probarTodosLosContactosSinTruncamiento()
    {
        RedRelacionalIntegradaVisual completa =
                new RedRelacionalIntegradaVisual();

        RedRelacionalIntegradaVisual.Nodo central =
                new RedRelacionalIntegradaVisual.Nodo(
                        "A:1",
                        "Abonado",
                        RedRelacionalIntegradaVisual
                                .TipoNodo
                                .ABONADO_ANALIZADO);

        central.setGrado(100);

        completa.agregarNodo(central);

        for (int i = 1; i <= 100; i++)
        {
            RedRelacionalIntegradaVisual.Nodo contacto =
                    new RedRelacionalIntegradaVisual.Nodo(
                            "C:" + i,
                            "Contacto " + i,
                            RedRelacionalIntegradaVisual
                                    .TipoNodo
                                    .CONTACTO_EXCLUSIVO);

            // Each contact gets a different count from 1 to 100, so the contacts are never tied on
            // event count.
            contacto.setEventos(i);
            contacto.setGrado(1);

            completa.agregarNodo(contacto);

            // Uses the ten-argument constructor, passing `i`, `i` and 0 with direction `SALIENTE`,
            // so every edge is one-way from the central node.
            completa.agregarArista(
                    new RedRelacionalIntegradaVisual.Arista(
                            "A:1",
                            contacto.getClave(),
                            RedRelacionalIntegradaVisual
                                    .TipoArista
                                    .CONTACTO,
                            i,
                            i,
                            0,
                            RedRelacionalIntegradaVisual
                                    .SentidoRelacion
                                    .SALIENTE,
                            "Contacto exclusivo"));
        }

        ServicioRedRelacionalIntegradaVisual servicio =
                new ServicioRedRelacionalIntegradaVisual();

        ConfiguracionRedRelacionalVisual todos =
                new ConfiguracionRedRelacionalVisual();

        // `Integer.MAX_VALUE` serves as the no-limit setting; with 100 contacts, no limit should
        // cut anything.
        todos.setMaximoContactos(Integer.MAX_VALUE);

        RedRelacionalIntegradaVisual sinTruncar =
                servicio.filtrar(completa, todos);

        exigir(
                sinTruncar.getNodos().size() == 101,
                "Todos los contactos debe conservar 100 contactos más el abonado");

        exigir(
                sinTruncar.getAristas().size() == 100,
                "Todos los contactos no debe truncar relaciones por Top N");

        ConfiguracionRedRelacionalVisual top20 =
                new ConfiguracionRedRelacionalVisual();

        // A limit below the 100 contacts present, so the result must be cut down to exactly 20
        // contacts plus the subscriber node.
        top20.setMaximoContactos(20);

        RedRelacionalIntegradaVisual acotada =
                servicio.filtrar(completa, top20);

        exigir(
                acotada.getNodos().size() == 21,
                "El Top 20 histórico debe seguir limitando a 20 contactos más el abonado");

        exigir(
                acotada.getAristas().size() == 20,
                "El Top 20 debe conservar exactamente 20 relaciones de contacto");
    }

    /**
     * Runs the Swing checks synchronously on the event dispatch thread via `invokeAndWait`. Any
     * `Throwable` raised inside is stored and rethrown on the calling thread after the wait, so
     * failures still abort `main`. A `RuntimeException`, including the `IllegalStateException`
     * from `exigir`, is rethrown as is; anything else is wrapped.
     */
    private static void probarZoomPanYViewport()
            throws Exception
    {
        // A one-element array, because a lambda can only capture effectively final locals but may
        // still write into an array they reference.
        final Throwable[] fallo =
                new Throwable[1];

        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                PanelImagenZoomable panel =
                        new PanelImagenZoomable();

                // The 1200 x 900 image is much larger than the 320 x 220 viewport, so scrolling
                // depends on the zoomed content size.
                panel.setIcon(
                        new ImageIcon(
                                new BufferedImage(
                                        1200,
                                        900,
                                        BufferedImage.TYPE_INT_ARGB)));

                JScrollPane scroll =
                        new JScrollPane(panel);

                scroll.setPreferredSize(
                        new Dimension(320, 220));

                // No window is shown, so the size is set directly and `doLayout` lays out the
                // viewport and scroll bars before their ranges are read.
                scroll.setSize(320, 220);
                scroll.doLayout();

                double zoomInicial =
                        panel.getZoomActual();

                // A wheel event at panel point (160, 110) of type unit scroll, with scroll amount
                // 1 and wheel rotation -1. In AWT a negative rotation means the wheel moved up,
                // away from the user.
                panel.dispatchEvent(
                        new MouseWheelEvent(
                                panel,
                                MouseWheelEvent.MOUSE_WHEEL,
                                System.currentTimeMillis(),
                                0,
                                160,
                                110,
                                0,
                                false,
                                MouseWheelEvent
                                        .WHEEL_UNIT_SCROLL,
                                1,
                                -1));

                exigir(
                        panel.getZoomActual()
                                > zoomInicial,
                        "Rueda arriba debe aumentar el zoom");

                // Preferred width above the image's 1200 pixels shows that the zoom factor
                // enlarged the panel's size, not just its painting.
                exigir(
                        panel.getPreferredSize()
                                .width > 1200,
                        "El zoom debe ampliar el tamaño lógico del contenido");

                // A scroll bar maximum greater than its visible amount means the view can actually
                // move on that axis.
                exigir(
                        scroll.getHorizontalScrollBar()
                                .getMaximum()
                                > scroll.getHorizontalScrollBar()
                                .getVisibleAmount(),
                        "El contenido ampliado debe habilitar desplazamiento horizontal");

                exigir(
                        scroll.getVerticalScrollBar()
                                .getMaximum()
                                > scroll.getVerticalScrollBar()
                                .getVisibleAmount(),
                        "El contenido ampliado debe habilitar desplazamiento vertical");

                // The view starts at (100, 80), so it is not at the origin before the drag.
                scroll.getViewport()
                        .setViewPosition(
                                new Point(100, 80));

                Point antes =
                        scroll.getViewport()
                                .getViewPosition();

                // Press at (160, 110), drag to (120, 80), release. The cursor moves by (-40, -30)
                // in component coordinates, and the screen coordinates 500,500 to 460,470 carry
                // the same delta.
                panel.dispatchEvent(
                        new MouseEvent(
                                panel,
                                MouseEvent.MOUSE_PRESSED,
                                System.currentTimeMillis(),
                                MouseEvent.BUTTON1_DOWN_MASK,
                                160,
                                110,
                                500,
                                500,
                                1,
                                false,
                                MouseEvent.BUTTON1));

                panel.dispatchEvent(
                        new MouseEvent(
                                panel,
                                MouseEvent.MOUSE_DRAGGED,
                                System.currentTimeMillis(),
                                MouseEvent.BUTTON1_DOWN_MASK,
                                120,
                                80,
                                460,
                                470,
                                0,
                                false,
                                0));

                panel.dispatchEvent(
                        new MouseEvent(
                                panel,
                                MouseEvent.MOUSE_RELEASED,
                                System.currentTimeMillis(),
                                0,
                                120,
                                80,
                                460,
                                470,
                                1,
                                false,
                                MouseEvent.BUTTON1));

                Point despues =
                        scroll.getViewport()
                                .getViewPosition();

                // The drag moved the cursor left and up, and the test expects the view position to
                // grow. Either axis is enough, which tolerates a view already clamped on one axis.
                exigir(
                        despues.x > antes.x
                                || despues.y > antes.y,
                        "El arrastre debe desplazar el viewport");

                // Whatever zoom the wheel produced, restoring must bring the factor back to 1.0
                // within a 0.0001 tolerance.
                panel.restaurarZoom();

                exigir(
                        Math.abs(
                                panel.getZoomActual()
                                        - 1.0)
                                < 0.0001,
                        "Restaurar zoom debe volver exactamente a 100 %");
            }
            catch (Throwable ex)
            {
                fallo[0] = ex;
            }
        });

        // Rethrows on the calling thread here, because an exception inside the `invokeAndWait`
        // lambda would otherwise be swallowed by the catch above.
        if (fallo[0] != null)
        {
            if (fallo[0] instanceof RuntimeException)
            {
                throw (RuntimeException) fallo[0];
            }

            throw new RuntimeException(fallo[0]);
        }
    }

    /**
     * The six-argument constructor takes one event count. Passing 5 with `SALIENTE`, the test
     * requires a total of 5, with all 5 outgoing and 0 incoming.
     */
    private static void probarConstructorHistoricoDeArista()
    {
        RedRelacionalIntegradaVisual.Arista historica =
                new RedRelacionalIntegradaVisual.Arista(
                        "A",
                        "B",
                        RedRelacionalIntegradaVisual
                                .TipoArista
                                .CONTACTO,
                        5,
                        RedRelacionalIntegradaVisual
                                .SentidoRelacion
                                .SALIENTE,
                        "Histórica");

        exigir(
                historica.getEventos() == 5,
                "El constructor histórico debe conservar el total");

        exigir(
                historica.getEventosSalientes() == 5
                        && historica.getEventosEntrantes() == 0,
                "El constructor histórico unidireccional debe seguir siendo compatible");
    }

    /**
     * Wraps a bare `EventoCelda` with the given id, origin and destination into an
     * `EventoAnalitico` typed as a call. The id must match one registered on the contact for the
     * event to belong to that relation in these tests.
     */
    private static EventoAnalitico evento(
            int id,
            String origen,
            String destino)
    {
        EventoCelda e =
                new EventoCelda();

        e.setIdEvento(id);
        e.setOrigen(origen);
        e.setDestino(destino);

        EventoAnalitico a =
                new EventoAnalitico();

        a.setEvento(e);
        a.setTipoAnalitico(
                TipoEventoAnalisis.LLAMADA);

        return a;
    }

    /**
     * Shared assertion helper that throws `IllegalStateException` carrying the message when the
     * condition is false.
     */
    private static void exigir(
            boolean condicion,
            String mensaje)
    {
        if (!condicion)
        {
            throw new IllegalStateException(mensaje);
        }
    }
}
