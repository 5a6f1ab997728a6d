/*
 * Checks that GestorActivacion does not report activation from a typed code or from a code written
 * straight into the settings file. Both tests run with user.home redirected to a fresh temporary
 * folder, so activation starts off and nothing remains afterwards.
 */
package License;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GestorActivacionTest {

    @TempDir
    Path home;
    private String homeOriginal;

    @BeforeEach
    void redirigirHome() {
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restaurarHome() {
        System.setProperty("user.home", homeOriginal);
    }

    @Test
    void unCodigoIngresadoSeRechazaYNoActiva() {
        assertFalse(GestorActivacion.estaActivado());

        // validarYGuardarCodigo returns false for this code, and the checks below confirm it
        // stored nothing.
        assertFalse(GestorActivacion.validarYGuardarCodigo("7F3A-91C2-0BDE-44A8-5E61"));

        assertFalse(GestorActivacion.estaActivado());
        // No activacion.dat appears beside the settings file, and the settings keep a null code.
        assertFalse(Files.exists(AjustesManager.obtenerArchivo().resolveSibling("activacion.dat")));
        assertNull(AjustesManager.cargar().getCodigoActivacion());
    }

    @Test
    void unCodigoEscritoEnLosAjustesNoActiva() {
        AjustesUsuario aj = AjustesManager.cargar();
        // The settings hold the value from GeneradorCodigo.obtenerCodigoUnico plus a code, and are
        // saved, yet estaActivado must still return false.
        aj.setCuiLocal16(GeneradorCodigo.obtenerCodigoUnico());
        aj.setCodigoActivacion("7F3A91C20BDE44A85E61");
        AjustesManager.guardar(aj);

        assertFalse(GestorActivacion.estaActivado());
    }
}
