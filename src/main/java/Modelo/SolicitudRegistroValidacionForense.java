/*
 * Describes one forensic data-review event: its type, result, user action, report text, the
 * dataset hash before the review, a set of counters, and the list of changes applied. Short
 * identifiers are trimmed, while free text such as the detail and report content keeps its
 * whitespace. Every counter setter clamps negatives to 0, so the counters never go below zero.
 */
package Modelo;

import java.util.ArrayList;
import java.util.List;

public class SolicitudRegistroValidacionForense {

    /**
     * Fields start with placeholder values, so a request built without setters still has a
     * non-empty type, result and action.
     */
    private String tipoValidacion = "REVISION_DATOS";
    private String resultado = "SIN_RESULTADO";
    private String accionUsuario = "SIN_ACCION";
    private String detalle = "";
    /**
     * Report body; valorSeguro keeps leading and trailing whitespace and line breaks, unlike
     * limpiar.
     */
    private String contenidoReporte = "";
    private String nombreReporteSugerido = "BELDELOR_Revision.txt";
    private String hashDatasetAntes = "";
    private int cantidadRegistrosEvaluados = 0;
    private int cantidadRegistrosValidos = 0;
    private int cantidadObservaciones = 0;
    private int cantidadErrores = 0;
    private int cantidadCorreccionesPropuestas = 0;
    private int cantidadCorreccionesAplicadas = 0;
    private int cantidadEliminacionesPropuestas = 0;
    /**
     * The getter returns this list itself, not a copy, so callers can add changes directly to it.
     */
    private List<CambioRevisionForense> cambiosAplicados = new ArrayList<>();

    public String getTipoValidacion() {
        return tipoValidacion;
    }

    public void setTipoValidacion(String tipoValidacion) {
        // A null or blank argument leaves an empty string, not the "REVISION_DATOS" default.
        this.tipoValidacion = limpiar(tipoValidacion);
    }

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = limpiar(resultado);
    }

    public String getAccionUsuario() {
        return accionUsuario;
    }

    public void setAccionUsuario(String accionUsuario) {
        this.accionUsuario = limpiar(accionUsuario);
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = valorSeguro(detalle);
    }

    public String getContenidoReporte() {
        return contenidoReporte;
    }

    public void setContenidoReporte(String contenidoReporte) {
        this.contenidoReporte = valorSeguro(contenidoReporte);
    }

    public String getNombreReporteSugerido() {
        return nombreReporteSugerido;
    }

    public void setNombreReporteSugerido(String nombreReporteSugerido) {
        this.nombreReporteSugerido = limpiar(nombreReporteSugerido);
    }

    public String getHashDatasetAntes() {
        return hashDatasetAntes;
    }

    public void setHashDatasetAntes(String hashDatasetAntes) {
        this.hashDatasetAntes = limpiar(hashDatasetAntes);
    }

    public int getCantidadRegistrosEvaluados() {
        return cantidadRegistrosEvaluados;
    }

    public void setCantidadRegistrosEvaluados(int cantidadRegistrosEvaluados) {
        // Clamps below zero, for example -3 is stored as 0; there is no upper bound and no check
        // against the other counters.
        this.cantidadRegistrosEvaluados = Math.max(0, cantidadRegistrosEvaluados);
    }

    public int getCantidadRegistrosValidos() {
        return cantidadRegistrosValidos;
    }

    public void setCantidadRegistrosValidos(int cantidadRegistrosValidos) {
        this.cantidadRegistrosValidos = Math.max(0, cantidadRegistrosValidos);
    }

    public int getCantidadObservaciones() {
        return cantidadObservaciones;
    }

    public void setCantidadObservaciones(int cantidadObservaciones) {
        this.cantidadObservaciones = Math.max(0, cantidadObservaciones);
    }

    public int getCantidadErrores() {
        return cantidadErrores;
    }

    public void setCantidadErrores(int cantidadErrores) {
        this.cantidadErrores = Math.max(0, cantidadErrores);
    }

    public int getCantidadCorreccionesPropuestas() {
        return cantidadCorreccionesPropuestas;
    }

    public void setCantidadCorreccionesPropuestas(int cantidadCorreccionesPropuestas) {
        this.cantidadCorreccionesPropuestas = Math.max(0, cantidadCorreccionesPropuestas);
    }

    public int getCantidadCorreccionesAplicadas() {
        return cantidadCorreccionesAplicadas;
    }

    public void setCantidadCorreccionesAplicadas(int cantidadCorreccionesAplicadas) {
        this.cantidadCorreccionesAplicadas = Math.max(0, cantidadCorreccionesAplicadas);
    }

    public int getCantidadEliminacionesPropuestas() {
        return cantidadEliminacionesPropuestas;
    }

    public void setCantidadEliminacionesPropuestas(int cantidadEliminacionesPropuestas) {
        this.cantidadEliminacionesPropuestas = Math.max(0, cantidadEliminacionesPropuestas);
    }

    public List<CambioRevisionForense> getCambiosAplicados() {
        return cambiosAplicados;
    }

    /**
     * Stores the caller's list by reference; null is replaced with a new empty list so the getter
     * never returns null.
     */
    public void setCambiosAplicados(List<CambioRevisionForense> cambiosAplicados) {
        this.cambiosAplicados = cambiosAplicados == null
                ? new ArrayList<>()
                : cambiosAplicados;
    }

    /**
     * Null becomes an empty string and surrounding whitespace is trimmed; used for identifiers and
     * names.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Null becomes an empty string with no trimming; used for detail and report text, where
     * formatting matters.
     */
    private String valorSeguro(String valor) {
        return valor == null ? "" : valor;
    }
}
