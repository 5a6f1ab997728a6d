/*
 * Tracks the import status of one source for a monitor view. Its id, file and display name are
 * fixed, while the state, progress, record count, detail and last-change timestamp can change. The
 * mutable fields are volatile, so readers see current values without locking. Every mutator is
 * synchronized, so updates to several fields are not interleaved with each other. Most transitions
 * go through actualizar, which normalizes its input and stamps the time. copiar takes a consistent
 * snapshot under the same lock.
 */
package Modelo;

import java.io.File;
import java.time.ZonedDateTime;

/**
 * Entrada del monitor de importación para una fuente.
 * Las mutaciones son sincronizadas; copiar() entrega una instantánea.
 */
public final class EntradaMonitorImportacion {

    private final long id;
    private final File fuente;
    private final String nombreFuente;

    private volatile String tipo;
    private volatile EstadoMonitorImportacion estado;
    private volatile int progreso;
    private volatile long registros;
    private volatile String detalle;
    private volatile String fechaHoraUltimoEstado;

    public EntradaMonitorImportacion(long id, File fuente, String tipo) {
        this.id = id;
        this.fuente = fuente;
        // A null file gets a fixed label, and a blank type defaults to "FUENTE" through
        // normalizar.
        this.nombreFuente = fuente == null ? "Fuente sin nombre" : fuente.getName();
        this.tipo = normalizar(tipo, "FUENTE");
        this.estado = EstadoMonitorImportacion.PENDIENTE;
        // -1 marks progress as unknown, and normalizarProgreso maps any negative input back to -1.
        this.progreso = -1;
        this.registros = 0L;
        this.detalle = "";
        this.fechaHoraUltimoEstado = ZonedDateTime.now().toString();
    }

    public long getId() {
        return id;
    }

    public File getFuente() {
        return fuente;
    }

    public String getNombreFuente() {
        return nombreFuente;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = normalizar(tipo, "FUENTE");
    }

    public EstadoMonitorImportacion getEstado() {
        return estado;
    }

    public int getProgreso() {
        return progreso;
    }

    public long getRegistros() {
        return registros;
    }

    public String getDetalle() {
        return detalle;
    }

    public String getFechaHoraUltimoEstado() {
        return fechaHoraUltimoEstado;
    }

    /**
     * A null state leaves the current one in place. Progress is normalized, negative record counts
     * clamp to 0 and a null detail becomes "". The timestamp is refreshed on every call.
     */
    public synchronized void actualizar(EstadoMonitorImportacion nuevoEstado, int nuevoProgreso,
            long nuevosRegistros, String nuevoDetalle) {
        if (nuevoEstado != null) {
            this.estado = nuevoEstado;
        }
        this.progreso = normalizarProgreso(nuevoProgreso);
        this.registros = Math.max(0L, nuevosRegistros);
        this.detalle = nuevoDetalle == null ? "" : nuevoDetalle.trim();
        this.fechaHoraUltimoEstado = ZonedDateTime.now().toString();
    }

    /**
     * Keeps the current record count and derives the progress. COMPLETADO forces 100, and any
     * other final state turns an unknown -1 into 0. A null or non-final state keeps the current
     * progress.
     */
    public synchronized void actualizarEstado(EstadoMonitorImportacion nuevoEstado, String nuevoDetalle) {
        int progresoNuevo = progreso;
        if (nuevoEstado == EstadoMonitorImportacion.COMPLETADO) {
            progresoNuevo = 100;
        } else if (nuevoEstado != null && nuevoEstado.esFinal() && progresoNuevo < 0) {
            progresoNuevo = 0;
        }
        actualizar(nuevoEstado, progresoNuevo, registros, nuevoDetalle);
    }

    /**
     * Changes only the progress and, when it is non-null, the detail. The state and the timestamp
     * are left as they were.
     */
    public synchronized void actualizarProgreso(int nuevoProgreso, String nuevoDetalle) {
        this.progreso = normalizarProgreso(nuevoProgreso);
        if (nuevoDetalle != null) {
            this.detalle = nuevoDetalle.trim();
        }
    }

    public synchronized void completar(long cantidadRegistros, String detalleFinal) {
        actualizar(EstadoMonitorImportacion.COMPLETADO, 100, cantidadRegistros, detalleFinal);
    }

    public synchronized void error(String detalleError) {
        // A detail that contains this exact phrase is handled as a rejection, which also resets
        // the record count to 0. Any other detail marks the entry as ERROR and keeps the count.
        if (detalleError != null && detalleError.contains("Importación rechazada por SHA-256 idéntico")) {
            rechazar(detalleError);
            return;
        }
        // Unknown progress of -1 is shown as 0 once the entry reaches a final state. Known
        // progress is kept, e.g. 40 stays 40.
        actualizar(EstadoMonitorImportacion.ERROR, progreso < 0 ? 0 : progreso, registros, detalleError);
    }

    public synchronized void rechazar(String motivo) {
        // A rejected source reports zero records, whatever count it had before.
        actualizar(EstadoMonitorImportacion.RECHAZADO, progreso < 0 ? 0 : progreso, 0L, motivo);
    }

    public synchronized void cancelar(String motivo) {
        actualizar(EstadoMonitorImportacion.CANCELADO, progreso < 0 ? 0 : progreso, registros, motivo);
    }

    public synchronized void omitir(String motivo) {
        actualizar(EstadoMonitorImportacion.OMITIDO, progreso < 0 ? 0 : progreso, registros, motivo);
    }

    public synchronized EntradaMonitorImportacion copiar() {
        // The constructor and actualizar both stamp the current time, so the source's timestamp is
        // copied afterwards to keep the snapshot identical.
        EntradaMonitorImportacion copia = new EntradaMonitorImportacion(id, fuente, tipo);
        copia.actualizar(estado, progreso, registros, detalle);
        copia.fechaHoraUltimoEstado = fechaHoraUltimoEstado;
        return copia;
    }

    /**
     * Any negative value gives -1, and other values are clamped to 0..100, e.g. 150 becomes 100
     * and -7 becomes -1.
     */
    private static int normalizarProgreso(int valor) {
        if (valor < 0) {
            return -1;
        }
        return Math.max(0, Math.min(100, valor));
    }

    /**
     * Null or blank input gives the default, and other input is trimmed.
     */
    private static String normalizar(String valor, String defecto) {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? defecto : limpio;
    }
}
