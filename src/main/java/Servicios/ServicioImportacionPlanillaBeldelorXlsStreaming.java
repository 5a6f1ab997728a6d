/*
 * Streams cell events read from an XLS sheet into the eventos_celda table of a local SQLite
 * database, inside one transaction that is committed only after every count check passes. importar
 * optionally empties the table, picks the first order number, then gives the streaming reader a
 * callback that numbers each event, binds it to a single prepared INSERT and flushes a batch
 * whenever the pending count reaches the chosen batch size. After the read it flushes the
 * remainder, compares the declared, emitted and persisted counts, collects the id_evento values
 * created by this run and commits. A cancellation reaching the outer handler rolls back and
 * returns a cancelled Resultado, while other failures roll back and propagate as runtime
 * exceptions.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Mibelio.LectorPlanillaBeldelorXlsStreaming;

import Modelo.EventoCelda;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Persistencia streaming de una Planilla XLS por lotes dentro de una transacción.
 */
public final class ServicioImportacionPlanillaBeldelorXlsStreaming {

    /**
     * Holds 19 placeholders in column order; cargarParametros must bind values in exactly this
     * order.
     */
    private static final String SQL_INSERTAR = "INSERT INTO eventos_celda (" + "orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, azimut, radio_cobertura, " + "apertura, empresa, expediente, origen, destino, inicio, fin, modo_operacion, fecha_carga" + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * Batch sizes are picked by resolverTamanoBatch from the expected event count, so larger
     * imports run fewer executeBatch calls.
     */
    private static final int BATCH_ESTANDAR = 1000;
    private static final int BATCH_MEDIO = 3000;
    private static final int BATCH_GRANDE = 6000;
    /**
     * Both thresholds are inclusive, so exactly 10000 expected events already uses BATCH_MEDIO.
     */
    private static final int UMBRAL_MEDIO = 10000;
    private static final int UMBRAL_GRANDE = 50000;

    /**
     * Immutable summary of one import, built only by importar for both the committed and the
     * cancelled outcome.
     */
    public static final class Resultado {

        private final boolean exitoso;
        private final boolean cancelado;
        private final int registrosImportados;
        private final int tamanoBatch;
        private final int ejecucionesBatch;
        private final long duracionMilisegundos;
        private final List<Integer> idsEventos;
        private final String mensaje;

        /**
         * Clamps negative counts and durations to zero and the batch size to at least 1, copies
         * the id list into an unmodifiable list, and turns a null message into an empty string.
         */
        private Resultado(boolean exitoso, boolean cancelado, int registrosImportados, int tamanoBatch, int ejecucionesBatch, long duracionMilisegundos, List<Integer> idsEventos, String mensaje) {
            this.exitoso = exitoso;
            this.cancelado = cancelado;
            this.registrosImportados = Math.max(0, registrosImportados);
            this.tamanoBatch = Math.max(1, tamanoBatch);
            this.ejecucionesBatch = Math.max(0, ejecucionesBatch);
            this.duracionMilisegundos = Math.max(0L, duracionMilisegundos);
            this.idsEventos = idsEventos == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(idsEventos));
            this.mensaje = mensaje == null ? "" : mensaje;
        }

        public boolean isExitoso() {
            return exitoso;
        }

        public boolean isCancelado() {
            return cancelado;
        }

        public int getRegistrosImportados() {
            return registrosImportados;
        }

        public int getTamanoBatch() {
            return tamanoBatch;
        }

        public int getEjecucionesBatch() {
            return ejecucionesBatch;
        }

        public long getDuracionMilisegundos() {
            return duracionMilisegundos;
        }

        public List<Integer> getIdsEventos() {
            return idsEventos;
        }

        public String getMensaje() {
            return mensaje;
        }
    }

    /**
     * Requires an existing file and a positive expected count, otherwise throws
     * IllegalArgumentException before touching the database; returns a Resultado on success or
     * cancellation and throws a RuntimeException on any other failure.
     */
    public Resultado importar(File archivo, boolean reemplazar, int cantidadEsperada, BooleanSupplier cancelacionSolicitada, BiConsumer<Integer, Integer> observadorProgreso) {
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo XLS no existe o no es válido.");
        }
        if (cantidadEsperada <= 0) {
            throw new IllegalArgumentException("La cantidad esperada de eventos XLS debe ser mayor que cero.");
        }
        long inicio = System.nanoTime();
        int tamanoBatch = resolverTamanoBatch(cantidadEsperada);
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Disabling auto-commit puts the DELETE, every insert and the id query in one
            // transaction, so a rollback also restores rows removed by the replace option.
            con.setAutoCommit(false);
            try {
                verificarCancelacion(cancelacionSolicitada);
                if (reemplazar) {
                    try (PreparedStatement ps = con.prepareStatement("DELETE FROM eventos_celda;")) {
                        ps.executeUpdate();
                    }
                }
                // Read after the optional DELETE, so in replace mode this is 0; every id above
                // this value is treated as created by this import.
                int idMaximoAntes = obtenerMaximoIdEvento(con);
                // Replace mode restarts numbering at 1, while append continues after the current
                // maximum orden, e.g. 41 when the table tops out at 40.
                final int ordenInicial = reemplazar ? 1 : obtenerSiguienteOrden(con);
                // Single-element arrays let the lambda change these counters, since captured
                // locals must be effectively final.
                final int[] pendientes = {0};
                final int[] persistidos = {0};
                final int[] ejecuciones = {0};
                final int[] secuenciaRecibida = {0};
                try (PreparedStatement ps = con.prepareStatement(SQL_INSERTAR)) {
                    // The callback overwrites each event's orden with its own running sequence, so
                    // with ordenInicial 41 the third event received gets orden 43.
                    LectorPlanillaBeldelorXlsStreaming.ResultadoRecorrido recorrido = LectorPlanillaBeldelorXlsStreaming.recorrerEventos(archivo, ordenInicial, null, cancelacionSolicitada, evento -> {
                        verificarCancelacion(cancelacionSolicitada);
                        try {
                            evento.setOrden(ordenInicial + secuenciaRecibida[0]);
                            secuenciaRecibida[0]++;
                            cargarParametros(ps, evento);
                            ps.addBatch();
                            pendientes[0]++;
                            // Progress is reported only after a flush, so with a batch of 1000 the
                            // observer sees 1000, 2000 and so on, then the final total.
                            if (pendientes[0] >= tamanoBatch) {
                                ejecutarBatch(ps, pendientes[0], persistidos, ejecuciones);
                                pendientes[0] = 0;
                                notificar(observadorProgreso, persistidos[0], cantidadEsperada);
                            }
                        } catch (SQLException ex) {
                            // The callback cannot throw the checked SQLException, so it travels
                            // wrapped and is unwrapped in the catch below.
                            throw new ErrorPersistenciaStreaming(ex);
                        }
                    });
                    // The reader outcome is checked in this order: unusable reading with its
                    // fallback reason, then cancellation, then any other unsuccessful finish,
                    // whose empty message gets a default text.
                    if (!recorrido.isAplicable()) {
                        throw new IllegalStateException("No se pudo completar la lectura del archivo Excel: " + recorrido.getMotivoFallback());
                    }
                    if (recorrido.isCancelado()) {
                        throw new CancellationException("Se canceló la importación del archivo Excel.");
                    }
                    if (!recorrido.isExitoso()) {
                        throw new IllegalStateException(recorrido.getMensaje().isEmpty() ? "La lectura del archivo Excel no finalizó correctamente." : recorrido.getMensaje());
                    }
                    // Flushes the last partial batch; 2500 events with a batch of 1000 give two
                    // full flushes plus 500 here, three executions in all.
                    if (pendientes[0] > 0) {
                        ejecutarBatch(ps, pendientes[0], persistidos, ejecuciones);
                        pendientes[0] = 0;
                        notificar(observadorProgreso, persistidos[0], cantidadEsperada);
                    }
                    // Both the reader's emitted count and the persisted count must equal the
                    // declared count, or the transaction is rolled back.
                    if (recorrido.getEventosEmitidos() != cantidadEsperada || persistidos[0] != cantidadEsperada) {
                        throw new SQLException("El XLS declaró " + cantidadEsperada + " evento(s), el lector emitió " + recorrido.getEventosEmitidos() + " y la Base de Datos Local recibió " + persistidos[0] + ".");
                    }
                } catch (ErrorPersistenciaStreaming ex) {
                    // Unwrapping lets an SQL failure from inside the callback reach the general
                    // handler as the original SQLException.
                    Throwable causa = ex.getCause();
                    if (causa instanceof SQLException) {
                        throw (SQLException) causa;
                    }
                    throw ex;
                }
                // A last cancellation check before the commit point.
                verificarCancelacion(cancelacionSolicitada);
                // Relies on this run's rows being the only ones with ids above the maximum read
                // earlier.
                List<Integer> ids = obtenerIdsNuevos(con, idMaximoAntes, cantidadEsperada);
                if (ids.size() != cantidadEsperada) {
                    throw new SQLException("La Base de Datos Local devolvió " + ids.size() + " id_evento nuevos para " + cantidadEsperada + " evento(s) XLS persistidos.");
                }
                // Commit happens only after all counts and ids have matched.
                con.commit();
                long duracionMs = (System.nanoTime() - inicio) / 1_000_000L;
                System.out.println("[ImportacionXLS][15CK] PIPELINE_XLSX_DIRECTO | filas=" + cantidadEsperada + " | batch=" + tamanoBatch + " | executeBatch=" + ejecuciones[0] + " | ms=" + duracionMs);
                return new Resultado(true, false, cantidadEsperada, tamanoBatch, ejecuciones[0], duracionMs, ids, "XLS incorporado directamente en la Base de Datos Local.");
            } catch (CancellationException ex) {
                rollbackSeguro(con);
                return new Resultado(false, true, 0, tamanoBatch, 0, (System.nanoTime() - inicio) / 1_000_000L, Collections.emptyList(), ex.getMessage());
            } catch (Exception ex) {
                rollbackSeguro(con);
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new RuntimeException("No se pudo importar el XLS a la Base de Datos Local.", ex);
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo iniciar el guardado del XLS en la Base de Datos Local.", ex);
        }
    }

    /**
     * For example, 50000 gives 6000, 49999 gives 3000 and 9999 gives 1000.
     */
    private int resolverTamanoBatch(int cantidadEsperada) {
        if (cantidadEsperada >= UMBRAL_GRANDE) {
            return BATCH_GRANDE;
        }
        if (cantidadEsperada >= UMBRAL_MEDIO) {
            return BATCH_MEDIO;
        }
        return BATCH_ESTANDAR;
    }

    /**
     * COALESCE makes an empty table yield 1, and Math.max keeps the result at least 1 even if
     * stored orden values are zero or negative.
     */
    private int obtenerSiguienteOrden(Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT COALESCE(MAX(orden), 0) + 1 FROM eventos_celda;"); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? Math.max(1, rs.getInt(1)) : 1;
        }
    }

    private int obtenerMaximoIdEvento(Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT COALESCE(MAX(id_evento), 0) FROM eventos_celda;"); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? Math.max(0, rs.getInt(1)) : 0;
        }
    }

    /**
     * Reads ids in ascending order and fails as soon as more rows than expected appear, so a
     * shorter list is left for the caller to reject.
     */
    private List<Integer> obtenerIdsNuevos(Connection con, int idMaximoAntes, int esperados) throws SQLException {
        List<Integer> ids = new ArrayList<>(esperados);
        String sql = "SELECT id_evento FROM eventos_celda WHERE id_evento > ? ORDER BY id_evento ASC;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, Math.max(0, idMaximoAntes));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                    if (ids.size() > esperados) {
                        throw new SQLException("Se detectaron más id_evento nuevos que filas XLS esperadas.");
                    }
                }
            }
        }
        return ids;
    }

    /**
     * The batch is validated before it is counted, so persistidos only grows by rows the driver
     * confirmed, and clearBatch empties the statement for the next lot.
     */
    private void ejecutarBatch(PreparedStatement ps, int esperados, int[] persistidos, int[] ejecuciones) throws SQLException {
        int[] resultados = ps.executeBatch();
        validarResultadoBatch(resultados, esperados);
        persistidos[0] += esperados;
        ejecuciones[0]++;
        ps.clearBatch();
    }

    /**
     * The result array must have one entry per queued row, and each entry must be exactly 1
     * updated row or SUCCESS_NO_INFO; EXECUTE_FAILED or any other count rejects the whole batch.
     */
    private void validarResultadoBatch(int[] resultados, int esperados) throws SQLException {
        if (resultados == null || resultados.length != esperados) {
            throw new SQLException("La Base de Datos Local devolvió un resultado de lote incompleto: esperados=" + esperados + ", recibidos=" + (resultados == null ? 0 : resultados.length) + ".");
        }
        for (int resultado : resultados) {
            if (resultado == Statement.EXECUTE_FAILED || (resultado != 1 && resultado != Statement.SUCCESS_NO_INFO)) {
                throw new SQLException("Una fila del batch XLS no se confirmó correctamente (resultado=" + resultado + ").");
            }
        }
    }

    /**
     * Rejects a null event or a missing or non-positive orden; in importar orden is always
     * assigned by the callback before this call.
     */
    private void cargarParametros(PreparedStatement ps, EventoCelda evento) throws SQLException {
        if (evento == null) {
            throw new SQLException("El lector XLS entregó un evento nulo.");
        }
        Integer orden = evento.getOrden();
        if (orden == null || orden <= 0) {
            throw new SQLException("El evento XLS no posee un orden temporal válido.");
        }
        int p = 1;
        ps.setInt(p++, orden);
        ps.setString(p++, seguro(evento.getIdCelda()));
        ps.setString(p++, seguro(evento.getCalle()));
        ps.setString(p++, seguro(evento.getNro()));
        ps.setString(p++, seguro(evento.getLocalidad()));
        ps.setString(p++, seguro(evento.getProvincia()));
        ps.setString(p++, seguro(evento.getLatitud()));
        ps.setString(p++, seguro(evento.getLongitud()));
        ps.setString(p++, seguro(evento.getAzimut()));
        ps.setString(p++, seguro(evento.getRadioCobertura()));
        ps.setString(p++, seguro(evento.getApertura()));
        // The empresa and expediente columns are always stored as empty strings, whatever the
        // event holds.
        ps.setString(p++, "");
        ps.setString(p++, "");
        ps.setString(p++, seguro(evento.getOrigen()));
        ps.setString(p++, seguro(evento.getDestino()));
        ps.setString(p++, seguro(evento.getInicio()));
        ps.setString(p++, seguro(evento.getFin()));
        ps.setString(p++, seguro(evento.getModoOperacion()));
        ps.setString(p, seguro(evento.getFechaCarga()));
    }

    /**
     * Null values are stored as empty strings rather than SQL NULL.
     */
    private String seguro(String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * A null supplier means cancellation is never requested.
     */
    private void verificarCancelacion(BooleanSupplier cancelacionSolicitada) {
        if (cancelacionSolicitada != null && cancelacionSolicitada.getAsBoolean()) {
            throw new CancellationException("Importación XLS cancelada por el operador.");
        }
    }

    /**
     * A null observer is skipped, and negative values are clamped to zero before reporting.
     */
    private void notificar(BiConsumer<Integer, Integer> observador, int procesados, int total) {
        if (observador != null) {
            observador.accept(Math.max(0, procesados), Math.max(0, total));
        }
    }

    /**
     * Errors from rollback are swallowed so the exception that caused the rollback is the one that
     * propagates.
     */
    private void rollbackSeguro(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.rollback();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unchecked carrier used only to move an SQLException out of the reader callback.
     */
    private static final class ErrorPersistenciaStreaming extends RuntimeException {

        private ErrorPersistenciaStreaming(Throwable cause) {
            super(cause);
        }
    }
}
