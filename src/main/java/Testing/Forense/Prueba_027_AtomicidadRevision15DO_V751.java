/*
 * Runs the event-revision service against a SQLite database created under a temporary user.home,
 * after seeding two events in preparar. A single Analisis from revisar is reused throughout. First
 * it is applied and rolled back at three failure points, then with autocommit on, then with
 * cancellation, and finally committed together with a control row. Between these steps the logical
 * dataset hash, the event id, the row counts and the latitude confirm whether anything persisted.
 * The run ends by checking that a stale analysis is refused, then reads the production sources as
 * text to check call order and commit placement. The static counter numbers every passed check.
 */
package Testing.Forense;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.CambioRevisionForense;

import Servicios.ServicioModoForense;
import Servicios.ServicioRevisionEventosSQLite;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Prueba_027_AtomicidadRevision15DO_V751 {

    /**
     * Incremented only by verificar, so the final message reports how many checks passed.
     */
    private static int verificaciones;

    private Prueba_027_AtomicidadRevision15DO_V751() {
    }

    /**
     * Verifica el commit atómico, los rollback, el rechazo sin transacción
     * explícita, la cancelación y la forma final de persistencia.
     */
    public static void main(final String[] args) throws Exception {
        // The previous user.home and historical-query mode are captured so the finally block can
        // put them back; user.home is restored only when it was set.
        final String original = System.getProperty("user.home");
        final boolean historico =
                ConexionSQLite.isModoConsultaHistoricaForense();
        final Path temporal = Files.createTempDirectory("beldelor-15do-");
        try {
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            // Must be set before inicializar, because the database is created under user.home.
            System.setProperty("user.home", temporal.toString());
            InicializadorBaseDatos.inicializar();
            preparar();
            final ServicioRevisionEventosSQLite servicio =
                    new ServicioRevisionEventosSQLite();

            // The supplier is the cancellation check, and false lets the work run; the same
            // analysis object is reused by every later step.
            final ServicioRevisionEventosSQLite.Analisis analisis =
                    servicio.revisar(() -> false);
            verificar(analisis.getCambios() > 0,
                    "Hay una corrección no destructiva verificable.");
            final String originalHash =
                    new ServicioModoForense().calcularHashLogicoDatasetActual();
            final int id = idEvento();
            // The seeded latitude uses a decimal comma, and it must survive until the successful
            // commit normalizes it to -34.60.
            verificar("-34,60".equals(valor()),
                    "Se preserva el valor inicial de coordenada.");
            verificar(analisis.getResultado()
                    .getEliminacionesPropuestas() == 1,
                    "Las exclusiones se proponen sin eliminar eventos.");

            // Each stage fails at a later point of the same transaction, and each must leave hash,
            // id_evento and row counts exactly as seeded.
            fallo(analisis, originalHash, "DESPUES_CORRECCION");
            fallo(analisis, originalHash, "DESPUES_REGISTRO");
            fallo(analisis, originalHash, "ANTES_COMMIT");
            verificar(idEvento() == id,
                    "Todos los rollback preservan id_evento.");
            verificar(contar("eventos_celda") == 2,
                    "Los rollback no eliminan registros.");
            verificar(contar("revision_15do_control") == 0,
                    "Los rollback no dejan trazas de control parciales.");

            // Autocommit is never turned off on this connection, so the service must refuse to
            // work without an explicit transaction.
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                boolean rechazado = false;
                try {
                    servicio.aplicarEnTransaccion(con, analisis, () -> false);
                } catch (IllegalStateException esperado) {
                    rechazado = true;
                }
                verificar(rechazado,
                        "Se rechaza una corrección sin transacción explícita.");
            }

            try (Connection con = ConexionSQLite.obtenerConexion()) {
                con.setAutoCommit(false);
                boolean cancelado = false;
                try {
                    // The supplier returns true, so the service aborts with CancellationException.
                    // The rollback in finally discards any work done before the abort, whatever
                    // the outcome.
                    servicio.aplicarEnTransaccion(con, analisis, () -> true);
                } catch (CancellationException esperado) {
                    cancelado = true;
                } finally {
                    con.rollback();
                }
                verificar(cancelado,
                        "La cancelación aborta sin confirmar cambios.");
            }
            verificar(originalHash.equals(new ServicioModoForense()
                    .calcularHashLogicoDatasetActual()),
                    "La cancelación conserva el hash lógico exacto.");

            try (Connection con = ConexionSQLite.obtenerConexion()) {
                con.setAutoCommit(false);
                final List<CambioRevisionForense> cambios =
                        servicio.aplicarEnTransaccion(con, analisis,
                                () -> false);
                verificar(cambios.size() == analisis.getCambios(),
                        "La transacción compartida devuelve todas las correcciones.");
                // The control row is written on the same connection before the single commit, so
                // it persists only together with the corrections.
                try (PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO revision_15do_control (etapa) VALUES (?)")) {
                    ps.setString(1, "CONFIRMADO");
                    ps.executeUpdate();
                }
                con.commit();
            }

            verificar("-34.60".equals(valor()),
                    "La coordenada fue normalizada correctamente.");
            verificar(contar("revision_15do_control") == 1,
                    "La constancia de control se confirma en el mismo commit.");
            verificar(idEvento() == id,
                    "El commit conserva id_evento.");
            verificar(contar("eventos_celda") == 2,
                    "Las observaciones excluidas siguen presentes.");
            // Because every earlier attempt rolled back, this is the first point where the hash
            // may differ from the seeded one.
            verificar(!originalHash.equals(new ServicioModoForense()
                    .calcularHashLogicoDatasetActual()),
                    "El hash del dataset cambia únicamente después del commit.");

            boolean obsoleto = false;
            try {
                // The data no longer matches what the analysis saw, so reapplying it must throw
                // IllegalStateException.
                servicio.aplicar(analisis, () -> false);
            } catch (IllegalStateException esperado) {
                obsoleto = true;
            }
            verificar(obsoleto,
                    "Un análisis obsoleto no puede aplicarse nuevamente.");
            comprobarIntegracionFuentes();
            System.out.println("BELDELOR 7.5.1 - FORENSE/PRUEBA_027 - 15DO: OK "
                    + verificaciones + " verificaciones de transacción SQLite y contrato estructural.");
        } finally {
            ConexionSQLite.establecerModoConsultaHistoricaForense(historico);
            if (original != null) {
                System.setProperty("user.home", original);
            }
        }
    }

    /**
     * Seeds event orden 1 with decimal commas in latitude and coverage radius, and orden 2 with a
     * NULL latitude. The analysis must propose exactly one exclusion from these rows. The control
     * table records which transactions committed.
     */
    private static void preparar() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement()) {
            st.execute("CREATE TABLE revision_15do_control ("
                    + "id INTEGER PRIMARY KEY, etapa TEXT NOT NULL)");
            st.execute("INSERT INTO eventos_celda (orden, latitud, longitud,"
                    + " azimut, radio_cobertura, apertura) VALUES"
                    + " (1, '-34,60', '-58.40', '120', '0,8', '90')");
            st.execute("INSERT INTO eventos_celda (orden, latitud, longitud,"
                    + " azimut, radio_cobertura, apertura) VALUES"
                    + " (2, NULL, '-58.40', '120', '0.8', '90')");
        }
    }

    /**
     * Applies the analysis on a manual-commit connection, then throws IllegalStateException at the
     * named stage and rolls back. An unknown stage reaches the AssertionError. That error, like a
     * failed verificar inside the try, is not caught, so it ends the run instead of counting as a
     * rollback.
     */
    private static void fallo(
            final ServicioRevisionEventosSQLite.Analisis analisis,
            final String hashOriginal, final String etapa) throws Exception {
        final ServicioRevisionEventosSQLite servicio =
                new ServicioRevisionEventosSQLite();
        boolean revertido = false;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                final List<CambioRevisionForense> cambios =
                        servicio.aplicarEnTransaccion(con, analisis,
                                () -> false);
                verificar(!cambios.isEmpty(),
                        etapa + ": se alcanzaron las correcciones.");
                if ("DESPUES_CORRECCION".equals(etapa)) {
                    throw new IllegalStateException(etapa);
                }
                try (PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO revision_15do_control (etapa) VALUES (?)")) {
                    ps.setString(1, "PENDIENTE");
                    ps.executeUpdate();
                }
                if ("DESPUES_REGISTRO".equals(etapa)) {
                    throw new IllegalStateException(etapa);
                }
                if ("ANTES_COMMIT".equals(etapa)) {
                    throw new IllegalStateException(etapa);
                }
                throw new AssertionError("Etapa no alcanzada");
            } catch (IllegalStateException ex) {
                con.rollback();
                revertido = true;
            }
        }
        verificar(revertido, etapa + ": transacción revertida.");
        verificar(hashOriginal.equals(new ServicioModoForense()
                .calcularHashLogicoDatasetActual()),
                etapa + ": hash restaurado sin modificar el universo.");
        verificar(contar("revision_15do_control") == 0,
                etapa + ": no quedó una constancia aislada.");
    }

    /**
     * Checks the production sources as text. In aplicarRevisionDatosAtomica, the
     * aplicarEnTransaccion call must precede registrarValidacionEnTransaccion15DO, which must
     * precede con.commit(). The failure path must call the listed helpers. The registration and
     * transactional methods must not commit or roll back themselves. When a signature is absent,
     * extraer returns an empty string, so these checks fail.
     */
    private static void comprobarIntegracionFuentes() throws Exception {
        final Path src = localizarFuentes();
        final String forense = leer(src.resolve(
                "Servicios/ServicioModoForense.java"));
        final String revision = leer(src.resolve(
                "Servicios/ServicioRevisionEventosSQLite.java"));
        final String pantalla = leer(src.resolve(
                "BELDELOR/Pantalla_Principal.java"));
        final String metodo = extraer(forense,
                "public ResultadoRevisionAtomica aplicarRevisionDatosAtomica(");
        final String registro = extraer(forense,
                "private ResultadoRegistroValidacionForense "
                        + "registrarValidacionEnTransaccion15DO(");
        final String accion = extraer(pantalla,
                "private void mostrarResultadoRevision15DM(");
        final String transaccion = extraer(revision,
                "public List<CambioRevisionForense> aplicarEnTransaccion(");
        final int posicionAplicacion =
                posicionInvocacion(metodo, "aplicarEnTransaccion", "con",
                        "analisis");
        final int posicionRegistro =
                posicionInvocacion(metodo,
                        "registrarValidacionEnTransaccion15DO", "con");
        final int posicionCommit = metodo.indexOf("con.commit()");
        verificar(posicionAplicacion >= 0
                        && posicionRegistro > posicionAplicacion
                        && posicionCommit > posicionRegistro,
                "La implementación productiva aplica, sella y confirma en una conexión.");
        verificar(metodo.contains("hacerRollback(con, ex)")
                        && metodo.contains("eliminarReporteNoConfirmado15DO")
                        && metodo.contains("obtenerUltimoHashDatasetAutorizado")
                        && metodo.contains("calcularHashLogicoDataset(con)"),
                "La falla revierte correcciones, sello, auditoría y compensa archivo externo.");
        verificar(registro.contains("insertarValidacionForense(")
                        && registro.contains("insertarModificacionesRevision(")
                        && registro.contains("registrarOperacion(")
                        && registro.contains("servicioAuditoria.registrarForense(")
                        && !registro.contains("con.commit()"),
                "El registro forense incluye operaciones, detalle y auditoría sin commit propio.");
        verificar(accion.contains("if (forense && aplicar)")
                        && accion.contains("aplicarRevisionDatosAtomica(")
                        && accion.indexOf("aplicarRevisionDatosAtomica(")
                        < accion.indexOf("recargarTabla();"),
                "REVISAR de la interfaz invoca la ruta atómica antes de refrescar.");
        verificar(!transaccion.contains("con.commit()")
                        && !transaccion.contains("con.rollback()")
                        && transaccion.contains("WHERE id_evento = ?"),
                "La aplicación transaccional no confirma ni revierte por cuenta propia.");
    }

    /**
     * Builds a regex for a call with given leading arguments. For example,
     * ("aplicarEnTransaccion", "con", "analisis") matches "aplicarEnTransaccion( con, analisis"
     * but not "aplicarEnTransaccion(conexion". Returns the start of the first match, or -1.
     */
    private static int posicionInvocacion(final String fuente,
            final String nombre, final String... argumentosIniciales) {
        final StringBuilder expresion =
                new StringBuilder("\\b").append(Pattern.quote(nombre))
                        .append("\\s*\\(");
        for (int i = 0; i < argumentosIniciales.length; i++) {
            if (i > 0) {
                expresion.append("\\s*,");
            }
            expresion.append("\\s*").append(Pattern.quote(
                    argumentosIniciales[i])).append("\\b");
        }
        final Matcher coincidencia =
                Pattern.compile(expresion.toString()).matcher(fuente);
        return coincidencia.find() ? coincidencia.start() : -1;
    }

    private static String leer(final Path p) throws Exception {
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    /**
     * Climbs at most eight directories from the working directory. It returns src when that holds
     * BELDELOR/Pantalla_Principal.java, or the directory itself when it holds that file directly.
     */
    private static Path localizarFuentes() {
        Path p = Paths.get("").toAbsolutePath();
        for (int i = 0; i < 8 && p != null; i++) {
            if (Files.isRegularFile(p.resolve(
                    "src/BELDELOR/Pantalla_Principal.java"))) {
                return p.resolve("src");
            }
            if (Files.isRegularFile(p.resolve(
                    "BELDELOR/Pantalla_Principal.java"))) {
                return p;
            }
            p = p.getParent();
        }
        throw new IllegalStateException(
                "Ejecutar desde la raíz del proyecto BELDELOR.");
    }

    /**
     * Takes the text from the signature through the brace that closes the first block opened after
     * it. It counts opening and closing brace characters to find that brace. It returns an empty
     * string when the signature, the opening brace or the closing brace is missing.
     */
    private static String extraer(final String contenido,
            final String firma) {
        final int inicioFirma = contenido.indexOf(firma);
        if (inicioFirma < 0) {
            return "";
        }
        final int i = contenido.indexOf('{', inicioFirma);
        int nivel = 0;
        for (int j = i; j < contenido.length() && i >= 0; j++) {
            if (contenido.charAt(j) == '{') {
                nivel++;
            }
            if (contenido.charAt(j) == '}' && --nivel == 0) {
                return contenido.substring(inicioFirma, j + 1);
            }
        }
        return "";
    }

    private static int contar(final String tabla) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT count(*) FROM " + tabla)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Throws if event orden 1 is gone, so a deleted row fails instead of comparing a default id.
     */
    private static int idEvento() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT id_evento FROM eventos_celda WHERE orden=1")) {
            if (!rs.next()) {
                throw new IllegalStateException("Evento no encontrado");
            }
            return rs.getInt(1);
        }
    }

    private static String valor() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT latitud FROM eventos_celda WHERE orden=1")) {
            // An empty string, which never equals the expected latitudes, stands for a missing
            // row.
            return rs.next() ? rs.getString(1) : "";
        }
    }

    private static void verificar(final boolean ok, final String detalle) {
        if (!ok) {
            throw new AssertionError("[FALLO] " + detalle);
        }
        verificaciones++;
        System.out.println("[OK " + verificaciones + "] " + detalle);
    }
}
