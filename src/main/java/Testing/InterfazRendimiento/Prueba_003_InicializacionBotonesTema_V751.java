/*
 * Checks the styling helper for chevron toggle buttons both live and by reading source text. The
 * first two tests put a dark table palette in UIManager and style a selected toggle button. They
 * expect its background to equal the alternate row colour, once right after styling and once after
 * the UI delegate is replaced. Each test restores the previous UIManager values in finally so the
 * next one starts from the original palette. The last three locate the project root and search the
 * helper and main screen sources for deferred reapplication, hierarchy listeners and a final
 * startup pass. Any failed check throws AssertionError and stops main.
 */
package Testing.InterfazRendimiento;

import Herramientas.EstiloBotonDesplegableBELDELOR;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * BELDELOR 7.5.1
 * Parte 15W canónica.
 *
 * Verificación conjunta del helper, su reinstalación bajo UI y las pasadas
 * automáticas desde Pantalla_Principal para los botones en chevron.
 */
public final class Prueba_003_InicializacionBotonesTema_V751 {
    private Prueba_003_InicializacionBotonesTema_V751() {}

    public static void main(String[] args) throws Exception {
        // Set first so the toggle buttons can be created without a display.
        System.setProperty("java.awt.headless", "true");

        pruebaPaletaInicialOscura();
        pruebaReaplicacionTrasCambioUI();

        Path raiz = localizarRaiz();
        pruebaReaplicacionDiferidaEnHelper(raiz);
        pruebaReaplicacionPorJerarquia(raiz);
        pruebaUltimaPasadaEnArranque(raiz);

        System.out.println(
                "BELDELOR 7.5.1 PARTE 15W - BOTONES TEMA DESDE ARRANQUE: OK 5/5");
    }

    private static void pruebaPaletaInicialOscura() {
        Object fondoAnterior = UIManager.get("Table.background");
        Object alternadoAnterior = UIManager.get("Table.alternateRowColor");
        Object seleccionAnterior = UIManager.get("Table.selectionBackground");
        Object textoAnterior = UIManager.get("Table.foreground");
        try {
            Color a = new Color(55, 59, 62);
            Color b = new Color(62, 66, 69);
            Color sel = new Color(69, 100, 124);
            UIManager.put("Table.background", a);
            UIManager.put("Table.alternateRowColor", b);
            UIManager.put("Table.selectionBackground", sel);
            UIManager.put("Table.foreground", new Color(230, 233, 236));
            // The button is created selected, and for a selected button the expected colour is the
            // alternate row colour b, not the plain background a.
            JToggleButton boton = new JToggleButton("▼", true);
            EstiloBotonDesplegableBELDELOR.aplicar(boton);
            verificar(b.equals(boton.getBackground()),
                    "El botón expandido debe arrancar con la tonalidad alternada actual.");
        } finally {
            restaurar("Table.background", fondoAnterior);
            restaurar("Table.alternateRowColor", alternadoAnterior);
            restaurar("Table.selectionBackground", seleccionAnterior);
            restaurar("Table.foreground", textoAnterior);
        }
    }

    private static void pruebaReaplicacionTrasCambioUI() throws Exception {
        Object fondoAnterior = UIManager.get("Table.background");
        Object alternadoAnterior = UIManager.get("Table.alternateRowColor");
        Object seleccionAnterior = UIManager.get("Table.selectionBackground");
        try {
            Color b = new Color(64, 68, 71);
            UIManager.put("Table.background", new Color(55, 59, 62));
            UIManager.put("Table.alternateRowColor", b);
            UIManager.put("Table.selectionBackground", new Color(70, 101, 125));
            JToggleButton boton = new JToggleButton("▼", true);
            EstiloBotonDesplegableBELDELOR.aplicar(boton);
            // White is set by hand so the check below can only pass if the helper writes the
            // palette again after the delegate swap.
            boton.setBackground(Color.WHITE);
            // Replacing the delegate fires the "UI" property change that the helper listens for;
            // the source check below expects it to reapply through EventQueue.invokeLater.
            boton.setUI(new BasicToggleButtonUI());
            // Posting an empty task and waiting for it drains the events queued before it, so the
            // deferred reapplication has run by the time the colour is read. This only works
            // because main is not the event thread.
            SwingUtilities.invokeAndWait(() -> { });
            verificar(b.equals(boton.getBackground()),
                    "Un cambio de UI debe restaurar la paleta sin exigir clic del operador.");
        } finally {
            restaurar("Table.background", fondoAnterior);
            restaurar("Table.alternateRowColor", alternadoAnterior);
            restaurar("Table.selectionBackground", seleccionAnterior);
        }
    }

    private static void pruebaReaplicacionDiferidaEnHelper(Path raiz) throws Exception {
        String s = leer(raiz.resolve("Herramientas/EstiloBotonDesplegableBELDELOR.java"));
        verificar(s.contains("EventQueue.invokeLater")
                        && s.contains("\"UI\".equals(e.getPropertyName())"),
                "El helper debe reaplicar después de reinstalarse el delegate de UI.");
    }

    private static void pruebaReaplicacionPorJerarquia(Path raiz) throws Exception {
        String s = leer(raiz.resolve("Herramientas/EstiloBotonDesplegableBELDELOR.java"));
        verificar(s.contains("HierarchyEvent.DISPLAYABILITY_CHANGED")
                        && s.contains("HierarchyEvent.SHOWING_CHANGED"),
                "Los botones deben tomar la paleta correcta al entrar a la jerarquía visible.");
    }

    private static void pruebaUltimaPasadaEnArranque(Path raiz) throws Exception {
        String s = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        // The marker text anchors the search, and the reapplication call must appear after it;
        // moving the call above the marker fails the check.
        int i = s.indexOf("Parte 15W. Última pasada visual");
        verificar(i >= 0
                        && s.indexOf("EstiloBotonDesplegableBELDELOR.reaplicarMarcados();", i) > i,
                "Pantalla_Principal debe hacer una última reaplicación al finalizar el arranque.");
    }

    /**
     * Walks up at most eight folders from the working directory looking for the main screen form
     * file, and throws if none holds it.
     */
    private static Path localizarRaiz() {
        Path p = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && p != null; i++, p = p.getParent())
            if (Files.isRegularFile(p.resolve("BELDELOR/Pantalla_Principal.form"))) return p;
        throw new IllegalStateException("No se encontró la raíz de BELDELOR.");
    }

    private static String leer(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /**
     * A missing previous value is removed from the defaults rather than stored as null.
     */
    private static void restaurar(String clave, Object valor) {
        if (valor == null) UIManager.getDefaults().remove(clave);
        else UIManager.put(clave, valor);
    }

    private static void verificar(boolean ok, String mensaje) {
        if (!ok) throw new AssertionError(mensaje);
    }
}
