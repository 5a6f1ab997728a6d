/*
 * Modal Swing dialog that edits a private copy of an import configuration for a workbook with
 * several sheets: each sheet's active flag, role, header and data rows and subscriber cell, each
 * sheet's column-to-field mappings, and the links between event sheets and lookup sheets. Loading
 * inspects the reference file through LectorExcelUniversal and merges any existing sheet settings
 * by upper-cased name. For sheets with no settings, it guesses a role from the sheet name and a
 * header row from a 25-row preview. Edits live in the three JTables and in mapeosPorHoja and
 * fijosPorHoja. Before anything reads configuracionTrabajo, guardarMapeosActuales and then
 * sincronizarHojasDesdeTabla must run to fold them back in. The static mostrar returns a fresh
 * copy only after aceptar passes validation or the single-sheet option is confirmed, and otherwise
 * returns null.
 */
package ValdeTor;

import Mibelio.LectorExcelUniversal;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.FilaVistaPreviaExcel;
import Modelo.InformacionArchivoExcelUniversal;
import Modelo.InformacionHojaExcelUniversal;
import Modelo.MapeoCampoImportacion;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.RolHojaImportacionUniversal;
import Modelo.VistaPreviaExcel;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Configurador multihoja.
 *
 * Permite asignar roles a cada hoja, elegir filas de encabezado/datos,
 * mapear columnas por hoja y declarar relaciones entre eventos y referencias
 * usando CELDA, CGI o LAC+CID.
 */
public class DialogoConfiguracionMultihojaUniversal extends javax.swing.JDialog {

    /**
     * Every workbook read (inspection, previews, header rows) goes through this reader against
     * archivoReferencia.
     */
    private final LectorExcelUniversal lector = new LectorExcelUniversal();
    /**
     * Checked for existence only in cargarLibro; later header reads reopen the same file each time
     * a sheet is selected for mapping.
     */
    private final File archivoReferencia;
    /**
     * Working copy edited by the dialog; the constructor copies or creates it, so the caller's
     * object is never touched, and mostrar hands back yet another copy.
     */
    private final ConfiguracionImportacionUniversal configuracionTrabajo;
    /**
     * Mappings keyed by the exact sheet name the workbook reports, in workbook order; the entry
     * for the sheet shown in tblMapeosHoja is only refreshed when guardarMapeosActuales copies the
     * table back.
     */
    private final Map<String, List<MapeoCampoImportacion>> mapeosPorHoja;
    /**
     * Fixed field values per sheet, taken from the existing configuration at load and copied back
     * unchanged by sincronizarHojasDesdeTabla; no control in this dialog edits them.
     */
    private final Map<String, Map<CampoImportacionUniversal, String>> fijosPorHoja;

    /**
     * Set only by aceptar after validation or by usarUnaSolaHoja; closing the window or pressing
     * Cancel leaves it false, so mostrar returns null.
     */
    private boolean aceptado;
    /**
     * While true, cargarMapeosHoja and the sheet combo listener return without doing anything.
     */
    private boolean actualizando;
    /**
     * Name of the sheet whose mappings fill tblMapeosHoja; empty means none, which makes
     * guardarMapeosActuales a no-op.
     */
    private String hojaMapeoActual;

    /**
     * The dialog's components are built before inicializar fills them; a load failure inside
     * inicializar disposes the dialog before it is shown.
     */
    public DialogoConfiguracionMultihojaUniversal(Dialog parent,
                                                  boolean modal,
                                                  File archivoReferencia,
                                                  ConfiguracionImportacionUniversal configuracionBase) {
        super(parent, modal);
        this.archivoReferencia = archivoReferencia;
        // A null base starts from an empty configuration; otherwise edits go to a copy so
        // cancelling discards them.
        this.configuracionTrabajo = configuracionBase == null
                ? new ConfiguracionImportacionUniversal()
                : configuracionBase.copiar();
        this.mapeosPorHoja = new LinkedHashMap<String, List<MapeoCampoImportacion>>();
        this.fijosPorHoja = new LinkedHashMap<String, Map<CampoImportacionUniversal, String>>();
        this.aceptado = false;
        this.actualizando = false;
        this.hojaMapeoActual = "";
        // initComponents must come first, because configurarTablas and cargarLibro in inicializar
        // work on the tables and combo it creates.
        initComponents();
        inicializar();
    }

    /**
     * Because the dialog is modal, setVisible blocks until aceptar, usarUnaSolaHoja, Cancel or the
     * window close disposes it.
     */
    public static ConfiguracionImportacionUniversal mostrar(Dialog parent,
                                                            File archivoReferencia,
                                                            ConfiguracionImportacionUniversal configuracionBase) {
        DialogoConfiguracionMultihojaUniversal dialogo =
                new DialogoConfiguracionMultihojaUniversal(parent, true, archivoReferencia, configuracionBase);
        // After a load failure inicializar has already disposed the dialog, so it is not
        // displayable; the method then skips showing it and returns null since aceptado is still
        // false.
        if (dialogo.isDisplayable()) {
            dialogo.setLocationRelativeTo(parent);
            dialogo.setVisible(true);
        }
        // A further copy keeps the returned object independent of the disposed dialog's working
        // state.
        return dialogo.aceptado ? dialogo.configuracionTrabajo.copiar() : null;
    }

    /**
     * Any exception from loading the workbook is reported with its message and ends the dialog
     * through dispose.
     */
    private void inicializar() {
        configurarTablas();
        try {
            cargarLibro();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                                          "No se pudo preparar la configuración multihoja.\n\nDetalle: " + ex.getMessage(),
                                          "BELDELOR - Hojas relacionadas",
                                          JOptionPane.ERROR_MESSAGE);
            dispose();
        }
    }

    /**
     * Installs the editors and the models that are not set in initComponents; it must run before
     * cargarLibro adds rows.
     */
    private void configurarTablas() {
        // The role column of the sheet table edits through a combo listing every
        // RolHojaImportacionUniversal constant.
        tblHojas.getColumnModel()
                .getColumn(2)
                .setCellEditor(new DefaultCellEditor(new JComboBox<RolHojaImportacionUniversal>(RolHojaImportacionUniversal.values())));

        // Mapping table columns are 0-based column index, spreadsheet letter, header text, target
        // field, required flag and keep-original flag; the column classes make the two Boolean
        // columns render as check boxes.
        tblMapeosHoja.setModel(new DefaultTableModel(new Object[0][],
                                                     new String[]{"#", "Columna", "Encabezado", "Campo BELDELOR", "Obligatorio", "Original"}) {
            private final Class<?>[] tipos = {Integer.class, String.class, String.class, CampoImportacionUniversal.class, Boolean.class, Boolean.class};

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return tipos[columnIndex];
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the field, required and keep-original columns can be edited; index, letter
                // and header come from the file.
                return column >= 3;
            }
        });
        // The field editor offers only CampoImportacionUniversal.valoresOperativos(), not
        // necessarily every constant of the enum.
        tblMapeosHoja.getColumnModel()
                .getColumn(3)
                .setCellEditor(new DefaultCellEditor(new JComboBox<CampoImportacionUniversal>(CampoImportacionUniversal.valoresOperativos())));

        // Relations are read-only in the table and change only through the propose, add and remove
        // buttons.
        tblRelaciones.setModel(new DefaultTableModel(new Object[0][],
                                                     new String[]{"Hoja de eventos", "Hoja de referencia", "Clave eventos", "Clave referencia", "Obligatoria"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
    }

    /**
     * Rebuilds the sheet table, the mapping combo and both per-sheet maps from the workbook, then
     * shows the stored relations and the first sheet's mappings.
     */
    private void cargarLibro() throws Exception {
        // A missing, null or non-file reference throws, which inicializar turns into an error
        // message and dispose.
        if (archivoReferencia == null || !archivoReferencia.exists() || !archivoReferencia.isFile()) {
            throw new IllegalArgumentException("No existe un archivo Excel de referencia.");
        }
        InformacionArchivoExcelUniversal info = lector.inspeccionar(archivoReferencia);

        // Existing sheet settings are indexed by claveNombre (trimmed, upper-cased), so a stored
        // "Eventos" matches a workbook sheet named "EVENTOS "; of two stored sheets with the same
        // key, the later one wins.
        Map<String, ConfiguracionHojaImportacionUniversal> existentes = new LinkedHashMap<String, ConfiguracionHojaImportacionUniversal>();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracionTrabajo.getHojas()) {
            if (hoja != null) {
                existentes.put(claveNombre(hoja.getNombreHoja()), hoja);
            }
        }

        // Everything is cleared first so a reload does not duplicate rows, combo items or map
        // entries.
        DefaultTableModel modelo = (DefaultTableModel) tblHojas.getModel();
        modelo.setRowCount(0);
        cmbHojaMapeo.removeAllItems();
        mapeosPorHoja.clear();
        fijosPorHoja.clear();

        // Only sheets present in the workbook get rows; stored sheets absent from the file are
        // dropped the next time sincronizarHojasDesdeTabla rewrites the sheet list.
        for (InformacionHojaExcelUniversal infoHoja : info.getHojas()) {
            String nombre = infoHoja.getNombreHoja();
            ConfiguracionHojaImportacionUniversal hoja = existentes.get(claveNombre(nombre));
            if (hoja == null) {
                // A sheet with no stored settings gets a guessed role, header row and mappings
                // from nuevaConfiguracionHoja.
                hoja = nuevaConfiguracionHoja(nombre);
            } else {
                // Stored settings are copied so the mapping and fixed-value lists taken from them
                // do not share state with configuracionTrabajo.
                hoja = hoja.copiar();
            }
            mapeosPorHoja.put(nombre, copiarMapeos(hoja.getMapeos()));
            fijosPorHoja.put(nombre, new EnumMap<CampoImportacionUniversal, String>(hoja.getValoresFijos()));

            // Values must follow the sheet model's column order (Usar, Hoja, Rol, Encabezados,
            // Desde, Hasta, Celda abonado); a null end row is shown as "ÚLTIMA", which
            // sincronizarHojasDesdeTabla turns back into null.
            modelo.addRow(new Object[]{
                hoja.isActiva(),
                nombre,
                hoja.getRol(),
                hoja.getFilaEncabezados(),
                hoja.getFilaInicioDatos(),
                hoja.getFilaFinDatos() == null ? "ÚLTIMA" : String.valueOf(hoja.getFilaFinDatos()),
                hoja.getCeldaAbonado()
            });
            cmbHojaMapeo.addItem(nombre);
        }

        cargarRelacionesEnTabla(configuracionTrabajo.getRelacionesHojas());
        // The first sheet's mappings are loaded explicitly so the mapping tab is filled as soon as
        // the dialog opens.
        if (cmbHojaMapeo.getItemCount() > 0) {
            cmbHojaMapeo.setSelectedIndex(0);
            cargarMapeosHoja((String) cmbHojaMapeo.getSelectedItem());
        }
        actualizarEstado();
    }

    /**
     * Builds settings for an unconfigured sheet. For example, a guessed header row 3 gives data
     * from row 4 and mappings proposed from row 3; if any read throws, rows 1 and 2 are used and
     * no mappings are set.
     */
    private ConfiguracionHojaImportacionUniversal nuevaConfiguracionHoja(String nombre) {
        ConfiguracionHojaImportacionUniversal hoja = new ConfiguracionHojaImportacionUniversal();
        hoja.setNombreHoja(nombre);
        hoja.setRol(inferirRol(nombre));
        try {
            int filaHeader = inferirFilaEncabezados(nombre);
            hoja.setFilaEncabezados(filaHeader);
            hoja.setFilaInicioDatos(filaHeader + 1);
            hoja.setMapeos(proponerMapeosParaHoja(nombre, filaHeader));
        } catch (Exception ignored) {
            hoja.setFilaEncabezados(1);
            hoja.setFilaInicioDatos(2);
        }
        return hoja;
    }

    /**
     * Scores up to 25 preview rows by how many cells sugerirCampo recognizes and returns the best
     * row's spreadsheet number. Because the comparison is strict, ties keep the earliest row, and
     * the starting score of -1 lets the first row win even with no matches. For example, a title
     * row scoring 0 and a row 3 with "Fecha", "Hora" and "CGI" scoring 3 gives 3; an empty preview
     * gives 1.
     */
    private int inferirFilaEncabezados(String nombreHoja) throws Exception {
        VistaPreviaExcel vista = lector.generarVistaPrevia(archivoReferencia, nombreHoja, 25, 0);
        int mejorFila = 1;
        int mejorPuntaje = -1;
        for (FilaVistaPreviaExcel fila : vista.getFilas()) {
            int puntaje = 0;
            for (String valor : fila.getValores()) {
                if (sugerirCampo(valor) != CampoImportacionUniversal.IGNORAR) {
                    puntaje++;
                }
            }
            if (puntaje > mejorPuntaje) {
                mejorPuntaje = puntaje;
                mejorFila = fila.getNumeroFilaExcel();
            }
        }
        return Math.max(1, mejorFila);
    }

    /**
     * The first matching rule wins, so the order of checks decides ties. For example, "Celdas
     * entrantes" becomes EVENTOS_ENTRANTES before the cell rule is reached, and "Tráfico por
     * celda" skips DATOS_TECNICOS_CELDA and falls to EVENTOS. Accented and unaccented options
     * normalize to the same text.
     */
    private RolHojaImportacionUniversal inferirRol(String nombreHoja) {
        String n = normalizarTexto(nombreHoja);
        if (contiene(n, "entrante", "incoming", "recibida")) return RolHojaImportacionUniversal.EVENTOS_ENTRANTES;
        if (contiene(n, "saliente", "outgoing", "emitida")) return RolHojaImportacionUniversal.EVENTOS_SALIENTES;
        if (contiene(n, "transfer", "desvio", "desvío")) return RolHojaImportacionUniversal.EVENTOS_TRANSFERENCIAS;
        if (contiene(n, "tecnico", "técnico", "celda", "antena", "sitio") && !contiene(n, "resultado", "trafico", "tráfico")) {
            return RolHojaImportacionUniversal.DATOS_TECNICOS_CELDA;
        }
        if (contiene(n, "abonado", "cliente", "linea", "línea")) return RolHojaImportacionUniversal.ABONADOS;
        if (contiene(n, "criterio", "consulta", "metadato", "resumen")) return RolHojaImportacionUniversal.METADATOS;
        return RolHojaImportacionUniversal.EVENTOS;
    }

    private List<MapeoCampoImportacion> proponerMapeosParaHoja(String nombreHoja, int filaEncabezados) throws Exception {
        // Headers are read from the visible row, and position i in this list is used as the
        // 0-based column index.
        List<String> encabezados = lector.leerFilaVisible(archivoReferencia, nombreHoja, filaEncabezados);
        List<MapeoCampoImportacion> salida = new ArrayList<MapeoCampoImportacion>();
        for (int i = 0; i < encabezados.size(); i++) {
            String encabezado = safe(encabezados.get(i));
            // Every header cell yields a mapping, including blank ones, which sugerirCampo maps to
            // IGNORAR.
            MapeoCampoImportacion m = new MapeoCampoImportacion(i, encabezado, sugerirCampo(encabezado));
            m.setRecortarEspacios(true);
            m.setConservarValorOriginal(true);
            salida.add(m);
        }
        return salida;
    }

    /**
     * Replaces the stored mappings of the displayed sheet with one built from each table row; it
     * skips when no sheet is displayed.
     */
    private void guardarMapeosActuales() {
        if (hojaMapeoActual.isEmpty()) {
            return;
        }
        // Commits any cell still being edited so a choice made but not yet confirmed is not lost.
        detenerEdicion(tblMapeosHoja);
        DefaultTableModel modelo = (DefaultTableModel) tblMapeosHoja.getModel();
        List<MapeoCampoImportacion> mapeos = new ArrayList<MapeoCampoImportacion>();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            MapeoCampoImportacion m = new MapeoCampoImportacion();
            m.setIndiceColumna(((Number) modelo.getValueAt(i, 0)).intValue());
            // Blank headers are shown as "(sin encabezado)", and that placeholder text is what
            // gets stored as the origin header.
            m.setEncabezadoOrigen(safe(modelo.getValueAt(i, 2)));
            Object campo = modelo.getValueAt(i, 3);
            // A cell that does not hold a field constant is saved as IGNORAR.
            m.setCampoDestino(campo instanceof CampoImportacionUniversal ? (CampoImportacionUniversal) campo : CampoImportacionUniversal.IGNORAR);
            m.setObligatorio(Boolean.TRUE.equals(modelo.getValueAt(i, 4)));
            m.setConservarValorOriginal(Boolean.TRUE.equals(modelo.getValueAt(i, 5)));
            // Trimming is forced on for every saved mapping regardless of earlier settings.
            m.setRecortarEspacios(true);
            mapeos.add(m);
        }
        mapeosPorHoja.put(hojaMapeoActual, mapeos);
    }

    /**
     * Switches the mapping table to another sheet. The previous sheet is saved first, then the
     * header row is reread from the file using the row currently typed in the sheet table, so
     * editing Encabezados and reselecting the sheet shows the new headers. Stored mappings are
     * matched to columns by index.
     */
    private void cargarMapeosHoja(String nombreHoja) {
        if (actualizando || nombreHoja == null || nombreHoja.trim().isEmpty()) {
            return;
        }
        guardarMapeosActuales();
        hojaMapeoActual = nombreHoja;
        int filaHeader = obtenerFilaEncabezadosTabla(nombreHoja);

        try {
            List<String> encabezados = lector.leerFilaVisible(archivoReferencia, nombreHoja, filaHeader);
            Map<Integer, MapeoCampoImportacion> existentes = new LinkedHashMap<Integer, MapeoCampoImportacion>();
            // Index lookup of stored mappings; if two share a column index, the later one wins.
            // Stored mappings for columns past the current header length get no row.
            for (MapeoCampoImportacion m : mapeosPorHoja.getOrDefault(nombreHoja, Collections.<MapeoCampoImportacion>emptyList())) {
                if (m != null) existentes.put(m.getIndiceColumna(), m);
            }

            DefaultTableModel modelo = (DefaultTableModel) tblMapeosHoja.getModel();
            modelo.setRowCount(0);
            for (int i = 0; i < encabezados.size(); i++) {
                MapeoCampoImportacion m = existentes.get(i);
                String encabezado = safe(encabezados.get(i));
                // A column with no stored mapping starts as IGNORAR, not required, with
                // keep-original on.
                modelo.addRow(new Object[]{
                    i,
                    nombreColumnaExcel(i),
                    encabezado.isEmpty() ? "(sin encabezado)" : encabezado,
                    m == null ? CampoImportacionUniversal.IGNORAR : m.getCampoDestino(),
                    m != null && m.isObligatorio(),
                    m == null || m.isConservarValorOriginal()
                });
            }
            lblHojaMapeo.setText("Mapeando: " + nombreHoja + " · encabezados fila " + filaHeader);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                                          "No se pudieron leer los encabezados de " + nombreHoja + ".\n\nDetalle: " + ex.getMessage(),
                                          "BELDELOR - Mapeo multihoja",
                                          JOptionPane.ERROR_MESSAGE);
            // Clearing the current name makes the next guardarMapeosActuales skip, so the sheet's
            // stored mappings survive a failed header read.
            hojaMapeoActual = "";
            ((DefaultTableModel) tblMapeosHoja.getModel()).setRowCount(0);
        }
    }

    /**
     * Looks up the sheet row by trimmed, case-insensitive name; a missing row or non-numeric cell
     * gives 1, and values below 1 are raised to 1 (0 becomes 1).
     */
    private int obtenerFilaEncabezadosTabla(String nombreHoja) {
        DefaultTableModel modelo = (DefaultTableModel) tblHojas.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            if (safe(modelo.getValueAt(i, 1)).equalsIgnoreCase(nombreHoja)) {
                Object v = modelo.getValueAt(i, 3);
                return v instanceof Number ? Math.max(1, ((Number) v).intValue()) : 1;
            }
        }
        return 1;
    }

    /**
     * Fills in suggestions only on rows still at IGNORAR or without a field, so user choices are
     * never overwritten. The "(sin encabezado)" placeholder normalizes to "sin encabezado", which
     * sugerirCampo maps to IGNORAR.
     */
    private void proponerMapeosHojaActual() {
        DefaultTableModel modelo = (DefaultTableModel) tblMapeosHoja.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            Object actual = modelo.getValueAt(i, 3);
            if (!(actual instanceof CampoImportacionUniversal) || actual == CampoImportacionUniversal.IGNORAR) {
                CampoImportacionUniversal campo = sugerirCampo(safe(modelo.getValueAt(i, 2)));
                if (campo != CampoImportacionUniversal.IGNORAR) {
                    modelo.setValueAt(campo, i, 3);
                }
            }
        }
    }

    /**
     * Replaces every relation, including manual ones, with proposals. Visible edits are flushed
     * first, and active sheets are split by role; one role can count as both event and lookup.
     */
    private void proponerRelacionesCelda() {
        guardarMapeosActuales();
        sincronizarHojasDesdeTabla();

        List<ConfiguracionHojaImportacionUniversal> eventos = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        List<ConfiguracionHojaImportacionUniversal> referencias = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        for (ConfiguracionHojaImportacionUniversal h : configuracionTrabajo.getHojas()) {
            if (h == null || !h.isActiva() || h.getRol() == null) continue;
            if (h.getRol().esHojaEventos()) eventos.add(h);
            if (h.getRol().esHojaLookup()) referencias.add(h);
        }

        if (eventos.isEmpty() || referencias.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                                          "Debe existir al menos una hoja de EVENTOS y una hoja de DATOS TÉCNICOS/BASE.",
                                          "BELDELOR - Relaciones",
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        List<RelacionHojasImportacionUniversal> relaciones = new ArrayList<RelacionHojasImportacionUniversal>();
        // For each event sheet, lookup sheets are tried in sheet order and the first that shares a
        // key gives the only relation for that event sheet.
        for (ConfiguracionHojaImportacionUniversal evento : eventos) {
            for (ConfiguracionHojaImportacionUniversal ref : referencias) {
                // CELDA or CGI is tried before LAC plus CID for the same lookup sheet. Because of
                // that, an earlier lookup sheet sharing only LAC and CID still beats a later one
                // sharing CELDA.
                CampoImportacionUniversal clave = elegirClaveComun(evento, ref);
                if (clave != null) {
                    relaciones.add(RelacionHojasImportacionUniversal.porMismaClave(evento.getNombreHoja(), ref.getNombreHoja(), clave));
                    break;
                }
                if (evento.tieneCampo(CampoImportacionUniversal.LAC)
                        && evento.tieneCampo(CampoImportacionUniversal.CID)
                        && ref.tieneCampo(CampoImportacionUniversal.LAC)
                        && ref.tieneCampo(CampoImportacionUniversal.CID)) {
                    // The LAC plus CID relation sets only sheets and keys, so its required-match
                    // flag stays at the object's default.
                    RelacionHojasImportacionUniversal r = new RelacionHojasImportacionUniversal();
                    r.setHojaEventos(evento.getNombreHoja());
                    r.setHojaReferencia(ref.getNombreHoja());
                    r.setClavesEventos(Arrays.asList(CampoImportacionUniversal.LAC, CampoImportacionUniversal.CID));
                    r.setClavesReferencia(Arrays.asList(CampoImportacionUniversal.LAC, CampoImportacionUniversal.CID));
                    relaciones.add(r);
                    break;
                }
            }
        }

        configuracionTrabajo.setRelacionesHojas(relaciones);
        cargarRelacionesEnTabla(relaciones);
        actualizarEstado();
    }

    /**
     * Returns the first of CELDA then CGI that both sheets map, or null when they share neither.
     */
    private CampoImportacionUniversal elegirClaveComun(ConfiguracionHojaImportacionUniversal a,
                                                       ConfiguracionHojaImportacionUniversal b) {
        CampoImportacionUniversal[] prioridad = {CampoImportacionUniversal.CELDA, CampoImportacionUniversal.CGI};
        for (CampoImportacionUniversal campo : prioridad) {
            if (a.tieneCampo(campo) && b.tieneCampo(campo)) return campo;
        }
        return null;
    }

    /**
     * Adds one relation chosen by the user. Only active sheets with an event role or a lookup role
     * are offered, and the new relation is appended with no check against existing ones.
     */
    private void agregarRelacionManual() {
        guardarMapeosActuales();
        sincronizarHojasDesdeTabla();
        List<String> eventos = new ArrayList<String>();
        List<String> referencias = new ArrayList<String>();
        for (ConfiguracionHojaImportacionUniversal h : configuracionTrabajo.getHojas()) {
            if (h == null || !h.isActiva() || h.getRol() == null) continue;
            if (h.getRol().esHojaEventos()) eventos.add(h.getNombreHoja());
            if (h.getRol().esHojaLookup()) referencias.add(h.getNombreHoja());
        }
        if (eventos.isEmpty() || referencias.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                                          "Primero asigne roles de EVENTOS y DATOS TÉCNICOS/BASE.",
                                          "BELDELOR - Relaciones",
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        JComboBox<String> cmbEventos = new JComboBox<String>(eventos.toArray(new String[0]));
        JComboBox<String> cmbReferencia = new JComboBox<String>(referencias.toArray(new String[0]));
        // These labels are mapped back below: "LAC + CID" gives two keys on each side, "CGI" gives
        // CGI, and any other choice gives CELDA.
        String[] claves = {"CELDA", "CGI", "LAC + CID"};
        JComboBox<String> cmbClave = new JComboBox<String>(claves);
        JCheckBox chkObligatoria = new JCheckBox("Exigir coincidencia para importar la fila", false);

        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.add(new JLabel("Hoja de eventos:"));
        panel.add(cmbEventos);
        panel.add(new JLabel("Hoja de referencia:"));
        panel.add(cmbReferencia);
        panel.add(new JLabel("Clave de relación:"));
        panel.add(cmbClave);
        panel.add(new JLabel(""));
        panel.add(chkObligatoria);

        int op = JOptionPane.showConfirmDialog(this, panel,
                                               "BELDELOR - Agregar relación entre hojas",
                                               JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.PLAIN_MESSAGE);
        if (op != JOptionPane.OK_OPTION) {
            return;
        }

        RelacionHojasImportacionUniversal r = new RelacionHojasImportacionUniversal();
        r.setHojaEventos((String) cmbEventos.getSelectedItem());
        r.setHojaReferencia((String) cmbReferencia.getSelectedItem());
        String clave = (String) cmbClave.getSelectedItem();
        if ("LAC + CID".equals(clave)) {
            r.setClavesEventos(Arrays.asList(CampoImportacionUniversal.LAC, CampoImportacionUniversal.CID));
            r.setClavesReferencia(Arrays.asList(CampoImportacionUniversal.LAC, CampoImportacionUniversal.CID));
        } else {
            CampoImportacionUniversal campo = "CGI".equals(clave)
                    ? CampoImportacionUniversal.CGI
                    : CampoImportacionUniversal.CELDA;
            r.setClavesEventos(Collections.singletonList(campo));
            r.setClavesReferencia(Collections.singletonList(campo));
        }
        r.setCoincidenciaObligatoria(chkObligatoria.isSelected());

        // A new list holding the current relations plus the added one is set back on the
        // configuration and redisplayed.
        List<RelacionHojasImportacionUniversal> relaciones = new ArrayList<RelacionHojasImportacionUniversal>(configuracionTrabajo.getRelacionesHojas());
        relaciones.add(r);
        configuracionTrabajo.setRelacionesHojas(relaciones);
        cargarRelacionesEnTabla(relaciones);
        actualizarEstado();
    }

    /**
     * Row index is used as list index, which matches only while cargarRelacionesEnTabla skipped no
     * null entries; a row past the list end is ignored.
     */
    private void quitarRelacionSeleccionada() {
        int fila = tblRelaciones.getSelectedRow();
        if (fila < 0) return;
        List<RelacionHojasImportacionUniversal> relaciones = new ArrayList<RelacionHojasImportacionUniversal>(configuracionTrabajo.getRelacionesHojas());
        if (fila < relaciones.size()) {
            relaciones.remove(fila);
            configuracionTrabajo.setRelacionesHojas(relaciones);
            cargarRelacionesEnTabla(relaciones);
            actualizarEstado();
        }
    }

    /**
     * A null list leaves the table empty, and null entries get no row.
     */
    private void cargarRelacionesEnTabla(List<RelacionHojasImportacionUniversal> relaciones) {
        DefaultTableModel modelo = (DefaultTableModel) tblRelaciones.getModel();
        modelo.setRowCount(0);
        if (relaciones == null) return;
        for (RelacionHojasImportacionUniversal r : relaciones) {
            if (r == null) continue;
            modelo.addRow(new Object[]{
                r.getHojaEventos(),
                r.getHojaReferencia(),
                describirClaves(r.getClavesEventos()),
                describirClaves(r.getClavesReferencia()),
                r.isCoincidenciaObligatoria()
            });
        }
    }

    /**
     * Joins key names with " + ", so [LAC, CID] reads "LAC + CID"; null or empty lists give an
     * empty string.
     */
    private String describirClaves(List<CampoImportacionUniversal> claves) {
        List<String> nombres = new ArrayList<String>();
        if (claves != null) {
            for (CampoImportacionUniversal c : claves) {
                if (c != null) nombres.add(c.name());
            }
        }
        return String.join(" + ", nombres);
    }

    /**
     * Rebuilds every sheet setting from the sheet table and replaces the configuration's list.
     * Mappings come from mapeosPorHoja, so guardarMapeosActuales must run before this for the
     * displayed sheet's edits to count. Fixed values come from fijosPorHoja.
     */
    private void sincronizarHojasDesdeTabla() {
        detenerEdicion(tblHojas);
        List<ConfiguracionHojaImportacionUniversal> hojas = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        DefaultTableModel modelo = (DefaultTableModel) tblHojas.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            ConfiguracionHojaImportacionUniversal h = new ConfiguracionHojaImportacionUniversal();
            h.setActiva(Boolean.TRUE.equals(modelo.getValueAt(i, 0)));
            h.setNombreHoja(safe(modelo.getValueAt(i, 1)));
            Object rol = modelo.getValueAt(i, 2);
            // A cell without a role constant becomes IGNORAR.
            h.setRol(rol instanceof RolHojaImportacionUniversal ? (RolHojaImportacionUniversal) rol : RolHojaImportacionUniversal.IGNORAR);
            h.setFilaEncabezados(entero(modelo.getValueAt(i, 3), 1));
            // A blank or unparseable Desde defaults to the header row plus one; header 4 with an
            // empty Desde gives 5.
            h.setFilaInicioDatos(entero(modelo.getValueAt(i, 4), h.getFilaEncabezados() + 1));
            String hasta = safe(modelo.getValueAt(i, 5));
            // A blank cell or "última" in any case means no end row. Any other text that does not
            // parse as an integer also gives null through entero, so "12" gives 12 and "abc" gives
            // null.
            h.setFilaFinDatos(hasta.isEmpty() || "ULTIMA".equals(normalizarTexto(hasta)) || "ÚLTIMA".equalsIgnoreCase(hasta)
                    ? null
                    : entero(hasta, null));
            h.setCeldaAbonado(safe(modelo.getValueAt(i, 6)));
            // Copies keep the rebuilt configuration from sharing mapping objects with
            // mapeosPorHoja.
            h.setMapeos(copiarMapeos(mapeosPorHoja.getOrDefault(h.getNombreHoja(), Collections.<MapeoCampoImportacion>emptyList())));
            Map<CampoImportacionUniversal, String> fijos = fijosPorHoja.get(h.getNombreHoja());
            h.setValoresFijos(fijos == null ? Collections.<CampoImportacionUniversal, String>emptyMap()
                    : new EnumMap<CampoImportacionUniversal, String>(fijos));
            hojas.add(h);
        }
        configuracionTrabajo.setHojas(hojas);
        // Building the sheet list through this dialog always marks the configuration as
        // multi-sheet.
        configuracionTrabajo.setModoMultihoja(true);
    }

    /**
     * Flushes the visible mappings and the sheet table, then validates. Any findings are listed
     * and the dialog stays open; only a clean validation sets aceptado and closes.
     */
    private void aceptar() {
        guardarMapeosActuales();
        sincronizarHojasDesdeTabla();
        List<String> errores = configuracionTrabajo.validar();
        if (!errores.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                                          "La configuración multihoja todavía contiene observaciones:\n\n- "
                                          + String.join("\n- ", errores),
                                          "BELDELOR - Revisar configuración",
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }
        aceptado = true;
        dispose();
    }

    /**
     * After confirmation, only the multi-sheet flag is cleared and the dialog closes as accepted,
     * without syncing the tables or validating. The sheet settings stay as last synchronized or as
     * loaded.
     */
    private void usarUnaSolaHoja() {
        int op = JOptionPane.showConfirmDialog(this,
                                               "Se desactivará la configuración de hojas relacionadas.\n"
                                               + "La configuración multihoja se conservará internamente, pero no se aplicará.\n\n"
                                               + "¿Desea continuar?",
                                               "BELDELOR - Desactivar multihoja",
                                               JOptionPane.YES_NO_OPTION,
                                               JOptionPane.QUESTION_MESSAGE);
        if (op != JOptionPane.YES_OPTION) {
            return;
        }
        configuracionTrabajo.setModoMultihoja(false);
        aceptado = true;
        dispose();
    }

    /**
     * Counts come from the table rows: active sheets, active sheets whose role is an event role,
     * and relation rows.
     */
    private void actualizarEstado() {
        int activas = 0;
        int eventos = 0;
        DefaultTableModel m = (DefaultTableModel) tblHojas.getModel();
        for (int i = 0; i < m.getRowCount(); i++) {
            if (Boolean.TRUE.equals(m.getValueAt(i, 0))) {
                activas++;
                Object rol = m.getValueAt(i, 2);
                if (rol instanceof RolHojaImportacionUniversal && ((RolHojaImportacionUniversal) rol).esHojaEventos()) {
                    eventos++;
                }
            }
        }
        lblEstado.setText(activas + " hoja(s) activas · " + eventos + " hoja(s) de eventos · "
                          + tblRelaciones.getRowCount() + " relación(es)");
    }

    /**
     * Overwrites the role of every row with the name-based guess, including roles the user picked.
     */
    private void autodetectarRoles() {
        DefaultTableModel m = (DefaultTableModel) tblHojas.getModel();
        for (int i = 0; i < m.getRowCount(); i++) {
            String nombre = safe(m.getValueAt(i, 1));
            m.setValueAt(inferirRol(nombre), i, 2);
        }
        actualizarEstado();
    }

    /**
     * Guesses a field from a header after normalizing it, and the first rule that matches wins.
     * For example, "Fecha fin" reaches FECHA_FIN before the plain "fecha" rule, "Hora inicio"
     * matches "inicio" and becomes FECHA_HORA_INICIO, "Numero" becomes ABONADO while exactly "nro"
     * becomes NRO, and anything unmatched is IGNORAR.
     */
    private CampoImportacionUniversal sugerirCampo(String encabezado) {
        String h = normalizarTexto(encabezado);
        if (h.isEmpty() || "sin encabezado".equals(h)) return CampoImportacionUniversal.IGNORAR;
        if (contiene(h, "celda id", "celdaid", "id celda", "id. celda", "cell id", "cellid")) return CampoImportacionUniversal.CELDA;
        if ("cgi".equals(h) || contiene(h, "cgi")) return CampoImportacionUniversal.CGI;
        if (contiene(h, "latitud", "latitude") || "lat".equals(h)) return CampoImportacionUniversal.LATITUD;
        if (contiene(h, "longitud", "longitude") || "lon".equals(h) || "lng".equals(h) || "long".equals(h)) return CampoImportacionUniversal.LONGITUD;
        if (contiene(h, "azimut", "azimuth")) return CampoImportacionUniversal.AZIMUT;
        if (contiene(h, "radio", "rad cob")) return CampoImportacionUniversal.RADIO_COBERTURA;
        if (contiene(h, "apertura", "a horiz", "angulo de apertura", "ángulo de apertura")) return CampoImportacionUniversal.APERTURA;
        if (contiene(h, "localidad", "ciudad", "celda loc")) return CampoImportacionUniversal.LOCALIDAD;
        if (contiene(h, "provincia", "estado", "celda prov")) return CampoImportacionUniversal.PROVINCIA;
        if (contiene(h, "direccion celda", "dirección celda", "celda direccion", "celda dirección", "dir celda")) return CampoImportacionUniversal.DIRECCION_ANTENA;
        if (contiene(h, "calle")) return CampoImportacionUniversal.CALLE;
        if ("nro".equals(h) || "nro.".equals(h) || "altura".equals(h) || contiene(h, "numero altura", "número altura")) return CampoImportacionUniversal.NRO;
        if (contiene(h, "imei")) return CampoImportacionUniversal.IMEI;
        if (contiene(h, "imsi")) return CampoImportacionUniversal.IMSI;
        // The leading space matches LAC or CID as a later word, such as "celda lac", while exact
        // "lac" covers a header that is only that word.
        if ("lac".equals(h) || contiene(h, " lac")) return CampoImportacionUniversal.LAC;
        if ("cid".equals(h) || contiene(h, " cid")) return CampoImportacionUniversal.CID;
        // Prefixing a space lets "ip" match at the start of any word, so "ip origen" maps to IP
        // but "tipo" does not.
        if ((" " + h).contains(" ip")) return CampoImportacionUniversal.IP;
        if (contiene(h, "volumen", "bytes", "kb", "mb")) return CampoImportacionUniversal.VOLUMEN_DATOS;
        if (contiene(h, "duracion", "duración", "duration")) return CampoImportacionUniversal.DURACION;
        if (contiene(h, "fecha y hora", "fecha hora", "datetime", "inicio")) return CampoImportacionUniversal.FECHA_HORA_INICIO;
        if (contiene(h, "fecha fin")) return CampoImportacionUniversal.FECHA_FIN;
        if (contiene(h, "hora fin")) return CampoImportacionUniversal.HORA_FIN;
        if (contiene(h, "fecha")) return CampoImportacionUniversal.FECHA_INICIO;
        if (contiene(h, "hora")) return CampoImportacionUniversal.HORA_INICIO;
        if (contiene(h, "sentido", "direccion comunicacion", "dirección comunicación", "direccion llamada")) return CampoImportacionUniversal.DIRECCION_COMUNICACION;
        if (contiene(h, "tipo evento", "tipo llamada", "clase evento")) return CampoImportacionUniversal.TIPO_EVENTO;
        if (contiene(h, "origen", "caller", "calling", "nro llamante")) return CampoImportacionUniversal.ORIGEN;
        if ("destino".equals(h) || contiene(h, "nro llamado", "called")) return CampoImportacionUniversal.DESTINO;
        if (contiene(h, "otro", "contraparte")) return CampoImportacionUniversal.CONTRAPARTE;
        if (contiene(h, "abonado", "msisdn", "número", "numero")) return CampoImportacionUniversal.ABONADO;
        return CampoImportacionUniversal.IGNORAR;
    }

    /**
     * Deep copy through copiar that drops null entries; a null source gives an empty list.
     */
    private List<MapeoCampoImportacion> copiarMapeos(List<MapeoCampoImportacion> origen) {
        List<MapeoCampoImportacion> salida = new ArrayList<MapeoCampoImportacion>();
        if (origen != null) {
            for (MapeoCampoImportacion m : origen) {
                if (m != null) salida.add(m.copiar());
            }
        }
        return salida;
    }

    /**
     * Commits an in-progress cell edit into the model. If the editor rejects the value, editing
     * stays open and the model keeps its previous value.
     */
    private void detenerEdicion(JTable tabla) {
        if (tabla != null && tabla.isEditing() && tabla.getCellEditor() != null) {
            tabla.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Converts a 0-based index to spreadsheet letters in bijective base 26: 0 gives A, 25 gives Z,
     * and 27 runs n=28, r=1 ('B'), n=1, r=0 ('A'), giving "AB".
     */
    private String nombreColumnaExcel(int indice) {
        StringBuilder sb = new StringBuilder();
        int n = indice + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    /**
     * Lowercases, strips accent marks through NFD decomposition, turns each run of
     * non-alphanumerics into one space and trims, so "Día/Hora " becomes "dia hora".
     */
    private String normalizarTexto(String valor) {
        String texto = safe(valor).toLowerCase(Locale.ROOT);
        texto = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        texto = texto.replaceAll("[^a-z0-9]+", " ").trim();
        return texto.replaceAll("\\s+", " ");
    }

    /**
     * Each option is normalized like the text and matched as a substring, so "id celda" matches
     * "id celda origen"; options that normalize to empty never match.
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
     * Matching key for sheet names: trimmed and upper-cased with the root locale.
     */
    private String claveNombre(String valor) {
        return safe(valor).toUpperCase(Locale.ROOT);
    }

    /**
     * Falls back to the default when parsing fails.
     */
    private int entero(Object valor, int defecto) {
        Integer n = entero(valor, Integer.valueOf(defecto));
        return n == null ? defecto : n.intValue();
    }

    /**
     * Numbers are truncated by intValue (2.9 gives 2); anything else is trimmed and parsed, and
     * null, blank or non-numeric text returns the default.
     */
    private Integer entero(Object valor, Integer defecto) {
        try {
            if (valor instanceof Number) return Integer.valueOf(((Number) valor).intValue());
            return Integer.valueOf(safe(valor));
        } catch (Exception ex) {
            return defecto;
        }
    }

    /**
     * Null-tolerant trimmed text used for every table cell and header read.
     */
    private String safe(Object valor) {
        return valor == null ? "" : valor.toString().trim();
    }

    /**
     * Creates all widgets, the sheet table model and the layouts of the three tabs and the bottom
     * bar, and wires each button to its handler.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        lblTitulo = new JLabel();
        lblAyuda = new JLabel();
        tabPrincipal = new JTabbedPane();
        panelHojas = new JPanel();
        scrollHojas = new JScrollPane();
        tblHojas = new JTable();
        btnAutodetectarRoles = new JButton();
        panelMapeos = new JPanel();
        lblSeleccionHoja = new JLabel();
        cmbHojaMapeo = new JComboBox<String>();
        lblHojaMapeo = new JLabel();
        scrollMapeos = new JScrollPane();
        tblMapeosHoja = new JTable();
        btnProponerMapeos = new JButton();
        panelRelaciones = new JPanel();
        scrollRelaciones = new JScrollPane();
        tblRelaciones = new JTable();
        btnProponerRelaciones = new JButton();
        btnAgregarRelacion = new JButton();
        btnQuitarRelacion = new JButton();
        panelInferior = new JPanel();
        lblEstado = new JLabel();
        btnUnaHoja = new JButton();
        btnAceptar = new JButton();
        btnCancelar = new JButton();

        // Closing the window disposes without setting aceptado, which acts as cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Configuración de hojas relacionadas");
        setMinimumSize(new java.awt.Dimension(980, 650));
        setPreferredSize(new java.awt.Dimension(1120, 760));

        lblTitulo.setFont(new java.awt.Font("Arial", 1, 18));
        lblTitulo.setText("CONFIGURACIÓN MULTIHOJA");

        lblAyuda.setText("Defina qué función cumple cada hoja, cómo se interpretan sus columnas y qué clave relaciona los eventos con los datos de referencia.");

        tblHojas.setModel(new DefaultTableModel(new Object[][]{},
                                                new String[]{"Usar", "Hoja", "Rol", "Encabezados", "Desde", "Hasta", "Celda abonado"}) {
            // Encabezados and Desde are Integer columns, while Hasta is String so it can hold
            // "ÚLTIMA"; the Object role column takes the enum combo installed by configurarTablas.
            Class[] types = new Class[]{Boolean.class, String.class, Object.class, Integer.class, Integer.class, String.class, String.class};
            // The sheet name column is fixed because mappings and relations are keyed by that
            // name.
            boolean[] canEdit = new boolean[]{true, false, true, true, true, true, true};

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        tblHojas.setToolTipText("Celda abonado: referencia A1 opcional (por ejemplo D2) cuando la hoja declara un abonado fijo.");
        scrollHojas.setViewportView(tblHojas);

        btnAutodetectarRoles.setText("AUTODETECTAR ROLES");
        btnAutodetectarRoles.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAutodetectarRolesActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelHojasLayout = new javax.swing.GroupLayout(panelHojas);
        panelHojas.setLayout(panelHojasLayout);
        panelHojasLayout.setHorizontalGroup(
            panelHojasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelHojasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelHojasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(scrollHojas, javax.swing.GroupLayout.DEFAULT_SIZE, 1060, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelHojasLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnAutodetectarRoles)))
                .addContainerGap())
        );
        panelHojasLayout.setVerticalGroup(
            panelHojasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelHojasLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollHojas, javax.swing.GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnAutodetectarRoles)
                .addContainerGap())
        );

        tabPrincipal.addTab("1. HOJAS Y ROLES", panelHojas);

        lblSeleccionHoja.setText("Hoja a mapear:");

        // Selecting a sheet in the combo saves the previous sheet's mappings and loads the chosen
        // one's.
        cmbHojaMapeo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbHojaMapeoActionPerformed(evt);
            }
        });

        lblHojaMapeo.setText("Mapeo de columnas");

        scrollMapeos.setViewportView(tblMapeosHoja);

        btnProponerMapeos.setText("PROPONER ASIGNACIONES");
        btnProponerMapeos.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnProponerMapeosActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelMapeosLayout = new javax.swing.GroupLayout(panelMapeos);
        panelMapeos.setLayout(panelMapeosLayout);
        panelMapeosLayout.setHorizontalGroup(
            panelMapeosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelMapeosLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelMapeosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelMapeosLayout.createSequentialGroup()
                        .addComponent(lblSeleccionHoja)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbHojaMapeo, javax.swing.GroupLayout.PREFERRED_SIZE, 320, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblHojaMapeo)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(scrollMapeos, javax.swing.GroupLayout.DEFAULT_SIZE, 1060, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelMapeosLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnProponerMapeos)))
                .addContainerGap())
        );
        panelMapeosLayout.setVerticalGroup(
            panelMapeosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelMapeosLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelMapeosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSeleccionHoja)
                    .addComponent(cmbHojaMapeo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblHojaMapeo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollMapeos, javax.swing.GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnProponerMapeos)
                .addContainerGap())
        );

        tabPrincipal.addTab("2. MAPEO POR HOJA", panelMapeos);

        scrollRelaciones.setViewportView(tblRelaciones);

        btnProponerRelaciones.setText("PROPONER POR CELDA / CGI / LAC+CID");
        btnProponerRelaciones.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnProponerRelacionesActionPerformed(evt);
            }
        });

        btnAgregarRelacion.setText("AGREGAR RELACIÓN");
        btnAgregarRelacion.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAgregarRelacionActionPerformed(evt);
            }
        });

        btnQuitarRelacion.setText("QUITAR RELACIÓN");
        btnQuitarRelacion.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnQuitarRelacionActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelRelacionesLayout = new javax.swing.GroupLayout(panelRelaciones);
        panelRelaciones.setLayout(panelRelacionesLayout);
        panelRelacionesLayout.setHorizontalGroup(
            panelRelacionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelRelacionesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelRelacionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(scrollRelaciones, javax.swing.GroupLayout.DEFAULT_SIZE, 1060, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelRelacionesLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnProponerRelaciones)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnAgregarRelacion)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnQuitarRelacion)))
                .addContainerGap())
        );
        panelRelacionesLayout.setVerticalGroup(
            panelRelacionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelRelacionesLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollRelaciones, javax.swing.GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelRelacionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnProponerRelaciones)
                    .addComponent(btnAgregarRelacion)
                    .addComponent(btnQuitarRelacion))
                .addContainerGap())
        );

        tabPrincipal.addTab("3. RELACIONES", panelRelaciones);

        lblEstado.setText("Sin cambios.");

        btnUnaHoja.setText("USAR UNA SOLA HOJA");
        btnUnaHoja.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnaHojaActionPerformed(evt);
            }
        });

        btnAceptar.setText("ACEPTAR");
        btnAceptar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });

        btnCancelar.setText("CANCELAR");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelInferiorLayout = new javax.swing.GroupLayout(panelInferior);
        panelInferior.setLayout(panelInferiorLayout);
        panelInferiorLayout.setHorizontalGroup(
            panelInferiorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelInferiorLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblEstado, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnUnaHoja)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnAceptar)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancelar)
                .addContainerGap())
        );
        panelInferiorLayout.setVerticalGroup(
            panelInferiorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelInferiorLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelInferiorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblEstado)
                    .addComponent(btnUnaHoja)
                    .addComponent(btnAceptar)
                    .addComponent(btnCancelar))
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblTitulo)
                    .addComponent(lblAyuda, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(tabPrincipal)
                    .addComponent(panelInferior, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitulo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblAyuda)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabPrincipal, javax.swing.GroupLayout.DEFAULT_SIZE, 570, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelInferior, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Null selections are skipped, as is anything arriving while actualizando is set.
     */
    private void cmbHojaMapeoActionPerformed(java.awt.event.ActionEvent evt) {
        if (!actualizando) {
            Object seleccionado = cmbHojaMapeo.getSelectedItem();
            if (seleccionado != null) {
                cargarMapeosHoja(seleccionado.toString());
            }
        }
    }

    private void btnAutodetectarRolesActionPerformed(java.awt.event.ActionEvent evt) {
        autodetectarRoles();
    }

    private void btnProponerMapeosActionPerformed(java.awt.event.ActionEvent evt) {
        proponerMapeosHojaActual();
    }

    private void btnProponerRelacionesActionPerformed(java.awt.event.ActionEvent evt) {
        proponerRelacionesCelda();
    }

    private void btnAgregarRelacionActionPerformed(java.awt.event.ActionEvent evt) {
        agregarRelacionManual();
    }

    private void btnQuitarRelacionActionPerformed(java.awt.event.ActionEvent evt) {
        quitarRelacionSeleccionada();
    }

    private void btnAceptarActionPerformed(java.awt.event.ActionEvent evt) {
        aceptar();
    }

    private void btnUnaHojaActionPerformed(java.awt.event.ActionEvent evt) {
        usarUnaSolaHoja();
    }

    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {
        // Closes without marking acceptance, so mostrar returns null and the caller's
        // configuration is unchanged.
        dispose();
    }

    private javax.swing.JButton btnAceptar;
    private javax.swing.JButton btnAgregarRelacion;
    private javax.swing.JButton btnAutodetectarRoles;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JButton btnProponerMapeos;
    private javax.swing.JButton btnProponerRelaciones;
    private javax.swing.JButton btnQuitarRelacion;
    private javax.swing.JButton btnUnaHoja;
    private javax.swing.JComboBox<String> cmbHojaMapeo;
    private javax.swing.JLabel lblAyuda;
    private javax.swing.JLabel lblEstado;
    private javax.swing.JLabel lblHojaMapeo;
    private javax.swing.JLabel lblSeleccionHoja;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JPanel panelHojas;
    private javax.swing.JPanel panelInferior;
    private javax.swing.JPanel panelMapeos;
    private javax.swing.JPanel panelRelaciones;
    private javax.swing.JScrollPane scrollHojas;
    private javax.swing.JScrollPane scrollMapeos;
    private javax.swing.JScrollPane scrollRelaciones;
    private javax.swing.JTabbedPane tabPrincipal;
    /**
     * Sheet table whose column order (Usar, Hoja, Rol, Encabezados, Desde, Hasta, Celda abonado)
     * is relied on by cargarLibro, sincronizarHojasDesdeTabla, actualizarEstado and
     * autodetectarRoles.
     */
    private javax.swing.JTable tblHojas;
    private javax.swing.JTable tblMapeosHoja;
    private javax.swing.JTable tblRelaciones;
}
