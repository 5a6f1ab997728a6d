package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoMatrizRelacionalUnificada;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Servicios.ServicioMapaAnalitico;
import VeldaVik.view.PanelImagenZoomable;
import VeldaVik.view.PanelTimelineIntegralAnalisis;
import VeldaVik.view.SelectorRedRelacionalDesdeTabla;

import Vista_Previa.map.MapaPreviewPanel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionListener;

/**
 * Connects the analysis tabs and tables to the cartographic actions, keeping at most one current
 * selection in seleccionCartograficaActual.
 */
public class ControladorAnalisis {
    private final JTabbedPane tabVistas;
    private final JTabbedPane tabRelaciones;
    private final JTabbedPane tabActividadCruzada;
    private final JTabbedPane tabZonas;

    private final JTabbedPane tabPorAbonado;

    private final JTabbedPane tabReporte;

    private JTabbedPane tabIdentidadesTecnicas;

    private final JLabel lblRedRelaciones;
    private final MapaPreviewPanel mapaAnalitico;
    private JTable tablaViajesCoincidentesVisual;
    private JTable tablaPatronesViajesCoincidentesVisual;
    private JTable tablaOcurrenciasPatronViajesCoincidentesVisual;
    private JTable tablaGruposViajesCoincidentesVisual;

    private final JTable tablaContactos;
    private final JTable tablaRelacionesDirectas;
    private final JTable tablaContactosComunes;
    private final JTable tablaContactosExclusivos;
    private final JTable tablaNexos;
    private final JComboBox<String> cmbMetricaMatriz;
    private final JTable tablaMatriz;
    private final JTable tablaGeografia;
    private final JTable tablaViajes;
    private final JTable tablaMovilidad;

    private final JTable tablaClusters;
    private final JTable tablaGprs;
    private final JTable tablaComparativo;
    private final PanelTimelineIntegralAnalisis panelTimelineIntegral;
    private final JTable tablaSucesiones;
    private final JTable tablaCoincidencias;
    private final JTable tablaAlternancias;
    private final JTable tablaEvidencias;
    private final JTable tablaHallazgos;
    private final JTable tablaCronologia;

    private final JButton btnVerEventos;
    private final JButton btnVerEnMapa;
    private final JButton btnIncorporarReporte;
    private final JButton btnQuitarReporte;

    private final ServicioMapaAnalitico servicioMapaAnalitico;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapaUnificado;
    private long revisionMapaUnificado;
    private boolean limpiandoSeleccionEspacialPorCambioVista;

    /**
     * Clears the contextual selection whenever the active view changes, then re-derives what the
     * new view needs before refreshing the button state.
     */
    private void instalarAccionesCartograficas() {
        btnVerEventos.addActionListener(e -> verEventosSeleccionados());
        btnVerEnMapa.addActionListener(e -> verSeleccionEnMapa());
        btnIncorporarReporte.addActionListener(e -> cambiarInclusionEvidencia(true));
        btnQuitarReporte.addActionListener(e -> cambiarInclusionEvidencia(false));

        tabVistas.addChangeListener(e -> {
            // Clear before syncing profiles or publishing the heat map, otherwise the stale
            // selection would overwrite the new one.
            limpiarSeleccionContextualPorCambioVista();
            if ("PERFILES".equalsIgnoreCase(tituloSeleccionado(tabVistas))) {
                sincronizarSeleccionPerfilesConVistaActiva();
            } else if (esVistaMapaCalorActual()) {
                publicarSeleccionMapaCalorActual();
            }
            actualizarEstadoAccionesCartograficas();
        });

        if (tabRelaciones != null) {
            // Sub-tab changes clear the selection only when their parent view is the one showing.
            tabRelaciones.addChangeListener(e -> {
                if ("RELACIONES".equalsIgnoreCase(tituloSeleccionado(tabVistas))) {
                    limpiarSeleccionContextualPorCambioVista();
                }
            });
        }
        if (tabActividadCruzada != null) {
            tabActividadCruzada.addChangeListener(e -> {
                if ("TIEMPO Y COINCIDENCIAS".equalsIgnoreCase(tituloSeleccionado(tabVistas))) {
                    limpiarSeleccionContextualPorCambioVista();
                }
            });
        }
        if (tabPorAbonado != null) {
            tabPorAbonado.addChangeListener(e -> {
                if ("PERFILES".equalsIgnoreCase(tituloSeleccionado(tabVistas))) {
                    limpiarSeleccionContextualPorCambioVista();
                    sincronizarSeleccionPerfilesConVistaActiva();
                }
                actualizarEstadoAccionesCartograficas();
            });
        }
        if (tabReporte != null) {
            tabReporte.addChangeListener(e -> {
                if ("REPORTE".equalsIgnoreCase(tituloSeleccionado(tabVistas))) {
                    limpiarSeleccionContextualPorCambioVista();
                }
                actualizarEstadoAccionesCartograficas();
            });
        }
        if (tabIdentidadesTecnicas != null) {
            tabIdentidadesTecnicas.addChangeListener(e -> {
                if ("IDENTIDADES TÉCNICAS".equalsIgnoreCase(tituloSeleccionado(tabVistas))) {
                    limpiarSeleccionContextualPorCambioVista();
                }
            });
        }

        if (tabZonas != null) {
            tabZonas.addChangeListener(e -> {
                // When the zones view is not showing, only the button state is refreshed and the
                // selection is kept.
                if (!"ZONAS Y MOVILIDAD".equalsIgnoreCase(tituloSeleccionado(tabVistas))) {
                    actualizarEstadoAccionesCartograficas();
                    return;
                }
                limpiarSeleccionContextualPorCambioVista();
                if (esVistaMapaCalorActual()) {
                    publicarSeleccionMapaCalorActual();
                } else {
                    actualizarEstadoAccionesCartograficas();
                }
            });
        }
        // Sets the initial enabled state before any tab or selection event has occurred.
        actualizarEstadoAccionesCartograficas();
    }

    private void limpiarSeleccionContextualPorCambioVista() {
        // Reentrancy guard: clearing table selections fires their listeners, which would otherwise
        // rebuild a selection while it is being torn down. The same flag also mutes every listener
        // installed through instalarSeleccion and the matrix listener.
        if (limpiandoSeleccionEspacialPorCambioVista) return;
        limpiandoSeleccionEspacialPorCambioVista = true;
        try {
            seleccionCartograficaActual = null;
            limpiarSeleccionTabla(tablaContactos);
            limpiarSeleccionTabla(tablaGprs);
            limpiarSeleccionTabla(tablaGeografia);
            limpiarSeleccionTabla(tablaViajes);
            limpiarSeleccionTabla(tablaMovilidad);
            limpiarSeleccionTabla(tablaRelacionesDirectas);
            limpiarSeleccionTabla(tablaContactosComunes);
            limpiarSeleccionTabla(tablaContactosExclusivos);
            limpiarSeleccionTabla(tablaNexos);
            limpiarSeleccionTabla(tablaClusters);
            limpiarSeleccionTabla(tablaSucesiones);
            limpiarSeleccionTabla(tablaCoincidencias);
            limpiarSeleccionTabla(tablaAlternancias);
            limpiarSeleccionTabla(tablaHallazgos);
            limpiarSeleccionTabla(tablaCronologia);
            limpiarSeleccionTabla(tablaEvidencias);
            limpiarSeleccionTabla(tablaComparativo);
            limpiarSeleccionTabla(tablaViajesCoincidentesVisual);
            limpiarSeleccionTabla(tablaPatronesViajesCoincidentesVisual);
            limpiarSeleccionTabla(tablaOcurrenciasPatronViajesCoincidentesVisual);
            limpiarSeleccionTabla(tablaGruposViajesCoincidentesVisual);
            if (tablaMatriz != null) {
                tablaMatriz.getSelectionModel().clearSelection();
                // Cell selection uses the column model as well, so clearing only rows would leave
                // a column selected.
                if (tablaMatriz.getColumnModel() != null)
                    tablaMatriz.getColumnModel().getSelectionModel().clearSelection();
            }
            if (panelTimelineIntegral != null) {
                panelTimelineIntegral.limpiarSeleccionContextual();
            }
            if (lblRedRelaciones instanceof PanelImagenZoomable) {
                ((PanelImagenZoomable) lblRedRelaciones).limpiarSeleccionNodoSilenciosa();
            }
        } finally {
            // Reset in finally so an exception while clearing cannot leave every selection
            // listener muted.
            limpiandoSeleccionEspacialPorCambioVista = false;
        }
        // Runs after the flag is lowered so button state reflects the now-empty selection.
        actualizarEstadoAccionesCartograficas();
    }

    private void limpiarSeleccionTabla(JTable tabla) {
        if (tabla == null) return;
        // Clearing only when rows are selected avoids firing selection events for tables that are
        // already empty.
        if (tabla.getSelectedRowCount() > 0) tabla.clearSelection();
    }

    private void instalarRestauracionMapaGeografiaAlCambiarVista() {
        if (tabZonas == null) return;
        tabZonas.addChangeListener(e -> {
            // Unlike the parent-view checks, this title match is case-sensitive.
            if (!"Geografía y mapa".equals(tituloSeleccionado(tabZonas))) return;
            restaurarMapaGeografiaAnalitica();
        });
    }

    private void restaurarMapaGeografiaAnalitica() {
        if (mapaAnalitico == null) return;
        // The revision advances on every restore, and any unfinished map worker is cancelled with
        // interruption before the reference is dropped.
        revisionMapaUnificado++;
        if (tareaMapaUnificado != null && !tareaMapaUnificado.isDone()) {
            tareaMapaUnificado.cancel(true);
        }
        tareaMapaUnificado = null;
        // Muted while clearing the trip and mobility tables so their listeners do not push a trip
        // selection onto the map being restored.
        limpiandoSeleccionEspacialPorCambioVista = true;
        try {
            if (tablaViajes != null) tablaViajes.clearSelection();
            if (tablaViajesCoincidentesVisual != null) tablaViajesCoincidentesVisual.clearSelection();
            if (tablaPatronesViajesCoincidentesVisual != null) tablaPatronesViajesCoincidentesVisual.clearSelection();
            if (tablaOcurrenciasPatronViajesCoincidentesVisual != null)
                tablaOcurrenciasPatronViajesCoincidentesVisual.clearSelection();
            if (tablaGruposViajesCoincidentesVisual != null)
                tablaGruposViajesCoincidentesVisual.clearSelection();
            if (tablaMovilidad != null) tablaMovilidad.clearSelection();
        } finally {
            limpiandoSeleccionEspacialPorCambioVista = false;
        }
        seleccionCartograficaActual = null;
        // A unified result with spatial data takes precedence. The base result path only runs
        // without one. tablaGeografia is assumed non-null on both paths.
        if (ultimoResultadoUnificado != null
                && ultimoResultadoUnificado.getEspacialMovilidad() != null) {
            if (tablaGeografia.getRowCount() > 0) {
                // If no row is selected, selecting row 0 fires the geography listener, which calls
                // seleccionarCeldaActual. An existing selection fires no event when reapplied, so
                // the cell is refreshed explicitly.
                if (tablaGeografia.getSelectedRow() < 0) tablaGeografia.setRowSelectionInterval(0, 0);
                else seleccionarCeldaActual();
            } else {
                mapaAnalitico.limpiar();
            }
            return;
        }
        if (ultimoResultado != null) {
            servicioMapaAnalitico.actualizar(mapaAnalitico, ultimoResultado);
            if (tablaGeografia.getSelectedRow() >= 0) seleccionarCeldaActual();
            else actualizarEstadoAccionesCartograficas();
        } else {
            mapaAnalitico.limpiar();
            actualizarEstadoAccionesCartograficas();
        }
    }

    /**
     * Each table selection updates the current cartographic selection. Relational tables
     * additionally sync the relationship network to the same row.
     */
    private void instalarSeguimientoSeleccionAnalitica() {
        instalarSeleccion(tablaContactos, () -> seleccionarContactoPorAbonadoActual());
        instalarSeleccion(tablaGprs, () -> seleccionarGprsActual());
        instalarSeleccion(tablaGeografia, () -> seleccionarCeldaActual());
        instalarSeleccion(tablaViajes, () -> seleccionarViajeActual());
        instalarSeleccion(tablaMovilidad, () -> seleccionarMovilidadActual());
        instalarSeleccion(tablaRelacionesDirectas, () -> {
            seleccionarRelacionDirectaActual();
            sincronizarRedRelacionalDesdeTabla(
                    tablaRelacionesDirectas,
                    SelectorRedRelacionalDesdeTabla.OrigenTabla.DIRECTAS
            );
        });
        instalarSeleccion(tablaContactosComunes, () -> {
            seleccionarContactoComunActual();
            sincronizarRedRelacionalDesdeTabla(
                    tablaContactosComunes,
                    SelectorRedRelacionalDesdeTabla.OrigenTabla.CONTACTOS_COMUNES
            );
        });
        instalarSeleccion(tablaContactosExclusivos, () -> {
            seleccionarContactoExclusivoActual();
            sincronizarRedRelacionalDesdeTabla(
                    tablaContactosExclusivos,
                    SelectorRedRelacionalDesdeTabla.OrigenTabla.CONTACTOS_EXCLUSIVOS
            );
        });
        instalarSeleccion(tablaNexos, () -> {
            seleccionarNexoActual();
            sincronizarRedRelacionalDesdeTabla(
                    tablaNexos,
                    SelectorRedRelacionalDesdeTabla.OrigenTabla.NEXOS
            );
        });
        instalarSeleccionMatrizRelacional();
        instalarSeleccion(tablaClusters, () -> seleccionarClusterActual());
        instalarSeleccion(tablaSucesiones, () -> seleccionarSucesionActual());
        instalarSeleccion(tablaCoincidencias, () -> seleccionarCoincidenciaActual());
        instalarSeleccion(tablaAlternancias, () -> seleccionarAlternanciaActual());
        instalarSeleccion(tablaHallazgos, () -> seleccionarHallazgoActual());
        instalarSeleccion(tablaCronologia, () -> seleccionarCronologiaActual());
        instalarSeleccion(tablaEvidencias, () -> seleccionarEvidenciaActual());
        instalarSeleccion(tablaComparativo, () -> seleccionarPerfilTablaActual());
    }

    private void instalarSeleccionMatrizRelacional() {
        // Unlike instalarSeleccion, this method tolerates a missing matrix table.
        if (tablaMatriz == null) return;
        tablaMatriz.setCellSelectionEnabled(true);
        ListSelectionListener listener = e -> {
            if (!e.getValueIsAdjusting() && !limpiandoSeleccionEspacialPorCambioVista) {
                seleccionarMatrizActual();
            }
        };
        tablaMatriz.getSelectionModel().addListSelectionListener(listener);
        // With cell selection, moving to another column in the same row changes only the column
        // model, so both models need the listener.
        tablaMatriz.getColumnModel().getSelectionModel().addListSelectionListener(listener);
        tablaMatriz.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int fila = tablaMatriz.rowAtPoint(e.getPoint());
                int columna = tablaMatriz.columnAtPoint(e.getPoint());
                if (fila >= 0 && columna >= 0) {
                    // Clicking the already selected cell changes no selection model and fires no
                    // event. Reselecting and deferring the call makes every click re-evaluate the
                    // cell, so one click may evaluate it twice.
                    tablaMatriz.changeSelection(fila, columna, false, false);
                    SwingUtilities.invokeLater(() -> seleccionarMatrizActual());
                }
            }
        });
    }

    private void seleccionarMatrizActual() {
        // Cleared first so every early return leaves no stale selection from a previous cell.
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getRedMultirrelacional() == null
                || ultimoResultadoUnificado.getRedMultirrelacional().getMatriz() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoMatrizRelacionalUnificada matriz = ultimoResultadoUnificado.getRedMultirrelacional().getMatriz();
        int filaVista = tablaMatriz.getSelectedRow();
        int colVista = tablaMatriz.getSelectedColumn();
        // View column 0 is the label column, and -1 means nothing is selected. Both leave no
        // cartographic selection.
        if (filaVista < 0 || colVista <= 0) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int fila = tablaMatriz.convertRowIndexToModel(filaVista);
        // The first view column holds the row labels, so model columns are shifted by one
        int colModelo = tablaMatriz.convertColumnIndexToModel(colVista) - 1;
        // Rejects indices outside the square matrix and the diagonal, since a party paired with
        // itself has no pair evidence.
        if (fila < 0 || colModelo < 0 || fila >= matriz.size() || colModelo >= matriz.size()
                || fila == colModelo) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        MetricaMatrizRelacional metrica = MetricaMatrizRelacional.desdeTexto(valorCombo(cmbMetricaMatriz));
        long valor = matriz.get(metrica, fila, colModelo);
        // Zero or negative cells have no evidence to show, so they produce no selection.
        if (valor <= 0L) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        String claveA = matriz.getClaves().get(fila);
        String claveB = matriz.getClaves().get(colModelo);
        String etiquetaA = matriz.getEtiquetas().get(fila);
        String etiquetaB = matriz.getEtiquetas().get(colModelo);

        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                "MATRIZ:" + metrica.name() + ":" + claveA + ":" + claveB,
                etiquetaA + " / " + etiquetaB,
                metrica.getTextoVisible() + " · " + valor,
                "Referencias del par correspondiente exactamente a la celda seleccionada de la matriz."
        );
        // Only direct communications are queried as a pair. Every other metric queries both
        // entities over the period, passed as "claveA|claveB".
        ConsultaReferenciasContextualesAnaliticas consulta = metrica == MetricaMatrizRelacional.COMUNICACIONES_DIRECTAS
                ? ConsultaReferenciasContextualesAnaliticas.parDirecto(
                claveA, claveB, metrica.getTextoVisible() + " · " + etiquetaA + " / " + etiquetaB
        )
                : ConsultaReferenciasContextualesAnaliticas.entidadesPeriodo(
                metrica.getTextoVisible() + " · " + etiquetaA + " / " + etiquetaB,
                "Universo probatorio completo del par seleccionado en la matriz para auditar/recalcular la métrica",
                claveA + "|" + claveB,
                null,
                null
        );
        ContextoConsultaReferenciasSolicitud.asociar(solicitud, consulta);
        solicitud.agregarReferencias(Collections.singletonList(new ReferenciaRegistroAnalitico()));
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
    }

    /**
     * tabla must not be null. Events with a value still adjusting, and events during a guarded
     * clear, are ignored.
     */
    private void instalarSeleccion(JTable tabla, Runnable accion) {
        tabla.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !limpiandoSeleccionEspacialPorCambioVista) accion.run();
        });
    }

}
