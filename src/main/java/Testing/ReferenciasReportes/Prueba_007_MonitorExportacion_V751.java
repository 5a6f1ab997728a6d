/*
 * Exercises the static, process-wide export monitor through three scenarios run in a fixed order,
 * each starting with `limpiar` so that no state carries over from the previous one. The first
 * drives the monitor by hand through start, progress, an indeterminate stage, cancellation and
 * completion, with an observer counting notifications. The second runs a 50,000-event KMZ export
 * on the calling thread while a background thread waits for the monitor to become active and then
 * requests cancellation. The third exports two events to completion. Every check goes through
 * `verificar`, which updates the shared counters that `main` reports.
 */
package Testing.ReferenciasReportes;

import Renvatix.ConfiguracionExportacionKMZ;
import Renvatix.ExportadorKMZ;
import Renvatix.ResultadoExportacionKMZ;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Servicios.MonitorExportacionCentral;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Prueba_007_MonitorExportacion_V751
{
    /**
     * Count of checks attempted and checks passed across all scenarios; `verificar` is the only
     * method that changes them.
     */
    private static int pruebas;
    private static int correctas;

    private Prueba_007_MonitorExportacion_V751()
    {
    }

    public static void main(String[] args) throws Exception
    {
        probarEstadoCentral();
        probarCancelacionKmz();
        probarKmzCompleto();

        System.out.println(
                "HF37D MONITOR EXPORTACION OK: "
                        + correctas + "/" + pruebas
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

    private static void probarEstadoCentral()
    {
        // The monitor is static and shared, so it is reset before the first check that expects an
        // inactive state.
        MonitorExportacionCentral.limpiar();

        // An AtomicInteger is used because the lambda can only capture an effectively final
        // variable, and the counter must still change each time it is notified.
        AtomicInteger avisos = new AtomicInteger();

        MonitorExportacionCentral.Observador observador =
                instantanea -> avisos.incrementAndGet();

        MonitorExportacionCentral.agregarObservador(observador);

        verificar(
                !MonitorExportacionCentral.hayExportacionActiva(),
                "Estado inicial inactivo"
        );

        MonitorExportacionCentral.iniciar(
                "XLSX",
                1000,
                "Preparando...",
                "Prueba"
        );

        MonitorExportacionCentral.Instantanea inicio =
                MonitorExportacionCentral.obtenerInstantanea();

        verificar(
                inicio.isActiva(),
                "Inicio activo"
        );

        verificar(
                "XLSX".equals(inicio.getTipo()),
                "Tipo conservado"
        );

        verificar(
                inicio.getTotal() == 1000,
                "Total conservado"
        );

        // A fresh start with total 1000 and nothing processed yet must report 0%.
        verificar(
                inicio.getPorcentaje() == 0,
                "Porcentaje inicial cero"
        );

        // 500 processed out of 1000 gives the 50% checked below.
        MonitorExportacionCentral.actualizar(
                500,
                1000,
                "Escribiendo...",
                "500 / 1000"
        );

        MonitorExportacionCentral.Instantanea mitad =
                MonitorExportacionCentral.obtenerInstantanea();

        verificar(
                mitad.getPorcentaje() == 50,
                "Porcentaje 50%"
        );

        verificar(
                mitad.getProcesados() == 500,
                "Procesados conservados"
        );

        MonitorExportacionCentral.actualizarIndeterminado(
                "Comprimiendo...",
                "Sin porcentaje artificial"
        );

        verificar(
                MonitorExportacionCentral.obtenerInstantanea()
                        .isIndeterminado(),
                "Etapa indeterminada"
        );

        // A cancellation request moves the state to CANCELANDO and raises the flag the exporter is
        // expected to poll; the next two checks confirm both.
        MonitorExportacionCentral.solicitarCancelacion();

        MonitorExportacionCentral.Instantanea cancelando =
                MonitorExportacionCentral.obtenerInstantanea();

        verificar(
                cancelando.getEstado()
                        == MonitorExportacionCentral.Estado
                        .CANCELANDO,
                "Estado CANCELANDO"
        );

        verificar(
                MonitorExportacionCentral.isCancelacionSolicitada(),
                "Token de cancelación"
        );

        MonitorExportacionCentral.cancelarCompletado(
                "Cancelada"
        );

        verificar(
                MonitorExportacionCentral.obtenerInstantanea()
                        .getEstado()
                        == MonitorExportacionCentral.Estado
                        .CANCELADA,
                "Estado CANCELADA"
        );

        verificar(
                !MonitorExportacionCentral
                        .isCancelacionSolicitada(),
                "Token limpio al finalizar cancelación"
        );

        // Starting a new export right after a cancellation must not inherit the old cancellation
        // flag.
        MonitorExportacionCentral.iniciar(
                "CSV",
                10,
                "Preparando...",
                ""
        );

        verificar(
                !MonitorExportacionCentral
                        .isCancelacionSolicitada(),
                "Nueva exportación reinicia cancelación"
        );

        // `completar` is called without any progress update on a total of 10, yet the check below
        // still expects 100%.
        MonitorExportacionCentral.completar("OK");

        MonitorExportacionCentral.Instantanea completada =
                MonitorExportacionCentral.obtenerInstantanea();

        verificar(
                completada.getEstado()
                        == MonitorExportacionCentral.Estado
                        .COMPLETADA,
                "Estado COMPLETADA"
        );

        verificar(
                completada.getPorcentaje() == 100,
                "Final al 100%"
        );

        // After registration there are seven monitor calls in this scenario; the check only
        // requires at least five notifications, not one per call.
        verificar(
                avisos.get() >= 5,
                "Observador recibió actualizaciones"
        );

        // The observer is removed so the later scenarios do not keep incrementing this counter.
        MonitorExportacionCentral.quitarObservador(observador);
    }

    private static void probarCancelacionKmz()
            throws Exception
    {
        MonitorExportacionCentral.limpiar();

        // Creating and then deleting the temp file gives a unique path with no file on it, so the
        // `!temp.exists()` check afterwards can only pass if the cancelled export leaves nothing
        // behind.
        File temp = Files.createTempFile(
                "beldelor_hf37d_cancel_",
                ".kmz"
        ).toFile();

        Files.deleteIfExists(temp.toPath());

        List<ContextoEventoKMZ> contextos =
                new ArrayList<>();

        // 50,000 events keep the export running long enough for the cancellation request to arrive
        // while it is still in progress.
        for (int i = 0; i < 50000; i++)
        {
            contextos.add(
                    ContextoEventoKMZ.sinContexto(
                            evento(i + 1)
                    )
            );
        }

        // Polls every 1 ms until the monitor reports an active export, waits 20 ms more so the
        // export is under way, then requests cancellation through the shared monitor.
        Thread cancelador = new Thread(() ->
        {
            try
            {
                while (
                        !MonitorExportacionCentral
                                .hayExportacionActiva()
                )
                {
                    Thread.sleep(1);
                }

                Thread.sleep(20);

                MonitorExportacionCentral
                        .solicitarCancelacion();
            }
            catch (InterruptedException ex)
            {
                // Restores the interrupt flag instead of swallowing the interruption.
                Thread.currentThread().interrupt();
            }
        }, "HF37D-Cancelador-Prueba");

        // Daemon, so this thread cannot keep the JVM alive if the export ends before it fires.
        cancelador.setDaemon(true);
        cancelador.start();

        // The export runs on the main thread and blocks here until it stops, either by finishing
        // or by responding to the cancellation request.
        ResultadoExportacionKMZ resultado =
                new ExportadorKMZ()
                        .exportarContextual(
                                contextos,
                                temp,
                                ConfiguracionExportacionKMZ
                                        .crearPorDefecto(
                                                "HF37D"
                                        )
                        );

        // Waits at most 2 seconds for the helper thread before checking results.
        cancelador.join(2000);

        verificar(
                resultado.isCancelado(),
                "KMZ informa cancelación"
        );

        verificar(
                !resultado.isExitoso(),
                "KMZ cancelado no es exitoso"
        );

        verificar(
                !temp.exists(),
                "KMZ cancelado no deja archivo definitivo"
        );

        verificar(
                MonitorExportacionCentral
                        .obtenerInstantanea()
                        .getEstado()
                        == MonitorExportacionCentral.Estado
                        .CANCELADA,
                "Monitor termina CANCELADA tras KMZ"
        );
    }

    private static void probarKmzCompleto()
            throws Exception
    {
        MonitorExportacionCentral.limpiar();

        File temp = Files.createTempFile(
                "beldelor_hf37d_ok_",
                ".kmz"
        ).toFile();

        // As in the cancellation scenario, only the path is kept so that `isFile()` below proves
        // the exporter wrote the final file itself.
        Files.deleteIfExists(temp.toPath());

        List<ContextoEventoKMZ> contextos =
                new ArrayList<>();

        contextos.add(
                ContextoEventoKMZ.sinContexto(
                        evento(1)
                )
        );

        contextos.add(
                ContextoEventoKMZ.sinContexto(
                        evento(2)
                )
        );

        ResultadoExportacionKMZ resultado =
                new ExportadorKMZ()
                        .exportarContextual(
                                contextos,
                                temp,
                                ConfiguracionExportacionKMZ
                                        .crearPorDefecto(
                                                "HF37D"
                                        )
                        );

        verificar(
                resultado.isExitoso(),
                "KMZ pequeño exportado"
        );

        verificar(
                temp.isFile(),
                "KMZ definitivo existe"
        );

        verificar(
                temp.length() > 0,
                "KMZ definitivo no está vacío"
        );

        verificar(
                MonitorExportacionCentral
                        .obtenerInstantanea()
                        .getEstado()
                        == MonitorExportacionCentral.Estado
                        .COMPLETADA,
                "Monitor termina COMPLETADA tras KMZ"
        );

        verificar(
                MonitorExportacionCentral
                        .obtenerInstantanea()
                        .getPorcentaje()
                        == 100,
                "KMZ finaliza monitor al 100%"
        );

        // Removes the output so repeated runs leave no KMZ files in the temp directory.
        Files.deleteIfExists(temp.toPath());
    }

    /**
     * Builds an event with fixed coordinates, times and phone values; the cell id cycles over 20
     * values (event 25 gives CELDA-5) and the azimuth is the order modulo 360.
     */
    private static EventoCelda evento(
            int orden)
    {
        EventoCelda evento = new EventoCelda();

        evento.setIdEvento(orden);
        evento.setOrden(orden);
        evento.setIdCelda("CELDA-" + (orden % 20));
        evento.setLatitud("-31.4201");
        evento.setLongitud("-64.1888");
        evento.setAzimut(String.valueOf(orden % 360));
        evento.setRadioCobertura("1.2");
        evento.setApertura("120");
        evento.setEmpresa("PRUEBA");
        evento.setExpediente("HF37D");
        evento.setOrigen("3510000000");
        evento.setDestino("3511111111");
        evento.setInicio("09/09/2026 12:00:00");
        evento.setFin("09/09/2026 12:01:00");

        return evento;
    }

    /**
     * `pruebas` is incremented before the test so a failing check is counted as attempted;
     * `correctas` only after it passes, just before returning.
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
                    "FALLÓ: " + nombre
            );
        }

        correctas++;
    }
}
