/*
 * Runs five checks in a fixed order on the analytic map model. They cover mixed reference
 * requests, text round-trips of references, telling plain points from coverage records, exact
 * references kept in a cell, and trimming a long trip's sample. Each check builds model objects by
 * hand, asserts through exigir and finishes with pasar, which bumps the shared ok counter. The
 * first failed assertion throws and ends the whole run, so the summary line prints only after all
 * five have passed.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioAnalisisEspacialMovilidadUnificado;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Pruebas de contratos del mapa analítico unificado (HF38 parte 8C9).
 */
public final class Prueba_014_MapaAnaliticoUnificado_V751 {

    /**
     * Count of passed checks, incremented only by pasar and read once for the summary.
     */
    private int ok;

    public static void main(String[] args) {
        new Prueba_014_MapaAnaliticoUnificado_V751().ejecutar();
    }

    /**
     * No check catches exceptions, so a failure here skips every check listed after it.
     */
    private void ejecutar() {
        probarSolicitudMixta();
        probarPersistenciaReferenciasMixtas();
        probarResolucionDistinguePuntoYCobertura();
        probarCeldaConservaReferenciaExacta();
        probarViajeLargoConservaOrigenYDestino();

        // This line is reached only when no check threw, so it reports 5/5 whenever it prints.
        System.out.println("HF38 PARTE 8C9 - MAPA ANALITICO UNIFICADO: "
                + ok + "/5 OK");
    }

    private void probarSolicitudMixta() {
        // Builds one reference from each origin, call data by event id and an external source by
        // source id plus record id, so the request holds both kinds at once.
        ReferenciaRegistroAnalitico general = general(123L);
        ReferenciaRegistroAnalitico externa = otra(7L, 99L);

        SolicitudEvidenciaCartograficaAnalitica solicitud =
                new SolicitudEvidenciaCartograficaAnalitica();
        solicitud.agregarReferencia(general);
        solicitud.agregarReferencia(externa);

        exigir(solicitud.tieneReferencias(),
                "La solicitud debe conservar referencias.");
        exigir(solicitud.tieneReferenciasOtrasFuentes(),
                "Debe detectar evidencia externa.");
        // The literal 123 boxes to an Integer, so this passes only if getIdsEventos holds an
        // element equal to Integer 123.
        exigir(solicitud.getIdsEventos().contains(123),
                "Debe conservar id_evento GENERAL.");

        pasar("Solicitud cartográfica mixta GENERAL + OTRAS FUENTES");
    }

    private void probarPersistenciaReferenciasMixtas() {
        EvidenciaCartograficaAnalitica evidencia =
                new EvidenciaCartograficaAnalitica();
        evidencia.agregarReferencia(general(321L));
        evidencia.agregarReferencia(otra(8L, 88L));

        // Serializes the references to a single text value and loads that value into a fresh
        // instance, so the size check below compares the rebuilt list against the two original
        // references.
        String csv = evidencia.getReferenciasRegistrosCsv();
        EvidenciaCartograficaAnalitica reconstruida =
                new EvidenciaCartograficaAnalitica();
        reconstruida.setReferenciasRegistrosCsv(csv);

        // The expected tokens are G:321 for the event-based reference and O:8:88 for source 8,
        // record 88; the checks only look for these substrings.
        exigir(csv.contains("G:321"),
                "Debe persistir la referencia GENERAL.");
        exigir(csv.contains("O:8:88"),
                "Debe persistir la referencia OTRAS.");
        // A size of 2 shows that both references, including the one with a source id, came back
        // from the text.
        exigir(reconstruida.getReferenciasAnaliticas().size() == 2,
                "Las referencias CART deben reconstruirse sin perder el repositorio.");

        pasar("Persistencia CART de referencias genéricas");
    }

    private void probarResolucionDistinguePuntoYCobertura() {
        // The record has coordinates plus radius, azimuth and horizontal aperture, while punto
        // below has coordinates only.
        RegistroCartograficoAnalitico cobertura =
                new RegistroCartograficoAnalitico();
        cobertura.setIdEvento(11L);
        cobertura.setLatitud(-34.6);
        cobertura.setLongitud(-58.4);
        cobertura.setRadioCoberturaKm(2.0);
        cobertura.setAzimut(90.0);
        cobertura.setAperturaHorizontal(120.0);

        RegistroCartograficoAnalitico punto =
                new RegistroCartograficoAnalitico();
        punto.setOrigenDatos(
                OrigenRegistroAnalitico.OTRAS_FUENTES);
        punto.setIdFuenteOtra(5L);
        punto.setIdRegistroOtraFuente(55L);
        punto.setLatitud(-24.2);
        punto.setLongitud(-65.3);

        ResultadoResolucionCartograficaAnalitica resultado =
                new ResultadoResolucionCartograficaAnalitica();
        // Set to 2 to match the two records added next.
        resultado.setReferenciasSolicitadas(2);
        resultado.agregar(cobertura);
        resultado.agregar(punto);

        // Both records count toward geography, but only the one carrying the coverage fields
        // should count toward coverage, hence 2 and 1.
        exigir(resultado.getConGeografia() == 2,
                "Coordenadas solas deben seguir siendo representables como punto.");
        exigir(resultado.getConCobertura() == 1,
                "Sólo el registro técnicamente completo debe producir cobertura.");

        pasar("Punto geográfico y cobertura técnica se distinguen correctamente");
    }

    private void probarCeldaConservaReferenciaExacta() {
        ResultadoCeldaUnificada celda = new ResultadoCeldaUnificada();
        celda.agregarEvidencia(otra(19L, 1901L), 12);

        exigir(celda.getEvidenciasMuestra().size() == 1,
                "La celda debe conservar una muestra cartográfica trazable.");
        ReferenciaRegistroAnalitico ref =
                celda.getEvidenciasMuestra().get(0);
        // Calling equals on the expected Long means a null id from the getter makes the check fail
        // instead of throwing NullPointerException.
        exigir(Long.valueOf(19L).equals(ref.getIdFuenteOtra())
                        && Long.valueOf(1901L).equals(ref.getIdRegistroOtraFuente()),
                "La evidencia externa debe conservar id_fuente + id_registro.");

        pasar("Geografía unificada conserva referencia exacta");
    }

    /**
     * Builds 300 consecutive observations for one number. The resulting trip has more points than
     * the 256 a map sample may hold, so the sample has to be trimmed.
     */
    private void probarViajeLargoConservaOrigenYDestino() {
        ConfiguracionUniversoAnalitico cfg =
                new ConfiguracionUniversoAnalitico();
        cfg.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        cfg.setIncluirTodasFuentesOtras(true);
        cfg.setVentanaTemporalMinutos(10);
        cfg.setRecurrenciaMinima(1);

        List<ObservacionEspacialUnificada> observaciones =
                new ArrayList<ObservacionEspacialUnificada>();
        LocalDateTime inicio =
                LocalDateTime.of(2026, 9, 13, 0, 0);
        DateTimeFormatter fmt =
                DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

        // With i running from 0 to 299, record ids and order values run from 1 to 300, which gives
        // the first and last ids checked below.
        for (int i = 0; i < 300; i++) {
            ObservacionEspacialUnificada o =
                    new ObservacionEspacialUnificada();
            o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
            o.setIdFuenteOtra(77L);
            o.setIdRegistroOtraFuente(i + 1L);
            o.setOrden(i + 1L);
            o.setNumeroA("5491100000001");
            o.setOrigenNormalizado("5491100000001");
            // The observations are one minute apart, well inside the 10-minute window set above,
            // and the time is passed as text in the dd/MM/yyyy HH:mm:ss pattern.
            o.setFechaHora(inicio.plusMinutes(i).format(fmt));
            o.setCelda("RUTA-" + (i + 1));
            o.setLocalidad("TRAMO " + (i + 1));
            o.setProvincia("PRUEBA");
            // Latitude moves 0.01 degrees per step, from -30.0 at i=0 to about -27.01 at i=299,
            // while longitude stays fixed, so each point lies in a distinct place along one line.
            o.setLatitud(Double.toString(-30.00 + i * 0.01));
            o.setLongitud("-64.0");
            o.setRadioCobertura("2");
            o.setAzimut("0");
            o.setAperturaHorizontal("120");
            observaciones.add(o);
        }

        // An empty immutable list is passed as the second argument, so only the built observations
        // feed the analysis.
        ResultadoEspacialMovilidadUnificado resultado =
                new ServicioAnalisisEspacialMovilidadUnificado()
                        .analizarObservaciones(cfg,
                                java.util.List.of(), observaciones);

        exigir(!resultado.getViajes().isEmpty(),
                "Debe existir el viaje sintético.");
        ResultadoViajeUnificado viaje =
                resultado.getViajes().get(0);
        java.util.List<ReferenciaRegistroAnalitico> muestra =
                viaje.getEvidenciasMuestra();

        // With 300 inputs, this cap forces the sample to be reduced.
        exigir(muestra.size() <= 256,
                "El mapa no debe recibir una cantidad ilimitada de puntos.");
        // Because exigir throws on an empty sample here, the get(size - 1) call below never runs
        // on an empty list.
        exigir(!muestra.isEmpty()
                && Long.valueOf(1L).equals(muestra.get(0).getIdRegistroOtraFuente()),
                "El muestreo debe conservar el origen real del viaje.");
        exigir(Long.valueOf(300L).equals(
                muestra.get(muestra.size() - 1).getIdRegistroOtraFuente()),
                "El muestreo debe conservar el destino real del viaje.");

        pasar("Viaje largo muestreado conserva origen y destino");
    }

    /**
     * Builds a reference from the call, SMS and GPRS origin, identified only by its event id.
     */
    private ReferenciaRegistroAnalitico general(long idEvento) {
        ReferenciaRegistroAnalitico r =
                new ReferenciaRegistroAnalitico();
        r.setOrigenDatos(
                OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(idEvento);
        return r;
    }

    /**
     * Builds an external-source reference, identified by the pair of source id and record id.
     */
    private ReferenciaRegistroAnalitico otra(long fuente, long registro) {
        ReferenciaRegistroAnalitico r =
                new ReferenciaRegistroAnalitico();
        r.setOrigenDatos(
                OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(fuente);
        r.setIdRegistroOtraFuente(registro);
        return r;
    }

    /**
     * Throws IllegalStateException with the given message, which stops the whole run because no
     * caller catches it.
     */
    private void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }

    /**
     * Counts the passed check and prints its name.
     */
    private void pasar(String nombre) {
        ok++;
        System.out.println("[ OK ] " + nombre);
    }
}
