/*
 * Runs as a standalone check program for the forensic session model and its DAO insert. It builds
 * a session with fixed values and confirms that the legacy Empresa/Prestataria setter keeps
 * nothing and that the model class declares no field with that name. It then runs the DAO insert
 * against a reflective proxy connection that records the prepared SQL and every bound parameter,
 * and checks the column names, the placeholder count, two parameter positions and the returned ID.
 * Each check goes through comprobar, which numbers it and throws AssertionError at the first
 * failure, so the closing OK line prints only when every check passed.
 */
package Testing.Forense;

import DAO.SesionModoForenseDAO;

import Modelo.EstadoSesionForense;
import Modelo.SesionModoForense;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * V7.5.1 — PARTE 15CY-H.
 * Verifica el retiro funcional de Empresa/Prestataria del alta forense.
 */
public final class Prueba_020_RetiroEmpresaPrestatariaForense_V751 {

    /**
     * Counts the checks that have run; comprobar increments it and the summary prints it twice, so
     * the summary shows checks run over checks run.
     */
    private static int comprobaciones;

    private Prueba_020_RetiroEmpresaPrestatariaForense_V751() {
    }

    public static void main(String[] args) throws Exception {
        SesionModoForense sesion = crearSesion();

        comprobar("EXP-15CYH-001".equals(sesion.getNumeroCausaExpediente()),
                "La causa/expediente forense legítima se conserva.");

        // A non-empty value is passed on purpose, so an empty getter result can only mean the
        // setter discarded it.
        sesion.setEmpresaPrestataria("VALOR_LEGACY_QUE_DEBE_DESCARTARSE");
        comprobar(sesion.getEmpresaPrestataria().isEmpty(),
                "El setter legacy de Empresa/Prestataria descarta el valor.");

        boolean existeCampo = false;
        // getDeclaredFields lists only fields declared directly on SesionModoForense, so a field
        // inherited from a superclass would not be found here.
        for (Field field : SesionModoForense.class.getDeclaredFields()) {
            if ("empresaPrestataria".equals(field.getName())) {
                existeCampo = true;
                break;
            }
        }
        comprobar(!existeCampo, "El modelo ya no almacena un campo Empresa/Prestataria.");

        CapturaJdbc captura = new CapturaJdbc();
        Connection conexion = captura.crearConexion();
        // The DAO receives the proxy connection, so the SQL and parameters it uses are filled into
        // captura during this call and no database is touched.
        long id = new SesionModoForenseDAO().insertar(conexion, sesion);

        // Falls back to an empty string when prepareStatement was never called, so toLowerCase
        // below cannot throw NullPointerException.
        String sql = captura.sql == null ? "" : captura.sql;
        // Lowercasing makes the searches case-insensitive; a column written as EMPRESA_PRESTATARIA
        // still matches "empresa".
        String normalizado = sql.toLowerCase();
        comprobar(!normalizado.contains("empresa"),
                "El INSERT de sesiones_forenses no contiene Empresa.");
        comprobar(!normalizado.contains("prestataria"),
                "El INSERT de sesiones_forenses no contiene Prestataria.");
        comprobar(normalizado.contains("numero_causa_expediente"),
                "El INSERT conserva numero_causa_expediente.");
        // Counts every question mark in the SQL text, including any inside literals or comments,
        // not only JDBC placeholders.
        comprobar(contar(sql, '?') == 44,
                "El INSERT utiliza exactamente 44 parámetros tras retirar Empresa/Prestataria.");
        // The map is keyed by parameter index, so a second set call on the same index overwrites
        // the first and the size counts distinct indexes.
        comprobar(captura.parametros.size() == 44,
                "El DAO enlaza exactamente los 44 parámetros del INSERT.");
        // get(27) looks up the Integer key 27, the 1-based JDBC parameter index, not a list
        // position; index 28 must then hold the carátula.
        comprobar("EXP-15CYH-001".equals(captura.parametros.get(27)),
                "El parámetro 27 sigue correspondiendo a causa/expediente.");
        comprobar("CARATULA-15CYH".equals(captura.parametros.get(28)),
                "Carátula ocupa inmediatamente el lugar posterior a causa/expediente.");
        // 751 is the value the proxy's getLong returns, so this confirms that the DAO reads the
        // generated key from getGeneratedKeys.
        comprobar(id == 751L, "El DAO conserva la devolución del ID generado.");

        System.out.println();
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-H - RETIRO EMPRESA/PRESTATARIA FORENSE: OK "
                + comprobaciones + "/" + comprobaciones);
    }

    private static SesionModoForense crearSesion() {
        SesionModoForense s = new SesionModoForense();
        s.setUuidSesion("15CYH-UUID-CONTROL");
        s.setEstado(EstadoSesionForense.ABIERTA);
        s.setFechaHoraInicio("2026-10-03 00:00:00");
        s.setOperadorNombreApellido("OPERADOR CONTROL");
        s.setOperadorJerarquiaCargo("CONTROL");
        s.setOperadorDependenciaInstitucion("CONTROL");
        s.setOperadorCorreo("control@pruebas.example");
        s.setOperadorObservaciones("CONTROL");
        s.setUsuarioSistema("USUARIO");
        s.setEquipo("PC-CONTROL");
        s.setVersionBeldelor("7.5.1");
        s.setCuiLicencia("CUI-CONTROL");
        s.setCuiIndex("CUI-INDEX-CONTROL");
        s.setIdLicencia("LIC-CONTROL");
        s.setEstadoLicencia("ACTIVA");
        s.setGraciaOfflineConfiguradaDias(90);
        s.setGraciaOfflineEfectivaDias(90);
        s.setTipoLicencia("10");
        s.setModuloForenseHabilitado(true);
        s.setModuloReporteHabilitado(true);
        s.setOrigenValidacionLicencia("PRUEBA");
        s.setActivacionInicialRegistrada(true);
        s.setNumeroCausaExpediente("EXP-15CYH-001");
        s.setCaratula("CARATULA-15CYH");
        s.setAutoridadRequirente("AUTORIDAD");
        s.setUnidadInterviniente("UNIDAD");
        s.setOficioRequerimiento("OFICIO");
        s.setCausaObservaciones("OBSERVACION");
        s.setModoOperacion("LLAMADAS");
        s.setCantidadRegistrosPreexistentes(0);
        s.setHashDatasetPreexistente("HASH-PRE");
        s.setLimpiezaInicialRealizada(true);
        s.setFechaHoraLimpiezaInicial("2026-10-03 00:00:01");
        s.setCantidadRegistrosInicial(0);
        s.setHashDatasetInicial("HASH-INICIAL");
        return s;
    }

    /**
     * Scans the text once and counts exact matches of the character; an empty text gives 0.
     */
    private static int contar(String texto, char caracter) {
        int total = 0;
        for (int i = 0; i < texto.length(); i++) {
            if (texto.charAt(i) == caracter) {
                total++;
            }
        }
        return total;
    }

    /**
     * The counter is incremented before the test, so the failure message carries the number of the
     * failing check.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + descripcion);
        }
        System.out.println("[OK " + comprobaciones + "] " + descripcion);
    }

    /**
     * One handler serves the connection, statement and result-set proxies; invoke tells them apart
     * with instanceof on the proxy, and all three share sql, parametros and claveEntregada.
     */
    private static final class CapturaJdbc implements InvocationHandler {
        private String sql;
        private final Map<Integer, Object> parametros = new LinkedHashMap<>();
        private boolean claveEntregada;

        Connection crearConexion() {
            return (Connection) Proxy.newProxyInstance(
                    Connection.class.getClassLoader(),
                    new Class[]{Connection.class},
                    this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String nombre = method.getName();
            if (proxy instanceof Connection && "prepareStatement".equals(nombre)) {
                // Matches any prepareStatement overload and keeps only the SQL of the most recent
                // call.
                sql = (String) args[0];
                return Proxy.newProxyInstance(
                        PreparedStatement.class.getClassLoader(),
                        new Class[]{PreparedStatement.class},
                        this);
            }

            if (proxy instanceof PreparedStatement) {
                // Records any set method whose first argument is an Integer index; for
                // setNull(int, int) the stored value is the SQL type code.
                if (nombre.startsWith("set") && args != null
                        && args.length >= 2 && args[0] instanceof Integer) {
                    parametros.put((Integer) args[0], args[1]);
                    return null;
                }
                if ("executeUpdate".equals(nombre)) {
                    return 1;
                }
                if ("getGeneratedKeys".equals(nombre)) {
                    // The flag is reset for each new generated-keys result set, so each one yields
                    // exactly one row.
                    claveEntregada = false;
                    return Proxy.newProxyInstance(
                            ResultSet.class.getClassLoader(),
                            new Class[]{ResultSet.class},
                            this);
                }
            }

            if (proxy instanceof ResultSet) {
                if ("next".equals(nombre)) {
                    // The first next call reports a row and every later call reports none, so a
                    // read loop stops after one key.
                    if (!claveEntregada) {
                        claveEntregada = true;
                        return true;
                    }
                    return false;
                }
                if ("getLong".equals(nombre)) {
                    // Returns 751 for any column index or label.
                    return 751L;
                }
            }

            // Methods shared by all three proxy kinds are answered here, so closing and wrapper
            // checks do nothing and report nothing.
            if ("close".equals(nombre)) {
                return null;
            }
            if ("isClosed".equals(nombre)) {
                return false;
            }
            if ("unwrap".equals(nombre)) {
                return null;
            }
            if ("isWrapperFor".equals(nombre)) {
                return false;
            }

            // Any other method gets a zero or false of its primitive return type, because a proxy
            // whose handler returns null for a primitive return type throws NullPointerException;
            // object return types get null.
            Class<?> tipo = method.getReturnType();
            if (tipo == boolean.class) {
                return false;
            }
            if (tipo == int.class) {
                return 0;
            }
            if (tipo == long.class) {
                return 0L;
            }
            if (tipo == double.class) {
                return 0.0d;
            }
            if (tipo == float.class) {
                return 0.0f;
            }
            if (tipo == short.class) {
                return (short) 0;
            }
            if (tipo == byte.class) {
                return (byte) 0;
            }
            if (tipo == char.class) {
                return (char) 0;
            }
            return null;
        }
    }
}
