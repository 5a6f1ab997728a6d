/*
 * Runs the pre-import validation of assisted subscriber association against a hand-built candidate
 * analysis, so no database or parser is involved. Three decisions must pass without an exception,
 * and six malformed ones must be rejected with `IllegalArgumentException`. An accepted case that
 * throws stops `main`, and a rejected case that returns normally ends in `IllegalStateException`.
 * The number of checks passed is printed when all nine hold.
 */
package Testing.Importacion;

import Servicios.ServicioAsociacionAsistidaImportacion;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Verifica la prevalidación HF15DJ sin SQLite ni escrituras reales.
 * Un lote de tres eventos contiene dos números: uno participa en dos eventos y el otro en tres.
 */
public final class Prueba_026_PrevalidacionAsociacion15DJ {

    private Prueba_026_PrevalidacionAsociacion15DJ() { }

    public static void main(String[] args) {
        ServicioAsociacionAsistidaImportacion servicio =
                new ServicioAsociacionAsistidaImportacion();
        // `ausente` is never added as a candidate, so any selection of it must fail both scopes.
        String parcial = "5491157431477";
        String completo = "5491100000000";
        String ausente = "5491199999999";

        // The first argument, 3, is the batch size, and the index sets refer to its events:
        // `parcial` covers events {0,1} and `completo` covers {0,1,2}.
        ServicioAsociacionAsistidaImportacion.AnalisisCandidatos analisis =
                new ServicioAsociacionAsistidaImportacion.AnalisisCandidatos(
                3,
                Arrays.asList(
                new ServicioAsociacionAsistidaImportacion.CandidatoAbonado(
                parcial,
                servicio.normalizarNumero(parcial),
                new LinkedHashSet<>(Arrays.asList(0, 1)),
                2, 0, null),
                new ServicioAsociacionAsistidaImportacion.CandidatoAbonado(
                completo,
                servicio.normalizarNumero(completo),
                new LinkedHashSet<>(Arrays.asList(0, 1, 2)),
                2, 1, null)));

        int verificaciones = 0;
        // `soloGeneral` assigns no subscriber and is expected to pass even though the batch has
        // candidates.
        servicio.validarDecisionAntesDeImportar(
                analisis, ServicioAsociacionAsistidaImportacion.DecisionAsociacion.soloGeneral());
        verificaciones++;
        servicio.validarDecisionAntesDeImportar(analisis, seleccionar(parcial,
                ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.SOLO_COINCIDENCIAS));
        verificaciones++;
        servicio.validarDecisionAntesDeImportar(analisis, seleccionar(completo,
                ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.TODO_EL_LOTE));
        verificaciones++;

        // `parcial` covers 2 of the 3 events, so a whole-batch scope would claim event 2, where it
        // never appears, and the scope is rejected while SOLO_COINCIDENCIAS was accepted.
        exigirRechazo(() -> servicio.validarDecisionAntesDeImportar(analisis,
                seleccionar(parcial, ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.TODO_EL_LOTE)),
                "Asignación total de abonado que sólo participa en 2 de 3 eventos");
        verificaciones++;
        exigirRechazo(() -> servicio.validarDecisionAntesDeImportar(analisis,
                seleccionar(ausente, ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.SOLO_COINCIDENCIAS)),
                "Abonado ausente de Origen/Destino");
        verificaciones++;
        exigirRechazo(() -> servicio.validarDecisionAntesDeImportar(analisis,
                seleccionar(ausente, ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.TODO_EL_LOTE)),
                "Abonado ausente con alcance total");
        verificaciones++;
        // Both selections carry the same number but different aliases, so the duplicate must be
        // found by number and not by the whole selection.
        exigirRechazo(() -> servicio.validarDecisionAntesDeImportar(analisis,
                ServicioAsociacionAsistidaImportacion.DecisionAsociacion.asignar(Arrays.asList(
                new ServicioAsociacionAsistidaImportacion.SeleccionAbonado(parcial, "",
                ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.SOLO_COINCIDENCIAS),
                new ServicioAsociacionAsistidaImportacion.SeleccionAbonado(parcial, "Alias",
                ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.SOLO_COINCIDENCIAS)))),
                "Abonado seleccionado dos veces");
        verificaciones++;
        exigirRechazo(() -> servicio.validarDecisionAntesDeImportar(analisis, null), "Decisión nula");
        verificaciones++;
        // A batch of size 0 with no candidates is rejected even when the number is a valid
        // candidate in the other analysis.
        exigirRechazo(() -> servicio.validarDecisionAntesDeImportar(
                new ServicioAsociacionAsistidaImportacion.AnalisisCandidatos(0, Collections.emptyList()),
                seleccionar(parcial, ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.TODO_EL_LOTE)),
                "Lote vacío");
        verificaciones++;
        System.out.println("HF15DJ: OK " + verificaciones
                + " verificaciones de prevalidación; sin escrituras SQLite.");
    }

    /**
     * Wraps one number in a single-element selection with an empty alias, which keeps each case
     * down to a number and a scope.
     */
    private static ServicioAsociacionAsistidaImportacion.DecisionAsociacion seleccionar(
            String numero, ServicioAsociacionAsistidaImportacion.AlcanceAsignacion alcance) {
        return ServicioAsociacionAsistidaImportacion.DecisionAsociacion.asignar(
                Collections.singletonList(
                new ServicioAsociacionAsistidaImportacion.SeleccionAbonado(numero, "", alcance)));
    }

    /**
     * Only `IllegalArgumentException` counts as the expected rejection, and any other exception
     * propagates out of `main` and fails the run.
     */
    private static void exigirRechazo(Runnable procedimiento, String descripcion) {
        boolean rechazo = false;
        try {
            procedimiento.run();
        } catch (IllegalArgumentException esperado) {
            rechazo = true;
        }
        if (!rechazo) {
            throw new IllegalStateException("No se rechazó: " + descripcion);
        }
    }
}
