/*
 * Holds one record from another data source as a mutable bean: call parties, device identifiers,
 * traffic details and cell-site location. Each String setter trims its argument and maps null to
 * an empty string, so every text getter returns a non-null value. Orden and filaOrigen clamp
 * negatives to zero, while idRegistro stays null until it is set. Coordinates, radius, azimuth and
 * the openings are kept as text, and this class does no numeric parsing or range checks on them.
 * The NroA and NroB accessors delegate to the NumeroA and NumeroB ones, so both names read and
 * write the same field.
 */
package Modelo;

/**
 * Representa un registro de OTRAS FUENTES.
 */

public class RegistroOtraFuente {
    /**
     * Boxed so it can be null before an identifier exists; its setter stores null unchanged.
     */
    private Long idRegistro;
    /**
     * A primitive long that defaults to 0 and is stored without any check.
     */
    private long idFuente;
    /**
     * Its setter keeps this at zero or more, e.g. setOrden(-3) stores 0.
     */
    private long orden;
    /**
     * Plain text: no date format is checked here, only trimming and the null-to-empty rule.
     */
    private String fechaHora = "";
    private String numeroA = "";
    private String direccionEvento = "";
    private String numeroB = "";
    /**
     * Set independently of numeroA; nothing in this class derives one from the other.
     */
    private String origenNormalizado = "";
    private String destinoNormalizado = "";
    /**
     * A single text field with no unit or number format enforced here.
     */
    private String duracionVolumen = "";
    private String imsi = "";
    private String imei = "";
    private String ip = "";
    private String tipoTrafico = "";
    private String estadoSms = "";
    private String celda = "";
    private String direccionCelda = "";
    private String localidad = "";
    private String provincia = "";
    /**
     * Latitude and longitude stay as trimmed strings, so "" means no value and malformed numbers
     * are accepted as given.
     */
    private String latitud = "";
    private String longitud = "";
    private String radioCobertura = "";
    private String azimut = "";
    private String aperturaVertical = "";
    private String aperturaHorizontal = "";
    /** Fila de origen del registro. */
    private int filaOrigen;
    /**
     * Free text that gets the same trimming and null handling as the other fields, with no
     * structure imposed.
     */
    private String datosExtra = "";

    public Long getIdRegistro() { return idRegistro; }
    public void setIdRegistro(Long idRegistro) { this.idRegistro = idRegistro; }

    public long getIdFuente() { return idFuente; }
    public void setIdFuente(long idFuente) { this.idFuente = idFuente; }

    public long getOrden() { return orden; }
    /**
     * Clamps with Math.max(0L, ...), so any negative long becomes 0 and larger values pass
     * unchanged.
     */
    public void setOrden(long orden) { this.orden = Math.max(0L, orden); }

    public String getFechaHora() { return fechaHora; }
    public void setFechaHora(String fechaHora) { this.fechaHora = safe(fechaHora); }

    public String getNumeroA() { return numeroA; }
    public void setNumeroA(String numeroA) { this.numeroA = safe(numeroA); }

    /** Alias de {@link #getNumeroA()} */
    public String getNroA() { return getNumeroA(); }
    /** Alias de {@link #setNumeroA(String)} */
    public void setNroA(String valor) { setNumeroA(valor); }

    public String getDireccionEvento() { return direccionEvento; }
    public void setDireccionEvento(String direccionEvento) { this.direccionEvento = safe(direccionEvento); }

    public String getNumeroB() { return numeroB; }
    public void setNumeroB(String numeroB) { this.numeroB = safe(numeroB); }

    /** Alias de {@link #getNumeroB()} */
    public String getNroB() { return getNumeroB(); }
    /** Alias de {@link #setNumeroB(String)} */
    public void setNroB(String valor) { setNumeroB(valor); }

    public String getOrigenNormalizado() { return origenNormalizado; }
    public void setOrigenNormalizado(String origenNormalizado) { this.origenNormalizado = safe(origenNormalizado); }

    public String getDestinoNormalizado() { return destinoNormalizado; }
    public void setDestinoNormalizado(String destinoNormalizado) { this.destinoNormalizado = safe(destinoNormalizado); }

    public String getDuracionVolumen() { return duracionVolumen; }
    public void setDuracionVolumen(String duracionVolumen) { this.duracionVolumen = safe(duracionVolumen); }

    public String getImsi() { return imsi; }
    public void setImsi(String imsi) { this.imsi = safe(imsi); }

    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = safe(imei); }

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = safe(ip); }

    public String getTipoTrafico() { return tipoTrafico; }
    public void setTipoTrafico(String tipoTrafico) { this.tipoTrafico = safe(tipoTrafico); }

    public String getEstadoSms() { return estadoSms; }
    public void setEstadoSms(String estadoSms) { this.estadoSms = safe(estadoSms); }

    public String getCelda() { return celda; }
    public void setCelda(String celda) { this.celda = safe(celda); }

    public String getDireccionCelda() { return direccionCelda; }
    public void setDireccionCelda(String direccionCelda) { this.direccionCelda = safe(direccionCelda); }

    public String getLocalidad() { return localidad; }
    public void setLocalidad(String localidad) { this.localidad = safe(localidad); }

    public String getProvincia() { return provincia; }
    public void setProvincia(String provincia) { this.provincia = safe(provincia); }

    public String getLatitud() { return latitud; }
    public void setLatitud(String latitud) { this.latitud = safe(latitud); }

    public String getLongitud() { return longitud; }
    public void setLongitud(String longitud) { this.longitud = safe(longitud); }

    public String getRadioCobertura() { return radioCobertura; }
    public void setRadioCobertura(String radioCobertura) { this.radioCobertura = safe(radioCobertura); }

    public String getAzimut() { return azimut; }
    public void setAzimut(String azimut) { this.azimut = safe(azimut); }

    public String getAperturaVertical() { return aperturaVertical; }
    public void setAperturaVertical(String aperturaVertical) { this.aperturaVertical = safe(aperturaVertical); }

    public String getAperturaHorizontal() { return aperturaHorizontal; }
    public void setAperturaHorizontal(String aperturaHorizontal) { this.aperturaHorizontal = safe(aperturaHorizontal); }

    public int getFilaOrigen() { return filaOrigen; }
    /**
     * Clamps negatives to 0, e.g. setFilaOrigen(-1) stores 0.
     */
    public void setFilaOrigen(int filaOrigen) { this.filaOrigen = Math.max(0, filaOrigen); }

    public String getDatosExtra() { return datosExtra; }
    public void setDatosExtra(String datosExtra) { this.datosExtra = safe(datosExtra); }

    /**
     * Turns null into "" and trims whitespace, e.g. "  Cordoba " becomes "Cordoba"; every text
     * setter goes through here.
     */
    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
