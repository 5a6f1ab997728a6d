/*
 * Runs a forensic session end to end against a fresh local base: it opens a session, imports one
 * TXT file as a batch with its inventory and assisted association, closes the batch and the
 * session, and then generates the package ZIP. The steps must run in this order, because each
 * service works on the session state the previous one left, and the package service offers a
 * session only once it is closed and pending a report. The ZIP is then scanned for the final
 * dataset CSV and the report PDF. The CSV is parsed by two small helpers that split quoted fields
 * by header.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Mibelio.ImportadorTXT;
import Mibelio.ResultadoImportacionEventos;

import Modelo.ConfiguracionFuenteForense;
import Modelo.ContextoLoteImportacion;
import Modelo.EventoCelda;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoGeneracionPaqueteForense;
import Modelo.SesionModoForense;
import Modelo.SolicitudGeneracionPaqueteForense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sesión forense como la recorre la ventana principal: btnIniciarSesionForense, un archivo TXT
 * importado como lote (importarTXT → importarDesdeArchivoTXT, con su inventario 15DE al cerrar el
 * lote), btnFinalizarSesionForense y btnGenerarReporteForense sobre la sesión cerrada pendiente.
 * El paquete lleva el dataset final con el evento importado y el informe PDF que nombra el archivo.
 */
class ServicioGeneracionPaqueteForenseTest {

    @TempDir
    Path carpeta;

    @Test
    void elPaqueteDeUnaSesionConUnTxtImportadoLlevaSuEventoEnElDatasetYElArchivoEnElInforme() throws Exception {
        // Saved so the finally block can put the real home back for later tests in the same JVM.
        String homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", carpeta.toString());
        try {
            // Windows DPAPI is absent here: the installation identity goes through its stand-in.
            System.setProperty("beldelor.dpapi.comando", Path.of("stubs/dpapi-standin").toAbsolutePath().toString());
            // The whole scenario runs inside the try, so user.home is restored even when an
            // assertion fails.
            sesionImportacionYPaquete();
        } finally {
            System.setProperty("user.home", homeOriginal);
        }
    }

    private void sesionImportacionYPaquete() throws Exception {
        // Set before any base call, so the following steps start outside historical query mode.
        ConexionSQLite.establecerModoConsultaHistoricaForense(false);
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        ServicioModoForense modo = new ServicioModoForense();

        // btnIniciarSesionForense
        GestorBasesLocales.exigirBaseEstableParaSesionForense();
        SesionModoForense datos = new SesionModoForense();
        datos.setOperadorNombreApellido("Ana Pérez");
        datos.setOperadorCorreo("ana@ejemplo.org");
        datos.setNumeroCausaExpediente("CAUSA 12/2026");
        // Opens the active session; the import, inventory and closing steps below all act on it.
        modo.iniciarNuevaSesion(datos);
        // Records zero open secondary windows as the environment at session start.
        modo.registrarEstadoEntornoInicioSesion("Ventanas secundarias abiertas: 0", 0);

        // importarTXT: el lote forense se abre en AGREGAR, con el inicio de su inventario sellado,
        // y el operador lo inicia desde el monitor con la asociación sólo a General.
        File txt = carpeta.resolve("CEL-7712.txt").toFile();
        // Writes key: value lines in UTF-8 for ImportadorTXT. The file name without its extension,
        // CEL-7712, is later expected as the event's id_celda.
        Files.write(txt.toPath(), String.join("\n",
                "Origen: 1155550001",
                "Destino: 1155550002",
                "Inicio: 5/3/2024 10:15:00",
                "Fin: 5/3/2024 10:17:30",
                "Calle: Av. Belgrano",
                "Número: 1200",
                "Localidad: Salta",
                "Provincia: Salta",
                "Latitud: -24.78",
                "Longitud: -65.41",
                "Azimuth: 120",
                "Radio Cobertura: 500").getBytes(StandardCharsets.UTF_8));
        // The incorporation mode is validated before the batch exists and again after parsing,
        // with the effective mode the batch reports.
        modo.validarModoIncorporacionForense("AGREGAR");
        ContextoLoteImportacion lote = new ContextoLoteImportacion("AGREGAR", true);
        lote.agregarFuente(txt, "TXT / SMS / MODELOS OPERADOR");
        // Marks the batch inventory UUID as INICIADO after the single source is added and before
        // the association policy is set.
        modo.registrarEstadoInventarioLote15DE(lote.getUuidInventarioForense15DE(), "INICIADO",
                "Módulo=LLAMADAS_SMS_GPRS; fuentes_seleccionadas=1; detalle=Fuente: " + txt.getName());
        // Links imported lines only to General, matching the soloGeneral decision passed to the
        // assisted association below.
        lote.configurarPoliticaAsociacionAbonados(ContextoLoteImportacion.PoliticaAsociacionAbonados.SOLO_GENERAL);
        lote.confirmarInicioImportacion();

        // importarDesdeArchivoTXT
        ServicioTrazabilidadImportacionForense trazabilidad = new ServicioTrazabilidadImportacionForense();
        // Prepared before parsing so this preparation is available when registrarExito records the
        // outcome for the same file.
        PreparacionImportacionForense preparacion = trazabilidad.prepararArchivo(txt,
                ConfiguracionFuenteForense.archivoTextoCompatible("TXT"));
        ResultadoImportacionEventos resultado = new ImportadorTXT().importar(txt, "", "", 1);
        assertTrue(resultado.isExitoso(), resultado.getDetalleErrores());
        List<EventoCelda> eventos = resultado.getEventos();
        String modoIncorporacion = lote.obtenerModoEfectivo();
        modo.validarModoIncorporacionForense(modoIncorporacion);
        ServicioEventos servicioEventos = new ServicioEventos();
        // Next order after those already persisted; the loop numbers the imported events upward
        // from this value.
        int orden = servicioEventos.obtenerSiguienteOrdenPersistido();
        for (EventoCelda evento : eventos) {
            // Company and case file are cleared and the id set to null so the events are stored as
            // new rows, with ids assigned by the incorporation call.
            evento.setEmpresa("");
            evento.setExpediente("");
            evento.setIdEvento(null);
            evento.setOrden(orden++);
        }
        // The batch's isCancelacionSolicitada is the cancellation check. The returned ids pair
        // with the events in the association step.
        List<Integer> ids = servicioEventos.incorporarEventosImportadosRetornandoIds(eventos, false, null,
                lote::isCancelacionSolicitada);
        // Builds the association under an audit context labelled IMPORTACION_ASISTIDA. Its import
        // id is what links the trace record to this import.
        ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion =
                new ServicioAsociacionAsistidaImportacion(new ServicioAbonados(
                        ServicioAbonados.ContextoAuditoria.normal("IMPORTACION_ASISTIDA")))
                        .registrarAsociacion(txt, txt.getName(), "TXT_COMPATIBLE", eventos, ids,
                                ServicioAsociacionAsistidaImportacion.DecisionAsociacion.soloGeneral(), null, null);
        // Records the success with the parse message, event count, effective mode and errors,
        // tagged formato_detectado=TXT_COMPATIBLE.
        RegistroOperacionImportacionForense registro = trazabilidad.registrarExito(preparacion,
                trazabilidad.construirResultadoArchivo(true, resultado.getMensaje(), resultado.getCantidadEventos(),
                        modoIncorporacion, "", "METADATO_SESION_FORENSE", "", "formato_detectado=TXT_COMPATIBLE",
                        resultado.getErrores()),
                asociacion.getImportacion().getIdImportacion());
        // Positive ids show that both the operation and its main source were persisted.
        assertTrue(registro != null && registro.getIdOperacion() > 0 && registro.getIdFuentePrincipal() > 0,
                "la importación no quedó registrada en la sesión");
        // The batch entry for this file is marked complete with its event count before the batch
        // is closed.
        lote.buscarPorArchivo(txt).completar(resultado.getCantidadEventos(), "Importación TXT finalizada correctamente.");

        // Cierre del lote: validación final del dataset e inventario 15DE de cada archivo.
        modo.verificarYObtenerEstadoDatasetSesionActivaExhaustivo((procesados, total) -> { });
        new ServicioInventarioLoteImportacionForense().registrar(lote);
        lote.finalizar();

        // btnFinalizarSesionForense y luego btnGenerarReporteForense sobre la sesión pendiente.
        SesionModoForense cerrada = modo.finalizarSesionActiva("Cierre manual solicitado por el operador.");
        ServicioGeneracionPaqueteForense servicio = new ServicioGeneracionPaqueteForense();
        // Before generation, the session just closed is the one pending a report; after
        // generation, none is.
        assertEquals(cerrada.getIdSesion(), servicio.obtenerUltimaSesionCerradaPendienteReporte().getIdSesion());
        SolicitudGeneracionPaqueteForense solicitud = new SolicitudGeneracionPaqueteForense();
        solicitud.setIdSesion(cerrada.getIdSesion());
        solicitud.setArchivoZipDestino(carpeta.resolve("paquete.zip").toFile());
        // All optional sections are requested, so the ZIP is expected to carry the dataset under
        // 07_DATASET.
        solicitud.setIncluirDatasetFinal(true);
        solicitud.setIncluirRevisiones(true);
        solicitud.setIncluirExportaciones(true);
        solicitud.setObservaciones("Reintento controlado de una emisión pendiente, utilizando los snapshots "
                + "inmutables de la sesión cerrada.");
        // Progress messages are discarded.
        ResultadoGeneracionPaqueteForense r = servicio.generar(solicitud, mensaje -> { });

        assertTrue(r.isExitoso(), r.getMensaje());
        byte[] pdf = null;
        String dataset = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(r.getArchivoZip().toPath()))) {
            // Entries are matched by the end of their path, so any root folder is accepted. Each
            // entry is read while it is the current one in the stream.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith("01_INFORME/Informe_Forense_BELDELOR.pdf")) pdf = leer(zip);
                if (e.getName().endsWith("07_DATASET/dataset_final.csv")) {
                    dataset = new String(leer(zip), StandardCharsets.UTF_8);
                }
            }
        }
        assertTrue(dataset != null, "el ZIP no lleva el dataset final");
        List<Map<String, String>> filas = filasCsv(dataset);
        // Exactly one row: the single event parsed from the TXT file, with the CSV printed on
        // failure.
        assertEquals(1, filas.size(), "eventos del dataset final:\n" + dataset);
        Map<String, String> fila = filas.get(0);
        // id_celda comes from the file name without its extension, while nombre_archivo_origen
        // keeps the full name.
        assertEquals("CEL-7712", fila.get("id_celda"));
        assertEquals("1155550001", fila.get("origen"));
        assertEquals("1155550002", fila.get("destino"));
        assertEquals("CEL-7712.txt", fila.get("nombre_archivo_origen"));

        assertTrue(pdf != null, "el ZIP no lleva el informe");
        String texto;
        try (PDDocument doc = PDDocument.load(pdf)) {
            texto = new PDFTextStripper().getText(doc);
        }
        assertTrue(texto.contains(cerrada.getUuidSesion()), "uuid de la sesión");
        assertTrue(texto.contains("CAUSA 12/2026"), "causa");
        assertTrue(texto.contains("Ana Pérez"), "operador");
        assertTrue(texto.contains(cerrada.getHashDatasetFinal()), "hash final del dataset");
        assertTrue(texto.contains("CEL-7712.txt"), "archivo importado");
        // Asking again returns null, because generating the package clears the pending report.
        assertEquals(null, servicio.obtenerUltimaSesionCerradaPendienteReporte(), "la emisión ya no queda pendiente");
    }

    /**
     * On a ZipInputStream this reads only to the end of the current entry and leaves the stream
     * ready for the next one.
     */
    private static byte[] leer(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Filas del CSV forense (todos los campos entre comillas, cabecera primero). */
    private static List<Map<String, String>> filasCsv(String csv) {
        // strip removes a trailing newline, so no empty last row appears, and the pattern splits
        // both LF and CRLF endings.
        String[] lineas = csv.strip().split("\r?\n");
        List<String> cabecera = campos(lineas[0]);
        List<Map<String, String>> filas = new ArrayList<>();
        for (int i = 1; i < lineas.length; i++) {
            List<String> valores = campos(lineas[i]);
            Map<String, String> fila = new LinkedHashMap<>();
            // Values are paired with header names by position: the first quoted value fills the
            // first column name, and so on.
            for (int c = 0; c < cabecera.size(); c++) fila.put(cabecera.get(c), valores.get(c));
            filas.add(fila);
        }
        return filas;
    }

    private static List<String> campos(String linea) {
        List<String> campos = new ArrayList<>();
        // Matches one quoted field at a time, whose inside may hold any non-quote character or a
        // doubled quote. Text between fields, such as commas, is skipped.
        Matcher m = Pattern.compile("\"((?:[^\"]|\"\")*)\"").matcher(linea);
        while (m.find()) campos.add(m.group(1).replace("\"\"", "\""));
        return campos;
    }
}
