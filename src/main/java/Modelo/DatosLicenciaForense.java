/*
 * Mutable holder of license state whose setters normalize input, so no getter ever returns null.
 * Text fields are trimmed; the two CUI fields, the license state, the type and the validation
 * origin are also upper-cased. State and origin fall back to sentinel values on blank input, the
 * two grace-day counts are clamped at zero, and the boolean flags are stored unchanged.
 */
package Modelo;

public class DatosLicenciaForense {

    private String cuiLocal = "";
    private String cuiIndex = "";
    private String idLicencia = "";
    /**
     * Default until setEstadoLicencia receives non-blank text; the same value comes back for null
     * or blank input.
     */
    private String estadoLicencia = "NO_IDENTIFICADA";
    private String fechaVencimiento = "";
    private String ultimaConexionOnline = "";
    private String fechaLimiteOffline = "";
    /**
     * Both grace counts start at 0, and the setters keep them at 0 or above.
     */
    private int graciaOfflineConfiguradaDias = 0;
    private int graciaOfflineEfectivaDias = 0;
    private String tipoLicencia = "";
    private boolean moduloForenseHabilitado = false;
    private boolean moduloReporteHabilitado = false;
    private String origenValidacion = "NO_DISPONIBLE";
    private boolean activacionInicialRegistrada = false;

    public String getCuiLocal() {
        return cuiLocal;
    }

    public void setCuiLocal(String cuiLocal) {
        // E.g. " ab12 " is stored as "AB12"; null becomes the empty string.
        this.cuiLocal = limpiarMayusculas(cuiLocal);
    }

    public String getCuiIndex() {
        return cuiIndex;
    }

    public void setCuiIndex(String cuiIndex) {
        this.cuiIndex = limpiarMayusculas(cuiIndex);
    }

    public String getIdLicencia() {
        return idLicencia;
    }

    public void setIdLicencia(String idLicencia) {
        // Only trimmed; case is kept, unlike the CUI fields.
        this.idLicencia = limpiar(idLicencia);
    }

    public String getEstadoLicencia() {
        return estadoLicencia;
    }

    public void setEstadoLicencia(String estadoLicencia) {
        String valor = limpiarMayusculas(estadoLicencia);
        // The blank check runs after trimming, so null and "   " both yield NO_IDENTIFICADA, while
        // " activa " becomes "ACTIVA".
        this.estadoLicencia = valor.isEmpty() ? "NO_IDENTIFICADA" : valor;
    }

    public String getFechaVencimiento() {
        return fechaVencimiento;
    }

    public void setFechaVencimiento(String fechaVencimiento) {
        // Dates are kept as trimmed text; no format is parsed or checked.
        this.fechaVencimiento = limpiar(fechaVencimiento);
    }

    public String getUltimaConexionOnline() {
        return ultimaConexionOnline;
    }

    public void setUltimaConexionOnline(String ultimaConexionOnline) {
        this.ultimaConexionOnline = limpiar(ultimaConexionOnline);
    }

    public String getFechaLimiteOffline() {
        return fechaLimiteOffline;
    }

    public void setFechaLimiteOffline(String fechaLimiteOffline) {
        this.fechaLimiteOffline = limpiar(fechaLimiteOffline);
    }

    public int getGraciaOfflineConfiguradaDias() {
        return graciaOfflineConfiguradaDias;
    }

    public void setGraciaOfflineConfiguradaDias(int graciaOfflineConfiguradaDias) {
        // -3 is stored as 0; 15 stays 15.
        this.graciaOfflineConfiguradaDias = Math.max(0, graciaOfflineConfiguradaDias);
    }

    public int getGraciaOfflineEfectivaDias() {
        return graciaOfflineEfectivaDias;
    }

    public void setGraciaOfflineEfectivaDias(int graciaOfflineEfectivaDias) {
        this.graciaOfflineEfectivaDias = Math.max(0, graciaOfflineEfectivaDias);
    }

    public String getTipoLicencia() {
        return tipoLicencia;
    }

    public void setTipoLicencia(String tipoLicencia) {
        this.tipoLicencia = limpiarMayusculas(tipoLicencia);
    }

    public boolean isModuloForenseHabilitado() {
        return moduloForenseHabilitado;
    }

    public void setModuloForenseHabilitado(boolean moduloForenseHabilitado) {
        this.moduloForenseHabilitado = moduloForenseHabilitado;
    }

    public boolean isModuloReporteHabilitado() {
        return moduloReporteHabilitado;
    }

    public void setModuloReporteHabilitado(boolean moduloReporteHabilitado) {
        this.moduloReporteHabilitado = moduloReporteHabilitado;
    }

    public String getOrigenValidacion() {
        return origenValidacion;
    }

    public void setOrigenValidacion(String origenValidacion) {
        String valor = limpiarMayusculas(origenValidacion);
        // Same rule as the license state, with NO_DISPONIBLE as the fallback.
        this.origenValidacion = valor.isEmpty() ? "NO_DISPONIBLE" : valor;
    }

    public boolean isActivacionInicialRegistrada() {
        return activacionInicialRegistrada;
    }

    public void setActivacionInicialRegistrada(boolean activacionInicialRegistrada) {
        this.activacionInicialRegistrada = activacionInicialRegistrada;
    }

    private String limpiar(String valor) {
        // Shared by every text setter: null becomes the empty string, anything else is trimmed.
        return valor == null ? "" : valor.trim();
    }

    private String limpiarMayusculas(String valor) {
        // Trims before upper-casing, so the result carries no surrounding whitespace.
        return limpiar(valor).toUpperCase();
    }
}
