package Controladores;
import Herramientas.ContextoPosicionesManualesRed;
import Herramientas.ContextoVisualRedRelacional;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Servicios.ServicioRedRelacionalIntegradaVisual;

import VeldaVik.view.CompatibilidadPanelImagenZoomable;
import VeldaVik.view.HistorialPosicionesRedRelacionalVisual;
import VeldaVik.view.PanelImagenZoomable;
import VeldaVik.view.SincronizadorSeleccionAristaRedRelacional;
import VeldaVik.view.SincronizadorSeleccionRedRelacional;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class ControladorAnalisis {

    private final JLabel lblRedRelaciones;
    private JTextField txtBuscarRedRelacionalVisual;
    private JLabel lblEstadoRedRelacionalVisual;

    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;
    private String estadoBaseRedRelacionalVisual = "";
    private String estadoRutaRedRelacionalVisual = "";
    private Integer ultimoAnchoRenderRedRelacionalVisual;
    private Integer ultimoAltoRenderRedRelacionalVisual;

    // =========================================================================
    // POSICIONES MANUALES CONSERVADAS POR RESULTADO
    // =========================================================================

    private final Map<String, Point> posicionesManualesRedRelacionalVisual =
            new LinkedHashMap<String, Point>();
    private final LinkedHashSet<String> nodosBloqueadosRedRelacionalVisual =
            new LinkedHashSet<String>();
    private final HistorialPosicionesRedRelacionalVisual historialPosicionesRedRelacionalVisual =
            new HistorialPosicionesRedRelacionalVisual(30);
    private Object fuentePosicionesManualesRedRelacionalVisual;

    // =========================================================================
    // EDICIÓN VISUAL DE ENTIDADES RELACIONALES
    // =========================================================================

    private double escalaEntidadesRedRelacionalVisual = 1.0;
    private int varianteDistribucionRedRelacionalVisual = 0;
    private String claveNodoRedRelacionalSeleccionado;

    private final SincronizadorSeleccionRedRelacional sincronizadorSeleccionRedRelacional;
    private final SincronizadorSeleccionAristaRedRelacional sincronizadorSeleccionAristaRedRelacional;
    private boolean sincronizandoSeleccionRedRelacional;

    private final JTable tablaRelacionesDirectas;
    private final JTable tablaContactosComunes;
    private final JTable tablaContactosExclusivos;
    private final JTable tablaNexos;

    private SwingWorker<ResultadoRenderRedVisual, Void> tareaRedRelacionalVisual;
    private long revisionRedRelacionalVisual;
    private Object fuenteCacheRedRelacionalVisual;
    private RedRelacionalIntegradaVisual cacheRedRelacionalVisualCompleta;

    private void actualizarRedRelacionalHistorica(ResultadoAnalisisBase resultado) {
        if (lblRedRelaciones == null) {
            return;
        }

        // Manual positions, locks, undo history and layout variant belong to one result object,
        // compared by reference. Any other instance, including null, starts a fresh manual layout.
        if (resultado != fuentePosicionesManualesRedRelacionalVisual) {
            posicionesManualesRedRelacionalVisual.clear();
            historialPosicionesRedRelacionalVisual.limpiar();
            nodosBloqueadosRedRelacionalVisual.clear();
            varianteDistribucionRedRelacionalVisual = 0;
            actualizarBloqueosEnVisorRedRelacional();
            fuentePosicionesManualesRedRelacionalVisual = resultado;
        }

        if (resultado == null || resultado.getEntidades().isEmpty()) {
            cancelarRenderRedRelacional();
            redVisibleRelacionalVisual = null;
            estadoBaseRedRelacionalVisual = "Sin red calculada.";
            estadoRutaRedRelacionalVisual = "";
            claveNodoRedRelacionalSeleccionado = null;
            lblRedRelaciones.setIcon(null);
            lblRedRelaciones.setText("Sin red relacional aplicable para la selección actual.");
            if (lblEstadoRedRelacionalVisual != null) {
                lblEstadoRedRelacionalVisual.setText(estadoBaseRedRelacionalVisual);
            }
            sincronizadorSeleccionRedRelacional.limpiar(
                    tablaRelacionesDirectas,
                    tablaContactosComunes,
                    tablaContactosExclusivos,
                    tablaNexos);
            return;
        }

        final ConfiguracionRedRelacionalVisual configuracion =
                configuracionRedVisualActual();
        final int ancho = anchoBaseRedRelacional();
        final int alto = altoBaseRedRelacional();
        // Each render gets a new revision number. done() compares it with the current field and
        // applies only the latest request, so a slow earlier render can never overwrite a newer
        // one.
        final long revision = ++revisionRedRelacionalVisual;
        // The complete network is reused only for the same result reference. The cache is filled
        // in done() only from an applied render, so a discarded render never replaces it.
        final RedRelacionalIntegradaVisual cacheDisponible =
                resultado == fuenteCacheRedRelacionalVisual
                ? cacheRedRelacionalVisualCompleta : null;
        // The worker reads a copy of the manual positions, with each Point duplicated. Drags on
        // the event thread while it runs then cannot change the layout mid-render. Entries with a
        // null key or value are left out.
        final Map<String, Point> posicionesManualesSnapshot =
                new LinkedHashMap<String, Point>();
        for (Map.Entry<String, Point> e : posicionesManualesRedRelacionalVisual.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                posicionesManualesSnapshot.put(e.getKey(), new Point(e.getValue()));
            }
        }
        // Scale and layout variant are captured here for the same reason: the background thread
        // must not read fields that the UI may change.
        final double escalaEntidadesSnapshot = escalaEntidadesRedRelacionalVisual;
        final int varianteDistribucionSnapshot = varianteDistribucionRedRelacionalVisual;

        // The previous worker is cancelled with interruption. doInBackground checks isCancelled()
        // after each costly stage so it stops early.
        if (tareaRedRelacionalVisual != null && !tareaRedRelacionalVisual.isDone()) {
            tareaRedRelacionalVisual.cancel(true);
        }

        if (lblEstadoRedRelacionalVisual != null) {
            lblEstadoRedRelacionalVisual.setText("Actualizando red...");
        }

        tareaRedRelacionalVisual = new SwingWorker<ResultadoRenderRedVisual, Void>() {
            @Override
            protected ResultadoRenderRedVisual doInBackground() {
                ServicioRedRelacionalIntegradaVisual servicioLocal =
                        new ServicioRedRelacionalIntegradaVisual();
                RedRelacionalIntegradaVisual completa =
                        cacheDisponible != null
                        ? cacheDisponible
                        : servicioLocal.construir(resultado);
                // Returning null here yields a null render, which done() ignores.
                if (isCancelled()) {
                    return null;
                }

                RedRelacionalIntegradaVisual visible =
                        servicioLocal.filtrar(completa, configuracion);
                if (isCancelled()) {
                    return null;
                }

                // The position and visual contexts are set just before generating the graphic.
                // They are cleared in the finally block, so a failed or interrupted render does
                // not leave stale positions or scale behind for the next use of the context.
                ContextoPosicionesManualesRed.establecer(
                        posicionesManualesSnapshot);
                ContextoVisualRedRelacional.establecer(
                        escalaEntidadesSnapshot,
                        varianteDistribucionSnapshot);

                GeneradorGraficosAnalisis.RenderRedRelacionalInteractiva grafico;
                try {
                    grafico = GeneradorGraficosAnalisis.generarRedRelacionalInteractiva(
                            completa,
                            configuracion,
                            ancho,
                            alto);
                } finally {
                    ContextoVisualRedRelacional.limpiar();
                    ContextoPosicionesManualesRed.limpiar();
                }
                if (isCancelled()) {
                    return null;
                }

                // Leaf counts come from the complete network, while the node and edge counts
                // describe only the filtered visible network.
                int bidireccionales = completa.getCantidadHojasBidireccionales();
                String estado = visible.getNodos().size() + " nodos visibles · "
                        + visible.getAristas().size() + " relaciones visibles · "
                        + completa.getCantidadHojas() + " hojas ("
                        + bidireccionales
                        + " bidireccionales) en la red completa · tamaño entidades "
                        + Math.round(escalaEntidadesSnapshot * 100) + " %.";
                String tooltip = "Red integrada: abonados analizados, contactos, "
                        + "comunicaciones directas y nexos. Las flechas y cantidades conservan "
                        + "cada sentido por separado. Pase el mouse sobre un nodo para ver "
                        + "su detalle; clic para seleccionarlo. Arrastre un nodo para moverlo; "
                        + "si pertenece a una selección múltiple, se mueve el grupo. Ctrl+Z/Ctrl+Y "
                        + "deshacen o rehacen movimientos. Ctrl+Backspace restablece los nodos "
                        + "seleccionados y Ctrl+Shift+Backspace restablece toda la disposición "
                        + "manual. L bloquea/desbloquea la posición de las entidades seleccionadas; "
                        + "Shift+L libera todas. Ctrl+flechas realiza microajustes y "
                        + "Ctrl+Shift+flechas ajustes mayores. H/V alinean la selección; "
                        + "Shift+H/Shift+V la distribuyen uniformemente. Durante el arrastre "
                        + "aparecen guías magnéticas de alineación; mantenga Alt para mover sin "
                        + "imán. Ctrl+Alt+S guarda la disposición de la RED y Ctrl+Alt+O recupera "
                        + "una guardada. Ctrl+Alt+P exporta la RED actual a PNG. Para verificar caminos relacionales, seleccione origen y destino con Ctrl + clic "
                        + "derecho; R recorre alternativas y “Todos los caminos” muestra su unión. "
                        + "Entidad hoja = grado 1 dentro del universo representado, "
                        + "independientemente del sentido.";

                return new ResultadoRenderRedVisual(
                        resultado,
                        completa,
                        visible,
                        grafico == null ? null : grafico.getIcono(),
                        grafico == null ? Collections.emptyList() : grafico.getRegionesNodos(),
                        grafico == null ? Collections.emptyList() : grafico.getRegionesAristas(),
                        estado,
                        tooltip);
            }

            @Override
            protected void done() {
                // Se descartan resultados de renders superados por uno más reciente.
                if (revision != revisionRedRelacionalVisual || isCancelled()) {
                    return;
                }

                try {
                    ResultadoRenderRedVisual render = get();
                    // A null render only comes from a worker that noticed its own cancellation.
                    if (render == null) {
                        return;
                    }
                    fuenteCacheRedRelacionalVisual = render.fuenteResultado;
                    cacheRedRelacionalVisualCompleta = render.redCompleta;
                    aplicarRenderRedRelacional(render);
                } catch (Exception ex) {
                    if (revision == revisionRedRelacionalVisual && lblEstadoRedRelacionalVisual != null) {
                        lblEstadoRedRelacionalVisual.setText(
                                "No se pudo actualizar la vista de red.");
                    }
                }
            }
        };
        tareaRedRelacionalVisual.execute();
    }

    /**
     * Render width with hysteresis. A viewport of 120 px or less is treated as not yet laid out,
     * and the label's default of 1120 is used. Otherwise the target is the viewport minus a 24 px
     * margin, with a floor of 860. If the target is within 28 px of the last width, the last width
     * is reused, so small resizes do not force a new render. Example: viewport 1000 gives 976; a
     * last width of 960 differs by 16, so 960 is returned.
     */
    private int anchoBaseRedRelacional() {
        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            int anchoViewport = ((PanelImagenZoomable) lblRedRelaciones).getAnchoViewport();
            if (anchoViewport > 120) {
                int anchoObjetivo = Math.max(860, anchoViewport - 24);
                if (ultimoAnchoRenderRedRelacionalVisual != null
                        && Math.abs(anchoObjetivo - ultimoAnchoRenderRedRelacionalVisual) <= 28) {
                    return ultimoAnchoRenderRedRelacionalVisual;
                }
                ultimoAnchoRenderRedRelacionalVisual = anchoObjetivo;
                return anchoObjetivo;
            }
        }

        int anchoObjetivo = anchoGrafico(lblRedRelaciones, 1120);
        if (ultimoAnchoRenderRedRelacionalVisual != null
                && Math.abs(anchoObjetivo - ultimoAnchoRenderRedRelacionalVisual) <= 28) {
            return ultimoAnchoRenderRedRelacionalVisual;
        }
        ultimoAnchoRenderRedRelacionalVisual = anchoObjetivo;
        return anchoObjetivo;
    }

    /**
     * Same hysteresis for height, with a floor of 520 and a default of 650. Example: viewport 700
     * gives 676; a last height of 650 differs by 26, so 650 is kept.
     */
    private int altoBaseRedRelacional() {
        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            int altoViewport = ((PanelImagenZoomable) lblRedRelaciones).getAltoViewport();
            if (altoViewport > 120) {
                int altoObjetivo = Math.max(520, altoViewport - 24);
                if (ultimoAltoRenderRedRelacionalVisual != null
                        && Math.abs(altoObjetivo - ultimoAltoRenderRedRelacionalVisual) <= 28) {
                    return ultimoAltoRenderRedRelacionalVisual;
                }
                ultimoAltoRenderRedRelacionalVisual = altoObjetivo;
                return altoObjetivo;
            }
        }

        int altoObjetivo = altoGrafico(lblRedRelaciones, 650);
        if (ultimoAltoRenderRedRelacionalVisual != null
                && Math.abs(altoObjetivo - ultimoAltoRenderRedRelacionalVisual) <= 28) {
            return ultimoAltoRenderRedRelacionalVisual;
        }
        ultimoAltoRenderRedRelacionalVisual = altoObjetivo;
        return altoObjetivo;
    }

    private void cancelarRenderRedRelacional() {
        // The revision is bumped even when no task is running. A worker already past its last
        // isCancelled() check still finds a different revision in done() and is discarded.
        revisionRedRelacionalVisual++;
        if (tareaRedRelacionalVisual != null && !tareaRedRelacionalVisual.isDone()) {
            tareaRedRelacionalVisual.cancel(true);
        }
    }

    private void aplicarRenderRedRelacional(ResultadoRenderRedVisual render) {
        if (render == null || lblRedRelaciones == null) {
            return;
        }

        lblRedRelaciones.setText("");
        lblRedRelaciones.setIcon(render.icono);
        
        List<String> seleccionVisualDesdeTabla = Collections.emptyList();
        RegionAristaRedRelacionalVisual aristaVisualSeleccionada = null;

        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
            // The visor gets an unmodifiable copy of the lock set, so later lock changes are not
            // visible to it until the next render.
            visor.putClientProperty(
                    "nodosBloqueadosRedRelacionalVisual",
                    Collections.unmodifiableSet(
                            new LinkedHashSet<String>(nodosBloqueadosRedRelacionalVisual)));
            visor.setRegionesNodos(render.regionesNodos);

            CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(visor, render.regionesAristas);
            // The selection is read only after the new node and edge regions are set on the visor.
            seleccionVisualDesdeTabla = visor.getClavesNodosSeleccionados();
            
            Object aristaCompat = CompatibilidadPanelImagenZoomable.obtenerAristaSeleccionada(visor);
            if (aristaCompat instanceof RegionAristaRedRelacionalVisual) {
                aristaVisualSeleccionada = (RegionAristaRedRelacionalVisual) aristaCompat;
            }
        }

        lblRedRelaciones.setToolTipText(render.tooltip);
        redVisibleRelacionalVisual = render.redVisible;
        estadoBaseRedRelacionalVisual = render.estado;
        
        // The single-node key is cleared only when there is no visible network. Otherwise it is
        // kept across re-renders.
        if (render.redVisible == null) {
            claveNodoRedRelacionalSeleccionado = null;
        }

        // The status text follows this precedence: active search text, then a selected edge, then
        // a table-driven selection while no node key is held, then the single selected node.
        if (txtBuscarRedRelacionalVisual != null
                && !txtBuscarRedRelacionalVisual.getText().trim().isEmpty()) {
            aplicarBusquedaRedRelacionalVisual();
            return;
        }

        if (aristaVisualSeleccionada != null) {
            actualizarEstadoSeleccionAristaRedRelacional(aristaVisualSeleccionada, null);
            return;
        }

        if (claveNodoRedRelacionalSeleccionado == null 
                && seleccionVisualDesdeTabla != null && !seleccionVisualDesdeTabla.isEmpty()) {
            if (lblEstadoRedRelacionalVisual != null) {
                String estado = estadoBaseRedRelacionalVisual 
                        + " · Selección desde tabla: " + seleccionVisualDesdeTabla.size() + " nodos resaltados.";
                aplicarEstadoRedRelacionalVisual(estado);
            }
            return;
        }

        actualizarEstadoSeleccionNodoRedRelacional();
        // false keeps a re-render from switching the user's current tab. Clicks pass true.
        sincronizarTablasNodoRedRelacional(false);
    }

    private void seleccionarNodoRedRelacionalVisual(RegionNodoRedRelacionalVisual region) {
        List<String> clavesVisuales = Collections.emptyList();
        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            clavesVisuales = ((PanelImagenZoomable) lblRedRelaciones).getClavesNodosSeleccionados();
        }

        // With more than one node selected in the visor, the single-node key is dropped and the
        // tables are synchronised for the whole group. The region argument is then ignored.
        if (clavesVisuales != null && clavesVisuales.size() > 1) {
            claveNodoRedRelacionalSeleccionado = null;
            List<RedRelacionalIntegradaVisual.Nodo> nodos = nodosRedRelacionalPorClaves(clavesVisuales);
            
            // The flag stays raised only while the tables are changed from here. finally resets it
            // even if synchronisation throws.
            sincronizandoSeleccionRedRelacional = true;
            SincronizadorSeleccionRedRelacional.Resultado resultado;
            try {
                resultado = sincronizadorSeleccionRedRelacional.sincronizarMultiple(
                        nodos, tablaRelacionesDirectas, tablaContactosComunes, tablaContactosExclusivos, tablaNexos);
            } finally {
                sincronizandoSeleccionRedRelacional = false;
            }

            if (lblEstadoRedRelacionalVisual != null) {
                StringBuilder estado = new StringBuilder(estadoBaseRedRelacionalVisual)
                        .append(" · Selección en RED: ").append(clavesVisuales.size()).append(" nodos")
                        .append(" · ").append(resultado == null ? 0 : resultado.getTotalFilas())
                        .append(" fila(s) asociada(s).");
                aplicarEstadoRedRelacionalVisual(estado.toString());
            }
            return;
        }

        claveNodoRedRelacionalSeleccionado = region == null ? null : region.getClave();
        actualizarEstadoSeleccionNodoRedRelacional();
        sincronizarTablasNodoRedRelacional(true);
    }

    /**
     * Blank and null keys are dropped and the rest are trimmed and de-duplicated. The result
     * follows the order of the visible network, not the order of the given keys. It is empty when
     * there is no visible network.
     */
    private List<RedRelacionalIntegradaVisual.Nodo> nodosRedRelacionalPorClaves(Collection<String> claves) {
        if (claves == null || claves.isEmpty() || redVisibleRelacionalVisual == null) {
            return Collections.emptyList();
        }
        
        Set<String> buscadas = new LinkedHashSet<String>();
        for (String clave : claves) {
            if (clave != null && !clave.trim().isEmpty()) {
                buscadas.add(clave.trim());
            }
        }
        
        if (buscadas.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<RedRelacionalIntegradaVisual.Nodo> salida = new ArrayList<RedRelacionalIntegradaVisual.Nodo>();
        for (RedRelacionalIntegradaVisual.Nodo nodo : redVisibleRelacionalVisual.getNodos()) {
            if (nodo != null && buscadas.contains(nodo.getClave())) {
                salida.add(nodo);
            }
        }
        return salida;
    }

    /**
     * A null edge clears the table selection instead of synchronising it.
     */
    private void sincronizarTramoRutaRedRelacionalVisual(RegionAristaRedRelacionalVisual arista) {
        sincronizandoSeleccionRedRelacional = true;
        try {
            if (arista == null) {
                sincronizadorSeleccionAristaRedRelacional.limpiar(
                        tablaRelacionesDirectas,
                        tablaContactosComunes,
                        tablaContactosExclusivos,
                        tablaNexos);
                return;
            }
            sincronizadorSeleccionAristaRedRelacional.sincronizar(
                    arista,
                    redVisibleRelacionalVisual,
                    tablaRelacionesDirectas,
                    tablaContactosComunes,
                    tablaContactosExclusivos,
                    tablaNexos);
        } finally {
            sincronizandoSeleccionRedRelacional = false;
        }
    }

    private void seleccionarAristaRedRelacionalVisual(RegionAristaRedRelacionalVisual arista) {
        if (arista == null) {
            return;
        }
        // Selecting an edge drops any single-node selection so the two never coexist.
        claveNodoRedRelacionalSeleccionado = null;
        sincronizandoSeleccionRedRelacional = true;
        SincronizadorSeleccionAristaRedRelacional.Resultado resultado;
        try {
            resultado = sincronizadorSeleccionAristaRedRelacional.sincronizar(
                    arista,
                    redVisibleRelacionalVisual,
                    tablaRelacionesDirectas,
                    tablaContactosComunes,
                    tablaContactosExclusivos,
                    tablaNexos);
        } finally {
            sincronizandoSeleccionRedRelacional = false;
        }

        actualizarEstadoSeleccionAristaRedRelacional(arista, resultado);
        // The tab is switched only when a matching table row was found.
        if (resultado != null && resultado.tieneCoincidencia()) {
            seleccionarPestanaAristaRedRelacional(resultado.getDestino());
        }
    }

    private void actualizarEstadoSeleccionAristaRedRelacional(
            RegionAristaRedRelacionalVisual arista,
            SincronizadorSeleccionAristaRedRelacional.Resultado resultado) {
        if (lblEstadoRedRelacionalVisual == null || arista == null) {
            return;
        }

        StringBuilder estado = new StringBuilder(estadoBaseRedRelacionalVisual)
                .append(" · Relación: ").append(arista.getEtiquetaA())
                .append(" ↔ ").append(arista.getEtiquetaB())
                .append(" · ").append(arista.textoTipo());
        // Directional counts, for example "3 → / ← 1", are shown when either direction is
        // non-zero. Otherwise the undirected event total is shown if it is positive.
        if (arista.getEventosSalientes() > 0 || arista.getEventosEntrantes() > 0) {
            estado.append(" · ").append(arista.getEventosSalientes())
                    .append(" → / ← ").append(arista.getEventosEntrantes());
        } else if (arista.getEventos() > 0) {
            estado.append(" · ").append(arista.getEventos()).append(" evento(s)");
        }
        if (resultado != null && !resultado.tieneCoincidencia()) {
            estado.append(" · Sin fila visible equivalente en las tablas actuales.");
        }
        aplicarEstadoRedRelacionalVisual(estado.toString());
    }

    private void seleccionarPestanaAristaRedRelacional(
            SincronizadorSeleccionAristaRedRelacional.Destino destino) {
        if (destino == null) {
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
                // The second tab title is tried only if the first call returns false.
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

    private void sincronizarTablasNodoRedRelacional(boolean cambiarPestana) {
        RedRelacionalIntegradaVisual.Nodo nodo = nodoRedRelacionalSeleccionadoActual();

        sincronizandoSeleccionRedRelacional = true;
        SincronizadorSeleccionRedRelacional.Resultado resultado;
        try {
            resultado = sincronizadorSeleccionRedRelacional.sincronizar(
                    nodo,
                    tablaRelacionesDirectas,
                    tablaContactosComunes,
                    tablaContactosExclusivos,
                    tablaNexos);
        } finally {
            sincronizandoSeleccionRedRelacional = false;
        }

        if (cambiarPestana && nodo != null && resultado != null) {
            seleccionarPestanaRelacionalSinForzar(resultado.getDestinoPrincipal());
        }
    }

}
