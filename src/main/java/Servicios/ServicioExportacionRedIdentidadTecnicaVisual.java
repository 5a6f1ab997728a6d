/*
 * Writes one visual file, either the viewer's PNG bytes as they are or a PDF built from them, plus
 * an XLSX backup of the same view, and records both in forensic traceability as one batch. The
 * steps run in a fixed order: validate the inputs and the analysis context, build the exported
 * view, prepare two traceability entries, write the XLSX, write the visual through a ".part" file,
 * hash both files, then register the batch. Most helpers are static methods of
 * ServicioExportacionRedIdentidadTecnicaXLSXVisual. The PDF header also reads the current search
 * state from ContextoExportacionRedIdentidadTecnicaVisual.
 */
package Servicios;

import Herramientas.ExportadorPdfRedRelacionalVisual;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.PreparacionExportacionForense;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Exporta la imagen actual de la Red de Identidades Técnicas a PNG o PDF, junto con su
 * respaldo XLSX. Ambos archivos forman un lote con un UUID común.
 */
public final class ServicioExportacionRedIdentidadTecnicaVisual {

    /**
     * A null format falls back to PNG in exportarPagina, and name() becomes the format label of
     * the visual's traceability entry.
     */
    public enum Formato { PNG, PDF }

    /**
     * Immutable, with a package-private constructor, and built only after both files are in place
     * and hashed.
     */
    public static final class Resultado {
        private final File visual;
        private final File respaldoXlsx;
        private final String uuidLote;
        private final String shaVisual;
        private final String shaXlsx;

        Resultado(File visual, File respaldoXlsx, String uuidLote, String shaVisual, String shaXlsx) {
            this.visual = visual;
            this.respaldoXlsx = respaldoXlsx;
            this.uuidLote = uuidLote;
            this.shaVisual = shaVisual;
            this.shaXlsx = shaXlsx;
        }

        public File getVisual() { return visual; }
        public File getRespaldoXlsx() { return respaldoXlsx; }
        public String getUuidLote() { return uuidLote; }
        public String getShaVisual() { return shaVisual; }
        public String getShaXlsx() { return shaXlsx; }
    }

    /**
     * Exports the whole visible view.
     */
    public Resultado exportar(ResultadoAnalisisUnificado resultado,
                              byte[] png,
                              File visual,
                              Formato formato,
                              ConfiguracionRedIdentidadTecnicaVisual configuracion) throws Exception {
        // A null page means the view is built for the whole network rather than one page.
        return exportarPagina(resultado, png, visual, formato, configuracion, null);
    }

    /**
     * The PNG bytes are the viewer's image. The XLSX backup goes next to the visual file as
     * "name_RESPALDO.xlsx". If any step fails, the files already written are removed, so no
     * half batch is left behind.
     */
    public Resultado exportarPagina(ResultadoAnalisisUnificado resultado,
                                    byte[] png,
                                    File visual,
                                    Formato formato,
                                    ConfiguracionRedIdentidadTecnicaVisual configuracion,
                                    ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina) throws Exception {
        // All validation happens before any file or traceability entry exists, so bad input leaves
        // nothing behind.
        ServicioExportacionRedIdentidadTecnicaXLSXVisual.validar(resultado, visual);
        if (png == null || png.length == 0) {
            throw new IllegalArgumentException("La imagen de la red está vacía.");
        }
        Formato f = formato == null ? Formato.PNG : formato;
        ConfiguracionRedIdentidadTecnicaVisual cfg = ServicioExportacionRedIdentidadTecnicaXLSXVisual.configuracion(configuracion);
        ServicioTrazabilidadExportacionForense trazabilidad = new ServicioTrazabilidadExportacionForense();
        // A stale analysis context is rejected here, before the view is built or any file is
        // written.
        trazabilidad.validarContextoAnaliticoVigente(resultado.getIdAnalisis());

        ServicioExportacionRedIdentidadTecnicaXLSXVisual xlsx = new ServicioExportacionRedIdentidadTecnicaXLSXVisual();
        ServicioExportacionRedIdentidadTecnicaXLSXVisual.VistaExportada vista =
                ServicioExportacionRedIdentidadTecnicaXLSXVisual.vista(resultado, cfg, pagina);
        // The same link count goes into both traceability entries and into the batch registration.
        int vinculos = vista.vinculos.size();
        // One random UUID ties the XLSX content, the PDF header and both traceability entries to
        // the same batch.
        String uuidLote = UUID.randomUUID().toString();
        File respaldo = archivoRespaldo(visual);
        String detalle = ServicioExportacionRedIdentidadTecnicaXLSXVisual.detalleForense(
                resultado, cfg, vista, uuidLote, visual.getName() + ", " + respaldo.getName());
        String tipo = ServicioExportacionRedIdentidadTecnicaXLSXVisual.TIPO_FORENSE;
        String origen = ServicioExportacionRedIdentidadTecnicaXLSXVisual.ORIGEN_FORENSE;
        // Entries are prepared before writing so that a failure can be registered against them;
        // the order, visual then XLSX, matches the file and hash lists passed at registration.
        List<PreparacionExportacionForense> preparaciones = Arrays.asList(
                trazabilidad.prepararExportacion(tipo, f.name(), origen, visual, vinculos, null, detalle),
                trazabilidad.prepararExportacion(tipo, "XLSX", origen, respaldo, vinculos, null, detalle));

        // Holds only files that reached their final name, so the cleanup in the catch never
        // deletes a file that was not written.
        List<File> publicados = new ArrayList<>();
        try {
            ServicioExportacionRedIdentidadTecnicaXLSXVisual.crearCarpeta(visual);
            // The XLSX is written first, so if it fails no visual file exists yet.
            xlsx.escribirAtomico(resultado, cfg, vista, uuidLote, respaldo);
            publicados.add(respaldo);
            // For example "red.pdf" is written as "red.pdf.part" and appears under its real name
            // only after the move.
            File temporal = new File(visual.getAbsolutePath() + ".part");
            // Clears a leftover part file from an earlier attempt before writing the new content.
            Files.deleteIfExists(temporal.toPath());
            try {
                if (f == Formato.PDF) {
                    ExportadorPdfRedRelacionalVisual.exportar(png, temporal, contexto(resultado, cfg, vista, uuidLote));
                } else {
                    Files.write(temporal.toPath(), png);
                }
                ServicioExportacionRedIdentidadTecnicaXLSXVisual.mover(temporal, visual);
            } finally {
                // Removes a half-written part file if the export or the move threw; when the file
                // is already gone this does nothing.
                Files.deleteIfExists(temporal.toPath());
            }
            publicados.add(visual);
            // Hashes are taken from the final files after the move, so they match what was
            // published.
            String shaVisual = ServicioExportacionRedIdentidadTecnicaXLSXVisual.sha256(visual);
            String shaXlsx = ServicioExportacionRedIdentidadTecnicaXLSXVisual.sha256(respaldo);
            ServicioExportacionRedIdentidadTecnicaXLSXVisual.registrarLote(trazabilidad, preparaciones,
                    Arrays.asList(visual, respaldo), Arrays.asList(shaVisual, shaXlsx), vinculos, detalle,
                    "Red de Identidades Técnicas exportada correctamente.");
            return new Resultado(visual, respaldo, uuidLote, shaVisual, shaXlsx);
        } catch (Exception ex) {
            // The failure is recorded before the files are deleted, and the original exception is
            // then rethrown to the caller.
            ServicioExportacionRedIdentidadTecnicaXLSXVisual.registrarFallo(trazabilidad, preparaciones, detalle, ex);
            for (File p : publicados) Files.deleteIfExists(p.toPath());
            throw ex;
        }
    }

    private static ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto(
            ResultadoAnalisisUnificado resultado,
            ConfiguracionRedIdentidadTecnicaVisual cfg,
            ServicioExportacionRedIdentidadTecnicaXLSXVisual.VistaExportada vista,
            String uuidLote) {
        ExportadorPdfRedRelacionalVisual.ContextoDocumento c = new ExportadorPdfRedRelacionalVisual.ContextoDocumento();
        c.setRedIdentidadesTecnicas(true);
        c.setTituloDocumento("Red de Identidades Técnicas");
        c.setDescripcion("Asociaciones técnicas observadas entre MSISDN/entidades e IMEI, IMSI o IP");
        c.setIdAnalisis(resultado.getIdAnalisis());
        c.setUuidLote(uuidLote);
        c.setCantidadNodos(vista.red.getNodos().size());
        c.setCantidadRelaciones(vista.red.getAristas().size());
        c.setVistaVisual(cfg.getVista().getTextoVisible() + " · " + cfg.getTipoVisible());
        c.setMinimoEventosVisual(cfg.getMinimoRegistros());
        c.setMaximoContactosVisual(ServicioExportacionRedIdentidadTecnicaXLSXVisual.maximoVisible(cfg));
        c.setMostrarNexosVisual(false);
        // A paged view reports its own scope; a full export is labelled "RED_COMPLETA".
        c.setAlcanceDocumental(vista.pagina ? vista.alcance : "RED_COMPLETA");
        // Search details go into the PDF only when a search is active; a null result means no
        // search context.
        ContextoExportacionRedIdentidadTecnicaVisual.Datos b = ContextoExportacionRedIdentidadTecnicaVisual.obtener();
        if (b != null && b.isBusquedaActiva()) {
            c.setBusquedaVisual(b.getBusqueda());
            c.setModoBusquedaVisual(b.getModoVisible());
        }
        return c;
    }

    /**
     * Same rule as the controllers: the last extension becomes "_RESPALDO.xlsx".
     */
    private static File archivoRespaldo(File visual) {
        String n = visual.getName();
        int p = n.lastIndexOf('.');
        // Because p must be above zero, ".datos" keeps its whole name and becomes
        // ".datos_RESPALDO.xlsx"; "red.v2.pdf" becomes "red.v2_RESPALDO.xlsx", and "red" becomes
        // "red_RESPALDO.xlsx".
        String base = p > 0 ? n.substring(0, p) : n;
        // The parent comes from the absolute path, so a bare relative name still gets a parent
        // directory instead of null.
        return new File(visual.getAbsoluteFile().getParentFile(), base + "_RESPALDO.xlsx");
    }
}
