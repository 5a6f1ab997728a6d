/*
 * Checks the import-batch monitor's state rules on one entry for a temporary file. Omitting it
 * yields OMITIDO with no records, a timestamp, and an omission count of one with no completions.
 * Cancelling the same entry then yields CANCELADO and drops the omission count to zero, so
 * counters follow each entry's current state. It also checks two EstadoFuenteForense names and
 * that registrar returns null for a context built with false.
 */
package Testing.Forense;

import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoFuenteForense;
import Modelo.EstadoMonitorImportacion;

import Servicios.ServicioInventarioLoteImportacionForense;

import java.nio.file.Files;
import java.nio.file.Path;

public final class Prueba_023_InventarioLoteImportacion_V751 {
    /**
     * Incremented only after a check passes, so the final line prints passed over passed.
     */
    private static int total;

    public static void main(String[] args) throws Exception {
        Path archivo = Files.createTempFile("beldelor-15de-", ".txt");
        try {
            ContextoLoteImportacion c = new ContextoLoteImportacion("AGREGAR", true);
            EntradaMonitorImportacion primero = c.agregarFuente(archivo.toFile(), "FUENTE");
            primero.omitir("Rechazado por decisión del operador.");
            check(primero.getEstado() == EstadoMonitorImportacion.OMITIDO, "NO queda como OMITIDO, nunca COMPLETADO");
            check(primero.getRegistros() == 0, "omisión no crea registros");
            check(primero.getFechaHoraUltimoEstado() != null
                    && !primero.getFechaHoraUltimoEstado().isEmpty(),
                    "la decisión tiene fecha y hora");
            check(c.getCantidadOmitidas() == 1, "monitor contabiliza omisión");
            check(c.getCantidadCompletadas() == 0, "omisión no se cuenta como éxito");
            // The snapshot's first entry is the one added above; its timestamp must equal the live
            // entry's.
            check(c.obtenerEntradas().get(0).getFechaHoraUltimoEstado()
                    .equals(primero.getFechaHoraUltimoEstado()),
                    "la instantánea preserva la fecha de decisión");
            primero.cancelar("No procesado por cancelación");
            check(primero.getEstado() == EstadoMonitorImportacion.CANCELADO,
                    "cancelación distinta de omisión");
            check(c.getCantidadCanceladas() == 1, "cancelaciones separadas");
            // Zero here shows the earlier omission stops being counted once the entry is
            // cancelled.
            check(c.getCantidadOmitidas() == 0, "cancelar no inventa omisiones");
            check(EstadoFuenteForense.valueOf("OMITIDO") == EstadoFuenteForense.OMITIDO,
                    "estado documental OMITIDO disponible");
            check(EstadoFuenteForense.valueOf("CANCELADO") == EstadoFuenteForense.CANCELADO,
                    "estado documental CANCELADO disponible");
            check(new ServicioInventarioLoteImportacionForense()
                    .registrar(new ContextoLoteImportacion("AGREGAR", false)) == null,
                    "fuera de sesión forense no se crea una operación forense");
            System.out.println("15DE - CONTRATO INVENTARIO Y ESTADOS: OK " + total + "/" + total);
        } finally {
            // The temporary file is removed even when a check fails.
            Files.deleteIfExists(archivo);
        }
    }

    private static void check(boolean condicion, String descripcion) {
        if (!condicion) throw new AssertionError("15DE: " + descripcion);
        total++;
    }
}
