/*
 * Builds the single final evidence package for a closed session. It loads the session's closed
 * snapshots and checks their hashes and the operation chain. It then fills a fixed folder tree in
 * a temporary staging folder with verified copies of controlled files, CSV and XLSX extracts, a
 * PDF report, text guides, manifests and a hash list, zips it, copies the zip to the chosen path
 * and records the outcome. The public generar method runs every step in a fixed order, because
 * later files embed hashes, counts or columns produced by earlier ones. Shared state lives in the
 * loaded DatosPaqueteForense, whose row maps are enriched in place, and in the emission record
 * from the report DAO, which is filled field by field and saved as success or error.
 */
package Servicios;

import DAO.PaqueteForenseDAO;
import DAO.ReporteForenseDAO;

import Herramientas.NormalizadorFechaHora;

import Modelo.ArchivoPaqueteForense;
import Modelo.DatosPaqueteForense;
import Modelo.ReporteForenseEmitido;
import Modelo.ResultadoGeneracionPaqueteForense;
import Modelo.ResultadoVerificacionCadenaForense;
import Modelo.SesionModoForense;
import Modelo.SolicitudGeneracionPaqueteForense;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Keeps no mutable state beyond its collaborators, so each generar call works on freshly loaded
 * data. Progress messages go to an optional callback and always to standard output.
 */
public class ServicioGeneracionPaqueteForense {

    /**
     * Text form used for every stored timestamp (start, emission, end and error time).
     * obtenerMarcaArchivoEstable parses the stored start time back with this same pattern, so the
     * two must stay in step.
     */
    private static final DateTimeFormatter FECHA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Compact digits-and-underscore form of a timestamp, used only inside the zip file name, where
     * spaces and colons are avoided.
     */
    private static final DateTimeFormatter FECHA_ARCHIVO =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * paqueteDAO loads the session and its closed snapshots. reporteDAO owns the emission record
     * that is prepared, completed and finally marked as success or error.
     */
    private final PaqueteForenseDAO paqueteDAO;
    private final ReporteForenseDAO reporteDAO;

    /**
     * Collaborators that hash files and snapshots and write the CSV, manifest, PDF, XLSX and zip
     * outputs. Each is used only from within generar's staging flow.
     */
    private final ServicioIntegridadPaqueteForense integridad;
    private final ServicioIntegridadAbonadosForense integridadAbonados;
    private final GeneradorCSVForense csv;
    private final GeneradorManifiestoForense manifiestos;
    private final GeneradorInformeForensePDF pdf;
    private final GeneradorXLSXForense xlsx;
    private final ServicioZipForense zip;

    /**
     * Every collaborator is created here with its no-argument constructor and there is no other
     * way to supply them, so swapping one means changing this constructor.
     */
    public ServicioGeneracionPaqueteForense() {
        this.paqueteDAO = new PaqueteForenseDAO();
        this.reporteDAO = new ReporteForenseDAO();
        this.integridad = new ServicioIntegridadPaqueteForense();
        this.integridadAbonados = new ServicioIntegridadAbonadosForense();
        this.csv = new GeneradorCSVForense();
        this.manifiestos = new GeneradorManifiestoForense();
        this.pdf = new GeneradorInformeForensePDF();
        this.xlsx = new GeneradorXLSXForense();
        this.zip = new ServicioZipForense();
    }

    /**
     * Delegates straight to the package DAO. The caller can use the returned session as the target
     * of a later generar call.
     */
    public SesionModoForense obtenerUltimaSesionCerradaPendienteReporte() {
        return paqueteDAO.obtenerUltimaSesionCerradaSinPaqueteExitoso();
    }

    /**
     * Same as the two-argument form without a callback, so progress appears only on standard
     * output.
     */
    public ResultadoGeneracionPaqueteForense generar(
            SolicitudGeneracionPaqueteForense solicitud
    ) {
        return generar(solicitud, null);
    }

    /**
     * The phases are: validate the request, load and check the session, obtain the single emission
     * record, then, inside the try, build everything in staging, zip it, verify the delivered copy
     * and mark the record EMITIDO. Anything thrown before the try reaches the caller without
     * touching the emission record. Anything thrown inside it is recorded as an error on that
     * record and returned as an unsuccessful result.
     */
    public ResultadoGeneracionPaqueteForense generar(
            SolicitudGeneracionPaqueteForense solicitud,
            Consumer<String> progreso
    ) {
        validarSolicitud(solicitud);
        informarProgreso(progreso, "Cargando snapshots cerrados de la sesión forense...");

        // The start time is taken before loading, so it reflects when the attempt began. It
        // becomes both the start time and the provisional emission time of the proposal.
        String inicio = ahora();
        DatosPaqueteForense datos = paqueteDAO.cargarDatos(solicitud.getIdSesion());

        // Must run before the proposal is built, because the proposal reads datos.getSesion() for
        // user and machine and would fail on a missing session.
        validarSesionYSnapshot(datos);

        // BARRERA 15DE-C: antes de preparar el paquete se exige que los
        // inventarios de lotes de la sesión estén confirmados.
        new ServicioModoForense().exigirInventariosLotesConfirmados15DE(
                solicitud.getIdSesion());

        // The proposal carries a fresh random UUID and the state GENERANDO. It is only a
        // candidate: the record the DAO returns is the one that is actually used.
        ReporteForenseEmitido propuesta = new ReporteForenseEmitido();
        propuesta.setUuidReporte(UUID.randomUUID().toString());
        propuesta.setIdSesion(solicitud.getIdSesion());
        propuesta.setFechaHoraInicioGeneracion(inicio);
        propuesta.setFechaHoraEmision(inicio);
        propuesta.setEstadoEmision("GENERANDO");
        // The format tag depends on whether a final subscriber snapshot was loaded. Readers can
        // then tell that the compat variant has no abonados CSVs and an empty subscriber hash.
        propuesta.setVersionFormatoPaquete(
                datos.tieneSnapshotAbonadosFinal()
                        ? "BELDELOR_PAQUETE_FORENSE_V3"
                        : "BELDELOR_PAQUETE_FORENSE_V3_COMPAT"
        );
        propuesta.setUsuarioSistema(datos.getSesion().getUsuarioSistema());
        propuesta.setEquipo(datos.getSesion().getEquipo());
        propuesta.setObservaciones(solicitud.getObservaciones());

        // From here on the code works on the returned record, not on the proposal, so its id, UUID
        // and start time may differ from the values set above.
        ReporteForenseEmitido registro =
                reporteDAO.prepararInicioUnico(propuesta);

        // A null record or an id that is null or not positive counts as failure to reserve the
        // emission. Nothing has been written to disk yet, so there is nothing to clean up.
        if (registro == null || registro.getIdReporte() == null || registro.getIdReporte() <= 0L) {
            throw new IllegalStateException(
                    "No se pudo preparar la emisión única de la sesión forense."
            );
        }

        // A record already in EMITIDO state means the session's package exists. Any other returned
        // state lets generation proceed on that record, which the catch blocks can later mark as
        // failed.
        if ("EMITIDO".equalsIgnoreCase(registro.getEstadoEmision())) {
            throw new IllegalStateException(
                    "La sesión ya posee su paquete forense definitivo emitido. No se generará un segundo reporte."
            );
        }

        // Both values come from the returned record. uuidReporte names the staging folder and
        // supplies the eight-character suffix of the zip name.
        long idReporte = registro.getIdReporte();
        String uuidReporte = registro.getUuidReporte();

        ResultadoGeneracionPaqueteForense resultado =
                new ResultadoGeneracionPaqueteForense();
        resultado.setIdReporte(idReporte);
        resultado.setUuidReporte(uuidReporte);

        // Declared before the try so both catch blocks can delete the staging folder. The catch
        // blocks do not delete zipControlado or shaControlado.
        Path staging = null;
        Path zipControlado = null;
        Path shaControlado = null;

        try {
            // Integrity is checked before any file is written. prepararIntegridad throws on any
            // hash, count or chain mismatch. The referential validation result is stored in datos
            // and later written as integridad_resultados_analiticos.csv.
            informarProgreso(progreso,
                    "Verificando integridad y referencias forenses...");
            prepararIntegridad(datos);
            datos.setIntegridadResultadosAnaliticos(
                    new ServicioValidacionReferencialPaqueteForense()
                            .validar(datos));

            // Controlled outputs live in the session folder's Paquetes subfolder, created if
            // missing. The staging tree, the controlled zip and its .sha256 file are all placed
            // there.
            Path carpetaSesion = obtenerCarpetaSesion(datos.getSesion());
            Path carpetaPaquetes = carpetaSesion.resolve("Paquetes");
            Files.createDirectories(carpetaPaquetes);

            // The staging folder is dot-prefixed and tied to the report UUID. Any folder already
            // left under that name is deleted before the fixed tree is recreated, so stale files
            // cannot enter the package.
            staging = carpetaPaquetes.resolve(".tmp_" + uuidReporte);
            eliminarRecursivo(staging);
            crearEstructura(staging);

            // Cause "Causa 12/34", the start time as yyyyMMdd_HHmmss and a uuid starting
            // "3f2a9c1e" give BELDELOR_REPORTE_FORENSE_Causa_12_34_<marca>_3f2a9c1e.
            String nombreBase = "BELDELOR_REPORTE_FORENSE_"
                    + limpiarNombre(datos.getSesion().getNumeroCausaExpediente())
                    + "_"
                    + obtenerMarcaArchivoEstable(registro)
                    + "_"
                    + uuidReporte.substring(0, 8);

            // The zip name is fixed here, but the zip is written only after all contents exist.
            // The name is stored in the record and also enters the registration hash.
            String nombreZip = nombreBase + ".zip";

            // Copies come first because copiarExportaciones and copiarArtefactosMapa add
            // ruta_relativa_paquete to the loaded rows, and prepararMetadatosDerivadosPaquete adds
            // dataset-comparison columns. generarExtractos and the PDF read those same maps, so
            // moving these calls later would leave those columns out of the outputs.
            copiarRevisiones(staging, datos, solicitud, resultado);
            copiarExportaciones(staging, datos, solicitud, resultado);
            copiarArtefactosMapa(staging, datos);
            prepararMetadatosDerivadosPaquete(datos);

            informarProgreso(progreso,
                    "Preparando CSV canónicos desde snapshots cerrados...");
            // The inventory barrier below reads the two lot CSVs written by this call, so it can
            // only run after it.
            generarExtractos(staging, datos, solicitud);
            // BARRERA 15DE-C: se comprueba la distribución de cada lote entre
            // archivos incorporados, omitidos, cancelados, erróneos, pendientes
            // o rechazados frente a los recuentos declarados.
            verificarInventarios15DEEnPaquete(staging, datos);

            informarProgreso(progreso,
                    "Generando planillas Excel del paquete forense...");
            // The dataset workbook is built from the dataset CSV written by generarExtractos, so
            // it must follow it. The marker files are then added so that empty folders carry an
            // explicit zero-records note before anything is inventoried.
            generarXlsxConsulta(staging, datos, solicitud, progreso);
            escribirMarcadoresEstructuraVacia(staging, datos);

            // A provisional emission time is set now, so the PDF, LEEME, guide, identification
            // file and manifests all show the same value. It is replaced by the end time near the
            // close of the try, and that later value is the one that enters the registration hash.
            registro.setFechaHoraEmision(ahora());
            registro.setNombreZip(nombreZip);
            registro.setHashDatasetFinal(
                    datos.getSesion().getHashDatasetFinal()
            );
            // Without a subscriber snapshot the recorded hash is an empty string rather than null.
            registro.setHashAbonadosFinal(
                    datos.tieneSnapshotAbonadosFinal()
                            ? datos.getResumenAbonadosFinal()
                                    .getHashAbonadosSha256()
                            : ""
            );
            registro.setHashOperacionesFinal(
                    datos.getSesion().getHashOperaciones()
            );

            // The PDF path lies inside 01_INFORME, which crearEstructura already created. Only the
            // file name is stored in the record.
            Path informePdf = staging.resolve("01_INFORME/Informe_Forense_BELDELOR.pdf");
            registro.setNombreInformePdf(informePdf.getFileName().toString());

            informarProgreso(progreso,
                    "Generando informe PDF y documentos de integridad...");
            // The PDF hash must exist before the identification file is written, because that file
            // prints it as HASH_INFORME_PDF.
            pdf.generar(informePdf, datos, registro);
            String hashPdf = integridad.calcularHashArchivo(informePdf);
            registro.setHashInformePdfSha256(hashPdf);

            // These text files are written after the PDF and before the manifests, so they appear
            // in the manifest and in the hash list.
            escribirLeeme(
                    staging.resolve("LEEME.txt"),
                    datos,
                    registro
            );
            escribirGuiaLectura(
                    staging.resolve("00_GUIA_DE_LECTURA.txt"),
                    datos,
                    registro
            );
            escribirDiccionarioCampos(
                    staging.resolve("06_TRAZABILIDAD/DICCIONARIO_DE_CAMPOS.txt")
            );
            escribirNotaFuentes(
                    staging.resolve("03_FUENTES/LEER_SOBRE_FUENTES.txt"),
                    datos
            );
            escribirIdentificacionEmision(
                    staging.resolve("08_EMISION/identificacion_emision.txt"),
                    datos,
                    registro
            );

            // escribirManifiestos writes both the JSON manifest and its TXT twin.
            Path manifestJson = staging
                    .resolve("02_MANIFIESTO/manifiesto_archivos.json");

            Path manifestTxt = staging
                    .resolve("02_MANIFIESTO/manifiesto_archivos.txt");

            // The first inventory is taken before the manifests or the hash list exist. The paths
            // passed after staging name exactly those three outputs.
            List<ArchivoPaqueteForense> inventarioBase =
                    manifiestos.inventariar(
                            staging,
                            "02_MANIFIESTO/manifiesto_archivos.json",
                            "02_MANIFIESTO/manifiesto_archivos.txt",
                            "HASHES_SHA256.txt"
                    );

            manifiestos.escribirManifiestos(
                    manifestJson,
                    manifestTxt,
                    uuidReporte,
                    datos.getSesion().getUuidSesion(),
                    registro.getFechaHoraEmision(),
                    inventarioBase
            );

            // Only the JSON manifest is hashed and stored in the record; the TXT form is not.
            String hashManifest = integridad.calcularHashArchivo(manifestJson);
            registro.setNombreManifiesto(manifestJson.getFileName().toString());
            registro.setHashManifiestoSha256(hashManifest);

            // A second inventory is taken once both manifests exist. Only HASHES_SHA256.txt is
            // named here, so the manifests can appear in the hash list.
            List<ArchivoPaqueteForense> inventarioHashes =
                    manifiestos.inventariar(
                            staging,
                            "HASHES_SHA256.txt"
                    );

            manifiestos.escribirHashes(
                    staging.resolve("HASHES_SHA256.txt"),
                    inventarioHashes
            );

            // The final inventory runs with no extra paths, after every file is in place. Its size
            // is the file count stored in the record, returned to the caller and included in the
            // registration hash.
            List<ArchivoPaqueteForense> inventarioFinal =
                    manifiestos.inventariar(staging);
            registro.setCantidadArchivosPaquete(inventarioFinal.size());

            // Any zip with the same name in the controlled folder is removed first, so the new zip
            // is never written over an older file of that name.
            zipControlado = carpetaPaquetes.resolve(nombreZip);
            Files.deleteIfExists(zipControlado);

            informarProgreso(progreso,
                    "Empaquetando y verificando los archivos forenses...");
            // Hash and size are taken from the controlled copy. The size is recorded for the
            // delivery too, since the delivered copy must carry the same hash.
            zip.crearZip(staging, zipControlado);
            String hashZipControlado = integridad.calcularHashArchivo(zipControlado);
            long tamanoZip = Files.size(zipControlado);

            // The requested destination is made absolute and given a .zip suffix if it lacks one.
            // Its parent folders are created when the path has a parent.
            Path destinoUsuario = asegurarExtensionZip(
                    solicitud.getArchivoZipDestino().toPath()
            );

            if (destinoUsuario.getParent() != null) {
                Files.createDirectories(destinoUsuario.getParent());
            }

            // When the chosen destination is the controlled zip itself, no copy is made, and the
            // hash check below compares the file with itself.
            if (!zipControlado.toAbsolutePath().normalize()
                    .equals(destinoUsuario.toAbsolutePath().normalize())) {
                Files.copy(
                        zipControlado,
                        destinoUsuario,
                        StandardCopyOption.REPLACE_EXISTING
                );
            }

            // Re-hashing the delivered file detects a copy that differs from the controlled zip. A
            // mismatch throws, and the attempt is recorded as failed.
            String hashZipUsuario =
                    integridad.calcularHashArchivo(destinoUsuario);

            if (!hashZipControlado.equalsIgnoreCase(hashZipUsuario)) {
                throw new IllegalStateException(
                        "La copia entregada del ZIP no conserva el mismo SHA-256 que la copia controlada."
                );
            }

            // Both .sha256 files are named after the controlled zip name, and the one for the
            // delivery sits next to the delivered zip. The line names the delivered file and uses
            // the hash, two spaces, name layout read by sha256sum-style checkers. For a delivery
            // called entrega.zip the line is the 64-character hash, two spaces and entrega.zip.
            String nombreSha = nombreZip + ".sha256";
            shaControlado = carpetaPaquetes.resolve(nombreSha);
            Path shaUsuario = destinoUsuario.resolveSibling(nombreSha);
            String contenidoSha =
                    hashZipUsuario
                            + "  "
                            + destinoUsuario.getFileName()
                            + System.lineSeparator();
            Files.writeString(
                    shaControlado,
                    contenidoSha,
                    StandardCharsets.UTF_8
            );

            // The same content is written beside the delivered zip unless that path is the
            // controlled file itself.
            if (!shaControlado.toAbsolutePath().normalize()
                    .equals(shaUsuario.toAbsolutePath().normalize())) {
                Files.writeString(
                        shaUsuario,
                        contenidoSha,
                        StandardCharsets.UTF_8
                );
            }

            // The end time becomes the final emission time. The record's emission time can
            // therefore be later than the provisional one printed inside the package files.
            String fin = ahora();
            registro.setFechaHoraFinGeneracion(fin);
            registro.setFechaHoraEmision(fin);
            registro.setRutaZip(destinoUsuario.toAbsolutePath().toString());
            registro.setRutaZipControlada(
                    zipControlado.toAbsolutePath().toString()
            );
            registro.setTamanoZipBytes(tamanoZip);
            // The record keeps both hashes, which are equal by this point because of the check
            // above.
            registro.setHashZipSha256(hashZipUsuario);
            registro.setHashZipControladaSha256(hashZipControlado);
            registro.setNombreArchivoSha256(nombreSha);
            registro.setRutaArchivoSha256(
                    shaUsuario.toAbsolutePath().toString()
            );
            registro.setRutaArchivoSha256Controlado(
                    shaControlado.toAbsolutePath().toString()
            );
            // The state and error text are set before the registration hash is computed. The hash
            // reads the final values of the fields it lists, so any setter it depends on must stay
            // above this call.
            registro.setEstadoEmision("EMITIDO");
            registro.setDetalleError("");
            registro.setHashRegistroEmisionSha256(
                    integridad.calcularHashRegistroEmision(
                            registro.getUuidReporte(),
                            registro.getIdSesion(),
                            registro.getFechaHoraEmision(),
                            registro.getNombreZip(),
                            tamanoZip,
                            hashZipUsuario,
                            registro.getHashDatasetFinal(),
                            registro.getHashOperacionesFinal(),
                            registro.getCantidadArchivosPaquete(),
                            registro.getUsuarioSistema(),
                            registro.getEquipo()
                    )
            );

            // Only now does the DAO record success. If this call throws, the generic catch records
            // the attempt as an error instead.
            reporteDAO.actualizarExito(registro);
            informarProgreso(progreso, "Paquete local emitido y hashes verificados.");

            // The returned paths point to the delivered zip and .sha256 file and to the controlled
            // zip. The counts and hashes mirror what was stored in the record.
            resultado.setExitoso(true);
            resultado.setMensaje(
                    "El paquete forense fue generado y verificado correctamente."
            );
            resultado.setArchivoZip(destinoUsuario.toFile());
            resultado.setArchivoSha256(shaUsuario.toFile());
            resultado.setCopiaControladaZip(zipControlado.toFile());
            resultado.setHashZipSha256(hashZipUsuario);
            resultado.setHashInformePdfSha256(hashPdf);
            resultado.setHashManifiestoSha256(hashManifest);
            resultado.setHashAbonadosFinalSha256(registro.getHashAbonadosFinal());
            resultado.setTamanoZipBytes(tamanoZip);
            resultado.setCantidadArchivos(inventarioFinal.size());

            // Staging is removed only after everything succeeded. The controlled zip and hash file
            // remain in the Paquetes folder.
            eliminarRecursivo(staging);
            return resultado;

        } catch (LinkageError e) {
            // A failure while recording the error is attached as suppressed to the original error,
            // which is then reported through the result rather than rethrown.
            try {
                reporteDAO.actualizarError(
                        idReporte,
                        ahora(),
                        detalleThrowable(e)
                );
            } catch (Exception registroError) {
                e.addSuppressed(registroError);
            }

            eliminarRecursivo(staging);

            resultado.setExitoso(false);
            resultado.setMensaje(
                    "No se pudo generar el paquete forense por una incompatibilidad "
                            + "entre clases compiladas: "
                            + detalleThrowable(e)
            );
            resultado.agregarObservacion(
                    "La sesión permanece cerrada, sus snapshots están preservados "
                            + "y la emisión puede reintentarse después de ejecutar Clean and Build."
            );
            return resultado;

        } catch (Exception e) {
            try {
                reporteDAO.actualizarError(
                        idReporte,
                        ahora(),
                        detalleExcepcion(e)
                );
            } catch (Exception registroError) {
                e.addSuppressed(registroError);
            }

            eliminarRecursivo(staging);

            resultado.setExitoso(false);
            resultado.setMensaje(
                    "No se pudo generar el paquete forense: "
                            + detalleExcepcion(e)
            );
            resultado.agregarObservacion(
                    "La sesión permanece cerrada y puede reintentarse mediante el mismo botón."
            );
            return resultado;
        }
    }


    /**
     * When a callback is given it receives the same text that is always printed, with a fixed tag,
     * on standard output.
     */
    private void informarProgreso(Consumer<String> destino, String mensaje) {
        if (destino != null) {
            destino.accept(mensaje);
        }
        System.out.println("[PaqueteForense][15DG] " + mensaje);
    }

    /**
     * Rejects a null request, a session id of zero or less, and a missing destination file. These
     * checks run before anything is loaded, so failures here reach the caller directly.
     */
    private void validarSolicitud(SolicitudGeneracionPaqueteForense s) {
        if (s == null) {
            throw new IllegalArgumentException(
                    "La solicitud del paquete es obligatoria."
            );
        }

        if (s.getIdSesion() <= 0L) {
            throw new IllegalArgumentException(
                    "La sesión forense no es válida."
            );
        }

        if (s.getArchivoZipDestino() == null) {
            throw new IllegalArgumentException(
                    "Debe seleccionar un archivo ZIP de destino."
            );
        }
    }

    /**
     * A null datos or session gives the not-found error, and the state must be CERRADA by enum
     * name, case ignored. A null expected count is read as zero, so such a session passes only
     * with an empty final dataset. For example, a recorded count of 120 against 119 snapshot rows
     * fails with both numbers in the message.
     */
    private void validarSesionYSnapshot(DatosPaqueteForense datos) {
        SesionModoForense s = datos == null ? null : datos.getSesion();

        if (s == null) {
            throw new IllegalArgumentException(
                    "No se encontró la sesión forense."
            );
        }

        if (s.getEstado() == null
                || !"CERRADA".equalsIgnoreCase(s.getEstado().name())) {
            throw new IllegalStateException(
                    "El paquete solo puede emitirse para una sesión cerrada."
            );
        }

        int esperados = s.getCantidadRegistrosFinal() == null
                ? 0
                : s.getCantidadRegistrosFinal();

        if (datos.getDatasetFinal().size() != esperados) {
            throw new IllegalStateException(
                    "El snapshot final contiene "
                            + datos.getDatasetFinal().size()
                            + " filas, pero la sesión registra "
                            + esperados
                            + "."
            );
        }
    }

    /**
     * Recomputes the final dataset hash and compares it, case ignored, with the hash stored at
     * close; the recomputed value is stored in datos before the comparison. Subscriber data is
     * checked only when a final subscriber snapshot exists. The chain check runs last, and its
     * result is stored in datos before any failure is thrown.
     */
    private void prepararIntegridad(DatosPaqueteForense datos) {
        String hashSnapshot =
                integridad.calcularHashDataset(datos.getDatasetFinal());

        datos.setHashDatasetSnapshot(hashSnapshot);

        if (!hashSnapshot.equalsIgnoreCase(
                datos.getSesion().getHashDatasetFinal())) {
            throw new IllegalStateException(
                    "El SHA-256 del snapshot final no coincide con el hash "
                            + "de cierre de la sesión."
            );
        }

        // The four subscriber tables are hashed together and compared with the hash in the closing
        // summary. Each table's size is then compared with its recorded count.
        if (datos.tieneSnapshotAbonadosFinal()) {
            String hashAbonados =
                    integridadAbonados.calcularHash(
                            datos.getAbonadosFinal(),
                            datos.getAliasesAbonadosFinal(),
                            datos.getRelacionesEventoAbonadoFinal(),
                            datos.getVinculosImportacionAbonadoFinal()
                    );

            datos.setHashAbonadosSnapshotCalculado(hashAbonados);

            if (!hashAbonados.equalsIgnoreCase(
                    datos.getResumenAbonadosFinal()
                            .getHashAbonadosSha256())) {
                throw new IllegalStateException(
                        "El SHA-256 del snapshot final de abonados no coincide "
                                + "con el hash registrado al cierre."
                );
            }

            validarCantidadesSnapshotAbonados(datos);
        }

        ResultadoVerificacionCadenaForense cadena =
                integridad.verificarCadena(datos);
        datos.setVerificacionCadena(cadena);

        // The chain errors are joined with " | " into one message. A null or empty error list
        // gives a fixed placeholder text instead.
        if (!cadena.isValida()) {
            String detalle = cadena.getErrores() == null || cadena.getErrores().isEmpty()
                    ? "sin detalle adicional"
                    : String.join(" | ", cadena.getErrores());

            throw new IllegalStateException(
                    "La cadena de operaciones forenses no superó la verificación criptográfica. "
                            + "Detalle: " + detalle
            );
        }
    }

    /**
     * Fails if any one of the four counts differs from its list size; there is no tolerance. For
     * example, a summary of 10 aliases against 9 alias rows throws.
     */
    private void validarCantidadesSnapshotAbonados(DatosPaqueteForense datos) {
        if (datos.getResumenAbonadosFinal().getCantidadAbonados()
                != datos.getAbonadosFinal().size()
                || datos.getResumenAbonadosFinal().getCantidadAliases()
                != datos.getAliasesAbonadosFinal().size()
                || datos.getResumenAbonadosFinal().getCantidadRelaciones()
                != datos.getRelacionesEventoAbonadoFinal().size()
                || datos.getResumenAbonadosFinal()
                        .getCantidadVinculosImportacion()
                != datos.getVinculosImportacionAbonadoFinal().size()) {
            throw new IllegalStateException(
                    "Las cantidades del snapshot final de abonados no coinciden "
                            + "con su resumen de cierre."
            );
        }
    }

    /**
     * Checks the staged CSVs against the loaded source rows. Both lot CSVs must exist and have the
     * required header names. Each lot needs a 64-digit hex set hash, and each child a 64-digit hex
     * file hash and a known state. Each lot's declared counts must equal its counted children, and
     * the number of lots must match the confirmed inventories among the session operations.
     */
    private void verificarInventarios15DEEnPaquete(
            Path root,
            DatosPaqueteForense datos
    ) throws IOException {
        Path resumen = root.resolve("03_FUENTES/resumen_lotes_importacion.csv");
        Path individual = root.resolve("03_FUENTES/inventario_lotes_importacion.csv");
        if (!Files.isRegularFile(resumen) || !Files.isRegularFile(individual)) {
            throw new IllegalStateException(
                    "BARRERA 15DE-C: faltan los CSV obligatorios del inventario forense."
            );
        }
        // Each file is read in full and only its first line is kept. An empty file yields an empty
        // header, which fails the name checks below.
        String cabeceraResumen = Files.readAllLines(
                resumen, StandardCharsets.UTF_8
        ).stream().findFirst().orElse("");
        String cabeceraIndividual = Files.readAllLines(
                individual, StandardCharsets.UTF_8
        ).stream().findFirst().orElse("");
        if (!cabeceraResumen.contains("hash_conjunto_sha256")
                || !cabeceraIndividual.contains("hash_sha256")
                || !cabeceraIndividual.contains("decision")) {
            throw new IllegalStateException(
                    "BARRERA 15DE-C: cabeceras documentales incompletas."
            );
        }

        // Lots are keyed by id_fuente in insertion order. A duplicate id keeps the later row in
        // the first row's position.
        Map<String, LinkedHashMap<String, String>> padres = new LinkedHashMap<>();
        for (LinkedHashMap<String, String> fuente : datos.getFuentes()) {
            if (!"INVENTARIO_LOTE_IMPORTACION".equals(fuente.get("tipo_fuente"))) {
                continue;
            }
            String id = fuente.get("id_fuente");
            String hash = fuente.get("hash_conjunto_sha256");
            // The pattern accepts exactly 64 hex digits in either case. A null id or a null hash
            // also fails here.
            if (id == null || hash == null || !hash.matches("(?i)[0-9a-f]{64}")) {
                throw new IllegalStateException(
                        "BARRERA 15DE-C: lote sin ID/hash de conjunto verificable."
                );
            }
            padres.put(id, fuente);
        }

        Map<String, int[]> resumenHijos = new HashMap<>();
        int nHijos = 0;
        // A second pass over all sources picks the rows whose id_fuente_padre names a known lot.
        // Rows with no parent or an unknown parent are skipped without error.
        for (LinkedHashMap<String, String> fuente : datos.getFuentes()) {
            String padre = fuente.get("id_fuente_padre");
            if (!padres.containsKey(padre)) {
                continue;
            }
            String hash = fuente.get("hash_sha256");
            if (hash == null || !hash.matches("(?i)[0-9a-f]{64}")) {
                throw new IllegalStateException(
                        "BARRERA 15DE-C: inventario hijo sin SHA-256 válido. id_fuente="
                                + fuente.get("id_fuente")
                );
            }
            // Counter slots follow the order of claves below: 0 all children, 1 PROCESADO or
            // PROCESADO_AUXILIAR, 2 OMITIDO or IGNORADO, 3 CANCELADO, 4 ERROR, 5 PENDIENTE, 6
            // RECHAZADO. For example, two PROCESADO rows and one OMITIDO row give 3,2,1,0,0,0,0.
            int[] estado = resumenHijos.computeIfAbsent(padre, k -> new int[7]);
            estado[0]++;
            String tipo = fuente.get("estado_procesamiento");
            if ("PROCESADO".equals(tipo) || "PROCESADO_AUXILIAR".equals(tipo)) {
                estado[1]++; // importados incluye auxiliares reconocidos
            } else if ("OMITIDO".equals(tipo) || "IGNORADO".equals(tipo)) {
                estado[2]++;
            } else if ("CANCELADO".equals(tipo)) {
                estado[3]++;
            } else if ("ERROR".equals(tipo)) {
                estado[4]++;
            } else if ("PENDIENTE".equals(tipo)) {
                estado[5]++;
            } else if ("RECHAZADO".equals(tipo)) {
                estado[6]++;
            } else {
                // Any other state, including a missing one, stops the package instead of being
                // left uncounted.
                throw new IllegalStateException(
                        "BARRERA 15DE-C: estado individual no reconocido: "
                                + tipo
                );
            }
            nHijos++;
        }
        for (Map.Entry<String, LinkedHashMap<String, String>> e : padres.entrySet()) {
            String id = e.getKey();
            LinkedHashMap<String, String> padre = e.getValue();
            int[] hijos = resumenHijos.get(id);
            // A lot with no children at all fails, since there is nothing to compare its declared
            // counts against.
            if (hijos == null || hijos[0] == 0) {
                throw new IllegalStateException(
                        "BARRERA 15DE-C: lote sin archivos individualizados: "
                                + id
                );
            }
            // Slot 0 is compared with the lot's own cantidad_archivos_encontrados field. Slots 1
            // to 6 are read as key=value pairs from its resultado_procesamiento text. For the
            // counts 3,2,1,0,0,0,0 the lot must hold 3 and a text such as
            // incorporados=2;omitidos=1;cancelados=0;errores=0;sin_confirmacion_individual=0;rechazados=0.
            String[] claves = new String[]{
                    "cantidad_archivos_encontrados",
                    "incorporados", "omitidos", "cancelados",
                    "errores", "sin_confirmacion_individual", "rechazados"
            };
            String resultadoLote = padre.get("resultado_procesamiento");
            for (int i = 0; i < claves.length; i++) {
                String declarado = i == 0
                        ? padre.get(claves[i])
                        : campoInventarioLote15DE(resultadoLote, claves[i]);
                // A missing key yields an empty string, which Integer.parseInt rejects, so absence
                // is reported as a missing count. The count-mismatch exception is not a
                // NumberFormatException and passes through this catch unchanged.
                try {
                    if (Integer.parseInt(declarado) != hijos[i]) {
                        throw new IllegalStateException(
                                "BARRERA 15DE-C: recuento incoherente del lote "
                                        + id + " en " + claves[i]
                                        + ": declarado=" + declarado
                                        + ", documentado=" + hijos[i]
                        );
                    }
                } catch (NumberFormatException ex) {
                    throw new IllegalStateException(
                            "BARRERA 15DE-C: falta el recuento "
                                    + claves[i] + " del lote " + id,
                            ex
                    );
                }
            }
        }
        // Cada lote documentado debe tener su inventario confirmado entre las
        // operaciones INVENTARIO_LOTE_15DE de la sesión.
        Map<String, String> estados = new LinkedHashMap<>();
        List<String> motivos = new ArrayList<>();
        // Only the motivo text of INVENTARIO_LOTE_15DE operations is collected, in operation
        // order. Reading those texts is left to the contract class.
        for (LinkedHashMap<String, String> operacion : datos.getOperaciones()) {
            if (!"INVENTARIO_LOTE_15DE".equals(operacion.get("tipo_operacion"))) {
                continue;
            }
            motivos.add(operacion.get("motivo"));
        }
        // Confirmation is demanded first. Then the number of entries returned by ultimosEstados is
        // compared with the number of lots documented above.
        ContratoInventarioLoteForense15DEC.exigirConfirmados(motivos);
        estados.putAll(ContratoInventarioLoteForense15DEC.ultimosEstados(motivos));
        int confirmados = estados.size();
        if (confirmados != padres.size()) {
            throw new IllegalStateException(
                    "BARRERA 15DE-C: cantidad de inventarios confirmados diferente "
                            + "del número de lotes documentados: "
                            + confirmados
                            + " frente a "
                            + padres.size()
            );
        }
        // Printed only after every check has passed, as a console trace with the three counts.
        System.out.println(
                "[InventarioLoteForense][15DE-C] Inventarios verificados antes de emisión"
                        + ": operaciones=" + confirmados
                        + " | lotes=" + padres.size()
                        + " | archivos=" + nHijos
        );
    }

    /**
     * Writes every CSV of the package from the loaded data. Most row lists are copied before
     * columns are added or removed, so datos keeps its own maps apart from what earlier steps
     * already changed. Validation and export texts are split into a summary without the large text
     * field and a detail file with one row per non-empty line.
     */
    private void generarExtractos(
            Path root,
            DatosPaqueteForense datos,
            SolicitudGeneracionPaqueteForense solicitud
    ) {
        // Sources lose their cause-related fields in fuentesParaEntrega. Like operations,
        // validations, exports and incidents, they also get a 1-based ordinal as their first
        // column.
        List<LinkedHashMap<String, String>> fuentesSesion =
                agregarOrdinalSesion(
                        fuentesParaEntrega(datos.getFuentes()),
                        "nro_fuente_sesion"
                );
        List<LinkedHashMap<String, String>> operacionesSesion =
                agregarOrdinalSesion(
                        datos.getOperaciones(),
                        "nro_operacion_sesion"
                );
        List<LinkedHashMap<String, String>> validacionesSesion =
                agregarOrdinalSesion(
                        datos.getValidaciones(),
                        "nro_validacion_sesion"
                );
        List<LinkedHashMap<String, String>> exportacionesSesion =
                agregarOrdinalSesion(
                        datos.getExportaciones(),
                        "nro_exportacion_sesion"
                );
        List<LinkedHashMap<String, String>> incidentesSesion =
                agregarOrdinalSesion(
                        datos.getIncidentes(),
                        "nro_incidente_sesion"
                );
        // The chain table is rebuilt from the raw operations, with a link check on each row.
        List<LinkedHashMap<String, String>> cadena =
                crearCadenaOperaciones(datos.getOperaciones());

        // For example, a validation whose detalle holds "a", an empty line and "b" gives one
        // summary row with cantidad_lineas_detalle 2 and two detail rows numbered 1 and 2.
        List<LinkedHashMap<String, String>> validacionesResumen =
                crearResumenSinCampoGrande(
                        validacionesSesion,
                        "detalle",
                        "cantidad_lineas_detalle"
                );
        List<LinkedHashMap<String, String>> validacionesDetalle =
                crearDetallePorLineas(
                        validacionesSesion,
                        "id_validacion",
                        "detalle",
                        "detalle"
                );

        List<LinkedHashMap<String, String>> exportacionesResumen =
                crearResumenSinCampoGrande(
                        exportacionesSesion,
                        "observaciones",
                        "cantidad_lineas_detalle"
                );
        List<LinkedHashMap<String, String>> exportacionesDetalle =
                crearDetallePorLineas(
                        exportacionesSesion,
                        "id_exportacion",
                        "observaciones",
                        "observacion"
                );

        // An explicit column list fixes the order and set of columns in the source listing, so any
        // other keys in these maps are left out.
        csv.escribir(
                root.resolve("03_FUENTES/listado_fuentes.csv"),
                fuentesSesion,
                Arrays.asList(
                        "nro_fuente_sesion",
                        "id_fuente",
                        "id_sesion",
                        "tipo_fuente",
                        "nombre_fuente",
                        "ruta_original",
                        "hash_sha256",
                        "fecha_hora_registro",
                        "cantidad_registros_importados",
                        "hash_dataset_antes",
                        "hash_dataset_despues"
                )
        );

        // Lot ids are gathered first, so a single pass can route each source. A lot goes to the
        // summary list and its direct children go to the inventory list; other sources go to
        // neither.
        Set<String> idsLotes = new HashSet<>();
        for (LinkedHashMap<String, String> fuente : fuentesSesion) {
            if ("INVENTARIO_LOTE_IMPORTACION".equals(fuente.get("tipo_fuente"))) {
                idsLotes.add(fuente.get("id_fuente"));
            }
        }
        List<LinkedHashMap<String, String>> inventarioLotes = new ArrayList<>();
        List<LinkedHashMap<String, String>> resumenLotes = new ArrayList<>();
        for (LinkedHashMap<String, String> fuente : fuentesSesion) {
            String id = fuente.get("id_fuente");
            if (idsLotes.contains(id)) {
                resumenLotes.add(fuente);
            } else if (idsLotes.contains(fuente.get("id_fuente_padre"))) {
                inventarioLotes.add(fuente);
            }
        }
        // Inventory rows get derived columns from the key=value text in datos_tecnicos, and a
        // missing key becomes an empty cell. These puts change only the copies in fuentesSesion,
        // after listado_fuentes.csv was already written.
        for (LinkedHashMap<String, String> fila : inventarioLotes) {
            String d = fila.get("datos_tecnicos");
            fila.put("modulo_solicitado", campoInventarioLote15DE(d, "modulo_solicitado"));
            fila.put("identidad_documental_sha256", campoInventarioLote15DE(d, "identidad_documental"));
            fila.put("fecha_hora_decision", campoInventarioLote15DE(d, "fecha_hora_ultimo_estado"));
            fila.put("decision", campoInventarioLote15DE(d, "decision"));
            fila.put("motivo_y_resultado", fila.get("resultado_procesamiento"));
        }
        // Summary columns use the same key=value reader on resultado_procesamiento. For a text
        // containing incorporados=2, archivos_importados becomes 2.
        for (LinkedHashMap<String, String> fila : resumenLotes) {
            String d = fila.get("resultado_procesamiento");
            fila.put("archivos_importados", campoInventarioLote15DE(d, "incorporados"));
            fila.put("archivos_omitidos", campoInventarioLote15DE(d, "omitidos"));
            fila.put("archivos_cancelados", campoInventarioLote15DE(d, "cancelados"));
            fila.put("archivos_error", campoInventarioLote15DE(d, "errores"));
            fila.put("archivos_sin_confirmacion", campoInventarioLote15DE(d, "sin_confirmacion_individual"));
            fila.put("registros_confirmados_archivos", campoInventarioLote15DE(d, "registros_confirmados_archivos"));
            fila.put("registros_reportados_carpetas", campoInventarioLote15DE(d, "registros_reportados_por_carpetas"));
        }
        // verificarInventarios15DEEnPaquete later requires both files, with hash_sha256 and
        // decision in this header and hash_conjunto_sha256 in the summary header, so those names
        // must not be dropped from these lists.
        csv.escribir(
                root.resolve("03_FUENTES/inventario_lotes_importacion.csv"),
                inventarioLotes,
                Arrays.asList(
                        "id_fuente_padre", "id_operacion", "id_fuente", "nombre_fuente",
                        "ruta_original", "ruta_relativa", "tamano_bytes", "fecha_modificacion",
                        "hash_sha256", "tipo_fuente", "estado_procesamiento",
                        "resultado_procesamiento", "cantidad_registros_importados",
                        "modulo_solicitado", "identidad_documental_sha256",
                        "fecha_hora_decision", "decision", "motivo_y_resultado",
                        "datos_tecnicos"
                )
        );
        csv.escribir(
                root.resolve("03_FUENTES/resumen_lotes_importacion.csv"),
                resumenLotes,
                Arrays.asList(
                        "id_fuente", "id_operacion", "id_sesion", "nombre_fuente",
                        "hash_conjunto_sha256", "cantidad_archivos_encontrados",
                        "cantidad_archivos_procesados", "cantidad_archivos_ignorados",
                        "cantidad_archivos_error", "archivos_importados", "archivos_omitidos",
                        "archivos_cancelados", "archivos_sin_confirmacion",
                        "registros_confirmados_archivos", "registros_reportados_carpetas",
                        "resultado_procesamiento", "hash_dataset_antes", "hash_dataset_despues"
                )
        );
        // From here on, CSVs written without a column list leave the choice of columns to the CSV
        // generator.
        csv.escribir(
                root.resolve("06_TRAZABILIDAD/operaciones_forenses.csv"),
                operacionesSesion
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/instancias_ejecucion_beldelor.csv"),
                datos.getInstanciasEjecucion()
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/cadena_operaciones.csv"),
                cadena
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/modificaciones_forenses.csv"),
                datos.getModificaciones()
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/validaciones_forenses.csv"),
                validacionesResumen
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/validaciones_detalle.csv"),
                validacionesDetalle
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/exportaciones_forenses.csv"),
                exportacionesResumen
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/exportaciones_detalle.csv"),
                exportacionesDetalle
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/capturas_mapa.csv"),
                datos.getCapturasMapa()
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/grabaciones_mapa.csv"),
                datos.getGrabacionesMapa()
        );

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/incidentes_integridad.csv"),
                incidentesSesion
        );

        // Rows of the referential-integrity result are matched to export ordinals by
        // id_exportacion. A row whose id matches no export gets an empty ordinal.
        csv.escribir(
                root.resolve("06_TRAZABILIDAD/integridad_resultados_analiticos.csv"),
                agregarOrdinalExportacionSesion(
                        datos.getIntegridadResultadosAnaliticos(),
                        datos.getExportaciones()
                ),
                Arrays.asList(
                        "nro_exportacion_sesion",
                        "id_exportacion",
                        "id_analisis",
                        "estado_analisis_exportado",
                        "hash_universo_analizado",
                        "cantidad_registros_universo",
                        "origen_universo",
                        "fuentes_otras",
                        "hash_configuracion_analitica",
                        "resultado_integridad_referencial",
                        "detalle"
                )
        );

        // The enriched dataset is a lazy view: rows are copied and extended only as the writer
        // reads them, so no second full list is built here.
        List<LinkedHashMap<String, String>> datasetEnriquecido =
                enriquecerDatasetParaEntrega(datos.getDatasetFinal());

        // The dataset CSV is optional. The dataset workbook in generarXlsxConsulta reads this file
        // under the same flag.
        if (solicitud.isIncluirDatasetFinal()) {
            csv.escribir(
                    root.resolve("07_DATASET/dataset_final.csv"),
                    datasetEnriquecido
            );
        }

        // crearEstructura always creates the subscriber folder, but its CSVs are written only when
        // a final subscriber snapshot was loaded.
        if (datos.tieneSnapshotAbonadosFinal()) {
            Path carpetaAbonados = root
                    .resolve("07_DATASET/ABONADOS");

            csv.escribir(
                    carpetaAbonados.resolve("abonados.csv"),
                    datos.getAbonadosFinal()
            );

            csv.escribir(
                    carpetaAbonados.resolve("abonado_aliases.csv"),
                    datos.getAliasesAbonadosFinal()
            );

            csv.escribir(
                    carpetaAbonados.resolve("evento_abonado.csv"),
                    datos.getRelacionesEventoAbonadoFinal()
            );

            csv.escribir(
                    carpetaAbonados.resolve("importacion_abonado.csv"),
                    datos.getVinculosImportacionAbonadoFinal()
            );

            // The closing summary is written as a single-row table built from the summary object's
            // fields.
            List<LinkedHashMap<String, String>> resumenAbonados =
                    new ArrayList<>();
            LinkedHashMap<String, String> resumen =
                    new LinkedHashMap<>();
            resumen.put(
                    "id_sesion",
                    String.valueOf(
                            datos.getResumenAbonadosFinal().getIdSesion()
                    )
            );
            resumen.put(
                    "fecha_hora_snapshot",
                    datos.getResumenAbonadosFinal()
                            .getFechaHoraSnapshot()
            );
            resumen.put(
                    "cantidad_abonados",
                    String.valueOf(
                            datos.getResumenAbonadosFinal()
                                    .getCantidadAbonados()
                    )
            );
            resumen.put(
                    "cantidad_aliases",
                    String.valueOf(
                            datos.getResumenAbonadosFinal()
                                    .getCantidadAliases()
                    )
            );
            resumen.put(
                    "cantidad_relaciones",
                    String.valueOf(
                            datos.getResumenAbonadosFinal()
                                    .getCantidadRelaciones()
                    )
            );
            resumen.put(
                    "cantidad_vinculos_importacion",
                    String.valueOf(
                            datos.getResumenAbonadosFinal()
                                    .getCantidadVinculosImportacion()
                    )
            );
            resumen.put(
                    "hash_abonados_sha256",
                    datos.getResumenAbonadosFinal()
                            .getHashAbonadosSha256()
            );
            resumenAbonados.add(resumen);

            csv.escribir(
                    carpetaAbonados.resolve("resumen_snapshot_abonados.csv"),
                    resumenAbonados
            );
        }

        // The configuration becomes at most one row. With no configuration the list stays empty
        // and is still passed to the writer.
        List<LinkedHashMap<String, String>> config =
                new ArrayList<>();

        LinkedHashMap<String, String> c =
                new LinkedHashMap<>();

        if (datos.getConfiguracion() != null) {
            c.put(
                    "id_configuracion",
                    String.valueOf(
                            datos.getConfiguracion().getIdConfiguracion()
                    )
            );
            c.put(
                    "id_sesion",
                    String.valueOf(
                            datos.getConfiguracion().getIdSesion()
                    )
            );
            c.put(
                    "fecha_hora_registro",
                    datos.getConfiguracion().getFechaHoraRegistro()
            );
            c.put(
                    "apertura_por_defecto",
                    String.valueOf(
                            datos.getConfiguracion().getAperturaPorDefecto()
                    )
            );
            c.put(
                    "radio_en_kilometros",
                    String.valueOf(
                            datos.getConfiguracion().isRadioEnKilometros()
                    )
            );
            c.put(
                    "agrupacion",
                    datos.getConfiguracion().construirAgrupacion()
            );
            c.put(
                    "estructura_kmz",
                    datos.getConfiguracion().getEstructuraKMZ()
            );
            c.put(
                    "nivel_detalle_poligono",
                    datos.getConfiguracion().getNivelDetallePoligono()
            );
            c.put(
                    "color_dinamico",
                    String.valueOf(
                            datos.getConfiguracion().isColorDinamico()
                    )
            );
            c.put(
                    "modo_color_kmz",
                    datos.getConfiguracion().getModoColorKMZ()
            );
            c.put(
                    "color_fijo",
                    datos.getConfiguracion().getColorFijo()
            );
            c.put(
                    "opacidad_poligono",
                    String.valueOf(
                            datos.getConfiguracion().getOpacidadPoligono()
                    )
            );
            c.put(
                    "incluir_leyenda_abonados",
                    String.valueOf(
                            datos.getConfiguracion().isIncluirLeyendaAbonados()
                    )
            );
            c.put(
                    "etiqueta_mostrar_orden",
                    String.valueOf(
                            datos.getConfiguracion().isEtiquetaMostrarOrden()
                    )
            );
            c.put(
                    "etiqueta_mostrar_abonado",
                    String.valueOf(
                            datos.getConfiguracion().isEtiquetaMostrarAbonado()
                    )
            );
            c.put(
                    "etiqueta_mostrar_celda",
                    String.valueOf(
                            datos.getConfiguracion().isEtiquetaMostrarCelda()
                    )
            );
            c.put(
                    "etiqueta_mostrar_fecha_hora",
                    String.valueOf(
                            datos.getConfiguracion().isEtiquetaMostrarFechaHora()
                    )
            );
            c.put(
                    "incluir_extended_data",
                    String.valueOf(
                            datos.getConfiguracion().isIncluirExtendedData()
                    )
            );
            c.put(
                    "modo_operacion",
                    datos.getConfiguracion().getModoOperacion()
            );
            c.put(
                    "hash_configuracion_sha256",
                    datos.getConfiguracion().getHashConfiguracionSha256()
            );
            // These three values are fixed labels written into every configuration row, not read
            // from the configuration object.
            c.put("politica_normalizacion", "BELDELOR_NORMALIZACION_EVENTOS_V2");
            c.put("criterio_azimut_faltante", "SE_CONSERVA_VACIO_SIN_ASIGNAR_0_GRADOS");
            c.put("criterio_apertura_faltante", "SE_CONSERVA_EL_DATO;_LA_REPRESENTACION_PUEDE_USAR_VALOR_TECNICO_POR_DEFECTO");
            config.add(c);
        }

        csv.escribir(
                root.resolve("06_TRAZABILIDAD/configuracion_forense.csv"),
                config
        );
    }

    /**
     * Builds the XLSX views from the raw lists, without the ordinal columns the CSVs carry, using
     * the same summary, detail and chain helpers.
     */
    private void generarXlsxConsulta(
            Path root,
            DatosPaqueteForense datos,
            SolicitudGeneracionPaqueteForense solicitud,
            Consumer<String> progreso
    ) {
        List<LinkedHashMap<String, String>> cadena =
                crearCadenaOperaciones(datos.getOperaciones());

        List<LinkedHashMap<String, String>> validacionesResumen =
                crearResumenSinCampoGrande(
                        datos.getValidaciones(),
                        "detalle",
                        "cantidad_lineas_detalle"
                );
        List<LinkedHashMap<String, String>> validacionesDetalle =
                crearDetallePorLineas(
                        datos.getValidaciones(),
                        "id_validacion",
                        "detalle",
                        "detalle"
                );

        List<LinkedHashMap<String, String>> exportacionesResumen =
                crearResumenSinCampoGrande(
                        datos.getExportaciones(),
                        "observaciones",
                        "cantidad_lineas_detalle"
                );
        List<LinkedHashMap<String, String>> exportacionesDetalle =
                crearDetallePorLineas(
                        datos.getExportaciones(),
                        "id_exportacion",
                        "observaciones",
                        "observacion"
                );

        xlsx.generarTrazabilidad(
                root.resolve("06_TRAZABILIDAD/Trazabilidad_Forense.xlsx"),
                datos,
                cadena,
                validacionesResumen,
                validacionesDetalle,
                exportacionesResumen,
                exportacionesDetalle
        );

        // Reads the dataset CSV from staging instead of the in-memory rows, so generarExtractos
        // must have run first with the same flag.
        if (solicitud.isIncluirDatasetFinal()) {
            xlsx.generarDatasetDesdeCsv(
                    root.resolve("07_DATASET/Dataset_Final.xlsx"),
                    root.resolve("07_DATASET/dataset_final.csv"),
                    datos,
                    progreso
            );
        }
    }

    /**
     * Only validations with a report path are copied; a blank path is skipped, unlike exports.
     * Each file's stored hash is checked before and after copying. Copies are numbered in copy
     * order, so the third copied report starts with 003_.
     */
    private void copiarRevisiones(
            Path root,
            DatosPaqueteForense datos,
            SolicitudGeneracionPaqueteForense solicitud,
            ResultadoGeneracionPaqueteForense resultado
    ) {
        if (!solicitud.isIncluirRevisiones()) {
            return;
        }

        int n = 0;

        for (LinkedHashMap<String, String> fila : datos.getValidaciones()) {
            String ruta = valor(fila, "ruta_reporte");
            String hash = valor(fila, "hash_reporte_sha256");

            if (ruta.isEmpty()) {
                continue;
            }

            Path origen = Path.of(ruta);
            verificarArchivoControlado(
                    origen,
                    hash,
                    "reporte de validación"
            );

            String nombre = String.format(
                    "%03d_%s",
                    ++n,
                    limpiarNombre(origen.getFileName().toString())
            );

            copiarVerificado(
                    origen,
                    root.resolve("04_REVISIONES")
                            .resolve(nombre),
                    hash
            );
        }
    }

    /**
     * Only exports whose incluida_en_paquete is exactly "1" are copied, and such a row without a
     * controlled-copy path stops the package. The file name keeps a short extension through
     * limpiarNombreArchivoExportacion.
     */
    private void copiarExportaciones(
            Path root,
            DatosPaqueteForense datos,
            SolicitudGeneracionPaqueteForense solicitud,
            ResultadoGeneracionPaqueteForense resultado
    ) {
        if (!solicitud.isIncluirExportaciones()) {
            return;
        }

        int n = 0;

        for (LinkedHashMap<String, String> fila : datos.getExportaciones()) {
            if (!"1".equals(valor(fila, "incluida_en_paquete"))) {
                continue;
            }

            String ruta = valor(fila, "ruta_copia_controlada");
            String hash = valor(fila, "hash_copia_controlada_sha256");

            if (ruta.isEmpty()) {
                throw new IllegalStateException(
                        "Una exportación marcada para el paquete no posee copia controlada."
                );
            }

            Path origen = Path.of(ruta);
            verificarArchivoControlado(
                    origen,
                    hash,
                    "exportación controlada"
            );

            String nombre = String.format(
                    "%03d_%s",
                    ++n,
                    limpiarNombreArchivoExportacion(origen.getFileName().toString())
            );

            Path destino = root.resolve(
                    "05_EXPORTACIONES"
            ).resolve(nombre);

            copiarVerificado(origen, destino, hash);
            // The relative path is written back into the loaded export row with forward slashes,
            // so later CSVs and the PDF point into the zip whatever the platform separator.
            fila.put(
                    "ruta_relativa_paquete",
                    root.relativize(destino)
                            .toString()
                            .replace('\\', '/')
            );
        }
    }

    /**
     * Every map capture and recording is copied, and a row without a path fails. Each target
     * folder has its own counter starting at 001.
     */
    private void copiarArtefactosMapa(
            Path root,
            DatosPaqueteForense datos
    ) {
        int n = 0;
        for (LinkedHashMap<String, String> fila : datos.getCapturasMapa()) {
            String ruta = valor(fila, "archivo");
            String hash = valor(fila, "sha256");

            if (ruta.isEmpty()) {
                throw new IllegalStateException(
                        "Una captura forense del Mapa no posee ruta de archivo."
                );
            }

            Path origen = Path.of(ruta);
            verificarArchivoControlado(
                    origen,
                    hash,
                    "captura forense del Mapa"
            );

            String nombre = String.format(
                    "%03d_%s",
                    ++n,
                    limpiarNombre(origen.getFileName().toString())
            );
            Path destino = root.resolve(
                    "09_MAPA/CAPTURAS"
            ).resolve(nombre);

            copiarVerificado(origen, destino, hash);
            fila.put(
                    "ruta_relativa_paquete",
                    root.relativize(destino).toString().replace('\\', '/')
            );
        }

        // The counter restarts, so recordings are numbered independently of captures.
        n = 0;
        for (LinkedHashMap<String, String> fila : datos.getGrabacionesMapa()) {
            String ruta = valor(fila, "archivo");
            String hash = valor(fila, "sha256");

            if (ruta.isEmpty()) {
                throw new IllegalStateException(
                        "Una grabación forense del Mapa no posee ruta de archivo."
                );
            }

            Path origen = Path.of(ruta);
            verificarArchivoControlado(
                    origen,
                    hash,
                    "grabación forense del Mapa"
            );

            String nombre = String.format(
                    "%03d_%s",
                    ++n,
                    limpiarNombre(origen.getFileName().toString())
            );
            Path destino = root.resolve(
                    "09_MAPA/GRABACIONES"
            ).resolve(nombre);

            copiarVerificado(origen, destino, hash);
            fila.put(
                    "ruta_relativa_paquete",
                    root.relativize(destino).toString().replace('\\', '/')
            );
        }
    }

    /**
     * Adds comparison columns in place to export, capture and recording rows, all measured against
     * the session's final dataset hash and count. This runs before any CSV or the PDF reads those
     * rows.
     */
    private void prepararMetadatosDerivadosPaquete(
            DatosPaqueteForense datos
    ) {
        String hashFinal = datos.getSesion().getHashDatasetFinal();
        String cantidadFinal = String.valueOf(
                datos.getSesion().getCantidadRegistrosFinal() == null
                        ? 0
                        : datos.getSesion().getCantidadRegistrosFinal().intValue()
        );

        for (LinkedHashMap<String, String> fila
                : datos.getExportaciones()) {
            fila.put("cantidad_registros_dataset_final", cantidadFinal);

            String idAnalisis = valor(fila, "id_analisis");
            String estadoAnalitico = valor(
                    fila,
                    "estado_integridad_analitica"
            );

            // Rows tied to an analysis are judged by their analytic state rather than by dataset
            // hash. VIGENTE with a universe hash counts as matching, OBSOLETO as obsolete, and
            // anything else as not verifiable. Rows without an analysis fall back to the plain
            // hash comparison.
            if (!idAnalisis.isEmpty()) {
                if ("VIGENTE".equalsIgnoreCase(estadoAnalitico)
                        && !valor(fila, "hash_universo_analizado")
                                .isEmpty()) {
                    fila.put(
                            "estado_respecto_dataset_final",
                            "COINCIDE_CON_UNIVERSO_ANALIZADO"
                    );
                } else if ("OBSOLETO".equalsIgnoreCase(estadoAnalitico)) {
                    fila.put(
                            "estado_respecto_dataset_final",
                            "ANALISIS_OBSOLETO"
                    );
                } else {
                    fila.put(
                            "estado_respecto_dataset_final",
                            "UNIVERSO_NO_VERIFICABLE"
                    );
                }
            } else {
                fila.put(
                        "estado_respecto_dataset_final",
                        compararHashConFinal(
                                valor(fila, "hash_dataset"),
                                hashFinal
                        )
                );
            }
        }

        for (LinkedHashMap<String, String> fila
                : datos.getCapturasMapa()) {
            fila.put("cantidad_registros_dataset_final", cantidadFinal);
            fila.put(
                    "estado_respecto_dataset_final",
                    compararHashConFinal(valor(fila, "hash_dataset"), hashFinal)
            );
        }

        for (LinkedHashMap<String, String> fila
                : datos.getGrabacionesMapa()) {
            fila.put("cantidad_registros_dataset_final", cantidadFinal);
            fila.put(
                    "estado_dataset_inicio_respecto_final",
                    compararHashConFinal(
                            valor(fila, "hash_dataset_inicio"),
                            hashFinal
                    )
            );
            fila.put(
                    "estado_dataset_fin_respecto_final",
                    compararHashConFinal(
                            valor(fila, "hash_dataset_fin"),
                            hashFinal
                    )
            );

            // Compares the dataset hash at the start and end of a recording. Both present and
            // equal gives NO, both present and different gives SI, and either missing gives the
            // not-determinable label.
            String inicio = valor(fila, "hash_dataset_inicio");
            String fin = valor(fila, "hash_dataset_fin");
            String cambioDuranteGrabacion;
            if (inicio.isEmpty() || fin.isEmpty()) {
                cambioDuranteGrabacion = "NO_DETERMINABLE_VERSION_ANTERIOR";
            } else {
                cambioDuranteGrabacion =
                        inicio.equalsIgnoreCase(fin) ? "NO" : "SI";
            }
            fila.put(
                    "dataset_cambio_durante_grabacion",
                    cambioDuranteGrabacion
            );
        }
    }

    /**
     * Trims both values. An empty row hash is reported as not recorded, even when the final hash
     * is also empty. Otherwise, equal hashes (case ignored) mean the row matches the final
     * dataset, and any other value means it was made on an earlier state.
     */
    private String compararHashConFinal(
            String hash,
            String hashFinal
    ) {
        String h = hash == null ? "" : hash.trim();
        String hf = hashFinal == null ? "" : hashFinal.trim();

        if (h.isEmpty()) {
            return "NO_REGISTRADO_EN_VERSION_DE_ORIGEN";
        }

        return h.equalsIgnoreCase(hf)
                ? "COINCIDE_CON_DATASET_FINAL"
                : "GENERADO_SOBRE_ESTADO_ANTERIOR";
    }

    /**
     * Reads a value from text made of semicolon-separated key=value parts; each part is trimmed
     * and the first match wins. For "incorporados=2; omitidos=1" and campo omitidos it returns 1,
     * while a key such as omitidos_x does not match, because the prefix includes the equals sign.
     * A null input or a missing key gives an empty string.
     */
    private String campoInventarioLote15DE(String metadatos, String campo) {
        if (metadatos == null || campo == null) {
            return "";
        }
        for (String parte : metadatos.split(";")) {
            String limpio = parte.trim();
            String prefijo = campo + "=";
            if (limpio.startsWith(prefijo)) {
                return limpio.substring(prefijo.length()).trim();
            }
        }
        return "";
    }

    /**
     * Returns new maps, so removing the four cause fields never touches the loaded rows. A null
     * row becomes an empty map, and a null list gives an empty list.
     */
    private List<LinkedHashMap<String, String>> fuentesParaEntrega(
            List<LinkedHashMap<String, String>> fuentes
    ) {
        List<LinkedHashMap<String, String>> out =
                new ArrayList<>();
        if (fuentes == null) {
            return out;
        }

        for (LinkedHashMap<String, String> fila : fuentes) {
            LinkedHashMap<String, String> copia =
                    fila == null
                            ? new LinkedHashMap<>()
                            : new LinkedHashMap<>(fila);

            copia.remove("causa_sesion");
            copia.remove("causa_declarada_fuente");
            copia.remove("validacion_causa");
            copia.remove("motivo_excepcion_causa");
            out.add(copia);
        }
        return out;
    }

    /**
     * The ordinal is put in before the original fields, so it is the first column. If the original
     * already has a key with the same name, its value replaces the ordinal while the position
     * stays first. Null rows still get an ordinal.
     */
    private List<LinkedHashMap<String, String>> agregarOrdinalSesion(
            List<LinkedHashMap<String, String>> filas,
            String nombreCampo
    ) {
        List<LinkedHashMap<String, String>> salida =
                new ArrayList<>();
        if (filas == null) {
            return salida;
        }

        int ordinal = 0;
        for (LinkedHashMap<String, String> original : filas) {
            LinkedHashMap<String, String> copia =
                    new LinkedHashMap<>();
            copia.put(nombreCampo, String.valueOf(++ordinal));
            if (original != null) {
                copia.putAll(original);
            }
            salida.add(copia);
        }
        return salida;
    }

    /**
     * Ordinals follow the order of the export list, starting at 1. A repeated id keeps the later
     * ordinal, and a null export row maps under the empty id.
     */
    private List<LinkedHashMap<String, String>>
            agregarOrdinalExportacionSesion(
                    List<LinkedHashMap<String, String>> filasIntegridad,
                    List<LinkedHashMap<String, String>> exportaciones
            ) {
        List<LinkedHashMap<String, String>> salida =
                new ArrayList<>();
        Map<String, String> ordinalPorId =
                new LinkedHashMap<>();

        if (exportaciones != null) {
            int ordinal = 0;
            for (LinkedHashMap<String, String> ex : exportaciones) {
                ordinal++;
                ordinalPorId.put(
                        valor(ex, "id_exportacion"),
                        String.valueOf(ordinal)
                );
            }
        }

        if (filasIntegridad == null) {
            return salida;
        }

        for (LinkedHashMap<String, String> original
                : filasIntegridad) {
            LinkedHashMap<String, String> copia =
                    new LinkedHashMap<>();
            String id = valor(original, "id_exportacion");

            copia.put(
                    "nro_exportacion_sesion",
                    ordinalPorId.getOrDefault(id, "")
            );

            if (original != null) {
                copia.putAll(original);
            }
            salida.add(copia);
        }

        return salida;
    }

    /**
     * Each row's hash_anterior is compared, case ignored, with the previous row's hash_resultante;
     * the first row is compared with a fixed initial value. A mismatch is marked NO_COINCIDE and
     * the walk continues, so every broken link shows in the table. For rows A then B, B is OK only
     * if its hash_anterior equals A's hash_resultante.
     */
    private List<LinkedHashMap<String, String>> crearCadenaOperaciones(
            List<LinkedHashMap<String, String>> operaciones
    ) {
        List<LinkedHashMap<String, String>> salida =
                new ArrayList<>();

        String anteriorEsperado =
                "0000000000000000000000000000000000000000000000000000000000000000";
        int secuencia = 0;

        if (operaciones == null) {
            return salida;
        }

        for (LinkedHashMap<String, String> op : operaciones) {
            LinkedHashMap<String, String> fila =
                    new LinkedHashMap<>();

            String hashAnterior =
                    valor(op, "hash_anterior");
            String hashResultante =
                    valor(op, "hash_resultante");
            secuencia++;

            fila.put("secuencia", String.valueOf(secuencia));
            fila.put("id_operacion", valor(op, "id_operacion"));
            fila.put("fecha_hora", valor(op, "fecha_hora"));
            fila.put("tipo_operacion", valor(op, "tipo_operacion"));
            fila.put("hash_anterior", hashAnterior);
            fila.put("hash_operacion", valor(op, "hash_operacion"));
            fila.put("hash_resultante", hashResultante);
            fila.put(
                    "enlace_con_operacion_anterior",
                    anteriorEsperado.equalsIgnoreCase(hashAnterior)
                            ? "OK"
                            : "NO_COINCIDE"
            );

            salida.add(fila);
            // The expected value moves to this row's own result even after a mismatch, so one bad
            // link marks only the row where it occurs.
            anteriorEsperado = hashResultante;
        }

        return salida;
    }

    /**
     * Copies every field except the large one, then appends the number of its non-blank lines. The
     * count is read from the original row, so it is correct even though the copy no longer holds
     * the field.
     */
    private List<LinkedHashMap<String, String>>
            crearResumenSinCampoGrande(
                    List<LinkedHashMap<String, String>> filas,
                    String campoGrande,
                    String campoCantidadLineas
            ) {
        List<LinkedHashMap<String, String>> salida =
                new ArrayList<>();

        if (filas == null) {
            return salida;
        }

        for (LinkedHashMap<String, String> original : filas) {
            LinkedHashMap<String, String> copia =
                    new LinkedHashMap<>();

            if (original != null) {
                for (Map.Entry<String, String> e
                        : original.entrySet()) {
                    if (!campoGrande.equals(e.getKey())) {
                        copia.put(e.getKey(), e.getValue());
                    }
                }
            }

            copia.put(
                    campoCantidadLineas,
                    String.valueOf(
                            contarLineasUtiles(
                                    valor(original, campoGrande)
                            )
                    )
            );

            salida.add(copia);
        }

        return salida;
    }

    /**
     * Turns CRLF and lone CR into LF, then emits one row per non-blank trimmed line, carrying the
     * row's id and a 1-based sequence. Rows whose text is blank produce nothing, and blank lines
     * do not advance the sequence.
     */
    private List<LinkedHashMap<String, String>>
            crearDetallePorLineas(
                    List<LinkedHashMap<String, String>> filas,
                    String campoId,
                    String campoTexto,
                    String nombreCampoDetalle
            ) {
        List<LinkedHashMap<String, String>> salida =
                new ArrayList<>();

        if (filas == null) {
            return salida;
        }

        for (LinkedHashMap<String, String> fila : filas) {
            String texto =
                    valor(fila, campoTexto)
                            .replace("\r\n", "\n")
                            .replace('\r', '\n');

            if (texto.trim().isEmpty()) {
                continue;
            }

            int secuencia = 0;
            for (String linea : texto.split("\n", -1)) {
                String detalle =
                        linea == null
                                ? ""
                                : linea.trim();

                if (detalle.isEmpty()) {
                    continue;
                }

                LinkedHashMap<String, String> item =
                        new LinkedHashMap<>();
                item.put(
                        campoId,
                        valor(fila, campoId)
                );
                item.put(
                        "secuencia_detalle",
                        String.valueOf(++secuencia)
                );
                item.put(
                        nombreCampoDetalle,
                        detalle
                );
                salida.add(item);
            }
        }

        return salida;
    }

    /**
     * Uses the same trimming and line splitting as crearDetallePorLineas, so the summary count
     * equals the number of detail rows for that record. For "a\r\n\r\nb" both give 2.
     */
    private int contarLineasUtiles(String texto) {
        if (texto == null || texto.trim().isEmpty()) {
            return 0;
        }

        int total = 0;
        String normalizado =
                texto.replace("\r\n", "\n")
                        .replace('\r', '\n');

        for (String linea
                : normalizado.split("\n", -1)) {
            if (linea != null
                    && !linea.trim().isEmpty()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Returns a read-only list view over the dataset. Each get builds a fresh copy, so the
     * underlying rows are never changed and edits to a returned map are not kept. The time zone is
     * fixed when the view is created.
     */
    private List<LinkedHashMap<String, String>> enriquecerDatasetParaEntrega(
            List<LinkedHashMap<String, String>> dataset
    ) {
        if (dataset == null) {
            return Collections.emptyList();
        }

        ZoneId zona = ZoneId.systemDefault();

        return new AbstractList<LinkedHashMap<String, String>>() {
            @Override
            public int size() {
                return dataset.size();
            }

            @Override
            public LinkedHashMap<String, String> get(int indice) {
                LinkedHashMap<String, String> original = dataset.get(indice);
                LinkedHashMap<String, String> fila = new LinkedHashMap<>();

                if (original != null) {
                    fila.putAll(original);
                }

                // Los campos de empresa y causa/expediente no se incluyen en
                // el dataset entregado.
                fila.keySet().removeIf(clave -> {
                    if (clave == null) return false;
                    String k = clave.trim();
                    return "empresa".equalsIgnoreCase(k)
                            || "expediente".equalsIgnoreCase(k)
                            || "causa".equalsIgnoreCase(k)
                            || "causa_expediente".equalsIgnoreCase(k);
                });

                // For GPRS or data rows the fin field holds something other than an end time, so
                // fin_iso_8601 stays empty and naturaleza_campo_fin tells the two cases apart. The
                // zone id is written on every row so the ISO offsets can be read correctly.
                String modo = valor(original, "modo_operacion");
                boolean gprs = esModoGprs(modo, valor(original, "destino"));

                fila.put("inicio_iso_8601",
                        convertirFechaIso(valor(original, "inicio"), zona));
                fila.put("fin_iso_8601",
                        gprs ? "" : convertirFechaIso(valor(original, "fin"), zona));
                fila.put("naturaleza_campo_fin",
                        gprs ? "DURACION_O_VALOR_DE_DATOS" : "FECHA_HORA_FIN");
                fila.put("zona_horaria_referencia", zona.getId());
                return fila;
            }
        };
    }

    /**
     * Blank input, a null parse result or any exception gives an empty string, so one bad date
     * never stops the package. The parsed local time takes the offset the given zone has at that
     * moment.
     */
    private String convertirFechaIso(String valorFecha, ZoneId zona) {
        String valor = valorFecha == null ? "" : valorFecha.trim();
        if (valor.isEmpty()) {
            return "";
        }
        try {
            LocalDateTime fecha = NormalizadorFechaHora.intentarParsear(valor);
            if (fecha == null) return "";
            return fecha.atZone(zona)
                    .toOffsetDateTime()
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Case and surrounding spaces are ignored. A destination that merely contains GPRS or DATOS
     * also counts, so a destino of "salida gprs" returns true.
     */
    private boolean esModoGprs(String modo, String destino) {
        String m = modo == null ? "" : modo.trim().toUpperCase(Locale.ROOT);
        String d = destino == null ? "" : destino.trim().toUpperCase(Locale.ROOT);
        return "GPRS".equals(m) || "DATOS".equals(m)
                || "GPRS".equals(d) || "DATOS".equals(d)
                || d.contains("GPRS") || d.contains("DATOS");
    }

    /**
     * Fails when the path is missing or is not a regular file, and when the expected hash is null,
     * blank or differs from the computed one (case ignored). A file with no recorded hash
     * therefore never passes.
     */
    private void verificarArchivoControlado(
            Path archivo,
            String hashEsperado,
            String tipo
    ) {
        if (!Files.exists(archivo) || !Files.isRegularFile(archivo)) {
            throw new IllegalStateException(
                    "No se encontró el "
                            + tipo
                            + ": "
                            + archivo
            );
        }

        String obtenido =
                integridad.calcularHashArchivo(archivo);

        if (hashEsperado == null
                || hashEsperado.trim().isEmpty()
                || !obtenido.equalsIgnoreCase(hashEsperado.trim())) {
            throw new IllegalStateException(
                    "El SHA-256 del "
                            + tipo
                            + " no coincide: "
                            + archivo
            );
        }
    }

    /**
     * Creates the destination folder, copies over any existing file, then re-hashes the copy. An
     * IOException is wrapped in a RuntimeException, which generar's generic catch still records.
     */
    private void copiarVerificado(
            Path origen,
            Path destino,
            String hashEsperado
    ) {
        try {
            Files.createDirectories(destino.getParent());
            Files.copy(
                    origen,
                    destino,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException e) {
            throw new RuntimeException(
                    "No se pudo copiar un archivo controlado al paquete.",
                    e
            );
        }

        String hashDestino =
                integridad.calcularHashArchivo(destino);

        if (!hashDestino.equalsIgnoreCase(hashEsperado)) {
            throw new IllegalStateException(
                    "La copia interna del paquete no conserva el SHA-256 esperado."
            );
        }
    }

    /**
     * Creates the fixed folder tree, including the subscriber and map folders, whether or not they
     * will receive files. Later writes such as the diagnostics text files and the marker files
     * assume these folders exist.
     */
    private void crearEstructura(Path root) throws IOException {
        Files.createDirectories(
                root.resolve("01_INFORME")
        );
        Files.createDirectories(
                root.resolve("02_MANIFIESTO")
        );
        Files.createDirectories(
                root.resolve("03_FUENTES")
        );
        Files.createDirectories(
                root.resolve("04_REVISIONES")
        );
        Files.createDirectories(
                root.resolve("05_EXPORTACIONES")
        );
        Files.createDirectories(
                root.resolve("06_TRAZABILIDAD")
        );
        Files.createDirectories(
                root.resolve("07_DATASET")
        );
        Files.createDirectories(
                root.resolve("07_DATASET/ABONADOS")
        );
        Files.createDirectories(
                root.resolve("08_EMISION")
        );
        Files.createDirectories(
                root.resolve("09_MAPA/CAPTURAS")
        );
        Files.createDirectories(
                root.resolve("09_MAPA/GRABACIONES")
        );
    }

    /**
     * The text embeds the report and session UUIDs, the cause number as stored, and the
     * provisional emission time and zone. Because it is written before the manifests, it is itself
     * listed and hashed.
     */
    private void escribirLeeme(
            Path destino,
            DatosPaqueteForense datos,
            ReporteForenseEmitido reporte
    ) throws IOException {
        String texto =
                "BELDELOR - PAQUETE DE INTEGRIDAD Y TRAZABILIDAD\n\n"
                        + "Este paquete documenta una sesión de trabajo y conserva elementos que permiten "
                        + "reconstruir y verificar qué información fue incorporada, qué operaciones registró "
                        + "BELDELOR, qué revisiones se realizaron, qué archivos se generaron y cuál fue el estado final del dataset.\n\n"
                        + "UUID del reporte: " + reporte.getUuidReporte() + "\n"
                        + "UUID de la sesión: " + datos.getSesion().getUuidSesion() + "\n"
                        + "UUID de la Base de Datos Local: " + GestorBasesLocales.uuidDeSesion(datos.getSesion().getUuidSesion()) + "\n"
                        + "Causa / expediente: " + datos.getSesion().getNumeroCausaExpediente() + "\n"
                        + "Fecha de emisión: " + reporte.getFechaHoraEmision() + "\n"
                        + "Zona horaria de referencia al emitir: " + ZoneId.systemDefault().getId() + "\n\n"
                        + "POR DONDE EMPEZAR\n"
                        + "1. Lea 00_GUIA_DE_LECTURA.txt para una orientación breve.\n"
                        + "2. Abra 01_INFORME/Informe_Forense_BELDELOR.pdf. El informe es la pieza principal y explica el proceso en lenguaje técnico pero accesible.\n"
                        + "3. Utilice los CSV/XLSX y manifiestos para comprobar o ampliar lo afirmado en el informe.\n\n"
                        + "CONTENIDO\n"
                        + "01_INFORME: informe principal y autosuficiente de la sesión.\n"
                        + "02_MANIFIESTO: inventario de archivos internos, tamaño y SHA-256.\n"
                        + "03_FUENTES: inventario de fuentes y elementos de entrada registrados, con estado de procesamiento y sus huellas. El inventario distingue elementos procesados, auxiliares e ignorados. Los originales no se copian automáticamente dentro del paquete; permanecen preservados externamente y pueden contrastarse mediante los SHA-256 registrados.\n"
                        + "04_REVISIONES: reportes de revisión y validación preservados.\n"
                        + "05_EXPORTACIONES: copias controladas de exportaciones incluidas.\n"
                        + "06_TRAZABILIDAD: CSV canónicos y XLSX de consulta sobre operaciones, instancias de ejecución de BELDELOR, cadena criptográfica, modificaciones, validaciones, exportaciones, mapa e incidentes.\n"
                        + "07_DATASET: snapshot final. Dataset_Final.xlsx se incluye como copia de consulta; dataset_final.csv conserva el extracto estructurado. Para GENERAL, cada G:id_evento conserva además la procedencia documental directa (id_importacion, fila/registro de origen, archivo, SHA-256, tipo y fecha de importación) tomada del snapshot de cierre.\n"
                        + "08_EMISION: identificación técnica de la emisión.\n"
                        + "09_MAPA: capturas y grabaciones generadas durante la sesión.\n"
                        + "HASHES_SHA256.txt: SHA-256 de los archivos contenidos. No incluye su propio hash.\n\n"
                        + "CSV Y XLSX\n"
                        + "Los CSV se conservan como formato estructurado canónico por su simplicidad e interoperabilidad. "
                        + "Los XLSX son copias complementarias de consulta humana. Cuando un texto excede el límite técnico "
                        + "de una celda de Excel, el XLSX remite al CSV correspondiente.\n\n"
                        + "VERIFICACION DEL ZIP\n"
                        + "El SHA-256 del ZIP completo se calcula después de construirlo y se entrega en un archivo externo .sha256. "
                        + "Debe calcularse el SHA-256 del ZIP recibido y compararse con ese valor. El hash del ZIP no puede incorporarse "
                        + "dentro del propio ZIP sin producir una referencia circular.\n\n"
                        + "METADATOS DEL CONTENEDOR ZIP\n"
                        + "BELDELOR normaliza la marca temporal de las entradas ZIP para obtener un empaquetado determinístico. "
                        + "Las fechas relevantes de la sesión, operaciones y archivos son las registradas expresamente en el informe, "
                        + "los manifiestos y los extractos de trazabilidad.\n\n"
                        + "ALCANCE\n"
                        + "La coincidencia de hashes permite detectar alteraciones posteriores. No certifica por sí misma la veracidad "
                        + "material de datos aportados por terceros ni sustituye la cadena de custodia institucional, la firma digital, "
                        + "el peritaje o las reglas procesales aplicables.\n";

        Files.writeString(destino, texto, StandardCharsets.UTF_8);
    }

    /**
     * Static orientation text plus identifiers. The file names it mentions must match the paths
     * this class writes.
     */
    private void escribirGuiaLectura(
            Path destino,
            DatosPaqueteForense datos,
            ReporteForenseEmitido reporte
    ) throws IOException {
        String texto =
                "BELDELOR - GUIA DE LECTURA DEL PAQUETE FORENSE\n"
                        + "================================================\n\n"
                        + "OBJETIVO\n"
                        + "Esta guía permite orientarse dentro del paquete sin requerir conocimientos especializados de informática forense.\n\n"
                        + "DOCUMENTO PRINCIPAL\n"
                        + "01_INFORME/Informe_Forense_BELDELOR.pdf\n"
                        + "El PDF explica qué se hizo, con qué información, qué controles se aplicaron, qué hizo automáticamente BELDELOR, "
                        + "qué quedó sujeto a revisión del operador y cómo verificar la integridad del paquete.\n\n"
                        + "RELACION ENTRE INFORME Y REGISTROS TECNICOS\n"
                        + "El informe explica. Los demás archivos respaldan y permiten comprobar sus afirmaciones. Ejemplos:\n"
                        + "- Fuentes declaradas -> 03_FUENTES/listado_fuentes.csv\n"
                        + "- Operaciones registradas -> 06_TRAZABILIDAD/operaciones_forenses.csv\n"
                        + "- Ejecuciones/reinicios de BELDELOR -> 06_TRAZABILIDAD/instancias_ejecucion_beldelor.csv\n"
                        + "- Encadenamiento -> 06_TRAZABILIDAD/cadena_operaciones.csv\n"
                        + "- Cambios de valores -> 06_TRAZABILIDAD/modificaciones_forenses.csv\n"
                        + "- Validaciones -> validaciones_forenses.csv + validaciones_detalle.csv\n"
                        + "- Exportaciones -> exportaciones_forenses.csv + exportaciones_detalle.csv\n"
                        + "- Estado final -> 07_DATASET/dataset_final.csv\n"
                        + "- Integridad de archivos -> 02_MANIFIESTO y HASHES_SHA256.txt\n\n"
                        + "IDENTIFICACION\n"
                        + "UUID reporte: " + reporte.getUuidReporte() + "\n"
                        + "UUID sesión: " + datos.getSesion().getUuidSesion() + "\n"
                        + "UUID base vinculada: " + GestorBasesLocales.uuidDeSesion(datos.getSesion().getUuidSesion()) + "\n"
                        + "Causa / expediente: " + datos.getSesion().getNumeroCausaExpediente() + "\n"
                        + "IMPORTANTE\n"
                        + "Una representación cartográfica de cobertura es una construcción técnica a partir de coordenadas y parámetros de celda. "
                        + "No constituye una medición directa de cobertura ni determina por sí sola la posición exacta de un dispositivo.\n";

        Files.writeString(destino, texto, StandardCharsets.UTF_8);
    }


    /**
     * Fixed text describing column names. It takes no data, so it must be edited by hand whenever
     * column names change.
     */
    private void escribirDiccionarioCampos(Path destino) throws IOException {
        String texto =
                "BELDELOR - DICCIONARIO DE CAMPOS FORENSES\n"
                        + "=========================================\n\n"
                        + "id_sesion: identificador interno de la sesión forense.\n"
                        + "uuid_sesion: identificador universal de la sesión.\n"
                        + "id_operacion: identificador secuencial de una operación registrada.\n"
                        + "hash_anterior: hash resultante de la operación precedente.\n"
                        + "hash_operacion: SHA-256 del contenido canónico de una operación.\n"
                        + "hash_resultante: hash que encadena la operación con la anterior.\n"
                        + "hash_dataset_antes / despues: huellas lógicas del dataset antes y después de la operación.\n"
                        + "hash_dataset: huella lógica del dataset asociado a una exportación o captura, cuando la versión de origen la registró.\n"
                        + "estado_respecto_dataset_final: estado de correspondencia documentado; en productos analíticos no basta la igualdad del hash del dataset y debe verificarse además el universo del análisis.\n"
                        + "id_analisis / hash_universo_analizado / hash_configuracion_analitica: vinculan un producto analítico con el resultado y universo que realmente lo originaron.\n"
                        + "hash_sha256 / sha256: SHA-256 calculado sobre el contenido exacto del archivo indicado.\n"
                        + "hash_configuracion_forense: SHA-256 del snapshot de configuración utilizado durante la sesión.\n"
                        + "incluida_en_paquete: indicador técnico reservado para señalar si una copia del archivo de entrada fue incorporada al paquete. En la configuración actual, los originales se preservan externamente y este valor permanece en 0.\n"
                        + "ruta_relativa_paquete: ubicación efectiva del archivo dentro del ZIP.\n"
                        + "inicio_iso_8601 / fin_iso_8601: representación temporal adicional normalizada con desplazamiento UTC, destinada a reducir ambigüedades.\n"
                        + "naturaleza_campo_fin: diferencia una fecha/hora final de un campo de duración/valor de datos en registros GPRS.\n"
                        + "id_evento_original: identidad persistente G:id_evento preservada en el snapshot de cierre.\n"
                        + "id_importacion_original / fila_origen_importacion: vínculo directo del evento GENERAL con la importación y fila/registro de origen, sin depender de evento_abonado.\n"
                        + "nombre_archivo_origen / hash_archivo_origen: archivo original y SHA-256 registrados para la importación que originó el evento GENERAL.\n"
                        + "tipo_fuente_origen / fecha_importacion_origen: metadatos de clasificación y fecha de la importación original del evento GENERAL.\n"
                        + "cantidad_lineas_detalle: número de observaciones separadas que se encuentran en el CSV de detalle correspondiente.\n\n"
                        + "NOTA\n"
                        + "Este diccionario describe los campos transversales más relevantes. Los nombres de dominio "
                        + "(celda, abonado, azimut, radio, etc.) mantienen su significado funcional habitual dentro de BELDELOR.\n";

        Files.writeString(destino, texto, StandardCharsets.UTF_8);
    }

    /**
     * The only computed value is the total number of loaded source rows, counting lots and their
     * children alike.
     */
    private void escribirNotaFuentes(
            Path destino,
            DatosPaqueteForense datos
    ) throws IOException {
        int total = datos.getFuentes().size();
        String texto =
                "BELDELOR - ARCHIVOS ORIGINALES DE ENTRADA REGISTRADOS\n"
                        + "=====================================================\n\n"
                        + "En esta documentación se denomina fuente inventariada a cada archivo original "
                        + "de entrada, conjunto de archivos, elemento auxiliar o elemento detectado "
                        + "dentro de una estructura proporcionada a BELDELOR. El estado de procesamiento "
                        + "permite identificar cuáles aportaron datos, cuáles fueron auxiliares y "
                        + "cuáles fueron ignorados.\n\n"
                        + "Registros de archivos o conjuntos inventariados: " + total + "\n"
                        + "Archivos originales copiados dentro del paquete: No\n\n"
                        + "Los lotes documentados con 15DE poseen resumen_lotes_importacion.csv e "
                        + "inventario_lotes_importacion.csv, con cada archivo identificado, incluidos "
                        + "OMITIDO, CANCELADO y ERROR; PENDIENTE indica que el resultado individual "
                        + "de un archivo contenido no fue demostrado.\n\n"
                        + "listado_fuentes.csv conserva, según el tipo de entrada, su nombre, ruta de origen, "
                        + "tamaño, fecha de modificación, SHA-256 o hash lógico de conjunto, mecanismo de procesamiento, "
                        + "adaptador utilizado y relación con el estado del dataset antes y después de la incorporación.\n\n"
                        + "Los archivos originales de entrada no se copian automáticamente dentro de este "
                        + "ZIP. Permanecen preservados por el operador o la institución en su ubicación o "
                        + "medio de custodia correspondiente. La huella SHA-256 de archivo o de conjunto "
                        + "permite contrastar posteriormente el elemento preservado con el que fue "
                        + "inventariado por BELDELOR durante la sesión.\n\n"
                        + "Los archivos originales de entrada no deben confundirse con las exportaciones, "
                        + "capturas, grabaciones, reportes de revisión u otros archivos producidos por "
                        + "BELDELOR, que sí pueden formar parte del paquete forense.\n";

        Files.writeString(destino, texto, StandardCharsets.UTF_8);
    }

    /**
     * Writes key=value lines. The PDF hash must already be set in the record, which generar
     * ensures by writing this file after hashing the PDF. The subscriber hash line is empty when
     * there is no subscriber snapshot.
     */
    private void escribirIdentificacionEmision(
            Path destino,
            DatosPaqueteForense datos,
            ReporteForenseEmitido r
    ) throws IOException {
        String texto =
                "VERSION=BELDELOR_EMISION_V3\n"
                        + "UUID_REPORTE=" + r.getUuidReporte() + "\n"
                        + "UUID_SESION=" + datos.getSesion().getUuidSesion() + "\n"
                        + "ID_SESION=" + datos.getSesion().getIdSesion() + "\n"
                        + "FECHA_EMISION=" + r.getFechaHoraEmision() + "\n"
                        + "ZONA_HORARIA=" + ZoneId.systemDefault().getId() + "\n"
                        + "HASH_DATASET_FINAL=" + datos.getSesion().getHashDatasetFinal() + "\n"
                        + "HASH_ABONADOS_FINAL="
                        + (datos.tieneSnapshotAbonadosFinal()
                        ? datos.getResumenAbonadosFinal().getHashAbonadosSha256()
                        : "") + "\n"
                        + "HASH_OPERACIONES_FINAL=" + datos.getSesion().getHashOperaciones() + "\n"
                        + "HASH_INFORME_PDF=" + r.getHashInformePdfSha256() + "\n";

        Files.writeString(destino, texto, StandardCharsets.UTF_8);
    }

    /**
     * Revisions are checked by listing the folder, because validation rows without a report path
     * copy nothing. Captures and recordings are checked through their data lists, since each such
     * row was either copied or had already stopped the package.
     */
    private void escribirMarcadoresEstructuraVacia(
            Path root,
            DatosPaqueteForense datos
    ) throws IOException {
        Path revisiones = root.resolve("04_REVISIONES");
        // Files.list is closed by the try-with-resources. Any entry at all in the folder prevents
        // the marker from being written.
        try (Stream<Path> st = Files.list(revisiones)) {
            if (!st.findAny().isPresent()) {
                Files.writeString(
                        revisiones.resolve("SIN_REGISTROS.txt"),
                        "Estado: 0 registros. No se incorporaron revisiones a esta sesión.\n",
                        StandardCharsets.UTF_8
                );
            }
        }

        Path capturas = root.resolve("09_MAPA/CAPTURAS");
        if (datos.getCapturasMapa().isEmpty()) {
            Files.writeString(
                    capturas.resolve("SIN_CAPTURAS.txt"),
                    "Estado: 0 registros. No se generaron capturas del Mapa.\n",
                    StandardCharsets.UTF_8
            );
        }

        Path grabaciones = root.resolve("09_MAPA/GRABACIONES");
        if (datos.getGrabacionesMapa().isEmpty()) {
            Files.writeString(
                    grabaciones.resolve("SIN_GRABACIONES.txt"),
                    "Estado: 0 registros. No se generaron grabaciones del Mapa.\n",
                    StandardCharsets.UTF_8
            );
        }
    }

    /**
     * Controlled copies live under the user's home in BELDELOR/Soporte/Forense/<uuid de sesión>.
     */
    private Path obtenerCarpetaSesion(SesionModoForense s) {
        return Path.of(
                System.getProperty("user.home"),
                "BELDELOR",
                "Soporte",
                "Forense",
                s.getUuidSesion()
        );
    }

    /**
     * The suffix check is case-insensitive and runs on the absolute path. "informe" becomes
     * informe.zip in the current directory, while "Informe.ZIP" is kept as is.
     */
    private Path asegurarExtensionZip(Path archivo) {
        String ruta = archivo.toAbsolutePath().toString();
        return ruta.toLowerCase().endsWith(".zip")
                ? Path.of(ruta)
                : Path.of(ruta + ".zip");
    }

    /**
     * A null row, a missing key and a null value all become an empty string, and values are
     * trimmed, so callers test isEmpty instead of null.
     */
    private String valor(
            LinkedHashMap<String, String> fila,
            String clave
    ) {
        if (fila == null) {
            return "";
        }

        String v = fila.get(clave);
        return v == null ? "" : v.trim();
    }

    /**
     * Blank input becomes SIN_IDENTIFICAR. Each run of characters other than letters, digits, dot,
     * underscore and hyphen becomes one underscore, repeated underscores collapse, and the result
     * is cut to 80 characters. For example, "acta 3 (copia).pdf" becomes "acta_3_copia_.pdf".
     */
    private String limpiarNombre(String valor) {
        String v = valor == null ? "" : valor.trim();

        if (v.isEmpty()) {
            v = "SIN_IDENTIFICAR";
        }

        v = v.replaceAll("[^A-Za-z0-9._-]+", "_");

        while (v.contains("__")) {
            v = v.replace("__", "_");
        }

        return v.length() > 80
                ? v.substring(0, 80)
                : v;
    }

    /**
     * Unlike limpiarNombre, dots are removed from the base, and only a final extension of 1 to 11
     * letters or digits is kept. A name whose only dot is its first character keeps no extension.
     * The base is cut so the whole name stays within 76 characters; for example, "mapa
     * final.v2.kmz" becomes "mapa_final_v2.kmz".
     */
    private String limpiarNombreArchivoExportacion(String valor) {
        String original = valor == null ? "" : valor.trim();

        if (original.isEmpty()) {
            return "SIN_IDENTIFICAR";
        }

        String extension = "";
        String base = original;
        int punto = original.lastIndexOf('.');

        if (punto > 0 && punto < original.length() - 1) {
            String candidata = original.substring(punto);
            if (candidata.length() <= 12
                    && candidata.matches("\\.[A-Za-z0-9]+")) {
                extension = candidata;
                base = original.substring(0, punto);
            }
        }

        base = base.replaceAll("[^A-Za-z0-9_-]+", "_");

        while (base.contains("__")) {
            base = base.replace("__", "_");
        }

        if (base.isEmpty()) {
            base = "SIN_IDENTIFICAR";
        }

        int maximo = Math.max(1, 76 - extension.length());
        if (base.length() > maximo) {
            base = base.substring(0, maximo);
        }

        return base + extension;
    }

    /**
     * The stamp comes from the record's stored start time, so the zip name stays the same across
     * attempts on a record that keeps that start time. Only a missing or unparseable start time
     * falls back to the current time.
     */
    private String obtenerMarcaArchivoEstable(ReporteForenseEmitido registro) {
        if (registro != null
                && registro.getFechaHoraInicioGeneracion() != null
                && !registro.getFechaHoraInicioGeneracion().trim().isEmpty()) {
            try {
                return FECHA_ARCHIVO.format(
                        LocalDateTime.parse(
                                registro.getFechaHoraInicioGeneracion().trim(),
                                FECHA_HORA
                        )
                );
            } catch (Exception ignored) {
                // Si la fecha registrada no se puede interpretar se usa la hora actual.
            }
        }

        return FECHA_ARCHIVO.format(LocalDateTime.now());
    }

    /**
     * Local wall-clock time in the stored pattern, with no zone information; the zone is written
     * separately in the package texts.
     */
    private String ahora() {
        return LocalDateTime.now().format(FECHA_HORA);
    }

    /**
     * Returns the trimmed message, or the simple class name when the message is null or blank, so
     * error details are never empty. An IOException with a blank message gives IOException.
     */
    private String detalleExcepcion(Exception e) {
        if (e == null) {
            return "Error no identificado.";
        }

        String m = e.getMessage();

        return m != null && !m.trim().isEmpty()
                ? m.trim()
                : e.getClass().getSimpleName();
    }

    /**
     * Applies the same rule to any Throwable. It is used for linkage errors, which are not
     * Exceptions.
     */
    private String detalleThrowable(Throwable error) {
        if (error == null) {
            return "Error no identificado.";
        }

        String mensaje = error.getMessage();

        return mensaje != null && !mensaje.trim().isEmpty()
                ? mensaje.trim()
                : error.getClass().getSimpleName();
    }

    /**
     * Sorting the walked paths in reverse order puts every descendant before its parent folder, so
     * files are deleted before the folders that hold them. Deletion errors are ignored, so cleanup
     * never replaces the failure being reported.
     */
    private void eliminarRecursivo(Path path) {
        if (path == null || !Files.exists(path)) {
            return;
        }

        try (Stream<Path> stream = Files.walk(path)) {
            stream
                    .sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException ignored) {
        }
    }
}
