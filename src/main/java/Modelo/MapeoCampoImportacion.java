/*
 * Binds one source column to a destination field, with flags for required, trimming and keeping
 * the original value. The header is stored trimmed and never null. A null destination falls back
 * to IGNORAR, so campoDestino is never null and the summary and hashCode can use it directly.
 * Equality and hash use only the column index, header and destination, so two mappings that differ
 * just in their flags count as equal.
 */
package Modelo;

import java.util.Objects;

/**
 * Representa el vínculo trazable entre una columna del origen y un campo del
 * modelo canónico.
 */
public class MapeoCampoImportacion {

    /**
     * -1 means no column has been chosen yet; no range check is done here or in the setter.
     */
    private int indiceColumna = -1;
    private String encabezadoOrigen = "";
    private CampoImportacionUniversal campoDestino = CampoImportacionUniversal.IGNORAR;
    private boolean obligatorio = false;
    private boolean recortarEspacios = true;
    private boolean conservarValorOriginal = true;

    public MapeoCampoImportacion() {
    }

    public MapeoCampoImportacion(int indiceColumna, String encabezadoOrigen, CampoImportacionUniversal campoDestino) {
        this.indiceColumna = indiceColumna;
        this.encabezadoOrigen = safe(encabezadoOrigen);
        this.campoDestino = campoDestino == null ? CampoImportacionUniversal.IGNORAR : campoDestino;
    }

    /**
     * Builds a new instance field by field through the setters. The same destination enum constant
     * is reused, and the header passes through safe again, which leaves an already trimmed value
     * unchanged.
     */
    public MapeoCampoImportacion copiar() {
        MapeoCampoImportacion copia = new MapeoCampoImportacion();
        copia.setIndiceColumna(indiceColumna);
        copia.setEncabezadoOrigen(encabezadoOrigen);
        copia.setCampoDestino(campoDestino);
        copia.setObligatorio(obligatorio);
        copia.setRecortarEspacios(recortarEspacios);
        copia.setConservarValorOriginal(conservarValorOriginal);
        return copia;
    }

    public int getIndiceColumna() {
        return indiceColumna;
    }

    public void setIndiceColumna(int indiceColumna) {
        this.indiceColumna = indiceColumna;
    }

    public String getEncabezadoOrigen() {
        return encabezadoOrigen;
    }

    public void setEncabezadoOrigen(String encabezadoOrigen) {
        this.encabezadoOrigen = safe(encabezadoOrigen);
    }

    public CampoImportacionUniversal getCampoDestino() {
        return campoDestino;
    }

    public void setCampoDestino(CampoImportacionUniversal campoDestino) {
        this.campoDestino = campoDestino == null ? CampoImportacionUniversal.IGNORAR : campoDestino;
    }

    public boolean isObligatorio() {
        return obligatorio;
    }

    public void setObligatorio(boolean obligatorio) {
        this.obligatorio = obligatorio;
    }

    public boolean isRecortarEspacios() {
        return recortarEspacios;
    }

    public void setRecortarEspacios(boolean recortarEspacios) {
        this.recortarEspacios = recortarEspacios;
    }

    public boolean isConservarValorOriginal() {
        return conservarValorOriginal;
    }

    public void setConservarValorOriginal(boolean conservarValorOriginal) {
        this.conservarValorOriginal = conservarValorOriginal;
    }

    /**
     * Produces a one-line, semicolon-separated key=value summary. For column 2, header "
     * Fecha;hora " and destination IGNORAR, it starts "columna=2; encabezado=Fecha,hora;
     * destino=IGNORAR".
     */
    public String construirResumenTrazable() {
        return "columna=" + indiceColumna
                + "; encabezado=" + limpiarTraza(encabezadoOrigen)
                + "; destino=" + campoDestino.name()
                + "; obligatorio=" + obligatorio
                + "; trim=" + recortarEspacios
                + "; conserva_original=" + conservarValorOriginal;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MapeoCampoImportacion otro)) {
            return false;
        }
        return indiceColumna == otro.indiceColumna
                && campoDestino == otro.campoDestino
                && Objects.equals(encabezadoOrigen, otro.encabezadoOrigen);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indiceColumna, encabezadoOrigen, campoDestino);
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Semicolons become commas and line breaks become spaces, so header text cannot break the
     * one-line, semicolon-delimited summary.
     */
    private static String limpiarTraza(String valor) {
        return safe(valor).replace(';', ',').replace('\n', ' ').replace('\r', ' ');
    }
}
