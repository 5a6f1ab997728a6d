/*
 * Collects a group of related entities. It holds trimmed member labels, positive entity ids and
 * positive event ids. Each kept value is stored once, in the order it was first added. The cluster
 * type and the criteria text describe the group, and the getters expose read-only views plus a " |
 * "-joined label string.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Grupo de entidades relacionadas.
 */
public class ResultadoClusterAnalitico {

    private String idCluster = "";

    /**
     * Defaults to RELACIONAL, and setTipo(null) restores that default.
     */
    private TipoClusterAnalitico tipo
            = TipoClusterAnalitico.RELACIONAL;

    private String criterios = "";

    /**
     * A LinkedHashSet drops duplicates and keeps first-insertion order, which getMiembrosVisible
     * relies on.
     */
    private final LinkedHashSet<String> miembros
            = new LinkedHashSet<>();

    private final LinkedHashSet<Long> idsEntidades
            = new LinkedHashSet<>();

    private final ConjuntoIdsEventos idsEventos
            = new ConjuntoIdsEventos();

    public String getIdCluster() {
        return idCluster;
    }

    public void setIdCluster(String idCluster) {
        this.idCluster = limpiar(idCluster);
    }

    public TipoClusterAnalitico getTipo() {
        return tipo;
    }

    public void setTipo(TipoClusterAnalitico tipo) {
        this.tipo = tipo == null
                ? TipoClusterAnalitico.RELACIONAL
                : tipo;
    }

    public String getCriterios() {
        return criterios;
    }

    public void setCriterios(String criterios) {
        this.criterios = limpiar(criterios);
    }

    /**
     * The id and the label are filtered independently. An id of 0 or less is skipped, but a
     * non-blank label is still added as a member.
     */
    public void agregarEntidad(long idEntidad, String etiqueta) {

        if (idEntidad > 0) {

            idsEntidades.add(idEntidad);
        }

        agregarMiembro(etiqueta);
    }

    /**
     * Trims the text. Blank or null text adds nothing, so "" never becomes a member.
     */
    public void agregarMiembro(String miembro) {

        String valor = limpiar(miembro);

        if (!valor.isEmpty()) {

            miembros.add(valor);
        }
    }

    public Set<String> getMiembros() {

        return Collections.unmodifiableSet(miembros);
    }

    public Set<Long> getIdsEntidades() {

        return Collections.unmodifiableSet(idsEntidades);
    }

    /**
     * Builds the labels in insertion order with " | " between them, adding no separator before the
     * first label. For example, members "A" and "B" give "A | B".
     */
    public String getMiembrosVisible() {

        StringBuilder sb = new StringBuilder();

        for (String miembro : miembros) {

            if (sb.length() > 0) {
                sb.append(" | ");
            }

            sb.append(miembro);
        }

        return sb.toString();
    }

    public void agregarIdEvento(Integer idEvento) {

        if (idEvento != null
                && idEvento.intValue() > 0) {

            idsEventos.add(idEvento);
        }
    }

    /**
     * A null iterable is ignored. Each element passes through agregarIdEvento, so null or
     * non-positive ids inside it are skipped.
     */
    public void agregarIdsEventos(Iterable<Integer> valores) {

        if (valores == null) {
            return;
        }

        for (Integer id : valores) {

            agregarIdEvento(id);
        }
    }

    public Set<Integer> getIdsEventos() {

        return Collections.unmodifiableSet(idsEventos);
    }

    /**
     * Returns the number of distinct positive event ids kept, not the number of add calls.
     */
    public int getEventosRelacionados() {

        return idsEventos.size();
    }

    private String limpiar(String valor) {

        return valor == null ? "" : valor.trim();
    }
}
