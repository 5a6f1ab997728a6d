/*
 * Holds a document about relations between pairs of entities: one summary row per relation, plus
 * individual reference rows linked to it by relation number, along with metadata and the file
 * name, hash and size of an associated XLSX. Setters trim text and clamp numbers, so fields never
 * hold null strings or negative sizes. Transient side state (a unified analysis result and
 * exhaustive queries keyed by row identity) supports later exhaustive resolution.
 * crearSubconjuntoPorRelaciones copies selected relations into a new document, renumbers them, and
 * re-attaches that side state to the copies.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Documento de fundamentos y referencias de una red relacional, con su XLSX asociado.
 */
public final class DocumentoFundamentoRedRelacional {

    private String idDocumento = "";
    private String idAnalisis  = "";
    private String universo    = "";
    /**
     * Defaults to the creation time, and the setter turns null back into the current time, so the
     * field is never null.
     */
    private LocalDateTime fechaHora = LocalDateTime.now();
    private final List<FilaFundamento> fundamentos = new ArrayList<>();
    private final List<FilaReferencia> referencias = new ArrayList<>();
    /**
     * Starts true; a subset turns it false when a source is configured and some copied relation
     * has no exhaustive queries.
     */
    private boolean referenciasCompletas = true;
    private String archivoXlsx = "";
    private String sha256Xlsx  = "";
    private long   tamanioXlsx = 0L;

    /**
     * Marked transient, so standard Java serialization skips the source, the query map and the
     * resolved count, and they come back as null, null and 0 rather than their declared defaults.
     */
    private transient ResultadoAnalisisUnificado fuenteUnificada;
    /**
     * Keys are compared by reference, so a lookup must use the same row instance that was
     * registered. A copy made by copiarFundamento is a different key, which is why the subset
     * re-registers each query against its copy.
     */
    private final transient Map<FilaFundamento, List<ConsultaReferenciasContextualesAnaliticas>> consultasExhaustivas = new IdentityHashMap<>();
    /** Cantidad resuelta; -1 mientras no se haya especificado. */
    private transient long cantidadReferenciasResueltas = -1L;

    public String getIdDocumento() { return idDocumento; }
    /**
     * Null becomes "" and surrounding whitespace is removed, the same for every text field in this
     * file.
     */
    public void setIdDocumento(String v) { idDocumento = limpiar(v); }

    public String getIdAnalisis() { return idAnalisis; }
    public void setIdAnalisis(String v) { idAnalisis = limpiar(v); }

    public String getUniverso() { return universo; }
    public void setUniverso(String v) { universo = limpiar(v); }

    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime v) { fechaHora = v == null ? LocalDateTime.now() : v; }

    public void agregarFundamento(FilaFundamento fila) {
        // Null rows are ignored; duplicates and repeated relation numbers are kept as separate
        // rows.
        if (fila != null) fundamentos.add(fila);
    }

    public void agregarReferencia(FilaReferencia fila) {
        if (fila != null) referencias.add(fila);
    }

    /**
     * Read-only views backed by the live lists, so rows added later show through them.
     */
    public List<FilaFundamento> getFundamentos() { return Collections.unmodifiableList(fundamentos); }
    public List<FilaReferencia> getReferencias() { return Collections.unmodifiableList(referencias); }
    public int getCantidadFundamentos() { return fundamentos.size(); }
    public int getCantidadReferencias() { return referencias.size(); }
    public long getCantidadReferenciasResueltas() { return cantidadReferenciasResueltas; }
    /**
     * Negative input is stored as 0, so this setter can never bring back the -1 "unspecified"
     * state; only configurarResolucionExhaustiva does that.
     */
    public void setCantidadReferenciasResueltas(long valor) { cantidadReferenciasResueltas = Math.max(0L, valor); }
    /** Cantidad resuelta; si no fue especificada, usa las filas embebidas. */
    public long getCantidadReferenciasDocumentales() {
        // Example: with 3 reference rows and no count set this returns 3; after setting 10 it
        // returns 10; after setting -5 it returns 0.
        return cantidadReferenciasResueltas >= 0L ? cantidadReferenciasResueltas : referencias.size();
    }
    public boolean isReferenciasCompletas() { return referenciasCompletas; }
    public void setReferenciasCompletas(boolean v) { referenciasCompletas = v; }
    public String getArchivoXlsx() { return archivoXlsx; }
    public String getSha256Xlsx() { return sha256Xlsx; }
    public long getTamanioXlsx() { return tamanioXlsx; }

    public void asociarXlsx(String archivo, String sha256, long tamanio) {
        archivoXlsx = limpiar(archivo);
        sha256Xlsx = limpiar(sha256);
        // A negative size is stored as 0.
        tamanioXlsx = Math.max(0L, tamanio);
    }
    public boolean tieneXlsxAsociado() {
        // Both name and hash must be non-blank after trimming; the size is not checked, so a size
        // of 0 still counts as associated.
        return !archivoXlsx.isEmpty() && !sha256Xlsx.isEmpty();
    }

    /** Asigna la fuente para la resolución exhaustiva y reinicia la cantidad resuelta. */
    public void configurarResolucionExhaustiva(ResultadoAnalisisUnificado resultado) {
        fuenteUnificada = resultado;
        // Going back to -1 makes getCantidadReferenciasDocumentales fall back to the row count
        // until a count is set for this source.
        cantidadReferenciasResueltas = -1L;
    }

    public ResultadoAnalisisUnificado getFuenteUnificada() { return fuenteUnificada; }

    public void asociarConsultaExhaustiva(FilaFundamento fundamento,
                                          ConsultaReferenciasContextualesAnaliticas consulta) {
        if (fundamento == null || consulta == null) return;
        // The list for a row is created on its first query; adding the same query twice stores it
        // twice.
        consultasExhaustivas.computeIfAbsent(fundamento, k -> new ArrayList<>()).add(consulta);
    }

    public List<ConsultaReferenciasContextualesAnaliticas> getConsultasExhaustivas(FilaFundamento fundamento) {
        List<ConsultaReferenciasContextualesAnaliticas> lista = consultasExhaustivas.get(fundamento);
        // An unregistered or null row gives an empty list; a registered one gives a read-only view
        // of its live list.
        return lista == null ? Collections.emptyList() : Collections.unmodifiableList(lista);
    }

    public boolean tienePlanReferenciasExhaustivas() {
        // Needs both a source and at least one registered query, while
        // requiereResolucionExhaustiva checks only the source.
        return fuenteUnificada != null && !consultasExhaustivas.isEmpty();
    }

    /** Verdadero cuando existe una fuente unificada para la resolución exhaustiva. */
    public boolean requiereResolucionExhaustiva() {
        return fuenteUnificada != null;
    }

    /**
     * Conserva exclusivamente las relaciones pedidas, renumeradas en orden de aparición,
     * y mantiene vinculadas sus consultas exhaustivas por objeto, no por contenido.
     */
    public DocumentoFundamentoRedRelacional crearSubconjuntoPorRelaciones(Set<Integer> numerosRelacion) {
        DocumentoFundamentoRedRelacional salida = new DocumentoFundamentoRedRelacional();
        salida.setIdDocumento(idDocumento);
        salida.setIdAnalisis(idAnalisis);
        salida.setUniverso(universo);
        salida.setFechaHora(fechaHora);
        salida.setReferenciasCompletas(true);
        // Configuring the source also leaves the subset's resolved count at -1; the original's
        // resolved count is not carried over.
        if (fuenteUnificada != null) salida.configurarResolucionExhaustiva(fuenteUnificada);

        // Null yields an empty set, giving a subset with metadata but no rows; the copy keeps
        // later changes to the caller's set from affecting the loop.
        Set<Integer> numeros = numerosRelacion == null ? Collections.emptySet()
                : new LinkedHashSet<>(numerosRelacion);
        // Maps each old relation number to a new one, assigned in order of first appearance in
        // fundamentos rather than in the order of the requested set. Example: rows numbered 5, 2,
        // 5, 7 with request {7, 5} give 5→1, 2 skipped, the second 5 reusing 1, and 7→2.
        Map<Integer,Integer> renumeracion = new LinkedHashMap<>();
        int nuevoNumero = 0;
        for (FilaFundamento original : fundamentos) {
            if (original == null || !numeros.contains(original.getNumeroRelacion())) continue;
            Integer asignado = renumeracion.get(original.getNumeroRelacion());
            if (asignado == null) {
                // Numbering starts at 1, the lowest value setNumeroRelacion allows.
                asignado = ++nuevoNumero;
                renumeracion.put(original.getNumeroRelacion(), asignado);
            }
            FilaFundamento copia = copiarFundamento(original, asignado);
            salida.agregarFundamento(copia);
            // The queries are looked up with the original instance, since the identity map would
            // not find them under the copy.
            List<ConsultaReferenciasContextualesAnaliticas> consultas = getConsultasExhaustivas(original);
            for (ConsultaReferenciasContextualesAnaliticas consulta : consultas)
                salida.asociarConsultaExhaustiva(copia, consulta);
            // One copied relation with no queries while a source is set is enough to mark the
            // whole subset as having incomplete references.
            if (fuenteUnificada != null && consultas.isEmpty()) salida.setReferenciasCompletas(false);
        }

        // Solo se copian referencias de relaciones que tienen fundamento renumerado.
        for (FilaReferencia original : referencias) {
            if (original == null || !numeros.contains(original.getNumeroRelacion())) continue;
            // The map only holds numbers that matched a fundamento row, so this lookup is what
            // enforces the rule in the comment above.
            Integer nuevo = renumeracion.get(original.getNumeroRelacion());
            if (nuevo == null) continue;
            salida.agregarReferencia(copiarReferencia(original, nuevo));
        }
        return salida;
    }

    /**
     * Copies every field except the row's resolved count, which stays -1 in the copy, so the copy
     * reports its reference list size. References pass again through agregarReferencia, which
     * keeps their order because they are already trimmed and unique.
     */
    private static FilaFundamento copiarFundamento(FilaFundamento o, int numero) {
        FilaFundamento c = new FilaFundamento();
        c.setNumeroRelacion(numero); c.setEntidadA(o.getEntidadA());
        c.setEntidadB(o.getEntidadB()); c.setClaseRelacion(o.getClaseRelacion());
        c.setFundamento(o.getFundamento()); c.setCantidad(o.getCantidad());
        c.setSentido(o.getSentido()); c.setPeriodo(o.getPeriodo());
        c.setDetalle(o.getDetalle());
        for (String ref : o.getReferencias()) c.agregarReferencia(ref);
        return c;
    }

    /**
     * Field-by-field copy with the new relation number; this row has no nested collections to
     * copy.
     */
    private static FilaReferencia copiarReferencia(FilaReferencia o, int numero) {
        FilaReferencia c = new FilaReferencia();
        c.setNumeroRelacion(numero); c.setFundamento(o.getFundamento());
        c.setReferencia(o.getReferencia()); c.setOrigen(o.getOrigen());
        c.setMomento(o.getMomento()); c.setTipoTrafico(o.getTipoTrafico());
        c.setNumeroA(o.getNumeroA()); c.setNumeroB(o.getNumeroB());
        c.setCelda(o.getCelda()); c.setLocalidad(o.getLocalidad());
        c.setProvincia(o.getProvincia()); c.setDescripcionFuente(o.getDescripcionFuente());
        return c;
    }

    /** Resumen de una relación entre dos entidades con sus referencias. */
    public static final class FilaFundamento {
        /**
         * Stays 0 until set; the setter raises 0 or negative input to 1.
         */
        private int numeroRelacion;
        private String entidadA = "", entidadB = "", claseRelacion = "";
        private String fundamento = "", sentido = "", periodo = "", detalle = "";
        private long cantidad;
        /**
         * Same -1 "unspecified" convention as the document-level count, and the same fallback to
         * the list size.
         */
        private long cantidadReferenciasResueltas = -1L;
        private final List<String> referencias = new ArrayList<>();

        public int getNumeroRelacion() { return numeroRelacion; }
        public void setNumeroRelacion(int v) { numeroRelacion = Math.max(1, v); }
        public String getEntidadA() { return entidadA; }
        public void setEntidadA(String v) { entidadA = limpiar(v); }
        public String getEntidadB() { return entidadB; }
        public void setEntidadB(String v) { entidadB = limpiar(v); }
        public String getClaseRelacion() { return claseRelacion; }
        public void setClaseRelacion(String v) { claseRelacion = limpiar(v); }
        public String getFundamento() { return fundamento; }
        public void setFundamento(String v) { fundamento = limpiar(v); }
        public long getCantidad() { return cantidad; }
        public void setCantidad(long v) { cantidad = Math.max(0L, v); }
        public String getSentido() { return sentido; }
        public void setSentido(String v) { sentido = limpiar(v); }
        public String getPeriodo() { return periodo; }
        public void setPeriodo(String v) { periodo = limpiar(v); }
        public String getDetalle() { return detalle; }
        public void setDetalle(String v) { detalle = limpiar(v); }
        public long getCantidadReferenciasResueltas() { return cantidadReferenciasResueltas; }
        public void setCantidadReferenciasResueltas(long v) { cantidadReferenciasResueltas = Math.max(0L, v); }
        public long getCantidadReferenciasDocumentales() {
            return cantidadReferenciasResueltas >= 0L ? cantidadReferenciasResueltas : referencias.size();
        }
        public void agregarReferencia(String v) {
            String s = limpiar(v);
            // Blank values are skipped, and exact duplicates after trimming are skipped too
            // (case-sensitive), by a linear scan on each add.
            if (!s.isEmpty() && !referencias.contains(s)) referencias.add(s);
        }
        public List<String> getReferencias() { return Collections.unmodifiableList(referencias); }
    }

    /** Referencia individual asociada a una relación por su número. */
    public static final class FilaReferencia {
        private int numeroRelacion;
        private String fundamento = "", referencia = "", origen = "", momento = "";
        private String tipoTrafico = "", numeroA = "", numeroB = "", celda = "";
        private String localidad = "", provincia = "", descripcionFuente = "";

        public int getNumeroRelacion() { return numeroRelacion; }
        /**
         * As in FilaFundamento, 0 or negative input becomes 1.
         */
        public void setNumeroRelacion(int v) { numeroRelacion = Math.max(1, v); }
        public String getFundamento() { return fundamento; }
        public void setFundamento(String v) { fundamento = limpiar(v); }
        public String getReferencia() { return referencia; }
        public void setReferencia(String v) { referencia = limpiar(v); }
        public String getOrigen() { return origen; }
        public void setOrigen(String v) { origen = limpiar(v); }
        public String getMomento() { return momento; }
        public void setMomento(String v) { momento = limpiar(v); }
        public String getTipoTrafico() { return tipoTrafico; }
        public void setTipoTrafico(String v) { tipoTrafico = limpiar(v); }
        public String getNumeroA() { return numeroA; }
        public void setNumeroA(String v) { numeroA = limpiar(v); }
        public String getNumeroB() { return numeroB; }
        public void setNumeroB(String v) { numeroB = limpiar(v); }
        public String getCelda() { return celda; }
        public void setCelda(String v) { celda = limpiar(v); }
        public String getLocalidad() { return localidad; }
        public void setLocalidad(String v) { localidad = limpiar(v); }
        public String getProvincia() { return provincia; }
        public void setProvincia(String v) { provincia = limpiar(v); }
        public String getDescripcionFuente() { return descripcionFuente; }
        public void setDescripcionFuente(String v) { descripcionFuente = limpiar(v); }
    }

    /**
     * Shared by the outer class and both nested row classes.
     */
    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
