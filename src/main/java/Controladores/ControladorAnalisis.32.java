package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.ResultadoAgrupamientoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoGrupoMovilidadUnificado;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoSucesionAnalitica;
import Modelo.Analisis.ResultadoSucesionTemporalUnificada;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoClusterAnalitico;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JLabel;
import javax.swing.JTable;

public class ControladorAnalisis {

    private final JLabel lblEstadoFiltros;
    private final JTable tablaNexos;
    private final JTable tablaClusters;
    private final JTable tablaSucesiones;
    private final JTable tablaEvidencias;

    private java.util.List<EvidenciaCartograficaAnalitica> evidenciasMostradas;
    private java.util.List<Object> clustersUnificadosMostrados;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * Rebuilds the map selection for the highlighted row of the links table. A unified result
     * takes precedence over the base result. The current selection is cleared first, so every
     * early return leaves nothing selected, and each exit path refreshes the map actions.
     */
    private void seleccionarNexoActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getRedMultirrelacional() != null) {
            int fila = filaModeloSeleccionada(tablaNexos);
            java.util.List<ResultadoNexoMultirrelacionalUnificado> nexos =
                    ultimoResultadoUnificado.getRedMultirrelacional().getNexos();
            if (fila < 0 || fila >= nexos.size()) {
                actualizarEstadoAccionesCartograficas();
                return;
            }
            ResultadoNexoMultirrelacionalUnificado nexo = nexos.get(fila);
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    "UNI-NEXO:" + nexo.getClaveA() + ":" + nexo.getClaveB(),
                    nexo.getEntidadA() + " / " + nexo.getEntidadB(),
                    "Nexo multirrelacional",
                    "Referencias trazables de los indicadores que unen a ambas entidades. Puede combinar comunicación, temporalidad, espacio, identidad técnica y movilidad.");
            ConsultaReferenciasContextualesAnaliticas consultaNexo =
                    ContextoConsultaReferenciasResultadoAnalitico.obtener(nexo);
            // Unlike the successions and joint-mobility groups, a unified link with no contextual
            // reference query is rejected outright rather than opened with only its sample
            // references.
            if (consultaNexo == null) {
                if (lblEstadoFiltros != null) {
                    lblEstadoFiltros.setText("No hay criterio documental exhaustivo para este nexo. Vuelva a ejecutar el análisis para reconstruir las referencias.");
                }
                actualizarEstadoAccionesCartograficas();
                return;
            }
            ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaNexo);
            solicitud.agregarReferencias(nexo.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud;
            actualizarEstadoAccionesCartograficas();
            return;
        }

        if (ultimoResultado == null || ultimoResultado.getRelacional() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int fila = filaModeloSeleccionada(tablaNexos);
        java.util.List<ResultadoNexoAnalitico> nexos = ultimoResultado.getRelacional().getNexos();
        if (fila < 0 || fila >= nexos.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoNexoAnalitico nexo = nexos.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                referenciaParNoDirigida("NEXO", nexo.getIdEntidadA(), nexo.getIdEntidadB()),
                nexo.getEntidadA() + " / " + nexo.getEntidadB(),
                "Nexo analítico entre las dos entidades seleccionadas",
                "Representación de los eventos trazables que sustentan indicadores relacionales, temporales o espacio-temporales del nexo seleccionado.");
        solicitud.agregarIdsEventos(idsEventosNexo(nexo));
        completarPeriodoDesdeEventos(solicitud);
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
    }

    /**
     * Collects the event ids behind one base link from every analysis that names both entities.
     * The LinkedHashSet drops duplicate ids but keeps first-seen order: direct relations, then
     * common contacts, then spatio-temporal coincidences, then successions. The caller must
     * already have checked that getRelacional() is not null.
     */
    private Set<Integer> idsEventosNexo(ResultadoNexoAnalitico nexo) {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        if (nexo == null || ultimoResultado == null) {
            return ids;
        }
        long a = nexo.getIdEntidadA();
        long b = nexo.getIdEntidadB();
        for (ResultadoRelacionDirectaAnalitica r : ultimoResultado.getRelacional().getRelacionesDirectas()) {
            if (mismoPar(a, b, r.getIdEntidadA(), r.getIdEntidadB())) {
                ids.addAll(r.getIdsEventos());
            }
        }
        // A common contact counts only when both entities are among its members. The contact may
        // include more entities than the pair.
        for (ResultadoContactoEntidadAnalitica c : ultimoResultado.getRelacional().getContactosComunes()) {
            if (c.getIdsEntidades().contains(a) && c.getIdsEntidades().contains(b)) {
                ids.addAll(c.getIdsEventos());
            }
        }
        // Cross activity is optional, so the link may be backed only by relational events.
        if (ultimoResultado.getActividadCruzada() != null) {
            for (ResultadoCoincidenciaAnalitica c : ultimoResultado.getActividadCruzada().getCoincidenciasEspacioTemporales()) {
                if (mismoPar(a, b, c.getIdEntidadA(), c.getIdEntidadB())) {
                    // Null event ids are skipped so the set holds only real events.
                    if (c.getIdEventoA() != null) {
                        ids.add(c.getIdEventoA());
                    }
                    if (c.getIdEventoB() != null) {
                        ids.add(c.getIdEventoB());
                    }
                }
            }
            for (ResultadoSucesionAnalitica s : ultimoResultado.getActividadCruzada().getSucesiones()) {
                // The pair matches in either direction, so successions A→B and B→A both feed the
                // same link.
                if (mismoPar(a, b, s.getIdPrecedente(), s.getIdSiguiente())) {
                    if (s.getIdEventoPrecedente() != null) {
                        ids.add(s.getIdEventoPrecedente());
                    }
                    if (s.getIdEventoSiguiente() != null) {
                        ids.add(s.getIdEventoSiguiente());
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Unordered pair equality, so (3, 7) matches (7, 3).
     */
    private boolean mismoPar(long a1, long b1, long a2, long b2) {
        return (a1 == a2 && b1 == b2) || (a1 == b2 && b1 == a2);
    }

    // Clave independiente del orden de las dos entidades.
    private String referenciaParNoDirigida(String prefijo, long a, long b) {
        return prefijo + ":" + Math.min(a, b) + "|" + Math.max(a, b);
    }

    /**
     * evidenciasMostradas must be non-null and must match the table's model rows, because the row
     * index is used directly as a list index.
     */
    private void seleccionarEvidenciaActual() {
        seleccionCartograficaActual = null;
        int fila = filaModeloSeleccionada(tablaEvidencias);
        if (fila < 0 || fila >= evidenciasMostradas.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        EvidenciaCartograficaAnalitica evidencia = evidenciasMostradas.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                evidencia.getTipo(),
                evidencia.getCodigo().isEmpty() ? evidencia.getReferenciaOrigen() : evidencia.getCodigo(),
                evidencia.getEntidades(),
                evidencia.getCriterio(),
                evidencia.getDescripcion());
        solicitud.agregarIdsEventos(evidencia.getIdsEventos());
        solicitud.agregarReferencias(evidencia.getReferenciasAnaliticas());
        completarPeriodoDesdeEventos(solicitud);
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
    }

    /**
     * In unified mode the cluster table lists heterogeneous items, so the request is built per
     * item type. A null request, or one without references, leaves nothing selected and explains
     * why in the status label.
     */
    private void seleccionarClusterActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null) {
            int fila = filaModeloSeleccionada(tablaClusters);
            if (fila < 0 || fila >= clustersUnificadosMostrados.size()) {
                actualizarEstadoAccionesCartograficas();
                return;
            }
            Object item = clustersUnificadosMostrados.get(fila);
            SolicitudEvidenciaCartograficaAnalitica solicitud = construirSolicitudClusterUnificado(item, fila);
            if (solicitud == null || !solicitud.tieneReferencias()) {
                lblEstadoFiltros.setText("El agrupamiento seleccionado no conserva referencias persistentes suficientes para abrir su subconjunto.");
                actualizarEstadoAccionesCartograficas();
                return;
            }
            seleccionCartograficaActual = solicitud;
            lblEstadoFiltros.setText("Agrupamiento seleccionado: " + solicitud.getReferenciasRegistros().size()
                    + " referencia(s) disponibles. VER REFERENCIAS y VER EN MAPA trabajan exclusivamente con este subconjunto.");
            actualizarEstadoAccionesCartograficas();
            return;
        }

        if (ultimoResultado == null || ultimoResultado.getClusters() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int fila = filaModeloSeleccionada(tablaClusters);
        java.util.List<ResultadoClusterAnalitico> clusters = ultimoResultado.getClusters().getClusters();
        if (fila < 0 || fila >= clusters.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoClusterAnalitico c = clusters.get(fila);
        TipoEvidenciaCartograficaAnalitica tipo;
        // GEOGRAFICO and MIXTO map to their own map evidence types. Any other cluster type,
        // including null, opens as a plain event selection.
        if (c.getTipo() == TipoClusterAnalitico.GEOGRAFICO) {
            tipo = TipoEvidenciaCartograficaAnalitica.CLUSTER_GEOGRAFICO;
        } else if (c.getTipo() == TipoClusterAnalitico.MIXTO) {
            tipo = TipoEvidenciaCartograficaAnalitica.CLUSTER_MIXTO;
        } else {
            tipo = TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS;
        }
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                tipo,
                c.getIdCluster(),
                c.getMiembrosVisible(),
                c.getCriterios(),
                "Subconjunto de eventos que fundamenta el clúster descriptivo seleccionado. La representación cartográfica no agrega eventos del resto del universo ni infiere una trayectoria.");
        solicitud.agregarIdsEventos(c.getIdsEventos());
        completarPeriodoDesdeEventos(solicitud);
        // The check comes after the event ids are added, so a cluster without persistent events is
        // never selected.
        if (!solicitud.tieneReferencias()) {
            lblEstadoFiltros.setText("El clúster seleccionado no contiene eventos persistentes para abrir en el visor contextual.");
            actualizarEstadoAccionesCartograficas();
            return;
        }
        seleccionCartograficaActual = solicitud;
        lblEstadoFiltros.setText("Clúster seleccionado. VER REFERENCIAS y VER EN MAPA trabajan exclusivamente con los eventos que lo fundamentan.");
        actualizarEstadoAccionesCartograficas();
    }

    /**
     * Handles only the three unified grouping types and returns null for anything else. A null or
     * blank id falls back to a prefix plus the row index, e.g. row 4 gives "UNI-MOVILIDAD:4".
     */
    private SolicitudEvidenciaCartograficaAnalitica construirSolicitudClusterUnificado(Object item, int fila) {
        if (item == null) {
            return null;
        }
        if (item instanceof ResultadoMovilidadConjuntaUnificada m) {
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.CLUSTER_MIXTO,
                    m.getId() == null || m.getId().trim().isEmpty() ? "UNI-MOVILIDAD:" + fila : m.getId(),
                    m.getEntidadesVisible(),
                    "Movilidad correlacionada",
                    "Subconjunto de referencias que fundamenta el agrupamiento de movilidad correlacionada seleccionado. Se representan las ubicaciones observadas disponibles; no se construye una ruta GPS ni se incorporan registros ajenos al agrupamiento.");
            // Unified groups carry their own first and last timestamps, so the period is set
            // directly instead of being derived from events.
            solicitud.setDesde(m.getPrimera());
            solicitud.setHasta(m.getUltima());
            ConsultaReferenciasContextualesAnaliticas consultaMovilidadConjunta =
                    ContextoConsultaReferenciasResultadoAnalitico.obtener(m);
            // The contextual query is optional here: without it the request still opens with the
            // sample references.
            if (consultaMovilidadConjunta != null) {
                ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaMovilidadConjunta);
            }
            solicitud.agregarReferencias(referenciasUnicas(m.getEvidenciasMuestra()));
            return solicitud;
        }
        if (item instanceof ResultadoGrupoMovilidadUnificado g) {
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.CLUSTER_MIXTO,
                    g.getId() == null || g.getId().trim().isEmpty() ? "UNI-GRUPO-MOVILIDAD:" + fila : g.getId(),
                    g.getMiembrosVisible(),
                    "Grupo de movilidad correlacionada",
                    "Subconjunto de referencias que fundamenta el grupo de movilidad correlacionada seleccionado. La vista es descriptiva del agrupamiento y no implica presencia simultánea ni una trayectoria física común.");
            solicitud.setDesde(g.getPrimera());
            solicitud.setHasta(g.getUltima());
            solicitud.agregarReferencias(referenciasUnicas(g.getEvidenciasMuestra()));
            return solicitud;
        }
        if (item instanceof ResultadoAgrupamientoIdentidadTecnicaUnificada g) {
            // A null technical type falls back to a generic label so the criterion text is never
            // built from null.
            String tipoTecnico = g.getTipo() == null ? "Identidad técnica" : g.getTipo().getTextoVisible();
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    g.getId() == null || g.getId().trim().isEmpty() ? "UNI-IDENTIDAD-TECNICA:" + fila : g.getId(),
                    g.getEntidadesVisible(),
                    tipoTecnico + " compartido",
                    "Subconjunto de referencias que fundamenta el agrupamiento por identidad técnica compartida. Sólo se representa la geografía realmente disponible en esas referencias; no se agrega el resto del universo ni se infiere desplazamiento.");
            solicitud.setDesde(g.getPrimera());
            solicitud.setHasta(g.getUltima());
            solicitud.agregarReferencias(referenciasUnicas(g.getEvidenciasMuestra()));
            return solicitud;
        }
        return null;
    }

    /**
     * Same precedence as the other selectors: unified successions first, then base successions.
     */
    private void seleccionarSucesionActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getActividadTemporalCruzada() != null) {
            int fila = filaModeloSeleccionada(tablaSucesiones);
            java.util.List<ResultadoSucesionTemporalUnificada> sucesiones =
                    ultimoResultadoUnificado.getActividadTemporalCruzada().getSucesiones();
            if (fila < 0 || fila >= sucesiones.size()) {
                actualizarEstadoAccionesCartograficas();
                return;
            }
            ResultadoSucesionTemporalUnificada sucesion = sucesiones.get(fila);
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    "UNI-SUC:" + sucesion.getPrecedente() + ">" + sucesion.getSiguiente(),
                    sucesion.getPrecedente() + " / " + sucesion.getSiguiente(),
                    "Sucesión temporal",
                    "Secuencia observada dentro del contexto " + sucesion.getContexto() + ". No acredita por sí sola desplazamiento físico.");
            solicitud.setDesde(sucesion.getPrimera());
            solicitud.setHasta(sucesion.getUltima());
            ConsultaReferenciasContextualesAnaliticas consultaSucesion =
                    ContextoConsultaReferenciasResultadoAnalitico.obtener(sucesion);
            if (consultaSucesion != null) {
                ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaSucesion);
            }
            solicitud.agregarReferencias(sucesion.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud;
            actualizarEstadoAccionesCartograficas();
            return;
        }

        if (ultimoResultado == null || ultimoResultado.getActividadCruzada() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int fila = filaModeloSeleccionada(tablaSucesiones);
        java.util.List<ResultadoSucesionAnalitica> sucesiones = ultimoResultado.getActividadCruzada().getSucesiones();
        if (fila < 0 || fila >= sucesiones.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoSucesionAnalitica sucesion = sucesiones.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                "SUC:" + sucesion.getIdPrecedente() + ">" + sucesion.getIdSiguiente(),
                sucesion.getPrecedente() + " / " + sucesion.getSiguiente(),
                "Relevo de actividad dentro de la ventana temporal configurada",
                "Actividad de " + sucesion.getPrecedente() + " seguida por actividad de " + sucesion.getSiguiente()
                    + " tras " + formatearDuracion(sucesion.getIntervaloSegundos())
                    + ". No acredita apagado ni encendido físico de dispositivos.");
        // A base succession spans exactly from the preceding event to the following one, so only
        // those two events and instants define the request.
        solicitud.setDesde(sucesion.getMomentoPrecedente());
        solicitud.setHasta(sucesion.getMomentoSiguiente());
        solicitud.agregarIdEvento(sucesion.getIdEventoPrecedente());
        solicitud.agregarIdEvento(sucesion.getIdEventoSiguiente());
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
    }

}
