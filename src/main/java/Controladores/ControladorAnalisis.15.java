package Controladores;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResumenUniversoAnalitico;
import VeldaVik.view.PanelImagenZoomable;
import VeldaVik.view.SelectorRedRelacionalDesdeTabla;
import VeldaVik.view.SincronizadorSeleccionRedRelacional;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.util.LinkedHashSet;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;

public class ControladorAnalisis {

    private final SelectorRedRelacionalDesdeTabla selectorRedRelacionalDesdeTabla;
    private final JLabel lblResumen;
    private final JLabel lblRedRelaciones;
    private JLabel lblEstadoRedRelacionalVisual;
    private final JTable tablaContactosExclusivos;
    private final JTabbedPane tabRelaciones;

    private String estadoBaseRedRelacionalVisual = "";
    private String estadoRutaRedRelacionalVisual = "";
    private String claveNodoRedRelacionalSeleccionado;
    private boolean sincronizandoSeleccionRedRelacional;
    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;

    private void sincronizarRedRelacionalDesdeTabla(JTable tabla,
                                                    SelectorRedRelacionalDesdeTabla.OrigenTabla origen) {
        // Returns without touching the viewer while sincronizandoSeleccionRedRelacional is set,
        // when the label is not a PanelImagenZoomable, when no visible network is loaded, or when
        // either argument is null.
        if (sincronizandoSeleccionRedRelacional
                || !(lblRedRelaciones instanceof PanelImagenZoomable)
                || redVisibleRelacionalVisual == null
                || tabla == null
                || origen == null) {
            return;
        }

        PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
        if (tabla.getSelectedRowCount() <= 0) {
            visor.limpiarSeleccionNodoSilenciosa();
            claveNodoRedRelacionalSeleccionado = null;
            actualizarEstadoSeleccionNodoRedRelacional();
            return;
        }

        List<String> claves = selectorRedRelacionalDesdeTabla.resolver(
                redVisibleRelacionalVisual,
                tabla,
                origen);
        // Rows are selected but none of them maps to a node of the visible network, so the
        // highlight is cleared and the status says the current filters hide that selection.
        if (claves.isEmpty()) {
            visor.limpiarSeleccionNodoSilenciosa();
            claveNodoRedRelacionalSeleccionado = null;
            if (lblEstadoRedRelacionalVisual != null) {
                String estado = estadoBaseRedRelacionalVisual
                        + " · La selección de " + selectorRedRelacionalDesdeTabla.nombreVisible(origen)
                        + " no está visible con los filtros actuales.";
                aplicarEstadoRedRelacionalVisual(estado);
            }
            return;
        }

        // The keys are applied to the viewer before the status text is built, so the label always
        // describes the highlight already shown.
        visor.seleccionarNodosPorClave(claves, true);

        // Only a single match keeps a stored key, so the per-node detail is shown only then;
        // several matches clear the key and report just how many nodes are highlighted.
        if (claves.size() == 1) {
            claveNodoRedRelacionalSeleccionado = claves.get(0);
            actualizarEstadoSeleccionNodoRedRelacional();
            return;
        }

        claveNodoRedRelacionalSeleccionado = null;
        if (lblEstadoRedRelacionalVisual != null) {
            String estado = estadoBaseRedRelacionalVisual
                    + " · " + selectorRedRelacionalDesdeTabla.nombreVisible(origen)
                    + ": " + claves.size() + " nodos resaltados.";
            aplicarEstadoRedRelacionalVisual(estado);
        }
    }

    /**
     * Linear search by key. Returns null when there is no stored key, no visible network, or the
     * key is not among the current nodes.
     */
    private RedRelacionalIntegradaVisual.Nodo nodoRedRelacionalSeleccionadoActual() {
        if (claveNodoRedRelacionalSeleccionado == null || redVisibleRelacionalVisual == null) {
            return null;
        }
        for (RedRelacionalIntegradaVisual.Nodo nodo : redVisibleRelacionalVisual.getNodos()) {
            if (nodo != null && claveNodoRedRelacionalSeleccionado.equals(nodo.getClave())) {
                return nodo;
            }
        }
        return null;
    }

    private void seleccionarPestanaRelacionalSinForzar(
            SincronizadorSeleccionRedRelacional.DestinoTabla destino) {
        if (tabRelaciones == null || destino == null) {
            return;
        }
        switch (destino) {
            case DIRECTAS:
                seleccionarPestanaRelacionalHabilitada("Directas");
                break;
            case CONTACTOS_COMUNES:
                seleccionarPestanaRelacionalHabilitada("Contactos comunes");
                break;
            case CONTACTOS_EXCLUSIVOS:
                // Depending on the last call to actualizarSemanticaRelacionalHistorica or
                // restaurarSemanticaRelacionalUnificada, this tab carries either title, so the
                // second is tried only when the first is missing or disabled.
                if (!seleccionarPestanaRelacionalHabilitada("Contactos del abonado")) {
                    seleccionarPestanaRelacionalHabilitada("Contactos exclusivos");
                }
                break;
            case NEXOS:
                seleccionarPestanaRelacionalHabilitada("Nexos");
                break;
            default:
                break;
        }
    }

    /**
     * Picks the first tab whose title matches regardless of case and is enabled, so a disabled tab
     * is never forced open. Returns false when nothing matches, which lets callers try another
     * title.
     */
    private boolean seleccionarPestanaRelacionalHabilitada(String titulo) {
        if (tabRelaciones == null || titulo == null) {
            return false;
        }
        for (int i = 0; i < tabRelaciones.getTabCount(); i++) {
            if (titulo.equalsIgnoreCase(tabRelaciones.getTitleAt(i))
                    && tabRelaciones.isEnabledAt(i)) {
                tabRelaciones.setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    private void actualizarEstadoSeleccionNodoRedRelacional() {
        if (lblEstadoRedRelacionalVisual == null) {
            return;
        }
        if (claveNodoRedRelacionalSeleccionado == null || redVisibleRelacionalVisual == null) {
            aplicarEstadoRedRelacionalVisual(estadoBaseRedRelacionalVisual);
            return;
        }

        RedRelacionalIntegradaVisual.Nodo nodo = null;
        for (RedRelacionalIntegradaVisual.Nodo candidato : redVisibleRelacionalVisual.getNodos()) {
            if (candidato != null && claveNodoRedRelacionalSeleccionado.equals(candidato.getClave())) {
                nodo = candidato;
                break;
            }
        }
        // The stored key may belong to a node that is no longer visible; it is dropped so later
        // calls fall back to the base status.
        if (nodo == null) {
            claveNodoRedRelacionalSeleccionado = null;
            aplicarEstadoRedRelacionalVisual(estadoBaseRedRelacionalVisual);
            return;
        }

        // A set, so several edges to the same neighbour count it once, in the order the edges are
        // met.
        LinkedHashSet<String> vecinos = new LinkedHashSet<String>();
        int salientes = 0;
        int entrantes = 0;
        int sinDesglose = 0;
        int nexos = 0;
        for (RedRelacionalIntegradaVisual.Arista arista : redVisibleRelacionalVisual.getAristas()) {
            if (arista == null) {
                continue;
            }
            boolean esA = nodo.getClave().equals(arista.getClaveA());
            boolean esB = nodo.getClave().equals(arista.getClaveB());
            if (!esA && !esB) {
                continue;
            }
            vecinos.add(esA ? arista.getClaveB() : arista.getClaveA());
            // NEXO edges add a neighbour and a nexus count but never add to the directional or
            // undivided event totals.
            if (arista.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) {
                nexos++;
                continue;
            }
            // Edge counts are taken from end A's side, so they are swapped when the selected node
            // is end B. For example, an edge with 3 outgoing and 1 incoming counts as 1 outgoing
            // and 3 incoming for its B node.
            if (esA) {
                salientes += Math.max(0, arista.getEventosSalientes());
                entrantes += Math.max(0, arista.getEventosEntrantes());
            } else {
                salientes += Math.max(0, arista.getEventosEntrantes());
                entrantes += Math.max(0, arista.getEventosSalientes());
            }
            // An edge with no positive directional count adds its plain event total here, so those
            // events are reported apart from the outgoing and incoming sums.
            if (arista.getEventosSalientes() <= 0 && arista.getEventosEntrantes() <= 0) {
                sinDesglose += Math.max(0, arista.getEventos());
            }
        }

        // A blank or missing label falls back to the node key.
        String etiqueta = nodo.getEtiqueta() == null || nodo.getEtiqueta().trim().isEmpty()
                ? nodo.getClave() : nodo.getEtiqueta().trim();
        StringBuilder detalle = new StringBuilder(estadoBaseRedRelacionalVisual)
                .append(" · Nodo: ").append(etiqueta)
                .append(" · ").append(tipoNodoRedVisible(nodo))
                .append(" · ").append(vecinos.size()).append(" vecino(s)");
        if (salientes > 0 || entrantes > 0) {
            detalle.append(" · salientes ").append(salientes)
                    .append(" · entrantes ").append(entrantes);
        }
        if (sinDesglose > 0) {
            detalle.append(" · ").append(sinDesglose)
                    .append(" evento(s) sin desglose direccional");
        }
        if (nexos > 0) {
            detalle.append(" · ").append(nexos).append(" nexo(s)");
        }
        if (nodo.isHoja()) {
            detalle.append(" · entidad hoja");
        }
        aplicarEstadoRedRelacionalVisual(detalle.toString());
    }

    private void refrescarEstadoRutaRedRelacionalVisual() {
        if (lblEstadoRedRelacionalVisual == null) {
            return;
        }
        String actual = estadoBaseRedRelacionalVisual;
        if (actual == null || actual.trim().isEmpty()) {
            // Sin base, se recurre al tooltip, que guarda el texto completo sin compactar.
            actual = lblEstadoRedRelacionalVisual.getToolTipText();
        }
        // Transient progress and error messages are never taken as a base, so they do not stick
        // after a refresh.
        if (actual == null
                || actual.trim().isEmpty()
                || "Actualizando red...".equals(actual)
                || "No se pudo actualizar la vista de red.".equals(actual)) {
            actual = estadoBaseRedRelacionalVisual;
        }
        if (actual == null) {
            actual = "";
        }
        // Cuts the text at the first route marker found, checked in this order.
        // aplicarEstadoRedRelacionalVisual appends the current route again, so the route text is
        // never repeated.
        int indice = actual.indexOf(" · Camino relacional:");
        if (indice < 0) {
            indice = actual.indexOf(" · Camino:");
        }
        if (indice < 0) {
            indice = actual.indexOf(" · Ruta mínima:");
        }
        if (indice < 0) {
            indice = actual.indexOf(" · Ruta: ");
        }
        if (indice >= 0) {
            actual = actual.substring(0, indice);
        }
        aplicarEstadoRedRelacionalVisual(actual);
    }

    private void aplicarEstadoRedRelacionalVisual(String base) {
        if (lblEstadoRedRelacionalVisual == null) {
            return;
        }
        // The label shows the shortened text and the tooltip keeps the full text, which
        // refrescarEstadoRutaRedRelacionalVisual reads back when the base is blank.
        String textoCompleto = construirTextoEstadoRedRelacionalVisual(base);
        lblEstadoRedRelacionalVisual.setText(compactarEstadoRedRelacionalVisual(textoCompleto));
        lblEstadoRedRelacionalVisual.setToolTipText(textoCompleto);
    }

    private String construirTextoEstadoRedRelacionalVisual(String base) {
        String texto = base == null ? "" : base.trim();
        String ruta = estadoRutaRedRelacionalVisual == null ? "" : estadoRutaRedRelacionalVisual.trim();
        if (!ruta.isEmpty()) {
            // The two parts are joined with " · " only when both are non-empty, so an empty base
            // yields the route alone.
            texto = texto.isEmpty() ? ruta : texto + " · " + ruta;
        }
        return texto;
    }

    private String compactarEstadoRedRelacionalVisual(String textoCompleto) {
        if (textoCompleto == null) {
            return "";
        }
        String limpio = textoCompleto.trim();
        if (limpio.isEmpty() || lblEstadoRedRelacionalVisual == null) {
            return limpio;
        }

        FontMetrics fm = lblEstadoRedRelacionalVisual.getFontMetrics(lblEstadoRedRelacionalVisual.getFont());
        // At least 220 px is allowed even on a narrow or unlaid label. For example, a width of 500
        // gives 482 and a width of 100 gives 220.
        int anchoDisponible = Math.max(220, lblEstadoRedRelacionalVisual.getWidth() - 18);
        if (fm == null || fm.stringWidth(limpio) <= anchoDisponible) {
            return limpio;
        }

        String elipsis = "...";
        // The text is capped at 240 characters before measuring, then trimmed one character at a
        // time. The loop stops at 12 characters, so a very narrow label can still overflow. Text
        // that did not fit always ends in "...".
        int limiteCaracteres = Math.min(limpio.length(), 240);
        String truncado = limpio.substring(0, limiteCaracteres).trim();
        while (truncado.length() > 12
                && fm.stringWidth(truncado + elipsis) > anchoDisponible) {
            truncado = truncado.substring(0, truncado.length() - 1).trim();
        }
        return truncado + elipsis;
    }

    private String tipoNodoRedVisible(RedRelacionalIntegradaVisual.Nodo nodo) {
        if (nodo == null || nodo.getTipo() == null) {
            return "Entidad";
        }
        switch (nodo.getTipo()) {
            case ABONADO_ANALIZADO:
                return "Abonado analizado";
            case ABONADO_CONOCIDO:
                return "Abonado conocido";
            case CONTACTO_COMUN:
                return "Contacto común";
            // Every other non-null type shares this description.
            default:
                return "Contacto del abonado / exclusivo";
        }
    }

    private void actualizarEstadoRedUnificada(ResultadoRedMultirrelacionalUnificada red) {
        if (lblEstadoRedRelacionalVisual == null) {
            return;
        }
        // This method sets only the text and never changes the tooltip set by
        // aplicarEstadoRedRelacionalVisual.
        if (red == null) {
            lblEstadoRedRelacionalVisual.setText("Sin red calculada.");
            return;
        }
        int hojas = 0;
        for (NodoRedAnaliticaUnificada n : red.getNodos()) {
            // Only nodes of degree exactly 1 count as leaves; isolated nodes of degree 0 are left
            // out.
            if (n != null && n.getGrado() == 1) {
                hojas++;
            }
        }
        lblEstadoRedRelacionalVisual.setText(red.getNodos().size() + " nodos · "
                + red.getAristas().size() + " relaciones · "
                + hojas + " entidades hoja.");
    }

    /**
     * Restores the wording for several entities. The enabled state of the common-contacts tab is
     * left unchanged.
     */
    private void restaurarSemanticaRelacionalUnificada() {
        if (tabRelaciones != null) {
            for (int i = 0; i < tabRelaciones.getTabCount(); i++) {
                if ("Contactos del abonado".equalsIgnoreCase(tabRelaciones.getTitleAt(i))) {
                    tabRelaciones.setTitleAt(i, "Contactos exclusivos");
                }
            }
        }
        if (tablaContactosExclusivos != null && tablaContactosExclusivos.getColumnModel().getColumnCount() > 1) {
            tablaContactosExclusivos.getColumnModel().getColumn(1).setHeaderValue("Contacto exclusivo");
            tablaContactosExclusivos.getTableHeader().repaint();
        }
    }

    private void actualizarSemanticaRelacionalHistorica(ResultadoAnalisisBase resultado) {
        int entidades = resultado == null ? 0 : resultado.getEntidades().size();
        // Zero or one entity, including a null result, switches to the wording for a single
        // subscriber.
        String tituloDeseado = entidades <= 1 ? "Contactos del abonado" : "Contactos exclusivos";
        if (tabRelaciones != null) {
            for (int i = 0; i < tabRelaciones.getTabCount(); i++) {
                String titulo = tabRelaciones.getTitleAt(i);
                if ("Contactos exclusivos".equalsIgnoreCase(titulo) || "Contactos del abonado".equalsIgnoreCase(titulo)) {
                    tabRelaciones.setTitleAt(i, tituloDeseado);
                }
                if ("Contactos comunes".equalsIgnoreCase(titulo)) {
                    // The common-contacts tab is enabled only with at least two entities and a
                    // non-empty list of common contacts.
                    tabRelaciones.setEnabledAt(i, entidades >= 2 && resultado != null
                            && !resultado.getRelacional().getContactosComunes().isEmpty());
                }
            }
        }
        // Column 1 is renamed only when the table has at least two columns.
        if (tablaContactosExclusivos != null && tablaContactosExclusivos.getColumnModel().getColumnCount() > 1) {
            tablaContactosExclusivos.getColumnModel().getColumn(1)
                    .setHeaderValue(entidades <= 1 ? "Contacto" : "Contacto exclusivo");
            tablaContactosExclusivos.getTableHeader().repaint();
        }
    }

    private Component superficieResumen() {
        Container padre = lblResumen.getParent();
        // Inside a scroll pane the viewport is measured, since that is the visible area and not
        // the label's own size.
        return padre instanceof JViewport ? padre : lblResumen;
    }

    /**
     * A width of 100 or less is taken as not yet laid out and yields the default. Otherwise the
     * result is the width less 12, with a floor of 700. For example, 1000 gives 988 and 500 gives
     * 700.
     */
    private int anchoGrafico(Component label, int defecto) {
        if (label == null || label.getWidth() <= 100) {
            return defecto;
        }
        return Math.max(700, label.getWidth() - 12);
    }

    /**
     * Same rule as anchoGrafico, with a floor of 420. For example, 600 gives 588 and 300 gives
     * 420.
     */
    private int altoGrafico(Component label, int defecto) {
        if (label == null || label.getHeight() <= 100) {
            return defecto;
        }
        return Math.max(420, label.getHeight() - 12);
    }

    /**
     * Expects a non-null result whose summary, relational, cross-activity, mobility, cluster,
     * findings and chronology parts are all present, since each one is dereferenced.
     */
    private String construirHtmlResumen(ResultadoAnalisisBase resultado) {
        ResumenUniversoAnalitico r = resultado.getResumen();
        return "<html><div style='text-align:center'>"
                + "<b>UNIVERSO EFECTIVAMENTE ANALIZADO</b><br><br>"
                + "Eventos: <b>" + r.getEventos() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Entidades: <b>" + r.getEntidades() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Llamadas: <b>" + r.getLlamadas() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "SMS: <b>" + r.getSms() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "GPRS: <b>" + r.getGprs() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Otros: <b>" + r.getOtros() + "</b><br><br>"
                + "Contactos externos: <b>" + r.getContactosExternos() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Abonados conocidos como contraparte: <b>" + r.getAbonadosConocidosContraparte() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Celdas: <b>" + r.getCeldas() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Localidades: <b>" + r.getLocalidades() + "</b><br><br>"
                + "Relaciones directas entre seleccionados: <b>"
                + resultado.getRelacional().getRelacionesDirectas().size() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Contactos comunes externos: <b>"
                + resultado.getRelacional().getContactosComunes().size() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Contactos exclusivos externos: <b>"
                + resultado.getRelacional().getContactosExclusivos().size() + "</b><br><br>"
                + "Coincidencias espacio-temporales: <b>"
                + resultado.getActividadCruzada().getCoincidenciasEspacioTemporales().size() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Sucesiones recurrentes visibles: <b>"
                + resultado.getActividadCruzada().getSucesiones().size() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Alternancias recurrentes: <b>"
                + resultado.getActividadCruzada().getAlternancias().size() + "</b><br><br>"
                + "Viajes relevantes: <b>"
                + resultado.getMovilidad().getViajes().size() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Cambios de celda observados: <b>"
                + resultado.getMovilidad().getTotalCambiosCelda() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Retornos observados: <b>"
                + resultado.getMovilidad().getTotalRetornos() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Clústeres detectados: <b>"
                + resultado.getClusters().getClusters().size() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Hallazgos OBS: <b>" + resultado.getHallazgos().size() + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; "
                + "Eventos en cronología: <b>" + resultado.getCronologia().size() + "</b><br><br>"
                + "Eventos con coordenadas válidas: <b>" + r.getEventosConCoordenadas()
                + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; sin coordenadas válidas: <b>"
                + r.getEventosSinCoordenadas()
                + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; fechas inválidas: <b>"
                + r.getFechasInvalidas()
                + "</b></div></html>";
    }

    /**
     * Expects a non-null result with a summary. The line for events excluded by period appears
     * only when that count is above zero.
     */
    private String construirHtmlTemporal(ResultadoAnalisisBase resultado) {
        ResumenUniversoAnalitico r = resultado.getResumen();
        return "<html><div style='text-align:center'>"
                + "<b>COBERTURA TEMPORAL DEL UNIVERSO</b><br><br>"
                + "Primer evento válido: <b>" + fecha(r.getPrimerEvento()) + "</b><br>"
                + "Último evento válido: <b>" + fecha(r.getUltimoEvento()) + "</b><br><br>"
                + "Eventos con fecha válida: <b>" + r.getFechasValidas()
                + "</b> &nbsp;&nbsp; | &nbsp;&nbsp; sin fecha reconocible: <b>"
                + r.getFechasInvalidas() + "</b>"
                + (r.getExcluidosPorPeriodoSinFechaValida() > 0
                ? "<br>Excluidos por aplicar período sin fecha válida: <b>"
                + r.getExcluidosPorPeriodoSinFechaValida() + "</b>" : "")
                + "</div></html>";
    }

}
