/*
 * Shows a filtered, time-limited subset of coverage polygons in a standalone Swing window with its
 * own map panel. Outside code pushes polygons and subscribers through actualizarDataset and the
 * central timeline state through actualizarEstadoTemporal, and both run on the event dispatch
 * thread. calcularVisibles then applies the subscriber filter first and the temporal mode second.
 * renderizar either rebuilds the panel or diffs the result against idsRenderizados to add and
 * remove polygons. The combo, the dialogs and normalizarFiltroTrasDataset keep modoFiltro,
 * idsAbonadosFiltro and incluirSinAsignar consistent with the loaded subscribers, and the alCerrar
 * callback fires at most once per window.
 */
package Vista_Previa.view;

import Controladores.DialogoFiltroAbonadosMapa;

import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;

import Servicios.ServicioSincronizacionMapa;

import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.GestorMapasActivos;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.ObjetivoCapturaMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.TipoMapaBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Ventana JFrame independiente alojada por el Gestor de Mapas.
 *
 * Cada ventana contiene su propio MapaPreviewPanel, su propio filtro de
 * abonados y recibe:
 * - el dataset de polígonos,
 * - los abonados cargados,
 * - si hay eventos SIN ASIGNAR,
 * - el momento central,
 * - el modo temporal central (TODOS / EVENTO_INDIVIDUAL / VENTANA_TEMPORAL / etc.),
 * - la duración central de ventana temporal.
 */
public final class VentanaMapaDesacoplado extends JFrame {

    /**
     * Used only by the central-moment label: day/month/year with a 24-hour clock and seconds.
     */
    private static final DateTimeFormatter FORMATO_MOMENTO =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Never null: the constructor substitutes a random UUID when none is given.
     */
    private final UUID idMapa;
    private final String nombreMapa;
    /**
     * Optional close callback. notificarCierreUnaVez invokes it at most once, whether the close
     * comes from the user or from cerrarDesdeGestor.
     */
    private final Consumer<VentanaMapaDesacoplado> alCerrar;

    private final MapaPreviewPanel mapaPanel = new MapaPreviewPanel();

    /**
     * These three literals are compared case-insensitively in aplicarSeleccionFiltro and returned
     * by textoModoActual. They are also offered again in mostrarDialogoConfiguracionFiltro, so all
     * four places must use the same text or selections stop mapping to a mode.
     */
    private final JComboBox<String> cmbFiltroAbonados = new JComboBox<>(new String[]{
            "Todos los abonados",
            "Un abonado...",
            "Personalizado..."
    });

    private final JComboBox<TipoMapaBase> cmbMapaBase = new JComboBox<>(TipoMapaBase.values());
    private final JCheckBox chkMostrarCoberturas = new JCheckBox("Coberturas", true);
    private final JCheckBox chkMostrarAntenas = new JCheckBox("Antenas", true);
    private final JLabel lblFiltroActivo = new JLabel("Filtro: --");
    private final JLabel lblMomentoCentral = new JLabel("Momento central: --");
    private final JCheckBox chkSeguirReproduccion = new JCheckBox("Seguir reproducción");

    /**
     * Full non-null polygon set, replaced as a whole on each actualizarDataset. The visible subset
     * is always recomputed from it rather than stored.
     */
    private final List<PoligonoCoberturaVP> dataset = new ArrayList<>();
    private final List<Abonado> abonadosDisponibles = new ArrayList<>();
    /**
     * Ids of the polygons currently placed on mapaPanel, kept in insertion order. Incremental
     * renders diff against it, so it must change only together with the panel calls.
     */
    private final Set<String> idsRenderizados = new LinkedHashSet<>();

    private boolean haySinAsignar = false;
    /**
     * Set while restaurarComboFiltro changes the combo programmatically, so the combo listener
     * does not treat that change as a user choice and reopen a dialog.
     */
    private boolean actualizandoCombo = false;
    /**
     * Guards notificarCierreUnaVez, because both windowClosed and cerrarDesdeGestor call it.
     */
    private boolean cierreNotificado = false;

    private GestorMapasActivos.ModoFiltroAbonados modoFiltro = GestorMapasActivos.ModoFiltroAbonados.TODOS;
    private final Set<Long> idsAbonadosFiltro = new LinkedHashSet<>();
    private boolean incluirSinAsignar = false;

    /**
     * Temporal state copied from the central timeline. A null momentoActual, or a null, zero or
     * negative duracionVentana, is handled by the visibility methods rather than rejected here.
     */
    private ModoTemporalMapa modoTemporal = ModoTemporalMapa.TODOS;
    private LocalDateTime momentoActual = null;
    private Duration duracionVentana = null;
    private boolean mostrarEventosSinFecha = true;

    /**
     * Builds the window from the initial view and filter state. Blank or null names and modes fall
     * back to defaults, and the panel is configured before the listeners exist, so the initial
     * setSelectedItem calls do not trigger listener work.
     */
    public VentanaMapaDesacoplado(UUID idMapa,
                                  String nombreMapa,
                                  Window propietario,
                                  GeoPosition centroInicial,
                                  int zoomInicial,
                                  TipoMapaBase mapaBaseInicial,
                                  boolean mostrarCoberturasInicial,
                                  boolean mostrarAntenasInicial,
                                  GestorMapasActivos.ModoFiltroAbonados modoFiltroInicial,
                                  Collection<Long> idsAbonadosIniciales,
                                  boolean incluirSinAsignarInicial,
                                  boolean seguimientoInicial,
                                  Consumer<VentanaMapaDesacoplado> alCerrar) {
        this.idMapa = idMapa == null ? UUID.randomUUID() : idMapa;
        this.nombreMapa = (nombreMapa == null || nombreMapa.trim().isEmpty()) ? "Mapa desacoplado" : nombreMapa.trim();
        this.alCerrar = alCerrar;

        this.modoFiltro = modoFiltroInicial == null ? GestorMapasActivos.ModoFiltroAbonados.TODOS : modoFiltroInicial;
        // Only non-null, strictly positive ids are kept. For example, {0, 4, null, 4} becomes {4}.
        if (idsAbonadosIniciales != null) {
            for (Long id : idsAbonadosIniciales) {
                if (id != null && id > 0L) {
                    this.idsAbonadosFiltro.add(id);
                }
            }
        }
        this.incluirSinAsignar = incluirSinAsignarInicial;

        setTitle("BELDELOR - " + this.nombreMapa);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(760, 520));
        setSize(new Dimension(1000, 720));
        setLocationByPlatform(true);

        // Must run before the controls get their initial values, because this is where they are
        // added to the frame.
        construirInterfaz();

        TipoMapaBase baseSegura = mapaBaseInicial == null ? TipoMapaBase.OPENSTREETMAP : mapaBaseInicial;
        cmbMapaBase.setSelectedItem(baseSegura);
        chkMostrarCoberturas.setSelected(mostrarCoberturasInicial);
        chkMostrarAntenas.setSelected(mostrarAntenasInicial);
        mapaPanel.setTipoMapaBase(baseSegura);
        mapaPanel.setMostrarCoberturas(mostrarCoberturasInicial);
        mapaPanel.setMostrarAntenas(mostrarAntenasInicial);

        // Installed after the initial combo and checkbox values are set, so those programmatic
        // changes do not call back into mapaPanel a second time.
        instalarEventos();

        // setSelected on a JCheckBox fires no ActionEvent, so this does not trigger the centering
        // listener. The dataset is still empty at this point in any case.
        chkSeguirReproduccion.setSelected(seguimientoInicial);

        // The initial zoom is applied only together with a centre. Without a centre, the panel
        // keeps its own default view.
        if (centroInicial != null) {
            mapaPanel.aplicarVista(centroInicial, zoomInicial);
        }
        // Runs after the listeners are installed, so it relies on the actualizandoCombo guard to
        // keep the combo from opening a subscriber dialog during construction.
        restaurarComboFiltro();
        actualizarDescripcionFiltro();

        // windowClosed also fires after dispose() from cerrarDesdeGestor. The map resources are
        // released there, and the once-only guard keeps alCerrar from running twice.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                mapaPanel.liberarRecursosMapa();
                notificarCierreUnaVez();
            }
        });

        // Reuses the owner's icon only when the owner is a Frame that has one.
        if (propietario instanceof Frame) {
            Image icono = ((Frame) propietario).getIconImage();
            if (icono != null) {
                setIconImage(icono);
            }
        }
    }

    public UUID getIdMapa() {
        return idMapa;
    }

    public String getNombreMapa() {
        return nombreMapa;
    }

    /**
     * Rebuilt on every call from the current filter and the loaded subscribers, so it reflects the
     * latest dataset.
     */
    public String getDescripcionFiltroActual() {
        return construirDescripcionFiltro();
    }

    public boolean isSeguimientoActivo() {
        return chkSeguirReproduccion.isSelected();
    }

    public TipoMapaBase getTipoMapaBase() {
        return mapaPanel.getTipoMapaBase();
    }

    public boolean isMostrarCoberturas() {
        return mapaPanel.isMostrarCoberturas();
    }

    public boolean isMostrarAntenas() {
        return mapaPanel.isMostrarAntenas();
    }

    /**
     * Hands over the live map panel. The focal event is non-null only in EVENTO_INDIVIDUAL mode
     * and only when something is visible.
     */
    public ObjetivoCapturaMapa crearObjetivoCaptura() {
        PoligonoCoberturaVP eventoActual = obtenerEventoActualParaCaptura();
        return new ObjetivoCapturaMapa(
                nombreMapa,
                "Desacoplado",
                getDescripcionFiltroActual(),
                mapaPanel,
                eventoActual);
    }

    /**
     * Resuelve el evento focal visible en modo EVENTO_INDIVIDUAL: prioriza el
     * que coincide con el momento actual, luego el más reciente y, a igualdad
     * de fecha, el de mayor clave única.
     */
    private PoligonoCoberturaVP obtenerEventoActualParaCaptura() {
        if (modoTemporal != ModoTemporalMapa.EVENTO_INDIVIDUAL) {
            return null;
        }
        // Uses the same filter and temporal rules as rendering, so the captured event is one that
        // is actually on the map.
        List<PoligonoCoberturaVP> visibles = calcularVisibles();
        if (visibles == null || visibles.isEmpty()) {
            return null;
        }
        PoligonoCoberturaVP mejor = null;
        LocalDateTime fechaMejor = null;
        boolean mejorEsMomentoActual = false;
        for (PoligonoCoberturaVP poligono : visibles) {
            if (poligono == null) {
                continue;
            }
            LocalDateTime fecha = fecha(poligono);
            // Exact equality only. An event one second away from the moment counts as a non-match.
            boolean esMomentoActual = momentoActual != null && fecha != null && fecha.isEqual(momentoActual);
            if (mejor == null) {
                mejor = poligono;
                fechaMejor = fecha;
                mejorEsMomentoActual = esMomentoActual;
                continue;
            }
            // A match on the current moment always beats a non-match. Once the best candidate
            // matches, non-matching polygons are skipped whatever their date.
            if (esMomentoActual && !mejorEsMomentoActual) {
                mejor = poligono;
                fechaMejor = fecha;
                mejorEsMomentoActual = true;
                continue;
            }
            // Among candidates of the same rank, any date beats no date and a later date wins. For
            // example, 10:05 replaces 10:00.
            if (esMomentoActual == mejorEsMomentoActual) {
                if (fecha != null && (fechaMejor == null || fecha.isAfter(fechaMejor))) {
                    mejor = poligono;
                    fechaMejor = fecha;
                    continue;
                }
                // On a full tie (both undated or equal dates), the greater getClaveUnica wins. For
                // example, "B" replaces "A", so the choice does not depend on list order.
                if (((fecha == null && fechaMejor == null) || (fecha != null && fechaMejor != null && fecha.isEqual(fechaMejor)))
                        && poligono.getClaveUnica().compareTo(mejor.getClaveUnica()) > 0) {
                    mejor = poligono;
                    fechaMejor = fecha;
                }
            }
        }
        return mejor;
    }

    /**
     * Replaces the dataset and the subscriber list, dropping null entries. It then re-normalises
     * the filter and fully rebuilds the map. It may be called from any thread.
     */
    public void actualizarDataset(Collection<PoligonoCoberturaVP> poligonos,
                                  Collection<Abonado> abonados,
                                  boolean haySinAsignar) {
        ejecutarEnEdt(() -> {
            dataset.clear();
            if (poligonos != null) {
                for (PoligonoCoberturaVP poligono : poligonos) {
                    if (poligono != null) {
                        dataset.add(poligono);
                    }
                }
            }
            abonadosDisponibles.clear();
            if (abonados != null) {
                for (Abonado abonado : abonados) {
                    if (abonado != null) {
                        abonadosDisponibles.add(abonado);
                    }
                }
            }
            this.haySinAsignar = haySinAsignar;
            // Must run before renderizar, so the filter no longer refers to subscribers that are
            // gone.
            normalizarFiltroTrasDataset();
            // datasetCambio=true clears the panel and re-adds every visible polygon.
            // cambioTemporal=false means the view is not re-centred.
            renderizar(true, false);
        });
    }

    /**
     * Stores the central timeline state and re-renders incrementally. If "Seguir reproducción" is
     * checked, the view is re-centred on the latest visible event.
     */
    public void actualizarEstadoTemporal(ModoTemporalMapa modo,
                                         LocalDateTime momento,
                                         Duration rango,
                                         boolean mostrarSinFecha) {
        ejecutarEnEdt(() -> {
            this.modoTemporal = modo == null ? ModoTemporalMapa.TODOS : modo;
            this.momentoActual = momento;
            this.duracionVentana = rango;
            this.mostrarEventosSinFecha = mostrarSinFecha;
            actualizarTextoMomentoCentral();
            renderizar(false, true);
        });
    }

    /**
     * Offers the same three options as the combo, with the current mode preselected. Cancelling
     * returns null and leaves the filter unchanged.
     */
    public void mostrarDialogoConfiguracionFiltro() {
        ejecutarEnEdt(() -> {
            Object seleccion = JOptionPane.showInputDialog(
                    this,
                    "Seleccione el criterio de abonados para " + nombreMapa + ":",
                    "BELDELOR - Configurar " + nombreMapa,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new Object[]{"Todos los abonados", "Un abonado...", "Personalizado..."},
                    textoModoActual());
            if (seleccion == null) {
                return;
            }
            aplicarSeleccionFiltro(String.valueOf(seleccion));
        });
    }

    /**
     * dispose() triggers windowClosed, which already notifies. The direct call covers the case
     * where no windowClosed event arrives, and the guard keeps the callback single.
     */
    public void cerrarDesdeGestor() {
        dispose();
        notificarCierreUnaVez();
    }

    private void notificarCierreUnaVez() {
        if (cierreNotificado) {
            return;
        }
        cierreNotificado = true;
        if (alCerrar != null) {
            alCerrar.accept(this);
        }
    }

    /**
     * Lays out a three-row toolbar in the north (filter, base map, timeline status) with the map
     * filling the centre.
     */
    private void construirInterfaz() {
        JPanel barra = new JPanel();
        barra.setLayout(new BoxLayout(barra, BoxLayout.Y_AXIS));
        barra.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

        JPanel filaFiltro = new JPanel(new BorderLayout(8, 0));
        JPanel bloqueFiltro = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        bloqueFiltro.add(new JLabel("Visualizar:"));
        cmbFiltroAbonados.setPreferredSize(new Dimension(190, 26));
        bloqueFiltro.add(cmbFiltroAbonados);
        bloqueFiltro.add(lblFiltroActivo);
        filaFiltro.add(bloqueFiltro, BorderLayout.CENTER);
        chkSeguirReproduccion.setToolTipText("Centra este mapa en el último evento visible al cambiar el momento de la línea temporal central.");
        filaFiltro.add(chkSeguirReproduccion, BorderLayout.EAST);

        JPanel filaMapa = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 3));
        filaMapa.add(new JLabel("Mapa base:"));
        cmbMapaBase.setPreferredSize(new Dimension(220, 26));
        filaMapa.add(cmbMapaBase);
        filaMapa.add(chkMostrarCoberturas);
        filaMapa.add(chkMostrarAntenas);

        JPanel filaEstado = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 3));
        filaEstado.add(lblMomentoCentral);
        filaEstado.add(new JLabel("· Sincronizado con la línea temporal central"));

        barra.add(filaFiltro);
        barra.add(filaMapa);
        barra.add(filaEstado);
        add(barra, BorderLayout.NORTH);
        add(mapaPanel, BorderLayout.CENTER);
    }

    private void instalarEventos() {
        cmbFiltroAbonados.addActionListener(e -> {
            // Ignores programmatic changes made by restaurarComboFiltro.
            if (actualizandoCombo) {
                return;
            }
            Object seleccionado = cmbFiltroAbonados.getSelectedItem();
            if (seleccionado == null) {
                return;
            }
            aplicarSeleccionFiltro(String.valueOf(seleccionado));
        });

        cmbMapaBase.addActionListener(e -> {
            Object seleccionado = cmbMapaBase.getSelectedItem();
            if (seleccionado instanceof TipoMapaBase) {
                mapaPanel.setTipoMapaBase((TipoMapaBase) seleccionado);
            }
        });

        chkMostrarCoberturas.addActionListener(e -> mapaPanel.setMostrarCoberturas(chkMostrarCoberturas.isSelected()));
        chkMostrarAntenas.addActionListener(e -> mapaPanel.setMostrarAntenas(chkMostrarAntenas.isSelected()));
        // Only checking the box centres the view. Unchecking leaves the view where it is.
        chkSeguirReproduccion.addActionListener(e -> {
            if (chkSeguirReproduccion.isSelected()) {
                centrarEnUltimoVisible();
            }
        });
    }

    /**
     * Turns a mode label into filter state, opening the matching dialog for the single and custom
     * modes. It then re-syncs the combo and the label and re-renders incrementally without
     * re-centring.
     */
    private void aplicarSeleccionFiltro(String seleccionado) {
        if (seleccionado == null) {
            restaurarComboFiltro();
            return;
        }
        if ("Todos los abonados".equalsIgnoreCase(seleccionado)) {
            this.modoFiltro = GestorMapasActivos.ModoFiltroAbonados.TODOS;
            this.idsAbonadosFiltro.clear();
            this.incluirSinAsignar = false;
            restaurarComboFiltro();
            actualizarDescripcionFiltro();
            renderizar(false, false);
            return;
        }
        if ("Un abonado...".equalsIgnoreCase(seleccionado)) {
            // The single-subscriber dialog preselects a subscriber only when the current set holds
            // exactly one id.
            Long actual = idsAbonadosFiltro.size() == 1 ? idsAbonadosFiltro.iterator().next() : null;
            Long id = DialogoFiltroAbonadosMapa.seleccionarUnAbonado(this, abonadosDisponibles, actual);
            // On cancel, the combo is reset to the mode that is still active, because the user's
            // click has already changed its selection.
            if (id == null) {
                restaurarComboFiltro();
                return;
            }
            this.modoFiltro = GestorMapasActivos.ModoFiltroAbonados.UNO;
            this.idsAbonadosFiltro.clear();
            this.idsAbonadosFiltro.add(id);
            this.incluirSinAsignar = false;
            restaurarComboFiltro();
            actualizarDescripcionFiltro();
            renderizar(false, false);
            return;
        }
        if ("Personalizado...".equalsIgnoreCase(seleccionado)) {
            // Passes the current ids and unassigned flag so the dialog opens showing the existing
            // custom selection.
            DialogoFiltroAbonadosMapa.ResultadoPersonalizado resultado =
                    DialogoFiltroAbonadosMapa.seleccionarPersonalizado(
                            this,
                            abonadosDisponibles,
                            haySinAsignar,
                            idsAbonadosFiltro,
                            incluirSinAsignar);
            // A null result means the dialog was cancelled, so the previous filter stays in force.
            if (resultado == null) {
                restaurarComboFiltro();
                return;
            }
            this.modoFiltro = GestorMapasActivos.ModoFiltroAbonados.PERSONALIZADO;
            this.idsAbonadosFiltro.clear();
            this.idsAbonadosFiltro.addAll(resultado.getIdsAbonados());
            this.incluirSinAsignar = resultado.isIncluirSinAsignar();
            restaurarComboFiltro();
            actualizarDescripcionFiltro();
            renderizar(false, false);
        }
    }

    private void normalizarFiltroTrasDataset() {
        Set<Long> disponibles = new LinkedHashSet<>();
        for (Abonado abonado : abonadosDisponibles) {
            if (abonado != null && abonado.getIdAbonado() != null && abonado.getIdAbonado() > 0L) {
                disponibles.add(abonado.getIdAbonado());
            }
        }
        idsAbonadosFiltro.retainAll(disponibles);
        if (!haySinAsignar) {
            incluirSinAsignar = false;
        }
        if (modoFiltro == GestorMapasActivos.ModoFiltroAbonados.UNO && idsAbonadosFiltro.size() != 1) {
            modoFiltro = GestorMapasActivos.ModoFiltroAbonados.TODOS;
            idsAbonadosFiltro.clear();
            incluirSinAsignar = false;
        }
        if (modoFiltro == GestorMapasActivos.ModoFiltroAbonados.PERSONALIZADO
                && idsAbonadosFiltro.isEmpty()
                && !incluirSinAsignar) {
            modoFiltro = GestorMapasActivos.ModoFiltroAbonados.TODOS;
        }
        restaurarComboFiltro();
        actualizarDescripcionFiltro();
    }

    /**
     * Either rebuilds the panel from scratch (datasetCambio) or applies only the membership
     * difference. It then optionally follows the timeline to the latest visible event.
     */
    private void renderizar(boolean datasetCambio, boolean cambioTemporal) {
        List<PoligonoCoberturaVP> visibles = calcularVisibles();
        // Keyed by polygon id. With duplicate ids, the later polygon replaces the earlier one but
        // keeps the first position.
        Map<String, PoligonoCoberturaVP> porId = new LinkedHashMap<>();
        for (PoligonoCoberturaVP poligono : visibles) {
            porId.put(poligono.getId(), poligono);
        }

        // A full rebuild is needed when the dataset changes, because polygons with an already
        // rendered id could otherwise keep their old objects on the panel.
        if (datasetCambio) {
            mapaPanel.limpiar();
            idsRenderizados.clear();
            mapaPanel.agregarPoligonos(porId.values());
            idsRenderizados.addAll(porId.keySet());
        } else {
            // Incremental diff. For example, rendered {a, b, c} and visible {b, c, d} removes a
            // and adds d. Ids present in both are left untouched.
            Set<String> quitar = new LinkedHashSet<>(idsRenderizados);
            quitar.removeAll(porId.keySet());

            List<PoligonoCoberturaVP> agregar = new ArrayList<>();
            for (Map.Entry<String, PoligonoCoberturaVP> entrada : porId.entrySet()) {
                if (!idsRenderizados.contains(entrada.getKey())) {
                    agregar.add(entrada.getValue());
                }
            }

            if (!quitar.isEmpty()) {
                mapaPanel.quitarPoligonos(quitar);
                idsRenderizados.removeAll(quitar);
            }
            if (!agregar.isEmpty()) {
                mapaPanel.agregarPoligonos(agregar);
                for (PoligonoCoberturaVP poligono : agregar) {
                    idsRenderizados.add(poligono.getId());
                }
            }
            // The full-rebuild branch does not call refrescar here.
            mapaPanel.refrescar();
        }

        // Centres only on timeline changes, not on filter or dataset changes.
        if (cambioTemporal && chkSeguirReproduccion.isSelected()) {
            centrarEnUltimoVisible(visibles);
        }
    }

    /**
     * Applies the subscriber filter to the whole dataset, then narrows by temporal mode. Undated
     * polygons are kept or dropped according to mostrarEventosSinFecha.
     */
    private List<PoligonoCoberturaVP> calcularVisibles() {
        List<PoligonoCoberturaVP> candidatos = new ArrayList<>();
        for (PoligonoCoberturaVP poligono : dataset) {
            if (poligono == null || !cumpleFiltroAbonado(poligono)) {
                continue;
            }
            candidatos.add(poligono);
        }

        if (modoTemporal == ModoTemporalMapa.TODOS) {
            if (mostrarEventosSinFecha) {
                return candidatos;
            }
            List<PoligonoCoberturaVP> conFecha = new ArrayList<>();
            for (PoligonoCoberturaVP p : candidatos) {
                if (fecha(p) != null) {
                    conFecha.add(p);
                }
            }
            return conFecha;
        }

        // Any other mode without a moment can match no dated event, so at most the undated
        // polygons remain.
        if (momentoActual == null) {
            return mostrarEventosSinFecha ? soloSinFecha(candidatos) : Collections.emptyList();
        }

        switch (modoTemporal) {
            case EVENTO_INDIVIDUAL:
                return visiblesEventoIndividual(candidatos);
            case VENTANA_TEMPORAL:
                return visiblesVentanaTemporal(candidatos);
            case ULTIMO_MOVIMIENTO_POR_ABONADO:
                return visiblesUltimoMovimiento(candidatos);
            // Modes not listed here show every filtered candidate.
            default:
                return candidatos;
        }
    }

    /**
     * Keeps dated polygons whose start equals momentoActual exactly, plus undated ones when
     * allowed.
     */
    private List<PoligonoCoberturaVP> visiblesEventoIndividual(List<PoligonoCoberturaVP> candidatos) {
        List<PoligonoCoberturaVP> salida = new ArrayList<>();
        for (PoligonoCoberturaVP poligono : candidatos) {
            LocalDateTime fecha = fecha(poligono);
            if (fecha == null) {
                if (mostrarEventosSinFecha) {
                    salida.add(poligono);
                }
                continue;
            }
            if (fecha.isEqual(momentoActual)) {
                salida.add(poligono);
            }
        }
        return salida;
    }

    /**
     * Keeps dated polygons inside the closed interval [momentoActual − duracionVentana,
     * momentoActual]. For example, 12:00 with 30 minutes keeps 11:30 through 12:00 inclusive.
     * Without a valid duration the interval collapses to the moment itself.
     */
    private List<PoligonoCoberturaVP> visiblesVentanaTemporal(List<PoligonoCoberturaVP> candidatos) {
        List<PoligonoCoberturaVP> salida = new ArrayList<>();
        boolean conRango = duracionValida(duracionVentana);
        LocalDateTime desde = conRango ? momentoActual.minus(duracionVentana) : momentoActual;
        for (PoligonoCoberturaVP poligono : candidatos) {
            LocalDateTime fecha = fecha(poligono);
            if (fecha == null) {
                if (mostrarEventosSinFecha) {
                    salida.add(poligono);
                }
                continue;
            }
            if ((fecha.isEqual(desde) || fecha.isAfter(desde)) && (fecha.isEqual(momentoActual) || fecha.isBefore(momentoActual))) {
                salida.add(poligono);
            }
        }
        return salida;
    }

    private List<PoligonoCoberturaVP> visiblesUltimoMovimiento(List<PoligonoCoberturaVP> candidatos) {
        // With a positive range, this acts like the window mode, except that dated polygons must
        // also belong to a real subscriber.
        if (duracionValida(duracionVentana)) {
            List<PoligonoCoberturaVP> salida = new ArrayList<>();
            LocalDateTime desde = momentoActual.minus(duracionVentana);
            for (PoligonoCoberturaVP poligono : candidatos) {
                LocalDateTime fecha = fecha(poligono);
                if (fecha == null) {
                    if (mostrarEventosSinFecha) {
                        salida.add(poligono);
                    }
                    continue;
                }
                if (tieneAbonadoReal(poligono)
                        && (fecha.isEqual(desde) || fecha.isAfter(desde))
                        && (fecha.isEqual(momentoActual) || fecha.isBefore(momentoActual))) {
                    salida.add(poligono);
                }
            }
            return salida;
        }

        // Without a range, keeps one polygon per subscriber key: the latest dated one at or before
        // the moment. Future and undated polygons are not grouped.
        Map<String, PoligonoCoberturaVP> ultimo = new LinkedHashMap<>();
        for (PoligonoCoberturaVP poligono : candidatos) {
            LocalDateTime fecha = fecha(poligono);
            if (fecha == null || fecha.isAfter(momentoActual)) {
                continue;
            }
            // Unassigned polygons, and polygons with no usable key, produce a null key and are
            // excluded from the grouping.
            String clave = claveAbonado(poligono);
            if (clave == null) {
                continue;
            }
            PoligonoCoberturaVP anterior = ultimo.get(clave);
            if (anterior == null) {
                ultimo.put(clave, poligono);
                continue;
            }
            LocalDateTime fechaAnterior = fecha(anterior);
            // Later dates replace the stored polygon. Equal dates are broken by the greater
            // getClaveUnica, so the result does not depend on list order.
            if (fechaAnterior == null
                    || fecha.isAfter(fechaAnterior)
                    || (fecha.isEqual(fechaAnterior)
                    && poligono.getClaveUnica().compareTo(anterior.getClaveUnica()) > 0)) {
                ultimo.put(clave, poligono);
            }
        }
        // Subscriber groups come first, in first-seen order, followed by undated polygons when
        // allowed.
        List<PoligonoCoberturaVP> salida = new ArrayList<>(ultimo.values());
        if (mostrarEventosSinFecha) {
            salida.addAll(soloSinFecha(candidatos));
        }
        return salida;
    }

    private boolean cumpleFiltroAbonado(PoligonoCoberturaVP poligono) {
        if (modoFiltro == GestorMapasActivos.ModoFiltroAbonados.TODOS) {
            return true;
        }
        ContextoEventoKMZ contexto = poligono.getContextoEvento();
        if (poligono.isSinAsignar()) {
            return incluirSinAsignar;
        }
        Long idAbonado = contexto == null ? null : contexto.getIdAbonado();
        return idAbonado != null && idsAbonadosFiltro.contains(idAbonado);
    }

    /**
     * False for unassigned polygons and for polygons whose context reports no subscriber.
     */
    private boolean tieneAbonadoReal(PoligonoCoberturaVP poligono) {
        if (poligono == null || poligono.isSinAsignar()) {
            return false;
        }
        ContextoEventoKMZ contexto = poligono.getContextoEvento();
        return contexto != null && contexto.tieneAbonado();
    }

    /**
     * Groups by the trimmed, upper-cased colour key (" red " becomes "RED"), falling back to
     * "ABONADO_" plus the id. Subscribers that share a colour key therefore fall into the same
     * group.
     */
    private String claveAbonado(PoligonoCoberturaVP poligono) {
        if (!tieneAbonadoReal(poligono)) {
            return null;
        }
        ContextoEventoKMZ contexto = poligono.getContextoEvento();
        String clave = contexto.getClaveColor();
        if (clave != null && !clave.trim().isEmpty()) {
            return clave.trim().toUpperCase(Locale.ROOT);
        }
        Long id = contexto.getIdAbonado();
        return id == null ? null : "ABONADO_" + id;
    }

    /**
     * Parses the polygon's start text through the timeline controller. Every caller treats a null
     * result as an undated event.
     */
    private LocalDateTime fecha(PoligonoCoberturaVP poligono) {
        return poligono == null ? null : ControladorTemporalMapa.parsearFechaHora(poligono.getInicio());
    }

    private List<PoligonoCoberturaVP> soloSinFecha(List<PoligonoCoberturaVP> candidatos) {
        List<PoligonoCoberturaVP> salida = new ArrayList<>();
        for (PoligonoCoberturaVP poligono : candidatos) {
            if (fecha(poligono) == null) {
                salida.add(poligono);
            }
        }
        return salida;
    }

    /**
     * Only a strictly positive duration counts as a range. Null, zero and negative durations all
     * mean no range.
     */
    private boolean duracionValida(Duration duracion) {
        return duracion != null && !duracion.isZero() && !duracion.isNegative();
    }

    /**
     * Recomputes visibility for the checkbox listener, which has no precomputed list.
     */
    private void centrarEnUltimoVisible() {
        centrarEnUltimoVisible(calcularVisibles());
    }

    private void centrarEnUltimoVisible(List<PoligonoCoberturaVP> visibles) {
        if (visibles == null || visibles.isEmpty() || modoTemporal == ModoTemporalMapa.TODOS) {
            return;
        }
        PoligonoCoberturaVP ultimo = null;
        LocalDateTime fechaUltimo = null;
        for (PoligonoCoberturaVP poligono : visibles) {
            LocalDateTime fecha = fecha(poligono);
            if (fecha == null) {
                continue;
            }
            if (ultimo == null || fechaUltimo == null
                    || fecha.isAfter(fechaUltimo)
                    || (fecha.isEqual(fechaUltimo)
                    && poligono.getClaveUnica().compareTo(ultimo.getClaveUnica()) > 0)) {
                ultimo = poligono;
                fechaUltimo = fecha;
            }
        }
        if (ultimo != null) {
            mapaPanel.centrarEnPoligono(ultimo, false);
        }
    }

    /**
     * The finally block clears the guard even if a listener throws, so later user selections are
     * not silently ignored.
     */
    private void restaurarComboFiltro() {
        actualizandoCombo = true;
        try {
            cmbFiltroAbonados.setSelectedItem(textoModoActual());
        } finally {
            actualizandoCombo = false;
        }
    }

    private String textoModoActual() {
        switch (modoFiltro) {
            case UNO:
                return "Un abonado...";
            case PERSONALIZADO:
                return "Personalizado...";
            case TODOS:
            default:
                return "Todos los abonados";
        }
    }

    private void actualizarDescripcionFiltro() {
        String descripcion = construirDescripcionFiltro();
        lblFiltroActivo.setText("Activo: " + descripcion);
        cmbFiltroAbonados.setToolTipText("Filtro activo: " + descripcion);
    }

    /**
     * The custom description lists up to three names and then counts the rest. For example, five
     * entries give "A, B, C +2". Ids no longer loaded are skipped.
     */
    private String construirDescripcionFiltro() {
        switch (modoFiltro) {
            case UNO: {
                if (idsAbonadosFiltro.isEmpty()) {
                    return "Un abonado";
                }
                Abonado abonado = buscarAbonado(idsAbonadosFiltro.iterator().next());
                return abonado == null ? "Un abonado" : ServicioSincronizacionMapa.describirAbonado(abonado);
            }
            case PERSONALIZADO: {
                List<String> descripciones = new ArrayList<>();
                for (Long id : idsAbonadosFiltro) {
                    Abonado seleccionado = buscarAbonado(id);
                    if (seleccionado != null) {
                        descripciones.add(ServicioSincronizacionMapa.describirAbonado(seleccionado));
                    }
                }
                if (incluirSinAsignar) {
                    descripciones.add("SIN ASIGNAR");
                }
                if (descripciones.isEmpty()) {
                    return "Selección personalizada";
                }
                if (descripciones.size() <= 3) {
                    return String.join(", ", descripciones);
                }
                return String.join(", ", descripciones.subList(0, 3)) + " +" + (descripciones.size() - 3);
            }
            case TODOS:
            default:
                return haySinAsignar ? "Todos + SIN ASIGNAR" : "Todos los abonados";
        }
    }

    /**
     * Linear search over the loaded subscribers by id. It returns null for a null or unknown id.
     */
    private Abonado buscarAbonado(Long idAbonado) {
        if (idAbonado == null) {
            return null;
        }
        for (Abonado abonado : abonadosDisponibles) {
            if (abonado != null && idAbonado.equals(abonado.getIdAbonado())) {
                return abonado;
            }
        }
        return null;
    }

    /**
     * Shows "--" while no moment is set. The mode description is appended either way.
     */
    private void actualizarTextoMomentoCentral() {
        String momento = momentoActual == null ? "--" : momentoActual.format(FORMATO_MOMENTO);
        lblMomentoCentral.setText("Momento central: " + momento + " · " + modoTemporal.getDescripcion());
    }

    /**
     * Runs immediately when already on the event dispatch thread and queues otherwise, so callers
     * from other threads return before the change is applied.
     */
    private void ejecutarEnEdt(Runnable accion) {
        if (accion == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            accion.run();
        } else {
            SwingUtilities.invokeLater(accion);
        }
    }
}
