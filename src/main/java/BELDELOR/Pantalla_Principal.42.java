package BELDELOR;

import Controladores.AccionesAnalisisMapa;
import Controladores.ControladorAnalisis;
import Controladores.ControladorExportacionMapaCalorAnalitico;
import Controladores.ControladorMapa360Integrado;
import Controladores.DialogoReferenciasAnaliticasContextualesV2;
import Herramientas.EstiloBotonDesplegableBELDELOR;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;

import Vista_Previa.map.MapaPreviewPanel;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

/**
 * Formulario principal de BELDELOR.
 */
public class Pantalla_Principal extends javax.swing.JFrame {

    private ControladorAnalisis controladorAnalisis;
    private ControladorMapa360Integrado controladorMapa360Integrado;
    private ControladorExportacionMapaCalorAnalitico controladorExportacionMapaCalorAnalitico;
    private MapaPreviewPanel mapaPreviewPanel;
    private javax.swing.JTabbedPane TabCentral;

    private javax.swing.JButton btnActualizarAnalisis;
    private javax.swing.JButton btnAyudaVistaAnalisis;
    private javax.swing.JButton btnGenerarPaqueteAnalitico;
    private javax.swing.JButton btnIncorporarReporteAnalisis;
    private javax.swing.JButton btnQuitarReporteAnalisis;
    private javax.swing.JButton btnRestablecerAnalisis;
    private javax.swing.JButton btnVerEnMapaAnalisis;
    private javax.swing.JButton btnVerEventosAnalisis;
    private javax.swing.JCheckBox chkGprsAnalisis;
    private javax.swing.JCheckBox chkLlamadasAnalisis;
    private javax.swing.JCheckBox chkMicrocambiosMovilidadAnalisis;
    private javax.swing.JCheckBox chkMovilidadLocalAnalisis;
    private javax.swing.JCheckBox chkMovilidadRelevanteAnalisis;
    private javax.swing.JCheckBox chkOtrosEventosAnalisis;
    private javax.swing.JCheckBox chkOtrosTodosAbonadosAnalisis;
    private javax.swing.JCheckBox chkSinAsignarAnalisis;
    private javax.swing.JCheckBox chkSmsAnalisis;
    private javax.swing.JCheckBox chkTodoPeriodoAnalisis;
    private javax.swing.JCheckBox chkTodasFuentesOtrasAnalisis;
    private javax.swing.JComboBox<String> cmbCriterioEspacialAnalisis;
    private javax.swing.JComboBox<String> cmbMetricaMatrizRelacionesAnalisis;
    private javax.swing.JComboBox<String> cmbUniversoDatosAnalisis;
    private javax.swing.JComboBox<String> cmbNivelViajesCoincidentesAnalisis;
    private javax.swing.JComboBox<String> cmbAlcanceViajesCoincidentesAnalisis;
    private javax.swing.JComboBox<String> cmbRepresentacionAnalisis;
    private VeldaVik.view.PanelImagenZoomable lblContenidoRedRelacionesAnalisis;
    private javax.swing.JLabel lblContenidoResumenAnalisis;
    private javax.swing.JLabel lblComunicacionesTecnicaAnalisis;
    private javax.swing.JLabel lblContenidoTemporalAnalisis;
    private javax.swing.JLabel lblContextoAnalisis;
    private javax.swing.JLabel lblDetalleAlternanciaAnalisis;
    private javax.swing.JEditorPane lblDetalleCoincidenciaAnalisis;
    private javax.swing.JLabel lblEstadoFiltrosAnalisis;
    private javax.swing.JLabel lblEstadoViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblEstadoPatronesViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblEstadoGruposViajesCoincidentesAnalisis;
    private javax.swing.JList<String> listaAbonadosAnalisis;
    private javax.swing.JList<String> listaFuentesOtrasAnalisis;
    private MapaPreviewPanel mapaAnalisisCoincidenciaPreviewPanel;
    private MapaPreviewPanel mapaAnalisisPreviewPanel;
    private MapaPreviewPanel mapaCalorAnalisisPreviewPanel;
    private VeldaVik.view.PanelTimelineIntegralAnalisis panelTimelineIntegralAnalisis;
    private javax.swing.JComboBox<String> cmbAlcanceCriteriosAnalisis;
    private javax.swing.JComboBox<String> cmbGrupoCriterioAnalisis;
    private javax.swing.JButton btnNuevoGrupoCriterioAnalisis;
    private javax.swing.JComboBox<String> cmbUnionGrupoCriterioAnalisis;
    private javax.swing.JButton btnPrevisualizarUniversoAnalisis;
    private javax.swing.JComboBox<String> cmbUnionCriterioAnalisis;
    private javax.swing.JComboBox<String> cmbCampoCriterioAnalisis;
    private javax.swing.JComboBox<String> cmbOperadorCriterioAnalisis;
    private javax.swing.JTextField txtValorCriterioAnalisis;
    private javax.swing.JButton btnAgregarCriterioAnalisis;
    private javax.swing.JTable tablaCriteriosAnalisis;
    private javax.swing.JLabel lblResumenCriteriosAnalisis;
    private javax.swing.JLabel lblVistaPreviaUniversoAnalisis;
    private javax.swing.JButton btnQuitarCriterioAnalisis;
    private javax.swing.JButton btnLimpiarCriteriosAnalisis;
    private javax.swing.JComboBox<String> cmbPerfilCalculoAnalisis;
    private javax.swing.JCheckBox chkAnalisisPatronesHorarios;
    private javax.swing.JCheckBox chkAnalisisRelaciones;
    private javax.swing.JCheckBox chkAnalisisContactos;
    private javax.swing.JCheckBox chkAnalisisCoincidenciasTemporales;
    private javax.swing.JCheckBox chkAnalisisCoincidenciasEspaciales;
    private javax.swing.JCheckBox chkAnalisisCoincidenciasEspacioTemporales;
    private javax.swing.JCheckBox chkAnalisisViajes;
    private javax.swing.JCheckBox chkAnalisisIdentidadTecnica;
    private javax.swing.JCheckBox chkAnalisisPerfilesHallazgos;
    private javax.swing.JCheckBox chkAnalisisRedMultirrelacional;
    private javax.swing.JPanel panelModuloAnalisis;
    private javax.swing.JLabel lblContextoMapaCalorAnalisis;
    private javax.swing.JComboBox<String> cmbAbonadoMapaCalorAnalisis;
    private javax.swing.JButton btnExportarMapaCalorAnalisis;
    private javax.swing.JLabel lblResumenEspacialAnalisis;

    /**
     * Inicializa el Módulo Analítico: prepara los mapas, crea los controladores y conecta sus vistas.
     * Si falla, deja el controlador de análisis en null y avisa al usuario.
     */
    private void inicializarModuloAnalisis() {
        // Any exception in the setup below goes to the catch, which clears controladorAnalisis.
        // The four analysis map panels are used without a null check, so each must exist before
        // this method runs; a null one ends up in the catch.
        try {
            // The base map type is copied only when the main preview exists. Otherwise each
            // analysis map keeps its own setting.
            if (mapaPreviewPanel != null) {
                mapaAnalisisPreviewPanel.setTipoMapaBase(mapaPreviewPanel.getTipoMapaBase());
                mapaAnalisisCoincidenciaPreviewPanel.setTipoMapaBase(mapaPreviewPanel.getTipoMapaBase());
                mapaCalorAnalisisPreviewPanel.setTipoMapaBase(mapaPreviewPanel.getTipoMapaBase());
                mapaDirigido360Analisis.setTipoMapaBase(mapaPreviewPanel.getTipoMapaBase());
            }
            // The event and coincidence maps and the directed 360 map show coverages and antennas.
            mapaAnalisisPreviewPanel.setMostrarCoberturas(true);
            mapaAnalisisPreviewPanel.setMostrarAntenas(true);
            mapaAnalisisCoincidenciaPreviewPanel.setMostrarCoberturas(true);
            mapaAnalisisCoincidenciaPreviewPanel.setMostrarAntenas(true);
            // Unlike the other maps, the heat map hides coverages, antennas and labels.
            mapaCalorAnalisisPreviewPanel.setMostrarCoberturas(false);
            mapaCalorAnalisisPreviewPanel.setMostrarAntenas(false);
            mapaCalorAnalisisPreviewPanel.setMostrarEtiquetas(false);
            mapaDirigido360Analisis.setMostrarCoberturas(true);
            mapaDirigido360Analisis.setMostrarAntenas(true);

            // The arguments are positional and many share a type (JTable, JCheckBox, JButton), so
            // swapping two of them still compiles and wires the wrong widget to a role. Keep this
            // order in step with the constructor's parameter list.
            controladorAnalisis = new ControladorAnalisis(
                    this,
                    panelModuloAnalisis,
                    tabVistasAnalisis,
                    tabRelacionesAnalisis,
                    tabActividadCruzadaAnalisis,
                    tabZonasAnalisis,
                    tabPorAbonadoAnalisis,
                    tabReporteAnalisis,
                    btnActualizarAnalisis,
                    btnRestablecerAnalisis,
                    btnGenerarPaqueteAnalitico,
                    cmbUniversoDatosAnalisis,
                    cmbRepresentacionAnalisis,
                    listaAbonadosAnalisis,
                    chkOtrosTodosAbonadosAnalisis,
                    chkSinAsignarAnalisis,
                    listaFuentesOtrasAnalisis,
                    chkTodasFuentesOtrasAnalisis,
                    chkLlamadasAnalisis,
                    chkSmsAnalisis,
                    chkGprsAnalisis,
                    chkOtrosEventosAnalisis,
                    chkTodoPeriodoAnalisis,
                    txtDesdeAnalisis,
                    txtHastaAnalisis,
                    cmbCriterioEspacialAnalisis,
                    txtVentanaTemporalAnalisis,
                    txtRecurrenciaAnalisis,
                    cmbPerfilCalculoAnalisis,
                    chkAnalisisPatronesHorarios,
                    chkAnalisisRelaciones,
                    chkAnalisisContactos,
                    chkAnalisisCoincidenciasTemporales,
                    chkAnalisisCoincidenciasEspaciales,
                    chkAnalisisCoincidenciasEspacioTemporales,
                    chkAnalisisViajes,
                    chkAnalisisIdentidadTecnica,
                    chkAnalisisPerfilesHallazgos,
                    chkAnalisisRedMultirrelacional,
                    lblContextoAnalisis,
                    lblEstadoFiltrosAnalisis,
                    lblContenidoResumenAnalisis,
                    lblContenidoTemporalAnalisis,
                    lblContenidoRedRelacionesAnalisis,
                    lblDetalleCoincidenciaAnalisis,
                    lblDetalleAlternanciaAnalisis,
                    mapaAnalisisPreviewPanel,
                    mapaAnalisisCoincidenciaPreviewPanel,
                    tablaContactosAnalisis,
                    tablaRelacionesDirectasAnalisis,
                    tablaContactosComunesAnalisis,
                    tablaContactosExclusivosAnalisis,
                    tablaNexosAnalisis,
                    cmbMetricaMatrizRelacionesAnalisis,
                    tablaMatrizRelacionesAnalisis,
                    tablaGeografiaAnalisis,
                    tablaViajesAnalisis,
                    tablaMovilidadAnalisis,
                    chkMovilidadRelevanteAnalisis,
                    chkMovilidadLocalAnalisis,
                    chkMicrocambiosMovilidadAnalisis,
                    tablaClustersAnalisis,
                    tablaGprsAnalisis,
                    tablaComparativoAnalisis,
                    txtConsulta360Analisis,
                    cmbModo360Analisis,
                    cmbProfundidadRed360Analisis,
                    txtVentana360Analisis,
                    btnBuscar360Analisis,
                    btnRestablecer360Analisis,
                    cmbResultado360Analisis,
                    btnVerRed360Analisis,
                    tablaExplorador360Analisis,
                    tablaRelaciones360Analisis,
                    btnSeleccionarTodoRed360Analisis,
                    btnLimpiarSeleccionRed360Analisis,
                    tablaTiempo360Analisis,
                    tablaMovilidad360Analisis,
                    tablaTecnica360Analisis,
                    tablaComparador360Analisis,
                    btnComparadorRelaciones360Analisis,
                    btnComparadorMapa360Analisis,
                    tablaHallazgosDirigido360Analisis,
                    tablaCronologiaDirigida360Analisis,
                    btnHallazgoRelaciones360Analisis,
                    btnHallazgoMapa360Analisis,
                    btnHallazgoOrigen360Analisis,
                    btnCronologiaMapa360Analisis,
                    lblEstadoSintesis360Analisis,
                    tabVistas360Analisis,
                    lblRed360Analisis,
                    btnVerMapa360Analisis,
                    mapaDirigido360Analisis,
                    btnMapaResultado360Analisis,
                    btnMapaViajes360Analisis,
                    btnLimpiarMapa360Analisis,
                    lblEstadoMapa360Analisis,
                    tablaViajesMapa360Analisis,
                    tablaEvidencias360Analisis,
                    lblEstadoDirigido360Analisis,
                    chkGeneral360Analisis,
                    chkOtrasFuentes360Analisis,
                    chkTodasFuentes360Analisis,
                    listaFuentes360Analisis,
                    panelTimelineIntegralAnalisis,
                    tablaSucesionesAnalisis,
                    tablaCoincidenciasAnalisis,
                    tablaAlternanciasAnalisis,
                    tablaEvidenciasAnalisis,
                    tablaHallazgosAnalisis,
                    tablaCronologiaAnalisis,
                    btnAyudaVistaAnalisis,
                    btnVerEventosAnalisis,
                    btnVerEnMapaAnalisis,
                    btnIncorporarReporteAnalisis,
                    btnQuitarReporteAnalisis,
                    new AccionesAnalisisMapa() {
                        @Override
                        public void verEventos(java.util.Set<Integer> idsEventos) {
                            // The callbacks below send map actions from the analysis views back to
                            // this frame.
                            verEventosAnalisisEnAreaPrincipal(idsEventos);
                        }

                        @Override
                        public void verReferencias(java.util.List<ReferenciaRegistroAnalitico> referencias) {
                            verReferenciasAnalisis(referencias);
                        }

                        @Override
                        public void seleccionarEventosTimeline(String claveEntidad,
                                java.util.Set<Integer> idsEventos) {
                            seleccionarEventosTimelineEnTablaAbonado(claveEntidad, idsEventos);
                        }

                        // The callback reads controladorAnalisis when it is invoked, not when it
                        // is created, so it returns quietly if setup failed afterwards. It also
                        // returns when no unified result exists yet, so no dialog opens before a
                        // first analysis.
                        @Override
                        public void verConsultaReferencias(ConsultaReferenciasContextualesAnaliticas consulta) {
                            if (consulta == null
                                    || controladorAnalisis == null
                                    || controladorAnalisis.getUltimoResultadoUnificado() == null) {
                                return;
                            }
                            // The dialog gets the same map opener that verEnMapa uses, so maps
                            // opened from references and from the views go through one path.
                            DialogoReferenciasAnaliticasContextualesV2.mostrar(
                                    Pantalla_Principal.this,
                                    controladorAnalisis.getUltimoResultadoUnificado(),
                                    consulta,
                                    Pantalla_Principal.this::abrirMapaAnaliticoIndependiente);
                        }

                        @Override
                        public void verEnMapa(SolicitudEvidenciaCartograficaAnalitica solicitud) {
                            abrirMapaAnaliticoIndependiente(solicitud);
                        }
                    }
            );

            // The 360 map controller gets the same mapaDirigido360Analisis panel that was passed
            // to controladorAnalisis, so both act on one map component.
            controladorMapa360Integrado = new ControladorMapa360Integrado(
                    mapaDirigido360Analisis,
                    panelReproductorMapa360Analisis,
                    btnInicioMapa360Analisis,
                    btnAnteriorMapa360Analisis,
                    btnPlayPausaMapa360Analisis,
                    btnSiguienteMapa360Analisis,
                    btnFinMapa360Analisis,
                    btnExportarMapa360Analisis,
                    sliderTiempoMapa360Analisis,
                    cmbRastroMapa360Analisis,
                    cmbVelocidadMapa360Analisis,
                    lblEstadoReproductorMapa360Analisis
            );

            controladorAnalisis.configurarCriteriosAnalisisUnificado(
                    cmbAlcanceCriteriosAnalisis,
                    cmbUnionCriterioAnalisis,
                    cmbCampoCriterioAnalisis,
                    cmbOperadorCriterioAnalisis,
                    txtValorCriterioAnalisis,
                    btnAgregarCriterioAnalisis,
                    btnQuitarCriterioAnalisis,
                    btnLimpiarCriteriosAnalisis,
                    tablaCriteriosAnalisis,
                    lblResumenCriteriosAnalisis
            );
            controladorAnalisis.configurarAgrupacionYVistaPreviaCriteriosAnalisis(
                    cmbGrupoCriterioAnalisis,
                    cmbUnionGrupoCriterioAnalisis,
                    btnNuevoGrupoCriterioAnalisis,
                    btnPrevisualizarUniversoAnalisis,
                    lblVistaPreviaUniversoAnalisis
            );
            controladorAnalisis.configurarVistasEspaciales(
                    lblResumenEspacialAnalisis,
                    mapaCalorAnalisisPreviewPanel,
                    lblContextoMapaCalorAnalisis,
                    cmbAbonadoMapaCalorAnalisis
            );
            // The export controller shares the heat map panel that configurarVistasEspaciales just
            // gave the analysis controller.
            controladorExportacionMapaCalorAnalitico = new ControladorExportacionMapaCalorAnalitico(
                    mapaCalorAnalisisPreviewPanel,
                    btnExportarMapaCalorAnalisis
            );
            controladorAnalisis.configurarVistaViajesCoincidentes(
                    tablaViajesCoincidentesAnalisis,
                    cmbNivelViajesCoincidentesAnalisis,
                    cmbAlcanceViajesCoincidentesAnalisis,
                    txtVentanaViajesCoincidentesAnalisis,
                    txtProximidadViajesCoincidentesAnalisis,
                    btnRecalcularViajesCoincidentesAnalisis,
                    lblEstadoViajesCoincidentesAnalisis
            );
            controladorAnalisis.configurarVistaPatronesViajesCoincidentes(
                    tablaPatronesViajesCoincidentesAnalisis,
                    tablaOcurrenciasPatronViajesCoincidentesAnalisis,
                    txtRepeticionesPatronesViajesCoincidentesAnalisis,
                    btnRecalcularPatronesViajesCoincidentesAnalisis,
                    lblEstadoPatronesViajesCoincidentesAnalisis
            );
            controladorAnalisis.configurarVistaGruposViajesCoincidentes(
                    tablaGruposViajesCoincidentesAnalisis,
                    txtMinimoEntidadesGruposViajesCoincidentesAnalisis,
                    btnRecalcularGruposViajesCoincidentesAnalisis,
                    lblEstadoGruposViajesCoincidentesAnalisis
            );
            // Each configurar* call attaches its views to the one controladorAnalisis, so all of
            // them must run before inicializar.
            controladorAnalisis.configurarVistaPerfiles(cmbEntidadPerfilAnalisis, lblGraficoPerfilAnalisis);
            controladorAnalisis.configurarVistasContactosYGprs(lblGraficoContactosAnalisis, lblGraficoGprsAnalisis);
            controladorAnalisis.configurarVistaComunicacionesTecnica(lblComunicacionesTecnicaAnalisis);
            controladorAnalisis.configurarAyudaYSeleccionIdentidadesTecnicas(tabIdentidadesTecnicasAnalisis);
            configurarVistaIdentidadesTecnicasAnalisis();
            configurarBusquedaVistaAnalisisIncremental();
            controladorAnalisis.configurarControlesDirigidosAvanzados(
                    cmbPerfilCalculo360Analisis,
                    chkTodoPeriodo360Analisis,
                    txtDesde360Analisis,
                    txtHasta360Analisis,
                    txtRecurrencia360Analisis,
                    chkLlamadasTipo360Analisis,
                    chkSmsTipo360Analisis,
                    chkGprsTipo360Analisis,
                    chkOtrosTipo360Analisis,
                    chkPatrones360Analisis,
                    chkRelacionesConfig360Analisis,
                    chkContactosConfig360Analisis,
                    chkCoincidenciasTemporalesConfig360Analisis,
                    chkCoincidenciasEspacialesConfig360Analisis,
                    chkCoincidenciasEspacioTemporalesConfig360Analisis,
                    chkViajesConfig360Analisis,
                    chkIdentidadConfig360Analisis,
                    chkPerfilesHallazgosConfig360Analisis,
                    chkRedMultirrelacionalConfig360Analisis
            );
            controladorAnalisis.configurarVistaGraficosDirigidos360(lblGraficos360Analisis);
            controladorAnalisis.configurarVistaRedRelacionalIntegrada(
                    cmbVistaRedRelacionesAnalisis,
                    cmbMinEventosRedRelacionesAnalisis,
                    cmbMaxContactosRedRelacionesAnalisis,
                    chkMostrarNexosRedRelacionesAnalisis,
                    txtBuscarRedRelacionesAnalisis,
                    cmbBuscarModoRedRelacionesAnalisis,
                    btnBuscarRedRelacionesAnalisis,
                    btnLimpiarBusquedaRedRelacionesAnalisis,
                    cmbRedCaminoAnalisis,
                    btnRedSeleccionarCaminosAnalisis,
                    lblEstadoRedRelacionesAnalisis
            );
            controladorAnalisis.configurarInteractividadGraficosAnalisisCompleto();
            configurarBotonesAccesoRapidoRedAnalisis();
            configurarSeccionesPlegablesGrafosAnalisis();
            // This runs after every configurar* call above, so each view attached there is already
            // in place when initialization starts.
            controladorAnalisis.inicializar();

            // The listener is registered only after every step above succeeded, so a failed setup
            // adds no tab listener. Each time the analysis panel becomes the selected tab, the
            // available selectors are refreshed.
            TabCentral.addChangeListener(e -> {
                // The nulls are checked again at event time because the fields are read then,
                // after registration.
                if (controladorAnalisis != null
                        && panelModuloAnalisis != null
                        && TabCentral.getSelectedComponent() == panelModuloAnalisis) {
                    controladorAnalisis.refrescarSelectoresDisponibles();
                }
            });

        } catch (Exception ex) {
            // A partly configured controller is dropped so callers and the callbacks see the
            // module as unavailable. controladorMapa360Integrado and
            // controladorExportacionMapaCalorAnalitico are not cleared, so they can stay assigned
            // while this field is null.
            controladorAnalisis = null;
            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.SEVERE,
                    "No se pudo inicializar el Módulo Analítico.",
                    ex
            );
            // The detail is the exception message. An exception without one shows "Detalle: null".
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo inicializar el Módulo Analítico.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Módulo Analítico",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Hace plegables las secciones de herramientas de los grafos de red técnica y de relaciones.
     */
    private void configurarSeccionesPlegablesGrafosAnalisis() {
        configurarSeccionHerramientasGrafo(
                panelRedTecHerramientasAnalisis,
                btnToggleHerramientasRedTecAnalisis
        );

        // Here the scroll pane is passed, so hiding it removes the whole scrolling area along with
        // its tools.
        configurarSeccionHerramientasGrafo(
                scrollHerramientasRedRelacionesAnalisis,
                btnToggleHerramientasRedRelacionesAnalisis
        );
    }

    /**
     * Vincula un botón conmutador con un panel de herramientas para mostrarlo u ocultarlo.
     */
    private void configurarSeccionHerramientasGrafo(
            JComponent panelHerramientas,
            JToggleButton botonToggle) {

        // If either component is missing, the section is left as it is, with no toggle behaviour.
        if (panelHerramientas == null
                || botonToggle == null) {
            return;
        }

        // The button starts selected with "▼", which assumes the panel starts visible. The panel's
        // visibility is not set here; it changes only on the first click.
        botonToggle.setSelected(true);
        botonToggle.setText("▼");
        botonToggle.setCursor(java.awt.Cursor.getPredefinedCursor(
                java.awt.Cursor.HAND_CURSOR
        ));
        EstiloBotonDesplegableBELDELOR.aplicar(botonToggle);

        botonToggle.addActionListener(e -> {
            // A JToggleButton changes its selected state before it fires the action event, so this
            // value is already the new state.
            boolean visible = botonToggle.isSelected();
            panelHerramientas.setVisible(visible);
            // "▼" marks the section as expanded and "▶" as collapsed, the same as the initial
            // text.
            botonToggle.setText(visible ? "▼" : "▶");
            EstiloBotonDesplegableBELDELOR.aplicar(botonToggle);

            // The parent is revalidated so the layout gives the space to, or takes it from, the
            // hidden or shown panel. Without a parent, no layout needs updating.
            java.awt.Container padre = panelHerramientas.getParent();
            if (padre != null) {
                padre.revalidate();
                padre.repaint();
            }
        });
    }

}
