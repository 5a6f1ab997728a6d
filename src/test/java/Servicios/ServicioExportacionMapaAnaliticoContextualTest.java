/*
 * Seeds four cell events into a fresh local SQLite base under a temporary user.home, splits them
 * into two trips and exports the map evidence to four files through
 * ServicioExportacionMapaAnaliticoContextual. The static folder and the IDS list are shared by
 * @BeforeAll and the test, so IDS is filled before the test runs. Control passes from the request,
 * to the resolution of the event ids by ServicioMapaAnaliticoUnificado, to the segmentation
 * context carried onto that resolution, and finally to the export. The KMZ and PDF outputs are
 * then opened to check the per-trip folders and the references the report prints.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Controladores.DialogoExportacionMapaAnaliticoContextual;

import DAO.EventoCeldaDAO;

import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Modelo.EventoCelda;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioExportacionMapaAnaliticoContextualTest {

    @TempDir
    static Path carpeta;

    /**
     * Database ids of the inserted events, in insertion order: indexes 0-1 form the first trip and
     * 2-3 the second.
     */
    static final List<Integer> IDS = new ArrayList<>();

    @BeforeAll
    static void baseLocal() {
        // Set before any database call, so the following steps work from the temporary folder and
        // not the real home directory.
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        for (int i = 0; i < 4; i++) {
            EventoCelda e = new EventoCelda();
            e.setIdCelda("722-07-1000-" + i);
            // Events 0 and 1 use one origin line and events 2 and 3 another, matching the two
            // trips built in the test.
            e.setOrigen(i < 2 ? "1150000001" : "1150000002");
            // i runs from 0 to 3, giving start times 10:00 to 10:03, one minute apart. The pattern
            // holds only while i stays a single digit.
            e.setInicio("01/03/2026 10:0" + i + ":00");
            // Latitude moves 0.01 south per event (i=3 gives roughly -34.63), so the points of
            // each trip are distinct.
            e.setLatitud(String.valueOf(-34.6 - i * 0.01));
            e.setLongitud("-58.4");
            e.setRadioCobertura("1");
            e.setAzimut("0");
            e.setApertura("120");
            new EventoCeldaDAO().insertar(e);
            // Reads the id back after insertar, so the test relies on the DAO having set it on the
            // event that was passed in.
            IDS.add(e.getIdEvento());
        }
    }

    /**
     * Two trips shown together, as the map window resolves and segments them, exported to the four
     * outputs: the KMZ keeps one folder per trip and the PDF names the represented set.
     */
    @Test
    void exportaLosDosViajesConCarpetasPropias() throws Exception {
        SolicitudEvidenciaCartograficaAnalitica solicitud = new SolicitudEvidenciaCartograficaAnalitica();
        solicitud.setTipo(TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE);
        solicitud.setReferenciaOrigen("VGRUPO-0001");
        solicitud.agregarIdsEventos(IDS);
        // The first two ids are tagged as one trip and the last two as the other; these labels are
        // the KMZ folder names checked below.
        ContextoSegmentacionRecorridoAnalitico.asociarIdsEventos(solicitud, IDS.subList(0, 2), "VIAJE-U-0001");
        ContextoSegmentacionRecorridoAnalitico.asociarIdsEventos(solicitud, IDS.subList(2, 4), "VIAJE-U-0002");
        ResultadoResolucionCartograficaAnalitica resolucion =
                new ServicioMapaAnaliticoUnificado().resolverIdsEventos(IDS);
        // Runs after the resolution exists and hands it the trip association recorded on the
        // request, which is what gives the exporter one folder per trip.
        ContextoSegmentacionRecorridoAnalitico.transferir(solicitud, resolucion);
        // The dialog's Resultado constructor takes four flags and is reached by reflection.
        // Passing true for all four requests every output, which is why four files come back.
        Constructor<DialogoExportacionMapaAnaliticoContextual.Resultado> c =
                DialogoExportacionMapaAnaliticoContextual.Resultado.class.getDeclaredConstructor(
                        boolean.class, boolean.class, boolean.class, boolean.class);
        c.setAccessible(true);
        ResultadoAnalisisUnificado analisis = new ResultadoAnalisisUnificado();

        ServicioExportacionMapaAnaliticoContextual.Resultado r = new ServicioExportacionMapaAnaliticoContextual()
                .exportar(analisis, resolucion, solicitud, new BufferedImage(300, 160, BufferedImage.TYPE_INT_RGB),
                        carpeta.resolve("MAPA").toFile(), c.newInstance(true, true, true, true));

        assertEquals(4, r.getArchivos().size());
        // Index 1 is the KMZ and index 3 the PDF, and the PDF must contain the hash of index 0, so
        // the order of the outputs is fixed.
        File kmz = r.getArchivos().get(1).getArchivo();
        try (ZipFile zip = new ZipFile(kmz)) {
            String kml = new String(zip.getInputStream(zip.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(kml.contains("<Folder><name>VIAJE-U-0001</name>"));
            assertTrue(kml.contains("<Folder><name>VIAJE-U-0002</name>"));
            // split with limit -1 keeps trailing pieces, so the piece count minus one equals the
            // number of occurrences: one LineString per trip, 2 in total.
            assertEquals(2, kml.split("<LineString>", -1).length - 1);
            // The last event's database id appears in the KML with a G: prefix.
            assertTrue(kml.contains("G:" + IDS.get(3)));
        }
        try (PDDocument d = PDDocument.load(r.getArchivos().get(3).getArchivo())) {
            String texto = new PDFTextStripper().getText(d);
            assertTrue(texto.contains("VGRUPO-0001"));
            assertTrue(texto.contains(r.getArchivos().get(0).getSha256()));
        }
    }
}
