/*
 * Verifies the integrated 360 map's player and export only by searching source text, without
 * compiling or running any of it. main locates the project root, reads five source and form files
 * as UTF-8, and asserts that specific identifiers and call fragments are present, or in one case
 * absent. Each exigir throws AssertionError on the first unmet group. The closing line prints only
 * if all five groups pass.
 */
package Testing.Mapas;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Verifica que el reproductor y la exportacion del Mapa 360 existan desde el
 * fuente visible y se apoyen en sidecars del proyecto.
 *
 * @version 7.5.1
 */
public final class Prueba_011_Mapa360IntegradoExportacionReproductor_V751 {

    private Prueba_011_Mapa360IntegradoExportacionReproductor_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Every path below is resolved against this root, so the run fails early if the root
        // cannot be found.
        Path raiz = localizarRaiz();
        String form = leer(raiz.resolve("BELDELOR/Pantalla_Principal.form"));
        String principal = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        String sidecar = leer(raiz.resolve("Controladores/ControladorMapa360Integrado.java"));
        String estado = leer(raiz.resolve("Modelo/Analisis/EstadoMapaAnaliticoIntegrado360.java"));

        // The form must declare the player panel, play/pause button, time slider, trail and speed
        // combos, and the export button with its label.
        exigir(form.contains("panelReproductorMapa360Analisis")
                && form.contains("btnPlayPausaMapa360Analisis")
                && form.contains("sliderTiempoMapa360Analisis")
                && form.contains("cmbRastroMapa360Analisis")
                && form.contains("cmbVelocidadMapa360Analisis")
                && form.contains("btnExportarMapa360Analisis")
                && form.contains("EXPORTAR MAPA..."),
                "El mapa integrado 360 debe exponer reproductor y exportación desde .form.");

        // The player must use a Timer inside ControladorMapa360Integrado, and the main screen must
        // construct that class by its fully qualified name.
        exigir(sidecar.contains("setLimiteRecorridoAnalitico")
                && sidecar.contains("setModoRastroAnalitico")
                && sidecar.contains("seleccionarRegistro(")
                && sidecar.contains("new Timer(")
                && principal.contains("new Controladores.ControladorMapa360Integrado("),
                "El reproductor 360 debe operar sobre MapaPreviewPanel mediante un sidecar no visual.");

        // The controller must publish map state with both evidence types and the shared
        // client-property key.
        exigir(controlador.contains("publicarEstadoMapa360(")
                && controlador.contains("TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE")
                && controlador.contains("TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS")
                && controlador.contains("EstadoMapaAnaliticoIntegrado360.CLIENT_PROPERTY"),
                "El mapa 360 no publica un snapshot seguro para reproductor/exportación.");

        // Both the current and the legacy export calls must appear in the integrated controller.
        exigir(sidecar.contains("DialogoExportacionMapaAnaliticoContextual.mostrar")
                && sidecar.contains("ServicioExportacionMapaAnaliticoContextual")
                && sidecar.contains("servicio.exportar(")
                && sidecar.contains("servicio.exportarLegacy(")
                ,
                "El mapa 360 no reutiliza la exportación cartográfica analítica unificada.");

        // The last condition requires publicarEstadoMapa360 not to be public, while the
        // controlador.contains("publicarEstadoMapa360(") check above requires it to exist.
        exigir(estado.contains("public final class EstadoMapaAnaliticoIntegrado360")
                && estado.contains("CLIENT_PROPERTY")
                && estado.contains("ResultadoResolucionCartograficaAnalitica")
                && estado.contains("SolicitudEvidenciaCartograficaAnalitica")
                && !controlador.contains("public void publicarEstadoMapa360"),
                "La integración 360 debe mantenerse en sidecars y helpers privados.");

        System.out.println("BELDELOR 7.5.1 PARTE 15AE - MAPA 360 INTEGRADO: OK 5/5");
    }

    /**
     * Walks from the absolute working directory up through at most seven ancestors (eight checks)
     * looking for the main form file. Example: run from root/a/b, the root is found on the third
     * iteration. getParent returning null at the filesystem top also ends the loop.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.form"))) {
                return actual;
            }
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    /**
     * Reads the whole file at once; a missing file surfaces as the IOException from
     * Files.readAllBytes, such as NoSuchFileException.
     */
    private static String leer(Path ruta) throws Exception {
        return new String(Files.readAllBytes(ruta), StandardCharsets.UTF_8);
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
