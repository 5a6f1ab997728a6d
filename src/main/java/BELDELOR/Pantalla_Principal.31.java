package BELDELOR;
import Controladores.ControladorRedIdentidadTecnicaIntegrada;
import Herramientas.EstiloTablaAnalisis;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Servicios.ServicioBlindajeExportacionForense;
import Servicios.ServicioExportacionIdentidadesTecnicasAnaliticas;
import Servicios.ServicioFiltroMultipleAnalitico;

import VeldaVik.view.PanelImagenZoomable;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class Pantalla_Principal extends javax.swing.JFrame {

  
    private javax.swing.Timer t;
    


    private ControladorRedIdentidadTecnicaIntegrada controladorRedIdentidadesTecnicasIntegrada;
private final ServicioFiltroMultipleAnalitico servicioFiltroMultipleAnalitico
            = new ServicioFiltroMultipleAnalitico();
    /**
     * Weak keys let a table that leaves the screen be garbage-collected without being removed from
     * this set. The set only records tables currently holding a search filter.
     */
    private final Set<JTable> tablasFiltradasBusquedaAnalitica
            = Collections.newSetFromMap(new WeakHashMap<>());
    private SwingWorker<ServicioFiltroMultipleAnalitico.Preparacion, Void> tareaFiltroVistaAnalisis;
    private long revisionFiltroVistaAnalisis;
    private JButton btnExportarIdentidadesTecnicasAnalisis;
    private JLabel lblComunicacionesTecnicaAnalisis;
    private JLabel lblResumenIdentidadesTecnicasAnalisis;
    private JTextField txtBusquedaVistaAnalisis;
    private JComboBox<String> cmbBusquedaVistaAnalisis;
    private JButton btnBuscarVistaAnalisis;
    private JLabel lblResultadoBusquedaVistaAnalisis;
    private JPanel panelIdentidadesTecnicasAnalisis;
    private JTabbedPane tabIdentidadesTecnicasAnalisis;
    private JPanel panelRedIdentidadesTecnicasAnalisis;
    private JComboBox<String> cmbRedTecTipoAnalisis;
    private JComboBox<String> cmbRedTecVistaAnalisis;
    private JComboBox<String> cmbRedTecMinRegistrosAnalisis;
    private JComboBox<String> cmbRedTecMaxIdentidadesAnalisis;
    private JComboBox<String> cmbRedTecGruposPaginaAnalisis;
    private JLabel lblRedTecBuscarAnalisis;
    private JTextField txtRedTecBuscarAnalisis;
    private JComboBox<String> cmbRedTecBuscarModoAnalisis;
    private JButton btnRedTecBuscarAnalisis;
    private JButton btnRedTecLimpiarBusquedaAnalisis;
    private JButton btnRedTecPaginaAnteriorAnalisis;
    private JButton btnRedTecPaginaPrimeraAnalisis;
    private JLabel lblRedTecPuntosIzquierdaAnalisis;
    private JButton btnRedTecPaginaNumeroAnteriorAnalisis;
    private JButton btnRedTecPaginaNumeroActualAnalisis;
    private JButton btnRedTecPaginaNumeroSiguienteAnalisis;
    private JLabel lblRedTecPuntosDerechaAnalisis;
    private JButton btnRedTecPaginaUltimaAnalisis;
    private JLabel lblRedTecPaginaAnalisis;
    private JButton btnRedTecPaginaSiguienteAnalisis;
    private JButton btnRedTecSeleccionarTodosAnalisis;
    private JButton btnRedTecLimpiarSeleccionAnalisis;
    private JButton btnRedTecEncuadrarAnalisis;
    private JButton btnRedTecZoom100Analisis;
    private JButton btnRedTecDeshacerAnalisis;
    private JButton btnRedTecRehacerAnalisis;
    private JButton btnRedTecVerReferenciasAnalisis;
    private JButton btnRedTecBloquearAnalisis;
    private JButton btnRedTecLiberarBloqueosAnalisis;
    private JButton btnRedTecRestablecerSeleccionAnalisis;
    private JButton btnRedTecRestablecerTodoAnalisis;
    private JButton btnRedTecAlinearHAnalisis;
    private JButton btnRedTecAlinearVAnalisis;
    private JButton btnRedTecDistribuirHAnalisis;
    private JButton btnRedTecDistribuirVAnalisis;
    private JButton btnRedTecMoverIzquierdaAnalisis;
    private JButton btnRedTecMoverArribaAnalisis;
    private JButton btnRedTecMoverAbajoAnalisis;
    private JButton btnRedTecMoverDerechaAnalisis;
    private JButton btnRedTecRutaAnteriorAnalisis;
    private JButton btnRedTecRutaSiguienteAnalisis;
    private JButton btnRedTecTramoAnteriorAnalisis;
    private JButton btnRedTecTramoSiguienteAnalisis;
    private JButton btnRedTecGuardarDisposicionAnalisis;
    private JButton btnRedTecCargarDisposicionAnalisis;
    private JButton btnRedTecExportarPngAnalisis;
    private JButton btnRedTecExportarPdfAnalisis;
    private JButton btnRedTecExportarXlsxAnalisis;
    private JScrollPane scrollRedTecGraficoAnalisis;
    private PanelImagenZoomable lblRedTecGraficoAnalisis;
    private JLabel lblRedTecEstadoAnalisis;
    private JTabbedPane tabVistasAnalisis;
    private JTable tablaIdentidadesTecnicasAnalisis;
    private void aplicarBusquedaVistaAnalisisAsync() {
        JTable tabla = tablaAnaliticaVisibleActual();
        if (tabla == null) {
            lblResultadoBusquedaVistaAnalisis.setText("Esta vista no contiene una tabla filtrable.");
            return;
        }
        final String consulta = txtBusquedaVistaAnalisis.getText();
        final boolean todas = "Todas".equals(String.valueOf(cmbBusquedaVistaAnalisis.getSelectedItem()));
        // Each call takes a new revision, and a worker's done() acts only if its revision is still
        // the latest. A slower, older search that finishes after a newer one therefore never
        // overwrites the newer filter, label or button state. The counter is read and written only
        // on the event thread.
        final long revision = ++revisionFiltroVistaAnalisis;
        if (tareaFiltroVistaAnalisis != null && !tareaFiltroVistaAnalisis.isDone()) {
            // cancel(true) may interrupt the background preparation. The revision check in done()
            // is what actually discards its outcome.
            tareaFiltroVistaAnalisis.cancel(true);
        }
        if (consulta == null || consulta.trim().isEmpty()) {
            // A cancelled search no longer re-enables the button, so do it here
            btnBuscarVistaAnalisis.setEnabled(true);
            servicioFiltroMultipleAnalitico.limpiar(tabla);
            tablasFiltradasBusquedaAnalitica.remove(tabla);
            lblResultadoBusquedaVistaAnalisis.setText("Filtro limpiado.");
            return;
        }
        lblResultadoBusquedaVistaAnalisis.setText("Buscando...");
        btnBuscarVistaAnalisis.setEnabled(false);
        tareaFiltroVistaAnalisis = new SwingWorker<ServicioFiltroMultipleAnalitico.Preparacion, Void>() {
            @Override
            protected ServicioFiltroMultipleAnalitico.Preparacion doInBackground() {
                // preparar runs off the event thread. aplicar and limpiar are called only from the
                // event thread, in done() and in the blank-query branch.
                return servicioFiltroMultipleAnalitico.preparar(tabla, consulta, todas);
            }

            @Override
            protected void done() {
                // A superseded worker returns before re-enabling the button. The newest call owns
                // the button state, whether it is a later worker or the blank-query branch above.
                if (revision != revisionFiltroVistaAnalisis) {
                    return;
                }
                btnBuscarVistaAnalisis.setEnabled(true);
                try {
                    ServicioFiltroMultipleAnalitico.Preparacion p = get();
                    // If the user switched views while the search ran, the prepared result is
                    // dropped and the new visible table is left untouched. The button is still
                    // re-enabled above.
                    if (tabla != tablaAnaliticaVisibleActual()) {
                        return;
                    }
                    String mensaje = servicioFiltroMultipleAnalitico.aplicar(tabla, p);
                    if (p.isSoportada() && !p.isLimpiar()) {
                        tablasFiltradasBusquedaAnalitica.add(tabla);
                    }
                    lblResultadoBusquedaVistaAnalisis.setText(mensaje);
                } catch (java.util.concurrent.CancellationException ignored) {
                } catch (Exception ex) {
                    // get() wraps failures from doInBackground in an ExecutionException, so the
                    // cause carries the useful message. A null message falls back to toString().
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    lblResultadoBusquedaVistaAnalisis.setText("No se pudo aplicar el filtro: "
                            + (c.getMessage() == null ? c.toString() : c.getMessage()));
                }
            }
        };
        tareaFiltroVistaAnalisis.execute();
    }

    /**
     * Picks the table the search applies to. It prefers the focused table, then the first table
     * with a selected row, then the table with the most rows; on a tie in rows the first one found
     * wins. It returns null when the selected view has no visible table.
     */
    private JTable tablaAnaliticaVisibleActual() {
        Component raiz = tabVistasAnalisis == null ? null : tabVistasAnalisis.getSelectedComponent();
        if (raiz == null) {
            return null;
        }
        List<JTable> tablas = new ArrayList<>();
        recolectarTablasAnaliticasVisibles(raiz, tablas);
        if (tablas.isEmpty()) {
            return null;
        }
        for (JTable t : tablas) {
            if (t.isFocusOwner()) {
                return t;
            }
        }
        for (JTable t : tablas) {
            if (t.getSelectedRow() >= 0) {
                return t;
            }
        }
        JTable mejor = tablas.get(0);
        for (JTable t : tablas) {
            if (t.getRowCount() > mejor.getRowCount()) {
                mejor = t;
            }
        }
        return mejor;
    }

    /**
     * Collects tables in component order. Hidden components are skipped, only the selected tab of
     * a nested JTabbedPane is searched, and a table's own children are not searched.
     */
    private void recolectarTablasAnaliticasVisibles(Component componente, List<JTable> salida) {
        if (componente == null || !componente.isVisible()) {
            return;
        }
        if (componente instanceof JTable) {
            salida.add((JTable) componente);
            return;
        }
        if (componente instanceof JTabbedPane) {
            Component seleccionado = ((JTabbedPane) componente).getSelectedComponent();
            recolectarTablasAnaliticasVisibles(seleccionado, salida);
            return;
        }
        if (componente instanceof Container) {
            for (Component hijo : ((Container) componente).getComponents()) {
                recolectarTablasAnaliticasVisibles(hijo, salida);
            }
        }
    }
    private void btnRedIdentidadTecnicaAnalisisActionPerformed(java.awt.event.ActionEvent evt) {
        abrirRedIdentidadesTecnicasAnalisis();
    }

    private void btnRedIdentidadesTecnicasAnalisisActionPerformed(java.awt.event.ActionEvent evt) {
        abrirRedIdentidadesTecnicasAnalisis();
    }

  

    private void btnReferenciasIdentidadesTecnicasAnalisisActionPerformed(java.awt.event.ActionEvent evt) {
        abrirReferenciasIdentidadTecnicaSeleccionada();
    }

    private void btnExportarIdentidadesTecnicasAnalisisActionPerformed(java.awt.event.ActionEvent evt) {
        final ResultadoAnalisisUnificado resultado = resultadoAnaliticoTecnicoActual();
        if (resultado == null || resultado.getIdentidadTecnica() == null) {
            JOptionPane.showMessageDialog(this,
                    "No existe un resultado de identidades técnicas para exportar.",
                    "BELDELOR - Identidades técnicas",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The suggested name keeps only letters, digits, dot, underscore and hyphen. For example,
        // id "A/B 1" becomes "IDENTIDADES_TECNICAS_A_B_1.xlsx", and a null id gives
        // "IDENTIDADES_TECNICAS_.xlsx".
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Exportar identidades técnicas");
        final String id = resultado.getIdAnalisis() == null ? "" : resultado.getIdAnalisis();
        fc.setSelectedFile(new File(("IDENTIDADES_TECNICAS_" + id)
                .replaceAll("[^A-Za-z0-9._-]", "_") + ".xlsx"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File destinoElegido = fc.getSelectedFile();
        if (destinoElegido == null) {
            return;
        }
        // The extension check ignores case, so "salida.XLSX" is kept as chosen, while "salida"
        // becomes "salida.xlsx" in the same folder.
        if (!destinoElegido.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".xlsx")) {
            destinoElegido = new File(destinoElegido.getParentFile(), destinoElegido.getName() + ".xlsx");
        }

        final ServicioBlindajeExportacionForense blindaje = new ServicioBlindajeExportacionForense();
        final File destino = destinoElegido;
        final ServicioBlindajeExportacionForense.SesionSalida salidaForense;
        // The output session is prepared on the event thread before any work starts. If it fails,
        // the user is told and the button is never disabled, so nothing needs restoring.
        try {
            salidaForense = blindaje.prepararSalida(
                    "IDENTIDADES_TECNICAS",
                    "XLSX",
                    "ANALISIS_IDENTIDADES_TECNICAS",
                    destino,
                    1,
                    "Producto=IDENTIDADES_TECNICAS; id_analisis=" + (id == null ? "" : id)
                            + "; criterio=RESULTADO_ANALITICO_ACTUAL");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "No se pudo preparar la exportación de identidades técnicas.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        btnExportarIdentidadesTecnicasAnalisis.setEnabled(false);
        lblResumenIdentidadesTecnicasAnalisis.setText("Exportando identidades técnicas...");

        new javax.swing.SwingWorker<ServicioExportacionIdentidadesTecnicasAnaliticas.Resultado, Void>() {
            @Override
            protected ServicioExportacionIdentidadesTecnicasAnaliticas.Resultado doInBackground() throws Exception {
                return new ServicioExportacionIdentidadesTecnicasAnaliticas().exportar(resultado, destino);
            }

            @Override
            protected void done() {
                // The button is re-enabled first, so it comes back on both the success and the
                // failure path.
                btnExportarIdentidadesTecnicasAnalisis.setEnabled(true);
                ServicioExportacionIdentidadesTecnicasAnaliticas.Resultado r = null;
                try {
                    r = get();
                    // A missing file is turned into an exception so it follows the same
                    // fallarSalida path as an export error.
                    if (r == null || r.getArchivo() == null) {
                        throw new IllegalStateException("El exportador de identidades técnicas no devolvió un archivo.");
                    }
                    blindaje.confirmarSalida(salidaForense, r.getArchivo(), cantidadForenseSegura(r.getFilas()), 0,
                            "Identidades técnicas exportadas correctamente.",
                            "Producto=IDENTIDADES_TECNICAS; id_analisis=" + (id == null ? "" : id));
                    actualizarVistaIdentidadesTecnicasAnalisis();
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "Identidades técnicas exportadas correctamente.\n\nArchivo: " + r.getArchivo().getAbsolutePath()
                                    + "\nFilas analíticas: " + r.getFilas() + "\nSHA-256: " + r.getSha256(),
                            "BELDELOR - Identidades técnicas",
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // Every exception here, including one thrown by confirmarSalida itself, closes
                    // the session through fallarSalida. The session always ends as either
                    // confirmed or failed.
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    // When the exporter never returned a result, the failure is recorded against
                    // the chosen destination.
                    blindaje.fallarSalida(salidaForense, r == null ? destino : r.getArchivo(),
                            "Falló la exportación de identidades técnicas.",
                            "Producto=IDENTIDADES_TECNICAS; id_analisis=" + (id == null ? "" : id), c);
                    actualizarVistaIdentidadesTecnicasAnalisis();
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se pudieron exportar las identidades técnicas.\n\nDetalle: "
                                    + (c.getMessage() == null ? c.toString() : c.getMessage()),
                            "BELDELOR - Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void configurarVistaIdentidadesTecnicasAnalisis() {
        // The controller is built only once and receives every network control. Later calls reuse
        // it.
        if (controladorRedIdentidadesTecnicasIntegrada == null) {
            controladorRedIdentidadesTecnicasIntegrada = new ControladorRedIdentidadTecnicaIntegrada(
                    this,
                    scrollRedTecGraficoAnalisis, lblRedTecGraficoAnalisis, lblRedTecEstadoAnalisis,
                    cmbRedTecTipoAnalisis, cmbRedTecVistaAnalisis, cmbRedTecMinRegistrosAnalisis,
                    cmbRedTecMaxIdentidadesAnalisis,
                    btnRedTecPaginaAnteriorAnalisis, lblRedTecPaginaAnalisis, btnRedTecPaginaSiguienteAnalisis,                            cmbRedTecGruposPaginaAnalisis, lblRedTecBuscarAnalisis, txtRedTecBuscarAnalisis, cmbRedTecBuscarModoAnalisis, btnRedTecBuscarAnalisis, btnRedTecLimpiarBusquedaAnalisis, 
                    btnRedTecPaginaPrimeraAnalisis, lblRedTecPuntosIzquierdaAnalisis,
                    btnRedTecPaginaNumeroAnteriorAnalisis, btnRedTecPaginaNumeroActualAnalisis,
                    btnRedTecPaginaNumeroSiguienteAnalisis, lblRedTecPuntosDerechaAnalisis,
                    btnRedTecPaginaUltimaAnalisis,
                    btnRedTecSeleccionarTodosAnalisis, btnRedTecLimpiarSeleccionAnalisis,
                    btnRedTecEncuadrarAnalisis, btnRedTecZoom100Analisis,
                    btnRedTecDeshacerAnalisis, btnRedTecRehacerAnalisis, btnRedTecVerReferenciasAnalisis,
                    btnRedTecBloquearAnalisis, btnRedTecLiberarBloqueosAnalisis, btnRedTecRestablecerSeleccionAnalisis, btnRedTecRestablecerTodoAnalisis,
                    btnRedTecAlinearHAnalisis, btnRedTecAlinearVAnalisis,
                    btnRedTecDistribuirHAnalisis, btnRedTecDistribuirVAnalisis,
                    btnRedTecMoverIzquierdaAnalisis, btnRedTecMoverArribaAnalisis,
                    btnRedTecMoverAbajoAnalisis, btnRedTecMoverDerechaAnalisis,
                    btnRedTecRutaAnteriorAnalisis, btnRedTecRutaSiguienteAnalisis,
                    btnRedTecTramoAnteriorAnalisis, btnRedTecTramoSiguienteAnalisis,
                    btnRedTecGuardarDisposicionAnalisis, btnRedTecCargarDisposicionAnalisis,
                    btnRedTecExportarPngAnalisis, btnRedTecExportarPdfAnalisis, btnRedTecExportarXlsxAnalisis);
        }

        EstiloTablaAnalisis.aplicar(tablaIdentidadesTecnicasAnalisis);
        // The refresh is deferred with invokeLater, so it runs on the event thread after the
        // property change has completed.
        lblComunicacionesTecnicaAnalisis.addPropertyChangeListener("beldelor.resultadoAnalisisUnificado", evt ->
                SwingUtilities.invokeLater(this::actualizarVistaIdentidadesTecnicasAnalisis));
        // Leaving the identities view hides the network, and returning to it refreshes the whole
        // view.
        tabVistasAnalisis.addChangeListener(evt -> {
            if (tabVistasAnalisis.getSelectedComponent() == panelIdentidadesTecnicasAnalisis) {
                actualizarVistaIdentidadesTecnicasAnalisis();
            } else {
                controladorRedIdentidadesTecnicasIntegrada.ocultarRed();
            }
        });
        // The inner tabs follow the same rule: the network is refreshed only when its own sub-tab
        // is selected and hidden otherwise.
        tabIdentidadesTecnicasAnalisis.addChangeListener(evt -> {
            if (tabIdentidadesTecnicasAnalisis.getSelectedComponent() == panelRedIdentidadesTecnicasAnalisis) {
                actualizarVistaIdentidadesTecnicasAnalisis();
            } else {
                controladorRedIdentidadesTecnicasIntegrada.ocultarRed();
            }
        });
        tablaIdentidadesTecnicasAnalisis.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent evt) {
                // Only a double click with the left button opens the references. Single clicks
                // keep normal row selection.
                if (evt.getClickCount() >= 2 && SwingUtilities.isLeftMouseButton(evt)) {
                    abrirReferenciasIdentidadTecnicaSeleccionada();
                }
            }
        });
        actualizarVistaIdentidadesTecnicasAnalisis();
    }

    /**
     * Reads the current result from a client property on the label. It returns null when the label
     * is absent or the stored value is not a ResultadoAnalisisUnificado.
     */
    private ResultadoAnalisisUnificado resultadoAnaliticoTecnicoActual() {
        Object actual = lblComunicacionesTecnicaAnalisis == null ? null
                : lblComunicacionesTecnicaAnalisis.getClientProperty("beldelor.resultadoAnalisisUnificado");
        return actual instanceof ResultadoAnalisisUnificado ? (ResultadoAnalisisUnificado) actual : null;
    }

    private void abrirRedIdentidadesTecnicasAnalisis() {
        final ResultadoAnalisisUnificado resultado = resultadoAnaliticoTecnicoActual();
        if (resultado == null || resultado.getIdentidadTecnica() == null) {
            JOptionPane.showMessageDialog(this,
                    "No existe una Red de Identidades Técnicas disponible para el resultado analítico actual.",
                    "BELDELOR - Red de identidades técnicas",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // This is computed before selecting the tabs. JTabbedPane fires a change event only when
        // the selection actually changes, so when the network is already showing, no listener runs
        // and the result must be loaded and shown here. Otherwise the tab change listeners do the
        // refresh.
        boolean yaVisible = tabVistasAnalisis.getSelectedComponent() == panelIdentidadesTecnicasAnalisis
                && tabIdentidadesTecnicasAnalisis.getSelectedComponent() == panelRedIdentidadesTecnicasAnalisis;
        tabVistasAnalisis.setSelectedComponent(panelIdentidadesTecnicasAnalisis);
        tabIdentidadesTecnicasAnalisis.setSelectedComponent(panelRedIdentidadesTecnicasAnalisis);

        if (yaVisible) {
            controladorRedIdentidadesTecnicasIntegrada.cargarResultado(resultado,
                    Pantalla_Principal.this::abrirMapaAnaliticoIndependiente);
            controladorRedIdentidadesTecnicasIntegrada.mostrarRed();
        }
    }
}
