/*
 * Checks the rule that lets a batch be sealed as RECHAZADO with mode SIN_CAMBIOS when nothing was
 * imported. A base preparation and result that pass are built first. Each case then changes one
 * child source or one result field, calls `validarRechazoSinIncorporacion`, and undoes the change,
 * so the next case starts again from the accepted base. An accepted case must return normally, and
 * a blocked case must throw `IllegalStateException`. The static counter reaches 14 when every case
 * holds.
 */
package Testing.Importacion;

import Modelo.EstadoFuenteForense;
import Modelo.FuenteForense;
import Modelo.PreparacionImportacionForense;
import Modelo.ResultadoImportacionForense;

import Servicios.ServicioTrazabilidadImportacionForense;

import java.util.ArrayList;
import java.util.Arrays;

/** HF15DL: verifica el contrato de sellado RECHAZADO/SIN_CAMBIOS sin importación. */
public final class Prueba_028_SelloRechazoSinImportacion15DL {
    /**
     * Static and shared by every case, and raised only after a case ends with the expected
     * outcome.
     */
    private static int pruebas = 0;
    private Prueba_028_SelloRechazoSinImportacion15DL() {}

    public static void main(String[] args) {
        PreparacionImportacionForense p = preparada();
        ResultadoImportacionForense r = rechazo();
        // The base is an active preparation with a RECHAZADO child and a PROCESADO_AUXILIAR child,
        // both with 0 records, against a RECHAZADO and SIN_CAMBIOS result with 0 records and 1
        // rejected file.
        aceptado(p, r, "Un archivo rechazado y un auxiliar");

        p.getFuentesHijas().add(hija(EstadoFuenteForense.IGNORADO, 0));
        aceptado(p, r, "Se permite archivo auxiliar ignorado");
        p.getFuentesHijas().add(hija(EstadoFuenteForense.PROCESADO_AUXILIAR, 0));
        aceptado(p, r, "Se permite metadato sin datos operativos");
        // The list then holds 4 children, and index 3 is removed before index 2 because removing 2
        // first would shift the last child down to 2 and make `remove(3)` throw
        // `IndexOutOfBoundsException`.
        p.getFuentesHijas().remove(3); p.getFuentesHijas().remove(2);

        // Each result field is set to a failing value for one case and then put back, so every
        // blocked case breaks exactly one rule of the result.
        r.setCantidadRegistrosImportados(1); bloqueado(p, r, "Nunca admitir eventos incorporados");
        r.setCantidadRegistrosImportados(0); r.setEstado(EstadoFuenteForense.PROCESADO);
        bloqueado(p, r, "El estado PROCESADO no es rechazo");
        r.setEstado(EstadoFuenteForense.RECHAZADO); r.setModoIncorporacion("AGREGAR");
        bloqueado(p, r, "Nunca declarar AGREGAR sin importación");
        r.setModoIncorporacion("SIN_CAMBIOS"); r.setCantidadArchivosRechazados(0);
        bloqueado(p, r, "Exigir al menos un rechazo documental");
        r.setCantidadArchivosRechazados(1);

        // Each extra child lands at index 2 after the two base children and is removed at once, so
        // the base list is left as it was.
        p.getFuentesHijas().add(hija(EstadoFuenteForense.PENDIENTE, 0));
        bloqueado(p, r, "Bloquear fuente pendiente"); p.getFuentesHijas().remove(2);
        p.getFuentesHijas().add(hija(EstadoFuenteForense.ERROR, 0));
        bloqueado(p, r, "Bloquear error real"); p.getFuentesHijas().remove(2);
        p.getFuentesHijas().add(hija(EstadoFuenteForense.CANCELADO, 0));
        bloqueado(p, r, "Bloquear cancelación"); p.getFuentesHijas().remove(2);
        p.getFuentesHijas().add(hija(EstadoFuenteForense.PROCESADO, 1));
        bloqueado(p, r, "Bloquear eventos declarados por archivo"); p.getFuentesHijas().remove(2);

        // The rejected child at index 0 claiming 2 records must block even though the result still
        // reports 0.
        p.getFuentesHijas().get(0).setCantidadRegistrosImportados(2);
        bloqueado(p, r, "Rechazo nunca puede incorporar eventos");
        p.getFuentesHijas().get(0).setCantidadRegistrosImportados(0);
        // `Arrays.asList` returns a fixed-size list, so the remaining cases only change fields and
        // never add or remove children.
        p.setFuentesHijas(Arrays.asList(hija(EstadoFuenteForense.IGNORADO, 0)));
        bloqueado(p, r, "El lote debe tener hija rechazada");
        p.setActiva(false);
        bloqueado(p, r, "Preparación inactiva no admite sellado");

        System.out.println("HF15DL: OK " + pruebas
                + " verificaciones de contrato RECHAZADO/SIN_CAMBIOS; sin escrituras SQLite.");
    }

    private static PreparacionImportacionForense preparada() {
        PreparacionImportacionForense p = new PreparacionImportacionForense();
        p.setActiva(true);
        p.setFuentesHijas(new ArrayList<>(Arrays.asList(
                hija(EstadoFuenteForense.RECHAZADO, 0),
                hija(EstadoFuenteForense.PROCESADO_AUXILIAR, 0))));
        return p;
    }

    private static FuenteForense hija(EstadoFuenteForense estado, int registros) {
        FuenteForense fuente = new FuenteForense();
        fuente.setEstadoProcesamiento(estado);
        fuente.setCantidadRegistrosImportados(registros);
        return fuente;
    }

    private static ResultadoImportacionForense rechazo() {
        ResultadoImportacionForense r = new ResultadoImportacionForense();
        r.setEstado(EstadoFuenteForense.RECHAZADO);
        r.setModoIncorporacion("SIN_CAMBIOS");
        r.setCantidadRegistrosImportados(0);
        r.setCantidadArchivosRechazados(1);
        return r;
    }

    /**
     * Any exception from the validation propagates out of `main`, so an accepted case that throws
     * fails the whole run.
     */
    private static void aceptado(PreparacionImportacionForense p, ResultadoImportacionForense r, String caso) {
        ServicioTrazabilidadImportacionForense.validarRechazoSinIncorporacion(p, r);
        pruebas++;
    }

    /**
     * Only `IllegalStateException` counts as blocking, and any other exception propagates and
     * fails the run instead of passing as a block.
     */
    private static void bloqueado(PreparacionImportacionForense p, ResultadoImportacionForense r, String caso) {
        boolean fallo = false;
        try {
            ServicioTrazabilidadImportacionForense.validarRechazoSinIncorporacion(p, r);
        } catch (IllegalStateException expected) {
            fallo = true;
        }
        if (!fallo) throw new IllegalStateException("HF15DL no bloqueó: " + caso);
        pruebas++;
    }
}
