/*
 * Carries the outcome of writing an import batch to the local database: flags for success,
 * cancellation and rollback, counts, timing, hashes, the earlier processing result and collected
 * messages. Callers fill it through setters that trim strings and clamp numbers at zero, and
 * construirResumen renders the current state as text lines. The success, cancelled and rolled-back
 * flags are set independently, and nothing here ties them to one another.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resultado de la incorporación de la importación a la base de datos local.
 */
public class ResultadoPersistenciaImportacionUniversal {
    private boolean exitoso = false;
    private boolean cancelado = false;
    private boolean revertido = false;
    /**
     * Zero means no batch was created; setIdImportacion turns negative ids into zero, so they also
     * read as not created.
     */
    private long idImportacion = 0L;
    private int registrosInsertados = 0;
    private int lotesEjecutados = 0;
    private long duracionMilisegundos = 0L;
    private String estadoLote = "";
    private String mensaje = "";
    private String hashArchivoSha256 = "";
    private String hashConfiguracionSha256 = "";
    /**
     * Holds the processing result that fed this persistence step; it may stay null.
     */
    private ResultadoProcesamientoExcelUniversal procesamiento = null;
    private final List<String> advertencias = new ArrayList<String>();
    private final List<String> errores = new ArrayList<String>();

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        // Prints NO CREADO in place of the id while it is zero; state, counts and duration are
        // always printed, even when empty or zero.
        sb.append("Lote de importación: ").append(idImportacion > 0 ? idImportacion : "NO CREADO")
                .append("\nEstado: ").append(estadoLote)
                .append("\nRegistros incorporados: ").append(registrosInsertados)
                .append("\nLotes de escritura en la Base de Datos Local: ").append(lotesEjecutados)
                .append("\nDuración: ").append(duracionMilisegundos).append(" ms");
        // Hash, message, warning and error lines are added only when present, so an untouched
        // result yields just the first five lines.
        if (!hashArchivoSha256.isEmpty()) sb.append("\nSHA-256 archivo: ").append(hashArchivoSha256);
        if (!hashConfiguracionSha256.isEmpty()) sb.append("\nSHA-256 configuración: ").append(hashConfiguracionSha256);
        if (!mensaje.isEmpty()) sb.append("\nMensaje: ").append(mensaje);
        if (!advertencias.isEmpty()) sb.append("\nAdvertencias: ").append(advertencias.size());
        if (!errores.isEmpty()) sb.append("\nErrores: ").append(errores.size());
        return sb.toString();
    }

    /**
     * Messages are trimmed and blank ones, including null, are dropped, so the counts in the
     * summary only reflect non-blank text.
     */
    public void agregarAdvertencia(String advertencia) { String valor = safe(advertencia); if (!valor.isEmpty()) advertencias.add(valor); }
    public void agregarError(String error) { String valor = safe(error); if (!valor.isEmpty()) errores.add(valor); }

    public boolean isExitoso() { return exitoso; }
    public void setExitoso(boolean exitoso) { this.exitoso = exitoso; }
    public boolean isCancelado() { return cancelado; }
    public void setCancelado(boolean cancelado) { this.cancelado = cancelado; }
    public boolean isRevertido() { return revertido; }
    public void setRevertido(boolean revertido) { this.revertido = revertido; }
    public long getIdImportacion() { return idImportacion; }
    /**
     * Negative ids, counts and durations are clamped to zero rather than rejected.
     */
    public void setIdImportacion(long idImportacion) { this.idImportacion = Math.max(0L, idImportacion); }
    public int getRegistrosInsertados() { return registrosInsertados; }
    public void setRegistrosInsertados(int registrosInsertados) { this.registrosInsertados = Math.max(0, registrosInsertados); }
    public int getLotesEjecutados() { return lotesEjecutados; }
    public void setLotesEjecutados(int lotesEjecutados) { this.lotesEjecutados = Math.max(0, lotesEjecutados); }
    public long getDuracionMilisegundos() { return duracionMilisegundos; }
    public void setDuracionMilisegundos(long duracionMilisegundos) { this.duracionMilisegundos = Math.max(0L, duracionMilisegundos); }
    public String getEstadoLote() { return estadoLote; }
    public void setEstadoLote(String estadoLote) { this.estadoLote = safe(estadoLote); }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = safe(mensaje); }
    public String getHashArchivoSha256() { return hashArchivoSha256; }
    public void setHashArchivoSha256(String hashArchivoSha256) { this.hashArchivoSha256 = safe(hashArchivoSha256); }
    public String getHashConfiguracionSha256() { return hashConfiguracionSha256; }
    public void setHashConfiguracionSha256(String hashConfiguracionSha256) { this.hashConfiguracionSha256 = safe(hashConfiguracionSha256); }
    public ResultadoProcesamientoExcelUniversal getProcesamiento() { return procesamiento; }
    public void setProcesamiento(ResultadoProcesamientoExcelUniversal procesamiento) { this.procesamiento = procesamiento; }
    /**
     * Returns an unmodifiable copy: callers cannot change the list, and later additions do not
     * appear in a copy already taken.
     */
    public List<String> getAdvertencias() { return Collections.unmodifiableList(new ArrayList<String>(advertencias)); }
    public List<String> getErrores() { return Collections.unmodifiableList(new ArrayList<String>(errores)); }

    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
