/*
 * Carries one sheet's preview for the import wizard: file name, format, sheet name and index, last
 * row, column names, preview rows and warnings. Rows share one list in insertion order and are
 * split on read by their section into initial and final rows. Getters return read-only snapshot
 * copies. Text setters trim and turn null into empty, and count setters clamp negatives to zero.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DTO de la vista previa del Asistente de importación universal: hoja
 * detectada, columnas mostradas y sus primeras/últimas filas.
 */
public class VistaPreviaExcel {
    private String nombreArchivo = "";
    /**
     * Null until a format is set; setFormato also accepts null, so readers must handle it.
     */
    private ConfiguracionImportacionUniversal.FormatoArchivo formato = null;
    private String nombreHoja = "";
    /**
     * -1 marks that no sheet index has been set; the setter stores any value unchanged.
     */
    private int indiceHoja = -1;
    private int ultimaFilaExcel = 0;
    private int cantidadColumnasMostradas = 0;
    /**
     * Records the request of 25 leading and 10 trailing rows; nothing in this class limits the
     * rows to these counts.
     */
    private int cantidadPrimerasSolicitadas = 25;
    private int cantidadUltimasSolicitadas = 10;
    private final List<String> nombresColumnasExcel = new ArrayList<>();
    private final List<FilaVistaPreviaExcel> filas = new ArrayList<>();
    private final List<String> advertencias = new ArrayList<>();

    public void agregarFila(FilaVistaPreviaExcel fila) {
        if (fila != null) filas.add(fila);
    }

    public void agregarNombreColumnaExcel(String nombre) {
        // Null becomes an empty name instead of being skipped, which keeps later names at their
        // positions; unlike other text here, names are not trimmed.
        nombresColumnasExcel.add(nombre == null ? "" : nombre);
    }

    public void agregarAdvertencia(String advertencia) {
        // Warnings are trimmed, and a blank one such as "  " adds nothing.
        String valor = safe(advertencia);
        if (!valor.isEmpty()) advertencias.add(valor);
    }

    public List<FilaVistaPreviaExcel> getFilasIniciales() {
        return filtrar(FilaVistaPreviaExcel.Seccion.INICIAL);
    }

    public List<FilaVistaPreviaExcel> getFilasFinales() {
        return filtrar(FilaVistaPreviaExcel.Seccion.FINAL);
    }

    /**
     * Returns the rows whose section matches, in insertion order.
     */
    private List<FilaVistaPreviaExcel> filtrar(FilaVistaPreviaExcel.Seccion seccion) {
        List<FilaVistaPreviaExcel> salida = new ArrayList<>();
        for (FilaVistaPreviaExcel fila : filas) {
            if (fila != null && fila.getSeccion() == seccion) salida.add(fila);
        }
        return Collections.unmodifiableList(salida);
    }

    public String getNombreArchivo() { return nombreArchivo; }
    public void setNombreArchivo(String nombreArchivo) { this.nombreArchivo = safe(nombreArchivo); }

    public ConfiguracionImportacionUniversal.FormatoArchivo getFormato() { return formato; }
    public void setFormato(ConfiguracionImportacionUniversal.FormatoArchivo formato) { this.formato = formato; }

    public String getNombreHoja() { return nombreHoja; }
    public void setNombreHoja(String nombreHoja) { this.nombreHoja = safe(nombreHoja); }

    public int getIndiceHoja() { return indiceHoja; }
    public void setIndiceHoja(int indiceHoja) { this.indiceHoja = indiceHoja; }

    public int getUltimaFilaExcel() { return ultimaFilaExcel; }
    public void setUltimaFilaExcel(int ultimaFilaExcel) { this.ultimaFilaExcel = Math.max(0, ultimaFilaExcel); }

    public int getCantidadColumnasMostradas() { return cantidadColumnasMostradas; }
    public void setCantidadColumnasMostradas(int cantidadColumnasMostradas) {
        this.cantidadColumnasMostradas = Math.max(0, cantidadColumnasMostradas);
    }

    public int getCantidadPrimerasSolicitadas() { return cantidadPrimerasSolicitadas; }
    public void setCantidadPrimerasSolicitadas(int cantidadPrimerasSolicitadas) {
        this.cantidadPrimerasSolicitadas = Math.max(0, cantidadPrimerasSolicitadas);
    }

    public int getCantidadUltimasSolicitadas() { return cantidadUltimasSolicitadas; }
    public void setCantidadUltimasSolicitadas(int cantidadUltimasSolicitadas) {
        this.cantidadUltimasSolicitadas = Math.max(0, cantidadUltimasSolicitadas);
    }

    public List<String> getNombresColumnasExcel() { return Collections.unmodifiableList(new ArrayList<>(nombresColumnasExcel)); }
    public List<FilaVistaPreviaExcel> getFilas() { return Collections.unmodifiableList(new ArrayList<>(filas)); }
    public List<String> getAdvertencias() { return Collections.unmodifiableList(new ArrayList<>(advertencias)); }

    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
