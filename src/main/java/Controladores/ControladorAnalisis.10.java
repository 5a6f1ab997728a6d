package Controladores;
import Herramientas.ExportadorPdfRedRelacionalVisual;
import Modelo.Analisis.EstadoCaminosRedRelacionalVisual;
import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import VeldaVik.view.HistorialPosicionesRedRelacionalVisual;
import VeldaVik.view.PanelImagenZoomable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ControladorAnalisis {

    private final Component parent;
    private final JLabel lblRedRelaciones;
    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;
    /**
     * Manual node positions keyed by node key, kept in insertion order. Undo and redo replace this
     * map's contents.
     */
    private final Map<String, Point> posicionesManualesRedRelacionalVisual = new LinkedHashMap<>();
    private final LinkedHashSet<String> nodosBloqueadosRedRelacionalVisual = new LinkedHashSet<>();
    private final HistorialPosicionesRedRelacionalVisual historialPosicionesRedRelacionalVisual
            = new HistorialPosicionesRedRelacionalVisual(30);
    /**
     * Entity scale stays between 0.70 and 1.60 in steps of one decimal.
     */
    private double escalaEntidadesRedRelacionalVisual = 1.0d;
    /**
     * Layout variant, always between 0 and 11.
     */
    private int varianteDistribucionRedRelacionalVisual = 0;

    private void abrirSelectorMultipleCaminosRedRelacional() {
        if (!(lblRedRelaciones instanceof PanelImagenZoomable)) {
            return;
        }
        EstadoCaminosRedRelacionalVisual estado = estadoCaminosRedRelacionalActual();
        if (estado == null || !estado.tieneCaminos()) {
            JOptionPane.showMessageDialog(parent,
                    "Seleccione primero dos extremos de la RED con Ctrl + clic derecho.",
                    "Seleccionar caminos", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        final List<EstadoCaminosRedRelacionalVisual.Camino> todos = estado.getCaminos();
        final JComboBox<String> cmbSaltos = new JComboBox<>();
        cmbSaltos.addItem("Sin límite");
        int max = 0;
        for (EstadoCaminosRedRelacionalVisual.Camino c : todos) {
            max = Math.max(max, c.getCantidadSaltos());
        }
        // Offers one limit per hop count from 1 up to the longest path. If no path has a positive
        // hop count, only "Sin límite" is offered.
        for (int i = 1; i <= max; i++) {
            cmbSaltos.addItem(String.valueOf(i));
        }
        // An empty stored filter means no limit. A non-editable combo ignores a value that is not
        // among its items and keeps its current selection.
        cmbSaltos.setSelectedItem(estado.getFiltroMaxSaltos().isEmpty() ? "Sin límite" : estado.getFiltroMaxSaltos());

        final JComboBox<String> cmbTipo = new JComboBox<>(new String[]{"Todos", "Directos", "Indirectos", "Mixtos"});
        cmbTipo.setSelectedItem(estado.getFiltroTipoRelaciones().isEmpty() ? "Todos" : estado.getFiltroTipoRelaciones());

        final DefaultListModel<OpcionCaminoRed> modelo = new DefaultListModel<>();
        final JList<OpcionCaminoRed> lista = new JList<>(modelo);
        lista.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        lista.setVisibleRowCount(12);
        lista.setFixedCellHeight(22);
        JScrollPane scroll = new JScrollPane(lista);
        scroll.setPreferredSize(new Dimension(620, 280));

        // Preselect the stored selection, or else the active path if nothing was stored.
        final Set<String> seleccionPrevia = new LinkedHashSet<>(estado.getIdsSeleccionados());
        if (seleccionPrevia.isEmpty() && estado.getCaminoActivo() != null) {
            seleccionPrevia.add(estado.getCaminoActivo().getIdCamino());
        }

        // Rebuilds the list from the current filters and reselects entries from the selection
        // captured when the dialog opened, not from clicks made since.
        final Runnable refrescar = () -> {
            final String saltos = String.valueOf(cmbSaltos.getSelectedItem());
            final String tipo = String.valueOf(cmbTipo.getSelectedItem());
            List<Integer> indicesSeleccion = new ArrayList<Integer>();
            modelo.clear();
            for (int indiceCamino = 0; indiceCamino < todos.size(); indiceCamino++) {
                EstadoCaminosRedRelacionalVisual.Camino camino = todos.get(indiceCamino);
                if (!cumpleFiltroCamino(camino, saltos, tipo)) {
                    continue;
                }
                int pos = modelo.size();
                // The entry keeps its index in the unfiltered list, so the indices handed to the
                // viewer stay valid whatever the filters hide.
                modelo.addElement(new OpcionCaminoRed(indiceCamino, camino));
                if (seleccionPrevia.contains(camino.getIdCamino())) {
                    indicesSeleccion.add(pos);
                }
            }
            // These are positions in the filtered model, which is what setSelectedIndices expects.
            int[] idx = new int[indicesSeleccion.size()];
            for (int tmp = 0; tmp < idx.length; tmp++) {
                idx[tmp] = indicesSeleccion.get(tmp).intValue();
            }
            lista.setSelectedIndices(idx);
        };
        cmbSaltos.addActionListener(e -> refrescar.run());
        cmbTipo.addActionListener(e -> refrescar.run());
        refrescar.run();

        JButton btnTodos = new JButton("Seleccionar visibles");
        JButton btnNinguno = new JButton("Limpiar selección");
        btnTodos.addActionListener(e -> {
            // Guards against selecting the interval 0 to -1 when the filters leave the list empty.
            if (modelo.size() > 0) {
                lista.setSelectionInterval(0, modelo.size() - 1);
            }
        });
        btnNinguno.addActionListener(e -> lista.clearSelection());

        JPanel acciones = new JPanel(new GridLayout(1, 2, 6, 0));
        acciones.add(btnTodos);
        acciones.add(btnNinguno);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel filtros = new JPanel(new GridLayout(2, 2, 6, 4));
        filtros.add(new JLabel("Máx. saltos:"));
        filtros.add(cmbSaltos);
        filtros.add(new JLabel("Tipo de relaciones:"));
        filtros.add(cmbTipo);
        panel.add(filtros);
        panel.add(Box.createVerticalStrut(6));
        panel.add(new JLabel("Seleccione uno o varios caminos a representar/exportar:"));
        panel.add(scroll);
        panel.add(Box.createVerticalStrut(4));
        panel.add(acciones);

        int opcion = JOptionPane.showConfirmDialog(parent, panel,
                "Seleccionar caminos relacionales", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (opcion != JOptionPane.OK_OPTION) {
            return;
        }
        List<OpcionCaminoRed> elegidos = lista.getSelectedValuesList();
        // Pressing OK with nothing selected only warns. The viewer state is left unchanged.
        if (elegidos == null || elegidos.isEmpty()) {
            JOptionPane.showMessageDialog(parent, "Seleccione al menos un camino.",
                    "Seleccionar caminos", JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<Integer> indices = new ArrayList<Integer>();
        for (OpcionCaminoRed o : elegidos) {
            indices.add(Integer.valueOf(o.indiceOriginal));
        }
        PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
        // The selector and route state are refreshed only when the viewer reports that it accepted
        // the selection.
        if (visor.seleccionarCaminosRelacionales(indices, String.valueOf(cmbSaltos.getSelectedItem()),
                String.valueOf(cmbTipo.getSelectedItem()))) {
            actualizarSelectorCaminosRedRelacionalVisual();
            refrescarEstadoRutaRedRelacionalVisual();
        }
    }

    private static boolean cumpleFiltroCamino(EstadoCaminosRedRelacionalVisual.Camino c, String maxSaltos, String tipo) {
        if (c == null) {
            return false;
        }
        if (maxSaltos != null && !"Sin límite".equals(maxSaltos)) {
            try {
                // Only paths longer than the limit are dropped. With a limit of "3", a 3-hop path
                // is kept.
                if (c.getCantidadSaltos() > Integer.parseInt(maxSaltos)) {
                    return false;
                }
            } catch (NumberFormatException ignore) {
                // Filtro defensivo: si el texto no es numérico, no se excluye el camino.
            }
        }
        String t = tipo == null ? "Todos" : tipo;
        // The path's type text is lowercased with the root locale and matched by substring.
        String real = c.getTipoRelaciones() == null ? "" : c.getTipoRelaciones().toLowerCase(java.util.Locale.ROOT);
        if ("Directos".equals(t)) {
            return real.contains("directas");
        }
        if ("Indirectos".equals(t)) {
            return real.contains("indirectas");
        }
        if ("Mixtos".equals(t)) {
            return real.contains("mixtas");
        }
        return true;
    }

    /**
     * A list entry that pairs a path with its index in the full list. Its toString is the text the
     * JList shows.
     */
    private static final class OpcionCaminoRed {
        final int indiceOriginal;
        final EstadoCaminosRedRelacionalVisual.Camino camino;

        OpcionCaminoRed(int indiceOriginal, EstadoCaminosRedRelacionalVisual.Camino camino) {
            this.indiceOriginal = indiceOriginal;
            this.camino = camino;
        }

        @Override
        public String toString() {
            return camino == null ? "" : camino.getEtiquetaSelector();
        }
    }

    private EstadoCaminosRedRelacionalVisual estadoCaminosRedRelacionalActual() {
        if (!(lblRedRelaciones instanceof PanelImagenZoomable)) {
            // Without the zoomable viewer this returns an empty state with no paths and an active
            // index of -1.
            return new EstadoCaminosRedRelacionalVisual("", "", "", "", Collections.<EstadoCaminosRedRelacionalVisual.Camino>emptyList(), -1, "0", true, false);
        }
        return ((PanelImagenZoomable) lblRedRelaciones).getEstadoCaminosRedRelacionalVisual();
    }

    private String descripcionSeleccionResaltadaRedRelacional() {
        if (!(lblRedRelaciones instanceof PanelImagenZoomable)) {
            return "";
        }
        PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
        RegionAristaRedRelacionalVisual arista = visor.getAristaSeleccionada();
        if (arista != null) {
            return "Relación " + etiquetaArista(arista.getEtiquetaA(), arista.getClaveA())
                    + " ↔ " + etiquetaArista(arista.getEtiquetaB(), arista.getClaveB());
        }
        List<String> claves = visor.getClavesNodosSeleccionados();
        if (claves == null || claves.isEmpty()) {
            return "";
        }
        List<String> etiquetas = new ArrayList<String>();
        for (String clave : claves) {
            etiquetas.add(etiquetaNodoRedVisible(clave));
        }
        return String.join(", ", etiquetas);
    }

    private String etiquetaNodoRedVisible(String clave) {
        String buscada = clave == null ? "" : clave.trim();
        if (redVisibleRelacionalVisual != null) {
            for (RedRelacionalIntegradaVisual.Nodo n : redVisibleRelacionalVisual.getNodos()) {
                if (n != null && buscada.equals(n.getClave())) {
                    String etiqueta = n.getEtiqueta();
                    // A blank label falls back to the key itself.
                    return etiqueta == null || etiqueta.trim().isEmpty() ? buscada : etiqueta.trim();
                }
            }
        }
        int p = buscada.indexOf(':');
        // Otherwise the text after the first colon is shown, so "tipo:123" becomes "123". A key
        // with nothing after its colon is shown whole.
        return p >= 0 && p + 1 < buscada.length() ? buscada.substring(p + 1) : buscada;
    }

    private String etiquetaArista(String etiqueta, String clave) {
        return etiqueta == null || etiqueta.trim().isEmpty() ? etiquetaNodoRedVisible(clave) : etiqueta.trim();
    }

    /**
     * Does nothing for a null context. With no paths only the full-network scope is set, and
     * title, description and path details are left untouched.
     */
    private void aplicarAlcanceVisualAlContexto(ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto,
                                                EstadoCaminosRedRelacionalVisual estado) {
        if (contexto == null) {
            return;
        }
        contexto.setSeleccionResaltada(descripcionSeleccionResaltadaRedRelacional());
        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            contexto.setSeleccionBusqueda(((PanelImagenZoomable) lblRedRelaciones).isSeleccionBusquedaVisualActiva());
        }
        if (estado == null || !estado.tieneCaminos()) {
            contexto.setAlcanceDocumental("RED_COMPLETA");
            return;
        }
        // Precedence: an explicit multiple selection wins over show-all, which wins over the
        // single active path.
        contexto.setAlcanceDocumental(estado.tieneSeleccionMultiple() ? "CAMINOS_SELECCIONADOS"
                : (estado.isMostrarTodos() ? "TODOS_LOS_CAMINOS" : "CAMINO_ACTIVO"));
        contexto.setExtremosCamino(estado.getEtiquetaOrigen() + " ↔ " + estado.getEtiquetaDestino());
        contexto.setTituloDocumento("Red de Relaciones — Caminos relacionales");
        contexto.setDescripcion(estado.tieneSeleccionMultiple()
                ? "Representación del subconjunto de caminos relacionales seleccionado deliberadamente por el operador."
                : (estado.isMostrarTodos()
                        ? "Representación de todos los caminos relacionales simples enumerados entre los extremos seleccionados."
                        : "Representación del camino relacional simple activo entre los extremos seleccionados."));
        contexto.setFiltroMaxSaltosCaminos(estado.getFiltroMaxSaltos());
        contexto.setFiltroTipoCaminos(estado.getFiltroTipoRelaciones());
        contexto.setIdsCaminosSeleccionados(String.join(", ", estado.getIdsSeleccionados()));
        contexto.setCantidadCaminos(estado.getCantidadTotal());
        contexto.setCaminosCompletos(estado.isEnumeracionCompleta());
        contexto.setTodosCaminos(estado.isMostrarTodos());
        if (estado.tieneSeleccionMultiple()) {
            for (EstadoCaminosRedRelacionalVisual.Camino c : estado.getCaminosSeleccionados()) {
                contexto.agregarCamino(c.getIdCamino(), c.getCantidadSaltos(), c.getDescripcion(),
                        c.getDistanciaRelativa(), c.getTipoRelaciones(), c.getColorReferencia(),
                        c == estado.getCaminoActivo());
            }
        } else if (estado.isMostrarTodos()) {
            for (EstadoCaminosRedRelacionalVisual.Camino c : estado.getCaminos()) {
                contexto.agregarCamino(c.getIdCamino(), c.getCantidadSaltos(), c.getDescripcion(),
                        c.getDistanciaRelativa(), c.getTipoRelaciones(), c.getColorReferencia(),
                        c == estado.getCaminoActivo());
            }
        } else {
            EstadoCaminosRedRelacionalVisual.Camino c = estado.getCaminoActivo();
            if (c != null) {
                contexto.agregarCamino(c.getIdCamino(), c.getCantidadSaltos(), c.getDescripcion(),
                        c.getDistanciaRelativa(), c.getTipoRelaciones(), c.getColorReferencia(), true);
            }
        }
    }

    private String sufijoAlcanceArchivoRedRelacional() {
        EstadoCaminosRedRelacionalVisual estado = estadoCaminosRedRelacionalActual();
        if (estado == null || !estado.tieneCaminos()) {
            return "";
        }
        if (estado.tieneSeleccionMultiple()) {
            // The count is padded to two digits: 3 gives "_CAMINOS_SEL_03", and 120 gives
            // "_CAMINOS_SEL_120".
            return "_CAMINOS_SEL_" + String.format(java.util.Locale.ROOT, "%02d", estado.getIdsSeleccionados().size());
        }
        if (estado.isMostrarTodos()) {
            return "_TODOS_CAMINOS";
        }
        EstadoCaminosRedRelacionalVisual.Camino activo = estado.getCaminoActivo();
        if (activo == null || activo.getIdCamino().isEmpty()) {
            return "_CAMINO_ACTIVO";
        }
        // Hyphens become underscores, so "C-07" gives "_C_07".
        return "_" + activo.getIdCamino().replace('-', '_');
    }

    private boolean validarAlcanceCaminosParaExportar() {
        EstadoCaminosRedRelacionalVisual estado = estadoCaminosRedRelacionalActual();
        // Export is refused only when the view claims to show all paths but the enumeration
        // stopped early. Single-path views, hand-picked selections and complete enumerations all
        // pass.
        if (estado == null || !estado.tieneCaminos() || !estado.isMostrarTodos() || estado.isEnumeracionCompleta()) {
            return true;
        }
        JOptionPane.showMessageDialog(parent,
                "No se puede exportar esta vista como TODOS LOS CAMINOS porque la enumeración alcanzó el límite protector ("
                        + estado.getCantidadTotal() + ").\n\n"
                        + "Reduzca la Vista, Mín. eventos, Máx. contactos o desactive nexos hasta obtener una enumeración completa. "
                        + "La exportación falla cerrado para no presentar un subconjunto como si fuese total.",
                "Exportar caminos de la RED", JOptionPane.WARNING_MESSAGE);
        return false;
    }

    private int parseEnteroCombo(JComboBox<String> combo, int defecto) {
        if (combo == null || combo.getSelectedItem() == null) {
            return defecto;
        }
        String valor = String.valueOf(combo.getSelectedItem()).trim();
        if ("Todos los contactos".equalsIgnoreCase(valor)) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(valor);
        } catch (Exception ex) {
            return defecto;
        }
    }

    /**
     * Entries with a null or blank key are skipped, and for a repeated key the last movement wins.
     * A batch with no usable entries records no history step.
     */
    private void aplicarMovimientosManualRedRelacional(Collection<MovimientoNodoRedRelacionalVisual> movimientos) {
        if (movimientos == null || movimientos.isEmpty()) {
            return;
        }
        LinkedHashMap<String, Point> cambios = new LinkedHashMap<String, Point>();
        for (MovimientoNodoRedRelacionalVisual movimiento : movimientos) {
            if (movimiento == null || movimiento.getClave() == null || movimiento.getClave().trim().isEmpty()) {
                continue;
            }
            cambios.put(movimiento.getClave().trim(), new Point(movimiento.getX(), movimiento.getY()));
        }
        if (cambios.isEmpty()) {
            return;
        }
        // The snapshot is taken before the change so that undo returns to the positions before the
        // move.
        historialPosicionesRedRelacionalVisual.registrarAntesDeCambio(posicionesManualesRedRelacionalVisual);
        posicionesManualesRedRelacionalVisual.putAll(cambios);
        actualizarRedRelacionalVisualActual();
    }

    private void restaurarPosicionesManualesRedRelacionalVisual(Map<String, Point> estado) {
        posicionesManualesRedRelacionalVisual.clear();
        if (estado == null) {
            return;
        }
        for (Map.Entry<String, Point> e : estado.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                // Points are copied so the restored map shares no mutable objects with the
                // history's map.
                posicionesManualesRedRelacionalVisual.put(e.getKey(), new Point(e.getValue()));
            }
        }
    }

    private void deshacerMovimientoManualRedRelacional() {
        // A null result means there is nothing to undo, and nothing is redrawn.
        Map<String, Point> anterior = historialPosicionesRedRelacionalVisual.deshacer(posicionesManualesRedRelacionalVisual);
        if (anterior == null) {
            return;
        }
        restaurarPosicionesManualesRedRelacionalVisual(anterior);
        actualizarRedRelacionalVisualActual();
    }

    private void rehacerMovimientoManualRedRelacional() {
        // A null result means there is nothing to redo, and nothing is redrawn.
        Map<String, Point> siguiente = historialPosicionesRedRelacionalVisual.rehacer(posicionesManualesRedRelacionalVisual);
        if (siguiente == null) {
            return;
        }
        restaurarPosicionesManualesRedRelacionalVisual(siguiente);
        actualizarRedRelacionalVisualActual();
    }

    private void restablecerPosicionesSeleccionadasRedRelacional(Collection<?> clavesSeleccionadas) {
        if (clavesSeleccionadas == null || clavesSeleccionadas.isEmpty() || posicionesManualesRedRelacionalVisual.isEmpty()) {
            return;
        }
        LinkedHashSet<String> claves = new LinkedHashSet<String>();
        for (Object valor : clavesSeleccionadas) {
            if (valor == null) {
                continue;
            }
            String clave = String.valueOf(valor).trim();
            // Only keys that actually have a manual position count, so a selection of untouched
            // nodes adds no empty undo step.
            if (!clave.isEmpty() && posicionesManualesRedRelacionalVisual.containsKey(clave)) {
                claves.add(clave);
            }
        }
        if (claves.isEmpty()) {
            return;
        }
        historialPosicionesRedRelacionalVisual.registrarAntesDeCambio(posicionesManualesRedRelacionalVisual);
        for (String clave : claves) {
            posicionesManualesRedRelacionalVisual.remove(clave);
        }
        actualizarRedRelacionalVisualActual();
    }

    private void restablecerTodasPosicionesManualRedRelacional() {
        // An empty map adds no history step.
        if (posicionesManualesRedRelacionalVisual.isEmpty()) {
            return;
        }
        historialPosicionesRedRelacionalVisual.registrarAntesDeCambio(posicionesManualesRedRelacionalVisual);
        posicionesManualesRedRelacionalVisual.clear();
        actualizarRedRelacionalVisualActual();
    }

    private void redistribuirRedRelacionalVisual() {
        if (!posicionesManualesRedRelacionalVisual.isEmpty()) {
            historialPosicionesRedRelacionalVisual.registrarAntesDeCambio(posicionesManualesRedRelacionalVisual);
            posicionesManualesRedRelacionalVisual.clear();
        }
        // Each redistribution moves to the next of 12 layout variants, wrapping 11 → 0. Manual
        // positions are cleared first, or they would hide the new layout, and a history snapshot
        // is taken so undo brings them back. No snapshot is taken when there is nothing to clear.
        varianteDistribucionRedRelacionalVisual = (varianteDistribucionRedRelacionalVisual + 1) % 12;
        actualizarRedRelacionalVisualActual();
    }

    private void cambiarTamanoEntidadesRedRelacionalVisual(double delta) {
        double nueva = escalaEntidadesRedRelacionalVisual + delta;
        // Clamp to [0.70, 1.60], then round to one decimal. For example, 1.55 + 0.1 gives 1.65,
        // which clamps to 1.6, and 0.75 - 0.1 gives 0.65, which clamps to 0.7. Rounding also
        // removes drift such as 1.1000000000000001.
        nueva = Math.max(0.70d, Math.min(1.60d, nueva));
        nueva = Math.round(nueva * 10.0d) / 10.0d;
        // At either bound the clamped value equals the current one, so this skips a redraw that
        // would change nothing.
        if (Math.abs(nueva - escalaEntidadesRedRelacionalVisual) < 0.0001d) {
            return;
        }
        escalaEntidadesRedRelacionalVisual = nueva;
        actualizarRedRelacionalVisualActual();
    }

    private void alternarBloqueoNodosRedRelacional(Collection<?> clavesSeleccionadas) {
        if (clavesSeleccionadas == null || clavesSeleccionadas.isEmpty()) {
            return;
        }
        LinkedHashSet<String> claves = new LinkedHashSet<String>();
        for (Object valor : clavesSeleccionadas) {
            if (valor == null) {
                continue;
            }
            String clave = String.valueOf(valor).trim();
            if (!clave.isEmpty()) {
                claves.add(clave);
            }
        }
        if (claves.isEmpty()) {
            return;
        }
        // Toggle rule: if every selected key is already locked, all of them are unlocked. A mixed
        // selection becomes fully locked.
        boolean todasBloqueadas = nodosBloqueadosRedRelacionalVisual.containsAll(claves);
        if (todasBloqueadas) {
            nodosBloqueadosRedRelacionalVisual.removeAll(claves);
        } else {
            nodosBloqueadosRedRelacionalVisual.addAll(claves);
        }
        actualizarBloqueosEnVisorRedRelacional();
        actualizarEstadoBloqueosRedRelacionalVisual();
    }

    private void desbloquearTodosNodosRedRelacional() {
        if (nodosBloqueadosRedRelacionalVisual.isEmpty()) {
            return;
        }
        nodosBloqueadosRedRelacionalVisual.clear();
        actualizarBloqueosEnVisorRedRelacional();
        actualizarEstadoBloqueosRedRelacionalVisual();
    }

    private void actualizarBloqueosEnVisorRedRelacional() {
        if (!(lblRedRelaciones instanceof PanelImagenZoomable)) {
            return;
        }
        PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
        // The viewer gets a fresh read-only copy, so later edits to the field reach it only
        // through another call here.
        visor.putClientProperty("nodosBloqueadosRedRelacionalVisual",
                Collections.unmodifiableSet(new LinkedHashSet<String>(nodosBloqueadosRedRelacionalVisual)));
        visor.repaint();
    }


}
