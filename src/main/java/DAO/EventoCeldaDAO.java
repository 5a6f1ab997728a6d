/*
 * Stores, reads, updates and deletes cell events in the local SQLite table eventos_celda. It also
 * reads the subscriber link table evento_abonado and the abonados table for counts and filters.
 * Public methods without a Connection argument open their own connection through ConexionSQLite
 * and wrap any SQLException in a RuntimeException. Overloads that take a Connection leave commit
 * and close to the caller, so several of them can share one transaction, as the synchronization
 * and delete-and-renumber methods do. Date fields are normalized through NormalizadorFechaHora
 * both before writing and after reading. The normalized value is written back into the event
 * object.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Herramientas.NormalizadorFechaHora;

import Modelo.EventoCelda;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

public class EventoCeldaDAO {

    /**
     * Single-row insert with 19 placeholders. id_evento is left out so SQLite assigns it. The
     * placeholder order must match the setter order in cargarParametrosInsertUpdate.
     */
    private static final String SQL_INSERTAR =
            "INSERT INTO eventos_celda (orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, inicio, fin, modo_operacion, fecha_carga) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Number of bound parameters per row in an import insert. It is the stride used to offset each
     * row's parameters, so row index 1 starts at parameter 20 and row index 3 at parameter 58. It
     * must equal the column count in construirSqlInsertMultiple and the number of setters in
     * cargarParametrosInsertUpdate.
     */
    private static final int COLUMNAS_INSERT_IMPORTACION = 19;

    /**
     * Cantidad fija de eventos persistidos por sentencia parametrizada.
     */
    private static final int FILAS_POR_SENTENCIA_MULTIVALOR = 50;

    /**
     * Cantidad de eventos tras la cual se valida el rango de ids generado.
     */
    private static final int FILAS_POR_VALIDACION_RANGO = 5000;

    /**
     * Uses a fresh connection in whatever commit mode ConexionSQLite returns it. The connection is
     * closed on exit, and a SQLException is rethrown unchecked.
     */
    public void insertar(EventoCelda evento) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            insertar(con, evento);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo insertar el evento de celda.", e);
        }
    }

    /**
     * Does not commit or close the connection, so the caller owns the transaction. On success it
     * stores the generated id in the event and returns it. Null arguments are rejected with
     * IllegalArgumentException before any SQL runs.
     */
    public int insertar(Connection con, EventoCelda evento) throws SQLException {
        validarConexion(con);
        validarEvento(evento);

        try (PreparedStatement ps = con.prepareStatement(SQL_INSERTAR)) {
            // Besides binding values, this normalizes inicio and fin and writes the normalized
            // text back into the event.
            cargarParametrosInsertUpdate(ps, evento);
            int filas = ps.executeUpdate();
            if (filas != 1) {
                throw new SQLException("La inserción del evento no afectó exactamente una fila.");
            }
            // last_insert_rowid is tracked per connection, so it must be read on the same
            // connection right after the insert. Otherwise it could report a different row.
            Integer idGenerado = obtenerUltimoIdInsertado(con);
            if (idGenerado == null || idGenerado <= 0) {
                throw new SQLException("La Base de Datos no devolvió el identificador del evento insertado.");
            }
            evento.setIdEvento(idGenerado);
            return idGenerado;
        }
    }

    /**
     * Inserts every event as one JDBC batch in one transaction. Generated ids are not read back or
     * set on the events. A null or empty list returns before any connection is opened.
     */
    public void insertarTodos(List<EventoCelda> eventos) {
        if (eventos == null || eventos.isEmpty()) return;

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(SQL_INSERTAR)) {

            // Turning off auto-commit makes the whole batch become visible at the single commit
            // below instead of row by row.
            con.setAutoCommit(false);

            for (EventoCelda evento : eventos) {
                cargarParametrosInsertUpdate(ps, evento);
                ps.addBatch();
            }

            ps.executeBatch();
            con.commit();

        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron insertar los eventos de celda.", e);
        }
    }

    /**
     * Same import with no progress observer and no cancellation checks.
     */
    public List<Integer> insertarImportadosRetornandoIds(List<EventoCelda> eventos, boolean reemplazar) {
        return insertarImportadosRetornandoIds(eventos, reemplazar, null);
    }

    /**
     * Same import with no cancellation checks. A null observer means progress is simply not
     * reported.
     */
    public List<Integer> insertarImportadosRetornandoIds(
            List<EventoCelda> eventos,
            boolean reemplazar,
            BiConsumer<Integer, Integer> observadorProgreso) {
        return insertarImportadosRetornandoIds(
                eventos,
                reemplazar,
                observadorProgreso,
                null);
    }

    /**
     * Punto de incorporación masiva de la importación. Abre su propia conexión y
     * transacción; la transacción se deshace completa ante cualquier error.
     *
     * <p>
     * Persistencia por bloques de {@value #FILAS_POR_SENTENCIA_MULTIVALOR} eventos.
     * Cada bloque se ejecuta como una sentencia INSERT multi-VALUES. Se valida el
     * rango de ids generado cada {@value #FILAS_POR_VALIDACION_RANGO} eventos y,
     * siempre, al finalizar.
     * </p>
     */
    public List<Integer> insertarImportadosRetornandoIds(
            List<EventoCelda> eventos,
            boolean reemplazar,
            BiConsumer<Integer, Integer> observadorProgreso,
            BooleanSupplier cancelacionSolicitada) {
        // A null list is handled like an empty one: an immutable empty list is returned without
        // touching the database.
        List<EventoCelda> lista = eventos == null ? Collections.emptyList() : eventos;
        if (lista.isEmpty()) {
            return Collections.emptyList();
        }

        // Start time used only for the elapsed milliseconds printed after the commit.
        long inicioNanos = System.nanoTime();
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            // Declared outside the inner try so the finally block can close whichever statements
            // were actually prepared.
            PreparedStatement psCompleto = null;
            PreparedStatement psResto = null;
            try {
                // Deleting all rows and resetting the sequence inside the same transaction means a
                // later failure rolls the deletion back too. On success the new ids start again
                // from 1.
                if (reemplazar) {
                    limpiarEventosDentroDeTransaccion(con);
                }
                int total = lista.size();
                // Every position is pre-filled with null so set(posicion, ...) works by index. A
                // position never assigned would also be caught by the final check.
                List<Integer> ids = new ArrayList<>(Collections.nCopies(total, (Integer) null));

                // A full block binds 50 × 19 = 950 parameters. This one prepared statement is
                // reused for every full block.
                psCompleto = con.prepareStatement(
                        construirSqlInsertMultiple(FILAS_POR_SENTENCIA_MULTIVALOR));

                int indice = 0;
                int sentenciasEjecutadas = 0;
                int primerIdBloqueValidacion = 0;
                int ultimoIdBloqueValidacion = 0;
                int filasBloqueValidacion = 0;

                // Each pass inserts one block with one statement. For example, 120 events run as
                // blocks of 50, 50 and 20, and only the last one needs the shorter statement.
                while (indice < total) {
                    // Cancellation is checked before each statement. At most the current statement
                    // completes after a request, and the thrown CancellationException reaches the
                    // catch below, which rolls back the whole import.
                    verificarCancelacionImportacion(cancelacionSolicitada);
                    int filasSentencia = Math.min(FILAS_POR_SENTENCIA_MULTIVALOR, total - indice);
                    PreparedStatement ps;
                    if (filasSentencia == FILAS_POR_SENTENCIA_MULTIVALOR) {
                        ps = psCompleto;
                    } else {
                        // Only the final block can be shorter than 50, because every earlier block
                        // is full. The SQL for it is built with exactly that many row groups.
                        if (psResto != null) {
                            psResto.close();
                        }
                        psResto = con.prepareStatement(construirSqlInsertMultiple(filasSentencia));
                        ps = psResto;
                    }

                    // Clears the previous block's values so no parameter carries over from the
                    // last execution.
                    ps.clearParameters();
                    for (int fila = 0; fila < filasSentencia; fila++) {
                        EventoCelda evento = lista.get(indice + fila);
                        // A null event throws IllegalArgumentException, which rolls back
                        // everything already inserted in this call. The id is cleared until this
                        // block's id range is known.
                        validarEvento(evento);
                        evento.setIdEvento(null);
                        // Each row writes its 19 values after those of the rows before it. Row 0
                        // fills parameters 1 to 19, and row 2 fills 39 to 57.
                        cargarParametrosInsertUpdate(
                                ps,
                                evento,
                                fila * COLUMNAS_INSERT_IMPORTACION);
                    }

                    int afectadas = ps.executeUpdate();
                    // SUCCESS_NO_INFO is accepted because a driver may report success without a
                    // row count. Any other mismatch aborts the import.
                    if (afectadas != filasSentencia && afectadas != Statement.SUCCESS_NO_INFO) {
                        throw new SQLException("La Base de Datos Local informó "
                                + afectadas
                                + " fila(s) afectada(s), pero se esperaban "
                                + filasSentencia + ".");
                    }

                    // After a multi-row insert, last_insert_rowid gives the id of the last row in
                    // the block. The first id is derived from it below.
                    Integer ultimoId = obtenerUltimoIdInsertado(con);
                    if (ultimoId == null || ultimoId <= 0) {
                        throw new SQLException("La Base de Datos Local no devolvió el identificador "
                                + "del último registro después de persistir la sentencia multi-VALUES.");
                    }

                    // Assumes the block's ids are consecutive, for example ultimoId 250 with 50
                    // rows gives 201 to 250. The arithmetic is done in long so the bounds check
                    // sees an out-of-range value before the cast. Contiguity is confirmed later by
                    // validarRangoIdsGenerado.
                    long primerIdLong = (long) ultimoId - filasSentencia + 1L;
                    if (primerIdLong <= 0 || primerIdLong > Integer.MAX_VALUE) {
                        throw new SQLException(
                                "El rango id_evento generado para la sentencia multi-VALUES es inválido.");
                    }
                    int primerId = (int) primerIdLong;

                    // A zero counter means a new validation span starts with this block, so its
                    // first id is recorded.
                    if (filasBloqueValidacion == 0) {
                        primerIdBloqueValidacion = primerId;
                    }
                    ultimoIdBloqueValidacion = ultimoId;
                    filasBloqueValidacion += filasSentencia;

                    // Assigns primerId, primerId+1 and so on in list order, both into the event
                    // objects and into the returned list.
                    for (int fila = 0; fila < filasSentencia; fila++) {
                        int posicion = indice + fila;
                        int idEvento = primerId + fila;
                        EventoCelda eventoInsertado = lista.get(posicion);
                        eventoInsertado.setIdEvento(idEvento);
                        ids.set(posicion, idEvento);
                    }

                    indice += filasSentencia;
                    sentenciasEjecutadas++;

                    // Verifies the accumulated span every 5000 rows (100 full statements) and at
                    // the end. With 12000 events, checks and progress reports happen after 5000,
                    // 10000 and 12000 rows.
                    if (filasBloqueValidacion >= FILAS_POR_VALIDACION_RANGO || indice >= total) {
                        validarRangoIdsGenerado(
                                con,
                                primerIdBloqueValidacion,
                                ultimoIdBloqueValidacion,
                                filasBloqueValidacion);
                        // The observer is called on this thread while the transaction is still
                        // open, and only at validation points.
                        notificarProgresoPersistencia(observadorProgreso, indice, total);
                        // Resets the span so the next block starts a new range.
                        primerIdBloqueValidacion = 0;
                        ultimoIdBloqueValidacion = 0;
                        filasBloqueValidacion = 0;
                    }
                }

                // A last cancellation check before commit, so a request arriving after the final
                // statement still discards the import.
                verificarCancelacionImportacion(cancelacionSolicitada);
                // Confirms every position received a positive id before committing. Any gap aborts
                // the import and rolls it back.
                for (int i = 0; i < ids.size(); i++) {
                    Integer idEvento = ids.get(i);
                    if (idEvento == null || idEvento <= 0) {
                        throw new SQLException(
                                "No se resolvió id_evento para el evento " + (i + 1) + " del lote importado.");
                    }
                }

                con.commit();
                // Timing line printed only after a successful commit, with row count, statement
                // count and elapsed milliseconds.
                System.out.println("[ImportacionBaseLocal][15CJ] MULTI_VALUES_"
                        + FILAS_POR_SENTENCIA_MULTIVALOR + " | filas="
                        + total + " | sentencias=" + sentenciasEjecutadas
                        + " | ms=" + ((System.nanoTime() - inicioNanos) / 1_000_000L));
                return ids;
            } catch (Exception ex) {
                try {
                    con.rollback();
                } catch (SQLException rollbackEx) {
                    ex.addSuppressed(rollbackEx);
                }
                // A cancellation is rethrown unchanged so callers can tell it apart from a
                // persistence failure. Other runtime exceptions also pass through unchanged, and
                // checked ones are wrapped.
                if (ex instanceof java.util.concurrent.CancellationException) {
                    throw (java.util.concurrent.CancellationException) ex;
                }
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new RuntimeException(
                        "No se pudieron incorporar los eventos importados en La Base de Datos.",
                        ex);
            } finally {
                // Statements are closed before the outer try-with-resources closes the connection.
                // Close failures are ignored so they cannot hide the exception already in flight.
                if (psResto != null) {
                    try {
                        psResto.close();
                    } catch (SQLException ignored) {
                    }
                }
                if (psCompleto != null) {
                    try {
                        psCompleto.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
        } catch (SQLException ex) {
            // Reached when obtaining the connection, disabling auto-commit or closing the
            // connection fails.
            throw new RuntimeException("No se pudo iniciar la incorporación de eventos importados.", ex);
        }
    }

    /**
     * Builds the same column list as SQL_INSERTAR followed by filas groups of 19 placeholders, for
     * example filas = 2 gives 38 placeholders. A count of zero or less is rejected because the
     * statement would have no VALUES group.
     */
    private String construirSqlInsertMultiple(int filas) {
        if (filas <= 0) {
            throw new IllegalArgumentException(
                    "La cantidad de filas del INSERT debe ser mayor que cero.");
        }

        // The capacity is only an initial size estimate, and the builder grows if it is exceeded.
        StringBuilder sql = new StringBuilder(256 + (filas * 48));
        sql.append("INSERT INTO eventos_celda (")
                .append("orden, id_celda, calle, nro, localidad, provincia, ")
                .append("latitud, longitud, azimut, radio_cobertura, apertura, ")
                .append("empresa, expediente, origen, destino, inicio, fin, ")
                .append("modo_operacion, fecha_carga) VALUES ");

        for (int fila = 0; fila < filas; fila++) {
            if (fila > 0) {
                sql.append(',');
            }
            sql.append('(');
            for (int columna = 0; columna < COLUMNAS_INSERT_IMPORTACION; columna++) {
                if (columna > 0) {
                    sql.append(',');
                }
                sql.append('?');
            }
            sql.append(')');
        }
        sql.append(';');
        return sql.toString();
    }

    /**
     * A null supplier means cancellation is never requested.
     */
    private void verificarCancelacionImportacion(BooleanSupplier cancelacionSolicitada) {
        if (cancelacionSolicitada != null && cancelacionSolicitada.getAsBoolean()) {
            throw new java.util.concurrent.CancellationException(
                    "Importación cancelada durante el guardado en la Base de Datos Local.");
        }
    }

    /**
     * Checks JDBC batch results: the array must have one entry per expected statement, and each
     * entry must be 1 or SUCCESS_NO_INFO. EXECUTE_FAILED and any other count are rejected.
     */
    private void validarResultadoBatch(int[] resultados, int esperados) throws SQLException {
        if (resultados == null || resultados.length != esperados) {
            throw new SQLException(
                    "La Base de Datos Local informó un resultado incompleto para el lote de la Base de Datos Local: esperados=" + esperados
                            + ", recibidos=" + (resultados == null ? 0 : resultados.length) + ".");
        }
        for (int resultado : resultados) {
            if (resultado == Statement.EXECUTE_FAILED
                    || (resultado != 1 && resultado != Statement.SUCCESS_NO_INFO)) {
                throw new SQLException(
                        "Una inserción del lote de la Base de Datos Local no se confirmó correctamente (resultado="
                                + resultado + ").");
            }
        }
    }

    /**
     * First checks that the range size matches the expected count, for example 201 to 5200 for
     * 5000 rows. It then counts the rows actually present in that range. The count runs on the
     * importing connection, so it sees the import's own uncommitted rows.
     */
    private void validarRangoIdsGenerado(Connection con, int primerId, int ultimoId, int esperados)
            throws SQLException {
        // Computed in long so ultimoId - primerId + 1 cannot overflow near Integer.MAX_VALUE.
        if (primerId <= 0 || ultimoId < primerId || esperados <= 0 || (((long) ultimoId - primerId) + 1) != esperados) {
            throw new SQLException("El rango de id_evento generado no coincide con el tamaño del batch.");
        }

        String sql = "SELECT COUNT(*) FROM eventos_celda WHERE id_evento BETWEEN ? AND ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, primerId);
            ps.setInt(2, ultimoId);
            try (ResultSet rs = ps.executeQuery()) {
                int cantidad = rs.next() ? rs.getInt(1) : 0;
                // A different count means the range contains gaps or rows not inserted by this
                // import, so the ids assigned by arithmetic would be wrong.
                if (cantidad != esperados) {
                    throw new SQLException("El rango generado contiene " + cantidad
                            + " evento(s), pero el batch esperaba " + esperados + ".");
                }
            }
        }
    }

    /**
     * Runs inside the caller's transaction and does not commit. Removing the sqlite_sequence entry
     * makes AUTOINCREMENT restart numbering for eventos_celda.
     */
    private void limpiarEventosDentroDeTransaccion(Connection con) throws SQLException {
        try (PreparedStatement psDelete = con.prepareStatement("DELETE FROM eventos_celda;");
                PreparedStatement psReset = con.prepareStatement(
                        "DELETE FROM sqlite_sequence WHERE name = 'eventos_celda';")) {
            psDelete.executeUpdate();
            psReset.executeUpdate();
        }
    }

    /**
     * Negative values are clamped to zero before the observer receives them. Nothing is called
     * when the observer is null.
     */
    private void notificarProgresoPersistencia(
            BiConsumer<Integer, Integer> observador,
            int procesados,
            int total) {
        if (observador != null) {
            observador.accept(Math.max(0, procesados), Math.max(0, total));
        }
    }

    /**
     * COALESCE makes an empty table report 0. The value is read as a long so a maximum beyond the
     * int range is detected instead of wrapping in the cast.
     */
    public int obtenerMaximoIdEvento() {
        String sql = "SELECT COALESCE(MAX(id_evento), 0) FROM eventos_celda;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            long maximo = rs.next() ? Math.max(0L, rs.getLong(1)) : 0L;
            if (maximo > Integer.MAX_VALUE) {
                throw new IllegalStateException("El identificador de evento excede el rango admitido por BELDELOR.");
            }
            return (int) maximo;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo obtener el máximo id_evento persistido.", ex);
        }
    }

    /**
     * Returns the highest orden plus one, so an empty table gives 1. The result is never below 1,
     * and values beyond the int range raise IllegalStateException.
     */
    public int obtenerSiguienteOrdenPersistido() {
        String sql = "SELECT COALESCE(MAX(orden), 0) + 1 FROM eventos_celda;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            long siguiente = rs.next() ? Math.max(1L, rs.getLong(1)) : 1L;
            if (siguiente > Integer.MAX_VALUE) {
                throw new IllegalStateException("La numeración de eventos excede el rango admitido por BELDELOR.");
            }
            return (int) siguiente;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo obtener el siguiente orden persistido.", ex);
        }
    }

    /**
     * Rows come back by orden, with ties broken by id. Each row goes through mapearEvento, which
     * normalizes the stored dates.
     */
    public List<EventoCelda> listarTodos() {
        List<EventoCelda> lista = new ArrayList<>();
        String sql = "SELECT id_evento, orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, inicio, fin, modo_operacion, fecha_carga FROM eventos_celda ORDER BY orden ASC, id_evento ASC;";

        try (Connection con = ConexionSQLite.obtenerConexion();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                lista.add(mapearEvento(rs));
            }

        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los eventos de celda.", e);
        }

        return lista;
    }

    /**
     * Recupera una selección puntual de eventos. Los identificadores se consultan
     * por lotes y el resultado respeta el orden en que fueron solicitados.
     */
    public List<EventoCelda> listarPorIds(Collection<Integer> idsEventos) {
        // Keeps only positive ids and drops duplicates while keeping first-occurrence order. For
        // example, [7, null, 3, 7, -1] becomes [7, 3].
        LinkedHashSet<Integer> idsSeguros = new LinkedHashSet<>();
        if (idsEventos != null) {
            for (Integer idEvento : idsEventos) {
                if (idEvento != null && idEvento > 0) {
                    idsSeguros.add(idEvento);
                }
            }
        }

        if (idsSeguros.isEmpty()) {
            return Collections.emptyList();
        }

        List<Integer> ordenSolicitado = new ArrayList<>(idsSeguros);
        Map<Integer, EventoCelda> porId = new LinkedHashMap<>();
        // Limits how many placeholders one IN list binds. For example, 1000 ids run as queries of
        // 400, 400 and 200.
        int tamanoLote = 400;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            for (int inicio = 0; inicio < ordenSolicitado.size(); inicio += tamanoLote) {
                int fin = Math.min(inicio + tamanoLote, ordenSolicitado.size());
                List<Integer> lote = ordenSolicitado.subList(inicio, fin);
                StringBuilder marcadores = new StringBuilder();
                for (int i = 0; i < lote.size(); i++) {
                    if (i > 0) {
                        marcadores.append(',');
                    }
                    marcadores.append('?');
                }
                String sql = "SELECT id_evento, orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, inicio, fin, modo_operacion, fecha_carga FROM eventos_celda WHERE id_evento IN (" + marcadores + ");";

                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    for (int i = 0; i < lote.size(); i++) {
                        ps.setInt(i + 1, lote.get(i));
                    }

                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            EventoCelda evento = mapearEvento(rs);
                            // Rows arrive in whatever order the query returns them, so they are
                            // collected by id and reordered afterwards.
                            porId.put(evento.getIdEvento(), evento);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron recuperar los eventos seleccionados.", e);
        }

        // Rebuilds the result in the requested order. Ids with no stored row are skipped, so the
        // result can be shorter than the input.
        List<EventoCelda> resultado = new ArrayList<>();
        for (Integer idEvento : ordenSolicitado) {
            EventoCelda evento = porId.get(idEvento);
            if (evento != null) {
                resultado.add(evento);
            }
        }
        return resultado;
    }

    /**
     * Returns the events linked to the subscriber through evento_abonado, by orden then id. A
     * non-positive id is rejected before any connection is opened.
     */
    public List<EventoCelda> listarPorAbonado(long idAbonado) {
        if (idAbonado <= 0) {
            throw new IllegalArgumentException("idAbonado debe ser mayor que cero.");
        }

        List<EventoCelda> lista = new ArrayList<>();
        String sql = "SELECT e.id_evento, e.orden, e.id_celda, e.calle, e.nro, e.localidad, e.provincia, "
                + "e.latitud, e.longitud, e.azimut, e.radio_cobertura, e.apertura, e.empresa, "
                + "e.expediente, e.origen, e.destino, e.inicio, e.fin, e.modo_operacion, e.fecha_carga "
                + "FROM eventos_celda e "
                + "INNER JOIN evento_abonado ea ON ea.id_evento = e.id_evento "
                + "WHERE ea.id_abonado = ? "
                + "ORDER BY e.orden ASC, e.id_evento ASC;";

        try (Connection con = ConexionSQLite.obtenerConexion();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lista.add(mapearEvento(rs));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los eventos del abonado.", e);
        }

        return lista;
    }

    /**
     * Selects events with no row in evento_abonado, in the same order as listarTodos.
     */
    public List<EventoCelda> listarSinAsignar() {
        List<EventoCelda> lista = new ArrayList<>();
        String sql = "SELECT e.id_evento, e.orden, e.id_celda, e.calle, e.nro, e.localidad, e.provincia, "
                + "e.latitud, e.longitud, e.azimut, e.radio_cobertura, e.apertura, e.empresa, "
                + "e.expediente, e.origen, e.destino, e.inicio, e.fin, e.modo_operacion, e.fecha_carga "
                + "FROM eventos_celda e "
                + "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ea WHERE ea.id_evento = e.id_evento) "
                + "ORDER BY e.orden ASC, e.id_evento ASC;";

        try (Connection con = ConexionSQLite.obtenerConexion();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                lista.add(mapearEvento(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los eventos sin asignar.", e);
        }

        return lista;
    }

    /**
     * One entry per active subscriber, ordered by id. The LEFT JOIN with COUNT(ea.id_evento) gives
     * 0 to an active subscriber with no linked events instead of dropping it.
     */
    public Map<Long, Integer> contarPorAbonadosActivos() {
        Map<Long, Integer> conteos = new LinkedHashMap<>();
        String sql = "SELECT a.id_abonado, COUNT(ea.id_evento) AS total "
                + "FROM abonados a "
                + "LEFT JOIN evento_abonado ea ON ea.id_abonado = a.id_abonado "
                + "WHERE a.activo = 1 "
                + "GROUP BY a.id_abonado "
                + "ORDER BY a.id_abonado ASC;";

        try (Connection con = ConexionSQLite.obtenerConexion();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                conteos.put(rs.getLong("id_abonado"), rs.getInt("total"));
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron contar los eventos de los abonados activos.", e);
        }

        return conteos;
    }

    /**
     * Counts the same set of rows that listarSinAsignar returns.
     */
    public int contarSinAsignar() {
        String sql = "SELECT COUNT(*) AS total FROM eventos_celda e "
                + "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ea WHERE ea.id_evento = e.id_evento);";

        try (Connection con = ConexionSQLite.obtenerConexion();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt("total") : 0;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron contar los eventos sin asignar.", e);
        }
    }

    /**
     * orden is not forced to be unique here, so the row with the lowest id for that orden is
     * returned. Returns null when no row matches.
     */
    public EventoCelda obtenerPorOrden(int orden) {
        String sql = "SELECT id_evento, orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, inicio, fin, modo_operacion, fecha_carga FROM eventos_celda WHERE orden = ? ORDER BY id_evento ASC LIMIT 1;";

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, orden);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        return mapearEvento(rs);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo obtener el evento por orden.", e);
        }

        return null;
    }

    /**
     * Opens and closes its own connection around the connection-based lookup.
     */
    public EventoCelda obtenerPorId(int idEvento) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return obtenerPorId(con, idEvento);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo obtener el evento por ID.", e);
        }
    }

    /**
     * Rejects a null connection or a non-positive id. Returns null when the id is not stored.
     */
    public EventoCelda obtenerPorId(Connection con, int idEvento) throws SQLException {
        validarConexion(con);
        validarIdEvento(idEvento);

        String sql = "SELECT id_evento, orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, inicio, fin, modo_operacion, fecha_carga FROM eventos_celda WHERE id_evento = ? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, idEvento);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapearEvento(rs) : null;
            }
        }
    }

    /**
     * Uses its own connection in the mode ConexionSQLite provides.
     */
    public boolean actualizarPorId(EventoCelda evento) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return actualizarPorId(con, evento);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo actualizar el evento por ID.", e);
        }
    }

    /**
     * Requires a positive id. Returns true only when exactly one row changed, so a missing id
     * gives false. modo_operacion and fecha_carga are not updated, but the event's modoOperacion
     * still drives how fin is normalized.
     */
    public boolean actualizarPorId(Connection con, EventoCelda evento) throws SQLException {
        validarConexion(con);
        validarEvento(evento);
        if (evento.getIdEvento() == null || evento.getIdEvento() <= 0) {
            throw new IllegalArgumentException("El evento debe poseer un id_evento válido para actualizarse.");
        }

        String sql = "UPDATE eventos_celda SET orden = ?, id_celda = ?, calle = ?, nro = ?, "
                + "localidad = ?, provincia = ?, latitud = ?, longitud = ?, azimut = ?, "
                + "radio_cobertura = ?, apertura = ?, empresa = ?, expediente = ?, origen = ?, "
                + "destino = ?, inicio = ?, fin = ? "
                + "WHERE id_evento = ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // A null orden is stored as 0, as in the insert path.
            ps.setInt(1, evento.getOrden() == null ? 0 : evento.getOrden());
            ps.setString(2, safe(evento.getIdCelda()));
            ps.setString(3, safe(evento.getCalle()));
            ps.setString(4, safe(evento.getNro()));
            ps.setString(5, safe(evento.getLocalidad()));
            ps.setString(6, safe(evento.getProvincia()));
            ps.setString(7, safe(evento.getLatitud()));
            ps.setString(8, safe(evento.getLongitud()));
            ps.setString(9, safe(evento.getAzimut()));
            ps.setString(10, safe(evento.getRadioCobertura()));
            ps.setString(11, safe(evento.getApertura()));
            ps.setString(12, safe(evento.getEmpresa()));
            ps.setString(13, safe(evento.getExpediente()));
            ps.setString(14, safe(evento.getOrigen()));
            ps.setString(15, safe(evento.getDestino()));
            // Both dates are normalized and written back into the event before binding.
            ps.setString(16, inicioParaPersistir(evento));
            ps.setString(17, finParaPersistir(evento));
            // The id goes into parameter 18, the WHERE clause, after the 17 SET values.
            ps.setInt(18, evento.getIdEvento());
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Makes the table match the given list in one transaction. Events without a positive id are
     * inserted, those with one are updated, and stored ids missing from the list are deleted. The
     * ids are returned in list order. For example, stored {1,2,3} and a list [id 2, new, id 1]
     * update 2, insert a new row with a fresh id, update 1 and delete 3.
     */
    public List<Integer> sincronizarConservandoIdentificadores(List<EventoCelda> eventos) {
        // Works on a copy, so changes the caller makes to its list during the call do not affect
        // the iteration.
        List<EventoCelda> lista = eventos == null ? Collections.emptyList() : new ArrayList<>(eventos);

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                Set<Integer> idsExistentes = listarIds(con);
                Set<Integer> idsRecibidos = new LinkedHashSet<>();
                // Validation runs before any write and fills idsRecibidos with every id that must
                // be kept.
                validarListaSincronizacion(lista, idsExistentes, idsRecibidos);

                List<Integer> idsResultado = new ArrayList<>();
                for (EventoCelda evento : lista) {
                    Integer idEvento = normalizarId(evento.getIdEvento());
                    if (idEvento == null) {
                        // insertar sets the new id on the event, and that id is added to the
                        // result.
                        idEvento = insertar(con, evento);
                    } else if (!actualizarPorId(con, evento)) {
                        throw new SQLException("No se encontró el id_evento " + idEvento + " durante la sincronización.");
                    }
                    idsResultado.add(idEvento);
                }

                // Deletion runs after all inserts and updates, on the stored ids that did not
                // appear in the list.
                Set<Integer> idsAEliminar = new LinkedHashSet<>(idsExistentes);
                idsAEliminar.removeAll(idsRecibidos);
                eliminarPorIds(con, idsAEliminar);
                con.commit();
                return idsResultado;
            } catch (Exception e) {
                try {
                    con.rollback();
                } catch (SQLException rollbackEx) {
                    e.addSuppressed(rollbackEx);
                }
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(
                        "No se pudo sincronizar la tabla General conservando los identificadores de los eventos.", e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo iniciar la sincronización de eventos.", e);
        }
    }

    /**
     * Matches rows by orden, so every row sharing that orden receives the same values. It silently
     * does nothing for a null event or a null orden. Unlike actualizarPorId, it also writes
     * modo_operacion and fecha_carga.
     */
    public void actualizarPorOrden(EventoCelda evento) {
        if (evento == null || evento.getOrden() == null)
            return;

        String sql = "UPDATE eventos_celda SET "
                + "id_celda = ?, calle = ?, nro = ?, localidad = ?, provincia = ?, "
                + "latitud = ?, longitud = ?, azimut = ?, radio_cobertura = ?, apertura = ?, "
                + "empresa = ?, expediente = ?, origen = ?, destino = ?, "
                + "inicio = ?, fin = ?, modo_operacion = ?, fecha_carga = ? "
                + "WHERE orden = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
                PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setString(1, safe(evento.getIdCelda()));
            ps.setString(2, safe(evento.getCalle()));
            ps.setString(3, safe(evento.getNro()));
            ps.setString(4, safe(evento.getLocalidad()));
            ps.setString(5, safe(evento.getProvincia()));
            ps.setString(6, safe(evento.getLatitud()));
            ps.setString(7, safe(evento.getLongitud()));
            ps.setString(8, safe(evento.getAzimut()));
            ps.setString(9, safe(evento.getRadioCobertura()));
            ps.setString(10, safe(evento.getApertura()));
            ps.setString(11, safe(evento.getEmpresa()));
            ps.setString(12, safe(evento.getExpediente()));
            ps.setString(13, safe(evento.getOrigen()));
            ps.setString(14, safe(evento.getDestino()));
            ps.setString(15, inicioParaPersistir(evento));
            ps.setString(16, finParaPersistir(evento));
            ps.setString(17, safe(evento.getModoOperacion()));
            ps.setString(18, safe(evento.getFechaCarga()));
            ps.setInt(19, evento.getOrden());

            ps.executeUpdate();

        } catch (SQLException e) {
            throw new RuntimeException("No se pudo actualizar el evento por orden.", e);
        }
    }

    /**
     * Deletes every row with that orden and does not renumber the others.
     */
    public void eliminarPorOrden(int orden) {
        String sql = "DELETE FROM eventos_celda WHERE orden = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
                PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, orden);
            ps.executeUpdate();

        } catch (SQLException e) {
            throw new RuntimeException("No se pudo eliminar el evento por orden.", e);
        }
    }

    /**
     * Uses its own connection. Returns true only if exactly one row was deleted.
     */
    public boolean eliminarPorId(int idEvento) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return eliminarPorId(con, idEvento);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo eliminar el evento por ID.", e);
        }
    }

    /**
     * In one transaction, removes the event's subscriber links, deletes the event and renumbers
     * orden as 1..n only if a row was actually deleted. For example, ordenes 1,2,3,4 with the
     * second removed become 1,2,3.
     */
    public boolean eliminarPorIdYReenumerar(int idEvento) {
        validarIdEvento(idEvento);
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // Links are removed before the event row, so no evento_abonado row keeps pointing
                // at the deleted id.
                eliminarRelacionesEvento(con, idEvento);
                boolean eliminado = eliminarPorId(con, idEvento);
                if (eliminado) {
                    reenumerarOrdenesPorId(con);
                }
                con.commit();
                return eliminado;
            } catch (Exception e) {
                try {
                    con.rollback();
                } catch (SQLException rollbackEx) {
                    e.addSuppressed(rollbackEx);
                }
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException("No se pudo eliminar y reenumerar el evento.", e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo iniciar la eliminación centralizada.", e);
        }
    }

    /**
     * Does not commit, so it takes part in the caller's transaction.
     */
    public boolean eliminarPorId(Connection con, int idEvento) throws SQLException {
        validarConexion(con);
        validarIdEvento(idEvento);
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM eventos_celda WHERE id_evento = ?;")) {
            ps.setInt(1, idEvento);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Clears everything in one transaction. Completed imports that still have events are first
     * marked as withdrawn, then all links and events are deleted and the id sequence is reset.
     */
    public void eliminarTodos() {
        // This must run before the events are deleted, because its EXISTS test looks for events
        // belonging to each import.
        String sqlRetirarImportaciones = "UPDATE importaciones SET "
                + "estado = 'RETIRADA_DATASET', "
                + "detalle = COALESCE(detalle, '') || '; retiro_dataset=ELIMINAR_TABLA_COMPLETA' "
                + "WHERE UPPER(estado) = 'COMPLETADA' AND EXISTS ("
                + "SELECT 1 FROM eventos_celda e WHERE e.id_importacion = importaciones.id_importacion"
                + ");";
        String sqlRelaciones = "DELETE FROM evento_abonado;";
        String sqlEventos = "DELETE FROM eventos_celda;";
        String sqlResetEventos = "DELETE FROM sqlite_sequence WHERE name = 'eventos_celda';";

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // The previous commit mode is saved so the finally block can restore it whether the
            // deletes succeed or fail.
            boolean autoCommitAnterior = con.getAutoCommit();
            con.setAutoCommit(false);
            try (PreparedStatement psRetirarImportaciones = con.prepareStatement(sqlRetirarImportaciones);
                    PreparedStatement psRelaciones = con.prepareStatement(sqlRelaciones);
                    PreparedStatement psEventos = con.prepareStatement(sqlEventos);
                    PreparedStatement psResetEventos = con.prepareStatement(sqlResetEventos)) {
                psRetirarImportaciones.executeUpdate();
                psRelaciones.executeUpdate();
                psEventos.executeUpdate();
                psResetEventos.executeUpdate();
                con.commit();
            } catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException rollbackEx) {
                    ex.addSuppressed(rollbackEx);
                }
                // The original exception is rethrown after rollback and wrapped by the outer
                // catch.
                throw ex;
            } finally {
                try {
                    con.setAutoCommit(autoCommitAnterior);
                } catch (SQLException ignored) {
                }
            }

        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron eliminar todos los eventos.", e);
        }
    }

    /**
     * Returns 0 if the count query yields no row.
     */
    public int contar() {
        String sql = "SELECT COUNT(*) AS total FROM eventos_celda;";

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            try (PreparedStatement ps = con.prepareStatement(sql);
                    ResultSet rs = ps.executeQuery()) {

                if (rs.next()) {
                    return rs.getInt("total");
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo contar la cantidad de eventos.", e);
        }

        return 0;
    }

    /**
     * In one transaction, deletes every event, resets the id sequence so new ids start at 1 and
     * batch-inserts the given events. A null list leaves the table empty once committed. Generated
     * ids are not set on the events.
     */
    public void reemplazarTodos(List<EventoCelda> eventos) {
        String sqlDelete = "DELETE FROM eventos_celda;";
        String sqlReset = "DELETE FROM sqlite_sequence WHERE name = 'eventos_celda';";

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);

            try (PreparedStatement psDelete = con.prepareStatement(sqlDelete);
                    PreparedStatement psReset = con.prepareStatement(sqlReset)) {
                psDelete.executeUpdate();
                psReset.executeUpdate();
            }

            try (PreparedStatement psInsert = con.prepareStatement(SQL_INSERTAR)) {
                if (eventos != null) {
                    for (EventoCelda evento : eventos) {
                        cargarParametrosInsertUpdate(psInsert, evento);
                        psInsert.addBatch();
                    }
                    psInsert.executeBatch();
                }
            }

            con.commit();

        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron reemplazar los eventos de celda.", e);
        }
    }

    /**
     * Removes only the links of that event. The event row itself stays for the caller to delete.
     */
    private void eliminarRelacionesEvento(Connection con, int idEvento) throws SQLException {
        validarConexion(con);
        validarIdEvento(idEvento);
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM evento_abonado WHERE id_evento = ?;")) {
            ps.setInt(1, idEvento);
            ps.executeUpdate();
        }
    }

    /**
     * Reads ids in their current orden, with ties broken by id, then assigns orden 1..n in that
     * sequence. For example, ids 10,12,11,13 with ordenes 1,3,3,7 are read as 10,11,12,13 and get
     * 1,2,3,4.
     */
    private void reenumerarOrdenesPorId(Connection con) throws SQLException {
        validarConexion(con);
        List<Integer> idsOrdenados = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT id_evento FROM eventos_celda ORDER BY orden ASC, id_evento ASC;");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                idsOrdenados.add(rs.getInt("id_evento"));
            }
        }
        try (PreparedStatement ps = con.prepareStatement("UPDATE eventos_celda SET orden = ? WHERE id_evento = ?;")) {
            int orden = 1;
            for (Integer idEvento : idsOrdenados) {
                ps.setInt(1, orden++);
                ps.setInt(2, idEvento);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Binds a single-row statement starting at parameter 1.
     */
    private void cargarParametrosInsertUpdate(PreparedStatement ps, EventoCelda evento) throws SQLException {
        cargarParametrosInsertUpdate(ps, evento, 0);
    }

    /**
     * The counter is pre-incremented, so the first value lands at desplazamiento + 1. The 19
     * setters must stay in step with COLUMNAS_INSERT_IMPORTACION and the column lists of both
     * insert statements. A null orden becomes 0 and null text becomes an empty string.
     */
    private void cargarParametrosInsertUpdate(PreparedStatement ps, EventoCelda evento, int desplazamiento)
            throws SQLException {
        int i = desplazamiento;
        ps.setInt(++i, evento.getOrden() == null ? 0 : evento.getOrden());
        ps.setString(++i, safe(evento.getIdCelda()));
        ps.setString(++i, safe(evento.getCalle()));
        ps.setString(++i, safe(evento.getNro()));
        ps.setString(++i, safe(evento.getLocalidad()));
        ps.setString(++i, safe(evento.getProvincia()));
        ps.setString(++i, safe(evento.getLatitud()));
        ps.setString(++i, safe(evento.getLongitud()));
        ps.setString(++i, safe(evento.getAzimut()));
        ps.setString(++i, safe(evento.getRadioCobertura()));
        ps.setString(++i, safe(evento.getApertura()));
        ps.setString(++i, safe(evento.getEmpresa()));
        ps.setString(++i, safe(evento.getExpediente()));
        ps.setString(++i, safe(evento.getOrigen()));
        ps.setString(++i, safe(evento.getDestino()));
        ps.setString(++i, inicioParaPersistir(evento));
        ps.setString(++i, finParaPersistir(evento));
        ps.setString(++i, safe(evento.getModoOperacion()));
        ps.setString(++i, safe(evento.getFechaCarga()));
    }

    /**
     * Reads every stored id inside the caller's transaction, in ascending order.
     */
    private Set<Integer> listarIds(Connection con) throws SQLException {
        validarConexion(con);
        Set<Integer> ids = new LinkedHashSet<>();
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT id_evento FROM eventos_celda ORDER BY id_evento ASC;");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getInt("id_evento"));
            }
        }
        return ids;
    }

    /**
     * Null or non-positive ids are skipped. An empty or null set returns before a statement is
     * prepared.
     */
    private void eliminarPorIds(Connection con, Set<Integer> idsEventos) throws SQLException {
        validarConexion(con);
        if (idsEventos == null || idsEventos.isEmpty()) {
            return;
        }

        try (PreparedStatement ps = con.prepareStatement("DELETE FROM eventos_celda WHERE id_evento = ?;")) {
            for (Integer idEvento : idsEventos) {
                if (idEvento == null || idEvento <= 0) {
                    continue;
                }
                ps.setInt(1, idEvento);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Rejects null events, ids not already stored, and ids repeated in the list. Events whose id
     * is null or not positive are treated as new and skipped here. Each accepted id is added to
     * idsRecibidos as a side effect.
     */
    private void validarListaSincronizacion(List<EventoCelda> eventos, Set<Integer> idsExistentes,
            Set<Integer> idsRecibidos) {
        for (int i = 0; i < eventos.size(); i++) {
            EventoCelda evento = eventos.get(i);
            if (evento == null) {
                throw new IllegalArgumentException("La fila " + (i + 1) + " no contiene un evento válido.");
            }

            Integer idEvento = normalizarId(evento.getIdEvento());
            if (idEvento == null) {
                continue;
            }

            if (!idsExistentes.contains(idEvento)) {
                throw new IllegalArgumentException("El id_evento " + idEvento + " no existe en la base de datos.");
            }
            if (!idsRecibidos.add(idEvento)) {
                throw new IllegalArgumentException("El id_evento " + idEvento + " aparece más de una vez en la tabla.");
            }
        }
    }

    /**
     * Reads the last rowid generated on this connection. Returns null only when the query yields
     * no row.
     */
    private Integer obtenerUltimoIdInsertado(Connection con) throws SQLException {
        validarConexion(con);
        try (PreparedStatement ps = con.prepareStatement("SELECT last_insert_rowid() AS id_evento;");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt("id_evento") : null;
        }
    }

    /**
     * Maps null, zero and negative ids to null, which the synchronization uses to mean a new
     * event.
     */
    private Integer normalizarId(Integer idEvento) {
        return idEvento != null && idEvento > 0 ? idEvento : null;
    }

    /**
     * Throws IllegalArgumentException for a null connection before any statement is prepared.
     */
    private void validarConexion(Connection con) {
        if (con == null) {
            throw new IllegalArgumentException("La conexión no puede ser nula.");
        }
    }

    /**
     * Throws IllegalArgumentException for a null event, so binding never dereferences null.
     */
    private void validarEvento(EventoCelda evento) {
        if (evento == null) {
            throw new IllegalArgumentException("El evento no puede ser nulo.");
        }
    }

    /**
     * Ids must be strictly positive, so 0 and negatives are rejected.
     */
    private void validarIdEvento(int idEvento) {
        if (idEvento <= 0) {
            throw new IllegalArgumentException("idEvento debe ser mayor que cero.");
        }
    }

    /**
     * Builds an event from the current row. getInt turns a SQL NULL id or orden into 0. Dates are
     * normalized on read only when recognizable, and fin uses modo_operacion, so that column is
     * read first.
     */
    private EventoCelda mapearEvento(ResultSet rs) throws SQLException {
        EventoCelda evento = new EventoCelda();
        evento.setIdEvento(rs.getInt("id_evento"));
        evento.setOrden(rs.getInt("orden"));
        evento.setIdCelda(rs.getString("id_celda"));
        evento.setCalle(rs.getString("calle"));
        evento.setNro(rs.getString("nro"));
        evento.setLocalidad(rs.getString("localidad"));
        evento.setProvincia(rs.getString("provincia"));
        evento.setLatitud(rs.getString("latitud"));
        evento.setLongitud(rs.getString("longitud"));
        evento.setAzimut(rs.getString("azimut"));
        evento.setRadioCobertura(rs.getString("radio_cobertura"));
        evento.setApertura(rs.getString("apertura"));
        evento.setEmpresa(rs.getString("empresa"));
        evento.setExpediente(rs.getString("expediente"));
        evento.setOrigen(rs.getString("origen"));
        evento.setDestino(rs.getString("destino"));

        String modoOperacion = rs.getString("modo_operacion");
        evento.setInicio(NormalizadorFechaHora.normalizarSiReconocible(rs.getString("inicio")));
        evento.setFin(NormalizadorFechaHora.normalizarFinSiReconocible(rs.getString("fin"), modoOperacion));

        evento.setModoOperacion(modoOperacion);
        evento.setFechaCarga(rs.getString("fecha_carga"));
        return evento;
    }

    /**
     * Normalizes the event's inicio and stores the result back in the event, so after a write the
     * object holds exactly what was persisted.
     */
    private String inicioParaPersistir(EventoCelda evento) {
        validarEvento(evento);
        String normalizado = NormalizadorFechaHora.normalizarInicioEvento(evento.getInicio());
        evento.setInicio(normalizado);
        return normalizado;
    }

    /**
     * Normalizes fin according to the event's operating mode and writes the result back into the
     * event.
     */
    private String finParaPersistir(EventoCelda evento) {
        validarEvento(evento);
        String normalizado = NormalizadorFechaHora.normalizarFinEvento(evento.getFin(), evento.getModoOperacion());
        evento.setFin(normalizado);
        return normalizado;
    }

    /**
     * Turns null into an empty string, so text columns written through this class never receive
     * NULL.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor;
    }
}
