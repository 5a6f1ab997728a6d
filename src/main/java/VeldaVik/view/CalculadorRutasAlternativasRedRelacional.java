package VeldaVik.view;

import Modelo.Analisis.RegionAristaRedRelacionalVisual;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Enumera rutas simples alternativas entre dos componentes, de menor a mayor número de saltos. */
public final class CalculadorRutasAlternativasRedRelacional {
    private static final int MAX_NODOS_ENUMERACION_SIMPLE = 120;

    private CalculadorRutasAlternativasRedRelacional() {}

    public static Resultado calcular(List<RegionAristaRedRelacionalVisual> aristas,
                                   String origen,
                                   String destino,
                                   int maximoRutas) {
        String desde = limpiar(origen);
        String hasta = limpiar(destino);
        int limite = Math.max(1, maximoRutas);
        if (desde.isEmpty() || hasta.isEmpty() || desde.equals(hasta)
                || aristas == null || aristas.isEmpty()) {
            return new Resultado(Collections.emptyList(), BigInteger.ZERO, true);
        }
        Map<String, List<String>> adyacencia = construirAdyacencia(aristas);
        if (!adyacencia.containsKey(desde) || !adyacencia.containsKey(hasta)) {
            return new Resultado(Collections.emptyList(), BigInteger.ZERO, true);
        }
        Map<String, Integer> distanciaDestino = distanciasMinimas(adyacencia, hasta);
        Integer minimo = distanciaDestino.get(desde);
        if (minimo == null) {
            return new Resultado(Collections.emptyList(), BigInteger.ZERO, true);
        }

        if (adyacencia.size() > MAX_NODOS_ENUMERACION_SIMPLE) {
            CalculadorRutaRedRelacional.Resultado minima = CalculadorRutaRedRelacional.calcular(aristas, desde, hasta);
            if (minima != null && minima.tieneRuta()) {
                return new Resultado(Collections.singletonList(minima), BigInteger.valueOf(2L), false);
            }
            return new Resultado(Collections.emptyList(), BigInteger.ZERO, true);
        }

        int limiteSonda = limite == Integer.MAX_VALUE ? limite : limite + 1;
        List<List<String>> caminos = new ArrayList<>();
        int maxSaltos = Math.max(minimo, adyacencia.size() - 1);
        for (int saltos = minimo; saltos <= maxSaltos && caminos.size() < limiteSonda; saltos++) {
            LinkedHashSet<String> visitados = new LinkedHashSet<>();
            List<String> actual = new ArrayList<>();
            actual.add(desde);
            visitados.add(desde);
            enumerarExactos(adyacencia, distanciaDestino, desde, hasta, saltos, actual,
                    visitados, caminos, limiteSonda);
        }
        boolean completa = caminos.size() <= limite;
        if (!completa) {
            caminos = new ArrayList<>(caminos.subList(0, limite));
        }

        List<CalculadorRutaRedRelacional.Resultado> rutas = new ArrayList<>();
        Set<String> firmas = new LinkedHashSet<>();
        for (List<String> camino : caminos) {
            List<RegionAristaRedRelacionalVisual> aristasCamino = aristasDelCamino(aristas, camino);
            if (aristasCamino.isEmpty()) {
                continue;
            }
            CalculadorRutaRedRelacional.Resultado ruta = CalculadorRutaRedRelacional.calcular(aristasCamino, desde, hasta);
            if (ruta == null || !ruta.tieneRuta()) {
                continue;
            }
            String firma = String.join("\u0001", ruta.getClaves());
            if (firmas.add(firma)) {
                rutas.add(ruta);
            }
        }
        BigInteger cantidad = completa
                ? BigInteger.valueOf(rutas.size())
                : BigInteger.valueOf(Math.max((long) rutas.size() + 1L, (long) limite + 1L));
        return new Resultado(rutas, cantidad, completa);
    }

    private static void enumerarExactos(Map<String, List<String>> adyacencia,
                                       Map<String, Integer> distanciaDestino,
                                       String actual,
                                       String destino,
                                       int saltosRestantes,
                                       List<String> camino,
                                       Set<String> visitados,
                                       List<List<String>> salida,
                                       int limite) {
        if (salida.size() >= limite) {
            return;
        }
        if (saltosRestantes == 0) {
            if (actual.equals(destino)) {
                salida.add(new ArrayList<>(camino));
            }
            return;
        }
        if (actual.equals(destino)) {
            return;
        }
        Integer minimoPendiente = distanciaDestino.get(actual);
        if (minimoPendiente == null || minimoPendiente > saltosRestantes) {
            return;
        }
        for (String vecino : adyacencia.getOrDefault(actual, Collections.emptyList())) {
            if (salida.size() >= limite) {
                return;
            }
            if (visitados.contains(vecino)) {
                continue;
            }
            Integer distVecino = distanciaDestino.get(vecino);
            if (distVecino == null || distVecino > saltosRestantes - 1) {
                continue;
            }
            visitados.add(vecino);
            camino.add(vecino);
            enumerarExactos(adyacencia, distanciaDestino, vecino, destino, saltosRestantes - 1,
                    camino, visitados, salida, limite);
            camino.remove(camino.size() - 1);
            visitados.remove(vecino);
        }
    }

    private static Map<String, List<String>> construirAdyacencia(List<RegionAristaRedRelacionalVisual> aristas) {
        Map<String, LinkedHashSet<String>> temporal = new LinkedHashMap<>();
        for (RegionAristaRedRelacionalVisual arista : aristas) {
            if (!aristaValida(arista)) {
                continue;
            }
            String a = limpiar(arista.getClaveA());
            String b = limpiar(arista.getClaveB());
            if (a.equals(b)) {
                continue;
            }
            temporal.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
            temporal.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
        }
        Map<String, List<String>> salida = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashSet<String>> e : temporal.entrySet()) {
            List<String> vecinos = new ArrayList<>(e.getValue());
            vecinos.sort(String.CASE_INSENSITIVE_ORDER);
            salida.put(e.getKey(), vecinos);
        }
        return salida;
    }

    private static Map<String, Integer> distanciasMinimas(Map<String, List<String>> adyacencia, String origen) {
        Map<String, Integer> distancia = new LinkedHashMap<>();
        Deque<String> cola = new ArrayDeque<>();
        distancia.put(origen, 0);
        cola.add(origen);
        while (!cola.isEmpty()) {
            String actual = cola.removeFirst();
            int d = distancia.get(actual);
            for (String vecino : adyacencia.getOrDefault(actual, Collections.emptyList())) {
                if (distancia.containsKey(vecino)) {
                    continue;
                }
                distancia.put(vecino, d + 1);
                cola.addLast(vecino);
            }
        }
        return distancia;
    }

    private static List<RegionAristaRedRelacionalVisual> aristasDelCamino(List<RegionAristaRedRelacionalVisual> aristas,
                                                                         List<String> camino) {
        if (camino == null || camino.size() < 2) {
            return Collections.emptyList();
        }
        List<RegionAristaRedRelacionalVisual> salida = new ArrayList<>();
        for (int i = 0; i < camino.size() - 1; i++) {
            String a = camino.get(i);
            String b = camino.get(i + 1);
            for (RegionAristaRedRelacionalVisual arista : aristas) {
                if (!aristaValida(arista)) {
                    continue;
                }
                boolean mismo = a.equals(arista.getClaveA()) && b.equals(arista.getClaveB());
                boolean inverso = a.equals(arista.getClaveB()) && b.equals(arista.getClaveA());
                if (mismo || inverso) {
                    salida.add(arista);
                }
            }
        }
        return salida;
    }

    private static boolean aristaValida(RegionAristaRedRelacionalVisual arista) {
        return arista != null && !limpiar(arista.getClaveA()).isEmpty() && !limpiar(arista.getClaveB()).isEmpty();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    public static final class Resultado {
        private final List<CalculadorRutaRedRelacional.Resultado> rutas;
        private final BigInteger cantidadTotalOInferior;
        private final boolean enumeracionCompleta;

        private Resultado(List<CalculadorRutaRedRelacional.Resultado> rutas,
                          BigInteger cantidadTotalOInferior,
                          boolean enumeracionCompleta) {
            this.rutas = rutas == null || rutas.isEmpty()
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(rutas));
            this.cantidadTotalOInferior = cantidadTotalOInferior == null
                    ? BigInteger.ZERO
                    : cantidadTotalOInferior.max(BigInteger.ZERO);
            this.enumeracionCompleta = enumeracionCompleta;
        }

        public List<CalculadorRutaRedRelacional.Resultado> getRutas() { return rutas; }
        public int getCantidad() { return rutas.size(); }
        public BigInteger getCantidadTotal() { return cantidadTotalOInferior; }
        public String getCantidadTotalTexto() {
            return enumeracionCompleta ? cantidadTotalOInferior.toString() : rutas.size() + "+";
        }
        public boolean isEnumeracionCompleta() { return enumeracionCompleta; }
        public boolean isHayMas() { return !enumeracionCompleta; }
    }
}
