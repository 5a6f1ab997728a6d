package Servicios;

import DAO.AuditoriaDAO;
import DAO.GrabacionMapaDAO;

import Modelo.ConfiguracionForenseSesion;
import Modelo.RegistroAuditoria;
import Modelo.RegistroGrabacionMapa;
import Modelo.SesionModoForense;

import Vista_Previa.model.ObjetivoCapturaMapa;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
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
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Grabacion del Mapa con seleccion de formato MP4/H.264 y calidad.
 */
public final class ServicioGrabacionMapa {

    /**
     * Output frame rate used for both encoders, for converting step delays into frame repeats, and
     * for the duration stored in the record.
     */
    private static final int FPS_VIDEO = 4;
    /**
     * Bound of the frame queue; encolarFotograma uses a non-blocking offer, so once this many
     * frames are waiting the recording is marked as failed instead of stalling the caller.
     */
    private static final int CAPACIDAD_COLA = 12;

    /**
     * The description is shown in the start and confirmation dialogs and is also the text saved as
     * the record's modalidad; MAPA_MAS_DATOS makes each frame include the current event's data.
     */
    public enum Modalidad {
        SOLO_MAPA("Sólo mapa"),
        MAPA_MAS_DATOS("Mapa + datos del evento actual");

        private final String descripcion;

        Modalidad(String descripcion) {
            this.descripcion = descripcion;
        }

        public String getDescripcion() {
            return descripcion;
        }
    }

    /**
     * The extension drives the save dialog filter, the suffix added to the chosen file and the
     * output type passed to prepararSalida; toString supplies the combo box text.
     */
    public enum FormatoVideo {
        MP4_H264("MP4 / H.264 (recomendado)", "mp4"),
        AVI_MJPEG("AVI / Motion JPEG (compatibilidad)", "avi");

        private final String descripcion;
        private final String extension;

        FormatoVideo(String descripcion, String extension) {
            this.descripcion = descripcion;
            this.extension = extension;
        }

        public String getDescripcion() {
            return descripcion;
        }

        public String getExtension() {
            return extension;
        }

        @Override
        public String toString() {
            return descripcion;
        }
    }

    /**
     * Each level bounds the video size, and the initial frame is scaled down to fit it;
     * calidadJpeg is only used by the AVI writer and calidadMp4 only by the MP4 encoder.
     */
    public enum CalidadVideo {
        ALTA_1080P("Alta - hasta 1920 x 1080 (recomendada)", 1920, 1080, 0.95f, CodificadorVideoMP4.PerfilCalidad.ALTA),
        MAXIMA_1440P("Máxima - hasta 2560 x 1440 (archivo grande)", 2560, 1440, 0.98f, CodificadorVideoMP4.PerfilCalidad.MAXIMA),
        EQUILIBRADA_720P("Equilibrada - hasta 1280 x 720", 1280, 720, 0.88f, CodificadorVideoMP4.PerfilCalidad.EQUILIBRADA);

        private final String descripcion;
        private final int anchoMaximo;
        private final int altoMaximo;
        private final float calidadJpeg;
        private final CodificadorVideoMP4.PerfilCalidad calidadMp4;

        CalidadVideo(String descripcion, int anchoMaximo, int altoMaximo, float calidadJpeg,
                     CodificadorVideoMP4.PerfilCalidad calidadMp4) {
            this.descripcion = descripcion;
            this.anchoMaximo = anchoMaximo;
            this.altoMaximo = altoMaximo;
            this.calidadJpeg = calidadJpeg;
            this.calidadMp4 = calidadMp4;
        }

        public int getAnchoMaximo() {
            return anchoMaximo;
        }

        public int getAltoMaximo() {
            return altoMaximo;
        }

        public float getCalidadJpeg() {
            return calidadJpeg;
        }

        public CodificadorVideoMP4.PerfilCalidad getCalidadMp4() {
            return calidadMp4;
        }

        @Override
        public String toString() {
            return descripcion;
        }
    }

    /**
     * Compact timestamp used inside suggested file names, with no separators that file systems
     * reject.
     */
    private static final DateTimeFormatter FORMATO_ARCHIVO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Timestamp format stored in records and audit entries for start and end times.
     */
    private static final DateTimeFormatter FORMATO_REGISTRO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ServicioCapturaMapa servicioCapturaMapa;
    private final GrabacionMapaDAO grabacionMapaDAO;
    private final AuditoriaDAO auditoriaDAO;
    private final ServicioBlindajeExportacionForense blindajeForense;

    /**
     * Volatile so that readers on other threads see the latest value; set to true only after the
     * encoder, queue and state are fully prepared in iniciarGrabacion.
     */
    private volatile boolean grabando;
    /**
     * Written both by the caller thread and by the writer thread; a non-empty value makes every
     * later registrarPaso return false and makes detenerGrabacion fail, until limpiarEstadoInterno
     * clears it.
     */
    private volatile String ultimoError;

    /**
     * Name and type of the map being recorded, kept so each step can find the same map again in
     * the current target list.
     */
    private String nombreMapaObjetivo;
    private String tipoMapaObjetivo;
    private String filtroInicial;
    private Modalidad modalidad;
    private FormatoVideo formatoVideo;
    private CalidadVideo calidadVideo;
    private boolean resaltarEvento;

    /**
     * destinoFinal is the file the user chose; the encoder writes to destinoTemporal, the same
     * path plus ".part", and the file is only moved into place after a successful stop.
     */
    private File destinoFinal;
    private File destinoTemporal;
    /**
     * Only one of escritorAvi and codificadorMp4 is non-null during a recording, chosen by
     * formatoVideo.
     */
    private EscritorAviMjpeg escritorAvi;
    private CodificadorVideoMP4 codificadorMp4;
    /**
     * Shared between the caller thread, which offers frames, and the writer thread, which takes
     * them; created before the thread starts because the thread reads it immediately.
     */
    private BlockingQueue<FotogramaPendiente> cola;
    private Thread hiloEscritura;

    /**
     * Video size fixed from the first frame; every later frame is scaled to exactly this size by
     * normalizarImagen.
     */
    private int anchoVideo;
    private int altoVideo;
    /**
     * Values captured at start and copied into the record at stop; the temporal settings are
     * trimmed through safe.
     */
    private String fechaHoraInicio;
    private String modoTemporalInicial;
    private String rangoActivoInicial;
    private String direccionInicial;
    private String velocidadInicial;
    /**
     * When a forensic session is active, the dataset row count and logical hash are taken at start
     * here and again at stop in construirRegistro, so the record shows whether the data changed
     * during the recording.
     */
    private SesionModoForense sesionForense;
    private int cantidadRegistrosDatasetInicio;
    private String hashDatasetInicio;
    private String hashConfiguracionForense;
    /**
     * Handle returned by prepararSalida and passed back to confirmarSalida or fallarSalida; it may
     * still be null if preparing it was the step that failed.
     */
    private ServicioBlindajeExportacionForense.SesionSalida salidaForense;

    /**
     * Rejects a null capture service up front because every frame, including the first, is
     * rendered through it.
     */
    public ServicioGrabacionMapa(ServicioCapturaMapa servicioCapturaMapa) {
        if (servicioCapturaMapa == null) {
            throw new IllegalArgumentException("ServicioCapturaMapa no puede ser nulo.");
        }
        this.servicioCapturaMapa = servicioCapturaMapa;
        this.grabacionMapaDAO = new GrabacionMapaDAO();
        this.auditoriaDAO = new AuditoriaDAO();
        this.blindajeForense = new ServicioBlindajeExportacionForense();
        this.grabando = false;
        this.ultimoError = "";
    }

    public boolean isGrabando() {
        return grabando;
    }

    /**
     * Never returns null, so callers can test isEmpty directly.
     */
    public String getUltimoError() {
        return ultimoError == null ? "" : ultimoError;
    }

    public String getNombreMapaObjetivo() {
        return nombreMapaObjetivo == null ? "" : nombreMapaObjetivo;
    }

    /**
     * Returns true when recording is running afterwards, false when the user cancels, nothing can
     * be recorded or setup fails; setup failures are reported in a dialog and leave no state
     * behind.
     */
    public boolean iniciarGrabacion(Component padre,
                                    List<ObjetivoCapturaMapa> objetivos,
                                    String momentoMapa,
                                    String modoTemporal,
                                    String rangoActivo,
                                    String direccion,
                                    String velocidad,
                                    int demoraMilisegundos,
                                    SesionModoForense sesionForense) {
        // A second start while recording is treated as success and changes nothing.
        if (grabando) {
            return true;
        }

        if (objetivos == null || objetivos.isEmpty()) {
            JOptionPane.showMessageDialog(padre,
                    "No hay mapas disponibles para grabar.",
                    "BELDELOR - Grabación del Mapa",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // A null selection means the user cancelled the settings dialog or no map was selected.
        SeleccionGrabacion seleccion = mostrarDialogoInicio(padre, objetivos);
        if (seleccion == null) {
            return false;
        }

        // MP4 needs FFmpeg; checking before the save dialog avoids asking for a destination that
        // cannot be written.
        if (seleccion.formatoVideo == FormatoVideo.MP4_H264 && !CodificadorVideoMP4.estaDisponible()) {
            JOptionPane.showMessageDialog(padre,
                    CodificadorVideoMP4.mensajeFfmpegNoDisponible()
                            + "\n\nPuede elegir AVI/MJPEG como alternativa hasta instalar FFmpeg.",
                    "BELDELOR - MP4/H.264",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        File destino = seleccionarDestino(padre, seleccion.objetivo, seleccion.formatoVideo);
        if (destino == null) {
            return false;
        }

        try {
            // Registers the planned output with the forensic export service before any file is
            // produced, with a count of 1 and a summary of map, mode and temporal settings.
            salidaForense = blindajeForense.prepararSalida(
                    "GRABACION_MAPA",
                    seleccion.formatoVideo.getExtension().toUpperCase(Locale.ROOT),
                    "MAPA / GRABACION TEMPORAL",
                    destino,
                    1,
                    "Mapa=" + seleccion.objetivo.getNombreMapa() + "; modalidad=" + seleccion.modalidad.getDescripcion() +
                            "; modoTemporal=" + safe(modoTemporal) + "; rango=" + safe(rangoActivo));
            // The first frame is rendered before anything else is set up because its size decides
            // the video resolution.
            BufferedImage inicial = servicioCapturaMapa.generarFotogramaGrabacion(
                    seleccion.objetivo,
                    momentoMapa,
                    modoTemporal,
                    rangoActivo,
                    seleccion.modalidad == Modalidad.MAPA_MAS_DATOS,
                    seleccion.resaltarEvento);

            this.calidadVideo = seleccion.calidadVideo;
            // For example a 2500 x 1400 frame at ALTA_1080P gives 1920 x 1074; see
            // calcularDimensionesVideo.
            int[] dimensiones = calcularDimensionesVideo(inicial, calidadVideo);
            this.anchoVideo = dimensiones[0];
            this.altoVideo = dimensiones[1];
            this.destinoFinal = destino;
            // Writing to a side file keeps an existing file at the chosen path untouched until the
            // recording finishes correctly.
            this.destinoTemporal = new File(destino.getParentFile(), destino.getName() + ".part");
            // Removes any leftover ".part" file from an earlier run so the encoder starts from an
            // empty file.
            Files.deleteIfExists(destinoTemporal.toPath());

            this.formatoVideo = seleccion.formatoVideo;
            this.escritorAvi = null;
            this.codificadorMp4 = null;

            // The encoder is opened on the temporary file with the fixed size, FPS_VIDEO and the
            // quality setting matching the chosen format.
            if (formatoVideo == FormatoVideo.MP4_H264) {
                this.codificadorMp4 = new CodificadorVideoMP4(
                        destinoTemporal, anchoVideo, altoVideo, FPS_VIDEO, calidadVideo.getCalidadMp4());
            } else {
                this.escritorAvi = new EscritorAviMjpeg(
                        destinoTemporal, anchoVideo, altoVideo, FPS_VIDEO, calidadVideo.getCalidadJpeg());
            }
            this.cola = new ArrayBlockingQueue<FotogramaPendiente>(CAPACIDAD_COLA);
            this.nombreMapaObjetivo = seleccion.objetivo.getNombreMapa();
            this.tipoMapaObjetivo = seleccion.objetivo.getTipoMapa();
            this.filtroInicial = seleccion.objetivo.getDescripcionFiltro();
            this.modalidad = seleccion.modalidad;
            this.resaltarEvento = seleccion.resaltarEvento;
            this.fechaHoraInicio = LocalDateTime.now().format(FORMATO_REGISTRO);
            this.modoTemporalInicial = safe(modoTemporal);
            this.rangoActivoInicial = safe(rangoActivo);
            this.direccionInicial = safe(direccion);
            this.velocidadInicial = safe(velocidad);
            this.sesionForense = sesionForense;
            this.cantidadRegistrosDatasetInicio = 0;
            this.hashDatasetInicio = "";
            this.hashConfiguracionForense = "";

            // Dataset count, dataset hash and configuration hash are taken only when a forensic
            // session was passed in; otherwise they stay 0 and empty.
            if (sesionForense != null) {
                ServicioModoForense servicioForense = new ServicioModoForense();
                this.cantidadRegistrosDatasetInicio = servicioForense.obtenerCantidadRegistrosDatasetActual();
                this.hashDatasetInicio = servicioForense.calcularHashLogicoDatasetActual();
                ConfiguracionForenseSesion configuracion = servicioForense.obtenerConfiguracionForenseActiva();
                if (configuracion != null) {
                    this.hashConfiguracionForense = configuracion.getHashConfiguracionSha256();
                }
            }

            this.ultimoError = "";
            // Must be set before queuing the first frame, since encolarFotograma rejects frames
            // while grabando is false.
            this.grabando = true;
            iniciarHiloEscritura();
            // The initial frame is queued with the same delay rule as later steps, so it appears
            // for its share of time in the video.
            encolarFotograma(inicial, demoraMilisegundos);

            JOptionPane.showMessageDialog(padre,
                    "Grabación iniciada.\n\n"
                            + "Mapa: " + nombreMapaObjetivo + "\n"
                            + "Modalidad: " + modalidad.getDescripcion() + "\n"
                            + "Formato: " + formatoVideo.getDescripcion() + "\n"
                            + "Calidad: " + calidadVideo + "\n"
                            + "Resolución: " + anchoVideo + " x " + altoVideo + "\n\n"
                            + "Utilice normalmente Play/Pause, dirección y velocidad.\n"
                            + "Pulse DETENER para cerrar y registrar el video.",
                    "BELDELOR - Grabación activa",
                    JOptionPane.INFORMATION_MESSAGE);
            return true;
        } catch (Exception ex) {
            // Reports the failed start to the forensic service with the chosen destination and the
            // exception, then undoes any partial setup before informing the user.
            blindajeForense.fallarSalida(salidaForense, destino,
                    "Falló el inicio de la grabación temporal del Mapa.",
                    "Producto=GRABACION_MAPA", ex);
            // Closes a half-opened encoder, deletes the ".part" file and resets all fields, so a
            // new attempt starts clean.
            limpiarTrasFalloInicio();
            JOptionPane.showMessageDialog(padre,
                    "No se pudo iniciar la grabación.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Called for each timeline step; returns true when not recording so callers can call it
     * unconditionally, and false when the recording has already failed, the map is gone, rendering
     * fails or the queue is full.
     */
    public boolean registrarPaso(List<ObjetivoCapturaMapa> objetivos,
                                 String momentoMapa,
                                 String modoTemporal,
                                 String rangoActivo,
                                 int demoraMilisegundos) {
        if (!grabando) {
            return true;
        }
        // Errors are sticky: after one failure, including one raised on the writer thread, no
        // further frames are accepted until the recording is stopped.
        if (!getUltimoError().isEmpty()) {
            return false;
        }

        // The map is looked up again on each step because the caller passes the current list of
        // maps, which may no longer contain the recorded one.
        ObjetivoCapturaMapa objetivo = buscarObjetivoActual(objetivos);
        if (objetivo == null) {
            ultimoError = "El mapa que se estaba grabando ya no se encuentra activo.";
            return false;
        }
        try {
            BufferedImage imagen = servicioCapturaMapa.generarFotogramaGrabacion(
                    objetivo,
                    momentoMapa,
                    modoTemporal,
                    rangoActivo,
                    modalidad == Modalidad.MAPA_MAS_DATOS,
                    resaltarEvento);
            return encolarFotograma(imagen, demoraMilisegundos);
        } catch (Exception ex) {
            // Falls back to the exception class name so the stored error is never empty, which
            // keeps the sticky-error check working.
            ultimoError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            return false;
        }
    }

    /**
     * Returns the saved record on success and null when nothing was recording or finishing failed;
     * in both outcomes all recording state is reset before returning.
     */
    public RegistroGrabacionMapa detenerGrabacion(Component padre) {
        // The encoder checks let a stop still run cleanup when grabando is already false but an
        // encoder is still open.
        if (!grabando && escritorAvi == null && codificadorMp4 == null) {
            return null;
        }

        // Cleared first so any step arriving during shutdown is rejected by encolarFotograma
        // instead of being queued after the end marker.
        grabando = false;
        try {
            if (cola != null) {
                // The end marker goes after all queued frames, so the writer finishes encoding
                // everything before it returns; the offer waits up to 2 seconds for room.
                cola.offer(FotogramaPendiente.fin(), 2, TimeUnit.SECONDS);
            }
            if (hiloEscritura != null) {
                // Waits up to 15 seconds for the writer thread; if it is still running it is
                // interrupted and the stop is treated as a failure.
                hiloEscritura.join(15000);
                if (hiloEscritura.isAlive()) {
                    hiloEscritura.interrupt();
                    throw new IllegalStateException("La grabación no pudo finalizar dentro del tiempo esperado.");
                }
            }
            // An error set by the writer thread or a step means the video is incomplete, so it is
            // not published.
            if (!getUltimoError().isEmpty()) {
                throw new IllegalStateException(getUltimoError());
            }

            // The encoder is closed before the move so the file is complete on disk when it is
            // renamed and hashed.
            cerrarCodificador();

            // REPLACE_EXISTING is needed because the user may have confirmed overwriting an
            // existing file in the save dialog.
            Files.move(destinoTemporal.toPath(), destinoFinal.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The hash is taken from the file at its final path, after the move, so it matches the
            // published file.
            String sha256 = calcularSha256(destinoFinal);
            String fechaFin = LocalDateTime.now().format(FORMATO_REGISTRO);
            RegistroGrabacionMapa registro = construirRegistro(sha256, fechaFin);
            // Confirms the forensic output with one file and the record's map, frame count and
            // hash; this is the main record of the recording.
            blindajeForense.confirmarSalida(salidaForense, destinoFinal, 1, 0,
                    "Grabación temporal del Mapa generada correctamente.",
                    "Producto=GRABACION_MAPA; mapa=" + registro.getNombreMapa() + "; frames=" + registro.getTotalFrames() + "; sha256=" + registro.getSha256());
            // A failure to insert into the recordings table is only logged, so it does not undo a
            // recording already confirmed to the forensic service.
            try { grabacionMapaDAO.insertar(registro); } catch (Exception exLegacy) { System.err.println("[FORENSE][MAPA] No se pudo duplicar la grabación en grabaciones_mapa; la salida forense canónica ya quedó registrada. " + exLegacy.getMessage()); }
            // Audit failures are caught and printed inside registrarAuditoria and do not fail the
            // stop either.
            registrarAuditoria(registro);

            JOptionPane.showMessageDialog(padre,
                    "Grabación generada correctamente.\n\n"
                            + "Archivo:\n" + destinoFinal.getAbsolutePath() + "\n\n"
                            + "Duración: " + String.format(Locale.ROOT, "%.1f s", registro.getDuracionSegundos()) + "\n"
                            + "SHA-256:\n" + sha256,
                    "BELDELOR - Grabación finalizada",
                    JOptionPane.INFORMATION_MESSAGE);
            // False because the ".part" file no longer exists after the move.
            limpiarEstadoInterno(false);
            return registro;
        } catch (Exception ex) {
            // Any failure after the forensic output was prepared is reported to it with the final
            // destination and the exception.
            blindajeForense.fallarSalida(salidaForense, destinoFinal,
                    "Falló la finalización de la grabación temporal del Mapa.",
                    "Producto=GRABACION_MAPA", ex);
            // Best-effort close so the encoder releases the temporary file; a second error here is
            // dropped in favour of the original one.
            try {
                cerrarCodificador();
            } catch (Exception ignorar) {
                // ya se reportará el error principal
            }
            JOptionPane.showMessageDialog(padre,
                    "No se pudo finalizar correctamente la grabación.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error de grabación",
                    JOptionPane.ERROR_MESSAGE);
            // True deletes the incomplete ".part" file; a file already at the destination path is
            // left alone unless the move had completed.
            limpiarEstadoInterno(true);
            return null;
        }
    }

    /**
     * Shows at most the last 500 stored recordings in a modal dialog; a query failure shows an
     * error dialog and nothing else.
     */
    public void mostrarRegistros(Component padre) {
        List<RegistroGrabacionMapa> registros;
        try {
            registros = grabacionMapaDAO.listarUltimos(500);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(padre,
                    "No se pudieron consultar las grabaciones.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Grabaciones",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Cells are made read-only because the table only shows stored data and acts on the
        // selected row.
        DefaultTableModel modelo = new DefaultTableModel(
                new Object[]{"Fecha", "Mapa", "Filtro", "Modalidad", "Duración", "Archivo", "Forense"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Rows are added in list order, so a model row index equals the index of its record in
        // registros.
        for (RegistroGrabacionMapa r : registros) {
            modelo.addRow(new Object[]{
                    r.getFechaHoraInicio(),
                    r.getNombreMapa(),
                    r.getFiltroAbonados(),
                    r.getModalidad(),
                    String.format(Locale.ROOT, "%.1f s", r.getDuracionSegundos()),
                    r.getArchivo(),
                    r.isModoForenseActivo() ? "Sí" : "No"
            });
        }

        final JTable tabla = new JTable(modelo);
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With sorting enabled the visible row order can differ from the model, which is why
        // obtenerRegistroSeleccionado converts indexes.
        tabla.setAutoCreateRowSorter(true);
        // Application-modal, so this call does not return until the dialog is closed.
        JDialog dialogo = new JDialog(SwingUtilities.getWindowAncestor(padre),
                "BELDELOR - Registros de grabación",
                Dialog.ModalityType.APPLICATION_MODAL);
        dialogo.setLayout(new BorderLayout(8, 8));
        dialogo.add(new JScrollPane(tabla), BorderLayout.CENTER);
        JButton btnAbrir = new JButton("ABRIR VIDEO");
        JButton btnCarpeta = new JButton("ABRIR CARPETA");
        JButton btnDetalles = new JButton("DETALLES");
        JButton btnCerrar = new JButton("CERRAR");

        // Each button acts on the selected record and does nothing when no row is selected.
        btnAbrir.addActionListener(e -> {
            RegistroGrabacionMapa r = obtenerRegistroSeleccionado(tabla, registros);
            if (r != null) abrirArchivo(padre, new File(r.getArchivo()));
        });
        btnCarpeta.addActionListener(e -> {
            RegistroGrabacionMapa r = obtenerRegistroSeleccionado(tabla, registros);
            if (r != null) abrirCarpeta(padre, new File(r.getArchivo()));
        });
        btnDetalles.addActionListener(e -> {
            RegistroGrabacionMapa r = obtenerRegistroSeleccionado(tabla, registros);
            if (r != null) mostrarDetalleRegistro(dialogo, r);
        });
        btnCerrar.addActionListener(e -> dialogo.dispose());

        JPanel acciones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        acciones.add(btnAbrir);
        acciones.add(btnCarpeta);
        acciones.add(btnDetalles);
        acciones.add(btnCerrar);
        dialogo.add(acciones, BorderLayout.SOUTH);
        dialogo.setSize(new Dimension(1050, 480));
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
    }

    /**
     * Builds the settings dialog with MP4 and high quality preselected; returns null on cancel or
     * when no map is selected.
     */
    private SeleccionGrabacion mostrarDialogoInicio(Component padre, List<ObjetivoCapturaMapa> objetivos) {
        JComboBox<ObjetivoCapturaMapa> cmbMapa = new JComboBox<ObjetivoCapturaMapa>(objetivos.toArray(new ObjetivoCapturaMapa[0]));
        JRadioButton rbSoloMapa = new JRadioButton("Sólo mapa", true);
        JRadioButton rbDatos = new JRadioButton("Mapa + datos del evento actual");
        ButtonGroup grupo = new ButtonGroup();
        grupo.add(rbSoloMapa);
        grupo.add(rbDatos);
        JCheckBox chkResaltar = new JCheckBox("Resaltar el evento actual durante la grabación", false);
        JComboBox<FormatoVideo> cmbFormato = new JComboBox<FormatoVideo>(FormatoVideo.values());
        cmbFormato.setSelectedItem(FormatoVideo.MP4_H264);
        JComboBox<CalidadVideo> cmbCalidad = new JComboBox<CalidadVideo>(CalidadVideo.values());
        cmbCalidad.setSelectedItem(CalidadVideo.ALTA_1080P);
        // Choosing map plus data turns highlighting on and choosing map only turns it off, but the
        // user can still change the checkbox afterwards.
        rbDatos.addActionListener(e -> chkResaltar.setSelected(true));
        rbSoloMapa.addActionListener(e -> chkResaltar.setSelected(false));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JLabel("Mapa a grabar:"));
        panel.add(cmbMapa);
        panel.add(Box.createVerticalStrut(10));
        panel.add(rbSoloMapa);
        panel.add(rbDatos);
        panel.add(Box.createVerticalStrut(8));
        panel.add(chkResaltar);
        panel.add(Box.createVerticalStrut(12));
        panel.add(new JLabel("Formato de video:"));
        panel.add(cmbFormato);
        panel.add(Box.createVerticalStrut(12));
        panel.add(new JLabel("Calidad de imagen:"));
        panel.add(cmbCalidad);
        panel.add(Box.createVerticalStrut(12));
        panel.add(new JLabel("El video sigue la línea temporal central y respeta Play/Pause, dirección y velocidad."));
        panel.add(new JLabel("Durante la grabación BELDELOR espera la carga de los tiles visibles para evitar cuadros en blanco."));
        panel.add(new JLabel("MP4/H.264 es el formato recomendado para Windows, Android e iPhone."));
        panel.add(new JLabel("AVI/MJPEG queda disponible como formato alternativo · 4 fps."));

        int respuesta = JOptionPane.showConfirmDialog(padre, panel, "BELDELOR - Configurar grabación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (respuesta != JOptionPane.OK_OPTION) {
            return null;
        }
        ObjetivoCapturaMapa objetivo = (ObjetivoCapturaMapa) cmbMapa.getSelectedItem();
        if (objetivo == null) {
            return null;
        }
        // Null combo selections fall back to the same defaults that SeleccionGrabacion applies.
        Modalidad seleccionada = rbDatos.isSelected() ? Modalidad.MAPA_MAS_DATOS : Modalidad.SOLO_MAPA;
        FormatoVideo formatoSeleccionado = (FormatoVideo) cmbFormato.getSelectedItem();
        if (formatoSeleccionado == null) formatoSeleccionado = FormatoVideo.MP4_H264;
        CalidadVideo calidadSeleccionada = (CalidadVideo) cmbCalidad.getSelectedItem();
        if (calidadSeleccionada == null) calidadSeleccionada = CalidadVideo.ALTA_1080P;
        return new SeleccionGrabacion(objetivo, seleccionada, chkResaltar.isSelected(), formatoSeleccionado, calidadSeleccionada);
    }

    /**
     * Returns the chosen file, always ending in the format's extension, or null if the user
     * cancels or declines to overwrite.
     */
    private File seleccionarDestino(Component padre, ObjetivoCapturaMapa objetivo, FormatoVideo formato) {
        // The default folder is created under the user's home directory if it does not exist yet.
        File carpeta = new File(System.getProperty("user.home") + File.separator + "BELDELOR" + File.separator + "Grabaciones");
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }
        JFileChooser chooser = new JFileChooser(carpeta);
        chooser.setDialogTitle("Guardar grabación del Mapa");
        // A null format is treated as MP4 so the filter and extension are always set.
        FormatoVideo formatoSeguro = formato == null ? FormatoVideo.MP4_H264 : formato;
        String extension = formatoSeguro.getExtension();
        String descripcionFiltro = formatoSeguro == FormatoVideo.MP4_H264
                ? "Video MP4 / H.264 (*.mp4)"
                : "Video AVI / Motion JPEG (*.avi)";
        chooser.setFileFilter(new FileNameExtensionFilter(descripcionFiltro, extension));
        chooser.setAcceptAllFileFilterUsed(false);
        // The suggested name is BELDELOR_<cleaned map name>_<yyyyMMdd_HHmmss>.<extension>.
        chooser.setSelectedFile(new File(carpeta, "BELDELOR_" + limpiarNombreArchivo(objetivo.getNombreMapa()) + "_"
                + LocalDateTime.now().format(FORMATO_ARCHIVO) + "." + extension));
        if (chooser.showSaveDialog(padre) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File archivo = chooser.getSelectedFile();
        if (archivo == null) {
            return null;
        }
        // The extension is compared without case and added when missing; for example "clip"
        // becomes "clip.mp4", while "CLIP.MP4" is kept as is.
        String sufijo = "." + extension.toLowerCase(Locale.ROOT);
        if (!archivo.getName().toLowerCase(Locale.ROOT).endsWith(sufijo)) {
            archivo = new File(archivo.getParentFile(), archivo.getName() + sufijo);
        }
        // Existence is checked after adding the extension, so the overwrite prompt refers to the
        // file that will really be written.
        if (archivo.exists()) {
            int r = JOptionPane.showConfirmDialog(padre,
                    "El archivo ya existe. ¿Desea reemplazarlo?",
                    "BELDELOR - Grabación",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (r != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        return archivo;
    }

    /**
     * Starts the single consumer of the queue; it runs until it takes the end marker, is
     * interrupted, or an encoder call throws.
     */
    private void iniciarHiloEscritura() {
        hiloEscritura = new Thread(() -> {
            try {
                // Frames are taken in the order queued, so video order follows the order of the
                // steps.
                while (true) {
                    FotogramaPendiente pendiente = cola.take();
                    // The end marker is checked before the image is touched because it carries a
                    // null image.
                    if (pendiente.fin) {
                        return;
                    }
                    // Scaling happens on this thread, keeping the resize cost off the caller.
                    BufferedImage normalizada = normalizarImagen(pendiente.imagen);
                    if (formatoVideo == FormatoVideo.MP4_H264) {
                        codificadorMp4.escribirFotograma(normalizada, pendiente.repeticiones);
                    } else {
                        escritorAvi.escribirFotograma(normalizada, pendiente.repeticiones);
                    }
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and records an error so detenerGrabacion treats the
                // video as incomplete.
                Thread.currentThread().interrupt();
                ultimoError = "La escritura del video fue interrumpida.";
            } catch (Exception ex) {
                // Any encoder exception ends the thread and is stored as the sticky error; the
                // caller sees it on its next step or at stop.
                ultimoError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            }
        }, "BELDELOR-GrabacionMapa");
        // Daemon so a writer still blocked on the queue does not keep the JVM from exiting.
        hiloEscritura.setDaemon(true);
        hiloEscritura.start();
    }

    /**
     * Returns false when not recording, when the image is null, or when the queue is full; the
     * full-queue case also sets the sticky error.
     */
    private boolean encolarFotograma(BufferedImage imagen, int demoraMilisegundos) {
        if (!grabando || imagen == null) {
            return false;
        }
        // Converts the step's delay into whole frames at FPS_VIDEO, with a minimum of 1: 500 ms
        // gives 500 * 4 / 1000 = 2 frames, 100 ms gives 0.4, rounded to 0 and raised to 1, and 0
        // or negative delays count as 1 ms and also give 1.
        int repeticiones = Math.max(1, (int) Math.round((Math.max(1, demoraMilisegundos) * FPS_VIDEO) / 1000.0));
        // Non-blocking offer, so a slow encoder never stalls the caller; it fails the recording
        // instead.
        boolean agregado = cola.offer(new FotogramaPendiente(imagen, repeticiones, false));
        if (!agregado) {
            ultimoError = "El codificador no pudo acompañar la velocidad de reproducción. Se llenó el búfer de grabación.";
            return false;
        }
        return true;
    }

    /**
     * Returns the first non-null target whose trimmed name and type equal those stored at start,
     * or null if the list is null or holds no match.
     */
    private ObjetivoCapturaMapa buscarObjetivoActual(List<ObjetivoCapturaMapa> objetivos) {
        if (objetivos == null) {
            return null;
        }
        for (ObjetivoCapturaMapa o : objetivos) {
            if (o != null
                    && safe(o.getNombreMapa()).equals(nombreMapaObjetivo)
                    && safe(o.getTipoMapa()).equals(tipoMapaObjetivo)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Scales the frame to fit inside the quality's bounds without enlarging it, then forces both
     * sides even and at least 2.
     */
    private int[] calcularDimensionesVideo(BufferedImage imagen, CalidadVideo calidad) {
        int w = imagen.getWidth();
        int h = imagen.getHeight();
        CalidadVideo calidadSegura = calidad == null ? CalidadVideo.ALTA_1080P : calidad;
        // A scale capped at 1.0 means small frames keep their size: 801 x 601 at ALTA_1080P stays
        // at scale 1 and becomes 800 x 600 after the odd sides are reduced.
        double escala = Math.min(1.0, Math.min((double) calidadSegura.getAnchoMaximo() / w,
                (double) calidadSegura.getAltoMaximo() / h));
        int salidaW = Math.max(2, (int) Math.floor(w * escala));
        int salidaH = Math.max(2, (int) Math.floor(h * escala));
        // Odd sizes are reduced by one; for example 1920 x 1075 becomes 1920 x 1074.
        if ((salidaW & 1) != 0) salidaW--;
        if ((salidaH & 1) != 0) salidaH--;
        return new int[]{Math.max(2, salidaW), Math.max(2, salidaH)};
    }

    /**
     * Every frame must match the size fixed at start; frames of another size or aspect ratio are
     * stretched to fill it.
     */
    private BufferedImage normalizarImagen(BufferedImage origen) {
        // A frame that already has the exact size and RGB type is passed through without copying.
        if (origen.getWidth() == anchoVideo && origen.getHeight() == altoVideo && origen.getType() == BufferedImage.TYPE_INT_RGB) {
            return origen;
        }
        // TYPE_INT_RGB has no alpha channel, so any transparency in the source is not kept.
        BufferedImage salida = new BufferedImage(anchoVideo, altoVideo, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = salida.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Draws the whole source into the full target area using the quality hints set above.
            g.drawImage(origen, 0, 0, anchoVideo, altoVideo, null);
        } finally {
            g.dispose();
        }
        return salida;
    }

    /**
     * Builds the record from the state captured at start plus the final hash and end time; must
     * run before limpiarEstadoInterno clears that state.
     */
    private RegistroGrabacionMapa construirRegistro(String sha256, String fechaFin) {
        RegistroGrabacionMapa r = new RegistroGrabacionMapa();
        r.setFechaHoraInicio(fechaHoraInicio);
        r.setFechaHoraFin(fechaFin);
        r.setArchivo(destinoFinal.getAbsolutePath());
        r.setSha256(sha256);
        r.setNombreMapa(nombreMapaObjetivo);
        r.setTipoMapa(tipoMapaObjetivo);
        r.setFiltroAbonados(filtroInicial);
        r.setModalidad(modalidad.getDescripcion());
        r.setFps(FPS_VIDEO);
        r.setTotalFrames(obtenerTotalFrames());
        // Duration is frames divided by FPS; for example 38 frames at 4 fps give 9.5 seconds.
        r.setDuracionSegundos(r.getFps() <= 0 ? 0 : ((double) r.getTotalFrames()) / r.getFps());
        r.setModoTemporal(modoTemporalInicial);
        r.setRangoActivo(rangoActivoInicial);
        r.setDireccionInicial(direccionInicial);
        r.setVelocidadInicial(velocidadInicial);
        r.setModoForenseActivo(sesionForense != null);
        // End counts and hashes are taken now so they can be compared with the values captured at
        // start.
        if (sesionForense != null) {
            r.setIdSesionForense(sesionForense.getIdSesion());
            r.setUuidSesionForense(sesionForense.getUuidSesion());
            r.setCantidadRegistrosDatasetInicio(cantidadRegistrosDatasetInicio);
            r.setHashDatasetInicio(hashDatasetInicio);
            r.setHashConfiguracionForense(hashConfiguracionForense);
            ServicioModoForense servicioForense = new ServicioModoForense();
            r.setCantidadRegistrosDatasetFin(servicioForense.obtenerCantidadRegistrosDatasetActual());
            r.setHashDatasetFin(servicioForense.calcularHashLogicoDatasetActual());
        }
        return r;
    }

    /**
     * Writes one audit entry for the finished recording; any failure, including from the DAO, is
     * printed and not rethrown.
     */
    private void registrarAuditoria(RegistroGrabacionMapa registro) {
        try {
            RegistroAuditoria a = new RegistroAuditoria();
            a.setFechaHora(LocalDateTime.now().format(FORMATO_REGISTRO));
            a.setModulo("MAPA");
            a.setAccion("GRABACION_MAPA");
            a.setDetalle("Grabación " + registro.getNombreMapa()
                    + " | formato=" + descripcionFormatoActual()
                    + " | " + registro.getModalidad()
                    + " | archivo=" + registro.getArchivo()
                    + " | sha256=" + registro.getSha256());
            a.setCantidadRegistros(1);
            // The host name lookup can fail, in which case the equipment field is left empty.
            a.setUsuarioSistema(System.getProperty("user.name", ""));
            try {
                a.setEquipo(InetAddress.getLocalHost().getHostName());
            } catch (Exception ex) {
                a.setEquipo("");
            }
            a.setModoOperacion("MAPA");
            a.setModoForenseActivo(registro.isModoForenseActivo());
            a.setIdSesionForense(registro.getIdSesionForense());
            a.setHashOperacionForense(registro.getSha256());
            auditoriaDAO.insertar(a);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts the selected view row to a model row, which matches the list index, and returns
     * null when nothing is selected or the index is out of range.
     */
    private RegistroGrabacionMapa obtenerRegistroSeleccionado(JTable tabla, List<RegistroGrabacionMapa> registros) {
        int filaVista = tabla.getSelectedRow();
        if (filaVista < 0) return null;
        int filaModelo = tabla.convertRowIndexToModel(filaVista);
        if (filaModelo < 0 || filaModelo >= registros.size()) return null;
        return registros.get(filaModelo);
    }

    /**
     * Shows every stored field in a read-only scrollable text area, with the caret set to the top
     * so the dialog opens at the first line.
     */
    private void mostrarDetalleRegistro(Component padre, RegistroGrabacionMapa r) {
        String texto = "Fecha inicio: " + r.getFechaHoraInicio() + "\n"
                + "Fecha fin: " + r.getFechaHoraFin() + "\n"
                + "Mapa: " + r.getNombreMapa() + "\n"
                + "Tipo: " + r.getTipoMapa() + "\n"
                + "Filtro: " + r.getFiltroAbonados() + "\n"
                + "Modalidad: " + r.getModalidad() + "\n"
                + "Formato: " + obtenerFormatoDesdeArchivo(r.getArchivo()) + "\n"
                + "FPS: " + r.getFps() + "\n"
                + "Frames: " + r.getTotalFrames() + "\n"
                + "Duración: " + String.format(Locale.ROOT, "%.1f s", r.getDuracionSegundos()) + "\n"
                + "Modo temporal: " + r.getModoTemporal() + "\n"
                + "Rango: " + r.getRangoActivo() + "\n"
                + "Dirección inicial: " + r.getDireccionInicial() + "\n"
                + "Velocidad inicial: " + r.getVelocidadInicial() + "\n"
                + "Forense: " + (r.isModoForenseActivo() ? "Sí" : "No") + "\n"
                + "Sesión forense: " + (r.getIdSesionForense() == null ? "--" : r.getIdSesionForense()) + "\n"
                + "UUID sesión: " + safe(r.getUuidSesionForense()) + "\n"
                + "Registros dataset al inicio: " + r.getCantidadRegistrosDatasetInicio() + "\n"
                + "Hash dataset al inicio: " + safe(r.getHashDatasetInicio()) + "\n"
                + "Registros dataset al fin: " + r.getCantidadRegistrosDatasetFin() + "\n"
                + "Hash dataset al fin: " + safe(r.getHashDatasetFin()) + "\n"
                + "Hash configuración forense: " + safe(r.getHashConfiguracionForense()) + "\n\n"
                + "Archivo:\n" + r.getArchivo() + "\n\n"
                + "SHA-256:\n" + r.getSha256();
        JTextArea area = new JTextArea(texto, 22, 74);
        area.setEditable(false);
        area.setCaretPosition(0);
        JOptionPane.showMessageDialog(padre, new JScrollPane(area),
                "BELDELOR - Detalle de grabación", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the video with the system's default application; a missing file or no Desktop support
     * is reported in a dialog.
     */
    private void abrirArchivo(Component padre, File archivo) {
        try {
            if (archivo == null || !archivo.isFile()) {
                throw new IllegalStateException("El archivo ya no existe.");
            }
            if (!Desktop.isDesktopSupported()) {
                throw new IllegalStateException("Desktop no está disponible.");
            }
            Desktop.getDesktop().open(archivo);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(padre,
                    "No se pudo abrir el video.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens the folder containing the video; a missing folder or any Desktop failure is reported
     * in a dialog.
     */
    private void abrirCarpeta(Component padre, File archivo) {
        try {
            File carpeta = archivo == null ? null : archivo.getParentFile();
            if (carpeta == null || !carpeta.isDirectory()) {
                throw new IllegalStateException("La carpeta ya no existe.");
            }
            Desktop.getDesktop().open(carpeta);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(padre,
                    "No se pudo abrir la carpeta.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads the file in 8 KB chunks so large videos are not loaded whole, and returns the digest
     * as 64 lowercase hex characters.
     */
    private String calcularSha256(File archivo) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(archivo)) {
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = in.read(buffer)) != -1) {
                md.update(buffer, 0, leidos);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff turns negative bytes into 0 to 255 so each one prints as exactly two
        // hex digits.
        for (byte b : md.digest()) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Closes whichever encoder exists; during a recording only one of the two is non-null.
     */
    private void cerrarCodificador() throws Exception {
        if (codificadorMp4 != null) {
            codificadorMp4.close();
        }
        if (escritorAvi != null) {
            escritorAvi.close();
        }
    }

    /**
     * Reads the frame count from the encoder that matches the current format, or 0 if it is not
     * open.
     */
    private int obtenerTotalFrames() {
        if (formatoVideo == FormatoVideo.MP4_H264) {
            return codificadorMp4 == null ? 0 : codificadorMp4.getTotalFrames();
        }
        return escritorAvi == null ? 0 : escritorAvi.getTotalFrames();
    }

    private String descripcionFormatoActual() {
        return formatoVideo == null ? "--" : formatoVideo.getDescripcion();
    }

    /**
     * The stored record has no format of its own here, so it is derived from the path's extension,
     * case-insensitively; other extensions show "--".
     */
    private String obtenerFormatoDesdeArchivo(String archivo) {
        String s = safe(archivo).toLowerCase(Locale.ROOT);
        if (s.endsWith(".mp4")) {
            return "MP4 / H.264";
        }
        if (s.endsWith(".avi")) {
            return "AVI / Motion JPEG";
        }
        return "--";
    }

    /**
     * Undoes a partial start: closes any encoder that was opened, deletes the temporary file, then
     * resets state.
     */
    private void limpiarTrasFalloInicio() {
        try {
            cerrarCodificador();
        } catch (Exception ignorar) {
            // archivo ya se encontraba fallando
        }
        if (destinoTemporal != null) {
            try {
                Files.deleteIfExists(destinoTemporal.toPath());
            } catch (Exception ignorar) {
                // no afecta al flujo
            }
        }
        limpiarEstadoInterno(false);
    }

    /**
     * Returns the service to its idle state, optionally deleting the ".part" file first; the
     * writer thread reference is dropped without joining it.
     */
    private void limpiarEstadoInterno(boolean borrarTemporal) {
        grabando = false;
        // Deletion runs before destinoTemporal is cleared below, since the path is lost
        // afterwards.
        if (borrarTemporal && destinoTemporal != null) {
            try {
                Files.deleteIfExists(destinoTemporal.toPath());
            } catch (Exception ignorar) {
                // no afecta al cierre
            }
        }
        escritorAvi = null;
        codificadorMp4 = null;
        cola = null;
        hiloEscritura = null;
        nombreMapaObjetivo = null;
        tipoMapaObjetivo = null;
        filtroInicial = null;
        modalidad = null;
        formatoVideo = null;
        calidadVideo = null;
        destinoFinal = null;
        destinoTemporal = null;
        sesionForense = null;
        cantidadRegistrosDatasetInicio = 0;
        hashDatasetInicio = "";
        hashConfiguracionForense = "";
        salidaForense = null;
        // Clearing the error lets the next recording accept steps again.
        ultimoError = "";
    }

    /**
     * Runs of characters other than letters, digits, dot, underscore and hyphen become a single
     * underscore, so "Mapa Norte/Sur" becomes "Mapa_Norte_Sur"; a null or empty name becomes
     * "Mapa".
     */
    private String limpiarNombreArchivo(String valor) {
        String s = safe(valor).replaceAll("[^A-Za-z0-9._-]+", "_");
        return s.isEmpty() ? "Mapa" : s;
    }

    /**
     * Maps null to an empty string and trims otherwise, so comparisons and text fields never see
     * null.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Holds the choices from the settings dialog; null format and quality fall back to MP4 and
     * ALTA_1080P.
     */
    private static final class SeleccionGrabacion {
        private final ObjetivoCapturaMapa objetivo;
        private final Modalidad modalidad;
        private final boolean resaltarEvento;
        private final FormatoVideo formatoVideo;
        private final CalidadVideo calidadVideo;

        private SeleccionGrabacion(ObjetivoCapturaMapa objetivo, Modalidad modalidad,
                                   boolean resaltarEvento, FormatoVideo formatoVideo,
                                   CalidadVideo calidadVideo) {
            this.objetivo = objetivo;
            this.modalidad = modalidad;
            this.resaltarEvento = resaltarEvento;
            this.formatoVideo = formatoVideo == null ? FormatoVideo.MP4_H264 : formatoVideo;
            this.calidadVideo = calidadVideo == null ? CalidadVideo.ALTA_1080P : calidadVideo;
        }
    }

    /**
     * Unit of work for the writer thread: an image and how many consecutive video frames it fills,
     * or the end marker when fin is true.
     */
    private static final class FotogramaPendiente {
        private final BufferedImage imagen;
        private final int repeticiones;
        private final boolean fin;

        private FotogramaPendiente(BufferedImage imagen, int repeticiones, boolean fin) {
            this.imagen = imagen;
            this.repeticiones = repeticiones;
            this.fin = fin;
        }

        /**
         * The end marker has no image and zero repeats; the writer returns as soon as it sees it.
         */
        private static FotogramaPendiente fin() {
            return new FotogramaPendiente(null, 0, true);
        }
    }
}
