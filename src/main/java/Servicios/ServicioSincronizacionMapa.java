/*
 * Builds, from the local database, the full set of event-to-subscriber contexts and the list of
 * distinct subscribers needed to draw the map. prepararSincronizacionCompleta reads events in
 * pages of 5,000 along the cursor (orden, id_evento). It fetches the subscribers of all events in
 * a page with one DAO call, retried only on SQLite busy errors. Each event becomes one context per
 * unique subscriber, or a single unassigned context when it has none. Cancellation is checked
 * between pages, every 256 events and during retry waits, and raises CancellationException; the
 * result is returned as DatosSincronizacionMapa with read-only lists.
 */
package Servicios;

import DAO.EventoAbonadoDAO;
import DAO.EventoCeldaPaginadoDAO;

import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Prepara el contexto completo necesario para sincronizar el mapa.
 *
 * <p>La base local se procesa en páginas de 5.000 eventos. Cada página
 * consulta sus abonados relacionados en una sola operación, y al finalizar
 * el servicio entrega la expansión combinada de todos los eventos-abonado
 * requerida por el KML/KMZ.</p>
 */
public final class ServicioSincronizacionMapa {

    /**
     * Avance de preparación de datos.
     */
    @FunctionalInterface
    public interface ProgresoListener {
        /**
         * When called through notificarProgreso, the counts arrive already raised to zero or more
         * and the detail text is never null.
         */
        void actualizar(long procesados, long total, String detalle);
    }

    /**
     * Señal cooperativa para abortar la lectura de la Base de Datos.
     */
    @FunctionalInterface
    public interface ControlCancelacion {
        /**
         * Polled before each page, every 256 events, before each relation query and before each
         * 100 ms slice of a retry wait; returning true makes the service throw
         * CancellationException.
         */
        boolean isCancelacionSolicitada();
    }

    private static final Logger LOGGER = Logger.getLogger(ServicioSincronizacionMapa.class.getName());
    /**
     * Also acts as the loop's stop signal: a page shorter than this size is taken as the last one.
     */
    private static final int TAMANO_PAGINA_SINCRONIZACION = 5_000;
    // SQLite puede rechazar temporalmente una consulta con SQLITE_BUSY.
    // Se reintenta únicamente ese bloqueo transitorio, con una espera acotada.
    private static final int MAX_INTENTOS_RELACIONES = 12;
    /**
     * The wait before retry n is this value times n, capped by ESPERA_MAXIMA_REINTENTO_MS, so
     * attempts 1, 4 and 8 wait 150, 600 and 1,200 ms.
     */
    private static final long ESPERA_BASE_REINTENTO_MS = 150L;
    private static final long ESPERA_MAXIMA_REINTENTO_MS = 1_200L;

    private final EventoCeldaPaginadoDAO eventoCeldaPaginadoDAO;
    private final EventoAbonadoDAO eventoAbonadoDAO;

    /**
     * Each service instance builds its own pair of DAOs.
     */
    public ServicioSincronizacionMapa() {
        this.eventoCeldaPaginadoDAO = new EventoCeldaPaginadoDAO();
        this.eventoAbonadoDAO = new EventoAbonadoDAO();
    }

    /**
     * Runs without progress reporting and without an operator cancellation signal; an interrupt of
     * the current thread still cancels.
     */
    public DatosSincronizacionMapa prepararSincronizacionCompleta() {
        return prepararSincronizacionCompleta(null, null);
    }

    public DatosSincronizacionMapa prepararSincronizacionCompleta(ProgresoListener progresoListener) {
        return prepararSincronizacionCompleta(progresoListener, null);
    }

    /**
     * The total is counted first so progress can be reported as processed/total. Pages are then
     * read until one comes back empty or shorter than the page size. Throws CancellationException
     * on cancellation and IllegalStateException when the cursor cannot advance.
     */
    public DatosSincronizacionMapa prepararSincronizacionCompleta(ProgresoListener progresoListener,
                                                                  ControlCancelacion controlCancelacion) {
        verificarCancelacion(controlCancelacion);
        long totalEventos = eventoCeldaPaginadoDAO.contarTodos();
        notificarProgreso(progresoListener, 0, totalEventos, "Leyendo la Base de Datos");

        List<ContextoEventoKMZ> contextos = new ArrayList<>();
        Map<Long, Abonado> abonadosDisponibles = new LinkedHashMap<>();
        boolean haySinAsignar = false;
        int cantidadEventos = 0;
        // Cursor of the last row read; both values are null for the first page request.
        Integer ordenSiguienteGrupo = null;
        Integer idEventoSiguienteGrupo = null;
        int pagina = 0;

        LOGGER.log(Level.INFO,
                "[Mapa][HF30] Sincronización de la Base de Datos Local por cursor iniciada (página={0}).",
                TAMANO_PAGINA_SINCRONIZACION);

        List<EventoCelda> eventosPagina;
        do {
            verificarCancelacion(controlCancelacion);
            // La paginación avanza por cursor (orden, id_evento) desde la última fila leída.
            eventosPagina = eventoCeldaPaginadoDAO.listarPaginaDespuesDe(
                    ordenSiguienteGrupo,
                    idEventoSiguienteGrupo,
                    TAMANO_PAGINA_SINCRONIZACION
            );
            // An empty page ends the loop; with exactly 10,000 events, two full pages are read and
            // the third query returns nothing.
            if (eventosPagina == null || eventosPagina.isEmpty()) {
                break;
            }

            // Only positive event ids go to the relation query; if none qualifies the query is
            // skipped and every event of the page becomes unassigned.
            List<Integer> idsEventoPagina = extraerIds(eventosPagina);
            Map<Integer, List<Abonado>> relacionesPagina = idsEventoPagina.isEmpty()
                    ? Collections.emptyMap()
                    : listarAbonadosPorEventosConReintentos(idsEventoPagina, controlCancelacion);

            int eventosRevisadosPagina = 0;
            for (EventoCelda evento : eventosPagina) {
                // The counter is tested before it is incremented, so cancellation is checked at
                // events 0, 256, 512 and so on of each page, keeping the check cheap on 5,000-row
                // pages.
                if ((eventosRevisadosPagina++ & 0xFF) == 0) {
                    verificarCancelacion(controlCancelacion);
                }
                // Null rows are skipped and not counted in cantidadEventos.
                if (evento == null) {
                    continue;
                }
                cantidadEventos++;

                // An event without an id, or without an entry in the relation map, gets an empty
                // list and ends up unassigned.
                List<Abonado> relacionados = evento.getIdEvento() == null
                        ? Collections.emptyList()
                        : relacionesPagina.getOrDefault(evento.getIdEvento(), Collections.emptyList());
                // Duplicates are removed before expansion, so the same subscriber returned twice
                // yields one context, not two.
                List<Abonado> relacionadosValidos = depurarAbonados(relacionados);
                List<String> descripciones = describirAbonados(relacionadosValidos);

                // An event with no valid subscriber still produces exactly one context, so every
                // counted event appears at least once in the output.
                if (relacionadosValidos.isEmpty()) {
                    ContextoEventoKMZ contexto = ContextoEventoKMZ.sinAsignar(evento);
                    contexto.setAbonadosRelacionados(descripciones);
                    contextos.add(contexto);
                    haySinAsignar = true;
                    continue;
                }

                // One context per subscriber: an event related to 3 subscribers adds 3 contexts,
                // each carrying the same list of descriptions.
                for (Abonado abonado : relacionadosValidos) {
                    if (abonado.getIdAbonado() != null && abonado.getIdAbonado() > 0L) {
                        // Only subscribers with a positive id enter the available list.
                        // putIfAbsent keeps the first copy seen across all pages, and the copy
                        // keeps that list apart from the objects placed in contexts.
                        abonadosDisponibles.putIfAbsent(abonado.getIdAbonado(), copiarAbonado(abonado));
                    }
                    ContextoEventoKMZ contexto = ContextoEventoKMZ.paraAbonado(evento, abonado);
                    contexto.setAbonadosRelacionados(descripciones);
                    contextos.add(contexto);
                }
            }

            EventoCelda ultimoEventoPagina = eventosPagina.get(eventosPagina.size() - 1);
            Integer siguienteOrden = ultimoEventoPagina.getOrden();
            Integer siguienteIdEvento = ultimoEventoPagina.getIdEvento();
            // The next page is requested from the last row, so that row must carry an orden and a
            // positive id_evento or the loop could not continue.
            if (siguienteOrden == null || siguienteIdEvento == null || siguienteIdEvento <= 0) {
                throw new IllegalStateException(
                        "La sincronización del Mapa no pudo avanzar: la última fila de la página no posee orden/id_evento válidos.");
            }
            // The new cursor must be strictly greater than the previous one in (orden, id_evento)
            // order. With a previous cursor (3, 120), a last row of (3, 118) or (2, 500) means the
            // page repeated or went backwards, and the loop stops instead of spinning.
            boolean sinAvanceCursor = ordenSiguienteGrupo != null
                    && idEventoSiguienteGrupo != null
                    && (siguienteOrden < ordenSiguienteGrupo
                    || (siguienteOrden.equals(ordenSiguienteGrupo) && siguienteIdEvento <= idEventoSiguienteGrupo));
            if (sinAvanceCursor) {
                throw new IllegalStateException(
                        "La sincronización del Mapa detectó un cursor sin avance. Se abortó para evitar un ciclo infinito.");
            }
            ordenSiguienteGrupo = siguienteOrden;
            idEventoSiguienteGrupo = siguienteIdEvento;

            pagina++;
            notificarProgreso(progresoListener, cantidadEventos, totalEventos,
                    "Leyendo la Base de Datos · página " + pagina);
            // Logs the first page and then every hundredth, that is every 500,000 events when
            // pages are full.
            if (pagina == 1 || pagina % 100 == 0) {
                LOGGER.log(Level.FINE,
                        "[Mapa][HF30] Sincronización por cursor: página={0}, eventos={1}, cursor=({2},{3}).",
                        new Object[]{pagina, cantidadEventos, ordenSiguienteGrupo, idEventoSiguienteGrupo});
            }
        } while (eventosPagina.size() >= TAMANO_PAGINA_SINCRONIZACION);

        // Sorted case-insensitively by normalized key, falling back to the description when the
        // key is blank; equal keys are ordered by id, with a null id last.
        List<Abonado> abonadosOrdenados = new ArrayList<>(abonadosDisponibles.values());
        abonadosOrdenados.sort(Comparator
                .comparing(ServicioSincronizacionMapa::descripcionOrdenAbonado, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(abonado -> abonado.getIdAbonado() == null ? Long.MAX_VALUE : abonado.getIdAbonado()));

        notificarProgreso(progresoListener, cantidadEventos, totalEventos, "Datos de Base de Datos preparados");
        LOGGER.log(Level.INFO,
                "[Mapa][HF30] Sincronización de la Base de Datos Local por cursor preparada: eventos={0}, contextos={1}, páginas={2}.",
                new Object[]{cantidadEventos, contextos.size(), pagina});
        // contextos.size() is never below cantidadEventos, since each counted event adds at least
        // one context.
        return new DatosSincronizacionMapa(cantidadEventos, contextos, abonadosOrdenados, haySinAsignar);
    }


    /**
     * Interruption of the current thread is treated like an operator request; the interrupt flag
     * is only read, not cleared.
     */
    private void verificarCancelacion(ControlCancelacion controlCancelacion) {
        if ((controlCancelacion != null && controlCancelacion.isCancelacionSolicitada())
                || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(
                    "Sincronización del Mapa cancelada por el operador.");
        }
    }

    /**
     * Negative counts are raised to zero and a null detail becomes an empty string before reaching
     * the listener.
     */
    private void notificarProgreso(ProgresoListener listener, long procesados, long total, String detalle) {
        if (listener == null) {
            return;
        }
        listener.actualizar(Math.max(0, procesados), Math.max(0, total), detalle == null ? "" : detalle);
    }

    /**
     * Returns the first successful DAO result. Any error that is not a busy lock, or a busy lock
     * on the twelfth attempt, is rethrown unchanged, so at most 11 waits happen.
     */
    private Map<Integer, List<Abonado>> listarAbonadosPorEventosConReintentos(Collection<Integer> idsEvento,
                                                                              ControlCancelacion controlCancelacion) {
        RuntimeException ultimoError = null;
        for (int intento = 1; intento <= MAX_INTENTOS_RELACIONES; intento++) {
            verificarCancelacion(controlCancelacion);
            try {
                return eventoAbonadoDAO.listarAbonadosPorEventos(idsEvento);
            } catch (RuntimeException ex) {
                ultimoError = ex;
                if (!esBloqueoTemporal(ex) || intento >= MAX_INTENTOS_RELACIONES) {
                    throw ex;
                }
                // Espera acotada antes del siguiente intento.
                LOGGER.log(Level.FINE,
                        "La Base de Datos Local está ocupada durante la sincronización del Mapa. Reintento de relaciones {0}/{1}.",
                        new Object[]{intento, MAX_INTENTOS_RELACIONES});
                esperarAntesDeReintentar(intento, controlCancelacion);
            }
        }
        if (ultimoError != null) {
            throw ultimoError;
        }
        return Collections.emptyMap();
    }

    /**
     * Walks the whole cause chain, so a busy SQLException nested as the cause of a
     * RuntimeException is still recognized, either by its error code or by its lower-cased message
     * text.
     */
    private boolean esBloqueoTemporal(Throwable error) {
        for (Throwable actual = error; actual != null; actual = actual.getCause()) {
            if (actual instanceof SQLException) {
                // SQLITE_BUSY = 5.
                if (((SQLException) actual).getErrorCode() == 5) {
                    return true;
                }
            }
            String mensaje = actual.getMessage();
            if (mensaje != null) {
                String normalizado = mensaje.toLowerCase(Locale.ROOT);
                if (normalizado.contains("sqlite_busy")
                        || normalizado.contains("database is locked")
                        || normalizado.contains("database table is locked")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The wait is slept in slices of at most 100 ms with a cancellation check before each, so a
     * 150 ms wait runs as 100 then 50 ms and a cancellation is noticed within about 100 ms.
     */
    private void esperarAntesDeReintentar(int intento, ControlCancelacion controlCancelacion) {
        verificarCancelacion(controlCancelacion);
        long espera = Math.min(ESPERA_MAXIMA_REINTENTO_MS,
                ESPERA_BASE_REINTENTO_MS * Math.max(1L, intento));
        try {
            long restante = espera;
            while (restante > 0) {
                verificarCancelacion(controlCancelacion);
                long tramo = Math.min(100L, restante);
                Thread.sleep(tramo);
                restante -= tramo;
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before rethrowing so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(
                    "La sincronización del Mapa fue interrumpida mientras esperaba la Base de Datos.", ex);
        }
    }

    /**
     * Drops null events and ids that are null, zero or negative; duplicate ids are kept.
     */
    private List<Integer> extraerIds(Collection<EventoCelda> eventos) {
        if (eventos == null || eventos.isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> ids = new ArrayList<>(eventos.size());
        for (EventoCelda evento : eventos) {
            if (evento != null && evento.getIdEvento() != null && evento.getIdEvento() > 0) {
                ids.add(evento.getIdEvento());
            }
        }
        return ids;
    }

    /**
     * Drops nulls and duplicates while keeping first-seen order. The key is the id when positive,
     * otherwise the trimmed normalized key plus the displayed number, so two id-less subscribers
     * with the same key and number collapse into one.
     */
    private List<Abonado> depurarAbonados(List<Abonado> abonados) {
        if (abonados == null || abonados.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Abonado> unicos = new LinkedHashMap<>();
        for (Abonado abonado : abonados) {
            if (abonado == null) {
                continue;
            }
            String clave;
            Long id = abonado.getIdAbonado();
            if (id != null && id > 0L) {
                clave = "ID:" + id;
            } else {
                String normalizada = safe(abonado.getClaveNormalizada());
                String numero = safe(abonado.getNumeroMostrado());
                clave = "TXT:" + normalizada + "|" + numero;
            }
            unicos.putIfAbsent(clave, abonado);
        }
        return new ArrayList<>(unicos.values());
    }

    /**
     * Builds the label list shared by all contexts of one event; empty labels and repeats are
     * dropped, and the order follows the deduplicated subscribers.
     */
    private List<String> describirAbonados(List<Abonado> abonados) {
        if (abonados == null || abonados.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> salida = new ArrayList<>();
        for (Abonado abonado : abonados) {
            String descripcion = describirAbonado(abonado);
            if (!descripcion.isEmpty() && !salida.contains(descripcion)) {
                salida.add(descripcion);
            }
        }
        return salida;
    }

    /**
     * For example, a blank number with id 42, alias Casa and an inactive flag gives "ABONADO #42 -
     * Casa [inactivo]". The alias is omitted when it equals the number ignoring case, and an empty
     * string is returned only for a null subscriber.
     */
    public static String describirAbonado(Abonado abonado) {
        if (abonado == null) {
            return "";
        }
        String numero = safe(abonado.getNumeroMostrado());
        String alias = safe(abonado.getAlias());
        if (numero.isEmpty()) {
            numero = abonado.getIdAbonado() == null ? "ABONADO" : "ABONADO #" + abonado.getIdAbonado();
        }
        String descripcion = numero;
        if (!alias.isEmpty() && !alias.equalsIgnoreCase(numero)) {
            descripcion += " - " + alias;
        }
        if (!abonado.isActivo()) {
            descripcion += " [inactivo]";
        }
        return descripcion;
    }

    /**
     * Sort key for the available list: the trimmed normalized key, or the full description when
     * that key is blank.
     */
    private static String descripcionOrdenAbonado(Abonado abonado) {
        String clave = abonado == null ? "" : safe(abonado.getClaveNormalizada());
        if (!clave.isEmpty()) {
            return clave;
        }
        return describirAbonado(abonado);
    }

    /**
     * Field-by-field copy stored in the available list, so later changes to the original object do
     * not reach that list.
     */
    private Abonado copiarAbonado(Abonado origen) {
        Abonado copia = new Abonado();
        copia.setIdAbonado(origen.getIdAbonado());
        copia.setNumeroMostrado(origen.getNumeroMostrado());
        copia.setClaveNormalizada(origen.getClaveNormalizada());
        copia.setAlias(origen.getAlias());
        copia.setObservaciones(origen.getObservaciones());
        copia.setFuenteAlta(origen.getFuenteAlta());
        copia.setFechaAlta(origen.getFechaAlta());
        copia.setColorMapa(origen.getColorMapa());
        copia.setActivo(origen.isActivo());
        return copia;
    }

    /**
     * Null-safe trim used to build deduplication keys, sort keys and descriptions.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Read-only result of one synchronization, holding unmodifiable views over the lists built by
     * the service.
     */
    public static final class DatosSincronizacionMapa {
        private final int cantidadEventos;
        private final List<ContextoEventoKMZ> contextos;
        private final List<Abonado> abonadosDisponibles;
        private final boolean haySinAsignar;

        private DatosSincronizacionMapa(int cantidadEventos,
                                        List<ContextoEventoKMZ> contextos,
                                        List<Abonado> abonadosDisponibles,
                                        boolean haySinAsignar) {
            // A negative count is stored as zero and null lists as empty lists, so the getters
            // never return null.
            this.cantidadEventos = Math.max(0, cantidadEventos);
            this.contextos = contextos == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(contextos);
            this.abonadosDisponibles = abonadosDisponibles == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(abonadosDisponibles);
            this.haySinAsignar = haySinAsignar;
        }

        public int getCantidadEventos() {
            return cantidadEventos;
        }

        public List<ContextoEventoKMZ> getContextos() {
            return contextos;
        }

        public List<Abonado> getAbonadosDisponibles() {
            return abonadosDisponibles;
        }

        public boolean isHaySinAsignar() {
            return haySinAsignar;
        }

        /**
         * One representation per event-subscriber pair plus one per unassigned event, which is the
         * size of the context list.
         */
        public int getCantidadRepresentacionesSolicitadas() {
            return contextos.size();
        }
    }
}
