/*
 * Checks that AjustesManager writes an AjustesUsuario to a file under user.home and reads back the
 * same values, and that an unreadable file yields defaults. Each test redirects user.home to its
 * own temporary folder before it runs and restores the previous value afterwards. That way the
 * real settings file is never touched and no test sees another test's file.
 */
package Herramientas;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AjustesManagerTest {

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
    void losAjustesGuardadosSeCarganDeNuevo() {
        // A new home has no settings file, so the cargar call below starts from defaults.
        assertFalse(AjustesManager.existeArchivo());

        AjustesUsuario aj = AjustesManager.cargar();
        aj.setModoVisual("OSCURO");
        aj.setMostrarVistaPrevia(false);
        aj.setEstructuraKMZ(AjustesUsuario.EstructuraKMZ.ABONADO_TEMPORAL);
        aj.setExp(LocalDate.of(2031, 2, 28));
        aj.setUltimaConexionOnlineAR(LocalDateTime.of(2030, 5, 1, 13, 45, 10));
        aj.setIssuedAtUtc(Instant.parse("2030-05-01T16:45:10Z"));
        // A mutable copy is used, and it is compared with equals after reloading, so both the
        // order and the count of the dates must survive the round trip.
        List<LocalDate> dias = new ArrayList<>(List.of(LocalDate.of(2030, 4, 30), LocalDate.of(2030, 5, 1)));
        aj.setFechasDeEjecucion(dias);
        aj.setLocalStrikes(2);
        // Saving must create the file that existeArchivo checks, and reloading must then give back
        // every field set above, covering dates, a local date-time, an Instant, a list, an enum
        // and an int.
        AjustesManager.guardar(aj);

        assertTrue(AjustesManager.existeArchivo());
        AjustesUsuario leido = AjustesManager.cargar();
        assertEquals("OSCURO", leido.getModoVisual());
        assertFalse(leido.isMostrarVistaPrevia());
        assertEquals(AjustesUsuario.EstructuraKMZ.ABONADO_TEMPORAL, leido.getEstructuraKMZ());
        assertEquals(LocalDate.of(2031, 2, 28), leido.getExp());
        assertEquals(LocalDateTime.of(2030, 5, 1, 13, 45, 10), leido.getUltimaConexionOnlineAR());
        assertEquals(Instant.parse("2030-05-01T16:45:10Z"), leido.getIssuedAtUtc());
        assertEquals(dias, leido.getFechasDeEjecucion());
        assertEquals(2, leido.getLocalStrikes());
    }

    @Test
    void unArchivoIlegibleDaAjustesPorDefecto() throws Exception {
        // obtenerArchivo gives the path that cargar reads. Its parent folder does not exist yet in
        // a new home, hence createDirectories.
        Path archivo = AjustesManager.obtenerArchivo();
        Files.createDirectories(archivo.getParent());
        // Text that is not valid JSON, so parsing fails inside cargar.
        Files.writeString(archivo, "{ no es json");

        AjustesUsuario aj = AjustesManager.cargar();
        assertNotNull(aj);
        // After a failed read, cargar still returns an object with the default visual mode CLARO
        // and no licence cache.
        assertEquals("CLARO", aj.getModoVisual());
        assertFalse(aj.tieneCacheDeLicencia());
    }
}
