/*
 * Immutable result of generating a report package, with its id, the PDF and XLSX file paths, the
 * PDF generation result and the SHA-256 text of each file. The constructor trims the three strings
 * and turns null into "", so they are never null. The paths and the PDF result are stored as given
 * and may be null.
 */
package Modelo.Analisis;

import java.nio.file.Path;

public class ResultadoGeneracionPaqueteAnalitico {
    private final String uuidPaquete;
    private final Path archivoPdf;
    private final Path archivoXlsx;
    private final ResultadoGeneracionReporteAnalitico resultadoPdf;
    private final String sha256Pdf;
    private final String sha256Xlsx;

    public ResultadoGeneracionPaqueteAnalitico(String uuidPaquete, Path archivoPdf, Path archivoXlsx, ResultadoGeneracionReporteAnalitico resultadoPdf, String sha256Pdf, String sha256Xlsx) {
        this.uuidPaquete = uuidPaquete == null ? "" : uuidPaquete.trim();
        this.archivoPdf = archivoPdf;
        this.archivoXlsx = archivoXlsx;
        this.resultadoPdf = resultadoPdf;
        this.sha256Pdf = sha256Pdf == null ? "" : sha256Pdf.trim();
        this.sha256Xlsx = sha256Xlsx == null ? "" : sha256Xlsx.trim();
    }

    public String getUuidPaquete() { return uuidPaquete; }
    public Path getArchivoPdf() { return archivoPdf; }
    public Path getArchivoXlsx() { return archivoXlsx; }
    public ResultadoGeneracionReporteAnalitico getResultadoPdf() { return resultadoPdf; }
    public String getSha256Pdf() { return sha256Pdf; }
    public String getSha256Xlsx() { return sha256Xlsx; }
}
