/*
 * Describes how one worksheet maps into an import: whether it is active, its name and role, the
 * header row, the range of data rows, trailing rows to drop, column-to-field mappings, fixed
 * values per field, an optional temporal rule and a cell reference for the abonado. validar checks
 * these settings and returns readable messages instead of throwing. tieneCampo and buscarMapeo
 * look up a target field. The list and map setters and getters work on fresh copies of the
 * collections, so callers never hold the internal collection. copiar asks each mapping and the
 * temporal rule for its own copy.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Representa el mapeo de una hoja o pestaña de un libro Excel.
 */
public class ConfiguracionHojaImportacionUniversal {

    private boolean activa = true;
    private String nombreHoja = "";
    private RolHojaImportacionUniversal rol = RolHojaImportacionUniversal.EVENTOS;
    /**
     * Row numbers are treated as 1-based: validar rejects a header row below 1 and requires data
     * to start after the header.
     */
    private int filaEncabezados = 1;
    private int filaInicioDatos = 2;
    /**
     * Null means no explicit last data row.
     */
    private Integer filaFinDatos = null;
    private int filasFinalesExcluir = 0;
    private List<MapeoCampoImportacion> mapeos = new ArrayList<>();
    /**
     * Keyed by target field; validar rejects a field that has both a fixed value and a column
     * mapping.
     */
    private Map<CampoImportacionUniversal, String> valoresFijos
            = new EnumMap<>(CampoImportacionUniversal.class);
    /**
     * Null means the sheet has no temporal rule; copiar keeps it null.
     */
    private ReglaTemporalImportacion reglaTemporal = null;
    /**
     * Stored trimmed and upper-cased by its setter.
     */
    private String celdaAbonado = "";

    public ConfiguracionHojaImportacionUniversal copiar(){
        ConfiguracionHojaImportacionUniversal copia
                = new ConfiguracionHojaImportacionUniversal();
        copia.setActiva(activa);
        copia.setNombreHoja(nombreHoja);
        copia.setRol(rol);
        copia.setFilaEncabezados(filaEncabezados);
        copia.setFilaInicioDatos(filaInicioDatos);
        copia.setFilaFinDatos(filaFinDatos);
        copia.setFilasFinalesExcluir(filasFinalesExcluir);
        List<MapeoCampoImportacion> mapas = new ArrayList<>();
        // Null mappings are dropped from the copy rather than copied as null.
        for (MapeoCampoImportacion m : mapeos){
            if (m != null){
                mapas.add(m.copiar());
            }
        }
        copia.setMapeos(mapas);
        // The map passed here is a fresh EnumMap, so the copy's fixed values are independent of
        // this instance's map.
        copia.setValoresFijos(new EnumMap<>(valoresFijos));
        copia.setReglaTemporal(reglaTemporal == null ? null : reglaTemporal.copiar());
        copia.setCeldaAbonado(celdaAbonado);
        return copia;
    }

    /**
     * Collects every problem found instead of stopping at the first one; an empty list means the
     * sheet is usable.
     */
    public List<String> validar(){
        List<String> errores = new ArrayList<>();
        // Inactive sheets and sheets with the IGNORAR role are not checked at all and always yield
        // an empty list.
        if (!activa || rol == RolHojaImportacionUniversal.IGNORAR){
            return errores;
        }
        if (safe(nombreHoja).isEmpty()){
            errores.add("La hoja activa no posee nombre.");
        }
        if (rol == null){
            errores.add("La hoja " + safe(nombreHoja) + " no posee rol.");
        }
        if (filaEncabezados < 1){
            errores.add("La fila de encabezados de " + safe(nombreHoja)
                    + " debe ser mayor o igual a 1.");
        }
        // Data must start strictly after the header: a header on row 3 with data from row 3 is an
        // error, and data from row 4 passes.
        if (filaInicioDatos <= filaEncabezados){
            errores.add("La primera fila de datos de " + safe(nombreHoja)
                    + " debe estar después de los encabezados.");
        }
        // An end row equal to the start row passes, which allows a single data row; null skips the
        // check.
        if (filaFinDatos != null && filaFinDatos < filaInicioDatos){
            errores.add("La última fila de datos de " + safe(nombreHoja)
                    + " no puede ser anterior a la primera.");
        }
        if (filasFinalesExcluir < 0){
            errores.add("La cantidad de filas finales a excluir de " + safe(nombreHoja)
                    + " no puede ser negativa.");
        }

        // The insertion-ordered sets record the columns and fields already seen; add returning
        // false signals a repeat.
        Set<Integer> columnas = new LinkedHashSet<>();
        Set<CampoImportacionUniversal> campos
                = new LinkedHashSet<>();
        for (MapeoCampoImportacion m : mapeos){
            if (m == null){
                continue;
            }
            // A negative index is reported and the mapping is skipped, so it takes no part in the
            // duplicate or field checks.
            if (m.getIndiceColumna() < 0){
                errores.add("La hoja " + safe(nombreHoja)
                        + " contiene un índice de columna inválido.");
                continue;
            }
            // The message shows the column 1-based: a repeated index 0 is reported as column 1.
            if (!columnas.add(m.getIndiceColumna())){
                errores.add("La hoja " + safe(nombreHoja)
                        + " asigna más de una vez la columna "
                        + (m.getIndiceColumna() + 1) + ".");
            }
            CampoImportacionUniversal campo = m.getCampoDestino();
            // Null and IGNORAR targets are exempt from the field checks, so several columns can be
            // ignored at once.
            if (campo == null || campo == CampoImportacionUniversal.IGNORAR){
                continue;
            }
            if (!campos.add(campo)){
                errores.add("La hoja " + safe(nombreHoja)
                        + " asigna más de una vez el campo " + campo.getDescripcion() + ".");
            }
            if (valoresFijos.containsKey(campo)){
                errores.add("La hoja " + safe(nombreHoja)
                        + " asigna simultáneamente columna y valor fijo a " + campo.getDescripcion() + ".");
            }
        }
        return errores;
    }

    /**
     * Counts a field as present if it has a fixed value or any column mapping; null and IGNORAR
     * always give false.
     */
    public boolean tieneCampo(CampoImportacionUniversal campo){
        if (campo == null || campo == CampoImportacionUniversal.IGNORAR){
            return false;
        }
        if (valoresFijos.containsKey(campo)){
            return true;
        }
        for (MapeoCampoImportacion m : mapeos){
            if (m != null && m.getCampoDestino() == campo){
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the first column mapping for the field, or null. Fixed values are not consulted, so
     * a field present only as a fixed value gives null here even though tieneCampo is true.
     */
    public MapeoCampoImportacion buscarMapeo(CampoImportacionUniversal campo){
        if (campo == null){
            return null;
        }
        for (MapeoCampoImportacion m : mapeos){
            if (m != null && m.getCampoDestino() == campo){
                return m;
            }
        }
        return null;
    }
    public boolean isActiva(){ return activa; }
    public void setActiva(boolean activa){ this.activa = activa; }
    public String getNombreHoja(){ return nombreHoja; }
    public void setNombreHoja(String nombreHoja){
        this.nombreHoja = safe(nombreHoja);
    }
    public RolHojaImportacionUniversal getRol(){ return rol; }
    public void setRol(RolHojaImportacionUniversal rol){
        // A null role becomes IGNORAR, which makes validar skip the sheet.
        this.rol = rol == null ? RolHojaImportacionUniversal.IGNORAR : rol;
    }
    public int getFilaEncabezados(){ return filaEncabezados; }
    public void setFilaEncabezados(int filaEncabezados){
        this.filaEncabezados = filaEncabezados;
    }
    public int getFilaInicioDatos(){ return filaInicioDatos; }
    public void setFilaInicioDatos(int filaInicioDatos){
        this.filaInicioDatos = filaInicioDatos;
    }
    public Integer getFilaFinDatos(){ return filaFinDatos; }
    public void setFilaFinDatos(Integer filaFinDatos){
        this.filaFinDatos = filaFinDatos;
    }
    public int getFilasFinalesExcluir(){ return filasFinalesExcluir; }
    public void setFilasFinalesExcluir(int filasFinalesExcluir){
        // Negative counts are clamped to 0, so -2 is stored as 0.
        this.filasFinalesExcluir = Math.max(0, filasFinalesExcluir);
    }
    public List<MapeoCampoImportacion> getMapeos(){
        // Returns an unmodifiable snapshot; later changes to this sheet do not show in it.
        return Collections.unmodifiableList(new ArrayList<>(mapeos));
    }
    /**
     * Replaces the list with a new one holding the given elements; null leaves the sheet with no
     * mappings.
     */
    public void setMapeos(List<MapeoCampoImportacion> mapeos){
        this.mapeos = new ArrayList<>();
        if (mapeos != null){
            this.mapeos.addAll(mapeos);
        }
    }
    public Map<CampoImportacionUniversal, String> getValoresFijos(){
        return Collections.unmodifiableMap(new EnumMap<>(valoresFijos));
    }
    public void setValoresFijos(Map<CampoImportacionUniversal, String> valoresFijos){
        // Always rebuilt as a new EnumMap, so null clears the fixed values, and later changes to
        // the caller's map do not reach this sheet.
        this.valoresFijos = new EnumMap<>(CampoImportacionUniversal.class);
        if (valoresFijos != null){
            this.valoresFijos.putAll(valoresFijos);
        }
    }
    public String getCeldaAbonado(){ return celdaAbonado; }
    public void setCeldaAbonado(String celdaAbonado){
        // Normalized with the root locale so case conversion does not depend on the machine
        // locale; " b2 " is stored as "B2".
        this.celdaAbonado = safe(celdaAbonado)
                .toUpperCase(Locale.ROOT);
    }
    public ReglaTemporalImportacion getReglaTemporal(){ return reglaTemporal; }
    public void setReglaTemporal(ReglaTemporalImportacion reglaTemporal){
        this.reglaTemporal = reglaTemporal;
    }

    private static String safe(String valor){
        return valor == null ? "" : valor.trim();
    }
}
