/*
 * Runs a modal Swing dialog that lists active subscribers and lets the user create them, edit
 * aliases, change or reset map colors, and remove them through ServicioAbonados. The static entry
 * points build the dialog, block until it is disposed, and then return the session totals as a
 * ResultadoAdministracion. Rows come from the service into a private table model of FilaAbonado
 * objects, and the table shows them through a shared TableRowSorter that also carries the text
 * filter. Creation, color changes and removals call the service as soon as the user acts. Alias
 * edits stay in the model as pending until GUARDAR CAMBIOS is used or the user confirms saving on
 * close. Every action first stops any open cell edit so that typed text has reached the model.
 */
package Controladores;

import Modelo.Abonado;

import Servicios.ServicioAbonados;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Ventana de administración de abonados BELDELOR.
 *
 * <p>Permite crear abonados sin necesidad de un evento, asignar o quitar alias
 * descriptivos, administrar sus colores de mapa y retirarlos de la operación
 * cuando corresponda. No borra eventos: al retirar un abonado solamente se
 * eliminan sus relaciones.</p>
 */
public final class DialogoAdministracionAliasesAbonados extends JDialog {

    /**
     * Every read and write goes through this service. Apart from alias edits, which wait for
     * guardarCambiosAlias, each action calls it as soon as the user confirms.
     */
    private final ServicioAbonados servicioAbonados;
    /**
     * Holds the rows in model order. The table shows them through ordenador, so view and model
     * indices differ once a filter or a header sort is active.
     */
    private final ModeloTablaAbonados modelo;
    /**
     * Shared by aplicarFiltro and by the view-to-model index conversions. The filter is set on
     * this sorter, not on the table.
     */
    private final TableRowSorter<ModeloTablaAbonados> ordenador;
    /**
     * May be null or not positive; in either case no row is preselected.
     */
    private final Long idAbonadoInicial;
    /**
     * Increases by one for each creation, color change, restored color and saved alias. Removals
     * add the count the service reports. The value is handed to the caller after the dialog
     * closes.
     */
    private int cantidadCambiosGuardados;
    /**
     * Ids touched during the session, in first-touch order. Because it is a set, saving the same
     * subscriber twice adds only one entry.
     */
    private final Set<Long> idsAbonadosAfectados;
    /**
     * Set only when a removal reports at least one subscriber removed.
     */
    private boolean requiereReconstruccionPestanas;

    private DialogoAdministracionAliasesAbonados(Window propietario,
                                                 ServicioAbonados servicioAbonados,
                                                 Long idAbonadoInicial) {
        // APPLICATION_MODAL makes setVisible in mostrarConResultado block until dispose, which is
        // what lets that method read the session fields afterwards.
        super(propietario, Dialog.ModalityType.APPLICATION_MODAL);
        // A null service fails here rather than at the first load in cargarAbonados.
        if (servicioAbonados == null) {
            throw new IllegalArgumentException("ServicioAbonados no puede ser nulo.");
        }
        this.servicioAbonados = servicioAbonados;
        this.modelo = new ModeloTablaAbonados();
        this.ordenador = new TableRowSorter<>(modelo);
        this.idAbonadoInicial = idAbonadoInicial;
        this.cantidadCambiosGuardados = 0;
        this.idsAbonadosAfectados = new LinkedHashSet<>();
        this.requiereReconstruccionPestanas = false;

        // The order matters. initComponents creates the widgets the later steps use. The real
        // model and sorter must be in place before rows load. The initial selection needs loaded
        // rows to find its id.
        initComponents();
        configurarComportamientoTabla();
        instalarFiltro();
        instalarControlCierre();
        cargarAbonados();
        seleccionarAbonadoInicial();
        // Runs after pack inside initComponents has fixed the size, so centering uses the final
        // dimensions.
        setLocationRelativeTo(propietario);
    }

    /**
     * Abre la administración completa de abonados.
     *
     * @return cantidad de cambios persistidos.
     */
    public static int mostrar(Component padre, ServicioAbonados servicioAbonados) {
        // A null id means no row is preselected.
        return mostrar(padre, servicioAbonados, null);
    }

    /**
     * Abre la administración completa posicionada sobre un abonado específico.
     *
     * @return cantidad de cambios persistidos dentro de esta sesión.
     */
    public static int mostrar(Component padre,
                              ServicioAbonados servicioAbonados,
                              Long idAbonadoInicial) {
        // Keeps only the count and drops the affected ids and the rebuild flag.
        return mostrarConResultado(padre, servicioAbonados, idAbonadoInicial)
                .getCantidadCambiosGuardados();
    }

    /**
     * Abre la administración completa y devuelve también los identificadores
     * afectados.
     */
    public static ResultadoAdministracion mostrarConResultado(Component padre,
                                                              ServicioAbonados servicioAbonados,
                                                              Long idAbonadoInicial) {
        // A null parent, or one that is not inside a window, gives a dialog with no owner.
        Window propietario = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        DialogoAdministracionAliasesAbonados dialogo =
                new DialogoAdministracionAliasesAbonados(propietario, servicioAbonados, idAbonadoInicial);
        // Blocks until cerrarDialogo disposes the dialog, so the fields read next hold the totals
        // for the whole session.
        dialogo.setVisible(true);
        return new ResultadoAdministracion(
                dialogo.cantidadCambiosGuardados,
                dialogo.idsAbonadosAfectados,
                dialogo.requiereReconstruccionPestanas);
    }

    private void configurarComportamientoTabla() {
        // Must come before the column setup below, because setting a model rebuilds the table
        // columns and drops any renderer or editor set earlier.
        tablaAbonados.setModel(modelo);
        tablaAbonados.setRowSorter(ordenador);

        // These indices are view positions. They match the model columns only because header
        // reordering is disabled in initComponents.
        TableColumnModel columnas = tablaAbonados.getColumnModel();
        columnas.getColumn(0).setPreferredWidth(210);
        columnas.getColumn(1).setPreferredWidth(290);
        columnas.getColumn(2).setPreferredWidth(165);
        columnas.getColumn(3).setPreferredWidth(110);

        DefaultTableCellRenderer centrado = new DefaultTableCellRenderer();
        centrado.setHorizontalAlignment(SwingConstants.CENTER);
        columnas.getColumn(0).setCellRenderer(centrado);
        columnas.getColumn(1).setCellRenderer(centrado);
        columnas.getColumn(3).setCellRenderer(centrado);
        // The color column gets its own renderer, which draws the hex value in that color.
        columnas.getColumn(2).setCellRenderer(new RenderColorAbonado());

        // Alias edits go through this centered field and reach ModeloTablaAbonados.setValueAt when
        // editing stops.
        JTextField editorAlias = new JTextField();
        editorAlias.setHorizontalAlignment(SwingConstants.CENTER);
        columnas.getColumn(1).setCellEditor(new DefaultCellEditor(editorAlias));

        // The header renderer depends on the look and feel. The instanceof check avoids a
        // ClassCastException when it is some other type, and in that case the header is simply not
        // centered.
        if (tablaAbonados.getTableHeader().getDefaultRenderer() instanceof DefaultTableCellRenderer) {
            DefaultTableCellRenderer encabezado = (DefaultTableCellRenderer) tablaAbonados.getTableHeader().getDefaultRenderer();
            encabezado.setHorizontalAlignment(SwingConstants.CENTER);
        }
    }

    private void instalarFiltro() {
        // Every document change reapplies the filter, including programmatic setText calls such as
        // the reset in crearNuevoAbonado.
        txtFiltro.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                aplicarFiltro();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                aplicarFiltro();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                aplicarFiltro();
            }
        });
    }

    private void instalarControlCierre() {
        // Needed because initComponents sets DO_NOTHING_ON_CLOSE. The window's close button
        // therefore goes through the same unsaved-alias check as CERRAR.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cerrarDialogo();
            }
        });
    }

    private void cargarAbonados() {
        // The service's retirarAbonadosSinEventos runs before anything is read, so the list and
        // counts below are fetched after it.
        servicioAbonados.retirarAbonadosSinEventos();
        List<Abonado> abonados = servicioAbonados.listarActivos();
        Map<Long, Integer> conteos = servicioAbonados.contarEventosPorAbonadosActivos();
        List<FilaAbonado> filas = new ArrayList<>();
        if (abonados != null) {
            for (Abonado abonado : abonados) {
                // Rows need an id, because lookup, removal and saving all key on it.
                if (abonado == null || abonado.getIdAbonado() == null) {
                    continue;
                }
                // A subscriber missing from the counts map shows 0 events.
                int cantidadEventos = conteos.getOrDefault(abonado.getIdAbonado(), 0);
                filas.add(new FilaAbonado(abonado, cantidadEventos));
            }
        }
        // Example: rows with aliases "beta", "Alfa" and an empty alias with number "A1" sort as
        // "A1", "Alfa", "beta". Case is ignored, and the empty alias falls back to the number.
        filas.sort(Comparator.comparing(FilaAbonado::etiquetaOrden,
                String.CASE_INSENSITIVE_ORDER));
        modelo.reemplazarFilas(filas);
    }

    private void seleccionarAbonadoInicial() {
        // An id of zero or below is treated as no initial selection.
        if (idAbonadoInicial == null || idAbonadoInicial <= 0L) {
            return;
        }
        seleccionarAbonado(idAbonadoInicial);
    }

    private void seleccionarAbonado(long idAbonado) {
        // First finds the model row, then maps it to the view. It returns quietly when the id is
        // absent, or when the filter hides its row and convertRowIndexToView gives -1.
        int filaModelo = modelo.buscarFilaPorId(idAbonado);
        if (filaModelo < 0) {
            return;
        }
        int filaVista = tablaAbonados.convertRowIndexToView(filaModelo);
        if (filaVista < 0) {
            return;
        }
        // Replaces any previous selection with this single row, then scrolls to its first cell.
        tablaAbonados.getSelectionModel().setSelectionInterval(filaVista, filaVista);
        Rectangle rect = tablaAbonados.getCellRect(filaVista, 0, true);
        tablaAbonados.scrollRectToVisible(rect);
    }

    private void aplicarFiltro() {
        // The text is trimmed and lowercased with Locale.ROOT, so typing " Ab " filters on "ab".
        String criterio = txtFiltro.getText() == null
                ? ""
                : txtFiltro.getText().trim().toLowerCase(Locale.ROOT);
        // A blank criterion removes the filter so that all rows show.
        if (criterio.isEmpty()) {
            ordenador.setRowFilter(null);
            return;
        }
        ordenador.setRowFilter(new RowFilter<ModeloTablaAbonados, Integer>() {
            @Override
            public boolean include(Entry<? extends ModeloTablaAbonados, ? extends Integer> entrada) {
                // Keeps a row when any of its four columns, as returned by getValueAt, contains
                // the criterion. For example, "12" keeps rows whose number, alias, color hex or
                // event count contains 12. The count is compared through Integer.toString.
                for (int columna = 0; columna < entrada.getValueCount(); columna++) {
                    Object valor = entrada.getValue(columna);
                    if (valor != null && valor.toString().toLowerCase(Locale.ROOT).contains(criterio)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void crearNuevoAbonado() {
        // Commits any open alias edit first, as every action here does, so the model already holds
        // typed text.
        detenerEdicion();
        String numero = textoSeguro(txtNuevoNumero.getText());
        String alias = textoSeguro(txtNuevoAlias.getText());
        // Only the number is required; a blank alias is passed to the service as "".
        if (numero.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Ingrese el número o identificador del nuevo abonado.",
                    "BELDELOR - Administrador de abonados",
                    JOptionPane.WARNING_MESSAGE);
            txtNuevoNumero.requestFocusInWindow();
            return;
        }
        try {
            Abonado creado = servicioAbonados.crearAbonadoAdministrado(numero, alias);
            // Events are counted only when the service returned an id. agregarOActualizar ignores
            // a row without one.
            int cantidad = creado.getIdAbonado() == null
                    ? 0
                    : servicioAbonados.contarEventosPorAbonado(creado.getIdAbonado());
            modelo.agregarOActualizar(new FilaAbonado(creado, cantidad));
            cantidadCambiosGuardados++;
            if (creado.getIdAbonado() != null) {
                idsAbonadosAfectados.add(creado.getIdAbonado());
            }

            txtNuevoNumero.setText("");
            txtNuevoAlias.setText("");
            // The filter is cleared before selecting so the new row cannot be hidden by it;
            // otherwise seleccionarAbonado would find no view row.
            txtFiltro.setText("");
            if (creado.getIdAbonado() != null) {
                seleccionarAbonado(creado.getIdAbonado());
            }
            JOptionPane.showMessageDialog(this,
                    "Abonado creado correctamente.\n\nColor automático: " + creado.getColorMapa(),
                    "BELDELOR - Administrador de abonados",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (RuntimeException ex) {
            // An exception from either service call reaches here before the model or the counter
            // is touched, so nothing is recorded for a failed creation.
            mostrarError("No se pudo crear el abonado.", ex);
        }
    }

    private void quitarAliasSeleccionado() {
        detenerEdicion();
        List<Integer> filas = filasModeloSeleccionadas();
        if (filas.isEmpty()) {
            advertirSeleccion();
            return;
        }
        for (Integer fila : filas) {
            // Only sets the pending alias to "". Nothing is sent to the service and the counter is
            // unchanged until guardarCambiosAlias saves it.
            modelo.setValueAt("", fila, 1);
        }
    }

    private void cambiarColorSeleccionado() {
        detenerEdicion();
        List<Integer> filas = filasModeloSeleccionadas();
        // The chooser needs one starting color, so zero or several selected rows are refused.
        if (filas.size() != 1) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione un único abonado para cambiar su color.",
                    "BELDELOR - Administrador de abonados",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        FilaAbonado fila = modelo.obtenerFila(filas.get(0));
        // A row without an id cannot be sent to the service, so the method returns silently.
        if (fila == null || fila.abonado.getIdAbonado() == null) {
            return;
        }
        Color actual = colorDesdeHex(fila.abonado.getColorMapa());
        Color elegido = JColorChooser.showDialog(this, "Color del abonado", actual);
        // A null result means the user cancelled the chooser, and nothing changes.
        if (elegido == null) {
            return;
        }
        // Example: red 255, green 128 and blue 0 become "#FF8000". Alpha is not included.
        String color = String.format(Locale.ROOT,
                "#%02X%02X%02X",
                elegido.getRed(),
                elegido.getGreen(),
                elegido.getBlue());
        try {
            Abonado actualizado = servicioAbonados.cambiarColorMapa(fila.abonado.getIdAbonado(), color);
            // actualizarAbonado keeps this row's unsaved alias edit, so changing the color does
            // not discard typed text.
            fila.actualizarAbonado(actualizado);
            // filas holds model indices, which is what fireTableRowsUpdated expects.
            modelo.notificarFila(filas.get(0));
            cantidadCambiosGuardados++;
            idsAbonadosAfectados.add(actualizado.getIdAbonado());
        } catch (RuntimeException ex) {
            mostrarError("No se pudo cambiar el color del abonado.", ex);
        }
    }

    private void restablecerColorSeleccionado() {
        detenerEdicion();
        List<Integer> filas = filasModeloSeleccionadas();
        if (filas.isEmpty()) {
            advertirSeleccion();
            return;
        }
        // Counts successful resets so that both the normal path and the catch add exactly the
        // writes that happened.
        int actualizados = 0;
        try {
            // Stops at the first exception. Rows before it keep their new color and count.
            // Example: with three rows and a failure on the second, the counter grows by 1.
            for (Integer fila : filas) {
                FilaAbonado registro = modelo.obtenerFila(fila);
                if (registro == null || registro.abonado.getIdAbonado() == null) {
                    continue;
                }
                // Each selected row is a separate service call.
                Abonado actualizado = servicioAbonados.restablecerColorMapaAutomatico(registro.abonado.getIdAbonado());
                registro.actualizarAbonado(actualizado);
                modelo.notificarFila(fila);
                if (actualizado.getIdAbonado() != null) {
                    idsAbonadosAfectados.add(actualizado.getIdAbonado());
                }
                actualizados++;
            }
            cantidadCambiosGuardados += actualizados;
        } catch (RuntimeException ex) {
            cantidadCambiosGuardados += actualizados;
            mostrarError("No se pudieron restablecer todos los colores.", ex);
        }
    }

    private void eliminarAbonadosSeleccionados() {
        detenerEdicion();
        List<Integer> filas = filasModeloSeleccionadas();
        if (filas.isEmpty()) {
            advertirSeleccion();
            return;
        }
        List<Long> ids = new ArrayList<>();
        // Sums the cached per-row counts from load time, for the confirmation text only.
        int eventosRelacionados = 0;
        for (Integer fila : filas) {
            FilaAbonado registro = modelo.obtenerFila(fila);
            if (registro != null && registro.abonado.getIdAbonado() != null) {
                ids.add(registro.abonado.getIdAbonado());
                eventosRelacionados += registro.cantidadEventos;
            }
        }
        // Returns silently when no selected row had an id.
        if (ids.isEmpty()) {
            return;
        }
        int opcion = JOptionPane.showConfirmDialog(this,
                "Se retirarán " + ids.size() + " abonado(s).\n\n"
                        + "Relaciones evento-abonado a retirar: " + eventosRelacionados + ".\n"
                        + "Los eventos originales NO se eliminarán.\n"
                        + "Los que queden sin otro abonado pasarán a SIN ASIGNAR.\n\n"
                        + "¿Desea continuar?",
                "BELDELOR - Eliminar abonados",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // NO, closing the prompt, or any answer other than YES leaves everything unchanged.
        if (opcion != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            ServicioAbonados.ResultadoEliminacionAbonados resultado =
                    servicioAbonados.eliminarAbonadosAdministrados(ids);
            // Rows leave the model only after the service call returns. If it throws, the table
            // stays as it was.
            modelo.eliminarPorIds(ids);
            // Adds the count the service reports, which can be lower than ids.size(). Every
            // requested id is still recorded as affected.
            cantidadCambiosGuardados += resultado.getAbonadosEliminados();
            idsAbonadosAfectados.addAll(ids);
            if (resultado.getAbonadosEliminados() > 0) {
                requiereReconstruccionPestanas = true;
            }
            JOptionPane.showMessageDialog(this,
                    "Abonados retirados: " + resultado.getAbonadosEliminados() + "\n"
                            + "Relaciones retiradas: " + resultado.getRelacionesEliminadas() + "\n"
                            + "Eventos eliminados: 0",
                    "BELDELOR - Administrador de abonados",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (RuntimeException ex) {
            mostrarError("No se pudieron retirar los abonados seleccionados.", ex);
        }
    }

    private void guardarCambios() {
        detenerEdicion();
        // Uses the variant that reports the outcome, including when there is nothing to save.
        guardarCambiosAlias(true);
    }

    /**
     * Called with false on close, so in that case only errors are shown. Returns false only when a
     * save threw, which keeps the dialog open.
     */
    private boolean guardarCambiosAlias(boolean mostrarResultado) {
        // Pending rows are those whose current alias differs from the alias last loaded or saved.
        List<FilaAbonado> modificadas = modelo.obtenerFilasModificadas();
        if (modificadas.isEmpty()) {
            if (mostrarResultado) {
                JOptionPane.showMessageDialog(this,
                        "No hay cambios de alias para guardar.",
                        "BELDELOR - Administrador de abonados",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            return true;
        }

        int guardadas = 0;
        try {
            for (FilaAbonado fila : modificadas) {
                Abonado abonado = fila.abonado;
                // The number and observations are sent back as the row's Abonado holds them. Only
                // the alias comes from the edit.
                Abonado actualizado = servicioAbonados.actualizarDatosAbonado(
                        abonado.getIdAbonado(),
                        abonado.getNumeroMostrado(),
                        fila.aliasActual,
                        abonado.getObservaciones());
                // The order matters. actualizarAbonado runs while the row still counts as
                // modified, so it keeps the edited alias instead of reading it from the returned
                // object. confirmarAliasGuardado then makes that alias the new baseline and writes
                // it into the object.
                fila.actualizarAbonado(actualizado);
                fila.confirmarAliasGuardado();
                if (actualizado.getIdAbonado() != null) {
                    idsAbonadosAfectados.add(actualizado.getIdAbonado());
                }
                guardadas++;
            }
            cantidadCambiosGuardados += guardadas;
            // One full refresh after the loop covers every saved row.
            modelo.fireTableDataChanged();
            if (mostrarResultado) {
                JOptionPane.showMessageDialog(this,
                        "Alias actualizados: " + guardadas + ".",
                        "BELDELOR - Administrador de abonados",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            return true;
        } catch (RuntimeException ex) {
            // Rows saved before the failure are already confirmed and no longer pending. The
            // failing row and any later ones stay pending, so a retry sends only those.
            cantidadCambiosGuardados += guardadas;
            mostrarError("No se pudieron guardar todos los cambios de alias.\n\n"
                    + "Alias actualizados antes del error: " + guardadas, ex);
            return false;
        }
    }

    private void cerrarDialogo() {
        detenerEdicion();
        // Only alias edits count as pending, because every other action has already reached the
        // service.
        if (modelo.tieneCambiosPendientes()) {
            int opcion = JOptionPane.showConfirmDialog(this,
                    "Hay cambios de alias sin guardar.\n\n"
                            + "¿Desea guardarlos antes de cerrar?",
                    "BELDELOR - Cambios pendientes",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Cancel, or dismissing the prompt, keeps the dialog open with the edits.
            if (opcion == JOptionPane.CANCEL_OPTION || opcion == JOptionPane.CLOSED_OPTION) {
                return;
            }
            // YES closes only when every alias saved. NO falls through to dispose, which drops the
            // unsaved edits.
            if (opcion == JOptionPane.YES_OPTION && !guardarCambiosAlias(false)) {
                return;
            }
        }
        dispose();
    }

    private List<Integer> filasModeloSeleccionadas() {
        // The result is in view indices, which differ from model indices once a filter or sort
        // applies.
        int[] filasVista = tablaAbonados.getSelectedRows();
        if (filasVista == null || filasVista.length == 0) {
            return Collections.emptyList();
        }
        List<Integer> filas = new ArrayList<>();
        for (int filaVista : filasVista) {
            // Example: view rows [3, 0] that map to model rows 7 and 2 give [2, 7]. Repeated
            // indices are kept once, and the list is sorted ascending.
            int filaModelo = tablaAbonados.convertRowIndexToModel(filaVista);
            if (!filas.contains(filaModelo)) {
                filas.add(filaModelo);
            }
        }
        Collections.sort(filas);
        return filas;
    }

    private void detenerEdicion() {
        // stopCellEditing commits the editor text through setValueAt. Without this call, text
        // still in the editor would neither count as pending nor be saved.
        if (tablaAbonados.isEditing() && tablaAbonados.getCellEditor() != null) {
            tablaAbonados.getCellEditor().stopCellEditing();
        }
    }

    private void advertirSeleccion() {
        JOptionPane.showMessageDialog(this,
                "Seleccione al menos un abonado.",
                "BELDELOR - Administrador de abonados",
                JOptionPane.WARNING_MESSAGE);
    }

    private void mostrarError(String encabezado, Throwable error) {
        JOptionPane.showMessageDialog(this,
                encabezado + "\n\nDetalle: " + mensajeSeguro(error),
                "BELDELOR - Error",
                JOptionPane.ERROR_MESSAGE);
    }

    private String mensajeSeguro(Throwable error) {
        // A null error or message, or one that is only whitespace, gets the fixed fallback text.
        if (error == null || error.getMessage() == null || error.getMessage().trim().isEmpty()) {
            return "Error no especificado.";
        }
        return error.getMessage().trim();
    }

    /**
     * Used only to give the color chooser its starting color.
     */
    private Color colorDesdeHex(String valor) {
        String normalizado = Abonado.normalizarColorMapa(valor);
        // When the stored value does not normalize to a non-empty string, a generated color for
        // the same input is used instead.
        if (normalizado.isEmpty()) {
            normalizado = Abonado.generarColorAutomatico(valor);
        }
        // Skips the first character and parses the rest as hex. For example, "#FF8000" gives
        // Color(255, 128, 0).
        return new Color(Integer.parseInt(normalizado.substring(1), 16));
    }

    private static String textoSeguro(String valor) {
        // Null becomes "" and surrounding spaces are removed. The alias comparisons in FilaAbonado
        // rely on both sides passing through this or through setValueAt's trim.
        return valor == null ? "" : valor.trim();
    }

    /**
     * Resultado de la administración completa de abonados.
     *
     * <p>Incluye la cantidad de cambios guardados, los abonados afectados y si
     * hubo bajas que exigen reconstruir las pestañas.</p>
     */
    public static final class ResultadoAdministracion {
        private final int cantidadCambiosGuardados;
        private final Set<Long> idsAbonadosAfectados;
        private final boolean requiereReconstruccionPestanas;

        private ResultadoAdministracion(int cantidadCambiosGuardados,
                                        Set<Long> idsAbonadosAfectados,
                                        boolean requiereReconstruccionPestanas) {
            // A negative count is clamped to 0.
            this.cantidadCambiosGuardados = Math.max(0, cantidadCambiosGuardados);
            // Copied into an unmodifiable LinkedHashSet, so later changes to the dialog's set do
            // not reach the caller and first-touch order is kept.
            this.idsAbonadosAfectados = idsAbonadosAfectados == null
                    ? Collections.emptySet()
                    : Collections.unmodifiableSet(new LinkedHashSet<>(idsAbonadosAfectados));
            this.requiereReconstruccionPestanas = requiereReconstruccionPestanas;
        }

        public int getCantidadCambiosGuardados() {
            return cantidadCambiosGuardados;
        }

        public Set<Long> getIdsAbonadosAfectados() {
            return idsAbonadosAfectados;
        }

        public boolean isRequiereReconstruccionPestanas() {
            return requiereReconstruccionPestanas;
        }

        /**
         * True only when at least one write was counted. A session that touched ids but reported
         * zero removals returns false.
         */
        public boolean hayCambios() {
            return cantidadCambiosGuardados > 0;
        }
    }


    /**
     * One table row: the subscriber as last returned by the service, its cached event count, and
     * its alias before and after editing.
     */
    private static final class FilaAbonado {
        private Abonado abonado;
        private final int cantidadEventos;
        /**
         * Baseline for change detection. It is set on load and whenever the row is refreshed while
         * unmodified or saved.
         */
        private String aliasOriginal;
        private String aliasActual;

        /**
         * abonado must not be null, because its alias is read immediately.
         */
        private FilaAbonado(Abonado abonado, int cantidadEventos) {
            this.abonado = abonado;
            // A negative count is shown as 0.
            this.cantidadEventos = Math.max(0, cantidadEventos);
            this.aliasOriginal = textoSeguro(abonado.getAlias());
            this.aliasActual = aliasOriginal;
        }

        private boolean estaModificada() {
            // Both sides are trimmed strings. Typing "Ana " over "Ana" is therefore not a change,
            // since setValueAt trims it first.
            return !aliasOriginal.equals(aliasActual);
        }

        private void confirmarAliasGuardado() {
            aliasOriginal = aliasActual;
            // Also writes the alias into the held Abonado, so later saves send a consistent
            // object.
            abonado.setAlias(aliasActual);
        }

        private void actualizarAbonado(Abonado actualizado) {
            // A null service result leaves the row untouched.
            if (actualizado == null) {
                return;
            }
            this.abonado = actualizado;
            // A row with an unsaved alias edit keeps the user's text. Otherwise both alias fields
            // follow the refreshed object.
            if (!estaModificada()) {
                aliasOriginal = textoSeguro(actualizado.getAlias());
                aliasActual = aliasOriginal;
            }
        }

        private String etiquetaOrden() {
            String alias = textoSeguro(aliasActual);
            // Sort key: the alias, or the displayed number when the alias is blank.
            return alias.isEmpty() ? textoSeguro(abonado.getNumeroMostrado()) : alias;
        }
    }

    /**
     * Table model over the FilaAbonado list. Column 1, the alias, is the only editable column, and
     * column 3 holds Integer counts.
     */
    private static final class ModeloTablaAbonados extends AbstractTableModel {
        private static final String[] COLUMNAS = {
                "N.º de abonado",
                "Alias descriptivo",
                "Color",
                "Eventos"
        };

        /**
         * Kept in etiquetaOrden order on load and on insert. Alias edits and saves do not re-sort
         * it.
         */
        private final List<FilaAbonado> filas = new ArrayList<>();

        private void reemplazarFilas(List<FilaAbonado> nuevasFilas) {
            filas.clear();
            if (nuevasFilas != null) {
                filas.addAll(nuevasFilas);
            }
            fireTableDataChanged();
        }

        private void agregarOActualizar(FilaAbonado nueva) {
            if (nueva == null || nueva.abonado.getIdAbonado() == null) {
                return;
            }
            int existente = buscarFilaPorId(nueva.abonado.getIdAbonado());
            if (existente >= 0) {
                // An existing id is replaced in place and keeps its position.
                filas.set(existente, nueva);
                fireTableRowsUpdated(existente, existente);
                return;
            }
            filas.add(nueva);
            // Appending and re-sorting can shift the index of every row, hence the full
            // data-changed event instead of a row insert.
            filas.sort(Comparator.comparing(FilaAbonado::etiquetaOrden,
                    String.CASE_INSENSITIVE_ORDER));
            fireTableDataChanged();
        }

        private void eliminarPorIds(List<Long> ids) {
            if (ids == null || ids.isEmpty()) {
                return;
            }
            // ids.contains compares the ids by equals.
            filas.removeIf(fila -> fila != null
                    && fila.abonado != null
                    && fila.abonado.getIdAbonado() != null
                    && ids.contains(fila.abonado.getIdAbonado()));
            fireTableDataChanged();
        }

        private int buscarFilaPorId(long idAbonado) {
            for (int i = 0; i < filas.size(); i++) {
                FilaAbonado fila = filas.get(i);
                // The null check must come first, because comparing the id with the primitive
                // parameter unboxes it.
                if (fila != null
                        && fila.abonado != null
                        && fila.abonado.getIdAbonado() != null
                        && fila.abonado.getIdAbonado() == idAbonado) {
                    return i;
                }
            }
            return -1;
        }

        private FilaAbonado obtenerFila(int fila) {
            // An index out of range returns null instead of throwing.
            return fila >= 0 && fila < filas.size() ? filas.get(fila) : null;
        }

        private List<FilaAbonado> obtenerFilasModificadas() {
            List<FilaAbonado> resultado = new ArrayList<>();
            for (FilaAbonado fila : filas) {
                if (fila != null && fila.estaModificada()) {
                    resultado.add(fila);
                }
            }
            return resultado;
        }

        private boolean tieneCambiosPendientes() {
            // Scans every row on each call.
            return !obtenerFilasModificadas().isEmpty();
        }

        private void notificarFila(int fila) {
            if (fila >= 0 && fila < filas.size()) {
                fireTableRowsUpdated(fila, fila);
            }
        }

        @Override
        public int getRowCount() {
            return filas.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNAS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNAS[column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Declaring Integer lets the sorter order event counts numerically, so 2 comes before
            // 10; as text, 10 would sort first.
            return columnIndex == 3 ? Integer.class : String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the alias column is editable.
            return columnIndex == 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            FilaAbonado fila = filas.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return textoSeguro(fila.abonado.getNumeroMostrado());
                case 1:
                    // Already trimmed, either at construction or in setValueAt.
                    return fila.aliasActual;
                case 2:
                    return textoSeguro(fila.abonado.getColorMapa());
                case 3:
                    return fila.cantidadEventos;
                default:
                    return "";
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Writes to any column other than the alias are ignored.
            if (columnIndex != 1) {
                return;
            }
            FilaAbonado fila = filas.get(rowIndex);
            // Trimmed, so an entry of only spaces clears the alias.
            fila.aliasActual = aValue == null ? "" : aValue.toString().trim();
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        lblDescripcion = new JLabel();
        panelFiltro = new JPanel();
        lblBuscar = new JLabel();
        txtFiltro = new JTextField();
        scrollAbonados = new JScrollPane();
        tablaAbonados = new JTable();
        panelAlta = new JPanel();
        lblNuevoNumero = new JLabel();
        txtNuevoNumero = new JTextField();
        lblNuevoAlias = new JLabel();
        txtNuevoAlias = new JTextField();
        btnCrearAbonado = new JButton();
        panelAcciones = new JPanel();
        btnQuitarAlias = new JButton();
        btnCambiarColor = new JButton();
        btnRestablecerColor = new JButton();
        btnEliminarAbonado = new JButton();
        btnGuardar = new JButton();
        btnCerrar = new JButton();

        // The close button does nothing by itself. The listener from instalarControlCierre decides
        // whether the dialog closes.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("BELDELOR - Administrador de abonados");
        setMinimumSize(new Dimension(900, 560));
        setModal(true);

        lblDescripcion.setText("Administre abonados, alias descriptivos y colores. Al retirar un abonado no se eliminan eventos: los que queden sin relaciones pasan a SIN ASIGNAR.");

        lblBuscar.setText("Buscar:");

        GroupLayout panelFiltroLayout = new GroupLayout(panelFiltro);
        panelFiltro.setLayout(panelFiltroLayout);
        panelFiltroLayout.setHorizontalGroup(
                panelFiltroLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelFiltroLayout.createSequentialGroup()
                                .addComponent(lblBuscar)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txtFiltro, GroupLayout.PREFERRED_SIZE, 260, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        panelFiltroLayout.setVerticalGroup(
                panelFiltroLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelFiltroLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblBuscar)
                                .addComponent(txtFiltro, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
        );

        // A placeholder model with the same four columns, replaced before any row is loaded.
        tablaAbonados.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
                "N.º de abonado",
                "Alias descriptivo",
                "Color",
                "Eventos"
        }) {
            Class[] types = new Class[]{String.class, String.class, String.class, Integer.class};
            boolean[] canEdit = new boolean[]{false, true, false, false};

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // Disabled so that the sorter installed in configurarComportamientoTabla is the only one.
        tablaAbonados.setAutoCreateRowSorter(false);
        tablaAbonados.setFillsViewportHeight(true);
        tablaAbonados.setRowHeight(24);
        // Multiple selection feeds filasModeloSeleccionadas. Changing a color still requires
        // exactly one row.
        tablaAbonados.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tablaAbonados.setColumnSelectionAllowed(false);
        tablaAbonados.setRowSelectionAllowed(true);
        // Keeps view column positions equal to model indices, which the per-column setup relies
        // on.
        tablaAbonados.getTableHeader().setReorderingAllowed(false);
        scrollAbonados.setViewportView(tablaAbonados);

        panelAlta.setBorder(BorderFactory.createTitledBorder("NUEVO ABONADO"));

        lblNuevoNumero.setText("Número / identificador:");

        lblNuevoAlias.setText("Alias descriptivo:");

        btnCrearAbonado.setText("CREAR ABONADO");
        btnCrearAbonado.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCrearAbonadoActionPerformed(evt);
            }
        });

        GroupLayout panelAltaLayout = new GroupLayout(panelAlta);
        panelAlta.setLayout(panelAltaLayout);
        panelAltaLayout.setHorizontalGroup(
                panelAltaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelAltaLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblNuevoNumero)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txtNuevoNumero, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(lblNuevoAlias)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txtNuevoAlias, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addComponent(btnCrearAbonado)
                                .addContainerGap())
        );
        panelAltaLayout.setVerticalGroup(
                panelAltaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelAltaLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelAltaLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblNuevoNumero)
                                        .addComponent(txtNuevoNumero, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblNuevoAlias)
                                        .addComponent(txtNuevoAlias, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnCrearAbonado, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        btnQuitarAlias.setText("QUITAR ALIAS");
        btnQuitarAlias.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnQuitarAliasActionPerformed(evt);
            }
        });

        btnCambiarColor.setText("CAMBIAR COLOR...");
        btnCambiarColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCambiarColorActionPerformed(evt);
            }
        });

        btnRestablecerColor.setText("COLOR AUTOMÁTICO");
        btnRestablecerColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnRestablecerColorActionPerformed(evt);
            }
        });

        btnEliminarAbonado.setText("ELIMINAR ABONADO");
        btnEliminarAbonado.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnEliminarAbonadoActionPerformed(evt);
            }
        });

        btnGuardar.setText("GUARDAR CAMBIOS");
        btnGuardar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnGuardarActionPerformed(evt);
            }
        });

        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCerrarActionPerformed(evt);
            }
        });

        GroupLayout panelAccionesLayout = new GroupLayout(panelAcciones);
        panelAcciones.setLayout(panelAccionesLayout);
        panelAccionesLayout.setHorizontalGroup(
                panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelAccionesLayout.createSequentialGroup()
                                .addComponent(btnQuitarAlias)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnCambiarColor)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnRestablecerColor)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnEliminarAbonado)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 40, Short.MAX_VALUE)
                                .addComponent(btnGuardar)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnCerrar))
        );
        panelAccionesLayout.setVerticalGroup(
                panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnQuitarAlias, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnCambiarColor, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnRestablecerColor, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnEliminarAbonado, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnGuardar, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnCerrar, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(lblDescripcion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(panelFiltro, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(scrollAbonados)
                                        .addComponent(panelAlta, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(panelAcciones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGap(12, 12, 12))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addComponent(lblDescripcion)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelFiltro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(scrollAbonados, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelAlta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelAcciones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(12, 12, 12))
        );

        // Sizes the dialog to its preferred layout, bounded below by the minimum size set above.
        pack();
    }

    /**
     * Each button handler below only forwards to the matching action method.
     */
    private void btnCrearAbonadoActionPerformed(ActionEvent evt) {
        crearNuevoAbonado();
    }

    private void btnQuitarAliasActionPerformed(ActionEvent evt) {
        quitarAliasSeleccionado();
    }

    private void btnCambiarColorActionPerformed(ActionEvent evt) {
        cambiarColorSeleccionado();
    }

    private void btnRestablecerColorActionPerformed(ActionEvent evt) {
        restablecerColorSeleccionado();
    }

    private void btnEliminarAbonadoActionPerformed(ActionEvent evt) {
        eliminarAbonadosSeleccionados();
    }

    private void btnGuardarActionPerformed(ActionEvent evt) {
        guardarCambios();
    }

    private void btnCerrarActionPerformed(ActionEvent evt) {
        cerrarDialogo();
    }

    /**
     * All of these are assigned in initComponents, which the constructor runs before anything else
     * uses them.
     */
    private JButton btnCambiarColor;
    private JButton btnCerrar;
    private JButton btnCrearAbonado;
    private JButton btnEliminarAbonado;
    private JButton btnGuardar;
    private JButton btnQuitarAlias;
    private JButton btnRestablecerColor;
    private JLabel lblBuscar;
    private JLabel lblDescripcion;
    private JLabel lblNuevoAlias;
    private JLabel lblNuevoNumero;
    private JPanel panelAcciones;
    private JPanel panelAlta;
    private JPanel panelFiltro;
    private JScrollPane scrollAbonados;
    private JTable tablaAbonados;
    private JTextField txtFiltro;
    private JTextField txtNuevoAlias;
    private JTextField txtNuevoNumero;

    /**
     * Centers the text and draws the color column's value in its own color, or a dash when the
     * value does not normalize.
     */
    private static final class RenderColorAbonado extends DefaultTableCellRenderer {
        private RenderColorAbonado() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            // The superclass applies the selection colors and focus border. Its text, the raw
            // value, is overwritten below.
            Component componente = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
            String color = Abonado.normalizarColorMapa(value == null ? "" : value.toString());
            if (color.isEmpty()) {
                // On a DefaultTableCellRenderer, setForeground also stores the color as the
                // unselected foreground, and one instance paints every cell in the column.
                // Restoring the table color here keeps an earlier row's color from tinting the
                // dash.
                setText("—");
                if (!isSelected) {
                    setForeground(table.getForeground());
                }
                return componente;
            }
            // Shows a square glyph before the normalized hex value, drawn in the foreground color
            // set next.
            setText("■  " + color);
            try {
                // The color is applied even on selected rows, replacing the selection foreground
                // for this cell.
                setForeground(new Color(Integer.parseInt(color.substring(1), 16)));
            } catch (RuntimeException ex) {
                // If parsing fails, an unselected cell falls back to the table's own foreground.
                if (!isSelected) {
                    setForeground(table.getForeground());
                }
            }
            return componente;
        }
    }
}
