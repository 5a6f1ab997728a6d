/*
 * Connects the import screen to forensic mode by recording each file or folder source before it is
 * processed and documenting the real outcome afterwards. Preparing verifies the active session's
 * dataset, keeps its record count and hash as a baseline, inventories the sources, checks
 * duplicates and starts atomicity. After the import, folder results are copied onto the child
 * sources, and then one closing call is made: registrarExito, registrarFallo or
 * registrarRechazoSinIncorporacion. The same PreparacionImportacionForense object carries the
 * state through every step. When no session is active, preparation comes back inactive and every
 * later call that takes it does nothing.
 */
package Servicios;

import Mibelio.DetalleProcesamientoArchivo;
import Mibelio.ResultadoImportacionCarpeta;

import Modelo.ConfiguracionFuenteForense;
import Modelo.EstadoFuenteForense;
import Modelo.FuenteForense;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Modelo.SesionModoForense;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Capa de cableado entre la interfaz de importación y el modo forense.
 * Permite registrar las fuentes antes de procesarlas y documentar
 * el resultado real de la importación.
 */
public class ServicioTrazabilidadImportacionForense {

    /**
     * Local date and time to the second, with no zone, used as the start timestamp of a
     * preparation and of its inventoried sources.
     */
    private static final DateTimeFormatter FORMATO_FECHA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final ServicioModoForense servicioModoForense = new ServicioModoForense();
    private final ServicioInventarioForense servicioInventarioForense = new ServicioInventarioForense();

    public boolean haySesionForenseActiva() {
        // Only asks forensic mode for a session and does not verify the dataset, unlike the
        // prepare methods.
        return obtenerSesionForenseActiva() != null;
    }

    public SesionModoForense obtenerSesionForenseActiva() {
        return servicioModoForense.obtenerSesionActiva();
    }

    public String obtenerCausaSesionActiva() {
        SesionModoForense sesion = obtenerSesionForenseActiva();
        // Returns an empty string rather than null when there is no session, and trims the case
        // number.
        return sesion == null ? "" : safe(sesion.getNumeroCausaExpediente());
    }

    public PreparacionImportacionForense prepararArchivo(File archivo, ConfiguracionFuenteForense configuracion) {
        // Convenience overload with no dataset progress observer and no cancellation check.
        return prepararArchivo(archivo, configuracion, null, null);
    }

    /**
     * Prepara una fuente individual verificando el dataset de la sesión activa.
     */
    public PreparacionImportacionForense prepararArchivo(File archivo,
                                                         ConfiguracionFuenteForense configuracion,
                                                         BiConsumer<Integer, Integer> observadorDataset,
                                                         BooleanSupplier cancelacion) {
        // The observer and cancellation supplier are passed only to the dataset verification. A
        // null or inactive state yields an inactive preparation, so callers must check isActiva
        // before using the result.
        ServicioModoForense.EstadoDatasetVerificado estado =
                servicioModoForense.verificarYObtenerEstadoDatasetSesionActiva(observadorDataset, cancelacion);

        if (estado == null || !estado.isActivo()) {
            return preparacionInactiva();
        }

        SesionModoForense sesion = estado.getSesion();
        String fechaHora = ahora();
        // The count and hash from this verification are the baseline before the import. They are
        // stored on both the source and the preparation.
        int cantidadAntes = estado.getCantidadRegistros();
        String hashAntes = estado.getHashDataset();

        FuenteForense fuente = servicioInventarioForense.crearFuenteArchivo(
                sesion,
                archivo,
                configuracion,
                fechaHora,
                cantidadAntes,
                hashAntes
        );

        PreparacionImportacionForense preparacion = new PreparacionImportacionForense();
        preparacion.setActiva(true);
        preparacion.setSesion(sesion);
        preparacion.setFuentePrincipal(fuente);
        preparacion.setHashDatasetAntes(hashAntes);
        preparacion.setCantidadRegistrosAntes(cantidadAntes);
        preparacion.setFechaHoraInicio(fechaHora);

        // A null configuration means atomicity is off.
        preparacion.setAtomicidadGeneral(configuracion != null && configuracion.isAtomicidadGeneral());
        // Verificar duplicidad ANTES de iniciar la atomicidad.
        new ServicioDuplicidadImportacionForense().verificarPreparacion(preparacion);
        // If either call above throws, the preparation is never returned, and the caller gets the
        // exception instead.
        ServicioAtomicidadImportacionForense.iniciar(preparacion);

        return preparacion;
    }

    /**
     * Prepara e inventaria una carpeta completa.
     */
    public PreparacionImportacionForense prepararCarpeta(File carpeta, ConfiguracionFuenteForense configuracion) {
        // Uses the verification overload without an observer or cancellation, so a folder
        // preparation cannot report dataset progress or be cancelled here.
        ServicioModoForense.EstadoDatasetVerificado estado =
                servicioModoForense.verificarYObtenerEstadoDatasetSesionActiva();

        if (estado == null || !estado.isActivo()) {
            return preparacionInactiva();
        }

        SesionModoForense sesion = estado.getSesion();
        String fechaHora = ahora();
        int cantidadAntes = estado.getCantidadRegistros();
        String hashAntes = estado.getHashDataset();

        // The inventory yields one principal source for the folder and a child source per file.
        // The children are later matched to importer details by relative path.
        ServicioInventarioForense.InventarioCarpeta inventario = servicioInventarioForense.crearFuenteCarpeta(
                sesion,
                carpeta,
                configuracion,
                fechaHora,
                cantidadAntes,
                hashAntes
        );

        PreparacionImportacionForense preparacion = new PreparacionImportacionForense();
        preparacion.setActiva(true);
        preparacion.setSesion(sesion);
        preparacion.setFuentePrincipal(inventario.getFuentePrincipal());
        preparacion.setFuentesHijas(inventario.getFuentesHijas());
        preparacion.setHashDatasetAntes(hashAntes);
        preparacion.setCantidadRegistrosAntes(cantidadAntes);
        preparacion.setFechaHoraInicio(fechaHora);

        preparacion.setAtomicidadGeneral(configuracion != null && configuracion.isAtomicidadGeneral());
        // Verificar duplicidad ANTES de iniciar la atomicidad.
        new ServicioDuplicidadImportacionForense().verificarCarpeta(preparacion);
        ServicioAtomicidadImportacionForense.iniciar(preparacion);

        return preparacion;
    }

    /**
     * Actualiza las fuentes hijas con el resultado real archivo por archivo del importador.
     */
    public void aplicarResultadoCarpeta(PreparacionImportacionForense preparacion,
                                        ResultadoImportacionCarpeta resultadoCarpeta) {
        // An inactive preparation or a null result is ignored, and the children keep whatever
        // state they had.
        if (preparacion == null || !preparacion.isActiva() || resultadoCarpeta == null) {
            return;
        }

        List<DetalleProcesamientoArchivo> detalles = resultadoCarpeta.getDetallesArchivos();
        if (detalles == null || detalles.isEmpty()) {
            return;
        }

        // First pass: each importer detail updates the child with the same normalized relative
        // path. Null details and details with no matching child are skipped.
        for (DetalleProcesamientoArchivo detalle : detalles) {
            if (detalle == null) {
                continue;
            }

            FuenteForense hija = buscarHija(preparacion.getFuentesHijas(), detalle.getRutaRelativa());
            if (hija == null) {
                continue;
            }
            // A child already marked RECHAZADO must be reported as rejected again. Any other
            // importer state throws IllegalStateException, and children updated earlier in this
            // loop keep their new values.
            if (hija.getEstadoProcesamiento() == EstadoFuenteForense.RECHAZADO
                    && !"RECHAZADO".equalsIgnoreCase(detalle.getEstado())) {
                throw new IllegalStateException(
                        "Barrera 15DK: se intentó procesar un archivo previamente rechazado: "
                                + hija.getRutaRelativa());
            }

            // Text already recorded on a rejected child is kept, and the importer's text is
            // appended. For example, "A" and "B" become "A; B".
            String constanciaPrevia = hija.getEstadoProcesamiento() == EstadoFuenteForense.RECHAZADO
                    ? hija.getResultadoProcesamiento() : "";
            hija.setTipoFuente(detalle.getFormatoDetectado());
            // A null importer state maps to PENDIENTE, so that child falls through to the second
            // pass below. An unrecognized state maps to ERROR.
            hija.setEstadoProcesamiento(convertirEstado(detalle.getEstado()));
            hija.setResultadoProcesamiento(constanciaPrevia.isEmpty()
                    ? detalle.getDetalle()
                    : constanciaPrevia + "; " + detalle.getDetalle());
            // The count is overwritten, not added. With duplicate details for one path, the last
            // one wins.
            hija.setCantidadRegistrosImportados(detalle.getRegistrosGenerados());
        }

        // Second pass: children still PENDIENTE were not settled by the importer. Their trimmed,
        // lower-cased name decides the outcome: "datoscausa.txt" and "datos.txt" become auxiliary
        // metadata, and every other name becomes IGNORADO.
        for (FuenteForense hija : preparacion.getFuentesHijas()) {
            if (hija == null || hija.getEstadoProcesamiento() != EstadoFuenteForense.PENDIENTE) {
                continue;
            }

            String nombre = safe(hija.getNombreFuente()).toLowerCase(Locale.ROOT);
            if (nombre.equals("datoscausa.txt") || nombre.equals("datos.txt")) {
                hija.setTipoFuente("METADATOS_ESTRUCTURA");
                hija.setEstadoProcesamiento(EstadoFuenteForense.PROCESADO_AUXILIAR);
                hija.setResultadoProcesamiento("Archivo auxiliar de metadatos; no genera eventos.");
            } else {
                hija.setEstadoProcesamiento(EstadoFuenteForense.IGNORADO);
                hija.setResultadoProcesamiento(
                        "Archivo inventariado pero no utilizado por el importador seleccionado."
                );
            }
        }
    }

    public RegistroOperacionImportacionForense registrarExito(PreparacionImportacionForense preparacion,
                                                              ResultadoImportacionForense resultado) {
        // Overload without an operational import id, which is passed on as null.
        return registrarExito(preparacion, resultado, null);
    }

    public RegistroOperacionImportacionForense registrarExito(PreparacionImportacionForense preparacion,
                                                              ResultadoImportacionForense resultado,
                                                              Long idImportacionOperativa) {
        if (preparacion == null || !preparacion.isActiva()) {
            return null;
        }

        // A null result is replaced by a fresh one, and a PENDIENTE state is promoted to PROCESADO
        // before sealing.
        ResultadoImportacionForense r = resultado == null
                ? new ResultadoImportacionForense()
                : resultado;

        if (r.getEstado() == EstadoFuenteForense.PENDIENTE) {
            r.setEstado(EstadoFuenteForense.PROCESADO);
        }

        // Order matters: the final seal is prepared, then the forensic record is written, then
        // atomicity is confirmed with the imported record count. A RuntimeException at any of
        // these steps reverts and verifies the dataset, then rethrows the original exception. If
        // the revert itself throws, that exception propagates instead.
        try {
            ServicioAtomicidadImportacionForense.prepararSelloFinal(preparacion, idImportacionOperativa);
            RegistroOperacionImportacionForense registro =
                    servicioModoForense.registrarImportacionForense(
                            preparacion,
                            r,
                            idImportacionOperativa
                    );
            ServicioAtomicidadImportacionForense.confirmar(
                    preparacion,
                    r.getCantidadRegistrosImportados()
            );
            return registro;
        } catch (RuntimeException ex) {
            ServicioAtomicidadImportacionForense.revertirYVerificar(
                    preparacion,
                    "Falló el sellado forense final de la importación: " + safe(ex.getMessage())
            );
            throw ex;
        }
    }

    /**
     * Cierre documental de una carpeta rechazada completamente por duplicidad.
     */
    public RegistroOperacionImportacionForense registrarRechazoSinIncorporacion(
            PreparacionImportacionForense preparacion,
            ResultadoImportacionForense resultado) {
        if (preparacion == null || !preparacion.isActiva()) {
            return null;
        }
        // The result is validated before anything is reverted, so an invalid rejection throws
        // without touching atomicity.
        validarRechazoSinIncorporacion(preparacion, resultado);
        // The dataset is reverted and verified first, so the documentary record is written over an
        // unchanged dataset.
        ServicioAtomicidadImportacionForense.revertirYVerificar(
                preparacion,
                "15DL: cierre documental de carpeta duplicada sin incorporación a GENERAL.");
        try {
            RegistroOperacionImportacionForense registro =
                    servicioModoForense.registrarImportacionForense(preparacion, resultado, null);
            // finalizarFallo runs only after the record was written successfully.
            ServicioAtomicidadImportacionForense.finalizarFallo(preparacion);
            return registro;
        } catch (RuntimeException ex) {
            // With general atomicity, a failed record is reported as an atomicity incident before
            // the preparation is abandoned. A failure while reporting or abandoning is attached as
            // suppressed, so the original exception is still the one thrown.
            if (preparacion.isAtomicidadGeneral()) {
                try {
                    servicioModoForense.registrarIncidenteAtomicidadImportacion(
                            preparacion,
                            "El dataset fue verificado sin cambios, pero no pudo registrarse el rechazo documental: "
                                    + safe(ex.getMessage()));
                    ServicioAtomicidadImportacionForense.abandonar(preparacion);
                } catch (RuntimeException incidenteEx) {
                    ex.addSuppressed(incidenteEx);
                }
            } else {
                // Without general atomicity the preparation is just abandoned. An exception here
                // would replace ex.
                ServicioAtomicidadImportacionForense.abandonar(preparacion);
            }
            throw ex;
        }
    }

    /**
     * Static, so it can be called without an instance. The result must be RECHAZADO with mode
     * SIN_CAMBIOS (case-insensitive), zero imported records and at least one rejected file, or
     * IllegalStateException is thrown.
     */
    public static void validarRechazoSinIncorporacion(PreparacionImportacionForense preparacion,
                                                      ResultadoImportacionForense resultado) {
        if (preparacion == null || !preparacion.isActiva() || resultado == null
                || resultado.getEstado() != EstadoFuenteForense.RECHAZADO
                || !"SIN_CAMBIOS".equalsIgnoreCase(resultado.getModoIncorporacion())
                || resultado.getCantidadRegistrosImportados() != 0
                || resultado.getCantidadArchivosRechazados() <= 0) {
            throw new IllegalStateException(
                    "15DL: rechazo documental inválido; se requiere RECHAZADO, SIN_CAMBIOS, "
                            + "cero eventos y al menos un archivo duplicado.");
        }
        boolean hayRechazado = false;
        // Null children are skipped. Other states with zero records, such as IGNORADO or
        // PROCESADO_AUXILIAR, pass. ERROR, CANCELADO and PENDIENTE fail, and so does any positive
        // record count.
        for (FuenteForense hija : preparacion.getFuentesHijas()) {
            if (hija == null) {
                continue;
            }
            if (hija.getEstadoProcesamiento() == EstadoFuenteForense.RECHAZADO) {
                if (hija.getCantidadRegistrosImportados() != 0) {
                    throw new IllegalStateException(
                            "15DL: un archivo rechazado declara registros incorporados.");
                }
                hayRechazado = true;
            } else if (hija.getEstadoProcesamiento() == EstadoFuenteForense.ERROR
                    || hija.getEstadoProcesamiento() == EstadoFuenteForense.CANCELADO
                    || hija.getEstadoProcesamiento() == EstadoFuenteForense.PENDIENTE
                    || hija.getCantidadRegistrosImportados() > 0) {
                throw new IllegalStateException(
                        "15DL: no se puede cerrar como duplicado un lote con archivos fallidos, "
                                + "pendientes, cancelados o incorporados.");
            }
        }
        // An empty or all-null child list gets through the loop but fails here.
        if (!hayRechazado) {
            throw new IllegalStateException("15DL: falta identificar una fuente hija rechazada.");
        }
    }

    public RegistroOperacionImportacionForense registrarFallo(PreparacionImportacionForense preparacion,
                                                              String detalle) {
        // The detail text serves as the revert reason, the result text and an observation.
        if (preparacion == null || !preparacion.isActiva()) {
            return null;
        }

        // Primero se revierte el dataset; sólo después se registra el fallo.
        ServicioAtomicidadImportacionForense.revertirYVerificar(preparacion, detalle);
        // The result states that nothing was incorporated: ERROR, SIN_CAMBIOS and zero records. It
        // matches the dataset that was just reverted.
        ResultadoImportacionForense resultado = new ResultadoImportacionForense();
        resultado.setEstado(EstadoFuenteForense.ERROR);
        resultado.setResultado(detalle);
        resultado.setModoIncorporacion("SIN_CAMBIOS");
        resultado.setCantidadRegistrosImportados(0);
        resultado.agregarObservacion(detalle);

        try {
            RegistroOperacionImportacionForense registro =
                    servicioModoForense.registrarImportacionForense(preparacion, resultado, null);
            ServicioAtomicidadImportacionForense.finalizarFallo(preparacion);
            return registro;
        } catch (RuntimeException ex) {
            // Same recovery as in the rejection close. With general atomicity an incident is
            // logged before abandoning, and secondary failures are kept as suppressed exceptions
            // on ex.
            if (preparacion.isAtomicidadGeneral()) {
                try {
                    servicioModoForense.registrarIncidenteAtomicidadImportacion(
                            preparacion,
                            "El dataset fue revertido, pero no pudo confirmarse el registro forense del fallo: "
                                    + safe(ex.getMessage()));
                    ServicioAtomicidadImportacionForense.abandonar(preparacion);
                } catch (RuntimeException incidenteEx) {
                    ex.addSuppressed(incidenteEx);
                }
            } else {
                ServicioAtomicidadImportacionForense.abandonar(preparacion);
            }
            throw ex;
        }
    }

    public ResultadoImportacionForense construirResultadoCarpeta(ResultadoImportacionCarpeta resultadoCarpeta,
                                                                 String modoIncorporacion,
                                                                 String causaDeclarada,
                                                                 String validacionCausa,
                                                                 String motivoExcepcion,
                                                                 String datosTecnicos) {
        ResultadoImportacionForense resultado = new ResultadoImportacionForense();

        // A null importer result yields only an ERROR state and a message. The mode, counts and
        // cause fields stay unset.
        if (resultadoCarpeta == null) {
            resultado.setEstado(EstadoFuenteForense.ERROR);
            resultado.setResultado("El importador devolvió un resultado nulo.");
            return resultado;
        }

        // A folder counts as partial when any file was omitted or rejected, or when the importer
        // reported errors.
        boolean parcial = resultadoCarpeta.getArchivosOmitidos() > 0
                || resultadoCarpeta.getArchivosRechazados() > 0
                || resultadoCarpeta.tieneErrores();

        // A failed import is RECHAZADO only when rejections are the sole problem. Otherwise it is
        // ERROR. For example, 2 rejected, 0 omitted and no errors gives RECHAZADO, while adding 1
        // omitted gives ERROR. A successful import with 1 omitted file gives PARCIAL.
        resultado.setEstado(!resultadoCarpeta.isExitoso()
                ? (resultadoCarpeta.getArchivosRechazados() > 0
                && resultadoCarpeta.getArchivosOmitidos() == 0
                && !resultadoCarpeta.tieneErrores()
                ? EstadoFuenteForense.RECHAZADO
                : EstadoFuenteForense.ERROR)
                : (parcial ? EstadoFuenteForense.PARCIAL : EstadoFuenteForense.PROCESADO));
        // Appends counts to the importer message, for example "msg | archivos_importados=3;
        // archivos_rechazados=1; archivos_omitidos=0; registros_incorporados=120".
        resultado.setResultado(resultadoCarpeta.getMensaje()
                + " | archivos_importados=" + resultadoCarpeta.getArchivosImportados()
                + "; archivos_rechazados=" + resultadoCarpeta.getArchivosRechazados()
                + "; archivos_omitidos=" + resultadoCarpeta.getArchivosOmitidos()
                + "; registros_incorporados=" + resultadoCarpeta.getCantidadEventos());
        resultado.setModoIncorporacion(modoIncorporacion);
        resultado.setCantidadRegistrosImportados(resultadoCarpeta.getCantidadEventos());
        resultado.setCantidadArchivosProcesados(resultadoCarpeta.getArchivosImportados());
        resultado.setCantidadArchivosRechazados(resultadoCarpeta.getArchivosRechazados());
        resultado.setCantidadArchivosIgnorados(resultadoCarpeta.getArchivosOmitidos());
        resultado.setCausaDeclaradaFuente(causaDeclarada);
        resultado.setValidacionCausa(validacionCausa);
        resultado.setMotivoExcepcionCausa(motivoExcepcion);
        resultado.setDatosTecnicos(datosTecnicos);

        // Each importer error string becomes a separate observation.
        if (resultadoCarpeta.tieneErrores()) {
            for (String error : resultadoCarpeta.getErrores()) {
                resultado.agregarObservacion(error);
            }
        }

        return resultado;
    }

    /**
     * Single-file results are only PROCESADO or ERROR, never PARCIAL or RECHAZADO. The
     * processed-file count is set to 1 even when the import failed.
     */
    public ResultadoImportacionForense construirResultadoArchivo(boolean exitoso,
                                                                 String mensaje,
                                                                 int cantidadRegistros,
                                                                 String modoIncorporacion,
                                                                 String causaDeclarada,
                                                                 String validacionCausa,
                                                                 String motivoExcepcion,
                                                                 String datosTecnicos,
                                                                 List<String> observaciones) {
        ResultadoImportacionForense resultado = new ResultadoImportacionForense();
        resultado.setEstado(exitoso ? EstadoFuenteForense.PROCESADO : EstadoFuenteForense.ERROR);
        resultado.setResultado(mensaje);
        resultado.setModoIncorporacion(modoIncorporacion);
        resultado.setCantidadRegistrosImportados(cantidadRegistros);
        resultado.setCantidadArchivosProcesados(1);
        resultado.setCausaDeclaradaFuente(causaDeclarada);
        resultado.setValidacionCausa(validacionCausa);
        resultado.setMotivoExcepcionCausa(motivoExcepcion);
        resultado.setDatosTecnicos(datosTecnicos);
        // A null observation list becomes an empty list.
        resultado.setObservaciones(observaciones == null ? new ArrayList<>() : observaciones);
        return resultado;
    }

    private PreparacionImportacionForense preparacionInactiva() {
        PreparacionImportacionForense p = new PreparacionImportacionForense();
        p.setActiva(false);
        return p;
    }

    /**
     * Paths are compared after trimming and turning backslashes into forward slashes, ignoring
     * case, so "Sub\A.TXT" matches "sub/a.txt". The first match wins. A null path matches a child
     * whose path is null or blank.
     */
    private FuenteForense buscarHija(List<FuenteForense> hijas, String rutaRelativa) {
        if (hijas == null) {
            return null;
        }

        String buscada = normalizarRuta(rutaRelativa);
        for (FuenteForense hija : hijas) {
            if (hija != null && normalizarRuta(hija.getRutaRelativa()).equalsIgnoreCase(buscada)) {
                return hija;
            }
        }
        return null;
    }

    private EstadoFuenteForense convertirEstado(String estado) {
        if (estado == null) {
            return EstadoFuenteForense.PENDIENTE;
        }

        try {
            // The state is trimmed and upper-cased with Locale.ROOT, so " procesado " resolves to
            // PROCESADO. A name that is not an enum constant falls back to ERROR.
            return EstadoFuenteForense.valueOf(estado.trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return EstadoFuenteForense.ERROR;
        }
    }

    private String normalizarRuta(String ruta) {
        return safe(ruta).replace('\\', '/');
    }

    private String normalizarCausa(String valor) {
        // Trims, upper-cases and collapses runs of whitespace, so "  causa   12 " becomes "CAUSA
        // 12".
        return safe(valor).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private String ahora() {
        // Uses the system default zone's local time, formatted without a zone.
        return LocalDateTime.now().format(FORMATO_FECHA_HORA);
    }

    private String safe(String valor) {
        // Treats null as empty and trims. The callers above rely on it to avoid null checks before
        // comparing or concatenating.
        return valor == null ? "" : valor.trim();
    }
}
