package Controladores;
import Herramientas.GeneradorGraficosAnalisisDirigido360;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.UniversoDatosAnalisis;
import Servicios.ServicioAnalisisBase;
import Servicios.ServicioCoincidenciasViajesAnaliticos;
import Servicios.ServicioEvidenciasCartograficasAnaliticas;
import Servicios.ServicioExploradorEntidad360;
import Servicios.ServicioMapaAnalitico;
import Servicios.ServicioMapaAnaliticoUnificado;
import Servicios.ServicioPaqueteAnalitico;
import Servicios.ServicioPatronesViajesCoincidentesAnaliticos;
import Servicios.ServicioRedRelacionalIntegradaVisual;
import Servicios.ServicioSintesisAnalisisDirigido360;
import VeldaVik.view.PanelTimelineIntegralAnalisis;
import VeldaVik.view.SelectorRedRelacionalDesdeTabla;
import VeldaVik.view.SincronizadorSeleccionAristaRedRelacional;
import VeldaVik.view.SincronizadorSeleccionRedRelacional;

import Vista_Previa.map.MapaPreviewPanel;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

// Controlador principal del modulo Analisis.
public class ControladorAnalisis {
    // ===== Estado grafico del modulo =====
    private final Component parent;
    /**
     * The container of the Analisis module, stored as passed.
     */
    private final Container contenedorModuloAnalisis;

    private final JTabbedPane tabVistas;
    private final JTabbedPane tabRelaciones;
    private final JTabbedPane tabActividadCruzada;
    private final JTabbedPane tabZonas;
    private final JTabbedPane tabPorAbonado;
    private final JTabbedPane tabReporte;

    // Controles de configuracion.
    private final JButton btnActualizar;
    private final JButton btnRestablecer;
    private final JButton btnGenerarPaquete;
    private final JComboBox<String> cmbUniversoDatos;
    private final JComboBox<String> cmbRepresentacion;
    private final JList<String> listaAbonados;
    private final JCheckBox chkTodosAbonados;
    private final JCheckBox chkSinAsignar;
    private final JList<String> listaFuentesOtras;
    private final JCheckBox chkTodasFuentesOtras;
    private final JCheckBox chkLlamadas;
    private final JCheckBox chkSms;
    private final JCheckBox chkGprs;
    private final JCheckBox chkOtros;
    private final JCheckBox chkTodoPeriodo;
    private final JTextField txtDesde;
    private final JTextField txtHasta;
    private final JComboBox<String> cmbCriterioEspacial;
    private final JTextField txtVentana;
    private final JTextField txtRecurrencia;
    private final JComboBox<String> cmbPerfilCalculo;
    private final JCheckBox chkAnalisisPatronesHorarios;
    private final JCheckBox chkAnalisisRelaciones;
    private final JCheckBox chkAnalisisContactos;
    private final JCheckBox chkAnalisisCoincidenciasTemporales;
    private final JCheckBox chkAnalisisCoincidenciasEspaciales;
    private final JCheckBox chkAnalisisCoincidenciasEspacioTemporales;
    private final JCheckBox chkAnalisisViajes;
    private final JCheckBox chkAnalisisIdentidadTecnica;
    private final JCheckBox chkAnalisisPerfilesHallazgos;
    private final JCheckBox chkAnalisisRedMultirrelacional;
    private final JLabel lblContexto;
    private final JLabel lblEstadoFiltros;
    private final JLabel lblResumen;
    private final JLabel lblTemporal;
    private final JLabel lblRedRelaciones;
    /**
     * The network currently shown is null until one is built. The two state strings start empty
     * rather than null.
     */
    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;
    private String estadoBaseRedRelacionalVisual = "";
    private String estadoRutaRedRelacionalVisual = "";
    private String claveNodoRedRelacionalSeleccionado;
    private final SincronizadorSeleccionRedRelacional sincronizadorSeleccionRedRelacional;
    private final SincronizadorSeleccionAristaRedRelacional sincronizadorSeleccionAristaRedRelacional;
    private final SelectorRedRelacionalDesdeTabla selectorRedRelacionalDesdeTabla;
    /**
     * Starts false both here and in the constructor.
     */
    private boolean sincronizandoSeleccionRedRelacional;
    private final JEditorPane lblDetalleCoincidencia;
    private final JLabel lblDetalleAlternancia;
    private final MapaPreviewPanel mapaAnalitico;
    private final MapaPreviewPanel mapaCoincidencia;

    // ===== Mapa de calor espacial de resultados =====
    private JLabel lblResumenEspacial = null;
    /**
     * The spatial heat-map components start null, and the constructor sets them to null again, so
     * they are still null after construction.
     */
    private MapaPreviewPanel mapaCalorEspacial = null;
    private JLabel lblContextoMapaCalorEspacial = null;


    // ===== Perfil analitico visual de selector unico =====
    private JComboBox<String> cmbEntidadPerfilVisual = null;
    private JLabel lblGraficoPerfilVisual = null;
    private JLabel lblGraficoContactosVisual = null;
    private JLabel lblGraficoGprsVisual = null;
    private JLabel lblGraficoTecnicaVisual = null;
    private JLabel lblGraficosDirigidos360Visual = null;
    /**
     * Handle of the background chart task for the 360 view, null while no task has been started.
     * The revision counter below it starts at 0 and the selector update flag starts false.
     */
    private SwingWorker<GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360, Void> tareaGraficosDirigidos360 = null;
    private long revisionGraficosDirigidos360 = 0L;
    private boolean actualizandoSelectorPerfilVisual = false;

    // Tablas por trabajo de investigacion.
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
    private final JCheckBox chkMovilidadRelevante;
    private final JCheckBox chkMovilidadLocal;
    private final JCheckBox chkMicrocambiosMovilidad;
    private final JTable tablaClusters;
    private final JTable tablaGprs;
    private final JTable tablaComparativo;

    // Consulta 360.
    private final JTextField txtConsulta360;
    private final JComboBox<String> cmbModo360;
    private final JComboBox<String> cmbProfundidadRed360;
    private final JTextField txtVentana360;
    private final JButton btnBuscar360;
    private final JButton btnRestablecer360;
    private final JComboBox<String> cmbResultado360;
    private final JButton btnVerRed360;
    private final JTable tablaExplorador360;
    private final JTable tablaRelaciones360;
    private final JButton btnSeleccionarTodoRed360;
    private final JTable tablaComparador360;

    /**
     * Stores every component as passed and builds the services. All result state starts empty or
     * null, and no background task is running when the constructor returns.
     */
    public ControladorAnalisis(Component parent, Container contenedorModuloAnalisis, JTabbedPane tabVistas,
            JTabbedPane tabRelaciones, JTabbedPane tabActividadCruzada, JTabbedPane tabZonas, JTabbedPane tabPorAbonado,
            JTabbedPane tabReporte, JButton btnActualizar, JButton btnRestablecer, JButton btnGenerarPaquete,
            JComboBox<String> cmbUniversoDatos, JComboBox<String> cmbRepresentacion, JList<String> listaAbonados,
            JCheckBox chkTodosAbonados, JCheckBox chkSinAsignar, JList<String> listaFuentesOtras,
            JCheckBox chkTodasFuentesOtras, JCheckBox chkLlamadas, JCheckBox chkSms, JCheckBox chkGprs,
            JCheckBox chkOtros, JCheckBox chkTodoPeriodo, JTextField txtDesde, JTextField txtHasta,
            JComboBox<String> cmbCriterioEspacial, JTextField txtVentana, JTextField txtRecurrencia,
            JComboBox<String> cmbPerfilCalculo, JCheckBox chkAnalisisPatronesHorarios, JCheckBox chkAnalisisRelaciones,
            JCheckBox chkAnalisisContactos, JCheckBox chkAnalisisCoincidenciasTemporales,
            JCheckBox chkAnalisisCoincidenciasEspaciales, JCheckBox chkAnalisisCoincidenciasEspacioTemporales,
            JCheckBox chkAnalisisViajes, JCheckBox chkAnalisisIdentidadTecnica, JCheckBox chkAnalisisPerfilesHallazgos,
            JCheckBox chkAnalisisRedMultirrelacional, JLabel lblContexto, JLabel lblEstadoFiltros, JLabel lblResumen,
            JLabel lblTemporal, JLabel lblRedRelaciones, JEditorPane lblDetalleCoincidencia,
            JLabel lblDetalleAlternancia, MapaPreviewPanel mapaAnalitico, MapaPreviewPanel mapaCoincidencia,
            JTable tablaContactos, JTable tablaRelacionesDirectas, JTable tablaContactosComunes,
            JTable tablaContactosExclusivos, JTable tablaNexos, JComboBox<String> cmbMetricaMatriz, JTable tablaMatriz,
            JTable tablaGeografia, JTable tablaViajes, JTable tablaMovilidad, JCheckBox chkMovilidadRelevante,
            JCheckBox chkMovilidadLocal, JCheckBox chkMicrocambiosMovilidad, JTable tablaClusters, JTable tablaGprs,
            JTable tablaComparativo, JTextField txtConsulta360, JComboBox<String> cmbModo360,
            JComboBox<String> cmbProfundidadRed360, JTextField txtVentana360, JButton btnBuscar360,
            JButton btnRestablecer360, JComboBox<String> cmbResultado360, JButton btnVerRed360,
            JTable tablaExplorador360, JTable tablaRelaciones360, JButton btnSeleccionarTodoRed360,
            JButton btnLimpiarSeleccionRed360, JTable tablaTiempo360, JTable tablaMovilidad360, JTable tablaTecnica360,
            JTable tablaComparador360, JButton btnComparadorRelaciones360, JButton btnComparadorMapa360,
            JTable tablaHallazgosDirigido360, JTable tablaCronologiaDirigida360, JButton btnHallazgoRelaciones360,
            JButton btnHallazgoMapa360, JButton btnHallazgoOrigen360, JButton btnCronologiaMapa360,
            JLabel lblEstadoSintesis360, JTabbedPane tabVistas360, JLabel lblRed360, JButton btnVerMapa360,
            MapaPreviewPanel mapaDirigido360, JButton btnMapaResultado360, JButton btnMapaViajes360,
            JButton btnLimpiarMapa360, JLabel lblEstadoMapa360, JTable tablaViajesMapa360, JTable tablaEvidencias360,
            JLabel lblEstadoDirigido360, JCheckBox chkGeneral360, JCheckBox chkOtrasFuentes360,
            JCheckBox chkTodasFuentes360, JList<String> listaFuentes360,
            PanelTimelineIntegralAnalisis panelTimelineIntegral, JTable tablaSucesiones, JTable tablaCoincidencias,
            JTable tablaAlternancias, JTable tablaEvidencias, JTable tablaHallazgos, JTable tablaCronologia,
            JButton btnAyudaVista, JButton btnVerEventos, JButton btnVerEnMapa, JButton btnIncorporarReporte,
            JButton btnQuitarReporte, AccionesAnalisisMapa accionesMapa) {
        this.parent = parent;
        this.contenedorModuloAnalisis = contenedorModuloAnalisis;
        this.tabVistas = tabVistas;
        this.tabRelaciones = tabRelaciones;
        this.tabActividadCruzada = tabActividadCruzada;
        this.tabZonas = tabZonas;
        this.tabPorAbonado = tabPorAbonado;
        this.tabReporte = tabReporte;
        this.btnActualizar = btnActualizar;
        this.btnRestablecer = btnRestablecer;
        this.btnGenerarPaquete = btnGenerarPaquete;
        this.cmbUniversoDatos = cmbUniversoDatos;
        this.cmbRepresentacion = cmbRepresentacion;
        this.listaAbonados = listaAbonados;
        this.chkTodosAbonados = chkTodosAbonados;
        this.chkSinAsignar = chkSinAsignar;
        this.listaFuentesOtras = listaFuentesOtras;
        this.chkTodasFuentesOtras = chkTodasFuentesOtras;
        this.chkLlamadas = chkLlamadas;
        this.chkSms = chkSms;
        this.chkGprs = chkGprs;
        this.chkOtros = chkOtros;
        this.chkTodoPeriodo = chkTodoPeriodo;
        this.txtDesde = txtDesde;
        this.txtHasta = txtHasta;
        this.cmbCriterioEspacial = cmbCriterioEspacial;
        this.txtVentana = txtVentana;
        this.txtRecurrencia = txtRecurrencia;
        this.cmbPerfilCalculo = cmbPerfilCalculo;
        this.chkAnalisisPatronesHorarios = chkAnalisisPatronesHorarios;
        this.chkAnalisisRelaciones = chkAnalisisRelaciones;
        this.chkAnalisisContactos = chkAnalisisContactos;
        this.chkAnalisisCoincidenciasTemporales = chkAnalisisCoincidenciasTemporales;
        this.chkAnalisisCoincidenciasEspaciales = chkAnalisisCoincidenciasEspaciales;
        this.chkAnalisisCoincidenciasEspacioTemporales = chkAnalisisCoincidenciasEspacioTemporales;
        this.chkAnalisisViajes = chkAnalisisViajes;
        this.chkAnalisisIdentidadTecnica = chkAnalisisIdentidadTecnica;
        this.chkAnalisisPerfilesHallazgos = chkAnalisisPerfilesHallazgos;
        this.chkAnalisisRedMultirrelacional = chkAnalisisRedMultirrelacional;
        this.lblContexto = lblContexto;
        this.lblEstadoFiltros = lblEstadoFiltros;
        this.lblResumen = lblResumen;
        this.lblTemporal = lblTemporal;
        this.lblRedRelaciones = lblRedRelaciones;
        this.lblDetalleCoincidencia = lblDetalleCoincidencia;
        this.lblDetalleAlternancia = lblDetalleAlternancia;
        this.mapaAnalitico = mapaAnalitico;
        this.mapaCoincidencia = mapaCoincidencia;
        this.tablaContactos = tablaContactos;
        this.tablaRelacionesDirectas = tablaRelacionesDirectas;
        this.tablaContactosComunes = tablaContactosComunes;
        this.tablaContactosExclusivos = tablaContactosExclusivos;
        this.tablaNexos = tablaNexos;
        this.cmbMetricaMatriz = cmbMetricaMatriz;
        this.tablaMatriz = tablaMatriz;
        this.tablaGeografia = tablaGeografia;
        this.tablaViajes = tablaViajes;
        this.tablaMovilidad = tablaMovilidad;
        this.chkMovilidadRelevante = chkMovilidadRelevante;
        this.chkMovilidadLocal = chkMovilidadLocal;
        this.chkMicrocambiosMovilidad = chkMicrocambiosMovilidad;
        this.tablaClusters = tablaClusters;
        this.tablaGprs = tablaGprs;
        this.tablaComparativo = tablaComparativo;
        this.txtConsulta360 = txtConsulta360;
        this.cmbModo360 = cmbModo360;
        this.cmbProfundidadRed360 = cmbProfundidadRed360;
        this.txtVentana360 = txtVentana360;
        this.btnBuscar360 = btnBuscar360;
        this.btnRestablecer360 = btnRestablecer360;
        this.cmbResultado360 = cmbResultado360;
        this.btnVerRed360 = btnVerRed360;
        this.tablaExplorador360 = tablaExplorador360;
        this.tablaRelaciones360 = tablaRelaciones360;
        this.btnSeleccionarTodoRed360 = btnSeleccionarTodoRed360;
        this.btnLimpiarSeleccionRed360 = btnLimpiarSeleccionRed360;
        this.tablaTiempo360 = tablaTiempo360;
        this.tablaMovilidad360 = tablaMovilidad360;
        this.tablaTecnica360 = tablaTecnica360;
        this.tablaComparador360 = tablaComparador360;
        this.btnComparadorRelaciones360 = btnComparadorRelaciones360;
        this.btnComparadorMapa360 = btnComparadorMapa360;
        this.tablaHallazgosDirigido360 = tablaHallazgosDirigido360;
        this.tablaCronologiaDirigida360 = tablaCronologiaDirigida360;
        this.btnHallazgoRelaciones360 = btnHallazgoRelaciones360;
        this.btnHallazgoMapa360 = btnHallazgoMapa360;
        this.btnHallazgoOrigen360 = btnHallazgoOrigen360;
        this.btnCronologiaMapa360 = btnCronologiaMapa360;
        this.lblEstadoSintesis360 = lblEstadoSintesis360;
        this.tabVistas360 = tabVistas360;
        this.lblRed360 = lblRed360;
        this.btnVerMapa360 = btnVerMapa360;
        this.mapaDirigido360 = mapaDirigido360;
        this.btnMapaResultado360 = btnMapaResultado360;
        this.btnMapaViajes360 = btnMapaViajes360;
        this.btnLimpiarMapa360 = btnLimpiarMapa360;
        this.lblEstadoMapa360 = lblEstadoMapa360;
        this.tablaViajesMapa360 = tablaViajesMapa360;
        this.tablaEvidencias360 = tablaEvidencias360;
        this.lblEstadoDirigido360 = lblEstadoDirigido360;
        this.chkGeneral360 = chkGeneral360;
        this.chkOtrasFuentes360 = chkOtrasFuentes360;
        this.chkTodasFuentes360 = chkTodasFuentes360;
        this.listaFuentes360 = listaFuentes360;
        this.panelTimelineIntegral = panelTimelineIntegral;
        this.tablaSucesiones = tablaSucesiones;
        this.tablaCoincidencias = tablaCoincidencias;
        this.tablaAlternancias = tablaAlternancias;
        this.tablaEvidencias = tablaEvidencias;
        this.tablaHallazgos = tablaHallazgos;
        this.tablaCronologia = tablaCronologia;
        // Reenvia la seleccion del timeline integral al controlador.
        if (this.panelTimelineIntegral != null) {
            // The listener is attached before the buttons, services and result collections below
            // are assigned. A callback that reached the controller before the constructor returns
            // would find those fields still unset. The anonymous class also keeps a reference to
            // this controller for as long as the panel holds the listener.
            this.panelTimelineIntegral.setListener(new PanelTimelineIntegralAnalisis.Listener() {
                @Override
                public void intervaloSeleccionado(PanelTimelineIntegralAnalisis.SeleccionTimeline seleccion) {
                    ControladorAnalisis.this.seleccionarIntervaloTimeline(seleccion);
                }

                @Override
                public void seleccionLimpiada() {
                    ControladorAnalisis.this.limpiarSeleccionTimeline();
                }
            });
        }
        this.btnAyudaVista = btnAyudaVista;
        this.btnVerEventos = btnVerEventos;
        this.btnVerEnMapa = btnVerEnMapa;
        this.btnIncorporarReporte = btnIncorporarReporte;
        this.btnQuitarReporte = btnQuitarReporte;
        this.accionesMapa = accionesMapa;
        // These assignments repeat the field initializers and run after them, so these are the
        // values in effect once construction ends. A change to a starting value has to be made
        // here as well as at the declaration.
        lblResumenEspacial = null;
        mapaCalorEspacial = null;
        lblContextoMapaCalorEspacial = null;
        cmbEntidadPerfilVisual = null;
        lblGraficoPerfilVisual = null;
        lblGraficoContactosVisual = null;
        lblGraficoGprsVisual = null;
        lblGraficoTecnicaVisual = null;
        lblGraficosDirigidos360Visual = null;
        tareaGraficosDirigidos360 = null;
        revisionGraficosDirigidos360 = 0L;
        actualizandoSelectorPerfilVisual = false;
        // Each controller builds its own service instances. This constructor shares none of them
        // with any other object.
        servicioAnalisis = new ServicioAnalisisBase();
        servicioCoincidenciasViajes = new ServicioCoincidenciasViajesAnaliticos();
        servicioPatronesViajesCoincidentes = new ServicioPatronesViajesCoincidentesAnaliticos();
        servicioEvidencias = new ServicioEvidenciasCartograficasAnaliticas();
        servicioMapaAnalitico = new ServicioMapaAnalitico();
        servicioMapaAnaliticoUnificado = new ServicioMapaAnaliticoUnificado();
        servicioRedRelacionalVisual = new ServicioRedRelacionalIntegradaVisual();
        servicioPaquete = new ServicioPaqueteAnalitico();
        servicioExplorador360 = new ServicioExploradorEntidad360();
        servicioSintesisDirigido360 = new ServicioSintesisAnalisisDirigido360();
        // The displayed-result lists start empty rather than null, so before the first analysis
        // they can be read and simply hold no rows.
        evidenciasMostradas = new ArrayList<>();
        viajesMovilidadMostrados = new ArrayList<>();
        transicionesMovilidadMostradas = new ArrayList<>();
        viajesMovilidadUnificadosMostrados = new ArrayList<>();
        viajesCoincidentesMostrados = new ArrayList<>();
        // The last coincident-trip result starts null, while the lists that go with it start
        // empty.
        ultimoResultadoViajesCoincidentesVisual = null;
        patronesViajesCoincidentesMostrados = new ArrayList<>();
        ocurrenciasPatronViajesCoincidentesMostradas = new ArrayList<>();
        viajesCoincidentesVistaAcotada = false;
        transicionesMovilidadUnificadasMostradas = new ArrayList<>();
        coincidenciasUnificadasMostradas = new ArrayList<>();
        clustersUnificadosMostrados = new ArrayList<>();
        hallazgosUnificadosMostrados = new ArrayList<>();
        seleccionCartograficaActual = null;
        entidadesDisponibles = new ArrayList<>();
        fuentesOtrasDisponibles = new ArrayList<>();
        fuentes360Disponibles = new ArrayList<>();
        // No analysis has run yet, so the last results stay null. The last data universe is the
        // exception: it starts at LLAMADAS_SMS_GPRS rather than null.
        ultimoResultado = null;
        ultimoResultadoUnificado = null;
        ultimoResumenUnificado = null;
        ultimoUniversoDatos = UniversoDatosAnalisis.LLAMADAS_SMS_GPRS;
        tareaActual = null;
        tareaRedRelacionalVisual = null;
        revisionRedRelacionalVisual = 0L;
        fuenteCacheRedRelacionalVisual = null;
        cacheRedRelacionalVisualCompleta = null;
        // The relational network state is reset to the same values as its declarations: no visible
        // network, empty state strings and no selected node key. Both places must stay in step.
        redVisibleRelacionalVisual = null;
        estadoBaseRedRelacionalVisual = "";
        estadoRutaRedRelacionalVisual = "";
        claveNodoRedRelacionalSeleccionado = null;
        sincronizadorSeleccionRedRelacional = new SincronizadorSeleccionRedRelacional();
        sincronizadorSeleccionAristaRedRelacional = new SincronizadorSeleccionAristaRedRelacional();
        selectorRedRelacionalDesdeTabla = new SelectorRedRelacionalDesdeTabla();
        sincronizandoSeleccionRedRelacional = false;
        tareaPaquete = null;
        tareaMapaUnificado = null;
        tareaSincronizacionTimeline = null;
        tareaExplorador360 = null;
        ultimoExplorador360 = null;
        // The per-row maps are LinkedHashMap, so iterating them follows the order in which rows
        // were added.
        aristasRed360PorFila = new LinkedHashMap<>();
        viajes360PorFila = new LinkedHashMap<>();
        viajesMapa360PorFila = new LinkedHashMap<>();
        comparaciones360PorFila = new LinkedHashMap<>();
        tiposComparacion360PorFila = new LinkedHashMap<>();
        comparacionesRelaciones360PorFila = new LinkedHashMap<>();
        tiposRelacionesComparacion360PorFila = new LinkedHashMap<>();
        contactosRelaciones360PorFila = new LinkedHashMap<>();
        hallazgosDirigidos360PorFila = new LinkedHashMap<>();
        cronologiaDirigida360PorFila = new LinkedHashMap<>();
        referencias360PorFila = new LinkedHashMap<>();
        // Unlike the other last results, the directed 360 synthesis starts as an empty object
        // instead of null.
        ultimaSintesisDirigida360 = new ResultadoSintesisDirigida360();
        sincronizandoSeleccionViaje360 = false;
        // Each task handle starts null and each revision counter starts at 0, so no map or
        // timeline work is pending after construction.
        tareaMapa360 = null;
        revisionMapa360 = 0L;
        revisionMapaUnificado = 0L;
        revisionSincronizacionTimeline = 0L;
        limpiandoSeleccionEspacialPorCambioVista = false;
        // The state flags start false and the stale-result reason starts empty, so the first
        // result is not marked out of date.
        actualizandoControlesInternamente = false;
        operacionEnCurso = false;
        revisionDatosFuente = 0L;
        resultadoAnaliticoDesactualizado = false;
        motivoResultadoAnaliticoDesactualizado = "";
        // With a null monitor and a start time of 0, no calculation is being timed when the
        // controller is built.
        monitorCalculoAnalisis = null;
        inicioCalculoAnalisisMillis = 0L;
    }
}
