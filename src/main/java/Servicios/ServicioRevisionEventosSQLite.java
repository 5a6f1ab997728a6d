/*
 * Scans every row of eventos_celda to propose normalized values for five technical columns
 * (latitude, longitude, azimuth, coverage radius and horizontal aperture), then later writes those
 * proposals back inside a transaction. revisar streams the table through inspeccionarFila, tallies
 * counts and a bounded detail text, and feeds every value it reads into a SHA-256 hash returned in
 * an Analisis. aplicar or aplicarEnTransaccion must receive that Analisis: it rescans on the same
 * connection and refuses to write if the hash or the correction count differs. It then re-derives
 * each correction in id batches and updates only cells still holding the value read. Cancellation
 * is polled per row through a BooleanSupplier and the thread's interrupt flag.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.CambioRevisionForense;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Has no instance fields; each public operation either opens its own connection or works on the
 * one passed in.
 */
public final class ServicioRevisionEventosSQLite {

    /**
     * Caps how many observed rows have their notes copied into the report detail; rows beyond the
     * cap are only counted.
     */
    private static final int MAX_DETALLES = 180;
    /**
     * Upper bound on the total corrections aplicarEnTransaccion will write in one call; larger
     * analyses are rejected before the database is read.
     */
    private static final int MAX_CAMBIOS_POR_OPERACION = 20_000;
    /**
     * Rows come in ascending id_evento, so the hash is fed in a fixed order and two scans of
     * unchanged data yield the same fingerprint.
     */
    private static final String CONSULTA = "SELECT id_evento, orden, latitud, longitud, azimut, radio_cobertura, apertura "
            + "FROM eventos_celda ORDER BY id_evento ASC";

    /**
     * COLUMNAS, NOMBRES and INDICES are parallel arrays. Position i (0 latitude through 4
     * aperture) gives the database column, its display label and the column index recorded in each
     * change, and it matches valores[i] as filled by leerValores.
     */
    private static final String[] COLUMNAS = {
        "latitud", "longitud", "azimut", "radio_cobertura", "apertura"
    };
    private static final String[] NOMBRES = {
        "Latitud", "Longitud", "Azimut", "Radio de Cobertura", "Apertura Horizontal"
    };
    private static final int[] INDICES = {6, 7, 8, 9, 10};

    /**
     * Immutable result of one scan; aplicarEnTransaccion compares its hash and correction count
     * against a fresh scan before writing.
     */
    public static final class Analisis {

        private final ServicioValidacionEventos.ResultadoRevision resultado;
        private final String huella;
        private final int cambios;
        private final long observaciones;

        private Analisis(ServicioValidacionEventos.ResultadoRevision resultado, String huella,
                         int cambios, long observaciones) {
            this.resultado = resultado;
            this.huella = huella;
            this.cambios = cambios;
            this.observaciones = observaciones;
        }

        public ServicioValidacionEventos.ResultadoRevision getResultado() {
            return resultado;
        }

        public String getHuella() {
            return huella;
        }

        public int getCambios() {
            return cambios;
        }

        public long getObservaciones() {
            return observaciones;
        }
    }

    /**
     * Buffers one row of a keyset batch so the batch's result set can be closed before any UPDATE
     * runs.
     */
    private static final class FilaLectura {

        final int id;
        final int orden;
        final String[] valores;

        FilaLectura(int id, int orden, String[] valores) {
            this.id = id;
            this.orden = orden;
            this.valores = valores;
        }
    }

    /**
     * Outcome for one row: proposed new values keyed by column position 0–4 in the order they were
     * proposed, plus newline-joined notes. A row can be observed without any correction, e.g. an
     * out-of-range azimuth.
     */
    public static final class InspeccionFila {

        private final Map<Integer, String> correcciones = new LinkedHashMap<>();
        private final StringBuilder detalles = new StringBuilder();
        private boolean exclusion;
        private boolean observada;

        public Map<Integer, String> getCorrecciones() {
            return correcciones;
        }

        public boolean isExclusion() {
            return exclusion;
        }

        public boolean isObservada() {
            return observada;
        }

        public String getDetalle() {
            return detalles.toString();
        }

        /**
         * Every note marks the row as observed, so observada is true exactly when getDetalle is
         * non-empty.
         */
        private void anotar(String mensaje) {
            observada = true;
            if (detalles.length() > 0) {
                detalles.append("\n");
            }
            detalles.append(mensaje);
        }
    }

    /**
     * Inspecciona toda la tabla mediante ResultSet forward-only y acumula correcciones
     * y observaciones junto con una huella SHA-256 del contenido.
     */
    public Analisis revisar(BooleanSupplier cancelar) {
        // Delegates with no progress callback.
        return revisar(cancelar, null);
    }

    /**
     * The connection opened here is closed when the scan ends; SQL failures surface as
     * IllegalStateException with the cause attached.
     */
    public Analisis revisar(BooleanSupplier cancelar, IntConsumer avance) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return inspeccionarBase(con, cancelar, avance);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo revisar GENERAL desde la Base de Datos Local.", ex);
        }
    }

    /**
     * Reads rows one at a time with a fetch size of 500 and accumulates counts per row, without
     * keeping the table in memory. It serves both the initial review and, on the transaction's own
     * connection, the recheck before writing.
     */
    private Analisis inspeccionarBase(Connection con, BooleanSupplier cancelar, IntConsumer avance)
            throws SQLException {
        ServicioValidacionEventos.ResultadoRevision resultado = new ServicioValidacionEventos.ResultadoRevision();
        MessageDigest huella = sha256();
        int total = 0;
        int limpias = 0;
        int correcciones = 0;
        int exclusiones = 0;
        long observadas = 0;
        int mostradas = 0;
        StringBuilder detalle = new StringBuilder();

        try (PreparedStatement ps = con.prepareStatement(CONSULTA)) {
            ps.setFetchSize(500);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Polled before each row, so a cancellation takes effect within one row.
                    comprobarCancelacion(cancelar);
                    int id = rs.getInt(1);
                    int orden = rs.getInt(2);
                    String[] valores = leerValores(rs);
                    // The raw values are hashed before inspection, so a change to id, order or any
                    // of the five cells alters the fingerprint.
                    actualizarHuella(huella, id, orden, valores);
                    InspeccionFila fila = inspeccionarFila(id, orden, valores);
                    total++;
                    // Progress fires every 50,000 rows, e.g. at 50,000 and 100,000 for a
                    // 120,000-row table; smaller tables get no callback.
                    if (avance != null && total % 50_000 == 0) {
                        avance.accept(total);
                    }
                    // A row adds at most five corrections; excluded rows return before proposing
                    // any, so they add zero.
                    correcciones += fila.correcciones.size();
                    if (fila.exclusion) {
                        exclusiones++;
                    }
                    // Exclusions are observations too, so limpias plus observadas always equals
                    // total.
                    if (fila.observada) {
                        observadas++;
                    } else {
                        limpias++;
                    }
                    if (fila.observada && mostradas < MAX_DETALLES) {
                        detalle.append(fila.getDetalle()).append("\n");
                        mostradas++;
                    }
                }
            }
        }

        // Example: 250 observed rows with the cap of 180 give 180 detail blocks followed by this
        // note.
        if (observadas > mostradas) {
            detalle.append("\nSe muestran las primeras ").append(mostradas)
                    .append(" filas observadas de ").append(observadas)
                    .append(". Todos los eventos fueron evaluados desde la Base de Datos Local.\n");
        }
        resultado.setFilasEvaluadas(total);
        resultado.setFilasSinObservaciones(limpias);
        resultado.setCorreccionesPropuestas(correcciones);
        resultado.setEliminacionesPropuestas(exclusiones);
        resultado.setHayErrores(observadas > 0);
        resultado.setDetalle(detalle.toString());
        // cambios carries the correction total counted in cells, while observaciones carries the
        // number of observed rows.
        return new Analisis(resultado, hexadecimal(huella.digest()), correcciones, observadas);
    }

    /**
     * Aplica únicamente las correcciones aprobadas. REVISAR no elimina filas.
     */
    public List<CambioRevisionForense> aplicar(Analisis analisis, BooleanSupplier cancelar) {
        // Owns the transaction: autocommit is turned off, commit happens only after every update
        // and check succeeds, and any exception rolls back all updates.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                List<CambioRevisionForense> aplicadas = aplicarEnTransaccion(con, analisis, cancelar);
                con.commit();
                return aplicadas;
            } catch (Exception ex) {
                try {
                    con.rollback();
                } catch (SQLException rollbackEx) {
                    // A failing rollback is attached to the original error instead of replacing
                    // it.
                    ex.addSuppressed(rollbackEx);
                }
                // Runtime errors, including CancellationException and the stale-data checks,
                // propagate unchanged; only checked exceptions such as a failed commit are
                // wrapped.
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new IllegalStateException("Falló REVISAR; no se confirmó la transacción.", ex);
            }
        } catch (SQLException ex) {
            // Reached when opening the connection, switching autocommit or closing the connection
            // fails.
            throw new IllegalStateException("No se pudo abrir la Base de Datos Local para REVISAR.", ex);
        }
    }

    /**
     * Requires a connection already in manual-commit mode and leaves commit or rollback to the
     * caller; on any mismatch it throws so the caller can roll back.
     */
    public List<CambioRevisionForense> aplicarEnTransaccion(Connection con, Analisis analisis,
                                                            BooleanSupplier cancelar) {
        if (con == null || analisis == null) {
            throw new IllegalArgumentException("Falta la conexión o el análisis previo.");
        }
        // Checked first, so an oversized analysis fails without reading the database.
        if (analisis.getCambios() > MAX_CAMBIOS_POR_OPERACION) {
            throw new IllegalStateException("Se propusieron " + analisis.getCambios()
                    + " cambios. Se supera el máximo de " + MAX_CAMBIOS_POR_OPERACION
                    + " modificaciones documentables por operación; no se modificó la Base de Datos Local.");
        }
        try {
            if (con.getAutoCommit()) {
                throw new IllegalStateException("15DO exige una transacción explícita antes de corregir.");
            }
            // Nothing to write, so it returns without rescanning the table.
            if (analisis.getCambios() == 0) {
                return new ArrayList<>();
            }
            comprobarCancelacion(cancelar);
            // Rescanning inside the open transaction confirms the table still matches what was
            // reviewed; the corrections are then recomputed from the current rows rather than
            // taken from the analysis.
            Analisis vigente = inspeccionarBase(con, cancelar, null);
            if (!vigente.getHuella().equals(analisis.getHuella())
                    || vigente.getCambios() != analisis.getCambios()) {
                throw new IllegalStateException("GENERAL cambió después de la revisión. "
                        + "No se aplicaron correcciones; ejecutá REVISAR nuevamente.");
            }

            List<CambioRevisionForense> cambios = new ArrayList<>(analisis.getCambios());
            int ultimoId = 0;
            // Keyset paging: each batch asks for up to 500 rows with id_evento above the last
            // processed id, so rows updated in earlier batches are not read again. Starting at 0
            // visits only positive ids.
            while (true) {
                comprobarCancelacion(cancelar);
                List<FilaLectura> lote = new ArrayList<>(500);
                try (PreparedStatement lectura = con.prepareStatement(
                        "SELECT id_evento, orden, latitud, longitud, azimut, radio_cobertura, apertura "
                                + "FROM eventos_celda WHERE id_evento > ? ORDER BY id_evento ASC LIMIT 500")) {
                    lectura.setInt(1, ultimoId);
                    try (ResultSet rs = lectura.executeQuery()) {
                        while (rs.next()) {
                            lote.add(new FilaLectura(rs.getInt(1), rs.getInt(2), leerValores(rs)));
                        }
                    }
                }
                // An empty batch means every remaining id has been handled.
                if (lote.isEmpty()) {
                    break;
                }
                for (FilaLectura fila : lote) {
                    comprobarCancelacion(cancelar);
                    InspeccionFila inspeccion = inspeccionarFila(fila.id, fila.orden, fila.valores);
                    for (Map.Entry<Integer, String> correccion : inspeccion.getCorrecciones().entrySet()) {
                        int indice = correccion.getKey();
                        String nuevo = correccion.getValue();
                        // The column name is concatenated, but only from the fixed COLUMNAS array,
                        // since correction keys come only from positions 0–4 set in
                        // inspeccionarFila.
                        try (PreparedStatement actualizacion = con.prepareStatement(
                                "UPDATE eventos_celda SET " + COLUMNAS[indice]
                                        + " = ? WHERE id_evento = ? AND COALESCE("
                                        + COLUMNAS[indice] + ", '') = ?")) {
                            actualizacion.setString(1, nuevo);
                            actualizacion.setInt(2, fila.id);
                            // The update matches only if the cell still holds the value read in
                            // this batch, with null compared as ''. Zero matched rows means the
                            // value or the row changed, and the exception makes the caller roll
                            // back everything.
                            actualizacion.setString(3, fila.valores[indice] == null ? "" : fila.valores[indice]);
                            if (actualizacion.executeUpdate() != 1) {
                                throw new IllegalStateException("Valor de origen cambiado o id_evento inexistente: "
                                        + fila.id + ". Se revierte todo.");
                            }
                        }
                        CambioRevisionForense cambio = new CambioRevisionForense();
                        cambio.setIdEvento(fila.id);
                        cambio.setOrdenFila(fila.orden);
                        // The model row index is recorded as -1; the column index comes from
                        // INDICES at the same position, e.g. azimuth (position 2) is stored as 8.
                        cambio.setIndiceFilaModelo(-1);
                        cambio.setIndiceColumna(INDICES[indice]);
                        cambio.setNombreColumna(NOMBRES[indice]);
                        cambio.setValorAnterior(fila.valores[indice]);
                        cambio.setValorNuevo(nuevo);
                        cambio.setMotivo("Normalización autorizada por REVISAR (15DM).");
                        cambios.add(cambio);
                    }
                    // Advanced after the row's updates so the next batch starts right after it.
                    ultimoId = fila.id;
                }
            }
            // The recomputed corrections must equal the approved total, otherwise the exception
            // abandons the transaction.
            if (cambios.size() != analisis.getCambios()) {
                throw new IllegalStateException("Número de correcciones diferente del aprobado. Rollback.");
            }
            // A last cancellation check, so a cancel arriving after the final update still stops
            // the commit in aplicar.
            comprobarCancelacion(cancelar);
            return cambios;
        } catch (SQLException ex) {
            throw new IllegalStateException("Falló la corrección de REVISAR dentro de la transacción.", ex);
        }
    }

    /**
     * Depends only on its arguments and is shared by the scan and the write path, so both propose
     * identical corrections. Coordinates are checked first: a missing or unparsable latitude or
     * longitude marks the row for exclusion and returns, leaving the other fields unexamined.
     */
    public static InspeccionFila inspeccionarFila(int id, int orden, String[] valores) {
        if (valores == null || valores.length != 5) {
            throw new IllegalArgumentException("Deben informarse cinco campos técnicos.");
        }
        InspeccionFila fila = new InspeccionFila();
        String identificacion = "G:" + id + " (Ord. " + orden + "): ";
        // texto maps null to "" and trims, so surrounding spaces alone never trigger a correction.
        String latitud = texto(valores[0]);
        String longitud = texto(valores[1]);
        if (latitud.isEmpty() || longitud.isEmpty()) {
            fila.exclusion = true;
            fila.anotar(identificacion + "exclusión propuesta: coordenadas incompletas; evento preservado.");
            return fila;
        }
        String latNormalizada = limpiar(latitud, true);
        String lonNormalizada = limpiar(longitud, true);
        if (!coordenadaValida(latNormalizada) || !coordenadaValida(lonNormalizada)) {
            fila.exclusion = true;
            fila.anotar(identificacion + "exclusión propuesta: coordenadas inválidas; evento preservado.");
            return fila;
        }
        // A correction is proposed only when the normalized text differs from the trimmed
        // original, e.g. latitude ' -34,60 ' becomes '-34.60'.
        proponer(fila, identificacion, 0, latitud, latNormalizada);
        proponer(fila, identificacion, 1, longitud, lonNormalizada);
        String radio = texto(valores[3]);
        // Radius is cleaned without a sign, so '-5' normalizes to '5'; an empty radius stays empty
        // and adds no note.
        proponer(fila, identificacion, 3, radio, limpiar(radio, false));
        for (int indice : new int[]{2, 4}) {
            String original = texto(valores[indice]);
            if (original.isEmpty()) {
                fila.anotar(identificacion + NOMBRES[indice] + " no informado; se conserva vacío.");
                continue;
            }
            String limpio = limpiar(original, true);
            try {
                int numero = Integer.parseInt(limpio);
                // Azimuth (position 2) accepts 0–360 and aperture (position 4) accepts 10–360. For
                // example, azimuth '45°' cleans to '45' and is corrected, while '370' is only
                // noted and left as it is.
                int minimo = indice == 2 ? 0 : 10;
                if (numero < minimo || numero > 360) {
                    fila.anotar(identificacion + NOMBRES[indice] + " fuera de rango; se preserva su valor.");
                } else {
                    proponer(fila, identificacion, indice, original, limpio);
                }
            } catch (NumberFormatException ex) {
                fila.anotar(identificacion + NOMBRES[indice] + " no numérico; se preserva su valor.");
            }
        }
        return fila;
    }

    private static void proponer(InspeccionFila fila, String prefijo, int indice, String original, String nuevo) {
        if (!original.equals(nuevo)) {
            fila.correcciones.put(indice, nuevo);
            fila.anotar(prefijo + NOMBRES[indice] + ": '" + original + "' -> '" + nuevo + "'.");
        }
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * A comma becomes a decimal point, whitespace and disallowed characters are dropped, a minus
     * survives only as a leading sign, and only the first dot is kept. Example with sign:
     * '-34.6.1' keeps its leading minus and loses the second dot, giving '-34.61'; '12-3' gives
     * '123'.
     */
    private static String limpiar(String valor, boolean permitirSigno) {
        String limpio = valor.replace(',', '.').replaceAll("\\s+", "");
        limpio = limpio.replaceAll(permitirSigno ? "[^0-9.\\-]" : "[^0-9.]", "");
        if (permitirSigno) {
            boolean negativo = limpio.startsWith("-");
            limpio = limpio.replace("-", "");
            if (negativo) {
                limpio = "-" + limpio;
            }
        }
        int punto = limpio.indexOf('.');
        if (punto >= 0) {
            limpio = limpio.substring(0, punto + 1) + limpio.substring(punto + 1).replace(".", "");
        }
        return limpio;
    }

    /**
     * Accepts any string Double.parseDouble reads as a finite number; empty, '-' or '.' fail.
     */
    private static boolean coordenadaValida(String numero) {
        try {
            return !numero.isEmpty() && Double.isFinite(Double.parseDouble(numero));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Select columns 3–7 are latitude through aperture, matching positions 0–4.
     */
    private static String[] leerValores(ResultSet rs) throws SQLException {
        String[] valores = new String[5];
        for (int i = 0; i < valores.length; i++) {
            valores[i] = rs.getString(i + 3);
        }
        return valores;
    }

    private static void actualizarHuella(MessageDigest digest, int id, int orden, String[] valores) {
        agregar(digest, Integer.toString(id));
        agregar(digest, Integer.toString(orden));
        for (String valor : valores) {
            agregar(digest, valor);
        }
    }

    /**
     * Each field is written as a presence byte (0 for null, 1 for a value), then the UTF-8 bytes,
     * then 0xFF. Since 0xFF never occurs in UTF-8 the terminator marks field boundaries
     * unambiguously, and null hashes differently from an empty string.
     */
    private static void agregar(MessageDigest digest, String valor) {
        if (valor == null) {
            digest.update((byte) 0);
        } else {
            digest.update((byte) 1);
            digest.update(valor.getBytes(StandardCharsets.UTF_8));
        }
        digest.update((byte) 0xFF);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String hexadecimal(byte[] datos) {
        StringBuilder sb = new StringBuilder(datos.length * 2);
        for (byte b : datos) {
            // Masking with 0xFF avoids sign extension of negative bytes, and %02x keeps two
            // digits, so a 32-byte digest becomes 64 characters.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static void comprobarCancelacion(BooleanSupplier cancelar) {
        // isInterrupted reads the interrupt flag without clearing it; with a null supplier only
        // interruption can cancel.
        if (Thread.currentThread().isInterrupted() || (cancelar != null && cancelar.getAsBoolean())) {
            throw new CancellationException("REVISAR cancelado; no se confirmaron modificaciones.");
        }
    }
}
