/*
 * Builds a one-row table where a negative azimuth and a negative opening sit in their named
 * columns, runs revisarTabla and aplicarCorrecciones, and expects both values to keep their minus
 * sign. The five blank column names fill positions 1 to 5, so Latitud lands at index 6, Azimut at
 * 8 and Apertura at 10.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class ServicioValidacionEventosTest {

    @Test
    void unAzimutOAperturaNegativosSeConservanSinCambiarDeSigno() {
        DefaultTableModel modelo = new DefaultTableModel(new Object[]{
                "Orden", "", "", "", "", "", "Latitud", "Longitud", "Azimut", "Radio", "Apertura"}, 0);
        modelo.addRow(new Object[]{"1", "", "", "", "", "", "-34.6", "-58.4", "-90", "500", "-65"});
        JTable tabla = new JTable(modelo);

        ServicioValidacionEventos servicio = new ServicioValidacionEventos();
        servicio.aplicarCorrecciones(tabla, servicio.revisarTabla(tabla));

        assertEquals(List.of("-90", "-65"), List.of(modelo.getValueAt(0, 8), modelo.getValueAt(0, 10)));
    }
}
