/*
 * Gathers every phase of a materialized analysis. It holds an identifier, a configuration and a
 * summary, plain lists of entities, events, contacts, cells and entity summaries, and one result
 * object per phase: relations, cross activity, mobility, clusters, findings, chronology, temporal
 * and communications. No field is left null: each object starts as a fresh instance, and its
 * setter swaps null for a new empty one. Each list setter replaces contents in place, with null
 * meaning empty. Lists are read through read-only views, but phase objects are returned directly,
 * so callers can change them.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Contenedor de los resultados por fases del análisis materializado.
 */
public class ResultadoAnalisisBase {
    /**
     * Starts as a random UUID so each instance has an identifier before any setter runs.
     */
    private String idAnalisis = UUID.randomUUID().toString();
    private ConfiguracionAnalisis configuracion = new ConfiguracionAnalisis();
    private ResumenUniversoAnalitico resumen = new ResumenUniversoAnalitico();
    private final List<EntidadAnalitica> entidades = new ArrayList<>();
    private final List<EventoAnalitico> eventos = new ArrayList<>();
    private final List<ResultadoContactoAnalitico> contactos = new ArrayList<>();
    private final List<ResultadoCeldaAnalitica> celdas = new ArrayList<>();
    private final List<ResumenEntidadAnalitica> resumenesEntidades = new ArrayList<>();
    private final List<ResumenGprsEntidadAnalitica> resumenesGprsEntidades = new ArrayList<>();
    private ResultadoAnalisisRelacional relacional = new ResultadoAnalisisRelacional();
    private ResultadoActividadCruzada actividadCruzada = new ResultadoActividadCruzada();
    private ResultadoMovilidadAnalitica movilidad = new ResultadoMovilidadAnalitica();
    private ResultadoAnalisisClusters clusters = new ResultadoAnalisisClusters();
    private ResultadoAnalisisHallazgos hallazgos = new ResultadoAnalisisHallazgos();
    private ResultadoCronologiaAnalitica cronologia = new ResultadoCronologiaAnalitica();
    private ResultadoTemporalAnalitico temporal = new ResultadoTemporalAnalitico();
    private ResultadoComunicacionesAnaliticas comunicaciones = new ResultadoComunicacionesAnaliticas();

    public String getIdAnalisis() { return idAnalisis; }
    /**
     * Trims the value and falls back to a new random UUID when it is null or blank, so "  " yields
     * a fresh identifier rather than an empty one. Repeated blank calls give a different
     * identifier each time.
     */
    public void setIdAnalisis(String idAnalisis) {
        String valor = idAnalisis == null ? "" : idAnalisis.trim();
        this.idAnalisis = valor.isEmpty() ? UUID.randomUUID().toString() : valor;
    }

    public ConfiguracionAnalisis getConfiguracion() { return configuracion; }
    /**
     * Null is replaced by a new default configuration, so getConfiguracion never returns null.
     */
    public void setConfiguracion(ConfiguracionAnalisis configuracion) {
        this.configuracion = configuracion == null ? new ConfiguracionAnalisis() : configuracion;
    }

    public ResumenUniversoAnalitico getResumen() { return resumen; }
    public void setResumen(ResumenUniversoAnalitico resumen) {
        this.resumen = resumen == null ? new ResumenUniversoAnalitico() : resumen;
    }

    /**
     * Clears before copying, so the call replaces the entities rather than appending to them. The
     * caller's list is not kept, so later changes to it do not show here, but the element objects
     * themselves are shared.
     */
    public void setEntidades(List<EntidadAnalitica> values) {
        entidades.clear();
        if (values != null) {
            entidades.addAll(values);
        }
    }

    /**
     * The view tracks this list, so a later setEntidades call changes what earlier views show.
     */
    public List<EntidadAnalitica> getEntidades() { return Collections.unmodifiableList(entidades); }

    public void setEventos(List<EventoAnalitico> values) {
        eventos.clear();
        if (values != null) {
            eventos.addAll(values);
        }
    }

    public List<EventoAnalitico> getEventos() { return Collections.unmodifiableList(eventos); }

    public void setContactos(List<ResultadoContactoAnalitico> values) {
        contactos.clear();
        if (values != null) {
            contactos.addAll(values);
        }
    }

    public List<ResultadoContactoAnalitico> getContactos() {
        return Collections.unmodifiableList(contactos);
    }

    public void setCeldas(List<ResultadoCeldaAnalitica> values) {
        celdas.clear();
        if (values != null) {
            celdas.addAll(values);
        }
    }

    public List<ResultadoCeldaAnalitica> getCeldas() {
        return Collections.unmodifiableList(celdas);
    }

    public void setResumenesEntidades(List<ResumenEntidadAnalitica> values) {
        resumenesEntidades.clear();
        if (values != null) {
            resumenesEntidades.addAll(values);
        }
    }

    public List<ResumenEntidadAnalitica> getResumenesEntidades() {
        return Collections.unmodifiableList(resumenesEntidades);
    }

    public void setResumenesGprsEntidades(List<ResumenGprsEntidadAnalitica> values) {
        resumenesGprsEntidades.clear();
        if (values != null) {
            resumenesGprsEntidades.addAll(values);
        }
    }

    public List<ResumenGprsEntidadAnalitica> getResumenesGprsEntidades() {
        return Collections.unmodifiableList(resumenesGprsEntidades);
    }

    /**
     * Returned as is rather than as a copy, so changes made through it alter this result.
     */
    public ResultadoAnalisisRelacional getRelacional() { return relacional; }

    /**
     * Null installs an empty relational result, so readers can walk it without null checks.
     */
    public void setRelacional(ResultadoAnalisisRelacional relacional) {
        this.relacional = relacional == null ? new ResultadoAnalisisRelacional() : relacional;
    }

    public ResultadoActividadCruzada getActividadCruzada() { return actividadCruzada; }

    public void setActividadCruzada(ResultadoActividadCruzada actividadCruzada) {
        this.actividadCruzada = actividadCruzada == null ? new ResultadoActividadCruzada()
                : actividadCruzada;
    }

    public ResultadoMovilidadAnalitica getMovilidad() { return movilidad; }

    public void setMovilidad(ResultadoMovilidadAnalitica movilidad) {
        this.movilidad = movilidad == null ? new ResultadoMovilidadAnalitica() : movilidad;
    }

    public ResultadoAnalisisClusters getClusters() { return clusters; }

    public void setClusters(ResultadoAnalisisClusters clusters) {
        this.clusters = clusters == null ? new ResultadoAnalisisClusters() : clusters;
    }

    public ResultadoAnalisisHallazgos getHallazgos() { return hallazgos; }

    public void setHallazgos(ResultadoAnalisisHallazgos hallazgos) {
        this.hallazgos = hallazgos == null ? new ResultadoAnalisisHallazgos() : hallazgos;
    }

    public ResultadoCronologiaAnalitica getCronologia() { return cronologia; }

    public void setCronologia(ResultadoCronologiaAnalitica cronologia) {
        this.cronologia = cronologia == null ? new ResultadoCronologiaAnalitica() : cronologia;
    }

    public ResultadoTemporalAnalitico getTemporal() { return temporal; }

    public void setTemporal(ResultadoTemporalAnalitico temporal) {
        this.temporal = temporal == null ? new ResultadoTemporalAnalitico() : temporal;
    }

    public ResultadoComunicacionesAnaliticas getComunicaciones() { return comunicaciones; }

    public void setComunicaciones(ResultadoComunicacionesAnaliticas comunicaciones) {
        this.comunicaciones = comunicaciones == null ? new ResultadoComunicacionesAnaliticas()
                : comunicaciones;
    }
}
