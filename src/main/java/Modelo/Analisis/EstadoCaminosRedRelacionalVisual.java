/*
 * Carries a fixed snapshot of the paths found between an origin key and a destination key in the
 * visual relational network, along with the panel's display flags and filter texts. The
 * constructor normalizes its inputs. Strings are trimmed, with null turned into empty. Lists are
 * copied into unmodifiable lists. The active index is clamped into range. Derived views are
 * computed on demand from this stored state: the active path, the selected paths, each Camino's
 * hop count, selector label and consecutive segments (Tramo).
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Estado puramente informativo para el panel de caminos existentes en la red relacional visual.
 *
 * Esta clase no ejecuta análisis ni toma decisiones de negocio; únicamente transporta el resumen
 * que debe pintar la interfaz.
 */
public final class EstadoCaminosRedRelacionalVisual {

    private final String claveOrigen;
    private final String claveDestino;
    private final String etiquetaOrigen;
    private final String etiquetaDestino;
    /**
     * Unmodifiable copy, or the shared empty list when the input was null or empty; entries
     * themselves may be null, which getCaminosSeleccionados skips.
     */
    private final List<Camino> caminos;
    /**
     * Holds -1 when there are no paths, otherwise a value within [0, size - 1].
     */
    private final int indiceActivo;
    /**
     * Kept as text rather than a number, so whatever formatted value the caller passed is shown
     * unchanged apart from trimming.
     */
    private final String cantidadTotal;
    private final boolean enumeracionCompleta;
    private final boolean mostrarTodos;
    private final boolean mostrarSeleccion;
    private final List<String> idsSeleccionados;
    private final String filtroMaxSaltos;
    private final String filtroTipoRelaciones;

    public EstadoCaminosRedRelacionalVisual(String claveOrigen, String claveDestino,
                                            String etiquetaOrigen, String etiquetaDestino,
                                            List<Camino> caminos, int indiceActivo,
                                            String cantidadTotal, boolean enumeracionCompleta,
                                            boolean mostrarTodos) {
        this(claveOrigen, claveDestino, etiquetaOrigen, etiquetaDestino, caminos, indiceActivo,
                cantidadTotal, enumeracionCompleta, mostrarTodos, false, Collections.emptyList(),
                "Sin límite", "Todos");
    }

    public EstadoCaminosRedRelacionalVisual(String claveOrigen, String claveDestino,
                                            String etiquetaOrigen, String etiquetaDestino,
                                            List<Camino> caminos, int indiceActivo,
                                            String cantidadTotal, boolean enumeracionCompleta,
                                            boolean mostrarTodos, boolean mostrarSeleccion,
                                            List<String> idsSeleccionados,
                                            String filtroMaxSaltos, String filtroTipoRelaciones) {
        this.claveOrigen = limpiar(claveOrigen);
        this.claveDestino = limpiar(claveDestino);
        this.etiquetaOrigen = limpiar(etiquetaOrigen);
        this.etiquetaDestino = limpiar(etiquetaDestino);
        // Copying before wrapping keeps later changes to the caller's list from reaching this
        // state.
        this.caminos = caminos == null || caminos.isEmpty()
                ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(caminos));
        // Clamping example: with 3 paths, an index of 7 becomes 2 and -4 becomes 0; with no paths
        // the result is -1 whatever index was passed.
        this.indiceActivo = this.caminos.isEmpty() ? -1
                : Math.max(0, Math.min(indiceActivo, this.caminos.size() - 1));
        this.cantidadTotal = limpiar(cantidadTotal);
        this.enumeracionCompleta = enumeracionCompleta;
        this.mostrarTodos = mostrarTodos;
        this.mostrarSeleccion = mostrarSeleccion;
        // Same copy rule as caminos, so a null id list never has to be checked by readers.
        this.idsSeleccionados = idsSeleccionados == null || idsSeleccionados.isEmpty()
                ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(idsSeleccionados));
        this.filtroMaxSaltos = limpiar(filtroMaxSaltos);
        this.filtroTipoRelaciones = limpiar(filtroTipoRelaciones);
    }

    public String getClaveOrigen() {
        return claveOrigen;
    }

    public String getClaveDestino() {
        return claveDestino;
    }

    public String getEtiquetaOrigen() {
        return etiquetaOrigen;
    }

    public String getEtiquetaDestino() {
        return etiquetaDestino;
    }

    public List<Camino> getCaminos() {
        return caminos;
    }

    public int getIndiceActivo() {
        return indiceActivo;
    }

    public String getCantidadTotal() {
        return cantidadTotal;
    }

    public boolean isEnumeracionCompleta() {
        return enumeracionCompleta;
    }

    public boolean isMostrarTodos() {
        return mostrarTodos;
    }

    public boolean isMostrarSeleccion() {
        return mostrarSeleccion;
    }

    public List<String> getIdsSeleccionados() {
        return idsSeleccionados;
    }

    public String getFiltroMaxSaltos() {
        return filtroMaxSaltos;
    }

    public String getFiltroTipoRelaciones() {
        return filtroTipoRelaciones;
    }

    /**
     * Selection counts only when the flag is on and at least one id was supplied; the flag alone
     * with an empty id list reports false.
     */
    public boolean tieneSeleccionMultiple() {
        return mostrarSeleccion && !idsSeleccionados.isEmpty();
    }

    /**
     * Walks caminos and keeps those whose id is listed, so the result follows path order, not id
     * order; ids matching no path are ignored and a repeated id adds nothing extra. The lookup is
     * List.contains, so cost grows with paths times ids.
     */
    public List<Camino> getCaminosSeleccionados() {
        if (!tieneSeleccionMultiple()) return Collections.emptyList();
        List<Camino> salida = new ArrayList<>();
        for (Camino c : caminos) {
            if (c != null && idsSeleccionados.contains(c.getIdCamino())) salida.add(c);
        }
        return Collections.unmodifiableList(salida);
    }

    /**
     * Because keys were trimmed by limpiar, a key made only of spaces counts as missing here.
     */
    public boolean tieneExtremos() {
        return !claveOrigen.isEmpty() && !claveDestino.isEmpty();
    }

    public boolean tieneCaminos() {
        return !caminos.isEmpty();
    }

    /**
     * Returns null when there are no paths (index -1), and also when the stored entry at the
     * active index is itself null.
     */
    public Camino getCaminoActivo() {
        return indiceActivo >= 0 && indiceActivo < caminos.size()
                ? caminos.get(indiceActivo) : null;
    }

    /**
     * One path stored as parallel lists: claves holds node keys in order, while etiquetas and
     * simbolos are read by position against them and may be shorter, since getTramos falls back
     * when an entry is absent.
     */
    public static final class Camino {
        private final String idCamino;
        private final List<String> claves;
        private final List<String> etiquetas;
        private final List<String> simbolos;
        private final String descripcion;
        private final String distanciaRelativa;
        private final String tipoRelaciones;
        private final String colorReferencia;

        /**
         * Leaves distance, relation type and colour empty, which makes getEtiquetaSelector leave
         * those parts out.
         */
        public Camino(String idCamino, List<String> claves, List<String> etiquetas,
                      List<String> simbolos, String descripcion) {
            this(idCamino, claves, etiquetas, simbolos, descripcion, "", "", "");
        }

        public Camino(String idCamino, List<String> claves, List<String> etiquetas,
                      List<String> simbolos, String descripcion, String distanciaRelativa,
                      String tipoRelaciones, String colorReferencia) {
            this.idCamino = limpiar(idCamino);
            this.claves = inmutable(claves);
            this.etiquetas = inmutable(etiquetas);
            this.simbolos = inmutable(simbolos);
            this.descripcion = limpiar(descripcion);
            this.distanciaRelativa = limpiar(distanciaRelativa);
            this.tipoRelaciones = limpiar(tipoRelaciones);
            this.colorReferencia = limpiar(colorReferencia);
        }

        public String getIdCamino() {
            return idCamino;
        }

        public List<String> getClaves() {
            return claves;
        }

        public List<String> getEtiquetas() {
            return etiquetas;
        }

        public List<String> getSimbolos() {
            return simbolos;
        }

        public String getDescripcion() {
            return descripcion;
        }

        public String getDistanciaRelativa() {
            return distanciaRelativa;
        }

        public String getTipoRelaciones() {
            return tipoRelaciones;
        }

        public String getColorReferencia() {
            return colorReferencia;
        }

        /**
         * Hops are the links between consecutive keys: 4 keys give 3 hops, and 0 or 1 key gives 0
         * rather than a negative count.
         */
        public int getCantidadSaltos() {
            return Math.max(0, claves.size() - 1);
        }

        /**
         * Example: id "C1", one hop, distance "2.5" and no relation type give "C1 · 1 salto ·
         * 2.5"; an empty id is shown as "CAMINO", and any count other than 1 uses "saltos".
         */
        public String getEtiquetaSelector() {
            StringBuilder sb = new StringBuilder(idCamino.isEmpty() ? "CAMINO" : idCamino);
            sb.append(" · ").append(getCantidadSaltos()).append(getCantidadSaltos() == 1 ? " salto" : " saltos");
            if (!distanciaRelativa.isEmpty()) sb.append(" · ").append(distanciaRelativa);
            if (!tipoRelaciones.isEmpty()) sb.append(" · ").append(tipoRelaciones);
            return sb.toString();
        }

        /**
         * Builds one segment per pair of adjacent keys. A missing label falls back to the key at
         * the same position, and a missing symbol falls back to "—". Symbols are indexed by
         * segment while labels are indexed by node. Example: keys [a, b, c], labels [A] and no
         * symbols give (a, b, A, b, —) and (b, c, b, c, —).
         */
        public List<Tramo> getTramos() {
            if (claves.size() < 2) return Collections.emptyList();
            List<Tramo> salida = new ArrayList<>();
            for (int i = 0; i < claves.size() - 1; i++) {
                salida.add(new Tramo(
                        claves.get(i),
                        claves.get(i + 1),
                        i < etiquetas.size() ? etiquetas.get(i) : claves.get(i),
                        i + 1 < etiquetas.size() ? etiquetas.get(i + 1) : claves.get(i + 1),
                        i < simbolos.size() ? simbolos.get(i) : "—"
                ));
            }
            return Collections.unmodifiableList(salida);
        }
    }
    /**
     * One link between two adjacent keys of a path; its constructor is private, so instances are
     * created only by code inside the enclosing class.
     */
    public static final class Tramo {
        private final String claveA;
        private final String claveB;
        private final String etiquetaA;
        private final String etiquetaB;
        private final String simbolo;

        /**
         * Trims every value again, including fallback labels and the "—" symbol supplied by
         * getTramos.
         */
        private Tramo(String claveA, String claveB, String etiquetaA, String etiquetaB,
                      String simbolo) {
            this.claveA = limpiar(claveA);
            this.claveB = limpiar(claveB);
            this.etiquetaA = limpiar(etiquetaA);
            this.etiquetaB = limpiar(etiquetaB);
            this.simbolo = limpiar(simbolo);
        }

        public String getClaveA() {
            return claveA;
        }

        public String getClaveB() {
            return claveB;
        }

        public String getEtiquetaA() {
            return etiquetaA;
        }

        public String getEtiquetaB() {
            return etiquetaB;
        }

        public String getSimbolo() {
            return simbolo;
        }
    }

    /**
     * Used by Camino for its three lists: null or empty gives the shared empty list, otherwise an
     * unmodifiable copy detached from the argument.
     */
    private static List<String> inmutable(List<String> valores) {
        return valores == null || valores.isEmpty()
                ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(valores));
    }

    /**
     * Maps null to empty and trims, so the rest of the class can test isEmpty() instead of
     * checking for null.
     */
    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
