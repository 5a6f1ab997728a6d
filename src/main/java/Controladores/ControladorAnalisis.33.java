package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasHallazgo;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCronologiaAnalitica;
import Modelo.Analisis.RegistroCronologiaUnificada;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoAlternanciaTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoCoincidenciaTemporalUnificada;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.Analisis.ResultadoHallazgoUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import Vista_Previa.map.MapaPreviewPanel;
import java.time.LocalDateTime;
import java.util.List;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Controller for the analysis tabs. Each seleccionar*Actual method rebuilds
 * seleccionCartograficaActual from the selected table row. It reads the unified result when one is
 * present and falls back to the legacy result otherwise, so the cartographic actions always
 * reflect the current row.
 */
public class ControladorAnalisis {

    private final JLabel lblEstadoFiltros;

    // Detalle compacto para coincidencias
    private final JEditorPane lblDetalleCoincidencia;
    private final JLabel lblDetalleAlternancia;

    private final MapaPreviewPanel mapaCoincidencia;

    private final JTable tablaCoincidencias;
    private final JTable tablaAlternancias;
    private final JTable tablaHallazgos;
    private final JTable tablaCronologia;

    /**
     * Holds one entry per row of the coincidences table, in model-row order. Entries are either
     * spatial or temporal unified coincidences, so the row index from the table is used on this
     * list directly.
     */
    private List<Object> coincidenciasUnificadasMostradas;
    /**
     * Stays null whenever no valid row is selected. Every selection method clears it first, so an
     * early return never leaves a request from a previous row behind.
     */
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    /**
     * Legacy result. It is consulted only when the corresponding part of ultimoResultadoUnificado
     * is absent.
     */
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * Construye la solicitud cartográfica y el detalle de la coincidencia
     * seleccionada, priorizando el resultado unificado sobre el heredado.
     */
    private void seleccionarCoincidenciaActual() {
        // Reset before any check, so that every exit path below leaves either a fresh request or
        // null.
        seleccionCartograficaActual = null;

        // Any unified result takes this branch, even when the coincidence list comes only from it.
        // The legacy branch below is then never reached.
        if (ultimoResultadoUnificado != null) {
            int fila = filaModeloSeleccionada(tablaCoincidencias);
            // The bound is the displayed list rather than the result. A stale or out-of-range
            // index therefore clears the detail instead of throwing.
            if (fila < 0 || fila >= coincidenciasUnificadasMostradas.size()) {
                limpiarDetalleCoincidencia();
                actualizarEstadoAccionesCartograficas();
                return;
            }
            // An object of neither expected type falls through with no detail update and a null
            // selection. The action state is still refreshed.
            Object seleccionado = coincidenciasUnificadasMostradas.get(fila);

            if (seleccionado instanceof ResultadoCoincidenciaEspacialUnificada c) {
                boolean historica = c.isHistorica();
                // Duplicate sample references are collapsed here, so the map, the visible list and
                // the reference counts all use unique references.
                List<ReferenciaRegistroAnalitico> referencias = referenciasUnicas(c.getEvidenciasMuestra());
                SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                        historica ? TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIAL_HISTORICA
                                  : TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIO_TEMPORAL,
                        c.getIdCoincidencia(),
                        c.getEntidadesVisible(),
                        (historica ? "Espacial histórica · " : "Espacio-temporal · ") + c.getTipo().getTextoVisible(),
                        historica
                                ? "Coincidencia espacial histórica: compartieron el contexto territorial indicado en algún momento del período; no presupone simultaneidad, encuentro físico ni recorrido."
                                : "Coincidencia espacio-temporal: las referencias cumplen el criterio territorial y la ventana temporal configurada. El mapa muestra sólo ese subconjunto y no infiere recorrido."
                );
                solicitud.setDesde(c.getPrimera());
                solicitud.setHasta(c.getUltima());
                // Asociar la consulta analítica de origen permite a "Ver referencias"
                // reconstruir el universo probatorio completo, no únicamente las
                // referencias incluidas en la muestra representativa.
                ConsultaReferenciasContextualesAnaliticas consultaCoincidencia =
                        ContextoConsultaReferenciasResultadoAnalitico.obtener(c);
                // The originating query is optional. Without it, the request carries only the
                // sample references added below, and VER REFERENCIAS cannot widen beyond them.
                if (consultaCoincidencia != null) ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaCoincidencia);
                solicitud.agregarReferencias(referencias);
                seleccionCartograficaActual = solicitud;

                // The map is asked to render only when there is something to place, and the render
                // runs asynchronously so the selection handler returns at once.
                if (solicitud.tieneReferencias()) {
                    presentarMapaUnificadoAsincrono(mapaCoincidencia, solicitud, false);
                }

                // The detail and status labels may be absent, so each one is checked before it is
                // written.
                if (lblDetalleCoincidencia != null) {
                    // Every value shown inside the HTML is escaped, so identifiers or contexts
                    // containing markup characters cannot break the rendering.
                    lblDetalleCoincidencia.setText("<html><b>" + escaparHtml(c.getIdCoincidencia()) + " · "
                            + escaparHtml(c.getEntidadesVisible()) + "</b><br><br>"
                            + "<b>Tipo:</b> " + escaparHtml(c.getTipo().getTextoVisible()) + "<br>"
                            + "<b>Ocurrencias:</b> " + c.getOcurrencias()
                            + (historica ? "<br><b>Ventana temporal:</b> no aplica; coincidencia espacial histórica"
                                    : "<br><b>Diferencia mínima:</b> "
                                    + escaparHtml(formatearDuracionLegible(c.getDiferenciaMinimaSegundos()))
                                    + " · <b>Promedio:</b> "
                                    + escaparHtml(formatearDuracionLegible(Math.round(c.getDiferenciaMediaSegundos())))
                                    + " · <b>Máxima:</b> "
                                    + escaparHtml(formatearDuracionLegible(c.getDiferenciaMaximaSegundos())))
                            + "<br><b>Contextos espaciales:</b> "
                            + escaparHtml(c.getContextosVisible()) + "<br>"
                            + "<b>Referencias de muestra en esta vista:</b> "
                            + escaparHtml(referenciasUnificadasVisibles(referencias, 6)) + "<br>"
                            + "<b>Auditoría:</b> VER REFERENCIAS reconstruye el universo probatorio completo del resultado seleccionado."
                            + (historica
                                    ? "<br><br><i>Compartir celda, cobertura, localidad, provincia u otro contexto territorial en momentos distintos no implica simultaneidad ni encuentro físico.</i></html>"
                                    : "<br><br><i>La compatibilidad temporal y territorial no acredita por sí sola presencia física conjunta. El mapa no construye una ruta entre las observaciones.</i></html>"));
                }
                if (lblEstadoFiltros != null) {
                    lblEstadoFiltros.setText(c.getIdCoincidencia() + " · "
                            + (historica ? "coincidencia espacial histórica" : "coincidencia espacio-temporal") + " · "
                            + c.getOcurrencias() + (historica ? " contexto(s) analítico(s)" : " episodio(s) analítico(s)")
                            + " · VER REFERENCIAS reconstruye el universo probatorio completo");
                }
            } else if (seleccionado instanceof ResultadoCoincidenciaTemporalUnificada c) {
                List<ReferenciaRegistroAnalitico> referencias = referenciasUnicas(c.getEvidenciasMuestra());
                SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                        TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                        c.getIdCoincidencia(),
                        c.getEntidadVisible(),
                        "Coincidencia temporal entre contextos",
                        "Misma identidad observada en contextos distintos dentro de la ventana temporal configurada. Sólo se representan geográficamente las referencias del subconjunto que posean información utilizable; no se infiere desplazamiento."
                );
                solicitud.setDesde(c.getPrimera());
                solicitud.setHasta(c.getUltima());
                // Al igual que las coincidencias espaciales, la coincidencia temporal
                // conserva la consulta original para mostrar el universo completo.
                ConsultaReferenciasContextualesAnaliticas consultaTemporal =
                        ContextoConsultaReferenciasResultadoAnalitico.obtener(c);
                if (consultaTemporal != null) ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaTemporal);
                solicitud.agregarReferencias(referencias);
                seleccionCartograficaActual = solicitud;

                if (solicitud.tieneReferencias()) {
                    presentarMapaUnificadoAsincrono(mapaCoincidencia, solicitud, false);
                }
                if (lblDetalleCoincidencia != null) {
                    lblDetalleCoincidencia.setText("<html><b>" + escaparHtml(c.getIdCoincidencia()) + " · "
                            + escaparHtml(c.getEntidadVisible()) + "</b><br><br>"
                            + "<b>Contextos:</b> " + escaparHtml(c.getContextosVisible()) + "<br>"
                            + "<b>Ocurrencias:</b> " + c.getOcurrencias() + "<br>"
                            + "<b>Diferencia mínima:</b> "
                            + escaparHtml(formatearDuracionLegible(c.getDiferenciaMinimaSegundos()))
                            + " · <b>Promedio:</b> "
                            + escaparHtml(formatearDuracionLegible(Math.round(c.getDiferenciaMediaSegundos())))
                            + " · <b>Máxima:</b> "
                            + escaparHtml(formatearDuracionLegible(c.getDiferenciaMaximaSegundos())) + "<br>"
                            + "<b>Primera:</b> " + escaparHtml(fecha(c.getPrimera())) + " · "
                            + "<b>Última:</b> " + escaparHtml(fecha(c.getUltima())) + "<br>"
                            + "<b>Referencias únicas del subconjunto:</b> "
                            + escaparHtml(referenciasUnificadasVisibles(referencias, 6))
                            + "<br><br><i>Coincidencia temporal de la misma identidad en contextos distintos; no implica por sí sola co-presencia física ni recorrido.</i></html>");
                }
                if (lblEstadoFiltros != null) {
                    // The count shown here is the number of unique references after deduplication,
                    // not the number of raw sample entries.
                    lblEstadoFiltros.setText(c.getIdCoincidencia() + " · coincidencia temporal · " + referencias.size() + " referencia(s) única(s) · mapa sólo cuando exista geografía utilizable");
                }
            }
            // Both coincidence kinds reach this point, and the unified branch always ends here
            // without touching the legacy data.
            actualizarEstadoAccionesCartograficas();
            return;
        }

        // The legacy branch needs the cross-activity block. Without it, there is nothing to index.
        if (ultimoResultado == null || ultimoResultado.getActividadCruzada() == null) {
            limpiarDetalleCoincidencia();
            actualizarEstadoAccionesCartograficas();
            return;
        }

        int fila = filaModeloSeleccionada(tablaCoincidencias);
        List<ResultadoCoincidenciaAnalitica> coincidencias =
                ultimoResultado.getActividadCruzada().getCoincidenciasEspacioTemporales();

        if (fila < 0 || fila >= coincidencias.size()) {
            limpiarDetalleCoincidencia();
            actualizarEstadoAccionesCartograficas();
            return;
        }

        ResultadoCoincidenciaAnalitica c = coincidencias.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.COINCIDENCIA_ESPACIO_TEMPORAL,
                referenciaParNoDirigida("ET-PAR", c.getIdEntidadA(), c.getIdEntidadB()),
                c.getEntidadesVisible(),
                c.getCriterioEspacial().getTextoVisible()
                        + (c.getDescripcionEspacial().isEmpty() ? "" : " — " + c.getDescripcionEspacial()),
                "Compatibilidad temporal y espacial entre los eventos indicados. El mapa contiene sólo los eventos persistentes de la coincidencia y no construye un recorrido."
        );
        solicitud.setDesde(c.getMomentoInicial());
        // The end of the period is the later of the two event moments. For example, with A at
        // 10:00 and B at 10:20 the end is 10:20. If A is null, B is used even when B is also null.
        LocalDateTime fin = c.getMomentoA();
        if (fin == null || (c.getMomentoB() != null && c.getMomentoB().isAfter(fin))) {
            fin = c.getMomentoB();
        }
        solicitud.setHasta(fin);
        // The legacy path identifies evidence by event ids rather than by references.
        solicitud.agregarIdEvento(c.getIdEventoA());
        solicitud.agregarIdEvento(c.getIdEventoB());
        seleccionCartograficaActual = solicitud;
        actualizarDetalleCoincidencia(c);
        actualizarEstadoAccionesCartograficas();
    }

    private void seleccionarAlternanciaActual() {
        seleccionCartograficaActual = null;

        // This branch requires both the unified result and its temporal cross-activity. If either
        // is missing, the legacy alternances are used.
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getActividadTemporalCruzada() != null) {
            int fila = filaModeloSeleccionada(tablaAlternancias);
            List<ResultadoAlternanciaTemporalUnificada> alternancias =
                    ultimoResultadoUnificado.getActividadTemporalCruzada().getAlternancias();

            if (fila < 0 || fila >= alternancias.size()) {
                limpiarDetalleAlternancia();
                actualizarEstadoAccionesCartograficas();
                return;
            }

            ResultadoAlternanciaTemporalUnificada a = alternancias.get(fila);
            // The "UNI-ALT:" prefix keeps unified identifiers apart from the legacy "ALT:"
            // identifiers built below.
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    "UNI-ALT:" + a.getPatronVisible(),
                    a.getPatronVisible(),
                    "Alternancia temporal",
                    "Patrón A→B→A observado en " + a.getContexto() + ". Describe secuencia temporal, no identidad física de uso."
            );
            solicitud.setDesde(a.getPrimera());
            solicitud.setHasta(a.getUltima());
            // El patrón A→B→A también se origina sobre una consulta analítica
            // completa; la evidencia mostrada continúa siendo muestra.
            ConsultaReferenciasContextualesAnaliticas consultaAlternancia =
                    ContextoConsultaReferenciasResultadoAnalitico.obtener(a);
            if (consultaAlternancia != null) ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaAlternancia);
            solicitud.agregarReferencias(a.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud;

            if (lblDetalleAlternancia != null) {
                // The icon is cleared so that only the HTML text is shown in the label.
                lblDetalleAlternancia.setIcon(null);
                lblDetalleAlternancia.setText("<html><div style='text-align:center'>"
                        + "<b>Patrón temporal recurrente " + escaparHtml(a.getPatronVisible()) + "</b><br><br>"
                        + "Fuente/contexto: <b>" + escaparHtml(a.getContexto()) + "</b><br>"
                        + "Repeticiones: <b>" + a.getOcurrencias() + "</b><br>"
                        + "Duración media A→B→A: <b>"
                        + escaparHtml(formatearDuracion(Math.round(a.getDuracionMediaSegundos()))) + "</b><br>"
                        + "Primera: <b>" + escaparHtml(fecha(a.getPrimera()))
                        + "</b> · Última: <b>" + escaparHtml(fecha(a.getUltima())) + "</b><br><br>"
                        + "<i>8C3 describe la secuencia temporal dentro de la misma fuente. La compatibilidad espacial se presenta por separado en Coincidencias cuando existe información geográfica suficiente.</i>"
                        + "</div></html>");
            }
            actualizarEstadoAccionesCartograficas();
            return;
        }

        if (ultimoResultado == null || ultimoResultado.getActividadCruzada() == null) {
            limpiarDetalleAlternancia();
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int fila = filaModeloSeleccionada(tablaAlternancias);
        List<ResultadoAlternanciaAnalitica> alternancias =
                ultimoResultado.getActividadCruzada().getAlternancias();
        if (fila < 0 || fila >= alternancias.size()) {
            limpiarDetalleAlternancia();
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoAlternanciaAnalitica a = alternancias.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                "ALT:" + a.getIdEntidadExterior() + ">" + a.getIdEntidadIntermedia() + ">" + a.getIdEntidadExterior(),
                a.getEntidadesVisible(),
                "Actividad alternada recurrente A→B→A",
                "Se detectaron " + a.getOcurrencias() + " repeticiones del patrón " + a.getPatronVisible()
                        + ". La duración media informada corresponde al patrón completo A→B→A."
        );
        // The event ids must be added before the period is completed, because
        // completarPeriodoDesdeEventos works from the events already in the request.
        solicitud.agregarIdsEventos(a.getIdsEventos());
        completarPeriodoDesdeEventos(solicitud);
        seleccionCartograficaActual = solicitud;
        actualizarDetalleAlternancia(a);
        actualizarEstadoAccionesCartograficas();
    }

    private void seleccionarHallazgoActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getSintesis() != null) {
            int fila = filaModeloSeleccionada(tablaHallazgos);
            List<ResultadoHallazgoUnificado> hallazgos =
                    ultimoResultadoUnificado.getSintesis().getHallazgos();
            // Hallazgos have no detail label here. An invalid row only clears the selection and
            // refreshes the actions.
            if (fila < 0 || fila >= hallazgos.size()) {
                actualizarEstadoAccionesCartograficas();
                return;
            }
            ResultadoHallazgoUnificado h = hallazgos.get(fila);
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    h.getId(), h.getEntidades(), h.getCategoria() + " · " + h.getTipo(), h.getDescripcion());
            solicitud.setDesde(h.getPrimera());
            solicitud.setHasta(h.getUltima());
            // El hallazgo conserva la consulta que lo originó. Así VER REFERENCIAS
            // funciona también cuando la selección proviene de la síntesis unificada.
            ConsultaReferenciasContextualesAnaliticas consultaHallazgo =
                    ContextoConsultaReferenciasHallazgo.obtener(h);
            // The presentation is overridden so that VER REFERENCIAS titles the full universe with
            // this finding's id, category and type.
            if (consultaHallazgo != null) {
                ContextoConsultaReferenciasSolicitud.asociar(solicitud,
                        consultaHallazgo.conPresentacion("HALLAZGO " + h.getId() + " · "
                                + h.getCategoria() + " · " + h.getTipo(),
                                h.getCriterios().isEmpty() ? h.getDescripcion()
                                        : h.getCriterios()));
            }
            solicitud.agregarReferencias(h.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud;
            actualizarEstadoAccionesCartograficas();
            return;
        }
        if (ultimoResultado == null || ultimoResultado.getHallazgos() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }

        int fila = filaModeloSeleccionada(tablaHallazgos);
        List<ResultadoHallazgoAnalitico> hallazgos =
                ultimoResultado.getHallazgos().getHallazgos();

        if (fila < 0 || fila >= hallazgos.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }

        ResultadoHallazgoAnalitico h = hallazgos.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                h.getTipoFiguraSugerida(),
                h.getIdHallazgo(),
                h.getEntidades(),
                h.getCriterio(),
                h.getDescripcion()
        );
        solicitud.setDesde(h.getDesde());
        solicitud.setHasta(h.getHasta());
        // Legacy findings carry event ids and a suggested figure type instead of sample
        // references.
        solicitud.agregarIdsEventos(h.getIdsEventos());
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
    }

    private void seleccionarCronologiaActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getSintesis() != null) {
            int fila = filaModeloSeleccionada(tablaCronologia);
            List<RegistroCronologiaUnificada> registros =
                    ultimoResultadoUnificado.getSintesis().getCronologia();
            if (fila < 0 || fila >= registros.size()) {
                actualizarEstadoAccionesCartograficas();
                return;
            }
            RegistroCronologiaUnificada r = registros.get(fila);
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    r.getId(), r.getEntidades(), r.getTipo(), r.getObservacion());
            // The period runs from the record's moment to its end, as stored in the record.
            solicitud.setDesde(r.getMomento());
            solicitud.setHasta(r.getHasta());
            // La cronología detallada también guarda el universo de referencias
            // que originó su registro, usando como clave el ID del hallazgo
            // unificado homónimo cuando exista.
            ResultadoHallazgoUnificado hallazgoCronologia =
                    buscarHallazgoUnificadoPorId(r.getId());
            if (hallazgoCronologia != null) {
                ConsultaReferenciasContextualesAnaliticas consultaCronologia =
                        ContextoConsultaReferenciasHallazgo.obtener(hallazgoCronologia);
                if (consultaCronologia != null) {
                    ContextoConsultaReferenciasSolicitud.asociar(
                            solicitud,
                            consultaCronologia.conPresentacion("CRONOLOGÍA " + r.getId()
                                    + " · " + r.getTipo(),
                                    "Referencias completas que fundamentan el registro "
                                    + r.getId() + " de la cronología analítica."));
                }
            }
            solicitud.agregarReferencias(r.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud;
            actualizarEstadoAccionesCartograficas();
            return;
        }
        if (ultimoResultado == null || ultimoResultado.getCronologia() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }

        int fila = filaModeloSeleccionada(tablaCronologia);
        List<RegistroCronologiaAnalitica> registros =
                ultimoResultado.getCronologia().getRegistros();

        if (fila < 0 || fila >= registros.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }

        RegistroCronologiaAnalitica r = registros.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                r.getReferenciasVisible(),
                r.getEntidades(),
                r.getTipoEvento(),
                r.getObservacion()
        );
        solicitud.setDesde(r.getMomento());
        solicitud.setHasta(r.getHasta());
        solicitud.agregarIdsEventos(r.getIdsEventos());
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
    }

    /**
     * Busca en la síntesis unificada el hallazgo cuyo ID coincide con el dado,
     * ignorando espacios y mayúsculas, para que VER REFERENCIAS reutilice el
     * universo completo de esa misma inferencia.
     */
    private ResultadoHallazgoUnificado buscarHallazgoUnificadoPorId(String id) {
        // A missing id, result or synthesis means no lookup is possible, and null is returned.
        if (id == null || ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getSintesis() == null) {
            return null;
        }

        // Surrounding spaces and letter case are ignored, so " h-01 " matches "H-01".
        String buscado = id.trim();
        // A blank id returns null, so it cannot match a finding whose own id is blank.
        if (buscado.isEmpty()) {
            return null;
        }

        for (ResultadoHallazgoUnificado h
                : ultimoResultadoUnificado.getSintesis().getHallazgos()) {
            // Null findings and findings without an id are skipped rather than failing the search.
            // The first match in synthesis order wins.
            if (h != null && h.getId() != null
                    && buscado.equalsIgnoreCase(h.getId().trim())) {
                return h;
            }
        }
        return null;
    }
}
