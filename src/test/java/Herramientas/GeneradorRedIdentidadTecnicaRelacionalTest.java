/*
 * Builds a small technical-identity result and draws it with
 * GeneradorRedIdentidadTecnicaRelacional in two ways. One goes through the paged search followed
 * by generarPagina, the other calls generar directly with the COMPARTIDAS view. Edges come back as
 * regions whose end keys look like ENTIDAD:<line> and TEC:<type>:<value>, and the tests check
 * which pairs are present. In the shared view, only the IMEI seen on two lines may produce edges.
 */
package Herramientas;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import Servicios.ServicioBusquedaPaginadaRedIdentidadTecnicaVisual;
import Servicios.ServicioPaginacionRedIdentidadTecnicaVisual;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GeneradorRedIdentidadTecnicaRelacionalTest {

    /**
     * Builds one link between a technical value and a line. The line number is used as the entity
     * key and, with "Línea " in front, as the visible label. Every link is marked as observed in
     * general.
     */
    static ResultadoVinculoIdentidadTecnicaUnificada vinculo(TipoIdentidadTecnicaUnificada tipo, String valor,
                                                            String linea, long registros) {
        ResultadoVinculoIdentidadTecnicaUnificada v = new ResultadoVinculoIdentidadTecnicaUnificada();
        v.setTipo(tipo);
        v.setValorTecnico(valor);
        v.setClaveEntidad(linea);
        v.setEntidadVisible("Línea " + linea);
        v.setRegistros(registros);
        v.setObservadoEnGeneral(true);
        return v;
    }

    /** Two lines that share one IMEI, plus an unrelated line with its own IMSI. */
    static ResultadoIdentidadTecnicaUnificada tecnica() {
        ResultadoIdentidadTecnicaUnificada t = new ResultadoIdentidadTecnicaUnificada();
        t.setVinculos(List.of(
                vinculo(TipoIdentidadTecnicaUnificada.IMEI, "356000000000011", "1150000001", 4),
                vinculo(TipoIdentidadTecnicaUnificada.IMEI, "356000000000011", "1150000002", 3),
                vinculo(TipoIdentidadTecnicaUnificada.IMSI, "722000000000099", "1150000003", 2)));
        return t;
    }

    @Test
    void laPaginaDibujaUnVinculoPorCadaLineaQueCompartelaIdentidad() {
        // The default configuration, so the default view, is used for the paged drawing.
        ConfiguracionRedIdentidadTecnicaVisual cfg = new ConfiguracionRedIdentidadTecnicaVisual();
        // Same path as the tab's controller: search-and-page, then draw the page.
        ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina = new ServicioBusquedaPaginadaRedIdentidadTecnicaVisual()
                .buscarYPaginar(tecnica(), cfg, 1, 8, "", true).getPagina();

        // No positions are passed in, and the image is 1180 by 680.
        GeneradorRedIdentidadTecnicaRelacional.ResultadoVisual visual = new GeneradorRedIdentidadTecnicaRelacional()
                .generarPagina(pagina, cfg, Collections.emptyMap(), 1180, 680);

        assertNotNull(visual);
        assertNotNull(visual.getIcono());
        // Each edge is stored in both orders, so the checks pass whichever end the generator lists
        // first.
        Set<String> pares = new HashSet<>();
        for (RegionAristaRedRelacionalVisual a : visual.getAristas()) {
            pares.add(a.getClaveA() + "|" + a.getClaveB());
            pares.add(a.getClaveB() + "|" + a.getClaveA());
        }
        // Both lines that share the IMEI get an edge to it, and the third line gets an edge only
        // to its own IMSI.
        assertTrue(pares.contains("ENTIDAD:1150000001|TEC:IMEI:356000000000011"), pares.toString());
        assertTrue(pares.contains("ENTIDAD:1150000002|TEC:IMEI:356000000000011"), pares.toString());
        assertTrue(pares.contains("ENTIDAD:1150000003|TEC:IMSI:722000000000099"), pares.toString());
        // The unrelated line must not be joined to the shared IMEI.
        assertTrue(!pares.contains("ENTIDAD:1150000003|TEC:IMEI:356000000000011"), pares.toString());
    }

    @Test
    void laVistaDeIdentidadesCompartidasSoloDibujaLaIdentidadDeVariasLineas() {
        ConfiguracionRedIdentidadTecnicaVisual cfg = new ConfiguracionRedIdentidadTecnicaVisual();
        // COMPARTIDAS keeps only identities seen on more than one line.
        cfg.setVista(ConfiguracionRedIdentidadTecnicaVisual.Vista.COMPARTIDAS);

        GeneradorRedIdentidadTecnicaRelacional.ResultadoVisual visual = new GeneradorRedIdentidadTecnicaRelacional()
                .generar(tecnica(), cfg, Collections.emptyMap(), 1180, 680);

        assertNotNull(visual);
        // Expected count: the IMEI to each of its two lines, 2 edges. The IMSI seen on one line
        // adds none.
        assertTrue(visual.getAristas().size() == 2, "aristas: " + visual.getAristas().size());
        // Every remaining edge must touch the shared IMEI node, confirming the IMSI edge was
        // dropped.
        for (RegionAristaRedRelacionalVisual a : visual.getAristas()) {
            assertTrue((a.getClaveA() + a.getClaveB()).contains("TEC:IMEI:356000000000011"));
        }
    }
}
