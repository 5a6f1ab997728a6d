/*
 * Keeps the preview map's coverage polygons in memory and keeps the JTable, the map panel and the
 * upper summary in step with them. Polygons come from event contexts in one of two ways:
 * cumulatively through agregarContextos and agregar, or through a progressive session. A session
 * is started, fed in time-boxed batches, prepared, and then published on the Swing event thread,
 * where it replaces the whole state at once. Whether a row is drawn depends on three independent
 * id sets shared with the table model: manually hidden, out of the time range, and outside the
 * subscriber filter. Each change ends by recalculating colors where needed, rebuilding the drawn
 * representatives and notifying the registered observers.
 */
package Vista_Previa.controller;

import Renvatix.ConfiguracionExportacionKMZ;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.ModeloTablaMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.PoligonoId;
import Vista_Previa.service.AgrupadorRepresentacionesMapa;
import Vista_Previa.service.PoligonoBuilder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Controlador principal del módulo Vista Previa.
 *
 * Esta clase concentra el estado funcional del módulo:
 * - mantiene la fuente de verdad de los polígonos cargados en memoria
 * - coordina visibilidad, selección, filtrado temporal/manual y resaltado
 * - administra el alta acumulativa y validada de contextos sincronizados
 * - recalcula estilos visuales usando la configuración activa del panel
 * - mantiene sincronizados JTable, MapaPreviewPanel y el resumen superior
 *
 * Todo el acceso al modelo tabular pasa por {@link ModeloTablaMapa} para evitar
 * inconsistencias entre los datos reales y las filas visibles/ocultas.
 */
public final class VistaPreviaController {

    /** Color KML (AARRGGBB) utilizado para los polígonos sin abonado asignado. */
    private static final String COLOR_SIN_ASIGNAR = "80808080";

    /** Color KML general para Vista Previa cuando no hay abonado resuelto. */
    private static final String COLOR_GENERAL = "80cc6600";

    /**
     * Table whose selection defines the selected polygons. Its row indexes are view indexes, so
     * they are converted to model rows through the table's sorter before any polygon is read.
     */
    private final JTable tablaMapa;
    private final MapaPreviewPanel mapaPanel;
    /**
     * Builds the vertex list of a sector from latitude, longitude, azimuth, radius in km and
     * aperture. Inside this class it is reached through the geometry cache, so identical
     * parameters produce one shared list.
     */
    private final PoligonoBuilder builder;
    /**
     * Reduces the visible polygons to the ones actually handed to the map panel. It also receives
     * the selected ids, and its output is what fills idsRepresentacionesEnMapa.
     */
    private final AgrupadorRepresentacionesMapa agrupadorRender = new AgrupadorRepresentacionesMapa();

    /**
     * Geometry cache keyed by the formatted sector parameters. A progressive session builds its
     * own cache, which replaces this one on publication; quitarTodo empties it.
     */
    private Map<String, List<GeoPosition>> cacheGeometrias = new LinkedHashMap<>();
    /**
     * Ids the grouping chose to draw in the last rebuild. refrescarSeleccionDesdeTablaMapa
     * compares the selection against this set to decide between a full map rebuild and a plain
     * highlight.
     */
    private Set<String> idsRepresentacionesEnMapa = new LinkedHashSet<>();

    /**
     * Lista en memoria con todos los polígonos cargados en Vista Previa.
     * Esta lista es la fuente real; la tabla trabaja sobre un modelo que la
     * referencia directamente.
     */
    private List<PoligonoCoberturaVP> poligonos = new ArrayList<>();

    /** Índice por clave única para evitar duplicados por evento + contexto. */
    private Map<String, PoligonoCoberturaVP> porClaveUnica = new LinkedHashMap<>();

    /** IDs ocultos manualmente por el usuario. */
    private Set<String> idsOcultos = new LinkedHashSet<>();

    /** IDs excluidos temporalmente por un filtro de rango fecha/hora. */
    private Set<String> idsFueraRangoTemporal = new LinkedHashSet<>();

    /** IDs excluidos temporalmente por el filtro de representación del KMZ. */
    private Set<String> idsFueraFiltroAbonado = new LinkedHashSet<>();

    /** Abonados reales permitidos por el filtro de representación del KMZ. */
    private final Set<Long> idsAbonadosPermitidosFiltro = new LinkedHashSet<>();

    /** Indica si el filtro del KMZ restringe representaciones de abonados reales. */
    private boolean filtroAbonadosActivo = false;

    /** Indica si los registros sin abonado resuelto forman parte del filtro activo. */
    private boolean incluirSinAsignarFiltro = false;

    /** IDs actualmente seleccionados en la tabla. */
    private Set<String> idsSeleccionados = new LinkedHashSet<>();

    /**
     * Modelo tabular real que alimenta al JTable de Vista Previa.
     * Debe ser la fuente única para altas, bajas, refrescos y selección.
     */
    private final ModeloTablaMapa modeloTabla;

    /** Permite notificar cambios del estado del módulo hacia la UI superior. */
    private Runnable observadorCambioEstado;

    /** Permite notificar cambios estructurales, como nuevas filas en la tabla. */
    private Runnable observadorCambioModelo;

    /** Última configuración de KMZ activa para recalcular colores al dibujar. */
    private ConfiguracionExportacionKMZ ultimaConfiguracion =
            ConfiguracionExportacionKMZ.crearPorDefecto("VISTA_PREVIA");

    /** Colores ACTUALMENTE asignados en memoria durante esta sesión. */
    private Map<String, String> coloresActualesKml = new LinkedHashMap<>();

    /** Nombres legibles de los colores ACTUALMENTE asignados. */
    private Map<String, String> nombresColoresActuales = new LinkedHashMap<>();

    /** Bandera de traza bajo demanda; permanece apagada por defecto. */
    private static final boolean DEBUG_UNIDADES = false;

    /**
     * The table model is created over the very collection objects held in these fields, so later
     * in-place changes (add, remove, clear) act on the same objects the model was given. When a
     * field is reassigned instead, as during publication, reemplazarColecciones has to hand the
     * new objects over. Multiple-interval selection lets separated rows, such as every subscriber
     * row of one event, be selected together.
     */
    public VistaPreviaController(JTable tablaMapa, MapaPreviewPanel mapaPanel, PoligonoBuilder builder) {
        this.tablaMapa = Objects.requireNonNull(tablaMapa, "tablaMapa");
        this.mapaPanel = Objects.requireNonNull(mapaPanel, "mapaPanel");
        this.builder = Objects.requireNonNull(builder, "builder");
        this.modeloTabla = new ModeloTablaMapa(poligonos, idsOcultos, idsFueraRangoTemporal, idsFueraFiltroAbonado);
        this.tablaMapa.setModel(modeloTabla);
        this.tablaMapa.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    // ================= Acceso a datos (para UI) =================

    /** Devuelve todos los polígonos cargados en Vista Previa. */
    public List<PoligonoCoberturaVP> getPoligonos() {
        // Returns a read-only snapshot copy. Later additions or removals do not show through it,
        // and callers cannot alter the internal list.
        return Collections.unmodifiableList(new ArrayList<>(poligonos));
    }

    /** Devuelve los polígonos seleccionados actualmente en la tabla. */
    public List<PoligonoCoberturaVP> getSeleccionados() {
        // Each selected view row is converted to a model row and resolved through the model. Rows
        // at or beyond the current row count are skipped, so a selection left over from a model
        // change gives fewer entries instead of an exception.
        List<PoligonoCoberturaVP> salida = new ArrayList<>();
        int[] filasVista = tablaMapa.getSelectedRows();
        if (filasVista == null) {
            return salida;
        }

        for (int filaVista : filasVista) {
            if (filaVista < 0 || filaVista >= tablaMapa.getRowCount()) {
                continue;
            }
            int filaModelo = tablaMapa.convertRowIndexToModel(filaVista);
            PoligonoCoberturaVP poligono = modeloTabla.obtenerPoligono(filaModelo);
            if (poligono != null) {
                salida.add(poligono);
            }
        }
        return salida;
    }

    /** Devuelve el polígono de una fila visual específica. */
    public PoligonoCoberturaVP getPoligonoEnFilaVista(int filaVista) {
        // An out-of-range view row returns null instead of throwing; otherwise the row is mapped
        // through the sorter exactly as in getSeleccionados.
        if (filaVista < 0 || filaVista >= tablaMapa.getRowCount()) {
            return null;
        }
        int filaModelo = tablaMapa.convertRowIndexToModel(filaVista);
        return modeloTabla.obtenerPoligono(filaModelo);
    }

    public ModeloTablaMapa getModeloTabla() {
        return modeloTabla;
    }

    public int cantidadTotal() {
        return poligonos.size();
    }

    public int cantidadSeleccionados() {
        return getSeleccionados().size();
    }

    /** Cantidad de eventos únicos seleccionados; excluye copias por abonado. */
    public int cantidadEventosSeleccionadosUnicos() {
        // Counts events, not rows. Two rows for event 42 under different subscribers both map to
        // the key ID|42 and count once. Rows without a positive event id count separately by their
        // unique key.
        Set<String> claves = new LinkedHashSet<>();
        for (PoligonoCoberturaVP poligono : getSeleccionados()) {
            claves.add(construirClaveEventoResumen(poligono));
        }
        return claves.size();
    }

    /** Cantidad de eventos únicos actualmente visibles en el mapa. */
    public int cantidadEventosVisiblesUnicos() {
        // Same event-level count as the selected variant, applied to every row that passes all
        // three visibility sets.
        Set<String> claves = new LinkedHashSet<>();
        for (PoligonoCoberturaVP poligono : poligonos) {
            if (estaVisibleEfectivamente(poligono)) {
                claves.add(construirClaveEventoResumen(poligono));
            }
        }
        return claves.size();
    }

    /**
     * Manual hiding is tracked by the polygon's internal id, which is regenerated whenever a
     * polygon is rebuilt; a null polygon is reported as not hidden.
     */
    public boolean estaOcultoManualmente(PoligonoCoberturaVP poligono) {
        return poligono != null && idsOcultos.contains(poligono.getId());
    }

    public boolean estaFueraRangoTemporal(PoligonoCoberturaVP poligono) {
        return poligono != null && idsFueraRangoTemporal.contains(poligono.getId());
    }

    public boolean estaFueraFiltroAbonado(PoligonoCoberturaVP poligono) {
        return poligono != null && idsFueraFiltroAbonado.contains(poligono.getId());
    }

    /**
     * A polygon counts as visible only when its id is in none of the three exclusion sets. Because
     * the sets are kept apart, clearing one filter never undoes another.
     */
    public boolean estaVisibleEfectivamente(PoligonoCoberturaVP poligono) {
        return poligono != null
                && !estaOcultoManualmente(poligono)
                && !estaFueraFiltroAbonado(poligono)
                && !estaFueraRangoTemporal(poligono);
    }

    public boolean isFiltroAbonadosActivo() {
        return filtroAbonadosActivo;
    }

    /**
     * Returns a read-only copy, so callers see the filter as it stands now and cannot change it.
     */
    public Set<Long> getIdsAbonadosPermitidosFiltro() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(idsAbonadosPermitidosFiltro));
    }

    public boolean isIncluirSinAsignarFiltro() {
        return incluirSinAsignarFiltro;
    }

    /**
     * The new state observer is run at once, so the UI can show the current summary without
     * waiting for the next change; the model observer below gets no such initial call.
     */
    public void setObservadorCambioEstado(Runnable observadorCambioEstado) {
        this.observadorCambioEstado = observadorCambioEstado;
        notificarObservadorCambioEstado();
    }

    public void setObservadorCambioModelo(Runnable observadorCambioModelo) {
        this.observadorCambioModelo = observadorCambioModelo;
    }

    /**
     * Null contexts are dropped, so the list can be shorter than the polygon count.
     */
    public List<ContextoEventoKMZ> getContextosTodos() {
        return extraerContextos(poligonos, false);
    }

    public List<ContextoEventoKMZ> getContextosVisibles() {
        // Only rows passing all three visibility sets contribute, in table order.
        List<PoligonoCoberturaVP> visibles = new ArrayList<>();
        for (PoligonoCoberturaVP p : poligonos) {
            if (estaVisibleEfectivamente(p)) {
                visibles.add(p);
            }
        }
        return extraerContextos(visibles, false);
    }

    public List<ContextoEventoKMZ> getContextosSeleccionadosVisibles() {
        // Walks the current table selection and keeps only the rows that are effectively visible,
        // so a selected but hidden row adds no context.
        List<PoligonoCoberturaVP> visibles = new ArrayList<>();
        for (PoligonoCoberturaVP p : getSeleccionados()) {
            if (estaVisibleEfectivamente(p)) {
                visibles.add(p);
            }
        }
        return extraerContextos(visibles, false);
    }

    public Set<Integer> getIdsEventosSeleccionados() {
        // Only positive event ids are collected; rows without one contribute nothing, and an id
        // repeated across subscriber rows collapses into one entry.
        Set<Integer> ids = new LinkedHashSet<>();
        for (PoligonoCoberturaVP p : getSeleccionados()) {
            if (p.getIdEvento() != null && p.getIdEvento() > 0) {
                ids.add(p.getIdEvento());
            }
        }
        return ids;
    }

    public Set<String> getClavesContextoSeleccionadas() {
        // Keys are trimmed and blank keys skipped, which is the same normalization quitarContextos
        // applies before matching.
        Set<String> claves = new LinkedHashSet<>();
        for (PoligonoCoberturaVP p : getSeleccionados()) {
            String clave = p.getClaveContexto();
            if (clave != null && !clave.trim().isEmpty()) {
                claves.add(clave.trim());
            }
        }
        return claves;
    }

    public String describirContextosSeleccionados() {
        // Joins the distinct descriptions in selection order with " | "; with nothing selected the
        // result is an empty string.
        Set<String> descripciones = new LinkedHashSet<>();
        for (PoligonoCoberturaVP p : getSeleccionados()) {
            descripciones.add(p.getDescripcionContexto());
        }
        return String.join(" | ", descripciones);
    }

    public boolean contieneClaveUnica(String clave) {
        // The key is trimmed before lookup; a null key returns false instead of reaching the map.
        return clave != null && porClaveUnica.containsKey(clave.trim());
    }

    public int cantidadVisibles() {
        // Counts rows, not events, so two subscriber rows of one event count twice here but once
        // in cantidadEventosVisiblesUnicos.
        int cantidad = 0;
        for (PoligonoCoberturaVP p : poligonos) {
            if (estaVisibleEfectivamente(p)) cantidad++;
        }
        return cantidad;
    }

    /** Devuelve el número real de trazos enviados por el renderer al motor de mapa. */
    public int cantidadRepresentacionesRenderizadas() {
        // Can be smaller than cantidadVisibles because the grouping may collapse several visible
        // rows into one drawn representative.
        return idsRepresentacionesEnMapa.size();
    }

    public int[] getOrdsSeleccionados() {
        // Ords follow the order of getSeleccionados, that is, the order of the selected view rows.
        List<PoligonoCoberturaVP> seleccionados = getSeleccionados();
        int[] ords = new int[seleccionados.size()];
        for (int i = 0; i < seleccionados.size(); i++) {
            ords[i] = seleccionados.get(i).getOrd();
        }
        return ords;
    }

    public int[] getOrdsTodos() {
        // Ords follow the polygon list order, which is also the model row order.
        int[] ords = new int[poligonos.size()];
        for (int i = 0; i < poligonos.size(); i++) {
            ords[i] = poligonos.get(i).getOrd();
        }
        return ords;
    }

    /**
     * Internamente usa el motor progresivo y procesa todos los contextos
     * recibidos en una sola invocación. Para sincronizaciones de gran tamaño
     * debe preferirse el ciclo progresivo.
     */
    public ResultadoSincronizacionMapa reemplazarContextosSincronizados(List<ContextoEventoKMZ> contextos,
                                                                        ConfiguracionExportacionKMZ configuracion,
                                                                        FuentePoligonoVP fuente) {
        // When called from another thread, the whole call is re-run on the event thread with
        // invokeAndWait and its result comes back through the one-element array. Any failure,
        // including an exception thrown by the re-run itself, surfaces here wrapped in a
        // RuntimeException.
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            final ResultadoSincronizacionMapa[] resultado = new ResultadoSincronizacionMapa[1];
            try {
                SwingUtilities.invokeAndWait(() -> resultado[0] = reemplazarContextosSincronizados(
                        contextos, configuracion, fuente));
            } catch (Exception ex) {
                throw new RuntimeException("No se pudo sincronizar el Módulo Mapa en el hilo de interfaz.", ex);
            }
            return resultado[0];
        }

        // On the event thread the session is drained in unbounded batches. Because the timing
        // check is disabled for Long.MAX_VALUE, the first batch normally handles every context,
        // and the event thread stays busy for the whole run.
        SesionSincronizacionProgresiva sesion = iniciarSincronizacionProgresiva(contextos, configuracion, fuente);
        while (!sesion.isProcesamientoCompleto()) {
            procesarLoteSincronizacionProgresiva(sesion, Integer.MAX_VALUE);
        }
        return finalizarSincronizacionProgresiva(sesion);
    }

    // ================= Primera fase: sincronización cartográfica progresiva =================

    /**
     * Crea el estado necesario para sincronizar el Módulo Mapa por lotes.
     *
     * Conserva las claves ocultas, seleccionadas y fuera de rango temporal del
     * estado actual para reaplicarlas al publicar. Debe invocarse desde el EDT.
     */
    public SesionSincronizacionProgresiva iniciarSincronizacionProgresiva(List<ContextoEventoKMZ> contextos,
                                                                          ConfiguracionExportacionKMZ configuracion,
                                                                          FuentePoligonoVP fuente) {
        // Hidden state is captured by unique key rather than by polygon id, because rebuilt
        // polygons receive fresh ids from PoligonoId.nuevo(). A row hidden before the sync is
        // hidden again if a context with the same event and color key comes back.
        exigirEdtSincronizacionProgresiva();

        Set<String> clavesOcultas = new LinkedHashSet<>();
        for (PoligonoCoberturaVP poligono : poligonos) {
            if (poligono != null && idsOcultos.contains(poligono.getId())) {
                clavesOcultas.add(poligono.getClaveUnica());
            }
        }

        // The selection is read from the table here, at session start, so selection changes made
        // while batches run are not carried into the published state.
        Set<String> clavesSeleccionadas = new LinkedHashSet<>();
        for (PoligonoCoberturaVP poligono : getSeleccionados()) {
            if (poligono != null) {
                clavesSeleccionadas.add(poligono.getClaveUnica());
            }
        }

        // Time-range exclusions are also saved by key. They are reapplied only when preparation
        // receives no explicit visible-id collection.
        Set<String> clavesFueraRangoTemporal = new LinkedHashSet<>();
        for (PoligonoCoberturaVP poligono : poligonos) {
            if (poligono != null && idsFueraRangoTemporal.contains(poligono.getId())) {
                clavesFueraRangoTemporal.add(poligono.getClaveUnica());
            }
        }

        // The subscriber filter is copied, so the session applies the filter as it stood at start
        // even if aplicarFiltroAbonados runs in the meantime.
        Set<Long> idsFiltroAbonados = new LinkedHashSet<>(idsAbonadosPermitidosFiltro);

        // Configuration fallback: the given configuration, else the last active one, else a
        // default. Every branch yields a configuration named VISTA_PREVIA.
        ConfiguracionExportacionKMZ configuracionSegura = configuracion == null
                ? (ultimaConfiguracion == null
                ? ConfiguracionExportacionKMZ.crearPorDefecto("VISTA_PREVIA")
                : ultimaConfiguracion.copiarConNombre("VISTA_PREVIA"))
                : configuracion.copiarConNombre("VISTA_PREVIA");

        // A null context list becomes an empty list, which makes the session complete from the
        // start. A null source defaults to SINCRONIZACION_BASE.
        return new SesionSincronizacionProgresiva(
                contextos == null ? Collections.emptyList() : contextos,
                configuracionSegura,
                fuente == null ? FuentePoligonoVP.SINCRONIZACION_BASE : fuente,
                clavesOcultas,
                clavesSeleccionadas,
                clavesFueraRangoTemporal,
                filtroAbonadosActivo,
                idsFiltroAbonados,
                incluirSinAsignarFiltro
        );
    }

    /** Procesa hasta maxContextos contextos y devuelve el índice de entradas ya procesadas. */
    public int procesarLoteSincronizacionProgresiva(SesionSincronizacionProgresiva sesion, int maxContextos) {
        // Long.MAX_VALUE disables the time check, so only maxContextos bounds this batch.
        return procesarLoteSincronizacionProgresiva(sesion, maxContextos, Long.MAX_VALUE);
    }

    /**
     * Procesa contextos dentro de un límite de tamaño y tiempo. Tras superar el
     * presupuesto el método regresa para ceder el control.
     */
    public int procesarLoteSincronizacionProgresiva(SesionSincronizacionProgresiva sesion,
                                                    int maxContextos,
                                                    long presupuestoNanos) {
        // Batches must run on the event thread. A session that was already published returns its
        // final index without processing anything.
        exigirEdtSincronizacionProgresiva();
        if (sesion == null) {
            throw new IllegalArgumentException("La sesión de sincronización no puede ser nula.");
        }
        if (sesion.finalizada) {
            return sesion.indiceEntrada;
        }

        // A maxContextos below 1 is raised to 1 so every call advances, and the end index is
        // capped at the list size. A budget of zero or less becomes one nanosecond, which normally
        // stops the batch after its first context.
        int limiteLote = Math.max(1, maxContextos);
        int fin = Math.min(sesion.contextos.size(), sesion.indiceEntrada + limiteLote);
        long presupuestoSeguro = presupuestoNanos <= 0L ? 1L : presupuestoNanos;
        long inicioLote = System.nanoTime();
        int procesadosLote = 0;

        // The time budget is only checked after at least one context was handled, which guarantees
        // progress. For example, with 10 contexts left and a 5 ms budget, the loop stops at the
        // first check where 5 ms have elapsed, and indiceEntrada points at the context to resume
        // from.
        while (sesion.indiceEntrada < fin) {
            if (procesadosLote > 0
                    && presupuestoSeguro != Long.MAX_VALUE
                    && System.nanoTime() - inicioLote >= presupuestoSeguro) {
                break;
            }

            ContextoEventoKMZ contexto = sesion.contextos.get(sesion.indiceEntrada);
            // The index advances before the context is processed, so a context that throws still
            // counts as consumed and is not retried. indiceEntrada then serves as the 1-based
            // position shown in messages.
            sesion.indiceEntrada++;
            procesadosLote++;

            int indiceEntrada = sesion.indiceEntrada;
            // Contexts of the same event share one key, for example ID|42 for two subscribers of
            // event 42, so the metrics count events. Once an event is marked invalid, its later
            // contexts are skipped without rebuilding.
            String claveEvento = construirClaveEventoSincronizacion(contexto, indiceEntrada);
            boolean primeraAparicion = sesion.eventosProcesados.add(claveEvento);
            if (sesion.motivosInvalidos.containsKey(claveEvento)) {
                continue;
            }

            // Failures are stored per event key, but the detail line is written only on the
            // event's first appearance, so an event repeated for several subscribers is reported
            // once.
            String motivoInvalido = validarContextoParaMapa(contexto);
            if (motivoInvalido != null) {
                sesion.motivosInvalidos.put(claveEvento, motivoInvalido);
                if (primeraAparicion) {
                    sesion.resultado.detallesNoGraficados.add(
                            describirEntradaMapa(contexto, indiceEntrada) + " — NO GRAFICADO: " + motivoInvalido);
                }
                continue;
            }

            try {
                PoligonoCoberturaVP poligono = construirDesdeContexto(
                        contexto, sesion.fuente, sesion.configuracion, sesion.cacheGeometrias);
                // A null polygon arises when construction rejects values that validation accepted;
                // for example, an azimuth of 400 is numeric and passes validation but falls
                // outside 0 to 360 during construction.
                if (poligono == null) {
                    String motivo = "no se pudo construir una representación cartográfica válida.";
                    sesion.motivosInvalidos.put(claveEvento, motivo);
                    if (primeraAparicion) {
                        sesion.resultado.detallesNoGraficados.add(
                                describirEntradaMapa(contexto, indiceEntrada) + " — NO GRAFICADO: " + motivo);
                    }
                    continue;
                }

                // A second context with the same event and color key adds nothing and goes
                // unreported, unlike agregarContextos, which counts it as a duplicate.
                if (sesion.porClaveUnica.containsKey(poligono.getClaveUnica())) {
                    continue;
                }

                sesion.porClaveUnica.put(poligono.getClaveUnica(), poligono);
                sesion.poligonos.add(poligono);
                // representacionesGraficadas counts polygons while eventosGraficados counts
                // distinct event keys; event 42 drawn for three subscribers adds 3 to the first
                // and 1 to the second.
                sesion.resultado.representacionesGraficadas++;
                sesion.eventosGraficados.add(claveEvento);

                // Warnings are recorded once per event, because eventosAdvertidos.add returns
                // false for an event already warned.
                String advertencia = construirAdvertenciaContextoMapa(contexto);
                if (advertencia != null && sesion.eventosAdvertidos.add(claveEvento)) {
                    sesion.resultado.detallesAdvertencias.add(
                            describirEntradaMapa(contexto, indiceEntrada) + " — ADVERTENCIA: " + advertencia);
                }
            } catch (Exception ex) {
                // An exception while building marks the whole event invalid, so its remaining
                // contexts are skipped as well.
                String motivo = detalle(ex);
                sesion.motivosInvalidos.put(claveEvento, motivo);
                if (primeraAparicion) {
                    sesion.resultado.detallesNoGraficados.add(
                            describirEntradaMapa(contexto, indiceEntrada) + " — NO GRAFICADO: " + motivo);
                }
            }
        }

        return sesion.indiceEntrada;
    }

    /**
     * Prepara y publica en un solo paso el resultado de la sesión sobre el
     * Módulo Mapa.
     */
    public ResultadoSincronizacionMapa finalizarSincronizacionProgresiva(SesionSincronizacionProgresiva sesion) {
        // Prepares with a null temporal override and a cancellation that never fires, then
        // publishes. The null override keeps the out-of-range state captured at session start.
        exigirEdtSincronizacionProgresiva();
        PreparacionPublicacionSincronizacion preparacion
                = prepararPublicacionSincronizacionProgresiva(sesion, null, () -> false);
        ResultadoSincronizacionMapa resultado
                = publicarSincronizacionProgresiva(preparacion);
        // publicarSincronizacionProgresiva does not notify the model observer itself; this is
        // where that happens for this path.
        notificarObservadorCambioModelo();
        return resultado;
    }

    /** Devuelve los polígonos de la sesión incluidos por el filtro de abonados, en orden de procesamiento. */
    public List<PoligonoCoberturaVP> obtenerPoligonosCronologiaSincronizacionProgresiva(
            SesionSincronizacionProgresiva sesion,
            BooleanSupplier cancelacion) {
        // Requires a complete, unpublished session. It does not check the thread, so it can run
        // off the event thread.
        validarSesionListaParaPublicar(sesion);
        List<PoligonoCoberturaVP> salida = new ArrayList<>();
        int revisados = 0;
        for (PoligonoCoberturaVP poligono : sesion.poligonos) {
            // (revisados++ & 1023) == 0 is true at 0, 1024, 2048 and so on, so cancellation is
            // polled once every 1024 polygons and once more at the end.
            if ((revisados++ & 1023) == 0) {
                verificarCancelacionPreparacion(cancelacion);
            }
            // Rows outside the session's subscriber filter are left out, but manually hidden and
            // out-of-range rows are kept.
            if (poligono != null && estaIncluidoFiltroAbonadoSesion(poligono, sesion)) {
                salida.add(poligono);
            }
        }
        verificarCancelacionPreparacion(cancelacion);
        return salida;
    }

    /**
     * Construye todos los objetos visuales e informaciones que participarán en
     * la actualización de Vista Previa. El método replica las reglas vigentes de
     * visibilidad temporal, filtro de abonados, conservación de selecciones,
     * mapa de calor y renderización, pero no aplica ninguno de esos cambios
     * sobre componentes Swing.
     */
    public PreparacionPublicacionSincronizacion prepararPublicacionSincronizacionProgresiva(
            SesionSincronizacionProgresiva sesion,
            Collection<String> idsVisiblesTemporalmente,
            BooleanSupplier cancelacion) {

        // Preparation does not check for the event thread, unlike the batch and publish steps. It
        // reads session data and the grouping helper and writes no Swing component.
        validarSesionListaParaPublicar(sesion);
        verificarCancelacionPreparacion(cancelacion);

        // Totals come from the key sets: 10 event keys processed and 7 graphed give 3 not graphed.
        // Math.max keeps the result at zero or above.
        sesion.resultado.eventosProcesados = sesion.eventosProcesados.size();
        sesion.resultado.eventosGraficados = sesion.eventosGraficados.size();
        sesion.resultado.eventosNoGraficados = Math.max(0, sesion.resultado.eventosProcesados - sesion.resultado.eventosGraficados);
        sesion.resultado.advertencias = sesion.eventosAdvertidos.size();

        ConfiguracionExportacionKMZ config = sesion.configuracion.copiarConNombre("VISTA_PREVIA");
        // Colors and styles are written onto the session's polygons, which are not in the table
        // yet, so the visible state stays untouched until publication.
        PreparacionEstilos estilos = prepararEstilosSnapshot(sesion.poligonos, config, cancelacion);

        // A null collection keeps the previous time filter by unique key, while a non-null one,
        // even if empty, replaces it. The ids must belong to the session's new polygons, and an
        // empty collection marks every polygon out of range.
        Set<String> temporalesPermitidos = null;
        if (idsVisiblesTemporalmente != null) {
            temporalesPermitidos = new LinkedHashSet<>();
            int revisados = 0;
            for (String id : idsVisiblesTemporalmente) {
                // Same polling pattern with a wider step: cancellation is checked every 2048 ids.
                if ((revisados++ & 2047) == 0) {
                    verificarCancelacionPreparacion(cancelacion);
                }
                if (id != null && !id.trim().isEmpty()) {
                    temporalesPermitidos.add(id.trim());
                }
            }
        }

        Set<String> nuevosOcultos = new LinkedHashSet<>();
        Set<String> nuevosFueraTemporal = new LinkedHashSet<>();
        Set<String> nuevosFueraFiltro = new LinkedHashSet<>();
        Set<String> nuevosSeleccionados = new LinkedHashSet<>();
        List<Integer> filasSeleccionadasModelo = new ArrayList<>();
        List<PoligonoCoberturaVP> visibles = new ArrayList<>();

        // The loop index equals the polygon's model row after publication, which is why it goes
        // into filasSeleccionadasModelo to restore the table selection.
        for (int i = 0; i < sesion.poligonos.size(); i++) {
            if ((i & 1023) == 0) {
                verificarCancelacionPreparacion(cancelacion);
            }
            PoligonoCoberturaVP poligono = sesion.poligonos.get(i);
            if (poligono == null) {
                continue;
            }

            String clave = poligono.getClaveUnica();
            String id = poligono.getId();
            boolean manualmenteOculto = sesion.clavesOcultas.contains(clave);
            if (manualmenteOculto) {
                nuevosOcultos.add(id);
            }

            // Uses the filter captured in the session, not the controller's current filter fields.
            boolean fueraFiltroRepresentacion = !estaIncluidoFiltroAbonadoSesion(poligono, sesion);
            if (fueraFiltroRepresentacion) {
                nuevosFueraFiltro.add(id);
            }

            boolean fueraRangoTemporal;
            if (temporalesPermitidos != null) {
                fueraRangoTemporal = !temporalesPermitidos.contains(id);
                if (fueraRangoTemporal) {
                    nuevosFueraTemporal.add(id);
                }
            } else {
                fueraRangoTemporal = sesion.clavesFueraRangoTemporal.contains(clave);
                if (fueraRangoTemporal) {
                    nuevosFueraTemporal.add(id);
                }
            }

            // Selection carries over by unique key; the new id is stored for the map highlight and
            // the row index for the table.
            if (sesion.clavesSeleccionadas.contains(clave)) {
                nuevosSeleccionados.add(id);
                filasSeleccionadasModelo.add(Integer.valueOf(i));
            }

            // The visible list doubles as the heat-map base and as the grouping input, mirroring
            // refrescarMapaSegunVisibilidadEfectiva.
            if (!manualmenteOculto && !fueraFiltroRepresentacion && !fueraRangoTemporal) {
                visibles.add(poligono);
            }
        }

        verificarCancelacionPreparacion(cancelacion);
        // The grouping receives the carried-over selection just as in a normal map refresh, so
        // selected rows are taken into account when representatives are chosen.
        List<PoligonoCoberturaVP> representantes
                = agrupadorRender.reducirParaRender(visibles, nuevosSeleccionados);
        Set<String> nuevasRepresentaciones = new LinkedHashSet<>();
        for (PoligonoCoberturaVP representante : representantes) {
            if (representante != null) {
                nuevasRepresentaciones.add(representante.getId());
            }
        }

        verificarCancelacionPreparacion(cancelacion);
        // The panel's visual snapshot is built from the representatives here, so publication only
        // has to apply it.
        MapaPreviewPanel.SnapshotVisualMapa snapshotVisual
                = MapaPreviewPanel.prepararSnapshotVisual(representantes);
        verificarCancelacionPreparacion(cancelacion);

        return new PreparacionPublicacionSincronizacion(
                sesion,
                config,
                estilos.colores,
                estilos.nombres,
                nuevosOcultos,
                nuevosFueraTemporal,
                nuevosFueraFiltro,
                nuevosSeleccionados,
                nuevasRepresentaciones,
                filasSeleccionadasModelo,
                visibles,
                snapshotVisual
        );
    }

    /**
     * Reemplaza en bloque el estado visible del Módulo Mapa. Este método debe
     * invocarse desde el EDT y solo aplica el estado ya preparado.
     */
    public ResultadoSincronizacionMapa publicarSincronizacionProgresiva(
            PreparacionPublicacionSincronizacion preparacion) {
        // Publication must run on the event thread, and a session that was already published
        // returns its stored result without touching the UI.
        exigirEdtSincronizacionProgresiva();
        if (preparacion == null || preparacion.sesion == null) {
            throw new IllegalArgumentException("La preparación de publicación no puede ser nula.");
        }

        SesionSincronizacionProgresiva sesion = preparacion.sesion;
        if (sesion.finalizada) {
            return sesion.resultado;
        }

        // The selection is cleared before the collections are swapped, so no old view row stays
        // selected against the new model.
        tablaMapa.clearSelection();

        // The configuration used for preparation becomes the active one, so later additions and
        // recalculations use it.
        ultimaConfiguracion = preparacion.configuracion;
        // Se adopta directamente el estado construido por la sesión.
        poligonos = sesion.poligonos;
        // The key index and geometry cache of the session become the live ones as well. Afterwards
        // the session must not build anything, which the finalizada checks enforce.
        porClaveUnica = sesion.porClaveUnica;
        cacheGeometrias = sesion.cacheGeometrias;

        // These fields are reassigned rather than refilled, so the table model has to receive the
        // new set objects through reemplazarColecciones; the in-place changes made later by
        // toggles and filters act on these new objects.
        idsOcultos = preparacion.idsOcultos;
        idsFueraRangoTemporal = preparacion.idsFueraRangoTemporal;
        idsFueraFiltroAbonado = preparacion.idsFueraFiltroAbonado;
        idsSeleccionados = preparacion.idsSeleccionados;
        idsRepresentacionesEnMapa = preparacion.idsRepresentacionesEnMapa;
        coloresActualesKml = preparacion.coloresActualesKml;
        nombresColoresActuales = preparacion.nombresColoresActuales;

        // Notificación única para el JTable.
        modeloTabla.reemplazarColecciones(
                poligonos, idsOcultos, idsFueraRangoTemporal, idsFueraFiltroAbonado);

        // The heat-map base gets every visible polygon, while the snapshot holds only the grouped
        // representatives.
        mapaPanel.setBaseGeneralMapaCalor(preparacion.baseGeneralMapaCalor);
        mapaPanel.aplicarSnapshotVisual(preparacion.snapshotVisual, idsSeleccionados);
        // The table selection is restored after the model swap, because view rows only exist for
        // the new collections.
        restaurarSeleccionPorFilasModelo(preparacion.filasSeleccionadasModelo);
        notificarObservadorCambioEstado();

        // Marking the session finished comes last, so an exception earlier leaves it unpublished.
        // After success, a second publish call returns the stored result without touching the UI.
        sesion.finalizada = true;
        return sesion.resultado;
    }

    private void restaurarSeleccionPorFilasModelo(Collection<Integer> filasModelo) {
        // Model rows are mapped to view rows through the sorter. Rows filtered out of the view
        // give -1 and are skipped, but their ids stay in idsSeleccionados for the map highlight.
        tablaMapa.clearSelection();
        if (filasModelo == null || filasModelo.isEmpty()) {
            mapaPanel.setPoligonosSeleccionados(idsSeleccionados);
            return;
        }
        for (Integer filaModelo : filasModelo) {
            if (filaModelo != null && filaModelo >= 0 && filaModelo < poligonos.size()) {
                int filaVista = tablaMapa.convertRowIndexToView(filaModelo);
                if (filaVista >= 0) {
                    tablaMapa.addRowSelectionInterval(filaVista, filaVista);
                }
            }
        }
        mapaPanel.setPoligonosSeleccionados(idsSeleccionados);
    }

    private void validarSesionListaParaPublicar(SesionSincronizacionProgresiva sesion) {
        // The enforced order is: start the session, process batches until complete, prepare, then
        // publish; finishing early or preparing twice after publication fails here.
        if (sesion == null) {
            throw new IllegalArgumentException("La sesión de sincronización no puede ser nula.");
        }
        if (sesion.finalizada) {
            throw new IllegalStateException("La sesión de sincronización ya fue publicada.");
        }
        if (!sesion.isProcesamientoCompleto()) {
            throw new IllegalStateException("No se puede preparar la publicación antes de procesar todos los contextos.");
        }
    }

    private void verificarCancelacionPreparacion(BooleanSupplier cancelacion) {
        // Cancellation is either the supplied flag or the thread's interrupt status. The status is
        // read without being cleared, and the thrown exception leaves a complete session
        // unpublished, so preparation can be called again.
        if ((cancelacion != null && cancelacion.getAsBoolean()) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Sincronización del Mapa cancelada por el operador.");
        }
    }

    private boolean estaIncluidoFiltroAbonadoSesion(PoligonoCoberturaVP poligono,
                                                    SesionSincronizacionProgresiva sesion) {
        // With the filter off every non-null polygon is included. With it on and allowed ids {7},
        // a subscriber-7 row stays, a subscriber-9 row leaves, and a row with no positive
        // subscriber id that is not marked unassigned also leaves.
        if (poligono == null || !sesion.filtroAbonadosActivo) {
            return poligono != null;
        }
        if (poligono.isSinAsignar()) {
            return sesion.incluirSinAsignarFiltro;
        }
        ContextoEventoKMZ contexto = poligono.getContextoEvento();
        return contexto != null
                && contexto.getIdAbonado() != null
                && contexto.getIdAbonado() > 0
                && sesion.idsAbonadosPermitidosFiltro.contains(contexto.getIdAbonado());
    }

    private PreparacionEstilos prepararEstilosSnapshot(List<PoligonoCoberturaVP> poligonosSnapshot,
                                                       ConfiguracionExportacionKMZ config,
                                                       BooleanSupplier cancelacion) {
        // Colors are keyed by context key; unassigned and general rows are skipped here because
        // they get fixed entries after the loop.
        Map<String, String> colores = new LinkedHashMap<>();
        Map<String, String> nombres = new LinkedHashMap<>();
        Set<String> clavesAbonadosUnicas = new LinkedHashSet<>();
        Map<String, String> coloresPersistentesKml = new LinkedHashMap<>();

        for (int i = 0; i < poligonosSnapshot.size(); i++) {
            if ((i & 1023) == 0) {
                verificarCancelacionPreparacion(cancelacion);
            }
            PoligonoCoberturaVP p = poligonosSnapshot.get(i);
            if (p == null || p.isSinAsignar() || p.isContextoGeneral()) {
                continue;
            }
            String clave = p.getClaveContexto();
            clavesAbonadosUnicas.add(clave);
            ContextoEventoKMZ contexto = p.getContextoEvento();
            String colorPersistente = contexto == null ? "" : contexto.getColorAbonado();
            String colorKmlPersistente = convertirRgbHexAKml(colorPersistente);
            // The first persisted color met for a key wins through putIfAbsent; a blank or
            // unrecognized stored color converts to an empty string and is ignored.
            if (!colorKmlPersistente.isEmpty()) {
                coloresPersistentesKml.putIfAbsent(clave, colorKmlPersistente);
            }
        }

        List<String> clavesAbonados = new ArrayList<>(clavesAbonadosUnicas);
        // Sorting without regard to case makes palette slots depend on the set of keys rather than
        // on load order.
        clavesAbonados.sort(String.CASE_INSENSITIVE_ORDER);
        List<ConfiguracionExportacionKMZ.ColorAbonadoKMZ> paleta
                = ConfiguracionExportacionKMZ.obtenerPaletaColoresAbonados();

        for (int i = 0; i < clavesAbonados.size(); i++) {
            verificarCancelacionPreparacion(cancelacion);
            String clave = clavesAbonados.get(i);
            String personalizado = config.obtenerColorPersonalizadoAbonado(clave);
            String persistente = coloresPersistentesKml.get(clave);
            // Priority is: custom color, used only in PERSONALIZADO mode and only if non-blank;
            // then the subscriber's persisted color; then the palette.
            String color;
            if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO
                    && personalizado != null && !personalizado.trim().isEmpty()) {
                color = personalizado;
            } else if (persistente != null && !persistente.isEmpty()) {
                color = persistente;
            } else {
                // The palette wraps with a modulo; with an 8-color palette the ninth sorted key,
                // index 8, takes slot 0 again.
                color = paleta.get(i % paleta.size()).getColorKml();
            }

            String nombre = config.obtenerNombreColorPersonalizadoAbonado(clave);
            // A custom name is kept only in PERSONALIZADO mode; otherwise the name is derived from
            // the chosen color, so a persisted or palette color is never labelled with a stale
            // custom name.
            if (nombre == null || nombre.trim().isEmpty()
                    || config.getModoColorKMZ() != ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO) {
                nombre = ConfiguracionExportacionKMZ.obtenerNombreColorKml(color);
            }
            colores.put(clave, color);
            nombres.put(clave, nombre);
        }

        // Fixed entries are added after the loop, so they overwrite any subscriber key with the
        // same text.
        colores.put("SIN_ASIGNAR", COLOR_SIN_ASIGNAR);
        nombres.put("SIN_ASIGNAR", "Gris");
        colores.put("GENERAL", COLOR_GENERAL);
        nombres.put("GENERAL", "Azul (General)");

        for (int i = 0; i < poligonosSnapshot.size(); i++) {
            if ((i & 1023) == 0) {
                verificarCancelacionPreparacion(cancelacion);
            }
            PoligonoCoberturaVP p = poligonosSnapshot.get(i);
            if (p == null) {
                continue;
            }
            // Each polygon's color, name and style are written here, on the polygon objects
            // themselves.
            String colorKml = resolverColorKmlPreparado(p, config, colores);
            String nombre = resolverNombreColorPreparado(p, config, colorKml, nombres);
            Color colorVisual = convertirKmlAColor(colorKml);

            p.setColorKml(colorKml);
            p.setNombreColor(nombre);
            p.setEstilo(EstiloPoligonoVP.desdeColor(colorVisual, config.getOpacidadPoligono()));
        }

        return new PreparacionEstilos(colores, nombres);
    }

    private String resolverColorKmlPreparado(PoligonoCoberturaVP p,
                                             ConfiguracionExportacionKMZ config,
                                             Map<String, String> colores) {
        // FIJO gives every polygon the same configured color, regardless of subscriber.
        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.FIJO) {
            return config.getColorFijoKml();
        }
        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.POR_RADIO) {
            // POR_RADIO works in km. With the configuration in meters, a radius of 1500 becomes
            // 1.5, and a missing or non-positive radius uses 0.001.
            double radio = 0.001;
            ContextoEventoKMZ contexto = p.getContextoEvento();
            EventoCelda evento = contexto == null ? null : contexto.getEvento();
            Double valor = parseDouble(evento == null ? null : evento.getRadioCobertura());
            if (valor != null && valor > 0) {
                radio = config.isRadioEnKilometros() ? valor : valor / 1000.0;
            }
            return config.obtenerColorParaRadio(radio);
        }
        // Otherwise the context key decides; a key with no entry falls back to the unassigned or
        // general constant depending on the row.
        return colores.getOrDefault(p.getClaveContexto(),
                p.isSinAsignar() ? COLOR_SIN_ASIGNAR : COLOR_GENERAL);
    }

    private String resolverNombreColorPreparado(PoligonoCoberturaVP p,
                                                ConfiguracionExportacionKMZ config,
                                                String colorKml,
                                                Map<String, String> nombres) {
        // The name mirrors the color choice above: the fixed name, a name derived from the radius
        // color, or the name mapped to the context key.
        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.FIJO) {
            return config.getColorFijoNombre();
        }
        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.POR_RADIO) {
            return ConfiguracionExportacionKMZ.obtenerNombreColorKml(colorKml);
        }
        return nombres.getOrDefault(p.getClaveContexto(),
                ConfiguracionExportacionKMZ.obtenerNombreColorKml(colorKml));
    }

    /**
     * Pairs the color map and name map produced by one styling pass over a session; publication
     * adopts both as the live maps.
     */
    private static final class PreparacionEstilos {
        private final Map<String, String> colores;
        private final Map<String, String> nombres;

        private PreparacionEstilos(Map<String, String> colores,
                                   Map<String, String> nombres) {
            this.colores = colores;
            this.nombres = nombres;
        }
    }

    /**
     * Resultado de la fase de preparación para publicación. Su contenido aún no
     * corresponde al estado visible actual de Vista Previa.
     */
    public static final class PreparacionPublicacionSincronizacion {
        /**
         * Holds everything publication needs, computed beforehand. Its sets and maps are adopted
         * as live state objects, not copied.
         */
        private final SesionSincronizacionProgresiva sesion;
        private final ConfiguracionExportacionKMZ configuracion;
        private final Map<String, String> coloresActualesKml;
        private final Map<String, String> nombresColoresActuales;
        private final Set<String> idsOcultos;
        private final Set<String> idsFueraRangoTemporal;
        private final Set<String> idsFueraFiltroAbonado;
        private final Set<String> idsSeleccionados;
        private final Set<String> idsRepresentacionesEnMapa;
        private final List<Integer> filasSeleccionadasModelo;
        private final List<PoligonoCoberturaVP> baseGeneralMapaCalor;
        private final MapaPreviewPanel.SnapshotVisualMapa snapshotVisual;

        private PreparacionPublicacionSincronizacion(
                SesionSincronizacionProgresiva sesion,
                ConfiguracionExportacionKMZ configuracion,
                Map<String, String> coloresActualesKml,
                Map<String, String> nombresColoresActuales,
                Set<String> idsOcultos,
                Set<String> idsFueraRangoTemporal,
                Set<String> idsFueraFiltroAbonado,
                Set<String> idsSeleccionados,
                Set<String> idsRepresentacionesEnMapa,
                List<Integer> filasSeleccionadasModelo,
                List<PoligonoCoberturaVP> baseGeneralMapaCalor,
                MapaPreviewPanel.SnapshotVisualMapa snapshotVisual) {
            this.sesion = sesion;
            this.configuracion = configuracion;
            this.coloresActualesKml = coloresActualesKml;
            this.nombresColoresActuales = nombresColoresActuales;
            this.idsOcultos = idsOcultos;
            this.idsFueraRangoTemporal = idsFueraRangoTemporal;
            this.idsFueraFiltroAbonado = idsFueraFiltroAbonado;
            this.idsSeleccionados = idsSeleccionados;
            this.idsRepresentacionesEnMapa = idsRepresentacionesEnMapa;
            this.filasSeleccionadasModelo = filasSeleccionadasModelo;
            // The heat-map base is wrapped read-only, and a null list becomes an empty list.
            this.baseGeneralMapaCalor = baseGeneralMapaCalor == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(baseGeneralMapaCalor);
            this.snapshotVisual = snapshotVisual;
        }

        public ResultadoSincronizacionMapa getResultado() {
            return sesion.resultado;
        }

        public int getCantidadRepresentacionesRenderer() {
            // Counts the polygons in the prepared snapshot, which is zero when no snapshot was
            // built.
            return snapshotVisual == null ? 0 : snapshotVisual.getCantidadPoligonos();
        }
    }

    private void exigirEdtSincronizacionProgresiva() {
        // Thrown instead of re-dispatching; reemplazarContextosSincronizados is the entry point
        // that moves the work onto the event thread itself.
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "La sincronización cartográfica progresiva debe coordinarse desde el EDT.");
        }
    }

    /**
     * Estado temporal de una sincronización progresiva del Módulo Mapa.
     *
     * La sesión mantiene el índice de procesamiento, los polígonos construidos y
     * las métricas de cada contexto sin tocar la tabla ni el renderer. Al
     * publicarse, su contenido reemplaza el estado actual de Vista Previa.
     */
    public static final class SesionSincronizacionProgresiva {
        /**
         * The context list is kept as passed, so changing it while batches run changes what gets
         * processed.
         */
        private final List<ContextoEventoKMZ> contextos;
        private final ConfiguracionExportacionKMZ configuracion;
        private final FuentePoligonoVP fuente;
        private final Set<String> clavesOcultas;
        private final Set<String> clavesSeleccionadas;
        private final Set<String> clavesFueraRangoTemporal;
        private final boolean filtroAbonadosActivo;
        private final Set<Long> idsAbonadosPermitidosFiltro;
        private final boolean incluirSinAsignarFiltro;

        /**
         * Output built by the batches. On publication these three become the controller's live
         * list, key index and geometry cache.
         */
        private final List<PoligonoCoberturaVP> poligonos = new ArrayList<>();
        private final Map<String, PoligonoCoberturaVP> porClaveUnica = new LinkedHashMap<>();
        private final Map<String, List<GeoPosition>> cacheGeometrias = new LinkedHashMap<>();
        /**
         * Event-key sets drive the metrics: processed holds every key seen, graficados those with
         * at least one polygon, and advertidos those warned once. motivosInvalidos keeps the first
         * failure reason so later contexts of that event are skipped.
         */
        private final Set<String> eventosProcesados = new LinkedHashSet<>();
        private final Set<String> eventosGraficados = new LinkedHashSet<>();
        private final Set<String> eventosAdvertidos = new LinkedHashSet<>();
        private final Map<String, String> motivosInvalidos = new LinkedHashMap<>();
        private final ResultadoSincronizacionMapa resultado = new ResultadoSincronizacionMapa();

        /**
         * Index of the next context to process, which also equals the number of contexts consumed.
         */
        private int indiceEntrada = 0;
        private boolean finalizada = false;

        private SesionSincronizacionProgresiva(List<ContextoEventoKMZ> contextos,
                                               ConfiguracionExportacionKMZ configuracion,
                                               FuentePoligonoVP fuente,
                                               Set<String> clavesOcultas,
                                               Set<String> clavesSeleccionadas,
                                               Set<String> clavesFueraRangoTemporal,
                                               boolean filtroAbonadosActivo,
                                               Set<Long> idsAbonadosPermitidosFiltro,
                                               boolean incluirSinAsignarFiltro) {
            this.contextos = contextos;
            this.configuracion = configuracion;
            this.fuente = fuente;
            this.clavesOcultas = clavesOcultas;
            this.clavesSeleccionadas = clavesSeleccionadas;
            this.clavesFueraRangoTemporal = clavesFueraRangoTemporal;
            this.filtroAbonadosActivo = filtroAbonadosActivo;
            this.idsAbonadosPermitidosFiltro = idsAbonadosPermitidosFiltro;
            this.incluirSinAsignarFiltro = incluirSinAsignarFiltro;
        }

        public int getTotalContextos() {
            return contextos.size();
        }

        public int getContextosProcesados() {
            return indiceEntrada;
        }

        public boolean isProcesamientoCompleto() {
            // Complete once the index reaches the list size, which is immediate for an empty list.
            return indiceEntrada >= contextos.size();
        }

        public int getPorcentajeProcesamiento() {
            if (contextos.isEmpty()) {
                return 100;
            }
            // Seven of twenty gives round(35.0) = 35; an empty list reports 100, and Math.min caps
            // the value at 100.
            return (int) Math.min(100L, Math.round((indiceEntrada * 100.0) / contextos.size()));
        }
    }

    // ================= Filtro de representación por abonados del KMZ =================

    /**
     * Define qué abonados continúan representados después de cargar un KMZ.
     *
     * Esta condición controla la representación visual de la memoria operativa
     * sin modificarla. Las filas excluidas quedan marcadas como fuera del filtro,
     * se retiran del mapa y permanecen disponibles para un cambio posterior.
     */
    public void aplicarFiltroAbonados(Collection<Long> idsAbonadosPermitidos,
                                      boolean incluirSinAsignar) {
        // Null or non-positive ids are ignored, and earlier allowed ids are discarded before the
        // new ones are added.
        idsAbonadosPermitidosFiltro.clear();
        if (idsAbonadosPermitidos != null) {
            for (Long id : idsAbonadosPermitidos) {
                if (id != null && id > 0) {
                    idsAbonadosPermitidosFiltro.add(id);
                }
            }
        }
        incluirSinAsignarFiltro = incluirSinAsignar;
        // The filter becomes active only if some positive id or the unassigned flag is given; an
        // empty collection with incluirSinAsignar false turns the filter off and shows every row.
        filtroAbonadosActivo = !idsAbonadosPermitidosFiltro.isEmpty() || incluirSinAsignarFiltro;
        recalcularFiltroAbonados();

        // The table is told about the visual change first; then the map is rebuilt and the summary
        // updated.
        modeloTabla.notificarEstadoVisualCambiado();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioEstado();
    }

    /** Reactiva la representación completa de la memoria operativa. */
    public void limpiarFiltroAbonados() {
        // The flags are reset in every case; the refresh below is skipped when no row was
        // excluded, since nothing would change on screen.
        idsAbonadosPermitidosFiltro.clear();
        incluirSinAsignarFiltro = false;
        filtroAbonadosActivo = false;

        if (idsFueraFiltroAbonado.isEmpty()) {
            return;
        }
        idsFueraFiltroAbonado.clear();
        modeloTabla.notificarEstadoVisualCambiado();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioEstado();
    }

    private void recalcularFiltroAbonados() {
        // The set is cleared in place, so the table model keeps the same object.
        idsFueraFiltroAbonado.clear();
        if (!filtroAbonadosActivo) {
            return;
        }
        for (PoligonoCoberturaVP poligono : poligonos) {
            if (poligono == null) {
                continue;
            }
            ContextoEventoKMZ contexto = poligono.getContextoEvento();
            boolean incluido = false;
            // The rule matches estaIncluidoFiltroAbonadoSesion: unassigned rows follow the flag,
            // and rows with a positive subscriber id follow the allowed set. Any other row, such
            // as a general row, ends up excluded while the filter is active.
            if (poligono.isSinAsignar()) {
                incluido = incluirSinAsignarFiltro;
            } else if (contexto != null
                    && contexto.getIdAbonado() != null
                    && contexto.getIdAbonado() > 0) {
                incluido = idsAbonadosPermitidosFiltro.contains(contexto.getIdAbonado());
            }
            if (!incluido) {
                idsFueraFiltroAbonado.add(poligono.getId());
            }
        }
    }

    private void restaurarSeleccionPorClavesUnicas(Collection<String> claves) {
        tablaMapa.clearSelection();
        idsSeleccionados.clear();

        if (claves == null || claves.isEmpty()) {
            mapaPanel.setPoligonosSeleccionados(idsSeleccionados);
            return;
        }

        Set<String> buscadas = new LinkedHashSet<>();
        for (String clave : claves) {
            if (clave != null && !clave.trim().isEmpty()) {
                buscadas.add(clave.trim());
            }
        }

        for (int filaModelo = 0; filaModelo < poligonos.size(); filaModelo++) {
            PoligonoCoberturaVP poligono = poligonos.get(filaModelo);
            if (poligono != null && buscadas.contains(poligono.getClaveUnica())) {
                int filaVista = tablaMapa.convertRowIndexToView(filaModelo);
                if (filaVista >= 0) {
                    tablaMapa.addRowSelectionInterval(filaVista, filaVista);
                }
            }
        }
        refrescarSeleccionDesdeTablaMapa();
    }

    private String construirClaveEventoSincronizacion(ContextoEventoKMZ contexto, int indice) {
        // Event key used by sessions: ID|42 for a positive id. Without an event, the entry index
        // is appended, so each such entry counts as its own event.
        EventoCelda evento = contexto == null ? null : contexto.getEvento();
        if (evento == null) {
            return "SIN_EVENTO|" + indice;
        }
        if (evento.getIdEvento() != null && evento.getIdEvento() > 0) {
            return "ID|" + evento.getIdEvento();
        }
        // Without a positive id the key joins order, cell, coordinates and start text, for example
        // FALLBACK|3|C1|-34.6|-58.4| followed by the start, so identical events without ids still
        // merge.
        return "FALLBACK|"
                + (evento.getOrden() == null ? 0 : evento.getOrden()) + "|"
                + safe(evento.getIdCelda()) + "|"
                + safe(evento.getLatitud()) + "|"
                + safe(evento.getLongitud()) + "|"
                + safe(evento.getInicio());
    }

    private String construirClaveEventoResumen(PoligonoCoberturaVP poligono) {
        // Unlike the session key, this works on built polygons and falls back to the full unique
        // key, so rows without an event id are never merged.
        if (poligono == null) {
            return "NULO";
        }
        if (poligono.getIdEvento() != null && poligono.getIdEvento() > 0) {
            return "ID|" + poligono.getIdEvento();
        }
        return "CLAVE|" + poligono.getClaveUnica();
    }

    // ================= Acciones =================

    /**
     * Agrega contextos ya cargados y aplica validaciones, control de duplicados
     * y colores.
     */
    public ResultadoAlta agregarContextos(List<ContextoEventoKMZ> contextos,
                                          ConfiguracionExportacionKMZ configuracion,
                                          FuentePoligonoVP fuente) {
        // Empty or null input returns an empty result without touching configuration, table or
        // map.
        ResultadoAlta resultado = new ResultadoAlta();
        if (contextos == null || contextos.isEmpty()) {
            return resultado;
        }

        // In PERSONALIZADO mode, colors already assigned in this session are carried into the new
        // configuration for keys that have no custom color, so subscribers already drawn keep
        // their colors when new rows arrive.
        if (configuracion != null) {
            ConfiguracionExportacionKMZ nueva = configuracion.copiarConNombre("VISTA_PREVIA");
            if (nueva.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO) {
                for (Map.Entry<String, String> entrada : coloresActualesKml.entrySet()) {
                    String clave = entrada.getKey();
                    if (nueva.obtenerColorPersonalizadoAbonado(clave) == null) {
                        nueva.asignarColorPersonalizadoAbonado(
                                clave, entrada.getValue(), nombresColoresActuales.get(clave));
                    }
                }
            }
            ultimaConfiguracion = nueva;
        }

        List<PoligonoCoberturaVP> nuevos = new ArrayList<>();
        int indiceEntrada = 0;

        // Entries are numbered from 1 for the detail messages, and each entry is counted in
        // exactly one of agregados, duplicados or invalidos.
        for (ContextoEventoKMZ contexto : contextos) {
            indiceEntrada++;
            String identificacion = describirEntradaMapa(contexto, indiceEntrada);

            try {
                String motivoInvalido = validarContextoParaMapa(contexto);
                if (motivoInvalido != null) {
                    resultado.invalidos++;
                    resultado.detalles.add(identificacion + " — OMITIDO: " + motivoInvalido);
                    continue;
                }

                // Builds with the controller's configuration and shared geometry cache; a null
                // source is recorded as OTRO.
                PoligonoCoberturaVP poligono = construirDesdeContexto(contexto,
                        fuente == null ? FuentePoligonoVP.OTRO : fuente);
                if (poligono == null) {
                    resultado.invalidos++;
                    resultado.detalles.add(identificacion
                            + " — OMITIDO: no se pudo construir la representación cartográfica.");
                    continue;
                }

                // porClaveUnica is updated for each accepted row, so a repeat inside the same
                // batch is also reported as a duplicate.
                if (porClaveUnica.containsKey(poligono.getClaveUnica())) {
                    resultado.duplicados++;
                    resultado.detalles.add(identificacion
                            + " — NO AGREGADO: ya existe en el Mapa (mismo evento y contexto).");
                    continue;
                }

                porClaveUnica.put(poligono.getClaveUnica(), poligono);
                poligonos.add(poligono);
                nuevos.add(poligono);
                resultado.agregados++;

                // A warning does not undo the addition: a row can count both as added and as
                // warned.
                String advertencia = construirAdvertenciaContextoMapa(contexto);
                if (advertencia != null) {
                    resultado.advertencias++;
                    resultado.detallesAdvertencias.add(
                            identificacion + " — ADVERTENCIA: " + advertencia);
                }
            } catch (Exception ex) {
                // Any exception from validation or construction counts the entry as invalid, with
                // its message or exception class name as the reason.
                resultado.invalidos++;
                resultado.detalles.add(identificacion + " — ERROR: " + detalle(ex));
            }
        }

        // Order matters: the filter is recomputed first so new rows are classified, then styles
        // are recalculated without refreshing the map, the table is notified, and the map is
        // rebuilt once.
        recalcularFiltroAbonados();
        recalcularEstilos(false);
        modeloTabla.notificarDatosCambiados();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioModelo();
        notificarObservadorCambioEstado();
        return resultado;
    }

    /**
     * Acción manual con fuente de datos tabular: agrega una fila a Vista Previa.
     */
    public void agregarDesdeTabla(int ord, String idCelda, double lat, double lon,
                                  double azimut, double radio, double apertura) {
        // The event has no id, so its unique key falls back to order, cell and coordinates; adding
        // the same row twice is ignored as a duplicate inside agregarContextos.
        EventoCelda evento = new EventoCelda();
        evento.setOrden(ord);
        evento.setIdCelda(idCelda);
        // Numbers are stored as text and parsed back later; the radius is read as km or meters
        // according to the configuration built from the loaded settings.
        evento.setLatitud(String.valueOf(lat));
        evento.setLongitud(String.valueOf(lon));
        evento.setAzimut(String.valueOf(azimut));
        evento.setRadioCobertura(String.valueOf(radio));
        evento.setApertura(String.valueOf(apertura));

        ContextoEventoKMZ contexto = ContextoEventoKMZ.sinContexto(evento);
        contexto.setClaveAbonado("GENERAL");
        contexto.setNumeroAbonado("GENERAL");

        // Settings are loaded anew on each call, and the result of the addition is discarded.
        agregarContextos(Collections.singletonList(contexto),
                ConfiguracionExportacionKMZ.desdeAjustes(
                        AjustesManager.cargar(), "VISTA_PREVIA"),
                FuentePoligonoVP.SELECCION_TABLA);
    }

    /** Agrega un polígono ya construido si su clave única no existe. */
    public void agregar(PoligonoCoberturaVP p) {
        // Nulls and keys already present are ignored silently, with no result object.
        if (p == null) return;
        if (porClaveUnica.containsKey(p.getClaveUnica())) return;

        porClaveUnica.put(p.getClaveUnica(), p);
        poligonos.add(p);
        // Same refresh sequence as agregarContextos, so a prebuilt polygon is filtered and colored
        // like any other.
        recalcularFiltroAbonados();
        recalcularEstilos(false);
        modeloTabla.notificarDatosCambiados();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioModelo();
        notificarObservadorCambioEstado();
    }

    private String validarContextoParaMapa(ContextoEventoKMZ contexto) {
        if (contexto == null) {
            return "contexto nulo.";
        }
        EventoCelda evento = contexto.getEvento();
        if (evento == null) {
            return "no existe un EventoCelda asociado.";
        }

        // Each field is trimmed first, so whitespace-only text counts as missing rather than as
        // non-numeric.
        String latTexto = safe(evento.getLatitud());
        String lonTexto = safe(evento.getLongitud());
        String azimutTexto = safe(evento.getAzimut());
        String radioTexto = safe(evento.getRadioCobertura());
        String aperturaTexto = safe(evento.getApertura());

        Double lat = parseDouble(latTexto);
        Double lon = parseDouble(lonTexto);
        Double azimut = parseDouble(azimutTexto);
        Double radio = parseDouble(radioTexto);
        Double apertura = parseDouble(aperturaTexto);

        // Every problem is collected instead of stopping at the first, so one message lists all
        // the causes.
        List<String> motivos = new ArrayList<>();

        // Latitude must lie in -90 to 90. Since commas become dots when parsing, "-34,6" is
        // accepted as -34.6.
        if (latTexto.isEmpty()) {
            motivos.add("latitud faltante");
        } else if (lat == null) {
            motivos.add("latitud no numérica: \"" + latTexto + "\"");
        } else if (lat < -90.0 || lat > 90.0) {
            motivos.add("latitud fuera de rango: " + latTexto);
        }

        if (lonTexto.isEmpty()) {
            motivos.add("longitud faltante");
        } else if (lon == null) {
            motivos.add("longitud no numérica: \"" + lonTexto + "\"");
        } else if (lon < -180.0 || lon > 180.0) {
            motivos.add("longitud fuera de rango: " + lonTexto);
        }

        // Azimuth is only checked for being numeric here; its 0 to 360 range is enforced during
        // construction, which returns null otherwise.
        if (azimutTexto.isEmpty()) {
            motivos.add("azimut faltante");
        } else if (azimut == null) {
            motivos.add("azimut no numérico: \"" + azimutTexto + "\"");
        }

        if (radioTexto.isEmpty()) {
            // El radio es opcional para el Módulo Mapa: su ausencia no impide la
            // representación del evento. Se aplica un radio técnico mínimo de
            // 0.001 km y se informa como advertencia. El valor original no se modifica.
        } else if (radio == null) {
            motivos.add("radio de cobertura no numérico: \"" + radioTexto + "\"");
        } else if (radio <= 0.0) {
            motivos.add("radio de cobertura debe ser mayor que cero: " + radioTexto);
        }

        // Aperture only has to be positive here; construction replaces any value below 10 or above
        // 360 with the default, so an aperture of 5 passes and is drawn with the default.
        if (aperturaTexto.isEmpty()) {
            motivos.add("apertura faltante");
        } else if (apertura == null) {
            motivos.add("apertura no numérica: \"" + aperturaTexto + "\"");
        } else if (apertura <= 0.0) {
            motivos.add("apertura debe ser mayor que cero: " + aperturaTexto);
        }

        // For example, latitude "abc" and an empty aperture give: latitud no numérica: "abc";
        // apertura faltante.
        return motivos.isEmpty() ? null : String.join("; ", motivos) + ".";
    }

    /**
     * Devuelve una advertencia de admisión cuando el evento es representable,
     * pero el radio de cobertura no fue informado.
     */
    private String construirAdvertenciaContextoMapa(ContextoEventoKMZ contexto) {
        // Returns a text only for a blank radius, the single case validation lets through with a
        // substitute value.
        EventoCelda evento = contexto == null ? null : contexto.getEvento();
        if (evento == null) {
            return null;
        }
        String radio = safe(evento.getRadioCobertura());
        if (radio.isEmpty()) {
            return "radio de cobertura no informado. El evento fue admitido y se representa como ubicación de antena "
                    + "utilizando un radio técnico mínimo de 0.001 km; el dato original no se modifica.";
        }
        return null;
    }

    private String describirEntradaMapa(ContextoEventoKMZ contexto, int indiceEntrada) {
        // Example output: #3 | id_evento=42 | Ord.=3 | Celda=C1; each part after the index appears
        // only when its value is present.
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(indiceEntrada);
        EventoCelda evento = contexto == null ? null : contexto.getEvento();
        if (evento == null) {
            sb.append(" | evento=NO DISPONIBLE");
            return sb.toString();
        }
        if (evento.getIdEvento() != null && evento.getIdEvento() > 0) {
            sb.append(" | id_evento=").append(evento.getIdEvento());
        }
        if (evento.getOrden() != null) {
            sb.append(" | Ord.=").append(evento.getOrden());
        }
        String celda = safe(evento.getIdCelda());
        if (!celda.isEmpty()) {
            sb.append(" | Celda=").append(celda);
        }
        String inicio = safe(evento.getInicio());
        if (!inicio.isEmpty()) {
            sb.append(" | Fecha=").append(inicio);
        }
        String abonado = contexto == null ? "" : safe(contexto.getDescripcionAbonado());
        if (!abonado.isEmpty()) {
            sb.append(" | Contexto=").append(abonado);
        }
        return sb.toString();
    }

    private PoligonoCoberturaVP construirDesdeContexto(ContextoEventoKMZ contexto,
                                                       FuentePoligonoVP fuente) {
        // Uses the controller's active configuration and cache; sessions call the overload below
        // with their own.
        return construirDesdeContexto(contexto, fuente, ultimaConfiguracion, cacheGeometrias);
    }

    private PoligonoCoberturaVP construirDesdeContexto(ContextoEventoKMZ contexto,
                                                       FuentePoligonoVP fuente,
                                                       ConfiguracionExportacionKMZ configuracion,
                                                       Map<String, List<GeoPosition>> cacheGeometriasDestino) {
        // Returns null instead of throwing for unusable input, and callers report that as not
        // built.
        EventoCelda evento = contexto == null ? null : contexto.getEvento();
        if (evento == null) return null;

        Double lat = parseDouble(evento.getLatitud());
        Double lon = parseDouble(evento.getLongitud());
        Double azimut = parseDouble(evento.getAzimut());

        // La ausencia del radio no invalida el evento: se representa como punto
        // técnico de antena mediante un radio mínimo de 0.001 km.
        boolean radioNoInformado = safe(evento.getRadioCobertura()).isEmpty();
        Double radio = radioNoInformado ? null : parseDouble(evento.getRadioCobertura());

        Double apertura = parseDouble(evento.getApertura());

        // An aperture that is missing, below 10 or above 360 takes the configured default, or 120
        // without a configuration; validation already rejected values of zero or less.
        boolean aperturaTecnicaPredeterminada =
                apertura == null || apertura < 10 || apertura > 360;
        if (aperturaTecnicaPredeterminada) {
            apertura = configuracion == null ? 120 : (double) configuracion.getAperturaPorDefecto();
        }

        // A missing radius is allowed here, but an informed one must parse and be positive; every
        // other check mirrors validation, plus the azimuth range.
        if (lat == null || lon == null || azimut == null
                || lat < -90 || lat > 90
                || lon < -180 || lon > 180
                || azimut < 0 || azimut > 360
                || (!radioNoInformado && (radio == null || radio <= 0))) {
            return null;
        }

        // Without a configuration the unit comes from the stored settings.
        boolean enKm = configuracion == null ? isRadioEnKilometrosSafe() : configuracion.isRadioEnKilometros();
        double radioParaBuilder = radioNoInformado ? 0.001 : (enKm ? radio : radio / 1000.0);
        // A km radius above 200 is taken as probably meters: 500 in km mode becomes 0.5, while 150
        // stays 150. In meters mode 500 is already 0.5 and is left unchanged.
        if (!radioNoInformado && radioParaBuilder > 200.0 && radio != null && radio > 0) {
            double alternativa = radio / 1000.0;
            if (alternativa > 0 && alternativa < radioParaBuilder) {
                radioParaBuilder = alternativa;
            }
        }

        // Identical sector parameters share one geometry list from the cache, so the list must not
        // be modified through any polygon.
        List<GeoPosition> puntos = obtenerGeometriaCompartida(
                lat, lon, azimut, radioParaBuilder, apertura, cacheGeometriasDestino);
        int ord = evento.getOrden() == null ? 0 : evento.getOrden();
        String idCelda = safe(evento.getIdCelda());
        String clave = construirClaveUnica(contexto, evento, lat, lon);

        // Every build gets a new internal id, which is why state that must survive a rebuild is
        // tracked by unique key.
        PoligonoCoberturaVP poligono = new PoligonoCoberturaVP(
                PoligonoId.nuevo(),
                evento.getIdEvento(),
                ord,
                idCelda,
                lat,
                lon,
                fuente,
                EstiloPoligonoVP.porDefecto(),
                puntos,
                contexto,
                clave
        );
        poligono.configurarHuellaTecnicaRender(azimut, radioParaBuilder, apertura);
        return poligono;
    }

    /**
     * Reutiliza la geometría de coberturas con parámetros idénticos, por ejemplo
     * los radios técnicos mínimos de 0.001 km.
     */
    private List<GeoPosition> obtenerGeometriaCompartida(double lat, double lon, double azimut,
                                                         double radioKm, double apertura) {
        return obtenerGeometriaCompartida(lat, lon, azimut, radioKm, apertura, cacheGeometrias);
    }

    private List<GeoPosition> obtenerGeometriaCompartida(double lat, double lon, double azimut,
                                                         double radioKm, double apertura,
                                                         Map<String, List<GeoPosition>> cacheDestino) {
        // Fixed decimals with Locale.ROOT make the key independent of the default locale; values
        // equal to eight decimals, six for azimuth and aperture, share an entry.
        String clave = String.format(Locale.ROOT,
                "%.8f|%.8f|%.6f|%.8f|%.6f",
                lat, lon, azimut, radioKm, apertura);

        // A null destination falls back to the controller's own cache.
        Map<String, List<GeoPosition>> cacheSeguro = cacheDestino == null ? cacheGeometrias : cacheDestino;
        List<GeoPosition> existente = cacheSeguro.get(clave);
        if (existente != null) {
            return existente;
        }

        // A null or empty builder result is cached as an empty list, so failing parameters are not
        // rebuilt on each call.
        List<GeoPosition> construida = builder.construirPoligono(lat, lon, azimut, radioKm, apertura);
        List<GeoPosition> compartida;
        if (construida == null || construida.isEmpty()) {
            compartida = Collections.emptyList();
        } else {
            compartida = Collections.unmodifiableList(new ArrayList<>(construida));
        }
        cacheSeguro.put(clave, compartida);
        return compartida;
    }

    /**
     * Clave única de Vista Previa:
     * mismo evento real + mismo contexto visual/color.
     */
    private String construirClaveUnica(ContextoEventoKMZ contexto, EventoCelda evento,
                                       double lat, double lon) {
        String idEvento;
        // Example keys: 42|ABO-7 for event 42 and color key ABO-7, or
        // SIN_ID|3|C1|-34.6|-58.4|GENERAL for an event without an id and without a color key.
        if (evento.getIdEvento() != null && evento.getIdEvento() > 0) {
            idEvento = String.valueOf(evento.getIdEvento());
        } else {
            idEvento = "SIN_ID|"
                    + (evento.getOrden() == null ? 0 : evento.getOrden()) + "|"
                    + safe(evento.getIdCelda()) + "|"
                    + lat + "|"
                    + lon;
        }
        String claveContexto = contexto == null ? "GENERAL" : contexto.getClaveColor();
        if (claveContexto == null || claveContexto.trim().isEmpty()) {
            claveContexto = "GENERAL";
        }
        return idEvento + "|" + claveContexto.trim();
    }

    /**
     * Recibe la configuración actualizada y recalcula los estilos.
     */
    public void aplicarConfiguracion(ConfiguracionExportacionKMZ configuracion) {
        if (configuracion != null) {
            // A null configuration keeps the last active one, yet styles are still recalculated
            // and the map refreshed.
            ultimaConfiguracion = configuracion.copiarConNombre("VISTA_PREVIA");
        }
        recalcularEstilos(true);
    }

    /**
     * Copia los colores actuales de Vista Previa a la configuración de destino
     * para los contextos indicados, de modo que el KMZ conserve los mismos colores.
     */
    public void aplicarColoresActualesA(ConfiguracionExportacionKMZ destino,
                                        Collection<ContextoEventoKMZ> contextos) {
        // Copies into the destination only keys with a non-blank current color, as custom entries;
        // keys without a color are left to the destination's own rules.
        if (destino == null) return;

        Set<String> claves = new LinkedHashSet<>();
        if (contextos != null) {
            for (ContextoEventoKMZ contexto : contextos) {
                if (contexto != null) {
                    claves.add(contexto.getClaveColor());
                }
            }
        }

        for (String clave : claves) {
            String color = coloresActualesKml.get(clave);
            String nombre = nombresColoresActuales.get(clave);
            if (color != null && !color.trim().isEmpty()) {
                destino.asignarColorPersonalizadoAbonado(clave, color, nombre);
            }
        }
    }

    /**
     * Recalcula los colores de TODOS los polígonos.
     *
     * Si la configuración activa es FIJO o POR_RADIO, esa regla gobierna Vista
     * Previa. En otro caso se usa el color personalizado, el color persistido
     * del abonado o la paleta, en ese orden.
     */
    private void recalcularEstilos(boolean refrescarMapa) {
        // Works directly on the live maps and polygons, unlike the session's styling pass, which
        // works on snapshots.
        ConfiguracionExportacionKMZ config = ultimaConfiguracion == null
                ? ConfiguracionExportacionKMZ.crearPorDefecto("VISTA_PREVIA")
                : ultimaConfiguracion;

        // The maps are cleared in place; agregarContextos and aplicarColoresActualesA read them
        // afterwards.
        coloresActualesKml.clear();
        nombresColoresActuales.clear();

        List<String> clavesAbonados = new ArrayList<>();
        Map<String, String> coloresPersistentesKml = new LinkedHashMap<>();
        for (PoligonoCoberturaVP p : poligonos) {
            if (p == null || p.isSinAsignar() || p.isContextoGeneral()) {
                continue;
            }
            String clave = p.getClaveContexto();
            if (!clavesAbonados.contains(clave)) {
                clavesAbonados.add(clave);
            }

            ContextoEventoKMZ contexto = p.getContextoEvento();
            String colorPersistente = contexto == null ? "" : contexto.getColorAbonado();
            String colorKmlPersistente = convertirRgbHexAKml(colorPersistente);
            if (!colorKmlPersistente.isEmpty()) {
                coloresPersistentesKml.putIfAbsent(clave, colorKmlPersistente);
            }
        }
        // Sorting makes palette slots depend on the set of keys, so removing a subscriber can move
        // the remaining keys to different palette colors unless they have custom or persisted
        // colors.
        clavesAbonados.sort(String.CASE_INSENSITIVE_ORDER);
        List<ConfiguracionExportacionKMZ.ColorAbonadoKMZ> paleta = ConfiguracionExportacionKMZ.obtenerPaletaColoresAbonados();
        for (int i = 0; i < clavesAbonados.size(); i++) {
            String clave = clavesAbonados.get(i);
            String personalizado = config.obtenerColorPersonalizadoAbonado(clave);
            String persistente = coloresPersistentesKml.get(clave);
            String color;

            if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO
                    && personalizado != null && !personalizado.trim().isEmpty()) {
                color = personalizado;
            } else if (persistente != null && !persistente.isEmpty()) {
                // Se respeta el color persistido para el abonado.
                color = persistente;
            } else {
                color = paleta.get(i % paleta.size()).getColorKml();
            }

            String nombre = config.obtenerNombreColorPersonalizadoAbonado(clave);
            if (nombre == null || nombre.trim().isEmpty()
                    || config.getModoColorKMZ() != ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO) {
                nombre = ConfiguracionExportacionKMZ.obtenerNombreColorKml(color);
            }

            coloresActualesKml.put(clave, color);
            nombresColoresActuales.put(clave, nombre);
        }

        // Fixed entries are put after the loop so they overwrite any subscriber key with the same
        // text.
        coloresActualesKml.put("SIN_ASIGNAR", COLOR_SIN_ASIGNAR);
        nombresColoresActuales.put("SIN_ASIGNAR", "Gris");
        coloresActualesKml.put("GENERAL", COLOR_GENERAL);
        nombresColoresActuales.put("GENERAL", "Azul (General)");

        // Each polygon gets its color, name and style again, including hidden and filtered ones.
        for (int i = 0; i < poligonos.size(); i++) {
            PoligonoCoberturaVP p = poligonos.get(i);
            String colorKml = resolverColorKml(p, config);
            String nombre = resolverNombreColor(p, config, colorKml);
            Color colorVisual = convertirKmlAColor(colorKml);

            p.setColorKml(colorKml);
            p.setNombreColor(nombre);
            p.setEstilo(EstiloPoligonoVP.desdeColor(colorVisual, config.getOpacidadPoligono()));
        }
        // The table is always notified; the map is rebuilt only on request, so callers that
        // rebuild it themselves pass false to avoid drawing twice.
        modeloTabla.notificarDatosCambiados();

        if (refrescarMapa) {
            refrescarMapaSegunVisibilidadEfectiva();
        }
    }

    /**
     * Convierte el color persistido del abonado (#RRGGBB tras normalizar)
     * al formato KML (aabbggrr), con alfa opaco.
     */
    private String convertirRgbHexAKml(String colorRgb) {
        // Example: #112233 becomes ff332211, with the bytes reversed and full opacity; an
        // unrecognized value normalizes to empty and yields an empty string.
        String rgb = Abonado.normalizarColorMapa(colorRgb);
        if (rgb.isEmpty()) return "";

        String rr = rgb.substring(1, 3);
        String gg = rgb.substring(3, 5);
        String bb = rgb.substring(5, 7);
        return "ff" + bb + gg + rr;
    }

    private String resolverColorKml(PoligonoCoberturaVP p, ConfiguracionExportacionKMZ config) {
        // Same rules as resolverColorKmlPreparado, but reads the live color map instead of a
        // snapshot.
        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.FIJO) {
            return config.getColorFijoKml();
        }

        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.POR_RADIO) {
            double radio = 0.001;
            ContextoEventoKMZ contexto = p.getContextoEvento();
            EventoCelda evento = contexto == null ? null : contexto.getEvento();
            Double valor = parseDouble(evento == null ? null : evento.getRadioCobertura());
            if (valor != null && valor > 0) {
                radio = config.isRadioEnKilometros() ? valor : valor / 1000.0;
            }
            return config.obtenerColorParaRadio(radio);
        }

        return coloresActualesKml.getOrDefault(p.getClaveContexto(),
                p.isSinAsignar() ? COLOR_SIN_ASIGNAR : COLOR_GENERAL);
    }

    private String resolverNombreColor(PoligonoCoberturaVP p,
                                       ConfiguracionExportacionKMZ config,
                                       String colorKml) {
        // Same rules as resolverNombreColorPreparado, reading the live name map.
        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.FIJO) {
            return config.getColorFijoNombre();
        }

        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.POR_RADIO) {
            return ConfiguracionExportacionKMZ.obtenerNombreColorKml(colorKml);
        }

        return nombresColoresActuales.getOrDefault(p.getClaveContexto(),
                ConfiguracionExportacionKMZ.obtenerNombreColorKml(colorKml));
    }

    /**
     * Convierte color KML aa bb gg rr a Color de Java.
     */
    private Color convertirKmlAColor(String colorKml) {
        // Anything other than eight hex digits is replaced by 800000ff, which traces to bb=00,
        // gg=00, rr=ff and so gives Color(255, 0, 0).
        String valor = colorKml == null ? "" : colorKml.trim().toLowerCase(Locale.ROOT);
        if (!valor.matches("[0-9a-f]{8}")) {
            valor = "800000ff";
        }

        // KML order is alpha, blue, green, red: ff332211 gives Color(17, 34, 51). Alpha is dropped
        // here, and opacity comes from the configuration when the style is built.
        int bb = Integer.parseInt(valor.substring(2, 4), 16);
        int gg = Integer.parseInt(valor.substring(4, 6), 16);
        int rr = Integer.parseInt(valor.substring(6, 8), 16);
        return new Color(rr, gg, bb);
    }

    /** Actualiza el conjunto de IDs seleccionados y resalta en el mapa. */
    public void refrescarSeleccionDesdeTablaMapa() {
        // The selected ids are rebuilt from the table, which is the authority for selection.
        idsSeleccionados.clear();
        for (PoligonoCoberturaVP p : getSeleccionados()) {
            idsSeleccionados.add(p.getId());
        }

        // If a selected row is not among the drawn representatives, the grouping collapsed it into
        // another row, so the map is rebuilt with the new selection; otherwise only the highlight
        // changes.
        boolean requiereActualizarRepresentante = false;
        for (String id : idsSeleccionados) {
            if (!idsRepresentacionesEnMapa.contains(id)) {
                requiereActualizarRepresentante = true;
                break;
            }
        }

        if (requiereActualizarRepresentante) {
            refrescarMapaSegunVisibilidadEfectiva();
        } else {
            mapaPanel.setPoligonosSeleccionados(idsSeleccionados);
        }
        notificarObservadorCambioEstado();
    }

    @Deprecated
    public void refrescarSeleccionDesdeLista() {
        // Kept as a plain alias of refrescarSeleccionDesdeTablaMapa.
        refrescarSeleccionDesdeTablaMapa();
    }

    /**
     * Selecciona en la tabla las filas correspondientes a un conjunto de eventos.
     *
     * La búsqueda se realiza por id_evento porque un mismo evento puede estar
     * representado por varias filas de abonados.
     */
    public void seleccionarPorIdsEventos(Collection<Integer> idsEventos) {
        // Null and non-positive ids are dropped, so rows without an event id can never be selected
        // this way.
        Set<Integer> ids = new LinkedHashSet<>();
        if (idsEventos != null) {
            for (Integer id : idsEventos) {
                if (id != null && id > 0) {
                    ids.add(id);
                }
            }
        }

        tablaMapa.clearSelection();

        // With nothing left to select, the selection is cleared directly instead of walking the
        // rows.
        if (ids.isEmpty()) {
            idsSeleccionados.clear();
            mapaPanel.setPoligonosSeleccionados(idsSeleccionados);
            notificarObservadorCambioEstado();
            return;
        }

        // Model rows filtered out of the view map to -1 and stay unselected, and every subscriber
        // row of a matching event is selected.
        for (int filaModelo = 0; filaModelo < poligonos.size(); filaModelo++) {
            Integer id = poligonos.get(filaModelo).getIdEvento();
            if (id == null || !ids.contains(id)) {
                continue;
            }

            int filaVista = tablaMapa.convertRowIndexToView(filaModelo);
            if (filaVista >= 0) {
                tablaMapa.addRowSelectionInterval(filaVista, filaVista);
            }
        }

        refrescarSeleccionDesdeTablaMapa();
    }

    /**
     * Limpia la selección de la tabla y deselecciona los polígonos en el mapa.
     */
    public void quitarSeleccion() {
        // Clearing the table alone would not reach the map, so the id set and the panel are
        // cleared explicitly.
        tablaMapa.clearSelection();
        idsSeleccionados.clear();
        mapaPanel.setPoligonosSeleccionados(idsSeleccionados);
        notificarObservadorCambioEstado();
    }

    /**
     * Botón Mostrar/Ocultar Todo.
     *
     * Regla:
     * - si existe al menos una fila manualmente habilitada, oculta todas;
     * - si todas ya están manualmente ocultas, vuelve a mostrar todas.
     *
     * Las exclusiones temporales no se eliminan, pero no se muestran hasta
     * liberar el filtro.
     */
    public void mostrarOcultarTodo() {
        // With nothing loaded there is nothing to switch.
        if (poligonos.isEmpty()) {
            return;
        }

        // For example, with 5 rows of which 4 are hidden, one visible row is enough to hide all 5;
        // only when all 5 are hidden does a click show them all.
        boolean hayHabilitadoManualmente = false;
        for (PoligonoCoberturaVP p : poligonos) {
            if (!idsOcultos.contains(p.getId())) {
                hayHabilitadoManualmente = true;
                break;
            }
        }

        if (hayHabilitadoManualmente) {
            for (PoligonoCoberturaVP p : poligonos) idsOcultos.add(p.getId());
        } else {
            idsOcultos.clear();
        }

        modeloTabla.notificarEstadoVisualCambiado();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioEstado();
    }

    /**
     * Alterna individualmente el estado oculto/visible de cada polígono
     * seleccionado en la tabla, sin impactar otros polígonos.
     */
    public void toggleOcultarMostrarSeleccionados() {
        List<PoligonoCoberturaVP> seleccionados = getSeleccionados();
        if (seleccionados.isEmpty()) {
            return;
        }

        // Each selected row flips on its own, so with a mixed selection the hidden rows appear and
        // the visible ones hide.
        for (PoligonoCoberturaVP p : seleccionados) {
            if (idsOcultos.contains(p.getId())) {
                idsOcultos.remove(p.getId());
            } else {
                idsOcultos.add(p.getId());
            }
        }
        modeloTabla.notificarEstadoVisualCambiado();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioEstado();
    }

    /**
     * Aplica exclusiones temporales por rango fecha/hora.
     *
     * Los polígonos excluidos permanecen en memoria y vuelven cuando se limpia
     * el filtro temporal o cuando un nuevo conjunto de visibles los incluye.
     */
    public void aplicarVisibilidadTemporal(Collection<String> idsVisiblesTemporalmente) {
        // Ids are trimmed, and blank ones are ignored.
        Set<String> permitidos = new LinkedHashSet<>();
        if (idsVisiblesTemporalmente != null) {
            for (String id : idsVisiblesTemporalmente) {
                if (id != null && !id.trim().isEmpty()) {
                    permitidos.add(id.trim());
                }
            }
        }

        // The set is cleared in place. A null argument leaves it empty, which removes the time
        // filter, while an empty collection excludes every row.
        idsFueraRangoTemporal.clear();

        if (idsVisiblesTemporalmente != null) {
            for (PoligonoCoberturaVP p : poligonos) {
                if (p != null && !permitidos.contains(p.getId())) {
                    idsFueraRangoTemporal.add(p.getId());
                }
            }
        }
        modeloTabla.notificarEstadoVisualCambiado();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioEstado();
    }

    /** Elimina los filtros temporales y devuelve la visualización base. */
    public void limpiarFiltroTemporal() {
        // Nothing is refreshed when no row was excluded.
        if (idsFueraRangoTemporal.isEmpty()) {
            return;
        }
        idsFueraRangoTemporal.clear();
        modeloTabla.notificarEstadoVisualCambiado();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioEstado();
    }

    /**
     * Reconstruye la capa visible del MapaPanel respetando la regla:
     * ocultos, fuera del filtro de abonados o fuera de rango no se dibujan.
     */
    private void refrescarMapaSegunVisibilidadEfectiva() {
        // The map is rebuilt from scratch on every call: the panel is cleared, the heat-map base
        // gets every visible row, and only the grouped representatives are drawn.
        List<PoligonoCoberturaVP> visibles = new ArrayList<>();
        for (PoligonoCoberturaVP p : poligonos) {
            if (estaVisibleEfectivamente(p)) {
                visibles.add(p);
            }
        }

        // Recording the representatives lets selection changes tell whether a plain highlight is
        // enough.
        List<PoligonoCoberturaVP> representantes
                = agrupadorRender.reducirParaRender(visibles, idsSeleccionados);
        idsRepresentacionesEnMapa.clear();
        for (PoligonoCoberturaVP p : representantes) {
            if (p != null) {
                idsRepresentacionesEnMapa.add(p.getId());
            }
        }

        mapaPanel.limpiar();
        mapaPanel.setBaseGeneralMapaCalor(visibles);
        mapaPanel.agregarPoligonos(representantes);
        mapaPanel.setPoligonosSeleccionados(idsSeleccionados);
    }

    // ================= Eliminación por contextos =================

    /** Elimina los polígonos actualmente seleccionados. */
    public void quitarSeleccionados() {
        // Removal leaves the table selection pointing at deleted rows, so the selection is cleared
        // afterwards.
        List<PoligonoCoberturaVP> seleccionados = getSeleccionados();
        if (seleccionados.isEmpty()) return;

        eliminarPoligonos(seleccionados);
        quitarSeleccion();
    }

    /**
     * Elimina contextos completos: toma las claves de contexto de las filas
     * seleccionadas y quita todas las filas/polígonos asociados, aunque estén
     * fuera de vista.
     */
    public int quitarContextosSeleccionados() {
        // Removes every row sharing a selected row's context key, including rows that are hidden
        // or outside the view.
        Set<String> claves = getClavesContextoSeleccionadas();
        return quitarContextos(claves);
    }

    /** Elimina un contexto puntual. */
    public int quitarContexto(String claveContexto) {
        return quitarContextos(Collections.singleton(claveContexto));
    }

    /** Elimina uno o varios contextos completos por su clave visual/color. */
    public int quitarContextos(Collection<String> clavesContexto) {
        // Keys are trimmed and blank keys dropped; with no key left, nothing is removed and 0 is
        // returned.
        Set<String> claves = new LinkedHashSet<>();
        if (clavesContexto != null) {
            for (String clave : clavesContexto) {
                if (clave != null && !clave.trim().isEmpty()) {
                    claves.add(clave.trim());
                }
            }
        }
        if (claves.isEmpty()) return 0;

        // The removal list is built first, so eliminarPoligonos does not change the polygon list
        // while it is being walked.
        List<PoligonoCoberturaVP> quitar = new ArrayList<>();
        for (PoligonoCoberturaVP p : poligonos) {
            if (claves.contains(p.getClaveContexto())) {
                quitar.add(p);
            }
        }

        eliminarPoligonos(quitar);
        quitarSeleccion();
        return quitar.size();
    }

    // ================= Borrado masivo rápido =================

    /**
     * Limpia todo el módulo en el hilo de interfaz.
     *
     * Vacía la lista, los índices y los estados, y dispara una sola
     * actualización del modelo y del mapa al final.
     */
    public void quitarTodo() {
        // Called from another thread, the method re-runs itself on the event thread and waits; a
        // failure there is wrapped in a RuntimeException.
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(this::quitarTodo);
            } catch (Exception ex) {
                throw new RuntimeException(
                        "No se pudo limpiar Vista Previa en el hilo de interfaz.", ex);
            }
            return;
        }

        // A failure while clearing the table selection is ignored, so the data below is cleared
        // regardless.
        try {
            tablaMapa.clearSelection();
        } catch (Exception ignored) {
        }

        // Everything is cleared in place, so the table model keeps the same objects. The
        // subscriber filter settings are kept, so rows added later are filtered as before.
        poligonos.clear();
        porClaveUnica.clear();
        cacheGeometrias.clear();
        idsRepresentacionesEnMapa.clear();
        idsOcultos.clear();
        idsFueraRangoTemporal.clear();
        idsFueraFiltroAbonado.clear();
        idsSeleccionados.clear();
        coloresActualesKml.clear();
        nombresColoresActuales.clear();

        // The table and map are updated once, after every collection is empty.
        modeloTabla.notificarDatosCambiados();
        mapaPanel.limpiar();

        notificarObservadorCambioModelo();
        notificarObservadorCambioEstado();
    }

    /** Elimina un polígono por identificador interno de Vista Previa. */
    public void eliminarPorId(String id) {
        // Only the first polygon with this id is removed, and a blank id does nothing.
        if (id == null || id.trim().isEmpty()) return;
        for (PoligonoCoberturaVP p : new ArrayList<>(poligonos)) {
            if (id.equals(p.getId())) {
                eliminarPoligonos(Collections.singletonList(p));
                return;
            }
        }
    }

    private void eliminarPoligonos(Collection<PoligonoCoberturaVP> quitar) {
        if (quitar == null || quitar.isEmpty()) return;

        // The removal list is walked as a copy, so the loop stays valid even if the caller passes
        // a live collection.
        List<String> idsMapa = new ArrayList<>();
        for (PoligonoCoberturaVP p : new ArrayList<>(quitar)) {
            if (p == null) continue;
            poligonos.remove(p);
            porClaveUnica.remove(p.getClaveUnica());
            idsOcultos.remove(p.getId());
            idsFueraRangoTemporal.remove(p.getId());
            idsFueraFiltroAbonado.remove(p.getId());
            idsSeleccionados.remove(p.getId());
            idsMapa.add(p.getId());
        }

        // The removed ids are taken off the panel first. Then styles are recomputed, since palette
        // slots may shift, and the map is rebuilt once.
        mapaPanel.quitarPoligonos(idsMapa);
        recalcularEstilos(false);
        modeloTabla.notificarDatosCambiados();
        refrescarMapaSegunVisibilidadEfectiva();
        notificarObservadorCambioModelo();
        notificarObservadorCambioEstado();
    }


    private void notificarObservadorCambioEstado() {
        if (observadorCambioEstado == null) {
            return;
        }

        // On the event thread the observer runs at once; otherwise it is queued, so it always
        // executes on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            observadorCambioEstado.run();
        } else {
            SwingUtilities.invokeLater(observadorCambioEstado);
        }
    }

    private void notificarObservadorCambioModelo() {
        if (observadorCambioModelo == null) {
            return;
        }

        // Same dispatch rule as the state observer.
        if (SwingUtilities.isEventDispatchThread()) {
            observadorCambioModelo.run();
        } else {
            SwingUtilities.invokeLater(observadorCambioModelo);
        }
    }

    // ================= Utilidades útiles para UI/integraciones =================

    public PoligonoBuilder getBuilder() { return builder; }

    private List<ContextoEventoKMZ> extraerContextos(Collection<PoligonoCoberturaVP> origen,
                                                     boolean incluirNulos) {
        // With incluirNulos false, polygons without a context add nothing; a null source gives an
        // empty list.
        List<ContextoEventoKMZ> salida = new ArrayList<>();
        if (origen == null) return salida;
        for (PoligonoCoberturaVP p : origen) {
            ContextoEventoKMZ contexto = p == null ? null : p.getContextoEvento();
            if (contexto == null && !incluirNulos) continue;
            salida.add(contexto);
        }
        return salida;
    }

    /**
     * Missing settings mean meters, while an error while loading them means km.
     */
    private boolean isRadioEnKilometrosSafe() {
        try {
            AjustesUsuario ajustes = AjustesManager.cargar();
            return ajustes != null && ajustes.isRadioEnKilometros();
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * A comma decimal separator becomes a dot, so "12,5" parses as 12.5. Empty or unparsable text
     * returns null instead of throwing.
     */
    private Double parseDouble(String valor) {
        try {
            if (valor == null || valor.trim().isEmpty()) return null;
            return Double.parseDouble(valor.trim().replace(',', '.'));
        } catch (Exception ex) {
            return null;
        }
    }

    private String safe(String valor) {
        // Null becomes an empty string and other values are trimmed, so callers can test isEmpty
        // directly.
        return valor == null ? "" : valor.trim();
    }

    /**
     * Uses the trimmed message, or the simple class name when the message is empty, so a detail
     * line always has text.
     */
    private String detalle(Exception ex) {
        if (ex == null) return "Error no identificado.";
        String mensaje = ex.getMessage();
        return mensaje == null || mensaje.trim().isEmpty() ? ex.getClass().getSimpleName() : mensaje.trim();
    }

    /**
     * Resultado detallado de una sincronización cartográfica que reemplaza el
     * contenido de Vista Previa.
     */
    public static final class ResultadoSincronizacionMapa {

        /**
         * Filled by the session: representacionesGraficadas grows per batch, while the event
         * totals are set during preparation from the session's key sets.
         */
        private int eventosProcesados;
        private int eventosGraficados;
        private int eventosNoGraficados;
        private int advertencias;
        private int representacionesGraficadas;
        private final List<String> detallesNoGraficados = new ArrayList<>();
        private final List<String> detallesAdvertencias = new ArrayList<>();

        public int getEventosProcesados() {
            return eventosProcesados;
        }

        public int getEventosGraficados() {
            return eventosGraficados;
        }

        public int getEventosNoGraficados() {
            return eventosNoGraficados;
        }

        public int getAdvertencias() {
            return advertencias;
        }

        public int getRepresentacionesGraficadas() {
            return representacionesGraficadas;
        }

        public List<String> getDetallesNoGraficados() {
            // Read-only views over the live lists, so they reflect later additions made by the
            // same session.
            return Collections.unmodifiableList(detallesNoGraficados);
        }

        public List<String> getDetallesAdvertencias() {
            return Collections.unmodifiableList(detallesAdvertencias);
        }

        public boolean tieneIncidencias() {
            // Counts incidents per event; detail lines alone do not make this true.
            return eventosNoGraficados > 0 || advertencias > 0;
        }

        public String construirResumen() {
            // Event totals come first and the polygon count last; with several subscribers per
            // event the last figure can exceed the graphed events.
            return "Eventos procesados: " + eventosProcesados + "\n"
                    + "Graficados: " + eventosGraficados + "\n"
                    + "No graficados: " + eventosNoGraficados + "\n"
                    + "Con advertencias: " + advertencias + "\n"
                    + "Representaciones cartográficas: " + representacionesGraficadas;
        }

        public String construirInformeCompleto() {
            // Each detail line is preceded by a blank line, and a section heading appears only
            // when its list has entries.
            StringBuilder sb = new StringBuilder();
            sb.append(construirResumen());
            if (!detallesNoGraficados.isEmpty()) {
                sb.append("\n\nNO GRAFICADOS:");
                for (String detalle : detallesNoGraficados) {
                    sb.append("\n\n- ").append(detalle);
                }
            }
            if (!detallesAdvertencias.isEmpty()) {
                sb.append("\n\nGRAFICADOS CON ADVERTENCIAS:");
                for (String detalle : detallesAdvertencias) {
                    sb.append("\n\n- ").append(detalle);
                }
            }
            return sb.toString();
        }
    }

    /** Resultado de una operación acumulativa hacia el Módulo Mapa. */
    public static final class ResultadoAlta {
        /**
         * Each entry counts in exactly one of the first three counters; advertencias is a subset
         * of agregados.
         */
        private int agregados;
        private int duplicados;
        private int invalidos;
        private int advertencias;
        private final List<String> detalles = new ArrayList<>();
        private final List<String> detallesAdvertencias = new ArrayList<>();

        public int getAgregados() {
            return agregados;
        }

        public int getDuplicados() {
            return duplicados;
        }

        public int getInvalidos() {
            return invalidos;
        }

        public int getAdvertencias() {
            return advertencias;
        }

        public List<String> getDetalles() {
            return Collections.unmodifiableList(detalles);
        }

        public List<String> getDetallesAdvertencias() {
            return Collections.unmodifiableList(detallesAdvertencias);
        }

        public int getProcesados() {
            // The sum equals the number of contexts received, since each counts in exactly one
            // bucket.
            return agregados + duplicados + invalidos;
        }

        public boolean tieneObservaciones() {
            // True for any duplicate, invalid entry or warning, whether seen through the counters
            // or the detail lists.
            return duplicados > 0
                    || invalidos > 0
                    || advertencias > 0
                    || !detalles.isEmpty()
                    || !detallesAdvertencias.isEmpty();
        }

        public int getNoAgregados() {
            return duplicados + invalidos;
        }

        public String construirResumen() {
            // Warnings are shown as a sub-item of the added rows, and duplicates and invalid
            // entries as the two parts of the rows not added.
            StringBuilder sb = new StringBuilder();
            sb.append("Procesados: ").append(getProcesados()).append("\n");
            sb.append("Agregados al Mapa: ").append(agregados).append("\n");
            sb.append("  - Con advertencias: ").append(advertencias).append("\n");
            sb.append("No agregados: ").append(getNoAgregados()).append("\n");
            sb.append("  - Ya existentes: ").append(duplicados).append("\n");
            sb.append("  - Inválidos / omitidos: ").append(invalidos);
            return sb.toString();
        }

        public String construirInformeCompleto() {
            // Lists the rows not added, then the rows added with warnings, then a closing line
            // when no details exist.
            StringBuilder sb = new StringBuilder();
            sb.append(construirResumen());
            if (!detalles.isEmpty()) {
                sb.append("\n\nDETALLE DE ELEMENTOS NO AGREGADOS:");
                for (String detalle : detalles) {
                    sb.append("\n\n- ").append(detalle);
                }
            }
            if (!detallesAdvertencias.isEmpty()) {
                sb.append("\n\nELEMENTOS AGREGADOS CON ADVERTENCIAS:");
                for (String detalle : detallesAdvertencias) {
                    sb.append("\n\n- ").append(detalle);
                }
            }
            // This note is added only when both detail lists are empty, so it appears only for a
            // clean run.
            if (detalles.isEmpty() && detallesAdvertencias.isEmpty()) {
                sb.append("\n\nTodos los elementos procesados fueron admitidos por el Módulo Mapa sin observaciones.");
            }
            return sb.toString();
        }
    }
}
