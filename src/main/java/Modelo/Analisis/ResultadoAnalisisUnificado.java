/*
 * Holds every part of one unified analysis run in a single mutable object. No field ends up null:
 * object parts start as fresh defaults, and their setters swap a null argument for a new default.
 * String input is trimmed, and counters are clamped at zero. The run identifier is a random UUID
 * unless a non-blank value is set. The subject–source cross list is owned internally and is
 * exposed only as a read-only view. The class computes nothing itself; it only stores the parts
 * that its callers fill in.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Contenedor completo del análisis unificado.
 */
public final class ResultadoAnalisisUnificado {

    /**
     * Starts as a random UUID, so two results created without an explicit identifier differ.
     */
    private String idAnalisis = UUID.randomUUID().toString();
    private ConfiguracionUniversoAnalitico configuracion = new ConfiguracionUniversoAnalitico();
    private ResumenUniversoAnaliticoUnificado resumen = new ResumenUniversoAnaliticoUnificado();
    private ResultadoTemporalAnalitico temporal = new ResultadoTemporalAnalitico();
    private DisponibilidadAnalisisUnificado disponibilidad = new DisponibilidadAnalisisUnificado();
    private ResultadoRelacionalUnificado relacional = new ResultadoRelacionalUnificado();
    private ResultadoActividadTemporalUnificada actividadTemporalCruzada = new ResultadoActividadTemporalUnificada();
    private ResultadoEspacialMovilidadUnificado espacialMovilidad = new ResultadoEspacialMovilidadUnificado();
    private ResultadoPatronesCompuestosUnificado patronesCompuestos = new ResultadoPatronesCompuestosUnificado();
    private ResultadoIdentidadTecnicaUnificada identidadTecnica = new ResultadoIdentidadTecnicaUnificada();
    private ResultadoSintesisAnaliticaUnificada sintesis = new ResultadoSintesisAnaliticaUnificada();
    private ResultadoRedMultirrelacionalUnificada redMultirrelacional = new ResultadoRedMultirrelacionalUnificada();
    /**
     * Final and owned by this object. setCrucesAbonadoFuente replaces its contents instead of
     * replacing the list, so views already handed out stay valid.
     */
    private final List<ResultadoCruceAbonadoFuente> crucesAbonadoFuente = new ArrayList<>();
    private long registrosConIdentidadTecnica;
    private long registrosConParNumerico;
    private long registrosConFechaYGeografia;
    /**
     * Defaults to true. A caller must explicitly mark the traversal as incomplete.
     */
    private boolean recorridoCompleto = true;
    private IntegridadUniversoAnalitico integridadUniverso = new IntegridadUniversoAnalitico();

    public String getIdAnalisis() {
        return idAnalisis;
    }

    /**
     * Blank or null input does not clear the identifier; it draws a new random UUID. For example,
     * "  " gives a fresh UUID, and " A1 " is stored as "A1".
     */
    public void setIdAnalisis(String idAnalisis) {
        String valor = idAnalisis == null ? "" : idAnalisis.trim();

        this.idAnalisis = valor.isEmpty()
                ? UUID.randomUUID().toString()
                : valor;
    }

    public ConfiguracionUniversoAnalitico getConfiguracion() {
        return configuracion;
    }

    /**
     * A null argument installs a new default object, so getConfiguracion never returns null. Every
     * object setter below follows the same rule.
     */
    public void setConfiguracion(ConfiguracionUniversoAnalitico configuracion) {
        this.configuracion = configuracion == null
                ? new ConfiguracionUniversoAnalitico()
                : configuracion;
    }

    public ResumenUniversoAnaliticoUnificado getResumen() {
        return resumen;
    }

    public void setResumen(ResumenUniversoAnaliticoUnificado resumen) {
        this.resumen = resumen == null
                ? new ResumenUniversoAnaliticoUnificado()
                : resumen;
    }

    public ResultadoTemporalAnalitico getTemporal() {
        return temporal;
    }

    public void setTemporal(ResultadoTemporalAnalitico temporal) {
        this.temporal = temporal == null
                ? new ResultadoTemporalAnalitico()
                : temporal;
    }

    public DisponibilidadAnalisisUnificado getDisponibilidad() {
        return disponibilidad;
    }

    public void setDisponibilidad(DisponibilidadAnalisisUnificado disponibilidad) {
        this.disponibilidad = disponibilidad == null
                ? new DisponibilidadAnalisisUnificado()
                : disponibilidad;
    }

    public ResultadoRelacionalUnificado getRelacional() {
        return relacional;
    }

    public void setRelacional(ResultadoRelacionalUnificado relacional) {
        this.relacional = relacional == null
                ? new ResultadoRelacionalUnificado()
                : relacional;
    }

    public ResultadoActividadTemporalUnificada getActividadTemporalCruzada() {
        return actividadTemporalCruzada;
    }

    public void setActividadTemporalCruzada(ResultadoActividadTemporalUnificada actividadTemporalCruzada) {
        this.actividadTemporalCruzada = actividadTemporalCruzada == null
                ? new ResultadoActividadTemporalUnificada()
                : actividadTemporalCruzada;
    }

    public ResultadoEspacialMovilidadUnificado getEspacialMovilidad() {
        return espacialMovilidad;
    }

    public void setEspacialMovilidad(ResultadoEspacialMovilidadUnificado valor) {
        this.espacialMovilidad = valor == null
                ? new ResultadoEspacialMovilidadUnificado()
                : valor;
    }

    public ResultadoPatronesCompuestosUnificado getPatronesCompuestos() {
        return patronesCompuestos;
    }

    public void setPatronesCompuestos(ResultadoPatronesCompuestosUnificado valor) {
        this.patronesCompuestos = valor == null
                ? new ResultadoPatronesCompuestosUnificado()
                : valor;
    }

    public ResultadoIdentidadTecnicaUnificada getIdentidadTecnica() {
        return identidadTecnica;
    }

    public void setIdentidadTecnica(ResultadoIdentidadTecnicaUnificada valor) {
        this.identidadTecnica = valor == null
                ? new ResultadoIdentidadTecnicaUnificada()
                : valor;
    }

    public ResultadoSintesisAnaliticaUnificada getSintesis() {
        return sintesis;
    }

    public void setSintesis(ResultadoSintesisAnaliticaUnificada valor) {
        this.sintesis = valor == null
                ? new ResultadoSintesisAnaliticaUnificada()
                : valor;
    }

    public ResultadoRedMultirrelacionalUnificada getRedMultirrelacional() {
        return redMultirrelacional;
    }

    public void setRedMultirrelacional(ResultadoRedMultirrelacionalUnificada valor) {
        this.redMultirrelacional = valor == null
                ? new ResultadoRedMultirrelacionalUnificada()
                : valor;
    }

    /**
     * Clears the list first, then copies the elements of the given list. Null therefore empties
     * the list. Later changes to the caller's list do not reach this object.
     */
    public void setCrucesAbonadoFuente(java.util.List<ResultadoCruceAbonadoFuente> valores) {
        crucesAbonadoFuente.clear();
        if (valores != null) {
            crucesAbonadoFuente.addAll(valores);
        }
    }

    /**
     * Read-only view of the internal list. It is backed by that list, so it shows the result of
     * any later setCrucesAbonadoFuente call, and changing it through the view throws
     * UnsupportedOperationException.
     */
    public java.util.List<ResultadoCruceAbonadoFuente> getCrucesAbonadoFuente() {
        return java.util.Collections.unmodifiableList(crucesAbonadoFuente);
    }

    public long getRegistrosConIdentidadTecnica() {
        return registrosConIdentidadTecnica;
    }

    /**
     * Negative counts are stored as 0, so -5 becomes 0. The two counters below do the same.
     */
    public void setRegistrosConIdentidadTecnica(long valor) {
        registrosConIdentidadTecnica = Math.max(0L, valor);
    }

    public long getRegistrosConParNumerico() {
        return registrosConParNumerico;
    }

    public void setRegistrosConParNumerico(long valor) {
        registrosConParNumerico = Math.max(0L, valor);
    }

    public long getRegistrosConFechaYGeografia() {
        return registrosConFechaYGeografia;
    }

    public void setRegistrosConFechaYGeografia(long valor) {
        registrosConFechaYGeografia = Math.max(0L, valor);
    }

    public IntegridadUniversoAnalitico getIntegridadUniverso() {
        return integridadUniverso;
    }

    public void setIntegridadUniverso(IntegridadUniversoAnalitico valor) {
        integridadUniverso = valor == null
                ? new IntegridadUniversoAnalitico()
                : valor;
    }

    public boolean isRecorridoCompleto() {
        return recorridoCompleto;
    }

    /**
     * Plain flag with no validation. Only callers decide when a traversal counts as complete.
     */
    public void setRecorridoCompleto(boolean recorridoCompleto) {
        this.recorridoCompleto = recorridoCompleto;
    }

}
