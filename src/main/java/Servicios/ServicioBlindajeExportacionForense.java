/*
 * Keeps an export's output file only if its forensic record is confirmed. prepararSalida asks the
 * traceability service for a preparation and, when that preparation is active and the destination
 * already exists, copies the old file to a backup beside it. It returns a SesionSalida holding the
 * preparation, the absolute destination, the backup path and a closed flag. The caller ends the
 * session with confirmarSalida, cancelarSalida or fallarSalida. Confirmation records the result
 * and drops the backup; a failed or unconfirmed record, a cancellation or a failure instead runs
 * restaurarEstadoAnterior, which deletes the new file and moves the backup back.
 */
package Servicios;

import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Blindaje de salida para exportaciones de información probatoria.
 *
 * <p>Una excepción del exportador queda registrada como fallo en la trazabilidad forense.
 * La cancelación explícita por el usuario antes de completar la salida queda registrada
 * con estado {@code CANCELADA}.</p>
 *
 * <p>Antes de generar la salida se prepara su trazabilidad y, si el destino ya existía, se
 * guarda una copia previa. Sin confirmación del registro forense, BELDELOR elimina el archivo
 * nuevo y restaura el estado previo cuando el destino ya existía. Si no existía, el archivo
 * nuevo se retira para que no quede una salida sin trazabilidad.</p>
 */
public final class ServicioBlindajeExportacionForense {

    /**
     * Prepares and records each export; the constructor guarantees it is not null.
     */
    private final ServicioTrazabilidadExportacionForense trazabilidad;

    public ServicioBlindajeExportacionForense() {
        this(new ServicioTrazabilidadExportacionForense());
    }

    /**
     * Package-private so another traceability service can be supplied; null is refused at once
     * rather than failing later inside a session.
     */
    ServicioBlindajeExportacionForense(ServicioTrazabilidadExportacionForense trazabilidad) {
        if (trazabilidad == null) {
            throw new IllegalArgumentException("El servicio de trazabilidad forense es obligatorio.");
        }
        this.trazabilidad = trazabilidad;
    }

    public SesionSalida prepararSalida(String tipoExportacion,
                                       String formatoArchivo,
                                       String origenExportacion,
                                       File archivoDestino,
                                       int cantidadRegistrosRecibidos,
                                       String detalleContextual) throws IOException {
        if (archivoDestino == null) {
            throw new IllegalArgumentException("El archivo de destino de la exportación es obligatorio.");
        }

        // Negative received counts are clamped to zero before the preparation is built.
        PreparacionExportacionForense preparacion = trazabilidad.prepararExportacion(
                tipoExportacion,
                formatoArchivo,
                origenExportacion,
                archivoDestino,
                Math.max(0, cantidadRegistrosRecibidos),
                null,
                detalleContextual);

        // The destination is stored as an absolute file so that restaurarEstadoAnterior can
        // compare it with an absolute archivoGenerado through File.equals.
        SesionSalida sesion = new SesionSalida(preparacion, archivoDestino.getAbsoluteFile());

        // With tracking inactive, no backup is taken, but the session is still returned so callers
        // follow the same confirm, cancel or fail path.
        if (!sesion.isForenseActiva()) {
            return sesion;
        }

        // A backup exists only when the destination existed; otherwise respaldoPrevio stays null
        // and a restore just deletes the new file.
        if (sesion.destino.exists()) {
            Path padre = sesion.destino.toPath().toAbsolutePath().getParent();
            if (padre == null) {
                throw new IOException("No se pudo determinar la carpeta del archivo a resguardar.");
            }
            Files.createDirectories(padre);

            // The backup sits beside the destination, for example
            // "informe.csv.beldelor-previo-<uuid>.tmp". The random UUID keeps it from clashing with
            // other outputs to the same file.
            String nombre = sesion.destino.getName() + ".beldelor-previo-" + UUID.randomUUID().toString() + ".tmp";
            sesion.respaldoPrevio = padre.resolve(nombre);
            // COPY_ATTRIBUTES lets a restore give back the old file's attributes as well as its
            // bytes. If the copy throws, the IOException leaves this method and no session reaches
            // the caller, although the preparation has already been made.
            Files.copy(
                    sesion.destino.toPath(),
                    sesion.respaldoPrevio,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }

        return sesion;
    }

    /**
     * Checks that a real file was produced, then records it as GENERADA or
     * GENERADA_CON_OBSERVACIONES and returns the record; with tracking inactive it returns null
     * and keeps the file.
     */
    public RegistroExportacionForense confirmarSalida(SesionSalida sesion,
                                                       File archivoGenerado,
                                                       int cantidadExportada,
                                                       int cantidadOmitida,
                                                       String mensaje,
                                                       String observaciones) throws IOException {
        if (sesion == null) {
            throw new IllegalArgumentException("La sesión de salida no puede ser nula.");
        }

        // A null archivoGenerado means the exporter wrote straight to the session's destination.
        File producto = archivoGenerado == null ? sesion.destino : archivoGenerado.getAbsoluteFile();
        // This check runs before the tracking check, so a missing file or a directory is an error
        // even with tracking inactive; the restore runs first so the previous file is back before
        // the exception leaves.
        if (producto == null || !producto.isFile()) {
            restaurarEstadoAnterior(sesion, producto);
            throw new IOException("El exportador no produjo un archivo verificable.");
        }

        if (!sesion.isForenseActiva()) {
            eliminarRespaldo(sesion);
            sesion.cerrada = true;
            return null;
        }

        ResultadoExportacionForense resultado = new ResultadoExportacionForense();
        resultado.setArchivoGenerado(producto);
        resultado.setCantidadRegistrosExportados(Math.max(0, cantidadExportada));
        resultado.setCantidadRegistrosOmitidos(Math.max(0, cantidadOmitida));
        resultado.setMensaje(limpiar(mensaje));
        resultado.setObservaciones(limpiar(observaciones));
        // The state uses the raw count: 3 omitted gives GENERADA_CON_OBSERVACIONES, while 0 or a
        // negative value gives GENERADA.
        resultado.setEstado(cantidadOmitida > 0
                ? EstadoExportacionForense.GENERADA_CON_OBSERVACIONES
                : EstadoExportacionForense.GENERADA);

        try {
            RegistroExportacionForense registro = trazabilidad.registrarResultado(sesion.preparacion, resultado);
            // A record counts as confirmed only when both ids are positive; an idExportacion of 0
            // is handled like a missing record.
            if (registro == null || registro.getIdExportacion() <= 0 || registro.getIdOperacion() <= 0) {
                throw new IllegalStateException(
                        "La salida fue generada, pero no pudo confirmarse su registro en la cadena forense.");
            }
            // The backup is dropped only after confirmation; an IOException from this deletion
            // also lands in the catch below and restores the previous state.
            eliminarRespaldo(sesion);
            sesion.cerrada = true;
            return registro;
        } catch (Exception ex) {
            // IOExceptions pass through unchanged; anything else, including the
            // IllegalStateException above, is wrapped after the restore.
            restaurarEstadoAnterior(sesion, producto);
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(
                    "No pudo confirmarse la trazabilidad forense de la salida. "
                            + "El archivo nuevo no fue conservado fuera de BELDELOR.", ex);
        }
    }

    /**
     * Cancelación explícita confirmada por el usuario. No se trata como excepción técnica:
     * el archivo nuevo se elimina o se restaura, según corresponda, y la trazabilidad
     * registra la cancelación.
     */
    public void cancelarSalida(SesionSalida sesion,
                               File archivoGenerado,
                               String mensaje,
                               String observaciones) {
        // A closed session has already been confirmed or restored, so a second call does nothing.
        if (sesion == null || sesion.cerrada) {
            return;
        }

        if (sesion.isForenseActiva()) {
            try {
                ResultadoExportacionForense resultado = new ResultadoExportacionForense();
                // A cancellation is stored with no file and zero counts.
                resultado.setEstado(EstadoExportacionForense.CANCELADA);
                resultado.setArchivoGenerado(null);
                resultado.setCantidadRegistrosExportados(0);
                resultado.setCantidadRegistrosOmitidos(0);
                resultado.setMensaje(limpiar(mensaje));
                resultado.setObservaciones(limpiar(observaciones));
                trazabilidad.registrarResultado(sesion.preparacion, resultado);
            } catch (Exception ignored) {
                // No debe ocultar la restauración del archivo ni mostrar otro error al usuario.
            }
        }

        try {
            // The restore runs whether or not the cancellation could be recorded.
            restaurarEstadoAnterior(sesion, archivoGenerado == null ? sesion.destino : archivoGenerado.getAbsoluteFile());
        } catch (Exception ignored) {
            // Best effort: no debe tapar un error previo de exportación.
        }
    }

    /**
     * Records the failure with the cause folded into the observations, then restores the previous
     * state; every error is swallowed so the caller's own exception stays the one reported.
     */
    public void fallarSalida(SesionSalida sesion,
                             File archivoGenerado,
                             String mensaje,
                             String observaciones,
                             Throwable causa) {
        if (sesion == null || sesion.cerrada) {
            return;
        }

        if (sesion.isForenseActiva()) {
            try {
                trazabilidad.registrarFallo(
                        sesion.preparacion,
                        limpiar(mensaje),
                        combinarObservaciones(observaciones, causa));
            } catch (Exception ignored) {
                // No debe ocultar el fallo funcional original.
            }
        }
        try {
            restaurarEstadoAnterior(sesion, archivoGenerado == null ? sesion.destino : archivoGenerado.getAbsoluteFile());
        } catch (Exception ignored) {
            // El fallo funcional original es más importante que esta limpieza best-effort.
        }
    }

    /**
     * Deletes the new file, also deletes the destination when the new file was elsewhere, then
     * moves the backup back. For example, with output "x.part" and destination "x.csv", both are
     * deleted and the backup becomes "x.csv". If any step throws, the session stays open and can
     * be restored again.
     */
    private void restaurarEstadoAnterior(SesionSalida sesion, File productoNuevo) throws IOException {
        if (sesion == null || sesion.cerrada) {
            return;
        }

        // With tracking inactive the files are left as they are; only the backup is dropped.
        if (!sesion.isForenseActiva()) {
            eliminarRespaldo(sesion);
            sesion.cerrada = true;
            return;
        }

        File objetivo = sesion.destino;
        if (productoNuevo != null && productoNuevo.exists()) {
            Files.deleteIfExists(productoNuevo.toPath());
        }
        if (objetivo != null
                && productoNuevo != null
                && !objetivo.equals(productoNuevo)
                && objetivo.exists()) {
            Files.deleteIfExists(objetivo.toPath());
        }
        if (sesion.respaldoPrevio != null && Files.exists(sesion.respaldoPrevio)) {
            Path padre = objetivo.toPath().toAbsolutePath().getParent();
            if (padre != null) {
                Files.createDirectories(padre);
            }
            // REPLACE_EXISTING puts the backup back under the destination name; clearing the path
            // stops a later call from moving it twice.
            Files.move(
                    sesion.respaldoPrevio,
                    objetivo.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            sesion.respaldoPrevio = null;
        }
        sesion.cerrada = true;
    }

    /**
     * The path is cleared only after the deletion succeeds, so a failed deletion leaves the backup
     * visible to a restore.
     */
    private void eliminarRespaldo(SesionSalida sesion) throws IOException {
        if (sesion != null && sesion.respaldoPrevio != null) {
            Files.deleteIfExists(sesion.respaldoPrevio);
            sesion.respaldoPrevio = null;
        }
    }

    /**
     * Joins the trimmed observations with the cause's message, or with its class name when the
     * message is blank. For example, " lote 2 " with an IOException without a message gives "lote
     * 2\nDetalle técnico: java.io.IOException".
     */
    private String combinarObservaciones(String observaciones, Throwable causa) {
        String base = limpiar(observaciones);
        String detalle = causa == null ? "" : limpiar(causa.getMessage());
        if (detalle.isEmpty() && causa != null) {
            detalle = causa.getClass().getName();
        }
        if (base.isEmpty()) {
            return detalle;
        }
        if (detalle.isEmpty()) {
            return base;
        }
        return base + "\nDetalle técnico: " + detalle;
    }

    /**
     * Turns null into an empty string and trims everything else; each stored message and
     * observation passes through here.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Created only by the enclosing service, which also changes respaldoPrevio and cerrada as the
     * session moves from preparation to its end.
     */
    public static final class SesionSalida {
        private final PreparacionExportacionForense preparacion;
        private final File destino;
        private Path respaldoPrevio;
        private boolean cerrada;

        private SesionSalida(PreparacionExportacionForense preparacion, File destino) {
            this.preparacion = preparacion;
            this.destino = destino;
            this.respaldoPrevio = null;
            this.cerrada = false;
        }

        /**
         * Tracking counts as active only with a non-null preparation that reports itself active.
         */
        public boolean isForenseActiva() {
            return this.preparacion != null && this.preparacion.isActiva();
        }

        public File getDestino() {
            return this.destino;
        }

        public PreparacionExportacionForense getPreparacion() {
            return this.preparacion;
        }
    }
}
