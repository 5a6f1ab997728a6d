/*
 * Lists the roles a sheet can play in an Excel workbook used to import events. Each role carries a
 * display description, whether it holds events, whether it is a lookup sheet, and a fixed
 * direction code. Only the four event roles report esHojaEventos as true, and only the entrant,
 * outgoing and transfer roles carry a non-blank code (E, S or T). toString returns the description
 * so the roles display readably.
 */
package Modelo;

/**
 * Rol funcional de una hoja dentro del proyecto Excel usado para importar
 * EVENTOS en ICC.
 */
public enum RolHojaImportacionUniversal {
    EVENTOS("Eventos", true, false, ""),
    EVENTOS_ENTRANTES("Eventos entrantes", true, false, "E"),
    EVENTOS_SALIENTES("Eventos salientes", true, false, "S"),
    EVENTOS_TRANSFERENCIAS("Eventos transferencias", true, false, "T"),
    DATOS_TECNICOS_CELDA("Datos técnicos de celda", false, true, ""),
    BASE_REFERENCIA("Base de referencia", false, true, ""),
    ABONADOS("Abonados / líneas", false, true, ""),
    METADATOS("Metadatos", false, false, ""),
    IGNORAR("Ignorar", false, false, "");

    private final String descripcion;
    private final boolean eventos;
    private final boolean lookup;
    private final String direccionFija;

    RolHojaImportacionUniversal(String descripcion, boolean eventos,
                                boolean lookup, String direccionFija) {
        this.descripcion = descripcion;
        this.eventos = eventos;
        this.lookup = lookup;
        this.direccionFija = direccionFija;
    }

    public String getDescripcion() { return descripcion; }
    public boolean esHojaEventos() { return eventos; }
    public boolean esHojaLookup() { return lookup; }
    public String getDireccionFija() { return direccionFija; }

    @Override
    public String toString() {
        return descripcion;
    }
}
