/*
 * Converts an analytic configuration to line-based KEY=value text headed by a schema tag, and
 * rebuilds it from that text. `serializar` writes fixed keys, then a criteria count followed by
 * one CRITERIO_i line per criterion taken from the criteria cache. `deserializar` parses the lines
 * into a map, rejects any other schema, fills missing keys with defaults and throws
 * `IllegalStateException` on malformed values. It rebuilds the criteria, attaches them through the
 * cache, and validates the configuration only after that.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.UniversoDatosAnalisis;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;

public final class ServicioPersistenciaConfiguracionAnalitica {
    /**
     * Reading requires an exact match, so changing this value makes previously saved text
     * unreadable.
     */
    public static final String ESQUEMA = "BELDELOR-ANALISIS-CONFIG-PERSISTIDA-V1";

    public String serializar(ConfiguracionUniversoAnalitico c) {
        if (c == null) throw new IllegalArgumentException("La configuración analítica es obligatoria.");
        StringBuilder sb = new StringBuilder(4096);
        linea(sb, "SCHEMA", ESQUEMA);
        // A null universe is written as LLAMADAS_SMS_GPRS, the same default the reader applies to
        // a missing value.
        linea(sb, "UNIVERSO", c.getUniversoDatos() == null ? UniversoDatosAnalisis.LLAMADAS_SMS_GPRS.name() : c.getUniversoDatos().name());
        linea(sb, "ABONADOS", unirLong(c.getIdsAbonados()));
        // The unassigned flag comes from the context helper rather than a getter, and the reader
        // restores it through `ContextoSinAsignarAnalitico.establecer`.
        linea(sb, "SIN_ASIGNAR", ContextoSinAsignarAnalitico.incluirSinAsignar(c) ? "1" : "0");
        linea(sb, "FUENTES_OTRAS", unirLong(c.getIdsFuentesOtras()));
        linea(sb, "TODAS_OTRAS", c.isIncluirTodasFuentesOtras() ? "1" : "0");
        linea(sb, "TIPOS", unirEnum(c.getTiposEventoIncluidos()));
        linea(sb, "TODO_PERIODO", c.isTodoPeriodo() ? "1" : "0");
        // `toString` emits ISO-8601 text, which `LocalDateTime.parse` in `fecha` reads back.
        linea(sb, "DESDE", c.getDesde() == null ? "" : c.getDesde().toString());
        linea(sb, "HASTA", c.getHasta() == null ? "" : c.getHasta().toString());
        linea(sb, "VENTANA_MIN", String.valueOf(c.getVentanaTemporalMinutos()));
        linea(sb, "RECURRENCIA", String.valueOf(c.getRecurrenciaMinima()));
        linea(sb, "RADIO_KM", c.isRadioEnKilometros() ? "1" : "0");
        linea(sb, "APERTURA", String.valueOf(c.getAperturaPorDefecto()));
        linea(sb, "FAMILIAS", unirEnum(c.getFamiliasAnalisis()));

        java.util.List<CriterioAnalisisPersonalizado> criterios =
                CacheCriteriosAnalisisPersonalizados.obtener(c);
        // The count is written first. A null criterion still gets an empty line so indexes stay
        // aligned, but the reader skips empty lines, so it disappears on reload.
        linea(sb, "CRITERIOS", String.valueOf(criterios.size()));
        for (int i = 0; i < criterios.size(); i++) {
            CriterioAnalisisPersonalizado x = criterios.get(i);
            if (x == null) {
                linea(sb, "CRITERIO_" + i, "");
                continue;
            }
            // The field order is fixed and must match the reader. Only the free-text value is
            // Base64-encoded, and the basic Base64 alphabet contains no commas or line breaks, so
            // the six comma-separated fields always split cleanly.
            String valor = x.getCampo().name() + ',' +
                    x.getOperador().name() + ',' +
                    base64(x.getValor()) + ',' +
                    x.getUnion().name() + ',' +
                    x.getGrupo() + ',' +
                    x.getUnionGrupo().name();
            linea(sb, "CRITERIO_" + i, valor);
        }
        return sb.toString();
    }

    public ConfiguracionUniversoAnalitico deserializar(String texto) {
        // If a key appears more than once, the later line overwrites the earlier one.
        LinkedHashMap<String, String> m = parsear(texto);
        // A missing or different schema throws before any field is read.
        if (!ESQUEMA.equals(m.get("SCHEMA"))) {
            throw new IllegalStateException(
                    "La configuración analítica persistida usa un esquema no compatible.");
        }
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(enumValor(UniversoDatosAnalisis.class, m.get("UNIVERSO"),
                UniversoDatosAnalisis.LLAMADAS_SMS_GPRS));
        c.setIdsAbonados(parseLong(m.get("ABONADOS")));
        ContextoSinAsignarAnalitico.establecer(c, esUno(m.get("SIN_ASIGNAR")));
        c.setIdsFuentesOtras(parseLong(m.get("FUENTES_OTRAS")));
        c.setIncluirTodasFuentesOtras(esUno(m.get("TODAS_OTRAS")));
        c.setTiposEventoIncluidos(parseEnumSet(TipoEventoAnalisis.class, m.get("TIPOS")));
        c.setTodoPeriodo(esUno(m.get("TODO_PERIODO")));
        c.setDesde(fecha(m.get("DESDE")));
        c.setHasta(fecha(m.get("HASTA")));
        // The defaults 10, 2 and 120 apply only when a key is missing or blank; non-numeric text
        // throws instead.
        c.setVentanaTemporalMinutos(entero(m.get("VENTANA_MIN"), 10));
        c.setRecurrenciaMinima(entero(m.get("RECURRENCIA"), 2));
        c.setRadioEnKilometros(esUno(m.get("RADIO_KM")));
        c.setAperturaPorDefecto(entero(m.get("APERTURA"), 120));
        c.setFamiliasAnalisis(parseEnumSet(FamiliaAnalisisSeleccionable.class, m.get("FAMILIAS")));

        // A negative count is treated as zero, and CRITERIO_ lines beyond the count are ignored.
        int cantidad = Math.max(0, entero(m.get("CRITERIOS"), 0));
        java.util.List<CriterioAnalisisPersonalizado> criterios = new java.util.ArrayList<>();
        for (int i = 0; i < cantidad; i++) {
            String linea = seguro(m.get("CRITERIO_" + i));
            if (linea.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so "A,B,,Y,1,Y" still splits into six
            // parts, and an empty value decodes to "".
            String[] p = linea.split(",", -1);
            if (p.length != 6) {
                throw new IllegalStateException(
                        "La configuración persistida contiene un criterio analítico inválido.");
            }
            CriterioAnalisisPersonalizado criterio = new CriterioAnalisisPersonalizado(
                    enumValor(CriterioAnalisisPersonalizado.Campo.class, p[0],
                            CriterioAnalisisPersonalizado.Campo.ENTIDAD_NUMERO),
                    enumValor(CriterioAnalisisPersonalizado.Operador.class, p[1],
                            CriterioAnalisisPersonalizado.Operador.IGUAL_A),
                    desdeBase64(p[2]),
                    enumValor(CriterioAnalisisPersonalizado.Union.class, p[3],
                            CriterioAnalisisPersonalizado.Union.Y),
                    entero(p[4], 1),
                    enumValor(CriterioAnalisisPersonalizado.Union.class, p[5],
                            CriterioAnalisisPersonalizado.Union.Y));
            criterios.add(criterio);
        }
        // Criteria are attached to the configuration before `validar` runs.
        CacheCriteriosAnalisisPersonalizados.asociar(c, criterios);
        c.validar();
        return c;
    }

    private LinkedHashMap<String, String> parsear(String texto) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        String t = texto == null ? "" : texto;
        // Accepts both \n and \r\n line endings. Lines without '=' or starting with '=' are
        // ignored, and the value keeps everything after the first '=', so values may themselves
        // contain '='.
        for (String linea : t.split("\\r?\\n")) {
            int p = linea.indexOf('=');
            if (p > 0) out.put(linea.substring(0, p), linea.substring(p + 1));
        }
        return out;
    }

    /**
     * Each entry occupies exactly one line, so a value must not contain line breaks; null is
     * written as an empty value.
     */
    private void linea(StringBuilder sb, String clave, String valor) {
        sb.append(clave).append('=').append(valor == null ? "" : valor).append('\n');
    }

    /**
     * Null elements are skipped, and a null or empty iterable gives "".
     */
    private String unirLong(Iterable<Long> valores) {
        StringBuilder sb = new StringBuilder();
        if (valores != null) {
            for (Long v : valores) {
                if (v == null) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(v.longValue());
            }
        }
        return sb.toString();
    }

    private String unirEnum(Iterable<? extends Enum<?>> valores) {
        StringBuilder sb = new StringBuilder();
        if (valores != null) {
            for (Enum<?> v : valores) {
                if (v == null) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(v.name());
            }
        }
        return sb.toString();
    }

    /**
     * Only positive ids are kept, so "3,-1,0,5" yields [3, 5]. Blank pieces are skipped and any
     * non-numeric piece throws.
     */
    private java.util.List<Long> parseLong(String texto) {
        java.util.List<Long> out = new java.util.ArrayList<>();
        String t = seguro(texto);
        if (t.isEmpty()) return out;
        for (String p : t.split(",")) {
            String x = p.trim();
            if (x.isEmpty()) continue;
            try {
                long v = Long.parseLong(x);
                if (v > 0L) out.add(v);
            } catch (NumberFormatException ex) {
                throw new IllegalStateException(
                        "La configuración persistida contiene un identificador inválido.", ex);
            }
        }
        return out;
    }

    /**
     * Names must match constants exactly, including case; an unknown name throws with that name in
     * the message.
     */
    private <E extends Enum<E>> EnumSet<E> parseEnumSet(Class<E> tipo, String texto) {
        EnumSet<E> out = EnumSet.noneOf(tipo);
        String t = seguro(texto);
        if (t.isEmpty()) return out;
        for (String p : t.split(",")) {
            String x = p.trim();
            if (x.isEmpty()) continue;
            try {
                out.add(Enum.valueOf(tipo, x));
            } catch (IllegalArgumentException ex) {
                throw new IllegalStateException(
                        "La configuración persistida contiene un valor de enumeración inválido: " + x, ex);
            }
        }
        return out;
    }

    /**
     * Blank text returns the default, while unknown text throws rather than falling back.
     */
    private <E extends Enum<E>> E enumValor(Class<E> tipo, String texto, E porDefecto) {
        String t = seguro(texto);
        if (t.isEmpty()) return porDefecto;
        try {
            return Enum.valueOf(tipo, t);
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException(
                    "La configuración persistida contiene un valor no compatible: " + t, ex);
        }
    }

    /**
     * Blank text means no date; any parse failure is wrapped as `IllegalStateException`.
     */
    private LocalDateTime fecha(String texto) {
        String t = seguro(texto);
        if (t.isEmpty()) return null;
        try {
            return LocalDateTime.parse(t);
        } catch (Exception ex) {
            throw new IllegalStateException(
                    "La configuración persistida contiene una fecha/hora inválida.", ex);
        }
    }

    private int entero(String texto, int porDefecto) {
        String t = seguro(texto);
        if (t.isEmpty()) return porDefecto;
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException ex) {
            throw new IllegalStateException(
                    "La configuración persistida contiene un entero inválido.", ex);
        }
    }

    /**
     * Only "1" or "true" in any case count as true; anything else, including a missing key, is
     * false.
     */
    private boolean esUno(String texto) {
        return "1".equals(seguro(texto)) || "true".equalsIgnoreCase(seguro(texto));
    }

    private String base64(String texto) {
        return Base64.getEncoder().encodeToString(
                (texto == null ? "" : texto).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Empty input decodes to ""; invalid Base64 is wrapped as `IllegalStateException`.
     */
    private String desdeBase64(String texto) {
        try {
            return new String(Base64.getDecoder().decode(seguro(texto)),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException(
                    "La configuración persistida contiene un valor de criterio inválido.", ex);
        }
    }

    /**
     * Turns null into "" and trims, so blank and missing values are treated alike by every parser
     * above.
     */
    private String seguro(String texto) {
        return texto == null ? "" : texto.trim();
    }
}
