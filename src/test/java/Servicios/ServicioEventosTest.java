/*
 * Stores four events A to D with orders 1 to 4, deletes order 2, and checks that the remaining
 * rows close the gap without any row's order being overwritten.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.EventoCelda;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioEventosTest {

    @TempDir
    Path carpeta;

    @Test
    void eliminarPorOrdenReenumeraSinPisarOtrasFilas() {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();

        EventoCeldaDAO dao = new EventoCeldaDAO();
        int orden = 1;
        for (String celda : new String[]{"A", "B", "C", "D"}) {
            EventoCelda evento = new EventoCelda();
            evento.setOrden(orden++);
            evento.setIdCelda(celda);
            evento.setInicio("01/02/2024 10:15:30");
            evento.setFin("01/02/2024 10:17:00");
            evento.setModoOperacion("VOZ");
            dao.insertar(evento);
        }

        new ServicioEventos().eliminarPorOrden(2);

        List<String> filas = new ArrayList<>();
        for (EventoCelda evento : dao.listarTodos()) {
            filas.add(evento.getOrden() + ":" + evento.getIdCelda());
        }
        // Tracing it: B is gone, C goes from 3 to 2 and D from 4 to 3, while A keeps 1. A
        // renumbering that collided would lose or duplicate a row here.
        assertEquals(List.of("1:A", "2:C", "3:D"), filas);
    }
}
