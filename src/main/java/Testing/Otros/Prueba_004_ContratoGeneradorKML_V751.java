/*
 * Builds one cell event with coordinates, azimuth, coverage radius and aperture, wraps it without
 * context, and feeds it to both KML generation paths using a default export configuration. The
 * string result must contain the azimuth LineString, its LINEA_AZIMUT data marker and the antenna
 * coordinate. The streaming result is written to a StringWriter with a temporary working directory
 * and must contain the LineString and a Polygon. Each passed check is counted and printed, and the
 * first failure throws AssertionError, with the temporary directory deleted even then.
 */
package Testing.Otros;

import Renvatix.ConfiguracionExportacionKMZ;
import Renvatix.GeneradorKML;
import Renvatix.ResultadoExportacionKMZ;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

/**
 * Verificación ejecutable y liviana del contrato generado por GeneradorKML.
 */
public final class Prueba_004_ContratoGeneradorKML_V751 {

    /**
     * Incremented by each passing check; because failures throw, the final count/count line prints
     * only when every check passed.
     */
    private static int comprobaciones = 0;

    private Prueba_004_ContratoGeneradorKML_V751() {
    }

    public static void main(String[] args) throws Exception {
        EventoCelda evento = new EventoCelda();
        evento.setOrden(1);
        evento.setIdCelda("TEST-AZ-090");
        evento.setLatitud("-34.600000");
        evento.setLongitud("-58.400000");
        evento.setAzimut("90");
        evento.setRadioCobertura("5");
        evento.setApertura("120");
        evento.setInicio("01/01/2026 12:00:00");

        ConfiguracionExportacionKMZ config = ConfiguracionExportacionKMZ.crearPorDefecto("BELDELOR 15CU");
        GeneradorKML generador = new GeneradorKML();
        List<ContextoEventoKMZ> contextos = List.of(ContextoEventoKMZ.sinContexto(evento));

        String kml = generador.generarKMLContextual(
                contextos,
                config,
                new ResultadoExportacionKMZ());

        comprobar(kml.contains("<LineString>"), "generarKMLContextual conserva LineString de azimut");
        comprobar(kml.contains("LINEA_AZIMUT"), "ExtendedData documenta la línea de azimut");
        // KML writes coordinates as longitude, latitude, altitude, so the event's latitude -34.6
        // and longitude -58.4 appear in reverse order, with eight decimals and altitude 0.
        comprobar(kml.contains("-58.40000000,-34.60000000,0"),
                "la línea de azimut nace en la coordenada de antena");

        // Working directory for the streaming writer; it is removed in the finally block whether
        // or not the checks pass.
        File trabajo = Files.createTempDirectory("beldelor_15crb_").toFile();
        try {
            StringWriter writer = new StringWriter();
            generador.escribirKMLContextual(
                    contextos,
                    config,
                    new ResultadoExportacionKMZ(),
                    writer,
                    trabajo);

            comprobar(writer.toString().contains("<LineString>"),
                    "escribirKMLContextual conserva LineString de azimut");
            comprobar(writer.toString().contains("<Polygon>"),
                    "escribirKMLContextual conserva el sector de cobertura");
        } finally {
            eliminarRecursivo(trabajo);
        }

        System.out.println("BELDELOR 7.5.1 PARTE 15CU - KMZ CONTEXTUAL + AZIMUT: OK "
                + comprobaciones + "/" + comprobaciones);
    }

    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError("FALLÓ: " + mensaje);
        }
        comprobaciones++;
        System.out.println("OK " + comprobaciones + " - " + mensaje);
    }

    /**
     * Deletes children before their directory, because File.delete fails on a directory that is
     * not empty; a null listing is skipped, and a null or missing path does nothing.
     */
    private static void eliminarRecursivo(File archivo) {
        if (archivo == null || !archivo.exists()) {
            return;
        }
        if (archivo.isDirectory()) {
            File[] hijos = archivo.listFiles();
            if (hijos != null) {
                for (File hijo : hijos) {
                    eliminarRecursivo(hijo);
                }
            }
        }
        archivo.delete();
    }
}
