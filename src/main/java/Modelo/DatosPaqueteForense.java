/*
 * Mutable container for the data of a forensic package: the session and its configuration, many
 * row lists, a subscriber snapshot summary, a chain verification result and two snapshot hashes.
 * Each row is a LinkedHashMap from column name to text, so iterating a row yields its keys in
 * insertion order. List setters turn null into a new empty list but otherwise keep the caller's
 * list itself, and list getters return that same instance, so the caller, this object and later
 * readers all share one mutable list. Hash setters trim and lower-case their text, and the
 * verification result is never null.
 */
package Modelo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DatosPaqueteForense {

    /**
     * Session and configuration have no default and stay null until set, so readers must check
     * them.
     */
    private SesionModoForense sesion;
    private ConfiguracionForenseSesion configuracion;
    /**
     * Every row list starts empty, so its getter returns a non-null list even if its setter is
     * never called.
     */
    private List<LinkedHashMap<String, String>> fuentes = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> operaciones = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> instanciasEjecucion = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> modificaciones = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> validaciones = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> exportaciones = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> capturasMapa = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> grabacionesMapa = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> incidentes = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> datasetFinal = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> abonadosFinal = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> aliasesAbonadosFinal = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> relacionesEventoAbonadoFinal = new ArrayList<LinkedHashMap<String, String>>();
    private List<LinkedHashMap<String, String>> vinculosImportacionAbonadoFinal = new ArrayList<LinkedHashMap<String, String>>();
    /**
     * Null means no subscriber snapshot is attached; tieneSnapshotAbonadosFinal checks this before
     * asking the summary.
     */
    private ResumenSnapshotAbonadosForense resumenAbonadosFinal = null;
    /**
     * Starts as a fresh default result, and setVerificacionCadena creates another for null, so
     * getVerificacionCadena never returns null.
     */
    private ResultadoVerificacionCadenaForense verificacionCadena = new ResultadoVerificacionCadenaForense();
    /**
     * Both hashes start empty, and their setters normalize them, so " AB12 " is stored as "ab12"
     * and matches a lower-case value with equals.
     */
    private String hashDatasetSnapshot = "";
    private String hashAbonadosSnapshotCalculado = "";
    private List<LinkedHashMap<String, String>> integridadResultadosAnaliticos = new ArrayList<LinkedHashMap<String, String>>();

    public SesionModoForense getSesion() {
        return sesion;
    }

    public void setSesion(SesionModoForense sesion) {
        this.sesion = sesion;
    }

    public ConfiguracionForenseSesion getConfiguracion() {
        return configuracion;
    }

    public void setConfiguracion(ConfiguracionForenseSesion configuracion) {
        this.configuracion = configuracion;
    }

    public List<LinkedHashMap<String, String>> getFuentes() {
        // Returns the stored list itself, not a copy, so rows added through it change this
        // object's data.
        return fuentes;
    }

    public void setFuentes(List<LinkedHashMap<String, String>> valor) {
        // Stores the given list without copying; later changes the caller makes to it show up here
        // too.
        fuentes = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getOperaciones() {
        return operaciones;
    }

    public void setOperaciones(List<LinkedHashMap<String, String>> valor) {
        operaciones = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getInstanciasEjecucion() {
        return instanciasEjecucion;
    }

    public void setInstanciasEjecucion(List<LinkedHashMap<String, String>> valor) {
        instanciasEjecucion = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getModificaciones() {
        return modificaciones;
    }

    public void setModificaciones(List<LinkedHashMap<String, String>> valor) {
        modificaciones = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getValidaciones() {
        return validaciones;
    }

    public void setValidaciones(List<LinkedHashMap<String, String>> valor) {
        validaciones = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getExportaciones() {
        return exportaciones;
    }

    public void setExportaciones(List<LinkedHashMap<String, String>> valor) {
        exportaciones = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getCapturasMapa() {
        return capturasMapa;
    }

    public void setCapturasMapa(List<LinkedHashMap<String, String>> valor) {
        capturasMapa = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getGrabacionesMapa() {
        return grabacionesMapa;
    }

    public void setGrabacionesMapa(List<LinkedHashMap<String, String>> valor) {
        grabacionesMapa = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getIncidentes() {
        return incidentes;
    }

    public void setIncidentes(List<LinkedHashMap<String, String>> valor) {
        incidentes = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getDatasetFinal() {
        return datasetFinal;
    }

    public void setDatasetFinal(List<LinkedHashMap<String, String>> valor) {
        datasetFinal = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getAbonadosFinal() {
        return abonadosFinal;
    }

    public void setAbonadosFinal(List<LinkedHashMap<String, String>> valor) {
        abonadosFinal = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getAliasesAbonadosFinal() {
        return aliasesAbonadosFinal;
    }

    public void setAliasesAbonadosFinal(List<LinkedHashMap<String, String>> valor) {
        aliasesAbonadosFinal = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getRelacionesEventoAbonadoFinal() {
        return relacionesEventoAbonadoFinal;
    }

    public void setRelacionesEventoAbonadoFinal(List<LinkedHashMap<String, String>> valor) {
        relacionesEventoAbonadoFinal = safe(valor);
    }

    public List<LinkedHashMap<String, String>> getVinculosImportacionAbonadoFinal() {
        return vinculosImportacionAbonadoFinal;
    }

    public void setVinculosImportacionAbonadoFinal(List<LinkedHashMap<String, String>> valor) {
        vinculosImportacionAbonadoFinal = safe(valor);
    }

    public ResumenSnapshotAbonadosForense getResumenAbonadosFinal() {
        return resumenAbonadosFinal;
    }

    public void setResumenAbonadosFinal(ResumenSnapshotAbonadosForense valor) {
        resumenAbonadosFinal = valor;
    }

    public ResultadoVerificacionCadenaForense getVerificacionCadena() {
        return verificacionCadena;
    }

    public void setVerificacionCadena(ResultadoVerificacionCadenaForense valor) {
        // A null argument gets a new default result instead of being stored.
        verificacionCadena = valor == null ? new ResultadoVerificacionCadenaForense() : valor;
    }

    public String getHashDatasetSnapshot() {
        return hashDatasetSnapshot;
    }

    public void setHashDatasetSnapshot(String valor) {
        // safeTexto trims first, then the text is lower-cased; null becomes an empty hash.
        hashDatasetSnapshot = safeTexto(valor).toLowerCase();
    }

    public String getHashAbonadosSnapshotCalculado() {
        return hashAbonadosSnapshotCalculado;
    }

    public void setHashAbonadosSnapshotCalculado(String valor) {
        hashAbonadosSnapshotCalculado = safeTexto(valor).toLowerCase();
    }

    public List<LinkedHashMap<String, String>> getIntegridadResultadosAnaliticos() {
        return integridadResultadosAnaliticos;
    }

    public void setIntegridadResultadosAnaliticos(List<LinkedHashMap<String, String>> valor) {
        integridadResultadosAnaliticos = safe(valor);
    }

    public boolean tieneSnapshotAbonadosFinal() {
        // True only when a summary is present and its estaDisponible() returns true; the
        // short-circuit keeps a null summary from being dereferenced.
        return resumenAbonadosFinal != null && resumenAbonadosFinal.estaDisponible();
    }

    private List<LinkedHashMap<String, String>> safe(List<LinkedHashMap<String, String>> lista) {
        // Null guard used by every list setter; a non-null list is returned unchanged.
        return lista == null ? new ArrayList<LinkedHashMap<String, String>>() : lista;
    }

    private String safeTexto(String valor) {
        // Null becomes empty, other text is trimmed; case is left to each caller, which here
        // lower-cases.
        return valor == null ? "" : valor.trim();
    }
}
