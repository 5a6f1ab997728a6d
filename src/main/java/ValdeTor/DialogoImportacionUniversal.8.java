package ValdeTor;
import Mibelio.LectorExcelUniversal;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.MapeoCampoImportacion;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class DialogoImportacionUniversal extends JDialog {
    private final LectorExcelUniversal lector = new LectorExcelUniversal();

    // Panel for one sheet: a reduced preview of the sheet and a table that maps each
    // Excel column to a target field.
    private final class PanelAsignacionHoja extends JPanel {
        private final ConfiguracionHojaImportacionUniversal hoja;
        private final JTable tablaPreview = new JTable();
        private final JTable tablaMapeos = new JTable();

        private PanelAsignacionHoja(File archivo, ConfiguracionHojaImportacionUniversal hoja)
                throws Exception {
            super(new BorderLayout(6, 6));
            // Works on a copy, so edits in this panel never change the configuration object passed
            // in.
            this.hoja = hoja.copiar();
            construir(archivo);
        }

        private void construir(File archivo) throws Exception {
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            add(new JLabel("Vista reducida: encabezados definidos y sólo las primeras 5 filas de datos."), BorderLayout.NORTH);
            // Reads just enough rows for the header row plus the first five data rows; with header
            // 3 and data start 4 this reads rows 3 to 8.
            int desde = Math.min(hoja.getFilaEncabezados(), hoja.getFilaInicioDatos());
            int hasta = Math.max(hoja.getFilaEncabezados(), hoja.getFilaInicioDatos() + 4);
            Map<Integer, List<String>> filas = mapearFilasPorNumero(lector.leerFilasVisibles(archivo, hoja.getNombreHoja(), desde, hasta));
            JPanel centro = new JPanel(new GridLayout(2, 1, 6, 6));
            centro.add(construirPreview(filas));
            centro.add(construirMapeo(filas));
            add(centro, BorderLayout.CENTER);
        }

        private JScrollPane construirPreview(Map<Integer, List<String>> filas) throws Exception {
            // A header row that was not read gives an empty list, leaving only the "Fila" column.
            List<String> headers = filas.getOrDefault(hoja.getFilaEncabezados(), Collections.<String>emptyList());
            List<String> columnas = new ArrayList<>();
            columnas.add("Fila");
            for (int i = 0; i < headers.size(); i++) columnas.add(nombreColumnaExcel(i));
            DefaultTableModel modelo = new DefaultTableModel(columnas.toArray(), 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            agregarFilaVista(modelo, hoja.getFilaEncabezados(), headers);
            for (int f = hoja.getFilaInicioDatos(); f < hoja.getFilaInicioDatos() + 5; f++) {
                // A data row absent from the read result is still shown, with no values.
                agregarFilaVista(modelo, f, filas.getOrDefault(f, Collections.<String>emptyList()));
            }
            tablaPreview.setModel(modelo);
            // Auto-resize is off so the fixed widths hold and wide sheets scroll sideways.
            tablaPreview.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            for (int c = 0; c < tablaPreview.getColumnCount(); c++) {
                tablaPreview.getColumnModel().getColumn(c).setPreferredWidth(c == 0 ? 55 : 130);
            }
            JScrollPane scroll = new JScrollPane(tablaPreview);
            scroll.setBorder(BorderFactory.createTitledBorder("HOJA REDUCIDA - " + hoja.getNombreHoja()));
            return scroll;
        }

        private JScrollPane construirMapeo(Map<Integer, List<String>> filas) throws Exception {
            List<String> headers = filas.getOrDefault(hoja.getFilaEncabezados(), Collections.<String>emptyList());
            Map<Integer, MapeoCampoImportacion> existentes = new LinkedHashMap<>();
            // Existing mappings are keyed by column index; null entries are skipped and, for a
            // repeated index, the later mapping wins.
            for (MapeoCampoImportacion m : hoja.getMapeos()) if (m != null) existentes.put(m.getIndiceColumna(), m);
            DefaultTableModel modelo = new DefaultTableModel(
                new Object[][]{}, new String[]{"Columna Excel", "Encabezado", "Campo BELDELOR", "Obligatorio", "Conservar original"}
            ) {
                // The Boolean classes make JTable show those two columns as checkboxes.
                private final Class<?>[] tipos = {String.class, String.class, CampoImportacionUniversal.class, Boolean.class, Boolean.class};
                @Override
                public Class<?> getColumnClass(int c) {
                    return tipos[c];
                }
                @Override
                public boolean isCellEditable(int r, int c) {
                    // Only the field, required and keep-original columns can be edited.
                    return c >= 2;
                }
            };
            // The number of mapping rows follows the width of the header row, so with no header
            // row there is nothing to map.
            for (int i = 0; i < headers.size(); i++) {
                MapeoCampoImportacion existente = existentes.get(i);
                modelo.addRow(new Object[]{
                    nombreColumnaExcel(i),
                    valor(headers.get(i)).isEmpty() ? "(sin encabezado)" : headers.get(i),
                    existente == null ? CampoImportacionUniversal.IGNORAR : existente.getCampoDestino(),
                    existente != null && existente.isObligatorio(),
                    existente == null || existente.isConservarValorOriginal()
                });
            }
            tablaMapeos.setModel(modelo);
            tablaMapeos.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(CampoImportacionUniversal.valoresOperativos())));
            tablaMapeos.getColumnModel().getColumn(0).setPreferredWidth(90);
            tablaMapeos.getColumnModel().getColumn(1).setPreferredWidth(220);
            tablaMapeos.getColumnModel().getColumn(2).setPreferredWidth(220);
            JScrollPane scroll = new JScrollPane(tablaMapeos);
            scroll.setBorder(BorderFactory.createTitledBorder("ASIGNACIÓN DE CAMPOS"));
            return scroll;
        }

        private List<MapeoCampoImportacion> obtenerMapeos() {
            detenerEdicion(tablaMapeos);
            List<MapeoCampoImportacion> salida = new ArrayList<>();
            DefaultTableModel modelo = (DefaultTableModel) tablaMapeos.getModel();
            for (int i = 0; i < modelo.getRowCount(); i++) {
                Object campoObj = modelo.getValueAt(i, 2);
                // Any cell value that is not a field counts as IGNORAR.
                CampoImportacionUniversal campo = campoObj instanceof CampoImportacionUniversal
                    ? (CampoImportacionUniversal) campoObj : CampoImportacionUniversal.IGNORAR;
                // The row index is the Excel column index because rows are added in column order;
                // the placeholder text is removed so a missing header is stored as empty.
                MapeoCampoImportacion m = new MapeoCampoImportacion(i, valor(modelo.getValueAt(i, 1)).replace("(sin encabezado)", ""), campo);
                m.setObligatorio(Boolean.TRUE.equals(modelo.getValueAt(i, 3)));
                m.setConservarValorOriginal(Boolean.TRUE.equals(modelo.getValueAt(i, 4)));
                m.setRecortarEspacios(true);
                salida.add(m);
            }
            return salida;
        }

        private void proponerMapeos() {
            DefaultTableModel modelo = (DefaultTableModel) tablaMapeos.getModel();
            for (int i = 0; i < modelo.getRowCount(); i++) {
                Object actual = modelo.getValueAt(i, 2);
                // Only rows still unset or set to IGNORAR get a suggestion, so a field the user
                // already chose is never overwritten.
                if (!(actual instanceof CampoImportacionUniversal) || actual == CampoImportacionUniversal.IGNORAR) {
                    CampoImportacionUniversal sugerido = sugerirCampo(valor(modelo.getValueAt(i, 1)));
                    // A suggestion of IGNORAR is not written, leaving the cell as it was.
                    if (sugerido != CampoImportacionUniversal.IGNORAR) modelo.setValueAt(sugerido, i, 2);
                }
            }
        }
    }
}
