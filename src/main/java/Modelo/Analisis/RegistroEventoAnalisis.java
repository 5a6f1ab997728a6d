package Modelo.Analisis;

import Modelo.EventoCelda;

/**
 * Unidad local del motor analítico.
 *
 * Envuelve el EventoCelda original sin copiarlo campo por campo y agrega metadatos
 * del análisis: identificador resuelto del abonado A, su origen y la importación de procedencia.
 * El campo idAbonado es 0 cuando la línea A no está identificada.
 */
public class RegistroEventoAnalisis {

    /**
     * Starts with an empty event rather than null, so getEvento never returns null.
     */
    private EventoCelda evento = new EventoCelda();
    private long idAbonado = 0L;
    private String origenAsignacion = "";
    /**
     * Unlike the String fields, this one is not normalised and may stay null.
     */
    private Long idImportacion = null;
    private String tipoFuenteImportacion = "";

    /**
     * Devuelve la referencia directa al evento.
     */
    public EventoCelda getEvento() {
        return evento;
    }

    /**
     * Reemplaza el evento referenciado; null se sustituye por un evento vacío. No realiza copias de campos.
     */
    public void setEvento(EventoCelda evento) {
        this.evento = evento == null ? new EventoCelda() : evento;
    }

    /**
     * Identificador interno de la línea A. Vale 0 si la asignación es desconocida.
     */
    public long getIdAbonado() {
        return idAbonado;
    }

    public void setIdAbonado(long idAbonado) {
        // Negative ids are clamped to 0, so 0 is the only "unknown" value and callers never see a
        // negative id.
        this.idAbonado = Math.max(0L, idAbonado);
    }

    /**
     * Mecanismo que resolvió la línea A.
     */
    public String getOrigenAsignacion() {
        return origenAsignacion;
    }

    public void setOrigenAsignacion(String origenAsignacion) {
        // Null becomes "" and whitespace is trimmed. The same holds for tipoFuenteImportacion.
        this.origenAsignacion = limpiar(origenAsignacion);
    }

    /**
     * Importación de origen del registro, si la hay.
     */
    public Long getIdImportacion() {
        return idImportacion;
    }

    public void setIdImportacion(Long idImportacion) {
        this.idImportacion = idImportacion;
    }

    /**
     * TIPO_FUENTE de la importación original.
     */
    public String getTipoFuenteImportacion() {
        return tipoFuenteImportacion;
    }

    public void setTipoFuenteImportacion(String tipoFuenteImportacion) {
        this.tipoFuenteImportacion = limpiar(tipoFuenteImportacion);
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
