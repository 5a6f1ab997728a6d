/*
 * Captures a one-time snapshot of the active forensic session for an analytic report: case and
 * operator data, license fields, initial and current dataset counts and hashes, the
 * operations-chain hash and the forensic configuration hash. Apart from their initial values, the
 * fields are set only in capturar, and the getters just read them, so a captured instance does not
 * change afterwards. When there is no active session with an id, the instance stays inactive, with
 * empty strings and zero counts.
 */
package Servicios;

import Modelo.ConfiguracionForenseSesion;
import Modelo.SesionModoForense;

final class ConstanciaForenseReporteAnalitico {
    /**
     * True only when capturar found a session with an id on both reads; when false, every other
     * field keeps its empty or zero default.
     */
    private boolean activa;
    private String uuidSesion = "";
    private String estadoSesion = "";
    private String fechaHoraInicio = "";
    private String operador = "";
    private String jerarquiaCargo = "";
    private String dependenciaInstitucion = "";
    private String causaExpediente = "";
    private String caratula = "";
    private String autoridadRequirente = "";
    private String unidadInterviniente = "";
    private String oficioRequerimiento = "";
    private String usuarioSistema = "";
    private String equipo = "";
    private String versionBeldelor = "";
    private String cuiIndex = "";
    private String idLicencia = "";
    private String tipoLicencia = "";
    private String estadoLicencia = "";
    private String origenValidacionLicencia = "";
    private int registrosIniciales;
    private String hashDatasetInicial = "";
    private int registrosDatasetActual;
    private String hashDatasetActual = "";
    private String hashCadenaOperacionesInicioEmision = "";
    private String hashConfiguracionForense = "";

    /**
     * Uses one ServicioModoForense instance throughout: it reads the active session, runs the
     * dataset integrity verification, reads the session again and copies its fields, then asks the
     * same service for the current count, the current hash and the active configuration.
     */
    static ConstanciaForenseReporteAnalitico capturar() {
        final ConstanciaForenseReporteAnalitico salida = new ConstanciaForenseReporteAnalitico();
        final ServicioModoForense servicio = new ServicioModoForense();
        SesionModoForense sesion = servicio.obtenerSesionActiva();
        // With no session, or one without an id, verification is skipped and the inactive default
        // instance is returned.
        if (sesion == null || sesion.getIdSesion() == null) {
            return salida;
        }
        servicio.verificarIntegridadDatasetSesionActiva();
        // The session is read again after verification so the copied values are those the service
        // returns once that call has run; the checks repeat because this read can also yield no
        // session.
        sesion = servicio.obtenerSesionActiva();
        if (sesion == null || sesion.getIdSesion() == null) {
            return salida;
        }
        salida.activa = true;
        salida.uuidSesion = safe(sesion.getUuidSesion());
        salida.estadoSesion = sesion.getEstado() == null ? "" : sesion.getEstado().name();
        salida.fechaHoraInicio = safe(sesion.getFechaHoraInicio());
        salida.operador = safe(sesion.getOperadorNombreApellido());
        salida.jerarquiaCargo = safe(sesion.getOperadorJerarquiaCargo());
        salida.dependenciaInstitucion = safe(sesion.getOperadorDependenciaInstitucion());
        salida.causaExpediente = safe(sesion.getNumeroCausaExpediente());
        salida.caratula = safe(sesion.getCaratula());
        salida.autoridadRequirente = safe(sesion.getAutoridadRequirente());
        salida.unidadInterviniente = safe(sesion.getUnidadInterviniente());
        salida.oficioRequerimiento = safe(sesion.getOficioRequerimiento());
        salida.usuarioSistema = safe(sesion.getUsuarioSistema());
        salida.equipo = safe(sesion.getEquipo());
        salida.versionBeldelor = safe(sesion.getVersionBeldelor());
        salida.cuiIndex = safe(sesion.getCuiIndex());
        salida.idLicencia = safe(sesion.getIdLicencia());
        salida.tipoLicencia = safe(sesion.getTipoLicencia());
        salida.estadoLicencia = safe(sesion.getEstadoLicencia());
        salida.origenValidacionLicencia = safe(sesion.getOrigenValidacionLicencia());
        // Negative counts are clamped to zero, e.g. -3 becomes 0 while 120 stays 120; the current
        // count below is treated the same way.
        salida.registrosIniciales = Math.max(0, sesion.getCantidadRegistrosInicial());
        salida.hashDatasetInicial = safe(sesion.getHashDatasetInicial());
        // Unlike the initial count and hash, which are stored on the session, the current ones are
        // computed by the service at capture time.
        salida.registrosDatasetActual = Math.max(0, servicio.obtenerCantidadRegistrosDatasetActual());
        salida.hashDatasetActual = safe(servicio.calcularHashLogicoDatasetActual());
        salida.hashCadenaOperacionesInicioEmision = safe(sesion.getHashOperaciones());
        final ConfiguracionForenseSesion configuracion = servicio.obtenerConfiguracionForenseActiva();
        // Without an active configuration the hash stays empty.
        if (configuracion != null) {
            salida.hashConfiguracionForense = safe(configuracion.getHashConfiguracionSha256());
        }
        return salida;
    }

    /**
     * False means every other getter returns empty strings or zeros rather than session data.
     */
    boolean isActiva() {
        return activa;
    }

    String getUuidSesion() {
        return uuidSesion;
    }

    String getEstadoSesion() {
        return estadoSesion;
    }

    String getFechaHoraInicio() {
        return fechaHoraInicio;
    }

    String getOperador() {
        return operador;
    }

    String getJerarquiaCargo() {
        return jerarquiaCargo;
    }

    String getDependenciaInstitucion() {
        return dependenciaInstitucion;
    }

    String getCausaExpediente() {
        return causaExpediente;
    }

    String getCaratula() {
        return caratula;
    }

    String getAutoridadRequirente() {
        return autoridadRequirente;
    }

    String getUnidadInterviniente() {
        return unidadInterviniente;
    }

    String getOficioRequerimiento() {
        return oficioRequerimiento;
    }

    String getUsuarioSistema() {
        return usuarioSistema;
    }

    String getEquipo() {
        return equipo;
    }

    String getVersionBeldelor() {
        return versionBeldelor;
    }

    String getCuiIndex() {
        return cuiIndex;
    }

    String getIdLicencia() {
        return idLicencia;
    }

    String getTipoLicencia() {
        return tipoLicencia;
    }

    String getEstadoLicencia() {
        return estadoLicencia;
    }

    String getOrigenValidacionLicencia() {
        return origenValidacionLicencia;
    }

    int getRegistrosIniciales() {
        return registrosIniciales;
    }

    String getHashDatasetInicial() {
        return hashDatasetInicial;
    }

    int getRegistrosDatasetActual() {
        return registrosDatasetActual;
    }

    String getHashDatasetActual() {
        return hashDatasetActual;
    }

    String getHashCadenaOperacionesInicioEmision() {
        return hashCadenaOperacionesInicioEmision;
    }

    String getHashConfiguracionForense() {
        return hashConfiguracionForense;
    }

    /**
     * Null becomes an empty string and other values are trimmed, so no getter ever returns null.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
