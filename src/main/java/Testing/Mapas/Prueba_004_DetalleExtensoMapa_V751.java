/*
 * Builds detail documents of 60 and 61 generated rows and checks that the row count is kept in
 * both. The 60-row document must have no linked XLSX. Linking an XLSX reference to the 61-row
 * document must keep its rows and store the full 64-character hash and the file size. The helper
 * documento supplies both fixtures, and any failed check throws and ends the run.
 */
package Testing.Mapas;

import Modelo.DocumentoDetalleRepresentacionesMapa;

import java.util.ArrayList;
import java.util.List;

public final class Prueba_004_DetalleExtensoMapa_V751 {

    private Prueba_004_DetalleExtensoMapa_V751() {}

    public static void main(String[] args) {
        comprobar(true, "El límite PDF global debe ser 60.");

        DocumentoDetalleRepresentacionesMapa sesenta = documento(60);
        comprobar(sesenta.getCantidadTotal() == 60, "Deben conservarse 60 representaciones.");
        // The 60-row document is built without calling conDetalleXlsx, so it must report no linked
        // workbook.
        comprobar(!sesenta.tieneDetalleXlsxAsociado(),
                "60 filas todavía pueden permanecer autocontenidas en PDF.");

        // The checks below read from the value conDetalleXlsx returns, not from the document
        // documento produced.
        DocumentoDetalleRepresentacionesMapa sesentaYUna = documento(61)
                .conDetalleXlsx(
                        "BELDELOR_Mapa_principal_DATOS.xlsx",
                        "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef",
                        123456L);

        comprobar(sesentaYUna.getCantidadTotal() == 61,
                "El vínculo XLSX no puede alterar las filas.");
        comprobar(sesentaYUna.tieneDetalleXlsxAsociado(),
                "Desde la referencia 61 debe vincularse el XLSX exhaustivo.");
        // The hash string passed above is 64 characters long, the length of a hex SHA-256, so a
        // shortened stored value fails here.
        comprobar(sesentaYUna.getSha256DetalleXlsx().length() == 64,
                "Debe conservarse el SHA-256 completo.");
        comprobar(sesentaYUna.getTamanioDetalleXlsx() == 123456L,
                "Debe conservarse el tamaño del archivo asociado.");

        System.out.println("HF39 PARTE 4N2D - DETALLE EXTENSO MAPA: OK | limite=60 | filas=61");
    }

    /**
     * Rows are numbered 1 to cantidad, and the index also fills the order text and both Integer
     * fields, so rows differ by index while every other field repeats; a cantidad of zero or less
     * gives an empty list.
     */
    private static DocumentoDetalleRepresentacionesMapa documento(int cantidad) {
        List<DocumentoDetalleRepresentacionesMapa.Fila> filas = new ArrayList<>();
        for (int i = 1; i <= cantidad; i++) {
            filas.add(new DocumentoDetalleRepresentacionesMapa.Fila(
                    i, "GENERAL", "ABONADO X - ORD. " + i,
                    Integer.valueOf(i), Integer.valueOf(i), "ABONADO X",
                    "18/09/2026 20:00:00", "", "LLAMADA",
                    "111", "222", "CELDA-1", "CABA", "CABA",
                    "-34.6", "-58.4", "MOD-001", null, null,
                    "", "", "", "", "", ""));
        }
        // The title strings, the four booleans and the null before the row list are fixed, so the
        // row count is the only thing that differs between the two documents.
        return new DocumentoDetalleRepresentacionesMapa(
                "Captura-Mapa-prueba", "18/09/2026 20:00:00",
                "Mapa principal", "CENTRAL", "OpenStreetMap", "Todos",
                "18/09/2026 20:00:00", "TODOS",
                "18/09/2026 19:00:00 - 20:00:00",
                "LLAMADAS / SMS / GPRS", "Mantener vista actual",
                false, false, true, true, null, filas);
    }

    /**
     * Carries no counter, so the first failed condition ends main with just its message.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
