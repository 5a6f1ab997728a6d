/*
 * Assigns a traffic type to an analytic event using its operation mode, destination, end and cell
 * fields, and the types of its import sources. The checks run in a fixed priority: data first,
 * then SMS, then calls, with OTRO as the fallback. An event that fits several groups gets the
 * earliest one.
 */
package Servicios;

import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.TipoEventoAnalisis;

import java.util.Locale;

public class ServicioClasificacionEventoAnalitico {

    public TipoEventoAnalisis clasificar(EventoAnalitico eventoAnalitico) {

        // A missing wrapper or a missing inner event gives OTRO.
        if (eventoAnalitico == null || eventoAnalitico.getEvento() == null) {
            return TipoEventoAnalisis.OTRO;
        }

        String modo = mayusculas(eventoAnalitico.getEvento().getModoOperacion());
        String destino = mayusculas(eventoAnalitico.getEvento().getDestino());

        if (esGprs(modo, destino)
                || ServicioMarcadoresTraficoGeneral.esDatosEnFinGeneral(
                eventoAnalitico.getEvento().getFin())) {
            return TipoEventoAnalisis.GPRS;
        }

        if (esSmsPorProcedencia(eventoAnalitico)
                || ServicioMarcadoresTraficoGeneral.esSmsDeclarado(modo)
                || ServicioMarcadoresTraficoGeneral.esSmsEnCeldaGeneral(
                eventoAnalitico.getEvento().getIdCelda())
                || ServicioMarcadoresTraficoGeneral.esSmsEnFinGeneral(
                eventoAnalitico.getEvento().getFin())) {
            return TipoEventoAnalisis.SMS;
        }

        // An empty mode counts as a call, as do the plain and combined call labels. A combined
        // label reaches this point only if no SMS check matched.
        if (modo.isEmpty()
                || "LLAMADAS".equals(modo)
                || "LLAMADA".equals(modo)
                || "LLAMADAS_SMS".equals(modo)
                || "LLAMADAS / SMS".equals(modo)) {
            return TipoEventoAnalisis.LLAMADA;
        }

        return TipoEventoAnalisis.OTRO;
    }

    private boolean esGprs(String modo, String destino) {

        return ServicioMarcadoresTraficoGeneral.esDatosDeclarados(modo)
                || ServicioMarcadoresTraficoGeneral.esDatosDeclarados(destino);
    }

    private boolean esSmsPorProcedencia(EventoAnalitico eventoAnalitico) {

        // Matches any import source type that contains SMS after trimming and uppercasing, such as
        // "sms entrantes".
        for (String tipoFuente : eventoAnalitico.getTiposFuenteImportacion()) {

            if (mayusculas(tipoFuente).contains("SMS")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns null into an empty string, so the comparisons above need no null checks.
     */
    private String mayusculas(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
    }
}
