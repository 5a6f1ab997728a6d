/*
 * Exercises the asynchronous lifecycle of the abonados tab controller, using stub services whose
 * methods can be held on latches, to show that closing a controller discards work still running.
 * main runs three phases. In the first, an earlier controller is closed while its refresh is
 * parked. A new controller on the same tabbed pane, scroll pane and table then completes a
 * refresh, after which the old work is released and must neither call back nor replace tabs. In
 * the last phase, a metadata update is closed mid-flight and, once released, must stay silent. Any
 * failed check throws IllegalStateException.
 */
package Testing.Abonados;

import Controladores.ControladorTabsAbonados;

import Modelo.Abonado;

import Servicios.ServicioAbonados;
import Servicios.ServicioEventos;
import Servicios.ServicioTabla;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public final class Prueba_015_CicloVidaAsincronoTabs15DP {
    /**
     * Counts passed checks. Only comprobar increments it, after a condition holds, and the final
     * line reports the total.
     */
    private static int verificaciones;
    private Prueba_015_CicloVidaAsincronoTabs15DP() {}

    /**
     * For each blocking method, the "entro" latch tells the test thread that the worker has
     * entered the method, and the "liberar" latch holds the worker until the test releases it.
     * Both flags default to false, so a plain instance returns at once.
     */
    private static final class AbonadosLentos extends ServicioAbonados {
        final CountDownLatch entroDepuracion = new CountDownLatch(1);
        final CountDownLatch liberarDepuracion = new CountDownLatch(1);
        final CountDownLatch entroListado = new CountDownLatch(1);
        final CountDownLatch liberarListado = new CountDownLatch(1);
        boolean bloquearDepuracion;
        boolean bloquearListado;

        /**
         * Reports zero retired records whether or not it blocked.
         */
        @Override public int retirarAbonadosSinEventos() {
            if (bloquearDepuracion) {
                entroDepuracion.countDown();
                esperarLiberacion(liberarDepuracion);
            }
            return 0;
        }

        @Override public List<Abonado> listarActivos() {
            if (bloquearListado) {
                entroListado.countDown();
                esperarLiberacion(liberarListado);
            }
            return Collections.emptyList();
        }
    }

    /**
     * Returns empty counts and zero unassigned events, so rebuilding the tabs depends on no stored
     * data.
     */
    private static final class EventosVacios extends ServicioEventos {
        @Override public Map<Long, Integer> contarEventosPorAbonadosActivos() {
            return Collections.emptyMap();
        }
        @Override public int contarEventosSinAsignar() { return 0; }
    }

    /**
     * The 8-second bound keeps a worker from waiting forever if the test never releases it. On
     * interruption, the thread's interrupt flag is restored before the failure is rethrown.
     */
    private static void esperarLiberacion(final CountDownLatch senal) {
        try {
            if (!senal.await(8, TimeUnit.SECONDS)) {
                throw new IllegalStateException("La prueba no liberó el trabajo bloqueado.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Prueba interrumpida.", e);
        }
    }

    private static void comprobar(final boolean condicion, final String descripcion) {
        if (!condicion) throw new IllegalStateException("HF15DP: FALLÓ " + descripcion);
        verificaciones++;
    }

    /**
     * An empty model carrying the seventeen headers of the general view.
     */
    private static JTable tablaGeneral() {
        Object[] columnas = {"Ord.","ID Celda","Calle","Nro","Localidad","Provincia","Latitud",
                "Longitud","Azimut","RadioCob","Apertura","Compatibilidad 11",
                "Compatibilidad 12","Origen","Destino","Inicio","Fin"};
        return new JTable(new DefaultTableModel(columnas, 0));
    }

    /**
     * Every controller is started with inicializarSinConsulta, which the first check expects to
     * leave exactly one tab.
     */
    private static ControladorTabsAbonados crear(final JTabbedPane tabs,
                                                 final JScrollPane general,
                                                 final JTable tabla,
                                                 final AbonadosLentos servicio) {
        ControladorTabsAbonados c = new ControladorTabsAbonados(
                tabs, general, tabla, servicio, new EventosVacios(), new ServicioTabla());
        c.inicializarSinConsulta();
        return c;
    }

    /**
     * Because the event queue runs tasks in the order they were posted, waiting for an empty task
     * guarantees that every UI update queued earlier has run before tabs are counted.
     */
    private static void vaciarColaEdt() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    public static void main(final String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        JTabbedPane tabs = new JTabbedPane();
        JTable tabla = tablaGeneral();
        JScrollPane general = new JScrollPane(tabla);

        AbonadosLentos servicioAnterior = new AbonadosLentos();
        // Parks the coming refresh inside retirarAbonadosSinEventos until the test releases it.
        servicioAnterior.bloquearDepuracion = true;
        ControladorTabsAbonados anterior = crear(tabs, general, tabla, servicioAnterior);
        comprobar(tabs.getTabCount() == 1, "La inicialización diferida conserva la vista GENERAL.");
        AtomicInteger completadosAnteriores = new AtomicInteger();
        AtomicInteger erroresAnteriores = new AtomicInteger();
        anterior.refrescarPestanasDesdeBaseAsincrono(
                n -> completadosAnteriores.incrementAndGet(),
                e -> erroresAnteriores.incrementAndGet());
        // Waiting for the entry latch guarantees that cerrar below happens while the old refresh
        // is in flight, not before it starts.
        comprobar(servicioAnterior.entroDepuracion.await(5, TimeUnit.SECONDS),
                "El trabajo anterior empezó antes del cierre.");

        anterior.cerrar();
        comprobar(tabs.getTabCount() == 1, "Cerrar conserva únicamente GENERAL.");

        AbonadosLentos servicioNuevo = new AbonadosLentos();
        // Reusing the same tabs, scroll pane and table means a stale result from the old
        // controller would land on the new controller's view if it were applied.
        ControladorTabsAbonados nuevo = crear(tabs, general, tabla, servicioNuevo);
        CountDownLatch nuevoCompletado = new CountDownLatch(1);
        AtomicInteger erroresNuevos = new AtomicInteger();
        AtomicReference<Throwable> causaNueva = new AtomicReference<>();
        nuevo.refrescarPestanasDesdeBaseAsincrono(
                n -> nuevoCompletado.countDown(),
                e -> {
                    causaNueva.set(e);
                    erroresNuevos.incrementAndGet();
                    nuevoCompletado.countDown();
                });
        comprobar(nuevoCompletado.await(15, TimeUnit.SECONDS),
                "La nueva instancia finaliza la reconstrucción.");
        if (causaNueva.get() != null) {
            throw new IllegalStateException("HF15DP: falló la reconstrucción de la nueva instancia.",
                    causaNueva.get());
        }
        comprobar(erroresNuevos.get() == 0, "La nueva instancia reconstruye correctamente sus vistas.");
        vaciarColaEdt();
        int pestañasActuales = tabs.getTabCount();
        // After the new refresh, two tabs are expected. This count is kept so the next checks can
        // detect a late overwrite by the old controller.
        comprobar(pestañasActuales == 2, "La nueva instancia muestra GENERAL y SIN ASIGNAR.");

        // Releases the old worker. The 250 ms pause gives it time to finish, and the queue flush
        // then runs anything it posted to the event thread.
        servicioAnterior.liberarDepuracion.countDown();
        Thread.sleep(250);
        vaciarColaEdt();
        comprobar(completadosAnteriores.get() == 0,
                "El controlador cerrado no ejecuta su callback de éxito.");
        comprobar(erroresAnteriores.get() == 0,
                "El controlador cerrado no produce un error de inicialización.");
        comprobar(tabs.getTabCount() == pestañasActuales,
                "El resultado anterior no sustituye las pestañas nuevas.");
        comprobar(erroresNuevos.get() == 0, "El controlador nuevo no registra errores.");
        nuevo.cerrar();

        // Same close-then-release pattern, but blocking listarActivos inside the metadata update.
        AbonadosLentos servicioMetadatos = new AbonadosLentos();
        servicioMetadatos.bloquearListado = true;
        ControladorTabsAbonados metadatos = crear(tabs, general, tabla, servicioMetadatos);
        AtomicInteger callbackMetadatos = new AtomicInteger();
        AtomicInteger errorMetadatos = new AtomicInteger();
        metadatos.actualizarMetadatosAbonadosAsincrono(
                Collections.singletonList(1L),
                callbackMetadatos::incrementAndGet,
                e -> errorMetadatos.incrementAndGet());
        comprobar(servicioMetadatos.entroListado.await(5, TimeUnit.SECONDS),
                "La actualización de metadatos empezó antes del cierre.");
        // Closing happens while the worker is held in listarActivos, and release comes only
        // afterwards, so any callback seen later would come from a closed controller.
        metadatos.cerrar();
        servicioMetadatos.liberarListado.countDown();
        Thread.sleep(250);
        vaciarColaEdt();
        comprobar(callbackMetadatos.get() == 0,
                "Un controlador cerrado no aplica metadatos tardíos.");
        comprobar(errorMetadatos.get() == 0,
                "Un controlador cerrado no reporta errores ficticios.");
        // After the metadata controller is closed, only the GENERAL tab must remain.
        comprobar(tabs.getTabCount() == 1, "El cierre final conserva GENERAL.");

        System.out.println("HF15DP: OK " + verificaciones
                + " verificaciones de cierre y descarte asíncrono; sin escrituras en la Base de Datos Local.");
    }
}
