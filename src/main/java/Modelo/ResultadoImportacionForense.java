/*
 * Records the technical outcome of a forensic import: a state, a result text, the incorporation
 * mode, a count of imported records, counts of processed, ignored, rejected and failed files,
 * cause and technical data fields, the range of event ids imported, and notes. Count setters store
 * negative input as zero and text setters trim. setRangoIdsEventosImportados checks the whole id
 * list before storing its first and last values, and construirObservaciones joins the notes into
 * one text.
 */
package Modelo;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado técnico de una importación forense.
 */
public class ResultadoImportacionForense {

    /**
     * The defaults are state PROCESADO, mode "AGREGAR" and validation "NO_APLICA"; they hold until
     * a setter replaces them.
     */
    private EstadoFuenteForense estado = EstadoFuenteForense.PROCESADO;
    private String resultado = "";
    private String modoIncorporacion = "AGREGAR";
    private int cantidadRegistrosImportados;
    private int cantidadArchivosProcesados;
    private int cantidadArchivosIgnorados;
    private int cantidadArchivosRechazados;
    private int cantidadArchivosError;
    /**
     * causaDeclaradaFuente, motivoExcepcionCausa and datosTecnicos start as null and only become
     * strings once their setters run, so their getters can return null.
     */
    private String causaDeclaradaFuente;
    private String validacionCausa = "NO_APLICA";
    private String motivoExcepcionCausa;
    private String datosTecnicos;

    /**
     * The two range ends stay null until a valid non-empty list is given, and they are always set
     * or cleared together.
     */
    private Integer primerIdEventoImportado = null;
    private Integer ultimoIdEventoImportado = null;

    private List<String> observaciones = new ArrayList<>();

    public EstadoFuenteForense getEstado() { return estado; }
    public void setEstado(EstadoFuenteForense estado) {
        // A null state is stored as ERROR, so getEstado never returns null.
        this.estado = estado == null ? EstadoFuenteForense.ERROR : estado;
    }

    public String getResultado() { return resultado; }
    public void setResultado(String resultado) { this.resultado = safe(resultado); }

    public String getModoIncorporacion() { return modoIncorporacion; }
    public void setModoIncorporacion(String modoIncorporacion) {
        this.modoIncorporacion = safe(modoIncorporacion);
    }

    public int getCantidadRegistrosImportados() { return cantidadRegistrosImportados; }
    public void setCantidadRegistrosImportados(int valor) {
        // Negative input is stored as 0, and the file count setters below follow the same rule.
        this.cantidadRegistrosImportados = Math.max(0, valor);
    }

    public int getCantidadArchivosProcesados() { return cantidadArchivosProcesados; }
    public void setCantidadArchivosProcesados(int valor) {
        this.cantidadArchivosProcesados = Math.max(0, valor);
    }

    public int getCantidadArchivosIgnorados() { return cantidadArchivosIgnorados; }
    public void setCantidadArchivosIgnorados(int valor) {
        this.cantidadArchivosIgnorados = Math.max(0, valor);
    }

    public int getCantidadArchivosRechazados() { return cantidadArchivosRechazados; }
    public void setCantidadArchivosRechazados(int valor) {
        this.cantidadArchivosRechazados = Math.max(0, valor);
    }

    public int getCantidadArchivosError() { return cantidadArchivosError; }
    public void setCantidadArchivosError(int valor) {
        this.cantidadArchivosError = Math.max(0, valor);
    }

    public String getCausaDeclaradaFuente() { return causaDeclaradaFuente; }
    public void setCausaDeclaradaFuente(String valor) { this.causaDeclaradaFuente = safe(valor); }

    public String getValidacionCausa() { return validacionCausa; }
    public void setValidacionCausa(String valor) { this.validacionCausa = safe(valor); }

    public String getMotivoExcepcionCausa() { return motivoExcepcionCausa; }
    public void setMotivoExcepcionCausa(String valor) { this.motivoExcepcionCausa = safe(valor); }

    public String getDatosTecnicos() { return datosTecnicos; }
    public void setDatosTecnicos(String valor) { this.datosTecnicos = safe(valor); }

    public Integer getPrimerIdEventoImportado() { return primerIdEventoImportado; }

    public Integer getUltimoIdEventoImportado() { return ultimoIdEventoImportado; }

    /**
     * Registra el rango de id_evento importados.
     *
     * @param idsEventos identificadores positivos y contiguos; null o vacío limpia el rango.
     * @throws IllegalArgumentException si algún identificador es inválido o el rango no es contiguo.
     */
    public void setRangoIdsEventosImportados(List<Integer> idsEventos) {
        if (idsEventos == null || idsEventos.isEmpty()) {
            this.primerIdEventoImportado = null;
            this.ultimoIdEventoImportado = null;
            return;
        }
        // The first element is read before the loop checks it. If it is null or not positive, the
        // first pass throws, so it is only stored when valid.
        Integer primero = idsEventos.get(0);
        Integer anterior = null;
        for (Integer id : idsEventos) {
            // Null, zero and negative ids are rejected, e.g. [3, 0] throws on the second element.
            if (id == null || id <= 0) {
                throw new IllegalArgumentException(
                        "El rango de id_evento importados contiene un identificador inválido.");
            }
            // Each id must be exactly one above the one before it. [7, 8, 9] gives the range 7 to
            // 9, while [7, 9], [9, 8] and the duplicate [7, 7] all throw.
            if (anterior != null && id != anterior + 1) {
                throw new IllegalArgumentException(
                        "Los id_evento importados no forman un rango contiguo.");
            }
            anterior = id;
        }
        // The fields change only after the whole list has passed, so a thrown exception leaves the
        // previous range as it was. anterior holds the last id at this point, which becomes the
        // upper end.
        this.primerIdEventoImportado = primero;
        this.ultimoIdEventoImportado = anterior;
    }

    public List<String> getObservaciones() { return observaciones; }
    /**
     * The caller's list reference is kept as is, and null installs an empty list so that
     * agregarObservacion never meets null.
     */
    public void setObservaciones(List<String> observaciones) {
        this.observaciones = observaciones == null ? new ArrayList<>() : observaciones;
    }

    public void agregarObservacion(String observacion) {
        if (observacion == null || observacion.trim().isEmpty()) return;
        this.observaciones.add(observacion.trim());
    }

    public String construirObservaciones() {
        // Returns "" when there are no notes. Otherwise the notes are joined by newlines with none
        // at the end, e.g. ["a", "b"] gives "a\nb".
        if (observaciones == null || observaciones.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String item : observaciones) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(item);
        }
        return sb.toString();
    }

    private String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
