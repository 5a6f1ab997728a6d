/*
 * Hashing and HMAC helpers for licensing. calcularCuiIndex and sha256Hex hash UTF-8 text through
 * the shared digest helper and render it with hex. firmaHmacSha256 returns the raw signature bytes
 * that TokenInfo compares against a token's third part.
 */
package License;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilidades criptográficas del licenciamiento: índice público del CUI y firmas HMAC-SHA256.
 */
public final class LicensingCryptoUtils {

    private LicensingCryptoUtils() {}

    /**
     * CUI_INDEX: SHA-1 (40 hex en mayúsculas) del CUI recortado y en mayúsculas; es la clave de
     * búsqueda en el CSV público, que así no expone el código del equipo.
     */
    public static String calcularCuiIndex(String cui) {
        // Normalising first makes " ab12 " and "AB12" give the same index. A null code hashes as
        // an empty string.
        String normalizado = cui == null ? "" : cui.trim().toUpperCase(Locale.ROOT);
        return hex(digest("SHA-1", normalizado.getBytes(StandardCharsets.UTF_8)));
    }

    public static String sha256Hex(String texto) {
        return hex(digest("SHA-256", (texto == null ? "" : texto).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * HMAC-SHA256 de los datos con el secreto dado. Sin secreto no hay firma posible y se lanza
     * SecurityException, de modo que toda verificación falla.
     */
    public static byte[] firmaHmacSha256(String secreto, byte[] datos) {
        // Checked before any crypto work, so a missing secret fails as SecurityException instead
        // of producing a signature.
        if (secreto == null || secreto.isBlank()) {
            throw new SecurityException("Secreto de verificación no disponible");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secreto.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(datos);
        } catch (GeneralSecurityException e) {
            // A missing algorithm is a platform problem, wrapped unchecked so callers only deal
            // with the secret failing.
            throw new IllegalStateException("HmacSHA256 no disponible", e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Two uppercase digits per byte; a byte of -1 prints "FF". Output is twice the input
        // length, so the 20 bytes of SHA-1 give 40 characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02X", b));
        return sb.toString();
    }

    /**
     * Shared by both hash methods; the algorithm name is passed straight to MessageDigest.
     */
    private static byte[] digest(String algoritmo, byte[] datos) {
        try {
            return MessageDigest.getInstance(algoritmo).digest(datos);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algoritmo + " no disponible", e);
        }
    }
}
