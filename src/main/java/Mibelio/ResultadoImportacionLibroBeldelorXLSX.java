/*
 * Holds the outcome of importing a workbook: a success flag and message, the format version,
 * imported events with their references, subscribers with linked event references and numeric
 * aliases, references left unassigned, error and warning lists, and row counters. An importer
 * fills it through the add and increment methods, and callers read it through unmodifiable views.
 * String setters and adders trim their input and turn null into "". Most adders silently drop
 * empty values, but agregarEvento throws IllegalArgumentException on an empty reference or a null
 * event.
 */
package Mibelio;

import Modelo.EventoCelda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ResultadoImportacionLibroBeldelorXLSX {

    private boolean exitoso;
    private String mensaje;
    private String versionFormato;
    private boolean incluyePestanas;

    /**
     * Parallel to referenciasEventos: the event at index i belongs to the reference at index i.
     * Only agregarEvento appends to either list, which keeps them the same length.
     */
    private final List<EventoCelda> eventos;
    private final List<String> referenciasEventos;
    private final List<AbonadoImportado> abonados;
    /**
     * A LinkedHashSet, so a repeated reference is stored once and insertion order is kept for
     * display.
     */
    private final Set<String> referenciasSinAsignar;

    private final List<String> errores;
    private final List<String> advertencias;

    private int filasOmitidas;
    private int filasInformativasIgnoradas;

    /**
     * Every string starts as "" and every collection starts empty, so the getters never return
     * null.
     */
    public ResultadoImportacionLibroBeldelorXLSX() {
        this.exitoso = false;
        this.mensaje = "";
        this.versionFormato = "";
        this.incluyePestanas = false;

        this.eventos = new ArrayList<EventoCelda>();
        this.referenciasEventos = new ArrayList<String>();
        this.abonados = new ArrayList<AbonadoImportado>();
        this.referenciasSinAsignar = new LinkedHashSet<String>();

        this.errores = new ArrayList<String>();
        this.advertencias = new ArrayList<String>();

        this.filasOmitidas = 0;
        this.filasInformativasIgnoradas = 0;
    }

    public boolean isExitoso() {
        return exitoso;
    }

    public void setExitoso(boolean exitoso) {
        this.exitoso = exitoso;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = safe(mensaje);
    }

    public String getVersionFormato() {
        return versionFormato;
    }

    public void setVersionFormato(String versionFormato) {
        this.versionFormato = safe(versionFormato);
    }

    public boolean isIncluyePestanas() {
        return incluyePestanas;
    }

    public void setIncluyePestanas(boolean incluyePestanas) {
        this.incluyePestanas = incluyePestanas;
    }

    /**
     * Both arguments are validated before either list is touched, so a rejected call leaves the
     * parallel lists aligned. Duplicate references are accepted.
     */
    public void agregarEvento(String referencia, EventoCelda evento) {
        String ref = safe(referencia);

        if (ref.isEmpty()) {
            throw new IllegalArgumentException("La referencia del evento no puede estar vacía.");
        }

        if (evento == null) {
            throw new IllegalArgumentException("El evento importado no puede ser nulo.");
        }

        referenciasEventos.add(ref);
        eventos.add(evento);
    }

    /**
     * The view reflects later additions but rejects changes, while the events inside it can still
     * be modified.
     */
    public List<EventoCelda> getEventos() {
        return Collections.unmodifiableList(eventos);
    }

    public List<String> getReferenciasEventos() {
        return Collections.unmodifiableList(referenciasEventos);
    }

    public int getCantidadEventos() {
        return eventos.size();
    }

    /**
     * Builds a fresh map on every call. When references repeat, the later event replaces the
     * earlier one but keeps the first key's position. For example, references [A,B,A] with events
     * [e1,e2,e3] yield {A=e3, B=e2}.
     */
    public Map<String, EventoCelda> construirMapaEventosPorReferencia() {
        Map<String, EventoCelda> mapa = new LinkedHashMap<String, EventoCelda>();

        int cantidad = Math.min(eventos.size(), referenciasEventos.size());

        for (int i = 0; i < cantidad; i++) {
            mapa.put(referenciasEventos.get(i), eventos.get(i));
        }

        return mapa;
    }

    /**
     * Null is ignored, and subscribers are not de-duplicated.
     */
    public void agregarAbonado(AbonadoImportado abonado) {
        if (abonado != null) {
            abonados.add(abonado);
        }
    }

    public List<AbonadoImportado> getAbonados() {
        return Collections.unmodifiableList(abonados);
    }

    public int getCantidadAbonados() {
        return abonados.size();
    }

    /**
     * Sums each subscriber's distinct event references. A reference shared by two subscribers
     * counts twice, so {E1,E2} and {E2} give 3.
     */
    public int getCantidadRelaciones() {
        int total = 0;

        for (AbonadoImportado abonado : abonados) {
            total += (abonado == null) ? 0 : abonado.getReferenciasEventos().size();
        }

        return total;
    }

    /**
     * Blank references are dropped and repeats are ignored by the set.
     */
    public void agregarReferenciaSinAsignar(String referencia) {
        String ref = safe(referencia);

        if (!ref.isEmpty()) {
            referenciasSinAsignar.add(ref);
        }
    }

    public Set<String> getReferenciasSinAsignar() {
        return Collections.unmodifiableSet(referenciasSinAsignar);
    }

    /**
     * Blank messages are dropped, so tieneErrores turns true only for a non-empty message.
     */
    public void agregarError(String error) {
        String detalle = safe(error);

        if (!detalle.isEmpty()) {
            errores.add(detalle);
        }
    }

    public List<String> getErrores() {
        return Collections.unmodifiableList(errores);
    }

    public void agregarAdvertencia(String advertencia) {
        String detalle = safe(advertencia);

        if (!detalle.isEmpty()) {
            advertencias.add(detalle);
        }
    }

    public List<String> getAdvertencias() {
        return Collections.unmodifiableList(advertencias);
    }

    public boolean tieneErrores() {
        return !errores.isEmpty();
    }

    public boolean tieneAdvertencias() {
        return !advertencias.isEmpty();
    }

    public int getFilasOmitidas() {
        return filasOmitidas;
    }

    public void incrementarFilasOmitidas() {
        filasOmitidas++;
    }

    public int getFilasInformativasIgnoradas() {
        return filasInformativasIgnoradas;
    }

    public void incrementarFilasInformativasIgnoradas() {
        filasInformativasIgnoradas++;
    }

    /**
     * Writes one "- " line per error, each ending in a newline: errors "a" and "b" give "- a\n-
     * b\n". With no errors it returns "".
     */
    public String getDetalleErrores() {
        StringBuilder sb = new StringBuilder();

        for (String error : errores) {
            sb.append("- ").append(error).append("\n");
        }

        return sb.toString();
    }

    public String getDetalleAdvertencias() {
        StringBuilder sb = new StringBuilder();

        for (String advertencia : advertencias) {
            sb.append("- ").append(advertencia).append("\n");
        }

        return sb.toString();
    }

    /**
     * Also used by the nested classes, which gives every stored string the same trim-and-null
     * rule.
     */
    private static String safe(String valor) {
        return (valor == null) ? "" : valor.trim();
    }

    /**
     * One imported subscriber. Its event references form an ordered set, so linking the same event
     * twice keeps a single entry.
     */
    public static final class AbonadoImportado {

        private String referenciaAbonado;
        private String numero;
        private String aliasDescriptivo;
        private String colorMapa;
        private String nombreHoja;

        private final Set<String> referenciasEventos;
        private final List<AliasNumericoImportado> aliasesNumericos;

        public AbonadoImportado() {
            this.referenciaAbonado = "";
            this.numero = "";
            this.aliasDescriptivo = "";
            this.colorMapa = "";
            this.nombreHoja = "";

            this.referenciasEventos = new LinkedHashSet<String>();
            this.aliasesNumericos = new ArrayList<AliasNumericoImportado>();
        }

        public String getReferenciaAbonado() {
            return referenciaAbonado;
        }

        public void setReferenciaAbonado(String referenciaAbonado) {
            this.referenciaAbonado = safe(referenciaAbonado);
        }

        public String getNumero() {
            return numero;
        }

        public void setNumero(String numero) {
            this.numero = safe(numero);
        }

        public String getAliasDescriptivo() {
            return aliasDescriptivo;
        }

        public void setAliasDescriptivo(String aliasDescriptivo) {
            this.aliasDescriptivo = safe(aliasDescriptivo);
        }

        public String getColorMapa() {
            return colorMapa;
        }

        public void setColorMapa(String colorMapa) {
            this.colorMapa = safe(colorMapa);
        }

        public String getNombreHoja() {
            return nombreHoja;
        }

        public void setNombreHoja(String nombreHoja) {
            this.nombreHoja = safe(nombreHoja);
        }

        public void agregarReferenciaEvento(String referencia) {
            String ref = safe(referencia);

            if (!ref.isEmpty()) {
                referenciasEventos.add(ref);
            }
        }

        public Set<String> getReferenciasEventos() {
            return Collections.unmodifiableSet(referenciasEventos);
        }

        /**
         * An alias is kept only if it is non-null and its number is non-blank after trimming. The
         * source may be empty, and repeated numbers are kept.
         */
        public void agregarAliasNumerico(AliasNumericoImportado alias) {
            if (alias != null && !safe(alias.getNumero()).isEmpty()) {
                aliasesNumericos.add(alias);
            }
        }

        public List<AliasNumericoImportado> getAliasesNumericos() {
            return Collections.unmodifiableList(aliasesNumericos);
        }
    }

    /**
     * Both fields start as "" and are trimmed on every write, so neither is ever null.
     */
    public static final class AliasNumericoImportado {

        private String numero;
        private String fuente;

        public AliasNumericoImportado() {
            this.numero = "";
            this.fuente = "";
        }

        public AliasNumericoImportado(String numero, String fuente) {
            this.numero = safe(numero);
            this.fuente = safe(fuente);
        }

        public String getNumero() {
            return numero;
        }

        public void setNumero(String numero) {
            this.numero = safe(numero);
        }

        public String getFuente() {
            return fuente;
        }

        public void setFuente(String fuente) {
            this.fuente = safe(fuente);
        }
    }
}
