package ValdeTor;

import Mibelio.ControlCancelacionImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ContextoLoteImportacion;
import Modelo.DecisionDiscrepanciaCausaUniversal;
import Modelo.EventoCelda;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.ResultadoImportacionUniversalIntegrada;
import Modelo.ResultadoProcesamientoExcelUniversal;
import Modelo.ResumenValidacionImportacionUniversal;
import Modelo.RolHojaImportacionUniversal;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Asistente por pasos para importar archivos Excel como origen de datos.
 *
 * Consta de cinco pasos: origen, estructura, campos, configuración y validación/importación.
 */
public class DialogoImportacionUniversal extends JDialog {

    private final DefaultListModel<File> modeloArchivos = new DefaultListModel<File>();
    private final DefaultListModel<String> modeloAbonadosObjetivo = new DefaultListModel<String>();
    private final Map<File, ResultadoProcesamientoExcelUniversal> validaciones = new LinkedHashMap<File, ResultadoProcesamientoExcelUniversal>();
    private final Map<File, ResultadoImportacionUniversalIntegrada> importaciones =
            new LinkedHashMap<File, ResultadoImportacionUniversalIntegrada>();
    private final Map<File, Integer> filasResumenPorArchivo = new LinkedHashMap<File, Integer>();
    private final Map<String, PanelAsignacionHoja> panelesAsignacion =
            new LinkedHashMap<String, PanelAsignacionHoja>();
    private ControlCancelacionImportacionUniversal controlTrabajoActual;
    /**
     * Volatile so that a write from one thread is seen by the other without extra locking.
     */
    private volatile boolean cancelarTodoSolicitado = false;
    private volatile File archivoEnProceso = null;
    private SwingWorker<?, ?> workerActual = null;
    private int maxPasoHabilitado = 0;
    private ContextoLoteImportacion contextoMonitorImportaciones;
    private boolean modoOtrasFuentesForzado;

    private JTabbedPane tabPasos;
    private JRadioButton rbAbonadosObjetivo;
    private JRadioButton rbExtraerAbonadosArchivo;
    private JRadioButton rbSinClasificacion;
    private JRadioButton rbAgregarDataset;
    private JRadioButton rbReemplazarDataset;
    private JButton btnAtras;
    private JButton btnSiguiente;
    private JButton btnAgregarArchivos;
    private JButton btnQuitarArchivo;
    private JButton btnValidar;
    private JButton btnImportar;
    private JButton btnCancelarArchivo;
    private JButton btnCancelarTodo;
    private JButton btnCerrar;
    private JLabel lblPasoActual;
    private JProgressBar progressBar;
    private JLabel lblProgreso;
    private JTextField txtEmpresaImportacion;
    private JTextField txtCausaImportacion;
    private JTextArea txtResumenValidacion;
    private JTable tblResumenArchivos;
    private JTable tblMuestras;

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
     * Overwrites one file's row and appends a row if the file has none yet. Columns 2 to 9 are set
     * only when there is a result with a summary. Otherwise only the state in column 1 changes and
     * the earlier figures stay.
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
            // Columns 4 and 5 show the sizes of the unique-cell and observed-entity collections,
            // not their contents.
            modelo.setValueAt(r.getCeldasUnicas().size(), fila, 4);
            modelo.setValueAt(r.getEntidadesObservadas().size(), fila, 5);
            modelo.setValueAt(r.getLlamadas(), fila, 6);
            modelo.setValueAt(r.getSms(), fila, 7);
            modelo.setValueAt(r.getGprs(), fila, 8);
            modelo.setValueAt(resultado.getMensaje(), fila, 9);
        }
    }

    /**
     * Import counterpart of actualizarFilaResumen. A null file gets a "-" row that is not
     * registered in filasResumenPorArchivo, so later lookups will not find that row again.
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
        // Column 2 is replaced by inserted records only when persistence succeeded. Otherwise it
        // keeps the count of valid rows from validation.
        if (resultado.getPersistencia() != null && resultado.getPersistencia().isExitoso()) {
            modelo.setValueAt(resultado.getPersistencia().getRegistrosInsertados(), fila, 2);
        }
        StringBuilder detalle = new StringBuilder();
        if (resultado.getMensaje() != null && !resultado.getMensaje().trim().isEmpty()) {
            detalle.append(resultado.getMensaje().trim());
        }
        // The detail shows the message plus only the first error, or the first warning when there
        // are no errors. If all of that is empty, the state is repeated in the detail column.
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
     * Tries an exact key match first, then falls back to any entry that mismaRuta treats as the
     * same path. Returns -1 when there is no row.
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
     * Cancellation is checked before success, so a cancelled result is never shown as VALIDADA.
     */
    private String estadoValidacion(ResultadoProcesamientoExcelUniversal r) {
        if (r == null) return "ERROR";
        if (r.isCancelado()) return "CANCELADA";
        return r.isExitoso() ? "VALIDADA" : "CON ERRORES";
    }

    private String estadoImportacion(ResultadoImportacionUniversalIntegrada r) {
        if (r == null) return "ERROR";
        if (r.isCancelado()) return "CANCELADA";
        return r.isExitoso() ? "IMPORTADA" : "ERROR";
    }

    /**
     * Every listed file needs its own successful, non-cancelled result. The size check only exits
     * early, and the loop still rejects entries left over for files no longer in the list. An
     * empty file list never allows importing.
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
     * A file with no result counts as failed and is left out of the detail text. Row totals
     * include failed files that still have a summary.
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
     * Uses the first file in list order that validated successfully. The sample table is cleared
     * when there is none.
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
     * A null list only clears the table. Null records are skipped, and a record without an event
     * leaves the event columns blank.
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
     * Success is checked before cancellation, so a result flagged both ways counts as
     * incorporated. Records are added only for successful files with persistence data, while
     * associated subscribers and relations are summed for every result.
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
        // An empty result map means nothing ran, and that is reported as not completed rather than
        // as success.
        boolean sinResultado = importaciones.isEmpty();
        boolean huboErrores = fallidos > 0 || sinResultado;
        boolean huboExito = correctos > 0;
        if (sinResultado) {
            detalle.append("No se obtuvo ningún resultado de ejecución. La importación no debe considerarse completada.");
        }
        // The header can say FINALIZADA while some files were cancelled. The pop-up below is
        // informational only when nothing was cancelled either.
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

    /**
     * Every discrepancy resolves to continue with the session metadata, whatever file or causes
     * are passed in.
     */
    private DecisionDiscrepanciaCausaUniversal resolverDiscrepanciaCausaDesdeWorker(File archivo,
            String causaSesion, final String causasDeclaradas) {
        return DecisionDiscrepanciaCausaUniversal.continuar(
                "Metadatos de sesión forense aplicados automáticamente.");
    }


    /**
     * Only requests cancellation. The worker stops at its next safe point, so the label reports
     * "cancelling" rather than "cancelled". Does nothing when no job control exists.
     */
    private void cancelarArchivoActual() {
        if (controlTrabajoActual == null) return;
        String nombre = archivoEnProceso == null ? "archivo actual" : archivoEnProceso.getName();
        controlTrabajoActual.solicitarCancelacion("El operador canceló el archivo actual: " + nombre + ".");
        lblProgreso.setText("Cancelando " + nombre + " en un punto seguro...");
    }

    private void cancelarTodo() {
        if (!hayTrabajoActivo()) return;
        // Se solicita la cancelación tanto al monitor del lote como al control del trabajo actual.
        if (contextoMonitorImportaciones != null && !contextoMonitorImportaciones.isCancelacionSolicitada()) {
            contextoMonitorImportaciones.solicitarCancelacion();
        }
        // Set even when there is no current job control, so a running loop can stop before
        // starting the next file.
        cancelarTodoSolicitado = true;
        if (controlTrabajoActual != null) {
            controlTrabajoActual.solicitarCancelacion(
                    "El operador canceló toda la operación de importación.");
        }
        lblProgreso.setText("Cancelando toda la operación en un punto seguro...");
    }

    /**
     * Any configuration change discards both validation and import results. IMPORTAR then stays
     * disabled until VALIDAR is run again.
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
     * The company and cause fields stay disabled in every state. Radio buttons also stay locked
     * while modoOtrasFuentesForzado is set.
     */
    private void actualizarControlesTrabajo(boolean trabajando) {
        btnValidar.setEnabled(!trabajando);
        btnCancelarArchivo.setEnabled(trabajando);
        btnCancelarTodo.setEnabled(trabajando);
        btnAgregarArchivos.setEnabled(!trabajando);
        btnQuitarArchivo.setEnabled(!trabajando);
        btnCerrar.setEnabled(!trabajando);
        rbAbonadosObjetivo.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        rbExtraerAbonadosArchivo.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        rbSinClasificacion.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        rbAgregarDataset.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        rbReemplazarDataset.setEnabled(!trabajando && !modoOtrasFuentesForzado);
        txtEmpresaImportacion.setEnabled(false);
        txtCausaImportacion.setEnabled(false);
        actualizarEstadoControlesAbonadosObjetivo();
        // Runs after the generic enabling above, and only when idle, so the mode and subscriber
        // policies can narrow what was just enabled.
        if (!trabajando) {
            aplicarRestriccionModoIncorporacion();
            actualizarPoliticaAbonadosSegunArchivos();
        }
        actualizarEstadoNavegacion();
    }

    /**
     * Each step must pass its check before the next tab unlocks. Math.max keeps tabs already
     * unlocked when the user goes back and advances again. Step 3 unlocks the last tab, index 4,
     * directly.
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
            // Runs before the fields tab is unlocked and shown, so that tab opens already
            // populated.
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
            maxPasoHabilitado = 4;
            habilitarPasos();
            tabPasos.setSelectedIndex(4);
        }
        actualizarEstadoNavegacion();
    }

    private void irAtras() {
        int paso = tabPasos.getSelectedIndex();
        if (paso > 0) tabPasos.setSelectedIndex(paso - 1);
        actualizarEstadoNavegacion();
    }

    /**
     * Tabs above maxPasoHabilitado are disabled, so the user cannot jump ahead with the tab strip.
     */
    private void habilitarPasos() {
        for (int i = 0; i < tabPasos.getTabCount(); i++) {
            tabPasos.setEnabledAt(i, i <= maxPasoHabilitado);
        }
    }

    private void actualizarEstadoNavegacion() {
        // getSelectedIndex returns -1 when no tab is selected, so it is clamped to 0.
        int paso = Math.max(0, tabPasos.getSelectedIndex());
        // Navigation is blocked both during a worker job and during a source load.
        boolean trabajando = hayTrabajoActivo() || hayCargaOrigenActiva();
        btnAtras.setEnabled(!trabajando && paso > 0);
        btnSiguiente.setEnabled(!trabajando && paso < 4);
        btnSiguiente.setText(paso == 3 ? "IR A VALIDACIÓN >" : "SIGUIENTE >");
        // IMPORTAR needs the last step, every file validated, the general data complete, at least
        // one target subscriber when that option is chosen, and an incorporation mode selected.
        btnImportar.setEnabled(!trabajando && paso == 4
                && todasLasValidacionesSonValidas()
                && datosGeneralesCompletos()
                && (!rbAbonadosObjetivo.isSelected() || !modeloAbonadosObjetivo.isEmpty())
                && (rbAgregarDataset.isSelected() || rbReemplazarDataset.isSelected()));
        lblPasoActual.setText("Paso " + (paso + 1) + " de 5");
    }

    /**
     * A finished worker that is still referenced does not count as active.
     */
    private boolean hayTrabajoActivo() {
        return workerActual != null && !workerActual.isDone();
    }

    /**
     * Closing is refused while a worker runs. A pending source load is cancelled before dispose.
     */
    private void cerrarDialogo() {
        if (hayTrabajoActivo()) {
            advertir("Cancele el proceso en ejecución antes de cerrar el asistente.");
            return;
        }
        cancelarCargaOrigenPendiente();
        dispose();
    }

    private void agregarFilaEquivalencia(javax.swing.JTable tabla) {
        ((DefaultTableModel) tabla.getModel()).addRow(new Object[] { "", "" });
    }

    private void quitarFilaSeleccionada(javax.swing.JTable tabla) {
        int fila = tabla.getSelectedRow();
        // Converts the selected view index to a model index so removal stays correct when the
        // table is sorted or filtered.
        if (fila >= 0) ((DefaultTableModel) tabla.getModel()).removeRow(tabla.convertRowIndexToModel(fila));
    }

    /**
     * Proposed mappings change the configuration, so earlier validations no longer apply.
     */
    private void proponerMapeosTodos() {
        for (PanelAsignacionHoja panel : panelesAsignacion.values()) panel.proponerMapeos();
        invalidarValidaciones();
    }

    /**
     * Commits an edit still in progress so the model holds the value being typed before it is
     * read.
     */
    private void detenerEdicion(javax.swing.JTable tabla) {
        if (tabla != null && tabla.isEditing() && tabla.getCellEditor() != null) {
            tabla.getCellEditor().stopCellEditing();
        }
    }

    /**
     * A sheet counts only when flagged active and it has a role other than IGNORAR. A null sheet
     * or null role is inactive.
     */
    private boolean esHojaActiva(ConfiguracionHojaImportacionUniversal hoja) {
        return hoja != null && hoja.isActiva()
                && hoja.getRol() != null
                && hoja.getRol() != RolHojaImportacionUniversal.IGNORAR;
    }

    /**
     * Numbers are truncated by intValue, so 3.7 gives 3. Other values are parsed as text, and any
     * failure returns the default.
     */
    private int enteroTabla(Object valor, int defecto) {
        try {
            if (valor instanceof Number) return ((Number) valor).intValue();
            return Integer.parseInt(valor(valor));
        } catch (Exception ex) {
            return defecto;
        }
    }

    /**
     * Empty text gives null, meaning "not set". Unparseable text also gives null instead of
     * throwing.
     */
    private Integer enteroTablaNullable(Object valor) {
        try {
            String s = valor(valor);
            return s.isEmpty() ? null : Integer.valueOf(s);
        } catch (Exception ex) {
            return null;
        }
    }
}
