/*
 * Runs self-checking cases against ServicioClasificacionReferenciaEspacialAnalitica.clasificar,
 * which assigns an analytic event type to a RegistroAnaliticoUnificado, and touches no data store.
 * main creates one instance, and ejecutar runs the cases in a fixed order: first a table of
 * operation modes through comprobarGeneral, then single cases for another data origin, explicit
 * SMS traffic, field preservation, repeated classification and a null argument. Every check goes
 * through verificar, which counts successes in the shared field and throws on the first failure,
 * so the closing summary is printed only when every check passed.
 */
package Testing.Analisis;

import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;

import Servicios.ServicioClasificacionReferenciaEspacialAnalitica;

/**
 * Verifica la regla R4 sobre referencias espaciales sin accesos a datos ni efectos persistentes.
 */
public final class Prueba_032_R4_ClasificacionReferenciasEspaciales_V751 {

    /**
     * Count of passed checks. It is printed as both numerator and denominator, which is accurate
     * only because any failed check throws before the summary line.
     */
    private int verificaciones;

    public static void main(final String[] args) {
        new Prueba_032_R4_ClasificacionReferenciasEspaciales_V751().ejecutar();
    }

    /**
     * Table of mode strings and the type each must yield for the LLAMADAS_SMS_GPRS origin. The
     * five LLAMADAS rows differ only in event id, so they assert that the id does not affect the
     * result; DESCONOCIDO must end as OTRO.
     */
    private void ejecutar() {
        comprobarGeneral(16L, "LLAMADAS", TipoEventoAnalisis.LLAMADA);
        comprobarGeneral(33L, "LLAMADAS", TipoEventoAnalisis.LLAMADA);
        comprobarGeneral(12L, "LLAMADAS", TipoEventoAnalisis.LLAMADA);
        comprobarGeneral(28L, "LLAMADAS", TipoEventoAnalisis.LLAMADA);
        comprobarGeneral(49L, "LLAMADAS", TipoEventoAnalisis.LLAMADA);
        comprobarGeneral(1L, "SMS", TipoEventoAnalisis.SMS);
        comprobarGeneral(2L, "GPRS", TipoEventoAnalisis.GPRS);
        comprobarGeneral(3L, "VOZ", TipoEventoAnalisis.LLAMADA);
        comprobarGeneral(4L, "LLAMADAS_SMS", TipoEventoAnalisis.LLAMADA);
        comprobarGeneral(5L, "", TipoEventoAnalisis.LLAMADA);
        comprobarGeneral(6L, "DESCONOCIDO", TipoEventoAnalisis.OTRO);

        // Unlike comprobarGeneral, this case uses the OTRAS_FUENTES origin and does not check the
        // starting type; an unknown mode must leave the type as OTRO.
        final RegistroAnaliticoUnificado otra = new RegistroAnaliticoUnificado();
        otra.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        otra.setModoOperacion("DESCONOCIDO");
        ServicioClasificacionReferenciaEspacialAnalitica.clasificar(otra);
        verificar(otra.getTipoAnalitico() == TipoEventoAnalisis.OTRO,
                "OTRAS FUENTES desconocida se debe mantener OTRO");

        // No origin is set here. The traffic type SMS must win over the mode LLAMADAS, so the
        // classifier is expected to look at tipoTrafico as well as the mode.
        final RegistroAnaliticoUnificado sms = new RegistroAnaliticoUnificado();
        sms.setModoOperacion("LLAMADAS");
        sms.setTipoTrafico("SMS");
        ServicioClasificacionReferenciaEspacialAnalitica.clasificar(sms);
        verificar(sms.getTipoAnalitico() == TipoEventoAnalisis.SMS,
                "SMS explícito debe prevalecer sobre el modo LLAMADAS");

        // Fills every identifying field so that the next two checks can assert a LLAMADA result
        // and that classification leaves the id, order, mode, cell, locality and both numbers
        // exactly as they were set.
        final RegistroAnaliticoUnificado conservado = new RegistroAnaliticoUnificado();
        conservado.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        conservado.setIdEvento(33L);
        conservado.setOrden(33L);
        conservado.setModoOperacion("LLAMADAS");
        conservado.setCelda("722-07-9999-310001");
        conservado.setLocalidad("ROSARIO");
        conservado.setNumeroA("3418000199");
        conservado.setNumeroB("3518000104");
        ServicioClasificacionReferenciaEspacialAnalitica.clasificar(conservado);
        verificar(conservado.getTipoAnalitico() == TipoEventoAnalisis.LLAMADA, "G:33 debe ser LLAMADA");
        verificar(conservado.getIdEvento().longValue() == 33L
                        && conservado.getOrden() == 33L
                        && "LLAMADAS".equals(conservado.getModoOperacion())
                        && "722-07-9999-310001".equals(conservado.getCelda())
                        && "ROSARIO".equals(conservado.getLocalidad())
                        && "3418000199".equals(conservado.getNumeroA())
                        && "3518000104".equals(conservado.getNumeroB()),
                "La clasificación no puede alterar datos ni identidad del registro");

        // Classifies the same, already classified record a second time; the type must still be
        // LLAMADA.
        ServicioClasificacionReferenciaEspacialAnalitica.clasificar(conservado);
        verificar(conservado.getTipoAnalitico() == TipoEventoAnalisis.LLAMADA,
                "La clasificación debe ser idempotente");
        // Any exception thrown by a null argument would escape main, so reaching the following
        // verificar(true) is itself the check; that call only increments the counter.
        ServicioClasificacionReferenciaEspacialAnalitica.clasificar(null);
        verificar(true, "La referencia nula no debe generar error");
        System.out.println("HF-R4: OK " + verificaciones + "/" + verificaciones
                + " verificaciones sobre clasificación de referencias espaciales.");
    }

    /**
     * Builds a fresh record with the LLAMADAS_SMS_GPRS origin and the given id and mode. It first
     * asserts the default type OTRO, so an expected OTRO result means the type was left as OTRO,
     * or set to it again, rather than reflecting a different starting value. The failure message
     * reports the actual type.
     */
    private void comprobarGeneral(final long id, final String modo, final TipoEventoAnalisis esperado) {
        final RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(id);
        r.setModoOperacion(modo);
        verificar(r.getTipoAnalitico() == TipoEventoAnalisis.OTRO,
                "El caso debe comenzar con el tipo predeterminado OTRO");
        ServicioClasificacionReferenciaEspacialAnalitica.clasificar(r);
        verificar(r.getTipoAnalitico() == esperado,
                "G:" + id + " con modo '" + modo + "' debería ser " + esperado
                        + " y resultó " + r.getTipoAnalitico());
    }

    /**
     * An explicit throw of AssertionError fails regardless of whether JVM assertions are enabled.
     * The counter grows only for checks that pass.
     */
    private void verificar(final boolean condicion, final String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
        verificaciones++;
    }
}
