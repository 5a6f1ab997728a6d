package Testing.BasesLocales;

import BaseDatos.ConexionSQLite;

import Servicios.GestorBasesLocales;
import Servicios.ServicioRecuperacionForense15DX;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * 15EI. La ruta predeterminada es beldelor.db. El selector manual puede preparar otra
 * base, pero el selector 15DX tiene precedencia y el cambio sólo se activa al reiniciar. En fallo 15DX
 * el entorno ACTIVO se conserva en un respaldo y se crea además un nuevo entorno forense sin sobrescribirlo.
 */
public class PruebaSelectorBDLocal15EI {
    /**
     * Counts passed checks. A failed check throws before the next one runs, so ok only grows while
     * every check so far has passed.
     */
    private static int ok = 0;
    private static void comprobar(boolean condicion, String mensaje){
        if(!condicion) throw new AssertionError(mensaje);
        ok++; System.out.println("[OK " + ok + "] " + mensaje);
    }
    public static void main(String[] args) throws Exception {
        // Every expected path below is built under this temporary home. It must be set before the
        // first ConexionSQLite call so the real user folder is never touched.
        Path home = Files.createTempDirectory("beldelor-hf15ei-");
        System.setProperty("user.home", home.toString());
        Path soporte = home.resolve("BELDELOR/Soporte");
        Path a = soporte.resolve("beldelor.db");
        Path b = soporte.resolve("investigacion-B.db");

        comprobar(ConexionSQLite.obtenerArchivoBaseDatos().toPath().equals(a), "Ruta inicial predeterminada sin selector");
        // B only needs to exist. Its three bytes are arbitrary.
        Files.write(b, new byte[]{1,2,3});
        Files.writeString(soporte.resolve("base_activa_beldelor.txt"), b.toString() + "\n", StandardCharsets.UTF_8);
        // La ejecución ya cargó beldelor.db; una preferencia creada después
        // del inicio no conmuta la base del proceso activo.
        comprobar(ConexionSQLite.obtenerArchivoBaseDatos().toPath().equals(a), "Cambiar selector persistente NO conmuta conexiones de proceso activo");
        // The selector file now names B while A is still loaded. A forensic session must be
        // refused until the process restarts.
        boolean rechazada = false;
        try { GestorBasesLocales.exigirBaseEstableParaSesionForense(); } catch(IllegalStateException ex){ rechazada = true; }
        comprobar(rechazada, "No se inicia sesión forense con cambio de base pendiente");

        // Un arranque posterior recobra exactamente el selector de B.
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        comprobar(ConexionSQLite.obtenerArchivoBaseDatos().toPath().equals(b), "Al arrancar de nuevo se recupera la base seleccionada");
        comprobar(!GestorBasesLocales.baseActiva().equals(a), "La ubicación activa corresponde a B");

        // El selector normal pide B, pero el selector 15DX tiene precedencia.
        Path dir = soporte.resolve("Entornos");
        Files.createDirectories(dir);
        Path recuperada = dir.resolve("beldelor_recuperado_20261026_123456_abcd1234.db");
        Files.write(recuperada, new byte[]{4,5,6});
        // The 15DX selector stores a bare file name, which is resolved inside Entornos. It is not
        // a full path.
        Files.writeString(soporte.resolve("entorno_activo_15dx.txt"), recuperada.getFileName().toString(), StandardCharsets.UTF_8);
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        comprobar(ConexionSQLite.obtenerArchivoBaseDatos().toPath().equals(recuperada), "El selector 15DX tiene precedencia ante selector normal");

        // A name that climbs out of Entornos must raise IllegalStateException rather than fall
        // back to some other base.
        Files.writeString(soporte.resolve("entorno_activo_15dx.txt"), "../../peligro.db", StandardCharsets.UTF_8);
        boolean invalido = false;
        try { ConexionSQLite.actualizarBaseTrasRecuperacion15DX(); } catch(IllegalStateException ex){ invalido = true; }
        comprobar(invalido, "Selector forense 15DX inválido rechazado (fail closed)");

        // 15DX sobre B no debe sobrescribir beldelor.db: respalda B y activa un entorno nuevo.
        Files.deleteIfExists(soporte.resolve("entorno_activo_15dx.txt"));
        // Known bytes in A let the check below prove that recovery left the default file
        // untouched.
        Files.write(a, new byte[]{9,9,9,9});
        Files.writeString(soporte.resolve("base_activa_beldelor.txt"), b.toString(), StandardCharsets.UTF_8);
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        // The snapshot is taken after the reload to B and before recovery runs.
        byte[] huellaFija = Files.readAllBytes(a);
        Path carpetaRespaldo = ServicioRecuperacionForense15DX.crearEntornoNuevoConRespaldo(
            new ServicioRecuperacionForense15DX.Situacion("sesion-inconclusa", Map.of("lote", "INICIADO")));
        comprobar(Arrays.equals(huellaFija, Files.readAllBytes(a)), "15DX sobre B NO sobrescribe el beldelor.db predeterminado");
        comprobar(Files.exists(carpetaRespaldo.resolve(b.getFileName())) && Files.exists(carpetaRespaldo.resolve("MANIFIESTO_SHA256.txt")), "15DX preserva la base anterior y el manifiesto de respaldo");
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        comprobar(ConexionSQLite.obtenerArchivoBaseDatos().getName().startsWith("beldelor_recuperado_"), "15DX activa una nueva base independiente para la próxima fase");
        // Reaching this line means no check threw, so passed equals total.
        System.out.println("PRUEBAS: " + ok + " de " + ok + " correctas");
    }
}
