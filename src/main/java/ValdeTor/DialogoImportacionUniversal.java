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

public class DialogoImportacionUniversal extends JDialog {

    /**
     * Result of loading a reference workbook: the file, what was read from it, and suggested
     * header positions keyed by name.
     */
    private static final class CargaLibroReferencia {

        private final File archivo;
        private final InformacionArchivoExcelUniversal info;
        private final Map<String, Integer> encabezadosSugeridos;

        private CargaLibroReferencia(File archivo, InformacionArchivoExcelUniversal info,
                Map<String, Integer> encabezadosSugeridos) {
            this.archivo = archivo;
            this.info = info;
            // Null becomes an empty immutable map. Any other map is copied, so later changes by
            // the caller do not reach this object.
            this.encabezadosSugeridos = encabezadosSugeridos == null
                    ? Collections.emptyMap()
                    : new LinkedHashMap<>(encabezadosSugeridos);
        }
    }
    /**
     * Step constants double as tab indexes of tabPasos, as in setSelectedIndex(PASO_ORIGEN). The
     * tab order must stay ORIGEN, ESTRUCTURA, CAMPOS, REGLAS, VALIDACION.
     */
    private static final int PASO_ORIGEN = 0;
    private static final int PASO_ESTRUCTURA = 1;
    private static final int PASO_CAMPOS = 2;
    private static final int PASO_REGLAS = 3;
    private static final int PASO_VALIDACION = 4;

    private final LectorExcelUniversal lector = new LectorExcelUniversal();
    private final ProcesadorExcelUniversal procesador = new ProcesadorExcelUniversal();
    private final ServicioImportacionUniversalIntegrada servicioImportacionIntegrada = new ServicioImportacionUniversalIntegrada();
    private final ServicioConfiguracionesImportacion servicioConfiguraciones = new ServicioConfiguracionesImportacion();
    private final ServicioModoForense servicioModoForense = new ServicioModoForense();

    private ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();
    private final DefaultListModel<File> modeloArchivos = new DefaultListModel<>();
    private final DefaultListModel<String> modeloAbonadosObjetivo = new DefaultListModel<>();
    private final NormalizadorNumeroAbonado normalizadorNumeroAbonado = new NormalizadorNumeroAbonado();

    /**
     * LinkedHashMap keeps the files in the order they were added, so results per file come back in
     * that order.
     */
    private final Map<File, ResultadoProcesamientoExcelUniversal> validaciones = new LinkedHashMap<>();
    private final Map<File, ResultadoImportacionUniversalIntegrada> importaciones = new LinkedHashMap<>();
    private final Map<File, Integer> filasResumenPorArchivo = new LinkedHashMap<>();
    private final List<RelacionHojasImportacionUniversal> relacionesTrabajo = new ArrayList<>();
    private final Map<String, PanelAsignacionHoja> panelesAsignacion = new LinkedHashMap<>();

    private ControlCancelacionImportacionUniversal controlTrabajoActual = null;
    /**
     * Volatile so a write from one thread is seen by the other, such as a worker thread and the
     * event thread.
     */
    private volatile boolean cancelarTodoSolicitado = false;
    private volatile File archivoEnProceso = null;
    private SwingWorker<?, ?> workerActual = null;
    private SwingWorker<CargaLibroReferencia, Void> workerCargaOrigen = null;
    private long secuenciaCargaOrigen = 0;

    /**
     * Starts at the first step, so only the origin step counts as reached until the step is
     * raised.
     */
    private int maxPasoHabilitado = PASO_ORIGEN;
    private boolean importacionRealizada = false;
    private boolean actualizandoUI = false;
    private ContextoLoteImportacion contextoMonitorImportaciones = null;
    private VentanaMonitorImportaciones ventanaMonitorImportaciones = null;
    private boolean contextoMonitorPropio = false;
    private boolean modoOtrasFuentesForzado = false;
    private final DetectorPerfilFuenteReal detectorPerfilFuenteReal = new DetectorPerfilFuenteReal();
    private Consumer<List<File>> manejadorRedireccionSemantica = null;
    private boolean redireccionSemanticaRealizada = false;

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

    public DialogoImportacionUniversal(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // The tooltip always carries the full current status text, so it can still be read when
        // the label is too narrow to show it.
        lblEstadoGeneral.addPropertyChangeListener("text",
                evento -> lblEstadoGeneral.setToolTipText(lblEstadoGeneral.getText()));
        inicializarAsistente();
    }

    public static boolean mostrar(Frame parent) {
        return mostrar(parent, java.util.Collections.emptyList(), null);
    }

    public static boolean mostrarParaOtrasFuentes(Frame parent, List<File> archivosIniciales) {
        return mostrarParaOtrasFuentes(parent, archivosIniciales, null, null);
    }

    public static boolean mostrarParaOtrasFuentes(Frame parent, List<File> archivosIniciales,
            ContextoLoteImportacion contextoMonitor) {
        return mostrarParaOtrasFuentes(parent, archivosIniciales, contextoMonitor, null);
    }

    public static boolean mostrarParaOtrasFuentes(Frame parent, List<File> archivosIniciales,
            ContextoLoteImportacion contextoMonitor, Consumer<List<File>> manejadorRedireccionSemantica) {
        // modoOtrasFuentesForzado must be set before cargarArchivosIniciales.
        // agregarArchivosSegunDestino reads it to decide which detected profile belongs elsewhere.
        // The handler must also be set before loading, because redirection can happen during it.
        DialogoImportacionUniversal dialogo = new DialogoImportacionUniversal(parent, true);
        dialogo.modoOtrasFuentesForzado = true;
        dialogo.contextoMonitorImportaciones = contextoMonitor;
        // The context comes from the caller and may be null, so the dialog does not mark it as its
        // own.
        dialogo.contextoMonitorPropio = false;
        dialogo.manejadorRedireccionSemantica = manejadorRedireccionSemantica;
        dialogo.configurarModoOtrasFuentesInicial();
        dialogo.cargarArchivosIniciales(archivosIniciales);
        // When every initial file was redirected to the other destination, nothing is left to
        // import here. The dialog is never shown, and the call reports no import.
        if (dialogo.modeloArchivos.isEmpty() && dialogo.redireccionSemanticaRealizada) {
            return false;
        }
        // Restrictions are applied after the files load, so they act on the list as finally
        // accepted.
        dialogo.aplicarRestriccionesModoOtrasFuentes();
        dialogo.aplicarModoForzadoDesdeContextoSiCorresponde();
        dialogo.setLocationRelativeTo(parent);
        AjustePantallaBELDELOR.preparar(dialogo);
        dialogo.setVisible(true);
        // The dialog is modal, so setVisible blocks until it closes. The flag read here is the
        // final outcome.
        return dialogo.isImportacionRealizada();
    }

    public static boolean mostrarParaOtrasFuentes(Frame parent, File archivoInicial) {
        // A null file opens the dialog with no initial files.
        return mostrarParaOtrasFuentes(parent, archivoInicial == null
                ? java.util.Collections.emptyList()
                : java.util.Collections.singletonList(archivoInicial));
    }

    public static boolean mostrar(Frame parent, File archivoInicial) {
        return mostrar(parent, archivoInicial == null ? java.util.Collections.emptyList()
                : java.util.Collections.singletonList(archivoInicial), null, null);
    }

    public static boolean mostrar(Frame parent, List<File> archivosIniciales) {
        return mostrar(parent, archivosIniciales, null, null);
    }

    public static boolean mostrar(Frame parent, List<File> archivosIniciales,
            ContextoLoteImportacion contextoMonitor) {
        return mostrar(parent, archivosIniciales, contextoMonitor, null);
    }

    /**
     * Same flow as mostrarParaOtrasFuentes, except the forced flag stays false and no other-source
     * restrictions are applied.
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

    public boolean isImportacionRealizada() {
        return importacionRealizada;
    }

    private void inicializarAsistente() {
        listaArchivos.setModel(modeloArchivos);
        listaAbonadosObjetivo.setModel(modeloAbonadosObjetivo);
        registrarCambiosDatosGenerales();
        // Shows only the file name and puts the absolute path in the tooltip. A null entry renders
        // as an empty label.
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
        tblEstructuraHojas.getSelectionModel().addListSelectionListener(this::tblEstructuraHojasValueChanged);
        cmbTipoFuente.setModel(new DefaultComboBoxModel<>(TipoFuenteImportacionUniversal.values()));
        cmbModoInicio.setModel(new DefaultComboBoxModel<>(ReglaTemporalImportacion.ModoInicio.values()));
        cmbModoFin.setModel(new DefaultComboBoxModel<>(ReglaTemporalImportacion.ModoFin.values()));
        cmbUnidadDuracion.setModel(new DefaultComboBoxModel<>(ReglaTemporalImportacion.UnidadDuracion.values()));

        // Each group keeps its radio buttons mutually exclusive. Adding to the dataset is the
        // default over replacing it.
        ButtonGroup grupo = new ButtonGroup();
        grupo.add(rbAbonadosObjetivo);
        grupo.add(rbExtraerAbonadosArchivo);
        grupo.add(rbSinClasificacion);
        ButtonGroup grupoIncorporacion = new ButtonGroup();
        grupoIncorporacion.add(rbAgregarDataset);
        grupoIncorporacion.add(rbReemplazarDataset);
        rbAgregarDataset.setSelected(true);
        actualizarEstadoControlesAbonadosObjetivo();

        cargarConfiguracionEnUI();
        actualizarPoliticaAbonadosSegunArchivos();
        aplicarRestriccionModoIncorporacion();
        habilitarPasos();
        tabPasos.setSelectedIndex(PASO_ORIGEN);
        actualizarEstadoNavegacion();
        actualizarControlesTrabajo(false);
    }

    private void configurarModelosTablas() {
        tblHojasOrigen.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Usar", "Hoja", "Función de la hoja"
        }) {
            // Indexed by column, so its length must match the three columns. Boolean makes "Usar"
            // render as a checkbox.
            private final Class<?>[] tipos = new Class<?>[]{Boolean.class, String.class, RolHojaImportacionUniversal.class};

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return tipos[columnIndex];
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only "Usar" and "Función de la hoja" can be edited. The sheet name stays fixed.
                return column == 0 || column == 2;
            }
        });
        // Role is chosen from a combo of every RolHojaImportacionUniversal value, so only valid
        // roles can be entered.
        tblHojasOrigen.getColumnModel().getColumn(2)
                .setCellEditor(new DefaultCellEditor(new JComboBox<>(RolHojaImportacionUniversal.values())));

        tblRelaciones.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Hoja de eventos", "Hoja relacionada", "Campo que relaciona", "Coincidencia obligatoria"
        }) {
            @Override
            public boolean isCellEditable(int row, int column) {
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
                // Only the three row-number columns can be edited. Sheet name and role are set on
                // the origin step's table.
                return column >= 2;
            }
        });

        tblVistaEstructura.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Fila"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        // Automatic resizing is off, so wide rows keep their column widths and scroll sideways
        // instead of being squeezed.
        tblVistaEstructura.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Each table gets its own model instance, so edits to direction equivalences never show up
        // in event-type equivalences.
        tblDireccion.setModel(crearModeloEquivalencias());
        tblTipoEvento.setModel(crearModeloEquivalencias());

        tblResumenArchivos.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Archivo", "Estado", "Válidas", "Omitidas", "Celdas", "Entidades", "Llamadas", "SMS", "GPRS", "Detalle"
        }) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });

        tblMuestras.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
            "Fila", "Celda", "Origen", "Destino", "Inicio", "Fin", "E/S/T", "Tipo", "Abonado objetivo", "Contraparte"
        }) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        // Ten columns of samples. Fixed widths with horizontal scrolling keep them readable.
        tblMuestras.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    private DefaultTableModel crearModeloEquivalencias() {
        return new DefaultTableModel(new Object[][]{}, new String[]{"Valor recibido", "Interpretar como"});
    }

    private void cargarArchivosIniciales(List<File> archivosIniciales) {
        // Null or empty input changes nothing, not even the selection or navigation state.
        if (archivosIniciales == null || archivosIniciales.isEmpty()) {
            return;
        }
        agregarArchivosSegunDestino(archivosIniciales, true);
        if (!modeloArchivos.isEmpty()) {
            // Selects the first accepted file so the list starts with a current file.
            listaArchivos.setSelectedIndex(0);
        }
        actualizarPoliticaAbonadosSegunArchivos();
        actualizarEstadoNavegacion();
    }

    private void agregarArchivos() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Seleccionar archivos Excel");
        fc.setMultiSelectionEnabled(true);
        fc.setFileFilter(new FileNameExtensionFilter("Archivos Excel (*.xls, *.xlsx)", "xls", "xlsx"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File[] seleccionados = fc.getSelectedFiles();
        // A null selection is treated as no files.
        List<File> archivos = seleccionados == null ? java.util.Collections.emptyList() : Arrays.asList(seleccionados);
        java.util.List<File> aceptados = agregarArchivosSegunDestino(archivos, true);
        // Only files actually added are registered with the monitor. Skipped, rejected or
        // redirected ones are left out.
        registrarArchivosEnContextoMonitor(aceptados);
        // The file set changed, so earlier validation results no longer apply.
        invalidarValidaciones();
        // The first file is selected only when nothing is selected yet, so an existing selection
        // is kept.
        if (!modeloArchivos.isEmpty() && listaArchivos.getSelectedIndex() < 0) {
            listaArchivos.setSelectedIndex(0);
        }
        actualizarPoliticaAbonadosSegunArchivos();
    }

    /**
     * Returns only the files that entered this dialog's list. Files whose recognized profile
     * belongs to the other destination are handed off together after the loop.
     */
    private java.util.List<File> agregarArchivosSegunDestino(List<File> archivos, boolean preguntarRedireccion) {
        java.util.List<File> aceptados = new java.util.ArrayList<>();
        java.util.List<File> destinoContrario = new java.util.ArrayList<>();
        if (archivos == null) {
            return aceptados;
        }
        for (File archivo : archivos) {
            // Null entries, missing paths and directories are skipped without notice.
            if (archivo == null || !archivo.exists() || !archivo.isFile()) {
                continue;
            }
            DetectorPerfilFuenteReal.Resultado perfil = detectorPerfilFuenteReal.detectar(archivo);
            // In forced other-sources mode, a subscriber profile is the contrary one. In the
            // normal mode, an other-source profile is contrary.
            boolean contrario = modoOtrasFuentesForzado
                    ? perfil.esAbonado()
                    : perfil.esOtraFuente();
            // Only a recognized profile is redirected. An unrecognized file stays here even if its
            // profile reads as contrary.
            if (contrario && perfil.isPerfilRealReconocido()) {
                destinoContrario.add(archivo);
            } else {
                // Acceptance is measured by whether the list grew, because agregarArchivoSiValido
                // may leave it unchanged.
                int antes = modeloArchivos.size();
                agregarArchivoSiValido(archivo);
                if (modeloArchivos.size() > antes) {
                    aceptados.add(archivo);
                }
            }
        }
        // Contrary files are handled once as a batch, after every file has been classified.
        if (!destinoContrario.isEmpty()) {
            manejarArchivosDestinoContrario(destinoContrario, preguntarRedireccion);
        }
        return aceptados;
    }

}
