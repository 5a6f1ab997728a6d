/*
 * Builds and maintains the Swing tables that show cell events in a fixed 17-column layout, where
 * column 0 holds the order number. crearTablaLecturaDesde clones a reference table into a
 * read-only one, and sincronizarEstructuraVisual and aplicarRenderBeldelor keep headers, widths,
 * fonts and the shared renderer aligned between tables. The row methods add, update, remove and
 * renumber rows through a DefaultTableModel, delegating to ModeloTablaEventosBeldelor when the
 * model is of that type. Order numbers come from the rows in the model, or from the eventos_celda
 * table in SQLite when the model is the paginated one. The class holds no fields, so all state
 * lives in the tables and models passed in.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Herramientas.CellRender;

import Modelo.ModeloTablaEventosBeldelor;
import Modelo.ModeloTablaEventosBeldelorPaginado;

import java.awt.Cursor;
import java.awt.Dimension;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.SoftBevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Contrato visual vigente del módulo BELDELOR Data.
 *
 * <p>La aplicación trabaja con 17 columnas visibles.
 */
public class ServicioTabla {

    /**
     * Validates the reference first, so a null table or one without 17 columns fails with
     * IllegalArgumentException before anything is built. The new table starts with an empty
     * ModeloTablaEventosBeldelor whose column names are the reference's header values in view
     * order.
     */
    public JTable crearTablaLecturaDesde(JTable tablaReferencia) {
        validarTablaBeldelor(tablaReferencia, "tablaReferencia");

        Object[] encabezados = obtenerEncabezadosVisibles(tablaReferencia);
        DefaultTableModel modelo = new ModeloTablaEventosBeldelor(encabezados);

        // The anonymous subclass makes every cell read-only at the view level, whatever the model
        // itself allows.
        JTable tabla = new JTable(modelo) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        tabla.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        tabla.setFont(tablaReferencia.getFont());
        tabla.setRowHeight(tablaReferencia.getRowHeight());
        // AUTO_RESIZE_OFF keeps the per-column widths copied below instead of stretching columns
        // to fill the viewport.
        tabla.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tabla.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        tabla.setFocusable(false);
        tabla.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tabla.getTableHeader().setReorderingAllowed(false);

        // This requires both tables to have 17 columns, which holds because the new model was
        // built from the reference's own headers.
        sincronizarEstructuraVisual(tablaReferencia, tabla);
        aplicarRenderBeldelor(tabla);
        return tabla;
    }

    /**
     * Pairs columns by their position in each column model, so both tables must list columns in
     * the same view order for the copy to line up. Both tables must be non-null with exactly 17
     * columns, otherwise IllegalArgumentException is thrown.
     */
    public void sincronizarEstructuraVisual(JTable tablaReferencia, JTable tablaDestino) {
        validarTablaBeldelor(tablaReferencia, "tablaReferencia");
        validarTablaBeldelor(tablaDestino, "tablaDestino");

        if (tablaReferencia.getColumnCount() != tablaDestino.getColumnCount()) {
            throw new IllegalArgumentException("Las tablas deben tener la misma cantidad de columnas.");
        }

        TableColumnModel origen = tablaReferencia.getColumnModel();
        TableColumnModel destino = tablaDestino.getColumnModel();

        for (int i = 0; i < origen.getColumnCount(); i++) {
            TableColumn columnaOrigen = origen.getColumn(i);
            TableColumn columnaDestino = destino.getColumn(i);
            columnaDestino.setHeaderValue(columnaOrigen.getHeaderValue());
            // Min, preferred and max widths are set in that order; TableColumn clamps a preferred
            // width to the min and max that are current at the moment of the call.
            columnaDestino.setMinWidth(columnaOrigen.getMinWidth());
            columnaDestino.setPreferredWidth(columnaOrigen.getPreferredWidth());
            columnaDestino.setMaxWidth(columnaOrigen.getMaxWidth());
            columnaDestino.setResizable(columnaOrigen.getResizable());
        }

        JTableHeader headerOrigen = tablaReferencia.getTableHeader();
        JTableHeader headerDestino = tablaDestino.getTableHeader();
        if (headerOrigen != null && headerDestino != null) {
            headerDestino.setFont(headerOrigen.getFont());
            // A new Dimension is built so the destination header gets its own instance rather than
            // the one returned by the source header.
            Dimension medidaOrigen = headerOrigen.getPreferredSize();
            if (medidaOrigen != null) {
                headerDestino.setPreferredSize(new Dimension(medidaOrigen.width, medidaOrigen.height));
            }
            // revalidate and repaint make the header pick up the new font and size on screen.
            headerDestino.revalidate();
            headerDestino.repaint();
        }

        tablaDestino.setFont(tablaReferencia.getFont());
        tablaDestino.setRowHeight(tablaReferencia.getRowHeight());
        // Installs the shared renderer so the destination gets the same cell alignment as the
        // reference.
        aplicarRenderBeldelor(tablaDestino);
    }

    /**
     * Each call builds a fresh CellRender and installs it on every column the table has, by
     * position in the column model; a null table is ignored.
     */
    public void aplicarRenderBeldelor(JTable tabla) {
        if (tabla == null) {
            return;
        }

        Set<Integer> columnasCentradas = new HashSet<>();
        // These indices assume the 17-column layout checked by validarTablaBeldelor; only columns
        // 1, 2, 4 and 5 are left out of the centered set. One CellRender instance serves every
        // column.
        int[] indices = {0, 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        for (int indice : indices) {
            columnasCentradas.add(indice);
        }

        CellRender render = new CellRender(columnasCentradas);
        for (int columna = 0; columna < tabla.getColumnCount(); columna++) {
            tabla.getColumnModel().getColumn(columna).setCellRenderer(render);
        }
        // Repaints so cells already on screen are drawn with the new renderer.
        tabla.repaint();
    }

    /**
     * Reads header values in view order, so a reordered reference yields headers in the displayed
     * order rather than the model order.
     */
    private Object[] obtenerEncabezadosVisibles(JTable tabla) {
        Object[] encabezados = new Object[tabla.getColumnCount()];
        for (int i = 0; i < encabezados.length; i++) {
            encabezados[i] = tabla.getColumnModel().getColumn(i).getHeaderValue();
        }
        return encabezados;
    }

    private void validarTablaBeldelor(JTable tabla, String nombre) {
        if (tabla == null) {
            throw new IllegalArgumentException(nombre + " no puede ser nula.");
        }
        // getColumnCount counts the column model, so a table with hidden or removed columns fails
        // this check even if its model has 17 columns.
        int cantidadEsperada = 17;
        if (tabla.getColumnCount() != cantidadEsperada) {
            throw new IllegalArgumentException(
                nombre + " debe tener exactamente " + cantidadEsperada + " columnas."
            );
        }
    }

    /**
     * Null tables are ignored; otherwise the model must be a DefaultTableModel or the cast throws
     * ClassCastException. ModeloTablaEventosBeldelor clears through its own limpiarFilas, and any
     * other DefaultTableModel drops all rows with setRowCount(0).
     */
    public void limpiarTabla(JTable tabla) {
        if (tabla == null) {
            return;
        }

        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        if (modelo instanceof ModeloTablaEventosBeldelor) {
            ((ModeloTablaEventosBeldelor) modelo).limpiarFilas();
        } else {
            modelo.setRowCount(0);
        }
    }

    /**
     * Writes 1..n into column 0 in model row order, so rows whose orders were 5, 9 and 12 end up
     * as 1, 2 and 3.
     */
    public void reenumerarTabla(JTable tabla) {
        if (tabla == null) {
            return;
        }

        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        // Paginated models keep their stored order values untouched.
        if (modelo instanceof ModeloTablaEventosBeldelorPaginado) {
            return;
        }

        for (int i = 0; i < modelo.getRowCount(); i++) {
            modelo.setValueAt(i + 1, i, 0);
        }
    }

    /**
     * Returns one more than the largest order found in column 0, or 1 when the table is null or
     * empty. Example: column 0 holding 3, "7" and "x" parses to 3, 7 and null, so max is 7 and the
     * result is 8; if no value parses, max stays 0 and the result is 1.
     */
    public int obtenerSiguienteOrden(JTable tabla) {
        if (tabla == null) {
            return 1;
        }

        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();

        // For a paginated model the next order comes from the whole eventos_celda table, not from
        // the rows held in the model.
        if (modelo instanceof ModeloTablaEventosBeldelorPaginado) {
            return obtenerSiguienteOrdenDesdeBase();
        }

        if (modelo.getRowCount() == 0) {
            return 1;
        }

        int max = 0;
        for (int i = 0; i < modelo.getRowCount(); i++) {
            Object valor = modelo.getValueAt(i, 0);
            Integer orden = parseEnteroSeguro(valor);
            if (orden != null && orden > max) {
                max = orden;
            }
        }
        return max + 1;
    }

    /**
     * COALESCE turns the NULL maximum of an empty table into 0, so the first order is 1. Math.max
     * keeps the result at least 1 even if stored orders are zero or negative, and reading a long
     * lets values past Integer.MAX_VALUE be detected before the narrowing cast.
     */
    private int obtenerSiguienteOrdenDesdeBase() {
        String sql = "SELECT COALESCE(MAX(orden), 0) + 1 FROM eventos_celda;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                long siguiente = Math.max(1L, rs.getLong(1));
                if (siguiente > Integer.MAX_VALUE) {
                    throw new IllegalStateException(
                        "La numeración de eventos excede el rango admitido por BELDELOR."
                    );
                }
                return (int) siguiente;
            }
            return 1;
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo obtener el siguiente orden desde la Base de Datos.", ex);
        }
    }

    /**
     * filaModelo is a model index, not a view index, so callers must convert from a sorted or
     * filtered view first. A null table, a null cell or any exception such as an out-of-range
     * index all give an empty string; other values come back as trimmed text.
     */
    public String obtenerValor(JTable tabla, int filaModelo, int columna) {
        try {
            if (tabla == null) {
                return "";
            }
            Object valor = tabla.getModel().getValueAt(filaModelo, columna);
            return valor == null ? "" : valor.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    public void agregarFila(
        JTable tabla,
        Object orden,
        Object idCelda,
        Object calle,
        Object nro,
        Object localidad,
        Object provincia,
        Object latitud,
        Object longitud,
        Object azimut,
        Object radioCobertura,
        Object apertura,
        Object empresa,
        Object expediente,
        Object origen,
        Object destino,
        Object inicio,
        Object fin
    ) {
        // Delegates to the full overload with an empty operation mode.
        agregarFila(
            tabla,
            orden,
            idCelda,
            calle,
            nro,
            localidad,
            provincia,
            latitud,
            longitud,
            azimut,
            radioCobertura,
            apertura,
            empresa,
            expediente,
            origen,
            destino,
            inicio,
            fin,
            ""
        );
    }

    public void agregarFila(
        JTable tabla,
        Object orden,
        Object idCelda,
        Object calle,
        Object nro,
        Object localidad,
        Object provincia,
        Object latitud,
        Object longitud,
        Object azimut,
        Object radioCobertura,
        Object apertura,
        Object empresa,
        Object expediente,
        Object origen,
        Object destino,
        Object inicio,
        Object fin,
        String modoOperacion
    ) {
        // Null tables are ignored; a model that is not a DefaultTableModel makes the cast below
        // throw ClassCastException.
        if (tabla == null) {
            return;
        }

        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        // Values are placed in the 17-column order, with null arguments stored as empty strings.
        Object[] valores = {
            valor(orden), valor(idCelda), valor(calle), valor(nro),
            valor(localidad), valor(provincia), valor(latitud), valor(longitud),
            valor(azimut), valor(radioCobertura), valor(apertura), valor(empresa),
            valor(expediente), valor(origen), valor(destino), valor(inicio), valor(fin)
        };

        // ModeloTablaEventosBeldelor receives the row with a null row id and the given mode; any
        // other DefaultTableModel gets a plain addRow, which does not use the mode.
        if (modelo instanceof ModeloTablaEventosBeldelor) {
            ((ModeloTablaEventosBeldelor) modelo).agregarFilaConIdYModo(null, modoOperacion, valores);
        } else {
            modelo.addRow(valores);
        }
    }

    /**
     * Null tables and out-of-range indices are ignored. After removal the order column is
     * renumbered so it stays 1..n without gaps, except on paginated models.
     */
    public void eliminarFilaModelo(JTable tabla, int filaModelo) {
        if (tabla == null) {
            return;
        }

        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        if (filaModelo < 0 || filaModelo >= modelo.getRowCount()) {
            return;
        }

        modelo.removeRow(filaModelo);
        reenumerarTabla(tabla);
    }

    public void actualizarFilaModelo(
        JTable tabla,
        int filaModelo,
        Object idCelda,
        Object calle,
        Object nro,
        Object localidad,
        Object provincia,
        Object latitud,
        Object longitud,
        Object azimut,
        Object radioCobertura,
        Object apertura,
        Object empresa,
        Object expediente,
        Object origen,
        Object destino,
        Object inicio,
        Object fin
    ) {
        // Writes columns 1 to 16 and never column 0, so the row keeps its order number. Null
        // tables and out-of-range rows are ignored, nulls are stored as empty strings, and each
        // cell is a separate setValueAt call on the model.
        if (tabla == null) {
            return;
        }
        if (filaModelo < 0 || filaModelo >= tabla.getModel().getRowCount()) {
            return;
        }

        tabla.getModel().setValueAt(valor(idCelda), filaModelo, 1);
        tabla.getModel().setValueAt(valor(calle), filaModelo, 2);
        tabla.getModel().setValueAt(valor(nro), filaModelo, 3);
        tabla.getModel().setValueAt(valor(localidad), filaModelo, 4);
        tabla.getModel().setValueAt(valor(provincia), filaModelo, 5);
        tabla.getModel().setValueAt(valor(latitud), filaModelo, 6);
        tabla.getModel().setValueAt(valor(longitud), filaModelo, 7);
        tabla.getModel().setValueAt(valor(azimut), filaModelo, 8);
        tabla.getModel().setValueAt(valor(radioCobertura), filaModelo, 9);
        tabla.getModel().setValueAt(valor(apertura), filaModelo, 10);
        tabla.getModel().setValueAt(valor(empresa), filaModelo, 11);
        tabla.getModel().setValueAt(valor(expediente), filaModelo, 12);
        tabla.getModel().setValueAt(valor(origen), filaModelo, 13);
        tabla.getModel().setValueAt(valor(destino), filaModelo, 14);
        tabla.getModel().setValueAt(valor(inicio), filaModelo, 15);
        tabla.getModel().setValueAt(valor(fin), filaModelo, 16);
    }

    /**
     * Converts a cell value to an int or returns null. Numeric boxes are narrowed by intValue,
     * which truncates toward zero, so 7.9 gives 7.
     */
    public Integer parseEnteroSeguro(Object valor) {
        if (valor == null) {
            return null;
        }
        try {
            if (valor instanceof Integer) {
                return (Integer) valor;
            }
            if (valor instanceof Long) {
                return ((Long) valor).intValue();
            }
            if (valor instanceof Double) {
                return ((Double) valor).intValue();
            }
            if (valor instanceof Float) {
                return ((Float) valor).intValue();
            }

            String texto = valor.toString().trim();
            if (texto.isEmpty()) {
                return null;
            }
            // On the text path a comma counts as the decimal mark and everything from the first
            // point on is dropped, then every character other than a digit or minus is removed.
            // Example: " 12,7 km" becomes "12.7 km", then "12", giving 12; "-3.5" gives -3; "abc"
            // ends up empty and returns null.
            texto = texto.replace(",", ".");
            if (texto.contains(".")) {
                texto = texto.substring(0, texto.indexOf("."));
            }
            texto = texto.replaceAll("[^0-9\\-]", "");
            if (texto.isEmpty() || texto.equals("-")) {
                return null;
            }
            // A text whose minus is not leading, such as "1-2", or a number beyond int range makes
            // parseInt throw, and the catch turns that into null.
            return Integer.parseInt(texto);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns null into an empty string so cells written through it are never null.
     */
    private Object valor(Object valor) {
        return valor == null ? "" : valor;
    }
}
