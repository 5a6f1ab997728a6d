package Controladores;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCronologiaDirigida360;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoContactoEntidad360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoHallazgoDirigido360;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Servicios.CacheReferenciasResultadosDirigidos360;
import Servicios.ReferenciasResultadosDirigidos360;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {
    private final Component parent;
    private final JTable tablaExplorador360;
    private final JTable tablaRelaciones360;
    private final JTable tablaTiempo360;
    private final JTable tablaMovilidad360;
    private final JTable tablaTecnica360;
    private final JTable tablaComparador360;
    private final JTable tablaHallazgosDirigido360;
    private final JTable tablaCronologiaDirigida360;
    private final JLabel lblEstadoMapa360;
    private final JTable tablaViajesMapa360;
    private final JTable tablaEvidencias360;

    private JComboBox<String> cmbPerfilCalculo360Avanzado;
    private JCheckBox chkTodoPeriodo360Avanzado;
    private JTextField txtDesde360Avanzado;
    private JTextField txtHasta360Avanzado;
    private JTextField txtRecurrencia360Avanzado;
    private JCheckBox chkLlamadas360Avanzado;
    private JCheckBox chkSms360Avanzado;
    private JCheckBox chkGprs360Avanzado;
    private JCheckBox chkOtros360Avanzado;
    private JCheckBox chkPatrones360Avanzado;
    private JCheckBox chkRelaciones360Avanzado;
    private JCheckBox chkContactos360Avanzado;
    private JCheckBox chkCoincidenciasTemporales360Avanzado;
    private JCheckBox chkCoincidenciasEspaciales360Avanzado;
    private JCheckBox chkCoincidenciasEspacioTemporales360Avanzado;
    private JCheckBox chkViajes360Avanzado;
    private JCheckBox chkIdentidad360Avanzado;
    private JCheckBox chkPerfilesHallazgos360Avanzado;
    private JCheckBox chkRedMultirrelacional360Avanzado;

    private ResultadoExploracionEntidad360 ultimoExplorador360;
    private final Map<Integer, ResultadoAristaRedSocial360> aristasRed360PorFila;
    private final Map<Integer, ResultadoViajeEntidad360> viajes360PorFila;
    private final Map<Integer, ResultadoViajeEntidad360> viajesMapa360PorFila;
    private final Map<Integer, ResultadoComparacionEntidades360> comparaciones360PorFila;
    private final Map<Integer, String> tiposComparacion360PorFila;
    private final Map<Integer, ResultadoComparacionEntidades360> comparacionesRelaciones360PorFila;
    private final Map<Integer, String> tiposRelacionesComparacion360PorFila;
    private final Map<Integer, ResultadoContactoEntidad360> contactosRelaciones360PorFila;
    private final Map<Integer, ResultadoHallazgoDirigido360> hallazgosDirigidos360PorFila;
    private final Map<Integer, RegistroCronologiaDirigida360> cronologiaDirigida360PorFila;
    private final Map<Integer, ReferenciaRegistroAnalitico> referencias360PorFila;

    private boolean sincronizandoSeleccionViaje360;
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapa360;
    private boolean actualizandoControlesInternamente;

    /**
     * Fills the evidence table with up to 2,000 references from the current selection of a
     * directed-analysis table. The map status label changes only when no map task is running, so
     * it never overwrites the progress text of a task in flight. Nothing happens until an
     * exploration result exists.
     */
    private void sincronizarReferenciasSeleccionDirigida360(JTable tabla) {
        if (tabla == null || ultimoExplorador360 == null) {
            return;
        }
        List<ReferenciaRegistroAnalitico> referencias = referenciasSeleccionDirigida360(tabla, 2000);
        cargarTablaEvidencias360(referencias);
        // A null or finished tareaMapa360 counts as idle. Any other state leaves the label as it
        // is.
        if (lblEstadoMapa360 != null && (tareaMapa360 == null || tareaMapa360.isDone())) {
            String origen = descripcionTablaDirigida360(tabla);
            if (referencias.isEmpty()) {
                lblEstadoMapa360.setText(origen
                        + " · la selección no conserva referencias trazables para MAPA Y REFERENCIAS.");
            } else {
                lblEstadoMapa360.setText(origen + " · " + referencias.size()
                        + " referencia(s) trazable(s) disponibles"
                        + (referencias.size() >= 2000 ? " · vista limitada a 2.000 referencias" : "")
                        + " · doble clic para representar la selección.");
            }
        }
    }

    /**
     * Collects references from every selected row, in selection order, until maximo unique entries
     * are gathered. Deduplication uses the visible reference, or the traceability key when that is
     * blank. A reference with neither is dropped. An empty selection returns an immutable empty
     * list.
     */
    private List<ReferenciaRegistroAnalitico> referenciasSeleccionDirigida360(JTable tabla, int maximo) {
        if (tabla == null || tabla.getSelectedRowCount() <= 0) {
            return Collections.emptyList();
        }
        // A maximo of zero or less still allows one reference, so the caps below always have room
        // for something.
        int limite = Math.max(1, maximo);
        List<ReferenciaRegistroAnalitico> salida = new ArrayList<>();
        LinkedHashSet<String> claves = new LinkedHashSet<>();
        // getSelectedRows gives view indices, but every per-row map is keyed by model index.
        // Without this conversion a sorted or filtered table would return another row's data.
        for (int filaVista : tabla.getSelectedRows()) {
            int filaModelo = tabla.convertRowIndexToModel(filaVista);
            for (ReferenciaRegistroAnalitico ref : referenciasFilaDirigida360(tabla, filaModelo)) {
                // A null entry ends that row's list, and any later references in it are skipped.
                // The next selected row is still read unless the cap has been reached.
                if (ref == null || salida.size() >= limite) {
                    break;
                }
                String clave = ref.getReferenciaVisible();
                if (clave == null || clave.trim().isEmpty()) {
                    clave = ref.getClaveTrazabilidad();
                }
                if (clave != null && !clave.trim().isEmpty() && claves.add(clave)) {
                    salida.add(ref);
                }
            }
            // This check avoids reading further rows once the cap is full.
            if (salida.size() >= limite) {
                return salida;
            }
        }
        return salida;
    }

    /**
     * Resolves the references behind one model row by table identity. Order matters. In the
     * relations table an edge wins over a comparison, and a comparison wins over a contact. A
     * relations, mobility, comparator, findings or chronology row that has no map entry falls
     * through to the generic lookup on column 0.
     */
    private List<ReferenciaRegistroAnalitico> referenciasFilaDirigida360(JTable tabla, int filaModelo) {
        if (tabla == null || filaModelo < 0) {
            return Collections.emptyList();
        }
        if (tabla == tablaRelaciones360) {
            ResultadoAristaRedSocial360 arista = aristasRed360PorFila.get(filaModelo);
            if (arista != null) {
                return arista.getEvidencias();
            }
            ResultadoComparacionEntidades360 c = comparacionesRelaciones360PorFila.get(filaModelo);
            if (c != null) {
                String tipo = tiposRelacionesComparacion360PorFila.get(filaModelo);
                return evidenciasComparacionSeleccionada360(c, tipo);
            }
            ResultadoContactoEntidad360 contacto = contactosRelaciones360PorFila.get(filaModelo);
            if (contacto != null) {
                // Contact references come from the cache kept for the last exploration. They are
                // keyed by the entity in column 0 and the contact key. Without a cache entry the
                // row has no references.
                ReferenciasResultadosDirigidos360 sidecar = CacheReferenciasResultadosDirigidos360.obtener(ultimoExplorador360);
                if (sidecar == null) {
                    return Collections.emptyList();
                }
                return sidecar.referenciasContacto(valorCeldaModelo360(tablaRelaciones360, filaModelo, 0), contacto.getClave());
            }
        }
        if (tabla == tablaMovilidad360) {
            ResultadoViajeEntidad360 viaje = viajes360PorFila.get(filaModelo);
            if (viaje != null) {
                return viaje.getEvidencias();
            }
        }
        if (tabla == tablaComparador360) {
            ResultadoComparacionEntidades360 c = comparaciones360PorFila.get(filaModelo);
            if (c != null) {
                return evidenciasComparacionSeleccionada360(c, tiposComparacion360PorFila.get(filaModelo));
            }
        }
        // The technical table always returns here and never reaches the generic lookup, even when
        // the cache has nothing for it.
        if (tabla == tablaTecnica360) {
            ReferenciasResultadosDirigidos360 sidecar = CacheReferenciasResultadosDirigidos360.obtener(ultimoExplorador360);
            if (sidecar == null) {
                return Collections.emptyList();
            }
            // Columns 0, 2 and 3 identify the technical row: entity, type and value, in the order
            // agregarIdentidadesTecnicas360 writes them.
            return sidecar.referenciasTecnica(valorCeldaModelo360(tablaTecnica360, filaModelo, 0),
                    valorCeldaModelo360(tablaTecnica360, filaModelo, 2), valorCeldaModelo360(tablaTecnica360, filaModelo, 3));
        }
        if (tabla == tablaHallazgosDirigido360) {
            ResultadoHallazgoDirigido360 h = hallazgosDirigidos360PorFila.get(filaModelo);
            if (h != null) {
                // For comparison findings, evidence from the matching comparison is preferred. The
                // finding's own evidence is used when the pair is not found or yields nothing.
                if (h.getTipo().esComparacion() && !h.getParComparacion().isEmpty()) {
                    ResultadoComparacionEntidades360 c = buscarComparacion360PorPar(h.getParComparacion());
                    if (c != null) {
                        List<ReferenciaRegistroAnalitico> refs = evidenciasComparacionSeleccionada360(c, h.getTipoComparacion());
                        if (!refs.isEmpty()) {
                            return refs;
                        }
                    }
                }
                return h.getEvidencias();
            }
        }
        if (tabla == tablaCronologiaDirigida360) {
            RegistroCronologiaDirigida360 r = cronologiaDirigida360PorFila.get(filaModelo);
            if (r != null) {
                return r.getEvidencias();
            }
        }
        // Generic lookup: column 0 is read first as a comparison pair, with column 2 as its type,
        // and then as an entity name.
        String visible = valorCeldaModelo360(tabla, filaModelo, 0);
        ResultadoComparacionEntidades360 comparacion = buscarComparacion360PorPar(visible);
        if (comparacion != null) {
            String tipo = valorCeldaModelo360(tabla, filaModelo, 2);
            return evidenciasComparacionSeleccionada360(comparacion, tipo);
        }
        ResultadoEntidad360 entidad = buscarEntidadResultado360(visible);
        if (entidad != null) {
            // Both calls share one output list and one key set, so the plain evidence and the map
            // evidence are gathered into the same result.
            List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();
            LinkedHashSet<String> claves = new LinkedHashSet<>();
            agregarReferenciasMapa360(refs, claves, entidad.getEvidencias(), 512);
            agregarReferenciasMapa360(refs, claves, entidad.getEvidenciasMapa(), 512);
            return refs;
        }
        return Collections.emptyList();
    }

    /**
     * Returns a trimmed cell text from the model, or "" when the row or column is out of range or
     * the cell is null. Callers can therefore test for emptiness without null checks.
     */
    private String valorCeldaModelo360(JTable tabla, int filaModelo, int columna) {
        if (tabla == null || filaModelo < 0 || columna < 0
                || filaModelo >= tabla.getModel().getRowCount()
                || columna >= tabla.getModel().getColumnCount()) {
            return "";
        }
        Object valor = tabla.getModel().getValueAt(filaModelo, columna);
        return valor == null ? "" : valor.toString().trim();
    }

    /**
     * Tab label used as the prefix of status and map captions. A table not listed here gets the
     * generic label.
     */
    private String descripcionTablaDirigida360(JTable tabla) {
        if (tabla == tablaExplorador360) {
            return "RESUMEN";
        }
        if (tabla == tablaRelaciones360) {
            return "RELACIONES Y RED";
        }
        if (tabla == tablaTiempo360) {
            return "TIEMPO Y COINCIDENCIAS";
        }
        if (tabla == tablaMovilidad360) {
            return "ZONAS Y MOVILIDAD";
        }
        if (tabla == tablaTecnica360) {
            return "IDENTIDAD TÉCNICA";
        }
        if (tabla == tablaComparador360) {
            return "COMPARADOR X ↔ Y";
        }
        if (tabla == tablaHallazgosDirigido360) {
            return "HALLAZGOS";
        }
        if (tabla == tablaCronologiaDirigida360) {
            return "CRONOLOGÍA";
        }
        return "ANÁLISIS DIRIGIDO";
    }

    /**
     * The map uses a cap of 400, which is tighter than the 2,000 used for the evidence table. An
     * empty result shows a notice instead of opening the map.
     */
    private void mostrarReferenciasSeleccionDirigidaEnMapa360(JTable tabla) {
        List<ReferenciaRegistroAnalitico> refs = referenciasSeleccionDirigida360(tabla, 400);
        if (refs.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "La selección no conserva referencias cartográficas trazables.\nBELDELOR no inventará una ubicación para este resultado.",
                    "BELDELOR - ANÁLISIS DIRIGIDO", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        resolverMapa360(refs, false, true, descripcionTablaDirigida360(tabla) + " · selección actual");
    }

    private void mostrarReferenciaSeleccionada360EnMapa() {
        if (tablaEvidencias360 == null || tablaEvidencias360.getSelectedRow() < 0) {
            return;
        }
        // The row from the view is converted to a model index because referencias360PorFila is
        // keyed by model row.
        int filaModelo = tablaEvidencias360.convertRowIndexToModel(tablaEvidencias360.getSelectedRow());
        ReferenciaRegistroAnalitico ref = referencias360PorFila.get(filaModelo);
        if (ref == null) {
            return;
        }
        resolverMapa360(Collections.singletonList(ref), false, false, "Referencia " + ref.getReferenciaVisible());
    }

    /**
     * Answers only when exactly one row is selected. A multiple selection yields null, just like a
     * row with no comparison.
     */
    private ResultadoComparacionEntidades360 comparacionRelacionSeleccionada360() {
        if (tablaRelaciones360 == null || tablaRelaciones360.getSelectedRowCount() != 1) {
            return null;
        }
        int filaModelo = tablaRelaciones360.convertRowIndexToModel(tablaRelaciones360.getSelectedRow());
        return comparacionesRelaciones360PorFila.get(filaModelo);
    }

    /**
     * Same single-row rule, returning "" instead of null so callers can compare the result
     * directly.
     */
    private String tipoRelacionComparacionSeleccionada360() {
        if (tablaRelaciones360 == null || tablaRelaciones360.getSelectedRowCount() != 1) {
            return "";
        }
        int filaModelo = tablaRelaciones360.convertRowIndexToModel(tablaRelaciones360.getSelectedRow());
        String tipo = tiposRelacionesComparacion360PorFila.get(filaModelo);
        return tipo == null ? "" : tipo.trim();
    }

    /**
     * Adds one row per value, labelled "i of N" in the set's iteration order. For example, three
     * values give "1 de 3", "2 de 3" and "3 de 3". A null or empty set adds nothing.
     */
    private void agregarIdentidadesTecnicas360(DefaultTableModel modelo, String entidad, String tipo,
                                               Set<String> valores, String observacion) {
        if (modelo == null || valores == null || valores.isEmpty()) {
            return;
        }
        int total = valores.size();
        int indice = 0;
        for (String valor : valores) {
            indice++;
            modelo.addRow(new Object[]{entidad, "Identidad técnica", tipo, valor,
                    indice + " de " + total + " · " + observacion});
        }
    }

    private void instalarSeleccionViajes360() {
        if (tablaMovilidad360 == null) {
            return;
        }
        // Single selection keeps exactly one trip to mirror into the map table.
        tablaMovilidad360.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tablaMovilidad360.getSelectionModel().addListSelectionListener(e -> {
            // Events raised while a row is still being dragged, or while the other trip table is
            // being synchronised, are ignored. This breaks the loop between the two listeners.
            if (e.getValueIsAdjusting() || sincronizandoSeleccionViaje360) {
                return;
            }
            ResultadoViajeEntidad360 viaje = viajeSeleccionadoMovilidad360();
            if (viaje != null) {
                sincronizarSeleccionViajeMapa360(viaje);
                mostrarViajeSeleccionado360(false);
            } else {
                actualizarEstadoAcciones360();
            }
        });
        tablaMovilidad360.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click here passes true. The map table's double click passes false.
                if (e.getClickCount() == 2 && viajeSeleccionadoMovilidad360() != null) {
                    mostrarViajeSeleccionado360(true);
                }
            }
        });
    }

    private void instalarSeleccionViajesMapa360() {
        if (tablaViajesMapa360 == null) {
            return;
        }
        tablaViajesMapa360.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tablaViajesMapa360.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || sincronizandoSeleccionViaje360) {
                return;
            }
            ResultadoViajeEntidad360 viaje = viajeSeleccionadoMapa360();
            if (viaje != null) {
                sincronizarSeleccionViajeMovilidad360(viaje);
                mostrarViajeSeleccionado360(false);
            } else {
                actualizarEstadoAcciones360();
            }
        });
        tablaViajesMapa360.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && viajeSeleccionadoMapa360() != null) {
                    mostrarViajeSeleccionado360(false);
                }
            }
        });
    }

    private ResultadoViajeEntidad360 viajeSeleccionadoMovilidad360() {
        if (tablaMovilidad360 == null || tablaMovilidad360.getSelectedRow() < 0) {
            return null;
        }
        int filaModelo = tablaMovilidad360.convertRowIndexToModel(tablaMovilidad360.getSelectedRow());
        return viajes360PorFila.get(filaModelo);
    }

    private ResultadoViajeEntidad360 viajeSeleccionadoMapa360() {
        if (tablaViajesMapa360 == null || tablaViajesMapa360.getSelectedRow() < 0) {
            return null;
        }
        int filaModelo = tablaViajesMapa360.convertRowIndexToModel(tablaViajesMapa360.getSelectedRow());
        return viajesMapa360PorFila.get(filaModelo);
    }

    /**
     * When both trip tables have a selection, the map table's trip takes precedence.
     */
    private ResultadoViajeEntidad360 viajeSeleccionado360() {
        ResultadoViajeEntidad360 mapa = viajeSeleccionadoMapa360();
        return mapa != null ? mapa : viajeSeleccionadoMovilidad360();
    }

    /**
     * Selects in the map table the row that holds this exact trip object, compared by identity.
     * The flag stays raised while selecting, so the map table's listener does not echo the change
     * back. The finally block clears the flag on every exit, including the early return.
     */
    private void sincronizarSeleccionViajeMapa360(ResultadoViajeEntidad360 viaje) {
        if (viaje == null || tablaViajesMapa360 == null) {
            return;
        }
        sincronizandoSeleccionViaje360 = true;
        try {
            for (Map.Entry<Integer, ResultadoViajeEntidad360> e : viajesMapa360PorFila.entrySet()) {
                if (e.getValue() == viaje) {
                    int vista = tablaViajesMapa360.convertRowIndexToView(e.getKey());
                    // A row hidden by the table's filter maps to -1. In that case the selection is
                    // left unchanged, but the search still ends.
                    if (vista >= 0) {
                        tablaViajesMapa360.setRowSelectionInterval(vista, vista);
                        tablaViajesMapa360.scrollRectToVisible(tablaViajesMapa360.getCellRect(vista, 0, true));
                    }
                    return;
                }
            }
        } finally {
            sincronizandoSeleccionViaje360 = false;
        }
    }

    /**
     * Mirror of sincronizarSeleccionViajeMapa360 for the mobility table, with the same guard flag
     * and identity match.
     */
    private void sincronizarSeleccionViajeMovilidad360(ResultadoViajeEntidad360 viaje) {
        if (viaje == null || tablaMovilidad360 == null) {
            return;
        }
        sincronizandoSeleccionViaje360 = true;
        try {
            for (Map.Entry<Integer, ResultadoViajeEntidad360> e : viajes360PorFila.entrySet()) {
                if (e.getValue() == viaje) {
                    int vista = tablaMovilidad360.convertRowIndexToView(e.getKey());
                    if (vista >= 0) {
                        tablaMovilidad360.setRowSelectionInterval(vista, vista);
                        tablaMovilidad360.scrollRectToVisible(tablaMovilidad360.getCellRect(vista, 0, true));
                    }
                    return;
                }
            }
        } finally {
            sincronizandoSeleccionViaje360 = false;
        }
    }

    /**
     * Stores the advanced controls and installs their listeners. Each call adds a new set of
     * listeners to the controls passed in. Null controls are skipped.
     */
    public void configurarControlesDirigidosAvanzados(JComboBox<String> cmbPerfil,
                                                      JCheckBox chkTodoPeriodo,
                                                      JTextField txtDesde,
                                                      JTextField txtHasta,
                                                      JTextField txtRecurrencia,
                                                      JCheckBox chkLlamadas,
                                                      JCheckBox chkSms,
                                                      JCheckBox chkGprs,
                                                      JCheckBox chkOtros,
                                                      JCheckBox chkPatrones,
                                                      JCheckBox chkRelaciones,
                                                      JCheckBox chkContactos,
                                                      JCheckBox chkCoincidenciasTemporales,
                                                      JCheckBox chkCoincidenciasEspaciales,
                                                      JCheckBox chkCoincidenciasEspacioTemporales,
                                                      JCheckBox chkViajes,
                                                      JCheckBox chkIdentidad,
                                                      JCheckBox chkPerfilesHallazgos,
                                                      JCheckBox chkRedMultirrelacional) {
        this.cmbPerfilCalculo360Avanzado = cmbPerfil;
        this.chkTodoPeriodo360Avanzado = chkTodoPeriodo;
        this.txtDesde360Avanzado = txtDesde;
        this.txtHasta360Avanzado = txtHasta;
        this.txtRecurrencia360Avanzado = txtRecurrencia;
        this.chkLlamadas360Avanzado = chkLlamadas;
        this.chkSms360Avanzado = chkSms;
        this.chkGprs360Avanzado = chkGprs;
        this.chkOtros360Avanzado = chkOtros;
        this.chkPatrones360Avanzado = chkPatrones;
        this.chkRelaciones360Avanzado = chkRelaciones;
        this.chkContactos360Avanzado = chkContactos;
        this.chkCoincidenciasTemporales360Avanzado = chkCoincidenciasTemporales;
        this.chkCoincidenciasEspaciales360Avanzado = chkCoincidenciasEspaciales;
        this.chkCoincidenciasEspacioTemporales360Avanzado = chkCoincidenciasEspacioTemporales;
        this.chkViajes360Avanzado = chkViajes;
        this.chkIdentidad360Avanzado = chkIdentidad;
        this.chkPerfilesHallazgos360Avanzado = chkPerfilesHallazgos;
        this.chkRedMultirrelacional360Avanzado = chkRedMultirrelacional;
        instalarConfiguracionDirigida360Avanzada();
    }

    /**
     * Any change to a control marks the preparation as pending. Ticking a family switches the
     * profile to "Personalizado". The two calls at the end sync the initial state without going
     * through the listeners.
     */
    private void instalarConfiguracionDirigida360Avanzada() {
        Runnable marcar = this::marcarPreparacion360Pendiente;
        if (cmbPerfilCalculo360Avanzado != null) {
            cmbPerfilCalculo360Avanzado.addActionListener(e -> {
                // Profile changes made by code are ignored here. Otherwise setting "Personalizado"
                // from a family checkbox would reapply a profile over the user's choice.
                if (actualizandoControlesInternamente) {
                    return;
                }
                aplicarPerfilCalculoDirigido360();
                marcar.run();
            });
        }
        if (chkTodoPeriodo360Avanzado != null) {
            chkTodoPeriodo360Avanzado.addActionListener(e -> {
                actualizarEstadoPeriodoDirigido360();
                marcar.run();
            });
        }
        JCheckBox[] tipos = {chkLlamadas360Avanzado, chkSms360Avanzado, chkGprs360Avanzado, chkOtros360Avanzado};
        for (JCheckBox c : tipos) {
            // Record-type checkboxes only mark the preparation as pending. They never change the
            // profile.
            if (c != null) c.addActionListener(e -> marcar.run());
        }
        for (JCheckBox c : controlesFamiliasDirigidas360()) {
            if (c != null) c.addActionListener(e -> {
                if (actualizandoControlesInternamente) {
                    return;
                }
                // The previous flag value is saved and then restored, so the guard still holds
                // when this runs inside another internal update.
                boolean anterior = actualizandoControlesInternamente;
                actualizandoControlesInternamente = true;
                try {
                    if (cmbPerfilCalculo360Avanzado != null) {
                        cmbPerfilCalculo360Avanzado.setSelectedItem("Personalizado");
                    }
                } finally {
                    actualizandoControlesInternamente = anterior;
                }
                marcar.run();
            });
        }
        instalarMarcadoDocumento360(txtDesde360Avanzado, marcar);
        instalarMarcadoDocumento360(txtHasta360Avanzado, marcar);
        instalarMarcadoDocumento360(txtRecurrencia360Avanzado, marcar);
        actualizarEstadoPeriodoDirigido360();
        aplicarPerfilCalculoDirigido360();
    }

}
