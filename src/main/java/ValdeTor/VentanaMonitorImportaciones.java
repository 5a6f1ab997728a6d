/*
 * Shows a modeless Swing dialog that follows one import batch held in a ContextoLoteImportacion. A
 * Swing timer re-reads that context four times a second and rebuilds the per-source table, the
 * summary labels, the overall progress bar and the detail pane. The constructor does the setup. It
 * registers the context with CoordinadorPoliticaAsociacionImportacion and decides once whether the
 * batch is in "other sources" mode and whether every source describes its own abonados. It then
 * builds and adjusts the widgets before it starts the timer. Before the start, the user picks an
 * association policy and presses INICIAR IMPORTACIÓN. After the start, cancellation or the end of
 * the batch, the configuration controls lock and closing only hides the window.
 */
package ValdeTor;

import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.InspectorLibroBeldelorXLSXStreaming;

import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;

import Servicios.CoordinadorDatosGeneralesLoteImportacion;
import Servicios.CoordinadorPoliticaAsociacionImportacion;

/**
 * The dialog holds no import work of its own. Apart from writing the text log, every value it
 * shows is read from the context or the policy coordinator, and every user action only sets flags
 * or values there.
 */
public class VentanaMonitorImportaciones extends javax.swing.JDialog {

    /**
     * This is the batch being watched, and it is never null after construction. Each refresh reads
     * it again. The dialog changes it only through solicitarCancelacion,
     * confirmarInicioImportacion and the two coordinators.
     */
    private final ContextoLoteImportacion contexto;
    /**
     * It is fixed in the constructor from the entry types. When true, the policy widgets are
     * hidden and policy 3 ("No asignar / sólo General") is forced.
     */
    private final boolean modoOtrasFuentes;
    /**
     * It drives the periodic refresh on the event dispatch thread. It is stopped when the context
     * reports the batch finished, or when the window is disposed.
     */
    private final javax.swing.Timer temporizadorActualizacion;
    /**
     * This is an integer formatter for the es-AR locale, which groups thousands with a dot, so
     * 12345 records show as "12.345".
     */
    private final java.text.NumberFormat formatoNumero;
    /**
     * It is computed once in the constructor rather than on each refresh, because it runs profile
     * detection over every source file. When true, the policy combo stays disabled for the life of
     * the dialog.
     */
    private final boolean loteSoloAbonadosAutodescriptivos;

    /**
     * Dialog centralizado para monitorear la importación paso por paso.
     *
     * Mantiene la operación visible dentro de BELDELOR y permite cancelaciones
     * seguras desde una ventana dedicada, no modal, que no reemplaza a la
     * aplicación principal.
     */
    public VentanaMonitorImportaciones(java.awt.Frame parent, ContextoLoteImportacion contexto) {
        // Passing false makes the dialog modeless, so the owner frame stays usable while the batch
        // runs.
        super(parent, false);

        // The refresh and the event handlers dereference contexto without a check, so a null
        // context is rejected before anything else is built.
        if (contexto == null) {
            throw new IllegalArgumentException("El contexto de importación es obligatorio.");
        }

        this.contexto = contexto;
        // Both mode flags must be known before initComponents and the configure methods run,
        // because those methods branch on them.
        this.modoOtrasFuentes = detectarModoOtrasFuentes(contexto);
        this.formatoNumero = java.text.NumberFormat.getIntegerInstance(java.util.Locale.forLanguageTag("es-AR"));
        // This must follow the assignment of contexto on the line above, because the method reads
        // that field.
        this.loteSoloAbonadosAutodescriptivos = calcularLoteSoloConAbonadosAutodescriptivosUnaVez();

        // The context is registered before any coordinator lookup; configurarPoliticaAsociacion
        // and the first refresh both query the coordinator for it. The windowClosed handler
        // removes the registration.
        CoordinadorPoliticaAsociacionImportacion.registrarContexto(contexto);
        // The widget fields are null until this call, so every configure step below must come
        // after it.
        initComponents();
        // This runs before configurarPoliticaAsociacion, so in other-sources mode the coordinator
        // already holds policy 3 when the combo is set to index 3.
        configurarModoOtrasFuentesSiCorresponde();
        configurarTabla();
        configurarPoliticaAsociacion();
        configurarDatosGeneralesLote();
        configurarVentana();

        // The timer is created only after the widgets exist. Its action runs on the event dispatch
        // thread, so the refresh can touch Swing components directly.
        temporizadorActualizacion = new javax.swing.Timer(250, e -> actualizarDesdeContexto());
        temporizadorActualizacion.setRepeats(true);
        temporizadorActualizacion.start();

        // The first refresh runs at once, so the dialog shows real data before the first 250 ms
        // tick.
        actualizarDesdeContexto();
    }

    /**
     * It returns true as soon as any one entry's type, trimmed and upper-cased, starts with "OTRAS
     * FUENTES" or contains "OTRA FUENTE". A single match switches the whole batch. For example, "
     * otras fuentes / csv" becomes "OTRAS FUENTES / CSV" and gives true. Null entries and null
     * types are treated as "" and never match.
     */
    private boolean detectarModoOtrasFuentes(ContextoLoteImportacion ctx) {
        if (ctx == null) {
            return false;
        }
        java.util.List<EntradaMonitorImportacion> entradas = ctx.obtenerEntradas();
        for (EntradaMonitorImportacion entrada : entradas) {
            // Upper-casing with Locale.ROOT keeps the comparison independent of the user's default
            // locale, whose case rules could otherwise change letters such as 'i'.
            String tipo = entrada != null && entrada.getTipo() != null
                    ? entrada.getTipo().trim().toUpperCase(java.util.Locale.ROOT)
                    : "";
            if (!tipo.startsWith("OTRAS FUENTES") && !tipo.contains("OTRA FUENTE")) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * It acts only in other-sources mode. It retitles the window, hides the three policy widgets,
     * relabels the configuration panel as batch metadata and stores policy 3 in the coordinator.
     */
    private void configurarModoOtrasFuentesSiCorresponde() {
        if (!modoOtrasFuentes) {
            return;
        }
        setTitle("BELDELOR - Monitor de importación · OTRAS FUENTES");
        lblTitulo.setText("MONITOR DE IMPORTACIÓN · OTRAS FUENTES");
        lblPoliticaAsociacion.setVisible(false);
        cmbPoliticaAsociacion.setVisible(false);
        lblDescripcionPolitica.setVisible(false);
        panelPoliticaAsociacion.setBorder(javax.swing.BorderFactory.createTitledBorder("METADATOS DEL LOTE"));
        lblNotaDatosGenerales.setText("Los archivos se procesan como fuentes separadas. No se crean abonados ni se incorporan registros a GENERAL.");
        // Política 3: no asignar / sólo General.
        CoordinadorPoliticaAsociacionImportacion.configurarPolitica(contexto, 3);
    }

    public ContextoLoteImportacion getContexto() {
        return contexto;
    }

    /**
     * Actualiza la vista en el hilo de Swing aunque se invoque desde otro hilo.
     */
    public void actualizarAhora() {
        Runnable tarea = this::actualizarDesdeContexto;
        // On the event thread the refresh runs synchronously, so the widgets are current when the
        // call returns. From any other thread the refresh is queued with invokeLater and the call
        // returns at once.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            tarea.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(tarea);
        }
    }

    /**
     * Muestra el monitor, si todavía es desplegable, y lo trae al frente.
     */
    public void mostrarMonitor() {
        Runnable tarea = () -> {
            // pack() in initComponents makes the dialog displayable, and dispose makes it
            // non-displayable again. A monitor whose window was disposed is therefore never shown
            // again through this method.
            if (!isDisplayable()) {
                return;
            }
            actualizarDesdeContexto();
            // The dialog is centered on its owner every time it goes from hidden to visible. A
            // dialog that is already visible keeps its position and is only raised.
            if (!isVisible()) {
                setLocationRelativeTo(getOwner());
                setVisible(true);
            }
            toFront();
        };

        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            tarea.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(tarea);
        }
    }

    private void configurarVentana() {
        // APPLICATION_EXCLUDE keeps modal dialogs opened elsewhere in the application from
        // blocking this window. The user can still cancel or watch progress while such a dialog is
        // open.
        setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                intentarCerrarVentana();
            }

            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                // windowClosed fires only when the dialog is disposed, not when
                // intentarCerrarVentana hides it. A hidden monitor keeps its timer and its
                // registration.
                temporizadorActualizacion.stop();
                CoordinadorPoliticaAsociacionImportacion.desregistrarContexto(contexto);
            }
        });
    }

    private void configurarTabla() {
        // Each refresh clears the table and selects a row again, so this listener fires during
        // refreshes as well as on user clicks. Adjusting events are skipped so the detail pane is
        // rebuilt once per settled selection.
        tblImportaciones.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                actualizarDetalleSeleccionado();
            }
        });
    }

    /**
     * Indica si todas las fuentes del lote son perfiles de abonado reconocidos
     * o libros BELDELOR, en cuyo caso la política de asociación no se aplica.
     */
    private boolean calcularLoteSoloConAbonadosAutodescriptivosUnaVez() {
        // Returns true only if at least one entry has a non-null source file and every such file
        // is either a recognized abonado profile or an ".xlsx" that esLibroBeldelor7 accepts.
        // Entries without a file are ignored, and an empty or all-null list gives false. With
        // a.xlsx accepted and b.csv detected as an abonado profile, the result is true. Adding an
        // unrecognized c.txt makes it false.
        if (contexto == null) {
            return false;
        }
        java.util.List<EntradaMonitorImportacion> entradas = contexto.obtenerEntradas();
        if (entradas != null && !entradas.isEmpty()) {
            // A single detector instance is reused for every entry of the batch.
            DetectorPerfilFuenteReal detector = new DetectorPerfilFuenteReal();
            boolean alguno = false;
            for (EntradaMonitorImportacion entrada : entradas) {
                if (entrada != null && entrada.getFuente() != null) {
                    alguno = true;
                    java.io.File fuente = entrada.getFuente();
                    DetectorPerfilFuenteReal.Resultado perfil = detector.detectar(fuente);
                    boolean perfilAbonado = perfil != null && perfil.isPerfilRealReconocido() && perfil.esAbonado();
                    String nombre = fuente.getName() == null ? "" : fuente.getName().toLowerCase(java.util.Locale.ROOT);
                    // The && short-circuits, so esLibroBeldelor7 is called only for names ending
                    // in ".xlsx". Lower-casing the name makes "REPORT.XLSX" qualify too.
                    boolean libroBeldelor = nombre.endsWith(".xlsx")
                            && InspectorLibroBeldelorXLSXStreaming.esLibroBeldelor7(fuente);
                    // The first source that is neither kind ends the scan with false, and later
                    // files are not examined.
                    if (!perfilAbonado && !libroBeldelor) {
                        return false;
                    }
                }
            }
            return alguno;
        }
        return false;
    }

    /**
     * The method has three outcomes. In other-sources mode it stores policy 3 and points the combo
     * at it. For a self-describing batch it disables the combo and replaces the description,
     * leaving the stored policy as it is. Otherwise it mirrors the coordinator's stored policy in
     * the combo. The combo's listener calls it again after the start to undo a selection change.
     */
    private void configurarPoliticaAsociacion() {
        if (modoOtrasFuentes) {
            CoordinadorPoliticaAsociacionImportacion.configurarPolitica(contexto, 3);
            cmbPoliticaAsociacion.setSelectedIndex(3);
            return;
        }
        if (loteSoloAbonadosAutodescriptivos) {
            cmbPoliticaAsociacion.setEnabled(false);
            lblDescripcionPolitica.setText("<html>Los archivos del lote son modelos conocidos/autodescriptivos. BELDELOR conservará los abonados y relaciones declarados por cada fuente; la política de asociación asistida no se aplica.</html>");
            return;
        }
        cmbPoliticaAsociacion.setEnabled(true);
        // JComboBox.setSelectedIndex throws IllegalArgumentException outside -1..3 for this
        // four-item model. The coordinator must therefore return one of the four combo positions
        // here and in every refresh.
        int politica = CoordinadorPoliticaAsociacionImportacion.obtenerPolitica(contexto);
        cmbPoliticaAsociacion.setSelectedIndex(politica);
        actualizarDescripcionPolitica();
    }

    private int obtenerPoliticaSeleccionada() {
        int indice = cmbPoliticaAsociacion.getSelectedIndex();
        if (indice < 0 || indice > 3) {
            return 0;
        }
        return indice;
    }

    /**
     * The coordinator's text is escaped before it is wrapped in html tags. The tags make the
     * JLabel wrap long lines, and escaping keeps a '<' in the text from being read as markup.
     */
    private void actualizarDescripcionPolitica() {
        int politica = obtenerPoliticaSeleccionada();
        String descripcion = CoordinadorPoliticaAsociacionImportacion.getDescripcion(politica);
        lblDescripcionPolitica.setText("<html>" + escaparHtml(descripcion) + "</html>");
    }

    /**
     * It stores mode 0 with an empty value for both batch-wide data items in the coordinator. It
     * then hides the eight causa and prestataria widgets, so these values cannot be changed from
     * this dialog. The note under the policy is set here in every mode and replaces the text given
     * in initComponents.
     */
    private void configurarDatosGeneralesLote() {
        CoordinadorDatosGeneralesLoteImportacion.configurar(contexto, 0, "", 0, "");
        lblCausa.setVisible(false);
        cmbModoCausa.setVisible(false);
        lblValorCausa.setVisible(false);
        txtCausa.setVisible(false);
        lblPrestataria.setVisible(false);
        cmbModoPrestataria.setVisible(false);
        lblValorPrestataria.setVisible(false);
        txtPrestataria.setVisible(false);
        lblNotaDatosGenerales.setText(modoOtrasFuentes
                ? "Revise el lote y presione INICIAR IMPORTACIÓN."
                : "Revise la política de asociación y presione INICIAR IMPORTACIÓN.");
    }

    private String valorInicialDatoGeneral(int modo, String valor) {
        if (modo == 0) {
            return "-";
        }
        if (modo == 2) {
            return "";
        }
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? "-" : limpio;
    }

    /**
     * A null combo, or an index outside 0..2, falls back to mode 2. With the single-item models
     * built in initComponents, the index is 0, which gives mode 0.
     */
    private int obtenerModoDatoSeleccionado(javax.swing.JComboBox<String> combo) {
        int indice = combo == null ? -1 : combo.getSelectedIndex();
        if (indice >= 0 && indice <= 2) {
            return indice;
        }
        return 2;
    }

    /**
     * In forensic mode the causa field is left exactly as it is. Only the prestataria field
     * follows its combo.
     */
    private void actualizarEstadoCamposDatosGenerales() {
        int modoCausa = obtenerModoDatoSeleccionado(cmbModoCausa);
        int modoPrestataria = obtenerModoDatoSeleccionado(cmbModoPrestataria);
        if (!contexto.isModoForense()) {
            prepararCampoDatoGeneral(txtCausa, modoCausa);
        }
        prepararCampoDatoGeneral(txtPrestataria, modoPrestataria);
    }

    // Modo 0: valor genérico "-"; modo 2: sin valor; modo 1: valor editable.
    private void prepararCampoDatoGeneral(javax.swing.JTextField campo, int modo) {
        if (modo == 0) {
            campo.setText("-");
            campo.setEnabled(false);
            return;
        }
        if (modo == 2) {
            campo.setText("");
            campo.setEnabled(false);
            return;
        }
        // Switching to mode 1 keeps any text already typed. Only an empty or blank field is seeded
        // with "-".
        campo.setEnabled(true);
        if (campo.getText() == null || campo.getText().trim().isEmpty()) {
            campo.setText("-");
        }
    }

    /**
     * It stores mode 0 with empty values for both items again right before the start. If the
     * coordinator returns false, the start handler stops without confirming anything.
     */
    private boolean aplicarDatosGeneralesAntesDeIniciar() {
        return CoordinadorDatosGeneralesLoteImportacion.configurar(contexto, 0, "", 0, "");
    }

    private String normalizarValorDatoGeneral(int modo, String valor) {
        if (modo == 0) {
            return "-";
        }
        if (modo == 2) {
            return "";
        }
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? "-" : limpio;
    }

    /**
     * A null input becomes "". Only '&', '<' and '>' are replaced, which covers text placed inside
     * the html body of a JLabel.
     */
    private String escaparHtml(String texto) {
        String valor = texto == null ? "" : texto;
        // '&' is replaced first so the entities added by the later replacements are not escaped
        // twice. For example, "a<b & c" becomes "a&lt;b &amp; c".
        return valor
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private void intentarCerrarVentana() {
        // Once the batch is started, cancelled or finished, closing only hides the window. The
        // batch keeps running, the timer keeps refreshing the hidden dialog, and mostrarMonitor
        // can show it again.
        if (CoordinadorPoliticaAsociacionImportacion.isInicioConfirmado(contexto)
                || contexto.isCancelacionSolicitada()
                || contexto.isFinalizado()) {
            setVisible(false);
            return;
        }

        int opcion = javax.swing.JOptionPane.showConfirmDialog(this,
                "El lote todavía no fue iniciado.\n\n"
                + "¿Desea cancelar la importación preparada?",
                "BELDELOR - Importación preparada",
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.WARNING_MESSAGE);
        // A "Yes" requests cancellation but leaves the window open. The refresh then shows
        // "Importación cancelada antes de iniciar." and enables CERRAR, and the next close hides
        // the dialog. Any other answer changes nothing.
        if (opcion == javax.swing.JOptionPane.YES_OPTION) {
            contexto.solicitarCancelacion();
            actualizarDesdeContexto();
        }
    }

    /**
     * It rebuilds the whole view from the context: the table rows, the mode label, the counters,
     * the progress bar, which controls are enabled, the status text and finally the detail pane.
     * The timer, the constructor, the event handlers and the two public show/update methods all
     * call it.
     */
    private void actualizarDesdeContexto() {
        java.util.List<EntradaMonitorImportacion> entradas = contexto.obtenerEntradas();
        javax.swing.table.DefaultTableModel modelo = (javax.swing.table.DefaultTableModel) tblImportaciones.getModel();

        // Al reconstruir la tabla se conserva la fuente seleccionada, para que
        // cada actualización periódica no cambie la selección.
        int filaSeleccionada = tblImportaciones.getSelectedRow();
        // The selection is remembered by entry id rather than by row number, so it follows the
        // same entry even if the list order changes between refreshes.
        long idSeleccionado = -1L;
        if (filaSeleccionada >= 0) {
            // The table has no row sorter, so view and model rows are equal here. The conversion
            // keeps the lookup correct if a sorter is ever added.
            int filaModelo = tblImportaciones.convertRowIndexToModel(filaSeleccionada);
            // The entry list is fetched again on every call and may have fewer items than the rows
            // painted last time, so a stale row index is ignored.
            if (filaModelo >= 0 && filaModelo < entradas.size()) {
                idSeleccionado = entradas.get(filaModelo).getId();
            }
        }

        // Removing every row also clears the selection, which is why the selection has to be
        // restored below.
        modelo.setRowCount(0);
        int numero = 1;
        int filaActual = -1;
        int indice = 0;

        for (EntradaMonitorImportacion entrada : entradas) {
            // The cells follow the six headers in order. "#" is a 1-based counter. A negative
            // progress shows "—" and 40 shows "40 %". Zero or negative records show "—" and 1234
            // shows "1.234".
            modelo.addRow(new Object[]{
                Long.valueOf(numero++),
                entrada.getNombreFuente(),
                entrada.getTipo(),
                textoEstado(entrada.getEstado()),
                entrada.getProgreso() < 0 ? "—" : entrada.getProgreso() + " %",
                entrada.getRegistros() <= 0 ? "—" : formatoNumero.format(entrada.getRegistros())
            });
            // Rows are appended in list order, so indice equals the model row of the entry whose
            // id matched.
            if (entrada.getId() == idSeleccionado) {
                filaActual = indice;
            }
            indice++;
        }

        // The remembered entry is selected again if it is still present. Otherwise, if the list is
        // not empty and nothing is selected, the first entry that has not reached a final state is
        // picked. For states [COMPLETADO, IMPORTANDO, PREPARANDO] that is row 1.
        if (filaActual >= 0 && filaActual < tblImportaciones.getRowCount()) {
            tblImportaciones.setRowSelectionInterval(filaActual, filaActual);
        } else if (!entradas.isEmpty() && tblImportaciones.getSelectedRow() < 0) {
            int primeraActiva = buscarPrimeraFilaActiva(entradas);
            tblImportaciones.setRowSelectionInterval(primeraActiva, primeraActiva);
        }

        String modo = contexto.getModoSolicitado();
        // Forensic mode takes precedence in the label. The REEMPLAZAR note appears only outside
        // it, and only after the context reports the replacement as applied. The constant-first
        // equals also accepts a null mode.
        if (contexto.isModoForense()) {
            lblModoValor.setText(modo + " · impuesto por Modo Forense");
        } else if ("REEMPLAZAR".equals(modo) && contexto.isReemplazoAplicado()) {
            lblModoValor.setText("REEMPLAZAR · aplicado una vez; restantes AGREGAR");
        } else {
            lblModoValor.setText(modo);
        }

        int total = contexto.getCantidadFuentes();
        int completadas = contexto.getCantidadCompletadas();
        int errores = contexto.getCantidadErrores();
        int canceladas = contexto.getCantidadCanceladas();
        int omitidas = contexto.getCantidadOmitidas();
        // A batch of 5 sources with 2 done and 1 failed reads "Fuentes: 5 · Completadas: 2 ·
        // Error: 1 · Omitidas: 0 · Canceladas: 0".
        lblResumenValor.setText("Fuentes: " + total
                + " · Completadas: " + completadas
                + " · Error: " + errores
                + " · Omitidas: " + omitidas
                + " · Canceladas: " + canceladas);

        int progreso = contexto.calcularProgresoGeneral();
        // The bar keeps its default 0–100 range, so calcularProgresoGeneral is read as a
        // percentage. The painted string repeats the same number, for example "42 %".
        progressGeneral.setIndeterminate(false);
        progressGeneral.setValue(progreso);
        progressGeneral.setStringPainted(true);
        progressGeneral.setString(progreso + " %");

        long registros = contexto.getRegistrosCompletados();
        lblRegistrosValor.setText(formatoNumero.format(registros));

        boolean finalizado = contexto.isFinalizado();
        boolean iniciado = CoordinadorPoliticaAsociacionImportacion.isInicioConfirmado(contexto);
        boolean cancelacion = contexto.isCancelacionSolicitada();

        // The index is changed only when it differs from the stored policy. JComboBox fires its
        // action listener on setSelectedIndex, and without the check that listener would run on
        // every tick.
        int politicaContexto = CoordinadorPoliticaAsociacionImportacion.obtenerPolitica(contexto);
        if (cmbPoliticaAsociacion.getSelectedIndex() != politicaContexto) {
            cmbPoliticaAsociacion.setSelectedIndex(politicaContexto);
        }
        // The policy can be edited only before the start, outside other-sources mode, in a batch
        // that is not self-describing, and while nothing is cancelled or finished.
        cmbPoliticaAsociacion.setEnabled(!modoOtrasFuentes && !loteSoloAbonadosAutodescriptivos
                && !iniciado && !cancelacion && !finalizado);

        // The causa combo is also locked in forensic mode. Each text field is enabled only while
        // its combo is in mode 1.
        boolean editableConfiguracion = !iniciado && !cancelacion && !finalizado;
        cmbModoCausa.setEnabled(editableConfiguracion && !contexto.isModoForense());
        cmbModoPrestataria.setEnabled(editableConfiguracion);
        if (!editableConfiguracion) {
            txtCausa.setEnabled(false);
            txtPrestataria.setEnabled(false);
        } else {
            txtCausa.setEnabled(!contexto.isModoForense() && obtenerModoDatoSeleccionado(cmbModoCausa) == 1);
            txtPrestataria.setEnabled(obtenerModoDatoSeleccionado(cmbModoPrestataria) == 1);
        }

        // Before the start, INICIAR and CANCELAR are enabled and CERRAR is not. After the start,
        // INICIAR goes off and CERRAR comes on. After a cancellation request, or at the end of the
        // batch, CANCELAR goes off too.
        btnIniciarImportacion.setEnabled(!iniciado && !cancelacion && !finalizado);
        btnCerrar.setEnabled(iniciado || cancelacion || finalizado);
        btnCancelar.setEnabled(!finalizado && !contexto.isCancelacionSolicitada());
        btnCancelar.setText(contexto.isCancelacionSolicitada()
                ? "CANCELACIÓN SOLICITADA"
                : "CANCELAR IMPORTACIÓN");

        // The status text follows a fixed precedence: finished, then cancellation requested, then
        // not started, then the final association phase, then running. A finished batch with
        // errores = 2 and no cancellation shows "Importación finalizada con errores.".
        if (finalizado) {
            lblEstadoGeneral.setText(contexto.isCancelacionSolicitada()
                    ? "Importación finalizada con cancelación solicitada."
                    : (errores > 0
                    ? "Importación finalizada con errores."
                    : "Importación finalizada."));
        } else if (cancelacion) {
            lblEstadoGeneral.setText(iniciado
                    ? "Cancelación solicitada. Se detendrá de forma segura la operación actual."
                    : "Importación cancelada antes de iniciar.");
        } else if (!iniciado) {
            lblEstadoGeneral.setText(modoOtrasFuentes
                    ? "Lote de OTRAS FUENTES preparado. Revise los archivos y luego presione INICIAR IMPORTACIÓN."
                    : "Lote preparado. Configure la asociación y luego presione INICIAR IMPORTACIÓN.");
        } else if (contexto.isFaseAsociacionFinalActiva()) {
            // A null or blank phase description falls back to the generic text for the final
            // association step.
            String fase = contexto.getDescripcionFaseActual();
            lblEstadoGeneral.setText(fase != null && !fase.trim().isEmpty()
                    ? fase
                    : "Finalizando asociación de abonados del lote.");
        } else {
            lblEstadoGeneral.setText(modoOtrasFuentes
                    ? "Importación de OTRAS FUENTES en curso."
                    : "Importación en curso.");
        }

        actualizarDetalleSeleccionado();

        // The timer stops only after this last refresh has painted the finished state. From then
        // on the view changes only when a handler or actualizarAhora calls the refresh.
        if (finalizado && temporizadorActualizacion.isRunning()) {
            temporizadorActualizacion.stop();
        }
    }

    /**
     * It returns the index of the first entry whose state is not final. If every entry is final it
     * returns the last row, so 3 finished entries give 2. An empty list gives 0, but the caller
     * only calls it for a non-empty list.
     */
    private int buscarPrimeraFilaActiva(java.util.List<EntradaMonitorImportacion> entradas) {
        for (int i = 0; i < entradas.size(); i++) {
            if (!entradas.get(i).getEstado().esFinal()) {
                return i;
            }
        }
        return Math.max(0, entradas.size() - 1);
    }

    private void actualizarDetalleSeleccionado() {
        int filaVista = tblImportaciones.getSelectedRow();
        // With no selected row, or with a row that no longer exists in the fresh entry list, the
        // pane shows the batch-wide detail instead.
        if (filaVista < 0) {
            txtDetalle.setText(contexto.getDetalleGeneral());
            return;
        }

        int filaModelo = tblImportaciones.convertRowIndexToModel(filaVista);
        java.util.List<EntradaMonitorImportacion> entradas = contexto.obtenerEntradas();
        if (filaModelo < 0 || filaModelo >= entradas.size()) {
            txtDetalle.setText(contexto.getDetalleGeneral());
            return;
        }

        EntradaMonitorImportacion entrada = entradas.get(filaModelo);
        StringBuilder sb = new StringBuilder();
        // The path, progress and records lines appear only when they carry a value. The entry's
        // own detail follows after a blank line.
        if (entrada.getFuente() != null) {
            sb.append("Fuente: ").append(entrada.getFuente().getAbsolutePath()).append('\n');
        }
        sb.append("Tipo: ").append(entrada.getTipo()).append('\n');
        sb.append("Estado: ").append(textoEstado(entrada.getEstado())).append('\n');
        if (entrada.getProgreso() >= 0) {
            sb.append("Progreso: ").append(entrada.getProgreso()).append(" %").append('\n');
        }
        if (entrada.getRegistros() > 0) {
            sb.append("Registros: ").append(formatoNumero.format(entrada.getRegistros())).append('\n');
        }
        if (entrada.getDetalle() != null && !entrada.getDetalle().isEmpty()) {
            sb.append('\n').append(entrada.getDetalle());
        }
        txtDetalle.setText(sb.toString());
        // The text is replaced on every refresh, so the caret is moved back to 0 to keep the view
        // scrolled to the top.
        txtDetalle.setCaretPosition(0);
    }

    private String textoEstado(EstadoMonitorImportacion estado) {
        // Null, and any constant not listed below, shows "PENDIENTE".
        if (estado == null) {
            return "PENDIENTE";
        }
        switch (estado) {
            case PREPARANDO:
                return "PREPARANDO";
            case VALIDANDO:
                return "VALIDANDO";
            case IMPORTANDO:
                return "IMPORTANDO";
            case COMPLETADO:
                return "COMPLETADO";
            case ERROR:
                return "ERROR";
            case RECHAZADO:
                return "RECHAZADO";
            case OMITIDO:
                return "OMITIDO";
            case CANCELADO:
                return "CANCELADO";
            default:
                return "PENDIENTE";
        }
    }

    /**
     * It creates every widget and lays out the header, summary, configuration panel, table, detail
     * pane and button row with GroupLayout. It attaches the listeners and then packs the dialog.
     * The widget fields stay null until it has run.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        panelCabecera = new javax.swing.JPanel();
        lblTitulo = new javax.swing.JLabel();
        lblEstadoGeneral = new javax.swing.JLabel();
        panelResumen = new javax.swing.JPanel();
        lblModo = new javax.swing.JLabel();
        lblModoValor = new javax.swing.JLabel();
        lblResumen = new javax.swing.JLabel();
        lblResumenValor = new javax.swing.JLabel();
        lblRegistros = new javax.swing.JLabel();
        lblRegistrosValor = new javax.swing.JLabel();
        progressGeneral = new javax.swing.JProgressBar();
        panelPoliticaAsociacion = new javax.swing.JPanel();
        lblPoliticaAsociacion = new javax.swing.JLabel();
        cmbPoliticaAsociacion = new javax.swing.JComboBox<>();
        lblDescripcionPolitica = new javax.swing.JLabel();
        lblCausa = new javax.swing.JLabel();
        cmbModoCausa = new javax.swing.JComboBox<>();
        lblValorCausa = new javax.swing.JLabel();
        txtCausa = new javax.swing.JTextField();
        lblPrestataria = new javax.swing.JLabel();
        cmbModoPrestataria = new javax.swing.JComboBox<>();
        lblValorPrestataria = new javax.swing.JLabel();
        txtPrestataria = new javax.swing.JTextField();
        lblNotaDatosGenerales = new javax.swing.JLabel();
        btnIniciarImportacion = new javax.swing.JButton();
        scrollTabla = new javax.swing.JScrollPane();
        tblImportaciones = new javax.swing.JTable();
        panelDetalle = new javax.swing.JPanel();
        scrollDetalle = new javax.swing.JScrollPane();
        txtDetalle = new javax.swing.JTextArea();
        panelAcciones = new javax.swing.JPanel();
        btnGuardarRegistro = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();
        btnCerrar = new javax.swing.JButton();

        // With DO_NOTHING_ON_CLOSE, the title-bar close box relies entirely on the windowClosing
        // listener added in configurarVentana.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("BELDELOR - Monitor de importaciones");
        // pack() keeps the dialog at least this 900×700 size even if the preferred size is
        // smaller.
        setMinimumSize(new java.awt.Dimension(900, 700));

        panelCabecera.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 12, 6, 12));

        lblTitulo.setFont(new java.awt.Font("Arial", 1, 18));
        lblTitulo.setText("MONITOR DE IMPORTACIONES");

        lblEstadoGeneral.setFont(new java.awt.Font("Arial", 0, 12));
        lblEstadoGeneral.setText("Preparando importación...");

        javax.swing.GroupLayout panelCabeceraLayout = new javax.swing.GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        panelCabeceraLayout.setHorizontalGroup(
            panelCabeceraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(panelCabeceraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblTitulo)
                    .addComponent(lblEstadoGeneral, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        panelCabeceraLayout.setVerticalGroup(
            panelCabeceraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addComponent(lblTitulo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblEstadoGeneral)
                .addGap(0, 0, 0))
        );

        panelResumen.setBorder(javax.swing.BorderFactory.createTitledBorder("LOTE ACTUAL"));

        lblModo.setFont(new java.awt.Font("Arial", 1, 11));
        lblModo.setText("Modo:");

        lblModoValor.setFont(new java.awt.Font("Arial", 0, 11));
        lblModoValor.setText("—");

        lblResumen.setFont(new java.awt.Font("Arial", 1, 11));
        lblResumen.setText("Resumen:");

        lblResumenValor.setFont(new java.awt.Font("Arial", 0, 11));
        lblResumenValor.setText("—");

        lblRegistros.setFont(new java.awt.Font("Arial", 1, 11));
        lblRegistros.setText("Registros incorporados:");

        lblRegistrosValor.setFont(new java.awt.Font("Arial", 0, 11));
        lblRegistrosValor.setText("0");

        progressGeneral.setStringPainted(true);

        javax.swing.GroupLayout panelResumenLayout = new javax.swing.GroupLayout(panelResumen);
        panelResumen.setLayout(panelResumenLayout);
        panelResumenLayout.setHorizontalGroup(
            panelResumenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelResumenLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelResumenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(progressGeneral, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelResumenLayout.createSequentialGroup()
                        .addComponent(lblModo)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblModoValor, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(lblRegistros)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblRegistrosValor)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(panelResumenLayout.createSequentialGroup()
                        .addComponent(lblResumen)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblResumenValor, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        panelResumenLayout.setVerticalGroup(
            panelResumenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelResumenLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelResumenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblModo)
                    .addComponent(lblModoValor)
                    .addComponent(lblRegistros)
                    .addComponent(lblRegistrosValor))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelResumenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblResumen)
                    .addComponent(lblResumenValor))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(progressGeneral, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        panelPoliticaAsociacion.setBorder(javax.swing.BorderFactory.createTitledBorder("CONFIGURACIÓN DEL LOTE"));

        lblPoliticaAsociacion.setFont(new java.awt.Font("Arial", 1, 11));
        lblPoliticaAsociacion.setText("Asociación de abonados:");

        // The order of these four items defines the policy numbers 0 to 3 used by the coordinator
        // calls. For example, index 3 is "No asignar / sólo General".
        cmbPoliticaAsociacion.setModel(new javax.swing.DefaultComboBoxModel<>(
            new String[] {"Preguntar en cada archivo", "Abonados registrados automáticamente", "Todos los coincidentes automáticamente", "No asignar / sólo General"}
        ));
        // The listener is attached after the model is set. It writes every selection change made
        // before the start straight into the coordinator.
        cmbPoliticaAsociacion.addActionListener(this::cmbPoliticaAsociacionActionPerformed);

        lblDescripcionPolitica.setFont(new java.awt.Font("Arial", 0, 11));
        lblDescripcionPolitica.setText("Seleccione cómo se resolverá la asociación de abonados antes de iniciar.");
        lblDescripcionPolitica.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        lblCausa.setFont(new java.awt.Font("Arial", 1, 11));
        lblCausa.setText("");
        lblCausa.setVisible(false);

        // Each mode combo has a single empty item, so its index can only be 0, or -1 when nothing
        // is selected.
        cmbModoCausa.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {""}));
        cmbModoCausa.setVisible(false);
        cmbModoCausa.addActionListener(this::cmbModoCausaActionPerformed);

        lblValorCausa.setText("");
        lblValorCausa.setVisible(false);

        txtCausa.setText("");
        txtCausa.setVisible(false);

        lblPrestataria.setFont(new java.awt.Font("Arial", 1, 11));
        lblPrestataria.setText("");
        lblPrestataria.setVisible(false);

        cmbModoPrestataria.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {""}));
        cmbModoPrestataria.setVisible(false);
        cmbModoPrestataria.addActionListener(this::cmbModoPrestatariaActionPerformed);

        lblValorPrestataria.setText("");
        lblValorPrestataria.setVisible(false);

        txtPrestataria.setText("");
        txtPrestataria.setVisible(false);

        lblNotaDatosGenerales.setFont(new java.awt.Font("Arial", 0, 11));
        // This text is always replaced in the constructor by configurarDatosGeneralesLote.
        lblNotaDatosGenerales.setText("GENÉRICO aplica -. ÚNICO aplica el mismo valor a todo el lote. PREGUNTAR conserva la consulta propia de cada fuente cuando corresponda.");
        lblNotaDatosGenerales.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        btnIniciarImportacion.setFont(new java.awt.Font("Arial", 1, 11));
        btnIniciarImportacion.setText("INICIAR IMPORTACIÓN");
        btnIniciarImportacion.addActionListener(this::btnIniciarImportacionActionPerformed);

        javax.swing.GroupLayout panelPoliticaAsociacionLayout = new javax.swing.GroupLayout(panelPoliticaAsociacion);
        panelPoliticaAsociacion.setLayout(panelPoliticaAsociacionLayout);
        panelPoliticaAsociacionLayout.setHorizontalGroup(
            panelPoliticaAsociacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelPoliticaAsociacionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelPoliticaAsociacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblDescripcionPolitica, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblNotaDatosGenerales, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelPoliticaAsociacionLayout.createSequentialGroup()
                        .addComponent(lblPoliticaAsociacion)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbPoliticaAsociacion, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(panelPoliticaAsociacionLayout.createSequentialGroup()
                        .addComponent(lblCausa)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbModoCausa, javax.swing.GroupLayout.PREFERRED_SIZE, 280, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblValorCausa)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtCausa))
                    .addGroup(panelPoliticaAsociacionLayout.createSequentialGroup()
                        .addComponent(lblPrestataria)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbModoPrestataria, javax.swing.GroupLayout.PREFERRED_SIZE, 280, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblValorPrestataria)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtPrestataria))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelPoliticaAsociacionLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnIniciarImportacion)))
                .addContainerGap())
        );
        panelPoliticaAsociacionLayout.setVerticalGroup(
            panelPoliticaAsociacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelPoliticaAsociacionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelPoliticaAsociacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblPoliticaAsociacion)
                    .addComponent(cmbPoliticaAsociacion, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblDescripcionPolitica, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelPoliticaAsociacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCausa)
                    .addComponent(cmbModoCausa, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblValorCausa)
                    .addComponent(txtCausa, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelPoliticaAsociacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblPrestataria)
                    .addComponent(cmbModoPrestataria, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblValorPrestataria)
                    .addComponent(txtPrestataria, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblNotaDatosGenerales, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnIniciarImportacion, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The table has six read-only columns in the same order as the cells built in
        // actualizarDesdeContexto.
        tblImportaciones.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "#", "FUENTE", "TIPO", "ESTADO", "PROGRESO", "REGISTROS"
            }
        ) {
            // Every flag is false, so isCellEditable rejects all cells and the user cannot type
            // into the table.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // Without a row sorter, view and model row indexes stay equal. The selection lookups by
        // row depend on that.
        tblImportaciones.setAutoCreateRowSorter(false);
        tblImportaciones.setFillsViewportHeight(true);
        // Single selection makes getSelectedRow identify the one entry shown in the detail pane.
        tblImportaciones.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        tblImportaciones.setColumnSelectionAllowed(false);
        tblImportaciones.setRowSelectionAllowed(true);
        scrollTabla.setViewportView(tblImportaciones);
        // The model above defines six columns, so column indexes 0 to 5 exist when this block
        // runs.
        if (tblImportaciones.getColumnModel().getColumnCount() > 0) {
            tblImportaciones.getColumnModel().getColumn(0).setMinWidth(35);
            tblImportaciones.getColumnModel().getColumn(0).setPreferredWidth(38);
            tblImportaciones.getColumnModel().getColumn(0).setMaxWidth(60);
            tblImportaciones.getColumnModel().getColumn(1).setMinWidth(120);
            tblImportaciones.getColumnModel().getColumn(1).setPreferredWidth(300);
            tblImportaciones.getColumnModel().getColumn(2).setMinWidth(90);
            tblImportaciones.getColumnModel().getColumn(2).setPreferredWidth(135);
            tblImportaciones.getColumnModel().getColumn(2).setMaxWidth(220);
            tblImportaciones.getColumnModel().getColumn(3).setMinWidth(85);
            tblImportaciones.getColumnModel().getColumn(3).setPreferredWidth(115);
            tblImportaciones.getColumnModel().getColumn(3).setMaxWidth(180);
            tblImportaciones.getColumnModel().getColumn(4).setMinWidth(70);
            tblImportaciones.getColumnModel().getColumn(4).setPreferredWidth(85);
            tblImportaciones.getColumnModel().getColumn(4).setMaxWidth(120);
            tblImportaciones.getColumnModel().getColumn(5).setMinWidth(85);
            tblImportaciones.getColumnModel().getColumn(5).setPreferredWidth(105);
            tblImportaciones.getColumnModel().getColumn(5).setMaxWidth(150);
        }

        panelDetalle.setBorder(javax.swing.BorderFactory.createTitledBorder("DETALLE DE LA FUENTE SELECCIONADA"));

        // The detail area is read-only and wraps at word boundaries, so long paths and messages
        // stay inside the pane.
        txtDetalle.setEditable(false);
        txtDetalle.setColumns(20);
        txtDetalle.setLineWrap(true);
        txtDetalle.setRows(5);
        txtDetalle.setWrapStyleWord(true);
        scrollDetalle.setViewportView(txtDetalle);

        javax.swing.GroupLayout panelDetalleLayout = new javax.swing.GroupLayout(panelDetalle);
        panelDetalle.setLayout(panelDetalleLayout);
        panelDetalleLayout.setHorizontalGroup(
            panelDetalleLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDetalleLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollDetalle)
                .addContainerGap())
        );
        panelDetalleLayout.setVerticalGroup(
            panelDetalleLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDetalleLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollDetalle, javax.swing.GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
                .addContainerGap())
        );

        panelAcciones.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 10, 10, 10));

        btnGuardarRegistro.setText("GUARDAR REGISTRO TXT");
        btnGuardarRegistro.addActionListener(this::btnGuardarRegistroActionPerformed);

        btnCancelar.setText("CANCELAR IMPORTACIÓN");
        btnCancelar.addActionListener(this::btnCancelarActionPerformed);

        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(this::btnCerrarActionPerformed);

        javax.swing.GroupLayout panelAccionesLayout = new javax.swing.GroupLayout(panelAcciones);
        panelAcciones.setLayout(panelAccionesLayout);
        panelAccionesLayout.setHorizontalGroup(
            panelAccionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelAccionesLayout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(btnGuardarRegistro)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancelar)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCerrar))
        );
        panelAccionesLayout.setVerticalGroup(
            panelAccionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelAccionesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(btnGuardarRegistro)
                .addComponent(btnCancelar)
                .addComponent(btnCerrar))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(panelCabecera, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(panelResumen, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelPoliticaAsociacion, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollTabla)
                    .addComponent(panelDetalle, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addComponent(panelAcciones, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(panelCabecera, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(panelResumen, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(panelPoliticaAsociacion, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollTabla, javax.swing.GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(panelDetalle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelAcciones, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // pack() sizes the dialog to its preferred size and makes it displayable, which
        // mostrarMonitor later checks.
        pack();
    }// </editor-fold>//GEN-END:initComponents


    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        // Confirmation is asked only before the start and when no cancellation is pending. After
        // the start, the request is sent without asking.
        if (!CoordinadorPoliticaAsociacionImportacion.isInicioConfirmado(contexto) && !contexto.isCancelacionSolicitada()) {
            int opcion = javax.swing.JOptionPane.showConfirmDialog(this,
                    "La importación todavía no comenzó.\n\n¿Desea cancelar este lote?",
                    "BELDELOR - Cancelar importación",
                    javax.swing.JOptionPane.YES_NO_OPTION,
                    javax.swing.JOptionPane.WARNING_MESSAGE);
            if (opcion != javax.swing.JOptionPane.YES_OPTION) {
                return;
            }
        }

        // The request is only a flag on the context; the refresh then disables CANCELAR and
        // changes its label to "CANCELACIÓN SOLICITADA".
        contexto.solicitarCancelacion();
        actualizarDesdeContexto();
    }//GEN-LAST:event_btnCancelarActionPerformed

    private void cmbPoliticaAsociacionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbPoliticaAsociacionActionPerformed
        // Once the batch is started, cancelled or finished, a change is not stored. The combo is
        // reset from the coordinator's policy instead.
        if (CoordinadorPoliticaAsociacionImportacion.isInicioConfirmado(contexto)
                || contexto.isCancelacionSolicitada()
                || contexto.isFinalizado()) {
            configurarPoliticaAsociacion();
            return;
        }

        // Before the start, each selection is stored at once, so the coordinator already holds the
        // user's choice before INICIAR is pressed.
        CoordinadorPoliticaAsociacionImportacion.configurarPolitica(contexto, obtenerPoliticaSeleccionada());
        actualizarDescripcionPolitica();
    }//GEN-LAST:event_cmbPoliticaAsociacionActionPerformed

    private void cmbModoCausaActionPerformed(java.awt.event.ActionEvent evt) {
        // The mode combos only update their text fields before the start. After it, the refresh
        // keeps both fields disabled.
        if (!CoordinadorPoliticaAsociacionImportacion.isInicioConfirmado(contexto)) {
            actualizarEstadoCamposDatosGenerales();
        }
    }

    private void cmbModoPrestatariaActionPerformed(java.awt.event.ActionEvent evt) {
        if (!CoordinadorPoliticaAsociacionImportacion.isInicioConfirmado(contexto)) {
            actualizarEstadoCamposDatosGenerales();
        }
    }

    private void btnIniciarImportacionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnIniciarImportacionActionPerformed
        // A click that arrives after the start, a cancellation or the end of the batch only
        // refreshes the view.
        if (CoordinadorPoliticaAsociacionImportacion.isInicioConfirmado(contexto)
                || contexto.isCancelacionSolicitada()
                || contexto.isFinalizado()) {
            actualizarDesdeContexto();
            return;
        }

        if (!aplicarDatosGeneralesAntesDeIniciar()) {
            return;
        }

        // In other-sources mode, policy 3 is stored again and the context itself confirms the
        // start. In the other mode, the coordinator confirms it.
        if (modoOtrasFuentes) {
            CoordinadorPoliticaAsociacionImportacion.configurarPolitica(contexto, 3);
            if (contexto.confirmarInicioImportacion()) {
                lblEstadoGeneral.setText("Importación de OTRAS FUENTES iniciada. El monitor mostrará archivo, estado, progreso, registros y motivo de cualquier omisión/error.");
            }
        } else {
            // The current combo position, clamped to 0..3, is stored once more right before
            // confirming. The coordinator therefore holds exactly the policy shown at the moment
            // of the start.
            int politica = obtenerPoliticaSeleccionada();
            CoordinadorPoliticaAsociacionImportacion.configurarPolitica(contexto, politica);
            if (CoordinadorPoliticaAsociacionImportacion.confirmarInicio(contexto)) {
                lblEstadoGeneral.setText("Importación iniciada. Asociación: "
                        + CoordinadorPoliticaAsociacionImportacion.getEtiqueta(politica)
                        + ". Datos generales definidos para el lote.");
            }
        }
        // The refresh runs whether or not confirmation succeeded. On success it locks the
        // configuration controls and enables CERRAR.
        actualizarDesdeContexto();
    }//GEN-LAST:event_btnIniciarImportacionActionPerformed

    private void btnGuardarRegistroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGuardarRegistroActionPerformed
        javax.swing.JFileChooser selector = new javax.swing.JFileChooser();
        selector.setDialogTitle("Guardar registro de importación");
        selector.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Archivo de texto (*.txt)", "txt"));
        // The suggested file name is relative, so the chooser opens it in its current directory.
        selector.setSelectedFile(new java.io.File("BELDELOR_Registro_Importacion.txt"));

        int opcion = selector.showSaveDialog(this);
        if (opcion != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }

        java.io.File destino = selector.getSelectedFile();
        if (destino == null) {
            return;
        }

        // The extension check is case-insensitive: "registro" becomes "registro.txt", and
        // "REGISTRO.TXT" is kept as it is.
        if (!destino.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".txt")) {
            // If the chosen name has no parent directory, getParentFile returns null and the new
            // File resolves against the working directory.
            destino = new java.io.File(destino.getParentFile(), destino.getName() + ".txt");
        }

        // The overwrite question is asked for the final name, after ".txt" may have been added.
        if (destino.exists()) {
            int reemplazar = javax.swing.JOptionPane.showConfirmDialog(this,
                    "El archivo ya existe. ¿Desea reemplazarlo?",
                    "BELDELOR - Registro de importación",
                    javax.swing.JOptionPane.YES_NO_OPTION,
                    javax.swing.JOptionPane.WARNING_MESSAGE);
            if (reemplazar != javax.swing.JOptionPane.YES_OPTION) {
                return;
            }
        }

        try {
            // Files.write with no options creates the file or truncates an existing one. An
            // existing log is replaced only after the user has confirmed above.
            java.nio.file.Files.write(destino.toPath(),
                    contexto.construirRegistroTexto().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            javax.swing.JOptionPane.showMessageDialog(this,
                    "Registro de importación guardado correctamente.",
                    "BELDELOR - Registro de importación",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Any exception is reported, including one thrown while the context builds the text.
            // When the exception has no message, its toString is shown instead.
            javax.swing.JOptionPane.showMessageDialog(this,
                    "No se pudo guardar el registro de importación.\n\n"
                    + "Detalle: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()),
                    "BELDELOR - Error",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnGuardarRegistroActionPerformed

    private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCerrarActionPerformed
        // CERRAR is enabled only in the states where intentarCerrarVentana hides at once. The "not
        // started" question is therefore reached only through the title-bar close box.
        intentarCerrarVentana();
    }//GEN-LAST:event_btnCerrarActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancelar;
    private javax.swing.JButton btnCerrar;
    private javax.swing.JButton btnGuardarRegistro;
    private javax.swing.JButton btnIniciarImportacion;
    /**
     * The two mode combos and their text fields are hidden from start to end. The refresh still
     * enables or disables them each tick.
     */
    private javax.swing.JComboBox<String> cmbModoCausa;
    private javax.swing.JComboBox<String> cmbModoPrestataria;
    private javax.swing.JComboBox<String> cmbPoliticaAsociacion;
    private javax.swing.JLabel lblCausa;
    private javax.swing.JLabel lblDescripcionPolitica;
    private javax.swing.JLabel lblEstadoGeneral;
    private javax.swing.JLabel lblModo;
    private javax.swing.JLabel lblPoliticaAsociacion;
    private javax.swing.JLabel lblPrestataria;
    private javax.swing.JLabel lblNotaDatosGenerales;
    private javax.swing.JLabel lblValorCausa;
    private javax.swing.JLabel lblValorPrestataria;
    private javax.swing.JLabel lblModoValor;
    private javax.swing.JLabel lblRegistros;
    private javax.swing.JLabel lblRegistrosValor;
    private javax.swing.JLabel lblResumen;
    private javax.swing.JLabel lblResumenValor;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JPanel panelAcciones;
    private javax.swing.JPanel panelCabecera;
    private javax.swing.JPanel panelDetalle;
    private javax.swing.JPanel panelPoliticaAsociacion;
    private javax.swing.JPanel panelResumen;
    private javax.swing.JProgressBar progressGeneral;
    private javax.swing.JScrollPane scrollDetalle;
    private javax.swing.JScrollPane scrollTabla;
    /**
     * Rows are appended in the order of contexto.obtenerEntradas(), which the id-based selection
     * restore relies on.
     */
    private javax.swing.JTable tblImportaciones;
    private javax.swing.JTextField txtCausa;
    /**
     * Its whole text is replaced by actualizarDetalleSeleccionado on each refresh and on each
     * settled selection change.
     */
    private javax.swing.JTextArea txtDetalle;
    private javax.swing.JTextField txtPrestataria;
    // End of variables declaration//GEN-END:variables
}
