/*
 * Ten link kinds with fixed labels. MISMA_CELDA and COBERTURA_SUPERPUESTA carry the same labels as
 * the two values of TipoCoincidenciaEspacialUnificada, although the second name is singular here.
 * The three shared-identifier kinds match TipoHallazgoIdentidadTecnicaUnificada by name.
 */
package Modelo.Analisis;

/** Tipos de conexión representables entre dos abonados de la red unificada. */
public enum TipoVinculoRedUnificada {
    COMUNICACION_DIRECTA("Comunicación directa"),
    MISMA_CELDA("Misma celda"),
    COBERTURA_SUPERPUESTA("Coberturas superpuestas"),
    COINCIDENCIA_TEMPORAL("Coincidencia temporal"),
    COINCIDENCIA_ESPACIO_TEMPORAL("Coincidencia espacio-temporal"),
    MOVILIDAD_CORRELACIONADA("Movilidad correlacionada"),
    IMEI_COMPARTIDO("IMEI compartido"),
    IMSI_COMPARTIDO("IMSI compartido"),
    IP_COMPARTIDA("IP compartida"),
    SUCESION_TEMPORAL("Sucesión temporal recurrente");

    private final String textoVisible;

    TipoVinculoRedUnificada(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }
}
