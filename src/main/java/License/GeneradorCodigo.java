/*
 * Joins the machine name, user name, OS name and architecture with '|', hashes them with SHA-256
 * and keeps the first 16 hex digits. The value is computed on first use and kept in a volatile
 * field. Two threads that both compute it write the same result, since the inputs do not change
 * while running.
 */
package License;

import java.net.InetAddress;

/**
 * Código de identificación de esta instalación (CUI local, 16 caracteres hexadecimales): se
 * deriva del equipo y del usuario, así se repite en cada arranque y cambia de un equipo a otro.
 */
public final class GeneradorCodigo {

    private static volatile String codigo;

    private GeneradorCodigo() {}

    public static String obtenerCodigoUnico() {
        String c = codigo;
        if (c == null) {
            String huella = nombreEquipo()
                    + "|" + System.getProperty("user.name", "")
                    + "|" + System.getProperty("os.name", "")
                    + "|" + System.getProperty("os.arch", "");
            c = LicensingCryptoUtils.sha256Hex(huella).substring(0, 16);
            codigo = c;
        }
        return c;
    }

    private static String nombreEquipo() {
        // Tries COMPUTERNAME, then HOSTNAME, then resolving the local host; if all fail, an empty
        // name still goes into the hash.
        String nombre = System.getenv("COMPUTERNAME");
        if (nombre == null || nombre.isBlank()) nombre = System.getenv("HOSTNAME");
        if (nombre == null || nombre.isBlank()) {
            try {
                nombre = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                nombre = "";
            }
        }
        // Upper-cased with the ROOT locale so that differences in the case of the name do not
        // change the code.
        return nombre.trim().toUpperCase(java.util.Locale.ROOT);
    }
}
