/*
 * Holds a map selection attached as evidence to an analysis. Scalar text fields are trimmed, and
 * null becomes "". The selection keeps two ordered, duplicate-free sets: numeric event ids, and
 * record reference tokens of the form "G:id" or "O:source:record". Adding an event through
 * agregarIdEvento or agregarReferencia keeps both sets in step. The CSV getters and setters
 * flatten both sets to text and rebuild them from text. The reference setter reseeds its set from
 * the current event ids, so the event CSV must be restored before the reference CSV.
 * getReferenciasAnaliticas parses the tokens back into ReferenciaRegistroAnalitico objects.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Selección cartográfica incorporada como evidencia de un análisis, con los
 * eventos y las referencias de registros que la componen.
 */
public class EvidenciaCartograficaAnalitica {

    /**
     * Has no default and stays null until setIdEvidencia is called.
     */
    private Long idEvidencia;
    private String idAnalisis = "";
    private String codigo = "";
    private String fechaHora = "";
    /**
     * Never null: setTipo maps null back to this default.
     */
    private TipoEvidenciaCartograficaAnalitica tipo =
            TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS;
    private String referenciaOrigen = "";
    private String entidades = "";
    private String periodo = "";
    private String criterio = "";
    private String descripcion = "";
    private String archivo = "";
    /**
     * Stored trimmed and lowercased, so digests differing only in letter case are stored
     * identically.
     */
    private String sha256 = "";
    private boolean incluidaReporte;
    private Long idCapturaMapa;
    private String modoAnalisis = "";
    private String nivelRepresentacion = "";
    private String parametrosAnalisis = "";
    /**
     * LinkedHashSet keeps first-insertion order and silently drops repeats, so a CSV rebuilt from
     * it is stable and has no duplicates.
     */
    private final LinkedHashSet<Integer> idsEventos = new LinkedHashSet<Integer>();
    /**
     * Tokens are kept as text, so general events and other-source records share one set and one
     * serialization.
     */
    private final LinkedHashSet<String> referenciasRegistros = new LinkedHashSet<String>();

    public Long getIdEvidencia() {
        return idEvidencia;
    }

    public String getIdAnalisis() {
        return idAnalisis;
    }

    public void setIdAnalisis(String idAnalisis) {
        this.idAnalisis = limpiar(idAnalisis);
    }

    public void setIdEvidencia(Long idEvidencia) {
        this.idEvidencia = idEvidencia;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = limpiar(codigo);
    }

    public String getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.fechaHora = limpiar(fechaHora);
    }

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

    public String getPeriodo() {
        return periodo;
    }

    public void setPeriodo(String periodo) {
        this.periodo = limpiar(periodo);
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

    public String getArchivo() {
        return archivo;
    }

    public void setArchivo(String archivo) {
        this.archivo = limpiar(archivo);
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = limpiar(sha256).toLowerCase();
    }

    public boolean isIncluidaReporte() {
        return incluidaReporte;
    }

    public void setIncluidaReporte(boolean incluidaReporte) {
        this.incluidaReporte = incluidaReporte;
    }


    public Long getIdCapturaMapa() {
        return idCapturaMapa;
    }

    public void setIdCapturaMapa(Long idCapturaMapa) {
        this.idCapturaMapa = idCapturaMapa;
    }

    public String getModoAnalisis() {
        return modoAnalisis;
    }

    public void setModoAnalisis(String modoAnalisis) {
        this.modoAnalisis = limpiar(modoAnalisis);
    }

    public String getNivelRepresentacion() {
        return nivelRepresentacion;
    }

    public void setNivelRepresentacion(String nivelRepresentacion) {
        this.nivelRepresentacion = limpiar(nivelRepresentacion);
    }

    public String getParametrosAnalisis() {
        return parametrosAnalisis;
    }

    public void setParametrosAnalisis(String parametrosAnalisis) {
        this.parametrosAnalisis = limpiar(parametrosAnalisis);
    }

    /**
     * Only non-null positive ids are taken; 0, negatives and null are ignored. Each accepted id
     * also adds its "G:" token. For example, adding 42 twice leaves {42} and {"G:42"}.
     */
    public void agregarIdEvento(Integer idEvento) {
        if (idEvento != null && idEvento.intValue() > 0) {
            idsEventos.add(idEvento);
            referenciasRegistros.add("G:" + idEvento.intValue());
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

    /**
     * The returned view is read-only but live, so it shows later additions.
     */
    public Set<Integer> getIdsEventos() {
        return Collections.unmodifiableSet(idsEventos);
    }

    /**
     * Joins ids in insertion order with commas, for example {5, 3} gives "5,3"; an empty set gives
     * "".
     */
    public String getIdsEventosCsv() {
        StringBuilder sb = new StringBuilder();
        for (Integer id : idsEventos) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id.intValue());
        }
        return sb.toString();
    }

    /**
     * Clears only the event ids; existing reference tokens stay. Each part goes through
     * agregarIdEvento, so it also gains a "G:" token. For example, "7, x, -2,7" leaves {7}: "x"
     * fails to parse, -2 is not positive, and the second 7 is a duplicate.
     */
    public void setIdsEventosCsv(String csv) {
        idsEventos.clear();
        if (csv == null || csv.trim().isEmpty()) {
            return;
        }
        for (String parte : csv.split(",")) {
            try {
                agregarIdEvento(Integer.valueOf(parte.trim()));
            } catch (NumberFormatException ignorado) {
                // Los valores no numéricos se omiten.
            }
        }
    }

    /**
     * Agrega una referencia de registro: "G:idEvento" para eventos generales
     * u "O:idFuente:idRegistro" para registros de otras fuentes.
     */
    public void agregarReferencia(ReferenciaRegistroAnalitico referencia) {
        if (referencia == null) {
            return;
        }
        Long idEvento = referencia.getIdEvento();
        // An event id takes precedence and the method returns, so any source fields on the same
        // reference are ignored.
        if (idEvento != null && idEvento.longValue() > 0L) {
            referenciasRegistros.add("G:" + idEvento.longValue());
            // A long id above Integer.MAX_VALUE gets only its "G:" token, because it cannot be
            // stored in the integer id set.
            if (idEvento.longValue() <= Integer.MAX_VALUE) {
                idsEventos.add(idEvento.intValue());
            }
            return;
        }
        Long idFuente = referencia.getIdFuenteOtra();
        Long idRegistro = referencia.getIdRegistroOtraFuente();
        // An other-source token needs both ids positive; otherwise nothing is recorded.
        if (idFuente != null && idFuente.longValue() > 0L
                && idRegistro != null && idRegistro.longValue() > 0L) {
            referenciasRegistros.add("O:" + idFuente.longValue()
                    + ":" + idRegistro.longValue());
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

    public Set<String> getReferenciasRegistros() {
        return Collections.unmodifiableSet(referenciasRegistros);
    }

    public boolean tieneReferenciasRegistros() {
        return !referenciasRegistros.isEmpty();
    }

    /**
     * Builds a fresh list on each call and skips tokens that fail validation or parsing.
     */
    public List<ReferenciaRegistroAnalitico> getReferenciasAnaliticas() {
        List<ReferenciaRegistroAnalitico> salida = new ArrayList<ReferenciaRegistroAnalitico>();
        for (String token : referenciasRegistros) {
            ReferenciaRegistroAnalitico ref = convertirReferencia(token);
            if (ref != null) {
                salida.add(ref);
            }
        }
        return Collections.unmodifiableList(salida);
    }

    /**
     * Validates first, then maps the prefix, which is case-insensitive. "G:12" becomes origin
     * LLAMADAS_SMS_GPRS, event 12 and key "GENERAL:12". "O:3:15" becomes origin OTRAS_FUENTES,
     * source 3, record 15 and key "OTRAS:3:15".
     */
    private ReferenciaRegistroAnalitico convertirReferencia(String token) {
        if (!esReferenciaPersistidaValida(token)) {
            return null;
        }
        String[] partes = token.split(":");
        try {
            ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
            if (partes.length == 2 && "G".equalsIgnoreCase(partes[0])) {
                ref.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
                ref.setIdEvento(Long.valueOf(partes[1]));
                ref.setClaveTrazabilidad("GENERAL:" + partes[1]);
                return ref;
            }
            if (partes.length == 3 && "O".equalsIgnoreCase(partes[0])) {
                ref.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
                ref.setIdFuenteOtra(Long.valueOf(partes[1]));
                ref.setIdRegistroOtraFuente(Long.valueOf(partes[2]));
                ref.setClaveTrazabilidad("OTRAS:" + partes[1] + ":" + partes[2]);
                return ref;
            }
        } catch (NumberFormatException ignorado) {
            // Token no numérico: se omite.
        }
        return null;
    }

    /**
     * Joins tokens with ';' because the colons are part of each token, for example "G:4;O:2:9"; an
     * empty set gives "".
     */
    public String getReferenciasRegistrosCsv() {
        StringBuilder sb = new StringBuilder();
        for (String ref : referenciasRegistros) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(ref);
        }
        return sb.toString();
    }

    /**
     * Starts from a "G:" token for every current event id, then adds the valid tokens from the
     * text. Either ';' or ',' separates tokens. Invalid tokens are dropped and repeats collapse.
     */
    public void setReferenciasRegistrosCsv(String csv) {
        referenciasRegistros.clear();
        for (Integer id : idsEventos) {
            referenciasRegistros.add("G:" + id.intValue());
        }
        if (csv == null || csv.trim().isEmpty()) {
            return;
        }
        for (String parte : csv.split("[;,]")) {
            String ref = limpiar(parte);
            if (esReferenciaPersistidaValida(ref)) {
                referenciasRegistros.add(ref);
            }
        }
    }

    /**
     * Accepts "G:n" with n a positive long, or "O:a:b" with a and b both positive longs. The
     * prefix is case-insensitive; anything else, including non-numeric parts, is rejected.
     */
    private boolean esReferenciaPersistidaValida(String ref) {
        if (ref == null || ref.isEmpty()) {
            return false;
        }
        String[] partes = ref.split(":");
        try {
            if (partes.length == 2 && "G".equalsIgnoreCase(partes[0])) {
                return Long.parseLong(partes[1]) > 0L;
            }
            if (partes.length == 3 && "O".equalsIgnoreCase(partes[0])) {
                return Long.parseLong(partes[1]) > 0L && Long.parseLong(partes[2]) > 0L;
            }
        } catch (NumberFormatException ignorado) {
            return false;
        }
        return false;
    }

    /**
     * Shared normalizer for the text setters: null becomes "" and other values are trimmed.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
