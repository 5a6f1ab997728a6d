/*
 * Pairs a cell event with the abonado data used when grouping it for KMZ output. sinContexto
 * carries only the event, sinAsignar marks it unassigned, and paraAbonado copies the abonado's id,
 * number, alias, key and color. Setting the unassigned flag clears every abonado field.
 * getClaveColor, getDescripcionAbonado and tieneAbonado check that flag first, so an unassigned
 * event always reports the unassigned state. String fields are trimmed with null stored as "", and
 * the color is normalized through Abonado.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contexto de abonado que acompaña a un evento antes de agruparlo en el KMZ.
 *
 * <p>Si un evento no posee abonado puede marcarse como "Sin asignar".</p>
 */
public class ContextoEventoKMZ {

    private EventoCelda evento = null;
    private Long idAbonado = null;
    private String numeroAbonado = "";
    private String aliasAbonado = "";
    private String claveAbonado = "";
    private String colorAbonado = "";
    /**
     * When true, the abonado fields have been cleared and the derived getters ignore them.
     */
    private boolean sinAsignar = false;
    /**
     * Holds trimmed, non-empty, distinct values in first-seen order, as enforced by its setter.
     */
    private List<String> abonadosRelacionados = new ArrayList<>();

    public static ContextoEventoKMZ sinContexto(EventoCelda evento){
        ContextoEventoKMZ contexto = new ContextoEventoKMZ();
        contexto.setEvento(evento);
        return contexto;
    }

        public static ContextoEventoKMZ sinAsignar(EventoCelda evento){
        ContextoEventoKMZ contexto = sinContexto(evento);
        contexto.setSinAsignar(true);
        return contexto;
    }

    public static ContextoEventoKMZ paraAbonado(
            EventoCelda evento,
            Abonado abonado
    ){
        ContextoEventoKMZ contexto = sinContexto(evento);
        // A null abonado yields the same result as sinContexto: only the event is set.
        if (abonado != null){
            contexto.setIdAbonado(abonado.getIdAbonado());
            contexto.setNumeroAbonado(abonado.getNumeroMostrado());
            contexto.setAliasAbonado(abonado.getAlias());
            contexto.setClaveAbonado(abonado.getClaveNormalizada());
            contexto.setColorAbonado(abonado.getColorMapa());
        }
        return contexto;
    }

        public EventoCelda getEvento(){
        return evento;
    }

    public void setEvento(EventoCelda evento){
        this.evento = evento;
    }

    public Long getIdAbonado(){
        return idAbonado;
    }

    public void setIdAbonado(Long idAbonado){
        this.idAbonado = idAbonado;
    }

    public String getNumeroAbonado(){
        return numeroAbonado;
    }

    public void setNumeroAbonado(String numeroAbonado){
        this.numeroAbonado = safe(numeroAbonado);
    }

    public String getAliasAbonado(){
        return aliasAbonado;
    }

    public void setAliasAbonado(String aliasAbonado){
        this.aliasAbonado = safe(aliasAbonado);
    }

    public String getClaveAbonado(){
        return claveAbonado;
    }

    public void setClaveAbonado(String claveAbonado){
        this.claveAbonado = safe(claveAbonado);
    }

    public String getColorAbonado(){
        return colorAbonado;
    }

    public void setColorAbonado(String colorAbonado){
        // The color is stored in the form returned by Abonado.normalizarColorMapa, not as given.
        this.colorAbonado = Abonado.normalizarColorMapa(colorAbonado);
    }

            public boolean isSinAsignar(){
        return sinAsignar;
    }

    public void setSinAsignar(boolean sinAsignar){
        this.sinAsignar = sinAsignar;
        // Only switching to true clears the abonado data; switching back to false does not restore
        // it.
        if (sinAsignar) {
            idAbonado = null;
            numeroAbonado = "";
            aliasAbonado = "";
            claveAbonado = "";
            colorAbonado = "";
        }
    }

        public List<String> getAbonadosRelacionados(){
        // Unmodifiable view of the current list; the setter swaps in a new list, so a view taken
        // earlier keeps showing the old values.
        return Collections.unmodifiableList(abonadosRelacionados);
    }

    /**
     * Drops blank entries and exact duplicates after trimming, keeping first-seen order: [" 55 ",
     * "55", ""] becomes ["55"]. Null leaves the list empty.
     */
    public void setAbonadosRelacionados(List<String> abonadosRelacionados){
        this.abonadosRelacionados = new ArrayList<>();
        if (abonadosRelacionados == null) {
            return;
        }
        for (String valor : abonadosRelacionados) {
            String limpio = safe(valor);
            if (!limpio.isEmpty()
                    && !this.abonadosRelacionados.contains(limpio)) {
                this.abonadosRelacionados.add(limpio);
            }
        }
    }

    /**
     * Chooses the grouping key by priority: the unassigned flag, then the key, then the number,
     * then the id. For example, id 7 with no key or number gives "ABONADO_7", and nothing set
     * gives "SIN_CONTEXTO".
     */
    public String getClaveColor(){
        if (sinAsignar) {
            return "SIN_ASIGNAR";
        }
        if (!claveAbonado.isEmpty()) {
            return claveAbonado;
        }
        if (!numeroAbonado.isEmpty()) {
            return numeroAbonado;
        }
        return idAbonado == null
                ? "SIN_CONTEXTO"
                : "ABONADO_" + idAbonado;
    }

        /**
         * Falls back to a label built from the id when there is no number. The alias is appended
         * unless it is empty or equals the number ignoring case; id 7 with alias "X1" gives
         * "ABONADO #7 - X1".
         */
        public String getDescripcionAbonado(){
        if (sinAsignar) {
            return "SIN ASIGNAR";
        }
        String numero = numeroAbonado;
        if (numero.isEmpty()){
            numero = idAbonado == null ? "ABONADO" : "ABONADO #" + idAbonado;
        }
        if (!aliasAbonado.isEmpty()
                && !aliasAbonado.equalsIgnoreCase(numero)){
            return numero + " - " + aliasAbonado;
        }
        return numero;
    }

        /**
         * An alias alone does not count; an id, number or key is needed, and the unassigned flag
         * overrides all three.
         */
        public boolean tieneAbonado(){
        return !sinAsignar
                && (idAbonado != null
                || !numeroAbonado.isEmpty()
                || !claveAbonado.isEmpty());
    }
    private static String safe(String valor){
        return valor == null ? "" : valor.trim();
    }
}
