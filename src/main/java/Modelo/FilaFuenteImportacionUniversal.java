/*
 * Holds one imported row as cells keyed by column index, together with its row number. Cells pass
 * through copiar() both when stored and when read, and a missing or null cell is answered with a
 * new default ValorCeldaImportacionUniversal instead of null. Because the map is a LinkedHashMap,
 * iteration in estaVacia, construirTextoFila and getCeldas follows the order in which column
 * indexes were first assigned, not numeric order.
 */
package Modelo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fila preservada durante la importación universal.
 *
 * Conserva sus celdas por índice de columna y entrega siempre copias de ellas.
 */
public class FilaFuenteImportacionUniversal {

    private int numeroFilaExcel = 0;
    /**
     * Re-assigning an existing index replaces its value but keeps its original position in
     * iteration order.
     */
    private final Map<Integer, ValorCeldaImportacionUniversal> celdas = new LinkedHashMap<>();

    public FilaFuenteImportacionUniversal() {
    }

    public FilaFuenteImportacionUniversal(int numeroFilaExcel) {
        this();
        setNumeroFilaExcel(numeroFilaExcel);
    }

    /**
     * Negative indexes are ignored without any error; a null value is stored as a new default
     * cell, so this path never puts null into the map.
     */
    public void asignarCelda(int indiceColumna, ValorCeldaImportacionUniversal valor) {
        if (indiceColumna < 0) {
            return;
        }
        celdas.put(
                indiceColumna,
                valor == null ? new ValorCeldaImportacionUniversal() : valor.copiar()
        );
    }

    public void asignarTexto(int indiceColumna, String valor) {
        asignarCelda(indiceColumna, ValorCeldaImportacionUniversal.texto(valor));
    }

    public ValorCeldaImportacionUniversal obtenerCelda(int indiceColumna) {
        ValorCeldaImportacionUniversal valor = celdas.get(indiceColumna);
        return valor == null ? new ValorCeldaImportacionUniversal() : valor.copiar();
    }

    public boolean estaVacia() {
        if (celdas.isEmpty()) {
            return true;
        }
        for (ValorCeldaImportacionUniversal valor : celdas.values()) {
            if (valor != null && !valor.estaVacia()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the trimmed original texts with single spaces, skipping null or blank ones: cells "
     * Ana ", "" and "Ruiz" give "Ana Ruiz".
     */
    public String construirTextoFila() {
        StringBuilder sb = new StringBuilder();
        for (ValorCeldaImportacionUniversal valor : celdas.values()) {
            if (valor == null) {
                continue;
            }
            String texto = valor.getTextoOriginal();
            if (texto == null || texto.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(texto.trim());
        }
        return sb.toString();
    }

    public int getNumeroFilaExcel() {
        return numeroFilaExcel;
    }

    public void setNumeroFilaExcel(int numeroFilaExcel) {
        this.numeroFilaExcel = Math.max(0, numeroFilaExcel);
    }

    /**
     * Builds a fresh map whose values come from copiar() or a new default cell; writes to the
     * returned map throw UnsupportedOperationException.
     */
    public Map<Integer, ValorCeldaImportacionUniversal> getCeldas() {
        Map<Integer, ValorCeldaImportacionUniversal> copia = new LinkedHashMap<>();
        for (Map.Entry<Integer, ValorCeldaImportacionUniversal> entry : celdas.entrySet()) {
            copia.put(
                    entry.getKey(),
                    entry.getValue() == null
                            ? new ValorCeldaImportacionUniversal()
                            : entry.getValue().copiar()
            );
        }
        return Collections.unmodifiableMap(copia);
    }
}
