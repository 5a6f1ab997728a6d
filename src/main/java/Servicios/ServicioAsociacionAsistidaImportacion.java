/*
 * Builds import records for a batch of cell events and can link chosen subscriber numbers to them.
 * analizarCandidatos scans each event's origin and destination numbers and returns ranked
 * candidates, and validarDecisionAntesDeImportar checks a user's decision against that ranking.
 * registrarAsociacion hashes the source file or folder with SHA-256, fills an ImportacionDatos and
 * passes it to ServicioAbonados, either as a general-only import or with one link request per
 * selection. Event ids must line up by position with the events list, because candidates record
 * event positions that are later turned into ids. registrarSoloGeneralSinEventos covers the case
 * where only persisted event ids are available.
 */
package Servicios;

import Modelo.Abonado;
import Modelo.EventoCelda;
import Modelo.ImportacionDatos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Pipeline de importación con asociación opcional.
 *
 * <p>La decisión del usuario se valida antes de crear la importación. Una selección SOLO GENERAL
 * no recalcula candidatos.</p>
 */
public class ServicioAsociacionAsistidaImportacion {

    /**
     * Candidate numbers must have between 6 and 18 digits inclusive after digit extraction, so a
     * 5-digit short code or a 19-digit string is never offered as a candidate.
     */
    private static final int MINIMO_DIGITOS_CANDIDATO = 6;
    private static final int MAXIMO_DIGITOS_CANDIDATO = 18;

    /**
     * Subscriber lookup and persistence are delegated to this service, and every registration path
     * ends in one of its calls.
     */
    private final ServicioAbonados servicioAbonados;
    private final NormalizadorNumeroAbonado normalizador;

    /**
     * The no-argument constructor builds its own ServicioAbonados; use the other constructor to
     * supply a shared or test instance.
     */
    public ServicioAsociacionAsistidaImportacion() {
        this(new ServicioAbonados());
    }

    /**
     * A null service is rejected here so no later method needs a null check. The normalizer is
     * always created internally and cannot be injected.
     */
    public ServicioAsociacionAsistidaImportacion(ServicioAbonados servicioAbonados) {
        if (servicioAbonados == null) {
            throw new IllegalArgumentException("ServicioAbonados no puede ser nulo.");
        }
        this.servicioAbonados = servicioAbonados;
        this.normalizador = new NormalizadorNumeroAbonado();
    }

    /**
     * Exposes the same normalization used for candidate keys and selection keys, so callers can
     * compare numbers exactly as this class does.
     */
    public String normalizarNumero(String numero) {
        return normalizador.normalizar(numero);
    }

    public List<Abonado> listarAbonadosActivos() {
        return servicioAbonados.listarActivos();
    }

    /**
     * Builds one candidate per distinct normalized number found as an origin or a destination.
     * Each candidate keeps the positions of its events in the given list, not event ids, so the
     * list order matters until those positions are mapped back. A null list gives an analysis with
     * zero events. Null elements are skipped but still take up a position and count toward the
     * total.
     */
    public AnalisisCandidatos analizarCandidatos(List<EventoCelda> eventos) {
        List<EventoCelda> eventosSeguros = eventos == null ? Collections.emptyList() : eventos;
        // Insertion order keeps numbers in first-appearance order before the final sort, and
        // keying by the normalized form merges differently formatted spellings of one number.
        Map<String, CandidatoMutable> porClave = new LinkedHashMap<>();
        for (int indice = 0; indice < eventosSeguros.size(); indice++) {
            EventoCelda evento = eventosSeguros.get(indice);
            if (evento == null) {
                continue;
            }
            // Origin and destination are fed separately so the two hit counters grow independently
            // while the index set records the event only once. An event whose origin and
            // destination share a key gives one index and one hit on each side.
            agregarCandidato(porClave, evento.getOrigen(), indice, true);
            agregarCandidato(porClave, evento.getDestino(), indice, false);
        }

        List<CandidatoAbonado> candidatos = new ArrayList<>();
        // The active-subscriber index is requested only when at least one candidate exists, so
        // batches with no usable numbers skip that lookup.
        Map<String, Abonado> abonadosActivosPorClave = porClave.isEmpty()
                ? Collections.emptyMap() : servicioAbonados.indexarAbonadosActivosPorClave();
        for (CandidatoMutable mutable : porClave.values()) {
            Abonado existente = abonadosActivosPorClave.get(mutable.claveNormalizada);
            candidatos.add(new CandidatoAbonado(
                    mutable.numeroMostrado,
                    mutable.claveNormalizada,
                    mutable.indicesEventos,
                    mutable.coincidenciasOrigen,
                    mutable.coincidenciasDestino,
                    existente
            ));
        }
        // Candidates matching an existing active subscriber come first, then more distinct events
        // first, then displayed number ignoring case; reversed() touches only the first key
        // because it is called before thenComparing. Example: A (existing, 2 events), B (new, 5
        // events) and C (new, 5 events, text sorting before B) end up as A, C, B.
        candidatos.sort(Comparator
                .comparing(CandidatoAbonado::tieneAbonadoExistente).reversed()
                .thenComparing(CandidatoAbonado::getCantidadEventos, Comparator.reverseOrder())
                .thenComparing(CandidatoAbonado::getNumeroMostrado, String.CASE_INSENSITIVE_ORDER));
        return new AnalisisCandidatos(eventosSeguros.size(), candidatos);
    }

    /**
     * Checks a decision against an analysis without writing anything. Otherwise each de-duplicated
     * selection must match a candidate with at least one event, and a whole-batch scope requires
     * the number to appear in every event.
     */
    public void validarDecisionAntesDeImportar(AnalisisCandidatos analisis, DecisionAsociacion decision) {
        if (decision == null) {
            throw new IllegalArgumentException("La decisión de asociación no puede ser nula.");
        }
        // General-only decisions pass even with no analysis, which lets registrarAsociacion skip
        // candidate work for them.
        if (decision.isSoloGeneral()) {
            return;
        }
        // An analysis built from a null or empty list has zero events, so every non-general
        // decision fails here.
        if (analisis == null || analisis.getCantidadEventos() <= 0) {
            throw new IllegalArgumentException("No existe un conjunto de eventos válido para asociar.");
        }
        // normalizarSelecciones first rejects empty, null, blank, unnormalizable and repeated
        // selections, before any candidate is consulted.
        for (SeleccionAbonado seleccion : normalizarSelecciones(decision.getSelecciones())) {
            String clave = normalizador.normalizar(seleccion.getNumero());
            CandidatoAbonado candidato = analisis.buscarPorClave(clave);
            if (candidato == null || candidato.getCantidadEventos() == 0) {
                throw new IllegalArgumentException("El abonado " + seleccion.getNumero()
                        + " no interviene como Origen o Destino en la fuente. "
                        + "No puede vincularse a estos eventos.");
            }
            if (seleccion.getAlcance() == AlcanceAsignacion.TODO_EL_LOTE
                    && candidato.getCantidadEventos() != analisis.getCantidadEventos()) {
                throw new IllegalArgumentException("El abonado " + seleccion.getNumero()
                        + " interviene en " + candidato.getCantidadEventos()
                        + " de " + analisis.getCantidadEventos()
                        + " eventos. No puede asignársele TODO EL LOTE. "
                        + "Seleccione SOLO COINCIDENCIAS o elija SOLO GENERAL.");
            }
        }
    }

    /**
     * Registers an import for events already stored under the given ids, where idsEventos.get(i)
     * belongs to eventos.get(i). All input is validated and the source hashed before
     * ImportacionDatos is built, so a bad argument or unreadable source throws before
     * ServicioAbonados is called. The assisted branch re-analyzes and re-validates the decision
     * itself instead of relying on an earlier call.
     */
    public ResultadoAsociacionAsistida registrarAsociacion(File fuente,
                                                           String nombreFuente,
                                                           String tipoFuente,
                                                           List<EventoCelda> eventos,
                                                           List<Integer> idsEventos,
                                                           DecisionAsociacion decision,
                                                           Long idFuenteForense,
                                                           Long idOperacionForense) {
        if (decision == null) {
            throw new IllegalArgumentException("La decisión de asociación no puede ser nula.");
        }
        // Events are checked first because their count is the length the ids list must match.
        List<EventoCelda> eventosSeguros = validarEventos(eventos);
        List<Integer> idsSeguros = validarIdsEventos(idsEventos, eventosSeguros.size());
        // The required source type is upper-cased with the root locale, so the stored type and the
        // label built from it do not depend on the default locale.
        String tipoSeguro = textoObligatorio(tipoFuente, "tipoFuente").toUpperCase(Locale.ROOT);
        String nombreSeguro = resolverNombreFuente(fuente, nombreFuente);
        String hashFuente = calcularSha256Fuente(fuente);

        ImportacionDatos importacion = new ImportacionDatos();
        importacion.setTipoFuente(tipoSeguro);
        importacion.setNombreArchivo(nombreSeguro);
        importacion.setHashArchivo(hashFuente);
        importacion.setCantidadRegistros(idsSeguros.size());
        importacion.setEstado("COMPLETADA");
        importacion.setIdFuenteForense(normalizarIdForense(idFuenteForense));
        importacion.setIdOperacionForense(normalizarIdForense(idOperacionForense));

        // A general-only decision registers the import against all ids, and the result reports
        // zero subscribers and zero relations with the general-only flag set.
        if (decision.isSoloGeneral()) {
            importacion.setDetalle("asociacion=SOLO_GENERAL; eventos=" + idsSeguros.size()
                    + "; candidatos=NO_RECALCULADOS");
            servicioAbonados.registrarImportacionConOrigenEventos(importacion, idsSeguros);
            return new ResultadoAsociacionAsistida(importacion, Collections.emptyList(),
                    idsSeguros.size(), 0, 0, hashFuente, true);
        }

        // The analysis is recomputed from the events received here, so candidate positions are
        // valid indices into idsSeguros.
        AnalisisCandidatos analisis = analizarCandidatos(eventosSeguros);
        validarDecisionAntesDeImportar(analisis, decision);
        List<SeleccionAbonado> selecciones = normalizarSelecciones(decision.getSelecciones());
        List<ServicioAbonados.SolicitudVinculoAutomatico> solicitudes = new ArrayList<>();
        StringBuilder detalleSelecciones = new StringBuilder();
        for (SeleccionAbonado seleccion : selecciones) {
            String clave = normalizador.normalizar(seleccion.getNumero());
            List<Integer> idsAsignados;
            // SOLO_COINCIDENCIAS links only the events where the number appears; the other scope
            // links the whole batch.
            if (seleccion.getAlcance() == AlcanceAsignacion.SOLO_COINCIDENCIAS) {
                CandidatoAbonado candidato = analisis.buscarPorClave(clave);
                if (candidato == null || candidato.getIndicesEventos().isEmpty()) {
                    throw new IllegalArgumentException("El número " + seleccion.getNumero()
                            + " no posee coincidencias en Origen o Destino.");
                }
                // Positions become ids by index; for example, positions [0, 2] over ids [41, 42,
                // 43] give [41, 43].
                idsAsignados = obtenerIdsPorIndices(idsSeguros, candidato.getIndicesEventos());
            } else {
                // A new list is built for each request, separate from the idsSeguros list passed
                // alongside the requests.
                idsAsignados = new ArrayList<>(idsSeguros);
            }
            solicitudes.add(new ServicioAbonados.SolicitudVinculoAutomatico(
                    seleccion.getNumero(),
                    seleccion.getAlias(),
                    "",
                    "IMPORTACION_ASISTIDA_" + tipoSeguro,
                    "MANUAL",
                    idsAsignados,
                    "MANUAL"));
            if (detalleSelecciones.length() > 0) {
                detalleSelecciones.append(',');
            }
            detalleSelecciones.append(clave)
                    .append(':')
                    .append(seleccion.getAlcance().name())
                    .append(':')
                    .append(idsAsignados.size());
        }
        importacion.setDetalle("asociacion=ASISTIDA; eventos=" + idsSeguros.size()
                + "; candidatos=" + analisis.getCantidadCandidatos()
                + "; abonados_seleccionados=" + solicitudes.size()
                + "; selecciones=" + detalleSelecciones);

        // The returned import and relation count come from the service result rather than from the
        // local object.
        ServicioAbonados.ResultadoImportacionAutomatica resultadoServicio =
                servicioAbonados.registrarImportacionAsistida(importacion, solicitudes, idsSeguros);
        return new ResultadoAsociacionAsistida(resultadoServicio.getImportacion(),
                resultadoServicio.getIdsAbonadosAfectados(), idsSeguros.size(), solicitudes.size(),
                resultadoServicio.getCantidadRelacionesAsignadas(), hashFuente, false);
    }

    /**
     * Registra una importación XLS como SOLO GENERAL a partir de id_evento ya persistidos.
     */
    public ResultadoAsociacionAsistida registrarSoloGeneralSinEventos(File fuente,
                                                                      String nombreFuente,
                                                                      String tipoFuente,
                                                                      List<Integer> idsEventos,
                                                                      Long idFuenteForense,
                                                                      Long idOperacionForense) {
        // Unlike registrarAsociacion, this needs no events and no decision. Only the ids are
        // validated, and the detail records that identity comes from the event id.
        List<Integer> idsSeguros = validarIdsEventosDirectos(idsEventos);
        String tipoSeguro = textoObligatorio(tipoFuente, "tipoFuente").toUpperCase(Locale.ROOT);
        String nombreSeguro = resolverNombreFuente(fuente, nombreFuente);
        String hashFuente = calcularSha256Fuente(fuente);

        ImportacionDatos importacion = new ImportacionDatos();
        importacion.setTipoFuente(tipoSeguro);
        importacion.setNombreArchivo(nombreSeguro);
        importacion.setHashArchivo(hashFuente);
        importacion.setCantidadRegistros(idsSeguros.size());
        importacion.setEstado("COMPLETADA");
        importacion.setIdFuenteForense(normalizarIdForense(idFuenteForense));
        importacion.setIdOperacionForense(normalizarIdForense(idOperacionForense));
        importacion.setDetalle("asociacion=SOLO_GENERAL; eventos=" + idsSeguros.size()
                + "; identidad=ID_EVENTO; pipeline=XLS_DIRECTO_15CM");
        servicioAbonados.registrarImportacionConOrigenEventos(importacion, idsSeguros);
        return new ResultadoAsociacionAsistida(importacion, Collections.emptyList(),
                idsSeguros.size(), 0, 0, hashFuente, true);
    }

    /**
     * Returns the ids in input order. Any null, zero or negative id fails first; duplicates are
     * detected afterwards by comparing set size with list size, so the message does not name the
     * repeated id. An empty list is rejected because this path has nothing else to count.
     */
    private List<Integer> validarIdsEventosDirectos(List<Integer> idsEventos) {
        if (idsEventos == null || idsEventos.isEmpty()) {
            throw new IllegalArgumentException("La importación XLS no contiene id_evento persistidos.");
        }
        LinkedHashSet<Integer> unicos = new LinkedHashSet<>();
        for (Integer idEvento : idsEventos) {
            if (idEvento == null || idEvento <= 0) {
                throw new IllegalArgumentException("La importación XLS contiene un id_evento inválido.");
            }
            unicos.add(idEvento);
        }
        if (unicos.size() != idsEventos.size()) {
            throw new IllegalArgumentException("La importación XLS contiene id_evento duplicados.");
        }
        return new ArrayList<>(unicos);
    }

    /**
     * Records one occurrence of a number at the given event position. The number is trimmed and
     * filtered by digit count before it is normalized, and a number whose normalized key is empty
     * is dropped as well.
     */
    private void agregarCandidato(Map<String, CandidatoMutable> porClave,
                                  String numero,
                                  int indiceEvento,
                                  boolean encontradoEnOrigen) {
        String numeroSeguro = safe(numero);
        String digitos = normalizador.extraerDigitos(numeroSeguro);
        if (digitos.length() < MINIMO_DIGITOS_CANDIDATO
                || digitos.length() > MAXIMO_DIGITOS_CANDIDATO) {
            return;
        }
        String clave = normalizador.normalizar(numeroSeguro);
        if (clave.isEmpty()) {
            return;
        }
        // The first spelling seen for a key becomes the displayed number; later spellings of the
        // same key only add positions and hits.
        CandidatoMutable candidato = porClave.get(clave);
        if (candidato == null) {
            candidato = new CandidatoMutable(numeroSeguro, clave);
            porClave.put(clave, candidato);
        }
        candidato.indicesEventos.add(indiceEvento);
        if (encontradoEnOrigen) {
            candidato.coincidenciasOrigen++;
        } else {
            candidato.coincidenciasDestino++;
        }
    }

    /**
     * Returns a copy, so later changes to the caller's list cannot shift positions between
     * analysis and id mapping. Unlike analizarCandidatos, which skips null events, this path
     * rejects them.
     */
    private List<EventoCelda> validarEventos(List<EventoCelda> eventos) {
        if (eventos == null || eventos.isEmpty()) {
            throw new IllegalArgumentException("La importación no contiene eventos.");
        }
        List<EventoCelda> resultado = new ArrayList<>();
        for (EventoCelda evento : eventos) {
            if (evento == null) {
                throw new IllegalArgumentException("La importación contiene un evento nulo.");
            }
            resultado.add(evento);
        }
        return resultado;
    }

    /**
     * The ids list must hold exactly one entry per event. Ids must be positive and unique, and the
     * first repeated id is named in the error. Because duplicates throw, the returned list keeps
     * the input order and positions.
     */
    private List<Integer> validarIdsEventos(List<Integer> idsEventos, int cantidadEsperada) {
        if (idsEventos == null || idsEventos.size() != cantidadEsperada) {
            throw new IllegalArgumentException("La cantidad de id_evento no coincide con las filas incorporadas.");
        }
        Set<Integer> unicos = new LinkedHashSet<>();
        for (Integer idEvento : idsEventos) {
            if (idEvento == null || idEvento <= 0) {
                throw new IllegalArgumentException("La importación contiene un id_evento inválido.");
            }
            if (!unicos.add(idEvento)) {
                throw new IllegalArgumentException("El id_evento " + idEvento
                        + " aparece más de una vez en el lote.");
            }
        }
        return new ArrayList<>(unicos);
    }

    private List<SeleccionAbonado> normalizarSelecciones(List<SeleccionAbonado> selecciones) {
        if (selecciones == null || selecciones.isEmpty()) {
            throw new IllegalArgumentException("Debe seleccionar al menos un abonado.");
        }
        Map<String, SeleccionAbonado> porClave = new LinkedHashMap<>();
        for (SeleccionAbonado seleccion : selecciones) {
            if (seleccion == null) {
                throw new IllegalArgumentException("La selección contiene un abonado nulo.");
            }
            String numero = textoObligatorio(seleccion.getNumero(), "numeroAbonado");
            String clave = normalizador.normalizar(numero);
            if (clave.isEmpty()) {
                throw new IllegalArgumentException("El número no puede normalizarse: " + numero);
            }
            if (porClave.containsKey(clave)) {
                throw new IllegalArgumentException("El mismo abonado fue seleccionado más de una vez: " + numero);
            }
            AlcanceAsignacion alcance = seleccion.getAlcance() == null
                    ? AlcanceAsignacion.TODO_EL_LOTE : seleccion.getAlcance();
            porClave.put(clave, new SeleccionAbonado(numero, seleccion.getAlias(), alcance));
        }
        return new ArrayList<>(porClave.values());
    }

    /**
     * Repeated positions are collapsed before mapping. A position outside the ids list is treated
     * as an internal inconsistency (IllegalStateException), not as a user error.
     */
    private List<Integer> obtenerIdsPorIndices(List<Integer> idsEventos, List<Integer> indices) {
        List<Integer> resultado = new ArrayList<>();
        Set<Integer> indicesUnicos = new LinkedHashSet<>(indices);
        for (Integer indice : indicesUnicos) {
            if (indice == null || indice < 0 || indice >= idsEventos.size()) {
                throw new IllegalStateException("El análisis contiene un índice de evento inválido.");
            }
            resultado.add(idsEventos.get(indice));
        }
        return resultado;
    }

    /**
     * Uses the given name first, then the source's file name, then a fixed placeholder; blank
     * values count as missing.
     */
    private String resolverNombreFuente(File fuente, String nombreFuente) {
        String nombre = safe(nombreFuente);
        if (nombre.isEmpty() && fuente != null) {
            nombre = safe(fuente.getName());
        }
        return nombre.isEmpty() ? "FUENTE_SIN_NOMBRE" : nombre;
    }

    /**
     * Calcula SHA-256 sin cargar el contenido completo de un archivo en memoria. En una carpeta,
     * el orden lexicográfico y el marcador distinguen rutas idénticas entre archivo y directorio.
     */
    private String calcularSha256Fuente(File fuente) {
        // Without a source no digest is computed, and an empty text is stored as the hash.
        if (fuente == null) {
            return "";
        }
        if (!fuente.exists()) {
            throw new IllegalArgumentException("La fuente indicada no existe.");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Anything that is neither a regular file nor a directory is rejected.
            if (fuente.isFile()) {
                actualizarDigestArchivo(digest, fuente);
            } else if (fuente.isDirectory()) {
                actualizarDigestCarpeta(digest, fuente.toPath());
            } else {
                throw new IllegalArgumentException("La fuente no es un archivo ni una carpeta.");
            }
            return convertirHexadecimal(digest.digest());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("No se pudo calcular el SHA-256 de la fuente.", e);
        }
    }

    /**
     * Streams the file in 8192-byte blocks into the running digest, so memory use does not grow
     * with file size, and try-with-resources closes the stream even when a read fails.
     */
    private void actualizarDigestArchivo(MessageDigest digest, File archivo) throws Exception {
        try (InputStream entrada = new FileInputStream(archivo)) {
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = entrada.read(buffer)) != -1) {
                digest.update(buffer, 0, leidos);
            }
        }
    }

    /**
     * Collects every path under the root and sorts them by relative path with '/' separators. Each
     * path then goes into the digest as a marker line, and a regular file is followed by its
     * bytes. Sorting makes the hash independent of walk order, and because names and directories
     * are hashed too, renaming a file or adding an empty folder changes the result. Symbolic links
     * and the root itself contribute nothing.
     */
    private void actualizarDigestCarpeta(MessageDigest digest, Path raiz) throws Exception {
        List<Path> rutas = new ArrayList<>();
        try (Stream<Path> flujo = Files.walk(raiz)) {
            flujo.forEach(rutas::add);
        }
        rutas.sort(Comparator.comparing(ruta -> normalizarRutaRelativa(raiz.relativize(ruta))));
        for (Path ruta : rutas) {
            if (ruta.equals(raiz) || Files.isSymbolicLink(ruta)) {
                continue;
            }
            String relativa = normalizarRutaRelativa(raiz.relativize(ruta));
            // Links are not followed here, and any entry that is not a regular file is marked as a
            // directory.
            boolean archivo = Files.isRegularFile(ruta, LinkOption.NOFOLLOW_LINKS);
            String marca = archivo ? "F:" : "D:";
            // Example: file a/b.txt adds the line "F:a/b.txt" plus a newline, followed by its
            // contents, and folder a adds "D:a" plus a newline.
            digest.update((marca + relativa + "\n").getBytes(StandardCharsets.UTF_8));
            if (archivo) {
                actualizarDigestArchivo(digest, ruta.toFile());
            }
        }
    }

    /**
     * Replacing backslashes makes the same tree hash identically on Windows and Unix-like systems.
     */
    private String normalizarRutaRelativa(Path ruta) {
        return ruta == null ? "" : ruta.toString().replace('\\', '/');
    }

    /**
     * Masking with 0xff prevents sign extension, so byte -1 prints as "ff"; a 32-byte SHA-256
     * digest gives 64 lowercase hex characters.
     */
    private String convertirHexadecimal(byte[] bytes) {
        StringBuilder hexadecimal = new StringBuilder();
        for (byte valor : bytes) {
            hexadecimal.append(String.format("%02x", valor & 0xff));
        }
        return hexadecimal.toString();
    }

    /**
     * Zero or negative forensic ids are stored as null, so 0 and null end up the same.
     */
    private Long normalizarIdForense(Long id) {
        return id != null && id > 0 ? id : null;
    }

    /**
     * Returns the trimmed value; the name is used only in the error message.
     */
    private String textoObligatorio(String valor, String nombre) {
        String texto = safe(valor);
        if (texto.isEmpty()) {
            throw new IllegalArgumentException(nombre + " no puede estar vacío.");
        }
        return texto;
    }

    /**
     * Turns null into empty text and trims, so callers can test for emptiness directly.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Acumulador de coincidencias de un número durante el análisis de candidatos.
     */
    private static final class CandidatoMutable {
        private final String numeroMostrado;
        private final String claveNormalizada;
        /**
         * This is a set, so an event is recorded once even when the number is both its origin and
         * its destination; its size is the candidate's event count.
         */
        private final Set<Integer> indicesEventos;
        /**
         * Per-side hit counters. Unlike the index set, both grow when one event has the number on
         * both sides, so their sum can exceed the event count.
         */
        private int coincidenciasOrigen;
        private int coincidenciasDestino;

        private CandidatoMutable(String numeroMostrado, String claveNormalizada) {
            this.numeroMostrado = numeroMostrado;
            this.claveNormalizada = claveNormalizada;
            this.indicesEventos = new LinkedHashSet<>();
        }
    }

    public enum AlcanceAsignacion {
        SOLO_COINCIDENCIAS,
        TODO_EL_LOTE
    }

    public static final class SeleccionAbonado {
        private final String numero;
        private final String alias;
        private final AlcanceAsignacion alcance;

        public SeleccionAbonado(String numero, String alias, AlcanceAsignacion alcance) {
            this.numero = numero == null ? "" : numero.trim();
            this.alias = alias == null ? "" : alias.trim();
            this.alcance = alcance == null ? AlcanceAsignacion.TODO_EL_LOTE : alcance;
        }

        public String getNumero() {
            return numero;
        }

        public String getAlias() {
            return alias;
        }

        public AlcanceAsignacion getAlcance() {
            return alcance;
        }
    }

    /**
     * Built only through soloGeneral() and asignar(). The private constructor copies the
     * selections, so later edits to the caller's list do not change the decision.
     */
    public static final class DecisionAsociacion {
        private final boolean soloGeneral;
        private final List<SeleccionAbonado> selecciones;

        private DecisionAsociacion(boolean soloGeneral, List<SeleccionAbonado> selecciones) {
            this.soloGeneral = soloGeneral;
            this.selecciones = selecciones == null ? new ArrayList<>() : new ArrayList<>(selecciones);
        }

        /**
         * A general-only decision carries no selections, and both validation and registration
         * branch off before reading them.
         */
        public static DecisionAsociacion soloGeneral() {
            return new DecisionAsociacion(true, Collections.emptyList());
        }

        public static DecisionAsociacion asignar(List<SeleccionAbonado> selecciones) {
            return new DecisionAsociacion(false, selecciones);
        }

        public boolean isSoloGeneral() {
            return soloGeneral;
        }

        /**
         * Each call returns a fresh read-only copy.
         */
        public List<SeleccionAbonado> getSelecciones() {
            return Collections.unmodifiableList(new ArrayList<>(selecciones));
        }
    }

    /**
     * Immutable view of one candidate as produced by analizarCandidatos; negative counters are
     * clamped to zero and null text becomes empty.
     */
    public static final class CandidatoAbonado {
        private final String numeroMostrado;
        private final String claveNormalizada;
        private final List<Integer> indicesEventos;
        private final int coincidenciasOrigen;
        private final int coincidenciasDestino;
        private final Abonado abonadoExistente;

        public CandidatoAbonado(String numeroMostrado,
                                String claveNormalizada,
                                Set<Integer> indicesEventos,
                                int coincidenciasOrigen,
                                int coincidenciasDestino,
                                Abonado abonadoExistente) {
            this.numeroMostrado = numeroMostrado == null ? "" : numeroMostrado.trim();
            this.claveNormalizada = claveNormalizada == null ? "" : claveNormalizada.trim();
            this.indicesEventos = indicesEventos == null ? new ArrayList<>() : new ArrayList<>(indicesEventos);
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

        public List<Integer> getIndicesEventos() {
            return Collections.unmodifiableList(new ArrayList<>(indicesEventos));
        }

        public int getCoincidenciasOrigen() {
            return coincidenciasOrigen;
        }

        public int getCoincidenciasDestino() {
            return coincidenciasDestino;
        }

        public int getCantidadEventos() {
            return indicesEventos.size();
        }

        public Abonado getAbonadoExistente() {
            return abonadoExistente;
        }

        /**
         * Only an active subscriber with an assigned id counts as existing, and this drives the
         * first sort key in analizarCandidatos.
         */
        public boolean tieneAbonadoExistente() {
            return abonadoExistente != null
                    && abonadoExistente.getIdAbonado() != null
                    && abonadoExistente.isActivo();
        }
    }

    /**
     * Holds the batch size and the candidates, indexed by normalized key for lookups during
     * validation and registration. Candidates with an empty key stay in the list but cannot be
     * found by key, and when keys repeat the later candidate wins.
     */
    public static final class AnalisisCandidatos {
        private final int cantidadEventos;
        private final List<CandidatoAbonado> candidatos;
        private final Map<String, CandidatoAbonado> porClave;

        public AnalisisCandidatos(int cantidadEventos, List<CandidatoAbonado> candidatos) {
            this.cantidadEventos = Math.max(0, cantidadEventos);
            this.candidatos = candidatos == null ? new ArrayList<>() : new ArrayList<>(candidatos);
            this.porClave = new LinkedHashMap<>();
            for (CandidatoAbonado candidato : this.candidatos) {
                if (candidato != null && !candidato.getClaveNormalizada().isEmpty()) {
                    porClave.put(candidato.getClaveNormalizada(), candidato);
                }
            }
        }

        public int getCantidadEventos() {
            return cantidadEventos;
        }

        public int getCantidadCandidatos() {
            return candidatos.size();
        }

        public List<CandidatoAbonado> getCandidatos() {
            return Collections.unmodifiableList(new ArrayList<>(candidatos));
        }

        /**
         * The key is trimmed but not normalized here, so callers must pass an already normalized
         * key, as both callers in this class do.
         */
        public CandidatoAbonado buscarPorClave(String clave) {
            if (clave == null) {
                return null;
            }
            return porClave.get(clave.trim());
        }
    }

    /**
     * Outcome returned by both registration methods. Counts are clamped to zero or more and the
     * hash is stored trimmed and lowercase. For general-only imports, the affected-id list is
     * empty and the subscriber and relation counts are zero.
     */
    public static final class ResultadoAsociacionAsistida {
        private final ImportacionDatos importacion;
        private final List<Long> idsAbonadosAfectados;
        private final int cantidadEventos;
        private final int cantidadAbonados;
        private final int cantidadRelacionesAsignadas;
        private final String hashFuente;
        private final boolean soloGeneral;

        public ResultadoAsociacionAsistida(ImportacionDatos importacion,
                                           List<Long> idsAbonadosAfectados,
                                           int cantidadEventos,
                                           int cantidadAbonados,
                                           int cantidadRelacionesAsignadas,
                                           String hashFuente,
                                           boolean soloGeneral) {
            this.importacion = importacion;
            this.idsAbonadosAfectados = idsAbonadosAfectados == null
                    ? new ArrayList<>() : new ArrayList<>(idsAbonadosAfectados);
            this.cantidadEventos = Math.max(0, cantidadEventos);
            this.cantidadAbonados = Math.max(0, cantidadAbonados);
            this.cantidadRelacionesAsignadas = Math.max(0, cantidadRelacionesAsignadas);
            this.hashFuente = hashFuente == null ? "" : hashFuente.trim().toLowerCase(Locale.ROOT);
            this.soloGeneral = soloGeneral;
        }

        public ImportacionDatos getImportacion() {
            return importacion;
        }

        public List<Long> getIdsAbonadosAfectados() {
            return Collections.unmodifiableList(new ArrayList<>(idsAbonadosAfectados));
        }

        public int getCantidadEventos() {
            return cantidadEventos;
        }

        public int getCantidadAbonados() {
            return cantidadAbonados;
        }

        public int getCantidadRelacionesAsignadas() {
            return cantidadRelacionesAsignadas;
        }

        public String getHashFuente() {
            return hashFuente;
        }

        public boolean isSoloGeneral() {
            return soloGeneral;
        }
    }
}
