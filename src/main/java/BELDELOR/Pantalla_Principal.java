package BELDELOR;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import Controladores.CompatibilidadReferenciaOtrasFuentes;
import Controladores.ControladorAnalisis;
import Controladores.ControladorExportacionMapaCalorAnalitico;
import Controladores.ControladorGestionManualEventosAbonados;
import Controladores.ControladorMapa360Integrado;
import Controladores.ControladorRedIdentidadTecnicaIntegrada;
import Controladores.ControladorTabsAbonados;
import Renvatix.ExportadorKMZ;
import Renvatix.ExportadorXLSX;
import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Herramientas.EstiloBotonDesplegableBELDELOR;
import Herramientas.EstiloTablaGlobalBELDELOR;
import Herramientas.TemaVisual;
import Mibelio.ImportadorCarpetaAudio;
import Mibelio.ImportadorCarpetaCD;
import Mibelio.ImportadorCarpetaGenerica;
import Mibelio.ImportadorCarpetaSMS;
import Mibelio.ImportadorSMS;
import Mibelio.ImportadorTXT;
import Mibelio.ImportadorXLSX;
import Mibelio.ServicioImportacionCarpetas;
import Modelo.ContextoLoteImportacion;
import Servicios.GestorBasesLocales;
import Servicios.ServicioAuditoria;
import Servicios.ServicioBuscarReemplazarSQLite;
import Servicios.ServicioBusquedaAvanzada;
import Servicios.ServicioBusquedaTabla;
import Servicios.ServicioCapturaMapa;
import Servicios.ServicioEdicionCentralizadaEventosAbonados;
import Servicios.ServicioEventos;
import Servicios.ServicioExportacionDetalleRepresentacionesMapa;
import Servicios.ServicioExportacionKMZAbonados;
import Servicios.ServicioFiltroMultipleAnalitico;
import Servicios.ServicioGeneracionPaqueteForense;
import Servicios.ServicioGrabacionMapa;
import Servicios.ServicioImportacionLibroBeldelorXLSXStreaming;
import Servicios.ServicioModoForense;
import Servicios.ServicioRecuperacionForense15DX;
import Servicios.ServicioSeleccionExportacion;
import Servicios.ServicioSincronizacionMapa;
import Servicios.ServicioTabla;
import Servicios.ServicioTrazabilidadExportacionForense;
import Servicios.ServicioTrazabilidadImportacionForense;
import Servicios.ServicioValidacionEventos;
import Servicios.ServicioValidacionExportacion;

import ZallaNor.VentanaMonitorExportacion;
import ValdeTor.VentanaMonitorImportaciones;

import PelbeVel.PanelOtrasFuentes;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class Pantalla_Principal extends JFrame {

    Antena Antena1 = new Antena();

    
     
    private Timer t;

    private static final class ResultadoSincronizacionTimelineTabla {
        private final JTable tabla;
        private final List<Integer> filasModelo;
        private final long idAbonado;
        private final int solicitados;

        private ResultadoSincronizacionTimelineTabla(JTable tabla, List<Integer> filasModelo, long idAbonado,
                int solicitados) {
            this.tabla = tabla;
            // A null list becomes an empty list. Otherwise the rows are copied, so later changes
            // to the caller's list do not affect this result.
            this.filasModelo = filasModelo == null ? Collections.emptyList() : new ArrayList<>(filasModelo);
            this.idAbonado = idAbonado;
            // A negative request count is stored as 0.
            this.solicitados = Math.max(0, solicitados);
        }
    }

    // =========================================================
    // DEPENDENCIAS DE VISTA, SERVICIOS E MIBELIO
    // =========================================================

    private JCheckBox chkColorDinamico;
    private JComboBox<String> cmbColorFijo;

    private JButton btnRefresh;
    private JLabel lblContextoAnalisis;

    private PanelOtrasFuentes panelOtrasFuentes;
    private javax.swing.JScrollPane scrollFiltrosAnalisis;

    private ServicioEventos servicioEventos;
    private ServicioTabla servicioTabla;
    private ServicioValidacionEventos servicioValidacionEventos;
    private ServicioBusquedaTabla servicioBusquedaTabla;
    private ServicioBusquedaAvanzada servicioBusquedaAvanzada;
    private ServicioBuscarReemplazarSQLite servicioBuscarReemplazarSQLite;
    private ServicioImportacionCarpetas servicioImportacionCarpetas;
    private ServicioImportacionLibroBeldelorXLSXStreaming servicioImportacionLibroBeldelorXLSXStreaming;
    private ServicioValidacionExportacion servicioValidacionExportacion;
    private ServicioAuditoria servicioAuditoria;
    private ServicioModoForense servicioModoForense;
    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;
    private ServicioTrazabilidadExportacionForense servicioTrazabilidadExportacionForense;
    private ServicioGeneracionPaqueteForense servicioGeneracionPaqueteForense;
    /**
     * This flag is volatile because it is read and written from more than one thread.
     */
    private volatile boolean emisionForenseEnCurso = false;
    private ControladorTabsAbonados controladorTabsAbonados;
    /**
     * This flag is volatile so a write from a worker thread becomes visible to the event thread.
     */
    private volatile boolean controladorTabsAbonadosInicializado;
    private ControladorAnalisis controladorAnalisis;
    private SwingWorker<ResultadoSincronizacionTimelineTabla, Void> tareaSincronizacionTimelineTabla;
    private long revisionSincronizacionTimelineTabla;
    private ControladorMapa360Integrado controladorMapa360Integrado;
    private ControladorExportacionMapaCalorAnalitico controladorExportacionMapaCalorAnalitico;
    private ControladorRedIdentidadTecnicaIntegrada controladorRedIdentidadesTecnicasIntegrada;
    private final java.util.List<FilaIdentidadTecnicaVista> filasIdentidadTecnicaVista = new java.util.ArrayList<>();

    /**
     * This is an immutable row of preformatted display strings, plus the query that produced them.
     */
    private static final class FilaIdentidadTecnicaVista {
        private final String id;
        private final String hallazgo;
        private final String criterio;
        private final String entidades;
        private final String cantidad;
        private final String registros;
        private final String repositorios;
        private final String primera;
        private final String ultima;
        private final String referencias;
        private final Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas consulta;

        private FilaIdentidadTecnicaVista(String id, String hallazgo, String criterio, String entidades,
                String cantidad, String registros, String repositorios, String primera, String ultima,
                String referencias, Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas consulta) {
            this.id = id;
            this.hallazgo = hallazgo;
            this.criterio = criterio;
            this.entidades = entidades;
            this.cantidad = cantidad;
            this.registros = registros;
            this.repositorios = repositorios;
            this.primera = primera;
            this.ultima = ultima;
            this.referencias = referencias;
            this.consulta = consulta;
        }
    }
    private final ServicioFiltroMultipleAnalitico servicioFiltroMultipleAnalitico =
            new ServicioFiltroMultipleAnalitico();
    /**
     * Weak keys mean this set never keeps a table alive. A table drops out once nothing else
     * references it.
     */
    private final java.util.Set<javax.swing.JTable> tablasFiltradasBusquedaAnalitica =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    private javax.swing.Timer temporizadorBusquedaVistaAnalisis;
    private javax.swing.SwingWorker<ServicioFiltroMultipleAnalitico.Preparacion, Void>
            tareaFiltroVistaAnalisis;
    private long revisionFiltroVistaAnalisis = 0L;
    /**
     * The pattern is day/month/year with a 24-hour clock and seconds. DateTimeFormatter is
     * immutable, so one shared static instance is enough.
     */
    private static final DateTimeFormatter FMT_IDENTIDAD_TECNICA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private ControladorGestionManualEventosAbonados controladorGestionManualEventosAbonados;
    private ServicioEdicionCentralizadaEventosAbonados servicioEdicionCentralizadaEventosAbonados;
    private ServicioExportacionKMZAbonados servicioExportacionKMZAbonados;
    private ServicioSincronizacionMapa servicioSincronizacionMapa;
    private ServicioCapturaMapa servicioCapturaMapa;
    private ServicioExportacionDetalleRepresentacionesMapa servicioExportacionDetalleRepresentacionesMapa;
    private ServicioGrabacionMapa servicioGrabacionMapa;
    /** Alcance seleccionado durante la última exportación KMZ desde la pestaña de abonados. */
    private ServicioSeleccionExportacion.AlcanceFilas ultimoAlcanceFilasPestanaKMZ;
    private ControladorTabsAbonados.SeleccionEvento seleccionEventoAreaCarga;

    private ImportadorTXT importadorTXT;
    private ImportadorSMS importadorSMS;
    private ImportadorCarpetaAudio importadorCarpetaAudio;
    private ImportadorCarpetaSMS importadorCarpetaSMS;
    private ImportadorCarpetaCD importadorCarpetaCD;
    private ImportadorCarpetaGenerica importadorCarpetaGenerica;
    private ImportadorXLSX importadorXLSX;

    private ContextoLoteImportacion contextoLoteImportacionActivo;
    private volatile boolean redireccionSemanticaAOtrasFuentes;
    private VentanaMonitorImportaciones ventanaMonitorImportaciones;
    /**
     * Both sets compare import contexts by reference, not equals. Two distinct contexts with equal
     * contents are tracked separately.
     */
    private final java.util.Set<ContextoLoteImportacion> validacionesFinalesForensesEnCurso =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final java.util.Set<ContextoLoteImportacion> validacionesFinalesForensesCompletadas =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    private ExportadorKMZ exportadorKMZ;
    private ExportadorXLSX exportadorXLSX;

    // =========================================================
    // ESTADOS DE VISTA
    // =========================================================

 
    private boolean busquedaActiva = false;
    private JTable tablaBusquedaActiva;
    private javax.swing.SwingWorker<?, ?> tareaBusquedaOperativa;

    private boolean sincronizandoSeleccionVistaPrevia = false;

    private boolean dragAndDropInicializado = false;

    // =========================================================
    // MONITOR DE EXPORTACIÓN Y MODO FORENSE
    // =========================================================

    /** Tiempo que el indicador de éxito permanece antes de volver al estado neutro. */
    private static final int DEMORA_RESET_EXPORTACION_EXITOSA_MS   = 10_000;

    /** Tiempo para exportaciones canceladas o fallidas. */
    private static final int DEMORA_RESET_EXPORTACION_CANCELADA_MS = 4_000;

    /** Temporizador del reinicio del monitor de exportación. */
    private javax.swing.Timer temporizadorResetMonitorExportacion;
    private VentanaMonitorExportacion ventanaMonitorExportacion;
    /**
     * Components are keyed by reference. This map keeps each control's state from before forensic
     * mode so it can be restored.
     */
    private final java.util.Map<java.awt.Component, Boolean> estadosPreviosModoForense =
            new java.util.IdentityHashMap<>();
    private javax.swing.table.TableCellEditor editorTablaObjectAntesModoForense;
    private javax.swing.table.TableCellEditor editorTablaStringAntesModoForense;
    private javax.swing.table.TableCellEditor editorTablaNumberAntesModoForense;
    private javax.swing.table.TableCellEditor editorTablaBooleanAntesModoForense;
    private boolean estadoBaseModoForenseCapturado;

    private static final String MSJ_CSV_URL =
            "https://docs.google.com/spreadsheets/d/e/PLACEHOLDER_ID/pub?gid=0&single=true&output=csv";

    /**
     * These values are in milliseconds: 10 s, 5 s and 30 s.
     */
    private static final int DURACION_LICENCIA_MS = 10000;
    private static final int PAUSA_ENTRE_MSJS_MS  = 5000;
    private static final int DURACION_MSJ_REMOTO_MS = 30000;

    /** Grupo lógico de los elementos del menú Modo visual. */
    private final javax.swing.ButtonGroup grupoMenuModoVisual = new javax.swing.ButtonGroup();

    // =========================================================
    // CONSTRUCTOR PRINCIPAL
    // =========================================================

    public Pantalla_Principal() throws ClassNotFoundException{
        // Arranca fuera del modo de consulta histórica forense.
        ConexionSQLite.establecerModoConsultaHistoricaForense(false);
        // Pending recovery has to finish before anything else touches the database. An IOException
        // here aborts the constructor, so no window is ever built over a base in doubt.
        try { ServicioRecuperacionForense15DX.completarRecuperacionPendienteAlInicio(); }
        catch (java.io.IOException ex) { throw new IllegalStateException("La recuperación anterior requiere revisión antes de continuar.", ex); }
        atenderInventarioInterrumpidoAlArrancar15DX();
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        // This must run before the lines below, which dereference scrollFiltrosAnalisis,
        // lblContextoAnalisis and btnRefresh.
        initComponents();
        configurarDistribucionLineaTiempoMapa();
        // Each wheel or arrow step scrolls 24 pixels instead of the default 1, which would be too
        // slow on a tall filter panel.
        scrollFiltrosAnalisis.getVerticalScrollBar().setUnitIncrement(24);
        // The tooltip follows every later change of the label text. Text set before this listener
        // was added is not copied until the next change.
        lblContextoAnalisis.addPropertyChangeListener("text", evento ->
                lblContextoAnalisis.setToolTipText(lblContextoAnalisis.getText()));
        configurarCierreAplicacionControlado();
        inicializarMonitorExportacionEstado();
        normalizarDisenoPanelesAreaPrincipal();
        inicializarPanelesDesplegablesAreaPrincipal();
        inicializarSeccionesPanelRedRelacional();
        inicializarScrollHerramientasRedRelacional();

        // ── Tooltips de texto ──
        btnRefresh.setToolTipText("Actualizar la tabla y reconstruir las pestañas de abonados.");
        inicializarSelectorModoVisualMenu();

        inicializarVistaPreviaMapa();
        inicializarSincronizacionMapaDiferida();
        // Aplicar el modo visual guardado e instalar el estilo tabular global.
        AjustesUsuario ajustes = AjustesManager.cargar();
        TemaVisual.aplicar(ajustes.getModoVisual(), this);
        EstiloTablaGlobalBELDELOR.instalar(this);

        aplicarVisibilidadPanelesDesdeAjustes(ajustes);
        aplicarHabilitacionModulosDesdeLicencia(ajustes);
        aplicarFondoLimpioMonitorReproduccionMapa();
        actualizarEstadoVisualReproduccionMapa();
        actualizarAlturaPanelLateralAreaPrincipal();
        // The Safe getter is used so the startup log line is written even when the setting was
        // never stored.
        System.out.println("[UI] VP_MAPA leído al inicio=" + ajustes.isVpMapaHabilitadoSafe());

        // --- Asegurar carpeta de soporte del usuario ---
        String home = System.getProperty("user.home");
        String carpetaUsuario = home + File.separator + "BELDELOR" + File.separator + "Soporte";
        File carpeta = new File(carpetaUsuario);
        // mkdirs also creates the parent folder in the user's home. The ANTENA.png copy below
        // relies on that, because Files.copy does not create missing parent directories.
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }

// --- Inicializar base de datos ---
        try {
            // Preparación en lectura-escritura antes de cualquier migración o semilla.
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            servicioModoForense = new ServicioModoForense();
            // This is decided before InicializadorBaseDatos runs. A base holding a session from
            // another forensic run is then opened read-only, and no migration or seed data is
            // written to it.
            boolean consultaHistoricaPreviaInicializacion = servicioModoForense
                    .requiereConsultaHistoricaPorSesionAjenaSinModificarBase();
            if (consultaHistoricaPreviaInicializacion) {
                ConexionSQLite.establecerModoConsultaHistoricaForense(true);
                java.util.logging.Logger.getLogger(Pantalla_Principal.class.getName()).log(
                        java.util.logging.Level.WARNING,
                        "Se omite InicializadorBaseDatos: la base contiene una sesión forense ajena y se abre sin modificarla en modo de consulta histórica.");
            } else {
                InicializadorBaseDatos.inicializar();
            // This may switch the connection to historical read-only mode after the migration. The
            // next check therefore reads the mode again instead of trusting the earlier result.
            configurarConsultaHistoricaForenseAlArranque();
            // A local identity is ensured only while the base is still writable.
            if (!ConexionSQLite.isModoConsultaHistoricaForense()) {
                GestorBasesLocales.asegurarIdentidadActiva();
            }
            servicioModoForense.registrarReanudacionAplicacionSesionActiva();
            asegurarAccesoControlesForensesAlReanudar();
            }
            // These services and importers are created on both branches, so a read-only historical
            // session still gets a full set of collaborators.
            servicioEventos = new ServicioEventos();
            servicioExportacionKMZAbonados = new ServicioExportacionKMZAbonados();
            servicioSincronizacionMapa = new ServicioSincronizacionMapa();
            servicioTabla = new ServicioTabla();
            servicioValidacionEventos = new ServicioValidacionEventos();
            servicioBusquedaTabla = new ServicioBusquedaTabla();
            servicioBusquedaAvanzada = new ServicioBusquedaAvanzada();
            servicioBuscarReemplazarSQLite = new ServicioBuscarReemplazarSQLite();
            servicioImportacionCarpetas = new ServicioImportacionCarpetas();
            servicioImportacionLibroBeldelorXLSXStreaming = new ServicioImportacionLibroBeldelorXLSXStreaming();
            servicioValidacionExportacion = new ServicioValidacionExportacion();
            servicioAuditoria = new ServicioAuditoria();
            servicioTrazabilidadImportacionForense = new ServicioTrazabilidadImportacionForense();
            servicioTrazabilidadExportacionForense = new ServicioTrazabilidadExportacionForense();
            servicioGeneracionPaqueteForense = new ServicioGeneracionPaqueteForense();
            capturarEstadoBaseControlesModoForense();
            importadorTXT = new ImportadorTXT();
            importadorSMS = new ImportadorSMS();
            importadorCarpetaAudio = new ImportadorCarpetaAudio();
            importadorCarpetaSMS = new ImportadorCarpetaSMS();
            importadorCarpetaCD = new ImportadorCarpetaCD();
            importadorCarpetaGenerica = new ImportadorCarpetaGenerica();
            importadorXLSX = new ImportadorXLSX();
            exportadorKMZ = new ExportadorKMZ();
            exportadorXLSX = new ExportadorXLSX();

            // Either the pre-check or the later configuration may have turned read-only mode on,
            // so both are tested.
            if (consultaHistoricaPreviaInicializacion || ConexionSQLite.isModoConsultaHistoricaForense()) {
                System.out.println("[DB] Base de Datos Local abierta en CONSULTA HISTÓRICA DE SOLO LECTURA:");
            } else {
                System.out.println("[DB] Base de Datos Local inicializada correctamente:");
            }
            System.out.println("[DB] " + ConexionSQLite.obtenerRutaBaseDatos());

        } catch (Exception ex) {
            System.err.println("⚠️ Error al inicializar la Base de Datos Local:");
            ex.printStackTrace();

            JOptionPane.showMessageDialog(
                this,
                "No se pudo inicializar la base de datos local de BELDELOR.\n\n" +
                "Detalle: " + ex.getMessage(),
                "BELDELOR - Error de base de datos",
                JOptionPane.ERROR_MESSAGE
            );

            throw new IllegalStateException(
                "No se puede continuar sin inicializar la Base de Datos de BELDELOR.",
                ex
            );
        }

// --- Asegurar ANTENA.png en home del usuario ---

        try {
            Path destinoIcono = Paths.get(System.getProperty("user.home") + File.separator + "BELDELOR", "ANTENA.png");

            // The icon is copied only when it is absent, so an existing file is never overwritten.
            // A missing resource or an IOException is only logged, and startup goes on without the
            // icon.
            if (!Files.exists(destinoIcono)) {
                try (java.io.InputStream in = getClass().getResourceAsStream("/Imágenes/ANTENA.png")) {
                    if (in != null) {
                        Files.copy(in, destinoIcono);
                    } else {
                        System.err.println("⚠️ No se encontró la imagen ANTENA.png en los recursos.");
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("⚠️ Error al copiar ANTENA.png al directorio del usuario.");
            e.printStackTrace();
        }
        
        panelOtrasFuentes.setManejadorTemisAbonado(this::importarArchivosAbonadoRedirigidos);
        panelOtrasFuentes.setManejadorCambioFuentes(this::notificarCambioOtrasFuentesMapaYAnalisis);
        panelOtrasFuentes.inicializarDatos();
        CompatibilidadReferenciaOtrasFuentes.instalar(panelOtrasFuentes);
        recargarFuentesOtrasMapaAsync(false);

        inicializarTabsAbonados(true);

// ---- RUEDA DE CARGA ----
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        getGlassPane().setVisible(true);

        setIconImage(getIconImage());

        ponerTextPrompt();
        aplicarRenderTabla();
        EstiloTablaGlobalBELDELOR.instalar(this);
        Antena1.setColora("8000ffff");
        // The timer fires every 10 ms once started. It is only created here.
        t = new Timer(10, accion);

        chkColorDinamico = new JCheckBox("Usar colores dinámicos según el radio de cobertura");
        // The checkbox starts selected, so the fixed-colour combo starts disabled. The combo is
        // enabled only while dynamic colours are off.
        chkColorDinamico.setSelected(true);
        cmbColorFijo = new JComboBox<>(new String[]{"Amarillo", "Azul", "Rojo", "Verde", "Gris", "Naranja"});
        cmbColorFijo.setEnabled(false);
        chkColorDinamico.addActionListener(e -> {
            cmbColorFijo.setEnabled(!chkColorDinamico.isSelected());
        });
        actualizarEncabezadosTabla();
        inicializarDragAndDrop();

// ── Reaplicar el estilo de texto/ícono a botones desplegables ──
// Se ejecuta al final del constructor, en el siguiente ciclo de eventos.
        SwingUtilities.invokeLater(() -> {
            EstiloBotonDesplegableBELDELOR.reaplicarMarcados();

            // Carga progresiva diferida de arranque
            iniciarCargaProgresivaArranque();
            actualizarIdentificacionBaseActivaEnVentana();
        });

    }
}
