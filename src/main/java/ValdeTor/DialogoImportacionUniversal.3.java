package ValdeTor;
import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.LectorExcelUniversal;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.EnrutamientoTipoFuenteImportacionUniversal;
import Modelo.FilaVistaPreviaExcel;
import Modelo.MapeoCampoImportacion;
import Modelo.ModoClasificacionAbonadosImportacion;
import Modelo.ReglaEquivalenciaImportacion;
import Modelo.ReglaTemporalImportacion;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.RolHojaImportacionUniversal;
import Modelo.TipoFuenteImportacionUniversal;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class DialogoImportacionUniversal extends JDialog {

    private final LectorExcelUniversal lector = new LectorExcelUniversal();

    private ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();
    private final DefaultListModel<File> modeloArchivos = new DefaultListModel<>();
    private final DefaultListModel<String> modeloAbonadosObjetivo = new DefaultListModel<>();
    private final List<RelacionHojasImportacionUniversal> relacionesTrabajo = new ArrayList<>();
    private final Map<String, PanelAsignacionHoja> panelesAsignacion = new LinkedHashMap<>();

    private boolean actualizandoUI = false;
    private boolean modoOtrasFuentesForzado = false;
    private final DetectorPerfilFuenteReal detectorPerfilFuenteReal = new DetectorPerfilFuenteReal();

    private JCheckBox chkCruceMedianoche;
    private JCheckBox chkValidarFinDuracion;
    private JComboBox<ReglaTemporalImportacion.ModoFin> cmbModoFin;
    private JComboBox<ReglaTemporalImportacion.ModoInicio> cmbModoInicio;
    private JComboBox<TipoFuenteImportacionUniversal> cmbTipoFuente;
    private JComboBox<ReglaTemporalImportacion.UnidadDuracion> cmbUnidadDuracion;

    private JLabel lblAyudaClasificacion;
    private JLabel lblDetalleEstructura;
    private JLabel lblEstadoGeneral;
    private JRadioButton rbAbonadosObjetivo;
    private JRadioButton rbExtraerAbonadosArchivo;
    private JRadioButton rbSinClasificacion;

    private JSpinner spnToleranciaSegundos;
    private JTabbedPane tabHojasCampos;
    private JTable tblDireccion;
    private JTable tblEstructuraHojas;
    private JTable tblTipoEvento;
    private JTable tblVistaEstructura;
    private JTextField txtNombreConfiguracion;

    private void actualizarVistaEstructura() {
        // Skipped while cargarConfiguracionEnUI fills the controls, so programmatic selection
        // changes do not trigger file reads.
        if (actualizandoUI) {
            return;
        }
        final int filaSel = tblEstructuraHojas.getSelectedRow();
        final File archivo = obtenerArchivoReferencia();
        if (filaSel < 0 || archivo == null) {
            return;
        }
        final String hoja = valor(tblEstructuraHojas.getValueAt(filaSel, 0));
        // The header row is read before the data row because its value feeds the data-row fallback
        // of header + 1.
        final int header = enteroTabla(tblEstructuraHojas.getValueAt(filaSel, 2), 1);
        final int desde = enteroTabla(tblEstructuraHojas.getValueAt(filaSel, 3), header + 1);
        try {
            construirVistaReducidaEstructura(archivo, hoja, header, desde);
        } catch (final Exception ex) {
            lblDetalleEstructura.setText("No se pudo mostrar la hoja: " + ex.getMessage());
        }
    }

    private void construirVistaReducidaEstructura(
            File archivo,
            String hoja,
            int filaHeader,
            int filaInicio) throws Exception {
        // The preview reads one window that covers both the header row and five data rows, even
        // when the header sits below the data. With header 3 and data from 4, rows 3 to 8 are
        // read. With header 10 and data from 2, rows 2 to 10 are read.
        final int desde = Math.min(filaHeader, filaInicio);
        final int hasta = Math.max(filaHeader, filaInicio + 4);
        final Map<Integer, List<String>> filas = mapearFilasPorNumero(
                lector.leerFilasVisibles(archivo, hoja, desde, hasta));
        // If the header row was not returned, there are no encabezados and the table has only the
        // "Fila" column. Data rows are then cut down to their row number.
        final List<String> encabezados = filas.getOrDefault(filaHeader, Collections.<String>emptyList());

        final List<String> columnas = new ArrayList<>();
        columnas.add("Fila");
        for (int i = 0; i < encabezados.size(); i++) {
            final String h = valor(encabezados.get(i));
            columnas.add(nombreColumnaExcel(i) + (h.isEmpty() ? "" : " · " + h));
        }

        // The preview is read-only.
        final DefaultTableModel modelo = new DefaultTableModel(columnas.toArray(), 0) {
            @Override
            public boolean isCellEditable(final int row, final int column) {
                return false;
            }
        };
        agregarFilaVista(modelo, filaHeader, encabezados);
        // Exactly five rows are shown starting at filaInicio. Rows missing from the sheet, or past
        // its end, appear with empty cells.
        for (int fila = filaInicio; fila < filaInicio + 5; fila++) {
            agregarFilaVista(modelo, fila, filas.getOrDefault(fila, Collections.<String>emptyList()));
        }
        tblVistaEstructura.setModel(modelo);
        // Columns keep their fixed widths instead of being shrunk to fit the table width.
        tblVistaEstructura.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int c = 0; c < tblVistaEstructura.getColumnCount(); c++) {
            tblVistaEstructura.getColumnModel().getColumn(c).setPreferredWidth(c == 0 ? 55 : 145);
        }
        lblDetalleEstructura.setText("Hoja " + hoja
                + " · encabezados en fila " + filaHeader
                + " · datos desde fila " + filaInicio);
    }

    private Map<Integer, List<String>> mapearFilasPorNumero(List<FilaVistaPreviaExcel> filas) {
        final Map<Integer, List<String>> salida = new LinkedHashMap<>();
        if (filas == null) {
            return salida;
        }
        for (FilaVistaPreviaExcel fila : filas) {
            // Rows without a positive Excel row number are dropped. If two rows share a number,
            // the later one wins.
            if (fila != null && fila.getNumeroFilaExcel() > 0) {
                salida.put(fila.getNumeroFilaExcel(), fila.getValores());
            }
        }
        return salida;
    }

    private void agregarFilaVista(DefaultTableModel modelo, int numeroFila, List<String> valores) {
        List<Object> fila = new ArrayList<>();
        fila.add(numeroFila);
        if (valores != null) {
            fila.addAll(valores);
        }
        // Rows are padded or trimmed to the header width so cells stay under their column. Values
        // beyond the last header column are not shown.
        while (fila.size() < modelo.getColumnCount()) {
            fila.add("");
        }
        if (fila.size() > modelo.getColumnCount()) {
            fila = fila.subList(0, modelo.getColumnCount());
        }
        modelo.addRow(fila.toArray());
    }
    private void registrarCambiosDatosGenerales() {
    }

    private void datosGeneralesModificados() {
        // Changes made while loading or while a job is active do not invalidate earlier
        // validations.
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

    private boolean validarPasoOrigen() {
        sincronizarOrigenDesdeTabla(true);
        if (!validarDatosGeneralesImportacion()) {
            return false;
        }
        if (modeloArchivos.isEmpty()) {
            advertir("Seleccione al menos un archivo Excel.");
            return false;
        }
        // At least one active sheet is required, and at least one of the active sheets must have
        // an event role.
        int activas = 0;
        int eventos = 0;
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja)) {
                continue;
            }
            activas++;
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
        // In target-subscriber mode the target list must not be empty. The status line warns that
        // one event may be classified under several subscribers.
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

    private boolean validarPasoEstructura() {
        sincronizarEstructuraDesdeTabla();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja)) {
                continue;
            }
            // Rules enforced here: the header row is 1 or more, and data starts strictly after it.
            // Header 1 with data from 2 is the smallest valid layout. An optional last row may not
            // come before the first data row.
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

    private void prepararPasoCampos() {
        sincronizarEstructuraDesdeTabla();
        final File archivo = obtenerArchivoReferencia();
        // Tabs and panels are rebuilt from scratch on every visit, so unsaved panel edits from an
        // earlier visit are discarded here. Metadata sheets get no tab.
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
                // Panels are keyed by claveNombre so that sincronizarMapeosDesdeTabs can find the
                // matching sheet configuration.
                panelesAsignacion.put(claveNombre(hoja.getNombreHoja()), panel);
                tabHojasCampos.addTab(hoja.getNombreHoja(), panel);
            } catch (final Exception ex) {
                // A sheet that fails to load gets an error tab but no panel. Its mappings are then
                // left as they were when syncing.
                JPanel error = new JPanel(new BorderLayout());
                error.add(new JLabel("No se pudo leer esta hoja: " + ex.getMessage()), BorderLayout.NORTH);
                tabHojasCampos.addTab(hoja.getNombreHoja(), error);
            }
        }
    }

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
            // The result keeps the sheet order of the configuration. Sheets without a panel are
            // carried over as copies.
            ConfiguracionHojaImportacionUniversal nueva = hojas.get(claveNombre(original.getNombreHoja()));
            actualizadas.add(nueva == null ? original.copiar() : nueva);
        }
        configuracion.setHojas(actualizadas);
        configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
        configuracion.marcarModificada();
    }

    private boolean validarPasoCampos() {
        sincronizarMapeosDesdeTabs();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (!esHojaActiva(hoja) || hoja.getRol() == RolHojaImportacionUniversal.METADATOS) {
                continue;
            }
            boolean alguno = false;
            Set<CampoImportacionUniversal> campos = new LinkedHashSet<>();
            for (MapeoCampoImportacion m : hoja.getMapeos()) {
                // Null mappings and IGNORAR do not count as assignments.
                if (m == null || m.getCampoDestino() == CampoImportacionUniversal.IGNORAR) {
                    continue;
                }
                alguno = true;
                // Each destination field may be fed by at most one column per sheet.
                if (!campos.add(m.getCampoDestino())) {
                    advertir("La hoja " + hoja.getNombreHoja()
                            + " asigna más de una columna al campo "
                            + m.getCampoDestino().getDescripcion() + ".");
                    return false;
                }
            }
            // Only event sheets must map at least one field. Other roles may map none.
            if (hoja.getRol().esHojaEventos() && !alguno) {
                advertir("Asigne al menos un campo en la hoja " + hoja.getNombreHoja() + ".");
                return false;
            }
        }
        return true;
    }

    private ModoClasificacionAbonadosImportacion obtenerModoClasificacionSeleccionado() {
        if (rbExtraerAbonadosArchivo.isSelected()) {
            return ModoClasificacionAbonadosImportacion.EXTRAER_DEL_ARCHIVO;
        }
        if (rbAbonadosObjetivo.isSelected()) {
            return ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO;
        }
        // When neither of the other options is selected, no classification is the default.
        return ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION;
    }

    /**
     * Indica si todos los archivos seleccionados se reconocen como un perfil
     * real de abonado.
     */
    private boolean hayPerfilAbonadoAutodescriptivo() {
        // Every file must be detected as a recognised subscriber profile. One unrecognised or
        // non-subscriber file makes the whole selection manual. Detection runs again for each file
        // on every call.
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

    private void actualizarPoliticaAbonadosSegunArchivos() {
        // Forced other-sources mode locks classification to none and disables all three options.
        if (modoOtrasFuentesForzado) {
            rbSinClasificacion.setSelected(true);
            rbAbonadosObjetivo.setEnabled(false);
            rbExtraerAbonadosArchivo.setEnabled(false);
            rbSinClasificacion.setEnabled(false);
            actualizarEstadoControlesAbonadosObjetivo();
            return;
        }
        boolean autodescriptivo = hayPerfilAbonadoAutodescriptivo();
        // Self-describing files force extraction from the file and the ABONADO source type in both
        // the configuration and the combo. Only the extract option stays enabled, and only while
        // no job is active.
        if (autodescriptivo) {
            rbExtraerAbonadosArchivo.setSelected(true);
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

    private void aplicarReglasDesdeUI() {
        configuracion.setNombre(txtNombreConfiguracion.getText());
        TipoFuenteImportacionUniversal tipoSeleccionado;
        tipoSeleccionado = (TipoFuenteImportacionUniversal) cmbTipoFuente.getSelectedItem();
        // In forced other-sources mode, a null type or one not routed to other sources is replaced
        // by OTRA_FUENTE. The combo is updated to match.
        if (modoOtrasFuentesForzado
                && (tipoSeleccionado == null
                || !EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(
                        tipoSeleccionado))) {
            tipoSeleccionado = TipoFuenteImportacionUniversal.OTRA_FUENTE;
            cmbTipoFuente.setSelectedItem(tipoSeleccionado);
        }
        configuracion.setTipoFuente(tipoSeleccionado);
        configuracion.setModoClasificacionAbonados(obtenerModoClasificacionSeleccionado());

        final ReglaTemporalImportacion temporal = configuracion.getReglaTemporal();
        temporal.setModoInicio((ReglaTemporalImportacion.ModoInicio) cmbModoInicio.getSelectedItem());
        temporal.setModoFin((ReglaTemporalImportacion.ModoFin) cmbModoFin.getSelectedItem());
        temporal.setUnidadDuracion((ReglaTemporalImportacion.UnidadDuracion) cmbUnidadDuracion.getSelectedItem());
        temporal.setPermitirCruceMedianoche(chkCruceMedianoche.isSelected());
        temporal.setValidarConsistenciaFinDuracion(chkValidarFinDuracion.isSelected());
        temporal.setToleranciaConsistenciaSegundos(((Number) spnToleranciaSegundos.getValue()).longValue());
        configuracion.setReglaTemporal(temporal);
        // Direction values without an equivalence are not kept. Event-type values without one are
        // kept, as the last argument shows.
        configuracion.setReglaDireccion(construirReglaDesdeTabla(
                tblDireccion, ReglaEquivalenciaImportacion.Categoria.DIRECCION, false));
        configuracion.setReglaTipoEvento(construirReglaDesdeTabla(
                tblTipoEvento, ReglaEquivalenciaImportacion.Categoria.TIPO_EVENTO, true));
        configuracion.marcarModificada();
    }

    private ReglaEquivalenciaImportacion construirReglaDesdeTabla(
            JTable tabla,
            ReglaEquivalenciaImportacion.Categoria categoria,
            boolean conservarNoMapeado) {
        detenerEdicion(tabla);
        final ReglaEquivalenciaImportacion regla = new ReglaEquivalenciaImportacion();
        regla.setCategoria(categoria);
        // Matching ignores case, accents and surrounding spaces. Origins that differ only in these
        // may collide.
        regla.setIgnorarMayusculas(true);
        regla.setIgnorarTildes(true);
        regla.setRecortarEspacios(true);
        regla.setConservarNoMapeado(conservarNoMapeado);
        final Map<String, String> equivalencias = new LinkedHashMap<>();
        final DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            final String origen = valor(modelo.getValueAt(i, 0));
            final String destino = valor(modelo.getValueAt(i, 1));
            // Rows with an empty origin are skipped. An empty destination is still stored. With
            // duplicate origins, the last row wins.
            if (!origen.isEmpty()) {
                equivalencias.put(origen, destino);
            }
        }
        regla.setEquivalencias(equivalencias);
        return regla;
    }

    private void cargarConfiguracionEnUI() {
        // The flag is cleared in finally, so an exception while loading cannot leave the listeners
        // muted for good.
        actualizandoUI = true;
        try {
            txtNombreConfiguracion.setText(configuracion.getNombre());

            ModoClasificacionAbonadosImportacion modoAbonados
                    = configuracion.getModoClasificacionAbonados();
            rbAbonadosObjetivo.setSelected(
                    modoAbonados == ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO);
            rbExtraerAbonadosArchivo.setSelected(
                    modoAbonados == ModoClasificacionAbonadosImportacion.EXTRAER_DEL_ARCHIVO);
            rbSinClasificacion.setSelected(
                    modoAbonados == ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION);
            actualizarEstadoControlesAbonadosObjetivo();

            TipoFuenteImportacionUniversal tipoConfigurado = configuracion.getTipoFuente();
            // Same coercion as in aplicarReglasDesdeUI, applied to the loaded configuration before
            // it reaches the combo.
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
            // The spinner holds an int. Tolerances above Integer.MAX_VALUE are capped there, and
            // the larger value is lost on the next aplicarReglasDesdeUI.
            spnToleranciaSegundos.setValue((int) Math.min(
                    Integer.MAX_VALUE, temporal.getToleranciaConsistenciaSegundos()));

            cargarEquivalenciasEnTabla(tblDireccion, configuracion.getReglaDireccion());
            cargarEquivalenciasEnTabla(tblTipoEvento, configuracion.getReglaTipoEvento());

            // The dialog edits a copy of the relations. The configuration only receives them again
            // in sincronizarMapeosDesdeTabs.
            relacionesTrabajo.clear();
            relacionesTrabajo.addAll(copiarRelaciones(configuracion.getRelacionesHojas()));
            refrescarTablaRelaciones();
        } finally {
            actualizandoUI = false;
        }
        // Runs after the flag is cleared, so the reference workbook loads with normal UI
        // reactions.
        if (!modeloArchivos.isEmpty()) {
            cargarLibroReferencia();
        }
    }

    private void cargarEquivalenciasEnTabla(
            final JTable tabla,
            final ReglaEquivalenciaImportacion regla) {
        final DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        // Existing rows are always cleared. A null rule leaves the table empty.
        modelo.setRowCount(0);
        if (regla == null) {
            return;
        }
        for (final Map.Entry<String, String> e : regla.getEquivalencias().entrySet()) {
            modelo.addRow(new Object[]{e.getKey(), e.getValue()});
        }
    }

    /**
     * Every sync step runs before validar, so its errors reflect the current state of the tables,
     * tabs and rule controls. The errors are shown as a bulleted list.
     */
    private boolean validarConfiguracionCompleta() {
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

}
