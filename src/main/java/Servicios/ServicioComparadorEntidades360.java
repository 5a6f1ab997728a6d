/*
 * Compares every pair of two or more entities and returns one result per pair. The result gathers
 * direct network relations, the shortest network path, shared IMEI/IMSI/IP values, compatible
 * trips, temporal and spatiotemporal coincidences, and historical same-cell or
 * overlapping-coverage contexts. The public entry points build an Acumulador through preparar; its
 * constructor computes the families that need only entity data. Records are then either scanned by
 * the DAO or sorted locally, and each one is passed to incorporar in non-decreasing time order,
 * because every per-entity window expires from the front of a queue. Acumulador.construir finally
 * emits and ranks the pair results.
 */
package Servicios;

import DAO.ExploradorEntidad360DAO;

import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoViajeEntidad360;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Comparador de entidades Entidad 360.
 *
 * <p>Los registros se recorren en streaming ordenado temporalmente. Las relaciones directas y
 * contactos multisalto se calculan sobre la red social recibida. La coincidencia espacial aplica
 * una regla conservadora:
 *
 * <ul>
 *   <li>misma celda normalizada: coincide aunque lleguen coordenadas o azimut distintos;</li>
 *   <li>si ambos registros tienen latitud, longitud, radio y azimut válidos, la intersección
 *       geométrica de los sectores debe tener área positiva;</li>
 *   <li>si faltan campos, no se infiere superposición por cercanía administrativa.</li>
 * </ul>
 *
 * <p>Cada entidad mantiene una ventana temporal con contadores incrementales de las
 * observaciones vigentes.
 */
public final class ServicioComparadorEntidades360 {

    /**
     * Caps the evidence references kept per pair; once a pair holds 256, further references are
     * ignored.
     */
    private static final int MAX_EVIDENCIAS = 256;
    /**
     * Upper bound on distinct (entity, descriptor) keys in the historical spatial index; reaching
     * it marks every pair as truncated and stops indexing new sectors.
     */
    private static final int MAX_DESCRIPTORES_ESPACIALES = 50_000;
    /**
     * Caps the number of distinct context strings one pair can collect.
     */
    private static final int MAX_CONTEXTOS_DETALLE = 20;
    /**
     * Side of a square grid tile in degrees; tiles prune which stored sectors are tested for
     * overlap.
     */
    private static final double GRID_GRADOS = 0.10d;
    /**
     * A sector whose bounding box spans more than this many tiles goes to the global candidate
     * list instead of the grid.
     */
    private static final int MAX_TILES_DESCRIPTOR = 400;
    /**
     * Mean Earth radius in metres, used both to compute arc end points and to project to the local
     * plane.
     */
    private static final double RADIO_TIERRA_METROS = 6_371_008.8d;
    /**
     * Tolerance for trip start and end times: 6 × 60 × 60 = 21600 seconds.
     */
    private static final long VENTANA_MOVILIDAD_SEGUNDOS = 6L * 60L * 60L;

    private final ExploradorEntidad360DAO dao;
    private final NormalizadorNumeroAbonado normalizador;
    private final ServicioClasificacionRegistroAnalitico clasificador;

    public ServicioComparadorEntidades360() {
        this(new ExploradorEntidad360DAO(), new NormalizadorNumeroAbonado());
    }

    /**
     * Package-private so a DAO and normalizer can be injected; a null argument falls back to a
     * default instance, and the classifier is always created here.
     */
    ServicioComparadorEntidades360(ExploradorEntidad360DAO dao, NormalizadorNumeroAbonado normalizador) {
        this.dao = dao == null ? new ExploradorEntidad360DAO() : dao;
        this.normalizador = normalizador == null ? new NormalizadorNumeroAbonado() : normalizador;
        this.clasificador = new ServicioClasificacionRegistroAnalitico();
    }

    public List<ResultadoComparacionEntidades360> comparar(List<ResultadoEntidad360> entidades,
                                                           ResultadoRedSocialMultisalto360 red,
                                                           int ventanaTemporalMinutos,
                                                           boolean radioEnKilometros,
                                                           int aperturaPorDefecto) {
        // Defaults: include general data and other sources, pass no explicit source ids, and
        // accept all other sources.
        return comparar(entidades, red, ventanaTemporalMinutos, radioEnKilometros,
                aperturaPorDefecto, true, true, Collections.<Long>emptyList(), true);
    }

    public List<ResultadoComparacionEntidades360> comparar(List<ResultadoEntidad360> entidades,
                                                           ResultadoRedSocialMultisalto360 red,
                                                           int ventanaTemporalMinutos,
                                                           boolean radioEnKilometros,
                                                           int aperturaPorDefecto,
                                                           boolean incluirGeneral,
                                                           boolean incluirOtrasFuentes,
                                                           Collection<Long> idsFuentesOtras,
                                                           boolean incluirTodasFuentesOtras) {
        // The analysis configuration comes from
        // CacheConfiguracionAnalisisDirigido360.obtenerActualHilo() and is not a parameter.
        return compararConfigurado(entidades, red, ventanaTemporalMinutos, radioEnKilometros,
                aperturaPorDefecto, incluirGeneral, incluirOtrasFuentes, idsFuentesOtras,
                incluirTodasFuentesOtras, CacheConfiguracionAnalisisDirigido360.obtenerActualHilo());
    }

    private List<ResultadoComparacionEntidades360> compararConfigurado(List<ResultadoEntidad360> entidades,
                                                                       ResultadoRedSocialMultisalto360 red,
                                                                       int ventanaTemporalMinutos,
                                                                       boolean radioEnKilometros,
                                                                       int aperturaPorDefecto,
                                                                       boolean incluirGeneral,
                                                                       boolean incluirOtrasFuentes,
                                                                       Collection<Long> idsFuentesOtras,
                                                                       boolean incluirTodasFuentesOtras,
                                                                       ConfiguracionAnalisisDirigido360 configuracion) {
        // A null configuration falls back to completa(), which selects the full set of families.
        ConfiguracionAnalisisDirigido360 cfg = configuracion == null ? ConfiguracionAnalisisDirigido360.completa() : configuracion.copia();
        Acumulador acumulador = preparar(entidades, red, ventanaTemporalMinutos, radioEnKilometros,
                aperturaPorDefecto, cfg);
        // preparar returns null for a null list or for fewer than two entities, because no pair
        // can be formed.
        if (acumulador == null) {
            return Collections.<ResultadoComparacionEntidades360>emptyList();
        }

        // The DAO scan runs only when at least one coincidence family is selected; otherwise
        // results hold only identity, network and mobility data gathered in the constructor.
        if (acumulador.requiereRecorridoRegistros()) {
            // The entities' subscriber ids, number keys and technical values are passed to the DAO
            // as the lookup sets for matching records.
            dao.recorrerCoincidentesOrdenadoTemporalmente(incluirGeneral, incluirOtrasFuentes,
                    idsFuentesOtras, incluirTodasFuentesOtras, idsAbonados(entidades),
                    clavesNumero(entidades), valoresTecnicos(entidades, TipoTecnico.IMEI),
                    valoresTecnicos(entidades, TipoTecnico.IMSI), valoresTecnicos(entidades, TipoTecnico.IP),
                    registro -> {
                        // The analytic type must be set before aceptaRegistro, which filters on
                        // both the record time and that type.
                        registro.setTipoAnalitico(clasificador.clasificar(registro));
                        if (cfg.aceptaRegistro(registro.getMomentoTemporal(), registro.getTipoAnalitico())) {
                            acumulador.incorporar(registro);
                        }
                        // The callback returns false once the current thread is interrupted.
                        return !Thread.currentThread().isInterrupted();
                    });
        }
        return acumulador.construir();
    }

    public List<ResultadoComparacionEntidades360> compararRegistros(List<ResultadoEntidad360> entidades,
                                                                    ResultadoRedSocialMultisalto360 red,
                                                                    int ventanaTemporalMinutos,
                                                                    boolean radioEnKilometros,
                                                                    int aperturaPorDefecto,
                                                                    Iterable<RegistroAnaliticoUnificado> registros) {
        // This path always uses the full configuration and neither classifies nor filters records
        // through aceptaRegistro.
        Acumulador acumulador = preparar(entidades, red, ventanaTemporalMinutos, radioEnKilometros,
                aperturaPorDefecto);
        if (acumulador == null) {
            return Collections.<ResultadoComparacionEntidades360>emptyList();
        }
        List<RegistroAnaliticoUnificado> copia = new ArrayList<RegistroAnaliticoUnificado>();
        if (registros != null) {
            for (RegistroAnaliticoUnificado registro : registros) {
                // Records without a moment are dropped because they cannot be placed in the
                // time-ordered stream.
                if (registro != null && registro.getMomentoTemporal() != null) {
                    copia.add(registro);
                }
            }
        }
        // Sorting by moment, then by getOrden, provides the non-decreasing order that the window
        // expiry needs.
        copia.sort(Comparator.comparing(RegistroAnaliticoUnificado::getMomentoTemporal)
                .thenComparingLong(RegistroAnaliticoUnificado::getOrden));
        for (RegistroAnaliticoUnificado registro : copia) {
            acumulador.incorporar(registro);
        }
        return acumulador.construir();
    }

    private enum TipoTecnico { IMEI, IMSI, IP }

    /**
     * Collects the positive subscriber ids of all entities, without duplicates and in first-seen
     * order; null entities and null or non-positive ids are skipped.
     */
    private Collection<Long> idsAbonados(List<ResultadoEntidad360> entidades) {
        LinkedHashSet<Long> salida = new LinkedHashSet<>();
        if (entidades == null) return salida;
        for (ResultadoEntidad360 entidad : entidades) {
            if (entidad == null) continue;
            for (Long id : entidad.getIdsAbonados()) {
                if (id != null && id > 0L) salida.add(id);
            }
        }
        return salida;
    }

    /**
     * Trimmed, non-empty number keys of all entities, without duplicates.
     */
    private Collection<String> clavesNumero(List<ResultadoEntidad360> entidades) {
        LinkedHashSet<String> salida = new LinkedHashSet<>();
        if (entidades == null) return salida;
        for (ResultadoEntidad360 entidad : entidades) {
            if (entidad == null) continue;
            for (String clave : entidad.getClavesNumero()) {
                String valor = limpiar(clave);
                if (!valor.isEmpty()) salida.add(valor);
            }
        }
        return salida;
    }

    /**
     * Collects the trimmed, non-empty IMEI, IMSI or IP values of all entities without duplicates;
     * case is left unchanged here.
     */
    private Collection<String> valoresTecnicos(List<ResultadoEntidad360> entidades, TipoTecnico tipo) {
        LinkedHashSet<String> salida = new LinkedHashSet<>();
        if (entidades == null || tipo == null) return salida;
        for (ResultadoEntidad360 entidad : entidades) {
            if (entidad == null) continue;
            Collection<String> origen;
            switch (tipo) {
                case IMEI:
                    origen = entidad.getImei();
                    break;
                case IMSI:
                    origen = entidad.getImsi();
                    break;
                // The default branch covers IP, the only remaining constant.
                default:
                    origen = entidad.getIp();
                    break;
            }
            for (String valor : origen) {
                String depurado = limpiar(valor);
                if (!depurado.isEmpty()) salida.add(depurado);
            }
        }
        return salida;
    }

    private Acumulador preparar(List<ResultadoEntidad360> entidades,
                                ResultadoRedSocialMultisalto360 red,
                                int ventanaTemporalMinutos,
                                boolean radioEnKilometros,
                                int aperturaPorDefecto) {
        return preparar(entidades, red, ventanaTemporalMinutos, radioEnKilometros,
                aperturaPorDefecto, ConfiguracionAnalisisDirigido360.completa());
    }

    private Acumulador preparar(List<ResultadoEntidad360> entidades,
                                ResultadoRedSocialMultisalto360 red,
                                int ventanaTemporalMinutos,
                                boolean radioEnKilometros,
                                int aperturaPorDefecto,
                                ConfiguracionAnalisisDirigido360 configuracion) {
        // A pair needs at least two entities.
        if (entidades == null || entidades.size() < 2) return null;
        // The window is clamped to 1–1440 minutes and then turned into seconds; for example, 0
        // gives 60 seconds and 2000 gives 86400 seconds.
        int ventana = Math.max(1, Math.min(1440, ventanaTemporalMinutos));
        // The default sector aperture is clamped to 10–360 degrees, so 5 becomes 10.
        int apertura = Math.max(10, Math.min(360, aperturaPorDefecto));
        return new Acumulador(entidades, red, ventana * 60L, radioEnKilometros, apertura, configuracion);
    }

    // ---------------------------------------------------------------------
    // Acumulador incremental
    // ---------------------------------------------------------------------

    private final class Acumulador {
        private final List<ResultadoEntidad360> entidades;
        /**
         * Maps an upper-cased key to the indices of the entities that carry it; the other four
         * maps do the same for subscriber id, IMEI, IMSI and IP.
         */
        private final Map<String, List<Integer>> porNumero = new HashMap<>();
        private final Map<Long, List<Integer>> porAbonado = new HashMap<>();
        private final Map<String, List<Integer>> porImei = new HashMap<>();
        private final Map<String, List<Integer>> porImsi = new HashMap<>();
        private final Map<String, List<Integer>> porIp = new HashMap<>();
        /**
         * Pair accumulators keyed by clavePar(i, j) with i < j, kept in creation order.
         */
        private final Map<Long, AcPar> pares = new LinkedHashMap<>();
        /**
         * One sliding time window per entity, at the same index as in entidades.
         */
        private final EstadoVentana[] estados;
        private final long ventanaSegundos;
        private final boolean radioEnKilometros;
        private final int aperturaPorDefecto;
        private final ConfiguracionAnalisisDirigido360 configuracion;
        /**
         * Spatial matches gathered over the whole stream, independent of the time window.
         */
        private final IndiceEspacialHistorico espacialHistorico = new IndiceEspacialHistorico();

        private Acumulador(List<ResultadoEntidad360> entidades,
                           ResultadoRedSocialMultisalto360 red,
                           long ventanaSegundos,
                           boolean radioEnKilometros,
                           int aperturaPorDefecto,
                           ConfiguracionAnalisisDirigido360 configuracion) {
            // Works on its own list, so later changes to the caller's list do not shift the
            // indices.
            this.entidades = new ArrayList<ResultadoEntidad360>(entidades);
            this.ventanaSegundos = ventanaSegundos;
            this.radioEnKilometros = radioEnKilometros;
            this.aperturaPorDefecto = aperturaPorDefecto;
            this.configuracion = configuracion == null ? ConfiguracionAnalisisDirigido360.completa() : configuracion.copia();
            this.estados = new EstadoVentana[entidades.size()];
            for (int i = 0; i < estados.length; i++) estados[i] = new EstadoVentana();
            // Indexing and pair creation must come before the family steps below, which iterate
            // over pares.
            indexarEntidades();
            crearPares();
            if (this.configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA)) {
                incorporarIdentidadTecnica();
            }
            if (this.configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES)
                    || this.configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL)) {
                incorporarRed(red);
            }
            if (this.configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD)) {
                incorporarMovilidad();
            }
        }

        private boolean requiereRecorridoRegistros() {
            return configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
        }

        /**
         * Number keys are stored only upper-cased and trimmed, while lookups in resolverActividad
         * pass through the normalizer first, so a key matches only if it is already in that
         * normalized form.
         */
        private void indexarEntidades() {
            for (int i = 0; i < entidades.size(); i++) {
                ResultadoEntidad360 entidad = entidades.get(i);
                for (String clave : entidad.getClavesNumero()) {
                    indexar(porNumero, mayus(clave), i);
                }
                for (Long id : entidad.getIdsAbonados()) {
                    if (id != null && id > 0L) indexar(porAbonado, id, i);
                }
                for (String valor : entidad.getImei()) indexar(porImei, mayus(valor), i);
                for (String valor : entidad.getImsi()) indexar(porImsi, mayus(valor), i);
                for (String valor : entidad.getIp()) indexar(porIp, mayus(valor), i);
            }
        }

        private <K> void indexar(Map<K, List<Integer>> indice, K clave, int i) {
            // Null and empty keys are never stored, so a lookup with "" always returns null.
            if (clave == null || clave instanceof String && ((String) clave).isEmpty()) return;
            List<Integer> lista = indice.computeIfAbsent(clave, k -> new ArrayList<Integer>());
            // Prevents the same entity index from appearing twice when an entity lists one value
            // more than once.
            if (!lista.contains(i)) lista.add(i);
        }

        /**
         * Creates n(n-1)/2 pairs with i < j; for example, 4 entities give 6 pairs in the order
         * (0,1), (0,2), (0,3), (1,2), (1,3), (2,3).
         */
        private void crearPares() {
            for (int i = 0; i < entidades.size(); i++) {
                for (int j = i + 1; j < entidades.size(); j++) {
                    AcPar par = new AcPar(i, j, entidades.get(i), entidades.get(j));
                    pares.put(clavePar(i, j), par);
                }
            }
        }

        /**
         * For every pair, records the IMEI, IMSI and IP values both entities share, compared
         * without regard to case.
         */
        private void incorporarIdentidadTecnica() {
            for (AcPar par : pares.values()) {
                interseccion(entidades.get(par.i).getImei(), entidades.get(par.j).getImei(), par.imei);
                interseccion(entidades.get(par.i).getImsi(), entidades.get(par.j).getImsi(), par.imsi);
                interseccion(entidades.get(par.i).getIp(), entidades.get(par.j).getIp(), par.ip);
            }
        }

        // ----------------------- Red multisalto -----------------------

        private void incorporarRed(ResultadoRedSocialMultisalto360 red) {
            // Without edges the network step is skipped, so saltos stays -1 and camino stays
            // empty.
            if (red == null || red.getAristas().isEmpty()) return;
            // Undirected adjacency between upper-cased keys, used for the breadth-first path
            // search.
            Map<String, Set<String>> ady = new HashMap<>();
            Map<String, String> visibles = new HashMap<>();
            for (NodoRedAnaliticaUnificada nodo : red.getNodos()) {
                // Node labels are set first; edge entity names only fill keys that have no node
                // entry yet.
                visibles.put(mayus(nodo.getClave()), limpiar(nodo.getEtiqueta()));
            }
            for (ResultadoAristaRedSocial360 arista : red.getAristas()) {
                String ka = mayus(arista.getClaveA());
                String kb = mayus(arista.getClaveB());
                if (ka.isEmpty() || kb.isEmpty()) continue;
                ady.computeIfAbsent(ka, x -> new LinkedHashSet<String>()).add(kb);
                ady.computeIfAbsent(kb, x -> new LinkedHashSet<String>()).add(ka);
                visibles.putIfAbsent(ka, limpiar(arista.getEntidadA()));
                visibles.putIfAbsent(kb, limpiar(arista.getEntidadB()));
            }
            for (AcPar par : pares.values()) {
                Set<String> aKeys = clavesRed(entidades.get(par.i));
                Set<String> bKeys = clavesRed(entidades.get(par.j));
                for (ResultadoAristaRedSocial360 arista : red.getAristas()) {
                    String ka = mayus(arista.getClaveA());
                    String kb = mayus(arista.getClaveB());
                    // An edge counts for the pair when it joins one of A's keys to one of B's
                    // keys, in either direction.
                    boolean cruza = aKeys.contains(ka) && bKeys.contains(kb)
                            || aKeys.contains(kb) && bKeys.contains(ka);
                    if (!cruza) continue;
                    // Edge totals and evidence are summed over every crossing edge.
                    par.directas += arista.getRegistros();
                    par.directasGeneral += arista.getGeneral();
                    par.directasOtras += arista.getOtrasFuentes();
                    for (ReferenciaRegistroAnalitico ref : arista.getEvidencias()) par.evidencia(ref);
                }
                Camino camino = caminoMinimo(aKeys, bKeys, ady);
                if (camino != null) {
                    // Hops are path nodes minus one; [A, X, B] gives 2, and a key shared by both
                    // entities gives a one-node path and 0 hops.
                    par.saltos = Math.max(0, camino.nodos.size() - 1);
                    List<String> visiblesCamino = new ArrayList<>();
                    for (String clave : camino.nodos) {
                        // Each step shows its visible label, or the raw key when the label is
                        // empty.
                        String visible = limpiar(visibles.get(clave));
                        visiblesCamino.add(visible.isEmpty() ? clave : visible);
                    }
                    par.camino = String.join(" → ", visiblesCamino);
                }
            }
        }

        private Set<String> clavesRed(ResultadoEntidad360 entidad) {
            LinkedHashSet<String> resultado = new LinkedHashSet<>();
            for (String clave : entidad.getClavesNumero()) {
                String n = mayus(clave);
                if (!n.isEmpty()) resultado.add(n);
            }
            return resultado;
        }

        /**
         * Multi-source breadth-first search from all origin keys at once, so the first destination
         * reached lies at the minimum number of edges from some origin.
         */
        private Camino caminoMinimo(Set<String> origenes, Set<String> destinos, Map<String, Set<String>> ady) {
            if (origenes.isEmpty() || destinos.isEmpty()) return null;
            // If the two key sets overlap, the path is that single shared key.
            for (String o : origenes) {
                if (destinos.contains(o)) return new Camino(Collections.singletonList(o));
            }
            ArrayDeque<String> cola = new ArrayDeque<>();
            Map<String, String> anterior = new HashMap<>();
            Set<String> vistos = new HashSet<>();
            for (String o : origenes) {
                cola.addLast(o);
                // Origins are marked as seen and have no predecessor, so the reconstruction below
                // stops at the origin where the path began.
                vistos.add(o);
            }
            String fin = null;
            while (!cola.isEmpty() && fin == null) {
                String actual = cola.removeFirst();
                for (String sig : ady.getOrDefault(actual, Collections.<String>emptySet())) {
                    if (!vistos.add(sig)) continue;
                    anterior.put(sig, actual);
                    // Stops at the first destination found; later ones cannot be closer.
                    if (destinos.contains(sig)) { fin = sig; break; }
                    cola.addLast(sig);
                }
            }
            if (fin == null) return null;
            ArrayList<String> camino = new ArrayList<>();
            String x = fin;
            while (x != null) {
                camino.add(x);
                String ant = anterior.get(x);
                if (ant == null) break;
                x = ant;
            }
            Collections.reverse(camino);
            return new Camino(camino);
        }

        // ----------------------- Movilidad -----------------------

        private void incorporarMovilidad() {
            // Compares every trip of A with every trip of B; each matching combination counts
            // once, so two trips of A that both match one trip of B add 2.
            for (AcPar par : pares.values()) {
                List<ResultadoViajeEntidad360> a = entidades.get(par.i).getViajes();
                List<ResultadoViajeEntidad360> b = entidades.get(par.j).getViajes();
                for (ResultadoViajeEntidad360 va : a) {
                    for (ResultadoViajeEntidad360 vb : b) {
                        if (mismoLugar(va.getDesde(), vb.getDesde())
                                && mismoLugar(va.getHacia(), vb.getHacia())
                                && tiemposCompatibles(va.getInicio(), vb.getInicio())
                                && tiemposCompatibles(va.getFin(), vb.getFin())) {
                            par.trayectorias++;
                            for (ReferenciaRegistroAnalitico ref : va.getEvidencias()) par.evidencia(ref);
                            for (ReferenciaRegistroAnalitico ref : vb.getEvidencias()) par.evidencia(ref);
                        }
                    }
                }
            }
        }

        /**
         * Null times never match; for example, 08:00 and 13:30 differ by 19800 seconds and match,
         * while 08:00 and 14:01 differ by 21660 seconds and do not.
         */
        private boolean tiemposCompatibles(LocalDateTime a, LocalDateTime b) {
            if (a == null || b == null) return false;
            return Math.abs(Duration.between(a, b).getSeconds()) <= VENTANA_MOVILIDAD_SEGUNDOS;
        }

        /**
         * Compares two place texts after trimming, upper-casing and collapsing whitespace; an
         * empty place never matches.
         */
        private boolean mismoLugar(String desde, String hacia) {
            String a = normalizarTexto(desde);
            String b = normalizarTexto(hacia);
            return !a.isEmpty() && a.equals(b);
        }

        // ----------------------- Streaming -----------------------

        private void incorporar(RegistroAnaliticoUnificado registro) {
            // Feeds one record into the windows and the historical index; callers must supply
            // records in non-decreasing time.
            if (registro == null) return;
            LocalDateTime momento = registro.getMomentoTemporal();
            if (momento == null) return;
            boolean usaTemporal = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES);
            boolean usaEspacial = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES);
            boolean usaEspaciotemporal = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
            if (!usaTemporal && !usaEspacial && !usaEspaciotemporal) return;
            // Converting at a fixed UTC offset gives every record the same scale, so differences
            // between records are in true seconds.
            long epoch = momento.toEpochSecond(ZoneOffset.UTC);
            // Expiring before comparing keeps only observations at or after now minus the window
            // in every entity's window.
            if (usaTemporal || usaEspaciotemporal) expirar(epoch);

            // Activity covers every role a record links to an entity (either number, subscribers,
            // IMEI, IMSI, IP); spatial covers only the entities whose location the record
            // describes.
            LinkedHashSet<Integer> actividad = usaTemporal || usaEspaciotemporal ? resolverActividad(registro) : new LinkedHashSet<>();
            LinkedHashSet<Integer> espacial = usaEspacial || usaEspaciotemporal ? resolverEspacial(registro) : new LinkedHashSet<>();
            if (actividad.isEmpty() && espacial.isEmpty()) return;
            // The descriptor is built only when some entity is located by the record, and it is
            // null when the record has neither a cell nor full coordinates.
            Descriptor actual = espacial.isEmpty()
                    ? null
                    : construirDescriptor(registro, radioEnKilometros, aperturaPorDefecto);
            ReferenciaRegistroAnalitico ref = ReferenciaRegistroAnalitico.desde(registro);

            // The historical index is fed only by the spatial family, not by the spatiotemporal
            // one.
            if (usaEspacial && actual != null) {
                for (Integer i : espacial) espacialHistorico.incorporar(i, actual, ref);
            }
            if (usaTemporal || usaEspaciotemporal) {
                // All entities are compared before any of them is added, so two entities named in
                // the same record never match through that record itself.
                for (Integer i : actividad) {
                    Descriptor d = usaEspaciotemporal && espacial.contains(i) ? actual : null;
                    compararContraVentanas(i, epoch, d, ref, usaTemporal, usaEspaciotemporal);
                }
                for (Integer i : actividad) {
                    Descriptor d = usaEspaciotemporal && espacial.contains(i) ? actual : null;
                    // An observation carries a location only when this entity is located by the
                    // record and the spatiotemporal family is active.
                    estados[i].agregar(new Obs(epoch, d, ref));
                }
            }
        }

        private void expirar(long ahora) {
            // For example, with a 60-minute window and now = 10000, the limit is 6400; an
            // observation at 6400 stays and one at 6399 is dropped.
            long limite = ahora - ventanaSegundos;
            for (EstadoVentana estado : estados) estado.expirar(limite);
        }

        private void compararContraVentanas(int i, long ahora, Descriptor actual,
                                            ReferenciaRegistroAnalitico refActual,
                                            boolean temporal,
                                            boolean espacioTemporal) {
            // Compares entity i's new record against every other entity's live observations in
            // O(1) per entity, using running totals instead of walking each queue.
            for (int j = 0; j < estados.length; j++) {
                if (i == j || estados[j].total == 0L) continue;
                AcPar par = par(i, j);
                EstadoVentana otro = estados[j];
                long n = otro.total;
                // The sum of (now − epoch) over j's live observations; with observations at 100
                // and 160 and now = 200, this is 2·200 − 260 = 140 = 100 + 40.
                long sumaDif = n * ahora - otro.sumaEpoch;
                // The smallest gap comes from the newest observation and the largest from the
                // oldest; in the example above, min is 40 and max is 100.
                long min = Math.max(0L, ahora - otro.ultimoEpoch());
                long max = Math.max(0L, ahora - otro.primeroEpoch());
                if (temporal) {
                    // Every live observation of j counts as one temporal coincidence.
                    par.temporales += n;
                    par.sumaDiferencias += Math.max(0L, sumaDif);
                    // -1 means no minimum has been recorded yet.
                    par.minDiferencia = par.minDiferencia < 0L ? min : Math.min(par.minDiferencia, min);
                    par.maxDiferencia = Math.max(par.maxDiferencia, max);
                    par.evidencia(refActual);
                    par.evidencia(otro.ultimaReferencia());
                }
                if (espacioTemporal && actual != null) {
                    long misma = 0L;
                    // Counts j's live observations in exactly the same normalized cell.
                    if (!actual.celdaNorm.isEmpty()) {
                        ConteoTemporal celda = otro.porCelda.get(actual.celdaNorm);
                        if (celda != null) misma = celda.cantidad;
                    }
                    long superpuesta = 0L;
                    if (actual.sectorValido) {
                        // Tests each distinct live descriptor of j once and adds its observation
                        // count when the sectors intersect.
                        for (ConteoDescriptor candidato : otro.porDescriptor.values()) {
                            if (candidato.descriptor == null || !candidato.descriptor.sectorValido) continue;
                            // Same-cell descriptors are skipped because they are already counted
                            // in misma.
                            if (!actual.celdaNorm.isEmpty() && actual.celdaNorm.equals(candidato.descriptor.celdaNorm)) continue;
                            if (sectoresSuperpuestos(actual, candidato.descriptor)) superpuesta += candidato.cantidad;
                        }
                    }
                    if (misma > 0L || superpuesta > 0L) {
                        par.espacioTemporales += misma + superpuesta;
                        par.mismaCeldaTiempo += misma;
                        par.superposicionTiempo += superpuesta;
                        par.evidencia(refActual);
                        par.evidencia(otro.ultimaReferenciaEspacial());
                    }
                }
            }
        }

        private LinkedHashSet<Integer> resolverActividad(RegistroAnaliticoUnificado registro) {
            LinkedHashSet<Integer> salida = new LinkedHashSet<>();
            // Normalized origin and destination numbers are preferred, with the raw A and B
            // numbers as the fallback.
            agregar(salida, porNumero.get(normalizar(preferir(registro.getOrigenNormalizado(), registro.getNumeroA()))));
            agregar(salida, porNumero.get(normalizar(preferir(registro.getDestinoNormalizado(), registro.getNumeroB()))));
            for (Long id : registro.getIdsAbonadosRelacionados()) agregar(salida, porAbonado.get(id));
            agregar(salida, porImei.get(mayus(registro.getImei())));
            agregar(salida, porImsi.get(mayus(registro.getImsi())));
            agregar(salida, porIp.get(mayus(registro.getIp())));
            return salida;
        }

        private LinkedHashSet<Integer> resolverEspacial(RegistroAnaliticoUnificado registro) {
            LinkedHashSet<Integer> salida = new LinkedHashSet<>();
            // For other-source records only the origin number and the technical ids locate an
            // entity; for the rest, subscribers, the technical-identity number and the technical
            // ids do.
            if (registro.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                agregar(salida, porNumero.get(normalizar(preferir(registro.getOrigenNormalizado(), registro.getNumeroA()))));
                agregar(salida, porImei.get(mayus(registro.getImei())));
                agregar(salida, porImsi.get(mayus(registro.getImsi())));
                agregar(salida, porIp.get(mayus(registro.getIp())));
            } else {
                for (Long id : registro.getIdsAbonadosRelacionados()) agregar(salida, porAbonado.get(id));
                String identidad = normalizar(registro.getNumeroIdentidadTecnica());
                // An empty identity number is not looked up.
                if (!identidad.isEmpty()) agregar(salida, porNumero.get(identidad));
                agregar(salida, porImei.get(mayus(registro.getImei())));
                agregar(salida, porImsi.get(mayus(registro.getImsi())));
                agregar(salida, porIp.get(mayus(registro.getIp())));
            }
            return salida;
        }

        private void agregar(Set<Integer> destino, List<Integer> valores) {
            if (valores != null) destino.addAll(valores);
        }

        private List<ResultadoComparacionEntidades360> construir() {
            List<ResultadoComparacionEntidades360> salida = new ArrayList<>();
            for (AcPar par : pares.values()) salida.add(par.construir());
            // Ranks pairs by tieneSenal (true first), then by more direct relations, then by more
            // spatiotemporal coincidences, then by the visible pair name ignoring case; List.sort
            // is stable, so full ties keep creation order.
            salida.sort(Comparator.comparing(ResultadoComparacionEntidades360::tieneSenal).reversed()
                    .thenComparing(Comparator.comparingLong(ResultadoComparacionEntidades360::getRelacionesDirectas).reversed())
                    .thenComparing(Comparator.comparingLong(ResultadoComparacionEntidades360::getCoincidenciasEspacioTemporales).reversed())
                    .thenComparing(ResultadoComparacionEntidades360::getParVisible, String.CASE_INSENSITIVE_ORDER));
            return salida;
        }

        private AcPar par(int a, int b) {
            // Orders the indices so that (3,1) and (1,3) resolve to the same pair.
            return pares.get(ServicioComparadorEntidades360.this.clavePar(Math.min(a, b), Math.max(a, b)));
        }

        // --------------------- Índice histórico espacial ---------------------

        private final class IndiceEspacialHistorico {
            /**
             * For each normalized cell, the first sample seen per entity, in arrival order.
             */
            private final Map<String, Map<Integer, DescriptorMuestra>> porCelda = new HashMap<>();
            /**
             * Keyed by "entity|descriptor key"; each distinct sector of an entity is stored once.
             */
            private final Map<String, DescriptorDueno> descriptores = new LinkedHashMap<>();
            /**
             * Maps a tile "y:x" to the descriptor keys whose bounding box covers it.
             */
            private final Map<String, Set<String>> grid = new HashMap<>();
            /**
             * Descriptors too large for the grid; every new descriptor is tested against them.
             */
            private final Set<String> globales = new LinkedHashSet<>();
            private boolean truncado;

            private void incorporar(int entidad, Descriptor actual, ReferenciaRegistroAnalitico ref) {
                if (!actual.celdaNorm.isEmpty()) {
                    Map<Integer, DescriptorMuestra> duenos = porCelda.computeIfAbsent(actual.celdaNorm,
                            k -> new LinkedHashMap<Integer, DescriptorMuestra>());
                    // Each other entity already seen in this cell links to the current entity once
                    // per cell, because agregarCeldaHistorica returns false for a repeated cell.
                    for (Map.Entry<Integer, DescriptorMuestra> entrada : duenos.entrySet()) {
                        if (entrada.getKey() == entidad) continue;
                        AcPar par = par(entidad, entrada.getKey());
                        if (par.agregarCeldaHistorica(actual.celdaNorm)) {
                            par.evidencia(ref);
                            par.evidencia(entrada.getValue().ref);
                            par.contexto("Misma celda: " + actual.visibleLugar);
                        }
                    }
                    // Keeps the entity's first sample in the cell; later samples are not stored.
                    duenos.putIfAbsent(entidad, new DescriptorMuestra(actual, ref));
                }
                if (!actual.sectorValido) return;
                String descriptorEntidadKey = entidad + "|" + actual.clave;
                // A sector already recorded for this entity is neither tested again nor stored
                // again.
                if (descriptores.containsKey(descriptorEntidadKey)) return;
                // At the cap, the new sector is dropped and every pair is flagged as having
                // truncated spatial data.
                if (descriptores.size() >= MAX_DESCRIPTORES_ESPACIALES) {
                    truncado = true;
                    for (AcPar par : pares.values()) par.espaciosTruncados = true;
                    return;
                }

                // Candidates are the global descriptors plus those that share a tile with this
                // one.
                LinkedHashSet<String> candidatos = new LinkedHashSet<>(globales);
                List<String> tiles = tilesDescriptor(actual);
                if (tiles.size() > MAX_TILES_DESCRIPTOR) {
                    // Los descriptores de radio excepcionalmente grande se comparan contra todos y
                    // se conservan en una lista global; el límite de descriptores acota el costo.
                    candidatos.addAll(descriptores.keySet());
                } else {
                    for (String tile : tiles) {
                        Set<String> lista = grid.get(tile);
                        if (lista != null) candidatos.addAll(lista);
                    }
                }
                for (String clave : candidatos) {
                    DescriptorDueno otro = descriptores.get(clave);
                    if (otro == null || otro.entidad == entidad) continue;
                    // Same-cell pairs were already handled by the cell check above.
                    if (!actual.celdaNorm.isEmpty() && actual.celdaNorm.equals(otro.descriptor.celdaNorm)) continue;
                    if (sectoresSuperpuestos(actual, otro.descriptor)) {
                        AcPar par = par(entidad, otro.entidad);
                        String contexto = contextoCobertura(actual, otro.descriptor);
                        // contextoCobertura orders the two labels, so each place pair is counted
                        // once per pair whichever entity arrived first.
                        if (par.agregarCoberturaHistorica(contexto)) {
                            par.evidencia(ref);
                            par.evidencia(otro.ref);
                            par.contexto("Coberturas superpuestas: " + contexto);
                        }
                    }
                }

                // The descriptor is registered only after the comparison, so it is never tested
                // against itself.
                DescriptorDueno dueno = new DescriptorDueno(entidad, actual, ref);
                descriptores.put(descriptorEntidadKey, dueno);
                if (tiles.size() > MAX_TILES_DESCRIPTOR) {
                    globales.add(descriptorEntidadKey);
                } else {
                    for (String tile : tiles) {
                        grid.computeIfAbsent(tile, k -> new LinkedHashSet<String>()).add(descriptorEntidadKey);
                    }
                }
            }
        }
    }

    /**
     * Sliding window of one entity; the queue is in arrival order, and the counters always
     * describe exactly the observations still in the queue.
     */
    private static final class EstadoVentana {
        private final ArrayDeque<Obs> cola = new ArrayDeque<>();
        private final Map<String, ConteoTemporal> porCelda = new HashMap<>();
        private final Map<String, ConteoDescriptor> porDescriptor = new HashMap<>();
        private long total;
        private long sumaEpoch;

        private void agregar(Obs obs) {
            cola.addLast(obs);
            total++;
            sumaEpoch += obs.epoch;
            if (obs.descriptor != null) {
                if (!obs.descriptor.celdaNorm.isEmpty()) {
                    // Counts live observations per normalized cell for same-cell lookups.
                    porCelda.computeIfAbsent(obs.descriptor.celdaNorm, k -> new ConteoTemporal()).agregar(obs.epoch);
                }
                // Counts live observations per descriptor key and keeps one descriptor for the
                // overlap tests.
                porDescriptor.computeIfAbsent(obs.descriptor.clave, k -> new ConteoDescriptor(obs.descriptor)).agregar(obs.epoch);
            }
        }

        private void expirar(long limite) {
            // Relies on time order: it stops at the first observation that is not older than the
            // limit.
            while (!cola.isEmpty() && cola.peekFirst().epoch < limite) {
                Obs obs = cola.removeFirst();
                total--;
                sumaEpoch -= obs.epoch;
                if (obs.descriptor != null) {
                    if (!obs.descriptor.celdaNorm.isEmpty()) {
                        decrementar(porCelda, obs.descriptor.celdaNorm, obs.epoch);
                    }
                    ConteoDescriptor item = porDescriptor.get(obs.descriptor.clave);
                    // Entries are removed when their count reaches zero, so the maps hold only
                    // live locations.
                    if (item != null && item.quitar(obs.epoch) <= 0L) {
                        porDescriptor.remove(obs.descriptor.clave);
                    }
                }
            }
        }

        private void decrementar(Map<String, ConteoTemporal> indice, String clave, long epoch) {
            ConteoTemporal item = indice.get(clave);
            if (item != null && item.quitar(epoch) <= 0L) indice.remove(clave);
        }

        /**
         * Returns 0 for an empty queue; compararContraVentanas reads these values only when total
         * is above zero.
         */
        private long primeroEpoch() { return cola.isEmpty() ? 0L : cola.peekFirst().epoch; }
        private long ultimoEpoch() { return cola.isEmpty() ? 0L : cola.peekLast().epoch; }
        private ReferenciaRegistroAnalitico ultimaReferencia() {
            return cola.isEmpty() ? null : cola.peekLast().ref;
        }
        /**
         * Walks from the newest observation to find the latest one that carries a location.
         */
        private ReferenciaRegistroAnalitico ultimaReferenciaEspacial() {
            Iterator<Obs> it = cola.descendingIterator();
            while (it.hasNext()) {
                Obs obs = it.next();
                if (obs.descriptor != null) return obs.ref;
            }
            return null;
        }
    }

    private static class ConteoTemporal {
        long cantidad;
        long suma;
        void agregar(long epoch) { cantidad++; suma += epoch; }
        /**
         * Returns the remaining count so the caller can remove the entry at zero.
         */
        long quitar(long epoch) { cantidad--; suma -= epoch; return cantidad; }
    }

    private static final class ConteoDescriptor extends ConteoTemporal {
        private final Descriptor descriptor;
        private ConteoDescriptor(Descriptor descriptor) { this.descriptor = descriptor; }
    }

    /**
     * One record seen for an entity: its time in UTC epoch seconds, its location or null, and its
     * evidence reference.
     */
    private static final class Obs {
        private final long epoch;
        private final Descriptor descriptor;
        private final ReferenciaRegistroAnalitico ref;
        private Obs(long epoch, Descriptor descriptor, ReferenciaRegistroAnalitico ref) {
            this.epoch = epoch;
            this.descriptor = descriptor;
            this.ref = ref;
        }
    }

    /**
     * Keys ordered from the origin entity to the destination entity.
     */
    private static final class Camino {
        private final List<String> nodos;
        private Camino(List<String> nodos) { this.nodos = nodos; }
    }

    /**
     * First sample of an entity in a cell; its reference is used as evidence when another entity
     * later appears in the same cell.
     */
    private static final class DescriptorMuestra {
        private final Descriptor d;
        private final ReferenciaRegistroAnalitico ref;
        private DescriptorMuestra(Descriptor d, ReferenciaRegistroAnalitico ref) { this.d = d; this.ref = ref; }
    }

    /**
     * A stored sector together with the entity that produced it and the record that produced it.
     */
    private static final class DescriptorDueno {
        private final int entidad;
        private final Descriptor descriptor;
        private final ReferenciaRegistroAnalitico ref;
        private DescriptorDueno(int entidad, Descriptor descriptor, ReferenciaRegistroAnalitico ref) {
            this.entidad = entidad;
            this.descriptor = descriptor;
            this.ref = ref;
        }
    }

    private static final class Descriptor {
        /**
         * Identifies a location by cell or coordinates plus formatted radius, azimuth and
         * aperture; it is the key used for deduplication in the windows and the index.
         */
        private String clave = "";
        private String celdaNorm = "";
        private String visibleLugar = "";
        /**
         * Null when a value is missing or out of range; radioKm is in kilometres.
         */
        private Double lat, lon, radioKm, azimut;
        private double apertura;
        /**
         * True only when latitude, longitude, radius and azimuth are all present, which is the
         * precondition for any geometric test.
         */
        private boolean sectorValido;
    }

    private final class AcPar {
        private final int i, j;
        private final ResultadoEntidad360 a, b;
        private long directas;
        private long directasGeneral;
        private long directasOtras;
        /**
         * -1 means no path was found or the network was not evaluated.
         */
        private int saltos = -1;
        private String camino = "";
        private long temporales;
        private long espacioTemporales;
        private long mismaCeldaTiempo;
        private long superposicionTiempo;
        private long sumaDiferencias;
        /**
         * -1 in both the minimum and maximum means no temporal coincidence has been recorded yet.
         */
        private long minDiferencia = -1L;
        private long maxDiferencia = -1L;
        private final LinkedHashSet<String> celdasHistoricas = new LinkedHashSet<>();
        private final LinkedHashSet<String> coberturasHistoricas = new LinkedHashSet<>();
        private final LinkedHashSet<String> imei = new LinkedHashSet<>();
        private final LinkedHashSet<String> imsi = new LinkedHashSet<>();
        private final LinkedHashSet<String> ip = new LinkedHashSet<>();
        private final LinkedHashSet<String> contextos = new LinkedHashSet<>();
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();
        private long trayectorias;
        private boolean espaciosTruncados;

        private AcPar(int i, int j, ResultadoEntidad360 a, ResultadoEntidad360 b) {
            this.i = i; this.j = j; this.a = a; this.b = b;
        }

        private void evidencia(ReferenciaRegistroAnalitico ref) {
            // Null references are ignored, and so is everything once the cap is reached.
            if (ref == null || evidencias.size() >= MAX_EVIDENCIAS) return;
            String clave = limpiar(ref.getClaveTrazabilidad());
            for (ReferenciaRegistroAnalitico existente : evidencias) {
                // Duplicates are detected by trimmed traceability key; a reference with an empty
                // key is always added.
                if (!clave.isEmpty() && clave.equals(existente.getClaveTrazabilidad())) return;
            }
            evidencias.add(ref);
        }

        private boolean agregarCeldaHistorica(String clave) { return celdasHistoricas.add(clave); }
        private boolean agregarCoberturaHistorica(String clave) { return coberturasHistoricas.add(clave); }

        private void contexto(String texto) {
            if (contextos.size() < MAX_CONTEXTOS_DETALLE) contextos.add(texto);
        }

        private ResultadoComparacionEntidades360 construir() {
            ResultadoComparacionEntidades360 resultado = new ResultadoComparacionEntidades360();
            resultado.setEntidadA(a.getEntidadVisible());
            resultado.setEntidadB(b.getEntidadVisible());
            resultado.setConsultaA(a.getConsultaOriginal());
            resultado.setConsultaB(b.getConsultaOriginal());
            resultado.setRelacionesDirectas(directas);
            resultado.setRelacionesDirectasGeneral(directasGeneral);
            resultado.setRelacionesDirectasOtras(directasOtras);
            resultado.setSaltosRelacion(saltos);
            resultado.setCaminoRelacion(camino);
            resultado.setCoincidenciasTemporales(temporales);
            resultado.setCoincidenciasEspacioTemporales(espacioTemporales);
            resultado.setCoincidenciasMismaCelda(mismaCeldaTiempo);
            resultado.setCoincidenciasCoberturaSuperpuesta(superposicionTiempo);
            resultado.setDiferenciaTemporalMinimaSegundos(minDiferencia);
            resultado.setDiferenciaTemporalMaximaSegundos(maxDiferencia);
            // The mean gap per counted observation; for example, 140 seconds over 2 coincidences
            // gives 70.0, and zero coincidences give 0.
            resultado.setDiferenciaTemporalMediaSegundos(temporales <= 0L ? 0d : (double) sumaDiferencias / temporales);
            resultado.setContextosEspacialesMismaCelda(celdasHistoricas.size());
            resultado.setContextosEspacialesCoberturaSuperpuesta(coberturasHistoricas.size());
            resultado.setEspaciosTruncados(espaciosTruncados);
            resultado.setTrayectoriasCompatibles(trayectorias);
            for (String item : imei) resultado.agregarImeiCompartido(item);
            for (String item : imsi) resultado.agregarImsiCompartido(item);
            for (String item : ip) resultado.agregarIpCompartida(item);
            for (String item : contextos) resultado.agregarContextoEspacial(item);
            for (ReferenciaRegistroAnalitico ref : evidencias) resultado.agregarEvidencia(ref);
            return resultado;
        }
    }

    // ---------------------------------------------------------------------
    // Descriptores espaciales
    // ---------------------------------------------------------------------

    private Descriptor construirDescriptor(RegistroAnaliticoUnificado r,
                                           boolean radioEnKilometros,
                                           int aperturaPorDefecto) {
        // A record with no cell and no complete coordinates yields no descriptor.
        String celda = limpiar(r.getCelda());
        Double lat = parse(r.getLatitud(), -90d, 90d);
        Double lon = parse(r.getLongitud(), -180d, 180d);
        if (celda.isEmpty() && (lat == null || lon == null)) return null;
        double radio = parsePositivo(r.getRadioCobertura());
        // The radius is read as metres unless radioEnKilometros is set; for example, 1500 becomes
        // 1.5 km.
        if (Double.isFinite(radio) && !radioEnKilometros) radio = radio / 1000d;
        Double azimut = parse(r.getAzimut(), 0d, 360d);
        double apertura = parsePositivo(r.getAperturaHorizontal());
        // A missing aperture, or one outside 10–360, uses the already clamped default.
        if (!Double.isFinite(apertura) || apertura < 10d || apertura > 360d) apertura = aperturaPorDefecto;

        Descriptor d = new Descriptor();
        d.celdaNorm = normalizarTexto(celda);
        d.lat = lat; d.lon = lon;
        // A missing or invalid radius leaves radioKm null, which makes the sector invalid.
        d.radioKm = Double.isFinite(radio) && radio > 0d ? radio : null;
        d.azimut = azimut;
        d.apertura = apertura;
        d.sectorValido = lat != null && lon != null && d.radioKm != null && azimut != null;
        String coordenadas = lat == null ? "" : String.format(Locale.ROOT, "%.5f,%.5f", lat, lon);
        // The cell identifies the place when present; otherwise the coordinates at five decimals
        // do.
        String base = !d.celdaNorm.isEmpty() ? d.celdaNorm : coordenadas;
        d.visibleLugar = !celda.isEmpty() ? celda : base;
        String localidad = limpiar(r.getLocalidad());
        String provincia = limpiar(r.getProvincia());
        if (!localidad.isEmpty()) d.visibleLugar += (d.visibleLugar.isEmpty() ? "" : " · ") + localidad;
        // The province is appended only when it differs from the locality, ignoring case.
        if (!provincia.isEmpty() && !provincia.equalsIgnoreCase(localidad)) {
            d.visibleLugar += (d.visibleLugar.isEmpty() ? "" : " · ") + provincia;
        }
        // For example, cell C1 at 40, −3 with 1.5 km, azimuth 90 and aperture 65 gives
        // "C1|40.000000|-3.000000|1.500000|90.000000|65.0".
        d.clave = base + "|" + valor(lat) + "|" + valor(lon) + "|" + valor(d.radioKm)
                + "|" + valor(azimut) + "|" + String.format(Locale.ROOT, "%.1f", apertura);
        return d;
    }

    private boolean sectoresSuperpuestos(Descriptor a, Descriptor b) {
        if (a == null || b == null || !a.sectorValido || !b.sectorValido) return false;
        Double distanciaCentros = distanciaKm(a.lat, a.lon, b.lat, b.lon);
        // Quick reject: if the centres are farther apart than the sum of the radii, the sectors
        // cannot meet.
        if (distanciaCentros == null || distanciaCentros > a.radioKm + b.radioKm) return false;
        // Both sectors are projected around their common midpoint so that they share one local
        // plane in metres.
        double lat0 = (a.lat + b.lat) / 2d;
        double lon0 = (a.lon + b.lon) / 2d;
        Area areaA = new Area(construirSector(a, lat0, lon0));
        Area areaB = new Area(construirSector(b, lat0, lon0));
        areaA.intersect(areaB);
        // A non-empty Area intersection means the shapes share positive area.
        return !areaA.isEmpty();
    }

    /**
     * Builds the sector as a polygon: the centre, then points along the arc from azimuth −
     * aperture/2 to azimuth + aperture/2, then back to the centre.
     */
    private Path2D.Double construirSector(Descriptor descriptor, double lat0, double lon0) {
        Path2D.Double sector = new Path2D.Double();
        Punto centro = proyectar(descriptor.lat, descriptor.lon, lat0, lon0);
        sector.moveTo(centro.x, centro.y);
        double inicio = descriptor.azimut - descriptor.apertura / 2d;
        // Takes at least 8 steps and about one step per 3 degrees; 65° gives 22 steps, 10° gives
        // 8, and 360° gives 120.
        int pasos = Math.max(8, (int) Math.ceil(descriptor.apertura / 3d));
        for (int i = 0; i <= pasos; i++) {
            double rumbo = inicio + descriptor.apertura * i / pasos;
            Coord coord = destino(descriptor.lat, descriptor.lon, rumbo, descriptor.radioKm * 1000d);
            Punto p = proyectar(coord.lat, coord.lon, lat0, lon0);
            sector.lineTo(p.x, p.y);
        }
        sector.closePath();
        return sector;
    }

    /**
     * Great-circle destination on a sphere from a start point, bearing and distance.
     */
    private Coord destino(double latDeg, double lonDeg, double rumboDeg, double metros) {
        double lat1 = Math.toRadians(latDeg);
        double lon1 = Math.toRadians(lonDeg);
        double rumbo = Math.toRadians(normalizar360(rumboDeg));
        double angular = metros / RADIO_TIERRA_METROS;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular)
                + Math.cos(lat1) * Math.sin(angular) * Math.cos(rumbo));
        double lon2 = lon1 + Math.atan2(Math.sin(rumbo) * Math.sin(angular) * Math.cos(lat1),
                Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
        return new Coord(Math.toDegrees(lat2),
                (Math.toDegrees(lon2) + 540d) % 360d - 180d);
    }

    /**
     * Equirectangular projection to metres east (x) and north (y) of the reference point, with the
     * east axis scaled by the cosine of the reference latitude.
     */
    private Punto proyectar(double lat, double lon, double lat0, double lon0) {
        return new Punto(
                Math.toRadians(lon - lon0) * RADIO_TIERRA_METROS * Math.cos(Math.toRadians(lat0)),
                Math.toRadians(lat - lat0) * RADIO_TIERRA_METROS);
    }

    private List<String> tilesDescriptor(Descriptor descriptor) {
        if (descriptor == null || !descriptor.sectorValido) return Collections.emptyList();
        // Converts the radius to a latitude span at 111 km per degree; the longitude span is
        // widened by the cosine of the latitude.
        double grados = descriptor.radioKm / 111d;
        // The cosine is floored at 0.10 so that the longitude span stays bounded near the poles.
        double coseno = Math.max(0.10d, Math.abs(Math.cos(Math.toRadians(descriptor.lat))));
        double gradosLon = descriptor.radioKm / (111d * coseno);
        // Bounding box of the sector's circle in tile indices; for example, 40.0, −3.0 with 5 km
        // gives rows 399–400 and columns −31 to −30, which is 4 tiles.
        int minY = (int) Math.floor((descriptor.lat - grados) / GRID_GRADOS);
        int maxY = (int) Math.floor((descriptor.lat + grados) / GRID_GRADOS);
        int minX = (int) Math.floor((descriptor.lon - gradosLon) / GRID_GRADOS);
        int maxX = (int) Math.floor((descriptor.lon + gradosLon) / GRID_GRADOS);
        long cantidad = (long) (maxY - minY + 1) * (maxX - minX + 1);
        // Oversized boxes return 401 placeholder entries; the caller reads only the size, which is
        // above 400, and sends the descriptor to the global list.
        if (cantidad > MAX_TILES_DESCRIPTOR + 1L) {
            ArrayList<String> excepcional = new ArrayList<String>();
            for (int i = 0; i < MAX_TILES_DESCRIPTOR + 1; i++) excepcional.add("#");
            return excepcional;
        }
        ArrayList<String> salida = new ArrayList<String>((int) cantidad);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) salida.add(y + ":" + x);
        }
        return salida;
    }

    /**
     * Orders the two labels ignoring case, so A ↔ B and B ↔ A yield the same text.
     */
    private String contextoCobertura(Descriptor a, Descriptor b) {
        String izquierda = a.visibleLugar;
        String derecha = b.visibleLugar;
        return izquierda.compareToIgnoreCase(derecha) <= 0
                ? izquierda + " ↔ " + derecha : derecha + " ↔ " + izquierda;
    }

    // ---------------------------------------------------------------------
    // Utilitarios
    // ---------------------------------------------------------------------

    private Double distanciaKm(Double lat1, Double lon1, Double lat2, Double lon2) {
        // Returns null when any coordinate is missing.
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) return null;
        double p1 = Math.toRadians(lat1); double p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1); double dl = Math.toRadians(lon2 - lon1);
        // Fórmula del haversine; 12742.0176 km es el diámetro medio terrestre.
        double h = Math.sin(dp / 2d) * Math.sin(dp / 2d)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2d) * Math.sin(dl / 2d);
        // The max(0, …) keeps rounding error from passing a negative value to sqrt.
        return 12742.0176d * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0d, 1d - h)));
    }

    /**
     * Java's % keeps the sign of the dividend, so −30 stays −30 and is then shifted to 330.
     */
    private double normalizar360(double grados) {
        double x = grados % 360d;
        return x < 0d ? x + 360d : x;
    }

    private Double parse(String valor, double min, double max) {
        // Accepts a decimal comma: "40,5" parses as 40.5; NaN, infinities and values outside [min,
        // max] give null.
        String depurado = limpiar(valor).replace(',', '.');
        if (depurado.isEmpty()) return null;
        try {
            double numero = Double.parseDouble(depurado);
            return Double.isFinite(numero) && numero >= min && numero <= max ? numero : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * NaN is the marker for a missing, unparsable, zero or negative value.
     */
    private double parsePositivo(String valor) {
        String depurado = limpiar(valor).replace(',', '.');
        if (depurado.isEmpty()) return Double.NaN;
        try {
            double numero = Double.parseDouble(depurado);
            return Double.isFinite(numero) && numero > 0d ? numero : Double.NaN;
        } catch (NumberFormatException ex) { return Double.NaN; }
    }

    private String valor(Double valor) {
        // Uses Locale.ROOT so the decimal separator is always a dot, which keeps descriptor keys
        // stable across default locales.
        return valor == null ? "" : String.format(Locale.ROOT, "%.6f", valor);
    }

    /**
     * Case-insensitive intersection that keeps B's trimmed spelling; at most 50 values are added,
     * and B values differing only in case are each kept.
     */
    private void interseccion(Collection<String> a, Collection<String> b, Set<String> destino) {
        if (a == null || b == null) return;
        Set<String> normalizadosA = new HashSet<String>();
        for (String valor : a) {
            String normalizado = mayus(valor);
            if (!normalizado.isEmpty()) normalizadosA.add(normalizado);
        }
        for (String original : b) {
            String normalizado = mayus(original);
            if (normalizadosA.contains(normalizado) && destino.size() < 50) {
                destino.add(limpiar(original));
            }
        }
    }

    /**
     * Packs i into the high 32 bits and j into the low 32 bits; for example, (1, 3) gives
     * 4294967299.
     */
    private long clavePar(int i, int j) {
        return (((long) i) << 32) | (j & 0xffff_ffffL);
    }

    /**
     * Number keys pass through the normalizer and are then upper-cased, so lookups match the
     * upper-cased index.
     */
    private String normalizar(String valor) { return mayus(normalizador.normalizar(valor)); }
    private static String preferir(String preferido, String alterno) {
        String valor = limpiar(preferido);
        return valor.isEmpty() ? limpiar(alterno) : valor;
    }
    private static String mayus(String valor) { return limpiar(valor).toUpperCase(Locale.ROOT); }
    /**
     * Collapses runs of whitespace; "celda   12" becomes "CELDA 12".
     */
    private static String normalizarTexto(String valor) { return mayus(valor).replaceAll("\\s+", " "); }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }

    /**
     * Latitude and longitude in degrees returned by destino.
     */
    private static final class Coord {
            private final double lat, lon;
            private Coord(double lat, double lon) { this.lat = lat; this.lon = lon; }
        }

        /**
         * Position in metres in the local plane returned by proyectar.
         */
        private static final class Punto {
            private final double x, y;
            private Punto(double x, double y) { this.x = x; this.y = y; }
        }

}
