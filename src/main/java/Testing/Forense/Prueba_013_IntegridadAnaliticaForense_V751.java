/*
 * Locates the source root by walking up from the working directory, reads six source files as
 * text, and requires each to contain, or in one case lack, specific identifiers, calls or column
 * names. Nothing is compiled or executed; every check is a plain substring test, so renaming or
 * rewording any of those fragments fails it. exigir throws IllegalStateException at the first
 * failing check.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * PARTE 15AK: pruebas estructurales de los cierres presentes en el código.
 */
public final class Prueba_013_IntegridadAnaliticaForense_V751 {
    public static void main(String[] args) throws Exception {
        Path r = localizarRaizProyecto();
        String svc = leer(r.resolve("Servicios/ServicioIntegridadResultadoAnaliticoForense.java"));
        String tr = leer(r.resolve("Servicios/ServicioTrazabilidadExportacionForense.java"));
        String mf = leer(r.resolve("Servicios/ServicioModoForense.java"));
        String ctl = leer(r.resolve("Controladores/ControladorAnalisis.java"));
        String ini = leer(r.resolve("BaseDatos/InicializadorBaseDatos.java"));
        String pkg = leer(r.resolve("Servicios/ServicioGeneracionPaqueteForense.java"));

        exigir(svc.contains("marcarResultadosAnaliticosObsoletos") && svc.contains("validarExportacion"),
                "1. invalidación y guarda semántica central");
        exigir(svc.contains("ServicioIntegridadAnaliticaUnificada().calcular") && svc.contains("hashConfiguracion"),
                "2. hash de universo y configuración analítica");
        exigir(ctl.contains("registrarResultadoVigente(resultadoUnificado)") && ctl.contains("marcarResultadosAnaliticosObsoletos"),
                "3. alta VIGENTE e invalidación por cambio/nueva sesión");
        // Check 4 requires the ANALISIS_OBSOLETO literal to be absent from the traceability source
        // and the validarExportacion call to be present.
        exigir(!tr.contains("ANALISIS_OBSOLETO") && tr.contains("validarExportacion(idAnalisis)"),
                "4. preparación analítica fail-closed");
        exigir(mf.contains("validarExportacion(preparacion.getIdAnalisis())"),
                "5. segunda validación antes del registro forense");
        exigir(ini.contains("hash_universo_analizado") && ini.contains("estado_integridad_analitica"),
                "6. persistencia exportación <-> análisis/universo");
        exigir(pkg.contains("COINCIDE_CON_UNIVERSO_ANALIZADO") && pkg.contains("ANALISIS_OBSOLETO"),
                "7. COINCIDE_CON_DATASET_FINAL no certifica por sí solo productos analíticos");
        exigir(svc.contains("REFERENCIA_FUENTE_HUERFANA") && svc.contains("otras_fuentes"),
                "8. inventario de fuentes OTRAS validado");
        System.out.println("PARTE 15AK - PRUEBAS ESTRUCTURALES: OK");
    }

    /**
     * Examines the working directory and up to seven ancestors, eight levels in all, and stops
     * early at the filesystem root. At each level it accepts the directory itself or its src child
     * if the marker service file is there. Example: started in root/src/Testing, level 0 fails,
     * and level 1 (root/src) holds Servicios/... and is returned.
     */
    private static Path localizarRaizProyecto() {
        Path actual = Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("Servicios/ServicioIntegridadResultadoAnaliticoForense.java"))) {
                return actual;
            }
            Path src = actual.resolve("src");
            if (Files.isRegularFile(src.resolve("Servicios/ServicioIntegridadResultadoAnaliticoForense.java"))) {
                return src;
            }
        }
        throw new IllegalStateException("No se encontró la raíz de fuentes de BELDELOR desde user.dir="
                + System.getProperty("user.dir") + ". Verifique que el DELTA 15AK haya sido copiado al proyecto.");
    }

    /**
     * A missing file surfaces as the IOException from Files.readString and stops main.
     */
    private static String leer(Path p) throws Exception {
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    /**
     * Prints OK only after the condition passes.
     */
    private static void exigir(boolean ok, String m) {
        if (!ok) throw new IllegalStateException("FALLO: " + m);
        System.out.println("OK - " + m);
    }
}
