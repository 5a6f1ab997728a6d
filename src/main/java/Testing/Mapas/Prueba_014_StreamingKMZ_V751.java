/*
 * Exercises KMZ export in three ways: the KML writer under every structure option, the full
 * exporter on a large repeated input, and the cap on stored error messages in
 * ResultadoExportacionKMZ. The KML and stress checks build their input from crearContextosBase,
 * which pairs cell events with subscribers and adds one unassigned event. Each passed condition
 * goes through comprobar, which increments the shared counter and prints it. A failure throws
 * instead, so the final total appears only after a run where every check passed. Temporary files
 * and directories are removed in finally blocks whether or not the export throws.
 */
package Testing.Mapas;

import Renvatix.ConfiguracionExportacionKMZ;
import Renvatix.ExportadorKMZ;
import Renvatix.GeneradorKML;
import Renvatix.ResultadoExportacionKMZ;

import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Prueba_014_StreamingKMZ_V751 {

    /**
     * Counts the conditions passed so far. main prints it on both sides of the total, because
     * reaching that line means nothing failed.
     */
    private static int comprobaciones;

    private Prueba_014_StreamingKMZ_V751() {
    }

    public static void main(String[] args) throws Exception {
        probarEstructurasHistoricas();
        probarKmzStreaming();
        probarLimiteObservaciones();
        System.out.println();
        System.out.println("HF37C STREAMING KMZ OK: "
                + comprobaciones + "/" + comprobaciones);
    }

    private static void probarEstructurasHistoricas() throws Exception {
        List<ContextoEventoKMZ> contextos = crearContextosBase();
        // Loops over every value of EstructuraKMZ with year, month, day and hour grouping all
        // enabled, plus per-subscriber colour, legend and extended data.
        for (ConfiguracionExportacionKMZ.EstructuraKMZ estructura
                : ConfiguracionExportacionKMZ.EstructuraKMZ.values()) {
            ConfiguracionExportacionKMZ config =
                    ConfiguracionExportacionKMZ.crearPorDefecto("HF37C");
            config.setEstructuraKMZ(estructura);
            config.setAgruparPorAnio(true);
            config.setAgruparPorMes(true);
            config.setAgruparPorDia(true);
            config.setAgruparPorHora(true);
            config.setModoColorKMZ(ConfiguracionExportacionKMZ.ModoColorKMZ.POR_ABONADO);
            config.setIncluirLeyendaAbonados(true);
            config.setIncluirExtendedData(true);

            // The generator gets a scratch directory, which is deleted recursively in finally so a
            // failed write does not leave it behind.
            File trabajo = Files.createTempDirectory("hf37c_kml_").toFile();
            StringWriter writer = new StringWriter();
            ResultadoExportacionKMZ resultado = new ResultadoExportacionKMZ();
            try {
                new GeneradorKML().escribirKMLContextual(
                        contextos, config, resultado, writer, trabajo);
            } finally {
                eliminarRecursivo(trabajo);
            }

            String kml = writer.toString();
            comprobar(kml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"),
                    "KML válido para estructura " + estructura);
            comprobar(kml.contains("<Placemark>"), "Placemark presente en " + estructura);
            // All four base contexts, including the unassigned one, must be counted as exported.
            comprobar(resultado.getRegistrosExportados() == contextos.size(),
                    "Conteo completo en " + estructura);
            // SIN_AGRUPAR is the only structure exempt from the Folder check.
            if (estructura != ConfiguracionExportacionKMZ.EstructuraKMZ.SIN_AGRUPAR) {
                comprobar(kml.contains("<Folder>"), "Carpetas históricas presentes en " + estructura);
            }
        }
    }

    private static void probarKmzStreaming() throws Exception {
        ContextoEventoKMZ contexto = crearContextosBase().get(0);
        // nCopies returns a list backed by one shared instance, so the test's input stays small
        // while the exporter still receives 10,000 records.
        List<ContextoEventoKMZ> repetidos = Collections.nCopies(10_000, contexto);

        ConfiguracionExportacionKMZ config =
                ConfiguracionExportacionKMZ.crearPorDefecto("HF37C_STRESS");
        config.setEstructuraKMZ(ConfiguracionExportacionKMZ.EstructuraKMZ.ABONADO_TEMPORAL);
        config.setAgruparPorAnio(true);
        config.setAgruparPorMes(true);
        config.setAgruparPorDia(true);
        config.setAgruparPorHora(true);
        config.setIncluirExtendedData(true);

        // createTempFile creates the target as an empty file, so the length check below passes
        // only if the exporter wrote into it.
        File kmz = File.createTempFile("hf37c_stream_", ".kmz");
        try {
            ResultadoExportacionKMZ resultado =
                    new ExportadorKMZ().exportarContextual(repetidos, kmz, config);
            comprobar(resultado.isExitoso(), "Exportador KMZ streaming finaliza correctamente");
            comprobar(resultado.getRegistrosExportados() == 10_000,
                    "Streaming conserva los 10.000 contextos de prueba");
            comprobar(kmz.isFile() && kmz.length() > 0L, "KMZ final existe y contiene datos");
            // The .part path is the output path with that suffix appended; the check requires that
            // no such sibling file remains after export.
            comprobar(!new File(kmz.getAbsolutePath() + ".part").exists(),
                    "No queda archivo .part después de finalizar");
        } finally {
            Files.deleteIfExists(kmz.toPath());
            Files.deleteIfExists(new File(kmz.getAbsolutePath() + ".part").toPath());
        }
    }

    private static void probarLimiteObservaciones() {
        ResultadoExportacionKMZ resultado = new ResultadoExportacionKMZ();
        // 500 errors go in, more than twice the bound of 200 checked below, so the cap must drop
        // at least 300 of them and mention the omission in getDetalleErrores.
        for (int i = 0; i < 500; i++) {
            resultado.agregarError("Error de prueba " + i);
        }

        comprobar(resultado.getErrores().size() <= 200,
                "Las observaciones detalladas están acotadas en memoria");
        comprobar(resultado.getDetalleErrores().contains("adicional"),
                "El resumen informa observaciones adicionales omitidas");
    }

    private static List<ContextoEventoKMZ> crearContextosBase() {
        List<ContextoEventoKMZ> salida = new ArrayList<>();
        // Two contexts share a subscriber number and alias, one has a different subscriber, and
        // the fourth has none. Grouping and per-subscriber colour therefore see a repeated
        // subscriber, a distinct one and an unassigned event, and all four start strings differ.
        salida.add(contextoAbonado(1, "3511111111", "ALFA", "01/09/2026 10:01:02", "#3366CC"));
        salida.add(contextoAbonado(2, "3511111111", "ALFA", "02/09/2026 11:01:02", "#3366CC"));
        salida.add(contextoAbonado(3, "3412222222", "BETA", "02/10/2026 12:01:02", "#CC6633"));
        salida.add(ContextoEventoKMZ.sinAsignar(evento(4, "03/10/2026 13:01:02")));
        return salida;
    }

    private static ContextoEventoKMZ contextoAbonado(
            int id, String numero, String alias, String fecha, String color) {
        Abonado abonado = new Abonado();
        abonado.setIdAbonado((long) id);
        abonado.setNumeroMostrado(numero);
        abonado.setClaveNormalizada(numero);
        abonado.setAlias(alias);
        abonado.setColorMapa(color);
        return ContextoEventoKMZ.paraAbonado(evento(id, fecha), abonado);
    }

    /**
     * Only the id and start time vary between events. Coordinates, azimuth, radius, aperture and
     * parties are fixed, and the id is reused for the order and the cell label.
     */
    private static EventoCelda evento(int id, String fecha) {
        EventoCelda evento = new EventoCelda();
        evento.setIdEvento(id);
        evento.setOrden(id);
        evento.setIdCelda("CELDA_" + id);
        evento.setLatitud("-31.400000");
        evento.setLongitud("-64.180000");
        evento.setAzimut("120");
        evento.setRadioCobertura("1.5");
        evento.setApertura("120");
        evento.setInicio(fecha);
        evento.setEmpresa("TEST");
        evento.setExpediente("EXP");
        evento.setOrigen("3511111111");
        evento.setDestino("3412222222");
        return evento;
    }

    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError("FALLÓ: " + mensaje);
        }
        comprobaciones++;
        System.out.println("OK " + comprobaciones + " - " + mensaje);
    }

    /**
     * Deletes depth-first, removing children before their directory, since File.delete does not
     * remove a non-empty directory. A null from listFiles, which signals an I/O error, skips the
     * children, and the boolean result of delete is ignored.
     */
    private static void eliminarRecursivo(File archivo) {
        if (archivo == null || !archivo.exists()) {
            return;
        }
        if (archivo.isDirectory()) {
            File[] hijos = archivo.listFiles();
            if (hijos != null) {
                for (File hijo : hijos) {
                    eliminarRecursivo(hijo);
                }
            }
        }
        archivo.delete();
    }
}
