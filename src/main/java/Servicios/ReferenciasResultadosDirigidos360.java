/*
 * Holds read-only lookups from composite keys to lists of evidence references, with one map for
 * contacts and one for technical values given as a type and value pair. The constructor copies
 * both input maps once. The lookup methods rebuild their keys with the static claveContacto and
 * claveTecnica, so a lookup only matches entries whose keys were built the same way.
 */
package Servicios;

import Modelo.Analisis.ReferenciaRegistroAnalitico;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ReferenciasResultadosDirigidos360 {
    /**
     * Joins the parts of a key, so ("a","bc") and ("ab","c") give different keys.
     */
    private static final char SEP = '\u001F';
    private final Map<String, List<ReferenciaRegistroAnalitico>> contactos;
    private final Map<String, List<ReferenciaRegistroAnalitico>> tecnicas;

    public ReferenciasResultadosDirigidos360(Map<String, List<ReferenciaRegistroAnalitico>> contactos, Map<String, List<ReferenciaRegistroAnalitico>> tecnicas) {
        this.contactos = copiar(contactos);
        this.tecnicas = copiar(tecnicas);
    }

    /**
     * Returns an empty list rather than null when nothing is stored; a stored list is
     * unmodifiable.
     */
    public List<ReferenciaRegistroAnalitico> referenciasContacto(String entidadVisible, String claveContacto) {
        List<ReferenciaRegistroAnalitico> refs = contactos.get(claveContacto(entidadVisible, claveContacto));
        return refs == null ? Collections.<ReferenciaRegistroAnalitico>emptyList() : refs;
    }
    public static String claveContacto(String entidadVisible, String claveContacto) { return limpiar(entidadVisible) + SEP + limpiar(claveContacto); }
    /**
     * Counts stored keys, including any whose list became empty once null references were dropped.
     */
    public int getContactosConReferencias() { return contactos.size(); }

    public List<ReferenciaRegistroAnalitico> referenciasTecnica(String entidadVisible, String tipo, String valor) {
        List<ReferenciaRegistroAnalitico> refs = tecnicas.get(claveTecnica(entidadVisible, tipo, valor));
        return refs == null ? Collections.<ReferenciaRegistroAnalitico>emptyList() : refs;
    }
    /**
     * The entity is only trimmed, while type and value are also upper-cased with Locale.ROOT, so
     * (" A ", "imei", "111") and ("A", "IMEI", "111 ") give the same key; Locale.ROOT keeps this
     * independent of the default locale.
     */
    public static String claveTecnica(String entidadVisible, String tipo, String valor) { return limpiar(entidadVisible) + SEP + limpiar(tipo).toUpperCase(Locale.ROOT) + SEP + limpiar(valor).toUpperCase(Locale.ROOT); }
    public int getValoresTecnicosConReferencias() { return tecnicas.size(); }

    /**
     * Rebuilds the map with trimmed, non-blank keys and null-free unmodifiable lists, keeping
     * insertion order; a null map yields an empty one. Keys "k" and " k " both become "k", and the
     * later entry's list replaces the earlier one.
     */
    private static Map<String, List<ReferenciaRegistroAnalitico>> copiar(Map<String, List<ReferenciaRegistroAnalitico>> origen) {
        LinkedHashMap<String, List<ReferenciaRegistroAnalitico>> copia = new LinkedHashMap<String, List<ReferenciaRegistroAnalitico>>();
        if (origen != null) {
            for (Map.Entry<String, List<ReferenciaRegistroAnalitico>> e : origen.entrySet()) {
                String clave = e.getKey() == null ? "" : e.getKey().trim();
                if (clave.isEmpty()) continue;
                ArrayList<ReferenciaRegistroAnalitico> refs = new ArrayList<ReferenciaRegistroAnalitico>();
                if (e.getValue() != null) for (ReferenciaRegistroAnalitico ref : e.getValue()) if (ref != null) refs.add(ref);
                copia.put(clave, Collections.unmodifiableList(refs));
            }
        }
        return Collections.unmodifiableMap(copia);
    }
    private static String limpiar(String valor){ return valor == null ? "" : valor.trim(); }
}
