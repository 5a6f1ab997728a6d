/*
 * Accumulates statistics over normalized import records one at a time without keeping all of them.
 * agregarRegistro counts each record by state and counts its warnings and errors. It keeps only
 * the first maxMuestras records and the first maxDetalles messages of each kind as samples. Valid
 * records also pass through contabilizarValido, which classifies the event type and gathers
 * distinct cells, distinct entities and the earliest and latest start times. construirResumen
 * renders the totals as multi-line text. Limits should be set before adding records, because
 * lowering a limit later does not trim samples already taken.
 */
package Modelo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Resume el resultado de una validación universal sin conservar obligatoriamente
 * todos los eventos; solo se guarda una muestra limitada de registros y detalles.
 */
public class ResumenValidacionImportacionUniversal {
    public static final int MAX_MUESTRAS_POR_DEFECTO = 60;
    public static final int MAX_DETALLES_POR_DEFECTO = 250;

    /**
     * Start times are parsed only in this exact pattern (two-digit day and month, four-digit year,
     * 24-hour time with seconds), and the same formatter writes the period line.
     */
    private static final DateTimeFormatter FORMATO_CANONICO =
            DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss");

    private int filasEvaluadas;
    private int filasValidas;
    private int filasOmitidas;
    private int filasInformativas;
    private int filasVacias;
    private int llamadas;
    private int sms;
    private int gprs;
    private int otrosTipos;
    private int cantidadAdvertencias;
    private int cantidadErrores;
    /**
     * LinkedHashSet keeps first-seen order and drops duplicates, so each set's size is a distinct
     * count.
     */
    private final Set<String> celdasUnicas = new LinkedHashSet<>();
    /**
     * Origin, destination, source subscriber and counterpart all go into this one set, so a number
     * seen as origin in one row and as destination in another counts once.
     */
    private final Set<String> entidadesObservadas = new LinkedHashSet<>();
    private final List<RegistroNormalizadoImportacionUniversal> muestras = new ArrayList<>();
    private final List<String> advertenciasMuestra = new ArrayList<>();
    private final List<String> erroresMuestra = new ArrayList<>();
    private int maxMuestras = MAX_MUESTRAS_POR_DEFECTO;
    private int maxDetalles = MAX_DETALLES_POR_DEFECTO;
    private LocalDateTime inicioMinimo;
    private LocalDateTime inicioMaximo;

    /**
     * Null records are ignored without being counted; each non-null record raises filasEvaluadas
     * by one and exactly one state counter, so filasEvaluadas equals the sum of those counters.
     */
    public void agregarRegistro(RegistroNormalizadoImportacionUniversal registro) {
        if (registro == null) {
            return;
        }
        filasEvaluadas++;
        switch (registro.getEstado()) {
            case VALIDA -> {
                filasValidas++;
                contabilizarValido(registro);
            }
            case INFORMATIVA -> filasInformativas++;
            case VACIA -> filasVacias++;
            default -> filasOmitidas++;
        }
        // Every warning is counted even after the sample is full: with maxDetalles at 250 and 300
        // warnings, cantidadAdvertencias is 300 but only 250 lines are kept, each prefixed with
        // the row's Excel number.
        for (String advertencia : registro.getAdvertencias()) {
            cantidadAdvertencias++;
            if (advertenciasMuestra.size() < maxDetalles) {
                advertenciasMuestra.add("Fila " + registro.getNumeroFilaExcel()
                        + ": " + safe(advertencia));
            }
        }
        for (String error : registro.getErrores()) {
            cantidadErrores++;
            if (erroresMuestra.size() < maxDetalles) {
                erroresMuestra.add("Fila " + registro.getNumeroFilaExcel()
                        + ": " + safe(error));
            }
        }
        // Samples hold records of every state, not only valid ones, in arrival order.
        if (muestras.size() < maxMuestras) {
            muestras.add(registro);
        }
    }

    /**
     * Types are matched by substring on upper-cased text in this order: GPRS or exactly DATOS,
     * then SMS, then LLAM, CALL or VOICE. For example, "SMS_GPRS" counts as GPRS and "llamada"
     * counts as a call.
     */
    private void contabilizarValido(RegistroNormalizadoImportacionUniversal registro) {
        String tipo = safe(registro.getTipoEvento()).toUpperCase(Locale.ROOT);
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
        // A valid record without an event still counts toward the type totals above, but adds no
        // cells, entities or period.
        if (evento == null) {
            return;
        }
        agregarNoVacio(celdasUnicas, evento.getIdCelda());
        agregarNoVacio(entidadesObservadas, evento.getOrigen());
        agregarNoVacio(entidadesObservadas, evento.getDestino());
        agregarNoVacio(entidadesObservadas, registro.getAbonadoFuente());
        agregarNoVacio(entidadesObservadas, registro.getContraparte());
        // A start time that is missing or not in the canonical pattern parses to null and is
        // simply left out of the period.
        LocalDateTime inicio = parsearCanonico(evento.getInicio());
        if (inicio != null) {
            if (inicioMinimo == null || inicio.isBefore(inicioMinimo)) {
                inicioMinimo = inicio;
            }
            if (inicioMaximo == null || inicio.isAfter(inicioMaximo)) {
                inicioMaximo = inicio;
            }
        }
    }

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        sb.append("Filas evaluadas: ").append(filasEvaluadas)
                .append("\nFilas válidas: ").append(filasValidas)
                .append("\nFilas omitidas: ").append(filasOmitidas)
                .append("\nFilas informativas: ").append(filasInformativas)
                .append("\nFilas vacías: ").append(filasVacias)
                .append("\nCeldas únicas: ").append(celdasUnicas.size())
                .append("\nEntidades observadas: ").append(entidadesObservadas.size())
                .append("\nLlamadas: ").append(llamadas)
                .append("\nSMS: ").append(sms)
                .append("\nGPRS: ").append(gprs)
                .append("\nOtros tipos: ").append(otrosTipos)
                .append("\nAdvertencias: ").append(cantidadAdvertencias)
                .append("\nErrores de fila: ").append(cantidadErrores);
        // Both bounds are set together on the first parsed start, so this check skips the period
        // line when no valid start was ever parsed.
        if (inicioMinimo != null && inicioMaximo != null) {
            sb.append("\nPeríodo: ").append(inicioMinimo.format(FORMATO_CANONICO))
                    .append(" -> ").append(inicioMaximo.format(FORMATO_CANONICO));
        }
        return sb.toString();
    }

    public int getFilasEvaluadas() { return filasEvaluadas; }
    public int getFilasValidas() { return filasValidas; }
    public int getFilasOmitidas() { return filasOmitidas; }
    public int getFilasInformativas() { return filasInformativas; }
    public int getFilasVacias() { return filasVacias; }
    public int getLlamadas() { return llamadas; }
    public int getSms() { return sms; }
    public int getGprs() { return gprs; }
    public int getOtrosTipos() { return otrosTipos; }
    public int getCantidadAdvertencias() { return cantidadAdvertencias; }
    public int getCantidadErrores() { return cantidadErrores; }
    /**
     * The getters return unmodifiable copies, so callers cannot alter the accumulated sets or
     * lists.
     */
    public Set<String> getCeldasUnicas() { return Collections.unmodifiableSet(new LinkedHashSet<>(celdasUnicas)); }
    public Set<String> getEntidadesObservadas() { return Collections.unmodifiableSet(new LinkedHashSet<>(entidadesObservadas)); }
    public List<RegistroNormalizadoImportacionUniversal> getMuestras() {
        return Collections.unmodifiableList(new ArrayList<>(muestras));
    }
    public List<String> getAdvertenciasMuestra() {
        return Collections.unmodifiableList(new ArrayList<>(advertenciasMuestra));
    }
    public List<String> getErroresMuestra() {
        return Collections.unmodifiableList(new ArrayList<>(erroresMuestra));
    }
    public int getMaxMuestras() { return maxMuestras; }
    /**
     * Negative limits become 0, which stops sampling entirely.
     */
    public void setMaxMuestras(int maxMuestras) { this.maxMuestras = Math.max(0, maxMuestras); }
    public int getMaxDetalles() { return maxDetalles; }
    public void setMaxDetalles(int maxDetalles) { this.maxDetalles = Math.max(0, maxDetalles); }
    public LocalDateTime getInicioMinimo() { return inicioMinimo; }
    public LocalDateTime getInicioMaximo() { return inicioMaximo; }

    /**
     * Any parse failure, including blank or null input, yields null instead of throwing.
     */
    private static LocalDateTime parsearCanonico(String valor) {
        try {
            return LocalDateTime.parse(safe(valor), FORMATO_CANONICO);
        } catch (Exception ex) {
            return null;
        }
    }

    private static void agregarNoVacio(Set<String> destino, String valor) {
        String limpio = safe(valor);
        if (!limpio.isEmpty()) {
            destino.add(limpio);
        }
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
