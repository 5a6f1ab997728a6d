/*
 * Checks how general-format traffic rows are sorted into SMS, GPRS and call types, first through
 * the static import-mode helper, then through the classifier for unified records, then through the
 * classifier for historical events, and finally, if a path is given, by importing a real SMS file.
 * Every check goes through exigir, which throws AssertionError on the first mismatch and otherwise
 * adds one to the shared counter verificaciones. The groups run in a fixed order, so a failure
 * stops all later checks.
 */
package Testing.Analisis;

import Mibelio.ImportadorSMS;
import Mibelio.ResultadoImportacionEventos;

import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.EventoCelda;

import Servicios.ServicioClasificacionEventoAnalitico;
import Servicios.ServicioClasificacionRegistroAnalitico;
import Servicios.ServicioMarcadoresTraficoGeneral;

import java.io.File;

/** Laboratorio de reconocimiento universal de SMS y GPRS en formatos GENERAL heterogéneos. */
public final class Prueba_045_R5_TraficoSMSyDatosGeneral_V751
{
    /**
     * Shared pass counter, incremented only after a check succeeds; without a file argument it
     * ends at 27 (12 mode checks, 11 record checks, 4 event checks).
     */
    private static int verificaciones;

    /**
     * Private constructor: the class is used only through its static main.
     */
    private Prueba_045_R5_TraficoSMSyDatosGeneral_V751()
    {
    }

    public static void main(final String[] args)
    {
        probarImportacionUniversal();
        probarClasificacionPersistida();
        probarClasificacionHistorica();
        // The file import is optional; without an argument only the in-memory cases run.
        if(args.length > 0)
        {
            probarArchivoSms(args[0]);
        }
        // Reached only when no check threw, so both figures are the same counter, for example "OK
        // 27/27".
        System.out.println("R5 SMS/GPRS GENERAL: OK " + verificaciones + "/" + verificaciones);
    }

    private static void probarImportacionUniversal()
    {
        // SMS and data labels must win over whatever the cell text holds, including an empty cell,
        // while "Llamada" keeps the call mode.
        modo("Mensajes Persona a Persona", "SMS", "SMS");
        modo("SMS", "", "SMS");
        modo("SMS Roaming", "SMS", "SMS");
        modo("Mensajes de Texto sin cargo", "SMS", "SMS");
        modo("SMS Entretenimiento", "SMS", "SMS");
        modo("Conexi\u00f3n M\u00f3vil", "ME00375U100MA1", "GPRS");
        modo("Conexion Movil", "ME00375U100MA1", "GPRS");
        modo("Datos", "", "GPRS");
        modo("Internet Roaming", "", "GPRS");
        modo("Llamada", "B-11003-2023", "LLAMADAS");

        // With an empty type label, the cell text alone must decide the mode.
        modo("", "541520 SMS Entrante", "SMS");
        modo("", "B-11003-2023", "LLAMADAS");
    }

    private static void probarClasificacionPersistida()
    {
        // All these records use the LLAMADAS_SMS_GPRS origin; SMS text in the cell or the end
        // field must override a stored LLAMADAS mode.
        registro("LLAMADAS", "SMS", "SMS", "6OIOA", TipoEventoAnalisis.SMS);
        registro("LLAMADAS", "", "SMS", "7A8", TipoEventoAnalisis.SMS);
        registro("LLAMADAS", "541520 SMS Entrante", "", "5491100000000", TipoEventoAnalisis.SMS);
        registro("SMS", "", "", "5491100000000", TipoEventoAnalisis.SMS);

        // The accented and unaccented spellings of the mobile-connection label must both give
        // GPRS.
        registro("LLAMADAS", "ME00375U100MA1", "Conexi\u00f3n M\u00f3vil", "5491100000000", TipoEventoAnalisis.GPRS);
        registro("LLAMADAS", "ME00375U100MA1", "Conexion Movil", "5491100000000", TipoEventoAnalisis.GPRS);
        registro("GPRS", "ME00375U100MA1", "", "5491100000000", TipoEventoAnalisis.GPRS);

        // A call-like cell with a timestamp in the end field stays a call, also under the combined
        // LLAMADAS_SMS mode.
        registro("LLAMADAS", "B-11003-2023", "03/11/2023 08:33:50", "5491100000000",
                 TipoEventoAnalisis.LLAMADA);
        registro("LLAMADAS_SMS", "B-11003-2023", "03/11/2023 08:33:50", "5491100000000",
                 TipoEventoAnalisis.LLAMADA);
        registro("LLAMADAS", "INFERIDA CANADA DE GOMEZ", "", "5491100000000",
                 TipoEventoAnalisis.LLAMADA);

        final RegistroAnaliticoUnificado otra = new RegistroAnaliticoUnificado();
        otra.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        otra.setModoOperacion("LLAMADAS");
        otra.setCelda("SMS");
        otra.setFin("SMS");
        exigir(new ServicioClasificacionRegistroAnalitico().clasificar(otra) == TipoEventoAnalisis.LLAMADA,
               "OTRAS FUENTES no debe inferirse por marcadores privativos de GENERAL");
    }

    /**
     * Repeats the same cues through EventoCelda wrapped in EventoAnalitico, checked by the
     * separate historical classifier.
     */
    private static void probarClasificacionHistorica()
    {
        evento("LLAMADAS", "SMS", "SMS", TipoEventoAnalisis.SMS);
        evento("LLAMADAS", "541520 SMS Entrante", "03/11/2023 08:25:48", TipoEventoAnalisis.SMS);
        evento("LLAMADAS", "ME00375U100MA1", "Conexi\u00f3n M\u00f3vil", TipoEventoAnalisis.GPRS);
        evento("LLAMADAS", "B-11003-2023", "03/11/2023 08:33:50", TipoEventoAnalisis.LLAMADA);
    }

    /**
     * Requires a successful import with at least one event; every imported event then adds one
     * more check, asserting its mode is exactly "SMS".
     */
    private static void probarArchivoSms(final String ruta)
    {
        final ResultadoImportacionEventos resultado =
                new ImportadorSMS().importar(new File(ruta), "PRUEBA", "", 1);
        exigir(resultado.isExitoso() && resultado.getCantidadEventos() > 0,
               "El archivo SMS de intervenci\u00f3n debe importarse: " + resultado.getMensaje());
        for(final EventoCelda evento : resultado.getEventos())
        {
            exigir("SMS".equals(evento.getModoOperacion()),
                   "El importador de SMS debe persistir el modo SMS");
        }
    }

    private static void modo(final String tipo, final String celda, final String esperado)
    {
        // Calling equals on the expected value means a null result counts as a failure rather than
        // raising NullPointerException.
        exigir(esperado.equals(ServicioMarcadoresTraficoGeneral.modoParaImportacion(tipo, celda)),
               "modo " + tipo + " / " + celda);
    }

    private static void registro(final String modo, final String celda, final String fin,
                                 final String destino, final TipoEventoAnalisis esperado)
    {
        // Builds a fresh record and a fresh classifier per case, so no state carries over between
        // cases.
        final RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setModoOperacion(modo);
        r.setCelda(celda);
        r.setFin(fin);
        r.setDestinoNormalizado(destino);
        exigir(esperado == new ServicioClasificacionRegistroAnalitico().clasificar(r),
               "tipo unificado " + modo + " / " + celda + " / " + fin);
    }

    private static void evento(final String modo, final String celda, final String fin,
                               final TipoEventoAnalisis esperado)
    {
        final EventoCelda e = new EventoCelda();
        e.setModoOperacion(modo);
        // The cell text goes into the event's cell id, which is what the historical classifier is
        // given instead of a cell field.
        e.setIdCelda(celda);
        e.setFin(fin);
        final EventoAnalitico a = new EventoAnalitico();
        a.setEvento(e);
        exigir(esperado == new ServicioClasificacionEventoAnalitico().clasificar(a),
               "tipo histórico " + modo + " / " + celda + " / " + fin);
    }

    private static void exigir(final boolean ok, final String descripcion)
    {
        // Throws before the increment, so the counter never counts a failed check.
        if(!ok)
        {
            throw new AssertionError(descripcion);
        }
        verificaciones++;
    }
}
