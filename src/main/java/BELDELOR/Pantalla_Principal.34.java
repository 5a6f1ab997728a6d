package BELDELOR;
import Modelo.ModeloTablaEventosBeldelorPaginado;
import Servicios.ServicioBusquedaAvanzada;
import Servicios.ServicioBusquedaTabla;
import Servicios.ServicioColumnasBeldelor;
import Servicios.ServicioTabla;
import java.awt.GridLayout;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Main window. Searches either filter the table model directly or, for paginated models, run
 * against the database through a SwingWorker.
 */
public class Pantalla_Principal extends javax.swing.JFrame {

    private ServicioTabla servicioTabla;
    private ServicioBusquedaTabla servicioBusquedaTabla;
    private ServicioBusquedaAvanzada servicioBusquedaAvanzada;
    /**
     * Together with tablaBusquedaActiva, this records which table currently carries a search
     * filter. Every successful search path sets both fields.
     */
    private boolean busquedaActiva = false;
    private javax.swing.JTable tablaBusquedaActiva;
    /**
     * Holds the in-flight background search. It is null when no search is running.
     */
    private javax.swing.SwingWorker<?, ?> tareaBusquedaOperativa;
    /**
     * Passed together with DuracionFin to ServicioColumnasBeldelor to choose the searchable columns
     * and resolve column indexes.
     */
    private String TipoDestino="B";
    private String DuracionFin="A";

    /**
     * Runs the database-side advanced search for a paginated table in the background. The visible
     * table changes only when at least one match comes back; on zero matches or any error, the
     * previous view stays as it was.
     */
    private void iniciarBusquedaAvanzadaPaginadaAsincrona(javax.swing.JTable tablaObjetivo,
                                                          OpcionAlcanceTabla alcance,
                                                          Modelo.Busqueda.SolicitudBusquedaAvanzada solicitud) {
        final String descripcionAlcance =
                alcance == null ? "Tabla seleccionada" : alcance.getDescripcion();

        mostrarEstado("Búsqueda avanzada en la Base de Datos · " + descripcionAlcance + "...",
                java.awt.Color.BLUE);
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

        tareaBusquedaOperativa = new SwingWorker<ServicioBusquedaAvanzada.PreparacionBusquedaAvanzada, Void>() {
            @Override
            protected ServicioBusquedaAvanzada.PreparacionBusquedaAvanzada doInBackground() {
                // This runs off the event dispatch thread. Its result or exception is only read
                // back in done().
                return servicioBusquedaAvanzada.prepararPaginada(tablaObjetivo, solicitud);
            }

            @Override
            protected void done() {
                try {
                    final ServicioBusquedaAvanzada.PreparacionBusquedaAvanzada preparacion = get();
                    final long coincidencias =
                            preparacion == null ? 0L : preparacion.getCantidadCoincidencias();

                    // Returning before limpiarFiltroBusquedaActivo() keeps the current filter and
                    // view untouched. A null preparation also ends here, because it counts as zero
                    // matches.
                    if (coincidencias <= 0L) {
                        JOptionPane.showMessageDialog(
                                Pantalla_Principal.this,
                                "No se encontraron coincidencias.\n\n"
                                        + "Tabla: " + descripcionAlcance + "\n"
                                        + "Expresión: " + solicitud.getExpresion() + "\n\n"
                                        + "La vista anterior fue conservada.",
                                "BELDELOR - Búsqueda avanzada",
                                JOptionPane.INFORMATION_MESSAGE
                        );
                        mostrarEstado("Búsqueda avanzada sin coincidencias · vista anterior conservada.",
                                java.awt.Color.BLUE);
                        return;
                    }

                    // The old filter is cleared only once matches are confirmed, and always before
                    // the new result is applied.
                    limpiarFiltroBusquedaActivo();
                    final ServicioBusquedaTabla.ResultadoBusqueda resultado =
                            servicioBusquedaAvanzada.aplicarPaginadaPreparada(tablaObjetivo, preparacion);

                    busquedaActiva = true;
                    tablaBusquedaActiva = tablaObjetivo;
                    if (servicioTabla != null) {
                        servicioTabla.aplicarRenderBeldelor(tablaObjetivo);
                    }

                    JOptionPane.showMessageDialog(
                            Pantalla_Principal.this,
                            resultado.getMensaje()
                                    + "\n\nTabla: " + descripcionAlcance
                                    + "\nExpresión: " + solicitud.getExpresion(),
                            "BELDELOR - Búsqueda avanzada",
                            JOptionPane.INFORMATION_MESSAGE
                    );
                    mostrarEstado(coincidencias + " resultado(s) de búsqueda avanzada.",
                            java.awt.Color.BLUE);
                } catch (Exception ex) {
                    // Calling get() wraps any failure from doInBackground in an
                    // ExecutionException, so its cause is what gets logged and shown to the user.
                    // An exception that has no cause, such as one thrown inside this done() block,
                    // is reported as it is.
                    final Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    java.util.logging.Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(java.util.logging.Level.SEVERE,
                                    "No se pudo realizar la búsqueda avanzada paginada.", causa);
                    JOptionPane.showMessageDialog(
                            Pantalla_Principal.this,
                            "No se pudo realizar la búsqueda avanzada.\n\n"
                                    + "Detalle: " + causa.getMessage()
                                    + "\n\nLa vista anterior fue conservada.",
                            "BELDELOR - Error",
                            JOptionPane.ERROR_MESSAGE
                    );
                    mostrarEstado("La búsqueda avanzada no pudo completarse.",
                            java.awt.Color.RED);
                } finally {
                    // Clearing the reference is what lets buscar() start a new search. done() runs
                    // on the event dispatch thread, the same thread as the check in buscar(), so
                    // the two never race.
                    tareaBusquedaOperativa = null;
                    setCursor(java.awt.Cursor.getDefaultCursor());
                }
            }
        };
        tareaBusquedaOperativa.execute();
    }

    
    /**
     * Asks for scope, column and text, then applies a filter to the chosen table. Any unexpected
     * exception is logged and shown instead of propagating out of the event handler.
     */
    private void buscar() {

        try {
            // A paginated search still running in the background blocks a second one. The
            // reference stays non-null until its done() finishes.
            if (tareaBusquedaOperativa != null && !tareaBusquedaOperativa.isDone()) {
                JOptionPane.showMessageDialog(this,
                        "Hay una búsqueda o reemplazo todavía en curso.",
                        "BELDELOR - Buscar",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Created lazily on first use, so later searches reuse the same instance.
            if (servicioBusquedaTabla == null) {
                servicioBusquedaTabla = new ServicioBusquedaTabla();
            }

            List<OpcionAlcanceTabla> alcances = construirOpcionesAlcanceTablas();
            if (alcances.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "No hay tablas compatibles disponibles.",
                        "BELDELOR - Buscar",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            JComboBox<OpcionAlcanceTabla> cmbAlcance =
                    new JComboBox<OpcionAlcanceTabla>(alcances.toArray(new OpcionAlcanceTabla[0]));
            // Preselects a scope before the dialog opens, so OK without a change still has a
            // value.
            seleccionarAlcanceActual(cmbAlcance);

            String[] columnas = depurarColumnasBusquedaOperativa(
                    ServicioColumnasBeldelor.obtenerColumnasBusqueda(TipoDestino, DuracionFin),
                    true);
            JComboBox<String> cmbColumnas = new JComboBox<String>(columnas);
            JTextField txtBuscarLocal = new JTextField(20);

            JPanel panel = new JPanel(new GridLayout(4, 2, 10, 10));
            panel.setBorder(BorderFactory.createTitledBorder("Buscar"));

            panel.add(new JLabel("Tabla compatible:"));
            panel.add(cmbAlcance);
            panel.add(new JLabel("Buscar en columna:"));
            panel.add(cmbColumnas);
            panel.add(new JLabel("Buscar:"));
            panel.add(txtBuscarLocal);

            int opcion = JOptionPane.showConfirmDialog(
                    this,
                    panel,
                    "Buscar datos",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            if (opcion != JOptionPane.OK_OPTION) {
                return;
            }

            OpcionAlcanceTabla alcance = (OpcionAlcanceTabla) cmbAlcance.getSelectedItem();
            String textoBuscar = txtBuscarLocal.getText().trim();
            String columnaSeleccionada = (String) cmbColumnas.getSelectedItem();

            // Because of the trim, text made only of spaces counts as empty and is rejected.
            if (alcance == null || textoBuscar.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Debe seleccionar una tabla e ingresar un texto para buscar.",
                        "BELDELOR - Buscar",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // These two exact strings in the column list select special modes rather than a real
            // column. "TODAS" maps to index -1 and "Ord." maps to index 0.
            boolean buscarEnTodas = "TODAS".equals(columnaSeleccionada);
            boolean buscarPorOrden = "Ord.".equals(columnaSeleccionada);

            // The Ord. text is validated before any table is prepared or filtered, so a bad value
            // never alters the current view.
            if (buscarPorOrden) {
                try {
                    servicioBusquedaTabla.validarOrdenBusqueda(textoBuscar);
                } catch (IllegalArgumentException ex) {
                    JOptionPane.showMessageDialog(this,
                            ex.getMessage() + "\n\nLa tabla actual no fue modificada.",
                            "BELDELOR - Ord. inválido",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            int columnaElegida;
            if (buscarEnTodas) {
                columnaElegida = -1;
            } else if (buscarPorOrden) {
                columnaElegida = 0;
            } else {
                columnaElegida = ServicioColumnasBeldelor.obtenerIndiceColumna(
                        columnaSeleccionada,
                        TipoDestino,
                        DuracionFin);
            }

            // A null table is turned into an exception so that the outer catch reports it through
            // the error dialog.
            JTable tablaObjetivo = prepararTablaParaAlcance(alcance);
            if (tablaObjetivo == null) {
                throw new IllegalStateException("No se pudo preparar la tabla seleccionada.");
            }

            // En tablas paginadas la búsqueda se resuelve contra la Base de Datos y la vista se
            // reemplaza únicamente cuando la nueva consulta ya fue validada.
            if (tablaObjetivo.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
                // Returning here keeps the synchronous filter path below from also running on a
                // paginated model.
                iniciarBusquedaPaginadaAsincrona(tablaObjetivo, alcance, textoBuscar,
                        columnaElegida, buscarEnTodas, buscarPorOrden);
                return;
            }

            ServicioBusquedaTabla.ResultadoBusqueda resultado;
            if (buscarPorOrden) {
                // A negative row means the Ord. is absent or out of range. The method returns
                // before any filter is cleared.
                int filaModelo = servicioBusquedaTabla.resolverFilaModeloPorOrden(tablaObjetivo, textoBuscar);
                if (filaModelo < 0) {
                    JOptionPane.showMessageDialog(this,
                            "El Ord. " + textoBuscar + " no existe en la tabla seleccionada o está fuera de su rango.\n\n"
                                    + "La tabla actual no fue modificada.",
                            "BELDELOR - Ord. fuera de rango",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                limpiarFiltroBusquedaActivo();
                resultado = servicioBusquedaTabla.aplicarFiltroFilaModeloExacta(
                        tablaObjetivo,
                        filaModelo,
                        "Ord. " + textoBuscar);
            } else {
                limpiarFiltroBusquedaActivo();

                resultado = servicioBusquedaTabla.aplicarFiltroBusqueda(
                        tablaObjetivo,
                        textoBuscar,
                        columnaElegida,
                        buscarEnTodas);
            }

            // Unlike the paginated path, the existing filter was already cleared before this count
            // was known. When nothing matches, the new filter is removed and the table is left
            // unfiltered rather than restored to its earlier search.
            if (resultado.getCantidadCoincidencias() == 0) {
                servicioBusquedaTabla.quitarFiltroBusqueda(tablaObjetivo);
                busquedaActiva = false;
                tablaBusquedaActiva = null;
                JOptionPane.showMessageDialog(this,
                        resultado.getMensaje() + "\n\nTabla: " + alcance.getDescripcion(),
                        "BELDELOR - Buscar",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            busquedaActiva = true;
            tablaBusquedaActiva = tablaObjetivo;

            if (servicioTabla != null) {
                servicioTabla.aplicarRenderBeldelor(tablaObjetivo);
            }

            JOptionPane.showMessageDialog(this,
                    resultado.getMensaje() + "\n\nTabla: " + alcance.getDescripcion(),
                    "BELDELOR - Buscar",
                    JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(java.util.logging.Level.SEVERE, "No se pudo realizar la búsqueda.", ex);
            JOptionPane.showMessageDialog(this,
                    "No se pudo realizar la búsqueda.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Paginated counterpart of the simple search. The query is prepared in the background, and the
     * table is replaced only when the count is above zero; otherwise the current view stays.
     */
    private void iniciarBusquedaPaginadaAsincrona(javax.swing.JTable tablaObjetivo,
                                                  OpcionAlcanceTabla alcance,
                                                  String textoBuscar,
                                                  int columnaElegida,
                                                  boolean buscarEnTodas,
                                                  boolean buscarPorOrden) {
        final String descripcionAlcance =
                alcance == null ? "Tabla seleccionada" : alcance.getDescripcion();

        mostrarEstado("Buscando en la Base de Datos · " + descripcionAlcance + "...",
                java.awt.Color.BLUE);
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

        tareaBusquedaOperativa = new SwingWorker<ServicioBusquedaTabla.PreparacionBusquedaPaginada, Void>() {
            @Override
            protected ServicioBusquedaTabla.PreparacionBusquedaPaginada doInBackground() {
                // This runs off the event dispatch thread. The result is picked up in done().
                return servicioBusquedaTabla.prepararBusquedaPaginada(
                        tablaObjetivo, textoBuscar, columnaElegida,
                        buscarEnTodas, buscarPorOrden);
            }

            @Override
            protected void done() {
                try {
                    final ServicioBusquedaTabla.PreparacionBusquedaPaginada preparacion = get();
                    final long coincidencias = preparacion == null ? 0L : preparacion.getCantidadCoincidencias();

                    // Zero matches, or a null preparation, return before any filter is cleared, so
                    // the previous view is kept.
                    if (coincidencias <= 0L) {
                        JOptionPane.showMessageDialog(
                                Pantalla_Principal.this,
                                "No se encontraron coincidencias.\n\n"
                                        + "Tabla: " + descripcionAlcance + "\n\n"
                                        + "La vista anterior fue conservada.",
                                "BELDELOR - Buscar",
                                JOptionPane.INFORMATION_MESSAGE
                        );
                        mostrarEstado("Búsqueda sin coincidencias · vista anterior conservada.",
                                java.awt.Color.BLUE);
                        return;
                    }

                    // The previous filter is cleared only after matches are confirmed and before
                    // the prepared result is installed.
                    limpiarFiltroBusquedaActivo();
                    final ServicioBusquedaTabla.ResultadoBusqueda resultado =
                            servicioBusquedaTabla.aplicarBusquedaPaginadaPreparada(tablaObjetivo, preparacion);

                    busquedaActiva = true;
                    tablaBusquedaActiva = tablaObjetivo;
                    if (servicioTabla != null) {
                        servicioTabla.aplicarRenderBeldelor(tablaObjetivo);
                    }

                    JOptionPane.showMessageDialog(
                            Pantalla_Principal.this,
                            resultado.getMensaje() + "\n\nTabla: " + descripcionAlcance,
                            "BELDELOR - Buscar",
                            JOptionPane.INFORMATION_MESSAGE
                    );
                    mostrarEstado(coincidencias + " resultado(s) de búsqueda.", java.awt.Color.BLUE);
                } catch (Exception ex) {
                    // get() wraps a failure from prepararBusquedaPaginada in an
                    // ExecutionException, so the cause is what gets logged and shown. An exception
                    // with no cause is reported as it is.
                    final Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    java.util.logging.Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(java.util.logging.Level.SEVERE, "No se pudo realizar la búsqueda paginada.", causa);
                    JOptionPane.showMessageDialog(
                            Pantalla_Principal.this,
                            "No se pudo realizar la búsqueda.\n\n"
                                    + "Detalle: " + causa.getMessage()
                                    + "\n\nLa vista anterior fue conservada.",
                            "BELDELOR - Error",
                            JOptionPane.ERROR_MESSAGE
                    );
                    mostrarEstado("La búsqueda no pudo completarse.", java.awt.Color.RED);
                } finally {
                    // Clearing the reference on every outcome reopens buscar() for a new search,
                    // and the wait cursor is reset with it.
                    tareaBusquedaOperativa = null;
                    setCursor(java.awt.Cursor.getDefaultCursor());
                }
            }
        };
        tareaBusquedaOperativa.execute();
    }

}
