/*
 * Exercises the lifecycle of the shared export monitor through four scenarios that run one after
 * another on the same static state, each starting from limpiar(). The first checks that cancelling
 * and then calling limpiarSiCancelada resets every field of the snapshot. The second checks that
 * an observer is told about CANCELADA and ends on INACTIVA. The other two check that
 * limpiarSiCancelada changes nothing once a newer export has started, or when the state is
 * COMPLETADA or ERROR. verificar counts each check and throws on the first failure.
 */
package Testing.ReferenciasReportes;

import Servicios.MonitorExportacionCentral;

import java.util.ArrayList;
import java.util.List;

/**
 * Comprueba el ciclo de vida del estado central de exportación:
 * CANCELADA vuelve a INACTIVA con limpiarSiCancelada(), mientras que una
 * exportación nueva, COMPLETADA o ERROR no se limpian.
 */
public final class Prueba_013_ResetMonitorExportacion_V751 {

    /**
     * pruebas counts attempted checks and correctas counts passed ones; both are updated only by
     * verificar.
     */
    private static int pruebas;
    private static int correctas;

    private Prueba_013_ResetMonitorExportacion_V751() {
    }

    public static void main(String[] args) {
        probarResetCompletoDespuesDeCancelar();
        probarNotificacionInactiva();
        probarQueNoLimpiaExportacionNueva();
        probarQueNoLimpiaCompletadaNiError();
        System.out.println("HF37F RESET MONITOR CANCELACION OK: "
                + correctas + "/" + pruebas);
        if (correctas != pruebas) {
            throw new AssertionError("Fallaron " + (pruebas - correctas) + " prueba(s).");
        }
    }

    private static void probarResetCompletoDespuesDeCancelar() {
        MonitorExportacionCentral.limpiar();
        MonitorExportacionCentral.iniciar("KMZ", 1000L, "Generando KML...", "salida.kmz");
        // Progress is set to non-zero values (47 percent, 470 of 1000) so that the reset has
        // something to clear.
        MonitorExportacionCentral.actualizarPorcentaje(47, 470L, 1000L,
                "Generando KML...", "470 / 1000");
        MonitorExportacionCentral.solicitarCancelacion();
        MonitorExportacionCentral.cancelarCompletado("Cancelada por usuario");

        verificar(MonitorExportacionCentral.obtenerInstantanea().getEstado()
                        == MonitorExportacionCentral.Estado.CANCELADA,
                "Antes del reset el cierre queda confirmado como CANCELADA");

        // After this reset, every snapshot field checked below must be back to its default: zero
        // counts, empty text, the indeterminate and cancellation flags false, and the monitor
        // free.
        MonitorExportacionCentral.limpiarSiCancelada();
        MonitorExportacionCentral.Instantanea limpia =
                MonitorExportacionCentral.obtenerInstantanea();

        verificar(limpia.getEstado() == MonitorExportacionCentral.Estado.INACTIVA,
                "CANCELADA vuelve a INACTIVA");
        verificar(limpia.getPorcentaje() == 0, "Porcentaje vuelve a cero");
        verificar(limpia.getProcesados() == 0L, "Procesados vuelve a cero");
        verificar(limpia.getTotal() == 0L, "Total vuelve a cero");
        verificar(limpia.getTipo().isEmpty(), "Tipo queda vacío");
        verificar(limpia.getEtapa().isEmpty(), "Etapa queda vacía");
        verificar(limpia.getDetalle().isEmpty(), "Detalle queda vacío");
        verificar(!limpia.isIndeterminado(), "Barra deja de ser indeterminada");
        verificar(!limpia.isCancelacionSolicitada(), "Token de cancelación queda limpio");
        verificar(!limpia.isActiva(), "Monitor queda libre");
    }

    private static void probarNotificacionInactiva() {
        MonitorExportacionCentral.limpiar();
        List<MonitorExportacionCentral.Estado> estados = new ArrayList<>();
        // The lambda appends every notified state to the list in order, so the list records the
        // whole sequence of transitions.
        MonitorExportacionCentral.Observador observador = instantanea -> estados.add(instantanea.getEstado());
        MonitorExportacionCentral.agregarObservador(observador);
        MonitorExportacionCentral.iniciar("XLSX", 100L, "Escribiendo...", "a.xlsx");
        MonitorExportacionCentral.solicitarCancelacion();
        MonitorExportacionCentral.cancelarCompletado("Cancelada");
        MonitorExportacionCentral.limpiarSiCancelada();

        verificar(estados.contains(MonitorExportacionCentral.Estado.CANCELADA),
                "El observador recibe CANCELADA");
        // The last entry must be INACTIVA, which shows that limpiarSiCancelada itself notifies
        // observers. If no notification arrived, get(-1) throws an exception instead.
        verificar(estados.get(estados.size() - 1) == MonitorExportacionCentral.Estado.INACTIVA,
                "La última notificación es INACTIVA");
        // The observer is removed only when both checks pass, since a failed check throws before
        // this point.
        MonitorExportacionCentral.quitarObservador(observador);
    }

    private static void probarQueNoLimpiaExportacionNueva() {
        MonitorExportacionCentral.limpiar();
        MonitorExportacionCentral.iniciar("KMZ", 100L, "Generando...", "uno.kmz");
        MonitorExportacionCentral.solicitarCancelacion();
        MonitorExportacionCentral.cancelarCompletado("Cancelada");
        // A new start after the confirmed cancellation replaces CANCELADA with PREPARANDO, so the
        // late limpiarSiCancelada call must leave the new export alone. Type CSV and total 200
        // confirm that the snapshot holds the second export's data.
        MonitorExportacionCentral.iniciar("CSV", 200L, "Escribiendo...", "dos.csv");
        MonitorExportacionCentral.limpiarSiCancelada();

        MonitorExportacionCentral.Instantanea actual =
                MonitorExportacionCentral.obtenerInstantanea();
        verificar(actual.getEstado() == MonitorExportacionCentral.Estado.PREPARANDO,
                "Un reset atrasado no borra una exportación nueva");
        verificar("CSV".equals(actual.getTipo()),
                "Se conserva el tipo de la exportación nueva");
        verificar(actual.getTotal() == 200L,
                "Se conserva el total de la exportación nueva");
    }

    private static void probarQueNoLimpiaCompletadaNiError() {
        MonitorExportacionCentral.limpiar();
        MonitorExportacionCentral.iniciar("TXT", 10L, "Escribiendo...", "a.txt");
        // A normal completion leaves COMPLETADA, which limpiarSiCancelada must not clear.
        MonitorExportacionCentral.completar("OK");
        MonitorExportacionCentral.limpiarSiCancelada();
        verificar(MonitorExportacionCentral.obtenerInstantanea().getEstado()
                        == MonitorExportacionCentral.Estado.COMPLETADA,
                "No limpia COMPLETADA");

        // A new export starts directly from COMPLETADA without limpiar(), and fallar then moves it
        // to ERROR.
        MonitorExportacionCentral.iniciar("XLS", 10L, "Escribiendo...", "a.xls");
        MonitorExportacionCentral.fallar("Error");
        MonitorExportacionCentral.limpiarSiCancelada();
        verificar(MonitorExportacionCentral.obtenerInstantanea().getEstado()
                        == MonitorExportacionCentral.Estado.ERROR,
                "No limpia ERROR");
    }

    /**
     * pruebas is incremented before the test and correctas only after it passes.
     */
    private static void verificar(boolean condicion, String nombre) {
        pruebas++;
        if (!condicion) {
            throw new AssertionError("FALLO: " + nombre);
        }
        correctas++;
    }
}
