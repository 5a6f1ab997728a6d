/*
 * Mutable holder for what is prepared before an import runs in forensic mode. It carries the
 * session, a main source with its child sources, the dataset's hash and record count before the
 * import, and the start time. It also holds two atomicity flags and a confirmed record count.
 * String setters trim and map null to "", int setters clamp at zero, and the child-source list is
 * never null. getCausaSesion reads the case number from the attached session.
 */
package Modelo;

import java.util.ArrayList;
import java.util.List;

public class PreparacionImportacionForense {

    private boolean activa = false;
    private SesionModoForense sesion;
    private FuenteForense fuentePrincipal;
    /**
     * Starts as an empty list. The getter returns this same list, so callers can add to it
     * directly and the changes show here.
     */
    private List<FuenteForense> fuentesHijas = new ArrayList<>();

    private String hashDatasetAntes = "";
    /**
     * No explicit initialiser, so it is 0 until set, which matches the zero clamp in its setter.
     */
    private int cantidadRegistrosAntes;

    private String fechaHoraInicio = "";
    /**
     * atomicidadGeneral and atomicidadConfirmada are independent flags; nothing here ties one to
     * the other.
     */
    private boolean atomicidadGeneral = false;

    private boolean atomicidadConfirmada = false;
    private int cantidadRegistrosConfirmados = 0;

    public boolean isActiva() {
        return activa;
    }

    public void setActiva(boolean activa) {
        this.activa = activa;
    }

    public SesionModoForense getSesion() {
        return sesion;
    }

    public void setSesion(SesionModoForense sesion) {
        this.sesion = sesion;
    }

    public FuenteForense getFuentePrincipal() {
        return fuentePrincipal;
    }

    public void setFuentePrincipal(FuenteForense fuentePrincipal) {
        this.fuentePrincipal = fuentePrincipal;
    }

    public List<FuenteForense> getFuentesHijas() {
        return fuentesHijas;
    }

    public void setFuentesHijas(List<FuenteForense> fuentesHijas) {
        // Null resets the field to a fresh empty list; any other list is stored by reference, not
        // copied.
        this.fuentesHijas = fuentesHijas == null ? new ArrayList<>() : fuentesHijas;
    }

    public String getHashDatasetAntes() {
        return hashDatasetAntes;
    }

    public void setHashDatasetAntes(String hashDatasetAntes) {
        this.hashDatasetAntes = safe(hashDatasetAntes);
    }

    public int getCantidadRegistrosAntes() {
        return cantidadRegistrosAntes;
    }

    public void setCantidadRegistrosAntes(int cantidadRegistrosAntes) {
        this.cantidadRegistrosAntes = Math.max(0, cantidadRegistrosAntes);
    }

    public String getFechaHoraInicio() {
        return fechaHoraInicio;
    }

    public void setFechaHoraInicio(String fechaHoraInicio) {
        this.fechaHoraInicio = safe(fechaHoraInicio);
    }

    public boolean isAtomicidadGeneral() {
        return atomicidadGeneral;
    }

    public void setAtomicidadGeneral(boolean atomicidadGeneral) {
        this.atomicidadGeneral = atomicidadGeneral;
    }

    public boolean isAtomicidadConfirmada() {
        return atomicidadConfirmada;
    }

    public void setAtomicidadConfirmada(boolean atomicidadConfirmada) {
        this.atomicidadConfirmada = atomicidadConfirmada;
    }

    public int getCantidadRegistrosConfirmados() {
        return cantidadRegistrosConfirmados;
    }

    public void setCantidadRegistrosConfirmados(int cantidadRegistrosConfirmados) {
        this.cantidadRegistrosConfirmados = Math.max(0, cantidadRegistrosConfirmados);
    }

    public String getCausaSesion() {
        // Returns "" when no session is attached. Otherwise it returns the session's case number
        // trimmed, with a null number also mapped to "".
        return sesion == null ? "" : safe(sesion.getNumeroCausaExpediente());
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
