/*
 * Manages local SQLite database files: creating, inspecting, backing up, restoring as a copy and
 * choosing the file the next start will open. Every write goes to a path that destinoNuevo has
 * confirmed is free and is deleted on failure, so no existing file is replaced; other files are
 * read through read-only connections. Copies use VACUUM INTO and so carry the UUID row of
 * metadatos_instancia_beldelor, which restore compares to confirm the copy matches its source. The
 * selector file in the support folder, replaced atomically, is the only link to the next start,
 * and exigirBaseEstableParaSesionForense reads it back to detect a pending switch.
 */
package Servicios;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import org.sqlite.SQLiteConfig;

/**
 * Administración de las Bases de Datos Locales de BELDELOR.
 *
 * <p>La base activa la resuelve ConexionSQLite una sola vez por proceso. Elegir otra base sólo
 * escribe el selector {@code base_activa_beldelor.txt} de la carpeta de soporte: el cambio se
 * aplica en el próximo inicio, nunca sobre las conexiones de la ejecución actual. Cada base
 * conserva su identidad lógica (UUID) en {@code metadatos_instancia_beldelor}, también en sus
 * respaldos.</p>
 */
public final class GestorBasesLocales {

    /**
     * SELECTOR holds an absolute database path written by escribirSelector; SELECTOR_15DX holds a
     * file name that is resolved under Entornos in the support folder.
     */
    private static final String SELECTOR = "base_activa_beldelor.txt";
    private static final String SELECTOR_15DX = "entorno_activo_15dx.txt";
    /**
     * Only whether this file exists is checked; its content is never read here.
     */
    private static final String MARCA_RECUPERACION_15DX = "recuperacion_15dx2.pendiente";
    /**
     * Key of the single metadata row holding the logical UUID.
     */
    private static final String CLAVE_UUID_BASE = "uuid_base";
    private static final DateTimeFormatter FORMATO_FECHA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Only static helpers; no instances are created.
     */
    private GestorBasesLocales() {
    }

    /**
     * Identificación de una Base de Datos Local: archivo, UUID lógico, versión de esquema y la
     * sesión forense ABIERTA que contiene ("" si no hay ninguna).
     */
    public static final class Info {
        public final Path ruta;
        public final String uuid;
        public final int esquema;
        public final String sesionAbierta;

        private Info(Path ruta, String uuid, int esquema, String sesionAbierta) {
            this.ruta = ruta;
            this.uuid = uuid == null ? "" : uuid;
            this.esquema = esquema;
            this.sesionAbierta = sesionAbierta == null ? "" : sesionAbierta;
        }

        public String nombre() {
            // inspeccionar only builds Info for a regular file, so ruta has a file name here.
            return ruta.getFileName().toString();
        }
    }

    /** Carpeta de soporte de BELDELOR del usuario: ~/BELDELOR/Soporte. */
    public static Path carpetaSoporte() {
        // Rebuilt from user.home on every call; escribirSelector creates the folder when it
        // writes.
        return Path.of(System.getProperty("user.home"), "BELDELOR", "Soporte");
    }

    /** Archivo SQLite que usan las conexiones de esta ejecución. */
    public static Path baseActiva() {
        return ConexionSQLite.obtenerArchivoBaseDatos().toPath();
    }

    /** Asigna un UUID lógico a la base activa si todavía no lo tiene. */
    public static void asegurarIdentidadActiva() {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Does nothing when a UUID already exists, so repeated calls keep the same identity.
            asegurarUuidBase(con);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo asegurar la identidad de la Base de Datos Local.", ex);
        }
    }

    /**
     * Rechaza crear, abrir o restaurar otra base mientras la base activa contiene una sesión
     * forense ABIERTA. En consulta histórica la base activa no se modifica y el cambio se admite.
     */
    public static void bloquearCambioPorContexto() {
        // In historical query mode this returns before any connection is opened.
        if (ConexionSQLite.isModoConsultaHistoricaForense()) {
            return;
        }
        String abierta;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            abierta = sesionAbierta(con);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo comprobar el estado forense de la Base de Datos Local activa.", ex);
        }
        // A non-empty UUID of the newest ABIERTA session blocks the switch, and that UUID is
        // included in the message.
        if (!abierta.isEmpty()) {
            throw new IllegalStateException("La Base de Datos Local activa contiene la sesión forense ABIERTA "
                    + abierta + ". Finalícela antes de crear, abrir o restaurar otra base.");
        }
    }

    /** Crea una base nueva con el esquema completo y un UUID propio. Nunca sobrescribe. */
    public static Info crearNueva(Path destino) {
        // destinoNuevo throws before anything is created, so the cleanup in the catch can only
        // delete a file this call made.
        Path ruta = destinoNuevo(destino);
        try {
            crearCarpetaPadre(ruta);
            // The schema must be in place first, because asegurarUuidBase inserts into
            // metadatos_instancia_beldelor.
            InicializadorBaseDatos.inicializarEnArchivo(ruta);
            // Opened directly on the new path rather than through the process-wide active
            // connection, so the UUID is written into the new file.
            try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + ruta)) {
                asegurarUuidBase(con);
            }
        } catch (IOException | SQLException | RuntimeException ex) {
            eliminarSilencioso(ruta);
            throw new IllegalStateException("No se pudo crear la Base de Datos Local " + ruta + ".", ex);
        }
        // Reading the file back through inspeccionar also confirms that the two required tables
        // exist.
        return inspeccionar(ruta);
    }

    /** Lee la identificación de una base sin modificarla. */
    public static Info inspeccionar(Path archivo) {
        Path ruta = absoluta(archivo);
        if (!Files.isRegularFile(ruta)) {
            throw new IllegalArgumentException("No existe la Base de Datos Local: " + ruta);
        }
        try (Connection con = abrirSoloLectura(ruta)) {
            // A readable SQLite file that lacks either table is rejected.
            if (!existeTabla(con, "eventos_celda") || !existeTabla(con, "sesiones_forenses")) {
                throw new IllegalStateException("El archivo no es una Base de Datos Local de BELDELOR: " + ruta);
            }
            int esquema;
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("PRAGMA user_version;")) {
                esquema = rs.next() ? rs.getInt(1) : 0;
            }
            // sesionAbierta picks the ABIERTA session with the highest id_sesion.
            return new Info(ruta, leerUuidBase(con), esquema, sesionAbierta(con));
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo leer la Base de Datos Local " + ruta + ".", ex);
        }
    }

    public static Info informacionActiva() {
        return inspeccionar(baseActiva());
    }

    /**
     * Deja la base elegida como base activa del próximo inicio. La ejecución actual continúa con
     * la base que ya tenía.
     */
    public static void seleccionarParaProximoInicio(Path ruta) {
        // The selector only ever receives a path that passed inspeccionar, stored absolute and
        // normalized.
        Info info = inspeccionar(ruta);
        escribirSelector(info.ruta);
    }

    /**
     * Copia consistente de la base activa (VACUUM INTO) y su archivo .sha256. La copia conserva
     * el UUID de la base original. Nunca sobrescribe un archivo existente.
     */
    public static Path respaldar(Path destino) {
        Path ruta = destinoNuevo(destino);
        try {
            crearCarpetaPadre(ruta);
            // The source is the active file, copied through a read-only connection so the running
            // base is not modified.
            copiarConsistente(absoluta(baseActiva()), ruta);
            // Example of the sidecar text: "<hex hash>  copia.db" plus a newline; restoring reads
            // only the first whitespace-separated token.
            Files.writeString(archivoSha256(ruta), sha256(ruta) + "  " + ruta.getFileName() + "\n",
                    StandardCharsets.UTF_8);
            return ruta;
        } catch (IOException | SQLException | RuntimeException ex) {
            eliminarSilencioso(ruta);
            throw new IllegalStateException("No se pudo crear la copia de seguridad " + ruta + ".", ex);
        }
    }

    /**
     * Restaura un respaldo como una base NUEVA: verifica su SHA-256 registrado (si existe), lo
     * copia en forma consistente y comprueba la copia. La base activa no se toca.
     */
    public static Path restaurarComoCopia(Path origen, Path destino) {
        Path desde = absoluta(origen);
        Path hacia = destinoNuevo(destino);
        // Compared in canonical form so that another spelling of the active file's path is also
        // refused.
        if (canonica(hacia).equals(canonica(baseActiva()))) {
            throw new IllegalStateException("La restauración no puede escribir sobre la base activa.");
        }
        // The source is validated before any write, and its UUID is kept for the check after
        // copying.
        Info info = inspeccionar(desde);
        try {
            Path sidecar = archivoSha256(desde);
            if (Files.isRegularFile(sidecar)) {
                // Only the first token is compared, ignoring case, so an uppercase hash matches
                // the lowercase value that sha256 returns. Without a sidecar this check is
                // skipped.
                String registrado = Files.readString(sidecar, StandardCharsets.UTF_8).trim().split("\\s+")[0];
                if (!registrado.equalsIgnoreCase(sha256(desde))) {
                    throw new IllegalStateException("El respaldo no coincide con su SHA-256 registrado. No se restaurará.");
                }
            }
            crearCarpetaPadre(hacia);
            copiarConsistente(desde, hacia);
            try (Connection con = abrirSoloLectura(hacia);
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("PRAGMA integrity_check;")) {
                // The copy must return "ok" as the first integrity_check row and carry the same
                // UUID as the source; otherwise the catch deletes it.
                if (!rs.next() || !"ok".equalsIgnoreCase(rs.getString(1))
                        || !info.uuid.equals(leerUuidBase(con))) {
                    throw new IllegalStateException("La copia restaurada no superó la verificación de integridad.");
                }
            }
            return hacia;
        } catch (IOException | SQLException | RuntimeException ex) {
            // hacia did not exist before this call, so this removes only what the call created.
            eliminarSilencioso(hacia);
            throw new IllegalStateException("No se pudo restaurar el respaldo " + desde + ".", ex);
        }
    }

    /**
     * Una sesión forense sólo se inicia sobre la base que la ejecución está usando: rechaza el
     * inicio si hay un cambio de base pendiente para el próximo arranque o una recuperación 15DX
     * sin completar.
     */
    public static void exigirBaseEstableParaSesionForense() {
        Path soporte = carpetaSoporte();
        // The recovery marker is checked before the selectors are read.
        if (Files.exists(soporte.resolve(MARCA_RECUPERACION_15DX))) {
            throw new IllegalStateException("Existe una recuperación 15DX pendiente. Reinicie BELDELOR antes de iniciar una sesión forense.");
        }
        Path activa = canonica(baseActiva());
        Path seleccionada;
        try {
            Path selector15dx = soporte.resolve(SELECTOR_15DX);
            Path selector = soporte.resolve(SELECTOR);
            // Precedence: the 15DX selector, then the normal selector, then the default
            // beldelor.db. For example, a 15DX selector holding "x.db" means
            // soporte/Entornos/x.db.
            if (Files.isRegularFile(selector15dx)) {
                seleccionada = soporte.resolve("Entornos")
                        .resolve(Files.readString(selector15dx, StandardCharsets.UTF_8).trim());
            } else if (Files.isRegularFile(selector)) {
                seleccionada = Path.of(Files.readString(selector, StandardCharsets.UTF_8).trim());
            } else {
                seleccionada = soporte.resolve("beldelor.db");
            }
        } catch (IOException | RuntimeException ex) {
            throw new IllegalStateException("No se pudo leer la selección de la Base de Datos Local.", ex);
        }
        // Both paths are canonical, so two spellings of the same file do not count as a pending
        // change.
        if (!canonica(seleccionada).equals(activa)) {
            throw new IllegalStateException("Hay un cambio de Base de Datos Local pendiente para el próximo inicio ("
                    + seleccionada.getFileName() + "). La ejecución actual usa "
                    + activa.getFileName() + ". Reinicie BELDELOR antes de iniciar una sesión forense.");
        }
    }

    /** UUID de la base vinculada a la sesión; nunca lanza, porque se usa dentro de informes. */
    public static String uuidDeSesion(String uuidSesion) {
        String sql = "SELECT v.uuid_base FROM vinculaciones_sesion_forense v "
                + "JOIN sesiones_forenses s ON s.id_sesion = v.id_sesion "
                + "WHERE s.uuid_sesion = ? LIMIT 1;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            // null is searched as an empty string, and other values are trimmed.
            ps.setString(1, uuidSesion == null ? "" : uuidSesion.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString(1) != null && !rs.getString(1).isBlank()) {
                    return rs.getString(1).trim();
                }
            }
            // Two sentinels: NO_REGISTRADO when the query ran but found no non-blank link, and
            // NO_DISPONIBLE when the connection or the query failed.
            return "NO_REGISTRADO";
        } catch (SQLException | RuntimeException ex) {
            return "NO_DISPONIBLE";
        }
    }

    /**
     * Selecciona como próxima base el entorno nuevo creado por la recuperación 15DX. Sólo acepta
     * un archivo existente dentro de la carpeta Entornos del soporte.
     */
    public static void activarBaseRecuperada15DX(Path nueva) {
        Path ruta = absoluta(nueva);
        Path entornos = absoluta(carpetaSoporte().resolve("Entornos"));
        // The file must exist, sit directly in Entornos rather than in a subfolder, and carry the
        // recovery prefix in its name.
        if (!Files.isRegularFile(ruta) || !entornos.equals(ruta.getParent())
                || !ruta.getFileName().toString().startsWith("beldelor_recuperado_")) {
            throw new IllegalStateException("El entorno recuperado no es válido: " + ruta);
        }
        escribirSelector(ruta);
    }

    /** UUID lógico de la base de la conexión; lo crea si falta. */
    static String asegurarUuidBase(Connection con) throws SQLException {
        String uuid = leerUuidBase(con);
        if (!uuid.isEmpty()) {
            return uuid;
        }
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT OR IGNORE INTO metadatos_instancia_beldelor (clave, valor, fecha_hora) VALUES (?, ?, ?);")) {
            ps.setString(1, CLAVE_UUID_BASE);
            ps.setString(2, UUID.randomUUID().toString());
            ps.setString(3, LocalDateTime.now().format(FORMATO_FECHA_HORA));
            ps.executeUpdate();
        }
        return leerUuidBase(con);
    }

    /** UUID lógico de la base de la conexión, o "" si no lo tiene. */
    static String leerUuidBase(Connection con) throws SQLException {
        // A file without this table reports an empty UUID instead of failing, which lets
        // inspeccionar still describe it.
        if (!existeTabla(con, "metadatos_instancia_beldelor")) {
            return "";
        }
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT valor FROM metadatos_instancia_beldelor WHERE clave = ?;")) {
            ps.setString(1, CLAVE_UUID_BASE);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(1) != null ? rs.getString(1).trim() : "";
            }
        }
    }

    private static String sesionAbierta(Connection con) throws SQLException {
        if (!existeTabla(con, "sesiones_forenses")) {
            return "";
        }
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT uuid_sesion FROM sesiones_forenses WHERE estado = ? ORDER BY id_sesion DESC LIMIT 1;")) {
            ps.setString(1, "ABIERTA");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(1) != null ? rs.getString(1).trim() : "";
            }
        }
    }

    static boolean existeTabla(Connection con, String tabla) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1;")) {
            ps.setString(1, tabla);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static Connection abrirSoloLectura(Path ruta) throws SQLException {
        SQLiteConfig config = new SQLiteConfig();
        // Read-only, so inspecting or copying a file never writes to it.
        config.setReadOnly(true);
        return DriverManager.getConnection("jdbc:sqlite:" + ruta, config.toProperties());
    }

    /** VACUUM INTO produce una copia transaccionalmente consistente sin modificar el origen. */
    private static void copiarConsistente(Path origen, Path destino) throws SQLException {
        try (Connection con = abrirSoloLectura(origen);
             PreparedStatement ps = con.prepareStatement("VACUUM INTO ?;")) {
            // The target path is bound as a parameter; SQLite refuses VACUUM INTO when the target
            // already holds data, and destinoNuevo has already ensured it does not exist.
            ps.setString(1, destino.toString());
            ps.execute();
        }
    }

    /** El selector se reemplaza de forma atómica para que nunca quede a medio escribir. */
    private static void escribirSelector(Path base) {
        Path soporte = carpetaSoporte();
        Path selector = soporte.resolve(SELECTOR);
        // A random temporary name in the same folder keeps the move within one file system, which
        // ATOMIC_MOVE needs.
        Path temporal = soporte.resolve(SELECTOR + ".tmp-" + UUID.randomUUID());
        try {
            Files.createDirectories(soporte);
            Files.writeString(temporal, base.toString(), StandardCharsets.UTF_8);
            // Where the file system cannot move atomically, Files.move throws an IOException; the
            // catch then deletes the temporary file.
            Files.move(temporal, selector, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            eliminarSilencioso(temporal);
            throw new IllegalStateException("No se pudo registrar la Base de Datos Local para el próximo inicio.", ex);
        }
    }

    private static Path archivoSha256(Path base) {
        // Example: copia.db maps to copia.db.sha256 in the same folder.
        return base.resolveSibling(base.getFileName() + ".sha256");
    }

    private static String sha256(Path archivo) {
        // Lowercased with Locale.ROOT, so the sidecar text and the comparison do not depend on the
        // default locale.
        return new ServicioHashForense().calcularSha256Archivo(archivo.toFile()).toLowerCase(Locale.ROOT);
    }

    /** Ruta absoluta de un destino nuevo: nunca se sobrescribe un archivo existente. */
    private static Path destinoNuevo(Path destino) {
        Path ruta = absoluta(destino);
        if (Files.exists(ruta)) {
            throw new IllegalStateException("Ya existe un archivo en " + ruta + ". No se sobrescribirá.");
        }
        return ruta;
    }

    private static void crearCarpetaPadre(Path ruta) throws IOException {
        if (ruta.getParent() != null) {
            Files.createDirectories(ruta.getParent());
        }
    }

    private static Path absoluta(Path ruta) {
        if (ruta == null) {
            throw new IllegalArgumentException("Ruta de Base de Datos Local vacía.");
        }
        // Relative paths resolve against the working directory, and normalize removes "." and
        // ".."; for example "datos/../b.db" becomes b.db directly under the working directory.
        return ruta.toAbsolutePath().normalize();
    }

    /** Ruta real (enlaces resueltos) cuando el archivo existe; si no, la ruta absoluta. */
    private static Path canonica(Path ruta) {
        Path absoluta = absoluta(ruta);
        try {
            // getCanonicalFile resolves symbolic links and redundant parts of the path; any
            // IOException falls back to the absolute path.
            return absoluta.toFile().getCanonicalFile().toPath();
        } catch (IOException ex) {
            return absoluta;
        }
    }

    private static void eliminarSilencioso(Path ruta) {
        try {
            Files.deleteIfExists(ruta);
        } catch (IOException ignorado) {
            // La limpieza no debe ocultar el error original.
        }
    }
}
