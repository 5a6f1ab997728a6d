/*
 * Holds the content of one trip detail report: header strings, the size and SHA-256 text of an
 * associated XLSX, an optional PNG map image and an ordered list of event rows. Every string
 * setter passes its input through texto, so string getters never return null and carry no
 * surrounding whitespace. Rows are appended through agregarFila and read back as a read-only view.
 * Their count is compared against the 60-event cap to tell the PDF whether full detail fits. Each
 * Fila holds one event's fields and builds short display strings for its identity and its
 * location.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contenido reportable de un documento de detalle de viaje, con valores planos
 * y sus filas de eventos.
 */
public final class DocumentoDetalleViajeAnalitico {

    /**
     * Cantidad máxima de eventos que el PDF muestra en detalle completo.
     */
    public static final int LIMITE_DETALLE_COMPLETO_PDF = 60;

    /**
     * All header strings start empty and change only through setters that call texto, so null
     * input is stored as "" and other input is trimmed, e.g. "  A-12 " becomes "A-12".
     */
    private String idDocumento = "";
    private String idConjunto = "";
    private String referencia = "";
    private String entidades = "";
    private String criterio = "";
    private String descripcion = "";
    private String periodo = "";
    private String generado = "";
    private String xlsxAsociado = "";
    private String sha256XlsxAsociado = "";
    /**
     * Never negative, because the setter clamps with Math.max, e.g. -5 is stored as 0.
     */
    private long tamanioXlsxAsociado;
    /**
     * An empty array means there is no map, and tieneImagenMapa tests only its length. The bytes
     * are cloned on both set and get, so a caller changing its own array afterwards does not alter
     * the stored image, and a null argument is stored as an empty array.
     */
    private byte[] imagenMapaPng = new byte[0];
    /**
     * Rows keep the order in which agregarFila received them. The list is final and has no removal
     * method here, so it only grows.
     */
    private final List<Fila> filas = new ArrayList<Fila>();

    public String getIdDocumento() { return idDocumento; }
    public void setIdDocumento(String valor) { this.idDocumento = texto(valor); }

    public String getIdConjunto() { return idConjunto; }
    public void setIdConjunto(String valor) { this.idConjunto = texto(valor); }

    public String getReferencia() { return referencia; }
    public void setReferencia(String valor) { this.referencia = texto(valor); }

    public String getEntidades() { return entidades; }
    public void setEntidades(String valor) { this.entidades = texto(valor); }

    public String getCriterio() { return criterio; }
    public void setCriterio(String valor) { this.criterio = texto(valor); }

    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String valor) { this.descripcion = texto(valor); }

    public String getPeriodo() { return periodo; }
    public void setPeriodo(String valor) { this.periodo = texto(valor); }

    public String getGenerado() { return generado; }
    public void setGenerado(String valor) { this.generado = texto(valor); }

    public String getXlsxAsociado() { return xlsxAsociado; }
    public void setXlsxAsociado(String valor) { this.xlsxAsociado = texto(valor); }

    public String getSha256XlsxAsociado() { return sha256XlsxAsociado; }
    public void setSha256XlsxAsociado(String valor) { this.sha256XlsxAsociado = texto(valor); }

    public long getTamanioXlsxAsociado() { return tamanioXlsxAsociado; }
    public void setTamanioXlsxAsociado(long valor) { this.tamanioXlsxAsociado = Math.max(0L, valor); }

    public byte[] getImagenMapaPng() { return imagenMapaPng.clone(); }
    public void setImagenMapaPng(byte[] valor) { this.imagenMapaPng = valor == null ? new byte[0] : valor.clone(); }
    public boolean tieneImagenMapa() { return imagenMapaPng.length > 0; }

    /**
     * The comparison is strict: 60 rows returns false and 61 returns true.
     */
    public boolean excedeLimiteDetallePdf() { return getCantidadEventos() > LIMITE_DETALLE_COMPLETO_PDF; }
    /**
     * Wraps the live list rather than a copy, so rows added later also show in a view taken
     * earlier. Calling add or remove on the view throws UnsupportedOperationException.
     */
    public List<Fila> getFilas() { return Collections.unmodifiableList(filas); }
    /**
     * Null rows are dropped without error, so getCantidadEventos and the PDF limit count only real
     * rows.
     */
    public void agregarFila(Fila fila) { if (fila != null) filas.add(fila); }
    public int getCantidadEventos() { return filas.size(); }

    /**
     * One event row. The sequence and order numbers are clamped at zero, ids of zero or below are
     * stored as null through positivo, and strings pass through texto. The last two getters
     * combine these fields into display text.
     */
    public static final class Fila {
        private int secuencia;
        private String origenDatos = "";
        private Long idEvento;
        private Long idFuente;
        private Long idRegistro;
        private long orden;
        private String fechaHora = "";
        private String fin = "";
        private String tipo = "";
        private String nroAOrigen = "";
        private String nroBDestino = "";
        private String imsi = "";
        private String imei = "";
        private String ip = "";
        private String empresa = "";
        private String fuente = "";
        private String celda = "";
        private String direccionCelda = "";
        private String localidad = "";
        private String provincia = "";
        private String latitud = "";
        private String longitud = "";
        private String azimut = "";
        private String radioCobertura = "";
        private String apertura = "";
        private String datosAdicionales = "";

        public int getSecuencia() { return secuencia; }
        /**
         * A negative sequence is stored as 0, e.g. -2 becomes 0.
         */
        public void setSecuencia(int valor) { this.secuencia = Math.max(0, valor); }
        public String getOrigenDatos() { return origenDatos; }
        public void setOrigenDatos(String valor) { this.origenDatos = DocumentoDetalleViajeAnalitico.texto(valor); }
        public Long getIdEvento() { return idEvento; }
        /**
         * Zero and negative ids become null, e.g. 0L is stored as null, so getIdentidadVisible
         * treats them the same as an absent id.
         */
        public void setIdEvento(Long valor) { this.idEvento = DocumentoDetalleViajeAnalitico.positivo(valor); }
        public Long getIdFuente() { return idFuente; }
        public void setIdFuente(Long valor) { this.idFuente = DocumentoDetalleViajeAnalitico.positivo(valor); }
        public Long getIdRegistro() { return idRegistro; }
        public void setIdRegistro(Long valor) { this.idRegistro = DocumentoDetalleViajeAnalitico.positivo(valor); }
        public long getOrden() { return orden; }
        public void setOrden(long valor) { this.orden = Math.max(0L, valor); }
        public String getFechaHora() { return fechaHora; }
        public void setFechaHora(String valor) { this.fechaHora = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getFin() { return fin; }
        public void setFin(String valor) { this.fin = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getTipo() { return tipo; }
        public void setTipo(String valor) { this.tipo = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getNroAOrigen() { return nroAOrigen; }
        public void setNroAOrigen(String valor) { this.nroAOrigen = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getNroBDestino() { return nroBDestino; }
        public void setNroBDestino(String valor) { this.nroBDestino = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getImsi() { return imsi; }
        public void setImsi(String valor) { this.imsi = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getImei() { return imei; }
        public void setImei(String valor) { this.imei = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getIp() { return ip; }
        public void setIp(String valor) { this.ip = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getEmpresa() { return empresa; }
        public void setEmpresa(String valor) { this.empresa = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getFuente() { return fuente; }
        public void setFuente(String valor) { this.fuente = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getCelda() { return celda; }
        public void setCelda(String valor) { this.celda = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getDireccionCelda() { return direccionCelda; }
        public void setDireccionCelda(String valor) { this.direccionCelda = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getLocalidad() { return localidad; }
        public void setLocalidad(String valor) { this.localidad = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getProvincia() { return provincia; }
        public void setProvincia(String valor) { this.provincia = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getLatitud() { return latitud; }
        public void setLatitud(String valor) { this.latitud = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getLongitud() { return longitud; }
        public void setLongitud(String valor) { this.longitud = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getAzimut() { return azimut; }
        public void setAzimut(String valor) { this.azimut = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getRadioCobertura() { return radioCobertura; }
        public void setRadioCobertura(String valor) { this.radioCobertura = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getApertura() { return apertura; }
        public void setApertura(String valor) { this.apertura = DocumentoDetalleViajeAnalitico.texto(valor); }
        public String getDatosAdicionales() { return datosAdicionales; }
        public void setDatosAdicionales(String valor) { this.datosAdicionales = DocumentoDetalleViajeAnalitico.texto(valor); }

        /**
         * Chooses the identity text by priority. An event id wins, e.g. idEvento 42 gives "G:42".
         * Otherwise both source and record ids must be present, e.g. 7 and 15 give "O:7:15". With
         * only one of the pair, or none, a dash is returned.
         */
        public String getIdentidadVisible() {
            if (idEvento != null) {
                return "G:" + idEvento;
            }
            if (idFuente != null && idRegistro != null) {
                return "O:" + idFuente + ":" + idRegistro;
            }
            return "—";
        }

        /**
         * Joins a non-empty cell and locality with " · ", then adds the province unless it equals
         * the locality ignoring case. Example: celda "C1", localidad "Centro" and provincia
         * "Norte" give "C1 · Centro (Norte)". With localidad "norte" and provincia "Norte", the
         * province is left out. When every field is empty, a dash is returned.
         */
        public String getUbicacionVisible() {
            StringBuilder sb = new StringBuilder();
            if (!celda.isEmpty()) {
                sb.append(celda);
            }
            if (!localidad.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(" · ");
                }
                sb.append(localidad);
            }
            if (!provincia.isEmpty() && !provincia.equalsIgnoreCase(localidad)) {
                // The province is put in parentheses only when a cell or locality already precedes
                // it. On its own, as in provincia "Norte" with nothing else, it is appended bare
                // as "Norte".
                if (sb.length() > 0) {
                    sb.append(" (").append(provincia).append(')');
                } else {
                    sb.append(provincia);
                }
            }
            return sb.length() == 0 ? "—" : sb.toString();
        }
    }

    /**
     * Returns null for null and for any value of 0 or below, and leaves positive values untouched.
     */
    private static Long positivo(Long valor) {
        return valor == null || valor.longValue() <= 0L ? null : valor;
    }

    /**
     * Turns null into "" and trims everything else. This is what keeps every string field in both
     * classes non-null.
     */
    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
