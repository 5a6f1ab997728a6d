/*
 * Builds a temporary folder tree mixing loose files, a generic subfolder, an Audio folder, a
 * CD-style folder with inner Audio/SMS folders and a model folder, then plans sources from its
 * root with PlanificadorImportacionRecursiva. The planned sources are turned into paths relative
 * to the temporary base, which the test asserts as present or absent, together with exact source
 * and omission counts. A failure throws IllegalStateException, and the tree is deleted in the
 * finally block either way.
 */
package Testing.Importacion;

import Mibelio.PlanificadorImportacionRecursiva;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Prueba unitaria del PlanificadorImportacionRecursiva
 * sobre una estructura simulada de intervención con carpetas anidadas.
 * No depende de archivos reales — todo se genera dentro de un temporal.
 */
public class Prueba_020_PlanificadorImportacionRecursiva_V751 {

    public static void main(String[] args) throws Exception {
        Path base = Files.createTempDirectory("beldelor_hf27_");
        try {
            Path raiz = base.resolve("MIXTA");
            Files.createDirectories(raiz);

            // 1. Archivos directos de la carpeta padre.
            crearArchivo(raiz.resolve("intervencion_01.txt"));
            crearArchivo(raiz.resolve("libro_beldelor.xlsx"));
            crearArchivo(raiz.resolve("operador.xls"));
            crearArchivo(raiz.resolve("temis.pdf"));
            crearArchivo(raiz.resolve("ignorado.docx"));

            // 2. Subcarpeta genérica con TXT y otra planilla.
            crearArchivo(raiz.resolve("SUB/intervencion_02.txt"));
            crearArchivo(raiz.resolve("SUB/otra_planilla.xlsx"));

            // 3. Carpeta especializada "Audio".
            crearArchivo(raiz.resolve("Audio/audio_01.txt"));
            crearArchivo(raiz.resolve("Audio/extra_audio.xlsx"));

            // 4. Carpeta "CD" con metadato, pero con perfiles internos.
            crearArchivo(raiz.resolve("CD01/DatosCausa.txt"));
            Files.createDirectories(raiz.resolve("CD01/123456/Audio"));
            Files.createDirectories(raiz.resolve("CD01/123456/SMS"));
            crearArchivo(raiz.resolve("CD01/123456/Datos.txt"));
            crearArchivo(raiz.resolve("CD01/123456/Audio/cd_audio.txt"));
            crearArchivo(raiz.resolve("CD01/123456/SMS/cd_sms.txt"));
            crearArchivo(raiz.resolve("CD01/extra_cd.xlsx"));

            // 5. Carpeta abonado/modelo con contenedores Audio y SMS.
            crearArchivo(raiz.resolve("ABONADO_MODELO/CD02/Audio/modelo_audio.txt"));
            crearArchivo(raiz.resolve("ABONADO_MODELO/CD02/SMS/modelo_sms.txt"));

            PlanificadorImportacionRecursiva planificador = new PlanificadorImportacionRecursiva();
            // The root folder is the only input; everything below it must be found by the
            // planner's own recursion.
            PlanificadorImportacionRecursiva.ResultadoPlanificacion resultado =
                    planificador.planificar(Collections.singletonList(raiz.toFile()));

            // LinkedHashSet keeps planning order for the printout, but it would collapse duplicate
            // paths, so the exact count is checked on resultado rather than on this set.
            Set<String> relativas = new LinkedHashSet<>();
            for (File fuente : resultado.getFuentes()) {
                // Relativizing against base makes every path start with MIXTA, and replacing
                // backslashes makes the expected strings match on Windows as well.
                relativas.add(base.relativize(fuente.toPath()).toString().replace('\\', '/'));
            }

            exigir(relativas.contains("MIXTA"), "Falta la carpeta genérica que agrupa los TXT comunes.");
            exigir(relativas.contains("MIXTA/Audio"), "Falta la carpeta Audio especializada.");
            exigir(relativas.contains("MIXTA/CD01"), "Falta la carpeta CD especializada.");
            exigir(relativas.contains("MIXTA/libro_beldelor.xlsx"), "Falta el XLSX del contenedor.");
            exigir(relativas.contains("MIXTA/operador.xls"), "Falta el XLS del contenedor.");
            exigir(relativas.contains("MIXTA/temis.pdf"), "Falta el PDF del contenedor.");
            exigir(relativas.contains("MIXTA/SUB/otra_planilla.xlsx"), "Falta el XLSX anidado.");
            exigir(relativas.contains("MIXTA/Audio/extra_audio.xlsx"), "Falta el XLSX adicional dentro de Audio.");
            exigir(relativas.contains("MIXTA/CD01/extra_cd.xlsx"), "Falta el XLSX adicional dentro del CD.");
            exigir(relativas.contains("MIXTA/ABONADO_MODELO/CD02"), "La carpeta abonado/modelo con Audio/SMS no fue tratada como unidad.");
            exigir(!relativas.contains("MIXTA/intervencion_01.txt"), "El TXT genérico fue duplicado como fuente individual.");
            exigir(!relativas.contains("MIXTA/Audio/audio_01.txt"), "El TXT de Audio fue duplicado como fuente individual.");
            exigir(!relativas.contains("MIXTA/CD01/123456/Audio"), "Audio interno del CD fue duplicado como fuente independiente.");
            exigir(!relativas.contains("MIXTA/CD01/123456/SMS"), "SMS interno del CD fue duplicado como fuente independiente.");
            exigir(!relativas.contains("MIXTA/CD01/123456/Datos.txt"), "Datos.txt interno del CD fue planificado como fuente independiente.");
            exigir(!relativas.contains("MIXTA/CD01/123456/Audio/cd_audio.txt"), "El TXT Audio del CD fue duplicado como fuente individual.");
            exigir(!relativas.contains("MIXTA/CD01/123456/SMS/cd_sms.txt"), "El TXT SMS del CD fue duplicado como fuente individual.");
            exigir(!relativas.contains("MIXTA/ABONADO_MODELO/CD02/Audio"), "Audio de la carpeta abonado/modelo fue duplicado como fuente.");
            exigir(!relativas.contains("MIXTA/ABONADO_MODELO/CD02/SMS"), "SMS de la carpeta abonado/modelo fue duplicado como fuente.");
            // The ten positive checks above name exactly ten sources, so a count of 10 also rules
            // out unlisted sources such as SUB/intervencion_02.txt being planned on its own.
            exigir(resultado.getCantidadFuentes() == 10, "Cantidad inesperada de fuentes: " + resultado.getCantidadFuentes());
            // Exactly one element must be omitted; ignorado.docx is the only created file with an
            // extension none of the expected sources use.
            exigir(resultado.getCantidadOmitidos() == 1, "Cantidad inesperada de omitidos: " + resultado.getCantidadOmitidos());

            System.out.println("RESULTADO: PRUEBA HF27 SUPERADA");
            System.out.println("Fuentes planificadas: " + resultado.getCantidadFuentes());
            System.out.println("Elementos omitidos: " + resultado.getCantidadOmitidos());
            for (String relativa : relativas) {
                System.out.println(" - " + relativa);
            }
        } finally {
            eliminarRecursivo(base.toFile());
        }
    }

    /**
     * Writes a single byte so that no generated file is empty; parent folders are created first,
     * and existing files are left as they are.
     */
    private static void crearArchivo(Path archivo) throws Exception {
        Files.createDirectories(archivo.getParent());
        if (!Files.exists(archivo)) {
            Files.write(archivo, new byte[]{1});
        }
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }

    /**
     * Deletes children before their directory, since a directory must be empty before it can be
     * removed; a null result from listFiles is skipped.
     */
    private static void eliminarRecursivo(File archivo) {
        if (archivo == null || !archivo.exists()) {
            return;
        }
        if (archivo.isDirectory()) {
            File[] hijos = archivo.listFiles();
            if (hijos != null) {
                for (File hijo : hijos) {
                    eliminarRecursivo(hijo);
                }
            }
        }
        try {
            Files.deleteIfExists(archivo.toPath());
        } catch (Exception ignored) {
            // Limpieza auxiliar, no afecta el resultado de la prueba.
        }
    }
}
