/*
 * Shows a modal calendar-and-clock dialog and hands back the chosen date and time, or null when
 * the user backs out. The static mostrar builds the dialog, blocks on setVisible until aceptar or
 * cancelar disposes it, then reads the aceptado flag and resultado field. The selected day and the
 * visible month are kept in two fields, and a 6×7 array mirrors the calendar table so clicks and
 * the cell renderer can map a cell back to a real date. Every change made by code to the month
 * combo and the spinners is wrapped in the actualizandoControles flag so their listeners ignore
 * it. The minimum and maximum are only shown as text in the information panel.
 */
package Controladores;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Selector modal de fecha y hora para el mapa.
 * <p>
 * El usuario establece una fecha y una hora exactas; si no existe un evento
 * en ese instante se utiliza el más cercano.
 */
public final class DialogoSeleccionFechaHoraMapa extends JDialog {
    /**
     * Spanish (Argentina) locale kept as a constant; nothing in the shown code formats with it.
     */
    private static final Locale LOCALE_ES_AR = new Locale("es", "AR");
    /**
     * Shared pattern for the selection summary and the available-range text; seconds are included
     * because the result carries whole seconds.
     */
    private static final DateTimeFormatter FORMATO_SELECCION =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Mirrors the 6 rows and 7 Sunday-first columns of the table model; cell [fila][columna] holds
     * the real date drawn there, including the greyed days of the months before and after.
     */
    private final LocalDate[][] fechasCalendario = new LocalDate[6][7];

    /**
     * Day the user has picked; it stays inside mesVisible after month navigation, but a click on a
     * greyed cell can move both together.
     */
    private LocalDate fechaSeleccionada;
    /**
     * Month the grid is built around; its days are drawn normally and all other cells in the grid
     * are greyed by the renderer.
     */
    private YearMonth mesVisible;
    /**
     * Set only by aceptar; mostrar returns it only when aceptado is true, so a stale value is
     * never returned after a cancel.
     */
    private LocalDateTime resultado;
    private boolean aceptado;
    /**
     * Raised while code writes into the combo or spinners, so their listeners return at once
     * instead of re-entering seleccionarMesVisible or refreshing the summary halfway through.
     */
    private boolean actualizandoControles;

    private JButton btnAceptar;
    private JButton btnCancelar;
    private JButton btnMesAnterior;
    private JButton btnMesSiguiente;
    private JComboBox<String> cmbMes;
    private JLabel lblCronologia;
    private JLabel lblFormatoHora;
    private JLabel lblHora;
    private JLabel lblInstruccion;
    private JLabel lblModo;
    private JLabel lblRango;
    private JLabel lblSeleccionActual;
    private JLabel lblSeparadorHoraMinuto;
    private JLabel lblSeparadorMinutoSegundo;
    private JPanel panelBotones;
    private JPanel panelFecha;
    private JPanel panelHora;
    private JPanel panelInformacion;
    private JPanel panelNavegacionMes;
    private JScrollPane scrollCalendario;
    private JSpinner spnAnio;
    private JSpinner spnHora;
    private JSpinner spnMinuto;
    private JSpinner spnSegundo;
    private JTable tablaCalendario;

    /**
     * Order matters: initComponents must run first because every later step touches its widgets,
     * and configurarFechaInicial must precede actualizarCalendario so that the year spinner
     * already has its wider model when the grid writes the year into it. The initial value falls
     * back from inicial to minimo, then to maximo, then to the current clock, so the dialog always
     * opens on a real date even if every argument is null.
     */
    private DialogoSeleccionFechaHoraMapa(
            Window propietario,
            LocalDateTime inicial,
            LocalDateTime minimo,
            LocalDateTime maximo,
            String modoActual,
            String rangoActual) {
        super(propietario, Dialog.ModalityType.APPLICATION_MODAL);

        LocalDateTime valorInicial = inicial != null
                ? inicial
                : minimo != null
                ? minimo
                : maximo != null ? maximo : LocalDateTime.now();

        this.fechaSeleccionada = valorInicial.toLocalDate();
        this.mesVisible = YearMonth.from(fechaSeleccionada);
        this.resultado = null;
        this.aceptado = false;
        this.actualizandoControles = false;

        initComponents();
        configurarCalendario();
        configurarFechaInicial(valorInicial, minimo, maximo);
        configurarInformacion(minimo, maximo, modoActual, rangoActual);
        instalarAtajos();
        actualizarCalendario();
        actualizarResumenSeleccion();

        // Enter triggers ACEPTAR through the default button, while Escape is handled by
        // instalarAtajos.
        getRootPane().setDefaultButton(btnAceptar);
        pack();
        setLocationRelativeTo(propietario);
    }

    /**
     * Blocks the caller until the dialog is disposed, because the dialog is application-modal.
     * Returns the accepted date-time with whole seconds, or null after CANCELAR, Escape or closing
     * the window, since all three leave aceptado false. A null padre gives a dialog with no owner,
     * centered by setLocationRelativeTo(null).
     */
    public static LocalDateTime mostrar(
            Component padre,
            LocalDateTime inicial,
            LocalDateTime minimo,
            LocalDateTime maximo,
            String modoActual,
            String rangoActual) {
        Window propietario = padre == null
                ? null
                : SwingUtilities.getWindowAncestor(padre);

        DialogoSeleccionFechaHoraMapa dialogo = new DialogoSeleccionFechaHoraMapa(
                propietario,
                inicial,
                minimo,
                maximo,
                modoActual,
                rangoActual);
        // Control returns here only after aceptar or cancelar (or the window close) has disposed
        // the dialog.
        dialogo.setVisible(true);
        return dialogo.aceptado ? dialogo.resultado : null;
    }

    /**
     * Finishes the table and time spinners after initComponents has created them: a shared
     * renderer for every cell, a fixed bold header, and zero-padded hour, minute and second
     * editors.
     */
    private void configurarCalendario() {
        tablaCalendario.setDefaultRenderer(Object.class,
                new RenderCeldaCalendario());
        tablaCalendario.getTableHeader().setReorderingAllowed(false);
        tablaCalendario.getTableHeader().setResizingAllowed(false);
        tablaCalendario.getTableHeader().setFont(
                tablaCalendario.getTableHeader().getFont().deriveFont(
                        Font.BOLD));

        // Each of the 7 columns gets 58 px as its preferred width, 406 px across, within the
        // horizontally unscrolled calendar pane.
        for (int i = 0; i < tablaCalendario.getColumnCount(); i++) {
            tablaCalendario.getColumnModel().getColumn(i).setPreferredWidth(
                    58);
        }

        // The "00" pattern pads single digits, so 7 shows as 07; the editors must be set after the
        // SpinnerNumberModels from initComponents are in place.
        JSpinner.NumberEditor editorHora = new JSpinner.NumberEditor(spnHora,
                "00");
        JSpinner.NumberEditor editorMinuto = new JSpinner.NumberEditor(
                spnMinuto, "00");
        JSpinner.NumberEditor editorSegundo = new JSpinner.NumberEditor(
                spnSegundo, "00");
        spnHora.setEditor(editorHora);
        spnMinuto.setEditor(editorMinuto);
        spnSegundo.setEditor(editorSegundo);
    }

    /**
     * Loads the starting month, year and time into the controls. The year spinner's model from
     * initComponents is replaced by a wider one so that any year of the initial value can be
     * shown. minimo and maximo are accepted but not read here.
     */
    private void configurarFechaInicial(
            LocalDateTime inicial,
            LocalDateTime minimo,
            LocalDateTime maximo) {
        int anioBase = inicial.getYear();
        int anioMinimo = 1;
        int anioMaximo = 9_999;

        // Each setter below fires a listener; the flag makes those handlers skip work, because the
        // constructor rebuilds the grid and the summary afterwards in one pass.
        actualizandoControles = true;
        try {
            cmbMes.setSelectedIndex(inicial.getMonthValue() - 1);
            spnAnio.setModel(new SpinnerNumberModel(
                    anioBase,
                    anioMinimo,
                    anioMaximo,
                    1));
            // A fresh NumberEditor is needed because setModel swaps the model, and the "0000"
            // pattern keeps four digits without a grouping separator.
            spnAnio.setEditor(new JSpinner.NumberEditor(spnAnio, "0000"));
            spnHora.setValue(inicial.getHour());
            spnMinuto.setValue(inicial.getMinute());
            spnSegundo.setValue(inicial.getSecond());
        } finally {
            actualizandoControles = false;
        }
    }

    /**
     * Fills the information labels; a null bound shows as "--" on its side, so with only a maximum
     * the text reads "-- → " followed by the formatted maximum.
     */
    private void configurarInformacion(
            LocalDateTime minimo,
            LocalDateTime maximo,
            String modoActual,
            String rangoActual) {
        String desde = minimo == null
                ? "--"
                : minimo.format(FORMATO_SELECCION);
        String hasta = maximo == null
                ? "--"
                : maximo.format(FORMATO_SELECCION);

        lblCronologia.setText("Cronología disponible: " + desde + "  →  "
                + hasta);
        lblModo.setText("Modo actual: "
                + normalizarTextoInformativo(modoActual));
        lblRango.setText("Rango actual: "
                + normalizarTextoInformativo(rangoActual));
    }

    /**
     * Trims the text for display; null, empty or all-blank input becomes "--", and "  A  " becomes
     * "A".
     */
    private String normalizarTextoInformativo(String texto) {
        if (texto == null || texto.trim().isEmpty()) {
            return "--";
        }
        return texto.trim();
    }

    /**
     * Binds Escape to cancelar for the whole dialog.
     */
    private void instalarAtajos() {
        // WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child has the focus, including the
        // spinners' text fields.
        InputMap inputMap = getRootPane().getInputMap(
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "cerrar-selector-fecha");
        actionMap.put("cerrar-selector-fecha", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelar();
            }
        });
    }

    /**
     * Rebuilds all 42 cells for mesVisible, syncs the month combo and year spinner to it, and
     * highlights fechaSeleccionada if it falls in the grid. It is called whenever mesVisible
     * changes, so fechasCalendario and the table always describe the same dates.
     */
    private void actualizarCalendario() {
        // cmbMes.setSelectedIndex and spnAnio.setValue below would otherwise call
        // cmbMesActionPerformed and spnAnioStateChanged, which call back into
        // seleccionarMesVisible and this method.
        actualizandoControles = true;
        try {
            cmbMes.setSelectedIndex(mesVisible.getMonthValue() - 1);
            spnAnio.setValue(mesVisible.getYear());

            LocalDate primerDia = mesVisible.atDay(1);
            // DayOfWeek counts Monday as 1 through Sunday as 7, so the remainder gives Sunday 0
            // and Saturday 6, matching the DOM…SÁB header. If the month starts on a Wednesday (3),
            // the grid starts 3 days earlier on a Sunday; if it starts on a Sunday (7 % 7 = 0), no
            // earlier days are shown.
            int desplazamiento = primerDia.getDayOfWeek().getValue() % 7;
            LocalDate inicio = primerDia.minusDays(desplazamiento);
            int filaSeleccionada = -1;
            int columnaSeleccionada = -1;

            // Six weeks always cover a whole month, because even a 31-day month starting on
            // Saturday needs only 6 + 31 = 37 cells of the 42.
            for (int fila = 0; fila < 6; fila++) {
                for (int columna = 0; columna < 7; columna++) {
                    // Cast to long before multiplying so the argument to plusDays is computed in
                    // long arithmetic.
                    LocalDate fecha = inicio.plusDays((long) fila * 7L
                            + columna);
                    fechasCalendario[fila][columna] = fecha;
                    tablaCalendario.setValueAt(
                            Integer.toString(fecha.getDayOfMonth()),
                            fila,
                            columna);

                    if (fecha.equals(fechaSeleccionada)) {
                        filaSeleccionada = fila;
                        columnaSeleccionada = columna;
                    }
                }
            }

            // The selected day may be missing from the grid, and then no cell stays highlighted.
            if (filaSeleccionada >= 0 && columnaSeleccionada >= 0) {
                tablaCalendario.changeSelection(
                        filaSeleccionada,
                        columnaSeleccionada,
                        false,
                        false);
            } else {
                tablaCalendario.clearSelection();
            }
        } finally {
            actualizandoControles = false;
        }

        // Repaints outside the flag so the renderer draws the new dates, greyed days and bold
        // selection.
        tablaCalendario.repaint();
    }

    /**
     * Moves the grid by whole months; plusMonths handles year rollover, so +1 from December gives
     * January of the next year and the year spinner follows in actualizarCalendario.
     */
    private void cambiarMes(int desplazamiento) {
        if (desplazamiento == 0) {
            return;
        }

        YearMonth nuevoMes = mesVisible.plusMonths(desplazamiento);
        seleccionarMesVisible(nuevoMes);
    }

    /**
     * Central point for every month change from the arrows, the combo and the year spinner: the
     * day of the month is kept where possible, and the grid and the summary are refreshed.
     */
    private void seleccionarMesVisible(YearMonth nuevoMes) {
        if (nuevoMes == null) {
            return;
        }

        // Clamps the day to the new month's length: the 31st becomes the 30th in a 30-day month,
        // and 29 February becomes the 28th when only the year changes to a non-leap year.
        int dia = Math.min(
                fechaSeleccionada.getDayOfMonth(),
                nuevoMes.lengthOfMonth());
        mesVisible = nuevoMes;
        fechaSeleccionada = nuevoMes.atDay(dia);
        actualizarCalendario();
        actualizarResumenSeleccion();
    }

    /**
     * Selects the date under a clicked cell. Coordinates outside the 6×7 grid, such as the -1 that
     * rowAtPoint returns below the last row, are ignored.
     */
    private void seleccionarFechaDesdeTabla(int fila, int columna) {
        if (fila < 0 || fila >= fechasCalendario.length
                || columna < 0
                || columna >= fechasCalendario[0].length) {
            return;
        }

        // Every cell is filled by actualizarCalendario in the constructor, so null can appear here
        // only if a cell was never built.
        LocalDate fecha = fechasCalendario[fila][columna];
        if (fecha == null) {
            return;
        }

        fechaSeleccionada = fecha;
        YearMonth mesFecha = YearMonth.from(fecha);
        // A click on a greyed day from a neighbouring month switches to that month and rebuilds
        // the grid, so the highlight moves to the new position of that date.
        if (!mesFecha.equals(mesVisible)) {
            mesVisible = mesFecha;
            actualizarCalendario();
        } else {
            tablaCalendario.changeSelection(
                    fila,
                    columna,
                    false,
                    false);
            tablaCalendario.repaint();
        }
        actualizarResumenSeleccion();
    }

    /**
     * Combines the selected day with the three spinners; their models bound them to 0–23 and 0–59,
     * so atTime receives values it accepts.
     */
    private LocalDateTime construirSeleccionActual() {
        int hora = ((Number) spnHora.getValue()).intValue();
        int minuto = ((Number) spnMinuto.getValue()).intValue();
        int segundo = ((Number) spnSegundo.getValue()).intValue();
        return fechaSeleccionada.atTime(hora, minuto, segundo);
    }

    /**
     * Refreshes the bold summary label after each date or time change; the null branch shows "--"
     * if no day is selected.
     */
    private void actualizarResumenSeleccion() {
        if (fechaSeleccionada == null) {
            lblSeleccionActual.setText("Fecha y hora seleccionada: --");
            return;
        }

        LocalDateTime seleccion = construirSeleccionActual();
        lblSeleccionActual.setText("Fecha y hora seleccionada: "
                + seleccion.format(FORMATO_SELECCION));
    }

    /**
     * withNano(0) keeps the returned value at whole-second precision; dispose ends the modal loop
     * in mostrar.
     */
    private void aceptar() {
        resultado = construirSeleccionActual().withNano(0);
        aceptado = true;
        dispose();
    }

    /**
     * Clears the result before disposing, so mostrar returns null.
     */
    private void cancelar() {
        resultado = null;
        aceptado = false;
        dispose();
    }

    private void btnMesAnteriorActionPerformed(ActionEvent evt) {
        cambiarMes(-1);
    }

    private void btnMesSiguienteActionPerformed(ActionEvent evt) {
        cambiarMes(1);
    }

    /**
     * Reacts only to the user choosing a month; index 0 maps to January, so index 11 gives month
     * 12.
     */
    private void cmbMesActionPerformed(ActionEvent evt) {
        // Without this guard, the setSelectedIndex in actualizarCalendario would call back into
        // seleccionarMesVisible while the grid is being rebuilt.
        if (actualizandoControles || cmbMes.getSelectedIndex() < 0) {
            return;
        }

        int anio = ((Number) spnAnio.getValue()).intValue();
        seleccionarMesVisible(YearMonth.of(anio, cmbMes.getSelectedIndex() + 1));
    }

    /**
     * Keeps the visible month and changes only the year; the day is clamped in
     * seleccionarMesVisible.
     */
    private void spnAnioStateChanged(ChangeEvent evt) {
        if (actualizandoControles) {
            return;
        }

        int anio = ((Number) spnAnio.getValue()).intValue();
        seleccionarMesVisible(YearMonth.of(anio, mesVisible.getMonthValue()));
    }

    /**
     * A single click selects the day; a double click accepts the dialog.
     */
    private void tablaCalendarioMouseClicked(MouseEvent evt) {
        int fila = tablaCalendario.rowAtPoint(evt.getPoint());
        int columna = tablaCalendario.columnAtPoint(evt.getPoint());
        // Swing delivers the first click of a double click with a count of 1, so the day is
        // already selected by the time the count reaches 2.
        if (evt.getClickCount() < 2) {
            seleccionarFechaDesdeTabla(fila, columna);
        }

        // The second click does not select again, so aceptar uses the date from the first click;
        // the bounds check only rules out clicks outside the table.
        if (evt.getClickCount() >= 2 && fila >= 0 && columna >= 0) {
            aceptar();
        }
    }

    /**
     * Hour, minute and second changes only refresh the summary, because the date and grid do not
     * depend on them.
     */
    private void spnHoraStateChanged(ChangeEvent evt) {
        if (actualizandoControles) {
            return;
        }
        actualizarResumenSeleccion();
    }

    private void spnMinutoStateChanged(ChangeEvent evt) {
        if (actualizandoControles) {
            return;
        }
        actualizarResumenSeleccion();
    }

    private void spnSegundoStateChanged(ChangeEvent evt) {
        if (actualizandoControles) {
            return;
        }
        actualizarResumenSeleccion();
    }

    private void btnAceptarActionPerformed(ActionEvent evt) {
        aceptar();
    }

    private void btnCancelarActionPerformed(ActionEvent evt) {
        cancelar();
    }

    /**
     * Creates the widgets, wires every listener to the handlers above, and arranges the panels
     * with GroupLayout: instruction, date panel, time panel, information panel and buttons from
     * top to bottom.
     */
    private void initComponents() {

        lblInstruccion = new JLabel();
        panelFecha = new JPanel();
        panelNavegacionMes = new JPanel();
        btnMesAnterior = new JButton();
        cmbMes = new JComboBox<>();
        spnAnio = new JSpinner();
        btnMesSiguiente = new JButton();
        scrollCalendario = new JScrollPane();
        tablaCalendario = new JTable();
        panelHora = new JPanel();
        lblHora = new JLabel();
        spnHora = new JSpinner();
        lblSeparadorHoraMinuto = new JLabel();
        spnMinuto = new JSpinner();
        lblSeparadorMinutoSegundo = new JLabel();
        spnSegundo = new JSpinner();
        lblFormatoHora = new JLabel();
        panelInformacion = new JPanel();
        lblSeleccionActual = new JLabel();
        lblCronologia = new JLabel();
        lblModo = new JLabel();
        lblRango = new JLabel();
        panelBotones = new JPanel();
        btnAceptar = new JButton();
        btnCancelar = new JButton();

        // Closing the window disposes it without touching aceptado, so mostrar returns null
        // exactly as after a cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Seleccionar fecha y hora");
        setMinimumSize(new Dimension(560, 500));
        setModal(true);
        setResizable(false);

        lblInstruccion.setText("Seleccione el día y establezca la hora exacta. Si no existe un evento en ese instante, BELDELOR utilizará el más cercano.");

        panelFecha.setBorder(javax.swing.BorderFactory.createTitledBorder("FECHA"));

        btnMesAnterior.setText("◀");
        btnMesAnterior.setToolTipText("Mes anterior");
        btnMesAnterior.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMesAnteriorActionPerformed(evt);
            }
        });

        // The twelve month names are ordered so that the selected index plus one is the month
        // number used by cmbMesActionPerformed.
        cmbMes.setModel(new DefaultComboBoxModel<String>(new String[] { "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre" }));
        cmbMes.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbMesActionPerformed(evt);
            }
        });

        // Provisional model; configurarFechaInicial replaces it with a wider year range before the
        // grid is first built.
        spnAnio.setModel(new SpinnerNumberModel(2026, 1900, 2200, 1));
        spnAnio.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spnAnioStateChanged(evt);
            }
        });

        btnMesSiguiente.setText("▶");
        btnMesSiguiente.setToolTipText("Mes siguiente");
        btnMesSiguiente.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMesSiguienteActionPerformed(evt);
            }
        });

        GroupLayout panelNavegacionMesLayout = new GroupLayout(panelNavegacionMes);
        panelNavegacionMes.setLayout(panelNavegacionMesLayout);
        panelNavegacionMesLayout.setHorizontalGroup(
            panelNavegacionMesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelNavegacionMesLayout.createSequentialGroup()
                .addComponent(btnMesAnterior, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(cmbMes, 0, 170, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(spnAnio, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnMesSiguiente, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))
        );
        panelNavegacionMesLayout.setVerticalGroup(
            panelNavegacionMesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelNavegacionMesLayout.createParallelGroup(Alignment.BASELINE)
                .addComponent(btnMesAnterior, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                .addComponent(cmbMes, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                .addComponent(spnAnio, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnMesSiguiente, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE))
        );

        scrollCalendario.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollCalendario.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        // Six rows by seven columns with a Sunday-first header, the same shape as fechasCalendario
        // and the same order as the offset computed in actualizarCalendario.
        tablaCalendario.setModel(new DefaultTableModel(
            new Object[][] { { null, null, null, null, null, null, null }, { null, null, null, null, null, null, null }, { null, null, null, null, null, null, null }, { null, null, null, null, null, null, null }, { null, null, null, null, null, null, null }, { null, null, null, null, null, null, null } },
            new String[] { "DOM", "LUN", "MAR", "MIÉ", "JUE", "VIE", "SÁB" }) {
                // No cell is editable, so a double click reaches the mouse handler and accepts the
                // dialog instead of opening an editor.
                boolean[] canEdit = new boolean [] { false, false, false, false, false, false, false };

                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    return canEdit[columnIndex];
                }
            }
        );
        tablaCalendario.setCellSelectionEnabled(true);
        tablaCalendario.setColumnSelectionAllowed(true);
        tablaCalendario.setFocusable(false);
        // With 6 rows of 32 px the body is 192 px high, which fits in the 218 px given to the
        // unscrolled calendar pane together with the header.
        tablaCalendario.setRowHeight(32);
        tablaCalendario.setRowSelectionAllowed(true);
        // Single selection keeps at most one highlighted day, matching the single
        // fechaSeleccionada.
        tablaCalendario.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        tablaCalendario.setShowGrid(true);
        tablaCalendario.getTableHeader().setReorderingAllowed(false);
        tablaCalendario.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tablaCalendarioMouseClicked(evt);
            }
        });
        scrollCalendario.setViewportView(tablaCalendario);

        GroupLayout panelFechaLayout = new GroupLayout(panelFecha);
        panelFecha.setLayout(panelFechaLayout);
        panelFechaLayout.setHorizontalGroup(
            panelFechaLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelFechaLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFechaLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(panelNavegacionMes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollCalendario, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The calendar pane has a fixed height of 218 px, and both scroll bars are disabled, so
        // the whole grid must fit in it.
        panelFechaLayout.setVerticalGroup(
            panelFechaLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelFechaLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelNavegacionMes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(scrollCalendario, GroupLayout.PREFERRED_SIZE, 218, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelHora.setBorder(javax.swing.BorderFactory.createTitledBorder("HORA"));

        lblHora.setText("Hora:");

        spnHora.setModel(new SpinnerNumberModel(0, 0, 23, 1));
        spnHora.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spnHoraStateChanged(evt);
            }
        });

        lblSeparadorHoraMinuto.setHorizontalAlignment(SwingConstants.CENTER);
        lblSeparadorHoraMinuto.setText(":");

        spnMinuto.setModel(new SpinnerNumberModel(0, 0, 59, 1));
        spnMinuto.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spnMinutoStateChanged(evt);
            }
        });

        lblSeparadorMinutoSegundo.setHorizontalAlignment(SwingConstants.CENTER);
        lblSeparadorMinutoSegundo.setText(":");

        spnSegundo.setModel(new SpinnerNumberModel(0, 0, 59, 1));
        spnSegundo.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spnSegundoStateChanged(evt);
            }
        });

        lblFormatoHora.setText("HH : MM : SS");

        GroupLayout panelHoraLayout = new GroupLayout(panelHora);
        panelHora.setLayout(panelHoraLayout);
        panelHoraLayout.setHorizontalGroup(
            panelHoraLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelHoraLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblHora)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(spnHora, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblSeparadorHoraMinuto, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(spnMinuto, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblSeparadorMinutoSegundo, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(spnSegundo, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(lblFormatoHora)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelHoraLayout.setVerticalGroup(
            panelHoraLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelHoraLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelHoraLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblHora)
                    .addComponent(spnHora, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblSeparadorHoraMinuto)
                    .addComponent(spnMinuto, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblSeparadorMinutoSegundo)
                    .addComponent(spnSegundo, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblFormatoHora))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelInformacion.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        lblSeleccionActual.setFont(lblSeleccionActual.getFont().deriveFont(lblSeleccionActual.getFont().getStyle() | Font.BOLD));
        lblSeleccionActual.setText("Fecha y hora seleccionada: --");

        lblCronologia.setText("Cronología disponible: --");

        lblModo.setText("Modo actual: --");

        lblRango.setText("Rango actual: --");

        GroupLayout panelInformacionLayout = new GroupLayout(panelInformacion);
        panelInformacion.setLayout(panelInformacionLayout);
        panelInformacionLayout.setHorizontalGroup(
            panelInformacionLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelInformacionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelInformacionLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(lblSeleccionActual, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblCronologia, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblModo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblRango, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelInformacionLayout.setVerticalGroup(
            panelInformacionLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelInformacionLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblSeleccionActual)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblCronologia)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblModo)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblRango)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnAceptar.setText("ACEPTAR");
        btnAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });

        btnCancelar.setText("CANCELAR");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        GroupLayout panelBotonesLayout = new GroupLayout(panelBotones);
        panelBotones.setLayout(panelBotonesLayout);
        panelBotonesLayout.setHorizontalGroup(
            panelBotonesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, panelBotonesLayout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(btnAceptar, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
        );
        panelBotonesLayout.setVerticalGroup(
            panelBotonesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelBotonesLayout.createParallelGroup(Alignment.BASELINE)
                .addComponent(btnAceptar, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(lblInstruccion, GroupLayout.DEFAULT_SIZE, 536, Short.MAX_VALUE)
                    .addComponent(panelFecha, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelHora, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelInformacion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelBotones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblInstruccion)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(panelFecha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(panelHora, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(panelInformacion, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(panelBotones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Draws every calendar cell. It reads the outer fechasCalendario, mesVisible and
     * fechaSeleccionada, so it must render after actualizarCalendario has updated them.
     */
    private final class RenderCeldaCalendario extends DefaultTableCellRenderer {
        private final Color colorDeshabilitado;

        private RenderCeldaCalendario() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setOpaque(true);
            // Falls back to gray when the look and feel defines no disabled-label color.
            Color candidato = UIManager.getColor("Label.disabledForeground");
            colorDeshabilitado = candidato == null ? Color.GRAY : candidato;
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            // The base renderer reuses one component for all cells and sets the selection colors,
            // so every property changed below must be set on each call.
            Component componente = super.getTableCellRendererComponent(
                    table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column);
            // row and column are view indices; they match the array because column reordering is
            // disabled.
            LocalDate fecha = fechasCalendario[row][column];
            boolean mesActual = fecha != null
                    && YearMonth.from(fecha).equals(mesVisible);

            // Selected cells keep the table's selection colors. Other cells get an explicit
            // foreground and background, so a grey color set for one cell does not carry over to
            // the next.
            if (!isSelected) {
                componente.setForeground(mesActual
                        ? table.getForeground()
                        : colorDeshabilitado);
                componente.setBackground(table.getBackground());
            }

            // The else branch resets the font so that bold drawn for the selected day does not
            // leak into later cells painted with the same component.
            if (fecha != null && fecha.equals(fechaSeleccionada)) {
                componente.setFont(table.getFont().deriveFont(Font.BOLD));
            } else {
                componente.setFont(table.getFont());
            }

            return componente;
        }
    }
}
