/*
 * Builds an 81-row detail document, 80 generated GENERAL rows plus one OTRAS FUENTES row, using
 * the full constructor with capture id, view option, four booleans and a byte array. It checks the
 * totals for rows, events, subscribers, cells and other sources, then renders a temporary PDF and
 * checks it is non-empty before deleting it.
 */
package Testing.Mapas;

import Modelo.DocumentoDetalleRepresentacionesMapa;

import Servicios.GeneradorDetalleRepresentacionesMapaPDF;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Prueba_006_DetalleRepresentacionesMapa_V751 {

    private Prueba_006_DetalleRepresentacionesMapa_V751() {}

    public static void main(String[] args) throws Exception {
        List<DocumentoDetalleRepresentacionesMapa.Fila> filas = new ArrayList<>();
        // Rows 1 to 40 use the first subscriber number and 41 to 80 the second, giving two
        // distinct subscribers; event type cycles with i % 3, and the cell suffix i % 7 gives
        // seven names, CELDA-0 to CELDA-6.
        for (int i = 1; i <= 80; i++) {
            filas.add(new DocumentoDetalleRepresentacionesMapa.Fila(
                    i, "GENERAL", "2610000001 - ORD. " + i,
                    Integer.valueOf(1000 + i), Integer.valueOf(i),
                    i <= 40 ? "2610000001" : "2610000002",
                    "03/11/2023 08:25:48", "",
                    i % 3 == 0 ? "LLAMADA" : i % 3 == 1 ? "GPRS" : "SMS",
                    "111", "222", "CELDA-" + (i % 7), "CORDOBA", "CORDOBA",
                    "-31.40", "-64.18", "EMPRESA", null, null,
                    "", "", "", "", "", ""));
        }
        // This extra row adds an eighth distinct cell id, which is where the expected cell count
        // of 8 comes from; its subscriber field is empty while the expected subscriber count stays
        // at 2.
        filas.add(new DocumentoDetalleRepresentacionesMapa.Fila(
                81, "OTRAS FUENTES", "FUENTE 8 / REG. 14",
                null, Integer.valueOf(14),
                "", "08/08/2026 16:49:22", "", "LLAMADA", "", "",
                "722-07-12140-53766801", "SALTA", "SALTA",
                "-23.13", "-64.32", "EMPRESA", Long.valueOf(8L), Long.valueOf(14L),
                "FUENTE 8", "3870000001", "3870000002",
                "722000000000001", "359999999999999", "10.0.0.1"));

        DocumentoDetalleRepresentacionesMapa documento = new DocumentoDetalleRepresentacionesMapa(
                "Captura-Mapa-12345678-1234-1234",
                "18/09/2026 20:45:00", "Mapa principal",
                "Integrado", "OpenStreetMap", "Todos los abonados",
                "03/11/2023 08:25:48", "TODOS",
                "03/11/2023 08:25:48 -> 03/08/2026 23:52:14",
                "LLAMADAS / SMS / GPRS - Mapa de calor - Antenas",
                "Mantener vista actual",
                false, true, false, true, new byte[]{1, 2, 3}, filas);

        // Rows and events are both expected to be 81, the 80 generated rows plus the extra one.
        exigir(documento.getCantidadTotal() == 81, "representaciones");
        exigir(documento.getCantidadEventos() == 81, "eventos");
        exigir(documento.getCantidadAbonados() == 2, "abonados");
        exigir(documento.getCantidadCeldas() == 8, "celdas");
        exigir(documento.getCantidadOtrasFuentes() == 1, "otras fuentes");

        // The file exists from creation, so the size check below is what confirms the generator
        // wrote a PDF.
        Path tmp = Files.createTempFile("beldelor_hf39_4n2a_", ".pdf");
        try {
            new GeneradorDetalleRepresentacionesMapaPDF().generar(tmp, documento);
            exigir(Files.isRegularFile(tmp), "PDF creado");
            exigir(Files.size(tmp) > 0, "PDF no vacio");
        } finally {
            Files.deleteIfExists(tmp);
        }
        System.out.println("HF39 PARTE 4N2A - PDF MAPA MODELO: OK | representaciones=81 | eventos=81 | abonados=2 | celdas=8");
    }

    /**
     * Stops main at the first failed condition with the check's name.
     */
    private static void exigir(boolean condicion, String nombre) {
        if (!condicion) throw new AssertionError("FALLO: " + nombre);
    }
}
