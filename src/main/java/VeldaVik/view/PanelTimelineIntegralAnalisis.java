/*
 * Shows analysis results that are already computed as horizontal time bars on two canvases, with a
 * detail table below them. cargar takes the temporal activity and its per-dimension timelines from
 * the result and fills the entity combo. It then builds the main lines (one per entity, or one per
 * event type), the technical lines (the other dimensions of the selected entity) and the detail
 * rows. A click on a bar or a table row turns that interval into a SeleccionTimeline and passes it
 * to the Listener, while changing mode, entity or technical filter clears the selection and calls
 * seleccionLimpiada. The flag actualizandoControles silences the combo listeners during
 * programmatic changes, so each bulk change is followed by explicit refresh calls.
 */
package VeldaVik.view;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoTimelineAnaliticoUnificado;
import Modelo.Analisis.DimensionTimelineAnalitica;
import Modelo.Analisis.IntervaloActividadTemporalUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoLineaTiempoDimensionUnificada;
import Modelo.Analisis.ResultadoLineaTiempoEntidadUnificada;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Línea de tiempo de la actividad temporal analizada.
 *
 * Solo visualiza información ya calculada. Su selección no modifica el
 * análisis: únicamente notifica el intervalo elegido al listener.
 */
public final class PanelTimelineIntegralAnalisis extends JPanel {

    /**
     * Callback contract: intervaloSeleccionado receives one clicked or table-selected interval.
     * seleccionLimpiada fires on mode, entity or technical-filter changes, on limpiar and on
     * limpiarSeleccionContextual.
     */
    public interface Listener {
        void intervaloSeleccionado(SeleccionTimeline seleccion);
        void seleccionLimpiada();
    }

    /**
     * Immutable description of one interval on one drawn line. Its constructor is private, so
     * instances come from LineaVisual.seleccion, and two selections are matched with misma rather
     * than equals.
     */
    public static final class SeleccionTimeline {
        private final String claveEntidad;
        private final String entidadVisible;
        private final OrigenRegistroAnalitico origen;
        private final DimensionTimelineAnalitica dimension;
        private final String valor;
        private final LocalDateTime desde;
        private final LocalDateTime hasta;
        private final long observaciones;

        private SeleccionTimeline(String claveEntidad,
                                  String entidadVisible,
                                  OrigenRegistroAnalitico origen,
                                  DimensionTimelineAnalitica dimension,
                                  String valor,
                                  LocalDateTime desde,
                                  LocalDateTime hasta,
                                  long observaciones) {
            // Strings are trimmed and null becomes empty text, so misma can call equals on them
            // without null checks.
            this.claveEntidad = limpiar(claveEntidad);
            this.entidadVisible = limpiar(entidadVisible);
            // A missing origin falls back to LLAMADAS_SMS_GPRS, the same default LineaVisual uses,
            // so repositorioVisible then reports "GENERAL".
            this.origen = origen == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : origen;
            // Kept as given; null marks a consolidated activity line, which is what isConsolidada
            // reports.
            this.dimension = dimension;
            this.valor = limpiar(valor);
            this.desde = desde;
            this.hasta = hasta;
            // Negative counts are clamped to zero.
            this.observaciones = Math.max(0L, observaciones);
        }

        public String getClaveEntidad() { return claveEntidad; }
        public String getEntidadVisible() { return entidadVisible; }
        public OrigenRegistroAnalitico getOrigen() { return origen; }
        public DimensionTimelineAnalitica getDimension() { return dimension; }
        public String getValor() { return valor; }
        public LocalDateTime getDesde() { return desde; }
        public LocalDateTime getHasta() { return hasta; }
        public long getObservaciones() { return observaciones; }
        public boolean isConsolidada() { return dimension == null; }
    }

    /**
     * Main canvas content: CONSOLIDADA draws one line per entity timeline, and TIPO_EVENTO draws
     * one line per dimension entry whose dimension is TIPO_EVENTO. toString supplies the combo
     * text.
     */
    private enum ModoPrincipal {
        CONSOLIDADA("Consolidada"),
        TIPO_EVENTO("Por tipo de evento");

        private final String texto;
        ModoPrincipal(String texto) { this.texto = texto; }
        @Override public String toString() { return texto; }
    }

    /**
     * Horizontal zoom: calcularAnchoEscala turns DIA, SEMANA and MES into a fixed pixel width per
     * calendar day, while AUTOMATICA keeps the canvas at roughly the viewport width.
     */
    private enum Escala {
        AUTOMATICA("Automática"),
        DIA("Día"),
        SEMANA("Semana"),
        MES("Mes");

        private final String texto;
        Escala(String texto) { this.texto = texto; }
        @Override public String toString() { return texto; }
    }

    private final JComboBox<ModoPrincipal> cmbModo = new JComboBox<ModoPrincipal>(ModoPrincipal.values());
    private final JComboBox<Escala> cmbEscala = new JComboBox<Escala>(Escala.values());
    private final JComboBox<String> cmbEntidad = new JComboBox<String>();
    /**
     * Apart from "Todas", which disables filtering, these texts are compared case-insensitively
     * with DimensionTimelineAnalitica constant names in refrescarTecnica.
     */
    private final JComboBox<String> cmbTecnica = new JComboBox<String>(new String[]{"Todas", "IMEI", "IMSI", "IP"});
    private final JButton btnEncuadrar = new JButton("Encuadrar");
    private final JButton btnRestablecer = new JButton("Restablecer");
    private final JLabel lblEstado = new JLabel("Sin análisis temporal cargado.");
    private final JLabel lblTecnica = new JLabel("Seleccione una entidad para ver su evolución técnica.");

    /**
     * The boolean selects the technical canvas variant: wider label margin, smaller minimum
     * height, no dimming of non-highlighted entities and no legacy image.
     */
    private final TimelineCanvas canvasPrincipal = new TimelineCanvas(false);
    private final TimelineCanvas canvasTecnico = new TimelineCanvas(true);
    private final JScrollPane scrollPrincipal = new JScrollPane(canvasPrincipal);
    private final JScrollPane scrollTecnico = new JScrollPane(canvasTecnico);

    /**
     * Column 0 stores a CeldaSeleccion instead of plain text, so the table selection listener can
     * recover the exact interval behind a row; cells are read-only.
     */
    private final DefaultTableModel modeloDetalle = new DefaultTableModel(
            new Object[]{
                    "Entidad", "Dimensión", "Valor", "Desde", "Hasta", "Observaciones",
                    "Repositorio", "ID conjunto"
            }, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable tablaDetalle = new JTable(modeloDetalle);
    private final JSplitPane splitPrincipal;
    private final JSplitPane splitInferior;

    private ResultadoAnalisisUnificado resultado;
    /**
     * Activity taken from the loaded result; null means nothing is loaded, and both refresh paths
     * then produce empty canvases.
     */
    private ResultadoActividadTemporalUnificada actividad;
    /**
     * Timelines split by dimension: TIPO_EVENTO entries feed the main canvas in event-type mode,
     * and every other dimension feeds the technical canvas.
     */
    private List<ResultadoLineaTiempoDimensionUnificada> dimensiones = Collections.emptyList();
    /**
     * Entity timelines keyed by entity key in load order; clavePorVisible scans the values to map
     * the combo's visible name back to a key. A repeated key replaces the earlier map value,
     * although the combo still receives both visible names.
     */
    private final Map<String, ResultadoLineaTiempoEntidadUnificada> entidades
            = new LinkedHashMap<String, ResultadoLineaTiempoEntidadUnificada>();

    private Listener listener;
    /**
     * While true, combo listeners and the refresh methods return early, so a batch of
     * setSelectedItem calls neither clears selections nor notifies the listener.
     */
    private boolean actualizandoControles;

    public PanelTimelineIntegralAnalisis() {
        super(new BorderLayout(6, 6));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JPanel barra = new JPanel();
        barra.add(new JLabel("Vista:"));
        barra.add(cmbModo);
        barra.add(new JLabel("Escala:"));
        barra.add(cmbEscala);
        barra.add(new JLabel("Entidad técnica:"));
        // Fixes the entity combo width so long entity names do not resize the toolbar.
        cmbEntidad.setPreferredSize(new Dimension(190, cmbEntidad.getPreferredSize().height));
        barra.add(cmbEntidad);
        barra.add(new JLabel("Dimensión:"));
        barra.add(cmbTecnica);
        barra.add(btnEncuadrar);
        barra.add(btnRestablecer);
        add(barra, BorderLayout.NORTH);

        JPanel bloquePrincipal = new JPanel(new BorderLayout(4, 4));
        bloquePrincipal.setBorder(BorderFactory.createTitledBorder("ACTIVIDAD TEMPORAL COMPARADA"));
        bloquePrincipal.add(scrollPrincipal, BorderLayout.CENTER);
        bloquePrincipal.add(lblEstado, BorderLayout.SOUTH);

        JPanel bloqueTecnico = new JPanel(new BorderLayout(4, 4));
        bloqueTecnico.setBorder(BorderFactory.createTitledBorder("IDENTIDADES TÉCNICAS EN EL TIEMPO"));
        bloqueTecnico.add(scrollTecnico, BorderLayout.CENTER);
        bloqueTecnico.add(lblTecnica, BorderLayout.SOUTH);

        JPanel bloqueDetalle = new JPanel(new BorderLayout(4, 4));
        bloqueDetalle.setBorder(BorderFactory.createTitledBorder("DETALLE DEL INTERVALO / ELEMENTO SELECCIONADO"));
        tablaDetalle.setAutoCreateRowSorter(true);
        tablaDetalle.setFillsViewportHeight(true);
        tablaDetalle.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Preferred widths in column order; the loop bound also stops at the real column count.
        int[] anchosDetalle = {145, 120, 180, 145, 145, 95, 105, 150};
        for (int i = 0; i < anchosDetalle.length && i < tablaDetalle.getColumnModel().getColumnCount(); i++) {
            tablaDetalle.getColumnModel().getColumn(i).setPreferredWidth(anchosDetalle[i]);
        }
        bloqueDetalle.add(new JScrollPane(tablaDetalle), BorderLayout.CENTER);

        splitInferior = new JSplitPane(JSplitPane.VERTICAL_SPLIT, bloqueTecnico, bloqueDetalle);
        splitInferior.setResizeWeight(0.58);
        splitInferior.setContinuousLayout(true);

        splitPrincipal = new JSplitPane(JSplitPane.VERTICAL_SPLIT, bloquePrincipal, splitInferior);
        splitPrincipal.setResizeWeight(0.60);
        splitPrincipal.setContinuousLayout(true);
        add(splitPrincipal, BorderLayout.CENTER);

        // A mode change discards the main-canvas selection, because the set of lines changes. It
        // then rebuilds lines and detail rows and tells the listener the selection is gone.
        cmbModo.addActionListener(e -> {
            if (actualizandoControles) return;
            canvasPrincipal.limpiarSeleccion();
            refrescarPrincipal();
            refrescarDetalleEntidadSeleccionada();
            if (listener != null) listener.seleccionLimpiada();
        });
        // Only width changes with scale, so the current selection is kept.
        cmbEscala.addActionListener(e -> refrescarEscala());
        cmbEntidad.addActionListener(e -> cambiarEntidadTecnicaSeleccionada());
        // The technical filter changes which lines exist on the lower canvas, so its selection is
        // dropped and the listener is told.
        cmbTecnica.addActionListener(e -> {
            if (actualizandoControles) return;
            canvasTecnico.limpiarSeleccion();
            refrescarTecnica();
            if (listener != null) listener.seleccionLimpiada();
        });
        // Forces the automatic scale so both canvases fit the viewport width again.
        btnEncuadrar.addActionListener(e -> {
            cmbEscala.setSelectedItem(Escala.AUTOMATICA);
            refrescarEscala();
        });
        btnRestablecer.addActionListener(e -> restablecerVista());

        // Ignores intermediate drag events and empty selections. The view row is converted to the
        // model row because the auto-created row sorter may reorder rows.
        tablaDetalle.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) return;
            int vr = tablaDetalle.getSelectedRow();
            if (vr < 0) return;
            int mr = tablaDetalle.convertRowIndexToModel(vr);
            Object o = modeloDetalle.getValueAt(mr, 0);
            if (o instanceof CeldaSeleccion) {
                SeleccionTimeline seleccion = ((CeldaSeleccion) o).seleccion;
                // Passes false so the detail table is not rebuilt, since rebuilding would clear
                // the rows, including the one just selected.
                seleccionarEntidadVisible(seleccion == null ? "" : seleccion.getEntidadVisible(), false);
                notificar(seleccion);
            }
        });

        // Proportional divider locations only take effect once the split panes have a size, so
        // they are applied after the current layout pass.
        SwingUtilities.invokeLater(() -> {
            splitPrincipal.setDividerLocation(0.60);
            splitInferior.setDividerLocation(0.58);
        });
        // Puts every control and canvas into the empty state; no listener is set yet, so nothing
        // is notified.
        limpiar();
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /**
     * Replaces the whole displayed analysis. Entities and combo items are filled under the
     * silencing flag, then highlighting, main lines, technical lines and detail are refreshed in
     * that order, each reading the combo's first entity.
     */
    public void cargar(ResultadoAnalisisUnificado nuevoResultado) {
        this.resultado = nuevoResultado;
        this.actividad = nuevoResultado == null ? null : nuevoResultado.getActividadTemporalCruzada();
        this.dimensiones = actividad == null
                ? Collections.<ResultadoLineaTiempoDimensionUnificada>emptyList()
                : ContextoTimelineAnaliticoUnificado.obtener(actividad);
        entidades.clear();

        actualizandoControles = true;
        try {
            cmbEntidad.removeAllItems();
            if (actividad != null) {
                for (ResultadoLineaTiempoEntidadUnificada l : actividad.getLineasTiempo()) {
                    // Null timelines are skipped here and in construirLineasPrincipales, so the
                    // combo and the consolidated lines list the same entities.
                    if (l == null) continue;
                    entidades.put(l.getClaveEntidad(), l);
                    cmbEntidad.addItem(l.getEntidadVisible());
                }
            }
            // Selects the first entity so the technical canvas and detail table have something to
            // show right after loading.
            if (cmbEntidad.getItemCount() > 0) cmbEntidad.setSelectedIndex(0);
        } finally {
            actualizandoControles = false;
        }
        actualizarEntidadResaltada();
        refrescarPrincipal();
        refrescarTecnica();
        refrescarDetalleEntidadSeleccionada();
        // Divider positions are reapplied after the refresh, because new preferred sizes may have
        // moved them.
        SwingUtilities.invokeLater(() -> {
            splitPrincipal.setDividerLocation(0.60);
            splitInferior.setDividerLocation(0.58);
        });
    }

    /**
     * Keeps the drawn lines and only drops highlighted bars, table selection and detail rows.
     */
    public void limpiarSeleccionContextual() {
        canvasPrincipal.limpiarSeleccion();
        canvasTecnico.limpiarSeleccion();
        tablaDetalle.clearSelection();
        modeloDetalle.setRowCount(0);
        if (listener != null) listener.seleccionLimpiada();
    }

    /**
     * Shows a ready-made image instead of bars. limpiar runs first because it calls setLineas,
     * which resets the icon to null. A blank message falls back to a default text.
     */
    public void cargarLegado(ImageIcon icono, String mensaje) {
        limpiar();
        canvasPrincipal.setLegacyIcon(icono);
        lblEstado.setText(limpiar(mensaje).isEmpty() ? "Vista temporal histórica." : mensaje);
    }

    /**
     * Resets data and controls to the unloaded state and then notifies the listener.
     */
    public void limpiar() {
        resultado = null;
        actividad = null;
        dimensiones = Collections.emptyList();
        entidades.clear();
        // Combo resets happen under the flag so their action listeners neither refresh nor notify
        // once per combo.
        actualizandoControles = true;
        try {
            cmbEntidad.removeAllItems();
            cmbModo.setSelectedItem(ModoPrincipal.CONSOLIDADA);
            cmbEscala.setSelectedItem(Escala.AUTOMATICA);
            cmbTecnica.setSelectedItem("Todas");
        } finally {
            actualizandoControles = false;
        }
        // Empty line lists make both canvases paint their "nothing to show" text.
        canvasPrincipal.setLineas(Collections.<LineaVisual>emptyList());
        canvasPrincipal.setClaveEntidadResaltada("");
        canvasTecnico.setLineas(Collections.<LineaVisual>emptyList());
        modeloDetalle.setRowCount(0);
        lblEstado.setText("Sin análisis temporal cargado.");
        lblTecnica.setText("Seleccione una entidad para ver su evolución técnica.");
        if (listener != null) listener.seleccionLimpiada();
    }

    /**
     * Resets every control silently, refreshes once, then scrolls both canvases back to their
     * top-left corner.
     */
    private void restablecerVista() {
        actualizandoControles = true;
        try {
            cmbModo.setSelectedItem(ModoPrincipal.CONSOLIDADA);
            cmbEscala.setSelectedItem(Escala.AUTOMATICA);
            cmbTecnica.setSelectedItem("Todas");
            if (cmbEntidad.getItemCount() > 0) cmbEntidad.setSelectedIndex(0);
        } finally {
            actualizandoControles = false;
        }
        actualizarEntidadResaltada();
        refrescarPrincipal();
        refrescarTecnica();
        refrescarDetalleEntidadSeleccionada();
        scrollPrincipal.getHorizontalScrollBar().setValue(0);
        scrollPrincipal.getVerticalScrollBar().setValue(0);
        scrollTecnico.getHorizontalScrollBar().setValue(0);
        scrollTecnico.getVerticalScrollBar().setValue(0);
    }

    /**
     * A user-chosen entity invalidates both canvas selections; highlight, technical lines and
     * detail rows are rebuilt for it.
     */
    private void cambiarEntidadTecnicaSeleccionada() {
        if (actualizandoControles) return;
        canvasPrincipal.limpiarSeleccion();
        canvasTecnico.limpiarSeleccion();
        actualizarEntidadResaltada();
        refrescarTecnica();
        refrescarDetalleEntidadSeleccionada();
        if (listener != null) listener.seleccionLimpiada();
    }

    /**
     * Moves the entity combo to the given visible name without firing
     * cambiarEntidadTecnicaSeleccionada, so existing canvas selections survive. Blank input does
     * nothing. The comparison ignores case to skip redundant changes.
     */
    private void seleccionarEntidadVisible(String entidadVisible, boolean refrescarDetalle) {
        String visible = limpiar(entidadVisible);
        if (visible.isEmpty()) return;
        Object actual = cmbEntidad.getSelectedItem();
        boolean cambio = actual == null || !visible.equalsIgnoreCase(limpiar(String.valueOf(actual)));
        if (cambio) {
            actualizandoControles = true;
            try { cmbEntidad.setSelectedItem(visible); }
            finally { actualizandoControles = false; }
        }
        actualizarEntidadResaltada();
        refrescarTecnica();
        if (refrescarDetalle) refrescarDetalleEntidadSeleccionada();
    }

    /**
     * Highlighting works by entity key, so the combo's visible name is translated first; an
     * unknown name gives an empty key, which disables dimming.
     */
    private void actualizarEntidadResaltada() {
        String visible = (String) cmbEntidad.getSelectedItem();
        String clave = clavePorVisible(visible);
        canvasPrincipal.setClaveEntidadResaltada(clave);
    }

    /**
     * Builds the main canvas lines for the current mode. They are sorted by visible entity and
     * then by value, both case-insensitively, so an entity's event-type lines such as GPRS,
     * Llamadas and SMS sit together in alphabetical order.
     */
    private List<LineaVisual> construirLineasPrincipales() {
        List<LineaVisual> lineas = new ArrayList<LineaVisual>();
        ModoPrincipal modo = (ModoPrincipal) cmbModo.getSelectedItem();
        if (actividad != null && modo == ModoPrincipal.CONSOLIDADA) {
            for (ResultadoLineaTiempoEntidadUnificada l : actividad.getLineasTiempo()) {
                if (l == null) continue;
                lineas.add(LineaVisual.consolidada(l));
            }
        } else if (actividad != null) {
            for (ResultadoLineaTiempoDimensionUnificada d : dimensiones) {
                if (d != null && d.getDimension() == DimensionTimelineAnalitica.TIPO_EVENTO) {
                    lineas.add(LineaVisual.dimension(d));
                }
            }
        }
        lineas.sort(Comparator
                .comparing(LineaVisual::getEntidadVisible, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(LineaVisual::getValor, String.CASE_INSENSITIVE_ORDER));
        return lineas;
    }

    /**
     * setLineas drops the canvas selection and recomputes its time range; refrescarEscala then
     * reapplies the chosen scale to the new range.
     */
    private void refrescarPrincipal() {
        if (actualizandoControles) return;
        List<LineaVisual> lineas = construirLineasPrincipales();
        canvasPrincipal.setLineas(lineas);
        actualizarEntidadResaltada();
        refrescarEscala();
        if (actividad == null || lineas.isEmpty()) {
            lblEstado.setText("Sin actividad temporal comparable para el universo analizado.");
            return;
        }
        String texto = lineas.size() + " línea(s) visibles";
        String entidad = limpiar((String) cmbEntidad.getSelectedItem());
        if (!entidad.isEmpty()) texto += " · entidad resaltada: " + entidad;
        // Adds a notice when the activity reports a truncated visual timeline.
        if (actividad.isLineaTiempoVisualTruncada()) {
            texto += " · vista acotada por rendimiento; no altera el universo probatorio";
        }
        texto += " · clic sobre una barra para abrir su detalle y referencias";
        lblEstado.setText(texto);
    }

    /**
     * Collects the non-event dimensions whose trimmed entity key equals the selected entity's key,
     * optionally narrowed to the one dimension named in cmbTecnica. They are sorted by dimension
     * declaration order and then by value.
     */
    private void refrescarTecnica() {
        if (actualizandoControles) return;
        String entidadVisible = (String) cmbEntidad.getSelectedItem();
        String filtro = String.valueOf(cmbTecnica.getSelectedItem());
        String clave = clavePorVisible(entidadVisible);
        List<LineaVisual> tecnicas = new ArrayList<LineaVisual>();
        for (ResultadoLineaTiempoDimensionUnificada d : dimensiones) {
            if (d == null || d.getDimension() == DimensionTimelineAnalitica.TIPO_EVENTO) continue;
            if (!limpiar(d.getClaveEntidad()).equals(clave)) continue;
            if (!"Todas".equalsIgnoreCase(filtro)
                    && !d.getDimension().name().equalsIgnoreCase(filtro)) continue;
            tecnicas.add(LineaVisual.dimension(d));
        }
        tecnicas.sort(Comparator
                .comparingInt((LineaVisual l) -> l.dimension == null ? 0 : l.dimension.ordinal())
                .thenComparing(LineaVisual::getValor, String.CASE_INSENSITIVE_ORDER));

        canvasTecnico.setLineas(tecnicas);
        refrescarEscala();
        // The status text distinguishes no entity selected, an entity with no technical entries,
        // and a count of entries.
        if (limpiar(entidadVisible).isEmpty()) {
            lblTecnica.setText("Seleccione una entidad para ver su evolución técnica.");
        } else if (tecnicas.isEmpty()) {
            lblTecnica.setText("Sin IMEI / IMSI / IP temporalmente observados para " + entidadVisible + ".");
        } else {
            lblTecnica.setText(tecnicas.size() + " vínculo(s) técnico(s) temporal(es) de "
                    + entidadVisible + " · los cambios son observaciones, no sustituciones de equipo/SIM confirmadas");
        }
    }

    /**
     * Linear search over entity timelines comparing trimmed visible names exactly, with case. The
     * first match wins, and no match or a null name yields an empty key.
     */
    private String clavePorVisible(String visible) {
        for (ResultadoLineaTiempoEntidadUnificada l : entidades.values()) {
            if (l != null && limpiar(l.getEntidadVisible()).equals(limpiar(visible))) {
                return limpiar(l.getClaveEntidad());
            }
        }
        return "";
    }

    /**
     * Both canvases always share one scale; a null combo value counts as AUTOMATICA.
     */
    private void refrescarEscala() {
        Escala escala = (Escala) cmbEscala.getSelectedItem();
        canvasPrincipal.setEscala(escala == null ? Escala.AUTOMATICA : escala);
        canvasTecnico.setEscala(escala == null ? Escala.AUTOMATICA : escala);
    }

    /**
     * Fills the table with every interval of the selected entity's main lines: one consolidated
     * line in CONSOLIDADA mode, or each of its event-type lines otherwise. An unknown entity
     * leaves the table empty.
     */
    private void refrescarDetalleEntidadSeleccionada() {
        modeloDetalle.setRowCount(0);
        String clave = clavePorVisible((String) cmbEntidad.getSelectedItem());
        if (clave.isEmpty()) return;
        for (LineaVisual linea : construirLineasPrincipales()) {
            if (linea != null && clave.equals(limpiar(linea.claveEntidad))) {
                agregarDetalleLinea(linea);
            }
        }
    }

    /**
     * Runs after a bar click: shows only that line's intervals and syncs the entity combo for the
     * technical canvas. It then tries to select the matching row, which notifies the listener
     * through the table selection listener. Direct notification happens only when no row matches,
     * so the listener is told exactly once.
     */
    private void detalle(LineaVisual linea, SeleccionTimeline seleccion) {
        modeloDetalle.setRowCount(0);
        if (linea == null) return;

        // Sincroniza la entidad seleccionada para que el panel técnico muestre
        // sus IMEI/IMSI/IP junto al detalle de la línea.
        seleccionarEntidadVisible(linea.entidadVisible, false);
        agregarDetalleLinea(linea);

        if (seleccion != null && !seleccionarFilaDetalle(seleccion)) {
            notificar(seleccion);
        }
    }

    /**
     * Finds the model row whose cell holds an equal selection (per misma) and selects it in view
     * coordinates. A row hidden by the sorter converts to -1 and counts as not found.
     */
    private boolean seleccionarFilaDetalle(SeleccionTimeline seleccion) {
        if (seleccion == null) return false;
        for (int filaModelo = 0; filaModelo < modeloDetalle.getRowCount(); filaModelo++) {
            Object valor = modeloDetalle.getValueAt(filaModelo, 0);
            if (!(valor instanceof CeldaSeleccion)) continue;
            SeleccionTimeline candidata = ((CeldaSeleccion) valor).seleccion;
            if (misma(candidata, seleccion)) {
                int filaVista = tablaDetalle.convertRowIndexToView(filaModelo);
                if (filaVista < 0) return false;
                tablaDetalle.setRowSelectionInterval(filaVista, filaVista);
                tablaDetalle.scrollRectToVisible(tablaDetalle.getCellRect(filaVista, 0, true));
                return true;
            }
        }
        return false;
    }

    /**
     * One row per interval; intervals missing either end are skipped, the same ones the canvas
     * never draws, so every clickable bar has a row.
     */
    private void agregarDetalleLinea(LineaVisual linea) {
        if (linea == null) return;
        DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        for (IntervaloActividadTemporalUnificada intervalo : linea.intervalos) {
            if (intervalo == null || intervalo.getDesde() == null || intervalo.getHasta() == null) continue;
            SeleccionTimeline seleccion = linea.seleccion(intervalo);
            CeldaSeleccion celdaEntidad = new CeldaSeleccion(linea.entidadVisible, seleccion);
            modeloDetalle.addRow(new Object[]{
                    celdaEntidad,
                    textoDimension(linea),
                    linea.valor,
                    intervalo.getDesde().format(formato),
                    intervalo.getHasta().format(formato),
                    intervalo.getObservaciones(),
                    repositorioVisible(linea.origen),
                    idConjunto(seleccion)
            });
        }
    }

    /**
     * Consolidated lines have no dimension and are labelled "Actividad".
     */
    private static String textoDimension(LineaVisual linea) {
        if (linea == null || linea.dimension == null) return "Actividad";
        return linea.dimension.getTextoVisible();
    }

    /**
     * Any origin other than OTRAS_FUENTES, including the default, is shown as "GENERAL".
     */
    private static String repositorioVisible(OrigenRegistroAnalitico origen) {
        return origen == OrigenRegistroAnalitico.OTRAS_FUENTES
                ? "OTRAS FUENTES" : "GENERAL";
    }

    /**
     * Builds an exact-interval reference query from the selection and displays the set id that
     * query reports; the first two arguments are passed as empty text.
     */
    private static String idConjunto(SeleccionTimeline seleccion) {
        if (seleccion == null) return "";
        ConsultaReferenciasContextualesAnaliticas consulta
                = ConsultaReferenciasContextualesAnaliticas.timelineIntervaloExacto(
                "", "", clavePerfilTimeline(seleccion), seleccion.getOrigen(),
                idFuenteTimeline(seleccion.getClaveEntidad()), seleccion.getDimension(),
                seleccion.getValor(), seleccion.getDesde(), seleccion.getHasta());
        return consulta.getIdConjuntoVisible();
    }

    /**
     * Derives the profile key from the entity key. "GENERAL:ABC" gives "ABC", with the prefix
     * matched case-insensitively. "OTRA_FUENTE:12|XYZ" gives "XYZ". A key with neither pattern, or
     * ending in '|', falls back to the visible entity name. The prefix check runs first, so
     * "GENERAL:A|B" gives "A|B".
     */
    private static String clavePerfilTimeline(SeleccionTimeline seleccion) {
        String clave = seleccion == null ? "" : limpiar(seleccion.getClaveEntidad());
        if (clave.toUpperCase(Locale.ROOT).startsWith("GENERAL:")) {
            return clave.substring("GENERAL:".length());
        }
        int separador = clave.indexOf('|');
        if (separador >= 0 && separador + 1 < clave.length()) {
            return clave.substring(separador + 1);
        }
        return seleccion == null ? "" : limpiar(seleccion.getEntidadVisible());
    }

    /**
     * Extracts the numeric source id from keys starting with "OTRA_FUENTE:" in any case. For
     * "OTRA_FUENTE:12|XYZ" the part before '|' is "12", giving 12. Zero, negative, non-numeric or
     * differently prefixed keys give null.
     */
    private static Long idFuenteTimeline(String claveEntidad) {
        String clave = limpiar(claveEntidad);
        String prefijo = "OTRA_FUENTE:";
        if (!clave.toUpperCase(Locale.ROOT).startsWith(prefijo)) return null;
        String resto = clave.substring(prefijo.length());
        int separador = resto.indexOf('|');
        if (separador >= 0) resto = resto.substring(0, separador);
        try {
            long id = Long.parseLong(resto.trim());
            return id > 0L ? Long.valueOf(id) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Silently skips when no listener is registered or the selection is null.
     */
    private void notificar(SeleccionTimeline s) {
        if (listener != null && s != null) listener.intervaloSeleccionado(s);
    }

    // ================================================================
    // Modelo visual interno
    // ================================================================

    private final class TimelineCanvas extends JPanel {
        private final boolean tecnico;
        private final List<LineaVisual> lineas = new ArrayList<LineaVisual>();
        /**
         * Hit areas from the most recent paint; they are cleared and rebuilt on every
         * paintComponent, so clicks and tooltips use the geometry the user last saw.
         */
        private final List<Hit> hits = new ArrayList<Hit>();
        private Escala escala = Escala.AUTOMATICA;
        /**
         * Earliest start and latest end over all drawn intervals; both stay null when no interval
         * has dates, which triggers the empty-state painting.
         */
        private LocalDateTime minimo;
        private LocalDateTime maximo;
        /**
         * Highlighted bar. Hits are recreated on each paint, so the highlight is found again by
         * comparing selections with misma, not by identity.
         */
        private Hit seleccionado;
        private String claveEntidadResaltada = "";
        private ImageIcon legacyIcon;

        TimelineCanvas(boolean tecnico) {
            this.tecnico = tecnico;
            setBackground(Color.WHITE);
            setOpaque(true);
            setToolTipText("");
            // A click replaces the highlight with the bar under the pointer, or clears it on empty
            // space without notifying anyone. A hit also syncs the entity combo and fills the
            // detail table.
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    Hit h = hit(e.getPoint());
                    seleccionado = h;
                    repaint();
                    if (h != null) {
                        seleccionarEntidadVisible(h.linea.entidadVisible, false);
                        detalle(h.linea, h.seleccion);
                    }
                }
            });
        }

        /**
         * Copies the given lines, drops any legacy image and selection, and recomputes the time
         * range before the preferred size, because the width depends on that range.
         */
        void setLineas(List<LineaVisual> nuevas) {
            legacyIcon = null;
            lineas.clear();
            if (nuevas != null) lineas.addAll(nuevas);
            seleccionado = null;
            recalcularPeriodo();
            actualizarPreferido();
            revalidate();
            repaint();
        }

        void limpiarSeleccion() { seleccionado = null; repaint(); }

        void setClaveEntidadResaltada(String claveEntidad) {
            this.claveEntidadResaltada = limpiar(claveEntidad);
            repaint();
        }

        void setEscala(Escala escala) {
            this.escala = escala == null ? Escala.AUTOMATICA : escala;
            actualizarPreferido();
            revalidate();
            repaint();
        }

        /**
         * Sizes the canvas to the image plus a 20 px margin, but never below 900 x 250, so the
         * scroll pane can reach the whole image.
         */
        void setLegacyIcon(ImageIcon icono) {
            this.legacyIcon = icono;
            if (icono != null) {
                setPreferredSize(new Dimension(Math.max(900, icono.getIconWidth() + 20),
                        Math.max(250, icono.getIconHeight() + 20)));
            }
            revalidate();
            repaint();
        }

        /**
         * Scans every interval for the overall range. If the range has zero length, as with a
         * single 10:00–10:00 interval, the end is pushed one minute later so scaling never divides
         * by zero.
         */
        private void recalcularPeriodo() {
            minimo = null;
            maximo = null;
            for (LineaVisual l : lineas) {
                for (IntervaloActividadTemporalUnificada i : l.intervalos) {
                    if (i == null) continue;
                    if (i.getDesde() != null && (minimo == null || i.getDesde().isBefore(minimo))) {
                        minimo = i.getDesde();
                    }
                    if (i.getHasta() != null && (maximo == null || i.getHasta().isAfter(maximo))) {
                        maximo = i.getHasta();
                    }
                }
            }
            if (minimo != null && maximo != null && !maximo.isAfter(minimo)) {
                maximo = minimo.plusMinutes(1);
            }
        }

        /**
         * Height is 62 px of header plus 28 px per row, with at least one row, and a floor of 180
         * (main) or 130 (technical). Five lines give 62 + 140 = 202 px.
         */
        private void actualizarPreferido() {
            int filas = Math.max(1, lineas.size());
            int alto = Math.max(tecnico ? 130 : 180, 62 + filas * 28);
            int ancho = calcularAnchoEscala();
            setPreferredSize(new Dimension(ancho, alto));
        }

        /**
         * The base width is the parent's width minus 20, never under 900, or 1100 with no parent.
         * Fixed scales use 230 + days × pixels per day: a range spanning 10 calendar days at DIA
         * gives 230 + 10 × 115 = 1380. The result is never below the base and never above 60000.
         */
        private int calcularAnchoEscala() {
            int base = Math.max(900, getParent() == null ? 1100 : getParent().getWidth() - 20);
            if (escala == Escala.AUTOMATICA || minimo == null || maximo == null) return base;
            long dias = Math.max(1, ChronoUnit.DAYS.between(minimo.toLocalDate(), maximo.toLocalDate()) + 1);
            long porDia;
            switch (escala) {
                case DIA: porDia = 115; break;
                case SEMANA: porDia = 34; break;
                case MES: porDia = 13; break;
                default: porDia = 20; break;
            }
            return (int) Math.min(60000, Math.max(base, 230 + dias * porDia));
        }

        /**
         * The empty tooltip text set in the constructor registers the canvas with the tooltip
         * manager, so this override is asked on each hover. Returning null outside a bar hides the
         * tooltip, and user text is HTML-escaped before being placed in markup.
         */
        @Override
        public String getToolTipText(MouseEvent event) {
            Hit h = hit(event.getPoint());
            if (h == null) return null;
            SeleccionTimeline s = h.seleccion;
            return "<html><b>" + escapar(s.getEntidadVisible()) + "</b><br>"
                    + escapar(h.linea.dimension == null ? "Actividad consolidada"
                    : h.linea.dimension.getTextoVisible() + ": " + h.linea.valor)
                    + "<br>Desde: " + s.getDesde()
                    + "<br>Hasta: " + s.getHasta()
                    + "<br>Observaciones: " + s.getObservaciones() + "</html>";
        }

        /**
         * Searches from the last hit backwards, so where padded rectangles overlap, the bar
         * painted last, which is drawn on top, wins.
         */
        private Hit hit(Point p) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (h.rect.contains(p)) return h;
            }
            return null;
        }

        /**
         * Layout: a 250 px label column (300 on the technical canvas), a 24 px right margin, tick
         * labels above y = 38 and the first row at y = 60 with 28 px between rows. The axis keeps
         * at least 40 px even when the canvas is narrow.
         */
        @Override
        protected void paintComponent(Graphics gr) {
            super.paintComponent(gr);
            Graphics2D g = (Graphics2D) gr.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                hits.clear();
                int w = getWidth();
                int h = getHeight();
                int izquierda = tecnico ? 300 : 250;
                int derecha = 24;
                int arriba = 38;
                int anchoEje = Math.max(40, w - izquierda - derecha);

                // With nothing to draw, the main canvas centres the legacy image if one is set;
                // otherwise both canvases print a short placeholder message.
                if (lineas.isEmpty() || minimo == null || maximo == null) {
                    if (legacyIcon != null && !tecnico) {
                        int x = Math.max(0, (w - legacyIcon.getIconWidth()) / 2);
                        int y = Math.max(0, (h - legacyIcon.getIconHeight()) / 2);
                        legacyIcon.paintIcon(this, g, x, y);
                        return;
                    }
                    g.setColor(new Color(90, 90, 90));
                    g.setFont(getFont().deriveFont(Font.PLAIN, 12f));
                    String t = tecnico
                            ? "Sin identidades técnicas temporales para mostrar."
                            : "Sin actividad temporal para mostrar.";
                    g.drawString(t, 18, Math.max(30, h / 2));
                    return;
                }

                dibujarEje(g, izquierda, arriba, anchoEje);
                // Length of the time range in whole seconds, at least one, used as the divisor
                // when mapping times to x.
                long total = Math.max(1L, Duration.between(minimo, maximo).getSeconds());
                int y = arriba + 22;
                for (int idx = 0; idx < lineas.size(); idx++) {
                    LineaVisual l = lineas.get(idx);
                    int cy = y + idx * 28;
                    // Dimming applies only on the main canvas while an entity key is highlighted;
                    // otherwise every line counts as highlighted and is drawn at full strength.
                    boolean hayResaltada = !tecnico && !claveEntidadResaltada.isEmpty();
                    boolean resaltada = !hayResaltada || claveEntidadResaltada.equals(limpiar(l.claveEntidad));

                    g.setFont(getFont().deriveFont(resaltada ? Font.BOLD : Font.PLAIN, 11f));
                    g.setColor(resaltada ? new Color(35, 35, 35) : new Color(145, 145, 145));
                    dibujarTexto(g, l.etiqueta(), 8, cy + 4, izquierda - 18);
                    g.setColor(resaltada ? new Color(226, 229, 232) : new Color(240, 242, 244));
                    g.setStroke(new BasicStroke(1f));
                    g.drawLine(izquierda, cy, izquierda + anchoEje, cy);

                    Color base = color(l, idx);
                    // Other entities' bars are drawn with alpha 55 out of 255 so the highlighted
                    // entity stands out.
                    Color c = resaltada ? base : conAlpha(base, 55);
                    g.setColor(c);
                    g.setStroke(new BasicStroke(resaltada ? 8f : 6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    for (IntervaloActividadTemporalUnificada i : l.intervalos) {
                        if (i == null || i.getDesde() == null || i.getHasta() == null) continue;
                        int x1 = x(i.getDesde(), izquierda, anchoEje, total);
                        int x2 = x(i.getHasta(), izquierda, anchoEje, total);
                        // Very short intervals that map to the same pixel still get a 4 px bar so
                        // they stay visible and clickable.
                        if (x2 <= x1) x2 = x1 + 4;
                        g.drawLine(x1, cy, x2, cy);
                        SeleccionTimeline s = l.seleccion(i);
                        // The clickable area extends 4 px past each bar end, is at least 9 px wide
                        // and 16 px tall, and is centred on the row.
                        Rectangle r = new Rectangle(Math.min(x1, x2) - 4, cy - 8, Math.max(9, Math.abs(x2 - x1) + 8), 16);
                        Hit hit = new Hit(r, l, s);
                        hits.add(hit);
                        // Outlines the selected bar, then restores the line's colour and stroke so
                        // the following bars on the row paint normally.
                        if (seleccionado != null && misma(seleccionado.seleccion, s)) {
                            g.setColor(new Color(20, 20, 20, 190));
                            g.setStroke(new BasicStroke(2f));
                            g.drawRoundRect(r.x, r.y, r.width, r.height, 7, 7);
                            g.setColor(c);
                            g.setStroke(new BasicStroke(resaltada ? 8f : 6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        }
                    }
                }
            } finally {
                g.dispose();
            }
        }

        /**
         * Draws six evenly spaced gridlines at 0/5 through 5/5 of the range. Each label is centred
         * on its gridline but clamped 2 px inside the canvas edges.
         */
        private void dibujarEje(Graphics2D g, int x, int y, int ancho) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM HH:mm");
            long total = Math.max(1L, Duration.between(minimo, maximo).getSeconds());
            g.setFont(getFont().deriveFont(Font.PLAIN, 9f));
            for (int i = 0; i <= 5; i++) {
                int px = x + (int) Math.round(ancho * i / 5.0);
                LocalDateTime t = minimo.plusSeconds(Math.round(total * (i / 5.0)));
                g.setColor(new Color(225, 228, 231));
                g.drawLine(px, y, px, Math.max(y + 15, getHeight() - 12));
                g.setColor(new Color(80, 80, 80));
                String s = t.format(f);
                FontMetrics fm = g.getFontMetrics();
                int tx = Math.max(2, Math.min(getWidth() - fm.stringWidth(s) - 2, px - fm.stringWidth(s) / 2));
                g.drawString(s, tx, y - 8);
            }
        }

        /**
         * Maps a time to a pixel by its share of the range, clamped to [0, 1]. With a 3600 s
         * range, a time 900 s after the start, a 250 px offset and an 800 px axis, the result is
         * 250 + 0.25 × 800 = 450.
         */
        private int x(LocalDateTime t, int izq, int ancho, long total) {
            long parcial = Math.max(0L, Duration.between(minimo, t).getSeconds());
            double r = Math.min(1.0, Math.max(0.0, (double) parcial / total));
            return izq + (int) Math.round(r * ancho);
        }
    }

    /**
     * Drawing model for one row, built either from an entity timeline or from a dimension
     * timeline. Strings are trimmed and the interval list is held in its own ArrayList.
     */
    private static final class LineaVisual {
        final String claveEntidad;
        final String entidadVisible;
        final OrigenRegistroAnalitico origen;
        final DimensionTimelineAnalitica dimension;
        final String valor;
        final long observaciones;
        final List<IntervaloActividadTemporalUnificada> intervalos;

        private LineaVisual(String claveEntidad, String entidadVisible,
                            OrigenRegistroAnalitico origen,
                            DimensionTimelineAnalitica dimension,
                            String valor, long observaciones,
                            List<IntervaloActividadTemporalUnificada> intervalos) {
            this.claveEntidad = limpiar(claveEntidad);
            this.entidadVisible = limpiar(entidadVisible);
            this.origen = origen == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : origen;
            this.dimension = dimension;
            this.valor = limpiar(valor);
            this.observaciones = Math.max(0L, observaciones);
            this.intervalos = intervalos == null
                    ? Collections.<IntervaloActividadTemporalUnificada>emptyList()
                    : new ArrayList<IntervaloActividadTemporalUnificada>(intervalos);
        }

        /**
         * Consolidated lines carry no dimension, which controls their colour, label, detail text
         * and isConsolidada.
         */
        static LineaVisual consolidada(ResultadoLineaTiempoEntidadUnificada l) {
            return new LineaVisual(l.getClaveEntidad(), l.getEntidadVisible(), l.getOrigen(),
                    null, "Actividad consolidada", l.getObservaciones(), l.getIntervalos());
        }

        static LineaVisual dimension(ResultadoLineaTiempoDimensionUnificada d) {
            return new LineaVisual(d.getClaveEntidad(), d.getEntidadVisible(), d.getOrigen(),
                    d.getDimension(), d.getValor(), d.getObservaciones(), d.getIntervalos());
        }

        String getEntidadVisible() { return entidadVisible; }
        String getValor() { return valor; }
        /**
         * Row label: entity name, then " · value" for dimension lines, then the observation count
         * in brackets, e.g. "X · SMS  [12]".
         */
        String etiqueta() {
            String base = entidadVisible;
            if (dimension != null) base += " · " + valor;
            return base + "  [" + observaciones + "]";
        }
        /**
         * Wraps one of this line's intervals together with the line's identifying fields for the
         * listener and for comparisons.
         */
        SeleccionTimeline seleccion(IntervaloActividadTemporalUnificada i) {
            return new SeleccionTimeline(claveEntidad, entidadVisible, origen, dimension, valor,
                    i.getDesde(), i.getHasta(), i.getObservaciones());
        }
    }

    /**
     * One painted bar: its padded click rectangle, plus the line and selection it represents.
     */
    private static final class Hit {
        final Rectangle rect;
        final LineaVisual linea;
        final SeleccionTimeline seleccion;
        Hit(Rectangle rect, LineaVisual linea, SeleccionTimeline seleccion) {
            this.rect = rect;
            this.linea = linea;
            this.seleccion = seleccion;
        }
    }

    /**
     * Table cell for the entity column; toString gives the text that is rendered and sorted, while
     * the selection travels with the row.
     */
    private static final class CeldaSeleccion {
        final String texto;
        final SeleccionTimeline seleccion;
        CeldaSeleccion(String texto, SeleccionTimeline seleccion) {
            this.texto = texto;
            this.seleccion = seleccion;
        }
        @Override public String toString() { return texto; }
    }

    /**
     * Two selections match on entity key, value, dimension and both interval ends; origin, visible
     * name and observation counts are ignored. A null on either side never matches.
     */
    private static boolean misma(SeleccionTimeline a, SeleccionTimeline b) {
        if (a == null || b == null) return false;
        return a.claveEntidad.equals(b.claveEntidad)
                && a.valor.equals(b.valor)
                && a.dimension == b.dimension
                && Objects.equals(a.desde, b.desde)
                && Objects.equals(a.hasta, b.hasta);
    }

    /**
     * IMEI, IMSI and IP get fixed colours. Event-type values are checked for GPRS, then SMS, then
     * LLAM, so a value containing both GPRS and SMS is coloured as GPRS. Any other line takes a
     * colour from a six-entry palette by row index, wrapping with floorMod.
     */
    private static Color color(LineaVisual l, int indice) {
        if (l.dimension == DimensionTimelineAnalitica.IMEI) return new Color(230, 126, 34);
        if (l.dimension == DimensionTimelineAnalitica.IMSI) return new Color(39, 142, 85);
        if (l.dimension == DimensionTimelineAnalitica.IP) return new Color(128, 80, 170);
        if (l.dimension == DimensionTimelineAnalitica.TIPO_EVENTO) {
            String v = l.valor.toUpperCase(Locale.ROOT);
            if (v.contains("GPRS")) return new Color(46, 158, 145);
            if (v.contains("SMS")) return new Color(62, 138, 204);
            if (v.contains("LLAM")) return new Color(33, 92, 142);
        }
        Color[] paleta = {
                new Color(46, 111, 180), new Color(214, 103, 42), new Color(57, 145, 89),
                new Color(158, 86, 173), new Color(181, 145, 37), new Color(48, 143, 151)
        };
        return paleta[Math.floorMod(indice, paleta.length)];
    }

    /**
     * Keeps the RGB of the colour (grey for null) and clamps alpha to 0–255.
     */
    private static Color conAlpha(Color color, int alpha) {
        Color segura = color == null ? Color.GRAY : color;
        return new Color(segura.getRed(), segura.getGreen(), segura.getBlue(),
                Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Draws the text as is if it fits. Otherwise it removes one character at a time until text
     * plus "…" fits within max pixels, ending with just "…" if nothing fits.
     */
    private static void dibujarTexto(Graphics2D g, String texto, int x, int y, int max) {
        String s = limpiar(texto);
        FontMetrics fm = g.getFontMetrics();
        if (fm.stringWidth(s) <= max) {
            g.drawString(s, x, y);
            return;
        }
        String suf = "…";
        while (!s.isEmpty() && fm.stringWidth(s + suf) > max) s = s.substring(0, s.length() - 1);
        g.drawString(s + suf, x, y);
    }

    /**
     * '&' is replaced first so the entities produced by the later replacements are not escaped a
     * second time.
     */
    private static String escapar(String v) {
        return limpiar(v).replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Shared normaliser: null becomes empty text and everything else is trimmed, which lets
     * callers compare and test isEmpty without null checks.
     */
    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
