/*
 * Exercises ServicioRevisionEventosSQLite.inspeccionarFila on rows built in memory and asserts its
 * observed, exclusion and correction outcomes. Each case goes through revisar and covers one
 * situation: valid data, comma decimals, empty or non-numeric coordinates, out-of-range azimuth or
 * aperture, padded input, or doubled signs. Checks run in order, the first failure stops main with
 * an AssertionError, and otherwise the number of passed checks is printed.
 */
package Testing.BaseDatos;

import Servicios.ServicioRevisionEventosSQLite;

/** Valida la inspección pura; no modifica SQLite. */
public final class Prueba_009_RevisionSQLite15DM {
    /**
     * The increment follows the throw, so only passed checks are counted.
     */
    private static int comprobaciones;

    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
        comprobaciones++;
    }

    /**
     * The array order is latitude, longitude, azimuth, radius, aperture. The second argument is
     * always 900, which lets the G:17 and G:900 checks on the detail in main confirm that it uses
     * id rather than that value.
     */
    private static ServicioRevisionEventosSQLite.InspeccionFila revisar(int id, String lat,
                                                                        String lon, String az, String radio, String ap) {
        return ServicioRevisionEventosSQLite.inspeccionarFila(id, 900, new String[]{lat, lon, az, radio, ap});
    }

    public static void main(String[] args) {
        ServicioRevisionEventosSQLite.InspeccionFila normal = revisar(10, "-32.98", "-68.85", "0", "1.0", "60");
        comprobar(!normal.isObservada(), "evento válido sin observaciones");
        comprobar(normal.getCorrecciones().isEmpty(), "evento válido sin correcciones");

        // Latitude, longitude and radius carry commas, and exactly three corrections are required,
        // one per changed field.
        ServicioRevisionEventosSQLite.InspeccionFila coma = revisar(11, "-32,98", "-68,85", "90", "1,5", "60");
        comprobar(coma.getCorrecciones().size() == 3, "normaliza comas");
        comprobar("-32.98".equals(coma.getCorrecciones().get(0)), "latitud decimal");
        comprobar("-68.85".equals(coma.getCorrecciones().get(1)), "longitud decimal");
        comprobar("1.5".equals(coma.getCorrecciones().get(3)), "radio decimal");

        // Empty latitude must be proposed for exclusion while producing no correction.
        ServicioRevisionEventosSQLite.InspeccionFila vacia = revisar(12, "", "-68.85", "90", "1", "60");
        comprobar(vacia.isExclusion() && vacia.getCorrecciones().isEmpty(), "coordenadas vacías se preservan sin modificaciones");

        ServicioRevisionEventosSQLite.InspeccionFila invalida = revisar(13, "abc", "-68.85", "90", "1", "60");
        comprobar(invalida.isExclusion(), "coordenadas inválidas propuestas para exclusión");

        // An empty azimuth is observed but left empty rather than being given a value.
        ServicioRevisionEventosSQLite.InspeccionFila azVacio = revisar(14, "-32", "-68", "", "1", "60");
        comprobar(azVacio.isObservada() && azVacio.getCorrecciones().isEmpty(), "azimut sin datos no se inventa");
        ServicioRevisionEventosSQLite.InspeccionFila azErrado = revisar(15, "-32", "-68", "400", "1", "60");
        comprobar(azErrado.getCorrecciones().isEmpty(), "azimut fuera de rango preservado");
        ServicioRevisionEventosSQLite.InspeccionFila apertura = revisar(16, "-32", "-68", "90", "1", "5");
        comprobar(apertura.getCorrecciones().isEmpty(), "apertura fuera de rango preservada");
        // Every field is padded or uses a comma or a leading zero; only a lower bound of three
        // corrections is asserted.
        ServicioRevisionEventosSQLite.InspeccionFila ruido = revisar(17, " -32,9 ", " -68,8 ", " 090 ", "1,20", " 60 ");
        comprobar(ruido.getCorrecciones().size() >= 3, "normalización sin alterar identidad");
        comprobar(ruido.getDetalle().contains("G:17"), "referencia usa id_evento");
        comprobar(!ruido.getDetalle().contains("G:900"), "Ord. nunca es identidad");

        ServicioRevisionEventosSQLite.InspeccionFila noNumerico = revisar(18, "-32", "-68", "abc", "1", "abc");
        comprobar(noNumerico.getCorrecciones().isEmpty(), "orientación no numérica preservada");
        comprobar(noNumerico.isObservada(), "orientación no numérica observada");
        // Either outcome passes: the latitude normalized to -32.9, or the row proposed for
        // exclusion.
        ServicioRevisionEventosSQLite.InspeccionFila signos = revisar(19, "--32,9", "-68,8", "90", "1", "60");
        comprobar("-32.9".equals(signos.getCorrecciones().get(0)) || signos.isExclusion(),
                "signos inválidos no crean eventos nuevos");

        System.out.println("HF15DM: OK " + comprobaciones
                + " verificaciones de reglas técnicas, id_evento y preservación; sin escrituras SQLite.");
    }
}
