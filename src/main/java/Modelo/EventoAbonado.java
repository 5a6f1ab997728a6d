/*
 * Records the assignment of an event to a subscriber: both ids, how the assignment was made, the
 * import it came from and its date. The origin and the date are trimmed and upper-cased with the
 * root locale on set. esOrigenAsignacionValido checks a string against the eight origin constants
 * after the same cleanup.
 */
package Modelo;

import java.util.Locale;

public class EventoAbonado {
    public static final String ORIGEN_AUTOMATICA_REPORTE_OPERADOR = "AUTOMATICA_REPORTE_OPERADOR";
    public static final String ORIGEN_AUTOMATICA_ARCHIVO_BELDELOR = "AUTOMATICA_ARCHIVO_BELDELOR";
    public static final String ORIGEN_AUTOMATICA_CARPETA = "AUTOMATICA_CARPETA";
    public static final String ORIGEN_AUTOMATICA_IMPORTADOR_UNIVERSAL = "AUTOMATICA_IMPORTADOR_UNIVERSAL";
    public static final String ORIGEN_MANUAL = "MANUAL";
    public static final String ORIGEN_INFERIDA_ORIGEN = "INFERIDA_ORIGEN";
    public static final String ORIGEN_INFERIDA_DESTINO = "INFERIDA_DESTINO";
    public static final String ORIGEN_REASIGNACION = "REASIGNACION";

    /**
     * The ids stay null until set, and their setters store any value as given, with no range
     * check.
     */
    private Integer idEvento = null;
    private Long idAbonado = null;
    private String origenAsignacion = "";
    private Long idImportacion = null;
    private String fechaAsignacion = "";

    public Integer getIdEvento() { return idEvento; }
    public void setIdEvento(Integer idEvento) { this.idEvento = idEvento; }

    public Long getIdAbonado() { return idAbonado; }
    public void setIdAbonado(Long idAbonado) { this.idAbonado = idAbonado; }

    public String getOrigenAsignacion() { return origenAsignacion; }
    /**
     * Stores cleaned text without checking it, e.g. " manual " becomes "MANUAL", and an unknown
     * origin is stored too. Checking the origin is up to esOrigenAsignacionValido.
     */
    public void setOrigenAsignacion(String origenAsignacion) { this.origenAsignacion = limpiar(origenAsignacion); }

    /**
     * Cleans the input first, so "manual" and " MANUAL " are both valid. Null becomes "" and
     * returns false.
     */
    public static boolean esOrigenAsignacionValido(String origenAsignacion) {
        String origen = limpiarEstatico(origenAsignacion);
        return ORIGEN_AUTOMATICA_REPORTE_OPERADOR.equals(origen)
                || ORIGEN_AUTOMATICA_ARCHIVO_BELDELOR.equals(origen)
                || ORIGEN_AUTOMATICA_CARPETA.equals(origen)
                || ORIGEN_AUTOMATICA_IMPORTADOR_UNIVERSAL.equals(origen)
                || ORIGEN_MANUAL.equals(origen)
                || ORIGEN_INFERIDA_ORIGEN.equals(origen)
                || ORIGEN_INFERIDA_DESTINO.equals(origen)
                || ORIGEN_REASIGNACION.equals(origen);
    }

    public Long getIdImportacion() { return idImportacion; }
    public void setIdImportacion(Long idImportacion) { this.idImportacion = idImportacion; }

    public String getFechaAsignacion() { return fechaAsignacion; }
    /**
     * The date is upper-cased as well, so any lowercase letters in it are changed.
     */
    public void setFechaAsignacion(String fechaAsignacion) { this.fechaAsignacion = limpiar(fechaAsignacion); }

    private String limpiar(String valor) { return limpiarEstatico(valor); }

    /**
     * Locale.ROOT keeps upper-casing independent of the default locale, so "i" always becomes "I".
     */
    private static String limpiarEstatico(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
    }
}
