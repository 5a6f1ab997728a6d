package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.MetricasPerfilVisualAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.TipoEventoAnalisis;
import Servicios.CacheMetricasPerfilesAnalisis;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class ControladorAnalisis {

    private final JTabbedPane tabVistas;
    private final JTabbedPane tabActividadCruzada;
    private final JTabbedPane tabZonas;
    private JComboBox<String> cmbEntidadPerfilVisual;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * Maps a mouse point on the label to pixel coordinates inside its icon, or returns null when
     * there is no icon or the point falls outside it. For example, a 300-pixel-wide centered label
     * with a 200-pixel icon gives ox = 50, so a click at x = 60 becomes image column 10.
     */
    private int[] coordenadaRaster(JLabel label, MouseEvent e) {
        if (label == null || e == null || label.getIcon() == null) return null;
        Icon icono = label.getIcon();

        // Desplazamiento del icono dentro de la etiqueta según su alineación,
        // para traducir el punto del ratón a coordenadas de la imagen.
        int ox;
        switch (label.getHorizontalAlignment()) {
            case SwingConstants.LEFT:
                ox = label.getInsets().left;
                break;
            case SwingConstants.RIGHT:
                ox = label.getWidth() - label.getInsets().right - icono.getIconWidth();
                break;
            // Every horizontal alignment except LEFT and RIGHT is treated as centered. The
            // centered offset ignores insets, unlike the LEFT and RIGHT cases.
            default:
                ox = (label.getWidth() - icono.getIconWidth()) / 2;
                break;
        }
        int oy;
        switch (label.getVerticalAlignment()) {
            case SwingConstants.BOTTOM:
                oy = label.getHeight() - label.getInsets().bottom - icono.getIconHeight();
                break;
            case SwingConstants.CENTER:
                oy = (label.getHeight() - icono.getIconHeight()) / 2;
                break;
            // Every vertical alignment except BOTTOM and CENTER is treated as top-aligned, offset
            // by the top inset.
            default:
                oy = label.getInsets().top;
                break;
        }
        int x = e.getX() - ox;
        int y = e.getY() - oy;
        // The bounds are half-open, so x equals the icon width is already outside. A negative
        // offset from an icon wider than the label is handled by the same check.
        if (x < 0 || y < 0 || x >= icono.getIconWidth() || y >= icono.getIconHeight()) return null;
        return new int[]{x, y};
    }
    /**
     * Tooltip text for a chart destination. It recognizes the same prefixes and exact names that
     * abrirDestinoGraficoCompleto dispatches, so a new destination needs an entry in both.
     * Unmatched names get the generic text at the end.
     */
    private String tooltipGraficoCompleto(String destino) {
        if (destino == null) return null;
        if (destino.startsWith("CONTACTO_RANKING:")) {
            ResultadoContactoUnificado c = contactoRankingActual(indiceDestino(destino));
            return c == null ? "Seleccionar el contacto en TODOS LOS CONTACTOS."
                    : "Seleccionar " + c.getContactoVisible()
                    + " en la tabla de TODOS LOS CONTACTOS y preparar sus referencias exactas.";
        }
        if (destino.startsWith("CELDA_RANKING:") || destino.startsWith("REF_CELDA:")) {
            ResultadoCeldaUnificada c = celdaRankingActual(indiceDestino(destino));
            return c == null ? "Ver referencias de la celda / ubicación seleccionada."
                    : "Ver sólo las referencias de la celda / ubicación " + c.getCelda() + ".";
        }
        if (destino.startsWith("REF_LOCALIDAD:")) {
            // An empty ranking key falls back to the unspecific text instead of naming a locality.
            String v = claveRankingEspacial("LOCALIDAD", indiceDestino(destino));
            return v.isEmpty() ? "Ver referencias de la localidad."
                    : "Ver sólo las referencias de la localidad " + v + ".";
        }
        if (destino.startsWith("REF_PROVINCIA:")) {
            String v = claveRankingEspacial("PROVINCIA", indiceDestino(destino));
            return v.isEmpty() ? "Ver referencias de la provincia."
                    : "Ver sólo las referencias de la provincia " + v + ".";
        }
        if (destino.startsWith("REF_MOVILIDAD:")) {
            int i = indiceDestino(destino);
            // Index 0..2 selects a named mobility category. Any other index gets the generic
            // wording.
            String[] n = {"Microcambios", "Desplazamientos locales", "Desplazamientos relevantes"};
            return "Ver sólo las referencias que fundamentan "
                    + (i >= 0 && i < n.length ? n[i] : "esta categoría de movilidad") + ".";
        }
        if (destino.startsWith("REF_VIAJE:")) {
            return "Ver sólo las referencias del viaje seleccionado.";
        }
        if (destino.startsWith("REF_VIAJES_ENTIDAD:")) {
            return "Ver sólo las referencias de viajes de la entidad seleccionada.";
        }
        if ("REF_VIAJES_TODOS".equals(destino)) {
            return "Ver las referencias de todos los viajes detectados en el tiempo.";
        }
        if ("REF_ESPACIAL".equals(destino)) {
            return "Ver sólo las referencias con información espacial del universo efectivo.";
        }
        if ("REF_LOCALIDADES_TODAS".equals(destino)) {
            return "Ver las referencias del universo efectivo con localidad informada.";
        }
        if ("REF_PROVINCIAS_TODAS".equals(destino)) {
            return "Ver las referencias del universo efectivo con provincia informada.";
        }
        if (destino.startsWith("PERFIL_GPRS:")) {
            ResultadoPerfilEntidadUnificado p = perfilGprsRankingActual(indiceDestino(destino));
            return p == null ? "Abrir la vista GPRS."
                    : "Seleccionar " + p.getEntidadVisible()
                    + " en la tabla GPRS y preparar sus referencias exactas.";
        }
        if (destino.startsWith("PERFIL_TIPO:")) return "Abrir las referencias exactas de este tipo de actividad para el perfil seleccionado.";
        if (destino.startsWith("PERFIL_HORA:")) return "Abrir los eventos exactos del perfil producidos durante esta hora.";
        if (destino.startsWith("PERFIL_DIA:")) return "Abrir los eventos exactos del perfil correspondientes a este día de la semana.";
        if (destino.startsWith("PERFIL_DIRECCION:")) return "Abrir las comunicaciones exactas de esta dirección para el perfil.";
        if (destino.startsWith("PERFIL_RELACION:")) return "Abrir las referencias exactas de esta relación / contacto.";
        if (destino.startsWith("PERFIL_REPOSITORIO:")) return "Abrir las referencias exactas del perfil procedentes de este repositorio.";
        if ("PERFIL_CAMBIOS_CELDA".equals(destino)) return "Abrir las referencias exactas que fundamentan los cambios de celda del perfil.";
        if (destino.startsWith("PERFIL_CELDA:")) return "Abrir las referencias exactas de esta celda / ubicación para el perfil.";
        if ("PERFIL_TECNICA".equals(destino)) return "Abrir las referencias técnicas exactas del perfil con IMEI, IMSI o IP.";
        if ("REF_IMEI_TODOS".equals(destino)) return "Ver sólo las referencias del universo efectivo que contienen IMEI.";
        if ("REF_IMSI_TODOS".equals(destino)) return "Ver sólo las referencias del universo efectivo que contienen IMSI.";
        if ("REF_IP_TODOS".equals(destino)) return "Ver sólo las referencias del universo efectivo que contienen IP.";
        if (destino.startsWith("REF_IMEI:")) {
            String v = claveRankingTecnica("IMEI", indiceDestino(destino));
            return v.isEmpty() ? "Ver referencias del IMEI." : "Ver sólo las referencias del IMEI " + v + ".";
        }
        if (destino.startsWith("REF_IMSI:")) {
            String v = claveRankingTecnica("IMSI", indiceDestino(destino));
            return v.isEmpty() ? "Ver referencias del IMSI." : "Ver sólo las referencias del IMSI " + v + ".";
        }
        if (destino.startsWith("REF_DURACION:")) return "Ver sólo las llamadas incluidas en este rango de duración.";
        if (destino.startsWith("REF_TRAFICO:")) return "Ver sólo las referencias de este tipo de tráfico / evento.";
        switch (destino) {
            case "REL_COMUNES": return "Abrir CONTACTOS COMUNES y sus registros asociados.";
            case "REL_EXCLUSIVOS": return "Abrir CONTACTOS EXCLUSIVOS y sus registros asociados.";
            case "REL_DIRECTAS": return "Abrir RELACIONES DIRECTAS y sus registros asociados.";
            case "REL_NEXOS": return "Abrir NEXOS entre entidades.";
            case "RELACIONES": return "Abrir RELACIONES.";
            case "TIEMPO_LINEA": return "Abrir LÍNEA DE TIEMPO.";
            case "TIEMPO_PATRONES": return "Abrir PATRONES HORARIOS.";
            case "ZONAS_MAPA": return "Abrir GEOGRAFÍA Y MAPA.";
            case "ZONAS_VIAJES": return "Abrir VIAJES.";
            case "ZONAS_TRANSICIONES": return "Abrir TRANSICIONES de movilidad.";
            case "ZONAS_RESUMEN": return "Abrir RESUMEN ESPACIAL.";
            case "COMUNICACIONES": return "Abrir COMUNICACIONES / TÉCNICA.";
            case "RED_TECNICA": return "Abrir la red MSISDN / entidad ↔ IMEI / IMSI / IP.";
            case "PERFIL": return "Abrir PERFILES.";
            case "RESUMEN": return "Abrir RESUMEN.";
            default: return "Abrir la vista que fundamenta este gráfico.";
        }
    }

    /**
     * Dispatches a chart destination. Prefixed forms carry an index or value after the colon,
     * exact names open a tab, and anything unrecognized opens RESUMEN. Nothing happens without the
     * main tab pane.
     */
    private void abrirDestinoGraficoCompleto(String destino) {
        if (tabVistas == null || destino == null) return;
        if (destino.startsWith("PERFIL_TIPO:")) { abrirReferenciaPerfilTipo(indiceDestino(destino)); return; }
        if (destino.startsWith("PERFIL_HORA:")) { abrirReferenciaPerfilHora(indiceDestino(destino)); return; }
        if (destino.startsWith("PERFIL_DIA:")) { abrirReferenciaPerfilDia(indiceDestino(destino)); return; }
        if (destino.startsWith("PERFIL_DIRECCION:")) { abrirReferenciaPerfilDireccion(indiceDestino(destino)); return; }
        if (destino.startsWith("PERFIL_RELACION:")) { abrirReferenciaPerfilRelacion(indiceDestino(destino)); return; }
        // Unlike the other prefixed forms, the repository suffix is passed through as text, not
        // parsed as an index.
        if (destino.startsWith("PERFIL_REPOSITORIO:")) { abrirReferenciaPerfilRepositorio(destino.substring("PERFIL_REPOSITORIO:".length())); return; }
        if ("PERFIL_CAMBIOS_CELDA".equals(destino)) { abrirReferenciaPerfilCambiosCelda(); return; }
        if (destino.startsWith("PERFIL_CELDA:")) { abrirReferenciaPerfilCelda(indiceDestino(destino)); return; }
        if ("PERFIL_TECNICA".equals(destino)) { abrirReferenciaPerfilTecnica(); return; }
        if (destino.startsWith("CONTACTO_RANKING:")) { abrirContactoRanking(indiceDestino(destino)); return; }
        // Ranking cells and cell references share one handler and one index space.
        if (destino.startsWith("CELDA_RANKING:") || destino.startsWith("REF_CELDA:")) {
            abrirReferenciaCelda(indiceDestino(destino));
            return;
        }
        if (destino.startsWith("REF_LOCALIDAD:")) {
            abrirReferenciaRankingEspacial("LOCALIDAD", indiceDestino(destino)); return;
        }
        if (destino.startsWith("REF_PROVINCIA:")) {
            abrirReferenciaRankingEspacial("PROVINCIA", indiceDestino(destino)); return;
        }
        if (destino.startsWith("REF_MOVILIDAD:")) {
            abrirReferenciaMovilidad(indiceDestino(destino)); return;
        }
        if (destino.startsWith("REF_VIAJE:")) {
            abrirReferenciaViaje(indiceDestino(destino)); return;
        }
        if (destino.startsWith("REF_VIAJES_ENTIDAD:")) {
            abrirReferenciasViajesEntidad(indiceDestino(destino)); return;
        }
        if ("REF_VIAJES_TODOS".equals(destino)) { abrirReferenciasViajesTodos(); return; }
        if ("REF_ESPACIAL".equals(destino)) {
            abrirVisorReferenciasContextuales(
                ConsultaReferenciasContextualesAnaliticas.espacialUtilizable("Observaciones espaciales"));
            return;
        }
        if ("REF_LOCALIDADES_TODAS".equals(destino)) {
            abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.conLocalidad());
            return;
        }
        if ("REF_PROVINCIAS_TODAS".equals(destino)) {
            abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.conProvincia());
            return;
        }
        if (destino.startsWith("PERFIL_GPRS:")) {
            abrirPerfilGprsRanking(indiceDestino(destino));
            return;
        }
        if ("REF_IMEI_TODOS".equals(destino)) {
            abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.conImei());
            return;
        }
        if ("REF_IMSI_TODOS".equals(destino)) {
            abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.conImsi());
            return;
        }
        if ("REF_IP_TODOS".equals(destino)) {
            abrirVisorReferenciasContextuales(ConsultaReferenciasContextualesAnaliticas.conIp());
            return;
        }
        if (destino.startsWith("REF_IMEI:")) {
            abrirReferenciaTecnica("IMEI", indiceDestino(destino)); return;
        }
        if (destino.startsWith("REF_IMSI:")) {
            abrirReferenciaTecnica("IMSI", indiceDestino(destino)); return;
        }
        if (destino.startsWith("REF_DURACION:")) {
            abrirReferenciaDuracion(indiceDestino(destino)); return;
        }
        if (destino.startsWith("REF_TRAFICO:")) {
            abrirReferenciaTrafico(indiceDestino(destino)); return;
        }
        // The nested tab panes are optional. When one is null, only the top-level tab is selected.
        switch (destino) {
            case "REL_COMUNES":
                seleccionarTabPorTitulo(tabVistas, "RELACIONES");
                seleccionarPestanaRelacionalHabilitada("Contactos comunes");
                break;
            case "REL_EXCLUSIVOS":
                seleccionarTabPorTitulo(tabVistas, "RELACIONES");
                seleccionarPestanaRelacionalHabilitada("Contactos exclusivos");
                break;
            case "REL_DIRECTAS":
                seleccionarTabPorTitulo(tabVistas, "RELACIONES");
                seleccionarPestanaRelacionalHabilitada("Directas");
                break;
            case "REL_NEXOS":
                seleccionarTabPorTitulo(tabVistas, "RELACIONES");
                seleccionarPestanaRelacionalHabilitada("Nexos");
                break;
            case "RELACIONES":
            // CONTACTOS, TIEMPO, ESPACIO, MOVILIDAD, TECNICA and GPRS are aliases that reach the
            // same tabs as their grouped cases.
            case "CONTACTOS":
                seleccionarTabPorTitulo(tabVistas, "RELACIONES"); break;
            case "TIEMPO_LINEA":
                seleccionarTabPorTitulo(tabVistas, "TIEMPO Y COINCIDENCIAS");
                if (tabActividadCruzada != null) {
                    seleccionarTabPorTitulo(tabActividadCruzada, "Línea de tiempo");
                }
                break;
            case "TIEMPO_PATRONES":
            case "TIEMPO":
                seleccionarTabPorTitulo(tabVistas, "TIEMPO Y COINCIDENCIAS");
                if (tabActividadCruzada != null) {
                    seleccionarTabPorTitulo(tabActividadCruzada, "Patrones horarios");
                }
                break;
            case "ZONAS_MAPA":
                seleccionarTabPorTitulo(tabVistas, "ZONAS Y MOVILIDAD");
                if (tabZonas != null) seleccionarTabPorTitulo(tabZonas, "Geografía y mapa");
                break;
            case "ZONAS_VIAJES":
                seleccionarTabPorTitulo(tabVistas, "ZONAS Y MOVILIDAD");
                if (tabZonas != null) seleccionarTabPorTitulo(tabZonas, "Viajes");
                break;
            case "ZONAS_TRANSICIONES":
                seleccionarTabPorTitulo(tabVistas, "ZONAS Y MOVILIDAD");
                if (tabZonas != null) seleccionarTabPorTitulo(tabZonas, "Transiciones");
                break;
            case "ESPACIO":
            case "MOVILIDAD":
            case "ZONAS_RESUMEN":
                seleccionarTabPorTitulo(tabVistas, "ZONAS Y MOVILIDAD");
                if (tabZonas != null) seleccionarTabPorTitulo(tabZonas, "Resumen espacial");
                break;
            case "RED_TECNICA": abrirRedIdentidadesTecnicas(); break;
            case "COMUNICACIONES":
            case "TECNICA":
            case "GPRS":
                seleccionarTabPorTitulo(tabVistas, "COMUNICACIONES / TÉCNICA");
                break;
            case "PERFIL":
                seleccionarTabPorTitulo(tabVistas, "PERFILES");
                break;
            case "RESUMEN":
            default:
                seleccionarTabPorTitulo(tabVistas, "RESUMEN");
                break;
        }
    }

    /**
     * Combo entry 0 never maps to a profile, because the selected index is shifted down by one
     * before indexing the list. No selection (-1) becomes -2, and out-of-range indices also yield
     * null.
     */
    private ResultadoPerfilEntidadUnificado perfilVisualSeleccionadoUnificado() {
        if (cmbEntidadPerfilVisual == null || ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getSintesis() == null) return null;
        int indice = cmbEntidadPerfilVisual.getSelectedIndex();
        List<ResultadoPerfilEntidadUnificado> perfiles = ultimoResultadoUnificado.getSintesis().getPerfiles();
        int i = indice - 1;
        return i >= 0 && i < perfiles.size() ? perfiles.get(i) : null;
    }

    /**
     * Builds the profile key passed to the reference queries. A positive subscriber id wins as
     * "ABONADO:<id>", otherwise the trimmed entity key is used, and a null profile or key gives
     * "".
     */
    private String clavePersistentePerfil(ResultadoPerfilEntidadUnificado perfil) {
        if (perfil == null) return "";
        return perfil.getIdAbonado() != null && perfil.getIdAbonado() > 0
                ? "ABONADO:" + perfil.getIdAbonado()
                : (perfil.getClaveEntidad() == null ? "" : perfil.getClaveEntidad().trim());
    }

    /**
     * Unlike clavePersistentePerfil, this looks metrics up by the entity key exactly as stored,
     * without trimming or using the subscriber id.
     */
    private MetricasPerfilVisualAnalitico metricasPerfilVisualSeleccionado(
            ResultadoPerfilEntidadUnificado perfil) {
        return perfil == null || ultimoResultadoUnificado == null ? null
                : CacheMetricasPerfilesAnalisis.obtenerUnificado(ultimoResultadoUnificado, perfil.getClaveEntidad());
    }

    /**
     * Returns the direct relations where the profile appears at either end, compared
     * case-insensitively with the trimmed key. It is sorted by record count, highest first, and is
     * an empty list, never null, when data is missing.
     */
    private List<ResultadoRelacionDirectaUnificada> relacionesPerfilOrdenadas(
            ResultadoPerfilEntidadUnificado perfil) {
        List<ResultadoRelacionDirectaUnificada> out = new ArrayList<>();
        if (perfil == null || ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getRelacional() == null) return out;
        String clave = perfil.getClaveEntidad() == null ? "" : perfil.getClaveEntidad().trim();
        // Null relation entries are skipped. An empty trimmed key matches only relations whose key
        // at either end is also empty.
        for (ResultadoRelacionDirectaUnificada r : ultimoResultadoUnificado.getRelacional().getRelacionesDirectas()) {
            if (r == null || (!clave.equalsIgnoreCase(r.getClaveA()) && !clave.equalsIgnoreCase(r.getClaveB())))
                continue;
            out.add(r);
        }
        // Comparator.comparingLong unboxes getRegistros, so it relies on that value being a
        // non-null number.
        out.sort(Comparator.comparingLong(ResultadoRelacionDirectaUnificada::getRegistros).reversed());
        return out;
    }

    /**
     * Returns at most the five cells with the highest counts, counting a null count as 0. The cut
     * is copied into a new list so it does not stay a view over the full sorted list.
     */
    private List<Map.Entry<String, Long>> celdasPerfilOrdenadas(
            ResultadoPerfilEntidadUnificado perfil) {
        List<Map.Entry<String, Long>> out = new ArrayList<>();
        MetricasPerfilVisualAnalitico m = metricasPerfilVisualSeleccionado(perfil);
        if (m == null || m.getTopCeldas() == null) return out;
        out.addAll(m.getTopCeldas().entrySet());
        out.sort((a, b) -> Long.compare(b.getValue() == null ? 0 : b.getValue(),
                a.getValue() == null ? 0 : a.getValue()));
        return out.size() > 5 ? new ArrayList<>(out.subList(0, 5)) : out;
    }

    private void abrirReferenciaPerfilTipo(int indice) {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        // Only indices 0..3 are valid. They must stay aligned with both the ternary mapping to
        // TipoEventoAnalisis and the names array below.
        if (p == null || indice < 0 || indice > 3) return;
        TipoEventoAnalisis tipo = indice == 0 ? TipoEventoAnalisis.LLAMADA
                : indice == 1 ? TipoEventoAnalisis.SMS
                : indice == 2 ? TipoEventoAnalisis.GPRS : TipoEventoAnalisis.OTRO;
        String[] nombres = {"Llamadas", "SMS", "GPRS", "Otros"};
        // The query is bounded by the profile's first and last timestamps and keyed by the
        // persistent profile key, not the raw entity key.
        abrirVisorReferenciasContextuales(
                ConsultaReferenciasContextualesAnaliticas.perfilTipoEvento(
                        nombres[indice] + " · " + p.getEntidadVisible(),
                        "Eventos " + nombres[indice] + " del perfil seleccionado",
                        clavePersistentePerfil(p), tipo, p.getPrimera(), p.getUltima()));
    }

    /**
     * Opens the profile's events within one hour of the day. Hours outside 0..23 are ignored, and
     * so is the call when no profile is selected.
     */
    private void abrirReferenciaPerfilHora(int hora) {
        ResultadoPerfilEntidadUnificado p = perfilVisualSeleccionadoUnificado();
        if (p == null || hora < 0 || hora > 23) return;
        // Locale.ROOT keeps ASCII digits whatever the default locale is. Hour 7 gives
        // "07:00–07:59".
        String etiqueta = String.format(Locale.ROOT, "%02d:00–%02d:59", hora, hora);
        abrirVisorReferenciasContextuales(
                ConsultaReferenciasContextualesAnaliticas.perfilHora(
                        "Actividad por hora · " + etiqueta + " · " + p.getEntidadVisible(),
                        "Eventos del perfil cuyo momento temporal pertenece a " + etiqueta,
                        clavePersistentePerfil(p), hora, p.getPrimera(), p.getUltima()));
    }

}
