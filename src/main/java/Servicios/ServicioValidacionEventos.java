/*
 * Reviews the rows of a Swing table and proposes fixes without touching it. revisarTabla reads
 * columns 6 to 10 of each row as latitude, longitude, azimuth, radius and aperture. Rows with
 * empty or non-numeric coordinates are proposed for exclusion. Values written with commas, spaces,
 * letters or stray symbols get normalized text proposed per cell. Out-of-range or non-numeric
 * azimuth and aperture are only reported, never replaced. Everything is collected in a
 * ResultadoRevision keyed by model row and column index. The apply methods later write those
 * values back into the same model, optionally remove the flagged rows, and renumber column 0. The
 * stored indices therefore refer to the model as it was when reviewed.
 */
package Servicios;

import Modelo.CambioRevisionForense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ServicioValidacionEventos {

    public ResultadoRevision revisarTabla(JTable tabla) {

        ResultadoRevision resultado = new ResultadoRevision();

        // A missing table is not treated as an error: hayErrores stays false and only a message is
        // returned.
        if (tabla == null) {
            resultado.setHayErrores(false);
            resultado.setDetalle("La tabla no está disponible.");
            return resultado;
        }

        // The cast requires a DefaultTableModel; any other model type raises ClassCastException
        // here.
        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();

        resultado.setFilasEvaluadas(modelo.getRowCount());

        StringBuilder cambios = new StringBuilder();
        List<Integer> filasAEliminar = new ArrayList<>();
        Map<Integer, Map<Integer, String>> correcciones = new LinkedHashMap<>();

        for (int i = 0; i < modelo.getRowCount(); i++) {

            Map<Integer, String> filaCorr = new HashMap<>();

            // getTextoCelda trims the value and returns "" for null or out-of-range cells. A table
            // with fewer than eleven columns therefore sees empty coordinates and proposes every
            // row for exclusion.
            String lat = getTextoCelda(modelo, i, 6);
            String lon = getTextoCelda(modelo, i, 7);
            String azimut = getTextoCelda(modelo, i, 8);
            String radio = getTextoCelda(modelo, i, 9);
            String apertura = getTextoCelda(modelo, i, 10);

            // An empty latitude or longitude excludes the row immediately; none of its other
            // columns are checked or corrected.
            if (lat.isEmpty() || lon.isEmpty()) {
                cambios.append("Fila ")
                        .append(i + 1)
                        .append(": Fila propuesta para exclusión → coordenadas vacías.\n");
                filasAEliminar.add(i);
                continue;
            }

            // Coordinates, azimuth and aperture keep a minus sign; for radius it is stripped.
            // Example: radius "-12,5" becomes "12.5".
            String latLimpia = limpiarNumerico(lat, true);
            String lonLimpia = limpiarNumerico(lon, true);
            String radioLimpio = limpiarNumerico(radio, false);
            String azimutLimpio = limpiarNumerico(azimut, true);
            String aperturaLimpia = limpiarNumerico(apertura, true);

            // Validity is judged on the cleaned text, so "40,5" passes as 40.5. By contrast, "abc"
            // cleans to "" and the row is proposed for exclusion.
            if (!esCoordenadaValida(latLimpia) || !esCoordenadaValida(lonLimpia)) {
                cambios.append("Fila ")
                        .append(i + 1)
                        .append(": Fila propuesta para exclusión → coordenadas inválidas: Latitud contiene '")
                        .append(lat)
                        .append("' y Longitud contiene '")
                        .append(lon)
                        .append("'.\n");
                filasAEliminar.add(i);
                continue;
            }

            // A correction is stored only when cleaning changed the trimmed text. The map key is
            // the model column index that aplicarCorreccionesInternas later writes to.
            if (!lat.equals(latLimpia)) {
                cambios.append("Fila ")
                        .append(i + 1)
                        .append(": latitud a corregir → ")
                        .append(detectarMotivoError(lat, latLimpia))
                        .append(": ")
                        .append(lat)
                        .append(" -> ")
                        .append(latLimpia)
                        .append("\n");
                filaCorr.put(6, latLimpia);
            }

            if (!lon.equals(lonLimpia)) {
                cambios.append("Fila ")
                        .append(i + 1)
                        .append(": longitud a corregir → ")
                        .append(detectarMotivoError(lon, lonLimpia))
                        .append(": ")
                        .append(lon)
                        .append(" -> ")
                        .append(lonLimpia)
                        .append("\n");
                filaCorr.put(7, lonLimpia);
            }

            // Radius is never rejected or parsed. An empty radius cleans to "" and produces no
            // entry.
            if (!radio.equals(radioLimpio)) {
                cambios.append("Fila ")
                        .append(i + 1)
                        .append(": radio a corregir → ")
                        .append(detectarMotivoError(radio, radioLimpio))
                        .append(": ")
                        .append(radio)
                        .append(" -> ")
                        .append(radioLimpio)
                        .append("\n");
                filaCorr.put(9, radioLimpio);
            }

            // An empty azimuth only adds a message. No correction is stored, yet hayErrores still
            // becomes true.
            if (azimut.isEmpty()) {
                cambios.append("Fila ")
                        .append(i + 1)
                        .append(": azimut no informado. Se conserva vacío; ")
                        .append("no se asigna automáticamente 0°, porque 0° representa una orientación real. ")
                        .append("La fila queda sujeta a revisión del operador.\n");
            } else {
                try {
                    // Parsing as int means a decimal azimuth such as "45.5" throws and falls into
                    // the non-numeric branch, keeping its original text. Valid values are 0 to 360
                    // inclusive.
                    int az = Integer.parseInt(azimutLimpio);

                    if (az < 0 || az > 360) {
                        cambios.append("Fila ")
                                .append(i + 1)
                                .append(": azimut fuera de rango: ")
                                .append(azimut)
                                .append(". Se conserva el valor sin reemplazarlo y queda sujeto a revisión.\n");
                    } else if (!azimut.equals(azimutLimpio)) {
                        cambios.append("Fila ")
                                .append(i + 1)
                                .append(": azimut a normalizar -> ")
                                .append(detectarMotivoError(azimut, azimutLimpio))
                                .append(": ")
                                .append(azimut)
                                .append(" -> ")
                                .append(azimutLimpio)
                                .append("\n");
                        filaCorr.put(8, azimutLimpio);
                    }

                } catch (Exception e) {
                    // Also reached when cleaning leaves nothing, as with "N/A", since parseInt("")
                    // throws.
                    cambios.append("Fila ")
                            .append(i + 1)
                            .append(": azimut no numérico: ")
                            .append(azimut)
                            .append(". Se conserva sin sustituirlo por una orientación inventada; ")
                            .append("queda sujeto a revisión.\n");
                }
            }

            if (apertura.isEmpty()) {
                cambios.append("Fila ")
                        .append(i + 1)
                        .append(": apertura horizontal no informada. Se conserva vacía. ")
                        .append("Cuando corresponda, la representación cartográfica puede utilizar ")
                        .append("el valor técnico por defecto configurado, sin modificar el dato de origen.\n");
            } else {
                try {
                    int ap = Integer.parseInt(aperturaLimpia);

                    // Valid apertures are 10 to 360 inclusive. For example, "5" is reported as out
                    // of range but left unchanged.
                    if (ap < 10 || ap > 360) {
                        cambios.append("Fila ")
                                .append(i + 1)
                                .append(": apertura horizontal fuera de rango: ")
                                .append(apertura)
                                .append(". Se conserva el valor y queda sujeto a revisión; ")
                                .append("no se reemplaza automáticamente en el dataset.\n");
                    } else if (!apertura.equals(aperturaLimpia)) {
                        cambios.append("Fila ")
                                .append(i + 1)
                                .append(": apertura a normalizar -> ")
                                .append(detectarMotivoError(apertura, aperturaLimpia))
                                .append(": ")
                                .append(apertura)
                                .append(" -> ")
                                .append(aperturaLimpia)
                                .append("\n");
                        filaCorr.put(10, aperturaLimpia);
                    }

                } catch (Exception e) {
                    cambios.append("Fila ")
                            .append(i + 1)
                            .append(": apertura horizontal no numérica: ")
                            .append(apertura)
                            .append(". Se conserva sin modificar y queda sujeta a revisión.\n");
                }
            }

            // Only rows with at least one corrected cell get an entry. correcciones.size()
            // therefore counts rows, while correccionesPropuestas below counts cells.
            if (!filaCorr.isEmpty()) {
                correcciones.put(i, filaCorr);
            }
        }

        int correccionesPropuestas = 0;
        for (Map<Integer, String> cambiosFila : correcciones.values()) {
            if (cambiosFila != null) {
                correccionesPropuestas += cambiosFila.size();
            }
        }

        // Any message counts, including the purely informational ones for empty or out-of-range
        // azimuth and aperture. So hayErrores can be true with no corrections or exclusions
        // proposed.
        resultado.setHayErrores(cambios.length() > 0);
        resultado.setDetalle(cambios.toString());
        resultado.setFilasAEliminar(filasAEliminar);
        resultado.setCorrecciones(correcciones);
        resultado.setCorreccionesPropuestas(correccionesPropuestas);
        resultado.setEliminacionesPropuestas(filasAEliminar.size());
        // Excluded rows skip the correction steps, so no row is subtracted twice. Rows that only
        // received a message still count as having no observations. Example: 10 rows, 3 with
        // corrections, 2 excluded gives 5.
        resultado.setFilasSinObservaciones(Math.max(0,
                modelo.getRowCount() - correcciones.size() - filasAEliminar.size()));

        return resultado;
    }

    /**
     * Applies the stored corrections, removes the rows proposed for exclusion, and renumbers
     * column 0.
     */
    public void aplicarCorrecciones(JTable tabla, ResultadoRevision resultado) {
        aplicarCorreccionesInternas(tabla, resultado, true);
    }

    /**
     * Aplica las correcciones propuestas y devuelve el detalle de cada cambio
     * realizado. No elimina filas: las propuestas de exclusión se conservan sin aplicar.
     */
    public List<CambioRevisionForense> aplicarCorreccionesForenses(JTable tabla,
                                                                  ResultadoRevision resultado) {
        return aplicarCorreccionesInternas(tabla, resultado, false);
    }

    /**
     * Corrections are written before any deletion, while the stored row indices still match the
     * model. Deleting first would shift rows and misplace the values.
     */
    private List<CambioRevisionForense> aplicarCorreccionesInternas(JTable tabla,
                                                                    ResultadoRevision resultado,
                                                                    boolean permitirEliminaciones) {
        List<CambioRevisionForense> cambiosAplicados = new ArrayList<>();

        if (tabla == null || resultado == null) {
            return cambiosAplicados;
        }

        DefaultTableModel modelo = (DefaultTableModel) tabla.getModel();

        Map<Integer, Map<Integer, String>> correcciones = resultado.getCorrecciones();

        if (correcciones != null && !correcciones.isEmpty()) {
            for (Map.Entry<Integer, Map<Integer, String>> fila : correcciones.entrySet()) {
                int indiceFila = fila.getKey();

                // Indices beyond the current row count are skipped silently, as are out-of-range
                // columns below.
                if (indiceFila < 0 || indiceFila >= modelo.getRowCount()) {
                    continue;
                }

                // Read before the final renumbering, so each change record keeps the row's
                // original order number.
                int ordenFila = obtenerOrdenFila(modelo, indiceFila);

                for (Map.Entry<Integer, String> cambio : fila.getValue().entrySet()) {
                    int columna = cambio.getKey();

                    if (columna < 0 || columna >= modelo.getColumnCount()) {
                        continue;
                    }

                    String anterior = getTextoCelda(modelo, indiceFila, columna);
                    String nuevo = cambio.getValue() == null ? "" : cambio.getValue().trim();

                    // Cells already holding the new value are skipped, so applying the same result
                    // a second time records no further changes.
                    if (anterior.equals(nuevo)) {
                        continue;
                    }

                    CambioRevisionForense registro = new CambioRevisionForense();
                    registro.setIndiceFilaModelo(indiceFila);
                    registro.setOrdenFila(ordenFila);
                    registro.setIndiceColumna(columna);
                    registro.setNombreColumna(obtenerNombreColumna(modelo, columna));
                    registro.setValorAnterior(anterior);
                    registro.setValorNuevo(nuevo);
                    registro.setMotivo("Corrección automática derivada de la revisión de consistencia.");

                    cambiosAplicados.add(registro);
                    modelo.setValueAt(nuevo, indiceFila, columna);
                }
            }
        }

        if (permitirEliminaciones) {
            List<Integer> filasAEliminar = resultado.getFilasAEliminar();
            if (filasAEliminar != null && !filasAEliminar.isEmpty()) {
                // A copy sorted in descending order leaves the result's list untouched. Removing
                // from the bottom up keeps the remaining indices valid: for [2, 5], row 5 is
                // removed before row 2.
                List<Integer> copiaOrdenada = new ArrayList<>(filasAEliminar);
                Collections.sort(copiaOrdenada, Collections.reverseOrder());

                for (int fila : copiaOrdenada) {
                    if (fila >= 0 && fila < modelo.getRowCount()) {
                        modelo.removeRow(fila);
                    }
                }
            }
        }

        // Runs on both paths, even when nothing was removed. It overwrites column 0 with the
        // Integer values 1 to n.
        reenumerar(modelo);
        return cambiosAplicados;
    }

    /**
     * Falls back to the row position plus one when column 0 is null or not an integer.
     */
    private int obtenerOrdenFila(DefaultTableModel modelo, int fila) {
        try {
            Object valor = modelo.getValueAt(fila, 0);
            if (valor != null) {
                return Integer.parseInt(valor.toString().trim());
            }
        } catch (Exception ignored) {
            return fila + 1;
        }
        return fila + 1;
    }

    /**
     * A missing or blank header name becomes "COLUMNA_" followed by the index.
     */
    private String obtenerNombreColumna(DefaultTableModel modelo, int columna) {
        try {
            String nombre = modelo.getColumnName(columna);
            return nombre == null || nombre.trim().isEmpty()
                    ? "COLUMNA_" + columna
                    : nombre.trim();
        } catch (Exception ignored) {
            return "COLUMNA_" + columna;
        }
    }

    private void reenumerar(DefaultTableModel modelo) {
        if (modelo == null) {
            return;
        }

        for (int i = 0; i < modelo.getRowCount(); i++) {
            modelo.setValueAt(i + 1, i, 0);
        }
    }

    private String getTextoCelda(DefaultTableModel modelo, int fila, int col) {
        try {
            Object val = modelo.getValueAt(fila, col);
            return val != null ? val.toString().trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Trace for "-3,7-2.1" with a sign allowed: commas become dots, giving "-3.7-2.1". Only a
     * leading minus survives, giving "-3.72.1". Dots after the first are dropped, giving "-3.721".
     */
    private String limpiarNumerico(String texto, boolean admiteNegativo) {
        if (texto == null) {
            return "";
        }

        texto = texto.replace(",", ".");
        texto = texto.replaceAll("\\s+", "");

        String regex = admiteNegativo ? "[^0-9.-]" : "[^0-9.]";
        String limpio = texto.replaceAll(regex, "");

        if (admiteNegativo) {
            limpio = normalizarSignoNegativo(limpio);
        }

        limpio = normalizarPuntosDecimales(limpio);

        return limpio;
    }

    private String normalizarSignoNegativo(String texto) {
        if (texto == null || texto.isEmpty()) {
            return "";
        }

        // Only a leading hyphen survives; any hyphen inside the text is removed.
        boolean negativo = texto.startsWith("-");
        texto = texto.replace("-", "");

        if (negativo) {
            texto = "-" + texto;
        }

        return texto;
    }

    private String normalizarPuntosDecimales(String texto) {
        if (texto == null || texto.isEmpty()) {
            return "";
        }

        int primerPunto = texto.indexOf(".");

        if (primerPunto == -1) {
            return texto;
        }

        // Keeps everything up to and including the first dot and drops later dots, so "1.2.3"
        // becomes "1.23".
        String antes = texto.substring(0, primerPunto + 1);
        String despues = texto.substring(primerPunto + 1).replace(".", "");

        return antes + despues;
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, "12,5 m" is reported for
     * its comma, not for its space or letter.
     */
    private String detectarMotivoError(String original, String limpio) {
        if (original == null) {
            return "valor nulo";
        }

        if (original.contains(",")) {
            return "contiene ',' en lugar de '.'";
        }

        if (original.matches(".*\\s+.*")) {
            return "contiene espacios";
        }

        if (original.matches(".*[a-zA-Z]+.*")) {
            return "contiene letras";
        }

        if (!original.equals(limpio)) {
            return "contiene símbolos inválidos";
        }

        return "tiene un formato inconsistente";
    }

    /**
     * Input arrives already cleaned to digits, dots and a leading minus. Remnants such as "-" or
     * "." fail parsing and count as invalid.
     */
    private boolean esCoordenadaValida(String valor) {

        try {
            if (valor == null || valor.trim().isEmpty()) {
                return false;
            }

            Double.parseDouble(valor);
            return true;

        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The setters replace null collections with empty ones and clamp counts at zero, so the
     * getters never return null. Lists and maps are stored and returned as the same references.
     */
    public static class ResultadoRevision {

        private boolean hayErrores = false;
        private String detalle = "";
        private List<Integer> filasAEliminar = new ArrayList<>();
        private Map<Integer, Map<Integer, String>> correcciones = new LinkedHashMap<>();

        private int filasEvaluadas;
        private int filasSinObservaciones;
        private int correccionesPropuestas;
        private int eliminacionesPropuestas;

        public boolean isHayErrores() {
            return hayErrores;
        }

        public void setHayErrores(boolean hayErrores) {
            this.hayErrores = hayErrores;
        }

        public String getDetalle() {
            return detalle;
        }

        public void setDetalle(String detalle) {
            this.detalle = detalle == null ? "" : detalle;
        }

        public List<Integer> getFilasAEliminar() {
            return filasAEliminar;
        }

        public void setFilasAEliminar(List<Integer> filasAEliminar) {
            this.filasAEliminar = filasAEliminar == null ? new ArrayList<>() : filasAEliminar;
        }

        public Map<Integer, Map<Integer, String>> getCorrecciones() {
            return correcciones;
        }

        public void setCorrecciones(Map<Integer, Map<Integer, String>> correcciones) {
            this.correcciones = correcciones == null ? new LinkedHashMap<>() : correcciones;
        }

        public int getFilasEvaluadas() {
            return filasEvaluadas;
        }

        public void setFilasEvaluadas(int filasEvaluadas) {
            this.filasEvaluadas = Math.max(0, filasEvaluadas);
        }

        public int getFilasSinObservaciones() {
            return filasSinObservaciones;
        }

        public void setFilasSinObservaciones(int filasSinObservaciones) {
            this.filasSinObservaciones = Math.max(0, filasSinObservaciones);
        }

        public int getCorreccionesPropuestas() {
            return correccionesPropuestas;
        }

        public void setCorreccionesPropuestas(int correccionesPropuestas) {
            this.correccionesPropuestas = Math.max(0, correccionesPropuestas);
        }

        public int getEliminacionesPropuestas() {
            return eliminacionesPropuestas;
        }

        public void setEliminacionesPropuestas(int eliminacionesPropuestas) {
            this.eliminacionesPropuestas = Math.max(0, eliminacionesPropuestas);
        }
    }
}
