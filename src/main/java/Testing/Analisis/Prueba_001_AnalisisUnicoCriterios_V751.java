/*
 * Runs five checks of the custom analysis criteria in a fixed order from main. Each check builds
 * records and criteria lists and passes them to the evaluator or the cache. The first failed check
 * throws an AssertionError through verificar, so the closing OK line prints only when all five
 * pass. The registro helper builds every test record and maps the traffic text to an event type.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;

import Servicios.CacheCriteriosAnalisisPersonalizados;
import Servicios.EvaluadorCriteriosAnalisisPersonalizados;

import java.util.Arrays;
import java.util.List;

public final class Prueba_001_AnalisisUnicoCriterios_V751 {

    private Prueba_001_AnalisisUnicoCriterios_V751() {
    }

    /**
     * The order of these calls does not matter for correctness, but an exception in any of them
     * skips the rest and the success line.
     */
    public static void main(String[] args) {
        verificarTerminologiaVisible();
        verificarFiltroConY();
        verificarFiltroConO();
        verificarExclusion();
        verificarSidecarConfiguracion();
        System.out.println("HF40 PARTE 6E - ANALISIS UNICO / CRITERIOS: OK 5/5");
    }

    /**
     * Compares display texts with case-sensitive equals, so a change in case or accents of an
     * enum's visible text fails here.
     */
    private static void verificarTerminologiaVisible() {
        verificar("Y".equals(CriterioAnalisisPersonalizado.Union.Y.getTextoVisible()),
                "La unión Y debe mostrarse en español.");
        verificar("O".equals(CriterioAnalisisPersonalizado.Union.O.getTextoVisible()),
                "La unión O debe mostrarse en español.");
        verificar("EXCLUIR".equals(CriterioAnalisisPersonalizado.Union.EXCLUIR.getTextoVisible()),
                "La exclusión debe mostrarse en español.");
        verificar("Es igual a".equals(CriterioAnalisisPersonalizado.Operador.IGUAL_A.getTextoVisible()),
                "El operador de igualdad debe ser visible en español.");
        verificar("No contiene".equals(CriterioAnalisisPersonalizado.Operador.NO_CONTIENE.getTextoVisible()),
                "El operador negativo debe ser visible en español.");
    }

    private static void verificarFiltroConY() {
        // The record's province is "MENDOZA" while the criterion below uses "Mendoza", so this
        // check expects the province comparison to ignore case. The entity value "2615550001"
        // equals both the A number and the normalized origin.
        RegistroAnaliticoUnificado r = registro("2615550001", "2615550002", "MENDOZA", "Llamada", "IMEI-A");
        List<CriterioAnalisisPersonalizado> criterios = Arrays.asList(
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.ENTIDAD_NUMERO,
                        CriterioAnalisisPersonalizado.Operador.IGUAL_A, "2615550001", CriterioAnalisisPersonalizado.Union.Y),
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.PROVINCIA,
                        CriterioAnalisisPersonalizado.Operador.IGUAL_A, "Mendoza", CriterioAnalisisPersonalizado.Union.Y));
        // Both criteria use Y, so the test expects the record to be accepted only when the entity
        // and the province criteria both hold.
        verificar(EvaluadorCriteriosAnalisisPersonalizados.cumple(r, criterios),
                "Entidad Y provincia deberían aceptar el registro.");
    }

    private static void verificarFiltroConO() {
        // The record is in "SAN JUAN". The first criterion (Y, "MENDOZA") fails on it and the
        // second (O, "SAN JUAN") matches it.
        RegistroAnaliticoUnificado r = registro("2610000000", "2611111111", "SAN JUAN", "SMS", "IMEI-B");
        List<CriterioAnalisisPersonalizado> criterios = Arrays.asList(
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.PROVINCIA,
                        CriterioAnalisisPersonalizado.Operador.IGUAL_A, "MENDOZA", CriterioAnalisisPersonalizado.Union.Y),
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.PROVINCIA,
                        CriterioAnalisisPersonalizado.Operador.IGUAL_A, "SAN JUAN", CriterioAnalisisPersonalizado.Union.O));
        // Expecting true means an O criterion must be able to accept a record even after an
        // earlier Y criterion rejected it.
        verificar(EvaluadorCriteriosAnalisisPersonalizados.cumple(r, criterios),
                "La unión O debe aceptar cualquiera de las provincias indicadas.");
    }

    private static void verificarExclusion() {
        // The province criterion matches. "GPRS" is stored both as the traffic text and, through
        // registro, as TipoEventoAnalisis.GPRS, so the EXCLUIR criterion also matches.
        RegistroAnaliticoUnificado r = registro("2610000000", "2611111111", "MENDOZA", "GPRS", "IMEI-C");
        List<CriterioAnalisisPersonalizado> criterios = Arrays.asList(
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.PROVINCIA,
                        CriterioAnalisisPersonalizado.Operador.IGUAL_A, "MENDOZA", CriterioAnalisisPersonalizado.Union.Y),
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.TIPO_EVENTO,
                        CriterioAnalisisPersonalizado.Operador.IGUAL_A, "GPRS", CriterioAnalisisPersonalizado.Union.EXCLUIR));
        // The expected result is false: a matching EXCLUIR criterion must reject the record even
        // though the Y criterion accepted it.
        verificar(!EvaluadorCriteriosAnalisisPersonalizados.cumple(r, criterios),
                "EXCLUIR debe retirar del universo los registros coincidentes.");
    }

    private static void verificarSidecarConfiguracion() {
        // The criteria are keyed to this fresh configuration object, not stored inside it. The
        // test reads them back through the same instance.
        ConfiguracionUniversoAnalitico configuracion = new ConfiguracionUniversoAnalitico();
        List<CriterioAnalisisPersonalizado> criterios = Arrays.asList(
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.IMEI,
                        CriterioAnalisisPersonalizado.Operador.CONTIENE, "12345", CriterioAnalisisPersonalizado.Union.Y));
        CacheCriteriosAnalisisPersonalizados.asociar(configuracion, criterios);
        List<CriterioAnalisisPersonalizado> recuperados = CacheCriteriosAnalisisPersonalizados.obtener(configuracion);
        verificar(recuperados.size() == 1 && recuperados.get(0).getCampo() == CriterioAnalisisPersonalizado.Campo.IMEI,
                "El sidecar debe conservar los criterios sin ampliar el DTO histórico.");
        // limpiar runs only after the assertion passes; if verificar throws, this call is not
        // reached.
        CacheCriteriosAnalisisPersonalizados.limpiar(configuracion);
    }

    /**
     * The normalized origin and destination are copies of the raw A and B numbers, so criteria
     * that read either form see the same value.
     */
    private static RegistroAnaliticoUnificado registro(String a, String b, String provincia, String tipo, String imei) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setNumeroA(a);
        r.setNumeroB(b);
        r.setOrigenNormalizado(a);
        r.setDestinoNormalizado(b);
        r.setProvincia(provincia);
        r.setImei(imei);
        r.setTipoTrafico(tipo);
        // The text comparisons ignore case, so "Llamada" maps to LLAMADA. A null or unrecognized
        // text maps to OTRO, because equalsIgnoreCase(null) returns false.
        if ("LLAMADA".equalsIgnoreCase(tipo) || "Llamada".equalsIgnoreCase(tipo)) {
            r.setTipoAnalitico(TipoEventoAnalisis.LLAMADA);
        } else if ("SMS".equalsIgnoreCase(tipo)) {
            r.setTipoAnalitico(TipoEventoAnalisis.SMS);
        } else if ("GPRS".equalsIgnoreCase(tipo)) {
            r.setTipoAnalitico(TipoEventoAnalisis.GPRS);
        } else {
            r.setTipoAnalitico(TipoEventoAnalisis.OTRO);
        }
        return r;
    }

    /**
     * The AssertionError is thrown explicitly, so it fires whether or not the JVM runs with
     * assertions enabled.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
