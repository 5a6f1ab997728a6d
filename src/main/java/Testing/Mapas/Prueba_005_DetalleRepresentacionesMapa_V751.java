/*
 * Builds a three-row detail document with two GENERAL rows and one OTRAS FUENTES row, then checks
 * the total and the count for each category. It then renders the document to a temporary PDF and
 * checks that the file exists and is not empty. The temporary file is deleted in every case, and
 * any failed check throws an AssertionError naming the check.
 */
package Testing.Mapas;

import Modelo.DocumentoDetalleRepresentacionesMapa;

import Servicios.GeneradorDetalleRepresentacionesMapaPDF;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class Prueba_005_DetalleRepresentacionesMapa_V751 {

    private Prueba_005_DetalleRepresentacionesMapa_V751() {
    }

    public static void main(String[] args) throws Exception {
        // GENERAL rows fill both Integer fields, pass null for the two Long fields and leave the
        // six trailing text fields empty.
        DocumentoDetalleRepresentacionesMapa.Fila general1 =
                new DocumentoDetalleRepresentacionesMapa.Fila(
                        1, "GENERAL", "ABONADO A — ORD. 10",
                        Integer.valueOf(101), Integer.valueOf(10),
                        "ABONADO A", "03/11/2023 10:26:26", "03/11/2023 10:26:58",
                        "LLAMADA", "111", "222", "CELDA-A", "CORDOBA", "CORDOBA",
                        "-31.40", "-64.18", "EMPRESA A",
                        null, null, "", "", "", "", "", "");

        DocumentoDetalleRepresentacionesMapa.Fila general2 =
                new DocumentoDetalleRepresentacionesMapa.Fila(
                        2, "GENERAL", "ABONADO B — ORD. 11",
                        Integer.valueOf(102), Integer.valueOf(11),
                        "ABONADO B", "03/11/2023 10:30:00", "",
                        "GPRS", "333", "", "CELDA-B", "CORDOBA", "CORDOBA",
                        "-31.41", "-64.19", "EMPRESA B",
                        null, null, "", "", "", "", "", "");

        // The OTRAS FUENTES row has the opposite shape: null for the first Integer, both Long
        // fields set, and all trailing text fields filled.
        DocumentoDetalleRepresentacionesMapa.Fila otra =
                new DocumentoDetalleRepresentacionesMapa.Fila(
                        3, "OTRAS FUENTES", "OTRAS FUENTES — FUENTE 8 — REGISTRO 14",
                        null, Integer.valueOf(14),
                        "", "08/08/2026 16:49:22", "", "LLAMADA",
                        "", "", "722-07-12140-53766801", "SALTA", "SALTA",
                        "-23.13", "-64.32", "EMPRESA C", Long.valueOf(8L), Long.valueOf(14L),
                        "TRAFICO · CELDA=722-07-12140-53766801", "3870000001", "3870000002",
                        "722000000000001", "359999999999999", "10.0.0.1");

        // This constructor takes a shorter argument list than the one in the other tests: three
        // booleans, and no byte array before the rows.
        DocumentoDetalleRepresentacionesMapa documento =
                new DocumentoDetalleRepresentacionesMapa(
                        "18/09/2026 20:00:00", "Mapa principal",
                        "Integrado", "OpenStreetMap", "Todos los abonados",
                        "03/11/2023 10:26:26", "TODOS",
                        "03/11/2023 08:25:48 — 03/08/2026 23:52:14",
                        "LLAMADAS / SMS / GPRS · Mapa de calor · Antenas",
                        true, false, true,
                        Arrays.asList(general1, general2, otra));

        // The expected counts follow from the rows above: three in all, two tagged GENERAL and one
        // tagged OTRAS FUENTES.
        exigir(documento.getCantidadTotal() == 3, "total");
        exigir(documento.getCantidadGeneral() == 2, "GENERAL");
        exigir(documento.getCantidadOtrasFuentes() == 1, "OTRAS FUENTES");

        // createTempFile already creates an empty file, so isRegularFile alone proves little; the
        // size check is what shows the generator wrote content.
        Path tmp = Files.createTempFile("beldelor_hf39_4n2_", ".pdf");
        try {
            new GeneradorDetalleRepresentacionesMapaPDF().generar(tmp, documento);
            exigir(Files.isRegularFile(tmp), "PDF creado");
            exigir(Files.size(tmp) > 0, "PDF no vacío");
        } finally {
            Files.deleteIfExists(tmp);
        }

        System.out.println("HF39 PARTE 4N2 - DETALLE REPRESENTACIONES: OK | total=3 | general=2 | otras=1");
    }

    private static void exigir(boolean condicion, String nombre) {
        if (!condicion) {
            throw new AssertionError("FALLÓ: " + nombre);
        }
    }
}
