package Controladores;
import Herramientas.NormalizadorFechaHora;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResumenUniversoAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.FuenteOtra;
import Servicios.ServicioAnalisisBase;
import Servicios.ServicioMapaAnalitico;

import Vista_Previa.map.MapaPreviewPanel;

import java.awt.Component;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

public class ControladorAnalisis {

    private final Component parent;
    private final JButton btnGenerarPaquete;
    private final JList<String> listaAbonados;
    private final JCheckBox chkTodosAbonados;
    private final JList<String> listaFuentesOtras;
    private final JCheckBox chkTodasFuentesOtras;
    private final JCheckBox chkTodoPeriodo;
    private final JTextField txtDesde;
    private final JTextField txtHasta;
    private final JLabel lblContexto;
    private final JLabel lblEstadoFiltros;
    private final JTextField txtConsulta360;
    private final JComboBox<String> cmbModo360;
    private final JComboBox<String> cmbProfundidadRed360;
    private final JTextField txtVentana360;
    private final JComboBox<String> cmbResultado360;
    private final JLabel lblEstadoDirigido360;
    private final JCheckBox chkGeneral360;
    private final JCheckBox chkOtrasFuentes360;
    private final JCheckBox chkTodasFuentes360;
    private final JList<String> listaFuentes360;
    private boolean actualizandoControlesInternamente;

    private List<EntidadAnalitica> entidadesDisponibles;
    private List<FuenteOtra> fuentes360Disponibles;
    private List<FuenteOtra> fuentesOtrasDisponibles;

    private final ServicioAnalisisBase servicioAnalisis;

    private final ServicioMapaAnalitico servicioMapaAnalitico;

    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;

    private SwingWorker<ResultadoExploracionEntidad360, Void> tareaExplorador360;
    private ResultadoExploracionEntidad360 ultimoExplorador360;

    private JComboBox<String> cmbPerfilCalculo360Avanzado;

    private JCheckBox chkTodoPeriodo360Avanzado;
    private JTextField txtDesde360Avanzado;
    private JTextField txtHasta360Avanzado;

    private JTextField txtRecurrencia360Avanzado;

    private JCheckBox chkLlamadas360Avanzado;
    private JCheckBox chkSms360Avanzado;
    private JCheckBox chkGprs360Avanzado;
    private JCheckBox chkOtros360Avanzado;

    private final MapaPreviewPanel mapaAnalitico;

    private boolean operacionEnCurso;

    private void instalarSeleccionFuentesExplorador360() {
        if (listaFuentes360 != null) {
            listaFuentes360.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            listaFuentes360.addListSelectionListener(e -> {
                // Skips the intermediate events of a drag selection and changes made by the code
                // itself, so a refill or reset does not mark the 360 preparation as pending.
                if (e.getValueIsAdjusting() || actualizandoControlesInternamente) {
                    return;
                }

                sincronizarCheckTodasFuentes360ConSeleccion();
                actualizarEstadoFuentes360();
                marcarPreparacion360Pendiente();
            });
        }

        if (chkGeneral360 != null) {
            chkGeneral360.addActionListener(e -> {
            });
        }

        if (chkOtrasFuentes360 != null) {
            chkOtrasFuentes360.addActionListener(e -> {
                if (actualizandoControlesInternamente) {
                    return;
                }

                actualizarEstadoFuentes360();

            });
        }

        if (chkTodasFuentes360 != null) {
            chkTodasFuentes360.addActionListener(e -> {
                if (actualizandoControlesInternamente) {
                    return;
                }

                aplicarSeleccionTodasFuentes360();
                actualizarEstadoFuentes360();

            });
        }
    }

    /**
     * Rebuilds the 360 source list from the service. When conservarSeleccion is set, the selection
     * is carried over by source id, not by index, because the new list may differ in order or
     * length. If the "all sources" box is checked, every row is selected instead.
     */
    private void recargarFuentes360Disponibles(boolean conservarSeleccion) {
        if (listaFuentes360 == null) {
            return;
        }

        // The ids must be read before the model and fuentes360Disponibles are replaced: selected
        // indices point into the old list, and setModel drops the current selection.
        Set<Long> idsSeleccionados = conservarSeleccion
            ? new LinkedHashSet<>(obtenerIdsFuentes360Seleccionadas())
            : new LinkedHashSet<>();

        List<FuenteOtra> nuevas = servicioAnalisis.listarFuentesOtrasDisponibles();

        DefaultListModel<String> modelo = new DefaultListModel<>();
        if (nuevas != null) {
            for (FuenteOtra fuente : nuevas) {
                modelo.addElement(describirFuenteOtra(fuente));
            }
        }

        // Assigned before the selection is restored, so the indices found below refer to the new
        // rows. A null answer becomes an empty list, so the code below never sees null.
        fuentes360Disponibles = nuevas == null ? new ArrayList<>() : nuevas;

        // The previous value of the flag is saved and restored rather than reset to false, so a
        // call made while an outer caller already holds the guard does not release it early.
        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            listaFuentes360.setModel(modelo);

            if (chkTodasFuentes360 != null && chkTodasFuentes360.isSelected()) {
                if (!fuentes360Disponibles.isEmpty()) {
                    listaFuentes360.setSelectionInterval(0, fuentes360Disponibles.size() - 1);
                }
            } else if (conservarSeleccion && !idsSeleccionados.isEmpty()) {
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < fuentes360Disponibles.size(); i++) {
                    Long id = fuentes360Disponibles.get(i).getIdFuente();
                    if (id != null && idsSeleccionados.contains(id)) {
                        indices.add(i);
                    }
                }

                int[] seleccion = new int[indices.size()];
                for (int i = 0; i < indices.size(); i++) {
                    seleccion[i] = indices.get(i);
                }
                listaFuentes360.setSelectedIndices(seleccion);
            } else {
                listaFuentes360.clearSelection();
            }
        } finally {
            actualizandoControlesInternamente = anterior;
        }

        // Runs after the guard is released. The sync method sets the guard itself and only touches
        // the checkbox when its state differs from the selection.
        sincronizarCheckTodasFuentes360ConSeleccion();
        actualizarEstadoFuentes360();
    }

    private void aplicarSeleccionTodasFuentes360() {
        if (listaFuentes360 == null || chkTodasFuentes360 == null) {
            return;
        }

        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            int cantidad = listaFuentes360.getModel() == null ? 0 : listaFuentes360.getModel().getSize();

            if (chkTodasFuentes360.isSelected() && cantidad > 0) {
                listaFuentes360.setSelectionInterval(0, cantidad - 1);
            } else {
                listaFuentes360.clearSelection();
            }
        } finally {
            actualizandoControlesInternamente = anterior;
        }

        sincronizarCheckTodasFuentes360ConSeleccion();
    }

    private void sincronizarCheckTodasFuentes360ConSeleccion() {
        if (listaFuentes360 == null || chkTodasFuentes360 == null) {
            return;
        }

        int total = listaFuentes360.getModel() == null ? 0 : listaFuentes360.getModel().getSize();
        // An empty list never counts as fully selected. With 3 rows and 3 selected this is true;
        // with 0 rows it is false even though nothing is missing.
        boolean todas = total > 0 && listaFuentes360.getSelectedIndices().length == total;

        // Returning early when the box already matches avoids setting it, and any listener
        // reaction, when nothing changed.
        if (chkTodasFuentes360.isSelected() == todas) {
            return;
        }

        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            chkTodasFuentes360.setSelected(todas);
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

    private void actualizarEstadoFuentes360() {
        // If the "other sources" box is absent, other sources count as in use. The list is
        // disabled while "all sources" is checked, because the checkbox then drives its selection.
        boolean usaOtras = chkOtrasFuentes360 == null || chkOtrasFuentes360.isSelected();
        boolean todas = chkTodasFuentes360 != null && chkTodasFuentes360.isSelected();

        if (chkTodasFuentes360 != null) {
            chkTodasFuentes360.setEnabled(usaOtras);
        }

        if (listaFuentes360 != null) {
            listaFuentes360.setEnabled(usaOtras && !todas);
        }
    }

    /**
     * Maps selected rows back to source ids. Out-of-range indices, null ids and ids of zero or
     * less are skipped, so an empty result is possible even with rows selected.
     */
    private List<Long> obtenerIdsFuentes360Seleccionadas() {
        List<Long> ids = new ArrayList<>();
        if (listaFuentes360 == null || fuentes360Disponibles == null) {
            return ids;
        }

        for (int indice : listaFuentes360.getSelectedIndices()) {
            if (indice >= 0 && indice < fuentes360Disponibles.size()) {
                Long id = fuentes360Disponibles.get(indice).getIdFuente();
                if (id != null && id > 0) {
                    ids.add(id);
                }
            }
        }

        return ids;
    }

    /**
     * Returns every 360 control to its default and discards the last result. It does nothing while
     * the 360 worker is still running. The confirmation is only asked when there is a result to
     * lose.
     */
    private void restablecerExplorador360() {
        if (tareaExplorador360 != null && !tareaExplorador360.isDone()) {
            JOptionPane.showMessageDialog(
                    parent,
                    "Espere a que finalice la búsqueda dirigida actual antes de restablecer.",
                    "BELDELOR - ANÁLISIS DIRIGIDO",
                    JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }

        if (ultimoExplorador360 != null) {
            int opcion = JOptionPane.showConfirmDialog(
                    parent,
                    "RESTABLECER descartará el resultado actual del ANÁLISIS DIRIGIDO.\n\n¿Desea continuar?",
                    "BELDELOR - ANÁLISIS DIRIGIDO",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );

            if (opcion != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // Controls are set with the guard held, so their listeners do not mark the preparation
        // pending or re-sync partway. The dependent enabled states are recomputed once afterwards.
        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            if (txtConsulta360 != null) {
                txtConsulta360.setText("");
            }

            if (cmbModo360 != null && cmbModo360.getItemCount() > 0) {
                cmbModo360.setSelectedIndex(0);
            }

            // Index 2 is only selected when the combo has more than two items; otherwise the depth
            // stays as it was.
            if (cmbProfundidadRed360 != null && cmbProfundidadRed360.getItemCount() > 2) {
                cmbProfundidadRed360.setSelectedIndex(2);
            }

            if (txtVentana360 != null) {
                txtVentana360.setText("10");
            }

            if (chkGeneral360 != null) {
                chkGeneral360.setSelected(true);
            }

            if (chkOtrasFuentes360 != null) {
                chkOtrasFuentes360.setSelected(true);
            }

            if (chkTodasFuentes360 != null) {
                chkTodasFuentes360.setSelected(true);
            }

            // Matches the "all sources" box checked above. With an empty model nothing is
            // selected, and the later sync then unchecks the box.
            if (listaFuentes360 != null && listaFuentes360.getModel() != null && listaFuentes360.getModel().getSize() > 0) {
                listaFuentes360.setSelectionInterval(0, listaFuentes360.getModel().getSize() - 1);
            }

            if (cmbPerfilCalculo360Avanzado != null) {
                cmbPerfilCalculo360Avanzado.setSelectedItem("Completo");
            }

            if (chkTodoPeriodo360Avanzado != null) {
                chkTodoPeriodo360Avanzado.setSelected(true);
            }

            if (txtDesde360Avanzado != null) {
                txtDesde360Avanzado.setText("");
            }

            if (txtHasta360Avanzado != null) {
                txtHasta360Avanzado.setText("");
            }

            if (txtRecurrencia360Avanzado != null) {
                txtRecurrencia360Avanzado.setText("2");
            }

            seleccionar(chkLlamadas360Avanzado, true);
            seleccionar(chkSms360Avanzado, true);
            seleccionar(chkGprs360Avanzado, true);
            seleccionar(chkOtros360Avanzado, true);

            aplicarFamiliasDirigidas360(FamiliaAnalisisSeleccionable.todas());
        } finally {
            actualizandoControlesInternamente = anterior;
        }

        actualizarEstadoFuentes360();
        actualizarEstadoPeriodoDirigido360();

        ultimoExplorador360 = null;
        limpiarTablasExplorador360();
        limpiarVisualizaciones360();

        if (cmbResultado360 != null) {
            cmbResultado360.removeAllItems();
        }

        if (lblEstadoDirigido360 != null) {
            lblEstadoDirigido360.setText("Sin análisis dirigido calculado.");
        }

        actualizarEstadoAcciones360();
    }

    /**
     * Unlike a reset, this keeps every control value. It only drops the computed result and its
     * tables, charts and options, and tells the user why.
     */
    private void invalidarExplorador360PorCambioFuente() {
        ultimoExplorador360 = null;
        limpiarTablasExplorador360();
        limpiarVisualizaciones360();

        if (cmbResultado360 != null) {
            cmbResultado360.removeAllItems();
        }

        if (lblEstadoDirigido360 != null) {
            lblEstadoDirigido360.setText("El resultado dirigido fue invalidado porque cambiaron los datos de BELDELOR.");
        }

        actualizarEstadoAcciones360();
    }

    /**
     * Label order: "#id · " if there is an id, then the trimmed short description, else the file
     * name, else a fixed text. A record count is added only when above zero, e.g. "#12 · Antena
     * norte · 340 reg.".
     */
    private String describirFuenteOtra(FuenteOtra fuente) {
        if (fuente == null) {
            return "Fuente externa";
        }

        StringBuilder sb = new StringBuilder();

        if (fuente.getIdFuente() != null) {
            sb.append('#').append(fuente.getIdFuente()).append(" · ");
        }

        String corta = fuente.getDescripcionCorta();
        if (corta != null && !corta.trim().isEmpty()) {
            sb.append(corta.trim());
        } else if (!fuente.getNombreArchivo().isEmpty()) {
            sb.append(fuente.getNombreArchivo());
        } else {
            sb.append("OTRAS FUENTES");
        }

        if (fuente.getCantidadRegistros() > 0) {
            sb.append(" · ").append(fuente.getCantidadRegistros()).append(" reg.");
        }

        return sb.toString();
    }

    /**
     * Selects every subscriber row when the box is checked and the list has rows; otherwise clears
     * the selection. The box is then brought back in line, since an empty list cannot stay "all
     * selected".
     */
    private void aplicarSeleccionTodosAbonados() {
        if (chkTodosAbonados == null || listaAbonados == null) {
            return;
        }

        int cantidad = listaAbonados.getModel() == null ? 0 : listaAbonados.getModel().getSize();
        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;

        try {
            if (chkTodosAbonados.isSelected() && cantidad > 0) {
                listaAbonados.setSelectionInterval(0, cantidad - 1);
            } else {
                listaAbonados.clearSelection();
            }
        } finally {
            actualizandoControlesInternamente = anterior;
        }

        sincronizarCheckTodosAbonadosConSeleccion();
    }

    private void sincronizarCheckTodosAbonadosConSeleccion() {
        if (chkTodosAbonados == null || listaAbonados == null) {
            return;
        }

        int total = listaAbonados.getModel() == null ? 0 : listaAbonados.getModel().getSize();
        boolean todos = total > 0 && listaAbonados.getSelectedIndices().length == total;

        if (chkTodosAbonados.isSelected() == todos) {
            return;
        }

        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            chkTodosAbonados.setSelected(todos);
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

    /**
     * The range comes from the size of fuentesOtrasDisponibles, so it assumes the list model holds
     * one row per element of that list.
     */
    private void aplicarSeleccionTodasFuentesOtras() {
        int cantidad = fuentesOtrasDisponibles == null ? 0 : fuentesOtrasDisponibles.size();
        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            if (chkTodasFuentesOtras.isSelected() && cantidad > 0) {
                listaFuentesOtras.setSelectionInterval(0, cantidad - 1);
            } else {
                listaFuentesOtras.clearSelection();
            }
        } finally {
            actualizandoControlesInternamente = anterior;
        }
        sincronizarCheckTodasFuentesConSeleccion();
    }

    private void sincronizarCheckTodasFuentesConSeleccion() {
        if (chkTodasFuentesOtras == null || listaFuentesOtras == null) {
            return;
        }

        int total = listaFuentesOtras.getModel() == null ? 0 : listaFuentesOtras.getModel().getSize();
        boolean todas = total > 0 && listaFuentesOtras.getSelectedIndices().length == total;

        if (chkTodasFuentesOtras.isSelected() == todas) {
            return;
        }

        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            chkTodasFuentesOtras.setSelected(todas);
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

    /**
     * Same filtering as the 360 variant: only in-range rows with a positive, non-null id are
     * returned.
     */
    private List<Long> obtenerIdsFuentesSeleccionadas() {
        List<Long> ids = new ArrayList<>();
        if (fuentesOtrasDisponibles == null) {
            return ids;
        }
        for (int indice : listaFuentesOtras.getSelectedIndices()) {
            if (indice >= 0 && indice < fuentesOtrasDisponibles.size()) {
                Long id = fuentesOtrasDisponibles.get(indice).getIdFuente();
                if (id != null && id > 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * When an "all" box is checked its list is fully selected. Otherwise only the box is corrected
     * to match whatever selection already exists.
     */
    private void aplicarModoSeleccion() {
        listaAbonados.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        listaFuentesOtras.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        if (chkTodosAbonados != null && chkTodosAbonados.isSelected()) {
            aplicarSeleccionTodosAbonados();
        } else {
            sincronizarCheckTodosAbonadosConSeleccion();
        }

        if (chkTodasFuentesOtras.isSelected()) {
            aplicarSeleccionTodasFuentesOtras();
        } else {
            sincronizarCheckTodasFuentesConSeleccion();
        }
    }

    private void actualizarEstadoPeriodo() {
        boolean personalizado = !chkTodoPeriodo.isSelected();
        txtDesde.setEnabled(personalizado);
        txtHasta.setEnabled(personalizado);
    }

    /**
     * Rows map by position to entidadesDisponibles, so the list model must be filled in that same
     * order. Indices beyond the list are ignored.
     */
    private List<Long> obtenerIdsSeleccionados() {
        List<Long> ids = new ArrayList<>();
        for (int indice : listaAbonados.getSelectedIndices()) {
            if (indice >= 0 && indice < entidadesDisponibles.size()) {
                ids.add(entidadesDisponibles.get(indice).getIdAbonado());
            }
        }
        return ids;
    }

    /**
     * Does nothing when there is no result or no summary, so the previous screen stays as it was.
     */
    private void presentarResultado(ResultadoAnalisisBase resultado) {
        if (resultado == null || resultado.getResumen() == null) {
            return;
        }

        ResumenUniversoAnalitico r = resultado.getResumen();
        String periodo = construirPeriodoVisible(r);

        lblContexto.setText(
                "LLAMADAS, SMS Y GPRS | "
                        + r.getEntidades() + " entidad(es) | "
                        + r.getEventos() + " evento(s) | "
                        + periodo
        );

        actualizarDisponibilidadVistas(UniversoDatosAnalisis.LLAMADAS_SMS_GPRS);
        actualizarGraficosPrincipales(resultado);
        actualizarSemanticaRelacionalHistorica(resultado);
        actualizarGraficosContactosYGprs(resultado);
        actualizarGraficoComunicacionesTecnica(resultado);
        if (mapaAnalitico != null) servicioMapaAnalitico.actualizar(mapaAnalitico, resultado);
        actualizarVistasEspacialesHistoricas(resultado);
        lblEstadoFiltros.setText(
                "Análisis actualizado: "
                        + NormalizadorFechaHora.formatear(LocalDateTime.now())
                        + ". Actividad cruzada, movilidad y clústeres recalculados con los parámetros seleccionados."
        );

        cargarTablaContactos(resultado);
        cargarTablaRelacionesDirectas(resultado);
        cargarTablaContactosComunes(resultado);
        cargarTablaContactosExclusivos(resultado);
        cargarTablaNexos(resultado);
        cargarMatrizRelacional(resultado);
        cargarTablaGeografia(resultado);
        cargarTablaViajes(resultado);
        actualizarViajesCoincidentesVisual();
        cargarTablaMovilidad(resultado);
        cargarTablaClusters(resultado);
        cargarTablaGprs(resultado);
        cargarTablaComparativa(resultado);
        actualizarSelectorPerfilesVisuales();
        cargarActividadCruzada(resultado);
        cargarTimelineCruzado(resultado);
        cargarTablaHallazgos(resultado);
        cargarTablaCronologia(resultado);

        // The previous map selection belonged to the earlier result. It is cleared before the
        // evidence reload so stale evidence is not shown against new data.
        seleccionCartograficaActual = null;
        recargarEvidencias();

        // The package button stays disabled while another operation is running, even when the new
        // result is reportable.
        btnGenerarPaquete.setEnabled(hayResultadoReportable() && !operacionEnCurso);
        btnGenerarPaquete.setToolTipText(
                "Genera juntos el PDF y el XLSX del análisis en la misma carpeta. No crea un ZIP."
        );

        // Runs last so column widths are computed from the tables loaded above.
        ajustarColumnasAnaliticas();
    }

}
