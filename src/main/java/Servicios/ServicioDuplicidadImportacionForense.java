/*
 * Blocks forensic imports whose content repeats something already incorporated, using the SHA-256
 * as the only identity. consultar normalizes the hash and looks for a match in three places in a
 * fixed order, returning the first hit as a Coincidencia or null. The verificar methods call it
 * for a single source, for each child of a folder, or for a standalone file. A match for a single
 * source or a standalone file is logged as a rejected import through ServicioModoForense and then
 * thrown as ImportacionDuplicadaException. Folder children are only marked RECHAZADO, so
 * rutasRechazadas can later collect their path keys.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.ConfiguracionFuenteForense;
import Modelo.EstadoFuenteForense;
import Modelo.FamiliaFormatoForense;
import Modelo.FuenteForense;
import Modelo.PreparacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Modelo.SesionModoForense;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Control formal de duplicidad por SHA-256 antes de cualquier inserción forense.
 */
public final class ServicioDuplicidadImportacionForense {

    /**
     * Immutable description of the first stored item that already carries the hash: clase names
     * which table matched, id is that row's key and detalle carries the stored file name.
     */
    public static final class Coincidencia {
        private final String clase;
        private final long id;
        private final String detalle;

        private Coincidencia(String clase, long id, String detalle) {
            this.clase = clase;
            this.id = id;
            this.detalle = detalle;
        }

        /**
         * Joins the three fields for messages and technical data; e.g. clase
         * id_importacion_GENERAL, id 7 and detalle archivo=a.csv give "id_importacion_GENERAL=7;
         * archivo=a.csv".
         */
        public String describir() {
            return clase + "=" + id + "; " + detalle;
        }
    }

    /**
     * Opens and closes its own SQLite connection. An invalid hash fails before any connection is
     * opened, and any SQLException is rethrown as IllegalStateException so the caller cannot
     * continue the import after a failed check.
     */
    public Coincidencia consultar(String hashSha256, Long idSesion) {
        String hash = normalizarHash(hashSha256);
        if (hash.isEmpty()) {
            throw new IllegalStateException("No se puede verificar duplicidad sin un SHA-256 válido.");
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return consultar(con, hash, idSesion);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo verificar la duplicidad en SQLite. Importación bloqueada.", ex);
        }
    }

    /**
     * Runs up to three queries on the caller's connection and stops at the first that returns a
     * row, so earlier sources take precedence; within a source the lowest id wins through ORDER BY
     * with LIMIT 1. Returns null only when none matches. Unlike the other overload, a bad hash is
     * reported as SQLException.
     */
    public Coincidencia consultar(Connection con, String hashSha256, Long idSesion) throws SQLException {
        String hash = normalizarHash(hashSha256);
        if (hash.isEmpty()) {
            throw new SQLException("SHA-256 ausente o inválido: no puede acreditarse una importación nueva.");
        }

        // A general import counts only when its state is COMPLETADA in any letter case and at
        // least one eventos_celda row references it, so completed imports that produced no events
        // do not block a re-import.
        String sqlGeneral = "SELECT i.id_importacion, i.nombre_archivo "
                + "FROM importaciones i "
                + "WHERE i.hash_archivo = ? COLLATE NOCASE "
                + "AND UPPER(i.estado) = 'COMPLETADA' "
                + "AND EXISTS(SELECT 1 FROM eventos_celda e WHERE e.id_importacion = i.id_importacion) "
                + "ORDER BY i.id_importacion LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement(sqlGeneral)) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new Coincidencia("id_importacion_GENERAL", rs.getLong(1),
                            "archivo=" + seguro(rs.getString(2)));
                }
            }
        }

        // Secondary sources count only if they have at least one row in registros_otras_fuentes;
        // there is no state filter here.
        String sqlOtras = "SELECT f.id_fuente, f.nombre_archivo "
                + "FROM otras_fuentes f "
                + "WHERE f.hash_sha256 = ? COLLATE NOCASE "
                + "AND EXISTS(SELECT 1 FROM registros_otras_fuentes r WHERE r.id_fuente = f.id_fuente) "
                + "ORDER BY f.id_fuente LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement(sqlOtras)) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new Coincidencia("id_fuente_OTRAS_FUENTES", rs.getLong(1),
                            "archivo=" + seguro(rs.getString(2)));
                }
            }
        }

        // The forensic history is checked only for a positive session id and only within that
        // session; sources PROCESADO or PARCIAL with more than zero imported records match, so
        // rejected or empty attempts do not block a retry.
        if (idSesion != null && idSesion > 0) {
            String sqlHistorico = "SELECT id_fuente, nombre_fuente "
                    + "FROM fuentes_forenses "
                    + "WHERE id_sesion = ? AND hash_sha256 = ? COLLATE NOCASE "
                    + "AND estado_procesamiento IN ('PROCESADO','PARCIAL') "
                    + "AND cantidad_registros_importados > 0 "
                    + "ORDER BY id_fuente LIMIT 1";
            try (PreparedStatement ps = con.prepareStatement(sqlHistorico)) {
                ps.setLong(1, idSesion);
                ps.setString(2, hash);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new Coincidencia("id_fuente_forense", rs.getLong(1),
                                "archivo=" + seguro(rs.getString(2)));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null or inactive preparations are skipped without checking. For an active one, the main
     * source's hash is checked against the session; a match is recorded and thrown by
     * registrarRechazo, so returning normally means no duplicate was found. A missing or malformed
     * hash makes consultar throw IllegalStateException.
     */
    public void verificarPreparacion(PreparacionImportacionForense preparacion) {
        if (preparacion == null || !preparacion.isActiva()) {
            return;
        }
        FuenteForense fuente = preparacion.getFuentePrincipal();
        if (fuente == null) {
            throw new IllegalArgumentException("Fuente forense no identificada.");
        }
        Coincidencia repetida = consultar(fuente.getHashSha256(), preparacion.getSesion().getIdSesion());
        if (repetida != null) {
            registrarRechazo(preparacion, fuente.getNombreFuente(), repetida);
        }
    }

    /**
     * Checks every non-null child of a folder import and marks duplicates instead of throwing, so
     * the rest of the folder can still proceed. A child repeats if the database already holds its
     * hash or an earlier child in the same batch had it; putIfAbsent keeps the first child per
     * hash and later ones are rejected pointing at it. A child without a valid hash stops the
     * whole check.
     */
    public void verificarCarpeta(PreparacionImportacionForense preparacion) {
        if (preparacion == null || !preparacion.isActiva()) {
            return;
        }
        Long idSesion = preparacion.getSesion().getIdSesion();
        Map<String, FuenteForense> hashesDelLote = new LinkedHashMap<>();
        for (FuenteForense hija : preparacion.getFuentesHijas()) {
            if (hija == null) {
                continue;
            }
            String hash = normalizarHash(hija.getHashSha256());
            if (hash.isEmpty()) {
                throw new IllegalStateException("No se pudo verificar el SHA-256 de " + hija.getRutaRelativa()
                        + ". La importación se bloquea para preservar la integridad.");
            }
            // Each child opens its own connection through the one-argument consultar.
            Coincidencia repetida = consultar(hash, idSesion);
            FuenteForense anteriorEnLote = hashesDelLote.putIfAbsent(hash, hija);
            if (repetida != null || anteriorEnLote != null) {
                // When both causes apply, the database match is the one reported.
                String causa = repetida != null
                        ? "SHA-256 previamente incorporado: " + repetida.describir()
                        : "SHA-256 repetido dentro del lote; primer ejemplar=" + anteriorEnLote.getRutaRelativa();
                hija.setEstadoProcesamiento(EstadoFuenteForense.RECHAZADO);
                hija.setResultadoProcesamiento("RECHAZADO; " + causa);
                hija.setCantidadRegistrosImportados(0);
            }
        }
    }

    /**
     * Collects the path keys of children marked RECHAZADO, so callers can skip those files by
     * comparing claveRuta of each candidate; a null or inactive preparation yields an empty set.
     */
    public static Set<String> rutasRechazadas(PreparacionImportacionForense preparacion) {
        Set<String> rutas = new HashSet<>();
        if (preparacion == null || !preparacion.isActiva()) {
            return rutas;
        }
        for (FuenteForense hija : preparacion.getFuentesHijas()) {
            if (hija != null && hija.getEstadoProcesamiento() == EstadoFuenteForense.RECHAZADO) {
                rutas.add(claveRuta(new File(hija.getRutaOriginal())));
            }
        }
        return rutas;
    }

    /**
     * Builds a comparison key that is absolute, normalized, with forward slashes and lower case,
     * so on Windows C:\Datos\Sub\..\A.CSV and c:/datos/a.csv give the same key.
     */
    public static String claveRuta(File archivo) {
        return archivo.toPath().toAbsolutePath().normalize().toString()
                .replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Control final que se ejecuta después del cálculo efectivo del SHA-256 y antes de crear
     * una fuente secundaria o escribir registros.
     */
    public void verificarOtraFuenteAntesDePersistir(File archivo, String hashSha256) {
        // Without an active forensic session the check does nothing and returns.
        ServicioModoForense modo = new ServicioModoForense();
        SesionModoForense sesion = modo.obtenerSesionActiva();
        if (sesion == null) {
            return;
        }

        // An invalid hash throws here; with no match the method returns and the caller may
        // persist.
        Coincidencia repetida = consultar(hashSha256, sesion.getIdSesion());
        if (repetida == null) {
            return;
        }

        // Antes de preparar la fuente, revalida el dataset de la sesión activa.
        ServicioModoForense.EstadoDatasetVerificado estado = modo.verificarYObtenerEstadoDatasetSesionActiva();
        // The dataset state must still be active and belong to the same session id read at the
        // start; otherwise the rejection is not recorded and the import is blocked.
        if (estado == null || !estado.isActivo() || estado.getSesion() == null
                || !sesion.getIdSesion().equals(estado.getSesion().getIdSesion())) {
            throw new IllegalStateException("La sesión cambió durante el control de duplicidad. Importación bloqueada.");
        }

        // The rejection record needs a source built from the actual file, so one is created with
        // the verified dataset count and hash as context.
        String fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        ConfiguracionFuenteForense cfg = ConfiguracionFuenteForense.formatoExterno(
                extension(archivo), "CONTROL-SHA256-15DH", "AUTOMATICO", FamiliaFormatoForense.EXTERNO_COMPATIBLE);
        FuenteForense fuente = new ServicioInventarioForense().crearFuenteArchivo(
                estado.getSesion(), archivo, cfg, fecha,
                estado.getCantidadRegistros(), estado.getHashDataset());

        // The source built here carries its own SHA-256; if it differs from the hash that was
        // checked, the file is treated as changed between hashing and recording.
        if (!normalizarHash(fuente.getHashSha256()).equals(normalizarHash(hashSha256))) {
            throw new IllegalStateException("El archivo cambió durante el control SHA-256. Importación bloqueada.");
        }

        // This preparation carries the session, source and dataset snapshot only so
        // registrarRechazo can log the rejected attempt; registrarRechazo always ends by throwing.
        PreparacionImportacionForense preparacion = new PreparacionImportacionForense();
        preparacion.setActiva(true);
        preparacion.setSesion(estado.getSesion());
        preparacion.setFuentePrincipal(fuente);
        preparacion.setHashDatasetAntes(estado.getHashDataset());
        preparacion.setCantidadRegistrosAntes(estado.getCantidadRegistros());
        preparacion.setFechaHoraInicio(fecha);
        preparacion.setAtomicidadGeneral(false);
        registrarRechazo(preparacion, archivo.getName(), repetida);
    }

    /**
     * Logs a rejected import with zero records, one rejected file and mode SIN_CAMBIOS, then
     * throws ImportacionDuplicadaException so no insertion can follow. The preparation must have a
     * main source, because its hash goes into the technical data; an exception from
     * registrarImportacionForense propagates before the duplicate exception is thrown.
     */
    private void registrarRechazo(PreparacionImportacionForense preparacion, String nombre, Coincidencia coincidencia) {
        String detalle = "Importación rechazada por SHA-256 idéntico a una fuente previamente incorporada. Archivo="
                + seguro(nombre) + "; coincidencia=" + coincidencia.describir();
        ResultadoImportacionForense resultado = new ResultadoImportacionForense();
        resultado.setEstado(EstadoFuenteForense.RECHAZADO);
        resultado.setModoIncorporacion("SIN_CAMBIOS");
        resultado.setCantidadRegistrosImportados(0);
        resultado.setCantidadArchivosRechazados(1);
        resultado.setResultado(detalle);
        resultado.setDatosTecnicos("control=SHA-256; hash="
                + preparacion.getFuentePrincipal().getHashSha256() + "; previo=" + coincidencia.describir());
        resultado.agregarObservacion(detalle);
        new ServicioModoForense().registrarImportacionForense(preparacion, resultado, null);
        throw new ImportacionDuplicadaException(detalle);
    }

    /**
     * Returns the upper-case text after the last dot: datos.tar.gz gives GZ, a name without a dot
     * or a null file gives ARCHIVO, and a name ending in a dot gives an empty string.
     */
    private String extension(File archivo) {
        String nombre = archivo == null ? "" : archivo.getName();
        int punto = nombre.lastIndexOf('.');
        return punto < 0 ? "ARCHIVO" : nombre.substring(punto + 1).toUpperCase(Locale.ROOT);
    }

    /**
     * Trims and lower-cases, then accepts only exactly 64 hex digits; anything else, including
     * null, becomes the empty string that callers treat as invalid.
     */
    private String normalizarHash(String hash) {
        String valor = seguro(hash).toLowerCase(Locale.ROOT);
        return valor.matches("[0-9a-f]{64}") ? valor : "";
    }

    private String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Extends IllegalStateException, so handlers for that type also catch duplicates; catch this
     * type first to tell a duplicate apart from other blocking failures.
     */
    public static final class ImportacionDuplicadaException extends IllegalStateException {
        public ImportacionDuplicadaException(String mensaje) {
            super(mensaje);
        }
    }
}
