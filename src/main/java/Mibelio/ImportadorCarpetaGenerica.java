/*
 * Recursively collects TXT files under a folder and imports each one into a single combined
 * result, choosing the SMS or the general TXT importer from the code returned by
 * DetectorFormatoTXT. Before that choice, each file is checked against the rejected-path set, the
 * metadata file names and DetectorPerfilFuenteReal, which can divert a file to another module.
 * Subtrees that look like a CD subscriber structure are not descended into. Files are handled in
 * case-insensitive absolute-path order, and a running order number advances by each file's event
 * count so that numbering continues across files.
 */
package Mibelio;

import Modelo.EventoCelda;

import Servicios.ServicioDuplicidadImportacionForense;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ImportadorCarpetaGenerica {
    private final DetectorFormatoTXT detectorFormatoTXT = new DetectorFormatoTXT();
    private final DetectorPerfilFuenteReal detectorPerfilReal = new DetectorPerfilFuenteReal();
    private final ImportadorTXT importadorTXT = new ImportadorTXT();
    private final ImportadorSMS importadorSMS = new ImportadorSMS();

    public ResultadoImportacionCarpeta importar(File carpetaRaiz,
                                                String causa,
                                                String prestataria,
                                                int ordenInicial) {
        return importar(carpetaRaiz, causa, prestataria, ordenInicial, Collections.emptySet());
    }

    /**
     * Each non-null file ends in one outcome: rejected as listed, auxiliary metadata, diverted to
     * another module, imported, or omitted after an unusable format or a failed import. Every
     * outcome except metadata updates at least one counter.
     */
    public ResultadoImportacionCarpeta importar(File carpetaRaiz,
                                                String causa,
                                                String prestataria,
                                                int ordenInicial,
                                                Set<String> rechazados) {
        ResultadoImportacionCarpeta resultado = new ResultadoImportacionCarpeta();

        if (carpetaRaiz == null) {
            resultado.setExitoso(false);
            resultado.setMensaje("La carpeta seleccionada no es válida.");
            resultado.agregarError("La carpeta recibida es nula.");
            return resultado;
        }

        if (!carpetaRaiz.exists()) {
            resultado.setExitoso(false);
            resultado.setMensaje("La carpeta seleccionada no existe.");
            resultado.agregarError("No se encontró la carpeta: " + carpetaRaiz.getAbsolutePath());
            return resultado;
        }

        if (!carpetaRaiz.isDirectory()) {
            resultado.setExitoso(false);
            resultado.setMensaje("La ruta seleccionada no corresponde a una carpeta.");
            resultado.agregarError("La ruta no es una carpeta: " + carpetaRaiz.getAbsolutePath());
            return resultado;
        }

        List<File> archivosTXT = listarTXTRecursivo(carpetaRaiz);
        if (archivosTXT.isEmpty()) {
            resultado.setExitoso(false);
            resultado.setMensaje("No se encontraron archivos TXT dentro de la carpeta seleccionada.");
            resultado.agregarError("No se encontraron archivos TXT en: " + carpetaRaiz.getAbsolutePath());
            return resultado;
        }

        int ordenActual = ordenInicial;

        for (File archivo : archivosTXT) {
            if (archivo == null) {
                continue;
            }

            // Membership is tested on the key that ServicioDuplicidadImportacionForense.claveRuta
            // builds for the file, so the set must hold keys built the same way. A rejected file
            // counts as both processed and rejected.
            if (rechazados != null && rechazados.contains(ServicioDuplicidadImportacionForense.claveRuta(archivo))) {
                resultado.incrementarProcesados();
                resultado.incrementarRechazados();
                resultado.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        rutaRelativa(carpetaRaiz, archivo),
                        "SHA256_DUPLICADO",
                        "RECHAZADO",
                        0,
                        "Archivo con SHA-256 previamente incorporado o repetido en este lote."
                ));
                continue;
            }

            String relativa = rutaRelativa(carpetaRaiz, archivo);

            // This check runs after the rejection check, so a listed metadata file is reported as
            // rejected instead. Metadata files touch no counter.
            if (esArchivoMetadata(archivo)) {
                resultado.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        relativa,
                        "METADATOS_ESTRUCTURA",
                        "PROCESADO_AUXILIAR",
                        0,
                        "Archivo de metadatos de estructura; no genera eventos."
                ));
                continue;
            }

            DetectorPerfilFuenteReal.Resultado perfil = detectorPerfilReal.detectar(archivo);
            // Only a recognized profile that points to other sources or to subscriber data diverts
            // the file. It is counted as omitted, not processed, and the detail names the module
            // where it belongs.
            if (perfil.isPerfilRealReconocido() && (perfil.esOtraFuente() || perfil.esAbonado())) {
                resultado.incrementarOmitidos();
                String destino = perfil.esOtraFuente() ? "OTRAS FUENTES" : "LLAMADAS, SMS Y GPRS";
                String motivo = "Archivo omitido de carpeta genérica: consulta reconocida para " + destino + ". Importarlo como fuente individual en su módulo.";
                resultado.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        relativa,
                        "PERFIL_REAL_DESTINO_SEPARADO",
                        "OMITIDO",
                        0,
                        motivo
                ));
                continue;
            }

            // From here on the file counts as processed, whether or not its format turns out to be
            // importable.
            resultado.incrementarProcesados();

            // 1: TXT compatible, 2: TXT de SMS; cualquier otro valor no es importable
            int formato = detectorFormatoTXT.detectar(archivo);
            String formatoDetectado;
            ResultadoImportacionEventos resultadoArchivo;

            if (formato == 2) {
                formatoDetectado = "TXT_SMS_COMPATIBLE";
                resultadoArchivo = importadorSMS.importar(archivo, causa, prestataria, ordenActual);
            } else if (formato == 1) {
                formatoDetectado = "TXT_COMPATIBLE";
                resultadoArchivo = importadorTXT.importar(archivo, causa, prestataria, ordenActual);
            } else {
                // An unrecognized format is counted as omitted, although the file detail records
                // it as RECHAZADO.
                resultado.incrementarOmitidos();
                resultado.agregarError(relativa + ": formato TXT no compatible.");
                resultado.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        relativa,
                        "TXT_NO_RECONOCIDO",
                        "RECHAZADO",
                        0,
                        "Formato TXT no compatible."
                ));
                continue;
            }

            // A file counts as imported only when its result is non-null, successful and holds at
            // least one event. A successful result with zero events falls to the omitted branch.
            if (resultadoArchivo != null
                    && resultadoArchivo.isExitoso()
                    && resultadoArchivo.getCantidadEventos() > 0) {
                for (EventoCelda evento : resultadoArchivo.getEventos()) {
                    resultado.agregarEvento(evento);
                }
                // The next file starts right after this one: 10 events that started at 3 move the
                // next start to 13.
                ordenActual += resultadoArchivo.getCantidadEventos();
                resultado.incrementarImportados();
                resultado.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        relativa,
                        formatoDetectado,
                        "PROCESADO",
                        resultadoArchivo.getCantidadEventos(),
                        resultadoArchivo.getMensaje()
                ));
            } else {
                resultado.incrementarOmitidos();
                String detalle = resultadoArchivo == null
                        ? "resultado nulo."
                        : resultadoArchivo.getDetalleErrores();

                // When the error details are blank, the result message is used instead.
                if (detalle == null || detalle.trim().isEmpty()) {
                    detalle = resultadoArchivo == null
                            ? "error desconocido."
                            : resultadoArchivo.getMensaje();
                }

                resultado.agregarError(relativa + ": " + detalle);
                resultado.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        relativa,
                        formatoDetectado,
                        "RECHAZADO",
                        0,
                        detalle
                ));
            }
        }

        resultado.setExitoso(resultado.getCantidadEventos() > 0);
        resultado.setMensaje(resultado.isExitoso()
                ? "Carpeta genérica importada correctamente."
                : "No se importaron registros desde la carpeta genérica.");

        return resultado;
    }

    /**
     * Sorting the whole list by absolute path, case-insensitively, fixes the processing order, and
     * so the order numbers, regardless of how directories are listed.
     */
    private List<File> listarTXTRecursivo(File carpetaRaiz) {
        List<File> archivos = new ArrayList<>();
        recorrer(carpetaRaiz, archivos);
        archivos.sort(Comparator.comparing(File::getAbsolutePath, String.CASE_INSENSITIVE_ORDER));
        return archivos;
    }

    private void recorrer(File archivoOCarpeta, List<File> acumulador) {
        if (archivoOCarpeta == null || acumulador == null || !archivoOCarpeta.exists()) {
            return;
        }

        // Only files whose name ends in .txt, in any case, are collected. A null from listFiles,
        // which signals an I/O error, quietly ends that branch.
        if (archivoOCarpeta.isFile()) {
            if (archivoOCarpeta.getName().toLowerCase().endsWith(".txt")) {
                acumulador.add(archivoOCarpeta);
            }
            return;
        }

        // This check also applies to the root, so a root named Audio or SMS, or one holding
        // DatosCausa.txt, yields no files and the import stops with the no-TXT error.
        if (esSubestructuraEspecial(archivoOCarpeta)) {
            return;
        }

        File[] hijos = archivoOCarpeta.listFiles();
        if (hijos == null || hijos.length == 0) {
            return;
        }

        for (File hijo : hijos) {
            recorrer(hijo, acumulador);
        }
    }

    /**
     * A directory named Audio or SMS, ignoring case, or one containing a file named
     * DatosCausa.txt, is skipped together with all its contents.
     */
    private boolean esSubestructuraEspecial(File carpeta) {
        if (carpeta == null || !carpeta.exists() || !carpeta.isDirectory()) {
            return false;
        }

        String nombre = carpeta.getName();
        if (nombre.equalsIgnoreCase("Audio") || nombre.equalsIgnoreCase("SMS")) {
            return true;
        }

        File datosCausa = new File(carpeta, "DatosCausa.txt");
        return datosCausa.exists() && datosCausa.isFile();
    }

    /**
     * Null counts as metadata. Name matching ignores case and surrounding spaces.
     */
    private boolean esArchivoMetadata(File archivo) {
        if (archivo == null) {
            return true;
        }

        String nombre = archivo.getName().toLowerCase().trim();
        return nombre.equals("datoscausa.txt") || nombre.equals("datos.txt");
    }

    /**
     * Backslashes become forward slashes so that paths read the same on every platform. If
     * relativizing throws, the bare file name is used.
     */
    private String rutaRelativa(File raiz, File archivo) {
        try {
            return raiz.toPath().relativize(archivo.toPath()).toString().replace('\\', '/');
        } catch (Exception ignored) {
            return archivo == null ? "" : archivo.getName();
        }
    }
}
