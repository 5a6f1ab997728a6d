/*
 * Keeps the SQLite records of abonados, their numeric variants (aliases), their links to events
 * and their links to import batches consistent, and records audit rows through AuditoriaDAO.
 * Public methods validate and normalize their arguments first, then run their writes through
 * ejecutarEnTransaccion, which opens one connection, passes it to the DAOs and private helpers,
 * commits on success and rolls back on any SQLException or RuntimeException. Identity rests on the
 * key produced by NormalizadorNumeroAbonado: resolverAbonadoPorClave and registrarAliasInterno
 * reject a key held by more than one active abonado, so merging happens only through
 * combinarAbonados or reasignarEventos. Import registration works on a copy of the caller's
 * ImportacionDatos and copies values back only after commit. Each audit row takes its forensic
 * context either from the service's ContextoAuditoria or from the import it refers to.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.AbonadoAliasDAO;
import DAO.AbonadoDAO;
import DAO.AuditoriaDAO;
import DAO.EventoAbonadoDAO;
import DAO.ImportacionDAO;

import Modelo.Abonado;
import Modelo.AbonadoAlias;
import Modelo.EventoAbonado;
import Modelo.ImportacionDatos;
import Modelo.RegistroAuditoria;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Servicio de dominio para la gestión de abonados, variantes numéricas,
 * relaciones con eventos y registros de importación.
 *
 * <p>Las operaciones compuestas se ejecutan dentro de una única transacción.
 * Cada DAO recibe la misma conexión transaccional para evitar fragmentar los
 * cambios en conexiones independientes.</p>
 */
public class ServicioAbonados {

    /**
     * Module text that registrarAuditoria writes on every audit row of this service; the ACCION_
     * constants below fill the action column, so rows can be filtered by the operation that
     * produced them.
     */
    public static final String MODULO_AUDITORIA = "ABONADOS";

    public static final String ACCION_CREAR_ABONADO = "CREAR_ABONADO";
    public static final String ACCION_REGISTRAR_ALIAS = "REGISTRAR_ALIAS_ABONADO";
    public static final String ACCION_ACTUALIZAR_ABONADO = "ACTUALIZAR_ABONADO";
    public static final String ACCION_CAMBIAR_COLOR_ABONADO = "CAMBIAR_COLOR_ABONADO";
    public static final String ACCION_REACTIVAR_ABONADO = "REACTIVAR_ABONADO";
    public static final String ACCION_ASIGNAR_EVENTOS = "ASIGNAR_EVENTOS_ABONADO";
    public static final String ACCION_QUITAR_EVENTOS = "QUITAR_EVENTOS_ABONADO";
    public static final String ACCION_COMBINAR_ABONADOS = "COMBINAR_ABONADOS";
    public static final String ACCION_DESACTIVAR_ABONADO = "DESACTIVAR_ABONADO";
    public static final String ACCION_ELIMINAR_ABONADO_ADMIN = "ELIMINAR_ABONADO_ADMIN";
    /**
     * Registration source given to abonados created or revived by crearAbonadoAdministrado, used
     * both on the abonado row and on the variant registered for its number.
     */
    public static final String FUENTE_ALTA_ADMINISTRACION_MANUAL = "ADMINISTRACION_MANUAL";
    public static final String ACCION_IMPORTAR_CON_ABONADO = "IMPORTAR_CON_ABONADO";
    public static final String ACCION_REASIGNAR_EVENTOS = "REASIGNAR_EVENTOS";
    public static final String ACCION_REGISTRAR_IMPORTACION = "REGISTRAR_IMPORTACION";
    public static final String ACCION_ACTUALIZAR_IMPORTACION = "ACTUALIZAR_IMPORTACION";
    public static final String ACCION_IMPORTAR_AUTOMATICA = "IMPORTAR_AUTOMATICA_ABONADOS";
    public static final String ACCION_IMPORTAR_ASISTIDA = "IMPORTAR_ASISTIDA_ABONADOS";

    /**
     * Second-resolution local timestamp used by ahora() for every date this service writes;
     * because each field has a fixed width, sorting the text also sorts by time.
     */
    private static final DateTimeFormatter FORMATO_FECHA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The DAOs are created once per service instance; every write call passes the transaction's
     * Connection explicitly, so several DAOs take part in the same commit or rollback.
     */
    private final AbonadoDAO abonadoDAO = new AbonadoDAO();
    private final AbonadoAliasDAO aliasDAO = new AbonadoAliasDAO();
    private final EventoAbonadoDAO eventoAbonadoDAO = new EventoAbonadoDAO();
    private final ImportacionDAO importacionDAO = new ImportacionDAO();
    private final AuditoriaDAO auditoriaDAO = new AuditoriaDAO();
    /**
     * One normalizer behind every key comparison here: claveObligatoria, the active-key index and
     * the Origen/Destino matching in coincideConAlgunNumero all use it.
     */
    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
    /**
     * Default audit context; resolverContextoAuditoria may replace it for a single row with the
     * forensic context of a referenced import when this one is not forensic.
     */
    private final ContextoAuditoria contextoAuditoria;

    /** Constructor sin contexto. No habilita el modo forense. */
    public ServicioAbonados() {
        // Delegates to the context constructor with a non-forensic context whose mode text is
        // NO_ESPECIFICADO.
        this(ContextoAuditoria.normal("NO_ESPECIFICADO"));
    }

    /** Constructor con un modo de operación para la auditoría, sin modo forense. */
    public ServicioAbonados(String modoOperacionAuditoria) {
        // A null or blank mode is accepted here because ContextoAuditoria replaces it with
        // NO_ESPECIFICADO.
        this(ContextoAuditoria.normal(modoOperacionAuditoria));
    }

    /**
     * Usa el contexto de auditoría indicado o, si es nulo, un contexto normal
     * sin modo forense.
     */
    public ServicioAbonados(ContextoAuditoria contextoAuditoria) {
        // Ensures contextoAuditoria is never null, which resolverContextoAuditoria and
        // registrarAuditoria rely on without checking.
        this.contextoAuditoria = contextoAuditoria == null
                ? ContextoAuditoria.normal("NO_ESPECIFICADO")
                : contextoAuditoria;
    }

    public String normalizarNumero(String numeroOriginal) {
        // Exposes the same normalization used for stored keys, so callers compute lookup keys the
        // same way this service does.
        return normalizador.normalizar(numeroOriginal);
    }

    public boolean sonNumerosEquivalentes(String numeroUno, String numeroDos) {
        // Equivalence is decided by the normalizer, the same test used to match a number against
        // the Origen and Destino of an event.
        return normalizador.sonEquivalentes(numeroUno, numeroDos);
    }

    public Abonado obtenerPorId(long idAbonado) {
        // Zero and negative ids are rejected before the database is touched; a missing row is
        // returned as the DAO reports it, not turned into an exception.
        validarId(idAbonado, "idAbonado");
        return abonadoDAO.obtenerPorId(idAbonado);
    }

    /**
     * Resuelve el abonado por su clave normalizada, priorizando el activo. Si
     * existe más de un activo con la misma clave, falla de forma explícita para
     * impedir una fusión automática.
     */
    public Abonado buscarPorNumero(String numeroOriginal) {
        // A number whose normalized key is empty throws IllegalArgumentException before any
        // connection is opened.
        String clave = claveObligatoria(numeroOriginal);
        // Read-only lookup on its own connection without a transaction; the IllegalStateException
        // for two active matches passes through unwrapped, because only SQLException is caught and
        // wrapped here.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return resolverAbonadoPorClave(con, clave);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo buscar el abonado por numero.", ex);
        }
    }

    public List<Abonado> listarTodos() {
        return abonadoDAO.listarTodos();
    }

    public List<Abonado> listarActivos() {
        return abonadoDAO.listarActivos();
    }

    /**
     * Construye un índice de consulta para abonados activos sin ejecutar una
     * resolución individual por cada evento. Falla si una clave coincide con más
     * de un abonado activo.
     */
    public Map<String, Abonado> indexarAbonadosActivosPorClave() {
        // Principal keys come from the active list; alias keys come from the query below, so the
        // index covers every form under which an active abonado can be found.
        List<Abonado> activos = abonadoDAO.listarActivos();
        // With no active abonados no alias can qualify either, so the alias query is skipped and
        // an immutable empty map is returned.
        if (activos == null || activos.isEmpty()) {
            return Collections.emptyMap();
        }

        // porId restricts alias rows to abonados accepted by the loop, while porClave becomes the
        // result; LinkedHashMap keeps keys in first-seen order.
        Map<Long, Abonado> porId = new LinkedHashMap<>();
        Map<String, Abonado> porClave = new LinkedHashMap<>();
        for (Abonado abonado : activos) {
            // Entries without a positive id or not flagged active are ignored, so they can neither
            // own a key nor trigger the duplicate check.
            if (abonado == null
                    || abonado.getIdAbonado() == null
                    || abonado.getIdAbonado() <= 0
                    || !abonado.isActivo()) {
                continue;
            }
            porId.put(abonado.getIdAbonado(), abonado);
            registrarClaveActivaEnIndice(porClave, abonado.getClaveNormalizada(), abonado);
        }

        // All aliases of active abonados are read in one pass, ordered by abonado and alias id,
        // instead of one query per abonado.
        String sql = ""
                + "SELECT aa.id_abonado, aa.clave_normalizada "
                + "FROM abonado_aliases aa "
                + "INNER JOIN abonados a ON a.id_abonado = aa.id_abonado "
                + "WHERE a.activo = 1 "
                + "ORDER BY aa.id_abonado ASC, aa.id_alias ASC;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long idAbonado = rs.getLong("id_abonado");
                // An alias whose owner was not accepted by the loop above is dropped, so every
                // value in the index is an abonado from the active list.
                Abonado abonado = porId.get(idAbonado);
                if (abonado == null) {
                    continue;
                }
                registrarClaveActivaEnIndice(porClave, rs.getString("clave_normalizada"), abonado);
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo construir el índice masivo de abonados activos.", ex);
        }

        // Read-only view, so callers cannot add keys that bypass the duplicate check in
        // registrarClaveActivaEnIndice.
        return Collections.unmodifiableMap(porClave);
    }

    private void registrarClaveActivaEnIndice(
            Map<String, Abonado> indice,
            String claveOriginal,
            Abonado abonado) {
        // Null map or abonado is ignored silently rather than failing the whole index.
        if (indice == null || abonado == null) {
            return;
        }

        // Stored keys are passed through the normalizer again so index keys have the normalizer's
        // current form; a null or empty result is skipped instead of indexing a blank key.
        String clave = normalizador.normalizar(claveOriginal);
        if (clave == null || clave.isEmpty()) {
            return;
        }

        // The same abonado may contribute a key twice, for example principal key K plus an alias
        // whose key is also K, which just overwrites the entry; two different ids under K abort
        // the whole index. Example: abonado 4 has principal K and abonado 9 has an alias with K,
        // so the second registration throws.
        Abonado existente = indice.get(clave);
        if (existente != null
                && existente.getIdAbonado() != null
                && abonado.getIdAbonado() != null
                && !existente.getIdAbonado().equals(abonado.getIdAbonado())) {
            throw new IllegalStateException(
                    "La clave normalizada coincide con más de un abonado activo. "
                            + "Deben combinarse explícitamente antes de continuar.");
        }

        indice.put(clave, abonado);
    }

    public List<Abonado> buscarActivos(String criterio) {
        // The criterion goes to the DAO unchanged; no trimming or key normalization is applied
        // here.
        return abonadoDAO.buscarActivos(criterio);
    }

    public List<AbonadoAlias> listarAliases(long idAbonado) {
        validarId(idAbonado, "idAbonado");
        return aliasDAO.listarPorAbonado(idAbonado);
    }

    public List<EventoAbonado> listarAsignacionesPorAbonado(long idAbonado) {
        validarId(idAbonado, "idAbonado");
        return eventoAbonadoDAO.listarPorAbonado(idAbonado);
    }

    public List<EventoAbonado> listarAsignacionesPorEvento(long idEvento) {
        // Also rejects values above Integer.MAX_VALUE, the range this class uses for event ids
        // everywhere else.
        validarIdEvento(idEvento);
        return eventoAbonadoDAO.listarPorEvento(idEvento);
    }

    /** Devuelve una página de identificadores de eventos asignados al abonado. */
    public List<Integer> listarIdsEventosPorAbonado(long idAbonado, int limite, int desplazamiento) {
        validarId(idAbonado, "idAbonado");
        // Only the abonado id is checked; limite and desplazamiento go to the DAO unchanged.
        return eventoAbonadoDAO.listarIdsEventosPorAbonado(idAbonado, limite, desplazamiento);
    }

    /** Devuelve una página de identificadores que todavía no pertenecen a ningún abonado. */
    public List<Integer> listarIdsEventosSinAsignar(int limite, int desplazamiento) {
        return eventoAbonadoDAO.listarIdsEventosSinAsignar(limite, desplazamiento);
    }

    public int contarEventosPorAbonado(long idAbonado) {
        validarId(idAbonado, "idAbonado");
        return eventoAbonadoDAO.contarPorAbonado(idAbonado);
    }

    /**
     * Calcula los eventos asignados a cada abonado activo con una sola
     * consulta agregada. La operación no modifica datos.
     */
    public Map<Long, Integer> contarEventosPorAbonadosActivos() {
        // LEFT JOIN keeps active abonados without relations; COUNT over the null event id then
        // yields 0, so each active abonado gets an entry. Example: active abonado 3 with no
        // evento_abonado rows appears as 3 → 0.
        String sql = ""
            + "SELECT a.id_abonado, COUNT(ea.id_evento) AS total "
            + "FROM abonados a "
            + "LEFT JOIN evento_abonado ea ON ea.id_abonado = a.id_abonado "
            + "WHERE a.activo = 1 "
            + "GROUP BY a.id_abonado "
            + "ORDER BY a.id_abonado ASC;";
        // LinkedHashMap keeps the ascending id order of the query in the returned map.
        Map<Long, Integer> conteos = new LinkedHashMap<>();
        try (Connection con = ConexionSQLite.obtenerConexion();
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Clamped so a count can never be reported below zero.
                conteos.put(rs.getLong("id_abonado"), Math.max(0, rs.getInt("total")));
            }
            return conteos;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron contar los eventos de los abonados activos.", ex);
        }
    }

    /** Devuelve el total de eventos sin abonado. */
    public int contarEventosSinAsignar() {
        return eventoAbonadoDAO.contarSinAsignar();
    }

    /**
     * Verifica que alguno de los números reconocidos del abonado figure como
     * Origen o Destino en todos los eventos indicados.
     */
    public void validarAsignacionManual(long idAbonado, List<Integer> idsEventos) {
        validarId(idAbonado, "idAbonado");
        // Ids are deduplicated and any null or non-positive id throws; an empty list has nothing
        // to check, so the method returns without opening a connection.
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        if (idsSeguros.isEmpty()) {
            return;
        }

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // The abonado must exist, but an inactive one is still validated; activity is checked
            // by the write paths, not here.
            Abonado abonado = exigirAbonado(con, idAbonado);
            // A missing event throws IllegalArgumentException and incompatible events throw
            // IllegalStateException with a listing; neither is wrapped by the catch below, which
            // only handles SQLException.
            validarInterlocutoresDeEventos(
                    con,
                    numerosReconocidosDelAbonado(con, abonado),
                    describirAbonadoParaValidacion(abonado),
                    idsSeguros);
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "No se pudo validar la correspondencia entre los eventos y el abonado.",
                    ex);
        }
    }

    /** Variante que valida contra un número indicado en lugar de un abonado registrado. */
    public void validarAsignacionManual(String numeroAbonado, List<Integer> idsEventos) {
        // The given number is compared as typed, without computing a key or requiring an existing
        // abonado.
        String numeroSeguro = textoObligatorio(numeroAbonado, "numeroAbonado");
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        if (idsSeguros.isEmpty()) {
            return;
        }

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            validarInterlocutoresDeEventos(
                    con,
                    Collections.singletonList(numeroSeguro),
                    numeroSeguro,
                    idsSeguros);
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "No se pudo validar la correspondencia entre los eventos y el numero indicado.",
                    ex);
        }
    }

    /**
     * Devuelve los eventos en los que alguno de los números del abonado figura
     * como Origen o Destino.
     */
    public List<Integer> obtenerEventosCompatiblesAsignacionManual(long idAbonado, List<Integer> idsEventos) {
        // Same inputs as validarAsignacionManual, but incompatible events are dropped from the
        // result instead of failing; an event id absent from eventos_celda still throws.
        validarId(idAbonado, "idAbonado");
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        if (idsSeguros.isEmpty()) {
            return Collections.emptyList();
        }

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            Abonado abonado = exigirAbonado(con, idAbonado);
            // The returned ids keep the order of the normalized input list.
            return filtrarEventosCompatiblesConAbonado(
                    con,
                    numerosReconocidosDelAbonado(con, abonado),
                    idsSeguros);
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "No se pudieron identificar los eventos compatibles con el abonado.",
                    ex);
        }
    }

    /** Variante para números todavía no convertidos en abonado. */
    public List<Integer> obtenerEventosCompatiblesAsignacionManual(String numeroAbonado, List<Integer> idsEventos) {
        // Works for a number that has no abonado yet; only that one number is compared against
        // each event.
        String numeroSeguro = textoObligatorio(numeroAbonado, "numeroAbonado");
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        if (idsSeguros.isEmpty()) {
            return Collections.emptyList();
        }

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return filtrarEventosCompatiblesConAbonado(
                    con,
                    Collections.singletonList(numeroSeguro),
                    idsSeguros);
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "No se pudieron identificar los eventos compatibles con el numero indicado.",
                    ex);
        }
    }

    /**
     * Desactiva los abonados activos sin eventos que no estén marcados para
     * conservarse sin eventos.
     */
    public int retirarAbonadosSinEventos() {
        // One transaction for the whole sweep: candidates are listed first, then each id is
        // re-checked by desactivarAbonadoSiQuedaSinEventos, so one that is kept or still has
        // relations is left active and not counted. Each retired abonado gets its own deactivation
        // audit row with the given motive.
        return ejecutarEnTransaccion("No se pudieron retirar los abonados sin eventos.", con -> {
            List<Long> ids = listarIdsAbonadosActivosSinEventos(con);
            int retirados = 0;
            for (Long idAbonado : ids) {
                if (desactivarAbonadoSiQuedaSinEventos(con, idAbonado, "LIMPIEZA_ABONADOS_SIN_EVENTOS")) {
                    retirados++;
                }
            }
            return retirados;
        });
    }

    /** Recupera o crea un abonado sin alias ni observaciones. */
    public Abonado obtenerOCrearAbonado(String numeroOriginal, String fuenteAlta) {
        // Passing empty strings rather than null means only empty fields of an existing abonado
        // could be filled, and with nothing to fill they stay as they are.
        return obtenerOCrearAbonado(numeroOriginal, "", "", fuenteAlta);
    }

    /**
     * Recupera o crea el abonado correspondiente al número. Si la clave ya existe,
     * devuelve el registro existente, completa únicamente metadatos vacíos y
     * registra el número como variante. Nunca modifica información de otro abonado.
     */
    public Abonado obtenerOCrearAbonado(
            String numeroOriginal,
            String alias,
            String observaciones,
            String fuenteAlta) {
        // Both texts are trimmed and required before the transaction, so blank input fails without
        // opening a connection.
        String numeroSeguro = textoObligatorio(numeroOriginal, "numeroOriginal");
        String fuenteSegura = textoObligatorio(fuenteAlta, "fuenteAlta");

        // Only the abonado is returned; whether it was created or recovered is discarded on this
        // path.
        return ejecutarEnTransaccion("No se pudo crear o recuperar el abonado.", con ->
                crearORecuperarAbonadoInterno(con, numeroSeguro, safe(alias), safe(observaciones), fuenteSegura)
                .getAbonado());
    }

    /** Equivale a obtenerOCrearAbonado con alias y observaciones. */
    public Abonado crearORecuperarAbonado(
            String numeroOriginal,
            String alias,
            String observaciones,
            String fuenteAlta) {
        // Same behaviour as the four-argument obtenerOCrearAbonado; both end in
        // crearORecuperarAbonadoInterno.
        return obtenerOCrearAbonado(numeroOriginal, alias, observaciones, fuenteAlta);
    }

    /**
     * Crea manualmente un abonado que se conserva aunque no tenga eventos. Si el
     * número coincide con un abonado inactivo, lo reactiva con el número y el
     * alias indicados.
     */
    public Abonado crearAbonadoAdministrado(String numeroOriginal, String alias) {
        String numeroSeguro = textoObligatorio(numeroOriginal, "numeroOriginal");
        String aliasSeguro = safe(alias);
        // The key is computed before the transaction so a number that yields no key fails without
        // a connection.
        String clave = claveObligatoria(numeroSeguro);
        return ejecutarEnTransaccion("No se pudo crear el abonado desde el administrador.", con -> {
            // Resolution prefers an active match; when none exists, the inactive one chosen by
            // resolverAbonadoPorClave is revived below.
            Abonado existente = resolverAbonadoPorClave(con, clave);
            String fecha = ahora();
            // An active match is an error here, unlike obtenerOCrearAbonado, which returns and
            // reuses it.
            if (existente != null && existente.isActivo()) {
                throw new IllegalStateException("Ya existe un abonado activo que coincide con " + numeroSeguro + ".");
            }
            if (existente != null) {
                // Reviving overwrites the display number and alias even when they already had
                // values, and sets conservar_sin_eventos so the cleanup sweep will not retire it
                // again; the stored normalized key is left as it was.
                existente.setNumeroMostrado(numeroSeguro);
                existente.setAlias(aliasSeguro);
                existente.setConservarSinEventos(true);
                existente.setActivo(true);
                // An existing valid color is kept; only an empty normalized color is replaced by
                // the one derived from the key.
                if (Abonado.normalizarColorMapa(existente.getColorMapa()).isEmpty()) {
                    existente.setColorMapa(Abonado.generarColorAutomatico(existente.getClaveNormalizada()));
                }
                // A false result becomes an SQLException so the transaction rolls back and the
                // caller gets a RuntimeException carrying the message given to
                // ejecutarEnTransaccion.
                if (!abonadoDAO.actualizar(con, existente)) {
                    throw new SQLException("El abonado inactivo no pudo ser reactivado.");
                }
                // The entered number is registered as a variant; an identical existing variant is
                // reused, and a key held by another active abonado aborts the revival.
                registrarAliasInterno(con, existente.getIdAbonado(), numeroSeguro,
                        FUENTE_ALTA_ADMINISTRACION_MANUAL, false, false);
                registrarAuditoria(con, ACCION_REACTIVAR_ABONADO,
                        "id_abonado=" + existente.getIdAbonado()
                                + "; origen=ADMINISTRADOR_ABONADOS",
                        1, null);
                return existente;
            }

            // A new abonado is kept even without events, gets a color derived from its key and
            // starts with empty observaciones.
            Abonado nuevo = new Abonado();
            nuevo.setNumeroMostrado(numeroSeguro);
            nuevo.setClaveNormalizada(clave);
            nuevo.setAlias(aliasSeguro);
            nuevo.setObservaciones("");
            nuevo.setFuenteAlta(FUENTE_ALTA_ADMINISTRACION_MANUAL);
            nuevo.setFechaAlta(fecha);
            nuevo.setColorMapa(Abonado.generarColorAutomatico(clave));
            nuevo.setConservarSinEventos(true);
            nuevo.setActivo(true);
            // The insert must fill the generated id, because the alias and the audit row below
            // read it from the same object.
            abonadoDAO.insertar(con, nuevo);
            registrarAliasInterno(con, nuevo.getIdAbonado(), numeroSeguro,
                    FUENTE_ALTA_ADMINISTRACION_MANUAL, false, false);
            registrarAuditoria(con, ACCION_CREAR_ABONADO,
                    "id_abonado=" + nuevo.getIdAbonado()
                            + "; clave=" + clave
                            + "; origen=ADMINISTRADOR_ABONADOS",
                    1, null);
            return nuevo;
        });
    }

    /**
     * Retiro desde el administrador. Se desactiva el abonado y se eliminan sus
     * relaciones con eventos y sus variantes. La auditoría conserva el
     * identificador y la cantidad de relaciones.
     */
    public ResultadoEliminacionAbonados eliminarAbonadosAdministrados(List<Long> idsAbonados) {
        // Nulls, non-positive and repeated ids are dropped silently, so [3, null, 3, -1, 8]
        // becomes [3, 8]; an empty result skips the transaction altogether.
        List<Long> ids = normalizarIdsAbonados(idsAbonados);
        if (ids.isEmpty()) {
            return new ResultadoEliminacionAbonados(0, 0);
        }
        return ejecutarEnTransaccion("No se pudieron eliminar los abonados seleccionados.", con -> {
            int abonadosEliminados = 0;
            int relacionesEliminadas = 0;
            for (Long idAbonado : ids) {
                // A missing id aborts and rolls back the whole batch, while an already inactive
                // abonado is skipped and not counted.
                Abonado abonado = exigirAbonado(con, idAbonado);
                if (!abonado.isActivo()) {
                    continue;
                }
                // Counted before deletion, because after quitarTodosPorAbonado the count would
                // read zero.
                int relaciones = contarRelacionesAbonado(con, idAbonado);
                // Relations and variants are deleted, but the abonado row itself stays as an
                // inactive record.
                eventoAbonadoDAO.quitarTodosPorAbonado(con, idAbonado);
                aliasDAO.eliminarPorAbonado(con, idAbonado);
                // Clearing the alias and conservar_sin_eventos leaves an inactive row that can
                // later be revived through its principal key only, since its variants are gone.
                abonado.setAlias("");
                abonado.setConservarSinEventos(false);
                abonado.setActivo(false);
                if (!abonadoDAO.actualizar(con, abonado)) {
                    throw new SQLException("El abonado " + idAbonado + " no pudo ser desactivado.");
                }
                // The audit count is the number of relations removed; eventos_eliminados=0 records
                // that event rows themselves are not deleted.
                registrarAuditoria(con, ACCION_ELIMINAR_ABONADO_ADMIN,
                        "id_abonado=" + idAbonado
                                + "; relaciones_eliminadas=" + relaciones
                                + "; eventos_eliminados=0",
                        relaciones, null);
                relacionesEliminadas += relaciones;
                abonadosEliminados++;
            }
            return new ResultadoEliminacionAbonados(abonadosEliminados, relacionesEliminadas);
        });
    }

    /** Registra una variante numérica del abonado. */
    public AbonadoAlias registrarAlias(long idAbonado, String numeroOriginal, String fuente) {
        validarId(idAbonado, "idAbonado");
        String numeroSeguro = textoObligatorio(numeroOriginal, "numeroOriginal");
        String fuenteSegura = textoObligatorio(fuente, "fuente");

        return ejecutarEnTransaccion("No se pudo registrar el alias del abonado.", con -> {
            // Only existence is required, so a variant can be registered for an inactive abonado.
            exigirAbonado(con, idAbonado);
            // Coincidence with another abonado is refused and an audit row is requested; an
            // identical existing variant is returned without an audit row or any check.
            return registrarAliasInterno(con, idAbonado, numeroSeguro, fuenteSegura, false, true);
        });
    }

    /**
     * Actualiza el número mostrado, el alias y las observaciones. No modifica la
     * clave normalizada ni reasigna eventos.
     */
    public Abonado actualizarDatosAbonado(
            long idAbonado,
            String numeroMostrado,
            String alias,
            String observaciones) {
        validarId(idAbonado, "idAbonado");

        // Text arguments are read inside the transaction; only the id is validated beforehand.
        return ejecutarEnTransaccion("No se pudieron actualizar los datos del abonado.", con -> {
            Abonado abonado = exigirAbonado(con, idAbonado);
            String numero = safe(numeroMostrado);
            // The comparison is exact text after trimming: "555 1234" and "5551234" differ, so the
            // new form is registered as a variant, which can throw if its key belongs to another
            // abonado, before it becomes the display number; an empty number keeps the current
            // one.
            if (!numero.isEmpty() && !numero.equals(abonado.getNumeroMostrado())) {
                registrarAliasInterno(con, idAbonado, numero, "ACTUALIZACION_MANUAL", false, false);
                abonado.setNumeroMostrado(numero);
            }
            // Alias and observaciones are written as received, without the trimming applied to the
            // number; clave_normalizada is untouched, so lookups by the old key still find this
            // abonado.
            abonado.setAlias(alias);
            abonado.setObservaciones(observaciones);
            if (!abonadoDAO.actualizar(con, abonado)) {
                throw new SQLException("El abonado no pudo ser actualizado.");
            }
            registrarAuditoria(con, ACCION_ACTUALIZAR_ABONADO, "id_abonado=" + idAbonado, 1, null);
            return abonado;
        });
    }

    /**
     * Establece manualmente el color usado por el mapa para distinguir al abonado.
     * La operación conserva el resto de metadatos.
     */
    public Abonado cambiarColorMapa(long idAbonado, String colorMapa) {
        validarId(idAbonado, "idAbonado");
        // Validation is left to Abonado.normalizarColorMapa; an empty result means the input was
        // rejected, and the normalized form is what gets stored.
        String color = Abonado.normalizarColorMapa(colorMapa);
        if (color.isEmpty()) {
            throw new IllegalArgumentException("El color del abonado debe tener formato #RRGGBB.");
        }
        return actualizarColorMapaInterno(idAbonado, color, false);
    }

    /** Restablece el color calculado a partir de la clave normalizada. */
    public Abonado restablecerColorMapaAutomatico(long idAbonado) {
        validarId(idAbonado, "idAbonado");
        // Read outside the transaction only to derive the color from the key; the write reloads
        // the row inside its own transaction.
        Abonado abonado = obtenerPorId(idAbonado);
        if (abonado == null) {
            throw new IllegalArgumentException("No existe el abonado indicado.");
        }
        String color = Abonado.generarColorAutomatico(abonado.getClaveNormalizada());
        return actualizarColorMapaInterno(idAbonado, color, true);
    }

    private Abonado actualizarColorMapaInterno(long idAbonado, String colorMapa, boolean automatico) {
        return ejecutarEnTransaccion("No se pudo actualizar el color del abonado.", con -> {
            // Reloaded inside the transaction; an inactive abonado's color can be changed as well.
            Abonado abonado = exigirAbonado(con, idAbonado);
            String colorAnterior = abonado.getColorMapa();
            abonado.setColorMapa(colorMapa);
            // Only the color column is written, so other fields of the loaded copy cannot
            // overwrite newer values.
            if (!abonadoDAO.actualizarColorMapa(con, idAbonado, abonado.getColorMapa())) {
                throw new SQLException("El color del abonado no pudo ser actualizado.");
            }
            // The previous color may be null and is printed empty through safe; the mode records
            // whether the color was typed or derived from the key.
            registrarAuditoria(con, ACCION_CAMBIAR_COLOR_ABONADO,
                    "id_abonado=" + idAbonado
                            + "; color_anterior=" + safe(colorAnterior)
                            + "; color_nuevo=" + abonado.getColorMapa()
                            + "; modo=" + (automatico ? "AUTOMATICO" : "MANUAL"),
                    1, null);
            return abonado;
        });
    }

    /** Retiro lógico del abonado; conserva números, eventos y relaciones. */
    public boolean desactivarAbonado(long idAbonado) {
        validarId(idAbonado, "idAbonado");
        return ejecutarEnTransaccion("No se pudo desactivar el abonado.", con -> {
            Abonado abonado = exigirAbonado(con, idAbonado);
            // An already inactive abonado returns false with no audit row, so repeating the call
            // changes nothing.
            if (!abonado.isActivo()) {
                return false;
            }
            // Only the active flag changes; relations, variants and conservar_sin_eventos remain,
            // unlike eliminarAbonadosAdministrados.
            if (!abonadoDAO.cambiarActivo(con, idAbonado, false)) {
                throw new SQLException("El abonado no pudo ser desactivado.");
            }
            registrarAuditoria(con, ACCION_DESACTIVAR_ABONADO, "id_abonado=" + idAbonado, 1, null);
            return true;
        });
    }

    public boolean reactivarAbonado(long idAbonado) {
        validarId(idAbonado, "idAbonado");
        return ejecutarEnTransaccion("No se pudo reactivar el abonado.", con -> {
            Abonado abonado = exigirAbonado(con, idAbonado);
            // An already active abonado returns false with no audit row; reactivation restores
            // only the flag.
            if (abonado.isActivo()) {
                return false;
            }
            if (!abonadoDAO.cambiarActivo(con, idAbonado, true)) {
                throw new SQLException("El abonado no pudo ser reactivado.");
            }
            registrarAuditoria(con, ACCION_REACTIVAR_ABONADO, "id_abonado=" + idAbonado, 1, null);
            return true;
        });
    }

    public boolean asignarEvento(long idEvento, long idAbonado, String origenAsignacion, Long idImportacion) {
        List<Integer> ids = new ArrayList<>();
        // The id is range-checked and narrowed to int, then the batch path does the work; true
        // only when the batch path reports exactly one insertion.
        ids.add(convertirIdEvento(idEvento));
        return asignarEventos(idAbonado, ids, origenAsignacion, idImportacion) == 1;
    }

    /** Crea relaciones masivas en una sola transacción. */
    public int asignarEventos(
            long idAbonado,
            List<Integer> idsEventos,
            String origenAsignacion,
            Long idImportacion) {
        validarId(idAbonado, "idAbonado");
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        String origenSeguro = normalizarOrigenAsignacion(origenAsignacion);
        validarIdNullable(idImportacion, "idImportacion");
        // All arguments are validated before the empty check, so a bad origin or import id fails
        // even for an empty list.
        if (idsSeguros.isEmpty()) {
            return 0;
        }

        // The final argument asks for one ASIGNAR_EVENTOS audit row when at least one relation is
        // inserted.
        return ejecutarEnTransaccion("No se pudieron asignar los eventos al abonado.", con ->
                asignarEventosInterno(con, idAbonado, idsSeguros, origenSeguro, idImportacion, true));
    }

    public boolean quitarEvento(long idEvento, long idAbonado) {
        List<Integer> ids = new ArrayList<>();
        // Same narrowing as asignarEvento; true only when exactly one relation was removed.
        ids.add(convertirIdEvento(idEvento));
        return quitarEventos(idAbonado, ids) == 1;
    }

    /** Elimina relaciones puntuales; el evento y su fila original permanecen intactos. */
    public int quitarEventos(long idAbonado, List<Integer> idsEventos) {
        validarId(idAbonado, "idAbonado");
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        if (idsSeguros.isEmpty()) {
            return 0;
        }

        return ejecutarEnTransaccion("No se pudieron quitar los eventos del abonado.", con -> {
            // The abonado must exist but may be inactive, so relations of an inactive abonado can
            // still be removed.
            exigirAbonado(con, idAbonado);
            int eliminadas = quitarRelacionesInterno(con, idAbonado, idsSeguros);
            if (eliminadas > 0) {
                registrarAuditoria(con, ACCION_QUITAR_EVENTOS,
                        "id_abonado=" + idAbonado, eliminadas, null);
                // After removal, an abonado left without relations and not marked to be kept is
                // deactivated in the same transaction; the return value still counts only removed
                // relations.
                desactivarAbonadoSiQuedaSinEventos(con, idAbonado, "ULTIMA_RELACION_DESASIGNADA");
            }
            return eliminadas;
        });
    }

    /**
     * Mueve relaciones de forma atómica. Crea primero la relación en el destino
     * y después elimina la del origen; si ocurre cualquier error, la transacción
     * global deshace todos los cambios.
     */
    public int reasignarEventos(
            long idAbonadoOrigen,
            long idAbonadoDestino,
            List<Integer> idsEventos,
            Long idImportacion) {
        validarDosAbonadosDiferentes(idAbonadoOrigen, idAbonadoDestino);
        validarIdNullable(idImportacion, "idImportacion");
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        if (idsSeguros.isEmpty()) {
            return 0;
        }

        return ejecutarEnTransaccion("No se pudieron reasignar los eventos.", con -> {
            // The origin only needs to exist; the destination must be active to receive events.
            exigirAbonado(con, idAbonadoOrigen);
            Abonado destino = exigirAbonado(con, idAbonadoDestino);
            if (!destino.isActivo()) {
                throw new IllegalStateException("El abonado de destino esta desactivado.");
            }
            // Validation covers every requested event, including those the origin does not hold,
            // so one incompatible event aborts the whole move.
            validarInterlocutoresDeEventos(
                    con,
                    numerosReconocidosDelAbonado(con, destino),
                    describirAbonadoParaValidacion(destino),
                    idsSeguros);
            int movidas = 0;
            // One timestamp is shared by every relation created in this move.
            String fecha = ahora();

            for (Integer idEvento : idsSeguros) {
                // Events the origin does not hold are skipped and not counted.
                EventoAbonado existenteOrigen = eventoAbonadoDAO.obtener(con, idEvento, idAbonadoOrigen);
                if (existenteOrigen == null) {
                    continue;
                }

                // When the destination already holds the event no second relation is created, but
                // the origin row is still removed. Example: ids [10, 11, 12], origin holds 10 and
                // 12, destination holds 12: 10 is inserted for the destination, 10 and 12 are
                // removed from the origin, and movidas is 2.
                if (!eventoAbonadoDAO.existe(con, idEvento, idAbonadoDestino)) {
                    EventoAbonado nueva = new EventoAbonado();
                    nueva.setIdEvento(idEvento);
                    nueva.setIdAbonado(idAbonadoDestino);
                    nueva.setOrigenAsignacion("REASIGNACION");
                    // Without an explicit import id, the new relation keeps the import id of the
                    // origin's relation.
                    nueva.setIdImportacion(idImportacion == null
                            ? existenteOrigen.getIdImportacion()
                            : idImportacion);
                    nueva.setFechaAsignacion(fecha);
                    eventoAbonadoDAO.insertar(con, nueva);
                }

                // The insert comes before the delete; both are in the same transaction, so a
                // failure between them undoes both.
                if (eventoAbonadoDAO.quitar(con, idEvento, idAbonadoOrigen)) {
                    movidas++;
                }
            }

            // When nothing moved there is no audit row and the origin is not checked for
            // deactivation.
            if (movidas > 0) {
                registrarAuditoria(con, ACCION_REASIGNAR_EVENTOS,
                        "id_abonado_origen=" + idAbonadoOrigen + "; id_abonado_destino=" + idAbonadoDestino,
                        movidas, idImportacion);
                desactivarAbonadoSiQuedaSinEventos(con, idAbonadoOrigen, "ULTIMA_RELACION_REASIGNADA");
            }
            return movidas;
        });
    }

    /**
     * Consolida el origen dentro del destino. Se copian aliases y relaciones con
     * evitación explícita de duplicados, se actualizan vínculos de importación y
     * al final se desactiva el origen. Los eventos originales permanecen inmutables.
     */
    public Abonado combinarAbonados(long idAbonadoOrigen, long idAbonadoDestino) {
        validarDosAbonadosDiferentes(idAbonadoOrigen, idAbonadoDestino);

        return ejecutarEnTransaccion("No se pudieron combinar los abonados.", con -> {
            // Both abonados must exist; the origin may already be inactive.
            Abonado origen = exigirAbonado(con, idAbonadoOrigen);
            Abonado destino = exigirAbonado(con, idAbonadoDestino);
            String fecha = ahora();

            // An inactive destination is revived without its own audit row; only the COMBINAR
            // audit row records the merge.
            if (!destino.isActivo()) {
                abonadoDAO.cambiarActivo(con, idAbonadoDestino, true);
                destino.setActivo(true);
            }

            // Coincidence is allowed because the origin's display number belongs to the origin and
            // would otherwise be refused; no alias audit row is written.
            registrarAliasInterno(con, idAbonadoDestino, origen.getNumeroMostrado(),
                    "COMBINACION_ABONADOS", true, false);
            // Aliases are read through the transaction's connection; each copy keeps the original
            // number, key, source and date, and insertarSiNoExiste avoids duplicating a variant
            // the destination already has.
            List<AbonadoAlias> aliasesOrigen = listarAliasesConConexion(con, idAbonadoOrigen);
            for (AbonadoAlias aliasOrigen : aliasesOrigen) {
                AbonadoAlias copia = new AbonadoAlias();
                copia.setIdAbonado(idAbonadoDestino);
                copia.setNumeroOriginal(aliasOrigen.getNumeroOriginal());
                copia.setClaveNormalizada(aliasOrigen.getClaveNormalizada());
                copia.setFuente(aliasOrigen.getFuente());
                copia.setFechaAlta(aliasOrigen.getFechaAlta());
                aliasDAO.insertarSiNoExiste(con, copia);
            }

            // Counted before copying and deleting; the audit reports the origin's relation count,
            // even if some of those events were already on the destination.
            int relacionesMovidas = contarRelacionesAbonado(con, idAbonadoOrigen);
            // Order matters: relations and import links are copied to the destination before they
            // are deleted from the origin, then principal references move, origin variants go and
            // the origin is deactivated. Afterwards the origin's keys are held by the active
            // destination through variants, so resolverAbonadoPorClave returns the destination for
            // them.
            copiarRelacionesEventoAbonado(con, idAbonadoOrigen, idAbonadoDestino, fecha);
            eventoAbonadoDAO.quitarTodosPorAbonado(con, idAbonadoOrigen);
            copiarVinculosImportacionAbonado(con, idAbonadoOrigen, idAbonadoDestino, fecha);
            quitarVinculosImportacionPorAbonado(con, idAbonadoOrigen);
            reemplazarAbonadoPrincipalEnImportaciones(con, idAbonadoOrigen, idAbonadoDestino);
            aliasDAO.eliminarPorAbonado(con, idAbonadoOrigen);
            abonadoDAO.cambiarActivo(con, idAbonadoOrigen, false);

            registrarAuditoria(con, ACCION_COMBINAR_ABONADOS,
                    "id_abonado_origen=" + idAbonadoOrigen + "; id_abonado_destino=" + idAbonadoDestino,
                    relacionesMovidas, null);
            // The destination is re-read so the result reflects its state after the merge,
            // including the active flag.
            return abonadoDAO.obtenerPorId(con, idAbonadoDestino);
        });
    }

    /** Registra el lote y rellena su identificador generado en el objeto recibido. */
    public ImportacionDatos registrarImportacion(ImportacionDatos importacion) {
        if (importacion == null) {
            throw new IllegalArgumentException("La importacion no puede ser nula.");
        }
        // Works on a copy so a failed transaction leaves the caller's object unchanged;
        // prepararImportacionParaAlta clears the id and fills a default date and state.
        ImportacionDatos trabajo = copiarImportacion(importacion);
        prepararImportacionParaAlta(trabajo);

        ImportacionDatos guardada = ejecutarEnTransaccion("No se pudo registrar la importacion.", con -> {
            importacionDAO.insertar(con, trabajo);
            // The audit row is linked to the new import, so resolverContextoAuditoria can pick up
            // its forensic context.
            registrarAuditoria(con, ACCION_REGISTRAR_IMPORTACION,
                    "id_importacion=" + trabajo.getIdImportacion()
                            + "; tipo_fuente=" + trabajo.getTipoFuente(),
                    trabajo.getCantidadRegistros(), trabajo.getIdImportacion());
            return trabajo;
        });
        // Only after commit are the generated id and defaults copied into the caller's object,
        // which is the one returned.
        copiarValoresImportacion(guardada, importacion);
        return importacion;
    }

    /**
     * Registra el lote y declara atómicamente qué eventos fueron creados por esa
     * importación, conservando el orden documental de la fuente original.
     */
    public ImportacionDatos registrarImportacionConOrigenEventos(
            ImportacionDatos importacion,
            List<Integer> idsEventos) {
        if (importacion == null) {
            throw new IllegalArgumentException("La importacion no puede ser nula.");
        }

        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        ImportacionDatos trabajo = copiarImportacion(importacion);
        prepararImportacionParaAlta(trabajo);
        // A declared count of 0 is replaced by the number of distinct event ids, so [4, 4, 9]
        // gives 2.
        if (trabajo.getCantidadRegistros() == 0) {
            trabajo.setCantidadRegistros(idsSeguros.size());
        }

        ImportacionDatos guardada = ejecutarEnTransaccion(
                "No se pudo registrar la importacion con su origen de eventos.",
                con -> {
                    importacionDAO.insertar(con, trabajo);
                    // The import is inserted first because linking requires it to exist and uses
                    // its new id; if any event already belongs to another import, the import
                    // insert is rolled back too.
                    vincularOrigenEventosImportacionInterno(
                            con,
                            trabajo.getIdImportacion(),
                            idsSeguros);
                    registrarAuditoria(con, ACCION_REGISTRAR_IMPORTACION,
                            "id_importacion=" + trabajo.getIdImportacion()
                                    + "; tipo_fuente=" + trabajo.getTipoFuente()
                                    + "; origen_eventos=ID_EVENTO"
                                    + "; eventos=" + idsSeguros.size(),
                            trabajo.getCantidadRegistros(), trabajo.getIdImportacion());
                    return trabajo;
                });
        copiarValoresImportacion(guardada, importacion);
        return importacion;
    }

    /**
     * Marca los eventos como procedentes de la importación y fija su fila de
     * origen según el orden de la lista recibida. Nunca cambia los ID de los
     * eventos.
     */
    public int vincularEventosAImportacionOrigen(long idImportacion, List<Integer> idsEventos) {
        validarId(idImportacion, "idImportacion");
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        return ejecutarEnTransaccion(
                "No se pudo vincular la procedencia de los eventos.",
                con -> {
                    // Ids are numbered from 1 in list order; re-linking events already bound to
                    // this same import is allowed and rewrites their row numbers.
                    vincularOrigenEventosImportacionInterno(con, idImportacion, idsSeguros);
                    // Returns the count of distinct ids, which equals the confirmed rows because
                    // the helper throws on any mismatch; an empty list returns 0 after checking
                    // that the import exists.
                    return idsSeguros.size();
                });
    }

    /** Crea o recupera el abonado principal y registra el vínculo declarado. */
    public ResultadoImportacionAbonado registrarImportacionConAbonadoPrincipal(
            ImportacionDatos importacion,
            String numeroDeclarado,
            String aliasAbonado,
            String observacionesAbonado,
            String fuenteAltaAbonado,
            List<Integer> idsEventos,
            String origenAsignacion) {
        if (importacion == null) {
            throw new IllegalArgumentException("La importacion no puede ser nula.");
        }
        String numeroSeguro = textoObligatorio(numeroDeclarado, "numeroDeclarado");
        String fuenteSegura = textoObligatorio(fuenteAltaAbonado, "fuenteAltaAbonado");
        // The assignment origin is normalized before the transaction, so an invalid value fails
        // without a connection.
        String origenSeguro = normalizarOrigenAsignacion(origenAsignacion);
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        ImportacionDatos trabajo = copiarImportacion(importacion);
        prepararImportacionParaAlta(trabajo);
        if (trabajo.getCantidadRegistros() == 0) {
            trabajo.setCantidadRegistros(idsSeguros.size());
        }

        ResultadoImportacionAbonado resultado = ejecutarEnTransaccion(
                "No se pudo registrar la importacion con su abonado.", con -> {
                    // The abonado is resolved first because its id and key are stored on the
                    // import row before the insert.
                    ResultadoCreacionAbonado resultadoAbonado = crearORecuperarAbonadoInterno(
                            con, numeroSeguro, safe(aliasAbonado), safe(observacionesAbonado), fuenteSegura);
                    Abonado abonado = resultadoAbonado.getAbonado();
                    trabajo.setIdAbonadoPrincipal(abonado.getIdAbonado());
                    trabajo.setAbonadoDeclarado(numeroSeguro);
                    trabajo.setClaveAbonadoDeclarado(abonado.getClaveNormalizada());
                    importacionDAO.insertar(con, trabajo);

                    // The link result is not checked here; it is reported in the returned result
                    // instead.
                    boolean vinculoCreado = importacionDAO.vincularAbonado(
                            con, trabajo.getIdImportacion().longValue(), abonado.getIdAbonado().longValue(),
                            "PRINCIPAL_DECLARADO", numeroSeguro,
                            abonado.getClaveNormalizada(), ahora());
                    // Per-assignment auditing is turned off so one IMPORTAR_CON_ABONADO row covers
                    // the whole import; a MANUAL or REASIGNACION origin still triggers counterpart
                    // validation.
                    int asignadas = asignarEventosInterno(con, abonado.getIdAbonado(), idsSeguros,
                            origenSeguro, trabajo.getIdImportacion(), false);
                    registrarAuditoria(con, ACCION_IMPORTAR_CON_ABONADO,
                            "id_importacion=" + trabajo.getIdImportacion()
                                    + "; id_abonado=" + abonado.getIdAbonado(),
                            trabajo.getCantidadRegistros(), trabajo.getIdImportacion());
                    return new ResultadoImportacionAbonado(trabajo, abonado,
                            resultadoAbonado.isCreado(), vinculoCreado, asignadas);
                });
        // The result is rebuilt around the caller's object, so getImportacion returns the instance
        // the caller passed, now carrying the generated id.
        copiarValoresImportacion(resultado.getImportacion(), importacion);
        return new ResultadoImportacionAbonado(importacion, resultado.getAbonado(),
                resultado.isAbonadoCreado(), resultado.isVinculoCreado(),
                resultado.getCantidadEventosAsignados());
    }

    /**
     * Registra una importación y resuelve todos sus abonados en una única
     * transacción.
     */
    public ResultadoImportacionAutomatica registrarImportacionAutomatica(
            ImportacionDatos importacion,
            List<SolicitudVinculoAutomatico> solicitudes) {
        // A null document order means the union of the requests' event ids, in request order, is
        // used as the order.
        return registrarImportacionAutomatica(importacion, solicitudes, null);
    }

    /**
     * Variante que vincula la procedencia documental y la relación de cada
     * abonado dentro de la misma transacción del lote.
     */
    public ResultadoImportacionAutomatica registrarImportacionAutomatica(
            ImportacionDatos importacion,
            List<SolicitudVinculoAutomatico> solicitudes,
            List<Integer> idsEventosOrdenImportacion) {
        // Automatic mode accepts any valid origins in the requests; only assisted mode restricts
        // them.
        return registrarImportacionMultiple(
                importacion, solicitudes, false, idsEventosOrdenImportacion);
    }

    /**
     * Persiste una asociación asistida: cada solicitud debe tener origen de
     * vínculo y de asignación MANUAL.
     */
    public ResultadoImportacionAutomatica registrarImportacionAsistida(
            ImportacionDatos importacion,
            List<SolicitudVinculoAutomatico> solicitudes) {
        // Without an explicit order the union of requested events becomes the document order.
        return registrarImportacionAsistida(importacion, solicitudes, null);
    }

    public ResultadoImportacionAutomatica registrarImportacionAsistida(
            ImportacionDatos importacion,
            List<SolicitudVinculoAutomatico> solicitudes,
            List<Integer> idsEventosOrdenImportacion) {
        return registrarImportacionMultiple(
                importacion, solicitudes, true, idsEventosOrdenImportacion);
    }

    private ResultadoImportacionAutomatica registrarImportacionMultiple(
            ImportacionDatos importacion,
            List<SolicitudVinculoAutomatico> solicitudes,
            boolean asociacionAsistida,
            List<Integer> idsEventosOrdenImportacion) {
        if (importacion == null) {
            throw new IllegalArgumentException("La importacion no puede ser nula.");
        }
        // Requests are validated, copied and checked for duplicate keys before anything else; two
        // requests with the same key throw instead of being merged.
        List<SolicitudVinculoAutomatico> solicitudesSeguras =
                normalizarSolicitudesAutomaticas(solicitudes);
        // Assisted mode requires both origins to be MANUAL; since asignarEventosInterno validates
        // MANUAL assignments against Origen and Destino, every assisted event must involve its
        // abonado.
        if (asociacionAsistida) {
            for (SolicitudVinculoAutomatico solicitud : solicitudesSeguras) {
                if (!"MANUAL".equals(solicitud.getOrigenVinculo())
                        || !"MANUAL".equals(solicitud.getOrigenAsignacion())) {
                    throw new IllegalArgumentException(
                            "Una importacion asistida debe conservar origen de vinculo y "
                                    + "asignacion MANUAL.");
                }
            }
        }
        ImportacionDatos trabajo = copiarImportacion(importacion);
        prepararImportacionParaAlta(trabajo);
        // The union keeps first appearance, so an event listed in two requests appears once.
        // Example: request A has [5, 7] and B has [7, 9], giving [5, 7, 9].
        Set<Integer> idsEventosImportacion = new LinkedHashSet<>();
        for (SolicitudVinculoAutomatico solicitud : solicitudesSeguras) {
            idsEventosImportacion.addAll(solicitud.getIdsEventos());
        }
        List<Integer> idsOrigenImportacion;
        // An explicit non-empty order is deduplicated and checked for invalid ids; otherwise the
        // union serves as the order.
        if (idsEventosOrdenImportacion != null && !idsEventosOrdenImportacion.isEmpty()) {
            idsOrigenImportacion = normalizarIdsEventos(idsEventosOrdenImportacion);
        } else {
            idsOrigenImportacion = new ArrayList<>(idsEventosImportacion);
        }
        if (idsEventosImportacion.isEmpty()) {
            throw new IllegalArgumentException(asociacionAsistida
                    ? "La importacion asistida no contiene eventos para asignar."
                    : "La importacion automatica no contiene eventos para asignar.");
        }
        // Every assigned event must appear in the document order; extra ordered events are allowed
        // and get an origin row without an abonado.
        if (!idsOrigenImportacion.containsAll(idsEventosImportacion)) {
            throw new IllegalArgumentException(
                    "El orden documental del lote no contiene todos los eventos "
                            + "incluidos en la asociación.");
        }
        // A count of 0 takes the order's size; any other value must match it. Example: order [5,
        // 7, 9] with count 0 becomes 3, while a declared 4 throws IllegalArgumentException.
        if (trabajo.getCantidadRegistros() == 0) {
            trabajo.setCantidadRegistros(idsOrigenImportacion.size());
        } else if (trabajo.getCantidadRegistros() != idsOrigenImportacion.size()) {
            throw new IllegalArgumentException(
                    "La cantidad de registros declarada por la importación ("
                            + trabajo.getCantidadRegistros()
                            + ") no coincide con el orden documental recibido ("
                            + idsOrigenImportacion.size() + ").");
        }

        String accionAuditoria = asociacionAsistida
                ? ACCION_IMPORTAR_ASISTIDA : ACCION_IMPORTAR_AUTOMATICA;
        String tipoAsociacion = asociacionAsistida ? "ASISTIDA" : "AUTOMATICA";

        ResultadoImportacionAutomatica resultado = ejecutarEnTransaccion(
                asociacionAsistida
                        ? "No se pudo registrar la importacion asistida."
                        : "No se pudo registrar la importacion automatica.", con -> {
                    // Every abonado is created or recovered before the import row exists; any
                    // later failure rolls back those creations too.
                    List<ResultadoCreacionAbonado> abonadosResueltos = new ArrayList<>();
                    for (SolicitudVinculoAutomatico solicitud : solicitudesSeguras) {
                        abonadosResueltos.add(crearORecuperarAbonadoInterno(
                                con,
                                solicitud.getNumeroDeclarado(),
                                solicitud.getAliasAbonado(),
                                solicitud.getObservacionesAbonado(),
                                solicitud.getFuenteAltaAbonado()));
                    }

                    /*
                     * Si dos números declarados distintos conducen al mismo
                     * abonado, se detiene la operación completa antes de
                     * insertar la importación.
                     */
                    Set<Long> idsAbonadosResueltos = new LinkedHashSet<>();
                    // Distinct keys can still resolve to one abonado, for example when one
                    // number's key is the principal key of abonado 8 and another's is a variant of
                    // 8; that aborts, as does a null id.
                    for (ResultadoCreacionAbonado resultadoAbonado : abonadosResueltos) {
                        Long idAbonado = resultadoAbonado.getAbonado().getIdAbonado();
                        if (idAbonado == null || !idsAbonadosResueltos.add(idAbonado)) {
                            throw new IllegalStateException(
                                    "Dos numeros declarados resolvieron el mismo abonado. "
                                            + "Debe conservarse una sola seleccion por abonado.");
                        }
                    }
                    // With a single abonado it becomes the declared principal; with several, the
                    // import has no principal and empty declared fields.
                    if (abonadosResueltos.size() == 1) {
                        Abonado principal = abonadosResueltos.get(0).getAbonado();
                        SolicitudVinculoAutomatico solicitudPrincipal = solicitudesSeguras.get(0);
                        trabajo.setIdAbonadoPrincipal(principal.getIdAbonado());
                        trabajo.setAbonadoDeclarado(solicitudPrincipal.getNumeroDeclarado());
                        trabajo.setClaveAbonadoDeclarado(principal.getClaveNormalizada());
                    } else {
                        trabajo.setIdAbonadoPrincipal(null);
                        trabajo.setAbonadoDeclarado("");
                        trabajo.setClaveAbonadoDeclarado("");
                    }
                    // The import is inserted and then its document order is fixed, with rows
                    // numbered from 1, before any abonado link is created.
                    importacionDAO.insertar(con, trabajo);
                    vincularOrigenEventosImportacionInterno(
                            con,
                            trabajo.getIdImportacion(),
                            idsOrigenImportacion);

                    List<ResultadoVinculoAutomatico> resultadosVinculos = new ArrayList<>();
                    int totalAsignadas = 0;
                    // abonadosResueltos was filled in the same order as solicitudesSeguras, so
                    // index i pairs each request with its resolved abonado.
                    for (int i = 0; i < solicitudesSeguras.size(); i++) {
                        SolicitudVinculoAutomatico solicitud = solicitudesSeguras.get(i);
                        ResultadoCreacionAbonado resultadoAbonado = abonadosResueltos.get(i);
                        Abonado abonado = resultadoAbonado.getAbonado();

                        boolean vinculoCreado = importacionDAO.vincularAbonado(
                                con,
                                trabajo.getIdImportacion().longValue(),
                                abonado.getIdAbonado().longValue(),
                                solicitud.getOrigenVinculo(),
                                solicitud.getNumeroDeclarado(),
                                abonado.getClaveNormalizada(),
                                ahora());
                        // A link that was not created is fatal here, unlike the single-abonado
                        // path, since the import is new and each abonado appears once.
                        if (!vinculoCreado) {
                            throw new SQLException(
                                    "No se pudo crear el vinculo "
                                            + tipoAsociacion.toLowerCase(Locale.ROOT)
                                            + " con el abonado "
                                            + abonado.getIdAbonado() + ".");
                        }

                        // Each request's own assignment origin is used and per-request auditing is
                        // off; the summary row below covers them all.
                        int asignadas = asignarEventosInterno(
                                con,
                                abonado.getIdAbonado(),
                                solicitud.getIdsEventos(),
                                solicitud.getOrigenAsignacion(),
                                trabajo.getIdImportacion(),
                                false);
                        totalAsignadas += asignadas;
                        resultadosVinculos.add(new ResultadoVinculoAutomatico(
                                abonado,
                                resultadoAbonado.isCreado(),
                                vinculoCreado,
                                solicitud.getIdsEventos().size(),
                                asignadas,
                                solicitud.getOrigenVinculo()));
                    }

                    // One audit row summarizes the lot: association type, number of abonados and
                    // total relations created.
                    registrarAuditoria(con, accionAuditoria,
                            "id_importacion=" + trabajo.getIdImportacion()
                                    + "; asociacion=" + tipoAsociacion
                                    + "; abonados=" + resultadosVinculos.size()
                                    + "; relaciones_evento_abonado=" + totalAsignadas,
                            trabajo.getCantidadRegistros(), trabajo.getIdImportacion());
                    return new ResultadoImportacionAutomatica(
                            trabajo, resultadosVinculos, totalAsignadas);
                });
        // As in the other import paths, values go back into the caller's object only after commit
        // and the result wraps that object.
        copiarValoresImportacion(resultado.getImportacion(), importacion);
        return new ResultadoImportacionAutomatica(importacion, resultado.getVinculos(),
                resultado.getCantidadRelacionesAsignadas());
    }

    public int vincularAbonadoAImportacion(
            long idImportacion,
            long idAbonado,
            String origenVinculo,
            String numeroDeclarado,
            List<Integer> idsEventos,
            String origenAsignacion) {
        validarId(idImportacion, "idImportacion");
        validarId(idAbonado, "idAbonado");
        // Both origins are normalized before the transaction, so an invalid value fails without a
        // connection.
        String origenVinculoSeguro = normalizarOrigenVinculo(origenVinculo);
        String origenAsignacionSeguro = normalizarOrigenAsignacion(origenAsignacion);
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);

        // The declared number may be blank; the internal helper then uses the abonado's display
        // number.
        return ejecutarEnTransaccion("No se pudo vincular el abonado con la importacion.", con ->
                vincularAbonadoAImportacionInterno(con, idImportacion, idAbonado, origenVinculoSeguro,
                        safe(numeroDeclarado), idsSeguros, origenAsignacionSeguro));
    }

    /**
     * Busca o crea el abonado correspondiente al número, completa sus metadatos
     * vacíos, lo vincula a la importación y asigna los eventos seleccionados con
     * el origen indicado.
     */
    public ResultadoImportacionAbonado vincularNumeroAImportacion(
            long idImportacion,
            String numeroDeclarado,
            String aliasAbonado,
            String observacionesAbonado,
            String fuenteAltaAbonado,
            String origenVinculo,
            List<Integer> idsEventos,
            String origenAsignacion) {
        validarId(idImportacion, "idImportacion");
        String numeroSeguro = textoObligatorio(numeroDeclarado, "numeroDeclarado");
        String fuenteSegura = textoObligatorio(fuenteAltaAbonado, "fuenteAltaAbonado");
        String origenVinculoSeguro = normalizarOrigenVinculo(origenVinculo);
        String origenAsignacionSeguro = normalizarOrigenAsignacion(origenAsignacion);
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);

        return ejecutarEnTransaccion("No se pudo vincular el numero con la importacion.", con -> {
            // The import is required before the abonado is resolved, so an unknown import id fails
            // before anything is created.
            ImportacionDatos importacion = exigirImportacion(con, idImportacion);
            ResultadoCreacionAbonado resultadoAbonado = crearORecuperarAbonadoInterno(
                    con, numeroSeguro, safe(aliasAbonado), safe(observacionesAbonado), fuenteSegura);
            Abonado abonado = resultadoAbonado.getAbonado();
            // Checked before linking because the internal helper creates or updates the link,
            // after which it always exists.
            boolean yaExistiaVinculo = existeVinculoImportacionAbonado(
                    con, idImportacion, abonado.getIdAbonado());
            int asignadas = vincularAbonadoAImportacionInterno(con, idImportacion, abonado.getIdAbonado(),
                    origenVinculoSeguro, numeroSeguro, idsSeguros, origenAsignacionSeguro);

            // Reloaded because a PRINCIPAL_DECLARADO link may have set the principal abonado in
            // the database.
            importacion = importacionDAO.obtenerPorId(con, idImportacion);
            return new ResultadoImportacionAbonado(
                    importacion,
                    abonado,
                    resultadoAbonado.isCreado(),
                    !yaExistiaVinculo,
                    asignadas);
        });
    }

    /** Actualiza estado, resumen y cantidad final de la importación. */
    public ImportacionDatos actualizarResultadoImportacion(
            long idImportacion,
            String estado,
            String detalle,
            int cantidadRegistros) {
        validarId(idImportacion, "idImportacion");
        String estadoSeguro = textoObligatorio(estado, "estado");
        // Zero is a valid final count; only negative values are rejected.
        if (cantidadRegistros < 0) {
            throw new IllegalArgumentException("cantidadRegistros no puede ser negativa.");
        }

        return ejecutarEnTransaccion("No se pudo actualizar el resultado de la importacion.", con -> {
            // The import must exist, so an unknown id throws IllegalArgumentException instead of
            // reporting a failed update.
            exigirImportacion(con, idImportacion);
            if (!importacionDAO.actualizarEstadoYCantidad(
                    con, idImportacion, estadoSeguro, safe(detalle), cantidadRegistros)) {
                throw new SQLException("La importacion no pudo ser actualizada.");
            }
            registrarAuditoria(con, ACCION_ACTUALIZAR_IMPORTACION,
                    "id_importacion=" + idImportacion + "; estado=" + estadoSeguro,
                    cantidadRegistros, idImportacion);
            // Re-read so the returned object carries the stored state, detail and count.
            return importacionDAO.obtenerPorId(con, idImportacion);
        });
    }

    // ------------------------------------------------------------------
    // Operaciones internas compartidas entre métodos públicos.
    // ------------------------------------------------------------------

    /**
     * Marca los eventos como provenientes de la importación y guarda su posición
     * en el orden documental recibido. Falla si alguno ya pertenece a otra
     * importación o si no puede verificarse la fila persistida.
     */
    private void vincularOrigenEventosImportacionInterno(
            Connection con,
            long idImportacion,
            List<Integer> idsEventos) throws SQLException {
        validarId(idImportacion, "idImportacion");
        // Normalized again because several callers pass lists; deduplication ensures each event
        // gets exactly one row number.
        List<Integer> idsSeguros = normalizarIdsEventos(idsEventos);
        // The import must exist even for an empty list, which otherwise skips every batch and
        // succeeds with zero confirmations.
        exigirImportacion(con, idImportacion);

        // With 200 ids per batch the UPDATE binds 1 + 2 × 200 + 200 = 601 parameters and the other
        // two queries 201 each.
        final int tamanoLote = 200;
        int confirmados = 0;
        // Row numbers are global positions: inicio + i + 1. With 450 ids the batches cover
        // positions 0–199, 200–399 and 400–449, so the first id of the third batch gets row 401.
        for (int inicio = 0; inicio < idsSeguros.size(); inicio += tamanoLote) {
            int fin = Math.min(inicio + tamanoLote, idsSeguros.size());
            List<Integer> lote = idsSeguros.subList(inicio, fin);
            String marcadores = construirMarcadoresSql(lote.size());

            /*
             * Antes de asociar el lote se comprueba que ninguno de los eventos
             * pertenezca ya a otra importación.
             */
            String sqlConflictos = "SELECT COUNT(*) FROM eventos_celda "
                    + "WHERE id_importacion IS NOT NULL AND id_importacion <> ? "
                    + "AND id_evento IN (" + marcadores + ");";
            // Events already bound to this same import are not conflicts, so re-running for the
            // same import rewrites their rows.
            try (PreparedStatement ps = con.prepareStatement(sqlConflictos)) {
                int p = 1;
                ps.setLong(p++, idImportacion);
                for (Integer idEvento : lote) {
                    ps.setInt(p++, idEvento);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getInt(1) > 0) {
                        throw new SQLException(
                                "Existen eventos del lote que ya pertenecen a otra importación.");
                    }
                }
            }

            /*
             * Un único UPDATE con CASE asigna a cada evento del lote su fila
             * de origen.
             */
            StringBuilder sqlUpdate = new StringBuilder(1024);
            // The CASE maps each event id to its row number; ELSE keeps the existing value for any
            // row not named in a WHEN.
            sqlUpdate.append("UPDATE eventos_celda SET ")
                    .append("id_importacion = ?, ")
                    .append("fila_origen_importacion = CASE id_evento ");
            for (int i = 0; i < lote.size(); i++) {
                sqlUpdate.append("WHEN ? THEN ? ");
            }
            sqlUpdate.append("ELSE fila_origen_importacion END ")
                    .append("WHERE id_evento IN (").append(marcadores).append(");");

            try (PreparedStatement ps = con.prepareStatement(sqlUpdate.toString())) {
                // Binding order must follow the placeholders: the import id, then one id and row
                // pair per WHEN, then the ids of the IN list.
                int p = 1;
                ps.setLong(p++, idImportacion);
                for (int i = 0; i < lote.size(); i++) {
                    ps.setInt(p++, lote.get(i));
                    ps.setInt(p++, inicio + i + 1);
                }
                for (Integer idEvento : lote) {
                    ps.setInt(p++, idEvento);
                }
                int actualizadas = ps.executeUpdate();
                // Fewer updated rows means some id has no row in eventos_celda; the exception
                // rolls back the whole transaction.
                if (actualizadas != lote.size()) {
                    throw new SQLException(
                            "No se pudo fijar la procedencia documental de todo el lote. "
                                    + "Esperadas=" + lote.size()
                                    + "; actualizadas=" + actualizadas + ".");
                }
            }

            // Rows are read back to confirm that each persisted row number matches its intended
            // position.
            String sqlVerificar = "SELECT id_evento, fila_origen_importacion "
                    + "FROM eventos_celda WHERE id_importacion = ? "
                    + "AND id_evento IN (" + marcadores + ");";
            Map<Integer, Integer> esperadas = new LinkedHashMap<>();
            for (int i = 0; i < lote.size(); i++) {
                esperadas.put(lote.get(i), inicio + i + 1);
            }
            try (PreparedStatement ps = con.prepareStatement(sqlVerificar)) {
                int p = 1;
                ps.setLong(p++, idImportacion);
                for (Integer idEvento : lote) {
                    ps.setInt(p++, idEvento);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int idEvento = rs.getInt("id_evento");
                        int filaOrigen = rs.getInt("fila_origen_importacion");
                        // Removing each entry ensures an event is confirmed only once; entries
                        // left in the map were not read back.
                        Integer esperada = esperadas.remove(idEvento);
                        if (esperada == null || filaOrigen != esperada) {
                            throw new SQLException(
                                    "La fila de origen persistida no coincide con el orden "
                                            + "documental del evento G:" + idEvento + ".");
                        }
                        confirmados++;
                    }
                }
            }
            if (!esperadas.isEmpty()) {
                throw new SQLException("No se pudo verificar la procedencia documental de "
                        + esperadas.size() + " evento(s) del lote.");
            }
        }
        // Final cross-check over all batches: the confirmed total must equal the number of
        // distinct ids.
        if (confirmados != idsSeguros.size()) {
            throw new SQLException("No se pudo confirmar la procedencia de todos los eventos. "
                    + "Esperados=" + idsSeguros.size() + "; confirmados=" + confirmados + ".");
        }
    }

    private String construirMarcadoresSql(int cantidad) {
        // A count of zero or less is rejected; for 3 the result is "?,?,?".
        if (cantidad <= 0) {
            throw new IllegalArgumentException("La cantidad de marcadores debe ser mayor que cero.");
        }
        StringBuilder sb = new StringBuilder(cantidad * 2);
        for (int i = 0; i < cantidad; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    private ResultadoCreacionAbonado crearORecuperarAbonadoInterno(
            Connection con,
            String numeroOriginal,
            String alias,
            String observaciones,
            String fuenteAlta) throws SQLException {
        // Re-validated because internal callers pass request fields directly rather than through a
        // public method.
        String numero = textoObligatorio(numeroOriginal, "numeroOriginal");
        String fuente = textoObligatorio(fuenteAlta, "fuenteAlta");
        String clave = claveObligatoria(numero);
        // At most one active abonado can match; otherwise resolverAbonadoPorClave throws and the
        // whole operation rolls back.
        Abonado existente = resolverAbonadoPorClave(con, clave);
        String fecha = ahora();

        if (existente != null) {
            boolean actualizar = false;
            // An existing abonado with an empty normalized color gets one derived from its key.
            if (Abonado.normalizarColorMapa(existente.getColorMapa()).isEmpty()) {
                existente.setColorMapa(Abonado.generarColorAutomatico(
                        existente.getClaveNormalizada()));
                actualizar = true;
            }
            if (!existente.isActivo()) {
                /* Un abonado inactivo que coincide con la clave se reactiva. */
                abonadoDAO.cambiarActivo(con, existente.getIdAbonado(), true);
                // The flag was already written by cambiarActivo; setting it on the object keeps
                // the later full update from writing it back as inactive.
                existente.setActivo(true);
                actualizar = true;
                // Each revival through a matching key leaves its own REACTIVAR audit row.
                registrarAuditoria(con, ACCION_REACTIVAR_ABONADO,
                        "id_abonado=" + existente.getIdAbonado() + "; clave=" + clave,
                        1, null);
            }
            // Only empty fields are filled, so existing alias and observaciones are never replaced
            // by incoming values.
            if (existente.getAlias().isEmpty() && !safe(alias).isEmpty()) {
                existente.setAlias(alias);
                actualizar = true;
            }
            if (existente.getObservaciones().isEmpty() && !safe(observaciones).isEmpty()) {
                existente.setObservaciones(observaciones);
                actualizar = true;
            }
            // One full update covers any combination of color, flag, alias and observaciones
            // changes; nothing is written when none changed.
            if (actualizar) {
                abonadoDAO.actualizar(con, existente);
            }
            // The typed number is recorded as a variant; when that exact text is already
            // registered for this abonado, the existing variant is returned unchanged.
            registrarAliasInterno(con, existente.getIdAbonado(), numero, fuente, false, false);
            return new ResultadoCreacionAbonado(existente, false);
        }

        // Unlike crearAbonadoAdministrado, conservarSinEventos is not set here.
        Abonado nuevo = new Abonado();
        nuevo.setNumeroMostrado(numero);
        nuevo.setClaveNormalizada(clave);
        nuevo.setAlias(alias);
        nuevo.setObservaciones(observaciones);
        nuevo.setFuenteAlta(fuente);
        nuevo.setFechaAlta(fecha);
        nuevo.setColorMapa(Abonado.generarColorAutomatico(clave));
        nuevo.setActivo(true);
        // The insert must fill the generated id read by the variant and audit calls below.
        abonadoDAO.insertar(con, nuevo);
        registrarAliasInterno(con, nuevo.getIdAbonado(), numero, fuente, false, false);
        registrarAuditoria(con, ACCION_CREAR_ABONADO,
                "id_abonado=" + nuevo.getIdAbonado() + "; clave=" + clave + "; fuente_alta=" + fuente,
                1, null);
        return new ResultadoCreacionAbonado(nuevo, true);
    }

    private AbonadoAlias registrarAliasInterno(
            Connection con,
            long idAbonado,
            String numeroOriginal,
            String fuente,
            boolean permitirCoincidenciaConOtroAbonado,
            boolean registrarAuditoriaAlias) throws SQLException {
        String numero = textoObligatorio(numeroOriginal, "numeroOriginal");
        String fuenteSegura = textoObligatorio(fuente, "fuente");
        // The key is computed on every call, so a number without a key throws even when the
        // variant already exists.
        String clave = claveObligatoria(numero);

        // Lookup by this abonado and the exact original text; a hit returns at once, with no
        // coincidence check and no audit row.
        AbonadoAlias existente = aliasDAO.obtenerPorAbonadoYNumero(con, idAbonado, numero);
        if (existente != null) {
            return existente;
        }

        // When another abonado holds the key, the insert goes ahead only if that holder is
        // inactive and this abonado already has the key. Example: abonado 5 has principal key K
        // and inactive abonado 3 has a variant with K; a new spelling of K for 5 is accepted,
        // while the same spelling for abonado 6 is refused.
        if (!permitirCoincidenciaConOtroAbonado
                && existeClaveEnOtroAbonado(con, clave, idAbonado)) {
            boolean elActualYaPoseeLaClave = abonadoPoseeClave(con, idAbonado, clave);
            if (existeClaveActivaEnOtroAbonado(con, clave, idAbonado)
                    || !elActualYaPoseeLaClave) {
                throw new IllegalStateException("La variante indicada pertenece a otro abonado. "
                        + "Debe utilizarse una combinacion o reasignacion explicita.");
            }
        }

        // The new variant stores both the typed text and its key, so later checks can match
        // either.
        AbonadoAlias nuevo = new AbonadoAlias();
        nuevo.setIdAbonado(idAbonado);
        nuevo.setNumeroOriginal(numero);
        nuevo.setClaveNormalizada(clave);
        nuevo.setFuente(fuenteSegura);
        nuevo.setFechaAlta(ahora());
        aliasDAO.insertar(con, nuevo);

        // The audit row is optional because composite operations record their own summary row
        // instead.
        if (registrarAuditoriaAlias) {
            registrarAuditoria(con, ACCION_REGISTRAR_ALIAS,
                    "id_abonado=" + idAbonado + "; clave=" + clave, 1, null);
        }
        return nuevo;
    }

    /** Devuelve el número principal actual y las variantes registradas del abonado. */
    private List<String> numerosReconocidosDelAbonado(Connection con, Abonado abonado) throws SQLException {
        if (abonado == null || abonado.getIdAbonado() == null) {
            throw new IllegalArgumentException("El abonado no puede ser nulo y debe tener identificador.");
        }

        // LinkedHashSet keeps the display number first and drops exact repeats; equivalent
        // spellings are both kept and each is compared.
        Set<String> numeros = new LinkedHashSet<>();
        String principal = safe(abonado.getNumeroMostrado());
        if (!principal.isEmpty()) {
            numeros.add(principal);
        }

        String sql = "SELECT numero_original FROM abonado_aliases WHERE id_abonado = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, abonado.getIdAbonado());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String numero = safe(rs.getString("numero_original"));
                    if (!numero.isEmpty()) {
                        numeros.add(numero);
                    }
                }
            }
        }

        // An abonado with no usable number cannot match any event, so the check fails loudly
        // instead of rejecting every event.
        if (numeros.isEmpty()) {
            throw new IllegalStateException(
                    "El abonado no posee ningun numero utilizable para validar sus comunicaciones.");
        }
        return new ArrayList<>(numeros);
    }

    private void validarInterlocutoresDeEventos(
            Connection con,
            List<String> numerosAbonado,
            String abonadoMostrado,
            List<Integer> idsEventos) throws SQLException {
        // An empty selection always passes, while an empty number list is a caller error.
        if (idsEventos == null || idsEventos.isEmpty()) {
            return;
        }
        if (numerosAbonado == null || numerosAbonado.isEmpty()) {
            throw new IllegalArgumentException("Debe existir al menos un numero para validar el abonado.");
        }

        // Interlocutors are fetched once in batches and looked up in the map afterwards.
        Map<Integer, InterlocutoresEvento> eventos = cargarInterlocutoresEventos(con, idsEventos);
        List<InterlocutoresEvento> incompatibles = new ArrayList<>();
        // Events are checked in request order; the first id missing from the table throws before
        // any incompatibility is reported.
        for (Integer idEvento : idsEventos) {
            InterlocutoresEvento evento = eventos.get(idEvento);
            if (evento == null) {
                throw new IllegalArgumentException("No existe el evento con id_evento " + idEvento + ".");
            }

            boolean coincideOrigen = coincideConAlgunNumero(evento.origen, numerosAbonado);
            boolean coincideDestino = coincideConAlgunNumero(evento.destino, numerosAbonado);
            // An event is compatible when any known number matches either side, not both.
            if (!coincideOrigen && !coincideDestino) {
                incompatibles.add(evento);
            }
        }

        // All incompatible events are collected first so the message can list them together.
        if (!incompatibles.isEmpty()) {
            throw new IllegalStateException(construirMensajeEventosIncompatibles(
                    abonadoMostrado, incompatibles));
        }
    }

    private List<Integer> filtrarEventosCompatiblesConAbonado(
            Connection con,
            List<String> numerosAbonado,
            List<Integer> idsEventos) throws SQLException {
        if (idsEventos == null || idsEventos.isEmpty()) {
            return Collections.emptyList();
        }
        if (numerosAbonado == null || numerosAbonado.isEmpty()) {
            throw new IllegalArgumentException("Debe existir al menos un numero para validar el abonado.");
        }

        // Same batched load as the validation path; only the handling of a mismatch differs.
        Map<Integer, InterlocutoresEvento> eventos = cargarInterlocutoresEventos(con, idsEventos);
        List<Integer> compatibles = new ArrayList<>();
        for (Integer idEvento : idsEventos) {
            InterlocutoresEvento evento = eventos.get(idEvento);
            if (evento == null) {
                throw new IllegalArgumentException("No existe el evento con id_evento " + idEvento + ".");
            }
            if (coincideConAlgunNumero(evento.origen, numerosAbonado)
                    || coincideConAlgunNumero(evento.destino, numerosAbonado)) {
                compatibles.add(idEvento);
            }
        }
        return compatibles;
    }

    private Map<Integer, InterlocutoresEvento> cargarInterlocutoresEventos(
            Connection con,
            List<Integer> idsEventos) throws SQLException {
        Map<Integer, InterlocutoresEvento> resultado = new LinkedHashMap<>();
        // Up to 400 placeholders per query; larger lists are split into several queries.
        final int tamanoLote = 400;

        for (int inicio = 0; inicio < idsEventos.size(); inicio += tamanoLote) {
            int fin = Math.min(inicio + tamanoLote, idsEventos.size());
            List<Integer> lote = idsEventos.subList(inicio, fin);
            StringBuilder marcadores = new StringBuilder();
            for (int i = 0; i < lote.size(); i++) {
                if (i > 0) {
                    marcadores.append(',');
                }
                marcadores.append('?');
            }

            String sql = "SELECT id_evento, orden, origen, destino "
                    + "FROM eventos_celda WHERE id_evento IN (" + marcadores + ");";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (int i = 0; i < lote.size(); i++) {
                    ps.setInt(i + 1, lote.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        InterlocutoresEvento evento = new InterlocutoresEvento(
                                rs.getInt("id_evento"),
                                rs.getInt("orden"),
                                rs.getString("origen"),
                                rs.getString("destino"));
                        // Ids with no row are simply absent from the map; the callers turn that
                        // into an error.
                        resultado.put(evento.idEvento, evento);
                    }
                }
            }
        }
        return resultado;
    }

    private boolean coincideConAlgunNumero(String interlocutor, List<String> numerosAbonado) {
        // A blank interlocutor never matches, even if a number normalizes to an empty key.
        String valor = safe(interlocutor);
        if (valor.isEmpty()) {
            return false;
        }
        for (String numero : numerosAbonado) {
            // Normalized equivalence lets differently formatted spellings of a number match.
            if (normalizador.sonEquivalentes(valor, numero)) {
                return true;
            }
        }
        return false;
    }

    private String construirMensajeEventosIncompatibles(
            String abonadoMostrado,
            List<InterlocutoresEvento> incompatibles) {
        StringBuilder mensaje = new StringBuilder();
        mensaje.append("No se puede asignar la seleccion al abonado ")
                .append(safe(abonadoMostrado).isEmpty() ? "indicado" : abonadoMostrado)
                .append(" porque no figura como Origen ni como Destino en ")
                .append(incompatibles.size()).append(" evento(s).");

        // At most 10 events are listed; with 13 incompatible ones the message shows 10 lines and
        // then "... y 3 evento(s) mas".
        int limite = Math.min(10, incompatibles.size());
        for (int i = 0; i < limite; i++) {
            InterlocutoresEvento evento = incompatibles.get(i);
            mensaje.append("\n- Evento ID ").append(evento.idEvento);
            // An order of 0, which is also what getInt returns for a NULL column, is omitted from
            // the line.
            if (evento.orden > 0) {
                mensaje.append(" (Ord. ").append(evento.orden).append(')');
            }
            mensaje.append(": ")
                    .append(describirInterlocutor(evento.origen))
                    .append(" -> ")
                    .append(describirInterlocutor(evento.destino));
        }
        if (incompatibles.size() > limite) {
            mensaje.append("\n- ... y ")
                    .append(incompatibles.size() - limite)
                    .append(" evento(s) mas.");
        }
        mensaje.append("\n\nSolo puede asignarse un evento a los abonados que intervienen "
                + "realmente en esa comunicacion.");
        return mensaje.toString();
    }

    private String describirInterlocutor(String valor) {
        String limpio = safe(valor);
        // Blank values are printed as [SIN DATO] so an empty side stays visible in the message.
        return limpio.isEmpty() ? "[SIN DATO]" : limpio;
    }

    private String describirAbonadoParaValidacion(Abonado abonado) {
        if (abonado == null) {
            return "indicado";
        }
        String numero = safe(abonado.getNumeroMostrado());
        String alias = safe(abonado.getAlias());
        // Without a display number the text becomes "Abonado #12" for id 12, or "indicado" when
        // there is no id.
        if (numero.isEmpty()) {
            numero = abonado.getIdAbonado() == null
                    ? "indicado" : "Abonado #" + abonado.getIdAbonado();
        }
        // For number "555" and alias "Central" the text is "555 - Central"; an alias equal to the
        // number ignoring case is not repeated.
        if (!alias.isEmpty() && !alias.equalsIgnoreCase(numero)) {
            return numero + " - " + alias;
        }
        return numero;
    }

    private List<Long> listarIdsAbonadosActivosSinEventos(Connection con) throws SQLException {
        List<Long> ids = new ArrayList<>();
        // COALESCE treats a NULL conservar_sin_eventos as 0, so such rows are eligible for
        // retirement.
        String sql = "SELECT a.id_abonado "
                + "FROM abonados a "
                + "WHERE a.activo = 1 "
                + "AND COALESCE(a.conservar_sin_eventos, 0) = 0 "
                + "AND NOT EXISTS ("
                + "SELECT 1 FROM evento_abonado ea WHERE ea.id_abonado = a.id_abonado"
                + ") ORDER BY a.id_abonado ASC;";
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getLong("id_abonado"));
            }
        }
        return ids;
    }

    private boolean desactivarAbonadoSiQuedaSinEventos(Connection con, long idAbonado, String motivo)
            throws SQLException {
        Abonado abonado = exigirAbonado(con, idAbonado);
        // Re-checked from the database inside the transaction, so callers can pass any id without
        // checking it first.
        if (!abonado.isActivo()
                || abonado.isConservarSinEventos()
                || contarRelacionesAbonado(con, idAbonado) > 0) {
            return false;
        }
        // A flag update that changes nothing is turned into an SQLException so the transaction
        // rolls back.
        if (!abonadoDAO.cambiarActivo(con, idAbonado, false)) {
            throw new SQLException("El abonado sin eventos no pudo ser retirado.");
        }
        registrarAuditoria(con, ACCION_DESACTIVAR_ABONADO,
                "id_abonado=" + idAbonado + "; motivo=" + safe(motivo), 1, null);
        return true;
    }

    private int asignarEventosInterno(
            Connection con,
            long idAbonado,
            List<Integer> idsEventos,
            String origenAsignacion,
            Long idImportacion,
            boolean registrarAuditoriaAsignacion) throws SQLException {
        // The abonado must exist and be active; an unknown import id also fails, even for an empty
        // selection.
        Abonado abonado = exigirAbonado(con, idAbonado);
        if (!abonado.isActivo()) {
            throw new IllegalStateException("No se pueden asignar eventos a un abonado desactivado.");
        }
        if (idImportacion != null) {
            exigirImportacion(con, idImportacion);
        }
        // The existence checks above run even when there is nothing to assign.
        if (idsEventos == null || idsEventos.isEmpty()) {
            return 0;
        }

        // Only MANUAL and REASIGNACION origins are checked against Origen and Destino; any other
        // valid origin is inserted without that check.
        boolean validarContraPartes =
                "MANUAL".equals(origenAsignacion)
                        || "REASIGNACION".equals(origenAsignacion);
        if (validarContraPartes) {
            validarInterlocutoresDeEventos(
                    con,
                    numerosReconocidosDelAbonado(con, abonado),
                    describirAbonadoParaValidacion(abonado),
                    idsEventos);
        }

        // All relations of one call share a single timestamp.
        String fecha = ahora();
        List<EventoAbonado> relaciones = new ArrayList<>();
        for (Integer idEvento : idsEventos) {
            EventoAbonado relacion = new EventoAbonado();
            relacion.setIdEvento(idEvento);
            relacion.setIdAbonado(idAbonado);
            relacion.setOrigenAsignacion(origenAsignacion);
            relacion.setIdImportacion(idImportacion);
            relacion.setFechaAsignacion(fecha);
            relaciones.add(relacion);
        }
        // The DAO's count of inserted relations drives both the audit row and the return value.
        int insertadas = eventoAbonadoDAO.asignarTodos(con, relaciones);
        // The audit row is skipped when the caller records its own summary or when nothing was
        // inserted.
        if (registrarAuditoriaAsignacion && insertadas > 0) {
            registrarAuditoria(con, ACCION_ASIGNAR_EVENTOS,
                    "id_abonado=" + idAbonado + "; origen_asignacion=" + origenAsignacion
                            + (idImportacion == null ? "" : "; id_importacion=" + idImportacion),
                    insertadas, idImportacion);
        }
        return insertadas;
    }

    private int vincularAbonadoAImportacionInterno(
            Connection con,
            long idImportacion,
            long idAbonado,
            String origenVinculo,
            String numeroDeclarado,
            List<Integer> idsEventos,
            String origenAsignacion) throws SQLException {
        // The import must exist and the abonado must be active before any variant or link is
        // written.
        ImportacionDatos importacion = exigirImportacion(con, idImportacion);
        Abonado abonado = exigirAbonado(con, idAbonado);
        if (!abonado.isActivo()) {
            throw new IllegalStateException("No se puede vincular un abonado desactivado.");
        }

        // A blank declared number falls back to the abonado's display number.
        String numero = safe(numeroDeclarado);
        if (numero.isEmpty()) {
            numero = abonado.getNumeroMostrado();
        }
        // The source becomes "IMPORTACION_" plus the origin, for example
        // IMPORTACION_PRINCIPAL_DECLARADO; an existing identical variant is returned unchanged and
        // its key is used.
        AbonadoAlias aliasImportacion = registrarAliasInterno(
                con, idAbonado, numero, "IMPORTACION_" + origenVinculo, false, false);
        String clave = aliasImportacion.getClaveNormalizada();

        // When no new link was created, the existing link is updated with the current origin,
        // number, key and date.
        boolean vinculoCreado = importacionDAO.vincularAbonado(
                con, idImportacion, idAbonado, origenVinculo, numero, clave, ahora());
        if (!vinculoCreado) {
            importacionDAO.actualizarVinculoAbonado(
                    con, idImportacion, idAbonado, origenVinculo, numero, clave, ahora());
        }

        // A PRINCIPAL_DECLARADO link also makes this abonado the import's principal, in the
        // database and in the loaded object.
        if ("PRINCIPAL_DECLARADO".equals(origenVinculo)) {
            importacionDAO.establecerAbonadoPrincipal(con, idImportacion, idAbonado, numero, clave);
            importacion.setIdAbonadoPrincipal(idAbonado);
        }

        int asignadas = asignarEventosInterno(
                con, idAbonado, idsEventos, origenAsignacion, idImportacion, false);
        // The audit count is the number of selected events, or the import's registered count when
        // no events were selected.
        registrarAuditoria(con, ACCION_IMPORTAR_CON_ABONADO,
                "id_importacion=" + idImportacion + "; id_abonado=" + idAbonado
                        + "; origen_vinculo=" + origenVinculo,
                idsEventos == null || idsEventos.isEmpty()
                        ? importacion.getCantidadRegistros() : idsEventos.size(),
                idImportacion);
        return asignadas;
    }

    private int quitarRelacionesInterno(Connection con, long idAbonado, List<Integer> idsEventos)
            throws SQLException {
        // One statement is reused for every id; ids not linked to this abonado add 0 to the total.
        String sql = "DELETE FROM evento_abonado WHERE id_evento = ? AND id_abonado = ?;";
        int eliminadas = 0;
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (Integer idEvento : idsEventos) {
                ps.setInt(1, idEvento);
                ps.setLong(2, idAbonado);
                eliminadas += ps.executeUpdate();
            }
        }
        return eliminadas;
    }

    /**
     * Resolución conservadora por clave. Prioriza el registro activo; si no
     * existe ninguno, devuelve el inactivo que la tiene como clave principal o,
     * en su defecto, el de menor ID. Más de un abonado activo es una
     * inconsistencia fatal y nunca se fusiona automáticamente.
     */
    private Abonado resolverAbonadoPorClave(Connection con, String claveNormalizada) throws SQLException {
        // One row per matching abonado, whether the key matches its principal key or any variant,
        // compared without regard to case; es_principal marks a principal-key match, and the order
        // puts active first, then principal matches, then the lowest id.
        String sql = "SELECT a.id_abonado, a.activo, "
                + "MAX(CASE WHEN a.clave_normalizada = ? COLLATE NOCASE THEN 1 ELSE 0 END) AS es_principal "
                + "FROM abonados a "
                + "LEFT JOIN abonado_aliases aa ON aa.id_abonado = a.id_abonado "
                + "WHERE a.clave_normalizada = ? COLLATE NOCASE "
                + "OR aa.clave_normalizada = ? COLLATE NOCASE "
                + "GROUP BY a.id_abonado, a.activo "
                + "ORDER BY a.activo DESC, es_principal DESC, a.id_abonado ASC;";

        // Collects every active match so more than one can be detected, while primerId remembers
        // the top row.
        List<Long> idsActivos = new ArrayList<>();
        Long primerId = null;
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, claveNormalizada);
            ps.setString(2, claveNormalizada);
            ps.setString(3, claveNormalizada);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong("id_abonado");
                    if (primerId == null) {
                        primerId = id;
                    }
                    if (rs.getInt("activo") == 1) {
                        idsActivos.add(id);
                    }
                }
            }
        }

        // Two active matches abort rather than picking one; they must be merged explicitly.
        if (idsActivos.size() > 1) {
            throw new IllegalStateException(
                    "La clave normalizada coincide con mas de un abonado activo. "
                            + "Deben combinarse explicitamente antes de continuar.");
        }
        // With one active match, that one wins regardless of principal or variant. Example: with
        // no active match and inactive abonados 9 (principal K), 4 and 7 (variants with K), the
        // order is 9, 4, 7 and 9 is returned.
        if (idsActivos.size() == 1) {
            primerId = idsActivos.get(0);
        }
        // The full row is reloaded through the DAO on the same connection; no match returns null.
        return primerId == null ? null : abonadoDAO.obtenerPorId(con, primerId);
    }

    private boolean existeClaveEnOtroAbonado(Connection con, String claveNormalizada, long idAbonadoExcluido)
            throws SQLException {
        // True when any other abonado, active or not, holds the key as principal key or variant.
        String sql = "SELECT 1 FROM abonados a "
                + "LEFT JOIN abonado_aliases aa ON aa.id_abonado = a.id_abonado "
                + "WHERE a.id_abonado <> ? "
                + "AND (a.clave_normalizada = ? COLLATE NOCASE "
                + "OR aa.clave_normalizada = ? COLLATE NOCASE) LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonadoExcluido);
            ps.setString(2, claveNormalizada);
            ps.setString(3, claveNormalizada);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean existeClaveActivaEnOtroAbonado(
            Connection con,
            String claveNormalizada,
            long idAbonadoExcluido) throws SQLException {
        // Same search restricted to active abonados; such a holder blocks the variant outright.
        String sql = "SELECT 1 FROM abonados a "
                + "LEFT JOIN abonado_aliases aa ON aa.id_abonado = a.id_abonado "
                + "WHERE a.id_abonado <> ? AND a.activo = 1 "
                + "AND (a.clave_normalizada = ? COLLATE NOCASE "
                + "OR aa.clave_normalizada = ? COLLATE NOCASE) LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonadoExcluido);
            ps.setString(2, claveNormalizada);
            ps.setString(3, claveNormalizada);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean abonadoPoseeClave(Connection con, long idAbonado, String claveNormalizada)
            throws SQLException {
        // True when this abonado already holds the key as principal key or variant, which makes a
        // coincidence with an inactive holder acceptable.
        String sql = "SELECT 1 FROM abonados a "
                + "LEFT JOIN abonado_aliases aa ON aa.id_abonado = a.id_abonado "
                + "WHERE a.id_abonado = ? "
                + "AND (a.clave_normalizada = ? COLLATE NOCASE "
                + "OR aa.clave_normalizada = ? COLLATE NOCASE) LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            ps.setString(2, claveNormalizada);
            ps.setString(3, claveNormalizada);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean existeVinculoImportacionAbonado(Connection con, long idImportacion, long idAbonado)
            throws SQLException {
        // Detects an existing import link, whatever its origin.
        String sql = "SELECT 1 FROM importacion_abonado "
                + "WHERE id_importacion = ? AND id_abonado = ? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            ps.setLong(2, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private List<AbonadoAlias> listarAliasesConConexion(Connection con, long idAbonado)
            throws SQLException {
        List<AbonadoAlias> aliases = new ArrayList<>();
        // Read on the transaction's connection, in ascending alias id order, so variants written
        // earlier in the same transaction are included.
        String sql = "SELECT id_alias, id_abonado, numero_original, clave_normalizada, "
                + "fuente, fecha_alta FROM abonado_aliases WHERE id_abonado = ? "
                + "ORDER BY id_alias ASC;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    AbonadoAlias alias = new AbonadoAlias();
                    alias.setIdAlias(rs.getLong("id_alias"));
                    alias.setIdAbonado(rs.getLong("id_abonado"));
                    alias.setNumeroOriginal(rs.getString("numero_original"));
                    alias.setClaveNormalizada(rs.getString("clave_normalizada"));
                    alias.setFuente(rs.getString("fuente"));
                    alias.setFechaAlta(rs.getString("fecha_alta"));
                    aliases.add(alias);
                }
            }
        }
        return aliases;
    }

    private int contarRelacionesAbonado(Connection con, long idAbonado) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT COUNT(*) AS total FROM evento_abonado WHERE id_abonado = ?;")) {
            ps.setLong(1, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("total") : 0;
            }
        }
    }

    private void copiarRelacionesEventoAbonado(
            Connection con,
            long idAbonadoOrigen,
            long idAbonadoDestino,
            String fecha) throws SQLException {
        // Copies each origin relation to the destination with the REASIGNACION label and a new
        // date, keeping its import id; OR IGNORE makes SQLite skip a row that breaks a constraint,
        // such as one the destination may already hold, instead of aborting the merge.
        String sql = "INSERT OR IGNORE INTO evento_abonado "
                + "(id_evento, id_abonado, origen_asignacion, id_importacion, fecha_asignacion) "
                + "SELECT id_evento, ?, ?, id_importacion, ? "
                + "FROM evento_abonado WHERE id_abonado = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonadoDestino);
            ps.setString(2, "REASIGNACION");
            ps.setString(3, fecha);
            ps.setLong(4, idAbonadoOrigen);
            ps.executeUpdate();
        }
    }

    private void copiarVinculosImportacionAbonado(
            Connection con,
            long idAbonadoOrigen,
            long idAbonadoDestino,
            String fecha) throws SQLException {
        // Copies the origin's import links with their origin and declared number and a new date;
        // OR IGNORE skips rows that clash with a constraint.
        String sql = "INSERT OR IGNORE INTO importacion_abonado "
                + "(id_importacion, id_abonado, origen_vinculo, numero_declarado, "
                + "clave_normalizada, fecha_vinculacion) "
                + "SELECT id_importacion, ?, origen_vinculo, numero_declarado, "
                + "clave_normalizada, ? FROM importacion_abonado WHERE id_abonado = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonadoDestino);
            ps.setString(2, fecha);
            ps.setLong(3, idAbonadoOrigen);
            ps.executeUpdate();
        }
    }

    private void quitarVinculosImportacionPorAbonado(Connection con, long idAbonado)
            throws SQLException {
        // Removes the origin's links only after they were copied to the destination.
        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM importacion_abonado WHERE id_abonado = ?;")) {
            ps.setLong(1, idAbonado);
            ps.executeUpdate();
        }
    }

    private void reemplazarAbonadoPrincipalEnImportaciones(
            Connection con,
            long idAbonadoOrigen,
            long idAbonadoDestino) throws SQLException {
        // Every import whose principal was the origin now points to the destination.
        String sql = "UPDATE importaciones SET id_abonado_principal = ? "
                + "WHERE id_abonado_principal = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonadoDestino);
            ps.setLong(2, idAbonadoOrigen);
            ps.executeUpdate();
        }
    }

    private Abonado exigirAbonado(Connection con, long idAbonado) throws SQLException {
        // Failures here are IllegalArgumentException, not SQLException, so they roll back and
        // reach the caller unwrapped.
        validarId(idAbonado, "idAbonado");
        Abonado abonado = abonadoDAO.obtenerPorId(con, idAbonado);
        if (abonado == null) {
            throw new IllegalArgumentException("No existe el abonado con ID " + idAbonado + ".");
        }
        return abonado;
    }

    private ImportacionDatos exigirImportacion(Connection con, long idImportacion) throws SQLException {
        // Same contract as exigirAbonado for import ids.
        validarId(idImportacion, "idImportacion");
        ImportacionDatos importacion = importacionDAO.obtenerPorId(con, idImportacion);
        if (importacion == null) {
            throw new IllegalArgumentException("No existe la importacion con ID " + idImportacion + ".");
        }
        return importacion;
    }

    private void registrarAuditoria(
            Connection con,
            String accion,
            String detalle,
            int cantidadRegistros,
            Long idImportacion) throws SQLException {
        // The context is resolved per row, so one service instance can write forensic and
        // non-forensic rows.
        ContextoAuditoria contexto = resolverContextoAuditoria(con, idImportacion);
        RegistroAuditoria registro = new RegistroAuditoria();
        registro.setFechaHora(ahora());
        registro.setModulo(MODULO_AUDITORIA);
        registro.setAccion(accion);
        registro.setDetalle(detalle);
        // Counts are clamped at zero before storage.
        registro.setCantidadRegistros(Math.max(0, cantidadRegistros));
        // User and machine names are read on every row and fall back to "No identificado" instead
        // of failing the transaction.
        registro.setUsuarioSistema(obtenerUsuarioSistema());
        registro.setEquipo(obtenerEquipo());
        registro.setModoOperacion(contexto.getModoOperacion());
        registro.setModoForenseActivo(contexto.isModoForenseActivo());
        registro.setIdSesionForense(contexto.getIdSesionForense());
        registro.setIdOperacionForense(contexto.getIdOperacionForense());
        registro.setHashOperacionForense(contexto.getHashOperacionForense());
        auditoriaDAO.insertar(con, registro);
    }

    /**
     * Si el servicio no está en modo forense, toma el contexto forense asociado
     * a la importación indicada, cuando exista.
     */
    private ContextoAuditoria resolverContextoAuditoria(
            Connection con,
            Long idImportacion) throws SQLException {
        // A forensic service context always wins, and rows without an import keep the service
        // context.
        if (contextoAuditoria.isModoForenseActivo() || idImportacion == null) {
            return contextoAuditoria;
        }

        // The session comes from the import's forensic operation when it has one, otherwise from
        // its forensic source; the mode comes from that session.
        String sql = "SELECT i.id_operacion_forense, "
                + "COALESCE(o.id_sesion, f.id_sesion) AS id_sesion, "
                + "o.hash_resultante, s.modo_operacion "
                + "FROM importaciones i "
                + "LEFT JOIN operaciones_forenses o ON o.id_operacion = i.id_operacion_forense "
                + "LEFT JOIN fuentes_forenses f ON f.id_fuente = i.id_fuente_forense "
                + "LEFT JOIN sesiones_forenses s ON s.id_sesion = COALESCE(o.id_sesion, f.id_sesion) "
                + "WHERE i.id_importacion = ? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown import keeps the service context rather than failing the audit row.
                if (!rs.next()) {
                    return contextoAuditoria;
                }
                Long idOperacion = obtenerLongNullable(rs, "id_operacion_forense");
                Long idSesion = obtenerLongNullable(rs, "id_sesion");
                // Without a forensic operation or session the import is not forensic, so the
                // service context applies.
                if (idOperacion == null && idSesion == null) {
                    return contextoAuditoria;
                }
                // A blank session mode falls back to the service's mode text.
                String modo = safe(rs.getString("modo_operacion"));
                if (modo.isEmpty()) {
                    modo = contextoAuditoria.getModoOperacion();
                }
                // The resulting context is marked forensic even when only one of the two ids is
                // known; a null hash becomes an empty string.
                return ContextoAuditoria.forenseOpcional(
                        modo, idSesion, idOperacion, rs.getString("hash_resultante"));
            }
        }
    }

    private Long obtenerLongNullable(ResultSet rs, String columna) throws SQLException {
        // getLong returns 0 for SQL NULL; wasNull distinguishes a real 0 from a missing value.
        long valor = rs.getLong(columna);
        return rs.wasNull() ? null : Long.valueOf(valor);
    }

    private String obtenerUsuarioSistema() {
        try {
            // The JVM user name, trimmed; a blank value or a SecurityException yields "No
            // identificado".
            String usuario = System.getProperty("user.name");
            return safe(usuario).isEmpty() ? "No identificado" : usuario.trim();
        } catch (Exception ignorado) {
            return "No identificado";
        }
    }

    private String obtenerEquipo() {
        try {
            // getLocalHost can throw when the host name cannot be resolved; any failure or blank
            // name yields "No identificado".
            InetAddress localHost = InetAddress.getLocalHost();
            if (localHost == null
                    || localHost.getHostName() == null
                    || localHost.getHostName().trim().isEmpty()) {
                return "No identificado";
            }
            return localHost.getHostName().trim();
        } catch (Exception ignorado) {
            return "No identificado";
        }
    }

    private void prepararImportacionParaAlta(ImportacionDatos importacion) {
        // Only blank values get defaults: the current time and state INICIADA.
        if (safe(importacion.getFechaImportacion()).isEmpty()) {
            importacion.setFechaImportacion(ahora());
        }
        if (safe(importacion.getEstado()).isEmpty()) {
            importacion.setEstado("INICIADA");
        }
        // The id is cleared; the insert then supplies the generated id, which later steps read
        // from the same object.
        importacion.setIdImportacion(null);
    }

    private ImportacionDatos copiarImportacion(ImportacionDatos origen) {
        // Field-by-field copy so the transaction works on its own instance and the caller's object
        // changes only after commit.
        ImportacionDatos copia = new ImportacionDatos();
        copia.setIdImportacion(origen.getIdImportacion());
        copia.setFechaImportacion(origen.getFechaImportacion());
        copia.setTipoFuente(origen.getTipoFuente());
        copia.setNombreArchivo(origen.getNombreArchivo());
        copia.setHashArchivo(origen.getHashArchivo());
        copia.setCantidadRegistros(origen.getCantidadRegistros());
        copia.setIdAbonadoPrincipal(origen.getIdAbonadoPrincipal());
        copia.setAbonadoDeclarado(origen.getAbonadoDeclarado());
        copia.setClaveAbonadoDeclarado(origen.getClaveAbonadoDeclarado());
        copia.setEstado(origen.getEstado());
        copia.setDetalle(origen.getDetalle());
        copia.setIdFuenteForense(origen.getIdFuenteForense());
        copia.setIdOperacionForense(origen.getIdOperacionForense());
        return copia;
    }

    private void copiarValoresImportacion(ImportacionDatos origen, ImportacionDatos destino) {
        // Writes every field back, including the generated id and any defaults set before
        // insertion.
        destino.setIdImportacion(origen.getIdImportacion());
        destino.setFechaImportacion(origen.getFechaImportacion());
        destino.setTipoFuente(origen.getTipoFuente());
        destino.setNombreArchivo(origen.getNombreArchivo());
        destino.setHashArchivo(origen.getHashArchivo());
        destino.setCantidadRegistros(origen.getCantidadRegistros());
        destino.setIdAbonadoPrincipal(origen.getIdAbonadoPrincipal());
        destino.setAbonadoDeclarado(origen.getAbonadoDeclarado());
        destino.setClaveAbonadoDeclarado(origen.getClaveAbonadoDeclarado());
        destino.setEstado(origen.getEstado());
        destino.setDetalle(origen.getDetalle());
        destino.setIdFuenteForense(origen.getIdFuenteForense());
        destino.setIdOperacionForense(origen.getIdOperacionForense());
    }

    private List<SolicitudVinculoAutomatico> normalizarSolicitudesAutomaticas(
            List<SolicitudVinculoAutomatico> solicitudes) {
        // A null or empty list is an error, since an import without detected abonados has nothing
        // to link.
        if (solicitudes == null || solicitudes.isEmpty()) {
            throw new IllegalArgumentException("Debe existir al menos un abonado detectado.");
        }

        // Keyed by normalized key, so "555-1234" and "5551234" count as the same abonado if the
        // normalizer gives them one key.
        Map<String, SolicitudVinculoAutomatico> porClave = new LinkedHashMap<>();
        for (SolicitudVinculoAutomatico solicitud : solicitudes) {
            if (solicitud == null) {
                throw new IllegalArgumentException(
                        "Una solicitud de vinculo automatico es nula.");
            }
            String numero = textoObligatorio(solicitud.getNumeroDeclarado(), "numeroDeclarado");
            String clave = claveObligatoria(numero);
            // A repeated key throws instead of merging the two requests' events.
            if (porClave.containsKey(clave)) {
                throw new IllegalArgumentException(
                        "El mismo abonado aparece mas de una vez en la solicitud automatica: "
                                + numero);
            }

            String fuenteAlta = textoObligatorio(solicitud.getFuenteAltaAbonado(), "fuenteAltaAbonado");
            String origenVinculo = normalizarOrigenVinculo(solicitud.getOrigenVinculo());
            String origenAsignacion = normalizarOrigenAsignacion(solicitud.getOrigenAsignacion());
            List<Integer> ids = normalizarIdsEventos(solicitud.getIdsEventos());
            // Every request must carry at least one valid event id after deduplication.
            if (ids.isEmpty()) {
                throw new IllegalArgumentException(
                        "El abonado " + numero + " no posee eventos para asignar.");
            }

            SolicitudVinculoAutomatico copia = new SolicitudVinculoAutomatico(
                    numero,
                    solicitud.getAliasAbonado(),
                    solicitud.getObservacionesAbonado(),
                    fuenteAlta,
                    origenVinculo,
                    ids,
                    origenAsignacion);
            porClave.put(clave, copia);
        }
        // Returns trimmed, validated copies in the input order.
        return new ArrayList<>(porClave.values());
    }

    private List<Long> normalizarIdsAbonados(List<Long> idsAbonados) {
        if (idsAbonados == null || idsAbonados.isEmpty()) {
            return Collections.emptyList();
        }
        // Invalid ids are dropped silently here, unlike normalizarIdsEventos, which throws; [3,
        // null, 3, -1, 8] becomes [3, 8].
        LinkedHashSet<Long> unicos = new LinkedHashSet<>();
        for (Long id : idsAbonados) {
            if (id != null && id > 0) {
                unicos.add(id);
            }
        }
        return new ArrayList<>(unicos);
    }

    private List<Integer> normalizarIdsEventos(List<Integer> idsEventos) {
        List<Integer> resultado = new ArrayList<>();
        if (idsEventos == null || idsEventos.isEmpty()) {
            return resultado;
        }
        // Keeps first-seen order; [4, 4, 9] becomes [4, 9], while [4, 0] throws
        // IllegalArgumentException.
        Set<Integer> unicos = new LinkedHashSet<>();
        for (Integer idEvento : idsEventos) {
            if (idEvento == null || idEvento <= 0) {
                throw new IllegalArgumentException("Todos los ID de evento deben ser mayores que cero.");
            }
            unicos.add(idEvento);
        }
        resultado.addAll(unicos);
        return resultado;
    }

    private String normalizarOrigenAsignacion(String origenAsignacion) {
        // Trimmed and upper-cased before validation, so " manual " is tested as "MANUAL".
        String origen = safe(origenAsignacion).toUpperCase(Locale.ROOT);
        if (!EventoAbonado.esOrigenAsignacionValido(origen)) {
            throw new IllegalArgumentException("Origen de asignacion no valido: " + origenAsignacion);
        }
        return origen;
    }

    private String normalizarOrigenVinculo(String origenVinculo) {
        // Same normalization for link origins, validated by ImportacionDAO.
        String origen = safe(origenVinculo).toUpperCase(Locale.ROOT);
        if (!ImportacionDAO.esOrigenVinculoValido(origen)) {
            throw new IllegalArgumentException("Origen de vinculo no valido: " + origenVinculo);
        }
        return origen;
    }

    private void validarDosAbonadosDiferentes(long idAbonadoOrigen, long idAbonadoDestino) {
        validarId(idAbonadoOrigen, "idAbonadoOrigen");
        validarId(idAbonadoDestino, "idAbonadoDestino");
        // Both ids must be positive and different; equal ids would merge or move an abonado into
        // itself.
        if (idAbonadoOrigen == idAbonadoDestino) {
            throw new IllegalArgumentException("El abonado de origen y el de destino deben ser diferentes.");
        }
    }

    private int convertirIdEvento(long idEvento) {
        validarIdEvento(idEvento);
        // The narrowing cast cannot overflow because the range was checked just before.
        return (int) idEvento;
    }

    private void validarIdEvento(long idEvento) {
        // Accepts 1 through Integer.MAX_VALUE; 0, negatives and 2147483648 are rejected.
        if (idEvento <= 0 || idEvento > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("idEvento debe estar entre 1 y " + Integer.MAX_VALUE + ".");
        }
    }

    private void validarId(long id, String nombre) {
        if (id <= 0) {
            throw new IllegalArgumentException(nombre + " debe ser mayor que cero.");
        }
    }

    private void validarIdNullable(Long id, String nombre) {
        // A null id means "not given" and is accepted; a present id must be positive.
        if (id != null) {
            validarId(id, nombre);
        }
    }

    private String claveObligatoria(String numeroOriginal) {
        String clave = normalizador.normalizar(numeroOriginal);
        // An empty key cannot identify an abonado, so it is rejected with
        // IllegalArgumentException.
        if (clave.isEmpty()) {
            throw new IllegalArgumentException(
                    "El numero no contiene digitos y no puede generar una clave normalizada.");
        }
        return clave;
    }

    private String textoObligatorio(String valor, String nombre) {
        // Returns the trimmed text, so callers store values without surrounding spaces.
        String limpio = safe(valor);
        if (limpio.isEmpty()) {
            throw new IllegalArgumentException(nombre + " no puede estar vacio.");
        }
        return limpio;
    }

    private String ahora() {
        return LocalDateTime.now().format(FORMATO_FECHA_HORA);
    }

    private String safe(String valor) {
        // Null becomes "" and other text is trimmed, so callers can test emptiness without null
        // checks.
        return valor == null ? "" : valor.trim();
    }

    private static String limpiarEstatico(String valor) {
        // Static twin of safe for use from the static nested classes and their constructors.
        return valor == null ? "" : valor.trim();
    }

    private <T> T ejecutarEnTransaccion(String mensajeError, OperacionTransaccional<T> operacion) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Autocommit is switched off so every statement run by the operation commits or rolls
            // back together.
            con.setAutoCommit(false);
            try {
                T resultado = operacion.ejecutar(con);
                con.commit();
                return resultado;
            } catch (SQLException | RuntimeException ex) {
                // The rollback runs before rethrowing; a rollback failure is attached as
                // suppressed to the original exception.
                hacerRollback(con, ex);
                if (ex instanceof SQLException) {
                    // A SQLException is rethrown to the outer catch, which wraps it with
                    // mensajeError; a RuntimeException escapes unwrapped, and the connection is
                    // still closed by try-with-resources.
                    throw (SQLException) ex;
                }
                throw (RuntimeException) ex;
            }
        } catch (SQLException ex) {
            // Also covers failures opening, configuring, committing or closing the connection.
            throw new RuntimeException(mensajeError, ex);
        }
    }

    private void hacerRollback(Connection con, Exception causa) {
        try {
            con.rollback();
        } catch (SQLException rollbackError) {
            causa.addSuppressed(rollbackError);
        }
    }

    /**
     * Lets transaction bodies be lambdas that throw SQLException.
     */
    private interface OperacionTransaccional<T> {
        T ejecutar(Connection con) throws SQLException;
    }

    /**
     * Raw interlocutors of one event, kept untrimmed; coincideConAlgunNumero and
     * describirInterlocutor clean them when used.
     */
    private static final class InterlocutoresEvento {
        private final int idEvento;
        private final int orden;
        private final String origen;
        private final String destino;

        private InterlocutoresEvento(int idEvento, int orden, String origen, String destino) {
            this.idEvento = idEvento;
            this.orden = orden;
            this.origen = origen;
            this.destino = destino;
        }
    }

    /**
     * Pairs the abonado with whether this call inserted it, as opposed to recovering or reviving
     * an existing one.
     */
    private static final class ResultadoCreacionAbonado {
        private final Abonado abonado;
        private final boolean creado;

        private ResultadoCreacionAbonado(Abonado abonado, boolean creado) {
            this.abonado = abonado;
            this.creado = creado;
        }

        private Abonado getAbonado() {
            return abonado;
        }

        private boolean isCreado() {
            return creado;
        }
    }

    /** Solicitud para crear o recuperar un abonado declarado por la importación. */
    public static final class SolicitudVinculoAutomatico {
        private final String numeroDeclarado;
        private final String aliasAbonado;
        private final String observacionesAbonado;
        private final String fuenteAltaAbonado;
        private final String origenVinculo;
        private final List<Integer> idsEventos;
        private final String origenAsignacion;

        public SolicitudVinculoAutomatico(
                String numeroDeclarado,
                String aliasAbonado,
                String observacionesAbonado,
                String fuenteAltaAbonado,
                String origenVinculo,
                List<Integer> idsEventos,
                String origenAsignacion) {
            // Fields are trimmed and the origins upper-cased on construction; validation happens
            // later in normalizarSolicitudesAutomaticas.
            this.numeroDeclarado = limpiarEstatico(numeroDeclarado);
            this.aliasAbonado = limpiarEstatico(aliasAbonado);
            this.observacionesAbonado = limpiarEstatico(observacionesAbonado);
            this.fuenteAltaAbonado = limpiarEstatico(fuenteAltaAbonado);
            this.origenVinculo = limpiarEstatico(origenVinculo).toUpperCase(Locale.ROOT);
            // The id list is copied, so later changes to the caller's list do not affect the
            // request.
            this.idsEventos = idsEventos == null
                    ? new ArrayList<>()
                    : new ArrayList<>(idsEventos);
            this.origenAsignacion = limpiarEstatico(origenAsignacion).toUpperCase(Locale.ROOT);
        }

        public String getNumeroDeclarado() { return numeroDeclarado; }
        public String getAliasAbonado() { return aliasAbonado; }
        public String getObservacionesAbonado() { return observacionesAbonado; }
        public String getFuenteAltaAbonado() { return fuenteAltaAbonado; }
        public String getOrigenVinculo() { return origenVinculo; }
        public List<Integer> getIdsEventos() {
            // Each call returns a fresh unmodifiable copy, so callers cannot alter the stored ids.
            return Collections.unmodifiableList(new ArrayList<>(idsEventos));
        }
        public String getOrigenAsignacion() { return origenAsignacion; }
    }

    /** Resultado individual obtenido durante una importación con varios abonados. */
    public static final class ResultadoVinculoAutomatico {
        private final Abonado abonado;
        private final boolean abonadoCreado;
        private final boolean vinculoCreado;
        private final int cantidadEventosSolicitados;
        private final int cantidadEventosAsignados;
        private final String origenVinculo;

        public ResultadoVinculoAutomatico(
                Abonado abonado,
                boolean abonadoCreado,
                boolean vinculoCreado,
                int cantidadEventosSolicitados,
                int cantidadEventosAsignados,
                String origenVinculo) {
            this.abonado = abonado;
            this.abonadoCreado = abonadoCreado;
            this.vinculoCreado = vinculoCreado;
            // Negative counts are clamped to zero.
            this.cantidadEventosSolicitados = Math.max(0, cantidadEventosSolicitados);
            this.cantidadEventosAsignados = Math.max(0, cantidadEventosAsignados);
            this.origenVinculo = limpiarEstatico(origenVinculo).toUpperCase(Locale.ROOT);
        }

        public Abonado getAbonado() { return abonado; }
        public boolean isAbonadoCreado() { return abonadoCreado; }
        public boolean isVinculoCreado() { return vinculoCreado; }
        public int getCantidadEventosSolicitados() { return cantidadEventosSolicitados; }
        public int getCantidadEventosAsignados() { return cantidadEventosAsignados; }
        public String getOrigenVinculo() { return origenVinculo; }
    }

    /** Relaciona una importación con todos sus abonados resueltos. */
    public static final class ResultadoImportacionAutomatica {
        private final ImportacionDatos importacion;
        private final List<ResultadoVinculoAutomatico> vinculos;
        private final int cantidadRelacionesAsignadas;

        public ResultadoImportacionAutomatica(
                ImportacionDatos importacion,
                List<ResultadoVinculoAutomatico> vinculos,
                int cantidadRelacionesAsignadas) {
            this.importacion = importacion;
            // The list is copied on construction and again on each read in getVinculos.
            this.vinculos = vinculos == null
                    ? new ArrayList<>()
                    : new ArrayList<>(vinculos);
            this.cantidadRelacionesAsignadas = Math.max(0, cantidadRelacionesAsignadas);
        }

        public ImportacionDatos getImportacion() { return importacion; }
        public List<ResultadoVinculoAutomatico> getVinculos() {
            return Collections.unmodifiableList(new ArrayList<>(vinculos));
        }
        public int getCantidadRelacionesAsignadas() { return cantidadRelacionesAsignadas; }
        /**
         * Ids come out in link order, skipping links without an abonado or id.
         */
        public List<Long> getIdsAbonadosAfectados() {
            List<Long> ids = new ArrayList<>();
            for (ResultadoVinculoAutomatico vinculo : vinculos) {
                if (vinculo != null
                        && vinculo.getAbonado() != null
                        && vinculo.getAbonado().getIdAbonado() != null) {
                    ids.add(vinculo.getAbonado().getIdAbonado());
                }
            }
            return Collections.unmodifiableList(ids);
        }
    }

    /**
     * Resultado del procesamiento de una importación con su abonado.
     */
    public static final class ResultadoImportacionAbonado {
        private final ImportacionDatos importacion;
        private final Abonado abonado;
        private final boolean abonadoCreado;
        private final boolean vinculoCreado;
        private final int cantidadEventosAsignados;

        public ResultadoImportacionAbonado(
                ImportacionDatos importacion,
                Abonado abonado,
                boolean abonadoCreado,
                boolean vinculoCreado,
                int cantidadEventosAsignados) {
            this.importacion = importacion;
            this.abonado = abonado;
            this.abonadoCreado = abonadoCreado;
            this.vinculoCreado = vinculoCreado;
            this.cantidadEventosAsignados = Math.max(0, cantidadEventosAsignados);
        }

        public ImportacionDatos getImportacion() { return importacion; }
        public Abonado getAbonado() { return abonado; }
        public boolean isAbonadoCreado() { return abonadoCreado; }
        public boolean isVinculoCreado() { return vinculoCreado; }
        public int getCantidadEventosAsignados() { return cantidadEventosAsignados; }
    }

    /** Resumen de una eliminación administrativa completada. */
    public static final class ResultadoEliminacionAbonados {
        private final int abonadosEliminados;
        private final int relacionesEliminadas;

        public ResultadoEliminacionAbonados(int abonadosEliminados, int relacionesEliminadas) {
            this.abonadosEliminados = Math.max(0, abonadosEliminados);
            this.relacionesEliminadas = Math.max(0, relacionesEliminadas);
        }

        public int getAbonadosEliminados() { return abonadosEliminados; }
        public int getRelacionesEliminadas() { return relacionesEliminadas; }
    }

    /** Contexto de auditoría, opcionalmente vinculado a una operación forense. */
    public static final class ContextoAuditoria {
        private final String modoOperacion;
        private final boolean modoForenseActivo;
        private final Long idSesionForense;
        private final Long idOperacionForense;
        private final String hashOperacionForense;

        private ContextoAuditoria(
                String modoOperacion,
                boolean modoForenseActivo,
                Long idSesionForense,
                Long idOperacionForense,
                String hashOperacionForense) {
            // A blank mode becomes NO_ESPECIFICADO, so getModoOperacion never returns an empty
            // string.
            this.modoOperacion = limpiarEstatico(modoOperacion).isEmpty()
                    ? "NO_ESPECIFICADO"
                    : limpiarEstatico(modoOperacion);
            this.modoForenseActivo = modoForenseActivo;
            this.idSesionForense = idSesionForense;
            this.idOperacionForense = idOperacionForense;
            this.hashOperacionForense = limpiarEstatico(hashOperacionForense);
        }

        public static ContextoAuditoria normal(String modoOperacion) {
            return new ContextoAuditoria(modoOperacion, false, null, null, "");
        }

        public static ContextoAuditoria forense(
                String modoOperacion,
                long idSesionForense,
                long idOperacionForense,
                String hashOperacionForense) {
            // Explicit forensic contexts need both ids positive; forenseOpcional below accepts
            // missing ids.
            if (idSesionForense <= 0 || idOperacionForense <= 0) {
                throw new IllegalArgumentException(
                        "Los ID del contexto forense deben ser mayores que cero.");
            }
            return new ContextoAuditoria(
                    modoOperacion,
                    true,
                    idSesionForense,
                    idOperacionForense,
                    hashOperacionForense);
        }

        /**
         * Used by resolverContextoAuditoria when an import has only part of its forensic data;
         * either id may be null.
         */
        private static ContextoAuditoria forenseOpcional(
                String modoOperacion,
                Long idSesionForense,
                Long idOperacionForense,
                String hashOperacionForense) {
            return new ContextoAuditoria(
                    modoOperacion, true, idSesionForense, idOperacionForense, hashOperacionForense);
        }

        public String getModoOperacion() { return modoOperacion; }
        public boolean isModoForenseActivo() { return modoForenseActivo; }
        public Long getIdSesionForense() { return idSesionForense; }
        public Long getIdOperacionForense() { return idOperacionForense; }
        public String getHashOperacionForense() { return hashOperacionForense; }

        private static String limpiarEstatico(String valor) {
            return valor == null ? "" : valor.trim();
        }
    }
}
