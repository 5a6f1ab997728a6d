/*
 * Holds the small set of values a map view needs for one record: ids, moment, place labels, and
 * numbers for its position and coverage sector. Each setter sanitizes its input, so out-of-range
 * or non-finite numbers and non-positive ids are stored as null, and text is trimmed to non-null.
 * The predicates use those nulls to decide what can be drawn. crearReferencia and getClaveUnica
 * turn the ids into a selection reference and a deduplication key, and getUbicacionVisible builds
 * the label shown to the user.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

/**
 * Datos compactos necesarios para que el mapa pueda ubicar, pintar y
 * seleccionar un registro CDR sin cargar el objeto completo del workspace.
 */
public final class RegistroCartograficoAnalitico {
    private OrigenRegistroAnalitico origenDatos = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private Long idEvento;
    private Long idFuenteOtra;
    private Long idRegistroOtraFuente;
    private long orden;
    private LocalDateTime momento;

    private String celda = "";
    private String localidad = "";
    private String provincia = "";
    private String descripcionFuente = "";
    private String entidadVisible = "";

    /**
     * These stay null unless a finite, in-range value was set, so a null check alone tells whether
     * a value can be drawn.
     */
    private Double latitud;
    private Double longitud;
    private Double radioCoberturaKm;
    private Double azimut;
    private Double aperturaHorizontal;

    public OrigenRegistroAnalitico getOrigenDatos() {
        return origenDatos;
    }

    public void setOrigenDatos(OrigenRegistroAnalitico valor) {
        this.origenDatos = valor == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : valor;
    }

    public Long getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(Long valor) {
        this.idEvento = positivo(valor);
    }

    public Long getIdFuenteOtra() {
        return idFuenteOtra;
    }

    public void setIdFuenteOtra(Long valor) {
        this.idFuenteOtra = positivo(valor);
    }

    public Long getIdRegistroOtraFuente() {
        return idRegistroOtraFuente;
    }

    public void setIdRegistroOtraFuente(Long valor) {
        this.idRegistroOtraFuente = positivo(valor);
    }

    public long getOrden() {
        return orden;
    }

    public void setOrden(long valor) {
        this.orden = Math.max(0L, valor);
    }

    public LocalDateTime getMomento() {
        return momento;
    }

    public void setMomento(LocalDateTime valor) {
        this.momento = valor;
    }

    public String getCelda() {
        return celda;
    }

    public void setCelda(String valor) {
        this.celda = limpiar(valor);
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String valor) {
        this.localidad = limpiar(valor);
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String valor) {
        this.provincia = limpiar(valor);
    }

    public String getDescripcionFuente() {
        return descripcionFuente;
    }

    public void setDescripcionFuente(String valor) {
        this.descripcionFuente = limpiar(valor);
    }

    public String getEntidadVisible() {
        return entidadVisible;
    }

    public void setEntidadVisible(String valor) {
        this.entidadVisible = limpiar(valor);
    }

    public Double getLatitud() {
        return latitud;
    }

    public void setLatitud(Double valor) {
        latitud = finitoRango(valor, -90.0, 90.0);
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setLongitud(Double valor) {
        longitud = finitoRango(valor, -180.0, 180.0);
    }

    public Double getRadioCoberturaKm() {
        return radioCoberturaKm;
    }

    public void setRadioCoberturaKm(Double valor) {
        // Only a finite radius strictly above zero is kept; 0 or a negative radius becomes null.
        radioCoberturaKm = valor != null && Double.isFinite(valor) && valor > 0.0 ? valor : null;
    }

    public Double getAzimut() {
        return azimut;
    }

    public void setAzimut(Double valor) {
        if (valor == null || !Double.isFinite(valor)) {
            azimut = null;
            return;
        }
        // Normalizes into [0, 360): the Java remainder keeps the sign, so -30 gives -30 and is
        // then shifted to 330, 725 gives 5, and 360 gives 0.
        double angulo = valor % 360.0;
        azimut = angulo < 0.0 ? angulo + 360.0 : angulo;
    }

    public Double getAperturaHorizontal() {
        return aperturaHorizontal;
    }

    public void setAperturaHorizontal(Double valor) {
        // The aperture must lie in (0, 360], so a full 360-degree sector is kept but 0 is
        // rejected.
        aperturaHorizontal = valor != null && Double.isFinite(valor) && valor > 0.0 && valor <= 360.0
                ? valor : null;
    }

    public boolean tieneCoordenadas() {
        return latitud != null && longitud != null;
    }

    public boolean tieneCoberturaRepresentable() {
        // A sector can be drawn only when position, radius, azimuth and aperture are all present,
        // since each setter already reduced invalid input to null.
        return tieneCoordenadas()
                && radioCoberturaKm != null
                && azimut != null
                && aperturaHorizontal != null;
    }

    public ReferenciaRegistroAnalitico crearReferencia() {
        ReferenciaRegistroAnalitico referencia = new ReferenciaRegistroAnalitico();
        referencia.setOrigenDatos(origenDatos);
        referencia.setIdEvento(idEvento);
        referencia.setIdFuenteOtra(idFuenteOtra);
        referencia.setIdRegistroOtraFuente(idRegistroOtraFuente);
        referencia.setOrden(orden);
        referencia.setMomento(momento);
        referencia.setDescripcionFuente(descripcionFuente);
        // idEvento wins whenever it is set, whatever the origin; the other-source key needs both
        // of its ids, so source 3 record 7 gives "OTRAS:3:7", and with neither pair complete no
        // key is set.
        if (idEvento != null) {
            referencia.setClaveTrazabilidad("GENERAL:" + idEvento);
        } else if (idFuenteOtra != null && idRegistroOtraFuente != null) {
            referencia.setClaveTrazabilidad("OTRAS:" + idFuenteOtra + ":" + idRegistroOtraFuente);
        }
        return referencia;
    }

    public String getClaveUnica() {
        if (idEvento != null) return "G:" + idEvento;
        if (idFuenteOtra != null && idRegistroOtraFuente != null) {
            return "O:" + idFuenteOtra + ":" + idRegistroOtraFuente;
        }
        // Records without ids share a key only when origin, moment, coordinates, cell and visible
        // entity all match, with missing parts written as empty segments.
        return "SIN_ID:" + origenDatos
                + ":" + (momento == null ? "" : momento.toString())
                + ":" + (latitud == null ? "" : latitud)
                + ":" + (longitud == null ? "" : longitud)
                + ":" + celda
                + ":" + entidadVisible;
    }

    public String getUbicacionVisible() {
        StringBuilder sb = new StringBuilder();
        if (!celda.isEmpty()) sb.append(celda);
        if (!localidad.isEmpty()) {
            if (sb.length() > 0) sb.append(" \u2014 ");
            sb.append(localidad);
        }
        // The province is skipped when it equals the locality ignoring case, so cell "C1",
        // locality "Lugo" and province "LUGO" give "C1 — Lugo", while province "Ourense" gives "C1
        // — Lugo (Ourense)".
        if (!provincia.isEmpty() && !provincia.equalsIgnoreCase(localidad)) {
            // With no cell or locality the province is shown bare rather than in parentheses.
            if (sb.length() > 0) sb.append(" (").append(provincia).append(')');
            else sb.append(provincia);
        }
        // A fixed placeholder is returned when all three labels are empty, so callers always get
        // non-empty text.
        return sb.length() == 0 ? "Ubicaci\u00f3n sin etiqueta" : sb.toString();
    }

    private static Long positivo(Long valor) {
        return valor != null && valor > 0L ? valor : null;
    }

    private static Double finitoRango(Double valor, double min, double max) {
        return valor != null && Double.isFinite(valor) && valor >= min && valor <= max
                ? valor : null;
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
