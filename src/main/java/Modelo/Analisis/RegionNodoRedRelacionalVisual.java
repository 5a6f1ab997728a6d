/*
 * Immutable hit-test region for one drawn node of the relational network view: a circle at
 * (centroX, centroY) carrying the node's key, label, type, event count and degree. The constructor
 * normalizes its inputs. contiene tests a point against the circle enlarged by 4 units.
 * getTipoVisible and construirTooltip produce the node's text, and the key prefixes TEC: and
 * ENTIDAD: take priority over the stored type in both.
 */
package Modelo.Analisis;

public final class RegionNodoRedRelacionalVisual {
    private final String clave;
    private final String etiqueta;
    private final RedRelacionalIntegradaVisual.TipoNodo tipo;
    private final int eventos;
    private final int grado;
    private final int centroX;
    private final int centroY;
    private final int radio;

    public RegionNodoRedRelacionalVisual(String clave, String etiqueta, RedRelacionalIntegradaVisual.TipoNodo tipo,
                                         int eventos, int grado,
                                         int centroX, int centroY, int radio) {
        this.clave = limpiar(clave);
        this.etiqueta = limpiar(etiqueta);
        // A null type becomes CONTACTO_EXCLUSIVO and negative counts clamp to zero. The radius is
        // at least 8, so a radius of 3 is stored as 8.
        this.tipo = tipo == null ? RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO : tipo;
        this.eventos = Math.max(0, eventos);
        this.grado = Math.max(0, grado);
        this.centroX = centroX;
        this.centroY = centroY;
        this.radio = Math.max(8, radio);
    }

    public String getClave() {
        return clave;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public RedRelacionalIntegradaVisual.TipoNodo getTipo() {
        return tipo;
    }

    public int getEventos() {
        return eventos;
    }

    public int getGrado() {
        return grado;
    }

    public int getCentroX() {
        return centroX;
    }

    public int getCentroY() {
        return centroY;
    }

    public int getRadio() {
        return radio;
    }

    /**
     * Exactly one neighbour marks a leaf, which adds a note at the end of the tooltip.
     */
    public boolean isHoja() {
        return grado == 1;
    }

    /**
     * Squared distances in long arithmetic avoid a square root and int overflow. The hit radius is
     * radio + 4: with radio 10 at (100,100), the point (110,108) gives 100 + 64 = 164 ≤ 196, so it
     * is a hit.
     */
    public boolean contiene(int xBase, int yBase) {
        long dx = (long) xBase - centroX;
        long dy = (long) yBase - centroY;
        long r = radio + 4L;
        return dx * dx + dy * dy <= r * r;
    }

    public String getTipoVisible() {
        if (clave.startsWith("TEC:")) {
            return "Identidad técnica";
        }
        if (clave.startsWith("ENTIDAD:")) {
            return "Entidad / abonado";
        }
        // Reached only for keys with neither prefix; CONTACTO_EXCLUSIVO and any unlisted type fall
        // to the default text.
        return switch (tipo) {
            case ABONADO_ANALIZADO -> "Abonado analizado";
            case ABONADO_CONOCIDO -> "Abonado conocido";
            case CONTACTO_COMUN -> "Contacto común";
            default -> "Contacto del abonado / exclusivo";
        };
    }

    public String construirTooltip() {
        // The key is shown when the trimmed label is empty.
        StringBuilder sb = new StringBuilder("<html><b>")
                .append(escaparHtml(etiqueta.isEmpty() ? clave : etiqueta))
                .append("</b><br>")
                .append(escaparHtml(getTipoVisible()))
                .append(" · grado ").append(grado);
        if (eventos > 0) {
            sb.append(" · ").append(eventos).append(" evento(s)");
        }
        // The note wording depends on the key prefix, checked in the same order as getTipoVisible.
        if (isHoja()) {
            if (clave.startsWith("TEC:")) {
                sb.append("<br>Identidad técnica con un único vínculo visible en esta representación.");
            } else if (clave.startsWith("ENTIDAD:")) {
                sb.append("<br>Entidad con un único vínculo técnico visible en esta representación.");
            } else {
                sb.append("<br>Entidad hoja: un único vecino en la red representada.");
            }
        }
        sb.append("</html>");
        return sb.toString();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * The ampersand is replaced first to avoid double escaping; quotes are escaped too, so the
     * result also fits inside attribute values.
     */
    private static String escaparHtml(String valor) {
        return limpiar(valor)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
