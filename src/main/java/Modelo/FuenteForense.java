/*
 * Holds one external source record as a mutable bean with no behaviour beyond reading and writing
 * its fields. Every setter normalises what it stores. Text is trimmed, and null becomes an empty
 * string. Enum setters replace null with the field's default. The int counters are clamped at zero
 * through noNegativo. The Long identifiers and tamanoBytes are stored exactly as given, so they
 * can stay null. No setter checks one field against another, and the setters can be called in any
 * order.
 */
package Modelo;

/**
 * Registro maestro de una fuente externa que ingresó o pudo ingresar al sistema.
 */
public class FuenteForense {

    /**
     * Null until assigned. Nothing in this class generates it.
     */
    private Long idFuente;
    /**
     * Stored as given, including null. Nothing here checks that it matches the idFuente of another
     * record.
     */
    private Long idFuentePadre;
    private Long idSesion;
    private Long idOperacion;

    /**
     * These three enum fields start at a default. Their setters restore that same default when
     * given null, so the fields are never null.
     */
    private ClaseFuenteForense claseFuente = ClaseFuenteForense.ARCHIVO;
    /**
     * The string initialisers hold only until the first set call. For example, setTipoFuente(null)
     * stores an empty string, not "FUENTE". The same applies to descripcionPublica,
     * modoIncorporacion and validacionCausa.
     */
    private String tipoFuente = "FUENTE";
    private String formatoContenedor = "";

    private MecanismoProcesamientoForense mecanismoProcesamiento = MecanismoProcesamientoForense.NO_PROCESADO;
    private FamiliaFormatoForense familiaFormato = FamiliaFormatoForense.DESCONOCIDO;
    private String descripcionPublica = "Fuente externa";

    /**
     * The three adapter fields are free text. They are trimmed, and no values are enforced.
     */
    private String codigoAdaptador = "";
    private String versionAdaptador = "";
    private String modoAdaptacion = "";

    private String nombreFuente = "";
    private String rutaOriginal = "";
    private String rutaRelativa = "";
    private String extension = "";
    /**
     * This is a Long, unlike the int counters. It can be null, and it is not clamped, so a
     * negative value is kept.
     */
    private Long tamanoBytes;
    /**
     * Dates and times in this class are plain strings. No format is parsed or checked.
     */
    private String fechaModificacion = "";

    /**
     * Hashes are only trimmed. Their case, length and hex content are not validated.
     */
    private String hashSha256 = "";
    private String hashConjuntoSha256 = "";

    /**
     * This field never holds null. A null passed to the setter yields PENDIENTE.
     */
    private EstadoFuenteForense estadoProcesamiento = EstadoFuenteForense.PENDIENTE;
    private String resultadoProcesamiento = "";

    private String fechaHoraInicio = "";
    private String fechaHoraFin = "";
    private String fechaHoraRegistro = "";

    /**
     * Each file counter is clamped to zero or more, so setting -3 stores 0. Nothing checks that
     * the counters agree with each other, such as processed plus ignored equalling found.
     */
    private int cantidadArchivosEncontrados;
    private int cantidadArchivosAdmitidos;
    private int cantidadArchivosProcesados;
    private int cantidadArchivosIgnorados;
    private int cantidadArchivosRechazados;
    private int cantidadArchivosError;

    /**
     * These three counts are independent. With antes 10 and importados 5, despues is still
     * whatever the caller sets, because no sum is computed.
     */
    private int cantidadRegistrosAntes;
    private int cantidadRegistrosImportados;
    private int cantidadRegistrosDespues;

    private String hashDatasetAntes = "";
    private String hashDatasetDespues = "";
    /**
     * Free text with no list of allowed modes.
     */
    private String modoIncorporacion = "AGREGAR";

    private String causaSesion = "";
    private String causaDeclaradaFuente = "";
    /**
     * Free text. A null or blank value stores an empty string rather than "NO_APLICA".
     */
    private String validacionCausa = "NO_APLICA";
    private String motivoExcepcionCausa = "";

    private String usuarioSistema = "";
    private String equipo = "";
    private String datosTecnicos = "";
    /**
     * False until set. It is a primitive, so it has no null or unset state.
     */
    private boolean incluidaEnPaquete;
    private String observaciones = "";

    public Long getIdFuente() {
        return idFuente;
    }

    public void setIdFuente(Long idFuente) {
        this.idFuente = idFuente;
    }

    public Long getIdFuentePadre() {
        return idFuentePadre;
    }

    public void setIdFuentePadre(Long idFuentePadre) {
        this.idFuentePadre = idFuentePadre;
    }

    public Long getIdSesion() {
        return idSesion;
    }

    public void setIdSesion(Long idSesion) {
        this.idSesion = idSesion;
    }

    public Long getIdOperacion() {
        return idOperacion;
    }

    public void setIdOperacion(Long idOperacion) {
        this.idOperacion = idOperacion;
    }

    public ClaseFuenteForense getClaseFuente() {
        return claseFuente;
    }

    public void setClaseFuente(ClaseFuenteForense claseFuente) {
        // The ternary keeps the field non-null. Passing null resets it to ARCHIVO instead of
        // clearing it.
        this.claseFuente = claseFuente == null ? ClaseFuenteForense.ARCHIVO : claseFuente;
    }

    public String getTipoFuente() {
        return tipoFuente;
    }

    public void setTipoFuente(String tipoFuente) {
        // The value is trimmed, so "  ZIP " is stored as "ZIP".
        this.tipoFuente = safe(tipoFuente);
    }

    public String getFormatoContenedor() {
        return formatoContenedor;
    }

    public void setFormatoContenedor(String formatoContenedor) {
        this.formatoContenedor = safe(formatoContenedor);
    }

    public MecanismoProcesamientoForense getMecanismoProcesamiento() {
        return mecanismoProcesamiento;
    }

    public void setMecanismoProcesamiento(MecanismoProcesamientoForense mecanismoProcesamiento) {
        // Same null-to-default rule as claseFuente, here falling back to NO_PROCESADO.
        this.mecanismoProcesamiento = mecanismoProcesamiento == null
                ? MecanismoProcesamientoForense.NO_PROCESADO
                : mecanismoProcesamiento;
    }

    public FamiliaFormatoForense getFamiliaFormato() {
        return familiaFormato;
    }

    public void setFamiliaFormato(FamiliaFormatoForense familiaFormato) {
        // Null falls back to DESCONOCIDO.
        this.familiaFormato = familiaFormato == null ? FamiliaFormatoForense.DESCONOCIDO : familiaFormato;
    }

    public String getDescripcionPublica() {
        return descripcionPublica;
    }

    public void setDescripcionPublica(String descripcionPublica) {
        this.descripcionPublica = safe(descripcionPublica);
    }

    public String getCodigoAdaptador() {
        return codigoAdaptador;
    }

    public void setCodigoAdaptador(String codigoAdaptador) {
        this.codigoAdaptador = safe(codigoAdaptador);
    }

    public String getVersionAdaptador() {
        return versionAdaptador;
    }

    public void setVersionAdaptador(String versionAdaptador) {
        this.versionAdaptador = safe(versionAdaptador);
    }

    public String getModoAdaptacion() {
        return modoAdaptacion;
    }

    public void setModoAdaptacion(String modoAdaptacion) {
        this.modoAdaptacion = safe(modoAdaptacion);
    }

    public String getNombreFuente() {
        return nombreFuente;
    }

    public void setNombreFuente(String nombreFuente) {
        this.nombreFuente = safe(nombreFuente);
    }

    public String getRutaOriginal() {
        return rutaOriginal;
    }

    public void setRutaOriginal(String rutaOriginal) {
        this.rutaOriginal = safe(rutaOriginal);
    }

    public String getRutaRelativa() {
        return rutaRelativa;
    }

    public void setRutaRelativa(String rutaRelativa) {
        this.rutaRelativa = safe(rutaRelativa);
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = safe(extension);
    }

    public Long getTamanoBytes() {
        return tamanoBytes;
    }

    public void setTamanoBytes(Long tamanoBytes) {
        // Passed through unchanged. Null stays null, and no noNegativo is applied.
        this.tamanoBytes = tamanoBytes;
    }

    public String getFechaModificacion() {
        return fechaModificacion;
    }

    public void setFechaModificacion(String fechaModificacion) {
        this.fechaModificacion = safe(fechaModificacion);
    }

    public String getHashSha256() {
        return hashSha256;
    }

    public void setHashSha256(String hashSha256) {
        this.hashSha256 = safe(hashSha256);
    }

    public String getHashConjuntoSha256() {
        return hashConjuntoSha256;
    }

    public void setHashConjuntoSha256(String hashConjuntoSha256) {
        this.hashConjuntoSha256 = safe(hashConjuntoSha256);
    }

    public EstadoFuenteForense getEstadoProcesamiento() {
        return estadoProcesamiento;
    }

    public void setEstadoProcesamiento(EstadoFuenteForense estadoProcesamiento) {
        // Null resets the state to PENDIENTE, so a caller cannot clear it.
        this.estadoProcesamiento = estadoProcesamiento == null
                ? EstadoFuenteForense.PENDIENTE
                : estadoProcesamiento;
    }

    public String getResultadoProcesamiento() {
        return resultadoProcesamiento;
    }

    public void setResultadoProcesamiento(String resultadoProcesamiento) {
        this.resultadoProcesamiento = safe(resultadoProcesamiento);
    }

    public String getFechaHoraInicio() {
        return fechaHoraInicio;
    }

    public void setFechaHoraInicio(String fechaHoraInicio) {
        this.fechaHoraInicio = safe(fechaHoraInicio);
    }

    public String getFechaHoraFin() {
        return fechaHoraFin;
    }

    public void setFechaHoraFin(String fechaHoraFin) {
        this.fechaHoraFin = safe(fechaHoraFin);
    }

    public String getFechaHoraRegistro() {
        return fechaHoraRegistro;
    }

    public void setFechaHoraRegistro(String fechaHoraRegistro) {
        this.fechaHoraRegistro = safe(fechaHoraRegistro);
    }

    public int getCantidadArchivosEncontrados() {
        return cantidadArchivosEncontrados;
    }

    public void setCantidadArchivosEncontrados(int valor) {
        // All counter setters route through noNegativo. The getters therefore never return a
        // negative value.
        this.cantidadArchivosEncontrados = noNegativo(valor);
    }

    public int getCantidadArchivosAdmitidos() {
        return cantidadArchivosAdmitidos;
    }

    public void setCantidadArchivosAdmitidos(int valor) {
        this.cantidadArchivosAdmitidos = noNegativo(valor);
    }

    public int getCantidadArchivosProcesados() {
        return cantidadArchivosProcesados;
    }

    public void setCantidadArchivosProcesados(int valor) {
        this.cantidadArchivosProcesados = noNegativo(valor);
    }

    public int getCantidadArchivosIgnorados() {
        return cantidadArchivosIgnorados;
    }

    public void setCantidadArchivosIgnorados(int valor) {
        this.cantidadArchivosIgnorados = noNegativo(valor);
    }

    public int getCantidadArchivosRechazados() {
        return cantidadArchivosRechazados;
    }

    public void setCantidadArchivosRechazados(int valor) {
        this.cantidadArchivosRechazados = noNegativo(valor);
    }

    public int getCantidadArchivosError() {
        return cantidadArchivosError;
    }

    public void setCantidadArchivosError(int valor) {
        this.cantidadArchivosError = noNegativo(valor);
    }

    public int getCantidadRegistrosAntes() {
        return cantidadRegistrosAntes;
    }

    public void setCantidadRegistrosAntes(int valor) {
        this.cantidadRegistrosAntes = noNegativo(valor);
    }

    public int getCantidadRegistrosImportados() {
        return cantidadRegistrosImportados;
    }

    public void setCantidadRegistrosImportados(int valor) {
        this.cantidadRegistrosImportados = noNegativo(valor);
    }

    public int getCantidadRegistrosDespues() {
        return cantidadRegistrosDespues;
    }

    public void setCantidadRegistrosDespues(int valor) {
        // Same clamp. A value of -1 is stored as 0.
        this.cantidadRegistrosDespues = noNegativo(valor);
    }

    public String getHashDatasetAntes() {
        return hashDatasetAntes;
    }

    public void setHashDatasetAntes(String hashDatasetAntes) {
        this.hashDatasetAntes = safe(hashDatasetAntes);
    }

    public String getHashDatasetDespues() {
        return hashDatasetDespues;
    }

    public void setHashDatasetDespues(String hashDatasetDespues) {
        this.hashDatasetDespues = safe(hashDatasetDespues);
    }

    public String getModoIncorporacion() {
        return modoIncorporacion;
    }

    public void setModoIncorporacion(String modoIncorporacion) {
        // A null value stores an empty string, not the initial "AGREGAR".
        this.modoIncorporacion = safe(modoIncorporacion);
    }

    public String getCausaSesion() {
        return causaSesion;
    }

    public void setCausaSesion(String causaSesion) {
        this.causaSesion = safe(causaSesion);
    }

    public String getCausaDeclaradaFuente() {
        return causaDeclaradaFuente;
    }

    public void setCausaDeclaradaFuente(String causaDeclaradaFuente) {
        this.causaDeclaradaFuente = safe(causaDeclaradaFuente);
    }

    public String getValidacionCausa() {
        return validacionCausa;
    }

    public void setValidacionCausa(String validacionCausa) {
        this.validacionCausa = safe(validacionCausa);
    }

    public String getMotivoExcepcionCausa() {
        return motivoExcepcionCausa;
    }

    public void setMotivoExcepcionCausa(String motivoExcepcionCausa) {
        this.motivoExcepcionCausa = safe(motivoExcepcionCausa);
    }

    public String getUsuarioSistema() {
        return usuarioSistema;
    }

    public void setUsuarioSistema(String usuarioSistema) {
        this.usuarioSistema = safe(usuarioSistema);
    }

    public String getEquipo() {
        return equipo;
    }

    public void setEquipo(String equipo) {
        this.equipo = safe(equipo);
    }

    public String getDatosTecnicos() {
        return datosTecnicos;
    }

    public void setDatosTecnicos(String datosTecnicos) {
        this.datosTecnicos = safe(datosTecnicos);
    }

    public boolean isIncluidaEnPaquete() {
        return incluidaEnPaquete;
    }

    public void setIncluidaEnPaquete(boolean incluidaEnPaquete) {
        // Stored directly, with no normalisation.
        this.incluidaEnPaquete = incluidaEnPaquete;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = safe(observaciones);
    }

    /**
     * Trims both ends, so "  abc " becomes "abc". Whitespace-only input becomes an empty string,
     * and null becomes an empty string.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Math.max keeps non-negative values and turns any negative value into 0. For example, -5
     * becomes 0 and 7 stays 7.
     */
    private int noNegativo(int valor) {
        return Math.max(0, valor);
    }
}
