/*
 * Accumulates communication statistics one record at a time. Call durations feed five buckets plus
 * a count, a sum and a maximum. Counters track general records against other-source records, and
 * frequency maps of trimmed values are kept for origin, IMEI, IMSI, other-source entity and
 * traffic type. Callers invoke the registrar methods per record and then read totals. Getters
 * return copies, so later registrations do not alter values already returned, and the fields have
 * no synchronisation.
 */
package Modelo.Analisis;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MetricasComunicacionTecnicaVisual {
    /**
     * Buckets by seconds with inclusive upper limits: [0] up to 30, [1] 31–60, [2] 61–120, [3]
     * 121–300, [4] over 300.
     */
    private final long[] rangosDuracion = new long[5];
    private long llamadasConDuracion;
    private long duracionTotalSegundos;
    private long duracionMaximaSegundos;
    private long registrosGeneral;
    private long registrosOtrasFuentes;
    private long registrosConImei;
    private long registrosConImsi;
    private long registrosConIp;
    private final LinkedHashMap<String, Long> procedencias = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> imei = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> imsi = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> entidadesOtras = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> tiposTraficoOtras = new LinkedHashMap<>();

    public void registrarDuracion(long segundos) {
        // A negative duration is dropped entirely, touching neither count, sum, maximum nor
        // buckets; zero is counted and lands in bucket 0.
        if (segundos < 0L) {
            return;
        }
        llamadasConDuracion++;
        duracionTotalSegundos += segundos;
        duracionMaximaSegundos = Math.max(duracionMaximaSegundos, segundos);
        // For example, 45 s goes to [1], 300 s to [3] and 301 s to [4].
        if (segundos <= 30L) {
            rangosDuracion[0]++;
        } else if (segundos <= 60L) {
            rangosDuracion[1]++;
        } else if (segundos <= 120L) {
            rangosDuracion[2]++;
        } else if (segundos <= 300L) {
            rangosDuracion[3]++;
        } else {
            rangosDuracion[4]++;
        }
    }

    public void registrarGeneral() {
        registrosGeneral++;
    }

    public void registrarOtraFuente() {
        registrosOtrasFuentes++;
    }

    public void registrarProcedencia(String valor) {
        incrementar(procedencias, valor);
    }

    public void registrarImei(String valor) {
        // The record counter moves only when the trimmed value is non-empty, matching the map's
        // own filter. A repeated IMEI raises both its map entry and this counter.
        if (incrementar(imei, valor)) {
            registrosConImei++;
        }
    }

    public void registrarImsi(String valor) {
        if (incrementar(imsi, valor)) {
            registrosConImsi++;
        }
    }

    /**
     * IP addresses are only counted; no map of their values is kept.
     */
    public void registrarIp(String valor) {
        if (!limpiar(valor).isEmpty()) {
            registrosConIp++;
        }
    }

    public void registrarEntidadOtra(String valor) {
        incrementar(entidadesOtras, valor);
    }

    public void registrarTipoTraficoOtra(String valor) {
        incrementar(tiposTraficoOtras, valor);
    }

    public long[] getRangosDuracion() {
        return Arrays.copyOf(rangosDuracion, rangosDuracion.length);
    }

    public long getLlamadasConDuracion() {
        return llamadasConDuracion;
    }

    public long getDuracionTotalSegundos() {
        return duracionTotalSegundos;
    }

    public long getDuracionMaximaSegundos() {
        return duracionMaximaSegundos;
    }

    /**
     * Returns 0 when no durations were registered, which avoids dividing by zero; durations of 30
     * and 90 s give 60.0.
     */
    public double getDuracionPromedioSegundos() {
        return llamadasConDuracion == 0L ? 0D : ((double) duracionTotalSegundos / llamadasConDuracion);
    }

    public long getRegistrosGeneral() {
        return registrosGeneral;
    }

    public long getRegistrosOtrasFuentes() {
        return registrosOtrasFuentes;
    }

    public long getRegistrosConImei() {
        return registrosConImei;
    }

    public long getRegistrosConImsi() {
        return registrosConImsi;
    }

    public long getRegistrosConIp() {
        return registrosConIp;
    }

    public Map<String, Long> getProcedencias() {
        return copia(procedencias);
    }

    public Map<String, Long> getImei() {
        return copia(imei);
    }

    public Map<String, Long> getImsi() {
        return copia(imsi);
    }

    public Map<String, Long> getEntidadesOtras() {
        return copia(entidadesOtras);
    }

    public Map<String, Long> getTiposTraficoOtras() {
        return copia(tiposTraficoOtras);
    }

    /**
     * Trims the value and skips null or blank input. Otherwise it adds one to the entry, starting
     * new keys at 1, and reports whether anything was counted.
     */
    private static boolean incrementar(Map<String, Long> mapa, String valor) {
        String clave = limpiar(valor);
        if (clave.isEmpty()) {
            return false;
        }
        mapa.merge(clave, 1L, Long::sum);
        return true;
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * The copy keeps the keys in first-insertion order, so readers see values in the order they
     * first appeared.
     */
    private static Map<String, Long> copia(Map<String, Long> origen) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(origen));
    }
}
