/*
 * Checks how TEMIS search criteria are routed. First, ClasificadorDestinoTemis.clasificar must
 * send subscriber-type criteria to LLAMADAS_SMS_GPRS, cell, device and coordinate criteria to
 * OTRAS_FUENTES, and an unknown one to DESCONOCIDO. Then three minimal TEMIS text reports are
 * written to a temporary directory, one ANI, one CELDA and one unknown, and
 * ImportadorTemisTxtOtrasFuentes must detect all three as TEMIS. Of these, only the ANI report may
 * count as a subscriber report and only the CELDA report as compatible. Every check goes through
 * exigir, which throws AssertionError, and the directory is removed in finally whether the checks
 * pass or not.
 */
package Testing.Importacion;

import Mibelio.ClasificadorDestinoTemis;
import Mibelio.ImportadorTemisTxtOtrasFuentes;

import Modelo.FuenteOtra;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public final class Prueba_004_ClasificacionTemis_V751 {
    private Prueba_004_ClasificacionTemis_V751() { }

    public static void main(String[] args) throws Exception {
        probarClasificador();
        probarDeteccionSobreTxtTemis();
        System.out.println("HF38 PARTE 4A - CLASIFICACION TEMIS: OK");
        System.out.println("ANI_ORIGEN -> LLAMADAS, SMS Y GPRS");
        System.out.println("CELDA/IMEI/IMSI/COORDENADAS -> OTRAS FUENTES");
    }

    private static void probarClasificador() {
        exigirAbonado("ANI_ORIGEN");
        // Both the underscore form "ANI_ORIGEN" and the spaced form "ANI DESTINO" must land on the
        // same destination, as must the bare "ANI" and multi-word labels such as "NUMERO
        // TELEFONICO".
        exigirAbonado("ANI DESTINO");
        exigirAbonado("ANI");
        exigirAbonado("MSISDN");
        exigirAbonado("ABONADO");
        exigirAbonado("LINEA");
        exigirAbonado("NUMERO TELEFONICO");

        exigirOtraFuente("CELDA");
        exigirOtraFuente("ANTENA");
        exigirOtraFuente("COORDENADAS");
        exigirOtraFuente("IMEI");
        exigirOtraFuente("IMSI");

        // An unrecognised criterion must come back as DESCONOCIDO rather than being pushed into
        // either real destination.
        exigir(ClasificadorDestinoTemis.clasificar("CRITERIO_NUEVO") == ClasificadorDestinoTemis.Destino.DESCONOCIDO,
                "Un criterio no reconocido no debe clasificarse silenciosamente.");
    }

    private static void probarDeteccionSobreTxtTemis() throws Exception {
        Path directorio = Files.createTempDirectory("beldelor-hf38-4a-");
        try {
            File ani = crearTemis(directorio.resolve("temis_ani.txt"), "ANI_ORIGEN", "2615550100");
            File celda = crearTemis(directorio.resolve("temis_celda.txt"), "CELDA", "722-07-12140-53766801");
            // The three reports share every line except the criterion and the searched value, so
            // any difference in detection comes from the criterion alone.
            File desconocido = crearTemis(directorio.resolve("temis_desconocido.txt"), "CRITERIO_NUEVO", "ABC123");

            ImportadorTemisTxtOtrasFuentes lector = new ImportadorTemisTxtOtrasFuentes();

            exigir(lector.esFormatoTemis(ani), "ANI_ORIGEN debe reconocerse como formato TEMIS.");
            exigir(lector.esReporteAbonado(ani), "ANI_ORIGEN debe reconocerse como reporte de abonado.");
            // A subscriber report must be rejected by this reader, so the ANI file is not claimed
            // by both destinations.
            exigir(!lector.esCompatible(ani), "ANI_ORIGEN no debe ser compatible con OTRAS FUENTES.");
            FuenteOtra metaAni = lector.leerMetadatos(ani);
            exigir("ANI_ORIGEN".equals(metaAni.getCriterio()), "Criterio ANI_ORIGEN incorrecto.");
            exigir("2615550100".equals(metaAni.getValorConsultado()), "Valor ANI incorrecto.");
            // The header gives the range day-first with hours and minutes, and leerMetadatos is
            // expected to return it year-first with ":00" seconds appended.
            exigir("2026-08-04 00:00:00".equals(metaAni.getFechaDesde()), "Fecha Desde TEMIS no preservada.");
            exigir("2026-09-04 23:59:00".equals(metaAni.getFechaHasta()), "Fecha Hasta TEMIS no preservada.");

            exigir(lector.esFormatoTemis(celda), "CELDA debe reconocerse como formato TEMIS.");
            exigir(!lector.esReporteAbonado(celda), "CELDA no debe reconocerse como reporte de abonado.");
            exigir(lector.esCompatible(celda), "CELDA debe continuar compatible con OTRAS FUENTES.");

            // The unknown criterion is still recognised as TEMIS, yet it is neither a subscriber
            // report nor compatible, so no import path takes it automatically.
            exigir(lector.esFormatoTemis(desconocido), "El formato TEMIS desconocido debe detectarse como TEMIS.");
            exigir(!lector.esReporteAbonado(desconocido), "Criterio desconocido no debe convertirse en abonado.");
            exigir(!lector.esCompatible(desconocido), "Criterio desconocido no debe entrar automáticamente en OTRAS FUENTES.");
        } finally {
            borrarRecursivo(directorio);
        }
    }

    private static File crearTemis(Path destino, String criterio, String valor) throws Exception {
        // Builds the smallest report the reader is tested on: title, request number, criterion,
        // the date range on one line, searched value, a pipe-delimited header with leading and
        // trailing pipes, and one data row.
        String contenido = "Sistema TEMIS - Reporte de Trafico\n"
                + "Nro. de Solicitud: 962188\n"
                + "Criterio de búsqueda: " + criterio + "\n"
                + "Fecha Desde: 04/08/2026 00:00 Fecha Hasta: 04/09/2026 23:59\n"
                + "Datos buscados: " + valor + "\n"
                + "|Fecha Evento|Nro A|Direccion Evento|Nro B|Duracion|IMSI|IMEI|Tipo Trafico|Estado SMS|Celda|Direccion|Localidad|Provincia|Latitud|Longitud|Radio Cobertura|Azimut|Apertura Vertical|Apertura Horizontal|\n"
                + "|2026-08-04 00:02:13|2615550100|OTROS|wap.gprs.unifon.com.ar|2801615|722074196700001|358397459800001|DATOS|No disponible|722-07-1065-199526935|CALLE 1|MENDOZA|MENDOZA|-32.000000|-68.000000|3|120|6|64|\n";
        // UTF-8 is given explicitly because "búsqueda" holds a non-ASCII character that the reader
        // must match.
        Files.writeString(destino, contenido, StandardCharsets.UTF_8);
        return destino.toFile();
    }

    private static void exigirAbonado(String criterio) {
        exigir(ClasificadorDestinoTemis.clasificar(criterio) == ClasificadorDestinoTemis.Destino.LLAMADAS_SMS_GPRS,
                criterio + " debería ir a LLAMADAS, SMS Y GPRS.");
    }

    private static void exigirOtraFuente(String criterio) {
        exigir(ClasificadorDestinoTemis.clasificar(criterio) == ClasificadorDestinoTemis.Destino.OTRAS_FUENTES,
                criterio + " debería ir a OTRAS FUENTES.");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }

    /**
     * Deletes a tree deepest-first, since reverse ordering of the walked paths puts children
     * before their parent directories. A null or missing path returns at once, and errors are
     * swallowed so that cleanup in finally cannot replace the test's own failure.
     */
    private static void borrarRecursivo(Path ruta) {
        if (ruta == null || !Files.exists(ruta)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(ruta)) {
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (Exception ignorar) {
                }
            });
        } catch (Exception ignorar) {
        }
    }
}
