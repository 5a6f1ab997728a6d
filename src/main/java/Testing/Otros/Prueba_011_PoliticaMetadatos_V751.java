/*
 * Checks, by calling the model and service classes directly, that causa/expediente and
 * empresa/prestataria stay out of normal operation while a forensic session keeps only
 * causa/expediente. main runs four independent probes in a fixed order. Each probe asserts through
 * exigir, which throws AssertionError on the first broken rule, so later probes do not run and the
 * success lines are printed only when every assertion passes. contieneMetadato and vacio turn null
 * input into "absent", so a missing value counts as compliant rather than crashing the probe.
 */
package Testing.Otros;

import Modelo.CampoImportacionUniversal;
import Modelo.ContextoLoteImportacion;
import Modelo.SesionModoForense;

import Servicios.ServicioColumnasBeldelor;

import java.util.Arrays;
import java.util.Map;

/**
 * BELDELOR 7.5.1 · HF38 PARTE 4C.
 *
 * <p>Verifica que causa/expediente y empresa/prestataria dejen de formar parte
 * de la operatoria normal y que la sesión en Modo forense conserve sólo
 * causa/expediente, descartando empresa/prestataria.</p>
 */
public final class Prueba_011_PoliticaMetadatos_V751 {

    private Prueba_011_PoliticaMetadatos_V751() {
        // Clase utilitaria.
    }

    public static void main(String[] args) {
        probarContextoImportacionNormal();
        probarCamposImportadorUniversal();
        probarColumnasOperativas();
        probarMetadatosSesionForense();

        // These three lines are reached only if no probe threw, so their appearance in the output
        // is the pass signal.
        System.out.println("HF38 PARTE 4C - POLITICA DE METADATOS: OK");
        System.out.println("Operacion normal: sin Empresa/Prestataria y sin Causa/Expediente");
        System.out.println("Sesion forense: conserva Causa/Expediente; Empresa/Prestataria retirada");
    }

    /**
     * Builds a context with "AGREGAR" and false and asserts that nothing is asked or forced and
     * that both global values are empty. It then calls configurarDatosGenerales with non-empty
     * UNICO values and requires that all of this still holds, so that call must neither store nor
     * activate either value.
     */
    private static void probarContextoImportacionNormal() {
        ContextoLoteImportacion contexto =
                new ContextoLoteImportacion("AGREGAR", false);

        exigir(!contexto.debePreguntarCausa(),
                "La importacion normal no debe preguntar causa/expediente.");
        exigir(!contexto.debePreguntarPrestataria(),
                "La importacion normal no debe preguntar empresa/prestataria.");
        exigir(!contexto.tieneCausaGlobalForzada(),
                "No debe forzarse una causa global sobre eventos.");
        exigir(!contexto.tienePrestatariaGlobalForzada(),
                "No debe forzarse una prestataria global sobre eventos.");
        exigir(vacio(contexto.getCausaGlobal()), "La causa global operativa debe quedar vacia.");
        exigir(vacio(contexto.getPrestatariaGlobal()),
                "La prestataria global operativa debe quedar vacia.");

        // Non-empty values are passed so that a context which stored them would fail the vacio
        // checks that follow.
        contexto.configurarDatosGenerales(
                ContextoLoteImportacion.ModoDatoGeneral.UNICO,
                "EXP-QUE-NO-DEBE-PROPAGARSE",
                ContextoLoteImportacion.ModoDatoGeneral.UNICO,
                "PRESTADORA-QUE-NO-DEBE-PROPAGARSE");

        exigir(!contexto.tieneCausaGlobalForzada(),
                "Una configuracion legacy no debe reactivar causa global.");
        exigir(!contexto.tienePrestatariaGlobalForzada(),
                "Una configuracion legacy no debe reactivar prestataria global.");
        exigir(vacio(contexto.getCausaGlobal()),
                "La API legacy no debe conservar una causa operativa.");
        exigir(vacio(contexto.getPrestatariaGlobal()),
                "La API legacy no debe conservar una prestataria operativa.");

        String resumen = contexto.construirRegistroTexto();
        // A null summary is treated as empty and passes. Lower-casing makes the search
        // case-insensitive, but the phrases only match with a space on each side of the slash, so
        // "causa/expediente" written without spaces would not be caught.
        String resumenNormalizado = resumen == null ? "" : resumen.toLowerCase();
        exigir(!resumenNormalizado.contains("causa / expediente"),
                "El resumen del monitor no debe mostrar causa/expediente.");
        exigir(!resumenNormalizado.contains("empresa / prestataria"),
                "El resumen del monitor no debe mostrar empresa/prestataria.");
    }

    private static void probarCamposImportadorUniversal() {
        // Only the set from valoresOperativos() is inspected, and an empty set passes trivially.
        // EMPRESA and CAUSA_EXPEDIENTE still exist as constants; they just must not appear in this
        // set.
        for (CampoImportacionUniversal campo : CampoImportacionUniversal.valoresOperativos()) {
            exigir(campo != CampoImportacionUniversal.EMPRESA,
                    "EMPRESA no debe ser un campo operativo del importador Universal.");
            exigir(campo != CampoImportacionUniversal.CAUSA_EXPEDIENTE,
                    "CAUSA_EXPEDIENTE no debe ser un campo operativo del importador Universal.");
        }
    }

    private static void probarColumnasOperativas() {
        // "Destino" and "Fin" are passed identically to all three service calls, so the three
        // column sets are built from the same inputs. For the map, only the keys are checked.
        String[] busqueda = ServicioColumnasBeldelor.obtenerColumnasBusqueda("Destino", "Fin");
        String[] reemplazo = ServicioColumnasBeldelor.obtenerColumnasBuscarYReemplazar(
                "Destino", "Fin");
        Map<String, Integer> mapa = ServicioColumnasBeldelor.obtenerMapaColumnas(
                "Destino", "Fin");

        exigir(!contieneMetadato(busqueda),
                "Buscar no debe exponer Empresa/Prestataria ni Causa/Expediente.");
        exigir(!contieneMetadato(reemplazo),
                "Buscar y reemplazar no debe exponer Empresa/Prestataria ni Causa/Expediente.");
        exigir(!contieneMetadato(mapa.keySet().toArray(new String[0])),
                "El mapa de columnas operativo no debe exponer esos metadatos.");
    }

    /**
     * setEmpresaPrestataria receives a non-empty value and the getter must still return null or
     * blank, so that setter has to discard its argument. The causa/expediente value must
     * round-trip exactly.
     */
    private static void probarMetadatosSesionForense() {
        SesionModoForense sesion = new SesionModoForense();
        sesion.setNumeroCausaExpediente("EXP-FOR-001");
        sesion.setEmpresaPrestataria("VALOR_LEGACY_IGNORADO");

        exigir("EXP-FOR-001".equals(sesion.getNumeroCausaExpediente()),
                "La sesion forense debe conservar su causa/expediente.");
        exigir(vacio(sesion.getEmpresaPrestataria()),
                "La sesion forense no debe conservar Empresa/Prestataria.");
    }

    /**
     * A null array is treated as empty and null entries are skipped. Each name is lower-cased and
     * matched by substring, so "Empresa", "PRESTATARIA origen" or "N° Expediente" all count. For
     * {"Destino","Causa"} the result is true; for {"Destino","Fin"} it is false.
     */
    private static boolean contieneMetadato(String[] valores) {
        return Arrays.stream(valores == null ? new String[0] : valores)
                .filter(v -> v != null)
                .map(String::toLowerCase)
                .anyMatch(v -> v.contains("empresa")
                        || v.contains("prestataria")
                        || v.contains("causa")
                        || v.contains("expediente"));
    }

    /**
     * Null, "" and whitespace-only strings such as "  " all count as empty.
     */
    private static boolean vacio(String valor) {
        return valor == null || valor.trim().isEmpty();
    }

    /**
     * Throws AssertionError explicitly instead of using the assert keyword, so the checks run even
     * when the JVM is started without -ea.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
