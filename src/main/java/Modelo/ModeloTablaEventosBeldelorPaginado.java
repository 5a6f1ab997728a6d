/*
 * Serves a Swing table from SQLite one page of 1000 rows at a time, keeping up to eight recently
 * used pages in an access-ordered cache. When a cell's page is missing, getValueAt returns an
 * empty string and queues that page on a single daemon thread. Once loaded, and only if the filter
 * generation has not changed meanwhile, the page is cached and its rows are repainted on the event
 * thread. Callers count matches with a contar method and pass that count to an aplicar method,
 * which sets one filter (advanced, exact Ord. or text), clears the others, empties the cache and
 * fires a data change. The scope picks the DAO query family for every count, page, id listing and
 * Ord. lookup, and row edits are refused while paging is on.
 */
package Modelo;

import DAO.EventoCeldaPaginadoDAO;

import Modelo.Busqueda.SolicitudBusquedaAvanzada;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Adaptador de {@link javax.swing.table.TableModel} para presentar grandes volúmenes
 * mediante paginado real contra SQLite.
 * <p>
 * La tabla sólo mantiene en memoria las páginas visitadas recientemente. Las páginas se
 * cargan en un hilo auxiliar para que la lectura SQLite no bloquee la interfaz mientras
 * se desplaza la barra de la tabla.
 * </p>
 */
public final class ModeloTablaEventosBeldelorPaginado extends ModeloTablaEventosBeldelor {
    private static final long serialVersionUID = 1L;
    /**
     * Rows per page. Row r lives in page r / 1000 at index r % 1000, so row 2345 is index 345 of
     * page 2, fetched with offset 2000.
     */
    private static final int TAMANO_PAGINA = 1000;
    /**
     * Upper bound on cached pages; with 1000 rows each, at most 8000 events are held at once.
     */
    private static final int MAX_PAGINAS_CACHE = 8;
    private static final Logger LOGGER = Logger.getLogger(ModeloTablaEventosBeldelorPaginado.class.getName());

    /**
     * Transient, so after deserialization this field and the two below come back null; the
     * asegurar methods rebuild them on demand.
     */
    private transient EventoCeldaPaginadoDAO dao;
    private transient ExecutorService cargadorPaginas;
    /**
     * Page numbers already queued or loading, used to drop repeat requests while a page is in
     * flight. The event thread adds to it and the loader thread removes from it.
     */
    private transient Set<Integer> paginasEnCarga;
    /**
     * Incremented under the cachePaginas lock whenever the filter cache is cleared; a page loaded
     * under an earlier value is not stored.
     */
    private transient volatile int generacionFiltro;
    /**
     * Rows the table reports: the filtered match count while a filter is set, otherwise equal to
     * totalFilasDataset.
     */
    private int totalFilas;
    /**
     * Row count of the whole scope without filters; quitarFiltroBusquedaPaginada restores
     * totalFilas from it.
     */
    private int totalFilasDataset;
    private boolean paginadoActivo;
    /**
     * An empty string means no text filter. The aplicar methods leave at most one of this,
     * ordenFiltroExacto and filtroBusquedaAvanzada set, and loads check them in the order
     * advanced, exact Ord., text.
     */
    private String textoFiltroBusqueda = "";
    private int columnaFiltroBusqueda = -1;
    private boolean filtroTodasColumnas;
    private Integer ordenFiltroExacto;
    private SolicitudBusquedaAvanzada filtroBusquedaAvanzada;
    private final Alcance alcance;
    private final long idAbonado;
    /**
     * Access-ordered map (third constructor argument true), so even get() reorders entries. Every
     * access is therefore made while holding this map's lock, which the loader thread also takes
     * when it stores a page.
     */
    private final Map<Integer, List<EventoCelda>> cachePaginas = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, List<EventoCelda>> eldest) {
            // Once a ninth page is inserted, this evicts the least recently accessed one, keeping
            // the cache at MAX_PAGINAS_CACHE entries.
            return size() > MAX_PAGINAS_CACHE;
        }
    };

    /**
     * Selects the DAO query family: all events, unassigned ones, or those of idAbonado.
     */
    public enum Alcance {
        GENERAL,
        SIN_ASIGNAR,
        ABONADO
    }

    public ModeloTablaEventosBeldelorPaginado(Object[] encabezados, long totalFilas) {
        // GENERAL does not use idAbonado, so 0 passes the check below.
        this(encabezados, totalFilas, Alcance.GENERAL, 0L);
    }

    public ModeloTablaEventosBeldelorPaginado(Object[] encabezados,
                                             long totalFilas,
                                             Alcance alcance,
                                             long idAbonado) {
        // Until paginadoActivo is set below, it is false and totalFilas is 0. Any override reached
        // from the parent constructor therefore takes the parent's non-paged path.
        super(encabezados);
        this.dao = new EventoCeldaPaginadoDAO();
        // Clamps the long count into int range: a negative value becomes 0, and 3,000,000,000
        // becomes Integer.MAX_VALUE.
        this.totalFilas = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, totalFilas));
        this.totalFilasDataset = this.totalFilas;
        // A null scope falls back to GENERAL before the ABONADO check runs.
        this.alcance = alcance == null ? Alcance.GENERAL : alcance;
        this.idAbonado = idAbonado;
        if (this.alcance == Alcance.ABONADO && idAbonado <= 0L) {
            throw new IllegalArgumentException("La vista ABONADO requiere un id válido.");
        }
        this.paginadoActivo = true;
        // Creates the DAO, the in-flight set and the loader thread now, so they exist before the
        // table first asks for values.
        asegurarInfraestructuraCarga();
    }

    public boolean isPaginadoActivo() {
        return paginadoActivo;
    }

    public long getTotalFilasDataset() {
        return totalFilasDataset;
    }

    public boolean tieneFiltroBusquedaPaginada() {
        // Text counts as a filter only when non-empty. Because aplicarFiltroBusquedaPaginada trims
        // it, a blank search leaves this false even though totalFilas was set from its count.
        return filtroBusquedaAvanzada != null
                || ordenFiltroExacto != null
                || (textoFiltroBusqueda != null && !textoFiltroBusqueda.isEmpty());
    }

    /**
     * Cuenta las coincidencias de una búsqueda en SQLite sin modificar el filtro visible.
     */
    public long contarCoincidenciasBusqueda(String texto, int columna, boolean todas) {
        // Changes no state and ignores the active filter; the count it returns is what
        // aplicarFiltroBusquedaPaginada expects as coincidencias.
        asegurarDao();
        switch (alcance) {
            case SIN_ASIGNAR:
                return dao.contarBusquedaSinAsignar(texto, columna, todas);
            case ABONADO:
                return dao.contarBusquedaPorAbonado(idAbonado, texto, columna, todas);
            case GENERAL:
            default:
                return dao.contarBusqueda(texto, columna, todas);
        }
    }

    /**
     * Cuenta la coincidencia exacta de Ord. contra SQLite sin depender de páginas cargadas.
     */
    public long contarCoincidenciasOrdenExacto(int orden) {
        // Same pattern for one Ord. value; the result feeds aplicarFiltroOrdenExactoPaginado.
        asegurarDao();
        switch (alcance) {
            case SIN_ASIGNAR:
                return dao.contarOrdenExactoSinAsignar(orden);
            case ABONADO:
                return dao.contarOrdenExactoPorAbonado(idAbonado, orden);
            case GENERAL:
            default:
                return dao.contarOrdenExacto(orden);
        }
    }

    /**
     * Cuenta las coincidencias de la búsqueda avanzada directamente contra SQLite. El
     * filtro se aplica sobre todo el alcance de la vista paginada, no sobre páginas cacheadas.
     */
    public long contarCoincidenciasBusquedaAvanzada(SolicitudBusquedaAvanzada solicitud) {
        // The result is the coincidencias argument of aplicarFiltroBusquedaAvanzadaPaginada.
        asegurarDao();
        switch (alcance) {
            case SIN_ASIGNAR:
                return dao.contarBusquedaAvanzadaSinAsignar(solicitud);
            case ABONADO:
                return dao.contarBusquedaAvanzadaPorAbonado(idAbonado, solicitud);
            case GENERAL:
            default:
                return dao.contarBusquedaAvanzada(solicitud);
        }
    }

    /** Aplica la búsqueda avanzada ya contada sin recuperar eventos completos en memoria. */
    public void aplicarFiltroBusquedaAvanzadaPaginada(SolicitudBusquedaAvanzada solicitud,
                                                      long coincidencias) {
        // A null request is rejected because a null filtroBusquedaAvanzada means no advanced
        // filter, and loads would then fall through to the other filters.
        if (solicitud == null) {
            throw new IllegalArgumentException("La solicitud de búsqueda avanzada no puede ser nula.");
        }
        // The other filter fields are cleared so that loads and id listings see a single active
        // filter.
        this.filtroBusquedaAvanzada = solicitud;
        this.textoFiltroBusqueda = "";
        this.columnaFiltroBusqueda = -1;
        this.filtroTodasColumnas = false;
        this.ordenFiltroExacto = null;
        // The given count becomes the row count as is, clamped as in the constructor; it is not
        // checked against SQLite here.
        this.totalFilas = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, coincidencias));
        // Must run after every field is set. It empties the cache and makes the table re-read the
        // row count and the cells under the new filter.
        limpiarCacheYNotificar();
    }

    /**
     * Aplica el resultado de una búsqueda ya contada en SQLite sin recuperar su conjunto completo
     * a la memoria de la aplicación. El contador informado por la base se convierte en el total
     * navegable por los controles de paginado.
     */
    public void aplicarFiltroBusquedaPaginada(String texto,
                                              int columna,
                                              boolean todas,
                                              long coincidencias) {
        this.filtroBusquedaAvanzada = null;
        // Null becomes an empty string and the text is trimmed, so "  abc " is stored as "abc".
        this.textoFiltroBusqueda = texto == null ? "" : texto.trim();
        // columna and todas go unchanged to the DAO page and id queries.
        this.columnaFiltroBusqueda = columna;
        this.filtroTodasColumnas = todas;
        this.ordenFiltroExacto = null;
        this.totalFilas = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, coincidencias));
        limpiarCacheYNotificar();
    }

    /**
     * Aplica una coincidencia exacta de Ord. ya contada en SQLite y ajusta el total navegable
     * al valor obtenido.
     */
    public void aplicarFiltroOrdenExactoPaginado(int orden, long coincidencias) {
        // Zero and negative values are rejected; a non-null ordenFiltroExacto is what marks this
        // filter active.
        if (orden <= 0) {
            throw new IllegalArgumentException("Ord. debe ser mayor que cero.");
        }
        this.filtroBusquedaAvanzada = null;
        this.textoFiltroBusqueda = "";
        this.columnaFiltroBusqueda = -1;
        this.filtroTodasColumnas = false;
        this.ordenFiltroExacto = orden;
        this.totalFilas = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, coincidencias));
        limpiarCacheYNotificar();
    }

    public void quitarFiltroBusquedaPaginada() {
        this.filtroBusquedaAvanzada = null;
        this.textoFiltroBusqueda = "";
        this.columnaFiltroBusqueda = -1;
        this.filtroTodasColumnas = false;
        this.ordenFiltroExacto = null;
        // Restores the unfiltered scope size recorded by the constructor or by setRowCount.
        this.totalFilas = totalFilasDataset;
        limpiarCacheYNotificar();
    }

    private void limpiarCacheYNotificar() {
        synchronized (cachePaginas) {
            // The generation is bumped under the same lock the loader uses to store pages. A load
            // started under the previous filter then discards its result instead of caching rows
            // from the old query.
            generacionFiltro++;
            cachePaginas.clear();
        }
        // Forgets in-flight page numbers so the same page can be requested again at once under the
        // new filter. A task still running only removes its own number, in its finally block.
        asegurarPaginasEnCarga().clear();
        // Makes the JTable re-read getRowCount and the visible cells, which queues loads for the
        // new pages.
        fireTableDataChanged();
    }

    public Alcance getAlcance() {
        return alcance;
    }

    public long getIdAbonadoPaginado() {
        return idAbonado;
    }

    /**
     * Resuelve el índice de fila del modelo a partir de su valor Ord. En modo paginado la
     * búsqueda se delega a una consulta del DAO.
     */
    public Integer buscarFilaModeloPorOrden(int orden) {
        // Ord. values below 1 are rejected before either path runs.
        if (orden <= 0) {
            throw new IllegalArgumentException("Ord. debe ser un entero mayor que cero.");
        }

        if (!paginadoActivo) {
            // The non-paged path scans column 0 of the in-memory rows as text. The first row whose
            // trimmed number equals orden wins, so " 42 " matches 42.
            for (int fila = 0; fila < super.getRowCount(); fila++) {
                Object valor = super.getValueAt(fila, 0);
                if (valor == null) {
                    continue;
                }
                try {
                    if (Integer.parseInt(valor.toString().trim()) == orden) {
                        return fila;
                    }
                } catch (NumberFormatException ignorada) {
                    // Se mantiene la búsqueda con las filas que sí contienen un valor numérico.
                }
            }
            // No row matched, or every value was null or non-numeric.
            return null;
        }

        // The paged path asks the DAO for the row index, passing only the scope and orden, not the
        // active search filter.
        asegurarDao();
        switch (alcance) {
            case SIN_ASIGNAR:
                return dao.buscarIndiceFilaPorOrdenSinAsignar(orden);
            case ABONADO:
                return dao.buscarIndiceFilaPorOrdenPorAbonado(idAbonado, orden);
            case GENERAL:
            default:
                return dao.buscarIndiceFilaPorOrden(orden);
        }
    }

    /**
     * Descarta las páginas cargadas para obligar a leer nuevamente los datos vigentes de SQLite.
     */
    public void invalidarCache() {
        // Filters and totalFilas stay as they are; only page contents are fetched again after the
        // data-changed event.
        synchronized (cachePaginas) {
            cachePaginas.clear();
        }
        asegurarPaginasEnCarga().clear();
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        // In paged mode the count comes from the stored total, not from loaded rows, so the scroll
        // bar spans the whole result before any page arrives.
        return paginadoActivo ? totalFilas : super.getRowCount();
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (!paginadoActivo) {
            return super.getValueAt(row, column);
        }

        // Null is returned both for out-of-range rows and for pages not yet in memory; the latter
        // also queues a load.
        EventoCelda evento = obtenerEvento(row);
        if (evento == null) {
            // Cells of a page that is loading show as empty until the loader fires
            // fireTableRowsUpdated for that page's rows.
            return "";
        }

        // Columns 0 to 16 map to event fields. Any other index gives an empty string, and null
        // field values become empty strings via valor.
        switch (column) {
            case 0: return valor(evento.getOrden());
            case 1: return valor(evento.getIdCelda());
            case 2: return valor(evento.getCalle());
            case 3: return valor(evento.getNro());
            case 4: return valor(evento.getLocalidad());
            case 5: return valor(evento.getProvincia());
            case 6: return valor(evento.getLatitud());
            case 7: return valor(evento.getLongitud());
            case 8: return valor(evento.getAzimut());
            case 9: return valor(evento.getRadioCobertura());
            case 10: return valor(evento.getApertura());
            case 11: return valor(evento.getEmpresa());
            case 12: return valor(evento.getExpediente());
            case 13: return valor(evento.getOrigen());
            case 14: return valor(evento.getDestino());
            case 15: return valor(evento.getInicio());
            case 16: return valor(evento.getFin());
            default: return "";
        }
    }

    @Override
    public Integer obtenerIdEventoEnFilaModelo(int filaModelo) {
        if (!paginadoActivo) {
            return super.obtenerIdEventoEnFilaModelo(filaModelo);
        }
        // Returns null while the row's page is loading, so a valid row can yield null until its
        // page is cached.
        EventoCelda evento = obtenerEvento(filaModelo);
        return evento == null ? null : evento.getIdEvento();
    }

    /**
     * Resuelve varios eventos sin cargar el dataset completo y sin ejecutar una consulta por
     * cada fila. Las filas seleccionadas se agrupan por página, cada página se obtiene una sola
     * vez, se reordena según la selección visual y se eliminan identificadores duplicados.
     */
    public List<Integer> resolverIdsEventosEnFilasModelo(int[] filasModelo) {
        // A null or empty selection gives an immutable empty list.
        if (filasModelo == null || filasModelo.length == 0) {
            return Collections.emptyList();
        }

        if (!paginadoActivo) {
            // In memory, ids are read row by row; a null or non-positive id aborts the whole call.
            LinkedHashSet<Integer> ids = new LinkedHashSet<>();
            for (int filaModelo : filasModelo) {
                Integer id = super.obtenerIdEventoEnFilaModelo(filaModelo);
                if (id == null || id <= 0) {
                    throw new IllegalStateException("Una fila seleccionada no posee un id_evento válido.");
                }
                ids.add(id);
            }
            return new ArrayList<>(ids);
        }

        // First pass: checks every row against totalFilas and fetches each distinct page once. For
        // example, rows 5, 1200 and 7 need pages 0 and 1, so only two lookups run.
        LinkedHashMap<Integer, List<Integer>> idsPorPagina = new LinkedHashMap<>();
        for (int filaModelo : filasModelo) {
            // Rows outside 0 to totalFilas - 1 are rejected before any more pages are fetched.
            if (filaModelo < 0 || filaModelo >= totalFilas) {
                throw new IllegalStateException("Una fila seleccionada ya no existe en el dataset.");
            }
            int numeroPagina = filaModelo / TAMANO_PAGINA;
            if (!idsPorPagina.containsKey(numeroPagina)) {
                // Ids come from the cache if the page is loaded, otherwise from an id-only query,
                // so no full events are loaded here.
                idsPorPagina.put(numeroPagina, obtenerIdsPaginaParaAccion(numeroPagina));
            }
        }

        // Second pass keeps the selection order and drops repeated ids. With rows 5, 1200 and 7,
        // the result is the ids at page 0 index 5, page 1 index 200 and page 0 index 7.
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (int filaModelo : filasModelo) {
            int numeroPagina = filaModelo / TAMANO_PAGINA;
            int indicePagina = filaModelo % TAMANO_PAGINA;
            List<Integer> idsPagina = idsPorPagina.get(numeroPagina);
            // If a page comes back shorter than the row's index, the call ends with an exception
            // instead of skipping that row.
            if (idsPagina == null || indicePagina >= idsPagina.size()) {
                throw new IllegalStateException("No se pudo resolver el id_evento de una fila seleccionada.");
            }
            Integer id = idsPagina.get(indicePagina);
            if (id == null || id <= 0) {
                throw new IllegalStateException("Una fila seleccionada no posee un id_evento válido.");
            }
            ids.add(id);
        }
        return new ArrayList<>(ids);
    }

    @Override
    public String obtenerModoOperacionEnFilaModelo(int filaModelo) {
        if (!paginadoActivo) {
            return super.obtenerModoOperacionEnFilaModelo(filaModelo);
        }
        EventoCelda evento = obtenerEvento(filaModelo);
        // Gives an empty string both while the page loads and when the event has no mode.
        return evento == null || evento.getModoOperacion() == null ? "" : evento.getModoOperacion();
    }

    @Override
    public List<Integer> obtenerIdsEventos() {
        if (!paginadoActivo) {
            return super.obtenerIdsEventos();
        }
        // Ids cover the whole active filter, not just cached pages, and are returned as an
        // unmodifiable copy.
        asegurarDao();
        final List<Integer> ids;
        if (filtroBusquedaAvanzada != null) {
            switch (alcance) {
                case SIN_ASIGNAR:
                    ids = dao.listarIdsBusquedaAvanzadaSinAsignar(filtroBusquedaAvanzada);
                    break;
                case ABONADO:
                    ids = dao.listarIdsBusquedaAvanzadaPorAbonado(
                            idAbonado,
                            filtroBusquedaAvanzada);
                    break;
                case GENERAL:
                default:
                    ids = dao.listarIdsBusquedaAvanzada(filtroBusquedaAvanzada);
                    break;
            }
            return Collections.unmodifiableList(new ArrayList<>(ids));
        } else if (ordenFiltroExacto != null) {
            // Exact Ord. ids are gathered page by page through obtenerIdsPaginaParaAccion. With
            // totalFilas 2500, pages 0, 1 and 2 are read at offsets 0, 1000 and 2000.
            int cantidad = totalFilas;
            List<Integer> acumulados = new ArrayList<>(cantidad);
            for (int offset = 0; offset < cantidad; offset += TAMANO_PAGINA) {
                acumulados.addAll(obtenerIdsPaginaParaAccion(offset / TAMANO_PAGINA));
            }
            return Collections.unmodifiableList(acumulados);
        } else if (textoFiltroBusqueda != null && !textoFiltroBusqueda.isEmpty()) {
            switch (alcance) {
                case SIN_ASIGNAR:
                    ids = dao.listarIdsBusquedaSinAsignar(
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas);
                    break;
                case ABONADO:
                    ids = dao.listarIdsBusquedaPorAbonado(
                            idAbonado,
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas);
                    break;
                case GENERAL:
                default:
                    ids = dao.listarIdsBusqueda(
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas);
                    break;
            }
            return Collections.unmodifiableList(new ArrayList<>(ids));
        } else {
            switch (alcance) {
                case SIN_ASIGNAR:
                    ids = dao.listarIdsSinAsignar();
                    break;
                case ABONADO:
                    ids = dao.listarIdsPorAbonado(idAbonado);
                    break;
                case GENERAL:
                default:
                    ids = dao.listarIdsTodos();
                    break;
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(ids));
    }

    @Override
    public void limpiarFilas() {
        if (!paginadoActivo) {
            super.limpiarFilas();
            return;
        }
        // A paged clear zeroes both totals and every filter; a later setRowCount supplies a new
        // scope size.
        this.totalFilas = 0;
        this.totalFilasDataset = 0;
        this.filtroBusquedaAvanzada = null;
        this.textoFiltroBusqueda = "";
        this.columnaFiltroBusqueda = -1;
        this.filtroTodasColumnas = false;
        this.ordenFiltroExacto = null;
        limpiarCacheYNotificar();
    }

    @Override
    public void setRowCount(int rowCount) {
        if (!paginadoActivo) {
            super.setRowCount(rowCount);
            return;
        }
        // The argument becomes the new unfiltered size, with negatives turned into 0, and any
        // filter is dropped so the table shows the whole scope.
        this.totalFilasDataset = Math.max(0, rowCount);
        this.filtroBusquedaAvanzada = null;
        this.textoFiltroBusqueda = "";
        this.columnaFiltroBusqueda = -1;
        this.filtroTodasColumnas = false;
        this.ordenFiltroExacto = null;
        this.totalFilas = totalFilasDataset;
        limpiarCacheYNotificar();
    }

    @Override
    public void agregarFilaConId(Integer idEvento, Object[] valoresVisibles) {
        if (!paginadoActivo) {
            super.agregarFilaConId(idEvento, valoresVisibles);
            return;
        }
        // Adding rows is refused in paged mode because rows come only from SQLite pages.
        throw operacionNoSoportada();
    }

    @Override
    public void agregarFilaConIdYModo(Integer idEvento, String modoOperacion, Object[] valoresVisibles) {
        if (!paginadoActivo) {
            super.agregarFilaConIdYModo(idEvento, modoOperacion, valoresVisibles);
            return;
        }
        throw operacionNoSoportada();
    }

    @Override
    public void insertRow(int row, Vector<?> rowData) {
        if (!paginadoActivo) {
            super.insertRow(row, rowData);
            return;
        }
        throw operacionNoSoportada();
    }

    @Override
    public void removeRow(int row) {
        if (!paginadoActivo) {
            super.removeRow(row);
            return;
        }
        throw operacionNoSoportada();
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        if (!paginadoActivo) {
            super.setValueAt(aValue, row, column);
            return;
        }
        // Cell edits are refused in paged mode, like the other row mutators.
        throw operacionNoSoportada();
    }

    private EventoCelda obtenerEvento(int filaModelo) {
        // Out-of-range rows, including every row while totalFilas is 0, yield null without queuing
        // a load.
        if (filaModelo < 0 || filaModelo >= totalFilas) {
            return null;
        }

        // For example, row 2345 resolves to page 2, index 345.
        int numeroPagina = filaModelo / TAMANO_PAGINA;
        int indicePagina = filaModelo % TAMANO_PAGINA;
        List<EventoCelda> pagina;

        // The read is done under the lock because get() on an access-ordered map reorders it, and
        // the loader thread may be writing at the same time.
        synchronized (cachePaginas) {
            pagina = cachePaginas.get(numeroPagina);
        }

        if (pagina == null) {
            // Queues the page and returns at once; the caller shows a blank until the loader
            // notifies the table.
            solicitarCargaPagina(numeroPagina);
            return null;
        }

        // A short last page, or an empty list cached after a null DAO result, yields null for
        // indices past its end.
        return indicePagina < pagina.size() ? pagina.get(indicePagina) : null;
    }

    private void solicitarCargaPagina(int numeroPagina) {
        Set<Integer> enCarga = asegurarPaginasEnCarga();
        // add returns false when the page is already queued or loading, so repeated getValueAt
        // calls for one page while scrolling start a single load.
        if (!enCarga.add(numeroPagina)) {
            return;
        }

        asegurarCargadorPaginas().execute(() -> {
            try {
                // The generation is read when the task starts on the loader thread and compared
                // again under the lock before the page is stored.
                int generacion = generacionFiltro;
                List<EventoCelda> pagina = cargarPagina(numeroPagina);
                synchronized (cachePaginas) {
                    if (generacion != generacionFiltro) {
                        return;
                    }
                    // A null DAO result is cached as an empty page, so its rows show blank instead
                    // of requesting the load again.
                    cachePaginas.put(numeroPagina, pagina == null ? Collections.emptyList() : pagina);
                }
                int desde = numeroPagina * TAMANO_PAGINA;
                // Clips the page's rows to the current row count. For page 2 with totalFilas 2500
                // this gives rows 2000 to 2499; a page wholly past the end gives desde > hasta and
                // fires nothing.
                int hasta = Math.min(totalFilas - 1, desde + TAMANO_PAGINA - 1);
                if (desde <= hasta) {
                    // Swing table events are fired on the event dispatch thread, not on the loader
                    // thread.
                    SwingUtilities.invokeLater(() -> fireTableRowsUpdated(desde, hasta));
                }
            } catch (RuntimeException ex) {
                // La fila afectada conserva su estado provisional y se recarga cuando
                // vuelve a solicitarse.
                LOGGER.log(Level.WARNING,
                        "No se pudo cargar la página " + numeroPagina
                                + " del dataset paginado. Se reintentará al volver a solicitar esa zona de la tabla.",
                        ex);
            } finally {
                // The number is removed in every outcome, so a failed or discarded page can be
                // requested again on the next getValueAt.
                enCarga.remove(numeroPagina);
            }
        });
    }

    /**
     * Obtiene los identificadores de la misma porción visible usada por la tabla. Cuando la
     * página ya está en memoria se emplean los eventos cargados; cuando todavía no fue solicitada
     * se consulta únicamente la columna id_evento del mismo filtro. Esto preserva el orden visible.
     */
    private List<Integer> obtenerIdsPaginaParaAccion(int numeroPagina) {
        // Page start row; for example, page 3 begins at offset 3000.
        int offset = numeroPagina * TAMANO_PAGINA;
        List<EventoCelda> paginaEventos;
        synchronized (cachePaginas) {
            paginaEventos = cachePaginas.get(numeroPagina);
        }

        if (paginaEventos != null) {
            List<Integer> ids = new ArrayList<>(paginaEventos.size());
            for (EventoCelda evento : paginaEventos) {
                // A null event in a cached page becomes a null id, which
                // resolverIdsEventosEnFilasModelo then rejects.
                ids.add(evento == null ? null : evento.getIdEvento());
            }
            return ids;
        }

        // For an uncached page, the same filter precedence as cargarPagina (advanced, exact Ord.,
        // text, none) picks the id-only query, so the ids line up with the rows the table shows.
        asegurarDao();
        if (filtroBusquedaAvanzada != null) {
            switch (alcance) {
                case SIN_ASIGNAR:
                    return dao.listarIdsPaginaBusquedaAvanzadaSinAsignar(
                            filtroBusquedaAvanzada,
                            offset,
                            TAMANO_PAGINA);
                case ABONADO:
                    return dao.listarIdsPaginaBusquedaAvanzadaPorAbonado(
                            idAbonado,
                            filtroBusquedaAvanzada,
                            offset,
                            TAMANO_PAGINA);
                case GENERAL:
                default:
                    return dao.listarIdsPaginaBusquedaAvanzada(
                            filtroBusquedaAvanzada,
                            offset,
                            TAMANO_PAGINA);
            }
        }
        if (ordenFiltroExacto != null) {
            switch (alcance) {
                case SIN_ASIGNAR:
                    return dao.listarIdsPaginaOrdenExactoSinAsignar(
                            ordenFiltroExacto,
                            offset,
                            TAMANO_PAGINA);
                case ABONADO:
                    return dao.listarIdsPaginaOrdenExactoPorAbonado(
                            idAbonado,
                            ordenFiltroExacto,
                            offset,
                            TAMANO_PAGINA);
                case GENERAL:
                default:
                    return dao.listarIdsPaginaOrdenExacto(
                            ordenFiltroExacto,
                            offset,
                            TAMANO_PAGINA);
            }
        }
        if (textoFiltroBusqueda != null && !textoFiltroBusqueda.isEmpty()) {
            switch (alcance) {
                case SIN_ASIGNAR:
                    return dao.listarIdsPaginaBusquedaSinAsignar(
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas,
                            offset,
                            TAMANO_PAGINA);
                case ABONADO:
                    return dao.listarIdsPaginaBusquedaPorAbonado(
                            idAbonado,
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas,
                            offset,
                            TAMANO_PAGINA);
                case GENERAL:
                default:
                    return dao.listarIdsPaginaBusqueda(
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas,
                            offset,
                            TAMANO_PAGINA);
            }
        }

        // No filter is active: ids of this page over the whole scope.
        switch (alcance) {
            case SIN_ASIGNAR:
                return dao.listarIdsPaginaSinAsignar(offset, TAMANO_PAGINA);
            case ABONADO:
                return dao.listarIdsPaginaPorAbonado(idAbonado, offset, TAMANO_PAGINA);
            case GENERAL:
            default:
                return dao.listarIdsPagina(offset, TAMANO_PAGINA);
        }
    }

    /**
     * Runs on the loader thread and reads the filter fields as they are at that moment; the
     * precedence matches obtenerIdsPaginaParaAccion.
     */
    private List<EventoCelda> cargarPagina(int numeroPagina) {
        asegurarDao();
        int offset = numeroPagina * TAMANO_PAGINA;
        if (filtroBusquedaAvanzada != null) {
            switch (alcance) {
                case SIN_ASIGNAR:
                    return dao.listarPaginaBusquedaAvanzadaSinAsignar(
                            filtroBusquedaAvanzada,
                            offset,
                            TAMANO_PAGINA);
                case ABONADO:
                    return dao.listarPaginaBusquedaAvanzadaPorAbonado(
                            idAbonado,
                            filtroBusquedaAvanzada,
                            offset,
                            TAMANO_PAGINA);
                case GENERAL:
                default:
                    return dao.listarPaginaBusquedaAvanzada(
                            filtroBusquedaAvanzada,
                            offset,
                            TAMANO_PAGINA);
            }
        } else if (ordenFiltroExacto != null) {
            switch (alcance) {
                case SIN_ASIGNAR:
                    return dao.listarPaginaOrdenExactoSinAsignar(
                            ordenFiltroExacto,
                            offset,
                            TAMANO_PAGINA);
                case ABONADO:
                    return dao.listarPaginaOrdenExactoPorAbonado(
                            idAbonado,
                            ordenFiltroExacto,
                            offset,
                            TAMANO_PAGINA);
                case GENERAL:
                default:
                    return dao.listarPaginaOrdenExacto(ordenFiltroExacto, offset, TAMANO_PAGINA);
            }
        } else if (textoFiltroBusqueda != null && !textoFiltroBusqueda.isEmpty()) {
            switch (alcance) {
                case SIN_ASIGNAR:
                    return dao.listarPaginaBusquedaSinAsignar(
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas,
                            offset,
                            TAMANO_PAGINA);
                case ABONADO:
                    return dao.listarPaginaBusquedaPorAbonado(
                            idAbonado,
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas,
                            offset,
                            TAMANO_PAGINA);
                case GENERAL:
                default:
                    return dao.listarPaginaBusqueda(
                            textoFiltroBusqueda,
                            columnaFiltroBusqueda,
                            filtroTodasColumnas,
                            offset,
                            TAMANO_PAGINA);
            }
        }
        // No filter is active: a plain page of the scope.
        switch (alcance) {
            case SIN_ASIGNAR:
                return dao.listarPaginaSinAsignar(offset, TAMANO_PAGINA);
            case ABONADO:
                return dao.listarPaginaPorAbonado(idAbonado, offset, TAMANO_PAGINA);
            case GENERAL:
            default:
                return dao.listarPagina(offset, TAMANO_PAGINA);
        }
    }

    /**
     * Prepara explícitamente el DAO, el conjunto de páginas en carga y el hilo auxiliar.
     */
    private void asegurarInfraestructuraCarga() {
        asegurarDao();
        asegurarPaginasEnCarga();
        asegurarCargadorPaginas();
    }

    private void asegurarDao() {
        // Created here when null, for example after deserialization leaves the transient field
        // empty.
        if (dao == null) {
            dao = new EventoCeldaPaginadoDAO();
        }
    }

    private Set<Integer> asegurarPaginasEnCarga() {
        if (paginasEnCarga == null) {
            // Double-checked creation on this object's monitor, so concurrent first calls share
            // one set. The set itself is concurrent because the event thread adds numbers while
            // the loader thread removes them.
            synchronized (this) {
                if (paginasEnCarga == null) {
                    paginasEnCarga = ConcurrentHashMap.newKeySet();
                }
            }
        }
        return paginasEnCarga;
    }

    private ExecutorService asegurarCargadorPaginas() {
        // The executor is also rebuilt when it has been shut down, so later loads still get a
        // thread.
        if (cargadorPaginas == null || cargadorPaginas.isShutdown()) {
            synchronized (this) {
                if (cargadorPaginas == null || cargadorPaginas.isShutdown()) {
                    ThreadFactory fabrica = tarea -> {
                        // A daemon thread, so pending loads never keep the JVM alive. With a
                        // single thread, pages load one at a time in the order they were
                        // requested.
                        Thread hilo = new Thread(tarea, "BELDELOR-Paginado-SQLite");
                        hilo.setDaemon(true);
                        return hilo;
                    };
                    cargadorPaginas = Executors.newSingleThreadExecutor(fabrica);
                }
            }
        }
        return cargadorPaginas;
    }

    private UnsupportedOperationException operacionNoSoportada() {
        return new UnsupportedOperationException(
                "La vista está en modo paginado de gran volumen. Las modificaciones deben "
                        + "realizarse mediante los servicios centralizados de BELDELOR.");
    }

    private Object valor(Object valor) {
        // Maps null to an empty string, so no cell value returned by getValueAt is null.
        return valor == null ? "" : valor;
    }
}
