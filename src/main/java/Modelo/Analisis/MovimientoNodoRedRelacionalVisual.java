package Modelo.Analisis;

/**
 * Estado de posición personalizado de un nodo dentro del grafo relacional.
 */
public final class MovimientoNodoRedRelacionalVisual {
    private final String clave;
    private final int x;
    private final int y;

    public MovimientoNodoRedRelacionalVisual(String clave, int x, int y) {
        // A null key becomes empty and others are trimmed, so keys compare equal regardless of
        // surrounding spaces.
        this.clave = clave == null ? "" : clave.trim();
        this.x = x;
        this.y = y;
    }

    public String getClave() { return clave; }
    public int getX() { return x; }
    public int getY() { return y; }
}
