/*
 * Records a batch of forensic exports inside one SQLite transaction. registrarAtomico validates
 * the paired preparation and result lists and checks that each preparation belongs to the active
 * forensic session. It hashes the event dataset once, then calls registrarElemento for each pair
 * in list order. Each element settles its final state, copies and SHA-256 checks any generated
 * file, inserts the export row, appends a hash-chained operation to the session, may log a dataset
 * incident, and writes an audit entry, all through the same connection. Each chained operation
 * reads the session's latest chain hash, so elements must run in order on that one connection. On
 * any exception the transaction is rolled back and the copies already written to disk are deleted.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.ExportacionForenseDAO;
import DAO.SesionModoForenseDAO;

import Modelo.EstadoExportacionForense;
import Modelo.ExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;
import Modelo.SesionModoForense;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Registro forense atómico de lotes de exportación.
 *
 * <p>Cada archivo se copia de forma controlada y se verifica su SHA-256;
 * la inserción en base de datos se confirma solamente si todo el lote
 * queda completo.</p>
 */
public final class ServicioRegistroLoteExportacionForense {

    /**
     * Second-precision text timestamp used for export end times, operation times and incident
     * times. The same string feeds the operation hash, so its format is part of what the chain
     * commits to.
     */
    private static final DateTimeFormatter FORMATO_FECHA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Millisecond timestamp that prefixes controlled copy names. Together with the batch id and
     * index in the name, it keeps the copies of one batch distinct.
     */
    private static final DateTimeFormatter MARCA_ARCHIVO =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");
    /**
     * Previous chain hash that registrarOperacion uses when the session has no stored chain hash
     * yet, so the first operation of a session still hashes against a fixed predecessor.
     */
    private static final String HASH_CADENA_INICIAL =
            "0000000000000000000000000000000000000000000000000000000000000000";

    /**
     * Each is created per instance in the constructor. Every call passes the caller's Connection
     * to them, so their writes join the batch transaction.
     */
    private final SesionModoForenseDAO sesionDAO;
    private final ExportacionForenseDAO exportacionDAO;
    private final ServicioAuditoria servicioAuditoria;

    public ServicioRegistroLoteExportacionForense() {
        this.sesionDAO = new SesionModoForenseDAO();
        this.exportacionDAO = new ExportacionForenseDAO();
        this.servicioAuditoria = new ServicioAuditoria();
    }

    /**
     * Registra un conjunto completo de exportaciones como una única cadena de
     * trazabilidad. Las preparaciones y resultados deben estar en el mismo orden.
     */
    public List<RegistroExportacionForense> registrarAtomico(
            List<PreparacionExportacionForense> preparaciones,
            List<ResultadoExportacionForense> resultados) {

        // Runs before any connection is opened, so malformed input fails with the plain
        // IllegalArgumentException rather than the wrapping RuntimeException below.
        validarListas(preparaciones, resultados);
        // Collects every file copied to disk so far. The failure path uses it to delete them,
        // because a rollback cannot undo filesystem writes.
        List<Path> copiasControladas = new ArrayList<>();
        List<RegistroExportacionForense> registros = new ArrayList<>();
        // One random id shared by all elements of the batch. It appears in copy names,
        // observations and operation details, which ties the rows of one batch together.
        String uuidLote = UUID.randomUUID().toString();

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // With autocommit off, every DAO insert, the incident insert and the chain updates
            // join one transaction. Only the commit below makes them permanent.
            con.setAutoCommit(false);
            try {
                SesionModoForense sesionActiva = sesionDAO.obtenerSesionActiva(con);
                if (sesionActiva == null || sesionActiva.getIdSesion() == null) {
                    throw new IllegalStateException(
                            "No existe una sesi\u00f3n forense activa para registrar el lote.");
                }
                validarSesionUnica(preparaciones, sesionActiva);
                // Hashed once, after the preparations were taken, and compared against each
                // preparation's before-hash. Any change to eventos_celda since preparation marks
                // that element as a dataset inconsistency.
                String hashDatasetDespues = calcularHashLogicoDataset(con);

                for (int i = 0; i < preparaciones.size(); i++) {
                    PreparacionExportacionForense preparacion = preparaciones.get(i);
                    // A null result is replaced by an empty one, so a missing result goes through
                    // the normal state rules below, where a null state becomes FALLIDA.
                    ResultadoExportacionForense resultado = resultados.get(i) == null
                            ? new ResultadoExportacionForense() : resultados.get(i);
                    // The position is passed 1-based, so the third of five elements reports as 3/5
                    // in messages and as index 03 in its copy name.
                    RegistroExportacionForense registro = registrarElemento(
                            con, sesionActiva, preparacion, resultado, hashDatasetDespues,
                            uuidLote, i + 1, preparaciones.size(), copiasControladas);
                    registros.add(registro);
                }
                // Commit happens only after every element succeeded. If the commit itself throws,
                // the catch below still rolls back and deletes the copies.
                con.commit();
                return registros;
            } catch (Exception ex) {
                hacerRollback(con, ex);
                eliminarCopiasControladas(copiasControladas);
                throw ex;
            }
        } catch (Exception ex) {
            // Every failure inside the connection block reaches the caller wrapped in this
            // RuntimeException, including a failure while closing the connection.
            throw new RuntimeException(
                    "No se pudo registrar at\u00f3micamente el lote de exportaciones forenses.", ex);
        }
    }

    /**
     * Registers one preparation/result pair and returns the ids and hashes it produced. It derives
     * the final state, copies and verifies the file when the state implies one, inserts the export
     * and chains an operation. Any exception aborts the whole batch through registrarAtomico.
     */
    private RegistroExportacionForense registrarElemento(
            Connection con,
            SesionModoForense sesionActiva,
            PreparacionExportacionForense preparacion,
            ResultadoExportacionForense resultado,
            String hashDatasetDespues,
            String uuidLote,
            int indiceLote,
            int totalLote,
            List<Path> copiasControladas) throws Exception {

        // Analytic exports are validated by a separate integrity service before anything is
        // written. If that service throws, nothing for this element is inserted.
        if (esExportacionAnalitica(preparacion)) {
            new ServicioIntegridadResultadoAnaliticoForense()
                    .validarExportacion(preparacion.getIdAnalisis());
        }

        // Both hashes go through the same normalization, so a null before-hash compares as the
        // empty string. Only a real content difference counts as alteration.
        boolean datasetAlterado = !normalizarParaHash(preparacion.getHashDatasetAntes())
                .equals(normalizarParaHash(hashDatasetDespues));
        // States are settled in this order: null becomes FALLIDA, and GENERADA with omitted
        // records becomes GENERADA_CON_OBSERVACIONES. A dataset change then overrides everything,
        // so a CANCELADA result with a changed dataset ends as INCONSISTENCIA_DATASET.
        EstadoExportacionForense estado = resultado.getEstado();
        if (estado == null) {
            estado = EstadoExportacionForense.FALLIDA;
        }
        if (estado == EstadoExportacionForense.GENERADA
                && resultado.getCantidadRegistrosOmitidos() > 0) {
            estado = EstadoExportacionForense.GENERADA_CON_OBSERVACIONES;
        }
        if (datasetAlterado) {
            estado = EstadoExportacionForense.INCONSISTENCIA_DATASET;
        }

        File archivoGenerado = resultado.getArchivoGenerado();
        // These three states require a file, so an export marked as a dataset inconsistency also
        // needs its file and gets a controlled copy.
        boolean requiereArchivo = estado == EstadoExportacionForense.GENERADA
                || estado == EstadoExportacionForense.GENERADA_CON_OBSERVACIONES
                || estado == EstadoExportacionForense.INCONSISTENCIA_DATASET;
        // This check happens before any hashing or copying, so a missing file aborts the batch
        // without creating a copy for this element.
        if (requiereArchivo && (archivoGenerado == null
                || !archivoGenerado.exists() || !archivoGenerado.isFile())) {
            throw new IllegalStateException("El producto " + indiceLote + "/" + totalLote
                    + " fue informado como generado, pero el archivo no existe.");
        }

        // Defaults for elements without a file: empty strings and a null size are stored as they
        // are, and the element is not marked for the package.
        String hashArchivo = "";
        String hashCopia = "";
        String nombreCopia = "";
        String rutaCopia = "";
        Long tamanoArchivo = null;
        boolean incluirEnPaquete = false;
        String rutaRelativaPaquete = "";

        if (requiereArchivo) {
            Path origen = archivoGenerado.toPath();
            // The source is hashed before copying and the copy after it. Any difference introduced
            // by the copy is caught by the comparison below.
            hashArchivo = calcularHashArchivo(origen);
            tamanoArchivo = Files.size(origen);
            Path copia = crearCopiaControladaExportacion(
                    sesionActiva, archivoGenerado, uuidLote, indiceLote);
            // Added to the cleanup list as soon as the copy exists and before its own
            // verification, so a copy that fails the check is still deleted on rollback.
            copiasControladas.add(copia);
            hashCopia = calcularHashArchivo(copia);
            // Both hex strings come from convertirHex in lowercase, so the case-insensitive
            // comparison here acts like an exact one.
            if (!hashArchivo.equalsIgnoreCase(hashCopia)) {
                throw new IllegalStateException(
                        "La copia controlada del producto " + indiceLote
                                + " no conserva el mismo SHA-256.");
            }
            nombreCopia = copia.getFileName().toString();
            rutaCopia = copia.toAbsolutePath().toString();
            incluirEnPaquete = true;
            // Path of the copy inside the package folder. Only elements with a file get one.
            rutaRelativaPaquete = "05_EXPORTACIONES/" + nombreCopia;
        }

        String observaciones = combinarObservacionesExportacion(
                preparacion, resultado, datasetAlterado, hashDatasetDespues,
                uuidLote, indiceLote, totalLote);
        // Taken once and reused as the export end time, the export timestamp and the operation
        // time. All three match, and the operation hash covers that same value.
        String fechaHoraFin = ahora();

        ExportacionForense exportacion = construirExportacion(
                sesionActiva, preparacion, resultado, estado, archivoGenerado,
                hashArchivo, hashCopia, nombreCopia, rutaCopia, tamanoArchivo,
                incluirEnPaquete, rutaRelativaPaquete, fechaHoraFin, observaciones);
        // The generated id must be known before the operation detail is built, because the detail
        // text embeds it.
        long idExportacion = exportacionDAO.insertar(con, exportacion);
        exportacion.setIdExportacion(idExportacion);

        String tipoOperacion = obtenerTipoOperacionExportacion(estado);
        String detalleOperacion = construirDetalleOperacionExportacion(
                exportacion, idExportacion, hashDatasetDespues, sesionActiva,
                uuidLote, indiceLote, totalLote);
        // Reads the session's latest chain hash through this same transaction, so the operation of
        // the previous element in the batch is already visible as the predecessor.
        SesionModoForenseDAO.ResultadoInsercionOperacion operacion = registrarOperacion(
                con, sesionActiva, fechaHoraFin, tipoOperacion, detalleOperacion,
                resultado.getMensaje(), preparacion.getHashDatasetAntes(), hashDatasetDespues);

        // Links the export row to its chain operation. Then the operation's resulting hash is
        // stored on the session as its operations hash.
        exportacionDAO.vincularOperacion(con, idExportacion, operacion.getIdOperacion());
        sesionDAO.actualizarHashOperaciones(con, sesionActiva.getIdSesion(),
                operacion.getHashResultante());

        // The incident row references the operation just inserted, so it can only be written after
        // registrarOperacion returns its id.
        if (datasetAlterado) {
            registrarIncidenteDatasetAlteradoDuranteExportacion(
                    con, sesionActiva, operacion.getIdOperacion(),
                    preparacion.getHashDatasetAntes(), hashDatasetDespues, idExportacion);
        }

        // The audit entry reuses the same detail text and carries the operation id and hash. It is
        // written through the batch connection.
        servicioAuditoria.registrarForense(con, "MODO_FORENSE", tipoOperacion,
                detalleOperacion, resultado.getCantidadRegistrosExportados(),
                sesionActiva.getModoOperacion(), sesionActiva.getIdSesion(),
                operacion.getIdOperacion(), operacion.getHashOperacion());

        // One record per element, returned in batch order. The file hash and copy fields are empty
        // strings when the element had no file.
        RegistroExportacionForense registro = new RegistroExportacionForense();
        registro.setIdExportacion(idExportacion);
        registro.setIdOperacion(operacion.getIdOperacion());
        registro.setHashOperacion(operacion.getHashOperacion());
        registro.setHashResultante(operacion.getHashResultante());
        registro.setHashArchivoSha256(hashArchivo);
        registro.setRutaCopiaControlada(rutaCopia);
        registro.setHashCopiaControladaSha256(hashCopia);
        return registro;
    }

    /**
     * Decides whether the analytic integrity check applies. Origin and type are trimmed and
     * uppercased with Locale.ROOT, so " analisis_red " and "ANALISIS_RED" match alike.
     */
    private boolean esExportacionAnalitica(PreparacionExportacionForense preparacion) {
        if (preparacion == null) {
            return false;
        }
        String origen = preparacion.getOrigenExportacion() == null
                ? "" : preparacion.getOrigenExportacion().trim().toUpperCase(Locale.ROOT);
        String tipo = preparacion.getTipoExportacion() == null
                ? "" : preparacion.getTipoExportacion().trim().toUpperCase(Locale.ROOT);
        // A type containing DIRIGIDO is never treated as analytic, even with an analysis id. So
        // "RED_RELACIONAL_DIRIGIDO" returns false although it also contains RED_RELACIONAL.
        if (tipo.contains("DIRIGIDO")) {
            return false;
        }
        // Otherwise a non-empty analysis id alone is enough. The substring checks catch analytic
        // origins or types when no id is set; ANALITIC matches both ANALITICO and ANALITICA.
        return !preparacion.getIdAnalisis().isEmpty()
                || origen.contains("MODULO_ANALITICO")
                || origen.contains("ANALISIS_")
                || tipo.contains("ANALITIC")
                || tipo.contains("RED_RELACIONAL")
                || tipo.contains("RED_IDENTIDADES_TECNICAS")
                || tipo.contains("MAPA_CALOR");
    }

    /**
     * Copies preparation metadata, result counts and the computed file and copy values into a new
     * entity, with the state stored by its enum name. With no file, the name and paths are empty
     * strings rather than null.
     */
    private ExportacionForense construirExportacion(
            SesionModoForense sesionActiva,
            PreparacionExportacionForense preparacion,
            ResultadoExportacionForense resultado,
            EstadoExportacionForense estado,
            File archivoGenerado,
            String hashArchivo,
            String hashCopia,
            String nombreCopia,
            String rutaCopia,
            Long tamanoArchivo,
            boolean incluirEnPaquete,
            String rutaRelativaPaquete,
            String fechaHoraFin,
            String observaciones) {
        ExportacionForense exportacion = new ExportacionForense();
        exportacion.setIdSesion(sesionActiva.getIdSesion());
        exportacion.setTipoExportacion(preparacion.getTipoExportacion());
        exportacion.setFormatoArchivo(preparacion.getFormatoArchivo());
        exportacion.setOrigenExportacion(preparacion.getOrigenExportacion());
        exportacion.setNombreArchivo(archivoGenerado == null ? "" : archivoGenerado.getName());
        // The current path and the original path are both set from the absolute path of the
        // generated file.
        exportacion.setRutaArchivo(archivoGenerado == null ? "" : archivoGenerado.getAbsolutePath());
        exportacion.setRutaArchivoOriginal(
                archivoGenerado == null ? "" : archivoGenerado.getAbsolutePath());
        exportacion.setArchivoExistiaAntes(preparacion.isArchivoExistiaAntes());
        // Null when the element had no file.
        exportacion.setTamanoBytes(tamanoArchivo);
        exportacion.setHashSha256(hashArchivo);
        exportacion.setNombreCopiaControlada(nombreCopia);
        exportacion.setRutaCopiaControlada(rutaCopia);
        exportacion.setHashCopiaControladaSha256(hashCopia);
        // The general timestamp and the end time are the same value. The start time comes from the
        // preparation.
        exportacion.setFechaHora(fechaHoraFin);
        exportacion.setFechaHoraInicio(preparacion.getFechaHoraInicio());
        exportacion.setFechaHoraFin(fechaHoraFin);
        exportacion.setCantidadRegistrosDataset(preparacion.getCantidadRegistrosDataset());
        exportacion.setCantidadRegistrosRecibidos(preparacion.getCantidadRegistrosRecibidos());
        exportacion.setCantidadRegistrosExportados(resultado.getCantidadRegistrosExportados());
        exportacion.setCantidadRegistrosOmitidos(resultado.getCantidadRegistrosOmitidos());
        exportacion.setHashDataset(preparacion.getHashDatasetAntes());
        exportacion.setIdConfiguracion(preparacion.getIdConfiguracion());
        exportacion.setHashConfiguracionSha256(preparacion.getHashConfiguracionSha256());
        exportacion.setIdValidacion(preparacion.getIdValidacion());
        exportacion.setIdOperacionValidacion(preparacion.getIdOperacionValidacion());
        exportacion.setResultado(estado.name());
        exportacion.setObservaciones(observaciones);
        exportacion.setUsuarioSistema(sesionActiva.getUsuarioSistema());
        exportacion.setEquipo(sesionActiva.getEquipo());
        exportacion.setIncluidaEnPaquete(incluirEnPaquete);
        exportacion.setRutaRelativaPaquete(rutaRelativaPaquete);
        exportacion.setIdAnalisis(preparacion.getIdAnalisis());
        exportacion.setHashUniversoAnalizado(preparacion.getHashUniversoAnalizado());
        exportacion.setCantidadRegistrosUniversoAnalizado(
                preparacion.getCantidadRegistrosUniversoAnalizado());
        exportacion.setOrigenUniversoAnalizado(preparacion.getOrigenUniversoAnalizado());
        exportacion.setHashConfiguracionAnalitica(preparacion.getHashConfiguracionAnalitica());
        exportacion.setFuentesOtrasAnalisis(preparacion.getFuentesOtrasAnalisis());
        exportacion.setEstadoIntegridadAnalitica(preparacion.getEstadoIntegridadAnalitica());
        return exportacion;
    }

    /**
     * Rejects null lists, an empty batch and lists of different lengths. Only preparations are
     * checked one by one: each must be non-null, active and tied to a session with an id. Null
     * results pass here and are replaced in registrarAtomico.
     */
    private void validarListas(List<PreparacionExportacionForense> preparaciones,
                               List<ResultadoExportacionForense> resultados) {
        if (preparaciones == null || resultados == null) {
            throw new IllegalArgumentException(
                    "Las preparaciones y resultados del lote son obligatorios.");
        }
        if (preparaciones.isEmpty()) {
            throw new IllegalArgumentException(
                    "El lote de exportaciones forenses est\u00e1 vac\u00edo.");
        }
        if (preparaciones.size() != resultados.size()) {
            throw new IllegalArgumentException(
                    "Las preparaciones y resultados del lote no coinciden.");
        }
        for (int i = 0; i < preparaciones.size(); i++) {
            PreparacionExportacionForense p = preparaciones.get(i);
            // Reports a 1-based position, so a bad first element is reported as preparation 1.
            if (p == null || !p.isActiva() || p.getSesion() == null
                    || p.getSesion().getIdSesion() == null) {
                throw new IllegalArgumentException(
                        "La preparaci\u00f3n forense " + (i + 1) + " no es v\u00e1lida.");
            }
        }
    }

    /**
     * Every preparation must carry the active session's id, and the first mismatch reports its
     * 1-based position. The ids are Long objects, so equals compares their values where == would
     * compare references.
     */
    private void validarSesionUnica(List<PreparacionExportacionForense> preparaciones,
                                    SesionModoForense sesionActiva) {
        Long idActiva = sesionActiva.getIdSesion();
        for (int i = 0; i < preparaciones.size(); i++) {
            Long idPreparacion = preparaciones.get(i).getSesion().getIdSesion();
            if (!idActiva.equals(idPreparacion)) {
                throw new IllegalStateException(
                        "El lote contiene una preparaci\u00f3n de otra sesi\u00f3n forense en la posici\u00f3n "
                                + (i + 1) + ".");
            }
        }
    }

    /**
     * Builds and inserts one link of the session's hash chain. The operation hash covers the
     * canonical fields, and the resulting hash binds it to the previous link.
     */
    private SesionModoForenseDAO.ResultadoInsercionOperacion registrarOperacion(
            Connection con,
            SesionModoForense sesion,
            String fechaHora,
            String tipoOperacion,
            String detalle,
            String motivo,
            String hashDatasetAntes,
            String hashDatasetDespues) throws SQLException {
        String hashAnterior = sesionDAO.obtenerUltimoHashCadena(
                con, sesion.getIdSesion());
        // A null or blank stored hash means the chain has no previous link, so the initial
        // constant is used in its place.
        if (hashAnterior == null || hashAnterior.trim().isEmpty()) {
            hashAnterior = HASH_CADENA_INICIAL;
        }
        // Session identity, user, machine and license fields are part of the hash, so any later
        // change to them would no longer reproduce the stored operation hash.
        String hashOperacion = calcularHashOperacion(sesion.getUuidSesion(),
                tipoOperacion, fechaHora, detalle, motivo,
                hashDatasetAntes, hashDatasetDespues,
                sesion.getUsuarioSistema(), sesion.getEquipo(),
                sesion.getCuiIndex(), sesion.getIdLicencia());
        // Chains the links: resulting hash = SHA-256 of previous hash + "|" + operation hash, in
        // lowercase hex. Each link therefore depends on all earlier ones.
        String hashResultante = sha256Hex(hashAnterior + "|" + hashOperacion);
        return sesionDAO.insertarOperacion(con, sesion.getIdSesion(), fechaHora,
                tipoOperacion, detalle, motivo, null, hashAnterior,
                hashOperacion, hashResultante, hashDatasetAntes, hashDatasetDespues,
                sesion.getUsuarioSistema(), sesion.getEquipo());
    }

    /**
     * Copies to ~/BELDELOR/Soporte/Forense/<session UUID>/Exportaciones/. Characters outside
     * A-Za-z0-9._- become "_", so "informe final.csv" becomes "informe_final.csv". Without
     * REPLACE_EXISTING, an existing name makes Files.copy throw.
     */
    private Path crearCopiaControladaExportacion(SesionModoForense sesion,
                                                 File archivoOrigen,
                                                 String uuidLote,
                                                 int indiceLote)
            throws IOException {
        // The session UUID goes through the same character rule as file names, so it always forms
        // a single folder name.
        String uuidSesion = seguro(sesion.getUuidSesion())
                .replaceAll("[^A-Za-z0-9._-]", "_");
        Path carpeta = Path.of(System.getProperty("user.home"), "BELDELOR", "Soporte",
                "Forense", uuidSesion, "Exportaciones");
        Files.createDirectories(carpeta);
        String nombreOriginal = archivoOrigen.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        // Hyphens are removed and the rest is cut to 12 characters. A standard 36-character UUID
        // string loses its 4 hyphens, leaving 32, of which the first 12 are kept.
        String loteCorto = seguro(uuidLote).replace("-", "");
        if (loteCorto.length() > 12) {
            loteCorto = loteCorto.substring(0, 12);
        }
        String marca = LocalDateTime.now().format(MARCA_ARCHIVO);
        // The name is timestamp_L<batch>_<index>_<original>. The index is padded to at least two
        // digits, so 3 becomes "03" while 120 stays "120".
        String nombreControlado = marca + "_L" + loteCorto + "_"
                + String.format(Locale.ROOT, "%02d", indiceLote) + "_" + nombreOriginal;
        Path destino = carpeta.resolve(nombreControlado);
        // COPY_ATTRIBUTES asks for file attributes such as the modification time to be carried
        // over. The caller checks the content separately by hash.
        Files.copy(archivoOrigen.toPath(), destino, StandardCopyOption.COPY_ATTRIBUTES);
        return destino;
    }

    /**
     * Maps a null state to FALLIDA, the same default that registrarElemento applies.
     */
    private EstadoExportacionForense estadoSeguro(EstadoExportacionForense estado) {
        return estado == null ? EstadoExportacionForense.FALLIDA : estado;
    }

    /**
     * Gives the operation type used in the chain and in the audit. INCONSISTENCIA_DATASET maps to
     * a "generated with inconsistency" type, and any state not listed falls to
     * EXPORTACION_FALLIDA.
     */
    private String obtenerTipoOperacionExportacion(EstadoExportacionForense estado) {
        EstadoExportacionForense seguro = estadoSeguro(estado);
        switch (seguro) {
            case GENERADA:
                return "EXPORTACION_GENERADA";
            case GENERADA_CON_OBSERVACIONES:
                return "EXPORTACION_GENERADA_CON_OBSERVACIONES";
            case CANCELADA:
                return "EXPORTACION_CANCELADA";
            case INCONSISTENCIA_DATASET:
                return "EXPORTACION_GENERADA_CON_INCONSISTENCIA";
            case FALLIDA:
            default:
                return "EXPORTACION_FALLIDA";
        }
    }

    /**
     * Joins, in this order, the initial observations, the result observations, a batch marker line
     * and, when the dataset changed, an inconsistency line with both hashes. Blank parts are
     * skipped.
     */
    private String combinarObservacionesExportacion(PreparacionExportacionForense preparacion,
                                                    ResultadoExportacionForense resultado,
                                                    boolean datasetAlterado,
                                                    String hashDatasetDespues,
                                                    String uuidLote,
                                                    int indiceLote,
                                                    int totalLote) {
        StringBuilder sb = new StringBuilder();
        agregarLinea(sb, preparacion.getObservacionesIniciales());
        agregarLinea(sb, resultado.getObservaciones());
        // Always added, so the observations are never empty. With both sources blank and no
        // dataset change, this marker is the only line.
        agregarLinea(sb, "LOTE_FORENSE_CARTOGRAFICO=" + uuidLote
                + " | Elemento=" + indiceLote + "/" + totalLote);
        if (datasetAlterado) {
            agregarLinea(sb, "INCONSISTENCIA: el dataset cambi\u00f3 durante la exportaci\u00f3n. "
                    + "Hash antes=" + preparacion.getHashDatasetAntes()
                    + "; hash despu\u00e9s=" + hashDatasetDespues + ".");
        }
        return sb.toString();
    }

    /**
     * Builds the single-line summary stored as the operation detail and the audit text. It enters
     * the operation hash, so changing its wording or field order changes the hash of every later
     * operation.
     */
    private String construirDetalleOperacionExportacion(ExportacionForense exportacion,
                                                        long idExportacion,
                                                        String hashDatasetDespues,
                                                        SesionModoForense sesion,
                                                        String uuidLote,
                                                        int indiceLote,
                                                        int totalLote) {
        return "Exportaci\u00f3n forense registrada. "
                + "ID exportaci\u00f3n=" + idExportacion + "; "
                + "UUID sesi\u00f3n=" + seguro(sesion.getUuidSesion()) + "; "
                + "UUID lote=" + uuidLote + "; "
                + "elemento lote=" + indiceLote + "/" + totalLote + "; "
                + "tipo=" + exportacion.getTipoExportacion() + "; "
                + "formato=" + exportacion.getFormatoArchivo() + "; "
                + "origen=" + exportacion.getOrigenExportacion() + "; "
                + "resultado=" + exportacion.getResultado() + "; "
                + "recibidos=" + exportacion.getCantidadRegistrosRecibidos() + "; "
                + "exportados=" + exportacion.getCantidadRegistrosExportados() + "; "
                + "omitidos=" + exportacion.getCantidadRegistrosOmitidos() + "; "
                + "archivo=" + exportacion.getNombreArchivo() + "; "
                + "hash archivo=" + exportacion.getHashSha256() + "; "
                + "hash configuraci\u00f3n=" + exportacion.getHashConfiguracionSha256()
                // Los datos analíticos solo se detallan si la exportación tiene análisis asociado.
                + (exportacion.getIdAnalisis().isEmpty() ? ""
                : "; id an\u00e1lisis=" + exportacion.getIdAnalisis()
                + "; estado integridad anal\u00edtica=" + exportacion.getEstadoIntegridadAnalitica()
                + "; hash universo analizado=" + exportacion.getHashUniversoAnalizado()
                + "; registros universo analizado=" + exportacion.getCantidadRegistrosUniversoAnalizado())
                + "; hash dataset antes=" + exportacion.getHashDataset() + "; "
                + "hash dataset despu\u00e9s=" + hashDatasetDespues + "; "
                + "contexto=" + unaLinea(exportacion.getObservaciones()) + ".";
    }

    /**
     * Writes a high-severity, unresolved incident (resuelto = 0) with the expected and obtained
     * dataset hashes. It goes through the batch connection, so a failure rolls it back with the
     * rest.
     */
    private void registrarIncidenteDatasetAlteradoDuranteExportacion(Connection con,
                                                                     SesionModoForense sesion,
                                                                     long idOperacion,
                                                                     String hashAntes,
                                                                     String hashDespues,
                                                                     long idExportacion)
            throws SQLException {
        String sql = "INSERT INTO incidentes_integridad ("
                + "id_sesion, id_operacion, tipo_incidente, severidad, descripcion, "
                + "hash_esperado, hash_obtenido, fecha_hora, resuelto, detalle_resolucion"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, sesion.getIdSesion());
            ps.setLong(2, idOperacion);
            ps.setString(3, "DATASET_ALTERADO_DURANTE_EXPORTACION");
            ps.setString(4, "ALTA");
            ps.setString(5, "El dataset cambi\u00f3 mientras se generaba la exportaci\u00f3n "
                    + "forense ID " + idExportacion + ".");
            ps.setString(6, hashAntes);
            ps.setString(7, hashDespues);
            // The incident time is read separately from the element's end time, so the two can
            // differ by the time spent between them.
            ps.setString(8, ahora());
            ps.setInt(9, 0);
            ps.setString(10, "Requiere revisi\u00f3n antes de emitir el paquete final.");
            ps.executeUpdate();
        }
    }

    /**
     * Hashes the logical content of eventos_celda: a version tag first, then for each row a
     * separator byte and each column as a length-prefixed UTF-8 string. An empty table still
     * yields a hash, that of the tag alone.
     */
    private String calcularHashLogicoDataset(Connection con) throws SQLException {
        // Ordering by orden and then id_evento fixes the row order, so the same rows always hash
        // the same way. id_evento sets the order but is not itself hashed.
        String sql = "SELECT orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, "
                + "azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, "
                + "inicio, fin, modo_operacion FROM eventos_celda ORDER BY orden ASC, id_evento ASC;";
        MessageDigest digest = nuevoSha256();
        actualizarDigestConValor(digest, "BELDELOR_DATASET_LOGICO_V1");
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Row separator byte written before each row, marking where each row's fields
                // begin.
                digest.update((byte) 0x1e);
                // Columns are read as strings, and a NULL column hashes the same as an empty
                // string after normalization.
                actualizarDigestConValor(digest, rs.getString("orden"));
                actualizarDigestConValor(digest, rs.getString("id_celda"));
                actualizarDigestConValor(digest, rs.getString("calle"));
                actualizarDigestConValor(digest, rs.getString("nro"));
                actualizarDigestConValor(digest, rs.getString("localidad"));
                actualizarDigestConValor(digest, rs.getString("provincia"));
                actualizarDigestConValor(digest, rs.getString("latitud"));
                actualizarDigestConValor(digest, rs.getString("longitud"));
                actualizarDigestConValor(digest, rs.getString("azimut"));
                actualizarDigestConValor(digest, rs.getString("radio_cobertura"));
                actualizarDigestConValor(digest, rs.getString("apertura"));
                actualizarDigestConValor(digest, rs.getString("empresa"));
                actualizarDigestConValor(digest, rs.getString("expediente"));
                actualizarDigestConValor(digest, rs.getString("origen"));
                actualizarDigestConValor(digest, rs.getString("destino"));
                actualizarDigestConValor(digest, rs.getString("inicio"));
                actualizarDigestConValor(digest, rs.getString("fin"));
                actualizarDigestConValor(digest, rs.getString("modo_operacion"));
            }
        }
        return convertirHex(digest.digest());
    }

    /**
     * Builds a canonical text of labeled, length-prefixed fields in fixed order, starting with a
     * version field, and hashes it with sha256Hex.
     */
    private String calcularHashOperacion(String uuidSesion,
                                         String tipoOperacion,
                                         String fechaHora,
                                         String detalle,
                                         String motivo,
                                         String hashDatasetAntes,
                                         String hashDatasetDespues,
                                         String usuarioSistema,
                                         String equipo,
                                         String cuiIndex,
                                         String idLicencia) {
        StringBuilder canonico = new StringBuilder();
        anexarCampoCanonico(canonico, "VERSION", "BELDELOR_OPERACION_FORENSE_V1");
        anexarCampoCanonico(canonico, "SESION", uuidSesion);
        anexarCampoCanonico(canonico, "TIPO", tipoOperacion);
        anexarCampoCanonico(canonico, "FECHA_HORA", fechaHora);
        anexarCampoCanonico(canonico, "DETALLE", detalle);
        anexarCampoCanonico(canonico, "MOTIVO", motivo);
        anexarCampoCanonico(canonico, "HASH_DATASET_ANTES", hashDatasetAntes);
        anexarCampoCanonico(canonico, "HASH_DATASET_DESPUES", hashDatasetDespues);
        anexarCampoCanonico(canonico, "USUARIO", usuarioSistema);
        anexarCampoCanonico(canonico, "EQUIPO", equipo);
        anexarCampoCanonico(canonico, "CUI_INDEX", cuiIndex);
        anexarCampoCanonico(canonico, "ID_LICENCIA", idLicencia);
        return sha256Hex(canonico.toString());
    }

    /**
     * Writes name=length:value and a newline, with the length counted in Java chars after
     * normalization, for example "TIPO=20:EXPORTACION_GENERADA". The length keeps a value that
     * contains "=" or a newline from shifting the field boundaries.
     */
    private void anexarCampoCanonico(StringBuilder destino, String nombre, String valor) {
        String normalizado = normalizarParaHash(valor);
        destino.append(nombre).append('=')
                .append(normalizado.length()).append(':')
                .append(normalizado).append('\n');
    }

    /**
     * Prefixes the UTF-8 bytes with their count as a 4-byte big-endian int. For example, "ñ" is
     * hashed as the length 2 followed by its two bytes, so adjacent values cannot be re-split.
     */
    private void actualizarDigestConValor(MessageDigest digest, String valor) {
        String normalizado = normalizarParaHash(valor);
        byte[] bytes = normalizado.getBytes(StandardCharsets.UTF_8);
        byte[] longitud = ByteBuffer.allocate(4).putInt(bytes.length).array();
        digest.update(longitud);
        digest.update(bytes);
    }

    /**
     * Streams the file in 8192-byte chunks so a large export is never held whole in memory. A
     * zero-length read is skipped, and -1 ends the loop.
     */
    private String calcularHashArchivo(Path archivo) throws IOException {
        MessageDigest digest = nuevoSha256();
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(archivo)) {
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    digest.update(buffer, 0, leidos);
                }
            }
        }
        return convertirHex(digest.digest());
    }

    /**
     * Text is normalized before hashing, so CRLF and LF line endings, and composed and decomposed
     * accents, give the same digest.
     */
    private String sha256Hex(String texto) {
        MessageDigest digest = nuevoSha256();
        byte[] hash = digest.digest(normalizarParaHash(texto).getBytes(StandardCharsets.UTF_8));
        return convertirHex(hash);
    }

    private MessageDigest nuevoSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 no est\u00e1 disponible en esta JVM.", e);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, masked with 0xff to avoid sign extension. Byte -1
     * becomes "ff", and a 32-byte SHA-256 becomes 64 characters.
     */
    private String convertirHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte valor : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", valor & 0xff));
        }
        return sb.toString();
    }

    /**
     * Null becomes empty. CRLF is replaced before a lone CR, so "a\r\nb" becomes "a\nb" rather
     * than two newlines. NFC then unifies accent forms.
     */
    private String normalizarParaHash(String valor) {
        String seguro = valor == null ? "" : valor;
        seguro = seguro.replace("\r\n", "\n").replace('\r', '\n');
        return Normalizer.normalize(seguro, Normalizer.Form.NFC);
    }

    /**
     * Appends a trimmed value and skips blank ones. A newline goes only between entries, so no
     * leading or trailing newline appears.
     */
    private void agregarLinea(StringBuilder destino, String valor) {
        String seguro = seguro(valor);
        if (seguro.isEmpty()) {
            return;
        }
        if (destino.length() > 0) {
            destino.append('\n');
        }
        destino.append(seguro);
    }

    /**
     * Flattens text to one line: CR and LF become spaces and runs of whitespace collapse to a
     * single space, so "a\n\n b" becomes "a b".
     */
    private String unaLinea(String valor) {
        return seguro(valor).replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ");
    }

    /**
     * Trims the text and maps null to empty. Used wherever text is embedded in names or messages.
     */
    private String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Deletes the copies this batch listed. deleteIfExists tolerates a copy that is already gone.
     */
    private void eliminarCopiasControladas(List<Path> copias) {
        for (Path copia : copias) {
            if (copia == null) {
                continue;
            }
            try {
                Files.deleteIfExists(copia);
            } catch (IOException ignored) {
                // La limpieza del error no puede interrumpir la señal de fallo original.
            }
        }
    }

    /**
     * A rollback failure is attached as a suppressed exception to the original one, so the caller
     * still sees the first cause.
     */
    private void hacerRollback(Connection con, Exception causaOriginal) {
        try {
            con.rollback();
        } catch (SQLException rollbackEx) {
            causaOriginal.addSuppressed(rollbackEx);
        }
    }

    /**
     * Local time without a zone, at second precision.
     */
    private String ahora() {
        return LocalDateTime.now().format(FORMATO_FECHA_HORA);
    }
}
