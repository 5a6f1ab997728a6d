package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoCoincidenciaTemporalUnificada;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ControladorAnalisis {
    private final JLabel lblEstadoFiltros;
    private JComboBox<String> cmbEntidadPerfilVisual;
    private JLabel lblGraficoPerfilVisual;
    private boolean actualizandoSelectorPerfilVisual;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    private void publicarSeleccionMetricaPerfil(ResultadoPerfilEntidadUnificado perfil,
            String metrica) {
        // The previous selection is cleared first, so every early return leaves no stale selection
        // behind. The cartographic actions are refreshed on every path.
        seleccionCartograficaActual = null;
        if (perfil == null) { actualizarEstadoAccionesCartograficas(); return; }
        String nombre = metrica == null ? "" : metrica.trim(); ConsultaReferenciasContextualesAnaliticas consulta = consultaMetricaPerfil(perfil, nombre);
        if (consulta == null) { actualizarEstadoAccionesCartograficas(); if (lblEstadoFiltros != null) { lblEstadoFiltros.setText("Sin referencias específicas para " + nombre + " · " + perfil.getEntidadVisible()); } return; }
        // The selection key normalizes both the entity key and the metric. Each profile/metric
        // pair therefore gets its own stable key.
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS, "PERFIL-METRICA:" + normalizarTextoInteraccion(perfil.getClaveEntidad()) + ":" + normalizarTextoInteraccion(nombre), perfil.getEntidadVisible(), nombre.isEmpty() ? "Perfil de entidad" : nombre, "Referencias que fundamentan exclusivamente la métrica seleccionada del perfil. La selección no se amplía al perfil completo.");
        ContextoConsultaReferenciasSolicitud.asociar(solicitud, consulta); solicitud.setDesde(consulta.getDesde()); solicitud.setHasta(consulta.getHasta()); seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas();
    }

    private ConsultaReferenciasContextualesAnaliticas consultaMetricaPerfil(ResultadoPerfilEntidadUnificado perfil, String metrica) {
        // The metric name is upper-cased with Locale.ROOT so matching does not depend on the
        // default locale. Accented and unaccented spellings are both accepted below. An
        // unrecognised name falls through to null.
        if (perfil == null) { return null; } String m = metrica == null ? "" : metrica.trim().toUpperCase(Locale.ROOT); String clavePerfil = clavePersistentePerfil(perfil); String tituloBase = perfil.getEntidadVisible();
        if (m.isEmpty() || "REGISTROS RELACIONADOS".equals(m)) { return ConsultaReferenciasContextualesAnaliticas.perfilEntidad("Registros relacionados · " + tituloBase, "Todos los registros del universo efectivo en los que participa el perfil", clavePerfil, perfil.getPrimera(), perfil.getUltima()); }
        // A repository is included only when the profile has at least one record from it. The
        // groups use the fixed labels GENERAL and OTRAS_FUENTES.
        if ("REPOSITORIOS".equals(m)) { List<ConsultaReferenciasContextualesAnaliticas> partes = new ArrayList<>(); List<String> grupos = new ArrayList<>(); if (perfil.getRegistrosLlamadasSmsGprs() > 0L) { partes.add(ConsultaReferenciasContextualesAnaliticas.perfilRepositorio("GENERAL · " + tituloBase, "Registros del perfil procedentes de GENERAL", clavePerfil, "GENERAL", perfil.getPrimera(), perfil.getUltima())); grupos.add("GENERAL"); } if (perfil.getRegistrosOtrasFuentes() > 0L) { partes.add(ConsultaReferenciasContextualesAnaliticas.perfilRepositorio("OTRAS FUENTES · " + tituloBase, "Registros del perfil procedentes de OTRAS FUENTES", clavePerfil, "OTRAS_FUENTES", perfil.getPrimera(), perfil.getUltima())); grupos.add("OTRAS_FUENTES"); } return unionPerfil("Repositorios · " + tituloBase, "Registros del perfil separados por repositorio de procedencia", partes, grupos, "REPOS"); }
        if ("TIPOS DE EVENTO".equals(m)) { List<ConsultaReferenciasContextualesAnaliticas> partes = new ArrayList<>(); List<String> grupos = new ArrayList<>(); agregarTipoPerfil(partes, grupos, perfil, TipoEventoAnalisis.LLAMADA, perfil.getLlamadas()); agregarTipoPerfil(partes, grupos, perfil, TipoEventoAnalisis.SMS, perfil.getSms()); agregarTipoPerfil(partes, grupos, perfil, TipoEventoAnalisis.GPRS, perfil.getGprs()); agregarTipoPerfil(partes, grupos, perfil, TipoEventoAnalisis.OTRO, perfil.getOtros()); return unionPerfil("Tipos de evento · " + tituloBase, "Registros del perfil separados por tipo de evento", partes, grupos, "TIPOS"); }
        if ("DÍAS ACTIVOS".equals(m) || "DIAS ACTIVOS".equals(m)) { return ConsultaReferenciasContextualesAnaliticas.perfilEntidad("Días activos · " + tituloBase, "Registros fechados que fundamentan los días con actividad observada del perfil", clavePerfil, perfil.getPrimera(), perfil.getUltima()); }
        // Relations with zero records are left out. Each group is labelled by both keys, in the
        // form "REL:a<->b".
        if ("RELACIONES DIRECTAS".equals(m)) { List<ConsultaReferenciasContextualesAnaliticas> partes = new ArrayList<>(); List<String> grupos = new ArrayList<>(); for (ResultadoRelacionDirectaUnificada r : relacionesPerfilOrdenadas(perfil)) { if (r != null && r.getRegistros() > 0L) { partes.add(ConsultaReferenciasContextualesAnaliticas.parDirecto(r.getClaveA(), r.getClaveB(), "Relación directa · " + r.getEntidadA() + " / " + r.getEntidadB())); grupos.add("REL:" + r.getClaveA() + "<->" + r.getClaveB()); } } return unionPerfil("Relaciones directas · " + tituloBase, "Unión exacta de las comunicaciones directas del perfil", partes, grupos, "REL"); }
        if ("COINCIDENCIAS TEMPORALES".equals(m)) { return consultaCoincidenciasTemporalesPerfil(perfil); } if ("COINCIDENCIAS ESPACIALES".equals(m)) { return consultaCoincidenciasEspacialesPerfil(perfil); }
        // When the profile has no trips this returns null, not an empty union. The set id is
        // derived from the profile key so it stays the same per entity.
        if ("VIAJES / DESPLAZAMIENTOS RELEVANTES".equals(m)) { List<ResultadoViajeUnificado> viajes = viajesDelPerfil(perfil); if (viajes.isEmpty()) { return null; } return consultaExactaViajes(viajes, "Viajes / desplazamientos relevantes · " + tituloBase, "Unión exacta de los registros fuente de los " + viajes.size() + " viaje(s) detectado(s) para este perfil").conIdConjunto("VIAJES-PERFIL-" + normalizarTextoInteraccion(perfil.getClaveEntidad())); }
        if ("GEOGRAFÍA".equals(m) || "GEOGRAFIA".equals(m)) { return ConsultaReferenciasContextualesAnaliticas.perfilEspacial("Geografía · " + tituloBase, "Registros del perfil con información espacial utilizable", clavePerfil, perfil.getPrimera(), perfil.getUltima()); }
        if ("IDENTIDAD TÉCNICA".equals(m) || "IDENTIDAD TECNICA".equals(m)) { return ConsultaReferenciasContextualesAnaliticas.perfilTecnica("Identidad técnica · " + tituloBase, "Registros del perfil que contienen IMEI, IMSI o IP", clavePerfil, perfil.getPrimera(), perfil.getUltima()); }
        // The first instant is used as both bounds, so only records at that exact moment are
        // selected. With no first activity there is nothing to query.
        if ("PRIMERA ACTIVIDAD".equals(m)) { if (perfil.getPrimera() == null) { return null; } return ConsultaReferenciasContextualesAnaliticas.perfilEntidad("Primera actividad · " + tituloBase, "Registro(s) del perfil en el primer momento de actividad observada", clavePerfil, perfil.getPrimera(), perfil.getPrimera()); }
        if ("ÚLTIMA ACTIVIDAD".equals(m) || "ULTIMA ACTIVIDAD".equals(m)) { if (perfil.getUltima() == null) { return null; } return ConsultaReferenciasContextualesAnaliticas.perfilEntidad("Última actividad · " + tituloBase, "Registro(s) del perfil en el último momento de actividad observada", clavePerfil, perfil.getUltima(), perfil.getUltima()); }
        // A null result makes the caller report "Sin referencias específicas" instead of
        // publishing a selection.
        return null;
    }

    private void agregarTipoPerfil(List<ConsultaReferenciasContextualesAnaliticas> partes, List<String> grupos, ResultadoPerfilEntidadUnificado perfil, TipoEventoAnalisis tipo, long cantidad) {
        // Event types with a count of zero or less add neither a part nor a group. This keeps
        // partes and grupos the same length.
        if (partes == null || grupos == null || perfil == null || tipo == null || cantidad <= 0L) { return; } partes.add(ConsultaReferenciasContextualesAnaliticas.perfilTipoEvento(tipo.name() + " · " + perfil.getEntidadVisible(), "Eventos " + tipo.name() + " del perfil seleccionado", clavePersistentePerfil(perfil), tipo, perfil.getPrimera(), perfil.getUltima())); grupos.add("TIPO:" + tipo.name());
    }

    private ConsultaReferenciasContextualesAnaliticas unionPerfil(String titulo, String criterio, List<ConsultaReferenciasContextualesAnaliticas> partes, List<String> grupos, String sufijo) {
        // An empty list gives null, so the metric has no selection. A single part is re-titled and
        // returned as is rather than wrapped in a one-element union.
        if (partes == null || partes.isEmpty()) { return null; } if (partes.size() == 1) { return partes.get(0).conPresentacion(titulo, criterio); } return ConsultaReferenciasContextualesAnaliticas.unionExacta(titulo, criterio, partes, grupos);
    }

    private ConsultaReferenciasContextualesAnaliticas consultaCoincidenciasEspacialesPerfil(ResultadoPerfilEntidadUnificado perfil) {
        // Historical coincidences are added before the spatio-temporal ones, so they come first in
        // the union. Coincidences without a stored query are skipped, and their ids label the
        // union groups.
        if (perfil == null || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getEspacialMovilidad() == null) { return null; } List<ConsultaReferenciasContextualesAnaliticas> partes = new ArrayList<>(); List<String> grupos = new ArrayList<>(); List<ResultadoCoincidenciaEspacialUnificada> todas = new ArrayList<>(); todas.addAll(ultimoResultadoUnificado.getEspacialMovilidad().getCoincidenciasEspacialesHistoricas()); todas.addAll(ultimoResultadoUnificado.getEspacialMovilidad().getCoincidencias());
        for (ResultadoCoincidenciaEspacialUnificada c : todas) { if (c == null || !coincidenciaEspacialCorrespondePerfil(c, perfil)) { continue; } ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(c); if (q == null) { continue; } partes.add(q); grupos.add(c.getIdCoincidencia()); } return unionPerfil("Coincidencias espaciales · " + perfil.getEntidadVisible(), "Unión exacta de las coincidencias espaciales históricas y espacio-temporales del perfil", partes, grupos, "ESPACIAL");
    }

    private boolean coincidenciaEspacialCorrespondePerfil(ResultadoCoincidenciaEspacialUnificada c, ResultadoPerfilEntidadUnificado perfil) {
        if (c == null || perfil == null) { return false; } return correspondeTextoAlPerfil(c.getClaveA(), perfil) || correspondeTextoAlPerfil(c.getClaveB(), perfil) || correspondeTextoAlPerfil(c.getEntidadesVisible(), perfil);
    }

    private ConsultaReferenciasContextualesAnaliticas consultaCoincidenciasTemporalesPerfil(ResultadoPerfilEntidadUnificado perfil) {
        if (perfil == null || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getActividadTemporalCruzada() == null) { return null; } List<ConsultaReferenciasContextualesAnaliticas> partes = new ArrayList<>(); List<String> grupos = new ArrayList<>();
        // Only coincidences whose visible entity matches the profile and that carry a stored query
        // contribute.
        for (ResultadoCoincidenciaTemporalUnificada c : ultimoResultadoUnificado.getActividadTemporalCruzada().getCoincidencias()) { if (c == null || !correspondeTextoAlPerfil(c.getEntidadVisible(), perfil)) { continue; } ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(c); if (q == null) { continue; } partes.add(q); grupos.add(c.getIdCoincidencia()); } return unionPerfil("Coincidencias temporales · " + perfil.getEntidadVisible(), "Referencias pertenecientes exclusivamente a las coincidencias temporales del perfil", partes, grupos, "TEMPORAL");
    }

    private List<ResultadoViajeUnificado> viajesDelPerfil(ResultadoPerfilEntidadUnificado perfil) {
        // A trip is kept if its own entity matches the profile. Otherwise the value of its stored
        // query is checked, when it has one. The result is ordered by start time, and trips with
        // no start come last.
        List<ResultadoViajeUnificado> out = new ArrayList<>(); if (perfil == null || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getEspacialMovilidad() == null) { return out; } for (ResultadoViajeUnificado viaje : ultimoResultadoUnificado.getEspacialMovilidad().getViajes()) { if (viaje == null) { continue; } ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(viaje); boolean coincide = correspondeTextoAlPerfil(viaje.getEntidad(), perfil); if (!coincide && q != null) { coincide = correspondeTextoAlPerfil(q.getValor(), perfil); } if (coincide) { out.add(viaje); } } out.sort(Comparator.comparing(ResultadoViajeUnificado::getInicio, Comparator.nullsLast(Comparator.naturalOrder()))); return out;
    }

    /**
     * Matching is containment in either direction after normalization, so a value matches if it
     * equals, contains, or is contained in the visible name or the key. Empty normalized names are
     * skipped, because every string contains "" and would otherwise match. If no text matches, it
     * falls back to comparing the longest digit run of at least 6 digits.
     */
    private boolean correspondeTextoAlPerfil(String valor, ResultadoPerfilEntidadUnificado perfil) {
        if (valor == null || perfil == null) { return false; } String texto = normalizarTextoInteraccion(valor); String visible = normalizarTextoInteraccion(perfil.getEntidadVisible()); String clave = normalizarTextoInteraccion(perfil.getClaveEntidad()); if (!texto.isEmpty()) { if (!visible.isEmpty() && (texto.equals(visible) || texto.contains(visible) || visible.contains(texto))) { return true; } if (!clave.isEmpty() && (texto.equals(clave) || texto.contains(clave) || clave.contains(texto))) { return true; } } String numeroTexto = extraerNumeroPrincipal(valor); String numeroVisible = extraerNumeroPrincipal(perfil.getEntidadVisible()); String numeroClave = extraerNumeroPrincipal(perfil.getClaveEntidad()); return !numeroTexto.isEmpty() && (numeroTexto.equals(numeroVisible) || numeroTexto.equals(numeroClave));
    }

    // Devuelve la secuencia de dígitos más larga del texto, o "" si tiene menos de 6 dígitos.
    private String extraerNumeroPrincipal(String texto) {
        // Ties keep the first longest run because the comparison is strict. For example, "ID
        // 600123456 / 12" gives "600123456". "+34 612-345-678" splits into runs of at most 3
        // digits, so it gives "".
        if (texto == null || texto.isEmpty()) { return ""; } String mejor = ""; StringBuilder actual = new StringBuilder(); for (int i = 0; i < texto.length(); i++) { char ch = texto.charAt(i); if (Character.isDigit(ch)) { actual.append(ch); } else { if (actual.length() > mejor.length()) { mejor = actual.toString(); } actual.setLength(0); } } if (actual.length() > mejor.length()) { mejor = actual.toString(); } return mejor.length() >= 6 ? mejor : "";
    }

    private String identificadoresDireccionalesPerfil(ResultadoPerfilEntidadUnificado perfil) {
        // The LinkedHashSet drops repeated numbers and keeps insertion order. The profile's own
        // numbers come first, then those from the side of each relation that matches the profile.
        // The result is joined with "|", and is "" when no number of 6 or more digits is found.
        if (perfil == null) { return ""; } LinkedHashSet<String> ids = new LinkedHashSet<>(); String v = extraerNumeroPrincipal(perfil.getEntidadVisible()); String k = extraerNumeroPrincipal(perfil.getClaveEntidad()); if (!v.isEmpty()) { ids.add(v); } if (!k.isEmpty()) { ids.add(k); } for (ResultadoRelacionDirectaUnificada r : relacionesPerfilOrdenadas(perfil)) { if (r == null) { continue; } if (correspondeTextoAlPerfil(r.getClaveA(), perfil) || correspondeTextoAlPerfil(r.getEntidadA(), perfil)) { String a1 = extraerNumeroPrincipal(r.getClaveA()); String a2 = extraerNumeroPrincipal(r.getEntidadA()); if (!a1.isEmpty()) { ids.add(a1); } if (!a2.isEmpty()) { ids.add(a2); } } if (correspondeTextoAlPerfil(r.getClaveB(), perfil) || correspondeTextoAlPerfil(r.getEntidadB(), perfil)) { String b1 = extraerNumeroPrincipal(r.getClaveB()); String b2 = extraerNumeroPrincipal(r.getEntidadB()); if (!b1.isEmpty()) { ids.add(b1); } if (!b2.isEmpty()) { ids.add(b2); } } } return String.join("|", ids);
    }

    private void publicarSeleccionPerfil(ResultadoPerfilEntidadUnificado perfil) {
        seleccionCartograficaActual = null;
        if (perfil == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                "PERFIL:" + perfil.getClaveEntidad(),
                perfil.getEntidadVisible(),
                "Perfil de entidad dentro del universo efectivo",
                "Todos y solamente los registros del universo efectivo en los que participa la entidad seleccionada. Las referencias conservadas en memoria se utilizan sólo como apoyo cartográfico; VER REFERENCIAS resuelve el perfil completo."
        );
        // The associated query covers the whole profile between its first and last activity. The
        // sample evidences added below serve only the map.
        ContextoConsultaReferenciasSolicitud.asociar(solicitud,
                ConsultaReferenciasContextualesAnaliticas.perfilEntidad(
                        "PERFIL · " + perfil.getEntidadVisible(),
                        "Registros relacionados del perfil " + perfil.getEntidadVisible() + " dentro del período calculado",
                        clavePersistentePerfil(perfil), perfil.getPrimera(), perfil.getUltima()));
        solicitud.agregarReferencias(perfil.getEvidenciasMuestra());
        solicitud.setDesde(perfil.getPrimera());
        solicitud.setHasta(perfil.getUltima());
        seleccionCartograficaActual = solicitud;
        actualizarEstadoAccionesCartograficas();
    }
    private void actualizarTablaMetricasPerfilSeleccionado() {
        if (cmbEntidadPerfilVisual == null) return;
        int indice = cmbEntidadPerfilVisual.getSelectedIndex();
        // The unified result takes precedence, and the base result is used only when there is no
        // synthesis.
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getSintesis() != null) {
            ResultadoPerfilEntidadUnificado filtro = null;
            List<ResultadoPerfilEntidadUnificado> perfiles = ultimoResultadoUnificado.getSintesis().getPerfiles();
            // Combo position 0 leaves the filter null. Later positions are shifted by one relative
            // to the profile list, and out-of-range indices also leave it null.
            if (indice > 0 && indice - 1 < perfiles.size()) {
                filtro = perfiles.get(indice - 1);
            }
            cargarTablaPerfilesUnificadaSeleccion(ultimoResultadoUnificado, filtro);
            return;
        }
        if (ultimoResultado == null) return;
        ResumenEntidadAnalitica filtro = null;
        List<ResumenEntidadAnalitica> perfiles = ultimoResultado.getResumenesEntidades();
        if (indice > 0 && indice - 1 < perfiles.size()) {
            filtro = perfiles.get(indice - 1);
        }
        cargarTablaComparativa(ultimoResultado, filtro);
    }

    private void limpiarVistaPerfilesVisuales() {
        if (cmbEntidadPerfilVisual != null) {
            // removeAllItems fires combo events, and the flag marks them as programmatic. The
            // finally block resets it even if removal throws.
            actualizandoSelectorPerfilVisual = true;
            try {
                cmbEntidadPerfilVisual.removeAllItems();
            } finally {
                actualizandoSelectorPerfilVisual = false;
            }
        }
        if (lblGraficoPerfilVisual != null) {
            lblGraficoPerfilVisual.setIcon(null);
            lblGraficoPerfilVisual.setText("Sin perfiles calculados para la selección actual.");
        }
    }
}
