/*
 * Turns an existing analysis result into a graph of nodes and edges for display, and can then trim
 * that graph to a smaller view. construir first creates one node per analysed subscriber and maps
 * its normalised numbers back to its id. It then counts call and SMS directions from the raw
 * events, adds direct, contact and indirect-link edges, and finally sets each node's degree.
 * filtrar works only on a graph that construir has already produced. DireccionesCalculadas,
 * ConteosDireccionales and AcumuladoContacto are scratch holders that live only during one
 * construir call.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoContactoPorAbonadoAnalitico;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.EventoCelda;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Construye la visualización relacional integrada a partir del resultado analítico existente.
 * No relee archivos ni reemplaza el cálculo de contactos directos, comunes o exclusivos.
 */
public final class ServicioRedRelacionalIntegradaVisual {

    /**
     * Every number used as a map key goes through this one normaliser, so keys built from entity
     * numbers, event endpoints and contact counterparts match when they denote the same number.
     */
    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

    /**
     * Works in four passes: entity nodes, direct edges, contact nodes with their edges, then nexus
     * edges; degrees are filled in last, once every edge is known. A null result or one with no
     * entities yields an empty graph.
     */
    public RedRelacionalIntegradaVisual construir(ResultadoAnalisisBase resultado) {
        RedRelacionalIntegradaVisual salida = new RedRelacionalIntegradaVisual();
        // Returning early here also skips construirDirecciones, so no events are scanned when
        // there is nothing to attach them to.
        if (resultado == null || resultado.getEntidades().isEmpty()) return salida;

        /// Entidades (propietarios analizados).
        Map<Long, String> claveNodoEntidad = new LinkedHashMap<>();
        // Maps each normalised number to the entity owning it; putIfAbsent means that when two
        // entities share a number, the first one listed keeps it.
        Map<String, Long> entidadPorClaveNumerica = new LinkedHashMap<>();
        Map<String, RedRelacionalIntegradaVisual.Nodo> nodos = new LinkedHashMap<>();

        for (EntidadAnalitica entidad : resultado.getEntidades()) {
            // Entities with a non-positive id get no node, so anything that refers to them later
            // finds no key in claveNodoEntidad and is dropped.
            if (entidad == null || entidad.getIdAbonado() <= 0) continue;
            String claveNodo = "A:" + entidad.getIdAbonado();
            RedRelacionalIntegradaVisual.Nodo nodo = new RedRelacionalIntegradaVisual.Nodo(
                    claveNodo, entidad.getEtiquetaVisible(), RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO);
            nodos.put(claveNodo, nodo);
            salida.agregarNodo(nodo);
            claveNodoEntidad.put(entidad.getIdAbonado(), claveNodo);
            for (String clave : entidad.getClavesNumericas()) {
                String k = normalizar(clave);
                if (!k.isEmpty()) entidadPorClaveNumerica.putIfAbsent(k, entidad.getIdAbonado());
            }
            String principal = normalizar(entidad.getNumeroPrincipal());
            if (!principal.isEmpty()) entidadPorClaveNumerica.putIfAbsent(principal, entidad.getIdAbonado());
        }

        /// Direcciones de los eventos comunicativos.
        DireccionesCalculadas direcciones = construirDirecciones(resultado, entidadPorClaveNumerica);

        /// Grado por nodo.
        Map<String, LinkedHashSet<String>> vecinos = new LinkedHashMap<>();
        // Holds one key per endpoint pair and edge type, shared by every agregarArista call so
        // that each kind of edge between two nodes is drawn once.
        Set<String> aristasUnicas = new LinkedHashSet<>();

        /// Comunicaciones directas entre abonados analizados.
        for (ResultadoRelacionDirectaAnalitica relacion : resultado.getRelacional().getRelacionesDirectas()) {
            if (relacion == null) continue;
            String a = claveNodoEntidad.get(relacion.getIdEntidadA());
            String b = claveNodoEntidad.get(relacion.getIdEntidadB());
            // Self-relations and relations to entities without a node are discarded.
            if (a == null || b == null || a.equals(b)) continue;
            // Directions come from the event scan rather than from the relation itself: salientes
            // counts events from A to B and entrantes from B to A, and relacion.getEventos() stays
            // the edge weight.
            int salientes = direcciones.eventosDirectos(relacion.getIdEntidadA(), relacion.getIdEntidadB());
            int entrantes = direcciones.eventosDirectos(relacion.getIdEntidadB(), relacion.getIdEntidadA());
            agregarArista(salida, aristasUnicas, vecinos, new RedRelacionalIntegradaVisual.Arista(
                    a, b, RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA,
                    relacion.getEventos(), salientes, entrantes, sentido(salientes, entrantes),
                    "Comunicación directa"));
        }

        /// Contactos con abonados conocidos o no conocidos. Estos tipos se conservan separados.
        Map<String, AcumuladoContacto> contactos = new LinkedHashMap<>();
        for (ResultadoContactoPorAbonadoAnalitico contacto : resultado.getRelacional().getContactosPorAbonado()) {
            if (contacto == null || contacto.getIdEntidad() <= 0) continue;
            String claveEntidad = claveNodoEntidad.get(contacto.getIdEntidad());
            if (claveEntidad == null) continue;
            String claveContraparte = normalizar(contacto.getClaveContraparte());
            if (claveContraparte.isEmpty()) continue;
            Long idSeleccionada = entidadPorClaveNumerica.get(claveContraparte);
            // A counterpart whose number belongs to an analysed entity is already drawn as a
            // direct edge, so it must not also appear as a separate contact node.
            if (idSeleccionada != null && claveNodoEntidad.containsKey(idSeleccionada)) continue;

            String claveNodoContacto = "C:" + claveContraparte;
            // Contact rows are merged by normalised counterpart number; the label and the
            // known-subscriber flag are taken from the first row seen for that number.
            AcumuladoContacto ac = contactos.computeIfAbsent(claveNodoContacto, k -> new AcumuladoContacto(
                    claveNodoContacto, contacto.getContraparteVisible(),
                    contacto.getTipoContraparte() == ResultadoContactoPorAbonadoAnalitico.TipoContraparte.ABONADO_CONOCIDO));
            // Negative event counts are clamped to zero both in the node total and in the
            // per-owner count.
            ac.eventos += Math.max(0, contacto.getEventos());
            ac.propietarios.add(contacto.getIdEntidad());
            ac.eventosPorPropietario.merge(contacto.getIdEntidad(), Math.max(0, contacto.getEventos()), Integer::sum);
            ConteosDireccionales conteo = direcciones.contacto(contacto.getIdEntidad(), claveContraparte);
            ac.direccionPorPropietario.computeIfAbsent(contacto.getIdEntidad(), k -> new ConteosDireccionales()).acumular(conteo);
        }

        List<AcumuladoContacto> ordenados = new ArrayList<>(contactos.values());
        // Contacts become nodes in order of total events, highest first, with ties broken by label
        // ignoring case; this is also the order in which their edges are added.
        ordenados.sort(Comparator.<AcumuladoContacto>comparingInt(c -> c.eventos).reversed()
                .thenComparing(c -> c.etiqueta, String.CASE_INSENSITIVE_ORDER));
        for (AcumuladoContacto ac : ordenados) {
            // Known subscriber wins over everything; otherwise a contact reached by two or more
            // owners is common and one reached by a single owner is exclusive. Example: an unknown
            // number seen by entities 4 and 9 becomes CONTACTO_COMUN, with one edge from each of
            // them.
            RedRelacionalIntegradaVisual.TipoNodo tipo = ac.abonadoConocido
                    ? RedRelacionalIntegradaVisual.TipoNodo.ABONADO_CONOCIDO
                    : ac.propietarios.size() >= 2
                    ? RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN
                    : RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO;
            RedRelacionalIntegradaVisual.Nodo nodo = new RedRelacionalIntegradaVisual.Nodo(ac.claveNodo, ac.etiqueta, tipo);
            nodo.setEventos(ac.eventos);
            nodos.put(ac.claveNodo, nodo);
            salida.agregarNodo(nodo);
            for (Long idEntidad : ac.propietarios) {
                String claveEntidad = claveNodoEntidad.get(idEntidad);
                if (claveEntidad == null) continue;
                int eventos = ac.eventosPorPropietario.getOrDefault(idEntidad, 0);
                ConteosDireccionales conteo = ac.direccionPorPropietario.getOrDefault(idEntidad, ConteosDireccionales.VACIO);
                // Each owner gets its own edge, weighted by that owner's events only; its
                // direction comes from the counts that owner accumulated, or zero when none were
                // found.
                agregarArista(salida, aristasUnicas, vecinos, new RedRelacionalIntegradaVisual.Arista(
                        claveEntidad, ac.claveNodo, RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
                        eventos, conteo.salientes, conteo.entrantes, sentido(conteo.salientes, conteo.entrantes),
                        tipo == RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN
                                ? "Contacto común"
                                : tipo == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_CONOCIDO
                                ? "Abonado conocido" : "Contacto exclusivo"));
            }
        }

        /// Nexo indirecto. Se muestra solo si ambos propietarios no comunicaron directamente.
        for (ResultadoNexoAnalitico nexo : resultado.getRelacional().getNexos()) {
            // A nexus is drawn only between owners that have no direct communications, so a pair
            // never shows both a direct edge and a nexus edge.
            if (nexo == null || nexo.getIdEntidadA() <= 0 || nexo.getIdEntidadB() <= 0
                    || nexo.getComunicacionesDirectas() > 0) continue;
            // A nexus whose combined evidence is zero is skipped.
            int peso = pesoNexo(nexo);
            if (peso <= 0) continue;
            String a = claveNodoEntidad.get(nexo.getIdEntidadA());
            String b = claveNodoEntidad.get(nexo.getIdEntidadB());
            if (a == null || b == null || a.equals(b)) continue;
            agregarArista(salida, aristasUnicas, vecinos, new RedRelacionalIntegradaVisual.Arista(
                    a, b, RedRelacionalIntegradaVisual.TipoArista.NEXO, peso,
                    RedRelacionalIntegradaVisual.SentidoRelacion.SIN_DIRECCION, detalleNexo(nexo)));
        }

        // Degree is the number of distinct neighbours across every edge type, so two edges of
        // different types to the same node count once.
        for (RedRelacionalIntegradaVisual.Nodo nodo : nodos.values()) {
            nodo.setGrado(vecinos.getOrDefault(nodo.getClave(), new LinkedHashSet<>()).size());
        }
        return salida;
    }

    /**
     * Analysed subscribers are always kept; other nodes compete for a limited number of slots, and
     * an edge survives only when both of its ends survive. A null configuration falls back to a
     * default-constructed one.
     */
    public RedRelacionalIntegradaVisual filtrar(RedRelacionalIntegradaVisual completa,
                                                ConfiguracionRedRelacionalVisual configuracion) {
        RedRelacionalIntegradaVisual salida = new RedRelacionalIntegradaVisual();
        if (completa == null || !completa.tieneResultados()) return salida;
        ConfiguracionRedRelacionalVisual cfg = configuracion == null ? new ConfiguracionRedRelacionalVisual() : configuracion;

        Map<String, RedRelacionalIntegradaVisual.Nodo> porClave = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Nodo n : completa.getNodos()) {
            if (n != null) porClave.put(n.getClave(), n);
        }
        LinkedHashSet<String> candidatas = new LinkedHashSet<>();
        for (RedRelacionalIntegradaVisual.Nodo n : completa.getNodos()) {
            if (n == null) continue;
            // A peripheral node must reach the minimum event count. The NUCLEO view rejects leaf
            // nodes and the HOJAS view rejects non-leaf nodes; any other view applies neither
            // test.
            if (n.isAbonadoAnalizado()) {
                candidatas.add(n.getClave());
            } else if (n.getEventos() >= cfg.getMinimoEventos()
                    && !(cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.NUCLEO && n.isHoja())
                    && !(cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.HOJAS && !n.isHoja())) {
                candidatas.add(n.getClave());
            }
        }
        List<RedRelacionalIntegradaVisual.Nodo> perifericos = new ArrayList<>();
        for (String clave : candidatas) {
            RedRelacionalIntegradaVisual.Nodo n = porClave.get(clave);
            if (n != null && !n.isAbonadoAnalizado()) perifericos.add(n);
        }
        // The busiest peripherals come first, ties broken by label ignoring case, so the cut below
        // keeps the highest-volume contacts.
        perifericos.sort(Comparator.comparingInt(RedRelacionalIntegradaVisual.Nodo::getEventos).reversed()
                .thenComparing(RedRelacionalIntegradaVisual.Nodo::getEtiqueta, String.CASE_INSENSITIVE_ORDER));

        LinkedHashSet<String> permitidas = new LinkedHashSet<>();
        for (RedRelacionalIntegradaVisual.Nodo n : completa.getNodos()) {
            if (n != null && n.isAbonadoAnalizado()) permitidas.add(n.getClave());
        }
        // Example: maximoContactos 20 with 7 candidates keeps all 7; a zero or negative maximum
        // keeps only the analysed subscribers.
        int limite = Math.min(cfg.getMaximoContactos(), perifericos.size());
        for (int i = 0; i < limite; i++) permitidas.add(perifericos.get(i).getClave());
        // In the HOJAS view, a single pass over the non-nexus edges adds the far end of any edge
        // that touches an already allowed key. Because analysed subscribers are allowed from the
        // start, their direct neighbours come back even if they failed the filters above. The
        // result depends on edge order.
        if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.HOJAS) {
            for (RedRelacionalIntegradaVisual.Arista a : completa.getAristas()) {
                if (a == null || a.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) continue;
                if (permitidas.contains(a.getClaveA())) permitidas.add(a.getClaveB());
                if (permitidas.contains(a.getClaveB())) permitidas.add(a.getClaveA());
            }
        }

        for (RedRelacionalIntegradaVisual.Nodo n : completa.getNodos()) {
            if (n != null && permitidas.contains(n.getClave())) salida.agregarNodo(n);
        }
        for (RedRelacionalIntegradaVisual.Arista a : completa.getAristas()) {
            if (a == null) continue;
            if (!cfg.isMostrarNexos() && a.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) continue;
            // Nodes and edges are reused from the full graph, not copied, and keep their original
            // order.
            if (permitidas.contains(a.getClaveA()) && permitidas.contains(a.getClaveB())) salida.agregarArista(a);
        }
        return salida;
    }

    /**
     * Only calls and SMS count. When both ends belong to different entities, a directed
     * entity-to-entity event is recorded. When just one end is known, an outgoing or incoming
     * contact event is recorded against the unknown number. Events where neither end is known, or
     * where both ends belong to the same entity, add nothing.
     */
    private DireccionesCalculadas construirDirecciones(ResultadoAnalisisBase resultado,
                                                       Map<String, Long> entidadPorClave) {
        DireccionesCalculadas salida = new DireccionesCalculadas();
        if (resultado == null) return salida;
        for (EventoAnalitico analitico : resultado.getEventos()) {
            if (analitico == null || analitico.getEvento() == null) continue;
            TipoEventoAnalisis tipo = analitico.getTipoAnalitico();
            if (tipo != TipoEventoAnalisis.LLAMADA && tipo != TipoEventoAnalisis.SMS) continue;
            EventoCelda evento = analitico.getEvento();
            String origen = normalizar(evento.getOrigen());
            String destino = normalizar(evento.getDestino());
            if (origen.isEmpty() || destino.isEmpty()) continue;
            Long idOrigen = entidadPorClave.get(origen);
            Long idDestino = entidadPorClave.get(destino);
            // Both ends resolving to the same entity falls into the else branch, where neither
            // condition holds, so such events are ignored.
            if (idOrigen != null && idDestino != null && !idOrigen.equals(idDestino)) {
                salida.registrarDirecta(idOrigen, idDestino);
            } else {
                if (idOrigen != null && idDestino == null) salida.registrarContactoSaliente(idOrigen, destino);
                if (idDestino != null && idOrigen == null) salida.registrarContactoEntrante(idDestino, origen);
            }
        }
        return salida;
    }

    private void agregarArista(RedRelacionalIntegradaVisual salida, Set<String> aristasUnicas,
                               Map<String, LinkedHashSet<String>> vecinos,
                               RedRelacionalIntegradaVisual.Arista arista) {
        String a = arista.getClaveA();
        String b = arista.getClaveB();
        // Putting the smaller key first makes A→B and B→A of the same type collapse to one key.
        // Example: "A:3" and "A:12" give "A:12|A:3|COMUNICACION_DIRECTA", since the comparison is
        // lexicographic.
        String par = a.compareTo(b) <= 0 ? a + "|" + b + "|" + arista.getTipo() : b + "|" + a + "|" + arista.getTipo();
        // A duplicate is dropped before anything is recorded, so the first edge added for a pair
        // and type is the one kept, and neighbour sets are not touched.
        if (!aristasUnicas.add(par)) return;
        salida.agregarArista(arista);
        vecinos.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        vecinos.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
    }

    /**
     * Adds every kind of evidence, with nulls and negatives counted as zero. Example: 2 common
     * contacts, 1 common cell and null temporal counts give a weight of 3.
     */
    private int pesoNexo(ResultadoNexoAnalitico n) {
        int total = Math.max(0, n.getContactosComunes()) + Math.max(0, n.getCeldasComunes());
        total += valor(n.getCoincidenciasTemporales());
        total += valor(n.getCoincidenciasEspacioTemporales());
        total += valor(n.getSucesiones());
        return total;
    }

    /**
     * Lists only the positive counts, joined by " · "; any positive weight from pesoNexo therefore
     * yields a non-empty text.
     */
    private String detalleNexo(ResultadoNexoAnalitico n) {
        List<String> partes = new ArrayList<>();
        if (n.getContactosComunes() > 0) partes.add(n.getContactosComunes() + " contacto(s) común(es)");
        if (n.getCeldasComunes() > 0) partes.add(n.getCeldasComunes() + " celda(s) común(es)");
        if (valor(n.getCoincidenciasTemporales()) > 0) partes.add(valor(n.getCoincidenciasTemporales()) + " coinc. temporal(es)");
        if (valor(n.getCoincidenciasEspacioTemporales()) > 0) partes.add(valor(n.getCoincidenciasEspacioTemporales()) + " coinc. espacio-temp.");
        if (valor(n.getSucesiones()) > 0) partes.add(valor(n.getSucesiones()) + " sucesión(es)");
        return String.join(" · ", partes);
    }

    private int valor(Integer v) {
        return v == null ? 0 : Math.max(0, v);
    }

    /**
     * Example: 3 outgoing and 0 incoming give SALIENTE, and 0 and 0 give SIN_DIRECCION.
     */
    private RedRelacionalIntegradaVisual.SentidoRelacion sentido(int salientes, int entrantes) {
        if (salientes > 0 && entrantes > 0) return RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL;
        if (salientes > 0) return RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE;
        if (entrantes > 0) return RedRelacionalIntegradaVisual.SentidoRelacion.ENTRANTE;
        return RedRelacionalIntegradaVisual.SentidoRelacion.SIN_DIRECCION;
    }

    /**
     * Registration and lookup both build their keys here, and each normalises the counterpart the
     * same way, so the two keys match.
     */
    private String claveDireccion(long idEntidad, String claveContraparte) {
        return idEntidad + "|" + normalizar(claveContraparte);
    }

    /**
     * The ">" separator keeps the key ordered, so 4>9 and 9>4 are counted apart.
     */
    private String claveDireccionDirecta(long idOrigen, long idDestino) {
        return idOrigen + ">" + idDestino;
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private String normalizar(String valor) {
        return normalizador.normalizar(valor);
    }

    private static final class ConteosDireccionales {
        /**
         * This zero instance is shared and returned for failed lookups; construir only reads it or
         * passes it as the source to acumular, never as the target.
         */
        private static final ConteosDireccionales VACIO = new ConteosDireccionales();
        private int salientes;
        private int entrantes;

        /**
         * Adds another count into this one, treating negative parts as zero and ignoring null.
         */
        private void acumular(ConteosDireccionales otro) {
            if (otro == null) return;
            salientes += Math.max(0, otro.salientes);
            entrantes += Math.max(0, otro.entrantes);
        }
    }

    /**
     * This class is non-static because its key builders use the enclosing service's normaliser.
     */
    private final class DireccionesCalculadas {
        private final LinkedHashMap<String, ConteosDireccionales> contactos = new LinkedHashMap<>();
        private final LinkedHashMap<String, Integer> directas = new LinkedHashMap<>();

        private void registrarDirecta(long idOrigen, long idDestino) {
            String clave = claveDireccionDirecta(idOrigen, idDestino);
            directas.put(clave, directas.getOrDefault(clave, 0) + 1);
        }

        private void registrarContactoSaliente(long idEntidad, String contraparte) {
            contactos.computeIfAbsent(claveDireccion(idEntidad, contraparte), k -> new ConteosDireccionales()).salientes++;
        }

        private void registrarContactoEntrante(long idEntidad, String contraparte) {
            contactos.computeIfAbsent(claveDireccion(idEntidad, contraparte), k -> new ConteosDireccionales()).entrantes++;
        }

        private int eventosDirectos(long idOrigen, long idDestino) {
            return directas.getOrDefault(claveDireccionDirecta(idOrigen, idDestino), 0);
        }

        private ConteosDireccionales contacto(long idEntidad, String contraparte) {
            ConteosDireccionales conteo = contactos.get(claveDireccion(idEntidad, contraparte));
            return conteo == null ? ConteosDireccionales.VACIO : conteo;
        }
    }

    /**
     * Gathers every contact row for one counterpart number, keeping each owner's event count and
     * direction counts apart so that one edge per owner can be weighted on its own.
     */
    private static final class AcumuladoContacto {
        private final String claveNodo;
        private final String etiqueta;
        private final boolean abonadoConocido;
        private final LinkedHashSet<Long> propietarios = new LinkedHashSet<>();
        private final LinkedHashMap<Long, Integer> eventosPorPropietario = new LinkedHashMap<>();
        private final LinkedHashMap<Long, ConteosDireccionales> direccionPorPropietario = new LinkedHashMap<>();
        private int eventos;

        private AcumuladoContacto(String claveNodo, String etiqueta, boolean abonadoConocido) {
            this.claveNodo = claveNodo;
            // A blank or null label falls back to the node key, for example "C:" followed by the
            // normalised number.
            this.etiqueta = etiqueta == null || etiqueta.trim().isEmpty() ? claveNodo : etiqueta.trim();
            this.abonadoConocido = abonadoConocido;
        }
    }
}
