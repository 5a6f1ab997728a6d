package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoMovilidadAnalitica;
import Servicios.CacheMetricasComunicacionTecnicaAnalisis;
import Servicios.CacheMetricasEspacialesAnalisis;
import Servicios.ContextoSegmentacionRecorridoAnalitico;
import Servicios.ContextoTipoMapaReferenciasAnaliticas;

import java.awt.Component;
import java.awt.Window;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.SwingUtilities;

/**
 * Opens contextual reference dialogs for the most recent unified result. Every entry point returns
 * without effect when there is no result, no selected profile, or the index falls outside its
 * list.
 */
public class ControladorAnalisis {

    private final Component parent;
    private final AccionesAnalisisMapa accionesMapa;

    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    private void abrirReferenciaPerfilDia(int diaIso) {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        // diaIso follows ISO numbering, 1 = Monday to 7 = Sunday. For example, 3 selects dias[2],
        // "Miércoles". Values outside 1..7 are ignored.
        if (p == null || diaIso < 1 || diaIso > 7) {
            return;
        }
        String[] dias = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"};
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.perfilDiaSemana(
                dias[diaIso - 1] + " · " + p.getEntidadVisible(),
                "Eventos del perfil ocurridos en " + dias[diaIso - 1],
                clavePersistentePerfil(p), diaIso, p.getPrimera(), p.getUltima()));
    }

    private void abrirReferenciaPerfilDireccion(int indice) {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        // Indices 0..2 map by position into both codigos and nombres, so the two arrays must stay
        // aligned.
        if (p == null || indice < 0 || indice > 2) {
            return;
        }
        String[] codigos = {"ORIGEN", "DESTINO", "NO_DETERMINADA"};
        String[] nombres = {"Como origen", "Como destino", "No determinada"};
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.perfilDireccion(
                "Direccionalidad · " + nombres[indice] + " · " + p.getEntidadVisible(),
                "Comunicaciones en las que el perfil figura " + nombres[indice].toLowerCase(Locale.ROOT),
                clavePersistentePerfil(p), identificadoresDireccionalesPerfil(p), codigos[indice],
                p.getPrimera(), p.getUltima()));
    }

    private void abrirReferenciaPerfilRelacion(int indice) {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        List<ResultadoRelacionDirectaUnificada> relaciones = relacionesPerfilOrdenadas(p);
        // Only the first seven ordered relations can be opened, even when the list holds more.
        if (p == null || indice < 0 || indice >= relaciones.size() || indice >= 7) {
            return;
        }
        ResultadoRelacionDirectaUnificada r = relaciones.get(indice);
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.parDirecto(
                r.getClaveA(), r.getClaveB(),
                "Relación directa · " + r.getEntidadA() + " / " + r.getEntidadB())
                .conIdConjunto("REL-" + normalizarTextoInteraccion(r.getClaveA()) + "-"
                        + normalizarTextoInteraccion(r.getClaveB())));
    }

    private void abrirReferenciaPerfilRepositorio(String repositorio) {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        if (p == null) {
            return;
        }
        // Any value other than OTRAS_FUENTES, compared without case, falls back to GENERAL. That
        // includes null.
        String repo = "OTRAS_FUENTES".equalsIgnoreCase(repositorio) ? "OTRAS_FUENTES" : "GENERAL";
        String visible = "OTRAS_FUENTES".equals(repo) ? "OTRAS FUENTES" : "GENERAL";
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.perfilRepositorio(
                visible + " · " + p.getEntidadVisible(),
                "Registros del perfil procedentes de " + visible,
                clavePersistentePerfil(p), repo, p.getPrimera(), p.getUltima()));
    }

    private void abrirReferenciaPerfilCelda(int indice) {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        List<Map.Entry<String, Long>> celdas = celdasPerfilOrdenadas(p);
        if (p == null || indice < 0 || indice >= celdas.size()) {
            return;
        }
        // The index refers to the order returned by celdasPerfilOrdenadas.
        String celda = celdas.get(indice).getKey();
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.perfilCelda(
                "Celda / ubicación " + celda + " · " + p.getEntidadVisible(),
                "Eventos del perfil observados exactamente en la celda / ubicación " + celda,
                clavePersistentePerfil(p), celda, p.getPrimera(), p.getUltima()));
    }

    private boolean correspondeTransicionAlPerfil(ResultadoTransicionMovilidadUnificada t,
            ResultadoPerfilEntidadUnificado p) {
        // Null transitions and a missing profile never match.
        return t != null && p != null && correspondeTextoAlPerfil(t.getEntidad(), p);
    }

    private void abrirReferenciaPerfilTecnica() {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        if (p == null) {
            return;
        }
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.perfilTecnica(
                "Referencias técnicas · " + p.getEntidadVisible(),
                "Registros del perfil que contienen IMEI, IMSI o IP",
                clavePersistentePerfil(p), p.getPrimera(), p.getUltima()));
    }

    private void abrirReferenciaPerfilCambiosCelda() {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        if (p == null || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getEspacialMovilidad() == null) {
            return;
        }
        List<ConsultaReferenciasContextualesAnaliticas> consultas = new ArrayList<>();
        List<String> grupos = new ArrayList<>();
        for (ResultadoTransicionMovilidadUnificada t : ultimoResultadoUnificado.getEspacialMovilidad().getTransiciones()) {
            if (!correspondeTransicionAlPerfil(t, p)) {
                continue;
            }
            // A query already registered for the transition takes priority. The exact transition
            // query is built only when none exists.
            ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(t);
            if (q == null) {
                q = ConsultaReferenciasContextualesAnaliticas.transicionMovilidadExacta(
                        "Cambio de celda · " + t.getEntidad(),
                        "Referencias fuente exactas de " + t.getDesde() + " → " + t.getHacia(),
                        t.getEntidad(), t.getDesde(), t.getHacia(), t.getPrimera(), t.getUltima());
            }
            // consultas and grupos are parallel lists, so entry i of grupos labels query i. For
            // example, a transition from A to B gives "MOV:A>B".
            consultas.add(q);
            grupos.add("MOV:" + t.getDesde() + ">" + t.getHacia());
        }
        // If no transition belongs to the profile, no dialog opens.
        if (consultas.isEmpty()) {
            return;
        }
        // The union is shown with the mobility-transition map type instead of the default
        // event-selection type.
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.unionExacta(
                "Cambios de celda · " + p.getEntidadVisible(),
                "Unión exacta de los registros fuente que fundamentan las transiciones del perfil",
                consultas, grupos).conIdConjunto("MOV-PERFIL-" + normalizarTextoInteraccion(p.getClaveEntidad())),
                TipoEvidenciaCartograficaAnalitica.TRANSICION_MOVILIDAD);
    }

    private void abrirRedIdentidadesTecnicas() {
        if (ultimoResultadoUnificado == null || ultimoResultadoUnificado.getIdentidadTecnica() == null) {
            return;
        }
        // parent may itself be the window. Otherwise its window ancestor is used, which is null
        // when the component is not inside a window.
        Window w = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        DialogoRedIdentidadTecnicaAnalitica.mostrar(w, ultimoResultadoUnificado, solicitud -> {
            // When no map actions are configured, "view on map" requests are dropped.
            if (accionesMapa != null) {
                accionesMapa.verEnMapa(solicitud);
            }
        });
    }

    private void abrirReferenciaTecnica(String tipo, int indice) {
        String valor = claveRankingTecnica(tipo, indice);
        // An empty key means the index is outside the technical ranking.
        if (valor.isEmpty()) {
            return;
        }
        // Any tipo other than "IMEI" is queried as IMSI.
        ConsultaReferenciasContextualesAnaliticas q = "IMEI".equals(tipo)
                ? ConsultaReferenciasContextualesAnaliticas.imei(valor)
                : ConsultaReferenciasContextualesAnaliticas.imsi(valor);
        abrirVisorReferenciasContextuales(q);
    }

    private void abrirReferenciaDuracion(int indice) {
        // The five duration buckets are passed by index together with their label, so this order
        // must match the bucket order expected by duracionLlamada.
        String[] etiquetas = {"Hasta 30 s", "31-60 s", "1-2 min", "2-5 min", "Más de 5 min"};
        if (indice < 0 || indice >= etiquetas.length) {
            return;
        }
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.duracionLlamada(indice, etiquetas[indice]));
    }

    private void abrirReferenciaTrafico(int indice) {
        String valor = claveRankingTecnica("TRAFICO", indice);
        if (valor.isEmpty()) {
            return;
        }
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.tipoTrafico(valor));
    }


    /**
     * The default map type is the plain event selection.
     */
    private void abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas consulta) {
        abrirVisorReferenciasContextuales(consulta, TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
    }

    private void abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas consulta,
            TipoEvidenciaCartograficaAnalitica tipoMapaContextual) {
        if (ultimoResultadoUnificado == null || consulta == null) {
            return;
        }
        Window w = parent instanceof Window ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        // The map type is associated with the query before the dialog receives it.
        ContextoTipoMapaReferenciasAnaliticas.asociar(consulta, tipoMapaContextual);
        DialogoReferenciasAnaliticasContextualesV2.mostrar(w, ultimoResultadoUnificado, consulta,
                solicitud -> {
                    if (accionesMapa != null) {
                        accionesMapa.verEnMapa(solicitud);
                    }
                });
    }

    private int cantidadRankingEspacialActual(String tipo) {
        if (ultimoResultadoUnificado == null || ultimoResultadoUnificado.getEspacialMovilidad() == null) {
            return 0;
        }
        MetricasEspacialesVisualesUnificadas m = CacheMetricasEspacialesAnalisis.obtenerODerivar(ultimoResultadoUnificado.getEspacialMovilidad());
        if (m == null) {
            return 0;
        }
        Map<String, Long> mapa = "PROVINCIA".equals(tipo)
                ? m.getObservacionesPorProvincia() : m.getObservacionesPorLocalidad();
        // The ranking exposes at most seven entries. This cap must stay equal to the one in
        // claveRankingEspacial.
        return Math.min(7, mapa == null ? 0 : mapa.size());
    }

    private String claveRankingEspacial(String tipo, int indice) {
        if (indice < 0 || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getEspacialMovilidad() == null) {
            return "";
        }
        MetricasEspacialesVisualesUnificadas m = CacheMetricasEspacialesAnalisis.obtenerODerivar(ultimoResultadoUnificado.getEspacialMovilidad());
        if (m == null) {
            return "";
        }
        Map<String, Long> mapa = "PROVINCIA".equals(tipo)
                ? m.getObservacionesPorProvincia() : m.getObservacionesPorLocalidad();
        List<Map.Entry<String, Long>> datos = new ArrayList<>(mapa.entrySet());
        // Sorted by count, highest first, with null counts treated as 0. The sort is stable, so
        // ties keep the map's iteration order.
        datos.sort((a, b) -> Long.compare(b.getValue() == null ? 0L : b.getValue(),
                a.getValue() == null ? 0L : a.getValue()));
        // Indices at or beyond seven, or past the list end, yield "", which callers treat as
        // nothing to open.
        return indice < datos.size() && indice < 7 ? datos.get(indice).getKey() : "";
    }

    private void abrirReferenciaCelda(int indice) {
        ResultadoCeldaUnificada celda = celdaRankingActual(indice);
        if (celda == null) {
            return;
        }
        String valor = celda.getCelda() == null ? "" : celda.getCelda().trim();
        // A blank cell identifier falls back to a generic usable-spatial query instead of
        // filtering by an empty cell.
        if (!valor.isEmpty()) {
            abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.celda(valor));
        } else {
            abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.espacialUtilizable("Celda / ubicación sin identificador"));
        }
    }

    private void abrirReferenciaRankingEspacial(String tipo, int indice) {
        String valor = claveRankingEspacial(tipo, indice);
        if (valor.isEmpty()) {
            return;
        }
        abrirVisorReferenciasContextuales("PROVINCIA".equals(tipo)
                ? ConsultaReferenciasContextualesAnaliticas.provincia(valor)
                : ConsultaReferenciasContextualesAnaliticas.localidad(valor));
    }

    private void abrirReferenciaMovilidad(int indice) {
        TipoMovilidadAnalitica tipo;
        // Only indices 0..2 have a mobility type. Any other index is ignored.
        if (indice == 0) {
            tipo = TipoMovilidadAnalitica.MICROCAMBIO_CELULAR;
        } else if (indice == 1) {
            tipo = TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL;
        } else if (indice == 2) {
            tipo = TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE;
        } else {
            return;
        }
        // Trimmed entities are deduplicated in first-seen order and later joined with "|". For
        // example, transitions for "A", "B", "A" give "A|B".
        LinkedHashSet<String> entidades = new LinkedHashSet<>();
        LocalDateTime desde = null;
        LocalDateTime hasta = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getEspacialMovilidad() != null) {
            for (ResultadoTransicionMovilidadUnificada t
                    : ultimoResultadoUnificado.getEspacialMovilidad().getTransiciones()) {
                if (t == null || t.getTipo() != tipo) {
                    continue;
                }
                if (t.getEntidad() != null && !t.getEntidad().trim().isEmpty()) {
                    entidades.add(t.getEntidad().trim());
                }
                // desde and hasta span the earliest first timestamp and the latest last timestamp
                // of the matching transitions. Either stays null if no transition carries that
                // timestamp.
                if (t.getPrimera() != null && (desde == null || t.getPrimera().isBefore(desde))) {
                    desde = t.getPrimera();
                }
                if (t.getUltima() != null && (hasta == null || t.getUltima().isAfter(hasta))) {
                    hasta = t.getUltima();
                }
            }
        }
        // Matching transitions whose entities are all blank still produce no query.
        if (entidades.isEmpty()) {
            return;
        }
        abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.entidadesPeriodo(
                tipo.getTextoVisible(),
                "Universo probatorio completo de las transiciones clasificadas como " + tipo.getTextoVisible(),
                String.join("|", entidades), desde, hasta),
                TipoEvidenciaCartograficaAnalitica.TRANSICION_MOVILIDAD);
    }

    private List<ResultadoViajeUnificado> viajesOrdenadosActual() {
        List<ResultadoViajeUnificado> out = new ArrayList<>();
        if (ultimoResultadoUnificado == null || ultimoResultadoUnificado.getEspacialMovilidad() == null) {
            return out;
        }
        for (ResultadoViajeUnificado v : ultimoResultadoUnificado.getEspacialMovilidad().getViajes()) {
            // Trips without a start are dropped because the sort below compares getInicio and
            // would fail on null.
            if (v != null && v.getInicio() != null) {
                out.add(v);
            }
        }
        // Chronological order. Trip indices used by abrirReferenciaViaje refer to this order.
        out.sort(Comparator.comparing(ResultadoViajeUnificado::getInicio));
        return out;
    }

    private void abrirReferenciaViaje(int indice) {
        List<ResultadoViajeUnificado> viajes = viajesOrdenadosActual();
        if (indice < 0 || indice >= viajes.size()) {
            return;
        }
        ResultadoViajeUnificado v = viajes.get(indice);
        ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(v);
        if (q == null) {
            // When the trip id is empty, the title uses the 1-based position. For example, index 0
            // gives "Viaje 1".
            q = ConsultaReferenciasContextualesAnaliticas.viajeMovilidadExacto(
                            "Viaje " + (v.getIdViaje().isEmpty() ? String.valueOf(indice + 1) : v.getIdViaje()),
                            "Referencias fuente exactas del viaje detectado: "
                                    + v.getEntidad() + " · " + v.getOrigen() + " → " + v.getDestino(),
                            v.getEntidad(), v.getInicio(), v.getFin())
                    .conIdConjunto(v.getIdViaje());
        }
        // Asocia la muestra de evidencias del viaje a la consulta para segmentar el recorrido.
        ContextoSegmentacionRecorridoAnalitico.asociar(q, v.getEvidenciasMuestra(), "VIAJE:" + v.getIdViaje());
        abrirVisorReferenciasContextuales(q, TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE);
    }

    private void abrirReferenciasViajesTodos() {
        List<ResultadoViajeUnificado> viajes = viajesOrdenadosActual();
        if (viajes.isEmpty()) {
            return;
        }
        ConsultaReferenciasContextualesAnaliticas q = consultaExactaViajes(viajes,
                "Viajes detectados en el tiempo",
                "Unión exacta de las referencias fuente de todos los viajes detectados");
        if (q != null) {
            abrirVisorReferenciasContextuales(q, TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE);
        }
    }

    private void abrirReferenciasViajesEntidad(int indiceEntidad) {
        // Insertion order follows the first trip of each entity in chronological order, so
        // indiceEntidad refers to that order. Trips with a blank entity are grouped under
        // "Entidad".
        LinkedHashMap<String, List<ResultadoViajeUnificado>> porEntidad = new LinkedHashMap<>();
        for (ResultadoViajeUnificado v : viajesOrdenadosActual()) {
            String entidad = v.getEntidad() == null || v.getEntidad().trim().isEmpty()
                    ? "Entidad" : v.getEntidad().trim();
            porEntidad.computeIfAbsent(entidad, k -> new ArrayList<>()).add(v);
        }
        List<Map.Entry<String, List<ResultadoViajeUnificado>>> entradas = new ArrayList<>(porEntidad.entrySet());
        if (indiceEntidad < 0 || indiceEntidad >= entradas.size()) {
            return;
        }
        Map.Entry<String, List<ResultadoViajeUnificado>> e = entradas.get(indiceEntidad);
        ConsultaReferenciasContextualesAnaliticas q = consultaExactaViajes(e.getValue(),
                "Viajes · " + e.getKey(),
                "Unión exacta de las referencias fuente de los viajes detectados para " + e.getKey());
        if (q != null) {
            abrirVisorReferenciasContextuales(q, TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE);
        }
    }

    private ConsultaReferenciasContextualesAnaliticas consultaExactaViajes(List<ResultadoViajeUnificado> viajes,
            String titulo, String criterio) {
        if (viajes == null || viajes.isEmpty()) {
            return null;
        }
        List<ConsultaReferenciasContextualesAnaliticas> consultas = new ArrayList<>();
        List<String> grupos = new ArrayList<>();
        for (ResultadoViajeUnificado v : viajes) {
            if (v == null) {
                continue;
            }
            // A query already registered for the trip takes priority over building an exact one.
            ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(v);
            if (q == null) {
                q = ConsultaReferenciasContextualesAnaliticas.viajeMovilidadExacto(
                        "Viaje · " + v.getEntidad(), "Referencias fuente exactas del viaje detectado",
                        v.getEntidad(), v.getInicio(), v.getFin()).conIdConjunto(v.getIdViaje());
            }
            consultas.add(q);
            // A blank id is replaced by a position-based label computed before the add. For
            // example, the third accepted trip becomes "VIAJE-3".
            String idViaje = v.getIdViaje() == null || v.getIdViaje().trim().isEmpty()
                    ? "VIAJE-" + (grupos.size() + 1) : v.getIdViaje().trim();
            grupos.add(idViaje);
            // Segmentation uses the same id as the group label, so both refer to the same trip.
            ContextoSegmentacionRecorridoAnalitico.asociar(q, v.getEvidenciasMuestra(), idViaje);
        }
        if (consultas.isEmpty()) {
            return null;
        }
        // The set id lists every group in order. For example, groups "V1" and "VIAJE-2" give "V1,
        // VIAJE-2".
        return ConsultaReferenciasContextualesAnaliticas
                .unionExacta(titulo, criterio, consultas, grupos)
                .conIdConjunto(String.join(", ", grupos));
    }

    /**
     * Deduplicates by trimmed visible reference and keeps the first occurrence in input order.
     * Null references and blank keys are skipped.
     */
    private List<ReferenciaRegistroAnalitico> referenciasUnicas(Collection<ReferenciaRegistroAnalitico> refs) {
        LinkedHashMap<String, ReferenciaRegistroAnalitico> out = new LinkedHashMap<>();
        if (refs != null) {
            for (ReferenciaRegistroAnalitico ref : refs) {
                if (ref == null) {
                    continue;
                }
                String clave = ref.getReferenciaVisible();
                if (clave == null || clave.trim().isEmpty()) {
                    continue;
                }
                out.putIfAbsent(clave.trim(), ref);
            }
        }
        return new ArrayList<>(out.values());
    }

    private int cantidadRankingTecnicaActual(String tipo) {
        if (ultimoResultadoUnificado == null) {
            return 0;
        }
        MetricasComunicacionTecnicaVisual m = CacheMetricasComunicacionTecnicaAnalisis.obtenerUnificado(ultimoResultadoUnificado);
        if (m == null) {
            return 0;
        }
        Map<String, Long> mapa;
        // Any tipo other than IMEI or IMSI counts traffic types. The result is capped at seven,
        // like the other rankings.
        if ("IMEI".equals(tipo)) {
            mapa = m.getImei();
        } else if ("IMSI".equals(tipo)) {
            mapa = m.getImsi();
        } else {
            mapa = m.getTiposTraficoOtras();
        }
        return Math.min(7, mapa == null ? 0 : mapa.size());
    }

}
