/*
 * Holds the nodes and edges of a relational graph for display: nodes carry a type, an event count
 * and a degree, and edges link two node keys with a type, a direction and event counts. Callers
 * fill the graph through agregarNodo and agregarArista and read it back as unmodifiable views.
 * Degree is set from outside, not computed from the edges, and the leaf counters rely on that
 * stored degree and match edges to nodes by exact key.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Modelo visual de la comunicación directa, los contactos y los nexos.
 */
public final class RedRelacionalIntegradaVisual {
    public enum TipoNodo {
        ABONADO_ANALIZADO,
        ABONADO_CONOCIDO,
        CONTACTO_COMUN,
        CONTACTO_EXCLUSIVO
    }

    public enum TipoArista {
        COMUNICACION_DIRECTA,
        CONTACTO,
        NEXO
    }

    public enum SentidoRelacion {
        SIN_DIRECCION,
        SALIENTE,
        ENTRANTE,
        BIDIRECCIONAL
    }

    public static final class Nodo {
        private final String clave;
        private final String etiqueta;
        private final TipoNodo tipo;
        private int eventos;
        private int grado;

        public Nodo(String clave, String etiqueta, TipoNodo tipo) {
            this.clave = limpiar(clave);
            this.etiqueta = limpiar(etiqueta);
            // A null type falls back to CONTACTO_EXCLUSIVO.
            this.tipo = tipo == null ? TipoNodo.CONTACTO_EXCLUSIVO : tipo;
        }

        public String getClave() { return clave; }
        public String getEtiqueta() { return etiqueta; }
        public TipoNodo getTipo() { return tipo; }
        public int getEventos() { return eventos; }
        public void setEventos(int eventos) { this.eventos = Math.max(0, eventos); }
        public int getGrado() { return grado; }
        public void setGrado(int grado) { this.grado = Math.max(0, grado); }
        /**
         * A leaf is a node whose stored degree is exactly 1, so it depends on setGrado having been
         * called; the default of 0 never counts.
         */
        public boolean isHoja() { return grado == 1; }
        public boolean isAbonadoAnalizado() { return tipo == TipoNodo.ABONADO_ANALIZADO; }
    }

    public static final class Arista {
        private final String claveA;
        private final String claveB;
        private final TipoArista tipo;
        private final int eventos;
        private final int eventosSalientes;
        private final int eventosEntrantes;
        private final SentidoRelacion sentido;
        private final String detalle;

        /**
         * Puts all events on one side: SALIENTE with 5 events gives 5 outgoing and 0 incoming,
         * ENTRANTE the reverse, and BIDIRECCIONAL or SIN_DIRECCION give 0 and 0.
         */
        public Arista(String claveA, String claveB, TipoArista tipo,
                int eventos, SentidoRelacion sentido, String detalle) {
            this(claveA, claveB, tipo, eventos,
                    sentido == SentidoRelacion.SALIENTE ? eventos : 0,
                    sentido == SentidoRelacion.ENTRANTE ? eventos : 0,
                    sentido, detalle);
        }

        public Arista(String claveA, String claveB, TipoArista tipo,
                int eventos, int eventosSalientes, int eventosEntrantes, SentidoRelacion sentido, String detalle) {
            this.claveA = limpiar(claveA);
            this.claveB = limpiar(claveB);
            // A null type defaults to CONTACTO and a null direction to SIN_DIRECCION; the split
            // counts are not checked to add up to eventos.
            this.tipo = tipo == null ? TipoArista.CONTACTO : tipo;
            this.eventos = Math.max(0, eventos);
            this.eventosSalientes = Math.max(0, eventosSalientes);
            this.eventosEntrantes = Math.max(0, eventosEntrantes);
            this.sentido = sentido == null ? SentidoRelacion.SIN_DIRECCION : sentido;
            this.detalle = limpiar(detalle);
        }

        public String getClaveA() { return claveA; }
        public String getClaveB() { return claveB; }
        public TipoArista getTipo() { return tipo; }
        public int getEventos() { return eventos; }
        public int getEventosSalientes() { return eventosSalientes; }
        public int getEventosEntrantes() { return eventosEntrantes; }
        public SentidoRelacion getSentido() { return sentido; }
        public String getDetalle() { return detalle; }
    }

    private final List<Nodo> nodos = new ArrayList<Nodo>();
    private final List<Arista> aristas = new ArrayList<Arista>();

    /**
     * Null arguments are ignored, and repeated keys are not detected, so the same node or edge can
     * be added twice.
     */
    public void agregarNodo(Nodo nodo) { if (nodo != null) nodos.add(nodo); }
    public void agregarArista(Arista arista) { if (arista != null) aristas.add(arista); }
    /**
     * Read-only views over the live lists, so later additions show through in a view already
     * handed out.
     */
    public List<Nodo> getNodos() { return Collections.unmodifiableList(nodos); }
    public List<Arista> getAristas() { return Collections.unmodifiableList(aristas); }

    public int getCantidadHojas() {
        int total = 0;
        for (Nodo nodo : nodos) {
            if (nodo != null && nodo.isHoja()) total++;
        }
        return total;
    }

    /**
     * Counts leaves touching at least one BIDIRECCIONAL edge at either end; the break keeps each
     * leaf counted once even when several edges match. Cost grows with nodes times edges.
     */
    public int getCantidadHojasBidireccionales() {
        int total = 0;
        for (Nodo nodo : nodos) {
            if (nodo == null || !nodo.isHoja()) continue;
            for (Arista arista : aristas) {
                if (arista != null && arista.getSentido() == SentidoRelacion.BIDIRECCIONAL
                        && (nodo.getClave().equals(arista.getClaveA()) || nodo.getClave().equals(arista.getClaveB()))) {
                    total++;
                    break;
                }
            }
        }
        return total;
    }

    /**
     * True as soon as one node exists; edges alone do not count.
     */
    public boolean tieneResultados() { return !nodos.isEmpty(); }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
