package Servicios;

import Modelo.Analisis.ResultadoRelacionalUnificado;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Canal tipado que asocia a cada resultado relacional unificado sus conteos
 * direccionales por par canónico de claves.
 */
public final class ContextoDireccionalRelacionesUnificadas {

    public static final class Conteo {
        private final long haciaSegundo;
        private final long desdeSegundo;

        public Conteo(long haciaSegundo, long desdeSegundo) {
            this.haciaSegundo = Math.max(0L, haciaSegundo);
            this.desdeSegundo = Math.max(0L, desdeSegundo);
        }

        public long getHaciaSegundo() {
            return haciaSegundo;
        }

        public long getDesdeSegundo() {
            return desdeSegundo;
        }

        public boolean tieneDatos() {
            return haciaSegundo > 0L || desdeSegundo > 0L;
        }
    }

    private static final Map<ResultadoRelacionalUnificado, Map<String, Conteo>> POR_RESULTADO =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ContextoDireccionalRelacionesUnificadas() {}

    public static void registrar(ResultadoRelacionalUnificado resultado,
                                 Map<String, Conteo> conteosCanonicos) {
        if (resultado == null) {
            return;
        }
        LinkedHashMap<String, Conteo> copia = new LinkedHashMap<>();
        if (conteosCanonicos != null) {
            for (Map.Entry<String, Conteo> e : conteosCanonicos.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    copia.put(e.getKey(), e.getValue());
                }
            }
        }
        POR_RESULTADO.put(resultado, Collections.unmodifiableMap(copia));
    }

    public static Conteo obtener(ResultadoRelacionalUnificado resultado, String claveA, String claveB) {
        String a = limpiar(claveA);
        String b = limpiar(claveB);
        if (resultado == null || a.isEmpty() || b.isEmpty() || a.equals(b)) {
            return new Conteo(0L, 0L);
        }
        boolean canonico = a.compareTo(b) <= 0;
        String primera = canonico ? a : b;
        String segunda = canonico ? b : a;
        Map<String, Conteo> mapa = POR_RESULTADO.get(resultado);
        if (mapa == null) {
            return new Conteo(0L, 0L);
        }
        Conteo c = mapa.get(clavePar(primera, segunda));
        if (c == null) {
            return new Conteo(0L, 0L);
        }
        return canonico ? c : new Conteo(c.getDesdeSegundo(), c.getHaciaSegundo());
    }

    public static String clavePar(String primera, String segunda) {
        return limpiar(primera) + "\u0000" + limpiar(segunda);
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
    }
}
