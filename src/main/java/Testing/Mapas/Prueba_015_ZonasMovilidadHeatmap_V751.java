/*
 * Checks the spatial summary and heatmap work in two ways: at run time, through a DTO's accessors
 * and the metrics cache, and by scanning project source text for required and forbidden strings.
 * CacheMetricasEspacialesAnalisis is registered with a result object and queried with the same
 * instance, so the metrics travel beside ResultadoEspacialMovilidadUnificado rather than inside
 * it. The text checks read files relative to the root that localizarRaiz finds by looking for the
 * main form file. main counts each check after it returns, and any failure throws AssertionError
 * first, so the printed count is five only on a full pass.
 */
package Testing.Mapas;

import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.PuntoCalorEspacialUnificado;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;

import Servicios.CacheMetricasEspacialesAnalisis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Verificaciones de Parte 2A: sidecars espaciales sin ampliar DTOs, UI declarada y gráficos sin consultas. */
public final class Prueba_015_ZonasMovilidadHeatmap_V751 {

    private Prueba_015_ZonasMovilidadHeatmap_V751() {
    }

    public static void main(String[] args) throws Exception {
        int ok = 0;
        probarContratoHistoricoCelda();
        ok++;
        probarSidecarEspacial();
        ok++;
        Path raiz = localizarRaiz();
        probarFormulario(raiz);
        ok++;
        probarControladorYMotor(raiz);
        ok++;
        probarGraficosSinConsultas(raiz);
        ok++;
        System.out.println("HF40 PARTE 2A - ZONAS + MOVILIDAD + HEATMAP: OK | comprobaciones=" + ok);
    }

    /**
     * Sets fields on ResultadoCeldaUnificada and reads two of them back to confirm its existing
     * setter and getter pairs still hold values.
     */
    private static void probarContratoHistoricoCelda() {
        ResultadoCeldaUnificada c = new ResultadoCeldaUnificada();
        c.setCelda("83000001");
        c.setLocalidad("CORDOBA");
        c.setProvincia("CORDOBA");
        c.setObservaciones(7L);
        verificar(c.getObservaciones() == 7L && "CORDOBA".equals(c.getLocalidad()),
                "ResultadoCeldaUnificada debe conservar su contrato histórico.");
    }

    private static void probarSidecarEspacial() {
        PuntoCalorEspacialUnificado punto = new PuntoCalorEspacialUnificado(-34.6037, -58.3816, 7L, 4L, 3L);
        ResultadoEspacialMovilidadUnificado resultado = new ResultadoEspacialMovilidadUnificado();
        MetricasEspacialesVisualesUnificadas metricas = new MetricasEspacialesVisualesUnificadas();
        metricas.setPuntosMapaCalor(Arrays.asList(punto));
        metricas.setCantidadCeldasUbicaciones(12);
        metricas.setCantidadViajesRelevantes(3);
        Map<String, Long> localidades = new LinkedHashMap<>();
        localidades.put("CABA", 7L);
        metricas.setObservacionesPorLocalidad(localidades);
        // The metrics are registered against this resultado instance and obtener is called with
        // the same object, so retrieval goes through that key and not through a field of the
        // result.
        CacheMetricasEspacialesAnalisis.registrar(resultado, metricas);
        MetricasEspacialesVisualesUnificadas recuperadas = CacheMetricasEspacialesAnalisis.obtener(resultado);
        // Each value set above is read back, including the observation count of 7 passed to the
        // point's constructor.
        verificar(recuperadas != null
                        && recuperadas.getPuntosMapaCalor().size() == 1
                        && recuperadas.getPuntosMapaCalor().get(0).getObservaciones() == 7L
                        && recuperadas.getCantidadCeldasUbicaciones() == 12
                        && recuperadas.getCantidadViajesRelevantes() == 3
                        && recuperadas.getObservacionesPorLocalidad().get("CABA") == 7L,
                "El sidecar debe conservar el resumen espacial sin ampliar el DTO histórico.");
    }

    /**
     * The checks match raw substrings of the form file, so component names and tab titles must
     * appear exactly as written, accents included.
     */
    private static void probarFormulario(Path raiz) throws Exception {
        String form = leer(raiz.resolve("BELDELOR/Pantalla_Principal.form"));
        verificar(form.contains("name=\"panelResumenEspacialAnalisis\"")
                        && form.contains("name=\"panelMapaCalorEspacialAnalisis\"")
                        && form.contains("name=\"mapaCalorAnalisisPreviewPanel\"")
                        && form.contains("tabName=\"Resumen espacial\"")
                        && form.contains("tabName=\"Mapa de calor\"")
                        && form.contains("MAPA DE CALOR ANALÍTICO · CONCENTRACIÓN ESPACIAL"),
                "Las vistas visuales deben permanecer declaradas en Pantalla_Principal.form.");
    }

    private static void probarControladorYMotor(Path raiz) throws Exception {
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        String servicio = leer(raiz.resolve("Servicios/ServicioAnalisisEspacialMovilidadUnificado.java"));
        String modeloEspacial = leer(raiz.resolve("Modelo/Analisis/ResultadoEspacialMovilidadUnificado.java"));
        String modeloCelda = leer(raiz.resolve("Modelo/Analisis/ResultadoCeldaUnificada.java"));
        // contains and its negation match anywhere in the text, comments included, so the
        // forbidden setter calls must not appear in any form in the service or model sources.
        verificar(controlador.contains("CacheMetricasEspacialesAnalisis")
                        && controlador.contains("setMostrarCoberturas(false)")
                        && controlador.contains("setMostrarEtiquetas(false)")
                        && servicio.contains("construirPuntoCalor()")
                        && servicio.contains("CacheMetricasEspacialesAnalisis.registrar")
                        && !servicio.contains("r.setCantidadCeldasUbicaciones(")
                        && !servicio.contains("r.setPuntosMapaCalor(")
                        && !modeloEspacial.contains("setCantidadCeldasUbicaciones")
                        && !modeloCelda.contains("setLatitud(Double"),
                "El heatmap debe usar sidecars sin ampliar contratos binarios históricos.");
    }

    private static void probarGraficosSinConsultas(Path raiz) throws Exception {
        String graficos = leer(raiz.resolve("Herramientas/GeneradorGraficosAnalisis.java"));
        // Besides the four chart titles, the generator source must reference the cache and must
        // not mention ConexionSQLite or PreparedStatement anywhere.
        verificar(graficos.contains("TOP CELDAS / UBICACIONES")
                        && graficos.contains("TOP LOCALIDADES")
                        && graficos.contains("TOP PROVINCIAS")
                        && graficos.contains("DISTRIBUCIÓN DE MOVILIDAD")
                        && graficos.contains("CacheMetricasEspacialesAnalisis")
                        && !graficos.contains("ConexionSQLite")
                        && !graficos.contains("PreparedStatement"),
                "Los gráficos espaciales deben reutilizar el resultado/sidecar y no consultar Base de Datos.");
    }

    private static Path localizarRaiz() {
        // Starts at the working directory and checks it and up to seven ancestors. Past the
        // filesystem root getParent returns null, which also ends the loop.
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.form"))) {
                return actual;
            }
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    private static String leer(Path ruta) throws Exception {
        // Decoding as UTF-8 keeps accented text such as ANALÍTICO intact for the contains checks.
        return new String(Files.readAllBytes(ruta), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
