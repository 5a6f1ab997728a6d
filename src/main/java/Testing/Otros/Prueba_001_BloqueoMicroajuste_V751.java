/*
 * Exercises the zoomable image panel's keyboard actions for nudging and locking relation-network
 * nodes, with no test framework. It builds a panel with two node regions, selects both and marks
 * one locked through a client property. It then listens for the single-node and group movement
 * events through one shared reference. The right-nudge action must move only the unlocked node,
 * and the lock-toggle action must report both selected keys. Once both keys are in the locked
 * property, a further nudge must emit nothing, and any failed check throws AssertionError.
 */
package Testing.Otros;

import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Verificación ejecutable V7.5.1 para HF40 Parte 4Z.
 * No usa JUnit ni dependencias de prueba.
 */
public final class Prueba_001_BloqueoMicroajuste_V751 {

    public static void main(String[] args) throws Exception {
        // Set before the panel is built so AWT starts in headless mode and the check can run
        // without a display.
        System.setProperty("java.awt.headless", "true");

        PanelImagenZoomable visor = new PanelImagenZoomable();
        visor.setIcon(new ImageIcon(new BufferedImage(640, 480, BufferedImage.TYPE_INT_ARGB)));

        RegionNodoRedRelacionalVisual nodoA = new RegionNodoRedRelacionalVisual(
                "A:1", "A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 10, 2, 180, 180, 28);
        RegionNodoRedRelacionalVisual nodoB = new RegionNodoRedRelacionalVisual(
                "C:2", "B", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 8, 2, 300, 220, 22);
        visor.setRegionesNodos(Arrays.asList(nodoA, nodoB));

        List<String> seleccion = Arrays.asList("A:1", "C:2");
        visor.seleccionarNodosPorClave(seleccion, false);
        // Only A:1 is locked here, so the selection is mixed: one node that may move and one that
        // must stay fixed.
        visor.putClientProperty("nodosBloqueadosRedRelacionalVisual", Collections.singleton("A:1"));

        // Both listeners write into this one reference, so after an action it holds whichever
        // event arrived last; the instanceof check below tells an individual move apart from a
        // group move.
        AtomicReference<Object> movimientoEmitido = new AtomicReference<Object>();
        visor.addPropertyChangeListener("movimientoNodoRedRelacionalVisual",
                evento -> movimientoEmitido.set(evento.getNewValue()));
        visor.addPropertyChangeListener("movimientoGrupoNodosRedRelacionalVisual",
                evento -> movimientoEmitido.set(evento.getNewValue()));

        Action derecha = visor.getActionMap().get("red.microDerecha");
        if (derecha == null) {
            throw new AssertionError("No existe red.microDerecha");
        }

        // The event argument is null, so the action has to work from the panel's own selection and
        // lock state.
        derecha.actionPerformed(null);
        Object primerMovimiento = movimientoEmitido.get();
        if (!(primerMovimiento instanceof MovimientoNodoRedRelacionalVisual)) {
            throw new AssertionError("Con A bloqueado sólo B debía producir movimiento individual: " + primerMovimiento);
        }
        MovimientoNodoRedRelacionalVisual movimiento = (MovimientoNodoRedRelacionalVisual) primerMovimiento;
        // The move must belong to C:2 and land at x 308 and y 220, so a right nudge may only
        // change the horizontal coordinate.
        if (!"C:2".equals(movimiento.getClave()) || movimiento.getX() != 308 || movimiento.getY() != 220) {
            throw new AssertionError("Microajuste incorrecto: " + movimiento.getClave()
                    + " " + movimiento.getX() + "," + movimiento.getY());
        }

        AtomicReference<Object> bloqueoEmitido = new AtomicReference<Object>();
        visor.addPropertyChangeListener("alternarBloqueoNodosRedRelacionalVisual",
                evento -> bloqueoEmitido.set(evento.getNewValue()));

        Action accionL = visor.getActionMap().get("red.alternarBloqueo");
        if (accionL == null) {
            throw new AssertionError("No existe red.alternarBloqueo");
        }
        // The toggle is only required to announce the selected keys through the property change;
        // applying the lock is left to whoever listens.
        accionL.actionPerformed(null);
        if (!(bloqueoEmitido.get() instanceof List)) {
            throw new AssertionError("L debe comunicar las claves seleccionadas");
        }
        @SuppressWarnings("unchecked")
        List<String> clavesBloqueo = (List<String>) bloqueoEmitido.get();
        if (!clavesBloqueo.contains("A:1") || !clavesBloqueo.contains("C:2")) {
            throw new AssertionError("Bloqueo no contiene ambos seleccionados: " + clavesBloqueo);
        }

        // The test applies the lock itself by writing both keys to the client property, then
        // clears the reference so any event seen afterwards can only come from this second nudge.
        visor.putClientProperty("nodosBloqueadosRedRelacionalVisual", Arrays.asList("A:1", "C:2"));
        movimientoEmitido.set(null);
        derecha.actionPerformed(null);
        if (movimientoEmitido.get() != null) {
            throw new AssertionError("No debe mover una selección completamente bloqueada");
        }

        System.out.println("HF40 PARTE 4Z - BLOQUEO Y MICROAJUSTE: OK");
    }
}
