/*
 * Holds descriptive data about one spreadsheet sheet. Its setters normalize input so the name is
 * trimmed and never null, and the row and column counts never drop below zero. toString builds a
 * short label from the name, the row figures and the hidden flag.
 */
package Modelo;

public class InformacionHojaExcelUniversal {

    /**
     * -1 marks an index that has not been set; the setter stores any value without checking it.
     */
    private int indiceHoja = -1;
    private String nombreHoja = "";
    private int ultimaFilaExcel = 0;
    private int cantidadFilasFisicas = 0;
    private int cantidadColumnasMuestra = 0;
    private boolean oculta = false;

    public int getIndiceHoja() {
        return indiceHoja;
    }

    public void setIndiceHoja(int indiceHoja) {
        this.indiceHoja = indiceHoja;
    }

    public String getNombreHoja() {
        return nombreHoja;
    }

    public void setNombreHoja(String nombreHoja) {
        this.nombreHoja = safe(nombreHoja);
    }

    public int getUltimaFilaExcel() {
        return ultimaFilaExcel;
    }

    public void setUltimaFilaExcel(int ultimaFilaExcel) {
        // Negative input is clamped, so setUltimaFilaExcel(-5) stores 0.
        this.ultimaFilaExcel = Math.max(0, ultimaFilaExcel);
    }

    public int getCantidadFilasFisicas() {
        return cantidadFilasFisicas;
    }

    public void setCantidadFilasFisicas(int cantidadFilasFisicas) {
        this.cantidadFilasFisicas = Math.max(0, cantidadFilasFisicas);
    }

    public int getCantidadColumnasMuestra() {
        return cantidadColumnasMuestra;
    }

    public void setCantidadColumnasMuestra(int cantidadColumnasMuestra) {
        this.cantidadColumnasMuestra = Math.max(0, cantidadColumnasMuestra);
    }

    public boolean isOculta() {
        return oculta;
    }

    public void setOculta(boolean oculta) {
        this.oculta = oculta;
    }

    @Override
    public String toString() {
        // The index and the sampled column count are left out. For name "Ventas", last row 10, 8
        // physical rows and hidden, the result is "Ventas (última fila: 10, filas físicas: 8,
        // oculta)".
        return nombreHoja
                + " (última fila: " + ultimaFilaExcel
                + ", filas físicas: " + cantidadFilasFisicas
                + (oculta ? ", oculta" : "")
                + ")";
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
