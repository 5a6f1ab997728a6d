/*
 * Runs one volume check of the export pipeline: it inserts thousands of synthetic cell events
 * through the DAO, builds an XLSX book from them, reimports it, and exports a prefix of the same
 * events to KMZ. Each result passes through comprobar, which counts checks and throws on the first
 * failure. While ejecutar runs, main points user.home at a temporary directory, then restores the
 * property and deletes that directory. Steps must follow the order in ejecutar, because later
 * stages reuse the prepared book data and the output folder created for the XLSX.
 */
package Testing.ReferenciasReportes;

import BaseDatos.InicializadorBaseDatos;

import DAO.EventoCeldaDAO;

import Renvatix.ConfiguracionExportacionKMZ;
import Renvatix.ExportadorKMZ;
import Renvatix.ExportadorXLSX;
import Renvatix.ResultadoExportacionKMZ;
import Renvatix.ResultadoExportacionXLSX;

import Mibelio.ImportadorXLSX;
import Mibelio.ResultadoImportacionLibroBeldelorXLSX;

import Modelo.ContextoEventoKMZ;
import Modelo.DatosLibroBeldelorXLSX;
import Modelo.EventoCelda;

import Servicios.ServicioExportacionKMZAbonados;
import Servicios.ServicioLibroBeldelorXLSX;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Ensayo de exportaciones a gran escala: 15.000 eventos para XLSX y 5.000 para KMZ.
 */
public final class Prueba_001_ExportacionesVolumen_V751 {
    /**
     * Math.max lets the system property only raise the count above 15,000, never lower it. A
     * missing or unparseable property falls back to 15,000.
     */
    private static final int EVENTOS_XLSX =
        Math.max(15_000, Integer.getInteger("beldelor.prueba2k.xlsx", 15_000).intValue());
    /**
     * The KMZ count has a floor of 5,000 in the same way. ejecutar still caps it at the number of
     * prepared events.
     */
    private static final int EVENTOS_KMZ =
        Math.max(5_000, Integer.getInteger("beldelor.prueba2k.kmz", 5_000).intValue());
    /**
     * Shared by every check. It is incremented before the condition is tested, so a failure
     * message carries the number of the failing check itself.
     */
    private static int comprobaciones;

    private Prueba_001_ExportacionesVolumen_V751() {
    }

    /**
     * Any code that resolves paths from user.home during the run lands inside the temporary
     * directory, which the finally block removes. The headless flag lets AWT-dependent code run
     * without a display and is not restored afterwards.
     */
    public static void main(String[] args) throws Exception {
        String homeOriginal = System.getProperty("user.home");
        Path temporal = Files.createTempDirectory("beldelor_prueba_2k_exportaciones_");
        try {
            System.setProperty("java.awt.headless", "true");
            System.setProperty("user.home", temporal.toString());

            ejecutar(temporal);

            System.out.println();
            System.out.println("RESULTADO: LAS EXPORTACIONES DE VOLUMEN DE BELDELOR 7.0 FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            // Restoring happens before deletion and also runs when a check throws AssertionError,
            // since finally covers Errors as well as Exceptions.
            restaurarPropiedad("user.home", homeOriginal);
            eliminarRecursivo(temporal);
        }
    }

    private static void ejecutar(Path temporal) throws Exception {
        // The database is initialized before the DAO is created, and after user.home has been
        // redirected, so the DAO runs against the state set up here.
        InicializadorBaseDatos.inicializar();

        EventoCeldaDAO dao = new EventoCeldaDAO();
        List<EventoCelda> lote = crearEventos(EVENTOS_XLSX);
        long inicioInsercion = System.nanoTime();
        dao.insertarTodos(lote);
        long insercionMs = millisDesde(inicioInsercion);
        // Drops this method's reference to the batch so its memory can be reclaimed during the
        // later heavy steps. The data used from here on comes back through prepararExportacion.
        lote = null;
        comprobar(dao.contar() == EVENTOS_XLSX, "La base contiene los 15.000 eventos de exportación.");
        System.out.printf(Locale.ROOT, "[TIEMPO] Inserción previa: %.3f s%n", insercionMs / 1000.0);

        ServicioLibroBeldelorXLSX servicioLibro = new ServicioLibroBeldelorXLSX();
        long inicioPreparacion = System.nanoTime();
        // Passing false is what makes isIncluirPestanas false, as the !datos.isIncluirPestanas()
        // check below confirms.
        DatosLibroBeldelorXLSX datos = servicioLibro.prepararExportacion(false);
        long preparacionMs = millisDesde(inicioPreparacion);
        comprobar(datos.getEventosGeneral().size() == EVENTOS_XLSX,
            "El libro prepara todos los eventos de General.");
        comprobar(!datos.isIncluirPestanas(),
            "El ensayo XLSX evita duplicar filas en pestañas auxiliares.");

        Path salidaXlsx = temporal.resolve("salida/BELDELOR_2K_15000.xlsx");
        Files.createDirectories(salidaXlsx.getParent());
        ExportadorXLSX exportadorXLSX = new ExportadorXLSX();
        long inicioXlsx = System.nanoTime();
        ResultadoExportacionXLSX resultadoXlsx = exportadorXLSX.exportarLibroBeldelor7(
            datos,
            salidaXlsx.toFile(),
            encabezados());
        long xlsxMs = millisDesde(inicioXlsx);

        comprobar(resultadoXlsx.isExitoso(), "El libro XLSX de 15.000 eventos se genera correctamente.");
        comprobar(resultadoXlsx.getRegistrosExportados() == EVENTOS_XLSX,
            "El XLSX informa los 15.000 registros exportados.");
        comprobar(resultadoXlsx.getRegistrosOmitidos() == 0,
            "El XLSX no omite comunicaciones válidas.");
        comprobar(resultadoXlsx.getArchivoGenerado() != null && resultadoXlsx.getArchivoGenerado().isFile(),
            "El archivo XLSX físico existe.");
        comprobar(resultadoXlsx.getArchivoGenerado().length() > 100_000L,
            "El XLSX posee un tamaño coherente con el volumen.");
        // Three minutes is 180,000 ms, compared against the truncated millisecond value from
        // millisDesde.
        comprobar(xlsxMs <= TimeUnit.MINUTES.toMillis(3),
            "La exportación XLSX termina dentro del margen de tres minutos.");

        long inicioImportacion = System.nanoTime();
        ResultadoImportacionLibroBeldelorXLSX reimportado = new ImportadorXLSX()
            .importarLibroBeldelor7(resultadoXlsx.getArchivoGenerado(), 1);
        long importacionMs = millisDesde(inicioImportacion);
        comprobar(reimportado.isExitoso(), "El libro de volumen puede reimportarse.");
        comprobar(reimportado.getEventos().size() == EVENTOS_XLSX,
            "La reimportación recupera las 15.000 comunicaciones.");
        // crearEventos numbers Ord from 1 to the count, so the first and last reimported rows must
        // carry 1 and EVENTOS_XLSX if order and range survived the round trip.
        comprobar(reimportado.getEventos().get(0).getOrden() == 1
                && reimportado.getEventos().get(EVENTOS_XLSX - 1).getOrden() == EVENTOS_XLSX,
            "La reimportación conserva el rango completo de Ord.");
        comprobar(importacionMs <= TimeUnit.MINUTES.toMillis(3),
            "La reimportación termina dentro del margen de tres minutos.");

        // The subList view is copied into its own list so later work does not depend on the book's
        // backing list. Math.min keeps the bound valid if fewer events were prepared than
        // EVENTOS_KMZ.
        List<EventoCelda> eventosKmz = new ArrayList<EventoCelda>(
            datos.getEventosGeneral().subList(0, Math.min(EVENTOS_KMZ, datos.getEventosGeneral().size())));
        ConfiguracionExportacionKMZ config = ConfiguracionExportacionKMZ.crearPorDefecto("BELDELOR 2K - 5000 EVENTOS");
        // These settings keep the per-event output small: low detail, no grouping, no extended
        // data or legend, and labels showing only Ord. That way 5,000 polygons stay within the
        // size and time limits checked below.
        config.setNivelDetalle("BAJO");
        config.desactivarAgrupacion();
        config.setIncluirExtendedData(false);
        config.setIncluirLeyendaAbonados(false);
        config.setEtiquetaMostrarOrden(true);
        config.setEtiquetaMostrarAbonado(false);
        config.setEtiquetaMostrarCelda(false);
        config.setEtiquetaMostrarFechaHora(false);

        ServicioExportacionKMZAbonados servicioKmz = new ServicioExportacionKMZAbonados();
        List<ContextoEventoKMZ> contextos = servicioKmz.contextualizar(eventosKmz, config);
        comprobar(contextos.size() == eventosKmz.size(),
            "La contextualización KMZ conserva una representación por evento.");
        // No createDirectories is needed here, because the "salida" folder was already created for
        // the XLSX output.
        Path salidaKmz = temporal.resolve("salida/BELDELOR_2K_5000.kmz");
        long inicioKmz = System.nanoTime();
        ResultadoExportacionKMZ resultadoKmz = new ExportadorKMZ().exportarContextual(
            contextos,
            salidaKmz.toFile(),
            config);
        long kmzMs = millisDesde(inicioKmz);
        comprobar(resultadoKmz.isExitoso(), "El KMZ de volumen se genera correctamente.");
        comprobar(resultadoKmz.getRegistrosExportados() == eventosKmz.size(),
            "El KMZ informa todas las representaciones exportadas.");
        comprobar(resultadoKmz.getRegistrosOmitidos() == 0,
            "El KMZ no omite polígonos válidos.");
        comprobar(resultadoKmz.getArchivoGenerado() != null && resultadoKmz.getArchivoGenerado().isFile(),
            "El archivo KMZ físico existe.");
        comprobar(resultadoKmz.getArchivoGenerado().length() > 100_000L,
            "El KMZ posee un tamaño coherente con 5.000 polígonos.");
        comprobar(kmzMs <= TimeUnit.MINUTES.toMillis(3),
            "La exportación KMZ termina dentro del margen de tres minutos.");

        String kml = leerEntradaZip(resultadoKmz.getArchivoGenerado().toPath(), "doc.kml");
        comprobar(!kml.isEmpty(), "El KMZ contiene doc.kml.");
        // Counting the literal opening tag requires exactly one Placemark element per exported
        // event.
        comprobar(contarOcurrencias(kml, "<Placemark>") == eventosKmz.size(),
            "doc.kml contiene exactamente un Placemark por evento.");
        // These checks only confirm that each file can be read fully and hashed into 64 lowercase
        // hex characters. The hash value itself is not compared with anything.
        comprobar(sha256(resultadoXlsx.getArchivoGenerado().toPath()).matches("[0-9a-f]{64}"),
            "El XLSX generado posee SHA-256 calculable.");
        comprobar(sha256(resultadoKmz.getArchivoGenerado().toPath()).matches("[0-9a-f]{64}"),
            "El KMZ generado posee SHA-256 calculable.");

        System.out.printf(Locale.ROOT, "[TIEMPO] Preparación XLSX: %.3f s%n", preparacionMs / 1000.0);
        System.out.printf(Locale.ROOT, "[TIEMPO] Exportación XLSX: %.3f s%n", xlsxMs / 1000.0);
        System.out.printf(Locale.ROOT, "[TIEMPO] Reimportación XLSX: %.3f s%n", importacionMs / 1000.0);
        System.out.printf(Locale.ROOT, "[TIEMPO] Exportación KMZ: %.3f s%n", kmzMs / 1000.0);
        System.out.printf(Locale.ROOT, "[ARCHIVO] XLSX: %.2f MB%n", resultadoXlsx.getArchivoGenerado().length() / 1024.0 / 1024.0);
        System.out.printf(Locale.ROOT, "[ARCHIVO] KMZ: %.2f MB%n", resultadoKmz.getArchivoGenerado().length() / 1024.0 / 1024.0);
    }

    /**
     * Builds events with values that vary only by index i, so the output is reproducible. For
     * example, i = 751 gives cell "CELDA-EXP-1" (750 distinct cells in total), number "851",
     * coordinates "-34.000751" and "-68.000751", azimuth "31", and destination "2615000751".
     */
    private static List<EventoCelda> crearEventos(int cantidad) {
        List<EventoCelda> eventos = new ArrayList<EventoCelda>(cantidad);
        for (int i = 1; i <= cantidad; i++) {
            EventoCelda evento = new EventoCelda();
            evento.setOrden(Integer.valueOf(i));
            evento.setIdCelda("CELDA-EXP-" + (i % 750));
            evento.setCalle("AVENIDA DE PRUEBA");
            evento.setNro(String.valueOf(100 + (i % 900)));
            evento.setLocalidad("SAN RAFAEL");
            evento.setProvincia("MENDOZA");
            evento.setLatitud(String.format(Locale.ROOT, "-34.%06d", Integer.valueOf(i % 999_999)));
            evento.setLongitud(String.format(Locale.ROOT, "-68.%06d", Integer.valueOf(i % 999_999)));
            evento.setAzimut(String.valueOf(i % 360));
            evento.setRadioCobertura("1.5");
            evento.setApertura("30");
            evento.setEmpresa("OPERADOR 2K");
            evento.setExpediente("EXP-2K-EXPORTACIONES");
            evento.setOrigen("2604000001");
            evento.setDestino("2615" + String.format(Locale.ROOT, "%06d", Integer.valueOf(i % 1_000_000)));
            evento.setInicio("2026-08-02 10:00:00");
            evento.setFin("2026-08-02 10:01:00");
            evento.setModoOperacion("LLAMADAS");
            evento.setFechaCarga("2026-08-04 10:00:00");
            eventos.add(evento);
        }
        return eventos;
    }

    /**
     * The headers are 17 column titles handed to exportarLibroBeldelor7. There are no headers for
     * modoOperacion or fechaCarga, even though crearEventos sets both.
     */
    private static String[] encabezados() {
        return new String[] {
            "Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia",
            "Latitud", "Longitud", "Azimut", "Radio Cobertura", "Apertura",
            "Empresa", "Causa/Expediente", "Origen", "Destino",
            "Inicio", "Fin"
        };
    }

    /**
     * Scans entries in stream order and stops at the first one whose name matches exactly.
     * readAllBytes reads only the rest of that current entry, not the whole archive.
     */
    private static String leerEntradaZip(Path zip, String nombre) throws Exception {
        try (InputStream in = Files.newInputStream(zip);
             ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (nombre.equals(entry.getName())) {
                    return new String(zis.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // An empty string signals that the entry is missing, which the !kml.isEmpty() check in
        // ejecutar turns into a failure.
        return "";
    }

    /**
     * Counts matches that do not overlap, because the search resumes after each match. For
     * example, "aaaa" with pattern "aa" gives 2, not 3.
     */
    private static int contarOcurrencias(String texto, String patron) {
        int total = 0;
        int indice = 0;
        while ((indice = texto.indexOf(patron, indice)) >= 0) {
            total++;
            indice += patron.length();
        }
        return total;
    }

    /**
     * Streams the file in 8 KiB blocks so large outputs are never held in memory whole. read
     * returns -1 at end of stream, which ends the loop, and zero-length reads are skipped.
     */
    private static String sha256(Path archivo) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(archivo)) {
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    md.update(buffer, 0, leidos);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Formatting a Byte with %02x yields its unsigned value, so -1 becomes "ff" and 10
            // becomes "0a". The 32 digest bytes give the 64 characters that the [0-9a-f]{64}
            // checks in ejecutar match.
            sb.append(String.format(Locale.ROOT, "%02x", Byte.valueOf(b)));
        }
        return sb.toString();
    }

    /**
     * System.nanoTime is used because it is monotonic, unlike wall-clock time. The conversion
     * truncates, so 1,999,999 ns counts as 1 ms.
     */
    private static long millisDesde(long inicioNano) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - inicioNano);
    }

    /**
     * Throws AssertionError, not an Exception, so nothing in ejecutar catches it and it ends the
     * run through main's finally. The [OK n] line is printed only for passing checks.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }

    /**
     * A null saved value means the property was unset before the run. In that case it is cleared,
     * because System.setProperty rejects a null value with a NullPointerException.
     */
    private static void restaurarPropiedad(String nombre, String valor) {
        if (valor == null) {
            System.clearProperty(nombre);
        } else {
            System.setProperty(nombre, valor);
        }
    }

    /**
     * Reverse-sorting the walked paths puts each child before its parent (for example
     * "dir/salida/x.kmz" before "dir/salida" before "dir"), so every directory is already empty
     * when its turn to be deleted comes.
     */
    private static void eliminarRecursivo(Path ruta) {
        if (ruta == null || !Files.exists(ruta)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(ruta)) {
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                // Deletion is best effort: a failure on one path is ignored and the walk
                // continues, so cleanup never hides the outcome of the checks.
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ignorado) {
                    // noop
                }
            });
        } catch (Exception ignorado) {
            // noop
        }
    }
}
