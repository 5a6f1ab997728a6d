/*
 * Runs four independent checks on the universal import pipeline: routing of source types through
 * EnrutamientoTipoFuenteImportacionUniversal, the start barrier of ContextoLoteImportacion that
 * holds work until confirmation, progress reporting of the TXT other-source importer, and that
 * importer's response to cooperative cancellation. main calls them in sequence, and each throws
 * through exigir on a failed expectation, so the final OK line prints only when all four pass.
 * Both importer checks read a synthetic report from crearTemisTemporal and delete it in their
 * finally blocks.
 */
package Testing.Importacion;

import Mibelio.ControlCancelacionImportacionUniversal;
import Mibelio.ImportadorTemisTxtOtrasFuentes;

import Modelo.ContextoLoteImportacion;
import Modelo.EnrutamientoTipoFuenteImportacionUniversal;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.TipoFuenteImportacionUniversal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pruebas HF38 Parte 4B:
 * - enrutamiento sin métodos del enum;
 * - barrera genérica de inicio;
 * - progreso y cancelación cooperativa del lector TEMIS.
 */
public final class Prueba_017_MonitorOtrasFuentes_V751 {

    private Prueba_017_MonitorOtrasFuentes_V751() {
    }

    public static void main(String[] args) throws Exception {
        probarEnrutamientoSinMetodosEnum();
        probarBarreraInicioMonitor();
        probarProgresoTemis();
        probarCancelacionTemis();

        System.out.println("HF38 PARTE 4B - MONITOR OTRAS FUENTES: OK");
    }

    private static void probarEnrutamientoSinMetodosEnum() {
        exigir(EnrutamientoTipoFuenteImportacionUniversal
                        .usaDatasetHistorico(TipoFuenteImportacionUniversal.ABONADO),
                "ABONADO debe usar el dataset histórico.");

        // valueOf looks the constant up by name and throws IllegalArgumentException if the enum
        // has no such constant, which also fails the run.
        TipoFuenteImportacionUniversal celda = TipoFuenteImportacionUniversal.valueOf("TRAFICO_CELDA");
        exigir(EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(celda),
                "TRAFICO_CELDA debe usar OTRAS FUENTES.");
    }

    private static void probarBarreraInicioMonitor() throws Exception {
        ContextoLoteImportacion contexto =
                new ContextoLoteImportacion("AGREGAR", false);

        // The file is never created on disk; only the entry registered for it in the context is
        // used.
        File ficticio = new File("HF38_MONITOR_TEST.txt");
        EntradaMonitorImportacion entrada = contexto.agregarFuente(
                ficticio, "OTRAS FUENTES · TEMIS TXT");

        AtomicInteger paso = new AtomicInteger(0);
        // The worker sets 1 before calling obtenerModoEfectivo and 2 after that call returns, so
        // the value shows whether the call is still blocked.
        Thread hilo = new Thread(() -> {
            paso.set(1);
            contexto.obtenerModoEfectivo();
            paso.set(2);
        }, "HF38-Prueba-Barrera");

        hilo.start();
        // After a 150 ms pause the worker must be at 1. A value of 0 would mean it had not
        // started, and 2 would mean obtenerModoEfectivo returned before confirmation. The pause is
        // a timing assumption, not a synchronisation point.
        Thread.sleep(150);
        exigir(paso.get() == 1,
                "La importación comenzó antes de pulsar INICIAR IMPORTACIÓN.");

        exigir(contexto.confirmarInicioImportacion(),
                "No se pudo confirmar el inicio del lote.");
        // join waits at most 3 seconds, so a barrier that stays closed is reported by the check
        // below instead of blocking this method.
        hilo.join(3000);

        exigir(paso.get() == 2,
                "La barrera no liberó el procesamiento tras INICIAR.");

        entrada.completar(10, "Prueba completada.");
        exigir(entrada.getEstado() == EstadoMonitorImportacion.COMPLETADO,
                "Estado final incorrecto.");
        contexto.finalizar();
    }

    private static void probarProgresoTemis() throws Exception {
        File temporal = crearTemisTemporal(147);
        try {
            ImportadorTemisTxtOtrasFuentes lector =
                    new ImportadorTemisTxtOtrasFuentes();
            AtomicLong registros = new AtomicLong();
            AtomicInteger progresoMaximo = new AtomicInteger();

            // The consumer counts each record it receives, and the progress callback keeps the
            // highest percentage seen. With 147 rows, the reader's count and the consumer's count
            // must both be 147, and progress must reach at least 98.
            ImportadorTemisTxtOtrasFuentes.ResultadoLectura resultado =
                    lector.procesar(
                            temporal,
                            r -> registros.incrementAndGet(),
                            new ControlCancelacionImportacionUniversal(),
                            (porcentaje, cantidad, detalle) ->
                                    progresoMaximo.set(Math.max(progresoMaximo.get(), porcentaje)));

            exigir(resultado.getCantidadRegistros() == 147,
                    "El lector no procesó 147 registros.");
            exigir(registros.get() == 147,
                    "El consumidor no recibió 147 registros.");
            exigir(progresoMaximo.get() >= 98,
                    "El progreso TEMIS no avanzó hasta el final de lectura.");
        } finally {
            Files.deleteIfExists(temporal.toPath());
        }
    }

    private static void probarCancelacionTemis() throws Exception {
        File temporal = crearTemisTemporal(1200);
        try {
            ImportadorTemisTxtOtrasFuentes lector =
                    new ImportadorTemisTxtOtrasFuentes();
            ControlCancelacionImportacionUniversal control =
                    new ControlCancelacionImportacionUniversal();
            AtomicLong vistos = new AtomicLong();
            boolean cancelada = false;

            // The consumer asks for cancellation on its 250th record, and procesar must then end
            // with CancellationException. Any count from 250 to 1199 is accepted, which lets the
            // reader pass some records after the request, but reaching all 1200 rows fails the
            // check.
            try {
                lector.procesar(temporal,
                        r -> {
                            long n = vistos.incrementAndGet();
                            if(n == 250L) {
                                control.solicitarCancelacion("Cancelación de prueba HF38.");
                            }
                        },
                        control,
                        (porcentaje, cantidad, detalle) -> { });
            } catch(CancellationException ex) {
                cancelada = true;
            }

            exigir(cancelada,
                    "El lector TEMIS no respetó la cancelación cooperativa.");
            exigir(vistos.get() >= 250 && vistos.get() < 1200,
                    "La cancelación no detuvo el procesamiento a tiempo.");
        } finally {
            Files.deleteIfExists(temporal.toPath());
        }
    }

    /**
     * Writes a UTF-8 temporary report with four header lines, a blank line, a 19-column
     * pipe-delimited header, and cantidad identical data rows. Each data row holds one value per
     * column and starts and ends with a pipe. The caller must delete the file.
     */
    private static File crearTemisTemporal(int cantidad) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("Sistema TEMIS - Reporte de Trafico\n");
        sb.append("Solicitud N°: 910526\n");
        sb.append("criterio: CELDA\n");
        sb.append("valor: 722-07-12140-53766801\n\n");
        sb.append("|Fecha Evento|Nro A|Direccion Evento|Nro B|Duracion|IMSI|IMEI|Tipo Trafico|Estado SMS|Celda|Direccion|Localidad|Provincia|Latitud|Longitud|Radio Cobertura|Azimut|Apertura Vertical|Apertura Horizontal|\n");
        for(int i = 0; i < cantidad; i++) {
            sb.append("|2026-08-08 16:49:22|3870000001|ENTRANTE|3870000002|15|")
              .append("722070000000009|35000000000001|LLAMADA|No disponible|")
              .append("722-07-12140-53766801|CALANDRIAS S/N|VILLA LOS ALAMOS|SALTA|")
              .append("-24.862456|-65.462798|11.6|220|6.8|64.5|\n");
        }
        File archivo = Files.createTempFile("hf38_monitor_otras_", ".txt").toFile();
        Files.writeString(archivo.toPath(), sb.toString(), StandardCharsets.UTF_8);
        return archivo;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if(!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
