/*
 * Runs a standalone sequence of checks against a playback controller built on a new temporal
 * controller with no timeline loaded. It first checks the initial state, then the static parsing
 * of speed labels, then that setting a speed by text changes the instance delay. Last, it checks
 * that starting playback without a timeline is refused. Each check goes through comprobar, which
 * counts it and prints it or throws, so the closing summary prints only if every check passed.
 */
package Testing.Mapas;

import Vista_Previa.controller.ControladorReproduccionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;

public final class Prueba_003_ControlReproduccionMapa_V751 {

    /**
     * Running count of checks, raised before the condition is tested so a failure message gives
     * the 1-based position of the failing check.
     */
    private int comprobaciones;

    public static void main(String[] args) {
        new Prueba_003_ControlReproduccionMapa_V751().ejecutar();
    }

    private void ejecutar() {
        ControladorTemporalMapa temporal = new ControladorTemporalMapa();
        // The two empty lambdas do nothing, so the checks observe only the controller's own state.
        ControladorReproduccionMapa reproduccion = new ControladorReproduccionMapa(
                temporal,
                () -> {
                },
                () -> {
                });

        // These first three checks run before any timeline is loaded into the temporal controller,
        // so playback must be unavailable and the default delay untouched.
        comprobar(!reproduccion.isReproduciendo(), "La reproducción inicia pausada.");
        comprobar(reproduccion.getDemoraMilisegundos() == 5000,
                "La velocidad predeterminada es de 5 segundos.");
        comprobar(!reproduccion.puedeReproducir(),
                "Sin cronología no se habilita la reproducción.");

        // Multiplier labels are expected to map to 5000 ms divided by the factor: 0.25x gives 5000
        // / 0.25 = 20000, 8x gives 5000 / 8 = 625, and 20x gives 250.
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("0.25x") == 20000,
                "0.25x se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("0.5x") == 10000,
                "0.5x se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("1x") == 5000,
                "1x se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("2x") == 2500,
                "2x se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("4x") == 1250,
                "4x se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("8x") == 625,
                "8x se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("20x") == 250,
                "20x se interpreta correctamente.");
        // Labels in seconds map to the number times 1000, so "15 segundos" gives 15000; the
        // singular "1 segundo" is covered as well as plural forms.
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("1 segundo") == 1000,
                "1 segundo se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("2 segundos") == 2000,
                "2 segundos se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("5 segundos") == 5000,
                "5 segundos se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("10 segundos") == 10000,
                "10 segundos se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("15 segundos") == 15000,
                "15 segundos se interpreta correctamente.");
        comprobar(ControladorReproduccionMapa.milisegundosDesdeTexto("30 segundos") == 30000,
                "30 segundos se interpreta correctamente.");

        // Unlike the static calls above, which only return a value, this changes the delay held by
        // this instance.
        reproduccion.setVelocidadDesdeTexto("10 segundos");
        comprobar(reproduccion.getDemoraMilisegundos() == 10000,
                "La velocidad puede modificarse dinámicamente.");

        // With no navigable timeline, iniciar is expected to return false instead of throwing, and
        // the paused state must stay unchanged.
        comprobar(!reproduccion.iniciar(),
                "No se inicia un Timer si no existe cronología navegable.");
        comprobar(!reproduccion.isReproduciendo(),
                "Un intento inválido conserva la reproducción pausada.");

        // Reached only when every check passed, because any failure throws out of ejecutar before
        // this point.
        System.out.println();
        System.out.println("RESULTADO: TODAS LAS PRUEBAS DEL CONTROL DE REPRODUCCIÓN FUERON SUPERADAS");
        System.out.println("Comprobaciones realizadas: " + comprobaciones);
    }

    private void comprobar(boolean condicion, String descripcion) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError(
                    "Comprobación " + comprobaciones + " fallida: " + descripcion);
        }

        System.out.println("[OK " + comprobaciones + "] " + descripcion);
    }

}
