package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Modelo.Analisis.UniversoDatosAnalisis;
import Servicios.ServicioReferenciasContextualesAnaliticas;
import VeldaVik.view.PanelTimelineIntegralAnalisis;

import Vista_Previa.map.MapaPreviewPanel;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Holds the analysis view controls and the results currently shown. Each background task has a
 * revision counter, so only the latest request may update the interface.
 */
public class ControladorAnalisis {
    private final JButton btnGenerarPaquete;
    private final JComboBox<String> cmbUniversoDatos;
    private final JComboBox<String> cmbRepresentacion;
    private final JList<String> listaAbonados;
    private final JList<String> listaFuentesOtras;
    private final JTextField txtDesde;
    private final JTextField txtHasta;
    private final JTextField txtVentana;
    private final JTextField txtRecurrencia;
    private final JLabel lblContexto;
    private final JLabel lblEstadoFiltros;
    private final JLabel lblResumen;
    private final JLabel lblTemporal;
    private final JLabel lblRedRelaciones;
    private final MapaPreviewPanel mapaAnalitico;
    private JLabel lblGraficoContactosVisual;
    private JLabel lblGraficoGprsVisual;
    private JLabel lblGraficoTecnicaVisual;
    private JTable tablaViajesCoincidentesVisual;
    private JButton btnRecalcularViajesCoincidentesVisual;
    private JLabel lblEstadoViajesCoincidentesVisual;
    private JTable tablaPatronesViajesCoincidentesVisual;
    private JTable tablaOcurrenciasPatronViajesCoincidentesVisual;
    private JLabel lblEstadoPatronesViajesCoincidentesVisual;
    private JTable tablaGruposViajesCoincidentesVisual;
    private JLabel lblEstadoGruposViajesCoincidentesVisual;
    private final JTable tablaContactos;
    private final JTable tablaRelacionesDirectas;
    private final JTable tablaContactosComunes;
    private final JTable tablaContactosExclusivos;
    private final JTable tablaNexos;
    private final JTable tablaGeografia;
    private final JTable tablaViajes;
    private final JTable tablaMovilidad;
    private final JTable tablaClusters;
    private final JTable tablaGprs;
    private final JTable tablaComparativo;
    private final PanelTimelineIntegralAnalisis panelTimelineIntegral;
    private final JTable tablaSucesiones;
    private final JTable tablaCoincidencias;
    private final JTable tablaAlternancias;
    private final JTable tablaHallazgos;
    private final JTable tablaCronologia;
    private final AccionesAnalisisMapa accionesMapa;
    private List<ResultadoViajeUnificado> viajesMovilidadUnificadosMostrados;
    private List<ResultadoCoincidenciaViajeAnalitico> viajesCoincidentesMostrados;
    private ResultadoViajesCoincidentesAnalitico ultimoResultadoViajesCoincidentesVisual;
    private List<ResultadoPatronViajesCoincidentesAnalitico> patronesViajesCoincidentesMostrados;
    private List<ResultadoCoincidenciaViajeAnalitico> ocurrenciasPatronViajesCoincidentesMostradas;
    private List<ResultadoGrupoViajesCoincidentesAnalitico> gruposViajesCoincidentesMostrados = new ArrayList<>();
    private boolean viajesCoincidentesVistaAcotada;
    private List<ResultadoTransicionMovilidadUnificada> transicionesMovilidadUnificadasMostradas;
    private List<Object> coincidenciasUnificadasMostradas;
    private List<Object> clustersUnificadosMostrados;
    private List<Object> hallazgosUnificadosMostrados;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private List<EntidadAnalitica> entidadesDisponibles;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    /**
     * Each worker is paired with a revision counter below. A worker applies its result only if the
     * counter still holds the value it captured at start.
     */
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapaUnificado;
    private SwingWorker<Set<Integer>, Void> tareaSincronizacionTimeline;
    private SwingWorker<ResultadoViajesCoincidentesAnalitico, Void> tareaViajesCoincidentes;
    private long revisionViajesCoincidentes;
    private long revisionMapaUnificado;
    private long revisionSincronizacionTimeline;
    private boolean actualizandoControlesInternamente;

    /**
     * A null selection, or no computed result yet, clears any timeline selection instead of
     * building a query.
     */
    private void seleccionarIntervaloTimeline(PanelTimelineIntegralAnalisis.SeleccionTimeline seleccion) {
        if (seleccion == null || ultimoResultadoUnificado == null) {
            limpiarSeleccionTimeline();
            return;
        }
        String clavePerfil = clavePerfilTimeline(seleccion);
        Long idFuenteOtra = idFuenteTimeline(seleccion.getClaveEntidad());
        ConsultaReferenciasContextualesAnaliticas consulta = ConsultaReferenciasContextualesAnaliticas.timelineIntervaloExacto(
                "Intervalo temporal · " + seleccion.getEntidadVisible(),
                criterioTimeline(seleccion),
                clavePerfil,
                seleccion.getOrigen(),
                idFuenteOtra,
                seleccion.getDimension(),
                seleccion.getValor(),
                seleccion.getDesde(),
                seleccion.getHasta());
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                consulta.getIdConjuntoVisible(),
                seleccion.getEntidadVisible(),
                consulta.getCriterioVisible(),
                "Intervalo seleccionado en la línea de tiempo integral. "
                        + "VER REFERENCIAS recupera los registros exactos de la Base de Datos Local.");
        // The interval bounds are copied onto the request so map actions see the same range as the
        // query.
        solicitud.setDesde(seleccion.getDesde());
        solicitud.setHasta(seleccion.getHasta());
        // The query is attached before the request is published and the actions are refreshed, so
        // "VER REFERENCIAS" never finds the request without its query.
        ContextoConsultaReferenciasSolicitud.asociar(solicitud, consulta);
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
        sincronizarIntervaloTimelineConTabla(seleccion, consulta, ultimoResultadoUnificado);
    }

    /**
     * Sincroniza un intervalo exacto de la timeline integral con la tabla persistente del abonado.
     */
    private void sincronizarIntervaloTimelineConTabla(
            PanelTimelineIntegralAnalisis.SeleccionTimeline seleccion,
            ConsultaReferenciasContextualesAnaliticas consulta,
            ResultadoAnalisisUnificado resultado) {
        if (seleccion == null || consulta == null || resultado == null || accionesMapa == null) {
            return;
        }
        // Only intervals from the LLAMADAS_SMS_GPRS origin are pushed to the subscriber table.
        // Other origins keep just the cartographic selection.
        if (seleccion.getOrigen() != OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
            return;
        }

        // Bumping the revision before the cancel marks any running worker as stale. Its callback
        // and done() then compare against the new value and drop their results, even if the cancel
        // arrives too late.
        final long revision = ++revisionSincronizacionTimeline;
        if (tareaSincronizacionTimeline != null && !tareaSincronizacionTimeline.isDone()) {
            tareaSincronizacionTimeline.cancel(true);
        }
        tareaSincronizacionTimeline = new SwingWorker<Set<Integer>, Void>() {
            @Override
            protected Set<Integer> doInBackground() {
                // The LinkedHashSet drops repeated event ids and keeps the order in which the walk
                // found them.
                LinkedHashSet<Integer> idsEventos = new LinkedHashSet<>();
                ServicioReferenciasContextualesAnaliticas servicio =
                        new ServicioReferenciasContextualesAnaliticas();
                servicio.recorrer(resultado, consulta, registro -> {
                    // Answers false as soon as this task is cancelled or replaced by a newer
                    // selection, so the walk is not asked to continue for a stale request.
                    if (isCancelled() || revision != revisionSincronizacionTimeline) {
                        return false;
                    }
                    Long idEvento = registro.getIdEvento();
                    // Only ids in 1..Integer.MAX_VALUE are kept, because the set holds ints. A
                    // larger id such as 2147483648 would wrap to a negative number on intValue().
                    if (idEvento != null && idEvento > 0L && idEvento <= Integer.MAX_VALUE) {
                        idsEventos.add(idEvento.intValue());
                    }
                    return !isCancelled() && revision == revisionSincronizacionTimeline;
                });
                return idsEventos;
            }

            @Override
            protected void done() {
                // This runs on the event thread after the worker ends. A newer selection may
                // already have bumped the revision, so stale results never touch the table.
                if (isCancelled() || revision != revisionSincronizacionTimeline) {
                    return;
                }
                try {
                    Set<Integer> idsEventos = get();
                    // An empty or null result leaves the table selection and the status text as
                    // they were.
                    if (idsEventos == null || idsEventos.isEmpty()) {
                        return;
                    }
                    accionesMapa.seleccionarEventosTimeline(seleccion.getClaveEntidad(), idsEventos);
                    if (lblEstadoFiltros != null) {
                        lblEstadoFiltros.setText("Intervalo temporal sincronizado con "
                                + idsEventos.size() + " evento(s) persistente(s) en la tabla del abonado.");
                    }
                } catch (CancellationException ignored) {
                    // La selección cambió antes de localizar eventos.
                } catch (Exception ex) {
                    if (lblEstadoFiltros != null) {
                        // Failures from get() arrive wrapped, so the cause is shown when there is
                        // one. When the message is null, toString() is used instead so the label
                        // never shows "null".
                        Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                        lblEstadoFiltros.setText("No se pudo sincronizar el intervalo temporal con la tabla del abonado: "
                                + (causa.getMessage() == null ? causa.toString() : causa.getMessage()));
                    }
                }
            }
        };
        tareaSincronizacionTimeline.execute();
    }

    private void limpiarSeleccionTimeline() {
        // The revision is bumped even when no task is running, so a worker that just finished
        // still has its done() ignored.
        revisionSincronizacionTimeline++;
        if (tareaSincronizacionTimeline != null && !tareaSincronizacionTimeline.isDone()) {
            tareaSincronizacionTimeline.cancel(true);
        }
        tareaSincronizacionTimeline = null;
        // This literal must stay identical to the description built in
        // seleccionarIntervaloTimeline. Only a selection made from the timeline is dropped here,
        // and selections from other sources survive.
        if (seleccionCartograficaActual != null
                && ("Intervalo seleccionado en la línea de tiempo integral. "
                        + "VER REFERENCIAS recupera los registros exactos de la Base de Datos Local.")
                        .equals(seleccionCartograficaActual.getDescripcion())) {
            seleccionCartograficaActual = null;
            actualizarEstadoAccionesCartograficas();
        }
    }

    /**
     * A "GENERAL:" prefix is matched in any case and cut off, so "general:ABC" gives "ABC". This
     * check runs before the '|' split, so "GENERAL:a|b" gives "a|b". Otherwise the text after the
     * first '|' is used, so "X|ABC" gives "ABC". A missing or trailing '|' falls back to the
     * visible entity name.
     */
    private String clavePerfilTimeline(PanelTimelineIntegralAnalisis.SeleccionTimeline seleccion) {
        String clave = seleccion == null || seleccion.getClaveEntidad() == null
                ? ""
                : seleccion.getClaveEntidad().trim();
        if (clave.toUpperCase(Locale.ROOT).startsWith("GENERAL:")) {
            return clave.substring("GENERAL:".length());
        }
        int separador = clave.indexOf('|');
        if (separador >= 0 && separador + 1 < clave.length()) {
            return clave.substring(separador + 1);
        }
        return seleccion == null ? "" : seleccion.getEntidadVisible();
    }

    /**
     * "OTRA_FUENTE:42|X" gives 42. A missing prefix, a zero or negative number, non-numeric text,
     * or a value too large for a long all give null.
     */
    private Long idFuenteTimeline(String claveEntidad) {
        String clave = claveEntidad == null ? "" : claveEntidad.trim();
        String prefijo = "OTRA_FUENTE:";
        if (!clave.toUpperCase(Locale.ROOT).startsWith(prefijo)) {
            return null;
        }
        String resto = clave.substring(prefijo.length());
        int separador = resto.indexOf('|');
        if (separador >= 0) {
            resto = resto.substring(0, separador);
        }
        try {
            long id = Long.parseLong(resto.trim());
            return id > 0L ? id : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * The caller has already checked that seleccion is not null. A null dimension is described as
     * consolidated activity.
     */
    private String criterioTimeline(PanelTimelineIntegralAnalisis.SeleccionTimeline seleccion) {
        String tipo = seleccion.getDimension() == null
                ? "actividad consolidada"
                : seleccion.getDimension().getTextoVisible() + " = " + seleccion.getValor();
        return "Actividad temporal exacta de " + seleccion.getEntidadVisible()
                + " · " + tipo
                + " · " + seleccion.getDesde() + " -> " + seleccion.getHasta();
    }

    /**
     * Negative input is clamped to 0. 3725 gives "1h 02m 05s", 125 gives "2m 05s", and 7 gives
     * "7s". Locale.ROOT keeps the digits locale-independent.
     */
    private String formatearDuracion(long segundos) {
        long seguro = Math.max(0L, segundos);
        long horas = seguro / 3600L;
        long minutos = (seguro % 3600L) / 60L;
        long resto = seguro % 60L;
        if (horas > 0L) {
            return String.format(Locale.ROOT, "%dh %02dm %02ds", horas, minutos, resto);
        }
        if (minutos > 0L) {
            return String.format(Locale.ROOT, "%dm %02ds", minutos, resto);
        }
        return resto + "s";
    }

    /**
     * Same split without zero padding. 3725 gives "1 h 2 min 5 s".
     */
    private String formatearDuracionLegible(long segundos) {
        long seguro = Math.max(0L, segundos);
        long horas = seguro / 3600L;
        long minutos = (seguro % 3600L) / 60L;
        long resto = seguro % 60L;
        if (horas > 0L) {
            return horas + " h " + minutos + " min " + resto + " s";
        }
        if (minutos > 0L) {
            return minutos + " min " + resto + " s";
        }
        return resto + " s";
    }

    /**
     * Null entries are skipped and do not count toward maximo. Once maximo entries are written,
     * the rest are skipped. If nothing was written, the placeholder text is returned.
     */
    private String referenciasUnificadasVisibles(List<ReferenciaRegistroAnalitico> referencias, int maximo) {
        if (referencias == null || referencias.isEmpty() || maximo <= 0) {
            return "Sin muestra cargada";
        }
        StringBuilder sb = new StringBuilder();
        int usados = 0;
        for (ReferenciaRegistroAnalitico r : referencias) {
            if (r == null || usados >= maximo) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                sb.append("OTRAS fuente #")
                        .append(r.getIdFuenteOtra() == null ? "?" : (Object) r.getIdFuenteOtra())
                        .append(" / registro #")
                        .append(r.getIdRegistroOtraFuente() == null ? "?" : (Object) r.getIdRegistroOtraFuente());
            } else {
                sb.append("GENERAL evento #")
                        .append(r.getIdEvento() == null ? "?" : (Object) r.getIdEvento());
            }
            usados++;
        }
        return sb.length() == 0 ? "Sin muestra cargada" : sb.toString();
    }

    private void agregarMetricaComparativa(DefaultTableModel modelo, String entidad, String metrica,
                                           int valor, int total, String observacion) {
        // A total of zero or less shows a dash instead of dividing by zero. 3 of 8 gives "37.50
        // %", and Locale.ROOT keeps the decimal point.
        String porcentaje = total <= 0 ? "—"
                : String.format(Locale.ROOT, "%.2f %%", valor * 100.0 / total);
        modelo.addRow(new Object[]{entidad, metrica, valor, porcentaje, observacion});
    }

    /**
     * Both revisions are bumped before cancelling, so map and coinciding-trip workers that finish
     * later discard their results.
     */
    private void limpiarResultadosVisuales() {
        revisionMapaUnificado++;
        if (tareaMapaUnificado != null && !tareaMapaUnificado.isDone()) {
            tareaMapaUnificado.cancel(true);
        }
        tareaMapaUnificado = null;
        revisionViajesCoincidentes++;
        if (tareaViajesCoincidentes != null && !tareaViajesCoincidentes.isDone()) {
            tareaViajesCoincidentes.cancel(true);
        }
        tareaViajesCoincidentes = null;
        // The recalculate button is re-enabled because no coinciding-trip calculation is left
        // running.
        if (btnRecalcularViajesCoincidentesVisual != null) {
            btnRecalcularViajesCoincidentesVisual.setEnabled(true);
        }
        lblResumen.setIcon(null);
        lblResumen.setHorizontalAlignment(SwingConstants.CENTER);
        lblResumen.setVerticalAlignment(SwingConstants.CENTER);
        lblResumen.setText("INDICADORES, GRÁFICOS Y OBSERVACIONES DESTACADAS");
        lblTemporal.setIcon(null);
        lblTemporal.setText("ANÁLISIS TEMPORAL GENERAL");
        if (lblGraficoTecnicaVisual != null) {
            lblGraficoTecnicaVisual.setIcon(null);
            lblGraficoTecnicaVisual.setText("COMUNICACIONES E IDENTIDAD TÉCNICA");
            lblGraficoTecnicaVisual.setHorizontalAlignment(SwingConstants.CENTER);
            lblGraficoTecnicaVisual.setVerticalAlignment(SwingConstants.TOP);
            lblGraficoTecnicaVisual.setToolTipText(null);
            lblGraficoTecnicaVisual.putClientProperty("beldelor.resultadoAnalisisUnificado", null);
        }
        if (lblRedRelaciones != null) {
            lblRedRelaciones.setIcon(null);
            lblRedRelaciones.setText("GRAFO ANALÍTICO DE RELACIONES");
        }
        if (mapaAnalitico != null) {
            mapaAnalitico.limpiar();
        }
        limpiarVistasEspaciales();
        limpiarDetalleCoincidencia();
        limpiarDetalleAlternancia();
        // The context and status texts are reset only when entities exist. entidadesDisponibles
        // must not be null here.
        if (!entidadesDisponibles.isEmpty()) {
            lblContexto.setText("Sin análisis calculado");
            lblEstadoFiltros.setText("Los resultados se recalculan al actualizar el análisis.");
        }
        modelo(tablaContactos).setRowCount(0);
        modelo(tablaRelacionesDirectas).setRowCount(0);
        modelo(tablaContactosComunes).setRowCount(0);
        modelo(tablaContactosExclusivos).setRowCount(0);
        modelo(tablaNexos).setRowCount(0);
        limpiarMatriz();
        modelo(tablaGeografia).setRowCount(0);
        modelo(tablaViajes).setRowCount(0);
        // The visual tables and labels guarded by null checks may not have been built yet. The
        // core tables are always present.
        if (tablaViajesCoincidentesVisual != null) modelo(tablaViajesCoincidentesVisual).setRowCount(0);
        // The shown lists are replaced with empty lists rather than null, so code that reads them
        // can iterate without checks.
        viajesCoincidentesMostrados = new ArrayList<>();
        ultimoResultadoViajesCoincidentesVisual = null;
        viajesCoincidentesVistaAcotada = false;
        if (tablaPatronesViajesCoincidentesVisual != null) modelo(tablaPatronesViajesCoincidentesVisual).setRowCount(0);
        if (tablaOcurrenciasPatronViajesCoincidentesVisual != null) modelo(tablaOcurrenciasPatronViajesCoincidentesVisual).setRowCount(0);
        patronesViajesCoincidentesMostrados = new ArrayList<>();
        ocurrenciasPatronViajesCoincidentesMostradas = new ArrayList<>();
        if (tablaGruposViajesCoincidentesVisual != null) modelo(tablaGruposViajesCoincidentesVisual).setRowCount(0);
        gruposViajesCoincidentesMostrados = new ArrayList<>();
        if (lblEstadoGruposViajesCoincidentesVisual != null) {
            lblEstadoGruposViajesCoincidentesVisual.setText("Sin grupos coincidentes calculados.");
        }
        if (lblEstadoViajesCoincidentesVisual != null) lblEstadoViajesCoincidentesVisual.setText("Sin análisis de viajes coincidentes calculado.");
        if (lblEstadoPatronesViajesCoincidentesVisual != null) lblEstadoPatronesViajesCoincidentesVisual.setText("Sin patrones recurrentes calculados.");
        modelo(tablaMovilidad).setRowCount(0);
        modelo(tablaClusters).setRowCount(0);
        modelo(tablaGprs).setRowCount(0);
        modelo(tablaComparativo).setRowCount(0);
        if (lblGraficoContactosVisual != null) {
            lblGraficoContactosVisual.setIcon(null);
            lblGraficoContactosVisual.setText("Sin resumen visual de contactos para la selección actual.");
        }
        if (lblGraficoGprsVisual != null) {
            lblGraficoGprsVisual.setIcon(null);
            lblGraficoGprsVisual.setText("Sin actividad GPRS para la selección actual.");
        }
        limpiarVistaPerfilesVisuales();
        modelo(tablaSucesiones).setRowCount(0);
        modelo(tablaCoincidencias).setRowCount(0);
        modelo(tablaAlternancias).setRowCount(0);
        modelo(tablaHallazgos).setRowCount(0);
        modelo(tablaCronologia).setRowCount(0);
        viajesMovilidadUnificadosMostrados = new ArrayList<>();
        transicionesMovilidadUnificadasMostradas = new ArrayList<>();
        coincidenciasUnificadasMostradas = new ArrayList<>();
        clustersUnificadosMostrados = new ArrayList<>();
        hallazgosUnificadosMostrados = new ArrayList<>();
        // The cartographic selection is cleared before the action state and evidence are
        // refreshed, so they see no stale selection.
        seleccionCartograficaActual = null;
        actualizarEstadoAccionesCartograficas();
        recargarEvidencias();
        btnGenerarPaquete.setEnabled(false);
        if (panelTimelineIntegral != null) {
            panelTimelineIntegral.limpiar();
        }
    }

    private void instalarInvalidacionParametros() {
        cmbRepresentacion.addActionListener(e -> invalidarPorCambioParametros());
        listaAbonados.addListSelectionListener(e -> {
            // Events fired while the list is still adjusting, or during programmatic updates
            // flagged by actualizandoControlesInternamente, are ignored. This avoids double
            // invalidation and feedback loops.
            if (!e.getValueIsAdjusting() && !actualizandoControlesInternamente) {
                sincronizarCheckTodosAbonadosConSeleccion();
                invalidarPorCambioParametros();
                actualizarDisponibilidadAnalisis();
                actualizarEstadoPreparacion();
            }
        });
        listaFuentesOtras.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !actualizandoControlesInternamente) {
                sincronizarCheckTodasFuentesConSeleccion();
                invalidarPorCambioParametros();
                actualizarDisponibilidadAnalisis();
                actualizarEstadoPreparacion();
            }
        });
        // One listener is shared by the four text fields, and every edit, including each
        // keystroke, invalidates the current results.
        DocumentListener listener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { invalidarPorCambioParametros(); }
            @Override public void removeUpdate(DocumentEvent e) { invalidarPorCambioParametros(); }
            @Override public void changedUpdate(DocumentEvent e) { invalidarPorCambioParametros(); }
        };
        txtDesde.getDocument().addDocumentListener(listener);
        txtHasta.getDocument().addDocumentListener(listener);
        txtVentana.getDocument().addDocumentListener(listener);
        txtRecurrencia.getDocument().addDocumentListener(listener);
    }

    private UniversoDatosAnalisis obtenerUniversoSeleccionado() {
        return UniversoDatosAnalisis.desdeTexto(valorCombo(cmbUniversoDatos));
    }

}
