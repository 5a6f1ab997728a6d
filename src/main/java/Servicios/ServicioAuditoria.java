/*
 * Builds audit records stamped with the current time, the system user name, the host name and an
 * operating mode, and hands them to AuditoriaDAO, which also lists and deletes them. registrar
 * writes an ordinary record and swallows any error, while registrarForense writes one on the
 * caller's connection with forensic session, operation and hash values and lets SQLException reach
 * the caller.
 */
package Servicios;

import DAO.AuditoriaDAO;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import Modelo.RegistroAuditoria;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class ServicioAuditoria {

    private static final DateTimeFormatter FORMATO_FECHA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AuditoriaDAO auditoriaDAO;

    public ServicioAuditoria() {
        this.auditoriaDAO = new AuditoriaDAO();
    }

    /**
     * Never throws: any failure, including one from the DAO, is printed and the record is lost.
     * The mode comes from the saved user settings, with no forensic ids and an empty hash.
     */
    public void registrar(String modulo, String accion, String detalle, int cantidadRegistros) {
        try {
            RegistroAuditoria registro = construirRegistro(
                    modulo,
                    accion,
                    detalle,
                    cantidadRegistros,
                    obtenerModoOperacionActual(),
                    false,
                    null,
                    null,
                    ""
            );
            auditoriaDAO.insertar(registro);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the mode from the caller instead of the settings and passes the connection to the DAO,
     * so the insert can share the caller's transaction; failures propagate.
     */
    public void registrarForense(Connection conexion,
                                 String modulo,
                                 String accion,
                                 String detalle,
                                 int cantidadRegistros,
                                 String modoOperacion,
                                 long idSesionForense,
                                 long idOperacionForense,
                                 String hashOperacionForense) throws SQLException {
        RegistroAuditoria registro = construirRegistro(
                modulo,
                accion,
                detalle,
                cantidadRegistros,
                modoOperacion,
                true,
                idSesionForense,
                idOperacionForense,
                hashOperacionForense
        );
        auditoriaDAO.insertar(conexion, registro);
    }

    public List<RegistroAuditoria> listarUltimos(int limite) {
        return auditoriaDAO.listarUltimos(limite);
    }

    public void limpiarAuditoria() {
        auditoriaDAO.eliminarTodos();
    }

    private RegistroAuditoria construirRegistro(String modulo,
                                                String accion,
                                                String detalle,
                                                int cantidadRegistros,
                                                String modoOperacion,
                                                boolean modoForenseActivo,
                                                Long idSesionForense,
                                                Long idOperacionForense,
                                                String hashOperacionForense) {
        RegistroAuditoria registro = new RegistroAuditoria();
        // Local time is formatted as year-month-day followed by 24-hour time to the second.
        registro.setFechaHora(LocalDateTime.now().format(FORMATO_FECHA_HORA));
        registro.setModulo(modulo);
        registro.setAccion(accion);
        registro.setDetalle(detalle);
        registro.setCantidadRegistros(cantidadRegistros);
        registro.setUsuarioSistema(obtenerUsuarioSistema());
        registro.setEquipo(obtenerEquipo());
        registro.setModoOperacion(modoOperacion);
        registro.setModoForenseActivo(modoForenseActivo);
        registro.setIdSesionForense(idSesionForense);
        registro.setIdOperacionForense(idOperacionForense);
        registro.setHashOperacionForense(hashOperacionForense);
        return registro;
    }

    /**
     * Returns the trimmed user.name property, or "No identificado" when it is missing or blank or
     * reading it throws.
     */
    private String obtenerUsuarioSistema() {
        try {
            String usuario = System.getProperty("user.name");
            if (usuario == null || usuario.trim().isEmpty()) {
                return "No identificado";
            }
            return usuario.trim();
        } catch (Exception e) {
            return "No identificado";
        }
    }

    private String obtenerEquipo() {
        try {
            // The lookup can throw when the local name cannot be resolved; that case and a null
            // name both give "No identificado".
            InetAddress localHost = InetAddress.getLocalHost();
            if (localHost == null || localHost.getHostName() == null) {
                return "No identificado";
            }
            return localHost.getHostName();
        } catch (Exception e) {
            return "No identificado";
        }
    }

    /**
     * Falls back to "LLAMADAS" when the settings cannot be loaded or hold no mode.
     */
    private String obtenerModoOperacionActual() {
        try {
            AjustesUsuario ajustes = AjustesManager.cargar();
            if (ajustes == null || ajustes.getModoOperacion() == null) {
                return "LLAMADAS";
            }
            return ajustes.getModoOperacion();
        } catch (Exception e) {
            return "LLAMADAS";
        }
    }
}
