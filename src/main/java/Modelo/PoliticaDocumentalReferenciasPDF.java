package Modelo;

/**
 * Define el umbral a partir del cual una exportación documental debe utilizar XLSX en lugar
 * de un PDF autocontenido.
 */
public final class PoliticaDocumentalReferenciasPDF {
    /** Cantidad máxima de PDF individuales aceptable dentro de un documento autocontenido. */
    public static final int MAX_REFERENCIAS_PDF_AUTOCONTENIDO = 60;

    private PoliticaDocumentalReferenciasPDF() {
    }

    /**
     * Strictly greater: exactly 60 references still fit in an autocontained PDF; 61 require XLSX.
     */
    public static boolean requiereXlsx(long cantidadReferencias) {
        return cantidadReferencias > MAX_REFERENCIAS_PDF_AUTOCONTENIDO;
    }
}
