/*
 * Builds a modal Swing form where the user picks which map to capture, how to frame it and which
 * files to produce, and packs those picks into an immutable Resultado. After the constructor fills
 * the map combo, every listener leads into actualizarControles. That method works out enabled
 * states, forced selections and label texts from the selected map and output. The static mostrar
 * blocks on setVisible until a button or the window close disposes the dialog, then returns the
 * resultado field, which only aceptar sets.
 */
package Controladores;

import Modelo.PoliticaDocumentalReferenciasPDF;

import Servicios.ServicioCapturaMapa.EncuadreCaptura;
import Servicios.ServicioCapturaMapa.Modalidad;
import Servicios.ServicioCapturaMapa.ZoomCaptura;

import Vista_Previa.model.ObjetivoCapturaMapa;
import Vista_Previa.model.PoligonoCoberturaVP;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Diálogo modal que reúne en un solo paso la captura del mapa y su salida documental: mapa,
 * modalidad, encuadre, zoom, resaltado del evento, archivos a generar y detalle XLSX. Sólo
 * devuelve la elección; la captura y la exportación las hace el servicio que lo abre.
 */
public class DialogoCapturaExportacionMapa extends JDialog {

    /** Archivos que produce la salida. */
    public enum Salida {
        /**
         * The three flags after the label say, in order, whether a PNG, a PDF and a TXT are
         * produced; no constant produces a TXT without a PDF, so every TXT option also counts as a
         * PDF output in actualizarControles.
         */
        PNG("Captura PNG", true, false, false),
        PDF("Detalle PDF", false, true, false),
        PNG_Y_PDF("Captura PNG + detalle PDF", true, true, false),
        PDF_Y_TXT("Detalle PDF + TXT", false, true, true),
        PNG_PDF_Y_TXT("Captura PNG + detalle PDF + TXT", true, true, true);

        private final String descripcion;
        private final boolean png;
        private final boolean pdf;
        private final boolean txt;

        Salida(String descripcion, boolean png, boolean pdf, boolean txt) {
            this.descripcion = descripcion;
            this.png = png;
            this.pdf = pdf;
            this.txt = txt;
        }

        public boolean incluyePng() {
            return png;
        }

        public boolean incluyePdf() {
            return pdf;
        }

        public boolean incluyeTxt() {
            return txt;
        }

        /** The combo and the export monitor show this text. */
        @Override
        public String toString() {
            return descripcion;
        }
    }

    /** Elección confirmada; sólo este diálogo la crea. */
    public static final class Resultado {
        /**
         * All fields are set once in aceptar; encuadre and zoom are never null there, because
         * aceptar substitutes MANTENER_VISTA and MEDIO for an empty selection.
         */
        private final ObjetivoCapturaMapa objetivo;
        private final Salida salida;
        private final Modalidad modalidad;
        private final EncuadreCaptura encuadre;
        private final ZoomCaptura zoom;
        private final boolean resaltarEvento;
        private final boolean exportarXlsxDetalle;

        private Resultado(ObjetivoCapturaMapa objetivo, Salida salida, Modalidad modalidad,
                          EncuadreCaptura encuadre, ZoomCaptura zoom, boolean resaltarEvento,
                          boolean exportarXlsxDetalle) {
            this.objetivo = objetivo;
            this.salida = salida;
            this.modalidad = modalidad;
            this.encuadre = encuadre;
            this.zoom = zoom;
            this.resaltarEvento = resaltarEvento;
            this.exportarXlsxDetalle = exportarXlsxDetalle;
        }

        public ObjetivoCapturaMapa getObjetivo() {
            return objetivo;
        }

        public Salida getSalida() {
            return salida;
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

        public boolean isExportarXlsxDetalle() {
            return exportarXlsxDetalle;
        }
    }

    /**
     * Stays null unless aceptar builds it, so CANCELAR and closing the window both make mostrar
     * return null.
     */
    private Resultado resultado;

    /**
     * Filled only in the constructor and only with entries that have a map panel, which is why
     * actualizarControles can call getMapaPanel on any selected item without a null check.
     */
    private final JComboBox<ObjetivoCapturaMapa> cmbMapa = new JComboBox<>();
    /**
     * The pair sits in one ButtonGroup, and aceptar turns the selected button into
     * Modalidad.MAPA_MAS_DATOS or Modalidad.SOLO_MAPA.
     */
    private final JRadioButton rbSoloMapa = new JRadioButton("Sólo mapa", true);
    private final JRadioButton rbMapaDatos = new JRadioButton("Mapa + datos de la vista");
    private final JComboBox<EncuadreCaptura> cmbEncuadre = new JComboBox<>(EncuadreCaptura.values());
    private final JComboBox<ZoomCaptura> cmbZoom = new JComboBox<>(ZoomCaptura.values());
    private final JCheckBox chkResaltar = new JCheckBox("Resaltar claramente el evento descrito en la captura", false);
    private final JComboBox<Salida> cmbSalida = new JComboBox<>(Salida.values());
    private final JCheckBox chkXlsxDetalle = new JCheckBox("Exportar también el detalle completo en XLSX", false);
    private final JLabel lblEvento = new JLabel();
    private final JLabel lblReferencias = new JLabel();

    /**
     * initComponents runs before the combo is filled, so the listeners and default selections
     * already exist when the first map is added.
     */
    public DialogoCapturaExportacionMapa(Window parent, List<ObjetivoCapturaMapa> objetivos) {
        super(parent, ModalityType.APPLICATION_MODAL);
        initComponents();
        if (objetivos != null) {
            for (ObjetivoCapturaMapa objetivo : objetivos) {
                // Entries without a panel cannot be captured, so they are not offered.
                if (objetivo != null && objetivo.getMapaPanel() != null) {
                    cmbMapa.addItem(objetivo);
                }
            }
        }
        // Brings the labels and enabled states in line with the first map, or with the no-map case
        // when the list is null or every entry lacked a panel.
        actualizarControles();
        // pack runs after the labels have their text, so the fixed-size window is measured with
        // real content.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Bloquea hasta que el diálogo se cierra. Devuelve null si el usuario cancela o cierra la
     * ventana.
     */
    public static Resultado mostrar(Window parent, List<ObjetivoCapturaMapa> objetivos) {
        DialogoCapturaExportacionMapa dialogo = new DialogoCapturaExportacionMapa(parent, objetivos);
        // On an application-modal dialog setVisible does not return until dispose, so resultado is
        // read only after the user has finished.
        dialogo.setVisible(true);
        return dialogo.resultado;
    }

    private void initComponents() {
        // Closing the window only disposes the dialog, which ends the modal wait with resultado
        // still null.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Capturar / exportar mapa");
        setResizable(false);

        ButtonGroup grupo = new ButtonGroup();
        grupo.add(rbSoloMapa);
        grupo.add(rbMapaDatos);
        cmbMapa.setPreferredSize(new Dimension(430, 28));
        // Starting values: keep the current view, medium zoom, PNG only; actualizarControles may
        // still force the framing back to MANTENER_VISTA.
        cmbEncuadre.setSelectedItem(EncuadreCaptura.MANTENER_VISTA);
        cmbZoom.setSelectedItem(ZoomCaptura.MEDIO);
        cmbSalida.setSelectedItem(Salida.PNG);

        // Switching maps while "map + data" is chosen asks for coverage framing first; with no
        // event on the new map, actualizarControles puts the framing back to MANTENER_VISTA.
        cmbMapa.addActionListener(e -> {
            if (rbMapaDatos.isSelected()) {
                cmbEncuadre.setSelectedItem(EncuadreCaptura.AJUSTAR_COBERTURA);
            }
            actualizarControles();
        });
        cmbEncuadre.addActionListener(e -> actualizarControles());
        cmbSalida.addActionListener(e -> actualizarControles());
        // Choosing map plus data on a map with a current event presets coverage framing and ticks
        // highlighting; with no event nothing is preset and the framing stays on MANTENER_VISTA.
        rbMapaDatos.addActionListener(e -> {
            ObjetivoCapturaMapa objetivo = (ObjetivoCapturaMapa) cmbMapa.getSelectedItem();
            if (objetivo != null && objetivo.tieneEventoActual()) {
                cmbEncuadre.setSelectedItem(EncuadreCaptura.AJUSTAR_COBERTURA);
                chkResaltar.setSelected(true);
            }
            actualizarControles();
        });
        // Going back to map only does not undo the framing or highlighting that map plus data
        // preset.
        rbSoloMapa.addActionListener(e -> actualizarControles());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        panel.add(fila(new JLabel("Mapa a capturar:"), cmbMapa));
        panel.add(fila(rbSoloMapa, rbMapaDatos));
        panel.add(fila(lblEvento));
        panel.add(fila(new JLabel("Encuadre:"), cmbEncuadre, new JLabel("Zoom:"), cmbZoom));
        panel.add(fila(chkResaltar));
        panel.add(fila(new JLabel("Salida:"), cmbSalida));
        panel.add(fila(chkXlsxDetalle));
        panel.add(fila(lblReferencias));
        panel.add(fila(new JLabel("El encuadre se aplica sólo para generar la salida y luego se restaura la vista del mapa.")));

        JButton btnCancelar = new JButton("CANCELAR");
        JButton btnAceptar = new JButton("CAPTURAR / EXPORTAR");
        btnCancelar.addActionListener(e -> {
            // Cleared again so that a cancel always yields null.
            resultado = null;
            dispose();
        });
        btnAceptar.addActionListener(e -> aceptar());
        JPanel acciones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        acciones.add(btnCancelar);
        acciones.add(btnAceptar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(acciones, BorderLayout.SOUTH);
        // Enter runs aceptar, with the same check for a selected map and output.
        getRootPane().setDefaultButton(btnAceptar);
    }

    /**
     * Each row is its own left-aligned FlowLayout panel, stacked vertically by the BoxLayout of
     * the main panel.
     */
    private static JPanel fila(java.awt.Component... componentes) {
        JPanel fila = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 3));
        for (java.awt.Component componente : componentes) {
            fila.add(componente);
        }
        return fila;
    }

    /** Keeps every control consistent with the selected map and output. */
    private void actualizarControles() {
        ObjetivoCapturaMapa objetivo = (ObjetivoCapturaMapa) cmbMapa.getSelectedItem();
        // Everything below depends on this flag: with an event the framing and highlight controls
        // are usable, without one they are locked.
        boolean hayEvento = objetivo != null && objetivo.tieneEventoActual();
        if (hayEvento) {
            PoligonoCoberturaVP poligono = objetivo.getEventoActual();
            Integer id = poligono.getIdEvento();
            // A missing event ID shows as "sin ID", and blank context or cell values fall back to
            // GENERAL and "--" through texto.
            lblEvento.setText("Evento que se documentará: " + (id == null ? "sin ID" : "ID " + id)
                    + " · " + texto(poligono.getDescripcionContexto(), "GENERAL")
                    + " · Celda " + texto(poligono.getIdCelda(), "--"));
            cmbEncuadre.setEnabled(true);
            chkResaltar.setEnabled(true);
        } else {
            lblEvento.setText("Vista agregada: no se definirá un evento objetivo en la captura.");
            // Changing the selection fires the listener on cmbEncuadre, which re-enters this
            // method; that nested pass finds MANTENER_VISTA already selected and does not set it
            // again.
            if (cmbEncuadre.getSelectedItem() != EncuadreCaptura.MANTENER_VISTA) {
                cmbEncuadre.setSelectedItem(EncuadreCaptura.MANTENER_VISTA);
            }
            cmbEncuadre.setEnabled(false);
            chkResaltar.setSelected(false);
            chkResaltar.setEnabled(false);
        }
        // Zoom only applies to centering on the event.
        cmbZoom.setEnabled(hayEvento && cmbEncuadre.getSelectedItem() == EncuadreCaptura.CENTRAR_EVENTO);

        Salida salida = (Salida) cmbSalida.getSelectedItem();
        // Counts the visible representations on the selected map's panel; with no map selected the
        // count is 0.
        int referencias = objetivo == null ? 0 : objetivo.getMapaPanel().obtenerRepresentacionesVisiblesCaptura().size();
        // This branch is checked first, so a PDF output with enough references always forces the
        // XLSX; for example, 75 references with a PDF output ticks the box and locks it, and
        // switching to PNG alone unticks and locks it.
        if (salida != null && salida.incluyePdf()
                && PoliticaDocumentalReferenciasPDF.requiereXlsx(referencias)) {
            // The PDF lists at most 60 references, so the XLSX is forced and cannot be unticked.
            chkXlsxDetalle.setSelected(true);
            chkXlsxDetalle.setEnabled(false);
            lblReferencias.setText("Más de 60 referencias visibles (" + referencias
                    + "): el detalle completo se genera también en XLSX.");
        } else if (salida != null && (salida.incluyePdf() || salida.incluyeTxt())) {
            chkXlsxDetalle.setEnabled(true);
            lblReferencias.setText("Referencias visibles: " + referencias + ".");
        } else {
            // A PNG alone has no detail document for an XLSX to accompany.
            chkXlsxDetalle.setSelected(false);
            chkXlsxDetalle.setEnabled(false);
            lblReferencias.setText("Referencias visibles: " + referencias + ".");
        }
    }

    /**
     * With no map or no output selected the click is ignored and the dialog stays open.
     */
    private void aceptar() {
        ObjetivoCapturaMapa objetivo = (ObjetivoCapturaMapa) cmbMapa.getSelectedItem();
        Salida salida = (Salida) cmbSalida.getSelectedItem();
        if (objetivo == null || salida == null) {
            return;
        }
        // Runs again before reading, so locked controls hold their enforced values, such as
        // MANTENER_VISTA when the map has no event.
        actualizarControles();
        EncuadreCaptura encuadre = (EncuadreCaptura) cmbEncuadre.getSelectedItem();
        ZoomCaptura zoom = (ZoomCaptura) cmbZoom.getSelectedItem();
        // The zoom is recorded even when its combo is disabled, so the receiver gets MEDIO or the
        // last choice whatever the framing is.
        resultado = new Resultado(objetivo, salida,
                rbMapaDatos.isSelected() ? Modalidad.MAPA_MAS_DATOS : Modalidad.SOLO_MAPA,
                encuadre == null ? EncuadreCaptura.MANTENER_VISTA : encuadre,
                zoom == null ? ZoomCaptura.MEDIO : zoom,
                chkResaltar.isSelected(),
                chkXlsxDetalle.isSelected());
        dispose();
    }

    private static String texto(String valor, String porDefecto) {
        // Null and whitespace-only values both take the fallback; other values are returned
        // trimmed.
        return valor == null || valor.trim().isEmpty() ? porDefecto : valor.trim();
    }
}
