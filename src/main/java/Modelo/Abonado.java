/*
 * Holds one subscriber record as plain fields, where every String setter trims its input and
 * stores null as an empty string, so the text getters never return null. Map colours go through a
 * static normaliser that accepts only six-digit hex, and a second static helper derives a stable
 * colour from a key.
 */
package Modelo;

public class Abonado {
    /**
     * Stays null until an identifier is assigned; it is the only field here that can hold null.
     */
    private Long idAbonado = null;
    private String numeroMostrado = "";
    private String claveNormalizada = "";
    private String alias = "";
    private String observaciones = "";
    private String fuenteAlta = "";
    private String fechaAlta = "";
    private String colorMapa = "";
    private boolean conservarSinEventos = false;
    private boolean activo = true;

    public Long getIdAbonado() {
        return idAbonado;
    }

    public void setIdAbonado(Long idAbonado) {
        this.idAbonado = idAbonado;
    }

    public String getNumeroMostrado() {
        return numeroMostrado;
    }

    public void setNumeroMostrado(String numeroMostrado) {
        this.numeroMostrado = limpiar(numeroMostrado);
    }

    public String getClaveNormalizada() {
        return claveNormalizada;
    }

    public void setClaveNormalizada(String claveNormalizada) {
        this.claveNormalizada = limpiar(claveNormalizada);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = limpiar(alias);
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = limpiar(observaciones);
    }

    public String getFuenteAlta() {
        return fuenteAlta;
    }

    public void setFuenteAlta(String fuenteAlta) {
        this.fuenteAlta = limpiar(fuenteAlta);
    }

    public String getFechaAlta() {
        return fechaAlta;
    }

    public void setFechaAlta(String fechaAlta) {
        this.fechaAlta = limpiar(fechaAlta);
    }

    public String getColorMapa() {
        return colorMapa;
    }

    public void setColorMapa(String colorMapa) {
        // An invalid colour is stored as an empty string rather than rejected, so a bad value
        // cannot be told apart from an unset one afterwards.
        this.colorMapa = normalizarColorMapa(colorMapa);
    }

    /**
     * Trims, upper-cases and adds a missing leading '#', then keeps only '#' plus exactly six hex
     * digits; for example "ff8800" gives "#FF8800", while "abc" or "##FF8800" give an empty
     * string.
     */
    public static String normalizarColorMapa(String valor) {
        String limpio = valor == null ? "" : valor.trim().toUpperCase(java.util.Locale.ROOT);
        if (limpio.isEmpty()) {
            return "";
        }
        if (!limpio.startsWith("#")) {
            limpio = "#" + limpio;
        }
        return limpio.matches("#[0-9A-F]{6}") ? limpio : "";
    }

    public static String generarColorAutomatico(String clave) {
        String base = clave == null ? "" : clave.trim().toUpperCase(java.util.Locale.ROOT);
        if (base.isEmpty()) {
            base = "ABONADO";
        }
        // String.hashCode is fixed by the language, so the same trimmed, upper-cased key always
        // yields the same colour; floorMod keeps the hue step in 0..359 even for negative hashes,
        // e.g. -370 gives 350 and a hue of 350/360, with saturation and brightness constant.
        int hash = base.hashCode();
        float tono = Math.floorMod(hash, 360) / 360.0f;
        java.awt.Color color = java.awt.Color.getHSBColor(tono, 0.68f, 0.82f);
        return String.format(java.util.Locale.ROOT, "#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    public boolean isConservarSinEventos() {
        return conservarSinEventos;
    }

    public void setConservarSinEventos(boolean conservarSinEventos) {
        this.conservarSinEventos = conservarSinEventos;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
