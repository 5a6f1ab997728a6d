/*
 * Applies an edit or a deletion to a stored cell event and then brings its abonado relations back
 * in line with the manual-assignment rules held by ServicioAbonados. Reconciliation reads the
 * event's current relations and asks, for each active abonado, whether the single event is
 * compatible. It withdraws relations that are not, adds MANUAL relations that are missing, then
 * retires abonados left without events. Batch reconciliation queues the withdrawals until every
 * event has added its relations and sweeps once at the end. Both services are fixed at
 * construction and handle every read and write.
 */
package Servicios;

import Modelo.Abonado;
import Modelo.EventoAbonado;
import Modelo.EventoCelda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Orquestación de la edición de un evento histórico y sus relaciones
 * por abonado. La persistencia se delega a {@link ServicioEventos} y
 * {@link ServicioAbonados}.
 */
public class ServicioEdicionCentralizadaEventosAbonados {

    private final ServicioEventos servicioEventos;
    private final ServicioAbonados servicioAbonados;

    public ServicioEdicionCentralizadaEventosAbonados() {
        // Default wiring; the label passed to ServicioAbonados is used as is.
        this(new ServicioEventos(), new ServicioAbonados("EDICION_EVENTO_CENTRALIZADO"));
    }

    /**
     * Both collaborators are required up front so no later call has to check them.
     */
    public ServicioEdicionCentralizadaEventosAbonados(ServicioEventos servicioEventos,
                                                      ServicioAbonados servicioAbonados) {
        if (servicioEventos == null || servicioAbonados == null) {
            throw new IllegalArgumentException("Los servicios de edición centralizada no pueden ser nulos.");
        }
        this.servicioEventos = servicioEventos;
        this.servicioAbonados = servicioAbonados;
    }

    /**
     * Actualiza el evento y revalida sus relaciones con las reglas de asignación manual:
     * se retiran las relaciones que dejan de ser compatibles y se agregan las compatibles faltantes.
     */
    public ResultadoEdicion actualizarEvento(
            int idEvento,
            String idCelda,
            String calle,
            String nro,
            String localidad,
            String provincia,
            String latitud,
            String longitud,
            String azimut,
            String radioCobertura,
            String apertura,
            String empresa,
            String expediente,
            String origen,
            String destino,
            String inicio,
            String fin) {

        // The event is reloaded from storage and every listed field is overwritten, so values the
        // caller leaves null are stored as empty strings rather than kept; all values are trimmed.
        validarIdEvento(idEvento);
        EventoCelda evento = servicioEventos.obtenerPorId(idEvento);
        if (evento == null) {
            throw new IllegalStateException("El evento seleccionado ya no existe en la base de datos.");
        }

        evento.setIdCelda(texto(idCelda));
        evento.setCalle(texto(calle));
        evento.setNro(texto(nro));
        evento.setLocalidad(texto(localidad));
        evento.setProvincia(texto(provincia));
        evento.setLatitud(texto(latitud));
        evento.setLongitud(texto(longitud));
        evento.setAzimut(texto(azimut));
        evento.setRadioCobertura(texto(radioCobertura));
        evento.setApertura(texto(apertura));
        evento.setOrigen(texto(origen));
        evento.setDestino(texto(destino));
        evento.setInicio(texto(inicio));
        evento.setFin(texto(fin));
        // empresa y expediente no se aplican al evento.

        if (!servicioEventos.actualizarPorId(evento)) {
            throw new IllegalStateException("No se pudo actualizar el evento centralizado.");
        }

        // Reconciliation runs only after the update reports success, and it reads the event again
        // from storage.
        ResultadoReconciliacion reconciliacion = reconciliarRelacionesEvento(idEvento);
        // The result carries the edited object and the single-event reconciliation figures,
        // including that call's own sweep of abonados without events.
        return new ResultadoEdicion(evento,
                reconciliacion.getIdsAbonadosAfectados(),
                reconciliacion.getRelacionesRetiradas(),
                reconciliacion.getRelacionesAgregadas(),
                reconciliacion.getAbonadosRetirados());
    }

    /**
     * Revalida las relaciones de varios eventos. Los identificadores nulos, no positivos o
     * repetidos se descartan y cada evento se procesa una sola vez. Al finalizar, se retiran
     * los abonados que hayan quedado sin eventos.
     */
    public ResultadoReconciliacion reconciliarRelacionesEventos(Collection<Integer> idsEventos) {
        // Example: [5, null, -1, 5, 8] keeps {5, 8} in that order, and eventosProcesados is 2.
        Set<Integer> idsSeguros = new LinkedHashSet<Integer>();
        if (idsEventos != null) {
            for (Integer idEvento : idsEventos) {
                if (idEvento != null && idEvento > 0) {
                    idsSeguros.add(idEvento);
                }
            }
        }

        Set<Long> abonadosAfectados = new LinkedHashSet<Long>();
        int retiradas = 0;
        int agregadas = 0;
        // Events are processed in first-seen order. If an event no longer exists, the resulting
        // IllegalStateException stops the batch, and events already reconciled keep their changes.
        // Incompatible relations are withdrawn only after every event has added its compatible
        // ones, so an abonado is not retired while a later event of the batch still relates to it.
        List<long[]> retirosPendientes = new ArrayList<long[]>();
        try {
            for (Integer idEvento : idsSeguros) {
                ResultadoReconciliacion parcial = reconciliarRelacionesEvento(idEvento, retirosPendientes);
                abonadosAfectados.addAll(parcial.getIdsAbonadosAfectados());
                agregadas += parcial.getRelacionesAgregadas();
            }
        } finally {
            // The finally block applies queued withdrawals even when a later event throws; only
            // those that quitarEvento confirms are counted and their abonados reported as
            // affected.
            for (long[] retiro : retirosPendientes) {
                if (servicioAbonados.quitarEvento(retiro[0], retiro[1])) {
                    retiradas++;
                    abonadosAfectados.add(retiro[1]);
                }
            }
        }

        // The reported abonadosRetirados comes only from this final sweep; events in the batch
        // are reconciled without a sweep of their own.
        int abonadosRetirados = servicioAbonados.retirarAbonadosSinEventos();
        // Reached only when every event reconciled without throwing; after an exception the queued
        // withdrawals are applied, but the sweep above and this result are skipped.
        return new ResultadoReconciliacion(idsSeguros.size(), abonadosAfectados,
                retiradas, agregadas, abonadosRetirados);
    }

    /** Reconciliación sobre el estado final de un único evento ya editado. */
    public ResultadoReconciliacion reconciliarRelacionesEvento(int idEvento) {
        // Single-event form: withdrawals happen immediately and the sweep of abonados without
        // events runs at the end.
        return reconciliarRelacionesEvento(idEvento, null);
    }

    /** With a list, incompatible relations are queued there instead of withdrawn. */
    private ResultadoReconciliacion reconciliarRelacionesEvento(int idEvento, List<long[]> retirosPendientes) {
        // Reads the stored event only to confirm it exists; compatibility is decided by
        // ServicioAbonados from the id.
        validarIdEvento(idEvento);
        EventoCelda evento = servicioEventos.obtenerPorId(idEvento);
        if (evento == null) {
            throw new IllegalStateException("El evento que se intenta reconciliar ya no existe.");
        }

        // Compatibility is asked for this one event, so a non-empty answer for an abonado means
        // exactly this event is compatible with it.
        List<Integer> unicoEvento = Collections.singletonList(idEvento);
        Set<Long> relacionesExistentes = new LinkedHashSet<Long>();
        Set<Long> abonadosCompatibles = new LinkedHashSet<Long>();
        Set<Long> abonadosAfectados = new LinkedHashSet<Long>();
        int retiradas = 0;
        int agregadas = 0;

        // Only relations with a positive abonado id are considered, and the set removes
        // duplicates.
        List<EventoAbonado> relaciones = servicioAbonados.listarAsignacionesPorEvento(idEvento);
        if (relaciones != null) {
            for (EventoAbonado relacion : relaciones) {
                if (relacion != null && relacion.getIdAbonado() != null && relacion.getIdAbonado() > 0L) {
                    relacionesExistentes.add(relacion.getIdAbonado());
                }
            }
        }

        // Every active abonado is tested with one service call each, so the cost grows with the
        // number of active abonados.
        List<Abonado> abonadosActivos = servicioAbonados.listarActivos();
        if (abonadosActivos != null) {
            for (Abonado abonado : abonadosActivos) {
                if (abonado == null || abonado.getIdAbonado() == null || abonado.getIdAbonado() <= 0L) {
                    continue;
                }
                long idAbonado = abonado.getIdAbonado();
                List<Integer> compatibles = servicioAbonados
                        .obtenerEventosCompatiblesAsignacionManual(idAbonado, unicoEvento);
                if (compatibles != null && !compatibles.isEmpty()) {
                    abonadosCompatibles.add(idAbonado);
                }
            }
        }

        // Iterates over a copy because relacionesExistentes is modified inside the loop. Example:
        // related {3, 4}, compatible {4, 9}: 3 is withdrawn or queued, 4 is kept and reported as
        // affected, and 9 is assigned as MANUAL.
        for (Long idAbonado : new LinkedHashSet<Long>(relacionesExistentes)) {
            if (abonadosCompatibles.contains(idAbonado)) {
                continue;
            }
            // In a batch the pair is queued and neither counted nor reported here; the batch
            // counts it when it is applied.
            if (retirosPendientes != null) {
                retirosPendientes.add(new long[] {idEvento, idAbonado});
                continue;
            }
            // Counts and reports only when the service confirms the withdrawal.
            if (servicioAbonados.quitarEvento(idEvento, idAbonado)) {
                retiradas++;
                relacionesExistentes.remove(idAbonado);
                abonadosAfectados.add(idAbonado);
            }
        }

        // Compatible abonados already related are reported as affected without a write; missing
        // ones are assigned with the MANUAL marker and counted only if asignarEvento confirms.
        for (Long idAbonado : abonadosCompatibles) {
            if (relacionesExistentes.contains(idAbonado)) {
                abonadosAfectados.add(idAbonado);
                continue;
            }
            if (servicioAbonados.asignarEvento(idEvento, idAbonado, "MANUAL", null)) {
                agregadas++;
                relacionesExistentes.add(idAbonado);
                abonadosAfectados.add(idAbonado);
            }
        }

        // A single-event call sweeps abonados left without events; a batch sweeps only once at
        // the end.
        int abonadosRetirados = retirosPendientes == null ? servicioAbonados.retirarAbonadosSinEventos() : 0;
        // eventosProcesados is always 1 here; in a batch abonadosRetirados is 0 because the batch
        // sweeps later.
        return new ResultadoReconciliacion(1, abonadosAfectados, retiradas, agregadas, abonadosRetirados);
    }

    /**
     * Elimina el evento, reenumera el orden de los eventos restantes y retira los
     * abonados que hayan quedado sin eventos.
     */
    public ResultadoEliminacion eliminarEvento(int idEvento) {
        // Relations are listed before the delete so the result can still name the abonados that
        // had this event.
        validarIdEvento(idEvento);
        EventoCelda evento = servicioEventos.obtenerPorId(idEvento);
        if (evento == null) {
            throw new IllegalStateException("El evento seleccionado ya no existe en la base de datos.");
        }

        Set<Long> abonadosAfectados = new LinkedHashSet<Long>();
        List<EventoAbonado> relaciones = servicioAbonados.listarAsignacionesPorEvento(idEvento);
        if (relaciones != null) {
            for (EventoAbonado relacion : relaciones) {
                if (relacion == null || relacion.getIdAbonado() == null || relacion.getIdAbonado() <= 0L) {
                    continue;
                }
                abonadosAfectados.add(relacion.getIdAbonado());
            }
        }

        // Counts distinct abonados, not raw relation rows: two relations to the same abonado count
        // once.
        int cantidadRelaciones = abonadosAfectados.size();
        if (!servicioEventos.eliminarPorIdYReenumerar(idEvento)) {
            throw new IllegalStateException("No se pudo eliminar el evento centralizado.");
        }

        int abonadosRetirados = servicioAbonados.retirarAbonadosSinEventos();
        // ordenAnterior comes from the event read before deletion; a null order becomes 0.
        return new ResultadoEliminacion(idEvento, evento.getOrden() == null ? 0 : evento.getOrden(),
                abonadosAfectados, cantidadRelaciones, abonadosRetirados);
    }

    private void validarIdEvento(int idEvento) {
        if (idEvento <= 0) {
            throw new IllegalArgumentException("idEvento debe ser mayor que cero.");
        }
    }

    /**
     * Null becomes empty and other values are trimmed, so clearing a field in the caller stores an
     * empty string.
     */
    private String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Result of actualizarEvento; ids are copied in, counts are clamped to zero or more, and later
     * changes to the passed collection do not alter it.
     */
    public static final class ResultadoEdicion {
        private final EventoCelda evento;
        private final Set<Long> idsAbonadosAfectados;
        private final int relacionesRetiradas;
        private final int relacionesAgregadas;
        private final int abonadosRetirados;

        private ResultadoEdicion(EventoCelda evento,
                                 Collection<Long> idsAbonadosAfectados,
                                 int relacionesRetiradas,
                                 int relacionesAgregadas,
                                 int abonadosRetirados) {
            this.evento = evento;
            this.idsAbonadosAfectados = new LinkedHashSet<Long>();
            if (idsAbonadosAfectados != null) {
                this.idsAbonadosAfectados.addAll(idsAbonadosAfectados);
            }
            this.relacionesRetiradas = Math.max(0, relacionesRetiradas);
            this.relacionesAgregadas = Math.max(0, relacionesAgregadas);
            this.abonadosRetirados = Math.max(0, abonadosRetirados);
        }

        public EventoCelda getEvento() { return evento; }
        /**
         * Each call returns a new unmodifiable list in insertion order.
         */
        public List<Long> getIdsAbonadosAfectados() {
            return Collections.unmodifiableList(new ArrayList<Long>(idsAbonadosAfectados));
        }
        public int getRelacionesRetiradas() { return relacionesRetiradas; }
        public int getRelacionesAgregadas() { return relacionesAgregadas; }
        public int getAbonadosRetirados() { return abonadosRetirados; }
    }

    /**
     * Result of eliminarEvento, with the same copying and clamping as ResultadoEdicion;
     * relacionesEliminadas holds the distinct abonado count computed before the delete.
     */
    public static final class ResultadoEliminacion {
        private final int idEvento;
        private final int ordenAnterior;
        private final Set<Long> idsAbonadosAfectados;
        private final int relacionesEliminadas;
        private final int abonadosRetirados;

        private ResultadoEliminacion(int idEvento,
                                     int ordenAnterior,
                                     Set<Long> idsAbonadosAfectados,
                                     int relacionesEliminadas,
                                     int abonadosRetirados) {
            this.idEvento = idEvento;
            this.ordenAnterior = Math.max(0, ordenAnterior);
            this.idsAbonadosAfectados = new LinkedHashSet<Long>();
            if (idsAbonadosAfectados != null) {
                this.idsAbonadosAfectados.addAll(idsAbonadosAfectados);
            }
            this.relacionesEliminadas = Math.max(0, relacionesEliminadas);
            this.abonadosRetirados = Math.max(0, abonadosRetirados);
        }

        public int getIdEvento() { return idEvento; }
        public int getOrdenAnterior() { return ordenAnterior; }
        public List<Long> getIdsAbonadosAfectados() {
            return Collections.unmodifiableList(new ArrayList<Long>(idsAbonadosAfectados));
        }
        public int getRelacionesEliminadas() { return relacionesEliminadas; }
        public int getAbonadosRetirados() { return abonadosRetirados; }
    }

    /**
     * Shared by single-event and batch reconciliation; unlike the other results it also drops null
     * and non-positive abonado ids while copying.
     */
    public static final class ResultadoReconciliacion {
        private final int eventosProcesados;
        private final Set<Long> idsAbonadosAfectados;
        private final int relacionesRetiradas;
        private final int relacionesAgregadas;
        private final int abonadosRetirados;

        private ResultadoReconciliacion(int eventosProcesados,
                                        Collection<Long> idsAbonadosAfectados,
                                        int relacionesRetiradas,
                                        int relacionesAgregadas,
                                        int abonadosRetirados) {
            this.eventosProcesados = Math.max(0, eventosProcesados);
            this.idsAbonadosAfectados = new LinkedHashSet<Long>();
            if (idsAbonadosAfectados != null) {
                for (Long id : idsAbonadosAfectados) {
                    if (id != null && id > 0L) {
                        this.idsAbonadosAfectados.add(id);
                    }
                }
            }
            this.relacionesRetiradas = Math.max(0, relacionesRetiradas);
            this.relacionesAgregadas = Math.max(0, relacionesAgregadas);
            this.abonadosRetirados = Math.max(0, abonadosRetirados);
        }

        public int getEventosProcesados() { return eventosProcesados; }
        public List<Long> getIdsAbonadosAfectados() {
            return Collections.unmodifiableList(new ArrayList<Long>(idsAbonadosAfectados));
        }
        public int getRelacionesRetiradas() { return relacionesRetiradas; }
        public int getRelacionesAgregadas() { return relacionesAgregadas; }
        public int getAbonadosRetirados() { return abonadosRetirados; }
    }
}
