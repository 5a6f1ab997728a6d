/*
 * Six finding kinds with fixed labels. The first three share identifier names with
 * TipoIdentidadTecnicaUnificada, the two CAMBIO_ values describe a change of one identifier, and
 * the last covers presence in both repositories.
 */
package Modelo.Analisis;

/** Tipo principal de un hallazgo técnico unificado. */
public enum TipoHallazgoIdentidadTecnicaUnificada {
    IMEI_COMPARTIDO("IMEI compartido"),
    IMSI_COMPARTIDO("IMSI compartido"),
    IP_COMPARTIDA("IP compartida"),
    CAMBIO_IMEI("Variación de equipo (IMEI)"),
    CAMBIO_IMSI("Variación de SIM/IMSI"),
    CRUCE_TECNICO_ENTRE_REPOSITORIOS("Identidad técnica presente en ambos repositorios");

    private final String textoVisible;

    TipoHallazgoIdentidadTecnicaUnificada(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }
}
