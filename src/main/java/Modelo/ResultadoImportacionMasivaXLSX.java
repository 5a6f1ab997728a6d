/*
 * Holds a sanitised summary of a bulk XLSX import: success and cancel flags, a count of imported
 * records, the duration in milliseconds, counts of abonados processed, relations created, aliases
 * registered and events left unassigned, a message and a list of errors. Every count setter stores
 * negative input as zero, and the message is trimmed. Errors can be read as a read-only list or as
 * one newline-joined text.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resultado sanitizado de una importación masiva.
 */
public class ResultadoImportacionMasivaXLSX {

    private boolean exitoso;
    private boolean cancelado;
    private long registrosImportados;
    private long duracionMilisegundos;
    private int abonadosProcesados;
    private int relacionesCreadas;
    private int aliasesRegistrados;
    private long eventosSinAsignar;
    private String mensaje = "";
    /**
     * The list is final and only filled through agregarError, which drops null or blank entries
     * and trims the rest.
     */
    private final List<String> errores = new ArrayList<>();

    public boolean isExitoso() {
        return exitoso;
    }

    public void setExitoso(boolean exitoso) {
        this.exitoso = exitoso;
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public void setCancelado(boolean cancelado) {
        this.cancelado = cancelado;
    }

    public long getRegistrosImportados() {
        return registrosImportados;
    }

    public void setRegistrosImportados(long registrosImportados) {
        // Negative counts are stored as 0, and the other count setters in this class do the same.
        this.registrosImportados = Math.max(0L, registrosImportados);
    }

    public long getDuracionMilisegundos() {
        return duracionMilisegundos;
    }

    public void setDuracionMilisegundos(long duracionMilisegundos) {
        // A negative duration, such as a clock difference of -3, is stored as 0.
        this.duracionMilisegundos = Math.max(0L, duracionMilisegundos);
    }

    public int getAbonadosProcesados() {
        return abonadosProcesados;
    }

    public void setAbonadosProcesados(int abonadosProcesados) {
        this.abonadosProcesados = Math.max(0, abonadosProcesados);
    }

    public int getRelacionesCreadas() {
        return relacionesCreadas;
    }

    public void setRelacionesCreadas(int relacionesCreadas) {
        this.relacionesCreadas = Math.max(0, relacionesCreadas);
    }

    public int getAliasesRegistrados() {
        return aliasesRegistrados;
    }

    public void setAliasesRegistrados(int aliasesRegistrados) {
        this.aliasesRegistrados = Math.max(0, aliasesRegistrados);
    }

    public long getEventosSinAsignar() {
        return eventosSinAsignar;
    }

    public void setEventosSinAsignar(long eventosSinAsignar) {
        this.eventosSinAsignar = Math.max(0L, eventosSinAsignar);
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        // A null message becomes "", so getMensaje never returns null.
        this.mensaje = mensaje == null ? "" : mensaje.trim();
    }

    public void agregarError(String error) {
        if (error != null && !error.trim().isEmpty()) {
            errores.add(error.trim());
        }
    }

    public List<String> getErrores() {
        // This is a read-only view over the live list, so later agregarError calls show up in a
        // view obtained earlier.
        return Collections.unmodifiableList(errores);
    }

    public String getDetalleErrores() {
        // Returns "" when there are no errors; ["x", "y"] gives "x\ny".
        return String.join("\n", errores);
    }
}
