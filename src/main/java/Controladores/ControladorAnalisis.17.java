package Controladores;
import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.EstadoMapaCalorAnalitico;
import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Servicios.CacheMetricasEspacialesAnalisis;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.PuntoCalorVP;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jxmapviewer.viewer.GeoPosition;

public class ControladorAnalisis {

    // Selector local de abonado para el mapa de calor.
    private JComboBox<String> cmbAbonadoMapaCalor;
    /**
     * True only while limpiarVistasEspaciales rebuilds the selector's items. It is reset in a
     * finally block so an exception cannot leave it stuck.
     */
    private boolean actualizandoSelectorMapaCalor;
    /**
     * Indexed like the items of cmbAbonadoMapaCalor when a historical result is loaded. Index 0
     * belongs to the "all subscribers" entry and is treated as the whole universe.
     */
    private final List<Long> idsAbonadosMapaCalorHistorico = new ArrayList<>();
    /**
     * Indexed like the items of cmbAbonadoMapaCalor when a unified result is loaded. Both lists
     * are cleared together whenever the selector is rebuilt.
     */
    private final List<String> clavesAbonadosMapaCalorUnificado = new ArrayList<>();

    private final JTabbedPane tabVistas;
    private final JTabbedPane tabZonas;
    private final MapaPreviewPanel mapaAnalitico;
    private JLabel lblResumenEspacial;
    private MapaPreviewPanel mapaCalorEspacial;
    private JLabel lblContextoMapaCalorEspacial;
    private JTable tablaViajesCoincidentesVisual;
    private JLabel lblEstadoViajesCoincidentesVisual;
    private JTable tablaPatronesViajesCoincidentesVisual;
    private JTable tablaOcurrenciasPatronViajesCoincidentesVisual;
    private JLabel lblEstadoPatronesViajesCoincidentesVisual;
    private JTable tablaGruposViajesCoincidentesVisual;
    private JLabel lblEstadoGruposViajesCoincidentesVisual;
    private List<ResultadoPatronViajesCoincidentesAnalitico> patronesViajesCoincidentesMostrados;
    private List<ResultadoCoincidenciaViajeAnalitico> ocurrenciasPatronViajesCoincidentesMostradas;
    private List<ResultadoGrupoViajesCoincidentesAnalitico> gruposViajesCoincidentesMostrados = new ArrayList<>();
    private final JTable tablaGeografia;
    private final JTable tablaViajes;
    private final JTable tablaMovilidad;
    private List<ResultadoViajeUnificado> viajesMovilidadUnificadosMostrados;
    private List<ResultadoCoincidenciaViajeAnalitico> viajesCoincidentesMostrados;
    private ResultadoViajesCoincidentesAnalitico ultimoResultadoViajesCoincidentesVisual;
    private boolean viajesCoincidentesVistaAcotada;

    private List<ResultadoTransicionMovilidadUnificada> transicionesMovilidadUnificadasMostradas;

    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    private void presentarMapaCalorEspacial(List<PuntoCalorVP> puntos,
                                            Set<GeoPosition> todasLasPosiciones,
                                            List<EstadoMapaCalorAnalitico.Punto> puntosExportacion,
                                            long geografiaUtilizable,
                                            long visibleEnGeneral,
                                            long visibleEnUniversoSeparado,
                                            String contextoUniverso) {
        // Without a heat-map panel nothing is drawn, stored or published.
        if (mapaCalorEspacial == null) return;
        // Every layer is cleared and every other overlay hidden before the new points are set, so
        // no data from an earlier analysis stays on this map.
        mapaCalorEspacial.limpiar();
        mapaCalorEspacial.limpiarCapaOtrasFuentes();
        mapaCalorEspacial.limpiarMapaCalor();
        mapaCalorEspacial.setMostrarGeneral(false);
        mapaCalorEspacial.setMostrarOtrasFuentes(false);
        mapaCalorEspacial.setMostrarCoberturas(false);
        mapaCalorEspacial.setMostrarAntenas(false);
        mapaCalorEspacial.setMostrarEtiquetas(false);
        mapaCalorEspacial.setMostrarMapaCalor(true);
        mapaCalorEspacial.setPuntosMapaCalor(puntos);
        // Zooming is skipped for a null or empty set. A zoom failure is swallowed so the heat map
        // is still rendered at the current zoom.
        if (todasLasPosiciones != null && !todasLasPosiciones.isEmpty()) {
            try { mapaCalorEspacial.getMapViewer().zoomToBestFit(todasLasPosiciones, 0.72d); }
            catch (Exception ignored) { }
        }
        // Rendering is requested immediately so the heat layer is built before the panel repaints.
        mapaCalorEspacial.solicitarRenderMapaCalorInmediato();
        mapaCalorEspacial.refrescar();

        // The export state is stored on the panel under the same key that
        // publicarSeleccionMapaCalorActual and limpiarVistasEspaciales use. All three strings must
        // stay identical.
        EstadoMapaCalorAnalitico estadoExportacion = new EstadoMapaCalorAnalitico(
                idAnalisisActual(), contextoUniverso, geografiaUtilizable,
                visibleEnGeneral, visibleEnUniversoSeparado, puntosExportacion);
        // A state without data is stored as null, so later reads treat it exactly like an absent
        // state.
        mapaCalorEspacial.putClientProperty(
                "BELDELOR_ESTADO_MAPA_CALOR_ANALITICO_751",
                estadoExportacion.tieneDatos() ? estadoExportacion : null);

        if (lblContextoMapaCalorEspacial != null) {
            if (puntos != null && !puntos.isEmpty()) {
                StringBuilder contexto = new StringBuilder();
                contexto.append("Concentración espacial de actividad · ").append(contextoUniverso)
                        .append(" · ").append(geografiaUtilizable)
                        .append(" observación(es) con geografía representada(s)");
                // The GENERAL / OTRAS FUENTES split is shown only when at least one of the two
                // counts is positive.
                if (visibleEnGeneral > 0L || visibleEnUniversoSeparado > 0L) {
                    contexto.append(" · GENERAL ").append(visibleEnGeneral)
                            .append(" · OTRAS FUENTES ").append(visibleEnUniversoSeparado);
                }
                contexto.append(". La intensidad representa actividad observada; no densidad de personas ni posición GPS.");
                // The text is wrapped in html so the JLabel can break the long line.
                lblContextoMapaCalorEspacial.setText("<html>" + contexto + "</html>");
            } else {
                lblContextoMapaCalorEspacial.setText("<html>Sin registros con coordenadas válidas para el mapa de calor. Los registros sin geografía continúan incluidos en el análisis general.</html>");
            }
        }
        // The selection is published only while the heat-map tab is the one on screen.
        if (esVistaMapaCalorActual()) publicarSeleccionMapaCalorActual();
    }

    /**
     * Tabs are matched by title, case-insensitively. Renaming either tab makes this always false.
     */
    private boolean esVistaMapaCalorActual() {
        return "ZONAS Y MOVILIDAD".equalsIgnoreCase(tituloSeleccionado(tabVistas))
                && "Mapa de calor".equalsIgnoreCase(tituloSeleccionado(tabZonas));
    }

    /**
     * Must match the "MAPA-CALOR:" prefix built in publicarSeleccionMapaCalorActual. Trimming and
     * upper-casing with Locale.ROOT makes the check case-insensitive whatever the default locale
     * is.
     */
    private boolean esSeleccionDocumentalMapaCalor() {
        return seleccionCartograficaActual != null
                && seleccionCartograficaActual.getReferenciaOrigen() != null
                && seleccionCartograficaActual.getReferenciaOrigen().trim().toUpperCase(Locale.ROOT)
                .startsWith("MAPA-CALOR:");
    }

    /**
     * Every path ends in actualizarEstadoAccionesCartograficas, so the cartographic actions always
     * follow the new value of seleccionCartograficaActual.
     */
    private void publicarSeleccionMapaCalorActual() {
        if (!esVistaMapaCalorActual()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        Object estado = mapaCalorEspacial == null ? null : mapaCalorEspacial
                .getClientProperty("BELDELOR_ESTADO_MAPA_CALOR_ANALITICO_751");
        if (estado instanceof EstadoMapaCalorAnalitico
                && ((EstadoMapaCalorAnalitico) estado).tieneDatos()) {
            // A null context means neither a unified nor a historical result is loaded. In that
            // case the selection is cleared instead of published.
            ConsultaReferenciasContextualesAnaliticas contexto = consultaReferenciasMapaCalorActual();
            if (contexto == null) {
                seleccionCartograficaActual = null;
                actualizarEstadoAccionesCartograficas();
                return;
            }
            String entidad = cmbAbonadoMapaCalor != null && cmbAbonadoMapaCalor.getSelectedItem() != null
                    ? cmbAbonadoMapaCalor.getSelectedItem().toString() : "TODO EL UNIVERSO";
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    "MAPA-CALOR:" + contexto.getIdConjuntoVisible(),
                    entidad, "Mapa de calor · vista actual",
                    "Referencias exactas de los registros con geografía utilizable que construyen el mapa de calor actualmente visible. Respeta el universo, período, tipos de evento y el abonado seleccionado en esta vista.");
            // The reference query is bound to the request, and then the request's period is copied
            // from that same query so the two match.
            ContextoConsultaReferenciasSolicitud.asociar(solicitud, contexto);
            solicitud.setDesde(contexto.getDesde());
            solicitud.setHasta(contexto.getHasta());
            seleccionCartograficaActual = solicitud;
            actualizarEstadoAccionesCartograficas();
        } else {
            seleccionCartograficaActual = null;
            actualizarEstadoAccionesCartograficas();
        }
    }

    /**
     * A unified result takes precedence over a historical one. Returns null only when neither is
     * loaded.
     */
    private ConsultaReferenciasContextualesAnaliticas consultaReferenciasMapaCalorActual() {
        if (ultimoResultadoUnificado != null) {
            // getSelectedIndex returns -1 when nothing is selected. Math.max turns that into 0,
            // which falls into the whole-universe branch.
            int selector = cmbAbonadoMapaCalor == null ? 0 : Math.max(0, cmbAbonadoMapaCalor.getSelectedIndex());
            // Index 0, an index beyond the key list, or a missing synthesis all select the whole
            // usable spatial set rather than one profile.
            if (selector <= 0 || selector >= clavesAbonadosMapaCalorUnificado.size()
                    || ultimoResultadoUnificado.getSintesis() == null) {
                return ConsultaReferenciasContextualesAnaliticas.espacialUtilizable(
                        "Mapa de calor · " + (cmbAbonadoMapaCalor == null || cmbAbonadoMapaCalor.getSelectedItem() == null
                                ? "TODO EL UNIVERSO" : cmbAbonadoMapaCalor.getSelectedItem().toString()));
            }
            String clave = clavesAbonadosMapaCalorUnificado.get(selector);
            for (ResultadoPerfilEntidadUnificado perfil : ultimoResultadoUnificado.getSintesis().getPerfiles()) {
                if (perfil == null || perfil.getClaveEntidad() == null) continue;
                // Keys are compared trimmed and case-insensitively. A null selected key is
                // compared as "", so it only matches an all-blank profile key.
                if (!perfil.getClaveEntidad().trim().equalsIgnoreCase(clave == null ? "" : clave.trim())) continue;
                String entidad = perfil.getEntidadVisible() == null ? "Abonado" : perfil.getEntidadVisible();
                return ConsultaReferenciasContextualesAnaliticas.perfilEspacial(
                        "Mapa de calor · " + entidad,
                        "Registros del perfil con geografía utilizable que construyen la vista actual del mapa de calor",
                        clavePersistentePerfil(perfil), perfil.getPrimera(), perfil.getUltima());
            }
            // No profile with the selected key was found, so the query falls back to the whole
            // universe.
            return ConsultaReferenciasContextualesAnaliticas.espacialUtilizable(
                    "Mapa de calor · " + (cmbAbonadoMapaCalor == null || cmbAbonadoMapaCalor.getSelectedItem() == null
                            ? "TODO EL UNIVERSO" : cmbAbonadoMapaCalor.getSelectedItem().toString()));
        }
        if (ultimoResultado != null) {
            int selector = cmbAbonadoMapaCalor == null ? 0 : Math.max(0, cmbAbonadoMapaCalor.getSelectedIndex());
            if (selector <= 0 || selector >= idsAbonadosMapaCalorHistorico.size()) {
                return ConsultaReferenciasContextualesAnaliticas.espacialUtilizable(
                        "Mapa de calor · TODOS LOS ABONADOS");
            }
            Long idAbonado = idsAbonadosMapaCalorHistorico.get(selector);
            // A null or non-positive id is not a usable subscriber, so the query falls back to all
            // subscribers.
            if (idAbonado == null || idAbonado <= 0L) {
                return ConsultaReferenciasContextualesAnaliticas.espacialUtilizable(
                        "Mapa de calor · TODOS LOS ABONADOS");
            }
            ConfiguracionAnalisis configuracion = ultimoResultado.getConfiguracion();
            LocalDateTime desde = configuracion == null ? null : configuracion.getDesde();
            LocalDateTime hasta = configuracion == null ? null : configuracion.getHasta();
            // cmbAbonadoMapaCalor cannot be null here: a null selector gives index 0, which has
            // already returned above.
            String entidad = cmbAbonadoMapaCalor.getSelectedItem() == null
                    ? "Abonado" : cmbAbonadoMapaCalor.getSelectedItem().toString();
            return ConsultaReferenciasContextualesAnaliticas.perfilEspacial(
                    "Mapa de calor · " + entidad,
                    "Registros del abonado con geografía utilizable que construyen la vista actual del mapa de calor",
                    "ABONADO:" + idAbonado, desde, hasta);
        }
        return null;
    }

    private boolean tieneCoordenadasEspaciales(ResultadoEspacialMovilidadUnificado espacial) {
        // True only when the cached or derived metrics hold at least one heat-map point.
        MetricasEspacialesVisualesUnificadas m = CacheMetricasEspacialesAnalisis.obtenerODerivar(espacial);
        return m != null && !m.getPuntosMapaCalor().isEmpty();
    }

    /**
     * This leaves the selector with its single "all subscribers" entry and both index lists empty.
     * Any selection then resolves to the whole universe until the lists are filled again.
     */
    private void limpiarVistasEspaciales() {
        if (lblResumenEspacial != null) {
            lblResumenEspacial.setIcon(null);
            lblResumenEspacial.setText("Sin resultados espaciales para la selección actual.");
        }
        if (mapaCalorEspacial != null) {
            mapaCalorEspacial.limpiar();
            mapaCalorEspacial.limpiarCapaOtrasFuentes();
            mapaCalorEspacial.limpiarMapaCalor();
            mapaCalorEspacial.setMostrarMapaCalor(false);
            // Removing the stored state makes publicarSeleccionMapaCalorActual clear the
            // cartographic selection on its next call.
            mapaCalorEspacial.putClientProperty("BELDELOR_ESTADO_MAPA_CALOR_ANALITICO_751", null);
        }
        if (lblContextoMapaCalorEspacial != null) {
            lblContextoMapaCalorEspacial.setText("<html>El mapa de calor utiliza únicamente registros con geografía válida. Los registros sin geografía continúan incluidos en el análisis general.</html>");
        }
        if (cmbAbonadoMapaCalor != null) {
            actualizandoSelectorMapaCalor = true;
            try {
                cmbAbonadoMapaCalor.removeAllItems();
                cmbAbonadoMapaCalor.addItem("TODOS LOS ABONADOS");
                idsAbonadosMapaCalorHistorico.clear();
                clavesAbonadosMapaCalorUnificado.clear();
            } finally {
                actualizandoSelectorMapaCalor = false;
            }
        }
    }

    private void cargarEspacioMovilidadUnificado(ResultadoAnalisisUnificado resultado) {
        // Every table, list and label is reset before anything is loaded, so a null result or one
        // without spatial data leaves empty views instead of stale ones.
        modelo(tablaGeografia).setRowCount(0);
        modelo(tablaViajes).setRowCount(0);
        if (tablaViajesCoincidentesVisual != null) {
            modelo(tablaViajesCoincidentesVisual).setRowCount(0);
        }
        viajesCoincidentesMostrados = new ArrayList<>();
        ultimoResultadoViajesCoincidentesVisual = null;
        viajesCoincidentesVistaAcotada = false;
        if (tablaPatronesViajesCoincidentesVisual != null) {
            modelo(tablaPatronesViajesCoincidentesVisual).setRowCount(0);
        }
        if (tablaOcurrenciasPatronViajesCoincidentesVisual != null) {
            modelo(tablaOcurrenciasPatronViajesCoincidentesVisual).setRowCount(0);
        }
        patronesViajesCoincidentesMostrados = new ArrayList<>();
        ocurrenciasPatronViajesCoincidentesMostradas = new ArrayList<>();
        if (tablaGruposViajesCoincidentesVisual != null) {
            modelo(tablaGruposViajesCoincidentesVisual).setRowCount(0);
        }
        gruposViajesCoincidentesMostrados = new ArrayList<>();
        if (lblEstadoGruposViajesCoincidentesVisual != null) {
            lblEstadoGruposViajesCoincidentesVisual.setText("Sin grupos coincidentes calculados.");
        }
        if (lblEstadoViajesCoincidentesVisual != null) {
            lblEstadoViajesCoincidentesVisual.setText("Sin análisis de viajes coincidentes calculado.");
        }
        if (lblEstadoPatronesViajesCoincidentesVisual != null) {
            lblEstadoPatronesViajesCoincidentesVisual.setText("Sin patrones recurrentes calculados.");
        }
        modelo(tablaMovilidad).setRowCount(0);
        viajesMovilidadUnificadosMostrados = new ArrayList<>();
        transicionesMovilidadUnificadasMostradas = new ArrayList<>();
        if (mapaAnalitico != null) mapaAnalitico.limpiar();
        limpiarVistasEspaciales();
        if (resultado == null || resultado.getEspacialMovilidad() == null) {
            return;
        }
        ResultadoEspacialMovilidadUnificado espacial = resultado.getEspacialMovilidad();
        cargarGeografiaUnificada(espacial);
        cargarViajesUnificados(espacial);
        cargarTablaMovilidadUnificada(espacial);
        actualizarResumenEspacialUnificado(espacial);
        actualizarMapaCalorEspacialUnificado(espacial);
        // The first geography row is selected only if one exists, because JTable rejects a
        // selection interval on an empty table.
        if (tablaGeografia.getRowCount() > 0) tablaGeografia.setRowSelectionInterval(0, 0);
    }

    private void cargarGeografiaUnificada(ResultadoEspacialMovilidadUnificado espacial) {
        DefaultTableModel mGeo = modelo(tablaGeografia);
        mGeo.setRowCount(0);
        if (espacial == null) return;
        for (ResultadoCeldaUnificada c : espacial.getCeldas()) {
            // Locale.ROOT keeps the decimal point independent of the user's locale. For example,
            // 7.5 is shown as "7.50 %".
            mGeo.addRow(new Object[]{c.getCelda(), c.getLocalidad(), c.getProvincia(),
                    c.getObservaciones(), String.format(Locale.ROOT, "%.2f %%", c.getPorcentaje()),
                    fecha(c.getPrimera()), fecha(c.getUltima())});
        }
        tablaGeografia.setToolTipText("Ranking espacial del universo analizado. Incluye GENERAL y/o OTRAS FUENTES según la selección. Una cobertura de celda no equivale a una ubicación GPS exacta.");
    }

    private void cargarViajesUnificados(ResultadoEspacialMovilidadUnificado espacial) {
        DefaultTableModel mViajes = modelo(tablaViajes);
        mViajes.setRowCount(0);
        // The list is rebuilt in step with the rows, so a row index of tablaViajes is also an
        // index into this list.
        viajesMovilidadUnificadosMostrados = new ArrayList<>();
        if (espacial == null) return;
        for (ResultadoViajeUnificado v : espacial.getViajes()) {
            viajesMovilidadUnificadosMostrados.add(v);
            String recorrido = v.getRecorridoVisible();
            // Notes are appended to the route text, for example "A → B · 2 intervalo(s) extenso(s)
            // sin observaciones · REVISAR 1 tramo(s)…". Counts of zero add nothing.
            if (v.getIntervalosSinObservacion() > 0) {
                recorrido += " · " + v.getIntervalosSinObservacion()
                        + " intervalo(s) extenso(s) sin observaciones";
            }
            if (v.getAlertasCompatibilidad() > 0) {
                recorrido += " · REVISAR " + v.getAlertasCompatibilidad()
                        + " tramo(s) por compatibilidad espacio-temporal";
            }
            mViajes.addRow(new Object[]{v.getIdViaje(), v.getEntidad(), v.getOrigen(), v.getDestino(),
                    fecha(v.getInicio()), fecha(v.getFin()), v.getDuracionVisible(),
                    v.getDistanciaDirectaVisible(), v.getDistanciaAcumuladaVisible(),
                    v.getTramos(), recorrido});
        }
        tablaViajes.setToolTipText("Viajes inferidos por secuencia de observaciones celulares. Los huecos temporales se conservan como intervalos sin observación; no se inventan puntos intermedios ni rutas GPS.");
    }

}
