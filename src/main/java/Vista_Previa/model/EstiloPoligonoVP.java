/*
 * Derives the colour set used to paint a coverage polygon: a translucent fill, a darker border and
 * a lighter, more opaque selected variant, plus stroke widths. desdeColor builds every variant
 * from one base colour and an opacity percentage, porDefecto applies it to a fixed blue at 50%,
 * and conOpacidadRelleno re-runs it on the current fill. Instances are immutable.
 */
package Vista_Previa.model;

import java.awt.Color;

/**
 * Estilo visual de un polígono de cobertura.
 *
 * <p>Separa borde, relleno y relleno seleccionado.</p>
 */
public final class EstiloPoligonoVP {

    private final Color relleno;
    private final Color borde;
    private final float grosor;
    private final Color rellenoSeleccionado;
    private final Color bordeSeleccionado;
    private final float grosorSeleccionado;

    public EstiloPoligonoVP(Color relleno, Color borde, float grosor,
            Color rellenoSeleccionado, Color bordeSeleccionado, float grosorSeleccionado) {
        this.relleno = relleno;
        this.borde = borde;
        this.grosor = grosor;
        this.rellenoSeleccionado = rellenoSeleccionado;
        this.bordeSeleccionado = bordeSeleccionado;
        this.grosorSeleccionado = grosorSeleccionado;
    }

    public static EstiloPoligonoVP porDefecto() {
        // Same result as desdeColor(null, 50), since a null base falls back to this blue.
        return desdeColor(new Color(0, 120, 215), 50);
    }

    public static EstiloPoligonoVP desdeColor(Color colorBase, int opacidadPorcentaje) {
        Color base = colorBase == null ? new Color(0, 120, 215) : colorBase;
        // Opacity is clamped to 10..100, so 0 becomes 10 (alpha round(25.5) = 26) and 150 becomes
        // 100 (alpha 255).
        int opacidad = Math.max(10, Math.min(100, opacidadPorcentaje));
        // Worked example with the default blue at 50%: alpha = round(127.5) = 128, border = (0,
        // 74, 133, 225), selected fill = (51, 147, 223, 173) and selected border = (0, 50, 90,
        // 255).
        int alfaRelleno = (int) Math.round(255.0 * opacidad / 100.0);

        Color relleno = new Color(base.getRed(), base.getGreen(), base.getBlue(), alfaRelleno);
        Color borde = oscurecer(base, 0.62f, 225);
        // Selected fill alpha is the normal alpha plus 45, capped at 235, so at 100% opacity the
        // selected fill is slightly less opaque than the normal one.
        Color rellenoSeleccionado = mezclarConBlanco(base, 0.20f, Math.min(235, alfaRelleno + 45));
        Color bordeSeleccionado = oscurecer(base, 0.42f, 255);

        return new EstiloPoligonoVP(
                relleno,
                borde,
                2.0f,
                rellenoSeleccionado,
                bordeSeleccionado,
                4.0f);
    }

    /**
     * Rebuilds the whole style from the fill's RGB with its alpha dropped, so borders are
     * recomputed and stroke widths return to 2 and 4 even if the constructor was given other
     * values.
     */
    public EstiloPoligonoVP conOpacidadRelleno(int opacidadPorcentaje) {
        Color base = relleno == null
                ? new Color(0, 120, 215)
                : new Color(relleno.getRed(), relleno.getGreen(), relleno.getBlue());
        return desdeColor(base, opacidadPorcentaje);
    }

    /**
     * Multiplies each channel by the factor; the clamps keep the result valid if a factor above 1
     * is passed.
     */
    private static Color oscurecer(Color color, float factor, int alfa) {
        return new Color(
                Math.max(0, Math.min(255, Math.round(color.getRed() * factor))),
                Math.max(0, Math.min(255, Math.round(color.getGreen() * factor))),
                Math.max(0, Math.min(255, Math.round(color.getBlue() * factor))),
                Math.max(0, Math.min(255, alfa)));
    }

    /**
     * Linear blend toward white: each channel is c*(1-p) + 255*p, which stays within 0..255 once p
     * is clamped to 0..1.
     */
    private static Color mezclarConBlanco(Color color, float proporcionBlanco, int alfa) {
        float p = Math.max(0f, Math.min(1f, proporcionBlanco));
        return new Color(
                Math.round((color.getRed() * (1f - p)) + (255f * p)),
                Math.round((color.getGreen() * (1f - p)) + (255f * p)),
                Math.round((color.getBlue() * (1f - p)) + (255f * p)),
                Math.max(0, Math.min(255, alfa)));
    }

    public Color getRelleno() {
        return relleno;
    }

    public Color getBorde() {
        return borde;
    }

    public float getGrosor() {
        return grosor;
    }

    public Color getRellenoSeleccionado() {
        return rellenoSeleccionado;
    }

    public Color getBordeSeleccionado() {
        return bordeSeleccionado;
    }

    public float getGrosorSeleccionado() {
        return grosorSeleccionado;
    }
}
