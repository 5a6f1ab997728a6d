package BELDELOR;
import Controladores.DialogoSeleccionFechaHoraMapa;
import Herramientas.NormalizadorFechaHora;

import Vista_Previa.controller.ControladorReproduccionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstadoTemporalMapa;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.SystemColor;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class Pantalla_Principal extends JFrame {

    // ------------------------------------------------------------------
    // Estado general
    // ------------------------------------------------------------------
    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private ControladorTemporalMapa controladorTemporalMapa;
    private ControladorReproduccionMapa controladorReproduccionMapa;

    private boolean actualizandoControlesTemporalesMapa = false;
    private boolean reproduccionTemporalReversaSeleccionada = false;
    private static final Color COLOR_REPRODUCCION_ACTIVA_MAPA = new Color(185, 185, 185);
    /**
     * Insertion-ordered and without duplicates.
     */
    private final Set<Long> idsFuentesOtrasMapa = new LinkedHashSet<>();

    private JButton btnBuscarMomentoTemporal;
    private JButton btnLineaTiempoAnterior;
    private JButton btnLineaTiempoPrimero;
    private JButton btnLineaTiempoSiguiente;
    private JButton btnLineaTiempoUltimo;
    private JCheckBox chkMostrarOtrasFuentesMapa;
    private JCheckBox chkSeguimientoMapa;
    private JComboBox<String> cmbModoTemporal;
    private JComboBox<String> cmbVelocidadReproduccion;
    private JComboBox<String> cmbVentanaTemporal;
    private JComboBox<String> cmbZoomSeguimiento;
    private JLabel lblMomentoActualMapa;
    private JLabel lblRangoActivoMapa;
    private JLabel lblZoomSeguimiento;
    private JSlider sliderLineaTiempo;
    private JToggleButton tglLineaTiempoDireccionAdelante;
    private JToggleButton tglLineaTiempoDireccionReversa;
    private JToggleButton tglLineaTiempoReproducirPausar;

    /**
     * Playback is paused before the window size changes, so a running playback does not step with
     * the old window.
     */
    private void aplicarVentanaTemporalSeleccionada() {
        if (controladorTemporalMapa == null) return;
        pausarReproduccionTemporalMapa();
        controladorTemporalMapa.setDuracionVentana(
            ControladorTemporalMapa.duracionDesdeTexto(String.valueOf(cmbVentanaTemporal.getSelectedItem()))
        );
        aplicarEstadoTemporalMapa();
    }
    /**
     * Applies the controller's visible ids to the map first. The controls, summaries and other
     * views are refreshed after that, so they read the same state.
     */
    private void aplicarEstadoTemporalMapa() {
        if (controladorTemporalMapa == null || vistaPreviaController == null) return;

        vistaPreviaController.aplicarVisibilidadTemporal(controladorTemporalMapa.obtenerIdsVisiblesTemporalmente());

        // The other-sources layer is reloaded only when its checkbox is on and there are source
        // ids to load.
        if (chkMostrarOtrasFuentesMapa != null
                && chkMostrarOtrasFuentesMapa.isSelected()
                && !idsFuentesOtrasMapa.isEmpty()) {
            cargarCapaOtrasFuentesMapaAsync();
        }

        actualizarControlesTemporalesDesdeEstado();
        actualizarResumenEventosMapa();
        actualizarMonitorReproduccionMapa();
        actualizarEstadoTemporalMapasDesacoplados();
        actualizarEstadoMapaPrincipalEnGestor();

    }
    private void actualizarControlesTemporalesDesdeEstado() {
        if (controladorTemporalMapa == null) return;
        EstadoTemporalMapa estado = controladorTemporalMapa.getEstado();
        int cantidadPosiciones = controladorTemporalMapa.getCantidadPosiciones();
        int posicionActual = controladorTemporalMapa.getPosicionActual();

        // Marks that the controls are being set from the temporal state rather than by the user.
        // The finally block clears the mark even if a setter throws.
        actualizandoControlesTemporalesMapa = true;
        try {
            cmbModoTemporal.setSelectedItem(estado.getModo().getDescripcion());
            cmbVentanaTemporal.setEnabled(
                estado.getModo() == ModoTemporalMapa.VENTANA_TEMPORAL
                    || estado.getModo() == ModoTemporalMapa.ULTIMO_MOVIMIENTO_POR_ABONADO
            );

            // Keeps the maximum at 0 or above when there are no positions. Example: 5 positions
            // give a slider from 0 to 4.
            int maximoSlider = Math.max(0, cantidadPosiciones - 1);
            sliderLineaTiempo.setMinimum(0);
            sliderLineaTiempo.setMaximum(maximoSlider);
            // Clamps the position into the slider range so `setValue` never receives an
            // out-of-range index.
            sliderLineaTiempo.setValue(Math.max(0, Math.min(posicionActual, maximoSlider)));
            boolean navegable = estado.getModo() != ModoTemporalMapa.TODOS && cantidadPosiciones > 0;
            
            sliderLineaTiempo.setEnabled(navegable);
            btnLineaTiempoPrimero.setEnabled(navegable);
            btnLineaTiempoAnterior.setEnabled(navegable);
            btnLineaTiempoSiguiente.setEnabled(navegable);
            btnLineaTiempoUltimo.setEnabled(navegable);
            tglLineaTiempoDireccionReversa.setEnabled(navegable);
            tglLineaTiempoDireccionAdelante.setEnabled(navegable);
            tglLineaTiempoReproducirPausar.setEnabled(navegable);
            
            btnBuscarMomentoTemporal.setEnabled(estado.tieneCronologia());
            lblMomentoActualMapa.setText(
                estado.getMomentoActual() == null
                    ? "--"
                    : NormalizadorFechaHora.formatear(estado.getMomentoActual())
            );
            lblRangoActivoMapa.setText(controladorTemporalMapa.describirRangoActual());
            lblMomentoActualMapa.setToolTipText(lblMomentoActualMapa.getText());
            lblRangoActivoMapa.setToolTipText(lblRangoActivoMapa.getText());
        } finally {
            actualizandoControlesTemporalesMapa = false;
        }

        // Runs after the flag is cleared, outside the programmatic-update block.
        actualizarDisponibilidadMonitorReproduccionMapa();
    }
    private void buscarMomentoTemporal() {
        if (controladorTemporalMapa == null) return;
        pausarReproduccionTemporalMapa();

        EstadoTemporalMapa estado = controladorTemporalMapa.getEstado();
        if (estado == null || !estado.tieneCronologia()) {
            JOptionPane.showMessageDialog(
                this,
                "No existe una cronología con fechas compatibles para realizar la búsqueda.",
                "BELDELOR - Ir a fecha/hora",
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        // The starting value for the dialog is the current moment, then the earliest date, then
        // the latest date.
        LocalDateTime inicial = estado.getMomentoActual() != null
                ? estado.getMomentoActual()
                : estado.getFechaMinima();
        
        if (inicial == null) {
        	inicial =  estado.getFechaMaxima();
        }
        
        String rangoVisual = estado.tieneRangoTemporal()
                ? describirDuracionTemporal(estado.getDuracionVentana())
                : "--";

        LocalDateTime solicitado = DialogoSeleccionFechaHoraMapa.mostrar(this,inicial,estado.getFechaMinima(),estado.getFechaMaxima(),estado.getModo() == null ? "--" : estado.getModo().getDescripcion(),rangoVisual);

        if (solicitado == null) {
            return;
        }

        // The helper has already moved the controller. The map and controls are refreshed right
        // after.
        LocalDateTime efectivo = posicionarMomentoTemporalMasCercanoCompatible(solicitado);

        if (efectivo == null) {
            JOptionPane.showMessageDialog(this,"No fue posible posicionar la línea temporal en la fecha/hora seleccionada.","BELDELOR - Ir a fecha/hora",JOptionPane.WARNING_MESSAGE);
            return;
        }

        aplicarEstadoTemporalMapa();

        // The moment shown to the user comes from the state after refresh, and falls back to the
        // helper's result when that moment is null.
        LocalDateTime momentoAplicado = controladorTemporalMapa.getEstado().getMomentoActual();
        if (momentoAplicado != null) {
            efectivo = momentoAplicado;
        }

        String fechaEfectiva = NormalizadorFechaHora.formatear(efectivo);

        // An exact hit and a snap to the nearest event get different status messages.
        if (solicitado.equals(efectivo)) {
            mostrarEstado("Línea temporal posicionada en " + fechaEfectiva + ".", Color.BLUE);
        } else {
            mostrarEstado("No existe un evento exactamente en " + NormalizadorFechaHora.formatear(solicitado) + ". Se posicionó en el evento más cercano: " + fechaEfectiva + ".",Color.BLUE);
        }
    }

    /**
     * Moves the map controller to the event nearest `solicitado` and returns that event's moment.
     * Assumes positions are ordered by ascending moment. On success the controller stays on the
     * chosen position. On any failure it returns null and tries to restore the starting position.
     */
    private LocalDateTime posicionarMomentoTemporalMasCercanoCompatible(LocalDateTime solicitado) {
        if (controladorTemporalMapa == null || solicitado == null) {
            return null;
        }

        int cantidad = controladorTemporalMapa.getCantidadPosiciones();
        if (cantidad <= 0) {
            return null;
        }

        int posicionOriginal = controladorTemporalMapa.getPosicionActual();

        try {
            // Búsqueda binaria sobre la cronología actual.
            int izquierda = 0;
            // The upper bound is exclusive, so when the loop ends `izquierda` is the first
            // position whose moment is not before `solicitado`, anywhere from 0 to `cantidad`.
            int derecha = cantidad;

            while (izquierda < derecha) {
                // Unsigned shift gives the midpoint without the int overflow that `(izquierda +
                // derecha) / 2` could hit.
                int medio = izquierda + ((derecha - izquierda) >>> 1);
                // Each probe really moves the controller, because the moment can only be read from
                // the current state.
                controladorTemporalMapa.irAPosicion(medio);

                LocalDateTime momentoMedio = controladorTemporalMapa.getEstado().getMomentoActual();
                // A position without a moment breaks the ordering the search relies on, so it
                // gives up and goes back to the original position.
                if (momentoMedio == null) {
                    controladorTemporalMapa.irAPosicion(posicionOriginal);
                    return null;
                }

                if (momentoMedio.isBefore(solicitado)) {
                    izquierda = medio + 1;
                } else {
                    derecha = medio;
                }
            }

            // Caso borde: la fecha solicitada es anterior al primer evento.
            if (izquierda <= 0) {
                controladorTemporalMapa.irAPosicion(0);
                return controladorTemporalMapa.getEstado().getMomentoActual();
            }

            // Caso borde: la fecha solicitada es posterior al último evento.
            if (izquierda >= cantidad) {
                controladorTemporalMapa.irAPosicion(cantidad - 1);
                return controladorTemporalMapa.getEstado().getMomentoActual();
            }

            int posicionSiguiente = izquierda;
            int posicionAnterior = izquierda - 1;

            controladorTemporalMapa.irAPosicion(posicionSiguiente);
            LocalDateTime siguiente = controladorTemporalMapa.getEstado().getMomentoActual();

            // Coincidencia exacta con un evento existente.
            if (siguiente != null && siguiente.equals(solicitado)) {
                return siguiente;
            }

            // The earlier neighbour is visited only to read its moment. The final position is set
            // again below, depending on which neighbour wins.
            controladorTemporalMapa.irAPosicion(posicionAnterior);
            LocalDateTime anterior = controladorTemporalMapa.getEstado().getMomentoActual();

            if (anterior == null || siguiente == null) {
                controladorTemporalMapa.irAPosicion(posicionOriginal);
                return null;
            }

            Duration distanciaAnterior = Duration.between(anterior, solicitado);
            Duration distanciaSiguiente = Duration.between(solicitado, siguiente);

            // Empate exacto: se prioriza el evento anterior.
            if (distanciaAnterior.compareTo(distanciaSiguiente) <= 0) {
                controladorTemporalMapa.irAPosicion(posicionAnterior);
                return anterior;
            }

            controladorTemporalMapa.irAPosicion(posicionSiguiente);
            return siguiente;

        } catch (RuntimeException ex) {
            try {
                controladorTemporalMapa.irAPosicion(posicionOriginal);
            } catch (RuntimeException ignored) {
                // Si la posición original ya no es válida, se devuelve null igualmente.
            }
            return null;
        }
    }

    
    /**
     * Truncates to whole minutes. Examples: 45 min gives "45 minutos", 120 min gives "2 horas", 90
     * min gives "90 minutos". Null, zero or negative gives "--". Under one minute gives "0
     * minutos".
     */
    private String describirDuracionTemporal(Duration duracion) {
        if (duracion == null || duracion.isZero() || duracion.isNegative()) {
            return "--";
        }
        long minutos = duracion.toMinutes();
        if (minutos < 60L) {
            return minutos + (minutos == 1L ? " minuto" : " minutos");
        }
        if (minutos % 60L == 0L) {
            long horas = minutos / 60L;
            return horas + (horas == 1L ? " hora" : " horas");
        }
        return minutos + " minutos";
    }
    /**
     * Manual navigation always pauses playback first, so the user's step is not overwritten by the
     * next automatic one.
     */
    private void temporalIrPrimero() {
        if (controladorTemporalMapa == null) return;
        pausarReproduccionTemporalMapa();
        controladorTemporalMapa.irPrimero();
        aplicarEstadoTemporalMapa();

    }
    private void temporalIrAnterior() {
        if (controladorTemporalMapa == null) return;
        pausarReproduccionTemporalMapa();
        controladorTemporalMapa.anterior();
        aplicarEstadoTemporalMapa();

    }
    private void temporalIrSiguiente() {
        if (controladorTemporalMapa == null) return;
        pausarReproduccionTemporalMapa();
        controladorTemporalMapa.siguiente();
        aplicarEstadoTemporalMapa();

    }
    private void temporalIrUltimo() {
        if (controladorTemporalMapa == null) return;
        pausarReproduccionTemporalMapa();
        controladorTemporalMapa.irUltimo();
        aplicarEstadoTemporalMapa();

    }
    /**
     * Playback step order matters. Centering checks effective visibility, which
     * aplicarEstadoTemporalMapa has just updated, and the step is recorded after the map has
     * moved.
     */
    private void aplicarPasoReproduccionTemporalMapa() {
        aplicarEstadoTemporalMapa();
        centrarMapaEnUltimoEventoReproducido();
        registrarPasoGrabacionMapa();
    }
    /**
     * The follow zoom label and combo are enabled only while follow mode is checked. Either
     * control may be null.
     */
    private void actualizarEstadoControlesSeguimientoMapa() {
        boolean seguimientoActivo = chkSeguimientoMapa != null && chkSeguimientoMapa.isSelected();
        if (lblZoomSeguimiento != null) {
            lblZoomSeguimiento.setEnabled(seguimientoActivo);
        }
        if (cmbZoomSeguimiento != null) {
            cmbZoomSeguimiento.setEnabled(seguimientoActivo);
        }
    }
    /**
     * Uses "Segoe UI Symbol" when that font family is installed, otherwise "Segoe UI". Buttons are
     * made non-focusable so clicking them does not take focus.
     */
    private void configurarFuenteBotonesReproduccion() {
        String familia = "Segoe UI Symbol";
        boolean disponible = false;
        for (String nombre : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            if (familia.equalsIgnoreCase(nombre)) {
                disponible = true;
                break;
            }
        }
        if (!disponible) {
            familia = "Segoe UI";
        }

        Font fuente = new Font(familia, Font.PLAIN, 15);
        AbstractButton[] controles = new AbstractButton[] {
            btnLineaTiempoPrimero,
            btnLineaTiempoAnterior,
            tglLineaTiempoDireccionReversa,
            tglLineaTiempoReproducirPausar,
            tglLineaTiempoDireccionAdelante,
            btnLineaTiempoSiguiente,
            btnLineaTiempoUltimo
        };
        for (AbstractButton control : controles) {
            if (control != null) {
                control.setFont(fuente);
                control.setFocusable(false);
                control.setHorizontalAlignment(SwingConstants.CENTER);
            }
        }
    }
    private void aplicarZoomSeguimientoMapa(PoligonoCoberturaVP poligono) {
        if (poligono == null || mapaPreviewPanel == null) {
            return;
        }
        String modo = cmbZoomSeguimiento != null && cmbZoomSeguimiento.getSelectedItem() != null
                ? cmbZoomSeguimiento.getSelectedItem().toString()
                : "Automático";
        // A null or unrecognised selection falls through to automatic zoom.
        switch (modo) {
            case "Mantener zoom actual":
                mapaPreviewPanel.centrarEnPoligono(poligono, false);
                break;
            case "Cercano":
                mapaPreviewPanel.centrarEnPoligonoConZoom(poligono, 4);
                break;
            case "Medio":
                mapaPreviewPanel.centrarEnPoligonoConZoom(poligono, 6);
                break;
            case "Lejano":
                mapaPreviewPanel.centrarEnPoligonoConZoom(poligono, 8);
                break;
            case "Automático":
            default:
                mapaPreviewPanel.centrarEnPoligono(poligono, true);
                break;
        }
    }
    /**
     * With follow mode on, centers on the visible polygon whose start is the latest one not after
     * the current moment. An exact match ends the search early. Polygons whose start cannot be
     * parsed are skipped.
     */
    private void centrarMapaEnUltimoEventoReproducido() {
        if (controladorTemporalMapa == null || vistaPreviaController == null || mapaPreviewPanel == null) {
            return;
        }
        if (controladorTemporalMapa.getEstado() == null) {
            return;
        }
        if (chkSeguimientoMapa == null || !chkSeguimientoMapa.isSelected()) {
            return;
        }
        LocalDateTime momento = controladorTemporalMapa.getEstado().getMomentoActual();
        if (momento == null) {
            return;
        }
        PoligonoCoberturaVP candidato = null;
        LocalDateTime mejorFecha = null;
        for (PoligonoCoberturaVP poligono : vistaPreviaController.getPoligonos()) {
            if (poligono == null || !vistaPreviaController.estaVisibleEfectivamente(poligono)) {
                continue;
            }
            LocalDateTime fecha = ControladorTemporalMapa.parsearFechaHora(poligono.getInicio());
            if (fecha == null || fecha.isAfter(momento)) {
                continue;
            }
            if (fecha.isEqual(momento)) {
                candidato = poligono;
                break;
            }
            if (mejorFecha == null || fecha.isAfter(mejorFecha)) {
                mejorFecha = fecha;
                candidato = poligono;
            }
        }
        if (candidato != null) {
            aplicarZoomSeguimientoMapa(candidato);
        }
    }
    /**
     * Changing direction during playback restarts it in the new direction. Otherwise only the
     * visual state of the buttons is updated.
     */
    private void seleccionarDireccionReproduccionMapa(boolean reversa) {
        reproduccionTemporalReversaSeleccionada = reversa;
        tglLineaTiempoDireccionReversa.setSelected(reversa);
        tglLineaTiempoDireccionAdelante.setSelected(!reversa);
        if (controladorReproduccionMapa != null && controladorReproduccionMapa.isReproduciendo()) {
            iniciarReproduccionTemporalMapa(reversa);
        } else {
            actualizarEstadoVisualReproduccionMapa();
        }
    }
    /**
     * The toggle's new selected state decides whether playback starts or pauses.
     */
    private void alternarReproduccionTemporalMapaDesdeToggle() {
        if (tglLineaTiempoReproducirPausar.isSelected()) {
            iniciarReproduccionTemporalMapa(reproduccionTemporalReversaSeleccionada);
        } else {
            pausarReproduccionTemporalMapa();
        }
        actualizarEstadoVisualReproduccionMapa();
    }
    /**
     * The highlight colour appears only when the control is both enabled and active. Disabled
     * controls always get the normal look.
     */
    private void aplicarFondoEstadoControlReproduccion(AbstractButton control, boolean activo) {
        if (control == null) {
            return;
        }
        // Falls back to the system control colour when the look and feel defines no button
        // background.
        Color fondoNormal = UIManager.getColor("Button.background");
        if (fondoNormal == null) {
            fondoNormal = SystemColor.control;
        }
        // Opaque with a filled content area, so the background colour is actually painted.
        control.setOpaque(true);
        control.setContentAreaFilled(true);
        if (control.isEnabled() && activo) {
            control.setBackground(COLOR_REPRODUCCION_ACTIVA_MAPA);
        } else {
            control.setBackground(fondoNormal);
        }
    }
    /**
     * Does nothing without controllers. When the current mode cannot be played back, it warns the
     * user and does not start.
     */
    private void iniciarReproduccionTemporalMapa(boolean reversa) {
        if (controladorReproduccionMapa == null || controladorTemporalMapa == null) return;
        if (!controladorReproduccionMapa.puedeReproducir()) {
            JOptionPane.showMessageDialog(
                this,
                "La reproducción requiere una cronología navegable.\n\n"
                    + "Seleccione EVENTO INDIVIDUAL, VENTANA TEMPORAL o ÚLTIMO MOVIMIENTO POR ABONADO.",
                "BELDELOR - Reproducción temporal",
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        if (reversa) controladorReproduccionMapa.iniciarReversa();
        else controladorReproduccionMapa.iniciarAdelante();
        actualizarEstadoVisualReproduccionMapa();
        actualizarMonitorReproduccionMapa();
    }
    /**
     * Replaces the playback controller so it drives the current temporal controller. The delay
     * comes from the previous controller, or, if there was none, from the speed combo, which
     * defaults to "1x".
     */
    private void reconectarControladorReproduccionMapaAlTemporalActual() {
        if (controladorTemporalMapa == null) return;
        int demoraAnterior = controladorReproduccionMapa == null
                ? ControladorReproduccionMapa.milisegundosDesdeTexto(
                    cmbVelocidadReproduccion != null && cmbVelocidadReproduccion.getSelectedItem() != null
                            ? String.valueOf(cmbVelocidadReproduccion.getSelectedItem())
                            : "1x")
                : controladorReproduccionMapa.getDemoraMilisegundos();
        // The old controller is paused before it is replaced, so it stops stepping the map.
        if (controladorReproduccionMapa != null) {
            controladorReproduccionMapa.pausar();
        }
        controladorReproduccionMapa = new ControladorReproduccionMapa(
            controladorTemporalMapa,
            this::aplicarPasoReproduccionTemporalMapa,
            this::actualizarEstadoVisualReproduccionMapa
        );
        controladorReproduccionMapa.setDemoraMilisegundos(demoraAnterior);
    }
    private void pausarReproduccionTemporalMapa() {
        if (controladorReproduccionMapa == null) return;
        controladorReproduccionMapa.pausar();
        actualizarEstadoVisualReproduccionMapa();
    }
}
