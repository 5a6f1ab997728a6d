package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Modelo no editable desde la vista y con metadatos paralelos.
 *
 * idsEventos y modosOperacion se mueven con las mismas operaciones que el
 * vector visible de DefaultTableModel para que la fila de la tabla, el evento
 * de negocio y el modo operativo permanezcan alineados. El método sin modo
 * usa vacío.
 */
public class ModeloTablaEventosBeldelor extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    /** Identificadores paralelos al orden visible del modelo. null = sin identidad explícita. */
    private List<Integer> idsEventos;

    /** Modo operativo normalizado paralelo al orden visible del modelo. */
    private List<String> modosOperacion;

    public ModeloTablaEventosBeldelor(Object[] encabezados) {
        super(new Object[0][encabezados == null ? 0 : encabezados.length],
                encabezados == null ? new Object[0] : encabezados);
        // The lists have no field initializers, because those would run after the super
        // constructor. They are created here instead, and each method checks them again in case
        // one runs during that constructor.
        asegurarMetadatos();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Cells are never editable, so the view cannot change a row without going through the
        // model's methods.
        return false;
    }

    @Override
    public void insertRow(int row, Vector<?> rowData) {
        super.insertRow(row, rowData);
        asegurarMetadatos();
        idsEventos.add(row, null);
        modosOperacion.add(row, "");
    }

    @Override
    public void removeRow(int row) {
        super.removeRow(row);
        asegurarMetadatos();
        if (row >= 0 && row < idsEventos.size()) {
            idsEventos.remove(row);
        }
        if (row >= 0 && row < modosOperacion.size()) {
            modosOperacion.remove(row);
        }
    }

    @Override
    public void setRowCount(int rowCount) {
        // Negative counts become 0, so the rows and both lists are emptied instead of the call
        // failing.
        int cantidadSegura = Math.max(0, rowCount);
        super.setRowCount(cantidadSegura);
        asegurarMetadatos();
        ajustarTamano(idsEventos, cantidadSegura, null);
        ajustarTamano(modosOperacion, cantidadSegura, "");
    }

    /**
     * Agrega una fila con identidad y modo vacío.
     */
    public void agregarFilaConId(Integer idEvento, Object[] valoresVisibles) {
        agregarFilaConIdYModo(idEvento, "", valoresVisibles);
    }

    /**
     * Inserta una fila y alinea la identidad de negocio y el modo operativo en
     * la misma operación.
     */
    public void agregarFilaConIdYModo(Integer idEvento, String modoOperacion, Object[] valoresVisibles) {
        // DefaultTableModel.addRow goes through insertRow, so the override has already added a
        // null id and an empty mode. The two sets below replace them.
        super.addRow(valoresVisibles);
        asegurarMetadatos();
        int ultimaFila = getRowCount() - 1;
        asegurarTamanoParaFila(ultimaFila);
        idsEventos.set(ultimaFila, normalizarId(idEvento));
        modosOperacion.set(ultimaFila, normalizarModo(modoOperacion));
    }

    public Integer obtenerIdEventoEnFilaModelo(int filaModelo) {
        asegurarMetadatos();
        if (filaModelo >= 0 && filaModelo < idsEventos.size()) {
            return idsEventos.get(filaModelo);
        }
        return null;
    }

    public void establecerIdEventoEnFilaModelo(int filaModelo, Integer idEvento) {
        // Setters throw for any row outside 0..getRowCount()-1. The getters return null or an
        // empty string for a missing row instead.
        validarFila(filaModelo);
        asegurarTamanoParaFila(filaModelo);
        idsEventos.set(filaModelo, normalizarId(idEvento));
    }

    public String obtenerModoOperacionEnFilaModelo(int filaModelo) {
        asegurarMetadatos();
        if (filaModelo >= 0 && filaModelo < modosOperacion.size()) {
            return normalizarModo(modosOperacion.get(filaModelo));
        }
        return "";
    }

    public void establecerModoOperacionEnFilaModelo(int filaModelo, String modoOperacion) {
        validarFila(filaModelo);
        asegurarTamanoParaFila(filaModelo);
        modosOperacion.set(filaModelo, normalizarModo(modoOperacion));
    }

    /**
     * Devuelve una copia inmutable del estado actual.
     */
    public List<Integer> obtenerIdsEventos() {
        asegurarMetadatos();
        // Callers get a copy, so they cannot change the internal list and later changes do not
        // reach them.
        return Collections.unmodifiableList(new ArrayList<>(idsEventos));
    }

    public List<String> obtenerModosOperacion() {
        asegurarMetadatos();
        return Collections.unmodifiableList(new ArrayList<>(modosOperacion));
    }

    public void limpiarFilas() {
        setRowCount(0);
    }

    private void validarFila(int filaModelo) {
        if (filaModelo < 0 || filaModelo >= getRowCount()) {
            throw new IndexOutOfBoundsException("La fila indicada no existe en el modelo.");
        }
    }

    private void asegurarTamanoParaFila(int filaModelo) {
        asegurarMetadatos();
        // For a row that already exists, both lists end up exactly getRowCount() entries long.
        int requerido = Math.max(getRowCount(), filaModelo + 1);
        ajustarTamano(idsEventos, requerido, null);
        ajustarTamano(modosOperacion, requerido, "");
    }

    /**
     * Drops entries from the end or pads with valorNuevo until the list holds exactly cantidad
     * entries.
     */
    private <T> void ajustarTamano(List<T> lista, int cantidad, T valorNuevo) {
        while (lista.size() > cantidad) {
            lista.remove(lista.size() - 1);
        }
        while (lista.size() < cantidad) {
            lista.add(valorNuevo);
        }
    }

    private Integer normalizarId(Integer idEvento) {
        // Zero and negative ids mean no identity, so both 0 and -5 are stored as null.
        return idEvento != null && idEvento > 0 ? idEvento : null;
    }

    private String normalizarModo(String modoOperacion) {
        // The value is trimmed and upper-cased before mapping. " datos " gives GPRS, "Llamadas /
        // SMS" gives LLAMADAS, and "wifi" is kept as "WIFI".
        String modo = modoOperacion == null ? "" : modoOperacion.trim().toUpperCase();
        if (modo.isEmpty()) return "";
        if ("DATOS".equals(modo)) return "GPRS";
        if ("LLAMADA".equals(modo) || "LLAMADAS_SMS".equals(modo)
                || "LLAMADAS / SMS".equals(modo) || "SMS".equals(modo)) {
            return "LLAMADAS";
        }
        return modo;
    }

    /**
     * Garantiza que los metadatos paralelos nunca queden en null.
     */
    private void asegurarMetadatos() {
        if (idsEventos == null) {
            idsEventos = new ArrayList<>();
        }
        if (modosOperacion == null) {
            modosOperacion = new ArrayList<>();
        }
    }
}
