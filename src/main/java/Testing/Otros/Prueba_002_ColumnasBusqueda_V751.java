/*
 * Checks the column lists that the column service returns for search and for search-and-replace,
 * given the same two arguments. The search list must start with TODAS followed by Ord., and Ord.
 * must resolve to column index 0. Neither list may hold the legacy company or case columns,
 * compared after normalization, and the replace list must hold neither TODAS nor Ord. The first
 * unmet condition throws IllegalStateException with its message, so later checks do not run.
 */
package Testing.Otros;

import Servicios.ServicioColumnasBeldelor;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Verificación ejecutable V7.5.1 de HF38 Parte 4E.
 *
 * BUSCAR comienza por TODAS seguido de Ord. para localizar registros.
 * BUSCAR Y REEMPLAZAR excluye TODAS, Ord. y los metadatos legacy.
 */
public final class Prueba_002_ColumnasBusqueda_V751 {

    /**
     * Private constructor, since the class only offers static members.
     */
    private Prueba_002_ColumnasBusqueda_V751() {}

    public static void main(String[] args) {
        String[] buscar = ServicioColumnasBeldelor.obtenerColumnasBusqueda("Destino", "Fin");
        String[] reemplazar = ServicioColumnasBeldelor.obtenerColumnasBuscarYReemplazar("Destino", "Fin");

        exigir(buscar.length > 2, "BUSCAR no devolvió columnas suficientes.");
        exigir("TODAS".equals(buscar[0]), "BUSCAR debe comenzar por TODAS.");
        exigir("Ord.".equals(buscar[1]), "BUSCAR debe ofrecer Ord. inmediatamente después de TODAS.");
        exigir(ServicioColumnasBeldelor.obtenerIndiceColumna("Ord.", "Destino", "Fin") == 0,
                "Ord. debe resolver al índice operativo 0.");
        verificarSinMetadatosLegacy("BUSCAR", buscar);
        verificarSinMetadatosLegacy("BUSCAR Y REEMPLAZAR", reemplazar);

        // The set is used only for membership tests, so duplicates in the replace list collapse
        // without changing the outcome.
        Set<String> rep = new LinkedHashSet<String>(Arrays.asList(reemplazar));
        exigir(!rep.contains("TODAS"), "BUSCAR Y REEMPLAZAR no debe ofrecer TODAS.");
        exigir(!rep.contains("Ord."), "Ord. debe ser sólo buscable, no reemplazable.");

        System.out.println("HF38 PARTE 4E - COLUMNAS DE BUSQUEDA: OK");
        System.out.println("BUSCAR: incluye TODAS + Ord. y excluye Empresa/Expediente.");
        System.out.println("BUSCAR Y REEMPLAZAR: excluye Ord. y metadatos legacy.");
    }

    /**
     * Each column is normalized before comparing, so slashed, spaced or accented spellings such as
     * Empresa/Prestataria still match the forbidden keys.
     */
    private static void verificarSinMetadatosLegacy(String contexto, String[] columnas) {
        for (String columna : columnas) {
            String n = normalizar(columna);
            exigir(!"EMPRESA".equals(n), contexto + " todavía contiene Empresa.");
            exigir(!"PRESTATARIA".equals(n), contexto + " todavía contiene Prestataria.");
            exigir(!"EMPRESAPRESTATARIA".equals(n), contexto + " todavía contiene Empresa/Prestataria.");
            exigir(!"EXPEDIENTE".equals(n), contexto + " todavía contiene Expediente.");
            exigir(!"CAUSA".equals(n), contexto + " todavía contiene Causa.");
            exigir(!"CAUSAEXPEDIENTE".equals(n), contexto + " todavía contiene Causa/Expediente.");
        }
    }

    /**
     * Decomposes to NFD, removes combining marks, upper-cases with the root locale and drops
     * everything except A-Z and 0-9; for example "Causa / Expediente" becomes CAUSAEXPEDIENTE, and
     * null becomes an empty string.
     */
    private static String normalizar(String valor) {
        return Normalizer.normalize(valor == null ? "" : valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9]", "");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
