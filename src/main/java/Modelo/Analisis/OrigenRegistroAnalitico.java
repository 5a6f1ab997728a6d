package Modelo.Analisis;

/** Origen del registro unificado usado para análisis comparativos. */
public enum OrigenRegistroAnalitico {
    /**
     * These names match the prefixes written as literals into traceability keys, so renaming a
     * constant does not change those strings.
     */
    LLAMADAS_SMS_GPRS,
    OTRAS_FUENTES
}
