/*
 * Runs a modal five-step Swing wizard that takes .xls/.xlsx files through sheet selection, row
 * structure, column-to-field mapping and interpretation rules, then validates and imports them.
 * Every step edits one shared ConfiguracionImportacionUniversal held in configuracion: a
 * sincronizar method copies each step's tables into it before irSiguiente raises maxPasoHabilitado
 * and opens the next tab. Excel reading, validation and import run in SwingWorkers that report
 * back through invokeLater, and per-file results live in the validaciones and importaciones maps.
 * Changes to files, sheets, mappings, rules or subscribers call invalidarValidaciones, so import
 * needs a fresh full validation.
 */
package ValdeTor;

import Herramientas.AjustePantallaBELDELOR;
import Mibelio.ControlCancelacionImportacionUniversal;
import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.LectorExcelUniversal;
import Mibelio.ProcesadorExcelUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.ContextoLoteImportacion;
import Modelo.InformacionArchivoExcelUniversal;
import Modelo.ReglaTemporalImportacion;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.ResultadoImportacionUniversalIntegrada;
import Modelo.ResultadoProcesamientoExcelUniversal;
import Modelo.RolHojaImportacionUniversal;
import Modelo.TipoFuenteImportacionUniversal;
import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioConfiguracionesImportacion;
import Servicios.ServicioImportacionUniversalIntegrada;
import Servicios.ServicioModoForense;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.FilaVistaPreviaExcel;
import Modelo.InformacionHojaExcelUniversal;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import javax.swing.JOptionPane;
import Modelo.EnrutamientoTipoFuenteImportacionUniversal;
import Modelo.MapeoCampoImportacion;
import Modelo.ModoClasificacionAbonadosImportacion;
import Modelo.ReglaEquivalenciaImportacion;
import java.awt.BorderLayout;
import java.util.LinkedHashSet;
import java.util.Set;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.ModoIncorporacionImportacionUniversal;
import Modelo.ProgresoImportacionUniversal;
import Modelo.SolicitudPersistenciaImportacionUniversal;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;
import Modelo.DecisionDiscrepanciaCausaUniversal;
import Modelo.EventoCelda;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.ResumenValidacionImportacionUniversal;
import java.text.Normalizer;
import javax.swing.event.ChangeEvent;
import java.awt.GridLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Callers normally create instances through the static mostrar and mostrarParaOtrasFuentes
 * methods. These set the mode fields, load the initial files and then show the modal dialog. They
 * return isImportacionRealizada once setVisible returns, which happens when the dialog is
 * disposed.
 */
public class DialogoImportacionUniversal extends JDialog {


    /**
     * Result handed from the origin-loading worker to the event thread. It holds the file that was
     * inspected, its sheet information and a suggested header row for each sheet, keyed by the
     * trimmed upper-case name that claveNombre produces. The fields are final, so done() reads
     * exactly what doInBackground built.
     */
    private static final class CargaLibroReferencia {

        private final File archivo;
        private final InformacionArchivoExcelUniversal info;
        private final Map<String, Integer> encabezadosSugeridos;

        /**
         * Takes the file, the reader's inspection result and the suggestions map. Only the map is
         * normalized; the file and info are stored as given.
         */
        private CargaLibroReferencia(File archivo, InformacionArchivoExcelUniversal info,
                Map<String, Integer> encabezadosSugeridos) {
            this.archivo = archivo;
            this.info = info;
            // A null map becomes an empty map, so cargarHojasOrigen can call get on it without a
            // null check. A non-null map is copied into a new LinkedHashMap, which keeps the order
            // in which the worker inserted the sheets.
            this.encabezadosSugeridos = encabezadosSugeridos == null
                    ? Collections.emptyMap()
                    : new LinkedHashMap<>(encabezadosSugeridos);
        }
    }
    /**
     * Tab indexes of tabPasos. They follow the order in which initComponents adds the five tabs.
     * irSiguiente, habilitarPasos and actualizarEstadoNavegacion compare against the same values,
     * partly as the literals 0 to 4, so the tab order and these numbers must change together.
     */
    private static final int PASO_ORIGEN = 0;
    private static final int PASO_ESTRUCTURA = 1;
    private static final int PASO_CAMPOS = 2;
    private static final int PASO_REGLAS = 3;
    private static final int PASO_VALIDACION = 4;

    /**
     * Reads workbook structure and row ranges. cargarLibroReferencia uses it on a worker thread.
     * The structure preview and each PanelAsignacionHoja use it on the event thread when a step is
     * entered or a structure row is selected.
     */
    private final LectorExcelUniversal lector = new LectorExcelUniversal();
    /** Procesador de los archivos Excel. */
    private final ProcesadorExcelUniversal procesador = new ProcesadorExcelUniversal();
    /**
     * Persists one validated file per call from the import worker. Each call receives a copy of
     * the configuration plus two callbacks into this dialog, one for progress and one for cause
     * discrepancies.
     */
    private final ServicioImportacionUniversalIntegrada servicioImportacionIntegrada = new ServicioImportacionUniversalIntegrada();
    /** Servicio para guardar y cargar configuraciones de importación. */
    private final ServicioConfiguracionesImportacion servicioConfiguraciones = new ServicioConfiguracionesImportacion();
    /**
     * Servicio de Modo Forense consultado por la UI solo cuando el formulario se usa
     * de forma independiente. Cuando el formulario se abre desde el Monitor de
     * Importación mediante un lote, la decisión final ya viene en el contexto.
     */
    private final ServicioModoForense servicioModoForense = new ServicioModoForense();

    /** Configuración visible en la interfaz. */
    private ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();
    /** Archivos seleccionados por el operador en el paso de origen. */
    private final DefaultListModel<File> modeloArchivos = new DefaultListModel<>();
    /** Números telefónicos que el operador declara como abonado objetivo del dataset. */
    private final DefaultListModel<String> modeloAbonadosObjetivo = new DefaultListModel<>();
    /**
     * Gives the comparison key for target subscriber numbers. Two list entries whose keys are
     * equal count as duplicates even if they were typed differently, and an input whose key is
     * empty is rejected in agregarOActualizarAbonadoObjetivo.
     */
    private final NormalizadorNumeroAbonado normalizadorNumeroAbonado = new NormalizadorNumeroAbonado();

    /**
     * Resultados de validación por archivo.
     * LinkedHashMap keeps the files in the order they were added, so results per file come back in
     * that order.
     */
    private final Map<File, ResultadoProcesamientoExcelUniversal> validaciones = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Per-file import results. The import worker fills the map and done() reads it on the event
     * thread, so the map is wrapped as synchronized like validaciones. It is cleared when an
     * import starts and by invalidarValidaciones.
     */
    private final Map<File, ResultadoImportacionUniversalIntegrada> importaciones = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Maps each file to its row index in tblResumenArchivos, so the updates posted from the
     * workers find the row of their file. It is read and written only inside event-thread code,
     * either directly or through invokeLater.
     */
    private final Map<File, Integer> filasResumenPorArchivo = new LinkedHashMap<>();
    /** Copia editable de relaciones entre hojas. */
    private final List<RelacionHojasImportacionUniversal> relacionesTrabajo = new ArrayList<>();
    /**
     * Field-step panels keyed by claveNombre of the sheet name. prepararPasoCampos rebuilds the
     * map, sincronizarMapeosDesdeTabs reads it back and proponerMapeosTodos iterates it.
     * limpiarHojasUI empties it when the reference workbook goes away.
     */
    private final Map<String, PanelAsignacionHoja> panelesAsignacion = new LinkedHashMap<>();

    /** Control de cancelación del archivo que se está procesando. */
    private ControlCancelacionImportacionUniversal controlTrabajoActual = null;
    /**
     * Bandera global para detener archivos restantes después del actual.
     * Volatile so a write from one thread is seen by the other, such as a worker thread and the
     * event thread.
     * Written on one thread and read on another: the flag by the worker loop, the file by the
     * progress callback.
     */
    private volatile boolean cancelarTodoSolicitado = false;
    /** Archivo actualmente procesado por el worker. */
    private volatile File archivoEnProceso = null;
    /** Worker vigente. */
    private SwingWorker<?, ?> workerActual = null;
    /**
     * Worker that is currently inspecting the reference file, or null when none is pending. A
     * worker's done() clears this field only if the field still points to that worker, so a newer
     * load that was assigned meanwhile stays registered.
     */
    private SwingWorker<CargaLibroReferencia, Void> workerCargaOrigen = null;
    /**
     * Request counter for origin loads. Each load takes the incremented value and each
     * cancellation bumps it again, so a done() whose captured number differs knows it was
     * superseded. Example: a load takes 3, then the operator selects another file; the cancel
     * bumps the counter to 4 and the new load takes 5, so the late done() of request 3 returns
     * without touching the tables.
     */
    private long secuenciaCargaOrigen = 0;

    /**
     * Indica qué pestaña del asistente ya puede abrirse.
     * Starts at the first step, so only the origin step counts as reached until the step is
     * raised.
     */
    private int maxPasoHabilitado = PASO_ORIGEN;
    /**
     * Set by the import worker when a file is imported successfully. Once set, it is never cleared
     * in this class. The static show methods return it after the modal dialog closes.
     */
    private boolean importacionRealizada = false;
    /**
     * Re-entrancy guard raised while code fills tables or sets controls. It stops the list, table
     * and editor listeners, and cargarLibroReferencia, from treating those programmatic changes as
     * operator edits, which would otherwise sync half-filled tables or start another load.
     */
    private boolean actualizandoUI = false;
    /**
     * Contexto opcional enviado desde el Monitor de Importación.
     *
     * <p>Si no es null y está activo, fija el modo de incorporación y bloquea los
     * controles correspondientes.
     */
    private ContextoLoteImportacion contextoMonitorImportaciones = null;
    /**
     * Monitor window that this dialog opened for a context it created itself.
     * actualizarMonitorUniversal and the registration methods call actualizarAhora on it after
     * each change.
     */
    private VentanaMonitorImportaciones ventanaMonitorImportaciones = null;
    /**
     * True only after asegurarContextoMonitorImportacion has created the context here. Only then
     * does the dialog open the monitor window and finalize the context when the import ends. The
     * static show methods set it to false whenever they hand over a context from outside.
     */
    private boolean contextoMonitorPropio = false;
    /** Indica que la importación fue solicitada en modo "Otras fuentes". */
    private boolean modoOtrasFuentesForzado = false;
    /**
     * Classifies a file by its contents as subscriber or other-source data. It drives three
     * things: redirecting files to the other importer, locking the subscriber classification, and
     * presetting the subscriber cell for one recognized profile.
     */
    private final DetectorPerfilFuenteReal detectorPerfilFuenteReal = new DetectorPerfilFuenteReal();
    /**
     * Receives files that belong to the other importer when the operator accepts the redirection.
     * When it is null, manejarArchivosDestinoContrario only warns and does not offer to continue
     * elsewhere.
     */
    private Consumer<List<File>> manejadorRedireccionSemantica = null;
    /**
     * Set once the operator accepts a redirection. If it is set and no file is left in this
     * dialog, the static show methods return false without showing the wizard.
     */
    private boolean redireccionSemanticaRealizada = false;

    /**
     * Swing components created by initComponents. Their models, renderers, button groups and
     * enabled states are set afterwards by inicializarAsistente and by the actualizar methods,
     * which must run only after initComponents.
     */
    private JButton btnAgregarAbonadoObjetivo;
    private JButton btnAgregarArchivos;
    private JButton btnAgregarDireccion;
    private JButton btnAgregarRelacion;
    private JButton btnAgregarTipo;
    private JButton btnAtras;
    private JButton btnCancelarArchivo;
    private JButton btnCancelarTodo;
    private JButton btnCargarConfiguracion;
    private JButton btnCerrar;
    private JButton btnDetectarRelaciones;
    private JButton btnEditarAbonadoObjetivo;
    private JButton btnEliminarAbonadoObjetivo;
    private JButton btnGuardarComo;
    private JButton btnGuardarConfiguracion;
    private JButton btnImportar;
    private JButton btnNuevaConfiguracion;
    private JButton btnProponerMapeos;
    private JButton btnQuitarArchivo;
    private JButton btnQuitarDireccion;
    private JButton btnQuitarRelacion;
    private JButton btnQuitarTipo;
    private JButton btnSiguiente;
    private JButton btnValidar;
    private JCheckBox chkCruceMedianoche;
    private JCheckBox chkValidarFinDuracion;
    private JComboBox<ReglaTemporalImportacion.ModoFin> cmbModoFin;
    private JComboBox<ReglaTemporalImportacion.ModoInicio> cmbModoInicio;
    private JComboBox<TipoFuenteImportacionUniversal> cmbTipoFuente;
    private JComboBox<ReglaTemporalImportacion.UnidadDuracion> cmbUnidadDuracion;
    private JLabel lblArchivoReferencia;
    private JLabel lblAyudaCampos;
    private JLabel lblAyudaClasificacion;
    private JLabel lblAyudaDatosGenerales;
    private JLabel lblAyudaDireccion;
    private JLabel lblAyudaEstructura;
    private JLabel lblAyudaReglas;
    private JLabel lblAyudaTipoEvento;
    private JLabel lblCausaImportacion;
    private JLabel lblDetalleEstructura;
    private JLabel lblEmpresaImportacion;
    private JLabel lblEstadoGeneral;
    private JLabel lblModoFin;
    private JLabel lblModoInicio;
    private JLabel lblNombreConfiguracion;
    private JLabel lblPasoActual;
    private JLabel lblProgreso;
    private JLabel lblSubtitulo;
    private JLabel lblTipoFuente;
    private JLabel lblTolerancia;
    private JLabel lblUnidadDuracion;
    private JList listaAbonadosObjetivo;
    private JList<File> listaArchivos;
    private JPanel panelArchivos;
    private JPanel panelCabecera;
    private JPanel panelCabeceraCampos;
    private JPanel panelClasificacion;
    private JPanel panelConfiguracion;
    private JPanel panelDatosGenerales;
    private JPanel panelDetalleValidacion;
    private JPanel panelDireccion;
    private JPanel panelHojasOrigen;
    private JPanel panelModoIncorporacion;
    private JPanel panelNavegacion;
    private JPanel panelPasoCampos;
    private JPanel panelPasoEstructura;
    private JPanel panelPasoOrigen;
    private JPanel panelPasoReglas;
    private JPanel panelPasoValidacion;
    private JPanel panelRelaciones;
    private JPanel panelTablaEstructura;
    private JPanel panelTemporal;
    private JPanel panelTipoEvento;
    private JPanel panelTipoFuente;
    private JPanel panelTrabajo;
    private JPanel panelVistaEstructura;
    private JProgressBar progressBar;
    private JRadioButton rbAbonadosObjetivo;
    private JRadioButton rbExtraerAbonadosArchivo;
    private JRadioButton rbAgregarDataset;
    private JRadioButton rbReemplazarDataset;
    private JRadioButton rbSinClasificacion;
    private JScrollPane scrollAbonadosObjetivo;
    private JScrollPane scrollArchivos;
    private JScrollPane scrollDireccion;
    private JScrollPane scrollEstructuraHojas;
    private JScrollPane scrollHojasOrigen;
    private JScrollPane scrollMuestras;
    private JScrollPane scrollRelaciones;
    private JScrollPane scrollResumenArchivos;
    private JScrollPane scrollResumenValidacion;
    private JScrollPane scrollTipoEvento;
    private JScrollPane scrollVistaEstructura;
    private JSpinner spnToleranciaSegundos;
    private JTabbedPane tabHojasCampos;
    private JScrollPane scrollPasoOrigen;
    private JScrollPane scrollPasoEstructura;
    private JScrollPane scrollPasoCampos;
    private JScrollPane scrollPasoReglas;
    private JScrollPane scrollPasoValidacion;
    private JTabbedPane tabPasos;
    private JTabbedPane tabReglas;
    private JTable tblDireccion;
    private JTable tblEstructuraHojas;
    private JTable tblHojasOrigen;
    private JTable tblMuestras;
    private JTable tblRelaciones;
    private JTable tblResumenArchivos;
    private JTable tblTipoEvento;
    private JTable tblVistaEstructura;
    private JTextField txtCausaImportacion;
    private JTextField txtEmpresaImportacion;
    private JTextField txtNombreConfiguracion;
    private JTextArea txtResumenValidacion;

    /**
     * Builds the components first and only then calls inicializarAsistente, which needs every
     * component to exist. The listener keeps the status label's tooltip equal to its text, so a
     * long message cut off by the layout can still be read by hovering over it.
     */
    public DialogoImportacionUniversal(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        lblEstadoGeneral.addPropertyChangeListener("text",
                evento -> lblEstadoGeneral.setToolTipText(lblEstadoGeneral.getText()));
        inicializarAsistente();
    }

    /**
     * Opens the standard wizard with no initial files and no monitor context.
     */
    public static boolean mostrar(Frame parent) {
        return mostrar(parent, java.util.Collections.emptyList(), null);
    }

    /**
     * Opens the wizard restricted to other sources, without a monitor context or redirection
     * callback.
     */
    public static boolean mostrarParaOtrasFuentes(Frame parent, List<File> archivosIniciales) {
        return mostrarParaOtrasFuentes(parent, archivosIniciales, null, null);
    }

    /**
     * Same as the full overload without a redirection callback. Files that belong to the
     * subscriber importer are therefore only reported, not handed over.
     */
    public static boolean mostrarParaOtrasFuentes(Frame parent, List<File> archivosIniciales,
            ContextoLoteImportacion contextoMonitor) {
        return mostrarParaOtrasFuentes(parent, archivosIniciales, contextoMonitor, null);
    }

    /**
     * Opens the wizard restricted to other-source data. The mode flag is set before the initial
     * setup and before the files are loaded, because agregarArchivosSegunDestino uses it to decide
     * which files belong elsewhere. If every initial file was redirected, the method returns false
     * and never shows the dialog. Because the dialog is modal, setVisible blocks until it is
     * disposed, so the returned value reflects the whole session.
     */
    public static boolean mostrarParaOtrasFuentes(Frame parent, List<File> archivosIniciales,
            ContextoLoteImportacion contextoMonitor, Consumer<List<File>> manejadorRedireccionSemantica) {
        DialogoImportacionUniversal dialogo = new DialogoImportacionUniversal(parent, true);
        dialogo.modoOtrasFuentesForzado = true;
        dialogo.contextoMonitorImportaciones = contextoMonitor;
        dialogo.contextoMonitorPropio = false;
        dialogo.manejadorRedireccionSemantica = manejadorRedireccionSemantica;
        dialogo.configurarModoOtrasFuentesInicial();
        dialogo.cargarArchivosIniciales(archivosIniciales);
        // An empty list combined with an accepted redirection means every file went to the other
        // importer. Nothing is left to import here, so the dialog is not shown.
        if (dialogo.modeloArchivos.isEmpty() && dialogo.redireccionSemanticaRealizada) {
            return false;
        }
        // Applied again after the files are loaded, because loading calls
        // actualizarPoliticaAbonadosSegunArchivos and that method may change the classification
        // controls.
        dialogo.aplicarRestriccionesModoOtrasFuentes();
        // An active monitor context overrides the add/replace choice and may lock the
        // classification. It is applied last so that nothing set earlier overwrites it.
        dialogo.aplicarModoForzadoDesdeContextoSiCorresponde();
        dialogo.setLocationRelativeTo(parent);
        AjustePantallaBELDELOR.preparar(dialogo);
        dialogo.setVisible(true);
        return dialogo.isImportacionRealizada();
    }

    /**
     * Wraps a single file in a list; a null file means the wizard starts with no files.
     */
    public static boolean mostrarParaOtrasFuentes(Frame parent, File archivoInicial) {
        return mostrarParaOtrasFuentes(parent, archivoInicial == null
                ? java.util.Collections.emptyList()
                : java.util.Collections.singletonList(archivoInicial));
    }

    /**
     * Single-file form of the standard wizard; a null file starts it empty.
     */
    public static boolean mostrar(Frame parent, File archivoInicial) {
        return mostrar(parent, archivoInicial == null ? java.util.Collections.emptyList()
                : java.util.Collections.singletonList(archivoInicial), null, null);
    }

    /**
     * Standard wizard with initial files and no monitor context.
     */
    public static boolean mostrar(Frame parent, List<File> archivosIniciales) {
        return mostrar(parent, archivosIniciales, null, null);
    }

    /**
     * Standard wizard with a monitor context but no redirection callback.
     */
    public static boolean mostrar(Frame parent, List<File> archivosIniciales,
            ContextoLoteImportacion contextoMonitor) {
        return mostrar(parent, archivosIniciales, contextoMonitor, null);
    }

    /**
     * Same flow as mostrarParaOtrasFuentes without the other-sources restrictions. Files that the
     * detector recognizes as other-source data are reported or offered for redirection instead of
     * being added.
     */
    public static boolean mostrar(Frame parent, List<File> archivosIniciales,
            ContextoLoteImportacion contextoMonitor, Consumer<List<File>> manejadorRedireccionSemantica) {
        DialogoImportacionUniversal dialogo = new DialogoImportacionUniversal(parent, true);
        dialogo.contextoMonitorImportaciones = contextoMonitor;
        dialogo.contextoMonitorPropio = false;
        dialogo.manejadorRedireccionSemantica = manejadorRedireccionSemantica;
        dialogo.cargarArchivosIniciales(archivosIniciales);
        if (dialogo.modeloArchivos.isEmpty() && dialogo.redireccionSemanticaRealizada) {
            return false;
        }
        dialogo.aplicarModoForzadoDesdeContextoSiCorresponde();
        dialogo.setLocationRelativeTo(parent);
        AjustePantallaBELDELOR.preparar(dialogo);
        dialogo.setVisible(true);
        return dialogo.isImportacionRealizada();
    }

    /**
     * Read by the static show methods after the modal dialog closes.
     */
    public boolean isImportacionRealizada() {
        return importacionRealizada;
    }

    /**
     * Connects the list and table models, renderers and button groups. It then loads the default
     * configuration into the controls and computes the initial enabled states, so that only the
     * origin tab can be opened at first.
     */
    private void inicializarAsistente() {
        listaArchivos.setModel(modeloArchivos);
        listaAbonadosObjetivo.setModel(modeloAbonadosObjetivo);
        registrarCambiosDatosGenerales();
        // Shows only the file name and puts the full path in the tooltip, so files with the same
        // name in different folders can still be told apart by hovering.
        listaArchivos.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
            JLabel etiqueta = new JLabel(value == null ? "" : value.getName());
            etiqueta.setOpaque(true);
            etiqueta.setToolTipText(value == null ? null : value.getAbsolutePath());
            etiqueta.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
            etiqueta.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            etiqueta.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            return etiqueta;
        });

        configurarModelosTablas();
        // Selecting a row of the structure table refreshes the reduced preview of that sheet.
        tblEstructuraHojas.getSelectionModel().addListSelectionListener(this::tblEstructuraHojasValueChanged);
        // The source-type combo starts with every value. configurarModoOtrasFuentesInicial later
        // replaces this model with a shorter list in other-sources mode.
        cmbTipoFuente.setModel(new DefaultComboBoxModel<>(TipoFuenteImportacionUniversal.values()));
        cmbModoInicio.setModel(new DefaultComboBoxModel<>(ReglaTemporalImportacion.ModoInicio.values()));
        cmbModoFin.setModel(new DefaultComboBoxModel<>(ReglaTemporalImportacion.ModoFin.values()));
        cmbUnidadDuracion.setModel(new DefaultComboBoxModel<>(ReglaTemporalImportacion.UnidadDuracion.values()));

        // Two independent groups: subscriber classification has three exclusive choices and
        // incorporation has two. Selecting in one group does not affect the other.
        ButtonGroup grupo = new ButtonGroup();
        grupo.add(rbAbonadosObjetivo);
        grupo.add(rbExtraerAbonadosArchivo);
        grupo.add(rbSinClasificacion);
        ButtonGroup grupoIncorporacion = new ButtonGroup();
        grupoIncorporacion.add(rbAgregarDataset);
        grupoIncorporacion.add(rbReemplazarDataset);
        // Add is the default incorporation mode, so replacing the dataset must be chosen
        // explicitly.
        rbAgregarDataset.setSelected(true);
        actualizarEstadoControlesAbonadosObjetivo();

        // Order matters. The configuration fills the controls first, then the file-based
        // subscriber policy and the incorporation restrictions may override what it set, and only
        // then are the tab and button states computed.
        cargarConfiguracionEnUI();
        actualizarPoliticaAbonadosSegunArchivos();
        aplicarRestriccionModoIncorporacion();
        habilitarPasos();
        tabPasos.setSelectedIndex(PASO_ORIGEN);
        actualizarEstadoNavegacion();
        actualizarControlesTrabajo(false);
    }

    /**
     * Installs the table models. The sync methods read their columns by index, so changing a
     * column order here requires changing the matching getValueAt indexes elsewhere in the class.
     */
    private void configurarModelosTablas() {
        tblHojasOrigen.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Usar", "Hoja", "Función de la hoja"
        }) {
            // The declared column classes make JTable draw the first column as a checkbox and pass
            // role values to the combo editor installed below.
            private final Class<?>[] tipos = new Class<?>[]{Boolean.class, String.class, RolHojaImportacionUniversal.class};

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return tipos[columnIndex];
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the use flag and the role can be edited. The sheet name is the key that
                // links each row to its sheet settings, so it stays fixed.
                return column == 0 || column == 2;
            }
        });
        // The role column is edited through a combo that offers every role value.
        tblHojasOrigen.getColumnModel().getColumn(2)
                .setCellEditor(new DefaultCellEditor(new JComboBox<>(RolHojaImportacionUniversal.values())));

        tblRelaciones.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Hoja de eventos", "Hoja relacionada", "Campo que relaciona", "Coincidencia obligatoria"
        }) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Relations change only through the propose, add and remove buttons, and each of
                // them rebuilds this table from relacionesTrabajo.
                return false;
            }
        });

        tblEstructuraHojas.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Hoja", "Función", "Fila de encabezados", "Primera fila de datos", "Excluir últimas filas"
        }) {
            private final Class<?>[] tipos = new Class<?>[]{
                String.class, RolHojaImportacionUniversal.class, Integer.class, Integer.class, Integer.class
            };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return tipos[columnIndex];
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // The sheet and role columns are read-only here; only the three row numbers in
                // columns 2 to 4 can be edited.
                return column >= 2;
            }
        });

        tblVistaEstructura.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Fila"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        // Sheets can be wide, so auto-resize is turned off and the preview scrolls horizontally
        // instead of squeezing the columns.
        tblVistaEstructura.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Both equivalence tables use the same editable two-column model. construirReglaDesdeTabla
        // reads column 0 as the received value and column 1 as its interpretation.
        tblDireccion.setModel(crearModeloEquivalencias());
        tblTipoEvento.setModel(crearModeloEquivalencias());

        // actualizarFilaResumen and actualizarFilaResumenImportacion write columns 1 to 9 by
        // index, so the model must keep these ten columns in this order.
        tblResumenArchivos.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Archivo", "Estado", "Válidas", "Omitidas", "Celdas", "Entidades", "Llamadas", "SMS", "GPRS", "Detalle"
        }) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });

        // The columns match the array that cargarMuestras builds for each sample record.
        tblMuestras.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Fila", "Celda", "Origen", "Destino", "Inicio", "Fin", "E/S/T", "Tipo", "Abonado objetivo", "Contraparte"
        }) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        tblMuestras.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * DefaultTableModel cells are editable unless a subclass overrides that, so the operator can
     * type directly into both equivalence tables.
     */
    private DefaultTableModel crearModeloEquivalencias() {
        return new DefaultTableModel(new Object[][]{}, new String[]{"Valor recibido", "Interpretar como"});
    }

    /**
     * Routes the initial files and selects the first one accepted. Selecting it fires the list
     * listener, which loads the reference workbook. Finally it refreshes the subscriber policy and
     * navigation. A null or empty list leaves the dialog untouched.
     */
    private void cargarArchivosIniciales(List<File> archivosIniciales) {
        if (archivosIniciales == null || archivosIniciales.isEmpty()) {
            return;
        }
        // Passing true lets the operator be asked to redirect files that belong to the other
        // importer. Files accepted here are not registered with the monitor context, unlike those
        // added later through agregarArchivos.
        agregarArchivosSegunDestino(archivosIniciales, true);
        if (!modeloArchivos.isEmpty()) {
            listaArchivos.setSelectedIndex(0);
        }
        actualizarPoliticaAbonadosSegunArchivos();
        actualizarEstadoNavegacion();
    }

    /**
     * Lets the operator pick several Excel files, routes them, registers the accepted ones with
     * any monitor context and drops the previous validation results, which no longer cover the
     * full list.
     */
    private void agregarArchivos() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Seleccionar archivos Excel");
        fc.setMultiSelectionEnabled(true);
        fc.setFileFilter(new FileNameExtensionFilter("Archivos Excel (*.xls, *.xlsx)", "xls", "xlsx"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File[] seleccionados = fc.getSelectedFiles();
        // Guards against a null array from the chooser; an empty selection gives an empty list.
        List<File> archivos = seleccionados == null ? java.util.Collections.emptyList() : Arrays.asList(seleccionados);
        java.util.List<File> aceptados = agregarArchivosSegunDestino(archivos, true);
        registrarArchivosEnContextoMonitor(aceptados);
        invalidarValidaciones();
        // A file is selected only when nothing is selected yet. Appending files to an existing
        // selection therefore does not reload the reference workbook.
        if (!modeloArchivos.isEmpty() && listaArchivos.getSelectedIndex() < 0) {
            listaArchivos.setSelectedIndex(0);
        }
        actualizarPoliticaAbonadosSegunArchivos();
    }

    /**
     * Splits files between this importer and the other one by detected profile. In other-sources
     * mode a recognized subscriber profile counts as contrary; in standard mode a recognized
     * other-source profile does. Files with an unrecognized profile stay here. Only the files
     * actually added are returned, so duplicates, missing files and non-Excel names are left out
     * of the result.
     */
    private java.util.List<File> agregarArchivosSegunDestino(List<File> archivos, boolean preguntarRedireccion) {
        java.util.List<File> aceptados = new java.util.ArrayList<>();
        java.util.List<File> destinoContrario = new java.util.ArrayList<>();
        if (archivos == null) {
            return aceptados;
        }
        for (File archivo : archivos) {
            // Missing paths and directories are skipped before detection runs on them.
            if (archivo == null || !archivo.exists() || !archivo.isFile()) {
                continue;
            }
            DetectorPerfilFuenteReal.Resultado perfil = detectorPerfilFuenteReal.detectar(archivo);
            // The contrary test flips with the mode: subscriber profiles are foreign in
            // other-sources mode, and other-source profiles are foreign in standard mode.
            boolean contrario = modoOtrasFuentesForzado
                    ? perfil.esAbonado()
                    : perfil.esOtraFuente();
            // Only a recognized profile can send a file away. An unrecognized file stays here even
            // if the contrary test is true.
            if (contrario && perfil.isPerfilRealReconocido()) {
                destinoContrario.add(archivo);
            } else {
                // agregarArchivoSiValido returns nothing, so comparing the list size before and
                // after shows whether it accepted the file.
                int antes = modeloArchivos.size();
                agregarArchivoSiValido(archivo);
                if (modeloArchivos.size() > antes) {
                    aceptados.add(archivo);
                }
            }
        }
        if (!destinoContrario.isEmpty()) {
            manejarArchivosDestinoContrario(destinoContrario, preguntarRedireccion);
        }
        return aceptados;
    }














    /**
     * Tells the operator which files belong to the other sector. When a redirection callback
     * exists and asking is allowed, it offers to continue there; otherwise it only warns. In both
     * cases none of these files is added here.
     */
    private void manejarArchivosDestinoContrario(List<File> archivos,
                                                 boolean preguntarRedireccion) {
        if (archivos == null || archivos.isEmpty()) {
            return;
        }

        // The two sector labels swap with the mode: the correct destination is always the opposite
        // of the current sector.
        String destinoCorrecto = modoOtrasFuentesForzado
                ? "LLAMADAS, SMS Y GPRS"
                : "OTRAS FUENTES";
        String sectorActual = modoOtrasFuentesForzado
                ? "OTRAS FUENTES"
                : "LLAMADAS, SMS Y GPRS";

        StringBuilder nombres = new StringBuilder();
        // At most five names are listed. Example: with eight files the first five names appear,
        // followed by '... y 3 archivo(s) más.'
        int limite = Math.min(archivos.size(), 5); for (int i = 0; i < limite; i++) {
            if (i > 0) nombres.append("\n");
            nombres.append("• ").append(archivos.get(i).getName());
        }
        if (archivos.size() > limite) {
            nombres.append("\n• ... y ").append(archivos.size() - limite).append(" archivo(s) más.");
        }

        // The singular or plural wording follows the file count, including the verb ending added
        // for several files.
        String mensaje = "BELDELOR detectó que "
                + (archivos.size() == 1 ? "este archivo" : "estos archivos")
                + " no corresponde"
                + (archivos.size() == 1 ? "" : "n")
                + " a "
                + sectorActual
                + ".\n\n"
                + nombres
                + "\n\nDestino correcto: "
                + destinoCorrecto
                + ".\nNo se incorporará nada en el sector actual.";

        // Without a callback, or when asking is disabled, the flow falls through to the plain
        // warning and the files are dropped.
        if (preguntarRedireccion && manejadorRedireccionSemantica != null) {
            int opcion = JOptionPane.showConfirmDialog(this,
                    mensaje + "\n\n¿Desea continuar la importación en "
                            + destinoCorrecto + "?",
                    "BELDELOR - Redirigir importación",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (opcion == JOptionPane.YES_OPTION) {
                redireccionSemanticaRealizada = true;
                // The callback receives its own copy, so later changes to the caller's list cannot
                // reach it.
                List<File> copia = new ArrayList<>(archivos);
                // If the wizard is already open and holds no files, it is disposed before the
                // handover so two wizards are not left open. When it is not showing yet, the
                // static show methods check redireccionSemanticaRealizada and skip showing it
                // instead.
                boolean cerrarAsistenteActual = isShowing() && modeloArchivos.isEmpty();
                if (cerrarAsistenteActual) {
                    dispose();
                }
                manejadorRedireccionSemantica.accept(copia);
            }
            // Declining also returns without the warning; the contrary files are not added in
            // either case.
            return;
        }

        JOptionPane.showMessageDialog(this,
                mensaje,
                "BELDELOR - Destino de importación",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Adds a file only if it exists, is a regular file, ends in .xls or .xlsx in any letter case,
     * and is not already listed under the same path as compared by mismaRuta.
     */
    private void agregarArchivoSiValido(File archivo) {
        if (archivo == null || !archivo.exists() || !archivo.isFile()) {
            return;
        }
        // The root locale keeps lower-casing independent of the user's language settings.
        String n = archivo.getName().toLowerCase(Locale.ROOT);
        if (!n.endsWith(".xls") && !n.endsWith(".xlsx")) {
            return;
        }
        // Linear scan with path comparison, so the same file reached through a different relative
        // or linked path is still caught.
        for (int i = 0; i < modeloArchivos.size(); i++) {
            if (mismaRuta(modeloArchivos.get(i), archivo)) {
                return;
            }
        }
        modeloArchivos.addElement(archivo);
    }

    /**
     * Removes the selected file and keeps a nearby selection: the same index, or the new last
     * index when the last entry was removed. Example: removing index 2 of three files selects
     * index 1.
     */
    private void quitarArchivoSeleccionado() {
        int indice = listaArchivos.getSelectedIndex();
        if (indice < 0) {
            return;
        }
        modeloArchivos.remove(indice);
        // Results computed for the old list are dropped, because import requires one valid result
        // per listed file.
        invalidarValidaciones();
        if (!modeloArchivos.isEmpty()) {
            // Selecting a file fires the list listener, which reloads the reference workbook. When
            // the list becomes empty there is nothing to select, so the reload is called directly
            // to clear the sheet tables.
            listaArchivos.setSelectedIndex(Math.min(indice, modeloArchivos.size() - 1));
        } else {
            cargarLibroReferencia();
        }
        actualizarPoliticaAbonadosSegunArchivos();
    }

    /**
     * Returns the selected file, otherwise the first listed file, otherwise null. Sheets,
     * structure preview and mapping panels are all read from this one file, while the resulting
     * configuration is applied to every listed file.
     */
    private File obtenerArchivoReferencia() {
        File seleccionado = listaArchivos.getSelectedValue();
        if (seleccionado != null) {
            return seleccionado;
        }
        return modeloArchivos.isEmpty() ? null : modeloArchivos.get(0);
    }

    /**
     * Returns a new list, so a worker can iterate it while the list model changes.
     */
    private List<File> obtenerArchivos() {
        List<File> salida = new ArrayList<>();
        for (int i = 0; i < modeloArchivos.size(); i++) {
            salida.add(modeloArchivos.get(i));
        }
        return salida;
    }

    /**
     * Reloads the sheet list of the reference file. With no file it cancels any pending load and
     * clears the sheet tables. Otherwise it saves the origin table into the configuration, cancels
     * any earlier load and starts a worker that inspects the workbook and suggests a header row
     * for each sheet whose name is not ignored.
     */
    private void cargarLibroReferencia() {
        // Skipped while code fills the controls; cargarConfiguracionEnUI calls this method itself
        // after lowering the flag.
        if (actualizandoUI) {
            return;
        }

        File archivo = obtenerArchivoReferencia();
        if (archivo == null) {
            cancelarCargaOrigenPendiente();
            limpiarHojasUI();
            actualizarEstadoNavegacion();
            return;
        }

        // Todo acceso al Excel ocurre fuera del EDT; la UI solo consume el
        // resultado materializado al terminar correctamente.
        sincronizarOrigenDesdeTabla(false);
        cancelarCargaOrigenPendiente();

        // The pre-incremented number identifies this request. cancelarCargaOrigenPendiente has
        // just bumped the counter, so no earlier request holds this value.
        final long solicitud = ++secuenciaCargaOrigen;
        final File archivoTrabajo = archivo;
        SwingWorker<CargaLibroReferencia, Void> nuevoWorker = new SwingWorker<>() {
            @Override
            protected CargaLibroReferencia doInBackground() throws Exception {
                // Writes a trace line to standard output when inspection starts.
                System.out.println("[ImportadorUniversal][HF20] Inspección de origen en segundo plano: "
                        + archivoTrabajo.getName());
                // Runs off the event thread. Exceptions thrown here reach done() through get(),
                // wrapped in an ExecutionException.
                InformacionArchivoExcelUniversal info = lector.inspeccionar(archivoTrabajo);
                Map<String, Integer> encabezadosSugeridos = new LinkedHashMap<>();
                for (InformacionHojaExcelUniversal infoHoja : info.getHojas()) {
                    // Cancellation stops the header suggestions for the remaining sheets; done()
                    // then discards the partial result anyway.
                    if (isCancelled()) {
                        break;
                    }
                    String nombreHoja = infoHoja.getNombreHoja();
                    // Sheets whose name maps to IGNORAR get no suggestion, and
                    // crearConfiguracionInicialHoja then falls back to row 1 for them.
                    RolHojaImportacionUniversal rol = inferirRol(nombreHoja);
                    if (rol == RolHojaImportacionUniversal.IGNORAR) {
                        continue;
                    }
                    try {
                        // Scores the first 25 rows of the sheet to pick the likeliest header row.
                        int fila = inferirFilaEncabezados(archivoTrabajo, nombreHoja);
                        encabezadosSugeridos.put(claveNombre(nombreHoja), fila);
                    } catch (Exception ex) {
                        // Si la hoja no se puede leer se sugiere la fila 1.
                        encabezadosSugeridos.put(claveNombre(nombreHoja), 1);
                    }
                }
                return new CargaLibroReferencia(archivoTrabajo, info, encabezadosSugeridos);
            }

            @Override
            protected void done() {
                try {
                    // The result is discarded if the worker was cancelled, a newer request
                    // replaced it, or the dialog has been disposed.
                    if (isCancelled() || solicitud != secuenciaCargaOrigen || !isDisplayable()) {
                        return;
                    }
                    CargaLibroReferencia carga = get();
                    // Protección adicional contra cambios de selección que no
                    // alcancen cancelación inmediata.
                    File seleccionado = obtenerArchivoReferencia();
                    if (seleccionado == null || !mismaRuta(carga.archivo, seleccionado)) {
                        return;
                    }
                    // Fills the origin table, reusing existing sheet settings by name. Validations
                    // are then cleared, because the set of sheets may differ from what was last
                    // validated.
                    cargarHojasOrigen(carga.info, carga.encabezadosSugeridos);
                    lblArchivoReferencia.setText("Archivo de referencia: "
                            + carga.archivo.getName() + " · "
                            + carga.info.getHojas().size() + " hoja(s)");
                    invalidarValidaciones();
                    System.out.println("[ImportadorUniversal][HF20] Origen listo: "
                            + carga.archivo.getName() + " · hojas="
                            + carga.info.getHojas().size());
                } catch (CancellationException ignorada) {
                    // La carga fue reemplazada o cancelada.
                } catch (Exception ex) {
                    // get() wraps the worker's real error in an ExecutionException, so the cause
                    // is shown whenever one exists.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    // Errors from superseded requests or from a disposed dialog are not shown, so
                    // the operator sees only problems about the file currently selected.
                    if (isDisplayable() && solicitud == secuenciaCargaOrigen) {
                        // mostrarError takes an Exception, so an Error cause is wrapped before
                        // being shown.
                        Exception detalle = causa instanceof Exception
                                ? (Exception) causa : new Exception(causa);
                        mostrarError("No se pudo inspeccionar el archivo seleccionado.", detalle);
                    }
                } finally {
                    // Only the worker that is still current clears the field; a newer worker that
                    // was assigned meanwhile stays registered.
                    if (workerCargaOrigen == this) {
                        workerCargaOrigen = null;
                    }
                    // Runs in every outcome, so Next and Back are enabled again once no load is
                    // active.
                    actualizarEstadoNavegacion();
                }
            }
        };
        // Assigned before execute so that navigation treats the load as active and disables Next
        // and Back while it runs.
        workerCargaOrigen = nuevoWorker;
        actualizarEstadoNavegacion();
        nuevoWorker.execute();
    }

    /**
     * Invalidates any running or queued origin load by bumping the sequence, then interrupts its
     * worker if it has not finished. Calling this with no worker still bumps the counter; only a
     * worker's own done() compares against it, so an extra bump has no effect.
     */
    private void cancelarCargaOrigenPendiente() {
        secuenciaCargaOrigen++;
        SwingWorker<CargaLibroReferencia, Void> worker = workerCargaOrigen;
        workerCargaOrigen = null;
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }
    }

    /**
     * True while an origin worker exists and has not finished. actualizarEstadoNavegacion uses it
     * to block navigation during a load.
     */
    private boolean hayCargaOrigenActiva() {
        return workerCargaOrigen != null && !workerCargaOrigen.isDone();
    }

    /**
     * Empties every sheet-related table, the mapping tabs and the working relations. The
     * configuration's own sheet list is not touched here.
     */
    private void limpiarHojasUI() {
        ((DefaultTableModel) tblHojasOrigen.getModel()).setRowCount(0);
        ((DefaultTableModel) tblEstructuraHojas.getModel()).setRowCount(0);
        ((DefaultTableModel) tblVistaEstructura.getModel()).setRowCount(0);
        tabHojasCampos.removeAll();
        panelesAsignacion.clear();
        relacionesTrabajo.clear();
        refrescarTablaRelaciones();
        lblArchivoReferencia.setText("Seleccione al menos un archivo Excel.");
    }

    /**
     * Fills the origin table from the workbook's sheets. A sheet already in the configuration
     * keeps its settings, matched by trimmed upper-case name; a new sheet gets the inferred role
     * and the suggested header row and is added to the configuration. Configured sheets that this
     * workbook lacks are dropped by the sync at the end, which rebuilds the list from the table.
     */
    private void cargarHojasOrigen(InformacionArchivoExcelUniversal info, Map<String, Integer> encabezadosSugeridos) {
        // Copies of the current settings, keyed by name. Only a sheet missing from this map is
        // created and added to the configuration.
        Map<String, ConfiguracionHojaImportacionUniversal> existentes = new LinkedHashMap<>();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (hoja != null) {
                existentes.put(claveNombre(hoja.getNombreHoja()), hoja.copiar());
            }
        }

        actualizandoUI = true;
        try {
            DefaultTableModel modelo = (DefaultTableModel) tblHojasOrigen.getModel();
            modelo.setRowCount(0);
            for (InformacionHojaExcelUniversal infoHoja : info.getHojas()) {
                String clave = claveNombre(infoHoja.getNombreHoja());
                ConfiguracionHojaImportacionUniversal hoja = existentes.get(clave);
                if (hoja == null) {
                    Integer filaSugerida = encabezadosSugeridos == null
                            ? null : encabezadosSugeridos.get(clave);
                    hoja = crearConfiguracionInicialHoja(infoHoja.getNombreHoja(), filaSugerida);
                    configuracion.agregarHoja(hoja);
                }
                // The use box is ticked only for an active sheet whose role is not IGNORAR, the
                // same rule that esHojaActiva applies.
                modelo.addRow(new Object[]{
                        hoja.isActiva() && hoja.getRol() != RolHojaImportacionUniversal.IGNORAR,
                        infoHoja.getNombreHoja(),
                        hoja.getRol()
                });
            }
            // The working relations are reloaded from the configuration, so the table shows the
            // saved relations for this workbook.
            relacionesTrabajo.clear();
            for (RelacionHojasImportacionUniversal relacion : configuracion.getRelacionesHojas()) {
                if (relacion != null) {
                    relacionesTrabajo.add(relacion.copiar());
                }
            }
            refrescarTablaRelaciones();
        } finally {
            actualizandoUI = false;
        }

        // Runs after actualizandoUI is lowered, because the sync returns at once while the flag is
        // raised. It writes the table back into the configuration and rebuilds the structure step.
        sincronizarOrigenDesdeTabla(true);
    }

    /**
     * Overload without a header suggestion; the header then defaults to row 1.
     */
    private ConfiguracionHojaImportacionUniversal crearConfiguracionInicialHoja(String nombreHoja) {
        return crearConfiguracionInicialHoja(nombreHoja, null);
    }

    /**
     * Builds settings for a sheet that is not configured yet. The role comes from its name, the
     * sheet is active unless that role is IGNORAR, the header sits at the suggested row (at least
     * 1, default 1) and data start on the next row. Example: a suggestion of 3 gives header 3 and
     * data from 4; a suggestion of 0 gives header 1 and data from 2.
     */
    private ConfiguracionHojaImportacionUniversal crearConfiguracionInicialHoja(String nombreHoja, Integer filaEncabezadosSugerida) {
        ConfiguracionHojaImportacionUniversal hoja = new ConfiguracionHojaImportacionUniversal();
        hoja.setNombreHoja(nombreHoja);
        RolHojaImportacionUniversal rol = inferirRol(nombreHoja);
        hoja.setRol(rol);
        hoja.setActiva(rol != RolHojaImportacionUniversal.IGNORAR);
        int filaEncabezados = filaEncabezadosSugerida == null ? 1 : Math.max(1, filaEncabezadosSugerida);
        hoja.setFilaEncabezados(filaEncabezados);
        hoja.setFilaInicioDatos(filaEncabezados + 1);
        File referencia = obtenerArchivoReferencia();
        DetectorPerfilFuenteReal.Resultado perfil = referencia == null ? null : detectorPerfilFuenteReal.detectar(referencia);
        // For one recognized subscriber workbook profile, event sheets take the subscriber number
        // from cell D2. Files of any other profile get no fixed cell here.
        if (perfil != null
                && perfil.getPerfil() == DetectorPerfilFuenteReal.Perfil.CLARO_SABANA_ABONADO_XLSX
                && rol != null
                && rol.esHojaEventos()) {
            hoja.setCeldaAbonado("D2");
        }
        return hoja;
    }


    /**
     * Infers a sheet role from its name after normalizarTexto (lower case, accents removed,
     * punctuation as single spaces). Exact names are checked first, then keyword groups in a fixed
     * order, and the first group that matches wins. Example: 'Llamadas Entrantes' contains
     * 'entrante' and becomes EVENTOS_ENTRANTES before the generic 'llamada' check is reached; a
     * name that matches nothing is ignored.
     */
    private RolHojaImportacionUniversal inferirRol(String nombreHoja) {
        String n = normalizarTexto(nombreHoja);

        // A sheet named exactly 'General' is treated as the plain event sheet.
        if ("general".equals(n)) {
            return RolHojaImportacionUniversal.EVENTOS;
        }

        // These exact names, and any name that starts with 'abo ', are ignored before any keyword
        // check runs.
        if ("abonados".equals(n)
                || "sin asignar".equals(n)
                || "beldelor meta".equals(n)
                || "abonado numeros".equals(n)
                || n.startsWith("abo ")) {
            return RolHojaImportacionUniversal.IGNORAR;
        }
        // Customer, holder or line sheets count as subscriber lists unless the name also mentions
        // a direction or IMEI, which sends them on to the event checks below.
        if (contiene(n, "cliente", "titular", "linea", "línea")
                && !contiene(n, "saliente", "entrante", "imei")) {
            return RolHojaImportacionUniversal.ABONADOS;
        }
        // The direction-specific roles are tested before the generic traffic words, so a
        // directional sheet keeps its specific role.
        if (contiene(n, "entrante", "incoming", "recibida"))
            return RolHojaImportacionUniversal.EVENTOS_ENTRANTES;
        if (contiene(n, "saliente", "outgoing", "emitida"))
            return RolHojaImportacionUniversal.EVENTOS_SALIENTES;
        if (contiene(n, "transfer", "desvio", "desvío"))
            return RolHojaImportacionUniversal.EVENTOS_TRANSFERENCIAS;
        // Search-criteria and metadata sheets get their own role. prepararPasoCampos and
        // validarPasoCampos skip such sheets when mapping fields.
        if (contiene(n, "criterio", "busqueda", "búsqueda", "metadata", "metadato"))
            return RolHojaImportacionUniversal.METADATOS;
        // The generic traffic words come after the directional ones; 'Llamadas Salientes', for
        // example, already matched outgoing above.
        if (contiene(n, "resultado", "result", "trafico", "tráfico", "llamada", "sms", "gprs"))
            return RolHojaImportacionUniversal.EVENTOS;
        // Technical and antenna sheets become cell-data sheets, which agregarRelacion and
        // detectarRelaciones can use as reference sheets.
        if (contiene(n, "tecnico", "técnico", "antena", "site", "datos celda", "base celda", "celdas"))
            return RolHojaImportacionUniversal.DATOS_TECNICOS_CELDA;
        return RolHojaImportacionUniversal.IGNORAR;
    }

    /**
     * Same scoring as the two-argument form, run against the current reference file.
     */
    private int inferirFilaEncabezados(String nombreHoja) throws Exception {
        File archivo = obtenerArchivoReferencia();
        return inferirFilaEncabezados(archivo, nombreHoja);
    }

    /**
     * Scores each of the first 25 rows by how many cells sugerirCampo recognizes as a known header
     * and returns the row with the highest score. A tie keeps the earlier row, because only a
     * strictly higher score replaces the best one. If no row scores above zero, or there is no
     * file, row 1 is used. Example: row 1 with one match and row 3 with six matches give 3.
     */
    private int inferirFilaEncabezados(File archivo, String nombreHoja) throws Exception {
        if (archivo == null) {
            return 1;
        }
        int mejorFila = 1;
        int mejorPuntaje = -1;
        List<FilaVistaPreviaExcel> filas = lector.leerFilasVisibles(archivo, nombreHoja, 1, 25);
        for (FilaVistaPreviaExcel fila : filas) {
            int puntaje = 0;
            for (String valor : fila.getValores()) {
                if (sugerirCampo(valor) != CampoImportacionUniversal.IGNORAR) {
                    puntaje++;
                }
            }
            if (puntaje > mejorPuntaje) {
                mejorPuntaje = puntaje;
                // Row numbers below 1 reported by the reader are raised to 1.
                mejorFila = Math.max(1, fila.getNumeroFilaExcel());
            }
        }
        return mejorPuntaje <= 0 ? 1 : mejorFila;
    }

    /**
     * Rebuilds the configuration's sheet list from the origin table, in table order. Each row
     * reuses the earlier settings of the same sheet as a copy, or creates new ones, then takes its
     * use flag and role from the table; an unticked sheet is stored with role IGNORAR. It also
     * stores the working relations and the classification mode, marks the configuration modified
     * and, when asked, rebuilds the structure table.
     */
    private void sincronizarOrigenDesdeTabla(boolean reconstruirEstructura) {
        // Skipped while the table is being filled programmatically; half-filled rows would
        // otherwise replace the sheet list.
        if (actualizandoUI || tblHojasOrigen.getModel() == null) {
            return;
        }
        // Commits an open cell edit, so a value that is still being typed is included.
        detenerEdicion(tblHojasOrigen);
        Map<String, ConfiguracionHojaImportacionUniversal> anteriores = mapaHojasConfiguracion();
        List<ConfiguracionHojaImportacionUniversal> hojas = new ArrayList<>();
        DefaultTableModel modelo = (DefaultTableModel) tblHojasOrigen.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            // Only Boolean.TRUE counts as used; null or any other value means the sheet is not
            // used.
            boolean usar = Boolean.TRUE.equals(modelo.getValueAt(i, 0));
            String nombre = valor(modelo.getValueAt(i, 1));
            Object rolObj = modelo.getValueAt(i, 2);
            // A role cell that does not hold a role value falls back to IGNORAR.
            RolHojaImportacionUniversal rol = rolObj instanceof RolHojaImportacionUniversal
                    ? (RolHojaImportacionUniversal) rolObj : RolHojaImportacionUniversal.IGNORAR;
            ConfiguracionHojaImportacionUniversal hoja = anteriores.get(claveNombre(nombre));
            if (hoja == null) {
                hoja = crearConfiguracionInicialHoja(nombre);
            }
            hoja.setNombreHoja(nombre);
            hoja.setActiva(usar);
            hoja.setRol(usar ? rol : RolHojaImportacionUniversal.IGNORAR);
            hojas.add(hoja);
        }
        configuracion.setHojas(hojas);
        // Multi-sheet mode is on whenever at least one sheet row exists.
        configuracion.setModoMultihoja(!hojas.isEmpty());
        configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
        configuracion.setModoClasificacionAbonados(obtenerModoClasificacionSeleccionado());
        configuracion.marcarModificada();
        if (reconstruirEstructura) {
            reconstruirTablaEstructura();
        }
    }

    /**
     * Returns copies of the configuration's sheets keyed by claveNombre. Callers edit the copies
     * and then replace the whole list, so the configuration changes only through setHojas. A later
     * sheet with the same key replaces an earlier one.
     */
    private Map<String, ConfiguracionHojaImportacionUniversal> mapaHojasConfiguracion() {
        Map<String, ConfiguracionHojaImportacionUniversal> salida = new LinkedHashMap<>();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (hoja != null) {
                salida.put(claveNombre(hoja.getNombreHoja()), hoja.copiar());
            }
        }
        return salida;
    }

    /**
     * Lists the active sheets with their row settings raised to minimums: header at least 1, data
     * start at least 2 and excluded trailing rows at least 0. The first row is selected so the
     * preview has a sheet to show; with no active sheets the preview is emptied.
     */
    private void reconstruirTablaEstructura() {
        actualizandoUI = true;
        try {
            DefaultTableModel modelo = (DefaultTableModel) tblEstructuraHojas.getModel();
            modelo.setRowCount(0);
            for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
                if (!esHojaActiva(hoja)) {
                    continue;
                }
                modelo.addRow(new Object[]{
                        hoja.getNombreHoja(),
                        hoja.getRol(),
                        Math.max(1, hoja.getFilaEncabezados()),
                        Math.max(2, hoja.getFilaInicioDatos()),
                        Math.max(0, hoja.getFilasFinalesExcluir())
                });
            }
            if (modelo.getRowCount() > 0) {
                // The selection is made while actualizandoUI is raised, so the listener's preview
                // refresh is skipped and the preview is built once by the call below.
                tblEstructuraHojas.setRowSelectionInterval(0, 0);
            } else {
                ((DefaultTableModel) tblVistaEstructura.getModel()).setRowCount(0);
            }
        } finally {
            actualizandoUI = false;
        }
        actualizarVistaEstructura();
    }

    /**
     * Writes the header row, first data row and trailing exclusion from the structure table back
     * into the configuration, matched by sheet name. A cell that cannot be parsed falls back to 1
     * for the header and to header plus 1 for the data start. Sheets missing from the table keep
     * their current settings.
     */
    private void sincronizarEstructuraDesdeTabla() {
        detenerEdicion(tblEstructuraHojas);
        Map<String, ConfiguracionHojaImportacionUniversal> hojas = mapaHojasConfiguracion();
        DefaultTableModel modelo = (DefaultTableModel) tblEstructuraHojas.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            String nombre = valor(modelo.getValueAt(i, 0));
            ConfiguracionHojaImportacionUniversal hoja = hojas.get(claveNombre(nombre));
            if (hoja != null) {
                // The header is written first because the fallback for the data start on the next
                // line reads it.
                hoja.setFilaEncabezados(enteroTabla(modelo.getValueAt(i, 2), 1));
                hoja.setFilaInicioDatos(enteroTabla(modelo.getValueAt(i, 3), hoja.getFilaEncabezados() + 1));
                // The explicit last data row is cleared on every sync; in this step the end of the
                // data is expressed only through the trailing exclusion count.
                hoja.setFilaFinDatos(null);
                hoja.setFilasFinalesExcluir(Math.max(0, enteroTabla(modelo.getValueAt(i, 4), 0)));
                hojas.put(claveNombre(nombre), hoja);
            }
        }
        List<ConfiguracionHojaImportacionUniversal> actualizadas = new ArrayList<>();
        // The list is rebuilt by walking the original one, which keeps the sheet order; sheets
        // with no edited copy are copied unchanged.
        for (ConfiguracionHojaImportacionUniversal original : configuracion.getHojas()) {
            ConfiguracionHojaImportacionUniversal nueva = hojas.get(claveNombre(original.getNombreHoja()));
            actualizadas.add(nueva == null ? original.copiar() : nueva);
        }
        configuracion.setHojas(actualizadas);
        configuracion.marcarModificada();
    }










    /**
     * Shows the header row and the first five data rows of the selected sheet. It uses the row
     * numbers currently typed in the table rather than the stored configuration, so the preview
     * follows edits before they are synced. Read errors go to the detail label instead of a
     * dialog.
     */
    private void actualizarVistaEstructura() {
        if (actualizandoUI) {
            return;
        }
        final int filaSel = tblEstructuraHojas.getSelectedRow();
        final File archivo = obtenerArchivoReferencia();
        if (filaSel < 0 || archivo == null) {
            return;
        }
        final String hoja = valor(tblEstructuraHojas.getValueAt(filaSel, 0));
        final int header = enteroTabla(tblEstructuraHojas.getValueAt(filaSel, 2), 1);
        // An unparseable data start falls back to the row after the header, matching the sync
        // rule.
        final int desde = enteroTabla(tblEstructuraHojas.getValueAt(filaSel, 3), header + 1);
        try {
            construirVistaReducidaEstructura(archivo, hoja, header, desde);
        } catch (final Exception ex) {
            lblDetalleEstructura.setText("No se pudo mostrar la hoja: " + ex.getMessage());
        }
    }

    /**
     * Reads only the rows it needs: from the smaller of header and data start up to the larger of
     * header and data start plus four. Example: header 2 with data from 3 reads rows 2 to 7;
     * header 10 with data from 3 reads rows 3 to 10. The header row is shown first, then five data
     * rows, and rows the reader did not return show as blanks.
     */
    private void construirVistaReducidaEstructura(
            File archivo,
            String hoja,
            int filaHeader,
            int filaInicio) throws Exception {
        final int desde = Math.min(filaHeader, filaInicio);
        final int hasta = Math.max(filaHeader, filaInicio + 4);
        final Map<Integer, List<String>> filas = mapearFilasPorNumero(
                lector.leerFilasVisibles(archivo, hoja, desde, hasta));
        // A header row that was not returned gives no header values, and the preview then has only
        // the Fila column.
        final List<String> encabezados = filas.getOrDefault(filaHeader, Collections.<String>emptyList());

        final List<String> columnas = new ArrayList<>();
        columnas.add("Fila");
        for (int i = 0; i < encabezados.size(); i++) {
            final String h = valor(encabezados.get(i));
            // Each column is labelled with its Excel letter plus the header text when there is
            // one, as in 'C · FECHA'.
            columnas.add(nombreColumnaExcel(i) + (h.isEmpty() ? "" : " · " + h));
        }

        // A new model is built on every refresh because the column count depends on the sheet.
        final DefaultTableModel modelo = new DefaultTableModel(columnas.toArray(), 0) {
            @Override
            public boolean isCellEditable(final int row, final int column) {
                return false;
            }
        };
        agregarFilaVista(modelo, filaHeader, encabezados);
        // Exactly five data rows are shown from the data start, whether or not they exist in the
        // sheet.
        for (int fila = filaInicio; fila < filaInicio + 5; fila++) {
            agregarFilaVista(modelo, fila, filas.getOrDefault(fila, Collections.<String>emptyList()));
        }
        tblVistaEstructura.setModel(modelo);
        tblVistaEstructura.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int c = 0; c < tblVistaEstructura.getColumnCount(); c++) {
            // The row-number column is narrow and the data columns share a fixed width, since
            // auto-resize is off.
            tblVistaEstructura.getColumnModel().getColumn(c).setPreferredWidth(c == 0 ? 55 : 145);
        }
        lblDetalleEstructura.setText("Hoja " + hoja
                + " · encabezados en fila " + filaHeader
                + " · datos desde fila " + filaInicio);
    }

    /**
     * Indexes rows by their Excel row number. Null rows and rows numbered 0 or less are dropped,
     * and a repeated number keeps the last row read.
     */
    private Map<Integer, List<String>> mapearFilasPorNumero(List<FilaVistaPreviaExcel> filas) {
        final Map<Integer, List<String>> salida = new LinkedHashMap<>();
        if (filas == null) {
            return salida;
        }
        for (FilaVistaPreviaExcel fila : filas) {
            if (fila != null && fila.getNumeroFilaExcel() > 0) {
                salida.put(fila.getNumeroFilaExcel(), fila.getValores());
            }
        }
        return salida;
    }

    /**
     * Builds one display row: the row number, then the values padded with empty strings or cut to
     * the column count. Example: with four columns and values [a] the row becomes [n, a, '', ''];
     * with two columns and values [a, b, c] it becomes [n, a].
     */
    private void agregarFilaVista(DefaultTableModel modelo, int numeroFila, List<String> valores) {
        List<Object> fila = new ArrayList<>();
        fila.add(numeroFila);
        if (valores != null) {
            fila.addAll(valores);
        }
        while (fila.size() < modelo.getColumnCount()) {
            fila.add("");
        }
        if (fila.size() > modelo.getColumnCount()) {
            // Truncating means cells beyond the header width are not shown for that row.
            fila = fila.subList(0, modelo.getColumnCount());
        }
        modelo.addRow(fila.toArray());
    }
    private void registrarCambiosDatosGenerales() {
    }

    private void datosGeneralesModificados() {
        if (actualizandoUI || hayTrabajoActivo()) {
            return;
        }
        invalidarValidaciones();
    }

    private boolean datosGeneralesCompletos() {
        return true;
    }

    private boolean validarDatosGeneralesImportacion() {
        return true;
    }

    /**
     * Gate for leaving step 1. It syncs the origin table and then requires at least one file, one
     * active sheet and one sheet with an event role, plus at least one number in target-subscriber
     * mode. The first failure shows a warning and stops.
     */
    private boolean validarPasoOrigen() {
        // Syncing with rebuild also refreshes the structure table, so step 2 opens with the
        // current sheets.
        sincronizarOrigenDesdeTabla(true);
        if (!validarDatosGeneralesImportacion()) {
            return false;
        }
        if (modeloArchivos.isEmpty()) {
            advertir("Seleccione al menos un archivo Excel.");
            return false;
        }
        int activas = 0;
        int eventos = 0;
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja)) {
                continue;
            }
            activas++;
            // esHojaEventos on the role decides which active sheets count as event sheets.
            if (hoja.getRol().esHojaEventos()) {
                eventos++;
            }
        }
        if (activas == 0) {
            advertir("Seleccione al menos una hoja para trabajar.");
            return false;
        }
        if (eventos == 0) {
            advertir("Debe existir al menos una hoja con rol de eventos.");
            return false;
        }
        // In target-subscriber mode a successful check also notes in the status line how many
        // numbers were declared and that one event may appear under more than one subscriber.
        if (rbAbonadosObjetivo.isSelected()) {
            if (modeloAbonadosObjetivo.isEmpty()) {
                advertir("Agregue al menos un abonado objetivo, seleccione "
                        + "\"Extraer abonados declarados por el archivo\" "
                        + "o \"Importar sin clasificar abonados\".");
                return false;
            }
            lblEstadoGeneral.setText("Abonados objetivo declarados: "
                    + modeloAbonadosObjetivo.getSize()
                    + ". Un mismo evento puede aparecer en más de una "
                    + "pestaña de abonado.");
        }
        return true;
    }

    /**
     * Gate for step 2. After syncing, each active sheet needs a header row of at least 1 and a
     * data start strictly after it. Example: header 3 with data from 3 fails, while data from 4
     * passes.
     */
    private boolean validarPasoEstructura() {
        sincronizarEstructuraDesdeTabla();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja)) {
                continue;
            }
            if (hoja.getFilaEncabezados() < 1) {
                advertir("La hoja " + hoja.getNombreHoja() + " tiene una fila de encabezados inválida.");
                return false;
            }
            if (hoja.getFilaInicioDatos() <= hoja.getFilaEncabezados()) {
                advertir("En la hoja " + hoja.getNombreHoja()
                        + " la primera fila de datos debe estar después de los encabezados.");
                return false;
            }
            if (hoja.getFilaFinDatos() != null
                    && hoja.getFilaFinDatos() < hoja.getFilaInicioDatos()) {
                advertir("En la hoja " + hoja.getNombreHoja()
                        + " la última fila no puede ser anterior a la primera fila de datos.");
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds one mapping tab for each active sheet that is not a metadata sheet, each reading
     * the reference file. Panels start from the mappings stored in the configuration, so edits in
     * old tabs that were never synced are discarded. A sheet that cannot be read gets a tab
     * showing the error and no panel, so it contributes no mappings.
     */
    private void prepararPasoCampos() {
        // The structure is synced first because each panel reads the header and data rows from the
        // sheet settings.
        sincronizarEstructuraDesdeTabla();
        final File archivo = obtenerArchivoReferencia();
        tabHojasCampos.removeAll();
        panelesAsignacion.clear();
        if (archivo == null) {
            return;
        }
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja) || hoja.getRol() == RolHojaImportacionUniversal.METADATOS) {
                continue;
            }
            try {
                PanelAsignacionHoja panel = new PanelAsignacionHoja(archivo, hoja);
                panelesAsignacion.put(claveNombre(hoja.getNombreHoja()), panel);
                tabHojasCampos.addTab(hoja.getNombreHoja(), panel);
            } catch (final Exception ex) {
                JPanel error = new JPanel(new BorderLayout());
                error.add(new JLabel("No se pudo leer esta hoja: " + ex.getMessage()), BorderLayout.NORTH);
                tabHojasCampos.addTab(hoja.getNombreHoja(), error);
            }
        }
    }

    /**
     * Copies each panel's mapping table into the settings of the sheet with the same key. Sheets
     * without a panel are kept as copies in their original order, and the working relations are
     * stored as well.
     */
    private void sincronizarMapeosDesdeTabs() {
        final Map<String, ConfiguracionHojaImportacionUniversal> hojas = mapaHojasConfiguracion();
        for (Map.Entry<String, PanelAsignacionHoja> entry : panelesAsignacion.entrySet()) {
            ConfiguracionHojaImportacionUniversal hoja = hojas.get(entry.getKey());
            if (hoja != null) {
                hoja.setMapeos(entry.getValue().obtenerMapeos());
                hojas.put(entry.getKey(), hoja);
            }
        }
        List<ConfiguracionHojaImportacionUniversal> actualizadas = new ArrayList<>();
        for (ConfiguracionHojaImportacionUniversal original : configuracion.getHojas()) {
            ConfiguracionHojaImportacionUniversal nueva = hojas.get(claveNombre(original.getNombreHoja()));
            actualizadas.add(nueva == null ? original.copiar() : nueva);
        }
        configuracion.setHojas(actualizadas);
        configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
        configuracion.marcarModificada();
    }

    /**
     * For each active sheet that is not a metadata sheet, rejects two columns assigned to the same
     * field and requires at least one assigned field on event sheets; rows left as IGNORAR are
     * skipped. Example: columns A and C both set to ORIGEN fail with a message naming that field.
     */
    private boolean validarPasoCampos() {
        sincronizarMapeosDesdeTabs();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja) || hoja.getRol() == RolHojaImportacionUniversal.METADATOS) {
                continue;
            }
            boolean alguno = false;
            Set<CampoImportacionUniversal> campos = new LinkedHashSet<>();
            for (MapeoCampoImportacion m : hoja.getMapeos()) {
                if (m == null || m.getCampoDestino() == CampoImportacionUniversal.IGNORAR) {
                    continue;
                }
                alguno = true;
                // Set.add returns false for a field already seen, which is how the duplicate is
                // detected.
                if (!campos.add(m.getCampoDestino())) {
                    advertir("La hoja " + hoja.getNombreHoja()
                            + " asigna más de una columna al campo "
                            + m.getCampoDestino().getDescripcion() + ".");
                    return false;
                }
            }
            if (hoja.getRol().esHojaEventos() && !alguno) {
                advertir("Asigne al menos un campo en la hoja " + hoja.getNombreHoja() + ".");
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back to SIN_CLASIFICACION when neither of the other two radio buttons is selected.
     */
    private ModoClasificacionAbonadosImportacion obtenerModoClasificacionSeleccionado() {
        if (rbExtraerAbonadosArchivo.isSelected()) {
            return ModoClasificacionAbonadosImportacion.EXTRAER_DEL_ARCHIVO;
        }
        if (rbAbonadosObjetivo.isSelected()) {
            return ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO;
        }
        return ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION;
    }

    /**
     * Indica si todos los archivos seleccionados se reconocen como un perfil
     * real de abonado.
     */
    private boolean hayPerfilAbonadoAutodescriptivo() {
        // Returns false in other-sources mode or with no files. A single unrecognized or
        // non-subscriber file makes the whole answer false, and each call runs the detector on
        // every listed file.
        if (modoOtrasFuentesForzado || modeloArchivos.isEmpty()) {
            return false;
        }
        boolean alguno = false;
        for (int i = 0; i < modeloArchivos.size(); i++) {
            File archivo = modeloArchivos.get(i);
            DetectorPerfilFuenteReal.Resultado perfil
                    = detectorPerfilFuenteReal.detectar(archivo);
            if (perfil == null || !perfil.isPerfilRealReconocido()
                    || !perfil.esAbonado()) {
                return false;
            }
            alguno = true;
        }
        return alguno;
    }

    /**
     * Sets the classification controls from the file list. Other-sources mode forces and locks
     * 'without classification'. A list made only of recognized subscriber files forces 'extract
     * from the file' and the subscriber source type and locks the manual choices. Otherwise all
     * three choices are enabled while no job runs. It is called after every change to the file
     * list and when a job ends.
     */
    private void actualizarPoliticaAbonadosSegunArchivos() {
        if (modoOtrasFuentesForzado) {
            rbSinClasificacion.setSelected(true);
            rbAbonadosObjetivo.setEnabled(false);
            rbExtraerAbonadosArchivo.setEnabled(false);
            rbSinClasificacion.setEnabled(false);
            actualizarEstadoControlesAbonadosObjetivo();
            return;
        }
        boolean autodescriptivo = hayPerfilAbonadoAutodescriptivo();
        if (autodescriptivo) {
            rbExtraerAbonadosArchivo.setSelected(true);
            // The source type is written to the configuration directly as well as shown in the
            // combo, because the combo value is read back into the configuration only by
            // aplicarReglasDesdeUI.
            configuracion.setTipoFuente(TipoFuenteImportacionUniversal.ABONADO);
            cmbTipoFuente.setSelectedItem(TipoFuenteImportacionUniversal.ABONADO);
            rbAbonadosObjetivo.setEnabled(false);
            rbSinClasificacion.setEnabled(false);
            rbExtraerAbonadosArchivo.setEnabled(!hayTrabajoActivo());
            lblAyudaClasificacion.setText("<html><div style='width:430px'>"
                    + "<b>Modelo conocido/autodescriptivo:</b> BELDELOR conservará "
                    + "los abonados declarados por el archivo y sus relaciones. "
                    + "Las opciones manuales se deshabilitan para evitar perder "
                    + "información.</div></html>");
        } else {
            // Any mixed or unrecognized file list reopens the three manual choices, but keeps them
            // disabled during a job.
            rbAbonadosObjetivo.setEnabled(!hayTrabajoActivo());
            rbExtraerAbonadosArchivo.setEnabled(!hayTrabajoActivo());
            rbSinClasificacion.setEnabled(!hayTrabajoActivo());
            lblAyudaClasificacion.setText("<html><div style='width:430px'>"
                    + "Puede identificar abonados manualmente, extraerlos desde un campo "
                    + "ABONADO/MSISDN/LÍNEA, una celda fija de hoja o una hoja auxiliar "
                    + "relacionada; o importar sin clasificación.</div></html>");
        }
        actualizarEstadoControlesAbonadosObjetivo();
    }

    /**
     * Copies the name, source type, classification mode, temporal options and both equivalence
     * tables from the controls into the configuration. In other-sources mode, a source type that
     * does not route to other sources is replaced by OTRA_FUENTE in both the configuration and the
     * combo.
     */
    private void aplicarReglasDesdeUI() {
        configuracion.setNombre(txtNombreConfiguracion.getText());
        TipoFuenteImportacionUniversal tipoSeleccionado;
        tipoSeleccionado = (TipoFuenteImportacionUniversal) cmbTipoFuente.getSelectedItem();
        if (modoOtrasFuentesForzado
                && (tipoSeleccionado == null
                || !EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(
                        tipoSeleccionado))) {
            tipoSeleccionado = TipoFuenteImportacionUniversal.OTRA_FUENTE;
            cmbTipoFuente.setSelectedItem(tipoSeleccionado);
        }
        configuracion.setTipoFuente(tipoSeleccionado);
        configuracion.setModoClasificacionAbonados(obtenerModoClasificacionSeleccionado());

        // The existing temporal rule object is edited in place and then set back on the
        // configuration.
        final ReglaTemporalImportacion temporal = configuracion.getReglaTemporal();
        temporal.setModoInicio((ReglaTemporalImportacion.ModoInicio) cmbModoInicio.getSelectedItem());
        temporal.setModoFin((ReglaTemporalImportacion.ModoFin) cmbModoFin.getSelectedItem());
        temporal.setUnidadDuracion((ReglaTemporalImportacion.UnidadDuracion) cmbUnidadDuracion.getSelectedItem());
        temporal.setPermitirCruceMedianoche(chkCruceMedianoche.isSelected());
        temporal.setValidarConsistenciaFinDuracion(chkValidarFinDuracion.isSelected());
        // The spinner holds an Integer; longValue widens it for the rule's tolerance field.
        temporal.setToleranciaConsistenciaSegundos(((Number) spnToleranciaSegundos.getValue()).longValue());
        configuracion.setReglaTemporal(temporal);
        // Direction equivalences drop unmapped values, while event-type equivalences keep them;
        // the third argument sets conservarNoMapeado.
        configuracion.setReglaDireccion(construirReglaDesdeTabla(
                tblDireccion, ReglaEquivalenciaImportacion.Categoria.DIRECCION, false));
        configuracion.setReglaTipoEvento(construirReglaDesdeTabla(
                tblTipoEvento, ReglaEquivalenciaImportacion.Categoria.TIPO_EVENTO, true));
        configuracion.marcarModificada();
    }

    /**
     * Builds an equivalence rule that ignores case and accents and trims spaces. Rows with an
     * empty received value are skipped, and a received value typed twice with identical text keeps
     * the last target, since later puts overwrite earlier ones. Cell values are trimmed before
     * they are stored.
     */
    private ReglaEquivalenciaImportacion construirReglaDesdeTabla(
            JTable tabla,
            ReglaEquivalenciaImportacion.Categoria categoria,
            boolean conservarNoMapeado) {
        // Commits an open edit, so a half-typed pair is included.
        detenerEdicion(tabla);
        final ReglaEquivalenciaImportacion regla = new ReglaEquivalenciaImportacion();
        regla.setCategoria(categoria);
        regla.setIgnorarMayusculas(true);
        regla.setIgnorarTildes(true);
        regla.setRecortarEspacios(true);
        regla.setConservarNoMapeado(conservarNoMapeado);
        final Map<String, String> equivalencias = new LinkedHashMap<>();
        final DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            final String origen = valor(modelo.getValueAt(i, 0));
            final String destino = valor(modelo.getValueAt(i, 1));
            if (!origen.isEmpty()) {
                equivalencias.put(origen, destino);
            }
        }
        regla.setEquivalencias(equivalencias);
        return regla;
    }

    /**
     * Pushes the configuration into every control with actualizandoUI raised, so listeners do not
     * react. Afterwards, if files are listed, it reloads the reference workbook so the
     * configuration's sheet settings are matched against that workbook's sheets.
     */
    private void cargarConfiguracionEnUI() {
        actualizandoUI = true;
        try {
            txtNombreConfiguracion.setText(configuracion.getNombre());

            ModoClasificacionAbonadosImportacion modoAbonados
                    = configuracion.getModoClasificacionAbonados();
            // All three radio buttons are set explicitly, so exactly one ends up selected when the
            // mode holds one of the three values.
            rbAbonadosObjetivo.setSelected(
                    modoAbonados == ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO);
            rbExtraerAbonadosArchivo.setSelected(
                    modoAbonados == ModoClasificacionAbonadosImportacion.EXTRAER_DEL_ARCHIVO);
            rbSinClasificacion.setSelected(
                    modoAbonados == ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION);
            actualizarEstadoControlesAbonadosObjetivo();

            TipoFuenteImportacionUniversal tipoConfigurado = configuracion.getTipoFuente();
            // In other-sources mode, a stored type that does not route to other sources becomes
            // OTRA_FUENTE, both in the configuration and in the combo.
            if (modoOtrasFuentesForzado
                    && (tipoConfigurado == null
                    || !EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(tipoConfigurado))) {
                tipoConfigurado = TipoFuenteImportacionUniversal.OTRA_FUENTE;
                configuracion.setTipoFuente(tipoConfigurado);
            }
            cmbTipoFuente.setSelectedItem(tipoConfigurado);

            final ReglaTemporalImportacion temporal = configuracion.getReglaTemporal();
            cmbModoInicio.setSelectedItem(temporal.getModoInicio());
            cmbModoFin.setSelectedItem(temporal.getModoFin());
            cmbUnidadDuracion.setSelectedItem(temporal.getUnidadDuracion());
            chkCruceMedianoche.setSelected(temporal.isPermitirCruceMedianoche());
            chkValidarFinDuracion.setSelected(temporal.isValidarConsistenciaFinDuracion());
            // The rule stores the tolerance as a long but the spinner works with an Integer, so
            // the value is capped at Integer.MAX_VALUE before the cast.
            spnToleranciaSegundos.setValue((int) Math.min(
                    Integer.MAX_VALUE, temporal.getToleranciaConsistenciaSegundos()));

            cargarEquivalenciasEnTabla(tblDireccion, configuracion.getReglaDireccion());
            cargarEquivalenciasEnTabla(tblTipoEvento, configuracion.getReglaTipoEvento());

            // The working relations are replaced with copies, so editing them does not change the
            // configuration until the next sync.
            relacionesTrabajo.clear();
            relacionesTrabajo.addAll(copiarRelaciones(configuracion.getRelacionesHojas()));
            refrescarTablaRelaciones();
        } finally {
            actualizandoUI = false;
        }
        // Runs outside the guard because cargarLibroReferencia returns at once while
        // actualizandoUI is raised.
        if (!modeloArchivos.isEmpty()) {
            cargarLibroReferencia();
        }
    }

    /**
     * Replaces the table rows with the rule's pairs in map order. A null rule leaves the table
     * empty.
     */
    private void cargarEquivalenciasEnTabla(
            final JTable tabla,
            final ReglaEquivalenciaImportacion regla) {
        final DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        modelo.setRowCount(0);
        if (regla == null) {
            return;
        }
        for (final Map.Entry<String, String> e : regla.getEquivalencias().entrySet()) {
            modelo.addRow(new Object[]{e.getKey(), e.getValue()});
        }
    }

    /**
     * Syncs every step into the configuration in step order, then asks the configuration to
     * validate itself. All reported problems are shown together as a dashed list, and any problem
     * blocks the caller.
     */
    private boolean validarConfiguracionCompleta() {
        // Passing false skips rebuilding the structure table, so the structure edits synced on the
        // next line are not overwritten.
        sincronizarOrigenDesdeTabla(false);
        sincronizarEstructuraDesdeTabla();
        sincronizarMapeosDesdeTabs();
        aplicarReglasDesdeUI();
        List<String> errores = configuracion.validar();
        if (!errores.isEmpty()) {
            advertir("La configuración todavía necesita ajustes:\n\n- "
                    + String.join("\n- ", errores));
            return false;
        }
        return true;
    }







    /**
     * Asks for an event sheet, a reference sheet, the join key and whether a match is required,
     * then appends the relation. Both sheet lists come from active sheets only, and if either list
     * is empty nothing is asked. The chosen key is set on both sides: CGI, LAC plus CID, or cell
     * id by default.
     */
    private void agregarRelacion() {
        sincronizarOrigenDesdeTabla(false);
        List<ConfiguracionHojaImportacionUniversal> eventos = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        List<ConfiguracionHojaImportacionUniversal> referencias = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja)) {
                continue;
            }
            if (hoja.getRol().esHojaEventos()) {
                eventos.add(hoja);
            }
            if (hoja.getRol().esHojaLookup()) {
                referencias.add(hoja);
            }
        }
        if (eventos.isEmpty() || referencias.isEmpty()) {
            advertir("Para crear una relación debe existir al menos una hoja de eventos y una hoja de datos técnicos/base de referencia.");
            return;
        }
        // The sheet combos list names in configuration order, so the first event sheet and the
        // first reference sheet are preselected.
        JComboBox<String> cmbEventos = new JComboBox<String>();
        for (ConfiguracionHojaImportacionUniversal h : eventos) {
            cmbEventos.addItem(h.getNombreHoja());
        }
        JComboBox<String> cmbReferencia = new JComboBox<String>();
        for (ConfiguracionHojaImportacionUniversal h : referencias) {
            cmbReferencia.addItem(h.getNombreHoja());
        }
        JComboBox<String> cmbNexo = new JComboBox<String>(new String[]{"Celda ID", "CGI", "LAC + CID"});
        JCheckBox chkObligatoria = new JCheckBox("Exigir coincidencia para cada evento");
        JPanel panel = new JPanel(new GridBagLayout());
        // Two-column form: labels sit in column 0 without weight, inputs in column 1 take the
        // extra width, and the final checkbox spans both columns.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 4);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 0;
        gc.gridy = 0;
        panel.add(new JLabel("Hoja de eventos:"), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        panel.add(cmbEventos, gc);
        gc.gridx = 0;
        gc.gridy++;
        gc.weightx = 0;
        panel.add(new JLabel("Hoja relacionada:"), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        panel.add(cmbReferencia, gc);
        gc.gridx = 0;
        gc.gridy++;
        gc.weightx = 0;
        panel.add(new JLabel("Nexo entre hojas:"), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        panel.add(cmbNexo, gc);
        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        panel.add(chkObligatoria, gc);
        if (JOptionPane.showConfirmDialog(this, panel, "BELDELOR - Relación entre hojas",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        RelacionHojasImportacionUniversal relacion = new RelacionHojasImportacionUniversal();
        relacion.setHojaEventos((String) cmbEventos.getSelectedItem());
        relacion.setHojaReferencia((String) cmbReferencia.getSelectedItem());
        String nexo = (String) cmbNexo.getSelectedItem();
        // Any selection other than CGI or 'LAC + CID' falls through to cell id.
        if ("CGI".equals(nexo)) {
            relacion.setClavesEventos(Collections.singletonList(CampoImportacionUniversal.CGI));
            relacion.setClavesReferencia(Collections.singletonList(CampoImportacionUniversal.CGI));
        } else if ("LAC + CID".equals(nexo)) {
            relacion.setClavesEventos(Arrays.asList(CampoImportacionUniversal.LAC, CampoImportacionUniversal.CID));
            relacion.setClavesReferencia(Arrays.asList(CampoImportacionUniversal.LAC, CampoImportacionUniversal.CID));
        } else {
            relacion.setClavesEventos(Collections.singletonList(CampoImportacionUniversal.CELDA));
            relacion.setClavesReferencia(Collections.singletonList(CampoImportacionUniversal.CELDA));
        }
        relacion.setCoincidenciaObligatoria(chkObligatoria.isSelected());
        // Every relation made here gets completarSoloCamposVacios set to true, and the form offers
        // no choice for it.
        relacion.setCompletarSoloCamposVacios(true);
        relacionesTrabajo.add(relacion);
        // The configuration receives copies, so later edits to relacionesTrabajo reach it only
        // through the next copy.
        configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
        refrescarTablaRelaciones();
        invalidarValidaciones();
    }

    /**
     * Replaces all working relations with one per active event sheet, each joined by cell id to
     * the first active reference sheet in configuration order. Other reference sheets are not used
     * by the proposal.
     */
    private void detectarRelaciones() {
        sincronizarOrigenDesdeTabla(false);
        List<ConfiguracionHojaImportacionUniversal> refs = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        List<ConfiguracionHojaImportacionUniversal> evs = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        for (ConfiguracionHojaImportacionUniversal h : configuracion.getHojas()) {
            if (!esHojaActiva(h)) {
                continue;
            }
            if (h.getRol().esHojaLookup()) {
                refs.add(h);
            }
            if (h.getRol().esHojaEventos()) {
                evs.add(h);
            }
        }
        if (refs.isEmpty() || evs.isEmpty()) {
            advertir("No hay suficientes hojas de eventos y de referencia para proponer relaciones.");
            return;
        }
        ConfiguracionHojaImportacionUniversal ref = refs.get(0);
        // Relations added earlier by hand are discarded by this proposal.
        relacionesTrabajo.clear();
        for (ConfiguracionHojaImportacionUniversal ev : evs) {
            relacionesTrabajo.add(RelacionHojasImportacionUniversal.porMismaClave(
                    ev.getNombreHoja(), ref.getNombreHoja(), CampoImportacionUniversal.CELDA));
        }
        configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
        refrescarTablaRelaciones();
        lblEstadoGeneral.setText("Se propuso Celda ID como nexo. Puede modificarlo con QUITAR y AGREGAR RELACIÓN.");
        invalidarValidaciones();
    }

    /**
     * Table rows are built in the same order as relacionesTrabajo, so the model index is also the
     * list index. Indexes outside the list are ignored.
     */
    private void quitarRelacion() {
        int fila = tblRelaciones.getSelectedRow();
        if (fila < 0) {
            return;
        }
        int modelo = tblRelaciones.convertRowIndexToModel(fila);
        if (modelo >= 0 && modelo < relacionesTrabajo.size()) {
            relacionesTrabajo.remove(modelo);
            configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
            refrescarTablaRelaciones();
            invalidarValidaciones();
        }
    }

    /**
     * Rebuilds every row from relacionesTrabajo, so the table and the list always have the same
     * length and order.
     */
    private void refrescarTablaRelaciones() {
        DefaultTableModel modelo = (DefaultTableModel) tblRelaciones.getModel();
        modelo.setRowCount(0);
        for (RelacionHojasImportacionUniversal relacion : relacionesTrabajo) {
            modelo.addRow(new Object[]{
                    relacion.getHojaEventos(),
                    relacion.getHojaReferencia(),
                    describirNexo(relacion),
                    relacion.isCoincidenciaObligatoria() ? "Sí" : "No"
            });
        }
    }

    /**
     * Describes the event-side keys. Exactly LAC and CID in any order give 'LAC + CID'; a single
     * CGI or cell key gives its label; another single key gives its field description; anything
     * else gives the list's own text. An empty key list falls through to '[]'.
     */
    private String describirNexo(RelacionHojasImportacionUniversal relacion) {
        if (relacion == null) {
            return "";
        }
        List<CampoImportacionUniversal> campos = relacion.getClavesEventos();
        if (campos.size() == 2 && campos.contains(CampoImportacionUniversal.LAC)
                && campos.contains(CampoImportacionUniversal.CID)) {
            return "LAC + CID";
        }
        if (campos.size() == 1) {
            if (campos.get(0) == CampoImportacionUniversal.CGI) {
                return "CGI";
            }
            if (campos.get(0) == CampoImportacionUniversal.CELDA) {
                return "Celda ID";
            }
            return campos.get(0).getDescripcion();
        }
        return campos.toString();
    }

    /**
     * Copies each non-null relation; a null source gives an empty list.
     */
    private List<RelacionHojasImportacionUniversal> copiarRelaciones(
            List<RelacionHojasImportacionUniversal> origen) {
        List<RelacionHojasImportacionUniversal> copia = new ArrayList<RelacionHojasImportacionUniversal>();
        if (origen != null) {
            for (RelacionHojasImportacionUniversal r : origen) {
                if (r != null) {
                    copia.add(r.copiar());
                }
            }
        }
        return copia;
    }

    /**
     * Validates the whole configuration first, so only a configuration without reported problems
     * is saved. The service chooses the file and returns it, and its name is shown in the status
     * line.
     */
    private void guardarConfiguracionLocal() {
        try {
            if (!validarConfiguracionCompleta()) {
                return;
            }
            File guardado = servicioConfiguraciones.guardarEnRepositorioLocal(configuracion);
            lblEstadoGeneral.setText("Configuración guardada: " + guardado.getName());
            lblEstadoGeneral.setForeground(new Color(0, 90, 160));
        } catch (Exception ex) {
            mostrarError("No se pudo guardar la configuración.", ex);
        }
    }

    /**
     * Validates first, then suggests a file name built from the configuration name. Characters
     * other than letters, digits, dot, underscore and hyphen become underscores, and the
     * configuration extension is appended.
     */
    private void guardarConfiguracionComo() {
        try {
            if (!validarConfiguracionCompleta()) {
                return;
            }
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Guardar configuración del Importador Universal");
            fc.setFileFilter(new FileNameExtensionFilter(
                    "Configuración BELDELOR (*.beldelor-import)", "beldelor-import"));
            fc.setSelectedFile(new File(limpiarNombre(configuracion.getNombre()) + ".beldelor-import"));
            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // The existence check runs on the name after the extension is ensured, so overwriting
            // the ".beldelor-import" file still asks for confirmation.
            File destino = servicioConfiguraciones.asegurarExtension(fc.getSelectedFile());
            if (destino.exists()) {
                int op = JOptionPane.showConfirmDialog(this,
                        "El archivo ya existe. ¿Desea sobrescribirlo?",
                        "BELDELOR - Configuración de importación", JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (op != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // Written to the extension-checked path, not to the raw chooser selection.
            servicioConfiguraciones.guardar(configuracion, destino);
            lblEstadoGeneral.setText("Configuración exportada: " + destino.getName());
        } catch (Exception ex) {
            mostrarError("No se pudo exportar la configuración.", ex);
        }
    }

    /**
     * Replaces the configuration with the loaded one, pushes it into the controls, reapplies the
     * monitor context locks, clears validations and sends the wizard back to step 1 with the later
     * steps locked. configuracion is reassigned only after cargar returns, so a load error leaves
     * the previous configuration in place.
     */
    private void cargarConfiguracionDesdeArchivo() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Cargar configuración del Importador Universal");
        fc.setFileFilter(new FileNameExtensionFilter(
                "Configuración BELDELOR (*.beldelor-import)", "beldelor-import"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            configuracion = servicioConfiguraciones.cargar(fc.getSelectedFile());
            cargarConfiguracionEnUI();
            // The loaded file may hold its own incorporation mode, so the monitor context is
            // reapplied to keep the batch's choice.
            aplicarModoForzadoDesdeContextoSiCorresponde();
            invalidarValidaciones();
            // Later tabs are locked again because every step must be checked against the new
            // configuration.
            maxPasoHabilitado = 0;
            habilitarPasos();
            tabPasos.setSelectedIndex(0);
            lblEstadoGeneral.setText("Configuración cargada: " + configuracion.getNombre());
        } catch (Exception ex) {
            mostrarError("No se pudo cargar la configuración.", ex);
        }
    }

    /**
     * Refused while a job runs. Resets the configuration, relations and target numbers, selects
     * Add and sends the wizard back to step 1. The file list is kept, so the reference workbook is
     * reloaded against the fresh configuration.
     */
    private void nuevaConfiguracion() {
        if (hayTrabajoActivo()) {
            advertir("Espere a que termine o cancele el proceso actual.");
            return;
        }
        configuracion = new ConfiguracionImportacionUniversal();
        relacionesTrabajo.clear();
        modeloAbonadosObjetivo.clear();
        rbAgregarDataset.setSelected(true);
        cargarConfiguracionEnUI();
        aplicarModoForzadoDesdeContextoSiCorresponde();
        invalidarValidaciones();
        maxPasoHabilitado = 0;
        habilitarPasos();
        tabPasos.setSelectedIndex(0);
    }

    /**
     * Validates every listed file in a background worker once the whole configuration passes its
     * checks. The worker gets a copy of the configuration and each file a further copy, so edits
     * in the dialog during the run do not reach it and state the processor changes does not carry
     * over between files. Each file gets a new cancellation control.
     */
    private void iniciarValidacion() {
        if (hayTrabajoActivo()) {
            return;
        }
        if (!validarDatosGeneralesImportacion()) {
            return;
        }
        if (modeloArchivos.isEmpty()) {
            advertir("Seleccione al menos un archivo Excel.");
            return;
        }
        if (!validarConfiguracionCompleta()) {
            return;
        }
        // Earlier results are cleared first, so a partial run cannot be mistaken for a complete
        // one.
        invalidarValidaciones();
        // The flag is reset here because an earlier cancel-all leaves it set.
        cancelarTodoSolicitado = false;
        // One PENDIENTE row per file is created up front, so the worker's row updates find an
        // existing row.
        prepararTablaResumenPendiente();
        txtResumenValidacion.setText("Validación en curso...");
        ((DefaultTableModel) tblMuestras.getModel()).setRowCount(0);
        actualizarControlesTrabajo(true);
        // Configuration snapshot taken on the event thread before the worker starts.
        final ConfiguracionImportacionUniversal configTrabajo = configuracion.copiar();
        final List<File> archivos = obtenerArchivos();
        workerActual = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                for (File archivo : archivos) {
                    // A cancel-all stops the loop before the next file; the file in progress is
                    // stopped through its own control.
                    if (cancelarTodoSolicitado) {
                        break;
                    }
                    archivoEnProceso = archivo;
                    controlTrabajoActual = new ControlCancelacionImportacionUniversal();
                    publicarEstadoArchivo(archivo, "VALIDANDO", null);
                    // Runs on the worker thread; progress comes back through
                    // actualizarProgresoDesdeWorker, which finds the file through
                    // archivoEnProceso.
                    ResultadoProcesamientoExcelUniversal resultado = procesador.validarArchivoCompleto(
                            archivo, configTrabajo.copiar(), 1, controlTrabajoActual,
                            DialogoImportacionUniversal.this::actualizarProgresoDesdeWorker);
                    // Stored before the row update is queued, so event-thread code that reads the
                    // map afterwards sees the result.
                    validaciones.put(archivo, resultado);
                    publicarEstadoArchivo(archivo, estadoValidacion(resultado), resultado);
                    controlTrabajoActual = null;
                    archivoEnProceso = null;
                }
                return null;
            }

            // Runs on the event thread after the loop ends. A cancel-all leaves the bar at 0 and
            // says so; otherwise the bar shows 100.
            @Override
            protected void done() {
                controlTrabajoActual = null;
                archivoEnProceso = null;
                workerActual = null;
                actualizarControlesTrabajo(false);
                // The summary counts any listed file without a result as failed, so files skipped
                // by a cancel-all show up there.
                actualizarResumenGeneralValidacion();
                mostrarMuestrasPrimeraValidacionExitosa();
                progressBar.setValue(cancelarTodoSolicitado ? 0 : 100);
                lblProgreso.setText(cancelarTodoSolicitado
                        ? "Validación cancelada por el operador." : "Validación finalizada.");
                actualizarEstadoNavegacion();
            }
        };
        workerActual.execute();
    }

    /**
     * A failure while asking for the forensic state counts as no active session and is logged as a
     * warning.
     */
    private boolean haySesionForenseActivaUniversal() {
        try {
            return servicioModoForense != null && servicioModoForense.haySesionActiva();
        } catch (RuntimeException ex) {
            java.util.logging.Logger.getLogger(DialogoImportacionUniversal.class.getName())
                    .log(java.util.logging.Level.WARNING,
                            "No se pudo consultar el estado del Modo Forense.", ex);
            return false;
        }
    }

    /**
     * Deja la clasificación fija para "Otras fuentes": limita los tipos de fuente
     * disponibles, selecciona OTRA_FUENTE y aplica las restricciones del modo.
     */
    private void configurarModoOtrasFuentesInicial() {
        // In this mode the combo offers only these seven source types, and OTRA_FUENTE is
        // preselected.
        TipoFuenteImportacionUniversal[] tipos = {
                TipoFuenteImportacionUniversal.TRAFICO_CELDA,
                TipoFuenteImportacionUniversal.TRAFICO_COORDENADAS,
                TipoFuenteImportacionUniversal.TRAFICO_IMEI,
                TipoFuenteImportacionUniversal.TRAFICO_IMSI,
                TipoFuenteImportacionUniversal.BASE_ANTENAS,
                TipoFuenteImportacionUniversal.MIXTO,
                TipoFuenteImportacionUniversal.OTRA_FUENTE
        };
        cmbTipoFuente.setModel(new DefaultComboBoxModel<TipoFuenteImportacionUniversal>(tipos));
        cmbTipoFuente.setSelectedItem(TipoFuenteImportacionUniversal.OTRA_FUENTE);
        configuracion.setTipoFuente(TipoFuenteImportacionUniversal.OTRA_FUENTE);
        setTitle("BELDELOR - Importar OTRAS FUENTES");
        aplicarRestriccionesModoOtrasFuentes();
    }

    /**
     * En modo "Otras fuentes" fija agregar al dataset y sin clasificación de abonados,
     * bloqueando esos controles.
     */
    private void aplicarRestriccionesModoOtrasFuentes() {
        // Does nothing outside other-sources mode. Inside it, both radio groups are fixed and
        // disabled and any target numbers are removed.
        if (!modoOtrasFuentesForzado) {
            return;
        }
        rbAgregarDataset.setSelected(true);
        rbReemplazarDataset.setSelected(false);
        rbAgregarDataset.setEnabled(false);
        rbReemplazarDataset.setEnabled(false);
        rbSinClasificacion.setSelected(true);
        rbAbonadosObjetivo.setSelected(false);
        rbExtraerAbonadosArchivo.setSelected(false);
        rbSinClasificacion.setEnabled(false);
        rbAbonadosObjetivo.setEnabled(false);
        rbExtraerAbonadosArchivo.setEnabled(false);
        // Numbers typed before the mode was forced are cleared, so none can reach the import.
        modeloAbonadosObjetivo.clear();
        actualizarEstadoControlesAbonadosObjetivo();
    }

    /**
     * Decides who controls add/replace, in priority order: other-sources mode, then an active
     * monitor context, then an active forensic session, which forces Add. With none of them, the
     * radio buttons are left as they are.
     */
    private void aplicarRestriccionModoIncorporacion() {
        if (modoOtrasFuentesForzado) {
            aplicarRestriccionesModoOtrasFuentes();
            return;
        }
        if (contextoMonitorImportaciones != null && contextoMonitorImportaciones.isActivo()) {
            aplicarModoForzadoDesdeContextoSiCorresponde();
            return;
        }
        if (haySesionForenseActivaUniversal()) {
            rbAgregarDataset.setSelected(true);
            rbReemplazarDataset.setSelected(false);
            rbAgregarDataset.setEnabled(false);
            rbReemplazarDataset.setEnabled(false);
        }
    }

    /**
     * Aplica el modo de incorporación decidido para todo el lote por el contexto del Monitor.
     *
     * <p>Si el lote omite la asociación interactiva, la clasificación de abonados queda fija:
     * extraer abonados del archivo cuando hay un perfil autodescriptivo, o sin clasificación
     * en caso contrario. Causa y empresa se vacían y bloquean.
     */
    private void aplicarModoForzadoDesdeContextoSiCorresponde() {
        // Does nothing without an active context. Any effective mode other than REEMPLAZAR is
        // treated as Add, and both radio buttons are disabled.
        if (contextoMonitorImportaciones == null || !contextoMonitorImportaciones.isActivo()) {
            return;
        }
        String modo = contextoMonitorImportaciones.obtenerModoEfectivo();
        boolean reemplazar = "REEMPLAZAR".equals(modo);
        rbReemplazarDataset.setSelected(reemplazar);
        rbAgregarDataset.setSelected(!reemplazar);
        rbReemplazarDataset.setEnabled(false);
        rbAgregarDataset.setEnabled(false);

        // When the batch skips interactive association, the classification is decided here and
        // locked: extract from the file for self-describing subscriber files, no classification
        // otherwise.
        if (contextoMonitorImportaciones.isOmitirAsociacionInteractivaDuranteLote()) {
            if (hayPerfilAbonadoAutodescriptivo()) {
                rbExtraerAbonadosArchivo.setSelected(true);
                rbAbonadosObjetivo.setSelected(false);
                rbSinClasificacion.setSelected(false);
                configuracion.setTipoFuente(TipoFuenteImportacionUniversal.ABONADO);
                cmbTipoFuente.setSelectedItem(TipoFuenteImportacionUniversal.ABONADO);
            } else {
                rbSinClasificacion.setSelected(true);
                rbAbonadosObjetivo.setSelected(false);
                rbExtraerAbonadosArchivo.setSelected(false);
            }
            rbSinClasificacion.setEnabled(false);
            rbAbonadosObjetivo.setEnabled(false);
            rbExtraerAbonadosArchivo.setEnabled(false);
        }

        // The two text fields are emptied and disabled while a batch context controls the dialog.
        txtCausaImportacion.setText("");
        txtCausaImportacion.setEnabled(false);
        txtEmpresaImportacion.setText("");
        txtEmpresaImportacion.setEnabled(false);
    }








    // -------------------------------------------------------------------------
    // Monitor de importaciones masivas
    // -------------------------------------------------------------------------




    // -------------------------------------------------------------------------
    // Monitor de importaciones masivas
    // -------------------------------------------------------------------------
    private ContextoLoteImportacion asegurarContextoMonitorImportacion(List<File> archivos,
                                                                       ModoIncorporacionImportacionUniversal modoSeleccionado) {
        // Reuses an open monitor context, or creates one when there is none or the last one has
        // finished. A new context takes the chosen mode and the current forensic state. Every file
        // is registered with the context; when this dialog owns it, the monitor window is opened,
        // or recreated when it was closed or shows a different context.
        if (contextoMonitorImportaciones == null || contextoMonitorImportaciones.isFinalizado()) {
            boolean modoForense = haySesionForenseActivaUniversal();
            contextoMonitorImportaciones = new ContextoLoteImportacion(
                    modoSeleccionado == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                            ? "REEMPLAZAR" : "AGREGAR",
                    modoForense);
            contextoMonitorPropio = true;
            // The operator already confirmed the start in this dialog, so the own batch starts now
            // instead of waiting for the monitor's INICIAR IMPORTACIÓN.
            contextoMonitorImportaciones.confirmarInicioImportacion();
        }
        if (archivos != null) {
            for (File archivo : archivos) {
                // agregarFuente also returns the existing entry for a known file, as
                // actualizarMonitorUniversal relies on, so registering a file twice is expected.
                contextoMonitorImportaciones.agregarFuente(archivo, tipoMonitorUniversal(archivo));
            }
        }
        if (contextoMonitorPropio) {
            if (ventanaMonitorImportaciones == null
                    || !ventanaMonitorImportaciones.isDisplayable()
                    || ventanaMonitorImportaciones.getContexto() != contextoMonitorImportaciones) {
                // The monitor window gets the dialog's owner only when that owner is a Frame;
                // otherwise it has no owner.
                Frame propietario = getOwner() instanceof Frame ? (Frame) getOwner() : null;
                ventanaMonitorImportaciones = new VentanaMonitorImportaciones(propietario, contextoMonitorImportaciones);
            }
            ventanaMonitorImportaciones.mostrarMonitor();
        }
        return contextoMonitorImportaciones;
    }

    /**
     * Registers only the files that were accepted into the list. Without a context, nothing
     * happens.
     */
    private void registrarArchivosEnContextoMonitor(List<File> archivos) {
        if (contextoMonitorImportaciones == null || archivos == null) {
            return;
        }
        for (File archivo : archivos) {
            contextoMonitorImportaciones.agregarFuente(archivo, tipoMonitorUniversal(archivo));
        }
        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
    }

    /**
     * Looks up or creates the monitor entry for the file and sets its state, percentage, record
     * count and detail. It is called from the worker thread during validation and import; the
     * window redraw is left to actualizarAhora.
     */
    private void actualizarMonitorUniversal(File archivo,
                                            EstadoMonitorImportacion estado,
                                            int progreso,
                                            long registros,
                                            String detalle) {
        if (contextoMonitorImportaciones == null) {
            return;
        }
        EntradaMonitorImportacion entrada = contextoMonitorImportaciones.agregarFuente(
                archivo, tipoMonitorUniversal(archivo));
        entrada.actualizar(estado, progreso, registros, detalle);
        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
    }

    /**
     * Label for the monitor. A name ending in '.xls' (compared in lower case) is labelled XLS,
     * every other name XLSX, and a null file gets the combined label. Other-sources mode adds a
     * prefix.
     */
    private String tipoMonitorUniversal(File archivo) {
        String base;
        if (archivo == null) {
            base = "XLS / XLSX · IMPORTADOR ASISTIDO";
        } else if (archivo.getName().toLowerCase(Locale.ROOT).endsWith(".xls")) {
            base = "XLS · IMPORTADOR ASISTIDO";
        } else {
            base = "XLSX · IMPORTADOR ASISTIDO";
        }
        return modoOtrasFuentesForzado ? "OTRAS FUENTES · " + base : base;
    }

    /**
     * A null result gets a fixed message; a failed result gets a suggested action appended after
     * its own summary.
     */
    private String detalleMonitorUniversal(ResultadoImportacionUniversalIntegrada resultado) {
        if (resultado == null) {
            return "El Importador Universal no devolvió resultado. Acción: revise el archivo y vuelva a ejecutar la importación asistida.";
        }
        String resumen = resultado.construirResumen();
        if (!resultado.isExitoso()) {
            return resumen
                    + "\nAcción: revise el mapeo, la validación y el detalle del error; corrija el archivo/configuración y vuelva a ejecutar IMPORTAR.";
        }
        return resumen;
    }

    /**
     * A missing persistence result counts as 0 records, and a negative insert count is shown as 0.
     */
    private long obtenerRegistrosImportados(ResultadoImportacionUniversalIntegrada resultado) {
        if (resultado == null || resultado.getPersistencia() == null) {
            return 0L;
        }
        return Math.max(0L, resultado.getPersistencia().getRegistrosInsertados());
    }

    /**
     * Only a context created by this dialog is finalized here; a context handed over by the
     * monitor is left to its owner.
     */
    private void finalizarContextoMonitorPropioSiCorresponde(String detalle) {
        if (contextoMonitorPropio && contextoMonitorImportaciones != null) {
            contextoMonitorImportaciones.setDetalleGeneral(detalle);
            contextoMonitorImportaciones.finalizar();
            if (ventanaMonitorImportaciones != null) {
                ventanaMonitorImportaciones.actualizarAhora();
            }
        }
    }

    /**
     * Imports every validated file in a background worker after a confirmation that summarizes the
     * mode and the classification. Preconditions: no running job, every listed file validated
     * successfully, and at least one number in target-subscriber mode.
     */
    private void iniciarImportacion() {
        if (hayTrabajoActivo()) {
            return;
        }
        if (!validarDatosGeneralesImportacion()) {
            return;
        }
        if (!todasLasValidacionesSonValidas()) {
            advertir("Valide correctamente todos los archivos antes de importar.");
            return;
        }
        if (rbAbonadosObjetivo.isSelected() && modeloAbonadosObjetivo.isEmpty()) {
            advertir("Agregue al menos un abonado objetivo o seleccione \"Importar sin clasificar abonados\".");
            return;
        }

        // A private copy of the file list for the worker.
        final List<File> archivos = new ArrayList<>(obtenerArchivos());
        if (archivos.isEmpty()) {
            advertir("No hay archivos seleccionados para importar.");
            return;
        }

        // An active forensic session forces Add regardless of the radio buttons.
        final ModoIncorporacionImportacionUniversal modoUI = haySesionForenseActivaUniversal()
                ? ModoIncorporacionImportacionUniversal.AGREGAR
                : (rbReemplazarDataset.isSelected()
                    ? ModoIncorporacionImportacionUniversal.REEMPLAZAR
                    : ModoIncorporacionImportacionUniversal.AGREGAR);
        final ModoIncorporacionImportacionUniversal modoSeleccionado;
        // An active monitor context overrides the dialog's choice with the batch's effective mode.
        if (contextoMonitorImportaciones != null && contextoMonitorImportaciones.isActivo()) {
            modoSeleccionado = "REEMPLAZAR".equals(contextoMonitorImportaciones.obtenerModoEfectivo())
                    ? ModoIncorporacionImportacionUniversal.REEMPLAZAR
                    : ModoIncorporacionImportacionUniversal.AGREGAR;
        } else {
            modoSeleccionado = modoUI;
        }
        final String detalleModo = modoSeleccionado == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                ? "REEMPLAZAR: se eliminarán los eventos actuales antes de incorporar el primer archivo validado."
                : "AGREGAR: se conservará el dataset actual y se añadirán los nuevos registros.";

        final String detalleAbonados;
        if (rbAbonadosObjetivo.isSelected()) {
            detalleAbonados = "\nAbonados objetivo manuales: " + obtenerAbonadosObjetivoUI();
        } else if (rbExtraerAbonadosArchivo.isSelected()) {
            detalleAbonados = "\nAbonados: se extraerán de la información declarada por el archivo.";
        } else {
            detalleAbonados = "\nAbonados: sin clasificación.";
        }
        final String empresaTrabajo = "";
        final String causaTrabajo = "";

        final int confirmar = JOptionPane.showConfirmDialog(
                this,
                "Se incorporarán " + archivos.size() + " archivo(s).\n\n"
                        + detalleModo
                        + detalleAbonados
                        + "\n\nLa interfaz se actualizará al finalizar el proceso, no fila por fila.\n\n"
                        + "¿Desea iniciar la importación?",
                "BELDELOR - Confirmar importación",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        if (confirmar != JOptionPane.YES_OPTION) {
            return;
        }

        // Creates or reuses the monitor context and registers the files before the worker starts.
        // The cancel hook is pointed at cancelarTodo, so the monitor can stop this import.
        asegurarContextoMonitorImportacion(archivos, modoSeleccionado);
        contextoMonitorImportaciones.establecerCanceladorActual(this::cancelarTodo);
        cancelarTodoSolicitado = false;

        // Results of an earlier import are dropped; validation results are kept, because the
        // worker reads them.
        importaciones.clear();

        // The worker uses these snapshots, so changes to the controls during the run do not affect
        // it.
        final ConfiguracionImportacionUniversal configTrabajo = configuracion.copiar();
        final List<String> abonadosObjetivoTrabajo = new ArrayList<>(obtenerAbonadosObjetivoUI());
        final ModoClasificacionAbonadosImportacion modoAbonadosTrabajo = obtenerModoClasificacionSeleccionado();
        final boolean clasificarAbonados = modoAbonadosTrabajo != ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION;

        actualizarControlesTrabajo(true);

        workerActual = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() {
                // Replace is requested for every file until one succeeds; after that, files are
                // added. Example: in Replace mode with files A, B and C where A fails, both A and
                // B are sent as Replace, B succeeds, and C is sent as Add.
                boolean primerArchivoImportable = true;
                int archivosIntentados = 0;
                for (File archivo : archivos) {
                    if (cancelarTodoSolicitado) {
                        break;
                    }

                    // Files without a successful, uncancelled validation are skipped and do not
                    // count as attempted.
                    ResultadoProcesamientoExcelUniversal validacion = validaciones.get(archivo);
                    if (validacion == null) {
                        continue;
                    }

                    if (!validacion.isExitoso() || validacion.isCancelado()) {
                        continue;
                    }
                    archivosIntentados++;

                    // Published for the progress callback and the cancel buttons; both fields are
                    // cleared in finally.
                    archivoEnProceso = archivo;
                    controlTrabajoActual = new ControlCancelacionImportacionUniversal();
                    publicarEstadoArchivo(archivo, "IMPORTANDO", validacion);
                    actualizarMonitorUniversal(archivo, EstadoMonitorImportacion.IMPORTANDO, 0, 0,
                            "Importando mediante el Asistente Universal.");

                    try {
                        SolicitudPersistenciaImportacionUniversal solicitud =
                                new SolicitudPersistenciaImportacionUniversal();
                        solicitud.setArchivo(archivo);
                        solicitud.setConfiguracion(configTrabajo.copiar());
                        solicitud.setValidacionPrevia(validacion);
                        solicitud.setOrdenInicial(0);
                        solicitud.setTamanoLote(500);
                        // Target numbers are sent only in target-subscriber mode; the other modes
                        // send an empty list.
                        solicitud.setAbonadosObjetivo(modoAbonadosTrabajo == ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO
                                ? abonadosObjetivoTrabajo
                                : Collections.<String>emptyList());
                        solicitud.setEmpresaImportacion("");
                        solicitud.setCausaExpedienteImportacion("");
                        solicitud.setModoIncorporacion(
                                primerArchivoImportable && modoSeleccionado == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                                        ? ModoIncorporacionImportacionUniversal.REEMPLAZAR
                                        : ModoIncorporacionImportacionUniversal.AGREGAR);
                        // A free-text trace of how the import was launched, with the session mode
                        // and the target numbers.
                        solicitud.setDetalleAdicional("origen_ui=ASISTENTE_IMPORTACION_UNIVERSAL_5_PASOS; "
                                + "modo_sesion=" + modoSeleccionado.name() + "; "
                                + "abonados_objetivo=" + abonadosObjetivoTrabajo);

                        ResultadoImportacionUniversalIntegrada resultado =
                                servicioImportacionIntegrada.importar(
                                        solicitud,
                                        controlTrabajoActual,
                                        DialogoImportacionUniversal.this::actualizarProgresoDesdeWorker,
                                        DialogoImportacionUniversal.this::resolverDiscrepanciaCausaDesdeWorker
                                );

                        // A null result becomes an error result, so the file still gets a summary
                        // row, a monitor entry and a place in the final report.
                        if (resultado == null) {
                            resultado = new ResultadoImportacionUniversalIntegrada();
                            resultado.setMensaje("El servicio de importación no devolvió resultado.");
                            resultado.agregarError("Resultado nulo al intentar incorporar "
                                    + archivo.getName() + ".");
                        }

                        importaciones.put(archivo, resultado);
                        publicarEstadoImportacionArchivo(
                                archivo,
                                estadoImportacion(resultado),
                                resultado
                        );
                        if (resultado.isExitoso()) {
                            importacionRealizada = true;
                            primerArchivoImportable = false;
                            // After a successful replace the context records that the replacement
                            // was applied.
                            if (solicitud.getModoIncorporacion()
                                    == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                                    && contextoMonitorImportaciones != null) {
                                contextoMonitorImportaciones.confirmarReemplazoAplicado();
                            }
                            actualizarMonitorUniversal(archivo, EstadoMonitorImportacion.COMPLETADO, 100,
                                    obtenerRegistrosImportados(resultado), detalleMonitorUniversal(resultado));
                        } else {
                            // An unsuccessful result is shown in the monitor as cancelled or as an
                            // error, with the summary and a suggested action.
                            actualizarMonitorUniversal(archivo,
                                    resultado.isCancelado()
                                            ? EstadoMonitorImportacion.CANCELADO
                                            : EstadoMonitorImportacion.ERROR,
                                    0,
                                    obtenerRegistrosImportados(resultado),
                                    detalleMonitorUniversal(resultado));
                        }

                    } catch (Throwable ex) {
                        ResultadoImportacionUniversalIntegrada fallo = new ResultadoImportacionUniversalIntegrada();
                        String detalle = ex.getMessage() == null || ex.getMessage().trim().isEmpty()
                                ? ex.getClass().getName()
                                : ex.getClass().getName() + ": " + ex.getMessage();
                        fallo.setMensaje("Falló la incorporación del archivo " + archivo.getName() + ".");
                        fallo.agregarError(detalle);
                        importaciones.put(archivo, fallo);
                        publicarEstadoImportacionArchivo(archivo, "ERROR", fallo);
                        actualizarMonitorUniversal(archivo, EstadoMonitorImportacion.ERROR, 0, 0, detalle);

                        Logger.getLogger(DialogoImportacionUniversal.class.getName())
                                .log(Level.SEVERE,
                                        "Error no controlado durante la importación universal de " + archivo.getAbsolutePath(),
                                        ex);

                    } finally {
                        controlTrabajoActual = null;
                        archivoEnProceso = null;
                    }
                }
                // When no file was attempted and no one cancelled, the worker fails; done() then
                // receives the exception through get().
                if (archivosIntentados == 0 && !cancelarTodoSolicitado) {
                    throw new IllegalStateException("No se encontró ningún archivo validado para ejecutar la importación definitiva.");
                }

                return null;
            }

            @Override
            protected void done() {
                // get() rethrows a worker failure wrapped in ExecutionException; its cause is
                // logged, shown in the progress label and added to the context detail.
                Throwable falloWorker = null;
                try {
                    get();
                } catch (Throwable ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    falloWorker = causa;
                    Logger.getLogger(DialogoImportacionUniversal.class.getName())
                            .log(Level.SEVERE, "La importación universal terminó con un fallo de ejecución.", causa);
                }
                controlTrabajoActual = null;
                archivoEnProceso = null;
                workerActual = null;
                // A finished job must not be cancellable from the monitor, so the hook is removed.
                if (contextoMonitorImportaciones != null) {
                    contextoMonitorImportaciones.limpiarCanceladorActual();
                }

                actualizarControlesTrabajo(false);

                // Success means at least one file was imported; the bar reaches 100 only if that
                // happened and the worker itself did not fail.
                boolean huboExito = false;
                for (ResultadoImportacionUniversalIntegrada resultado : importaciones.values()) {
                    if (resultado != null && resultado.isExitoso()) {
                        huboExito = true;
                        break;
                    }
                }

                progressBar.setValue(huboExito && falloWorker == null ? 100 : 0);
                lblProgreso.setText(falloWorker != null
                        ? "La importación terminó con un error."
                        : (cancelarTodoSolicitado ? "Importación cancelada o detenida."
                        : (huboExito ? "Importación finalizada." : "No se incorporaron registros.")));

                // Shows the summary and the final message dialog before the monitor context is
                // finalized.
                mostrarResumenImportacionFinal();
                actualizarEstadoNavegacion();
                if (falloWorker != null && contextoMonitorImportaciones != null) {
                    contextoMonitorImportaciones.setDetalleGeneral(
                            "La importación universal terminó con un error: " + falloWorker.getMessage());
                }
                // The detail text follows the same precedence as the progress label: worker
                // failure, then cancellation, then success, then nothing imported.
                finalizarContextoMonitorPropioSiCorresponde(
                        falloWorker != null ? "Importación universal finalizada con error."
                                : (cancelarTodoSolicitado ? "Importación universal cancelada o detenida."
                                : (huboExito ? "Importación universal finalizada correctamente."
                                : "No se incorporaron registros.")));
            }
        };

        workerActual.execute();
    }

    // -------------------------------------------------------------------------
    // Progreso desde worker
    // -------------------------------------------------------------------------
    private void actualizarProgresoDesdeWorker(ProgresoImportacionUniversal progreso) {
        // Progress callback invoked from the worker thread. It finds the file (the one in
        // progress, or else a listed file whose name matches the report ignoring case), updates
        // the monitor and queues the bar and label change on the event thread. The monitor state
        // is IMPORTANDO when that file already has a successful validation and VALIDANDO
        // otherwise.
        if (progreso == null) {
            return;
        }

        File archivo = archivoEnProceso;
        // The name fallback covers reports that arrive while archivoEnProceso is null.
        if (archivo == null && !progreso.getNombreArchivo().isEmpty()) {
            for (File candidato : obtenerArchivos()) {
                if (candidato != null && candidato.getName().equalsIgnoreCase(progreso.getNombreArchivo())) {
                    archivo = candidato;
                    break;
                }
            }
        }

        ResultadoProcesamientoExcelUniversal validacionActual = archivo == null ? null : validaciones.get(archivo);
        EstadoMonitorImportacion estadoMonitor = validacionActual != null && validacionActual.isExitoso()
                && !validacionActual.isCancelado()
                ? EstadoMonitorImportacion.IMPORTANDO
                : EstadoMonitorImportacion.VALIDANDO;
        actualizarMonitorUniversal(
                archivo,
                estadoMonitor,
                progreso.getPorcentaje(),
                progreso.getFilasValidas(),
                (estadoMonitor == EstadoMonitorImportacion.VALIDANDO ? "Validando" : "Importando")
                        + " · hoja " + progreso.getNombreHoja()
                        + " · fila " + progreso.getFilaExcelActual()
                        + " de " + progreso.getFilaFin()
                        + " · válidas " + progreso.getFilasValidas()
                        + " · omitidas " + progreso.getFilasOmitidas());

        // Swing components are changed only on the event thread, so the bar and label update is
        // queued.
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(progreso.getPorcentaje());
            lblProgreso.setText(progreso.getNombreArchivo()
                    + " · fila " + progreso.getFilaExcelActual()
                    + " de " + progreso.getFilaFin()
                    + " · válidas " + progreso.getFilasValidas()
                    + " · omitidas " + progreso.getFilasOmitidas());
        });
    }

    /**
     * Queues the row update on the event thread; the result is read there later.
     */
    private void publicarEstadoArchivo(File archivo, String estado, ResultadoProcesamientoExcelUniversal resultado) {
        SwingUtilities.invokeLater(() -> actualizarFilaResumen(archivo, estado, resultado));
    }

    /**
     * Import counterpart of publicarEstadoArchivo; the update is queued the same way.
     */
    private void publicarEstadoImportacionArchivo(File archivo, String estado, ResultadoImportacionUniversalIntegrada resultado) {
        SwingUtilities.invokeLater(() -> actualizarFilaResumenImportacion(archivo, estado, resultado));
    }







    /**
     * Creates one row per file in list order and records each row index for later updates.
     */
    private void prepararTablaResumenPendiente() {
        DefaultTableModel modelo = (DefaultTableModel) tblResumenArchivos.getModel();
        modelo.setRowCount(0);
        filasResumenPorArchivo.clear();
        for (File archivo : obtenerArchivos()) {
            int fila = modelo.getRowCount();
            modelo.addRow(new Object[] {
                archivo.getName(), "PENDIENTE", "", "", "", "", "", "", "", ""
            });
            filasResumenPorArchivo.put(archivo, fila);
        }
    }

    /**
     * Finds the file's row, or appends one, and sets its state; when a summary exists it also sets
     * the counts and the message. Without a summary, columns 2 to 9 keep their earlier values.
     */
    private void actualizarFilaResumen(File archivo, String estado, ResultadoProcesamientoExcelUniversal resultado) {
        DefaultTableModel modelo = (DefaultTableModel) tblResumenArchivos.getModel();
        int fila = buscarFilaResumen(archivo);
        if (fila < 0) {
            modelo.addRow(new Object[] {
                archivo.getName(), estado, "", "", "", "", "", "", "", ""
            });
            fila = modelo.getRowCount() - 1;
            filasResumenPorArchivo.put(archivo, fila);
        }
        modelo.setValueAt(estado, fila, 1);
        if (resultado != null && resultado.getResumen() != null) {
            ResumenValidacionImportacionUniversal r = resultado.getResumen();
            modelo.setValueAt(r.getFilasValidas(), fila, 2);
            modelo.setValueAt(r.getFilasOmitidas(), fila, 3);
            // The cell and entity columns show the sizes of the summary's sets, that is, distinct
            // values.
            modelo.setValueAt(r.getCeldasUnicas().size(), fila, 4);
            modelo.setValueAt(r.getEntidadesObservadas().size(), fila, 5);
            modelo.setValueAt(r.getLlamadas(), fila, 6);
            modelo.setValueAt(r.getSms(), fila, 7);
            modelo.setValueAt(r.getGprs(), fila, 8);
            modelo.setValueAt(resultado.getMensaje(), fila, 9);
        }
    }

    /**
     * Reuses the file's validation row. Column 2 becomes the inserted record count when
     * persistence succeeded, and the detail column shows the message plus the first error, or the
     * first warning when there are no errors. If there is neither a message nor a problem, the
     * state text is shown.
     */
    private void actualizarFilaResumenImportacion(File archivo, String estado,
            ResultadoImportacionUniversalIntegrada resultado) {
        DefaultTableModel modelo = (DefaultTableModel) tblResumenArchivos.getModel();
        int fila = buscarFilaResumen(archivo);
        if (fila < 0) {
            modelo.addRow(new Object[] { archivo == null ? "-" : archivo.getName(), estado, "", "", "", "", "", "", "", "" });
            fila = modelo.getRowCount() - 1;
            if (archivo != null) filasResumenPorArchivo.put(archivo, fila);
        }

        modelo.setValueAt(estado, fila, 1);
        if (resultado == null) {
            modelo.setValueAt("El servicio no devolvió resultado de importación.", fila, 9);
            return;
        }
        if (resultado.getPersistencia() != null && resultado.getPersistencia().isExitoso()) {
            modelo.setValueAt(resultado.getPersistencia().getRegistrosInsertados(), fila, 2);
        }
        StringBuilder detalle = new StringBuilder();
        if (resultado.getMensaje() != null && !resultado.getMensaje().trim().isEmpty()) {
            detalle.append(resultado.getMensaje().trim());
        }
        if (!resultado.getErrores().isEmpty()) {
            if (detalle.length() > 0) detalle.append(" ");
            detalle.append("Error: ").append(resultado.getErrores().get(0));
        } else if (!resultado.getAdvertencias().isEmpty()) {
            if (detalle.length() > 0) detalle.append(" ");
            detalle.append("Observación: ").append(resultado.getAdvertencias().get(0));
        }
        modelo.setValueAt(detalle.length() == 0 ? estado : detalle.toString(), fila, 9);
    }

    /**
     * Tries a direct lookup first; if the File object differs, it falls back to comparing paths
     * with mismaRuta. Returns -1 when the file has no row.
     */
    private int buscarFilaResumen(File archivo) {
        Integer fila = filasResumenPorArchivo.get(archivo);
        if (fila != null) {
            return fila.intValue();
        }
        for (Map.Entry<File, Integer> e : filasResumenPorArchivo.entrySet()) {
            if (mismaRuta(e.getKey(), archivo)) {
                return e.getValue().intValue();
            }
        }
        return -1;
    }

    /**
     * Cancellation takes priority over success, and a null result counts as an error.
     */
    private String estadoValidacion(ResultadoProcesamientoExcelUniversal r) {
        if (r == null) return "ERROR";
        if (r.isCancelado()) return "CANCELADA";
        return r.isExitoso() ? "VALIDADA" : "CON ERRORES";
    }

    /**
     * Same priority as estadoValidacion; an unsuccessful, uncancelled import is an error.
     */
    private String estadoImportacion(ResultadoImportacionUniversalIntegrada r) {
        if (r == null) return "ERROR";
        if (r.isCancelado()) return "CANCELADA";
        return r.isExitoso() ? "IMPORTADA" : "ERROR";
    }

    /**
     * Requires a successful, uncancelled result for every listed file. The size check rejects
     * early; the loop then checks each file. An empty list is never valid.
     */
    private boolean todasLasValidacionesSonValidas() {
        if (modeloArchivos.isEmpty() || validaciones.size() < modeloArchivos.size()) return false;
        for (File f : obtenerArchivos()) {
            ResultadoProcesamientoExcelUniversal r = validaciones.get(f);
            if (r == null || !r.isExitoso() || r.isCancelado()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Summarizes validation totals. A file without a result counts as failed, and row totals add
     * only files that have a summary. The mode and classification lines reflect the current radio
     * buttons, which is why the text is rebuilt when they change.
     */
    private void actualizarResumenGeneralValidacion() {
        int validos = 0;
        int fallidos = 0;
        long filasValidas = 0;
        long filasOmitidas = 0;
        StringBuilder detalle = new StringBuilder();
        for (File f : obtenerArchivos()) {
            ResultadoProcesamientoExcelUniversal r = validaciones.get(f);
            if (r == null) {
                fallidos++;
                continue;
            }
            if (r.isExitoso()) validos++; else fallidos++;
            if (r.getResumen() != null) {
                filasValidas += r.getResumen().getFilasValidas();
                filasOmitidas += r.getResumen().getFilasOmitidas();
            }
            detalle.append(f.getName()).append("\n")
                    .append(r.getResumen() == null ? r.getMensaje() : r.getResumen().construirResumen())
                    .append("\n\n");
        }
        String modo = rbReemplazarDataset.isSelected()
                ? "REEMPLAZAR DATASET ACTUAL"
                : "AGREGAR AL DATASET ACTUAL";
        String abonados = rbAbonadosObjetivo.isSelected()
                ? obtenerAbonadosObjetivoUI().toString()
                : rbExtraerAbonadosArchivo.isSelected()
                        ? "Extraer del archivo"
                        : "Sin clasificación";
        txtResumenValidacion.setText("Modo de incorporación: " + modo
                + "\nAbonados objetivo: " + abonados
                + "\n\nArchivos validados correctamente: " + validos
                + "\nArchivos con error/cancelados: " + fallidos
                + "\nRegistros válidos totales: " + filasValidas
                + "\nRegistros omitidos totales: " + filasOmitidas
                + "\n\n" + detalle);
        txtResumenValidacion.setCaretPosition(0);
    }

    /**
     * Shows the samples of the first file, in list order, whose validation succeeded and has a
     * summary; otherwise the sample table is cleared.
     */
    private void mostrarMuestrasPrimeraValidacionExitosa() {
        for (File f : obtenerArchivos()) {
            ResultadoProcesamientoExcelUniversal r = validaciones.get(f);
            if (r != null && r.isExitoso() && r.getResumen() != null) {
                cargarMuestras(r.getResumen().getMuestras());
                return;
            }
        }
        ((DefaultTableModel) tblMuestras.getModel()).setRowCount(0);
    }

    /**
     * One row per sample record. When the record has no event, the event columns are blank, while
     * direction, type, subscriber and counterpart still come from the record.
     */
    private void cargarMuestras(List<RegistroNormalizadoImportacionUniversal> muestras) {
        DefaultTableModel modelo = (DefaultTableModel) tblMuestras.getModel();
        modelo.setRowCount(0);
        if (muestras == null) return;
        for (RegistroNormalizadoImportacionUniversal r : muestras) {
            if (r == null) continue;
            EventoCelda e = r.getEvento();
            modelo.addRow(new Object[] {
                Integer.valueOf(r.getNumeroFilaExcel()), e == null ? "" : e.getIdCelda(),
                e == null ? "" : e.getOrigen(), e == null ? "" : e.getDestino(),
                e == null ? "" : e.getInicio(), e == null ? "" : e.getFin(),
                r.getDireccionComunicacion(), r.getTipoEvento(), r.getAbonadoFuente(),
                r.getContraparte()
            });
        }
        // Columna de fila estrecha; el resto con un ancho común legible.
        for (int c = 0; c < tblMuestras.getColumnCount(); c++) {
            tblMuestras.getColumnModel().getColumn(c).setPreferredWidth(c == 0 ? 55 : 125);
        }
    }

    /**
     * Counts each result as imported, cancelled or failed, with a null result counted as failed.
     * Inserted records are added only for successful files, while subscriber and relation counts
     * are added for every result.
     */
    private void mostrarResumenImportacionFinal() {
        int correctos = 0;
        int cancelados = 0;
        int fallidos = 0;
        long registros = 0;
        int abonados = 0;
        int relaciones = 0;
        StringBuilder detalle = new StringBuilder();
        for (Map.Entry<File, ResultadoImportacionUniversalIntegrada> e : importaciones.entrySet()) {
            ResultadoImportacionUniversalIntegrada r = e.getValue();
            if (r == null) {
                fallidos++;
                detalle.append(e.getKey() == null ? "Archivo no identificado" : e.getKey().getName())
                        .append("\nEstado: FALLIDA")
                        .append("\nMensaje: el servicio no devolvió resultado.")
                        .append("\n\n");
                continue;
            }
            if (r.isExitoso()) correctos++;
            else if (r.isCancelado()) cancelados++;
            else fallidos++;
            if (r.getPersistencia() != null && r.isExitoso()) {
                registros += r.getPersistencia().getRegistrosInsertados();
            }
            abonados += r.getAbonadosAsociados();
            relaciones += r.getRelacionesAbonadoCreadas();
            detalle.append(e.getKey() == null ? "Archivo no identificado" : e.getKey().getName())
                    .append("\n")
                    .append(r.construirResumen())
                    .append("\n\n");
        }
        String modoFinal = rbReemplazarDataset.isSelected()
                ? "REEMPLAZAR DATASET ACTUAL"
                : "AGREGAR AL DATASET ACTUAL";
        boolean sinResultado = importaciones.isEmpty();
        // No results at all count as a failure, so an empty run is never reported as finished.
        boolean huboErrores = fallidos > 0 || sinResultado;
        boolean huboExito = correctos > 0;
        if (sinResultado) {
            detalle.append("No se obtuvo ningún resultado de ejecución. La importación no debe considerarse completada.");
        }
        txtResumenValidacion.setText((huboExito && !huboErrores ? "IMPORTACIÓN FINALIZADA" : "IMPORTACIÓN NO COMPLETADA")
                + "\n\nModo seleccionado: " + modoFinal
                + "\nArchivos incorporados: " + correctos
                + "\nArchivos cancelados: " + cancelados
                + "\nArchivos fallidos: " + fallidos
                + "\nRegistros incorporados: " + registros
                + "\nAbonados objetivo asociados: " + abonados
                + "\nRelaciones evento/abonado: " + relaciones
                + "\n\n" + detalle);
        txtResumenValidacion.setCaretPosition(0);
        final String mensaje;
        final int tipoMensaje;
        // The information dialog needs at least one success, no failures and no cancellations;
        // every other outcome uses the error dialog.
        if (huboExito && !huboErrores && cancelados == 0) {
            mensaje = "Importación finalizada correctamente.\n\nModo: " + modoFinal
                + "\nArchivos incorporados: " + correctos
                + "\nRegistros incorporados: " + registros
                + (abonados > 0 ? "\nAbonados objetivo asociados: " + abonados : "");
            tipoMensaje = JOptionPane.INFORMATION_MESSAGE;
        } else {
            mensaje = "La importación no se completó correctamente.\n\nModo: " + modoFinal
                + "\nArchivos incorporados: " + correctos
                + "\nRegistros incorporados: " + registros
                + "\nArchivos fallidos: " + fallidos
                + (cancelados > 0 ? "\nArchivos cancelados: " + cancelados : "")
                + "\n\nRevise la columna Detalle de la validación/importación.";
            tipoMensaje = JOptionPane.ERROR_MESSAGE;
        }
        JOptionPane.showMessageDialog(this, mensaje,
                "BELDELOR - Importador Asistido", tipoMensaje);
    }

    private DecisionDiscrepanciaCausaUniversal resolverDiscrepanciaCausaDesdeWorker(File archivo,
            String causaSesion, final String causasDeclaradas) {
        return DecisionDiscrepanciaCausaUniversal.continuar(
                "Metadatos de sesión forense aplicados automáticamente.");
    }


    /**
     * Asks only the current file's control to stop; the worker loop then continues with the next
     * file. Does nothing when no file is in progress.
     */
    private void cancelarArchivoActual() {
        if (controlTrabajoActual == null) return;
        String nombre = archivoEnProceso == null ? "archivo actual" : archivoEnProceso.getName();
        controlTrabajoActual.solicitarCancelacion("El operador canceló el archivo actual: " + nombre + ".");
        lblProgreso.setText("Cancelando " + nombre + " en un punto seguro...");
    }

    /**
     * Also used as the monitor's cancel hook. It sets the flag that stops the loop before the next
     * file, tells the monitor context once, and cancels the file in progress. Does nothing when no
     * job runs.
     */
    private void cancelarTodo() {
        if (!hayTrabajoActivo()) return;
        // Se solicita la cancelación tanto al monitor del lote como al control del trabajo actual.
        if (contextoMonitorImportaciones != null && !contextoMonitorImportaciones.isCancelacionSolicitada()) {
            contextoMonitorImportaciones.solicitarCancelacion();
        }
        cancelarTodoSolicitado = true;
        if (controlTrabajoActual != null) {
            controlTrabajoActual.solicitarCancelacion(
                    "El operador canceló toda la operación de importación.");
        }
        lblProgreso.setText("Cancelando toda la operación en un punto seguro...");
    }

    /**
     * Drops validation and import results and everything that shows them, and resets the progress
     * display. Import requires a valid result for every file, so this also disables Import until
     * the next validation.
     */
    private void invalidarValidaciones() {
        validaciones.clear();
        importaciones.clear();
        ((DefaultTableModel) tblResumenArchivos.getModel()).setRowCount(0);
        filasResumenPorArchivo.clear();
        ((DefaultTableModel) tblMuestras.getModel()).setRowCount(0);
        txtResumenValidacion.setText("Revise la configuración y pulse VALIDAR. El botón IMPORTAR "
                + "se habilitará cuando todos los archivos sean válidos.");
        progressBar.setValue(0);
        lblProgreso.setText("Sin proceso en ejecución.");
        actualizarEstadoNavegacion();
    }

    /**
     * Enables or disables the controls for a running job. When the job ends, the mode restrictions
     * and the file-based subscriber policy are applied again, because the plain enabling above
     * ignores them.
     */
    private void actualizarControlesTrabajo(boolean trabajando) {
        btnValidar.setEnabled(!trabajando);
        btnCancelarArchivo.setEnabled(trabajando);
        btnCancelarTodo.setEnabled(trabajando);
        btnAgregarArchivos.setEnabled(!trabajando);
        btnQuitarArchivo.setEnabled(!trabajando);
        btnCerrar.setEnabled(!trabajando);
        // In other-sources mode the radio buttons stay disabled whether or not a job runs.
        rbAbonadosObjetivo.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        rbExtraerAbonadosArchivo.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        rbSinClasificacion.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        rbAgregarDataset.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        rbReemplazarDataset.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        txtEmpresaImportacion.setEnabled(false);
        txtCausaImportacion.setEnabled(false);
        actualizarEstadoControlesAbonadosObjetivo();
        if (!trabajando) {
            aplicarRestriccionModoIncorporacion();
            actualizarPoliticaAbonadosSegunArchivos();
        }
        actualizarEstadoNavegacion();
    }

    /**
     * Moves forward one step only if the current step's gate passes. Each pass raises
     * maxPasoHabilitado, so a reached tab stays open when going back. Leaving step 2 also rebuilds
     * the mapping tabs, and leaving step 4 runs the full configuration check. On step 5 it only
     * refreshes navigation.
     */
    private void irSiguiente() {
        int paso = tabPasos.getSelectedIndex();
        if (paso == 0) {
            if (!validarPasoOrigen()) return;
            maxPasoHabilitado = Math.max(maxPasoHabilitado, 1);
            habilitarPasos();
            tabPasos.setSelectedIndex(1);
        } else if (paso == 1) {
            if (!validarPasoEstructura()) return;
            // The mapping tabs are rebuilt here, so they read the structure just validated.
            prepararPasoCampos();
            maxPasoHabilitado = Math.max(maxPasoHabilitado, 2);
            habilitarPasos();
            tabPasos.setSelectedIndex(2);
        } else if (paso == 2) {
            if (!validarPasoCampos()) return;
            maxPasoHabilitado = Math.max(maxPasoHabilitado, 3);
            habilitarPasos();
            tabPasos.setSelectedIndex(3);
        } else if (paso == 3) {
            if (!validarConfiguracionCompleta()) return;
            // Set directly to 4 because step 5 is the last one.
            maxPasoHabilitado = 4;
            habilitarPasos();
            tabPasos.setSelectedIndex(4);
        }
        actualizarEstadoNavegacion();
    }

    /**
     * Going back runs no gate and keeps the later tabs enabled.
     */
    private void irAtras() {
        int paso = tabPasos.getSelectedIndex();
        if (paso > 0) tabPasos.setSelectedIndex(paso - 1);
        actualizarEstadoNavegacion();
    }

    /**
     * Enables every tab up to the highest step reached and disables the rest.
     */
    private void habilitarPasos() {
        for (int i = 0; i < tabPasos.getTabCount(); i++) {
            tabPasos.setEnabledAt(i, i <= maxPasoHabilitado);
        }
    }

    /**
     * Computes the button states. Back and Next are off while a job or an origin load runs. Import
     * needs step 5, all files validated, at least one number in target-subscriber mode and an
     * incorporation choice. A tab index of -1 is treated as step 0.
     */
    private void actualizarEstadoNavegacion() {
        int paso = Math.max(0, tabPasos.getSelectedIndex());
        boolean trabajando = hayTrabajoActivo() || hayCargaOrigenActiva();
        btnAtras.setEnabled(!trabajando && paso > 0);
        btnSiguiente.setEnabled(!trabajando && paso < 4);
        // On step 4 the button text announces the move to validation.
        btnSiguiente.setText(paso == 3 ? "IR A VALIDACIÓN >" : "SIGUIENTE >");
        btnImportar.setEnabled(!trabajando && paso == 4
                && todasLasValidacionesSonValidas()
                && datosGeneralesCompletos()
                && (!rbAbonadosObjetivo.isSelected() || !modeloAbonadosObjetivo.isEmpty())
                && (rbAgregarDataset.isSelected() || rbReemplazarDataset.isSelected()));
        // Shown one-based, so tab index 0 reads 'Paso 1 de 5'.
        lblPasoActual.setText("Paso " + (paso + 1) + " de 5");
    }

    /**
     * Only validation and import set workerActual; origin loads are tracked separately by
     * hayCargaOrigenActiva.
     */
    private boolean hayTrabajoActivo() {
        return workerActual != null && !workerActual.isDone();
    }

    /**
     * Closing is refused while validation or import runs. A pending origin load is cancelled
     * before disposing, so its done() finds a changed sequence and does nothing.
     */
    private void cerrarDialogo() {
        if (hayTrabajoActivo()) {
            advertir("Cancele el proceso en ejecución antes de cerrar el asistente.");
            return;
        }
        cancelarCargaOrigenPendiente();
        dispose();
    }

    /**
     * Adds an empty pair; construirReglaDesdeTabla skips it while its first cell stays empty.
     */
    private void agregarFilaEquivalencia(javax.swing.JTable tabla) {
        ((DefaultTableModel) tabla.getModel()).addRow(new Object[] { "", "" });
    }

    /**
     * Converts the view index to a model index before removing, in case the table is sorted.
     */
    private void quitarFilaSeleccionada(javax.swing.JTable tabla) {
        int fila = tabla.getSelectedRow();
        if (fila >= 0) ((DefaultTableModel) tabla.getModel()).removeRow(tabla.convertRowIndexToModel(fila));
    }

    /**
     * Fills only unassigned columns on every open mapping tab, keeping existing assignments, then
     * drops validations.
     */
    private void proponerMapeosTodos() {
        for (PanelAsignacionHoja panel : panelesAsignacion.values()) panel.proponerMapeos();
        invalidarValidaciones();
    }

    /**
     * Commits an open cell editor. Callers run this before reading a table, so the value still in
     * the editor is included.
     */
    private void detenerEdicion(javax.swing.JTable tabla) {
        if (tabla != null && tabla.isEditing() && tabla.getCellEditor() != null) {
            tabla.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Active means flagged active with a role that is neither null nor IGNORAR; most loops use
     * this to skip sheets.
     */
    private boolean esHojaActiva(ConfiguracionHojaImportacionUniversal hoja) {
        return hoja != null && hoja.isActiva()
                && hoja.getRol() != null
                && hoja.getRol() != RolHojaImportacionUniversal.IGNORAR;
    }

    /**
     * Number cells are truncated with intValue; text is trimmed and parsed; anything unparseable,
     * including null or empty, gives the default. Example: ' 7 ' gives 7, while '7.5' gives the
     * default.
     */
    private int enteroTabla(Object valor, int defecto) {
        try {
            if (valor instanceof Number) return ((Number) valor).intValue();
            return Integer.parseInt(valor(valor));
        } catch (Exception ex) {
            return defecto;
        }
    }

    private Integer enteroTablaNullable(Object valor) {
        try {
            String s = valor(valor);
            return s.isEmpty() ? null : Integer.valueOf(s);
        } catch (Exception ex) {
            return null;
        }
    }






    /**
     * Key used to match sheets by name: trimmed and upper-cased with the root locale, so 'Hoja1 '
     * and 'HOJA1' match.
     */
    private String claveNombre(String valor) {
        return valor(valor).toUpperCase(Locale.ROOT);
    }

    /**
     * null becomes an empty string; anything else becomes its trimmed toString.
     */
    private String valor(Object valor) {
        return valor == null ? "" : valor.toString().trim();
    }

    /**
     * Compares canonical paths, which resolves '..' segments and links; if that fails, the
     * absolute paths are compared ignoring case.
     */
    private boolean mismaRuta(File primero, File segundo) {
        try {
            return primero.getCanonicalFile().equals(segundo.getCanonicalFile());
        } catch (Exception ex) {
            return primero.getAbsolutePath().equalsIgnoreCase(segundo.getAbsolutePath());
        }
    }

    // Convierte un índice base 0 en el nombre de columna de Excel (0 -> A, 26 -> AA).
    private String nombreColumnaExcel(int indice) {
        StringBuilder sb = new StringBuilder();
        // One-based counting with a subtraction before each step gives Excel letters. Example:
        // index 27 gives n = 28; the remainder 1 adds B and n becomes 1; the remainder 0 adds A in
        // front, giving AB.
        int n = indice + 1;
        while (n > 0) {
            int resto = (n - 1) % 26;
            sb.insert(0, (char) ('A' + resto));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    /**
     * Lower-cases with the root locale, removes accent marks after NFD decomposition, turns each
     * run of characters outside a-z and 0-9 into one space, and trims. Example: ' Fecha/Hora
     * Inicio ' becomes 'fecha hora inicio', and ñ becomes n.
     */
    private String normalizarTexto(String texto) {
        String s = valor(texto).toLowerCase(Locale.ROOT);
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        s = s.replaceAll("[^a-z0-9]+", " ").trim();
        return s.replaceAll("\\s+", " ");
    }

    /**
     * Normalizes each option the same way and tests whether the text contains it; an option that
     * normalizes to empty never matches. Options are trimmed by normalizing, so spaces around an
     * option play no part in the match.
     */
    private boolean contiene(String texto, String... opciones) {
        for (String opcion : opciones) {
            String o = normalizarTexto(opcion);
            if (!o.isEmpty() && (texto.equals(o) || texto.contains(o))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first field whose keywords appear in the normalized header, so the order of
     * checks is a rule. Combined date-time headers are tested before the plain ones because "fecha
     * hora inicio" also contains "hora inicio". Matches are substrings, not whole words, except for
     * IP, which must start a word. An empty
     * or all-symbol header gives IGNORAR.
     */
    private CampoImportacionUniversal sugerirCampo(String encabezado) {
        // Both empty headers and headers made only of symbols normalize to an empty string.
        String h = normalizarTexto(encabezado);
        if (h.isEmpty()) {
            return CampoImportacionUniversal.IGNORAR;
        }
        // Cell id is tested first, so 'id celda' is not caught by any later keyword.
        if (contiene(h, "celda id", "cell id", "cellid", "id celda")) {
            return CampoImportacionUniversal.CELDA;
        }
        // Any header containing 'cgi' maps to CGI.
        if ("cgi".equals(h) || contiene(h, "cgi")) {
            return CampoImportacionUniversal.CGI;
        }
        if (contiene(h, "latitud", "latitude") || "lat".equals(h)) {
            return CampoImportacionUniversal.LATITUD;
        }
        if (contiene(h, "longitud", "longitude") || "lon".equals(h) || "lng".equals(h)) {
            return CampoImportacionUniversal.LONGITUD;
        }
        if (contiene(h, "azimut", "azimuth")) {
            return CampoImportacionUniversal.AZIMUT;
        }
        if (contiene(h, "radio", "rad cob")) {
            return CampoImportacionUniversal.RADIO_COBERTURA;
        }
        if (contiene(h, "apertura", "a horiz")) {
            return CampoImportacionUniversal.APERTURA;
        }
        if (contiene(h, "localidad", "ciudad")) {
            return CampoImportacionUniversal.LOCALIDAD;
        }
        // Any header containing 'estado' maps to PROVINCIA here, before the direction and event
        // checks below.
        if (contiene(h, "provincia", "estado")) {
            return CampoImportacionUniversal.PROVINCIA;
        }
        if (contiene(h, "direccion antena", "celda direccion")) {
            return CampoImportacionUniversal.DIRECCION_ANTENA;
        }
        if (contiene(h, "calle")) {
            return CampoImportacionUniversal.CALLE;
        }
        // 'nro' also matches inside longer words, because matching is by substring.
        if (contiene(h, "altura", "nro")) {
            return CampoImportacionUniversal.NRO;
        }
        if (contiene(h, "imei")) {
            return CampoImportacionUniversal.IMEI;
        }
        if (contiene(h, "imsi")) {
            return CampoImportacionUniversal.IMSI;
        }
        // contiene normalizes ' lac ' to 'lac', so any header containing those letters maps to
        // LAC, for example 'lac' or 'id lac'.
        if ("lac".equals(h) || contiene(h, " lac ")) {
            return CampoImportacionUniversal.LAC;
        }
        if ("cid".equals(h) || contiene(h, " cid ")) {
            return CampoImportacionUniversal.CID;
        }
        // The leading space makes 'ip' match only at the start of a word: 'ip destino' matches,
        // while 'tipo' does not.
        if ((" " + h).contains(" ip")) {
            return CampoImportacionUniversal.IP;
        }
        if (contiene(h, "volumen", "bytes", "kb", "mb")) {
            return CampoImportacionUniversal.VOLUMEN_DATOS;
        }
        if (contiene(h, "duracion", "duration")) {
            return CampoImportacionUniversal.DURACION;
        }
        if (contiene(h, "fecha hora inicio", "fecha y hora inicio", "datetime inicio")) {
            return CampoImportacionUniversal.FECHA_HORA_INICIO;
        }
        if (contiene(h, "fecha inicio") || "fecha".equals(h)) {
            return CampoImportacionUniversal.FECHA_INICIO;
        }
        if (contiene(h, "hora inicio") || "hora".equals(h)) {
            return CampoImportacionUniversal.HORA_INICIO;
        }
        if (contiene(h, "fecha hora fin", "fecha y hora fin")) {
            return CampoImportacionUniversal.FECHA_HORA_FIN;
        }
        if (contiene(h, "fecha fin")) {
            return CampoImportacionUniversal.FECHA_FIN;
        }
        if (contiene(h, "hora fin")) {
            return CampoImportacionUniversal.HORA_FIN;
        }
        if (contiene(h, "direccion comunicacion", "sentido", "direccion llamada")) {
            return CampoImportacionUniversal.DIRECCION_COMUNICACION;
        }
        // The bare word 'tipo' makes this a broad catch for type headers that did not match
        // anything above.
        if (contiene(h, "tipo evento", "tipo llamada", "evento", "tipo")) {
            return CampoImportacionUniversal.TIPO_EVENTO;
        }
        if (contiene(h, "origen", "caller", "calling")) {
            return CampoImportacionUniversal.ORIGEN;
        }
        if (contiene(h, "destino", "called")) {
            return CampoImportacionUniversal.DESTINO;
        }
        if (contiene(h, "otro", "contraparte")) {
            return CampoImportacionUniversal.CONTRAPARTE;
        }
        // Reached only when nothing above matched: 'Numero destino' stops at DESTINO first, while
        // 'Numero' alone becomes ABONADO.
        if (contiene(h, "abonado", "numero", "número", "msisdn")) {
            return CampoImportacionUniversal.ABONADO;
        }
        return CampoImportacionUniversal.IGNORAR;
    }

    /**
     * Example: 'Config Abril #2' becomes 'Config_Abril_2'; an empty or blank name becomes
     * CONFIG_IMPORTACION.
     */
    private String limpiarNombre(String nombre) {
        String limpio = valor(nombre).replaceAll("[^A-Za-z0-9._-]+", "_");
        return limpio.isEmpty() ? "CONFIG_IMPORTACION" : limpio;
    }

    /**
     * Appends the exception message only when it is not blank.
     */
    private void mostrarError(String mensaje, Exception ex) {
        String detalle = ex == null || ex.getMessage() == null ? "" : ex.getMessage().trim();
        JOptionPane.showMessageDialog(this,
                mensaje + (detalle.isEmpty() ? "" : "\n\nDetalle: " + detalle),
                "BELDELOR - Importador Asistido",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a modal warning; callers return right after it to stop the current action.
     */
    private void advertir(String mensaje) {
        JOptionPane.showMessageDialog(this, mensaje, "BELDELOR - Importador Asistido", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Returns the trimmed, non-empty numbers in list order, as typed rather than normalized.
     */
    private List<String> obtenerAbonadosObjetivoUI() {
        List<String> salida = new ArrayList<String>();
        for (int i = 0; i < modeloAbonadosObjetivo.size(); i++) {
            String numero = valor(modeloAbonadosObjetivo.get(i));
            if (!numero.isEmpty()) {
                salida.add(numero);
            }
        }
        return salida;
    }

    /**
     * The list and its buttons work only in target-subscriber mode, outside other-sources mode and
     * with no job running; edit and delete also need a selected entry.
     */
    private void actualizarEstadoControlesAbonadosObjetivo() {
        boolean habilitados = !modoOtrasFuentesForzado
                && rbAbonadosObjetivo.isSelected()
                && !hayTrabajoActivo();
        listaAbonadosObjetivo.setEnabled(habilitados);
        btnAgregarAbonadoObjetivo.setEnabled(habilitados);
        btnEditarAbonadoObjetivo.setEnabled(habilitados && listaAbonadosObjetivo.getSelectedIndex() >= 0);
        btnEliminarAbonadoObjetivo.setEnabled(habilitados && listaAbonadosObjetivo.getSelectedIndex() >= 0);
    }

    /**
     * Cancelling the input dialog returns null, and nothing is added.
     */
    private void agregarAbonadoObjetivo() {
        String numero = JOptionPane.showInputDialog(this,
                "Ingrese el número del abonado objetivo:",
                "BELDELOR - Agregar abonado objetivo",
                JOptionPane.QUESTION_MESSAGE);
        if (numero == null) {
            return;
        }
        agregarOActualizarAbonadoObjetivo(-1, numero);
    }

    /**
     * The input dialog is prefilled with the current text; cancelling leaves the entry unchanged.
     */
    private void editarAbonadoObjetivo() {
        int indice = listaAbonadosObjetivo.getSelectedIndex();
        if (indice < 0) {
            advertir("Seleccione un abonado objetivo para editar.");
            return;
        }
        String actual = modeloAbonadosObjetivo.get(indice);
        String numero = (String) JOptionPane.showInputDialog(this,
                "Modifique el número del abonado objetivo:",
                "BELDELOR - Editar abonado objetivo",
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                actual);
        if (numero == null) {
            return;
        }
        agregarOActualizarAbonadoObjetivo(indice, numero);
    }

    /**
     * Rejects blank input and input whose normalized key is empty, then rejects a number whose key
     * equals that of another entry. The entry being edited is excluded, so saving it unchanged
     * works. The stored text is the trimmed input, not the key.
     */
    private void agregarOActualizarAbonadoObjetivo(int indiceEdicion, String numeroIngresado) {
        String numero = valor(numeroIngresado);
        String clave = normalizadorNumeroAbonado.normalizar(numero);
        if (numero.isEmpty() || clave.isEmpty()) {
            advertir("Ingrese un número de abonado válido. BELDELOR no pudo normalizar el valor indicado.");
            return;
        }
        for (int i = 0; i < modeloAbonadosObjetivo.size(); i++) {
            if (i == indiceEdicion) {
                continue;
            }
            String existente = modeloAbonadosObjetivo.get(i);
            if (clave.equals(normalizadorNumeroAbonado.normalizar(existente))) {
                advertir("Ese abonado objetivo ya se encuentra en la lista.");
                return;
            }
        }
        // An index inside the list means editing; -1 from agregarAbonadoObjetivo appends and
        // selects the new entry.
        if (indiceEdicion >= 0 && indiceEdicion < modeloAbonadosObjetivo.size()) {
            modeloAbonadosObjetivo.set(indiceEdicion, numero);
            listaAbonadosObjetivo.setSelectedIndex(indiceEdicion);
        } else {
            modeloAbonadosObjetivo.addElement(numero);
            listaAbonadosObjetivo.setSelectedIndex(modeloAbonadosObjetivo.size() - 1);
        }
        invalidarValidaciones();
        actualizarEstadoControlesAbonadosObjetivo();
        actualizarEstadoNavegacion();
    }

    /**
     * Removes the selected number and keeps a nearby selection, then drops validations because the
     * target list changed.
     */
    private void eliminarAbonadoObjetivo() {
        int indice = listaAbonadosObjetivo.getSelectedIndex();
        if (indice < 0) {
            advertir("Seleccione un abonado objetivo para eliminar.");
            return;
        }
        modeloAbonadosObjetivo.remove(indice);
        if (!modeloAbonadosObjetivo.isEmpty()) {
            listaAbonadosObjetivo.setSelectedIndex(Math.min(indice, modeloAbonadosObjetivo.size() - 1));
        }
        invalidarValidaciones();
        actualizarEstadoControlesAbonadosObjetivo();
        actualizarEstadoNavegacion();
    }

    /**
     * Writes the selected mode into the configuration through the origin sync, then drops
     * validations, because results depend on the mode.
     */
    private void cambiarModoClasificacionAbonados() {
        actualizarEstadoControlesAbonadosObjetivo();
        sincronizarOrigenDesdeTabla(false);
        invalidarValidaciones();
        actualizarEstadoNavegacion();
    }

    // Declaración de variables - no modificar//GEN-BEGIN:variables
    // Fin de declaración de variables//GEN-END:variables

    private void btnAgregarArchivosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarArchivosActionPerformed
        // Handler for the add-files button.
        agregarArchivos();
    }//GEN-LAST:event_btnAgregarArchivosActionPerformed

    private void btnQuitarArchivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarArchivoActionPerformed
        // Handler for the remove-file button.
        quitarArchivoSeleccionado();
    }//GEN-LAST:event_btnQuitarArchivoActionPerformed

    private void listaArchivosValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_listaArchivosValueChanged
        // Only the final selection event reloads, and not while code is filling the controls.
        if (!evt.getValueIsAdjusting() && !actualizandoUI) {
            cargarLibroReferencia();
        }
    }//GEN-LAST:event_listaArchivosValueChanged

    private void tblHojasOrigenPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_tblHojasOrigenPropertyChange
        // A 'tableCellEditor' change while no editor is active means an edit has just ended; only
        // then is the table synced and are validations dropped.
        if (!actualizandoUI && "tableCellEditor".equals(evt.getPropertyName()) && !tblHojasOrigen.isEditing()) {
            sincronizarOrigenDesdeTabla(true);
            invalidarValidaciones();
        }
    }//GEN-LAST:event_tblHojasOrigenPropertyChange

    private void tblEstructuraHojasValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_tblEstructuraHojasValueChanged
        // Only the final selection event refreshes the preview.
        if (!evt.getValueIsAdjusting()) {
            actualizarVistaEstructura();
        }
    }//GEN-LAST:event_tblEstructuraHojasValueChanged

    private void btnAgregarRelacionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarRelacionActionPerformed
        // Handler for adding a sheet relation.
        agregarRelacion();
    }//GEN-LAST:event_btnAgregarRelacionActionPerformed

    private void btnDetectarRelacionesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDetectarRelacionesActionPerformed
        // Handler for proposing relations.
        detectarRelaciones();
    }//GEN-LAST:event_btnDetectarRelacionesActionPerformed

    private void btnQuitarRelacionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarRelacionActionPerformed
        // Handler for removing the selected relation.
        quitarRelacion();
    }//GEN-LAST:event_btnQuitarRelacionActionPerformed

    private void btnProponerMapeosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnProponerMapeosActionPerformed
        // Handler for proposing field assignments.
        proponerMapeosTodos();
    }//GEN-LAST:event_btnProponerMapeosActionPerformed

    private void btnAgregarDireccionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarDireccionActionPerformed
        // Adds an empty direction pair.
        agregarFilaEquivalencia(tblDireccion);
    }//GEN-LAST:event_btnAgregarDireccionActionPerformed

    private void btnQuitarDireccionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarDireccionActionPerformed
        // Removes the selected direction pair.
        quitarFilaSeleccionada(tblDireccion);
    }//GEN-LAST:event_btnQuitarDireccionActionPerformed

    private void btnAgregarTipoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarTipoActionPerformed
        // Adds an empty event-type pair.
        agregarFilaEquivalencia(tblTipoEvento);
    }//GEN-LAST:event_btnAgregarTipoActionPerformed

    private void btnQuitarTipoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarTipoActionPerformed
        // Removes the selected event-type pair.
        quitarFilaSeleccionada(tblTipoEvento);
    }//GEN-LAST:event_btnQuitarTipoActionPerformed

    private void btnAgregarAbonadoObjetivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarAbonadoObjetivoActionPerformed
        // Handler for adding a target number.
        agregarAbonadoObjetivo();
    }//GEN-LAST:event_btnAgregarAbonadoObjetivoActionPerformed

    private void btnEditarAbonadoObjetivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditarAbonadoObjetivoActionPerformed
        // Handler for editing the selected target number.
        editarAbonadoObjetivo();
    }//GEN-LAST:event_btnEditarAbonadoObjetivoActionPerformed

    private void btnEliminarAbonadoObjetivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEliminarAbonadoObjetivoActionPerformed
        // Handler for deleting the selected target number.
        eliminarAbonadoObjetivo();
    }//GEN-LAST:event_btnEliminarAbonadoObjetivoActionPerformed

    private void rbAbonadosObjetivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbAbonadosObjetivoActionPerformed
        // Each of the three classification buttons runs the same mode-change handling.
        cambiarModoClasificacionAbonados();
    }//GEN-LAST:event_rbAbonadosObjetivoActionPerformed

    private void rbExtraerAbonadosArchivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbExtraerAbonadosArchivoActionPerformed
        cambiarModoClasificacionAbonados();
    }//GEN-LAST:event_rbExtraerAbonadosArchivoActionPerformed

    private void rbSinClasificacionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbSinClasificacionActionPerformed
        cambiarModoClasificacionAbonados();
    }//GEN-LAST:event_rbSinClasificacionActionPerformed

    private void listaAbonadosObjetivoValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_listaAbonadosObjetivoValueChanged
        // Refreshes edit and delete enablement once the selection settles.
        if (!evt.getValueIsAdjusting()) {
            actualizarEstadoControlesAbonadosObjetivo();
        }
    }//GEN-LAST:event_listaAbonadosObjetivoValueChanged

    private void rbAgregarDatasetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbAgregarDatasetActionPerformed
        // Switching the incorporation mode rebuilds the validation summary, which shows the mode,
        // but keeps the results themselves.
        if (!validaciones.isEmpty()) {
            actualizarResumenGeneralValidacion();
        }
        actualizarEstadoNavegacion();
    }//GEN-LAST:event_rbAgregarDatasetActionPerformed

    private void rbReemplazarDatasetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbReemplazarDatasetActionPerformed
        // Same handling as the Add button; both radio buttons feed the summary and Import
        // enablement.
        if (!validaciones.isEmpty()) {
            actualizarResumenGeneralValidacion();
        }
        actualizarEstadoNavegacion();
    }//GEN-LAST:event_rbReemplazarDatasetActionPerformed

    private void btnNuevaConfiguracionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNuevaConfiguracionActionPerformed
        // Handler for starting a new configuration.
        nuevaConfiguracion();
    }//GEN-LAST:event_btnNuevaConfiguracionActionPerformed

    private void btnCargarConfiguracionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCargarConfiguracionActionPerformed
        // Handler for loading a configuration file.
        cargarConfiguracionDesdeArchivo();
    }//GEN-LAST:event_btnCargarConfiguracionActionPerformed

    private void btnGuardarConfiguracionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGuardarConfiguracionActionPerformed
        // Handler for saving to the local repository.
        guardarConfiguracionLocal();
    }//GEN-LAST:event_btnGuardarConfiguracionActionPerformed

    private void btnGuardarComoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGuardarComoActionPerformed
        // Handler for exporting to a chosen file.
        guardarConfiguracionComo();
    }//GEN-LAST:event_btnGuardarComoActionPerformed

    private void btnValidarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnValidarActionPerformed
        // Handler for starting validation.
        iniciarValidacion();
    }//GEN-LAST:event_btnValidarActionPerformed

    private void btnImportarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnImportarActionPerformed
        // Handler for starting import.
        iniciarImportacion();
    }//GEN-LAST:event_btnImportarActionPerformed

    private void btnCancelarArchivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarArchivoActionPerformed
        // Handler for cancelling the current file.
        cancelarArchivoActual();
    }//GEN-LAST:event_btnCancelarArchivoActionPerformed

    private void btnCancelarTodoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarTodoActionPerformed
        // Handler for cancelling the whole run.
        cancelarTodo();
    }//GEN-LAST:event_btnCancelarTodoActionPerformed

    private void btnAtrasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAtrasActionPerformed
        // Handler for the Back button.
        irAtras();
    }//GEN-LAST:event_btnAtrasActionPerformed

    private void btnSiguienteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSiguienteActionPerformed
        // Handler for the Next button.
        irSiguiente();
    }//GEN-LAST:event_btnSiguienteActionPerformed

    private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCerrarActionPerformed
        // The Close button and the window's close box share the same checks.
        cerrarDialogo();
    }//GEN-LAST:event_btnCerrarActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Reached because the default close operation does nothing, so closing the window goes
        // through cerrarDialogo.
        cerrarDialogo();
    }//GEN-LAST:event_formWindowClosing

    private void tabPasosStateChanged(ChangeEvent evt) {//GEN-FIRST:event_tabPasosStateChanged
        // Refreshes the buttons whenever the selected step tab changes, including through
        // navigation.
        actualizarEstadoNavegacion();
    }//GEN-LAST:event_tabPasosStateChanged





    // Panel for one sheet: a reduced preview of the sheet and a table that maps each
    // Excel column to a target field.
    private final class PanelAsignacionHoja extends JPanel {
        /**
         * The panel holds its own copy of the sheet settings, so edits reach the configuration
         * only through obtenerMapeos and sincronizarMapeosDesdeTabs.
         */
        private final ConfiguracionHojaImportacionUniversal hoja;
        private final JTable tablaPreview = new JTable();
        private final JTable tablaMapeos = new JTable();

        /**
         * Construction reads the reference file and throws if the sheet cannot be read;
         * prepararPasoCampos then shows an error tab instead.
         */
        private PanelAsignacionHoja(File archivo, ConfiguracionHojaImportacionUniversal hoja)
                throws Exception {
            super(new BorderLayout(6, 6));
            this.hoja = hoja.copiar();
            construir(archivo);
        }

        private void construir(File archivo) throws Exception {
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            add(new JLabel("Vista reducida: encabezados definidos y sólo las primeras 5 filas de datos."), BorderLayout.NORTH);
            // Same row range as the structure preview: from the smaller of header and data start
            // to the larger of header and data start plus four.
            int desde = Math.min(hoja.getFilaEncabezados(), hoja.getFilaInicioDatos());
            int hasta = Math.max(hoja.getFilaEncabezados(), hoja.getFilaInicioDatos() + 4);
            Map<Integer, List<String>> filas = mapearFilasPorNumero(lector.leerFilasVisibles(archivo, hoja.getNombreHoja(), desde, hasta));
            JPanel centro = new JPanel(new GridLayout(2, 1, 6, 6));
            centro.add(construirPreview(filas));
            centro.add(construirMapeo(filas));
            add(centro, BorderLayout.CENTER);
        }

        private JScrollPane construirPreview(Map<Integer, List<String>> filas) throws Exception {
            List<String> headers = filas.getOrDefault(hoja.getFilaEncabezados(), Collections.<String>emptyList());
            List<String> columnas = new ArrayList<>();
            columnas.add("Fila");
            // Preview columns are labelled with letters only, one per header cell.
            for (int i = 0; i < headers.size(); i++) columnas.add(nombreColumnaExcel(i));
            DefaultTableModel modelo = new DefaultTableModel(columnas.toArray(), 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            agregarFilaVista(modelo, hoja.getFilaEncabezados(), headers);
            // Always five data rows, with blanks for rows the sheet does not have.
            for (int f = hoja.getFilaInicioDatos(); f < hoja.getFilaInicioDatos() + 5; f++) {
                agregarFilaVista(modelo, f, filas.getOrDefault(f, Collections.<String>emptyList()));
            }
            tablaPreview.setModel(modelo);
            tablaPreview.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            for (int c = 0; c < tablaPreview.getColumnCount(); c++) {
                tablaPreview.getColumnModel().getColumn(c).setPreferredWidth(c == 0 ? 55 : 130);
            }
            JScrollPane scroll = new JScrollPane(tablaPreview);
            scroll.setBorder(BorderFactory.createTitledBorder("HOJA REDUCIDA - " + hoja.getNombreHoja()));
            return scroll;
        }

        /**
         * Builds one mapping row per header cell, indexed by column position. Saved mappings are
         * matched by that index, so a mapping whose index has no header cell gets no row, and
         * obtenerMapeos returns only rows. Unmatched columns start as IGNORAR, not obligatory, and
         * keeping the original value.
         */
        private JScrollPane construirMapeo(Map<Integer, List<String>> filas) throws Exception {
            List<String> headers = filas.getOrDefault(hoja.getFilaEncabezados(), Collections.<String>emptyList());
            Map<Integer, MapeoCampoImportacion> existentes = new LinkedHashMap<>();
            for (MapeoCampoImportacion m : hoja.getMapeos()) if (m != null) existentes.put(m.getIndiceColumna(), m);
            DefaultTableModel modelo = new DefaultTableModel(
                new Object[][]{}, new String[]{"Columna Excel", "Encabezado", "Campo BELDELOR", "Obligatorio", "Conservar original"}
            ) {
                private final Class<?>[] tipos = {String.class, String.class, CampoImportacionUniversal.class, Boolean.class, Boolean.class};
                @Override
                public Class<?> getColumnClass(int c) {
                    return tipos[c];
                }
                @Override
                public boolean isCellEditable(int r, int c) {
                    // Only the field, obligatory and keep-original columns can be edited.
                    return c >= 2;
                }
            };
            for (int i = 0; i < headers.size(); i++) {
                MapeoCampoImportacion existente = existentes.get(i);
                modelo.addRow(new Object[]{
                    nombreColumnaExcel(i),
                    valor(headers.get(i)).isEmpty() ? "(sin encabezado)" : headers.get(i),
                    existente == null ? CampoImportacionUniversal.IGNORAR : existente.getCampoDestino(),
                    existente != null && existente.isObligatorio(),
                    existente == null || existente.isConservarValorOriginal()
                });
            }
            tablaMapeos.setModel(modelo);
            // The field editor offers CampoImportacionUniversal.valoresOperativos().
            tablaMapeos.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(CampoImportacionUniversal.valoresOperativos())));
            tablaMapeos.getColumnModel().getColumn(0).setPreferredWidth(90);
            tablaMapeos.getColumnModel().getColumn(1).setPreferredWidth(220);
            tablaMapeos.getColumnModel().getColumn(2).setPreferredWidth(220);
            JScrollPane scroll = new JScrollPane(tablaMapeos);
            scroll.setBorder(BorderFactory.createTitledBorder("ASIGNACIÓN DE CAMPOS"));
            return scroll;
        }

        /**
         * Returns a mapping for every row, including IGNORAR ones, with the row index as the
         * column position and trimming enabled. The header placeholder is removed from the stored
         * header text.
         */
        private List<MapeoCampoImportacion> obtenerMapeos() {
            detenerEdicion(tablaMapeos);
            List<MapeoCampoImportacion> salida = new ArrayList<>();
            DefaultTableModel modelo = (DefaultTableModel) tablaMapeos.getModel();
            for (int i = 0; i < modelo.getRowCount(); i++) {
                Object campoObj = modelo.getValueAt(i, 2);
                CampoImportacionUniversal campo = campoObj instanceof CampoImportacionUniversal
                    ? (CampoImportacionUniversal) campoObj : CampoImportacionUniversal.IGNORAR;
                MapeoCampoImportacion m = new MapeoCampoImportacion(i, valor(modelo.getValueAt(i, 1)).replace("(sin encabezado)", ""), campo);
                m.setObligatorio(Boolean.TRUE.equals(modelo.getValueAt(i, 3)));
                m.setConservarValorOriginal(Boolean.TRUE.equals(modelo.getValueAt(i, 4)));
                m.setRecortarEspacios(true);
                salida.add(m);
            }
            return salida;
        }

        /**
         * Suggests a field from the header only for rows that have no field or IGNORAR; a
         * suggestion of IGNORAR leaves the cell as it is.
         */
        private void proponerMapeos() {
            DefaultTableModel modelo = (DefaultTableModel) tablaMapeos.getModel();
            for (int i = 0; i < modelo.getRowCount(); i++) {
                Object actual = modelo.getValueAt(i, 2);
                if (!(actual instanceof CampoImportacionUniversal) || actual == CampoImportacionUniversal.IGNORAR) {
                    CampoImportacionUniversal sugerido = sugerirCampo(valor(modelo.getValueAt(i, 1)));
                    if (sugerido != CampoImportacionUniversal.IGNORAR) modelo.setValueAt(sugerido, i, 2);
                }
            }
        }
    }




    /**
     * Creates every component, sets texts and listeners, and lays them out with GroupLayout.
     * Models and enabled states are wired afterwards by inicializarAsistente.
     */
    private void initComponents()
    {
        panelCabecera = new JPanel();
        lblSubtitulo = new JLabel();
        panelConfiguracion = new JPanel();
        lblNombreConfiguracion = new JLabel();
        txtNombreConfiguracion = new JTextField();
        btnNuevaConfiguracion = new JButton();
        btnCargarConfiguracion = new JButton();
        btnGuardarConfiguracion = new JButton();
        btnGuardarComo = new JButton();
        tabPasos = new JTabbedPane();
        scrollPasoOrigen = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoOrigen = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelArchivos = new JPanel();
        lblArchivoReferencia = new JLabel();
        scrollArchivos = new JScrollPane();
        listaArchivos = new JList<>();
        btnAgregarArchivos = new JButton();
        btnQuitarArchivo = new JButton();
        panelHojasOrigen = new JPanel();
        scrollHojasOrigen = new JScrollPane();
        tblHojasOrigen = new JTable();
        panelDatosGenerales = new JPanel();
        lblEmpresaImportacion = new JLabel();
        txtEmpresaImportacion = new JTextField();
        lblCausaImportacion = new JLabel();
        txtCausaImportacion = new JTextField();
        lblAyudaDatosGenerales = new JLabel();
        panelClasificacion = new JPanel();
        rbAbonadosObjetivo = new JRadioButton();
        rbExtraerAbonadosArchivo = new JRadioButton();
        rbSinClasificacion = new JRadioButton();
        lblAyudaClasificacion = new JLabel();
        scrollAbonadosObjetivo = new JScrollPane();
        listaAbonadosObjetivo = new JList<>();
        btnAgregarAbonadoObjetivo = new JButton();
        btnEditarAbonadoObjetivo = new JButton();
        btnEliminarAbonadoObjetivo = new JButton();
        panelRelaciones = new JPanel();
        scrollRelaciones = new JScrollPane();
        tblRelaciones = new JTable();
        btnDetectarRelaciones = new JButton();
        btnAgregarRelacion = new JButton();
        btnQuitarRelacion = new JButton();
        scrollPasoEstructura = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoEstructura = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelTablaEstructura = new JPanel();
        lblAyudaEstructura = new JLabel();
        scrollEstructuraHojas = new JScrollPane();
        tblEstructuraHojas = new JTable();
        panelVistaEstructura = new JPanel();
        lblDetalleEstructura = new JLabel();
        scrollVistaEstructura = new JScrollPane();
        tblVistaEstructura = new JTable();
        scrollPasoCampos = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoCampos = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelCabeceraCampos = new JPanel();
        lblAyudaCampos = new JLabel();
        btnProponerMapeos = new JButton();
        tabHojasCampos = new JTabbedPane();
        scrollPasoReglas = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoReglas = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelTipoFuente = new JPanel();
        lblTipoFuente = new JLabel();
        cmbTipoFuente = new JComboBox<>();
        lblAyudaReglas = new JLabel();
        tabReglas = new JTabbedPane();
        panelTemporal = new JPanel();
        lblModoInicio = new JLabel();
        cmbModoInicio = new JComboBox<>();
        lblModoFin = new JLabel();
        cmbModoFin = new JComboBox<>();
        lblUnidadDuracion = new JLabel();
        cmbUnidadDuracion = new JComboBox<>();
        chkCruceMedianoche = new JCheckBox();
        chkValidarFinDuracion = new JCheckBox();
        lblTolerancia = new JLabel();
        spnToleranciaSegundos = new JSpinner();
        panelDireccion = new JPanel();
        lblAyudaDireccion = new JLabel();
        scrollDireccion = new JScrollPane();
        tblDireccion = new JTable();
        btnAgregarDireccion = new JButton();
        btnQuitarDireccion = new JButton();
        panelTipoEvento = new JPanel();
        lblAyudaTipoEvento = new JLabel();
        scrollTipoEvento = new JScrollPane();
        tblTipoEvento = new JTable();
        btnAgregarTipo = new JButton();
        btnQuitarTipo = new JButton();
        scrollPasoValidacion = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoValidacion = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelModoIncorporacion = new JPanel();
        rbAgregarDataset = new JRadioButton();
        rbReemplazarDataset = new JRadioButton();
        panelTrabajo = new JPanel();
        btnValidar = new JButton();
        btnCancelarArchivo = new JButton();
        btnCancelarTodo = new JButton();
        progressBar = new JProgressBar();
        lblProgreso = new JLabel();
        scrollResumenArchivos = new JScrollPane();
        tblResumenArchivos = new JTable();
        panelDetalleValidacion = new JPanel();
        scrollResumenValidacion = new JScrollPane();
        txtResumenValidacion = new JTextArea();
        scrollMuestras = new JScrollPane();
        tblMuestras = new JTable();
        panelNavegacion = new JPanel();
        lblEstadoGeneral = new JLabel();
        lblPasoActual = new JLabel();
        btnAtras = new JButton();
        btnSiguiente = new JButton();
        btnImportar = new JButton();
        btnCerrar = new JButton();
        // El cierre lo decide formWindowClosing.
        setDefaultCloseOperation(0);
        setTitle("BELDELOR - Importador Asistido Universal");
        setMinimumSize(new Dimension(560, 360));
        setPreferredSize(new Dimension(1110, 910));
        // Routes the close box through formWindowClosing and cerrarDialogo.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                DialogoImportacionUniversal.this.formWindowClosing(evt);
            }
        });
        lblSubtitulo.setText("Defina el origen, la estructura, los campos y las reglas; valide y reci\u00e9n entonces importe.");
        panelConfiguracion.setBorder(BorderFactory.createTitledBorder("CONFIGURACI\u00d3N DE IMPORTACI\u00d3N"));
        lblNombreConfiguracion.setText("Nombre:");
        txtNombreConfiguracion.setText("Nueva configuraci\u00f3n");
        btnNuevaConfiguracion.setText("NUEVA");
        btnNuevaConfiguracion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnNuevaConfiguracionActionPerformed(evt);
            }
        });
        btnCargarConfiguracion.setText("CARGAR");
        btnCargarConfiguracion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnCargarConfiguracionActionPerformed(evt);
            }
        });
        btnGuardarConfiguracion.setText("GUARDAR");
        btnGuardarConfiguracion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnGuardarConfiguracionActionPerformed(evt);
            }
        });
        btnGuardarComo.setText("EXPORTAR / GUARDAR COMO");
        btnGuardarComo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnGuardarComoActionPerformed(evt);
            }
        });
        GroupLayout panelConfiguracionLayout = new GroupLayout(panelConfiguracion);
        panelConfiguracion.setLayout(panelConfiguracionLayout);
        // In these GroupLayout sizes, -1 is DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is
        // Short.MAX_VALUE, which lets a component grow.
        panelConfiguracionLayout.setHorizontalGroup(panelConfiguracionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelConfiguracionLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblNombreConfiguracion).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtNombreConfiguracion, 48, 550, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnNuevaConfiguracion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnCargarConfiguracion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnGuardarConfiguracion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnGuardarComo)
                .addContainerGap(12, 32767)));
        panelConfiguracionLayout.setVerticalGroup(panelConfiguracionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelConfiguracionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelConfiguracionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblNombreConfiguracion).addComponent(txtNombreConfiguracion, -2, -1, -2)
                .addComponent(btnNuevaConfiguracion).addComponent(btnCargarConfiguracion)
                .addComponent(btnGuardarConfiguracion).addComponent(btnGuardarComo)).addContainerGap()));
        GroupLayout panelCabeceraLayout = new GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        panelCabeceraLayout.setHorizontalGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelCabeceraLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panelConfiguracion, -1, -1, 32767)
                .addGroup(panelCabeceraLayout.createSequentialGroup().addComponent(lblSubtitulo, 0, -1, 32767)
                .addContainerGap()))));
        panelCabeceraLayout.setVerticalGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelCabeceraLayout.createSequentialGroup().addContainerGap().addComponent(lblSubtitulo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelConfiguracion, -2, -1, -2)
                .addContainerGap()));
        // Every tab change refreshes Next, Back, Import and the step label.
        tabPasos.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent evt)
            {
                DialogoImportacionUniversal.this.tabPasosStateChanged(evt);
            }
        });
        panelArchivos.setBorder(BorderFactory.createTitledBorder("ARCHIVOS A PROCESAR"));
        lblArchivoReferencia.setText("Seleccione al menos un archivo Excel.");
        listaArchivos.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent evt)
            {
                DialogoImportacionUniversal.this.listaArchivosValueChanged(evt);
            }
        });
        scrollArchivos.setViewportView(listaArchivos);
        btnAgregarArchivos.setText("AGREGAR XLS / XLSX");
        btnAgregarArchivos.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarArchivosActionPerformed(evt);
            }
        });
        btnQuitarArchivo.setText("QUITAR");
        btnQuitarArchivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnQuitarArchivoActionPerformed(evt);
            }
        });
        GroupLayout panelArchivosLayout = new GroupLayout(panelArchivos);
        panelArchivos.setLayout(panelArchivosLayout);
        panelArchivosLayout.setHorizontalGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelArchivosLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblArchivoReferencia, -2, -1, 32767)
                .addGroup(panelArchivosLayout.createSequentialGroup()
                .addGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelArchivosLayout.createSequentialGroup().addComponent(btnAgregarArchivos)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnQuitarArchivo))
                .addComponent(scrollArchivos, -2, 475, -2)).addGap(0, 53, 32767))).addContainerGap()));
        panelArchivosLayout.setVerticalGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelArchivosLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblArchivoReferencia).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollArchivos, -1, 157, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnQuitarArchivo).addComponent(btnAgregarArchivos)).addContainerGap()));
        panelHojasOrigen.setBorder(BorderFactory.createTitledBorder("HOJAS A UTILIZAR Y FUNCI\u00d3N DE CADA UNA"));
        // Editor start and stop show up as 'tableCellEditor' property changes, which
        // tblHojasOrigenPropertyChange uses to detect finished edits.
        tblHojasOrigen.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                DialogoImportacionUniversal.this.tblHojasOrigenPropertyChange(evt);
            }
        });
        scrollHojasOrigen.setViewportView(tblHojasOrigen);
        GroupLayout panelHojasOrigenLayout = new GroupLayout(panelHojasOrigen);
        panelHojasOrigen.setLayout(panelHojasOrigenLayout);
        panelHojasOrigenLayout.setHorizontalGroup(panelHojasOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelHojasOrigenLayout.createSequentialGroup().addContainerGap()
                .addComponent(scrollHojasOrigen, -2, 488, -2).addContainerGap(-1, 32767)));
        panelHojasOrigenLayout.setVerticalGroup(panelHojasOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelHojasOrigenLayout.createSequentialGroup().addContainerGap()
                .addComponent(scrollHojasOrigen, -2, 0, 32767).addContainerGap()));
        panelDatosGenerales.setBorder(BorderFactory.createTitledBorder("DATOS GENERALES DE LA IMPORTACI\u00d3N"));
        lblEmpresaImportacion.setText("");
        lblEmpresaImportacion.setVisible(false);
        txtEmpresaImportacion.setVisible(false);
        lblCausaImportacion.setText("");
        lblCausaImportacion.setVisible(false);
        txtCausaImportacion.setVisible(false);
        lblAyudaDatosGenerales.setText("<html>Revise los archivos, el mapeo y las reglas antes de continuar.</html>");
        GroupLayout panelDatosGeneralesLayout = new GroupLayout(panelDatosGenerales);
        panelDatosGenerales.setLayout(panelDatosGeneralesLayout);
        panelDatosGeneralesLayout.setHorizontalGroup(panelDatosGeneralesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDatosGeneralesLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelDatosGeneralesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDatosGeneralesLayout.createSequentialGroup().addComponent(lblEmpresaImportacion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtEmpresaImportacion, -2, 350, -2).addGap(18, 18, 18).addComponent(lblCausaImportacion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(txtCausaImportacion, -2, 455, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 7, 32767))
                .addComponent(lblAyudaDatosGenerales, -2, -1, 32767)).addContainerGap()));
        panelDatosGeneralesLayout.setVerticalGroup(panelDatosGeneralesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDatosGeneralesLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelDatosGeneralesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblEmpresaImportacion).addComponent(txtEmpresaImportacion, -2, -1, -2)
                .addComponent(lblCausaImportacion).addComponent(txtCausaImportacion, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblAyudaDatosGenerales, -2, -1, -2).addContainerGap()));
        panelClasificacion.setBorder(BorderFactory.createTitledBorder("CLASIFICACI\u00d3N DE ABONADOS"));
        rbAbonadosObjetivo.setText("Identificar abonado/s objetivo");
        rbAbonadosObjetivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbAbonadosObjetivoActionPerformed(evt);
            }
        });
        rbExtraerAbonadosArchivo.setText("Extraer abonado/s declarados por el archivo");
        rbExtraerAbonadosArchivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbExtraerAbonadosArchivoActionPerformed(evt);
            }
        });
        // This default selection is overwritten by cargarConfiguracionEnUI during
        // inicializarAsistente.
        rbSinClasificacion.setSelected(true);
        rbSinClasificacion.setText("Importar todos los n\u00fameros sin clasificar abonados");
        rbSinClasificacion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbSinClasificacionActionPerformed(evt);
            }
        });
        lblAyudaClasificacion.setText("<html><div style='width:430px'>Si la fuente corresponde a uno o m\u00e1s abonados investigados, agr\u00e9guelos a la lista. </div></html>");
        listaAbonadosObjetivo.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent evt)
            {
                DialogoImportacionUniversal.this.listaAbonadosObjetivoValueChanged(evt);
            }
        });
        scrollAbonadosObjetivo.setViewportView(listaAbonadosObjetivo);
        btnAgregarAbonadoObjetivo.setText("AGREGAR");
        btnAgregarAbonadoObjetivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarAbonadoObjetivoActionPerformed(evt);
            }
        });
        btnEditarAbonadoObjetivo.setText("EDITAR");
        btnEditarAbonadoObjetivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnEditarAbonadoObjetivoActionPerformed(evt);
            }
        });
        btnEliminarAbonadoObjetivo.setText("ELIMINAR");
        btnEliminarAbonadoObjetivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnEliminarAbonadoObjetivoActionPerformed(evt);
            }
        });
        GroupLayout panelClasificacionLayout = new GroupLayout(panelClasificacion);
        panelClasificacion.setLayout(panelClasificacionLayout);
        panelClasificacionLayout.setHorizontalGroup(panelClasificacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelClasificacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelClasificacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(rbAbonadosObjetivo, -2, -1, 32767).addComponent(rbExtraerAbonadosArchivo, -2, -1, 32767)
                .addComponent(rbSinClasificacion, -2, -1, 32767).addComponent(scrollAbonadosObjetivo, -2, -1, 32767)
                .addGroup(panelClasificacionLayout.createSequentialGroup().addComponent(btnAgregarAbonadoObjetivo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnEditarAbonadoObjetivo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnEliminarAbonadoObjetivo)
                .addGap(0, 0, 32767)).addComponent(lblAyudaClasificacion, -2, 528, 32767)).addContainerGap()));
        panelClasificacionLayout.setVerticalGroup(panelClasificacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelClasificacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(rbAbonadosObjetivo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbExtraerAbonadosArchivo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbSinClasificacion).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblAyudaClasificacion, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollAbonadosObjetivo, -2, 129, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelClasificacionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnAgregarAbonadoObjetivo).addComponent(btnEditarAbonadoObjetivo)
                .addComponent(btnEliminarAbonadoObjetivo)).addContainerGap()));
        panelRelaciones.setBorder(BorderFactory.createTitledBorder("RELACIONES ENTRE HOJAS"));
        scrollRelaciones.setViewportView(tblRelaciones);
        btnDetectarRelaciones.setText("PROPONER RELACIONES");
        btnDetectarRelaciones.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnDetectarRelacionesActionPerformed(evt);
            }
        });
        btnAgregarRelacion.setText("AGREGAR RELACI\u00d3N");
        btnAgregarRelacion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarRelacionActionPerformed(evt);
            }
        });
        btnQuitarRelacion.setText("QUITAR");
        btnQuitarRelacion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnQuitarRelacionActionPerformed(evt);
            }
        });
        GroupLayout panelRelacionesLayout = new GroupLayout(panelRelaciones);
        panelRelaciones.setLayout(panelRelacionesLayout);
        panelRelacionesLayout.setHorizontalGroup(panelRelacionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelRelacionesLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelRelacionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollRelaciones)
                .addGroup(panelRelacionesLayout.createSequentialGroup().addComponent(btnDetectarRelaciones)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnAgregarRelacion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnQuitarRelacion)
                .addGap(0, 0, 32767))).addContainerGap()));
        panelRelacionesLayout.setVerticalGroup(panelRelacionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelRelacionesLayout.createSequentialGroup().addContainerGap()
                .addComponent(scrollRelaciones, -2, 0, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelRelacionesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnDetectarRelaciones).addComponent(btnAgregarRelacion).addComponent(btnQuitarRelacion))
                .addContainerGap()));
        GroupLayout panelPasoOrigenLayout = new GroupLayout(panelPasoOrigen);
        panelPasoOrigen.setLayout(panelPasoOrigenLayout);
        panelPasoOrigenLayout.setHorizontalGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoOrigenLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(panelDatosGenerales, -2, -1, -2)
                .addGroup(panelPasoOrigenLayout.createSequentialGroup().addComponent(panelArchivos, -2, -1, -2)
                .addGap(18, 18, 18).addComponent(panelHojasOrigen, -2, -1, -2))
                .addGroup(panelPasoOrigenLayout.createSequentialGroup().addComponent(panelClasificacion, -2, -1, -2)
                .addGap(18, 18, 18).addComponent(panelRelaciones, -1, -1, 32767))).addContainerGap(-1, 32767)));
        panelPasoOrigenLayout.setVerticalGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoOrigenLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(panelArchivos, -1, -1, 32767).addComponent(panelHojasOrigen, -1, -1, 32767))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelDatosGenerales, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panelClasificacion, -1, -1, 32767).addComponent(panelRelaciones, -1, -1, 32767))
                .addContainerGap()));
        scrollPasoOrigen.setViewportView(panelPasoOrigen);
        // Tabs are added in step order, which gives the indexes that the PASO constants name.
        tabPasos.addTab("1. ORIGEN", scrollPasoOrigen);
        panelTablaEstructura.setBorder(BorderFactory.createTitledBorder("ESTRUCTURA DE CADA HOJA"));
        lblAyudaEstructura.setText("<html><div style='width:1000px'>Indique por hoja la fila de encabezados, la primera fila de datos y cu\u00e1ntas filas finales deben excluirse. Use 0 cuando no haya totales, leyendas o notas al final.</div></html>");
        scrollEstructuraHojas.setViewportView(tblEstructuraHojas);
        GroupLayout panelTablaEstructuraLayout = new GroupLayout(panelTablaEstructura);
        panelTablaEstructura.setLayout(panelTablaEstructuraLayout);
        panelTablaEstructuraLayout.setHorizontalGroup(panelTablaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTablaEstructuraLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTablaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollEstructuraHojas).addComponent(lblAyudaEstructura, -2, 0, 32767)).addContainerGap()));
        panelTablaEstructuraLayout.setVerticalGroup(panelTablaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTablaEstructuraLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblAyudaEstructura, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollEstructuraHojas, -2, 190, 32767).addContainerGap()));
        panelVistaEstructura.setBorder(BorderFactory.createTitledBorder("VISTA DE REFERENCIA"));
        lblDetalleEstructura.setText("Seleccione una hoja para ver una referencia de su contenido.");
        // 0 is JTable.AUTO_RESIZE_OFF.
        tblVistaEstructura.setAutoResizeMode(0);
        scrollVistaEstructura.setViewportView(tblVistaEstructura);
        GroupLayout panelVistaEstructuraLayout = new GroupLayout(panelVistaEstructura);
        panelVistaEstructura.setLayout(panelVistaEstructuraLayout);
        panelVistaEstructuraLayout.setHorizontalGroup(panelVistaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelVistaEstructuraLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelVistaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblDetalleEstructura, -2, -1, 32767).addComponent(scrollVistaEstructura, -1, 1053, 32767))
                .addContainerGap()));
        panelVistaEstructuraLayout.setVerticalGroup(panelVistaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelVistaEstructuraLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblDetalleEstructura).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollVistaEstructura, -2, 300, 32767).addContainerGap()));
        GroupLayout panelPasoEstructuraLayout = new GroupLayout(panelPasoEstructura);
        panelPasoEstructura.setLayout(panelPasoEstructuraLayout);
        panelPasoEstructuraLayout.setHorizontalGroup(panelPasoEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoEstructuraLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(panelVistaEstructura, -1, -1, 32767).addComponent(panelTablaEstructura, -1, -1, 32767))
                .addContainerGap(-1, 32767)));
        panelPasoEstructuraLayout.setVerticalGroup(panelPasoEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoEstructuraLayout.createSequentialGroup().addContainerGap()
                .addComponent(panelTablaEstructura, -2, -1, 32767).addGap(8, 8, 8)
                .addComponent(panelVistaEstructura, -2, -1, 32767).addContainerGap()));
        scrollPasoEstructura.setViewportView(panelPasoEstructura);
        tabPasos.addTab("2. ESTRUCTURA", scrollPasoEstructura);
        lblAyudaCampos.setText("<html>Trabaje hoja por hoja. Se muestra el encabezado configurado y s\u00f3lo las primeras 5 filas de datos para facilitar la asignaci\u00f3n.</html>");
        btnProponerMapeos.setText("PROPONER ASIGNACIONES");
        btnProponerMapeos.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnProponerMapeosActionPerformed(evt);
            }
        });
        GroupLayout panelCabeceraCamposLayout = new GroupLayout(panelCabeceraCampos);
        panelCabeceraCampos.setLayout(panelCabeceraCamposLayout);
        panelCabeceraCamposLayout.setHorizontalGroup(panelCabeceraCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelCabeceraCamposLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblAyudaCampos, -2, 695, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 190, 32767).addComponent(btnProponerMapeos)
                .addContainerGap()));
        panelCabeceraCamposLayout.setVerticalGroup(panelCabeceraCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelCabeceraCamposLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelCabeceraCamposLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblAyudaCampos, -2, -1, -2).addComponent(btnProponerMapeos)).addContainerGap()));
        GroupLayout panelPasoCamposLayout = new GroupLayout(panelPasoCampos);
        panelPasoCampos.setLayout(panelPasoCamposLayout);
        panelPasoCamposLayout.setHorizontalGroup(panelPasoCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoCamposLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(tabHojasCampos).addComponent(panelCabeceraCampos, -1, -1, 32767)).addContainerGap()));
        panelPasoCamposLayout.setVerticalGroup(panelPasoCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoCamposLayout.createSequentialGroup().addContainerGap()
                .addComponent(panelCabeceraCampos, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabHojasCampos, -2, 562, 32767).addContainerGap()));
        scrollPasoCampos.setViewportView(panelPasoCampos);
        tabPasos.addTab("3. ASIGNACI\u00d3N DE CAMPOS", scrollPasoCampos);
        panelTipoFuente.setBorder(BorderFactory.createTitledBorder("TIPO DE FUENTE"));
        lblTipoFuente.setText("Tipo de fuente:");
        lblAyudaReglas.setText("<html>Estas reglas indican c\u00f3mo interpretar fechas, direcciones y tipos de evento.</html>");
        GroupLayout panelTipoFuenteLayout = new GroupLayout(panelTipoFuente);
        panelTipoFuente.setLayout(panelTipoFuenteLayout);
        panelTipoFuenteLayout.setHorizontalGroup(panelTipoFuenteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTipoFuenteLayout.createSequentialGroup().addContainerGap().addComponent(lblTipoFuente)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cmbTipoFuente, -2, 260, -2)
                .addGap(18, 18, 18).addComponent(lblAyudaReglas, -2, -1, 32767).addContainerGap()));
        panelTipoFuenteLayout.setVerticalGroup(panelTipoFuenteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTipoFuenteLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTipoFuenteLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblTipoFuente).addComponent(cmbTipoFuente, -2, -1, -2)
                .addComponent(lblAyudaReglas, -2, -1, -2)).addContainerGap()));
        lblModoInicio.setText("Construcci\u00f3n de Inicio:");
        lblModoFin.setText("Construcci\u00f3n de Fin:");
        lblUnidadDuracion.setText("Unidad de duraci\u00f3n:");
        chkCruceMedianoche.setText("Si s\u00f3lo existe hora final, permitir cambio al d\u00eda siguiente");
        chkValidarFinDuracion.setText("Si hay Fin y Duraci\u00f3n, controlar que sean coherentes");
        lblTolerancia.setText("Tolerancia (segundos):");
        // The tolerance spinner starts at 2 and allows 0 to 86400 seconds (one day) in steps of 1.
        spnToleranciaSegundos.setModel(new SpinnerNumberModel(2, 0, 86400, 1));
        GroupLayout panelTemporalLayout = new GroupLayout(panelTemporal);
        panelTemporal.setLayout(panelTemporalLayout);
        panelTemporalLayout.setHorizontalGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTemporalLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(chkCruceMedianoche, -1, 1068, 32767)
                .addGroup(panelTemporalLayout.createSequentialGroup().addComponent(lblTolerancia)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(spnToleranciaSegundos, -2, 90, -2))
                .addGroup(panelTemporalLayout.createSequentialGroup().addComponent(lblUnidadDuracion).addGap(18, 18, 18)
                .addComponent(cmbUnidadDuracion, 0, -1, 32767))
                .addGroup(panelTemporalLayout.createSequentialGroup().addComponent(lblModoFin).addGap(18, 18, 18)
                .addComponent(cmbModoFin, 0, -1, 32767))
                .addGroup(GroupLayout.Alignment.TRAILING,
                panelTemporalLayout.createSequentialGroup().addComponent(lblModoInicio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cmbModoInicio, 0, -1, 32767))
                .addComponent(chkValidarFinDuracion, -1, -1, 32767)).addContainerGap(-1, 32767)));
        panelTemporalLayout.setVerticalGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTemporalLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblModoInicio).addComponent(cmbModoInicio, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblModoFin).addComponent(cmbModoFin, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblUnidadDuracion).addComponent(cmbUnidadDuracion, -2, -1, -2)).addGap(12, 12, 12)
                .addComponent(chkCruceMedianoche).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkValidarFinDuracion).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblTolerancia).addComponent(spnToleranciaSegundos, -2, -1, -2)).addContainerGap()));
        tabReglas.addTab("FECHAS Y DURACI\u00d3N", panelTemporal);
        lblAyudaDireccion.setText("Asocie \u00fanicamente valores que realmente aparezcan en la fuente. Resultado normalizado: E, S o T.");
        scrollDireccion.setViewportView(tblDireccion);
        btnAgregarDireccion.setText("AGREGAR");
        btnAgregarDireccion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarDireccionActionPerformed(evt);
            }
        });
        btnQuitarDireccion.setText("QUITAR");
        btnQuitarDireccion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnQuitarDireccionActionPerformed(evt);
            }
        });
        GroupLayout panelDireccionLayout = new GroupLayout(panelDireccion);
        panelDireccion.setLayout(panelDireccionLayout);
        panelDireccionLayout.setHorizontalGroup(panelDireccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDireccionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelDireccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollDireccion)
                .addGroup(panelDireccionLayout.createSequentialGroup().addComponent(btnAgregarDireccion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnQuitarDireccion)
                .addGap(0, 907, 32767)).addComponent(lblAyudaDireccion, GroupLayout.Alignment.TRAILING, -1, -1, 32767))
                .addContainerGap()));
        panelDireccionLayout.setVerticalGroup(panelDireccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDireccionLayout.createSequentialGroup().addContainerGap().addComponent(lblAyudaDireccion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(scrollDireccion, -2, 442, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelDireccionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnAgregarDireccion).addComponent(btnQuitarDireccion)).addContainerGap()));
        tabReglas.addTab("DIRECCI\u00d3N E / S / T", panelDireccion);
        lblAyudaTipoEvento.setText("Opcional: traduzca los valores de la fuente a LLAMADA, SMS, GPRS u otra denominaci\u00f3n normalizada.");
        scrollTipoEvento.setViewportView(tblTipoEvento);
        btnAgregarTipo.setText("AGREGAR");
        btnAgregarTipo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarTipoActionPerformed(evt);
            }
        });
        btnQuitarTipo.setText("QUITAR");
        btnQuitarTipo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnQuitarTipoActionPerformed(evt);
            }
        });
        GroupLayout panelTipoEventoLayout = new GroupLayout(panelTipoEvento);
        panelTipoEvento.setLayout(panelTipoEventoLayout);
        panelTipoEventoLayout.setHorizontalGroup(panelTipoEventoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTipoEventoLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTipoEventoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollTipoEvento)
                .addGroup(panelTipoEventoLayout.createSequentialGroup().addComponent(btnAgregarTipo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnQuitarTipo).addGap(0, 0, 32767))
                .addComponent(lblAyudaTipoEvento, -1, 1068, 32767)).addContainerGap()));
        panelTipoEventoLayout.setVerticalGroup(panelTipoEventoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTipoEventoLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblAyudaTipoEvento).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollTipoEvento, -2, 442, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTipoEventoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnAgregarTipo).addComponent(btnQuitarTipo)).addContainerGap()));
        tabReglas.addTab("TIPO DE EVENTO", panelTipoEvento);
        GroupLayout panelPasoReglasLayout = new GroupLayout(panelPasoReglas);
        panelPasoReglas.setLayout(panelPasoReglasLayout);
        panelPasoReglasLayout.setHorizontalGroup(panelPasoReglasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoReglasLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoReglasLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(tabReglas).addComponent(panelTipoFuente, -1, -1, 32767)).addContainerGap(-1, 32767)));
        panelPasoReglasLayout.setVerticalGroup(panelPasoReglasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoReglasLayout.createSequentialGroup().addContainerGap()
                .addComponent(panelTipoFuente, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabReglas, -2, -1, 32767).addContainerGap()));
        scrollPasoReglas.setViewportView(panelPasoReglas);
        tabPasos.addTab("4. INTERPRETACI\u00d3N Y REGLAS", scrollPasoReglas);
        panelModoIncorporacion.setBorder(BorderFactory.createTitledBorder("INCORPORACI\u00d3N AL DATASET"));
        rbAgregarDataset.setSelected(true);
        rbAgregarDataset.setText("AGREGAR AL DATASET ACTUAL");
        rbAgregarDataset.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbAgregarDatasetActionPerformed(evt);
            }
        });
        rbReemplazarDataset.setText("REEMPLAZAR EL DATASET ACTUAL");
        rbReemplazarDataset.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbReemplazarDatasetActionPerformed(evt);
            }
        });
        GroupLayout panelModoIncorporacionLayout = new GroupLayout(panelModoIncorporacion);
        panelModoIncorporacion.setLayout(panelModoIncorporacionLayout);
        panelModoIncorporacionLayout.setHorizontalGroup(panelModoIncorporacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelModoIncorporacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(rbAgregarDataset).addGap(18, 18, 18).addComponent(rbReemplazarDataset)
                .addContainerGap(-1, 32767)));
        panelModoIncorporacionLayout.setVerticalGroup(panelModoIncorporacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelModoIncorporacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelModoIncorporacionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(rbAgregarDataset).addComponent(rbReemplazarDataset)).addGap(28, 28, 28)));
        panelTrabajo.setBorder(BorderFactory.createTitledBorder("VALIDAR ANTES DE IMPORTAR"));
        btnValidar.setText("VALIDAR ARCHIVOS");
        btnValidar.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnValidarActionPerformed(evt);
            }
        });
        btnCancelarArchivo.setText("CANCELAR ARCHIVO");
        btnCancelarArchivo.setEnabled(false);
        btnCancelarArchivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnCancelarArchivoActionPerformed(evt);
            }
        });
        btnCancelarTodo.setText("CANCELAR TODO");
        btnCancelarTodo.setEnabled(false);
        btnCancelarTodo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnCancelarTodoActionPerformed(evt);
            }
        });
        progressBar.setStringPainted(true);
        lblProgreso.setText("Sin proceso en ejecuci\u00f3n.");
        GroupLayout panelTrabajoLayout = new GroupLayout(panelTrabajo);
        panelTrabajo.setLayout(panelTrabajoLayout);
        panelTrabajoLayout.setHorizontalGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTrabajoLayout.createSequentialGroup().addContainerGap().addComponent(btnValidar)
                .addGap(18, 18, 18).addComponent(btnCancelarArchivo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnCancelarTodo)
                .addGap(18, 18, 18)
                .addGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(progressBar, -1, -1, 32767).addComponent(lblProgreso, -1, -1, 32767)).addContainerGap()));
        panelTrabajoLayout.setVerticalGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTrabajoLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTrabajoLayout.createSequentialGroup().addComponent(progressBar, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblProgreso))
                .addGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnValidar).addComponent(btnCancelarArchivo).addComponent(btnCancelarTodo)))
                .addContainerGap()));
        scrollResumenArchivos.setViewportView(tblResumenArchivos);
        panelDetalleValidacion.setBorder(BorderFactory.createTitledBorder("RESUMEN Y MUESTRAS"));
        txtResumenValidacion.setEditable(false);
        txtResumenValidacion.setColumns(20);
        txtResumenValidacion.setLineWrap(true);
        txtResumenValidacion.setRows(5);
        txtResumenValidacion.setText("Revise la configuraci\u00f3n y pulse VALIDAR. El bot\u00f3n IMPORTAR se habilitar\u00e1 cuando todos los archivos sean v\u00e1lidos.");
        txtResumenValidacion.setWrapStyleWord(true);
        scrollResumenValidacion.setViewportView(txtResumenValidacion);
        tblMuestras.setAutoResizeMode(0);
        scrollMuestras.setViewportView(tblMuestras);
        GroupLayout panelDetalleValidacionLayout = new GroupLayout(panelDetalleValidacion);
        panelDetalleValidacion.setLayout(panelDetalleValidacionLayout);
        panelDetalleValidacionLayout.setHorizontalGroup(panelDetalleValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDetalleValidacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(scrollResumenValidacion, -2, 285, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(scrollMuestras, -2, 760, 32767)
                .addContainerGap()));
        panelDetalleValidacionLayout.setVerticalGroup(panelDetalleValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDetalleValidacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelDetalleValidacionLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addComponent(scrollResumenValidacion, -1, 249, 32767).addComponent(scrollMuestras, -2, 0, 32767))
                .addContainerGap(-1, 32767)));
        GroupLayout panelPasoValidacionLayout = new GroupLayout(panelPasoValidacion);
        panelPasoValidacion.setLayout(panelPasoValidacionLayout);
        panelPasoValidacionLayout.setHorizontalGroup(panelPasoValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoValidacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(panelDetalleValidacion, -1, -1, 32767).addComponent(scrollResumenArchivos)
                .addComponent(panelTrabajo, -1, -1, 32767).addComponent(panelModoIncorporacion, -1, -1, 32767))
                .addContainerGap(-1, 32767)));
        panelPasoValidacionLayout.setVerticalGroup(panelPasoValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoValidacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(panelModoIncorporacion, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelTrabajo, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollResumenArchivos, -2, 158, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelDetalleValidacion, -2, -1, -2).addGap(0, 0, 0)));
        scrollPasoValidacion.setViewportView(panelPasoValidacion);
        // The fifth and last tab; index 4 matches PASO_VALIDACION.
        tabPasos.addTab("5. VALIDACI\u00d3N E IMPORTACI\u00d3N", scrollPasoValidacion);
        lblEstadoGeneral.setText("Seleccione los archivos y determine qu\u00e9 hojas se utilizar\u00e1n.");
        lblPasoActual.setFont(new Font("Arial", 1, 11));
        lblPasoActual.setText("Paso 1 de 5");
        btnAtras.setText("< ATR\u00c1S");
        btnAtras.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAtrasActionPerformed(evt);
            }
        });
        btnSiguiente.setText("SIGUIENTE >");
        btnSiguiente.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnSiguienteActionPerformed(evt);
            }
        });
        btnImportar.setText("IMPORTAR");
        // Import starts disabled; actualizarEstadoNavegacion enables it only when every condition
        // holds.
        btnImportar.setEnabled(false);
        btnImportar.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnImportarActionPerformed(evt);
            }
        });
        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnCerrarActionPerformed(evt);
            }
        });
        GroupLayout panelNavegacionLayout = new GroupLayout(panelNavegacion);
        panelNavegacion.setLayout(panelNavegacionLayout);
        panelNavegacionLayout.setHorizontalGroup(panelNavegacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelNavegacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblEstadoGeneral, 0, -1, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblPasoActual).addGap(18, 18, 18).addComponent(btnAtras)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnSiguiente)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnImportar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnCerrar).addContainerGap()));
        panelNavegacionLayout.setVerticalGroup(panelNavegacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelNavegacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelNavegacionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblEstadoGeneral).addComponent(lblPasoActual).addComponent(btnAtras)
                .addComponent(btnSiguiente).addComponent(btnImportar).addComponent(btnCerrar)).addContainerGap()));
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panelNavegacion, -1, -1, 32767).addComponent(panelCabecera, -1, -1, 32767)
                .addComponent(tabPasos, 0, 0, 32767)).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap().addComponent(panelCabecera, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(tabPasos, 0, 650, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelNavegacion, -2, -1, -2)
                .addContainerGap()));
        // Sizes the dialog from its preferred size before it is positioned and shown.
        pack();
    }

}
