/*
 * Combines the outcome of an integrated universal import: an optional persistence result, success,
 * cancel and forensic mode flags, forensic ids and hashes, counts of abonados associated and
 * relations created, a message, the ids of affected abonados, warnings and errors.
 * construirResumen renders these as lines of text. It reads the persistence object only when one
 * is set and prints the forensic ids only in forensic mode. The three lists are filled through the
 * agregar methods, which drop invalid input, and are read back as unmodifiable copies.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultadoImportacionUniversalIntegrada {

    /**
     * persistencia stays null until it is set, and while it is null the summary leaves out the
     * import id, record and hash lines.
     */
    private ResultadoPersistenciaImportacionUniversal persistencia = null;
    private boolean exitoso = false;
    private boolean cancelado = false;
    private boolean modoForense = false;
    private Long idFuenteForense = null;
    private Long idOperacionForense = null;
    private String hashOperacionForense = "";
    private String hashResultanteForense = "";
    private int abonadosAsociados = 0;
    private int relacionesAbonadoCreadas = 0;
    private String mensaje = "";
    /**
     * The three lists are final and change only through this class's agregar methods.
     */
    private final List<Long> idsAbonadosAfectados = new ArrayList<>();
    private final List<String> advertencias = new ArrayList<>();
    private final List<String> errores = new ArrayList<>();

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        // The status is chosen in order. exitoso gives COMPLETADA even when cancelado is also
        // true, otherwise cancelado gives CANCELADA, and if neither is set the status is FALLIDA.
        sb.append("Estado: ").append(exitoso ? "COMPLETADA" : cancelado ? "CANCELADA" : "FALLIDA");
        if (persistencia != null) {
            sb.append("\nIdentificador de importación: ").append(persistencia.getIdImportacion());
            sb.append("\nRegistros: ").append(persistencia.getRegistrosInsertados());
            // Null or blank hashes print as "-" through valor.
            sb.append("\nSHA-256 archivo: ").append(valor(persistencia.getHashArchivoSha256()));
            sb.append("\nSHA-256 configuración: ").append(valor(persistencia.getHashConfiguracionSha256()));
        }
        sb.append("\nAbonados asociados: ").append(abonadosAsociados);
        sb.append("\nRelaciones evento/abonado: ").append(relacionesAbonadoCreadas);
        // These lines appear whenever modoForense is true, whatever the ids hold; a null id prints
        // as "-".
        if (modoForense) {
            sb.append("\nTrazabilidad forense: SÍ");
            sb.append("\nID fuente forense: ").append(idFuenteForense == null ? "-" : idFuenteForense);
            sb.append("\nID operación forense: ").append(idOperacionForense == null ? "-" : idOperacionForense);
        }
        // mensaje starts as "" and its setter turns null into "", so this isEmpty check cannot
        // meet null.
        if (!mensaje.isEmpty()) sb.append("\nMensaje: ").append(mensaje);
        if (!advertencias.isEmpty()) {
            // Each list prints a count line and then one "- " line per entry, e.g. two warnings
            // give "Advertencias: 2" followed by two entry lines.
            sb.append("\nAdvertencias: ").append(advertencias.size());
            for (String advertencia : advertencias) sb.append("\n- ").append(advertencia);
        }
        if (!errores.isEmpty()) {
            sb.append("\nErrores: ").append(errores.size());
            for (String error : errores) sb.append("\n- ").append(error);
        }
        return sb.toString();
    }

    /**
     * Null, empty or whitespace-only text becomes "-"; anything else is returned trimmed.
     */
    private String valor(String valor) {
        return valor == null || valor.trim().isEmpty() ? "-" : valor.trim();
    }

    public ResultadoPersistenciaImportacionUniversal getPersistencia() { return persistencia; }
    public void setPersistencia(ResultadoPersistenciaImportacionUniversal persistencia) { this.persistencia = persistencia; }
    public boolean isExitoso() { return exitoso; }
    public void setExitoso(boolean exitoso) { this.exitoso = exitoso; }
    public boolean isCancelado() { return cancelado; }
    public void setCancelado(boolean cancelado) { this.cancelado = cancelado; }
    public boolean isModoForense() { return modoForense; }
    public void setModoForense(boolean modoForense) { this.modoForense = modoForense; }
    public Long getIdFuenteForense() { return idFuenteForense; }
    public void setIdFuenteForense(Long idFuenteForense) { this.idFuenteForense = idFuenteForense; }
    public Long getIdOperacionForense() { return idOperacionForense; }
    public void setIdOperacionForense(Long idOperacionForense) { this.idOperacionForense = idOperacionForense; }
    public String getHashOperacionForense() { return hashOperacionForense; }
    /**
     * The forensic hash setters trim and turn null into "" but do not change case.
     */
    public void setHashOperacionForense(String hashOperacionForense) { this.hashOperacionForense = hashOperacionForense == null ? "" : hashOperacionForense.trim(); }
    public String getHashResultanteForense() { return hashResultanteForense; }
    public void setHashResultanteForense(String hashResultanteForense) { this.hashResultanteForense = hashResultanteForense == null ? "" : hashResultanteForense.trim(); }
    public int getAbonadosAsociados() { return abonadosAsociados; }
    /**
     * Negative counts are stored as 0, as is the relations count below.
     */
    public void setAbonadosAsociados(int abonadosAsociados) { this.abonadosAsociados = Math.max(0, abonadosAsociados); }
    public int getRelacionesAbonadoCreadas() { return relacionesAbonadoCreadas; }
    public void setRelacionesAbonadoCreadas(int relacionesAbonadoCreadas) { this.relacionesAbonadoCreadas = Math.max(0, relacionesAbonadoCreadas); }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = mensaje == null ? "" : mensaje.trim(); }
    public void agregarIdAbonadoAfectado(Long idAbonado) {
        // Only positive ids are kept, and each only once: adding 5 twice leaves one entry, and 0
        // or null is ignored.
        if (idAbonado != null && idAbonado>0 && !idsAbonadosAfectados.contains(idAbonado)) idsAbonadosAfectados.add(idAbonado);
    }
    /**
     * The getters return an unmodifiable copy, so a list already handed out does not reflect later
     * additions.
     */
    public List<Long> getIdsAbonadosAfectados() { return Collections.unmodifiableList(new ArrayList<>(idsAbonadosAfectados)); }
    /**
     * Null or blank warnings and errors are dropped, and the rest are stored trimmed.
     */
    public void agregarAdvertencia(String advertencia) { String v=advertencia==null?"":advertencia.trim(); if(!v.isEmpty()) advertencias.add(v); }
    public List<String> getAdvertencias() { return Collections.unmodifiableList(new ArrayList<>(advertencias)); }
    public void agregarError(String error) { String v=error==null?"":error.trim(); if(!v.isEmpty()) errores.add(v); }
    public List<String> getErrores() { return Collections.unmodifiableList(new ArrayList<>(errores)); }
}
