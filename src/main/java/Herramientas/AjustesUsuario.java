/*
 * Holds a user's settings and licence-cache state as a Jackson-mapped bean: KMZ export styling and
 * grouping, flags for which screen sections are shown, map playback speed, run-date records,
 * strike counters and a cached licence token with its offline grace deadline. Many setters
 * normalize input by mapping null to a default, clamping, trimming or uppercasing. Several getters
 * re-derive a value when the stored field is null or out of range, so partial JSON still yields
 * usable settings. The colour mode and the colorDinamico flag are kept in step, and the KMZ
 * structure falls back to the four grouping flags. One eagerly created instance is served by
 * getInstancia; actualizarCacheLicenciaDesdeToken fills the licence fields in one call and
 * limpiarLicencia clears them.
 */
package Herramientas;

import License.BeldelorLicensingConfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * With ignoreUnknown, Jackson skips JSON names that have no matching setter instead of failing.
 * Examples are the derived read-only values such as vpMapaHabilitadoSafe, which Jackson also
 * writes out because they are boolean is-getters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AjustesUsuario {

    // ======= Datos de identificación =======
    private String cuiLocal16;
    /**
     * Follows the same rule as cuiLocal16: actualizarCacheLicenciaDesdeToken replaces it only with
     * a non-blank input, trimmed and uppercased.
     */
    private String codigoActivacion;

    /** Hash del vínculo activación↔dispositivo. */
    private String hashVinculoActivacion;

    /** [AR] Última fecha/hora de sincronización de la activación. */
    private java.time.LocalDateTime ultimaSincronizacionActivacionAR;

    public String getCuiLocal16() {
        return cuiLocal16;
    }

    public void setCuiLocal16(String cuiLocal16) {
        this.cuiLocal16 = cuiLocal16;
    }

    public String getCodigoActivacion() {
        return codigoActivacion;
    }

    public void setCodigoActivacion(String codigoActivacion) {
        this.codigoActivacion = codigoActivacion;
    }

    public String getHashVinculoActivacion() {
        return hashVinculoActivacion;
    }

    public void setHashVinculoActivacion(String hashVinculoActivacion) {
        this.hashVinculoActivacion = hashVinculoActivacion;
    }

    public java.time.LocalDateTime getUltimaSincronizacionActivacionAR() {
        return ultimaSincronizacionActivacionAR;
    }

    public void setUltimaSincronizacionActivacionAR(java.time.LocalDateTime dt) {
        this.ultimaSincronizacionActivacionAR = dt;
    }

    /**
     * Boxed so that JSON can carry null, but the setter turns null into false, so the field stays
     * non-null when it is set through the setter.
     */
    private Boolean vpMapaHabilitado = Boolean.FALSE;

    public Boolean getVpMapaHabilitado() {
        return vpMapaHabilitado;
    }

    public void setVpMapaHabilitado(Boolean vpMapaHabilitado) {
        this.vpMapaHabilitado = vpMapaHabilitado != null ? vpMapaHabilitado : false;
    }

    /**
     * Boolean.TRUE.equals treats null as false, so callers get a primitive answer without unboxing
     * a possibly null field.
     */
    public boolean isVpMapaHabilitadoSafe() {
        return Boolean.TRUE.equals(vpMapaHabilitado);
    }

    private Boolean mdReporteHabilitado = Boolean.FALSE;
    /**
     * Starts as the empty string, and the setter keeps it non-null. For example, null becomes ""
     * and " abc " becomes "ABC".
     */
    private String tipoLicencia = "";
    private Boolean mdForenseHabilitado = Boolean.FALSE;

    public Boolean getMdReporteHabilitado() {
        return mdReporteHabilitado;
    }

    public void setMdReporteHabilitado(Boolean mdReporteHabilitado) {
        this.mdReporteHabilitado = mdReporteHabilitado != null ? mdReporteHabilitado : false;
    }

    public boolean isMdReporteHabilitadoSafe() {
        return Boolean.TRUE.equals(mdReporteHabilitado);
    }

    public String getTipoLicencia() {
        return tipoLicencia;
    }

    public void setTipoLicencia(String tipoLicencia) {
        // Trimming and uppercasing here means later string comparisons on the licence type are
        // insensitive to case and surrounding spaces.
        this.tipoLicencia = tipoLicencia == null ? "" : tipoLicencia.trim().toUpperCase();
    }

    public Boolean getMdForenseHabilitado() {
        return mdForenseHabilitado;
    }

    public void setMdForenseHabilitado(Boolean mdForenseHabilitado) {
        this.mdForenseHabilitado = mdForenseHabilitado != null ? mdForenseHabilitado : false;
    }

    public boolean isMdForenseHabilitadoSafe() {
        return Boolean.TRUE.equals(mdForenseHabilitado);
    }

    public enum ModoColorKMZ {
        POR_RADIO, POR_ABONADO, PERSONALIZADO,
        FIJO
    }

    public enum EstructuraKMZ {
        SIN_AGRUPAR,
        TEMPORAL,
        ABONADO,
        ABONADO_TEMPORAL,
        TEMPORAL_ABONADO
    }
    /**
     * Kept in step with modoColorKMZ by both setters, but isColorDinamico reads the mode rather
     * than this field. The field only matters while the mode is still null.
     */
    private boolean colorDinamico = false;
    /**
     * Null means no mode has been chosen yet. getModoColorKMZ then derives one from colorDinamico
     * instead of returning null.
     */
    private ModoColorKMZ modoColorKMZ;
    private String colorFijo = "6600ff00";
    /**
     * The default of 50 lies inside the 10 to 100 range that the getter and setter enforce.
     */
    private int opacidadPoligono = 50;
    private boolean incluirLeyendaAbonados = true;

    private boolean etiquetaMostrarOrden = true;
    private boolean etiquetaMostrarAbonado = false;
    private boolean etiquetaMostrarCelda = true;
    private boolean etiquetaMostrarFechaHora = false;
    /**
     * These display flags are boxed and default to TRUE. Their is-getters treat anything but an
     * explicit FALSE as shown, so a null read from JSON still shows the section.
     */
    private Boolean mostrarAreaCarga = Boolean.TRUE;
    private Boolean mostrarAccionesRapidas = Boolean.TRUE;
    private Boolean mostrarImportarDesde = Boolean.TRUE;
    private Boolean mostrarExportar = Boolean.TRUE;
    private Boolean mostrarVistaPrevia = Boolean.TRUE;
    private Boolean mostrarModoForense = Boolean.TRUE;
    private Boolean mostrarHerramientasVistaPrevia = Boolean.TRUE;
    private Boolean mostrarListadoMapa = Boolean.TRUE;
    private Boolean mostrarControlesTemporalesMapa = Boolean.TRUE;
    private Boolean mostrarMonitorReproduccionMapa = Boolean.TRUE;
    private Boolean mostrarMapasCapasMapa = Boolean.TRUE;
    private Boolean mostrarHerramientasMapa = Boolean.TRUE;
    private Boolean mostrarCapturaRegistroMapa = Boolean.TRUE;
    /**
     * Must be one of the speed strings accepted by getVelocidadReproduccionMapa. Any other value
     * reads back as "1x".
     */
    private String velocidadReproduccionMapa = "1x";
    private int aperturaPorDefecto = 120;
    private boolean radioEnKilometros = true;
    private String modoVisual = "CLARO";
    private String modoOperacion = "LLAMADAS";

    // Agrupamiento temporal
    private boolean agruparPorAnio = true;
    private boolean agruparPorMes = true;
    private boolean agruparPorDia = true;
    private boolean agruparPorHora = true;
    /**
     * Left null until set, so that getEstructuraKMZ can derive a structure from the agruparPor
     * flags.
     */
    private EstructuraKMZ estructuraKMZ;

    public enum NivelDetallePoligono {
        BAJO, MEDIO, ALTO
    }
    private NivelDetallePoligono nivelDetallePoligono = NivelDetallePoligono.MEDIO;
    private boolean incluirExtendedData = true;

    // ======================== VALIDACIÓN ROLLBACK / ANOMALÍAS (ARG) ========================
    /** [AR] Primera fecha/hora de ejecución de la app. */
    private java.time.LocalDateTime firstEverActualRunDateTime;
    /** [AR] Última fecha de ejecución de la app. */
    private java.time.LocalDate lastRunDate;
    /** [AR] Strikes por anomalías de fecha detectadas localmente. */
    private int rollbackAnomalyStrikes;
    /** [AR] Última fecha/hora de ejecución de la app. */
    private java.time.LocalDateTime lastRunDateTime;
    /**
     * Starts empty, and the setter swaps a null for a new list, so callers can add dates without
     * checking for null.
     */
    private java.util.List<java.time.LocalDate> fechasDeEjecucion = new java.util.ArrayList<>();
    private java.time.LocalDate fechaMinimaPermitida;

    // ======================== CACHE DE LICENCIA / GRACIA OFFLINE (ARG) ========================
    /** Identificador de la licencia. */
    private String idLicencia;
    /** Índice del CUI asociado a la activación. */
    private String cuiIndex;
    /** Fecha de vencimiento de la licencia. */
    private java.time.LocalDate exp;
    /** Días de gracia máximos sin conexión (GraciaOfflineDias). */
    private Integer graciaOfflineDias = 0;
    /** Nonce del token. */
    private String nonce;
    /** Emisión UTC del token. */
    private java.time.Instant issuedAtUtc;
    /** [AR] Última conexión online exitosa. */
    private java.time.LocalDateTime ultimaConexionOnlineAR;
    /** [AR] Fecha límite para reconectar online (última conexión + GraciaOfflineDias). */
    private java.time.LocalDate fechaConexionMinimaAR;

    /** Token cacheado. */
    private String tokenCache;
    /** Último resultado de validación del token. */
    private Boolean tokenValido;
    /** Estado local de la licencia cacheado. */
    private String estadoLocalCache;

    // ======================== STRIKES LOCALES ========================
    private Integer localStrikes = 0;
    private java.time.LocalDate lastStrikesResetAR;
    private java.time.LocalDate lastMissingAjustesStrikeAR;

    // Último aviso mostrado
    private java.time.LocalDate ultimoAvisoFecha; // [AR]
    private Integer ultimoAvisoDias;

    /**
     * Derived from the effective colour mode rather than the stored flag. It is true only when
     * that mode is POR_RADIO, so an explicit mode always wins over colorDinamico.
     */
    public boolean isColorDinamico() {
        return getModoColorKMZ() == ModoColorKMZ.POR_RADIO;
    }

    /**
     * Picks a mode only if none is set yet. Example: on a fresh object, setColorDinamico(false)
     * stores FIJO and setColorDinamico(true) stores POR_RADIO. If setModoColorKMZ ran first, this
     * changes only the flag, so when Jackson calls both setters, the order of the JSON properties
     * decides the outcome.
     */
    public void setColorDinamico(boolean colorDinamico) {
        this.colorDinamico = colorDinamico;
        if (this.modoColorKMZ == null) {
            this.modoColorKMZ = colorDinamico ? ModoColorKMZ.POR_RADIO : ModoColorKMZ.FIJO;
        }
    }

    /**
     * The fallback here differs from setColorDinamico. With neither property ever set, the result
     * is POR_ABONADO, because colorDinamico defaults to false. After setColorDinamico(false), the
     * stored mode is FIJO instead.
     */
    public ModoColorKMZ getModoColorKMZ() {
        if (modoColorKMZ == null) {
            return colorDinamico ? ModoColorKMZ.POR_RADIO : ModoColorKMZ.POR_ABONADO;
        }
        return modoColorKMZ;
    }

    /**
     * Null becomes POR_ABONADO, and colorDinamico is then recomputed from the stored mode.
     * Example: setting PERSONALIZADO turns colorDinamico off.
     */
    public void setModoColorKMZ(ModoColorKMZ modoColorKMZ) {
        this.modoColorKMZ = modoColorKMZ == null ? ModoColorKMZ.POR_ABONADO : modoColorKMZ;
        this.colorDinamico = this.modoColorKMZ == ModoColorKMZ.POR_RADIO;
    }

    public String getColorFijo() {
        return colorFijo;
    }

    public void setColorFijo(String colorFijo) {
        this.colorFijo = colorFijo;
    }

    /**
     * Returns 50 for any stored value outside 10 to 100. The setter clamps, so this fallback
     * covers values that did not pass through it.
     */
    public int getOpacidadPoligono() {
        return opacidadPoligono >= 10 && opacidadPoligono <= 100 ? opacidadPoligono : 50;
    }

    public void setOpacidadPoligono(int opacidadPoligono) {
        // Clamps rather than rejects. For example, 5 becomes 10, 250 becomes 100 and 75 stays 75.
        this.opacidadPoligono = Math.max(10, Math.min(100, opacidadPoligono));
    }

    public boolean isIncluirLeyendaAbonados() {
        return incluirLeyendaAbonados;
    }

    public void setIncluirLeyendaAbonados(boolean incluirLeyendaAbonados) {
        this.incluirLeyendaAbonados = incluirLeyendaAbonados;
    }

    public boolean isEtiquetaMostrarOrden() {
        return etiquetaMostrarOrden;
    }

    public void setEtiquetaMostrarOrden(boolean etiquetaMostrarOrden) {
        this.etiquetaMostrarOrden = etiquetaMostrarOrden;
    }

    public boolean isEtiquetaMostrarAbonado() {
        return etiquetaMostrarAbonado;
    }

    public void setEtiquetaMostrarAbonado(boolean etiquetaMostrarAbonado) {
        this.etiquetaMostrarAbonado = etiquetaMostrarAbonado;
    }

    public boolean isEtiquetaMostrarCelda() {
        return etiquetaMostrarCelda;
    }

    public void setEtiquetaMostrarCelda(boolean etiquetaMostrarCelda) {
        this.etiquetaMostrarCelda = etiquetaMostrarCelda;
    }

    public boolean isEtiquetaMostrarFechaHora() {
        return etiquetaMostrarFechaHora;
    }

    public void setEtiquetaMostrarFechaHora(boolean etiquetaMostrarFechaHora) {
        this.etiquetaMostrarFechaHora = etiquetaMostrarFechaHora;
    }

    public boolean isMostrarAreaCarga() {
        // Every mostrar getter uses this same pattern: only an explicit FALSE hides the section,
        // and both TRUE and null show it.
        return !Boolean.FALSE.equals(mostrarAreaCarga);
    }

    /**
     * The setter takes a primitive boolean, so through the setters these flags can only be TRUE or
     * FALSE. Null can only be the field's state before a setter is called.
     */
    public void setMostrarAreaCarga(boolean mostrarAreaCarga) {
        this.mostrarAreaCarga = mostrarAreaCarga;
    }

    public boolean isMostrarAccionesRapidas() {
        return !Boolean.FALSE.equals(mostrarAccionesRapidas);
    }

    public void setMostrarAccionesRapidas(boolean mostrarAccionesRapidas) {
        this.mostrarAccionesRapidas = mostrarAccionesRapidas;
    }

    public boolean isMostrarImportarDesde() {
        return !Boolean.FALSE.equals(mostrarImportarDesde);
    }

    public void setMostrarImportarDesde(boolean mostrarImportarDesde) {
        this.mostrarImportarDesde = mostrarImportarDesde;
    }

    public boolean isMostrarExportar() {
        return !Boolean.FALSE.equals(mostrarExportar);
    }

    public void setMostrarExportar(boolean mostrarExportar) {
        this.mostrarExportar = mostrarExportar;
    }

    public boolean isMostrarVistaPrevia() {
        return !Boolean.FALSE.equals(mostrarVistaPrevia);
    }

    public void setMostrarVistaPrevia(boolean mostrarVistaPrevia) {
        this.mostrarVistaPrevia = mostrarVistaPrevia;
    }

    public boolean isMostrarModoForense() {
        return !Boolean.FALSE.equals(mostrarModoForense);
    }

    public void setMostrarModoForense(boolean mostrarModoForense) {
        this.mostrarModoForense = mostrarModoForense;
    }

    public boolean isMostrarHerramientasVistaPrevia() {
        return !Boolean.FALSE.equals(mostrarHerramientasVistaPrevia);
    }

    public void setMostrarHerramientasVistaPrevia(boolean mostrarHerramientasVistaPrevia) {
        this.mostrarHerramientasVistaPrevia = mostrarHerramientasVistaPrevia;
    }

    public boolean isMostrarListadoMapa() {
        return !Boolean.FALSE.equals(mostrarListadoMapa);
    }

    public void setMostrarListadoMapa(boolean valor) {
        this.mostrarListadoMapa = valor;
    }

    public boolean isMostrarControlesTemporalesMapa() {
        return !Boolean.FALSE.equals(mostrarControlesTemporalesMapa);
    }

    public void setMostrarControlesTemporalesMapa(boolean valor) {
        this.mostrarControlesTemporalesMapa = valor;
    }

    public boolean isMostrarMonitorReproduccionMapa() {
        return !Boolean.FALSE.equals(mostrarMonitorReproduccionMapa);
    }

    public void setMostrarMonitorReproduccionMapa(boolean valor) {
        this.mostrarMonitorReproduccionMapa = valor;
    }

    public boolean isMostrarMapasCapasMapa() {
        return !Boolean.FALSE.equals(mostrarMapasCapasMapa);
    }

    public void setMostrarMapasCapasMapa(boolean valor) {
        this.mostrarMapasCapasMapa = valor;
    }

    public boolean isMostrarHerramientasMapa() {
        return !Boolean.FALSE.equals(mostrarHerramientasMapa);
    }

    public void setMostrarHerramientasMapa(boolean valor) {
        this.mostrarHerramientasMapa = valor;
    }

    public boolean isMostrarCapturaRegistroMapa() {
        return !Boolean.FALSE.equals(mostrarCapturaRegistroMapa);
    }

    public void setMostrarCapturaRegistroMapa(boolean valor) {
        this.mostrarCapturaRegistroMapa = valor;
    }

    public String getVelocidadReproduccionMapa() {
        // Normalizes on every read. The value is trimmed and then checked against a fixed list of
        // speeds. For example, " 2x " returns "2x", while "3x", "" and null all return "1x".
        String valor = velocidadReproduccionMapa == null ? "" : velocidadReproduccionMapa.trim();
        switch (valor) {
            case "0.25x":
            case "0.5x":
            case "1x":
            case "2x":
            case "4x":
            case "8x":
            case "20x":
                return valor;
            default:
                return "1x";
        }
    }

    public void setVelocidadReproduccionMapa(String velocidadReproduccionMapa) {
        // Stores the raw value first so that the getter can validate it.
        this.velocidadReproduccionMapa = velocidadReproduccionMapa;
        // Writes back the normalized form, so the field itself only ever holds an accepted speed
        // after this setter runs.
        this.velocidadReproduccionMapa = getVelocidadReproduccionMapa();
    }

    public int getAperturaPorDefecto() {
        return aperturaPorDefecto;
    }

    /**
     * No range check is done here, unlike opacidadPoligono.
     */
    public void setAperturaPorDefecto(int aperturaPorDefecto) {
        this.aperturaPorDefecto = aperturaPorDefecto;
    }

    public boolean isRadioEnKilometros() {
        return radioEnKilometros;
    }

    public void setRadioEnKilometros(boolean radioEnKilometros) {
        this.radioEnKilometros = radioEnKilometros;
    }

    public String getModoVisual() {
        return modoVisual;
    }

    public void setModoVisual(String modoVisual) {
        this.modoVisual = modoVisual;
    }

    public String getModoOperacion() {
        return modoOperacion;
    }

    public void setModoOperacion(String modoOperacion) {
        this.modoOperacion = modoOperacion;
    }

    public boolean isAgruparPorAnio() {
        return agruparPorAnio;
    }

    public void setAgruparPorAnio(boolean agruparPorAnio) {
        this.agruparPorAnio = agruparPorAnio;
    }

    public boolean isAgruparPorMes() {
        return agruparPorMes;
    }

    public void setAgruparPorMes(boolean agruparPorMes) {
        this.agruparPorMes = agruparPorMes;
    }

    public boolean isAgruparPorDia() {
        return agruparPorDia;
    }

    public void setAgruparPorDia(boolean agruparPorDia) {
        this.agruparPorDia = agruparPorDia;
    }

    public boolean isAgruparPorHora() {
        return agruparPorHora;
    }

    public void setAgruparPorHora(boolean agruparPorHora) {
        this.agruparPorHora = agruparPorHora;
    }

    public EstructuraKMZ getEstructuraKMZ() {
        // When no structure was chosen, the grouping flags decide it. The result is SIN_AGRUPAR
        // only if all four flags are false, and TEMPORAL if any of them is true.
        if (estructuraKMZ == null) {
            return (!agruparPorAnio && !agruparPorMes && !agruparPorDia && !agruparPorHora)
                    ? EstructuraKMZ.SIN_AGRUPAR
                    : EstructuraKMZ.TEMPORAL;
        }
        return estructuraKMZ;
    }

    public void setEstructuraKMZ(EstructuraKMZ estructuraKMZ) {
        // An explicit null is stored as TEMPORAL, so after this setter the derived fallback in the
        // getter no longer applies, whatever the grouping flags say.
        this.estructuraKMZ = estructuraKMZ == null ? EstructuraKMZ.TEMPORAL : estructuraKMZ;
    }

    public NivelDetallePoligono getNivelDetallePoligono() {
        return nivelDetallePoligono;
    }

    public void setNivelDetallePoligono(NivelDetallePoligono nivelDetallePoligono) {
        // No null guard here, so the getter can return null after setNivelDetallePoligono(null),
        // even though the field defaults to MEDIO.
        this.nivelDetallePoligono = nivelDetallePoligono;
    }

    public boolean isIncluirExtendedData() {
        return incluirExtendedData;
    }

    public void setIncluirExtendedData(boolean incluirExtendedData) {
        this.incluirExtendedData = incluirExtendedData;
    }

    public java.time.LocalDateTime getFirstEverActualRunDateTime() {
        return firstEverActualRunDateTime;
    }

    public void setFirstEverActualRunDateTime(java.time.LocalDateTime firstEverActualRunDateTime) {
        this.firstEverActualRunDateTime = firstEverActualRunDateTime;
    }

    public java.time.LocalDate getLastRunDate() {
        return lastRunDate;
    }

    public void setLastRunDate(java.time.LocalDate lastRunDate) {
        this.lastRunDate = lastRunDate;
    }

    public int getRollbackAnomalyStrikes() {
        return rollbackAnomalyStrikes;
    }

    public void setRollbackAnomalyStrikes(int rollbackAnomalyStrikes) {
        this.rollbackAnomalyStrikes = rollbackAnomalyStrikes;
    }

    public java.time.LocalDateTime getLastRunDateTime() {
        return lastRunDateTime;
    }

    public void setLastRunDateTime(java.time.LocalDateTime lastRunDateTime) {
        this.lastRunDateTime = lastRunDateTime;
    }

    public java.util.List<java.time.LocalDate> getFechasDeEjecucion() {
        // Returns the stored list itself, so additions made by a caller change these settings
        // directly.
        return fechasDeEjecucion;
    }

    public void setFechasDeEjecucion(java.util.List<java.time.LocalDate> fechasDeEjecucion) {
        // A null argument is replaced by a new empty list. Any other list is kept as the same
        // reference, not copied.
        this.fechasDeEjecucion = (fechasDeEjecucion != null) ? fechasDeEjecucion : new java.util.ArrayList<>();
    }

    public java.time.LocalDate getFechaMinimaPermitida() {
        return fechaMinimaPermitida;
    }

    public void setFechaMinimaPermitida(java.time.LocalDate fechaMinimaPermitida) {
        this.fechaMinimaPermitida = fechaMinimaPermitida;
    }

    public String getIdLicencia() {
        return idLicencia;
    }

    public void setIdLicencia(String idLicencia) {
        this.idLicencia = idLicencia;
    }

    public String getCuiIndex() {
        return cuiIndex;
    }

    public void setCuiIndex(String cuiIndex) {
        this.cuiIndex = cuiIndex;
    }

    public java.time.LocalDate getExp() {
        return exp;
    }

    public void setExp(java.time.LocalDate exp) {
        this.exp = exp;
    }

    public Integer getGraciaOfflineDias() {
        return graciaOfflineDias;
    }

    public void setGraciaOfflineDias(Integer graciaOfflineDias) {
        // Negative values are raised to 0 and null becomes 0. For example, -3 gives 0 and 7 stays
        // 7.
        this.graciaOfflineDias = (graciaOfflineDias != null) ? Math.max(0, graciaOfflineDias) : 0;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public java.time.Instant getIssuedAtUtc() {
        return issuedAtUtc;
    }

    public void setIssuedAtUtc(java.time.Instant issuedAtUtc) {
        this.issuedAtUtc = issuedAtUtc;
    }

    public java.time.LocalDateTime getUltimaConexionOnlineAR() {
        return ultimaConexionOnlineAR;
    }

    public void setUltimaConexionOnlineAR(java.time.LocalDateTime ultimaConexionOnlineAR) {
        this.ultimaConexionOnlineAR = ultimaConexionOnlineAR;
    }

    public java.time.LocalDate getFechaConexionMinimaAR() {
        return fechaConexionMinimaAR;
    }

    public void setFechaConexionMinimaAR(java.time.LocalDate fechaConexionMinimaAR) {
        this.fechaConexionMinimaAR = fechaConexionMinimaAR;
    }

    public String getTokenCache() {
        return tokenCache;
    }

    public void setTokenCache(String tokenCache) {
        this.tokenCache = tokenCache;
    }

    public Boolean getTokenValido() {
        return tokenValido;
    }

    public void setTokenValido(Boolean tokenValido) {
        this.tokenValido = tokenValido;
    }

    public String getEstadoLocalCache() {
        return estadoLocalCache;
    }

    public void setEstadoLocalCache(String estadoLocalCache) {
        this.estadoLocalCache = estadoLocalCache;
    }

    public Integer getLocalStrikes() {
        return localStrikes;
    }

    public void setLocalStrikes(Integer localStrikes) {
        // Same clamping as graciaOfflineDias: null or a negative count becomes 0, so the counter
        // never goes below zero through this setter.
        this.localStrikes = (localStrikes == null) ? 0 : Math.max(0, localStrikes);
    }

    public java.time.LocalDate getLastStrikesResetAR() {
        return lastStrikesResetAR;
    }

    public void setLastStrikesResetAR(java.time.LocalDate lastStrikesResetAR) {
        this.lastStrikesResetAR = lastStrikesResetAR;
    }

    public java.time.LocalDate getLastMissingAjustesStrikeAR() {
        return lastMissingAjustesStrikeAR;
    }

    public void setLastMissingAjustesStrikeAR(java.time.LocalDate lastMissingAjustesStrikeAR) {
        this.lastMissingAjustesStrikeAR = lastMissingAjustesStrikeAR;
    }

    public java.time.LocalDate getUltimoAvisoFecha() {
        return ultimoAvisoFecha;
    }

    public void setUltimoAvisoFecha(java.time.LocalDate ultimoAvisoFecha) {
        this.ultimoAvisoFecha = ultimoAvisoFecha;
    }

    public Integer getUltimoAvisoDias() {
        return ultimoAvisoDias;
    }

    public void setUltimoAvisoDias(Integer ultimoAvisoDias) {
        this.ultimoAvisoDias = ultimoAvisoDias;
    }

    /** Si hay token, índice de CUI y vencimiento cacheados. */
    public boolean tieneCacheDeLicencia() {
        // Requires a non-blank token, a non-blank CUI index and an expiry date. idLicencia, nonce
        // and the grace fields are not checked. actualizarCacheLicenciaDesdeToken does not set
        // tokenCache, so this stays false until setTokenCache is also called.
        return tokenCache != null && !tokenCache.isBlank()
                && cuiIndex != null && !cuiIndex.isBlank()
                && exp != null;
    }

    /** Limpia todo el caché de licencia. */
    public void limpiarLicencia() {
        // Clears only the licence-cache fields. cuiLocal16, codigoActivacion,
        // hashVinculoActivacion, the run-date records, the strike counters and the last-notice
        // fields are all kept.
        this.idLicencia = null;
        this.cuiIndex = null;
        this.exp = null;
        // Reset to 0 rather than null, which matches the null-to-zero rule of
        // setGraciaOfflineDias.
        this.graciaOfflineDias = 0;
        this.nonce = null;
        this.issuedAtUtc = null;
        this.ultimaConexionOnlineAR = null;
        this.fechaConexionMinimaAR = null;
        this.tokenCache = null;
        this.tokenValido = null;
        this.estadoLocalCache = null;
    }

// =========== SINGLETON ============================
    private static AjustesUsuario instanciaUnica = new AjustesUsuario();

    /**
     * Returns the instance created when the class loads. The constructor stays public, so objects
     * built elsewhere, for example by Jackson, are separate from this one unless the caller links
     * them.
     */
    public static AjustesUsuario getInstancia() {
        return instanciaUnica;
    }

    // ======== CACHE DE LICENCIA / GRACIA OFFLINE (ARG) ========
    /**
     * Actualiza el caché local de la licencia con los datos recibidos, marca
     * la licencia como activa y calcula la fecha límite de reconexión online
     * (hoy AR + días de gracia offline).
     */
    public void actualizarCacheLicenciaDesdeToken(
            String cuiLocal16Opt,
            String codigoActivacionOpt,
            String idLicenciaToken,
            String cuiIndexToken,
            java.time.LocalDate expToken,
            Integer graciaOfflineDiasToken,
            String nonceToken,
            java.time.Instant issuedAtUtcToken
    ) {
        // Campos de la licencia
        this.idLicencia = idLicenciaToken == null ? null : idLicenciaToken.trim();
        // The CUI index is trimmed and uppercased. idLicencia above is only trimmed, so its case
        // is kept.
        this.cuiIndex = cuiIndexToken == null ? null : cuiIndexToken.trim().toUpperCase();
        this.exp = expToken;
        // Null or negative grace counts are stored as 0, the same rule that setGraciaOfflineDias
        // applies.
        this.graciaOfflineDias = (graciaOfflineDiasToken != null) ? Math.max(0, graciaOfflineDiasToken) : 0;
        this.nonce = nonceToken == null ? null : nonceToken.trim().toUpperCase();
        this.issuedAtUtc = issuedAtUtcToken;

        // Tiempos AR
        this.ultimaConexionOnlineAR = BeldelorLicensingConfig.nowAR();
        // Only the date of the timestamp from BeldelorLicensingConfig.nowAR() is kept, so the
        // deadline ignores the time of day.
        java.time.LocalDate base = this.ultimaConexionOnlineAR.toLocalDate();
        // Recomputes the grace count with the same rule as the stored field, so the deadline and
        // graciaOfflineDias always agree.
        int grace = (graciaOfflineDiasToken == null) ? 0 : Math.max(0, graciaOfflineDiasToken);
        // The deadline is the connection date plus the grace days. Example: a connection on day D
        // with 7 grace days gives D+7. With 0, a negative count or null, the deadline is D itself.
        this.fechaConexionMinimaAR = (grace > 0) ? base.plusDays(grace) : base;

        // Entradas opcionales
        if (cuiLocal16Opt != null && !cuiLocal16Opt.isBlank()) {
            // Optional inputs only overwrite the stored values when they are non-blank. Passing
            // null or "   " keeps the current cuiLocal16 and codigoActivacion.
            setCuiLocal16(cuiLocal16Opt.trim().toUpperCase());
        }
        if (codigoActivacionOpt != null && !codigoActivacionOpt.isBlank()) {
            setCodigoActivacion(codigoActivacionOpt.trim().toUpperCase());
        }

        // Estado de cache
        this.tokenValido = true;
        // The cache is marked valid and the state set to "ACTIVA" on every call, whatever the
        // expiry date passed in.
        this.estadoLocalCache = "ACTIVA";
    }
}
