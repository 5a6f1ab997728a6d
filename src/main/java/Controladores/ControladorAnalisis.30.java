package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Servicios.ContextoSegmentacionRecorridoAnalitico;
import Servicios.ServicioMapaAnalitico;

import Vista_Previa.map.MapaPreviewPanel;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTable;

public class ControladorAnalisis {

    private final JTable tablaGeografia;
    private final JTable tablaViajes;
    private final MapaPreviewPanel mapaAnalitico;

    private final JLabel lblEstadoFiltros;

    private final ServicioMapaAnalitico servicioMapaAnalitico;

    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    private List<ResultadoViajeAnalitico> viajesMovilidadMostrados;
    private List<ResultadoViajeUnificado> viajesMovilidadUnificadosMostrados;

    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;

    /**
     * Builds the map request for the selected geography rows. The unified result, when it has
     * spatial mobility, takes precedence and returns early; otherwise the per-cell result is used
     * with event ids instead of references.
     */
    private void seleccionarCeldaActual() {
        // Cleared first so that every early return leaves no stale cartographic selection behind
        // for the actions refreshed by actualizarEstadoAccionesCartograficas.
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getEspacialMovilidad() != null) {
            int[] filasVista = tablaGeografia.getSelectedRows();
            List<ResultadoCeldaUnificada> celdas = ultimoResultadoUnificado.getEspacialMovilidad().getCeldas();
            if (filasVista == null || filasVista.length == 0) {
                if (mapaAnalitico != null) {
                    mapaAnalitico.limpiar();
                }
                actualizarEstadoAccionesCartograficas();
                return;
            }
            LocalDateTime desde = null;
            LocalDateTime hasta = null;
            StringBuilder nombres = new StringBuilder();
            List<String> clavesCeldasSeleccionadas = new ArrayList<>();
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.CELDA_ANALIZADA, "",
                    "Entidades observadas en la selección", "Geografía del universo analizado",
                    "Muestra cartográfica trazable de las observaciones asociadas a las celdas seleccionadas. "
                    + "Una celda o cobertura no equivale a una posición GPS exacta.");
            int seleccionadas = 0;
            long observaciones = 0L;
            for (int filaVista : filasVista) {
                // The table may be sorted or filtered, so view indices are converted to model
                // indices before indexing the cell list.
                int fila = tablaGeografia.convertRowIndexToModel(filaVista);
                if (fila < 0 || fila >= celdas.size()) continue;
                ResultadoCeldaUnificada celda = celdas.get(fila);
                seleccionadas++;
                observaciones += celda.getObservaciones();
                if (nombres.length() > 0) nombres.append(" | ");
                nombres.append(celda.getCelda());
                // A blank or null cell name still counts toward seleccionadas and is still shown
                // in nombres, but it adds no key. If every selected cell is blank, the request is
                // dropped below.
                String claveCelda = celda.getCelda() == null ? "" : celda.getCelda().trim();
                if (!claveCelda.isEmpty()) clavesCeldasSeleccionadas.add(claveCelda);
                solicitud.agregarReferencias(celda.getEvidenciasMuestra());
                if (celda.getPrimera() != null && (desde == null || celda.getPrimera().isBefore(desde))) desde = celda.getPrimera();
                if (celda.getUltima() != null && (hasta == null || celda.getUltima().isAfter(hasta))) hasta = celda.getUltima();
            }
            // Both counts are needed: rows can be valid while every cell key is blank. The map is
            // cleared so it never shows a previous selection.
            if (seleccionadas == 0 || clavesCeldasSeleccionadas.isEmpty()) {
                if (mapaAnalitico != null) {
                    mapaAnalitico.limpiar();
                }
                actualizarEstadoAccionesCartograficas();
                return;
            }
            solicitud.setReferenciaOrigen(seleccionadas == 1 ? "CELDA-U:" + nombres : "CELDAS-U:" + nombres);
            solicitud.setCriterio(seleccionadas == 1 ? "Celda " + nombres : seleccionadas + " celdas seleccionadas");
            solicitud.setDesde(desde);
            solicitud.setHasta(hasta);

            // Asocia a la solicitud la consulta de referencias de la celda o celdas seleccionadas.
            ConsultaReferenciasContextualesAnaliticas consultaCeldas =
                    clavesCeldasSeleccionadas.size() == 1
                            ? ConsultaReferenciasContextualesAnaliticas.celda(clavesCeldasSeleccionadas.get(0))
                            : ConsultaReferenciasContextualesAnaliticas.celdas(
                            String.join("\u001f", clavesCeldasSeleccionadas),
                            clavesCeldasSeleccionadas.size() + " celdas / ubicaciones seleccionadas");
            // The query travels with the request so later map or evidence actions can resolve the
            // exact references of these cells.
            ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaCeldas);

            seleccionCartograficaActual = solicitud;
            lblEstadoFiltros.setText("Geografía analizada: " + nombres + " · " + observaciones
                    + " observación(es). El mapa integrado muestra referencias trazables disponibles; "
                    + "la cobertura no equivale a una posición GPS exacta.");
            // The map is presented only after seleccionCartograficaActual and the status text are
            // set.
            presentarMapaUnificadoAsincrono(mapaAnalitico, solicitud, false, true);
            actualizarEstadoAccionesCartograficas();
            return;
        }

        if (ultimoResultado == null) { actualizarEstadoAccionesCartograficas(); return; }
        int[] filasVista = tablaGeografia.getSelectedRows();
        if (filasVista == null || filasVista.length == 0) {
            actualizarEstadoAccionesCartograficas();
            return;
        }

        List<ResultadoCeldaAnalitica> seleccionadas = new ArrayList<>();
        // LinkedHashSet drops duplicate model rows while keeping selection order, so the first
        // element of seleccionadas is the first selected row.
        LinkedHashSet<Integer> filasModelo = new LinkedHashSet<>();
        for (int filaVista : filasVista) {
            int filaModelo = tablaGeografia.convertRowIndexToModel(filaVista);
            if (filaModelo >= 0 && filaModelo < ultimoResultado.getCeldas().size() && filasModelo.add(filaModelo)) {
                seleccionadas.add((ResultadoCeldaAnalitica) ultimoResultado.getCeldas().get(filaModelo));
            }
        }
        if (seleccionadas.isEmpty()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }

        ResultadoCeldaAnalitica primeraSeleccion = seleccionadas.get(0);
        if (mapaAnalitico != null) {
            int zoomAnterior = mapaAnalitico.getZoomActual();
            // Only the first selected cell is used to centre the map, keeping the current zoom.
            boolean centrada = servicioMapaAnalitico.seleccionarCeldaManteniendoZoom(
                    mapaAnalitico, ultimoResultado, primeraSeleccion.getIdCelda(), zoomAnterior);
            // A cell without usable coordinates does not abort; the request is still built and
            // stored below.
            if (!centrada) {
                lblEstadoFiltros.setText("La celda seleccionada no dispone de coordenadas válidas para centrar el mapa. "
                        + "El resultado analítico permanece disponible en la tabla.");
            }
        }

        // Row 0 of the model is treated as the predominant cell, so only a single selection of
        // that model row gets CELDA_PREDOMINANTE. Sorting the table does not change this, because
        // the check uses the model index.
        boolean esPredominante = seleccionadas.size() == 1 && filasModelo.contains(0);
        TipoEvidenciaCartograficaAnalitica tipoCelda = esPredominante
                ? TipoEvidenciaCartograficaAnalitica.CELDA_PREDOMINANTE
                : TipoEvidenciaCartograficaAnalitica.CELDA_ANALIZADA;
        StringBuilder idsCeldas = new StringBuilder();
        LocalDateTime desde = null;
        LocalDateTime hasta = null;
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                tipoCelda, "", etiquetasEntidadesAnalizadas(), "",
                seleccionadas.size() == 1
                        ? "Representación de los eventos asociados a la celda seleccionada. "
                        + "La recurrencia sobre una celda no determina ubicación exacta."
                        : "Representación conjunta de las celdas seleccionadas. Cada antena y cobertura corresponde "
                        + "únicamente a eventos del universo analítico seleccionado; no constituye posicionamiento exacto.");
        for (ResultadoCeldaAnalitica celda : seleccionadas) {
            if (idsCeldas.length() > 0) idsCeldas.append(" | ");
            idsCeldas.append(celda.getIdCelda());
            solicitud.agregarIdsEventos(celda.getIdsEventos());
            // Earliest start and latest end across the selection; null dates are skipped. For
            // example, cells 08:00–09:00 and 07:30–08:15 give 07:30–09:00. If every date is null,
            // the bound stays null.
            if (celda.getPrimera() != null && (desde == null || celda.getPrimera().isBefore(desde))) desde = celda.getPrimera();
            if (celda.getUltima() != null && (hasta == null || celda.getUltima().isAfter(hasta))) hasta = celda.getUltima();
        }
        solicitud.setReferenciaOrigen(seleccionadas.size() == 1
                ? "CELDA:" + primeraSeleccion.getIdCelda()
                : "CELDAS:" + idsCeldas);
        solicitud.setCriterio(seleccionadas.size() == 1
                ? "Celda " + primeraSeleccion.getIdCelda()
                : seleccionadas.size() + " celdas seleccionadas: " + idsCeldas);
        solicitud.setDesde(desde);
        solicitud.setHasta(hasta);
        // This path only centres the map and stores the request; it does not call
        // presentarMapaUnificadoAsincrono.
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
    }

    /**
     * Builds the map request for the selected trips. It has four branches: unified or per-cell
     * result, each with a single or multiple selection. Every exit without a usable request leaves
     * seleccionCartograficaActual null.
     */
    private void seleccionarViajeActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getEspacialMovilidad() != null) {
            List<Integer> filas = filasModeloSeleccionadas(tablaViajes);
            if (filas.isEmpty()) {
                if (mapaAnalitico != null) {
                    mapaAnalitico.limpiar();
                }
                actualizarEstadoAccionesCartograficas();
                return;
            }
            if (filas.size() == 1) {
                int fila = filas.get(0);
                // The model row must index viajesMovilidadUnificadosMostrados, the list currently
                // displayed. A row outside it clears the map instead of throwing.
                if (fila < 0 || fila >= viajesMovilidadUnificadosMostrados.size()) {
                    if (mapaAnalitico != null) {
                        mapaAnalitico.limpiar();
                    }
                    actualizarEstadoAccionesCartograficas();
                    return;
                }
                ResultadoViajeUnificado viaje = viajesMovilidadUnificadosMostrados.get(fila);
                SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                        TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE, viaje.getIdViaje(),
                        viaje.getEntidad(),
                        viaje.getOrigen() + " → " + viaje.getDestino(),
                        "Viaje inferido por secuencia de observaciones geográficas. La línea del mapa une los puntos observados en orden temporal "
                                + "y no representa una ruta GPS ni puntos no registrados.");
                solicitud.setDesde(viaje.getInicio());
                solicitud.setHasta(viaje.getFin());

                // Usa la consulta de referencias asociada al viaje, si el resultado la tiene.
                ConsultaReferenciasContextualesAnaliticas consultaViaje =
                        ContextoConsultaReferenciasResultadoAnalitico.obtener(viaje);
                if (consultaViaje != null) {
                    ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaViaje);
                }
                solicitud.agregarReferencias(viaje.getEvidenciasMuestra());

                // Asocia la segmentación del recorrido a las evidencias de muestra del viaje.
                ContextoSegmentacionRecorridoAnalitico.asociar(
                        solicitud,
                        viaje.getEvidenciasMuestra(),
                        viaje.getIdViaje());
                seleccionCartograficaActual = solicitud;
                lblEstadoFiltros.setText(viaje.getIdViaje() + " · " + viaje.getEntidad() + " · "
                        + viaje.getRecorridoVisible() + " · " + viaje.getDistanciaAcumuladaVisible()
                        + (viaje.getIntervalosSinObservacion() > 0
                        ? " · " + viaje.getIntervalosSinObservacion() + " intervalo(s) extenso(s) sin observación"
                        : "")
                        + (viaje.getAlertasCompatibilidad() > 0
                        ? " · REVISAR compatibilidad espacio-temporal" : ""));
                presentarMapaUnificadoAsincrono(mapaAnalitico, solicitud, true);
                actualizarEstadoAccionesCartograficas();
                return;
            }

            // LinkedHashSet keeps each entity once, in first-seen order, for both the count and
            // the summary.
            LinkedHashSet<String> entidades = new LinkedHashSet<>();
            LocalDateTime desde = null;
            LocalDateTime hasta = null;
            int tramos = 0;
            int viajes = 0;
            List<ConsultaReferenciasContextualesAnaliticas> consultasExactasViajes = new ArrayList<>();
            List<String> gruposExactosViajes = new ArrayList<>();
            List<String> idsViajesSeleccionados = new ArrayList<>();
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE,
                    "VIAJES-U:" + filas.size(), "Selección múltiple de viajes",
                    filas.size() + " viaje(s) seleccionados",
                    "Mapa analítico conjunto de viajes seleccionados. Cada recorrido mantiene sus observaciones en orden temporal "
                            + "y la vista conjunta no representa una ruta GPS única.");
            for (Integer fila : filas) {
                // Null or out-of-range rows are skipped, so viajes counts only valid trips and can
                // be smaller than filas.size().
                if (fila == null || fila < 0 || fila >= viajesMovilidadUnificadosMostrados.size()) continue;
                ResultadoViajeUnificado viaje = viajesMovilidadUnificadosMostrados.get(fila);
                viajes++;
                entidades.add(viaje.getEntidad());
                tramos += viaje.getTramos();
                ConsultaReferenciasContextualesAnaliticas consultaViaje =
                        ContextoConsultaReferenciasResultadoAnalitico.obtener(viaje);
                // If the trip has no attached query, an exact one is built from entity and time
                // window and tagged with the trip id. As a result, every counted trip contributes
                // exactly one query.
                if (consultaViaje == null) {
                    consultaViaje = ConsultaReferenciasContextualesAnaliticas.viajeMovilidadExacto(
                                    "Viaje · " + viaje.getEntidad(),
                                    "Referencias exactas del viaje seleccionado",
                                    viaje.getEntidad(), viaje.getInicio(), viaje.getFin())
                            .conIdConjunto(viaje.getIdViaje());
                }
                consultasExactasViajes.add(consultaViaje);
                // A trip with a null id gets a position-based name among the valid trips; the
                // third counted trip becomes VIAJE-3. Other ids are trimmed.
                String idViajeVisible = viaje.getIdViaje() == null
                        ? "VIAJE-" + viajes
                        : viaje.getIdViaje().trim();
                // gruposExactosViajes and consultasExactasViajes grow together, so index i in one
                // matches index i in the other for unionExacta.
                gruposExactosViajes.add(idViajeVisible);
                idsViajesSeleccionados.add(idViajeVisible);
                if (viaje.getInicio() != null && (desde == null || viaje.getInicio().isBefore(desde))) desde = viaje.getInicio();
                if (viaje.getFin() != null && (hasta == null || viaje.getFin().isAfter(hasta))) hasta = viaje.getFin();
                solicitud.agregarReferencias(viaje.getEvidenciasMuestra());
                // Segmentation is keyed by the same visible id used in the union, which keeps each
                // route separate on the joint map.
                ContextoSegmentacionRecorridoAnalitico.asociar(solicitud, viaje.getEvidenciasMuestra(), idViajeVisible);
            }
            // Requires at least one valid trip and at least one reference from their sample
            // evidence; otherwise the map is cleared.
            if (viajes == 0 || !solicitud.tieneReferencias()) {
                if (mapaAnalitico != null) {
                    mapaAnalitico.limpiar();
                }
                actualizarEstadoAccionesCartograficas();
                return;
            }
            solicitud.setDesde(desde);
            solicitud.setHasta(hasta);
            solicitud.setEntidades(resumirEntidades(entidades, 4));
            // Always true here, since viajes > 0 means at least one query was added.
            if (!consultasExactasViajes.isEmpty()) {
                ContextoConsultaReferenciasSolicitud.asociar(
                        solicitud,
                        ConsultaReferenciasContextualesAnaliticas.unionExacta(
                                "Viajes seleccionados",
                                viajes + " viaje(s) seleccionados: "
                                        + String.join(", ", idsViajesSeleccionados)
                                        + " · unión exacta de sus referencias fuente",
                                consultasExactasViajes, gruposExactosViajes));
            }
            // Replaces the description given to nuevaSolicitud, now listing the actual trip ids.
            solicitud.setDescripcion("Viajes seleccionados: " + String.join(", ", idsViajesSeleccionados)
                    + ". Cada recorrido conserva identidad independiente y sus referencias exactas; "
                    + "la vista conjunta no representa una ruta GPS única.");
            seleccionCartograficaActual = solicitud;
            lblEstadoFiltros.setText(viajes + " viaje(s) seleccionado(s) ["
                    + String.join(", ", idsViajesSeleccionados) + "] · "
                    + entidades.size() + " entidad(es) · " + tramos
                    + " tramo(s) acumulados. Use 'Ver en mapa' para abrir todos los recorridos en un mismo mapa analítico.");
            presentarMapaUnificadoAsincrono(mapaAnalitico, solicitud, true);
            actualizarEstadoAccionesCartograficas();
            return;
        }

        // The per-cell result path works with event ids and
        // ContextoSegmentacionRecorridoAnalitico.asociarIdsEventos instead of sample references.
        if (ultimoResultado == null || ultimoResultado.getMovilidad() == null) { actualizarEstadoAccionesCartograficas(); return; }
        List<Integer> filas = filasModeloSeleccionadas(tablaViajes);
        if (filas.isEmpty()) { actualizarEstadoAccionesCartograficas(); return; }
        if (filas.size() == 1) {
            int fila = filas.get(0);
            if (fila < 0 || fila >= viajesMovilidadMostrados.size()) { actualizarEstadoAccionesCartograficas(); return; }
            ResultadoViajeAnalitico viaje = viajesMovilidadMostrados.get(fila);
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE,
                    "VIAJE:" + viaje.getIdViaje(), viaje.getEntidad(),
                    viaje.getOrigenVisible() + " → " + viaje.getDestinoVisible(),
                    "Viaje relevante inferido a partir de una secuencia continua de " + viaje.getTramos()
                            + " cambios de celda. Distancia directa aproximada: " + viaje.getDistanciaDirectaVisible()
                            + "; distancia acumulada entre celdas: " + viaje.getDistanciaAcumuladaVisible()
                            + ". Recorrido observado: " + viaje.getRecorridoVisible()
                            + ". No representa una trayectoria GPS exacta.");
            solicitud.setDesde(viaje.getInicio());
            solicitud.setHasta(viaje.getFin());
            solicitud.agregarIdsEventos(viaje.getIdsEventos());
            // The segment key is "VIAJE:" plus the raw id, with no trimming or fallback for null.
            ContextoSegmentacionRecorridoAnalitico.asociarIdsEventos(
                    solicitud,
                    viaje.getIdsEventos(),
                    "VIAJE:" + viaje.getIdViaje());
            seleccionCartograficaActual = solicitud;
            actualizarEstadoAccionesCartograficas();
            return;
        }

        LinkedHashSet<String> entidades = new LinkedHashSet<>();
        LocalDateTime desde = null;
        LocalDateTime hasta = null;
        int tramos = 0;
        int viajes = 0;
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE,
                "VIAJES:" + filas.size(), "Selección múltiple de viajes",
                filas.size() + " viaje(s) seleccionados",
                "Mapa analítico conjunto de viajes seleccionados. Cada recorrido mantiene sus observaciones en orden temporal; "
                        + "la vista conjunta no representa una trayectoria GPS única.");
        for (Integer fila : filas) {
            // Same skipping rule as the unified branch: only valid rows are counted in viajes,
            // tramos and the date bounds.
            if (fila == null || fila < 0 || fila >= viajesMovilidadMostrados.size()) continue;
            ResultadoViajeAnalitico viaje = viajesMovilidadMostrados.get(fila);
            viajes++;
            entidades.add(viaje.getEntidad());
            tramos += viaje.getTramos();
            if (viaje.getInicio() != null && (desde == null || viaje.getInicio().isBefore(desde))) desde = viaje.getInicio();
            if (viaje.getFin() != null && (hasta == null || viaje.getFin().isAfter(hasta))) hasta = viaje.getFin();
            solicitud.agregarIdsEventos(viaje.getIdsEventos());
            ContextoSegmentacionRecorridoAnalitico.asociarIdsEventos(
                    solicitud,
                    viaje.getIdsEventos(),
                    "VIAJE:" + viaje.getIdViaje());
        }
        // No map clearing in this branch; only the selection stays null.
        if (viajes == 0 || !solicitud.tieneReferencias()) { actualizarEstadoAccionesCartograficas(); return; }
        solicitud.setDesde(desde);
        solicitud.setHasta(hasta);
        solicitud.setEntidades(resumirEntidades(entidades, 4));
        // This branch stores the request without presenting the map; the status text directs the
        // user to 'Ver en mapa'.
        seleccionCartograficaActual = solicitud;
        lblEstadoFiltros.setText(viajes + " viaje(s) seleccionado(s) · "
                + entidades.size() + " entidad(es) · " + tramos
                + " tramo(s) acumulados. Use 'Ver en mapa' para abrir todos los recorridos en un mismo mapa analítico.");
        actualizarEstadoAccionesCartograficas();
    }

}
