/*
 * Checks that ServicioPatronesCompuestosUnificado.construir gives mobility groups identifiers that
 * depend on which links form a group and on their shared transition counts, but not on input order
 * or display names. Each test builds link lists with enlace and passes them to ejecutar. ejecutar
 * wraps the list in a ResultadoEspacialMovilidadUnificado, calls construir with an empty
 * relational result, and maps every returned group to a key built from its sorted technical keys,
 * paired with the group's id. Tests then compare these maps across variants of the input. validar
 * counts passed controls in a static counter and throws on the first failure; main prints the
 * total.
 */
package Testing.Analisis;

import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoGrupoMovilidadUnificado;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoPatronesCompuestosUnificado;
import Modelo.Analisis.ResultadoRelacionalUnificado;

import Servicios.ServicioPatronesCompuestosUnificado;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controles funcionales de HF15DT para la identidad estable de grupos de movilidad.
 *
 * <p>No accede a la Base de Datos Local, no importa evidencia, no exporta y no invoca
 * procesos externos. Todos los sistemas necesarios son objetos Java transitorios.</p>
 */
public final class Prueba_033_IdentidadDeterministicaAgrupamientos15DT {

    /**
     * Shared by all test methods and never reset, so the printed total covers every control made,
     * including the duplicate checks inside ejecutar.
     */
    private static int controles;

    private Prueba_033_IdentidadDeterministicaAgrupamientos15DT() {
    }

    public static void main(final String[] args) {
        probarInvarianciaOrden();
        probarCambiosRealesDeConjunto();
        probarEtiquetasNoIdentificantes();
        probarNoFabricarGrupos();
        System.out.println("BELDELOR 7.5.1 HF15DT: OK " + controles
                + " controles funcionales de identidad estable de agrupamientos. Base de Datos Local no modificada.");
    }

    /**
     * Two disjoint chains, A-B-C and X-Y-Z, run once in the given order and once reversed. Both
     * runs must give exactly two groups with identical key-to-id maps, the two groups must have
     * different ids, and each id must carry a nonempty suffix after the GRUPO-MOV- prefix.
     */
    private static void probarInvarianciaOrden() {
        final List<ResultadoMovilidadConjuntaUnificada> aristas = Arrays.asList(
                enlace("A", "B", 3L, "Ali A", "Ali B"),
                enlace("B", "C", 2L, "Ali B", "Ali C"),
                enlace("X", "Y", 4L, "Ali X", "Ali Y"),
                enlace("Y", "Z", 3L, "Ali Y", "Ali Z"));
        final Map<String, String> directo = ejecutar(aristas);
        // The reversal is done on a copy, so the list passed to the first run keeps its order.
        final List<ResultadoMovilidadConjuntaUnificada> invertidas =
                new ArrayList<ResultadoMovilidadConjuntaUnificada>(aristas);
        Collections.reverse(invertidas);
        final Map<String, String> inverso = ejecutar(invertidas);
        validar(directo.size() == 2 && inverso.size() == 2,
                "Se conservan los dos componentes de tres miembros");
        validar(directo.equals(inverso),
                "Reordenar las aristas no cambia la identidad de cada grupo");
        validar(!directo.get("A/B/C").equals(directo.get("X/Y/Z")),
                "Los agrupamientos diferentes tienen identificadores diferentes");
        for (String identificador : directo.values()) {
            validar(identificador.startsWith("GRUPO-MOV-")
                            && identificador.length() > "GRUPO-MOV-".length(),
                    "Se conserva el prefijo del contrato de identificación documental");
        }
    }

    /**
     * Keeps the same three members A, B and C but changes the input in two ways. In one variant,
     * link B-C becomes A-C. In the other, the B-C transitions go from 2 to 9. Each variant must
     * produce a different id for the A/B/C group than the base run.
     */
    private static void probarCambiosRealesDeConjunto() {
        final Map<String, String> base = ejecutar(Arrays.asList(
                enlace("A", "B", 3L, "Ali A", "Ali B"),
                enlace("B", "C", 2L, "Ali B", "Ali C")));
        final Map<String, String> otraConexion = ejecutar(Arrays.asList(
                enlace("A", "B", 3L, "Ali A", "Ali B"),
                enlace("A", "C", 2L, "Ali A", "Ali C")));
        final Map<String, String> otraMetrica = ejecutar(Arrays.asList(
                enlace("A", "B", 3L, "Ali A", "Ali B"),
                enlace("B", "C", 9L, "Ali B", "Ali C")));
        validar(!base.get("A/B/C").equals(otraConexion.get("A/B/C")),
                "Cambiar los enlaces del mismo grupo cambia su identidad documental");
        validar(!base.get("A/B/C").equals(otraMetrica.get("A/B/C")),
                "Cambiar transiciones del grupo cambia su identidad documental");
    }

    /**
     * Same keys and transition counts, only the visible entity names differ, so the A/B/C group
     * must keep the same id.
     */
    private static void probarEtiquetasNoIdentificantes() {
        final Map<String, String> primera = ejecutar(Arrays.asList(
                enlace("A", "B", 3L, "Alias A", "Alias B"),
                enlace("B", "C", 2L, "Alias B", "Alias C")));
        final Map<String, String> segunda = ejecutar(Arrays.asList(
                enlace("A", "B", 3L, "Otro nombre", "Otro alias"),
                enlace("B", "C", 2L, "Otro alias", "Otro tercer alias")));
        validar(primera.get("A/B/C").equals(segunda.get("A/B/C")),
                "Cambiar sólo alias visuales no altera la identidad técnica");
    }

    /**
     * A single link connects only two entities; construir must return no group, so the key map is
     * empty.
     */
    private static void probarNoFabricarGrupos() {
        validar(ejecutar(Collections.singletonList(enlace("A", "B", 3L, "Ali A", "Ali B"))).isEmpty(),
                "Dos entidades no se convierten en grupo de tres");
    }

    /**
     * The arguments 2 and 10 are the same on every call, so the variants differ only in their
     * links. A duplicate key would mean two groups cover the same set of technical keys, and that
     * fails the run.
     */
    private static Map<String, String> ejecutar(
            final List<ResultadoMovilidadConjuntaUnificada> aristas) {
        final ResultadoEspacialMovilidadUnificado espacial = new ResultadoEspacialMovilidadUnificado();
        espacial.setMovilidadConjunta(aristas);
        final ResultadoPatronesCompuestosUnificado resultado =
                new ServicioPatronesCompuestosUnificado().construir(
                        new ResultadoRelacionalUnificado(), espacial, 2, 10);
        final Map<String, String> salida = new LinkedHashMap<String, String>();
        for (ResultadoGrupoMovilidadUnificado grupo : resultado.getGrupos()) {
            final String identidad = identidadDeMiembros(grupo, aristas);
            validar(!salida.containsKey(identidad),
                    "La salida no duplica conjuntos de agrupamiento");
            salida.put(identidad, grupo.getId());
        }
        return salida;
    }

    /**
     * Group members are matched against the visible names from getEntidadA and getEntidadB, but
     * the key is built from getClaveA and getClaveB, so renaming aliases does not change the key.
     * A link counts only if both of its ends are members. Duplicates are skipped, and the keys are
     * sorted before joining. Example: for reversed input Y-Z, X-Y, B-C, A-B, the group with Ali A,
     * Ali B and Ali C collects B, C and then A, which sorts to A/B/C.
     */
    private static String identidadDeMiembros(final ResultadoGrupoMovilidadUnificado grupo,
            final List<ResultadoMovilidadConjuntaUnificada> aristas) {
        final List<String> claves = new ArrayList<String>();
        for (ResultadoMovilidadConjuntaUnificada enlace : aristas) {
            if (grupo.getMiembros().contains(enlace.getEntidadA())
                    && grupo.getMiembros().contains(enlace.getEntidadB())) {
                if (!claves.contains(enlace.getClaveA())) {
                    claves.add(enlace.getClaveA());
                }
                if (!claves.contains(enlace.getClaveB())) {
                    claves.add(enlace.getClaveB());
                }
            }
        }
        Collections.sort(claves);
        return String.join("/", claves);
    }

    /**
     * Every link gets the same fixed first and last timestamps, so only the keys, names and
     * transition count vary between test inputs.
     */
    private static ResultadoMovilidadConjuntaUnificada enlace(final String a,
            final String b, final long transiciones, final String visibleA, final String visibleB) {
        final ResultadoMovilidadConjuntaUnificada enlace = new ResultadoMovilidadConjuntaUnificada();
        enlace.setClaveA(a);
        enlace.setClaveB(b);
        enlace.setEntidadA(visibleA);
        enlace.setEntidadB(visibleB);
        enlace.setTransicionesCompartidas(transiciones);
        enlace.setPrimera(LocalDateTime.of(2026, 10, 1, 10, 0));
        enlace.setUltima(LocalDateTime.of(2026, 10, 1, 11, 0));
        return enlace;
    }

    private static void validar(final boolean condicion, final String descripcion) {
        if (!condicion) {
            throw new AssertionError(descripcion);
        }
        controles++;
    }
}
