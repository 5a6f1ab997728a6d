/*
 * Imports structured source files into the SQLite database and answers the queries, map views and
 * deletions over the imported data. Every import follows the same order: check the file, check for
 * cancellation, confirm the format and destination, hash the file with SHA-256, run an external
 * duplicate check, and then do all the writing inside one transaction. Inside that transaction it
 * checks the hash again, inserts the source row, streams records into a shared batched statement,
 * writes totals and commits; any exception rolls it back. Progress is published in fixed bands: 2
 * for checking, 5 to 15 for hashing, 16 to 96 for reading, 98 before commit and 100 when done. The
 * query methods each open their own connection and wrap SQLException in RuntimeException.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.OtrasFuentesDAO;

import Herramientas.NormalizadorFechaHora;

import Mibelio.ClasificadorDestinoTemis;
import Mibelio.ControlCancelacionImportacionUniversal;
import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.ImportadorClaroCoordenadasXlsxOtrasFuentes;
import Mibelio.ImportadorRutaCeldaXlsOtrasFuentes;
import Mibelio.ImportadorTemisPdfOtrasFuentes;
import Mibelio.ImportadorTemisTxtOtrasFuentes;

import Modelo.Abonado;
import Modelo.CoincidenciaOtraFuente;
import Modelo.EntidadObservadaOtraFuente;
import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;
import Modelo.RepresentacionMapaOtraFuente;
import Modelo.ResultadoMapaOtrasFuentes;
import Modelo.ResumenOtraFuente;
import Modelo.TipoOtraFuente;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Servicio de aplicación para la fase 'OTRAS FUENTES'.
 */
public class ServicioOtrasFuentes {

    /**
     * Records are flushed to the database every 1000 additions, and the remainder after reading
     * ends. For example, 2500 records are flushed at 1000 and 2000 inside the callback, and the
     * last 500 by the tail flush.
     */
    private static final int TAMANIO_BATCH = 1000;
    /**
     * Zero-padded pattern, so the stored import dates sort as text in chronological order.
     * prepararMapaTemporal builds the same pattern for its window bounds.
     */
    private static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The DAO holds no connection of its own. Every call passes the Connection the calling method
     * opened, which is how the import steps share one transaction.
     */
    private final OtrasFuentesDAO dao = new OtrasFuentesDAO();
    private final ImportadorTemisTxtOtrasFuentes importadorTemis = new ImportadorTemisTxtOtrasFuentes();
    private final ImportadorTemisPdfOtrasFuentes importadorTemisPdf = new ImportadorTemisPdfOtrasFuentes();
    private final ImportadorRutaCeldaXlsOtrasFuentes importadorRutaCeldaXls = new ImportadorRutaCeldaXlsOtrasFuentes();
    private final ImportadorClaroCoordenadasXlsxOtrasFuentes importadorClaroCoordenadasXlsx =
            new ImportadorClaroCoordenadasXlsxOtrasFuentes();
    private final DetectorPerfilFuenteReal detectorPerfilesReales = new DetectorPerfilFuenteReal();
    /**
     * Used only by incorporarComoAbonado to look up or create subscribers.
     */
    private final ServicioAbonados servicioAbonados = new ServicioAbonados("OTRAS_FUENTES");
    /**
     * Turns MSISDN values into keys that are compared with the active subscriber keys when
     * entities and coincidences are flagged.
     */
    private final NormalizadorNumeroAbonado normalizadorNumero = new NormalizadorNumeroAbonado();

    public DetectorPerfilFuenteReal.Resultado detectarPerfilReal(File archivo) {
        return detectorPerfilesReales.detectar(archivo);
    }

    public boolean esTemisCompatible(File archivo) {
        return importadorTemis.esCompatible(archivo);
    }

    public boolean esFormatoTemis(File archivo) {
        return importadorTemis.esFormatoTemis(archivo);
    }

    /**
     * Informa si el MOD-001 corresponde a una respuesta de abonado y
     * debe importarse hacia LLAMADAS, SMS Y GPRS.
     */
    public boolean esTemisAbonado(File archivo) {
        return importadorTemis.esReporteAbonado(archivo);
    }

    /**
     * Clasifica un MOD-001 sin incorporarlo.
     */
    public ClasificadorDestinoTemis.Destino clasificarDestinoTemis(File archivo) {
        // Checking the header first means a file that is not MOD-001 is classified without its
        // metadata being read.
        if (!importadorTemis.esFormatoTemis(archivo)) {
            return ClasificadorDestinoTemis.Destino.DESCONOCIDO;
        }
        try {
            FuenteOtra meta = importadorTemis.leerMetadatos(archivo);
            return ClasificadorDestinoTemis.clasificar(meta.getCriterio());
        } catch (IOException ex) {
            return ClasificadorDestinoTemis.Destino.DESCONOCIDO;
        }
    }

    public FuenteOtra importar(File archivo) throws Exception {
        // Deberá pertenecer a MOD-001; de otro modo se rechaza antes del parser.
        return importarTemis(archivo, "");
    }

    public FuenteOtra importarTemis(File archivo, String causaExpediente) throws Exception {
        // Passes no cancellation control and no listener. verificarCancelacion and publicar both
        // accept null, so the import runs to the end without progress reports.
        return importarTemisMonitoreado(archivo, causaExpediente, null, null);
    }

    /**
     * Importador principal: verifica MOD-001, exige un criterio de red
     * reconocido, calcula hash previo y persiste por lotes.
     */
    public FuenteOtra importarTemisMonitoreado(File archivo,
            String causaExpediente,
            ControlCancelacionImportacionUniversal controlCancelacion,
            EscuchadorProgreso escuchador) throws Exception {
        // A missing path or a directory is rejected before any cancellation check, parsing or
        // hashing.
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("Seleccione un archivo válido para importar.");
        }
        // Cancellation is checked before each costly stage so that a cancel request stops the work
        // as early as possible.
        verificarCancelacion(controlCancelacion);
        publicar(escuchador, 2, 0L, "Verificando cabecera del modelo MOD-001.");

        if (!importadorTemis.esFormatoTemis(archivo)) {
            throw new IllegalArgumentException(
                    "El archivo no coincide con el modelo automático MOD-001. "
                    + "Use IMPORTACIÓN ASISTIDA para otros formatos.");
        }

        // The metadata is needed before any hashing or database work, because its criterion alone
        // decides whether the file may enter this phase.
        FuenteOtra fuente = importadorTemis.leerMetadatos(archivo);
        ClasificadorDestinoTemis.Destino destino =
                ClasificadorDestinoTemis.clasificar(fuente.getCriterio());
        // There are three outcomes: a subscriber criterion is rejected with a message naming its
        // proper phase, any other destination except OTRAS_FUENTES (such as DESCONOCIDO) is
        // rejected generically, and only OTRAS_FUENTES continues.
        if (destino == ClasificadorDestinoTemis.Destino.LLAMADAS_SMS_GPRS) {
            throw new IllegalArgumentException(
                    "El archivo MOD-001 posee criterio de abonado ("
                    + fuente.getCriterio() + ") y pertenece a LLAMADAS, SMS Y GPRS; "
                    + "no puede incorporarse como OTRA FUENTE.");
        }
        if (destino != ClasificadorDestinoTemis.Destino.OTRAS_FUENTES) {
            throw new IllegalArgumentException(
                    "El criterio del modelo MOD-001 '" + fuente.getCriterio()
                    + "' no tiene un destino automático seguro. No se incorporará en OTRAS FUENTES.");
        }

        // La causa del expediente no se toma del contenido del archivo.
        fuente.setCausaExpediente("");

        // The hash is computed before a connection is opened, because both duplicate checks below
        // need it.
        publicar(escuchador, 5, 0L, "Calculando SHA-256 del archivo.");
        fuente.setHashSha256(calcularSha256(archivo, controlCancelacion, escuchador));
        fuente.setFechaImportacion(LocalDateTime.now().format(FORMATO_FECHA));
        verificarCancelacion(controlCancelacion);

        // This duplicate check runs outside the transaction. The hash is checked a second time on
        // the transaction's own connection just below.
        new ServicioDuplicidadImportacionForense()
                .verificarOtraFuenteAntesDePersistir(archivo, fuente.getHashSha256());

        // The connection is closed by try-with-resources after the commit or the rollback, and
        // after the finally block has restored auto-commit.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // With auto-commit off, the source row and every record batch become visible together
            // at commit, or none of them do.
            con.setAutoCommit(false);
            try {
                // A duplicate found here throws inside the try, so the catch below rolls back even
                // though nothing has been written yet.
                if (dao.existeHash(con, fuente.getHashSha256())) {
                    throw new IllegalStateException(
                            "La fuente ya fue incorporada anteriormente (mismo SHA-256): "
                                    + archivo.getName());
                }
                // The source row is inserted first to get the id that every record row is linked
                // to.
                long idFuente = dao.insertarFuente(con, fuente);
                // A single-element array lets the lambda below increment a counter, because a
                // captured local variable must be effectively final.
                final long[] pendientes = {0L};

                publicar(escuchador, 16, 0L, "Persistiendo registros en la Base de Datos por lotes.");
                // One prepared statement is reused by every callback invocation, and it is closed
                // once reading and the tail flush are done.
                try (PreparedStatement ps = dao.prepararInsercionRegistros(con)) {
                    ImportadorTemisTxtOtrasFuentes.ResultadoLectura lectura =
                            importadorTemis.procesar(archivo,
                                    registro -> {
                                        // Checked for each record, so a cancel request stops
                                        // persistence within one record. The unchecked
                                        // CancellationException can be thrown from inside the
                                        // lambda.
                                        verificarCancelacion(controlCancelacion);
                                        dao.agregarRegistroAlBatch(ps, registro, idFuente);
                                        pendientes[0]++;
                                        // Flushing and clearing every 1000 rows keeps the pending
                                        // batch from growing with the file. The rows are still
                                        // uncommitted until con.commit().
                                        if (pendientes[0] % TAMANIO_BATCH == 0L) {
                                            ps.executeBatch();
                                            ps.clearBatch();
                                        }
                                    },
                                    controlCancelacion,
                                    (progresoLectura, registros, detalle) -> {
                                        // Maps the reader's progress onto the 16 to 96 band. A
                                        // reading progress of 50 gives 16 + round(40.0) = 56. The
                                        // cap at 96 keeps 98 and 100 for the commit steps.
                                        int global = 16 + (int) Math.round(progresoLectura * 0.80D);
                                        publicar(escuchador, Math.min(96, global), registros, detalle);
                                    });

                    // Flushes the records added since the last full batch. When the count is an
                    // exact multiple of 1000, including zero, the in-callback flush has already
                    // emptied the batch.
                    if (pendientes[0] % TAMANIO_BATCH != 0L) {
                        ps.executeBatch();
                        ps.clearBatch();
                    }
                    verificarCancelacion(controlCancelacion);
                    // The record count and the date range are known only after the whole file has
                    // been read, so they are written to the already inserted source row here.
                    dao.actualizarResultadoFuente(
                            con,
                            idFuente,
                            lectura.getCantidadRegistros(),
                            lectura.getFechaDesde(),
                            lectura.getFechaHasta());
                    // Copies the same totals into the returned object, so the caller sees what was
                    // stored without querying again.
                    fuente.setCantidadRegistros(lectura.getCantidadRegistros());
                    fuente.setFechaRegistroMin(lectura.getFechaDesde());
                    fuente.setFechaRegistroMax(lectura.getFechaHasta());
                }

                publicar(escuchador, 98, fuente.getCantidadRegistros(), "Confirmando transacción de Base de Datos.");
                verificarCancelacion(controlCancelacion);
                // The only point where the imported data becomes durable. A cancel request
                // arriving after this point no longer undoes the import.
                con.commit();
                publicar(escuchador, 100, fuente.getCantidadRegistros(), "Fuente incorporada correctamente.");
                return fuente;
            } catch (Exception ex) {
                try {
                    con.rollback();
                } catch (SQLException rb) {
                    ex.addSuppressed(rb);
                }
                throw ex;
            } finally {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Importa el MOD-002 con capa de texto y persiste sus registros por lotes.
     */
    public FuenteOtra importarTemisPdfMonitoreado(File archivo,
            String causaExpediente,
            ControlCancelacionImportacionUniversal controlCancelacion,
            EscuchadorProgreso escuchador) throws Exception {
        // Same pipeline as importarTemisMonitoreado, with the PDF importer as the parser.
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("Seleccione un archivo PDF válido para importar.");
        }
        verificarCancelacion(controlCancelacion);
        publicar(escuchador, 2, 0L, "Verificando modelo MOD-002.");
        // The format check relies on the PDF text layer. A file that fails it is rejected outright
        // rather than being read another way.
        if (!importadorTemisPdf.esFormatoTemis(archivo)) {
            throw new IllegalArgumentException(
                    "El PDF no coincide con el modelo MOD-002 reconocido con capa de texto. "
                            + "No se utilizará OCR ni se adivinará el formato.");
        }

        FuenteOtra fuente = importadorTemisPdf.leerMetadatos(archivo);
        ClasificadorDestinoTemis.Destino destino =
                ClasificadorDestinoTemis.clasificar(fuente.getCriterio());
        // Uses the same three-way destination rule as MOD-001: a subscriber criterion is refused,
        // anything other than OTRAS_FUENTES is refused, and only OTRAS_FUENTES continues.
        if (destino == ClasificadorDestinoTemis.Destino.LLAMADAS_SMS_GPRS) {
            throw new IllegalArgumentException(
                    "El archivo MOD-002 posee criterio de abonado ("
                            + fuente.getCriterio() + ") y pertenece a LLAMADAS, SMS Y GPRS; "
                            + "no puede incorporarse como OTRA FUENTE.");
        }
        if (destino != ClasificadorDestinoTemis.Destino.OTRAS_FUENTES) {
            throw new IllegalArgumentException(
                    "El criterio del modelo MOD-002 '" + fuente.getCriterio()
                            + "' no tiene un destino automático seguro. No se incorporará en OTRAS FUENTES.");
        }

        // As with MOD-001, the case number is left empty rather than taken from the file.
        fuente.setCausaExpediente("");
        publicar(escuchador, 5, 0L, "Calculando SHA-256 del archivo.");
        fuente.setHashSha256(calcularSha256(archivo, controlCancelacion, escuchador));
        fuente.setFechaImportacion(LocalDateTime.now().format(FORMATO_FECHA));
        verificarCancelacion(controlCancelacion);

        new ServicioDuplicidadImportacionForense()
                .verificarOtraFuenteAntesDePersistir(archivo, fuente.getHashSha256());

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // Second duplicate check, made inside the transaction on the same connection that
                // will do the insert.
                if (dao.existeHash(con, fuente.getHashSha256())) {
                    throw new IllegalStateException(
                            "La fuente ya fue incorporada anteriormente (mismo SHA-256): "
                                    + archivo.getName());
                }
                long idFuente = dao.insertarFuente(con, fuente);
                // Counter held in an array so the record callback can increment it.
                final long[] pendientes = {0L};

                publicar(escuchador, 16, 0L,
                        "Persistiendo registros del modelo MOD-002 en la Base de Datos por lotes.");
                try (PreparedStatement ps = dao.prepararInsercionRegistros(con)) {
                    ImportadorTemisPdfOtrasFuentes.ResultadoLectura lectura =
                            importadorTemisPdf.procesar(archivo,
                                    registro -> {
                                        // Per-record cancellation point, so the batch stops
                                        // growing as soon as a cancel request is seen.
                                        verificarCancelacion(controlCancelacion);
                                        dao.agregarRegistroAlBatch(ps, registro, idFuente);
                                        pendientes[0]++;
                                        if (pendientes[0] % TAMANIO_BATCH == 0L) {
                                            ps.executeBatch();
                                            ps.clearBatch();
                                        }
                                    },
                                    controlCancelacion,
                                    (progresoLectura, registros, detalle) -> {
                                        // Same 16 to 96 progress mapping as the MOD-001 import.
                                        int global = 16 + (int) Math.round(progresoLectura * 0.80D);
                                        publicar(escuchador, Math.min(96, global), registros, detalle);
                                    });
                    // Flushes the batch remainder. This is the same rule as the inline tail flush
                    // in the MOD-001 import.
                    ejecutarBatchPendiente(ps, pendientes[0]);

                    verificarCancelacion(controlCancelacion);
                    dao.actualizarResultadoFuente(
                            con,
                            idFuente,
                            lectura.getCantidadRegistros(),
                            lectura.getFechaDesde(),
                            lectura.getFechaHasta());
                    fuente.setCantidadRegistros(lectura.getCantidadRegistros());
                    fuente.setFechaRegistroMin(lectura.getFechaDesde());
                    fuente.setFechaRegistroMax(lectura.getFechaHasta());
                    // Unlike the MOD-001 import, this one also rewrites the source metadata. It
                    // does so inside the same transaction, after the counts and date range have
                    // been set on the object.
                    dao.actualizarMetadatos(con, fuente);
                }
                publicar(escuchador, 98, fuente.getCantidadRegistros(), "Confirmando transacción de Base de Datos.");
                verificarCancelacion(controlCancelacion);
                con.commit();
                publicar(escuchador, 100, fuente.getCantidadRegistros(), "Fuente MOD-002 incorporada correctamente.");
                return fuente;
            } catch (Exception ex) {
                // Rolls back on any failure and keeps a rollback error as suppressed.
                try { con.rollback(); } catch (SQLException rb) { ex.addSuppressed(rb); }
                throw ex;
            } finally {
                // Auto-commit is restored before the connection closes, and errors here are
                // ignored.
                try { con.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        }
    }

    /**
     * Importa los perfiles reales Excel reconocidos (Ruta Celda y
     * Coordenadas/Celdas) persistiendo sus registros por lotes dentro de una
     * fuente protegida mediante SHA-256.
     */
    public FuenteOtra importarPerfilRealExcelMonitoreado(File archivo,
                                                         DetectorPerfilFuenteReal.Resultado perfil,
                                                         ControlCancelacionImportacionUniversal controlCancelacion,
                                                         EscuchadorProgreso escuchador) throws Exception {
        // Handles the two Excel profiles that have a direct importer. The source fields come from
        // the detection result instead of a metadata header.
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("Seleccione un archivo Excel válido para importar.");
        }
        verificarCancelacion(controlCancelacion);
        // A caller that has already run detection can pass its result, so the file is not analysed
        // twice. Passing null makes the method detect the profile itself.
        DetectorPerfilFuenteReal.Resultado resultado =
                perfil != null ? perfil : detectorPerfilesReales.detectar(archivo);
        // All four conditions must hold: a null result, an unrecognised profile, a profile for
        // another phase, or a profile without automatic import is each rejected.
        if (resultado == null
                || !resultado.isPerfilRealReconocido()
                || !resultado.esOtraFuente()
                || !resultado.isImportacionAutomaticaDisponible()) {
            throw new IllegalArgumentException(
                    "El archivo no posee un perfil real automático habilitado para OTRAS FUENTES.");
        }
        DetectorPerfilFuenteReal.Perfil tipoPerfil = resultado.getPerfil();

        // Even an enabled profile is refused unless it is one of these two. The branch below
        // therefore treats every profile that is not Ruta Celda as Coordenadas/Celdas.
        if (tipoPerfil != DetectorPerfilFuenteReal.Perfil.TELECOM_RUTA_CELDA_XLS
                && tipoPerfil != DetectorPerfilFuenteReal.Perfil.CLARO_COORDENADAS_CELDAS_XLSX) {
            throw new IllegalArgumentException(
                    "El perfil " + tipoPerfil + " no dispone de importador directo en HF38 Parte 6B.");
        }
        publicar(escuchador, 2, 0L, "Validando perfil real " + tipoPerfil.name() + ".");

        FuenteOtra fuente = new FuenteOtra();
        // A detection result without a source type falls back to OTRO, so the type stored with the
        // source is never null.
        TipoOtraFuente tipoOtra = resultado.getTipoOtraFuente() == null
                ? TipoOtraFuente.OTRO : resultado.getTipoOtraFuente();
        fuente.setTipoFuente(tipoOtra);
        fuente.setEmpresa("");
        fuente.setCausaExpediente("");
        // The criterion and queried value from detection are provisional. The readers below
        // overwrite them with the values found while reading.
        fuente.setCriterio(resultado.getCriterio());
        fuente.setValorConsultado(resultado.getValorConsultado());
        fuente.setNumeroSolicitud("");
        fuente.setNumeroOficio("");
        fuente.setNombreArchivo(archivo.getName());
        fuente.setRutaArchivo(archivo.getAbsolutePath());
        // Records which profile produced this source, stored as the enum constant's name.
        fuente.setFormatoOrigen(tipoPerfil.name());
        fuente.setObservaciones(resultado.getDetalle());
        // Here the import date is set before hashing. The two MOD imports set it after hashing;
        // the resulting value is the same kind of timestamp.
        fuente.setFechaImportacion(LocalDateTime.now().format(FORMATO_FECHA));
        publicar(escuchador, 5, 0L, "Calculando SHA-256 del archivo.");
        fuente.setHashSha256(calcularSha256(archivo, controlCancelacion, escuchador));
        verificarCancelacion(controlCancelacion);

        new ServicioDuplicidadImportacionForense()
                .verificarOtraFuenteAntesDePersistir(archivo, fuente.getHashSha256());

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // In-transaction duplicate check on the same hash as the external check above.
                if (dao.existeHash(con, fuente.getHashSha256())) {
                    throw new IllegalStateException(
                            "La fuente ya fue incorporada anteriormente (mismo SHA-256): "
                                    + archivo.getName());
                }
                long idFuente = dao.insertarFuente(con, fuente);
                final long[] pendientes = {0L};
                publicar(escuchador, 16, 0L, "Persistiendo registros en la Base de Datos por lotes.");
                try (PreparedStatement ps = dao.prepararInsercionRegistros(con)) {
                    // The profile check above allows only these two profiles, so the else branch
                    // is always Coordenadas/Celdas.
                    if (tipoPerfil == DetectorPerfilFuenteReal.Perfil.TELECOM_RUTA_CELDA_XLS) {
                        ImportadorRutaCeldaXlsOtrasFuentes.ResultadoLectura lectura =
                                importadorRutaCeldaXls.procesar(archivo,
                                        registro -> {
                                            // Per-record cancellation check, the same as in the
                                            // MOD imports.
                                            verificarCancelacion(controlCancelacion);
                                            dao.agregarRegistroAlBatch(ps, registro, idFuente);
                                            pendientes[0]++;
                                            if (pendientes[0] % TAMANIO_BATCH == 0L) {
                                                ps.executeBatch();
                                                ps.clearBatch();
                                            }
                                        },
                                        controlCancelacion,
                                        (progresoLectura, registros, detalle) -> {
                                            int global = 16 + (int) Math.round(progresoLectura * 0.80D);
                                            publicar(escuchador, Math.min(96, global), registros, detalle);
                                        });
                        // The remainder is flushed before the count is checked. If the check then
                        // fails, its exception rolls back the flushed rows along with the source
                        // row.
                        ejecutarBatchPendiente(ps, pendientes[0]);
                        // A recognised profile that yields no valid rows is treated as a failure,
                        // so an empty source is never committed.
                        if (lectura.getCantidadRegistros() <= 0L) {
                            throw new IllegalStateException(
                                    "El perfil Ruta Celda fue reconocido, pero no produjo registros válidos.");
                        }
                        // Ruta Celda replaces both the criterion and the queried value with what
                        // the reader found. The Coordenadas branch replaces only the value and
                        // keeps the criterion from detection.
                        fuente.setCriterio(lectura.getCriterio());
                        fuente.setValorConsultado(lectura.getValorConsultado());
                        // Two separate ranges are kept: the requested period (fechaDesde and
                        // fechaHasta) and the observed span of the record timestamps
                        // (fechaRegistroMin and fechaRegistroMax).
                        fuente.setFechaDesde(lectura.getFechaDesdeSolicitada());
                        fuente.setFechaHasta(lectura.getFechaHastaSolicitada());
                        fuente.setFechaRegistroMin(lectura.getFechaRegistroMin());
                        fuente.setFechaRegistroMax(lectura.getFechaRegistroMax());
                        fuente.setCantidadRegistros(lectura.getCantidadRegistros());
                        fuente.setObservaciones(lectura.getObservaciones());
                    } else {
                        ImportadorClaroCoordenadasXlsxOtrasFuentes.ResultadoLectura lectura =
                                importadorClaroCoordenadasXlsx.procesar(archivo,
                                        registro -> {
                                            // Same batching and cancellation rule as the Ruta
                                            // Celda callback.
                                            verificarCancelacion(controlCancelacion);
                                            dao.agregarRegistroAlBatch(ps, registro, idFuente);
                                            pendientes[0]++;
                                            if (pendientes[0] % TAMANIO_BATCH == 0L) {
                                                ps.executeBatch();
                                                ps.clearBatch();
                                            }
                                        },
                                        controlCancelacion,
                                        (progresoLectura, registros, detalle) -> {
                                            int global = 16 + (int) Math.round(progresoLectura * 0.80D);
                                            publicar(escuchador, Math.min(96, global), registros, detalle);
                                        });
                        // The tail flush also comes before the empty check in this branch.
                        ejecutarBatchPendiente(ps, pendientes[0]);
                        if (lectura.getCantidadRegistros() <= 0L) {
                            throw new IllegalStateException(
                                    "El perfil Coordenadas/Celdas fue reconocido, pero no produjo registros válidos.");
                        }
                        fuente.setValorConsultado(lectura.getValorConsultado());
                        fuente.setFechaDesde(lectura.getFechaDesdeSolicitada());
                        fuente.setFechaHasta(lectura.getFechaHastaSolicitada());
                        fuente.setFechaRegistroMin(lectura.getFechaRegistroMin());
                        fuente.setFechaRegistroMax(lectura.getFechaRegistroMax());
                        fuente.setCantidadRegistros(lectura.getCantidadRegistros());
                        fuente.setObservaciones(lectura.getObservaciones());
                    }
                }
                // Both branches end here. The totals and metadata are written from the fields set
                // on fuente, not from either reader's result object.
                verificarCancelacion(controlCancelacion);
                dao.actualizarResultadoFuente(con, idFuente, fuente.getCantidadRegistros(),
                        fuente.getFechaRegistroMin(), fuente.getFechaRegistroMax());
                dao.actualizarMetadatos(con, fuente);
                publicar(escuchador, 98, fuente.getCantidadRegistros(), "Confirmando transacción de Base de Datos.");
                verificarCancelacion(controlCancelacion);
                con.commit();
                publicar(escuchador, 100, fuente.getCantidadRegistros(), "Fuente incorporada correctamente.");
                return fuente;
            } catch (Exception ex) {
                // Any failure, including an empty result, discards the source row and all of its
                // records.
                try { con.rollback(); } catch (SQLException rb) { ex.addSuppressed(rb); }
                throw ex;
            } finally {
                try { con.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        }
    }

    /**
     * Flushes only when some records were added after the last full batch. With 1500 added, 1500 %
     * 1000 = 500, so those 500 are executed. With 2000 added, nothing is pending.
     */
    private void ejecutarBatchPendiente(PreparedStatement ps, long cantidadAgregada) throws SQLException {
        if ((cantidadAgregada % TAMANIO_BATCH) != 0L) {
            ps.executeBatch();
            ps.clearBatch();
        }
    }

    /**
     * A null control means the import can never be cancelled. The exception is unchecked so it can
     * be thrown from record callbacks, and it carries the control's motive as its message.
     */
    private void verificarCancelacion(ControlCancelacionImportacionUniversal controlCancelacion) {
        if (controlCancelacion != null && controlCancelacion.isCancelacionSolicitada()) {
            throw new CancellationException(controlCancelacion.getMotivo());
        }
    }

    /**
     * With no listener this does nothing. Otherwise the percentage is clamped to 0 to 100, the
     * record count to at least 0, and a null detail becomes "", so listeners never see
     * out-of-range values.
     */
    private void publicar(EscuchadorProgreso escuchador, int porcentaje, long registros, String detalle) {
        if (escuchador != null) {
            escuchador.actualizar(Math.max(0, Math.min(100, porcentaje)), Math.max(0L, registros),
                    detalle == null ? "" : detalle);
        }
    }

    public List<FuenteOtra> listarFuentes() {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // On a database where this phase's schema does not exist yet, an empty list is
            // returned instead of a query error.
            if (!dao.existeEsquema(con)) {
                return Collections.emptyList();
            }
            return dao.listarFuentes(con);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron consultar las OTRAS FUENTES.", ex);
        }
    }

    public FuenteOtra obtenerFuente(long idFuente) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return dao.buscarFuente(con, idFuente);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo consultar la fuente.", ex);
        }
    }

    public List<RegistroOtraFuente> listarRegistros(long idFuente, int limite, long desplazamiento) {
        // Delegates with an empty filter and the same paging values.
        return listarRegistros(idFuente, "", limite, desplazamiento);
    }

    /**
     * The limit and offset are passed through unchanged, so paging is done by the DAO query.
     */
    public List<RegistroOtraFuente> listarRegistros(long idFuente, String filtro, int limite, long desplazamiento) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return dao.listarRegistros(con, idFuente, filtro, limite, desplazamiento);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron consultar los registros de la fuente.", ex);
        }
    }

    public long contarRegistros(long idFuente, String filtro) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return dao.contarRegistros(con, idFuente, filtro);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron contar los registros de la fuente.", ex);
        }
    }

    public RegistroOtraFuente obtenerRegistro(long idFuente, long idRegistro) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return dao.buscarRegistro(con, idFuente, idRegistro);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo consultar el registro de OTRAS FUENTES.", ex);
        }
    }

    /**
     * Wraps the DAO lookup of where the record sits within its source. A SQL failure becomes a
     * RuntimeException.
     */
    public long buscarPosicionRegistro(long idFuente, long idRegistro) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return dao.buscarPosicionRegistro(con, idFuente, idRegistro);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo localizar el registro de OTRAS FUENTES.", ex);
        }
    }

    public ResumenOtraFuente obtenerResumen(long idFuente) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return dao.obtenerResumen(con, idFuente);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo calcular el resumen de la fuente.", ex);
        }
    }

    /**
     * Alias de {@link #obtenerResumen(long)}.
     */
    public ResumenOtraFuente resumir(long idFuente) {
        return obtenerResumen(idFuente);
    }

    /**
     * Returns one page of entities. MSISDN entries are flagged when their normalised number
     * matches an active subscriber.
     */
    public List<EntidadObservadaOtraFuente> listarEntidades(long idFuente, String filtro, int limite, long offset) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            List<EntidadObservadaOtraFuente> entidades =
                    dao.listarEntidades(con, idFuente, filtro, limite, offset);
            if (!entidades.isEmpty()) {
                // The active keys are loaded once per call, and only when there is something to
                // flag.
                Set<String> clavesActivas = dao.listarClavesAbonadosActivos(con);
                for (EntidadObservadaOtraFuente entidad : entidades) {
                    // Only MSISDN entities, matched without regard to case, get the flag. The flag
                    // of other types is left as the DAO returned it.
                    if (entidad != null && "MSISDN".equalsIgnoreCase(entidad.getTipo())) {
                        String clave = normalizadorNumero.normalizar(entidad.getValor());
                        // An empty normalised number is never flagged. Otherwise the key is
                        // upper-cased with Locale.ROOT before lookup so the comparison does not
                        // depend on the default locale.
                        entidad.setAbonadoBeldelor(!clave.isEmpty()
                                && clavesActivas.contains(clave.toUpperCase(Locale.ROOT)));
                    }
                }
            }
            return entidades;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron consultar las entidades observadas.", ex);
        }
    }

    public long contarEntidades(long idFuente, String filtro) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return dao.contarEntidades(con, idFuente, filtro);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron contar las entidades observadas.", ex);
        }
    }

    /**
     * Incorpora el MSISDN como abonado, reutilizando el abonado activo
     * existente con ese número.
     */
    public Abonado incorporarComoAbonado(String msisdn, String alias) {
        // A null number becomes "", which fails the pattern below, so null and blank input get the
        // same error.
        String numero = msisdn == null ? "" : msisdn.trim();
        // Only 6 to 20 ASCII digits after trimming are accepted. " 1234567 " passes as "1234567",
        // while a leading "+" or any separator is rejected.
        if (!numero.matches("[0-9]{6,20}")) {
            throw new IllegalArgumentException(
                    "Sólo una entidad MSISDN numérica puede incorporarse como abonado.");
        }
        // An existing subscriber is reused only when it is active. When it is inactive or absent,
        // a new managed subscriber is created with the trimmed alias.
        Abonado existente = servicioAbonados.buscarPorNumero(numero);
        if (existente != null && existente.isActivo()) {
            return existente;
        }
        return servicioAbonados.crearAbonadoAdministrado(
                numero, alias == null ? "" : alias.trim());
    }

    /**
     * Asks the DAO for coincidences across the given sources, then flags MSISDN matches as active
     * subscribers in the same way as listarEntidades.
     */
    public List<CoincidenciaOtraFuente> buscarCoincidencias(List<Long> idsFuentes, int limite) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            List<CoincidenciaOtraFuente> coincidencias =
                    dao.buscarCoincidencias(con, idsFuentes, limite);
            if (!coincidencias.isEmpty()) {
                // Keys are fetched once per call and only when there are results.
                Set<String> clavesActivas = dao.listarClavesAbonadosActivos(con);
                for (CoincidenciaOtraFuente coincidencia : coincidencias) {
                    if (coincidencia != null && "MSISDN".equalsIgnoreCase(coincidencia.getTipoEntidad())) {
                        String clave = normalizadorNumero.normalizar(coincidencia.getValor());
                        // Empty keys never match, and the key is upper-cased with Locale.ROOT, the
                        // same rule as for entities.
                        coincidencia.setAbonadoBeldelor(!clave.isEmpty()
                                && clavesActivas.contains(clave.toUpperCase(Locale.ROOT)));
                    }
                }
            }
            return coincidencias;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron calcular coincidencias entre fuentes.", ex);
        }
    }

    /**
     * Prepara una ventana acotada de representaciones para el lienzo
     * cartográfico.
     */
    public ResultadoMapaOtrasFuentes prepararMapa(List<Long> idsFuentes, String tipoEntidad,
                                                  String valorEntidad, int limite) {
        // The limit is clamped to 1 to 10000: 0 becomes 1 and 50000 becomes 10000. The clamped
        // value is also stored in the result.
        int lim = Math.max(1, Math.min(10_000, limite));
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // The total counts every matching representation, while the list holds at most lim of
            // them, so a caller can tell when the view is truncated.
            long total = dao.contarRepresentacionesMapa(con, idsFuentes, tipoEntidad, valorEntidad);
            List<RepresentacionMapaOtraFuente> representaciones =
                    dao.listarRepresentacionesMapa(con, idsFuentes, tipoEntidad, valorEntidad, lim);
            return new ResultadoMapaOtrasFuentes(
                    representaciones, total, lim, tipoEntidad, valorEntidad);
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "No se pudo preparar la vista cartográfica de OTRAS FUENTES.", ex);
        }
    }

    /**
     * Returns the map's timestamps parsed into LocalDateTime values, in the order the DAO returned
     * them.
     */
    public List<LocalDateTime> listarMomentosMapa(List<Long> idsFuentes) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            List<String> fechas = dao.listarMomentosMapa(con, idsFuentes);
            List<LocalDateTime> out = new ArrayList<>(fechas.size());
            for (String fecha : fechas) {
                LocalDateTime momento = NormalizadorFechaHora.intentarParsear(fecha);
                // Timestamps that cannot be parsed are dropped, so the list may be shorter than
                // the DAO's list.
                if (momento != null) {
                    out.add(momento);
                }
            }
            return out;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo preparar la cronología de OTRAS FUENTES.", ex);
        }
    }

    /**
     * Cronología compacta: devuelve las claves ordenables de los momentos sin
     * parsear fechas.
     */
    public long[] listarClavesMomentosMapa(List<Long> idsFuentes) {
        // The conversion of timestamps to keys is left to the DAO.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return dao.listarClavesMomentosMapa(con, idsFuentes);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo preparar la cronología compacta de OTRAS FUENTES.", ex);
        }
    }

    /**
     * Prepara la vista temporal acumulada o un evento individual a partir de
     * las coordenadas registradas.
     */
    public ResultadoMapaOtrasFuentes prepararMapaTemporal(List<Long> idsFuentes,
                                                          LocalDateTime desde,
                                                          LocalDateTime hasta,
                                                          boolean eventoIndividual,
                                                          int limite) {
        // Same 1 to 10000 clamp as prepararMapa.
        int lim = Math.max(1, Math.min(10_000, limite));
        // Without an end instant there is no time window, so the plain map with no entity filter
        // is returned.
        if (hasta == null) {
            return prepararMapa(idsFuentes, "", "", lim);
        }
        // A missing start collapses the window to the single instant hasta, and a start after the
        // end is pulled back to it. With desde 10:00 and hasta 09:00 the window is 09:00 to 09:00.
        LocalDateTime inicio = desde == null ? hasta : desde;
        if (inicio.isAfter(hasta)) {
            inicio = hasta;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Individual mode ignores the start and takes only the records at exactly hasta, with
            // each record as its own representation.
            if (eventoIndividual) {
                String fecha = NormalizadorFechaHora.formatear(hasta);
                long total = dao.contarRegistrosMapaEnMomento(con, idsFuentes, fecha);
                List<RegistroOtraFuente> registros =
                        dao.listarRegistrosMapaEnMomento(con, idsFuentes, fecha, lim);
                List<RepresentacionMapaOtraFuente> reps = new ArrayList<>(registros.size());
                // All sources are loaded once into a map by id, so labelling the records needs one
                // query instead of one per record. Sources with a null id are skipped.
                Map<Long, FuenteOtra> fuentes = new HashMap<>();
                for (FuenteOtra f : dao.listarFuentes(con)) {
                    if (f != null && f.getIdFuente() != null) {
                        fuentes.put(f.getIdFuente(), f);
                    }
                }
                for (RegistroOtraFuente reg : registros) {
                    RepresentacionMapaOtraFuente r = new RepresentacionMapaOtraFuente();
                    r.setIdFuente(reg.getIdFuente());
                    r.setIdRegistro(reg.getIdRegistro());
                    FuenteOtra f = fuentes.get(reg.getIdFuente());
                    // A record whose source is not in the map is left without a description.
                    if (f != null) r.setDescripcionFuente(describirFuenteMapaServicio(f));
                    r.setFechaHora(reg.getFechaHora());
                    r.setTipoTrafico(reg.getTipoTrafico());
                    r.setNumeroA(reg.getNumeroA());
                    r.setNumeroB(reg.getNumeroB());
                    r.setImsi(reg.getImsi());
                    r.setImei(reg.getImei());
                    r.setIp(reg.getIp());
                    r.setCelda(reg.getCelda());
                    r.setDireccionCelda(reg.getDireccionCelda());
                    r.setLocalidad(reg.getLocalidad());
                    r.setProvincia(reg.getProvincia());
                    r.setLatitud(reg.getLatitud());
                    r.setLongitud(reg.getLongitud());
                    r.setRadioCobertura(reg.getRadioCobertura());
                    r.setAzimut(reg.getAzimut());
                    r.setAperturaHorizontal(reg.getAperturaHorizontal());
                    r.setDatosExtra(reg.getDatosExtra());
                    // A single record is shown as appearing once, with its own timestamp as both
                    // first and last date.
                    r.setApariciones(1L);
                    r.setPrimeraFecha(reg.getFechaHora());
                    r.setUltimaFecha(reg.getFechaHora());
                    reps.add(r);
                }
                // Both entity filters are empty because this view is selected by time, not by
                // entity.
                return new ResultadoMapaOtrasFuentes(reps, total, lim, "", "");
            }
            // Uses the same pattern as FORMATO_FECHA, so the window bounds have the same form as
            // the stored import timestamps.
            DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String isoDesde = inicio.format(iso);
            String isoHasta = hasta.format(iso);
            // Accumulated mode counts and lists the representations between the two bounds. As
            // elsewhere, the total may exceed the returned list.
            long total = dao.contarRepresentacionesMapaTemporal(con, idsFuentes, isoDesde, isoHasta);
            List<RepresentacionMapaOtraFuente> reps =
                    dao.listarRepresentacionesMapaTemporal(con, idsFuentes, isoDesde, isoHasta, lim);
            return new ResultadoMapaOtrasFuentes(reps, total, lim, "", "");
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo preparar la vista temporal de OTRAS FUENTES.", ex);
        }
    }

    /**
     * Builds a label of the form "type · criterion · value", leaving out blank parts. For example,
     * a type T with an empty criterion and value 123 gives "T · 123". A blank type falls back to
     * "OTRAS FUENTES".
     */
    private String describirFuenteMapaServicio(FuenteOtra f) {
        if (f == null) return "OTRAS FUENTES";
        String tipo = f.getTipoFuente() == null ? "" : String.valueOf(f.getTipoFuente()).trim();
        String criterio = f.getCriterio() == null ? "" : f.getCriterio().trim();
        String valor = f.getValorConsultado() == null ? "" : f.getValorConsultado().trim();
        StringBuilder sb = new StringBuilder(tipo.isEmpty() ? "OTRAS FUENTES" : tipo);
        if (!criterio.isEmpty()) sb.append(" · ").append(criterio);
        if (!valor.isEmpty()) sb.append(" · ").append(valor);
        return sb.toString();
    }

    public void actualizarMetadatos(FuenteOtra fuente) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Runs on its own connection without an explicit transaction.
            dao.actualizarMetadatos(con, fuente);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron actualizar los metadatos de la fuente.", ex);
        }
    }

    public void eliminarFuente(long idFuente) {
        // Zero and negative ids return without opening a connection.
        if (idFuente <= 0L) {
            return;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            dao.eliminarFuente(con, idFuente);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo eliminar la fuente seleccionada.", ex);
        }
    }

    public int eliminarFuentes(List<Long> idsFuentes) {
        // A null or empty list returns 0 without opening a connection.
        if (idsFuentes == null || idsFuentes.isEmpty()) {
            return 0;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // All the ids are deleted in one transaction, so either every deletion is committed or
            // none is.
            con.setAutoCommit(false);
            try {
                int eliminadas = dao.eliminarFuentes(con, idsFuentes);
                con.commit();
                return eliminadas;
            } catch (Exception ex) {
                try { con.rollback(); } catch (SQLException rb) { ex.addSuppressed(rb); }
                // SQL errors are rethrown as they are and any other failure is wrapped in one. The
                // outer catch then turns both into the same RuntimeException.
                if (ex instanceof SQLException) throw (SQLException) ex;
                throw new SQLException("No se pudieron eliminar las fuentes seleccionadas.", ex);
            } finally {
                // Auto-commit is restored before the connection closes, and failures here are
                // ignored.
                try { con.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron eliminar las fuentes seleccionadas.", ex);
        }
    }

    /**
     * Reads the file in 1 MiB chunks into a SHA-256 digest. It checks for cancellation after each
     * chunk and reports progress in the 5 to 15 band.
     */
    private String calcularSha256(File archivo,
                                  ControlCancelacionImportacionUniversal controlCancelacion,
                                  EscuchadorProgreso escuchador) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            // The missing-algorithm exception is turned into an unchecked one, so callers only
            // have to handle IOException.
            throw new IllegalStateException("SHA-256 no está disponible en la JVM.", ex);
        }
        // The floor of 1 prevents a division by zero for an empty file. An empty file skips the
        // loop body and returns the digest of empty input.
        long total = Math.max(1L, archivo.length());
        long procesados = 0L;
        int ultimo = -1;
        byte[] buffer = new byte[1024 * 1024];
        try (FileInputStream in = new FileInputStream(archivo)) {
            int leidos;
            // read returns -1 at end of stream. A zero-length read is skipped by the check below.
            while ((leidos = in.read(buffer)) >= 0) {
                verificarCancelacion(controlCancelacion);
                if (leidos <= 0) {
                    continue;
                }
                digest.update(buffer, 0, leidos);
                procesados += leidos;
                // Percentage of bytes read, capped at 100. It is multiplied before dividing so
                // that integer division does not round small fractions down to 0.
                int relativo = (int) Math.min(100L, (procesados * 100L) / total);
                // Scales the read percentage into the 5 to 15 band. After 1 MiB of a 4 MiB file
                // the relative value is 25, and 5 + round(2.5) = 8.
                int porcentaje = 5 + (int) Math.round(relativo * 0.10D);
                // A report is published only when the banded value changes, so a large file
                // produces about 11 updates instead of one per chunk.
                if (porcentaje != ultimo) {
                    publicar(escuchador, porcentaje, 0L, "Calculando SHA-256: " + relativo + " %");
                    ultimo = porcentaje;
                }
            }
        }
        StringBuilder sb = new StringBuilder(64);
        // Formats each digest byte as two lowercase hex digits; the mask keeps negative bytes
        // positive. The result is always 64 characters long.
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Progress callback for the import methods. Through publicar it receives a percentage in 0 to
     * 100, a record count of at least 0, and a detail that is never null.
     */
    @FunctionalInterface
    public interface EscuchadorProgreso {
        void actualizar(int porcentaje, long registros, String detalle);
    }
}
