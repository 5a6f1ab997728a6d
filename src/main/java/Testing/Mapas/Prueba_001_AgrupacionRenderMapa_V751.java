/*
 * Exercises AgrupadorRepresentacionesMapa.reducirParaRender, which turns candidate coverage
 * polygons into the list actually drawn. It also exercises calcularOpacidad, which maps a
 * footprint's frequency to a fill opacity. main runs six checks in a fixed order, all on one
 * grouper instance. Each check builds polygons through crear, reduces them and asserts with
 * comprobar. comprobar throws AssertionError on the first false condition, so the closing summary
 * lines print only when all six pass. The polygon id built by crear, "P<event>|<subscriber>", is
 * what the selection test matches on.
 */
package Testing.Mapas;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.service.AgrupadorRepresentacionesMapa;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Prueba de agrupación visual para renderizado cartográfico. La huella ignora
 * ID Celda y abonado, y cambia con latitud, longitud, azimut, radio y apertura.
 */
public final class Prueba_001_AgrupacionRenderMapa_V751 {

    /**
     * Private constructor: the class is only run through its static main.
     */
    private Prueba_001_AgrupacionRenderMapa_V751() {
    }

    public static void main(String[] args) {
        AgrupadorRepresentacionesMapa agrupador = new AgrupadorRepresentacionesMapa();

        probarIdCeldaYContextoNoDeterminanRender(agrupador);
        probarSeleccionRepresentante(agrupador);
        probarParametrosTecnicosSiDeterminanRender(agrupador);
        probarConteoNoDuplicaMismoEventoPorContexto(agrupador);
        probarMezclaEquitativaColoresUnicos(agrupador);
        probarOpacidadLogaritmicaDesdeVeinte(agrupador);

        System.out.println("RESULTADO: PRUEBA DE AGRUPACION DE MAPA SUPERADA");
        System.out.println("Huella = lat + lon + azimut + radio + apertura: SI");
        System.out.println("ID Celda excluido de identidad gráfica: SI");
        System.out.println("Contexto/abonado excluido de identidad gráfica: SI");
        System.out.println("Mismo evento en varios contextos contado una vez: SI");
        System.out.println("Colores únicos de abonados combinados equitativamente: SI");
        System.out.println("Opacidad logarítmica 20 %-100 %: SI");
    }

    private static void probarIdCeldaYContextoNoDeterminanRender(
            AgrupadorRepresentacionesMapa agrupador
    ) {
        List<PoligonoCoberturaVP> candidatos = new ArrayList<PoligonoCoberturaVP>();
        // 70,000 polygons with distinct event ids and cell ids, alternating between two
        // subscribers, all with identical coordinates, azimuth, radius and aperture. All must
        // collapse into one footprint whose count is 70,000.
        for (int i = 1; i <= 70000; i++) {
            candidatos.add(crear(
                    i,
                    i % 2 == 0 ? "ABONADO_A" : "ABONADO_B",
                    "TXT_" + i,
                    -34.6037d,
                    -58.3816d,
                    120d,
                    1d,
                    120d
            ));
        }

        // An empty selection set, so the grouper chooses the representative itself.
        List<PoligonoCoberturaVP> render = agrupador.reducirParaRender(candidatos, Collections.<String>emptySet());
        comprobar(render.size() == 1, "70.000 eventos con la misma huella deben renderizar un sector, aunque cambien ID Celda y abonado.");
        comprobar(render.get(0).getCantidadAparicionesHuella() == 70000, "La huella debe conservar la frecuencia real de 70.000 eventos.");
    }

    private static void probarSeleccionRepresentante(AgrupadorRepresentacionesMapa agrupador) {
        List<PoligonoCoberturaVP> candidatos = new ArrayList<PoligonoCoberturaVP>();
        for (int i = 1; i <= 25; i++) {
            candidatos.add(crear(i, "ABONADO_" + i, "CELDA_" + i, -34.6037d, -58.3816d, 120d, 1d, 120d));
        }

        // The selection holds the id crear builds for event 25. The single survivor must be that
        // polygon, even though 24 others share its footprint.
        List<PoligonoCoberturaVP> seleccionado = agrupador.reducirParaRender(candidatos,
                Collections.singleton("P25|ABONADO_25"));
        comprobar(seleccionado.size() == 1 && "P25|ABONADO_25".equals(seleccionado.get(0).getId()),
                "La selección debe convertirse en representante visual de la huella.");
    }

    private static void probarParametrosTecnicosSiDeterminanRender(
            AgrupadorRepresentacionesMapa agrupador
    ) {
        List<PoligonoCoberturaVP> candidatos = new ArrayList<PoligonoCoberturaVP>();
        candidatos.add(crear(1, "ABONADO_A", "MISMO_ID", -34.6037d, -58.3816d, 120d, 1d, 120d));
        // Only the azimuth differs, 120 against 121, while the cell id is the same. This shows a
        // one-degree change is enough to split footprints.
        candidatos.add(crear(2, "ABONADO_A", "MISMO_ID", -34.6037d, -58.3816d, 121d, 1d, 120d));

        List<PoligonoCoberturaVP> render = agrupador.reducirParaRender(candidatos, Collections.<String>emptySet());
        comprobar(render.size() == 2, "Un cambio real de azimut debe generar otra huella aunque el ID Celda sea igual.");
    }

    private static void probarConteoNoDuplicaMismoEventoPorContexto(
            AgrupadorRepresentacionesMapa agrupador
    ) {
        // a and b share event id 55 but belong to different subscribers. The expected count of 1
        // means frequency counts distinct events, not polygons.
        PoligonoCoberturaVP a = crear(55, "ABONADO_A", "TXT_A", -34.6037d, -58.3816d, 120d, 1d, 120d);
        PoligonoCoberturaVP b = crear(55, "ABONADO_B", "TXT_B", -34.6037d, -58.3816d, 120d, 1d, 120d);

        List<PoligonoCoberturaVP> render = agrupador.reducirParaRender(Arrays.asList(a, b), Collections.<String>emptySet());
        comprobar(render.size() == 1, "La huella debe renderizarse una sola vez.");
        comprobar(render.get(0).getCantidadAparicionesHuella() == 1,
                "El mismo id_evento proyectado en dos abonados no debe inflar la frecuencia.");
    }

    private static void probarMezclaEquitativaColoresUnicos(
            AgrupadorRepresentacionesMapa agrupador
    ) {
        PoligonoCoberturaVP rojo = crear(701, "ABONADO_ROJO", "TXT_ROJO", -34.6037d, -58.3816d, 140d, 1d, 120d);
        rojo.setColorKml("ff0000ff");
        // The fill checked below comes from this style, built from pure red with the value 50
        // passed to desdeColor.
        rojo.setEstilo(EstiloPoligonoVP.desdeColor(new Color(255, 0, 0), 50));

        PoligonoCoberturaVP azul = crear(702, "ABONADO_AZUL", "TXT_AZUL", -34.6037d, -58.3816d, 140d, 1d, 120d);
        azul.setColorKml("ffff0000");
        azul.setEstilo(EstiloPoligonoVP.desdeColor(new Color(0, 0, 255), 50));

        List<PoligonoCoberturaVP> compartida = agrupador.reducirParaRender(Arrays.asList(rojo, azul),
                Collections.<String>emptySet());
        comprobar(compartida.size() == 1, "Dos abonados con una huella compartida deben renderizar un solo sector.");
        Color combinado = compartida.get(0).getEstilo().getRelleno();
        // The shared fill must be the unweighted average of the two colours: red (255+0)/2 = 127.5
        // and blue (0+255)/2 = 127.5, both expected as 128, and green 0.
        comprobar(combinado.getRed() == 128 && combinado.getGreen() == 0 && combinado.getBlue() == 128,
                "Rojo y azul deben mezclarse de forma equitativa, sin ponderar cantidad de eventos.");

        // Reuses the same rojo object that just took part in the shared reduction. The result must
        // still be pure red, not the purple mix.
        List<PoligonoCoberturaVP> filtrada = agrupador.reducirParaRender(Collections.singletonList(rojo),
                Collections.<String>emptySet());
        Color puro = filtrada.get(0).getEstilo().getRelleno();
        comprobar(puro.getRed() == 255 && puro.getGreen() == 0 && puro.getBlue() == 0,
                "Al quedar visible un solo abonado debe recuperarse su RGB puro.");
    }

    private static void probarOpacidadLogaritmicaDesdeVeinte(
            AgrupadorRepresentacionesMapa agrupador
    ) {
        List<PoligonoCoberturaVP> candidatos = new ArrayList<PoligonoCoberturaVP>();
        // Three separate footprints, told apart by coordinates and azimuth, with 1, 10 and 100
        // events. 100 is the highest frequency in this view.
        candidatos.add(crear(1, "A", "UNICA", -34.6d, -58.38d, 10d, 1d, 120d));
        for (int i = 1; i <= 10; i++) {
            candidatos.add(crear(100 + i, "B", "MEDIA_" + i, -34.61d, -58.39d, 20d, 1d, 120d));
        }
        for (int i = 1; i <= 100; i++) {
            candidatos.add(crear(1000 + i, "C", "MAX_" + i, -34.62d, -58.4d, 30d, 1d, 120d));
        }

        List<PoligonoCoberturaVP> render = agrupador.reducirParaRender(candidatos, Collections.<String>emptySet());
        comprobar(render.size() == 3, "Deben existir tres huellas distintas.");

        PoligonoCoberturaVP una = buscarPorCantidad(render, 1);
        PoligonoCoberturaVP diez = buscarPorCantidad(render, 10);
        PoligonoCoberturaVP cien = buscarPorCantidad(render, 100);
        comprobar(una != null && diez != null && cien != null, "Las frecuencias 1, 10 y 100 deben conservarse.");

        int alphaUna = una.getEstilo().getRelleno().getAlpha();
        int alphaDiez = diez.getEstilo().getRelleno().getAlpha();
        int alphaCien = cien.getEstilo().getRelleno().getAlpha();

        // 20 % of 255 is 51, the alpha expected for a footprint seen once.
        comprobar(alphaUna == 51, "Una aparición debe comenzar exactamente en 20 % de opacidad.");
        comprobar(alphaDiez > alphaUna && alphaDiez < alphaCien,
                "La frecuencia intermedia debe producir una opacidad intermedia.");
        // The footprint with the view's maximum count, 100 here, must be fully opaque.
        comprobar(alphaCien == 255, "La huella más frecuente de la vista debe alcanzar 100 % de opacidad.");
        // calcularOpacidad takes a count and the view's maximum and returns a percentage. A count
        // of 1 gives the 20 % floor and a count equal to the maximum gives 100.
        comprobar(agrupador.calcularOpacidad(1, 100) == 20, "El piso matemático debe ser 20 %.");
        comprobar(agrupador.calcularOpacidad(100, 100) == 100, "El máximo matemático debe ser 100 %.");
    }

    private static PoligonoCoberturaVP buscarPorCantidad(
            List<PoligonoCoberturaVP> poligonos,
            int cantidad
    ) {
        for (PoligonoCoberturaVP poligono : poligonos) {
            if (poligono != null && poligono.getCantidadAparicionesHuella() == cantidad) {
                return poligono;
            }
        }
        return null;
    }

    /**
     * Builds one candidate polygon for an event. Coordinates and technical values go into the
     * EventoCelda as text, and the subscriber goes into a bare context as both key and number. The
     * polygon id is "P<idEvento>|<abonado>" and the event id doubles as the order.
     */
    private static PoligonoCoberturaVP crear(
            int idEvento,
            String abonado,
            String idCelda,
            double lat,
            double lon,
            double azimut,
            double radioKm,
            double apertura
    ) {
        EventoCelda evento = new EventoCelda();
        evento.setIdEvento(idEvento);
        evento.setOrden(idEvento);
        evento.setIdCelda(idCelda);
        evento.setLatitud(String.valueOf(lat));
        evento.setLongitud(String.valueOf(lon));
        evento.setAzimut(String.valueOf(azimut));
        evento.setRadioCobertura(String.valueOf(radioKm));
        evento.setApertura(String.valueOf(apertura));

        ContextoEventoKMZ contexto = ContextoEventoKMZ.sinContexto(evento);
        contexto.setClaveAbonado(abonado);
        contexto.setNumeroAbonado(abonado);

        PoligonoCoberturaVP poligono = new PoligonoCoberturaVP(
                "P" + idEvento + "|" + abonado,
                idEvento,
                idEvento,
                idCelda,
                lat,
                lon,
                FuentePoligonoVP.OTRO,
                EstiloPoligonoVP.porDefecto(),
                Collections.emptyList(),
                contexto,
                "EVENTO|" + idEvento + "|" + abonado
        );
        // The footprint values azimuth, radius and aperture are set only through this call after
        // construction. The constructor receives only latitude and longitude.
        poligono.configurarHuellaTecnicaRender(azimut, radioKm, apertura);
        return poligono;
    }

    /**
     * Throws AssertionError with the given message when the condition is false, ending main at the
     * first failing expectation.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
