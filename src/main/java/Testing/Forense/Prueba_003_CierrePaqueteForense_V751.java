/*
 * Reads five service sources and checks, by the presence and absence of substrings, that the
 * forensic report, package generator, manifest, export shielding and map capture keep their agreed
 * wording and logic. Files are looked up from the working directory with a fallback to src. The
 * first failed condition throws, so the summary line prints only when all five checks hold.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Parte 15BD. Verifica coherencia documental y operativa del paquete forense. */
public final class Prueba_003_CierrePaqueteForense_V751 {
    public static void main(String[] args) throws Exception {
        Path raiz = Paths.get(System.getProperty("user.dir"));
        String informe = leer(raiz, "Servicios/GeneradorInformeForensePDF.java");
        String paquete = leer(raiz, "Servicios/ServicioGeneracionPaqueteForense.java");
        String manifiesto = leer(raiz, "Servicios/GeneradorManifiestoForense.java");
        String blindaje = leer(raiz, "Servicios/ServicioBlindajeExportacionForense.java");
        String captura = leer(raiz, "Servicios/ServicioCapturaMapa.java");

        ok(!informe.contains("w.campo(\"Empresa / prestataria\"") && informe.contains("w.seccion(\"9. Integridad del resultado anal\u00edtico\")")
                && informe.contains("w.seccion(\"10. Capturas y grabaciones del M\u00f3dulo Mapa\")")
                && informe.contains("w.seccion(\"11. Abonados, relaciones e incidentes\")")
                && informe.contains("w.seccion(\"12. Integridad del cierre\")")
                && informe.contains("w.seccion(\"13. Contenido del paquete y funci\u00f3n de cada componente\")")
                && informe.contains("w.seccion(\"14. Alcance, limitaciones y conclusi\u00f3n t\u00e9cnica\")"),
                "1. el informe no reintroduce EMPRESA y mantiene numeración de secciones sin duplicados");
        ok(informe.contains("hash_conjunto_sha256") && informe.contains("estado_procesamiento")
                && informe.contains("Cobertura de revisi\u00f3n del dataset final") && informe.contains("NO COINCIDE CON EL ESTADO FINAL")
                && informe.contains("IMPORTACION_FUENTE"),
                "2. fuentes de conjunto y cobertura real de revisión del dataset final quedan documentadas");
        // Two shapes of the metadata filter are accepted: a direct case-insensitive comparison of
        // the trimmed key against empresa, or a trimmed key k compared against empresa, expediente
        // and causa_expediente. Either one satisfies the check below.
        boolean depuraDirecto = paquete.contains("\"empresa\".equalsIgnoreCase(clave.trim())");
        boolean depuraNormalizado = paquete.contains("String k = clave.trim();")
                && paquete.contains("\"empresa\".equalsIgnoreCase(k)")
                && paquete.contains("\"expediente\".equalsIgnoreCase(k)")
                && paquete.contains("\"causa_expediente\".equalsIgnoreCase(k)");
        ok(paquete.contains("fila.keySet().removeIf") && (depuraDirecto || depuraNormalizado)
                && paquete.contains("elementos procesados, auxiliares e ignorados")
                && paquete.contains("huella SHA-256 de archivo") && paquete.contains("o de conjunto"),
                "3. dataset documental elimina metadatos retirados y la guía distingue inventario de utilización efectiva");

        // The shielding source must keep the count-only condition cantidadOmitida > 0, and must
        // not contain the variant that also triggers on non-empty observations.
        ok(manifiesto.contains("cantidad_archivos_inventariados")
                && manifiesto.contains("cantidad_archivos_contenedor_final_esperada")
                && manifiesto.contains("excluye los dos archivos de manifiesto y HASHES_SHA256.txt")
                && blindaje.contains("cantidadOmitida > 0") && !blindaje.contains("cantidadOmitida > 0 || !limpiar(observaciones).isEmpty()"),
                "4. el manifiesto aclara el alcance de su conteo y metadatos neutros no falsean el estado de exportación");

        // Requires both bounds, 10 and 360, on the original numeric aperture, plus a named
        // description of the aperture that is actually represented.
        ok(captura.contains("describirAperturaRepresentada(evento, poligono)")
                && captura.contains("getAperturaHuellaRender()")
                && captura.contains("predeterminada por valor ausente/inválido")
                && captura.contains("originalNumerica >= 10d") && captura.contains("originalNumerica <= 360d"),
                "5. captura y grabación diferencian apertura de origen de la apertura realmente representada");
        System.out.println("PARTE 15BD - CIERRE PAQUETE FORENSE Y COHERENCIA DOCUMENTAL: OK (5/5)");
    }
    /**
     * Same lookup as in the other forensic checks: the working directory first, then src/ when the
     * file is missing there and a src directory exists.
     */
    private static String leer(Path raiz,String relativo) throws Exception { Path p=raiz.resolve(relativo); if(!Files.exists(p) && Files.isDirectory(raiz.resolve("src"))) p=raiz.resolve("src").resolve(relativo); return Files.readString(p,StandardCharsets.UTF_8); }
    private static void ok(boolean condicion,String texto){ if(!condicion) throw new IllegalStateException("FALLO - "+texto); System.out.println("OK - "+texto); }
}
