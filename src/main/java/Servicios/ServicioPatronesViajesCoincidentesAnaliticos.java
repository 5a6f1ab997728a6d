/*
 * Groups already computed trip coincidences into recurring patterns and returns them ranked. For
 * each coincidence, `analizar` fetches its territorial signature and route detail from the two
 * caches and turns them into a `FirmaNormalizada`. It orders the entity pair and builds a text
 * key, and each key owns a `Grupo` that accumulates occurrences, time bounds and delay sums.
 * Groups below the minimum are discarded, and the rest are built into results, sorted, capped and
 * given sequential identifiers.
 */
package Servicios;

import Modelo.Analisis.DetalleRecorridoCoincidenciaViajeAnalitico;
import Modelo.Analisis.FirmaTerritorialCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronesViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;
import Modelo.Analisis.TipoPatronViajesCoincidentesAnalitico;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Agrupa coincidencias entre viajes ya calculadas, representadas por
 * {@link ResultadoCoincidenciaViajeAnalitico}. Un patrón se considera recurrente cuando
 * dos entidades han presentado el mismo tipo de coincidencia sobre la misma firma
 * territorial al menos el número mínimo de repeticiones indicado.
 */
public final class ServicioPatronesViajesCoincidentesAnaliticos {
    /**
     * Applied after sorting, so the patterns dropped are the ones with the fewest repetitions or
     * the oldest last occurrence.
     */
    private static final int MAX_PATRONES_VISIBLES = 500;

    public ResultadoPatronesViajesCoincidentesAnalitico analizar(
            Collection<ResultadoCoincidenciaViajeAnalitico> coincidencias,
            int minimoRepeticiones) {
        // The range is checked first, so an out-of-range minimum throws even when the collection
        // is null or empty.
        if (minimoRepeticiones < 2 || minimoRepeticiones > 1000) {
            throw new IllegalArgumentException("Las repeticiones mínimas deben estar entre 2 y 1000.");
        }

        ResultadoPatronesViajesCoincidentesAnalitico salida = new ResultadoPatronesViajesCoincidentesAnalitico();
        salida.setMinimoRepeticiones(minimoRepeticiones);
        // This is the raw size, so it includes null elements and elements without a type, which
        // are skipped below.
        salida.setCoincidenciasConsideradas(coincidencias == null ? 0 : coincidencias.size());
        if (coincidencias == null || coincidencias.isEmpty()) {
            return salida;
        }

        // Insertion order keeps groups in the order their first occurrence appeared; the stable
        // sort below only falls back to it when every sort key ties.
        Map<String, Grupo> grupos = new LinkedHashMap<>();
        for (ResultadoCoincidenciaViajeAnalitico c : coincidencias) {
            if (c == null || c.getTipo() == null) {
                continue;
            }
            FirmaTerritorialCoincidenciaViajeAnalitico firma =
                    CacheFirmasCoincidenciasViajesAnalisis.obtener(c);
            DetalleRecorridoCoincidenciaViajeAnalitico detalle =
                    CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
            FirmaNormalizada f = normalizarFirma(c, firma, detalle);
            // Ordering the pair sends A/B and B/A to the same group; for example, "b" and " A"
            // compare as "B" and "A" and come back as {"A", "b"}, trimmed but in their original
            // case.
            String[] entidades = parEntidades(c.getEntidadA(), c.getEntidadB());
            String clave = construirClave(c.getTipo(), entidades[0], entidades[1], f);
            Grupo g = grupos.get(clave);
            // Type, entities and display territories are fixed from the first occurrence of a
            // group; later occurrences with the same key but different display text do not change
            // them.
            if (g == null) {
                g = new Grupo();
                g.tipo = tipoPatron(c.getTipo());
                g.entidadA = entidades[0];
                g.entidadB = entidades[1];
                // En los tipos intermedios el territorio mostrado es el del tramo coincidente;
                // en el resto se muestran origen y destino.
                if (c.getTipo() == TipoCoincidenciaViajeAnalitico.COINCIDENCIA_INTERMEDIA ||
                        c.getTipo() == TipoCoincidenciaViajeAnalitico.RECORRIDO_PARCIAL_COINCIDENTE) {
                    g.territorioOrigen = f.textoIntermedio;
                    g.territorioDestino = "Coincidencia durante el recorrido";
                } else {
                    g.territorioOrigen = f.textoOrigen;
                    g.territorioDestino = f.textoDestino;
                }
                grupos.put(clave, g);
            }
            g.agregar(c);
        }

        List<ResultadoPatronViajesCoincidentesAnalitico> patrones = new ArrayList<>();
        for (Grupo g : grupos.values()) {
            if (g.ocurrencias.size() < minimoRepeticiones) {
                continue;
            }
            patrones.add(g.construir());
        }
        // Sorts by repetitions descending, then by latest end descending with null last, then by
        // entity A and entity B in case-sensitive ascending order.
        patrones.sort(Comparator.comparingInt(ResultadoPatronViajesCoincidentesAnalitico::getRepeticiones)
                .reversed()
                .thenComparing(ResultadoPatronViajesCoincidentesAnalitico::getUltima,
                        Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(ResultadoPatronViajesCoincidentesAnalitico::getEntidadA)
                .thenComparing(ResultadoPatronViajesCoincidentesAnalitico::getEntidadB));
        if (patrones.size() > MAX_PATRONES_VISIBLES) {
            // Copying detaches the result from the full sorted list instead of keeping a view over
            // it.
            patrones = new ArrayList<>(patrones.subList(0, MAX_PATRONES_VISIBLES));
        }
        int n = 1;
        for (ResultadoPatronViajesCoincidentesAnalitico p : patrones) {
            // Identifiers are assigned after the cap, so they run from VPAT-0001 to at most
            // VPAT-0500; for example, the seventh becomes "VPAT-0007".
            p.setId(String.format(Locale.ROOT, "VPAT-%04d", n++));
        }
        salida.setPatrones(patrones);
        return salida;
    }

    /**
     * The key is the coincidence type plus the normalized entities plus only the territorial part
     * that matters for that type. For example, CONVERGENCIA_DESTINO between "x" and "y" with
     * destination key "K" gives "CONVERGENCIA_DESTINO|X|Y|D:K". Grouping uses the coincidence type
     * rather than the pattern type, so distinct types that map to the corridor pattern stay in
     * separate groups.
     */
    private String construirClave(TipoCoincidenciaViajeAnalitico tipo,
                                  String entidadA,
                                  String entidadB,
                                  FirmaNormalizada firma) {
        String base = tipo.name() + '|' + norm(entidadA) + '|' + norm(entidadB);
        switch (tipo) {
            case CONVERGENCIA_DESTINO:
                return base + "|D:" + firma.claveDestino;
            case SALIDA_COMUN_DIVERGENCIA:
                return base + "|O:" + firma.claveOrigen;
            case COINCIDENCIA_INTERMEDIA:
            case RECORRIDO_PARCIAL_COINCIDENTE:
                return base + "|I:" + firma.claveIntermedia;
            default:
                return base + "|O:" + firma.claveOrigen + "|D:" + firma.claveDestino;
        }
    }

    /**
     * Signature values win when they are non-blank; otherwise each key or text falls back to data
     * from the coincidence itself. Keys are upper-cased and texts are only trimmed. For example,
     * with no signature, origin level X and origins "b" and "a" give the origin key "X:A|B".
     */
    private FirmaNormalizada normalizarFirma(ResultadoCoincidenciaViajeAnalitico c,
                                             FirmaTerritorialCoincidenciaViajeAnalitico firma,
                                             DetalleRecorridoCoincidenciaViajeAnalitico detalle) {
        FirmaNormalizada f = new FirmaNormalizada();
        if (firma != null) {
            f.claveOrigen = norm(firma.getClaveOrigen());
            f.claveDestino = norm(firma.getClaveDestino());
            f.textoOrigen = limpiar(firma.getTextoOrigen());
            f.textoDestino = limpiar(firma.getTextoDestino());
        }
        if (f.claveOrigen.isEmpty()) {
            f.claveOrigen = c.getNivelOrigen().name() + ':' + parTexto(c.getOrigenA(), c.getOrigenB());
        }
        if (f.claveDestino.isEmpty()) {
            f.claveDestino = c.getNivelDestino().name() + ':' + parTexto(c.getDestinoA(), c.getDestinoB());
        }
        if (f.textoOrigen.isEmpty()) {
            f.textoOrigen = c.getNivelOrigenVisible();
        }
        if (f.textoDestino.isEmpty()) {
            f.textoDestino = c.getNivelDestinoVisible();
        }
        if (detalle != null) {
            f.claveIntermedia = norm(detalle.getClavePatron());
            f.textoIntermedio = limpiar(detalle.getTextoTerritorial());
        }
        // The fallback intermediate key pairs each side's origin→destination route in sorted
        // order, so swapping sides yields the same key.
        if (f.claveIntermedia.isEmpty()) {
            f.claveIntermedia = c.getTipo().name() + ':' +
                    parTexto(c.getOrigenA() + "→" + c.getDestinoA(), c.getOrigenB() + "→" + c.getDestinoB());
        }
        if (f.textoIntermedio.isEmpty()) {
            f.textoIntermedio = "Coincidencia intermedia";
        }
        return f;
    }

    /**
     * Maps four coincidence types to their recurring pattern type; every other type becomes a
     * coincident corridor.
     */
    private TipoPatronViajesCoincidentesAnalitico tipoPatron(TipoCoincidenciaViajeAnalitico tipo) {
        if (tipo == TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO) {
            return TipoPatronViajesCoincidentesAnalitico.DESTINO_COMPARTIDO_RECURRENTE;
        }
        if (tipo == TipoCoincidenciaViajeAnalitico.SALIDA_COMUN_DIVERGENCIA) {
            return TipoPatronViajesCoincidentesAnalitico.SALIDA_COMPARTIDA_RECURRENTE;
        }
        if (tipo == TipoCoincidenciaViajeAnalitico.COINCIDENCIA_INTERMEDIA) {
            return TipoPatronViajesCoincidentesAnalitico.COINCIDENCIA_INTERMEDIA_RECURRENTE;
        }
        if (tipo == TipoCoincidenciaViajeAnalitico.RECORRIDO_PARCIAL_COINCIDENTE) {
            return TipoPatronViajesCoincidentesAnalitico.RECORRIDO_PARCIAL_RECURRENTE;
        }
        return TipoPatronViajesCoincidentesAnalitico.CORREDOR_COINCIDENTE_RECURRENTE;
    }

    /**
     * Compares the normalized forms but returns the trimmed originals, so the display keeps its
     * case while the order stays case-insensitive.
     */
    private String[] parEntidades(String a, String b) {
        String x = limpiar(a);
        String y = limpiar(b);
        return norm(x).compareTo(norm(y)) <= 0 ? new String[] { x, y } : new String[] { y, x };
    }

    /**
     * Returns both values normalized and in sorted order, joined by '|', so the result does not
     * depend on argument order.
     */
    private String parTexto(String a, String b) {
        String x = norm(a);
        String y = norm(b);
        return x.compareTo(y) <= 0 ? x + '|' + y : y + '|' + x;
    }

    private String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    private String norm(String v) {
        // `Locale.ROOT` keeps upper-casing independent of the default locale, so keys match on any
        // machine.
        return limpiar(v).toUpperCase(Locale.ROOT);
    }

    /**
     * Every field starts as "" so the `isEmpty` fallbacks in `normalizarFirma` work without null
     * checks.
     */
    private static final class FirmaNormalizada {
        String claveOrigen = "";
        String textoOrigen = "";
        String claveDestino = "";
        String textoDestino = "";
        String claveIntermedia = "";
        String textoIntermedio = "";
    }

    /**
     * Accumulates one group's occurrences and running totals until `construir` turns them into a
     * result.
     */
    private static final class Grupo {
        TipoPatronViajesCoincidentesAnalitico tipo;
        String entidadA = "";
        String entidadB = "";
        String territorioOrigen = "";
        String territorioDestino = "";
        final List<ResultadoCoincidenciaViajeAnalitico> ocurrencias = new ArrayList<>();
        long sumaDeltaSalida;
        long sumaDeltaLlegada;
        java.time.LocalDateTime primera;
        java.time.LocalDateTime ultima;

        void agregar(ResultadoCoincidenciaViajeAnalitico c) {
            ocurrencias.add(c);
            // Negative differences count as zero in the sums.
            sumaDeltaSalida += Math.max(0L, c.getDiferenciaSalidaSegundos());
            sumaDeltaLlegada += Math.max(0L, c.getDiferenciaLlegadaSegundos());
            // `primera` tracks the earliest start and `ultima` the latest end; null bounds are
            // ignored, and both stay null if every occurrence lacks them.
            if (c.getDesde() != null && (primera == null || c.getDesde().isBefore(primera))) {
                primera = c.getDesde();
            }
            if (c.getHasta() != null && (ultima == null || c.getHasta().isAfter(ultima))) {
                ultima = c.getHasta();
            }
        }

        ResultadoPatronViajesCoincidentesAnalitico construir() {
            ResultadoPatronViajesCoincidentesAnalitico p =
                    new ResultadoPatronViajesCoincidentesAnalitico();
            p.setTipo(tipo);
            p.setEntidadA(entidadA);
            p.setEntidadB(entidadB);
            p.setTerritorioOrigen(territorioOrigen);
            p.setTerritorioDestino(territorioDestino);
            p.setPrimera(primera);
            p.setUltima(ultima);
            // The `max` guards against division by zero. For example, a delay sum of 7 over 2
            // occurrences gives 3.5, which rounds to 4.
            int n = Math.max(1, ocurrencias.size());
            p.setPromedioDiferenciaSalidaSegundos(Math.round((double) sumaDeltaSalida / n));
            p.setPromedioDiferenciaLlegadaSegundos(Math.round((double) sumaDeltaLlegada / n));
            // Occurrences are handed over in the order they were added.
            for (ResultadoCoincidenciaViajeAnalitico c : ocurrencias) {
                p.agregarOcurrencia(c);
            }
            return p;
        }
    }
}
