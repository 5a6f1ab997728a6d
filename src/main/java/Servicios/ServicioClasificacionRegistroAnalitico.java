/*
 * Chooses a traffic type for a unified analytic record from its mode, traffic type, direction,
 * normalized destination and import source. Data markers win first, then SMS, then call markers,
 * with OTRO as the fallback. The checks on the end and cell fields only count for records whose
 * origin is LLAMADAS_SMS_GPRS.
 */
package Servicios;

import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;

import java.util.Locale;

public class ServicioClasificacionRegistroAnalitico {

    public TipoEventoAnalisis clasificar(RegistroAnaliticoUnificado r) {

        if (r == null) {
            return TipoEventoAnalisis.OTRO;
        }

        String modo = mayusculas(r.getModoOperacion());
        String trafico = mayusculas(r.getTipoTrafico());
        String direccion = mayusculas(r.getDireccionEvento());
        String destino = mayusculas(r.getDestinoNormalizado());
        String procedencia = mayusculas(r.getProcedenciaImportacion());

        // This origin flag is what gates the checks on fin and celda below.
        boolean general = r.getOrigenDatos()
                == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;

        if (ServicioMarcadoresTraficoGeneral.esDatosDeclarados(modo)
                || ServicioMarcadoresTraficoGeneral.esDatosDeclarados(trafico)
                || ServicioMarcadoresTraficoGeneral.esDatosDeclarados(destino)
                || general && ServicioMarcadoresTraficoGeneral.esDatosEnFinGeneral(
                        r.getFin())) {
            return TipoEventoAnalisis.GPRS;
        }

        // Combined call-and-SMS labels are excluded here. For example, "SMS SALIENTE" counts as
        // SMS, but "LLAMADAS_SMS" does not.
        boolean smsPorModo = contieneAlguno(
                modo,
                "SMS")
                && !"LLAMADAS_SMS".equals(modo)
                && !"LLAMADAS / SMS".equals(modo);

        boolean smsPorProcedencia = contieneAlguno(
                procedencia,
                "SMS")
                && !"LLAMADAS_SMS".equals(procedencia)
                && !"LLAMADAS / SMS".equals(procedencia);

        // && binds tighter than ||, so the celda and fin checks count only for general-origin
        // records.
        if (smsPorModo
                || ServicioMarcadoresTraficoGeneral.esSmsDeclarado(trafico)
                || smsPorProcedencia
                || general && (
                        ServicioMarcadoresTraficoGeneral.esSmsEnCeldaGeneral(
                                r.getCelda())
                        || ServicioMarcadoresTraficoGeneral.esSmsEnFinGeneral(
                                r.getFin()))) {
            return TipoEventoAnalisis.SMS;
        }

        // These are substring tests, so "LLAMADA ENTRANTE" and "VOICE" both qualify. A direction
        // of ENTRANTE or SALIENTE on its own also makes the record a call when nothing above
        // matched.
        if (contieneAlguno(
                modo,
                "LLAMADA",
                "VOZ",
                "VOICE")
                || contieneAlguno(
                        trafico,
                        "LLAMADA",
                        "VOZ",
                        "VOICE")
                || contieneAlguno(
                        direccion,
                        "ENTRANTE",
                        "SALIENTE")) {
            return TipoEventoAnalisis.LLAMADA;
        }

        // General-origin records with an empty mode default to a call.
        if (r.getOrigenDatos()
                == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                && (modo.isEmpty()
                || "LLAMADAS_SMS".equals(modo)
                || "LLAMADAS / SMS".equals(modo))) {
            return TipoEventoAnalisis.LLAMADA;
        }

        return TipoEventoAnalisis.OTRO;
    }

    /**
     * A plain substring test on the already uppercased value; an empty or null value never
     * matches.
     */
    private boolean contieneAlguno(
            String valor,
            String... patrones) {

        if (valor == null || valor.isEmpty()) {
            return false;
        }

        for (String patron : patrones) {

            if (valor.contains(patron)) {
                return true;
            }
        }

        return false;
    }

    private String mayusculas(String valor) {

        return valor == null
                ? ""
                : valor.trim().toUpperCase(Locale.ROOT);
    }
}
