/*
 * Swing panel that lists the sources stored for this module in the central database and shows, for
 * the selected ones, their records, observed entities, cross-source matches and maps. It can also
 * delete sources and run import batches. Each database call runs in a SwingWorker. Its done()
 * applies the result on the event thread only if a per-operation sequence counter still equals the
 * token captured at start, so a newer request supersedes an older one. Selection in the source
 * table drives the rest: the selection listener resets paging, clears the entity and match tabs,
 * reloads the detail and recomputes which buttons are enabled.
 */
package PelbeVel;

import Herramientas.EstiloTablaOtrasFuentes;

import Mibelio.ControlCancelacionImportacionUniversal;
import Mibelio.DetectorPerfilFuenteReal;

import Modelo.Abonado;
import Modelo.CoincidenciaOtraFuente;
import Modelo.ContextoLoteImportacion;
import Modelo.EntidadObservadaOtraFuente;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;
import Modelo.ResultadoMapaOtrasFuentes;
import Modelo.ResumenOtraFuente;

import Servicios.ServicioInventarioLoteImportacionForense;
import Servicios.ServicioModoForense;
import Servicios.ServicioOtrasFuentes;
import Servicios.ServicioTrazabilidadImportacionForense;

import ValdeTor.DialogoImportacionUniversal;
import ValdeTor.VentanaMonitorImportaciones;

import Vista_Previa.model.TipoMapaBase;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Consulta de OTRAS FUENTES incorporadas por criterio: celda, coordenadas,
 * IMEI, IMSI u otros criterios. Los registros no se incorporan a GENERAL.
 */
public class PanelOtrasFuentes extends JPanel {

    /**
     * Recibe las sábanas de ABONADO/LÍNEA detectadas desde OTRAS FUENTES para
     * importarlas en LLAMADAS, SMS Y GPRS.
     */
    @FunctionalInterface
    public interface ManejadorTemisAbonado {
        /**
         * redirigirFuentesAbonado is the only caller in this panel. It passes a fresh ArrayList
         * copy of the files, so the receiver may keep or modify the list without affecting the
         * panel's own import lists.
         */
        void importarEnLlamadasSmsGprs(List<File> archivos);
    }

    /**
     * Notifica a la ventana principal cuando cambian las fuentes incorporadas,
     * por ejemplo tras una importación o una eliminación.
     */
    @FunctionalInterface
    public interface ManejadorCambioFuentes {
        /**
         * Called through notificarCambioFuentes after an import batch concludes, after the
         * universal import dialog returns and after a deletion completes. Any RuntimeException
         * thrown here is caught and discarded by the caller, so an exception cannot stop the panel
         * from finishing its own refresh.
         */
        void fuentesModificadas();
    }

    /** Versión del módulo mostrada en la consola de diagnóstico. */
    private static final String VERSION_REFERENCIAS_OF = "15S";

    /** Cantidad nominal de registros cargados y visualizados por página. */
    private static final int REGISTROS_POR_PAGINA = 10_000;

    /** Cantidad nominal de entidades distintas cargadas por página de Entidades. */
    private static final int ENTIDADES_POR_PAGINA = 10_000;

    /** Máximo de coincidencias exactas mostradas entre las fuentes seleccionadas. */
    private static final int COINCIDENCIAS_MAXIMAS = 10_000;

    /** Límite defensivo de huellas provenientes de la Base de Datos para el mapa. */
    private static final int REPRESENTACIONES_MAPA_MAX = 5_000;

    /**
     * One service instance is shared by every worker the panel starts. A selection change can
     * start a detail load and an entity query at the same time, so its methods may be called from
     * several background threads at once.
     */
    private final ServicioOtrasFuentes servicio = new ServicioOtrasFuentes();
    /**
     * Stays null until setManejadorTemisAbonado is called. While null, redirigirFuentesAbonado
     * only shows a warning, and files detected as subscriber data are neither imported here nor
     * forwarded anywhere.
     */
    private ManejadorTemisAbonado manejadorTemisAbonado = null;
    /**
     * Optional listener. notificarCambioFuentes returns immediately when it is null, so the panel
     * works without a main window attached.
     */
    private ManejadorCambioFuentes manejadorCambioFuentes = null;

    /**
     * Holds the source list in table-model order: model row i of tablaFuentes is element i here.
     * Selection lookups convert view rows to model rows and bounds-check against this list before
     * reading it, because the table has a row sorter.
     */
    private final List<FuenteOtra> fuentesMostradas = new ArrayList<>();
    /**
     * Holds the entities of the current entity page in model order. It is replaced by
     * mostrarEntidades and emptied by limpiarEntidades, and obtenerEntidadSeleccionada indexes
     * into it after converting the selected view row.
     */
    private final List<EntidadObservadaOtraFuente> entidadesMostradas = new ArrayList<>();
    /**
     * Holds the records of the currently loaded page. seleccionarRegistroAnaliticoPendiente scans
     * this list for the pending record id, so it must be refilled before that method runs, as
     * mostrarDetalleFuente does.
     */
    private final List<RegistroOtraFuente> registrosMostrados = new ArrayList<>();
    /**
     * Set together with idFuenteAnaliticaPendiente by mostrarRegistroAnalitico, and cleared
     * together once the record is found on a loaded page. While both are set, every detail load of
     * that source tries to select the record.
     */
    private Long idRegistroAnaliticoPendiente = null;
    private Long idFuenteAnaliticaPendiente = null;
    /**
     * recargarFuentes does nothing until this flag is true, so reloads requested by imports or
     * deletions before the tab is first shown are ignored. inicializarDatos sets the flag.
     */
    private boolean inicializada = false;
    /**
     * Zero-based page index of the records table. The label shows it plus one, and it is
     * multiplied by REGISTROS_POR_PAGINA to get the query offset.
     */
    private int paginaActual = 0;
    private int paginaEntidades = 0;
    /**
     * These counters work as request tokens, one per kind of asynchronous operation. Each start
     * increments its counter and captures the new value, and done() discards the result unless the
     * counter still holds that value. For example, starting load 4 while load 3 runs makes load
     * 3's result be dropped.
     */
    private long secuenciaCarga = 0L;
    private long secuenciaRecarga = 0L;
    private long secuenciaEntidades = 0L;
    private long secuenciaCoincidencias = 0L;
    private long secuenciaMapa = 0L;

    /** Registra el receptor de las sábanas de abonado redirigidas a LLAMADAS, SMS Y GPRS. */
    public void setManejadorTemisAbonado(ManejadorTemisAbonado manejador) {
        this.manejadorTemisAbonado = manejador;
    }

    /** Registra el receptor de cambios en las fuentes incorporadas. */
    public void setManejadorCambioFuentes(ManejadorCambioFuentes manejador) {
        this.manejadorCambioFuentes = manejador;
    }

    /**
     * Forwards the change event to the optional listener. A null listener is a no-op, and a
     * RuntimeException from the listener is swallowed so the caller's refresh sequence continues.
     */
    private void notificarCambioFuentes() {
        if (manejadorCambioFuentes == null) {
            return;
        }
        try {
            manejadorCambioFuentes.fuentesModificadas();
        } catch (RuntimeException ignored) {
            // Un receptor externo no puede impedir la actualización del repositorio.
        }
    }

    /**
     * initComponents must run first, because every later step reads or configures the components
     * it creates. limpiarDetalle then puts the labels and buttons in their empty state before any
     * source has loaded.
     */
    public PanelOtrasFuentes() {
        initComponents();
        configurarComportamiento();
        limpiarDetalle();
        diagnosticarReferenciasOfVisibles();
    }

    /**
     * Carga OTRAS FUENTES la primera vez que se muestra el tab; las llamadas
     * siguientes vuelven a cargar el inventario.
     */
    public void inicializarDatos() {
        // Both branches end in recargarFuentes. The flag only changes the first time, so every
        // later call simply reloads the inventory.
        if (inicializada) {
            recargarFuentes();
            return;
        }
        inicializada = true;
        recargarFuentes();
    }

    /** Vuelve a cargar el inventario desde la Base de Datos central. */
    public void recargarFuentes() {
        if (!inicializada) {
            return;
        }
        // secuenciaCarga is advanced so a detail load that is still running is dropped when it
        // finishes. The reload is tracked by its own counter, so only a newer reload supersedes it
        // and a source selected meanwhile does not stop it from applying its result.
        ++secuenciaCarga;
        // Only a later reload changes secuenciaRecarga, so this token is not invalidated by detail
        // loads that start while the list is being fetched.
        final long token = ++secuenciaRecarga;
        // Disables import and refresh and shows the indeterminate progress bar until done() runs.
        // A second click on ACTUALIZAR cannot start an overlapping reload from the button.
        bloquearCarga(true, "Actualizando OTRAS FUENTES...");
        new SwingWorker<List<FuenteOtra>, Void>() {
            @Override
            protected List<FuenteOtra> doInBackground() {
                return servicio.listarFuentes();
            }

            @Override
            protected void done() {
                // Reached when another reload started after this one. Its result is older, so it
                // is dropped and the newer worker updates the table and the status.
                if (token != secuenciaRecarga) {
                    return;
                }
                try {
                    List<FuenteOtra> fuentes = get();
                    // Filling the table selects the first row, which starts a detail load through
                    // the selection listener. The status set on the next line is therefore shown
                    // until that detail load replaces it.
                    cargarTablaFuentes(fuentes);
                    bloquearCarga(false, fuentes.isEmpty()
                            ? "Sin fuentes incorporadas."
                            : fuentes.size() + " fuente(s) incorporada(s).");
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    bloquearCarga(false, "Actualización interrumpida.");
                } catch (ExecutionException ex) {
                    bloquearCarga(false, "Error al actualizar.");
                    mostrarError("No se pudieron cargar las OTRAS FUENTES.", ex.getCause());
                }
            }
        }.execute();
    }

    /**
     * Localiza y selecciona, en modo de solo lectura, un registro concreto referenciado
     * por un hallazgo analítico: selecciona la fuente, ubica la página y marca el registro.
     */
    public void mostrarRegistroAnalitico(long idFuente, long idRegistro) {
        // Ids must be positive. Zero or negative ids return without any message or query.
        if (idFuente <= 0L || idRegistro <= 0L) {
            return;
        }
        // The index is in model order, and it is only found if the source is in the list from the
        // last reload.
        int indiceFuente = indiceFuentePorId(idFuente);
        if (indiceFuente < 0) {
            lblEstado.setText("La fuente vinculada al hallazgo ya no está disponible.");
            return;
        }
        lblEstado.setText("Localizando referencia analítica en OTRAS FUENTES...");
        // The record's absolute position within its source is found in the background. Its page is
        // derived from that position.
        new SwingWorker<Long, Void>() {
            @Override
            protected Long doInBackground() {
                return servicio.buscarPosicionRegistro(idFuente, idRegistro);
            }

            @Override
            protected void done() {
                try {
                    long posicion = get();
                    // A negative position means the service did not find the record in that
                    // source, so navigation stops without changing the selection.
                    if (posicion < 0L) {
                        lblEstado.setText("El registro vinculado al hallazgo ya no está disponible.");
                        return;
                    }
                    // The pending ids are stored before any load starts, so the first
                    // mostrarDetalleFuente for this source can select the record.
                    idFuenteAnaliticaPendiente = idFuente;
                    idRegistroAnaliticoPendiente = idRegistro;
                    // The zero-based page is the position divided by REGISTROS_POR_PAGINA. For
                    // example, position 23,456 gives page 2, shown as "Página 3". The value is
                    // capped at Integer.MAX_VALUE before the int cast.
                    paginaActual = (int) Math.min(Integer.MAX_VALUE, posicion / (long) REGISTROS_POR_PAGINA);
                    int filaVista = tablaFuentes.convertRowIndexToView(indiceFuente);
                    if (filaVista < 0) {
                        lblEstado.setText("No se pudo ubicar visualmente la fuente de la referencia.");
                        return;
                    }
                    // If the row is already the selected lead row, changing the selection would
                    // fire no event, so the detail is reloaded directly on the computed page.
                    if (tablaFuentes.isRowSelected(filaVista)
                            && tablaFuentes.getSelectionModel().getLeadSelectionIndex() == filaVista) {
                        cargarFuenteSeleccionada();
                    } else {
                        // Selecting the row fires the selection listener synchronously. It resets
                        // paginaActual to 0 and starts a page-0 load. The page is set again
                        // afterwards, and the second cargarFuenteSeleccionada increments
                        // secuenciaCarga, so the page-0 result is discarded.
                        tablaFuentes.setRowSelectionInterval(filaVista, filaVista);
                        paginaActual = (int) Math.min(Integer.MAX_VALUE, posicion / (long) REGISTROS_POR_PAGINA);
                        cargarFuenteSeleccionada();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    lblEstado.setText("Navegación de referencias interrumpida.");
                } catch (ExecutionException ex) {
                    lblEstado.setText("No se pudo localizar la referencia analítica.");
                    mostrarError("No se pudo localizar el registro de OTRAS FUENTES.", ex.getCause());
                }
            }
        }.execute();
    }

    /**
     * Linear search over the loaded list comparing unboxed ids. It returns the model index, or -1
     * when the source is absent or the list is empty.
     */
    private int indiceFuentePorId(long idFuente) {
        for (int i = 0; i < fuentesMostradas.size(); i++) {
            FuenteOtra f = fuentesMostradas.get(i);
            if (f != null && f.getIdFuente() != null && f.getIdFuente() == idFuente) {
                return i;
            }
        }
        return -1;
    }

    /** Devuelve la referencia visible de la fuente (OF-id) usada en la lista. */
    private static String referenciaFuenteVisible(FuenteOtra fuente) {
        // For example, id 42 gives "OF-42". A missing, zero or negative id gives a dash, so the
        // reference column never shows "OF-0".
        if (fuente == null || fuente.getIdFuente() == null || fuente.getIdFuente() <= 0L) {
            return "—";
        }
        return "OF-" + fuente.getIdFuente();
    }

    /** Permite validar en Consola que la aplicación abierta contiene la Parte 15S vigente. */
    private void diagnosticarReferenciasOfVisibles() {
        // The console line reports the first column headers of the source and record tables, or a
        // placeholder when a table has no columns.
        String primera = tablaFuentes.getColumnCount() > 0
                ? String.valueOf(tablaFuentes.getColumnName(0))
                : "<sin columnas>";
        String registro = tablaRegistros.getColumnCount() > 0
                ? String.valueOf(tablaRegistros.getColumnName(0))
                : "<sin columnas>";
        System.out.println("[OTRAS FUENTES] Parte " + VERSION_REFERENCIAS_OF
                + " activa · primera columna=" + primera
                + " · registro=" + registro);
    }

    private void configurarComportamiento() {
        // Styling is applied to all four tables before listeners are attached.
        EstiloTablaOtrasFuentes.aplicar(tablaFuentes);
        EstiloTablaOtrasFuentes.aplicar(tablaRegistros);
        EstiloTablaOtrasFuentes.aplicar(tablaEntidades);
        EstiloTablaOtrasFuentes.aplicar(tablaCoincidencias);

        // Intermediate events while the user drags or extends a selection are ignored, so the
        // detail reload runs once per completed change.
        tablaFuentes.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            // Both pages go back to 0 because the previous page numbers belong to the previously
            // selected source.
            paginaActual = 0;
            paginaEntidades = 0;
            // Clearing entities and matches also increments their sequence counters, so a query
            // still running for the old selection is dropped when it finishes.
            limpiarEntidades();
            limpiarCoincidencias();
            cargarFuenteSeleccionada();
            actualizarEstadoCoincidencias();
            actualizarEstadoMapa();
            // Entities load lazily: only if the ENTIDADES tab is visible. Otherwise the tab change
            // listener loads them when the user opens it.
            if (pestanasDetalle.getSelectedComponent() == panelEntidadesTab) {
                cargarEntidadesSeleccionadas();
            }
        });

        // The promote button and the entity map button depend on the selected entity, so both are
        // recomputed after each finished selection change.
        tablaEntidades.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                actualizarEstadoPromocion();
                actualizarEstadoMapa();
            }
        });

        // Only the coincidence map button depends on this table's selection.
        tablaCoincidencias.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                actualizarEstadoMapa();
            }
        });

        // The listener compares components rather than tab indexes, so reordering the tabs does
        // not affect it. Each visit to ENTIDADES queries again with the current filter and page.
        pestanasDetalle.addChangeListener(e -> {
            if (pestanasDetalle.getSelectedComponent() == panelEntidadesTab) {
                cargarEntidadesSeleccionadas();
            } else if (pestanasDetalle.getSelectedComponent() == panelCoincidenciasTab) {
                actualizarEstadoCoincidencias();
            }
        });

        // Starting state: nothing is selected, so every paging, promote, delete and map action
        // starts disabled, and the bar appears only while work runs.
        btnAnterior.setEnabled(false);
        btnSiguiente.setEnabled(false);
        btnAnteriorEntidad.setEnabled(false);
        btnSiguienteEntidad.setEnabled(false);
        btnIncorporarAbonado.setEnabled(false);
        btnEliminarFuente.setEnabled(false);
        btnVerMapa.setEnabled(false);
        btnMapaEntidad.setEnabled(false);
        btnMapaCoincidencia.setEnabled(false);
        barraProgreso.setVisible(false);
    }

    private void cargarTablaFuentes(List<FuenteOtra> fuentes) {
        // The list is refilled before the model rows are added, so row i of the model and element
        // i of the list stay aligned.
        fuentesMostradas.clear();
        if (fuentes != null) {
            fuentesMostradas.addAll(fuentes);
        }

        DefaultTableModel modelo = (DefaultTableModel) tablaFuentes.getModel();
        // Clearing the rows also clears the selection. The listener then finds no selected source
        // and empties the detail before the new rows are added.
        modelo.setRowCount(0);
        for (FuenteOtra fuente : fuentesMostradas) {
            // The order of these values must match the eight column names declared for
            // tablaFuentes in initComponents.
            modelo.addRow(new Object[]{
                    referenciaFuenteVisible(fuente),
                    fuente.getTipoFuente().getDescripcion(),
                    fuente.getCriterio(),
                    fuente.getValorConsultado(),
                    fuente.getFechaDesde(),
                    fuente.getFechaHasta(),
                    fuente.getCantidadRegistros(),
                    fuente.getNombreArchivo()
            });
        }

        if (!fuentesMostradas.isEmpty()) {
            // La selección explícita dispara una única carga; evita cargas dobles.
            tablaFuentes.setRowSelectionInterval(0, 0);
        } else {
            limpiarDetalle();
        }
    }

    private FuenteOtra obtenerFuenteSeleccionada() {
        // The lead row is the last one clicked. With several sources selected, the detail and
        // entity views show the lead source.
        int filaVista = tablaFuentes.getSelectionModel().getLeadSelectionIndex();
        if (filaVista < 0 || !tablaFuentes.isRowSelected(filaVista)) {
            // The lead index may point at a row the user just deselected with Ctrl. In that case
            // the first selected row in view order is used.
            filaVista = tablaFuentes.getSelectedRow();
        }
        if (filaVista < 0) {
            return null;
        }

        // The view index is converted because sorting changes view order, and the bounds check
        // guards against a selection on a table refilled since.
        int filaModelo = tablaFuentes.convertRowIndexToModel(filaVista);
        if (filaModelo < 0 || filaModelo >= fuentesMostradas.size()) {
            return null;
        }
        return fuentesMostradas.get(filaModelo);
    }

    /** Devuelve todas las fuentes marcadas en la tabla superior, sin depender de la página activa. */
    private List<FuenteOtra> obtenerFuentesSeleccionadas() {
        // Returns the sources in view order of the selected rows. The coincidence, map and delete
        // actions use this whole set, while the detail only uses the lead row.
        int[] filas = tablaFuentes.getSelectedRows();
        if (filas == null || filas.length == 0) {
            return Collections.emptyList();
        }

        List<FuenteOtra> salida = new ArrayList<>();
        for (int filaVista : filas) {
            int filaModelo = tablaFuentes.convertRowIndexToModel(filaVista);
            if (filaModelo < 0 || filaModelo >= fuentesMostradas.size()) {
                continue;
            }
            FuenteOtra fuente = fuentesMostradas.get(filaModelo);
            // Sources without an id are skipped, and contains() keeps a source from being added
            // twice.
            if (fuente != null && fuente.getIdFuente() != null && !salida.contains(fuente)) {
                salida.add(fuente);
            }
        }
        return salida;
    }

    private void cargarFuenteSeleccionada() {
        FuenteOtra fuente = obtenerFuenteSeleccionada();
        // ELIMINAR FUENTE sólo se permite cuando no hay una sesión forense activa.
        boolean permitirEliminarFuente = false;
        if (fuente != null && fuente.getIdFuente() != null) {
            try {
                // A new service object is asked for the active forensic session on the event
                // thread each time a detail loads. Deletion is enabled only when it returns null.
                permitirEliminarFuente = new ServicioModoForense().obtenerSesionActiva() == null;
            } catch (RuntimeException ex) {
                // If the check throws, the warning is logged and the button stays disabled rather
                // than enabled.
                Logger.getLogger(PanelOtrasFuentes.class.getName())
                        .log(Level.WARNING, "No se pudo verificar la sesión forense para ELIMINAR FUENTE.", ex);
            }
        }
        // The button state is set before the null check, so an empty selection also disables it.
        btnEliminarFuente.setEnabled(permitirEliminarFuente);
        if (fuente == null || fuente.getIdFuente() == null) {
            limpiarDetalle();
            return;
        }

        // recargarFuentes also advances this counter, so a detail load still running when a
        // reload starts is dropped. The reload itself is tracked separately and is not affected.
        final long token = ++secuenciaCarga;
        // The id and page are copied into final locals so the background thread reads values fixed
        // when the load started, not fields changed later by paging buttons.
        final long idFuente = fuente.getIdFuente();
        final int paginaSolicitada = paginaActual;
        lblEstado.setText("Cargando registros...");
        barraProgreso.setIndeterminate(true);
        barraProgreso.setVisible(true);

        new SwingWorker<CargaDetalle, Void>() {
            @Override
            protected CargaDetalle doInBackground() {
                CargaDetalle carga = new CargaDetalle();
                carga.resumen = servicio.obtenerResumen(idFuente);
                // The page is widened to long before multiplying. Page 300,000 times 10,000 is
                // 3,000,000,000, which would overflow an int but fits a long offset.
                long offset = paginaSolicitada * (long) REGISTROS_POR_PAGINA;
                carga.registros = servicio.listarRegistros(idFuente, REGISTROS_POR_PAGINA, offset);
                return carga;
            }

            @Override
            protected void done() {
                // A newer detail load, or a reload, has incremented secuenciaCarga since this one
                // started. Returning early also leaves the progress bar to the newer work.
                if (token != secuenciaCarga) {
                    return;
                }
                barraProgreso.setVisible(false);
                barraProgreso.setIndeterminate(false);
                try {
                    CargaDetalle carga = get();
                    // The FuenteOtra captured when the load started is shown, not the current
                    // selection. The token check above ensures both still refer to the same
                    // request.
                    mostrarDetalleFuente(fuente, carga.resumen, carga.registros);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    lblEstado.setText("Carga interrumpida.");
                } catch (ExecutionException ex) {
                    lblEstado.setText("Error al cargar registros.");
                    mostrarError("No se pudieron cargar los registros de la fuente.", ex.getCause());
                }
            }
        }.execute();
    }

    private void mostrarDetalleFuente(FuenteOtra fuente,
                                      ResumenOtraFuente resumen,
                                      List<RegistroOtraFuente> registros) {
        if (fuente == null) {
            limpiarDetalle();
            return;
        }

        // Every value goes through escaparHtml because the label renders HTML. Blank values show
        // as "-", and markup characters in a file name or criterion appear as text.
        String detalleFuenteHtml = "<html><b>Referencia OF: "
                + escaparHtml(referenciaFuenteVisible(fuente))
                + "</b> &nbsp; | &nbsp; <b>Archivo original:</b> "
                + escaparHtml(valorVisible(fuente.getNombreArchivo()))
                + " &nbsp; | &nbsp; " + escaparHtml(fuente.getTipoFuente().getDescripcion())
                + "<br><b>Criterio:</b> " + escaparHtml(fuente.getCriterio())
                + " &nbsp; | &nbsp; <b>Valor:</b> " + escaparHtml(fuente.getValorConsultado())
                + "<br><b>Solicitud:</b> " + escaparHtml(valorVisible(fuente.getNumeroSolicitud()))
                + " &nbsp; | &nbsp; <b>Oficio:</b> " + escaparHtml(valorVisible(fuente.getNumeroOficio()))
                + "</html>";
        lblDetalleFuente.setText(detalleFuenteHtml);
        // The tooltip is not HTML, so the values are shown raw through valorVisible without entity
        // escaping.
        lblDetalleFuente.setToolTipText("Referencia OF: " + referenciaFuenteVisible(fuente)
                + " | Archivo original: " + valorVisible(fuente.getNombreArchivo())
                + " | Tipo: " + fuente.getTipoFuente().getDescripcion()
                + " | Criterio: " + valorVisible(fuente.getCriterio())
                + " | Valor: " + valorVisible(fuente.getValorConsultado())
                + " | Solicitud: " + valorVisible(fuente.getNumeroSolicitud())
                + " | Oficio: " + valorVisible(fuente.getNumeroOficio()));

        // A missing summary is replaced by a freshly constructed one, so the getters below are
        // called on a non-null object.
        ResumenOtraFuente r = resumen == null ? new ResumenOtraFuente() : resumen;
        lblResumen.setText("Registros: " + formatearEntero(r.getRegistros())
                + "   |   Nro A: " + formatearEntero(r.getNumerosADistintos())
                + "   |   Nro B: " + formatearEntero(r.getNumerosBDistintos())
                + "   |   IMSI: " + formatearEntero(r.getImsiDistintos())
                + "   |   IMEI: " + formatearEntero(r.getImeiDistintos())
                + "   |   Celdas: " + formatearEntero(r.getCeldasDistintas()));

        // The record list is refilled before the rows are added, and
        // seleccionarRegistroAnaliticoPendiente at the end scans this list.
        registrosMostrados.clear();
        if (registros != null) {
            registrosMostrados.addAll(registros);
        }

        DefaultTableModel modelo = (DefaultTableModel) tablaRegistros.getModel();
        modelo.setRowCount(0);
        if (registros != null) {
            for (RegistroOtraFuente registro : registros) {
                // The value order must match the eighteen column names of tablaRegistros.
                modelo.addRow(new Object[]{
                        registro.getOrden(),
                        registro.getFechaHora(),
                        registro.getNumeroA(),
                        registro.getDireccionEvento(),
                        registro.getNumeroB(),
                        registro.getTipoTrafico(),
                        registro.getDuracionVolumen(),
                        registro.getImsi(),
                        registro.getImei(),
                        registro.getCelda(),
                        registro.getLocalidad(),
                        registro.getProvincia(),
                        registro.getLatitud(),
                        registro.getLongitud(),
                        registro.getRadioCobertura(),
                        registro.getAzimut(),
                        registro.getAperturaVertical(),
                        registro.getAperturaHorizontal()
                });
            }
        }

        // Ceiling division with a minimum of one page. 25,000 records give (25,000 + 9,999) /
        // 10,000 = 3 pages, and 0 records give 1 page, so the label never shows page 0 here.
        long totalPaginas = Math.max(1L, (r.getRegistros() + REGISTROS_POR_PAGINA - 1L)
                / (long) REGISTROS_POR_PAGINA);
        // If the requested page is past the end, for example page 5 when only 3 exist, the index
        // is clamped to the last page, 2, for the label and the buttons.
        if (paginaActual >= totalPaginas) {
            paginaActual = (int) totalPaginas - 1;
        }
        lblPagina.setText("Página " + (paginaActual + 1) + " de " + totalPaginas
                + " · hasta " + formatearEntero(REGISTROS_POR_PAGINA) + " registros por página");
        btnAnterior.setEnabled(paginaActual > 0);
        // SIGUIENTE is enabled only while a later page exists. Its handler increments the page
        // without checking, so this state is what bounds it.
        btnSiguiente.setEnabled(paginaActual + 1L < totalPaginas);
        lblEstado.setText("Lista · " + formatearEntero(r.getRegistros()) + " registro(s) en la fuente.");
        // This runs last so the status set just above can be replaced by the "localized" message
        // when the pending record is on this page.
        seleccionarRegistroAnaliticoPendiente(fuente);
    }

    /** Aplica la navegación pendiente de un hallazgo analítico después de cargar la tabla de registros. */
    private void seleccionarRegistroAnaliticoPendiente(FuenteOtra fuente) {
        // Does nothing unless a pending pair exists and the pending source id equals the source
        // just shown.
        if (fuente == null || fuente.getIdFuente() == null || idFuenteAnaliticaPendiente == null
                || idRegistroAnaliticoPendiente == null
                || !idFuenteAnaliticaPendiente.equals(fuente.getIdFuente())) {
            return;
        }
        // Only the loaded page is scanned. The page was chosen from the record's position, so the
        // record is expected here.
        for (int i = 0; i < registrosMostrados.size(); i++) {
            RegistroOtraFuente registro = registrosMostrados.get(i);
            if (registro != null && registro.getIdRegistro() != null
                    && idRegistroAnaliticoPendiente.equals(registro.getIdRegistro())) {
                // The model index is converted to a view row, so the selection lands on the
                // correct row when the table is sorted.
                int filaVista = tablaRegistros.convertRowIndexToView(i);
                if (filaVista >= 0) {
                    tablaRegistros.setRowSelectionInterval(filaVista, filaVista);
                    tablaRegistros.scrollRectToVisible(tablaRegistros.getCellRect(filaVista, 0, true));
                    tablaRegistros.requestFocusInWindow();
                    lblEstado.setText("Referencia analítica localizada · id_registro="
                            + idRegistroAnaliticoPendiente + ".");
                }
                // The pending pair is cleared as soon as the id is found, even when no view row
                // existed, so later loads of this source do not jump to it again.
                idFuenteAnaliticaPendiente = null;
                idRegistroAnaliticoPendiente = null;
                return;
            }
        }
        // Si el registro no está en la página cargada, la referencia queda pendiente.
    }

    private void cargarEntidadesSeleccionadas() {
        FuenteOtra fuente = obtenerFuenteSeleccionada();
        if (fuente == null || fuente.getIdFuente() == null) {
            limpiarEntidades();
            return;
        }

        // The token is captured before the fields below are read, so only the latest entity query
        // started is applied.
        final long token = ++secuenciaEntidades;
        final long idFuente = fuente.getIdFuente();
        final int paginaSolicitada = paginaEntidades;
        // The filter is trimmed and a null text becomes empty. The same value is used for the
        // count and the page, so the total and the rows agree.
        final String filtro = txtFiltroEntidades.getText() == null
                ? "" : txtFiltroEntidades.getText().trim();
        // All entity actions are disabled while the query runs. done() re-enables the filter
        // button, and mostrarEntidades recomputes the others.
        btnFiltrarEntidades.setEnabled(false);
        btnAnteriorEntidad.setEnabled(false);
        btnSiguienteEntidad.setEnabled(false);
        btnIncorporarAbonado.setEnabled(false);
        lblEstadoEntidades.setText("Consultando entidades observadas...");

        new SwingWorker<CargaEntidades, Void>() {
            @Override
            protected CargaEntidades doInBackground() {
                CargaEntidades carga = new CargaEntidades();
                carga.total = servicio.contarEntidades(idFuente, filtro);
                // Same offset rule as the record pages: page 3 starts at entity 30,000, with the
                // multiplication done in long.
                long offset = paginaSolicitada * (long) ENTIDADES_POR_PAGINA;
                carga.entidades = servicio.listarEntidades(idFuente, filtro, ENTIDADES_POR_PAGINA, offset);
                return carga;
            }

            @Override
            protected void done() {
                // A newer query or a limpiarEntidades call incremented the counter, so this result
                // no longer matches the selection or filter and is dropped.
                if (token != secuenciaEntidades) {
                    return;
                }
                btnFiltrarEntidades.setEnabled(true);
                try {
                    CargaEntidades carga = get();
                    mostrarEntidades(carga);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    lblEstadoEntidades.setText("Carga interrumpida.");
                } catch (ExecutionException ex) {
                    lblEstadoEntidades.setText("Error al consultar entidades.");
                    mostrarError("No se pudieron consultar las entidades observadas.", ex.getCause());
                }
            }
        }.execute();
    }

    private void mostrarEntidades(CargaEntidades carga) {
        entidadesMostradas.clear();
        // A null load or a null entity list leaves the table empty instead of failing.
        if (carga != null && carga.entidades != null) {
            entidadesMostradas.addAll(carga.entidades);
        }

        DefaultTableModel modelo = (DefaultTableModel) tablaEntidades.getModel();
        modelo.setRowCount(0);
        for (EntidadObservadaOtraFuente entidad : entidadesMostradas) {
            modelo.addRow(new Object[]{
                    entidad.getTipo(),
                    entidad.getValor(),
                    entidad.getApariciones(),
                    entidad.getPrimeraFecha(),
                    entidad.getUltimaFecha(),
                    entidad.isAbonadoBeldelor() ? "SÍ" : "NO"
            });
        }

        // A negative total from the service is treated as zero.
        long total = carga == null ? 0L : Math.max(0L, carga.total);
        // Unlike the records tab, zero entities give zero pages. 12,500 entities give (12,500 +
        // 9,999) / 10,000 = 2 pages.
        long totalPaginas = total == 0L ? 0L
                : (total + ENTIDADES_POR_PAGINA - 1L) / (long) ENTIDADES_POR_PAGINA;
        // The clamp applies only when at least one page exists. With zero pages the index stays as
        // it is and the label shows "Página 0 de 0".
        if (totalPaginas > 0L && paginaEntidades >= totalPaginas) {
            paginaEntidades = (int) totalPaginas - 1;
        }
        lblPaginaEntidades.setText(totalPaginas == 0L
                ? "Página 0 de 0"
                : "Página " + (paginaEntidades + 1) + " de " + totalPaginas
                + " · hasta " + formatearEntero(ENTIDADES_POR_PAGINA) + " entidades por página");
        // Next is enabled only when a later page exists. The handler increments without a check,
        // so this state bounds it.
        btnAnteriorEntidad.setEnabled(paginaEntidades > 0);
        btnSiguienteEntidad.setEnabled(totalPaginas > 0L && paginaEntidades + 1L < totalPaginas);
        lblEstadoEntidades.setText(formatearEntero(total)
                + " entidad(es) observada(s). MSISDN, IMSI, IMEI y CELDA no implican por sí solos calidad de abonado.");
        // Reloading the rows may clear or keep the entity selection, so promotion availability is
        // recomputed from it.
        actualizarEstadoPromocion();
    }

    private EntidadObservadaOtraFuente obtenerEntidadSeleccionada() {
        // The entities table is single-selection, so getSelectedRow returns the only selected row
        // or -1.
        int filaVista = tablaEntidades.getSelectedRow();
        if (filaVista < 0) {
            return null;
        }
        int filaModelo = tablaEntidades.convertRowIndexToModel(filaVista);
        if (filaModelo < 0 || filaModelo >= entidadesMostradas.size()) {
            return null;
        }
        return entidadesMostradas.get(filaModelo);
    }

    private void actualizarEstadoPromocion() {
        EntidadObservadaOtraFuente entidad = obtenerEntidadSeleccionada();
        // Promotion is offered only for MSISDN entities, case-insensitive, that are not already
        // BELDELOR subscribers. IMSI, IMEI and CELL values never qualify.
        boolean habilitar = entidad != null
                && "MSISDN".equalsIgnoreCase(entidad.getTipo())
                && !entidad.isAbonadoBeldelor();
        btnIncorporarAbonado.setEnabled(habilitar);
    }

    private void calcularCoincidenciasSeleccionadas() {
        List<FuenteOtra> seleccionadas = obtenerFuentesSeleccionadas();
        // Fewer than two distinct sources with ids cannot form a cross, so the user gets a hint
        // and no query runs.
        if (seleccionadas.size() < 2) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione DOS (2) o más fuentes en la tabla superior.\n\n"
                    + "Puede usar Ctrl o Shift para mantener varias filas seleccionadas.",
                    "BELDELOR - Coincidencias entre fuentes",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Ids are rebuilt in selection order. obtenerFuentesSeleccionadas already removed sources
        // without an id.
        List<Long> ids = new ArrayList<>();
        for (FuenteOtra fuente : seleccionadas) {
            if (fuente.getIdFuente() != null) {
                ids.add(fuente.getIdFuente());
            }
        }

        // Clearing the matches or starting a new calculation increments this counter, so an older
        // result is dropped when it arrives.
        final long token = ++secuenciaCoincidencias;
        btnCalcularCoincidencias.setEnabled(false);
        lblEstadoCoincidencias.setText("Calculando coincidencias exactas entre "
                + ids.size() + " fuentes...");

        new SwingWorker<List<CoincidenciaOtraFuente>, Void>() {
            @Override
            protected List<CoincidenciaOtraFuente> doInBackground() {
                // COINCIDENCIAS_MAXIMAS is passed to the service as the result cap. The label
                // afterwards states that maximum.
                return servicio.buscarCoincidencias(ids, COINCIDENCIAS_MAXIMAS);
            }

            @Override
            protected void done() {
                // The button is re-enabled only by the latest calculation. limpiarCoincidencias
                // recomputes it when a dropped calculation never returns here.
                if (token != secuenciaCoincidencias) {
                    return;
                }
                btnCalcularCoincidencias.setEnabled(true);
                try {
                    List<CoincidenciaOtraFuente> coincidencias = get();
                    // The source count comes from the ids sent to the service, not from the
                    // selection at completion time.
                    mostrarCoincidencias(coincidencias, ids.size());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    lblEstadoCoincidencias.setText("Cálculo interrumpido.");
                } catch (ExecutionException ex) {
                    lblEstadoCoincidencias.setText("Error al calcular coincidencias.");
                    mostrarError("No se pudieron calcular las coincidencias entre fuentes.", ex.getCause());
                }
            }
        }.execute();
    }

    private void mostrarCoincidencias(List<CoincidenciaOtraFuente> coincidencias, int fuentes) {
        DefaultTableModel modelo = (DefaultTableModel) tablaCoincidencias.getModel();
        modelo.setRowCount(0);
        if (coincidencias != null) {
            for (CoincidenciaOtraFuente coincidencia : coincidencias) {
                modelo.addRow(new Object[]{
                        coincidencia.getTipoEntidad(),
                        coincidencia.getValor(),
                        coincidencia.getCantidadFuentes(),
                        coincidencia.getCantidadEventos(),
                        coincidencia.getPrimeraFecha(),
                        coincidencia.getUltimaFecha(),
                        coincidencia.isAbonadoBeldelor() ? "SÍ" : "NO"
                });
            }
        }

        // The count is the number of rows received, so a list cut at the cap shows 10.000 even if
        // more matches exist.
        int cantidad = coincidencias == null ? 0 : coincidencias.size();
        lblEstadoCoincidencias.setText(formatearEntero(cantidad)
                + " coincidencia(s) presente(s) en TODAS las "
                + fuentes + " fuentes seleccionadas. Máximo mostrado: "
                + formatearEntero(COINCIDENCIAS_MAXIMAS) + ".");
    }

    private void actualizarEstadoCoincidencias() {
        List<FuenteOtra> seleccionadas = obtenerFuentesSeleccionadas();
        // The button needs at least two selected sources, the same rule
        // calcularCoincidenciasSeleccionadas checks again on click.
        btnCalcularCoincidencias.setEnabled(seleccionadas.size() >= 2);
        if (seleccionadas.size() < 2) {
            lblEstadoCoincidencias.setText(
                    "Seleccione dos o más fuentes arriba (Ctrl/Shift) y pulse CALCULAR COINCIDENCIAS.");
        } else {
            lblEstadoCoincidencias.setText(seleccionadas.size()
                    + " fuentes seleccionadas. Pulse CALCULAR COINCIDENCIAS.");
        }
    }

    private void actualizarEstadoMapa() {
        List<FuenteOtra> seleccionadas = obtenerFuentesSeleccionadas();
        // The general map needs at least one selected source.
        btnVerMapa.setEnabled(!seleccionadas.isEmpty());

        EntidadObservadaOtraFuente entidad = obtenerEntidadSeleccionada();
        // The entity map also needs a lead source, because the entity belongs to the source shown
        // in the detail.
        btnMapaEntidad.setEnabled(entidad != null && obtenerFuenteSeleccionada() != null);

        int filaCoincidencia = tablaCoincidencias.getSelectedRow();
        // The coincidence map needs a cross (two or more sources) and a selected match row.
        btnMapaCoincidencia.setEnabled(seleccionadas.size() >= 2 && filaCoincidencia >= 0);
    }

    /**
     * Prepara en la Base de Datos las representaciones cartográficas y abre el mapa
     * independiente.
     */
    private void abrirMapa(List<FuenteOtra> fuentes,
                           String tipoEntidad,
                           String valorEntidad,
                           String referencia) {
        // An empty list produces a message; a list made only of sources without valid ids returns
        // silently at the check below.
        if (fuentes == null || fuentes.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione al menos una fuente para representar.",
                    "BELDELOR - OTRAS FUENTES",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Only positive ids are kept, in first-seen order, and repeats are skipped.
        List<Long> ids = new ArrayList<>();
        for (FuenteOtra fuente : fuentes) {
            if (fuente != null && fuente.getIdFuente() != null
                    && fuente.getIdFuente() > 0L && !ids.contains(fuente.getIdFuente())) {
                ids.add(fuente.getIdFuente());
            }
        }
        if (ids.isEmpty()) {
            return;
        }

        // Tracks the latest map request. Results of earlier preparations are discarded in done().
        long token = ++secuenciaMapa;
        // The three map buttons are disabled during preparation. done() restores them from the
        // current selections through actualizarEstadoMapa.
        btnVerMapa.setEnabled(false);
        btnMapaEntidad.setEnabled(false);
        btnMapaCoincidencia.setEnabled(false);
        barraProgreso.setVisible(true);
        barraProgreso.setIndeterminate(true);
        lblEstado.setText("Preparando mapa desde la Base de Datos...");

        new SwingWorker<ResultadoMapaOtrasFuentes, Void>() {
            @Override
            protected ResultadoMapaOtrasFuentes doInBackground() {
                // Empty type and value, as sent by VER EN MAPA, mean the whole sources are
                // prepared. REPRESENTACIONES_MAPA_MAX bounds the footprints returned.
                return servicio.prepararMapa(ids, tipoEntidad, valorEntidad, REPRESENTACIONES_MAPA_MAX);
            }

            @Override
            protected void done() {
                if (token != secuenciaMapa) {
                    return;
                }
                barraProgreso.setVisible(false);
                barraProgreso.setIndeterminate(false);
                // Button states are restored before the result is examined, so they recover on the
                // empty, error and success paths alike.
                actualizarEstadoMapa();

                try {
                    ResultadoMapaOtrasFuentes resultado = get();
                    // A null result or one with no footprints opens no window; the user gets an
                    // explanation instead.
                    if (resultado == null || resultado.getRepresentaciones().isEmpty()) {
                        lblEstado.setText("Sin coordenadas para representar.");
                        JOptionPane.showMessageDialog(PanelOtrasFuentes.this,
                                "La selección no contiene registros con coordenadas cartográficas utilizables.\n\n"
                                + "BELDELOR no inventará una ubicación ni una cobertura.",
                                "BELDELOR - Mapa de OTRAS FUENTES",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // The map window is owned by the window that contains this panel.
                    Window propietario = SwingUtilities.getWindowAncestor(PanelOtrasFuentes.this);
                    VentanaMapaOtrasFuentes ventana = new VentanaMapaOtrasFuentes(
                            propietario,
                            referencia,
                            resultado,
                            TipoMapaBase.OPENSTREETMAP);
                    ventana.setVisible(true);
                    lblEstado.setText("Mapa preparado · "
                            + formatearEntero(resultado.getRepresentaciones().size()) + " huella(s) cargada(s).");
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    lblEstado.setText("Preparación de mapa interrumpida.");
                } catch (ExecutionException ex) {
                    lblEstado.setText("Error al preparar el mapa.");
                    mostrarError("No se pudo preparar el mapa de OTRAS FUENTES.", ex.getCause());
                }
            }
        }.execute();
    }

    private String referenciaFuentes(List<FuenteOtra> fuentes) {
        // With no sources the title is the module name. Null entries are skipped when building it.
        if (fuentes == null || fuentes.isEmpty()) {
            return "OTRAS FUENTES";
        }
        StringBuilder sb = new StringBuilder();
        int mostradas = 0;
        for (FuenteOtra fuente : fuentes) {
            if (fuente == null) {
                continue;
            }
            if (mostradas > 0) {
                sb.append(" | ");
            }
            sb.append(fuente.getDescripcionCorta());
            mostradas++;
            // At most three descriptions are listed. Five sources give "A | B | C | +2 fuente(s)",
            // and exactly three give no suffix.
            if (mostradas >= 3 && fuentes.size() > mostradas) {
                sb.append(" | +").append(fuentes.size() - mostradas).append(" fuente(s)");
                break;
            }
        }
        return sb.length() == 0 ? "OTRAS FUENTES" : sb.toString();
    }

    private void limpiarDetalle() {
        lblDetalleFuente.setText("Seleccione una fuente para ver sus metadatos y registros.");
        lblDetalleFuente.setToolTipText(null);
        lblResumen.setText("Registros: 0   |   Nro A: 0   |   Nro B: 0   |   IMSI: 0   |   IMEI: 0   |   Celdas: 0");
        lblPagina.setText("Página 0 de 0");
        lblEstado.setText("Lista");
        ((DefaultTableModel) tablaRegistros.getModel()).setRowCount(0);
        btnAnterior.setEnabled(false);
        btnSiguiente.setEnabled(false);
        btnEliminarFuente.setEnabled(false);
        btnVerMapa.setEnabled(false);
        limpiarEntidades();
        limpiarCoincidencias();
    }

    private void limpiarEntidades() {
        // The counter is incremented first, so an entity query still running is discarded when it
        // completes.
        ++secuenciaEntidades;
        entidadesMostradas.clear();
        ((DefaultTableModel) tablaEntidades.getModel()).setRowCount(0);
        lblPaginaEntidades.setText("Página 0 de 0");
        lblEstadoEntidades.setText("Seleccione una fuente para consultar sus entidades observadas.");
        btnAnteriorEntidad.setEnabled(false);
        btnSiguienteEntidad.setEnabled(false);
        btnIncorporarAbonado.setEnabled(false);
        // The entity map button is disabled here; the entity selection it depends on was just
        // cleared with the rows.
        btnMapaEntidad.setEnabled(false);
    }

    private void limpiarCoincidencias() {
        // Invalidates a running match calculation. actualizarEstadoCoincidencias then recomputes
        // the button and the hint from the current source selection.
        ++secuenciaCoincidencias;
        ((DefaultTableModel) tablaCoincidencias.getModel()).setRowCount(0);
        btnMapaCoincidencia.setEnabled(false);
        actualizarEstadoCoincidencias();
    }

    private void bloquearCarga(boolean bloquear, String estado) {
        // Import and refresh are toggled together with the progress bar. A null status becomes an
        // empty label.
        btnImportarFuente.setEnabled(!bloquear);
        btnActualizar.setEnabled(!bloquear);
        barraProgreso.setVisible(bloquear);
        barraProgreso.setIndeterminate(bloquear);
        lblEstado.setText(estado == null ? "" : estado);
    }


    /**
     * Context of the latest import batch. It is kept after the batch ends, and new batches are
     * refused only while it reports itself active.
     */
    private ContextoLoteImportacion contextoImportacionOtras = null;
    /**
     * Monitor window of that batch. actualizarMonitorOtras refreshes it only while it is
     * displayable.
     */
    private VentanaMonitorImportaciones ventanaMonitorOtras = null;
    /**
     * Set when a batch worker is created and reset to null in its done().
     */
    private SwingWorker<ResultadoLoteOtrasFuentes, Void> workerImportacionOtras = null;

    /**
     * Carries what the batch worker produced to done(): imported sources, error lines, Excel files
     * left for the assisted importer and a cancellation flag.
     */
    private static class ResultadoLoteOtrasFuentes {
        private final List<FuenteOtra> importadas = new ArrayList<>();
        private final List<String> errores = new ArrayList<>();
        private final List<File> excelAsistido = new ArrayList<>();
        private boolean cancelada = false;
    }

    private static class ResultadoImportacionUI {
        private final List<FuenteOtra> importadas = new ArrayList<>();
        private final List<String> errores = new ArrayList<>();
    }

    private void btnImportarFuenteActionPerformed(ActionEvent evt) {
        // While the previous batch is active, its monitor is brought forward instead of opening a
        // file chooser.
        if (contextoImportacionOtras != null && contextoImportacionOtras.isActivo()) {
            if (ventanaMonitorOtras != null && ventanaMonitorOtras.isDisplayable()) ventanaMonitorOtras.mostrarMonitor();
            JOptionPane.showMessageDialog(this, "Ya existe un lote de OTRAS FUENTES preparado o en curso.\n\nRevíselo o cancélelo desde el Monitor antes de iniciar otro.", "BELDELOR - OTRAS FUENTES", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JFileChooser selector = new JFileChooser();
        selector.setDialogTitle("BELDELOR - Incorporar OTRA FUENTE");
        selector.setMultiSelectionEnabled(true);
        selector.setAcceptAllFileFilterUsed(true);
        // The filter only narrows the chooser's listing, and "all files" stays available.
        // Unsupported extensions are classified and marked as omitted later.
        selector.addChoosableFileFilter(new FileNameExtensionFilter("OTRAS FUENTES (*.txt, *.pdf, *.xls, *.xlsx)", "txt", "pdf", "xls", "xlsx"));
        if (selector.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // If the multi-selection array is empty, the single selected file is used instead.
        File[] seleccion = selector.getSelectedFiles();
        if (seleccion == null || seleccion.length == 0) {
            File uno = selector.getSelectedFile();
            if (uno != null) seleccion = new File[]{uno};
        }
        if (seleccion == null || seleccion.length == 0) {
            return;
        }
        // Button imports and external redirections go through the same active-batch check and
        // classification path.
        importarArchivosRedirigidos(Arrays.asList(seleccion));
    }

    /** Permite redirigir una o más fuentes TEMIS/Excel sin abrir un selector redundante. */
    public void importarArchivosRedirigidos(List<File> archivos) {
        // An active batch blocks redirections too, so two batches never share the monitor and the
        // stored context.
        if (archivos == null || archivos.isEmpty()) return;
        if (contextoImportacionOtras != null && contextoImportacionOtras.isActivo()) {
            if (ventanaMonitorOtras != null && ventanaMonitorOtras.isDisplayable())
                ventanaMonitorOtras.mostrarMonitor();
            JOptionPane.showMessageDialog(this,
                    "Ya existe un lote de OTRAS FUENTES preparado o en curso.\n\n"
                    + "Finalícelo o cancélelo antes de redirigir otro lote.",
                    "BELDELOR - OTRAS FUENTES", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The caller's list is copied before classification starts.
        iniciarImportacionArchivos(new ArrayList<>(archivos));
    }

    private void iniciarImportacionArchivos(List<File> archivosSeleccionados) {
        if (archivosSeleccionados == null || archivosSeleccionados.isEmpty()) {
            return;
        }
        final File[] seleccion = archivosSeleccionados.toArray(new File[0]);

        List<File> temisTxt = new ArrayList<>();
        List<File> temisPdf = new ArrayList<>();
        List<ArchivoPerfilReal> excelAutomatico = new ArrayList<>();
        List<File> excelAsistido = new ArrayList<>();
        List<File> noSoportados = new ArrayList<>();
        List<File> abonadoRedirigido = new ArrayList<>();
        // The batch context records whether a forensic session was active when it was created.
        // That decides the stamps and the inventory step below.
        ContextoLoteImportacion contexto = new ContextoLoteImportacion("AGREGAR", new ServicioTrazabilidadImportacionForense().haySesionForenseActiva());
        contexto.setDetalleGeneral("Lote OTRAS FUENTES. La Base de Datos es la fuente de verdad; los registros no se incorporan automáticamente a GENERAL ni se crean abonados por observación.");

        for (File archivo : seleccion) {
            String extension = extension(archivo);
            DetectorPerfilFuenteReal.Resultado perfil = servicio.detectarPerfilReal(archivo);
            // Subscriber detection is checked before the extension. A recognised subscriber file
            // of any format goes to redirection and is never imported here.
            if (perfil.esAbonado() && perfil.isPerfilRealReconocido()) {
                abonadoRedirigido.add(archivo);
                contexto.agregarFuente(archivo, "ABONADO DETECTADO DESDE OTRAS FUENTES")
                        .omitir("No incorporado en OTRAS FUENTES. Pendiente de decisión de redirección a GENERAL; resultado del destino no acreditado en este lote.");
            } else if ("txt".equals(extension)
                    && perfil.getPerfil() == DetectorPerfilFuenteReal.Perfil.TEMIS_TRAFICO_TXT
                    && perfil.esOtraFuente() && servicio.esTemisCompatible(archivo)) {
                // TXT requires the matching detected profile and the service's extra compatibility
                // check. A TXT failing either check falls through to the final unsupported branch.
                temisTxt.add(archivo);
                contexto.agregarFuente(archivo, "OTRAS FUENTES · PERFIL REAL · " + perfil.descripcionMonitor());
            } else if ("pdf".equals(extension)
                    && perfil.getPerfil() == DetectorPerfilFuenteReal.Perfil.TEMIS_TRAFICO_PDF
                    && perfil.esOtraFuente() && perfil.isImportacionAutomaticaDisponible()) {
                // Only a PDF whose profile has automatic import available is imported. It enters
                // the monitor already marked pending.
                temisPdf.add(archivo);
                EntradaMonitorImportacion entrada = contexto.agregarFuente(archivo, "OTRAS FUENTES · MOD-002 · IMPORTACIÓN AUTOMÁTICA · " + perfil.descripcionMonitor());
                entrada.actualizar(EstadoMonitorImportacion.PENDIENTE, 0, 0L, "Modelo MOD-002 reconocido con capa de texto. Se procesará sin OCR.");
            } else if ("pdf".equals(extension)) {
                // Any other PDF is omitted at once. No generic or OCR fallback is attempted.
                noSoportados.add(archivo);
                EntradaMonitorImportacion entrada = contexto.agregarFuente(archivo, "OTRAS FUENTES · PDF NO RECONOCIDO");
                entrada.omitir("PDF omitido: sólo se importan directamente archivos del modelo MOD-002 conocidos y con texto extraíble. No se utiliza OCR ni se adivinan formatos.");
            } else if ("xls".equals(extension) || "xlsx".equals(extension)) {
                // An Excel file goes to automatic import only if its profile is recognised as a
                // source of this module and supports automatic import. All other Excel files go to
                // the assisted importer.
                if (perfil.isPerfilRealReconocido() && perfil.esOtraFuente() && perfil.isImportacionAutomaticaDisponible()) {
                    excelAutomatico.add(new ArchivoPerfilReal(archivo, perfil));
                    EntradaMonitorImportacion entrada = contexto.agregarFuente(archivo,
                            "OTRAS FUENTES · PERFIL REAL · IMPORTACIÓN AUTOMÁTICA · " + perfil.descripcionMonitor());
                    entrada.actualizar(EstadoMonitorImportacion.PENDIENTE, 0, 0L, perfil.getDetalle());
                } else {
                    excelAsistido.add(archivo);
                    String etiqueta = perfil.isPerfilRealReconocido()
                            ? "OTRAS FUENTES · PERFIL REAL · " + perfil.descripcionMonitor() + " · UNIVERSAL/ASISTIDO"
                            : "OTRAS FUENTES · " + ("xls".equals(extension) ? "XLS" : "XLSX") + " · UNIVERSAL/ASISTIDO";
                    EntradaMonitorImportacion entrada = contexto.agregarFuente(archivo, etiqueta);
                    // A recognised profile without automatic import gets a pending note saying the
                    // assisted importer will be used as the fallback.
                    if (perfil.isPerfilRealReconocido() && perfil.esOtraFuente() && !perfil.isImportacionAutomaticaDisponible()) {
                        entrada.actualizar(EstadoMonitorImportacion.PENDIENTE, 0, 0L,
                                perfil.getDetalle() + " Se utilizará Universal/Asistido como fallback sin contaminar GENERAL.");
                    }
                }
            } else {
                // Extensions other than txt, pdf, xls and xlsx are listed as unsupported with an
                // action hint in the monitor.
                noSoportados.add(archivo);
                EntradaMonitorImportacion entrada = contexto.agregarFuente(archivo, "OTRAS FUENTES · FORMATO NO SOPORTADO");
                entrada.omitir("Extensión no soportada por HF38. Acción: seleccione un archivo de modelo reconocido o XLS/XLSX para mapeo asistido.");
            }
        }

        // In forensic mode the batch start must be stamped first. If stamping fails, the method
        // returns before redirection, the monitor or any import.
        if (contexto.isModoForense()) {
            try {
                new ServicioModoForense().registrarEstadoInventarioLote15DE(
                        contexto.getUuidInventarioForense15DE(), "INICIADO",
                        "Módulo=OTRAS_FUENTES; archivos_seleccionados="
                        + seleccion.length);
            } catch (RuntimeException | LinkageError ex) {
                JOptionPane.showMessageDialog(this,
                        "No pudo sellarse el inicio del lote forense. No se incorporarán fuentes.\n\n"
                        + ex.getMessage(),
                        "BELDELOR - Barrera forense 15DE-C", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Subscriber redirection is confirmed with a modal dialog before the monitor opens, and
        // its entries are already marked omitted.
        if (!abonadoRedirigido.isEmpty()) {
            confirmarYRedirigirAbonados(abonadoRedirigido, contexto);
        }

        // When only subscriber files were chosen, nothing remains for this module, so the batch is
        // closed immediately without a monitor or worker.
        if (temisTxt.isEmpty() && temisPdf.isEmpty() && excelAutomatico.isEmpty()
                && excelAsistido.isEmpty() && noSoportados.isEmpty()) {
            finalizarLoteOtrasConInventario15DE(contexto);
            return;
        }

        // A batch made only of unsupported files still opens the monitor, so the user sees why
        // each file was omitted.
        contextoImportacionOtras = contexto;
        Window ventana = SwingUtilities.getWindowAncestor(this);
        // The monitor is owned by the enclosing Frame when there is one, otherwise it gets a null
        // owner.
        Frame parent = ventana instanceof Frame ? (Frame) ventana : null;
        ventanaMonitorOtras = new VentanaMonitorImportaciones(parent, contexto);
        ventanaMonitorOtras.mostrarMonitor();

        // The worker gets its own copies of the classified lists.
        final List<File> loteTemis = new ArrayList<>(temisTxt);
        final List<File> loteTemisPdf = new ArrayList<>(temisPdf);
        final List<ArchivoPerfilReal> loteExcelAutomatico = new ArrayList<>(excelAutomatico);
        final List<File> loteExcel = new ArrayList<>(excelAsistido);
        workerImportacionOtras = new SwingWorker<ResultadoLoteOtrasFuentes, Void>() {
            @Override
            protected ResultadoLoteOtrasFuentes doInBackground() {
                ResultadoLoteOtrasFuentes resultado = new ResultadoLoteOtrasFuentes();
                // Called for its effect on the context before any file is processed.
                contexto.obtenerModoEfectivo();
                // Cancellation may have been requested from the monitor before the worker thread
                // started, so pending entries are closed and nothing is imported.
                if (contexto.isCancelacionSolicitada()) {
                    cancelarPendientes(contexto, "Lote cancelado antes de iniciar.");
                    return resultado;
                }

                // Files are imported one at a time, with cancellation checked before each one. The
                // TXT, PDF and automatic Excel loops repeat the same sequence.
                for (File archivo : loteTemis) {
                    if (contexto.isCancelacionSolicitada()) {
                        cancelarPendientes(contexto, "Cancelación solicitada por el operador.");
                        break;
                    }
                    // Each file normally already has a monitor entry from classification, and one
                    // is created only if the lookup fails.
                    EntradaMonitorImportacion entrada = contexto.buscarPorArchivo(archivo);
                    if (entrada == null) {
                        entrada = contexto.agregarFuente(archivo, "OTRAS FUENTES · MOD-001");
                    }
                    entrada.actualizar(EstadoMonitorImportacion.VALIDANDO, 1, 0L,
                            "Validando cabecera, criterio y metadatos del modelo MOD-001.");
                    actualizarMonitorOtras();
                    // A fresh control per file is registered as the batch's current canceller, so
                    // cancelling from the monitor stops the import that is running.
                    ControlCancelacionImportacionUniversal control = new ControlCancelacionImportacionUniversal();
                    contexto.establecerCanceladorActual(() -> control.solicitarCancelacion(
                            "Cancelación solicitada desde el Monitor de OTRAS FUENTES."));
                    final EntradaMonitorImportacion entradaActual = entrada;
                    try {
                        // The progress callback runs on the worker thread. It updates the entry
                        // and asks the monitor to refresh after each report.
                        FuenteOtra fuente = servicio.importarTemisMonitoreado(archivo, "", control,
                                (porcentaje, registros, detalle) -> {
                                    entradaActual.actualizar(EstadoMonitorImportacion.IMPORTANDO,
                                            porcentaje, registros, detalle);
                                    actualizarMonitorOtras();
                                });
                        entradaActual.completar(fuente.getCantidadRegistros(),
                                "Importada correctamente. Criterio: " + fuente.getCriterio()
                                + " · Valor: " + fuente.getValorConsultado());
                        resultado.importadas.add(fuente);
                    } catch (CancellationException ex) {
                        entradaActual.cancelar(ex.getMessage() == null
                                ? "Cancelación solicitada por el operador." : ex.getMessage());
                        // Cancellation ends the loop, and later files of every kind are then
                        // stopped by the checks at the start of each loop.
                        resultado.cancelada = true;
                        cancelarPendientes(contexto, "Cancelación solicitada por el operador.");
                        break;
                    } catch (Exception ex) {
                        // Any other failure is recorded on the entry and in the error list, and
                        // the loop continues with the next file.
                        String detalle = mensaje(ex);
                        entradaActual.error(detalle + "\nAcción: revise el detalle del archivo; "
                                + "si el criterio/formato no es automático, use el Importador Universal/Asistido.");
                        resultado.errores.add(archivo.getName() + ": " + detalle);
                    } finally {
                        // The canceller is cleared in finally so a cancel request after this file
                        // cannot reach an import that has already finished.
                        contexto.limpiarCanceladorActual();
                        actualizarMonitorOtras();
                    }
                }

                // PDF files run after all TXT files with the same per-file cancel, progress and
                // error handling. Their error text states that no partial source was stored.
                for (File archivo : loteTemisPdf) {
                    if (contexto.isCancelacionSolicitada()) {
                        cancelarPendientes(contexto, "Cancelación solicitada por el operador.");
                        break;
                    }
                    EntradaMonitorImportacion entrada = contexto.buscarPorArchivo(archivo);
                    if (entrada == null) {
                        entrada = contexto.agregarFuente(archivo, "OTRAS FUENTES · MOD-002 · IMPORTACIÓN AUTOMÁTICA");
                    }
                    entrada.actualizar(EstadoMonitorImportacion.VALIDANDO, 1, 0L,
                            "Validando modelo MOD-002 y capa de texto.");
                    actualizarMonitorOtras();
                    ControlCancelacionImportacionUniversal control = new ControlCancelacionImportacionUniversal();
                    contexto.establecerCanceladorActual(() -> control.solicitarCancelacion(
                            "Cancelación solicitada desde el Monitor de OTRAS FUENTES."));
                    final EntradaMonitorImportacion entradaActual = entrada;
                    try {
                        FuenteOtra fuente = servicio.importarTemisPdfMonitoreado(archivo, "", control,
                                (porcentaje, registros, detalle) -> {
                                    entradaActual.actualizar(EstadoMonitorImportacion.IMPORTANDO,
                                            porcentaje, registros, detalle);
                                    actualizarMonitorOtras();
                                });
                        entradaActual.completar(fuente.getCantidadRegistros(),
                                "Importada automáticamente desde PDF sin OCR. Criterio: "
                                + fuente.getCriterio() + " · Valor: " + fuente.getValorConsultado());
                        resultado.importadas.add(fuente);
                    } catch (CancellationException ex) {
                        entradaActual.cancelar(ex.getMessage() == null
                                ? "Cancelación solicitada por el operador." : ex.getMessage());
                        resultado.cancelada = true;
                        cancelarPendientes(contexto, "Cancelación solicitada por el operador.");
                        break;
                    } catch (Exception ex) {
                        String detalle = mensaje(ex);
                        entradaActual.error(detalle + "\nNo se persistió una fuente parcial. "
                                + "No se intentará OCR ni interpretación genérica del PDF.");
                        resultado.errores.add(archivo.getName() + ": " + detalle);
                    } finally {
                        contexto.limpiarCanceladorActual();
                        actualizarMonitorOtras();
                    }
                }

                // Automatic Excel files run last among the background imports and reuse the
                // profile detected during classification.
                for (ArchivoPerfilReal archivoPerfil : loteExcelAutomatico) {
                    if (contexto.isCancelacionSolicitada()) {
                        cancelarPendientes(contexto, "Cancelación solicitada por el operador.");
                        break;
                    }
                    File archivo = archivoPerfil.archivo;
                    EntradaMonitorImportacion entrada = contexto.buscarPorArchivo(archivo);
                    if (entrada == null) {
                        entrada = contexto.agregarFuente(archivo,
                                "OTRAS FUENTES · PERFIL REAL · IMPORTACIÓN AUTOMÁTICA");
                    }
                    entrada.actualizar(EstadoMonitorImportacion.VALIDANDO, 1, 0L,
                            "Validando perfil real y preparando transacción de Base de Datos.");
                    actualizarMonitorOtras();
                    ControlCancelacionImportacionUniversal control = new ControlCancelacionImportacionUniversal();
                    contexto.establecerCanceladorActual(() -> control.solicitarCancelacion(
                            "Cancelación solicitada desde el Monitor de OTRAS FUENTES."));
                    final EntradaMonitorImportacion entradaActual = entrada;
                    try {
                        // The stored profile is passed back in, so the file is not detected a
                        // second time.
                        FuenteOtra fuente = servicio.importarPerfilRealExcelMonitoreado(
                                archivo, archivoPerfil.perfil, control,
                                (porcentaje, registros, detalle) -> {
                                    entradaActual.actualizar(EstadoMonitorImportacion.IMPORTANDO,
                                            porcentaje, registros, detalle);
                                    actualizarMonitorOtras();
                                });
                        entradaActual.completar(fuente.getCantidadRegistros(),
                                "Importada automáticamente. Criterio: " + fuente.getCriterio()
                                + " · Valor: " + fuente.getValorConsultado());
                        resultado.importadas.add(fuente);
                    } catch (CancellationException ex) {
                        entradaActual.cancelar(ex.getMessage() == null
                                ? "Cancelación solicitada por el operador." : ex.getMessage());
                        resultado.cancelada = true;
                        cancelarPendientes(contexto, "Cancelación solicitada por el operador.");
                        break;
                    } catch (Exception ex) {
                        String detalle = mensaje(ex);
                        entradaActual.error(detalle + "\nEl perfil fue reconocido pero falló su importador automático; "
                                + "no se persistió una fuente parcial.");
                        resultado.errores.add(archivo.getName() + ": " + detalle);
                    } finally {
                        contexto.limpiarCanceladorActual();
                        actualizarMonitorOtras();
                    }
                }

                // Assisted Excel files are not imported in the background. They are returned so
                // done() can open the interactive importer on the event thread.
                resultado.excelAsistido.addAll(loteExcel);
                actualizarMonitorOtras();
                return resultado;
            }

            @Override
            protected void done() {
                // Clears any canceller left registered if the worker ended early.
                contexto.limpiarCanceladorActual();
                workerImportacionOtras = null;
                // Starts from an empty result so an interrupted, failed or cancelled worker leaves
                // no assisted files to open.
                ResultadoLoteOtrasFuentes resultado = new ResultadoLoteOtrasFuentes();
                try {
                    resultado = get();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    contexto.solicitarCancelacion();
                    cancelarPendientes(contexto, "Importación interrumpida.");
                } catch (ExecutionException ex) {
                    contexto.setDetalleGeneral("Falló el lote OTRAS FUENTES: " + mensaje(ex.getCause()));
                    cancelarPendientes(contexto, "El lote se detuvo por un error no controlado.");
                } catch (CancellationException ex) {
                    contexto.solicitarCancelacion();
                    cancelarPendientes(contexto, "Cancelación solicitada por el operador.");
                }

                // The assisted importer opens only if nobody requested cancellation and there are
                // assisted files left.
                if (!contexto.isCancelacionSolicitada() && !resultado.excelAsistido.isEmpty()) {
                    abrirImportadorUniversalOtrasFuentes(resultado.excelAsistido, contexto);
                    // After the dialog call returns, assisted entries still in a non-final state
                    // are marked omitted, so the monitor does not show them as pending.
                    marcarExcelSinResultado(contexto, resultado.excelAsistido);
                }
                // Every path through done() ends here, so the batch is always handed to the
                // inventory and closing step.
                finalizarLoteOtrasConInventario15DE(contexto);
            }
        };
        // Import and refresh stay disabled from here until concluirLoteOtras15DE unblocks them.
        bloquearCarga(true, "Lote preparado en el Monitor de OTRAS FUENTES.");
        workerImportacionOtras.execute();
    }

    private void finalizarLoteOtrasConInventario15DE(ContextoLoteImportacion contexto) {
        // Outside forensic mode the batch closes directly, on the calling thread.
        if (!contexto.isModoForense()) {
            concluirLoteOtras15DE(contexto);
            return;
        }
        contexto.setDetalleGeneral("Documentando individualmente cada archivo en el historial forense...");
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Registers each file of the batch in the forensic inventory on a background
                // thread, because it writes to the database.
                new ServicioInventarioLoteImportacionForense().registrar(contexto, "OTRAS_FUENTES");
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    System.out.println("[InventarioLoteForense][15DE] Lote OTRAS FUENTES sellado en la cadena forense.");
                    // The batch is closed only after the inventory is confirmed.
                    concluirLoteOtras15DE(contexto);
                } catch (Exception ex) {
                    // Unwraps the cause thrown inside doInBackground. A direct exception is used
                    // as it is.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    contexto.setDetalleGeneral("REGISTRO FORENSE NO CONFIRMADO: " + causa.getMessage());
                    try {
                        // Attempts to record the failure state as well. If that also fails, the
                        // second error is attached to the first as suppressed, so one log entry
                        // shows both.
                        new ServicioModoForense().registrarEstadoInventarioLote15DE(
                                contexto.getUuidInventarioForense15DE(), "FALLIDO",
                                "El inventario individual no fue confirmado: "
                                + causa.getClass().getSimpleName() + ": " + causa.getMessage());
                    } catch (Throwable errorRegistro) {
                        causa.addSuppressed(errorRegistro);
                    }
                    Logger.getLogger(PanelOtrasFuentes.class.getName())
                            .log(Level.SEVERE, "No se pudo documentar el inventario 15DE", causa);
                    // On this path concluirLoteOtras15DE is not called, so the context is not
                    // finalised and the batch is left open, as the dialog tells the user.
                    JOptionPane.showMessageDialog(PanelOtrasFuentes.this,
                            "No fue posible registrar el inventario forense de cada fuente. "
                            + "El lote no se declara cerrado.\n\n" + causa.getMessage(),
                            "BELDELOR - Integridad de OTRAS FUENTES",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void concluirLoteOtras15DE(ContextoLoteImportacion contexto) {
        // Finishing the context first lets the monitor show the closed state before the list
        // reloads.
        contexto.finalizar();
        actualizarMonitorOtras();
        recargarFuentes();
        notificarCambioFuentes();
        // Called right after recargarFuentes blocked the buttons, so import and refresh become
        // enabled again while the reload still runs and the status shows "Lista".
        bloquearCarga(false, "Lista");
    }

    private void confirmarYRedirigirAbonados(List<File> archivos, ContextoLoteImportacion contexto) {
        if (archivos == null || archivos.isEmpty()) {
            return;
        }
        StringBuilder nombres = new StringBuilder();
        // At most five names are listed. Seven files show five bullet lines and "... y 2
        // archivo(s) más.".
        int limite = Math.min(archivos.size(), 5);
        for (int i = 0; i < limite; i++) {
            if (i > 0) {
                nombres.append("\n");
            }
            nombres.append("• ").append(archivos.get(i).getName());
        }
        if (archivos.size() > limite) {
            nombres.append("\n• ... y ").append(archivos.size() - limite).append(" archivo(s) más.");
        }

        // Modal yes/no dialog. Closing it without choosing counts as a refusal, because only
        // YES_OPTION redirects.
        int opcion = JOptionPane.showConfirmDialog(this,
                "BELDELOR detectó " + (archivos.size() == 1 ? "una sábana" : "sábanas")
                + " de ABONADO/LÍNEA seleccionada" + (archivos.size() == 1 ? "" : "s")
                + " desde OTRAS FUENTES.\n\n" + nombres.toString()
                + "\n\nEstos archivos pertenecen a LLAMADAS, SMS Y GPRS y NO se incorporarán en OTRAS FUENTES."
                + "\n\n¿Desea continuar la importación en LLAMADAS, SMS Y GPRS?",
                "BELDELOR - Redirigir importación",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        // The monitor entries are marked omitted before handing over, because this module imports
        // none of these records either way.
        if (opcion == JOptionPane.YES_OPTION) {
            for (File archivo : archivos) {
                if (contexto != null) {
                    EntradaMonitorImportacion e = contexto.buscarPorArchivo(archivo);
                    if (e != null) e.omitir("REDIRECCION_SOLICITADA: pendiente de confirmación por LLAMADAS, SMS Y GPRS. Este módulo no incorporó registros.");
                }
            }
            redirigirFuentesAbonado(archivos);
        } else {
            // On refusal every entry is marked omitted by the operator, and a console line is
            // printed for each file.
            for (File archivo : archivos) {
                if (contexto != null) {
                    EntradaMonitorImportacion e = contexto.buscarPorArchivo(archivo);
                    if (e != null) e.omitir("OMITIDA_POR_OPERADOR: rechazó la redirección. Registros incorporados=0.");
                }
                System.out.println("[ImportacionDestino][15DD] OMITIDA OTRAS FUENTES: "
                        + (archivo == null ? "-" : archivo.getName())
                        + " | El operador rechazó la redirección a LLAMADAS, SMS Y GPRS. Registros incorporados=0.");
            }
        }
    }

    private void redirigirFuentesAbonado(List<File> archivos) {
        if (archivos == null || archivos.isEmpty()) {
            return;
        }
        // Without a registered handler the files cannot be forwarded, so only a warning is shown.
        if (manejadorTemisAbonado == null) {
            JOptionPane.showMessageDialog(this,
                    "Se detectó una fuente cuyo contexto de consulta corresponde a un ABONADO/LÍNEA.\n\n"
                    + "Ese archivo pertenece a LLAMADAS, SMS Y GPRS y no será incorporado en OTRAS FUENTES.",
                    "BELDELOR - Redirección de fuente",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Passes a copy so the handler cannot alter the list the caller still holds.
        manejadorTemisAbonado.importarEnLlamadasSmsGprs(new ArrayList<>(archivos));
    }

    private void abrirImportadorUniversalAbonado(
            List<File> archivos,
            ContextoLoteImportacion contexto) {
        if (archivos == null || archivos.isEmpty()) {
            return;
        }

        Window ventana = SwingUtilities.getWindowAncestor(this);
        Frame parent = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoImportacionUniversal.mostrar(
                parent,
                new ArrayList<>(archivos),
                contexto);
    }

    private void abrirImportadorUniversalOtrasFuentes(List<File> archivos) {
        abrirImportadorUniversalOtrasFuentes(archivos, null);
    }

    private void abrirImportadorUniversalOtrasFuentes(
            List<File> archivos,
            ContextoLoteImportacion contexto) {
        if (archivos == null || archivos.isEmpty()) return;
        Window ventana = SwingUtilities.getWindowAncestor(this);
        Frame parent = ventana instanceof Frame ? (Frame) ventana : null;
        // The dialog gets the batch context so its entries update the same monitor. It also gets
        // the redirect method, so subscriber files found inside it go to the same handler.
        DialogoImportacionUniversal.mostrarParaOtrasFuentes(
                parent,
                new ArrayList<>(archivos),
                contexto,
                this::redirigirFuentesAbonado);
        // The inventory is reloaded and listeners notified as soon as the dialog call returns.
        recargarFuentes();
        notificarCambioFuentes();
    }

    private void actualizarMonitorOtras() {
        // Safe to call when no monitor exists or after it was disposed. It is also called from the
        // batch worker's thread.
        if (ventanaMonitorOtras != null && ventanaMonitorOtras.isDisplayable()) {
            ventanaMonitorOtras.actualizarAhora();
        }
    }

    private void cancelarPendientes(ContextoLoteImportacion contexto, String motivo) {
        if (contexto == null) return;
        // Iterates the entries returned by obtenerEntradas but changes the ones found again by
        // file through buscarPorArchivo. Entries already in a final state are left unchanged.
        for (EntradaMonitorImportacion copia : contexto.obtenerEntradas()) {
            EntradaMonitorImportacion real = contexto.buscarPorArchivo(copia.getFuente());
            if (real != null && !real.getEstado().esFinal()) {
                real.cancelar(motivo);
            }
        }
        actualizarMonitorOtras();
    }

    private void marcarExcelSinResultado(ContextoLoteImportacion contexto, List<File> archivos) {
        // Only entries still in a non-final state are changed, so files the assisted importer
        // completed or failed keep their result.
        if (contexto == null || archivos == null) return;
        for (File archivo : archivos) {
            EntradaMonitorImportacion entrada = contexto.buscarPorArchivo(archivo);
            if (entrada != null && !entrada.getEstado().esFinal()) {
                entrada.omitir("El Asistente Universal se cerró sin completar la importación de este archivo. Acción: vuelva a importarlo y complete mapeo, validación e IMPORTAR.");
            }
        }
        actualizarMonitorOtras();
    }

    private void mostrarResultadoImportacionAutomatica(ResultadoImportacionUI resultado) {
        StringBuilder texto = new StringBuilder();
        texto.append("Fuentes de modelo reconocido incorporadas: ").append(resultado.importadas.size());
        if (!resultado.errores.isEmpty()) {
            texto.append("\n\nNo incorporadas:");
            int max = Math.min(12, resultado.errores.size());
            for (int i = 0; i < max; i++) {
                texto.append("\n- ").append(resultado.errores.get(i));
            }
            if (resultado.errores.size() > max) {
                texto.append("\n- ... y ").append(resultado.errores.size() - max).append(" más.");
            }
        }
        JOptionPane.showMessageDialog(this, texto.toString(), "BELDELOR - OTRAS FUENTES",
                resultado.errores.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    private static String extension(File archivo) {
        if (archivo == null) {
            return "";
        }
        String nombre = archivo.getName();
        // Takes the text after the last dot, trimmed and lower-cased with the root locale:
        // "Datos.XLSX" gives "xlsx". No dot, or a dot at the end as in "archivo.", gives an empty
        // string.
        int punto = nombre.lastIndexOf('.');
        return punto < 0 || punto >= nombre.length() - 1
                ? ""
                : nombre.substring(punto + 1).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Pairs an automatic Excel file with the profile detected for it during classification.
     */
    private static class ArchivoPerfilReal {
        private final File archivo;
        private final DetectorPerfilFuenteReal.Resultado perfil;

        private ArchivoPerfilReal(File archivo,
                                  DetectorPerfilFuenteReal.Resultado perfil) {
            this.archivo = archivo;
            this.perfil = perfil;
        }
    }

    private void btnActualizarActionPerformed(ActionEvent evt) {
        recargarFuentes();
    }

    private void btnEliminarFuenteActionPerformed(ActionEvent evt) {
        // The whole multi-selection is deleted. The lead row is a fallback for a selection that
        // yields no ids.
        List<FuenteOtra> fuentes = obtenerFuentesSeleccionadas();
        if (fuentes.isEmpty()) {
            FuenteOtra fuente = obtenerFuenteSeleccionada();
            if (fuente != null && fuente.getIdFuente() != null) {
                fuentes = Collections.singletonList(fuente);
            }
        }
        if (fuentes.isEmpty()) {
            return;
        }

        List<Long> ids = new ArrayList<>();
        StringBuilder detalle = new StringBuilder();
        int mostradas = 0;
        for (FuenteOtra fuente : fuentes) {
            // Sources without a positive id are skipped both for deletion and for the listing.
            if (fuente == null || fuente.getIdFuente() == null || fuente.getIdFuente() <= 0L) {
                continue;
            }
            ids.add(fuente.getIdFuente());
            // At most five sources are described. Eight give five lines plus "+3 fuente(s)
            // seleccionada(s)".
            if (mostradas < 5) {
                // Each line uses the consulted value, or the file name when that value is empty.
                String identificador = !fuente.getValorConsultado().isEmpty()
                        ? fuente.getValorConsultado()
                        : fuente.getNombreArchivo();
                detalle.append("\n• ").append(fuente.getTipoFuente().getDescripcion())
                        .append(" · ").append(identificador);
                mostradas++;
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        if (ids.size() > mostradas) {
            detalle.append("\n• +").append(ids.size() - mostradas).append(" fuente(s) seleccionada(s)");
        }

        String titulo = ids.size() == 1
                ? "BELDELOR - Eliminar OTRA FUENTE"
                : "BELDELOR - Eliminar OTRAS FUENTES";
        String mensaje = ids.size() == 1
                ? "Se eliminará la fuente seleccionada y todos sus registros asociados."
                : "Se eliminarán las " + ids.size()
                + " fuentes seleccionadas y todos sus registros asociados.";

        int opcion = JOptionPane.showConfirmDialog(this,
                mensaje + "\n" + detalle
                + "\n\nEsta acción no elimina ni modifica LLAMADAS, SMS Y GPRS.",
                titulo, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (opcion != JOptionPane.YES_OPTION) {
            return;
        }

        final int cantidadSolicitada = ids.size();
        // The source table is disabled so the selection cannot change while the service deletes
        // the chosen ids.
        tablaFuentes.setEnabled(false);
        btnEliminarFuente.setEnabled(false);
        bloquearCarga(true, "Eliminando " + cantidadSolicitada + " fuente(s)...");

        new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() {
                return servicio.eliminarFuentes(ids);
            }

            @Override
            protected void done() {
                // Re-enabled first, so the table recovers on success, interruption and failure.
                tablaFuentes.setEnabled(true);
                try {
                    // On success the reload runs and unblocks the buttons when it finishes. A
                    // count different from the request is reported but not treated as an error.
                    int eliminadas = get();
                    recargarFuentes();
                    notificarCambioFuentes();
                    if (eliminadas != cantidadSolicitada) {
                        JOptionPane.showMessageDialog(PanelOtrasFuentes.this,
                                "Se solicitaron " + cantidadSolicitada + " fuente(s) y se eliminaron "
                                        + eliminadas + ".", "BELDELOR - OTRAS FUENTES",
                                JOptionPane.WARNING_MESSAGE);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    bloquearCarga(false, "Eliminación interrumpida.");
                    // After a failure the detail of the current selection is loaded again, which
                    // also recomputes the delete button.
                    cargarFuenteSeleccionada();
                } catch (ExecutionException ex) {
                    bloquearCarga(false, "Error al eliminar fuentes.");
                    cargarFuenteSeleccionada();
                    mostrarError("No se pudieron eliminar las fuentes seleccionadas.", ex.getCause());
                }
            }
        }.execute();
    }

    private void btnAnteriorActionPerformed(ActionEvent evt) {
        // Going back is guarded here as well as by the button state, so the page never becomes
        // negative.
        if (paginaActual > 0) {
            paginaActual--;
            cargarFuenteSeleccionada();
        }
    }

    private void btnSiguienteActionPerformed(ActionEvent evt) {
        // No upper bound check here: the button is enabled only while mostrarDetalleFuente found a
        // later page.
        paginaActual++;
        cargarFuenteSeleccionada();
    }

    private void btnFiltrarEntidadesActionPerformed(ActionEvent evt) {
        // A new filter always starts on the first page, because the old page index may not exist
        // for the filtered total.
        paginaEntidades = 0;
        cargarEntidadesSeleccionadas();
    }

    private void txtFiltroEntidadesActionPerformed(ActionEvent evt) {
        // Pressing Enter in the filter field runs the same reset and query as the FILTRAR button.
        paginaEntidades = 0;
        cargarEntidadesSeleccionadas();
    }

    private void btnAnteriorEntidadActionPerformed(ActionEvent evt) {
        if (paginaEntidades > 0) {
            paginaEntidades--;
            cargarEntidadesSeleccionadas();
        }
    }

    private void btnSiguienteEntidadActionPerformed(ActionEvent evt) {
        // Bounded by the button state from mostrarEntidades, which is disabled on the last page.
        paginaEntidades++;
        cargarEntidadesSeleccionadas();
    }

    private void btnIncorporarAbonadoActionPerformed(ActionEvent evt) {
        EntidadObservadaOtraFuente entidad = obtenerEntidadSeleccionada();
        // Type and status are checked again here, because the button state is computed from the
        // selection that existed when it was last refreshed.
        if (entidad == null || !"MSISDN".equalsIgnoreCase(entidad.getTipo())) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione una entidad de tipo MSISDN.",
                    "BELDELOR - Incorporar como abonado",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (entidad.isAbonadoBeldelor()) {
            JOptionPane.showMessageDialog(this,
                    "El MSISDN seleccionado ya corresponde a un abonado activo de BELDELOR.",
                    "BELDELOR - Incorporar como abonado",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        int opcion = JOptionPane.showConfirmDialog(this,
                "MSISDN observado: " + entidad.getValor()
                + "\n\nEsta acción incorporará deliberadamente el número como ABONADO BELDELOR."
                + "\nNO copiará los registros de OTRAS FUENTES a GENERAL y NO creará"
                + "\nrelaciones evento/abonado automáticamente."
                + "\n\n¿Continuar?",
                "BELDELOR - Incorporar como abonado",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (opcion != JOptionPane.YES_OPTION) {
            return;
        }

        // Cancelling the alias dialog returns null and aborts. An empty alias is accepted and
        // passed as an empty string after trimming.
        String alias = JOptionPane.showInputDialog(this,
                "Alias opcional para " + entidad.getValor() + ":",
                "BELDELOR - Nuevo abonado",
                JOptionPane.PLAIN_MESSAGE);
        if (alias == null) {
            return;
        }

        final String numero = entidad.getValor();
        final String aliasSeguro = alias.trim();
        // Disabled while the service runs. The entity reload on success, or
        // actualizarEstadoPromocion on failure, restores it.
        btnIncorporarAbonado.setEnabled(false);
        lblEstadoEntidades.setText("Incorporando " + numero + " como abonado...");

        new SwingWorker<Abonado, Void>() {
            @Override
            protected Abonado doInBackground() {
                return servicio.incorporarComoAbonado(numero, aliasSeguro);
            }

            @Override
            protected void done() {
                try {
                    Abonado abonado = get();
                    Long id = abonado == null ? null : abonado.getIdAbonado();
                    // Fires a bound property with the new subscriber id, or null when the service
                    // returned none, so parent components can react without a dedicated interface.
                    PanelOtrasFuentes.this.firePropertyChange("abonadoIncorporado", null, id);
                    JOptionPane.showMessageDialog(PanelOtrasFuentes.this,
                            "Abonado incorporado correctamente."
                            + "\n\nNúmero: " + numero
                            + (id == null ? "" : "\nID abonado: " + id)
                            + "\n\nLos registros originales permanecen exclusivamente en OTRAS FUENTES.",
                            "BELDELOR - Abonado incorporado",
                            JOptionPane.INFORMATION_MESSAGE);
                    // The entities are queried again so the "Abonado BELDELOR" column and the
                    // promote button reflect the new subscriber.
                    cargarEntidadesSeleccionadas();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    lblEstadoEntidades.setText("Operación interrumpida.");
                    actualizarEstadoPromocion();
                } catch (ExecutionException ex) {
                    lblEstadoEntidades.setText("No se pudo incorporar el abonado.");
                    actualizarEstadoPromocion();
                    mostrarError("No se pudo incorporar el MSISDN como abonado.", ex.getCause());
                }
            }
        }.execute();
    }

    private void btnCalcularCoincidenciasActionPerformed(ActionEvent evt) {
        calcularCoincidenciasSeleccionadas();
    }

    private void btnVerMapaActionPerformed(ActionEvent evt) {
        List<FuenteOtra> fuentes = obtenerFuentesSeleccionadas();
        // Empty type and value request the whole selected sources rather than a single entity.
        abrirMapa(fuentes, "", "", referenciaFuentes(fuentes));
    }

    private void btnMapaEntidadActionPerformed(ActionEvent evt) {
        FuenteOtra fuente = obtenerFuenteSeleccionada();
        EntidadObservadaOtraFuente entidad = obtenerEntidadSeleccionada();
        if (fuente == null || entidad == null) {
            return;
        }
        // The entity map is limited to the lead source whose entity list is shown.
        abrirMapa(Collections.singletonList(fuente),
                entidad.getTipo(),
                entidad.getValor(),
                fuente.getDescripcionCorta() + " · " + entidad.getTipo() + " " + entidad.getValor());
    }

    private void btnMapaCoincidenciaActionPerformed(ActionEvent evt) {
        int filaVista = tablaCoincidencias.getSelectedRow();
        if (filaVista < 0) {
            return;
        }
        // Type and value are read from model columns 0 and 1 after converting the view row,
        // because the match table can be sorted.
        int filaModelo = tablaCoincidencias.convertRowIndexToModel(filaVista);
        Object tipo = tablaCoincidencias.getModel().getValueAt(filaModelo, 0);
        Object valor = tablaCoincidencias.getModel().getValueAt(filaModelo, 1);
        String tipoEntidad = tipo == null ? "" : tipo.toString().trim();
        String valorEntidad = valor == null ? "" : valor.toString().trim();
        // A row with a blank type or value is ignored instead of preparing an unfiltered map.
        if (tipoEntidad.isEmpty() || valorEntidad.isEmpty()) {
            return;
        }
        List<FuenteOtra> fuentes = obtenerFuentesSeleccionadas();
        // All currently selected sources are used, which may differ from the set the matches were
        // calculated for.
        abrirMapa(fuentes,
                tipoEntidad,
                valorEntidad,
                "Coincidencia " + tipoEntidad + " " + valorEntidad
                + " · " + fuentes.size() + " fuente(s)");
    }

    private void mostrarError(String titulo, Throwable error) {
        // Every background failure goes through this dialog, with the detail from mensaje.
        JOptionPane.showMessageDialog(this,
                titulo + "\n\nDetalle: " + mensaje(error),
                "BELDELOR - OTRAS FUENTES",
                JOptionPane.ERROR_MESSAGE);
    }

    private String mensaje(Throwable error) {
        if (error == null) {
            return "Error no especificado.";
        }
        Throwable actual = error;
        // Walks to the deepest cause, stopping when a throwable reports itself as its own cause.
        while (actual.getCause() != null && actual.getCause() != actual) {
            actual = actual.getCause();
        }
        String m = actual.getMessage();
        // A blank message is replaced by the cause's simple class name, so the dialog never shows
        // an empty detail.
        return m == null || m.trim().isEmpty() ? actual.getClass().getSimpleName() : m.trim();
    }

    private String formatearEntero(long valor) {
        // Formats with comma grouping in the root locale, then swaps commas for dots: 1234567
        // becomes "1.234.567".
        return String.format(Locale.ROOT, "%,d", valor).replace(',', '.');
    }

    private String valorVisible(String valor) {
        // Null, empty or whitespace-only values become "-"; anything else is trimmed.
        return valor == null || valor.trim().isEmpty() ? "-" : valor.trim();
    }

    private String escaparHtml(String valor) {
        String seguro = valorVisible(valor);
        // "&" must be replaced first. Otherwise the "&" inside the entities produced by the later
        // replacements would be escaped twice. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        return seguro.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Carries the summary and one page of records from the background thread to done() as one
     * result.
     */
    private static class CargaDetalle {
        private ResumenOtraFuente resumen;
        private List<RegistroOtraFuente> registros;
    }

    /**
     * Carries the filtered total and one page of entities. The total drives the page count, and
     * the list drives the rows.
     */
    private static class CargaEntidades {
        private long total;
        private List<EntidadObservadaOtraFuente> entidades;
    }

    private JButton btnActualizar;
    private JButton btnAnterior;
    private JButton btnAnteriorEntidad;
    private JButton btnCalcularCoincidencias;
    private JButton btnEliminarFuente;
    private JButton btnFiltrarEntidades;
    private JButton btnImportarFuente;
    private JButton btnIncorporarAbonado;
    private JButton btnMapaCoincidencia;
    private JButton btnMapaEntidad;
    private JButton btnSiguiente;
    private JButton btnSiguienteEntidad;
    private JButton btnVerMapa;
    private JLabel lblDescripcion;
    private JLabel lblDetalleFuente;
    private JLabel lblEstado;
    private JLabel lblEstadoCoincidencias;
    private JLabel lblEstadoEntidades;
    private JLabel lblFiltroEntidades;
    private JLabel lblPagina;
    private JLabel lblPaginaEntidades;
    private JLabel lblResumen;
    private JLabel lblTitulo;
    private JLabel lblAyudaCoincidencias;
    private JPanel panelCabecera;
    private JPanel panelDetalle;
    private JPanel panelEntidadesTab;
    private JPanel panelCoincidenciasTab;
    private JPanel panelAccionesCoincidencias;
    private JPanel panelFiltroEntidades;
    private JPanel panelPaginacion;
    private JPanel panelPaginacionEntidades;
    private JPanel panelRegistrosTab;
    private JProgressBar barraProgreso;
    private JScrollPane scrollCoincidencias;
    private JScrollPane scrollEntidades;
    private JScrollPane scrollFuentes;
    private JScrollPane scrollRegistros;
    private JTabbedPane pestanasDetalle;
    private JTable tablaCoincidencias;
    private JTable tablaEntidades;
    private JTable tablaFuentes;
    private JTable tablaRegistros;
    private JTextField txtFiltroEntidades;

    /**
     * Builds the components and their GroupLayouts. Button listeners only delegate to the handlers
     * above, and selection behaviour is attached later by configurarComportamiento.
     */
    private void initComponents() {
        panelCabecera = new JPanel();
        lblTitulo = new JLabel();
        lblDescripcion = new JLabel();
        btnImportarFuente = new JButton();
        btnVerMapa = new JButton();
        btnActualizar = new JButton();
        btnEliminarFuente = new JButton();
        scrollFuentes = new JScrollPane();
        tablaFuentes = new JTable();
        panelDetalle = new JPanel();
        lblDetalleFuente = new JLabel();
        lblResumen = new JLabel();
        pestanasDetalle = new JTabbedPane();
        panelRegistrosTab = new JPanel();
        scrollRegistros = new JScrollPane();
        tablaRegistros = new JTable();
        panelPaginacion = new JPanel();
        btnAnterior = new JButton();
        lblPagina = new JLabel();
        btnSiguiente = new JButton();
        panelEntidadesTab = new JPanel();
        panelFiltroEntidades = new JPanel();
        lblFiltroEntidades = new JLabel();
        txtFiltroEntidades = new JTextField();
        btnFiltrarEntidades = new JButton();
        btnMapaEntidad = new JButton();
        btnIncorporarAbonado = new JButton();
        scrollEntidades = new JScrollPane();
        tablaEntidades = new JTable();
        panelPaginacionEntidades = new JPanel();
        btnAnteriorEntidad = new JButton();
        lblPaginaEntidades = new JLabel();
        btnSiguienteEntidad = new JButton();
        lblEstadoEntidades = new JLabel();
        panelCoincidenciasTab = new JPanel();
        panelAccionesCoincidencias = new JPanel();
        lblAyudaCoincidencias = new JLabel();
        btnMapaCoincidencia = new JButton();
        btnCalcularCoincidencias = new JButton();
        scrollCoincidencias = new JScrollPane();
        tablaCoincidencias = new JTable();
        lblEstadoCoincidencias = new JLabel();
        barraProgreso = new JProgressBar();
        lblEstado = new JLabel();

        panelCabecera.setBorder(BorderFactory.createEtchedBorder());

        lblTitulo.setFont(new Font("Arial", Font.BOLD, 18));
        lblTitulo.setText("OTRAS FUENTES");

        lblDescripcion.setFont(new Font("Arial", Font.PLAIN, 11));
        lblDescripcion.setText("Consultas por celda, coordenadas, IMEI, IMSI y otros criterios. Para cruces entre fuentes puede seleccionar varias filas con Ctrl/Shift.");

        btnImportarFuente.setFont(new Font("Arial", Font.BOLD, 12));
        btnImportarFuente.setText("IMPORTAR OTRA FUENTE...");
        btnImportarFuente.setToolTipText("Abre el Monitor de Importación de OTRAS FUENTES. Los modelos MOD-001/MOD-002 se clasifican por criterio; XLS/XLSX usa perfiles automáticos o Universal/Asistido.");
        btnImportarFuente.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnImportarFuenteActionPerformed(evt);
            }
        });

        btnVerMapa.setFont(new Font("Arial", Font.BOLD, 12));
        btnVerMapa.setText("VER EN MAPA");
        btnVerMapa.setToolTipText("Abre un mapa independiente con las celdas/coordenadas de las fuentes seleccionadas. La consulta se agrupa en la Base de Datos.");
        btnVerMapa.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnVerMapaActionPerformed(evt);
            }
        });

        btnActualizar.setText("ACTUALIZAR");
        btnActualizar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnActualizarActionPerformed(evt);
            }
        });

        btnEliminarFuente.setText("ELIMINAR FUENTE");
        btnEliminarFuente.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnEliminarFuenteActionPerformed(evt);
            }
        });

        // Header layout: title and description take the spare width, and the four action buttons
        // sit on the right with a fixed height of 31.
        GroupLayout panelCabeceraLayout = new GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        panelCabeceraLayout.setHorizontalGroup(
                panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelCabeceraLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(lblTitulo)
                                        .addComponent(lblDescripcion, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGap(18, 18, 18)
                                .addComponent(btnImportarFuente)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnVerMapa)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnActualizar)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnEliminarFuente)
                                .addContainerGap())
        );
        panelCabeceraLayout.setVerticalGroup(
                panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelCabeceraLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(panelCabeceraLayout.createSequentialGroup()
                                                .addComponent(lblTitulo)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(lblDescripcion))
                                        .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(btnImportarFuente, GroupLayout.PREFERRED_SIZE,
                                                        31, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(btnVerMapa, GroupLayout.PREFERRED_SIZE,
                                                        31, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(btnActualizar, GroupLayout.PREFERRED_SIZE,
                                                        31, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(btnEliminarFuente, GroupLayout.PREFERRED_SIZE,
                                                        31, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The source table can be sorted by clicking a header, so every lookup converts between
        // view and model rows.
        tablaFuentes.setAutoCreateRowSorter(true);
        tablaFuentes.setFont(new Font("Arial", Font.PLAIN, 11));
        tablaFuentes.setGridColor(new Color(235, 238, 241));
        tablaFuentes.setRowHeight(22);
        tablaFuentes.setSelectionBackground(new Color(220, 238, 255));
        tablaFuentes.setSelectionForeground(new Color(32, 37, 43));
        tablaFuentes.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                        "Referencia OF", "Tipo", "Criterio", "Valor consultado", "Desde", "Hasta", "Registros", "Archivo original"
                }
        ) {
            // One flag per column: its length must equal the number of column names, or
            // isCellEditable would index out of range.
            boolean[] canEdit = new boolean[]{
                    false, false, false, false, false, false, false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // Multiple selection lets the user pick several sources with Ctrl or Shift for crosses,
        // maps and bulk deletion.
        tablaFuentes.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Column reordering is disabled for all four tables, so column positions stay fixed in the
        // view.
        tablaFuentes.getTableHeader().setReorderingAllowed(false);
        scrollFuentes.setViewportView(tablaFuentes);

        panelDetalle.setBorder(BorderFactory.createTitledBorder("FUENTE SELECCIONADA"));

        lblDetalleFuente.setVerticalAlignment(SwingConstants.TOP);
        lblDetalleFuente.setText("Seleccione una fuente para ver sus metadatos y registros.");

        lblResumen.setFont(new Font("Arial", Font.BOLD, 11));
        lblResumen.setText("Registros: 0   |   Nro A: 0   |   Nro B: 0   |   IMSI: 0   |   IMEI: 0   |   Celdas: 0");

        // Auto-resize is off so the eighteen columns keep their widths and the scroll pane scrolls
        // horizontally.
        tablaRegistros.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tablaRegistros.setFont(new Font("Arial", Font.PLAIN, 11));
        tablaRegistros.setGridColor(new Color(235, 238, 241));
        tablaRegistros.setRowHeight(22);
        tablaRegistros.setSelectionBackground(new Color(220, 238, 255));
        tablaRegistros.setSelectionForeground(new Color(32, 37, 43));
        tablaRegistros.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                        "Reg. / Ord.", "Fecha/Hora", "Nro A", "Dirección", "Nro B / Servicio",
                        "Tipo tráfico", "Duración / Volumen", "IMSI", "IMEI", "Celda",
                        "Localidad", "Provincia", "Latitud", "Longitud", "Radio", "Azimut",
                        "Apertura V", "Apertura H"
                }
        ) {
            boolean[] canEdit = new boolean[]{
                    false, false, false, false, false, false, false, false, false, false,
                    false, false, false, false, false, false, false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        tablaRegistros.getTableHeader().setReorderingAllowed(false);
        scrollRegistros.setViewportView(tablaRegistros);

        btnAnterior.setText("< ANTERIOR");
        btnAnterior.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnAnteriorActionPerformed(evt);
            }
        });

        lblPagina.setHorizontalAlignment(SwingConstants.CENTER);
        lblPagina.setText("Página 0 de 0");

        btnSiguiente.setText("SIGUIENTE >");
        btnSiguiente.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSiguienteActionPerformed(evt);
            }
        });

        GroupLayout panelPaginacionLayout = new GroupLayout(panelPaginacion);
        panelPaginacion.setLayout(panelPaginacionLayout);
        panelPaginacionLayout.setHorizontalGroup(
                panelPaginacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelPaginacionLayout.createSequentialGroup()
                                .addComponent(btnAnterior)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblPagina, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnSiguiente))
        );
        panelPaginacionLayout.setVerticalGroup(
                panelPaginacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelPaginacionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnAnterior)
                                .addComponent(lblPagina)
                                .addComponent(btnSiguiente))
        );

        GroupLayout panelRegistrosTabLayout = new GroupLayout(panelRegistrosTab);
        panelRegistrosTab.setLayout(panelRegistrosTabLayout);
        // The records table takes all the space, with paging underneath; the entity and match tabs
        // follow the same arrangement.
        panelRegistrosTabLayout.setHorizontalGroup(
                panelRegistrosTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(scrollRegistros, GroupLayout.DEFAULT_SIZE, 915, Short.MAX_VALUE)
                        .addComponent(panelPaginacion, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        panelRegistrosTabLayout.setVerticalGroup(
                panelRegistrosTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelRegistrosTabLayout.createSequentialGroup()
                                .addComponent(scrollRegistros, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelPaginacion, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Tabs are added as REGISTROS, ENTIDADES, COINCIDENCIAS. The change listener compares
        // panels, not indexes.
        pestanasDetalle.addTab("REGISTROS", panelRegistrosTab);

        lblFiltroEntidades.setText("Buscar:");

        txtFiltroEntidades.setToolTipText("Filtra por tipo o valor de entidad.");
        txtFiltroEntidades.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txtFiltroEntidadesActionPerformed(evt);
            }
        });

        btnFiltrarEntidades.setText("FILTRAR");
        btnFiltrarEntidades.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnFiltrarEntidadesActionPerformed(evt);
            }
        });

        btnMapaEntidad.setFont(new Font("Arial", Font.BOLD, 11));
        btnMapaEntidad.setText("VER ENTIDAD EN MAPA");
        btnMapaEntidad.setToolTipText("Muestra únicamente las celdas/coordenadas relacionadas con la entidad seleccionada dentro de esta fuente.");
        btnMapaEntidad.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnMapaEntidadActionPerformed(evt);
            }
        });

        btnIncorporarAbonado.setFont(new Font("Arial", Font.BOLD, 11));
        btnIncorporarAbonado.setText("INCORPORAR COMO ABONADO");
        btnIncorporarAbonado.setToolTipText("Disponible sólo para MSISDN. La acción no traslada registros de OTRAS FUENTES a GENERAL.");
        btnIncorporarAbonado.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnIncorporarAbonadoActionPerformed(evt);
            }
        });

        GroupLayout panelFiltroEntidadesLayout = new GroupLayout(panelFiltroEntidades);
        panelFiltroEntidades.setLayout(panelFiltroEntidadesLayout);
        panelFiltroEntidadesLayout.setHorizontalGroup(
                panelFiltroEntidadesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelFiltroEntidadesLayout.createSequentialGroup()
                                .addComponent(lblFiltroEntidades)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txtFiltroEntidades, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnFiltrarEntidades)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnMapaEntidad)
                                .addGap(18, 18, 18)
                                .addComponent(btnIncorporarAbonado))
        );
        panelFiltroEntidadesLayout.setVerticalGroup(
                panelFiltroEntidadesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelFiltroEntidadesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblFiltroEntidades)
                                .addComponent(txtFiltroEntidades, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnFiltrarEntidades)
                                .addComponent(btnMapaEntidad)
                                .addComponent(btnIncorporarAbonado))
        );

        // The entity table is sortable too, which is why obtenerEntidadSeleccionada converts the
        // view row to a model row.
        tablaEntidades.setAutoCreateRowSorter(true);
        tablaEntidades.setFont(new Font("Arial", Font.PLAIN, 11));
        tablaEntidades.setGridColor(new Color(235, 238, 241));
        tablaEntidades.setRowHeight(22);
        tablaEntidades.setSelectionBackground(new Color(220, 238, 255));
        tablaEntidades.setSelectionForeground(new Color(32, 37, 43));
        tablaEntidades.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                        "Tipo", "Valor", "Apariciones", "Primera aparición", "Última aparición", "Abonado BELDELOR"
                }
        ) {
            boolean[] canEdit = new boolean[]{
                    false, false, false, false, false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // Single selection: promotion and the entity map act on exactly one entity.
        tablaEntidades.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tablaEntidades.getTableHeader().setReorderingAllowed(false);
        scrollEntidades.setViewportView(tablaEntidades);

        btnAnteriorEntidad.setText("< ANTERIOR");
        btnAnteriorEntidad.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnAnteriorEntidadActionPerformed(evt);
            }
        });

        lblPaginaEntidades.setHorizontalAlignment(SwingConstants.CENTER);
        lblPaginaEntidades.setText("Página 0 de 0");

        btnSiguienteEntidad.setText("SIGUIENTE >");
        btnSiguienteEntidad.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSiguienteEntidadActionPerformed(evt);
            }
        });

        GroupLayout panelPaginacionEntidadesLayout = new GroupLayout(panelPaginacionEntidades);
        panelPaginacionEntidades.setLayout(panelPaginacionEntidadesLayout);
        panelPaginacionEntidadesLayout.setHorizontalGroup(
                panelPaginacionEntidadesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelPaginacionEntidadesLayout.createSequentialGroup()
                                .addComponent(btnAnteriorEntidad)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblPaginaEntidades, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnSiguienteEntidad))
        );
        panelPaginacionEntidadesLayout.setVerticalGroup(
                panelPaginacionEntidadesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelPaginacionEntidadesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnAnteriorEntidad)
                                .addComponent(lblPaginaEntidades)
                                .addComponent(btnSiguienteEntidad))
        );

        lblEstadoEntidades.setFont(new Font("Arial", Font.PLAIN, 11));
        lblEstadoEntidades.setText("Seleccione una fuente para consultar sus entidades observadas.");

        GroupLayout panelEntidadesTabLayout = new GroupLayout(panelEntidadesTab);
        panelEntidadesTab.setLayout(panelEntidadesTabLayout);
        panelEntidadesTabLayout.setHorizontalGroup(
                panelEntidadesTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(panelFiltroEntidades, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(scrollEntidades)
                        .addComponent(panelPaginacionEntidades, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(lblEstadoEntidades, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        panelEntidadesTabLayout.setVerticalGroup(
                panelEntidadesTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelEntidadesTabLayout.createSequentialGroup()
                                .addComponent(panelFiltroEntidades, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(scrollEntidades, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelPaginacionEntidades, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblEstadoEntidades))
        );

        pestanasDetalle.addTab("ENTIDADES", panelEntidadesTab);

        lblAyudaCoincidencias.setFont(new Font("Arial", Font.PLAIN, 11));
        lblAyudaCoincidencias.setText("Seleccione dos o más fuentes en la tabla superior usando Ctrl/Shift. El cruce exige que la entidad esté presente en TODAS las fuentes seleccionadas.");

        btnMapaCoincidencia.setFont(new Font("Arial", Font.BOLD, 11));
        btnMapaCoincidencia.setText("VER COINCIDENCIA EN MAPA");
        btnMapaCoincidencia.setToolTipText("Muestra dónde aparece la entidad coincidente dentro de las fuentes seleccionadas.");
        btnMapaCoincidencia.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnMapaCoincidenciaActionPerformed(evt);
            }
        });

        btnCalcularCoincidencias.setFont(new Font("Arial", Font.BOLD, 11));
        btnCalcularCoincidencias.setText("CALCULAR COINCIDENCIAS");
        btnCalcularCoincidencias.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCalcularCoincidenciasActionPerformed(evt);
            }
        });

        GroupLayout panelAccionesCoincidenciasLayout = new GroupLayout(panelAccionesCoincidencias);
        panelAccionesCoincidencias.setLayout(panelAccionesCoincidenciasLayout);
        panelAccionesCoincidenciasLayout.setHorizontalGroup(
                panelAccionesCoincidenciasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelAccionesCoincidenciasLayout.createSequentialGroup()
                                .addComponent(lblAyudaCoincidencias, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addComponent(btnMapaCoincidencia)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnCalcularCoincidencias))
        );
        panelAccionesCoincidenciasLayout.setVerticalGroup(
                panelAccionesCoincidenciasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelAccionesCoincidenciasLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblAyudaCoincidencias)
                                .addComponent(btnMapaCoincidencia)
                                .addComponent(btnCalcularCoincidencias))
        );

        // The match table is sortable, so btnMapaCoincidenciaActionPerformed reads the model after
        // converting the selected row.
        tablaCoincidencias.setAutoCreateRowSorter(true);
        tablaCoincidencias.setFont(new Font("Arial", Font.PLAIN, 11));
        tablaCoincidencias.setGridColor(new Color(235, 238, 241));
        tablaCoincidencias.setRowHeight(22);
        tablaCoincidencias.setSelectionBackground(new Color(220, 238, 255));
        tablaCoincidencias.setSelectionForeground(new Color(32, 37, 43));
        tablaCoincidencias.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                        "Tipo", "Valor", "Fuentes", "Apariciones", "Primera aparición", "Última aparición", "Abonado BELDELOR"
                }
        ) {
            boolean[] canEdit = new boolean[]{
                    false, false, false, false, false, false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // Single selection: the coincidence map uses one matched entity at a time.
        tablaCoincidencias.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tablaCoincidencias.getTableHeader().setReorderingAllowed(false);
        scrollCoincidencias.setViewportView(tablaCoincidencias);

        lblEstadoCoincidencias.setFont(new Font("Arial", Font.PLAIN, 11));
        lblEstadoCoincidencias.setText("Seleccione dos o más fuentes arriba (Ctrl/Shift) y pulse CALCULAR COINCIDENCIAS.");

        GroupLayout panelCoincidenciasTabLayout = new GroupLayout(panelCoincidenciasTab);
        panelCoincidenciasTab.setLayout(panelCoincidenciasTabLayout);
        panelCoincidenciasTabLayout.setHorizontalGroup(
                panelCoincidenciasTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(panelAccionesCoincidencias, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(scrollCoincidencias)
                        .addComponent(lblEstadoCoincidencias, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        panelCoincidenciasTabLayout.setVerticalGroup(
                panelCoincidenciasTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelCoincidenciasTabLayout.createSequentialGroup()
                                .addComponent(panelAccionesCoincidencias, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(scrollCoincidencias, GroupLayout.DEFAULT_SIZE, 239, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblEstadoCoincidencias))
        );

        pestanasDetalle.addTab("COINCIDENCIAS", panelCoincidenciasTab);

        GroupLayout panelDetalleLayout = new GroupLayout(panelDetalle);
        panelDetalle.setLayout(panelDetalleLayout);
        panelDetalleLayout.setHorizontalGroup(
                panelDetalleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelDetalleLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelDetalleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(lblDetalleFuente, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(lblResumen, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(pestanasDetalle))
                                .addContainerGap())
        );
        // The detail label gets a fixed height of 68 for its three HTML lines, and the tabs take
        // the remaining height.
        panelDetalleLayout.setVerticalGroup(
                panelDetalleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelDetalleLayout.createSequentialGroup()
                                .addComponent(lblDetalleFuente, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblResumen)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(pestanasDetalle, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
                                .addContainerGap())
        );

        lblEstado.setText("Lista");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(panelCabecera, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(scrollFuentes)
                                        .addComponent(panelDetalle, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(barraProgreso, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(lblEstado, GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // The source list has a fixed height of 150 while the detail panel grows, and the progress
        // bar and status share the bottom row.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(panelCabecera, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(scrollFuentes, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelDetalle, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(barraProgreso, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(lblEstado, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
    }
}
