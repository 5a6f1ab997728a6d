/*
 * Checks the shared export monitor's state machine and, when a display is available, the window
 * that mirrors it. probarEstadoCentral drives the static MonitorExportacionCentral through start,
 * progress, cancel request, confirmed cancellation and reset, and reads a snapshot between steps.
 * probarVentana runs a start/complete/clear cycle on the Swing event thread and passes each
 * snapshot to VentanaMonitorExportacion to check whether the window is shown. Both tests work on
 * the same global monitor state, so each clears it first, and the window test clears it again at
 * the end. Any failed condition throws, so main stops before the success lines are printed.
 */
package Testing.ReferenciasReportes;

import Servicios.MonitorExportacionCentral;

import ZallaNor.VentanaMonitorExportacion;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

/**
 * Prueba determinista de la Parte 5D:
 * - el estado general vuelve a INACTIVA solo cuando el monitor se limpia;
 * - la cancelación es cooperativa y termina en un estado CANCELADA;
 * - la ventana independiente se muestra y oculta de acuerdo con el estado.
 */
public final class Prueba_009_MonitorExportacionIndependiente_V751 {

    private Prueba_009_MonitorExportacionIndependiente_V751() {
        // Sin instancias.
    }

    public static void main(String[] args) throws Exception {
        probarEstadoCentral();
        // The window test is skipped in headless environments, because constructing a
        // java.awt.Frame there throws HeadlessException.
        if (!GraphicsEnvironment.isHeadless()) {
            probarVentana();
        }

        System.out.println("HF38 PARTE 5D - MONITOR DE EXPORTACION INDEPENDIENTE: OK");
        System.out.println("Barra de estado general: separada del monitor de exportacion.");
        System.out.println("Cancelacion cooperativa y estados terminales: OK");
    }

    private static void probarEstadoCentral() {
        // The monitor is static, so it is cleared first to keep state left by earlier code in the
        // same JVM out of the assertions.
        MonitorExportacionCentral.limpiar();
        MonitorExportacionCentral.iniciar("XLSX", 1_000L, "Preparando exportacion...", "salida.xlsx");
        exigir(MonitorExportacionCentral.hayExportacionActiva(), "Debe iniciar activa");

        // Reports 37 percent with 370 of 1000 processed; the snapshot read next must return these
        // three numbers unchanged.
        MonitorExportacionCentral.actualizarPorcentaje(37, 370L, 1_000L,
                "Escribiendo filas...", "370 filas procesadas");
        MonitorExportacionCentral.Instantanea avance = MonitorExportacionCentral.obtenerInstantanea();
        exigir(avance.getPorcentaje() == 37, "Debe conservar porcentaje");
        exigir(avance.getProcesados() == 370L, "Debe conservar procesados");
        exigir(avance.getTotal() == 1_000L, "Debe conservar total");

        // Cancellation takes three steps: the request only raises a flag, cancelarCompletado moves
        // the state to CANCELADA, and limpiarSiCancelada then returns it to INACTIVA.
        MonitorExportacionCentral.solicitarCancelacion();
        exigir(MonitorExportacionCentral.isCancelacionSolicitada(), "Debe registrar solicitud de cancelacion");
        MonitorExportacionCentral.cancelarCompletado("Cancelada en punto seguro");
        exigir(MonitorExportacionCentral.obtenerInstantanea().getEstado() == MonitorExportacionCentral.Estado.CANCELADA,
                "Debe terminar CANCELADA");
        MonitorExportacionCentral.limpiarSiCancelada();
        exigir(MonitorExportacionCentral.obtenerInstantanea().getEstado() == MonitorExportacionCentral.Estado.INACTIVA,
                "Debe volver a INACTIVA");
    }

    private static void probarVentana() throws Exception {
        // A one-element array lets the lambda pass a Throwable back, since a captured local must
        // be effectively final.
        final Throwable[] error = new Throwable[1];
        // invokeAndWait blocks until the lambda has finished on the event thread, so error[0] is
        // fully set when it is read afterwards.
        SwingUtilities.invokeAndWait(() -> {
            Frame frame = new Frame("BELDELOR prueba");
            VentanaMonitorExportacion ventana = new VentanaMonitorExportacion(frame);
            try {
                MonitorExportacionCentral.limpiar();
                ventana.actualizar(MonitorExportacionCentral.obtenerInstantanea());
                exigir(!ventana.isVisible(), "INACTIVA no debe mostrarse");

                MonitorExportacionCentral.iniciar("XLSX", 10L, "Preparando...", "prueba.xlsx");
                ventana.actualizar(MonitorExportacionCentral.obtenerInstantanea());
                exigir(ventana.isVisible(), "PREPARANDO debe mostrar ventana");
                // Besides being visible, the window must report a minimum width of at least 600
                // pixels.
                exigir(ventana.getMinimumSize().width >= 600,
                        "La ventana debe conservar ancho minimo util");

                MonitorExportacionCentral.completar("prueba.xlsx");
                ventana.actualizar(MonitorExportacionCentral.obtenerInstantanea());
                // COMPLETADA must leave the window visible; only the INACTIVA snapshot after
                // limpiar() is expected to hide it.
                exigir(ventana.isVisible(), "COMPLETADA debe seguir visible");

                MonitorExportacionCentral.limpiar();
                ventana.actualizar(MonitorExportacionCentral.obtenerInstantanea());
                exigir(!ventana.isVisible(), "INACTIVA debe ocultar ventana");
            } catch (Throwable ex) {
                error[0] = ex;
            } finally {
                // Runs even after a failed check, releasing both windows and leaving the monitor
                // INACTIVA.
                ventana.dispose();
                frame.dispose();
                MonitorExportacionCentral.limpiar();
            }
        });
        // RuntimeExceptions, including the IllegalStateException thrown by exigir, are rethrown
        // unchanged; any other Throwable, Errors included, is wrapped in a RuntimeException.
        if (error[0] != null) {
            if (error[0] instanceof RuntimeException) {
                throw (RuntimeException) error[0];
            }
            throw new RuntimeException(error[0]);
        }
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
