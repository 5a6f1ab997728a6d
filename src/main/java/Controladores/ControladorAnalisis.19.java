package Controladores;
import Modelo.Analisis.ConfiguracionCoincidenciasViajes;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronesViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.SnapshotViajesCoincidentesAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Servicios.CacheGruposViajesCoincidentesAnalisis;
import Servicios.CacheResultadosViajesCoincidentesAnalisis;
import Servicios.ServicioMapaAnalitico;
import Servicios.ServicioMapaCoincidenciasViajes;
import Servicios.ServicioPatronesViajesCoincidentesAnaliticos;

import Vista_Previa.map.MapaPreviewPanel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Swing controller for the analysis tabs. This part drives the coincident-trips table, the
 * recurring-pattern tables built from it, and the map selection derived from either.
 */
public class ControladorAnalisis {
    private final JTabbedPane tabZonas;
    private final JLabel lblEstadoFiltros;
    private final MapaPreviewPanel mapaAnalitico;

    // Viajes coincidentes
    private JTable tablaViajesCoincidentesVisual;
    private JComboBox<String> cmbAlcanceViajesCoincidentesVisual;
    private JTable tablaPatronesViajesCoincidentesVisual;
    private JTable tablaOcurrenciasPatronViajesCoincidentesVisual;
    private JTextField txtMinimoEntidadesGruposViajesCoincidentesVisual;
    private JTextField txtRepeticionesPatronesViajesCoincidentesVisual;
    private JLabel lblEstadoPatronesViajesCoincidentesVisual;
    private final ServicioMapaAnalitico servicioMapaAnalitico;
    private final ServicioPatronesViajesCoincidentesAnaliticos servicioPatronesViajesCoincidentes;
    private List<ResultadoCoincidenciaViajeAnalitico> viajesCoincidentesMostrados;
    private ResultadoViajesCoincidentesAnalitico ultimoResultadoViajesCoincidentesVisual;
    private List<ResultadoPatronViajesCoincidentesAnalitico> patronesViajesCoincidentesMostrados;
    private List<ResultadoCoincidenciaViajeAnalitico> ocurrenciasPatronViajesCoincidentesMostradas;
    private boolean viajesCoincidentesVistaAcotada;

    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    // Viajes coincidentes
    private void presentarCoincidenciaViajeSeleccionada(ResultadoCoincidenciaViajeAnalitico coincidencia,
                                                        SolicitudEvidenciaCartograficaAnalitica solicitud,
                                                        boolean recorridosSeparados) {
        // Nothing is drawn unless both a coincidence and a request are given.
        if (coincidencia == null || solicitud == null) return;
        // Record references take precedence over event ids. The event-id path also needs a base
        // result, otherwise the map is left unchanged.
        if (!solicitud.getReferenciasRegistros().isEmpty()) {
            presentarMapaUnificadoAsincrono(mapaAnalitico, solicitud, recorridosSeparados);
        } else if (ultimoResultado != null && !solicitud.getIdsEventos().isEmpty()) {
            servicioMapaAnalitico.actualizarEventosSeleccionados(mapaAnalitico, ultimoResultado,
                    solicitud.getIdsEventos(), recorridosSeparados,
                    coincidencia.getEntidadA() + " | " + coincidencia.getEntidadB());
        }
    }

    private void seleccionarViajeCoincidenteActual() {
        // The selection is reset first, so every early return leaves no stale selection.
        // actualizarEstadoAccionesCartograficas runs on each exit to refresh the dependent
        // actions.
        seleccionCartograficaActual = null;
        if (tablaViajesCoincidentesVisual == null) { actualizarEstadoAccionesCartograficas(); return; }
        int filaVista = tablaViajesCoincidentesVisual.getSelectedRow();
        if (filaVista < 0) { actualizarEstadoAccionesCartograficas(); return; }
        // The table may be sorted, so the view row is mapped to the model row.
        // viajesCoincidentesMostrados must stay in the same order as the table model's rows, or
        // the wrong coincidence is picked.
        int fila = tablaViajesCoincidentesVisual.convertRowIndexToModel(filaVista);
        // This guards against the table model and the list falling out of step.
        if (fila < 0 || fila >= viajesCoincidentesMostrados.size()) { actualizarEstadoAccionesCartograficas(); return; }
        ResultadoCoincidenciaViajeAnalitico c = viajesCoincidentesMostrados.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE, c.getId(),
                c.getEntidadA() + " | " + c.getEntidadB(),
                criterioViajeCoincidente(c) + " · viajes: " + viajesCoincidentesVisibles(c),
                descripcionCartograficaCoincidenciaViaje(c, false)
                        + " Viajes comparados: " + viajesCoincidentesVisibles(c) + ".");
        // The map data must be prepared before the selection is published and presented. Its
        // return value decides whether the two trips are shown as separate replayable tracks.
        boolean recorridosSeparados = prepararMapaRecorridosCoincidentes(c, solicitud);
        seleccionCartograficaActual = solicitud;
        presentarCoincidenciaViajeSeleccionada(c, solicitud, recorridosSeparados);
        if (lblEstadoFiltros != null) {
            lblEstadoFiltros.setText(c.getId() + " · " + textoTipoCoincidenciaViaje(c) + " · "
                    + c.getEntidadA() + " / " + c.getEntidadB() + " · origen " + c.getNivelOrigenVisible()
                    + " · destino " + c.getNivelDestinoVisible() + " · Dif. salida "
                    + duracionCorta(c.getDiferenciaSalidaSegundos()) + " · Dif. llegada "
                    + duracionCorta(c.getDiferenciaLlegadaSegundos())
                    + (recorridosSeparados ? " · mapa: dos viajes independientes con reproductor"
                    : " · mapa: referencias sin secuencias completas reproducibles"));
        }
        actualizarEstadoAccionesCartograficas();
    }

    private int leerRepeticionesMinimasPatronesViajesCoincidentes() {
        int minimo = 2;
        try {
            if (txtRepeticionesPatronesViajesCoincidentesVisual != null) {
                String valor = txtRepeticionesPatronesViajesCoincidentesVisual.getText().trim();
                // A blank or missing field keeps the default of 2. For example, " 5 " parses to 5,
                // "" gives 2, and "abc" is rejected.
                if (!valor.isEmpty()) minimo = Integer.parseInt(valor);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Las repeticiones mínimas deben expresarse como un número entero.");
        }
        // Accepted range is 2 to 1000 inclusive, so "1" or "1001" is rejected.
        if (minimo < 2 || minimo > 1000) {
            throw new IllegalArgumentException("Las repeticiones mínimas deben estar entre 2 y 1000.");
        }
        return minimo;
    }

    private void actualizarPatronesViajesCoincidentesVisual() {
        if (tablaPatronesViajesCoincidentesVisual == null || tablaOcurrenciasPatronViajesCoincidentesVisual == null) return;
        DefaultTableModel modeloPatrones = modelo(tablaPatronesViajesCoincidentesVisual);
        DefaultTableModel modeloOcurrencias = modelo(tablaOcurrenciasPatronViajesCoincidentesVisual);
        // Both tables, both lists and the current map selection are cleared before the input is
        // validated. Invalid input therefore leaves the pattern view empty rather than showing
        // stale patterns.
        modeloPatrones.setRowCount(0);
        modeloOcurrencias.setRowCount(0);
        patronesViajesCoincidentesMostrados = new ArrayList<>();
        ocurrenciasPatronViajesCoincidentesMostradas = new ArrayList<>();
        seleccionCartograficaActual = null;
        actualizarEstadoAccionesCartograficas();
        int minimo;
        try {
            minimo = leerRepeticionesMinimasPatronesViajesCoincidentes();
        } catch (IllegalArgumentException ex) {
            if (lblEstadoPatronesViajesCoincidentesVisual != null) {
                lblEstadoPatronesViajesCoincidentesVisual.setText(ex.getMessage());
            }
            // Invalid input drops the cached snapshot instead of registering one. The other exits
            // below all register a snapshot with whatever patterns were built, which may be none.
            limpiarSnapshotViajesCoincidentesActual();
            habilitarTabPorTitulo(tabZonas, "Patrones coincidentes", true);
            return;
        }
        // No coincidences is not an error. The tab stays enabled with guidance, and a snapshot is
        // still recorded.
        if (viajesCoincidentesMostrados == null || viajesCoincidentesMostrados.isEmpty()) {
            if (lblEstadoPatronesViajesCoincidentesVisual != null) {
                lblEstadoPatronesViajesCoincidentesVisual.setText(
                        "No hay coincidencias de viajes calculadas. Recalcule primero VIAJES COINCIDENTES.");
            }
            habilitarTabPorTitulo(tabZonas, "Patrones coincidentes", true);
            registrarSnapshotViajesCoincidentesActual(minimo);
            return;
        }
        try {
            ResultadoPatronesViajesCoincidentesAnalitico r =
                    servicioPatronesViajesCoincidentes.analizar(viajesCoincidentesMostrados, minimo);
            patronesViajesCoincidentesMostrados.addAll(r.getPatrones());
            for (ResultadoPatronViajesCoincidentesAnalitico patron : patronesViajesCoincidentesMostrados) {
                modeloPatrones.addRow(new Object[]{
                        patron.getTipoVisible(), patron.getEntidadA(), patron.getEntidadB(),
                        patron.getRepeticiones(), patron.getViajesUnicos(),
                        patron.getTerritorioOrigen(), patron.getTerritorioDestino(),
                        duracionCorta(patron.getPromedioDiferenciaSalidaSegundos()),
                        duracionCorta(patron.getPromedioDiferenciaLlegadaSegundos()),
                        fecha(patron.getPrimera()), fecha(patron.getUltima())
                });
            }
            if (lblEstadoPatronesViajesCoincidentesVisual != null) {
                lblEstadoPatronesViajesCoincidentesVisual.setText(
                        patronesViajesCoincidentesMostrados.size() + " patrón(es) recurrente(s) "
                        + "· mínimo " + minimo + " repetición(es) · "
                        + r.getCoincidenciasConsideradas() + " coincidencia(s) consideradas"
                        + (viajesCoincidentesVistaAcotada
                        ? " · ADVERTENCIA: la vista de coincidencias está acotada; los patrones pueden ser parciales"
                        : "")
                        + ". Los patrones se construyen sobre el ALCANCE actualmente visible en VIAJES COINCIDENTES. Seleccione un patrón para consultar cada ocurrencia concreta.");
            }
            habilitarTabPorTitulo(tabZonas, "Patrones coincidentes", true);
            ajustarColumnasAnaliticas();
            registrarSnapshotViajesCoincidentesActual(minimo);
        } catch (Exception ex) {
            if (lblEstadoPatronesViajesCoincidentesVisual != null) {
                lblEstadoPatronesViajesCoincidentesVisual.setText(
                        "No se pudieron construir los patrones recurrentes: "
                        + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
            }
            // Even when the service fails, a snapshot is registered, holding the coincidences and
            // an empty pattern list.
            registrarSnapshotViajesCoincidentesActual(minimo);
        }
    }
    /**
     * Clears both the result cache and the group cache for whichever result is current, preferring
     * the unified one.
     */
    private void limpiarSnapshotViajesCoincidentesActual() {
        if (ultimoResultadoUnificado != null) {
            CacheResultadosViajesCoincidentesAnalisis.limpiar(ultimoResultadoUnificado);
            CacheGruposViajesCoincidentesAnalisis.limpiar(ultimoResultadoUnificado);
        } else if (ultimoResultado != null) {
            CacheResultadosViajesCoincidentesAnalisis.limpiar(ultimoResultado);
            CacheGruposViajesCoincidentesAnalisis.limpiar(ultimoResultado);
        }
    }

    private void registrarSnapshotViajesCoincidentesActual(int minimoRepeticiones) {
        if (ultimoResultadoViajesCoincidentesVisual == null) return;
        ConfiguracionCoincidenciasViajes cfg;
        try {
            cfg = leerConfiguracionViajesCoincidentes();
        } catch (IllegalArgumentException ex) {
            return;
        }
        // Combo index 1 and 2 select the wider scopes. Any other index, including -1 for no
        // selection or a missing combo, is recorded as "Origen / destino".
        int alcance = cmbAlcanceViajesCoincidentesVisual == null ? 0
                : cmbAlcanceViajesCoincidentesVisual.getSelectedIndex();
        String alcanceVisible = alcance == 2 ? "Sólo recorrido intermedio"
                : alcance == 1 ? "Origen / destino + recorrido"
                : "Origen / destino";
        SnapshotViajesCoincidentesAnalitico snapshot = new SnapshotViajesCoincidentesAnalitico(
                cfg.getVentanaTemporalMinutos(), cfg.getNivelTerritorialMaximo(),
                cfg.getProximidadKm(), alcanceVisible, Math.max(2, minimoRepeticiones),
                ultimoResultadoViajesCoincidentesVisual.getParesCandidatos(),
                ultimoResultadoViajesCoincidentesVisual.isResultadosTruncados(),
                viajesCoincidentesMostrados, patronesViajesCoincidentesMostrados);
        // The unified result, when present, is the cache key. The base result is used only when no
        // unified result exists, matching limpiarSnapshotViajesCoincidentesActual.
        if (ultimoResultadoUnificado != null) {
            CacheResultadosViajesCoincidentesAnalisis.registrar(ultimoResultadoUnificado, snapshot);
        } else if (ultimoResultado != null) {
            CacheResultadosViajesCoincidentesAnalisis.registrar(ultimoResultado, snapshot);
        }
    }

    private void cargarOcurrenciasPatronViajesCoincidentesSeleccionado() {
        if (tablaPatronesViajesCoincidentesVisual == null || tablaOcurrenciasPatronViajesCoincidentesVisual == null) return;
        DefaultTableModel m = modelo(tablaOcurrenciasPatronViajesCoincidentesVisual);
        m.setRowCount(0);
        ocurrenciasPatronViajesCoincidentesMostradas = new ArrayList<>();
        seleccionCartograficaActual = null;
        actualizarEstadoAccionesCartograficas();
        int filaVista = tablaPatronesViajesCoincidentesVisual.getSelectedRow();
        if (filaVista < 0) return;
        int fila = tablaPatronesViajesCoincidentesVisual.convertRowIndexToModel(filaVista);
        if (fila < 0 || fila >= patronesViajesCoincidentesMostrados.size()) return;
        ResultadoPatronViajesCoincidentesAnalitico patron = patronesViajesCoincidentesMostrados.get(fila);
        ocurrenciasPatronViajesCoincidentesMostradas.addAll(patron.getOcurrencias());
        // Occurrences are ordered by getDesde, with null start times last. This sorted list
        // becomes the row order of the occurrences table, which
        // seleccionarOcurrenciaPatronViajesCoincidentesActual indexes by model row.
        ocurrenciasPatronViajesCoincidentesMostradas.sort(Comparator.comparing(
                ResultadoCoincidenciaViajeAnalitico::getDesde,
                Comparator.nullsLast(Comparator.naturalOrder())));
        for (ResultadoCoincidenciaViajeAnalitico c : ocurrenciasPatronViajesCoincidentesMostradas) {
            m.addRow(new Object[]{
                    c.getId() + " · " + c.getTipoVisible(), c.getViajeA(), c.getViajeB(),
                    descripcionCoincidenciaViaje(c), deltaRelevanteCoincidenciaViaje(c),
                    c.getOrigenA() + " ↔ " + c.getOrigenB(), c.getDestinoA() + " ↔ " + c.getDestinoB(),
                    fecha(c.getDesde()) + " — " + fecha(c.getHasta())
            });
        }
        if (lblEstadoPatronesViajesCoincidentesVisual != null) {
            lblEstadoPatronesViajesCoincidentesVisual.setText(patron.getId() + " · " + patron.getTipoVisible()
                    + " · " + patron.getEntidadA() + " / " + patron.getEntidadB() + " · "
                    + patron.getRepeticiones() + " ocurrencia(s). Seleccione una ocurrencia para habilitar eventos y mapa.");
        }
        ajustarColumnasAnaliticas();
        // Once a pattern's occurrences are loaded, the whole pattern becomes the map selection
        // until a single occurrence is chosen.
        seleccionarPatronViajesCoincidentesActual(patron);
    }

    private void seleccionarPatronViajesCoincidentesActual(ResultadoPatronViajesCoincidentesAnalitico patron) {
        seleccionCartograficaActual = null;
        // A pattern without occurrences yields no map selection.
        if (patron == null || patron.getOcurrencias().isEmpty()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE, patron.getId(),
                patron.getEntidadA() + " | " + patron.getEntidadB(),
                patron.getTipoVisible() + " · " + patron.getRepeticiones() + " ocurrencias recurrentes",
                "Patrón coincidente: cada viaje de sus ocurrencias se representa como secuencia independiente, "
                        + "sin unir observaciones de distintas fechas ni inferir desplazamientos conjuntos. "
                        + "Las líneas unen observaciones, no rutas GPS.");
        // Trips are taken from the unified mobility result and from the base mobility result. Each
        // falls back to an empty list when missing. The return value counts the independent trips
        // represented.
        int cantidad = ServicioMapaCoincidenciasViajes.prepararPatron(patron, solicitud,
                ultimoResultadoUnificado != null && ultimoResultadoUnificado.getEspacialMovilidad() != null
                        ? ultimoResultadoUnificado.getEspacialMovilidad().getViajes() : Collections.emptyList(),
                ultimoResultado != null && ultimoResultado.getMovilidad() != null
                        ? ultimoResultado.getMovilidad().getViajes() : Collections.emptyList());
        seleccionCartograficaActual = solicitud;
        // The map is refreshed only when the request gained references. At least two trips switch
        // on separate tracks.
        if (solicitud.tieneReferencias()) presentarMapaUnificadoAsincrono(mapaAnalitico, solicitud, cantidad >= 2);
        if (lblEstadoFiltros != null) {
            lblEstadoFiltros.setText(patron.getId() + " · patrón recurrente · " + patron.getRepeticiones()
                    + " ocurrencia(s) · " + cantidad + " viaje(s) independiente(s) representado(s). "
                    + "Al seleccionar una ocurrencia se muestran únicamente sus dos viajes.");
        }
        actualizarEstadoAccionesCartograficas();
    }

    private void seleccionarOcurrenciaPatronViajesCoincidentesActual() {
        seleccionCartograficaActual = null;
        if (tablaOcurrenciasPatronViajesCoincidentesVisual == null) { actualizarEstadoAccionesCartograficas(); return; }
        int filaVista = tablaOcurrenciasPatronViajesCoincidentesVisual.getSelectedRow();
        if (filaVista < 0) { actualizarEstadoAccionesCartograficas(); return; }
        int fila = tablaOcurrenciasPatronViajesCoincidentesVisual.convertRowIndexToModel(filaVista);
        if (fila < 0 || fila >= ocurrenciasPatronViajesCoincidentesMostradas.size()) { actualizarEstadoAccionesCartograficas(); return; }
        ResultadoCoincidenciaViajeAnalitico c = ocurrenciasPatronViajesCoincidentesMostradas.get(fila);
        // The same flow as seleccionarViajeCoincidenteActual, but over the occurrences list and
        // with the occurrence flag set in the description.
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE, c.getId(),
                c.getEntidadA() + " | " + c.getEntidadB(),
                criterioViajeCoincidente(c) + " · ocurrencia de patrón recurrente · viajes: " + viajesCoincidentesVisibles(c),
                descripcionCartograficaCoincidenciaViaje(c, true)
                        + " Viajes comparados: " + viajesCoincidentesVisibles(c) + ".");
        boolean recorridosSeparados = prepararMapaRecorridosCoincidentes(c, solicitud);
        seleccionCartograficaActual = solicitud;
        presentarCoincidenciaViajeSeleccionada(c, solicitud, recorridosSeparados);
        if (lblEstadoFiltros != null) {
            lblEstadoFiltros.setText(c.getId() + " · ocurrencia recurrente · " + textoTipoCoincidenciaViaje(c)
                    + " · " + c.getEntidadA() + " / " + c.getEntidadB() + " · origen " + c.getNivelOrigenVisible()
                    + " · destino " + c.getNivelDestinoVisible() + " · Dif. salida "
                    + duracionCorta(c.getDiferenciaSalidaSegundos()) + " · Dif. llegada "
                    + duracionCorta(c.getDiferenciaLlegadaSegundos())
                    + (recorridosSeparados
                    ? " · mapa: dos viajes independientes con reproductor"
                    : " · mapa: referencias sin secuencias completas reproducibles"));
        }
        actualizarEstadoAccionesCartograficas();
    }

    private int leerMinimoEntidadesGruposViajesCoincidentes() {
        int minimo = 3;
        try {
            if (txtMinimoEntidadesGruposViajesCoincidentesVisual != null) {
                String valor = txtMinimoEntidadesGruposViajesCoincidentesVisual.getText().trim();
                // A blank or missing field keeps the default of 3. Non-integer text is reported as
                // an IllegalArgumentException with a user-facing message.
                if (!valor.isEmpty()) minimo = Integer.parseInt(valor);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("La cantidad mínima de entidades debe expresarse como un número entero.");
        }
        // Accepted range is 3 to 50 inclusive.
        if (minimo < 3 || minimo > 50) {
            throw new IllegalArgumentException("La cantidad mínima de entidades debe estar entre 3 y 50.");
        }
        return minimo;
    }

}
