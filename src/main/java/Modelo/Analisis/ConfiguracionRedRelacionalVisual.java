/*
 * Holds the view parameters for the relational network. These are the view mode, a minimum event
 * count, a cap on contacts, whether nexus nodes are shown, and a search text with a flag for its
 * scope. The setters normalise input as it arrives: a null view becomes INTEGRADA, counts are
 * raised to at least 1, and the search text is never null.
 */
package Modelo.Analisis;

/** Parámetros de la vista de red relacional. */
public final class ConfiguracionRedRelacionalVisual {

    public enum Vista {
        INTEGRADA("Integrada"),
        NUCLEO("Núcleo sin hojas"),
        HOJAS("Entidades hoja");

        private final String textoVisible;

        Vista(String textoVisible) { this.textoVisible = textoVisible; }
        public String getTextoVisible() { return textoVisible; }
    }

    /**
     * Defaults are the INTEGRADA view, at least 1 event, at most 20 contacts, nexus nodes shown
     * and an empty search.
     */
    private Vista vista = Vista.INTEGRADA;
    private int minimoEventos = 1;
    private int maximoContactos = 20;
    private boolean mostrarNexos = true;
    private String busqueda = "";
    private boolean buscarTodas = true;

    public Vista getVista() { return vista; }
    public void setVista(Vista vista) { this.vista = vista == null ? Vista.INTEGRADA : vista; }
    public int getMinimoEventos() { return minimoEventos; }
    /**
     * Values below 1 are clamped to 1, for example -2 becomes 1.
     */
    public void setMinimoEventos(int minimoEventos) { this.minimoEventos = Math.max(1, minimoEventos); }
    public int getMaximoContactos() { return maximoContactos; }
    public void setMaximoContactos(int maximoContactos) { this.maximoContactos = Math.max(1, maximoContactos); }
    public boolean isMostrarNexos() { return mostrarNexos; }
    public void setMostrarNexos(boolean mostrarNexos) { this.mostrarNexos = mostrarNexos; }
    public String getBusqueda() { return busqueda; }
    /**
     * The text is trimmed, so "  abc " is stored as "abc", and null is stored as an empty string.
     */
    public void setBusqueda(String busqueda) { this.busqueda = busqueda == null ? "" : busqueda.trim(); }
    public boolean isBuscarTodas() { return buscarTodas; }
    public void setBuscarTodas(boolean buscarTodas) { this.buscarTodas = buscarTodas; }
}
