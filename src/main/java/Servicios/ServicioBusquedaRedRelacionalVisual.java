/*
 * Searches a relational network's nodes for one or more terms and reports which node keys matched
 * and which terms found nothing. The input text becomes a list of distinct normalized terms, each
 * term is tested as a substring against every node's normalized key and label, and the outcome is
 * wrapped in an immutable Resultado. Normalization trims, lowercases with the root locale,
 * decomposes to NFD and strips combining marks, so case and accents are ignored on both sides.
 */
package Servicios;

import Modelo.Analisis.RedRelacionalIntegradaVisual;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Búsqueda local de nodos dentro de la red relacional. */
public final class ServicioBusquedaRedRelacionalVisual {

    /**
     * In all-terms mode the keys returned are the union of the nodes matching any term, kept only
     * when every term matched something; e.g. terms "ana" and "luis" hitting nodes A and B yield
     * keys [A, B] with completa true.
     */
    public Resultado buscar(RedRelacionalIntegradaVisual red, String texto, boolean todas) {
        List<String> terminos = terminos(texto);
        if (red == null || !red.tieneResultados() || terminos.isEmpty()) {
            // With no network, no results or no terms, every term is reported as missing and
            // completa is true only when the query itself had no terms.
            return new Resultado(terminos, Collections.<String>emptyList(), terminos, todas, terminos.isEmpty());
        }
        // Nodes are indexed by key: a repeated key keeps its first position but the later node
        // replaces it, and nodes with a blank key are skipped.
        LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo> nodos = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Nodo nodo : red.getNodos()) {
            if (nodo != null && !limpiar(nodo.getClave()).isEmpty()) nodos.put(nodo.getClave(), nodo);
        }
        LinkedHashSet<String> claves = new LinkedHashSet<>();
        List<String> faltantes = new ArrayList<>();
        for (String termino : terminos) {
            boolean encontro = false;
            for (RedRelacionalIntegradaVisual.Nodo nodo : nodos.values()) {
                // Key and label are joined with a space, so a term containing a space can match
                // across the end of the key and the start of the label.
                String bolsa = normalizar(nodo.getClave()) + " " + normalizar(nodo.getEtiqueta());
                if (!bolsa.contains(termino)) continue;
                encontro = true;
                claves.add(nodo.getClave());
            }
            if (!encontro) faltantes.add(termino);
        }
        // In all-terms mode completeness needs no missing term; otherwise a single matched key is
        // enough.
        boolean completa = todas ? faltantes.isEmpty() : !claves.isEmpty();
        // A partial match in all-terms mode returns no keys, although the missing terms are still
        // listed.
        if (todas && !completa) claves.clear();
        return new Resultado(terminos, new ArrayList<>(claves), faltantes, todas, completa);
    }

    /**
     * The text is split on line breaks, commas, semicolons and pipes but not on spaces; parts that
     * normalize to empty are dropped and duplicates keep their first position, so "Ana; ana |Luis"
     * gives ["ana", "luis"].
     */
    public List<String> terminos(String texto) {
        LinkedHashSet<String> unicos = new LinkedHashSet<>();
        String bruto = limpiar(texto);
        if (bruto.isEmpty()) return Collections.emptyList();
        for (String parte : bruto.split("[\\r\\n,;|]+")) {
            String n = normalizar(parte);
            if (!n.isEmpty()) unicos.add(n);
        }
        return Collections.unmodifiableList(new ArrayList<>(unicos));
    }

    private static String normalizar(String valor) {
        String s = limpiar(valor).toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }

    /**
     * Immutable snapshot of one search: the terms used, the matching keys, the terms with no
     * match, the mode and whether the search counts as complete.
     */
    public static final class Resultado {
        private final List<String> terminos;
        private final List<String> clavesCoincidentes;
        private final List<String> terminosFaltantes;
        private final boolean modoTodas;
        private final boolean completa;

        private Resultado(List<String> terminos, List<String> clavesCoincidentes, List<String> terminosFaltantes,
                          boolean modoTodas, boolean completa) {
            this.terminos = inmutable(terminos);
            this.clavesCoincidentes = inmutable(clavesCoincidentes);
            this.terminosFaltantes = inmutable(terminosFaltantes);
            this.modoTodas = modoTodas;
            this.completa = completa;
        }
        public List<String> getTerminos() { return terminos; }
        public List<String> getClavesCoincidentes() { return clavesCoincidentes; }
        public List<String> getTerminosFaltantes() { return terminosFaltantes; }
        public boolean isModoTodas() { return modoTodas; }
        public boolean isCompleta() { return completa; }
        public boolean tieneCoincidencias() { return !clavesCoincidentes.isEmpty(); }
        /**
         * Null or empty input becomes the shared empty list; anything else is copied and wrapped
         * as unmodifiable, so later changes to the caller's list do not reach the result.
         */
        private static List<String> inmutable(List<String> valores) { return valores == null || valores.isEmpty() ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(valores)); }
    }
}
