/*
 * Shows modal option-pane dialogs that let the user pick subscribers (Abonado) from a list and
 * returns the chosen ids. Both entry points first pass the list through ordenar, which drops
 * entries without a positive id and sorts the rest. Each then builds a search field that
 * instalarFiltro wires to a refresh Runnable, which matches the normalizar form of the typed text
 * as a substring. seleccionarUnAbonado returns one id, and seleccionarPersonalizado returns a
 * ResultadoPersonalizado holding the checked ids and a "SIN ASIGNAR" flag; either returns null on
 * cancel. Each dialog reopens the same panel in a loop until the user confirms a valid choice or
 * cancels.
 */
package Controladores;

import Modelo.Abonado;

import Servicios.ServicioSincronizacionMapa;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Selección reutilizable de uno o varios abonados globales del Mapa.
 */
public final class DialogoFiltroAbonadosMapa {
    /**
     * The private constructor prevents instances; the class is used only through its static
     * methods.
     */
    private DialogoFiltroAbonadosMapa() {
    }

    /**
     * Returns the id of the chosen subscriber, or null when no valid subscriber exists or the
     * dialog is cancelled or closed. idSeleccionadoActual is preselected when it is still listed
     * after filtering; otherwise the first row is selected.
     */
    public static Long seleccionarUnAbonado(
            Component padre,
            List<Abonado> abonados,
            Long idSeleccionadoActual
    ) {
        List<Abonado> disponibles = ordenar(abonados);
        // After ordenar, a null list or a list with no positive ids ends here with an information
        // message, and the selector is never shown.
        if (disponibles.isEmpty()) {
            JOptionPane.showMessageDialog(
                    padre,
                    "No hay abonados relacionados con eventos del Mapa.",
                    "BELDELOR - Seleccionar abonado",
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        JTextField txtBuscar = new JTextField();
        DefaultListModel<ItemAbonado> modelo = new DefaultListModel<>();
        JList<ItemAbonado> lista = new JList<>(modelo);
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        JPanel cabecera = new JPanel(new BorderLayout(6, 0));
        cabecera.add(new JLabel("Buscar:"), BorderLayout.WEST);
        cabecera.add(txtBuscar, BorderLayout.CENTER);
        panel.add(cabecera, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(lista);
        scroll.setPreferredSize(new Dimension(500, 330));
        panel.add(scroll, BorderLayout.CENTER);
        // Rebuilds the model from scratch on every edit, so each pass creates fresh ItemAbonado
        // objects. ItemAbonado keeps Object's identity equals, so setSelectedValue can only match
        // the instance just added, which is why seleccionar holds that exact item.
        Runnable refrescar = () -> {
            String filtro = normalizar(txtBuscar.getText());
            modelo.clear();
            ItemAbonado seleccionar = null;
            for (Abonado abonado : disponibles) {
                ItemAbonado item = new ItemAbonado(abonado);
                // Both sides are trimmed and lower-cased, so typing "  ABC " keeps any item whose
                // description contains "abc" in any letter case.
                if (!filtro.isEmpty()
                        && !normalizar(item.toString()).contains(filtro)) {
                    continue;
                }
                modelo.addElement(item);
                if (idSeleccionadoActual != null
                        && idSeleccionadoActual.equals(item.getIdAbonado())) {
                    seleccionar = item;
                }
            }
            // If the filter hides every row, nothing is selected, and pressing OK then reaches the
            // warning below.
            if (seleccionar != null) {
                lista.setSelectedValue(seleccionar, true);
            } else if (!modelo.isEmpty()) {
                lista.setSelectedIndex(0);
            }
        };
        // The listener is installed before the first run; the first run fills the list with an
        // empty filter, so every subscriber is shown.
        instalarFiltro(txtBuscar, refrescar);
        refrescar.run();
        // The same panel is shown on every pass, so the search text and the selection survive the
        // warning. Closing the window returns CLOSED_OPTION, which is treated like cancel.
        while (true) {
            int opcion = JOptionPane.showConfirmDialog(
                    padre,
                    panel,
                    "BELDELOR - Seleccionar un abonado",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            if (opcion != JOptionPane.OK_OPTION) {
                return null;
            }
            ItemAbonado seleccionado = lista.getSelectedValue();
            if (seleccionado != null
                    && seleccionado.getIdAbonado() != null
                    && seleccionado.getIdAbonado() > 0L) {
                return seleccionado.getIdAbonado();
            }
            JOptionPane.showMessageDialog(
                    padre,
                    "Seleccione un abonado.",
                    "BELDELOR - Seleccionar abonado",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Lets the user check any number of subscribers, plus an optional "SIN ASIGNAR" entry when
     * sinAsignarDisponible is true. It returns null on cancel and otherwise a result with at least
     * one id or the flag set. Unlike seleccionarUnAbonado, an empty list does not stop the dialog
     * from opening.
     */
    public static ResultadoPersonalizado seleccionarPersonalizado(
            Component padre,
            List<Abonado> abonados,
            boolean sinAsignarDisponible,
            Collection<Long> idsIniciales,
            boolean incluirSinAsignarInicial
    ) {
        List<Abonado> disponibles = ordenar(abonados);
        // Only positive ids are kept for pre-checking. An id in idsIniciales that matches no
        // listed subscriber is ignored, because checkboxes are built only from disponibles.
        Set<Long> iniciales = new LinkedHashSet<>();
        if (idsIniciales != null) {
            for (Long id : idsIniciales) {
                if (id != null && id > 0L) {
                    iniciales.add(id);
                }
            }
        }

        JTextField txtBuscar = new JTextField();
        JPanel listaChecks = new JPanel();
        listaChecks.setLayout(new BoxLayout(listaChecks, BoxLayout.Y_AXIS));
        listaChecks.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Keyed by id in insertion order, so the returned id set follows the sorted display order.
        Map<Long, JCheckBox> checks = new LinkedHashMap<>();
        for (Abonado abonado : disponibles) {
            if (abonado == null
                    || abonado.getIdAbonado() == null
                    || abonado.getIdAbonado() <= 0L) {
                continue;
            }
            JCheckBox check = new JCheckBox(
                    ServicioSincronizacionMapa.describirAbonado(abonado));
            check.setSelected(iniciales.contains(abonado.getIdAbonado()));
            // Stores the normalised label once, so each search keystroke compares against it
            // without normalising every label again.
            check.putClientProperty("textoFiltro", normalizar(check.getText()));
            checks.put(abonado.getIdAbonado(), check);
            listaChecks.add(check);
        }

        JCheckBox chkSinAsignar = null;
        if (sinAsignarDisponible) {
            // This checkbox is kept outside checks and is added last. Search matches it against
            // the fixed text "sin asignar".
            chkSinAsignar = new JCheckBox("SIN ASIGNAR");
            chkSinAsignar.setSelected(incluirSinAsignarInicial);
            chkSinAsignar.putClientProperty("textoFiltro", "sin asignar");
            listaChecks.add(chkSinAsignar);
        }
        // An effectively final copy is needed so the lambdas below can use it, because
        // chkSinAsignar is assigned twice.
        JCheckBox chkSinAsignarFinal = chkSinAsignar;

        JButton btnTodos = new JButton("SELECCIONAR TODOS");
        JButton btnLimpiar = new JButton("LIMPIAR");
        btnTodos.addActionListener(e -> {
            for (JCheckBox check : checks.values()) {
                if (check.isVisible()) {
                    check.setSelected(true);
                }
            }
            if (chkSinAsignarFinal != null && chkSinAsignarFinal.isVisible()) {
                chkSinAsignarFinal.setSelected(true);
            }
        });
        btnLimpiar.addActionListener(e -> {
            for (JCheckBox check : checks.values()) {
                if (check.isVisible()) {
                    check.setSelected(false);
                }
            }
            if (chkSinAsignarFinal != null && chkSinAsignarFinal.isVisible()) {
                chkSinAsignarFinal.setSelected(false);
            }
        });

        JPanel acciones = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        acciones.add(btnTodos);
        acciones.add(btnLimpiar);
        JPanel cabecera = new JPanel(new BorderLayout(6, 6));
        JPanel busqueda = new JPanel(new BorderLayout(6, 0));
        busqueda.add(new JLabel("Buscar:"), BorderLayout.WEST);
        busqueda.add(txtBuscar, BorderLayout.CENTER);
        cabecera.add(busqueda, BorderLayout.NORTH);
        cabecera.add(acciones, BorderLayout.SOUTH);

        JScrollPane scroll = new JScrollPane(listaChecks);
        scroll.setPreferredSize(new Dimension(520, 350));
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(cabecera, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);

        // Hides non-matching checkboxes instead of removing them, so their checked state persists
        // across searches. revalidate and repaint are needed because visibility changes alter the
        // BoxLayout.
        Runnable aplicarBusqueda = () -> {
            String filtro = normalizar(txtBuscar.getText());
            for (JCheckBox check : checks.values()) {
                String texto = String.valueOf(
                        check.getClientProperty("textoFiltro"));
                check.setVisible(filtro.isEmpty() || texto.contains(filtro));
            }
            if (chkSinAsignarFinal != null) {
                // The check is whether the typed text is a substring of "sin asignar": "asig"
                // keeps the entry visible, and "sin asignar x" hides it.
                chkSinAsignarFinal.setVisible(
                        filtro.isEmpty() || "sin asignar".contains(filtro));
            }
            listaChecks.revalidate();
            listaChecks.repaint();
        };
        instalarFiltro(txtBuscar, aplicarBusqueda);
        aplicarBusqueda.run();

        while (true) {
            int opcion = JOptionPane.showConfirmDialog(
                    padre,
                    panel,
                    "BELDELOR - Selección personalizada de abonados",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            if (opcion != JOptionPane.OK_OPTION) {
                return null;
            }
            // Reads every checkbox, including those hidden by the current search, so hidden
            // checked entries are still returned.
            Set<Long> seleccionados = new LinkedHashSet<>();
            for (Map.Entry<Long, JCheckBox> entrada : checks.entrySet()) {
                if (entrada.getValue().isSelected()) {
                    seleccionados.add(entrada.getKey());
                }
            }
            boolean incluirSinAsignar = chkSinAsignarFinal != null
                    && chkSinAsignarFinal.isSelected();
            // Accepts at least one id or the SIN ASIGNAR flag. Otherwise it warns and mentions SIN
            // ASIGNAR only when that entry was offered.
            if (!seleccionados.isEmpty() || incluirSinAsignar) {
                return new ResultadoPersonalizado(seleccionados, incluirSinAsignar);
            }
            JOptionPane.showMessageDialog(
                    padre,
                    "Seleccione al menos un abonado"
                            + (sinAsignarDisponible ? " o SIN ASIGNAR." : "."),
                    "BELDELOR - Filtro de abonados",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Works on a copy, so the caller's list is never reordered. Entries are sorted
     * case-insensitively by their describirAbonado text, with the id as tie-break: "b"/3, "A"/7
     * and "a"/2 become "a"/2, "A"/7, "b"/3. String.CASE_INSENSITIVE_ORDER throws on null, so the
     * description must not be null.
     */
    private static List<Abonado> ordenar(List<Abonado> abonados) {
        List<Abonado> salida = abonados == null
                ? new ArrayList<>() : new ArrayList<>(abonados);
        salida.removeIf(abonado -> abonado == null
                || abonado.getIdAbonado() == null
                || abonado.getIdAbonado() <= 0L);
        salida.sort(Comparator
                .comparing(ServicioSincronizacionMapa::describirAbonado,
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Abonado::getIdAbonado));
        return salida;
    }

    /**
     * Runs the action synchronously on every document change, that is after each inserted or
     * removed character.
     */
    private static void instalarFiltro(JTextField campo, Runnable accion) {
        campo.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                accion.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                accion.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                accion.run();
            }
        });
    }

    /**
     * Turns null into "" so callers can call contains and isEmpty directly. Locale.ROOT keeps
     * lower-casing independent of the default locale.
     */
    private static String normalizar(String texto) {
        return texto == null ? "" : texto.trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Wraps a subscriber for the JList, whose default renderer shows toString. Equality is
     * identity.
     */
    private static final class ItemAbonado {
        private final Abonado abonado;

        private ItemAbonado(Abonado abonado) {
            this.abonado = abonado;
        }

        private Long getIdAbonado() {
            return abonado == null ? null : abonado.getIdAbonado();
        }

        @Override
        public String toString() {
            return ServicioSincronizacionMapa.describirAbonado(abonado);
        }
    }

    /**
     * Holds the outcome of seleccionarPersonalizado. The private constructor means only that
     * method creates it.
     */
    public static final class ResultadoPersonalizado {
        private final Set<Long> idsAbonados = new LinkedHashSet<>();
        private final boolean incluirSinAsignar;

        private ResultadoPersonalizado(
                Collection<Long> idsAbonados,
                boolean incluirSinAsignar
        ) {
            // Filters the ids again and copies them into its own set, so later changes to the
            // caller's collection do not affect it.
            if (idsAbonados != null) {
                for (Long id : idsAbonados) {
                    if (id != null && id > 0L) {
                        this.idsAbonados.add(id);
                    }
                }
            }
            this.incluirSinAsignar = incluirSinAsignar;
        }

        /**
         * Returns an unmodifiable snapshot: callers cannot change the internal set.
         */
        public Set<Long> getIdsAbonados() {
            return Collections.unmodifiableSet(
                    new LinkedHashSet<>(idsAbonados));
        }

        public boolean isIncluirSinAsignar() {
            return incluirSinAsignar;
        }
    }
}
