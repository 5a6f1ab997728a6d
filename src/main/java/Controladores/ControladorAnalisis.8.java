package Controladores;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.CapacidadAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoPatronesCompuestosUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;
import VeldaVik.view.PanelImagenZoomable;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ControladorAnalisis {
    private final JTabbedPane tabVistas;
    private final JTabbedPane tabRelaciones;
    private final JTabbedPane tabActividadCruzada;
    private final JTabbedPane tabZonas;
    private final JTabbedPane tabPorAbonado;
    private final JTabbedPane tabReporte;
    private final JLabel lblResumen;
    private final JLabel lblTemporal;
    private final JLabel lblRedRelaciones;
    private final JLabel lblDetalleAlternancia;
    private JLabel lblGraficoContactosVisual;
    private JLabel lblGraficoGprsVisual;
    private JLabel lblGraficoTecnicaVisual;
    private final JTable tablaHallazgos;
    private List<EvidenciaCartograficaAnalitica> evidenciasMostradas;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private UniversoDatosAnalisis ultimoUniversoDatos;
    private boolean operacionEnCurso;

    /**
     * The fragment is HTML so the JLabel can show it centered across several lines. The counts of
     * records with and without a recognisable date are shown side by side.
     */
    private String construirHtmlTemporalUnificado(ResultadoAnalisisUnificado resultado) {
        ResumenUniversoAnaliticoUnificado r = resultado.getResumen();
        return "<html><div style='text-align:center'><b>COBERTURA TEMPORAL DEL UNIVERSO ANALIZADO</b><br><br>" +
                "Primer registro válido: <b>" + fecha(r.getPrimeraActividad()) + "</b><br>" +
                "Último registro válido: <b>" + fecha(r.getUltimaActividad()) + "</b><br><br>" +
                "Registros con fecha válida: <b>" + r.getConFecha() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; " +
                "sin fecha reconocible: <b>" + r.getSinFecha() + "</b></div></html>";
    }

    private void actualizarDisponibilidadVistas(UniversoDatosAnalisis universo) {
        // Historic detail mode applies only when there is no unified result and the universe is
        // LLAMADAS_SMS_GPRS. In that mode every tab in every pane is enabled.
        boolean detalleHistorico = ultimoResultadoUnificado == null
                && universo == UniversoDatosAnalisis.LLAMADAS_SMS_GPRS;
        if (tabVistas == null) return;
        if (detalleHistorico) {
            for (int i = 0; i < tabVistas.getTabCount(); i++) tabVistas.setEnabledAt(i, true);
            if (tabActividadCruzada != null) for (int i = 0; i < tabActividadCruzada.getTabCount(); i++) tabActividadCruzada.setEnabledAt(i, true);
            if (tabRelaciones != null) for (int i = 0; i < tabRelaciones.getTabCount(); i++) tabRelaciones.setEnabledAt(i, true);
            if (tabPorAbonado != null) for (int i = 0; i < tabPorAbonado.getTabCount(); i++) tabPorAbonado.setEnabledAt(i, true);
            if (tabZonas != null) for (int i = 0; i < tabZonas.getTabCount(); i++) tabZonas.setEnabledAt(i, true);
            // Returning here skips the selection correction at the end, which is harmless because
            // no tab was disabled.
            return;
        }
        // Every top-level tab except index 0 is disabled first and then re-enabled by title. A tab
        // whose condition below is false therefore stays disabled, and index 0 stays available as
        // the fallback selection.
        for (int i = 0; i < tabVistas.getTabCount(); i++) tabVistas.setEnabledAt(i, i == 0);
        habilitarTabPorTitulo(tabVistas, "Resumen", true);
        habilitarTabPorTitulo(tabVistas, "Comunicaciones / Técnica", true);
        habilitarTabPorTitulo(tabVistas, "Identidades técnicas", true);
        // All sub-tabs are cleared before the checks, so no tab stays enabled from a previous
        // analysis whose families differ.
        if (tabActividadCruzada != null) for (int i = 0; i < tabActividadCruzada.getTabCount(); i++) tabActividadCruzada.setEnabledAt(i, false);
        boolean temporalAplicable = ultimoResultadoUnificado != null
                && ultimoResultadoUnificado.getDisponibilidad().esAplicable(
                        CapacidadAnaliticaUnificada.ACTIVIDAD_TEMPORAL);
        if (temporalAplicable) {
            habilitarTabPorTitulo(tabVistas, "Tiempo y coincidencias", true);
            ConfiguracionUniversoAnalitico cfgTemporal = ultimoResultadoUnificado.getConfiguracion();
            boolean patronesHorariosCalculados = cfgTemporal != null
                    && cfgTemporal.incluyeFamilia(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS);
            boolean actividadCruzadaCalculada = cfgTemporal != null
                    && cfgTemporal.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES);
            boolean espacialTemporalCalculado = cfgTemporal != null
                    && (cfgTemporal.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES)
                            || cfgTemporal.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES));
            habilitarTabPorTitulo(tabActividadCruzada, "Patrones horarios", patronesHorariosCalculados);
            habilitarTabPorTitulo(tabActividadCruzada, "Línea de tiempo", actividadCruzadaCalculada);
            habilitarTabPorTitulo(tabActividadCruzada, "Relevos de actividad", actividadCruzadaCalculada);
            habilitarTabPorTitulo(tabActividadCruzada, "Actividad alternada", actividadCruzadaCalculada);
            // Coincidencias is the only tab fed by either the temporal family or either of the two
            // spatial coincidence families.
            habilitarTabPorTitulo(tabActividadCruzada, "Coincidencias",
                    actividadCruzadaCalculada || espacialTemporalCalculado);
        }
        boolean relacionesAplicables = ultimoResultadoUnificado != null
                && ultimoResultadoUnificado.getDisponibilidad().esAplicable(
                        CapacidadAnaliticaUnificada.CONTACTOS_RELACIONES);
        ResultadoPatronesCompuestosUnificado patronesDisponibles = ultimoResultadoUnificado == null
                ? null : ultimoResultadoUnificado.getPatronesCompuestos();
        ResultadoIdentidadTecnicaUnificada identidadTecnicaDisponible = ultimoResultadoUnificado == null
                ? null : ultimoResultadoUnificado.getIdentidadTecnica();
        boolean hayAgrupamientosTecnicos = identidadTecnicaDisponible != null
                && !identidadTecnicaDisponible.getAgrupamientos().isEmpty();
        boolean hayAgrupamientosUnificados = patronesDisponibles != null && (
                !patronesDisponibles.getMovilidadesConjuntas().isEmpty()
                        || !patronesDisponibles.getGrupos().isEmpty());
        // Relaciones is offered when relations apply or when there are any groupings, whether
        // compound or technical. The grouping checks are repeated inside the called method for the
        // sub-tabs.
        actualizarDisponibilidadRelacionesUnificadas(
                relacionesAplicables || hayAgrupamientosUnificados || hayAgrupamientosTecnicos);
        ResultadoEspacialMovilidadUnificado espacialDisponible = ultimoResultadoUnificado == null
                ? null : ultimoResultadoUnificado.getEspacialMovilidad();
        boolean espacialAplicable = espacialDisponible != null && (
                !espacialDisponible.getCeldas().isEmpty()
                        || !espacialDisponible.getTransiciones().isEmpty()
                        || !espacialDisponible.getViajes().isEmpty());
        if (tabZonas != null) for (int i = 0; i < tabZonas.getTabCount(); i++) tabZonas.setEnabledAt(i, false);
        if (espacialAplicable) {
            habilitarTabPorTitulo(tabVistas, "Zonas y movilidad", true);
            ResultadoEspacialMovilidadUnificado espacial = ultimoResultadoUnificado.getEspacialMovilidad();
            habilitarTabPorTitulo(tabZonas, "Resumen espacial", true);
            habilitarTabPorTitulo(tabZonas, "Mapa de calor", tieneCoordenadasEspaciales(espacial));
            habilitarTabPorTitulo(tabZonas, "Geografía y mapa", !espacial.getCeldas().isEmpty());
            habilitarTabPorTitulo(tabZonas, "Viajes", !espacial.getViajes().isEmpty());
            // Trip comparisons need at least two trips, and groups need at least three. For
            // example, 2 trips enable the coincident-trip and pattern tabs but not Grupos
            // coincidentes.
            habilitarTabPorTitulo(tabZonas, "Viajes coincidentes", espacial.getViajes().size() >= 2);
            habilitarTabPorTitulo(tabZonas, "Patrones coincidentes", espacial.getViajes().size() >= 2);
            habilitarTabPorTitulo(tabZonas, "Grupos coincidentes", espacial.getViajes().size() >= 3);
            habilitarTabPorTitulo(tabZonas, "Transiciones", !espacial.getTransiciones().isEmpty());
            int actualZona = tabZonas == null ? -1 : tabZonas.getSelectedIndex();
            // If the selected zone tab was just disabled, selection moves to the first enabled
            // one. If none is enabled, the selection is left unchanged.
            if (tabZonas != null && (actualZona < 0 || !tabZonas.isEnabledAt(actualZona))) {
                for (int i = 0; i < tabZonas.getTabCount(); i++) {
                    if (tabZonas.isEnabledAt(i)) { tabZonas.setSelectedIndex(i); break; }
                }
            }
        }
        ResultadoSintesisAnaliticaUnificada sintesisDisponible = ultimoResultadoUnificado == null
                ? null : ultimoResultadoUnificado.getSintesis();
        if (tabPorAbonado != null) for (int i = 0; i < tabPorAbonado.getTabCount(); i++) tabPorAbonado.setEnabledAt(i, false);
        boolean hayPerfiles = sintesisDisponible != null && !sintesisDisponible.getPerfiles().isEmpty();
        if (hayPerfiles) {
            habilitarTabPorTitulo(tabVistas, "Perfiles", true);
            habilitarTabPorTitulo(tabPorAbonado, "Perfil seleccionado", true);
            ResultadoRelacionalUnificado relacionalPerfiles = ultimoResultadoUnificado == null
                    ? null : ultimoResultadoUnificado.getRelacional();
            boolean hayContactosPerfil = relacionalPerfiles != null && (
                    !relacionalPerfiles.getContactosComunes().isEmpty()
                            || !relacionalPerfiles.getContactosExclusivos().isEmpty()
                            || !relacionalPerfiles.getRelacionesDirectas().isEmpty());
            habilitarTabPorTitulo(tabPorAbonado, "Todos los contactos", hayContactosPerfil);
            boolean hayGprsPerfil = false;
            for (ResultadoPerfilEntidadUnificado perfil : sintesisDisponible.getPerfiles()) {
                // GPRS is enabled as soon as any single profile has a nonzero GPRS count.
                if (perfil.getGprs() > 0L) { hayGprsPerfil = true; break; }
            }
            habilitarTabPorTitulo(tabPorAbonado, "GPRS", hayGprsPerfil);
            int actualPerfil = tabPorAbonado == null ? -1 : tabPorAbonado.getSelectedIndex();
            if (tabPorAbonado != null && (actualPerfil < 0 || !tabPorAbonado.isEnabledAt(actualPerfil))) {
                for (int i = 0; i < tabPorAbonado.getTabCount(); i++) {
                    if (tabPorAbonado.isEnabledAt(i)) { tabPorAbonado.setSelectedIndex(i); break; }
                }
            }
        }
        // This explicit disable only runs when tabPorAbonado exists. Otherwise Perfiles keeps the
        // state set at the top of the method.
        if (!hayPerfiles && tabPorAbonado != null) habilitarTabPorTitulo(tabVistas, "Perfiles", false);
        if (tabReporte != null) for (int i = 0; i < tabReporte.getTabCount(); i++) tabReporte.setEnabledAt(i, false);
        boolean hayHallazgosUnificados = sintesisDisponible != null
                && !sintesisDisponible.getHallazgos().isEmpty();
        boolean hayCronologiaUnificada = sintesisDisponible != null && !sintesisDisponible.getCronologia().isEmpty();
        boolean hayCapturasReporte = evidenciasMostradas != null && !evidenciasMostradas.isEmpty();
        boolean familiaSintesisCalculada = ultimoResultadoUnificado != null
                && ultimoResultadoUnificado.getConfiguracion() != null
                && ultimoResultadoUnificado.getConfiguracion().incluyeFamilia(
                        FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
        // The report tab opens when the synthesis family was computed even with no results, so the
        // tooltip can explain an empty findings table.
        boolean hayReporteUnificado = familiaSintesisCalculada || hayHallazgosUnificados || hayCronologiaUnificada || hayCapturasReporte;
        habilitarTabPorTitulo(tabVistas, "Reporte", hayReporteUnificado);
        if (hayReporteUnificado) {
            habilitarTabPorTitulo(tabReporte, "Hallazgos", familiaSintesisCalculada || hayHallazgosUnificados);
            habilitarTabPorTitulo(tabReporte, "Cronología analítica", hayCronologiaUnificada);
            habilitarTabPorTitulo(tabReporte, "Capturas del reporte", hayCapturasReporte);
            // Tooltip priority: actual findings first, then "computed but none found", then
            // "family not computed".
            if (tablaHallazgos != null) tablaHallazgos.setToolTipText(hayHallazgosUnificados
                    ? "Hallazgos automáticos del universo efectivo ya calculado. Seleccione una fila para revisar sus referencias."
                    : familiaSintesisCalculada
                    ? "La familia fue calculada correctamente y no se detectaron hallazgos automáticos en el universo efectivo."
                    : "La familia de perfiles, hallazgos y cronología no fue calculada en este análisis.");
            int actualReporte = tabReporte == null ? -1 : tabReporte.getSelectedIndex();
            if (tabReporte != null && (actualReporte < 0 || !tabReporte.isEnabledAt(actualReporte))) {
                for (int i = 0; i < tabReporte.getTabCount(); i++) {
                    if (tabReporte.isEnabledAt(i)) { tabReporte.setSelectedIndex(i); break; }
                }
            }
        }
        int seleccionado = tabVistas.getSelectedIndex();
        // This falls back to index 0, which the initial pass left enabled.
        if (seleccionado < 0 || !tabVistas.isEnabledAt(seleccionado)) tabVistas.setSelectedIndex(0);
    }

    /**
     * Rules for enabling the relation sub-tabs. The top-level Relaciones tab is only ever enabled
     * here; disabling it relies on the caller's initial pass.
     */
    private void actualizarDisponibilidadRelacionesUnificadas(boolean aplicable) {
        // With no relation sub-pane there is nothing to refine, so only the top-level tab is
        // enabled when applicable.
        if (tabRelaciones == null) {
            if (aplicable) habilitarTabPorTitulo(tabVistas, "Relaciones", true);
            return;
        }
        // Sub-tabs are disabled before the early return, so stale ones never remain enabled when
        // relations stop applying.
        for (int i = 0; i < tabRelaciones.getTabCount(); i++) tabRelaciones.setEnabledAt(i, false);
        if (!aplicable || ultimoResultadoUnificado == null) return;
        habilitarTabPorTitulo(tabVistas, "Relaciones", true);
        ResultadoRelacionalUnificado rel = ultimoResultadoUnificado.getRelacional();
        if (rel != null) {
            habilitarTabPorTitulo(tabRelaciones, "Directas", !rel.getRelacionesDirectas().isEmpty());
            habilitarTabPorTitulo(tabRelaciones, "Contactos comunes", !rel.getContactosComunes().isEmpty());
            habilitarTabPorTitulo(tabRelaciones, "Contactos exclusivos", !rel.getContactosExclusivos().isEmpty());
        }
        ResultadoRedMultirrelacionalUnificada red = ultimoResultadoUnificado.getRedMultirrelacional();
        boolean hayNexos = red != null && !red.getNexos().isEmpty();
        // A null matrix and a matrix of size 0 both count as absent.
        boolean hayMatriz = red != null && red.getMatriz() != null && red.getMatriz().size() > 0;
        boolean hayRed = red != null && red.tieneResultados();
        habilitarTabPorTitulo(tabRelaciones, "Nexos", hayNexos);
        habilitarTabPorTitulo(tabRelaciones, "Matriz", hayMatriz);
        habilitarTabPorTitulo(tabRelaciones, "Red", hayRed);
        ResultadoPatronesCompuestosUnificado patrones = ultimoResultadoUnificado.getPatronesCompuestos();
        ResultadoIdentidadTecnicaUnificada identidadTecnica = ultimoResultadoUnificado.getIdentidadTecnica();
        boolean hayAgrupamientosTecnicos = identidadTecnica != null
                && !identidadTecnica.getAgrupamientos().isEmpty();
        // Agrupamientos combines joint mobilities, compound groups and technical identity
        // groupings. Any one of them being non-empty enables the tab.
        boolean hayAgrupamientos = (patrones != null && (!patrones.getMovilidadesConjuntas().isEmpty()
                || !patrones.getGrupos().isEmpty()))
                || hayAgrupamientosTecnicos;
        habilitarTabPorTitulo(tabRelaciones, "Agrupamientos", hayAgrupamientos);
        int actual = tabRelaciones.getSelectedIndex();
        if (actual < 0 || !tabRelaciones.isEnabledAt(actual)) {
            for (int i = 0; i < tabRelaciones.getTabCount(); i++) {
                if (tabRelaciones.isEnabledAt(i)) { tabRelaciones.setSelectedIndex(i); break; }
            }
        }
    }

    /**
     * Titles are matched ignoring case and only the first matching tab is changed. A null pane, a
     * null title or a title with no matching tab is a silent no-op.
     */
    private void habilitarTabPorTitulo(JTabbedPane tabs, String titulo, boolean habilitado) {
        if (tabs == null || titulo == null) return;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (titulo.equalsIgnoreCase(tabs.getTitleAt(i))) {
                tabs.setEnabledAt(i, habilitado);
                return;
            }
        }
    }

    private void instalarActualizacionGraficosAlRedimensionar() {
        ComponentAdapter listener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // A resize that arrives while an analysis is running is ignored, so charts are
                // never redrawn from a result that is about to be replaced.
                if (operacionEnCurso) return;
                if (ultimoResultadoUnificado == null) {
                    if (ultimoResultado == null) return;
                    SwingUtilities.invokeLater(() -> {
                        // The state is checked again inside the deferred task because an operation
                        // may start, or a unified result may arrive, between queuing and running.
                        // Without this check the legacy charts could overwrite unified ones.
                        if (!operacionEnCurso && ultimoResultado != null && ultimoResultadoUnificado == null) {
                            actualizarGraficosPrincipales(ultimoResultado);
                            actualizarGraficosContactosYGprs(ultimoResultado);
                            actualizarGraficoComunicacionesTecnica(ultimoResultado);
                            actualizarDetalleAlternanciaSeleccionada();
                        }
                    });
                    return;
                }
                SwingUtilities.invokeLater(() -> {
                    // Same re-check as the legacy branch: the unified result may have been
                    // cleared, or a new operation started, before this task runs.
                    if (operacionEnCurso || ultimoResultadoUnificado == null) return;
                    // The text is cleared so that only the generated image shows in the label.
                    lblResumen.setText("");
                    lblResumen.setHorizontalAlignment(SwingConstants.CENTER);
                    lblResumen.setVerticalAlignment(SwingConstants.TOP);
                    lblResumen.setIcon(GeneradorGraficosAnalisis.generarResumenUnificado(
                            ultimoResultadoUnificado, ultimoUniversoDatos,
                            anchoGrafico(superficieResumen(), 1500), altoGrafico(superficieResumen(), 790)));
                    // When temporal activity does not apply, the temporal label keeps whatever it
                    // showed before instead of being cleared.
                    if (ultimoResultadoUnificado.getDisponibilidad().esAplicable(
                            CapacidadAnaliticaUnificada.ACTIVIDAD_TEMPORAL)) {
                        lblTemporal.setText("");
                        lblTemporal.setIcon(GeneradorGraficosAnalisis.generarTemporal(
                                ultimoResultadoUnificado.getTemporal(),
                                anchoGrafico(lblTemporal, 1500), altoGrafico(lblTemporal, 820)));
                    }
                    actualizarRedRelacionalUnificada(ultimoResultadoUnificado);
                    actualizarGraficosContactosYGprs(ultimoResultadoUnificado);
                    actualizarGraficoComunicacionesTecnica(ultimoResultadoUnificado);
                });
            }
        };
        // One listener is shared by every chart surface, so resizing any of them queues a redraw
        // of all charts, not only the one that changed size.
        superficieResumen().addComponentListener(listener);
        lblTemporal.addComponentListener(listener);
        // PanelImagenZoomable gets no resize listener, so resizing it never triggers a redraw of
        // the relation network image.
        if (lblRedRelaciones != null
                && !(lblRedRelaciones instanceof PanelImagenZoomable)) lblRedRelaciones.addComponentListener(listener);
        if (lblDetalleAlternancia != null) lblDetalleAlternancia.addComponentListener(listener);
        if (lblGraficoContactosVisual != null) lblGraficoContactosVisual.addComponentListener(listener);
        if (lblGraficoGprsVisual != null) lblGraficoGprsVisual.addComponentListener(listener);
        if (lblGraficoTecnicaVisual != null) lblGraficoTecnicaVisual.addComponentListener(listener);
    }

}
