/*
 * Plain mutable bean for one cell event row: an optional database id and display order, plus
 * location, antenna, case and call fields. Every field is text except the two Integers, and
 * nothing is parsed or validated. Each setter stores its argument as is, null included.
 */
package Modelo;

/**
 * Evento de celda: una fila de la tabla General, guardada en eventos_celda.
 */
public class EventoCelda {

    /**
     * Stays null until the event is persisted; null or non-positive means "no id yet". Text fields
     * keep what the caller set (the DAO stores null as "").
     */
    private Integer idEvento;
    /**
     * Nullable like idEvento; nothing here checks that it is positive or unique.
     */
    private Integer orden;
    private String idCelda;
    private String calle;
    private String nro;
    private String localidad;
    private String provincia;
    /**
     * Latitude, longitude, azimuth, coverage radius and aperture are all text, so any geometric
     * use must first parse them and handle null, blank or non-numeric values.
     */
    private String latitud;
    private String longitud;
    private String azimut;
    private String radioCobertura;
    private String apertura;
    private String empresa;
    private String expediente;
    private String origen;
    private String destino;
    /**
     * Start and end are free text with no format enforced here; sorting them as strings orders
     * them correctly only when every row uses the same zero-padded pattern.
     */
    private String inicio;
    private String fin;
    private String modoOperacion;
    private String fechaCarga;

    /**
     * May return null, and unboxing null into an int throws NullPointerException, so check it
     * before numeric use.
     */
    public Integer getIdEvento() { return idEvento; }
    public void setIdEvento(Integer idEvento) { this.idEvento = idEvento; }
    public Integer getOrden() { return orden; }
    public void setOrden(Integer orden) { this.orden = orden; }
    public String getIdCelda() { return idCelda; }
    public void setIdCelda(String idCelda) { this.idCelda = idCelda; }
    public String getCalle() { return calle; }
    public void setCalle(String calle) { this.calle = calle; }
    public String getNro() { return nro; }
    public void setNro(String nro) { this.nro = nro; }
    public String getLocalidad() { return localidad; }
    public void setLocalidad(String localidad) { this.localidad = localidad; }
    public String getProvincia() { return provincia; }
    public void setProvincia(String provincia) { this.provincia = provincia; }
    public String getLatitud() { return latitud; }
    public void setLatitud(String latitud) { this.latitud = latitud; }
    public String getLongitud() { return longitud; }
    public void setLongitud(String longitud) { this.longitud = longitud; }
    public String getAzimut() { return azimut; }
    public void setAzimut(String azimut) { this.azimut = azimut; }
    public String getRadioCobertura() { return radioCobertura; }
    public void setRadioCobertura(String radioCobertura) { this.radioCobertura = radioCobertura; }
    public String getApertura() { return apertura; }
    public void setApertura(String apertura) { this.apertura = apertura; }
    public String getEmpresa() { return empresa; }
    public void setEmpresa(String empresa) { this.empresa = empresa; }
    public String getExpediente() { return expediente; }
    public void setExpediente(String expediente) { this.expediente = expediente; }
    public String getOrigen() { return origen; }
    public void setOrigen(String origen) { this.origen = origen; }
    public String getDestino() { return destino; }
    public void setDestino(String destino) { this.destino = destino; }
    public String getInicio() { return inicio; }
    public void setInicio(String inicio) { this.inicio = inicio; }
    public String getFin() { return fin; }
    public void setFin(String fin) { this.fin = fin; }
    public String getModoOperacion() { return modoOperacion; }
    public void setModoOperacion(String modoOperacion) { this.modoOperacion = modoOperacion; }
    public String getFechaCarga() { return fechaCarga; }
    public void setFechaCarga(String fechaCarga) { this.fechaCarga = fechaCarga; }
}
