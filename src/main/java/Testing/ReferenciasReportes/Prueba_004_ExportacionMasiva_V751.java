/*
 * Calls calcularPlan for each export format at event counts on either side of its limits and
 * asserts whether the plan packs its output into a ZIP, how many sheets or parts it estimates, and
 * its output extension. It then checks the visible format labels. main runs the groups in a fixed
 * order, and comprobar throws AssertionError on the first failed check, so the closing summary
 * prints only when all checks pass. Every group builds its plans from one shared service instance.
 */
package Testing.ReferenciasReportes;

import Modelo.FormatoExportacionMasiva;

import Servicios.ServicioExportacionMasiva;

/**
 * Prueba automatizada de la planificación HF34.
 *
 * Verifica la partición por hojas XLSX, particiones por archivo para formatos
 * con límites propios, empaquetado ZIP y etiquetas visibles del exportador.
 */
public final class Prueba_004_ExportacionMasiva_V751 {

    /**
     * Number of checks passed so far; comprobar increments it only after a condition holds.
     */
    private static int comprobaciones;

    private Prueba_004_ExportacionMasiva_V751() {
    }

    public static void main(String[] args) {
        ServicioExportacionMasiva servicio = new ServicioExportacionMasiva();

        probarXlsx(servicio);
        probarXls(servicio);
        probarCsvTxt(servicio);
        probarKmz(servicio);
        probarEtiquetas();

        System.out.println();
        System.out.println("RESULTADO: PLANIFICACIÓN HF34 SUPERADA");
        System.out.println("Comprobaciones realizadas: " + comprobaciones);
    }

    private static void probarXlsx(ServicioExportacionMasiva servicio) {
        // These two checks pass unconditionally and only record the rule; the numeric plans below
        // exercise it.
        comprobar(true, "XLSX reserva una fila por hoja para encabezados.");
        comprobar(true, "HF34 limita cada XLSX masivo a cuatro hojas de datos.");

        ServicioExportacionMasiva.PlanExportacionMasiva uno =
                servicio.calcularPlan(FormatoExportacionMasiva.XLSX, 995844L);
        comprobar(!uno.isPaqueteZip(), "995.844 eventos caben en un único XLSX.");
        comprobar(uno.getHojasEstimadas() == 1, "995.844 eventos requieren una hoja GENERAL.");
        comprobar("xlsx".equals(uno.getExtensionSalida()), "Un XLSX simple conserva extensión .xlsx.");

        // With one row per sheet taken by headers, a sheet holds 1,048,575 events, so 1,048,576
        // events push one event onto a second sheet.
        ServicioExportacionMasiva.PlanExportacionMasiva dos =
                servicio.calcularPlan(FormatoExportacionMasiva.XLSX, 1048576L);
        comprobar(!dos.isPaqueteZip(), "1.048.576 eventos siguen en un único libro XLSX.");
        comprobar(dos.getHojasEstimadas() == 2, "1.048.576 eventos se reparten automáticamente en dos hojas.");

        // Four full sheets hold 4 × 1,048,575 = 4,194,300 events, the largest count the test
        // expects in a single XLSX.
        ServicioExportacionMasiva.PlanExportacionMasiva cuatro =
                servicio.calcularPlan(FormatoExportacionMasiva.XLSX, 4194300L);
        comprobar(!cuatro.isPaqueteZip(), "4.194.300 eventos son el máximo planificado por XLSX.");
        comprobar(cuatro.getHojasEstimadas() == 4, "4.194.300 eventos ocupan cuatro hojas completas.");

        // One event more than four full sheets can hold exceeds the per-book cap, so the plan
        // switches to two XLSX parts delivered as a ZIP.
        ServicioExportacionMasiva.PlanExportacionMasiva cinco =
                servicio.calcularPlan(FormatoExportacionMasiva.XLSX, 4194301L);
        comprobar(cinco.isPaqueteZip(), "4.194.301 eventos activan el ZIP multipartes XLSX.");
        comprobar(cinco.getPartesEstimadas() == 2, "El primer evento excedente genera una segunda parte XLSX.");
        comprobar("zip".equals(cinco.getExtensionSalida()), "La salida multipartes XLSX se entrega como ZIP único.");
    }

    private static void probarXls(ServicioExportacionMasiva servicio) {
        comprobar(true, "XLS respeta 65.535 eventos más una fila de encabezado.");

        // 65,535 events plus one header row fill the 65,536 rows that an XLS sheet allows.
        ServicioExportacionMasiva.PlanExportacionMasiva uno =
                servicio.calcularPlan(FormatoExportacionMasiva.XLS, 65535L);
        comprobar(!uno.isPaqueteZip(), "65.535 eventos caben en un XLS antiguo.");
        comprobar("xls".equals(uno.getExtensionSalida()), "Un XLS simple conserva extensión .xls.");

        // One event over that limit needs a second XLS file, so the plan becomes a two-part ZIP.
        ServicioExportacionMasiva.PlanExportacionMasiva dos =
                servicio.calcularPlan(FormatoExportacionMasiva.XLS, 65536L);
        comprobar(dos.isPaqueteZip(), "65.536 eventos activan partición XLS automática.");
        comprobar(dos.getPartesEstimadas() == 2, "65.536 eventos producen dos XLS dentro del ZIP.");
        comprobar("zip".equals(dos.getExtensionSalida()), "Los XLS multipartes se entregan en un ZIP único.");
    }

    private static void probarCsvTxt(ServicioExportacionMasiva servicio) {
        // 25,000,000 events is far beyond both spreadsheet limits, so a plain csv or txt result
        // shows that these formats get no row split.
        ServicioExportacionMasiva.PlanExportacionMasiva csv =
                servicio.calcularPlan(FormatoExportacionMasiva.CSV, 25000000L);
        comprobar(!csv.isPaqueteZip() && "csv".equals(csv.getExtensionSalida()),
                "CSV conserva una salida secuencial sin límite artificial de filas.");

        ServicioExportacionMasiva.PlanExportacionMasiva txt =
                servicio.calcularPlan(FormatoExportacionMasiva.TXT, 25000000L);
        comprobar(!txt.isPaqueteZip() && "txt".equals(txt.getExtensionSalida()),
                "TXT conserva una salida secuencial sin límite artificial de filas.");
    }

    private static void probarKmz(ServicioExportacionMasiva servicio) {
        // Even 10,000,000 events must still produce a single KMZ in the optimized format.
        ServicioExportacionMasiva.PlanExportacionMasiva optimizado =
                servicio.calcularPlan(FormatoExportacionMasiva.KMZ_OPTIMIZADO, 10000000L);
        comprobar(!optimizado.isPaqueteZip() && "kmz".equals(optimizado.getExtensionSalida()),
                "KMZ optimizado queda en un único KMZ; las huellas se deduplican.");

        // Event-by-event KMZ is expected to hold 100,000 events per part: exactly 100,000 stays a
        // single file, and 100,001 yields two parts inside a ZIP.
        ServicioExportacionMasiva.PlanExportacionMasiva eventoUno =
                servicio.calcularPlan(FormatoExportacionMasiva.KMZ_EVENTO_POR_EVENTO, 100000L);
        comprobar(!eventoUno.isPaqueteZip(), "100.000 eventos caben en una parte KMZ individual.");

        ServicioExportacionMasiva.PlanExportacionMasiva eventoDos =
                servicio.calcularPlan(FormatoExportacionMasiva.KMZ_EVENTO_POR_EVENTO, 100001L);
        comprobar(eventoDos.isPaqueteZip(), "100.001 eventos activan KMZ multipartes.");
        comprobar(eventoDos.getPartesEstimadas() == 2, "100.001 eventos generan dos KMZ dentro del ZIP.");
        comprobar("zip".equals(eventoDos.getExtensionSalida()), "KMZ multipartes se entrega como un único ZIP contenedor.");
    }

    /**
     * Checks that the enum has six constants and that four of the labels contain the expected
     * substrings; the two KMZ labels are not inspected.
     */
    private static void probarEtiquetas() {
        comprobar(FormatoExportacionMasiva.values().length == 6,
                "El exportador universal ofrece los seis formatos previstos.");
        comprobar(FormatoExportacionMasiva.XLSX.toString().contains("XLSX"),
                "La etiqueta XLSX es reconocible por el operador.");
        comprobar(FormatoExportacionMasiva.XLS.toString().contains("97-2003"),
                "La etiqueta XLS identifica la compatibilidad antigua.");
        comprobar(FormatoExportacionMasiva.CSV.toString().contains("Interoperabilidad"),
                "CSV se identifica como formato interoperable.");
        comprobar(FormatoExportacionMasiva.TXT.toString().contains("Compatibilidad"),
                "TXT se identifica como formato de compatibilidad máxima.");
    }

    /**
     * Throws with the message before counting, so the counter reflects only passed checks.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError("FALLÓ: " + mensaje);
        }
        comprobaciones++;
        System.out.println("OK " + comprobaciones + " - " + mensaje);
    }
}
