/*
 * Stores two events and links a subscriber to the first by its number. It then moves that number
 * from the first event's origin to the second's and reconciles both events in one call. The test
 * expects the subscriber to stay active and linked to exactly one event, since the batch holds
 * both the event that loses the number and the event that gains it.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.Abonado;
import Modelo.EventoCelda;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reconciliación masiva tras un Buscar y reemplazar que mueve el número de un abonado de un
 * evento a otro.
 */
class ServicioEdicionCentralizadaEventosAbonadosTest {

    @TempDir
    Path carpeta;

    @Test
    void laReconciliacionMasivaNoRetiraAlAbonadoQueUnEventoPosteriorDelLoteVuelveARelacionar() {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        EventoCeldaDAO dao = new EventoCeldaDAO();
        EventoCelda uno = evento(1, "7777777777");
        EventoCelda dos = evento(2, "4444444444");
        dao.insertar(uno);
        dao.insertar(dos);
        ServicioAbonados abonados = new ServicioAbonados();
        Abonado abonado = abonados.obtenerOCrearAbonado("7777777777", "ABONADO", "", "PRUEBA");
        // Returns true when the manual link was created.
        assertTrue(abonados.asignarEvento(uno.getIdEvento(), abonado.getIdAbonado(), "MANUAL", null));

        // The number leaves the first event and lands on the second, as a replace in General does.
        uno.setOrigen("8888888888");
        dos.setOrigen("7777777777");
        assertTrue(dao.actualizarPorId(uno));
        assertTrue(dao.actualizarPorId(dos));

        new ServicioEdicionCentralizadaEventosAbonados()
                .reconciliarRelacionesEventos(Arrays.asList(uno.getIdEvento(), dos.getIdEvento()));

        assertTrue(abonados.obtenerPorId(abonado.getIdAbonado()).isActivo());
        // Exactly one linked event after reconciliation, neither zero nor two.
        assertEquals(1, abonados.contarEventosPorAbonado(abonado.getIdAbonado()));
    }

    private static EventoCelda evento(int orden, String origen) {
        EventoCelda e = new EventoCelda();
        e.setOrden(orden);
        e.setIdCelda("C" + orden);
        e.setLatitud("-32.95123");
        e.setLongitud("-60.65432");
        e.setOrigen(origen);
        // The destination is the same for both events and never the subscriber's number, so only
        // the origin ties an event to it.
        e.setDestino("5555555555");
        e.setInicio("01/03/2026 10:0" + orden + ":00");
        return e;
    }
}
