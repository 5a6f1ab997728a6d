/*
 * Accumulates the rows of a normalised Excel import one at a time, keeping running counters, sets
 * and a time range that the summary and getters read back. Each row passes through
 * agregarRegistro, which counts it by state, sends valid rows to contabilizarRegistroValido for
 * event-type and cell/entity tallies, and copies its warnings and errors with a row prefix. The
 * success flag and message are set separately by callers and are not derived from the counters.
 * Getters hand out unmodifiable copies, so a snapshot taken earlier does not see rows added
 * afterwards.
 */
package Modelo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Consolidado de la clasificación y normalización del archivo Excel.
 */
public class ResultadoNormalizacionImportacionUniversal {
    /**
     * Both the start-time parser and the period printed in the summary use this pattern, so a
     * start that does not match it exactly is left out of the period.
     */
    private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss");

    private boolean exitoso = false;
    private String mensaje = "";
    private final List<RegistroNormalizadoImportacionUniversal> registros = new ArrayList<RegistroNormalizadoImportacionUniversal>();
    private final List<String> errores = new ArrayList<String>();
    private final List<String> advertencias = new ArrayList<String>();
    private int filasRecibidas;
    private int filasValidas;
    private int filasOmitidas;
    private int filasInformativas;
    private int filasVacias;
    private int llamadas;
    private int sms;
    private int gprs;
    private int otrosTipos;
    /**
     * Insertion-ordered sets: duplicates count once and the getters return values in first-seen
     * order.
     */
    private final Set<String> celdasUnicas = new LinkedHashSet<String>();
    private final Set<String> entidadesObservadas = new LinkedHashSet<String>();
    /**
     * Earliest and latest valid start times; both stay null until a start parses and are then set
     * in the same step, so they are either both null or both set.
     */
    private LocalDateTime inicioMinimo;
    private LocalDateTime inicioMaximo;

    public void agregarRegistro(RegistroNormalizadoImportacionUniversal registro) {
        // A null row is ignored entirely and does not raise filasRecibidas.
        if (registro == null) {
            return;
        }
        registros.add(registro);
        filasRecibidas++;
        // Every non-null row lands in exactly one counter, so filasRecibidas equals the sum of
        // valid, informative, empty and omitted rows; any state other than the three named ones
        // counts as omitted. The state must not be null, since switching on a null enum throws
        // NullPointerException.
        switch (registro.getEstado()) {
            case VALIDA:
                filasValidas++;
                contabilizarRegistroValido(registro);
                break;
            case INFORMATIVA:
                filasInformativas++;
                break;
            case VACIA:
                filasVacias++;
                break;
            default:
                filasOmitidas++;
                break;
        }
        // Messages are prefixed with the Excel row number, e.g. "Fila 12: ...", and blank ones are
        // dropped by agregarAdvertencia and agregarError.
        for (String advertencia : registro.getAdvertencias()) {
            agregarAdvertencia("Fila " + registro.getNumeroFilaExcel() + ": " + advertencia);
        }
        for (String error : registro.getErrores()) {
            agregarError("Fila " + registro.getNumeroFilaExcel() + ": " + error);
        }
    }

    private void contabilizarRegistroValido(RegistroNormalizadoImportacionUniversal registro) {
        String tipo = safe(registro.getTipoEvento()).toUpperCase();
        // The checks run in this order, so a type containing both GPRS and SMS counts as GPRS.
        // DATOS matches only as the whole trimmed type, while the other tokens match anywhere
        // after upper-casing, e.g. "llamada saliente" counts as a call.
        if (tipo.contains("GPRS") || "DATOS".equals(tipo)) {
            gprs++;
        } else if (tipo.contains("SMS")) {
            sms++;
        } else if (tipo.contains("LLAM") || tipo.contains("CALL") || tipo.contains("VOICE")) {
            llamadas++;
        } else {
            otrosTipos++;
        }
        EventoCelda evento = registro.getEvento();
        // A valid row without an event still counts toward the type tallies but adds no cell,
        // entity or time.
        if (evento == null) {
            return;
        }
        agregarNoVacio(celdasUnicas, evento.getIdCelda());
        // Origin and destination share one set, so a value seen on both sides counts once.
        agregarNoVacio(entidadesObservadas, evento.getOrigen());
        agregarNoVacio(entidadesObservadas, evento.getDestino());
        LocalDateTime inicio = parsearCanonico(evento.getInicio());
        if (inicio != null) {
            if (inicioMinimo == null || inicio.isBefore(inicioMinimo)) inicioMinimo = inicio;
            if (inicioMaximo == null || inicio.isAfter(inicioMaximo)) inicioMaximo = inicio;
        }
    }

    public List<EventoCelda> getEventosValidos() {
        List<EventoCelda> eventos = new ArrayList<EventoCelda>();
        for (RegistroNormalizadoImportacionUniversal registro : registros) {
            // Selects rows by calling esValido() on each stored row instead of reusing the
            // counters, so the list is rebuilt on every call.
            if (registro != null && registro.esValido()) {
                eventos.add(registro.getEvento());
            }
        }
        return Collections.unmodifiableList(eventos);
    }

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        sb.append("Filas evaluadas: ").append(filasRecibidas)
                .append("\nFilas válidas: ").append(filasValidas)
                .append("\nFilas omitidas: ").append(filasOmitidas)
                .append("\nFilas informativas: ").append(filasInformativas)
                .append("\nFilas vacías: ").append(filasVacias)
                .append("\nCeldas únicas: ").append(celdasUnicas.size())
                .append("\nEntidades observadas: ").append(entidadesObservadas.size())
                .append("\nLlamadas: ").append(llamadas)
                .append("\nSMS: ").append(sms)
                .append("\nGPRS: ").append(gprs)
                .append("\nOtros tipos: ").append(otrosTipos);
        // The period line appears only once at least one valid start time has parsed; the warning
        // and error counts appear only when non-zero.
        if (inicioMinimo != null && inicioMaximo != null) {
            sb.append("\nPeríodo: ").append(inicioMinimo.format(FORMATO))
                    .append(" -> ").append(inicioMaximo.format(FORMATO));
        }
        if (!advertencias.isEmpty()) sb.append("\nAdvertencias: ").append(advertencias.size());
        if (!errores.isEmpty()) sb.append("\nErrores: ").append(errores.size());
        return sb.toString();
    }

    public boolean isExitoso() { return exitoso; }
    public void setExitoso(boolean exitoso) { this.exitoso = exitoso; }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = safe(mensaje); }
    public void agregarError(String error) { String valor = safe(error); if (!valor.isEmpty()) errores.add(valor); }
    public void agregarAdvertencia(String advertencia) { String valor = safe(advertencia); if (!valor.isEmpty()) advertencias.add(valor); }
    public List<RegistroNormalizadoImportacionUniversal> getRegistros() { return Collections.unmodifiableList(new ArrayList<RegistroNormalizadoImportacionUniversal>(registros)); }
    public List<String> getErrores() { return Collections.unmodifiableList(new ArrayList<String>(errores)); }
    public List<String> getAdvertencias() { return Collections.unmodifiableList(new ArrayList<String>(advertencias)); }
    public int getFilasRecibidas() { return filasRecibidas; }
    public int getFilasValidas() { return filasValidas; }
    public int getFilasOmitidas() { return filasOmitidas; }
    public int getFilasInformativas() { return filasInformativas; }
    public int getFilasVacias() { return filasVacias; }
    public int getLlamadas() { return llamadas; }
    public int getSms() { return sms; }
    public int getGprs() { return gprs; }
    public int getOtrosTipos() { return otrosTipos; }
    public Set<String> getCeldasUnicas() { return Collections.unmodifiableSet(new LinkedHashSet<String>(celdasUnicas)); }
    public Set<String> getEntidadesObservadas() { return Collections.unmodifiableSet(new LinkedHashSet<String>(entidadesObservadas)); }
    public LocalDateTime getInicioMinimo() { return inicioMinimo; }
    public LocalDateTime getInicioMaximo() { return inicioMaximo; }

    private static void agregarNoVacio(Set<String> destino, String valor) {
        String limpio = safe(valor);
        if (!limpio.isEmpty()) destino.add(limpio);
    }

    private static LocalDateTime parsearCanonico(String valor) {
        // Any parse failure, including blank input, returns null instead of throwing, so a
        // malformed start simply leaves the range unchanged.
        try { return LocalDateTime.parse(safe(valor), FORMATO); } catch (Exception ex) { return null; }
    }

    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
