/*
 * Retrofits the Otras Fuentes panel: it waits for the sources table to fill, styles both tables,
 * and, when the table still has the seven-column layout from Tipo to Archivo, swaps in an
 * eight-column read-only model that puts an OF-<id> reference first in each row. Sources are
 * loaded from ServicioOtrasFuentes on a SwingWorker thread and matched to rows in done(), on the
 * event thread. Client properties on the panel and the table carry shared state: one marks
 * installation, another flags this class's own model rewrites so the reload monitor ignores them.
 * After adaptation, a debounced model listener restores the references when a reload drops them,
 * and a selection listener prefixes the detail label.
 */
package Controladores;

import Herramientas.EstiloTablaOtrasFuentes;

import Modelo.FuenteOtra;

import Servicios.ServicioOtrasFuentes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Parte 15S – Referencia OF y tema visual compatible para Otras Fuentes.
 *
 * Adapta la tabla de fuentes del panel de Otras Fuentes:
 * - Referencia OF visible como primera columna.
 * - Archivo original como última columna.
 * - Columna inicial de la tabla de registros: Reg. / Ord.
 */
public final class CompatibilidadReferenciaOtrasFuentes {

    /**
     * Client property set on the panel once instalar has run, so repeated calls are ignored; with
     * the suffix ".monitor" it also marks a table whose reload monitor is already attached.
     */
    private static final String MARCA = "beldelor.15R.referenciaOf.instalada";
    /**
     * Table client property held TRUE while this class rewrites the model, so the reload monitor
     * skips the model events those rewrites fire.
     */
    private static final String AJUSTANDO = "beldelor.15R.referenciaOf.ajustando";
    /**
     * Header order of the adapted model; construirFilasAdaptadas builds each row in this same
     * order, reference first and the seven historic values after it.
     */
    private static final String[] CABECERAS = {
            "Referencia OF", "Tipo", "Criterio", "Valor consultado",
            "Desde", "Hasta", "Registros", "Archivo original"
    };

    private CompatibilidadReferenciaOtrasFuentes() {
    }

    /**
     * Polling is needed because the panel may still be empty at install time; the table is adapted
     * only once it holds at least one row.
     */
    public static void instalar(JComponent panelOtrasFuentes) {
        if (panelOtrasFuentes == null) {
            return;
        }

        if (Boolean.TRUE.equals(panelOtrasFuentes.getClientProperty(MARCA))) {
            return;
        }

        panelOtrasFuentes.putClientProperty(MARCA, Boolean.TRUE);

        // A Swing timer, so each tick runs on the event thread and may touch components directly;
        // it stops itself on the first tick that finds a filled sources table.
        Timer espera = new Timer(250, null);
        espera.setRepeats(true);

        espera.addActionListener(e -> {
            JTable fuentes = localizarTablaFuentes(panelOtrasFuentes);

            if (fuentes != null && fuentes.getRowCount() > 0) {
                espera.stop();
                asegurarReferenciaVisible(panelOtrasFuentes, fuentes);
            }
        });

        espera.start();

        // Caps polling at 20 seconds: if no filled sources table shows up by then, nothing is
        // adapted.
        Timer corte = new Timer(20_000, e -> espera.stop());
        corte.setRepeats(false);
        corte.start();
    }

    /**
     * Styles both tables, then takes one of three paths: a table already in the eight-column
     * layout only gets the records header renamed; a model that is not a DefaultTableModel in the
     * seven-column historic shape is left as it is; the historic one is rebuilt after the sources
     * load.
     */
    private static void asegurarReferenciaVisible(JComponent raiz, JTable tablaFuentes) {
        EstiloTablaOtrasFuentes.aplicar(tablaFuentes);

        JTable tablaRegistros = localizarTablaRegistros(raiz);
        if (tablaRegistros != null) {
            EstiloTablaOtrasFuentes.aplicar(tablaRegistros);
        }

        if (esVersionNueva(tablaFuentes)) {
            renombrarColumnaRegistro(raiz);
            System.out.println("[OTRAS FUENTES] Parte 15S · Referencia OF y tema visual disponibles en PanelOtrasFuentes actual.");
            return;
        }

        if (!(tablaFuentes.getModel() instanceof DefaultTableModel modelo)) {
            return;
        }

        // Solo se reemplaza un modelo histórico de siete columnas.
        if (!esModeloHistorico(modelo)) {
            return;
        }

        // The service call runs off the event thread; a null list becomes empty so done() never
        // works on null.
        new SwingWorker<List<FuenteOtra>, Void>() {
            @Override
            protected List<FuenteOtra> doInBackground() {
                List<FuenteOtra> fuentes = new ServicioOtrasFuentes().listarFuentes();
                return fuentes == null ? Collections.emptyList() : fuentes;
            }

            @Override
            protected void done() {
                try {
                    List<FuenteOtra> fuentes = get();
                    // Raised before the model swap so its events are ignored; the monitor is
                    // attached further down, to the new model.
                    tablaFuentes.putClientProperty(AJUSTANDO, Boolean.TRUE);

                    reemplazarModeloHistoricoSeguro(tablaFuentes, modelo, fuentes);
                    EstiloTablaOtrasFuentes.aplicar(tablaFuentes);

                    JTable tablaRegistros = localizarTablaRegistros(raiz);
                    if (tablaRegistros != null) {
                        EstiloTablaOtrasFuentes.aplicar(tablaRegistros);
                    }

                    // The header is revalidated and repainted so the eight new captions show at
                    // once.
                    tablaFuentes.getTableHeader().setReorderingAllowed(false);
                    tablaFuentes.getTableHeader().revalidate();
                    tablaFuentes.getTableHeader().repaint();

                    renombrarColumnaRegistro(raiz);
                    instalarDetalleSeleccion(raiz, tablaFuentes, fuentes);
                    // Installed after the new model is in place, because it listens to whatever
                    // model the table holds at this moment.
                    instalarMonitorRecargas(raiz, tablaFuentes);
                    tablaFuentes.putClientProperty(AJUSTANDO, Boolean.FALSE);

                    System.out.println("[OTRAS FUENTES] Parte 15S activa · modelo histórico reemplazado de forma segura · Referencia OF visible · fuentes=" + fuentes.size());
                } catch (Exception ex) {
                    System.err.println("[OTRAS FUENTES] Parte 15S no pudo adaptar la tabla histórica: " + ex.getMessage());
                }
            }
        }.execute();
    }

    /**
     * True only for at least eight columns with "Referencia OF" first and "Archivo original" last,
     * ignoring case; the CABECERAS layout passes, a seven-column table does not.
     */
    private static boolean esVersionNueva(JTable tabla) {
        return tabla.getColumnCount() >= 8
                && "Referencia OF".equalsIgnoreCase(String.valueOf(tabla.getColumnName(0)))
                && "Archivo original".equalsIgnoreCase(String.valueOf(tabla.getColumnName(tabla.getColumnCount() - 1)));
    }

    /**
     * Requires exactly seven columns with "Tipo" at 0 and "Archivo" at 6; an eight-column model
     * returns false even when those names match.
     */
    private static boolean esModeloHistorico(DefaultTableModel modelo) {
        if (modelo == null || modelo.getColumnCount() != 7) {
            return false;
        }

        return "Tipo".equalsIgnoreCase(String.valueOf(modelo.getColumnName(0)))
                && "Archivo".equalsIgnoreCase(String.valueOf(modelo.getColumnName(6)));
    }

    /**
     * Builds a fresh read-only model instead of altering the old one, and carries the user's
     * selection across the swap.
     */
    private static void reemplazarModeloHistoricoSeguro(JTable tabla,
                                                        DefaultTableModel modeloHistorico,
                                                        List<FuenteOtra> fuentes) {
        if (tabla == null || modeloHistorico == null) {
            return;
        }

        // Selection is saved as model indices because setModel drops the old sorter's view order;
        // row i of the new model is built from row i of the old one, so model indices still match.
        int[] seleccionVista = tabla.getSelectedRows();
        List<Integer> seleccionModelo = new ArrayList<>();
        for (int filaVista : seleccionVista) {
            try {
                seleccionModelo.add(tabla.convertRowIndexToModel(filaVista));
            } catch (RuntimeException ignored) {
                // Si una fila desapareció por una actualización concurrente,
                // simplemente no se intenta restaurar esa selección.
            }
        }

        List<Object[]> filas = construirFilasAdaptadas(modeloHistorico, fuentes);

        DefaultTableModel seguro = new DefaultTableModel(CABECERAS, 0) {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        };

        for (Object[] fila : filas) {
            seguro.addRow(fila);
        }

        tabla.setModel(seguro);
        // Installs a new row sorter for the new model, so view indices start out in model order.
        tabla.setAutoCreateRowSorter(true);
        tabla.clearSelection();

        // Indices beyond the new row count are dropped; for example, a saved index 5 with four
        // rows is not restored.
        for (Integer filaModelo : seleccionModelo) {
            if (filaModelo != null && filaModelo >= 0 && filaModelo < seguro.getRowCount()) {
                int vista = tabla.convertRowIndexToView(filaModelo);
                if (vista >= 0) {
                    tabla.addRowSelectionInterval(vista, vista);
                }
            }
        }

        // Falls back to the first row so the detail label has a selection to describe whenever
        // rows exist.
        if (tabla.getSelectedRowCount() == 0 && seguro.getRowCount() > 0) {
            tabla.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Returns one eight-value row per model row, in model order: the matched source's reference,
     * then the seven historic values; for example, source id 42 with values Tipo through Archivo
     * gives ["OF-42", Tipo, ..., Archivo].
     */
    private static List<Object[]> construirFilasAdaptadas(DefaultTableModel modelo, List<FuenteOtra> fuentes) {
        List<Object[]> filas = new ArrayList<>();
        int filasActuales = modelo == null ? 0 : modelo.getRowCount();
        boolean yaTieneCabeceraNueva = modelo != null
                && modelo.getColumnCount() >= 8
                && "Referencia OF".equalsIgnoreCase(String.valueOf(modelo.getColumnName(0)));

        for (int i = 0; i < filasActuales; i++) {
            Object[] vieja = new Object[7];

            // Si el modelo ya tiene la versión nueva, se reconstruye desde
            // las siete columnas anteriores y se evita duplicar la referencia.
            boolean filaYaAdaptada = yaTieneCabeceraNueva
                    && texto(modelo.getValueAt(i, 0)).startsWith("OF-")
                    && modelo.getColumnCount() >= 8;

            if (filaYaAdaptada) {
                vieja[0] = modelo.getValueAt(i, 1);
                vieja[1] = modelo.getValueAt(i, 2);
                vieja[2] = modelo.getValueAt(i, 3);
                vieja[3] = modelo.getValueAt(i, 4);
                vieja[4] = modelo.getValueAt(i, 5);
                vieja[5] = modelo.getValueAt(i, 6);
                vieja[6] = modelo.getValueAt(i, 7);
            } else {
                // A model with fewer than seven columns leaves the remaining slots null, and texto
                // later treats them as empty.
                for (int c = 0; c < 7 && c < modelo.getColumnCount(); c++) {
                    vieja[c] = modelo.getValueAt(i, c);
                }
            }

            // Row index i is passed so encontrarFuente can fall back to the i-th source when no
            // field match exists.
            FuenteOtra fuente = encontrarFuente(vieja, fuentes, i);
            filas.add(new Object[]{
                    referencia(fuente), vieja[0], vieja[1], vieja[2],
                    vieja[3], vieja[4], vieja[5], vieja[6]
            });
        }

        return filas;
    }

    /**
     * Rewrites the model in place; the rows are built first because construirFilasAdaptadas reads
     * from this same model, which is cleared next.
     */
    private static void aplicarColumnas(DefaultTableModel modelo, List<FuenteOtra> fuentes) {
        if (modelo == null) {
            return;
        }

        List<Object[]> filas = construirFilasAdaptadas(modelo, fuentes);
        modelo.setRowCount(0);
        // Replacing the identifiers fires a structure change; the caller sets AJUSTANDO first so
        // the monitor ignores it and each addRow.
        modelo.setColumnIdentifiers(CABECERAS);

        for (Object[] fila : filas) {
            modelo.addRow(fila);
        }
    }

    /**
     * Attaches at most one monitor per table, bound to the model the table holds at call time.
     */
    private static void instalarMonitorRecargas(JComponent raiz, JTable tabla) {
        if (!(tabla.getModel() instanceof DefaultTableModel)) {
            return;
        }

        if (Boolean.TRUE.equals(tabla.getClientProperty(MARCA + ".monitor"))) {
            return;
        }

        tabla.putClientProperty(MARCA + ".monitor", Boolean.TRUE);

        // Single-shot and restarted on every model event, so a burst of events yields one check
        // 180 ms after the last; the flag is read again here because a rewrite may have started in
        // the meantime.
        Timer debounce = new Timer(180, e -> {
            if (Boolean.TRUE.equals(tabla.getClientProperty(AJUSTANDO))) {
                return;
            }

            if (!requiereReparacion(tabla)) {
                return;
            }

            repararDespuesDeRecarga(raiz, tabla);
        });
        debounce.setRepeats(false);

        tabla.getModel().addTableModelListener(e -> {
            if (Boolean.TRUE.equals(tabla.getClientProperty(AJUSTANDO))) {
                return;
            }
            debounce.restart();
        });
    }

    /**
     * Empty tables never need repair; otherwise fewer than eight columns, a first column not named
     * "Referencia OF", or any row whose first value lacks "OF-" does. "OF-?" still carries the
     * prefix, so unmatched sources do not trigger repeated repairs.
     */
    private static boolean requiereReparacion(JTable tabla) {
        if (tabla == null || tabla.getRowCount() == 0) {
            return false;
        }

        if (tabla.getColumnCount() < 8) {
            return true;
        }

        if (!"Referencia OF".equalsIgnoreCase(String.valueOf(tabla.getColumnName(0)))) {
            return true;
        }

        for (int i = 0; i < tabla.getModel().getRowCount(); i++) {
            if (!texto(tabla.getModel().getValueAt(i, 0)).startsWith("OF-")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reloads the sources on a worker and rewrites the columns in done() on the event thread; the
     * finally block clears AJUSTANDO even when the load or the rewrite throws.
     */
    private static void repararDespuesDeRecarga(JComponent raiz, JTable tabla) {
        if (!(tabla.getModel() instanceof DefaultTableModel)) {
            return;
        }

        new SwingWorker<List<FuenteOtra>, Void>() {
            @Override
            protected List<FuenteOtra> doInBackground() {
                List<FuenteOtra> f = new ServicioOtrasFuentes().listarFuentes();
                return f == null ? Collections.emptyList() : f;
            }

            @Override
            protected void done() {
                try {
                    tabla.putClientProperty(AJUSTANDO, Boolean.TRUE);
                    aplicarColumnas((DefaultTableModel) tabla.getModel(), get());
                    // Rebuilds the view columns from the model so the header shows the eight
                    // identifiers.
                    tabla.createDefaultColumnsFromModel();
                    renombrarColumnaRegistro(raiz);
                } catch (Exception ex) {
                    System.err.println("[OTRAS FUENTES] Parte 15S: no se pudo reponer Referencia OF tras actualizar: " + ex.getMessage());
                } finally {
                    tabla.putClientProperty(AJUSTANDO, Boolean.FALSE);
                }
            }
        }.execute();
    }

    /**
     * The first source whose archive, criterion and consulted value equal the row's (trimmed,
     * ignoring case) wins; the type must match too unless the row's type is blank. Without a
     * match, the source at the same index is used, or null when the index is past the end of the
     * list.
     */
    private static FuenteOtra encontrarFuente(Object[] fila, List<FuenteOtra> fuentes, int indice) {
        if (fila == null || fuentes == null || fuentes.isEmpty()) {
            return null;
        }

        String tipo = texto(fila[0]);
        String criterio = texto(fila[1]);
        String valor = texto(fila[2]);
        String archivo = texto(fila[6]);

        for (FuenteOtra f : fuentes) {
            if (f == null) {
                continue;
            }
            String ftipo = f.getTipoFuente() == null ? "" : texto(f.getTipoFuente().getDescripcion());
            if (igual(archivo, f.getNombreArchivo())
                    && igual(criterio, f.getCriterio())
                    && igual(valor, f.getValorConsultado())
                    && (tipo.isEmpty() || igual(tipo, ftipo))) {
                return f;
            }
        }

        return indice >= 0 && indice < fuentes.size() ? fuentes.get(indice) : null;
    }

    /**
     * Nothing is installed when no label with the expected text is found.
     */
    private static void instalarDetalleSeleccion(JComponent raiz, JTable tabla, List<FuenteOtra> fuentes) {
        JLabel detalle = localizarEtiquetaDetalle(raiz);
        if (detalle == null) {
            return;
        }

        detalle.setVerticalAlignment(SwingConstants.TOP);
        Dimension pref = detalle.getPreferredSize();
        // Width is at least 620 and height is fixed at 68 so the added reference line fits; for
        // example, a preferred width of 400 becomes 620.
        detalle.setPreferredSize(new Dimension(Math.max(620, pref == null ? 620 : pref.width), 68));
        detalle.setMinimumSize(new Dimension(260, 68));

        ListSelectionListener listener = e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }

            // Deferred so that text written to the label by other handlers of the same selection
            // change is already in place before the prefix is added.
            SwingUtilities.invokeLater(() -> {
                // The lead index is tried first to follow the row last clicked; when that row is
                // not selected, the first selected row is used.
                int vista = tabla.getSelectionModel().getLeadSelectionIndex();
                if (vista < 0 || !tabla.isRowSelected(vista)) {
                    vista = tabla.getSelectedRow();
                }
                if (vista < 0) {
                    return;
                }

                int modelo = tabla.convertRowIndexToModel(vista);
                if (modelo < 0 || modelo >= tabla.getRowCount() || tabla.getModel().getColumnCount() < 8) {
                    return;
                }

                String ref = texto(tabla.getModel().getValueAt(modelo, 0));
                String archivo = texto(tabla.getModel().getValueAt(modelo, 7));
                String actual = detalle.getText() == null ? "" : detalle.getText();

                // Text that already has the prefix is left alone; this also ends the cycle with
                // the text listener below, since the prefixed text contains the marker.
                if (actual.contains("Referencia OF:")) {
                    return;
                }

                String prefijo = "<html><b>Referencia OF: " + escapar(ref)
                        + "</b> &nbsp; | &nbsp; Archivo original: " + escapar(archivo) + "<br>";
                // A leading "<html>" is stripped so the result is a single HTML block; for
                // example, "<html>Criterio: X" becomes "<html><b>Referencia OF: OF-42</b> ...
                // <br>Criterio: X</html>".
                if (actual.startsWith("<html>")) {
                    actual = actual.substring(6);
                }
                detalle.setText(prefijo + actual + "</html>");
            });
        };

        tabla.getSelectionModel().addListSelectionListener(listener);

        // When the panel replaces the text with one lacking the prefix, the listener runs again
        // through a synthetic non-adjusting event to add it back.
        detalle.addPropertyChangeListener("text", evt -> {
            String nuevo = evt.getNewValue() == null ? "" : String.valueOf(evt.getNewValue());
            if (!nuevo.contains("Referencia OF:")) {
                SwingUtilities.invokeLater(() -> listener.valueChanged(new ListSelectionEvent(tabla, 0, 0, false)));
            }
        });

        // Applies the prefix to the selection present at install time.
        listener.valueChanged(new ListSelectionEvent(tabla, 0, 0, false));
    }

    /**
     * Changes only the painted header value of the first records column; getColumnName still
     * reports the model's name.
     */
    private static void renombrarColumnaRegistro(JComponent raiz) {
        JTable registros = localizarTablaRegistros(raiz);
        if (registros == null || registros.getColumnCount() == 0) {
            return;
        }
        registros.getColumnModel().getColumn(0).setHeaderValue("Reg. / Ord.");
        registros.getTableHeader().repaint();
    }

    /**
     * Returns the first table, in depth-first order, that has either the historic seven-column
     * layout or eight or more columns headed "Referencia OF".
     */
    private static JTable localizarTablaFuentes(Container raiz) {
        for (JTable t : tablas(raiz)) {
            if (t.getColumnCount() == 7
                    && "Tipo".equalsIgnoreCase(String.valueOf(t.getColumnName(0)))
                    && "Archivo".equalsIgnoreCase(String.valueOf(t.getColumnName(6)))) {
                return t;
            }
            if (t.getColumnCount() >= 8
                    && "Referencia OF".equalsIgnoreCase(String.valueOf(t.getColumnName(0)))) {
                return t;
            }
        }
        return null;
    }

    /**
     * Recognises the records table by at least ten columns, a first column named "Ord." or "Reg. /
     * Ord.", and a second column whose name contains "fecha" in any case.
     */
    private static JTable localizarTablaRegistros(Container raiz) {
        for (JTable t : tablas(raiz)) {
            if (t.getColumnCount() >= 10) {
                String c0 = String.valueOf(t.getColumnName(0));
                String c1 = String.valueOf(t.getColumnName(1));
                if (("Ord.".equalsIgnoreCase(c0) || "Reg. / Ord.".equalsIgnoreCase(c0))
                        && c1.toLowerCase().contains("fecha")) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Picks the first label whose text contains one of the detail panel's phrases.
     */
    private static JLabel localizarEtiquetaDetalle(Container raiz) {
        for (Component c : componentes(raiz)) {
            if (!(c instanceof JLabel l)) {
                continue;
            }
            String t = l.getText() == null ? "" : l.getText();
            if (t.contains("Seleccione una fuente")
                    || t.contains("Solicitud:")
                    || t.contains("Criterio:")) {
                return l;
            }
        }
        return null;
    }

    private static List<JTable> tablas(Container raiz) {
        List<JTable> out = new ArrayList<>();
        for (Component c : componentes(raiz)) {
            if (c instanceof JTable) {
                out.add((JTable) c);
            }
        }
        return out;
    }

    /**
     * Depth-first pre-order walk over all descendants, so tables inside scroll panes are reached
     * through their viewports; a null root yields an empty list.
     */
    private static List<Component> componentes(Container raiz) {
        List<Component> out = new ArrayList<>();
        if (raiz == null) {
            return out;
        }
        for (Component c : raiz.getComponents()) {
            out.add(c);
            if (c instanceof Container) {
                out.addAll(componentes((Container) c));
            }
        }
        return out;
    }

    /**
     * A missing source or an id that is null, zero or negative gives "OF-?"; for example, id 42
     * gives "OF-42".
     */
    private static String referencia(FuenteOtra f) {
        return f != null && f.getIdFuente() != null && f.getIdFuente() > 0
                ? "OF-" + f.getIdFuente()
                : "OF-?";
    }

    private static boolean igual(String a, String b) {
        return texto(a).equalsIgnoreCase(texto(b));
    }

    /**
     * Null becomes "" and other values are trimmed, so comparisons and prefix checks never see
     * null or surrounding spaces.
     */
    private static String texto(Object v) {
        return v == null ? "" : String.valueOf(v).trim();
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again, e.g. "a<b" →
     * "a&lt;b".
     */
    private static String escapar(String s) {
        return texto(s)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
