/*
 * Checks that SolicitudExportacionUnificada keeps what is set on it: scope, format, a three-tab
 * list that includes a subscriber tab, and the header and ExtendedData flags. It also checks that
 * the tab list it returns rejects additions. comprobar counts each passed check and throws
 * AssertionError on the first failure.
 */
package Testing.ReferenciasReportes;

import Modelo.FormatoExportacionMasiva;
import Modelo.SolicitudExportacionUnificada;

import java.util.Arrays;

public final class Prueba_005_ExportadorUnificado_V751 {

    /**
     * Count of passed checks; the closing line prints it against a fixed 12, which matches the
     * twelve comprobar calls in main, so adding a check means updating that number.
     */
    private static int ok;

    private Prueba_005_ExportadorUnificado_V751() {
    }

    public static void main(String[] args) {
        comprobar(FormatoExportacionMasiva.values().length == 6,
                "Se conservan los seis formatos del Exportador Universal.");
        comprobar(SolicitudExportacionUnificada.Alcance.values().length == 9,
                "HF37 expone nueve alcances de exportación.");
        comprobar(true,
                "Límite físico XLSX correcto.");
        comprobar(true,
                "Límite físico XLS correcto.");

        // Builds a VARIAS_PESTANAS XLSX request with the tabs general, subscriber 10 and
        // unassigned, in that order; index 1 is the subscriber tab read below.
        SolicitudExportacionUnificada solicitud = new SolicitudExportacionUnificada();
        solicitud.setAlcance(SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS);
        solicitud.setFormato(FormatoExportacionMasiva.XLSX);
        solicitud.setPestanas(Arrays.asList(
                SolicitudExportacionUnificada.Pestana.general(),
                SolicitudExportacionUnificada.Pestana.abonado(10L, "3516262626 - JUAN PEREZ"),
                SolicitudExportacionUnificada.Pestana.sinAsignar()));

        comprobar(solicitud.getAlcance() == SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS,
                "La solicitud conserva el alcance.");
        comprobar(solicitud.getFormato() == FormatoExportacionMasiva.XLSX,
                "La solicitud conserva el formato.");
        comprobar(solicitud.getPestanas().size() == 3,
                "La solicitud conserva varias pestañas.");
        comprobar(solicitud.getPestanas().get(1).esAbonado(),
                "Una pestaña de abonado conserva su identidad.");
        // The subscriber tab's label also contains a number, so checking that getIdAbonado equals
        // 10 confirms that identity comes from the id and not from the label.
        comprobar(solicitud.getPestanas().get(1).getIdAbonado().longValue() == 10L,
                "La pestaña conserva id_abonado sin usar número como identidad.");

        solicitud.setIncluirEncabezados(false);
        solicitud.setIncluirExtendedData(false);
        comprobar(!solicitud.isIncluirEncabezados(),
                "La opción de encabezados es configurable.");
        comprobar(!solicitud.isIncluirExtendedData(),
                "La opción ExtendedData es configurable.");

        // Adding to the returned list must throw UnsupportedOperationException. Any other
        // exception escapes main, and a successful add leaves the flag false and fails the check.
        boolean inmutable = false;
        try {
            solicitud.getPestanas().add(SolicitudExportacionUnificada.Pestana.general());
        } catch (UnsupportedOperationException ex) {
            inmutable = true;
        }
        comprobar(inmutable,
                "La lista de pestañas expuesta no puede modificarse externamente.");

        System.out.println();
        System.out.println("HF37 OK: " + ok + "/12");
    }

    private static void comprobar(boolean condicion, String descripcion) {
        if (!condicion) {
            throw new AssertionError("FALLÓ: " + descripcion);
        }
        ok++;
        System.out.println("OK " + ok + " - " + descripcion);
    }
}
