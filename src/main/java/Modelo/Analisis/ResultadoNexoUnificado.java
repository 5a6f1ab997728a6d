/*
 * Holds one entity's links to a set of selected subscribers. It stores how many distinct
 * connections the entity has, how many records relate it, and how those records split between
 * calls/SMS/GPRS and other sources. Setters clamp counts to zero or more and trim names.
 */
package Modelo.Analisis;

public final class ResultadoNexoUnificado {
    private String claveEntidad = "";
    private String entidadVisible = "";
    private int conexionesDistintas;
    private long registrosRelacionados;
    private long registrosLlamadasSmsGprs;
    private long registrosOtrasFuentes;
    private int abonadosSeleccionadosConectados;
    /**
     * Stored exactly as set, with nothing here deriving it from the counts.
     */
    private boolean puenteEntreAbonadosSeleccionados;

    public String getClaveEntidad() { return claveEntidad; }
    public void setClaveEntidad(String valor) { claveEntidad = limpiar(valor); }
    public String getEntidadVisible() { return entidadVisible; }
    public void setEntidadVisible(String valor) { entidadVisible = limpiar(valor); }
    public int getConexionesDistintas() { return conexionesDistintas; }
    public void setConexionesDistintas(int valor) { conexionesDistintas = Math.max(0, valor); }
    public long getRegistrosRelacionados() { return registrosRelacionados; }
    public void setRegistrosRelacionados(long valor) { registrosRelacionados = Math.max(0L, valor); }
    public long getRegistrosLlamadasSmsGprs() { return registrosLlamadasSmsGprs; }
    public void setRegistrosLlamadasSmsGprs(long valor) { registrosLlamadasSmsGprs = Math.max(0L, valor); }
    public long getRegistrosOtrasFuentes() { return registrosOtrasFuentes; }
    public void setRegistrosOtrasFuentes(long valor) { registrosOtrasFuentes = Math.max(0L, valor); }
    public int getAbonadosSeleccionadosConectados() { return abonadosSeleccionadosConectados; }
    public void setAbonadosSeleccionadosConectados(int valor) { abonadosSeleccionadosConectados = Math.max(0, valor); }
    public boolean isPuenteEntreAbonadosSeleccionados() { return puenteEntreAbonadosSeleccionados; }
    public void setPuenteEntreAbonadosSeleccionados(boolean valor) { puenteEntreAbonadosSeleccionados = valor; }
    /**
     * True only when both record groups are positive, for example 4 call records and 1
     * other-source record gives true, while 4 and 0 gives false.
     */
    public boolean cruzaUniversos() { return registrosLlamadasSmsGprs > 0 && registrosOtrasFuentes > 0; }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
