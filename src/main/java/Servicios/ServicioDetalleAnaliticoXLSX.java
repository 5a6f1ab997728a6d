/*
 * Exports an analysis as an XLSX workbook and records the export. generar validates the input and
 * normalises the target to an absolute .xlsx path. It then creates the parent directories, loads
 * the cartographic evidences flagged for the report, and opens a forensic preparation. Next it
 * writes the workbook through the generator, records a GENERADA forensic result if the preparation
 * is active, and finally writes an audit line. On any failure it records a forensic failure and
 * rethrows. The package-private methods split these same steps for a packaging caller: temporary
 * generation, preparation, result building and audit. Each of them queries the evidence list
 * again.
 */
package Servicios;

import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Servicio controlador de la exportación XLSX del Detalle
 * Analítico.
 *
 * Responsabilidades:
 * 1. Resolver el archivo de destino.
 * 2. Consultar las capturas cartográficas analíticas
 *    incluidas en el reporte.
 * 3. Delegar la construcción del libro a
 *    GeneradorDetalleAnaliticoXLSX.
 * 4. Registrar la operación en la trazabilidad forense y en auditoría.
 */
public class ServicioDetalleAnaliticoXLSX {

    /**
     * Collaborators are created with each service instance. Evidences are looked up by analysis id
     * on every call and never cached.
     */
    private final ServicioEvidenciasCartograficasAnaliticas
        servicioEvidencias =
        new ServicioEvidenciasCartograficasAnaliticas();

    private final GeneradorDetalleAnaliticoXLSX
        generador = new GeneradorDetalleAnaliticoXLSX();

    private final ServicioTrazabilidadExportacionForense
        trazabilidadForense =
        new ServicioTrazabilidadExportacionForense();

    private final ServicioAuditoria auditoria =
        new ServicioAuditoria();


    /**
     * Genera el Detalle Analítico en formato XLSX.
     *
     * @param destino archivo seleccionado por el usuario.
     * @param resultado análisis a exportar.
     * @return ruta final del archivo generado.
     */
    public Path generar(
            Path destino,
            ResultadoAnalisisBase resultado) {

        // An empty UUID is treated as absent by safe(), so no UUID_PAQUETE_ANALITICO key appears
        // in the forensic detail or the audit line.
        return generar(
            destino,
            resultado,
            "");
    }

    /**
     * Genera el Detalle Analítico en formato XLSX. Si se informa,
     * el UUID del paquete analítico queda registrado en la
     * trazabilidad forense y en la auditoría.
     */
    public Path generar(
            Path destino,
            ResultadoAnalisisBase resultado,
            String uuidPaqueteAnalitico) {

        if (destino == null
            || resultado == null) {

            throw new IllegalArgumentException(
                "El destino y el análisis son obligatorios.");
        }

        // Analyses whose summary reports zero or negative events are rejected before any
        // directory, forensic or workbook work starts.
        if (resultado.getResumen() == null
            || resultado.getResumen().getEventos() <= 0) {

            throw new IllegalArgumentException(
                "El análisis no contiene eventos para exportar.");
        }

        // The normalised path is the one that is created, recorded and returned. Example:
        // reports/out becomes the absolute path of reports/out.xlsx.
        Path absoluto = normalizarDestino(destino);
        // Declared outside the try block so the catch block can tell whether a preparation was
        // opened and whether a success was already recorded.
        PreparacionExportacionForense preparacion = null;
        RegistroExportacionForense registroForense = null;

        try {
            Path padre = absoluto.getParent();

            if (padre != null) {
                Files.createDirectories(padre);
            }

            List<EvidenciaCartograficaAnalitica> evidencias =
                servicioEvidencias.listarIncluidasReporte(
                    resultado.getIdAnalisis());

            // The preparation is opened before the workbook is written. construirDetalle
            // dereferences the hallazgos and cronologia lists, so the result must carry both.
            preparacion =
                trazabilidadForense.prepararExportacion(
                    "DETALLE_ANALITICO_XLSX",
                    "XLSX",
                    "MODULO_ANALITICO",
                    absoluto.toFile(),
                    resultado.getResumen().getEventos(),
                    null,
                    construirDetalle(
                        resultado,
                        evidencias,
                        uuidPaqueteAnalitico));

            // The sheet count returned by the generator only feeds the HOJAS entry in the forensic
            // observations.
            int hojas = generador.generar(
                absoluto,
                resultado,
                evidencias);

            // If the preparation is inactive, no forensic result is recorded, registroForense
            // stays null, and the audit line omits the forensic ids.
            if (preparacion != null
                && preparacion.isActiva()) {

                ResultadoExportacionForense rf =
                    new ResultadoExportacionForense();

                rf.setEstado(
                    EstadoExportacionForense.GENERADA);

                rf.setArchivoGenerado(
                    absoluto.toFile());

                rf.setMensaje(
                    "Detalle Analítico XLSX generado correctamente.");

                rf.setCantidadRegistrosExportados(
                    resultado.getResumen().getEventos());

                rf.setCantidadRegistrosOmitidos(0);

                rf.setObservaciones(
                    construirDetalle(
                        resultado,
                        evidencias,
                        uuidPaqueteAnalitico)
                    + "; HOJAS=" + hojas
                    + "; PLANTILLA=ANALITICO-DETALLE-XLSX-R5-HF40-5H-2026.09");

                registroForense =
                    trazabilidadForense.registrarResultado(
                        preparacion,
                        rf);
            }

            // Example line: "ID_ANALISIS=7; ARCHIVO=/x/a.xlsx; EVENTOS=120; CAPTURAS_CART=3;
            // PLANTILLA=…". Unlike construirDetalle, the analysis id is concatenated without
            // safe(), so a null id prints as "null" here.
            String detalleAuditoria =
                "ID_ANALISIS=" + resultado.getIdAnalisis()
                + (safe(uuidPaqueteAnalitico).isEmpty()
                    ? ""
                    : "; UUID_PAQUETE_ANALITICO="
                        + safe(uuidPaqueteAnalitico))
                + "; ARCHIVO=" + absoluto
                + "; EVENTOS=" + resultado.getResumen().getEventos()
                + "; CAPTURAS_CART=" + evidencias.size()
                + "; PLANTILLA=ANALITICO-DETALLE-XLSX-R5-HF40-5H-2026.09";

            if (registroForense != null) {
                detalleAuditoria +=
                    "; ID_EXPORTACION_FORENSE="
                    + registroForense.getIdExportacion()
                    + "; ID_OPERACION_FORENSE="
                    + registroForense.getIdOperacion();
            }

            // Auditing runs after forensic registration so it can cite the forensic ids. If
            // auditing throws, the catch block sees a registroForense with a positive id and does
            // not record a failure on top of the success.
            auditoria.registrar(
                "ANALISIS",
                "EXPORTAR_DETALLE_XLSX",
                detalleAuditoria,
                resultado.getResumen().getEventos());

            return absoluto;

        } catch (Exception ex) {

            // A failure is recorded only while the preparation is active and no forensic export
            // with a positive id has been stored yet.
            if (preparacion != null
                && preparacion.isActiva()
                && (registroForense == null
                    || registroForense.getIdExportacion() <= 0L)) {

                try {
                    trazabilidadForense.registrarFallo(
                        preparacion,
                        "No se pudo generar el Detalle Analítico XLSX.",
                        ex.getClass().getSimpleName()
                            + ": "
                            + safe(ex.getMessage()));
                } catch (Exception ignorada) {

                    // A failure while recording the failure is attached as suppressed, so the
                    // original exception is still the one thrown.
                    ex.addSuppressed(ignorada);
                }
            }

            // Runtime exceptions propagate unchanged, while checked ones, such as the IOException
            // from createDirectories, are wrapped in IllegalStateException.
            throw (ex instanceof RuntimeException
                ? (RuntimeException) ex
                : new IllegalStateException(
                    "No se pudo exportar el Detalle Analítico XLSX.",
                    ex));
        }
    }

    /**
     * Genera el archivo temporal empleado por un paquete, sin
     * registrar trazabilidad forense ni auditoría.
     */
    int generarTemporalParaPaquete(
            Path destinoTemporal,
            ResultadoAnalisisBase resultado) {

        // Delegates with a null network snapshot.
        return generarTemporalParaPaquete(destinoTemporal, resultado, null);
    }

    /**
     * Applies the same input checks as generar but only makes the path absolute and normalised. It
     * neither forces the .xlsx extension nor creates parent directories, so the caller must supply
     * a writable location.
     */
    int generarTemporalParaPaquete(
            Path destinoTemporal,
            ResultadoAnalisisBase resultado,
            SnapshotRedRelacionalReporte redActual) {

        if (destinoTemporal == null
            || resultado == null) {

            throw new IllegalArgumentException(
                "El destino temporal y el análisis son obligatorios.");
        }

        if (resultado.getResumen() == null
            || resultado.getResumen().getEventos() <= 0) {

            throw new IllegalArgumentException(
                "El análisis no contiene eventos para exportar.");
        }

        List<EvidenciaCartograficaAnalitica> evidencias =
            servicioEvidencias.listarIncluidasReporte(
                resultado.getIdAnalisis());

        return generador.generar(
            destinoTemporal.toAbsolutePath().normalize(),
            resultado,
            evidencias,
            redActual);
    }

    /**
     * Performs no input checks, so a null resultado or summary fails with NullPointerException.
     * The target goes through the same normalisation as generar, so the recorded file name
     * matches.
     */
    PreparacionExportacionForense prepararForensePaquete(
            Path archivoFinal,
            ResultadoAnalisisBase resultado,
            String uuidPaqueteAnalitico) {

        List<EvidenciaCartograficaAnalitica> evidencias =
            servicioEvidencias.listarIncluidasReporte(
                resultado.getIdAnalisis());

        return trazabilidadForense.prepararExportacion(
            "DETALLE_ANALITICO_XLSX",
            "XLSX",
            "MODULO_ANALITICO",
            normalizarDestino(archivoFinal).toFile(),
            resultado.getResumen().getEventos(),
            null,
            construirDetalle(
                resultado,
                evidencias,
                uuidPaqueteAnalitico));
    }

    /**
     * Builds the same GENERADA result that generar builds inline, using the sheet count from the
     * temporary generation. The caller is expected to pass it on for registration together with
     * the matching preparation.
     */
    ResultadoExportacionForense construirResultadoForensePaquete(
            Path archivoFinal,
            ResultadoAnalisisBase resultado,
            String uuidPaqueteAnalitico,
            int hojas) {

        List<EvidenciaCartograficaAnalitica> evidencias =
            servicioEvidencias.listarIncluidasReporte(
                resultado.getIdAnalisis());

        ResultadoExportacionForense salida =
            new ResultadoExportacionForense();

        salida.setEstado(EstadoExportacionForense.GENERADA);
        salida.setArchivoGenerado(normalizarDestino(archivoFinal).toFile());
        salida.setMensaje("Detalle Analítico XLSX generado correctamente.");
        salida.setCantidadRegistrosExportados(resultado.getResumen().getEventos());
        salida.setCantidadRegistrosOmitidos(0);
        salida.setObservaciones(
            construirDetalle(resultado, evidencias, uuidPaqueteAnalitico)
            + "; HOJAS=" + hojas
            + "; PLANTILLA=ANALITICO-DETALLE-XLSX-R5-HF40-5H-2026.09");

        return salida;
    }

    /**
     * Writes the same audit line as generar. Evidences are reloaded here, so CAPTURAS_CART
     * reflects their state at audit time.
     */
    void auditarPaquete(
            Path archivoFinal,
            ResultadoAnalisisBase resultado,
            String uuidPaqueteAnalitico,
            RegistroExportacionForense registroForense) {

        List<EvidenciaCartograficaAnalitica> evidencias =
            servicioEvidencias.listarIncluidasReporte(
                resultado.getIdAnalisis());

        Path absoluto = normalizarDestino(archivoFinal);

        String detalleAuditoria =
            "ID_ANALISIS=" + resultado.getIdAnalisis()
            + (safe(uuidPaqueteAnalitico).isEmpty()
                ? ""
                : "; UUID_PAQUETE_ANALITICO=" + safe(uuidPaqueteAnalitico))
            + "; ARCHIVO=" + absoluto
            + "; EVENTOS=" + resultado.getResumen().getEventos()
            + "; CAPTURAS_CART=" + evidencias.size()
            + "; PLANTILLA=ANALITICO-DETALLE-XLSX-R5-HF40-5H-2026.09";

        if (registroForense != null) {
            detalleAuditoria +=
                "; ID_EXPORTACION_FORENSE=" + registroForense.getIdExportacion()
                + "; ID_OPERACION_FORENSE=" + registroForense.getIdOperacion();
        }

        auditoria.registrar(
            "ANALISIS",
            "EXPORTAR_DETALLE_XLSX",
            detalleAuditoria,
            resultado.getResumen().getEventos());
    }

    /**
     * Appends .xlsx when the file name lacks it, checking case-insensitively, so a.XLSX is kept as
     * it is and /tmp/informe becomes /tmp/informe.xlsx.
     */
    private Path normalizarDestino(Path destino) {

        Path absoluto =
            destino.toAbsolutePath().normalize();

        String nombre =
            absoluto.getFileName() == null
                ? "DETALLE_ANALITICO_BELDELOR.xlsx"
                : absoluto.getFileName().toString();

        if (!nombre.toLowerCase().endsWith(".xlsx")) {

            absoluto =
                absoluto.resolveSibling(
                    nombre + ".xlsx");
        }

        return absoluto;
    }

    /**
     * Builds the key=value summary stored with the forensic preparation and result, for example
     * "ID_ANALISIS=7; ENTIDADES=4; EVENTOS=120; HALLAZGOS=5; CRONOLOGIA=5; CAPTURAS_CART=0". A
     * null evidence list counts as 0.
     */
    private String construirDetalle(
            ResultadoAnalisisBase resultado,
            List<EvidenciaCartograficaAnalitica> evidencias,
            String uuidPaqueteAnalitico) {

        String uuidPaquete = safe(uuidPaqueteAnalitico);

        return "ID_ANALISIS="
            + safe(resultado.getIdAnalisis())
            + (uuidPaquete.isEmpty() ? "" : "; UUID_PAQUETE_ANALITICO="
                + uuidPaquete)
            + "; ENTIDADES="
            + resultado.getResumen().getEntidades()
            + "; EVENTOS="
            + resultado.getResumen().getEventos()
            + "; HALLAZGOS="
            + resultado.getHallazgos().getHallazgos().size()
            + "; CRONOLOGIA="
            + resultado.getCronologia().getRegistros().size()
            + "; CAPTURAS_CART="
            + (evidencias == null ? 0 : evidencias.size());
    }

    /**
     * Maps null to the empty string and trims everything else, so a blank UUID counts as absent.
     */
    private String safe(String valor) {

        return valor == null
            ? ""
            : valor.trim();
    }
}
