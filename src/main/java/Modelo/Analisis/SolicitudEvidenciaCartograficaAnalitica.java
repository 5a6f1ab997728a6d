/*
 * Gathers the inputs for a map evidence request: a kind that never becomes null, trimmed text
 * fields, an optional time range, a set of positive event ids and a list of record references.
 * Each reference gets a derived key, so the same general event, other-source record or
 * traceability key is kept once. A reference with an in-range event id also adds that id to the
 * event set, which ties the two collections together. Callers get read-only views, and the tiene
 * methods summarize what has been collected.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SolicitudEvidenciaCartograficaAnalitica {

    /**
     * A null passed to setTipo falls back to this same default, so getTipo never returns null.
     */
    private TipoEvidenciaCartograficaAnalitica tipo = TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS;
    /**
     * Text fields go through limpiar in their setters, so they hold trimmed text and never null.
     */
    private String referenciaOrigen = "";
    private String entidades = "";
    private String criterio = "";
    private String descripcion = "";
    /**
     * The range bounds are stored as given; either may be null and no order between them is
     * checked.
     */
    private LocalDateTime desde;
    private LocalDateTime hasta;

    private final LinkedHashSet<Integer> idsEventos = new LinkedHashSet<>();
    private final List<ReferenciaRegistroAnalitico> referenciasRegistros = new ArrayList<>();
    private final LinkedHashSet<String> clavesReferencias = new LinkedHashSet<>();

    public TipoEvidenciaCartograficaAnalitica getTipo() {
        return tipo;
    }

    public void setTipo(TipoEvidenciaCartograficaAnalitica tipo) {
        this.tipo = tipo == null ? TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS : tipo;
    }

    public String getReferenciaOrigen() {
        return referenciaOrigen;
    }

    public void setReferenciaOrigen(String referenciaOrigen) {
        this.referenciaOrigen = limpiar(referenciaOrigen);
    }

    public String getEntidades() {
        return entidades;
    }

    public void setEntidades(String entidades) {
        this.entidades = limpiar(entidades);
    }

    public String getCriterio() {
        return criterio;
    }

    public void setCriterio(String criterio) {
        this.criterio = limpiar(criterio);
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = limpiar(descripcion);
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

    public void agregarIdEvento(Integer idEvento) {
        // Null, zero and negative ids are dropped and repeats are ignored, so adding 7, 7 and -1
        // leaves just 7.
        if (idEvento != null && idEvento.intValue() > 0) {
            idsEventos.add(idEvento);
        }
    }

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

    public boolean tieneEventos() {
        return !idsEventos.isEmpty();
    }

    public void agregarReferencia(ReferenciaRegistroAnalitico referencia) {
        if (referencia == null) {
            return;
        }
        String clave = claveReferencia(referencia);
        // An empty key means the reference carries nothing to identify it, so it is skipped; a key
        // already in clavesReferencias marks a duplicate, which is skipped too.
        if (clave.isEmpty() || !clavesReferencias.add(clave)) {
            return;
        }
        referenciasRegistros.add(referencia);
        // getIdEvento is compared as a long, so only values from 1 to Integer.MAX_VALUE are
        // narrowed into the int set; a reference with 3000000000 is still listed but adds no event
        // id.
        if (referencia.getIdEvento() != null
                && referencia.getIdEvento() > 0L
                && referencia.getIdEvento() <= Integer.MAX_VALUE) {
            idsEventos.add(referencia.getIdEvento().intValue());
        }
    }

    public void agregarReferencias(Iterable<ReferenciaRegistroAnalitico> valores) {
        if (valores == null) {
            return;
        }
        for (ReferenciaRegistroAnalitico ref : valores) {
            agregarReferencia(ref);
        }
    }

    public List<ReferenciaRegistroAnalitico> getReferenciasRegistros() {
        return Collections.unmodifiableList(referenciasRegistros);
    }

    /**
     * Also true when ids were added directly through agregarIdEvento with no reference at all.
     */
    public boolean tieneReferencias() {
        return !referenciasRegistros.isEmpty() || !idsEventos.isEmpty();
    }

    public boolean tieneReferenciasOtrasFuentes() {
        for (ReferenciaRegistroAnalitico ref : referenciasRegistros) {
            if (ref != null
                    && ref.getIdFuenteOtra() != null && ref.getIdRegistroOtraFuente() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean tieneSoloEventosGeneral() {
        return tieneEventos() && !tieneReferenciasOtrasFuentes();
    }

    /**
     * The event id wins over the other-source pair, which wins over traceability: id 42 gives
     * G:42, and source 3 with record 9 gives O:3:9. Two references with the same event id
     * therefore collapse into one even if their other-source fields differ.
     */
    private static String claveReferencia(ReferenciaRegistroAnalitico r) {
        if (r.getIdEvento() != null) {
            return "G:" + r.getIdEvento();
        }
        if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
            return "O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente();
        }
        String trazabilidad = limpiar(r.getClaveTrazabilidad());
        return trazabilidad.isEmpty() ? "" : "T:" + trazabilidad;
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
