/*
 * Describes a link from an events sheet to a reference sheet through a list of key fields on each
 * side, plus two flags about matching and filling. porMismaClave builds the common case where both
 * sides use one identical field, and copiar clones everything through the setters. validar gathers
 * every configuration problem as a message instead of stopping at the first, so an empty result
 * means the relation passed all checks. Sheet names are stored trimmed, and key lists are held as
 * private copies that are only handed out as read-only snapshots.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Relación explícita entre una hoja de eventos y una hoja de referencia.
 *
 * La relación se usa para completar información de un evento a partir de su hoja
 * de referencia.
 */
public class RelacionHojasImportacionUniversal {

    private String hojaEventos = "";
    private String hojaReferencia = "";
    /**
     * Neither key list is ever null. The setters replace each one with a fresh ArrayList, so later
     * changes to the caller's list do not leak in.
     */
    private List<CampoImportacionUniversal> clavesEventos = new ArrayList<>();
    private List<CampoImportacionUniversal> clavesReferencia = new ArrayList<>();
    /**
     * Both flags are only stored and copied here. By default a match is optional and only empty
     * fields are filled.
     */
    private boolean coincidenciaObligatoria = false;
    private boolean completarSoloCamposVacios = true;

    /**
     * The same field is placed on both sides. A null clave is stored as a one-element list holding
     * null, which validar then reports as an invalid key.
     */
    public static RelacionHojasImportacionUniversal porMismaClave(
            String hojaEventos,
            String hojaReferencia,
            CampoImportacionUniversal clave) {
        RelacionHojasImportacionUniversal relacion = new RelacionHojasImportacionUniversal();
        relacion.setHojaEventos(hojaEventos);
        relacion.setHojaReferencia(hojaReferencia);
        relacion.setClavesEventos(Collections.singletonList(clave));
        relacion.setClavesReferencia(Collections.singletonList(clave));
        return relacion;
    }

    public RelacionHojasImportacionUniversal copiar() {
        RelacionHojasImportacionUniversal copia = new RelacionHojasImportacionUniversal();
        copia.setHojaEventos(hojaEventos);
        copia.setHojaReferencia(hojaReferencia);
        copia.setClavesEventos(new ArrayList<>(clavesEventos));
        copia.setClavesReferencia(new ArrayList<>(clavesReferencia));
        copia.setCoincidenciaObligatoria(coincidenciaObligatoria);
        copia.setCompletarSoloCamposVacios(completarSoloCamposVacios);
        return copia;
    }

    /**
     * Trace: with an empty events sheet, reference sheet "B", and keys [IGNORAR] against [], the
     * result has three messages: missing events sheet, no key, and invalid events key.
     */
    public List<String> validar() {
        List<String> errores = new ArrayList<>();
        if (safe(hojaEventos).isEmpty()) {
            errores.add("La relación no indica la hoja de eventos.");
        }
        if (safe(hojaReferencia).isEmpty()) {
            errores.add("La relación no indica la hoja de referencia.");
        }
        // The count comparison runs only when both lists are non-empty, so an empty side yields
        // just the "no key" message. Otherwise, two keys against one are reported as a size
        // mismatch.
        if (clavesEventos.isEmpty() || clavesReferencia.isEmpty()) {
            errores.add("La relación entre " + safe(hojaEventos) + " y " + safe(hojaReferencia) + " no posee clave.");
        } else if (clavesEventos.size() != clavesReferencia.size()) {
            errores.add("La relación entre " + safe(hojaEventos) + " y " + safe(hojaReferencia)
                    + " tiene distinta cantidad de campos de clave.");
        }
        // Each null or IGNORAR entry adds its own message, so two bad keys produce the same text
        // twice.
        for (CampoImportacionUniversal campo : clavesEventos) {
            if (campo == null || campo == CampoImportacionUniversal.IGNORAR) {
                errores.add("La relación contiene una clave de eventos inválida.");
            }
        }
        for (CampoImportacionUniversal campo : clavesReferencia) {
            if (campo == null || campo == CampoImportacionUniversal.IGNORAR) {
                errores.add("La relación contiene una clave de referencia inválida.");
            }
        }
        return errores;
    }

    public String getHojaEventos() {
        return hojaEventos;
    }

    public void setHojaEventos(String hojaEventos) {
        this.hojaEventos = safe(hojaEventos);
    }

    public String getHojaReferencia() {
        return hojaReferencia;
    }

    public void setHojaReferencia(String hojaReferencia) {
        this.hojaReferencia = safe(hojaReferencia);
    }

    public List<CampoImportacionUniversal> getClavesEventos() {
        // Callers receive a read-only snapshot, so changes must go through setClavesEventos.
        return Collections.unmodifiableList(new ArrayList<>(clavesEventos));
    }

    public void setClavesEventos(List<CampoImportacionUniversal> clavesEventos) {
        this.clavesEventos = new ArrayList<>();
        if (clavesEventos != null) {
            this.clavesEventos.addAll(clavesEventos);
        }
    }

    public List<CampoImportacionUniversal> getClavesReferencia() {
        return Collections.unmodifiableList(new ArrayList<>(clavesReferencia));
    }

    public void setClavesReferencia(List<CampoImportacionUniversal> clavesReferencia) {
        this.clavesReferencia = new ArrayList<>();
        if (clavesReferencia != null) {
            this.clavesReferencia.addAll(clavesReferencia);
        }
    }

    public boolean isCoincidenciaObligatoria() {
        return coincidenciaObligatoria;
    }

    public void setCoincidenciaObligatoria(boolean coincidenciaObligatoria) {
        this.coincidenciaObligatoria = coincidenciaObligatoria;
    }

    public boolean isCompletarSoloCamposVacios() {
        return completarSoloCamposVacios;
    }

    public void setCompletarSoloCamposVacios(boolean completarSoloCamposVacios) {
        this.completarSoloCamposVacios = completarSoloCamposVacios;
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
