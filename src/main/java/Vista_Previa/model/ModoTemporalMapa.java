package Vista_Previa.model;

import java.util.Locale;

/**
 * Modo temporal utilizado por la cronología del Mapa.
 */
public enum ModoTemporalMapa {
    TODOS("TODOS"),
    EVENTO_INDIVIDUAL("EVENTO INDIVIDUAL"),
    VENTANA_TEMPORAL("VENTANA TEMPORAL"),
    ULTIMO_MOVIMIENTO_POR_ABONADO("ÚLTIMO MOVIMIENTO POR ABONADO");

    private final String descripcion;

    private ModoTemporalMapa(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public static ModoTemporalMapa desdeTexto(String texto) {
        String valor = texto == null ? "" : texto.trim().toUpperCase(Locale.ROOT);
        for (ModoTemporalMapa modo : values()) {
            // Compares against upper-cased labels, so "ventana temporal" or "Último movimiento por
            // abonado" match exactly.
            if (modo.descripcion.toUpperCase(Locale.ROOT).equals(valor)) {
                return modo;
            }
        }
        if (valor.contains("EVENTO")) {
            return EVENTO_INDIVIDUAL;
        }
        if (valor.contains("VENTANA")) {
            return VENTANA_TEMPORAL;
        }
        if (valor.contains("ÚLTIMO") || valor.contains("ULTIMO") || valor.contains("MOVIMIENTO")) {
            return ULTIMO_MOVIMIENTO_POR_ABONADO;
        }
        return TODOS;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
