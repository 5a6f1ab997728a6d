package Controladores;
import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Modelo.Analisis.TipoEventoAnalisis;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ControladorAnalisis {
    private final Component parent;
    private final JButton btnGenerarPaquete;

    private final JTextField txtConsulta360;
    private final JComboBox<String> cmbModo360;
    private final JComboBox<String> cmbProfundidadRed360;
    private final JTextField txtVentana360;
    private final JComboBox<String> cmbResultado360;
    private final JButton btnVerRed360;
    private final JTable tablaRelaciones360;
    private final JButton btnSeleccionarTodoRed360;
    private final JButton btnLimpiarSeleccionRed360;
    private final JButton btnVerMapa360;
    private final JButton btnMapaResultado360;
    private final JButton btnMapaViajes360;
    private final JLabel lblEstadoDirigido360;
    private final JCheckBox chkGeneral360;
    private final JCheckBox chkOtrasFuentes360;
    private final JCheckBox chkTodasFuentes360;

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

    private SwingWorker<ResultadoExploracionEntidad360, Void> tareaExplorador360;
    private ResultadoExploracionEntidad360 ultimoExplorador360;
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapa360;
    private boolean actualizandoControlesInternamente;
    private boolean operacionEnCurso;

    /**
     * Returns a new array on each call. Entries are null for boxes not yet built.
     */
    private JCheckBox[] controlesFamiliasDirigidas360() {
        return new JCheckBox[]{
                chkPatrones360Avanzado,
                chkRelaciones360Avanzado,
                chkContactos360Avanzado,
                chkCoincidenciasTemporales360Avanzado,
                chkCoincidenciasEspaciales360Avanzado,
                chkCoincidenciasEspacioTemporales360Avanzado,
                chkViajes360Avanzado,
                chkIdentidad360Avanzado,
                chkPerfilesHallazgos360Avanzado,
                chkRedMultirrelacional360Avanzado
        };
    }

    /**
     * "Rápido" (any case) selects the quick family set. "Completo" or an empty value selects all
     * families. Any other profile leaves the checkboxes as they are.
     */
    private void aplicarPerfilCalculoDirigido360() {
        String perfil = valorCombo(cmbPerfilCalculo360Avanzado);
        if ("Rápido".equalsIgnoreCase(perfil)) {
            aplicarFamiliasDirigidas360(FamiliaAnalisisSeleccionable.rapido());
        } else if ("Completo".equalsIgnoreCase(perfil) || perfil.isEmpty()) {
            aplicarFamiliasDirigidas360(FamiliaAnalisisSeleccionable.todas());
        }
    }

    private void aplicarFamiliasDirigidas360(Set<FamiliaAnalisisSeleccionable> familias) {
        Set<FamiliaAnalisisSeleccionable> seleccion = familias == null
                ? Collections.emptySet()
                : familias;
        // The previous value is saved and restored in finally, not reset to false. A caller that
        // had already set the flag keeps it, and an exception cannot leave it stuck on. While it
        // is set, marcarPreparacion360Pendiente ignores events.
        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            seleccionar(chkPatrones360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS));
            seleccionar(chkRelaciones360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.RELACIONES));
            seleccionar(chkContactos360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.CONTACTOS));
            seleccionar(chkCoincidenciasTemporales360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES));
            seleccionar(chkCoincidenciasEspaciales360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES));
            seleccionar(chkCoincidenciasEspacioTemporales360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES));
            seleccionar(chkViajes360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD));
            seleccionar(chkIdentidad360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA));
            seleccionar(chkPerfilesHallazgos360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS));
            seleccionar(chkRedMultirrelacional360Avanzado,
                    seleccion.contains(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL));
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

    /**
     * Only these four boxes are tested. If all are null, the advanced controls were never built
     * and every family is returned. If any exists, the set is built from the boxes and is empty
     * when none is ticked.
     */
    private EnumSet<FamiliaAnalisisSeleccionable> obtenerFamiliasDirigidas360() {
        if (chkPatrones360Avanzado == null
                && chkRelaciones360Avanzado == null
                && chkContactos360Avanzado == null
                && chkRedMultirrelacional360Avanzado == null) {
            return FamiliaAnalisisSeleccionable.todas();
        }
        EnumSet<FamiliaAnalisisSeleccionable> f = EnumSet
                .noneOf(FamiliaAnalisisSeleccionable.class);
        agregarFamiliaSiMarcada(f, chkPatrones360Avanzado,
                FamiliaAnalisisSeleccionable.PATRONES_HORARIOS);
        agregarFamiliaSiMarcada(f, chkRelaciones360Avanzado,
                FamiliaAnalisisSeleccionable.RELACIONES);
        agregarFamiliaSiMarcada(f, chkContactos360Avanzado,
                FamiliaAnalisisSeleccionable.CONTACTOS);
        agregarFamiliaSiMarcada(f, chkCoincidenciasTemporales360Avanzado,
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES);
        agregarFamiliaSiMarcada(f, chkCoincidenciasEspaciales360Avanzado,
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES);
        agregarFamiliaSiMarcada(f, chkCoincidenciasEspacioTemporales360Avanzado,
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
        agregarFamiliaSiMarcada(f, chkViajes360Avanzado,
                FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD);
        agregarFamiliaSiMarcada(f, chkIdentidad360Avanzado,
                FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA);
        agregarFamiliaSiMarcada(f, chkPerfilesHallazgos360Avanzado,
                FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
        agregarFamiliaSiMarcada(f, chkRedMultirrelacional360Avanzado,
                FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL);
        return f;
    }

    /**
     * A missing checkbox counts as included. Without the advanced controls, all four event types
     * are analysed.
     */
    private EnumSet<TipoEventoAnalisis> obtenerTiposEventoDirigidos360() {
        EnumSet<TipoEventoAnalisis> tipos = EnumSet.noneOf(TipoEventoAnalisis.class);
        if (chkLlamadas360Avanzado == null || chkLlamadas360Avanzado.isSelected()) {
            tipos.add(TipoEventoAnalisis.LLAMADA);
        }
        if (chkSms360Avanzado == null || chkSms360Avanzado.isSelected()) {
            tipos.add(TipoEventoAnalisis.SMS);
        }
        if (chkGprs360Avanzado == null || chkGprs360Avanzado.isSelected()) {
            tipos.add(TipoEventoAnalisis.GPRS);
        }
        if (chkOtros360Avanzado == null || chkOtros360Avanzado.isSelected()) {
            tipos.add(TipoEventoAnalisis.OTRO);
        }
        return tipos;
    }

    /**
     * Starts from the complete configuration and overrides it with the advanced controls. validar
     * runs last so it checks the final combination of settings.
     */
    private ConfiguracionAnalisisDirigido360 construirConfiguracionDirigida360() {
        ConfiguracionAnalisisDirigido360 c =
                ConfiguracionAnalisisDirigido360.completa();
        c.setTiposEventoIncluidos(obtenerTiposEventoDirigidos360());
        c.setFamilias(obtenerFamiliasDirigidas360());
        // A missing recurrence field falls back to the text "2". The second argument is the label
        // used to name the field.
        c.setRecurrenciaMinima(parsearEnteroPositivo(txtRecurrencia360Avanzado == null
                        ? "2" : txtRecurrencia360Avanzado.getText(),
                "La recurrencia mínima del ANÁLISIS DIRIGIDO"));
        boolean todo = chkTodoPeriodo360Avanzado == null
                || chkTodoPeriodo360Avanzado.isSelected();
        c.setTodoPeriodo(todo);
        // Dates are read only when the whole period is not selected. Otherwise the values from
        // completa() are kept.
        if (!todo) {
            c.setDesde(parsearFechaFiltro(txtDesde360Avanzado == null
                    ? "" : txtDesde360Avanzado.getText()));
            c.setHasta(parsearFechaFiltro(txtHasta360Avanzado == null
                    ? "" : txtHasta360Avanzado.getText()));
        }
        c.validar();
        return c;
    }

    private void actualizarEstadoPeriodoDirigido360() {
        // A missing checkbox means the whole period, matching construirConfiguracionDirigida360.
        // The date fields are disabled whenever the whole period applies.
        boolean todo = chkTodoPeriodo360Avanzado == null
                || chkTodoPeriodo360Avanzado.isSelected();
        if (txtDesde360Avanzado != null) {
            txtDesde360Avanzado.setEnabled(!todo);
        }
        if (txtHasta360Avanzado != null) {
            txtHasta360Avanzado.setEnabled(!todo);
        }
    }

    /**
     * Any change to mode, depth, source boxes, query or window text flags the current result as
     * outdated. The result itself is not cleared.
     */
    private void instalarMarcadoPreparacion360Pendiente() {
        Runnable marcar = this::marcarPreparacion360Pendiente;
        if (cmbModo360 != null) {
            cmbModo360.addActionListener(e -> marcar.run());
        }
        if (cmbProfundidadRed360 != null) {
            cmbProfundidadRed360.addActionListener(e -> marcar.run());
        }
        if (chkGeneral360 != null) {
            chkGeneral360.addActionListener(e -> marcar.run());
        }
        if (chkOtrasFuentes360 != null) {
            chkOtrasFuentes360.addActionListener(e -> marcar.run());
        }
        if (chkTodasFuentes360 != null) {
            chkTodasFuentes360.addActionListener(e -> marcar.run());
        }
        instalarMarcadoDocumento360(txtConsulta360, marcar);
        instalarMarcadoDocumento360(txtVentana360, marcar);
    }

    private void instalarMarcadoDocumento360(JTextField campo,
                                             Runnable marcar) {
        if (campo == null
                || campo.getDocument() == null
                || marcar == null) {
            return;
        }
        // All three callbacks mark the result. changedUpdate fires for attribute changes, the
        // other two for text edits.
        campo.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                marcar.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                marcar.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                marcar.run();
            }
        });
    }

    private void marcarPreparacion360Pendiente() {
        // Nothing to flag before a first result exists, or while controls are being set from code.
        if (actualizandoControlesInternamente || ultimoExplorador360 == null) {
            return;
        }
        if (lblEstadoDirigido360 != null) {
            lblEstadoDirigido360.setText("Preparación modificada · "
                    + "el resultado vigente se conserva. Pulse ANALIZAR "
                    + "para reemplazarlo.");
        }
    }

    /**
     * Network buttons are disabled while a search runs, and map buttons while a map task runs.
     * btnLimpiarSeleccionRed360 depends only on the table's row selection.
     */
    private void actualizarEstadoAcciones360() {
        boolean hayResultado = ultimoExplorador360 != null
                && !ultimoExplorador360.getEntidades().isEmpty();
        ResultadoRedSocialMultisalto360 red = redActualExplorador360();
        boolean hayRed = red != null && !red.getAristas().isEmpty();
        boolean hayViajeSeleccionado = hayResultado
                && viajeSeleccionado360() != null;
        boolean mapaOcupado = tareaMapa360 != null
                && !tareaMapa360.isDone();
        boolean busquedaOcupada = tareaExplorador360 != null
                && !tareaExplorador360.isDone();

        if (btnVerRed360 != null) {
            btnVerRed360.setEnabled(hayRed && !busquedaOcupada);
        }
        if (btnVerMapa360 != null) {
            btnVerMapa360.setEnabled(hayResultado && !mapaOcupado);
        }
        if (btnMapaResultado360 != null) {
            btnMapaResultado360.setEnabled(hayResultado && !mapaOcupado);
        }
        if (btnMapaViajes360 != null) {
            btnMapaViajes360.setEnabled(hayViajeSeleccionado && !mapaOcupado);
            btnMapaViajes360.setToolTipText(hayViajeSeleccionado
                    ? "Representa únicamente el viaje seleccionado en "
                    + "ZONAS Y MOVILIDAD."
                    : "Seleccione primero una fila de tipo Viaje en "
                    + "ZONAS Y MOVILIDAD.");
        }
        if (btnSeleccionarTodoRed360 != null) {
            btnSeleccionarTodoRed360.setEnabled(hayRed
                    && !busquedaOcupada);
        }
        if (btnLimpiarSeleccionRed360 != null) {
            btnLimpiarSeleccionRed360.setEnabled(tablaRelaciones360 != null
                    && tablaRelaciones360.getSelectedRowCount() > 0);
        }
        // Left untouched while operacionEnCurso is set, so the running operation keeps control of
        // this button. The tooltip changes only when a result exists; otherwise the previous text
        // stays.
        if (btnGenerarPaquete != null && !operacionEnCurso) {
            btnGenerarPaquete.setEnabled(hayResultadoReportable());
            if (hayResultado) {
                btnGenerarPaquete.setToolTipText(
                        "Genera el Paquete Analítico vigente en PDF + XLSX.");
            }
        }
        actualizarEstadoComparador360();
        actualizarEstadoSintesisDirigida360();
    }

    /**
     * In CONJUNTO mode, true if any entity has trips. Otherwise only the selected entity is
     * checked, with the same index fallback to 0 as referenciasMapa360.
     */
    private boolean tieneViajesResultado360Actual() {
        if (ultimoExplorador360 == null
                || ultimoExplorador360.getEntidades().isEmpty()) {
            return false;
        }
        if (ultimoExplorador360.getModo()
                == ModoExploracionEntidad360.CONJUNTO) {
            for (ResultadoEntidad360 e : ultimoExplorador360.getEntidades()) {
                if (e != null && !e.getViajes().isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        int indice = cmbResultado360 == null
                ? 0 : cmbResultado360.getSelectedIndex();
        if (indice < 0
                || indice >= ultimoExplorador360.getEntidades().size()) {
            indice = 0;
        }
        ResultadoEntidad360 e = ultimoExplorador360.getEntidades()
                .get(indice);
        return e != null && !e.getViajes().isEmpty();
    }

    /**
     * Builds at most 400 references, in this order: entity evidence, then each entity's trip
     * evidence, then comparisons. With soloViajes, only trip evidence is used. In CONJUNTO mode
     * every entity is included. Otherwise only the entity chosen in cmbResultado360 is used.
     */
    private List<ReferenciaRegistroAnalitico> referenciasMapa360(
            boolean soloViajes) {
        List<ReferenciaRegistroAnalitico> salida = new ArrayList<>();
        // One key set is shared by every source below, so a reference already taken from entity
        // evidence is not added again from a trip or a comparison.
        Set<String> claves = new LinkedHashSet<>();
        if (ultimoExplorador360 == null
                || ultimoExplorador360.getEntidades().isEmpty()) {
            return salida;
        }
        List<ResultadoEntidad360> entidades = new ArrayList<>();
        if (ultimoExplorador360.getModo()
                == ModoExploracionEntidad360.CONJUNTO) {
            entidades.addAll(ultimoExplorador360.getEntidades());
        } else {
            int indice = cmbResultado360 == null
                    ? 0 : cmbResultado360.getSelectedIndex();
            // getSelectedIndex returns -1 when nothing is selected. That value, or one beyond the
            // list, falls back to the first entity.
            if (indice < 0
                    || indice >= ultimoExplorador360.getEntidades().size()) {
                indice = 0;
            }
            entidades.add(ultimoExplorador360.getEntidades().get(indice));
        }
        for (ResultadoEntidad360 entidad : entidades) {
            if (entidad == null) {
                continue;
            }
            if (!soloViajes) {
                agregarReferenciasMapa360(salida, claves,
                        entidad.getEvidenciasMapa(), 400);
            }
            for (ResultadoViajeEntidad360 viaje : entidad.getViajes()) {
                if (viaje == null) {
                    continue;
                }
                agregarReferenciasMapa360(salida, claves,
                        viaje.getEvidencias(), 400);
                if (salida.size() >= 400) {
                    break;
                }
            }
            if (salida.size() >= 400) {
                break;
            }
        }
        // Comparisons are added only in CONJUNTO mode, for the full map, and only if trip and
        // entity evidence left room below 400.
        if (!soloViajes
                && ultimoExplorador360.getModo()
                == ModoExploracionEntidad360.CONJUNTO
                && salida.size() < 400) {
            for (ResultadoComparacionEntidades360 c
                    : ultimoExplorador360.getComparaciones()) {
                if (c != null) {
                    agregarReferenciasMapa360(salida, claves,
                            c.getEvidencias(), 400);
                }
                if (salida.size() >= 400) {
                    break;
                }
            }
        }
        return salida;
    }

    private void agregarReferenciasMapa360(
            List<ReferenciaRegistroAnalitico> destino,
            Set<String> claves,
            List<ReferenciaRegistroAnalitico> candidatas,
            int maximo) {
        if (destino == null || claves == null || candidatas == null) {
            return;
        }
        for (ReferenciaRegistroAnalitico ref : candidatas) {
            // Stops once destino holds maximo entries. The count includes references added by
            // earlier calls on the same list, so the cap applies to the total, not to each source.
            if (ref == null || destino.size() >= maximo) {
                break;
            }
            // Deduplicate by visible reference, falling back to the traceability key
            String clave = ref.getReferenciaVisible();
            if (clave == null || clave.trim().isEmpty()) {
                clave = ref.getClaveTrazabilidad();
            }
            // Keys that are null or only whitespace are dropped. claves.add returns false for a
            // key already seen, so a duplicate keeps its first occurrence and its position.
            if (clave != null
                    && !clave.trim().isEmpty()
                    && claves.add(clave)) {
                destino.add(ref);
            }
        }
    }

    private void mostrarMapa360(boolean soloViajes,
                                boolean seleccionarPestana) {
        // The trip map depends only on the selected trip, so it skips the check for an existing
        // result.
        if (soloViajes) {
            mostrarViajeSeleccionado360(seleccionarPestana);
            return;
        }
        if (ultimoExplorador360 == null
                || ultimoExplorador360.getEntidades().isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "Ejecute primero un ANÁLISIS DIRIGIDO.",
                    "BELDELOR - ANÁLISIS DIRIGIDO",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        List<ReferenciaRegistroAnalitico> refs =
                referenciasMapa360(false);
        resolverMapa360(refs, false,
                seleccionarPestana, "Resultado dirigido");
    }

    private void mostrarViajeSeleccionado360(
            boolean seleccionarPestana) {
        ResultadoViajeEntidad360 viaje = viajeSeleccionado360();
        if (viaje == null) {
            JOptionPane.showMessageDialog(parent,
                    "Seleccione un viaje en ZONAS Y MOVILIDAD "
                            + "antes de mapearlo.",
                    "BELDELOR - ANÁLISIS DIRIGIDO",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A single trip uses a fresh key set and a cap of 256, separate from the 400 used for the
        // full result.
        List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();
        Set<String> claves = new LinkedHashSet<>();
        agregarReferenciasMapa360(refs, claves,
                viaje.getEvidencias(), 256);
        String titulo = "Viaje " + viaje.getDesde()
                + " → " + viaje.getHacia()
                + " · " + viaje.getDistanciaVisible();
        resolverMapa360(refs, true,
                seleccionarPestana, titulo);
    }

}
