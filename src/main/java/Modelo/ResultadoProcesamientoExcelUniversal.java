/*
 * Collects the outcome of reading and validating a universal Excel file: file and sheet identity,
 * the effective row range, row counts, timing, hashes, a validation summary and general messages.
 * A processing step fills it through setters that trim text and clamp numbers at zero.
 * construirResumen turns it into a multi-line report that embeds the validation summary's own
 * text. Cancellation and success are separate flags that the report combines into one state word.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resultado del procesamiento del archivo Excel universal: resumen de validación,
 * advertencias, errores, hashes y estado de cancelación.
 */
public class ResultadoProcesamientoExcelUniversal {
    private boolean exitoso = false;
    private boolean cancelado = false;
    private String mensaje = "";
    private String nombreArchivo = "";
    private String nombreHoja = "";
    /**
     * Left null until set; the report then prints an empty format name.
     */
    private ConfiguracionImportacionUniversal.FormatoArchivo formatoReal;
    private int filaInicioEfectiva;
    private int filaFinEfectiva;
    private int filasProgramadas;
    private int filasProcesadas;
    private long duracionMilisegundos;
    private String hashArchivoSha256 = "";
    private String hashConfiguracionSha256 = "";
    private String resumenConfiguracionTrazable = "";
    /**
     * Starts as an empty summary, and setResumen replaces null with a new empty one, so through
     * the setter it is never null.
     */
    private ResumenValidacionImportacionUniversal resumen = new ResumenValidacionImportacionUniversal();
    private final List<String> advertencias = new ArrayList<String>();
    private final List<String> errores = new ArrayList<String>();

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        sb.append("Archivo: ").append(nombreArchivo)
                .append("\nFormato real: ").append(formatoReal == null ? "" : formatoReal.name())
                .append("\nHoja: ").append(nombreHoja)
                .append("\nRango efectivo: ").append(filaInicioEfectiva).append(" -> ").append(filaFinEfectiva)
                .append("\nFilas programadas: ").append(filasProgramadas)
                .append("\nFilas procesadas: ").append(filasProcesadas)
                .append("\nEstado: ").append(cancelado ? "CANCELADO" : (exitoso ? "VALIDADO" : "FALLIDO"))
                .append("\nDuración: ").append(duracionMilisegundos).append(" ms");
        // A blank line separates the header from the validation summary; the general warning and
        // error counts follow it and appear only when non-zero.
        if (resumen != null) sb.append("\n\n").append(resumen.construirResumen());
        if (!advertencias.isEmpty()) sb.append("\nAdvertencias generales: ").append(advertencias.size());
        if (!errores.isEmpty()) sb.append("\nErrores generales: ").append(errores.size());
        return sb.toString();
    }

    public boolean isExitoso() { return exitoso; }
    public void setExitoso(boolean exitoso) { this.exitoso = exitoso; }
    public boolean isCancelado() { return cancelado; }
    public void setCancelado(boolean cancelado) { this.cancelado = cancelado; }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = safe(mensaje); }
    public String getNombreArchivo() { return nombreArchivo; }
    public void setNombreArchivo(String nombreArchivo) { this.nombreArchivo = safe(nombreArchivo); }
    public String getNombreHoja() { return nombreHoja; }
    public void setNombreHoja(String nombreHoja) { this.nombreHoja = safe(nombreHoja); }
    public ConfiguracionImportacionUniversal.FormatoArchivo getFormatoReal() { return formatoReal; }
    public void setFormatoReal(ConfiguracionImportacionUniversal.FormatoArchivo formatoReal) { this.formatoReal = formatoReal; }
    public int getFilaInicioEfectiva() { return filaInicioEfectiva; }
    /**
     * Row numbers and counts below zero are stored as zero, so a start of -1 reads as 0.
     */
    public void setFilaInicioEfectiva(int filaInicioEfectiva) { this.filaInicioEfectiva = Math.max(0, filaInicioEfectiva); }
    public int getFilaFinEfectiva() { return filaFinEfectiva; }
    public void setFilaFinEfectiva(int filaFinEfectiva) { this.filaFinEfectiva = Math.max(0, filaFinEfectiva); }
    public int getFilasProgramadas() { return filasProgramadas; }
    public void setFilasProgramadas(int filasProgramadas) { this.filasProgramadas = Math.max(0, filasProgramadas); }
    public int getFilasProcesadas() { return filasProcesadas; }
    public void setFilasProcesadas(int filasProcesadas) { this.filasProcesadas = Math.max(0, filasProcesadas); }
    public long getDuracionMilisegundos() { return duracionMilisegundos; }
    public void setDuracionMilisegundos(long duracionMilisegundos) { this.duracionMilisegundos = Math.max(0L, duracionMilisegundos); }
    public String getHashArchivoSha256() { return hashArchivoSha256; }
    public void setHashArchivoSha256(String hashArchivoSha256) { this.hashArchivoSha256 = safe(hashArchivoSha256); }
    public String getHashConfiguracionSha256() { return hashConfiguracionSha256; }
    public void setHashConfiguracionSha256(String hashConfiguracionSha256) { this.hashConfiguracionSha256 = safe(hashConfiguracionSha256); }
    public String getResumenConfiguracionTrazable() { return resumenConfiguracionTrazable; }
    public void setResumenConfiguracionTrazable(String resumenConfiguracionTrazable) { this.resumenConfiguracionTrazable = safe(resumenConfiguracionTrazable); }
    public ResumenValidacionImportacionUniversal getResumen() { return resumen; }
    /**
     * Null is replaced by a fresh empty summary so that construirResumen and callers of getResumen
     * can use the result without a null check.
     */
    public void setResumen(ResumenValidacionImportacionUniversal resumen) { this.resumen = resumen == null ? new ResumenValidacionImportacionUniversal() : resumen; }
    /**
     * Blank or null messages are dropped after trimming, so they never raise the counts shown in
     * the report.
     */
    public void agregarAdvertencia(String advertencia) { String valor = safe(advertencia); if (!valor.isEmpty()) advertencias.add(valor); }
    public void agregarError(String error) { String valor = safe(error); if (!valor.isEmpty()) errores.add(valor); }
    /**
     * Returns an unmodifiable copy taken at call time; messages added later are not visible
     * through it.
     */
    public List<String> getAdvertencias() { return Collections.unmodifiableList(new ArrayList<String>(advertencias)); }
    public List<String> getErrores() { return Collections.unmodifiableList(new ArrayList<String>(errores)); }

    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
