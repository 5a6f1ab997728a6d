/*
 * Decides whether a unified record or an analytic event passes a list of user-built criteria. Each
 * public cumple fetches the text values of each criterion's field through a valores overload,
 * tests them with the criterion's operator in evaluarValores, evaluarUno and comparar, and
 * evaluarAgrupado folds the results inside each group and then across groups. A null or empty
 * criteria list passes everything, checked before the source, while a null source with criteria
 * fails. All methods are static and keep no state between calls.
 */
package Servicios;

import Herramientas.NormalizadorFechaHora;

import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.EventoCelda;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Motor central para el filtro "Análisis personalizado".
 *
 * <p>Comprueba los criterios configurados contra los valores de un registro unificado
 * o de un evento analítico.</p>
 */
public final class EvaluadorCriteriosAnalisisPersonalizados {

    /**
     * Lets the same grouping logic serve both source types; each lambda captures its own source.
     */
    @FunctionalInterface
    private interface EvaluacionCondicion {
        boolean evaluar(CriterioAnalisisPersonalizado criterio);
    }

    private EvaluadorCriteriosAnalisisPersonalizados() {
    }

    public static boolean cumple(RegistroAnaliticoUnificado registro,
                                 List<CriterioAnalisisPersonalizado> criterios) {
        // Checked before the null source, so a null record passes when there are no criteria.
        if (criterios == null || criterios.isEmpty()) {
            return true;
        }
        if (registro == null) {
            return false;
        }
        return evaluarAgrupado(criterios, criterio ->
                evaluarValores(valores(registro, criterio.getCampo()), criterio));
    }

    public static boolean cumple(EventoAnalitico eventoAnalitico,
                                 List<CriterioAnalisisPersonalizado> criterios) {
        if (criterios == null || criterios.isEmpty()) {
            return true;
        }
        // An event with no underlying EventoCelda has no values and is rejected outright.
        if (eventoAnalitico == null || eventoAnalitico.getEvento() == null) {
            return false;
        }
        return evaluarAgrupado(criterios, criterio ->
                evaluarValores(valores(eventoAnalitico, criterio.getCampo()), criterio));
    }

    /**
     * Evalúa una expresión lógica con paréntesis simplificados mediante grupos.
     * Dentro de cada grupo se aplica el operador declarado por cada fila
     * (Y/O/EXCLUIR). Los grupos se unen entre sí mediante el conector principal.
     */
    private static boolean evaluarAgrupado(List<CriterioAnalisisPersonalizado> criterios,
                                          EvaluacionCondicion evaluador) {
        // The LinkedHashMap keeps groups in order of first appearance, not numeric order; group
        // numbers below 1 merge into group 1.
        LinkedHashMap<Integer, EstadoGrupo> grupos = new LinkedHashMap<>();
        for (CriterioAnalisisPersonalizado criterio : criterios) {
            if (criterio == null) {
                continue;
            }
            int numeroGrupo = Math.max(1, criterio.getGrupo());
            EstadoGrupo grupo = grupos.get(numeroGrupo);
            if (grupo == null) {
                // The group's connector comes from the first criterion seen in it; unionGrupo on
                // later criteria of that group is ignored.
                grupo = new EstadoGrupo(criterio.getUnionGrupo());
                grupos.put(numeroGrupo, grupo);
            }
            boolean coincide = evaluador.evaluar(criterio);
            // Folds left to right with no precedence: A, B with O, C with Y is (A or B) and C, so
            // A true, B false, C false gives true, then true, then false.
            grupo.acumulado = combinar(grupo.acumulado, coincide, criterio.getUnion());
        }

        // Groups combine with the same rule: the first group's connector only matters when it is
        // EXCLUIR, which negates it.
        Boolean total = null;
        for (Map.Entry<Integer, EstadoGrupo> entrada : grupos.entrySet()) {
            EstadoGrupo grupo = entrada.getValue();
            if (grupo == null || grupo.acumulado == null) {
                continue;
            }
            total = combinar(total, grupo.acumulado, grupo.unionGrupo);
        }
        // total stays null only when every criterion was null, and that counts as a pass.
        return total == null || total;
    }

    /**
     * A null union acts as Y; on the first value only EXCLUIR changes anything, by negating it.
     */
    private static Boolean combinar(Boolean acumulado, boolean coincide,
                                    CriterioAnalisisPersonalizado.Union union) {
        CriterioAnalisisPersonalizado.Union u = union == null
                ? CriterioAnalisisPersonalizado.Union.Y
                : union;
        if (acumulado == null) {
            return u == CriterioAnalisisPersonalizado.Union.EXCLUIR
                    ? !coincide
                    : coincide;
        }
        switch (u) {
            case O:
                return acumulado || coincide;
            case EXCLUIR:
                // EXCLUIR elimina únicamente las coincidencias de su condición.
                return acumulado && !coincide;
            default:
                return acumulado && coincide;
        }
    }

    private static final class EstadoGrupo {
        private final CriterioAnalisisPersonalizado.Union unionGrupo;
        private Boolean acumulado;

        private EstadoGrupo(CriterioAnalisisPersonalizado.Union unionGrupo) {
            this.unionGrupo = unionGrupo == null
                    ? CriterioAnalisisPersonalizado.Union.Y
                    : unionGrupo;
        }
    }

    /**
     * A field may draw from several getters; values are trimmed and blanks dropped, and unhandled
     * fields give an empty list, which only negative operators match.
     */
    private static List<String> valores(RegistroAnaliticoUnificado r,
                                        CriterioAnalisisPersonalizado.Campo campo) {
        if (r == null || campo == null) {
            return Collections.emptyList();
        }
        List<String> v = new ArrayList<>();
        switch (campo) {
            case ENTIDAD_NUMERO:
                add(v, r.getNumeroA());
                add(v, r.getNumeroB());
                add(v, r.getOrigenNormalizado());
                add(v, r.getDestinoNormalizado());
                add(v, r.getNumeroIdentidadTecnica());
                break;
            case ORIGEN:
                add(v, r.getOrigenNormalizado());
                add(v, r.getNumeroA());
                break;
            case DESTINO:
                add(v, r.getDestinoNormalizado());
                add(v, r.getNumeroB());
                break;
            case CELDA:
                add(v, r.getCelda());
                break;
            case LOCALIDAD:
                add(v, r.getLocalidad());
                break;
            case PROVINCIA:
                add(v, r.getProvincia());
                break;
            case IMEI:
                add(v, r.getImei());
                break;
            case IMSI:
                add(v, r.getImsi());
                break;
            case IP:
                add(v, r.getIp());
                break;
            case TIPO_EVENTO:
                // A missing type becomes an empty string, which add then drops.
                add(v, r.getTipoAnalitico() == null ? "" : r.getTipoAnalitico().getTextoVisible());
                add(v, r.getTipoTrafico());
                break;
            case FECHA_HORA:
                add(v, r.getFechaHora());
                break;
            case DIRECCION_EVENTO:
                add(v, r.getDireccionEvento());
                add(v, r.getModoOperacion());
                break;
            case FUENTE:
                add(v, r.getDescripcionFuente());
                add(v, r.getNombreArchivoFuente());
                add(v, r.getProcedenciaImportacion());
                add(v, r.getCriterioFuente());
                add(v, r.getValorConsultadoFuente());
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Fields without a mapping for events, such as IMEI, IMSI and IP, fall to default and give an
     * empty list.
     */
    private static List<String> valores(EventoAnalitico a,
                                        CriterioAnalisisPersonalizado.Campo campo) {
        EventoCelda e = a == null ? null : a.getEvento();
        if (e == null || campo == null) {
            return Collections.emptyList();
        }
        List<String> v = new ArrayList<>();
        switch (campo) {
            case ENTIDAD_NUMERO:
                add(v, e.getOrigen());
                add(v, e.getDestino());
                break;
            case ORIGEN:
                add(v, e.getOrigen());
                break;
            case DESTINO:
                add(v, e.getDestino());
                break;
            case CELDA:
                add(v, e.getIdCelda());
                break;
            case LOCALIDAD:
                add(v, e.getLocalidad());
                break;
            case PROVINCIA:
                add(v, e.getProvincia());
                break;
            case TIPO_EVENTO:
                add(v, a.getTipoAnalitico() == null ? "" : a.getTipoAnalitico().getTextoVisible());
                add(v, e.getModoOperacion());
                break;
            case FECHA_HORA:
                add(v, e.getInicio());
                break;
            case DIRECCION_EVENTO:
                add(v, e.getModoOperacion());
                break;
            case FUENTE:
                for (String fuente : a.getTiposFuenteImportacion()) {
                    add(v, fuente);
                }
                break;
            default:
                break;
        }
        return v;
    }

    private static void add(List<String> destino, String valor) {
        String limpio = valor == null ? "" : valor.trim();
        if (!limpio.isEmpty()) {
            destino.add(limpio);
        }
    }

    /**
     * Positive operators pass if any value matches; DISTINTO_DE and NO_CONTIENE need every value
     * to pass, so values 111 and 222 fail "distinto de 222".
     */
    private static boolean evaluarValores(List<String> valores,
                                          CriterioAnalisisPersonalizado criterio) {
        List<String> lista = valores == null ? Collections.emptyList() : valores;
        CriterioAnalisisPersonalizado.Operador op = criterio.getOperador();
        boolean negativo = op == CriterioAnalisisPersonalizado.Operador.DISTINTO_DE
                || op == CriterioAnalisisPersonalizado.Operador.NO_CONTIENE;

        if (lista.isEmpty()) {
            // Si no existe el campo, Igual/Contiene no coincide; Distinto/No contiene sí.
            return negativo;
        }

        if (negativo) {
            for (String valor : lista) {
                if (!evaluarUno(valor, criterio.getValor(), op)) {
                    return false;
                }
            }
            return true;
        }

        for (String valor : lista) {
            if (evaluarUno(valor, criterio.getValor(), op)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text operators compare trimmed, Locale.ROOT upper-cased strings, so an empty search text
     * makes CONTIENE always true; ordering operators go to comparar with the trimmed originals.
     */
    private static boolean evaluarUno(String dato, String buscado,
                                      CriterioAnalisisPersonalizado.Operador operador) {
        String d = dato == null ? "" : dato.trim();
        String b = buscado == null ? "" : buscado.trim();
        String dn = d.toUpperCase(Locale.ROOT);
        String bn = b.toUpperCase(Locale.ROOT);
        switch (operador) {
            case DISTINTO_DE:
                return !dn.equals(bn);
            case CONTIENE:
                return dn.contains(bn);
            case NO_CONTIENE:
                return !dn.contains(bn);
            case COMIENZA_CON:
                return dn.startsWith(bn);
            case TERMINA_EN:
                return dn.endsWith(bn);
            case MAYOR_QUE:
                return comparar(d, b) > 0;
            case MAYOR_O_IGUAL:
                return comparar(d, b) >= 0;
            case MENOR_QUE:
                return comparar(d, b) < 0;
            case MENOR_O_IGUAL:
                return comparar(d, b) <= 0;
            // Covers equality and any operator without its own case.
            default:
                return dn.equals(bn);
        }
    }

    /**
     * Numbers compare numerically, so "10" beats "9" although it sorts lower as text; next both
     * sides are tried as date-times, and only then as case-insensitive text.
     */
    private static int comparar(String a, String b) {
        Double da = numero(a);
        Double db = numero(b);
        if (da != null && db != null) {
            return Double.compare(da.doubleValue(), db.doubleValue());
        }
        LocalDateTime fa = NormalizadorFechaHora.intentarParsear(a);
        LocalDateTime fb = NormalizadorFechaHora.intentarParsear(b);
        if (fa != null && fb != null) {
            return fa.compareTo(fb);
        }
        return (a == null ? "" : a.trim()).compareToIgnoreCase(b == null ? "" : b.trim());
    }

    private static Double numero(String s) {
        if (s == null) {
            return null;
        }
        // A decimal comma is accepted: "3,5" gives 3.5, but "1.234,5" becomes "1.234.5" and fails;
        // NaN and infinities also give null.
        String t = s.trim().replace(',', '.');
        if (t.isEmpty()) {
            return null;
        }
        try {
            double d = Double.parseDouble(t);
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
