package BELDELOR;

import VeldaVik.view.PanelImagenZoomable;

import Vista_Previa.map.MapaPreviewPanel;

/**
 * Main application window. Every component is declared here without an initializer, so each field
 * stays null until it is assigned. Reading one before that throws NullPointerException. As with
 * any JFrame, these components must be created and changed only on the Swing Event Dispatch
 * Thread.
 */
public class Pantalla_Principal extends javax.swing.JFrame {

    /**
     * The selected index of a JTabbedPane is -1 while it holds no tabs. Indices shift whenever a
     * tab is inserted or removed, so finding a tab by its component with indexOfComponent holds up
     * better than a stored number.
     */
    private javax.swing.JTabbedPane TabCentral;
    private javax.swing.JCheckBoxMenuItem VerADC;
    private javax.swing.JCheckBoxMenuItem VerCapturaRegistroMapa;
    private javax.swing.JCheckBoxMenuItem VerExportar;
    private javax.swing.JCheckBoxMenuItem VerGDD;
    private javax.swing.JCheckBoxMenuItem VerHerramientasMapa;
    private javax.swing.JCheckBoxMenuItem VerHerramientasVP;
    private javax.swing.JCheckBoxMenuItem VerImportar;
    private javax.swing.JCheckBoxMenuItem VerListadoMapa;
    private javax.swing.JCheckBoxMenuItem VerMF;
    private javax.swing.JCheckBoxMenuItem VerMapasCapasMapa;
    /**
     * Claro, intermedio and oscuro are separate JCheckBoxMenuItem components. A JCheckBoxMenuItem
     * toggles on its own, so all three can be checked at once. Keeping only one active needs a
     * ButtonGroup or explicit clearing of the other two.
     */
    private javax.swing.JCheckBoxMenuItem VerModoClaro;
    private javax.swing.JCheckBoxMenuItem VerModoIntermedio;
    private javax.swing.JCheckBoxMenuItem VerModoOscuro;
    private javax.swing.JCheckBoxMenuItem VerMonitorReproduccionMapa;
    private javax.swing.JMenuItem VerMostrarTodosPanelesAreaPrincipal;
    private javax.swing.JMenuItem VerMostrarTodosPanelesMapa;
    private javax.swing.JMenuItem VerRestablecerDisposicionAreaPrincipal;
    private javax.swing.JMenuItem VerRestablecerDisposicionMapa;
    private javax.swing.JCheckBoxMenuItem VerVP;
    private javax.swing.JMenuItem XLSX;
    private javax.swing.JButton btnActualizarAnalisis;
    private javax.swing.JButton btnAdminAbonados;
    private javax.swing.JButton btnAdministrarAbonadosMapa;
    private javax.swing.JButton btnSeleccionarFuentesOtrasMapa;
    private javax.swing.JButton btnAlternarVisibilidadSeleccion;
    private javax.swing.JButton btnAlternarVisibilidadTodo;
    private javax.swing.JButton btnAyudaVistaAnalisis;
    private javax.swing.JButton btnBuscar;
    private javax.swing.JButton btnBuscarMomentoTemporal;
    private javax.swing.JButton btnCancelarExportacion;
    private javax.swing.JButton btnBuscarReemplazar;
    private javax.swing.JButton btnCancelarSincronizacionMapa;
    private javax.swing.JButton btnCapturaMapa;
    private javax.swing.JButton btnDesacoplarMapa;
    private javax.swing.JButton btnDeseleccionarMapa;
    private javax.swing.JButton btnDetalleAdvertenciasMapa;
    private javax.swing.JButton btnDetalleNoGraficadosMapa;
    private javax.swing.JButton btnEliminarFila;
    private javax.swing.JButton btnEliminarTabla;
    private javax.swing.JButton btnExportarSeleccionMapa;
    private javax.swing.JButton btnExportarTablaXlsx;
    private javax.swing.JButton btnExportarMapa;
    private javax.swing.JButton btnExportarVisibleMapa;
    private javax.swing.JButton btnFinBusqueda;
    private javax.swing.JButton btnFinalizarSesionForense;
    private javax.swing.JButton btnGenerarPaqueteAnalitico;
    private javax.swing.JButton btnGenerarReporteForense;
    private javax.swing.JButton btnGrabacionMapa;
    private javax.swing.JButton btnImportadorAsistido;
    private javax.swing.JButton btnImportarArchivoTxt;
    private javax.swing.JButton btnImportarAreaCarga;
    private javax.swing.JButton btnImportarCarpeta;
    private javax.swing.JButton btnImportarOperador;
    private javax.swing.JButton btnImportarPlanillaBeldelor;
    private javax.swing.JButton btnIncorporarReporteAnalisis;
    private javax.swing.JButton btnIniciarSesionForense;
    private javax.swing.JButton btnLimpiarAreaCarga;
    private javax.swing.JButton btnLineaTiempoAnterior;
    private javax.swing.JButton btnLineaTiempoPrimero;
    private javax.swing.JButton btnLineaTiempoSiguiente;
    private javax.swing.JButton btnLineaTiempoUltimo;
    private javax.swing.JButton btnModificar;
    private javax.swing.JButton btnQuitarReporteAnalisis;
    private javax.swing.JButton btnRefresh;
    private javax.swing.JButton btnRestablecerAnalisis;
    private javax.swing.JButton btnRevisar;
    private javax.swing.JButton btnSincronizarMapa;
    /**
     * These toggle buttons keep their own selected state through their button model. That state
     * does not follow the visibility of the panels they sit next to unless code sets both, so
     * showing or hiding a panel from elsewhere must update the button too.
     */
    private javax.swing.JToggleButton btnToggleAreaCargaDatos;
    private javax.swing.JToggleButton btnToggleDocumentacionMapa;
    private javax.swing.JToggleButton btnToggleExportarDatos;
    private javax.swing.JToggleButton btnToggleGestionDatos;
    private javax.swing.JToggleButton btnToggleHerramientasMapa;
    private javax.swing.JToggleButton btnToggleImportarDatos;
    private javax.swing.JToggleButton btnToggleListadoMapa;
    private javax.swing.JToggleButton btnToggleMapasCapas;
    private javax.swing.JToggleButton btnToggleTrazabilidadForense;
    private javax.swing.JToggleButton btnToggleHerramientasRedTecAnalisis;
    private javax.swing.JToggleButton btnToggleHerramientasRedRelacionesAnalisis;
    private javax.swing.JButton btnVerEnMapaAnalisis;
    private javax.swing.JButton btnVerEventosAnalisis;
    private javax.swing.JButton btnVerMapasActivos;
    private javax.swing.JButton btnVerRegistrosForensesMapa;
    private javax.swing.JButton btnVolverMapaCentral;
    private javax.swing.JCheckBox chkGprsAnalisis;
    private javax.swing.JCheckBox chkLlamadasAnalisis;
    private javax.swing.JCheckBox chkMicrocambiosMovilidadAnalisis;
    private javax.swing.JCheckBox chkMostrarAntenasMapa;
    private javax.swing.JCheckBox chkMostrarCoberturasMapa;
    private javax.swing.JCheckBox chkMostrarGeneralMapa;
    private javax.swing.JCheckBox chkMostrarMapaCalor;
    private javax.swing.JCheckBox chkMostrarOtrasFuentesMapa;
    private javax.swing.JCheckBox chkMostrarMonitorReproduccion;
    private javax.swing.JCheckBox chkMovilidadLocalAnalisis;
    private javax.swing.JCheckBox chkMovilidadRelevanteAnalisis;
    private javax.swing.JCheckBox chkOtrosEventosAnalisis;
    private javax.swing.JCheckBox chkOtrosTodosAbonadosAnalisis;
    private javax.swing.JCheckBox chkSinAsignarAnalisis;
    private javax.swing.JCheckBox chkSeguimientoMapa;
    private javax.swing.JCheckBox chkSmsAnalisis;
    private javax.swing.JCheckBox chkTodoPeriodoAnalisis;
    private javax.swing.JCheckBox chkTodasFuentesOtrasAnalisis;
    /**
     * chkdSoloVisibles is a plain JCheckBox. Its isSelected state holds whatever was last set or
     * clicked, so filters that depend on it must read it at the moment they run rather than
     * caching it.
     */
    private javax.swing.JCheckBox chkdSoloVisibles;
    /**
     * A JComboBox returns null from getSelectedItem when its model is empty or nothing is
     * selected. Code that reads these String combos must handle null before calling string
     * methods.
     */
    private javax.swing.JComboBox<String> cmbColor;
    private javax.swing.JComboBox<String> cmbCriterioEspacialAnalisis;
    private javax.swing.JComboBox<String> cmbFiltroAbonadosMapa;
    /**
     * This is the only combo box declared without a type argument. Items added to it are not
     * checked as String when compiling, and getSelectedItem returns Object, so callers must cast
     * or convert.
     */
    private javax.swing.JComboBox cmbMapaBaseMapa;
    private javax.swing.JComboBox<String> cmbMetricaMatrizRelacionesAnalisis;
    private javax.swing.JComboBox<String> cmbUniversoDatosAnalisis;
    private javax.swing.JComboBox<String> cmbNivelViajesCoincidentesAnalisis;
    private javax.swing.JComboBox<String> cmbAlcanceViajesCoincidentesAnalisis;
    private javax.swing.JComboBox<String> cmbModoTemporal;
    /**
     * JProgressBar defaults to a 0 to 100 range, and its model clamps any value outside that
     * range. For example, showing 37 of 120 items needs either setMaximum(120) with setValue(37),
     * or the scaled value 37 * 100 / 120, which is 30 in integer arithmetic. Passing 37 against
     * the default range would show 37 percent.
     */
    private javax.swing.JProgressBar barraProgresoExportacion;
    /**
     * Same range rules as the export bar. Each bar has its own model, so changing one bar's
     * maximum leaves the other untouched.
     */
    private javax.swing.JProgressBar barraProgresoSincronizacionMapa;
    private javax.swing.JComboBox<String> cmbRepresentacionAnalisis;
    private javax.swing.JComboBox<String> cmbVelocidadReproduccion;
    private javax.swing.JComboBox<String> cmbVentanaTemporal;
    private javax.swing.JComboBox<String> cmbZoomSeguimiento;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenu3;
    private javax.swing.JMenuBar jMenuBar_Principal;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JMenuItem jMenuItem5;
    private javax.swing.JMenuItem jMenuItem6;
    private javax.swing.JMenuItem jMenuItemGuardarComo;
    private javax.swing.JMenuItem jMenuItemImportadorAsistido;
    private javax.swing.JMenuItem jMenuItem_EXP_KML_AdC;
    private javax.swing.JMenuItem jMenuItem_EXP_KML_TAB;
    private javax.swing.JMenuItem jMenuItem_Guardar;
    private javax.swing.JMenuItem jMenuItem_XLSX;
    private javax.swing.JMenu jMenu_AYUDA;
    private javax.swing.JMenu jMenu_AYUDA1;
    private javax.swing.JMenu jMenu_AYUDA2;
    private javax.swing.JMenu jMenu_EXP_KMZ;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel_Acciones_Rápidas;
    private javax.swing.JPanel jPanel_Principal;
    /**
     * These separators are JPopupMenu.Separator, which is the type used inside a JMenu. The
     * export-status separator below is a JToolBar.Separator and belongs inside the toolbar
     * instead.
     */
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparatorAreaPrincipal1;
    private javax.swing.JPopupMenu.Separator jSeparatorAreaPrincipal2;
    private javax.swing.JPopupMenu.Separator jSeparatorMapa1;
    private javax.swing.JPopupMenu.Separator jSeparatorMapa2;
    /**
     * This is a toolbar separator, meant to be added to jToolBar1 next to the export progress bar,
     * the status label and the cancel button.
     */
    private javax.swing.JToolBar.Separator separadorEstadoExportacion;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JButton btnRedIdentidadTecnicaAnalisis;
    private javax.swing.JButton btnReferenciasIdentidadesTecnicasAnalisis;
    private javax.swing.JButton btnRedIdentidadesTecnicasAnalisis;
    private javax.swing.JButton btnExportarIdentidadesTecnicasAnalisis;
    private javax.swing.JLabel lblAbonadosAnalisis;
    private javax.swing.JLabel lblAperturaHorizontal;
    private javax.swing.JLabel lblAzimut;
    private javax.swing.JLabel lblCalle;
    private javax.swing.JLabel lblCantidadEventosMapa;
    private javax.swing.JLabel lblCantidadGraficadosMapa;
    private javax.swing.JLabel lblCantidadSeleccionadosMapa;
    private javax.swing.JLabel lblCantidadVisiblesMapa;
    private javax.swing.JLabel lblColor;
    private javax.swing.JLabel lblContenidoMatrizRelacionesAnalisis;
    /**
     * The lbl prefix does not match the type. This field is a PanelImagenZoomable, not a JLabel,
     * so it exposes only that class's members plus those it inherits. JLabel calls such as setText
     * or setIcon compile here only if that class provides them.
     */
    private PanelImagenZoomable lblContenidoRedRelacionesAnalisis;
    private javax.swing.JLabel lblContenidoResumenAnalisis;
    private javax.swing.JLabel lblComunicacionesTecnicaAnalisis;
    private javax.swing.JScrollPane scrollContenidoTemporalAnalisis;
    private javax.swing.JScrollPane scrollResumenAnalisis;
    private javax.swing.JScrollPane scrollRedRelacionesAnalisis;
    private javax.swing.JScrollPane scrollHerramientasRedRelacionesAnalisis;
    private javax.swing.JLabel lblContenidoTemporalAnalisis;
    private javax.swing.JLabel lblResumenIdentidadesTecnicasAnalisis;
    private javax.swing.JLabel lblContextoAnalisis;
    private javax.swing.JLabel lblCriterioEspacialAnalisis;
    private javax.swing.JLabel lblDesdeAnalisis;
    private javax.swing.JLabel lblDestino;
    private javax.swing.JLabel lblDetalleAlternanciaAnalisis;
    /**
     * The lbl prefix does not match the type. This is a JEditorPane, and a JEditorPane is editable
     * by default. If it is only meant to show text, it needs setEditable(false) to stop the user
     * typing into it. Its content is read according to its content type, so HTML shows as markup
     * unless the type is text/html.
     */
    private javax.swing.JEditorPane lblDetalleCoincidenciaAnalisis;
    private javax.swing.JLabel lblEmpresaPrestataria;
    private javax.swing.JLabel lblEstado;
    private javax.swing.JLabel lblEstadoExportacion;
    private javax.swing.JLabel lblEstadoFiltrosAnalisis;
    private javax.swing.JLabel lblExpediente;
    private javax.swing.JLabel lblFiltroAbonadosMapa;
    private javax.swing.JLabel lblFiltroMovilidadAnalisis;
    private javax.swing.JLabel lblNivelViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblAlcanceViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblVentanaViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblProximidadViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblEstadoViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblEstadoPatronesViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblEstadoGruposViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblMinimoEntidadesGruposViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblRepeticionesPatronesViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblTablaPatronesViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblTablaOcurrenciasPatronViajesCoincidentesAnalisis;
    private javax.swing.JLabel lblFuentesOtrasAnalisis;
    private javax.swing.JLabel lblFin;
    private javax.swing.JLabel lblHastaAnalisis;
    private javax.swing.JLabel lblIdCelda;
    private javax.swing.JLabel lblInformacionAdicional;
    private javax.swing.JLabel lblInicio;
    private javax.swing.JLabel lblTituloExportacionEstado;
    private javax.swing.JLabel lblLatitud;
    private javax.swing.JLabel lblLocalidad;
    private javax.swing.JLabel lblLongitud;
    private javax.swing.JLabel lblMapaBaseMapa;
    private javax.swing.JLabel lblUniversoDatosAnalisis;
    private javax.swing.JLabel lblModoTemporal;
    private javax.swing.JLabel lblMomentoActualMapa;
    private javax.swing.JLabel lblMomentoActualTituloMapa;
    private javax.swing.JLabel lblNumero;
    private javax.swing.JLabel lblOrigen;
    private javax.swing.JLabel lblPeriodoAnalisis;
    private javax.swing.JLabel lblProvincia;
    private javax.swing.JLabel lblRadioCobertura;
    private javax.swing.JLabel lblRangoActivoMapa;
    private javax.swing.JLabel lblRangoActivoTituloMapa;
    private javax.swing.JLabel lblRecurrenciaAnalisis;
    private javax.swing.JLabel lblRepresentacionAnalisis;
    private javax.swing.JLabel lblResumenPrepararAnalisis;
    private javax.swing.JLabel lblTiposEventoAnalisis;
    private javax.swing.JLabel lblTituloAnalisis;
    private javax.swing.JLabel lblTituloAreaCargaDatos;
    private javax.swing.JLabel lblTituloDocumentacionMapa;
    private javax.swing.JLabel lblTituloExportarDatos;
    private javax.swing.JLabel lblTituloGestionDatos;
    private javax.swing.JLabel lblTituloHerramientasMapa;
    private javax.swing.JLabel lblTituloImportarDatos;
    private javax.swing.JLabel lblTituloListadoMapa;
    private javax.swing.JLabel lblTituloUniversoAnaliticoMapa;
    private javax.swing.JLabel lblDetalleUniversoAnaliticoMapa;
    private javax.swing.JLabel lblTituloMapasCapas;
    private javax.swing.JLabel lblFuentesOtrasMapa;
    private javax.swing.JLabel lblTituloMonitorReproduccionMapa;
    private javax.swing.JLabel lblTituloPrepararAnalisis;
    private javax.swing.JLabel lblTituloTrazabilidadForense;
    private javax.swing.JLabel lblUltimaActualizacionMapa;
    private javax.swing.JLabel lblVelocidadReproduccion;
    private javax.swing.JLabel lblVentanaTemporal;
    private javax.swing.JLabel lblVentanaTemporalAnalisis;
    private javax.swing.JLabel lblZoomSeguimiento;
    /**
     * These lists are typed JList<String>. getSelectedValue returns null when nothing is selected,
     * and getSelectedValuesList returns an empty list rather than null.
     */
    private javax.swing.JList<String> listaAbonadosAnalisis;
    private javax.swing.JList<String> listaFuentesOtrasAnalisis;
    private javax.swing.JList<String> listaMonitorReproduccionMapa;
    /**
     * Three separate MapaPreviewPanel fields. Each instance is its own component, and a Swing
     * component can sit in only one container at a time. Adding the same instance to a second
     * panel removes it from the first.
     */
    private MapaPreviewPanel mapaAnalisisCoincidenciaPreviewPanel;
    private MapaPreviewPanel mapaAnalisisPreviewPanel;
    private MapaPreviewPanel mapaCalorAnalisisPreviewPanel;
    private javax.swing.JPanel panelAccionesContextualesAnalisis;
    private javax.swing.JPanel panelBusquedaVistaAnalisis;
    private javax.swing.JLabel lblBusquedaVistaAnalisis;
    /**
     * A JTextField returns its text exactly as typed, including any leading or trailing spaces.
     * Search terms and criterion values need trimming if spaces should not count.
     */
    private javax.swing.JTextField txtBusquedaVistaAnalisis;
    private javax.swing.JComboBox<String> cmbBusquedaVistaAnalisis;
    private javax.swing.JButton btnBuscarVistaAnalisis;
    private javax.swing.JButton btnLimpiarBusquedaVistaAnalisis;
    private javax.swing.JLabel lblResultadoBusquedaVistaAnalisis;
    private javax.swing.JPanel panelActividadCruzadaAnalisis;
    private javax.swing.JPanel panelAlternanciasAnalisis;
    private javax.swing.JPanel panelAreaCargaDatos;
    private javax.swing.JPanel panelCabeceraAnalisis;
    private javax.swing.JPanel panelCabeceraAreaCargaDatos;
    private javax.swing.JPanel panelCabeceraDocumentacionMapa;
    private javax.swing.JPanel panelCabeceraExportarDatos;
    private javax.swing.JPanel panelCabeceraGestionDatos;
    private javax.swing.JPanel panelCabeceraHerramientasMapa;
    private javax.swing.JPanel panelCabeceraImportarDatos;
    private javax.swing.JPanel panelCabeceraListadoMapa;
    private javax.swing.JPanel panelCabeceraMapasCapas;
    private javax.swing.JPanel panelCabeceraMonitorReproduccionMapa;
    private javax.swing.JPanel panelCabeceraPrepararAnalisis;
    private javax.swing.JPanel panelCabeceraTrazabilidadForense;
    private javax.swing.JPanel panelCeldasZonasAnalisis;
    private javax.swing.JPanel panelMapaCalorEspacialAnalisis;
    private javax.swing.JPanel panelResumenEspacialAnalisis;
    private javax.swing.JPanel panelClustersAnalisis;
    private javax.swing.JPanel panelCoincidenciasAnalisis;
    private javax.swing.JPanel panelComparativoAnalisis;
    private javax.swing.JPanel panelContactosAnalisis;
    private javax.swing.JPanel panelContactosComunesAnalisis;
    private javax.swing.JPanel panelContactosExclusivosAnalisis;
    private javax.swing.JPanel panelContenidoAreaCargaDatos;
    private javax.swing.JPanel panelContenidoDocumentacionMapa;
    private javax.swing.JPanel panelContenidoExportarDatos;
    private javax.swing.JPanel panelContenidoGestionDatos;
    private javax.swing.JPanel panelContenidoHerramientasMapa;
    private javax.swing.JPanel panelContenidoImportarDatos;
    private javax.swing.JPanel panelContenidoLineaTiempo;
    private javax.swing.JPanel panelContenidoListadoMapa;
    private javax.swing.JPanel panelContextoUniversoAnaliticoMapa;
    private javax.swing.JPanel panelContenidoMapasCapas;
    private javax.swing.JPanel panelContenidoMatrizRelacionesAnalisis;
    private javax.swing.JPanel panelContenidoMonitorReproduccionMapa;
    private javax.swing.JPanel panelContenidoRedRelacionesAnalisis;
    private javax.swing.JPanel panelHerramientasRedRelacionesAnalisis;
    private javax.swing.JPanel panelSeccionRedRelArchivoAnalisis;
    private javax.swing.JPanel panelSeccionRedRelCaminosAnalisis;
    private javax.swing.JPanel panelSeccionRedRelFiltrosAnalisis;
    private javax.swing.JPanel panelSeccionRedRelOrganizacionAnalisis;
    private javax.swing.JPanel panelSeccionRedRelSeleccionAnalisis;
    private javax.swing.JPanel panelCabeceraRedRelFiltrosAnalisis;
    private javax.swing.JLabel lblHerramientasFiltrosRedAnalisis;
    private javax.swing.JToggleButton btnToggleRedRelFiltrosAnalisis;
    private javax.swing.JPanel panelRedRelFiltrosAnalisis;
    private javax.swing.JPanel panelCabeceraRedRelSeleccionAnalisis;
    private javax.swing.JToggleButton btnToggleRedRelSeleccionAnalisis;
    private javax.swing.JPanel panelRedRelSeleccionAnalisis;
    private javax.swing.JPanel panelCabeceraRedRelOrganizacionAnalisis;
    private javax.swing.JToggleButton btnToggleRedRelOrganizacionAnalisis;
    private javax.swing.JPanel panelRedRelOrganizacionAnalisis;
    private javax.swing.JPanel panelCabeceraRedRelCaminosAnalisis;
    private javax.swing.JToggleButton btnToggleRedRelCaminosAnalisis;
    private javax.swing.JPanel panelRedRelCaminosAnalisis;
    private javax.swing.JPanel panelCabeceraRedRelArchivoAnalisis;
    private javax.swing.JToggleButton btnToggleRedRelArchivoAnalisis;
    private javax.swing.JPanel panelRedRelArchivoAnalisis;
    private javax.swing.JPanel panelContenidoResumenAnalisis;
    private javax.swing.JPanel panelComunicacionesTecnicaAnalisis;
    private javax.swing.JPanel panelContenidoTemporalAnalisis;
    private javax.swing.JPanel panelContenidoTimelineCruzadoAnalisis;
    private VeldaVik.view.PanelTimelineIntegralAnalisis panelTimelineIntegralAnalisis;
    private javax.swing.JPanel panelContenidoTrazabilidadForense;
    private javax.swing.JPanel panelCronologiaAnalisis;
    private javax.swing.JPanel panelDetalleAlternanciaAnalisis;
    private javax.swing.JPanel panelDetalleCoincidenciaAnalisis;
    private javax.swing.JPanel panelDocumentacionForenseMapa;
    private javax.swing.JPanel panelEvidenciasAnalisis;
    private javax.swing.JPanel panelExportarDatos;
    private javax.swing.JPanel panelCriteriosUniversoAnalisis;
    private javax.swing.JLabel lblAlcanceCriteriosAnalisis;
    private javax.swing.JComboBox<String> cmbAlcanceCriteriosAnalisis;
    private javax.swing.JLabel lblGrupoCriterioAnalisis;
    private javax.swing.JComboBox<String> cmbGrupoCriterioAnalisis;
    private javax.swing.JButton btnNuevoGrupoCriterioAnalisis;
    private javax.swing.JLabel lblUnionGrupoCriterioAnalisis;
    private javax.swing.JComboBox<String> cmbUnionGrupoCriterioAnalisis;
    private javax.swing.JButton btnPrevisualizarUniversoAnalisis;
    private javax.swing.JLabel lblUnionCriterioAnalisis;
    private javax.swing.JComboBox<String> cmbUnionCriterioAnalisis;
    private javax.swing.JLabel lblCampoCriterioAnalisis;
    private javax.swing.JComboBox<String> cmbCampoCriterioAnalisis;
    private javax.swing.JLabel lblOperadorCriterioAnalisis;
    private javax.swing.JComboBox<String> cmbOperadorCriterioAnalisis;
    private javax.swing.JLabel lblValorCriterioAnalisis;
    private javax.swing.JTextField txtValorCriterioAnalisis;
    private javax.swing.JButton btnAgregarCriterioAnalisis;
    private javax.swing.JScrollPane scrollCriteriosAnalisis;
    /**
     * When a row sorter is installed, the row index shown in the view can differ from the row in
     * the model. Removing or reading the selected criterion must map the index with
     * convertRowIndexToModel. Using the view index directly can hit the wrong row after sorting.
     * With nothing selected, getSelectedRow returns -1.
     */
    private javax.swing.JTable tablaCriteriosAnalisis;
    private javax.swing.JLabel lblResumenCriteriosAnalisis;
    private javax.swing.JLabel lblVistaPreviaUniversoAnalisis;
    private javax.swing.JButton btnQuitarCriterioAnalisis;
    private javax.swing.JButton btnLimpiarCriteriosAnalisis;
    private javax.swing.JPanel panelFamiliasAnalisis;
    private javax.swing.JLabel lblPerfilCalculoAnalisis;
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
    private javax.swing.JPanel panelFiltrosAnalisis;
    private javax.swing.JPanel panelGeografiaAnalisis;
    private javax.swing.JPanel panelGprsAnalisis;
    private javax.swing.JPanel panelHallazgosAnalisis;
    private javax.swing.JPanel panelHallazgosReporteAnalisis;
    private javax.swing.JPanel panelHerramientasMapa;
    private javax.swing.JPanel panelImportarDatos;
    private javax.swing.JPanel panelLateralAreaPrincipal;
    private javax.swing.JPanel panelLateralMapa;
    private javax.swing.JPanel panelLineaTiempo;
    private javax.swing.JPanel panelListadoMapa;
    private javax.swing.JPanel panelMapasCapas;
    private javax.swing.JPanel panelMatrizRelacionesAnalisis;
    private javax.swing.JPanel panelModuloAnalisis;
    /**
     * This nested tabbed pane follows the same index rules as the central one. Its selection
     * changes apart from the outer pane's, so a selected inner tab stays selected while the outer
     * pane shows a different module.
     */
    private javax.swing.JTabbedPane tabModoModuloAnalisis;
    private javax.swing.JPanel panelAnalisisCompleto;
    private javax.swing.JPanel panelAnalisis360Independiente;
    private PelbeVel.PanelOtrasFuentes panelOtrasFuentes;
    private javax.swing.JPanel panelModuloMapa;
    private javax.swing.JPanel panelMonitorReproduccionMapa;
    private javax.swing.JPanel panelMovilidadAnalisis;
    private javax.swing.JPanel panelNexosAnalisis;
    private javax.swing.JPanel panelExplorador360Analisis;
    private javax.swing.JLabel lblContextoMapaCalorAnalisis;
    private javax.swing.JLabel lblFiltroAbonadoMapaCalorAnalisis;
    private javax.swing.JComboBox<String> cmbAbonadoMapaCalorAnalisis;
    private javax.swing.JButton btnExportarMapaCalorAnalisis;
    private javax.swing.JLabel lblResumenEspacialAnalisis;
    private javax.swing.JLabel lblConsulta360Analisis;
}
