/*
 * Describes one analytic finding with text fields, an optional time window, a suggested map figure
 * and the set of related event ids. Setters trim text and turn null into empty text. A null type
 * falls back to CONTACTO_COMUN and a null figure to SELECCION_EVENTOS, so those getters never
 * return null. Event ids enter only through agregarIdEvento, which keeps positive values. The
 * count, the emptiness check and the read-only view all read that one set.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

/**
 * Resultado genérico de un hallazgo analítico.
 * <p>Conserva los identificadores de los eventos relacionados con el hallazgo.</p>
 */
public class ResultadoHallazgoAnalitico {

    private String idHallazgo = "";
    private TipoHallazgoAnalitico tipo = TipoHallazgoAnalitico.CONTACTO_COMUN;
    private String entidades = "";
    private String descripcion = "";
    private String criterio = "";
    private String referenciaOrigen = "";
    /**
     * A null bound means the window is open on that side. The setters store values as given and do
     * not check that desde comes before hasta.
     */
    private LocalDateTime desde = null;
    private LocalDateTime hasta = null;
    /** Elemento sugerido para una representación cartográfica. */
    private TipoEvidenciaCartograficaAnalitica tipoFiguraSugerida =
            TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS;
    /** Ids positivos de los eventos asociados al hallazgo. */
    private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();

    public String getIdHallazgo() {
        return idHallazgo;
    }

    public void setIdHallazgo(String idHallazgo) {
        this.idHallazgo = limpiar(idHallazgo);
    }

    public TipoHallazgoAnalitico getTipo() {
        return tipo;
    }

    /**
     * Null maps back to CONTACTO_COMUN, so getTipo never returns null.
     */
    public void setTipo(TipoHallazgoAnalitico tipo) {
        this.tipo = tipo == null ? TipoHallazgoAnalitico.CONTACTO_COMUN : tipo;
    }

    public String getEntidades() {
        return entidades;
    }

    public void setEntidades(String entidades) {
        this.entidades = limpiar(entidades);
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = limpiar(descripcion);
    }

    public String getCriterio() {
        return criterio;
    }

    public void setCriterio(String criterio) {
        this.criterio = limpiar(criterio);
    }

    public String getReferenciaOrigen() {
        return referenciaOrigen;
    }

    public void setReferenciaOrigen(String referenciaOrigen) {
        this.referenciaOrigen = limpiar(referenciaOrigen);
    }

    public LocalDateTime getDesde() {
        return desde;
    }

    public void setDesde(LocalDateTime desde) {
        this.desde = desde;
    }

    public LocalDateTime getHasta() {
        return hasta;
    }

    public void setHasta(LocalDateTime hasta) {
        this.hasta = hasta;
    }

    public TipoEvidenciaCartograficaAnalitica getTipoFiguraSugerida() {
        return tipoFiguraSugerida;
    }

    public void setTipoFiguraSugerida(TipoEvidenciaCartograficaAnalitica tipoFiguraSugerida) {
        this.tipoFiguraSugerida = tipoFiguraSugerida == null
                ? TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS
                : tipoFiguraSugerida;
    }

    /**
     * Null, zero and negative ids are dropped: adding -3, null, 0 and 7 leaves only 7. The
     * container is a Set, so an id added twice keeps one copy.
     */
    public void agregarIdEvento(Integer idEvento) {
        if (idEvento != null && idEvento > 0) idsEventos.add(idEvento);
    }

    /**
     * A null iterable does nothing. Each element goes through agregarIdEvento, so the same
     * positive-only filter applies.
     */
    public void agregarIdsEventos(Iterable<Integer> valores) {
        if (valores == null) return;
        for (Integer id : valores) agregarIdEvento(id);
    }

    public Set<Integer> getIdsEventos() {
        return Collections.unmodifiableSet(idsEventos);
    }

    /**
     * Counts the distinct stored ids, so it always equals the size of getIdsEventos.
     */
    public int getEventosRelacionados() {
        return idsEventos.size();
    }

    public boolean tieneEventos() {
        return !idsEventos.isEmpty();
    }

    /** Indica si la figura sugerida es distinta de una simple selección de eventos. */
    public boolean admiteFiguraCartograficaFormal() {
        return tipoFiguraSugerida != TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS;
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
