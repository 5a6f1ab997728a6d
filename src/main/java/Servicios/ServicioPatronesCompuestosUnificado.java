/*
 * Combines relational links between identity pairs with spatial co-presence and
 * correlated-mobility results into ranked composite findings, and groups three or more identities
 * joined by mobility links into components. All three inputs are indexed by the same
 * order-independent pair key, so a pair reported as (A,B) in one source and (B,A) in another lands
 * on one finding. Each pair in the union of spatial and mobility keys becomes a finding when it
 * has shared transitions or enough recurring episodes. Mobility components found by breadth-first
 * search are added as further findings. Findings are then sorted and capped, while the output
 * counts keep the totals before capping.
 */
package Servicios;

import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoGrupoMovilidadUnificado;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoPatronCompuestoUnificado;
import Modelo.Analisis.ResultadoPatronesCompuestosUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.TipoPatronCompuestoUnificado;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Construye hallazgos compuestos explicables combinando resultados relacionales y espaciales. No produce datos nuevos:
 * resume la convergencia para que el usuario pueda auditarla.
 */
public final class ServicioPatronesCompuestosUnificado {

    /**
     * Cap on findings returned in the output list; the count of findings in the output still
     * reports the total before capping.
     */
    private static final int MAX_HALLAZGOS = 1_000;
    /**
     * Cap on mobility groups returned; the group count in the output keeps the full total, and
     * group findings inside the findings list are not limited by this value.
     */
    private static final int MAX_GRUPOS = 250;
    /**
     * Evidence cap passed to every agregarEvidencia call and used directly by AcEspacialPar when
     * collecting references.
     */
    private static final int MAX_EVIDENCIAS = 16;

    /**
     * Resolucion opcional de una relacion directa exacta entre dos pivotes.
     */
    @FunctionalInterface
    public interface ResolverRelacionDirecta {
        /**
         * Returns the exact direct relation for the two keys, or null; a non-null result replaces
         * the relation found in the relational index for that pair.
         */
        ResultadoRelacionDirectaUnificada resolver(String claveA, String claveB);
    }

    /**
     * Same as the five-argument form with no exact-relation resolver, so only relations indexed
     * from the relational result are used.
     */
    public ResultadoPatronesCompuestosUnificado construir(
            ResultadoRelacionalUnificado relacional,
            ResultadoEspacialMovilidadUnificado espacial,
            int recurrenciaMinima,
            int ventanaTemporalMinutos) {
        return construir(relacional, espacial, recurrenciaMinima, ventanaTemporalMinutos, null);
    }

    /**
     * Produces an empty result when there is no spatial input, because every candidate pair and
     * group comes from the spatial side; a null relational input only removes relation evidence.
     */
    public ResultadoPatronesCompuestosUnificado construir(
            ResultadoRelacionalUnificado relacional,
            ResultadoEspacialMovilidadUnificado espacial,
            int recurrenciaMinima,
            int ventanaTemporalMinutos,
            ResolverRelacionDirecta resolverRelacion) {
        ResultadoPatronesCompuestosUnificado salida = new ResultadoPatronesCompuestosUnificado();
        if (espacial == null) {
            return salida;
        }

        // Recurrence is forced to at least 2, so one co-presence episode alone never makes a
        // finding; for example recurrenciaMinima 0 or 1 both become 2.
        int recurrencia = Math.max(2, recurrenciaMinima);
        Map<String, ResultadoRelacionDirectaUnificada> relaciones = indexarRelaciones(relacional);
        Map<String, AcEspacialPar> paresEspaciales = agregarCoincidencias(espacial.getCoincidencias());
        Map<String, ResultadoMovilidadConjuntaUnificada> movimientos =
                indexarMovilidad(espacial.getMovilidadConjunta());
        List<ResultadoPatronCompuestoUnificado> hallazgos = new ArrayList<>();
        // Insertion order keeps spatial pairs first, then mobility-only pairs, which fixes the
        // order in which sequential ids are handed out.
        LinkedHashSet<String> pares = new LinkedHashSet<>();
        pares.addAll(paresEspaciales.keySet());
        pares.addAll(movimientos.keySet());

        int correlativo = 1;
        for (String par : pares) {
            AcEspacialPar espacialPar = paresEspaciales.get(par);
            ResultadoMovilidadConjuntaUnificada movimiento = movimientos.get(par);
            ResultadoRelacionDirectaUnificada relacion = relaciones.get(par);
            // The resolver is called with the keys from the mobility entry when present, otherwise
            // from the merged spatial pair, and is only consulted when given.
            if (resolverRelacion != null) {
                String claveA = movimiento != null
                        ? movimiento.getClaveA()
                        : (espacialPar == null ? "" : espacialPar.claveA);
                String claveB = movimiento != null
                        ? movimiento.getClaveB()
                        : (espacialPar == null ? "" : espacialPar.claveB);
                ResultadoRelacionDirectaUnificada exacta =
                        resolverRelacion.resolver(claveA, claveB);
                if (exacta != null) {
                    relacion = exacta;
                }
            }
            ResultadoPatronCompuestoUnificado h = construirHallazgoPar(
                    espacialPar, movimiento, relacion, recurrencia);
            if (h == null) {
                continue;
            }
            // Ids are numbered before sorting, so the final list order does not follow id order;
            // the counter is shared with group findings below, which keeps ids unique within one
            // call.
            h.setId(String.format(Locale.ROOT, "HALL-U-%04d", correlativo++));
            hallazgos.add(h);
        }

        // Groups are built from the raw mobility collection, not from the pair index, and each one
        // becomes its own finding whether or not its members also appear as pair findings.
        List<ResultadoGrupoMovilidadUnificado> grupos = construirGrupos(
                espacial.getMovilidadConjunta(), ventanaTemporalMinutos);
        for (ResultadoGrupoMovilidadUnificado grupo : grupos) {
            ResultadoPatronCompuestoUnificado h = new ResultadoPatronCompuestoUnificado();
            h.setId(String.format(Locale.ROOT, "HALL-U-%04d", correlativo++));
            h.setTipo(TipoPatronCompuestoUnificado.GRUPO_MOVILIDAD_CORRELACIONADA);
            h.setEntidades(grupo.getMiembrosVisible());
            h.setPrimera(grupo.getPrimera());
            h.setUltima(grupo.getUltima());
            h.setTransicionesCompartidas(grupo.getTransicionesCompartidas());
            h.setDescripcion("Se detectó un componente de " + grupo.getMiembros().size()
                    + " identidades enlazadas por trayectorias espaciales correlacionadas. "
                    + "Esto no implica que todos los miembros hayan estado simultáneamente juntos.");
            h.setCriterios(grupo.getEnlacesMovilidad() + " enlace(s) de movilidad · "
                    + grupo.getTransicionesCompartidas() + " transición(es) compartida(s)"
                    + (grupo.getDinamica().isEmpty() ? "" : " · " + grupo.getDinamica()));
            for (ReferenciaRegistroAnalitico ref : grupo.getEvidenciasMuestra()) {
                h.agregarEvidencia(ref, MAX_EVIDENCIAS);
            }
            hallazgos.add(h);
        }

        // Orders by shared transitions, then spatial episodes, then direct relation records, each
        // descending, and finally by earliest time ascending with unknown times last.
        hallazgos.sort(Comparator
                .comparingLong(ResultadoPatronCompuestoUnificado::getTransicionesCompartidas).reversed()
                .thenComparing(Comparator
                        .comparingLong(ResultadoPatronCompuestoUnificado::getEpisodiosEspaciales).reversed())
                .thenComparing(Comparator
                        .comparingLong(ResultadoPatronCompuestoUnificado::getRelacionesDirectas).reversed())
                .thenComparing(ResultadoPatronCompuestoUnificado::getPrimera,
                        Comparator.nullsLast(Comparator.naturalOrder())));
        // Truncation is computed from the full lists before recortar, and it also carries over the
        // visual-truncation flag of the spatial input.
        boolean truncado = hallazgos.size() > MAX_HALLAZGOS
                || grupos.size() > MAX_GRUPOS
                || espacial.isResultadosVisualesTruncados();
        salida.setMovilidadesConjuntas(espacial.getMovilidadConjunta());
        salida.setGrupos(recortar(grupos, MAX_GRUPOS));
        salida.setHallazgos(recortar(hallazgos, MAX_HALLAZGOS));
        // Counts are taken from the uncapped lists, so they can be larger than the sizes of the
        // lists stored just above.
        salida.setParesConMovilidadCorrelacionada(espacial.getMovilidadConjunta().size());
        salida.setGruposDetectados(grupos.size());
        salida.setHallazgosCompuestos(hallazgos.size());
        salida.setResultadosVisualesTruncados(truncado);
        return salida;
    }

    /**
     * Returns null when the pair has neither shared transitions nor at least the recurrence
     * threshold of episodes; otherwise fills counts, time span, one of four types, a criteria line
     * and capped evidence.
     */
    private ResultadoPatronCompuestoUnificado construirHallazgoPar(
            AcEspacialPar espacial,
            ResultadoMovilidadConjuntaUnificada movimiento,
            ResultadoRelacionDirectaUnificada relacion,
            int recurrencia) {
        // A relation with zero records counts as absent, and so does a mobility entry with zero
        // shared transitions.
        boolean hayRelacion = relacion != null && relacion.getRegistros() > 0;
        boolean hayMovilidad = movimiento != null && movimiento.getTransicionesCompartidas() > 0;
        long episodios = espacial == null ? 0L : espacial.ocurrencias;
        boolean copresenciaRecurrente = episodios >= recurrencia;
        if (!hayMovilidad && !copresenciaRecurrente) {
            return null;
        }

        ResultadoPatronCompuestoUnificado h = new ResultadoPatronCompuestoUnificado();
        // When movimiento is null, hayMovilidad is false, so reaching here needs recurring
        // episodes, which needs a non-null spatial pair; that keeps the espacial dereference on
        // the fallback branch reachable only with data.
        String entidades = movimiento != null
                ? movimiento.getEntidadesVisible()
                : espacial.entidadA + " / " + espacial.entidadB;
        h.setEntidades(entidades);
        h.setRelacionesDirectas(hayRelacion ? relacion.getRegistros() : 0L);
        h.setEpisodiosEspaciales(episodios);
        h.setTransicionesCompartidas(hayMovilidad ? movimiento.getTransicionesCompartidas() : 0L);
        // Span is the earliest start and latest end across mobility and spatial sources, ignoring
        // whichever side is null.
        h.setPrimera(minimo(movimiento == null ? null : movimiento.getPrimera(),
                espacial == null ? null : espacial.primera));
        h.setUltima(maximo(movimiento == null ? null : movimiento.getUltima(),
                espacial == null ? null : espacial.ultima));

        // Type follows two flags: mobility and relation, mobility only, relation with recurring
        // co-presence, or recurring co-presence alone.
        if (hayMovilidad && hayRelacion) {
            h.setTipo(TipoPatronCompuestoUnificado.RELACION_Y_MOVILIDAD_CORRELACIONADA);
            h.setDescripcion("Las identidades presentan relación numérica directa y además fueron observadas en una secuencia espacial correlacionada en más de un lugar.");
        } else if (hayMovilidad) {
            h.setTipo(TipoPatronCompuestoUnificado.MOVILIDAD_CORRELACIONADA_SIN_RELACION_DIRECTA);
            h.setDescripcion("Las identidades presentan una secuencia espacial correlacionada en más de un lugar, sin relación numérica directa observada en el universo analizado.");
        } else if (hayRelacion) {
            h.setTipo(TipoPatronCompuestoUnificado.RELACION_Y_COPRESENCIA_RECURRENTE);
            h.setDescripcion("Las identidades presentan relación numérica directa y co-presencia espacio-temporal recurrente.");
        } else {
            h.setTipo(TipoPatronCompuestoUnificado.COPRESENCIA_RECURRENTE_SIN_RELACION_DIRECTA);
            h.setDescripcion("Las identidades presentan co-presencia espacio-temporal recurrente sin relación numérica directa observada.");
        }

        StringBuilder criterios = new StringBuilder();
        if (hayRelacion) {
            // The relation count is appended directly because it is always the first criterion
            // when present; later ones go through agregarCriterio, which adds the separator.
            criterios.append(relacion.getRegistros()).append(" registro(s) relacional(es)");
        }
        if (episodios > 0L) {
            agregarCriterio(criterios, episodios + " episodio(s) espacial(es)");
        }
        if (espacial != null) {
            if (espacial.mismaCelda > 0L) {
                agregarCriterio(criterios, espacial.mismaCelda + " misma celda");
            }
            if (espacial.superposicion > 0L) {
                agregarCriterio(criterios, espacial.superposicion + " cobertura(s) superpuesta(s)");
            }
        }
        if (hayMovilidad) {
            agregarCriterio(criterios, movimiento.getLugaresDistintos() + " lugar(es) distinto(s)");
            agregarCriterio(criterios, movimiento.getTransicionesCompartidas() + " transición(es) compartida(s)");
            // The distance criterion is left out when the mobility entry reports the distance as
            // not determinable.
            if (!"No determinable".equals(movimiento.getDistanciaVisible())) {
                agregarCriterio(criterios, "recorrido correlacionado aprox. "
                        + movimiento.getDistanciaVisible());
            }
        }
        h.setCriterios(criterios.toString());

        // Evidence is offered in order relation, spatial, mobility under the same cap, so earlier
        // sources are offered first.
        if (relacion != null) {
            for (ReferenciaRegistroAnalitico ref : relacion.getEvidenciasMuestra()) {
                h.agregarEvidencia(ref, MAX_EVIDENCIAS);
            }
        }
        if (espacial != null) {
            for (ReferenciaRegistroAnalitico ref : espacial.refs) {
                h.agregarEvidencia(ref, MAX_EVIDENCIAS);
            }
        }
        if (movimiento != null) {
            for (ReferenciaRegistroAnalitico ref : movimiento.getEvidenciasMuestra()) {
                h.agregarEvidencia(ref, MAX_EVIDENCIAS);
            }
        }
        return h;
    }

    /**
     * Indexes direct relations by pair key, skipping nulls and entries with an empty key; a later
     * entry for the same pair replaces an earlier one.
     */
    private Map<String, ResultadoRelacionDirectaUnificada> indexarRelaciones(
            ResultadoRelacionalUnificado relacional) {
        LinkedHashMap<String, ResultadoRelacionDirectaUnificada> salida = new LinkedHashMap<>();
        if (relacional == null) {
            return salida;
        }
        for (ResultadoRelacionDirectaUnificada r : relacional.getRelacionesDirectas()) {
            if (r == null || r.getClaveA().isEmpty() || r.getClaveB().isEmpty()) {
                continue;
            }
            salida.put(clavePar(r.getClaveA(), r.getClaveB()), r);
        }
        return salida;
    }

    /**
     * Indexes mobility entries by pair key with the same skipping and replacement rules as the
     * relation index.
     */
    private Map<String, ResultadoMovilidadConjuntaUnificada> indexarMovilidad(
            Collection<ResultadoMovilidadConjuntaUnificada> valores) {
        LinkedHashMap<String, ResultadoMovilidadConjuntaUnificada> salida = new LinkedHashMap<>();
        if (valores == null) {
            return salida;
        }
        for (ResultadoMovilidadConjuntaUnificada r : valores) {
            if (r == null || r.getClaveA().isEmpty() || r.getClaveB().isEmpty()) {
                continue;
            }
            salida.put(clavePar(r.getClaveA(), r.getClaveB()), r);
        }
        return salida;
    }

    /**
     * Unlike the other indexes, repeated coincidences for one pair are merged: counts are summed,
     * the time span widened and references collected into one AcEspacialPar.
     */
    private Map<String, AcEspacialPar> agregarCoincidencias(
            Collection<ResultadoCoincidenciaEspacialUnificada> valores) {
        LinkedHashMap<String, AcEspacialPar> salida = new LinkedHashMap<>();
        if (valores == null) {
            return salida;
        }
        for (ResultadoCoincidenciaEspacialUnificada c : valores) {
            if (c == null || c.getClaveA().isEmpty() || c.getClaveB().isEmpty()) {
                continue;
            }
            String par = clavePar(c.getClaveA(), c.getClaveB());
            // Keys and display names of the merged pair come from the first coincidence seen for
            // that pair.
            AcEspacialPar ac = salida.computeIfAbsent(par, k ->
                    new AcEspacialPar(c.getClaveA(), c.getClaveB(), c.getEntidadA(), c.getEntidadB()));
            ac.incorporar(c);
        }
        return salida;
    }

    /**
     * Builds an undirected graph from mobility entries with positive shared transitions, then
     * reports each connected component of at least three identities with totals, a stable id and a
     * note on members who join late or leave early.
     */
    private List<ResultadoGrupoMovilidadUnificado> construirGrupos(
            Collection<ResultadoMovilidadConjuntaUnificada> movimientos,
            int ventanaTemporalMinutos) {
        if (movimientos == null || movimientos.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Set<String>> ady = new LinkedHashMap<>();
        Map<String, String> etiquetas = new LinkedHashMap<>();
        Map<String, ResultadoMovilidadConjuntaUnificada> aristas = new LinkedHashMap<>();
        for (ResultadoMovilidadConjuntaUnificada m : movimientos) {
            if (m == null || m.getTransicionesCompartidas() <= 0) {
                continue;
            }
            String a = m.getClaveA();
            String b = m.getClaveB();
            // Self-links and links with an empty key are dropped so they add no node or edge.
            if (a.isEmpty() || b.isEmpty() || a.equals(b)) {
                continue;
            }
            ady.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
            ady.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
            // Display labels come from the first link that mentions each key; later labels for the
            // same key are ignored.
            etiquetas.putIfAbsent(a, m.getEntidadA());
            etiquetas.putIfAbsent(b, m.getEntidadB());
            aristas.put(clavePar(a, b), m);
        }

        List<ResultadoGrupoMovilidadUnificado> salida = new ArrayList<>();
        Set<String> visitados = new HashSet<>();
        // Tolerance in seconds is the window in minutes times 60, with a minimum of 60; for
        // example a window of 0 gives 60 and a window of 15 gives 900.
        long tolerancia = Math.max(60L, Math.max(1, ventanaTemporalMinutos) * 60L);
        for (String inicio : ady.keySet()) {
            // Set.add returns false for keys already reached from an earlier start, so each
            // component is walked once.
            if (!visitados.add(inicio)) {
                continue;
            }
            LinkedHashSet<String> componente = new LinkedHashSet<>();
            ArrayDeque<String> cola = new ArrayDeque<>();
            cola.add(inicio);
            componente.add(inicio);
            while (!cola.isEmpty()) {
                String x = cola.removeFirst();
                for (String y : ady.getOrDefault(x, Collections.emptySet())) {
                    if (visitados.add(y)) {
                        cola.addLast(y);
                    }
                    componente.add(y);
                }
            }
            // Components of one or two identities are skipped, since a two-member link is already
            // reported as a pair finding.
            if (componente.size() < 3) {
                continue;
            }
            List<ResultadoMovilidadConjuntaUnificada> edges = new ArrayList<>();
            List<String> nodos = new ArrayList<>(componente);
            // Links are recovered by checking every pair of members against the link map, which
            // costs n squared lookups for a component of n members.
            for (int i = 0; i < nodos.size(); i++) {
                for (int j = i + 1; j < nodos.size(); j++) {
                    ResultadoMovilidadConjuntaUnificada e = aristas.get(clavePar(nodos.get(i), nodos.get(j)));
                    if (e != null) {
                        edges.add(e);
                    }
                }
            }
            if (edges.size() < componente.size() - 1) {
                continue;
            }

            ResultadoGrupoMovilidadUnificado g = new ResultadoGrupoMovilidadUnificado();
            g.setId(identificarGrupoMovilidad(componente, edges));
            List<String> visibles = new ArrayList<>();
            for (String clave : nodos) {
                visibles.add(etiquetas.getOrDefault(clave, clave));
            }
            // Display names are sorted case-insensitively for output, while the id is derived from
            // the sorted raw keys.
            visibles.sort(String.CASE_INSENSITIVE_ORDER);
            g.setMiembros(visibles);
            g.setEnlacesMovilidad(edges.size());
            long trans = 0L;
            LocalDateTime primera = null;
            LocalDateTime ultima = null;
            Map<String, LocalDateTime> inicioMiembro = new HashMap<>();
            Map<String, LocalDateTime> finMiembro = new HashMap<>();
            for (ResultadoMovilidadConjuntaUnificada e : edges) {
                trans += e.getTransicionesCompartidas();
                primera = minimo(primera, e.getPrimera());
                ultima = maximo(ultima, e.getUltima());
                // Each member keeps the earliest start and the latest end over all links it takes
                // part in, used for the dynamics notes below.
                registrarExtremo(inicioMiembro, e.getClaveA(), e.getPrimera(), true);
                registrarExtremo(inicioMiembro, e.getClaveB(), e.getPrimera(), true);
                registrarExtremo(finMiembro, e.getClaveA(), e.getUltima(), false);
                registrarExtremo(finMiembro, e.getClaveB(), e.getUltima(), false);
                for (ReferenciaRegistroAnalitico ref : e.getEvidenciasMuestra()) {
                    g.agregarEvidencia(ref, MAX_EVIDENCIAS);
                }
            }
            g.setTransicionesCompartidas(trans);
            g.setPrimera(primera);
            g.setUltima(ultima);
            List<String> dinamica = new ArrayList<>();
            if (primera != null && ultima != null) {
                for (String clave : nodos) {
                    LocalDateTime ini = inicioMiembro.get(clave);
                    LocalDateTime fin = finMiembro.get(clave);
                    String visible = etiquetas.getOrDefault(clave, clave);
                    // A member is flagged as joining late when its first link starts more than the
                    // tolerance after the component start; with tolerance 900, a start at 10:00
                    // and a member start at 10:20 gives 1200 seconds, so it is flagged.
                    if (ini != null && Duration.between(primera, ini).getSeconds() > tolerancia) {
                        dinamica.add(visible + " se incorpora después del inicio del componente");
                    }
                    // Likewise, a member whose last link ends more than the tolerance before the
                    // component end is flagged as leaving early.
                    if (fin != null && Duration.between(fin, ultima).getSeconds() > tolerancia) {
                        dinamica.add(visible + " deja de coincidir antes del cierre del componente");
                    }
                }
            }
            g.setDinamica(dinamica.isEmpty()
                    ? "sin incorporaciones/separaciones destacables"
                    : String.join("; ", dinamica));
            salida.add(g);
        }
        // Groups are ordered by total shared transitions, then link count, both descending, then
        // earliest start with unknown times last.
        salida.sort(Comparator
                .comparingLong(ResultadoGrupoMovilidadUnificado::getTransicionesCompartidas).reversed()
                .thenComparing(Comparator
                        .comparingInt(ResultadoGrupoMovilidadUnificado::getEnlacesMovilidad).reversed())
                .thenComparing(ResultadoGrupoMovilidadUnificado::getPrimera,
                        Comparator.nullsLast(Comparator.naturalOrder())));
        return salida;
    }

    /**
     * Derives a SHA-256 id from the sorted member keys and the sorted link signatures, so the same
     * component gives the same id whatever the iteration order of the input.
     */
    private String identificarGrupoMovilidad(
            Set<String> clavesMiembros,
            List<ResultadoMovilidadConjuntaUnificada> enlaces) {
        try {
            MessageDigest huella = MessageDigest.getInstance("SHA-256");
            // A fixed label string is hashed first, so this hash differs from SHA-256 over the
            // same fields without the label.
            alimentarHuella(huella, "BELDELOR-GRUPO-MOVILIDAD-V1");
            List<String> miembrosOrdenados = new ArrayList<>(clavesMiembros);
            Collections.sort(miembrosOrdenados);
            // Each list is prefixed with its element count, so the member list and the link list
            // cannot be confused with each other.
            alimentarHuella(huella, Integer.toString(miembrosOrdenados.size()));
            for (String miembro : miembrosOrdenados) {
                alimentarHuella(huella, miembro);
            }
            List<String> firmasEnlaces = new ArrayList<>();
            for (ResultadoMovilidadConjuntaUnificada enlace : enlaces) {
                if (enlace == null) {
                    continue;
                }
                StringBuilder firma = new StringBuilder();
                // A signature joins the pair key, shared transitions, coincident episodes and both
                // timestamps; a null timestamp is written as the text null.
                firma.append(clavePar(enlace.getClaveA(), enlace.getClaveB()));
                firma.append('|').append(enlace.getTransicionesCompartidas());
                firma.append('|').append(enlace.getEpisodiosCoincidentes());
                firma.append('|').append(enlace.getPrimera());
                firma.append('|').append(enlace.getUltima());
                firmasEnlaces.add(firma.toString());
            }
            Collections.sort(firmasEnlaces);
            alimentarHuella(huella, Integer.toString(firmasEnlaces.size()));
            for (String firma : firmasEnlaces) {
                alimentarHuella(huella, firma);
            }
            byte[] digest = huella.digest();
            StringBuilder id = new StringBuilder("GRUPO-MOV-");
            // Only the first 12 bytes of the digest are used, giving 24 hex digits after the
            // prefix, in uppercase.
            for (int i = 0; i < 12; i++) {
                int valor = digest[i] & 0xFF;
                id.append(Character.forDigit(valor >>> 4, 16));
                id.append(Character.forDigit(valor & 0x0F, 16));
            }
            return id.toString().toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform is required to provide SHA-256, so this branch only turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException("SHA-256 no disponible para identificar agrupamientos.", ex);
        }
    }

    /**
     * Writes the UTF-8 length as four big-endian bytes before the bytes, so field boundaries are
     * hashed too; for example "ab","c" and "a","bc" give different digests; null is hashed as an
     * empty string.
     */
    private void alimentarHuella(MessageDigest digest, String valor) {
        byte[] bytes = (valor == null ? "" : valor).getBytes(StandardCharsets.UTF_8);
        int longitud = bytes.length;
        digest.update((byte) (longitud >>> 24));
        digest.update((byte) (longitud >>> 16));
        digest.update((byte) (longitud >>> 8));
        digest.update((byte) longitud);
        digest.update(bytes);
    }

    /**
     * Keeps the earliest value per key when minimo is true, otherwise the latest; null or empty
     * keys and null values leave the map unchanged.
     */
    private void registrarExtremo(Map<String, LocalDateTime> mapa, String clave,
                                  LocalDateTime valor, boolean minimo) {
        if (clave == null || clave.isEmpty() || valor == null) return;
        LocalDateTime previo = mapa.get(clave);
        if (previo == null || (minimo ? valor.isBefore(previo) : valor.isAfter(previo))) {
            mapa.put(clave, valor);
        }
    }

    /**
     * Accumulator for all spatial coincidences of one pair: summed occurrences split by type, the
     * widest time span, and at most MAX_EVIDENCIAS references.
     */
    private static final class AcEspacialPar {
        final String claveA;
        final String claveB;
        final String entidadA;
        final String entidadB;
        long ocurrencias;
        long mismaCelda;
        long superposicion;
        LocalDateTime primera;
        LocalDateTime ultima;
        final List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();

        AcEspacialPar(String claveA, String claveB, String entidadA, String entidadB) {
            this.claveA = claveA;
            this.claveB = claveB;
            this.entidadA = entidadA;
            this.entidadB = entidadB;
        }

        void incorporar(ResultadoCoincidenciaEspacialUnificada c) {
            ocurrencias += c.getOcurrencias();
            // Any type other than same-cell is counted as overlapping coverage, so mismaCelda plus
            // superposicion always equals ocurrencias.
            if (c.getTipo() == TipoCoincidenciaEspacialUnificada.MISMA_CELDA) {
                mismaCelda += c.getOcurrencias();
            } else {
                superposicion += c.getOcurrencias();
            }
            primera = minimo(primera, c.getPrimera());
            ultima = maximo(ultima, c.getUltima());
            for (ReferenciaRegistroAnalitico ref : c.getEvidenciasMuestra()) {
                // The cap applies across all merged coincidences, so references from later
                // coincidences are dropped once 16 are held.
                if (refs.size() >= MAX_EVIDENCIAS) break;
                refs.add(ref);
            }
        }
    }

    /**
     * Appends a trimmed criterion with a separator when the builder is not empty; null or blank
     * values add nothing.
     */
    private static void agregarCriterio(StringBuilder sb, String v) {
        if (v == null || v.trim().isEmpty()) return;
        if (sb.length() > 0) sb.append(" · ");
        sb.append(v.trim());
    }

    /**
     * Trims both keys and orders them lexicographically, so ("b ", "a") and ("a", "b") both give
     * "a|b"; null is treated as an empty key.
     */
    private static String clavePar(String a, String b) {
        String x = a == null ? "" : a.trim(), y = b == null ? "" : b.trim();
        return x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x;
    }

    /**
     * Null-tolerant earliest of two times; returns null only when both are null.
     */
    private static LocalDateTime minimo(LocalDateTime a, LocalDateTime b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isBefore(b) ? a : b;
    }

    /**
     * Null-tolerant latest of two times; returns null only when both are null.
     */
    private static LocalDateTime maximo(LocalDateTime a, LocalDateTime b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isAfter(b) ? a : b;
    }

    /**
     * Returns the list itself when within the limit, otherwise a new list with the first max
     * elements in their current order.
     */
    private static <T> List<T> recortar(List<T> l, int max) {
        return l.size() <= max ? l : new ArrayList<>(l.subList(0, max));
    }
}
