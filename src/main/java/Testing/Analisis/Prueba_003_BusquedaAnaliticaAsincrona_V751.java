/*
 * Checks the multi-term table filter service on a four-row Swing table. preparar builds a
 * Preparacion from the table and the term text, aplicar installs it on the table's sorter, and
 * limpiar undoes it. The checks cover "all terms" and "any term" modes and the keeping of an
 * existing sorter and filter. Two further checks do not run code: they read project source files
 * and look for text fragments. Every failure throws AssertionError.
 */
package Testing.Analisis;

import Servicios.ServicioFiltroMultipleAnalitico;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public final class Prueba_003_BusquedaAnaliticaAsincrona_V751 {
    private Prueba_003_BusquedaAnaliticaAsincrona_V751() {}

    public static void main(String[] args) throws Exception {
        probarTodasYCualquiera();
        probarPreservacionSorterYFiltro();
        probarLimpiezaRestauradora();
        probarIntegracionPantalla();
        probarSinCambiosVisualesForm();
        System.out.println("BELDELOR 7.5.1 PARTE 15L - BUSQUEDA ANALITICA ASINCRONA: OK 5/5");
    }

    private static JTable tabla() {
        DefaultTableModel m = new DefaultTableModel(new Object[][]{
            {"A", "IMEI 111", "JUJUY"},
            {"B", "IMSI 222", "SALTA"},
            {"C", "IMEI 111", "SALTA"},
            {"D", "IP 203.0.113.25", "JUJUY"}
        }, new Object[]{"Entidad", "Tecnica", "Provincia"});
        return new JTable(m);
    }

    private static void probarTodasYCualquiera() {
        ServicioFiltroMultipleAnalitico s = new ServicioFiltroMultipleAnalitico();
        JTable t = tabla();
        // Terms are separated by ";" and true selects "all terms". Only row C holds both "IMEI
        // 111" and "SALTA", so one match is expected.
        ServicioFiltroMultipleAnalitico.Preparacion todas = s.preparar(t, "IMEI 111; SALTA", true);
        verificar(todas.getCoincidencias() == 1, "TODAS debe exigir los dos términos en la misma fila.");
        s.aplicar(t, todas);
        verificar(t.getRowCount() == 1, "TODAS debe dejar una fila visible.");
        // limpiar runs before the same table is filtered again, so the second filter does not
        // stack on the first.
        s.limpiar(t);

        // false selects "any term". "IMEI 111" matches rows A and C and "IP 203" matches row D,
        // giving 3.
        ServicioFiltroMultipleAnalitico.Preparacion cualquiera = s.preparar(t, "IMEI 111; IP 203", false);
        s.aplicar(t, cualquiera);
        verificar(t.getRowCount() == 3, "CUALQUIERA debe aceptar cualquiera de los términos.");
    }

    private static void probarPreservacionSorterYFiltro() {
        ServicioFiltroMultipleAnalitico s = new ServicioFiltroMultipleAnalitico();
        JTable t = tabla();
        // Sets a descending sort on column 0 and a case-insensitive SALTA filter on column 2
        // beforehand. This leaves rows B and C visible before the service runs.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(
                (DefaultTableModel) t.getModel());
        sorter.setSortKeys(Arrays.asList(
                new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        RowFilter<DefaultTableModel, Integer> previo =
                RowFilter.regexFilter("(?i)SALTA", 2);
        sorter.setRowFilter(previo);
        t.setRowSorter(sorter);

        ServicioFiltroMultipleAnalitico.Preparacion p = s.preparar(t, "IMEI", true);
        s.aplicar(t, p);
        verificar(t.getRowSorter() == sorter, "Debe reutilizar el sorter existente.");
        verificar(sorter.getSortKeys().size() == 1
                && sorter.getSortKeys().get(0).getSortOrder() == SortOrder.DESCENDING,
                "Debe preservar las claves de orden.");
        // Adding "IMEI" to the existing SALTA filter leaves only row C. This shows the service
        // combines with the existing filter rather than replacing it.
        verificar(t.getRowCount() == 1, "Debe combinar el filtro previo con el filtro múltiple.");
    }

    private static void probarLimpiezaRestauradora() {
        ServicioFiltroMultipleAnalitico s = new ServicioFiltroMultipleAnalitico();
        JTable t = tabla();
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(
                (DefaultTableModel) t.getModel());
        RowFilter<DefaultTableModel, Integer> previo =
                RowFilter.regexFilter("(?i)JUJUY", 2);
        sorter.setRowFilter(previo);
        t.setRowSorter(sorter);
        s.aplicar(t, s.preparar(t, "IP", true));
        s.limpiar(t);
        verificar(t.getRowSorter() == sorter, "LIMPIAR debe restaurar el sorter original.");
        // The check uses ==, so limpiar must restore the same filter instance, not an equal copy.
        verificar(sorter.getRowFilter() == previo, "LIMPIAR debe restaurar el filtro previo exacto.");
        verificar(t.getRowCount() == 2, "El filtro previo debe seguir activo después de limpiar.");
    }

    private static void probarIntegracionPantalla() throws Exception {
        // Only checks the main screen's source text for a 450 ms Swing Timer, a SwingWorker that
        // produces a Preparacion, and a call to aplicar. The screen itself is never run.
        Path raiz = localizarRaiz();
        String p = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        verificar(p.contains("configurarBusquedaVistaAnalisisIncremental()")
                && p.contains("new javax.swing.Timer(450")
                && p.contains("new javax.swing.SwingWorker<Servicios.ServicioFiltroMultipleAnalitico.Preparacion, Void>()")
                && p.contains("servicioFiltroMultipleAnalitico.aplicar(tabla, p)"),
                "La búsqueda común debe ser incremental, asincrónica y usar el sidecar nuevo.");
    }

    private static void probarSinCambiosVisualesForm() throws Exception {
        Path raiz = localizarRaiz();
        // Requires a comment phrase and the PROP_FILTRO_PREVIO name in the service source, and
        // rejects a subclass declaration of ServicioBusquedaTabla.
        String servicio = leer(raiz.resolve("Servicios/ServicioFiltroMultipleAnalitico.java"));
        verificar(servicio.contains("conserva el sorter, comparadores")
                && servicio.contains("PROP_FILTRO_PREVIO")
                && !servicio.contains("ServicioBusquedaTabla extends"),
                "La solución debe ser sidecar y preservar el estado visual existente.");
    }

    /**
     * Checks the working directory and up to seven parents (i from 0 to 7) for the marker file.
     * The loop stops early at the filesystem root, where getParent returns null.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.java"))) return actual;
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    /**
     * Decodes the whole file as UTF-8. Read errors propagate to main through throws Exception.
     */
    private static String leer(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean ok, String mensaje) {
        if (!ok) throw new AssertionError(mensaje);
    }
}
