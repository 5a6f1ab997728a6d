/*
 * Holds the mutable record of one forensic-mode session as plain getters and setters, grouped into
 * identification, operator, license, case, operation and integrity data. Every String setter
 * passes its value through limpiar, so once set, a String field is trimmed and never null. A field
 * never set keeps its initial value, which is null for most fields but 0 or empty for the
 * preexisting-dataset and cleanup fields. Every int or Integer setter clamps negatives to zero,
 * and setEstado falls back to ABIERTA on null. No date, hash or cross-field consistency is
 * checked; the class only stores what callers assign.
 */
package Modelo;

/**
 * Modelo de datos de una sesión de trabajo en modo forense.
 * Agrupa identificación, operador, causa, licencia e integridad.
 */
public class SesionModoForense {

    // ── Identificación ─────────────────────────────────────────────────────
    private Long idSesion;
    /**
     * Null until setUuidSesion runs; after that it holds a trimmed string, and a null argument is
     * stored as an empty string rather than null.
     */
    private String uuidSesion;
    /**
     * Initialized to ABIERTA so a new session reports that state before setEstado is ever called.
     */
    private EstadoSesionForense estado = EstadoSesionForense.ABIERTA;
    /**
     * Date-times are kept as trimmed strings in whatever format the caller supplies; nothing here
     * parses them or enforces that cierre comes after inicio.
     */
    private String fechaHoraInicio;
    private String fechaHoraCierre;

    // ── Operador ───────────────────────────────────────────────────────────
    private String operadorNombreApellido;
    /**
     * Operator fields are free text that none of the setters require, so a session object can
     * exist with all of them still null.
     */
    private String operadorJerarquiaCargo;
    private String operadorDependenciaInstitucion;
    private String operadorCorreo;
    private String operadorObservaciones;
    private String usuarioSistema;
    private String equipo;
    private String versionBeldelor;

    // ── Licencia ───────────────────────────────────────────────────────────
    private String cuiLicencia;
    private String cuiIndex;
    private String idLicencia;
    private String estadoLicencia;
    private String fechaVencimientoLicencia;
    private String ultimaConexionOnlineLicencia;
    private String fechaLimiteOfflineLicencia;
    /**
     * Configured and effective offline grace are separate counters; nothing here derives one from
     * the other or from the license dates.
     */
    private int graciaOfflineConfiguradaDias;
    private int graciaOfflineEfectivaDias;
    private String tipoLicencia;
    /**
     * These flags default to false and are stored exactly as given, with no derivation from
     * tipoLicencia or estadoLicencia.
     */
    private boolean moduloForenseHabilitado;
    private boolean moduloReporteHabilitado;
    private String origenValidacionLicencia;
    private boolean activacionInicialRegistrada;

    // ── Causa / Expediente ─────────────────────────────────────────────────
    private String numeroCausaExpediente;
    /**
     * Case fields are free text, trimmed by their setters and never checked for emptiness.
     */
    private String caratula;
    private String autoridadRequirente;
    private String unidadInterviniente;
    private String oficioRequerimiento;
    private String causaObservaciones;

    // ── Operación ──────────────────────────────────────────────────────────
    private String modoOperacion;
    /**
     * Initialized to 0 and an empty string, so these getters return non-null values even before
     * any setter runs, unlike hashDatasetInicial or hashDatasetFinal.
     */
    private int cantidadRegistrosPreexistentes = 0;
    private String hashDatasetPreexistente = "";
    /**
     * The flag and its date-time are independent; setLimpiezaInicialRealizada does not stamp
     * fechaHoraLimpiezaInicial, and neither setter touches the other field.
     */
    private boolean limpiezaInicialRealizada = false;
    private String fechaHoraLimpiezaInicial = "";

    // ── Integridad ─────────────────────────────────────────────────────────
    private int cantidadRegistrosInicial = 0;
    /**
     * Boxed so it can stay null, unlike cantidadRegistrosInicial, which is a primitive starting at
     * 0.
     */
    private Integer cantidadRegistrosFinal = null;
    private String hashDatasetInicial;
    private String hashDatasetFinal;
    private String hashOperaciones;
    private String motivoCierre;
    /**
     * cierreAutomatico and motivoCierre are independent of estado; changing estado sets neither of
     * them.
     */
    private boolean cierreAutomatico = false;

    // ── Getters / Setters ──────────────────────────────────────────────────

    public Long getIdSesion() { return idSesion; }
    /**
     * Stored as given, with no clamping or null handling, unlike the count setters.
     */
    public void setIdSesion(Long idSesion) { this.idSesion = idSesion; }

    public String getUuidSesion() { return uuidSesion; }
    /**
     * limpiar turns null into an empty string and trims surrounding whitespace, so an input of "
     * abc " is stored as "abc".
     */
    public void setUuidSesion(String uuidSesion) { this.uuidSesion = limpiar(uuidSesion); }

    public EstadoSesionForense getEstado() { return estado; }
    public void setEstado(EstadoSesionForense estado) {
        // Mapping null back to ABIERTA keeps estado non-null, so getEstado never returns null.
        this.estado = estado == null ? EstadoSesionForense.ABIERTA : estado;
    }

    public String getFechaHoraInicio() { return fechaHoraInicio; }
    public void setFechaHoraInicio(String fechaHoraInicio) { this.fechaHoraInicio = limpiar(fechaHoraInicio); }

    public String getFechaHoraCierre() { return fechaHoraCierre; }
    public void setFechaHoraCierre(String fechaHoraCierre) { this.fechaHoraCierre = limpiar(fechaHoraCierre); }

    public String getOperadorNombreApellido() { return operadorNombreApellido; }
    public void setOperadorNombreApellido(String operadorNombreApellido) { this.operadorNombreApellido = limpiar(operadorNombreApellido); }

    public String getOperadorJerarquiaCargo() { return operadorJerarquiaCargo; }
    public void setOperadorJerarquiaCargo(String operadorJerarquiaCargo) { this.operadorJerarquiaCargo = limpiar(operadorJerarquiaCargo); }

    public String getOperadorDependenciaInstitucion() { return operadorDependenciaInstitucion; }
    public void setOperadorDependenciaInstitucion(String operadorDependenciaInstitucion) { this.operadorDependenciaInstitucion = limpiar(operadorDependenciaInstitucion); }

    public String getOperadorCorreo() { return operadorCorreo; }
    public void setOperadorCorreo(String operadorCorreo) { this.operadorCorreo = limpiar(operadorCorreo); }

    public String getOperadorObservaciones() { return operadorObservaciones; }
    public void setOperadorObservaciones(String operadorObservaciones) { this.operadorObservaciones = limpiar(operadorObservaciones); }

    public String getUsuarioSistema() { return usuarioSistema; }
    public void setUsuarioSistema(String usuarioSistema) { this.usuarioSistema = limpiar(usuarioSistema); }

    public String getEquipo() { return equipo; }
    public void setEquipo(String equipo) { this.equipo = limpiar(equipo); }

    public String getVersionBeldelor() { return versionBeldelor; }
    public void setVersionBeldelor(String versionBeldelor) { this.versionBeldelor = limpiar(versionBeldelor); }

    public String getCuiLicencia() { return cuiLicencia; }
    public void setCuiLicencia(String cuiLicencia) { this.cuiLicencia = limpiar(cuiLicencia); }

    public String getCuiIndex() { return cuiIndex; }
    public void setCuiIndex(String cuiIndex) { this.cuiIndex = limpiar(cuiIndex); }

    public String getIdLicencia() { return idLicencia; }
    public void setIdLicencia(String idLicencia) { this.idLicencia = limpiar(idLicencia); }

    public String getEstadoLicencia() { return estadoLicencia; }
    public void setEstadoLicencia(String estadoLicencia) { this.estadoLicencia = limpiar(estadoLicencia); }

    public String getFechaVencimientoLicencia() { return fechaVencimientoLicencia; }
    public void setFechaVencimientoLicencia(String fechaVencimientoLicencia) { this.fechaVencimientoLicencia = limpiar(fechaVencimientoLicencia); }

    public String getUltimaConexionOnlineLicencia() { return ultimaConexionOnlineLicencia; }
    public void setUltimaConexionOnlineLicencia(String ultimaConexionOnlineLicencia) { this.ultimaConexionOnlineLicencia = limpiar(ultimaConexionOnlineLicencia); }

    public String getFechaLimiteOfflineLicencia() { return fechaLimiteOfflineLicencia; }
    public void setFechaLimiteOfflineLicencia(String fechaLimiteOfflineLicencia) { this.fechaLimiteOfflineLicencia = limpiar(fechaLimiteOfflineLicencia); }

    public int getGraciaOfflineConfiguradaDias() { return graciaOfflineConfiguradaDias; }
    /**
     * Clamped to zero or more: setGraciaOfflineConfiguradaDias(-3) stores 0, and 15 stays 15.
     */
    public void setGraciaOfflineConfiguradaDias(int graciaOfflineConfiguradaDias) { this.graciaOfflineConfiguradaDias = Math.max(0, graciaOfflineConfiguradaDias); }

    public int getGraciaOfflineEfectivaDias() { return graciaOfflineEfectivaDias; }
    public void setGraciaOfflineEfectivaDias(int graciaOfflineEfectivaDias) { this.graciaOfflineEfectivaDias = Math.max(0, graciaOfflineEfectivaDias); }

    public String getTipoLicencia() { return tipoLicencia; }
    public void setTipoLicencia(String tipoLicencia) { this.tipoLicencia = limpiar(tipoLicencia); }

    public boolean isModuloForenseHabilitado() { return moduloForenseHabilitado; }
    /**
     * Boolean setters store the value unchanged; they have no normalization step.
     */
    public void setModuloForenseHabilitado(boolean moduloForenseHabilitado) { this.moduloForenseHabilitado = moduloForenseHabilitado; }

    public boolean isModuloReporteHabilitado() { return moduloReporteHabilitado; }
    public void setModuloReporteHabilitado(boolean moduloReporteHabilitado) { this.moduloReporteHabilitado = moduloReporteHabilitado; }

    public String getOrigenValidacionLicencia() { return origenValidacionLicencia; }
    public void setOrigenValidacionLicencia(String origenValidacionLicencia) { this.origenValidacionLicencia = limpiar(origenValidacionLicencia); }

    public boolean isActivacionInicialRegistrada() { return activacionInicialRegistrada; }
    public void setActivacionInicialRegistrada(boolean activacionInicialRegistrada) { this.activacionInicialRegistrada = activacionInicialRegistrada; }

    public String getNumeroCausaExpediente() { return numeroCausaExpediente; }
    public void setNumeroCausaExpediente(String numeroCausaExpediente) { this.numeroCausaExpediente = limpiar(numeroCausaExpediente); }

    /** @deprecated Siempre devuelve una cadena vacía. */
    @Deprecated
    public String getEmpresaPrestataria() { return ""; }

    /** @deprecated No tiene efecto. */
    @Deprecated
    public void setEmpresaPrestataria(String empresaPrestataria) { }

    public String getCaratula() { return caratula; }
    public void setCaratula(String caratula) { this.caratula = limpiar(caratula); }

    public String getAutoridadRequirente() { return autoridadRequirente; }
    public void setAutoridadRequirente(String autoridadRequirente) { this.autoridadRequirente = limpiar(autoridadRequirente); }

    public String getUnidadInterviniente() { return unidadInterviniente; }
    public void setUnidadInterviniente(String unidadInterviniente) { this.unidadInterviniente = limpiar(unidadInterviniente); }

    public String getOficioRequerimiento() { return oficioRequerimiento; }
    public void setOficioRequerimiento(String oficioRequerimiento) { this.oficioRequerimiento = limpiar(oficioRequerimiento); }

    public String getCausaObservaciones() { return causaObservaciones; }
    public void setCausaObservaciones(String causaObservaciones) { this.causaObservaciones = limpiar(causaObservaciones); }

    public String getModoOperacion() { return modoOperacion; }
    public void setModoOperacion(String modoOperacion) { this.modoOperacion = limpiar(modoOperacion); }

    public int getCantidadRegistrosPreexistentes() { return cantidadRegistrosPreexistentes; }
    /**
     * Negatives become 0 through Math.max, for example -2 is stored as 0.
     */
    public void setCantidadRegistrosPreexistentes(int cantidadRegistrosPreexistentes) { this.cantidadRegistrosPreexistentes = Math.max(0, cantidadRegistrosPreexistentes); }

    public String getHashDatasetPreexistente() { return hashDatasetPreexistente; }
    /**
     * Setting null stores an empty string, which matches this field's initial value.
     */
    public void setHashDatasetPreexistente(String hashDatasetPreexistente) { this.hashDatasetPreexistente = limpiar(hashDatasetPreexistente); }

    public boolean isLimpiezaInicialRealizada() { return limpiezaInicialRealizada; }
    public void setLimpiezaInicialRealizada(boolean limpiezaInicialRealizada) { this.limpiezaInicialRealizada = limpiezaInicialRealizada; }

    public String getFechaHoraLimpiezaInicial() { return fechaHoraLimpiezaInicial; }
    public void setFechaHoraLimpiezaInicial(String fechaHoraLimpiezaInicial) { this.fechaHoraLimpiezaInicial = limpiar(fechaHoraLimpiezaInicial); }

    public int getCantidadRegistrosInicial() { return cantidadRegistrosInicial; }
    /**
     * Same clamping as the other counts, with Math.max arguments in the other order; -4 becomes 0.
     */
    public void setCantidadRegistrosInicial(int cantidadRegistrosInicial) { this.cantidadRegistrosInicial = Math.max(cantidadRegistrosInicial, 0); }

    public Integer getCantidadRegistrosFinal() { return cantidadRegistrosFinal; }
    public void setCantidadRegistrosFinal(Integer cantidadRegistrosFinal) {
        // The null check comes first because Math.max takes primitives, and unboxing a null
        // Integer there would throw NullPointerException; numbers are clamped, so -5 becomes 0 and
        // 12 stays 12.
        this.cantidadRegistrosFinal = (cantidadRegistrosFinal == null ? null : Math.max(cantidadRegistrosFinal, 0));
    }

    public String getHashDatasetInicial() { return hashDatasetInicial; }
    public void setHashDatasetInicial(String hashDatasetInicial) { this.hashDatasetInicial = limpiar(hashDatasetInicial); }

    public String getHashDatasetFinal() { return hashDatasetFinal; }
    /**
     * Hash setters only trim; no format or length is checked, and nothing compares
     * hashDatasetInicial with hashDatasetFinal.
     */
    public void setHashDatasetFinal(String hashDatasetFinal) { this.hashDatasetFinal = limpiar(hashDatasetFinal); }

    public String getHashOperaciones() { return hashOperaciones; }
    public void setHashOperaciones(String hashOperaciones) { this.hashOperaciones = limpiar(hashOperaciones); }

    public String getMotivoCierre() { return motivoCierre; }
    public void setMotivoCierre(String motivoCierre) { this.motivoCierre = limpiar(motivoCierre); }

    public boolean isCierreAutomatico() { return cierreAutomatico; }
    public void setCierreAutomatico(boolean cierreAutomatico) { this.cierreAutomatico = cierreAutomatico; }

    // ── Helpers ────────────────────────────────────────────────────────────

    private String limpiar(String valor) {
        // Every String setter uses this normalization: null maps to an empty string and other
        // values go through String.trim, which strips leading and trailing characters up to
        // U+0020, so an all-blank input also ends up empty.
        return valor == null ? "" : valor.trim();
    }
}
