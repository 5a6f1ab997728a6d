/*
 * Mutable graph node holding a key, a label, flags for presence in the general repository and in
 * other sources, a record count, a degree and a query depth. Its setters normalise input so text
 * is never null and counts never negative.
 */
package Modelo.Analisis;

public final class NodoRedAnaliticaUnificada {
    private String clave = "";
    private String etiqueta = "";
    private boolean abonadoConocido;
    private boolean presenteEnGeneral;
    private boolean presenteEnOtrasFuentes;
    private long registros;
    private int grado;
    private boolean raizConsulta;
    /**
     * -1 marks a node with no depth assigned; setProfundidadConsulta folds every negative value
     * into -1, so -5 is stored as -1 while 0 and 3 are kept.
     */
    private int profundidadConsulta = -1;

    public String getClave() { return clave; }
    public void setClave(String valor) { this.clave = limpiar(valor); }

    public String getEtiqueta() { return etiqueta; }
    public void setEtiqueta(String valor) { this.etiqueta = limpiar(valor); }

    public boolean isAbonadoConocido() { return abonadoConocido; }
    public void setAbonadoConocido(boolean abonadoConocido) { this.abonadoConocido = abonadoConocido; }

    public boolean isPresenteEnGeneral() { return presenteEnGeneral; }
    public void setPresenteEnGeneral(boolean presenteEnGeneral) { this.presenteEnGeneral = presenteEnGeneral; }

    public boolean isPresenteEnOtrasFuentes() { return presenteEnOtrasFuentes; }
    public void setPresenteEnOtrasFuentes(boolean presenteEnOtrasFuentes) { this.presenteEnOtrasFuentes = presenteEnOtrasFuentes; }

    public long getRegistros() { return registros; }
    /**
     * Negative counts are clamped to zero, e.g. -3 becomes 0; setGrado applies the same floor.
     */
    public void setRegistros(long registros) { this.registros = Math.max(0L, registros); }

    public int getGrado() { return grado; }
    public void setGrado(int grado) { this.grado = Math.max(0, grado); }

    public boolean isRaizConsulta() { return raizConsulta; }
    public void setRaizConsulta(boolean raizConsulta) { this.raizConsulta = raizConsulta; }

    public int getProfundidadConsulta() { return profundidadConsulta; }
    public void setProfundidadConsulta(int profundidadConsulta) {
        this.profundidadConsulta = profundidadConsulta < 0 ? -1 : profundidadConsulta;
    }

    /**
     * True only when both presence flags are set; either flag alone gives false.
     */
    public boolean cruzaRepositorios() { return presenteEnGeneral && presenteEnOtrasFuentes; }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
