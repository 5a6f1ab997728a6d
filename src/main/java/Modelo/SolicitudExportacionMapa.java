/*
 * Bundles an immutable KMZ export request: the scope, the output configuration and the
 * azimuth-line flag are fixed at construction and exposed through getters. The two-argument
 * constructor delegates with the flag set to true, and a null scope falls back to
 * TODAS_LAS_VISTAS.
 */
package Modelo;

import Renvatix.ConfiguracionExportacionKMZ;

/**
 * Solicitud de exportación KMZ.
 * Agrupa el alcance elegido, la configuración de salida y si se muestra la línea de azimut.
 */
public final class SolicitudExportacionMapa {

    public enum Alcance {
        TODAS_LAS_VISTAS("Todas las vistas (abonados + SIN ASIGNAR)"),
        PESTANA_ACTUAL("Pestaña actual"),
        PERSONALIZADO("Selección personalizada de abonados / SIN ASIGNAR"),
        AREA_CARGA("Área de Carga"),
        MAPA_VISIBLES("Mapa - elementos visibles"),
        MAPA_SELECCION("Mapa - selección visible"),
        GENERAL_FILAS_SELECCIONADAS("GENERAL - filas seleccionadas");

        private final String etiqueta;

        Alcance(String etiqueta) {
            this.etiqueta = etiqueta;
        }

        @Override
        public String toString() {
            // Returning the label lets each constant show its human text wherever it is rendered
            // as a string, so PESTANA_ACTUAL prints as "Pestaña actual".
            return etiqueta;
        }
    }

    private final Alcance alcance;
    private final ConfiguracionExportacionKMZ configuracion;
    private final boolean mostrarLineaAzimut;

    public SolicitudExportacionMapa(Alcance alcance, ConfiguracionExportacionKMZ configuracion) {
        this(alcance, configuracion, true);
    }

    public SolicitudExportacionMapa(Alcance alcance,
                                    ConfiguracionExportacionKMZ configuracion,
                                    boolean mostrarLineaAzimut) {
        this.alcance = alcance == null ? Alcance.TODAS_LAS_VISTAS : alcance;
        // configuracion is stored as given and may be null; only the scope gets a default.
        this.configuracion = configuracion;
        this.mostrarLineaAzimut = mostrarLineaAzimut;
    }

    public Alcance getAlcance() {
        return alcance;
    }

    public ConfiguracionExportacionKMZ getConfiguracion() {
        return configuracion;
    }

    public boolean isMostrarLineaAzimut() {
        return mostrarLineaAzimut;
    }
}
