/*
 * Checks how ServicioMapaAnaliticoUnificado resolves stored cell events into cartographic records.
 * A one-time setup points user.home at a temporary folder, initialises the SQLite base there and
 * inserts three events with decreasing geographic detail. The test then resolves the events by id
 * and derives a time sequence from that result. It also resolves one event through a
 * ReferenciaRegistroAnalitico.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.EventoCeldaDAO;

import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.EventoCelda;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioMapaAnaliticoUnificadoTest {

    @TempDir
    static Path carpeta;

    static int conCobertura;
    static int soloPunto;
    static int sinGeografia;

    @BeforeAll
    static void baseLocal() {
        // user.home is redirected before the connection and schema calls that follow, so the base
        // they set up sits inside the temporary folder.
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        conCobertura = insertar("01/03/2026 10:05:00", "-34.6", "-58.4", "500", "90", "120");
        // This latitude uses a decimal comma. The sequence later reads it as -34.7, so the comma
        // form must be accepted.
        soloPunto = insertar("01/03/2026 10:00:00", "-34,7", "-58.5", "", "", "");
        // This event has no coordinates and no coverage, so it counts as resolved but not as
        // having geography.
        sinGeografia = insertar("01/03/2026 09:00:00", "", "", "", "", "");
    }

    static int insertar(String inicio, String lat, String lon, String radio, String azimut, String apertura) {
        EventoCelda e = new EventoCelda();
        // The cell suffix is the hour taken from characters 11 to 12 of the start text; for
        // example, "01/03/2026 10:05:00" gives "10".
        e.setIdCelda("722-07-1000-" + inicio.substring(11, 13));
        e.setOrigen("1150000001");
        e.setInicio(inicio);
        e.setLatitud(lat);
        e.setLongitud(lon);
        e.setRadioCobertura(radio);
        e.setAzimut(azimut);
        e.setApertura(apertura);
        new EventoCeldaDAO().insertar(e);
        // Returns the id that the insert assigned to the event; the tests use these ids to ask for
        // the events.
        return e.getIdEvento();
    }

    /**
     * Each event is resolved once, in chronological order; only the technically complete one has
     * coverage, and a radius in metres is converted to kilometres.
     */
    @Test
    void resuelveLosEventosSeleccionadosEnOrdenCronologico() {
        // conCobertura is passed twice but is counted once, so 3 references are requested and all
        // 3 resolve.
        ResultadoResolucionCartograficaAnalitica r = new ServicioMapaAnaliticoUnificado()
                .resolverIdsEventos(List.of(conCobertura, soloPunto, sinGeografia, conCobertura));

        assertEquals(3, r.getReferenciasSolicitadas());
        assertEquals(3, r.getReferenciasResueltas());
        assertEquals(2, r.getConGeografia());
        assertEquals(1, r.getConCobertura());
        // The earliest event (09:00) comes first even though it was requested last, which shows
        // the records come out in time order.
        assertEquals(Long.valueOf(sinGeografia), r.getRegistros().get(0).getIdEvento());

        // Only the two events with geography enter the sequence: first the 10:00 point with no
        // radius, then the 10:05 event with representable coverage.
        List<RegistroCartograficoAnalitico> secuencia =
                new ServicioMapaAnaliticoUnificado().prepararSecuenciaTemporal(r);
        assertEquals(2, secuencia.size());
        assertEquals(-34.7, secuencia.get(0).getLatitud(), 1e-9);
        assertNull(secuencia.get(0).getRadioCoberturaKm());
        assertTrue(secuencia.get(1).tieneCoberturaRepresentable());

        ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
        ref.setIdEvento((long) conCobertura);
        // Resolved through a reference, the stored radius "500" in metres comes back as 0.5 km.
        RegistroCartograficoAnalitico metros = new ServicioMapaAnaliticoUnificado()
                .resolver(List.of(ref), false).getRegistros().get(0);
        assertEquals(0.5, metros.getRadioCoberturaKm(), 1e-9);
    }
}
