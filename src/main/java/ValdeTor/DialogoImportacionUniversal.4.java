package ValdeTor;

import Mibelio.ControlCancelacionImportacionUniversal;
import Mibelio.ProcesadorExcelUniversal;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.ContextoLoteImportacion;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.ResultadoProcesamientoExcelUniversal;
import Modelo.TipoFuenteImportacionUniversal;
import Servicios.ServicioConfiguracionesImportacion;
import Servicios.ServicioModoForense;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Asistente principal del Importador Universal de Excel.
 *
 * <p>La validación de los archivos se ejecuta en un SwingWorker y el operador
 * puede cancelar el proceso.
 */
public class DialogoImportacionUniversal extends JDialog {

    /** Procesador de los archivos Excel. */
    private final ProcesadorExcelUniversal procesador = new ProcesadorExcelUniversal();

    /** Servicio para guardar y cargar configuraciones de importación. */
    private final ServicioConfiguracionesImportacion servicioConfiguraciones =
            new ServicioConfiguracionesImportacion();

    /**
     * Servicio de Modo Forense consultado por la UI solo cuando el formulario se usa
     * de forma independiente. Cuando el formulario se abre desde el Monitor de
     * Importación mediante un lote, la decisión final ya viene en el contexto.
     */
    private final ServicioModoForense servicioModoForense = new ServicioModoForense();

    /** Configuración visible en la interfaz. */
    private ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();

    /** Archivos seleccionados por el operador en el paso de origen. */
    private final DefaultListModel<File> modeloArchivos = new DefaultListModel<File>();
    /** Números telefónicos que el operador declara como abonado objetivo del dataset. */
    private final DefaultListModel<String> modeloAbonadosObjetivo = new DefaultListModel<String>();

    /** Resultados de validación por archivo. */
    private final Map<File, ResultadoProcesamientoExcelUniversal> validaciones =
            new LinkedHashMap<File, ResultadoProcesamientoExcelUniversal>();

    /** Copia editable de relaciones entre hojas. */
    private final List<RelacionHojasImportacionUniversal> relacionesTrabajo =
            new ArrayList<RelacionHojasImportacionUniversal>();

    /** Control de cancelación del archivo que se está procesando. */
    private ControlCancelacionImportacionUniversal controlTrabajoActual = null;
    /** Bandera global para detener archivos restantes después del actual. */
    private volatile boolean cancelarTodoSolicitado = false;
    /** Archivo actualmente procesado por el worker. */
    private volatile File archivoEnProceso = null;
    /** Worker vigente. */
    private SwingWorker<?, ?> workerActual = null;
    /** Indica qué pestaña del asistente ya puede abrirse. */
    private int maxPasoHabilitado = 0;

    /**
     * Contexto opcional enviado desde el Monitor de Importación.
     *
     * <p>Si no es null y está activo, fija el modo de incorporación y bloquea los
     * controles correspondientes.
     */
    private ContextoLoteImportacion contextoMonitorImportaciones = null;

    /** Indica que la importación fue solicitada en modo "Otras fuentes". */
    private boolean modoOtrasFuentesForzado = false;

    private javax.swing.JComboBox<TipoFuenteImportacionUniversal> cmbTipoFuente;
    private javax.swing.JLabel lblEstadoGeneral;
    private javax.swing.JLabel lblProgreso;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JRadioButton rbAbonadosObjetivo;
    private javax.swing.JRadioButton rbExtraerAbonadosArchivo;
    private javax.swing.JRadioButton rbAgregarDataset;
    private javax.swing.JRadioButton rbReemplazarDataset;
    private javax.swing.JRadioButton rbSinClasificacion;
    private javax.swing.JTabbedPane tabPasos;
    private javax.swing.JTable tblMuestras;
    private javax.swing.JTable tblRelaciones;
    private javax.swing.JTextField txtCausaImportacion;
    private javax.swing.JTextField txtEmpresaImportacion;
    private javax.swing.JTextArea txtResumenValidacion;

    private void agregarRelacion() {
        // The table state is synchronised before getHojas() is read, so sheet activity and roles
        // reflect the latest edits.
        sincronizarOrigenDesdeTabla(false);
        List<ConfiguracionHojaImportacionUniversal> eventos = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        List<ConfiguracionHojaImportacionUniversal> referencias = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja)) {
                continue;
            }
            // These are two independent checks, not else-if. A sheet whose role is both events and
            // lookup lands in both lists.
            if (hoja.getRol().esHojaEventos()) {
                eventos.add(hoja);
            }
            if (hoja.getRol().esHojaLookup()) {
                referencias.add(hoja);
            }
        }
        // A relation needs at least one active events sheet and one active reference sheet.
        if (eventos.isEmpty() || referencias.isEmpty()) {
            advertir("Para crear una relación debe existir al menos una hoja de eventos y una hoja de datos técnicos/base de referencia.");
            return;
        }
        JComboBox<String> cmbEventos = new JComboBox<String>();
        for (ConfiguracionHojaImportacionUniversal h : eventos) {
            cmbEventos.addItem(h.getNombreHoja());
        }
        JComboBox<String> cmbReferencia = new JComboBox<String>();
        for (ConfiguracionHojaImportacionUniversal h : referencias) {
            cmbReferencia.addItem(h.getNombreHoja());
        }
        // These labels must match the strings compared below and the ones returned by
        // describirNexo.
        JComboBox<String> cmbNexo = new JComboBox<String>(new String[]{"Celda ID", "CGI", "LAC + CID"});
        JCheckBox chkObligatoria = new JCheckBox("Exigir coincidencia para cada evento");
        JPanel panel = new JPanel(new GridBagLayout());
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
        // Cancelling the dialog leaves the relations untouched.
        if (JOptionPane.showConfirmDialog(this, panel, "BELDELOR - Relación entre hojas",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        RelacionHojasImportacionUniversal relacion = new RelacionHojasImportacionUniversal();
        relacion.setHojaEventos((String) cmbEventos.getSelectedItem());
        relacion.setHojaReferencia((String) cmbReferencia.getSelectedItem());
        String nexo = (String) cmbNexo.getSelectedItem();
        // Both sides always use the same key fields. Any unrecognised label falls back to CELDA.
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
        // Relations created here always fill only fields that are still empty.
        relacion.setCompletarSoloCamposVacios(true);
        relacionesTrabajo.add(relacion);
        // configuracion receives copies, not the working list, so later edits to relacionesTrabajo
        // must be pushed again this way.
        configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
        refrescarTablaRelaciones();
        // Any change to the relations discards earlier validation results.
        invalidarValidaciones();
    }

    private void detectarRelaciones() {
        // Same synchronisation as in agregarRelacion before reading sheet roles.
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
        // Only the first reference sheet is used. Every events sheet is related to it by CELDA,
        // and all existing relations are replaced.
        ConfiguracionHojaImportacionUniversal ref = refs.get(0);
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

    private void quitarRelacion() {
        int fila = tblRelaciones.getSelectedRow();
        if (fila < 0) {
            return;
        }
        // The selected row is converted to the model index in case the table is sorted. The bounds
        // check guards against the table and the list being out of step.
        int modelo = tblRelaciones.convertRowIndexToModel(fila);
        if (modelo >= 0 && modelo < relacionesTrabajo.size()) {
            relacionesTrabajo.remove(modelo);
            configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
            refrescarTablaRelaciones();
            invalidarValidaciones();
        }
    }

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

    private String describirNexo(RelacionHojasImportacionUniversal relacion) {
        if (relacion == null) {
            return "";
        }
        List<CampoImportacionUniversal> campos = relacion.getClavesEventos();
        // LAC + CID is matched in either order, but only with exactly two fields. Only the
        // events-side keys are described.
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
        // Lists with zero or more than two fields show their raw toString, for example "[]" when
        // empty.
        return campos.toString();
    }

    /**
     * A null source gives an empty list, and null entries are skipped rather than copied.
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

    private void guardarConfiguracionLocal() {
        try {
            // Nothing is saved unless the whole configuration passes validation.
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

    private void guardarConfiguracionComo() {
        try {
            if (!validarConfiguracionCompleta()) {
                return;
            }
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Guardar configuración del Importador Universal");
            fc.setFileFilter(new FileNameExtensionFilter(
                    "Configuración BELDELOR (*.beldelor-import)", "beldelor-import"));
            // The suggested file name comes from the cleaned configuration name plus the
            // extension.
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
            servicioConfiguraciones.guardar(configuracion, destino);
            lblEstadoGeneral.setText("Configuración exportada: " + destino.getName());
        } catch (Exception ex) {
            mostrarError("No se pudo exportar la configuración.", ex);
        }
    }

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
            // Applied after loading into the UI so the values fixed by the Monitor context win
            // over whatever the loaded file set.
            aplicarModoForzadoDesdeContextoSiCorresponde();
            invalidarValidaciones();
            // A loaded configuration sends the wizard back to the first step; later steps must be
            // unlocked again.
            maxPasoHabilitado = 0;
            habilitarPasos();
            tabPasos.setSelectedIndex(0);
            lblEstadoGeneral.setText("Configuración cargada: " + configuracion.getNombre());
        } catch (Exception ex) {
            mostrarError("No se pudo cargar la configuración.", ex);
        }
    }

    private void nuevaConfiguracion() {
        // A new configuration is refused while a validation is still running.
        if (hayTrabajoActivo()) {
            advertir("Espere a que termine o cancele el proceso actual.");
            return;
        }
        configuracion = new ConfiguracionImportacionUniversal();
        relacionesTrabajo.clear();
        modeloAbonadosObjetivo.clear();
        // Reset to "agregar" first; the forced mode applied afterwards may change it again.
        rbAgregarDataset.setSelected(true);
        cargarConfiguracionEnUI();
        aplicarModoForzadoDesdeContextoSiCorresponde();
        invalidarValidaciones();
        maxPasoHabilitado = 0;
        habilitarPasos();
        tabPasos.setSelectedIndex(0);
    }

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
        invalidarValidaciones();
        // Reset before the run. A flag left set by an earlier cancellation would otherwise end
        // this run before its first file.
        cancelarTodoSolicitado = false;
        prepararTablaResumenPendiente();
        txtResumenValidacion.setText("Validación en curso...");
        ((DefaultTableModel) tblMuestras.getModel()).setRowCount(0);
        actualizarControlesTrabajo(true);
        // The worker uses this snapshot rather than the live configuracion, so edits made in the
        // UI while validation runs do not reach files already queued.
        final ConfiguracionImportacionUniversal configTrabajo = configuracion.copiar();
        final List<File> archivos = obtenerArchivos();
        workerActual = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                for (File archivo : archivos) {
                    // Cancel-all is only checked between files. The file already being processed
                    // is stopped through controlTrabajoActual, not by this flag.
                    if (cancelarTodoSolicitado) {
                        break;
                    }
                    archivoEnProceso = archivo;
                    // A new control for each file, so cancelling one file does not leave the next
                    // one already cancelled.
                    controlTrabajoActual = new ControlCancelacionImportacionUniversal();
                    publicarEstadoArchivo(archivo, "VALIDANDO", null);
                    // Each file gets its own copy of the snapshot, so whatever one validation does
                    // to its configuration cannot carry over to the next file.
                    ResultadoProcesamientoExcelUniversal resultado = procesador.validarArchivoCompleto(
                            archivo, configTrabajo.copiar(), 1, controlTrabajoActual,
                            DialogoImportacionUniversal.this::actualizarProgresoDesdeWorker);
                    // Results are recorded in file order because the map keeps insertion order.
                    validaciones.put(archivo, resultado);
                    publicarEstadoArchivo(archivo, estadoValidacion(resultado), resultado);
                    controlTrabajoActual = null;
                    archivoEnProceso = null;
                }
                return null;
            }

            @Override
            protected void done() {
                controlTrabajoActual = null;
                archivoEnProceso = null;
                workerActual = null;
                actualizarControlesTrabajo(false);
                actualizarResumenGeneralValidacion();
                mostrarMuestrasPrimeraValidacionExitosa();
                // A cancelled run leaves the bar at 0 rather than 100, even if some files were
                // already validated.
                progressBar.setValue(cancelarTodoSolicitado ? 0 : 100);
                lblProgreso.setText(cancelarTodoSolicitado
                        ? "Validación cancelada por el operador." : "Validación finalizada.");
                actualizarEstadoNavegacion();
            }
        };
        workerActual.execute();
    }

    private boolean haySesionForenseActivaUniversal() {
        try {
            // A missing service or a failed query counts as no active session, so it imposes no
            // restriction. The failure is only logged.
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
        // ABONADO is not in this list, so in this mode the operator cannot pick it from the combo.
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
        // Does nothing unless the dialog was opened in "Otras fuentes" mode.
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
        modeloAbonadosObjetivo.clear();
        actualizarEstadoControlesAbonadosObjetivo();
    }

    /**
     * Precedence is "Otras fuentes" mode first, then an active Monitor context, then an active
     * forensic session. Only the first one that applies sets the incorporation mode.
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
        // During a forensic session only "agregar" is allowed. Nothing here re-enables the
        // controls once the session ends.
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
        if (contextoMonitorImportaciones == null || !contextoMonitorImportaciones.isActivo()) {
            return;
        }
        String modo = contextoMonitorImportaciones.obtenerModoEfectivo();
        // Any mode other than exactly "REEMPLAZAR", including null, selects adding to the dataset.
        boolean reemplazar = "REEMPLAZAR".equals(modo);
        rbReemplazarDataset.setSelected(reemplazar);
        rbAgregarDataset.setSelected(!reemplazar);
        rbReemplazarDataset.setEnabled(false);
        rbAgregarDataset.setEnabled(false);

        if (contextoMonitorImportaciones.isOmitirAsociacionInteractivaDuranteLote()) {
            if (hayPerfilAbonadoAutodescriptivo()) {
                rbExtraerAbonadosArchivo.setSelected(true);
                rbAbonadosObjetivo.setSelected(false);
                rbSinClasificacion.setSelected(false);
                // The configuration and the combo are set together, so the stored source type
                // matches the one shown.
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

        // Cause and company are emptied and locked whenever the context is active, whether or not
        // interactive association is skipped.
        txtCausaImportacion.setText("");
        txtCausaImportacion.setEnabled(false);
        txtEmpresaImportacion.setText("");
        txtEmpresaImportacion.setEnabled(false);
    }

}
