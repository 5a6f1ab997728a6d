/*
 * Drives the shared static export monitor through three scenarios in sequence, each opening with
 * limpiar() so state left by the previous one cannot leak in. The start time read from the
 * snapshot right after iniciar serves as the token for limpiarSiCompletada. The checks require
 * that a wrong or stale token leaves the monitor as it is, and that the matching token returns it
 * to idle. Cancellation is checked through its separate reset, which takes no token. Any failed
 * check throws from exigir, so the summary in main prints only when all three scenarios pass.
 */
package Testing.ReferenciasReportes;

import Servicios.MonitorExportacionCentral;

/**
 * HF38 - Parte 5C.
 *
 * Verifica el cierre seguro del monitor de exportacion:
 * - una exportacion completada solo se reinicia con su propio token;
 * - un reset diferido no puede borrar una exportacion posterior;
 * - un cancelado conserva el comportamiento HF37F.
 */
public final class Prueba_014_ResetMonitorExportacion_V751 {

    private Prueba_014_ResetMonitorExportacion_V751() { }

    public static void main(String[] args) throws Exception {
        probarResetDeCompletada();
        probarQueResetViejoNoPisaExportacionNueva();
        probarCancelacionHF37F();

        System.out.println("HF38 PARTE 5C - RESET MONITOR EXPORTACION: OK");
        System.out.println("COMPLETADA -> reset seguro a INACTIVA");
        System.out.println("Reset viejo -> no pisa una exportacion nueva");
        System.out.println("CANCELADA -> conserva reset HF37F");
    }

    private static void probarResetDeCompletada() throws Exception {
        MonitorExportacionCentral.limpiar();

        MonitorExportacionCentral.iniciar(
                "XLSX",
                100,
                "Exportando...",
                "prueba.xlsx");
        // Captured before completion because it is the value limpiarSiCompletada will later be
        // asked to match.
        long inicio = MonitorExportacionCentral
                .obtenerInstantanea()
                .getInicioMillis();

        MonitorExportacionCentral.actualizarPorcentaje(
                100,
                100,
                100,
                "Finalizando...",
                "prueba.xlsx");
        MonitorExportacionCentral.completar("prueba.xlsx");

        exigir(
                MonitorExportacionCentral.obtenerInstantanea().getEstado()
                        == MonitorExportacionCentral.Estado.COMPLETADA,
                "La exportacion debe quedar COMPLETADA antes del reset.");

        // A token one millisecond off must be rejected, e.g. a start of 1000 passed as 1001 leaves
        // the state at COMPLETADA.
        MonitorExportacionCentral.limpiarSiCompletada(inicio + 1);
        exigir(
                MonitorExportacionCentral.obtenerInstantanea().getEstado()
                        == MonitorExportacionCentral.Estado.COMPLETADA,
                "Un token incorrecto no debe limpiar el monitor.");

        MonitorExportacionCentral.limpiarSiCompletada(inicio);
        exigirReposo();
    }

    private static void probarQueResetViejoNoPisaExportacionNueva() throws Exception {
        MonitorExportacionCentral.limpiar();

        MonitorExportacionCentral.iniciar(
                "CSV",
                10,
                "Exportando...",
                "uno.csv");
        long inicioAnterior = MonitorExportacionCentral
                .obtenerInstantanea()
                .getInicioMillis();
        MonitorExportacionCentral.completar("uno.csv");

        // Without this pause both iniciar calls could fall in the same millisecond, give equal
        // start times and make the two cycles indistinguishable by token.
        Thread.sleep(3);
        MonitorExportacionCentral.iniciar(
                "TXT",
                20,
                "Exportando...",
                "dos.txt");
        long inicioNuevo = MonitorExportacionCentral
                .obtenerInstantanea()
                .getInicioMillis();
        exigir(
                inicioNuevo != inicioAnterior,
                "La prueba requiere dos ciclos de exportacion distintos.");

        // The stale token arrives while the second export is still running, so the expected state
        // is the one iniciar leaves, PREPARANDO.
        MonitorExportacionCentral.limpiarSiCompletada(inicioAnterior);
        exigir(
                MonitorExportacionCentral.obtenerInstantanea().getEstado()
                        == MonitorExportacionCentral.Estado.PREPARANDO,
                "El reset diferido anterior no debe borrar una exportacion nueva.");

        MonitorExportacionCentral.completar("dos.txt");
        // Repeated once the new run is COMPLETADA, the state this reset targets, so only the token
        // mismatch can keep the monitor from being cleared.
        MonitorExportacionCentral.limpiarSiCompletada(inicioAnterior);
        exigir(
                MonitorExportacionCentral.obtenerInstantanea().getEstado()
                        == MonitorExportacionCentral.Estado.COMPLETADA,
                "El token de la exportacion anterior no debe limpiar la nueva.");

        MonitorExportacionCentral.limpiarSiCompletada(inicioNuevo);
        exigirReposo();
    }

    private static void probarCancelacionHF37F() {
        MonitorExportacionCentral.limpiar();

        MonitorExportacionCentral.iniciar(
                "XLSX",
                100,
                "Exportando...",
                "cancelar.xlsx");
        // Cancelled runs are reset by limpiarSiCancelada, which takes no token.
        MonitorExportacionCentral.cancelarCompletado("Cancelada");
        MonitorExportacionCentral.limpiarSiCancelada();
        exigirReposo();
    }

    /**
     * Idle means INACTIVA, zero percent, and empty type and stage strings; a null type or stage
     * would throw here instead of failing the check.
     */
    private static void exigirReposo() {
        MonitorExportacionCentral.Instantanea i =
                MonitorExportacionCentral.obtenerInstantanea();
        exigir(
                i.getEstado() == MonitorExportacionCentral.Estado.INACTIVA,
                "El monitor debe quedar INACTIVA.");
        exigir(i.getPorcentaje() == 0, "El porcentaje debe quedar en 0.");
        exigir(i.getTipo().isEmpty(), "El tipo debe quedar vacio.");
        exigir(i.getEtapa().isEmpty(), "La etapa debe quedar vacia.");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
