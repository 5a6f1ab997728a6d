/*
 * Holds one fair permit so that only one GENERAL forensic import runs at a time. For each attempt
 * it records the highest ids of events, imports, subscribers, aliases and audit rows, plus a copy
 * of every subscriber row, before loading starts. Any row with an id above those marks is then
 * treated as written by that attempt. iniciar takes the permit and stores the context, and later
 * calls find it through the same preparation object to seal the import or, through
 * revertirYVerificar, delete the new rows, restore the copied subscribers and check count and
 * hash. confirmar, finalizarFallo or abandonar end the attempt by removing the context and
 * releasing the permit.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.PreparacionImportacionForense;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Barrera de atomicidad para la importación GENERAL en modo forense.
 *
 * <p>Puede existir un solo lote GENERAL a la vez, porque los
 * identificadores anteriores al inicio bastan para identificar exactamente los
 * registros incorporados por ese intento. Si cualquier etapa posterior falla,
 * el pipeline asocia la importación al sello forense o revierte por completo la
 * carga.</p>
 */
public final class ServicioAtomicidadImportacionForense {

    /**
     * Fair semaphore with one permit, so waiting imports get it in arrival order. A semaphore
     * release is not tied to the thread that acquired it, which lets the permit stay held from a
     * successful iniciar across separate calls until the context is removed.
     */
    private static final Semaphore BARRERA_GENERAL = new Semaphore(1, true);
    /**
     * Keyed by object identity rather than equals, so each preparation instance has its own
     * context even if two instances compare equal; every access is also wrapped in a synchronized
     * block on the map.
     */
    private static final Map<PreparacionImportacionForense, Contexto> CONTEXTOS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Confirmed record counts keyed by the canonical path of the main source file: written by
     * confirmar, cleared by iniciar and read once by consumirCantidadConfirmada.
     */
    private static final Map<String, Integer> CONFIRMADAS_POR_RUTA = Collections.synchronizedMap(new HashMap<>());

    private ServicioAtomicidadImportacionForense() {
    }

    /**
     * Starts an attempt only for an active preparation with GENERAL atomicity; any other input
     * returns without taking the permit, and a second call with the same object while its context
     * exists is a no-op.
     */
    public static void iniciar(PreparacionImportacionForense preparacion) {
        if (preparacion == null
                || !preparacion.isActiva()
                || !preparacion.isAtomicidadGeneral()) {
            return;
        }
        synchronized (CONTEXTOS) {
            if (CONTEXTOS.containsKey(preparacion)) {
                return;
            }
        }

        // Clears any count left by an earlier confirmation of the same source path before waiting,
        // so a stale count cannot be consumed for this attempt.
        limpiarConfirmacionRuta(preparacion);
        // Blocks until the previous GENERAL attempt ends, so the id marks read below are not mixed
        // with rows from another GENERAL load.
        adquirirBarrera();
        boolean conservarBarrera = false;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            Contexto contexto = new Contexto();
            // Each maximum is 0 for an empty table; for example, with no events yet, every event
            // id above 0 later counts as new.
            contexto.maxIdEvento = maximo(con, "eventos_celda", "id_evento");
            contexto.maxIdImportacion = maximo(con, "importaciones", "id_importacion");
            contexto.maxIdAbonado = maximo(con, "abonados", "id_abonado");
            contexto.maxIdAlias = maximo(con, "abonado_aliases", "id_alias");
            contexto.maxIdAuditoria = maximo(con, "auditoria_operaciones", "id");
            // Copies every subscriber row into memory so that updates the load makes to rows that
            // already existed can be undone on revert.
            contexto.abonadosAntes = snapshotAbonados(con);
            // Count and hash come from the preparation, not from this connection;
            // verificarRestauracion compares the dataset against them after a revert.
            contexto.cantidadAntes = preparacion.getCantidadRegistrosAntes();
            contexto.hashAntes = seguro(preparacion.getHashDatasetAntes());
            synchronized (CONTEXTOS) {
                CONTEXTOS.put(preparacion, contexto);
            }
            preparacion.setAtomicidadConfirmada(false);
            preparacion.setCantidadRegistrosConfirmados(0);
            // Reached only after the context is stored; from here the permit belongs to the
            // attempt and the finally block leaves it held.
            conservarBarrera = true;
        } catch (SQLException ex) {
            // A failed snapshot stores no context and the finally block releases the permit, so
            // later calls on this preparation do nothing.
            throw new IllegalStateException(
                    "No se pudo iniciar la barrera de atomicidad forense 15CY-Q.", ex);
        } finally {
            if (!conservarBarrera) {
                BARRERA_GENERAL.release();
            }
        }
    }

    /**
     * Marca la importación operativa del intento actual como pendiente del sello
     * forense final.
     */
    public static void prepararSelloFinal(PreparacionImportacionForense preparacion, Long idImportacionOperativa) {
        // Without a context (atomicity not started or already ended) the call returns without
        // touching the database.
        Contexto contexto = obtenerContexto(preparacion);
        if (contexto == null) {
            return;
        }
        if (idImportacionOperativa == null || idImportacionOperativa <= 0L) {
            throw new IllegalStateException(
                    "La importación GENERAL forense no posee id_importacion operativo para el sello final.");
        }
        // The import row must have been created after iniciar: with maxIdImportacion 40, id 41
        // passes while 40 or lower is rejected.
        if (idImportacionOperativa <= contexto.maxIdImportacion) {
            throw new IllegalStateException(
                    "El id_importacion del lote no pertenece al intento forense actual: "
                            + idImportacionOperativa + ".");
        }
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE importaciones "
                             + "SET estado='IMPORTANDO', "
                             + "detalle = CASE WHEN trim(COALESCE(detalle,''))='' THEN ? "
                             + "ELSE detalle || '; ' || ? END "
                             + "WHERE id_importacion=?;")) {
            // The same mark fills parameters 1 and 2: a blank or null detalle becomes the mark
            // alone, otherwise the mark is appended after "; ".
            String marca = "estado_logico=IMPORTANDO; pipeline=15CY-Q; pendiente=SELLO_FORENSE_FINAL";
            ps.setString(1, marca);
            ps.setString(2, marca);
            ps.setLong(3, idImportacionOperativa);
            // Anything other than exactly one updated row, such as an id that no longer exists, is
            // reported as a failure.
            if (ps.executeUpdate() != 1) {
                throw new SQLException(
                        "No se pudo marcar exactamente una importación como pendiente del sello forense.");
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(
                    "No se pudo preparar el estado intermedio de la importación GENERAL forense.", ex);
        }
    }

    /**
     * Incorpora al sello forense los registros de auditoría intermedios creados por la carga.
     */
    public static void vincularAuditoriasIntermediasAlSello(Connection con,
                                                            PreparacionImportacionForense preparacion,
                                                            long idSesionForense,
                                                            long idOperacionForense,
                                                            String hashOperacionForense) throws SQLException {
        // Runs on the caller's connection and commits nothing, so the update joins whatever
        // transaction the caller has open, and SQLException reaches that caller.
        Contexto contexto = obtenerContexto(preparacion);
        if (contexto == null) {
            return;
        }
        if (con == null || idSesionForense <= 0L || idOperacionForense <= 0L) {
            throw new SQLException("No existe un contexto forense válido para vincular las auditorías intermedias.");
        }
        // Targets audit rows written after iniciar that are not yet tied to a forensic operation
        // and belong to the IMPORTACION or ABONADOS modules or have an action containing IMPORT.
        // eliminarAuditoriasIntermedias uses the same filter, so the same rows are either linked
        // here or deleted on revert.
        String sql = "UPDATE auditoria_operaciones "
                + "SET modo_forense_activo=1, id_sesion_forense=?, "
                + "id_operacion_forense=?, hash_operacion_forense=? "
                + "WHERE id > ? "
                + "AND COALESCE(id_operacion_forense, 0) = 0 "
                + "AND (UPPER(COALESCE(modulo,'')) IN ('IMPORTACION','ABONADOS') "
                + "OR UPPER(COALESCE(accion,'')) LIKE '%IMPORT%');";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesionForense);
            ps.setLong(2, idOperacionForense);
            ps.setString(3, seguro(hashOperacionForense));
            ps.setLong(4, contexto.maxIdAuditoria);
            ps.executeUpdate();
        }
    }

    public static void confirmar(PreparacionImportacionForense preparacion, int cantidadRegistros) {
        // Removing the context first makes the release happen at most once per attempt: a repeated
        // call, or one after finalizarFallo or abandonar, finds no context and releases nothing.
        Contexto contexto = retirarContexto(preparacion);
        if (contexto == null) {
            return;
        }
        preparacion.setAtomicidadConfirmada(true);
        preparacion.setCantidadRegistrosConfirmados(cantidadRegistros);
        // Publishes the count under the source path so that consumirCantidadConfirmada can pick it
        // up once.
        registrarConfirmacionRuta(preparacion, cantidadRegistros);
        BARRERA_GENERAL.release();
    }

    /**
     * Leaves the context and the permit in place, so the caller still ends the attempt with
     * finalizarFallo or abandonar. Once a revert has committed, the revertido flag makes further
     * calls return at once.
     */
    public static void revertirYVerificar(PreparacionImportacionForense preparacion, String motivo) {
        Contexto contexto = obtenerContexto(preparacion);
        if (contexto == null || contexto.revertido) {
            return;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // All deletions and restorations share one transaction, so a failure part way leaves
            // the database as it was before the revert.
            con.setAutoCommit(false);
            try {
                // Import ids are collected before any deletion because eliminarImportaciones
                // deletes by an explicit id list.
                List<Long> importacionesNuevas = listarIdsMayores(
                        con, "importaciones", "id_importacion", contexto.maxIdImportacion);
                eliminarNuevosEventos(con, contexto.maxIdEvento);
                eliminarImportaciones(con, importacionesNuevas);
                eliminarAuditoriasIntermedias(con, contexto.maxIdAuditoria);
                eliminarAliasesNuevos(con, contexto.maxIdAlias);
                // Existing subscribers are restored from the snapshot before new ones are removed;
                // new subscribers still referenced from evento_abonado or importacion_abonado are
                // kept.
                restaurarAbonadosExistentes(con, contexto.abonadosAntes);
                eliminarAbonadosNuevosSinReferencias(con, contexto.maxIdAbonado);
                con.commit();
                // Set only after the commit, so a revert that failed can be attempted again.
                contexto.revertido = true;
            } catch (Exception ex) {
                rollback(con, ex);
                // The rethrown exception is also caught by the outer catch, which wraps it with
                // the reason text.
                throw ex;
            }
        } catch (Exception ex) {
            // Asks the forensic service to check dataset integrity before failing; errors from
            // that check are swallowed so the revert error stays the one thrown.
            registrarIncidenteSiCorresponde();
            throw new IllegalStateException(
                    "No se pudo revertir completamente la importación forense. "
                            + "La sesión queda en modo fail-closed. Motivo original: "
                            + seguro(motivo), ex);
        }
        // Runs after the connection is closed and outside both catch blocks, so a mismatch is
        // reported by its own exception rather than the revert message.
        verificarRestauracion(preparacion, contexto, motivo);
    }

    public static void finalizarFallo(PreparacionImportacionForense preparacion) {
        // Ends a failed attempt by dropping the context, marking the preparation unconfirmed with
        // zero records and freeing the permit for the next GENERAL import. Without a context it
        // changes nothing.
        Contexto contexto = retirarContexto(preparacion);
        if (contexto == null) {
            return;
        }
        preparacion.setAtomicidadConfirmada(false);
        preparacion.setCantidadRegistrosConfirmados(0);
        BARRERA_GENERAL.release();
    }

    public static void abandonar(PreparacionImportacionForense preparacion) {
        // Releases the permit only when a context existed and leaves the preparation's flags
        // untouched.
        Contexto contexto = retirarContexto(preparacion);
        if (contexto != null) {
            BARRERA_GENERAL.release();
        }
    }

    public static Long obtenerMaxIdEventoInicial(PreparacionImportacionForense preparacion) {
        Contexto contexto = obtenerContexto(preparacion);
        // Returns null when no attempt is in progress for this object, so callers can tell the
        // absence of a baseline from a baseline of 0.
        return contexto == null ? null : contexto.maxIdEvento;
    }

    public static Integer consumirCantidadConfirmada(File fuente) {
        // The entry is removed on read, so for each confirmation only the first call with that
        // path gets a value; later calls and a null file give null.
        String clave = claveRuta(fuente);
        if (clave.isEmpty()) {
            return null;
        }
        synchronized (CONFIRMADAS_POR_RUTA) {
            return CONFIRMADAS_POR_RUTA.remove(clave);
        }
    }

    private static void registrarConfirmacionRuta(PreparacionImportacionForense preparacion, int cantidadRegistros) {
        String clave = claveRuta(preparacion);
        if (clave.isEmpty()) {
            return;
        }
        synchronized (CONFIRMADAS_POR_RUTA) {
            // Negative counts are stored as 0, so -3 is stored as 0.
            CONFIRMADAS_POR_RUTA.put(clave, Math.max(0, cantidadRegistros));
        }
    }

    private static void limpiarConfirmacionRuta(PreparacionImportacionForense preparacion) {
        String clave = claveRuta(preparacion);
        if (clave.isEmpty()) {
            return;
        }
        synchronized (CONFIRMADAS_POR_RUTA) {
            CONFIRMADAS_POR_RUTA.remove(clave);
        }
    }

    private static String claveRuta(PreparacionImportacionForense preparacion) {
        if (preparacion == null || preparacion.getFuentePrincipal() == null) {
            return "";
        }
        // Routes through the File overload so that confirmar and consumirCantidadConfirmada build
        // the same key for the same path.
        return claveRuta(new File(seguro(preparacion.getFuentePrincipal().getRutaOriginal())));
    }

    private static String claveRuta(File fuente) {
        if (fuente == null) {
            return "";
        }
        try {
            // The canonical form resolves relative parts and links so different spellings of one
            // file share a key; if that throws, the absolute normalized path is used instead.
            return fuente.getCanonicalFile().toPath().normalize().toString();
        } catch (Exception ex) {
            return fuente.getAbsoluteFile().toPath().normalize().toString();
        }
    }

    private static void verificarRestauracion(PreparacionImportacionForense preparacion,
                                              Contexto contexto,
                                              String motivo) {
        ServicioModoForense modoForense = new ServicioModoForense();
        // Recomputes count and hash from the current dataset after the revert has committed.
        int cantidadActual = modoForense.obtenerCantidadRegistrosDatasetActual();
        String hashActual = seguro(modoForense.calcularHashLogicoDatasetActual());
        boolean cantidadOk = cantidadActual == contexto.cantidadAntes;
        // The hash comparison ignores letter case; a null hash on either side was already turned
        // into empty text by seguro.
        boolean hashOk = hashActual.equalsIgnoreCase(contexto.hashAntes);
        if (cantidadOk && hashOk) {
            return;
        }
        registrarIncidenteSiCorresponde();
        throw new IllegalStateException(
                "La compensación 15CY-Q no restauró exactamente el dataset previo. "
                        + "Cantidad esperada=" + contexto.cantidadAntes
                        + ", obtenida=" + cantidadActual
                        + "; hash esperado=" + contexto.hashAntes
                        + ", obtenido=" + hashActual
                        + ". Motivo original=" + seguro(motivo));
    }

    private static void registrarIncidenteSiCorresponde() {
        try {
            new ServicioModoForense().verificarIntegridadDatasetSesionActiva();
        } catch (Exception ignorada) {
            // Un fallo de la verificación se ignora.
        }
    }

    /**
     * Deletes by the id mark alone and relies on the permit held since iniciar to keep other
     * GENERAL loads from adding events meanwhile.
     */
    private static void eliminarNuevosEventos(Connection con, long maxIdEvento) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM eventos_celda WHERE id_evento > ?;")) {
            ps.setLong(1, maxIdEvento);
            ps.executeUpdate();
        }
    }

    private static void eliminarImportaciones(Connection con, List<Long> idsImportaciones) throws SQLException {
        // An empty list returns early, since "IN ()" would not be valid SQL.
        if (idsImportaciones.isEmpty()) {
            return;
        }
        String placeholders = placeholders(idsImportaciones.size());
        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM importaciones WHERE id_importacion IN (" + placeholders + ");")) {
            cargarIds(ps, idsImportaciones);
            ps.executeUpdate();
        }
    }

    private static void eliminarAuditoriasIntermedias(Connection con, long maxIdAuditoria) throws SQLException {
        String sql = "DELETE FROM auditoria_operaciones "
                + "WHERE id > ? "
                + "AND COALESCE(id_operacion_forense, 0) = 0 "
                + "AND (UPPER(COALESCE(modulo,'')) IN ('IMPORTACION','ABONADOS') "
                + "OR UPPER(COALESCE(accion,'')) LIKE '%IMPORT%');";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, maxIdAuditoria);
            ps.executeUpdate();
        }
    }

    private static void eliminarAliasesNuevos(Connection con, long maxIdAlias) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM abonado_aliases WHERE id_alias > ?;")) {
            ps.setLong(1, maxIdAlias);
            ps.executeUpdate();
        }
    }

    private static void eliminarAbonadosNuevosSinReferencias(Connection con, long maxIdAbonado) throws SQLException {
        // Deletes only subscribers created after iniciar that no event or import link points to.
        String sql = "DELETE FROM abonados "
                + "WHERE id_abonado > ? "
                + "AND NOT EXISTS (SELECT 1 FROM evento_abonado ea "
                + "WHERE ea.id_abonado = abonados.id_abonado) "
                + "AND NOT EXISTS (SELECT 1 FROM importacion_abonado ia "
                + "WHERE ia.id_abonado = abonados.id_abonado);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, maxIdAbonado);
            ps.executeUpdate();
        }
    }

    /**
     * Reads every subscriber in id order into memory, so the snapshot grows with the table.
     */
    private static List<SnapshotAbonado> snapshotAbonados(Connection con) throws SQLException {
        List<SnapshotAbonado> salida = new ArrayList<>();
        String sql = "SELECT id_abonado, numero_mostrado, clave_normalizada, alias, observaciones, "
                + "fuente_alta, fecha_alta, color_mapa, conservar_sin_eventos, activo "
                + "FROM abonados ORDER BY id_abonado;";
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                SnapshotAbonado a = new SnapshotAbonado();
                a.id = rs.getLong("id_abonado");
                a.numero = rs.getString("numero_mostrado");
                a.clave = rs.getString("clave_normalizada");
                a.alias = rs.getString("alias");
                a.observaciones = rs.getString("observaciones");
                a.fuenteAlta = rs.getString("fuente_alta");
                a.fechaAlta = rs.getString("fecha_alta");
                a.colorMapa = rs.getString("color_mapa");
                a.conservarSinEventos = rs.getInt("conservar_sin_eventos");
                a.activo = rs.getInt("activo");
                salida.add(a);
            }
        }
        return salida;
    }

    private static void restaurarAbonadosExistentes(Connection con,
                                                    List<SnapshotAbonado> abonados) throws SQLException {
        // Writes back every copied field for each subscriber seen at start. If one of them no
        // longer exists, the update counts 0 rows and the exception rolls back the whole revert.
        if (abonados == null || abonados.isEmpty()) {
            return;
        }
        String sql = "UPDATE abonados SET numero_mostrado=?, clave_normalizada=?, alias=?, "
                + "observaciones=?, fuente_alta=?, fecha_alta=?, color_mapa=?, "
                + "conservar_sin_eventos=?, activo=? WHERE id_abonado=?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (SnapshotAbonado a : abonados) {
                ps.setString(1, a.numero);
                ps.setString(2, a.clave);
                ps.setString(3, a.alias);
                ps.setString(4, a.observaciones);
                ps.setString(5, a.fuenteAlta);
                ps.setString(6, a.fechaAlta);
                ps.setString(7, a.colorMapa);
                ps.setInt(8, a.conservarSinEventos);
                ps.setInt(9, a.activo);
                ps.setLong(10, a.id);
                if (ps.executeUpdate() != 1) {
                    throw new SQLException("No se pudo restaurar el abonado previo id=" + a.id + ".");
                }
            }
        }
    }

    private static List<Long> listarIdsMayores(Connection con,
                                               String tabla,
                                               String columna,
                                               long limite) throws SQLException {
        // Returns the ids above limite in ascending order, or an empty list when there are none.
        List<Long> ids = new ArrayList<>();
        String sql = "SELECT " + columna + " FROM " + tabla
                + " WHERE " + columna + " > ? ORDER BY " + columna + ";";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, limite);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        return ids;
    }

    private static long maximo(Connection con, String tabla, String columna) throws SQLException {
        // COALESCE turns the NULL that MAX gives on an empty table into 0.
        String sql = "SELECT COALESCE(MAX(" + columna + "), 0) FROM " + tabla + ";";
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    private static void cargarIds(PreparedStatement ps, List<Long> ids) throws SQLException {
        for (int i = 0; i < ids.size(); i++) {
            // JDBC parameters are 1-based, so list element i goes to parameter i+1.
            ps.setLong(i + 1, ids.get(i));
        }
    }

    /**
     * Builds the comma-separated marks for an IN list; for example, 3 gives "?,?,?".
     */
    private static String placeholders(int cantidad) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cantidad; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    private static void rollback(Connection con, Exception original) {
        try {
            con.rollback();
        } catch (SQLException rollback) {
            // A rollback failure is attached as suppressed to the original exception, so the first
            // cause stays the one thrown.
            original.addSuppressed(rollback);
        }
    }

    private static void adquirirBarrera() {
        try {
            BARRERA_GENERAL.acquire();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by the exception before converting it to an
            // unchecked error; no permit was taken, so nothing needs releasing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "La importación fue interrumpida al esperar la barrera de atomicidad forense.", ex);
        }
    }

    private static Contexto obtenerContexto(PreparacionImportacionForense preparacion) {
        if (preparacion == null) {
            return null;
        }
        synchronized (CONTEXTOS) {
            return CONTEXTOS.get(preparacion);
        }
    }

    private static Contexto retirarContexto(PreparacionImportacionForense preparacion) {
        if (preparacion == null) {
            return null;
        }
        synchronized (CONTEXTOS) {
            return CONTEXTOS.remove(preparacion);
        }
    }

    private static String seguro(String valor) {
        // Null becomes empty text and other values are trimmed.
        return valor == null ? "" : valor.trim();
    }

    /**
     * Per-attempt baseline: the id marks, count, hash and subscriber copy captured in iniciar,
     * plus the revertido flag set after a committed revert.
     */
    private static final class Contexto {
        private long maxIdEvento;
        private long maxIdImportacion;
        private long maxIdAbonado;
        private long maxIdAlias;
        private long maxIdAuditoria;
        private int cantidadAntes;
        private String hashAntes;
        private List<SnapshotAbonado> abonadosAntes = new ArrayList<>();
        private boolean revertido;
    }

    /**
     * In-memory copy of one subscriber row's columns, keyed by id, used to write the row back on
     * revert.
     */
    private static final class SnapshotAbonado {
        private long id;
        private String numero;
        private String clave;
        private String alias;
        private String observaciones;
        private String fuenteAlta;
        private String fechaAlta;
        private String colorMapa;
        private int conservarSinEventos;
        private int activo;
    }
}
