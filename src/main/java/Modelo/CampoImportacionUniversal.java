/*
 * Lists the target fields a column of an imported file can be mapped to, each with a display label
 * that toString returns and a flag marking date, time and duration fields. valoresOperativos
 * narrows the constants down to those offered for mapping.
 */
package Modelo;

public enum CampoImportacionUniversal {
    IGNORAR("Ignorar", false),

    ORDEN("Orden", false),
    CELDA("Celda / ID de celda", false),
    CALLE("Calle", false),
    NRO("Número / altura", false),
    DIRECCION_ANTENA("Dirección de antena", false),
    LOCALIDAD("Localidad", false),
    PROVINCIA("Provincia", false),

    LATITUD("Latitud", false),
    LONGITUD("Longitud", false),
    AZIMUT("Azimut", false),
    RADIO_COBERTURA("Radio de cobertura", false),
    APERTURA("Apertura (histórica / horizontal)", false),
    APERTURA_VERTICAL("Apertura vertical", false),
    APERTURA_HORIZONTAL("Apertura horizontal", false),

    // Reservados: no se ofrecen en el mapeo (ver valoresOperativos).
    EMPRESA("", false),
    CAUSA_EXPEDIENTE("", false),

    ABONADO("Abonado principal", false),
    CONTRAPARTE("Contraparte / otro número", false),
    ORIGEN("Origen", false),
    DESTINO("Destino", false),

    /**
     * Only the seven constants from FECHA_INICIO to DURACION have temporal set to true.
     */
    FECHA_INICIO("Fecha de inicio", true),
    HORA_INICIO("Hora de inicio", true),
    FECHA_HORA_INICIO("Fecha y hora de inicio", true),
    FECHA_FIN("Fecha de fin", true),
    HORA_FIN("Hora de fin", true),
    FECHA_HORA_FIN("Fecha y hora de fin", true),
    DURACION("Duración", true),

    DIRECCION_COMUNICACION("Dirección E/S/T", false),
    TIPO_EVENTO("Tipo de evento / tráfico", false),
    ESTADO_SMS("Estado SMS", false),
    IMEI("IMEI", false),
    IMSI("IMSI", false),
    LAC("LAC", false),
    CID("CID", false),
    CGI("CGI", false),
    VOLUMEN_DATOS("Volumen de datos", false),
    IP("IP", false),

    OTRO("Otro / conservar como auxiliar", false);

    private final String descripcion;
    private final boolean temporal;

    CampoImportacionUniversal(String descripcion, boolean temporal) {
        this.descripcion = descripcion;
        this.temporal = temporal;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public boolean isTemporal() {
        return temporal;
    }

    /**
     * Builds a new array on every call, in declaration order, skipping the two constants with
     * empty labels; hiding another constant means extending the condition here.
     */
    public static CampoImportacionUniversal[] valoresOperativos() {
        java.util.List<CampoImportacionUniversal> visibles = new java.util.ArrayList<>();
        for (CampoImportacionUniversal campo : values()) {
            if (campo == EMPRESA || campo == CAUSA_EXPEDIENTE) {
                continue;
            }
            visibles.add(campo);
        }
        return visibles.toArray(new CampoImportacionUniversal[0]);
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
