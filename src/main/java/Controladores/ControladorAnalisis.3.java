package Controladores;
import Herramientas.EstiloTablaAnalisis;
import Modelo.Analisis.MovimientoGrupoNodosRedRelacionalVisual;
import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;

import VeldaVik.view.CompatibilidadPanelImagenZoomable;
import VeldaVik.view.PanelImagenZoomable;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Wires the controls of the analysis module, the 360 explorer and the relational network viewer to
 * their actions.
 */
public class ControladorAnalisis {

    private final Container contenedorModuloAnalisis;

    
    private final JButton btnActualizar;
    private final JButton btnRestablecer;
    private final JButton btnGenerarPaquete;
    private final JComboBox<String> cmbUniversoDatos;
    private final JCheckBox chkTodosAbonados;

    private final JCheckBox chkSinAsignar;
    private final JCheckBox chkTodasFuentesOtras;

    private final JCheckBox chkTodoPeriodo;
    private final JTextField txtDesde;
    private final JTextField txtHasta;
    
    private final JLabel lblRedRelaciones;

    private JComboBox<String> cmbVistaRedRelacionalVisual;
    private JComboBox<String> cmbMinEventosRedRelacionalVisual;
    private JComboBox<String> cmbMaxContactosRedRelacionalVisual;
    private JCheckBox chkMostrarNexosRedRelacionalVisual;
    private JTextField txtBuscarRedRelacionalVisual;
    private JComboBox<String> cmbBuscarModoRedRelacionalVisual;
    private JComboBox<String> cmbCaminoRedRelacionalVisual;
    private JButton btnBuscarRedRelacionalVisual;
    private JButton btnLimpiarBusquedaRedRelacionalVisual;
    private JButton btnSeleccionarCaminosRedRelacionalVisual;
    private JLabel lblEstadoRedRelacionalVisual;
    /**
     * Trimmed path text last reported by the viewer; empty when there is none.
     */
    private String estadoRutaRedRelacionalVisual = "";

    private JComboBox<String> cmbAbonadoMapaCalor;
    /**
     * While true, selection events on cmbAbonadoMapaCalor do not redraw the heat map.
     */
    private boolean actualizandoSelectorMapaCalor;

    private JComboBox<String> cmbEntidadPerfilVisual;
    /**
     * While true, selection events on cmbEntidadPerfilVisual do not redraw the profile chart.
     */
    private boolean actualizandoSelectorPerfilVisual;
    private final JComboBox<String> cmbMetricaMatriz;
    private final JTextField txtConsulta360;
    private final JButton btnBuscar360;
    private final JButton btnRestablecer360;
    private final JComboBox<String> cmbResultado360;

    private final JButton btnVerRed360;
    private final JButton btnSeleccionarTodoRed360;
    private final JButton btnLimpiarSeleccionRed360;

    private final JButton btnComparadorRelaciones360;
    private final JButton btnComparadorMapa360;
    private final JButton btnHallazgoRelaciones360;
    private final JButton btnHallazgoMapa360;
    private final JButton btnHallazgoOrigen360;
    private final JButton btnCronologiaMapa360;

    private final JButton btnVerMapa360;
    private final JButton btnMapaResultado360;
    private final JButton btnMapaViajes360;
    private final JButton btnLimpiarMapa360;
    /**
     * Guard for programmatic updates, checked by the universe, all-subscribers, unassigned and
     * all-other-sources listeners; the whole-period checkbox listener does not check it.
     */
    private boolean actualizandoControlesInternamente;

    /**
     * Configura los controles de la vista relacional integrada y conecta sus
     * eventos, y los del visor de la red, con las acciones del controlador.
     */
    public void configurarVistaRedRelacionalIntegrada(JComboBox<String> cmbVista,
            JComboBox<String> cmbMinEventos,
            JComboBox<String> cmbMaxContactos,
            JCheckBox chkMostrarNexos,
            JTextField txtBuscar,
            JComboBox<String> cmbBuscarModo,
            JButton btnBuscar,
            JButton btnLimpiarBusqueda,
            JComboBox<String> cmbCamino,
            JButton btnSeleccionarCaminos,
            JLabel lblEstado) {
        this.cmbVistaRedRelacionalVisual = cmbVista;
        this.cmbMinEventosRedRelacionalVisual = cmbMinEventos;
        this.cmbMaxContactosRedRelacionalVisual = cmbMaxContactos;
        this.chkMostrarNexosRedRelacionalVisual = chkMostrarNexos;
        this.txtBuscarRedRelacionalVisual = txtBuscar;
        this.cmbBuscarModoRedRelacionalVisual = cmbBuscarModo;
        this.btnBuscarRedRelacionalVisual = btnBuscar;
        this.btnLimpiarBusquedaRedRelacionalVisual = btnLimpiarBusqueda;
        this.cmbCaminoRedRelacionalVisual = cmbCamino;
        this.btnSeleccionarCaminosRedRelacionalVisual = btnSeleccionarCaminos;
        this.lblEstadoRedRelacionalVisual = lblEstado;

        // One listener is shared by view, minimum events, maximum contacts and show-links, so any
        // change redraws the network. Null controls are skipped, so callers may leave any of them
        // out.
        ActionListener listenerVisual = e -> actualizarRedRelacionalVisualActual();
        if (cmbVistaRedRelacionalVisual != null) {
            cmbVistaRedRelacionalVisual.addActionListener(listenerVisual);
        }
        if (cmbMinEventosRedRelacionalVisual != null) {
            cmbMinEventosRedRelacionalVisual.addActionListener(listenerVisual);
        }
        if (cmbMaxContactosRedRelacionalVisual != null) {
            cmbMaxContactosRedRelacionalVisual.addActionListener(listenerVisual);
        }
        if (chkMostrarNexosRedRelacionalVisual != null) {
            chkMostrarNexosRedRelacionalVisual.addActionListener(listenerVisual);
        }
        // Changing the mode, pressing Enter in the text field and clicking the button all run the
        // same search.
        ActionListener listenerBusqueda = e -> aplicarBusquedaRedRelacionalVisual();
        if (cmbBuscarModoRedRelacionalVisual != null) {
            cmbBuscarModoRedRelacionalVisual.addActionListener(listenerBusqueda);
        }
        if (txtBuscarRedRelacionalVisual != null) {
            txtBuscarRedRelacionalVisual.addActionListener(listenerBusqueda);
        }
        if (btnBuscarRedRelacionalVisual != null) {
            btnBuscarRedRelacionalVisual.addActionListener(listenerBusqueda);
        }
        if (btnLimpiarBusquedaRedRelacionalVisual != null) {
            // Clearing empties the text before setting the mode to "Todas", because
            // JComboBox.setSelectedItem fires the mode combo's action listener, so one search with
            // empty text runs before the search is cleared.
            btnLimpiarBusquedaRedRelacionalVisual.addActionListener(e -> {
                if (txtBuscarRedRelacionalVisual != null) {
                    txtBuscarRedRelacionalVisual.setText("");
                }
                if (cmbBuscarModoRedRelacionalVisual != null) {
                    cmbBuscarModoRedRelacionalVisual.setSelectedItem("Todas");
                }
                limpiarBusquedaRedRelacionalVisual();
            });
        }
        // The listener is attached before the selector is filled, so any selection made while
        // filling it also reaches seleccionarCaminoDesdeSelectorRedRelacional.
        if (cmbCaminoRedRelacionalVisual != null) {
            cmbCaminoRedRelacionalVisual.addActionListener(e -> seleccionarCaminoDesdeSelectorRedRelacional());
            actualizarSelectorCaminosRedRelacionalVisual();
        }
        if (btnSeleccionarCaminosRedRelacionalVisual != null) {
            btnSeleccionarCaminosRedRelacionalVisual.addActionListener(e -> abrirSelectorMultipleCaminosRedRelacional());
        }
        // Node selection, path, layout and export events are only wired when the label is a
        // PanelImagenZoomable; otherwise the view works without them.
        if (lblRedRelaciones instanceof PanelImagenZoomable) {
            PanelImagenZoomable visor = (PanelImagenZoomable) lblRedRelaciones;
            visor.setListenerSeleccionNodo(this::seleccionarNodoRedRelacionalVisual);
            // A null payload becomes an empty string, so estadoRutaRedRelacionalVisual is never
            // null; the path selector is refreshed before the status text.
            visor.addPropertyChangeListener("rutaRedRelacionalVisual", evento -> {
                Object valor = evento == null ? null : evento.getNewValue();
                estadoRutaRedRelacionalVisual = valor == null ? "" : String.valueOf(valor).trim();
                actualizarSelectorCaminosRedRelacionalVisual();
                refrescarEstadoRutaRedRelacionalVisual();
            });
            // Any payload that is not an edge region, including null, is passed on as null.
            visor.addPropertyChangeListener("tramoRutaRedRelacionalVisual", evento -> {
                Object valor = evento == null ? null : evento.getNewValue();
                RegionAristaRedRelacionalVisual arista = valor instanceof RegionAristaRedRelacionalVisual
                        ? (RegionAristaRedRelacionalVisual) valor : null;
                sincronizarTramoRutaRedRelacionalVisual(arista);
            });
            // A single-node move is wrapped in a one-element list so single and group moves take
            // the same path.
            visor.addPropertyChangeListener("movimientoNodoRedRelacionalVisual", evento -> {
                Object valor = evento == null ? null : evento.getNewValue();
                if (!(valor instanceof MovimientoNodoRedRelacionalVisual movimiento)) {
                    return;
                }
                aplicarMovimientosManualRedRelacional(Collections.singletonList(movimiento));
            });
            visor.addPropertyChangeListener("movimientoGrupoNodosRedRelacionalVisual", evento -> {
                Object valor = evento == null ? null : evento.getNewValue();
                if (!(valor instanceof MovimientoGrupoNodosRedRelacionalVisual grupo)) {
                    return;
                }
                aplicarMovimientosManualRedRelacional(grupo.getMovimientos());
            });
            visor.addPropertyChangeListener("deshacerMovimientoRedRelacionalVisual", evento -> {
                deshacerMovimientoManualRedRelacional();
            });
            visor.addPropertyChangeListener("rehacerMovimientoRedRelacionalVisual", evento -> {
                rehacerMovimientoManualRedRelacional();
            });
            // Payloads that are not a Collection are ignored; the element type is not checked
            // before the raw cast.
            visor.addPropertyChangeListener("restablecerSeleccionPosicionesRedRelacionalVisual", evento -> {
                Object valor = evento == null ? null : evento.getNewValue();
                if (!(valor instanceof Collection)) {
                    return;
                }
                restablecerPosicionesSeleccionadasRedRelacional((Collection) valor);
            });
            visor.addPropertyChangeListener("restablecerTodasPosicionesRedRelacionalVisual", evento -> {
                restablecerTodasPosicionesManualRedRelacional();
            });
            visor.addPropertyChangeListener("redistribuirRedRelacionalVisual", evento -> {
                redistribuirRedRelacionalVisual();
            });
            // Shrink and grow use the same 0.10 step with opposite signs.
            visor.addPropertyChangeListener("disminuirTamanoEntidadesRedRelacionalVisual", evento -> {
                cambiarTamanoEntidadesRedRelacionalVisual(-0.10d);
            });
            visor.addPropertyChangeListener("aumentarTamanoEntidadesRedRelacionalVisual", evento -> {
                cambiarTamanoEntidadesRedRelacionalVisual(0.10d);
            });
            visor.addPropertyChangeListener("alternarBloqueoNodosRedRelacionalVisual", evento -> {
                Object valor = evento == null ? null : evento.getNewValue();
                if (valor instanceof Collection) {
                    alternarBloqueoNodosRedRelacional((Collection) valor);
                }
            });
            visor.addPropertyChangeListener("desbloquearTodosNodosRedRelacionalVisual", evento -> {
                desbloquearTodosNodosRedRelacional();
            });
            visor.addPropertyChangeListener("guardarDisposicionRedRelacionalVisual", evento -> {
                guardarDisposicionRedRelacionalVisual();
            });
            visor.addPropertyChangeListener("cargarDisposicionRedRelacionalVisual", evento -> {
                cargarDisposicionRedRelacionalVisual();
            });
            // Only a byte[] payload is saved; anything else is ignored without a message.
            visor.addPropertyChangeListener("exportarPngRedRelacionalVisual", evento -> {
                Object valor = evento == null ? null : evento.getNewValue();
                if (valor instanceof byte[]) {
                    guardarPngRedRelacionalVisual((byte[]) valor);
                }
            });
            visor.addPropertyChangeListener("exportarPdfRedRelacionalVisual", evento -> {
                Object valor = evento == null ? null : evento.getNewValue();
                if (valor instanceof byte[]) {
                    guardarPdfRedRelacionalVisual((byte[]) valor);
                }
            });
            // Lock state is pushed to the viewer after its listeners are installed.
            actualizarBloqueosEnVisorRedRelacional();
            Consumer<RegionAristaRedRelacionalVisual> listenerArista = this::seleccionarAristaRedRelacionalVisual;
            // When the helper reports that the edge listener could not be installed, startup goes
            // on without edge selection and only writes a message to standard error.
            boolean listenerAristaInstalado = CompatibilidadPanelImagenZoomable.instalarListenerSeleccionArista(visor,
                    listenerArista);
            if (!listenerAristaInstalado) {
                System.err.println("[Analisis][HF40-4I] PanelImagenZoomable anterior detectado; "
                        + "se omite selección de aristas sin interrumpir el inicio.");
            }
        }
    }

    /**
     * Registers listeners on every control, so a second call would add them again and each action
     * would run twice.
     */
    public void inicializar() {
        // Table styling is applied to the whole container before any data is loaded.
        EstiloTablaAnalisis.aplicarRecursivo(contenedorModuloAnalisis);
        instalarOrdenamientoAnalitico();

        btnActualizar.addActionListener(e -> actualizarAnalisis());
        btnRestablecer.addActionListener(e -> restablecerFiltros());
        btnGenerarPaquete.addActionListener(e -> generarPaqueteAnalitico());
        // Starts disabled; nothing in this method enables it.
        btnGenerarPaquete.setEnabled(false);
        
        if (cmbEntidadPerfilVisual != null) {
            cmbEntidadPerfilVisual.addActionListener(e -> {
                // Skipped while the selector is being filled programmatically, so refilling it
                // does not redraw the chart once per item.
                if (!actualizandoSelectorPerfilVisual) {
                    actualizarGraficoPerfilVisual();
                }
            });
        }
        if (cmbAbonadoMapaCalor != null) {
            cmbAbonadoMapaCalor.addActionListener(e -> {
                // Same guard as the profile selector, for the heat map.
                if (!actualizandoSelectorMapaCalor) {
                    actualizarMapaCalorSegunSelector();
                }
            });
        }

        if (btnBuscar360 != null) {
            btnBuscar360.addActionListener(e -> ejecutarExplorador360());
        }
        if (btnRestablecer360 != null) {
            btnRestablecer360.addActionListener(e -> restablecerExplorador360());
        }
        if (txtConsulta360 != null) {
            txtConsulta360.addActionListener(e -> ejecutarExplorador360());
        }
        if (btnVerRed360 != null) {
            btnVerRed360.addActionListener(e -> abrirRelaciones360());
        }
        if (btnSeleccionarTodoRed360 != null) {
            btnSeleccionarTodoRed360.addActionListener(e -> seleccionarTodasRelaciones360());
        }
        if (btnLimpiarSeleccionRed360 != null) {
            btnLimpiarSeleccionRed360.addActionListener(e -> limpiarSeleccionRelaciones360());
        }
        instalarZoomRed360();
        if (btnVerMapa360 != null) {
            btnVerMapa360.addActionListener(e -> mostrarMapa360(false, true));
        }
        if (btnMapaResultado360 != null) {
            btnMapaResultado360.addActionListener(e -> mostrarMapa360(false, false));
        }
        if (btnMapaViajes360 != null) {
            btnMapaViajes360.addActionListener(e -> mostrarViajeSeleccionado360(false));
        }
        if (btnLimpiarMapa360 != null) {
            btnLimpiarMapa360.addActionListener(e -> limpiarMapa360(true));
        }
        if (btnComparadorRelaciones360 != null) {
            btnComparadorRelaciones360.addActionListener(e -> mostrarComparacionSeleccionadaEnRelaciones360());
        }
        if (btnComparadorMapa360 != null) {
            btnComparadorMapa360.addActionListener(e -> mostrarComparacionSeleccionadaEnMapa360());
        }
        if (btnHallazgoRelaciones360 != null) {
            btnHallazgoRelaciones360.addActionListener(e -> mostrarHallazgoSeleccionadoEnRelaciones360());
        }
        if (btnHallazgoMapa360 != null) {
            btnHallazgoMapa360.addActionListener(e -> mostrarHallazgoSeleccionadoEnMapa360());
        }
        if (btnHallazgoOrigen360 != null) {
            btnHallazgoOrigen360.addActionListener(e -> irOrigenHallazgoSeleccionado360());
        }
        if (btnCronologiaMapa360 != null) {
            btnCronologiaMapa360.addActionListener(e -> mostrarCronologiaSeleccionadaEnMapa360());
        }
        instalarSeleccionRed360();
        instalarSeleccionViajes360();
        instalarSeleccionViajesMapa360();
        instalarSeleccionComparador360();
        instalarSeleccionSintesisDirigida360();
        instalarNavegacionResultadosDirigidos360();
        if (cmbResultado360 != null) {
            // The view is refreshed before the action states, which depend on the selected result.
            cmbResultado360.addActionListener(e -> {
                actualizarVistaExplorador360();
                actualizarEstadoAcciones360();
            });
        }
        // Every 360 action starts disabled, even if its listener was installed above.
        if (btnVerRed360 != null) btnVerRed360.setEnabled(false);
        if (btnVerMapa360 != null) btnVerMapa360.setEnabled(false);
        if (btnMapaResultado360 != null) btnMapaResultado360.setEnabled(false);
        if (btnMapaViajes360 != null) btnMapaViajes360.setEnabled(false);
        if (btnComparadorRelaciones360 != null) btnComparadorRelaciones360.setEnabled(false);
        if (btnComparadorMapa360 != null) btnComparadorMapa360.setEnabled(false);
        if (btnHallazgoRelaciones360 != null) btnHallazgoRelaciones360.setEnabled(false);
        if (btnHallazgoMapa360 != null) btnHallazgoMapa360.setEnabled(false);
        if (btnHallazgoOrigen360 != null) btnHallazgoOrigen360.setEnabled(false);
        if (btnCronologiaMapa360 != null) btnCronologiaMapa360.setEnabled(false);
        if (btnSeleccionarTodoRed360 != null) btnSeleccionarTodoRed360.setEnabled(false);
        if (btnLimpiarSeleccionRed360 != null) btnLimpiarSeleccionRed360.setEnabled(false);
        instalarMarcadoPreparacion360Pendiente();
        instalarConfiguracionFamiliasAnalisis();
        instalarSeleccionFuentesExplorador360();

        cmbMetricaMatriz.addActionListener(e -> actualizarMatrizSeleccionada());
        // Ignored during internal updates. Parameters are invalidated before controls and status
        // are refreshed, so both see the new universe.
        cmbUniversoDatos.addActionListener(e -> {
            if (actualizandoControlesInternamente) return;
            
            // Si el universo elegido incluye otras fuentes, recarga su
            // catálogo conservando la selección actual.
            if (obtenerUniversoSeleccionado().incluyeOtrasFuentes()) {
                recargarFuentesOtrasDisponibles(true);
            }
            
            invalidarPorCambioParametros();
            actualizarControlesPorUniverso();
            actualizarEstadoPreparacion();
        });

        if (chkTodosAbonados != null) {
            // Selection is applied before invalidation, so availability and status are computed
            // from the new selection.
            chkTodosAbonados.addActionListener(e -> {
                if (actualizandoControlesInternamente) return;
                aplicarSeleccionTodosAbonados();
                invalidarPorCambioParametros();
                actualizarDisponibilidadAnalisis();
                actualizarEstadoPreparacion();
            });
        }

        if (chkSinAsignar != null) {
            chkSinAsignar.addActionListener(e -> {
                if (actualizandoControlesInternamente) return;
                invalidarPorCambioParametros();
                actualizarDisponibilidadAnalisis();
                actualizarEstadoPreparacion();
            });
        }
        
        chkTodasFuentesOtras.addActionListener(e -> {
            if (actualizandoControlesInternamente) return;
            aplicarSeleccionTodasFuentesOtras();
            invalidarPorCambioParametros();
            actualizarDisponibilidadAnalisis();
            actualizarEstadoPreparacion();
        });

        // This listener ignores actualizandoControlesInternamente, so a programmatic click on
        // chkTodoPeriodo still invalidates the parameters.
        chkTodoPeriodo.addActionListener(e -> {
            actualizarEstadoPeriodo();
            invalidarPorCambioParametros();
        });

        instalarInvalidacionParametros();
        instalarAccionesCartograficas();
        instalarSeguimientoSeleccionAnalitica();
        instalarAyudaContextual();
        instalarMenusContextuales();

        instalarFiltrosMovilidad();
        instalarRestauracionMapaGeografiaAlCambiarVista();
        instalarActualizacionGraficosAlRedimensionar();

        // Las evidencias se cargan ya al inicializar la vista.
        this.recargarEvidencias();

        // Date fields start enabled only when the whole-period checkbox is off, because its
        // listener runs only on later clicks.
        txtDesde.setEnabled(!chkTodoPeriodo.isSelected());
        txtHasta.setEnabled(!chkTodoPeriodo.isSelected());
        // The catalogs are reloaded with the flag false, unlike the universe listener, which
        // passes true.
        recargarEntidadesDisponibles(false);
        recargarFuentesOtrasDisponibles(false);
        recargarFuentes360Disponibles(false);
        aplicarModoSeleccion();
        aplicarPerfilCalculoSeleccionado();
        // The all-selected checkboxes are synchronized after the catalogs load, so they reflect
        // the loaded items.
        sincronizarCheckTodosAbonadosConSeleccion();
        sincronizarCheckTodasFuentesConSeleccion();
        actualizarControlesPorUniverso();
        limpiarResultadosVisuales();
        actualizarEstadoPreparacion();

        // Resuming runs last, after all controls, catalogs and status are set.
        intentarReanudarAnalisisForense();
    }

}
