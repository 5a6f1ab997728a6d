package Controladores;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Modelo.EventoCelda;
import Servicios.ContextoSegmentacionRecorridoAnalitico;
import Servicios.ContextoTipoMapaReferenciasAnaliticas;
import Servicios.ServicioMapaAnalitico;
import Servicios.ServicioMapaAnaliticoUnificado;

import Vista_Previa.map.MapaPreviewPanel;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;

import org.jxmapviewer.viewer.GeoPosition;

public class ControladorAnalisis {
    private final JTabbedPane tabVistas;
    private final JTabbedPane tabZonas;
    private final JLabel lblEstadoFiltros;
    private final JEditorPane lblDetalleCoincidencia;
    private final JLabel lblDetalleAlternancia;
    private final MapaPreviewPanel mapaCoincidencia;
    private JTable tablaViajesCoincidentesVisual;
    private JTable tablaPatronesViajesCoincidentesVisual;
    private JTable tablaOcurrenciasPatronViajesCoincidentesVisual;
    private JTable tablaGruposViajesCoincidentesVisual;
    private final JTable tablaViajes;
    private final JTable tablaMovilidad;
    private final JTable tablaAlternancias;
    private final AccionesAnalisisMapa accionesMapa;
    private final ServicioMapaAnalitico servicioMapaAnalitico;
    private final ServicioMapaAnaliticoUnificado servicioMapaAnaliticoUnificado;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapaUnificado;
    private long revisionMapaUnificado;
    private boolean limpiandoSeleccionEspacialPorCambioVista;

    private void actualizarDetalleCoincidencia(ResultadoCoincidenciaAnalitica c) {
        if (lblDetalleCoincidencia == null || c == null) {
            return;
        }
        EventoAnalitico eventoA = buscarEventoAnalitico(c.getIdEventoA());
        EventoAnalitico eventoB = buscarEventoAnalitico(c.getIdEventoB());
        String ubicacionA = ubicacionEvento(eventoA);
        String ubicacionB = ubicacionEvento(eventoB);
        // Shows 0 when there is no analysis result yet.
        int ventanaConfigurada = ultimoResultado == null ? 0 : ultimoResultado.getConfiguracion().getVentanaTemporalMinutos();
        lblDetalleCoincidencia.setText("<html>"
                + "<b>" + escaparHtml(c.getIdCoincidencia()) + " · " + escaparHtml(c.getEntidadesVisible()) + "</b><br><br>"
                + "<b>Evento A:</b> " + valorEvento(c.getIdEventoA()) + " · " + escaparHtml(fecha(c.getMomentoA())) + "<br>"
                + escaparHtml(ubicacionA) + "<br><br>"
                + "<b>Evento B:</b> " + valorEvento(c.getIdEventoB()) + " · " + escaparHtml(fecha(c.getMomentoB())) + "<br>"
                + escaparHtml(ubicacionB) + "<br><br>"
                + "<b>Diferencia temporal:</b> " + escaparHtml(formatearDuracion(c.getDiferenciaSegundos()))
                + " (máximo configurado: " + ventanaConfigurada + " min)<br>"
                + "<b>Criterio espacial:</b> " + escaparHtml(c.getCriterioEspacial().getTextoVisible()) + "<br>"
                + escaparHtml(c.getDescripcionEspacial()) + "<br><br>"
                + "<i>La coincidencia indica compatibilidad temporal y espacial; no demuestra presencia física conjunta en un punto exacto.</i>"
                + "</html>");
        // The text detail above is still updated when there is no map or no result to highlight.
        if (mapaCoincidencia == null || ultimoResultado == null) {
            return;
        }
        // A set keeps A before B and avoids a duplicate when both ids are the same event.
        LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
        if (c.getIdEventoA() != null) {
            ids.add(c.getIdEventoA());
        }
        if (c.getIdEventoB() != null) {
            ids.add(c.getIdEventoB());
        }
        servicioMapaAnalitico.actualizarEventosSeleccionados(mapaCoincidencia, ultimoResultado, ids);
    }

    private void limpiarDetalleCoincidencia() {
        if (lblDetalleCoincidencia != null) {
            lblDetalleCoincidencia.setText("<html><b>Seleccione una coincidencia</b><br>Se mostrarán los eventos, la diferencia temporal y las celdas involucradas.</html>");
        }
        if (mapaCoincidencia != null) {
            mapaCoincidencia.limpiar();
        }
    }

    private void actualizarDetalleAlternanciaSeleccionada() {
        if (ultimoResultado == null) {
            return;
        }
        int fila = filaModeloSeleccionada(tablaAlternancias);
        List<ResultadoAlternanciaAnalitica> alternancias = ultimoResultado.getActividadCruzada().getAlternancias();
        // The range check covers a selection left over from a table whose model no longer matches
        // the latest result.
        if (fila >= 0 && fila < alternancias.size()) {
            actualizarDetalleAlternancia(alternancias.get(fila));
        }
    }

    private void actualizarDetalleAlternancia(ResultadoAlternanciaAnalitica alternancia) {
        if (lblDetalleAlternancia == null || alternancia == null || ultimoResultado == null) {
            return;
        }
        // The text is cleared so the label shows only the generated chart.
        lblDetalleAlternancia.setText("");
        lblDetalleAlternancia.setIcon(GeneradorGraficosAnalisis.generarDetalleAlternancia(
                alternancia,
                ultimoResultado.getConfiguracion().getVentanaTemporalMinutos(),
                anchoGrafico(lblDetalleAlternancia, 1080),
                Math.max(190, lblDetalleAlternancia.getHeight() - 8)));
        lblDetalleAlternancia.setToolTipText("Duración media A→B→A: "
                + formatearDuracion(Math.round(alternancia.getVentanaMediaSegundos()))
                + ". Cada salto A→B y B→A debe estar dentro de la ventana temporal configurada.");
    }

    private void limpiarDetalleAlternancia() {
        if (lblDetalleAlternancia != null) {
            lblDetalleAlternancia.setIcon(null);
            lblDetalleAlternancia.setText("Seleccione un patrón de actividad alternada para interpretarlo visualmente.");
        }
    }

    private EventoAnalitico buscarEventoAnalitico(Integer idEvento) {
        if (ultimoResultado == null || idEvento == null) {
            return null;
        }
        // Returns the first event with a matching id, or null when there is none.
        for (EventoAnalitico evento : ultimoResultado.getEventos()) {
            if (evento != null && evento.getEvento() != null
                    && evento.getEvento().getIdEvento() != null
                    && idEvento.equals(evento.getEvento().getIdEvento())) {
                return evento;
            }
        }
        return null;
    }

    private String ubicacionEvento(EventoAnalitico analitico) {
        if (analitico == null || analitico.getEvento() == null) {
            return "Sin información espacial disponible";
        }
        EventoCelda e = analitico.getEvento();
        // Parts are trimmed and blank ones omitted. Separators are " · " after the cell and ", "
        // before the province.
        String celda = e.getIdCelda() == null ? "" : e.getIdCelda().trim();
        String localidad = e.getLocalidad() == null ? "" : e.getLocalidad().trim();
        String provincia = e.getProvincia() == null ? "" : e.getProvincia().trim();
        StringBuilder sb = new StringBuilder();
        if (!celda.isEmpty()) {
            sb.append("Celda ").append(celda);
        }
        if (!localidad.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(localidad);
        }
        if (!provincia.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(provincia);
        }
        return sb.length() == 0 ? "Sin información espacial disponible" : sb.toString();
    }

    private String valorEvento(Integer idEvento) {
        // Null and non-positive ids are shown as a dash.
        return idEvento == null || idEvento <= 0 ? "—" : String.valueOf(idEvento);
    }

    private String escaparHtml(String valor) {
        if (valor == null) {
            return "";
        }
        // The ampersand is replaced first; otherwise the "&" in "&lt;" and "&gt;" would be escaped
        // again.
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private SolicitudEvidenciaCartograficaAnalitica nuevaSolicitud(
            TipoEvidenciaCartograficaAnalitica tipo,
            String referencia,
            String entidades,
            String criterio,
            String descripcion) {
        SolicitudEvidenciaCartograficaAnalitica s = new SolicitudEvidenciaCartograficaAnalitica();
        s.setTipo(tipo);
        s.setReferenciaOrigen(referencia);
        s.setEntidades(entidades);
        s.setCriterio(criterio);
        s.setDescripcion(descripcion);
        return s;
    }

    /**
     * The period runs from the earliest to the latest inicioTemporal among the request's events.
     * Both ends stay null if no event matches or none has a time. getIdsEventos must not be null.
     */
    private void completarPeriodoDesdeEventos(SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (ultimoResultado == null || solicitud == null) {
            return;
        }
        LocalDateTime desde = null;
        LocalDateTime hasta = null;
        Set<Integer> ids = solicitud.getIdsEventos();
        for (EventoAnalitico e : ultimoResultado.getEventos()) {
            Integer id = e.getEvento() == null ? null : e.getEvento().getIdEvento();
            if (id == null || !ids.contains(id) || e.getInicioTemporal() == null) {
                continue;
            }
            LocalDateTime momento = e.getInicioTemporal();
            if (desde == null || momento.isBefore(desde)) {
                desde = momento;
            }
            if (hasta == null || momento.isAfter(hasta)) {
                hasta = momento;
            }
        }
        solicitud.setDesde(desde);
        solicitud.setHasta(hasta);
    }

    private String etiquetasEntidadesAnalizadas() {
        if (ultimoResultado == null || ultimoResultado.getEntidades().isEmpty()) {
            return "—";
        }
        StringBuilder sb = new StringBuilder();
        for (EntidadAnalitica e : ultimoResultado.getEntidades()) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(e.getEtiquetaVisible());
        }
        return sb.toString();
    }

    private int filaModeloSeleccionada(JTable tabla) {
        int filaVista = tabla.getSelectedRow();
        // The table must not be null. The view index is converted because a sorted or filtered
        // table orders rows differently from the result list.
        return filaVista < 0 ? -1 : tabla.convertRowIndexToModel(filaVista);
    }

    private List<Integer> filasModeloSeleccionadas(JTable tabla) {
        ArrayList<Integer> filas = new ArrayList<Integer>();
        if (tabla == null) {
            return filas;
        }
        int[] seleccionadas = tabla.getSelectedRows();
        if (seleccionadas == null || seleccionadas.length == 0) {
            return filas;
        }
        for (int filaVista : seleccionadas) {
            if (filaVista >= 0) {
                filas.add(Integer.valueOf(tabla.convertRowIndexToModel(filaVista)));
            }
        }
        // Model indices are returned in ascending order, whatever the table's current view sort.
        Collections.sort(filas);
        return filas;
    }

    private String resumirEntidades(Set<String> entidades, int maximo) {
        if (entidades == null || entidades.isEmpty()) {
            return "—";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String entidad : entidades) {
            if (entidad == null || entidad.trim().isEmpty()) {
                continue;
            }
            if (i > 0) {
                sb.append(" | ");
            }
            sb.append(entidad.trim());
            i++;
            if (i >= maximo) {
                break;
            }
        }
        // The remainder counts every entry not shown, including skipped blank ones. For example, 5
        // entries with maximo 3 give "a | b | c | +2 más". With maximo of 0 or less, one entity is
        // still shown before the loop stops.
        int restantes = entidades.size() - i;
        if (restantes > 0) {
            sb.append(" | +").append(restantes).append(" más");
        }
        return sb.length() == 0 ? "—" : sb.toString();
    }

    private void presentarMapaUnificadoAsincrono(
            MapaPreviewPanel mapa,
            SolicitudEvidenciaCartograficaAnalitica solicitud,
            boolean mostrarRecorrido) {
        // By default the map is framed again rather than keeping the previous zoom.
        presentarMapaUnificadoAsincrono(mapa, solicitud, mostrarRecorrido, false);
    }

    private void presentarMapaUnificadoAsincrono(
            MapaPreviewPanel mapa,
            SolicitudEvidenciaCartograficaAnalitica solicitud,
            boolean mostrarRecorrido,
            boolean conservarZoom) {
        // Clears the map when there is nothing to show, so a previous selection does not remain
        // visible.
        if (mapa == null || solicitud == null || !solicitud.tieneReferencias()) {
            if (mapa != null) {
                mapa.limpiar();
            }
            return;
        }
        // The references are copied into a new list, so the event-id fallback below never adds
        // entries to the request's own list.
        List<ReferenciaRegistroAnalitico> referencias = new ArrayList<ReferenciaRegistroAnalitico>(solicitud.getReferenciasRegistros());
        // When there are no record references, one reference is built per positive event id. Null
        // and non-positive ids are skipped, so this can still end up empty.
        if (referencias.isEmpty()) {
            for (Integer id : solicitud.getIdsEventos()) {
                if (id != null && id > 0) {
                    ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
                    ref.setIdEvento(id.longValue());
                    referencias.add(ref);
                }
            }
        }
        if (referencias.isEmpty()) {
            mapa.limpiar();
            return;
        }
        // Each call takes a new revision number, and done() drops any result whose revision is no
        // longer the latest. A worker that finishes after a newer request therefore never paints
        // over the newer map, even if cancel() came too late to stop it.
        final long revision = ++revisionMapaUnificado;
        if (tareaMapaUnificado != null && !tareaMapaUnificado.isDone()) {
            tareaMapaUnificado.cancel(true);
        }
        // Kilometres are the default when there is no unified result or no configuration.
        final boolean radioEnKilometros = ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getConfiguracion() == null
                || ultimoResultadoUnificado.getConfiguracion().isRadioEnKilometros();
        // The zoom is read before limpiar(), so it reflects the view the user had before this
        // request.
        final int zoomAnterior = mapa.getZoomActual();
        mapa.limpiar();
        tareaMapaUnificado = new SwingWorker<ResultadoResolucionCartograficaAnalitica, Void>() {
            @Override
            protected ResultadoResolucionCartograficaAnalitica doInBackground() {
                return servicioMapaAnaliticoUnificado.resolver(referencias, radioEnKilometros);
            }

            @Override
            protected void done() {
                // done() runs on the Swing event thread, so this revision check reads the same
                // field that new requests increment.
                if (isCancelled() || revision != revisionMapaUnificado) {
                    return;
                }
                try {
                    ResultadoResolucionCartograficaAnalitica r = get();
                    // Segmentation is transferred before the geography check, so it reaches the
                    // result even when nothing can be drawn.
                    ContextoSegmentacionRecorridoAnalitico.transferir(solicitud, r);
                    if (r == null || !r.tieneGeografia()) {
                        mapa.limpiar();
                        lblEstadoFiltros.setText("No aplicable / sin información geográfica suficiente para la selección realizada. El hallazgo permanece disponible en sus demás vistas.");
                        return;
                    }
                    servicioMapaAnaliticoUnificado.presentar(mapa, r, mostrarRecorrido);
                    if (conservarZoom) {
                        // The centre chosen by presentar is kept, but the user's previous zoom
                        // level is restored.
                        GeoPosition centroSeleccionado = mapa.getCentroActual();
                        mapa.aplicarVista(centroSeleccionado, zoomAnterior);
                    }
                } catch (CancellationException canceled) {
                    // Reemplazo intencional por una vista o selección nueva.
                } catch (Exception ex) {
                    mapa.limpiar();
                    lblEstadoFiltros.setText("No se pudo representar la información seleccionada en el mapa integrado: "
                            + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
                }
            }
        };
        tareaMapaUnificado.execute();
    }

    private void verEventosSeleccionados() {
        // Profile selections are synchronised first, so seleccionCartograficaActual reflects the
        // active profile view.
        if ("PERFILES".equalsIgnoreCase(tituloSeleccionado(tabVistas))) {
            sincronizarSeleccionPerfilesConVistaActiva();
        }
        if (accionesMapa == null || seleccionCartograficaActual == null) {
            return;
        }
        ConsultaReferenciasContextualesAnaliticas consultaExhaustiva =
                ContextoConsultaReferenciasSolicitud.obtener(seleccionCartograficaActual);
        if (consultaExhaustiva != null) {
            String referenciaNexo = seleccionCartograficaActual.getReferenciaOrigen();
            if (referenciaNexo != null && referenciaNexo.startsWith("UNI-NEXO:")) {
                Object[] opciones = {"Fundamentos del nexo", "Universo de ambas entidades", "Cancelar"};
                int opcion = JOptionPane.showOptionDialog(
                        null,
                        "Fundamentos del nexo: registros que sustentan los indicadores calculados.\n"
                                + "Universo de ambas entidades: todos los registros asociados al par, aunque no prueben la relación.",
                        "BELDELOR · Alcance de las referencias del nexo",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        opciones,
                        opciones[0]);
                // Option 0 maps to YES_OPTION and option 1 to NO_OPTION. "Cancelar" (index 2) and
                // closing the dialog (CLOSED_OPTION, -1) both abort without opening anything.
                if (opcion != JOptionPane.YES_OPTION && opcion != JOptionPane.NO_OPTION) {
                    return;
                }
                if (opcion == JOptionPane.NO_OPTION) {
                    ConsultaReferenciasContextualesAnaliticas universoNexo = null;
                    if (ultimoResultadoUnificado != null
                            && ultimoResultadoUnificado.getRedMultirrelacional() != null) {
                        for (ResultadoNexoMultirrelacionalUnificado nexo : ultimoResultadoUnificado.getRedMultirrelacional().getNexos()) {
                            // The nexus is found by rebuilding its origin key as "UNI-NEXO:" +
                            // claveA + ":" + claveB. This must match exactly how the selection's
                            // reference was built, or the universe query cannot be recovered.
                            if (nexo != null && ("UNI-NEXO:" + nexo.getClaveA() + ":" + nexo.getClaveB())
                                    .equals(referenciaNexo)) {
                                universoNexo = ConsultaReferenciasContextualesAnaliticas.entidadesPeriodo(
                                        "Universo documental · " + nexo.getEntidadA()
                                                + " / " + nexo.getEntidadB(),
                                        "TODAS las observaciones del par en el análisis. No representan por sí mismas coincidencias ni pruebas de los indicadores del nexo.",
                                        nexo.getClaveA() + "|" + nexo.getClaveB(), null, null);
                                break;
                            }
                        }
                    }
                    if (universoNexo == null) {
                        if (lblEstadoFiltros != null) {
                            lblEstadoFiltros.setText("No se pudo recuperar el par de entidades de la selección vigente.");
                        }
                        return;
                    }
                    consultaExhaustiva = universoNexo;
                }
            }
            // The map type and route segmentation are attached to the query before it is handed to
            // accionesMapa, so the references view receives them together.
            ContextoTipoMapaReferenciasAnaliticas.asociar(
                    consultaExhaustiva, seleccionCartograficaActual.getTipo());
            ContextoSegmentacionRecorridoAnalitico.transferir(
                    seleccionCartograficaActual, consultaExhaustiva);
            accionesMapa.verConsultaReferencias(consultaExhaustiva);
            return;
        }
        // Temporal results (prefixes CTU-, UNI-SUC:, UNI-ALT:) must arrive through a contextual
        // query. Without one, they are refused rather than shown with partial references.
        if (requiereConsultaTemporalExhaustiva(seleccionCartograficaActual)) {
            if (lblEstadoFiltros != null) {
                lblEstadoFiltros.setText("No se abrió VER REFERENCIAS: el resultado temporal seleccionado no conserva "
                        + "su criterio exhaustivo. Vuelva a ejecutar el análisis con la versión actual para reconstruir "
                        + "todas las referencias fuente.");
            }
            return;
        }
        // Record references take precedence. Plain event ids are used only when there are none.
        if (!seleccionCartograficaActual.getReferenciasRegistros().isEmpty()) {
            accionesMapa.verReferencias(seleccionCartograficaActual.getReferenciasRegistros());
            return;
        }
        if (seleccionCartograficaActual.tieneEventos()) {
            accionesMapa.verEventos(seleccionCartograficaActual.getIdsEventos());
        }
    }

    private boolean requiereConsultaTemporalExhaustiva(SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (solicitud == null) {
            return false;
        }
        // The prefix test is case-insensitive and ignores surrounding spaces. A null origin is
        // treated as an empty string and never matches.
        String referencia = solicitud.getReferenciaOrigen() == null
                ? "" : solicitud.getReferenciaOrigen().trim().toUpperCase(Locale.ROOT);
        return referencia.startsWith("CTU-") || referencia.startsWith("UNI-SUC:")
                || referencia.startsWith("UNI-ALT:");
    }

    private void verSeleccionEnMapa() {
        if (accionesMapa == null || seleccionCartograficaActual == null || !seleccionCartograficaActual.tieneReferencias()) {
            return;
        }
        SolicitudEvidenciaCartograficaAnalitica solicitud = seleccionCartograficaActual;
        accionesMapa.verEnMapa(solicitud);
        limpiarSeleccionViajeDespuesDeAbrirMapa();
    }

    private void limpiarSeleccionViajeDespuesDeAbrirMapa() {
        String vista = tituloSeleccionado(tabZonas);
        boolean corresponde = "Viajes".equals(vista)
                || "Viajes coincidentes".equals(vista)
                || "Patrones coincidentes".equals(vista)
                || "Grupos coincidentes".equals(vista)
                || "Transiciones".equals(vista);
        if (!corresponde) {
            return;
        }
        // The flag stays true only while selections are cleared, so selection listeners can tell
        // this clearing apart from a user action. The finally block resets it even if a listener
        // throws.
        limpiandoSeleccionEspacialPorCambioVista = true;
        try {
            if ("Viajes".equals(vista) && tablaViajes != null) {
                tablaViajes.clearSelection();
            } else if ("Viajes coincidentes".equals(vista) && tablaViajesCoincidentesVisual != null) {
                tablaViajesCoincidentesVisual.clearSelection();
            } else if ("Patrones coincidentes".equals(vista)) {
                // Occurrences are cleared before patterns.
                if (tablaOcurrenciasPatronViajesCoincidentesVisual != null) {
                    tablaOcurrenciasPatronViajesCoincidentesVisual.clearSelection();
                }
                if (tablaPatronesViajesCoincidentesVisual != null) {
                    tablaPatronesViajesCoincidentesVisual.clearSelection();
                }
            } else if ("Grupos coincidentes".equals(vista) && tablaGruposViajesCoincidentesVisual != null) {
                tablaGruposViajesCoincidentesVisual.clearSelection();
            } else if ("Transiciones".equals(vista) && tablaMovilidad != null) {
                tablaMovilidad.clearSelection();
            }
        } finally {
            limpiandoSeleccionEspacialPorCambioVista = false;
        }
        // The selection is dropped only after the tables are cleared, and only for the listed
        // views. Any other tab keeps its selection after the map opens.
        seleccionCartograficaActual = null;
        actualizarEstadoAccionesCartograficas();
    }
}
