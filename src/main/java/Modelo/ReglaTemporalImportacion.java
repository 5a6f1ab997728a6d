/*
 * Holds the settings that describe how an event's start and end instants are assembled during
 * import: start and end modes, a duration unit, three flags, a tolerance in seconds and source
 * format patterns. The class stores and normalizes these values but applies none of them itself.
 * Each setter maps null to a fixed fallback or trims text, and copiar rebuilds a rule through
 * those setters, so a copy keeps the same normalized state. construirResumenTrazable prints every
 * setting on one semicolon-separated line.
 */
package Modelo;

/**
 * Define cómo se construyen el inicio y el fin de un evento durante la importación.
 *
 * Esta regla no hace conversiones. Solo indica cómo armar un instante temporal
 * a partir de fecha/hora, fecha-hora combinada, duración o fin explícito.
 */
public class ReglaTemporalImportacion {

    public enum ModoInicio {
        NO_APLICA,
        FECHA_HORA_UNICA,
        FECHA_Y_HORA_SEPARADAS
    }

    public enum ModoFin {
        NO_APLICA,
        SIN_FIN,
        FECHA_HORA_UNICA,
        FECHA_Y_HORA_SEPARADAS,
        HORA_FIN_MISMA_FECHA,
        INICIO_MAS_DURACION
    }

    public enum UnidadDuracion {
        MILISEGUNDOS,
        SEGUNDOS,
        MINUTOS,
        HORAS,
        TEXTO_HH_MM_SS
    }

    /**
     * The field defaults are a single combined date-time start with no end. They differ from the
     * setter fallback for the start: setModoInicio(null) gives NO_APLICA, not FECHA_HORA_UNICA.
     */
    private ModoInicio modoInicio = ModoInicio.FECHA_HORA_UNICA;
    private ModoFin modoFin = ModoFin.SIN_FIN;
    private UnidadDuracion unidadDuracion = UnidadDuracion.SEGUNDOS;

    private boolean permitirCruceMedianoche = true;
    private boolean finExplicitoPrevaleceSobreDuracion = true;
    private boolean validarConsistenciaFinDuracion = true;
    /**
     * Once set through its setter, this value is never negative.
     */
    private long toleranciaConsistenciaSegundos = 2L;

    /**
     * Pattern strings are stored trimmed, with "" when none was given. Nothing here checks that
     * they are valid patterns.
     */
    private String formatoFechaOrigen = "";
    private String formatoHoraOrigen = "";
    private String formatoFechaHoraOrigen = "";

    public ReglaTemporalImportacion copiar() {
        ReglaTemporalImportacion copia = new ReglaTemporalImportacion();
        copia.setModoInicio(modoInicio);
        copia.setModoFin(modoFin);
        copia.setUnidadDuracion(unidadDuracion);
        copia.setPermitirCruceMedianoche(permitirCruceMedianoche);
        copia.setFinExplicitoPrevaleceSobreDuracion(finExplicitoPrevaleceSobreDuracion);
        copia.setValidarConsistenciaFinDuracion(validarConsistenciaFinDuracion);
        copia.setToleranciaConsistenciaSegundos(toleranciaConsistenciaSegundos);
        copia.setFormatoFechaOrigen(formatoFechaOrigen);
        copia.setFormatoHoraOrigen(formatoHoraOrigen);
        copia.setFormatoFechaHoraOrigen(formatoFechaHoraOrigen);
        return copia;
    }

    public ModoInicio getModoInicio() {
        return modoInicio;
    }

    public void setModoInicio(ModoInicio modoInicio) {
        this.modoInicio = modoInicio == null ? ModoInicio.NO_APLICA : modoInicio;
    }

    public ModoFin getModoFin() {
        return modoFin;
    }

    public void setModoFin(ModoFin modoFin) {
        // Null falls back to SIN_FIN, which matches the field default.
        this.modoFin = modoFin == null ? ModoFin.SIN_FIN : modoFin;
    }

    public UnidadDuracion getUnidadDuracion() {
        return unidadDuracion;
    }

    public void setUnidadDuracion(UnidadDuracion unidadDuracion) {
        // Null falls back to SEGUNDOS, which matches the field default.
        this.unidadDuracion = unidadDuracion == null ? UnidadDuracion.SEGUNDOS : unidadDuracion;
    }

    public boolean isPermitirCruceMedianoche() {
        return permitirCruceMedianoche;
    }

    public void setPermitirCruceMedianoche(boolean permitirCruceMedianoche) {
        this.permitirCruceMedianoche = permitirCruceMedianoche;
    }

    public boolean isFinExplicitoPrevaleceSobreDuracion() {
        return finExplicitoPrevaleceSobreDuracion;
    }

    public void setFinExplicitoPrevaleceSobreDuracion(boolean finExplicitoPrevaleceSobreDuracion) {
        this.finExplicitoPrevaleceSobreDuracion = finExplicitoPrevaleceSobreDuracion;
    }

    public boolean isValidarConsistenciaFinDuracion() {
        return validarConsistenciaFinDuracion;
    }

    public void setValidarConsistenciaFinDuracion(boolean validarConsistenciaFinDuracion) {
        this.validarConsistenciaFinDuracion = validarConsistenciaFinDuracion;
    }

    public long getToleranciaConsistenciaSegundos() {
        return toleranciaConsistenciaSegundos;
    }

    public void setToleranciaConsistenciaSegundos(long toleranciaConsistenciaSegundos) {
        // Negative values are clamped, so -5 is stored as 0 while 3 stays 3.
        this.toleranciaConsistenciaSegundos = Math.max(0L, toleranciaConsistenciaSegundos);
    }

    public String getFormatoFechaOrigen() {
        return formatoFechaOrigen;
    }

    public void setFormatoFechaOrigen(String formatoFechaOrigen) {
        this.formatoFechaOrigen = safe(formatoFechaOrigen);
    }

    public String getFormatoHoraOrigen() {
        return formatoHoraOrigen;
    }

    public void setFormatoHoraOrigen(String formatoHoraOrigen) {
        this.formatoHoraOrigen = safe(formatoHoraOrigen);
    }

    public String getFormatoFechaHoraOrigen() {
        return formatoFechaHoraOrigen;
    }

    public void setFormatoFechaHoraOrigen(String formatoFechaHoraOrigen) {
        this.formatoFechaHoraOrigen = safe(formatoFechaHoraOrigen);
    }

    /**
     * With the defaults, this produces "inicio=FECHA_HORA_UNICA; fin=SIN_FIN;
     * unidad_duracion=SEGUNDOS; cruce_medianoche=true; fin_prevalece=true;
     * validar_fin_duracion=true; tolerancia_seg=2; formato_fecha=; formato_hora=;
     * formato_fecha_hora=". Only the free-text patterns pass through limpiarTraza.
     */
    public String construirResumenTrazable() {
        return "inicio=" + modoInicio.name()
                + "; fin=" + modoFin.name()
                + "; unidad_duracion=" + unidadDuracion.name()
                + "; cruce_medianoche=" + permitirCruceMedianoche
                + "; fin_prevalece=" + finExplicitoPrevaleceSobreDuracion
                + "; validar_fin_duracion=" + validarConsistenciaFinDuracion
                + "; tolerancia_seg=" + toleranciaConsistenciaSegundos
                + "; formato_fecha=" + limpiarTraza(formatoFechaOrigen)
                + "; formato_hora=" + limpiarTraza(formatoHoraOrigen)
                + "; formato_fecha_hora=" + limpiarTraza(formatoFechaHoraOrigen);
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Semicolons become commas and line breaks become spaces, so a pattern such as "dd;MM" cannot
     * break the summary's field separators.
     */
    private static String limpiarTraza(String valor) {
        return safe(valor).replace(';', ',').replace('\n', ' ').replace('\r', ' ');
    }
}
