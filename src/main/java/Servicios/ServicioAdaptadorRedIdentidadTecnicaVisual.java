/*
 * Turns a unified technical-identity result, which is a list of links between entities and
 * technical identifiers, into a two-sided visual network of entity nodes and technical-identifier
 * nodes. construirCompleta builds the whole graph with one node per distinct key and one
 * undirected edge per distinct entity–identifier pair. construirVisible filters that graph by
 * minimum records and by the shared or exclusive view. It then ranks the technical nodes and keeps
 * the top ones with their edges. vinculosVisibles maps the visible edges back to the source links,
 * and adaptarConfiguracion translates the view settings into the general relational-network
 * configuration.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServicioAdaptadorRedIdentidadTecnicaVisual {

    /**
     * Returns an empty network for null input. A null filter keeps links of every type. Nodes come
     * out in order of first appearance.
     */
    public RedRelacionalIntegradaVisual construirCompleta(
            ResultadoIdentidadTecnicaUnificada tecnica,
            TipoIdentidadTecnicaUnificada filtro) {
        RedRelacionalIntegradaVisual salida = new RedRelacionalIntegradaVisual();
        if (tecnica == null) return salida;
        LinkedHashMap<String, NodoAcumulado> nodos = new LinkedHashMap<>();
        LinkedHashSet<String> pares = new LinkedHashSet<>();
        List<RedRelacionalIntegradaVisual.Arista> aristas = new ArrayList<>();
        for (ResultadoVinculoIdentidadTecnicaUnificada v : tecnica.getVinculos()) {
            if (v == null || (filtro != null && v.getTipo()!=filtro)) continue;
            String e = claveEntidad(v), t = claveTecnica(v);
            // claveEntidad yields the bare prefix only when both the entity key and the visible
            // entity text are blank, so such links are skipped, as are links whose technical value
            // is blank after trimming.
            if (e.equals("ENTIDAD:") || limpiar(v.getValorTecnico()).isEmpty()) continue;
            // computeIfAbsent fixes the label and type from the first link seen for a key; later
            // links for that key only add events and neighbours.
            NodoAcumulado ne = nodos.computeIfAbsent(e, k -> new NodoAcumulado(e, visibleEntidad(v), RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO));
            NodoAcumulado nt = nodos.computeIfAbsent(t, k -> new NodoAcumulado(t, etiquetaTecnica(v), tipoNodoTecnico(v.getTipo())));
            // Records are clamped into the int range before being added, e.g. -5 becomes 0 and
            // 3000000000 becomes 2147483647.
            int eventos = limitarInt(v.getRegistros()); ne.eventos += eventos; nt.eventos += eventos;
            ne.vecinos.add(t); nt.vecinos.add(e);
            // The pair key is ordered lexicographically so that repeated links for the same entity
            // and identifier give a single edge. Only the first link's count reaches the edge,
            // while the nodes sum every link: links of 4 and 6 records for the same pair give
            // nodes 10 events each but an edge of 4.
            String par = e.compareTo(t) <= 0 ? e+"|"+t : t+"|"+e;
            if (pares.add(par)) aristas.add(new RedRelacionalIntegradaVisual.Arista(e,t,RedRelacionalIntegradaVisual.TipoArista.CONTACTO,eventos,0,0,RedRelacionalIntegradaVisual.SentidoRelacion.SIN_DIRECCION,
                    "Vínculo técnico observado · "+v.getTipo().getTextoVisible()+" · registros="+v.getRegistros()+" · repositorio(s)="+repositorios(v)));
        }
        // Nodes are added before edges. A node's degree is its number of distinct neighbours, not
        // its number of links.
        for (NodoAcumulado a : nodos.values()) {
            RedRelacionalIntegradaVisual.Nodo n = new RedRelacionalIntegradaVisual.Nodo(a.clave,a.etiqueta,a.tipo);
            n.setEventos(a.eventos); n.setGrado(a.vecinos.size()); salida.agregarNodo(n);
        }
        for (RedRelacionalIntegradaVisual.Arista a : aristas) salida.agregarArista(a);
        return salida;
    }

    /**
     * A null argument falls back to a default configuration. Minimum records maps to minimum
     * events, and maximum identities maps to maximum contacts.
     */
    public ConfiguracionRedRelacionalVisual adaptarConfiguracion(ConfiguracionRedIdentidadTecnicaVisual tecnica) {
        ConfiguracionRedIdentidadTecnicaVisual t = tecnica == null ? new ConfiguracionRedIdentidadTecnicaVisual() : tecnica;
        ConfiguracionRedRelacionalVisual r = new ConfiguracionRedRelacionalVisual();
        switch (t.getVista()) {
            case COMPARTIDAS -> r.setVista(ConfiguracionRedRelacionalVisual.Vista.NUCLEO);
            case EXCLUSIVAS -> r.setVista(ConfiguracionRedRelacionalVisual.Vista.HOJAS);
            default -> r.setVista(ConfiguracionRedRelacionalVisual.Vista.INTEGRADA);
        }
        r.setMinimoEventos(t.getMinimoRegistros());
        r.setMaximoContactos(t.getMaximoIdentidades());
        r.setMostrarNexos(false);
        return r;
    }

    public RedRelacionalIntegradaVisual construirVisible(
            ResultadoIdentidadTecnicaUnificada tecnica,
            ConfiguracionRedIdentidadTecnicaVisual configuracion) {
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracion == null
                ? new ConfiguracionRedIdentidadTecnicaVisual() : configuracion;

        // The type filter is applied while building the full graph, so later steps see only links
        // of that type.
        RedRelacionalIntegradaVisual completa = construirCompleta(tecnica, cfg.getTipo());
        RedRelacionalIntegradaVisual salida = new RedRelacionalIntegradaVisual();
        if (completa == null || !completa.tieneResultados()) return salida;

        LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo> nodos = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Nodo n : completa.getNodos()) {
            if (n != null) nodos.put(n.getClave(), n);
        }

        LinkedHashMap<String, List<RedRelacionalIntegradaVisual.Arista>> aristasPorTecnica = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Arista a : completa.getAristas()) {
            // Edges below the minimum record count are dropped before grouping, so the shared and
            // exclusive tests count only surviving edges.
            if (a == null || a.getEventos() < cfg.getMinimoRegistros()) continue;
            // Edges are grouped under whichever end carries the technical prefix. Edges with no
            // technical end are ignored.
            String tecnicaClave = esTecnica(a.getClaveA()) ? a.getClaveA()
                    : esTecnica(a.getClaveB()) ? a.getClaveB() : "";
            if (tecnicaClave.isEmpty()) continue;
            aristasPorTecnica.computeIfAbsent(tecnicaClave, k -> new ArrayList<>()).add(a);
        }

        List<String> tecnicas = new ArrayList<>();
        for (Map.Entry<String, List<RedRelacionalIntegradaVisual.Arista>> e : aristasPorTecnica.entrySet()) {
            // The grade is the number of distinct entities tied to this identifier. COMPARTIDAS
            // keeps grade 2 or more, EXCLUSIVAS keeps exactly 1, and any other view keeps all.
            int grado = entidadesDistintas(e.getValue(), e.getKey());
            if (cfg.getVista() == ConfiguracionRedIdentidadTecnicaVisual.Vista.COMPARTIDAS && grado < 2) continue;
            if (cfg.getVista() == ConfiguracionRedIdentidadTecnicaVisual.Vista.EXCLUSIVAS && grado != 1) continue;
            tecnicas.add(e.getKey());
        }

        // Ranking puts more distinct entities first, then more total events, then the label
        // compared case-insensitively. An IMEI shared by 3 entities outranks an IP shared by 2,
        // even if the IP has more events.
        tecnicas.sort((a, b) -> {
            List<RedRelacionalIntegradaVisual.Arista> aa = aristasPorTecnica.getOrDefault(a, Collections.emptyList());
            List<RedRelacionalIntegradaVisual.Arista> bb = aristasPorTecnica.getOrDefault(b, Collections.emptyList());
            int ga = entidadesDistintas(aa, a);
            int gb = entidadesDistintas(bb, b);
            if (ga != gb) return Integer.compare(gb, ga);
            long ea = eventos(aa);
            long eb = eventos(bb);
            if (ea != eb) return Long.compare(eb, ea);
            RedRelacionalIntegradaVisual.Nodo na = nodos.get(a);
            RedRelacionalIntegradaVisual.Nodo nb = nodos.get(b);
            String la = na == null ? a : na.getEtiqueta();
            String lb = nb == null ? b : nb.getEtiqueta();
            return la.compareToIgnoreCase(lb);
        });

        // Only the first maximum-identities identifiers in ranked order survive. Entity nodes
        // appear only through edges of surviving identifiers.
        int limite = Math.min(cfg.getMaximoIdentidades(), tecnicas.size());
        LinkedHashSet<String> tecnicasPermitidas = new LinkedHashSet<>(tecnicas.subList(0, limite));
        List<RedRelacionalIntegradaVisual.Arista> visibles = new ArrayList<>();
        LinkedHashSet<String> clavesVisibles = new LinkedHashSet<>();
        LinkedHashMap<String, LinkedHashSet<String>> vecinos = new LinkedHashMap<>();

        for (String tecnicaClave : tecnicasPermitidas) {
            for (RedRelacionalIntegradaVisual.Arista a : aristasPorTecnica.getOrDefault(tecnicaClave, Collections.emptyList())) {
                visibles.add(a);
                clavesVisibles.add(a.getClaveA());
                clavesVisibles.add(a.getClaveB());
                vecinos.computeIfAbsent(a.getClaveA(), k -> new LinkedHashSet<>()).add(a.getClaveB());
                vecinos.computeIfAbsent(a.getClaveB(), k -> new LinkedHashSet<>()).add(a.getClaveA());
            }
        }

        // Nodes are rebuilt as copies with degree recomputed from visible edges, but events are
        // carried over from the full graph. An entity linked to 3 identifiers, only 1 of them
        // visible, shows degree 1 with events from all 3.
        for (String clave : clavesVisibles) {
            RedRelacionalIntegradaVisual.Nodo original = nodos.get(clave);
            if (original == null) continue;
            RedRelacionalIntegradaVisual.Nodo copia = new RedRelacionalIntegradaVisual.Nodo(
                    original.getClave(), original.getEtiqueta(), original.getTipo());
            copia.setEventos(original.getEventos());
            copia.setGrado(vecinos.getOrDefault(clave, new LinkedHashSet<>()).size());
            salida.agregarNodo(copia);
        }
        // Edges are the same objects taken from the full graph, not copies.
        for (RedRelacionalIntegradaVisual.Arista a : visibles) salida.agregarArista(a);
        return salida;
    }

    private static boolean esTecnica(String clave) {
        return clave != null && clave.startsWith("TEC:");
    }

    /**
     * Counts distinct opposite ends of edges touching the given technical key. Null lists or null
     * edges count as nothing.
     */
    private static int entidadesDistintas(List<RedRelacionalIntegradaVisual.Arista> aristas, String tecnicaClave) {
        LinkedHashSet<String> entidades = new LinkedHashSet<>();
        if (aristas != null) {
            for (RedRelacionalIntegradaVisual.Arista a : aristas) {
                if (a == null) continue;
                if (tecnicaClave.equals(a.getClaveA())) entidades.add(a.getClaveB());
                else if (tecnicaClave.equals(a.getClaveB())) entidades.add(a.getClaveA());
            }
        }
        return entidades.size();
    }

    /**
     * Sums edge events as a long, treating negative values as 0.
     */
    private static long eventos(List<RedRelacionalIntegradaVisual.Arista> aristas) {
        long total = 0L;
        if (aristas != null) {
            for (RedRelacionalIntegradaVisual.Arista a : aristas) {
                if (a != null) total += Math.max(0, a.getEventos());
            }
        }
        return total;
    }

    /**
     * Rebuilds the visible network and returns the source links whose canonical entity–identifier
     * pair matches a visible edge. Every duplicate link for a visible pair is returned, in source
     * order, even though the edge itself kept only the first link's count.
     */
    public List<ResultadoVinculoIdentidadTecnicaUnificada> vinculosVisibles(
            ResultadoIdentidadTecnicaUnificada tecnica, ConfiguracionRedIdentidadTecnicaVisual configuracion) {
        List<ResultadoVinculoIdentidadTecnicaUnificada> out = new ArrayList<>();
        if (tecnica == null) return out;
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracion == null ? new ConfiguracionRedIdentidadTecnicaVisual() : configuracion;
        RedRelacionalIntegradaVisual visible = construirVisible(tecnica, cfg);
        Set<String> aristas = new LinkedHashSet<>();
        for (RedRelacionalIntegradaVisual.Arista a : visible.getAristas()) {
            if (a == null) continue;
            // The same ordered pair key as in construirCompleta, so edges and links compare
            // regardless of which end is A.
            String k = a.getClaveA().compareTo(a.getClaveB())<=0 ? a.getClaveA()+"|"+a.getClaveB() : a.getClaveB()+"|"+a.getClaveA();
            aristas.add(k);
        }
        for (ResultadoVinculoIdentidadTecnicaUnificada v : tecnica.getVinculos()) {
            if (v == null || (cfg.getTipo() != null && v.getTipo() != cfg.getTipo())) continue;
            String e = claveEntidad(v), t = claveTecnica(v);
            String k = e.compareTo(t)<=0 ? e+"|"+t : t+"|"+e;
            if (aristas.contains(k)) out.add(v);
        }
        return out;
    }

    /**
     * Falls back to the visible entity text when the key is blank. Since visibleEntidad falls back
     * to the key in turn, the result is empty only when both are blank.
     */
    private static String claveEntidad(ResultadoVinculoIdentidadTecnicaUnificada v) {
        String base = v == null ? "" : limpiar(v.getClaveEntidad());
        if (base.isEmpty() && v != null) base = visibleEntidad(v);
        return "ENTIDAD:"+base;
    }

    /**
     * The key includes the type name, so the same value under two identifier types becomes two
     * separate nodes.
     */
    private static String claveTecnica(ResultadoVinculoIdentidadTecnicaUnificada v) {
        if (v == null) return "TEC:IMEI:";
        return "TEC:"+v.getTipo().name()+":"+limpiar(v.getValorTecnico());
    }

    /**
     * Maps identifier types onto the relational network's node types: IMSI and IP get their own
     * node types, and every other type shares CONTACTO_EXCLUSIVO.
     */
    private static RedRelacionalIntegradaVisual.TipoNodo tipoNodoTecnico(TipoIdentidadTecnicaUnificada tipo) {
        if (tipo==TipoIdentidadTecnicaUnificada.IMSI) return RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN;
        if (tipo==TipoIdentidadTecnicaUnificada.IP) return RedRelacionalIntegradaVisual.TipoNodo.ABONADO_CONOCIDO;
        return RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO;
    }

    private static String etiquetaTecnica(ResultadoVinculoIdentidadTecnicaUnificada v){return v.getTipo().getTextoVisible()+" "+limpiar(v.getValorTecnico());}
    private static String visibleEntidad(ResultadoVinculoIdentidadTecnicaUnificada v){String s=limpiar(v.getEntidadVisible()); return s.isEmpty()?limpiar(v.getClaveEntidad()):s;}
    /**
     * Builds the repository text shown in the edge description, with a dash when the link is seen
     * in neither source.
     */
    private static String repositorios(ResultadoVinculoIdentidadTecnicaUnificada v){if(v.isObservadoEnGeneral()&&v.isObservadoEnOtrasFuentes())return "GENERAL + OTRAS FUENTES";if(v.isObservadoEnOtrasFuentes())return "OTRAS FUENTES";if(v.isObservadoEnGeneral())return "LLAMADAS/SMS/GPRS";return "—";}
    private static int limitarInt(long valor){return (int)Math.min(Integer.MAX_VALUE,Math.max(0L,valor));}
    private static String limpiar(String s){return s==null?"":s.trim();}

    /**
     * Mutable per-key accumulator used only inside construirCompleta. vecinos is a set so repeated
     * links do not raise the degree.
     */
    private static final class NodoAcumulado {
        private final String clave,etiqueta; private final RedRelacionalIntegradaVisual.TipoNodo tipo; private int eventos; private final Set<String> vecinos=new LinkedHashSet<>();
        private NodoAcumulado(String c,String e,RedRelacionalIntegradaVisual.TipoNodo t){clave=c;etiqueta=e;tipo=t;}
    }
}
