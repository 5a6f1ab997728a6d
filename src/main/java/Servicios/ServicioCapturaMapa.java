/*
 * Produces PNG captures of a map preview panel, either the bare map or the map combined with a
 * header, data cards and a list of visible representations, and records each capture. Two entry
 * points share one pipeline: solicitarCaptura drives it through dialogs, while
 * prepararCapturaIntegrada followed by guardarCapturaIntegrada separates building the image from
 * writing it. Each path reframes the panel on the EDT and waits for painting and for the heat map.
 * It then grabs the pixels, restores the previous center and zoom, writes through a temporary file
 * and hashes the result. The capture then goes to the forensic output service, the capture table
 * and the audit table. generarFotogramaGrabacion reuses the grab and wait steps for recording
 * frames, and mostrarRegistros lists stored captures.
 */
package Servicios;

import DAO.AuditoriaDAO;
import DAO.CapturaMapaDAO;

import Modelo.ConfiguracionForenseSesion;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;
import Modelo.RegistroAuditoria;
import Modelo.RegistroCapturaMapa;
import Modelo.SesionModoForense;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ObjetivoCapturaMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.TipoMapaBase;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.jxmapviewer.viewer.GeoPosition;

public class ServicioCapturaMapa {

    /**
     * Capture mode chosen in the dialog. construirRegistro stores the description text as the
     * record's modality, not the constant name, and the forensic detail string carries it too, so
     * renaming a label changes stored data.
     */
    public enum Modalidad {
        SOLO_MAPA("Sólo mapa"),
        MAPA_MAS_DATOS("Mapa + datos de la vista");

        private final String descripcion;

        Modalidad(String descripcion) {
            this.descripcion = descripcion;
        }

        public String getDescripcion() {
            return descripcion;
        }
    }

    /**
     * How the panel is framed before its pixels are grabbed. Every value except MANTENER_VISTA
     * needs a current event, and prepararMapaParaCaptura throws without one. toString returns the
     * description, so the dialog's combo box shows readable labels.
     */
    public enum EncuadreCaptura {
        MANTENER_VISTA("Mantener vista actual"),
        CENTRAR_EVENTO("Centrar en el evento"),
        AJUSTAR_COBERTURA("Ajustar al área de cobertura");

        private final String descripcion;

        EncuadreCaptura(String descripcion) {
            this.descripcion = descripcion;
        }

        public String getDescripcion() {
            return descripcion;
        }

        @Override
        public String toString() {
            return descripcion;
        }
    }

    /**
     * Zoom presets, applied only with CENTRAR_EVENTO. nivel is passed unchanged to
     * centrarEnPoligonoConZoom, so MEDIO sends 6. Both the dialog and SeleccionCaptura fall back
     * to MEDIO when no zoom is given.
     */
    public enum ZoomCaptura {
        CERCANO("Cercano", 4),
        MEDIO("Medio", 6),
        LEJANO("Lejano", 8);

        private final String descripcion;
        private final int nivel;

        ZoomCaptura(String descripcion, int nivel) {
            this.descripcion = descripcion;
            this.nivel = nivel;
        }

        public int getNivel() {
            return nivel;
        }

        @Override
        public String toString() {
            return descripcion;
        }
    }

    /**
     * Compact timestamp for suggested file names: digits only, with one underscore between date
     * and time. It adds no characters that limpiarNombreArchivo would have to replace.
     */
    private static final DateTimeFormatter FORMATO_FECHA_ARCHIVO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Upper bounds for esperarTilesVisiblesParaGrabacion. The OpenStreetMap base gets 6000 ms and
     * any other base type gets 16000 ms, after which the frame is taken with whatever tiles have
     * arrived.
     */
    private static final int ESPERA_MAX_TILES_GRABACION_OSM_MS = 6000;
    private static final int ESPERA_MAX_TILES_GRABACION_IGN_MS = 16000;
    /**
     * Pause between tile-load probes. Under the OpenStreetMap limit this allows at most about 66
     * sleeps of 90 ms, plus the time each probe takes on the EDT.
     */
    private static final int INTERVALO_TILES_GRABACION_MS = 90;
    /**
     * Share of visible tiles that counts as loaded. If the panel reports 0.995 or more, for
     * example 199 of 200 tiles, waiting stops; 198 of 200 (0.99) keeps waiting.
     */
    private static final double UMBRAL_TILES_GRABACION = 0.995d;
    /**
     * Timestamp format of the record's fechaHora. registrarAuditoria copies the same string into
     * the audit entry, so both rows carry the same time text.
     */
    private static final DateTimeFormatter FORMATO_FECHA_REGISTRO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * One DAO of each kind per service instance. insertar and listarUltimos are the only calls
     * made on them here.
     */
    private final CapturaMapaDAO capturaMapaDAO = new CapturaMapaDAO();
    private final AuditoriaDAO auditoriaDAO = new AuditoriaDAO();

    /**
     * Result of prepararCapturaIntegrada, handed back unchanged to guardarCapturaIntegrada. It
     * keeps both the raw map pixels and the image that will be written; under SOLO_MAPA both
     * fields point to the same BufferedImage. encuadre and zoom hold the values already defaulted
     * by SeleccionCaptura, never null.
     */
    public static final class PreparacionCapturaIntegrada {
        private final ObjetivoCapturaMapa objetivo;
        private final Modalidad modalidad;
        private final EncuadreCaptura encuadre;
        private final ZoomCaptura zoom;
        private final boolean resaltarEvento;
        private final BufferedImage imagenMapa;
        private final BufferedImage imagenSalidaPng;
        private final List<MapaPreviewPanel.RepresentacionVisibleCaptura> representaciones;

        /**
         * Private, so within this code instances come only from prepararCapturaIntegrada.
         */
        private PreparacionCapturaIntegrada(ObjetivoCapturaMapa objetivo, Modalidad modalidad, EncuadreCaptura encuadre,
                                            ZoomCaptura zoom, boolean resaltarEvento, BufferedImage imagenMapa,
                                            BufferedImage imagenSalidaPng,
                                            List<MapaPreviewPanel.RepresentacionVisibleCaptura> representaciones) {
            this.objetivo = objetivo;
            this.modalidad = modalidad;
            this.encuadre = encuadre;
            this.zoom = zoom;
            this.resaltarEvento = resaltarEvento;
            this.imagenMapa = imagenMapa;
            this.imagenSalidaPng = imagenSalidaPng;
            // The list is copied and wrapped, so later changes to the caller's list do not alter
            // the count written to the audit. Null becomes an empty list, so
            // getRepresentaciones().size() in guardarCapturaIntegrada cannot throw.
            this.representaciones = representaciones == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(representaciones));
        }

        public ObjetivoCapturaMapa getObjetivo() {
            return objetivo;
        }

        public Modalidad getModalidad() {
            return modalidad;
        }

        public EncuadreCaptura getEncuadre() {
            return encuadre;
        }

        public ZoomCaptura getZoom() {
            return zoom;
        }

        public boolean isResaltarEvento() {
            return resaltarEvento;
        }

        public BufferedImage getImagenMapa() {
            return imagenMapa;
        }

        public BufferedImage getImagenSalidaPng() {
            return imagenSalidaPng;
        }

        public List<MapaPreviewPanel.RepresentacionVisibleCaptura> getRepresentaciones() {
            return representaciones;
        }
    }

    /**
     * First half of the split flow: frames, grabs and composes the image without touching the disk
     * or the forensic services, and returns everything guardarCapturaIntegrada needs. Exceptions
     * reach the caller and no dialog is shown. A null modalidad is treated as MAPA_MAS_DATOS, and
     * null encuadre and zoom become MANTENER_VISTA and MEDIO inside SeleccionCaptura.
     */
    public PreparacionCapturaIntegrada prepararCapturaIntegrada(ObjetivoCapturaMapa objetivo,
                                                                Modalidad modalidad,
                                                                EncuadreCaptura encuadre,
                                                                ZoomCaptura zoom,
                                                                boolean resaltarEvento,
                                                                String momentoMapa,
                                                                String modoTemporal,
                                                                String rangoActivo) throws Exception {
        if (objetivo == null || objetivo.getMapaPanel() == null) {
            throw new IllegalArgumentException("El mapa seleccionado no está disponible.");
        }

        Modalidad modalidadReal = modalidad == null ? Modalidad.MAPA_MAS_DATOS : modalidad;
        SeleccionCaptura seleccion = new SeleccionCaptura(objetivo, modalidadReal, encuadre, zoom, resaltarEvento);
        // Center and zoom are saved before any reframing, so the user's view can be put back
        // whether the capture succeeds or fails.
        GeoPosition centroAnterior = objetivo.getMapaPanel().getCentroActual();
        int zoomAnterior = objetivo.getMapaPanel().getZoomActual();
        boolean restaurado = false;
        try {
            prepararMapaParaCaptura(seleccion);
            BufferedImage imagenMapa = capturarComponente(objetivo.getMapaPanel());
            // Representations are read right after the grab and before the restore, while the
            // panel still shows the capture framing and target event. That way the list matches
            // the pixels in imagenMapa.
            List<MapaPreviewPanel.RepresentacionVisibleCaptura> representaciones =
                    objetivo.getMapaPanel().obtenerRepresentacionesVisiblesCaptura();
            // The view is restored as soon as the pixels are taken, before composition. The flag
            // then stops the finally block from restoring a second time.
            restaurarMapaTrasCaptura(objetivo, centroAnterior, zoomAnterior);
            restaurado = true;
            BufferedImage imagenSalida = modalidadReal == Modalidad.SOLO_MAPA
                    ? imagenMapa
                    : componerCapturaMapaConDatos(imagenMapa, objetivo, momentoMapa, modoTemporal, rangoActivo,
                    seleccion.encuadre, seleccion.resaltarEvento, representaciones);
            return new PreparacionCapturaIntegrada(objetivo, modalidadReal, seleccion.encuadre, seleccion.zoom,
                    seleccion.resaltarEvento, imagenMapa, imagenSalida, representaciones);
        } finally {
            // Runs only when framing, grabbing or reading the representations threw. This keeps an
            // exception before the restore from leaving the panel in capture framing.
            if (!restaurado) {
                restaurarMapaTrasCaptura(objetivo, centroAnterior, zoomAnterior);
            }
        }
    }

    /**
     * Second half of the split flow: writes the prepared image to destino and records it. The
     * order matters: the forensic output is opened, the PNG is written and moved into place, and
     * the SHA-256 is taken from the final file. Only after the forensic output is confirmed are
     * the capture table and the audit written. An exception in writing, hashing or confirming
     * marks the forensic output as failed and is rethrown.
     */
    public RegistroCapturaMapa guardarCapturaIntegrada(File destino,
                                                       PreparacionCapturaIntegrada preparacion,
                                                       String momentoMapa,
                                                       String modoTemporal,
                                                       String rangoActivo,
                                                       SesionModoForense sesionForense) throws Exception {
        if (destino == null || preparacion == null || preparacion.getImagenSalidaPng() == null) {
            throw new IllegalArgumentException("La captura preparada o el destino no son válidos.");
        }

        // destino is whatever the caller passes, not necessarily inside a folder that
        // seleccionarDestino created. The mkdirs result is not checked, so a folder that cannot be
        // created shows up later as a write failure.
        File padre = destino.getParentFile();
        if (padre != null && !padre.exists()) {
            padre.mkdirs();
        }

        ServicioBlindajeExportacionForense blindaje = new ServicioBlindajeExportacionForense();
        ServicioBlindajeExportacionForense.SesionSalida salidaForense = null;
        // The temporary file sits next to destino with ".tmp" appended, e.g. captura.png.tmp, so
        // the final move stays within one folder. If destino has no parent, both paths resolve
        // against the working directory.
        File temporal = new File(destino.getParentFile(), destino.getName() + ".tmp");
        try {
            // The detail text joins the map name, the modality description and the moment with ";
            // ". prepararSalida runs before any pixel is written, so if it throws nothing reaches
            // the disk.
            salidaForense = blindaje.prepararSalida(
                    "CAPTURA_MAPA",
                    "PNG",
                    "MAPA / CAPTURA INTEGRADA",
                    destino,
                    1,
                    "Mapa=" + preparacion.getObjetivo().getNombreMapa()
                            + "; modalidad=" + preparacion.getModalidad().getDescripcion()
                            + "; momento=" + safe(momentoMapa, ""));

            // Se escribe primero en un temporal y luego se reemplaza el destino
            if (!ImageIO.write(preparacion.getImagenSalidaPng(), "png", temporal)) {
                throw new IllegalStateException("No se encontró un codificador PNG disponible.");
            }
            // REPLACE_EXISTING lets a capture overwrite an existing PNG. The file at destino is
            // replaced only after the whole image has been encoded into the temporary file.
            Files.move(temporal.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The hash is computed from the file on disk after the move. It therefore covers
            // exactly the bytes the PNG encoder produced and matches a later hash of that same
            // file.
            String sha256 = calcularSha256(destino);

            RegistroCapturaMapa registro = construirRegistro(destino, sha256, preparacion.getObjetivo(),
                    preparacion.getModalidad(), momentoMapa, modoTemporal, rangoActivo, sesionForense);
            // Confirmation carries the map name and the hash through the record, after
            // construirRegistro has set both.
            blindaje.confirmarSalida(salidaForense, destino, 1, 0,
                    "Captura integrada del Mapa generada correctamente.",
                    "Producto=CAPTURA_MAPA; mapa=" + registro.getNombreMapa() + "; sha256=" + registro.getSha256());
            // The capture table is a second copy. A failure here is only printed to stderr and
            // does not fail the capture, since the forensic output was already confirmed above.
            try {
                capturaMapaDAO.insertar(registro);
            } catch (Exception exLegacy) {
                System.err.println("[FORENSE][MAPA] No se pudo duplicar la captura en capturas_mapa; la salida forense canónica ya quedó registrada. " + exLegacy.getMessage());
            }
            // The representation count comes from the preparation, so it reflects the framing at
            // that time. The layer description, in contrast, is read from the panel now and
            // reflects its current layer switches.
            registrarAuditoria(registro, sesionForense, preparacion.getRepresentaciones().size(),
                    construirDescripcionCapas(preparacion.getObjetivo()));
            return registro;
        } catch (Exception ex) {
            // salidaForense is still null here when prepararSalida itself threw. It is passed as
            // it is, and the original exception is then rethrown unchanged.
            blindaje.fallarSalida(salidaForense, destino, "Falló la captura integrada del Mapa.", "Producto=CAPTURA_MAPA", ex);
            throw ex;
        } finally {
            // Deletes a leftover temporary file, which remains only when encoding or the move
            // failed. After a successful move the temporary path no longer exists.
            if (temporal.exists()) {
                temporal.delete();
            }
        }
    }

    /**
     * Interactive flow in one call: the selection dialog, the save dialog, then capture, write,
     * hash and registration, each reported through message dialogs. Returns the stored record on
     * success. Returns null when there are no maps, when the user cancels either dialog, or when a
     * step inside the try fails; those failures are shown in a dialog instead of thrown.
     */
    public RegistroCapturaMapa solicitarCaptura(Component padre,
                                                List<ObjetivoCapturaMapa> objetivos,
                                                String momentoMapa,
                                                String modoTemporal,
                                                String rangoActivo,
                                                SesionModoForense sesionForense) {
        if (objetivos == null || objetivos.isEmpty()) {
            JOptionPane.showMessageDialog(padre, "No hay mapas disponibles para capturar.",
                    "BELDELOR - Capturar mapa", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // The returned selection already has encuadre and zoom defaulted, so the steps below use
        // them without null checks.
        SeleccionCaptura seleccion = mostrarDialogoSeleccion(padre, objetivos);
        if (seleccion == null) {
            return null;
        }

        File destino = seleccionarDestino(padre, seleccion.objetivo, seleccion.modalidad);
        if (destino == null) {
            return null;
        }

        // Precondition: the chosen target must have a panel, since its center and zoom are read
        // here, before the try block.
        GeoPosition centroAnterior = seleccion.objetivo.getMapaPanel().getCentroActual();
        int zoomAnterior = seleccion.objetivo.getMapaPanel().getZoomActual();
        boolean mapaRestaurado = false;
        ServicioBlindajeExportacionForense blindaje = new ServicioBlindajeExportacionForense();
        ServicioBlindajeExportacionForense.SesionSalida salidaForense = null;

        try {
            // The forensic output is opened before the map is reframed. A failure in
            // prepararSalida therefore stops the capture before the panel moves, and the catch
            // below reports it through fallarSalida and a dialog.
            salidaForense = blindaje.prepararSalida(
                    "CAPTURA_MAPA",
                    "PNG",
                    "MAPA / CAPTURA",
                    destino,
                    1,
                    "Mapa=" + seleccion.objetivo.getNombreMapa()
                            + "; modalidad=" + seleccion.modalidad.getDescripcion()
                            + "; momento=" + safe(momentoMapa, ""));

            // From here the sequence matches prepararCapturaIntegrada: frame and wait, grab, read
            // the representations under the same framing, then restore the view before composing.
            prepararMapaParaCaptura(seleccion);
            BufferedImage imagenMapa = capturarComponente(seleccion.objetivo.getMapaPanel());
            List<MapaPreviewPanel.RepresentacionVisibleCaptura> representacionesCapturadas =
                    seleccion.objetivo.getMapaPanel().obtenerRepresentacionesVisiblesCaptura();
            restaurarMapaTrasCaptura(seleccion.objetivo, centroAnterior, zoomAnterior);
            mapaRestaurado = true;

            BufferedImage salida = seleccion.modalidad == Modalidad.SOLO_MAPA
                    ? imagenMapa
                    : componerCapturaMapaConDatos(imagenMapa, seleccion.objetivo, momentoMapa, modoTemporal,
                    rangoActivo, seleccion.encuadre, seleccion.resaltarEvento, representacionesCapturadas);

            // Same temporary-file scheme as guardarCapturaIntegrada. The PNG is encoded beside the
            // destination and only then moved over it, so a failed encode leaves an existing file
            // at destino untouched.
            File temporal = new File(destino.getParentFile(), destino.getName() + ".tmp");
            if (!ImageIO.write(salida, "png", temporal)) {
                throw new IllegalStateException("No se encontró un codificador PNG disponible.");
            }
            Files.move(temporal.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String sha256 = calcularSha256(destino);

            RegistroCapturaMapa registro = construirRegistro(destino, sha256, seleccion.objetivo, seleccion.modalidad,
                    momentoMapa, modoTemporal, rangoActivo, sesionForense);
            blindaje.confirmarSalida(salidaForense, destino, 1, 0,
                    "Captura del Mapa generada correctamente.",
                    "Producto=CAPTURA_MAPA; mapa=" + registro.getNombreMapa() + "; sha256=" + registro.getSha256());
            try {
                capturaMapaDAO.insertar(registro);
            } catch (Exception exLegacy) {
                System.err.println("[FORENSE][MAPA] No se pudo duplicar la captura en capturas_mapa; la salida forense canónica ya quedó registrada. " + exLegacy.getMessage());
            }

            registrarAuditoria(registro, sesionForense, representacionesCapturadas.size(),
                    construirDescripcionCapas(seleccion.objetivo));
            // The success dialog shows the absolute path and the full 64-character hex hash, the
            // same values the record stores.
            JOptionPane.showMessageDialog(padre, "Captura generada correctamente.\n\nArchivo:\n"
                            + destino.getAbsolutePath() + "\n\nSHA-256:\n" + sha256,
                    "BELDELOR - Captura generada", JOptionPane.INFORMATION_MESSAGE);
            return registro;
        } catch (Exception ex) {
            // Any failure inside the try lands here, including a heat map that does not finish
            // within its wait. The forensic output is marked failed, the message is shown and null
            // is returned; the finally block still restores the view.
            blindaje.fallarSalida(salidaForense, destino, "Falló la captura del Mapa.", "Producto=CAPTURA_MAPA", ex);
            JOptionPane.showMessageDialog(padre, "No se pudo generar la captura del Mapa.\n\nDetalle: "
                            + ex.getMessage(), "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
            return null;
        } finally {
            if (!mapaRestaurado) {
                restaurarMapaTrasCaptura(seleccion.objetivo, centroAnterior, zoomAnterior);
            }
        }
    }

    /**
     * Builds one recording frame without reframing: it keeps the current view, optionally marks
     * the current event, waits for visible tiles and grabs the panel. With incluirDatos,
     * componerMapaConDatos adds a 440-pixel data column on the right instead of the stacked layout
     * used for still captures. Unlike still captures, it does not wait for the heat map.
     */
    public BufferedImage generarFotogramaGrabacion(ObjetivoCapturaMapa objetivo,
                                                   String momentoMapa,
                                                   String modoTemporal,
                                                   String rangoActivo,
                                                   boolean incluirDatos,
                                                   boolean resaltarEvento) throws Exception {
        if (objetivo == null || objetivo.getMapaPanel() == null) {
            throw new IllegalArgumentException("El mapa seleccionado no está disponible.");
        }

        // The current event is read once here, and this same reference is captured by the EDT task
        // below.
        PoligonoCoberturaVP evento = objetivo.getEventoActual();
        try {
            // The target event is set and the panel painted at once, in a single EDT task.
            // Highlighting is requested only when an event exists, so a null evento is always
            // passed with false.
            ejecutarEnEdtSincrono(() -> {
                objetivo.getMapaPanel().setEventoObjetivoCaptura(evento, resaltarEvento && evento != null);
                objetivo.getMapaPanel().doLayout();
                objetivo.getMapaPanel().repaint();
                objetivo.getMapaPanel().paintImmediately(0, 0,
                        Math.max(1, objetivo.getMapaPanel().getWidth()),
                        Math.max(1, objetivo.getMapaPanel().getHeight()));
            });
            // The tile wait probes the panel in separate EDT tasks and sleeps on the calling
            // thread between probes.
            esperarTilesVisiblesParaGrabacion(objetivo.getMapaPanel());
            BufferedImage mapa = capturarComponente(objetivo.getMapaPanel());
            // Without data, the frame is the raw grab at the panel's own size.
            if (!incluirDatos) {
                return mapa;
            }
            return componerMapaConDatos(mapa, objetivo, momentoMapa, modoTemporal, rangoActivo,
                    EncuadreCaptura.MANTENER_VISTA, resaltarEvento);
        } finally {
            // The target event is cleared even when waiting or grabbing threw. A failure while
            // clearing is only printed, so it cannot hide the original exception.
            try {
                ejecutarEnEdtSincrono(() -> objetivo.getMapaPanel().limpiarEventoObjetivoCaptura());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Polls the panel's share of loaded visible tiles until it reaches UMBRAL_TILES_GRABACION or
     * the time limit passes, then forces one more synchronous paint. Reaching the limit is not an
     * error; the frame is simply taken with what has loaded. Each probe also calls repaint so
     * newly arrived tiles get drawn.
     */
    private void esperarTilesVisiblesParaGrabacion(MapaPreviewPanel mapaPanel) throws Exception {
        if (mapaPanel == null) {
            return;
        }

        // Any base type other than OPENSTREETMAP gets the longer limit, including a null type.
        int esperaMaxima = mapaPanel.getTipoMapaBase() == TipoMapaBase.OPENSTREETMAP
                ? ESPERA_MAX_TILES_GRABACION_OSM_MS
                : ESPERA_MAX_TILES_GRABACION_IGN_MS;
        long limite = System.currentTimeMillis() + esperaMaxima;
        double proporcion = 0d;

        // Espera hasta que casi todos los tiles visibles estén cargados o se agote el tiempo
        while (true) {
            // A one-element array carries the value out of the lambda, which can only capture
            // effectively final locals. Because invokeAndWait returns only after the task ran, the
            // write is visible when it is read below.
            final double[] valor = new double[]{0d};
            ejecutarEnEdtSincrono(() -> {
                valor[0] = mapaPanel.getProporcionTilesVisiblesCargados();
                mapaPanel.repaint();
            });
            proporcion = valor[0];

            // The limit is checked after the probe, so at least one probe runs even when the limit
            // is already past.
            if (proporcion >= UMBRAL_TILES_GRABACION || System.currentTimeMillis() >= limite) {
                break;
            }
            Thread.sleep(INTERVALO_TILES_GRABACION_MS);
        }

        // A final layout and immediate paint, so the pixels grabbed next include tiles that loaded
        // during the last interval.
        ejecutarEnEdtSincrono(() -> {
            mapaPanel.doLayout();
            mapaPanel.repaint();
            mapaPanel.paintImmediately(0, 0,
                    Math.max(1, mapaPanel.getWidth()),
                    Math.max(1, mapaPanel.getHeight()));
        });
    }

    /**
     * Shows stored capture records in a modal, read-only table with buttons to open the image, its
     * folder or a detail view. If the query fails, an error dialog appears and no table is shown.
     * The dialog is application-modal, so setVisible at the end blocks until it is closed.
     */
    public void mostrarRegistros(Component padre) {
        List<RegistroCapturaMapa> registros;
        try {
            // Asks the DAO for at most 500 records.
            registros = capturaMapaDAO.listarUltimos(500);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(padre, "No se pudieron consultar los registros de captura.\n\nDetalle: "
                            + ex.getMessage(), "BELDELOR - Registros de captura", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The dialog is owned by padre only when padre is itself a Window; any other component
        // leaves it without an owner. It is still centered on padre further down.
        JDialog dialogo = new JDialog(padre instanceof Window ? (Window) padre : null,
                "BELDELOR - Registros de Captura", Dialog.ModalityType.APPLICATION_MODAL);
        dialogo.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialogo.setLayout(new BorderLayout(8, 8));

        // Overriding isCellEditable to return false keeps every cell read-only, so the table
        // cannot change the values it shows.
        DefaultTableModel modelo = new DefaultTableModel(new Object[]{"Fecha/Hora", "Mapa", "Modalidad", "Evento", "Forense", "Archivo"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Rows are added in the order of registros, so model row i always describes
        // registros.get(i). obtenerRegistroSeleccionado relies on that.
        for (RegistroCapturaMapa r : registros) {
            modelo.addRow(new Object[]{r.getFechaHora(), r.getNombreMapa(), r.getModalidad(),
                    r.getIdEvento() == null ? "--" : r.getIdEvento(), r.isModoForenseActivo() ? "Sí" : "No",
                    r.getArchivo()});
        }
        JTable tabla = new JTable(modelo);
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabla.setRowHeight(24);
        // Sorting is enabled, so view row indexes differ from model indexes once a header is
        // clicked. Every selection lookup therefore goes through obtenerRegistroSeleccionado,
        // which converts them.
        tabla.setAutoCreateRowSorter(true);
        JScrollPane scroll = new JScrollPane(tabla);
        scroll.setPreferredSize(new Dimension(980, 360));
        dialogo.add(scroll, BorderLayout.CENTER);

        JLabel ayuda = new JLabel("Las capturas se registran con SHA-256 y, si corresponde, con la sesión forense activa.");
        JPanel norte = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 5));
        norte.add(ayuda);
        dialogo.add(norte, BorderLayout.NORTH);

        JButton btnAbrir = new JButton("ABRIR IMAGEN");
        JButton btnCarpeta = new JButton("ABRIR CARPETA");
        JButton btnDetalles = new JButton("DETALLES");
        JButton btnCerrar = new JButton("CERRAR");

        // Enables the three row actions only while a row is selected. It runs once here so they
        // start disabled, and again on every selection change.
        Runnable actualizar = () -> {
            boolean hay = tabla.getSelectedRow() >= 0;
            btnAbrir.setEnabled(hay);
            btnCarpeta.setEnabled(hay);
            btnDetalles.setEnabled(hay);
        };
        tabla.getSelectionModel().addListSelectionListener(e -> actualizar.run());
        actualizar.run();

        btnAbrir.addActionListener(e -> {
            RegistroCapturaMapa r = obtenerRegistroSeleccionado(tabla, registros);
            if (r != null) abrirArchivo(padre, new File(r.getArchivo()));
        });
        // Opens the folder that holds the image rather than the image itself. A path with no
        // parent does nothing.
        btnCarpeta.addActionListener(e -> {
            RegistroCapturaMapa r = obtenerRegistroSeleccionado(tabla, registros);
            if (r != null) {
                File archivo = new File(r.getArchivo());
                File carpeta = archivo.getParentFile();
                if (carpeta != null) abrirArchivo(padre, carpeta);
            }
        });
        btnDetalles.addActionListener(e -> {
            RegistroCapturaMapa r = obtenerRegistroSeleccionado(tabla, registros);
            if (r != null) mostrarDetalleRegistro(padre, r);
        });
        // A left-button double click opens the image, the same as ABRIR IMAGEN.
        tabla.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    RegistroCapturaMapa r = obtenerRegistroSeleccionado(tabla, registros);
                    if (r != null) abrirArchivo(padre, new File(r.getArchivo()));
                }
            }
        });
        btnCerrar.addActionListener(e -> dialogo.dispose());

        JPanel sur = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        sur.add(btnAbrir);
        sur.add(btnCarpeta);
        sur.add(btnDetalles);
        sur.add(btnCerrar);
        dialogo.add(sur, BorderLayout.SOUTH);

        dialogo.pack();
        dialogo.setMinimumSize(new Dimension(900, 460));
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
    }

    /**
     * Builds the capture options panel inside a confirm dialog and returns the choice, or null on
     * cancel or when no map is selected. The controls depend on each other. Without a current
     * event only MANTENER_VISTA is allowed and highlighting is off. Zoom is enabled only with an
     * event and CENTRAR_EVENTO.
     */
    private SeleccionCaptura mostrarDialogoSeleccion(Component padre, List<ObjetivoCapturaMapa> objetivos) {
        JComboBox<ObjetivoCapturaMapa> cmbObjetivo = new JComboBox<>(objetivos.toArray(new ObjetivoCapturaMapa[0]));
        cmbObjetivo.setPreferredSize(new Dimension(430, 28));

        JRadioButton rbSoloMapa = new JRadioButton("Sólo mapa", true);
        JRadioButton rbMapaDatos = new JRadioButton("Mapa + datos de la vista");
        ButtonGroup grupo = new ButtonGroup();
        grupo.add(rbSoloMapa);
        grupo.add(rbMapaDatos);

        JComboBox<EncuadreCaptura> cmbEncuadre = new JComboBox<>(EncuadreCaptura.values());
        cmbEncuadre.setSelectedItem(EncuadreCaptura.MANTENER_VISTA);
        cmbEncuadre.setPreferredSize(new Dimension(250, 28));

        JComboBox<ZoomCaptura> cmbZoom = new JComboBox<>(ZoomCaptura.values());
        cmbZoom.setSelectedItem(ZoomCaptura.MEDIO);
        cmbZoom.setPreferredSize(new Dimension(150, 28));

        JCheckBox chkResaltar = new JCheckBox("Resaltar claramente el evento descrito en la captura", false);
        JLabel lblEvento = new JLabel();
        JLabel lblAyudaEncuadre = new JLabel("El encuadre se aplica sólo para generar la imagen y luego se restaura la vista del mapa.");

        // Recomputes every dependent control from the current combo and radio state. It only reads
        // state and sets it, so running it several times in a row gives the same result. It runs
        // after each change and once at the end of setup.
        Runnable actualizarControles = () -> {
            ObjetivoCapturaMapa objetivoSeleccionado = (ObjetivoCapturaMapa) cmbObjetivo.getSelectedItem();
            boolean hayEvento = objetivoSeleccionado != null && objetivoSeleccionado.tieneEventoActual();
            if (hayEvento) {
                PoligonoCoberturaVP poligono = objetivoSeleccionado.getEventoActual();
                Integer id = poligono.getIdEvento();
                String contexto = poligono.getDescripcionContexto();
                String celda = poligono.getIdCelda();
                String texto = "Evento que se documentará: " + (id == null ? "sin ID" : "ID " + id)
                        + " · " + safe(contexto, "GENERAL") + " · Celda " + safe(celda, "--");
                lblEvento.setText(texto);
                rbMapaDatos.setEnabled(true);
                cmbEncuadre.setEnabled(true);
                chkResaltar.setEnabled(true);
            } else {
                // Without an event the framing is forced back to MANTENER_VISTA, so
                // prepararMapaParaCaptura will not reject the selection. Highlighting is also
                // cleared and disabled.
                lblEvento.setText("Vista agregada: no se definirá un evento objetivo en la captura.");
                rbMapaDatos.setEnabled(true);
                cmbEncuadre.setSelectedItem(EncuadreCaptura.MANTENER_VISTA);
                cmbEncuadre.setEnabled(false);
                cmbZoom.setEnabled(false);
                chkResaltar.setSelected(false);
                chkResaltar.setEnabled(false);
            }
            // Zoom is decided last, after the framing may have been reset above. For example, with
            // an event and AJUSTAR_COBERTURA the zoom combo is disabled.
            EncuadreCaptura encuadre = (EncuadreCaptura) cmbEncuadre.getSelectedItem();
            cmbZoom.setEnabled(hayEvento && encuadre == EncuadreCaptura.CENTRAR_EVENTO);
        };

        // Switching maps while "Mapa + datos" is selected proposes AJUSTAR_COBERTURA. If the new
        // map has no event, actualizarControles puts MANTENER_VISTA back.
        cmbObjetivo.addActionListener(e -> {
            if (rbMapaDatos.isSelected()) {
                cmbEncuadre.setSelectedItem(EncuadreCaptura.AJUSTAR_COBERTURA);
            }
            actualizarControles.run();
        });
        cmbEncuadre.addActionListener(e -> actualizarControles.run());
        // Choosing "Mapa + datos" for a map with an event presets AJUSTAR_COBERTURA and turns
        // highlighting on. These are only defaults; the user can still change them before
        // confirming.
        rbMapaDatos.addActionListener(e -> {
            ObjetivoCapturaMapa objetivoSeleccionado = (ObjetivoCapturaMapa) cmbObjetivo.getSelectedItem();
            if (objetivoSeleccionado != null && objetivoSeleccionado.tieneEventoActual()) {
                cmbEncuadre.setSelectedItem(EncuadreCaptura.AJUSTAR_COBERTURA);
                chkResaltar.setSelected(true);
            }
            actualizarControles.run();
        });
        rbSoloMapa.addActionListener(e -> actualizarControles.run());
        actualizarControles.run();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JPanel filaMapa = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        filaMapa.add(new JLabel("Mapa a capturar:"));
        filaMapa.add(cmbObjetivo);

        JPanel filaModalidad = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
        filaModalidad.add(rbSoloMapa);
        filaModalidad.add(rbMapaDatos);

        JPanel filaEvento = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        filaEvento.add(lblEvento);

        JPanel filaEncuadre = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        filaEncuadre.add(new JLabel("Encuadre:"));
        filaEncuadre.add(cmbEncuadre);
        filaEncuadre.add(new JLabel("Zoom:"));
        filaEncuadre.add(cmbZoom);

        JPanel filaResaltado = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        filaResaltado.add(chkResaltar);

        JPanel filaAyuda = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        filaAyuda.add(lblAyudaEncuadre);

        panel.add(filaMapa);
        panel.add(filaModalidad);
        panel.add(filaEvento);
        panel.add(filaEncuadre);
        panel.add(filaResaltado);
        panel.add(filaAyuda);

        // showConfirmDialog blocks until the user answers. Closing the window returns
        // CLOSED_OPTION, which is handled like cancel.
        int opcion = JOptionPane.showConfirmDialog(padre, panel, "BELDELOR - Capturar mapa",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (opcion != JOptionPane.OK_OPTION) {
            return null;
        }

        ObjetivoCapturaMapa objetivo = (ObjetivoCapturaMapa) cmbObjetivo.getSelectedItem();
        if (objetivo == null) {
            return null;
        }
        // The zoom is read even while its combo is disabled. prepararMapaParaCaptura applies it
        // only for CENTRAR_EVENTO.
        Modalidad modalidad = rbMapaDatos.isSelected() ? Modalidad.MAPA_MAS_DATOS : Modalidad.SOLO_MAPA;
        EncuadreCaptura encuadre = (EncuadreCaptura) cmbEncuadre.getSelectedItem();
        if (encuadre == null) {
            encuadre = EncuadreCaptura.MANTENER_VISTA;
        }
        ZoomCaptura zoom = (ZoomCaptura) cmbZoom.getSelectedItem();
        if (zoom == null) {
            zoom = ZoomCaptura.MEDIO;
        }
        return new SeleccionCaptura(objetivo, modalidad, encuadre, zoom, chkResaltar.isSelected());
    }

    /**
     * Asks for the PNG destination in the BELDELOR/Capturas folder under the user's home directory,
     * creating the folder if needed. The suggested name follows
     * BELDELOR_<map>_yyyyMMdd_HHmmss[_DATOS].png. Returns null on cancel or when the user refuses
     * to overwrite.
     */
    private File seleccionarDestino(Component padre, ObjetivoCapturaMapa objetivo, Modalidad modalidad) {
        File carpeta = new File(System.getProperty("user.home") + File.separator + "BELDELOR" + File.separator + "Capturas");
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }

        JFileChooser chooser = new JFileChooser(carpeta);
        chooser.setDialogTitle("Guardar captura del Mapa");
        chooser.setFileFilter(new FileNameExtensionFilter("Imagen PNG (*.png)", "png"));
        chooser.setAcceptAllFileFilterUsed(false);
        // For example, a map named "Mapa Norte" captured with data gets a name like
        // BELDELOR_Mapa_Norte_<timestamp>_DATOS.png, with the space replaced by
        // limpiarNombreArchivo.
        String nombre = "BELDELOR_" + limpiarNombreArchivo(objetivo.getNombreMapa()) + "_"
                + LocalDateTime.now().format(FORMATO_FECHA_ARCHIVO)
                + (modalidad == Modalidad.MAPA_MAS_DATOS ? "_DATOS" : "") + ".png";
        chooser.setSelectedFile(new File(carpeta, nombre));

        if (chooser.showSaveDialog(padre) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File archivo = chooser.getSelectedFile();
        if (archivo == null) {
            return null;
        }
        // The extension check ignores case, so "captura.PNG" is kept while "captura" becomes
        // "captura.png". The overwrite question below is asked about the name after this change.
        if (!archivo.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
            archivo = new File(archivo.getParentFile(), archivo.getName() + ".png");
        }
        if (archivo.exists()) {
            int respuesta = JOptionPane.showConfirmDialog(padre, "El archivo ya existe. ¿Desea reemplazarlo?",
                    "BELDELOR - Capturar mapa", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (respuesta != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        return archivo;
    }

    /**
     * Applies the chosen framing and capture target on the EDT, then waits for painting and, when
     * that layer is shown, for the heat map. A framing other than MANTENER_VISTA without a current
     * event throws before the panel is touched. The pause is 900 ms after a framing change and 120
     * ms otherwise. It is followed by up to 3500 ms for the heat map, which throws if it is not
     * ready in time.
     */
    private void prepararMapaParaCaptura(SeleccionCaptura seleccion) throws Exception {
        if (seleccion == null || seleccion.objetivo == null) {
            return;
        }

        PoligonoCoberturaVP evento = seleccion.objetivo.getEventoActual();
        if (seleccion.encuadre != EncuadreCaptura.MANTENER_VISTA && evento == null) {
            throw new IllegalStateException("El encuadre seleccionado requiere un evento actual.");
        }

        ejecutarEnEdtSincrono(() -> {
            // seleccion.encuadre is never null because SeleccionCaptura defaults it, so this
            // switch cannot fail on a null value.
            switch (seleccion.encuadre) {
                case CENTRAR_EVENTO:
                    seleccion.objetivo.getMapaPanel().centrarEnPoligonoConZoom(evento, seleccion.zoom.getNivel());
                    break;
                case AJUSTAR_COBERTURA:
                    seleccion.objetivo.getMapaPanel().centrarEnPoligono(evento, true);
                    break;
                case MANTENER_VISTA:
                default:
                    break;
            }
            // The target is set even with MANTENER_VISTA, where evento may be null.
            // restaurarMapaTrasCaptura clears it again after the grab.
            seleccion.objetivo.getMapaPanel().setEventoObjetivoCaptura(evento, seleccion.resaltarEvento, true);
        });

        boolean cambioVista = seleccion.encuadre != EncuadreCaptura.MANTENER_VISTA;
        esperarEstabilizacionVisual(seleccion.objetivo.getMapaPanel(), cambioVista ? 900 : 120);
        esperarMapaCalorActualParaCaptura(seleccion.objetivo.getMapaPanel(), 3500);
    }

    /**
     * Clears the capture target and reapplies the saved center and zoom in one EDT task. Failures
     * are only printed, so it can run from finally blocks without replacing an exception already
     * in flight.
     */
    private void restaurarMapaTrasCaptura(ObjetivoCapturaMapa objetivo, GeoPosition centroAnterior, int zoomAnterior) {
        if (objetivo == null || objetivo.getMapaPanel() == null) {
            return;
        }
        try {
            ejecutarEnEdtSincrono(() -> {
                objetivo.getMapaPanel().limpiarEventoObjetivoCaptura();
                objetivo.getMapaPanel().aplicarVista(centroAnterior, zoomAnterior);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns at once when the heat map layer is hidden. Otherwise it asks for an immediate render
     * and polls readiness about every 50 ms, requesting a render again on each miss, until the
     * panel reports the heat map ready for the current view. The limit is at least 250 ms; 3500 ms
     * allows roughly 70 polls. A timeout throws, which stops the capture rather than saving an
     * image whose heat map is still updating.
     */
    private void esperarMapaCalorActualParaCaptura(MapaPreviewPanel mapa, int esperaMaximaMs) throws Exception {
        if (mapa == null || !mapa.isMostrarMapaCalor()) {
            return;
        }
        ejecutarEnEdtSincrono(mapa::solicitarRenderMapaCalorInmediato);
        // The deadline uses nanoTime, which does not jump when the system clock is changed, unlike
        // the currentTimeMillis used in esperarTilesVisiblesParaGrabacion.
        long limite = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(250, esperaMaximaMs));
        while (System.nanoTime() < limite) {
            final boolean[] listo = new boolean[1];
            ejecutarEnEdtSincrono(() -> listo[0] = mapa.isMapaCalorListoParaVistaActual());
            // Once the heat map is ready, the panel is laid out and painted immediately, so the
            // grab that follows includes it.
            if (listo[0]) {
                ejecutarEnEdtSincrono(() -> {
                    mapa.doLayout();
                    mapa.repaint();
                    mapa.paintImmediately(0, 0, Math.max(1, mapa.getWidth()), Math.max(1, mapa.getHeight()));
                });
                return;
            }
            ejecutarEnEdtSincrono(mapa::solicitarRenderMapaCalorInmediato);
            esperarIntervaloSinBloquearEdt(50);
        }
        throw new IllegalStateException("El Mapa de Calor todavía se está actualizando para la vista actual. Intente nuevamente en unos instantes.");
    }

    /**
     * Off the EDT it simply sleeps; zero or negative input is raised to 1 ms.
     */
    private void esperarIntervaloSinBloquearEdt(int milisegundos) throws InterruptedException {
        int espera = Math.max(1, milisegundos);
        if (EventQueue.isDispatchThread()) {
            // En el EDT se usa un bucle secundario para seguir procesando eventos durante la espera
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            // The Swing timer fires once on the EDT and exits the secondary loop. enter() returns
            // only after that, while other events keep being dispatched.
            Timer timer = new Timer(espera, e -> loop.exit());
            timer.setRepeats(false);
            timer.start();
            loop.enter();
        } else {
            Thread.sleep(espera);
        }
    }

    /**
     * Lays out and paints the component synchronously, then pauses for the given time so painting
     * can settle before the grab. Zero or negative time skips the pause but still paints. On the
     * EDT the pause uses the same secondary-loop technique as esperarIntervaloSinBloquearEdt.
     */
    private void esperarEstabilizacionVisual(Component componente, int milisegundos) throws Exception {
        ejecutarEnEdtSincrono(() -> {
            componente.doLayout();
            componente.repaint();
            if (componente instanceof javax.swing.JComponent) {
                ((javax.swing.JComponent) componente).paintImmediately(0, 0,
                        Math.max(1, componente.getWidth()), Math.max(1, componente.getHeight()));
            }
        });
        if (milisegundos <= 0) {
            return;
        }
        if (EventQueue.isDispatchThread()) {
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            Timer timer = new Timer(milisegundos, e -> loop.exit());
            timer.setRepeats(false);
            timer.start();
            loop.enter();
        } else {
            Thread.sleep(milisegundos);
        }
    }

    /**
     * Runs the task inline when already on the EDT, because invokeAndWait throws an Error when
     * called from that thread. Otherwise it blocks until the EDT has run the task. In that case an
     * exception from the task arrives wrapped in InvocationTargetException; inline, it arrives
     * unwrapped.
     */
    private void ejecutarEnEdtSincrono(Runnable tarea) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            tarea.run();
        } else {
            SwingUtilities.invokeAndWait(tarea);
        }
    }

    /**
     * Renders the component into a new opaque RGB image on the EDT. The size comes from the
     * current bounds, falling back to the preferred size before the component has been laid out;
     * if both are zero or negative it throws. printAll paints the component and its children into
     * the image's graphics rather than onto the screen.
     */
    private BufferedImage capturarComponente(Component componente) throws Exception {
        if (componente == null) {
            throw new IllegalArgumentException("El componente cartográfico no está disponible.");
        }
        final BufferedImage[] resultado = new BufferedImage[1];
        Runnable tarea = () -> {
            int ancho = componente.getWidth();
            int alto = componente.getHeight();
            if (ancho <= 0 || alto <= 0) {
                Dimension pref = componente.getPreferredSize();
                ancho = pref == null ? 0 : pref.width;
                alto = pref == null ? 0 : pref.height;
            }
            if (ancho <= 0 || alto <= 0) {
                throw new IllegalStateException("El mapa todavía no posee un tamaño capturable.");
            }
            BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = imagen.createGraphics();
            try {
                // The white fill gives a defined background wherever the component leaves pixels
                // unpainted, since TYPE_INT_RGB has no alpha channel.
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, ancho, alto);
                componente.printAll(g);
            } finally {
                g.dispose();
            }
            resultado[0] = imagen;
        };
        if (SwingUtilities.isEventDispatchThread()) {
            tarea.run();
        } else {
            SwingUtilities.invokeAndWait(tarea);
        }
        // resultado[0] is set inside the task. If the task threw, the exception has already left
        // this method, so null is not returned in that case.
        return resultado[0];
    }

    /**
     * Stacks the still-capture layout vertically at the map's width: a 58-pixel header, the map, a
     * row of three info cards, then the visible-representations card. Parts are separated by 12
     * pixels, with an 18-pixel bottom margin. For example, a 1200x700 map with 25 representations
     * gets a 242-pixel representations card and a total height of 1292 (58+700+12+250+12+242+18).
     */
    private BufferedImage componerCapturaMapaConDatos(BufferedImage mapa,
                                                      ObjetivoCapturaMapa objetivo,
                                                      String momentoMapa,
                                                      String modoTemporal,
                                                      String rangoActivo,
                                                      EncuadreCaptura encuadre,
                                                      boolean resaltarEvento,
                                                      List<MapaPreviewPanel.RepresentacionVisibleCaptura> representacionesCapturadas) {
        if (mapa == null) {
            throw new IllegalArgumentException("La imagen cartográfica no está disponible.");
        }

        int ancho = Math.max(1, mapa.getWidth());
        int altoCabecera = 58;
        int margenExterior = 18;
        int separacion = 12;
        // Card row height depends on image width: 1099 pixels gives 320, and 1100 or more gives
        // 250.
        int altoFicha = ancho >= 1100 ? 250 : 320;
        // The height is computed for ancho - 36, the same width
        // dibujarTarjetaRepresentacionesVisibles later receives (ancho - 2 * margenExterior). Both
        // therefore agree on columns and rows.
        int altoRepresentaciones = calcularAltoTarjetaRepresentaciones(representacionesCapturadas, ancho - 36);
        int altoTotal = altoCabecera + mapa.getHeight() + separacion + altoFicha + separacion
                + altoRepresentaciones + margenExterior;

        BufferedImage salida = new BufferedImage(ancho, altoTotal, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = salida.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, salida.getWidth(), salida.getHeight());

            // The map is drawn at y = altoCabecera, right under the header, at its original size
            // and without scaling.
            dibujarCabeceraCaptura(g, 0, 0, ancho, altoCabecera, objetivo);
            g.drawImage(mapa, 0, altoCabecera, null);

            int yFicha = altoCabecera + mapa.getHeight() + separacion;
            dibujarFichaCapturaHorizontal(g, margenExterior, yFicha, ancho - 2 * margenExterior, altoFicha,
                    objetivo, momentoMapa, modoTemporal, rangoActivo, encuadre, resaltarEvento, representacionesCapturadas);

            dibujarTarjetaRepresentacionesVisibles(g, margenExterior, yFicha + altoFicha + separacion,
                    ancho - 2 * margenExterior, altoRepresentaciones, representacionesCapturadas);
        } finally {
            g.dispose();
        }
        return salida;
    }

    /**
     * Draws the dark title band: the fixed title on the left and "map name · base type" on the
     * right, shortened with an ellipsis when needed. Each text is centered vertically by putting
     * its baseline at the band's middle, minus half the font height, plus the ascent; with alto 58
     * the middle is at 29.
     */
    private void dibujarCabeceraCaptura(Graphics2D g, int x, int y, int ancho, int alto, ObjetivoCapturaMapa objetivo) {
        Color fondo = new Color(37, 48, 61);
        Color textoPrincipal = Color.WHITE;
        Color textoSecundario = new Color(218, 224, 230);

        g.setColor(fondo);
        g.fillRect(x, y, ancho, alto);

        int margen = 18;
        int centroY = y + alto / 2;

        g.setColor(textoPrincipal);
        g.setFont(new Font("Arial", Font.BOLD, 18));
        FontMetrics fmTitulo = g.getFontMetrics();
        int yTitulo = centroY - fmTitulo.getHeight() / 2 + fmTitulo.getAscent();
        g.drawString("BELDELOR · CAPTURA DE MAPA", x + margen, yTitulo);

        String mapaNombre = objetivo == null ? "Mapa" : safe(objetivo.getNombreMapa(), "Mapa");
        String base = "--";
        if (objetivo != null && objetivo.getMapaPanel() != null && objetivo.getMapaPanel().getTipoMapaBase() != null) {
            base = objetivo.getMapaPanel().getTipoMapaBase().getDescripcion();
        }
        String derecha = mapaNombre + " · " + base;
        g.setFont(new Font("Arial", Font.PLAIN, 11));
        FontMetrics fm = g.getFontMetrics();
        // The right-hand text never starts before 300 pixels past the left margin, which leaves
        // room for the title, and it gets at least 120 pixels of width. For example, ancho 800
        // gives xMinDerecha 318 and 464 pixels available, and a short text is right-aligned at 782
        // minus its width.
        int xMinDerecha = x + margen + 300;
        int anchoDisponible = Math.max(120, (x + ancho - margen) - xMinDerecha);
        derecha = abreviarConElipsis(derecha, fm, anchoDisponible);
        int anchoDerecha = fm.stringWidth(derecha);
        int xDerecha = Math.max(xMinDerecha, x + ancho - margen - anchoDerecha);
        g.setColor(textoSecundario);
        g.drawString(derecha, xDerecha, centroY - fm.getHeight() / 2 + fm.getAscent());
    }

    /**
     * Splits the card row into three cards. Context is on the left. When the current event has
     * data, event and cell cards follow; otherwise a current-view card and a map summary follow.
     * Widths start at 30% and 34% of the row, with minimums of 250 and 300, and the third card
     * takes the rest.
     */
    private void dibujarFichaCapturaHorizontal(Graphics2D g,
                                               int x,
                                               int y,
                                               int ancho,
                                               int alto,
                                               ObjetivoCapturaMapa objetivo,
                                               String momentoMapa,
                                               String modoTemporal,
                                               String rangoActivo,
                                               EncuadreCaptura encuadre,
                                               boolean resaltarEvento,
                                               List<MapaPreviewPanel.RepresentacionVisibleCaptura> representacionesCapturadas) {
        PoligonoCoberturaVP poligono = objetivo == null ? null : objetivo.getEventoActual();
        ContextoEventoKMZ contexto = poligono == null ? null : poligono.getContextoEvento();
        EventoCelda evento = contexto == null ? null : contexto.getEvento();

        int gap = 12;
        int anchoContexto = Math.max(250, (int) Math.round(ancho * 0.30d));
        int anchoEvento = Math.max(300, (int) Math.round(ancho * 0.34d));
        // For example, ancho 1000 gives 300, 340 and 336, which is kept. Ancho 800 gives 250, 300
        // and only 226, so all three are recomputed to 258, 258 and 260.
        int anchoCelda = ancho - anchoContexto - anchoEvento - 2 * gap;
        if (anchoCelda < 300) {
            // Si no alcanza el espacio se reparten las tres tarjetas por igual
            anchoContexto = (ancho - 2 * gap) / 3;
            anchoEvento = anchoContexto;
            anchoCelda = ancho - anchoContexto - anchoEvento - 2 * gap;
        }

        dibujarTarjetaContexto(g, x, y, anchoContexto, alto, objetivo, momentoMapa, modoTemporal, rangoActivo, encuadre);
        // The choice depends on the EventoCelda found through polygon and context, not on
        // tieneEventoActual. A polygon without context data therefore gets the view and summary
        // cards.
        if (evento != null) {
            dibujarTarjetaEvento(g, x + anchoContexto + gap, y, anchoEvento, alto, evento, contexto, resaltarEvento);
            dibujarTarjetaCelda(g, x + anchoContexto + gap + anchoEvento + gap, y, anchoCelda, alto, evento, poligono);
        } else {
            dibujarTarjetaVistaActual(g, x + anchoContexto + gap, y, anchoEvento, alto,
                    momentoMapa, modoTemporal, rangoActivo, representacionesCapturadas);
            dibujarTarjetaResumenCartografico(g, x + anchoContexto + gap + anchoEvento + gap, y, anchoCelda, alto,
                    objetivo, representacionesCapturadas);
        }
    }

    /**
     * Draws the CONTEXTO card. Each dibujarCampoCompacto call returns the baseline for the next
     * field, so fields stack without overlap even when a value wraps to a second line.
     */
    private void dibujarTarjetaContexto(Graphics2D g,
                                        int x,
                                        int y,
                                        int ancho,
                                        int alto,
                                        ObjetivoCapturaMapa objetivo,
                                        String momentoMapa,
                                        String modoTemporal,
                                        String rangoActivo,
                                        EncuadreCaptura encuadre) {
        dibujarFondoTarjeta(g, x, y, ancho, alto);
        int px = x + 16;
        int py = y + 25;
        int contenido = ancho - 32;

        g.setColor(new Color(40, 48, 57));
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.drawString("CONTEXTO", px, py);
        py += 22;

        Font fuenteCampo = new Font("Arial", Font.PLAIN, 11);
        py = dibujarCampoCompacto(g, "Mapa", objetivo == null ? "--" : objetivo.getNombreMapa(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Filtro", objetivo == null ? "--" : objetivo.getDescripcionFiltro(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Capas", construirDescripcionCapas(objetivo), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Momento", safe(momentoMapa, "--"), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Modo temporal", safe(modoTemporal, "--"), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Rango activo", safe(rangoActivo, "--"), px, py, contenido, fuenteCampo);
        dibujarCampoCompacto(g, "Encuadre", encuadre == null ? EncuadreCaptura.MANTENER_VISTA.getDescripcion() : encuadre.getDescripcion(), px, py, contenido, fuenteCampo);
    }

    /**
     * Card drawn in place of the event card when there is no event data. It labels the capture as
     * an aggregated view and shows the time settings and the number of captured representations.
     */
    private void dibujarTarjetaVistaActual(Graphics2D g,
                                           int x,
                                           int y,
                                           int ancho,
                                           int alto,
                                           String momentoMapa,
                                           String modoTemporal,
                                           String rangoActivo,
                                           List<MapaPreviewPanel.RepresentacionVisibleCaptura> representaciones) {
        dibujarFondoTarjeta(g, x, y, ancho, alto);
        int px = x + 16;
        int py = y + 25;
        int contenido = ancho - 32;

        g.setColor(new Color(40, 48, 57));
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.drawString("VISTA ACTUAL", px, py);
        py += 22;

        Font fuenteCampo = new Font("Arial", Font.PLAIN, 11);
        int total = representaciones == null ? 0 : representaciones.size();
        py = dibujarCampoCompacto(g, "Tipo", "Vista agregada", px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Objetivo individual", "No", px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Modo temporal", safe(modoTemporal, "--"), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Momento / referencia", safe(momentoMapa, "--"), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Rango activo", safe(rangoActivo, "--"), px, py, contenido, fuenteCampo);
        dibujarCampoCompacto(g, "Representaciones visibles", String.valueOf(total), px, py, contenido, fuenteCampo);
    }

    /**
     * Summary card for captures without event data, counting captured representations by origin.
     * Origins are matched against "OTRAS FUENTES" and "GENERAL" ignoring case. Null entries and
     * any other origin count in neither, so the two totals can add up to less than the list size.
     * Layer states are read from the panel at composition time.
     */
    private void dibujarTarjetaResumenCartografico(Graphics2D g,
                                                   int x,
                                                   int y,
                                                   int ancho,
                                                   int alto,
                                                   ObjetivoCapturaMapa objetivo,
                                                   List<MapaPreviewPanel.RepresentacionVisibleCaptura> representaciones) {
        dibujarFondoTarjeta(g, x, y, ancho, alto);
        int px = x + 16;
        int py = y + 25;
        int contenido = ancho - 32;

        g.setColor(new Color(40, 48, 57));
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.drawString("RESUMEN CARTOGRÁFICO", px, py);
        py += 22;

        int general = 0;
        int otras = 0;
        if (representaciones != null) {
            for (MapaPreviewPanel.RepresentacionVisibleCaptura r : representaciones) {
                if (r == null) continue;
                if ("OTRAS FUENTES".equalsIgnoreCase(r.getOrigen())) otras++;
                else if ("GENERAL".equalsIgnoreCase(r.getOrigen())) general++;
            }
        }
        MapaPreviewPanel mapa = objetivo == null ? null : objetivo.getMapaPanel();
        Font fuenteCampo = new Font("Arial", Font.PLAIN, 11);
        py = dibujarCampoCompacto(g, "GENERAL visibles", String.valueOf(general), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "OTRAS FUENTES visibles", String.valueOf(otras), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Mapa de calor", mapa != null && mapa.isMostrarMapaCalor() ? "Activo" : "Inactivo", px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Coberturas", mapa != null && mapa.isMostrarCoberturas() ? "Activas" : "Inactivas", px, py, contenido, fuenteCampo);
        dibujarCampoCompacto(g, "Antenas", mapa != null && mapa.isMostrarAntenas() ? "Activas" : "Inactivas", px, py, contenido, fuenteCampo);
    }

    /**
     * Draws the EVENTO card, with a chip in the top-right corner when highlighting is on. Callers
     * in this class pass a non-null evento; a null one would draw a short placeholder instead of
     * the fields.
     */
    private void dibujarTarjetaEvento(Graphics2D g,
                                      int x,
                                      int y,
                                      int ancho,
                                      int alto,
                                      EventoCelda evento,
                                      ContextoEventoKMZ contexto,
                                      boolean resaltarEvento) {
        dibujarFondoTarjeta(g, x, y, ancho, alto);
        int px = x + 16;
        int py = y + 25;
        int contenido = ancho - 32;

        g.setColor(new Color(40, 48, 57));
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.drawString("EVENTO", px, py);
        if (resaltarEvento && evento != null) {
            // The chip is right-aligned 16 pixels inside the card's right edge and placed 14
            // pixels below its top, above the title baseline at 25.
            dibujarChipObjetivo(g, x + ancho - 16, y + 14, evento.getIdEvento());
        }
        py += 22;

        if (evento == null) {
            g.setFont(new Font("Arial", Font.PLAIN, 11));
            g.setColor(new Color(90, 96, 104));
            dibujarTextoEnvueltoLimitado(g, "No hay evento actual disponible.", px, py, contenido, 3);
            return;
        }

        Font fuenteCampo = new Font("Arial", Font.PLAIN, 11);
        py = dibujarCampoCompacto(g, "ID evento", valor(evento.getIdEvento()), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Ord.", valor(evento.getOrden()), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Abonado", contexto == null ? "(sin informar)" : contexto.getDescripcionAbonado(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Origen", evento.getOrigen(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Destino", evento.getDestino(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Inicio", evento.getInicio(), px, py, contenido, fuenteCampo);
        dibujarCampoCompacto(g, "Fin", evento.getFin(), px, py, contenido, fuenteCampo);
    }

    /**
     * Draws the location card from the event's cell fields. Street and number are joined by
     * construirDireccion, and the opening line compares the source value with the one used for the
     * drawn footprint.
     */
    private void dibujarTarjetaCelda(Graphics2D g,
                                     int x,
                                     int y,
                                     int ancho,
                                     int alto,
                                     EventoCelda evento,
                                     PoligonoCoberturaVP poligono) {
        dibujarFondoTarjeta(g, x, y, ancho, alto);
        int px = x + 16;
        int py = y + 25;
        int contenido = ancho - 32;

        g.setColor(new Color(40, 48, 57));
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.drawString("CELDA / UBICACIÓN", px, py);
        py += 22;

        if (evento == null) {
            g.setFont(new Font("Arial", Font.PLAIN, 11));
            g.setColor(new Color(90, 96, 104));
            dibujarTextoEnvueltoLimitado(g, "No hay información de celda disponible.", px, py, contenido, 3);
            return;
        }

        Font fuenteCampo = new Font("Arial", Font.PLAIN, 11);
        py = dibujarCampoCompacto(g, "ID Celda", evento.getIdCelda(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Dirección", construirDireccion(evento), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Localidad", evento.getLocalidad(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Provincia", evento.getProvincia(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Latitud", evento.getLatitud(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Longitud", evento.getLongitud(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Azimut", evento.getAzimut(), px, py, contenido, fuenteCampo);
        py = dibujarCampoCompacto(g, "Radio cobertura", evento.getRadioCobertura(), px, py, contenido, fuenteCampo);
        dibujarCampoCompacto(g, "Apertura", describirAperturaRepresentada(evento, poligono), px, py, contenido, fuenteCampo);
    }

    /**
     * Lists up to 18 representations in one to three columns, filled column by column, with a
     * footer giving how many were left out. The column thresholds, line height and limit must stay
     * equal to those in calcularAltoTarjetaRepresentaciones, which sized this card before drawing.
     */
    private void dibujarTarjetaRepresentacionesVisibles(Graphics2D g,
                                                        int x,
                                                        int y,
                                                        int ancho,
                                                        int alto,
                                                        List<MapaPreviewPanel.RepresentacionVisibleCaptura> representaciones) {
        dibujarFondoTarjeta(g, x, y, ancho, alto);
        List<MapaPreviewPanel.RepresentacionVisibleCaptura> lista = representaciones == null
                ? Collections.emptyList()
                : representaciones;
        int total = lista.size();
        int maxListado = 18;
        int cantidadListado = Math.min(total, maxListado);
        int margen = 16;
        int py = y + 25;

        g.setColor(new Color(40, 48, 57));
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.drawString("REPRESENTACIONES VISIBLES", x + 16, py);

        String contador = total == 1
                ? "1 representación visible en esta imagen"
                : total + " representaciones visibles en esta imagen";
        g.setFont(new Font("Arial", Font.PLAIN, 11));
        g.setColor(new Color(90, 96, 104));
        FontMetrics fmContador = g.getFontMetrics();
        int anchoContador = fmContador.stringWidth(contador);
        // The counter is right-aligned but never starts less than 220 pixels after the title's
        // left edge.
        g.drawString(contador, Math.max(x + 16 + 220, x + ancho - 16 - anchoContador), py);

        py += 23;
        if (lista.isEmpty()) {
            g.setColor(new Color(90, 96, 104));
            g.setFont(new Font("Arial", Font.PLAIN, 11));
            g.drawString("No hay representaciones cartográficas dentro del viewport capturado.", x + 16, py);
            return;
        }

        // Column count from card width: 1200 or more gives 3, 780 to 1199 gives 2, anything
        // narrower gives 1.
        int columnas = ancho >= 1200 ? 3 : (ancho >= 780 ? 2 : 1);
        int gap = 14;
        int anchoColumna = (ancho - 32 - gap * (columnas - 1)) / columnas;
        int filas = (cantidadListado + columnas - 1) / columnas;
        int altoLinea = 18;
        Font fuenteItem = new Font("Arial", Font.PLAIN, 10);
        g.setFont(fuenteItem);
        FontMetrics fm = g.getFontMetrics();

        // Los elementos se reparten por columnas, de arriba hacia abajo
        for (int i = 0; i < cantidadListado; i++) {
            // Column-major placement. With 5 items in 3 columns, filas is 2, so items 0-1 go to
            // column 0, 2-3 to column 1 and 4 to column 2. Since filas is the rounded-up number of
            // items per column, i / filas stays below columnas.
            int columna = i / filas;
            int fila = i % filas;
            if (columna >= columnas) columna = columnas - 1;
            int px = x + 16 + columna * (anchoColumna + gap);
            int yItem = py + fila * altoLinea;
            MapaPreviewPanel.RepresentacionVisibleCaptura r = lista.get(i);
            String texto = (i + 1) + ". " + (r == null ? "Representación sin detalle"
                    : safe(r.getDescripcion(), "Representación sin detalle"));
            texto = abreviarConElipsis(texto, fm, anchoColumna);
            g.setColor(new Color(32, 36, 41));
            g.drawString(texto, px, yItem);
        }

        // The footer goes four pixels under the last row, but never lower than 14 pixels above the
        // card bottom, so it stays inside the card.
        int yPie = py + filas * altoLinea + 4;
        if (total > cantidadListado) {
            int restantes = total - cantidadListado;
            g.setFont(new Font("Arial", Font.BOLD, 10));
            g.setColor(new Color(74, 81, 89));
            FontMetrics fmPie = g.getFontMetrics();
            // Only 18 items appear in the image, so 25 representations give a footer beginning "…
            // y 7 representaciones más".
            String textoPie = "… y " + restantes + " representaciones más · listado completo: CAPTURA Y REGISTRO > DETALLE";
            textoPie = abreviarConElipsis(textoPie, fmPie, ancho - 32);
            g.drawString(textoPie, x + 16, Math.min(y + alto - 14, yPie));
        }
    }

    /**
     * Predicts the representations card height before it is drawn. An empty list gives 86.
     * Otherwise the height is 58 for title and counter, plus 18 per row, plus 22 with a footer or
     * 6 without, with a floor of 96. For example, 5 items at width 900 make 2 columns of 3 rows:
     * 58 + 54 + 6 = 118.
     */
    private int calcularAltoTarjetaRepresentaciones(List<MapaPreviewPanel.RepresentacionVisibleCaptura> representaciones, int ancho) {
        int total = representaciones == null ? 0 : representaciones.size();
        if (total <= 0) return 86;
        int cantidadListado = Math.min(total, 18);
        int columnas = ancho >= 1200 ? 3 : (ancho >= 780 ? 2 : 1);
        int filas = (cantidadListado + columnas - 1) / columnas;
        int pie = total > cantidadListado ? 22 : 6;
        return Math.max(96, 58 + filas * 18 + pie);
    }

    /**
     * Light rounded card with a one-pixel border. The stroke set here stays on the graphics
     * context for later drawing.
     */
    private void dibujarFondoTarjeta(Graphics2D g, int x, int y, int ancho, int alto) {
        g.setColor(new Color(248, 249, 251));
        g.fillRoundRect(x, y, ancho, alto, 16, 16);
        g.setColor(new Color(215, 220, 226));
        g.setStroke(new BasicStroke(1f));
        g.drawRoundRect(x, y, ancho, alto, 16, 16);
    }

    /**
     * Draws a filled label that ends at xDerecha, so longer text grows it to the left. The same
     * color marks the highlighted event in dibujarDatosVideo.
     */
    private void dibujarChipObjetivo(Graphics2D g, int xDerecha, int y, Integer idEvento) {
        String texto = idEvento == null ? "OBJETIVO" : "OBJETIVO · ID " + idEvento;
        Font fuente = new Font("Arial", Font.BOLD, 10);
        g.setFont(fuente);
        FontMetrics fm = g.getFontMetrics();
        int paddingX = 7;
        int alto = fm.getHeight() + 6;
        int ancho = fm.stringWidth(texto) + paddingX * 2;
        int x = xDerecha - ancho;
        g.setColor(new Color(185, 0, 185));
        g.fillRoundRect(x, y, ancho, alto, 10, 10);
        g.setColor(Color.WHITE);
        g.drawString(texto, x + paddingX, y + 3 + fm.getAscent());
    }

    /**
     * Draws "label:" in bold, then the value in the given font, wrapped to at most two lines
     * within the remaining width (at least 40 pixels). y is a baseline. The return value is the
     * next field's baseline: y plus one or two line heights plus 3 pixels. When the text needs
     * more than two lines, the second line ends with an ellipsis.
     */
    private int dibujarCampoCompacto(Graphics2D g, String etiqueta, String contenido, int x, int y, int ancho, Font fuente) {
        String valorCampo = safe(contenido, "(sin informar)");
        Font fuenteEtiqueta = new Font(fuente.getName(), Font.BOLD, fuente.getSize());
        g.setFont(fuenteEtiqueta);
        FontMetrics fmEtiqueta = g.getFontMetrics();
        String prefijo = etiqueta + ":";
        int anchoPrefijo = fmEtiqueta.stringWidth(prefijo);
        g.setColor(new Color(74, 81, 89));
        g.drawString(prefijo, x, y);

        int separacion = 5;
        int xValor = x + anchoPrefijo + separacion;
        int anchoValor = Math.max(40, ancho - anchoPrefijo - separacion);
        g.setFont(fuente);
        g.setColor(new Color(32, 36, 41));
        FontMetrics fmValor = g.getFontMetrics();
        List<String> lineas = envolverTexto(valorCampo, fmValor, anchoValor);
        if (lineas.isEmpty()) lineas.add("");
        int maxLineas = 2;
        int altoLinea = fmValor.getHeight();
        for (int i = 0; i < lineas.size() && i < maxLineas; i++) {
            String linea = abreviarConElipsis(lineas.get(i), fmValor, anchoValor);
            // abreviarConElipsis alone adds nothing to a second line that already fits. Appending
            // "…" first and then shortening to fit marks that text was cut.
            if (i == maxLineas - 1 && lineas.size() > maxLineas && !linea.endsWith("…")) {
                linea = abreviarConElipsis(linea + "…", fmValor, anchoValor);
            }
            g.drawString(linea, xValor, y + i * altoLinea);
        }
        int usadas = Math.min(maxLineas, Math.max(1, lineas.size()));
        return y + usadas * altoLinea + 3;
    }

    /**
     * Draws wrapped text from baseline y, one font height per line, up to maxLineas lines (at
     * least one). Lines beyond the limit are dropped.
     */
    private void dibujarTextoEnvueltoLimitado(Graphics2D g, String texto, int x, int y, int ancho, int maxLineas) {
        FontMetrics fm = g.getFontMetrics();
        List<String> lineas = envolverTexto(safe(texto, ""), fm, ancho);
        int limite = Math.max(1, maxLineas);
        for (int i = 0; i < lineas.size() && i < limite; i++) {
            String linea = lineas.get(i);
            if (i == limite - 1 && lineas.size() > limite) {
                linea = abreviarConElipsis(linea, fm, ancho);
            }
            g.drawString(linea, x, y);
            y += fm.getHeight();
        }
    }

    /**
     * Greedy word wrap on whitespace: words are added to a line while its measured width fits. A
     * single word wider than ancho stays whole on its own line, so a line can exceed ancho;
     * callers that need a hard limit pass each line to abreviarConElipsis. Null or blank text
     * yields one empty line, never an empty list.
     */
    private List<String> envolverTexto(String texto, FontMetrics fm, int ancho) {
        List<String> salida = new ArrayList<>();
        String limpio = texto == null ? "" : texto.trim();
        if (limpio.isEmpty()) {
            salida.add("");
            return salida;
        }
        String[] palabras = limpio.split("\\s+");
        StringBuilder linea = new StringBuilder();
        for (String palabra : palabras) {
            String candidata = linea.length() == 0 ? palabra : linea + " " + palabra;
            if (fm.stringWidth(candidata) > ancho && linea.length() != 0) {
                salida.add(linea.toString());
                linea.setLength(0);
                linea.append(palabra);
            } else {
                linea.setLength(0);
                linea.append(candidata);
            }
        }
        if (linea.length() > 0) {
            salida.add(linea.toString());
        }
        return salida;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it removes trailing characters one at a
     * time until the text plus "…" fits. If nothing fits, the result is "…" alone, which may still
     * be wider than ancho. Null becomes "" through safe, and surrounding spaces are trimmed.
     */
    private String abreviarConElipsis(String texto, FontMetrics fm, int ancho) {
        String limpio = safe(texto, "");
        String sufijo = "…";
        if (fm.stringWidth(limpio) <= ancho) return limpio;
        while (!limpio.isEmpty() && fm.stringWidth(limpio + sufijo) > ancho) {
            limpio = limpio.substring(0, limpio.length() - 1);
        }
        return limpio + sufijo;
    }

    /**
     * Lists the layers switched on in the panel, joined with " · ". The result appears on the
     * context card and in the audit detail. A missing panel gives "--", and no active layer gives
     * "Sin capas superpuestas".
     */
    private String construirDescripcionCapas(ObjetivoCapturaMapa objetivo) {
        if (objetivo == null || objetivo.getMapaPanel() == null) return "--";
        List<String> capas = new ArrayList<>();
        MapaPreviewPanel mapaPanel = objetivo.getMapaPanel();
        if (mapaPanel.isMostrarGeneral()) capas.add("LLAMADAS / SMS / GPRS");
        if (mapaPanel.isMostrarOtrasFuentes()) capas.add("OTRAS FUENTES");
        if (mapaPanel.isMostrarMapaCalor()) capas.add("Mapa de calor");
        if (mapaPanel.isMostrarCoberturas()) capas.add("Coberturas");
        if (mapaPanel.isMostrarAntenas()) capas.add("Antenas");
        return capas.isEmpty() ? "Sin capas superpuestas" : String.join(" · ", capas);
    }

    /**
     * For example, calle "Calle 9" and nro "120" give "Calle 9 120". Either value alone is
     * returned by itself, and both blank give "(sin informar)".
     */
    private String construirDireccion(EventoCelda evento) {
        if (evento == null) return "(sin informar)";
        String calle = safe(evento.getCalle(), "");
        String nro = safe(evento.getNro(), "");
        if (calle.isEmpty() && nro.isEmpty()) return "(sin informar)";
        if (calle.isEmpty()) return nro;
        if (nro.isEmpty()) return calle;
        return calle + " " + nro;
    }

    /**
     * Side-by-side frame layout for recordings: the map at its own size on the left and a
     * 440-pixel data column on the right. The height is at least 720; for example, a 1280x600 map
     * yields a 1720x720 frame with white below the map.
     */
    private BufferedImage componerMapaConDatos(BufferedImage mapa,
                                               ObjetivoCapturaMapa objetivo,
                                               String momentoMapa,
                                               String modoTemporal,
                                               String rangoActivo,
                                               EncuadreCaptura encuadre,
                                               boolean resaltarEvento) {
        int anchoDatos = 440;
        int alto = Math.max(mapa.getHeight(), 720);
        BufferedImage salida = new BufferedImage(mapa.getWidth() + anchoDatos, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = salida.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, salida.getWidth(), salida.getHeight());
            g.drawImage(mapa, 0, 0, null);

            int x = mapa.getWidth();
            g.setColor(new Color(238, 238, 238));
            g.fillRect(x, 0, anchoDatos, alto);
            g.setColor(new Color(110, 110, 110));
            g.setStroke(new BasicStroke(1f));
            g.drawLine(x, 0, x, alto);
            dibujarDatosVideo(g, x + 20, 24, anchoDatos - 40, objetivo, momentoMapa, modoTemporal,
                    rangoActivo, encuadre, resaltarEvento);
        } finally {
            g.dispose();
        }
        return salida;
    }

    /**
     * Draws the recording data column as flowing lines: general capture data, an optional legend
     * for the highlighted event, then event and cell fields. Unlike the cards, lines wrap without
     * a line limit, so long values push later lines down. objetivo must not be null;
     * generarFotogramaGrabacion checks that before composing.
     */
    private void dibujarDatosVideo(Graphics2D g,
                                   int x,
                                   int y,
                                   int ancho,
                                   ObjetivoCapturaMapa objetivo,
                                   String momentoMapa,
                                   String modoTemporal,
                                   String rangoActivo,
                                   EncuadreCaptura encuadre,
                                   boolean resaltarEvento) {
        PoligonoCoberturaVP poligono = objetivo.getEventoActual();
        ContextoEventoKMZ contexto = poligono == null ? null : poligono.getContextoEvento();
        EventoCelda evento = contexto == null ? null : contexto.getEvento();

        Font titulo = new Font("Arial", Font.BOLD, 18);
        Font subtitulo = new Font("Arial", Font.BOLD, 13);
        Font normal = new Font("Arial", Font.PLAIN, 12);

        g.setColor(new Color(35, 35, 35));
        g.setFont(titulo);
        g.drawString("BELDELOR - CAPTURA DE MAPA", x, y);
        y += 28;

        g.setFont(normal);
        y = dibujarLineaEnvueltaVideo(g, "Mapa: " + objetivo.getNombreMapa(), x, y, ancho);
        y = dibujarLineaEnvueltaVideo(g, "Filtro: " + objetivo.getDescripcionFiltro(), x, y, ancho);
        y = dibujarLineaEnvueltaVideo(g, "Momento: " + safe(momentoMapa, "--"), x, y, ancho);
        y = dibujarLineaEnvueltaVideo(g, "Modo temporal: " + safe(modoTemporal, "--"), x, y, ancho);
        y = dibujarLineaEnvueltaVideo(g, "Rango activo: " + safe(rangoActivo, "--"), x, y, ancho);
        y = dibujarLineaEnvueltaVideo(g, "Encuadre: " + (encuadre == null ? EncuadreCaptura.MANTENER_VISTA.getDescripcion() : encuadre.getDescripcion()), x, y, ancho);
        y += 10;

        // The legend appears only when highlighting was requested and event data exists. Its
        // square uses the same color as the card chip.
        if (resaltarEvento && evento != null) {
            Color colorObjetivo = new Color(185, 0, 185);
            int lado = 14;
            g.setColor(colorObjetivo);
            g.fillRect(x, y - 11, lado, lado);
            g.setColor(new Color(35, 35, 35));
            g.setFont(new Font("Arial", Font.BOLD, 11));
            String leyenda = "EVENTO DESCRITO EN EL MAPA"
                    + (evento.getIdEvento() == null ? "" : " · ID " + evento.getIdEvento());
            g.drawString(leyenda, x + lado + 7, y);
            y += 20;
            g.setFont(normal);
        }

        g.setFont(subtitulo);
        g.drawString("EVENTO", x, y);
        y += 20;
        g.setFont(normal);
        // Without event data the column ends after the EVENTO heading and a message, and no cell
        // section is drawn.
        if (evento == null) {
            dibujarLineaEnvueltaVideo(g, "No hay evento actual disponible.", x, y, ancho);
            return;
        }
        y = dibujarCampoVideo(g, "ID evento", valor(evento.getIdEvento()), x, y, ancho);
        y = dibujarCampoVideo(g, "Ord.", valor(evento.getOrden()), x, y, ancho);
        y = dibujarCampoVideo(g, "Abonado", contexto == null ? "(sin informar)" : contexto.getDescripcionAbonado(), x, y, ancho);
        y = dibujarCampoVideo(g, "Origen", evento.getOrigen(), x, y, ancho);
        y = dibujarCampoVideo(g, "Destino", evento.getDestino(), x, y, ancho);
        y = dibujarCampoVideo(g, "Inicio", evento.getInicio(), x, y, ancho);
        y = dibujarCampoVideo(g, "Fin", evento.getFin(), x, y, ancho);
        y += 10;

        g.setFont(subtitulo);
        g.drawString("CELDA / UBICACIÓN", x, y);
        y += 20;
        g.setFont(normal);
        y = dibujarCampoVideo(g, "ID Celda", evento.getIdCelda(), x, y, ancho);
        y = dibujarCampoVideo(g, "Calle", evento.getCalle(), x, y, ancho);
        y = dibujarCampoVideo(g, "Nro.", evento.getNro(), x, y, ancho);
        y = dibujarCampoVideo(g, "Localidad", evento.getLocalidad(), x, y, ancho);
        y = dibujarCampoVideo(g, "Provincia", evento.getProvincia(), x, y, ancho);
        y = dibujarCampoVideo(g, "Latitud", evento.getLatitud(), x, y, ancho);
        y = dibujarCampoVideo(g, "Longitud", evento.getLongitud(), x, y, ancho);
        y = dibujarCampoVideo(g, "Azimut", evento.getAzimut(), x, y, ancho);
        y = dibujarCampoVideo(g, "Radio cobertura", evento.getRadioCobertura(), x, y, ancho);
        dibujarCampoVideo(g, "Apertura", describirAperturaRepresentada(evento, poligono), x, y, ancho);
    }


    /**
     * Builds the opening text shown for the cell. Without a rendered footprint, or when its
     * opening is not finite, the source value is shown alone. Otherwise the source counts as valid
     * between 10 and 360 degrees. With a rendered opening of 120: source "120" gives "120"; source
     * "65" gives "65 (origen; representación: 120°)". Source "5" or blank gives the source text,
     * or "(sin informar)", plus a note that 120° was a default for a missing or invalid value.
     */
    private String describirAperturaRepresentada(EventoCelda evento, PoligonoCoberturaVP poligono) {
        String origen = evento == null ? "" : safe(evento.getApertura(), "");
        if (poligono == null || !poligono.tieneHuellaTecnicaRender()) {
            return safe(origen, "(sin informar)");
        }
        double efectiva = poligono.getAperturaHuellaRender();
        if (!Double.isFinite(efectiva)) {
            return safe(origen, "(sin informar)");
        }
        Double originalNumerica = parsearDoubleTecnico(origen);
        boolean originalValida = originalNumerica != null
                && originalNumerica.doubleValue() >= 10d
                && originalNumerica.doubleValue() <= 360d;
        // Values within 0.0001 of each other count as equal, so a source of "120,00005" against
        // 120 shows no note.
        boolean difiere = originalNumerica == null || Math.abs(originalNumerica.doubleValue() - efectiva) > 0.0001d;
        if (!originalValida) {
            return safe(origen, "(sin informar)") + " (origen; representación: "
                    + formatearNumeroTecnico(efectiva) + "° predeterminada por valor ausente/inválido)";
        }
        if (difiere) {
            return origen + " (origen; representación: " + formatearNumeroTecnico(efectiva) + "°)";
        }
        return origen;
    }

    /**
     * Accepts degree signs and comma decimals, so "65,5°" parses to 65.5. Blank, unparsable and
     * non-finite text such as "NaN" returns null.
     */
    private Double parsearDoubleTecnico(String valor) {
        String limpio = safe(valor, "").replace("°", "").replace(',', '.').trim();
        if (limpio.isEmpty()) {
            return null;
        }
        try {
            double numero = Double.parseDouble(limpio);
            return Double.isFinite(numero) ? numero : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Plain decimal without trailing zeros or exponent: 120.0 becomes "120" and 65.50 becomes
     * "65.5". stripTrailingZeros alone turns 120.0 into 1.2E+2, which toPlainString writes out
     * again as 120.
     */
    private String formatearNumeroTecnico(double valor) {
        if (!Double.isFinite(valor)) {
            return "--";
        }
        return BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString();
    }

    /**
     * Writes "label: value" as one wrapped string, using "(sin informar)" for a null or blank
     * value.
     */
    private int dibujarCampoVideo(Graphics2D g, String etiqueta, String contenido, int x, int y, int ancho) {
        return dibujarLineaEnvueltaVideo(g, etiqueta + ": " + safe(contenido, "(sin informar)"), x, y, ancho);
    }

    /**
     * Draws each wrapped line from baseline y and returns the next baseline plus 2 pixels of
     * spacing.
     */
    private int dibujarLineaEnvueltaVideo(Graphics2D g, String texto, int x, int y, int ancho) {
        FontMetrics fm = g.getFontMetrics();
        List<String> lineas = envolverTexto(texto, fm, ancho);
        for (String linea : lineas) {
            g.drawString(linea, x, y);
            y += fm.getHeight();
        }
        return y + 2;
    }

    /**
     * Fills a capture record from the written file, its hash and the target's metadata. Without a
     * forensic session, the session fields stay null or empty and no dataset data is gathered.
     * With one, a new ServicioModoForense supplies the dataset count and dataset hash, and the
     * configuration hash when a configuration is active, all read at capture time.
     */
    private RegistroCapturaMapa construirRegistro(File archivo,
                                                  String sha256,
                                                  ObjetivoCapturaMapa objetivo,
                                                  Modalidad modalidad,
                                                  String momentoMapa,
                                                  String modoTemporal,
                                                  String rangoActivo,
                                                  SesionModoForense sesionForense) {
        RegistroCapturaMapa r = new RegistroCapturaMapa();
        // The timestamp is taken when the record is built, after the file was written and hashed,
        // not when the map was framed.
        r.setFechaHora(LocalDateTime.now().format(FORMATO_FECHA_REGISTRO));
        r.setArchivo(archivo.getAbsolutePath());
        r.setSha256(sha256);
        r.setNombreMapa(objetivo.getNombreMapa());
        r.setTipoMapa(objetivo.getTipoMapa());
        r.setFiltroAbonados(objetivo.getDescripcionFiltro());
        r.setModalidad(modalidad.getDescripcion());
        r.setIdEvento(objetivo.getEventoActual() == null ? null : objetivo.getEventoActual().getIdEvento());
        r.setMomentoMapa(momentoMapa);
        r.setModoTemporal(modoTemporal);
        r.setRangoActivo(rangoActivo);
        // The forensic flag is true exactly when a session object was passed in.
        r.setModoForenseActivo(sesionForense != null);
        r.setIdSesionForense(sesionForense == null ? null : sesionForense.getIdSesion());
        // For the UUID, an empty string rather than null marks "no session"; the numeric session
        // id stays null.
        r.setUuidSesionForense(sesionForense == null ? "" : sesionForense.getUuidSesion());
        if (sesionForense != null) {
            ServicioModoForense servicioForense = new ServicioModoForense();
            r.setCantidadRegistrosDataset(servicioForense.obtenerCantidadRegistrosDatasetActual());
            r.setHashDataset(servicioForense.calcularHashLogicoDatasetActual());
            ConfiguracionForenseSesion configuracion = servicioForense.obtenerConfiguracionForenseActiva();
            if (configuracion != null) {
                r.setHashConfiguracionForense(configuracion.getHashConfiguracionSha256());
            }
        }
        return r;
    }

    /**
     * Writes one audit entry per capture; its detail joins map, modality, event, layers,
     * representation count, file and hash with " | ". The image's SHA-256 is stored as the
     * operation hash. The operation mode falls back to "MAPA" when there is no session or the
     * session has no mode. Any failure is printed and swallowed, so the capture still succeeds
     * without its audit entry.
     */
    private void registrarAuditoria(RegistroCapturaMapa captura, SesionModoForense sesion, int cantidadRepresentacionesVisibles, String capasActivas) {
        try {
            RegistroAuditoria r = new RegistroAuditoria();
            r.setFechaHora(captura.getFechaHora());
            r.setModulo("MAPA");
            r.setAccion("CAPTURA_MAPA");
            r.setDetalle("Mapa=" + captura.getNombreMapa()
                    + " | Modalidad=" + captura.getModalidad()
                    + " | Evento=" + valor(captura.getIdEvento())
                    + " | Capas=" + safe(capasActivas, "--")
                    + " | Representaciones visibles=" + Math.max(0, cantidadRepresentacionesVisibles)
                    + " | Archivo=" + captura.getArchivo()
                    + " | SHA-256=" + captura.getSha256());
            r.setCantidadRegistros(1);
            r.setUsuarioSistema(obtenerUsuarioSistema());
            r.setEquipo(obtenerEquipo());
            r.setModoOperacion(sesion != null && sesion.getModoOperacion() != null ? sesion.getModoOperacion() : "MAPA");
            r.setModoForenseActivo(sesion != null);
            r.setIdSesionForense(sesion == null ? null : sesion.getIdSesion());
            r.setIdOperacionForense(null);
            r.setHashOperacionForense(captura.getSha256());
            auditoriaDAO.insertar(r);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts the selected view row to the model row before indexing registros, which matters
     * once the table is sorted. No selection, or an out-of-range index, gives null.
     */
    private RegistroCapturaMapa obtenerRegistroSeleccionado(JTable tabla, List<RegistroCapturaMapa> registros) {
        int filaVista = tabla.getSelectedRow();
        if (filaVista < 0) return null;
        int filaModelo = tabla.convertRowIndexToModel(filaVista);
        if (filaModelo < 0 || filaModelo >= registros.size()) return null;
        return registros.get(filaModelo);
    }

    /**
     * Shows every stored field of the record as read-only, word-wrapped text in a scrollable area.
     * The caret is set to the start so the view opens at the top. Null ids print as "--", and
     * blank hashes or UUID also show as "--".
     */
    private void mostrarDetalleRegistro(Component padre, RegistroCapturaMapa r) {
        String texto = "ID captura: " + valor(r.getIdCaptura()) + "\n"
                + "Fecha/Hora: " + r.getFechaHora() + "\n"
                + "Mapa: " + r.getNombreMapa() + "\n"
                + "Tipo: " + r.getTipoMapa() + "\n"
                + "Filtro: " + r.getFiltroAbonados() + "\n"
                + "Modalidad: " + r.getModalidad() + "\n"
                + "ID evento: " + valor(r.getIdEvento()) + "\n"
                + "Momento mapa: " + r.getMomentoMapa() + "\n"
                + "Modo temporal: " + r.getModoTemporal() + "\n"
                + "Rango activo: " + r.getRangoActivo() + "\n"
                + "Forense: " + (r.isModoForenseActivo() ? "Sí" : "No") + "\n"
                + "ID sesión: " + valor(r.getIdSesionForense()) + "\n"
                + "UUID sesión: " + safe(r.getUuidSesionForense(), "--") + "\n"
                + "Registros del dataset: " + r.getCantidadRegistrosDataset() + "\n"
                + "Hash dataset: " + safe(r.getHashDataset(), "--") + "\n"
                + "Hash configuración forense: " + safe(r.getHashConfiguracionForense(), "--") + "\n\n"
                + "Archivo:\n" + r.getArchivo() + "\n\n"
                + "SHA-256:\n" + r.getSha256();
        JTextArea area = new JTextArea(texto, 20, 78);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setCaretPosition(0);
        JOptionPane.showMessageDialog(padre, new JScrollPane(area),
                "BELDELOR - Detalle de Captura", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens a file or folder with the desktop's default application. A missing path gives a
     * warning; an unsupported desktop or a failed open gives an error dialog. Nothing is thrown to
     * the caller.
     */
    private void abrirArchivo(Component padre, File archivo) {
        try {
            if (archivo == null || !archivo.exists()) {
                JOptionPane.showMessageDialog(padre, "El archivo o carpeta ya no existe:\n"
                                + (archivo == null ? "--" : archivo.getAbsolutePath()),
                        "BELDELOR - Registros de captura", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (!Desktop.isDesktopSupported()) {
                throw new IllegalStateException("La apertura desde el escritorio no está disponible.");
            }
            Desktop.getDesktop().open(archivo);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(padre,
                    "No se pudo abrir el archivo o carpeta.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Registros de captura", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Streams the file through SHA-256 in 8 KB blocks and returns 64 lowercase hex characters, two
     * per digest byte.
     */
    private String calcularSha256(File archivo) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(archivo)) {
            byte[] buffer = new byte[8192];
            int leidos;
            // read returns -1 at end of stream. A zero-length read is skipped instead of being
            // passed to update.
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    digest.update(buffer, 0, leidos);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Each run of characters other than A-Z letters, digits, dot, underscore and hyphen becomes
     * one underscore. So "Mapa Norte/1" gives "Mapa_Norte_1", and accented letters such as "á" are
     * replaced too. A null or blank name gives "Mapa".
     */
    private String limpiarNombreArchivo(String valor) {
        String limpio = safe(valor, "Mapa").replaceAll("[^A-Za-z0-9._-]+", "_");
        return limpio.isEmpty() ? "Mapa" : limpio;
    }

    /**
     * Returns the JVM's user.name property, or "No identificado" when it is blank or cannot be
     * read.
     */
    private String obtenerUsuarioSistema() {
        try {
            String usuario = System.getProperty("user.name");
            return safe(usuario, "No identificado");
        } catch (Exception ex) {
            return "No identificado";
        }
    }

    /**
     * Resolves the local host name, falling back to "No identificado" when resolution fails or the
     * name is blank.
     */
    private String obtenerEquipo() {
        try {
            InetAddress host = InetAddress.getLocalHost();
            if (host == null) {
                return "No identificado";
            }
            return safe(host.getHostName(), "No identificado");
        } catch (Exception e) {
            return "No identificado";
        }
    }

    /**
     * Trims the value and returns defecto for null, empty or whitespace-only input. Because the
     * trimmed text is returned, surrounding spaces never reach drawn text or records through this
     * helper.
     */
    private static String safe(String valor, String defecto) {
        if (valor == null || valor.trim().isEmpty()) return defecto;
        return valor.trim();
    }

    /**
     * String form of any object, or "--" for null; used for ids that may be absent.
     */
    private static String valor(Object valor) {
        return valor == null ? "--" : String.valueOf(valor);
    }

    /**
     * Immutable set of choices shared by the dialog flow and prepararCapturaIntegrada. The
     * constructor defaults a null encuadre to MANTENER_VISTA and a null zoom to MEDIO, so code
     * that reads these fields can use them directly.
     */
    private static final class SeleccionCaptura {
        private final ObjetivoCapturaMapa objetivo;
        private final Modalidad modalidad;
        private final EncuadreCaptura encuadre;
        private final ZoomCaptura zoom;
        private final boolean resaltarEvento;

        private SeleccionCaptura(ObjetivoCapturaMapa objetivo, Modalidad modalidad,
                                 EncuadreCaptura encuadre, ZoomCaptura zoom, boolean resaltarEvento) {
            this.objetivo = objetivo;
            this.modalidad = modalidad;
            // These defaults keep the switch in prepararMapaParaCaptura and the call to getNivel
            // from failing on null.
            this.encuadre = encuadre == null ? EncuadreCaptura.MANTENER_VISTA : encuadre;
            this.zoom = zoom == null ? ZoomCaptura.MEDIO : zoom;
            this.resaltarEvento = resaltarEvento;
        }
    }
}
