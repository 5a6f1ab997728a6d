/*
 * Checks how the static export monitor closes a cancellation, in four scenarios that each begin
 * with `limpiar`. One follows a request through CANCELANDO to CANCELADA and records the states an
 * observer receives. Two cover `confirmarCancelacionPendiente`: it closes a pending cancellation
 * into CANCELADA but leaves COMPLETADA and ERROR unchanged. The last confirms a new export after a
 * cancellation starts in PREPARANDO with no pending cancellation and 0%.
 */
package Testing.ReferenciasReportes;

import Servicios.MonitorExportacionCentral;

import java.util.ArrayList;
import java.util.List;

/**
 * Prueba automatizada de cierre de cancelación para el Monitor Central.
 *
 * No requiere GUI ni archivos reales.
 */
public final class Prueba_008_MonitorExportacion_V751
{
    /**
     * Count of checks attempted and passed, reported by `main`; only `verificar` changes them.
     */
    private static int pruebas;
    private static int correctas;

    private Prueba_008_MonitorExportacion_V751()
    {
    }

    public static void main(String[] args)
    {
        probarCancelacionTerminalNotificada();
        probarCierreDefensivoDesdeDone();
        probarQueNoPisaEstadosTerminales();
        probarNuevaExportacionDespuesDeCancelar();

        System.out.println(
                "HF37E MONITOR CANCELACION OK: "
                        + correctas
                        + "/"
                        + pruebas
        );

        if (correctas != pruebas)
        {
            throw new AssertionError(
                    "Fallaron "
                            + (pruebas - correctas)
                            + " prueba(s)."
            );
        }
    }

    private static void probarCancelacionTerminalNotificada()
    {
        MonitorExportacionCentral.limpiar();

        // Collects each notified state in arrival order so that later checks can ask whether
        // CANCELANDO and CANCELADA were seen.
        List<MonitorExportacionCentral.Estado>
                estados = new ArrayList<>();

        MonitorExportacionCentral.Observador
                observador =
                instantanea -> estados.add(
                        instantanea.getEstado()
                );

        MonitorExportacionCentral
                .agregarObservador(observador);

        MonitorExportacionCentral.iniciar(
                "KMZ",
                1000,
                "Generando KML...",
                "prueba.kmz"
        );

        // 420 of 1000 processed leaves the export partway through when the cancellation is
        // requested.
        MonitorExportacionCentral.actualizar(
                420,
                1000,
                "Generando KML...",
                "420 / 1000"
        );

        MonitorExportacionCentral
                .solicitarCancelacion();

        verificar(
                MonitorExportacionCentral
                        .obtenerInstantanea()
                        .getEstado()
                        == MonitorExportacionCentral
                        .Estado.CANCELANDO,
                "La solicitud pasa a CANCELANDO"
        );

        // While CANCELANDO the export still counts as active, so the slot stays held until the
        // cancellation is confirmed.
        verificar(
                MonitorExportacionCentral
                        .obtenerInstantanea()
                        .isActiva(),
                "CANCELANDO sigue reservado como exportacion activa"
        );

        MonitorExportacionCentral
                .cancelarCompletado(
                        "Cancelada por el operador."
                );

        MonitorExportacionCentral.Instantanea
                finalizada =
                MonitorExportacionCentral
                        .obtenerInstantanea();

        verificar(
                finalizada.getEstado()
                        == MonitorExportacionCentral
                        .Estado.CANCELADA,
                "La cancelacion termina en CANCELADA"
        );

        verificar(
                !finalizada.isActiva(),
                "CANCELADA deja de considerarse activa"
        );

        verificar(
                !finalizada.isCancelacionSolicitada(),
                "El token de cancelacion queda limpio"
        );

        verificar(
                "Exportación cancelada"
                        .equals(finalizada.getEtapa()),
                "La etiqueta terminal es Exportacion cancelada"
        );

        // `contains` only checks that each state was notified at least once, not their order or
        // count.
        verificar(
                estados.contains(
                        MonitorExportacionCentral
                                .Estado.CANCELANDO
                ),
                "El observador recibe CANCELANDO"
        );

        verificar(
                estados.contains(
                        MonitorExportacionCentral
                                .Estado.CANCELADA
                ),
                "El observador recibe CANCELADA"
        );

        // Removes the observer so the following scenarios do not add to this list.
        MonitorExportacionCentral
                .quitarObservador(observador);
    }

    private static void probarCierreDefensivoDesdeDone()
    {
        MonitorExportacionCentral.limpiar();

        MonitorExportacionCentral.iniciar(
                "XLSX",
                500,
                "Escribiendo...",
                "GENERAL.xlsx"
        );

        // The percentage is passed explicitly: 185 of 500 is 37%, matching the first argument.
        MonitorExportacionCentral
                .actualizarPorcentaje(
                        37,
                        185,
                        500,
                        "Escribiendo...",
                        "185 / 500"
                );

        MonitorExportacionCentral
                .solicitarCancelacion();

        // With a cancellation already requested, this call closes the CANCELANDO state into
        // CANCELADA, as the next check expects.
        MonitorExportacionCentral
                .confirmarCancelacionPendiente(
                        "El worker finalizo despues "
                                + "de la solicitud de "
                                + "cancelacion."
                );

        MonitorExportacionCentral.Instantanea
                instantanea =
                MonitorExportacionCentral
                        .obtenerInstantanea();

        verificar(
                instantanea.getEstado()
                        == MonitorExportacionCentral
                        .Estado.CANCELADA,
                "done() puede cerrar defensivamente "
                        + "CANCELANDO"
        );

        // After that close the monitor must report no active export, so a new one could start.
        verificar(
                !MonitorExportacionCentral
                        .hayExportacionActiva(),
                "El monitor queda libre despues del "
                        + "cierre defensivo"
        );
    }

    private static void probarQueNoPisaEstadosTerminales()
    {
        MonitorExportacionCentral.limpiar();

        MonitorExportacionCentral.iniciar(
                "CSV",
                10,
                "Escribiendo...",
                "datos.csv"
        );

        // The export is completed first, so no cancellation is pending when the defensive close
        // runs.
        MonitorExportacionCentral.completar(
                "OK"
        );

        // The check below expects this call to have no effect on an export that already ended as
        // COMPLETADA.
        MonitorExportacionCentral
                .confirmarCancelacionPendiente(
                        "No debe aplicarse"
                );

        verificar(
                MonitorExportacionCentral
                        .obtenerInstantanea()
                        .getEstado()
                        == MonitorExportacionCentral
                        .Estado.COMPLETADA,
                "El cierre defensivo no pisa COMPLETADA"
        );

        MonitorExportacionCentral.iniciar(
                "TXT",
                10,
                "Escribiendo...",
                "datos.txt"
        );

        // Same case for a failed export: ERROR must remain after the defensive close.
        MonitorExportacionCentral.fallar(
                "Error de prueba"
        );

        MonitorExportacionCentral
                .confirmarCancelacionPendiente(
                        "No debe aplicarse"
                );

        verificar(
                MonitorExportacionCentral
                        .obtenerInstantanea()
                        .getEstado()
                        == MonitorExportacionCentral
                        .Estado.ERROR,
                "El cierre defensivo no pisa ERROR"
        );
    }

    private static void probarNuevaExportacionDespuesDeCancelar()
    {
        MonitorExportacionCentral.limpiar();

        MonitorExportacionCentral.iniciar(
                "KMZ",
                100,
                "Generando...",
                "uno.kmz"
        );

        // A cancellation requested and then confirmed, so the new start below follows a CANCELADA
        // state.
        MonitorExportacionCentral
                .solicitarCancelacion();

        MonitorExportacionCentral
                .cancelarCompletado(
                        "Cancelada"
                );

        MonitorExportacionCentral.iniciar(
                "XLS",
                200,
                "Preparando...",
                "dos.xls"
        );

        MonitorExportacionCentral.Instantanea
                nueva =
                MonitorExportacionCentral
                        .obtenerInstantanea();

        // PREPARANDO is the state expected right after `iniciar`, showing the earlier cancellation
        // does not block a new start.
        verificar(
                nueva.getEstado()
                        == MonitorExportacionCentral
                        .Estado.PREPARANDO,
                "Se puede iniciar otra exportacion despues de "
                        + "cancelar"
        );

        verificar(
                !nueva.isCancelacionSolicitada(),
                "La nueva exportacion no hereda la "
                        + "cancelacion anterior"
        );

        verificar(
                nueva.getPorcentaje() == 0,
                "La nueva exportacion reinicia el porcentaje"
        );
    }

    /**
     * `pruebas` is incremented before the test so a failing check is counted as attempted;
     * `correctas` only after it passes.
     */
    private static void verificar(
            boolean condicion,
            String nombre
    )
    {
        pruebas++;

        if (!condicion)
        {
            throw new AssertionError(
                    "FALLO: " + nombre
            );
        }

        correctas++;
    }
}
