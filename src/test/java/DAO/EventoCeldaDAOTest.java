/*
 * Round-trips one EventoCelda through EventoCeldaDAO on a newly initialised database under a
 * temporary home folder. The test fills every field, inserts the event, reads it back by id and
 * compares all twenty values, including the id and the numeric order, in a single assertion.
 */
package DAO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import Modelo.EventoCelda;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventoCeldaDAOTest {

    @TempDir
    Path carpeta;

    @Test
    void unEventoGuardadoEnUnaBaseNuevaVuelveConLosMismosValores() {
        // user.home must point at the temporary folder before the connection and schema calls, so
        // that the database they prepare is a new one.
        System.setProperty("user.home", carpeta.toString());
        // The connection class is prepared first, then InicializadorBaseDatos sets up the tables
        // the insert relies on. The DAO is used only after both calls.
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();

        EventoCelda evento = new EventoCelda();
        evento.setOrden(7);
        evento.setIdCelda("722-07-1234-5678");
        evento.setCalle("Av. Siempre Viva");
        evento.setNro("742");
        evento.setLocalidad("Rosario");
        evento.setProvincia("Santa Fe");
        evento.setLatitud("-32.9468");
        evento.setLongitud("-60.6393");
        evento.setAzimut("120");
        evento.setRadioCobertura("1500");
        evento.setApertura("65");
        evento.setEmpresa("Claro");
        evento.setExpediente("EXP-123/2024");
        evento.setOrigen("3415551234");
        evento.setDestino("3415559876");
        evento.setInicio("01/02/2024 10:15:30");
        evento.setFin("01/02/2024 10:17:00");
        evento.setModoOperacion("VOZ");
        evento.setFechaCarga("05/02/2024 09:00:00");

        EventoCeldaDAO dao = new EventoCeldaDAO();
        // The read uses evento.getIdEvento(), so insertar is expected to set the generated id on
        // the same object it was given.
        dao.insertar(evento);
        EventoCelda leido = dao.obtenerPorId(evento.getIdEvento());

        // Both sides are lists in the same field order, so one failure message shows every value
        // that differs. The id is included so that reading a different row would also fail.
        assertEquals(
                List.of(evento.getIdEvento(), 7, "722-07-1234-5678", "Av. Siempre Viva", "742", "Rosario",
                        "Santa Fe", "-32.9468", "-60.6393", "120", "1500", "65", "Claro", "EXP-123/2024",
                        "3415551234", "3415559876", "01/02/2024 10:15:30", "01/02/2024 10:17:00", "VOZ",
                        "05/02/2024 09:00:00"),
                List.of(leido.getIdEvento(), leido.getOrden(), leido.getIdCelda(), leido.getCalle(),
                        leido.getNro(), leido.getLocalidad(), leido.getProvincia(), leido.getLatitud(),
                        leido.getLongitud(), leido.getAzimut(), leido.getRadioCobertura(), leido.getApertura(),
                        leido.getEmpresa(), leido.getExpediente(), leido.getOrigen(), leido.getDestino(),
                        leido.getInicio(), leido.getFin(), leido.getModoOperacion(), leido.getFechaCarga()));
    }
}
