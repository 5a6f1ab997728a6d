/*
 * Inserts two cell events into a fresh local base, the second with an empty latitude, and runs the
 * optimized KMZ bulk export over them as the export dialog does. The assertions check that the
 * event with no position is counted as skipped instead of being drawn, and that no value in the
 * KML reads 0.0.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.EventoCelda;
import Modelo.FormatoExportacionMasiva;
import Modelo.ResultadoExportacionMasiva;
import Renvatix.ConfiguracionExportacionKMZ;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exportación masiva → KMZ optimizado, as the export dialog calls it.
 */
class ServicioExportacionMasivaTest {

    @TempDir
    Path carpeta;

    @Test
    void unEventoSinLatitudNoDibujaHuellaEnLatitudCero() throws Exception {
        // Redirected before the base is prepared and initialised; this class never restores the
        // original value.
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        EventoCeldaDAO dao = new EventoCeldaDAO();
        // Event 1 has a position; event 2 has the same cell data but no latitude.
        String[] latitudes = {"-32.95", ""};
        for (int i = 0; i < latitudes.length; i++) {
            EventoCelda e = new EventoCelda();
            // Order and cell suffix both run 1 and 2, so the two events stay distinguishable.
            e.setOrden(i + 1);
            e.setIdCelda("722-07-1000-" + (i + 1));
            e.setLatitud(latitudes[i]);
            e.setLongitud("-60.65");
            e.setAzimut("120");
            e.setRadioCobertura("1.5");
            e.setApertura("65");
            // Produces start times 10:10:30 for the first event and 10:11:30 for the second.
            e.setInicio("01/02/2024 10:1" + i + ":30");
            dao.insertar(e);
        }
        File destino = carpeta.resolve("HUELLAS.kmz").toFile();

        // Passes an empty header array, a default KMZ configuration named PRUEBA, a null argument
        // and a cancellation check that always answers false, so the export runs to completion.
        ResultadoExportacionMasiva resultado = new ServicioExportacionMasiva().exportar(
                FormatoExportacionMasiva.KMZ_OPTIMIZADO, destino, new String[0],
                ConfiguracionExportacionKMZ.crearPorDefecto("PRUEBA"), null, () -> false);

        assertTrue(resultado.isExitoso(), resultado.getMensaje());
        // One exported plus one skipped adds up to the two inserted events: the one with the empty
        // latitude is left out instead of being placed at zero.
        assertEquals(1L, resultado.getRegistrosExportados());
        assertEquals(1L, resultado.getRegistrosOmitidos());
        String kml;
        try (ZipFile kmz = new ZipFile(resultado.getArchivoGenerado())) {
            kml = new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
        }
        // A 0.0 value would mean the empty latitude was drawn as zero. The whole KML is passed as
        // the failure message so it can be inspected.
        assertFalse(kml.contains("<value>0.0</value>"), kml);
    }
}
