package Controladores;
import Modelo.Analisis.ResultadoAgrupamientoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoGrupoMovilidadUnificado;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoPatronCompuestoUnificado;
import Modelo.Analisis.ResultadoPatronesCompuestosUnificado;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.SnapshotGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Servicios.CacheGruposViajesCoincidentesAnalisis;
import Servicios.ServicioGruposViajesCoincidentesAnaliticos;
import Servicios.ServicioMapaAnalitico;
import Servicios.ServicioMapaCoincidenciasViajes;

import Vista_Previa.map.MapaPreviewPanel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Controlador del análisis.
 */
public class ControladorAnalisis {

    private final JTabbedPane tabZonas;
    private final JLabel lblEstadoFiltros;
    private JLabel lblEstadoGruposViajesCoincidentesVisual;
    private final MapaPreviewPanel mapaAnalitico;
    private JTable tablaGruposViajesCoincidentesVisual;
    private final JTable tablaMovilidad;
    private final JCheckBox chkMovilidadRelevante, chkMovilidadLocal, chkMicrocambiosMovilidad;
    private final JTable tablaClusters, tablaHallazgos;
    private final ServicioGruposViajesCoincidentesAnaliticos servicioGruposViajesCoincidentes = new ServicioGruposViajesCoincidentesAnaliticos();
    private final ServicioMapaAnalitico servicioMapaAnalitico;
    private List<ResultadoCoincidenciaViajeAnalitico> viajesCoincidentesMostrados;
    private List<ResultadoGrupoViajesCoincidentesAnalitico> gruposViajesCoincidentesMostrados = new ArrayList<>();
    private boolean viajesCoincidentesVistaAcotada;
    private List<ResultadoTransicionMovilidadUnificada> transicionesMovilidadUnificadasMostradas;
    private List<Object> clustersUnificadosMostrados, hallazgosUnificadosMostrados;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * Every exit path re-enables the "Grupos coincidentes" tab. The table, group list and map
     * selection are reset first, so an invalid minimum or an empty trip list leaves an empty view
     * rather than stale groups.
     */
    private void actualizarGruposViajesCoincidentesVisual() {
        if (tablaGruposViajesCoincidentesVisual == null) return;

        DefaultTableModel m = modelo(tablaGruposViajesCoincidentesVisual);
        m.setRowCount(0);
        // A fresh list is assigned rather than calling clear(), so a list already handed to an
        // earlier snapshot is not modified by this reset.
        gruposViajesCoincidentesMostrados = new ArrayList<>();
        // Any selection pointed into the list just replaced, so it is dropped and the map actions
        // are refreshed.
        seleccionCartograficaActual = null;
        actualizarEstadoAccionesCartograficas();

        final int minimo;
        try {
            minimo = leerMinimoEntidadesGruposViajesCoincidentes();
        } catch (IllegalArgumentException ex) {
            if (lblEstadoGruposViajesCoincidentesVisual != null)
                lblEstadoGruposViajesCoincidentesVisual.setText(ex.getMessage());
            habilitarTabPorTitulo(tabZonas, "Grupos coincidentes", true);
            return;
        }

        // Groups come only from the trips already in memory. Without them the cached snapshot for
        // the current result is cleared so no earlier grouping stays attached to it.
        if (viajesCoincidentesMostrados == null || viajesCoincidentesMostrados.isEmpty()) {
            limpiarSnapshotGruposViajesCoincidentesActual();
            if (lblEstadoGruposViajesCoincidentesVisual != null)
                lblEstadoGruposViajesCoincidentesVisual.setText("Calcule primero VIAJES COINCIDENTES. Los grupos se derivan de esas coincidencias sin consultar nuevamente la Base de Datos.");
            habilitarTabPorTitulo(tabZonas, "Grupos coincidentes", true);
            return;
        }

        ResultadoGruposViajesCoincidentesAnalitico r =
                servicioGruposViajesCoincidentes.analizar(viajesCoincidentesMostrados, minimo);
        // The list is filled before the snapshot is registered, because the snapshot is built from
        // this same list.
        gruposViajesCoincidentesMostrados.addAll(r.getGrupos());
        registrarSnapshotGruposViajesCoincidentesActual(minimo, r);
        // Rows are added in list order, so a model row index is also an index into
        // gruposViajesCoincidentesMostrados, which the selection handler relies on.
        for (ResultadoGrupoViajesCoincidentesAnalitico g : gruposViajesCoincidentesMostrados)
            m.addRow(new Object[]{
                    g.getId(), g.getTipoVisible(), g.getCantidadEntidades(), g.getEntidadesVisible(),
                    g.getViajesVisible(), territorioGrupoViajesCoincidentes(g),
                    g.getParesCompatibles(), duracionCorta(g.getDiferenciaMaximaSegundos()),
                    fecha(g.getDesde()) + " — " + fecha(g.getHasta())
            });

        if (lblEstadoGruposViajesCoincidentesVisual != null) {
            StringBuilder estado = new StringBuilder();
            estado.append(gruposViajesCoincidentesMostrados.size())
                    .append(" grupo(s) coincidente(s) · mínimo ").append(minimo).append(" entidades · ")
                    .append(r.getFirmasEvaluadas()).append(" firma(s) territorial(es) evaluada(s). ")
                    .append("Un grupo exige compatibilidad completa entre todos sus pares; no se forma sólo por transitividad.");
            // Two separate limits are reported: the grouping's own bound and the bound inherited
            // from the coincident-trips view.
            if (r.isResultadosAcotados())
                estado.append(" VISTA ACOTADA por protección de rendimiento.");
            if (viajesCoincidentesVistaAcotada)
                estado.append(" ADVERTENCIA: VIAJES COINCIDENTES también está acotado, por lo que los grupos pueden ser parciales.");
            lblEstadoGruposViajesCoincidentesVisual.setText(estado.toString());
        }
        habilitarTabPorTitulo(tabZonas, "Grupos coincidentes", true);
        ajustarColumnasAnaliticas();
    }

    /**
     * A null grouping result clears the cache entry instead of registering one. The entry is keyed
     * by the unified result when present, otherwise by the base result; with neither, nothing is
     * stored.
     */
    private void registrarSnapshotGruposViajesCoincidentesActual(int minimoEntidades, ResultadoGruposViajesCoincidentesAnalitico resultadoGrupos) {
        if (resultadoGrupos == null) {
            limpiarSnapshotGruposViajesCoincidentesActual();
            return;
        }
        SnapshotGruposViajesCoincidentesAnalitico snapshot = new SnapshotGruposViajesCoincidentesAnalitico(
                minimoEntidades, resultadoGrupos.getFirmasEvaluadas(), resultadoGrupos.isResultadosAcotados() || viajesCoincidentesVistaAcotada, gruposViajesCoincidentesMostrados);
        if (ultimoResultadoUnificado != null) CacheGruposViajesCoincidentesAnalisis.registrar(ultimoResultadoUnificado, snapshot);
        else if (ultimoResultado != null) CacheGruposViajesCoincidentesAnalisis.registrar(ultimoResultado, snapshot);
    }

    /**
     * Uses the same key preference as registration, so clearing hits the entry that was
     * registered.
     */
    private void limpiarSnapshotGruposViajesCoincidentesActual() {
        if (ultimoResultadoUnificado != null) CacheGruposViajesCoincidentesAnalisis.limpiar(ultimoResultadoUnificado);
        else if (ultimoResultado != null) CacheGruposViajesCoincidentesAnalisis.limpiar(ultimoResultado);
    }

    /**
     * A corridor shows origin and destination, a convergence only the destination, and a departure
     * only the origin. A null or other type gives "—".
     */
    private String territorioGrupoViajesCoincidentes(ResultadoGrupoViajesCoincidentesAnalitico g) {
        if (g == null || g.getTipo() == null) return "—";
        switch (g.getTipo()) {
            case CORREDOR_MULTIPLE:
                return textoSeguroGrupo(g.getTerritorioOrigen()) + " → " + textoSeguroGrupo(g.getTerritorioDestino());
            case CONVERGENCIA_MULTIPLE_DESTINO:
                return "Destino: " + textoSeguroGrupo(g.getTerritorioDestino());
            case SALIDA_MULTIPLE:
                return "Origen: " + textoSeguroGrupo(g.getTerritorioOrigen());
            default:
                return "—";
        }
    }

    /**
     * Null or blank territory text becomes a generic placeholder rather than an empty cell.
     */
    private String textoSeguroGrupo(String valor) {
        String v = valor == null ? "" : valor.trim();
        return v.isEmpty() ? "territorio compatible" : v;
    }

    /**
     * The selection is reset first, so every early return leaves no stale map selection.
     */
    private void seleccionarGrupoViajesCoincidentesActual() {
        seleccionCartograficaActual = null;
        if (tablaGruposViajesCoincidentesVisual == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int filaVista = tablaGruposViajesCoincidentesVisual.getSelectedRow();
        if (filaVista < 0) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        // The view row is converted to a model row because the table may be sorted. The index is
        // then bounds-checked against the list, since table and list can drift apart.
        int fila = tablaGruposViajesCoincidentesVisual.convertRowIndexToModel(filaVista);
        if (fila < 0 || fila >= gruposViajesCoincidentesMostrados.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }

        ResultadoGrupoViajesCoincidentesAnalitico g = gruposViajesCoincidentesMostrados.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE,
                g.getId(),
                g.getEntidadesVisible(),
                g.getTipoVisible() + " · " + territorioGrupoViajesCoincidentes(g) + " · " + g.getCantidadEntidades() + " entidades · viajes: " + g.getViajesVisible(),
                "Coincidencia colectiva: el visor representa los viajes completos de cada integrante, cada uno con su propia secuencia y reproductor cronológico. Todos los pares satisfacen el criterio territorial seleccionado. No se infiere una ruta GPS ni un desplazamiento físico conjunto.");
        // Trips are offered from both the unified spatial result and the base mobility result,
        // with an empty list for whichever is absent. The returned count is treated as the number
        // of trips actually represented.
        int cantidad = ServicioMapaCoincidenciasViajes.prepararGrupo(
                g,
                solicitud,
                ultimoResultadoUnificado != null && ultimoResultadoUnificado.getEspacialMovilidad() != null
                        ? ultimoResultadoUnificado.getEspacialMovilidad().getViajes()
                        : Collections.emptyList(),
                ultimoResultado != null && ultimoResultado.getMovilidad() != null
                        ? ultimoResultado.getMovilidad().getViajes()
                        : Collections.emptyList());
        seleccionCartograficaActual = solicitud;

        // Record references take precedence. Event ids are used only when there are no references
        // and a base result exists. Playback is enabled only with at least two trips.
        if (!solicitud.getReferenciasRegistros().isEmpty()) {
            presentarMapaUnificadoAsincrono(mapaAnalitico, solicitud, cantidad >= 2);
        } else if (ultimoResultado != null && !solicitud.getIdsEventos().isEmpty()) {
            servicioMapaAnalitico.actualizarEventosSeleccionados(mapaAnalitico, ultimoResultado, solicitud.getIdsEventos(), cantidad >= 2, g.getEntidadesVisible());
        }
        if (lblEstadoFiltros != null) lblEstadoFiltros.setText(
                g.getId() + " · " + g.getTipoVisible() + " · " + g.getCantidadEntidades() + " entidades · " + cantidad + " viajes efectivamente representados · " + territorioGrupoViajesCoincidentes(g) + " · Dif. máx. " + duracionCorta(g.getDiferenciaMaximaSegundos()) + (cantidad >= 2 ? " · mapa: recorridos independientes con reproductor" : " · faltan recorridos completos para reproducir"));
        actualizarEstadoAccionesCartograficas();
    }

    /**
     * The shown-transitions list is reset even when espacial is null, so it always parallels the
     * table rows.
     */
    private void cargarTablaMovilidadUnificada(ResultadoEspacialMovilidadUnificado espacial) {
        DefaultTableModel modelo = modelo(tablaMovilidad); modelo.setRowCount(0); transicionesMovilidadUnificadasMostradas = new ArrayList<>();
        if (espacial == null) return;
        for (ResultadoTransicionMovilidadUnificada t : espacial.getTransiciones()) {
            if (!mostrarTransicionMovilidadUnificada(t)) continue;
            transicionesMovilidadUnificadasMostradas.add(t);
            modelo.addRow(new Object[]{
                    t.getTipoVisible(), t.getEntidad(), t.getDesde(), t.getHacia(),
                    t.getDistanciaVisible(), t.getOcurrencias(), fecha(t.getPrimera()), fecha(t.getUltima())
            });
        }
        tablaMovilidad.setToolTipText("La velocidad mostrada, cuando existe, es la mínima necesaria entre dos observaciones. REVISAR compatibilidad señala un salto extraordinariamente rápido; no determina su causa.");
    }

    /**
     * Each transition type is shown only while its checkbox is ticked. Null or unrecognised types
     * are always hidden.
     */
    private boolean mostrarTransicionMovilidadUnificada(ResultadoTransicionMovilidadUnificada transicion) {
        if (transicion == null || transicion.getTipo() == null) return false;
        switch (transicion.getTipo()) {
            case DESPLAZAMIENTO_RELEVANTE:
                return chkMovilidadRelevante.isSelected();
            case DESPLAZAMIENTO_LOCAL:
                return chkMovilidadLocal.isSelected();
            case MICROCAMBIO_CELULAR:
                return chkMicrocambiosMovilidad.isSelected();
            default:
                return false;
        }
    }

    /**
     * Both tables and both lists are reset together. The cluster list mixes joint mobilities and
     * then groups, in the same order as the table rows.
     */
    private void cargarPatronesCompuestosUnificados(ResultadoAnalisisUnificado resultado) {
        DefaultTableModel modeloClusters = modelo(tablaClusters), modeloHallazgos = modelo(tablaHallazgos);
        modeloClusters.setRowCount(0); modeloHallazgos.setRowCount(0);
        clustersUnificadosMostrados = new ArrayList<>(); hallazgosUnificadosMostrados = new ArrayList<>();
        if (resultado == null || resultado.getPatronesCompuestos() == null) return;
        ResultadoPatronesCompuestosUnificado patrones = resultado.getPatronesCompuestos();
        for (ResultadoMovilidadConjuntaUnificada m : patrones.getMovilidadesConjuntas()) {
            clustersUnificadosMostrados.add(m);
            // Example: 3 episodes and 2 places with truncation give "3 episodio(s) · 2+ lugar(es)
            // · …".
            String criterios = m.getEpisodiosCoincidentes() + " episodio(s) · " + m.getLugaresDistintos()
                    + (m.isLugaresTruncados() ? "+" : "") + " lugar(es) · "
                    + m.getTransicionesCompartidas() + " transición(es) compartida(s) · "
                    + m.getEpisodiosMismaCelda() + " misma celda · "
                    + m.getEpisodiosSuperposicion() + " superposición(es)";
            // The distance is omitted when its visible text is exactly "No determinable".
            if (!"No determinable".equals(m.getDistanciaVisible())) criterios += " · recorrido aprox. " + m.getDistanciaVisible();
            if (m.getIntervalosExtensosSinObservacion() > 0) criterios += " · " + m.getIntervalosExtensosSinObservacion() + " intervalo(s) extenso(s) sin observación";
            modeloClusters.addRow(new Object[]{m.getId(), "Movilidad correlacionada", m.getEntidadesVisible(),
                    criterios + " · " + m.getRecorridoVisible(), m.getEpisodiosCoincidentes() + " episodio(s)"});
        }
        for (ResultadoGrupoMovilidadUnificado g : patrones.getGrupos()) {
            clustersUnificadosMostrados.add(g);
            modeloClusters.addRow(new Object[]{g.getId(), "Grupo de movilidad correlacionada", g.getMiembrosVisible(),
                    g.getEnlacesMovilidad() + " enlace(s) · " + g.getTransicionesCompartidas() + " transición(es) compartida(s) · " + g.getDinamica(),
                    g.getEvidenciasMuestra().size() + " referencia(s) de muestra"});
        }
        for (ResultadoPatronCompuestoUnificado h : patrones.getHallazgos()) {
            hallazgosUnificadosMostrados.add(h);
            modeloHallazgos.addRow(new Object[]{h.getId(), h.getTipo().getTextoVisible(), h.getEntidades(),
                    h.getDescripcion() + (h.getCriterios().isEmpty() ? "" : " Criterios: " + h.getCriterios() + "."),
                    h.getEvidenciasVisible(), "—"});
        }
        tablaClusters.setToolTipText("HF38 8C5: agrupamientos descriptivos por movilidad correlacionada. Un grupo enlaza identidades por trayectorias compatibles; no implica que todos sus miembros hayan estado simultáneamente juntos.");
        tablaHallazgos.setToolTipText("Hallazgos compuestos explicables: combinan relación numérica, co-presencia y/o movilidad correlacionada. No utilizan un puntaje opaco de probabilidad.");
    }

    /**
     * This appends to the tables without clearing them. The lists are created only when null, so
     * rows and lists stay aligned only if both were reset together beforehand.
     */
    private void cargarIdentidadTecnicaUnificada(ResultadoAnalisisUnificado resultado) {
        if (resultado == null || resultado.getIdentidadTecnica() == null) return;
        ResultadoIdentidadTecnicaUnificada tecnica = resultado.getIdentidadTecnica();
        DefaultTableModel modeloClusters = modelo(tablaClusters), modeloHallazgos = modelo(tablaHallazgos);
        if (clustersUnificadosMostrados == null) clustersUnificadosMostrados = new ArrayList<>();
        if (hallazgosUnificadosMostrados == null) hallazgosUnificadosMostrados = new ArrayList<>();
        for (ResultadoAgrupamientoIdentidadTecnicaUnificada grupo : tecnica.getAgrupamientos()) {
            clustersUnificadosMostrados.add(grupo);
            // Both sources give the combined label and other sources alone give "OTRAS FUENTES".
            // Every other case, including general-only, is labelled "LLAMADAS/SMS/GPRS".
            String repositorios = grupo.isObservadoEnGeneral() && grupo.isObservadoEnOtrasFuentes() ? "GENERAL + OTRAS FUENTES" : grupo.isObservadoEnOtrasFuentes() ? "OTRAS FUENTES" : "LLAMADAS/SMS/GPRS";
            // The check compares the enum constant name with the text "IP".
            String cautela = grupo.getTipo().name().equals("IP") ? " · IP compartida: indicio técnico débil" : "";
            modeloClusters.addRow(new Object[]{grupo.getId(), grupo.getTipo().getTextoVisible() + " compartido", grupo.getEntidadesVisible(), grupo.getTipo().getTextoVisible() + " " + grupo.getValorTecnico() + " · " + grupo.getRegistros() + " registro(s) · " + repositorios + cautela, grupo.getEvidenciasMuestra().size() + " referencia(s) de muestra"});
        }
        for (ResultadoHallazgoIdentidadTecnicaUnificada hallazgo : tecnica.getHallazgos()) {
            hallazgosUnificadosMostrados.add(hallazgo);
            modeloHallazgos.addRow(new Object[]{hallazgo.getId(), hallazgo.getTipo().getTextoVisible(), hallazgo.getEntidades(), hallazgo.getDescripcion() + (hallazgo.getCriterios().isEmpty() ? "" : " Criterios: " + hallazgo.getCriterios() + "."), hallazgo.getEvidenciasMuestra().size() + " referencia(s) de muestra", "—"});
        }
        // Tooltips are replaced only when items exist. Otherwise the tooltip set by the previous
        // loader stays.
        if (!tecnica.getAgrupamientos().isEmpty()) tablaClusters.setToolTipText("Agrupamientos explicables por movilidad correlacionada y/o identidad técnica compartida. IMEI/IMSI/IP son asociaciones técnicas; no atribuyen por sí solas identidad personal.");
        if (!tecnica.getHallazgos().isEmpty()) tablaHallazgos.setToolTipText("Hallazgos compuestos y técnicos trazables. Una IP compartida se considera indicio débil porque puede ser dinámica, compartida o CGNAT; no se utiliza como equivalencia de persona o equipo.");
    }

}
