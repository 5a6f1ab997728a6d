/*
 * Builds a single-entity exploration result in SEPARADO mode and registers a visual-metrics
 * profile for it in a cache keyed by that same result object. It then renders an interactive
 * dashboard and checks its raster size, its number of navigation regions and which destinations
 * the regions point to. Finally it reads the cached profile back to confirm the cell, locality and
 * direction counts and discards the cache entry. Metrics are registered before rendering, and the
 * same `resultado` instance must be used for registering, reading and discarding because it is the
 * cache key.
 */
package Testing.ReferenciasReportes;

import Herramientas.GeneradorGraficosAnalisisDirigido360;

import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ResultadoContactoEntidad360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoViajeEntidad360;

import Servicios.CacheMetricasVisualesDirigidas360;
import Servicios.MetricasVisualesDirigidas360;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test entry point with no instances; any failed check throws an AssertionError and stops the run
 * at that point.
 */
public final class Prueba_006_GraficosDirigidosInteractivos_V751
{
    private Prueba_006_GraficosDirigidosInteractivos_V751()
    {
    }

    public static void main(String[] args)
    {
        ResultadoExploracionEntidad360 resultado = construirResultado();
        registrarMetricas(resultado);

        GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360 render =
                GeneradorGraficosAnalisisDirigido360.generarTableroInteractivo(
                        resultado,
                        0,
                        1800,
                        1750
                );

        verificar(
                render != null
                        && render.getIcono() != null,
                "Debe generarse el raster interactivo."
        );
        verificar(
                render.getIcono().getIconWidth() == 1800
                        && render.getIcono().getIconHeight() == 1750,
                "El tablero interactivo debe conservar el "
                        + "tamaño ampliado 1800x1750."
        );
        verificar(
                render.getRegiones().size() >= 20,
                "El tablero debe exponer regiones "
                        + "de navegación para KPI y "
                        + "paneles gráficos."
        );

        // One flag per destination group; each is set by the loop below and checked after it.
        boolean contacto = false;
        boolean tiempo = false;
        boolean movilidad = false;
        boolean identidad = false;
        boolean comparador = false;

        for (GeneradorGraficosAnalisisDirigido360
                .RegionInteraccionDirigida360 r : render.getRegiones())
        {
            // Null entries in the region list are skipped rather than failing the run.
            if (r == null)
            {
                continue;
            }

            switch (r.getDestino())
            {
                case CONTACTO:
                    // Contact regions count only when their key equals the exact contact key set
                    // in `construirResultado`, so the check proves there is a region tied to that
                    // specific contact.
                    contacto |= "CONTACTO X".equals(r.getClave());
                    break;

                case TIEMPO:
                    tiempo = true;
                    break;

                case MOVILIDAD:
                    movilidad = true;
                    break;

                case IDENTIDAD:
                    identidad = true;
                    break;

                case COMPARADOR:
                    comparador = true;
                    break;
            }
        }

        verificar(
                contacto,
                "El top de contactos debe conservar "
                        + "una región específica por contacto."
        );
        verificar(
                tiempo && movilidad && identidad && comparador,
                "Los principales grupos gráficos deben "
                        + "navegar a su resultado funcional."
        );

        // Reads profile 0 back from the cache entry that `registrarMetricas` created for this same
        // result object.
        MetricasVisualesDirigidas360.Perfil perfil =
                CacheMetricasVisualesDirigidas360.obtener(resultado)
                        .getPerfil(0);

        // The expected values are the ones `registrarMetricas` put in: CELDA-A 7, MENDOZA 7,
        // Salientes 6; `getOrDefault` with 0 makes a missing key fail the comparison instead of
        // throwing.
        verificar(
                perfil != null
                        && perfil.getPorCelda().getOrDefault(
                                "CELDA-A",
                                0L
                        ) == 7L
                        && perfil.getPorLocalidad()
                        .getOrDefault("MENDOZA", 0L) == 7L
                        && perfil.getPorDireccion()
                        .getOrDefault("Salientes", 0L) == 6L,
                "El sidecar 6D debe conservar recurrencia "
                        + "geográfica y direccionalidad "
                        + "sin DTO histórico."
        );

        // Removes the cache entry for this result once the checks have passed.
        CacheMetricasVisualesDirigidas360.descartar(resultado);

        System.out.println(
                "HF40 PARTE 6D - GRAFICOS DIRIGIDOS "
                        + "COMPLETOS E INTERACTIVOS: OK"
        );
    }

    /**
     * The counts agree with each other: contact 18 = 12 general + 6 other sources; entity 40 = 30
     * + 10, and calls, SMS, GPRS and other give 20 + 5 + 12 + 3 = 40; the 2 cells match CELDA-A
     * and CELDA-B used by the trip.
     */
    private static ResultadoExploracionEntidad360 construirResultado()
    {
        ResultadoContactoEntidad360 contacto =
                new ResultadoContactoEntidad360();

        contacto.setClave("CONTACTO X");
        contacto.setVisible("CONTACTO X");
        contacto.setRegistros(18L);
        contacto.setGeneral(12L);
        contacto.setOtrasFuentes(6L);

        ResultadoViajeEntidad360 viaje =
                new ResultadoViajeEntidad360();

        viaje.setDesde("CELDA-A");
        viaje.setHacia("CELDA-B");
        viaje.setDistanciaKm(125.5);
        viaje.setIntervaloSinObservacion(true);

        ResultadoEntidad360 entidad =
                new ResultadoEntidad360();

        entidad.setConsultaOriginal("2610000000");
        entidad.setEntidadVisible("2610000000");
        entidad.setRegistros(40L);
        entidad.setGeneral(30L);
        entidad.setOtrasFuentes(10L);
        entidad.setLlamadas(20L);
        entidad.setSms(5L);
        entidad.setGprs(12L);
        entidad.setOtros(3L);
        entidad.setDiasActivos(3);
        entidad.setCeldas(2);
        entidad.setLocalidades(1);
        entidad.setProvincias(1);
        entidad.setRelacionesDirectas(1L);
        entidad.setViajesTotales(1L);

        // `Arrays.asList` gives fixed-size single-element lists for contacts and trips.
        entidad.setContactos(Arrays.asList(contacto));
        entidad.setViajes(Arrays.asList(viaje));

        entidad.agregarImei("IMEI-1");
        entidad.agregarImsi("IMSI-1");
        entidad.agregarIp("10.0.0.1");

        ResultadoExploracionEntidad360 resultado =
                new ResultadoExploracionEntidad360();

        resultado.setModo(ModoExploracionEntidad360.SEPARADO);
        resultado.setEntidades(Arrays.asList(entidad));

        return resultado;
    }

    /**
     * The arrays follow day-of-week by hour-of-day shape: 24 hourly slots, 7 daily slots and a
     * 7x24 heat grid; the daily totals 4+8+12+5+6+3+2 and the dated totals 8+12+20 both add up to
     * 40, the entity's record count.
     */
    private static void registrarMetricas(
            ResultadoExploracionEntidad360 resultado)
    {
        long[] porHora = new long[24];
        porHora[9] = 8L;
        porHora[18] = 14L;

        long[] porDia = {4L, 8L, 12L, 5L, 6L, 3L, 2L};

        long[][] calor = new long[7][24];
        calor[1][9] = 8L;
        calor[2][18] = 12L;

        // LinkedHashMap keeps insertion order, so the dates, cells and directions keep the order
        // they are put in.
        Map<LocalDate, Long>
                fechas = new LinkedHashMap<>();
        fechas.put(LocalDate.of(2026, 9, 20), 8L);
        fechas.put(LocalDate.of(2026, 9, 21), 12L);
        fechas.put(LocalDate.of(2026, 9, 22), 20L);

        Map<String, Long> celdas =
                new LinkedHashMap<>();
        celdas.put("CELDA-A", 7L);
        celdas.put("CELDA-B", 3L);

        Map<String, Long> localidades =
                new LinkedHashMap<>();
        localidades.put("MENDOZA", 7L);

        Map<String, Long> provincias =
                new LinkedHashMap<>();
        provincias.put("MENDOZA", 10L);

        Map<String, Long> direcciones =
                new LinkedHashMap<>();
        direcciones.put("Salientes", 6L);
        direcciones.put("Entrantes", 4L);

        // The profile key is the same value set as the entity's query and visible identifier in
        // `construirResultado`.
        MetricasVisualesDirigidas360.Perfil perfil =
                new MetricasVisualesDirigidas360.Perfil(
                        "2610000000",
                        porHora,
                        porDia,
                        calor,
                        fechas,
                        celdas,
                        localidades,
                        provincias,
                        direcciones
                );

        CacheMetricasVisualesDirigidas360.registrar(
                resultado,
                new MetricasVisualesDirigidas360(
                        Arrays.asList(perfil)
                )
        );
    }

    /**
     * Unlike the checks in the other tests, it keeps no counters; it only throws an AssertionError
     * carrying the message when the condition is false.
     */
    private static void verificar(
            boolean condicion,
            String mensaje)
    {
        if (!condicion)
        {
            throw new AssertionError(mensaje);
        }
    }
}
