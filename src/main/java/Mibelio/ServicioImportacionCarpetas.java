/*
 * Appends each non-null event of an import result as a row to a Swing table's model. A null table,
 * a null result or an empty event list leaves the table unchanged.
 */
package Mibelio;

import Modelo.EventoCelda;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ServicioImportacionCarpetas {

    public void agregarResultadoATabla(JTable tabla, ResultadoImportacionCarpeta resultado) {
        if (tabla == null) {
            return;
        }

        if (resultado == null) {
            return;
        }

        List<EventoCelda> eventos = resultado.getEventos();

        if (eventos == null || eventos.isEmpty()) {
            return;
        }

        // The cast throws ClassCastException if the table uses any model other than
        // DefaultTableModel.
        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();

        for (EventoCelda evento : eventos) {
            if (evento == null) {
                continue;
            }

            // Writes seventeen values in a fixed order, so the table's column order must match for
            // each value to land under the right heading.
            modelo.addRow(new Object[]{
                    valor(evento.getOrden()),
                    valor(evento.getIdCelda()),
                    valor(evento.getCalle()),
                    valor(evento.getNro()),
                    valor(evento.getLocalidad()),
                    valor(evento.getProvincia()),
                    valor(evento.getLatitud()),
                    valor(evento.getLongitud()),
                    valor(evento.getAzimut()),
                    valor(evento.getRadioCobertura()),
                    valor(evento.getApertura()),
                    valor(evento.getEmpresa()),
                    valor(evento.getExpediente()),
                    valor(evento.getOrigen()),
                    valor(evento.getDestino()),
                    valor(evento.getInicio()),
                    valor(evento.getFin())
            });
        }
    }

    /**
     * Null becomes "" so the cell shows blank. Any other value is passed through unchanged,
     * keeping numbers typed.
     */
    private Object valor(Object valor) {
        return (valor == null) ? "" : valor;
    }
}
