/*
 * Checks that inspeccionarFila reports out-of-range technical values as observations, without
 * turning them into corrections or exclusions, while a lawful comma normalization still yields one
 * correction. It then fills a ServicioValidacionEventos.ResultadoRevision by hand to assert
 * counting rules for a review with one observed row and no proposed changes. No database is
 * opened, and the first failed exigir aborts with its reason.
 */
package Testing.BaseDatos;

import Servicios.ServicioRevisionEventosSQLite;
import Servicios.ServicioValidacionEventos;

/** Valida observaciones técnicas sin escribir SQLite ni almacenar originales inválidos como correcciones. */
public final class Prueba_010_ObservacionesRevision15DN {
    /**
     * Incremented only after a check passes.
     */
    private static int verificaciones;

    private static void exigir(boolean condicion, String motivo) {
        if (!condicion) throw new AssertionError(motivo);
        verificaciones++;
    }

    /**
     * Passes id as both identifiers and fixes the coordinates and radius, so only azimuth and
     * aperture vary between cases.
     */
    private static ServicioRevisionEventosSQLite.InspeccionFila fila(int id, String azimut,
                                                                     String apertura) {
        return ServicioRevisionEventosSQLite.inspeccionarFila(id, id,
                new String[]{"-32.9", "-60.6", azimut, "1.5", apertura});
    }

    public static void main(String[] args) {
        // Aperture 400 with a valid azimuth of 90 isolates the aperture rule.
        ServicioRevisionEventosSQLite.InspeccionFila apertura = fila(1802549, "90", "400");
        exigir(apertura.isObservada(), "apertura fuera de rango es observación");
        exigir(apertura.getDetalle().contains("Apertura Horizontal fuera de rango"),
                "informe incluye motivo técnico");
        exigir(apertura.getDetalle().contains("G:1802549"), "identidad interna conserva id_evento");
        exigir(apertura.getCorrecciones().isEmpty(), "valor inválido no se cambia automáticamente");
        exigir(!apertura.isExclusion(), "observación no implica exclusión");

        ServicioRevisionEventosSQLite.InspeccionFila valido = fila(200, "90", "60");
        exigir(!valido.isObservada(), "evento válido sin observaciones");
        exigir(valido.getCorrecciones().isEmpty(), "evento válido no requiere cambios");

        ServicioRevisionEventosSQLite.InspeccionFila azimut = fila(201, "3089", "60");
        exigir(azimut.isObservada(), "azimut fuera de rango también se observa");
        exigir(azimut.getCorrecciones().isEmpty(), "azimut inválido preservado");

        // Only the latitude uses a comma, so exactly one correction is expected, unlike the
        // out-of-range cases above, which stay unchanged.
        ServicioRevisionEventosSQLite.InspeccionFila normalizable =
                ServicioRevisionEventosSQLite.inspeccionarFila(202, 202,
                        new String[]{"-32,9", "-60.6", "90", "1.5", "60"});
        exigir(normalizable.getCorrecciones().size() == 1,
                "normalización lícita se distingue de error no corregible");

        // Three evaluated rows minus two clean rows leaves 1 observed row, with zero corrections
        // and zero exclusions even though errors are flagged.
        ServicioValidacionEventos.ResultadoRevision r = new ServicioValidacionEventos.ResultadoRevision();
        r.setFilasEvaluadas(3);
        r.setFilasSinObservaciones(2);
        r.setCorreccionesPropuestas(0);
        r.setEliminacionesPropuestas(0);
        r.setHayErrores(true);
        exigir(r.getFilasEvaluadas() - r.getFilasSinObservaciones() == 1,
                "el conteo documental conserva observación sin cambios");
        exigir(r.getCorreccionesPropuestas() == 0 && r.isHayErrores(),
                "puede haber observaciones sin correcciones aplicables");
        exigir(r.getEliminacionesPropuestas() == 0, "sin exclusión no se inventan eliminaciones");
        // Reuses the valid row from above to check what its detail text exposes.
        exigir(!valido.getDetalle().contains("SQLite"), "no exhibir tecnología interna en observación de evento");

        System.out.println("HF15DN: OK " + verificaciones
                + " verificaciones de observaciones y correcciones; sin escrituras.");
    }
}
