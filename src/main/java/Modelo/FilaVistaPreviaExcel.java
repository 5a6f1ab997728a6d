/*
 * Describes one sheet row shown in an Excel diagnosis: its row number, whether it belongs to the
 * initial or final section, its cell texts, and whether they are all blank. The emptiness flag is
 * computed once in the three-argument constructor, and since no setter changes the values, it
 * stays consistent with them.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Información mínima de una fila para el diagnóstico de hojas Excel.
 */
public class FilaVistaPreviaExcel {

    public enum Seccion {
        INICIAL,
        FINAL
    }

    private int numeroFilaExcel = 0;
    private Seccion seccion = Seccion.INICIAL;
    /**
     * With the no-argument constructor the list is empty and this stays true.
     */
    private boolean vacia = true;
    private final List<String> valores = new ArrayList<>();

    public FilaVistaPreviaExcel() {
    }

    public FilaVistaPreviaExcel(int numeroFilaExcel, Seccion seccion, List<String> valores) {
        this();
        this.numeroFilaExcel = Math.max(0, numeroFilaExcel);
        this.seccion = seccion == null ? Seccion.INICIAL : seccion;
        if (valores != null) {
            this.valores.addAll(valores);
        }
        this.vacia = calcularVacia(this.valores);
    }

    public int getNumeroFilaExcel() {
        return numeroFilaExcel;
    }

    public void setNumeroFilaExcel(int numeroFilaExcel) {
        this.numeroFilaExcel = Math.max(0, numeroFilaExcel);
    }

    public Seccion getSeccion() {
        return seccion;
    }

    public void setSeccion(Seccion seccion) {
        this.seccion = seccion == null ? Seccion.INICIAL : seccion;
    }

    public boolean isVacia() {
        return vacia;
    }

    public List<String> getValores() {
        return Collections.unmodifiableList(new ArrayList<>(valores));
    }

    /**
     * Out-of-range indexes and null entries both yield "", so callers never get null.
     */
    public String getValor(int indice) {
        if (indice >= 0 && indice < valores.size()) {
            String valor = valores.get(indice);
            return valor == null ? "" : valor;
        }
        return "";
    }

    /**
     * Whitespace-only entries count as blank, so ["", "  ", null] is empty while [" x"] is not.
     */
    private static boolean calcularVacia(List<String> valores) {
        if (valores == null || valores.isEmpty()) {
            return true;
        }
        for (String valor : valores) {
            if (valor != null && !valor.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
