package BaseDatos;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Punto único de acceso a SQLite para BELDELOR.
 *
 * Por defecto usa la base local en:
 * %USERPROFILE%/BELDELOR/Soporte/beldelor.db
 *
 * Un entorno 15DX recuperado o una base seleccionada explícitamente
 * tienen prioridad sobre la base por defecto.
 */
public class ConexionSQLite {

    private static final String NOMBRE_CARPETA_SISTEMA = "BELDELOR";
    private static final String NOMBRE_CARPETA_SOPORTE = "Soporte";
    private static final String NOMBRE_BASE_DATOS = "beldelor.db";
    private static final String PROPIEDAD_LOG_CADA_CONEXION = "beldelor.db.log.conexiones";

    /**
     * La base activa se resuelve una sola vez por proceso y queda fijada
     * hasta que se vuelva a resolver tras una recuperación 15DX.
     */
    private static volatile File baseFijadaEnProceso;
    private static final Set<String> URLS_INFORMADAS = ConcurrentHashMap.newKeySet();

    /**
     * Volatile so a change is seen by threads that open connections later.
     */
    private static volatile boolean modoConsultaHistoricaForense = false;

    private ConexionSQLite() {
        // Evita instanciación.
    }

    /**
     * Devuelve una conexión SQLite.
     *
     * Si la base local todavía no existe, se conecta para que SQLite la cree.
     * La inicialización real del esquema la debe ejecutar InicializadorBaseDatos.
     */
    public static Connection obtenerConexion() throws SQLException {
        cargarDriverSQLite();

        File archivoBaseDatos = obtenerArchivoBaseDatos();
        String url = "jdbc:sqlite:" + archivoBaseDatos.getAbsolutePath();
        informarConexion(url);
        Connection conexion = DriverManager.getConnection(url);

        configurarConexion(conexion);

        return conexion;
    }

    private static void informarConexion(String url) {
        boolean informarCadaConexion = Boolean.parseBoolean(
            System.getProperty(PROPIEDAD_LOG_CADA_CONEXION, "false")
        );
        // When per-connection logging is on, the short-circuit skips add(), so the URL is not
        // recorded. Otherwise each URL is printed once per process.
        if (!informarCadaConexion && !URLS_INFORMADAS.add(url)) {
            return;
        }
        System.out.println("[DB] Conexión a la Base de Datos Local:");
        System.out.println("[DB] URL = " + obtenerArchivoBaseDatos().toURI());
    }

    private static void cargarDriverSQLite() {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                "No se encontró el componente de acceso a la Base de Datos Local. "
                    + "Compruebe que la instalación de BELDELOR esté completa y vuelva a intentarlo.",
                e
            );
        }
    }

    private static void configurarConexion(Connection conexion) throws SQLException {
        try (Statement st = conexion.createStatement()) {
            // SQLite turns foreign keys off on every new connection, so this must run on each one.
            // Without it, the ON DELETE CASCADE on detalle_importacion_universal would not run.
            st.execute("PRAGMA foreign_keys = ON;");
            // Waits up to 5000 ms for a lock held by another connection before failing with a busy
            // error.
            st.execute("PRAGMA busy_timeout = 5000;");
            // The flag is read only when a connection opens. Connections already open keep the
            // mode they started with.
            if (modoConsultaHistoricaForense) {
                st.execute("PRAGMA query_only = ON;");
            }
        }
    }

    /**
     * Activa el modo de solo lectura (PRAGMA query_only) para las conexiones
     * que se abran a partir de ahora, usado por la consulta histórica forense.
     */
    public static void establecerModoConsultaHistoricaForense(boolean activo) {
        modoConsultaHistoricaForense = activo;
    }

    public static boolean isModoConsultaHistoricaForense() {
        return modoConsultaHistoricaForense;
    }

    /**
     * Obtiene el archivo de la base de datos activa, resolviéndolo la primera vez.
     *
     * Ruta por defecto:
     * C:/Users/USUARIO/BELDELOR/Soporte/beldelor.db
     */
    public static synchronized File obtenerArchivoBaseDatos() {
        // Synchronized so that concurrent first calls resolve the base only once. The result stays
        // fixed until actualizarBaseTrasRecuperacion15DX runs.
        if (baseFijadaEnProceso == null) {
            baseFijadaEnProceso = resolverBaseAlInicio();
        }
        return baseFijadaEnProceso;
    }

    /**
     * Vuelve a resolver la base activa después de restaurar una copia 15DX,
     * para que las conexiones nuevas usen el entorno recuperado sin reiniciar.
     */
    public static synchronized void actualizarBaseTrasRecuperacion15DX() {
        // If resolution throws, the field is not assigned and the previous base stays active.
        baseFijadaEnProceso = resolverBaseAlInicio();
    }

    // Prioridad: selector de entorno 15DX, luego selector de base, luego la base por defecto.
    private static File resolverBaseAlInicio() {
        File carpeta = new File(System.getProperty("user.home"),
        NOMBRE_CARPETA_SISTEMA + File.separator + NOMBRE_CARPETA_SOPORTE);
        // The second isDirectory check covers mkdirs returning false because the folder appeared
        // in the meantime.
        if (!carpeta.isDirectory() && !carpeta.mkdirs() && !carpeta.isDirectory()) {
            throw new IllegalStateException("No se pudo crear el soporte de BELDELOR: " + carpeta);
        }

        File selector15dx = new File(carpeta, "entorno_activo_15dx.txt");
        if (selector15dx.isFile()) {
            try {
                String nombre = Files.readString(selector15dx.toPath(), StandardCharsets.UTF_8).trim();
                // The name must match exactly. It cannot contain separators, so it always points
                // at a file inside Entornos.
                if (!nombre.matches("beldelor_recuperado_[0-9]{8}_[0-9]{6}_[0-9a-f]{8}\\.db")) {
                    throw new IllegalStateException("Selector 15DX inválido.");
                }
                File anterior = new File(new File(carpeta, "Entornos"), nombre);
                if (!anterior.isFile()) {
                    throw new IllegalStateException("No se encuentra el entorno 15DX.");
                }
                return anterior.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalStateException("Error al leer selector 15DX.", e);
            }
        }

        File selector = new File(carpeta, "base_activa_beldelor.txt");
        if (selector.isFile()) {
            try {
                String ruta = Files.readString(selector.toPath(), StandardCharsets.UTF_8).trim();
                // trim has already removed a trailing newline, so only a path spanning several
                // lines is rejected.
                if (ruta.isBlank() || ruta.indexOf('\n') >= 0 || ruta.indexOf('\r') >= 0) {
                    throw new IllegalStateException("Selector de base inválido.");
                }
                File base = new File(ruta).getCanonicalFile();
                // Unlike the default base, a selected base is never created and must already exist
                // and be readable.
                if (!base.isAbsolute() || !base.isFile() || !base.canRead()) {
                    throw new IllegalStateException("No se encuentra la Base de Datos Local seleccionada: " + base);
                }
                return base;
            } catch (IOException e) {
                throw new IllegalStateException("No pudo leerse la selección de la base.", e);
            }
        }

        // This file may not exist yet. SQLite creates it on the first connection.
        return new File(carpeta, NOMBRE_BASE_DATOS).getAbsoluteFile();
    }

    public static String obtenerRutaBaseDatos() {
        return obtenerArchivoBaseDatos().getAbsolutePath();
    }
}
