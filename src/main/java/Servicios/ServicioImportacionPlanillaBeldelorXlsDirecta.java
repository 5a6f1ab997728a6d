/*
 * Imports a legacy XLS sheet into the SQLite table eventos_celda in one transaction. importar
 * hashes the file, opens a connection with auto-commit off and optionally deletes all rows. It
 * then picks the starting orden and lets LectorPlanillaBeldelorXlsDirecto stream rows to a
 * callback that normalizes each row, binds it to one prepared INSERT and flushes every 1000 rows.
 * After each flush the new id_evento range is derived from last_insert_rowid and confirmed with a
 * COUNT. The reader's row count, the prepared count and the recovered ids must agree before the
 * commit; any failure or cancellation rolls back and is reported in the returned Resultado rather
 * than thrown.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Herramientas.NormalizadorFechaHora;

import Mibelio.LectorPlanillaBeldelorXlsDirecto;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ServicioImportacionPlanillaBeldelorXlsDirecta {

    /**
     * Rows per executeBatch; the value also appears in the log tag.
     */
    private static final int TAMANO_BATCH = 1000;
    private static final DateTimeFormatter FORMATO_CARGA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 19 placeholders; the callback binds them by a running index, so its order of setString calls
     * must follow this column list exactly.
     */
    private static final String SQL_INSERTAR =
            "INSERT INTO eventos_celda ("
                    + "orden, id_celda, calle, nro, localidad, provincia, "
                    + "latitud, longitud, azimut, radio_cobertura, apertura, "
                    + "empresa, expediente, origen, destino, inicio, fin, "
                    + "modo_operacion, fecha_carga"
                    + ") VALUES ("
                    + "?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, "
                    + "?, ?"
                    + ");";

    /**
     * Polled before hashing, once per row and after reading; a true result rolls back the whole
     * import.
     */
    @FunctionalInterface
    public interface ControlCancelacion {
        boolean isCancelado();
    }

    /**
     * Receives the reader's counts unchanged; a null listener is allowed.
     */
    @FunctionalInterface
    public interface EscuchadorProgreso {
        void actualizar(long procesadas, long total);
    }

    /**
     * Fields are filled directly by importar; callers only read them.
     */
    public static final class Resultado {

        private boolean exitoso;
        private boolean cancelado;
        private String mensaje = "";
        private long registrosImportados;
        private int ordenInicial;
        private int ordenFinal;
        private String hashArchivo = "";
        private String hoja = "";

        /**
         * Solo se conservan ids confirmados por SQLite dentro del mismo lote.
         */
        private final List<Integer> idsEventos = new ArrayList<>();

        public boolean isExitoso() {
            return exitoso;
        }

        public boolean isCancelado() {
            return cancelado;
        }

        public String getMensaje() {
            return mensaje;
        }

        public long getRegistrosImportados() {
            return registrosImportados;
        }

        public int getOrdenInicial() {
            return ordenInicial;
        }

        public int getOrdenFinal() {
            return ordenFinal;
        }

        public String getHashArchivo() {
            return hashArchivo;
        }

        public String getHoja() {
            return hoja;
        }

        public List<Integer> getIdsEventos() {
            // Read-only view; the list is cleared on failure or cancellation, so it is non-empty
            // only after a commit with rows.
            return Collections.unmodifiableList(idsEventos);
        }
    }

    /**
     * Ruta principal XLS:
     *
     * XLS legacy -> LectorPlanillaBeldelorXlsDirecto
     * -> PreparedStatement.addBatch()
     * -> COMMIT único.
     */
    public Resultado importar(
            File archivo,
            boolean reemplazar,
            ControlCancelacion control,
            EscuchadorProgreso progreso
    ) {

        // A Resultado is returned in every case; callers must check isExitoso and isCancelado.
        Resultado salida = new Resultado();
        Connection con = null;
        long inicio = System.nanoTime();

        try {
            verificarCancelacion(control);

            // A missing file fails here, before any connection is opened, and the message reaches
            // Resultado.mensaje.
            salida.hashArchivo = sha256Archivo(archivo);
            con = ConexionSQLite.obtenerConexion();
            // With auto-commit off, the DELETE and every batch commit or roll back together.
            con.setAutoCommit(false);

            // The DELETE is part of the transaction, so a cancelled or failed replacement keeps
            // the old rows.
            if (reemplazar) {
                try (PreparedStatement ps = con.prepareStatement(
                        "DELETE FROM eventos_celda;"
                )) {
                    ps.executeUpdate();
                }
            }

            // Replacing restarts at 1; appending continues after the current maximum, e.g.
            // MAX(orden) 250 gives 251.
            salida.ordenInicial = reemplazar
                    ? 1
                    : obtenerSiguienteOrden(con);

            String fechaCarga = LocalDateTime.now().format(FORMATO_CARGA);

            // Effectively final alias so the lambda can capture it; con itself is reassigned and
            // cannot be captured.
            Connection conexionTrabajo = con;

            try (PreparedStatement ps = conexionTrabajo.prepareStatement(SQL_INSERTAR)) {

                // One-element arrays let the row callback update counters, since captured locals
                // cannot be reassigned.
                final long[] insertados = {0L};
                final int[] pendientes = {0};
                final int[] siguienteOrden = {salida.ordenInicial};

                LectorPlanillaBeldelorXlsDirecto.Resultado lectura =
                        LectorPlanillaBeldelorXlsDirecto.recorrer(
                                archivo,
                                () -> estaCancelado(control),
                                (procesadas, total) -> {
                                    if (progreso != null) {
                                        progreso.actualizar(procesadas, total);
                                    }
                                },
                                fila -> {
                                    // Cancelacion is unchecked, so it can leave the callback; the
                                    // check after reading catches a reader that stopped early
                                    // through its own cancellation supplier.
                                    verificarCancelacion(control);

                                    String destino = fila.getDestino();
                                    String modo = inferirModoOperacion(
                                            destino,
                                            fila.getFin()
                                    );
                                    String inicioNormalizado = NormalizadorFechaHora.normalizarOpcional(
                                            fila.getInicio()
                                    );
                                    String finNormalizado;
                                    // GPRS rows keep fin as trimmed text, as it may hold the
                                    // mobile-connection marker; other modes pass through
                                    // NormalizadorFechaHora with the mode.
                                    if ("GPRS".equals(modo)) {
                                        finNormalizado = limpiar(fila.getFin());
                                    } else {
                                        finNormalizado = NormalizadorFechaHora.normalizarFinSiReconocible(
                                                fila.getFin(),
                                                modo
                                        );
                                    }

                                    int p = 1;
                                    // Post-increment assigns consecutive orden values, so after
                                    // the last row siguienteOrden is one past ordenFinal.
                                    ps.setInt(p++, siguienteOrden[0]++);
                                    ps.setString(p++, limpiar(fila.getCelda()));
                                    ps.setString(p++, limpiar(fila.getCalle()));
                                    ps.setString(p++, limpiar(fila.getNro()));
                                    ps.setString(p++, limpiar(fila.getLocalidad()));
                                    ps.setString(p++, limpiar(fila.getProvincia()));
                                    ps.setString(p++, limpiar(fila.getLatitud()));
                                    ps.setString(p++, limpiar(fila.getLongitud()));
                                    ps.setString(p++, limpiar(fila.getAzimut()));
                                    ps.setString(p++, limpiar(fila.getRadioCobertura()));

                                    String apertura = limpiar(fila.getApertura());
                                    // An empty apertura is stored as "120".
                                    ps.setString(
                                            p++,
                                            apertura.isEmpty() ? "120" : apertura
                                    );

                                    // Empresa y expediente se ignoran en el flujo XLS.
                                    ps.setString(p++, "");
                                    ps.setString(p++, "");

                                    ps.setString(p++, limpiar(fila.getOrigen()));
                                    // destino is stored as read, without limpiar; it is trimmed
                                    // only inside inferirModoOperacion.
                                    ps.setString(p++, destino);
                                    ps.setString(p++, inicioNormalizado);
                                    ps.setString(p++, finNormalizado);
                                    ps.setString(p++, modo);
                                    // One fechaCarga is shared by every row of this import.
                                    ps.setString(p, fechaCarga);

                                    ps.addBatch();

                                    insertados[0]++;
                                    pendientes[0]++;

                                    // E.g. 2500 rows flush at 1000 and 2000, and the last 500 are
                                    // flushed after reading.
                                    if (pendientes[0] >= TAMANO_BATCH) {
                                        ejecutarBatchYRegistrarIds(
                                                conexionTrabajo,
                                                ps,
                                                pendientes[0],
                                                salida.idsEventos
                                        );
                                        pendientes[0] = 0;
                                    }
                                }
                        );

                verificarCancelacion(control);

                if (pendientes[0] > 0) {
                    ejecutarBatchYRegistrarIds(
                            conexionTrabajo,
                            ps,
                            pendientes[0],
                            salida.idsEventos
                    );
                }

                // Guards against rows the reader counted but the callback never prepared.
                if (lectura.getFilasEmitidas() != insertados[0]) {
                    throw new SQLException(
                            "La cantidad de filas leídas no coincide con la cantidad preparada para la Base de Datos Local. "
                                    + "Leídas="
                                    + lectura.getFilasEmitidas()
                                    + "; preparadas="
                                    + insertados[0]
                                    + "."
                    );
                }

                // Every prepared row must have a confirmed id, or the transaction is rolled back.
                if (salida.idsEventos.size() != insertados[0]) {
                    throw new SQLException(
                            "No se recuperaron todos los id_evento del lote XLS. "
                                    + "Esperados="
                                    + insertados[0]
                                    + "; recuperados="
                                    + salida.idsEventos.size()
                                    + "."
                    );
                }

                salida.registrosImportados = insertados[0];
                // E.g. ordenInicial 251 and 100 rows leave siguienteOrden at 351, so ordenFinal is
                // 350; with no rows ordenFinal is ordenInicial - 1.
                salida.ordenFinal = siguienteOrden[0] - 1;
                salida.hoja = lectura.getHoja();
            }

            // Reached only after all checks pass; before this nothing is visible to other
            // connections.
            con.commit();

            salida.exitoso = true;
            salida.mensaje = "PLANILLA BELDELOR importada correctamente: "
                    + salida.registrosImportados
                    + " evento(s).";

            System.out.println(
                    "[ImportacionXLS][15CM] DIRECTA_BIFF8_BASE_LOCAL_LOTES_"
                            + TAMANO_BATCH
                            + " | filas="
                            + salida.registrosImportados
                            + " | ids="
                            + salida.idsEventos.size()
                            + " | ms="
                            + ((System.nanoTime() - inicio) / 1_000_000L)
                            + " | Empresa=IGNORADA | Causa=IGNORADA"
            );

        } catch (Cancelacion ex) {
            // Caught before Exception because Cancelacion is also a RuntimeException; its own
            // message explains the rollback.
            rollbackSeguro(con);
            salida.cancelado = true;
            salida.exitoso = false;
            salida.mensaje = ex.getMessage();
            salida.idsEventos.clear();
        } catch (Exception ex) {
            rollbackSeguro(con);
            salida.exitoso = false;
            // Falls back to the exception class name when the message is null or blank.
            salida.mensaje = limpiar(ex.getMessage()).isEmpty()
                    ? ex.getClass().getSimpleName()
                    : ex.getMessage();
            salida.idsEventos.clear();
        } finally {
            // Runs on every path, after commit or rollback.
            cerrarSeguro(con);
        }

        return salida;
    }

    /**
     * Assumes the batch received consecutive rowids ending at last_insert_rowid: e.g. last 5000
     * with cantidad 1000 gives 4001 to 5000. It then requires that exactly that many rows exist in
     * the range before recording them.
     */
    private static void ejecutarBatchYRegistrarIds(
            Connection con,
            PreparedStatement ps,
            int cantidad,
            List<Integer> idsDestino
    ) throws SQLException {

        if (cantidad <= 0) {
            return;
        }

        ps.executeBatch();

        long ultimoId = ultimoIdInsertado(con);
        long primerId = ultimoId - cantidad + 1L;

        // Ids are kept as Integer, so a range starting at 0 or below or ending past
        // Integer.MAX_VALUE is rejected.
        if (primerId <= 0 || ultimoId > Integer.MAX_VALUE) {
            throw new SQLException(
                    "Rango id_evento inválido después del batch XLS: "
                            + primerId
                            + "-"
                            + ultimoId
                            + "."
            );
        }

        int encontrados = contarRangoIds(con, primerId, ultimoId);

        if (encontrados != cantidad) {
            throw new SQLException(
                    "La Base de Datos no confirmó un rango contiguo de id_evento para el batch XLS. "
                            + "Esperados="
                            + cantidad
                            + "; encontrados="
                            + encontrados
                            + "."
            );
        }

        for (long id = primerId; id <= ultimoId; id++) {
            idsDestino.add((int) id);
        }
    }

    /**
     * last_insert_rowid is per connection, so this must use the connection that ran the batch.
     */
    private static long ultimoIdInsertado(Connection con) throws SQLException {

        try (PreparedStatement ps = con.prepareStatement(
                "SELECT last_insert_rowid();"
        );
             ResultSet rs = ps.executeQuery()) {

            if (!rs.next()) {
                throw new SQLException(
                        "La Base de Datos Local no devolvió el identificador del último registro del lote XLS."
                );
            }

            return rs.getLong(1);
        }
    }

    private static int contarRangoIds(
            Connection con,
            long primerId,
            long ultimoId
    ) throws SQLException {

        String sql = "SELECT COUNT(*) FROM eventos_celda WHERE "
                + "id_evento BETWEEN ? AND ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, primerId);
            ps.setLong(2, ultimoId);

            try (ResultSet rs = ps.executeQuery()) {
                // No result row yields 0, which then fails the comparison with cantidad.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    private static int obtenerSiguienteOrden(Connection con)
            throws SQLException {

        // COALESCE turns an empty table into 0 + 1 = 1, and Math.max keeps the result at least 1.
        String sql = "SELECT COALESCE(MAX(orden), 0) + 1 "
                + "FROM eventos_celda;";

        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            return rs.next()
                    ? Math.max(1, rs.getInt(1))
                    : 1;
        }
    }

    private static String inferirModoOperacion(
            String destino,
            String fin
    ) {

        String d = limpiar(destino).toUpperCase(Locale.ROOT);
        String f = limpiar(fin).toUpperCase(Locale.ROOT);

        // Matching is on trimmed uppercase text, with or without accents; e.g. destino " datos"
        // becomes "DATOS" and yields GPRS, and everything else is LLAMADAS.
        if (d.contains("GPRS")
                || "DATOS".equals(d)
                || f.contains("CONEXIÓN MÓVIL")
                || f.contains("CONEXION MOVIL")) {
            return "GPRS";
        }

        return "LLAMADAS";
    }

    private static String sha256Archivo(File archivo) throws Exception {

        // Also rejects directories and null, so a bad path fails before the database is touched.
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException(
                    "El archivo XLS no existe."
            );
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];

        try (FileInputStream in = new FileInputStream(archivo)) {
            int leidos;

            // read returns -1 only at end of file; zero-length reads are skipped.
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    digest.update(buffer, 0, leidos);
                }
            }
        }

        StringBuilder sb = new StringBuilder(64);

        // Produces 64 lowercase hex characters, with Locale.ROOT keeping the digits
        // locale-independent.
        for (byte b : digest.digest()) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }

        return sb.toString();
    }

    private static void verificarCancelacion(
            ControlCancelacion control
    ) {
        // Throws rather than returns, so the row callback can unwind through the reader.
        if (estaCancelado(control)) {
            throw new Cancelacion();
        }
    }

    private static boolean estaCancelado(
            ControlCancelacion control
    ) {
        // A null control means the import is never cancelled.
        return control != null && control.isCancelado();
    }

    private static void rollbackSeguro(Connection con) {

        if (con == null) {
            return;
        }

        try {
            // Errors are swallowed so the original failure message is the one reported.
            con.rollback();
        } catch (Exception ex) {
        }
    }

    private static void cerrarSeguro(Connection con) {

        if (con == null) {
            return;
        }

        try {
            // Close errors are ignored; the outcome is already decided by this point.
            con.close();
        } catch (Exception ex) {
        }
    }

    private static String limpiar(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Private unchecked exception used only to unwind from the row callback; its message becomes
     * Resultado.mensaje.
     */
    private static final class Cancelacion
            extends RuntimeException {

        private Cancelacion() {
            super(
                    "Importación XLS cancelada por el operador; "
                            + "se revirtieron los cambios en la Base de Datos Local."
            );
        }
    }
}
