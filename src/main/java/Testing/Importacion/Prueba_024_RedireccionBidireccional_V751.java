/*
 * Builds a temporary folder with two TEMIS-style reports, which differ only in their CRITERIO
 * line, and one generic text file, then checks how files are routed. The profile detector must
 * classify each report, the recursive planner must keep the generic file grouped under the folder
 * while listing each report as its own source, and the folder importer must skip both reports and
 * produce no events. The temporary folder is deleted in finally whether the checks pass or fail.
 */
package Testing.Importacion;

import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.ImportadorCarpetaGenerica;
import Mibelio.PlanificadorImportacionRecursiva;
import Mibelio.ResultadoImportacionCarpeta;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** BELDELOR 7.5.1 - 15DD:
 *  el sistema corrige la ruta en ambas direcciones. */
public final class Prueba_024_RedireccionBidireccional_V751 {

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("beldelor_15dd_rutas_");
        try {
            Path tecnico = dir.resolve("CELDA_TEMIS.txt");
            Path abonado = dir.resolve("ABONADO_TEMIS.txt");
            Path generico = dir.resolve("intervencion_generica.txt");
            // The CELDA criterion is expected to be detected as another source, and ANI_ORIGEN as
            // a subscriber report.
            temis(tecnico, "CELDA");
            temis(abonado, "ANI_ORIGEN");
            Files.writeString(generico,
                    "Registro TXT genérico: debe seguir bajo la carpeta.\n",
                    StandardCharsets.UTF_8);

            DetectorPerfilFuenteReal detector =
                    new DetectorPerfilFuenteReal();
            exigir(detector.detectar(tecnico.toFile()).esOtraFuente(),
                    "No detectó la sábana técnica TEMIS.");
            exigir(detector.detectar(abonado.toFile()).esAbonado(),
                    "No detectó la sábana de abonado TEMIS.");

            PlanificadorImportacionRecursiva.ResultadoPlanificacion plan =
                    new PlanificadorImportacionRecursiva().planificar(
                            Collections.singletonList(dir.toFile()));
            // Canonical paths make the comparison independent of relative segments and symbolic
            // links in the temporary directory path.
            Set<String> rutas = new HashSet<>();
            for (File fuente : plan.getFuentes()) {
                rutas.add(fuente.getCanonicalPath());
            }
            // The folder itself appears as a source and stands for the grouped generic file, which
            // must not also be listed on its own.
            exigir(rutas.contains(dir.toFile().getCanonicalPath()),
                    "Los TXT genéricos deben permanecer agrupados.");
            exigir(rutas.contains(tecnico.toFile().getCanonicalPath()),
                    "La sábana técnica debe pasar por decisión de destino independiente.");
            exigir(rutas.contains(abonado.toFile().getCanonicalPath()),
                    "La sábana de abonado debe conservar su ruta independiente.");
            exigir(!rutas.contains(generico.toFile().getCanonicalPath()),
                    "El TXT genérico se duplicó.");
            // Exactly three sources are expected: the folder and the two reports.
            exigir(plan.getCantidadFuentes() == 3,
                    "El plan agregó fuentes inesperadas.");

            ResultadoImportacionCarpeta resultado =
                    new ImportadorCarpetaGenerica().importar(
                            dir.toFile(), "", "", 1);
            // Zero events means the importer did not parse either TEMIS report as generic folder
            // content.
            exigir(resultado.getCantidadEventos() == 0,
                    "La carpeta generó eventos a partir de fuentes reconocidas ajenas.");
            // At least two skipped files are expected, one for each TEMIS report that has its own
            // destination.
            exigir(resultado.getArchivosOmitidos() >= 2,
                    "No se marcaron las fuentes de destino específico como omitidas.");

            System.out.println(
                    "BELDELOR 7.5.1 — 15DD — RUTAS Y BARRERAS: OK 9/9");
        } finally {
            borrar(dir.toFile());
        }
    }

    private static void temis(Path ruta, String criterio)
            throws Exception {
        // Writes a small header, the criterion line, a value line, a pipe-separated column header
        // and one data row, in UTF-8.
        Files.writeString(ruta,
                "SISTEMA TEMIS\nREPORTE DE TRAFICO\nCRITERIO: " + criterio
                        + "\nVALOR: 12345\nFECHA EVENTO | NRO A | CELDA\n"
                        + "01/10/2026 | 2610000000 | CELDA01\n",
                StandardCharsets.UTF_8);
    }

    private static void exigir(boolean condicion, String error) {
        if (!condicion) {
            throw new AssertionError(error);
        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; listFiles returns null
     * on an I/O error, and failed deletes are silently ignored.
     */
    private static void borrar(File archivo) {
        if (archivo == null || !archivo.exists()) return;
        if (archivo.isDirectory()) {
            File[] hijos = archivo.listFiles();
            if (hijos != null) {
                for (File hijo : hijos) borrar(hijo);
            }
        }
        archivo.delete();
    }
}
