/*
 * Exercises GestorBasesLocales, which decides which local SQLite file the process works on. One
 * test chooses a second base for the next start, simulates a restart and checks that
 * ConexionSQLite reads and writes that file. Another checks that a pending change blocks a
 * forensic session, and the last backs up, restores and rejects an altered backup. Setup resets
 * the connection state before every test so nothing carries over from the previous one.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GestorBasesLocalesTest {

    @TempDir
    Path carpeta;

    @BeforeEach
    void baseLocalTemporal() {
        System.setProperty("user.home", carpeta.toString());
        // Switched off in every setup so that no test inherits the mode from an earlier one in the
        // same run.
        ConexionSQLite.establecerModoConsultaHistoricaForense(false);
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        // Ensures the active base has an identity, which informacionActiva().uuid reads below.
        GestorBasesLocales.asegurarIdentidadActiva();
    }

    @Test
    void laSegundaBaseElegidaQuedaActivaAlReiniciarYConexionSQLiteTrabajaSobreElla() throws Exception {
        Path segunda = GestorBasesLocales.carpetaSoporte().resolve("Investigaciones/caso7.db");
        GestorBasesLocales.Info info = GestorBasesLocales.crearNueva(segunda);
        // Selecting only records the choice; the process base does not switch until the connection
        // is resolved again.
        GestorBasesLocales.seleccionarParaProximoInicio(info.ruta);

        // Reinicio: la base del proceso se resuelve de nuevo desde el selector.
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();

        assertEquals(segunda.toRealPath(), ConexionSQLite.obtenerArchivoBaseDatos().toPath());
        assertEquals(info.uuid, GestorBasesLocales.informacionActiva().uuid);
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement()) {
            st.executeUpdate("INSERT INTO eventos_celda (orden, id_celda) VALUES (1, 'C-CASO7')");
        }
        // Opening the file directly by its path proves the row landed in the second base and not
        // in the previous one.
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + segunda);
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT id_celda FROM eventos_celda")) {
            assertEquals("C-CASO7", rs.next() ? rs.getString(1) : "");
        }
        GestorBasesLocales.exigirBaseEstableParaSesionForense();
    }

    @Test
    void conUnCambioDeBasePendienteNoSeIniciaUnaSesionForense() {
        GestorBasesLocales.Info info = GestorBasesLocales.crearNueva(carpeta.resolve("otra.db"));
        GestorBasesLocales.seleccionarParaProximoInicio(info.ruta);

        assertThrows(IllegalStateException.class, GestorBasesLocales::exigirBaseEstableParaSesionForense);
        // Without a restart the process still works on the previous base.
        assertFalse(ConexionSQLite.obtenerArchivoBaseDatos().toPath().endsWith("otra.db"));
    }

    @Test
    void respaldoConservaElUuidYUnRespaldoAlteradoNoSeRestaura() throws Exception {
        String uuid = GestorBasesLocales.informacionActiva().uuid;
        Path respaldo = GestorBasesLocales.respaldar(carpeta.resolve("respaldo.db"));
        Path restaurada = GestorBasesLocales.restaurarComoCopia(respaldo, carpeta.resolve("restaurada.db"));
        assertEquals(uuid, GestorBasesLocales.inspeccionar(restaurada).uuid);

        // Appending one byte changes the backup, so the restore must throw and leave no file at
        // the destination.
        Files.write(respaldo, new byte[]{0}, StandardOpenOption.APPEND);
        assertThrows(IllegalStateException.class,
                () -> GestorBasesLocales.restaurarComoCopia(respaldo, carpeta.resolve("otra.db")));
        assertFalse(Files.exists(carpeta.resolve("otra.db")));
    }
}
