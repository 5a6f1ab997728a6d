/*
 * Gives each installation a lasting 32-byte random secret and an installation id, and signs
 * content with HMAC-SHA256 under that secret. Both are stored in a properties file under
 * LOCALAPPDATA, or user.home\AppData\Local, and the secret is written only after Windows DPAPI has
 * wrapped it at LocalMachine scope. The first call to obtenerIdentidadLocal loads that file, or
 * creates it if absent, and keeps the result in a static cache shared by every instance; later
 * calls do no file or process work. Each DPAPI call runs a PowerShell script in a child process,
 * sending Base64 on stdin and reading Base64 from stdout. calcularHmac and verificarHmac go
 * through the cached identity, so their first use can throw when DPAPI is unavailable.
 */
package Servicios;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ServicioIdentidadInstalacionForense {

    /**
     * Written on creation and required exactly on load; a file with any other value is rejected,
     * not migrated.
     */
    private static final String VERSION_IDENTIDAD =
            "BELDELOR_IDENTIDAD_INSTALACION_V1";

    private static final String NOMBRE_ARCHIVO =
            "identidad_instalacion_dpapi.properties";

    /**
     * Secret length in bytes; cargarIdentidad rejects a decrypted secret of any other length.
     */
    private static final int BYTES_SECRETO = 32;

    /** Names a DPAPI stand-in run in place of powershell.exe (see stubs/dpapi-standin). */
    private static final String PROPIEDAD_COMANDO_DPAPI = "beldelor.dpapi.comando";

    private static final DateTimeFormatter FORMATO_FECHA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Serializes first-time load or creation inside this JVM; races between processes are handled
     * by the move in crearIdentidad.
     */
    private static final Object BLOQUEO = new Object();

    /**
     * Volatile so the unlocked fast path sees an identity fully built and published inside the
     * lock; static so every instance shares it.
     */
    private static volatile IdentidadLocal cacheIdentidad;

    public IdentidadLocal obtenerIdentidadLocal() {

        // Double-checked locking: read the field once into a local and skip the lock once it is
        // filled.
        IdentidadLocal actual = cacheIdentidad;
        if (actual != null) {
            return actual;
        }

        synchronized (BLOQUEO) {
            // Re-check under the lock, because another thread may have filled the cache while this
            // one waited.
            if (cacheIdentidad != null) {
                return cacheIdentidad;
            }

            // Runs before any disk access, so an unsupported system fails without creating
            // directories; a failure here or below leaves the cache null and the next call
            // retries.
            exigirWindows();

            Path archivo = resolverArchivoIdentidad();

            // An existing regular file is only loaded, never overwritten; if it cannot be read or
            // decrypted the exception propagates instead of a new identity replacing it.
            IdentidadLocal identidad = Files.isRegularFile(archivo)
                    ? cargarIdentidad(archivo)
                    : crearIdentidad(archivo);

            cacheIdentidad = identidad;
            return identidad;
        }
    }

    public String calcularHmac(String contenido) {

        IdentidadLocal identidad = obtenerIdentidadLocal();

        // Null content is signed as the empty string, so calcularHmac(null) equals
        // calcularHmac("").
        return calcularHmacSha256(
                identidad.getSecreto(),
                contenido == null ? "" : contenido
        );
    }

    public boolean verificarHmac(String contenido, String hmacEsperado) {

        // A blank expected value returns false before any identity load or DPAPI call.
        if (hmacEsperado == null || hmacEsperado.trim().isEmpty()) {
            return false;
        }

        String obtenido = calcularHmac(contenido);

        // Constant-time byte comparison. The expected value is trimmed but not lower-cased, and
        // aHex emits lowercase, so an uppercase hex signature never matches.
        return MessageDigest.isEqual(
                obtenido.getBytes(StandardCharsets.US_ASCII),
                hmacEsperado.trim().getBytes(StandardCharsets.US_ASCII)
        );
    }

    public static String calcularHmacSha256(byte[] secreto, String contenido) {

        // Static, so callers can sign with any key without an identity; an empty key is refused
        // here rather than by Mac.init.
        if (secreto == null || secreto.length == 0) {
            throw new IllegalArgumentException("El secreto HMAC es obligatorio.");
        }

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secreto, "HmacSHA256"));

            byte[] firma = mac.doFinal(
                    (contenido == null ? "" : contenido)
                            .getBytes(StandardCharsets.UTF_8)
            );

            // A 32-byte HMAC-SHA256 result becomes 64 lowercase hex characters.
            return aHex(firma);
        } catch (Exception ex) {
            throw new IllegalStateException(
                    "No se pudo calcular la firma HMAC de continuidad forense.",
                    ex
            );
        }
    }

    public Path obtenerRutaIdentidadProtegida() {
        // Only computes the path from the environment; it neither checks that the file exists nor
        // creates it.
        return resolverArchivoIdentidad();
    }

    private IdentidadLocal crearIdentidad(Path archivo) {

        try {
            Files.createDirectories(archivo.getParent());

            byte[] secreto = new byte[BYTES_SECRETO];
            // The plaintext secret stays in memory and is returned; only its DPAPI-wrapped form
            // reaches disk.
            new SecureRandom().nextBytes(secreto);

            String idInstalacion = UUID.randomUUID().toString();
            byte[] protegido = protegerDpapiLocalMachine(secreto);

            Properties propiedades = new Properties();
            propiedades.setProperty("version", VERSION_IDENTIDAD);
            propiedades.setProperty("id_instalacion", idInstalacion);
            propiedades.setProperty(
                    "secreto_dpapi_base64",
                    Base64.getEncoder().encodeToString(protegido)
            );
            propiedades.setProperty(
                    "fecha_creacion",
                    LocalDateTime.now().format(FORMATO_FECHA)
            );

            // A random suffix keeps concurrent creators from sharing a temp file, and CREATE_NEW
            // fails rather than overwrite one.
            Path temporal = archivo.resolveSibling(
                    archivo.getFileName().toString() + ".tmp-" + UUID.randomUUID()
            );

            try (OutputStream out = Files.newOutputStream(
                    temporal,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
            )) {
                propiedades.store(out, "BELDELOR - Identidad local protegida de continuidad forense");
            }

            try {
                // The move is made without REPLACE_EXISTING. If it reports that the target exists,
                // another creator won the race: this secret is discarded and the winner's file is
                // loaded, so all processes share one identity.
                Files.move(temporal, archivo, StandardCopyOption.ATOMIC_MOVE);
            } catch (FileAlreadyExistsException carrera) {
                Files.deleteIfExists(temporal);
                return cargarIdentidad(archivo);
            } catch (Exception sinAtomico) {
                try {
                    Files.move(temporal, archivo);
                } catch (FileAlreadyExistsException carrera) {
                    Files.deleteIfExists(temporal);
                    return cargarIdentidad(archivo);
                }
            }

            // Best effort only; the identity is valid whether or not the file ends up hidden.
            intentarOcultarArchivo(archivo);

            return new IdentidadLocal(idInstalacion, secreto, archivo);
        } catch (Exception ex) {
            throw new IllegalStateException(
                    "No se pudo crear la identidad criptográfica local de BELDELOR. "
                            + "El modo forense no puede iniciarse sin Windows DPAPI.",
                    ex
            );
        }
    }

    /**
     * Validates version, id and blob presence, Base64-decodes the blob, unwraps it through DPAPI
     * and checks the 32-byte length; every failure is rethrown as IllegalStateException.
     */
    private IdentidadLocal cargarIdentidad(Path archivo) {

        try (InputStream in = Files.newInputStream(archivo)) {
            Properties propiedades = new Properties();
            propiedades.load(in);

            String version = texto(propiedades.getProperty("version"));
            String idInstalacion = texto(propiedades.getProperty("id_instalacion"));
            String protegidoBase64 = texto(
                    propiedades.getProperty("secreto_dpapi_base64")
            );

            if (!VERSION_IDENTIDAD.equals(version)
                    || idInstalacion.isEmpty()
                    || protegidoBase64.isEmpty()) {
                throw new IllegalStateException(
                        "El archivo de identidad local está incompleto o posee una versión no admitida."
                );
            }

            byte[] protegido = Base64.getDecoder().decode(protegidoBase64);
            // LocalMachine-scope blobs decrypt only on the machine that made them, so a file
            // copied from another PC fails here.
            byte[] secreto = desprotegerDpapiLocalMachine(protegido);

            if (secreto.length != BYTES_SECRETO) {
                throw new IllegalStateException(
                        "La identidad local descifrada no posee la longitud esperada."
                );
            }

            return new IdentidadLocal(idInstalacion, secreto, archivo);
        } catch (Exception ex) {
            throw new IllegalStateException(
                    "No se pudo recuperar la identidad criptográfica local de BELDELOR. "
                            + "Si el archivo proviene de otra PC, la continuidad de una sesión forense abierta debe rechazarse.",
                    ex
            );
        }
    }

    private byte[] protegerDpapiLocalMachine(byte[] datos) {

        // Reads Base64 from stdin, wraps it with no extra entropy at LocalMachine scope and writes
        // Base64 with no trailing newline; ErrorActionPreference Stop halts the script on the
        // first error instead of printing partial output.
        String script =
                "$ErrorActionPreference='Stop';"
                        + "Add-Type -AssemblyName System.Security -ErrorAction Stop;"
                        + "$b=[Convert]::FromBase64String([Console]::In.ReadToEnd().Trim());"
                        + "$p=[System.Security.Cryptography.ProtectedData]::Protect("
                        + "$b,$null,[System.Security.Cryptography.DataProtectionScope]::LocalMachine);"
                        + "[Console]::Out.Write([Convert]::ToBase64String($p));";

        return ejecutarDpapi(script, datos, "proteger");
    }

    private byte[] desprotegerDpapiLocalMachine(byte[] datos) {

        // Must keep the same Base64 stdin/stdout framing as the protect script, since
        // ejecutarDpapi serves both.
        String script =
                "$ErrorActionPreference='Stop';"
                        + "Add-Type -AssemblyName System.Security -ErrorAction Stop;"
                        + "$b=[Convert]::FromBase64String([Console]::In.ReadToEnd().Trim());"
                        + "$p=[System.Security.Cryptography.ProtectedData]::Unprotect("
                        + "$b,$null,[System.Security.Cryptography.DataProtectionScope]::LocalMachine);"
                        + "[Console]::Out.Write([Convert]::ToBase64String($p));";

        return ejecutarDpapi(script, datos, "desproteger");
    }

    private byte[] ejecutarDpapi(String script, byte[] datos, String accion) {

        Process proceso = null;

        try {
            // The system property replaces only the executable name; the PowerShell flags and
            // script are still passed unchanged, so the named program must accept them.
            String comando = texto(System.getProperty(PROPIEDAD_COMANDO_DPAPI));
            ProcessBuilder pb = new ProcessBuilder(
                    comando.isEmpty() ? "powershell.exe" : comando,
                    "-NoLogo",
                    "-NoProfile",
                    "-NonInteractive",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-Command",
                    script
            );

            // Merging stderr into stdout means one stream is read; any error text then appears in
            // the failure message, and on success the output must be pure Base64.
            pb.redirectErrorStream(true);

            proceso = pb.start();

            // Closing stdin ends the input, so ReadToEnd returns; left open, the child would wait
            // until the 20-second timeout.
            try (OutputStream entrada = proceso.getOutputStream()) {
                entrada.write(
                        Base64.getEncoder().encode(datos == null ? new byte[0] : datos)
                );
            }

            // Output is read only after the process exits or is killed at 20 seconds.
            boolean finalizado = proceso.waitFor(20, TimeUnit.SECONDS);

            if (!finalizado) {
                proceso.destroyForcibly();
                throw new IllegalStateException(
                        "Windows DPAPI excedió el tiempo máximo al intentar "
                                + accion
                                + " la identidad local."
                );
            }

            // leerTodo appends '\n' to every line; trim removes it before Base64 decoding.
            String salida = leerTodo(proceso.getInputStream()).trim();
            int codigo = proceso.exitValue();

            // A zero exit code with empty output still counts as failure.
            if (codigo != 0 || salida.isEmpty()) {
                throw new IllegalStateException(
                        "Windows DPAPI no pudo "
                                + accion
                                + " la identidad local. Código="
                                + codigo
                                + (salida.isEmpty() ? "" : "; detalle=" + salida)
                );
            }

            // Any non-Base64 text, such as merged warnings, makes decode throw, and the catch
            // below reports it.
            return Base64.getDecoder().decode(salida);
        } catch (Exception ex) {
            // Kills the child on any failure so it cannot outlive the call.
            if (proceso != null) {
                proceso.destroyForcibly();
            }

            throw new IllegalStateException(
                    "No se pudo utilizar Windows DPAPI para "
                            + accion
                            + " la identidad forense local.",
                    ex
            );
        }
    }

    /**
     * Reads to end of stream line by line, rewriting line endings as '\n', and closes the stream.
     */
    private String leerTodo(InputStream in) throws Exception {

        try (BufferedReader lector = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)
        )) {
            StringBuilder sb = new StringBuilder();
            String linea;

            while ((linea = lector.readLine()) != null) {
                sb.append(linea).append('\n');
            }

            return sb.toString();
        }
    }

    private Path resolverArchivoIdentidad() {

        String localAppData = texto(System.getenv("LOCALAPPDATA"));
        Path base;

        // LOCALAPPDATA wins; otherwise the same folder is built from user.home, and with neither
        // value no path can be formed.
        if (!localAppData.isEmpty()) {
            base = Path.of(localAppData);
        } else {
            String userHome = texto(System.getProperty("user.home"));

            if (userHome.isEmpty()) {
                throw new IllegalStateException(
                        "No se pudo determinar LOCALAPPDATA ni user.home."
                );
            }

            base = Path.of(userHome, "AppData", "Local");
        }

        return base
                .resolve("BELDELOR")
                .resolve("Forense")
                .resolve(NOMBRE_ARCHIVO);
    }

    private void intentarOcultarArchivo(Path archivo) {
        try {
            // Works only where the DOS attribute view exists; errors are ignored because the file
            // works the same visible or hidden.
            Files.setAttribute(archivo, "dos:hidden", true);
        } catch (Exception ignorado) {
            // No es esencial.
        }
    }

    private void exigirWindows() {

        // Case-insensitive substring match on os.name; setting the DPAPI command property also
        // lets the check pass on other systems.
        String os = texto(System.getProperty("os.name")).toLowerCase();

        if (!os.contains("windows")
                && texto(System.getProperty(PROPIEDAD_COMANDO_DPAPI)).isEmpty()) {
            throw new IllegalStateException(
                    "La continuidad forense protegida requiere Windows DPAPI. "
                            + "No se habilita un fallback criptográficamente más débil."
            );
        }
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private static String aHex(byte[] bytes) {

        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // Masking maps each byte to 0–255, so byte -1 prints as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    /**
     * Immutable result holder: the secret is cloned on entry and on every read, so callers cannot
     * alter the cached copy.
     */
    public static final class IdentidadLocal {

        private final String idInstalacion;
        private final byte[] secreto;
        private final Path archivoProtegido;

        private IdentidadLocal(
                String idInstalacion,
                byte[] secreto,
                Path archivoProtegido
        ) {
            this.idInstalacion = idInstalacion == null ? "" : idInstalacion;
            // A null secret becomes an empty array, which calcularHmacSha256 rejects.
            this.secreto = secreto == null ? new byte[0] : secreto.clone();
            this.archivoProtegido = archivoProtegido;
        }

        public String getIdInstalacion() {
            return idInstalacion;
        }

        public byte[] getSecreto() {
            return secreto.clone();
        }

        public Path getArchivoProtegido() {
            return archivoProtegido;
        }
    }
}
