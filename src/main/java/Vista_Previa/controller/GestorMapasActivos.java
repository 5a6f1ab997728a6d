/*
 * Keeps a registry of detached map windows keyed by UUID, together with the latest coverage
 * dataset, subscribers and time-slider state. Updates are stored and then pushed to every
 * registered window, and a new window receives that same snapshot as soon as it is created. The
 * manager learns that a window has closed through a callback that removes it from the registry.
 * The settings of the main map are stored only so that a modal dialog can list them beside the
 * detached maps. From that dialog the user can bring maps to the front, configure them or close
 * them. Most mutations are routed onto the Swing event thread.
 */
package Vista_Previa.controller;

import Modelo.Abonado;

import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.ObjetivoCapturaMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.TipoMapaBase;
import Vista_Previa.view.VentanaMapaDesacoplado;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Gestor central de mapas activos de Vista Previa.
 *
 * Mantiene una referencia a todas las ventanas de mapas desacoplados y permite
 * abrir, sincronizar, cerrar y listar esos mapas.
 */
public final class GestorMapasActivos {

    private final Window ventanaPrincipal;
    /**
     * Insertion order is kept, so pushes and the dialog list windows in the order they were
     * created.
     */
    private final Map<UUID, VentanaMapaDesacoplado> ventanas = new LinkedHashMap<>();

    /**
     * Latest snapshot, used both for broadcasts and for seeding windows created later.
     */
    private final List<PoligonoCoberturaVP> datasetActual = new ArrayList<>();
    private final List<Abonado> abonadosDisponibles = new ArrayList<>();
    private boolean haySinAsignar = false;

    /**
     * Only ever incremented, so names are not reused: after "Mapa 1" closes, the next window is
     * still "Mapa 3" if two were opened before.
     */
    private int secuenciaMapas = 0;
    private ModoTemporalMapa modoTemporal = ModoTemporalMapa.TODOS;
    private LocalDateTime momentoActual = null;
    private Duration duracionVentana = null;
    private boolean mostrarEventosSinFecha = true;

    /**
     * These main-map fields feed only the first row of the active-maps dialog.
     */
    private String descripcionFiltroPrincipal = "Todos los abonados";
    private boolean seguimientoPrincipal = true;
    private TipoMapaBase mapaBasePrincipal = TipoMapaBase.OPENSTREETMAP;
    private boolean coberturasPrincipal = true;
    private boolean antenasPrincipal = true;
    private boolean otrasFuentesPrincipal = false;

    public GestorMapasActivos(Window ventanaPrincipal) {
        this.ventanaPrincipal = ventanaPrincipal;
    }

    public void actualizarDataset(Collection<PoligonoCoberturaVP> poligonos,
                                  Collection<Abonado> abonados,
                                  boolean haySinAsignar) {
        // Running on the event thread keeps these lists and the registry from being changed while
        // Swing code iterates them. From another thread the update happens later, not before this
        // method returns.
        ejecutarEnEdt(() -> {
            datasetActual.clear();
            if (poligonos != null) {
                for (PoligonoCoberturaVP poligono : poligonos) {
                    if (poligono != null) {
                        // Null polygons and subscribers are dropped, so windows only ever receive
                        // non-null entries.
                        datasetActual.add(poligono);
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

            for (VentanaMapaDesacoplado ventana : ventanas.values()) {
                // The manager's own lists are handed to each window, and the same instances are
                // cleared and refilled on the next update.
                ventana.actualizarDataset(datasetActual, abonadosDisponibles, haySinAsignar);
            }
        });
    }

    public void actualizarEstadoTemporal(ModoTemporalMapa modo,
                                         LocalDateTime momento,
                                         Duration rango,
                                         boolean mostrarSinFecha) {
        ejecutarEnEdt(() -> {
            this.modoTemporal = modo == null ? ModoTemporalMapa.TODOS : modo;
            this.momentoActual = momento;
            this.duracionVentana = rango;
            this.mostrarEventosSinFecha = mostrarSinFecha;

            for (VentanaMapaDesacoplado ventana : ventanas.values()) {
                ventana.actualizarEstadoTemporal(modoTemporal, momentoActual, duracionVentana, mostrarEventosSinFecha);
            }
        });
    }

    public void actualizarEstadoMapaPrincipal(String descripcionFiltro,
                                              boolean seguimientoActivo) {
        this.descripcionFiltroPrincipal = descripcionFiltro == null || descripcionFiltro.trim().isEmpty()
                ? "Todos los abonados"
                : descripcionFiltro.trim();
        this.seguimientoPrincipal = seguimientoActivo;
    }

    public void actualizarEstadoMapaPrincipal(String descripcionFiltro,
                                              boolean seguimientoActivo,
                                              TipoMapaBase mapaBase,
                                              boolean mostrarCoberturas,
                                              boolean mostrarAntenas) {
        // Delegates with otras fuentes set to false, so this overload always hides that layer in
        // the dialog.
        actualizarEstadoMapaPrincipal(descripcionFiltro, seguimientoActivo, mapaBase, mostrarCoberturas, mostrarAntenas, false);
    }

    public void actualizarEstadoMapaPrincipal(String descripcionFiltro,
                                              boolean seguimientoActivo,
                                              TipoMapaBase mapaBase,
                                              boolean mostrarCoberturas,
                                              boolean mostrarAntenas,
                                              boolean mostrarOtrasFuentes) {
        // Reuses the two-argument overload so the filter text is normalised the same way; a null
        // base map falls back to OpenStreetMap.
        actualizarEstadoMapaPrincipal(descripcionFiltro, seguimientoActivo);
        this.mapaBasePrincipal = mapaBase == null ? TipoMapaBase.OPENSTREETMAP : mapaBase;
        this.coberturasPrincipal = mostrarCoberturas;
        this.antenasPrincipal = mostrarAntenas;
        this.otrasFuentesPrincipal = mostrarOtrasFuentes;
    }

    public void crearMapaDesacoplado(GeoPosition centroInicial,
                                     int zoomInicial,
                                     TipoMapaBase mapaBaseInicial,
                                     boolean mostrarCoberturasInicial,
                                     boolean mostrarAntenasInicial,
                                     ModoFiltroAbonados modoFiltroInicial,
                                     Collection<Long> idsAbonadosIniciales,
                                     boolean incluirSinAsignarInicial,
                                     boolean seguimientoInicial) {
        ejecutarEnEdt(() -> {
            secuenciaMapas++;
            // The random UUID, not the display name, is the registry key used by the close
            // callback and the dialog.
            UUID idMapa = UUID.randomUUID();
            String nombre = "Mapa " + secuenciaMapas;

            VentanaMapaDesacoplado ventana = new VentanaMapaDesacoplado(
                    idMapa,
                    nombre,
                    ventanaPrincipal,
                    centroInicial,
                    zoomInicial,
                    mapaBaseInicial,
                    mostrarCoberturasInicial,
                    mostrarAntenasInicial,
                    modoFiltroInicial,
                    idsAbonadosIniciales,
                    incluirSinAsignarInicial,
                    seguimientoInicial,
                    this::alCerrarVentana
            );

            // The window is registered before it is seeded and shown, so an update that arrives
            // after this point reaches it too.
            ventanas.put(idMapa, ventana);
            ventana.actualizarDataset(datasetActual, abonadosDisponibles, haySinAsignar);
            ventana.actualizarEstadoTemporal(modoTemporal, momentoActual, duracionVentana, mostrarEventosSinFecha);
            ventana.setVisible(true);
            ventana.toFront();
        });
    }

    public int getCantidadMapasDesacoplados() {
        return ventanas.size();
    }

    public List<ObjetivoCapturaMapa> obtenerObjetivosCapturaDesacoplados() {
        List<ObjetivoCapturaMapa> salida = new ArrayList<>();
        for (VentanaMapaDesacoplado ventana : ventanas.values()) {
            // Windows that are no longer displayable are skipped, so the result can be shorter
            // than getCantidadMapasDesacoplados.
            if (ventana != null && ventana.isDisplayable()) {
                salida.add(ventana.crearObjetivoCaptura());
            }
        }
        return salida;
    }

    public void cerrarTodosLosDesacoplados() {
        ejecutarEnEdt(() -> {
            // The loop runs over a copy so it stays valid if closing a window removes it from the
            // registry through the close callback. The final clear empties the registry in any
            // case.
            List<VentanaMapaDesacoplado> copia = new ArrayList<>(ventanas.values());
            for (VentanaMapaDesacoplado ventana : copia) {
                ventana.cerrarDesdeGestor();
            }
            ventanas.clear();
        });
    }

    public void mostrarMapasActivos(Component padre) {
        ejecutarEnEdt(() -> mostrarDialogoMapasActivos(padre));
    }

    private void alCerrarVentana(VentanaMapaDesacoplado ventana) {
        // Closing a window whose id is not in the registry is a no-op.
        if (ventana == null) {
            return;
        }
        ventanas.remove(ventana.getIdMapa());
    }

    /**
     * The dialog is modal, so setVisible at the end blocks until the user closes it, while the
     * buttons keep working on the live registry.
     */
    private void mostrarDialogoMapasActivos(Component padre) {
        JDialog dialogo = new JDialog();
        dialogo.setTitle("BELDELOR - Mapas activos");
        dialogo.setModal(true);
        dialogo.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialogo.setLayout(new BorderLayout(8, 8));

        DefaultTableModel modelo = new DefaultTableModel(
                new Object[]{"Mapa", "Visualizar", "Mapa base", "Capas BELDELOR", "Tipo", "Seguimiento", "Estado"}, 0
        ) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        JTable tabla = new JTable(modelo);
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabla.setRowHeight(24);
        tabla.setAutoCreateRowSorter(true);
        // Parallel to the model rows: index 0 holds null for the main map, and each later entry
        // holds the id of that row's detached window.
        List<UUID> idsFilas = new ArrayList<>();

        Runnable recargar = () -> {
            // Only the selected view index is kept, not which map was selected, so after a close
            // the selection may land on a different map or fall back to row 0.
            int seleccion = tabla.getSelectedRow();
            modelo.setRowCount(0);
            idsFilas.clear();

            modelo.addRow(new Object[]{
                    "Mapa principal",
                    descripcionFiltroPrincipal,
                    mapaBasePrincipal.getDescripcion(),
                    descripcionCapas(coberturasPrincipal, antenasPrincipal, otrasFuentesPrincipal),
                    "Integrado",
                    seguimientoPrincipal ? "Activo" : "No",
                    "Activo"
            });
            idsFilas.add(null);

            for (VentanaMapaDesacoplado ventana : ventanas.values()) {
                modelo.addRow(new Object[]{
                        ventana.getNombreMapa(),
                        ventana.getDescripcionFiltroActual(),
                        ventana.getTipoMapaBase().getDescripcion(),
                        descripcionCapas(ventana.isMostrarCoberturas(), ventana.isMostrarAntenas()),
                        "Desacoplado",
                        ventana.isSeguimientoActivo() ? "Activo" : "No",
                        ventana.isVisible() ? "Visible" : "Oculto"
                });
                idsFilas.add(ventana.getIdMapa());
            }

            if (seleccion >= 0 && seleccion < modelo.getRowCount()) {
                tabla.setRowSelectionInterval(seleccion, seleccion);
            } else if (modelo.getRowCount() > 0) {
                tabla.setRowSelectionInterval(0, 0);
            }
        };

        recargar.run();

        JScrollPane scroll = new JScrollPane(tabla);
        scroll.setPreferredSize(new Dimension(980, 300));
        dialogo.add(scroll, BorderLayout.CENTER);

        JLabel ayuda = new JLabel("Todos los mapas comparten la línea temporal central, pero conservan filtro, mapa base, capas, centro y zoom propios.");
        JPanel norte = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        norte.add(ayuda);
        dialogo.add(norte, BorderLayout.NORTH);

        JButton btnMostrar = new JButton("TRAER AL FRENTE");
        JButton btnConfigurar = new JButton("CONFIGURAR");
        JButton btnCerrar = new JButton("CERRAR MAPA");
        JButton btnCerrarTodos = new JButton("CERRAR DESACOPLADOS");
        JButton btnSalir = new JButton("CERRAR");

        Runnable actualizarHabilitados = () -> {
            int filaVista = tabla.getSelectedRow();
            boolean hayFila = filaVista >= 0;

            boolean principal = false;
            if (hayFila) {
                // Row 0 of the model is always the main map; the view index is converted first
                // because the row sorter can reorder rows.
                int filaModelo = tabla.convertRowIndexToModel(filaVista);
                principal = filaModelo == 0;
            }

            btnMostrar.setEnabled(hayFila);
            // The main map can be brought to the front but cannot be configured or closed from
            // here.
            btnConfigurar.setEnabled(hayFila && !principal);
            btnCerrar.setEnabled(hayFila && !principal);
            btnCerrarTodos.setEnabled(!ventanas.isEmpty());
        };

        tabla.getSelectionModel().addListSelectionListener(e -> actualizarHabilitados.run());
        actualizarHabilitados.run();

        btnMostrar.addActionListener(e -> {
            int filaVista = tabla.getSelectedRow();
            if (filaVista < 0) {
                return;
            }
            int filaModelo = tabla.convertRowIndexToModel(filaVista);
            // The model index is needed because idsFilas follows model order, not the sorted view
            // order.
            UUID id = idsFilas.get(filaModelo);
            if (id == null) {
                if (ventanaPrincipal != null) {
                    ventanaPrincipal.setVisible(true);
                    ventanaPrincipal.toFront();
                    ventanaPrincipal.requestFocus();
                }
                return;
            }
            VentanaMapaDesacoplado ventana = ventanas.get(id);
            if (ventana != null) {
                ventana.setVisible(true);
                // Restoring the frame to NORMAL brings back a minimised window before it is
                // raised.
                ventana.setState(Frame.NORMAL);
                ventana.toFront();
                ventana.requestFocus();
            }
        });

        btnConfigurar.addActionListener(e -> {
            VentanaMapaDesacoplado ventana = obtenerVentanaSeleccionada(tabla, idsFilas);
            if (ventana == null) {
                return;
            }
            ventana.mostrarDialogoConfiguracionFiltro();
            // Reloads afterwards so the filter column reflects whatever the configuration dialog
            // changed.
            recargar.run();
            actualizarHabilitados.run();
        });

        btnCerrar.addActionListener(e -> {
            VentanaMapaDesacoplado ventana = obtenerVentanaSeleccionada(tabla, idsFilas);
            if (ventana == null) {
                return;
            }
            int opcion = JOptionPane.showConfirmDialog(
                    dialogo,
                    "¿Cerrar " + ventana.getNombreMapa() + "?",
                    "BELDELOR - Mapas activos",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
            );
            if (opcion == JOptionPane.YES_OPTION) {
                ventana.cerrarDesdeGestor();
                recargar.run();
                actualizarHabilitados.run();
            }
        });

        btnCerrarTodos.addActionListener(e -> {
            if (ventanas.isEmpty()) {
                return;
            }
            int opcion = JOptionPane.showConfirmDialog(
                    dialogo,
                    "¿Cerrar todos los mapas desacoplados?",
                    "BELDELOR - Mapas activos",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
            );
            if (opcion == JOptionPane.YES_OPTION) {
                // Button handlers run on the event thread, so this call closes the windows inline,
                // and the reload below already sees an empty registry.
                cerrarTodosLosDesacoplados();
                recargar.run();
                actualizarHabilitados.run();
            }
        });

        btnSalir.addActionListener(e -> dialogo.dispose());

        JPanel acciones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        acciones.add(btnMostrar);
        acciones.add(btnConfigurar);
        acciones.add(btnCerrar);
        acciones.add(btnCerrarTodos);
        acciones.add(btnSalir);
        dialogo.add(acciones, BorderLayout.SOUTH);

        dialogo.pack();
        dialogo.setMinimumSize(new Dimension(1040, 430));
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
    }

    private VentanaMapaDesacoplado obtenerVentanaSeleccionada(JTable tabla, List<UUID> idsFilas) {
        int filaVista = tabla.getSelectedRow();
        if (filaVista < 0) {
            return null;
        }
        int filaModelo = tabla.convertRowIndexToModel(filaVista);
        // The bounds check guards against a selection that no longer matches idsFilas; the
        // main-map row yields null through its null id.
        if (filaModelo < 0 || filaModelo >= idsFilas.size()) {
            return null;
        }
        UUID id = idsFilas.get(filaModelo);
        return id == null ? null : ventanas.get(id);
    }

    private static String descripcionCapas(boolean coberturas, boolean antenas) {
        return descripcionCapas(coberturas, antenas, false);
    }

    /**
     * Example: coberturas true, antenas false, otras fuentes true gives "Coberturas + OTRAS
     * FUENTES"; all false gives "Ninguna".
     */
    private static String descripcionCapas(boolean coberturas, boolean antenas, boolean otrasFuentes) {
        List<String> capas = new ArrayList<>();
        if (coberturas) {
            capas.add("Coberturas");
        }
        if (antenas) {
            capas.add("Antenas");
        }
        if (otrasFuentes) {
            capas.add("OTRAS FUENTES");
        }
        return capas.isEmpty() ? "Ninguna" : String.join(" + ", capas);
    }

    private void ejecutarEnEdt(Runnable accion) {
        if (accion == null) {
            return;
        }
        // On the event thread the action runs at once; from any other thread it is queued and runs
        // after this method has returned.
        if (SwingUtilities.isEventDispatchThread()) {
            accion.run();
        } else {
            SwingUtilities.invokeLater(accion);
        }
    }

    public enum ModoFiltroAbonados {
        TODOS,
        UNO,
        PERSONALIZADO
    }
}
