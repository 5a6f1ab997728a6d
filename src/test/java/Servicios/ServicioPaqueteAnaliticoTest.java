/*
 * Checks that ServicioPaqueteAnalitico.generarDirigido writes its PDF and XLSX exactly at the
 * paths that resolverPdf and resolverXlsx compute for the same folder and base name. It also
 * checks that the reported PDF hash matches ServicioHashForense over the written file, and that
 * one report is recorded under the analysis id. A one-time setup places the SQLite base under a
 * temporary user.home.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.ReporteAnaliticoDAO;

import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoGeneracionPaqueteAnalitico;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioPaqueteAnaliticoTest {

    @TempDir
    static Path carpeta;

    @BeforeAll
    static void baseLocal() {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
    }

    /**
     * The directed package is published exactly at the paths the analysis view checks before
     * asking to overwrite, and its report is recorded.
     */
    @Test
    void elPaqueteDirigidoSePublicaDondeLoResuelveLaVistaYQuedaRegistrado() {
        // The smallest exploration result: one entity with 3 records, and 3 records walked in
        // total.
        ResultadoEntidad360 entidad = new ResultadoEntidad360();
        entidad.setConsultaOriginal("1150000001");
        entidad.setEntidadVisible("1150000001");
        entidad.setRegistros(3L);
        ResultadoExploracionEntidad360 explorador = new ResultadoExploracionEntidad360();
        explorador.setEntidades(List.of(entidad));
        explorador.setRegistrosRecorridos(3L);
        // The test never creates the "salida" folder, so the regular-file checks pass only if
        // generation creates it.
        Path destino = carpeta.resolve("salida");
        String base = "paquete_analitico_beldelor_3f2a91bc77_20260301_101500";
        ServicioPaqueteAnalitico servicio = new ServicioPaqueteAnalitico();

        // The last two arguments are null and an empty byte array.
        ResultadoGeneracionPaqueteAnalitico r = servicio.generarDirigido(destino, base, explorador, null, new byte[0]);

        assertEquals(servicio.resolverPdf(destino, base), r.getArchivoPdf());
        assertEquals(servicio.resolverXlsx(destino, base), r.getArchivoXlsx());
        assertTrue(Files.isRegularFile(r.getArchivoPdf()));
        assertTrue(Files.isRegularFile(r.getArchivoXlsx()));
        // The hash is recomputed from the file on disk, so the PDF must not be rewritten after its
        // hash is reported.
        assertEquals(r.getSha256Pdf(), new ServicioHashForense().calcularSha256Archivo(r.getArchivoPdf().toFile()));
        // The analysis id comes from the record attached to the PDF result, and exactly one report
        // must be listed under it.
        String idDirigido = r.getResultadoPdf().getRegistro().getIdAnalisis();
        assertEquals(1, new ReporteAnaliticoDAO().listarPorAnalisis(idDirigido).size());
    }
}
