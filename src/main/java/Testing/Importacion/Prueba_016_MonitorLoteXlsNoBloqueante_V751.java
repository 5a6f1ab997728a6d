/*
 * Checks five code markers by plain text search in the source files of the import monitor window
 * and the main screen, some for presence and some for absence. The first miss fails with its check
 * number.
 */
package Testing.Importacion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Revisa en el código fuente del monitor y de la pantalla principal los puntos del lote XLS/XLSX.
 */
public final class Prueba_016_MonitorLoteXlsNoBloqueante_V751 {
    private Prueba_016_MonitorLoteXlsNoBloqueante_V751() {}
    public static void main(String[] args) throws Exception {
        Path raiz = Paths.get(System.getProperty("user.dir"));
        // The check runs either from the directory that holds the sources directly or from a
        // project root with a src folder beneath it.
        Path fuentes = Files.isRegularFile(raiz.resolve("ValdeTor/VentanaMonitorImportaciones.java")) ? raiz : raiz.resolve("src");
        Path monitor = fuentes.resolve("ValdeTor/VentanaMonitorImportaciones.java");
        Path pantalla = fuentes.resolve("BELDELOR/Pantalla_Principal.java");
        String m = Files.readString(monitor, StandardCharsets.UTF_8);
        String p = Files.readString(pantalla, StandardCharsets.UTF_8);
        int ok=0;
        // ok is incremented inside each call's arguments, so the number passed to comprobar is
        // that check's position, from 1 to 5.
        comprobar(m.contains("loteSoloAbonadosAutodescriptivos"),"cache estructural del lote",++ok);
        comprobar(!extraerMetodo(m,"actualizarDesdeContexto").contains("DetectorPerfilFuenteReal"),"actualizarDesdeContexto sin detector",++ok);
        comprobar(!extraerMetodo(m,"actualizarDesdeContexto").contains("esLibroSimacel7"),"actualizarDesdeContexto sin inspección XLSX",++ok);
        comprobar(p.contains("actualizarMonitorImportacionDiferido"),"progreso XLS sin repintado inmediato",++ok);
        comprobar(p.contains("if (SwingUtilities.isEventDispatchThread())")&&p.contains("continuarLote.run();"),"continuación del lote sin reencolado redundante",++ok);
        System.out.println("15CO - MONITOR LOTE XLS NO BLOQUEANTE: OK "+ok+"/5");
    }
    private static void comprobar(boolean condicion,String nombre,int numero){if(!condicion)throw new IllegalStateException("Fallo "+numero+": "+nombre);}
    /**
     * Returns the text from the first " name(" through the brace that matches the first '{' after
     * it, counting braces even inside strings or comments. It returns an empty string when the
     * name or the brace is missing, which makes a negated contains check pass, and it returns the
     * rest of the file when the braces never balance.
     */
    private static String extraerMetodo(String fuente,String nombre){int i=fuente.indexOf(" "+nombre+"(");if(i<0)return "";int llave=fuente.indexOf('{',i);if(llave<0)return "";int nivel=0;for(int p=llave;p<fuente.length();p++){char c=fuente.charAt(p);if(c=='{')nivel++;else if(c=='}'&&--nivel==0)return fuente.substring(i,p+1);}return fuente.substring(i);}
}
