package Controladores;
import Herramientas.ArchivoDisposicionRedRelacionalVisual;
import Herramientas.ExportadorPdfRedRelacionalVisual;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Servicios.ServicioBlindajeExportacionForense;
import VeldaVik.view.HistorialPosicionesRedRelacionalVisual;
import VeldaVik.view.PanelImagenZoomable;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ControladorAnalisis {

    private final Component parent;
    private final JLabel lblRedRelaciones;

    private Integer ultimoAnchoRenderRedRelacionalVisual;
    private Integer ultimoAltoRenderRedRelacionalVisual;
    private final Map<String, Point> posicionesManualesRedRelacionalVisual = new LinkedHashMap<String, Point>();
    private final LinkedHashSet<String> nodosBloqueadosRedRelacionalVisual = new LinkedHashSet<String>();
    private final HistorialPosicionesRedRelacionalVisual historialPosicionesRedRelacionalVisual = new HistorialPosicionesRedRelacionalVisual(30);
    private double escalaEntidadesRedRelacionalVisual = 1.0d;
    private int varianteDistribucionRedRelacionalVisual = 0;

    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    private boolean operacionEnCurso;

    private String construirDetalleForensePdfRedRelacional(
            ExportadorPdfRedRelacionalVisual.ContextoDocumento d,
            DocumentoFundamentoRedRelacional fundamento,
            String formato) {
        // Without a document context, only the origin tag is recorded. The scale, variant and
        // fundament data are then left out as well.
        if (d == null) return "ORIGEN=ANALISIS_RELACIONES_RED";
        // ESCALA_ENTIDADES uses Locale.ROOT so the decimal separator is always '.', whatever the
        // user's locale; a scale of 1.0 is written as "1.0". MIN_EVENTOS, NODOS and the other
        // counts are concatenated directly, without seguroDetalleRedPdf.
        String detalle = "ORIGEN=ANALISIS_RELACIONES_RED; FORMATO=" + seguroDetalleRedPdf(formato)
                + "; ID_DOCUMENTO=" + seguroDetalleRedPdf(d.getIdDocumento())
                + "; ID_ANALISIS=" + seguroDetalleRedPdf(d.getIdAnalisis())
                + "; ID_CONJUNTO=" + seguroDetalleRedPdf(d.getIdConjunto())
                + "; UNIVERSO=" + seguroDetalleRedPdf(d.getUniverso())
                + "; VISTA=" + seguroDetalleRedPdf(d.getVistaVisual())
                + "; MIN_EVENTOS=" + d.getMinimoEventosVisual()
                + "; MAX_CONTACTOS=" + seguroDetalleRedPdf(d.getMaximoContactosVisual())
                + "; MOSTRAR_NEXOS=" + (d.isMostrarNexosVisual() ? "SI" : "NO")
                + "; BUSQUEDA=" + seguroDetalleRedPdf(d.getBusquedaVisual())
                + "; MODO_BUSQUEDA=" + seguroDetalleRedPdf(d.getModoBusquedaVisual())
                + "; SELECCION_RESALTADA=" + seguroDetalleRedPdf(d.getSeleccionResaltada())
                + "; SELECCION_BUSQUEDA=" + (d.isSeleccionBusqueda() ? "SI" : "NO")
                + "; ALCANCE_DOCUMENTAL=" + seguroDetalleRedPdf(d.getAlcanceDocumental())
                + "; EXTREMOS_CAMINO=" + seguroDetalleRedPdf(d.getExtremosCamino())
                + "; CANTIDAD_CAMINOS=" + seguroDetalleRedPdf(d.getCantidadCaminos())
                + "; CAMINOS_COMPLETOS=" + (d.isCaminosCompletos() ? "SI" : "NO")
                + "; NODOS=" + d.getCantidadNodos()
                + "; RELACIONES=" + d.getCantidadRelaciones()
                + "; ENTIDADES_HOJA=" + d.getCantidadHojas()
                + "; ABONADOS_ANALIZADOS=" + d.getCantidadAbonadosAnalizados()
                + "; RASTER_DOCUMENTAL_ESTADO_VISUAL=SI"
                + "; POSICION_MANUAL=" + (d.isPosicionAjustadaManualmente() ? "SI" : "NO")
                + "; ESCALA_ENTIDADES=" + String.format(Locale.ROOT, "%.1f", escalaEntidadesRedRelacionalVisual)
                + "; VARIANTE_DISTRIBUCION=" + varianteDistribucionRedRelacionalVisual
                + "; PLANTILLA=RED-RELACIONAL-R6-2026.09";
        if (fundamento != null) {
            detalle += "; FUNDAMENTOS=" + fundamento.getCantidadFundamentos()
                    + "; REFERENCIAS=" + fundamento.getCantidadReferenciasDocumentales()
                    + "; REFERENCIAS_COMPLETAS=" + (fundamento.isReferenciasCompletas() ? "SI" : "NO");
            // The XLSX name and hash are appended only when the fundament reports an associated
            // workbook.
            if (fundamento.tieneXlsxAsociado()) {
                detalle += "; XLSX_ASOCIADO=" + seguroDetalleRedPdf(fundamento.getArchivoXlsx())
                        + "; SHA256_XLSX=" + seguroDetalleRedPdf(fundamento.getSha256Xlsx());
            }
        }
        return detalle;
    }

    private String seguroDetalleRedPdf(String valor) {
        // Semicolons become commas because the detail is a "; "-separated list of KEY=value pairs,
        // and a stray ';' would split one value into a false pair. Null becomes an empty value
        // rather than the text "null".
        return valor == null ? "" : valor.replace(';', ',').trim();
    }

    private static Path crearRespaldoTemporalRed(Path carpeta, String prefijo, Path original) throws IOException {
        // createTempFile reserves a name in carpeta that no other file holds. The empty file is
        // then deleted so that only the moved original occupies that name.
        Path respaldo = Files.createTempFile(carpeta, prefijo, ".bak");
        Files.deleteIfExists(respaldo);
        moverArchivoRedPdf(original, respaldo);
        return respaldo;
    }

    /**
     * Best effort: a failed restore is swallowed, so callers get no signal that the original was
     * not put back. A null backup means there is nothing to restore.
     */
    private static void restaurarRespaldoRed(Path respaldo, Path destino) {
        if (respaldo == null) return;
        try {
            moverArchivoRedPdf(respaldo, destino);
        } catch (Exception ignored) {
        }
    }

    private static void borrarSilenciosoRed(Path archivo) {
        if (archivo == null) return;
        try {
            Files.deleteIfExists(archivo);
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries an atomic replace first. If the file system cannot move atomically, it falls back to a
     * plain replace, which can leave a partly written destination if it fails midway.
     */
    private static void moverArchivoRedPdf(Path origen, Path destino) throws IOException {
        try {
            Files.move(origen, destino,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origen, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Immutable holder for the outcome of a PDF export: files written, the fundament used, and
     * whether the forensic service recorded it.
     */
    private static final class ResultadoExportacionRedRelacionalPdf {
        final File pdf;
        final File xlsx;
        final DocumentoFundamentoRedRelacional fundamento;
        final boolean registradaForense;

        ResultadoExportacionRedRelacionalPdf(
                File pdf,
                File xlsx,
                DocumentoFundamentoRedRelacional fundamento,
                boolean registradaForense) {
            this.pdf = pdf;
            this.xlsx = xlsx;
            this.fundamento = fundamento;
            this.registradaForense = registradaForense;
        }
    }

    /**
     * Immutable holder for the outcome of an XLSX export. sha256 is never null.
     */
    private static final class ResultadoExportacionRedRelacionalXlsx {
        final File xlsx;
        final DocumentoFundamentoRedRelacional fundamento;
        final String sha256;
        final boolean registradaForense;

        ResultadoExportacionRedRelacionalXlsx(
                File xlsx,
                DocumentoFundamentoRedRelacional fundamento,
                String sha256,
                boolean registradaForense) {
            this.xlsx = xlsx;
            this.fundamento = fundamento;
            // A null hash is stored as "" so readers of sha256 never get null.
            this.sha256 = sha256 == null ? "" : sha256;
            this.registradaForense = registradaForense;
        }
    }

    private void guardarDisposicionRedRelacionalVisual() {
        // Layout save and load only work when the label is a PanelImagenZoomable, because node
        // regions come from that panel.
        if (!(lblRedRelaciones instanceof PanelImagenZoomable)) return;
        Map<String, Point> actuales = obtenerPosicionesActualesRedRelacionalVisual();
        if (actuales.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "No hay entidades visibles para guardar en la disposición de RED.",
                    "Disposición de RED",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Guardar disposición manual de la RED");
        chooser.setFileFilter(new FileNameExtensionFilter(
                "Disposición de RED BELDELOR (*.beldelor-redlayout)", "beldelor-redlayout"));
        // The suggested name carries minute precision, so two saves in the same minute propose the
        // same name.
        String fecha = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"));
        chooser.setSelectedFile(new File("RED_RELACIONAL_" + fecha + ".beldelor-redlayout"));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return;
        File archivo = chooser.getSelectedFile();
        if (archivo == null) return;
        // The extension check ignores case, and the extension is appended when missing: "red"
        // becomes "red.beldelor-redlayout". The overwrite prompt below runs on this final name.
        String nombre = archivo.getName().toLowerCase(Locale.ROOT);
        if (!nombre.endsWith(".beldelor-redlayout")) {
            archivo = new File(archivo.getParentFile(), archivo.getName() + ".beldelor-redlayout");
        }
        if (archivo.exists()) {
            int opcion = JOptionPane.showConfirmDialog(parent,
                    "El archivo ya existe. ¿Desea reemplazarlo?",
                    "Disposición de RED",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (opcion != JOptionPane.YES_OPTION) return;
        }
        int[] lienzo = dimensionesLienzoRedRelacionalVisual(actuales);
        ServicioBlindajeExportacionForense blindaje = new ServicioBlindajeExportacionForense();
        // Stays null until prepararSalida returns. The catch block reports the failure to the
        // forensic service only when a session was actually opened.
        ServicioBlindajeExportacionForense.SesionSalida salidaForense = null;
        try {
            salidaForense = blindaje.prepararSalida(
                    "DISPOSICION_RED",
                    "BELDELOR-REDLAYOUT",
                    "ANALISIS_RELACIONES_RED",
                    archivo,
                    actuales.size(),
                    "Producto=DISPOSICION_RED; criterio=GEOMETRIA_VISUAL_MANUAL; entidades="
                    + actuales.size() + "; bloqueos=" + nodosBloqueadosRedRelacionalVisual.size()
                    + "; lienzo=" + lienzo[0] + "x" + lienzo[1]);
            ArchivoDisposicionRedRelacionalVisual.guardar(
                    archivo,
                    actuales,
                    nodosBloqueadosRedRelacionalVisual,
                    lienzo[0],
                    lienzo[1]);
            blindaje.confirmarSalida(
                    salidaForense,
                    archivo,
                    actuales.size(),
                    0,
                    "Disposición manual de RED exportada correctamente.",
                    "La disposición almacena geometría visual y bloqueos; no representa distancia geográfica.");
            JOptionPane.showMessageDialog(parent,
                    "Disposición guardada correctamente.\n"
                            + actuales.size() + " entidad(es) y "
                            + nodosBloqueadosRedRelacionalVisual.size() + " bloqueo(s).",
                    "Disposición de RED",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            if (salidaForense != null) {
                blindaje.fallarSalida(
                        salidaForense,
                        archivo,
                        "Falló la exportación de la disposición manual de la RED.",
                        "Producto=DISPOSICION_RED",
                        ex);
            }
            JOptionPane.showMessageDialog(parent,
                    "No se pudo guardar la disposición de la RED.\n" + ex.getMessage(),
                    "Disposición de RED",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void cargarDisposicionRedRelacionalVisual() {
        if (!(lblRedRelaciones instanceof PanelImagenZoomable)) return;
        Set<String> visibles = clavesNodosVisiblesRedRelacionalVisual();
        if (visibles.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "No hay una RED visible sobre la cual recuperar la disposición.",
                    "Disposición de RED",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Recuperar disposición manual de la RED");
        chooser.setFileFilter(new FileNameExtensionFilter(
                "Disposición de RED BELDELOR (*.beldelor-redlayout)", "beldelor-redlayout"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return;
        File archivo = chooser.getSelectedFile();
        if (archivo == null) return;
        Map<String, Point> actuales = obtenerPosicionesActualesRedRelacionalVisual();
        // The current canvas size is passed to cargar and also bounds the clamping below.
        int[] lienzo = dimensionesLienzoRedRelacionalVisual(actuales);
        try {
            ArchivoDisposicionRedRelacionalVisual.Datos datos =
                    ArchivoDisposicionRedRelacionalVisual.cargar(archivo, lienzo[0], lienzo[1]);
            LinkedHashMap<String, Point> compatibles = new LinkedHashMap<String, Point>();
            for (Map.Entry<String, Point> e : datos.getPosiciones().entrySet()) {
                if (visibles.contains(e.getKey()) && e.getValue() != null) {
                    // Loaded points are clamped to a 24 px margin inside the canvas. On an
                    // 800-wide canvas, x=900 becomes 776 and x=-10 becomes 24. The canvas is at
                    // least 320x240, so the bounds never cross.
                    int x = Math.max(24, Math.min(lienzo[0] - 24, e.getValue().x));
                    int y = Math.max(24, Math.min(lienzo[1] - 24, e.getValue().y));
                    compatibles.put(e.getKey(), new Point(x, y));
                }
            }
            // Returns before any state is touched, so a file with no matching nodes leaves the
            // current layout and locks unchanged.
            if (compatibles.isEmpty()) {
                JOptionPane.showMessageDialog(parent,
                        "La disposición no contiene entidades coincidentes con la RED visible.",
                        "Disposición de RED",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The loaded layout replaces the manual positions instead of merging with them. Locks
            // are kept only for nodes that were actually applied.
            posicionesManualesRedRelacionalVisual.clear();
            posicionesManualesRedRelacionalVisual.putAll(compatibles);
            nodosBloqueadosRedRelacionalVisual.clear();
            for (String clave : datos.getBloqueadas()) {
                if (compatibles.containsKey(clave)) nodosBloqueadosRedRelacionalVisual.add(clave);
            }
            // Undo history is cleared so an undo cannot bring back positions from the layout that
            // was just replaced.
            historialPosicionesRedRelacionalVisual.limpiar();
            actualizarBloqueosEnVisorRedRelacional();
            actualizarRedRelacionalVisualActual();
            // Counts file entries that were not applied, meaning nodes that are not visible or
            // have null points. Math.max keeps the count from going negative.
            int omitidas = Math.max(0, datos.getPosiciones().size() - compatibles.size());
            JOptionPane.showMessageDialog(parent,
                    "Disposición recuperada correctamente.\n"
                            + compatibles.size() + " entidad(es) aplicadas"
                            + (omitidas > 0 ? " · " + omitidas + " no presentes omitidas" : "") + ".",
                    "Disposición de RED",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parent,
                    "No se pudo recuperar la disposición de la RED.\n" + ex.getMessage(),
                    "Disposición de RED",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rendered node regions take priority. Entries with null or blank keys are skipped, keys are
     * trimmed, and a repeated key keeps the last region. When nothing is rendered, the stored
     * manual positions are returned as copies, so callers cannot change the stored Points.
     */
    private Map<String, Point> obtenerPosicionesActualesRedRelacionalVisual() {
        LinkedHashMap<String, Point> salida = new LinkedHashMap<String, Point>();
        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            java.util.List<RegionNodoRedRelacionalVisual> regiones =
                    ((PanelImagenZoomable) lblRedRelaciones).getRegionesNodos();
            if (regiones != null) {
                for (RegionNodoRedRelacionalVisual region : regiones) {
                    if (region == null || region.getClave() == null || region.getClave().trim().isEmpty()) continue;
                    salida.put(region.getClave().trim(), new Point(region.getCentroX(), region.getCentroY()));
                }
            }
        }
        if (salida.isEmpty()) {
            for (Map.Entry<String, Point> e : posicionesManualesRedRelacionalVisual.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    salida.put(e.getKey(), new Point(e.getValue()));
                }
            }
        }
        return salida;
    }

    private Set<String> clavesNodosVisiblesRedRelacionalVisual() {
        return new LinkedHashSet<String>(obtenerPosicionesActualesRedRelacionalVisual().keySet());
    }

    /**
     * Starts from the last render size, or the base size if nothing has been rendered. It then
     * grows so every point has 72 px to its right and below, with a floor of 320x240. With a
     * render width of 800 and a point at x=780, the width becomes 852.
     */
    private int[] dimensionesLienzoRedRelacionalVisual(Map<String, Point> posiciones) {
        int ancho = ultimoAnchoRenderRedRelacionalVisual == null
                ? anchoBaseRedRelacional()
                : ultimoAnchoRenderRedRelacionalVisual.intValue();
        int alto = ultimoAltoRenderRedRelacionalVisual == null
                ? altoBaseRedRelacional()
                : ultimoAltoRenderRedRelacionalVisual.intValue();
        if (posiciones != null) {
            for (Point p : posiciones.values()) {
                if (p == null) continue;
                ancho = Math.max(ancho, p.x + 72);
                alto = Math.max(alto, p.y + 72);
            }
        }
        return new int[] { Math.max(320, ancho), Math.max(240, alto) };
    }

    private void actualizarRedRelacionalVisualActual() {
        // Redraws are skipped while an operation is running or when there is no label.
        if (lblRedRelaciones == null || operacionEnCurso) return;
        // A unified result takes precedence. The historical result is drawn only when no unified
        // one exists, and that result may be null.
        if (ultimoResultadoUnificado != null) {
            actualizarRedRelacionalUnificada(ultimoResultadoUnificado);
            return;
        }
        actualizarRedRelacionalHistorica(ultimoResultado);
    }

}
