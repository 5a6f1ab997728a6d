/*
 * Describes an entity's movement from one cell and place to another: cells, localities and
 * provinces at both ends, optional coordinates, a distance and a movement type. Repeated sightings
 * of the same movement are folded in through registrarOcurrencia, which counts them, collects the
 * positive event ids and widens the first and last moments. Text is stored trimmed and never null,
 * the type falls back to MICROCAMBIO_CELULAR, and the display helpers build the place labels, the
 * distance text and a reference key of the form "MOV:id:FROM>TO".
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class ResultadoTransicionMovilidadAnalitica {

    /**
     * Clamped at zero by its setter.
     */
    private long idEntidad = 0L;
    private String entidad = "";

    /**
     * The text fields start empty and stay non-null, because every setter passes through limpiar.
     */
    private String celdaDesde = "";
    private String celdaHacia = "";
    private String localidadDesde = "";
    private String localidadHacia = "";
    private String provinciaDesde = "";
    private String provinciaHacia = "";

    /**
     * Nullable coordinates; the distance is displayed only when all four are present.
     */
    private Double latitudDesde = null;
    private Double longitudDesde = null;
    private Double latitudHacia = null;
    private Double longitudHacia = null;
    /**
     * Stored as given (floored at 0), not computed from the coordinates here.
     */
    private double distanciaKm = 0d;

    /**
     * The same default is restored when setTipoMovilidad receives null.
     */
    private TipoMovilidadAnalitica tipoMovilidad = TipoMovilidadAnalitica.MICROCAMBIO_CELULAR;
    /**
     * There is no setter; the count only rises through registrarOcurrencia.
     */
    private int ocurrencias = 0;
    private LocalDateTime primera = null;
    private LocalDateTime ultima = null;
    /**
     * Final, and filled only through agregarId.
     */
    private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();

    public long getIdEntidad() {
        return idEntidad;
    }

    public void setIdEntidad(long idEntidad) {
        this.idEntidad = Math.max(0L, idEntidad);
    }

    public String getEntidad() {
        return entidad;
    }

    public void setEntidad(String entidad) {
        this.entidad = limpiar(entidad);
    }

    public String getCeldaDesde() {
        return celdaDesde;
    }

    public void setCeldaDesde(String celdaDesde) {
        this.celdaDesde = limpiar(celdaDesde);
    }

    public String getCeldaHacia() {
        return celdaHacia;
    }

    public void setCeldaHacia(String celdaHacia) {
        this.celdaHacia = limpiar(celdaHacia);
    }

    public String getLocalidadDesde() {
        return localidadDesde;
    }

    public void setLocalidadDesde(String localidadDesde) {
        this.localidadDesde = limpiar(localidadDesde);
    }

    public String getLocalidadHacia() {
        return localidadHacia;
    }

    public void setLocalidadHacia(String localidadHacia) {
        this.localidadHacia = limpiar(localidadHacia);
    }

    public String getProvinciaDesde() {
        return provinciaDesde;
    }

    public void setProvinciaDesde(String provinciaDesde) {
        this.provinciaDesde = limpiar(provinciaDesde);
    }

    public String getProvinciaHacia() {
        return provinciaHacia;
    }

    public void setProvinciaHacia(String provinciaHacia) {
        this.provinciaHacia = limpiar(provinciaHacia);
    }

    public Double getLatitudDesde() {
        return latitudDesde;
    }

    public void setLatitudDesde(Double latitudDesde) {
        this.latitudDesde = latitudDesde;
    }

    public Double getLongitudDesde() {
        return longitudDesde;
    }

    public void setLongitudDesde(Double longitudDesde) {
        this.longitudDesde = longitudDesde;
    }

    public Double getLatitudHacia() {
        return latitudHacia;
    }

    public void setLatitudHacia(Double latitudHacia) {
        this.latitudHacia = latitudHacia;
    }

    public Double getLongitudHacia() {
        return longitudHacia;
    }

    public void setLongitudHacia(Double longitudHacia) {
        this.longitudHacia = longitudHacia;
    }

    public double getDistanciaKm() {
        return distanciaKm;
    }

    public void setDistanciaKm(double distanciaKm) {
        this.distanciaKm = Math.max(0, distanciaKm);
    }

    public TipoMovilidadAnalitica getTipoMovilidad() {
        return tipoMovilidad;
    }

    public void setTipoMovilidad(TipoMovilidadAnalitica tipoMovilidad) {
        // A null type falls back to the default instead of being stored.
        this.tipoMovilidad = tipoMovilidad == null
                ? TipoMovilidadAnalitica.MICROCAMBIO_CELULAR
                : tipoMovilidad;
    }

    public int getOcurrencias() {
        return ocurrencias;
    }

    public LocalDateTime getPrimera() {
        return primera;
    }

    public LocalDateTime getUltima() {
        return ultima;
    }

    public Set<Integer> getIdsEventos() {
        // A read-only view, so callers cannot add ids directly.
        return Collections.unmodifiableSet(idsEventos);
    }

    public String getDesdeVisible() {
        // For example, cell "1234" and locality "Toledo" give "1234 — Toledo"; if one is blank the
        // other is returned alone, and if both are blank the result is "".
        return combinar(celdaDesde, localidadDesde);
    }

    public String getHaciaVisible() {
        return combinar(celdaHacia, localidadHacia);
    }

    public String getDistanciaVisible() {
        // Even with distanciaKm set, the text is "Sin coordenadas" unless all four coordinates
        // exist.
        if (!tieneCoordenadasCompletas()) {
            return "Sin coordenadas";
        }
        // Below 1 km the distance is shown in rounded metres, so 0.4567 gives "457 m"; otherwise
        // it has one decimal, so 12.34 gives "12.3 km".
        if (distanciaKm < 1d) {
            return String.format(Locale.ROOT, "%.0f m", distanciaKm * 1000d);
        }
        return String.format(Locale.ROOT, "%.1f km", distanciaKm);
    }

    public String getReferenciaAnalitica() {
        // For example, id 7 with a start cell of " ab12 " and an empty end cell gives
        // "MOV:7:AB12>SIN_CELDA".
        return "MOV:" + idEntidad + ":"
                + normalizarClaveReferencia(celdaDesde) + ">"
                + normalizarClaveReferencia(celdaHacia);
    }

    public boolean tieneCoordenadasCompletas() {
        return latitudDesde != null
                && longitudDesde != null
                && latitudHacia != null
                && longitudHacia != null;
    }

    public void registrarOcurrencia(Integer idEventoDesde,
                                    Integer idEventoHacia,
                                    LocalDateTime momentoDesde,
                                    LocalDateTime momentoHacia) {
        // Each call counts, even when its ids and moments are all null.
        ocurrencias++;
        agregarId(idEventoDesde);
        agregarId(idEventoHacia);
        // primera tracks the earliest start moment and ultima the latest end moment, independently
        // of each other; calls with (10:00, 10:05) and then (09:00, 09:30) leave primera at 09:00
        // and ultima at 10:05.
        if (momentoDesde != null && (primera == null || momentoDesde.isBefore(primera))) {
            primera = momentoDesde;
        }
        if (momentoHacia != null && (ultima == null || momentoHacia.isAfter(ultima))) {
            ultima = momentoHacia;
        }
    }

    private void agregarId(Integer id) {
        // Null, zero and negative ids are dropped.
        if (id != null && id > 0) {
            idsEventos.add(id);
        }
    }

    private String combinar(String celda, String localidad) {
        String c = limpiar(celda);
        String l = limpiar(localidad);
        if (c.isEmpty()) return l;
        if (l.isEmpty()) return c;
        return c + " — " + l;
    }

    private String normalizarClaveReferencia(String valor) {
        String limpio = limpiar(valor);
        // Locale.ROOT keeps the uppercasing from depending on the default locale, and SIN_CELDA
        // keeps each segment of the key non-empty.
        return limpio.isEmpty() ? "SIN_CELDA" : limpio.toUpperCase(Locale.ROOT);
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
