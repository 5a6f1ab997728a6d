package BELDELOR;

/**
 * Every component below is only declared, so each reference is null until initialization code
 * assigns it. Touching one earlier throws NullPointerException. As with any JFrame, creating and
 * changing these components must happen on the Swing event dispatch thread.
 */
public class Pantalla_Principal extends javax.swing.JFrame {

    private javax.swing.JLabel lblFuentes360Analisis;
    private javax.swing.JCheckBox chkGeneral360Analisis;
    private javax.swing.JCheckBox chkOtrasFuentes360Analisis;
    private javax.swing.JCheckBox chkTodasFuentes360Analisis;
    private javax.swing.JScrollPane scrollFuentes360Analisis;
    /**
     * The JList holds Strings. With nothing selected, getSelectedValuesList returns an empty list
     * and getSelectedValue returns null.
     */
    private javax.swing.JList<String> listaFuentes360Analisis;
    private javax.swing.JTextField txtConsulta360Analisis;
    private javax.swing.JLabel lblModo360Analisis;
    private javax.swing.JComboBox<String> cmbModo360Analisis;
    private javax.swing.JLabel lblProfundidad360Analisis;
    private javax.swing.JComboBox<String> cmbProfundidadRed360Analisis;
    private javax.swing.JLabel lblVentana360Analisis;
    private javax.swing.JTextField txtVentana360Analisis;
    private javax.swing.JButton btnBuscar360Analisis;
    private javax.swing.JLabel lblResultado360Analisis;
    private javax.swing.JComboBox<String> cmbResultado360Analisis;
    private javax.swing.JButton btnVerRed360Analisis;
    private javax.swing.JButton btnVerMapa360Analisis;
    private javax.swing.JLabel lblEstadoDirigido360Analisis;
    private javax.swing.JScrollPane scrollExplorador360Analisis;
    private javax.swing.JTable tablaExplorador360Analisis;
    private javax.swing.JTabbedPane tabVistas360Analisis;
    private javax.swing.JPanel panelPreparacion360Analisis;
    private javax.swing.JButton btnRestablecer360Analisis;
    private javax.swing.JPanel panelConfiguracion360Analisis;
    private javax.swing.JLabel lblPerfilCalculo360Analisis;
    private javax.swing.JComboBox<String> cmbPerfilCalculo360Analisis;
    private javax.swing.JLabel lblPeriodo360Analisis;
    private javax.swing.JCheckBox chkTodoPeriodo360Analisis;
    private javax.swing.JLabel lblDesde360Analisis;
    /**
     * The date bounds are free-text JTextFields. getText returns whatever was typed, including an
     * empty string, and the field imposes no date format.
     */
    private javax.swing.JTextField txtDesde360Analisis;
    private javax.swing.JLabel lblHasta360Analisis;
    private javax.swing.JTextField txtHasta360Analisis;
    private javax.swing.JLabel lblRecurrencia360Analisis;
    /**
     * The recurrence value is raw text with no numeric format or range enforced by the field.
     */
    private javax.swing.JTextField txtRecurrencia360Analisis;
    private javax.swing.JLabel lblTiposEvento360Analisis;
    private javax.swing.JCheckBox chkLlamadasTipo360Analisis;
    private javax.swing.JCheckBox chkSmsTipo360Analisis;
    private javax.swing.JCheckBox chkGprsTipo360Analisis;
    private javax.swing.JCheckBox chkOtrosTipo360Analisis;
    private javax.swing.JLabel lblFamilias360Analisis;
    private javax.swing.JCheckBox chkPatrones360Analisis;
    private javax.swing.JCheckBox chkRelacionesConfig360Analisis;
    private javax.swing.JCheckBox chkContactosConfig360Analisis;
    private javax.swing.JCheckBox chkCoincidenciasTemporalesConfig360Analisis;
    private javax.swing.JCheckBox chkCoincidenciasEspacialesConfig360Analisis;
    private javax.swing.JCheckBox chkCoincidenciasEspacioTemporalesConfig360Analisis;
    private javax.swing.JCheckBox chkViajesConfig360Analisis;
    private javax.swing.JCheckBox chkIdentidadConfig360Analisis;
    private javax.swing.JCheckBox chkPerfilesHallazgosConfig360Analisis;
    private javax.swing.JCheckBox chkRedMultirrelacionalConfig360Analisis;
    private javax.swing.JLabel lblNotaConfig360Analisis;
    private javax.swing.JButton btnRecalcularViajesCoincidentesAnalisis;
    private javax.swing.JButton btnRecalcularPatronesViajesCoincidentesAnalisis;
    private javax.swing.JButton btnRecalcularGruposViajesCoincidentesAnalisis;
    private javax.swing.JPanel panelResumen360Analisis;
    private javax.swing.JPanel panelGraficos360Analisis;
    private javax.swing.JScrollPane scrollGraficos360Analisis;
    private javax.swing.JLabel lblGraficos360Analisis;
    private javax.swing.JScrollPane scrollRelaciones360Analisis;
    private javax.swing.JTable tablaRelaciones360Analisis;
    private javax.swing.JPanel panelRelaciones360Analisis;
    private javax.swing.JScrollPane scrollRed360Analisis;
    private javax.swing.JLabel lblRed360Analisis;
    private javax.swing.JButton btnSeleccionarTodoRed360Analisis;
    private javax.swing.JButton btnLimpiarSeleccionRed360Analisis;
    private javax.swing.JScrollPane scrollTiempo360Analisis;
    private javax.swing.JTable tablaTiempo360Analisis;
    private javax.swing.JPanel panelTiempo360Analisis;
    private javax.swing.JScrollPane scrollMovilidad360Analisis;
    private javax.swing.JTable tablaMovilidad360Analisis;
    private javax.swing.JPanel panelMovilidad360Analisis;
    private javax.swing.JPanel panelMapa360Analisis;
    /**
     * Field of type Vista_Previa.map.MapaPreviewPanel. It is null until assigned, like the Swing
     * fields.
     */
    private Vista_Previa.map.MapaPreviewPanel mapaDirigido360Analisis;
    private javax.swing.JPanel panelReproductorMapa360Analisis;
    private javax.swing.JButton btnInicioMapa360Analisis;
    private javax.swing.JButton btnAnteriorMapa360Analisis;
    private javax.swing.JButton btnPlayPausaMapa360Analisis;
    private javax.swing.JButton btnSiguienteMapa360Analisis;
    private javax.swing.JButton btnFinMapa360Analisis;
    /**
     * A JSlider holds an int and defaults to the range 0 to 100 with value 50 until its model is
     * set. Any time position must be mapped onto that integer range.
     */
    private javax.swing.JSlider sliderTiempoMapa360Analisis;
    private javax.swing.JLabel lblRastroMapa360Analisis;
    private javax.swing.JComboBox<String> cmbRastroMapa360Analisis;
    private javax.swing.JLabel lblVelocidadMapa360Analisis;
    private javax.swing.JComboBox<String> cmbVelocidadMapa360Analisis;
    private javax.swing.JLabel lblEstadoReproductorMapa360Analisis;
    private javax.swing.JButton btnMapaResultado360Analisis;
    private javax.swing.JButton btnMapaViajes360Analisis;
    private javax.swing.JButton btnLimpiarMapa360Analisis;
    private javax.swing.JButton btnExportarMapa360Analisis;
    private javax.swing.JLabel lblEstadoMapa360Analisis;
    private javax.swing.JScrollPane scrollViajesMapa360Analisis;
    private javax.swing.JTable tablaViajesMapa360Analisis;
    private javax.swing.JScrollPane scrollEvidencias360Analisis;
    private javax.swing.JTable tablaEvidencias360Analisis;
    private javax.swing.JScrollPane scrollTecnica360Analisis;
    private javax.swing.JTable tablaTecnica360Analisis;
    private javax.swing.JPanel panelTecnica360Analisis;
    private javax.swing.JPanel panelSintesis360Analisis;
    private javax.swing.JTabbedPane tabSintesis360Analisis;
    private javax.swing.JPanel panelHallazgosDirigido360Analisis;
    private javax.swing.JButton btnHallazgoRelaciones360Analisis;
    private javax.swing.JButton btnHallazgoMapa360Analisis;
    private javax.swing.JButton btnHallazgoOrigen360Analisis;
    private javax.swing.JScrollPane scrollHallazgosDirigido360Analisis;
    private javax.swing.JTable tablaHallazgosDirigido360Analisis;
    private javax.swing.JPanel panelCronologiaDirigida360Analisis;
    private javax.swing.JButton btnCronologiaMapa360Analisis;
    private javax.swing.JScrollPane scrollCronologiaDirigida360Analisis;
    private javax.swing.JTable tablaCronologiaDirigida360Analisis;
    private javax.swing.JLabel lblEstadoSintesis360Analisis;
    private javax.swing.JScrollPane scrollComparador360Analisis;
    private javax.swing.JTable tablaComparador360Analisis;
    private javax.swing.JButton btnComparadorRelaciones360Analisis;
    private javax.swing.JButton btnComparadorMapa360Analisis;
    private javax.swing.JLabel lblAccionesComparador360Analisis;
    private javax.swing.JPanel panelComparador360Analisis;

    private javax.swing.JPanel panelPerfilPorAbonadoAnalisis;
    private javax.swing.JLabel lblEntidadPerfilAnalisis;
    private javax.swing.JComboBox<String> cmbEntidadPerfilAnalisis;
    private javax.swing.JScrollPane scrollGraficoPerfilAnalisis;
    private javax.swing.JLabel lblGraficoPerfilAnalisis;
    private javax.swing.JLabel lblGraficoContactosAnalisis;
    private javax.swing.JLabel lblGraficoGprsAnalisis;
    private javax.swing.JPanel panelPrepararAnalisis;
    private javax.swing.JComboBox<String> cmbVistaRedRelacionesAnalisis;
    /**
     * The items are Strings. getSelectedItem returns Object, or null when nothing is selected, so
     * a numeric threshold chosen here must be cast and parsed by the reader.
     */
    private javax.swing.JComboBox<String> cmbMinEventosRedRelacionesAnalisis;
    private javax.swing.JComboBox<String> cmbMaxContactosRedRelacionesAnalisis;
    private javax.swing.JCheckBox chkMostrarNexosRedRelacionesAnalisis;
    private javax.swing.JLabel lblBuscarRedRelacionesAnalisis;
    private javax.swing.JTextField txtBuscarRedRelacionesAnalisis;
    private javax.swing.JComboBox<String> cmbBuscarModoRedRelacionesAnalisis;
    private javax.swing.JButton btnBuscarRedRelacionesAnalisis;
    private javax.swing.JButton btnLimpiarBusquedaRedRelacionesAnalisis;
    private javax.swing.JLabel lblVistaRedRelacionesAnalisis;
    private javax.swing.JLabel lblMinEventosRedRelacionesAnalisis;
    private javax.swing.JLabel lblMaxContactosRedRelacionesAnalisis;
    private javax.swing.JLabel lblEstadoRedRelacionesAnalisis;
    private javax.swing.JLabel lblHerramientasSeleccionRedAnalisis;
    private javax.swing.JLabel lblHerramientasOrganizarRedAnalisis;
    private javax.swing.JLabel lblHerramientasArchivoRedAnalisis;
    private javax.swing.JLabel lblHerramientasRutaRedAnalisis;
    private javax.swing.JButton btnRedSeleccionarTodosAnalisis;
    private javax.swing.JButton btnRedLimpiarSeleccionAnalisis;
    private javax.swing.JButton btnRedEncuadrarAnalisis;
    private javax.swing.JButton btnRedZoom100Analisis;
    private javax.swing.JButton btnRedDeshacerAnalisis;
    private javax.swing.JButton btnRedRehacerAnalisis;
    private javax.swing.JButton btnRedBloquearAnalisis;
    private javax.swing.JButton btnRedLiberarBloqueosAnalisis;
    private javax.swing.JButton btnRedRestablecerSeleccionAnalisis;
    private javax.swing.JButton btnRedRestablecerTodoAnalisis;
    private javax.swing.JButton btnRedRedistribuirAnalisis;
    private javax.swing.JButton btnRedTamanoMenosAnalisis;
    private javax.swing.JButton btnRedTamanoMasAnalisis;
    private javax.swing.JButton btnRedAlinearHAnalisis;
    private javax.swing.JButton btnRedAlinearVAnalisis;
    private javax.swing.JButton btnRedDistribuirHAnalisis;
    private javax.swing.JButton btnRedDistribuirVAnalisis;
    private javax.swing.JButton btnRedMoverIzquierdaAnalisis;
    private javax.swing.JButton btnRedMoverArribaAnalisis;
    private javax.swing.JButton btnRedMoverAbajoAnalisis;
    private javax.swing.JButton btnRedMoverDerechaAnalisis;
    private javax.swing.JComboBox<String> cmbRedCaminoAnalisis;
    private javax.swing.JButton btnRedRutaAnteriorAnalisis;
    private javax.swing.JButton btnRedRutaSiguienteAnalisis;
    private javax.swing.JButton btnRedTodosCaminosAnalisis;
    private javax.swing.JButton btnRedSeleccionarCaminosAnalisis;
    private javax.swing.JButton btnRedTramoAnteriorAnalisis;
    private javax.swing.JButton btnRedTramoSiguienteAnalisis;
    private javax.swing.JButton btnRedGuardarDisposicionAnalisis;
    private javax.swing.JButton btnRedCargarDisposicionAnalisis;
    private javax.swing.JButton btnRedExportarPngAnalisis;
    private javax.swing.JButton btnRedExportarPdfAnalisis;
    private javax.swing.JButton btnRedExportarXlsxAnalisis;
    private javax.swing.JPanel panelRedRelacionesAnalisis;
    private javax.swing.JPanel panelIdentidadesTecnicasAnalisis;
    private javax.swing.JTabbedPane tabIdentidadesTecnicasAnalisis;
    private javax.swing.JPanel panelHallazgosIdentidadesTecnicasAnalisis;
    private javax.swing.JPanel panelRedIdentidadesTecnicasAnalisis;
    private javax.swing.JPanel panelRedTecContenidoAnalisis;
    private javax.swing.JPanel panelRedTecFiltrosAnalisis;
    private javax.swing.JPanel panelRedTecFiltrosPrincipalesAnalisis;
    private javax.swing.JPanel panelRedTecPaginacionAnalisis;
    private javax.swing.JLabel lblRedTecTipoAnalisis;
    private javax.swing.JComboBox<String> cmbRedTecTipoAnalisis;
    private javax.swing.JLabel lblRedTecVistaAnalisis;
    private javax.swing.JComboBox<String> cmbRedTecVistaAnalisis;
    private javax.swing.JLabel lblRedTecMinRegistrosAnalisis;
    /**
     * Like the other JComboBox<String> thresholds, the selected value arrives as text and can be
     * null with no selection.
     */
    private javax.swing.JComboBox<String> cmbRedTecMinRegistrosAnalisis;
    private javax.swing.JLabel lblRedTecMaxIdentidadesAnalisis;
    private javax.swing.JComboBox<String> cmbRedTecMaxIdentidadesAnalisis;
    private javax.swing.JLabel lblRedTecGruposPaginaAnalisis;
    /**
     * The page-size choice is text as well. A page count derived from it needs a positive parsed
     * value before dividing.
     */
    private javax.swing.JComboBox<String> cmbRedTecGruposPaginaAnalisis;
    private javax.swing.JLabel lblRedTecBuscarAnalisis;
    private javax.swing.JTextField txtRedTecBuscarAnalisis;
    private javax.swing.JComboBox<String> cmbRedTecBuscarModoAnalisis;
    private javax.swing.JButton btnRedTecBuscarAnalisis;
    private javax.swing.JButton btnRedTecLimpiarBusquedaAnalisis;
    private javax.swing.JButton btnRedTecPaginaAnteriorAnalisis;
    private javax.swing.JButton btnRedTecPaginaPrimeraAnalisis;
    private javax.swing.JLabel lblRedTecPuntosIzquierdaAnalisis;
    private javax.swing.JButton btnRedTecPaginaNumeroAnteriorAnalisis;
    private javax.swing.JButton btnRedTecPaginaNumeroActualAnalisis;
    private javax.swing.JButton btnRedTecPaginaNumeroSiguienteAnalisis;
    private javax.swing.JLabel lblRedTecPuntosDerechaAnalisis;
    private javax.swing.JButton btnRedTecPaginaUltimaAnalisis;
    private javax.swing.JLabel lblRedTecPaginaAnalisis;
    private javax.swing.JButton btnRedTecPaginaSiguienteAnalisis;
    private javax.swing.JPanel panelRedTecHerramientasAnalisis;
    private javax.swing.JPanel panelRedTecSeleccionAnalisis;
    private javax.swing.JLabel lblRedTecHerramientasSeleccionAnalisis;
    private javax.swing.JButton btnRedTecSeleccionarTodosAnalisis;
    private javax.swing.JButton btnRedTecLimpiarSeleccionAnalisis;
    private javax.swing.JButton btnRedTecEncuadrarAnalisis;
    private javax.swing.JButton btnRedTecZoom100Analisis;
    private javax.swing.JButton btnRedTecDeshacerAnalisis;
    private javax.swing.JButton btnRedTecRehacerAnalisis;
    private javax.swing.JButton btnRedTecVerReferenciasAnalisis;
    private javax.swing.JPanel panelRedTecOrganizacionAnalisis;
    private javax.swing.JLabel lblRedTecHerramientasOrganizacionAnalisis;
    private javax.swing.JButton btnRedTecBloquearAnalisis;
    private javax.swing.JButton btnRedTecLiberarBloqueosAnalisis;
    private javax.swing.JButton btnRedTecRestablecerSeleccionAnalisis;
    private javax.swing.JButton btnRedTecRestablecerTodoAnalisis;
    private javax.swing.JButton btnRedTecAlinearHAnalisis;
    private javax.swing.JButton btnRedTecAlinearVAnalisis;
    private javax.swing.JButton btnRedTecDistribuirHAnalisis;
    private javax.swing.JButton btnRedTecDistribuirVAnalisis;
    private javax.swing.JButton btnRedTecMoverIzquierdaAnalisis;
    private javax.swing.JButton btnRedTecMoverArribaAnalisis;
    private javax.swing.JButton btnRedTecMoverAbajoAnalisis;
    private javax.swing.JButton btnRedTecMoverDerechaAnalisis;
    private javax.swing.JPanel panelRedTecRutaAnalisis;
    private javax.swing.JLabel lblRedTecHerramientasRutaAnalisis;
    private javax.swing.JButton btnRedTecRutaAnteriorAnalisis;
    private javax.swing.JButton btnRedTecRutaSiguienteAnalisis;
    private javax.swing.JButton btnRedTecTramoAnteriorAnalisis;
    private javax.swing.JButton btnRedTecTramoSiguienteAnalisis;
    private javax.swing.JPanel panelRedTecArchivoAnalisis;
    private javax.swing.JLabel lblRedTecHerramientasArchivoAnalisis;
    private javax.swing.JButton btnRedTecGuardarDisposicionAnalisis;
    private javax.swing.JButton btnRedTecCargarDisposicionAnalisis;
    private javax.swing.JButton btnRedTecExportarPngAnalisis;
    private javax.swing.JButton btnRedTecExportarPdfAnalisis;
    private javax.swing.JButton btnRedTecExportarXlsxAnalisis;
    private javax.swing.JScrollPane scrollRedTecGraficoAnalisis;
    /**
     * The declared type is VeldaVik.view.PanelImagenZoomable, not JLabel, despite the lbl
     * prefix. Only that type's own API applies to this field.
     */
    private VeldaVik.view.PanelImagenZoomable lblRedTecGraficoAnalisis;
    private javax.swing.JLabel lblRedTecEstadoAnalisis;
    private javax.swing.JPanel panelRelacionesAnalisis;
    private javax.swing.JPanel panelRelacionesDirectasAnalisis;
    private javax.swing.JPanel panelResumenAnalisis;
    private javax.swing.JPanel panelSucesionesAnalisis;
    private javax.swing.JPanel panelTemporalAnalisis;
    private javax.swing.JPanel panelTimelineCruzadoAnalisis;
    private javax.swing.JPanel panelTrazabilidadForense;
    private javax.swing.JPanel panelViajesAnalisis;
    private javax.swing.JPanel panelViajesCoincidentesAnalisis;
    private javax.swing.JPanel panelPatronesViajesCoincidentesAnalisis;
    private javax.swing.JPanel panelGruposViajesCoincidentesAnalisis;
    private javax.swing.JPanel panelVisorMapa;
    private javax.swing.JScrollPane scrollAbonadosAnalisis;
    private javax.swing.JScrollPane scrollAlternanciasAnalisis;
    private javax.swing.JScrollPane scrollClustersAnalisis;
    private javax.swing.JScrollPane scrollCoincidenciasAnalisis;
    private javax.swing.JScrollPane scrollDetalleCoincidenciaAnalisis;
    private javax.swing.JScrollPane scrollBloqueDetalleCoincidenciaAnalisis;
    private javax.swing.JScrollPane scrollComparativoAnalisis;
    private javax.swing.JScrollPane scrollContactosAnalisis;
    private javax.swing.JScrollPane scrollComunicacionesTecnicaAnalisis;
    private javax.swing.JScrollPane scrollIdentidadesTecnicasAnalisis;
    private javax.swing.JScrollPane scrollGraficoContactosAnalisis;
    private javax.swing.JScrollPane scrollGraficoGprsAnalisis;
    private javax.swing.JScrollPane scrollContactosComunesAnalisis;
    private javax.swing.JScrollPane scrollContactosExclusivosAnalisis;
    private javax.swing.JScrollPane scrollCronologiaAnalisis;
    private javax.swing.JScrollPane scrollEvidenciasAnalisis;
    private javax.swing.JScrollPane scrollFiltrosAnalisis;
    private javax.swing.JScrollPane scrollFuentesOtrasAnalisis;
    private javax.swing.JScrollPane scrollGeografiaAnalisis;
    private javax.swing.JScrollPane scrollGprsAnalisis;
    private javax.swing.JScrollPane scrollHallazgosAnalisis;
    private javax.swing.JScrollPane scrollListadoMapa;
    private javax.swing.JScrollPane scrollMatrizRelacionesAnalisis;
    private javax.swing.JScrollPane scrollMonitorReproduccionMapa;
    private javax.swing.JScrollPane scrollMovilidadAnalisis;
    private javax.swing.JScrollPane scrollNexosAnalisis;
    private javax.swing.JScrollPane scrollPanelLateralAreaPrincipal;
    private javax.swing.JScrollPane scrollPanelLateralMapa;
    private javax.swing.JScrollPane scrollRelacionesDirectasAnalisis;
    private javax.swing.JScrollPane scrollResumenEspacialAnalisis;
    private javax.swing.JScrollPane scrollSucesionesAnalisis;
    private javax.swing.JScrollPane scrollViajesAnalisis;
    private javax.swing.JScrollPane scrollViajesCoincidentesAnalisis;
    private javax.swing.JScrollPane scrollPatronesViajesCoincidentesAnalisis;
    private javax.swing.JScrollPane scrollOcurrenciasPatronViajesCoincidentesAnalisis;
    private javax.swing.JScrollPane scrollGruposViajesCoincidentesAnalisis;
    private javax.swing.JSeparator sepActualizacionListadoMapa;
    private javax.swing.JSeparator sepResumenListadoMapa;
    /**
     * The same JSlider defaults apply: an int value in 0 to 100, starting at 50, unless a range is
     * configured.
     */
    private javax.swing.JSlider sliderLineaTiempo;
    private javax.swing.JTabbedPane tabActividadCruzadaAnalisis;
    private javax.swing.JTabbedPane tabPorAbonadoAnalisis;
    private javax.swing.JTabbedPane tabRelacionesAnalisis;
    private javax.swing.JTabbedPane tabReporteAnalisis;
    private javax.swing.JTabbedPane tabVistasAnalisis;
    private javax.swing.JTabbedPane tabZonasAnalisis;
    private javax.swing.JTable tablaAlternanciasAnalisis;
    private javax.swing.JTable tablaClustersAnalisis;
    private javax.swing.JTable tablaCoincidenciasAnalisis;
    private javax.swing.JTable tablaComparativoAnalisis;
    private javax.swing.JTable tablaContactosAnalisis;
    private javax.swing.JTable tablaContactosComunesAnalisis;
    private javax.swing.JTable tablaContactosExclusivosAnalisis;
    private javax.swing.JTable tablaCronologiaAnalisis;
    private javax.swing.JTable tablaEventosMapa;
    private javax.swing.JTable tablaEvidenciasAnalisis;
    private javax.swing.JTable tablaGeografiaAnalisis;
    private javax.swing.JTable tablaGprsAnalisis;
    private javax.swing.JTable tablaHallazgosAnalisis;
    private javax.swing.JTable tablaMatrizRelacionesAnalisis;
    private javax.swing.JTable tablaMovilidadAnalisis;
    private javax.swing.JTable tablaNexosAnalisis;
    private javax.swing.JTable tablaIdentidadesTecnicasAnalisis;
    private javax.swing.JTable tablaRelacionesDirectasAnalisis;
    private javax.swing.JTable tablaSucesionesAnalisis;
    private javax.swing.JTable tablaViajesAnalisis;
    private javax.swing.JTable tablaViajesCoincidentesAnalisis;
    private javax.swing.JTable tablaPatronesViajesCoincidentesAnalisis;
    private javax.swing.JTable tablaOcurrenciasPatronViajesCoincidentesAnalisis;
    private javax.swing.JTable tablaGruposViajesCoincidentesAnalisis;
    /**
     * Declaring three JToggleButton fields does not make them mutually exclusive. Forward and
     * reverse can both be selected unless they are added to a ButtonGroup or kept in step by hand.
     */
    private javax.swing.JToggleButton tglLineaTiempoDireccionAdelante;
    private javax.swing.JToggleButton tglLineaTiempoDireccionReversa;
    private javax.swing.JToggleButton tglLineaTiempoReproducirPausar;
    private javax.swing.JTextField txtAperturaHorizontal;
    private javax.swing.JTextField txtAzimut;
    private javax.swing.JTextField txtCalle;
    private javax.swing.JTextField txtDesdeAnalisis;
    private javax.swing.JTextField txtDestino;
    private javax.swing.JTextField txtEmpresaPrestataria;
    private javax.swing.JTextField txtExpediente;
    private javax.swing.JTextField txtFin;
    private javax.swing.JTextField txtHastaAnalisis;
    private javax.swing.JTextField txtIdCelda;
    private javax.swing.JTextField txtInformacionAdicional;
    private javax.swing.JTextField txtInicio;
    /**
     * Latitude and longitude are free text. The field itself imposes no numeric format and no
     * range such as -90 to 90 or -180 to 180.
     */
    private javax.swing.JTextField txtLatitud;
    private javax.swing.JTextField txtLocalidad;
    private javax.swing.JTextField txtLongitud;
    private javax.swing.JTextField txtNumero;
    private javax.swing.JTextField txtOrigen;
    private javax.swing.JTextField txtProvincia;
    private javax.swing.JTextField txtRadioCobertura;
    private javax.swing.JTextField txtRecurrenciaAnalisis;
    private javax.swing.JTextField txtVentanaTemporalAnalisis;
    /**
     * The window, repetition, minimum-entity and proximity values are typed as text. An empty or
     * non-numeric entry reaches readers unchanged.
     */
    private javax.swing.JTextField txtVentanaViajesCoincidentesAnalisis;
    private javax.swing.JTextField txtRepeticionesPatronesViajesCoincidentesAnalisis;
    private javax.swing.JTextField txtMinimoEntidadesGruposViajesCoincidentesAnalisis;
    private javax.swing.JTextField txtProximidadViajesCoincidentesAnalisis;

    // Styles a collapsible section header: bottom rule, bold title and an expanded toggle arrow.
    private void configurarCabeceraSeccionRedRelacional(
            javax.swing.JPanel panel,
            javax.swing.JLabel titulo,
            javax.swing.JToggleButton toggle,
            String textoTitulo) {
        // No argument is checked. A null panel, label or toggle throws NullPointerException at its
        // first use. For example, a null titulo fails only after the panel border has already been
        // replaced, so partial styling can remain. Like all Swing mutation, this call belongs on
        // the event dispatch thread.
        panel.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0,
                java.awt.SystemColor.controlShadow));
        // If Arial is not installed, Java maps the unknown family to the logical Dialog font. The
        // title stays bold at 16 pt, but its width and height can change. Each call creates a new
        // Font and discards the label's previous one.
        titulo.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 16));
        // JLabel accepts null and shows no text, so a null title leaves the header blank rather
        // than failing. Calling the method again on the same label overwrites the earlier title.
        titulo.setText(textoTitulo);

        // setSelected notifies any item and change listeners already registered on the toggle, but
        // it fires no ActionEvent. So a collapse handler added with addActionListener does not run
        // here, while one added with addItemListener does. This method pairs selected = true with
        // the "▼" glyph set next. Code that later flips the toggle must change the state and the
        // text together, or the arrow and the section state drift apart.
        toggle.setSelected(true);
        // The glyph is a non-ASCII character. The source must be compiled with a matching
        // encoding, such as javac -encoding UTF-8, and the button's font must contain the glyph,
        // or a replacement box is drawn. This method sets only the expanded glyph. The collapsed
        // text is not assigned here.
        toggle.setText("▼");
        // With a null border the button paints no frame and reports zero border insets, so the
        // arrow sits flush against its bounds. Whether a pressed or rollover background still
        // appears depends on the look and feel.
        toggle.setBorder(null);
        // The background shows only where the look and feel actually paints it, meaning the button
        // is opaque or its content area is filled. control keeps the toggle in the same system
        // palette as the rule drawn under the panel.
        toggle.setBackground(java.awt.SystemColor.control);
    }
}
