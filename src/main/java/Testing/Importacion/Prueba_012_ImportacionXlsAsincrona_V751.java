/*
 * Checks the public API of the XLS importer through reflection, then checks that
 * ContextoLoteImportacion holds a background thread until import start is confirmed. The three
 * methods run in order from main and call comprobar seven times in all. Each passing call
 * increments the shared counter and prints it, and the first failing call throws AssertionError,
 * which ends the run before the summary line.
 */
package Testing.Importacion;

import Mibelio.ImportadorXLSX;

import Modelo.ContextoLoteImportacion;

import java.io.File;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

public final class Prueba_012_ImportacionXlsAsincrona_V751 {
    /**
     * Static counter shared by all checks and changed only in comprobar; the summary expects it to
     * reach 7.
     */
    private static int ok;

    private Prueba_012_ImportacionXlsAsincrona_V751() { }

    public static void main(String[] args) throws Exception {
        comprobarApiHistoricaImportador();
        comprobarApiProgresoImportador();
        comprobarEsperaPlayContexto();
        System.out.println();
        System.out.println("HF36B OK: " + ok + "/7");
    }

    private static void comprobarApiHistoricaImportador() throws Exception {
        Method historico = ImportadorXLSX.class.getMethod("importar", File.class, int.class);
        comprobar(historico != null, "Se conserva importar(File,int) para compatibilidad binaria.");

        // A nested interface is looked up by its binary name with '$'; Class.forName throws
        // ClassNotFoundException if the interface does not exist.
        Class<?> observador = Class.forName("Mibelio.ImportadorXLSX$ObservadorProgreso");
        comprobar(observador.isInterface(), "ObservadorProgreso existe como interfaz.");
        Method nuevo = ImportadorXLSX.class.getMethod(
                "importar", File.class, int.class, observador, BooleanSupplier.class);
        comprobar(nuevo != null, "Existe la sobrecarga XLS con progreso/cancelación.");
    }

    private static void comprobarApiProgresoImportador() throws Exception {
        Class<?> observador = Class.forName("Mibelio.ImportadorXLSX$ObservadorProgreso");
        Method actualizar = observador.getMethod("actualizar", int.class, int.class);
        comprobar(actualizar != null, "El progreso informa filas procesadas y totales.");
    }

    private static void comprobarEsperaPlayContexto() throws Exception {
        ContextoLoteImportacion contexto = new ContextoLoteImportacion("AGREGAR", false);
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        String[] modo = {null};
        Thread hilo = new Thread(() -> modo[0] = contexto.obtenerModoEfectivo(), "HF36B-PRUEBA-PLAY");
        hilo.start();
        // The 150 ms pause gives the thread time to enter obtenerModoEfectivo; the check then
        // expects it to be blocked there until confirmarInicioImportacion is called.
        Thread.sleep(150L);
        comprobar(hilo.isAlive(), "El trabajo queda esperando antes de INICIAR IMPORTACIÓN.");
        contexto.confirmarInicioImportacion();
        // The 2000 ms bound keeps a thread that never wakes from hanging the test; that case is
        // reported by the isAlive check that follows.
        hilo.join(2_000L);
        comprobar(!hilo.isAlive(), "INICIAR IMPORTACIÓN libera el trabajo de segundo plano.");
        comprobar("AGREGAR".equals(modo[0]), "El modo efectivo se conserva después del Play.");
        // finalizar is reached only when all three checks above have passed.
        contexto.finalizar();
    }

    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError("FALLÓ: " + mensaje);
        ok++;
        System.out.println("OK " + ok + " - " + mensaje);
    }
}
