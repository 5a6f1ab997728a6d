/*
 * Holds aggregate call-duration figures for one analysis: a call count, how many of those calls
 * had a usable duration, and the total, longest and average duration in seconds. It computes
 * nothing itself. Each setter stores the value given, except that negatives become zero, so every
 * getter returns zero or more.
 */
package Modelo.Analisis;

public class ResultadoComunicacionesAnaliticas {
    private int llamadas;
    private int llamadasConDuracionValida;
    private long duracionTotalSegundos;
    private long duracionMaximaSegundos;
    /**
     * Stored as given and not derived from the total and the valid count, so the caller keeps them
     * consistent; setDuracionPromedioSegundos(-3.5) stores 0.0.
     */
    private double duracionPromedioSegundos;

    public int getLlamadas() {
        return llamadas;
    }

    public void setLlamadas(int llamadas) {
        this.llamadas = Math.max(0, llamadas);
    }

    public int getLlamadasConDuracionValida() {
        return llamadasConDuracionValida;
    }

    public void setLlamadasConDuracionValida(int llamadasConDuracionValida) {
        this.llamadasConDuracionValida = Math.max(0, llamadasConDuracionValida);
    }

    public long getDuracionTotalSegundos() {
        return duracionTotalSegundos;
    }

    public void setDuracionTotalSegundos(long duracionTotalSegundos) {
        this.duracionTotalSegundos = Math.max(0L, duracionTotalSegundos);
    }

    public long getDuracionMaximaSegundos() {
        return duracionMaximaSegundos;
    }

    public void setDuracionMaximaSegundos(long duracionMaximaSegundos) {
        this.duracionMaximaSegundos = Math.max(0L, duracionMaximaSegundos);
    }

    public double getDuracionPromedioSegundos() {
        return duracionPromedioSegundos;
    }

    public void setDuracionPromedioSegundos(double duracionPromedioSegundos) {
        this.duracionPromedioSegundos = Math.max(0d, duracionPromedioSegundos);
    }
}
