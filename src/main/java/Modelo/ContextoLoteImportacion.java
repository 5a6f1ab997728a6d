/*
 * Tracks one import batch, shared between the code that queues and runs sources and the monitor
 * that shows and exports progress. Sources go into an ordered list, deduplicated by absolute path.
 * Each source's entry state drives the counts, the overall progress and the plain-text report
 * built by construirRegistroTexto. Threads calling obtenerModoEfectivo are held until
 * confirmarInicioImportacion, a cancellation or finalizar releases them; on the event dispatch
 * thread the wait pumps events through a secondary loop instead of blocking. Before that
 * confirmation the association policy can still change, and a later final association phase
 * records its own status strings while the newest batch stays reachable statically until
 * finalized.
 */
package Modelo;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

/**
 * Estado central de una importación efectiva por lote.
 *
 * Conserva el orden de encolado, el modo operativo, la cancelación y el detalle
 * exportable de cada fuente.
 */
public final class ContextoLoteImportacion {

    // Identificador del inventario forense del lote.

    public String getUuidInventarioForense15DE() {
        return uuidInventarioForense15DE;
    }

    /**
     * Process-wide counter rather than a per-batch one, so entry ids keep increasing across
     * successive batches in the same JVM and never restart at 1.
     */
    private static final AtomicLong SECUENCIA_ENTRADAS = new AtomicLong(0L);
    /**
     * Random identifier fixed at construction, so it differs for every batch instance; the getter
     * above exposes it.
     */
    private final String uuidInventarioForense15DE = UUID.randomUUID().toString();

    /**
     * Only these two values are ever stored in modoSolicitado, since normalizarModo maps any other
     * text to MODO_AGREGAR.
     */
    public static final String MODO_AGREGAR = "AGREGAR";
    public static final String MODO_REEMPLAZAR = "REEMPLAZAR";

    // Modo de tratamiento de causa/prestataria para el lote.
    public enum ModoDatoGeneral { GENERICO, UNICO, PREGUNTAR }

    // Política única de asociación de abonados. Sólo puede configurarse antes de
    // confirmar el inicio de la importación.
    public enum PoliticaAsociacionAbonados {
        /**
         * Default policy: the constructor starts with it, and configurarPoliticaAsociacionAbonados
         * falls back to it when given null.
         */
        PREGUNTAR_CADA_ARCHIVO(
                "Preguntar en cada archivo",
                "BELDELOR mostrará la selección de abonados para cada fuente que requiera asociación asistida."),
        REGISTRADOS_AUTOMATICAMENTE(
                "Abonados registrados automáticamente",
                "En cada fuente se asignarán sólo abonados ya existentes en BELDELOR y únicamente a sus filas coincidentes."),
        COINCIDENTES_AUTOMATICAMENTE(
                "Todos los coincidentes automáticamente",
                "En cada fuente se asignarán todos los números candidatos detectados en Origen/Destino, sólo sobre sus filas coincidentes. Los nuevos pueden darse de alta como abonados."),
        SOLO_GENERAL(
                "No asignar / sólo General",
                "No se crearán relaciones asistidas de abonados. Los registros se incorporarán únicamente a General, conservando las relaciones nativas de las fuentes que ya las posean.");

        private final String etiqueta;
        private final String descripcion;

        PoliticaAsociacionAbonados(String etiqueta, String descripcion) {
            this.etiqueta = etiqueta;
            this.descripcion = descripcion;
        }

        public String getEtiqueta() { return etiqueta; }
        public String getDescripcion() { return descripcion; }

        /**
         * String conversion yields the short label, so anything that prints the constant shows the
         * label rather than the enum name.
         */
        @Override
        public String toString() { return etiqueta; }
    }

    // Último lote creado; se limpia al finalizarlo.
    private static volatile ContextoLoteImportacion contextoPoliticaActivo;

    /**
     * Day/month/year pattern with a 24-hour clock, used only for the start and end lines of the
     * text report.
     */
    private static final DateTimeFormatter FORMATO_FECHA_REGISTRO =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", new Locale("es", "AR"));

    private final String modoSolicitado;
    private final boolean modoForense;
    /**
     * Kept in queue order and guarded by this object's monitor; every method that walks or changes
     * it is synchronized or is only called from one that is.
     */
    private final List<EntradaMonitorImportacion> entradas;
    private final AtomicBoolean cancelacionSolicitada;
    /**
     * Separate monitor used only for the start wait and for buclesInicioActivos, which it guards.
     */
    private final Object bloqueoInicio;
    /**
     * Secondary loops entered on the event dispatch thread while waiting for start; each must be
     * exited by liberarEsperaInicio, or that thread stays inside enter().
     */
    private final List<SecondaryLoop> buclesInicioActivos;
    /**
     * These volatile fields are read by unsynchronized getters from other threads; volatile makes
     * each write visible to them without taking a lock.
     */
    private volatile boolean reemplazoAplicado;
    private volatile boolean inicioConfirmado;
    private volatile PoliticaAsociacionAbonados politicaAsociacionAbonados;
    private volatile boolean activo;
    private volatile boolean finalizado;
    private volatile Runnable canceladorActual;
    private volatile String detalleGeneral;
    private volatile boolean datosGeneralesConfigurados;
    private volatile ModoDatoGeneral modoCausa;
    private volatile ModoDatoGeneral modoPrestataria;
    private volatile String causaGlobal;
    private volatile String prestatariaGlobal;
    private volatile boolean loteRecursivoMixto;
    private volatile boolean silenciarDialogosIndividuales;
    private volatile boolean omitirAsociacionInteractivaDuranteLote;
    private final LocalDateTime fechaInicio;
    private volatile LocalDateTime fechaFin;
    /**
     * Stored here and clamped to zero or more by its setter; nothing else in this class reads it.
     */
    private volatile int idEventoMaximoInicial;
    private volatile boolean asociacionFinalIniciada;
    private volatile boolean faseAsociacionFinalActiva;
    private volatile String estadoAsociacionFinal;
    private volatile String detalleAsociacionFinal;
    private volatile int eventosPendientesAsociacionFinal;
    private volatile int candidatosAsociacionFinal;
    private volatile int relacionesAsignadasAsociacionFinal;

    /**
     * Forensic mode overrides the mode after normalization: (" reemplazar ", true) ends as
     * AGREGAR, while (" reemplazar ", false) ends as REEMPLAZAR.
     */
    public ContextoLoteImportacion(String modoSolicitado, boolean modoForense) {
        String modo = normalizarModo(modoSolicitado);
        if (modoForense) {
            // El análisis forense siempre conserva la información existente.
            modo = MODO_AGREGAR;
        }
        this.modoSolicitado = modo;
        this.modoForense = modoForense;
        this.entradas = new ArrayList<EntradaMonitorImportacion>();
        this.cancelacionSolicitada = new AtomicBoolean(false);
        this.bloqueoInicio = new Object();
        this.buclesInicioActivos = new ArrayList<SecondaryLoop>();
        this.reemplazoAplicado = false;
        this.inicioConfirmado = false;
        this.politicaAsociacionAbonados = PoliticaAsociacionAbonados.PREGUNTAR_CADA_ARCHIVO;
        this.activo = true;
        this.finalizado = false;
        this.canceladorActual = null;
        this.detalleGeneral = "";
        // Only this line and configurarDatosGenerales write this flag, and both set it to true, so
        // tieneDatosGeneralesGlobales reports true for every batch.
        this.datosGeneralesConfigurados = true;
        this.modoCausa = ModoDatoGeneral.GENERICO;
        this.modoPrestataria = ModoDatoGeneral.GENERICO;
        this.causaGlobal = "";
        this.prestatariaGlobal = "";
        this.loteRecursivoMixto = false;
        this.silenciarDialogosIndividuales = false;
        this.omitirAsociacionInteractivaDuranteLote = false;
        this.fechaInicio = LocalDateTime.now();
        this.fechaFin = null;
        this.idEventoMaximoInicial = 0;
        this.asociacionFinalIniciada = false;
        this.faseAsociacionFinalActiva = false;
        this.estadoAsociacionFinal = "NO_EJECUTADA";
        this.detalleAsociacionFinal = "";
        this.eventosPendientesAsociacionFinal = 0;
        this.candidatosAsociacionFinal = 0;
        this.relacionesAsignadasAsociacionFinal = 0;
        // Registering in the constructor makes the newest batch the active one, replacing any
        // previous batch still referenced there.
        ContextoLoteImportacion.contextoPoliticaActivo = this;
    }

    /**
     * Deduplicates by absolute path compared without case, so adding the same file twice returns
     * the first entry with its id and position. A non-blank tipo overwrites the stored type; a
     * null or blank one leaves it unchanged.
     */
    public synchronized EntradaMonitorImportacion agregarFuente(File fuente, String tipo) {
        EntradaMonitorImportacion existente = buscarPorArchivoInterno(fuente);
        if (existente != null) {
            if (tipo != null && !tipo.trim().isEmpty()) {
                existente.setTipo(tipo);
            }
            return existente;
        }

        // A new entry takes the next global sequence number and goes to the end of the list, which
        // keeps queue order for the report's numbering.
        EntradaMonitorImportacion entrada = new EntradaMonitorImportacion(
                SECUENCIA_ENTRADAS.incrementAndGet(), fuente, tipo);
        entradas.add(entrada);
        return entrada;
    }

    /**
     * Each element is whatever entrada.copiar() returns, and the list is wrapped as unmodifiable,
     * so callers cannot add or remove entries through it; agregarFuente is the way to add one.
     */
    public synchronized List<EntradaMonitorImportacion> obtenerEntradas() {
        List<EntradaMonitorImportacion> copia =
                new ArrayList<EntradaMonitorImportacion>(entradas.size());
        for (EntradaMonitorImportacion entrada : entradas) {
            copia.add(entrada.copiar());
        }
        return Collections.unmodifiableList(copia);
    }

    /**
     * Unlike obtenerEntradas, this returns the stored entry itself, so state changes made on it
     * show up in counts, progress and the report.
     */
    public synchronized EntradaMonitorImportacion buscarPorArchivo(File archivo) {
        EntradaMonitorImportacion encontrada = buscarPorArchivoInterno(archivo);
        return encontrada == null ? null : encontrada;
    }

    /**
     * The caller must hold this object's lock, as agregarFuente and buscarPorArchivo do. A null
     * file or no match yields null, and entries whose source is null are skipped.
     */
    private EntradaMonitorImportacion buscarPorArchivoInterno(File archivo) {
        if (archivo == null) {
            return null;
        }
        String ruta = archivo.getAbsolutePath();
        for (EntradaMonitorImportacion entrada : entradas) {
            File fuente = entrada.getFuente();
            if (fuente != null && fuente.getAbsolutePath().equalsIgnoreCase(ruta)) {
                return entrada;
            }
        }
        return null;
    }

    public String getModoSolicitado() {
        return modoSolicitado;
    }

    public boolean isModoForense() {
        return modoForense;
    }

    /**
     * Passes the start gate first, then answers REEMPLAZAR only while replacement was requested
     * and not yet confirmed as applied. For example, a REEMPLAZAR batch answers REEMPLAZAR until
     * confirmarReemplazoAplicado runs after the first source, then AGREGAR for every later one.
     */
    public String obtenerModoEfectivo() {
        // The wait happens before taking this object's lock. Waiting inside synchronized(this)
        // would keep confirmarInicioImportacion, which is synchronized, from ever running.
        esperarInicioSiCorresponde();
        synchronized (this) {
            if (MODO_REEMPLAZAR.equals(modoSolicitado) && !reemplazoAplicado) {
                return MODO_REEMPLAZAR;
            }
            return MODO_AGREGAR;
        }
    }

    /**
     * Returns at once if start is confirmed, cancellation was requested or the batch is finalized;
     * these are the same three events that call liberarEsperaInicio.
     */
    private void esperarInicioSiCorresponde() {
        if (inicioConfirmado || cancelacionSolicitada.get() || finalizado) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            // En el EDT no se bloquea: un bucle secundario sigue despachando
            // eventos hasta que se confirme el inicio o se cancele el lote.
            SecondaryLoop bucle =
                    Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            // The conditions are checked again under bloqueoInicio before registering, so a
            // release that happened after the first unlocked check is seen here and no loop is
            // entered for it.
            synchronized (bloqueoInicio) {
                if (inicioConfirmado || cancelacionSolicitada.get() || finalizado) {
                    return;
                }
                buclesInicioActivos.add(bucle);
            }
            // The finally removes the loop even when enter() throws, so later releases do not call
            // exit on a loop that is no longer waiting.
            try {
                bucle.enter();
            } finally {
                synchronized (bloqueoInicio) {
                    buclesInicioActivos.remove(bucle);
                }
            }
            return;
        }
        // Off the event dispatch thread the caller blocks. The while loop rechecks all three
        // conditions after each wake-up, so a spurious wake-up does not let it through.
        synchronized (bloqueoInicio) {
            while (!inicioConfirmado && !cancelacionSolicitada.get() && !finalizado) {
                try {
                    bloqueoInicio.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public boolean isInicioConfirmado() {
        return inicioConfirmado;
    }

    /**
     * Fija la política única de abonados; sólo es posible antes de confirmar el
     * inicio y mientras el lote no esté cancelado ni finalizado.
     */
    public synchronized boolean configurarPoliticaAsociacionAbonados(
            PoliticaAsociacionAbonados politica) {
        // Returns false once start is confirmed, the batch is cancelled or it is finalized, so the
        // policy is frozen for the rest of the batch; a null argument resets it to asking per
        // file.
        if (inicioConfirmado || cancelacionSolicitada.get() || finalizado) {
            return false;
        }
        politicaAsociacionAbonados = politica == null
                ? PoliticaAsociacionAbonados.PREGUNTAR_CADA_ARCHIVO
                : politica;
        return true;
    }

    public PoliticaAsociacionAbonados getPoliticaAsociacionAbonados() {
        return politicaAsociacionAbonados;
    }

    /**
     * Succeeds only once: a second call, or any call after cancellation or finalizar, returns
     * false and releases nobody.
     */
    public synchronized boolean confirmarInicioImportacion() {
        if (inicioConfirmado || cancelacionSolicitada.get() || finalizado) {
            return false;
        }
        // The flag is set before the release so that woken threads see it when they recheck their
        // loop condition.
        inicioConfirmado = true;
        liberarEsperaInicio();
        return true;
    }

    /**
     * notifyAll wakes the blocked threads. The loops are copied under the lock and exited outside
     * it, and a RuntimeException from one exit does not stop the remaining loops from being
     * exited.
     */
    private void liberarEsperaInicio() {
        List<SecondaryLoop> bucles;
        synchronized (bloqueoInicio) {
            bloqueoInicio.notifyAll();
            bucles = new ArrayList<SecondaryLoop>(buclesInicioActivos);
        }
        for (SecondaryLoop bucle : bucles) {
            if (bucle != null) {
                try {
                    bucle.exit();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Devuelve el contexto que controla la importación actualmente en curso.
     * La referencia se limpia al finalizar el lote.
     */
    public static ContextoLoteImportacion obtenerContextoPoliticaActivo() {
        // Reads the volatile field once, so the null check, the finalized check and the returned
        // value all refer to the same instance; a finalized batch is treated as absent.
        ContextoLoteImportacion contexto = contextoPoliticaActivo;
        if (contexto == null || contexto.isFinalizado()) {
            return null;
        }
        return contexto;
    }

    /**
     * Has no effect on AGREGAR batches, so obtenerModoEfectivo stays AGREGAR for them.
     */
    public synchronized void confirmarReemplazoAplicado() {
        if (MODO_REEMPLAZAR.equals(modoSolicitado)) {
            reemplazoAplicado = true;
        }
    }

    public boolean isReemplazoAplicado() {
        return reemplazoAplicado;
    }

    public boolean isCancelacionSolicitada() {
        return cancelacionSolicitada.get();
    }

    /**
     * Not synchronized, so it can run while another thread holds this object's lock. It does
     * nothing once the batch is inactive or finalized.
     */
    public void solicitarCancelacion() {
        if (!activo || finalizado) {
            return;
        }
        // The flag is set before the start wait is released, so released threads see the
        // cancellation.
        cancelacionSolicitada.set(true);
        liberarEsperaInicio();
        // The cancel hook is read once into a local, so a concurrent limpiarCanceladorActual
        // cannot null it between the check and the call. A RuntimeException from the hook is
        // swallowed, and cancellation still counts as requested.
        Runnable cancelador = canceladorActual;
        if (cancelador != null) {
            try {
                cancelador.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * If cancellation was already requested, the hook runs immediately, so work registered just
     * after the cancel request is still told to stop.
     */
    public void establecerCanceladorActual(Runnable canceladorActual) {
        this.canceladorActual = canceladorActual;
        if (canceladorActual != null && cancelacionSolicitada.get()) {
            try {
                canceladorActual.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void limpiarCanceladorActual() {
        this.canceladorActual = null;
    }

    public boolean isActivo() {
        return activo && !finalizado;
    }

    public boolean isFinalizado() {
        return finalizado;
    }

    /**
     * Flags are set first so new waits return at once, then waiters are released. The static
     * reference is cleared only if it still points here, since a newer batch may have replaced it.
     */
    public synchronized void finalizar() {
        activo = false;
        finalizado = true;
        canceladorActual = null;
        liberarEsperaInicio();
        if (contextoPoliticaActivo == this) {
            contextoPoliticaActivo = null;
        }
        faseAsociacionFinalActiva = false;
        // Sets the end time that the report prints in place of "EN CURSO".
        fechaFin = LocalDateTime.now();

        // Las fuentes sin estado final quedan canceladas si se pidió la
        // cancelación, u omitidas en caso contrario.
        for (EntradaMonitorImportacion entrada : entradas) {
            // Entries already in a final state keep it. The others are passed to cancelar when
            // cancellation was requested and to omitir otherwise.
            if (entrada.getEstado().esFinal()) {
                continue;
            }
            if (cancelacionSolicitada.get()) {
                entrada.cancelar("Cancelada antes de iniciar por solicitud del operador.");
            } else {
                entrada.omitir("La fuente no llegó a ejecutarse antes del cierre del lote.");
            }
        }
    }

    /**
     * Delegates with UNICO modes, which configurarDatosGenerales then discards along with the
     * values.
     */
    public synchronized void configurarDatosGeneralesGlobales(String causa, String prestataria) {
        configurarDatosGenerales(ModoDatoGeneral.UNICO, causa, ModoDatoGeneral.UNICO, prestataria);
    }

    public synchronized void configurarDatosGenerales(ModoDatoGeneral modoCausa, String causa,
                                                      ModoDatoGeneral modoPrestataria, String prestataria) {
        // El lote no conserva Causa ni Prestataria globales: los argumentos se
        // ignoran y se aplica siempre el modo genérico.
        this.modoCausa = ModoDatoGeneral.GENERICO;
        this.modoPrestataria = ModoDatoGeneral.GENERICO;
        this.causaGlobal = "";
        this.prestatariaGlobal = "";
        this.datosGeneralesConfigurados = true;
    }

    public boolean tieneDatosGeneralesGlobales() {
        return datosGeneralesConfigurados;
    }

    public boolean tieneCausaGlobalForzada() {
        return false;
    }

    public boolean tienePrestatariaGlobalForzada() {
        return false;
    }

    public boolean debePreguntarCausa() {
        return false;
    }

    public boolean debePreguntarPrestataria() {
        return false;
    }

    public ModoDatoGeneral getModoCausa() {
        return modoCausa;
    }

    public ModoDatoGeneral getModoPrestataria() {
        return modoPrestataria;
    }

    public String getCausaGlobal() {
        return causaGlobal;
    }

    public String getPrestatariaGlobal() {
        return prestatariaGlobal;
    }

    /**
     * Plain volatile writes without locking; the values are read later by the getters below and by
     * the report.
     */
    public void configurarComportamientoLoteRecursivo(boolean loteRecursivoMixto,
                                                      boolean silenciarDialogosIndividuales,
                                                      boolean omitirAsociacionInteractivaDuranteLote) {
        this.loteRecursivoMixto = loteRecursivoMixto;
        this.silenciarDialogosIndividuales = silenciarDialogosIndividuales;
        this.omitirAsociacionInteractivaDuranteLote = omitirAsociacionInteractivaDuranteLote;
    }

    public boolean isLoteRecursivoMixto() {
        return loteRecursivoMixto;
    }

    public boolean isSilenciarDialogosIndividuales() {
        return silenciarDialogosIndividuales;
    }

    /**
     * Once start is confirmed this reports false, so from then on the association policy decides
     * instead of this flag. Before that it returns the configured value.
     */
    public boolean isOmitirAsociacionInteractivaDuranteLote() {
        if (inicioConfirmado) {
            return false;
        }
        return omitirAsociacionInteractivaDuranteLote;
    }

    public int getIdEventoMaximoInicial() {
        return idEventoMaximoInicial;
    }

    /**
     * Negative ids are stored as 0; for example, -5 becomes 0.
     */
    public void setIdEventoMaximoInicial(int idEventoMaximoInicial) {
        this.idEventoMaximoInicial = Math.max(0, idEventoMaximoInicial);
    }

    /**
     * Starts the final association phase at most once per batch. The first call moves the status
     * from NO_EJECUTADA to ANALIZANDO and returns true; later calls return false and change
     * nothing.
     */
    public synchronized boolean iniciarAsociacionFinalSiCorresponde() {
        if (asociacionFinalIniciada) {
            return false;
        }
        asociacionFinalIniciada = true;
        faseAsociacionFinalActiva = true;
        estadoAsociacionFinal = "ANALIZANDO";
        detalleAsociacionFinal =
                "Analizando los eventos incorporados que quedaron sin asignar.";
        return true;
    }

    public boolean isAsociacionFinalIniciada() {
        return asociacionFinalIniciada;
    }

    public boolean isFaseAsociacionFinalActiva() {
        return faseAsociacionFinalActiva;
    }

    public String getEstadoAsociacionFinal() {
        return estadoAsociacionFinal;
    }

    public String getDetalleAsociacionFinal() {
        return detalleAsociacionFinal;
    }

    public int getEventosPendientesAsociacionFinal() {
        return eventosPendientesAsociacionFinal;
    }

    public int getCandidatosAsociacionFinal() {
        return candidatosAsociacionFinal;
    }

    public int getRelacionesAsignadasAsociacionFinal() {
        return relacionesAsignadasAsociacionFinal;
    }

    /**
     * Moves the status to ESPERANDO_DECISION. Negative counts are stored as 0, and the detail is
     * trimmed, with null stored as an empty string. The current status is not checked, so the
     * order analysis, decision, application comes from the callers.
     */
    public synchronized void actualizarAnalisisAsociacionFinal(
            int eventosPendientes, int candidatos, String detalle) {
        this.eventosPendientesAsociacionFinal = Math.max(0, eventosPendientes);
        this.candidatosAsociacionFinal = Math.max(0, candidatos);
        this.estadoAsociacionFinal = "ESPERANDO_DECISION";
        this.detalleAsociacionFinal = detalle == null ? "" : detalle.trim();
    }

    public synchronized void marcarAplicacionAsociacionFinal(String detalle) {
        this.estadoAsociacionFinal = "APLICANDO";
        this.faseAsociacionFinalActiva = true;
        this.detalleAsociacionFinal = detalle == null ? "" : detalle.trim();
    }

    /**
     * The status depends on the raw argument: 3 gives COMPLETADA, while 0 or -2 gives
     * SIN_ASIGNACION, and in the negative case the stored count is 0.
     */
    public synchronized void completarAsociacionFinal(int relacionesAsignadas, String detalle) {
        this.relacionesAsignadasAsociacionFinal = Math.max(0, relacionesAsignadas);
        this.estadoAsociacionFinal =
                relacionesAsignadas > 0 ? "COMPLETADA" : "SIN_ASIGNACION";
        this.detalleAsociacionFinal = detalle == null ? "" : detalle.trim();
        this.faseAsociacionFinalActiva = false;
    }

    /**
     * OMITIDA ends the phase just as completion does, but leaves the counts unchanged;
     * errorAsociacionFinal below behaves the same way with ERROR.
     */
    public synchronized void omitirAsociacionFinal(String detalle) {
        this.estadoAsociacionFinal = "OMITIDA";
        this.detalleAsociacionFinal = detalle == null ? "" : detalle.trim();
        this.faseAsociacionFinalActiva = false;
    }

    public synchronized void errorAsociacionFinal(String detalle) {
        this.estadoAsociacionFinal = "ERROR";
        this.detalleAsociacionFinal = detalle == null ? "" : detalle.trim();
        this.faseAsociacionFinalActiva = false;
    }

    /**
     * While the final phase is active, returns its trimmed detail, or a fixed text when that
     * detail is blank. Outside the phase, returns an empty string.
     */
    public String getDescripcionFaseActual() {
        if (faseAsociacionFinalActiva) {
            String detalle = detalleAsociacionFinal == null
                    ? "" : detalleAsociacionFinal.trim();
            return detalle.isEmpty()
                    ? "Finalizando asociación de abonados del lote." : detalle;
        }
        return "";
    }

    public String getDetalleGeneral() {
        return detalleGeneral;
    }

    /**
     * null becomes empty and surrounding whitespace is trimmed, so the report's general detail
     * section appears only for non-blank text.
     */
    public void setDetalleGeneral(String detalleGeneral) {
        this.detalleGeneral = detalleGeneral == null ? "" : detalleGeneral.trim();
    }

    public synchronized int getCantidadFuentes() {
        return entradas.size();
    }

    public synchronized int getCantidadCompletadas() {
        return contarEstado(EstadoMonitorImportacion.COMPLETADO);
    }

    public synchronized int getCantidadErrores() {
        return contarEstado(EstadoMonitorImportacion.ERROR);
    }

    public synchronized int getCantidadCanceladas() {
        return contarEstado(EstadoMonitorImportacion.CANCELADO);
    }

    public synchronized int getCantidadOmitidas() {
        return contarEstado(EstadoMonitorImportacion.OMITIDO);
    }

    /**
     * Sums records only for COMPLETADO entries; entries that ended in error, rejection, omission
     * or cancellation add nothing.
     */
    public synchronized long getRegistrosCompletados() {
        long total = 0L;
        for (EntradaMonitorImportacion entrada : entradas) {
            if (entrada.getEstado() == EstadoMonitorImportacion.COMPLETADO) {
                total += entrada.getRegistros();
            }
        }
        return total;
    }

    public synchronized int getCantidadRechazadas() {
        return contarEstado(EstadoMonitorImportacion.RECHAZADO);
    }

    /**
     * Averages per-entry percentages, with every final state counting as 100 and a negative
     * progress as 0. For example, entries COMPLETADO, 50 and -1 give (100+50+0)/3 = 50. An empty
     * batch reads 0 until finalized and 100 after.
     */
    public synchronized int calcularProgresoGeneral() {
        if (entradas.isEmpty()) {
            return finalizado ? 100 : 0;
        }

        long acumulado = 0L;
        for (EntradaMonitorImportacion entrada : entradas) {
            EstadoMonitorImportacion estado = entrada.getEstado();
            if (estado == EstadoMonitorImportacion.COMPLETADO
                    || estado == EstadoMonitorImportacion.ERROR
                    || estado == EstadoMonitorImportacion.RECHAZADO
                    || estado == EstadoMonitorImportacion.OMITIDO
                    || estado == EstadoMonitorImportacion.CANCELADO) {
                acumulado += 100L;
            } else if (entrada.getProgreso() >= 0) {
                acumulado += entrada.getProgreso();
            }
        }
        // Integer division truncates, and the clamp keeps the result within 0..100 even if an
        // entry reports more than 100.
        int progreso = (int) Math.max(0L, Math.min(100L, acumulado / entradas.size()));
        // While the final association phase has started and the batch is not finalized, a full 100
        // is held at 99 so the batch does not read as finished.
        if (!finalizado && asociacionFinalIniciada && progreso >= 100) {
            return 99;
        }
        return progreso;
    }

    /**
     * Synchronized for the whole build, so the counts and the source list come from one consistent
     * snapshot. The count getters it calls are synchronized too and re-enter the same lock.
     */
    public synchronized String construirRegistroTexto() {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("BELDELOR - REGISTRO DE IMPORTACION\n");
        sb.append("================================\n\n");
        sb.append("Inicio: ").append(FORMATO_FECHA_REGISTRO.format(fechaInicio)).append('\n');
        sb.append("Fin: ").append(fechaFin == null
                ? "EN CURSO" : FORMATO_FECHA_REGISTRO.format(fechaFin)).append('\n');
        sb.append("Modo del lote: ").append(modoSolicitado).append('\n');
        sb.append("Modo forense: ").append(modoForense ? "SI" : "NO").append('\n');
        sb.append("Fuentes: ").append(entradas.size()).append('\n');
        sb.append("Completadas: ").append(getCantidadCompletadas()).append('\n');
        sb.append("Errores: ").append(getCantidadErrores()).append('\n');
        sb.append("Rechazadas por duplicidad: ")
                .append(getCantidadRechazadas()).append('\n');
        sb.append("Omitidas: ").append(getCantidadOmitidas()).append('\n');
        sb.append("Canceladas: ").append(getCantidadCanceladas()).append('\n');
        sb.append("Registros incorporados: ").append(getRegistrosCompletados()).append('\n');
        if (loteRecursivoMixto) {
            sb.append("\nLote recursivo mixto: SI\n");
            sb.append("Dialogos individuales suprimidos: ")
                    .append(silenciarDialogosIndividuales ? "SI" : "NO").append('\n');
            sb.append("Asociacion interactiva durante el lote: ")
                    .append(isOmitirAsociacionInteractivaDuranteLote()
                            ? "OMITIDA / SOLO GENERAL" : "CONTROLADA POR POLITICA HF36")
                    .append('\n');
        }
        // This section is always written, using the default policy's label if the field is null.
        sb.append("\nPOLITICA DE ASOCIACION HF36\n");
        sb.append("Inicio confirmado por Monitor: ")
                .append(inicioConfirmado ? "SI" : "NO").append('\n');
        sb.append("Politica seleccionada: ").append(politicaAsociacionAbonados == null
                ? PoliticaAsociacionAbonados.PREGUNTAR_CADA_ARCHIVO.getEtiqueta()
                : politicaAsociacionAbonados.getEtiqueta()).append('\n');
        // This block appears only after iniciarAsociacionFinalSiCorresponde has run.
        if (asociacionFinalIniciada) {
            sb.append("\nASOCIACION FINAL DE ABONADOS\n");
            sb.append("Estado: ").append(estadoAsociacionFinal).append('\n');
            sb.append("Eventos pendientes evaluados: ")
                    .append(eventosPendientesAsociacionFinal).append('\n');
            sb.append("Candidatos detectados: ")
                    .append(candidatosAsociacionFinal).append('\n');
            sb.append("Relaciones asignadas: ")
                    .append(relacionesAsignadasAsociacionFinal).append('\n');
            if (detalleAsociacionFinal != null && !detalleAsociacionFinal.isEmpty()) {
                sb.append("Detalle: ").append(detalleAsociacionFinal).append('\n');
            }
        }
        if (detalleGeneral != null && !detalleGeneral.isEmpty()) {
            sb.append("\nDETALLE GENERAL\n").append(detalleGeneral).append('\n');
        }
        sb.append("\nFUENTES\n").append("-------\n");
        // Numbering starts at 1 and follows the list order set by agregarFuente.
        int numero = 1;
        for (EntradaMonitorImportacion entrada : entradas) {
            sb.append('\n').append(numero++).append(". ")
                    .append(entrada.getNombreFuente()).append('\n');
            if (entrada.getFuente() != null) {
                sb.append("Ruta: ").append(entrada.getFuente().getAbsolutePath()).append('\n');
            }
            sb.append("Tipo: ").append(entrada.getTipo()).append('\n');
            sb.append("Estado: ").append(entrada.getEstado()).append('\n');
            // A negative progress prints as N/D; otherwise the value is printed with a percent
            // sign.
            sb.append("Progreso: ")
                    .append(entrada.getProgreso() < 0
                            ? "N/D" : entrada.getProgreso() + " %").append('\n');
            sb.append("Registros: ").append(entrada.getRegistros()).append('\n');
            if (entrada.getDetalle() != null && !entrada.getDetalle().isEmpty()) {
                sb.append("Detalle: ").append(entrada.getDetalle()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The caller must hold this object's lock. Entries are compared by identity, which matches
     * enum constants exactly.
     */
    private int contarEstado(EstadoMonitorImportacion estado) {
        int cantidad = 0;
        for (EntradaMonitorImportacion entrada : entradas) {
            if (entrada.getEstado() == estado) {
                cantidad++;
            }
        }
        return cantidad;
    }

    private static ModoDatoGeneral normalizarModoDato(ModoDatoGeneral modo) {
        return modo == null ? ModoDatoGeneral.PREGUNTAR : modo;
    }

    private static String normalizarValorSegunModo(ModoDatoGeneral modo, String valor) {
        if (modo == ModoDatoGeneral.GENERICO) {
            return "-";
        }
        if (modo == ModoDatoGeneral.PREGUNTAR) {
            return "";
        }
        return normalizarDatoGeneral(valor);
    }

    private static String describirPoliticaDato(ModoDatoGeneral modo, String valor) {
        if (modo == ModoDatoGeneral.GENERICO) {
            return "GENÉRICO (-) PARA TODO EL LOTE";
        }
        if (modo == ModoDatoGeneral.UNICO) {
            return "ÚNICO PARA TODO EL LOTE: " + normalizarDatoGeneral(valor);
        }
        return "PREGUNTAR SEGÚN LA FUENTE / ABONADO";
    }

    private static String normalizarDatoGeneral(String valor) {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? "-" : limpio;
    }

    /**
     * Trims and upper-cases before comparing, so " reemplazar " selects REEMPLAZAR; null, blank or
     * any other text selects AGREGAR.
     */
    private static String normalizarModo(String modo) {
        String valor = modo == null ? "" : modo.trim().toUpperCase();
        return MODO_REEMPLAZAR.equals(valor) ? MODO_REEMPLAZAR : MODO_AGREGAR;
    }
}
