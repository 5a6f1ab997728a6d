/*
 * Verifies, by text inspection of the analysis controller source and by two live Swing runs, that
 * programmatic selector refreshes are wrapped in a flag that suppresses invalidation, while manual
 * selection changes still invalidate. main cuts method bodies out of the source with bloque and
 * tests their contents through comprobar. It then runs the two JList experiments on the event
 * dispatch thread. The static counters ok and total are shared by every comprobar call and feed
 * the final tally line.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public final class Prueba_018_ReanudacionSinFalsaInvalidacion_V751 {
    /**
     * ok counts passed checks and total counts attempted ones; both are changed only by comprobar.
     */
    private static int ok;
    private static int total;

    private Prueba_018_ReanudacionSinFalsaInvalidacion_V751() {}

    public static void main(String[] args) throws Exception {
        // The path is resolved against the working directory with no src fallback, so the program
        // must run from the folder holding Controladores.
        String controlador=leer("Controladores/ControladorAnalisis.java");

        // The block runs from the refresh method's signature up to the getUltimoResultado
        // signature, so its contents are whatever text lies between those two markers.
        String refresco=bloque(controlador,"public void refrescarSelectoresDisponibles()",
                "public ResultadoAnalisisBase getUltimoResultado()");
        // Requires the save/set/restore pattern, which keeps an outer barrier active when
        // refreshes nest instead of clearing it on exit.
        comprobar(refresco.contains("boolean anterior = actualizandoControlesInternamente;") &&
                refresco.contains("actualizandoControlesInternamente = true;") &&
                refresco.contains("actualizandoControlesInternamente = anterior;"),
                "el refresco público de selectores queda cubierto por barrera interna");

        String abonados=bloque(controlador,"private void recargarEntidadesDisponibles(boolean conservarSeleccion)",
                "private void recargarFuentesOtrasDisponibles(boolean conservarSeleccion)");
        // Compares positions inside the block: the flag must be set before setModel and restored
        // after it. If the restore line is absent, indexOf gives -1 and the second comparison
        // fails.
        comprobar(abonados.contains("listaAbonados.setModel(modelo);") &&
                abonados.indexOf("actualizandoControlesInternamente = true;") <
                abonados.indexOf("listaAbonados.setModel(modelo);") &&
                abonados.indexOf("actualizandoControlesInternamente = anterior;") >
                abonados.indexOf("listaAbonados.setModel(modelo);"),
                "setModel/selección de abonados se ejecuta dentro de la barrera");

        String fuentes=bloque(controlador,"private void recargarFuentesOtrasDisponibles(boolean conservarSeleccion)",
                "private void aplicarSeleccionTodasFuentesOtras()");
        comprobar(fuentes.contains("listaFuentesOtras.setModel(modelo);") &&
                fuentes.indexOf("actualizandoControlesInternamente = true;") <
                fuentes.indexOf("listaFuentesOtras.setModel(modelo);") &&
                fuentes.indexOf("actualizandoControlesInternamente = anterior;") >
                fuentes.indexOf("listaFuentesOtras.setModel(modelo);"),
                "setModel/selección de OTRAS FUENTES se ejecuta dentro de la barrera");

        String listeners=bloque(controlador,"private void instalarInvalidacionParametros()",
                "private UniversoDatosAnalisis obtenerUniversoSeleccionado()");
        comprobar(listeners.contains("!actualizandoControlesInternamente") &&
                listeners.contains("invalidarPorCambioParametros();"),
                "el cambio manual del operador sigue invalidando el análisis");

        String cambioDatos=bloque(controlador,"public void notificarCambioDatosFuente()",
                "private void restablecerFiltros()");
        comprobar(cambioDatos.contains("marcarResultadosAnaliticosObsoletos") &&
                cambioDatos.contains("marcarResultadoAnaliticoDesactualizado("),
                "un cambio real del dataset sigue invalidando explícitamente");

        String invalidacion=bloque(controlador,"private void invalidarPorCambioParametros()",
                "private void marcarResultadoAnaliticoDesactualizado(String mensaje)");
        // Checks that the early return guarded by the flag exists, so invalidation itself ignores
        // internal updates even if a listener does not.
        comprobar(invalidacion.contains("if (actualizandoControlesInternamente") &&
                invalidacion.contains("return;"),
                "la invalidación de parámetros continúa fail-safe ante actualizaciones internas");

        String reanudacion=bloque(controlador,"private void intentarReanudarAnalisisForense()",
                "private void informarAnalisisNoReanudable(");
        // Resumption must confirm continuity, clear the stale marker and show the resumed label,
        // all inside the resumption method's block.
        comprobar(reanudacion.contains("continuidad.confirmarReanudacion(candidato, reconstruido);") &&
                reanudacion.contains("resultadoAnaliticoDesactualizado = false;") &&
                reanudacion.contains("ANÁLISIS REANUDADO"),
                "la reanudación verificada conserva el resultado como vigente");

        // The first negated term matches an exact two-line sequence with eight spaces of
        // indentation, so it is sensitive to formatting as well as to the calls.
        comprobar(!controlador.contains("refrescarSelectoresDisponibles();\n        invalidarPorCambioParametros();") &&
                !refresco.contains("invalidarPorCambioParametros();"),
                "refrescar la UI no invalida por sí mismo el resultado reanudado");

        // The two runs exercise real JList selection events to show the flag pattern itself
        // behaves as the textual checks assume.
        probarEventoSwingIgnoradoDuranteBarrera();
        probarEventoSwingManualFueraDeBarrera();

        if(ok!=total) throw new IllegalStateException("BELDELOR 7.5.1 PARTE 15CY-P-A: ERROR "+ok+"/"+total);
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-P-A - REANUDACION SIN FALSA INVALIDACION: OK "+ok+"/"+total);
    }

    /**
     * Uses a listener that counts only settled events raised while the flag is off, the same
     * pattern the controller is checked for.
     */
    private static void probarEventoSwingIgnoradoDuranteBarrera() throws Exception {
        AtomicBoolean interna=new AtomicBoolean(false);
        AtomicInteger invalidaciones=new AtomicInteger(0);
        SwingUtilities.invokeAndWait(() -> {
            JList<String> lista=new JList<>();
            lista.addListSelectionListener(e -> {
                if(!e.getValueIsAdjusting() && !interna.get()) invalidaciones.incrementAndGet();
            });
            DefaultListModel<String> inicial=new DefaultListModel<>();
            inicial.addElement("A");
            inicial.addElement("B");
            lista.setModel(inicial);
            lista.setSelectedIndex(0);
            // Discards the events produced by the initial setModel and selection, so only events
            // from the reload below are counted.
            invalidaciones.set(0);
            interna.set(true);
            try{
                DefaultListModel<String> recargado=new DefaultListModel<>();
                recargado.addElement("A");
                recargado.addElement("B");
                lista.setModel(recargado);
                lista.setSelectedIndex(0);
            } finally { interna.set(false); }
        });
        // Expects 0 because both the selection events fired by replacing the model and the
        // restored selection occur while the flag is set.
        comprobar(invalidaciones.get()==0,
                "un setModel + restauración programática no produce invalidación lógica");
    }

    /**
     * Control case: with the flag left off, moving the selection from index 0 to 1 must reach the
     * counter.
     */
    private static void probarEventoSwingManualFueraDeBarrera() throws Exception {
        AtomicBoolean interna=new AtomicBoolean(false);
        AtomicInteger invalidaciones=new AtomicInteger(0);
        SwingUtilities.invokeAndWait(() -> {
            DefaultListModel<String> modelo=new DefaultListModel<>();
            modelo.addElement("A");
            modelo.addElement("B");
            JList<String> lista=new JList<>(modelo);
            lista.addListSelectionListener(e -> {
                if(!e.getValueIsAdjusting() && !interna.get()) invalidaciones.incrementAndGet();
            });
            lista.setSelectedIndex(0);
            invalidaciones.set(0);
            lista.setSelectedIndex(1);
        });
        comprobar(invalidaciones.get()>0,"un cambio manual fuera de la barrera continúa siendo observable");
    }

    /**
     * The end marker is searched only after the start marker. For example, a start found at 100
     * with a 40-character marker means fin is searched from 140. A missing marker, or an end that
     * does not follow the start, throws with the start marker in the message.
     */
    private static String bloque(String texto,String inicio,String fin){
        int a=texto.indexOf(inicio);
        int b=texto.indexOf(fin,a+inicio.length());
        if(a<0 || b<0 || b<=a) throw new IllegalStateException("No se encontró bloque: "+inicio);
        return texto.substring(a,b);
    }

    private static String leer(String ruta) throws Exception {
        Path p=Paths.get(ruta);
        return Files.readString(p,StandardCharsets.UTF_8);
    }

    /**
     * total is incremented before the test, so it also counts a failing check; ok grows only after
     * the condition holds.
     */
    private static void comprobar(boolean condicion,String descripcion){
        total++;
        if(!condicion) throw new IllegalStateException("[ERROR] "+descripcion);
        ok++;
        System.out.println("[OK] "+descripcion);
    }
}
