/*
 * Picks an int category for an .xlsx before it is opened with Apache POI, taking the workbook
 * summary and initial rows from InspectorLibroBeldelorXLSXStreaming. The checks run in a fixed
 * order: file and XLSX precheck, BELDELOR flag, GENERAL sheet combinations, the avoid-POI test,
 * then a header search in each sheet; the first check that decides returns. Any exception returns
 * 0.
 */
package Mibelio;

import java.io.File;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Clasificador defensivo para XLSX antes de invocar Apache POI.
 *
 * Devuelve:
 * 0 - no es un XLSX utilizable o falló la inspección.
 * 1 - libro BELDELOR o hoja con encabezados compatibles.
 * 2 - libro con hojas GENERAL/ABONADOS o GENERAL/_BELDELOR_META, o sin encabezados compatibles.
 * 3 - XLSX que conviene no abrir con POI.
 */
public final class DetectorFormatoXLSXSeguro {

    private DetectorFormatoXLSXSeguro() {
    }

    public static int verificar(File archivo) {
        // A null value, a non-file or a failed pareceXlsx precheck returns 0 without further
        // inspection.
        if (archivo == null || !archivo.isFile() || !InspectorLibroBeldelorXLSXStreaming.pareceXlsx(archivo)) {
            return 0;
        }
        try {
            InspectorLibroBeldelorXLSXStreaming.Resumen libro = InspectorLibroBeldelorXLSXStreaming.inspeccionar(archivo);
            // A BELDELOR workbook returns 1 before its sheet names are looked at.
            if (libro.isLibroBeldelor()) {
                return 1;
            }

            boolean tieneGeneral = false;
            boolean tieneAbonados = false;
            boolean tieneMeta = false;
            // Sheet names are compared ignoring case, so "General" and "abonados" also count.
            for (String nombre : libro.getNombresHojas()) {
                tieneGeneral |= "GENERAL".equalsIgnoreCase(nombre);
                tieneAbonados |= "ABONADOS".equalsIgnoreCase(nombre);
                tieneMeta |= "_BELDELOR_META".equalsIgnoreCase(nombre);
            }
            // GENERAL with ABONADOS, or GENERAL with _BELDELOR_META, returns 2 even if the file
            // would also be flagged to avoid POI.
            if (tieneGeneral && tieneAbonados && !tieneMeta) {
                return 2;
            }
            if (tieneGeneral && tieneMeta) {
                return 2;
            }
            // Only reached when neither GENERAL combination matched.
            if (InspectorLibroBeldelorXLSXStreaming.debeEvitarPoi(archivo)) {
                return 3;
            }

            // LinkedHashSet drops repeated sheet names while keeping their order, so each sheet is
            // read once.
            Set<String> nombres = new LinkedHashSet<String>(libro.getNombresHojas());
            for (String nombre : nombres) {
                String ruta = libro.getRutaHoja(nombre);
                if (ruta == null) {
                    continue;
                }
                // Each row returned for the sheet, requested with a count of 11, is tested as a
                // possible header; the first compatible row returns 1.
                List<List<String>> filas = InspectorLibroBeldelorXLSXStreaming.leerFilasIniciales(archivo, ruta, 11);
                for (List<String> fila : filas) {
                    if (esEncabezadoCompatible(fila)) {
                        return 1;
                    }
                }
            }
            // No sheet held a compatible header.
            return 2;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * A row is compatible when it has cell, latitude and longitude columns plus either azimuth,
     * radius and aperture or origin and start columns. A cell must equal an alias after
     * normalization, not just contain it: "ID_Celda" becomes "id celda" and matches, while "Celda
     * origen" matches neither celda nor origen.
     */
    private static boolean esEncabezadoCompatible(List<String> fila) {
        if (fila == null || fila.isEmpty()) {
            return false;
        }
        Set<String> valores = new HashSet<String>();
        for (String valor : fila) {
            if (valor != null && !valor.trim().isEmpty()) {
                valores.add(normalizar(valor));
            }
        }
        boolean celda = contiene(valores, "celda", "id celda", "idcode", "id code", "id antena", "cgi");
        boolean lat = contiene(valores, "latitud", "lat");
        boolean lon = contiene(valores, "longitud", "lon", "lng");
        boolean az = contiene(valores, "azimut", "azimuth", "az");
        boolean radio = contiene(valores, "radio de cobertura", "radio cobertura", "radio", "rad cob", "radiocob");
        boolean apertura = contiene(valores, "apertura", "apertura horizontal", "aphztl");
        boolean origen = contiene(valores, "origen");
        boolean inicio = contiene(valores, "inicio", "fecha inicio", "fecha y hora inicio");
        return celda && lat && lon && ((az && radio && apertura) || (origen && inicio));
    }

    /**
     * Aliases go through the same normalization as the cell values, so both sides are compared in
     * one form.
     */
    private static boolean contiene(Set<String> valores, String... alias) {
        for (String alias1 : alias) {
            if (valores.contains(normalizar(alias1))) {
                return true;
            }
        }
        return false;
    }

    private static String normalizar(String texto) {
        String limpio = Normalizer.normalize(texto.toLowerCase(Locale.ROOT).trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return limpio.replace('_', ' ').replace('-', ' ').replace('.', ' ')
                .replace('/', ' ').replace('\\', ' ').replace(':', ' ')
                .replace(';', ' ').replace('(', ' ').replace(')', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }
}
