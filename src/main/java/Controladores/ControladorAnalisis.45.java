package Controladores;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Servicios.ServicioUniversoAnaliticoUnificado;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {
    private JComboBox<String> cmbAlcanceCriteriosAnalisis;
    private JComboBox<String> cmbUnionCriterioAnalisis;
    private JComboBox<String> cmbCampoCriterioAnalisis;
    private JComboBox<String> cmbOperadorCriterioAnalisis;
    private JTextField txtValorCriterioAnalisis;
    private JTable tablaCriteriosAnalisis;
    private JLabel lblResumenCriteriosAnalisis;
    private JComboBox<String> cmbGrupoCriterioAnalisis;
    private JComboBox<String> cmbUnionGrupoCriterioAnalisis;
    private JButton btnPrevisualizarUniversoAnalisis;
    private JLabel lblVistaPreviaUniversoAnalisis;
    private SwingWorker<ResumenUniversoAnaliticoUnificado, Void> tareaVistaPreviaUniversoAnalisis;
    private int ultimoGrupoCriteriosAnalisis = 1;
    private boolean actualizandoGrupoCriteriosAnalisis;
    private final List<CriterioAnalisisPersonalizado> criteriosAnalisisPersonalizados = new ArrayList<>();

    // ── Criterios personalizados ──────────────────────────────────────────────────────────
    private boolean criteriosPersonalizadosHabilitados() {
        // The scope is matched by its visible combo text, ignoring case. Renaming that item
        // disables every custom-criteria path.
        return cmbAlcanceCriteriosAnalisis != null
            && "Criterios personalizados".equalsIgnoreCase(valorCombo(cmbAlcanceCriteriosAnalisis));
    }

    private void agregarCriterioAnalisis() {
        if (!criteriosPersonalizadosHabilitados()) return;
        String valor = txtValorCriterioAnalisis == null ? "" : txtValorCriterioAnalisis.getText().trim();
        if (valor.isEmpty()) {
            mostrarError("Ingrese un valor para el criterio del análisis.");
            return;
        }

        int grupo = grupoCriteriosSeleccionado();
        CriterioAnalisisPersonalizado.Campo campo = CriterioAnalisisPersonalizado.Campo.desdeTexto(valorCombo(cmbCampoCriterioAnalisis));
        CriterioAnalisisPersonalizado.Operador operador = CriterioAnalisisPersonalizado.Operador.desdeTexto(valorCombo(cmbOperadorCriterioAnalisis));

        // The first criterion of a group has nothing before it inside the group, so its internal
        // union is fixed to Y. Group 1 has no earlier group, so its group union is also Y.
        boolean primerCriterioDelGrupo = !existeCriterioEnGrupo(grupo);
        CriterioAnalisisPersonalizado.Union unionInterna = primerCriterioDelGrupo
            ? CriterioAnalisisPersonalizado.Union.Y
            : CriterioAnalisisPersonalizado.Union.desdeTexto(valorCombo(cmbUnionCriterioAnalisis));
        // Later groups reuse the union already stored on their criteria. This keeps every
        // criterion of a group on the same group union.
        CriterioAnalisisPersonalizado.Union unionGrupo = grupo <= 1
            ? CriterioAnalisisPersonalizado.Union.Y
            : unionGrupoSeleccionadoOExistente(grupo);

        criteriosAnalisisPersonalizados.add(new CriterioAnalisisPersonalizado(campo, operador, valor, unionInterna, grupo, unionGrupo));
        if (txtValorCriterioAnalisis != null) {
            txtValorCriterioAnalisis.setText("");
            txtValorCriterioAnalisis.requestFocusInWindow();
        }
        actualizarTablaCriteriosAnalisis();
        // Any change to the criteria makes a previous preview count stale.
        invalidarPorCambioParametros();
        actualizarEstadoPreparacion();
    }

    private void quitarCriterioAnalisisSeleccionado() {
        if (tablaCriteriosAnalisis == null) return;
        int fila = tablaCriteriosAnalisis.getSelectedRow();
        if (fila < 0) return;
        // The selected view row is converted to a model row so removal stays correct if the table
        // is sorted. Model rows match list indexes because the table is rebuilt from the list in
        // order. After a removal, the next criterion of that group becomes the first one, and its
        // stored internal union is no longer shown.
        int modelo = tablaCriteriosAnalisis.convertRowIndexToModel(fila);
        if (modelo >= 0 && modelo < criteriosAnalisisPersonalizados.size()) {
            criteriosAnalisisPersonalizados.remove(modelo);
            actualizarTablaCriteriosAnalisis();
            invalidarPorCambioParametros();
            actualizarEstadoPreparacion();
        }
    }

    private void limpiarCriteriosAnalisis() {
        // Nothing has changed when the list is empty and the counter is at 1. Returning early
        // avoids invalidating the preview for nothing.
        if (criteriosAnalisisPersonalizados.isEmpty() && ultimoGrupoCriteriosAnalisis == 1) return;
        criteriosAnalisisPersonalizados.clear();
        ultimoGrupoCriteriosAnalisis = 1;
        inicializarGruposCriteriosAnalisis();
        actualizarTablaCriteriosAnalisis();
        invalidarPorCambioParametros();
        actualizarEstadoPreparacion();
    }

    private void actualizarTablaCriteriosAnalisis() {
        if (tablaCriteriosAnalisis != null && tablaCriteriosAnalisis.getModel() instanceof DefaultTableModel) {
            DefaultTableModel modelo = (DefaultTableModel) tablaCriteriosAnalisis.getModel();
            // The table is rebuilt from the list with one row per criterion in list order. The
            // first row of a group shows INICIO for its internal union. Only a group's first row
            // shows its group union, and group 1 shows INICIO there.
            modelo.setRowCount(0);
            for (int i = 0; i < criteriosAnalisisPersonalizados.size(); i++) {
                CriterioAnalisisPersonalizado c = criteriosAnalisisPersonalizados.get(i);
                boolean primeroGrupo = esPrimerCriterioDelGrupo(i, c.getGrupo());
                modelo.addRow(new Object[]{
                    "Grupo " + c.getGrupo(),
                    c.getGrupo() <= 1 ? "INICIO" : (primeroGrupo ? c.getUnionGrupo().getTextoVisible() : ""),
                    primeroGrupo ? "INICIO" : c.getUnion().getTextoVisible(),
                    c.getCampo().getTextoVisible(),
                    c.getOperador().getTextoVisible(),
                    c.getValor()
                });
            }
        }
        actualizarHabilitacionCriteriosAnalisis();
    }

    /**
     * The list is scanned from the start for each row, so building the table is quadratic in the
     * number of criteria.
     */
    private boolean esPrimerCriterioDelGrupo(int indice, int grupo) {
        for (int i = 0; i < indice; i++) {
            CriterioAnalisisPersonalizado anterior = criteriosAnalisisPersonalizados.get(i);
            if (anterior != null && anterior.getGrupo() == grupo) return false;
        }
        return true;
    }

    private void actualizarResumenCriteriosAnalisis() {
        if (lblResumenCriteriosAnalisis == null) return;
        if (!criteriosPersonalizadosHabilitados()) {
            lblResumenCriteriosAnalisis.setText("Sin criterios adicionales: se analiza el universo seleccionado arriba.");
            return;
        }
        if (criteriosAnalisisPersonalizados.isEmpty()) {
            lblResumenCriteriosAnalisis.setText("Sin condiciones agregadas: se analizará todo el universo seleccionado arriba.");
            return;
        }

        // Groups appear in order of first appearance in the list, not in numeric order. For
        // example, criteria in groups 2, 1, 2 print Grupo 2 first. The first printed group's union
        // is omitted.
        LinkedHashMap<Integer, List<CriterioAnalisisPersonalizado>> grupos = agruparCriteriosAnalisis();
        StringBuilder sb = new StringBuilder("<html><b>Universo solicitado:</b> ");
        boolean primerGrupo = true;
        for (Map.Entry<Integer, List<CriterioAnalisisPersonalizado>> entrada : grupos.entrySet()) {
            List<CriterioAnalisisPersonalizado> criterios = entrada.getValue();
            if (criterios == null || criterios.isEmpty()) continue;
            CriterioAnalisisPersonalizado primero = criterios.get(0);
            if (!primerGrupo) sb.append(" <b>").append(primero.getUnionGrupo().getTextoVisible()).append("</b> ");
            sb.append("<b>Grupo ").append(entrada.getKey()).append(":</b> (");
            for (int i = 0; i < criterios.size(); i++) {
                CriterioAnalisisPersonalizado c = criterios.get(i);
                if (i > 0) sb.append(" <b>").append(c.getUnion().getTextoVisible()).append("</b> ");
                sb.append(c.descripcionVisible());
            }
            sb.append(")");
            primerGrupo = false;
        }
        sb.append("</html>");
        lblResumenCriteriosAnalisis.setText(sb.toString());
    }

    private List<CriterioAnalisisPersonalizado> obtenerCriteriosAnalisisActivos() {
        // A copy is returned, so later edits to the list do not reach the caller. The result is
        // empty when the scope is not "Criterios personalizados", even if criteria remain stored.
        if (!criteriosPersonalizadosHabilitados()) return Collections.emptyList();
        if (criteriosAnalisisPersonalizados.isEmpty()) return Collections.emptyList();
        return new ArrayList<>(criteriosAnalisisPersonalizados);
    }

    private LinkedHashMap<Integer, List<CriterioAnalisisPersonalizado>> agruparCriteriosAnalisis() {
        LinkedHashMap<Integer, List<CriterioAnalisisPersonalizado>> grupos = new LinkedHashMap<>();
        for (CriterioAnalisisPersonalizado criterio : criteriosAnalisisPersonalizados) {
            if (criterio == null) continue;
            // Group numbers below 1 are merged into group 1.
            grupos.computeIfAbsent(Math.max(1, criterio.getGrupo()), k -> new ArrayList<>()).add(criterio);
        }
        return grupos;
    }

    private void inicializarGruposCriteriosAnalisis() {
        if (cmbGrupoCriterioAnalisis == null) return;
        // The flag stays raised while the items are replaced and reselected. The finally block
        // lowers it even if a call throws.
        actualizandoGrupoCriteriosAnalisis = true;
        try {
            cmbGrupoCriterioAnalisis.removeAllItems();
            int maximo = Math.max(1, ultimoGrupoCriteriosAnalisis);
            for (int i = 1; i <= maximo; i++) cmbGrupoCriterioAnalisis.addItem("Grupo " + i);
            // The highest group is selected, so new criteria go into the newest group.
            cmbGrupoCriterioAnalisis.setSelectedIndex(maximo - 1);
        } finally {
            actualizandoGrupoCriteriosAnalisis = false;
        }
        sincronizarUnionGrupoSeleccionado();
    }

    private void crearNuevoGrupoCriteriosAnalisis() {
        // The new group number is one past both the counter and the highest group in use, so it
        // never reuses a number. For example, a counter of 2 with criteria in group 3 gives group
        // 4. The group holds no criteria until one is added, and its union with earlier groups
        // starts as Y.
        if (!criteriosPersonalizadosHabilitados()) return;
        ultimoGrupoCriteriosAnalisis = Math.max(ultimoGrupoCriteriosAnalisis, maximoGrupoExistente()) + 1;
        inicializarGruposCriteriosAnalisis();
        if (cmbUnionGrupoCriterioAnalisis != null) cmbUnionGrupoCriterioAnalisis.setSelectedItem("Y");
        if (txtValorCriterioAnalisis != null) txtValorCriterioAnalisis.requestFocusInWindow();
    }

    private int maximoGrupoExistente() {
        // This starts at 1, so an empty list reports group 1.
        int maximo = 1;
        for (CriterioAnalisisPersonalizado criterio : criteriosAnalisisPersonalizados) {
            if (criterio != null) maximo = Math.max(maximo, criterio.getGrupo());
        }
        return maximo;
    }

    private int grupoCriteriosSeleccionado() {
        // The number is read after the last space of an item such as "Grupo 3", which gives 3. A
        // missing selection, unparsable text or a value below 1 gives group 1.
        if (cmbGrupoCriterioAnalisis == null || cmbGrupoCriterioAnalisis.getSelectedItem() == null) return 1;
        String texto = String.valueOf(cmbGrupoCriterioAnalisis.getSelectedItem()).trim();
        int espacio = texto.lastIndexOf(' ');
        String numero = espacio >= 0 ? texto.substring(espacio + 1) : texto;
        try {
            return Math.max(1, Integer.parseInt(numero.trim()));
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    private boolean existeCriterioEnGrupo(int grupo) {
        for (CriterioAnalisisPersonalizado criterio : criteriosAnalisisPersonalizados) {
            if (criterio != null && criterio.getGrupo() == grupo) return true;
        }
        return false;
    }

    private CriterioAnalisisPersonalizado.Union unionGrupoSeleccionadoOExistente(int grupo) {
        // The union stored on an existing criterion of the group wins. The combo value is used
        // only for a group that has no criteria yet.
        for (CriterioAnalisisPersonalizado criterio : criteriosAnalisisPersonalizados) {
            if (criterio != null && criterio.getGrupo() == grupo) return criterio.getUnionGrupo();
        }
        return CriterioAnalisisPersonalizado.Union.desdeTexto(valorCombo(cmbUnionGrupoCriterioAnalisis));
    }

    private void sincronizarUnionGrupoSeleccionado() {
        if (cmbUnionGrupoCriterioAnalisis == null) return;
        int grupo = grupoCriteriosSeleccionado();
        CriterioAnalisisPersonalizado.Union union = grupo <= 1
            ? CriterioAnalisisPersonalizado.Union.Y
            : unionGrupoSeleccionadoOExistente(grupo);
        actualizandoGrupoCriteriosAnalisis = true;
        try {
            cmbUnionGrupoCriterioAnalisis.setSelectedItem(union.getTextoVisible());
            // The group-union combo is editable only for groups after the first, and only in
            // "Criterios personalizados" mode.
            cmbUnionGrupoCriterioAnalisis.setEnabled(criteriosPersonalizadosHabilitados() && grupo > 1);
        } finally {
            actualizandoGrupoCriteriosAnalisis = false;
        }
    }

    private void actualizarUnionGrupoSeleccionado() {
        int grupo = grupoCriteriosSeleccionado();
        // For group 1 or a group with no criteria there is nothing to rewrite. The combo value is
        // then picked up when the first criterion is added.
        if (grupo <= 1 || !existeCriterioEnGrupo(grupo)) return;
        CriterioAnalisisPersonalizado.Union nueva = CriterioAnalisisPersonalizado.Union.desdeTexto(valorCombo(cmbUnionGrupoCriterioAnalisis));
        boolean cambiado = false;
        for (int i = 0; i < criteriosAnalisisPersonalizados.size(); i++) {
            CriterioAnalisisPersonalizado actual = criteriosAnalisisPersonalizados.get(i);
            if (actual == null || actual.getGrupo() != grupo || actual.getUnionGrupo() == nueva) continue;
            // Each criterion of the group is replaced by a copy that carries the new group union.
            // This keeps the union consistent across the whole group.
            criteriosAnalisisPersonalizados.set(i, new CriterioAnalisisPersonalizado(
                actual.getCampo(), actual.getOperador(), actual.getValor(), actual.getUnion(), actual.getGrupo(), nueva));
            cambiado = true;
        }
        // Refreshing and invalidating happen only when a criterion actually changed.
        if (cambiado) {
            actualizarTablaCriteriosAnalisis();
            invalidarPorCambioParametros();
            actualizarEstadoPreparacion();
        }
    }

    private void previsualizarUniversoAnalisis() {
        // Pressing the button while a preview is running cancels that preview instead of starting
        // a second one. The worker's done() then reports the cancellation, restores the button and
        // clears this field.
        if (tareaVistaPreviaUniversoAnalisis != null && !tareaVistaPreviaUniversoAnalisis.isDone()) {
            tareaVistaPreviaUniversoAnalisis.cancel(true);
            marcarVistaPreviaUniversoPendiente();
            return;
        }

        final ConfiguracionUniversoAnalitico configuracion;
        try {
            // The lists are reloaded before the configuration is built, so the preview counts
            // against the current entities and sources. Any failure while building or validating
            // is shown to the user, and no worker is started.
            recargarEntidadesDisponibles(true);
            recargarFuentesOtrasDisponibles(true);
            configuracion = construirConfiguracionUnificada();
            configuracion.validar();
        } catch (Exception ex) {
            mostrarError("No se pudo preparar la previsualización del universo.\n\nDetalle: "
                + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
            return;
        }

        // The button stays enabled while the preview runs because it now serves as the cancel
        // control.
        if (btnPrevisualizarUniversoAnalisis != null) {
            btnPrevisualizarUniversoAnalisis.setEnabled(true);
            btnPrevisualizarUniversoAnalisis.setText("CANCELAR PREVISUALIZACIÓN");
        }
        if (lblVistaPreviaUniversoAnalisis != null) {
            lblVistaPreviaUniversoAnalisis.setText("Revisando el universo efectivo en la Base de Datos...");
        }

        tareaVistaPreviaUniversoAnalisis = new SwingWorker<ResumenUniversoAnaliticoUnificado, Void>() {
            @Override
            protected ResumenUniversoAnaliticoUnificado doInBackground() {
                return new ServicioUniversoAnaliticoUnificado().resumir(configuracion);
            }

            @Override
            protected void done() {
                try {
                    if (isCancelled()) {
                        if (lblVistaPreviaUniversoAnalisis != null) {
                            lblVistaPreviaUniversoAnalisis.setText("Previsualización cancelada.");
                        }
                        return;
                    }
                    ResumenUniversoAnaliticoUnificado resumen = get();
                    if (lblVistaPreviaUniversoAnalisis != null) {
                        lblVistaPreviaUniversoAnalisis.setText(textoVistaPreviaUniverso(resumen));
                    }
                } catch (Exception ex) {
                    // get() wraps failures from doInBackground, so the cause is unwrapped to show
                    // the service's own message.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    if (lblVistaPreviaUniversoAnalisis != null) {
                        lblVistaPreviaUniversoAnalisis.setText("No se pudo previsualizar el universo.");
                    }
                    mostrarError("No se pudo previsualizar el universo analítico.\n\nDetalle: "
                        + (causa.getMessage() == null ? causa.toString() : causa.getMessage()));
                } finally {
                    if (btnPrevisualizarUniversoAnalisis != null) {
                        btnPrevisualizarUniversoAnalisis.setText("PREVISUALIZAR UNIVERSO");
                        btnPrevisualizarUniversoAnalisis.setEnabled(true);
                    }
                    // The field is cleared on every outcome, so the next press starts a new
                    // preview rather than cancelling.
                    tareaVistaPreviaUniversoAnalisis = null;
                }
            }
        };
        tareaVistaPreviaUniversoAnalisis.execute();
    }

    private String textoVistaPreviaUniverso(ResumenUniversoAnaliticoUnificado resumen) {
        // A missing activity date is shown as "sin fecha". Dates are written day first with a
        // 24-hour clock.
        if (resumen == null) return "Previsualización sin resultados.";
        DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        String desde = resumen.getPrimeraActividad() == null ? "sin fecha" : resumen.getPrimeraActividad().format(formato);
        String hasta = resumen.getUltimaActividad() == null ? "sin fecha" : resumen.getUltimaActividad().format(formato);
        return "<html><b>Universo efectivo:</b> " + resumen.getRegistrosTotales()
            + " registro(s) · GENERAL: " + resumen.getRegistrosLlamadasSmsGprs()
            + " · OTRAS FUENTES: " + resumen.getRegistrosOtrasFuentes()
            + " · Con geografía utilizable: " + resumen.getAptosAnalisisEspacial()
            + " · Período observado: " + desde + " → " + hasta + "</html>";
    }

    private void marcarVistaPreviaUniversoPendiente() {
        // Any running preview is cancelled so its result cannot overwrite the pending notice after
        // the parameters have changed.
        if (tareaVistaPreviaUniversoAnalisis != null && !tareaVistaPreviaUniversoAnalisis.isDone()) {
            tareaVistaPreviaUniversoAnalisis.cancel(true);
        }
        if (lblVistaPreviaUniversoAnalisis != null) {
            lblVistaPreviaUniversoAnalisis.setText(
                "Previsualización pendiente: pulse PREVISUALIZAR UNIVERSO para contar el universo efectivo sin ejecutar el análisis.");
        }
        if (btnPrevisualizarUniversoAnalisis != null) {
            btnPrevisualizarUniversoAnalisis.setText("PREVISUALIZAR UNIVERSO");
            btnPrevisualizarUniversoAnalisis.setEnabled(criteriosPersonalizadosHabilitados()
                || cmbAlcanceCriteriosAnalisis == null
                || !"Criterios personalizados".equalsIgnoreCase(valorCombo(cmbAlcanceCriteriosAnalisis)));
        }
    }

    // ── Apertura de gráficos en ventana completa ──────────────────────────────────────────

    private void instalarInteraccionGraficoCompleto(JLabel label, String destinoBase) {
        if (label == null) return;
        MouseAdapter adaptador = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                String destino = destinoGraficoCompleto(destinoBase, e, label);
                label.setCursor(destino == null ? java.awt.Cursor.getDefaultCursor()
                    : java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                label.setToolTipText(destino == null ? null : tooltipGraficoCompleto(destino));
            }
            @Override public void mouseExited(MouseEvent e) {
                label.setCursor(java.awt.Cursor.getDefaultCursor());
                label.setToolTipText(null);
            }
            @Override public void mouseClicked(MouseEvent e) {
                // Only left clicks open a chart.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                String destino = destinoGraficoCompleto(destinoBase, e, label);
                if (destino != null) abrirDestinoGraficoCompleto(destino);
            }
        };
        // The same adapter is registered twice because mouseMoved is only delivered to motion
        // listeners.
        label.addMouseListener(adaptador);
        label.addMouseMotionListener(adaptador);
    }

    private String destinoGraficoCompleto(String base, MouseEvent e, JLabel label) {
        // This returns null when there is no icon or base, when coordenadaRaster gives no point,
        // or when the icon has no positive size. A null result shows the default cursor and no
        // tooltip.
        if (base == null || label == null || label.getIcon() == null || e == null) return null;
        int[] p = coordenadaRaster(label, e);
        if (p == null) return null;
        int w = label.getIcon().getIconWidth();
        int h = label.getIcon().getIconHeight();
        if (w <= 0 || h <= 0) return null;
        return switch (base) {
            case "RESUMEN" -> destinoResumenPorCoordenada(p[0], p[1], w, h);
            case "TIEMPO" -> destinoTemporalPorCoordenada(p[0], p[1], w, h);
            case "CONTACTOS" -> destinoContactosPorCoordenada(p[0], p[1], w, h);
            case "ESPACIO" -> destinoEspacioPorCoordenada(p[0], p[1], w, h);
            case "GPRS" -> destinoGprsPorCoordenada(p[0], p[1], w, h);
            case "TECNICA" -> destinoTecnicaPorCoordenada(p[0], p[1], w, h);
            // The whole communications chart opens a single destination. Any unlisted base opens
            // itself unchanged.
            case "COMUNICACIONES" -> "COMUNICACIONES";
            case "PERFIL" -> destinoPerfilPorCoordenada(p[0], p[1], w, h);
            default -> base;
        };
    }

}
