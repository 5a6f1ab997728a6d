/*
 * Checks that each folder importer skips files whose path key is in a rejection set, before any
 * parsing, and still imports the rest of the folder. Every file is written under a fresh temporary
 * directory, and the rejection set is built with `claveRuta`, the same key function the importers
 * compare against. The audio, SMS, CD and generic importers are each run once with a chosen set.
 * The results are then inspected for event counts, rejected, imported and omitted counters, and
 * per-file status details. The directory tree is deleted in `finally` whether the checks pass or
 * not.
 */
package Testing.Importacion;

import Mibelio.DetalleProcesamientoArchivo;
import Mibelio.ImportadorCarpetaAudio;
import Mibelio.ImportadorCarpetaCD;
import Mibelio.ImportadorCarpetaGenerica;
import Mibelio.ImportadorCarpetaSMS;
import Mibelio.InfoAbonadoCD;
import Mibelio.ResultadoImportacionCarpeta;

import Servicios.ServicioDuplicidadImportacionForense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** HF15DK: descarte individual previo al parser sin alterar el resto del lote. */
public final class Prueba_027_DuplicidadIndividualCarpetas15DK {
    /**
     * Counts only the checks that passed, because `verificar` increments it after the condition
     * holds.
     */
    private static int comprobaciones;

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("beldelor-hf15dk-");
        try {
            Path audio = Files.createDirectories(dir.resolve("Audio"));
            Path a = audio.resolve("A.txt");
            Path b = audio.resolve("B.txt");
            // A and B have identical content, so rejection here comes from the path set and not
            // from file content, and B producing no event shows it was skipped and not parsed.
            Files.writeString(a, txt(), StandardCharsets.UTF_8);
            Files.writeString(b, txt(), StandardCharsets.UTF_8);
            // `Set.of` throws on duplicate elements, so the two-key set below also fails if
            // `claveRuta` maps A and B to the same key.
            Set<String> rechazarB = Set.of(ServicioDuplicidadImportacionForense.claveRuta(b.toFile()));
            ResultadoImportacionCarpeta parcial = new ImportadorCarpetaAudio()
                    .importar(audio.toFile(), "", "", 1, rechazarB);
            verificar(parcial.isExitoso(), "El archivo A debe incorporarse");
            // One valid record from A gives exactly 1 event, and B would add a second if it had
            // been parsed.
            verificar(parcial.getCantidadEventos() == 1, "B no puede generar eventos");
            verificar(parcial.getArchivosRechazados() == 1, "Un rechazo individual");
            verificar(parcial.getArchivosImportados() == 1, "Un archivo importado");
            verificar(estado(parcial, "B.txt", "RECHAZADO"), "B documentado como rechazado");
            verificar(estado(parcial, "A.txt", "PROCESADO"), "A documentado como procesado");

            Set<String> ambos = Set.of(
                    ServicioDuplicidadImportacionForense.claveRuta(a.toFile()),
                    ServicioDuplicidadImportacionForense.claveRuta(b.toFile()));
            ResultadoImportacionCarpeta nada = new ImportadorCarpetaAudio()
                    .importar(audio.toFile(), "", "", 1, ambos);
            verificar(nada.getCantidadEventos() == 0, "Carpeta duplicada sin eventos");
            verificar(nada.getArchivosRechazados() == 2, "Ambos archivos rechazados");
            // Both files fall under the rejected counter, and the omitted counter stays 0 because
            // a duplicate rejection is counted apart from other skips.
            verificar(nada.getArchivosOmitidos() == 0, "Rechazos distintos de omisiones");
            verificar(!nada.tieneErrores(), "Duplicados no son errores del parser");

            Path sms = Files.createDirectories(dir.resolve("SMS"));
            Path s = sms.resolve("SMS_01.txt");
            // The content follows no record layout, so the zero-event check below cannot tell a
            // skip from a failed parse, and only the rejected counter of 1 shows the file was
            // skipped.
            Files.writeString(s, "DATO DE PRUEBA SIN PARSEO", StandardCharsets.UTF_8);
            ResultadoImportacionCarpeta smsRechazado = new ImportadorCarpetaSMS()
                    .importar(sms.toFile(), "", "", 1, Set.of(
                    ServicioDuplicidadImportacionForense.claveRuta(s.toFile())));
            verificar(smsRechazado.getArchivosRechazados() == 1, "SMS rechazado sin intentar parsearlo");
            verificar(smsRechazado.getCantidadEventos() == 0, "SMS rechazado no genera eventos");

            Path cd = Files.createDirectories(dir.resolve("CD"));
            // The CD layout nests the audio folder under a subscriber folder named by its number,
            // which is passed in `InfoAbonadoCD` together with that folder.
            Path sub = Files.createDirectories(cd.resolve("1111111"));
            Path cdAudio = Files.createDirectories(sub.resolve("Audio"));
            Path cdA = cdAudio.resolve("A.txt");
            Path cdB = cdAudio.resolve("B.txt");
            Files.writeString(cdA, txt(), StandardCharsets.UTF_8);
            Files.writeString(cdB, txt(), StandardCharsets.UTF_8);
            ResultadoImportacionCarpeta cdResultado = new ImportadorCarpetaCD()
                    .importar(cd.toFile(), "", List.of(new InfoAbonadoCD("1111111", sub.toFile())),
                    1, Set.of(ServicioDuplicidadImportacionForense.claveRuta(cdB.toFile())));
            verificar(cdResultado.getCantidadEventos() == 1, "CD conserva archivo no duplicado");
            verificar(cdResultado.getArchivosRechazados() == 1, "CD propaga rechazo de Audio");
            // The expected path is relative to the CD root, includes the subscriber and Audio
            // folders and uses forward slashes, so the rejection detail keeps the full nested
            // location.
            verificar(estado(cdResultado, "1111111/Audio/B.txt", "RECHAZADO"),
                    "CD conserva ruta relativa del rechazo");

            Path generica = Files.createDirectories(dir.resolve("Generica"));
            Path g = generica.resolve("G.txt");
            Files.writeString(g, "NO PROCESAR", StandardCharsets.UTF_8);
            ResultadoImportacionCarpeta gen = new ImportadorCarpetaGenerica()
                    .importar(generica.toFile(), "", "", 1, Set.of(
                    ServicioDuplicidadImportacionForense.claveRuta(g.toFile())));
            verificar(gen.getArchivosRechazados() == 1, "Generica respeta rechazo antes del detector");
            verificar(gen.getCantidadEventos() == 0, "Generica no parsea archivo rechazado");
            // `b` already lies under an absolute temp path, so this compares its key with the key
            // of its absolute normalized form, and the two must be equal.
            verificar(ServicioDuplicidadImportacionForense.claveRuta(b.toFile())
                            .equals(ServicioDuplicidadImportacionForense.claveRuta(
                                    b.toAbsolutePath().normalize().toFile())),
                    "Identidad de ruta normalizada estable");

            System.out.println("HF15DK: OK " + comprobaciones
                    + " verificaciones de descarte individual; sin escrituras SQLite.");
        } finally {
            // `Files.walk` holds open directory handles, hence the try-with-resources, and reverse
            // ordering puts deeper paths before their parents so every directory is empty when it
            // is deleted.
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(ruta -> {
                    // The lambda cannot throw the checked `IOException`, so a failed delete is
                    // rethrown unchecked and stops the cleanup.
                    try { Files.deleteIfExists(ruta); } catch (Exception ex) { throw new IllegalStateException(ex); }
                });
            }
        }
    }

    /**
     * True if any detail has both this relative path and this status, so a file that shows up
     * under a different status does not match.
     */
    private static boolean estado(ResultadoImportacionCarpeta r, String ruta, String estado) {
        for (DetalleProcesamientoArchivo d : r.getDetallesArchivos()) {
            if (ruta.equals(d.getRutaRelativa()) && estado.equals(d.getEstado())) return true;
        }
        return false;
    }

    private static void verificar(boolean valor, String razon) {
        if (!valor) throw new IllegalStateException("HF15DK: " + razon);
        comprobaciones++;
    }

    /**
     * One complete record with origin, destination, start and end times, location and coverage,
     * which the audio importers are expected to turn into a single event.
     */
    private static String txt() {
        return "Direccion: prueba\nOrigen: 5491100000000\nDestino: 5491111111111\n"
                + "Inicio: 2023-11-03 13:00:00\nFin: 2023-11-03 13:00:15\nCalle: Siempreviva\n"
                + "Nro: 123\nLocalidad: Test\nProvincia: Test\nLatitud: -34.000\nLongitud: -58.000\n"
                + "Azimut: 20\nRadio de Cobertura: 1\n";
    }
}
