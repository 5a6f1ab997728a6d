/*
 * Collects the outcome of validating records for KMZ export: counts of evaluated, valid and
 * invalid records, trimmed observation lines, and optional forensic report identifiers and hashes.
 * Callers either set the counts or raise them one record at a time and add observations as
 * problems appear. construirResumen then turns this state into a text summary. Setters normalize
 * their input, so the string fields never hold null and the count setters never store a negative
 * value.
 */
package Servicios;

import java.util.ArrayList;
import java.util.List;

public class ResultadoValidacionExportacion {
    /**
     * The three counters are independent; nothing keeps evaluados equal to validos plus invalidos.
     */
    private int registrosEvaluados = 0;
    private int registrosValidos = 0;
    private int registrosInvalidos = 0;
    private List<String> observaciones = new ArrayList<>();

    private Long idValidacionForense = null;
    private Long idOperacionForense = null;
    private String nombreReporteForense = "";
    private String rutaReporteForense = "";
    private String hashReporteForenseSha256 = "";
    private String hashDatasetValidado = "";

    public int getRegistrosEvaluados() {
        return registrosEvaluados;
    }

    /**
     * Negative input is clamped to 0, so -3 is stored as 0; the increment methods below add one
     * without this clamp.
     */
    public void setRegistrosEvaluados(int registrosEvaluados) {
        this.registrosEvaluados = Math.max(registrosEvaluados, 0);
    }

    public int getRegistrosValidos() {
        return registrosValidos;
    }

    public void setRegistrosValidos(int registrosValidos) {
        this.registrosValidos = Math.max(registrosValidos, 0);
    }

    public int getRegistrosInvalidos() {
        return registrosInvalidos;
    }

    public void setRegistrosInvalidos(int registrosInvalidos) {
        this.registrosInvalidos = Math.max(registrosInvalidos, 0);
    }

    public List<String> getObservaciones() {
        return observaciones;
    }

    /**
     * Stores the given list itself, so later changes made by the caller show up here; null becomes
     * a new empty list.
     */
    public void setObservaciones(List<String> observaciones) {
        this.observaciones = observaciones == null ? new ArrayList<>() : observaciones;
    }

    public void incrementarEvaluados() {
        registrosEvaluados++;
    }

    public void incrementarValidos() {
        registrosValidos++;
    }

    public void incrementarInvalidos() {
        registrosInvalidos++;
    }

    /**
     * Ignores null or blank text and stores the trimmed form, so "  GPS faltante " is kept as "GPS
     * faltante".
     */
    public void agregarObservacion(String observacion) {
        if (observacion != null && !observacion.trim().isEmpty()) {
            observaciones.add(observacion.trim());
        }
    }

    public boolean tieneInvalidos() {
        return registrosInvalidos > 0;
    }

    public boolean hayRegistrosValidos() {
        return registrosValidos > 0;
    }

    /**
     * Prefixes each observation with "- " and ends it with a newline; returns "" when there are
     * none.
     */
    public String getDetalleObservaciones() {
        if (observaciones == null || observaciones.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String observacion : observaciones) {
            sb.append("- ").append(observacion).append("\n");
        }
        return sb.toString();
    }

    public Long getIdValidacionForense() {
        return idValidacionForense;
    }

    public void setIdValidacionForense(Long idValidacionForense) {
        this.idValidacionForense = idValidacionForense;
    }

    public Long getIdOperacionForense() {
        return idOperacionForense;
    }

    public void setIdOperacionForense(Long idOperacionForense) {
        this.idOperacionForense = idOperacionForense;
    }

    public String getNombreReporteForense() {
        return nombreReporteForense;
    }

    public void setNombreReporteForense(String nombreReporteForense) {
        this.nombreReporteForense = safe(nombreReporteForense);
    }

    public String getRutaReporteForense() {
        return rutaReporteForense;
    }

    public void setRutaReporteForense(String rutaReporteForense) {
        this.rutaReporteForense = safe(rutaReporteForense);
    }

    public String getHashReporteForenseSha256() {
        return hashReporteForenseSha256;
    }

    /**
     * Trims and lower-cases the value, so an upper-case hex digest is stored in lower case; null
     * becomes "".
     */
    public void setHashReporteForenseSha256(String hashReporteForenseSha256) {
        this.hashReporteForenseSha256 = safe(hashReporteForenseSha256).toLowerCase();
    }

    public String getHashDatasetValidado() {
        return hashDatasetValidado;
    }

    public void setHashDatasetValidado(String hashDatasetValidado) {
        this.hashDatasetValidado = safe(hashDatasetValidado).toLowerCase();
    }

    /**
     * Always lists the three counts. Observations appear only when invalid records exist, the ID
     * line only when it is set, and the hash line only when it is non-empty. For 3 evaluated, 2
     * valid and 1 invalid with one observation "x", the text after the counts is
     * "\nObservaciones:\n- x\n". The operation ID, report name, path and dataset hash never
     * appear.
     */
    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        sb.append("Registros evaluados: ").append(registrosEvaluados).append("\n");
        sb.append("Registros válidos para KMZ: ").append(registrosValidos).append("\n");
        sb.append("Registros inválidos para KMZ: ").append(registrosInvalidos).append("\n");

        if (tieneInvalidos()) {
            sb.append("\nObservaciones:\n");
            sb.append(getDetalleObservaciones());
        }

        if (idValidacionForense != null) {
            sb.append("\nValidación forense ID: ").append(idValidacionForense).append("\n");
        }

        if (!hashReporteForenseSha256.isEmpty()) {
            sb.append("SHA-256 del reporte de validación: ").append(hashReporteForenseSha256).append("\n");
        }

        return sb.toString();
    }

    /**
     * Shared normalizer for the string setters: null becomes "" and other values are trimmed.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
    
}
