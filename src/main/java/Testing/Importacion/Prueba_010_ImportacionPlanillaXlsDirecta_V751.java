/*
 * Checks the contract of the direct XLS spreadsheet import through reflection, without reading any
 * spreadsheet: how headers are normalized, which getters the row type exposes, the batch size
 * constant, the signature of the import entry point and the getters of the result. The five checks
 * run in order inside main, and each calls exigir, which throws at its first failed condition. The
 * final line is printed only when every check has passed, and it always reports 5/5.
 */
package Testing.Importacion;

import Mibelio.LectorPlanillaBeldelorXlsDirecto;

import Servicios.ServicioImportacionPlanillaBeldelorXlsDirecta;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class Prueba_010_ImportacionPlanillaXlsDirecta_V751 {

    private Prueba_010_ImportacionPlanillaXlsDirecta_V751() { }

    public static void main(String[] args) throws Exception {
        // Counts completed blocks; each increment comes only after every exigir in its block has
        // passed.
        int ok = 0;

        // 1) La normalización soporta los encabezados de la planilla XLS.
        Method normalizar = LectorPlanillaBeldelorXlsDirecto.class.getDeclaredMethod("normalizarEncabezado", String.class);
        // getDeclaredMethod can return a non-public method, so access is opened before invoking
        // it; invoke with a null receiver only works if normalizarEncabezado is static.
        normalizar.setAccessible(true);
        // The two arrays are matched by index and must stay the same length; for example "Nro."
        // must become "nro" and "Radio de Cobertura" must become "radio de cobertura", so a case
        // change and removal of the final period are expected while inner spaces are kept.
        String[] originales = {"Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia", "Latitud",
            "Longitud", "Azimut", "Radio de Cobertura", "Apertura", "Empresa", "Causa", "Origen",
            "Destino", "Inicio", "Fin"};
        String[] esperados = {"ord", "celda", "calle", "nro", "localidad", "provincia", "latitud",
            "longitud", "azimut", "radio de cobertura", "apertura", "empresa", "causa", "origen",
            "destino", "inicio", "fin"};
        for (int i = 0; i < originales.length; i++) {
            String real = (String) normalizar.invoke(null, originales[i]);
            exigir(esperados[i].equals(real), "Encabezado no normalizado: " + originales[i] + " -> " + real);
        }
        ok++;

        // 2) Empresa/Causa no forman parte del registro operativo de evento.
        Set<String> gettersFila = new HashSet<String>();
        // getMethods returns public methods including inherited ones, so a public getEmpresa or
        // getCausa declared in a supertype would also fail the checks below.
        Arrays.stream(LectorPlanillaBeldelorXlsDirecto.Fila.class.getMethods()).map(Method::getName).forEach(gettersFila::add);
        exigir(!gettersFila.contains("getEmpresa"), "Fila XLS no debe exponer Empresa.");
        exigir(!gettersFila.contains("getCausa"), "Fila XLS no debe exponer Causa.");
        exigir(gettersFila.contains("getOrigen") && gettersFila.contains("getDestino")
                && gettersFila.contains("getInicio") && gettersFila.contains("getFin"),
                "Fila XLS debe exponer los campos operativos de comunicaciones.");
        ok++;

        // 3) El pipeline directo conserva batch=1000.
        Field batch = ServicioImportacionPlanillaBeldelorXlsDirecta.class.getDeclaredField("TAMANO_BATCH");
        batch.setAccessible(true);
        // getInt(null) reads a static field and throws if the field cannot be read as an int.
        exigir(batch.getInt(null) == 1000, "El pipeline XLS directo debe usar batch=1000, igual al XLSX masivo.");
        ok++;

        // 4) Existe el punto de entrada de la importación directa.
        Method importar = ServicioImportacionPlanillaBeldelorXlsDirecta.class.getMethod("importar", File.class,
                boolean.class, ServicioImportacionPlanillaBeldelorXlsDirecta.ControlCancelacion.class,
                ServicioImportacionPlanillaBeldelorXlsDirecta.EscuchadorProgreso.class);
        // The getMethod lookup above throws NoSuchMethodException when there is no public
        // importar(File, boolean, ControlCancelacion, EscuchadorProgreso), which ends main at that
        // lookup.
        exigir(importar != null, "No existe el punto de entrada del importador XLS directo.");
        ok++;

        // 5) Resultado puede conservar múltiples eventos y hash de fuente.
        Set<String> gettersResultado = new HashSet<String>();
        // All three getters must be public, because getMethods lists only public methods.
        Arrays.stream(ServicioImportacionPlanillaBeldelorXlsDirecta.Resultado.class.getMethods()).map(Method::getName).forEach(gettersResultado::add);
        exigir(gettersResultado.contains("getIdsEventos") && gettersResultado.contains("getRegistrosImportados")
                && gettersResultado.contains("getHashArchivo"), "El resultado XLS debe conservar id_evento, cantidad y hash de fuente.");
        ok++;

        System.out.println("15CM - IMPORTACION PLANILLA BELDELOR XLS DIRECTA: OK " + ok + "/5");
    }

    /**
     * There is no catch in main, so the IllegalStateException thrown here stops the remaining
     * checks and the final print.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new IllegalStateException(mensaje);
    }
}
