/*
 * Runs five checks of ServicioAnalisisEspacialMovilidadUnificado.analizarObservaciones, in the
 * order fixed by ejecutar. Each check builds a configuration and a small list of spatial
 * observations, calls the service, and asserts on the coincidences, trips, transitions and alert
 * counts it returns. Most checks use cfgOtras for an other-sources configuration with a ten-minute
 * window, and otra builds every other-source observation. A failed expectation throws from exigir
 * and stops the run, so later checks never execute. Each check that completes increments the
 * shared ok counter, which the summary prints against five.
 */
package Testing.Mapas;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioAnalisisEspacialMovilidadUnificado;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Valideya eti 8C4 Ezpazio + Mobilidade analizeko erregela determinatuak. */
public final class Prueba_008_EspacioMovilidadUnificado_V751 {

    /**
     * One service instance is shared by all five checks; each call gets its own configuration,
     * entity list and observations.
     */
    private final ServicioAnalisisEspacialMovilidadUnificado servicio = new ServicioAnalisisEspacialMovilidadUnificado();
    /**
     * Only pasar increments this, so it counts checks that reached their end; after a failure the
     * exception ends the run before the summary line prints.
     */
    private int ok;

    public static void main(String[] args) {
        new Prueba_008_EspacioMovilidadUnificado_V751().ejecutar();
    }

    private void ejecutar() {
        probarMismaCeldaTienePrioridad();
        probarCoberturasSuperpuestasEnCeldasDistintas();
        probarViajeConHuecosNoObservados();
        probarAlertaCompatibilidadEspacioTemporal();
        probarCruceGeneralOtrasConTrazabilidadMixta();
        // The denominator five is written by hand to match the five calls above, so it must change
        // if a check is added or removed.
        System.out.println("HF38 PARTE 8C4 - ESPACIO Y MOVILIDAD: " + ok + "/5 OK");
    }

    private void probarMismaCeldaTienePrioridad() {
        ConfiguracionUniversoAnalitico cfg = cfgOtras(10);
        // Both observations have the same cell, coordinates and 5 km radius, two minutes apart and
        // inside the ten-minute window; with 360-degree aperture the sectors are full circles, so
        // the pair would also qualify as overlapping coverage.
        List<ObservacionEspacialUnificada> obs = Arrays.asList(
                otra(1, 101, "5491111111111", "12/09/2026 10:00:00", "A1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 5.0, 0.0, 360.0),
                otra(1, 102, "5492222222222", "12/09/2026 10:02:00", "A1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 5.0, 180.0, 360.0));
        ResultadoEspacialMovilidadUnificado r = servicio.analizarObservaciones(cfg, Collections.emptyList(), obs);
        exigir(r.getCoincidenciasMismaCeldaTotales() == 1L, "La misma celda debe producir una coincidencia.");
        // Together with the same-cell count of one, this checks that the same pair is not counted
        // a second time as overlapping coverage.
        exigir(r.getCoincidenciasSuperposicionTotales() == 0L, "La misma celda no debe duplicarse como cobertura superpuesta.");
        exigir(r.getCoincidencias().size() == 1 && r.getCoincidencias().get(0).getTipo() == TipoCoincidenciaEspacialUnificada.MISMA_CELDA, "El tipo resultante debe ser MISMA_CELDA.");
        pasar("Misma celda tiene prioridad sobre superposición");
    }

    private void probarCoberturasSuperpuestasEnCeldasDistintas() {
        ConfiguracionUniversoAnalitico cfg = cfgOtras(10);
        // Cells B1 and B2 share a longitude, and their latitudes differ by 0.0192 degrees, about
        // 2.1 km at 111 km per degree; that is below the 10 km sum of the two radii, so the
        // circles intersect three minutes apart.
        List<ObservacionEspacialUnificada> obs = Arrays.asList(
                otra(2, 201, "5491111111111", "12/09/2026 11:00:00", "B1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 5.0, 0.0, 360.0),
                otra(3, 301, "5492222222222", "12/09/2026 11:03:00", "B2", "San Salvador de Jujuy", "Jujuy", -24.2050, -65.2995, 5.0, 180.0, 360.0));
        ResultadoEspacialMovilidadUnificado r = servicio.analizarObservaciones(cfg, Collections.emptyList(), obs);
        exigir(r.getCoincidenciasMismaCeldaTotales() == 0L, "Celdas distintas no deben registrarse como misma celda.");
        exigir(r.getCoincidenciasSuperposicionTotales() == 1L, "Las coberturas técnicas intersectadas deben detectarse automáticamente.");
        exigir(r.getCoincidencias().size() == 1 && r.getCoincidencias().get(0).getTipo() == TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS, "El tipo resultante debe ser COBERTURAS_SUPERPUESTAS.");
        pasar("Coberturas superpuestas automáticas");
    }

    private void probarViajeConHuecosNoObservados() {
        ConfiguracionUniversoAnalitico cfg = cfgOtras(10);
        String n = "5493888888888";
        // One number appears at three places with gaps of 12 and 24 hours; the assertions require
        // both gaps to be reported as unobserved intervals and at least two legs.
        List<ObservacionEspacialUnificada> obs = Arrays.asList(
                otra(4, 401, n, "10/09/2026 06:00:00", "JUJ-01", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 3.0, 0.0, 120.0),
                otra(5, 501, n, "10/09/2026 18:00:00", "BUE-01", "Buenos Aires", "Buenos Aires", -34.6037, -58.3816, 3.0, 0.0, 120.0),
                otra(6, 601, n, "11/09/2026 18:00:00", "USH-01", "Ushuaia", "Tierra del Fuego", -54.8019, -68.3030, 3.0, 0.0, 120.0));
        ResultadoEspacialMovilidadUnificado r = servicio.analizarObservaciones(cfg, Collections.emptyList(), obs);
        exigir(!r.getViajes().isEmpty(), "Debe inferirse un viaje relevante para la entidad repetida.");
        // Only the first trip is inspected; the emptiness check above makes this get(0) valid.
        ResultadoViajeUnificado v = r.getViajes().get(0);
        exigir(v.getTramos() >= 2 && v.getHitos().size() >= 3, "El viaje debe conservar la secuencia Jujuy-Buenos Aires-Ushuaia.");
        exigir(v.getIntervalosSinObservacion() >= 2, "Los intervalos extensos deben quedar explícitos como huecos sin observación.");
        exigir(v.getDistanciaAcumuladaKm() > 1000.0, "La distancia acumulada debe reflejar un desplazamiento interprovincial extenso.");
        pasar("Viaje inferido con huecos no observados");
    }

    private void probarAlertaCompatibilidadEspacioTemporal() {
        ConfiguracionUniversoAnalitico cfg = cfgOtras(10);
        String n = "5493777777777";
        // Latitudes differ by about 30.6 degrees, roughly 3400 km, while 3 km radii shorten that
        // by at most 6 km; covering it in one sixth of an hour needs about 20000 km/h, well above
        // the 1300 km/h the check demands.
        List<ObservacionEspacialUnificada> obs = Arrays.asList(
                otra(7, 701, n, "12/09/2026 12:00:00", "JUJ-X", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 3.0, 0.0, 120.0),
                otra(8, 801, n, "12/09/2026 12:10:00", "USH-X", "Ushuaia", "Tierra del Fuego", -54.8019, -68.3030, 3.0, 0.0, 120.0));
        ResultadoEspacialMovilidadUnificado r = servicio.analizarObservaciones(cfg, Collections.emptyList(), obs);
        exigir(r.getAlertasCompatibilidad() >= 1L, "Un salto extraordinariamente rápido debe requerir revisión de compatibilidad.");
        // The check requires the anomalous transition to still be listed, not only counted as an
        // alert.
        exigir(!r.getTransiciones().isEmpty(), "La transición debe mantenerse aunque sea anómala; no debe descartarse.");
        ResultadoTransicionMovilidadUnificada t = r.getTransiciones().get(0);
        exigir(t.getAlertasCompatibilidad() >= 1L && t.getVelocidadMinimaMaximaKmh() > 1300.0, "Debe conservarse la velocidad mínima necesaria y la alerta descriptiva.");
        pasar("Alerta de compatibilidad espacio-temporal");
    }

    private void probarCruceGeneralOtrasConTrazabilidadMixta() {
        // This configuration is built by hand instead of by cfgOtras: universe AMBOS, subscriber
        // 77 selected, all other sources included, and no minimum recurrence set here.
        ConfiguracionUniversoAnalitico cfg = new ConfiguracionUniversoAnalitico();
        cfg.setUniversoDatos(UniversoDatosAnalisis.AMBOS);
        cfg.agregarIdAbonado(77L);
        cfg.setIncluirTodasFuentesOtras(true);
        cfg.setVentanaTemporalMinutos(10);
        EntidadAnalitica abonado = new EntidadAnalitica();
        abonado.setIdAbonado(77L);
        abonado.setNumeroPrincipal("5491100000077");
        abonado.setAliasDescriptivo("ABONADO 77");
        // The general-side record is identified by idAbonado and idEvento rather than source and
        // registry ids, and its coordinate fields are given directly as strings.
        ObservacionEspacialUnificada general = new ObservacionEspacialUnificada();
        general.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        general.setIdAbonado(77L);
        general.setIdEvento(9001L);
        general.setFechaHora("12/09/2026 20:00:00");
        general.setCelda("MIX-01");
        general.setLocalidad("Buenos Aires");
        general.setProvincia("Buenos Aires");
        general.setLatitud("-34.6037");
        general.setLongitud("-58.3816");
        general.setRadioCobertura("4");
        general.setAzimut("0");
        general.setAperturaHorizontal("360");
        // Same cell MIX-01 and coordinates as the general record, three minutes later, so the two
        // origins can meet in one coincidence.
        ObservacionEspacialUnificada externa = otra(99, 9901, "5491199999999", "12/09/2026 20:03:00", "MIX-01", "Buenos Aires", "Buenos Aires", -34.6037, -58.3816, 4.0, 180.0, 360.0);
        ResultadoEspacialMovilidadUnificado r = servicio.analizarObservaciones(cfg, Collections.singletonList(abonado), Arrays.asList(general, externa));
        exigir(r.getCoincidenciasMismaCeldaTotales() == 1L, "GENERAL y OTRAS FUENTES deben poder coincidir espacialmente.");
        // Reading get(0) is valid only because the line above demanded exactly one same-cell
        // coincidence.
        ResultadoCoincidenciaEspacialUnificada c = r.getCoincidencias().get(0);
        boolean hayGeneral = false;
        boolean hayOtras = false;
        for (ReferenciaRegistroAnalitico ref : c.getEvidenciasMuestra()) {
            // With |= a flag stays true once any reference matches; comparing through
            // Long.valueOf(...).equals avoids unboxing a null id on the reference.
            hayGeneral |= ref.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS && Long.valueOf(9001L).equals(ref.getIdEvento());
            hayOtras |= ref.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES && Long.valueOf(99L).equals(ref.getIdFuenteOtra()) && Long.valueOf(9901L).equals(ref.getIdRegistroOtraFuente());
        }
        exigir(hayGeneral && hayOtras, "La coincidencia mixta debe conservar id_evento y id_fuente+id_registro.");
        pasar("Cruce GENERAL + OTRAS FUENTES con trazabilidad mixta");
    }

    /**
     * Shared setup for the first four checks: other-sources universe, all sources included, the
     * given window in minutes, and minimum recurrence 1.
     */
    private ConfiguracionUniversoAnalitico cfgOtras(int ventanaMinutos) {
        ConfiguracionUniversoAnalitico cfg = new ConfiguracionUniversoAnalitico();
        cfg.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        cfg.setIncluirTodasFuentesOtras(true);
        cfg.setVentanaTemporalMinutos(ventanaMinutos);
        cfg.setRecurrenciaMinima(1);
        return cfg;
    }

    /**
     * The registry id is also used as orden, and the number fills both numeroA and the normalized
     * origin; numeric coordinates, radius, azimuth and aperture pass through Double.toString
     * because these setters are called with strings.
     */
    private ObservacionEspacialUnificada otra(long fuente, long registro, String numero, String fecha, String celda, String localidad, String provincia, double lat, double lon, double radioKm, double azimut, double apertura) {
        ObservacionEspacialUnificada o = new ObservacionEspacialUnificada();
        o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        o.setIdFuenteOtra(fuente);
        o.setIdRegistroOtraFuente(registro);
        o.setOrden(registro);
        o.setNumeroA(numero);
        o.setOrigenNormalizado(numero);
        o.setDescripcionFuente("FUENTE " + fuente);
        o.setFechaHora(fecha);
        o.setCelda(celda);
        o.setLocalidad(localidad);
        o.setProvincia(provincia);
        o.setLatitud(Double.toString(lat));
        o.setLongitud(Double.toString(lon));
        o.setRadioCobertura(Double.toString(radioKm));
        o.setAzimut(Double.toString(azimut));
        o.setAperturaHorizontal(Double.toString(apertura));
        return o;
    }

    private void exigir(boolean condicion, String mensaje) {
        // Throwing rather than returning a flag means the first unmet expectation aborts ejecutar
        // before the summary.
        if (!condicion) throw new IllegalStateException(mensaje);
    }
    private void pasar(String nombre) {
        ok++;
        System.out.println("[ OK ] " + nombre);
    }
}
