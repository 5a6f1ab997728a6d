/*
 * Moves cell events between SQLite and Swing tables in both directions. Loading counts rows first
 * and then either installs a paginated model or fills a ModeloTablaEventosBeldelor. The prepare
 * step only reads the database and returns a CargaBasePreparada, and a separate apply step later
 * swaps the table model. Each model swap takes an EstadoColumna snapshot per visible column, drops
 * the row sorter, installs the new model and reapplies the snapshot. Saving reads the 17 cells of
 * each row by position into events, syncs them through the DAO and writes the returned ids back
 * into the rows. Imports, edits and table conversions pass their dates through
 * normalizarFechasEvento before anything is stored.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.EventoCeldaDAO;
import DAO.EventoCeldaPaginadoDAO;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Herramientas.NormalizadorFechaHora;

import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelor;
import Modelo.ModeloTablaEventosBeldelorPaginado;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Loads events from SQLite into Swing tables. Below UMBRAL_FILAS_PAGINADO rows they go into a
 * ModeloTablaEventosBeldelor, which keeps each row's id_evento and mode. At or above it a paginated
 * model is installed instead. Every model swap keeps the existing column headers, widths,
 * renderers and editors.
 */
public class ServicioEventos {

    /*
     * A partir de esta cantidad de filas se instala una vista paginada en
     * lugar de cargar todos los eventos en memoria.
     */
    private static final long UMBRAL_FILAS_PAGINADO = 100_000L;

    /**
     * Handles full lists, single-row reads and every write in this class.
     */
    private final EventoCeldaDAO eventoCeldaDAO;
    /**
     * Only its count queries are used here, so the threshold can be checked without loading any
     * rows.
     */
    private final EventoCeldaPaginadoDAO eventoCeldaPaginadoDAO;
    /**
     * Checks the integrity of the active session's dataset before a general load from the
     * database.
     */
    private final ServicioModoForense servicioModoForense;

    /**
     * Each service builds its own DAO and forensic-mode instances, so nothing is shared between
     * two ServicioEventos objects.
     */
    public ServicioEventos() {
        this.eventoCeldaDAO = new EventoCeldaDAO();
        this.eventoCeldaPaginadoDAO = new EventoCeldaPaginadoDAO();
        this.servicioModoForense = new ServicioModoForense();
    }

    /**
     * Runs capture, prepare and apply on the calling thread. Headers are captured first so the
     * prepared model keeps the table's column names.
     */
    public void cargarBaseEnTabla(JTable tabla) {
        if (tabla == null) {
            return;
        }

        Object[] encabezados = capturarEncabezadosTabla(tabla);
        CargaBasePreparada carga = prepararCargaBaseDesdeSQLite(encabezados);
        aplicarCargaBasePreparadaEnTabla(tabla, carga);
    }

    // ==========================================================
    // CAPTURAR ENCABEZADOS DESDE EL MODELO
    // ==========================================================
    public Object[] capturarEncabezadosTabla(JTable tabla) {
        // An empty array makes prepararCargaBaseDesdeSQLite return the raw event list instead of a
        // prebuilt model.
        if (tabla == null || tabla.getModel() == null) {
            return new Object[0];
        }

        // Names come from the model, not the column model, so they stay in model index order even
        // if the user has moved columns in the view.
        int cantidadColumnas = tabla.getModel().getColumnCount();
        Object[] encabezados = new Object[cantidadColumnas];

        for (int i = 0; i < cantidadColumnas; i++) {
            encabezados[i] = tabla.getModel().getColumnName(i);
        }

        return encabezados;
    }

    // ==========================================================
    // PREPARAR CARGA DESDE SQLITE (NO MODIFICA LA TABLA)
    // ==========================================================
    public CargaBasePreparada prepararCargaBaseDesdeSQLite() {
        // With no headers a model is never prebuilt. Below the threshold the result carries the
        // events for cargarEventosEnTabla to insert.
        return prepararCargaBaseDesdeSQLite(null);
    }

    public CargaBasePreparada prepararCargaBaseDesdeSQLite(Object[] encabezados) {
        // Skipped in historical forensic query mode. Anything thrown by the check stops the load
        // before the count runs.
        if (!ConexionSQLite.isModoConsultaHistoricaForense()) {
            servicioModoForense.verificarIntegridadDatasetSesionActiva();
        }
        // Counting first keeps large datasets out of memory. For example, 100000 rows goes
        // paginated because the test is >=, while 99999 rows loads fully.
        long total = eventoCeldaPaginadoDAO.contarTodos();

        if (total >= UMBRAL_FILAS_PAGINADO) {
            return CargaBasePreparada.paginada(total);
        }

        // The stored total comes from the count query above, not from the size of this list.
        List<EventoCelda> eventos = eventoCeldaDAO.listarTodos();

        // Por debajo del umbral se construye en memoria el modelo normal con sus ID.
        if (encabezados != null && encabezados.length > 0) {
            // The model is built away from the table, so this step never touches Swing components.
            ModeloTablaEventosBeldelor modelo = construirModeloNormal(encabezados, eventos);
            return CargaBasePreparada.normalConModelo(total, modelo);
        }

        return CargaBasePreparada.normal(total, eventos);
    }

    /**
     * Follows the same threshold and model-building path as prepararCargaBaseDesdeSQLite but never
     * runs the integrity check, in any mode.
     */
    public CargaBasePreparada prepararCargaBaseTrasLoteXlsAutorizado(Object[] encabezados) {
        long total = eventoCeldaPaginadoDAO.contarTodos();
        if (total >= UMBRAL_FILAS_PAGINADO) {
            return CargaBasePreparada.paginada(total);
        }
        List<EventoCelda> eventos = eventoCeldaDAO.listarTodos();
        if (encabezados != null && encabezados.length > 0) {
            ModeloTablaEventosBeldelor modelo = construirModeloNormal(encabezados, eventos);
            return CargaBasePreparada.normalConModelo(total, modelo);
        }
        return CargaBasePreparada.normal(total, eventos);
    }

    // ==========================================================
    // VACIAR TABLA
    // ==========================================================
    public void vaciarTablaVisualmente(JTable tabla) {
        if (tabla == null || tabla.getModel() == null) {
            return;
        }

        // The paginated model is tested first because it also matches the
        // ModeloTablaEventosBeldelor branch below. It is replaced, not cleared, so the table leaves
        // paginated mode.
        if (tabla.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
            instalarModeloNormalVacio(tabla);
            return;
        }

        if (tabla.getModel() instanceof ModeloTablaEventosBeldelor) {
            ((ModeloTablaEventosBeldelor) tabla.getModel()).limpiarFilas();
            return;
        }

        // A plain model just loses its rows and keeps its type. Identifiers are added later, when
        // prepararModeloConIdentificadores converts it.
        if (tabla.getModel() instanceof DefaultTableModel) {
            ((DefaultTableModel) tabla.getModel()).setRowCount(0);
            return;
        }

        // Any other model type is replaced by an empty ModeloTablaEventosBeldelor that keeps the
        // headers and column state.
        instalarModeloNormalVacio(tabla);
    }

    // ==========================================================
    // APLICAR CARGA YA PREPARADA
    // ==========================================================
    public void aplicarCargaBasePreparadaEnTabla(JTable tabla, CargaBasePreparada carga) {
        if (tabla == null) {
            return;
        }

        // A null load counts as an empty normal load, so the table is cleared rather than left as
        // it was.
        CargaBasePreparada segura = carga == null
                ? CargaBasePreparada.normal(0L, Collections.emptyList())
                : carga;

        if (segura.isPaginada()) {
            instalarModeloPaginado(tabla, segura.getTotalRegistros());
            return;
        }

        if (segura.getModeloPreparado() != null) {
            // Column state must be captured before setModel, because JTable rebuilds its columns
            // from a new model when it auto-creates columns, and widths, renderers and editors
            // would be lost.
            List<EstadoColumna> estadosColumnas = capturarEstadoColumnas(tabla);
            // The old sorter is tied to the old model. The table has no sorter after this method
            // returns.
            tabla.setRowSorter(null);
            tabla.setModel(segura.getModeloPreparado());
            restaurarEstadoColumnas(tabla, estadosColumnas);
            return;
        }

        // prepararModeloConIdentificadores returns early for any ModeloTablaEventosBeldelor,
        // including the paginated one. The paginated model must therefore be swapped for an empty
        // normal one before rows are added.
        if (tabla.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
            instalarModeloNormalVacio(tabla);
        } else {
            prepararModeloConIdentificadores(tabla);
        }

        // Clears the table and inserts the carried events, each keeping its id and mode.
        cargarEventosEnTabla(tabla, segura.getEventos());
    }

    public void instalarVistaPaginadaSinAsignar(JTable tabla, long total) {
        // A negative total is clamped to zero. The SIN_ASIGNAR scope takes no subscriber, so 0 is
        // passed.
        instalarModeloPaginado(tabla, Math.max(0L, total),
                ModeloTablaEventosBeldelorPaginado.Alcance.SIN_ASIGNAR, 0L);
    }

    public void instalarVistaPaginadaAbonado(JTable tabla, long idAbonado, long total) {
        // Validation comes before any table change, so a rejected id leaves the current model in
        // place.
        if (idAbonado <= 0L) {
            throw new IllegalArgumentException("idAbonado debe ser mayor que cero.");
        }
        instalarModeloPaginado(tabla, Math.max(0L, total),
                ModeloTablaEventosBeldelorPaginado.Alcance.ABONADO, idAbonado);
    }

    /**
     * Lets callers apply the same cut-off to their own counts.
     */
    public long getUmbralFilasPaginado() {
        return UMBRAL_FILAS_PAGINADO;
    }

    /**
     * Counts, lists and changes the table in one call and runs no integrity check, unlike the
     * general prepare and apply path.
     */
    public void cargarEventosAbonadoEnTabla(JTable tabla, long idAbonado) {
        if (tabla == null) {
            return;
        }
        long total = eventoCeldaPaginadoDAO.contarPorAbonado(idAbonado);
        if (total >= UMBRAL_FILAS_PAGINADO) {
            instalarModeloPaginado(tabla, total,
                    ModeloTablaEventosBeldelorPaginado.Alcance.ABONADO, idAbonado);
            return;
        }
        // Without this swap, prepararModeloConIdentificadores would accept the paginated model as
        // it is, and the rows would be added to it.
        if (tabla.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
            instalarModeloNormalVacio(tabla);
        }
        cargarEventosEnTabla(tabla, eventoCeldaDAO.listarPorAbonado(idAbonado));
    }

    public void cargarEventosSinAsignarEnTabla(JTable tabla) {
        if (tabla == null) {
            return;
        }
        // Same flow as the subscriber load, using the count and list of events with no subscriber.
        long total = eventoCeldaPaginadoDAO.contarSinAsignar();
        if (total >= UMBRAL_FILAS_PAGINADO) {
            instalarModeloPaginado(tabla, total,
                    ModeloTablaEventosBeldelorPaginado.Alcance.SIN_ASIGNAR, 0L);
            return;
        }
        if (tabla.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
            instalarModeloNormalVacio(tabla);
        }
        cargarEventosEnTabla(tabla, eventoCeldaDAO.listarSinAsignar());
    }

    public List<EventoCelda> listarEventosPorAbonado(long idAbonado) {
        return eventoCeldaDAO.listarPorAbonado(idAbonado);
    }

    public List<EventoCelda> listarEventosSinAsignar() {
        return eventoCeldaDAO.listarSinAsignar();
    }

    public List<EventoCelda> listarPorIds(Collection<Integer> idsEventos) {
        return eventoCeldaDAO.listarPorIds(idsEventos);
    }

    /**
     * Delegates to the DAO. The map is keyed by subscriber id with an event count per subscriber.
     */
    public Map<Long, Integer> contarEventosPorAbonadosActivos() {
        return eventoCeldaDAO.contarPorAbonadosActivos();
    }

    /**
     * Returns an int count, unlike the long count the paginated DAO uses for the threshold.
     */
    public int contarEventosSinAsignar() {
        return eventoCeldaDAO.contarSinAsignar();
    }

    // ==========================================================
    // CARGAR EVENTOS EN TABLA
    // ==========================================================
    public void cargarEventosEnTabla(JTable tabla, List<EventoCelda> eventos) {
        if (tabla == null) {
            return;
        }

        // A plain DefaultTableModel is converted so each row can hold an id. Any model that is
        // neither kind makes this call throw.
        prepararModeloConIdentificadores(tabla);

        if (!(tabla.getModel() instanceof DefaultTableModel)) {
            throw new IllegalArgumentException("La tabla debe utilizar DefaultTableModel.");
        }

        // Se desconecta el RowSorter antes de modificar el modelo.
        tabla.setRowSorter(null);

        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        // Null only when the model is a plain DefaultTableModel. Rows then go in without an id or
        // mode.
        ModeloTablaEventosBeldelor modeloConIds = modelo instanceof ModeloTablaEventosBeldelor
                ? (ModeloTablaEventosBeldelor) modelo
                : null;

        // Rows are cleared before the null check, so a null list leaves an empty table.
        if (modeloConIds != null) {
            modeloConIds.limpiarFilas();
        } else {
            modelo.setRowCount(0);
        }

        if (eventos == null) {
            return;
        }

        for (EventoCelda evento : eventos) {
            // Null entries are skipped, so the row count can be lower than the list size.
            if (evento == null) {
                continue;
            }

            Object[] valoresVisibles = valoresVisibles(evento);
            if (modeloConIds != null) {
                // The stored id and mode are read back later by convertirTablaAEventos and
                // guardarTablaEnBase.
                modeloConIds.agregarFilaConIdYModo(
                        evento.getIdEvento(), evento.getModoOperacion(), valoresVisibles);
            } else {
                modelo.addRow(valoresVisibles);
            }
        }
    }

    /**
     * Builds a detached model, so the prepare step can finish before the table is touched.
     */
    private ModeloTablaEventosBeldelor construirModeloNormal(Object[] encabezados,
                                                            List<EventoCelda> eventos) {
        ModeloTablaEventosBeldelor modelo = new ModeloTablaEventosBeldelor(encabezados);
        if (eventos == null || eventos.isEmpty()) {
            return modelo;
        }

        for (EventoCelda evento : eventos) {
            if (evento == null) {
                continue;
            }
            modelo.agregarFilaConIdYModo(
                    evento.getIdEvento(), evento.getModoOperacion(), valoresVisibles(evento));
        }
        return modelo;
    }

    /**
     * The order of these 17 values must match the column indices 0 to 16 that
     * convertirTablaAEventos reads back: orden first, fin last. Null fields become empty strings.
     */
    private Object[] valoresVisibles(EventoCelda evento) {
        if (evento == null) {
            return new Object[0];
        }
        return new Object[]{
                valor(evento.getOrden()), valor(evento.getIdCelda()), valor(evento.getCalle()),
                valor(evento.getNro()), valor(evento.getLocalidad()), valor(evento.getProvincia()),
                valor(evento.getLatitud()), valor(evento.getLongitud()), valor(evento.getAzimut()),
                valor(evento.getRadioCobertura()), valor(evento.getApertura()), valor(evento.getEmpresa()),
                valor(evento.getExpediente()), valor(evento.getOrigen()), valor(evento.getDestino()),
                valor(evento.getInicio()), valor(evento.getFin())
        };
    }

    /**
     * Snapshots are taken in view order, position by position.
     */
    private List<EstadoColumna> capturarEstadoColumnas(JTable tabla) {
        List<EstadoColumna> estados = new ArrayList<EstadoColumna>();
        if (tabla == null || tabla.getColumnModel() == null) {
            return estados;
        }
        TableColumnModel columnas = tabla.getColumnModel();
        for (int i = 0; i < columnas.getColumnCount(); i++) {
            estados.add(new EstadoColumna(columnas.getColumn(i)));
        }
        return estados;
    }

    /**
     * Converts every row, syncs the list with the database and stores the returned ids in the
     * rows, so rows added as new keep their identity on the next save.
     */
    public void guardarTablaEnBase(JTable tabla) {
        if (tabla == null) {
            return;
        }

        // A plain table carries no ids, so its rows could not be matched to stored events.
        if (!(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            throw new IllegalStateException(
                    "La tabla General no posee el modelo que conserva id_evento. "
                    + "Recargue la tabla antes de guardarla.");
        }

        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) tabla.getModel();
        // La vista paginada no se sincroniza completa desde la tabla.
        if (modelo instanceof ModeloTablaEventosBeldelorPaginado) {
            // Saving a paginated view does nothing and raises no error.
            return;
        }

        List<EventoCelda> eventos = convertirTablaAEventos(tabla);
        // The DAO is expected to return one id per event, in row order. Only the count is checked
        // below.
        List<Integer> idsGuardados = eventoCeldaDAO.sincronizarConservandoIdentificadores(eventos);

        // If this throws, the database has already been synced and the table ids stay as they
        // were.
        if (idsGuardados.size() != modelo.getRowCount()) {
            throw new IllegalStateException(
                    "La sincronización devolvió una cantidad de IDs distinta de la cantidad de filas de la tabla.");
        }

        // Row i of the model gets the i-th returned id, so rows that had a null id now hold their
        // stored id.
        for (int fila = 0; fila < idsGuardados.size(); fila++) {
            modelo.establecerIdEventoEnFilaModelo(fila, idsGuardados.get(fila));
        }
    }


    /**
     * The general view has no subscriber, so 0 is passed as the subscriber id.
     */
    private void instalarModeloPaginado(JTable tabla, long total) {
        instalarModeloPaginado(tabla, total,
                ModeloTablaEventosBeldelorPaginado.Alcance.GENERAL, 0L);
    }

    private void instalarModeloPaginado(JTable tabla,
                                        long total,
                                        ModeloTablaEventosBeldelorPaginado.Alcance alcance,
                                        long idAbonado) {
        if (tabla == null) {
            return;
        }

        // Headers come from the model when it is a DefaultTableModel. Otherwise the count and the
        // names come from the visible column headers.
        DefaultTableModel modeloAnterior = tabla.getModel() instanceof DefaultTableModel
                ? (DefaultTableModel) tabla.getModel() : null;
        int columnas = modeloAnterior == null ? tabla.getColumnCount()
                : modeloAnterior.getColumnCount();
        Object[] encabezados = new Object[columnas];
        TableColumnModel columnasVisuales = tabla.getColumnModel();
        List<EstadoColumna> estadosColumnas = new ArrayList<EstadoColumna>();

        for (int columna = 0; columna < columnas; columna++) {
            // If the model has more columns than the view shows, the extra headers are empty
            // strings.
            encabezados[columna] = modeloAnterior == null
                    ? (columna < columnasVisuales.getColumnCount()
                        ? columnasVisuales.getColumn(columna).getHeaderValue() : "")
                    : modeloAnterior.getColumnName(columna);
            // The snapshot list can be shorter than the headers. restaurarEstadoColumnas applies
            // only as many snapshots as both lists allow.
            if (columna < columnasVisuales.getColumnCount()) {
                estadosColumnas.add(new EstadoColumna(columnasVisuales.getColumn(columna)));
            }
        }

        tabla.setRowSorter(null);
        // The new model gets the total and scope, and loads its own rows by page.
        tabla.setModel(new ModeloTablaEventosBeldelorPaginado(encabezados, total,
                alcance, idAbonado));
        restaurarEstadoColumnas(tabla, estadosColumnas);
    }

    /**
     * Works with any model type because it reads only column names. It serves as the way out of
     * paginated mode.
     */
    private void instalarModeloNormalVacio(JTable tabla) {
        if (tabla == null) {
            return;
        }
        // Expects the table to have a model. A null model throws here.
        int columnas = tabla.getModel().getColumnCount();
        Object[] encabezados = new Object[columnas];
        TableColumnModel columnasVisuales = tabla.getColumnModel();
        List<EstadoColumna> estadosColumnas = new ArrayList<EstadoColumna>();
        for (int columna = 0; columna < columnas; columna++) {
            encabezados[columna] = tabla.getModel().getColumnName(columna);
            if (columna < columnasVisuales.getColumnCount()) {
                estadosColumnas.add(new EstadoColumna(columnasVisuales.getColumn(columna)));
            }
        }
        tabla.setRowSorter(null);
        tabla.setModel(new ModeloTablaEventosBeldelor(encabezados));
        restaurarEstadoColumnas(tabla, estadosColumnas);
    }

    /**
     * Converts a plain DefaultTableModel into a ModeloTablaEventosBeldelor, keeping headers, rows
     * and column state. Copied rows get a null id_evento, marking them as not yet saved. Any other
     * model type is rejected.
     */
    public void prepararModeloConIdentificadores(JTable tabla) {
        // Returns early for both the normal model and the paginated model, and leaves either one
        // unchanged.
        if (tabla == null || tabla.getModel() instanceof ModeloTablaEventosBeldelor) {
            return;
        }
        // Only a plain DefaultTableModel can be converted. Any other type throws before anything
        // changes.
        if (!(tabla.getModel() instanceof DefaultTableModel)) {
            throw new IllegalArgumentException("La tabla debe utilizar DefaultTableModel.");
        }

        DefaultTableModel modeloAnterior = (DefaultTableModel) tabla.getModel();
        int columnas = modeloAnterior.getColumnCount();
        Object[] encabezados = new Object[columnas];
        TableColumnModel columnasVisuales = tabla.getColumnModel();
        List<EstadoColumna> estadosColumnas = new ArrayList<EstadoColumna>();

        for (int columna = 0; columna < columnas; columna++) {
            encabezados[columna] = modeloAnterior.getColumnName(columna);
            if (columna < columnasVisuales.getColumnCount()) {
                estadosColumnas.add(new EstadoColumna(columnasVisuales.getColumn(columna)));
            }
        }

        // Every cell is copied into new arrays before the new model is built, so the rows survive
        // the model swap.
        List<Object[]> filas = new ArrayList<Object[]>();
        for (int fila = 0; fila < modeloAnterior.getRowCount(); fila++) {
            Object[] valores = new Object[columnas];
            for (int columna = 0; columna < columnas; columna++) {
                valores[columna] = modeloAnterior.getValueAt(fila, columna);
            }
            filas.add(valores);
        }

        ModeloTablaEventosBeldelor modeloNuevo = new ModeloTablaEventosBeldelor(encabezados);
        for (Object[] fila : filas) {
            // A null id marks the row as not yet stored, and guardarTablaEnBase fills it in after
            // syncing.
            modeloNuevo.agregarFilaConId(null, fila);
        }
        tabla.setModel(modeloNuevo);
        restaurarEstadoColumnas(tabla, estadosColumnas);
    }

    public List<Integer> incorporarEventosImportadosRetornandoIds(List<EventoCelda> eventos,
                                                                  boolean reemplazar) {
        // Neither progress nor cancellation is reported in this overload.
        return incorporarEventosImportadosRetornandoIds(eventos, reemplazar, null);
    }

    public List<Integer> incorporarEventosImportadosRetornandoIds(List<EventoCelda> eventos,
                                                                  boolean reemplazar,
                                                                  BiConsumer<Integer, Integer> observadorProgreso) {
        return incorporarEventosImportadosRetornandoIds(eventos, reemplazar,
                observadorProgreso, null);
    }

    public List<Integer> incorporarEventosImportadosRetornandoIds(List<EventoCelda> eventos,
                                                                  boolean reemplazar,
                                                                  BiConsumer<Integer, Integer> observadorProgreso,
                                                                  BooleanSupplier cancelacionSolicitada) {
        // An empty or null list returns an immutable empty list and never reaches the DAO.
        if (eventos == null || eventos.isEmpty()) {
            return Collections.emptyList();
        }
        for (int i = 0; i < eventos.size(); i++) {
            // Cancellation is polled before each element, so a cancel stops validation before any
            // row is stored.
            if (cancelacionSolicitada != null
                    && cancelacionSolicitada.getAsBoolean()) {
                throw new CancellationException(
                        "Importación cancelada antes de guardar los datos en la Base de Datos Local.");
            }
            EventoCelda evento = eventos.get(i);
            if (evento == null) {
                // The position in the message is 1-based: a null at index 2 is reported as
                // position 3.
                throw new IllegalArgumentException("El lote importado contiene un evento nulo en la posición "
                        + (i + 1) + ".");
            }
            // Dates are normalized in place on the caller's objects. If normalization fails
            // partway, earlier events stay modified and nothing is inserted.
            normalizarFechasEvento(evento);
        }
        // The same cancellation supplier and progress observer are also handed to the DAO insert.
        return eventoCeldaDAO.insertarImportadosRetornandoIds(eventos, reemplazar,
                observadorProgreso, cancelacionSolicitada);
    }

    public int obtenerSiguienteOrdenPersistido() {
        return eventoCeldaDAO.obtenerSiguienteOrdenPersistido();
    }

    public int obtenerMaximoIdEventoPersistido() {
        return eventoCeldaDAO.obtenerMaximoIdEvento();
    }

    /**
     * Deletes every event. No renumbering is needed because nothing is left.
     */
    public void limpiarBase() {
        eventoCeldaDAO.eliminarTodos();
    }

    public void eliminarPorOrden(int orden) {
        // Renumbering runs after the delete, which costs one update per remaining row.
        eventoCeldaDAO.eliminarPorOrden(orden);
        reenumerarBase();
    }

    public EventoCelda obtenerPorOrden(int orden) {
        return eventoCeldaDAO.obtenerPorOrden(orden);
    }

    public EventoCelda obtenerPorId(int idEvento) {
        // Zero and negative ids are rejected before any query.
        if (idEvento <= 0) {
            throw new IllegalArgumentException("idEvento debe ser mayor que cero.");
        }
        return eventoCeldaDAO.obtenerPorId(idEvento);
    }

    public boolean actualizarPorId(EventoCelda evento) {
        // The event must already be stored. Its dates are normalized in place before the update,
        // and the DAO's boolean result is returned unchanged.
        if (evento == null || evento.getIdEvento() == null || evento.getIdEvento() <= 0) {
            throw new IllegalArgumentException("El evento debe poseer un id_evento válido.");
        }
        normalizarFechasEvento(evento);
        return eventoCeldaDAO.actualizarPorId(evento);
    }

    public boolean eliminarPorIdYReenumerar(int idEvento) {
        if (idEvento <= 0) {
            throw new IllegalArgumentException("idEvento debe ser mayor que cero.");
        }
        // The DAO deletes and renumbers in one call, unlike eliminarPorOrden, which renumbers from
        // this service.
        return eventoCeldaDAO.eliminarPorIdYReenumerar(idEvento);
    }

    public void actualizarPorOrden(EventoCelda evento) {
        // No argument check is done here. A null event passes the normalization step and reaches
        // the DAO as null.
        normalizarFechasEvento(evento);
        eventoCeldaDAO.actualizarPorOrden(evento);
    }

    /**
     * Renumbers events 1..n in the order listarTodos returns them. For example, orders 1, 2, 4
     * become 1, 2, 3. Every row is written, even unchanged ones, and dates are not normalized.
     */
    public void reenumerarBase() {
        List<EventoCelda> eventos = eventoCeldaDAO.listarTodos();
        int orden = 1;

        for (EventoCelda evento : eventos) {
            evento.setOrden(orden);
            eventoCeldaDAO.actualizarPorId(evento);
            orden++;
        }
    }

    // ==========================================================
    // CONVERTIR TABLA A EVENTOS
    // ==========================================================
    public List<EventoCelda> convertirTablaAEventos(JTable tabla) {
        List<EventoCelda> eventos = new ArrayList<>();

        if (tabla == null) {
            return eventos;
        }

        // The model must be a DefaultTableModel. Any other model throws ClassCastException before
        // the loop.
        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();
        // The global mode and load timestamp are read once, so every row of one conversion shares
        // the same fechaCarga.
        String modoOperacionGlobal = obtenerModoOperacionActual();
        String fechaCarga = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        for (int fila = 0; fila < modelo.getRowCount(); fila++) {
            EventoCelda evento = new EventoCelda();

            if (modelo instanceof ModeloTablaEventosBeldelor) {
                // Plain models leave the id null, which marks every row as new.
                evento.setIdEvento(((ModeloTablaEventosBeldelor) modelo)
                        .obtenerIdEventoEnFilaModelo(fila));
            }

            // A blank or unreadable orden falls back to the 1-based row position. For example,
            // "12,7" becomes 12, and an empty cell in model row 4 becomes 5.
            evento.setOrden(parseEnteroSeguro(obtenerValor(modelo, fila, 0), fila + 1));
            evento.setIdCelda(obtenerValor(modelo, fila, 1));
            evento.setCalle(obtenerValor(modelo, fila, 2));
            evento.setNro(obtenerValor(modelo, fila, 3));
            evento.setLocalidad(obtenerValor(modelo, fila, 4));
            evento.setProvincia(obtenerValor(modelo, fila, 5));
            evento.setLatitud(obtenerValor(modelo, fila, 6));
            evento.setLongitud(obtenerValor(modelo, fila, 7));
            evento.setAzimut(obtenerValor(modelo, fila, 8));
            evento.setRadioCobertura(obtenerValor(modelo, fila, 9));
            evento.setApertura(obtenerValor(modelo, fila, 10));
            evento.setEmpresa(obtenerValor(modelo, fila, 11));
            evento.setExpediente(obtenerValor(modelo, fila, 12));
            evento.setOrigen(obtenerValor(modelo, fila, 13));
            evento.setDestino(obtenerValor(modelo, fila, 14));
            evento.setInicio(obtenerValor(modelo, fila, 15));
            evento.setFin(obtenerValor(modelo, fila, 16));

            String modoFila = "";

            if (modelo instanceof ModeloTablaEventosBeldelor) {
                modoFila = ((ModeloTablaEventosBeldelor) modelo)
                        .obtenerModoOperacionEnFilaModelo(fila);
            }

            // A blank stored mode is inferred from the destination and the global setting instead.
            if (modoFila == null || modoFila.trim().isEmpty()) {
                modoFila = inferirModoOperacionFila(
                        evento.getDestino(),
                        evento.getFin(),
                        modoOperacionGlobal
                );
            }

            evento.setModoOperacion(modoFila);
            evento.setFechaCarga(fechaCarga);
            try {
                // The row's mode is set just above because normalizing the end date depends on it.
                normalizarFechasEvento(evento);
            } catch (IllegalArgumentException ex) {
                // The message gains the 1-based row number, and the original exception is kept as
                // the cause.
                throw new IllegalArgumentException(
                        "Fila " + (fila + 1) + ": " + ex.getMessage(), ex);
            }

            eventos.add(evento);
        }

        return eventos;
    }

    // ==========================================================
    // IDENTIFICADORES INTERNOS DE LA TABLA GENERAL
    // ==========================================================
    public Integer obtenerIdEventoEnFilaModelo(JTable tabla, int filaModelo) {
        // Returns null for a null table or a model without ids.
        if (tabla == null || !(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            return null;
        }
        return ((ModeloTablaEventosBeldelor) tabla.getModel()).obtenerIdEventoEnFilaModelo(filaModelo);
    }

    public List<Integer> obtenerIdsEventosDesdeFila(JTable tabla, int filaModeloInicial) {
        if (tabla == null || !(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            return Collections.emptyList();
        }
        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) tabla.getModel();
        // A negative start is treated as 0, and a start past the last row returns an empty list.
        int inicio = Math.max(0, filaModeloInicial);
        if (inicio >= modelo.getRowCount()) {
            return Collections.emptyList();
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (int fila = inicio; fila < modelo.getRowCount(); fila++) {
            Integer idEvento = modelo.obtenerIdEventoEnFilaModelo(fila);
            // Rows with a null or non-positive id are skipped. For example, rows holding 7, null,
            // 9 give [7, 9].
            if (idEvento != null && idEvento > 0) {
                ids.add(idEvento);
            }
        }
        return ids;
    }

    // ==========================================================
    // CREAR EVENTO DESDE VALORES
    // ==========================================================
    public EventoCelda crearEventoDesdeValores(
            int orden,
            String idCelda,
            String calle,
            String nro,
            String localidad,
            String provincia,
            String latitud,
            String longitud,
            String azimut,
            String radioCobertura,
            String apertura,
            String empresa,
            String expediente,
            String origen,
            String destino,
            String inicio,
            String fin
    ) {
        // Builds a new unsaved event from form values. Every string is trimmed, and null becomes
        // an empty string.
        EventoCelda evento = new EventoCelda();

        evento.setOrden(orden);
        evento.setIdCelda(safe(idCelda));
        evento.setCalle(safe(calle));
        evento.setNro(safe(nro));
        evento.setLocalidad(safe(localidad));
        evento.setProvincia(safe(provincia));
        evento.setLatitud(safe(latitud));
        evento.setLongitud(safe(longitud));
        evento.setAzimut(safe(azimut));
        evento.setRadioCobertura(safe(radioCobertura));
        evento.setApertura(safe(apertura));
        evento.setEmpresa(safe(empresa));
        evento.setExpediente(safe(expediente));
        evento.setOrigen(safe(origen));
        evento.setDestino(safe(destino));
        evento.setInicio(safe(inicio));
        evento.setFin(safe(fin));

        String modoOperacionActual = obtenerModoOperacionActual();
        // The mode comes from user settings at creation time. It must be set before normalization,
        // because normalizing the end date reads it.
        evento.setModoOperacion(modoOperacionActual);
        evento.setFechaCarga(LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        normalizarFechasEvento(evento);

        return evento;
    }

    private void normalizarFechasEvento(EventoCelda evento) {
        if (evento == null) {
            return;
        }
        // The start date is normalized alone, while the end date also depends on the event's
        // operation mode.
        evento.setInicio(NormalizadorFechaHora.normalizarInicioEvento(evento.getInicio()));
        evento.setFin(NormalizadorFechaHora.normalizarFinEvento(
                evento.getFin(), evento.getModoOperacion()));
    }

    // ==========================================================
    // MÉTODOS AUXILIARES
    // ==========================================================
    private String inferirModoOperacionFila(String destino, String fin, String modoGlobal) {
        // A destination containing GPRS or DATOS in any case always gives GPRS. For example, "
        // datos móviles " becomes "DATOS MÓVILES" and gives GPRS. Otherwise a global mode of GPRS
        // gives GPRS, and anything else gives LLAMADAS.
        String d = destino == null ? "" : destino.trim().toUpperCase();

        if ("GPRS".equals(d) || "DATOS".equals(d) || d.contains("GPRS") || d.contains("DATOS")) {
            return "GPRS";
        }
        String global = modoGlobal == null ? "" : modoGlobal.trim().toUpperCase();

        if ("GPRS".equals(global)) {
            return "GPRS";
        }

        return "LLAMADAS";
    }

    private String obtenerValor(DefaultTableModel modelo, int fila, int columna) {
        try {
            // Any exception, such as a column index past the model's width, yields an empty string
            // instead of failing the row.
            Object valor = modelo.getValueAt(fila, columna);
            return valor == null ? "" : valor.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    private Integer parseEnteroSeguro(String valor, int valorPorDefecto) {
        try {
            if (valor == null || valor.trim().isEmpty()) {
                return valorPorDefecto;
            }

            // A comma is treated as a decimal point, and the fraction is cut off. For example,
            // "1.234" gives 1 and "3,9" gives 3.
            String limpio = valor.trim().replace(",", ".");

            if (limpio.contains(".")) {
                limpio = limpio.substring(0, limpio.indexOf("."));
            }

            // Only digits and minus signs remain, so "#42" gives 42. "abc" gives the default, and
            // "--" reaches parseInt, throws and gives the default.
            limpio = limpio.replaceAll("[^0-9-]", "");

            if (limpio.isEmpty() || limpio.equals("-")) {
                return valorPorDefecto;
            }

            // A value beyond the int range throws NumberFormatException, and the catch returns the
            // default.
            return Integer.parseInt(limpio);
        } catch (Exception e) {
            return valorPorDefecto;
        }
    }

    private String obtenerModoOperacionActual() {
        try {
            // Settings are loaded on every call. A load failure, missing settings or a null mode
            // all give LLAMADAS, and the stored value is returned as it is.
            AjustesUsuario ajustes = AjustesManager.cargar();

            if (ajustes == null || ajustes.getModoOperacion() == null) {
                return "LLAMADAS";
            }

            return ajustes.getModoOperacion();
        } catch (Exception e) {
            return "LLAMADAS";
        }
    }

    private void restaurarEstadoColumnas(JTable tabla, List<EstadoColumna> estados) {
        if (tabla == null || estados == null) {
            return;
        }
        TableColumnModel modeloColumnas = tabla.getColumnModel();
        // Snapshots are applied by position. Columns beyond the shorter list keep the defaults the
        // new model created.
        int cantidad = Math.min(modeloColumnas.getColumnCount(), estados.size());
        for (int i = 0; i < cantidad; i++) {
            estados.get(i).aplicar(modeloColumnas.getColumn(i));
        }
        if (tabla.getTableHeader() != null) {
            // Revalidating and repainting the header makes the restored titles and widths show at
            // once.
            tabla.getTableHeader().revalidate();
            tabla.getTableHeader().repaint();
        }
    }

    /**
     * Immutable result handed from prepare to apply. It takes one of three forms: paginated with
     * only a total, normal with events, or normal with a prebuilt model.
     */
    public static final class CargaBasePreparada {

        private final long totalRegistros;
        private final boolean paginada;
        private final List<EventoCelda> eventos;
        private final ModeloTablaEventosBeldelor modeloPreparado;

        private CargaBasePreparada(long totalRegistros,
                                   boolean paginada,
                                   List<EventoCelda> eventos,
                                   ModeloTablaEventosBeldelor modeloPreparado) {
            // A negative total becomes 0. The event list is copied into an unmodifiable list, so
            // later changes to the caller's list do not affect it.
            this.totalRegistros = Math.max(0L, totalRegistros);
            this.paginada = paginada;
            this.eventos = eventos == null
                    ? Collections.<EventoCelda>emptyList()
                    : Collections.unmodifiableList(new ArrayList<EventoCelda>(eventos));
            // The model is kept as the same instance, and that instance is the one installed into
            // the table.
            this.modeloPreparado = modeloPreparado;
        }

        private static CargaBasePreparada paginada(long totalRegistros) {
            return new CargaBasePreparada(totalRegistros, true,
                    Collections.<EventoCelda>emptyList(), null);
        }

        private static CargaBasePreparada normal(long totalRegistros, List<EventoCelda> eventos) {
            return new CargaBasePreparada(totalRegistros, false, eventos, null);
        }

        private static CargaBasePreparada normalConModelo(long totalRegistros,
                                                          ModeloTablaEventosBeldelor modelo) {
            return new CargaBasePreparada(totalRegistros, false,
                    Collections.<EventoCelda>emptyList(), modelo);
        }

        public long getTotalRegistros() { return totalRegistros; }
        public boolean isPaginada() { return paginada; }
        public List<EventoCelda> getEventos() { return eventos; }
        public ModeloTablaEventosBeldelor getModeloPreparado() { return modeloPreparado; }
    }

    /**
     * Snapshot of the TableColumn settings that a model swap would otherwise reset, taken from the
     * column at one view position.
     */
    private static final class EstadoColumna {

        private final Object headerValue;
        private final int modelIndex;
        private final int minWidth;
        private final int preferredWidth;
        private final int maxWidth;
        private final boolean resizable;
        private final TableCellRenderer renderer;
        private final TableCellEditor editor;

        private EstadoColumna(TableColumn columna) {
            this.headerValue = columna.getHeaderValue();
            this.modelIndex = columna.getModelIndex();
            this.minWidth = columna.getMinWidth();
            this.preferredWidth = columna.getPreferredWidth();
            this.maxWidth = columna.getMaxWidth();
            this.resizable = columna.getResizable();
            this.renderer = columna.getCellRenderer();
            this.editor = columna.getCellEditor();
        }

        private void aplicar(TableColumn columna) {
            columna.setHeaderValue(headerValue);
            // Restoring the model index keeps each view position mapped to the same model column
            // as before the swap.
            columna.setModelIndex(modelIndex);
            columna.setMinWidth(minWidth);
            // Preferred width is set after the minimum, because TableColumn clamps it to the
            // current minimum and maximum.
            columna.setPreferredWidth(preferredWidth);
            columna.setMaxWidth(maxWidth);
            columna.setResizable(resizable);
            columna.setCellRenderer(renderer);
            columna.setCellEditor(editor);
        }
    }

    private Object valor(Object valor) {
        // Null becomes an empty string, so table cells never hold null.
        return valor == null ? "" : valor;
    }

    private String safe(String valor) {
        // Trims as well, unlike valor, so form input is stored without surrounding spaces.
        return valor == null ? "" : valor.trim();
    }
}
