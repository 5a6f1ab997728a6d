/*
 * Renders the GeneradorGraficosAnalisisDirigido360 dashboard for one entity with one call and one
 * SMS, at 1550 by 1040. It then compares two pixels on opposite sides of the activity ring.
 */
package Herramientas;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class GeneradorGraficosAnalisisDirigido360Test {

    /**
     * With as many calls as SMS, the activity ring shows two halves of different colours. At
     * 1550x1040 the ring is 220 px wide and centred at (144, 334).
     */
    @Test
    void elAnilloDeActividadMuestraLlamadasYSmsEnMitadesDistintas() {
        ResultadoEntidad360 entidad = new ResultadoEntidad360();
        entidad.setEntidadVisible("1150000001");
        entidad.setRegistros(2L);
        entidad.setLlamadas(1L);
        entidad.setSms(1L);
        ResultadoExploracionEntidad360 explorador = new ResultadoExploracionEntidad360();
        explorador.setEntidades(List.of(entidad));

        BufferedImage imagen = (BufferedImage) GeneradorGraficosAnalisisDirigido360
                .generarTablero(explorador, 0, 1550, 1040).getImage();

        // The samples are 85 px left and right of the ring centre (144, 334), within the ring's
        // 110 px half-width. With equal calls and SMS they are expected to fall in different
        // halves, so their colours must differ.
        assertNotEquals(imagen.getRGB(144 + 85, 334), imagen.getRGB(144 - 85, 334));
    }
}
