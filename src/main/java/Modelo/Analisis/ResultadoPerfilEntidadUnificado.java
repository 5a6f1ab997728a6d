/*
 * Holds a descriptive profile of one entity: a key and display text, an optional subscriber id,
 * non-negative counters split by record kind and by repository, a first and last timestamp, and a
 * capped sample of evidence references. Every numeric setter clamps negative input to zero. Every
 * text setter turns null into an empty string and trims the rest, so getters never return null
 * text or negative counts. The evidence sample grows only through agregarEvidencia and is exposed
 * read-only. apareceEnAmbosRepositorios is derived from the two split counters, so those must be
 * set before it is read.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Perfil descriptivo de una entidad con recuentos de ambos repositorios. */
public final class ResultadoPerfilEntidadUnificado {
    /**
     * Starts as an empty string, not null, and stays non-null because its setter maps null to "".
     */
    private String claveEntidad = "";
    private String entidadVisible = "";
    private Long idAbonado;
    /**
     * Set on its own, so setIdAbonado never changes it and a profile can mark the subscriber as
     * known while idAbonado is null.
     */
    private boolean abonadoConocido;
    /**
     * The total and the two split counters below are stored independently; nothing here keeps
     * registros equal to their sum.
     */
    private long registros;
    private long registrosLlamadasSmsGprs;
    private long registrosOtrasFuentes;
    private long llamadas;
    private long sms;
    private long gprs;
    private long otros;
    private int diasActivos;
    private int celdas;
    private int localidades;
    private int provincias;
    private int fuentesOtras;
    private int imeiDistintos;
    private int imsiDistintos;
    private int ipDistintas;
    private long observacionesEspaciales;
    private long relacionesDirectas;
    private long coincidenciasTemporales;
    private long coincidenciasEspaciales;
    private long viajes;
    private long hallazgos;
    /**
     * Both bounds are stored as given, null included, and no check keeps primera before ultima.
     */
    private LocalDateTime primera;
    private LocalDateTime ultima;
    /**
     * Final and only ever appended to, so a sample already collected is never cleared or trimmed.
     */
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<ReferenciaRegistroAnalitico>();

    public String getClaveEntidad() { return claveEntidad; }
    public void setClaveEntidad(String valor) { claveEntidad = limpiar(valor); }
    public String getEntidadVisible() { return entidadVisible; }
    public void setEntidadVisible(String valor) { entidadVisible = limpiar(valor); }
    public Long getIdAbonado() { return idAbonado; }
    /**
     * Ids of zero or below are stored as null, so 0L and -5L both read back as null while 42L
     * reads back as 42L.
     */
    public void setIdAbonado(Long valor) { idAbonado = valor == null || valor.longValue() <= 0L ? null : valor; }
    public boolean isAbonadoConocido() { return abonadoConocido; }
    public void setAbonadoConocido(boolean valor) { abonadoConocido = valor; }
    public long getRegistros() { return registros; }
    /**
     * Clamps at zero, so -3 is stored as 0 and 7 is stored unchanged.
     */
    public void setRegistros(long valor) { registros = Math.max(0L, valor); }
    public long getRegistrosLlamadasSmsGprs() { return registrosLlamadasSmsGprs; }
    public void setRegistrosLlamadasSmsGprs(long valor) { registrosLlamadasSmsGprs = Math.max(0L, valor); }
    public long getRegistrosOtrasFuentes() { return registrosOtrasFuentes; }
    public void setRegistrosOtrasFuentes(long valor) { registrosOtrasFuentes = Math.max(0L, valor); }
    public long getLlamadas() { return llamadas; }
    public void setLlamadas(long valor) { llamadas = Math.max(0L, valor); }
    public long getSms() { return sms; }
    public void setSms(long valor) { sms = Math.max(0L, valor); }
    public long getGprs() { return gprs; }
    public void setGprs(long valor) { gprs = Math.max(0L, valor); }
    public long getOtros() { return otros; }
    public void setOtros(long valor) { otros = Math.max(0L, valor); }
    public int getDiasActivos() { return diasActivos; }
    public void setDiasActivos(int valor) { diasActivos = Math.max(0, valor); }
    public int getCeldas() { return celdas; }
    public void setCeldas(int valor) { celdas = Math.max(0, valor); }
    public int getLocalidades() { return localidades; }
    public void setLocalidades(int valor) { localidades = Math.max(0, valor); }
    public int getProvincias() { return provincias; }
    public void setProvincias(int valor) { provincias = Math.max(0, valor); }
    public int getFuentesOtras() { return fuentesOtras; }
    public void setFuentesOtras(int valor) { fuentesOtras = Math.max(0, valor); }
    public int getImeiDistintos() { return imeiDistintos; }
    public void setImeiDistintos(int valor) { imeiDistintos = Math.max(0, valor); }
    public int getImsiDistintos() { return imsiDistintos; }
    public void setImsiDistintos(int valor) { imsiDistintos = Math.max(0, valor); }
    public int getIpDistintas() { return ipDistintas; }
    public void setIpDistintas(int valor) { ipDistintas = Math.max(0, valor); }
    public long getObservacionesEspaciales() { return observacionesEspaciales; }
    public void setObservacionesEspaciales(long valor) { observacionesEspaciales = Math.max(0L, valor); }
    public long getRelacionesDirectas() { return relacionesDirectas; }
    public void setRelacionesDirectas(long valor) { relacionesDirectas = Math.max(0L, valor); }
    public long getCoincidenciasTemporales() { return coincidenciasTemporales; }
    public void setCoincidenciasTemporales(long valor) { coincidenciasTemporales = Math.max(0L, valor); }
    public long getCoincidenciasEspaciales() { return coincidenciasEspaciales; }
    public void setCoincidenciasEspaciales(long valor) { coincidenciasEspaciales = Math.max(0L, valor); }
    public long getViajes() { return viajes; }
    public void setViajes(long valor) { viajes = Math.max(0L, valor); }
    public long getHallazgos() { return hallazgos; }
    public void setHallazgos(long valor) { hallazgos = Math.max(0L, valor); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime valor) { primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { ultima = valor; }

    /**
     * A null reference is ignored, and a negative maximo behaves as zero, so nothing is added. The
     * cap is checked against the current size on each call: with maximo 5 and five references
     * stored, a sixth is dropped. Duplicates are not detected. A later call with a smaller cap
     * does not remove entries already added.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && evidenciasMuestra.size() < Math.max(0, maximo)) {
            evidenciasMuestra.add(referencia);
        }
    }

    /**
     * The view is read-only but live, so it reflects references added after it was obtained.
     */
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    /**
     * True only when both split counters are above zero: 3 and 0 gives false, 3 and 1 gives true.
     * The total registros is not consulted.
     */
    public boolean apareceEnAmbosRepositorios() {
        return registrosLlamadasSmsGprs > 0L && registrosOtrasFuentes > 0L;
    }

    /**
     * Shared by both text setters, so null and whitespace-only input both end up as "".
     */
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
