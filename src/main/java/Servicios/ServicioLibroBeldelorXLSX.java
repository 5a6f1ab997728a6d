/*
 * Builds the data for exporting a BELDELOR 7.0 workbook from the local database, and checks and
 * applies an imported workbook. Exports come in two forms. The materialized form holds whole lists
 * of EventoCelda. The streaming form keeps only counts, a SHA-256 identity summary and a
 * FuenteEventos whose callbacks read from the paginated DAO again each time they run. Subset
 * exports normalize the ids first, then confirm against the database that every id still exists
 * and belongs to the requested context before building anything. Import runs in order:
 * validarImportacion checks the file, incorporarGeneralImportado inserts GENERAL and returns local
 * ids by position, and restaurarAbonadosYRelaciones uses those ids to restore abonados, aliases
 * and assignments.
 */
package Servicios;

import DAO.EventoCeldaDAO;
import DAO.EventoCeldaPaginadoDAO;

import Mibelio.ResultadoImportacionLibroBeldelorXLSX;

import Modelo.Abonado;
import Modelo.DatosLibroBeldelorXLSX;
import Modelo.DatosLibroBeldelorXLSXStreaming;
import Modelo.EventoCelda;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prepara los componentes del Libro BELDELOR 7.0 y valida la consistencia de una
 * importación antes de modificar GENERAL.
 *
 *  al reemplazar, el orden se interpreta como posición 1..N sobre GENERAL;
 *  un alias numérico equivalente al número principal se ignora sin advertencia.
 */
public class ServicioLibroBeldelorXLSX {

    /** Fuente de auditoría utilizada para los abonados restaurados. */
    public static final String FUENTE_ALTA_IMPORTACION = "IMPORTACION_XLSX_BELDELOR_7";

    /** Fuente de auditoría utilizada para los alias numéricos registrados. */
    public static final String FUENTE_ALIAS_IMPORTACION = "IMPORTACION_XLSX_BELDELOR_7";

    /**
     * eventoCeldaDAO serves list-based reads, per-abonado counts, lookups by id and the bulk
     * import insert. eventoCeldaPaginadoDAO serves counts and row-by-row traversals, which is what
     * keeps the streaming export out of memory.
     */
    private final EventoCeldaDAO eventoCeldaDAO;
    private final EventoCeldaPaginadoDAO eventoCeldaPaginadoDAO;
    private final ServicioAbonados servicioAbonados;

    /** Crea el servicio con DAO de producción y persistencia de abonados. */
    public ServicioLibroBeldelorXLSX() {
        // The default wiring passes ServicioAbonados its own label string. The FUENTE_* constants
        // above are separate audit sources, used only for restored abonados and aliases.
        this(new EventoCeldaDAO(), new ServicioAbonados("INTERCAMBIO_XLSX_BELDELOR_7"));
    }

    /**
     * Both collaborators are required. The paginated DAO is not injectable: it is always created
     * here, so an injected eventoCeldaDAO does not replace the one used for streaming counts and
     * traversals.
     */
    public ServicioLibroBeldelorXLSX(EventoCeldaDAO eventoCeldaDAO, ServicioAbonados servicioAbonados) {
        if (eventoCeldaDAO == null || servicioAbonados == null) {
            throw new IllegalArgumentException("Los servicios del libro BELDELOR no pueden ser nulos.");
        }
        this.eventoCeldaDAO = eventoCeldaDAO;
        this.eventoCeldaPaginadoDAO = new EventoCeldaPaginadoDAO();
        this.servicioAbonados = servicioAbonados;
    }

    /**
     * Cuenta el total de GENERAL sin cargar eventos en memoria.
     */
    public long contarEventosGeneral() {
        // Delegates to a database count, so the total reflects the table at call time and no
        // EventoCelda objects are built.
        return eventoCeldaPaginadoDAO.contarTodos();
    }

    /**
     * Prepara la exportación sin materializar GENERAL, SIN ASIGNAR ni las vistas
     * por abonado completas. La fuente lee desde la Base de Datos Local en
     * cada recorrido.
     */
    public DatosLibroBeldelorXLSXStreaming prepararExportacionStreaming(boolean incluirPestanas) {
        // Counts and the identity summary are computed now, at preparation time. Event rows are
        // read only later, when the returned source is traversed.
        long cantidadGeneral = eventoCeldaPaginadoDAO.contarTodos();
        DatosLibroBeldelorXLSXStreaming.ResumenIdentidad resumen =
                construirResumenIdentidadStreaming();

        List<DatosLibroBeldelorXLSXStreaming.VistaAbonado> vistas = new ArrayList<>();
        long cantidadSinAsignar = 0L;

        if (incluirPestanas) {
            // A single query returns event counts keyed by abonado id. An active abonado absent
            // from the map is treated as 0 and skipped, so a tab exists only for abonados with at
            // least one event.
            Map<Long, Integer> conteos = eventoCeldaDAO.contarPorAbonadosActivos();

            for (Abonado abonado : servicioAbonados.listarActivos()) {
                // Abonados with no id or a non-positive id are not persisted rows and cannot own
                // events, so they are skipped rather than failing the export.
                if (abonado == null
                        || abonado.getIdAbonado() == null
                        || abonado.getIdAbonado() <= 0L) {
                    continue;
                }

                int cantidad = conteos.getOrDefault(abonado.getIdAbonado(), 0);
                if (cantidad <= 0) {
                    continue;
                }

                vistas.add(new DatosLibroBeldelorXLSXStreaming.VistaAbonado(
                        abonado,
                        servicioAbonados.listarAliases(abonado.getIdAbonado()),
                        cantidad));
            }

            // The SIN ASIGNAR count is computed only when tabs are requested. Otherwise it stays
            // 0, matching the empty vistas list.
            cantidadSinAsignar = eventoCeldaPaginadoDAO.contarSinAsignar();
        }

        // Each callback starts a fresh traversal on every call and caches nothing. The writer can
        // therefore read the same sheet's data more than once without holding it in memory.
        DatosLibroBeldelorXLSXStreaming.FuenteEventos fuente =
                new DatosLibroBeldelorXLSXStreaming.FuenteEventos() {
            @Override
            public void recorrerGeneral(
                    DatosLibroBeldelorXLSXStreaming.ConsumidorEvento consumidor) throws Exception {
                // The method reference adapts the workbook's consumer to the DAO's callback type.
                // Any exception from the consumer or the DAO propagates out of recorrerGeneral.
                eventoCeldaPaginadoDAO.recorrerTodos(consumidor::aceptar);
            }

            @Override
            public void recorrerRelacionesAbonados(
                    DatosLibroBeldelorXLSXStreaming.ConsumidorRelacionAbonado consumidor)
                    throws Exception {
                eventoCeldaPaginadoDAO.recorrerRelacionesAbonadosActivos(consumidor::aceptar);
            }

            @Override
            public void recorrerSinAsignar(
                    DatosLibroBeldelorXLSXStreaming.ConsumidorEvento consumidor) throws Exception {
                eventoCeldaPaginadoDAO.recorrerSinAsignar(consumidor::aceptar);
            }
        };

        return new DatosLibroBeldelorXLSXStreaming(
                cantidadGeneral, vistas, cantidadSinAsignar, incluirPestanas, resumen, fuente);
    }

    /**
     * Recorre los identificadores de GENERAL una sola vez para construir el fingerprint
     * y conserva únicamente una muestra acotada de IDs exactos.
     * El fingerprint es una huella técnica SHA-256 calculada sobre id_evento
     * separados por coma.
     */
    private DatosLibroBeldelorXLSXStreaming.ResumenIdentidad construirResumenIdentidadStreaming() {
        // The lambda can only capture effectively final locals, so counters and extremes live in
        // one-element arrays that the callback mutates. The digest is fed id by id, so memory use
        // does not grow with GENERAL.
        MessageDigest digest = nuevoSha256();
        List<Integer> idsPocos = new ArrayList<>();
        long[] cantidad = {0L};
        Integer[] primerOrden = {null};
        Integer[] ultimoOrden = {null};
        boolean[] primero = {true};

        eventoCeldaPaginadoDAO.recorrerIdsYOrdenTodos((idEvento, orden) -> {
            // A comma goes before every id except the first, so the hashed bytes equal the ids
            // joined by commas. For example, ids 5, 9, 12 hash the text "5,9,12".
            // construirResumenIdentidadSubconjunto uses the same format, so the two kinds of
            // summary are comparable.
            if (!primero[0]) {
                digest.update((byte) ',');
            }
            byte[] textoId = String.valueOf(idEvento).getBytes(StandardCharsets.UTF_8);
            digest.update(textoId);
            primero[0] = false;

            cantidad[0] += 1L;
            // The sample holds ids only while the total is at most 200. On the 201st id it is
            // cleared and never refilled, so the result is either every id or an empty list. For
            // example, 150 ids give a sample of 150, while 201 ids give an empty sample.
            if (cantidad[0] <= 200L) {
                idsPocos.add(idEvento);
            } else if (cantidad[0] == 201L) {
                idsPocos.clear();
            }
            // primerOrden keeps the orden of the first row visited and ultimoOrden that of the
            // last, in the DAO's traversal order. Both stay null when GENERAL is empty.
            if (primerOrden[0] == null) {
                primerOrden[0] = orden;
            }
            ultimoOrden[0] = orden;
        });

        // With no rows the count is 0, the fingerprint is the hex SHA-256 of empty input, both
        // orders are null and the sample is empty.
        return new DatosLibroBeldelorXLSXStreaming.ResumenIdentidad(
                cantidad[0],
                convertirHex(digest.digest()),
                primerOrden[0],
                ultimoOrden[0],
                idsPocos);
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is wrapped as an
     * unchecked IllegalStateException instead of being declared by the callers.
     */
    private MessageDigest nuevoSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 no está disponible en el entorno Java.", ex);
        }
    }

    /**
     * Produces lowercase hex, two digits per byte. Masking with 0xff stops sign extension, so byte
     * -1 becomes "ff" and not "ffffffff". A 32-byte SHA-256 digest yields 64 characters, and a
     * null input yields an empty string.
     */
    private String convertirHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes == null ? 0 : bytes.length * 2);
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * Prepara el contenido dinámico del libro. Cada abonado activo con eventos
     * aparece una sola vez.
     */
    public DatosLibroBeldelorXLSX prepararExportacion(boolean incluirPestanas) {
        // The materialized export loads all of GENERAL into memory. Without tabs it returns early
        // with empty abonado views and an empty SIN ASIGNAR list, and no other queries run.
        List<EventoCelda> general = eventoCeldaDAO.listarTodos();
        if (!incluirPestanas) {
            return new DatosLibroBeldelorXLSX(
                    general, Collections.<DatosLibroBeldelorXLSX.VistaAbonado>emptyList(),
                    Collections.<EventoCelda>emptyList(), false);
        }

        List<DatosLibroBeldelorXLSX.VistaAbonado> vistas = new ArrayList<>();
        // This issues one listarPorAbonado query per active abonado, unlike the streaming path,
        // which uses one grouped count. Abonados whose list is empty are left out, so each
        // remaining abonado appears once.
        for (Abonado abonado : servicioAbonados.listarActivos()) {
            if (abonado == null || abonado.getIdAbonado() == null || abonado.getIdAbonado() <= 0L) {
                continue;
            }
            List<EventoCelda> eventos = eventoCeldaDAO.listarPorAbonado(abonado.getIdAbonado());
            if (eventos.isEmpty()) {
                continue;
            }
            vistas.add(new DatosLibroBeldelorXLSX.VistaAbonado(
                    abonado, servicioAbonados.listarAliases(abonado.getIdAbonado()), eventos));
        }

        // The SIN ASIGNAR list is loaded only in the tabs case, after all abonado views are built.
        return new DatosLibroBeldelorXLSX(
                general, vistas, eventoCeldaDAO.listarSinAsignar(), true);
    }

    /**
     * Indica cuál de las tres vistas se está exportando.
     */
    public enum ContextoSubconjunto {
        /**
         * GENERAL exports the selection with no tabs. ABONADO requires a persisted abonado id and
         * a tab for it. SIN_ASIGNAR requires every selected event to be unassigned.
         */
        GENERAL,
        ABONADO,
        SIN_ASIGNAR
    }

    /**
     * A streaming export of a user selection. The selected ids define the content and its order,
     * and a null context is treated as GENERAL.
     */
    public DatosLibroBeldelorXLSXStreaming prepararExportacionSubconjuntoStreaming(
            Collection<Integer> idsEventos,
            ContextoSubconjunto contexto,
            Long idAbonado) {
        List<Integer> idsSeguros = normalizarIds(idsEventos);
        ContextoSubconjunto contextoSeguro = contexto == null
                ? ContextoSubconjunto.GENERAL : contexto;

        // An empty selection after normalization returns without touching the database. The tabs
        // flag is true for every context except GENERAL.
        if (idsSeguros.isEmpty()) {
            return new DatosLibroBeldelorXLSXStreaming(
                    0L,
                    Collections.emptyList(),
                    0L,
                    contextoSeguro != ContextoSubconjunto.GENERAL,
                    DatosLibroBeldelorXLSXStreaming.ResumenIdentidad.vacio(),
                    fuenteVaciaStreaming());
        }

        // If even one selected id has been deleted since the user selected it, the whole export
        // fails rather than silently writing fewer rows. For example, 10 requested ids with 9
        // existing give "conserva 9 de 10".
        long existentes = eventoCeldaPaginadoDAO.contarIdsExistentes(idsSeguros);
        if (existentes != idsSeguros.size()) {
            throw new IllegalStateException("El subconjunto seleccionado cambió: "
                    + "la Base de Datos Local conserva " + existentes + " de "
                    + idsSeguros.size() + " id_evento solicitados. "
                    + "Recargue la vista y vuelva a intentar.");
        }

        List<DatosLibroBeldelorXLSXStreaming.VistaAbonado> vistas = new ArrayList<>();
        Long idAbonadoSeguro = null;
        long cantidadSinAsignar = 0L;

        switch (contextoSeguro) {
            case GENERAL:
                break;

            case ABONADO:
                // Only the ABONADO context requires idAbonado. It must be positive, because
                // non-positive ids never correspond to persisted abonados.
                if (idAbonado == null || idAbonado.longValue() <= 0L) {
                    throw new IllegalArgumentException(
                            "Debe indicarse un abonado persistido para exportar su selección.");
                }
                idAbonadoSeguro = idAbonado;

                {
                    // Every selected id must still be linked to this abonado, and the error
                    // reports the difference. For example, 10 selected ids with only 8 linked
                    // report "2 evento(s)".
                    long delAbonado = eventoCeldaPaginadoDAO
                            .contarIdsPorAbonado(idAbonadoSeguro, idsSeguros);
                    if (delAbonado != idsSeguros.size()) {
                        throw new IllegalStateException("El subconjunto contiene "
                                + (idsSeguros.size() - delAbonado) + " evento(s) que ya no "
                                + "pertenecen al abonado seleccionado. Recargue la pestaña "
                                + "y vuelva a intentar.");
                    }
                }

                {
                    // The abonado is loaded after the membership check. Its view count can be the
                    // selection size because the previous count proved that every selected event
                    // belongs to it.
                    Abonado abonado = servicioAbonados.obtenerPorId(idAbonadoSeguro);
                    if (abonado == null) {
                        throw new IllegalStateException("El abonado seleccionado ya no figura "
                                + "en la Base de Datos Local.");
                    }
                    vistas.add(new DatosLibroBeldelorXLSXStreaming.VistaAbonado(
                            abonado,
                            servicioAbonados.listarAliases(idAbonadoSeguro.longValue()),
                            idsSeguros.size()));
                }
                break;

            case SIN_ASIGNAR:
                // Same all-or-nothing check as ABONADO, but against events with no abonado
                // assignment.
                long sinAsignar = eventoCeldaPaginadoDAO.contarIdsSinAsignar(idsSeguros);
                if (sinAsignar != idsSeguros.size()) {
                    throw new IllegalStateException("El subconjunto contiene "
                            + (idsSeguros.size() - sinAsignar) + " evento(s) que ya no pertenecen "
                            + "a SIN ASIGNAR. Recargue la pestaña y vuelva a intentar.");
                }
                // cantidadSinAsignar is non-zero only in this context, and it equals the whole
                // selection.
                cantidadSinAsignar = idsSeguros.size();
                break;

            // contextoSeguro is never null here. This branch guards constants added to the enum
            // later without a matching case.
            default:
                throw new IllegalArgumentException(
                        "Contexto de exportación no reconocido: " + contextoSeguro);
        }

        // The summary runs only after all checks pass, and uses the normalized selection order.
        DatosLibroBeldelorXLSXStreaming.ResumenIdentidad resumen =
                construirResumenIdentidadSubconjunto(idsSeguros);
        // The callbacks capture an unmodifiable copy, so every traversal uses exactly the ids that
        // were validated, whatever later happens to idsEventos.
        List<Integer> idsInmutables =
                Collections.unmodifiableList(new ArrayList<>(idsSeguros));

        // Final copies let the anonymous FuenteEventos capture values that were assigned inside
        // the switch.
        final ContextoSubconjunto contextoFinal = contextoSeguro;
        final Long abonadoFinal = idAbonadoSeguro;

        DatosLibroBeldelorXLSXStreaming.FuenteEventos fuente =
                new DatosLibroBeldelorXLSXStreaming.FuenteEventos() {
                    @Override
                    public void recorrerGeneral(
                            DatosLibroBeldelorXLSXStreaming.ConsumidorEvento consumidor)
                            throws Exception {
                        // The general sheet traverses only the selected ids, through
                        // recorrerPorIdsEnOrden, which reads the database again on each call.
                        eventoCeldaPaginadoDAO.recorrerPorIdsEnOrden(
                                idsInmutables, consumidor::aceptar);
                    }

                    @Override
                    public void recorrerRelacionesAbonados(
                            DatosLibroBeldelorXLSXStreaming.ConsumidorRelacionAbonado consumidor)
                            throws Exception {
                        // Relations are emitted only in the ABONADO context. Each selected event
                        // is paired with the single validated abonado id instead of being looked
                        // up per event.
                        if (contextoFinal != ContextoSubconjunto.ABONADO
                                || abonadoFinal == null) {
                            return;
                        }
                        eventoCeldaPaginadoDAO.recorrerPorIdsEnOrden(
                                idsInmutables, evento -> consumidor.aceptar(abonadoFinal, evento));
                    }

                    @Override
                    public void recorrerSinAsignar(
                            DatosLibroBeldelorXLSXStreaming.ConsumidorEvento consumidor)
                            throws Exception {
                        // SIN ASIGNAR rows are produced only for that context. In GENERAL and
                        // ABONADO the callback returns without calling the consumer.
                        if (contextoFinal != ContextoSubconjunto.SIN_ASIGNAR) {
                            return;
                        }
                        eventoCeldaPaginadoDAO.recorrerPorIdsEnOrden(
                                idsInmutables, consumidor::aceptar);
                    }
                };

        // The general count is the selection size, which the existence check already confirmed.
        return new DatosLibroBeldelorXLSXStreaming(
                idsSeguros.size(),
                vistas,
                cantidadSinAsignar,
                contextoSeguro != ContextoSubconjunto.GENERAL,
                resumen,
                fuente);
    }

    /**
     * Every callback returns without calling the consumer. Paired with zero counts, this lets the
     * writer handle an empty selection the same way as any other.
     */
    private DatosLibroBeldelorXLSXStreaming.FuenteEventos fuenteVaciaStreaming() {
        return new DatosLibroBeldelorXLSXStreaming.FuenteEventos() {
            @Override
            public void recorrerGeneral(
                    DatosLibroBeldelorXLSXStreaming.ConsumidorEvento consumidor) {
            }

            @Override
            public void recorrerRelacionesAbonados(
                    DatosLibroBeldelorXLSXStreaming.ConsumidorRelacionAbonado consumidor) {
            }

            @Override
            public void recorrerSinAsignar(
                    DatosLibroBeldelorXLSXStreaming.ConsumidorEvento consumidor) {
            }
        };
    }

    /**
     * Hashes the ids joined by commas, exactly like construirResumenIdentidadStreaming. The same
     * ids in the same order therefore produce the same fingerprint by either path.
     */
    private DatosLibroBeldelorXLSXStreaming.ResumenIdentidad
            construirResumenIdentidadSubconjunto(List<Integer> idsEventos) {
        MessageDigest digest = nuevoSha256();
        boolean primero = true;
        for (Integer idEvento : idsEventos) {
            if (!primero) {
                digest.update((byte) ',');
            }
            digest.update(String.valueOf(idEvento).getBytes(StandardCharsets.UTF_8));
            primero = false;
        }

        Integer primerOrden = null;
        Integer ultimoOrden = null;
        // Only the first and last ids are looked up, in one query of one or two ids. A
        // single-element list is queried once. An order stays null if the DAO returns no matching
        // event for that id.
        if (!idsEventos.isEmpty()) {
            Integer primerId = idsEventos.get(0);
            Integer ultimoId = idsEventos.get(idsEventos.size() - 1);
            List<Integer> extremos = new ArrayList<>();
            extremos.add(primerId);
            if (!ultimoId.equals(primerId)) {
                extremos.add(ultimoId);
            }
            Map<Integer, Integer> ordenPorId = new LinkedHashMap<>();
            for (EventoCelda evento : eventoCeldaDAO.listarPorIds(extremos)) {
                if (evento != null && evento.getIdEvento() != null) {
                    ordenPorId.put(evento.getIdEvento(), evento.getOrden());
                }
            }
            primerOrden = ordenPorId.get(primerId);
            ultimoOrden = ordenPorId.get(ultimoId);
        }

        // Same 200 threshold as the streaming summary. For example, 200 ids are all kept, while
        // 201 give an empty sample.
        List<Integer> idsPocos = idsEventos.size() <= 200
                ? new ArrayList<>(idsEventos)
                : Collections.emptyList();

        return new DatosLibroBeldelorXLSXStreaming.ResumenIdentidad(
                idsEventos.size(),
                convertirHex(digest.digest()),
                primerOrden,
                ultimoOrden,
                idsPocos);
    }

    /**
     * Prepara la exportación de una selección sin mezclar abonados. Los id_evento
     * son la única identidad utilizada para recuperar los eventos.
     */
    public DatosLibroBeldelorXLSX prepararExportacionSubconjunto(
            Collection<Integer> idsEventos,
            ContextoSubconjunto contexto,
            Long idAbonado) {
        // The materialized form of the subset export. It loads the selected events in one query
        // and builds the same three-context result as lists.
        List<Integer> idsSeguros = normalizarIds(idsEventos);
        // The empty early return runs before contexto is normalized, so it computes the tabs flag
        // from the value as passed.
        if (idsSeguros.isEmpty()) {
            return new DatosLibroBeldelorXLSX(
                    Collections.<EventoCelda>emptyList(),
                    Collections.<DatosLibroBeldelorXLSX.VistaAbonado>emptyList(),
                    Collections.<EventoCelda>emptyList(),
                    contexto != ContextoSubconjunto.GENERAL);
        }

        ContextoSubconjunto contextoSeguro = contexto == null
                ? ContextoSubconjunto.GENERAL : contexto;
        // The list size must equal the number of normalized ids, so a single deleted id aborts the
        // export.
        List<EventoCelda> eventos = eventoCeldaDAO.listarPorIds(idsSeguros);
        if (eventos.size() != idsSeguros.size()) {
            throw new IllegalStateException("No se recuperaron todos los eventos "
                    + "seleccionados desde la Base de Datos.");
        }

        // In every context the GENERAL sheet holds exactly the selected events. The contexts
        // differ only in the tabs they add and the checks they run first.
        switch (contextoSeguro) {
            case GENERAL:
                return new DatosLibroBeldelorXLSX(
                        eventos,
                        Collections.<DatosLibroBeldelorXLSX.VistaAbonado>emptyList(),
                        Collections.<EventoCelda>emptyList(),
                        false);

            case ABONADO:
                // ABONADO requires a positive id, an abonado that obtenerPorId still returns, and
                // events that all belong to it. The single view reuses the same event list as
                // GENERAL.
                if (idAbonado == null || idAbonado.longValue() <= 0L) {
                    throw new IllegalArgumentException(
                            "Debe indicarse un abonado válido para exportar su vista.");
                }
                Abonado abonado = servicioAbonados.obtenerPorId(idAbonado);
                if (abonado == null) {
                    throw new IllegalArgumentException("No existe el abonado seleccionado.");
                }
                validarEventosDelAbonado(eventos, idAbonado.longValue());
                DatosLibroBeldelorXLSX.VistaAbonado vista =
                        new DatosLibroBeldelorXLSX.VistaAbonado(
                                abonado,
                                servicioAbonados.listarAliases(idAbonado.longValue()),
                                eventos);
                return new DatosLibroBeldelorXLSX(
                        eventos,
                        Collections.singletonList(vista),
                        Collections.<EventoCelda>emptyList(),
                        true);

            case SIN_ASIGNAR:
                // After the check, the same list serves both as GENERAL and as the SIN ASIGNAR
                // sheet.
                validarEventosSinAsignar(eventos);
                return new DatosLibroBeldelorXLSX(
                        eventos,
                        Collections.<DatosLibroBeldelorXLSX.VistaAbonado>emptyList(),
                        eventos,
                        true);

            default:
                throw new IllegalArgumentException(
                        "Contexto de exportación no reconocido: " + contextoSeguro);
        }
    }

    /**
     * Drops null and non-positive ids and removes duplicates, keeping the order of first
     * appearance. A null collection gives an empty list. For example, [7, null, 3, 7, -1] becomes
     * [7, 3].
     */
    private List<Integer> normalizarIds(Collection<Integer> idsEventos) {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        if (idsEventos != null) {
            for (Integer idEvento : idsEventos) {
                if (idEvento != null && idEvento.intValue() > 0) {
                    ids.add(idEvento);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Loads every event of the abonado to build the allowed id set, so the cost grows with the
     * abonado's events, not with the selection. Any selected event that is null, has no id or is
     * outside the set fails the whole export.
     */
    private void validarEventosDelAbonado(List<EventoCelda> eventos, long idAbonado) {
        Set<Integer> permitidos = new LinkedHashSet<>();
        for (EventoCelda evento : eventoCeldaDAO.listarPorAbonado(idAbonado)) {
            if (evento != null && evento.getIdEvento() != null) {
                permitidos.add(evento.getIdEvento());
            }
        }

        for (EventoCelda evento : eventos) {
            Integer idEvento = evento == null ? null : evento.getIdEvento();
            if (idEvento == null || !permitidos.contains(idEvento)) {
                throw new IllegalStateException("El subconjunto contiene un evento que no "
                        + "pertenece al abonado seleccionado.");
            }
        }
    }

    /**
     * The same membership check as validarEventosDelAbonado, but against the full current SIN
     * ASIGNAR list.
     */
    private void validarEventosSinAsignar(List<EventoCelda> eventos) {
        Set<Integer> permitidos = new LinkedHashSet<>();
        for (EventoCelda evento : eventoCeldaDAO.listarSinAsignar()) {
            if (evento != null && evento.getIdEvento() != null) {
                permitidos.add(evento.getIdEvento());
            }
        }

        for (EventoCelda evento : eventos) {
            Integer idEvento = evento == null ? null : evento.getIdEvento();
            if (idEvento == null || !permitidos.contains(idEvento)) {
                throw new IllegalStateException("El subconjunto contiene un evento "
                        + "que ya posee una asignación de abonado.");
            }
        }
    }

    /**
     * Valida la importación completa. Las referencias del archivo se resuelven
     * contra las referencias de GENERAL, no contra el id_evento local.
     */
    public void validarImportacion(ResultadoImportacionLibroBeldelorXLSX resultado) {
        // Requires a successful parse, a non-empty GENERAL and exactly one reference per event, so
        // that a reference and its event share a list position.
        if (resultado == null || !resultado.isExitoso()) {
            throw new IllegalArgumentException("El resultado de importación BELDELOR 7.0 no es válido.");
        }
        List<EventoCelda> eventos = resultado.getEventos();
        List<String> referencias = resultado.getReferenciasEventos();
        if (eventos.isEmpty() || eventos.size() != referencias.size()) {
            throw new IllegalStateException("GENERAL no conserva una referencia por cada evento.");
        }

        // References are trimmed and must be non-blank and unique before any abonado is checked
        // against them.
        Map<String, EventoCelda> eventosPorReferencia = construirMapaEventos(referencias, eventos);
        // Both collections are shared across all abonado records. propietarioNumero maps each
        // normalized number to the record that claimed it, so a number claimed by two records is
        // caught anywhere in the file. referenciasAsignadas collects every reference used by some
        // abonado sheet.
        Map<String, String> propietarioNumero = new LinkedHashMap<>();
        Set<String> referenciasAsignadas = new LinkedHashSet<>();

        for (ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado abonado : resultado.getAbonados()) {
            validarAbonadoImportado(abonado, eventosPorReferencia, propietarioNumero, referenciasAsignadas);
        }
        // Each SIN ASIGNAR reference must exist in GENERAL and must not also appear on an abonado
        // sheet. This is why every abonado is validated before this loop.
        for (String referencia : resultado.getReferenciasSinAsignar()) {
            if (!eventosPorReferencia.containsKey(referencia)) {
                throw new IllegalStateException("SIN ASIGNAR referencia un evento inexistente: " + referencia);
            }
            if (referenciasAsignadas.contains(referencia)) {
                throw new IllegalStateException("El evento " + referencia
                        + " figura simultáneamente asignado y SIN ASIGNAR.");
            }
        }
    }

    /**
     * Inserta todos los eventos de GENERAL y devuelve su id_evento real en el
     * mismo orden.
     */
    public List<Integer> incorporarGeneralImportado(
            ResultadoImportacionLibroBeldelorXLSX resultado,
            boolean reemplazar) {
        // Validation runs before anything is written, so an inconsistent file inserts nothing.
        validarImportacion(resultado);
        List<EventoCelda> eventos = resultado.getEventos();
        if (eventos == null || eventos.isEmpty()) {
            throw new IllegalArgumentException(
                    "El libro BELDELOR no contiene eventos en GENERAL.");
        }

        // In replace mode, orden is rewritten as 1..N following the list order, overwriting what
        // the file carried. For example, three events become 1, 2 and 3. In append mode the parsed
        // orden values are passed unchanged.
        if (reemplazar) {
            int orden = 1;
            for (EventoCelda evento : eventos) {
                if (evento == null) {
                    throw new IllegalStateException("GENERAL contiene un evento nulo.");
                }
                evento.setOrden(orden++);
            }
        }

        // The returned ids must match the events one to one. restaurarAbonadosYRelaciones depends
        // on this, because it pairs them with references by position.
        List<Integer> ids = eventoCeldaDAO.insertarImportadosRetornandoIds(
                eventos, reemplazar);
        if (ids.size() != eventos.size()) {
            throw new IllegalStateException(
                    "La Base de Datos devolvió una cantidad de id_evento distinta "
                    + "de la cantidad de eventos importados.");
        }
        return ids;
    }

    /**
     * Restaura identidades de abonados, alias numéricos y asignaciones usando
     * los id_evento reales devueltos al incorporar GENERAL. Cada referencia del
     * archivo se traduce al id_evento de la misma posición.
     */
    public ResultadoRestauracion restaurarAbonadosYRelaciones(
            ResultadoImportacionLibroBeldelorXLSX resultado,
            List<Integer> idsEventosLocales) {
        // Validates again, then requires exactly one local id per GENERAL event. This is normally
        // the list returned by incorporarGeneralImportado.
        validarImportacion(resultado);
        if (idsEventosLocales == null
                || idsEventosLocales.size() != resultado.getCantidadEventos()) {
            throw new IllegalArgumentException(
                    "La cantidad de id_evento locales no coincide con GENERAL.");
        }

        // The reference at position i maps to the local id at position i. A null or non-positive
        // id aborts before any abonado is touched, and the message uses a 1-based position.
        Map<String, Integer> idsPorReferencia = new LinkedHashMap<>();
        for (int i = 0; i < idsEventosLocales.size(); i++) {
            Integer idEvento = idsEventosLocales.get(i);
            if (idEvento == null || idEvento.intValue() <= 0) {
                throw new IllegalArgumentException(
                        "Se recibió un id_evento local inválido en la posición "
                        + (i + 1) + ".");
            }
            idsPorReferencia.put(resultado.getReferenciasEventos().get(i), idEvento);
        }

        Set<Long> afectados = new LinkedHashSet<>();
        int abonadosProcesados = 0;
        int relacionesCreadas = 0;
        int aliasesRegistrados = 0;

        for (ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado importado
                : resultado.getAbonados()) {
            // The existing abonado is looked up before obtenerOCrearAbonado, so the update below
            // can keep its observaciones. A newly created one keeps the observaciones set at
            // creation.
            Abonado existente = servicioAbonados
                    .buscarPorNumero(importado.getNumero());
            Abonado abonado = servicioAbonados.obtenerOCrearAbonado(
                    importado.getNumero(),
                    importado.getAliasDescriptivo(),
                    "Restaurado desde un Libro BELDELOR.",
                    FUENTE_ALTA_IMPORTACION);
            if (abonado == null || abonado.getIdAbonado() == null
                    || abonado.getIdAbonado() <= 0L) {
                throw new IllegalStateException("No se pudo crear o recuperar el abonado "
                        + importado.getNumero() + ".");
            }

            // The displayed number is kept as stored and the descriptive alias comes from the
            // file. The returned abonado replaces the local variable so later steps use the
            // updated row.
            abonado = servicioAbonados.actualizarDatosAbonado(
                    abonado.getIdAbonado(),
                    abonado.getNumeroMostrado(),
                    importado.getAliasDescriptivo(),
                    existente == null
                            ? abonado.getObservaciones()
                            : existente.getObservaciones());

            // The color is changed only when normalization yields non-empty text. Otherwise the
            // abonado's current color stays.
            String colorImportado = Abonado.normalizarColorMapa(
                    importado.getColorMapa());
            if (!colorImportado.isEmpty()) {
                abonado = servicioAbonados.cambiarColorMapa(
                        abonado.getIdAbonado(), colorImportado);
            }

            // Blank aliases and aliases equivalent to the principal number are skipped without a
            // warning. A blank alias source falls back to FUENTE_ALIAS_IMPORTACION.
            // aliasesRegistrados counts registrarAlias calls, not rows known to be new.
            for (ResultadoImportacionLibroBeldelorXLSX.AliasNumericoImportado alias
                    : importado.getAliasesNumericos()) {
                String numeroAlias = safe(alias.getNumero());
                if (!numeroAlias.isEmpty()
                        && !servicioAbonados.sonNumerosEquivalentes(
                        numeroAlias, abonado.getNumeroMostrado())) {
                    servicioAbonados.registrarAlias(
                            abonado.getIdAbonado(),
                            numeroAlias,
                            safe(alias.getFuente()).isEmpty()
                                    ? FUENTE_ALIAS_IMPORTACION
                                    : alias.getFuente());
                    aliasesRegistrados++;
                }
            }

            List<Integer> idsAsignar = new ArrayList<>();
            // Each file reference on the abonado sheet is translated to its local id, and an
            // untranslatable reference aborts the restore.
            for (String referencia : importado.getReferenciasEventos()) {
                Integer idEvento = idsPorReferencia.get(referencia);
                if (idEvento == null) {
                    throw new IllegalStateException("No existe id_evento local para "
                            + referencia + ".");
                }
                idsAsignar.add(idEvento);
            }
            // asignarEventos is skipped for an abonado with no references, and its returned count
            // is added to relacionesCreadas.
            if (!idsAsignar.isEmpty()) {
                relacionesCreadas += servicioAbonados.asignarEventos(
                        abonado.getIdAbonado(),
                        idsAsignar,
                        "AUTOMATICA_ARCHIVO_BELDELOR",
                        null);
            }

            // afectados is a set, so an abonado reached through two records appears once, while
            // abonadosProcesados counts every record.
            afectados.add(abonado.getIdAbonado());
            abonadosProcesados++;
        }

        // Runs after all assignments are made, so abonados left with no events are retired in one
        // pass, and the count is reported.
        int abonadosRetirados = servicioAbonados.retirarAbonadosSinEventos();
        return new ResultadoRestauracion(
                afectados, abonadosProcesados, relacionesCreadas,
                aliasesRegistrados, abonadosRetirados);
    }

    /**
     * Assumes both lists have the same length, which validarImportacion checks first. put returns
     * the previous value for a key, which is how a duplicate trimmed reference is detected.
     */
    private Map<String, EventoCelda> construirMapaEventos(
            List<String> referencias, List<EventoCelda> eventos) {
        Map<String, EventoCelda> mapa = new LinkedHashMap<>();
        for (int i = 0; i < referencias.size(); i++) {
            String referencia = safe(referencias.get(i));
            if (referencia.isEmpty()) {
                throw new IllegalStateException("GENERAL contiene una referencia de evento vacía.");
            }
            if (mapa.put(referencia, eventos.get(i)) != null) {
                throw new IllegalStateException("GENERAL contiene una referencia duplicada: " + referencia);
            }
        }
        return mapa;
    }

    private void validarAbonadoImportado(
            ResultadoImportacionLibroBeldelorXLSX.AbonadoImportado abonado,
            Map<String, EventoCelda> eventosPorReferencia,
            Map<String, String> propietarioNumero,
            Set<String> referenciasAsignadas) {
        if (abonado == null) {
            throw new IllegalStateException("ABONADOS contiene un registro nulo.");
        }
        String numero = safe(abonado.getNumero());
        if (numero.isEmpty()) {
            throw new IllegalStateException("ABONADOS contiene un número principal vacío.");
        }

        // La comparación de consistencia usa una lista de números que incluye
        // principal y alias; la lista original no se modifica.
        List<String> numerosReconocidos = new ArrayList<>();
        numerosReconocidos.add(numero);
        for (ResultadoImportacionLibroBeldelorXLSX.AliasNumericoImportado alias
                : abonado.getAliasesNumericos()) {
            if (!safe(alias.getNumero()).isEmpty()) {
                numerosReconocidos.add(alias.getNumero());
            }
        }

        // Alguno de los números declarados puede no existir todavía localmente.
        // Si dos números del mismo registro resuelven a abonados locales distintos,
        // el archivo es contradictorio y no debe aplicarse parcialmente.
        Long idExistenteDetectado = null;
        // A record's own number and an alias that normalize to the same key pass, because the
        // recorded owner is the same reference.
        String referenciaAbonado = safe(abonado.getReferenciaAbonado());
        for (String numeroReconocido : numerosReconocidos) {
            // Numbers are compared by their normalized key, so two spellings of the same number
            // count as one.
            String clave = servicioAbonados.normalizarNumero(numeroReconocido);
            if (clave.isEmpty()) {
                throw new IllegalStateException("No se pudo normalizar el número "
                        + numeroReconocido + " del abonado " + numero + ".");
            }
            // putIfAbsent returns the owner already recorded for the key, or null if this is the
            // first claim.
            String propietarioAnterior = propietarioNumero.putIfAbsent(clave, referenciaAbonado);
            if (propietarioAnterior != null && !propietarioAnterior.equals(referenciaAbonado)) {
                throw new IllegalStateException("El número o variante "
                        + numeroReconocido + " fue declarado para más de un abonado del libro.");
            }

            // All declared numbers that exist locally must resolve to one abonado id. Numbers not
            // found locally are allowed, because obtenerOCrearAbonado can create them later.
            Abonado existente = servicioAbonados.buscarPorNumero(numeroReconocido);
            if (existente != null && existente.getIdAbonado() != null) {
                if (idExistenteDetectado == null) {
                    idExistenteDetectado = existente.getIdAbonado();
                } else if (!idExistenteDetectado.equals(existente.getIdAbonado())) {
                    throw new IllegalStateException("Los números declarados para "
                            + numero + " ya pertenecen a abonados locales diferentes.");
                }
            }
        }

        // Each sheet reference must name a GENERAL event. It is recorded as assigned so the later
        // SIN ASIGNAR check can reject overlaps.
        for (String referencia : abonado.getReferenciasEventos()) {
            EventoCelda evento = eventosPorReferencia.get(referencia);
            if (evento == null) {
                throw new IllegalStateException("La hoja del abonado " + numero
                        + " referencia un evento inexistente: " + referencia);
            }
            referenciasAsignadas.add(referencia);
        }

    }

    /**
     * Turns null into an empty string and trims otherwise, so a single isEmpty check covers null,
     * empty and whitespace-only values.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /** Resultado observable de la restauración de identidad relacional. */
    public static final class ResultadoRestauracion {
        /**
         * LinkedHashSet keeps the first-seen order and drops repeated abonado ids coming from the
         * caller's collection.
         */
        private final Set<Long> idsAbonadosAfectados = new LinkedHashSet<>();
        private final int abonadosProcesados;
        private final int relacionesCreadas;
        private final int aliasesNumericosRegistrados;
        private final int abonadosRetirados;

        private ResultadoRestauracion(
                Collection<Long> idsAbonadosAfectados,
                int abonadosProcesados,
                int relacionesCreadas,
                int aliasesNumericosRegistrados,
                int abonadosRetirados) {
            if (idsAbonadosAfectados != null) {
                this.idsAbonadosAfectados.addAll(idsAbonadosAfectados);
            }
            // Negative counts are clamped to 0, so the getters never return a negative number.
            this.abonadosProcesados = Math.max(0, abonadosProcesados);
            this.relacionesCreadas = Math.max(0, relacionesCreadas);
            this.aliasesNumericosRegistrados = Math.max(0, aliasesNumericosRegistrados);
            this.abonadosRetirados = Math.max(0, abonadosRetirados);
        }

        public List<Long> getIdsAbonadosAfectados() {
            // Each call returns a new unmodifiable list, so callers cannot change the stored set.
            return Collections.unmodifiableList(new ArrayList<>(idsAbonadosAfectados));
        }

        public int getAbonadosProcesados() {
            return abonadosProcesados;
        }

        public int getRelacionesCreadas() {
            return relacionesCreadas;
        }

        public int getAliasesNumericosRegistrados() {
            return aliasesNumericosRegistrados;
        }

        public int getAbonadosRetirados() {
            return abonadosRetirados;
        }
    }
}
