/*
 * Exercises the session lifecycle of ServicioModoForense against a fresh SQLite base for each
 * test. The tests start a session, change the data outside any operation and close the session,
 * then check the persisted state and the hash chain with ServicioIntegridadPaqueteForense. The
 * installation identity is injected through IdentidadContinuidad, so a second service built with
 * another id acts as a different installation on the same base. Every test begins with one event
 * row inserted before any session starts.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.PaqueteForenseDAO;
import DAO.SesionModoForenseDAO;

import Modelo.DatosPaqueteForense;
import Modelo.EstadoSesionForense;
import Modelo.SesionModoForense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioModoForenseTest {

    @TempDir
    Path carpeta;

    /** Identidad de instalación de prueba: la de Windows DPAPI no existe en este equipo. */
    private static ServicioModoForense.IdentidadContinuidad identidad(String idInstalacion) {
        // The HMAC secret is just the bytes of the installation id. Two identities with different
        // ids therefore sign differently, which is what separates INSTALACION-A from
        // INSTALACION-B.
        byte[] secreto = idInstalacion.getBytes(StandardCharsets.UTF_8);
        return new ServicioModoForense.IdentidadContinuidad() {
            public String obtenerIdInstalacion() { return idInstalacion; }
            public String calcularHmac(String c) { return ServicioIdentidadInstalacionForense.calcularHmacSha256(secreto, c); }
            // Recomputes the HMAC and compares the ASCII bytes with MessageDigest.isEqual. A
            // signature is accepted only if it matches the recomputed value exactly.
            public boolean verificarHmac(String c, String f) {
                return MessageDigest.isEqual(calcularHmac(c).getBytes(StandardCharsets.US_ASCII),
                        f.getBytes(StandardCharsets.US_ASCII));
            }
        };
    }

    /**
     * JUnit creates a new test-class instance for each test method, so every test gets its own
     * service bound to INSTALACION-A.
     */
    private final ServicioModoForense modo = new ServicioModoForense(identidad("INSTALACION-A"));

    @BeforeEach
    void baseLocalTemporal() throws Exception {
        System.setProperty("user.home", carpeta.toString());
        // The historic-consultation mode is a static setting, so it is switched off first to keep
        // an earlier test's value from carrying over.
        ConexionSQLite.establecerModoConsultaHistoricaForense(false);
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        // This row exists before the session starts. The first test expects it to be counted as
        // pre-existing and left out of the dataset count, which gives 1 and 0.
        ejecutar("INSERT INTO eventos_celda (orden, id_celda, origen) VALUES (1, 'C-PREVIA', '111')");
    }

    private static void ejecutar(String sql) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private SesionModoForense iniciar() {
        SesionModoForense datos = new SesionModoForense();
        datos.setOperadorNombreApellido("Ana Pérez");
        datos.setOperadorCorreo("ana@ejemplo.org");
        datos.setNumeroCausaExpediente("CAUSA 12/2026");
        // Starts the session with only the operator and case fields filled in and returns what the
        // service reports.
        return modo.iniciarNuevaSesion(datos);
    }

    @Test
    void sesionIniciadaYFinalizadaQuedaCerradaEnLaBaseConSuCadenaVerificable() throws Exception {
        SesionModoForense iniciada = iniciar();
        assertEquals(EstadoSesionForense.ABIERTA, iniciada.getEstado());
        assertEquals(1, iniciada.getCantidadRegistrosPreexistentes(), "el registro previo queda excluido");
        assertEquals(0, modo.obtenerCantidadRegistrosDatasetActual());
        assertEquals(iniciada.getUuidSesion(), modo.obtenerSesionActiva().getUuidSesion());

        // Closing with an ordinary reason must leave the session CERRADA with a close time set and
        // without any incident mark.
        SesionModoForense cerrada = modo.finalizarSesionActiva("Fin de la prueba");

        assertNull(modo.obtenerSesionActiva());
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            SesionModoForense leida = new SesionModoForenseDAO().obtenerPorId(con, cerrada.getIdSesion());
            assertEquals(EstadoSesionForense.CERRADA, leida.getEstado());
            assertFalse(leida.getFechaHoraCierre().isEmpty());
            assertFalse(leida.getMotivoCierre().contains("INCIDENTE"));
        }
        // The package data is loaded back from the base. Its chain must verify, and hashing its
        // final dataset must reproduce the hash stored when the session closed.
        DatosPaqueteForense datos = new PaqueteForenseDAO().cargarDatos(cerrada.getIdSesion());
        assertTrue(new ServicioIntegridadPaqueteForense().verificarCadena(datos).isValida(),
                "la cadena de operaciones verifica como lo hará el paquete forense");
        assertEquals(cerrada.getHashDatasetFinal(),
                new ServicioIntegridadPaqueteForense().calcularHashDataset(datos.getDatasetFinal()));
    }

    @Test
    void cambioDelDatasetFueraDeUnaOperacionQuedaComoIncidenteYSeMarcaAlCerrar() throws Exception {
        iniciar();
        // Plain SQL goes around the service, so the dataset changes without any recorded
        // operation.
        ejecutar("INSERT INTO eventos_celda (orden, id_celda) VALUES (1, 'C-AJENA')");

        // While the dataset is altered, both the explicit integrity check and the validation of
        // the REEMPLAZAR import mode throw IllegalStateException.
        assertThrows(IllegalStateException.class, modo::verificarIntegridadDatasetSesionActiva);
        assertThrows(IllegalStateException.class, () -> modo.validarModoIncorporacionForense("REEMPLAZAR"));
        SesionModoForense cerrada = modo.finalizarSesionActiva("Fin");

        // Closing still succeeds, but the reason carries the critical-incident mark.
        assertTrue(cerrada.getMotivoCierre().contains("[SESIÓN CON INCIDENTE CRÍTICO DE INTEGRIDAD DEL DATASET]"));
        // The final count is 1, the foreign row; the row inserted before the session stays
        // excluded.
        assertEquals(1, cerrada.getCantidadRegistrosFinal());
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM incidentes_integridad")) {
            // The altered state was detected at least twice (the check and the validation) and
            // then again at close, yet only one incident row is written.
            rs.next();
            assertEquals(1, rs.getInt(1), "el mismo estado alterado se registra una sola vez");
        }
        // The operation chain still verifies after an incident; the incident shows up in the close
        // reason, not as a broken chain.
        assertTrue(new ServicioIntegridadPaqueteForense()
                .verificarCadena(new PaqueteForenseDAO().cargarDatos(cerrada.getIdSesion())).isValida());
    }

    @Test
    void otraInstalacionNoContinuaLaSesionYAbreLaBaseEnConsultaHistorica() {
        iniciar();
        // This second service uses a different installation id on the same base where
        // INSTALACION-A left a session open.
        ServicioModoForense otra = new ServicioModoForense(identidad("INSTALACION-B"));

        // The foreign installation cannot take over the active session and must fall back to
        // historic consultation. The owning installation does not have to, and the persisted
        // session can still be read for consultation.
        assertThrows(IllegalStateException.class, otra::obtenerSesionActiva);
        assertTrue(otra.requiereConsultaHistoricaPorSesionAjenaSinModificarBase());
        assertFalse(modo.requiereConsultaHistoricaPorSesionAjenaSinModificarBase());
        assertNotNull(otra.obtenerSesionActivaPersistidaParaConsultaHistorica());
    }
}
