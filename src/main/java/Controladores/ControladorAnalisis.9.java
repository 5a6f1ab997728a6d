package Controladores;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.EstadoCaminosRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Servicios.ServicioBusquedaRedRelacionalVisual;
import VeldaVik.view.PanelImagenZoomable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ControladorAnalisis {

    private final JLabel lblResumen;
    private final JLabel lblTemporal;
    private final JLabel lblRedRelaciones;
    private JComboBox<String> cmbVistaRedRelacionalVisual;
    private JComboBox<String> cmbMinEventosRedRelacionalVisual;
    private JComboBox<String> cmbMaxContactosRedRelacionalVisual;
    private JCheckBox chkMostrarNexosRedRelacionalVisual;
    private JTextField txtBuscarRedRelacionalVisual;
    private JComboBox<String> cmbBuscarModoRedRelacionalVisual;
    private JComboBox<String> cmbCaminoRedRelacionalVisual;
    private boolean actualizandoSelectorCaminoRedRelacionalVisual;
    private JLabel lblEstadoRedRelacionalVisual;
    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;
    private String estadoBaseRedRelacionalVisual = "";
    private double escalaEntidadesRedRelacionalVisual = 1.0d;
    private int varianteDistribucionRedRelacionalVisual;
    private JLabel lblGraficoContactosVisual;
    private JLabel lblGraficoGprsVisual;
    private JLabel lblGraficoTecnicaVisual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * Base-result variant; the tooltips describe per-entity aggregation. Chart sizes fall back to
     * 1450 wide and 390/350 tall until the labels are laid out.
     */
    private void actualizarGraficosContactosYGprs(ResultadoAnalisisBase resultado) {
        if (lblGraficoContactosVisual != null) {
            lblGraficoContactosVisual.setText("");
            lblGraficoContactosVisual.setHorizontalAlignment(SwingConstants.CENTER);
            lblGraficoContactosVisual.setVerticalAlignment(SwingConstants.TOP);
            lblGraficoContactosVisual.setIcon(GeneradorGraficosAnalisis.generarContactosGlobales(resultado,
                    anchoGrafico(lblGraficoContactosVisual, 1450), altoGraficoCompacto(lblGraficoContactosVisual, 390)));
            lblGraficoContactosVisual.setToolTipText("Resumen global de contactos del resultado calculado. La tabla inferior conserva el detalle y la trazabilidad por abonado.");
        }
        if (lblGraficoGprsVisual != null) {
            lblGraficoGprsVisual.setText("");
            lblGraficoGprsVisual.setHorizontalAlignment(SwingConstants.CENTER);
            lblGraficoGprsVisual.setVerticalAlignment(SwingConstants.TOP);
            lblGraficoGprsVisual.setIcon(GeneradorGraficosAnalisis.generarGprsGlobal(resultado,
                    anchoGrafico(lblGraficoGprsVisual, 1450), altoGraficoCompacto(lblGraficoGprsVisual, 350)));
            lblGraficoGprsVisual.setToolTipText("Actividad GPRS agregada por entidad. Las celdas y localidades del gráfico son acumuladas por perfil y pueden repetirse entre entidades.");
        }
    }

    /**
     * Unified-result variant, with the same sizes as the base variant but different tooltip text.
     */
    private void actualizarGraficosContactosYGprs(ResultadoAnalisisUnificado resultado) {
        if (lblGraficoContactosVisual != null) {
            lblGraficoContactosVisual.setText("");
            lblGraficoContactosVisual.setHorizontalAlignment(SwingConstants.CENTER);
            lblGraficoContactosVisual.setVerticalAlignment(SwingConstants.TOP);
            lblGraficoContactosVisual.setIcon(GeneradorGraficosAnalisis.generarContactosGlobales(resultado,
                    anchoGrafico(lblGraficoContactosVisual, 1450), altoGraficoCompacto(lblGraficoContactosVisual, 390)));
            lblGraficoContactosVisual.setToolTipText("Contactos calculados sobre el universo analizado. GENERAL y OTRAS FUENTES permanecen separados físicamente y sólo se correlacionan analíticamente.");
        }
        if (lblGraficoGprsVisual != null) {
            lblGraficoGprsVisual.setText("");
            lblGraficoGprsVisual.setHorizontalAlignment(SwingConstants.CENTER);
            lblGraficoGprsVisual.setVerticalAlignment(SwingConstants.TOP);
            lblGraficoGprsVisual.setIcon(GeneradorGraficosAnalisis.generarGprsGlobal(resultado,
                    anchoGrafico(lblGraficoGprsVisual, 1450), altoGraficoCompacto(lblGraficoGprsVisual, 350)));
            lblGraficoGprsVisual.setToolTipText("Actividad GPRS por perfil analítico del universo vigente.");
        }
    }

    private void actualizarGraficoComunicacionesTecnica(ResultadoAnalisisBase resultado) {
        if (lblGraficoTecnicaVisual == null) {
            return;
        }
        // Clears the unified result stored on the label, so a previous unified analysis does not
        // stay attached while a base result is shown.
        lblGraficoTecnicaVisual.putClientProperty("beldelor.resultadoAnalisisUnificado", null);
        lblGraficoTecnicaVisual.setText("");
        lblGraficoTecnicaVisual.setHorizontalAlignment(SwingConstants.CENTER);
        lblGraficoTecnicaVisual.setVerticalAlignment(SwingConstants.TOP);
        ImageIcon icono = GeneradorGraficosAnalisis.generarComunicacionesTecnica(resultado,
                anchoGrafico(lblGraficoTecnicaVisual, 1500), altoGraficoCompacto(lblGraficoTecnicaVisual, 720));
        lblGraficoTecnicaVisual.setIcon(icono);
        // A null icon means there is nothing to draw; a text message replaces the empty image.
        if (icono == null) {
            lblGraficoTecnicaVisual.setText("Sin métricas de comunicaciones/técnica para el resultado actual.");
        }
        lblGraficoTecnicaVisual.setToolTipText("Duraciones de llamadas calculadas durante el mismo análisis. No ejecuta consultas adicionales al cambiar de vista.");
    }

    private void actualizarGraficoComunicacionesTecnica(ResultadoAnalisisUnificado resultado) {
        if (lblGraficoTecnicaVisual == null) {
            return;
        }
        // Stores the unified result on the label under this client property key.
        lblGraficoTecnicaVisual.putClientProperty("beldelor.resultadoAnalisisUnificado", resultado);
        lblGraficoTecnicaVisual.setText("");
        lblGraficoTecnicaVisual.setHorizontalAlignment(SwingConstants.CENTER);
        lblGraficoTecnicaVisual.setVerticalAlignment(SwingConstants.TOP);
        ImageIcon icono = GeneradorGraficosAnalisis.generarComunicacionesTecnica(resultado,
                anchoGrafico(lblGraficoTecnicaVisual, 1500), altoGraficoCompacto(lblGraficoTecnicaVisual, 790));
        lblGraficoTecnicaVisual.setIcon(icono);
        if (icono == null) {
            lblGraficoTecnicaVisual.setText("Sin métricas técnicas para el resultado actual.");
        }
        lblGraficoTecnicaVisual.setToolTipText("Resumen de identidades técnicas, OTRAS FUENTES, procedencia y duración. GENERAL y OTRAS FUENTES permanecen físicamente separados.");
    }

    private int altoGraficoCompacto(JLabel label, int defecto) {
        // Uses the real height only once the label is laid out (over 80 px): 8 px margin, minimum
        // 260. For example, 300 gives 292, 200 gives 260, and 0 gives the default.
        if (label != null && label.getHeight() > 80) {
            return Math.max(260, label.getHeight() - 8);
        }
        return defecto;
    }

    private void actualizarGraficosPrincipales(ResultadoAnalisisBase resultado) {
        // A null result leaves the previous charts untouched.
        if (resultado == null) {
            return;
        }
        lblResumen.setText("");
        lblResumen.setIcon(GeneradorGraficosAnalisis.generarResumen(resultado, anchoGrafico(superficieResumen(), 1500), altoGrafico(superficieResumen(), 790)));
        lblResumen.setToolTipText("Resumen visual del universo analizado. Los valores mantienen trazabilidad hacia las vistas de detalle.");
        lblTemporal.setText("");
        lblTemporal.setIcon(GeneradorGraficosAnalisis.generarTemporal(resultado, anchoGrafico(lblTemporal, 1500), altoGrafico(lblTemporal, 820)));
        lblTemporal.setToolTipText(construirHtmlTemporal(resultado));
        // The relational red is redrawn only when its label exists.
        if (lblRedRelaciones != null) {
            actualizarRedRelacionalHistorica(resultado);
        }
    }

    private ConfiguracionRedRelacionalVisual configuracionRedVisualActual() {
        ConfiguracionRedRelacionalVisual cfg = new ConfiguracionRedRelacionalVisual();
        if (cmbVistaRedRelacionalVisual != null) {
            int idx = cmbVistaRedRelacionalVisual.getSelectedIndex();
            // Index 1 is NUCLEO and 2 is HOJAS; anything else, including -1 for no selection,
            // becomes INTEGRADA. With no combo, the configuration keeps its own default view.
            if (idx == 1) {
                cfg.setVista(ConfiguracionRedRelacionalVisual.Vista.NUCLEO);
            } else if (idx == 2) {
                cfg.setVista(ConfiguracionRedRelacionalVisual.Vista.HOJAS);
            } else {
                cfg.setVista(ConfiguracionRedRelacionalVisual.Vista.INTEGRADA);
            }
        }
        // 1 and 20 are the fallbacks passed to parseEnteroCombo for minimum events and maximum
        // contacts.
        cfg.setMinimoEventos(parseEnteroCombo(cmbMinEventosRedRelacionalVisual, 1));
        cfg.setMaximoContactos(parseEnteroCombo(cmbMaxContactosRedRelacionalVisual, 20));
        // A missing checkbox means connections are shown, and a missing mode combo means "Todas";
        // aplicarBusquedaRedRelacionalVisual applies the same default.
        cfg.setMostrarNexos(chkMostrarNexosRedRelacionalVisual == null || chkMostrarNexosRedRelacionalVisual.isSelected());
        cfg.setBusqueda(txtBuscarRedRelacionalVisual == null ? "" : txtBuscarRedRelacionalVisual.getText());
        cfg.setBuscarTodas(cmbBuscarModoRedRelacionalVisual == null || "Todas".equals(String.valueOf(cmbBuscarModoRedRelacionalVisual.getSelectedItem())));
        return cfg;
    }

    // Identificador corto: SHA-256 del estado canónico de la RED visible (configuración, nodos, aristas y selección).
    private String idConjuntoRedRelacionalActual() {
        // The unified result's id takes precedence over the base result; with neither, the id is
        // built from "" and the rest of the state.
        String idAnalisis = ultimoResultadoUnificado != null ? ultimoResultadoUnificado.getIdAnalisis() : ultimoResultado == null ? "" : ultimoResultado.getIdAnalisis();
        ConfiguracionRedRelacionalVisual cfg = configuracionRedVisualActual();
        // The search text is trimmed, so surrounding spaces do not change the id.
        StringBuilder canon = new StringBuilder(2048).append(idAnalisis == null ? "" : idAnalisis).append('|')
                .append(cfg.getVista()).append('|').append(cfg.getMinimoEventos()).append('|')
                .append(cfg.getMaximoContactos()).append('|').append(cfg.isMostrarNexos()).append('|')
                .append(cfg.isBuscarTodas()).append('|').append(cfg.getBusqueda() == null ? "" : cfg.getBusqueda().trim())
                .append('|').append("ESCALA_ENTIDADES=").append(String.format(java.util.Locale.ROOT, "%.1f", escalaEntidadesRedRelacionalVisual))
                .append('|').append("VARIANTE_DISTRIBUCION=").append(varianteDistribucionRedRelacionalVisual);
        RedRelacionalIntegradaVisual red = redVisibleRelacionalVisual;
        if (red != null) {
            List<String> nodos = new ArrayList<>();
            for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
                if (n != null) {
                    nodos.add(n.getClave());
                }
            }
            // Sorting makes the id independent of the order in which the red returns its nodes;
            // aristas and selection are sorted for the same reason.
            Collections.sort(nodos);
            for (String n : nodos) {
                canon.append("|N:").append(n);
            }
            List<String> aristas = new ArrayList<>();
            for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
                if (a == null) {
                    continue;
                }
                String ka = a.getClaveA() == null ? "" : a.getClaveA();
                String kb = a.getClaveB() == null ? "" : a.getClaveB();
                // Orders the two endpoint keys so that A-B and B-A give the same string, making
                // the id independent of edge direction; a null key counts as "".
                String par = ka.compareTo(kb) <= 0 ? ka + ">" + kb : kb + ">" + ka;
                aristas.add(par + ":" + a.getTipo() + ":" + a.getEventos());
            }
            Collections.sort(aristas);
            for (String a : aristas) {
                canon.append("|A:").append(a);
            }
        }
        // Selection, the selected edge and the path state are part of the id only when the viewer
        // is a PanelImagenZoomable.
        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
            List<String> seleccion = new ArrayList<>(visor.getClavesNodosSeleccionados());
            Collections.sort(seleccion);
            for (String clave : seleccion) {
                canon.append("|SEL:").append(clave);
            }
            RegionAristaRedRelacionalVisual arista = visor.getAristaSeleccionada();
            if (arista != null) {
                canon.append("|SEL-A:").append(arista.getClaveA()).append('>').append(arista.getClaveB()).append(':').append(arista.getTipo());
            }
            EstadoCaminosRedRelacionalVisual caminos = visor.getEstadoCaminosRedRelacionalVisual();
            if (caminos != null && caminos.tieneCaminos()) {
                canon.append("|CAM:").append(caminos.getClaveOrigen()).append('>').append(caminos.getClaveDestino())
                        .append('|').append(caminos.tieneSeleccionMultiple()
                        ? "SEL:" + String.join(",", caminos.getIdsSeleccionados())
                        : caminos.isMostrarTodos() ? "TODOS" : caminos.getIndiceActivo())
                        .append("|MAX:").append(caminos.getFiltroMaxSaltos())
                        .append("|TIPO:").append(caminos.getFiltroTipoRelaciones());
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(canon.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(10);
            // Stops after five bytes, so the SHA-256 id is always "RED-REL-" plus 10 hex
            // characters.
            for (int i = 0; i < digest.length && hex.length() < 10; i++) {
                // The & 0xFF stops negative bytes from sign-extending, and %02X keeps leading
                // zeros, so each byte adds exactly two characters.
                hex.append(String.format(java.util.Locale.ROOT, "%02X", digest[i] & 0xFF));
            }
            return "RED-REL-" + hex;
        } catch (Exception ex) {
            // If SHA-256 is unavailable, falls back to String.hashCode. %X prints a negative int
            // as unsigned, so this is always 8 hex characters. These ids are shorter than the
            // digest form and cannot be compared with it.
            return "RED-REL-" + String.format(java.util.Locale.ROOT, "%08X", canon.toString().hashCode());
        }
    }

    private String descripcionBusquedaRedRelacional(ConfiguracionRedRelacionalVisual cfg) {
        // Returns "" for no configuration or blank search, so callers can append the result
        // directly.
        if (cfg == null || cfg.getBusqueda() == null || cfg.getBusqueda().trim().isEmpty()) {
            return "";
        }
        return " · Resaltado " + (cfg.isBuscarTodas() ? "Todas" : "Cualquiera") + ": " + cfg.getBusqueda().trim();
    }

    private void aplicarBusquedaRedRelacionalVisual() {
        String texto = txtBuscarRedRelacionalVisual == null ? "" : txtBuscarRedRelacionalVisual.getText();
        // Blank text clears the highlight instead of running a search.
        if (texto == null || texto.trim().isEmpty()) {
            limpiarBusquedaRedRelacionalVisual();
            return;
        }
        // Searching needs a zoomable viewer and a visible red with results; otherwise only the
        // status line changes.
        if (!(lblRedRelaciones instanceof PanelImagenZoomable) || redVisibleRelacionalVisual == null || !redVisibleRelacionalVisual.tieneResultados()) {
            if (lblEstadoRedRelacionalVisual != null) {
                aplicarEstadoRedRelacionalVisual((estadoBaseRedRelacionalVisual == null ? "" : estadoBaseRedRelacionalVisual)
                        + " · No existe una RED visible sobre la cual resaltar la búsqueda.");
            }
            return;
        }
        boolean todas = cmbBuscarModoRedRelacionalVisual == null
                || "Todas".equals(String.valueOf(cmbBuscarModoRedRelacionalVisual.getSelectedItem()));
        ServicioBusquedaRedRelacionalVisual.Resultado resultado = new ServicioBusquedaRedRelacionalVisual()
                .buscar(redVisibleRelacionalVisual, texto, todas);
        PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
        // Highlights only when the search is complete and matched at least one key. In every other
        // case the selection is cleared silently and the unmatched terms are listed.
        if (resultado.isCompleta() && !resultado.getClavesCoincidentes().isEmpty()) {
            visor.seleccionarNodosBusquedaPorClave(resultado.getClavesCoincidentes(), false);
            aplicarEstadoRedRelacionalVisual((estadoBaseRedRelacionalVisual == null ? "" : estadoBaseRedRelacionalVisual)
                    + " · Buscar varios (" + (todas ? "Todas" : "Cualquiera") + "): "
                    + resultado.getClavesCoincidentes().size()
                    + " entidad(es) resaltada(s) con sus relaciones incidentes. La RED completa permanece visible y atenuada como contexto.");
        }
        else {
            visor.limpiarSeleccionNodoSilenciosa();
            String faltan = resultado.getTerminosFaltantes().isEmpty() ? "sin coincidencias"
                    : "sin coincidencia: " + String.join(", ", resultado.getTerminosFaltantes());
            aplicarEstadoRedRelacionalVisual((estadoBaseRedRelacionalVisual == null ? "" : estadoBaseRedRelacionalVisual)
                    + " · Buscar varios (" + (todas ? "Todas" : "Cualquiera") + "): " + faltan
                    + ". La RED completa permanece visible.");
        }
    }

    private void limpiarBusquedaRedRelacionalVisual() {
        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
            // Clears only a selection created by search, so a node the user picked by hand
            // survives an empty search box.
            if (visor.isSeleccionBusquedaVisualActiva()) {
                visor.limpiarSeleccionNodoSilenciosa();
            }
        }
        aplicarEstadoRedRelacionalVisual(estadoBaseRedRelacionalVisual == null ? "" : estadoBaseRedRelacionalVisual);
    }

    private void actualizarSelectorCaminosRedRelacionalVisual() {
        if (cmbCaminoRedRelacionalVisual == null) {
            return;
        }
        EstadoCaminosRedRelacionalVisual estado = estadoCaminosRedRelacionalActual();
        // Set before removeAllItems/addItem, because those fire selection events.
        // seleccionarCaminoDesdeSelectorRedRelacional checks this flag and ignores them, which
        // avoids re-entering the viewer while the list is rebuilt.
        actualizandoSelectorCaminoRedRelacionalVisual = true;
        try {
            cmbCaminoRedRelacionalVisual.removeAllItems();
            if (estado == null || !estado.tieneCaminos()) {
                cmbCaminoRedRelacionalVisual.addItem("Seleccione dos extremos");
                cmbCaminoRedRelacionalVisual.setEnabled(false);
                return;
            }
            for (EstadoCaminosRedRelacionalVisual.Camino camino : estado.getCaminos()) {
                cmbCaminoRedRelacionalVisual.addItem(camino.getEtiquetaSelector());
            }
            cmbCaminoRedRelacionalVisual.setEnabled(true);
            // Clamps the active index to the items actually added. For example, with 3 paths an
            // index of 5 selects 2 and -1 selects 0.
            int idx = Math.max(0, Math.min(estado.getIndiceActivo(), cmbCaminoRedRelacionalVisual.getItemCount() - 1));
            cmbCaminoRedRelacionalVisual.setSelectedIndex(idx);
            EstadoCaminosRedRelacionalVisual.Camino activo = estado.getCaminoActivo();
            cmbCaminoRedRelacionalVisual.setToolTipText(activo == null ? null
                    : activo.getIdCamino() + " · " + activo.getDistanciaRelativa() + " · "
                    + activo.getTipoRelaciones() + " · " + activo.getDescripcion());
        } finally {
            // Reset in finally so the early return for "Seleccione dos extremos" cannot leave the
            // selector muted.
            actualizandoSelectorCaminoRedRelacionalVisual = false;
        }
    }

    private void seleccionarCaminoDesdeSelectorRedRelacional() {
        // Ignores events produced by the programmatic refill and any call without a selector or a
        // zoomable viewer.
        if (actualizandoSelectorCaminoRedRelacionalVisual
                || cmbCaminoRedRelacionalVisual == null
                || !(lblRedRelaciones instanceof PanelImagenZoomable)) {
            return;
        }
        int indice = cmbCaminoRedRelacionalVisual.getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected.
        if (indice < 0) {
            return;
        }
        PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
        // The selector is rebuilt only if the viewer accepted the index. The rebuild re-selects
        // items, but the flag blocks a loop.
        if (visor.seleccionarCaminoRelacional(indice)) {
            actualizarSelectorCaminosRedRelacionalVisual();
        }
    }
}
