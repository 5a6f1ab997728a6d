/*
 * Imports a large event workbook into the eventos_celda table, then restores the subscriber links
 * it describes. importar first inspects the workbook and reads the ABONADOS and _ABONADO_NUMEROS
 * declarations into memory. It then streams GENERAL rows into batched inserts inside one
 * transaction and maps each workbook Ord to its insertion sequence and then to the id_evento the
 * database assigned. Next it checks every subscriber sheet and SIN ASIGNAR against those maps, and
 * commits. Only after the commit does ServicioAbonados create subscribers, aliases and event
 * links. The three int arrays allocated in importar are the shared state, and each step needs the
 * arrays the step before it filled.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Mibelio.InspectorLibroBeldelorXLSXStreaming;
import Mibelio.LectorGeneralBeldelorXLSXStreaming;
import Mibelio.LectorXLSXStreamingLigero;

import Modelo.Abonado;
import Modelo.ResultadoImportacionMasivaXLSX;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The only field is the subscriber service, and each importar call allocates its own maps and
 * counters, so successive imports share no per-import data.
 */
public final class ServicioImportacionLibroBeldelorXLSXStreaming {

    /**
     * Rows added to the INSERT batch before it is flushed. For 2,500 rows, executeBatch runs
     * inside the reader callback at rows 1,000 and 2,000, and the last 500 are flushed after
     * reading ends.
     */
    private static final int TAMANO_BATCH = 1_000;
    /**
     * Event ids collected per asignarEventos call during restoration. A sheet with 4,500 linked
     * rows produces calls of 2,000, 2,000 and 500.
     */
    private static final int TAMANO_LOTE_RELACIONES = 2_000;
    /**
     * Highest Ord accepted: the 1,048,576 rows of an XLSX sheet minus the header row. Arrays
     * indexed by Ord have MAX_ORD_LIBRO + 1 slots, so this value is a valid index and slot 0 stays
     * free to mean "no value".
     */
    private static final int MAX_ORD_LIBRO = 1_048_575;

    /**
     * Formatted once per import, so every row inserted by one call carries the same fecha_carga
     * text.
     */
    private static final DateTimeFormatter FORMATO_CARGA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The 19 placeholders are filled by position in insertarGeneral, so the column order here must
     * match the order of the setInt/setString calls there. id_evento is not listed, so the
     * database assigns it, and reconstruirMapaIds has to read it back.
     */
    private static final String SQL_INSERTAR =
            "INSERT INTO eventos_celda ("
            + "orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, "
            + "azimut, radio_cobertura, apertura, empresa, expediente, "
            + "origen, destino, inicio, fin, modo_operacion, fecha_carga"
            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Used only by restaurarPestanas, after the event transaction has been committed. The
     * constructor gives it a fixed source label.
     */
    private final ServicioAbonados servicioAbonados;

    public ServicioImportacionLibroBeldelorXLSXStreaming() {
        servicioAbonados = new ServicioAbonados(
                "IMPORTACION_XLSX_BELDELOR_7_STREAMING");
    }

    public Set<String> analizarCausas(
            final File archivo,
            final LectorGeneralBeldelorXLSXStreaming.ControlLectura control,
            final LectorGeneralBeldelorXLSXStreaming.EscuchadorProgreso progreso)
            throws Exception {
        return Collections.emptySet();
    }

    /**
     * Same as the six-argument overload, with an empty prestatariaForzada.
     */
    public ResultadoImportacionMasivaXLSX importar(
            final File archivo,
            final boolean reemplazar,
            final String causaForzada,
            final LectorGeneralBeldelorXLSXStreaming.ControlLectura control,
            final LectorGeneralBeldelorXLSXStreaming.EscuchadorProgreso progreso) {
        return importar(archivo, reemplazar, causaForzada, "", control, progreso);
    }

    /**
     * Returns a result object instead of throwing. Any Exception becomes an unsuccessful result
     * carrying the message or class name, with the transaction rolled back. The order is fixed:
     * inspect, read declarations, open the connection, optionally delete, insert GENERAL, map ids,
     * validate sheets, commit, restore. A cancellation seen at either checkpoint before the commit
     * rolls everything back, including the delete done in replace mode.
     */
    public ResultadoImportacionMasivaXLSX importar(
            final File archivo,
            final boolean reemplazar,
            final String causaForzada,
            final String prestatariaForzada,
            final LectorGeneralBeldelorXLSXStreaming.ControlLectura control,
            final LectorGeneralBeldelorXLSXStreaming.EscuchadorProgreso progreso) {

        // Taken before any work so the duration in finally also covers failed and cancelled runs.
        final long inicio = System.currentTimeMillis();
        final ResultadoImportacionMasivaXLSX salida =
                new ResultadoImportacionMasivaXLSX();

        Connection con = null;

        try {
            // Inspection and summary validation happen before a connection is opened, so a
            // workbook that is rejected leaves the database untouched.
            final InspectorLibroBeldelorXLSXStreaming.Resumen resumen =
                    InspectorLibroBeldelorXLSXStreaming.inspeccionar(archivo);
            validarResumenLibro(resumen);

            // The declarations are read before any insert, so a malformed ABONADOS or alias sheet
            // fails without writing anything. The list keeps sheet order and is reused by both
            // validation and restoration.
            final List<AbonadoDeclarado> abonados =
                    resumen.isIncluyePestanas()
                            ? leerAbonadosYAliases(archivo, resumen)
                            : new ArrayList<AbonadoDeclarado>();

            // validarResumenLibro has already checked the range. The check is repeated here before
            // the long is narrowed to int for array sizing.
            final int cantidadEsperada =
                    convertirCantidadGeneral(resumen.getRegistrosFisicosGeneral());

            // Indexed by insertion sequence 1..cantidadEsperada, with slot 0 unused. For 3
            // declared rows the length is 4, so a fourth streamed row fails the bounds check in
            // insertarGeneral.
            final int[] ordPorSecuencia = new int[cantidadEsperada + 1];
            // Indexed by workbook Ord and sized for the largest possible Ord whatever the file
            // size (about 4 MiB each). A 0 entry means the Ord did not appear in GENERAL.
            final int[] secuenciaPorOrd = new int[MAX_ORD_LIBRO + 1];
            // Filled by reconstruirMapaIds after the inserts. Read after the commit by
            // restaurarPestanas to turn sheet Ords into database ids.
            final int[] idEventoPorOrd = new int[MAX_ORD_LIBRO + 1];

            con = ConexionSQLite.obtenerConexion();
            // With auto-commit off, the optional delete, all inserts and the sheet validation form
            // one transaction that ends in either commit or rollback.
            con.setAutoCommit(false);

            // Replace mode deletes the existing event rows inside the same transaction, so a later
            // failure or cancellation brings them back through rollback.
            if (reemplazar) {
                try (PreparedStatement ps = con.prepareStatement(
                        "DELETE FROM eventos_celda;")) {
                    ps.executeUpdate();
                }
            }

            // After a delete, numbering restarts at 1. Otherwise it continues after the current
            // maximum: with a maximum orden of 500, ordenInicial is 501 and 300 rows take
            // 501..800.
            final int ordenInicial = reemplazar
                    ? 1
                    : obtenerSiguienteOrden(con);

            final String fechaCarga =
                    LocalDateTime.now().format(FORMATO_CARGA);

            final long insertados = insertarGeneral(
                    archivo,
                    con,
                    ordenInicial,
                    fechaCarga,
                    causaForzada,
                    prestatariaForzada,
                    ordPorSecuencia,
                    secuenciaPorOrd,
                    control,
                    progreso);

            // First cancellation checkpoint. The inserted rows, and in replace mode the delete,
            // are undone. The finally block still closes the connection after this return.
            if (control != null && control.isCancelado()) {
                con.rollback();
                salida.setCancelado(true);
                salida.setExitoso(false);
                salida.setMensaje(
                        "La importación masiva fue cancelada y se revirtió completa.");
                return salida;
            }

            // A row-count mismatch is thrown as an SQLException, so the catch block rolls back the
            // inserts.
            if (insertados != cantidadEsperada) {
                throw new SQLException(
                        "GENERAL declaró " + cantidadEsperada
                                + " evento(s), pero se procesaron "
                                + insertados + ".");
            }

            // The cast cannot overflow because insertados now equals cantidadEsperada, which fits
            // in int.
            reconstruirMapaIds(
                    con,
                    ordenInicial,
                    (int) insertados,
                    ordPorSecuencia,
                    idEventoPorOrd);

            // Zero counts are used when the workbook has no per-subscriber sheets.
            ValidacionPestanas validacion = new ValidacionPestanas();

            // Validation only reads the workbook. It runs before the commit so that a bad
            // subscriber or SIN ASIGNAR sheet rolls back the inserted events.
            if (resumen.isIncluyePestanas()) {
                validacion = validarPestanas(
                        archivo,
                        resumen,
                        abonados,
                        secuenciaPorOrd,
                        control);
            }

            // Second checkpoint, for a cancellation that arrives during sheet validation.
            if (control != null && control.isCancelado()) {
                con.rollback();
                salida.setCancelado(true);
                salida.setExitoso(false);
                salida.setMensaje(
                        "La importación masiva fue cancelada y se revirtió completa.");
                return salida;
            }

            // con is set to null after closing, so neither the catch nor the finally block rolls
            // back or closes this connection again. An exception thrown during restoration
            // therefore leaves the committed events in place.
            con.commit();
            cerrarSeguro(con);
            con = null;

            RestauracionPestanas restauracion = new RestauracionPestanas();

            // Restoration needs idEventoPorOrd, which holds ids that exist in the database only
            // once the commit has happened.
            if (resumen.isIncluyePestanas()) {
                restauracion = restaurarPestanas(
                        archivo,
                        abonados,
                        idEventoPorOrd);
            }

            salida.setExitoso(true);
            salida.setRegistrosImportados(insertados);
            salida.setAbonadosProcesados(restauracion.abonadosProcesados);
            salida.setRelacionesCreadas(restauracion.relacionesCreadas);
            salida.setAliasesRegistrados(restauracion.aliasesRegistrados);
            // eventosSinAsignar comes from validation, while the abonado, relation and alias
            // counts come from restoration.
            salida.setEventosSinAsignar(validacion.eventosSinAsignar);

            salida.setMensaje(
                    resumen.isIncluyePestanas()
                            ? "Libro BELDELOR completo importado en modo de gran volumen: "
                              + insertados + " evento(s), "
                              + restauracion.abonadosProcesados
                              + " abonado(s), "
                              + restauracion.relacionesCreadas
                              + " relación(es), "
                              + validacion.eventosSinAsignar + " SIN ASIGNAR."
                            : "Libro BELDELOR importado en modo de gran volumen: "
                              + insertados + " evento(s).");

        } catch (final Exception ex) {
            // rollbackSeguro does nothing for a null connection, which covers both failures before
            // the connection was opened and failures after the commit.
            rollbackSeguro(con);
            salida.setExitoso(false);
            salida.setMensaje(
                    "No se pudo completar la importación masiva XLSX.");
            // Uses the exception's class name when its message is null or blank.
            salida.agregarError(
                    limpiar(ex.getMessage()).isEmpty()
                            ? ex.getClass().getSimpleName()
                            : ex.getMessage());
        } finally {
            // Runs on every path, including the cancellation returns, and closes the connection
            // unless it was already closed and cleared after the commit.
            cerrarSeguro(con);
            salida.setDuracionMilisegundos(
                    System.currentTimeMillis() - inicio);
        }

        return salida;
    }

    /**
     * Rejects a missing or foreign summary, an empty GENERAL, and a GENERAL with more than
     * MAX_ORD_LIBRO rows. It also rejects a workbook that declares subscribers but has no ABONADOS
     * sheet; with zero declared subscribers, that sheet may be absent.
     */
    private void validarResumenLibro(
            final InspectorLibroBeldelorXLSXStreaming.Resumen resumen) {
        if (resumen == null || !resumen.isLibroBeldelor()) {
            throw new IllegalArgumentException(
                    "El archivo no es un Libro BELDELOR válido.");
        }

        if (resumen.getRegistrosFisicosGeneral() <= 0) {
            throw new IllegalArgumentException(
                    "GENERAL no contiene eventos para importar.");
        }

        if (resumen.getRegistrosFisicosGeneral() > MAX_ORD_LIBRO) {
            throw new IllegalArgumentException(
                    "GENERAL excede el máximo de filas de datos admitido por XLSX.");
        }

        if (resumen.isIncluyePestanas()
                && resumen.getRutaHoja("ABONADOS") == null
                && resumen.getTotalAbonadosDeclarados() > 0) {
            throw new IllegalArgumentException(
                    "El libro declara abonados, pero no contiene la hoja ABONADOS.");
        }
    }

    /**
     * Narrows the physical row count to int only when it lies in 1..MAX_ORD_LIBRO, and throws
     * otherwise.
     */
    private int convertirCantidadGeneral(final long cantidad) {
        if (cantidad <= 0 || cantidad > MAX_ORD_LIBRO) {
            throw new IllegalArgumentException(
                    "Cantidad de eventos GENERAL fuera de rango: " + cantidad + ".");
        }
        return (int) cantidad;
    }

    /**
     * Streams GENERAL rows through a callback. Each row gets sequence = rows so far + 1, its Ord
     * is parsed, range-checked and checked for duplicates, both maps are filled, and its values
     * are bound and batched. The counters live in one-element arrays because a lambda can capture
     * only effectively final locals. On cancellation it returns the partial count without a final
     * flush.
     */
    private long insertarGeneral(
            final File archivo,
            final Connection con,
            final int ordenInicial,
            final String fechaCarga,
            final String causaForzada,
            final String prestatariaForzada,
            final int[] ordPorSecuencia,
            final int[] secuenciaPorOrd,
            final LectorGeneralBeldelorXLSXStreaming.ControlLectura control,
            final LectorGeneralBeldelorXLSXStreaming.EscuchadorProgreso progreso)
            throws Exception {

        try (PreparedStatement ps = con.prepareStatement(SQL_INSERTAR)) {
            final long[] insertados = new long[]{0L};
            final int[] pendientes = new int[]{0};

            final LectorGeneralBeldelorXLSXStreaming.ResultadoLectura lectura =
                    LectorGeneralBeldelorXLSXStreaming.leer(
                            archivo,
                            (numeroFilaExcel, fila) -> {
                                // After cancellation the reader may still deliver rows. They are
                                // skipped rather than inserted.
                                if (control != null && control.isCancelado()) {
                                    return;
                                }

                                // toIntExact throws if the count leaves int range. The length
                                // check below already bounds the sequence to the declared count.
                                final int secuencia = Math.toIntExact(insertados[0] + 1);
                                if (secuencia >= ordPorSecuencia.length) {
                                    throw new IllegalStateException(
                                            "GENERAL contiene más filas que las declaradas.");
                                }

                                // Cell values are looked up by normalized header names such as
                                // "ord" and "radio de cobertura", which the reader presumably
                                // supplies as keys.
                                final int ordLibro = parsearOrd(
                                        fila.get("ord"),
                                        "GENERAL fila " + numeroFilaExcel);

                                if (ordLibro <= 0 || ordLibro > MAX_ORD_LIBRO) {
                                    throw new IllegalStateException(
                                            "GENERAL fila " + numeroFilaExcel
                                                    + ": Ord. fuera de rango: "
                                                    + ordLibro + ".");
                                }

                                // A 0 entry means the Ord is unused, which works because sequences
                                // start at 1.
                                if (secuenciaPorOrd[ordLibro] != 0) {
                                    throw new IllegalStateException(
                                            "GENERAL contiene Ord. duplicado: "
                                                    + ordLibro + ".");
                                }

                                secuenciaPorOrd[ordLibro] = secuencia;
                                ordPorSecuencia[secuencia] = ordLibro;

                                int p = 1;
                                // orden records stream position, not Ord. With ordenInicial 501,
                                // the first row gets orden 501 whatever its Ord is. The Ord is
                                // kept only in the in-memory maps.
                                ps.setInt(p++, ordenInicial + secuencia - 1);
                                ps.setString(p++, fila.get("celda"));
                                ps.setString(p++, fila.get("calle"));
                                ps.setString(p++, fila.get("nro"));
                                ps.setString(p++, fila.get("localidad"));
                                ps.setString(p++, fila.get("provincia"));
                                ps.setString(p++, fila.get("latitud"));
                                ps.setString(p++, fila.get("longitud"));
                                ps.setString(p++, fila.get("azimut"));
                                ps.setString(p++, fila.get("radio de cobertura"));
                                ps.setString(p++, fila.get("apertura"));

                                // EMPRESA y EXPEDIENTE se guardan vacíos.
                                ps.setString(p++, "");
                                ps.setString(p++, "");
                                ps.setString(p++, fila.get("origen"));
                                ps.setString(p++, fila.get("destino"));
                                ps.setString(p++, fila.get("inicio"));
                                ps.setString(p++, fila.get("fin"));
                                // The stored mode comes from the raw mode together with destino
                                // and fin.
                                ps.setString(
                                        p++,
                                        normalizarModo(
                                                fila.get("modo operacion"),
                                                fila.get("destino"),
                                                fila.get("fin")));
                                // p is 19 at this point, the last placeholder, so no increment
                                // follows.
                                ps.setString(p, fechaCarga);

                                ps.addBatch();
                                insertados[0]++;
                                pendientes[0]++;

                                // Flushing every TAMANO_BATCH rows bounds the number of parameter
                                // sets held in the statement.
                                if (pendientes[0] >= TAMANO_BATCH) {
                                    ps.executeBatch();
                                    pendientes[0] = 0;
                                }
                            },
                            control,
                            progreso);

            // Unflushed rows are left unsent because the caller rolls back on cancellation anyway.
            if (lectura.isCancelado()
                    || (control != null && control.isCancelado())) {
                return insertados[0];
            }

            if (pendientes[0] > 0) {
                ps.executeBatch();
            }

            // Cross-checks the local count against the reader's own count of processed rows.
            if (insertados[0] != lectura.getFilasProcesadas()) {
                throw new SQLException(
                        "La cantidad insertada no coincide con las filas procesadas.");
            }

            return insertados[0];
        }
    }

    /**
     * Reads back the rows whose orden lies in ordenInicial..ordenInicial+cantidad-1. Each orden is
     * turned into a sequence, the sequence into an Ord, and the id_evento is stored under that
     * Ord. This relies on the range holding only this import's rows: an extra row there hits the
     * filled-slot check or the final count check.
     */
    private void reconstruirMapaIds(
            final Connection con,
            final int ordenInicial,
            final int cantidad,
            final int[] ordPorSecuencia,
            final int[] idEventoPorOrd)
            throws SQLException {

        final String sql =
                "SELECT id_evento, orden FROM eventos_celda "
                        + "WHERE orden >= ? AND orden < ? "
                        + "ORDER BY orden ASC, id_evento ASC;";

        int encontrados = 0;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, ordenInicial);
            // The upper bound is exclusive: ordenInicial 501 with cantidad 300 selects orden
            // 501..800.
            ps.setInt(2, ordenInicial + cantidad);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final int ordenDb = rs.getInt("orden");
                    // Inverse of the orden assignment in insertarGeneral: orden 501 with
                    // ordenInicial 501 gives sequence 1.
                    final int secuencia = ordenDb - ordenInicial + 1;

                    if (secuencia <= 0 || secuencia >= ordPorSecuencia.length) {
                        throw new SQLException(
                                "La Base de Datos devolvió un orden fuera del lote importado.");
                    }

                    final int ordLibro = ordPorSecuencia[secuencia];
                    if (ordLibro <= 0) {
                        throw new SQLException(
                                "No existe correspondencia de Ord. para la secuencia "
                                        + secuencia + ".");
                    }

                    final int idEvento = rs.getInt("id_evento");
                    // A second row for an Ord that already has an id means two rows share one
                    // orden, and it is rejected.
                    if (idEvento <= 0 || idEventoPorOrd[ordLibro] != 0) {
                        throw new SQLException(
                                "No se pudo construir una correspondencia unívoca id_evento -> Ord.");
                    }

                    idEventoPorOrd[ordLibro] = idEvento;
                    encontrados++;
                }
            }
        }

        // Also catches rows that were inserted but not returned.
        if (encontrados != cantidad) {
            throw new SQLException(
                    "La Base de Datos devolvió " + encontrados
                            + " id_evento para " + cantidad + " filas importadas.");
        }
    }

    /**
     * Streams ABONADOS, taking headers from Excel row 1 and requiring the ref, numero and hoja
     * columns. Each later non-empty row becomes one declaration with a unique trimmed reference.
     * The list keeps sheet order, and the map by reference lets the alias reader attach aliases to
     * declarations. Returns an empty list when the sheet is absent.
     */
    private List<AbonadoDeclarado> leerAbonadosYAliases(
            final File archivo,
            final InspectorLibroBeldelorXLSXStreaming.Resumen resumen)
            throws Exception {

        final List<AbonadoDeclarado> abonados =
                new ArrayList<AbonadoDeclarado>();
        final Map<String, AbonadoDeclarado> porReferencia =
                new LinkedHashMap<String, AbonadoDeclarado>();

        if (resumen.getRutaHoja("ABONADOS") == null) {
            return abonados;
        }

        // A raw array is used because Java cannot create an array of generic Map. Its single slot
        // carries the row-1 header map to later rows.
        final Map<String, Integer>[] encabezados =
                new Map[]{null};

        LectorXLSXStreamingLigero.recorrer(
                archivo,
                "ABONADOS",
                fila -> {
                    if (fila.getNumeroFilaExcel() == 1) {
                        encabezados[0] = construirMapaEncabezados(fila);
                        exigirColumnas(
                                encabezados[0],
                                "ABONADOS",
                                "ref abonado",
                                "numero",
                                "hoja");
                        return;
                    }

                    if (fila.estaVacia()) {
                        return;
                    }

                    final Map<String, Integer> mapa = encabezados[0];
                    // Reached only when no row-1 header map was built before the data rows.
                    if (mapa == null) {
                        throw new IllegalStateException(
                                "ABONADOS no contiene encabezados válidos.");
                    }

                    final String ref = obtener(fila, mapa, "ref abonado").trim();
                    final String numero = obtener(fila, mapa, "numero").trim();
                    final String alias = obtener(fila, mapa, "alias").trim();
                    final String colorMapa = obtener(fila, mapa, "color").trim();
                    // The sheet name is read without trimming so it keeps any spaces it has when
                    // used later to look up that sheet.
                    final String hoja = obtenerLiteral(fila, mapa, "hoja");
                    // A blank count becomes -1, which the count checks in validation and
                    // restoration treat as "not declared".
                    final int cantidad = parsearEnteroOpcional(
                            obtener(fila, mapa, "cantidad eventos"));

                    // The sheet name is checked after trimming, so a name made only of spaces
                    // counts as missing.
                    if (ref.isEmpty() || numero.isEmpty() || hoja.trim().isEmpty()) {
                        throw new IllegalStateException(
                                "ABONADOS fila " + fila.getNumeroFilaExcel()
                                        + ": faltan REF_ABONADO, NUMERO u HOJA.");
                    }

                    if (porReferencia.containsKey(ref)) {
                        throw new IllegalStateException(
                                "ABONADOS contiene REF_ABONADO duplicado: " + ref + ".");
                    }

                    final AbonadoDeclarado declarado = new AbonadoDeclarado(
                            ref,
                            numero,
                            alias,
                            colorMapa,
                            hoja,
                            cantidad);

                    porReferencia.put(ref, declarado);
                    abonados.add(declarado);
                },
                null,
                null);

        // The count is enforced only when _BELDELOR_META declares a positive total.
        if (resumen.getTotalAbonadosDeclarados() > 0
                && abonados.size() != resumen.getTotalAbonadosDeclarados()) {
            throw new IllegalStateException(
                    "_BELDELOR_META declara "
                            + resumen.getTotalAbonadosDeclarados()
                            + " abonado(s), pero ABONADOS contiene "
                            + abonados.size() + ".");
        }

        // The alias sheet is optional and is read only after all declarations exist, since each
        // alias must point to one.
        if (resumen.getRutaHoja("_ABONADO_NUMEROS") != null) {
            leerAliasesNumericos(archivo, porReferencia);
        }

        return abonados;
    }

    /**
     * Appends numeric aliases to declarations already read, looked up by trimmed reference. An
     * unknown reference aborts the import, and a blank alias number is skipped. The fuente column
     * is optional and reads as empty when absent.
     */
    private void leerAliasesNumericos(
            final File archivo,
            final Map<String, AbonadoDeclarado> porReferencia)
            throws Exception {

        final Map<String, Integer>[] encabezados =
                new Map[]{null};

        LectorXLSXStreamingLigero.recorrer(
                archivo,
                "_ABONADO_NUMEROS",
                fila -> {
                    if (fila.getNumeroFilaExcel() == 1) {
                        encabezados[0] = construirMapaEncabezados(fila);
                        exigirColumnas(
                                encabezados[0],
                                "_ABONADO_NUMEROS",
                                "ref abonado",
                                "numero alias");
                        return;
                    }

                    if (fila.estaVacia()) {
                        return;
                    }

                    final String ref = obtener(
                            fila,
                            encabezados[0],
                            "ref abonado").trim();
                    final String numero = obtener(
                            fila,
                            encabezados[0],
                            "numero alias").trim();
                    final String fuente = obtener(
                            fila,
                            encabezados[0],
                            "fuente").trim();

                    final AbonadoDeclarado abonado = porReferencia.get(ref);
                    if (abonado == null) {
                        throw new IllegalStateException(
                                "La hoja de aliases referencia un abonado inexistente: "
                                        + ref + ".");
                    }

                    if (!numero.isEmpty()) {
                        abonado.aliases.add(new AliasDeclarado(numero, fuente));
                    }
                },
                null,
                null);
    }

    /**
     * For each declared subscriber, streams its sheet and requires an Ord column. Each Ord must
     * exist in GENERAL and must not repeat within that sheet, and a non-blank reference must match
     * the subscriber. The number of rows must equal the declared count unless that count is -1.
     * Every Ord seen is recorded in asignados, which validarSinAsignar then uses.
     */
    private ValidacionPestanas validarPestanas(
            final File archivo,
            final InspectorLibroBeldelorXLSXStreaming.Resumen resumen,
            final List<AbonadoDeclarado> abonados,
            final int[] secuenciaPorOrd,
            final LectorGeneralBeldelorXLSXStreaming.ControlLectura control)
            throws Exception {

        final BitSet asignados = new BitSet(MAX_ORD_LIBRO + 1);
        // Adapts the cancellation check to the lighter reader's interface through a method
        // reference; a null control stays null.
        final LectorXLSXStreamingLigero.ControlLectura controlLigero =
                control == null ? null : control::isCancelado;
        long totalRelaciones = 0;

        for (final AbonadoDeclarado abonado : abonados) {
            if (control != null && control.isCancelado()) {
                break;
            }

            if (resumen.getRutaHoja(abonado.nombreHoja) == null) {
                throw new IllegalStateException(
                        "No existe la hoja declarada para "
                                + abonado.numero + ": "
                                + abonado.nombreHoja + ".");
            }

            // A fresh set per sheet, so repeats are detected only within one sheet. An Ord listed
            // for two subscribers is accepted and counted once in asignados.
            final BitSet vistosHoja =
                    new BitSet(MAX_ORD_LIBRO + 1);
            final Map<String, Integer>[] encabezados =
                    new Map[]{null};
            final long[] relacionesHoja = new long[]{0L};

            LectorXLSXStreamingLigero.recorrer(
                    archivo,
                    abonado.nombreHoja,
                    fila -> {
                        if (fila.getNumeroFilaExcel() == 1) {
                            encabezados[0] = construirMapaEncabezados(fila);
                            exigirColumnas(
                                    encabezados[0],
                                    abonado.nombreHoja,
                                    "ord");
                            return;
                        }

                        if (fila.estaVacia()) {
                            return;
                        }

                        final Map<String, Integer> mapa = encabezados[0];
                        final String refAbonado =
                                obtener(fila, mapa, "ref abonado").trim();

                        // A blank or absent reference column is accepted; only a different
                        // non-blank reference is rejected.
                        if (!refAbonado.isEmpty()
                                && !abonado.referencia.equals(refAbonado)) {
                            throw new IllegalStateException(
                                    "La hoja " + abonado.nombreHoja + " fila "
                                            + fila.getNumeroFilaExcel()
                                            + " pertenece a otro REF_ABONADO: "
                                            + refAbonado + ".");
                        }

                        final int ord = parsearOrd(
                                obtener(fila, mapa, "ord"),
                                abonado.nombreHoja + " fila "
                                        + fila.getNumeroFilaExcel());

                        exigirOrdExistente(
                                ord,
                                secuenciaPorOrd,
                                abonado.nombreHoja);

                        if (vistosHoja.get(ord)) {
                            throw new IllegalStateException(
                                    "La hoja " + abonado.nombreHoja
                                            + " repite el evento Ord. "
                                            + ord + ".");
                        }

                        vistosHoja.set(ord);
                        asignados.set(ord);
                        relacionesHoja[0]++;
                    },
                    controlLigero,
                    null);

            // Compares the declared count with the rows actually read in this sheet.
            if (abonado.cantidadEventosDeclarada >= 0
                    && relacionesHoja[0] != abonado.cantidadEventosDeclarada) {
                throw new IllegalStateException(
                        "ABONADOS declara "
                                + abonado.cantidadEventosDeclarada
                                + " evento(s) para "
                                + abonado.numero
                                + ", pero su hoja contiene "
                                + relacionesHoja[0] + ".");
            }

            totalRelaciones += relacionesHoja[0];
        }

        final long sinAsignar = validarSinAsignar(
                archivo,
                resumen,
                secuenciaPorOrd,
                asignados,
                controlLigero);

        return new ValidacionPestanas(totalRelaciones, sinAsignar);
    }

    /**
     * The expected size of SIN ASIGNAR is the GENERAL rows minus the distinct assigned Ords: 1,000
     * events with 940 distinct assigned Ords means 60 expected. Each listed Ord must exist in
     * GENERAL, appear once, and not be assigned, and the total must equal the expectation.
     */
    private long validarSinAsignar(
            final File archivo,
            final InspectorLibroBeldelorXLSXStreaming.Resumen resumen,
            final int[] secuenciaPorOrd,
            final BitSet asignados,
            final LectorXLSXStreamingLigero.ControlLectura control)
            throws Exception {

        final long esperadosSinAsignar =
                resumen.getRegistrosFisicosGeneral() - asignados.cardinality();

        final String ruta = resumen.getRutaHoja("SIN ASIGNAR");
        // The sheet may be missing only when every event is assigned to some subscriber.
        if (ruta == null) {
            if (esperadosSinAsignar != 0) {
                throw new IllegalStateException(
                        "El libro completo posee " + esperadosSinAsignar
                                + " evento(s) sin relación, pero no contiene la hoja SIN ASIGNAR.");
            }
            return 0;
        }

        final BitSet vistos = new BitSet(MAX_ORD_LIBRO + 1);
        final Map<String, Integer>[] encabezados =
                new Map[]{null};
        final long[] cantidad = new long[]{0L};

        LectorXLSXStreamingLigero.recorrer(
                archivo,
                "SIN ASIGNAR",
                fila -> {
                    if (fila.getNumeroFilaExcel() == 1) {
                        encabezados[0] = construirMapaEncabezados(fila);
                        exigirColumnas(encabezados[0], "SIN ASIGNAR", "ord");
                        return;
                    }

                    if (fila.estaVacia()) {
                        return;
                    }

                    final int ord = parsearOrd(
                            obtener(fila, encabezados[0], "ord"),
                            "SIN ASIGNAR fila " + fila.getNumeroFilaExcel());

                    exigirOrdExistente(
                            ord,
                            secuenciaPorOrd,
                            "SIN ASIGNAR");

                    if (vistos.get(ord)) {
                        throw new IllegalStateException(
                                "SIN ASIGNAR repite el evento Ord. " + ord + ".");
                    }

                    if (asignados.get(ord)) {
                        throw new IllegalStateException(
                                "El evento Ord. " + ord
                                        + " figura asignado y también en SIN ASIGNAR.");
                    }

                    vistos.set(ord);
                    cantidad[0]++;
                },
                control,
                null);

        if (cantidad[0] != esperadosSinAsignar) {
            throw new IllegalStateException(
                    "SIN ASIGNAR contiene " + cantidad[0]
                            + " evento(s), pero por ausencia real de relaciones se esperaban "
                            + esperadosSinAsignar + ".");
        }

        return cantidad[0];
    }

    /**
     * Runs after the commit. For each declaration in sheet order it creates or fetches the
     * subscriber, updates its descriptive alias and observations, applies the colour and registers
     * aliases. It then streams the subscriber's sheet and links the event ids in batches. Finally
     * it removes subscribers left without events and returns the counters.
     */
    private RestauracionPestanas restaurarPestanas(
            final File archivo,
            final List<AbonadoDeclarado> abonados,
            final int[] idEventoPorOrd)
            throws Exception {

        final RestauracionPestanas salida =
                new RestauracionPestanas();

        for (final AbonadoDeclarado importado : abonados) {
            // Looked up before obtenerOCrearAbonado so the code knows whether the subscriber
            // already existed, and can keep its existing observations.
            final Abonado existente =
                    servicioAbonados.buscarPorNumero(importado.numero);

            Abonado abonado =
                    servicioAbonados.obtenerOCrearAbonado(
                            importado.numero,
                            importado.aliasDescriptivo,
                            "Restaurado desde un Libro BELDELOR de gran volumen.",
                            "IMPORTACION_XLSX_BELDELOR_7");

            if (abonado == null
                    || abonado.getIdAbonado() == null
                    || abonado.getIdAbonado() <= 0) {
                throw new IllegalStateException(
                        "No se pudo crear o recuperar el abonado "
                                + importado.numero + ".");
            }

            abonado = servicioAbonados.actualizarDatosAbonado(
                    abonado.getIdAbonado(),
                    abonado.getNumeroMostrado(),
                    importado.aliasDescriptivo,
                    existente == null
                            ? abonado.getObservaciones()
                            : existente.getObservaciones());

            final String colorImportado =
                    Abonado.normalizarColorMapa(importado.colorMapa);
            // The colour is changed only when the normalized value is non-empty, so a blank colour
            // cell leaves the current one in place.
            if (!colorImportado.isEmpty()) {
                abonado = servicioAbonados.cambiarColorMapa(
                        abonado.getIdAbonado(),
                        colorImportado);
            }

            for (final AliasDeclarado alias : importado.aliases) {
                // An alias equivalent to the displayed number is not registered.
                // aliasesRegistrados counts only the aliases that were passed to registrarAlias.
                if (!alias.numero.isEmpty()
                        && !servicioAbonados.sonNumerosEquivalentes(
                        alias.numero,
                        abonado.getNumeroMostrado())) {
                    servicioAbonados.registrarAlias(
                            abonado.getIdAbonado(),
                            alias.numero,
                            alias.fuente.isEmpty()
                                    ? "IMPORTACION_XLSX_BELDELOR_7"
                                    : alias.fuente);
                    salida.aliasesRegistrados++;
                }
            }

            final long idAbonado = abonado.getIdAbonado();
            // The buffer is reused across flushes. Each flush passes a copy, so clearing the
            // buffer does not touch the list handed to the service.
            final List<Integer> lote =
                    new ArrayList<Integer>(TAMANO_LOTE_RELACIONES);
            final int[] creadas = new int[]{0};
            final Map<String, Integer>[] encabezados =
                    new Map[]{null};

            LectorXLSXStreamingLigero.recorrer(
                    archivo,
                    importado.nombreHoja,
                    fila -> {
                        // Columns are not re-checked here, because validarPestanas already
                        // required the Ord column in this same sheet.
                        if (fila.getNumeroFilaExcel() == 1) {
                            encabezados[0] = construirMapaEncabezados(fila);
                            return;
                        }

                        if (fila.estaVacia()) {
                            return;
                        }

                        final int ord = parsearOrd(
                                obtener(fila, encabezados[0], "ord"),
                                importado.nombreHoja + " fila "
                                        + fila.getNumeroFilaExcel());

                        // The bounds check guards the array index. A 0 entry means the Ord has no
                        // inserted event.
                        final int idEvento = ord > 0 && ord < idEventoPorOrd.length
                                ? idEventoPorOrd[ord]
                                : 0;

                        if (idEvento <= 0) {
                            throw new IllegalStateException(
                                    "No existe id_evento local para Ord. "
                                            + ord + ".");
                        }

                        lote.add(idEvento);
                        if (lote.size() >= TAMANO_LOTE_RELACIONES) {
                            // creadas sums the counts returned by the service rather than the ids
                            // submitted.
                            creadas[0] += servicioAbonados.asignarEventos(
                                    idAbonado,
                                    new ArrayList<Integer>(lote),
                                    "AUTOMATICA_ARCHIVO_BELDELOR",
                                    null);
                            lote.clear();
                        }
                    },
                    null,
                    null);

            if (!lote.isEmpty()) {
                creadas[0] += servicioAbonados.asignarEventos(
                        idAbonado,
                        new ArrayList<Integer>(lote),
                        "AUTOMATICA_ARCHIVO_BELDELOR",
                        null);
                lote.clear();
            }

            // Compares the links the service reports as created with the declared count, and is
            // skipped when the count is -1.
            if (importado.cantidadEventosDeclarada >= 0
                    && creadas[0] != importado.cantidadEventosDeclarada) {
                throw new IllegalStateException(
                        "Se restauraron " + creadas[0]
                                + " relación(es) para "
                                + importado.numero
                                + ", pero el libro declara "
                                + importado.cantidadEventosDeclarada + ".");
            }

            salida.relacionesCreadas += creadas[0];
            salida.abonadosProcesados++;
        }

        // Runs once, after every declared subscriber has been processed.
        servicioAbonados.retirarAbonadosSinEventos();
        return salida;
    }

    /**
     * Maps each normalized header to the first column index where it appears. Blank headers are
     * skipped, and a repeated header keeps its first column.
     */
    private Map<String, Integer> construirMapaEncabezados(
            final LectorXLSXStreamingLigero.FilaXLSX fila) {
        final Map<String, Integer> mapa =
                new LinkedHashMap<String, Integer>();

        for (int i = 0; i < fila.getCantidadColumnas(); i++) {
            final String clave =
                    normalizarEncabezado(fila.getValor(i));
            if (!clave.isEmpty() && !mapa.containsKey(clave)) {
                mapa.put(clave, i);
            }
        }

        return mapa;
    }

    /**
     * Names are normalized the same way as headers, so "ref abonado" matches a cell reading
     * "REF_ABONADO".
     */
    private void exigirColumnas(
            final Map<String, Integer> mapa,
            final String hoja,
            final String... columnas) {
        for (final String columna : columnas) {
            if (!mapa.containsKey(normalizarEncabezado(columna))) {
                throw new IllegalStateException(
                        "La hoja " + hoja + " no contiene la columna "
                                + columna + ".");
            }
        }
    }

    /**
     * Returns the trimmed cell text. It returns "" when the row or map is null or the column is
     * absent, which is how optional columns such as alias, color and fuente read as empty.
     */
    private String obtener(
            final LectorXLSXStreamingLigero.FilaXLSX fila,
            final Map<String, Integer> mapa,
            final String columna) {
        if (fila == null || mapa == null) {
            return "";
        }

        final Integer indice =
                mapa.get(normalizarEncabezado(columna));

        return indice == null
                ? ""
                : limpiar(fila.getValor(indice));
    }

    /**
     * Same lookup as obtener, but the text is not trimmed; null becomes "".
     */
    private String obtenerLiteral(
            final LectorXLSXStreamingLigero.FilaXLSX fila,
            final Map<String, Integer> mapa,
            final String columna) {
        if (fila == null || mapa == null) {
            return "";
        }

        final Integer indice =
                mapa.get(normalizarEncabezado(columna));

        return indice == null
                ? ""
                : valorLiteral(fila.getValor(indice));
    }

    /**
     * Accepts only an Ord in 1..length-1 that was recorded while GENERAL was inserted.
     */
    private void exigirOrdExistente(
            final int ord,
            final int[] secuenciaPorOrd,
            final String hoja) {
        if (ord <= 0
                || ord >= secuenciaPorOrd.length
                || secuenciaPorOrd[ord] == 0) {
            throw new IllegalStateException(
                    "La hoja " + hoja
                            + " referencia un evento inexistente: Ord. "
                            + ord + ".");
        }
    }

    /**
     * Tries an integer parse first. Failing that, it parses a decimal that may use a comma, and
     * accepts it only if it is a whole number in 1..MAX_ORD_LIBRO: "12.0" and "12,0" give 12,
     * while "12.5" throws. The integer path has no range check, so callers apply their own bounds.
     */
    private int parsearOrd(
            final String valor,
            final String contexto) {
        final String texto = limpiar(valor);
        if (texto.isEmpty()) {
            throw new IllegalStateException(
                    contexto + ": Ord. está vacío.");
        }

        try {
            return Integer.parseInt(texto);
        } catch (final NumberFormatException ignorar) {
            try {
                final double d =
                        Double.parseDouble(texto.replace(',', '.'));
                if (d == Math.rint(d)
                        && d >= 1
                        && d <= MAX_ORD_LIBRO) {
                    return (int) d;
                }
            } catch (final NumberFormatException ignorarNuevamente) {
                // Se informa el error de validación de negocio.
            }
        }

        throw new IllegalStateException(
                contexto + ": Ord. no es un entero válido: "
                        + texto + ".");
    }

    /**
     * Blank gives -1. Otherwise it accepts an integer, or a whole decimal in 0..Integer.MAX_VALUE.
     * A negative integer such as -5 comes back as is and, like -1, skips the count checks.
     */
    private int parsearEnteroOpcional(final String valor) {
        final String texto = limpiar(valor);
        if (texto.isEmpty()) {
            return -1;
        }

        try {
            return Integer.parseInt(texto);
        } catch (final NumberFormatException ignorar) {
            try {
                final double d =
                        Double.parseDouble(texto.replace(',', '.'));
                if (d == Math.rint(d) && d >= 0 && d <= Integer.MAX_VALUE) {
                    return (int) d;
                }
            } catch (final NumberFormatException ignorarNuevamente) {
                // Se informa el error de validación.
            }
        }

        throw new IllegalStateException(
                "CANTIDAD_EVENTOS no es un entero válido: "
                        + texto + ".");
    }

    /**
     * Trims and lowercases, then removes accents by NFD decomposition and deleting combining
     * marks. Underscores, hyphens and slashes become spaces, dots are dropped and runs of spaces
     * collapse. "Modo Operación" gives "modo operacion", "Ord." gives "ord", and "orden" is also
     * mapped to "ord".
     */
    private String normalizarEncabezado(final String valor) {
        String v = limpiar(valor).toLowerCase(Locale.ROOT);
        v = Normalizer.normalize(v, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        v = v.replace("_", " ")
                .replace("-", " ")
                .replace(".", "")
                .replace("/", " ")
                .replaceAll("\\s+", " ")
                .trim();
        return "orden".equals(v) ? "ord" : v;
    }

    /**
     * On an empty table COALESCE gives 0 + 1 = 1, and Math.max keeps the result at least 1.
     */
    private int obtenerSiguienteOrden(final Connection con)
            throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT COALESCE(MAX(orden), 0) + 1 FROM eventos_celda;");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? Math.max(1, rs.getInt(1)) : 1;
        }
    }

    private String normalizarModo(
            final String modo,
            final String destino,
            final String fin) {
        return ServicioModoOperacionLibroBeldelor.resolver(modo, destino, fin);
    }

    /**
     * Rollback errors are swallowed so the error already being reported is the one kept.
     */
    private void rollbackSeguro(final Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.rollback();
        } catch (final Exception ignorar) {
            // No reemplazar la causa original.
        }
    }

    /**
     * Close errors are ignored, since this is called from finally and after the commit.
     */
    private void cerrarSeguro(final Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.close();
        } catch (final Exception ignorar) {
            // Sin acción posterior.
        }
    }

    /**
     * Null becomes "" and any other value is trimmed; most lookups and parsers rely on this.
     */
    private String limpiar(final String valor) {
        return valor == null ? "" : valor.trim();
    }

    private String valorLiteral(final String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * One ABONADOS row. The aliases list starts empty and is filled by leerAliasesNumericos. The
     * sheet name is the only text kept untrimmed.
     */
    private static final class AbonadoDeclarado {
        private final String referencia;
        private final String numero;
        private final String aliasDescriptivo;
        private final String colorMapa;
        private final String nombreHoja;
        /**
         * -1 when the sheet gave no count, which switches off both count comparisons.
         */
        private final int cantidadEventosDeclarada;
        private final List<AliasDeclarado> aliases =
                new ArrayList<AliasDeclarado>();

        private AbonadoDeclarado(
                final String referencia,
                final String numero,
                final String aliasDescriptivo,
                final String colorMapa,
                final String nombreHoja,
                final int cantidadEventosDeclarada) {
            this.referencia = referencia == null ? "" : referencia.trim();
            this.numero = numero == null ? "" : numero.trim();
            this.aliasDescriptivo = aliasDescriptivo == null
                    ? ""
                    : aliasDescriptivo.trim();
            this.colorMapa = colorMapa == null
                    ? ""
                    : colorMapa.trim();
            this.nombreHoja = nombreHoja == null ? "" : nombreHoja;
            this.cantidadEventosDeclarada = cantidadEventosDeclarada;
        }
    }

    /**
     * One _ABONADO_NUMEROS row. An empty fuente is replaced by the default import label when the
     * alias is registered.
     */
    private static final class AliasDeclarado {
        private final String numero;
        private final String fuente;

        private AliasDeclarado(
                final String numero,
                final String fuente) {
            this.numero = numero == null ? "" : numero.trim();
            this.fuente = fuente == null ? "" : fuente.trim();
        }
    }

    /**
     * Immutable result of sheet validation; negative inputs are clamped to zero.
     */
    private static final class ValidacionPestanas {
        private final long relaciones;
        private final long eventosSinAsignar;

        private ValidacionPestanas() {
            this(0, 0);
        }

        private ValidacionPestanas(
                final long relaciones,
                final long eventosSinAsignar) {
            this.relaciones = Math.max(0, relaciones);
            this.eventosSinAsignar = Math.max(0, eventosSinAsignar);
        }
    }

    /**
     * Mutable counters incremented in place by restaurarPestanas; a new instance holds zeros,
     * which importar reports when there are no subscriber sheets.
     */
    private static final class RestauracionPestanas {
        private int abonadosProcesados;
        private int relacionesCreadas;
        private int aliasesRegistrados;
    }
}
