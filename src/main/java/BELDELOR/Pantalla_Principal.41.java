package BELDELOR;
import Controladores.ControladorAnalisis;
import Controladores.ControladorGestionManualEventosAbonados;
import Controladores.ControladorTabsAbonados;
import Servicios.ServicioEventos;
import java.awt.Color;
import java.awt.Cursor;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;

public class Pantalla_Principal extends JFrame {

	private ServicioEventos servicioEventos;
	private ControladorTabsAbonados controladorTabsAbonados;
	private volatile boolean controladorTabsAbonadosInicializado;
	private ControladorAnalisis controladorAnalisis;
	private ControladorGestionManualEventosAbonados controladorGestionManualEventosAbonados;
	/**
	 * volatile makes writes from one thread visible to reads on other threads.
	 */
	private volatile boolean preparandoArranque15DB;
	private JTable PlanillaPPal;

	/**
	 * Prepara GENERAL desde SQLite fuera del EDT; luego refresca las pestañas de abonados,
	 * la gestión manual y el módulo de análisis antes de habilitar la ventana.
	 */
	private void iniciarCargaProgresivaArranque() {
		preparandoArranque15DB = true;
		marcarEtapaArranque15DB("INICIO preparación progresiva");
		iniciarVigilanciaArranque15DB();
		final ServicioEventos servicio = servicioEventos;
		// Fail before starting the worker. Otherwise the later stages would hit a null controller.
		if (servicio == null || controladorTabsAbonados == null || !controladorTabsAbonadosInicializado) {
			falloCargaProgresivaArranque(new IllegalStateException(
					"No se pudieron preparar los controladores de arranque."));
			return;
		}
		// The headers are read here, on the calling thread, so the background task never touches
		// the JTable.
		final Object[] encabezados = servicio.capturarEncabezadosTabla(PlanillaPPal);
		mostrarEstado("Preparando Base de Datos Local y verificando integridad...", Color.BLUE);
		System.out.println("[ArranqueProgresivo][15DA] Preparación de GENERAL fuera del EDT.");

		// doInBackground does only the SQLite work. done() runs on the EDT, so the table is filled
		// there.
		new SwingWorker<ServicioEventos.CargaBasePreparada, Void>() {
			@Override
			protected ServicioEventos.CargaBasePreparada doInBackground() {
				return servicio.prepararCargaBaseDesdeSQLite(encabezados);
			}

			@Override
			protected void done() {
				try {
					ServicioEventos.CargaBasePreparada carga = get();
					servicio.aplicarCargaBasePreparadaEnTabla(PlanillaPPal, carga);
					aplicarRenderTabla();
					actualizarEncabezadosTabla();
					System.out.println("[ArranqueProgresivo][15DA] GENERAL=" + carga.getTotalRegistros()
							+ " | paginada=" + carga.isPaginada());
					mostrarEstado("Preparando pestañas de abonados...", Color.BLUE);
					marcarEtapaArranque15DB("GENERAL preparado; inicia preparación de abonados");
					controladorTabsAbonados.refrescarPestanasDesdeBaseAsincrono(retirados -> {
						try {
							marcarEtapaArranque15DB("ABONADOS listos; refrescando gestión manual");
							if (controladorGestionManualEventosAbonados != null) {
								controladorGestionManualEventosAbonados.refrescarInstalaciones();
							}
							marcarEtapaArranque15DB("Gestión manual lista; comienza inicialización ANALISIS");
							inicializarModuloAnalisis();
							// A null controller is turned into an exception so it goes through the
							// same blocked-start path as any other failure.
							if (controladorAnalisis == null) {
								throw new IllegalStateException("No se pudo iniciar el Módulo Analítico.");
							}
							marcarEtapaArranque15DB("ANALISIS listo; actualizando controles forenses");
							actualizarEstadoControlesModoForense();
							marcarEtapaArranque15DB("Controles forenses actualizados; habilitando ventana");
							System.out.println("[ArranqueProgresivo][15DA] Preparación completa; abonados depurados="
									+ retirados);
							// The glass pane is hidden only after every stage succeeds. On failure
							// it stays visible, which keeps the window blocked.
							getGlassPane().setVisible(false);
							getGlassPane().setCursor(Cursor.getDefaultCursor());
							preparandoArranque15DB = false;
							marcarEtapaArranque15DB("ARRANQUE COMPLETO");
							iniciarBarraEstadoArranque();
							comprobarActualizacionesR5AlInicio();
						} catch (Exception ex) {
							falloCargaProgresivaArranque(ex);
						}
					}, this::informarErrorPreparacion);
				} catch (InterruptedException ex) {
					// Restore the interrupt flag that get() cleared, so code further up can still
					// see the interruption.
					Thread.currentThread().interrupt();
					falloCargaProgresivaArranque(ex);
				} catch (ExecutionException ex) {
					// Report the exception thrown inside doInBackground rather than its wrapper,
					// so the dialog shows the real message.
					falloCargaProgresivaArranque(ex.getCause() == null ? ex : ex.getCause());
				} catch (Exception ex) {
					falloCargaProgresivaArranque(ex);
				}
			}

			private void informarErrorPreparacion(Throwable ex) {
				falloCargaProgresivaArranque(ex);
			}
		}.execute();
	}

	/** Cualquier fallo preparatorio bloquea el inicio y se informa al usuario. */
	private void falloCargaProgresivaArranque(Throwable error) {
		// Cleared on both the success and failure paths, so the flag never stays set after startup
		// ends.
		preparandoArranque15DB = false;
		marcarEtapaArranque15DB("ARRANQUE FALLIDO");
		Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
				"No se pudo completar la preparación de la Base de Datos Local.", error);
		mostrarEstado("Error de integridad o preparación. Inicio bloqueado.", Color.RED);
		JOptionPane.showMessageDialog(this,
				"No se pudo preparar la Base de Datos Local.\n\n" +
				"BELDELOR no habilitará el trabajo sobre datos sin verificar.\n\n" +
				"Detalle: " + (error == null ? "Error no especificado." : error.getMessage()),
				"BELDELOR - Arranque bloqueado", JOptionPane.ERROR_MESSAGE);
	}

}
