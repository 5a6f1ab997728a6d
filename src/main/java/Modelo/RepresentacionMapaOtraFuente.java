/*
 * Holds one record from another source that is to be drawn on the map: call data, cell description
 * and location as text, plus a count of appearances and first and last dates. Coordinates and
 * coverage values stay as strings and are parsed on demand by numero, which accepts a comma as
 * decimal separator and yields null for blank, unparseable or non-finite text.
 * tieneCoordenadasValidas and tieneCoberturaTecnicaCompleta check those parsed values against
 * ranges. The numeric accessors return 0.0 for anything unparseable, so a caller should run the
 * checks first to tell a real zero from a missing value.
 */
package Modelo;

/**
 * Representación cartográfica de una georreferencia proveniente de otra
 * fuente, para ser mostrada en el mapa.
 */
public final class RepresentacionMapaOtraFuente {
    private long idFuente;
    /**
     * Nullable; the setter stores only positive ids, so the field holds either null or a value
     * above zero.
     */
    private Long idRegistro;
    private String descripcionFuente = "";
    private String fechaHora = "";
    private String tipoTrafico = "";
    private String numeroA = "";
    private String numeroB = "";
    private String imsi = "";
    private String imei = "";
    private String ip = "";
    private String direccionCelda = "";
    private String localidad = "";
    private String provincia = "";
    private String datosExtra = "";
    private String celda = "";
    /**
     * Kept as raw text; "-34,6" is usable here because numero turns the comma into a dot before
     * parsing.
     */
    private String latitud = "";
    private String longitud = "";
    private String radioCobertura = "";
    private String azimut = "";
    private String aperturaHorizontal = "";
    /**
     * Clamped to zero or more by its setter.
     */
    private long apariciones;
    private String primeraFecha = "";
    private String ultimaFecha = "";

    public long getIdFuente() { return idFuente; }
    public void setIdFuente(long idFuente) { this.idFuente = Math.max(0, idFuente); }

    public Long getIdRegistro() { return idRegistro; }
    public void setIdRegistro(Long idRegistro) {
        // Null, 0 and negatives all become null, e.g. 0L is stored as null while 15L is kept.
        this.idRegistro = idRegistro != null && idRegistro > 0 ? idRegistro : null;
    }

    public String getFechaHora() { return fechaHora; }
    public void setFechaHora(String valor) { fechaHora = safe(valor); }

    public String getTipoTrafico() { return tipoTrafico; }
    public void setTipoTrafico(String valor) { tipoTrafico = safe(valor); }

    public String getNumeroA() { return numeroA; }
    public void setNumeroA(String valor) { numeroA = safe(valor); }

    public String getNumeroB() { return numeroB; }
    public void setNumeroB(String valor) { numeroB = safe(valor); }

    public String getImsi() { return imsi; }
    public void setImsi(String valor) { imsi = safe(valor); }

    public String getImei() { return imei; }
    public void setImei(String valor) { imei = safe(valor); }

    public String getIp() { return ip; }
    public void setIp(String valor) { ip = safe(valor); }

    public String getDireccionCelda() { return direccionCelda; }
    public void setDireccionCelda(String valor) { direccionCelda = safe(valor); }

    public String getLocalidad() { return localidad; }
    public void setLocalidad(String valor) { localidad = safe(valor); }

    public String getProvincia() { return provincia; }
    public void setProvincia(String valor) { provincia = safe(valor); }

    public String getDatosExtra() { return datosExtra; }
    public void setDatosExtra(String valor) { datosExtra = safe(valor); }

    public String getDescripcionFuente() {
        return descripcionFuente;
    }

    public void setDescripcionFuente(String descripcionFuente) {
        this.descripcionFuente = safe(descripcionFuente);
    }

    public String getCelda() {
        return celda;
    }

    public void setCelda(String celda) {
        this.celda = safe(celda);
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = safe(latitud);
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = safe(longitud);
    }

    public String getRadioCobertura() {
        return radioCobertura;
    }

    public void setRadioCobertura(String radioCobertura) {
        this.radioCobertura = safe(radioCobertura);
    }

    public String getAzimut() {
        return azimut;
    }

    public void setAzimut(String azimut) {
        this.azimut = safe(azimut);
    }

    public String getAperturaHorizontal() {
        return aperturaHorizontal;
    }

    public void setAperturaHorizontal(String aperturaHorizontal) {
        this.aperturaHorizontal = safe(aperturaHorizontal);
    }

    public long getApariciones() {
        return apariciones;
    }

    public void setApariciones(long apariciones) {
        this.apariciones = Math.max(0, apariciones);
    }

    public String getPrimeraFecha() {
        return primeraFecha;
    }

    public void setPrimeraFecha(String primeraFecha) {
        this.primeraFecha = safe(primeraFecha);
    }

    public String getUltimaFecha() {
        return ultimaFecha;
    }

    public void setUltimaFecha(String ultimaFecha) {
        this.ultimaFecha = safe(ultimaFecha);
    }

    /**
     * Both values must parse and fall in [-90, 90] and [-180, 180] inclusive, and they must not
     * both be within 1e-7 of zero; "0","0" is rejected, but "0","-58.4" passes because only the
     * latitude is zero.
     */
    public boolean tieneCoordenadasValidas() {
        Double lat = numero(latitud);
        Double lon = numero(longitud);
        return lat != null && lon != null
                && lat >= -90.0 && lat <= 90.0
                && lon >= -180.0 && lon <= 180.0
                && !(Math.abs(lat) < 0.0000001 && Math.abs(lon) < 0.0000001);
    }

    /**
     * Builds on the coordinate check and then requires radius above 0, azimuth in [0, 360] and
     * aperture in (0, 360]; for example azimuth "360" passes but aperture "0" fails.
     */
    public boolean tieneCoberturaTecnicaCompleta() {
        Double radio = numero(radioCobertura);
        Double azi = numero(azimut);
        Double apertura = numero(aperturaHorizontal);
        return tieneCoordenadasValidas()
                && radio != null && radio > 0.0
                && azi != null && azi >= 0.0 && azi <= 360.0
                && apertura != null && apertura > 0.0 && apertura <= 360.0;
    }

    /**
     * Returns 0.0 when the text is blank or unparseable and applies no range check, so "95" yields
     * 95.0 even though tieneCoordenadasValidas rejects it.
     */
    public double latitudNumerica() {
        Double valor = numero(latitud);
        return valor == null ? 0.0 : valor;
    }

    public double longitudNumerica() {
        Double valor = numero(longitud);
        return valor == null ? 0.0 : valor;
    }

    /**
     * Same fallback to 0.0 as the coordinate accessors; a 0.0 here can mean either a blank radius
     * or a literal zero.
     */
    public double radioNumerico() {
        Double valor = numero(radioCobertura);
        return valor == null ? 0.0 : valor;
    }

    public double azimutNumerico() {
        Double valor = numero(azimut);
        return valor == null ? 0.0 : valor;
    }

    public double aperturaNumerica() {
        Double valor = numero(aperturaHorizontal);
        return valor == null ? 0.0 : valor;
    }

    /**
     * Trims, swaps every comma for a dot, and returns null for empty text, a NumberFormatException
     * or a NaN or infinite result; "1,5" gives 1.5, while "1.234,5" becomes "1.234.5", fails to
     * parse and returns null.
     */
    private static Double numero(String valor) {
        String limpio = safe(valor).replace(',', '.');
        if (limpio.isEmpty()) return null;
        try {
            double numero = Double.parseDouble(limpio);
            return Double.isFinite(numero) ? numero : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Static so that the static numero can use it; null becomes empty and other text is trimmed.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
