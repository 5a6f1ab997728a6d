/*
 * Immutable snapshot of a map query result from other sources. The constructor copies and
 * normalises every input once, and the getters and the two derived flags only read that frozen
 * state, so no call order is needed after construction.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resultado inmutable del mapa de representaciones provenientes de otras fuentes.
 */
public final class ResultadoMapaOtrasFuentes {

    private final List<RepresentacionMapaOtraFuente> representaciones;
    private final long totalRepresentaciones;
    private final int limiteAplicado;
    private final String tipoEntidad;
    private final String valorEntidad;

    public ResultadoMapaOtrasFuentes(
            List<RepresentacionMapaOtraFuente> representaciones,
            long totalRepresentaciones,
            int limiteAplicado,
            String tipoEntidad,
            String valorEntidad) {
        // Copies the caller's list so later changes to it do not leak in; a null list becomes an
        // empty one.
        List<RepresentacionMapaOtraFuente> copia = representaciones == null
                ? new ArrayList<RepresentacionMapaOtraFuente>()
                : new ArrayList<RepresentacionMapaOtraFuente>(representaciones);
        this.representaciones = Collections.unmodifiableList(copia);
        this.totalRepresentaciones = Math.max(0L, totalRepresentaciones);
        // A zero or negative limit is stored as 1, and a negative total as 0.
        this.limiteAplicado = Math.max(1, limiteAplicado);
        this.tipoEntidad = safe(tipoEntidad);
        this.valorEntidad = safe(valorEntidad);
    }

    public List<RepresentacionMapaOtraFuente> getRepresentaciones() {
        return representaciones;
    }

    public long getTotalRepresentaciones() {
        return totalRepresentaciones;
    }

    public int getLimiteAplicado() {
        return limiteAplicado;
    }

    public String getTipoEntidad() {
        return tipoEntidad;
    }

    public String getValorEntidad() {
        return valorEntidad;
    }

    public boolean isLimitado() {
        // True when the total exceeds the rows kept, e.g. a total of 250 with 100 representations
        // listed.
        return totalRepresentaciones > representaciones.size();
    }

    public boolean isFiltradoPorEntidad() {
        // Needs both type and value to be non-blank after trimming; whitespace-only input counts
        // as empty.
        return !tipoEntidad.isEmpty() && !valorEntidad.isEmpty();
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
