/*
 * Immutable hit-test region for one drawn edge of the relational network view. It holds two node
 * keys and labels, an edge type, event counts and a quadratic curve from (x1,y1) through control
 * point (ctrlX,ctrlY) to (x2,y2). The constructor normalizes text and counts. contiene decides
 * whether a pointer lies near the curve by sampling it into straight segments and measuring
 * point-to-segment distance. construirTooltip builds HTML text from the escaped labels, the counts
 * and textoTipo.
 */
package Modelo.Analisis;

public final class RegionAristaRedRelacionalVisual {
    private final String claveA;
    private final String claveB;
    private final String etiquetaA;
    private final String etiquetaB;
    private final RedRelacionalIntegradaVisual.TipoArista tipo;
    private final int eventos;
    private final int eventosSalientes;
    private final int eventosEntrantes;
    private final String detalle;
    private final double x1;
    private final double y1;
    private final double ctrlX;
    private final double ctrlY;
    private final double x2;
    private final double y2;

    public RegionAristaRedRelacionalVisual(String claveA, String claveB,
                                           String etiquetaA, String etiquetaB,
                                           RedRelacionalIntegradaVisual.TipoArista tipo, int eventos,
                                           int eventosSalientes, int eventosEntrantes,
                                           String detalle,
                                           double x1, double y1,
                                           double ctrlX, double ctrlY,
                                           double x2, double y2) {
        this.claveA = limpiar(claveA);
        this.claveB = limpiar(claveB);
        this.etiquetaA = limpiar(etiquetaA);
        this.etiquetaB = limpiar(etiquetaB);
        // A null type falls back to CONTACTO and negative counts clamp to zero; coordinates are
        // kept exactly as given.
        this.tipo = tipo == null ? RedRelacionalIntegradaVisual.TipoArista.CONTACTO : tipo;
        this.eventos = Math.max(0, eventos);
        this.eventosSalientes = Math.max(0, eventosSalientes);
        this.eventosEntrantes = Math.max(0, eventosEntrantes);
        this.detalle = limpiar(detalle);
        this.x1 = x1;
        this.y1 = y1;
        this.ctrlX = ctrlX;
        this.ctrlY = ctrlY;
        this.x2 = x2;
        this.y2 = y2;
    }

    public String getClaveA() {
        return claveA;
    }

    public String getClaveB() {
        return claveB;
    }

    public String getEtiquetaA() {
        return etiquetaA;
    }

    public String getEtiquetaB() {
        return etiquetaB;
    }

    public RedRelacionalIntegradaVisual.TipoArista getTipo() {
        return tipo;
    }

    public int getEventos() {
        return eventos;
    }

    public int getEventosSalientes() {
        return eventosSalientes;
    }

    public int getEventosEntrantes() {
        return eventosEntrantes;
    }

    public String getDetalle() {
        return detalle;
    }

    public double getX1() {
        return x1;
    }

    public double getY1() {
        return y1;
    }

    public double getCtrlX() {
        return ctrlX;
    }

    public double getCtrlY() {
        return ctrlY;
    }

    public double getX2() {
        return x2;
    }

    public double getY2() {
        return y2;
    }

    public boolean contiene(double x, double y, double tolerancia) {
        // The band never drops below 4, so a tolerance of 1, or a negative one, still tests within
        // 4 units of the curve.
        double limite = Math.max(4.0, tolerancia);
        double px = x1;
        double py = y1;
        // Aproxima la curva cuadrática con tramos rectos y mide la distancia a cada uno
        int pasos = 28;
        // Each sample evaluates u²·start + 2ut·control + t²·end at t = i/28. At i = 28 the sample
        // is exactly (x2,y2), so the chain of segments runs from end to end. The loop returns on
        // the first segment within the limit.
        for (int i = 1; i <= pasos; i++) {
            double t = i / (double) pasos;
            double u = 1.0 - t;
            double qx = u * u * x1 + 2.0 * u * t * ctrlX + t * t * x2;
            double qy = u * u * y1 + 2.0 * u * t * ctrlY + t * t * y2;
            if (distanciaPuntoSegmento(x, y, px, py, qx, qy) <= limite) {
                return true;
            }
            px = qx;
            py = qy;
        }
        return false;
    }

    public String construirTooltip() {
        StringBuilder sb = new StringBuilder("<html><b>")
                .append(escapar(etiquetaA)).append(" ↔ ")
                .append(escapar(etiquetaB)).append("</b><br>")
                .append("Tipo: ").append(textoTipo());
        // If either directional count is positive, both directions are shown, including one at
        // zero. The total eventos line appears only when both directional counts are zero. The
        // detail line is added only when the trimmed detalle is non-empty.
        if (eventosSalientes > 0 || eventosEntrantes > 0) {
            sb.append("<br>").append(escapar(etiquetaA)).append(" → ").append(escapar(etiquetaB))
                    .append(": ").append(eventosSalientes)
                    .append("<br>").append(escapar(etiquetaB)).append(" → ").append(escapar(etiquetaA))
                    .append(": ").append(eventosEntrantes);
        } else if (eventos > 0) {
            sb.append("<br>Eventos: ").append(eventos);
        }
        if (!detalle.isEmpty()) {
            sb.append("<br>").append(escapar(detalle));
        }
        return sb.append("</html>").toString();
    }

    public String textoTipo() {
        // A key pair made of one ENTIDAD: key and one TEC: key, in either order, overrides the
        // edge type. Otherwise the switch shows CONTACTO and any unlisted type as "Contacto".
        if (claveA.startsWith("ENTIDAD:") && claveB.startsWith("TEC:")) {
            return "Vínculo técnico observado";
        }
        if (claveB.startsWith("ENTIDAD:") && claveA.startsWith("TEC:")) {
            return "Vínculo técnico observado";
        }
        return switch (tipo) {
            case COMUNICACION_DIRECTA -> "Comunicación directa";
            case NEXO -> "Nexo";
            default -> "Contacto";
        };
    }

    private static double distanciaPuntoSegmento(double px, double py,
                                                 double ax, double ay,
                                                 double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double largo2 = dx * dx + dy * dy;
        // When the endpoints nearly coincide (squared length ≤ 1e-6), the distance to the start
        // point is used instead, avoiding a division by a near-zero length.
        if (largo2 <= 0.000001) {
            return Math.hypot(px - ax, py - ay);
        }
        // Projects the point onto the segment line as parameter t, clamped to [0,1] so the nearest
        // point stays on the segment. For segment (0,0)-(10,0) and point (15,3), t = 1.5 clamps to
        // 1, giving hypot(5,3) ≈ 5.83.
        double t = ((px - ax) * dx + (py - ay) * dy) / largo2;
        t = Math.max(0.0, Math.min(1.0, t));
        double cx = ax + t * dx;
        double cy = ay + t * dy;
        return Math.hypot(px - cx, py - cy);
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * The ampersand is replaced first, so the entities produced by the later replacements are not
     * escaped a second time.
     */
    private static String escapar(String valor) {
        return limpiar(valor)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
