/*
 * Exports a KMZ from the contexts of every subscriber that has events plus the unassigned events,
 * then opens the archive and checks which coverage placemarks came out. The base is created fresh
 * under a temporary home, three cell events are stored, and two subscribers are linked so that one
 * event is shared and one has no owner. Contexts are collected from ServicioExportacionKMZAbonados
 * and handed to ExportadorKMZ with the same configuration, and doc.kml is parsed back out of the
 * zip. Each polygon placemark is reduced to its cell id and subscriber, and the list is sorted
 * before comparing, so placemark order does not matter.
 */
package Renvatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.AbonadoDAO;
import DAO.EventoAbonadoDAO;
import DAO.EventoCeldaDAO;
import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoAbonado;
import Modelo.EventoCelda;
import Servicios.ServicioExportacionKMZAbonados;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * KMZ of every view, as the main window builds it for "Todas las vistas": each subscriber's events
 * in that subscriber's context, then the unassigned ones.
 */
class ExportadorKMZTest {

    @TempDir
    Path carpeta;

    @Test
    void losEventosDeCadaAbonadoYLosSinAsignarQuedanEnElKmzConSuCobertura() throws Exception {
        // The home property is set before the connection is resolved again and the schema
        // initialised, so the whole test works on a base inside the temporary folder.
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        EventoCeldaDAO eventos = new EventoCeldaDAO();
        List<EventoCelda> guardados = new ArrayList<>();
        // Values are built by concatenation: for orden 2 the cell is 722-07-1000-2, latitude
        // -32.92, longitude -60.62 and start 01/02/2024 10:12:30.
        for (int orden = 1; orden <= 3; orden++) {
            EventoCelda e = new EventoCelda();
            e.setOrden(orden);
            e.setIdCelda("722-07-1000-" + orden);
            e.setLatitud("-32.9" + orden);
            e.setLongitud("-60.6" + orden);
            e.setAzimut("120");
            e.setRadioCobertura("1.5");
            e.setApertura("65");
            e.setInicio("01/02/2024 10:1" + orden + ":30");
            e.setModoOperacion("VOZ");
            e.setFechaCarga("05/02/2024 09:00:00");
            // The stored object is kept because asignar later reads the id that the insert left on
            // it.
            eventos.insertar(e);
            guardados.add(e);
        }
        // Event 2 belongs to both subscribers; event 3 to none.
        long juan = abonado("3415551111");
        long ana = abonado("3415552222");
        asignar(guardados.get(0), juan);
        asignar(guardados.get(1), juan);
        asignar(guardados.get(1), ana);

        ConfiguracionExportacionKMZ configuracion = ConfiguracionExportacionKMZ.crearPorDefecto("PRUEBA");
        ServicioExportacionKMZAbonados servicio = new ServicioExportacionKMZAbonados();
        List<ContextoEventoKMZ> contextos = new ArrayList<>();
        // Subscriber contexts come first and the unassigned ones last; event 2 yields one context
        // for each of its two subscribers.
        for (Abonado abonado : servicio.listarAbonadosActivosConEventos()) {
            contextos.addAll(servicio.prepararAbonado(abonado, configuracion));
        }
        contextos.addAll(servicio.prepararSinAsignar(configuracion));
        File destino = carpeta.resolve("TODAS.kmz").toFile();

        ResultadoExportacionKMZ resultado = new ExportadorKMZ().exportarContextual(contextos, destino, configuracion);

        assertTrue(resultado.isExitoso(), resultado.getMensaje());
        List<String> marcas = new ArrayList<>();
        try (ZipFile kmz = new ZipFile(destino)) {
            assertNotNull(kmz.getEntry("ANTENA.png"));
            Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(kmz.getInputStream(kmz.getEntry("doc.kml")));
            NodeList placemarks = kml.getElementsByTagName("Placemark");
            for (int i = 0; i < placemarks.getLength(); i++) {
                Element p = (Element) placemarks.item(i);
                // Legend entries carry no geometry; each event carries its coverage polygon.
                if (p.getElementsByTagName("Polygon").getLength() == 1) {
                    marcas.add(dato(p, "ID_CELDA") + " " + dato(p, "ABONADO"));
                }
            }
        }
        assertEquals(List.of("722-07-1000-1 3415551111", "722-07-1000-2 3415551111",
                "722-07-1000-2 3415552222", "722-07-1000-3 SIN ASIGNAR"), marcas.stream().sorted().toList());
    }

    /**
     * Inserts a manual subscriber whose shown number doubles as its normalized key, and returns
     * the id the DAO generates.
     */
    private static long abonado(String numero) {
        Abonado a = new Abonado();
        a.setNumeroMostrado(numero);
        a.setClaveNormalizada(numero);
        a.setFuenteAlta("MANUAL");
        a.setFechaAlta("2024-02-05 09:00:00");
        return new AbonadoDAO().insertar(a);
    }

    private static void asignar(EventoCelda evento, long idAbonado) {
        EventoAbonado r = new EventoAbonado();
        r.setIdEvento(evento.getIdEvento());
        r.setIdAbonado(idAbonado);
        r.setOrigenAsignacion(EventoAbonado.ORIGEN_MANUAL);
        r.setFechaAsignacion("2024-02-05 09:00:00");
        new EventoAbonadoDAO().insertar(r);
    }

    /**
     * Returns the text of the value child of the first Data element with that name, or null when
     * the placemark has none, which would show up as the word null in the compared string.
     */
    private static String dato(Element placemark, String nombre) {
        NodeList datos = placemark.getElementsByTagName("Data");
        for (int i = 0; i < datos.getLength(); i++) {
            Element d = (Element) datos.item(i);
            if (nombre.equals(d.getAttribute("name"))) {
                return d.getElementsByTagName("value").item(0).getTextContent();
            }
        }
        return null;
    }
}
