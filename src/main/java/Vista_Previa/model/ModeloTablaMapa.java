/*
 * Read-only Swing table model listing coverage polygons for the map timeline, one row per polygon
 * in list order. It stores references to the polygon list and to three id sets (manually hidden,
 * outside the time range, filtered by subscriber) and reads them on every call, so an outside
 * change to them only appears once one of the notificar methods or reemplazarColecciones fires an
 * event. The same sets feed the visibility predicates and the Estado column, which gives manual
 * hiding precedence over the subscriber filter and then the time range.
 */
package Vista_Previa.model;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Modelo de solo lectura para la tabla de cronología del Mapa.
 */
public final class ModeloTablaMapa extends AbstractTableModel {

    /**
     * Column order must match the case indexes in getValueAt.
     */
    private static final String[] COLUMNAS = {
        "Fecha / Hora",
        "Abonado",
        "Celda",
        "Ubicación",
        "Estado"
    };

    /**
     * Rows and id sets are held by reference, not copied; all are non-null once constructed.
     */
    private List<PoligonoCoberturaVP> poligonos;
    private Set<String> idsOcultosManualmente;
    private Set<String> idsFueraRangoTemporal;
    private Set<String> idsFueraFiltroAbonado;

    /**
     * Shorter constructors pass empty sets for the filters they omit, so those filters never hide
     * anything.
     */
    public ModeloTablaMapa(
            List<PoligonoCoberturaVP> poligonos,
            Set<String> idsOcultosManualmente) {
        this(poligonos, idsOcultosManualmente, Collections.emptySet(), Collections.emptySet());
    }

    public ModeloTablaMapa(
            List<PoligonoCoberturaVP> poligonos,
            Set<String> idsOcultosManualmente,
            Set<String> idsFueraRangoTemporal) {
        this(poligonos, idsOcultosManualmente, idsFueraRangoTemporal, Collections.emptySet());
    }

    public ModeloTablaMapa(
            List<PoligonoCoberturaVP> poligonos,
            Set<String> idsOcultosManualmente,
            Set<String> idsFueraRangoTemporal,
            Set<String> idsFueraFiltroAbonado) {
        if (poligonos == null) {
            throw new IllegalArgumentException("La lista de polígonos no puede ser nula.");
        }
        if (idsOcultosManualmente == null) {
            throw new IllegalArgumentException("El conjunto de ocultos manuales no puede ser nulo.");
        }
        if (idsFueraRangoTemporal == null) {
            throw new IllegalArgumentException("El conjunto temporal no puede ser nulo.");
        }
        if (idsFueraFiltroAbonado == null) {
            throw new IllegalArgumentException("El conjunto del filtro de abonados no puede ser nulo.");
        }
        this.poligonos = poligonos;
        this.idsOcultosManualmente = idsOcultosManualmente;
        this.idsFueraRangoTemporal = idsFueraRangoTemporal;
        this.idsFueraFiltroAbonado = idsFueraFiltroAbonado;
    }

    /**
     * Reemplaza las colecciones visibles de la tabla sin reconstruir la vista.
     */
    public void reemplazarColecciones(
            List<PoligonoCoberturaVP> poligonos,
            Set<String> idsOcultosManualmente,
            Set<String> idsFueraRangoTemporal,
            Set<String> idsFueraFiltroAbonado) {
        // Checks all four collections before assigning any, so a rejected call leaves the previous
        // state intact.
        if (poligonos == null || idsOcultosManualmente == null
                || idsFueraRangoTemporal == null || idsFueraFiltroAbonado == null) {
            throw new IllegalArgumentException("Las colecciones del modelo de Mapa no pueden ser nulas.");
        }
        this.poligonos = poligonos;
        this.idsOcultosManualmente = idsOcultosManualmente;
        this.idsFueraRangoTemporal = idsFueraRangoTemporal;
        this.idsFueraFiltroAbonado = idsFueraFiltroAbonado;
        // A full data-changed event makes a JTable rebuild its rows and clear its selection.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return poligonos.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNAS.length;
    }

    @Override
    public String getColumnName(int column) {
        if (column < 0 || column >= COLUMNAS.length) {
            return "";
        }
        return COLUMNAS[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Rows outside the list yield an empty string instead of an exception.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        PoligonoCoberturaVP poligono = obtenerPoligono(rowIndex);
        if (poligono == null) {
            return "";
        }

        switch (columnIndex) {
            case 0:
                return obtenerFechaHora(poligono);
            case 1:
                return obtenerAbonado(poligono);
            case 2:
                return textoSeguro(poligono.getIdCelda());
            case 3:
                return obtenerUbicacion(poligono);
            case 4:
                return obtenerEstado(poligono);
            default:
                return "";
        }
    }

    /**
     * Returns null for an out-of-range model index; callers converting from a sorted view index
     * must convert before calling.
     */
    public PoligonoCoberturaVP obtenerPoligono(int filaModelo) {
        if (filaModelo < 0 || filaModelo >= poligonos.size()) {
            return null;
        }
        return poligonos.get(filaModelo);
    }

    public boolean estaOcultoManualmente(PoligonoCoberturaVP poligono) {
        return poligono != null && idsOcultosManualmente.contains(poligono.getId());
    }

    public boolean estaFueraRangoTemporal(PoligonoCoberturaVP poligono) {
        return poligono != null && idsFueraRangoTemporal.contains(poligono.getId());
    }

    public boolean estaFueraFiltroAbonado(PoligonoCoberturaVP poligono) {
        return poligono != null && idsFueraFiltroAbonado.contains(poligono.getId());
    }

    /**
     * Undated polygons still count as visible; only the three id sets decide visibility.
     */
    public boolean estaVisibleEfectivamente(PoligonoCoberturaVP poligono) {
        return poligono != null
                && !estaOcultoManualmente(poligono)
                && !estaFueraFiltroAbonado(poligono)
                && !estaFueraRangoTemporal(poligono);
    }

    public void notificarDatosCambiados() {
        fireTableDataChanged();
    }

    public void notificarFilaCambiada(int filaModelo) {
        if (filaModelo < 0 || filaModelo >= getRowCount()) {
            return;
        }
        fireTableRowsUpdated(filaModelo, filaModelo);
    }

    /**
     * Sends a row-update event across every row instead of a data-changed event, so JTable
     * repaints without the full reset; skipped when empty because fireTableRowsUpdated(0, -1)
     * would be meaningless.
     */
    public void notificarEstadoVisualCambiado() {
        if (getRowCount() > 0) {
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    }

    /**
     * Blank or null start text is shown as "Sin fecha".
     */
    private String obtenerFechaHora(PoligonoCoberturaVP poligono) {
        String inicio = textoSeguro(poligono.getInicio());
        return inicio.isEmpty() ? "Sin fecha" : inicio;
    }

    /**
     * Unassigned wins over general context, and a blank context description also reads as
     * "GENERAL".
     */
    private String obtenerAbonado(PoligonoCoberturaVP poligono) {
        if (poligono.isSinAsignar()) {
            return "SIN ASIGNAR";
        }
        if (poligono.isContextoGeneral()) {
            return "GENERAL";
        }

        String descripcion = textoSeguro(poligono.getDescripcionContexto());
        if (descripcion.isEmpty()) {
            return "GENERAL";
        }

        return descripcion;
    }

    /**
     * Falls back in three steps: locality (with province), then street plus number, then
     * coordinates.
     */
    private String obtenerUbicacion(PoligonoCoberturaVP poligono) {
        ContextoEventoKMZ contexto = poligono.getContextoEvento();
        EventoCelda evento = contexto == null ? null : contexto.getEvento();

        if (evento != null) {
            String localidad = textoSeguro(evento.getLocalidad());
            String provincia = textoSeguro(evento.getProvincia());

            if (!localidad.isEmpty()) {
                // Province is appended only when it differs from the locality ignoring case, e.g.
                // "A" and "B" give "A, B" but "A" and "a" give just "A".
                if (!provincia.isEmpty() && !localidad.equalsIgnoreCase(provincia)) {
                    return localidad + ", " + provincia;
                }
                return localidad;
            }

            String calle = textoSeguro(evento.getCalle());
            String nro = textoSeguro(evento.getNro());
            // Trimming drops the joining space when either part is blank, so a lone number or
            // street still counts as an address.
            String direccion = (calle + " " + nro).trim();
            if (!direccion.isEmpty()) {
                return direccion;
            }
        }

        // Locale.ROOT forces a dot decimal separator, e.g. lat -34.5 and lon -58.4 give
        // "-34.500000, -58.400000".
        return String.format(Locale.ROOT, "%.6f, %.6f", poligono.getLat(), poligono.getLon());
    }

    /**
     * Only the first matching state is used, so a polygon both hidden manually and outside the
     * range shows "Oculto (man.)".
     */
    private String obtenerEstado(PoligonoCoberturaVP poligono) {
        String estadoBase;

        if (estaOcultoManualmente(poligono)) {
            estadoBase = "Oculto (man.)";
        } else if (estaFueraFiltroAbonado(poligono)) {
            estadoBase = "Abonado filtrado";
        } else if (estaFueraRangoTemporal(poligono)) {
            estadoBase = "Fuera de rango";
        } else if (textoSeguro(poligono.getInicio()).isEmpty()) {
            estadoBase = "Sin fecha";
        } else {
            estadoBase = "Visible";
        }

        // The missing-radius marker is added to any state, e.g. "Fuera de rango · Sin radio".
        if (radioCoberturaNoInformado(poligono)) {
            return estadoBase + " · Sin radio";
        }

        return estadoBase;
    }

    /**
     * Returns false when there is no event context, so polygons without an event never show the
     * missing-radius marker.
     */
    public boolean radioCoberturaNoInformado(PoligonoCoberturaVP poligono) {
        if (poligono == null || poligono.getContextoEvento() == null
                || poligono.getContextoEvento().getEvento() == null) {
            return false;
        }

        String radio = textoSeguro(poligono.getContextoEvento().getEvento().getRadioCobertura());
        return radio.isEmpty();
    }

    /**
     * Trims as well as mapping null to "", so whitespace-only values count as empty everywhere in
     * this model.
     */
    private String textoSeguro(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
