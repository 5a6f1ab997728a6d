/*
 * Finds cell events that have no subscriber relation yet, collects the phone-like numbers in their
 * origin and destination, and writes the event–subscriber relations that the user finally chooses.
 * analizar opens one connection, loads active subscribers and an index from normalized key to
 * subscriber (direct keys plus aliases), then streams the pending events, keeping their ids in
 * ascending order and counting each candidate key. aplicar takes that analysis and a decision,
 * resolves one subscriber per selection, and merges selections that land on the same subscriber
 * id. In one transaction it walks the events in the analysed id range, writes relations in
 * batches, commits, and then records one audit entry. aplicar depends on the ascending id order
 * that analizar produces.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.EventoAbonadoDAO;

import Modelo.Abonado;
import Modelo.EventoAbonado;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analiza los eventos que quedaron sin abonado asignado tras una importación
 * y aplica sobre ellos la decisión final de asociación.
 */
public class ServicioAsociacionFinalLoteImportacion {

    /**
     * A number is a candidate only if it has between 6 and 18 digits, both ends included; for
     * example "12345" is dropped and "5512345678" is kept.
     */
    private static final int MINIMO_DIGITOS_CANDIDATO = 6;
    private static final int MAXIMO_DIGITOS_CANDIDATO = 18;
    /**
     * Relations are queued per subscriber and written in batches once a queue reaches this size.
     */
    private static final int TAMANO_LOTE_RELACIONES = 2000;
    /**
     * Computed once per aplicar call, so every relation written in that call carries the same
     * assignment timestamp.
     */
    private static final DateTimeFormatter FORMATO_FECHA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
    private final EventoAbonadoDAO eventoAbonadoDAO = new EventoAbonadoDAO();
    private final ServicioAuditoria servicioAuditoria = new ServicioAuditoria();

    /**
     * Construye el resumen de números candidatos de los eventos sin abonado.
     * Solo conserva los identificadores de evento y los candidatos agrupados
     * por clave normalizada.
     */
    public AnalisisFinalLote analizar(boolean todoDataset,
                                      int idEventoMaximoInicial) {
        // Insertion-ordered map from normalized key to its counters. The display number of a key
        // is the first raw text seen for it.
        Map<String, CandidatoMutable> porClave = new LinkedHashMap<>();
        // Holds every pending event id in the ascending order of the query; aplicar later merges
        // against this order.
        ListaEnterosCompacta idsObjetivo = new ListaEnterosCompacta();
        List<Abonado> abonadosActivos;
        Map<String, Abonado> abonadoPorClave;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            abonadosActivos = listarAbonadosActivos(con);
            abonadoPorClave = construirIndiceAbonadosActivos(con, abonadosActivos);

            String sql = construirSqlEventosPendientes(todoDataset);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                if (!todoDataset) {
                    // In incremental mode only events whose id is above the given one are read; a
                    // negative value is treated as 0.
                    ps.setInt(1, Math.max(0, idEventoMaximoInicial));
                }

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int idEvento = rs.getInt("id_evento");
                        String origen = limpiar(rs.getString("origen"));
                        String destino = limpiar(rs.getString("destino"));

                        idsObjetivo.agregar(idEvento);
                        // The event id is recorded even when neither number qualifies as a
                        // candidate, so aplicar can still reach it through a whole-batch
                        // selection.
                        agregarCandidatosEvento(porClave, origen, destino);
                    }
                }
            }
        } catch (SQLException ex) {
            // The SQLException is wrapped so callers do not have to handle a checked exception;
            // the try-with-resources has already closed the connection at this point.
            throw new RuntimeException(
                    "No se pudieron analizar los eventos sin asignar del lote.",
                    ex
            );
        }

        List<CandidatoFinalLote> candidatos = new ArrayList<>();
        for (CandidatoMutable mutable : porClave.values()) {
            candidatos.add(new CandidatoFinalLote(
                    mutable.numeroMostrado,
                    mutable.claveNormalizada,
                    mutable.cantidadEventos,
                    mutable.coincidenciasOrigen,
                    mutable.coincidenciasDestino,
                    abonadoPorClave.get(mutable.claveNormalizada)
            ));
        }

        // Candidates that already match an active subscriber come first, because reversing the
        // natural false-before-true order of the boolean puts true first. Within each group,
        // larger event counts come first, and ties are ordered by display number ignoring case.
        candidatos.sort(
                Comparator.comparing(CandidatoFinalLote::tieneAbonadoExistente).reversed()
                        .thenComparing(
                                CandidatoFinalLote::getCantidadEventos,
                                Comparator.reverseOrder()
                        )
                        .thenComparing(
                                CandidatoFinalLote::getNumeroMostrado,
                                String.CASE_INSENSITIVE_ORDER
                        )
        );

        return new AnalisisFinalLote(
                idsObjetivo.aArreglo(),
                candidatos,
                abonadosActivos
        );
    }

    /**
     * Recorre por id_evento los eventos del análisis y asigna los abonados
     * seleccionados a los eventos que entran en su alcance.
     */
    public ResultadoAplicacion aplicar(
            AnalisisFinalLote analisis,
            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision,
            ProgresoListener progresoListener
    ) {
        // A missing analysis is a caller error. A missing decision is not: it just means there is
        // nothing to apply.
        if (analisis == null) {
            throw new IllegalArgumentException(
                    "El análisis final no puede ser nulo."
            );
        }

        // A null decision, or one that asks only for the general option, returns an empty result
        // without opening a connection.
        if (decision == null || decision.isSoloGeneral()) {
            return new ResultadoAplicacion(0, 0, Collections.<ResultadoAbonado>emptyList());
        }

        int[] idsObjetivo = analisis.idsObjetivo;
        if (idsObjetivo.length == 0) {
            return new ResultadoAplicacion(0, 0, Collections.<ResultadoAbonado>emptyList());
        }

        List<ServicioAsociacionAsistidaImportacion.SeleccionAbonado> selecciones =
                decision.getSelecciones();

        // Reached only when there are pending events and an actual decision, so an empty selection
        // list at this point is rejected.
        if (selecciones == null || selecciones.isEmpty()) {
            throw new IllegalArgumentException(
                    "Debe existir al menos una selección de abonado."
            );
        }

        ServicioAbonados servicioAbonados =
                new ServicioAbonados("ASOCIACION_FINAL_LOTE");

        Map<Long, SeleccionAplicacion> aplicacionesPorAbonado =
                new LinkedHashMap<>();

        for (ServicioAsociacionAsistidaImportacion.SeleccionAbonado seleccion
                : selecciones) {
            // Null entries are skipped. If every entry is null, the empty check below returns an
            // empty result.
            if (seleccion == null) {
                continue;
            }

            String numero = limpiar(seleccion.getNumero());
            // Unlike analizar, this does not apply the 6 to 18 digit filter. Any number that
            // normalizes to a non-empty key is accepted.
            String clave = normalizador.normalizar(numero);
            if (clave.isEmpty()) {
                throw new IllegalArgumentException(
                        "El número " + numero + " no puede normalizarse."
                );
            }

            // The chosen number and alias are turned into a persisted subscriber, with empty
            // observations and this service's source tag. This happens before the relation
            // transaction below is opened.
            Abonado abonado = servicioAbonados.crearORecuperarAbonado(
                    numero,
                    seleccion.getAlias(),
                    "",
                    "ASOCIACION_FINAL_LOTE"
            );

            // A usable subscriber needs a positive id, because that id becomes the merge key and
            // the id stored on every relation.
            if (abonado == null || abonado.getIdAbonado() == null
                    || abonado.getIdAbonado() <= 0L) {
                throw new IllegalStateException(
                        "No se pudo resolver el abonado " + numero + "."
                );
            }

            // Two selections that resolve to the same subscriber id share one SeleccionAplicacion,
            // so their keys are combined and a single whole-batch scope covers both.
            SeleccionAplicacion aplicacion = aplicacionesPorAbonado.get(
                    abonado.getIdAbonado()
            );
            if (aplicacion == null) {
                aplicacion = new SeleccionAplicacion(abonado);
                aplicacionesPorAbonado.put(abonado.getIdAbonado(), aplicacion);
            }

            aplicacion.agregarSeleccion(seleccion, clave);
        }

        List<SeleccionAplicacion> aplicaciones = new ArrayList<>(
                aplicacionesPorAbonado.values()
        );

        if (aplicaciones.isEmpty()) {
            return new ResultadoAplicacion(0, 0, Collections.<ResultadoAbonado>emptyList());
        }

        int totalAsignadas = 0;
        int procesados = 0;
        int ultimoPorcentaje = -1;
        String fechaAsignacion = LocalDateTime.now().format(FORMATO_FECHA);

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Every relation batch goes into a single transaction, so either all relations of the
            // call are committed or none are.
            con.setAutoCommit(false);

            try {
                int primerId = idsObjetivo[0];
                int ultimoId = idsObjetivo[idsObjetivo.length - 1];

                // The query reads every event between the first and last target id, including
                // events that are not targets. The merge loop below skips those. The targets are
                // not checked again for existing relations here.
                String sql =
                        "SELECT id_evento, origen, destino " +
                        "FROM eventos_celda " +
                        "WHERE id_evento BETWEEN ? AND ? " +
                        "ORDER BY id_evento ASC;";

                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    ps.setInt(1, primerId);
                    ps.setInt(2, ultimoId);

                    try (ResultSet rs = ps.executeQuery()) {
                        int indiceObjetivo = 0;

                        // Two-pointer merge over two ascending sequences. For example, with
                        // targets [10, 12, 15] and rows 10, 11, 12, 13, 14, 15: rows 11, 13 and 14
                        // are skipped and the other three are processed. The loop stops once the
                        // targets run out.
                        while (rs.next() && indiceObjetivo < idsObjetivo.length) {
                            int idEvento = rs.getInt("id_evento");

                            while (indiceObjetivo < idsObjetivo.length
                                    && idsObjetivo[indiceObjetivo] < idEvento) {
                                indiceObjetivo++;
                            }

                            if (indiceObjetivo >= idsObjetivo.length) {
                                break;
                            }

                            // The row id lies between two target ids, so it is not a pending
                            // event.
                            if (idsObjetivo[indiceObjetivo] != idEvento) {
                                continue;
                            }

                            String origen = limpiar(rs.getString("origen"));
                            String destino = limpiar(rs.getString("destino"));
                            // These keys must be produced by the same normalizer that produced the
                            // selection keys, because debeAsignar compares them as plain text.
                            String claveOrigen = normalizador.normalizar(origen);
                            String claveDestino = normalizador.normalizar(destino);

                            // One event can receive a relation for several subscribers when it
                            // matches more than one selection, or when any of them covers the
                            // whole batch.
                            for (SeleccionAplicacion aplicacion : aplicaciones) {
                                if (!aplicacion.debeAsignar(claveOrigen, claveDestino)) {
                                    continue;
                                }

                                EventoAbonado relacion = new EventoAbonado();
                                relacion.setIdEvento(idEvento);
                                relacion.setIdAbonado(aplicacion.abonado.getIdAbonado());
                                relacion.setOrigenAsignacion("MANUAL");
                                relacion.setIdImportacion(null);
                                relacion.setFechaAsignacion(fechaAsignacion);

                                aplicacion.lote.add(relacion);
                                // solicitadas counts relations queued. asignadas only grows by the
                                // count the DAO returns for each batch written.
                                aplicacion.solicitadas++;
                                // Flushing at 2000 keeps each queue bounded on large batches, and
                                // the writes stay inside the same transaction.
                                if (aplicacion.lote.size() >= TAMANO_LOTE_RELACIONES) {
                                    aplicacion.asignadas +=
                                            eventoAbonadoDAO.asignarTodos(con, aplicacion.lote);
                                    aplicacion.lote.clear();
                                }
                            }

                            indiceObjetivo++;
                            // procesados counts only target events actually found in the range.
                            // The final progress report therefore fires only if every target id is
                            // present.
                            procesados++;

                            if (progresoListener != null
                                    && (procesados % 5000 == 0
                                    || procesados == idsObjetivo.length)) {
                                // The product is computed in long so it cannot overflow int. For
                                // example, 5000 of 12000 gives 500000 / 12000 = 41 percent.
                                int porcentaje = (int) Math.min(
                                        100L,
                                        (procesados * 100L)
                                                / Math.max(1, idsObjetivo.length)
                                );

                                // Only a change in percentage is reported, so the listener never
                                // receives the same value twice in a row.
                                if (porcentaje != ultimoPorcentaje) {
                                    progresoListener.actualizar(
                                            porcentaje,
                                            "Aplicando asociación final: "
                                                    + procesados
                                                    + " de "
                                                    + idsObjetivo.length
                                                    + " evento(s)."
                                    );
                                    ultimoPorcentaje = porcentaje;
                                }
                            }
                        }
                    }
                }

                // Queues left below the batch size are written here, before the commit. Skipping
                // this step would drop the last partial batch of each subscriber.
                for (SeleccionAplicacion aplicacion : aplicaciones) {
                    if (!aplicacion.lote.isEmpty()) {
                        aplicacion.asignadas +=
                                eventoAbonadoDAO.asignarTodos(con, aplicacion.lote);
                        aplicacion.lote.clear();
                    }
                    totalAsignadas += aplicacion.asignadas;
                }

                con.commit();

            } catch (Exception ex) {
                try {
                    // A rollback failure is attached to the original error instead of replacing
                    // it.
                    con.rollback();
                } catch (SQLException rollbackEx) {
                    ex.addSuppressed(rollbackEx);
                }

                // Runtime failures, including those from selection or DAO code, are rethrown
                // unchanged. Only checked exceptions are wrapped.
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }

                throw new RuntimeException(
                        "No se pudo aplicar la asociación final del lote.",
                        ex
                );
            }
        } catch (SQLException ex) {
            // Only SQLExceptions thrown outside the inner try reach this catch: opening the
            // connection, switching off auto-commit, or closing the connection.
            throw new RuntimeException(
                    "No se pudo abrir la transacción de asociación final.",
                    ex
            );
        }

        List<ResultadoAbonado> resultados = new ArrayList<>();
        StringBuilder detalleAuditoria = new StringBuilder();

        for (SeleccionAplicacion aplicacion : aplicaciones) {
            resultados.add(
                    new ResultadoAbonado(
                            aplicacion.abonado,
                            aplicacion.solicitadas,
                            aplicacion.asignadas,
                            aplicacion.getAlcanceResultado()
                    )
            );

            // Builds entries such as "5512345678=3(SOLO_COINCIDENCIAS)", joined by "; ".
            if (detalleAuditoria.length() > 0) {
                detalleAuditoria.append("; ");
            }
            detalleAuditoria
                    .append(aplicacion.abonado.getNumeroMostrado())
                    .append('=')
                    .append(aplicacion.asignadas)
                    .append('(')
                    .append(aplicacion.getAlcanceResultado().name())
                    .append(')');
        }

        // The audit entry is written only after a successful commit, so a failed application
        // leaves no audit record from this method.
        servicioAuditoria.registrar(
                "ABONADOS",
                "ASOCIACION_FINAL_LOTE",
                "eventos_objetivo=" + idsObjetivo.length
                        + "; abonados=" + aplicaciones.size()
                        + "; relaciones=" + totalAsignadas
                        + "; detalle=" + detalleAuditoria,
                totalAsignadas
        );

        return new ResultadoAplicacion(
                idsObjetivo.length,
                totalAsignadas,
                resultados
        );
    }

    /**
     * Pending means the event has no row at all in evento_abonado. In incremental mode one
     * positional parameter is added, which analizar binds as index 1.
     */
    private String construirSqlEventosPendientes(boolean todoDataset) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT e.id_evento, e.origen, e.destino ")
                .append("FROM eventos_celda e WHERE ");

        if (!todoDataset) {
            sql.append("e.id_evento > ? AND ");
        }

        sql.append("NOT EXISTS (SELECT 1 FROM evento_abonado ea ")
                .append("WHERE ea.id_evento = e.id_evento) ")
                .append("ORDER BY e.id_evento ASC;");

        return sql.toString();
    }

    /**
     * Origin and destination are each counted toward their own key. An event whose two numbers
     * share a key adds only 1 to that key's event count, but adds 1 to both its origin and its
     * destination match counts. For example, origin and destination "5512345678" give events 1,
     * origin 1, destination 1.
     */
    private void agregarCandidatosEvento(
            Map<String, CandidatoMutable> porClave,
            String origen,
            String destino
    ) {
        String claveOrigen = claveCandidata(origen);
        String claveDestino = claveCandidata(destino);

        if (!claveOrigen.isEmpty()) {
            CandidatoMutable candidato = obtenerCandidato(
                    porClave,
                    origen,
                    claveOrigen
            );
            candidato.cantidadEventos++;
            candidato.coincidenciasOrigen++;
        }

        if (!claveDestino.isEmpty()) {
            CandidatoMutable candidato = obtenerCandidato(
                    porClave,
                    destino,
                    claveDestino
            );
            // The comparison ignores case, matching how debeAsignar compares keys.
            if (!claveDestino.equalsIgnoreCase(claveOrigen)) {
                candidato.cantidadEventos++;
            }
            candidato.coincidenciasDestino++;
        }
    }

    /**
     * Get-or-create on the key. The display number is fixed by the first occurrence and is never
     * overwritten.
     */
    private CandidatoMutable obtenerCandidato(
            Map<String, CandidatoMutable> porClave,
            String numeroMostrado,
            String clave
    ) {
        CandidatoMutable candidato = porClave.get(clave);
        if (candidato == null) {
            candidato = new CandidatoMutable(numeroMostrado, clave);
            porClave.put(clave, candidato);
        }
        return candidato;
    }

    /**
     * The range check uses the extracted digits only; the returned key comes from the normalizer
     * on the full text.
     */
    private String claveCandidata(String numero) {
        String digitos = normalizador.extraerDigitos(numero);
        if (digitos.length() < MINIMO_DIGITOS_CANDIDATO
                || digitos.length() > MAXIMO_DIGITOS_CANDIDATO) {
            return "";
        }
        return normalizador.normalizar(numero);
    }

    /**
     * Every row returned has activo = 1, so every subscriber built here is marked active.
     * Ascending id order matters for the index built next.
     */
    private List<Abonado> listarAbonadosActivos(Connection con)
            throws SQLException {
        List<Abonado> abonados = new ArrayList<>();
        String sql =
                "SELECT id_abonado, numero_mostrado, clave_normalizada, alias, " +
                "observaciones, fuente_alta, fecha_alta, activo " +
                "FROM abonados WHERE activo = 1 ORDER BY id_abonado ASC;";

        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Abonado abonado = new Abonado();
                abonado.setIdAbonado(rs.getLong("id_abonado"));
                abonado.setNumeroMostrado(rs.getString("numero_mostrado"));
                abonado.setClaveNormalizada(rs.getString("clave_normalizada"));
                abonado.setAlias(rs.getString("alias"));
                abonado.setObservaciones(rs.getString("observaciones"));
                abonado.setFuenteAlta(rs.getString("fuente_alta"));
                abonado.setFechaAlta(rs.getString("fecha_alta"));
                abonado.setActivo(rs.getInt("activo") == 1);
                abonados.add(abonado);
            }
        }

        return abonados;
    }

    /**
     * Indexes both the direct key of each active subscriber and the keys of its aliases. Aliases
     * that belong to inactive or unknown subscribers are ignored, because porId holds only active
     * ones.
     */
    private Map<String, Abonado> construirIndiceAbonadosActivos(
            Connection con,
            List<Abonado> abonadosActivos
    ) throws SQLException {
        Map<Long, Abonado> porId = new HashMap<>();
        Map<String, Abonado> porClave = new HashMap<>();

        for (Abonado abonado : abonadosActivos) {
            if (abonado == null || abonado.getIdAbonado() == null) {
                continue;
            }

            porId.put(abonado.getIdAbonado(), abonado);

            String clave = limpiar(abonado.getClaveNormalizada());
            if (!clave.isEmpty()) {
                // put keeps the last subscriber for a repeated direct key; with ascending ids that
                // is the highest id.
                porClave.put(clave, abonado);
            }
        }

        String sql =
                "SELECT id_abonado, clave_normalizada " +
                "FROM abonado_aliases ORDER BY id_alias ASC;";

        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Abonado abonado = porId.get(rs.getLong("id_abonado"));
                String clave = limpiar(rs.getString("clave_normalizada"));
                if (abonado != null && !clave.isEmpty()) {
                    // putIfAbsent lets a direct key win over any alias with the same key, and
                    // among aliases the lowest id_alias wins.
                    porClave.putIfAbsent(clave, abonado);
                }
            }
        }

        return porClave;
    }

    /**
     * Null becomes empty, so later code can test isEmpty without a separate null check.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Receives a percentage between 0 and 100 and a readable message. It is called on the thread
     * running aplicar, while the transaction is still open.
     */
    public interface ProgresoListener {
        void actualizar(int porcentaje, String mensaje);
    }

    /**
     * Working counters for one candidate key during analizar. They are copied into the immutable
     * CandidatoFinalLote once scanning ends.
     */
    private static final class CandidatoMutable {
        private final String numeroMostrado;
        private final String claveNormalizada;
        private int cantidadEventos;
        private int coincidenciasOrigen;
        private int coincidenciasDestino;

        private CandidatoMutable(
                String numeroMostrado,
                String claveNormalizada
        ) {
            this.numeroMostrado = numeroMostrado == null
                    ? ""
                    : numeroMostrado.trim();
            this.claveNormalizada = claveNormalizada == null
                    ? ""
                    : claveNormalizada.trim();
        }
    }

    /**
     * Everything aplicar needs for one subscriber: its matching keys, whether it covers the whole
     * batch, its pending relation queue, and its counters.
     */
    private static final class SeleccionAplicacion {
        private final Abonado abonado;
        private final Set<String> clavesSeleccionadas;
        private final List<EventoAbonado> lote;
        /**
         * Once any merged selection asks for the whole batch, this stays true for the subscriber
         * regardless of the order of later selections.
         */
        private boolean todoElLote;
        private int solicitadas;
        private int asignadas;

        private SeleccionAplicacion(Abonado abonado) {
            this.abonado = abonado;
            this.clavesSeleccionadas = new LinkedHashSet<>();
            this.lote = new ArrayList<>(TAMANO_LOTE_RELACIONES);
            this.todoElLote = false;
            this.solicitadas = 0;
            this.asignadas = 0;
        }

        private void agregarSeleccion(
                ServicioAsociacionAsistidaImportacion.SeleccionAbonado seleccion,
                String claveSeleccionada
        ) {
            if (seleccion.getAlcance()
                    == ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.TODO_EL_LOTE) {
                this.todoElLote = true;
            }

            // Blank keys are ignored, so a subscriber left with no keys and no whole-batch scope
            // matches nothing.
            if (claveSeleccionada != null && !claveSeleccionada.trim().isEmpty()) {
                clavesSeleccionadas.add(claveSeleccionada.trim());
            }
        }

        /**
         * With a whole-batch scope every target event matches. Otherwise the event matches when
         * either the origin or the destination key equals one of the selected keys, ignoring case.
         */
        private boolean debeAsignar(String claveOrigen, String claveDestino) {
            if (todoElLote) {
                return true;
            }

            for (String claveSeleccionada : clavesSeleccionadas) {
                if (claveSeleccionada.equalsIgnoreCase(claveOrigen)
                        || claveSeleccionada.equalsIgnoreCase(claveDestino)) {
                    return true;
                }
            }

            return false;
        }

        private ServicioAsociacionAsistidaImportacion.AlcanceAsignacion
                getAlcanceResultado() {
            return todoElLote
                    ? ServicioAsociacionAsistidaImportacion
                    .AlcanceAsignacion.TODO_EL_LOTE
                    : ServicioAsociacionAsistidaImportacion
                    .AlcanceAsignacion.SOLO_COINCIDENCIAS;
        }
    }

    /**
     * Growable array of primitive ints. It keeps a large list of event ids without boxing each
     * one.
     */
    private static final class ListaEnterosCompacta {
        private int[] valores;
        private int tamano;

        private ListaEnterosCompacta() {
            this.valores = new int[4096];
            this.tamano = 0;
        }

        private void agregar(int valor) {
            if (tamano == valores.length) {
                // Capacity doubles up to one million and then grows by one million at a time. For
                // example, 524288 doubles to 1048576, and the next step gives 2048576.
                int nuevoTamano = valores.length < 1_000_000
                        ? valores.length * 2
                        : valores.length + 1_000_000;

                // Once the size reaches the int limit, the new size wraps to a value that is not
                // larger, and that is reported as running out of capacity.
                if (nuevoTamano <= valores.length) {
                    throw new IllegalStateException(
                            "La cantidad de eventos excede la capacidad de memoria del análisis."
                    );
                }

                valores = Arrays.copyOf(valores, nuevoTamano);
            }

            valores[tamano++] = valor;
        }

        /**
         * Returns a copy trimmed to the used length, so the caller never sees the unused tail.
         */
        private int[] aArreglo() {
            return Arrays.copyOf(valores, tamano);
        }
    }

    /**
     * Built only by analizar, through its private constructor. aplicar reads idsObjetivo directly
     * and relies on it being ascending.
     */
    public static final class AnalisisFinalLote {

        private final int[] idsObjetivo;
        private final List<CandidatoFinalLote> candidatos;
        private final List<Abonado> abonadosActivos;

        private AnalisisFinalLote(
                int[] idsObjetivo,
                List<CandidatoFinalLote> candidatos,
                List<Abonado> abonadosActivos
        ) {
            // The id array is kept as given and not copied; analizar always passes a fresh array
            // from aArreglo.
            this.idsObjetivo = idsObjetivo == null
                    ? new int[0]
                    : idsObjetivo;
            this.candidatos = candidatos == null
                    ? new ArrayList<>()
                    : new ArrayList<>(candidatos);
            this.abonadosActivos = abonadosActivos == null
                    ? new ArrayList<>()
                    : new ArrayList<>(abonadosActivos);
        }

        public int getCantidadEventosPendientes() {
            return idsObjetivo.length;
        }

        public int getCantidadCandidatos() {
            return candidatos.size();
        }

        /**
         * Each call returns a new read-only copy, so callers cannot change the analysis that
         * aplicar will later use.
         */
        public List<CandidatoFinalLote> getCandidatos() {
            return Collections.unmodifiableList(new ArrayList<>(candidatos));
        }

        public List<Abonado> getAbonadosActivos() {
            return Collections.unmodifiableList(
                    new ArrayList<>(abonadosActivos)
            );
        }
    }

    public static final class CandidatoFinalLote {

        private final String numeroMostrado;
        private final String claveNormalizada;
        private final int cantidadEventos;
        private final int coincidenciasOrigen;
        private final int coincidenciasDestino;
        private final Abonado abonadoExistente;

        /**
         * The strings are trimmed and the counters clamped to zero or more, so a caller using this
         * public constructor cannot build a negative count.
         */
        public CandidatoFinalLote(
                String numeroMostrado,
                String claveNormalizada,
                int cantidadEventos,
                int coincidenciasOrigen,
                int coincidenciasDestino,
                Abonado abonadoExistente
        ) {
            this.numeroMostrado = numeroMostrado == null
                    ? ""
                    : numeroMostrado.trim();
            this.claveNormalizada = claveNormalizada == null
                    ? ""
                    : claveNormalizada.trim();
            this.cantidadEventos = Math.max(0, cantidadEventos);
            this.coincidenciasOrigen = Math.max(0, coincidenciasOrigen);
            this.coincidenciasDestino = Math.max(0, coincidenciasDestino);
            this.abonadoExistente = abonadoExistente;
        }

        public String getNumeroMostrado() {
            return numeroMostrado;
        }

        public String getClaveNormalizada() {
            return claveNormalizada;
        }

        public int getCantidadEventos() {
            return cantidadEventos;
        }

        public int getCoincidenciasOrigen() {
            return coincidenciasOrigen;
        }

        public int getCoincidenciasDestino() {
            return coincidenciasDestino;
        }

        public Abonado getAbonadoExistente() {
            return abonadoExistente;
        }

        /**
         * True only for a known, active subscriber. Subscribers from the analysis index always
         * pass, since the index holds only active ones.
         */
        public boolean tieneAbonadoExistente() {
            return abonadoExistente != null
                    && abonadoExistente.getIdAbonado() != null
                    && abonadoExistente.isActivo();
        }
    }

    public static final class ResultadoAplicacion {

        private final int eventosObjetivo;
        private final int relacionesAsignadas;
        private final List<ResultadoAbonado> resultadosAbonados;

        /**
         * eventosObjetivo is the number of pending ids in the analysis, not the number of events
         * actually found in the range. Negative values are clamped to 0.
         */
        private ResultadoAplicacion(
                int eventosObjetivo,
                int relacionesAsignadas,
                List<ResultadoAbonado> resultadosAbonados
        ) {
            this.eventosObjetivo = Math.max(0, eventosObjetivo);
            this.relacionesAsignadas = Math.max(0, relacionesAsignadas);
            this.resultadosAbonados = resultadosAbonados == null
                    ? new ArrayList<>()
                    : new ArrayList<>(resultadosAbonados);
        }

        public int getEventosObjetivo() {
            return eventosObjetivo;
        }

        public int getRelacionesAsignadas() {
            return relacionesAsignadas;
        }

        public List<ResultadoAbonado> getResultadosAbonados() {
            return Collections.unmodifiableList(
                    new ArrayList<>(resultadosAbonados)
            );
        }
    }

    /**
     * Per-subscriber outcome: relations queued, relations the DAO reported as written, and the
     * merged scope that was applied.
     */
    public static final class ResultadoAbonado {

        private final Abonado abonado;
        private final int solicitadas;
        private final int asignadas;
        private final ServicioAsociacionAsistidaImportacion.AlcanceAsignacion
                alcance;

        private ResultadoAbonado(
                Abonado abonado,
                int solicitadas,
                int asignadas,
                ServicioAsociacionAsistidaImportacion.AlcanceAsignacion alcance
        ) {
            this.abonado = abonado;
            this.solicitadas = Math.max(0, solicitadas);
            this.asignadas = Math.max(0, asignadas);
            this.alcance = alcance;
        }

        public Abonado getAbonado() {
            return abonado;
        }

        public int getSolicitadas() {
            return solicitadas;
        }

        public int getAsignadas() {
            return asignadas;
        }

        public ServicioAsociacionAsistidaImportacion.AlcanceAsignacion
                getAlcance() {
            return alcance;
        }
    }
}
