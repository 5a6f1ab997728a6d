/*
 * Decides whether this installation is activated by recomputing the expected code for the local
 * installation code and comparing it with the stored one. There are two stores: a properties file
 * next to the settings file, checked first, and three fields in AjustesUsuario, checked as a
 * fallback, so either one alone is enough. Saving writes the file and then the settings copy, and
 * the sync method rewrites the settings copy from a valid file. Entered codes are reduced to
 * upper-case letters and digits before any check.
 */
package License;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;

/**
 * Activación de la instalación. El código de activación que entrega BELDELOR para un código de
 * identificación es la firma HMAC-SHA256 (20 primeros hex) de ese código con el secreto de
 * licencias; solo un código que verifica se acepta. La activación se guarda en activacion.dat,
 * junto a ajustes.cms, y se refleja en ajustes.cms (espejo).
 */
public final class GestorActivacion {

    private static final String NOMBRE_ARCHIVO = "activacion.dat";
    /**
     * The expected code is the first 20 characters of the hex signature, and normalised input must
     * have exactly this length.
     */
    private static final int LARGO_CODIGO = 20;

    private GestorActivacion() {}

    /** True solo si hay un código guardado (archivo o espejo) que verifica para este equipo. */
    public static boolean estaActivado() {
        String cui = cuiLocal();
        Properties p = leerArchivo();
        // Only the codigo entry is checked; the cui and vinculo entries stored beside it are not
        // read back here.
        if (p != null && codigoValido(cui, p.getProperty("codigo"))) {
            return true;
        }
        // cargar never returns null, so a missing settings file just means no stored code.
        return codigoValido(cui, AjustesManager.cargar().getCodigoActivacion());
    }

    /**
     * Verifica el código ingresado contra el código de identificación de este equipo; si verifica,
     * lo guarda en activacion.dat y en el espejo, y devuelve true. Cualquier otro código devuelve
     * false sin guardar nada.
     */
    public static boolean validarYGuardarCodigo(String codigoIngresado) {
        String cui = cuiLocal();
        // Validation comes before any write, so a rejected code leaves both stores untouched.
        if (!codigoValido(cui, codigoIngresado)) {
            return false;
        }
        String codigo = normalizar(codigoIngresado);
        Properties p = new Properties();
        p.setProperty("cui", cui);
        p.setProperty("codigo", codigo);
        // vinculo is the SHA-256 hex of "cui|codigo", tying the stored code to this installation
        // code.
        p.setProperty("vinculo", vinculo(cui, codigo));
        try {
            Path archivo = archivo();
            Files.createDirectories(archivo.getParent());
            try (Writer w = Files.newBufferedWriter(archivo, StandardCharsets.UTF_8)) {
                p.store(w, "BELDELOR - activacion");
            }
        } catch (IOException ex) {
            System.err.println("[Activacion] No se pudo guardar " + NOMBRE_ARCHIVO + ": " + ex.getMessage());
            // If the file cannot be written, the settings copy is not updated either and the call
            // reports false.
            return false;
        }
        // AjustesManager.guardar throws UncheckedIOException on failure, and that exception
        // propagates even though activacion.dat is already written.
        actualizarEspejo(cui, codigo);
        return true;
    }

    /**
     * Si activacion.dat guarda un código que verifica y el espejo de ajustes.cms no lo refleja,
     * completa el espejo desde el archivo.
     */
    public static void sincronizarEspejoDesdeArchivoSiHaceFalta() {
        Properties p = leerArchivo();
        if (p == null) return;
        String cui = cuiLocal();
        // A missing codigo property normalises to an empty string, which fails the length check in
        // codigoValido.
        String codigo = normalizar(p.getProperty("codigo"));
        if (!codigoValido(cui, codigo)) return;
        AjustesUsuario aj = AjustesManager.cargar();
        // All three mirror fields must match; any single difference rewrites all of them.
        if (codigo.equals(aj.getCodigoActivacion())
                && vinculo(cui, codigo).equals(aj.getHashVinculoActivacion())
                && cui.equals(aj.getCuiLocal16())) {
            return;
        }
        actualizarEspejo(cui, codigo);
    }

    private static void actualizarEspejo(String cui, String codigo) {
        AjustesUsuario aj = AjustesManager.cargar();
        aj.setCuiLocal16(cui);
        aj.setCodigoActivacion(codigo);
        aj.setHashVinculoActivacion(vinculo(cui, codigo));
        // Every mirror write also records the time of this sync.
        aj.setUltimaSincronizacionActivacionAR(BeldelorLicensingConfig.nowAR());
        AjustesManager.guardar(aj);
    }

    /** Sin secreto de licencias la firma no puede calcularse y ningún código verifica. */
    private static boolean codigoValido(String cui, String codigoIngresado) {
        String codigo = normalizar(codigoIngresado);
        // Cheap checks first: for example " ab-12 " normalises to "AB12", whose length 4 rejects
        // it before any signing.
        if (codigo.length() != LARGO_CODIGO || cui.isEmpty()) return false;
        try {
            String esperado = LicensingCryptoUtils.hex(LicensingCryptoUtils.firmaHmacSha256(
                    BeldelorLicensingConfig.tokenSecret(),
                    ("ACTIVACION|" + cui).getBytes(StandardCharsets.UTF_8))).substring(0, LARGO_CODIGO);
            // MessageDigest.isEqual compares the whole arrays without stopping at the first
            // differing byte.
            return MessageDigest.isEqual(esperado.getBytes(StandardCharsets.US_ASCII),
                    codigo.getBytes(StandardCharsets.US_ASCII));
        } catch (SecurityException ex) {
            // A SecurityException from the signing step counts as a failed check rather than an
            // error.
            return false;
        }
    }

    /** Mayúsculas, sin espacios ni guiones. */
    private static String normalizar(String codigo) {
        // After upper-casing, every character outside 0-9 and A-Z is dropped, including spaces,
        // dashes and accented letters.
        return codigo == null ? "" : codigo.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Z]", "");
    }

    private static String vinculo(String cui, String codigo) {
        return LicensingCryptoUtils.sha256Hex(cui + "|" + codigo);
    }

    private static String cuiLocal() {
        String cui = GeneradorCodigo.obtenerCodigoUnico();
        // A null code becomes an empty string, which codigoValido always rejects.
        return cui == null ? "" : cui.trim().toUpperCase(Locale.ROOT);
    }

    private static Path archivo() {
        // Placed in the same folder as ajustes.cms, so it follows any change of user.home.
        return AjustesManager.obtenerArchivo().resolveSibling(NOMBRE_ARCHIVO);
    }

    private static Properties leerArchivo() {
        Path archivo = archivo();
        if (!Files.isRegularFile(archivo)) return null;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(archivo, StandardCharsets.UTF_8)) {
            p.load(r);
            return p;
        } catch (IOException ex) {
            System.err.println("[Activacion] No se pudo leer " + NOMBRE_ARCHIVO + ": " + ex.getMessage());
            // An unreadable file is treated as absent, so estaActivado then falls back to the
            // settings copy.
            return null;
        }
    }
}
