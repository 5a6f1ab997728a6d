package Controladores;
import Herramientas.GeneradorGraficosAnalisisDirigido360;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;

import Vista_Previa.map.MapaPreviewPanel;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Holds the Swing widgets of the analysis views and wires their listeners. Each configurar method
 * stores its widgets first and then wires only the ones that are not null, so a view can be left
 * out by passing null.
 */
public class ControladorAnalisis {

    private JTabbedPane tabIdentidadesTecnicas;

    private final JLabel lblResumen;
    private final JLabel lblTemporal;

    private JLabel lblResumenEspacial;
    private MapaPreviewPanel mapaCalorEspacial;
    private JLabel lblContextoMapaCalorEspacial;
    private JComboBox<String> cmbAbonadoMapaCalor;

    private JComboBox<String> cmbEntidadPerfilVisual;
    private JLabel lblGraficoPerfilVisual;
    private JLabel lblGraficoContactosVisual;
    private JLabel lblGraficoGprsVisual;
    private JLabel lblGraficoTecnicaVisual;

    private JLabel lblGraficosDirigidos360Visual;

    private JTable tablaViajesCoincidentesVisual;
    private JComboBox<String> cmbNivelViajesCoincidentesVisual;
    private JComboBox<String> cmbAlcanceViajesCoincidentesVisual;
    private JTextField txtVentanaViajesCoincidentesVisual;
    private JTextField txtProximidadViajesCoincidentesVisual;
    private JButton btnRecalcularViajesCoincidentesVisual;
    private JLabel lblEstadoViajesCoincidentesVisual;

    private JTable tablaPatronesViajesCoincidentesVisual;
    private JTable tablaOcurrenciasPatronViajesCoincidentesVisual;
    private JTextField txtRepeticionesPatronesViajesCoincidentesVisual;
    private JButton btnRecalcularPatronesViajesCoincidentesVisual;
    private JLabel lblEstadoPatronesViajesCoincidentesVisual;

    private JTable tablaGruposViajesCoincidentesVisual;
    private JTextField txtMinimoEntidadesGruposViajesCoincidentesVisual;
    private JButton btnRecalcularGruposViajesCoincidentesVisual;
    private JLabel lblEstadoGruposViajesCoincidentesVisual;

    private JComboBox<String> cmbAlcanceCriteriosAnalisis;
    private JComboBox<String> cmbUnionCriterioAnalisis;
    private JComboBox<String> cmbCampoCriterioAnalisis;
    private JComboBox<String> cmbOperadorCriterioAnalisis;
    private JTextField txtValorCriterioAnalisis;
    private JButton btnAgregarCriterioAnalisis;
    private JButton btnQuitarCriterioAnalisis;
    private JButton btnLimpiarCriteriosAnalisis;
    private JTable tablaCriteriosAnalisis;
    private JLabel lblResumenCriteriosAnalisis;

    private JComboBox<String> cmbGrupoCriterioAnalisis;
    private JComboBox<String> cmbUnionGrupoCriterioAnalisis;
    private JButton btnNuevoGrupoCriterioAnalisis;
    private JButton btnPrevisualizarUniversoAnalisis;
    private JLabel lblVistaPreviaUniversoAnalisis;

    /**
     * True while the group combos are being changed in code. Their listeners return early while it
     * is set.
     */
    private boolean actualizandoGrupoCriteriosAnalisis;
    /**
     * Guards configurarInteractividadGraficosAnalisisCompleto so it installs its listeners only
     * once.
     */
    private boolean interactividadGraficosCompletosInstalada;

    /**
     * The last coincident-trips result. Scope changes re-filter it without recomputing. Null until
     * the first computation.
     */
    private ResultadoViajesCoincidentesAnalitico ultimoResultadoViajesCoincidentesVisual;
    /**
     * True while controls are being set in code. Scope changes made then do not invalidate
     * results.
     */
    private boolean actualizandoControlesInternamente;
    /**
     * True while the coincident-trips selection is being cleared because of a view change. That
     * clearing must not select a trip.
     */
    private boolean limpiandoSeleccionEspacialPorCambioVista;

    /**
     * Only stores the spatial widgets; no listeners are attached here.
     */
    public void configurarVistasEspaciales(JLabel lblResumenEspacial,
                                           MapaPreviewPanel mapaCalorEspacial,
                                           JLabel lblContextoMapaCalorEspacial,
                                           JComboBox<String> cmbAbonadoMapaCalor) {
        this.lblResumenEspacial = lblResumenEspacial;
        this.mapaCalorEspacial = mapaCalorEspacial;
        this.lblContextoMapaCalorEspacial = lblContextoMapaCalorEspacial;
        this.cmbAbonadoMapaCalor = cmbAbonadoMapaCalor;
    }

    /**
     * Stores the coincident-trips controls, wires recomputation to the button, the Enter key and
     * the level combo, and then computes once.
     */
    public void configurarVistaViajesCoincidentes(JTable tabla, JComboBox<String> cmbNivel,
                                                   JComboBox<String> cmbAlcance,
                                                   JTextField txtVentana,
                                                   JTextField txtProximidad,
                                                   JButton btnRecalcular,
                                                   JLabel lblEstado) {
        this.tablaViajesCoincidentesVisual = tabla;
        this.cmbNivelViajesCoincidentesVisual = cmbNivel;
        this.cmbAlcanceViajesCoincidentesVisual = cmbAlcance;
        this.txtVentanaViajesCoincidentesVisual = txtVentana;
        this.txtProximidadViajesCoincidentesVisual = txtProximidad;
        this.btnRecalcularViajesCoincidentesVisual = btnRecalcular;
        this.lblEstadoViajesCoincidentesVisual = lblEstado;
        if (tablaViajesCoincidentesVisual != null) {
            tablaViajesCoincidentesVisual.getSelectionModel().addListSelectionListener(e -> {
                // Reacts only to the final selection event. It also ignores events while
                // limpiandoSeleccionEspacialPorCambioVista is set, so clearing the selection in
                // code on a view change does not trigger a new map selection.
                if (!e.getValueIsAdjusting() && !limpiandoSeleccionEspacialPorCambioVista) {
                    seleccionarViajeCoincidenteActual();
                }
            });
            tablaViajesCoincidentesVisual.setToolTipText(
                    "Cada fila explica por qué dos viajes fueron considerados coincidentes. "
                    + "Por defecto se muestran coincidencias claras de origen/destino; el alcance "
                    + "puede ampliarse para incluir observaciones intermedias del recorrido. "
                    + "No demuestra un encuentro físico ni una ruta GPS.");
        }
        if (btnRecalcularViajesCoincidentesVisual != null) {
            btnRecalcularViajesCoincidentesVisual.addActionListener(e -> actualizarViajesCoincidentesVisual());
        }
        if (txtVentanaViajesCoincidentesVisual != null) {
            // Pressing Enter in the window field recomputes, just like the button.
            txtVentanaViajesCoincidentesVisual.addActionListener(e -> actualizarViajesCoincidentesVisual());
        }
        if (txtProximidadViajesCoincidentesVisual != null) {
            txtProximidadViajesCoincidentesVisual.addActionListener(e -> actualizarViajesCoincidentesVisual());
        }
        if (cmbNivelViajesCoincidentesVisual != null) {
            cmbNivelViajesCoincidentesVisual.addActionListener(e -> actualizarViajesCoincidentesVisual());
        }
        if (cmbAlcanceViajesCoincidentesVisual != null) {
            cmbAlcanceViajesCoincidentesVisual.addActionListener(e -> {
                // Changing the scope only re-filters the last computed result without recomputing.
                // Before any result exists, the change does nothing.
                if (ultimoResultadoViajesCoincidentesVisual != null) {
                    refrescarTablaViajesCoincidentesDesdeResultado(ultimoResultadoViajesCoincidentesVisual);
                }
            });
        }
        // Runs one computation once all listeners are wired. After this, any change to the level
        // combo, or pressing Enter in either text field, recomputes.
        actualizarViajesCoincidentesVisual();
    }

    /**
     * Stores the pattern controls. Selecting a pattern loads its occurrences, and selecting an
     * occurrence shows it on its own.
     */
    public void configurarVistaPatronesViajesCoincidentes(JTable tablaPatrones,
                                                          JTable tablaOcurrencias,
                                                          JTextField txtRepeticiones,
                                                          JButton btnRecalcular,
                                                          JLabel lblEstado) {
        this.tablaPatronesViajesCoincidentesVisual = tablaPatrones;
        this.tablaOcurrenciasPatronViajesCoincidentesVisual = tablaOcurrencias;
        this.txtRepeticionesPatronesViajesCoincidentesVisual = txtRepeticiones;
        this.btnRecalcularPatronesViajesCoincidentesVisual = btnRecalcular;
        this.lblEstadoPatronesViajesCoincidentesVisual = lblEstado;
        if (tablaPatronesViajesCoincidentesVisual != null) {
            // Single selection, so the occurrence table below always shows one pattern.
            tablaPatronesViajesCoincidentesVisual.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tablaPatronesViajesCoincidentesVisual.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    cargarOcurrenciasPatronViajesCoincidentesSeleccionado();
                }
            });
            tablaPatronesViajesCoincidentesVisual.setToolTipText(
                    "Agrupa coincidencias equivalentes repetidas entre el mismo par de entidades. "
                    + "Seleccione un patrón para ver sus ocurrencias concretas debajo.");
        }
        if (tablaOcurrenciasPatronViajesCoincidentesVisual != null) {
            // Single selection, so only one occurrence is shown on the map at a time.
            tablaOcurrenciasPatronViajesCoincidentesVisual.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tablaOcurrenciasPatronViajesCoincidentesVisual.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    seleccionarOcurrenciaPatronViajesCoincidentesActual();
                }
            });
            tablaOcurrenciasPatronViajesCoincidentesVisual.setToolTipText(
                    "Cada fila es una coincidencia real de dos viajes. Ver en mapa representa "
                    + "únicamente esa ocurrencia, evitando unir recorridos de fechas distintas.");
        }
        if (btnRecalcularPatronesViajesCoincidentesVisual != null) {
            btnRecalcularPatronesViajesCoincidentesVisual.addActionListener(e -> actualizarPatronesViajesCoincidentesVisual());
        }
        if (txtRepeticionesPatronesViajesCoincidentesVisual != null) {
            txtRepeticionesPatronesViajesCoincidentesVisual.addActionListener(e -> actualizarPatronesViajesCoincidentesVisual());
        }
        // Initial fill of the patterns table, using the current repetition threshold.
        actualizarPatronesViajesCoincidentesVisual();
    }

    /**
     * Stores the group controls and wires recomputation to the button and to Enter in the minimum
     * field.
     */
    public void configurarVistaGruposViajesCoincidentes(JTable tabla,
                                                        JTextField txtMinimoEntidades,
                                                        JButton btnRecalcular,
                                                        JLabel lblEstado) {
        this.tablaGruposViajesCoincidentesVisual = tabla;
        this.txtMinimoEntidadesGruposViajesCoincidentesVisual = txtMinimoEntidades;
        this.btnRecalcularGruposViajesCoincidentesVisual = btnRecalcular;
        this.lblEstadoGruposViajesCoincidentesVisual = lblEstado;
        if (tablaGruposViajesCoincidentesVisual != null) {
            // Single selection, so one group is handled at a time.
            tablaGruposViajesCoincidentesVisual.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tablaGruposViajesCoincidentesVisual.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    seleccionarGrupoViajesCoincidentesActual();
                }
            });
            tablaGruposViajesCoincidentesVisual.setToolTipText(
                    "Agrupa tres o más viajes sólo cuando todos los pares del grupo son compatibles "
                    + "entre sí para el mismo territorio. A-B y B-C no bastan si A-C no coincide.");
        }
        if (btnRecalcularGruposViajesCoincidentesVisual != null) {
            btnRecalcularGruposViajesCoincidentesVisual.addActionListener(e -> actualizarGruposViajesCoincidentesVisual());
        }
        if (txtMinimoEntidadesGruposViajesCoincidentesVisual != null) {
            txtMinimoEntidadesGruposViajesCoincidentesVisual.addActionListener(e -> actualizarGruposViajesCoincidentesVisual());
        }
        // Initial fill of the groups table, using the current minimum number of entities.
        actualizarGruposViajesCoincidentesVisual();
    }

    public void configurarVistaPerfiles(JComboBox<String> cmbEntidadPerfilVisual,
                                         JLabel lblGraficoPerfilVisual) {
        this.cmbEntidadPerfilVisual = cmbEntidadPerfilVisual;
        this.lblGraficoPerfilVisual = lblGraficoPerfilVisual;
    }

    public void configurarVistasContactosYGprs(JLabel lblGraficoContactosVisual,
                                               JLabel lblGraficoGprsVisual) {
        this.lblGraficoContactosVisual = lblGraficoContactosVisual;
        this.lblGraficoGprsVisual = lblGraficoGprsVisual;
    }

    public void configurarVistaComunicacionesTecnica(JLabel lblGraficoTecnicaVisual) {
        this.lblGraficoTecnicaVisual = lblGraficoTecnicaVisual;
    }

    public void configurarAyudaYSeleccionIdentidadesTecnicas(JTabbedPane tabs) {
        this.tabIdentidadesTecnicas = tabs;
    }

    /**
     * Stores the criteria controls. Add, remove, clear and Enter in the value field each edit the
     * criteria list.
     */
    public void configurarCriteriosAnalisisUnificado(JComboBox<String> cmbAlcance,
                                                    JComboBox<String> cmbUnion,
                                                    JComboBox<String> cmbCampo,
                                                    JComboBox<String> cmbOperador,
                                                    JTextField txtValor,
                                                    JButton btnAgregar,
                                                    JButton btnQuitar,
                                                    JButton btnLimpiar,
                                                    JTable tabla,
                                                    JLabel lblResumen) {
        this.cmbAlcanceCriteriosAnalisis = cmbAlcance;
        this.cmbUnionCriterioAnalisis = cmbUnion;
        this.cmbCampoCriterioAnalisis = cmbCampo;
        this.cmbOperadorCriterioAnalisis = cmbOperador;
        this.txtValorCriterioAnalisis = txtValor;
        this.btnAgregarCriterioAnalisis = btnAgregar;
        this.btnQuitarCriterioAnalisis = btnQuitar;
        this.btnLimpiarCriteriosAnalisis = btnLimpiar;
        this.tablaCriteriosAnalisis = tabla;
        this.lblResumenCriteriosAnalisis = lblResumen;

        if (cmbAlcance != null) {
            cmbAlcance.addActionListener(e -> {
                actualizarHabilitacionCriteriosAnalisis();
                // Enabling controls always follows the scope. Invalidation and the preparation
                // status change only on user changes, not while actualizandoControlesInternamente
                // marks a change made in code.
                if (!actualizandoControlesInternamente) {
                    invalidarPorCambioParametros();
                    actualizarEstadoPreparacion();
                }
            });
        }
        if (btnAgregar != null) {
            btnAgregar.addActionListener(e -> agregarCriterioAnalisis());
        }
        if (btnQuitar != null) {
            btnQuitar.addActionListener(e -> quitarCriterioAnalisisSeleccionado());
        }
        if (btnLimpiar != null) {
            btnLimpiar.addActionListener(e -> limpiarCriteriosAnalisis());
        }
        if (txtValor != null) {
            // Pressing Enter in the value field adds the criterion, just like the add button.
            txtValor.addActionListener(e -> agregarCriterioAnalisis());
        }
        // The table and control states are refreshed once at setup, not only after the first user
        // action.
        actualizarTablaCriteriosAnalisis();
        actualizarHabilitacionCriteriosAnalisis();
    }

    /**
     * Stores the grouping and preview controls, then sets up the groups before wiring their
     * listeners.
     */
    public void configurarAgrupacionYVistaPreviaCriteriosAnalisis(JComboBox<String> cmbGrupo,
                                                                  JComboBox<String> cmbUnionGrupo,
                                                                  JButton btnNuevoGrupo,
                                                                  JButton btnPrevisualizar,
                                                                  JLabel lblVistaPrevia) {
        this.cmbGrupoCriterioAnalisis = cmbGrupo;
        this.cmbUnionGrupoCriterioAnalisis = cmbUnionGrupo;
        this.btnNuevoGrupoCriterioAnalisis = btnNuevoGrupo;
        this.btnPrevisualizarUniversoAnalisis = btnPrevisualizar;
        this.lblVistaPreviaUniversoAnalisis = lblVistaPrevia;
        // Groups are initialised before the listeners below are attached, so filling the combos
        // here fires none of them.
        inicializarGruposCriteriosAnalisis();
        if (cmbGrupo != null) {
            cmbGrupo.addActionListener(e -> {
                // Skips events raised while the group list is being filled or changed in code.
                // Otherwise syncing the union combo could feed back into the group state.
                if (actualizandoGrupoCriteriosAnalisis) return;
                sincronizarUnionGrupoSeleccionado();
                actualizarHabilitacionCriteriosAnalisis();
            });
        }
        if (cmbUnionGrupo != null) {
            cmbUnionGrupo.addActionListener(e -> {
                // Same guard: a union value set in code must not be written back into the selected
                // group.
                if (actualizandoGrupoCriteriosAnalisis) return;
                actualizarUnionGrupoSeleccionado();
            });
        }
        if (btnNuevoGrupo != null) btnNuevoGrupo.addActionListener(e -> crearNuevoGrupoCriteriosAnalisis());
        if (btnPrevisualizar != null) btnPrevisualizar.addActionListener(e -> previsualizarUniversoAnalisis());
        // Shows the union of the group selected at setup, since no selection event has fired yet.
        // Any earlier preview is marked as pending.
        sincronizarUnionGrupoSeleccionado();
        marcarVistaPreviaUniversoPendiente();
    }

    public void configurarInteractividadGraficosAnalisisCompleto() {
        // The flag makes this run once. Calling it again would stack duplicate mouse listeners on
        // the same labels. Each label is read at call time, so a label configured after this call
        // never gets the interaction. Call this only after the configurar methods that set these
        // labels.
        if (interactividadGraficosCompletosInstalada) return;
        interactividadGraficosCompletosInstalada = true;
        instalarInteraccionGraficoCompleto(lblResumen, "RESUMEN");
        instalarInteraccionGraficoCompleto(lblTemporal, "TIEMPO");
        instalarInteraccionGraficoCompleto(lblResumenEspacial, "ESPACIO");
        instalarInteraccionGraficoCompleto(lblGraficoContactosVisual, "CONTACTOS");
        instalarInteraccionGraficoCompleto(lblGraficoTecnicaVisual, "TECNICA");
        instalarInteraccionGraficoCompleto(lblGraficoGprsVisual, "GPRS");
        instalarInteraccionGraficoCompleto(lblGraficoPerfilVisual, "PERFIL");
    }

    /**
     * Sets up the label for the directed-analysis dashboard. Hovering shows the region tooltip and
     * a hand cursor, and a left click opens that region's results.
     */
    public void configurarVistaGraficosDirigidos360(JLabel lblGraficos) {
        this.lblGraficosDirigidos360Visual = lblGraficos;
        // With a null label nothing is wired and the field stays null.
        if (lblGraficosDirigidos360Visual != null) {
            lblGraficosDirigidos360Visual.setHorizontalAlignment(SwingConstants.CENTER);
            lblGraficosDirigidos360Visual.setVerticalAlignment(SwingConstants.TOP);
            lblGraficosDirigidos360Visual.setText(
                    "Ejecute un ANÁLISIS DIRIGIDO para generar el tablero gráfico.");
            // One adapter serves both roles. mouseMoved only arrives through the motion listener,
            // and mouseClicked and mouseExited only through the mouse listener, so both
            // registrations are required.
            MouseAdapter interaccionGraficos = new MouseAdapter() {
                @Override public void mouseMoved(MouseEvent e) {
                    GeneradorGraficosAnalisisDirigido360.RegionInteraccionDirigida360 region =
                            regionGraficoDirigido360(e);
                    lblGraficosDirigidos360Visual.setCursor(region == null
                            ? Cursor.getDefaultCursor()
                            : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    // A missing region or an empty region tooltip falls back to the generic hint.
                    lblGraficosDirigidos360Visual.setToolTipText(region == null
                            || region.getTooltip().isEmpty()
                            ? "Haga clic sobre un gráfico para abrir sus resultados."
                            : region.getTooltip());
                }
                @Override public void mouseExited(MouseEvent e) {
                    lblGraficosDirigidos360Visual.setCursor(Cursor.getDefaultCursor());
                }
                @Override public void mouseClicked(MouseEvent e) {
                    // Only a left click opens a chart's destination.
                    if (!SwingUtilities.isLeftMouseButton(e)) return;
                    GeneradorGraficosAnalisisDirigido360.RegionInteraccionDirigida360 region =
                            regionGraficoDirigido360(e);
                    if (region != null) abrirDestinoGraficoDirigido360(region);
                }
            };
            lblGraficosDirigidos360Visual.addMouseListener(interaccionGraficos);
            lblGraficosDirigidos360Visual.addMouseMotionListener(interaccionGraficos);
        }
    }

}
