/*
 * Records one data import as a mutable bean. It holds the file, its hash, a record count, a
 * summary state and optional links to a subscriber and to a forensic source and operation. String
 * setters trim input, and null becomes an empty string through limpiar. The count is clamped at
 * zero. The identifier fields are stored as given and may be null. Nothing checks that the fields
 * agree with each other.
 */
package Modelo;

public class ImportacionDatos {

    /**
     * Null until assigned. The class does not generate it.
     */
    private Long idImportacion = null;
    private String fechaImportacion = "";
    private String tipoFuente = "";
    private String nombreArchivo = "";
    private String hashArchivo = "";
    /**
     * Clamped at zero by its setter.
     */
    private int cantidadRegistros = 0;

    // Vinculo opcional con un abonado
    private Long idAbonadoPrincipal = null;
    /**
     * Declared subscriber text and its key. Both are only trimmed and are not checked against
     * idAbonadoPrincipal.
     */
    private String abonadoDeclarado = "";
    private String claveAbonadoDeclarado = "";

    // Estado resumido de la importación
    private String estado = "";
    private String detalle = "";

    // Vinculo con la fuente forense y su operación.
    private Long idFuenteForense = null;
    private Long idOperacionForense = null;

    public ImportacionDatos() {
    }

    public Long getIdImportacion() {
        return idImportacion;
    }

    public void setIdImportacion(Long idImportacion) {
        this.idImportacion = idImportacion;
    }

    public String getFechaImportacion() {
        return fechaImportacion;
    }

    public void setFechaImportacion(String fechaImportacion) {
        this.fechaImportacion = limpiar(fechaImportacion);
    }

    public String getTipoFuente() {
        return tipoFuente;
    }

    public void setTipoFuente(String tipoFuente) {
        this.tipoFuente = limpiar(tipoFuente);
    }

    public String getNombreArchivo() {
        return nombreArchivo;
    }

    public void setNombreArchivo(String nombreArchivo) {
        this.nombreArchivo = limpiar(nombreArchivo);
    }

    public String getHashArchivo() {
        return hashArchivo;
    }

    public void setHashArchivo(String hashArchivo) {
        this.hashArchivo = limpiar(hashArchivo);
    }

    public int getCantidadRegistros() {
        return cantidadRegistros;
    }

    public void setCantidadRegistros(int cantidadRegistros) {
        // A negative count is stored as 0.
        this.cantidadRegistros = Math.max(0, cantidadRegistros);
    }

    public Long getIdAbonadoPrincipal() {
        return idAbonadoPrincipal;
    }

    public void setIdAbonadoPrincipal(Long idAbonadoPrincipal) {
        this.idAbonadoPrincipal = idAbonadoPrincipal;
    }

    public String getAbonadoDeclarado() {
        return abonadoDeclarado;
    }

    public void setAbonadoDeclarado(String abonadoDeclarado) {
        this.abonadoDeclarado = limpiar(abonadoDeclarado);
    }

    public String getClaveAbonadoDeclarado() {
        return claveAbonadoDeclarado;
    }

    public void setClaveAbonadoDeclarado(String claveAbonadoDeclarado) {
        this.claveAbonadoDeclarado = limpiar(claveAbonadoDeclarado);
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = limpiar(estado);
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = limpiar(detalle);
    }

    public Long getIdFuenteForense() {
        return idFuenteForense;
    }

    public void setIdFuenteForense(Long idFuenteForense) {
        this.idFuenteForense = idFuenteForense;
    }

    public Long getIdOperacionForense() {
        return idOperacionForense;
    }

    public void setIdOperacionForense(Long idOperacionForense) {
        this.idOperacionForense = idOperacionForense;
    }

    /**
     * Trims the value, and null becomes an empty string, so the getters never return null for
     * these text fields.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
