/*
 * Turns a user's choice of rows in a Swing table into the list of persisted id_evento values to
 * export. obtenerIdsEventos validates its inputs, builds view-row or model-row index arrays
 * according to the scope, and converts view rows to model rows through the table's sorter. It then
 * resolves ids either through the paginated model or by reading each model row. Any row lacking a
 * positive id aborts the whole request with an exception instead of returning a partial list.
 */
package Servicios;

import Modelo.ModeloTablaEventosBeldelor;
import Modelo.ModeloTablaEventosBeldelorPaginado;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;

/**
 * Resuelve exclusivamente los identificadores persistidos de id_evento.
 * No usa el índice secuencial como identificador.
 */
public final class ServicioSeleccionExportacion {

    /**
     * FILAS_SELECCIONADAS and DESDE_FILA_ACTIVA follow view order, honouring sorting and
     * filtering; PESTANA_COMPLETA walks every model row.
     */
    public enum AlcanceFilas {
        FILAS_SELECCIONADAS,
        DESDE_FILA_ACTIVA,
        PESTANA_COMPLETA
    }

    /**
     * @throws IllegalStateException si el modelo no conserva id_evento (no se cambia a numeración artificial)
     */
    public List<Integer> obtenerIdsEventos(JTable tabla, AlcanceFilas alcance) {
        if (tabla == null) {
            throw new IllegalArgumentException("La tabla seleccionada no puede ser nula.");
        }
        if (alcance == null) {
            throw new IllegalArgumentException("El alcance de filas es obligatorio.");
        }
        // Only this model type exposes per-row ids, so any other model is refused outright.
        if (!(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            throw new IllegalStateException("La tabla no conserva id_evento. Recargue la vista antes de exportar.");
        }

        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) tabla.getModel();

        switch (alcance) {
            case FILAS_SELECCIONADAS:
                return resolverFilasVista(tabla, modelo, tabla.getSelectedRows());

            case DESDE_FILA_ACTIVA:
                // Example: 10 visible rows with the active row at view index 7 give view rows 7, 8
                // and 9; with no active row the list is empty.
                int inicioVista = obtenerFilaVistaActiva(tabla);
                if (inicioVista < 0) {
                    return new ArrayList<>();
                }
                int cantidad = Math.max(0, tabla.getRowCount() - inicioVista);
                int[] filasVista = new int[cantidad];
                for (int i = 0; i < cantidad; i++) {
                    filasVista[i] = inicioVista + i;
                }
                return resolverFilasVista(tabla, modelo, filasVista);

            case PESTANA_COMPLETA:
                // Uses the model's row count, so rows hidden by a filter on the table are included
                // too.
                int totalModelo = modelo.getRowCount();
                int[] filasModelo = new int[totalModelo];
                for (int i = 0; i < totalModelo; i++) {
                    filasModelo[i] = i;
                }
                return resolverFilasModelo(modelo, filasModelo);

            default:
                throw new IllegalArgumentException("Alcance de filas no reconocido: " + alcance);
        }
    }

    /**
     * True for the two scopes that depend on the current selection.
     */
    public boolean requiereFilaSeleccionada(AlcanceFilas alcance) {
        return alcance == AlcanceFilas.FILAS_SELECCIONADAS
                || alcance == AlcanceFilas.DESDE_FILA_ACTIVA;
    }

    public String describir(AlcanceFilas alcance) {
        if (alcance == null) {
            return "Sin alcance";
        }
        switch (alcance) {
            case FILAS_SELECCIONADAS:
                return "Filas seleccionadas";
            case DESDE_FILA_ACTIVA:
                return "Desde la fila activa hasta el final visible";
            case PESTANA_COMPLETA:
                return "Pestaña activa completa";
            default:
                return alcance.name();
        }
    }

    private int obtenerFilaVistaActiva(JTable tabla) {
        // The lead index is used only when it is within the visible rows and actually selected;
        // otherwise the first selected row is used, or -1 when nothing is selected.
        int lead = tabla.getSelectionModel().getLeadSelectionIndex();
        if (lead >= 0 && lead < tabla.getRowCount() && tabla.isRowSelected(lead)) {
            return lead;
        }
        return tabla.getSelectedRow();
    }

    private List<Integer> resolverFilasVista(JTable tabla, ModeloTablaEventosBeldelor modelo, int[] filasVista) {
        if (filasVista == null || filasVista.length == 0) {
            return new ArrayList<>();
        }
        int[] filasModelo = new int[filasVista.length];
        int usados = 0;
        for (int filaVista : filasVista) {
            // Out-of-range view indices are skipped, and the array is then trimmed to the number
            // converted.
            if (filaVista >= 0 && filaVista < tabla.getRowCount()) {
                filasModelo[usados++] = tabla.convertRowIndexToModel(filaVista);
            }
        }
        if (usados == 0) {
            return new ArrayList<>();
        }
        if (usados != filasModelo.length) {
            int[] ajustadas = new int[usados];
            System.arraycopy(filasModelo, 0, ajustadas, 0, usados);
            filasModelo = ajustadas;
        }
        return resolverFilasModelo(modelo, filasModelo);
    }

    private List<Integer> resolverFilasModelo(ModeloTablaEventosBeldelor modelo, int[] filasModelo) {
        if (filasModelo == null || filasModelo.length == 0) {
            return new ArrayList<>();
        }
        // Paginated models resolve the ids themselves, so the checks below do not apply to them.
        if (modelo instanceof ModeloTablaEventosBeldelorPaginado) {
            return ((ModeloTablaEventosBeldelorPaginado) modelo).resolverIdsEventosEnFilasModelo(filasModelo);
        }

        // LinkedHashSet drops duplicate ids while keeping first-seen row order.
        Set<Integer> ids = new LinkedHashSet<>();
        List<Integer> filasSinId = new ArrayList<>();
        for (int filaModelo : filasModelo) {
            if (filaModelo < 0 || filaModelo >= modelo.getRowCount()) {
                continue;
            }
            Integer idEvento = modelo.obtenerIdEventoEnFilaModelo(filaModelo);
            // Null or non-positive ids count as missing.
            if (idEvento != null && idEvento > 0) {
                ids.add(idEvento);
            } else {
                // No se sustituye id_evento por el índice secuencial; se registra el número de fila (base 1).
                filasSinId.add(filaModelo + 1);
            }
        }
        // Only the number of rows without an id reaches the message.
        if (!filasSinId.isEmpty()) {
            throw new IllegalStateException("No se puede exportar el subconjunto porque "
                    + filasSinId.size()
                    + " fila(s) no poseen id_evento persistido. Sincronice la tabla General y vuelva a intentar.");
        }
        return new ArrayList<>(ids);
    }
}
