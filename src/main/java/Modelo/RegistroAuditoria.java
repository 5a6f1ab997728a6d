/*
 * Mutable audit log entry: an id, a timestamp, module, action, detail and affected record count,
 * and the system user, machine and operating mode. It also links to a forensic session and
 * operation, with that operation's hash. Every String setter trims and maps null to "", the count
 * setter clamps at zero, and the Long ids stay null until set.
 */
package Modelo;

public class RegistroAuditoria {

    /**
     * Null until assigned, so code reading the id must handle null.
     */
    private Long id = null;

    private String fechaHora = "";
    private String modulo = "";
    private String accion = "";
    private String detalle = "";
    private int cantidadRegistros = 0;

    /**
     * User, machine and mode are plain trimmed text with their case kept as given.
     */
    private String usuarioSistema = "";
    private String equipo = "";
    private String modoOperacion = "";

    /**
     * modoForenseActivo and the forensic ids are set independently, so an entry can carry ids
     * while the flag is false, or the reverse.
     */
    private boolean modoForenseActivo = false;
    private Long idSesionForense = null;
    private Long idOperacionForense = null;
    private String hashOperacionForense = "";

    public RegistroAuditoria() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.fechaHora = limpiar(fechaHora);
    }

    public String getModulo() {
        return modulo;
    }

    public void setModulo(String modulo) {
        this.modulo = limpiar(modulo);
    }

    public String getAccion() {
        return accion;
    }

    public void setAccion(String accion) {
        this.accion = limpiar(accion);
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = limpiar(detalle);
    }

    public int getCantidadRegistros() {
        return cantidadRegistros;
    }

    public void setCantidadRegistros(int cantidadRegistros) {
        // Negative counts become 0; for example, -3 is stored as 0.
        this.cantidadRegistros = Math.max(cantidadRegistros, 0);
    }

    public String getUsuarioSistema() {
        return usuarioSistema;
    }

    public void setUsuarioSistema(String usuarioSistema) {
        this.usuarioSistema = limpiar(usuarioSistema);
    }

    public String getEquipo() {
        return equipo;
    }

    public void setEquipo(String equipo) {
        this.equipo = limpiar(equipo);
    }

    public String getModoOperacion() {
        return modoOperacion;
    }

    public void setModoOperacion(String modoOperacion) {
        this.modoOperacion = limpiar(modoOperacion);
    }

    public boolean isModoForenseActivo() {
        return modoForenseActivo;
    }

    public void setModoForenseActivo(boolean modoForenseActivo) {
        this.modoForenseActivo = modoForenseActivo;
    }

    public Long getIdSesionForense() {
        return idSesionForense;
    }

    public void setIdSesionForense(Long idSesionForense) {
        this.idSesionForense = idSesionForense;
    }

    public Long getIdOperacionForense() {
        return idOperacionForense;
    }

    public void setIdOperacionForense(Long idOperacionForense) {
        this.idOperacionForense = idOperacionForense;
    }

    public String getHashOperacionForense() {
        return hashOperacionForense;
    }

    public void setHashOperacionForense(String hashOperacionForense) {
        // Only trimmed, not lower-cased, so a hash stored here keeps the case it was given;
        // comparisons with lower-cased hashes held elsewhere must account for that.
        this.hashOperacionForense = limpiar(hashOperacionForense);
    }

    /**
     * Null becomes "" and surrounding whitespace is removed. Every String setter here goes through
     * it, so the String getters never return null.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
