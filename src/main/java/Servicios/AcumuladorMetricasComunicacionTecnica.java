/*
 * Accumulates communication metrics into one MetricasComunicacionTecnicaVisual, fed with either
 * EventoAnalitico items or RegistroAnaliticoUnificado records. Events only add to the general
 * count and, for calls, a duration. Records from other sources also tally the entity kinds they
 * carry (number, IMSI, IEI, IP, cell) and their traffic type, while every record feeds the
 * procedencia and IMEI/IMSI/IP tallies. Call durations in seconds come either from start and end
 * timestamps or, for other sources, from free text. construir returns the live accumulator, not a
 * snapshot.
 */
package Servicios;

import Herramientas.NormalizadorFechaHora;

import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.EventoCelda;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AcumuladorMetricasComunicacionTecnica {

    /**
     * Finds a signed integer or decimal; commas are turned into dots before matching, so "12,5" is
     * read as 12.5.
     */
    private static final Pattern NUMERO =
            Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?");

    private final MetricasComunicacionTecnicaVisual metricas =
            new MetricasComunicacionTecnicaVisual();

    /**
     * Events without an underlying EventoCelda are ignored and not counted at all.
     */
    public void incorporar(EventoAnalitico analitico) {

        if (analitico == null) {
            return;
        }

        EventoCelda e = analitico.getEvento();
        if (e == null) {
            return;
        }

        metricas.registrarGeneral();

        if (analitico.getTipoAnalitico()
                == TipoEventoAnalisis.LLAMADA) {

            // The duration runs from the event's temporal start to the end text of its
            // EventoCelda.
            Long s = duracionEntre(
                    analitico.getInicioTemporal(),
                    e.getFin());
            if (s != null) {
                metricas.registrarDuracion(s);
            }
        }
    }

    public void incorporar(RegistroAnaliticoUnificado r) {

        if (r == null) {
            return;
        }

        if (r.getOrigenDatos()
                == OrigenRegistroAnalitico.OTRAS_FUENTES) {

            metricas.registrarOtraFuente();
            metricas.registrarProcedencia(
                    r.getProcedenciaImportacion());

            // Any non-blank number field counts once under "MSISDN / número", so a record with
            // both A and B set adds one, not two.
            if (!limpiar(r.getNumeroA()).isEmpty()
                    || !limpiar(r.getNumeroB()).isEmpty()
                    || !limpiar(r.getOrigenNormalizado()).isEmpty()
                    || !limpiar(r.getDestinoNormalizado()).isEmpty()) {

                metricas.registrarEntidadOtra(
                        "MSISDN / número");
            }

            if (!limpiar(r.getImsi()).isEmpty()) {
                metricas.registrarEntidadOtra("IMSI");
            }

            if (!limpiar(r.getImei()).isEmpty()) {
                metricas.registrarEntidadOtra("IMEI");
            }

            if (!limpiar(r.getIp()).isEmpty()) {
                metricas.registrarEntidadOtra("IP");
            }

            if (!limpiar(r.getCelda()).isEmpty()) {
                metricas.registrarEntidadOtra("CELDA");
            }

            // When the traffic type is blank the analytic type name is used, which requires
            // getTipoAnalitico to be non-null for such records.
            metricas.registrarTipoTraficoOtra(
                    limpiar(r.getTipoTrafico()).isEmpty()
                            ? r.getTipoAnalitico().name()
                            : r.getTipoTrafico());
        } else {
            // Records not from other sources are counted as general and only add their procedencia
            // here.
            metricas.registrarGeneral();
            metricas.registrarProcedencia(
                    r.getProcedenciaImportacion());
        }

        // These three tallies run for every non-null record of either origin, and receive the raw
        // values, which may be null or blank.
        metricas.registrarImei(r.getImei());
        metricas.registrarImsi(r.getImsi());
        metricas.registrarIp(r.getIp());

        if (r.getTipoAnalitico()
                == TipoEventoAnalisis.LLAMADA) {

            // Other sources carry the duration as text; own data derives it from the record's
            // temporal moment and end time.
            Long segundos = r.getOrigenDatos()
                    == OrigenRegistroAnalitico.OTRAS_FUENTES
                    ? parsearDuracionLibre(
                            r.getDuracionVolumen())
                    : duracionEntre(
                            r.getMomentoTemporal(),
                            r.getFin());

            if (segundos != null) {
                metricas.registrarDuracion(segundos);
            }
        }
    }

    /**
     * Later incorporar calls keep changing the object already returned.
     */
    public MetricasComunicacionTecnicaVisual construir() {
        return metricas;
    }

    /**
     * Returns null when the start is missing, the end does not parse, or the end precedes the
     * start; 10:00:00 to 10:02:05 gives 125, equal times give 0.
     */
    private static Long duracionEntre(
            LocalDateTime inicio,
            String finTexto) {

        LocalDateTime fin =
                NormalizadorFechaHora.intentarParsear(
                        finTexto);

        if (inicio == null || fin == null
                || fin.isBefore(inicio)) {
            return null;
        }

        return Duration.between(inicio, fin)
                .getSeconds();
    }

    /**
     * Tries h:m:s, then m:s, then the first number in the text: "01:02:03" gives 3723, "2:30"
     * gives 150, "125,6 s" gives 126, "-5" gives null.
     */
    private static Long parsearDuracionLibre(String valor) {

        String t = limpiar(valor);
        if (t.isEmpty()) {
            return null;
        }

        String[] partes = t.split(":");
        try {
            if (partes.length == 3) {
                long h = Long.parseLong(partes[0].trim());
                long m = Long.parseLong(partes[1].trim());
                long s = Long.parseLong(partes[2].trim());
                if (h >= 0 && m >= 0 && s >= 0) {
                    return h * 3600L + m * 60L + s;
                }
            }
            if (partes.length == 2) {
                long m = Long.parseLong(partes[0].trim());
                long s = Long.parseLong(partes[1].trim());
                if (m >= 0 && s >= 0) {
                    return m * 60L + s;
                }
            }
        } catch (NumberFormatException ignorada) {
        }

        Matcher matcher =
                NUMERO.matcher(t.replace(',', '.'));
        if (!matcher.find()) {
            return null;
        }
        try {
            double n =
                    Double.parseDouble(matcher.group());
            if (!Double.isFinite(n) || n < 0) {
                return null;
            }
            // Decimals are rounded to the nearest whole second, 12.5 becoming 13.
            return Math.round(n);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
