/*
 * Attaches a right-click menu to whichever events table is showing in the subscriber tabs, and
 * turns its items into manual assign, reassign and unassign operations on the selected events. A
 * tab change listener installs the menu lazily, one installation per table, and fixes the view
 * kind and subscriber id at that moment; refrescarInstalaciones discards every installation and
 * reinstalls on the current tab. Each menu action reads the selected event ids and asks the user
 * through a dialog or confirmation. It then hands a Callable to ejecutarOperacion, which runs it
 * on a SwingWorker and, back on the EDT, refreshes the tabs, reinstalls menus, notifies the
 * completion listener and shows a summary. The operacionEnCurso flag allows one such operation at
 * a time, inicializar must run before any installation, and cerrar ends installation for good.
 */
package Controladores;

import Herramientas.EstiloTablaGlobalBELDELOR;

import Modelo.Abonado;
import Modelo.ModeloTablaEventosBeldelor;
import Modelo.ModeloTablaEventosBeldelorPaginado;

import Servicios.ServicioAbonados;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Conecta los menús contextuales de las pestañas de abonados con los diálogos
 * de gestión manual y el servicio de abonados.
 *
 * <h3>Patrón de ejecución</h3>
 * Todos los cambios sobre componentes Swing ocurren en el EDT. Las operaciones
 * sobre el servicio de abonados se ejecutan en un {@link SwingWorker}.
 */
public class ControladorGestionManualEventosAbonados {

    /**
     * Owner for dialogs and the wait cursor; the constructor falls back to tabAbonados when it is
     * null, so it is never null afterwards.
     */
    private final Component padre;
    private final JTabbedPane tabAbonados;
    /**
     * Compared by reference to tell the General view apart from subscriber and unassigned tabs.
     */
    private final JTable tablaGeneral;
    private final ControladorTabsAbonados controladorTabs;
    private final ServicioAbonados servicioAbonados;
    /**
     * Keyed by table reference through IdentityHashMap, so a table counts as installed only if
     * this exact instance is present. Each entry holds the listeners needed to undo that
     * installation.
     */
    private final Map<JTable, InstalacionTabla> instalaciones;

    /**
     * Kept so cerrar can remove exactly the listener that inicializar added.
     */
    private ChangeListener listenerSeleccion;
    private Runnable listenerOperacionCompletada;
    /**
     * inicializado gates all installation. cerrado is permanent: once it is set, inicializar
     * throws and the refresh and install paths do nothing.
     */
    private boolean inicializado;
    private boolean cerrado;
    /**
     * Read and written only on the EDT. ejecutarOperacion sets it, done clears it, and the popup
     * listener reads it to disable the items while a worker runs.
     */
    private boolean operacionEnCurso;

    public ControladorGestionManualEventosAbonados(Component padre,
                                                   JTabbedPane tabAbonados,
                                                   JTable tablaGeneral,
                                                   ControladorTabsAbonados controladorTabs) {
        // Uses a fresh ServicioAbonados; the five-argument constructor lets callers supply their
        // own.
        this(padre, tabAbonados, tablaGeneral, controladorTabs, new ServicioAbonados());
    }

    public ControladorGestionManualEventosAbonados(Component padre,
                                                   JTabbedPane tabAbonados,
                                                   JTable tablaGeneral,
                                                   ControladorTabsAbonados controladorTabs,
                                                   ServicioAbonados servicioAbonados) {
        // Only padre may be null; every other dependency is required and checked before any field
        // is set.
        if (tabAbonados == null) {
            throw new IllegalArgumentException("TabAbonados no puede ser nulo.");
        }
        if (tablaGeneral == null) {
            throw new IllegalArgumentException("La tabla General no puede ser nula.");
        }
        if (controladorTabs == null) {
            throw new IllegalArgumentException("El controlador de pestañas no puede ser nulo.");
        }
        if (servicioAbonados == null) {
            throw new IllegalArgumentException("ServicioAbonados no puede ser nulo.");
        }
        this.padre = padre == null ? tabAbonados : padre;
        this.tabAbonados = tabAbonados;
        this.tablaGeneral = tablaGeneral;
        this.controladorTabs = controladorTabs;
        this.servicioAbonados = servicioAbonados;
        this.instalaciones = new IdentityHashMap<JTable, InstalacionTabla>();
    }

    /**
     * Callable from any thread, because the body runs on the EDT and the caller waits for it. A
     * second call only installs on the current tab and does not add another change listener.
     */
    public void inicializar() {
        ejecutarEnEdtYEsperar(new Callable<Void>() {
            @Override
            public Void call() {
                if (cerrado) {
                    throw new IllegalStateException("El controlador de gestión manual ya fue cerrado.");
                }
                if (inicializado) {
                    instalarEnTablaSeleccionada();
                    return null;
                }
                // On each tab change, the newly shown table gets a menu if it has none yet.
                listenerSeleccion = new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent evento) {
                        instalarEnTablaSeleccionada();
                    }
                };
                tabAbonados.addChangeListener(listenerSeleccion);
                inicializado = true;
                // Covers the tab that is already selected, since no change event fires for it.
                instalarEnTablaSeleccionada();
                return null;
            }
        });
    }

    /**
     * Invoked on the EDT after each operation that returns a result. It runs after the tabs are
     * refreshed and the menus reinstalled, and before the summary dialog.
     */
    public void setListenerOperacionCompletada(Runnable listenerOperacionCompletada) {
        this.listenerOperacionCompletada = listenerOperacionCompletada;
    }

    /**
     * Each menu's listeners capture the view kind and subscriber id when the table is installed,
     * so once the tabs are rebuilt from the database the old menus could act on a stale
     * subscriber. Every installation is undone and only the visible table is reinstalled; the
     * other tables get a menu when the user switches to them. Does nothing before inicializar or
     * after cerrar.
     */
    public void refrescarInstalaciones() {
        ejecutarEnEdtYEsperar(new Callable<Void>() {
            @Override
            public Void call() {
                if (!inicializado || cerrado) {
                    return null;
                }
                // Iterates over a copy so the map is not read live while the loop runs and can be
                // cleared afterwards.
                for (InstalacionTabla instalacion : new ArrayList<InstalacionTabla>(instalaciones.values())) {
                    desinstalar(instalacion);
                }
                instalaciones.clear();
                instalarEnTablaSeleccionada();
                return null;
            }
        });
    }

    /**
     * Can run more than once; later calls find no listener and no installations and only set the
     * flags again.
     */
    public void cerrar() {
        ejecutarEnEdtYEsperar(new Callable<Void>() {
            @Override
            public Void call() {
                if (listenerSeleccion != null) {
                    tabAbonados.removeChangeListener(listenerSeleccion);
                    listenerSeleccion = null;
                }
                for (InstalacionTabla instalacion : new ArrayList<InstalacionTabla>(instalaciones.values())) {
                    desinstalar(instalacion);
                }
                instalaciones.clear();
                inicializado = false;
                cerrado = true;
                return null;
            }
        });
    }

    /**
     * A table already in instalaciones is skipped, so its menu keeps the kind and subscriber it
     * was built with until refrescarInstalaciones or cerrar removes it.
     */
    private void instalarEnTablaSeleccionada() {
        if (!inicializado || cerrado) {
            return;
        }
        JTable tabla = controladorTabs.obtenerTablaSeleccionada();
        if (tabla == null || instalaciones.containsKey(tabla)) {
            return;
        }
        // The id comes from the currently selected tab, the same tab that supplied the table just
        // above.
        Long idAbonado = controladorTabs.obtenerIdAbonadoSeleccionado();
        TipoVista tipo = determinarTipoVista(tabla, idAbonado);
        instalar(tabla, tipo, idAbonado);
    }

    /**
     * Example: a tab whose id is 7 gives ABONADO, and a non-General tab with a null or 0 id gives
     * SIN_ASIGNAR. The General table is GENERAL whatever its id.
     */
    private TipoVista determinarTipoVista(JTable tabla, Long idAbonado) {
        if (tabla == tablaGeneral) {
            return TipoVista.GENERAL;
        }
        if (idAbonado != null && idAbonado > 0L) {
            return TipoVista.ABONADO;
        }
        return TipoVista.SIN_ASIGNAR;
    }

    /**
     * Builds the menu for one table and records it. In an ABONADO view the first item adds another
     * subscriber on top of the current one, and two more items reassign or unassign. GENERAL and
     * SIN_ASIGNAR views get only the assign item. The tipo and idAbonado passed here are fixed
     * into the listeners.
     */
    private void instalar(final JTable tabla, final TipoVista tipo, final Long idAbonado) {
        JPopupMenu menu = new JPopupMenu();

        final JMenuItem asignar = new JMenuItem(tipo == TipoVista.ABONADO
                ? "Asignar también a otro abonado..."
                : "Asignar eventos seleccionados...");
        final JMenuItem reasignar = new JMenuItem("Reasignar a otro abonado...");
        final JMenuItem desasignar = new JMenuItem("Desasignar del abonado actual");

        asignar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evento) {
                solicitarAsignacion(tabla, tipo, idAbonado);
            }
        });

        if (tipo == TipoVista.ABONADO) {
            menu.add(asignar);
            menu.addSeparator();
            menu.add(reasignar);
            menu.add(desasignar);

            reasignar.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evento) {
                    solicitarReasignacion(tabla, idAbonado);
                }
            });

            desasignar.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evento) {
                    solicitarDesasignacion(tabla, idAbonado);
                }
            });
        } else {
            menu.add(asignar);
        }

        // Copy actions from the shared table style are appended after the management items.
        EstiloTablaGlobalBELDELOR.agregarAccionesCopiaMenu(menu, tabla, true);

        PopupMenuListener listenerMenu = new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evento) {
                // Recomputed each time the menu opens, since the selection and operacionEnCurso
                // change between openings. Deferred so the table's mouse listener has updated the
                // selection first.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Items are enabled only when at least one row is selected and no worker
                        // is running. reasignar and desasignar are updated too, although they
                        // appear only in ABONADO menus.
                        boolean haySeleccion = tabla.getSelectedRowCount() > 0;
                        boolean habilitar = haySeleccion && !operacionEnCurso;
                        asignar.setEnabled(habilitar);
                        reasignar.setEnabled(habilitar);
                        desasignar.setEnabled(habilitar);
                    }
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evento) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent evento) {
            }
        };
        menu.addPopupMenuListener(listenerMenu);

        // Both press and release are handled because the event that reports isPopupTrigger differs
        // between platforms.
        MouseAdapter listenerRaton = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evento) {
                prepararSeleccionParaPopup(tabla, evento);
            }

            @Override
            public void mouseReleased(MouseEvent evento) {
                prepararSeleccionParaPopup(tabla, evento);
            }
        };
        tabla.addMouseListener(listenerRaton);
        // setComponentPopupMenu lets Swing show the menu on the platform's popup gesture; the
        // mouse listener only adjusts the selection first.
        tabla.setComponentPopupMenu(menu);

        instalaciones.put(tabla, new InstalacionTabla(tabla, menu, listenerRaton, listenerMenu));
    }

    /**
     * Null is ignored. The popup is cleared only if the table still shows this installation's
     * menu, so a menu that other code set on the table is left in place.
     */
    private void desinstalar(InstalacionTabla instalacion) {
        if (instalacion == null) {
            return;
        }
        instalacion.tabla.removeMouseListener(instalacion.listenerRaton);
        instalacion.menu.removePopupMenuListener(instalacion.listenerMenu);
        if (instalacion.tabla.getComponentPopupMenu() == instalacion.menu) {
            instalacion.tabla.setComponentPopupMenu(null);
        }
    }

    /**
     * Makes the right-clicked row the target. A click outside any row clears the selection, so the
     * items open disabled. A click on an unselected row replaces the selection with that row, and
     * a click on an already selected row keeps a multi-row selection. Example: with rows 2 to 4
     * selected, a right-click on row 3 keeps all three, while a right-click on row 6 leaves only
     * row 6.
     */
    private void prepararSeleccionParaPopup(JTable tabla, MouseEvent evento) {
        if (tabla == null || evento == null || !evento.isPopupTrigger()) {
            return;
        }
        Point punto = evento.getPoint();
        int fila = tabla.rowAtPoint(punto);
        if (fila < 0) {
            tabla.clearSelection();
            return;
        }
        if (!tabla.isRowSelected(fila)) {
            tabla.setRowSelectionInterval(fila, fila);
        }
    }

    /**
     * Runs on the EDT. It reads the ids, lists the active subscribers and shows the dialog
     * synchronously; only the assignment itself moves to the worker. In an ABONADO view the
     * current subscriber is passed to the dialog, otherwise null.
     */
    private void solicitarAsignacion(final JTable tabla,
                                     TipoVista tipo,
                                     final Long idAbonadoActual) {
        final List<Integer> idsEventos = obtenerIdsSeleccionados(tabla);
        if (idsEventos.isEmpty()) {
            advertirSinSeleccion();
            return;
        }

        final DialogoGestionManualEventosAbonados.ResultadoSeleccion seleccion =
                DialogoGestionManualEventosAbonados.solicitarAsignacion(
                        padre,
                        idsEventos.size(),
                        servicioAbonados.listarActivos(),
                        tipo == TipoVista.ABONADO ? idAbonadoActual : null);
        // Null means the dialog was dismissed, so nothing runs.
        if (seleccion == null) {
            return;
        }

        ejecutarOperacion(
                "No se pudieron asignar los eventos seleccionados.",
                new Callable<ResultadoOperacion>() {
                    @Override
                    public ResultadoOperacion call() {
                        return ejecutarAsignacion(idsEventos, seleccion.getDestinos(), idAbonadoActual);
                    }
                });
    }

    /**
     * Runs on the worker thread. For each requested destination it asks the service which selected
     * events name that destination as Origin or Destination. It then resolves the destination to
     * an id, which may create it, and collects the events per id. Destinations with no compatible
     * events, and the subscriber already shown, are skipped. Only after that are relations
     * created, one service call per id, each tagged MANUAL.
     */
    private ResultadoOperacion ejecutarAsignacion(List<Integer> idsEventos,
                                                  List<DialogoGestionManualEventosAbonados.DestinoAbonado> destinosSolicitados,
                                                  Long idAbonadoActual) {
        if (destinosSolicitados == null || destinosSolicitados.isEmpty()) {
            return ResultadoOperacion.informativa("No se seleccionó ningún abonado de destino.");
        }

        Map<Long, Set<Integer>> eventosPorDestino = new LinkedHashMap<Long, Set<Integer>>();
        Set<Integer> eventosCompatiblesConAlgunDestino = new LinkedHashSet<Integer>();
        // Counts unmatched event/destination pairs summed across all destinations, so one event
        // can count more than once.
        int coincidenciasOmitidas = 0;

        try {
            for (DialogoGestionManualEventosAbonados.DestinoAbonado destino : destinosSolicitados) {
                List<Integer> compatibles = obtenerEventosCompatiblesDestino(destino, idsEventos);
                // Example: 3 events and two destinations that match 2 and 1 events add 1 and 2,
                // giving 3 skipped pairs. The union of compatible events may still cover all 3.
                coincidenciasOmitidas += idsEventos.size() - compatibles.size();
                if (compatibles.isEmpty()) {
                    continue;
                }

                // Resolving comes after the compatibility check, so a new number that matches no
                // selected event is not created here.
                long idDestino = resolverDestino(destino);
                // Assigning to the subscriber already shown would add nothing, so those events are
                // dropped and left out of the compatible-with-some-destination total.
                if (idAbonadoActual != null && idDestino == idAbonadoActual.longValue()) {
                    continue;
                }

                // Two destinations that resolve to the same id merge into one set, and the
                // LinkedHashSet drops duplicate event ids while keeping their order.
                Set<Integer> acumulado = eventosPorDestino.get(idDestino);
                if (acumulado == null) {
                    acumulado = new LinkedHashSet<Integer>();
                    eventosPorDestino.put(idDestino, acumulado);
                }
                acumulado.addAll(compatibles);
                eventosCompatiblesConAlgunDestino.addAll(compatibles);
            }

            // Nothing was assigned in this pass, so retirarAbonadosSinEventos runs before the
            // informative result is returned, as on the failure path below.
            if (eventosPorDestino.isEmpty()) {
                servicioAbonados.retirarAbonadosSinEventos();
                return ResultadoOperacion.informativa(
                        "No se realizó ninguna asignación.\n\n"
                                + "Ninguno de los eventos seleccionados contiene como Origen o Destino a los abonados elegidos.");
            }

            int relacionesCreadas = 0;
            for (Map.Entry<Long, Set<Integer>> entrada : eventosPorDestino.entrySet()) {
                // relacionesCreadas adds what each asignarEventos call returns; the message below
                // treats 0 as every compatible row already being assigned.
                relacionesCreadas += servicioAbonados.asignarEventos(
                        entrada.getKey(),
                        new ArrayList<Integer>(entrada.getValue()),
                        "MANUAL",
                        null);
            }

            // Math.max keeps the count at zero or above. Example: 5 selected events, 3 of them
            // compatible with some destination, gives 2 omitted completely.
            int eventosOmitidosCompletamente = Math.max(
                    0,
                    idsEventos.size() - eventosCompatiblesConAlgunDestino.size());
            String mensaje = "Asignación manual procesada."
                    + "\n\nEventos seleccionados: " + idsEventos.size()
                    + "\nEventos compatibles con al menos un destino: "
                    + eventosCompatiblesConAlgunDestino.size()
                    + "\nEventos omitidos completamente: " + eventosOmitidosCompletamente
                    + "\nAbonados de destino procesados: " + eventosPorDestino.size()
                    + "\nRelaciones nuevas: " + relacionesCreadas;
            // With a single processed destination this count equals the completely omitted one, so
            // it is shown only when several destinations were requested.
            if (destinosSolicitados.size() > 1 && coincidenciasOmitidas > 0) {
                mensaje += "\nCoincidencias evento/abonado omitidas: " + coincidenciasOmitidas;
            }
            if (relacionesCreadas == 0) {
                mensaje += "\n\nLas filas compatibles ya estaban asignadas a los abonados correspondientes.";
            }
            mensaje += "\n\nLas filas incompatibles no fueron modificadas. "
                    + "Todos los eventos permanecen disponibles en General.";

            // The affected set holds every destination id that received events.
            return new ResultadoOperacion(eventosPorDestino.keySet(), mensaje);
        } catch (RuntimeException e) {
            servicioAbonados.retirarAbonadosSinEventos();
            throw e;
        }
    }


    /**
     * Only meaningful from an ABONADO tab; a missing or non-positive origin returns silently.
     */
    private void solicitarReasignacion(final JTable tabla, final Long idAbonadoOrigen) {
        if (idAbonadoOrigen == null || idAbonadoOrigen <= 0L) {
            return;
        }

        final List<Integer> idsEventos = obtenerIdsSeleccionados(tabla);
        if (idsEventos.isEmpty()) {
            advertirSinSeleccion();
            return;
        }

        DialogoGestionManualEventosAbonados.ResultadoSeleccion seleccion =
                DialogoGestionManualEventosAbonados.solicitarReasignacion(
                        padre,
                        idsEventos.size(),
                        servicioAbonados.listarActivos(),
                        idAbonadoOrigen);
        // The dialog result is a list, but reassignment uses only its first destination.
        if (seleccion == null || seleccion.getDestinos().isEmpty()) {
            return;
        }

        final DialogoGestionManualEventosAbonados.DestinoAbonado destino =
                seleccion.getDestinos().get(0);
        String origenMostrado = describirAbonado(idAbonadoOrigen);
        // A new destination has no id yet, so its typed number is shown instead.
        String destinoMostrado = destino.esExistente()
                ? describirAbonado(destino.getIdAbonado())
                : destino.getNumero();

        int confirmacion = JOptionPane.showConfirmDialog(
                padre,
                "Se reasignarán " + idsEventos.size() + " evento(s) desde:\n"
                        + origenMostrado + "\n\n"
                        + "hacia:\n" + destinoMostrado + "\n\n"
                        + "BELDELOR moverá únicamente las filas donde el abonado de destino figure "
                        + "realmente como Origen o Destino. Las demás se conservarán en el abonado actual.\n\n"
                        + "Los eventos no serán eliminados de General.\n"
                        + "Si el abonado de origen queda sin eventos, se retirará automáticamente de las pestañas.\n\n"
                        + "¿Desea continuar?",
                "BELDELOR - Confirmar reasignación",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes cancels, including closing the dialog.
        if (confirmacion != JOptionPane.YES_OPTION) {
            return;
        }

        ejecutarOperacion(
                "No se pudieron reasignar los eventos seleccionados.",
                new Callable<ResultadoOperacion>() {
                    @Override
                    public ResultadoOperacion call() {
                        return ejecutarReasignacion(idAbonadoOrigen, idsEventos, destino);
                    }
                });
    }

    /**
     * Runs on the worker. Compatibility is checked first, so a new number that matches nothing is
     * never created. The destination is then resolved, and only the compatible events move from
     * origin to destination. Example: 5 selected events with 3 compatible give 2 omitted, and only
     * those 3 are passed to reasignarEventos.
     */
    private ResultadoOperacion ejecutarReasignacion(long idAbonadoOrigen,
                                                    List<Integer> idsEventos,
                                                    DialogoGestionManualEventosAbonados.DestinoAbonado destino) {
        List<Integer> compatibles = obtenerEventosCompatiblesDestino(destino, idsEventos);
        if (compatibles.isEmpty()) {
            return ResultadoOperacion.informativa(
                    "No se realizó ninguna reasignación.\n\n"
                            + "El abonado de destino no figura como Origen ni como Destino en ninguno "
                            + "de los eventos seleccionados.");
        }

        try {
            long idDestino = resolverDestino(destino);
            // Covers both an existing destination equal to the origin and a typed number that
            // resolves to it.
            if (idDestino == idAbonadoOrigen) {
                return ResultadoOperacion.informativa(
                        "El abonado de destino coincide con el abonado actual. No se realizaron cambios.");
            }

            int movidas = servicioAbonados.reasignarEventos(
                    idAbonadoOrigen,
                    idDestino,
                    compatibles,
                    null);
            // Both ends are reported as affected, origin first.
            Set<Long> afectados = new LinkedHashSet<Long>();
            afectados.add(idAbonadoOrigen);
            afectados.add(idDestino);

            int omitidas = idsEventos.size() - compatibles.size();
            String mensaje = "Reasignación manual procesada."
                    + "\n\nEventos seleccionados: " + idsEventos.size()
                    + "\nEventos compatibles: " + compatibles.size()
                    + "\nEventos omitidos por no corresponder: " + omitidas
                    + "\nRelaciones movidas: " + movidas
                    + "\nDestino: " + describirAbonado(idDestino)
                    + "\n\nLas filas incompatibles permanecen en el abonado de origen. "
                    + "Todos los eventos continúan disponibles en General.";
            return new ResultadoOperacion(afectados, mensaje);
        } catch (RuntimeException e) {
            servicioAbonados.retirarAbonadosSinEventos();
            throw e;
        }
    }

    /**
     * Unlike assign and reassign, there is no compatibility filter. Every selected event is asked
     * to be removed from the current subscriber, and the count returned by quitarEventos decides
     * the message.
     */
    private void solicitarDesasignacion(final JTable tabla, final Long idAbonado) {
        if (idAbonado == null || idAbonado <= 0L) {
            return;
        }

        final List<Integer> idsEventos = obtenerIdsSeleccionados(tabla);
        if (idsEventos.isEmpty()) {
            advertirSinSeleccion();
            return;
        }

        int confirmacion = JOptionPane.showConfirmDialog(
                padre,
                "Se quitarán " + idsEventos.size() + " evento(s) de:\n"
                        + describirAbonado(idAbonado) + "\n\n"
                        + "Los eventos seguirán almacenados en General. "
                        + "Aquellos que no pertenezcan a otro abonado pasarán a SIN ASIGNAR.\n"
                        + "Si este es el último evento del abonado, se retirará automáticamente de las pestañas.\n\n"
                        + "¿Desea continuar?",
                "BELDELOR - Confirmar desasignación",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirmacion != JOptionPane.YES_OPTION) {
            return;
        }

        ejecutarOperacion(
                "No se pudieron desasignar los eventos seleccionados.",
                new Callable<ResultadoOperacion>() {
                    @Override
                    public ResultadoOperacion call() {
                        int eliminadas = servicioAbonados.quitarEventos(idAbonado, idsEventos);
                        String mensaje = eliminadas == 0
                                ? "No se encontraron relaciones para retirar."
                                : "Desasignación manual completada."
                                + "\n\nEventos seleccionados: " + idsEventos.size()
                                + "\nRelaciones retiradas: " + eliminadas
                                + "\n\nLos eventos permanecen disponibles en General.";
                        // Only the current subscriber is reported as affected.
                        return new ResultadoOperacion(Collections.singleton(idAbonado), mensaje);
                    }
                });
    }

    /**
     * Obtiene los eventos de la selección donde Origen o Destino corresponde
     * al abonado elegido.
     */
    private List<Integer> obtenerEventosCompatiblesDestino(
            DialogoGestionManualEventosAbonados.DestinoAbonado destino,
            List<Integer> idsEventos) {
        // Dispatches to the service overload by id for an existing subscriber, or by typed number
        // for a new one; nothing is created here.
        if (destino == null) {
            throw new IllegalArgumentException("El abonado de destino no puede ser nulo.");
        }
        if (destino.esExistente()) {
            return servicioAbonados.obtenerEventosCompatiblesAsignacionManual(
                    destino.getIdAbonado(),
                    idsEventos);
        }
        return servicioAbonados.obtenerEventosCompatiblesAsignacionManual(
                destino.getNumero(),
                idsEventos);
    }

    /**
     * Valida todos los destinos solicitados antes de resolver o crear sus
     * identificadores.
     */
    private Set<Long> resolverDestinosValidados(
            Collection<DialogoGestionManualEventosAbonados.DestinoAbonado> destinos,
            List<Integer> idsEventos) {
        Set<Long> ids = new LinkedHashSet<Long>();
        if (destinos == null || destinos.isEmpty()) {
            return ids;
        }
        for (DialogoGestionManualEventosAbonados.DestinoAbonado destino : destinos) {
            validarDestinoSolicitado(destino, idsEventos);
        }
        try {
            for (DialogoGestionManualEventosAbonados.DestinoAbonado destino : destinos) {
                ids.add(resolverDestino(destino));
            }
            return ids;
        } catch (RuntimeException e) {
            servicioAbonados.retirarAbonadosSinEventos();
            throw e;
        }
    }

    private long resolverDestinoValidado(
            DialogoGestionManualEventosAbonados.DestinoAbonado destino,
            List<Integer> idsEventos) {
        validarDestinoSolicitado(destino, idsEventos);
        try {
            return resolverDestino(destino);
        } catch (RuntimeException e) {
            servicioAbonados.retirarAbonadosSinEventos();
            throw e;
        }
    }

    private void validarDestinoSolicitado(
            DialogoGestionManualEventosAbonados.DestinoAbonado destino,
            List<Integer> idsEventos) {
        if (destino == null) {
            throw new IllegalArgumentException("El abonado de destino no puede ser nulo.");
        }
        if (destino.esExistente()) {
            servicioAbonados.validarAsignacionManual(destino.getIdAbonado(), idsEventos);
        } else {
            servicioAbonados.validarAsignacionManual(destino.getNumero(), idsEventos);
        }
    }

    /**
     * Turns a destination into a subscriber id. An existing subscriber is read again because it
     * may have been deactivated after the dialog listed it. A new one goes through
     * obtenerOCrearAbonado with fixed description and origin tags, so this step can write to the
     * database.
     */
    private long resolverDestino(DialogoGestionManualEventosAbonados.DestinoAbonado destino) {
        if (destino == null) {
            throw new IllegalArgumentException("El abonado de destino no puede ser nulo.");
        }
        if (destino.esExistente()) {
            Abonado abonado = servicioAbonados.obtenerPorId(destino.getIdAbonado());
            // A null or inactive subscriber both fail, which aborts the operation through the
            // caller's catch.
            if (abonado == null || !abonado.isActivo()) {
                throw new IllegalStateException("El abonado seleccionado ya no está activo.");
            }
            return abonado.getIdAbonado();
        }

        Abonado abonado = servicioAbonados.obtenerOCrearAbonado(
                destino.getNumero(),
                destino.getAlias(),
                "Creado desde la gestión manual de eventos por pestañas.",
                "MANUAL_PESTANAS");
        if (abonado == null || abonado.getIdAbonado() == null) {
            throw new IllegalStateException("No se pudo crear o recuperar el abonado de destino.");
        }
        return abonado.getIdAbonado().longValue();
    }

    /**
     * Obtiene el id_evento de las filas seleccionadas, convirtiendo los
     * índices de la vista a los del modelo aunque la tabla esté ordenada.
     */
    private List<Integer> obtenerIdsSeleccionados(JTable tabla) {
        // An empty immutable list means no selection; callers then warn and stop.
        if (tabla == null || tabla.getSelectedRowCount() == 0) {
            return Collections.emptyList();
        }
        // Only this model maps rows back to event ids, so any other model raises an error instead
        // of returning an empty result.
        if (!(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            throw new IllegalStateException("La tabla seleccionada no conserva el id_evento interno.");
        }

        // Converting each view index to a model index accounts for sorting or filtering. Example:
        // with the table sorted, selected view rows 0 and 2 may map to model rows 5 and 1.
        int[] filasVista = tabla.getSelectedRows();
        int[] filasModelo = new int[filasVista.length];
        for (int i = 0; i < filasVista.length; i++) {
            filasModelo[i] = tabla.convertRowIndexToModel(filasVista[i]);
        }

        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) tabla.getModel();
        // The paged model resolves the ids itself, so its validation and duplicate handling are
        // its own and the loop below is skipped.
        if (modelo instanceof ModeloTablaEventosBeldelorPaginado) {
            return ((ModeloTablaEventosBeldelorPaginado) modelo).resolverIdsEventosEnFilasModelo(filasModelo);
        }

        // Keeps the first occurrence of each id in selection order; a single row without a
        // positive id aborts the whole read.
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (int filaModelo : filasModelo) {
            Integer idEvento = modelo.obtenerIdEventoEnFilaModelo(filaModelo);
            if (idEvento == null || idEvento <= 0) {
                throw new IllegalStateException("Una fila seleccionada no posee un id_evento válido.");
            }
            ids.add(idEvento);
        }
        return new ArrayList<Integer>(ids);
    }

    /**
     * Must be called on the EDT, as the action listeners do, because it reads and sets
     * operacionEnCurso and changes the cursor. A request made while another operation runs only
     * shows a notice.
     */
    private void ejecutarOperacion(final String mensajeError,
                                   final Callable<ResultadoOperacion> operacion) {
        if (operacionEnCurso) {
            JOptionPane.showMessageDialog(
                    padre,
                    "Ya existe una operación de abonados en curso.",
                    "BELDELOR - Abonados",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        operacionEnCurso = true;
        padre.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        SwingWorker<ResultadoOperacion, Void> tarea = new SwingWorker<ResultadoOperacion, Void>() {
            @Override
            protected ResultadoOperacion doInBackground() throws Exception {
                return operacion.call();
            }

            @Override
            protected void done() {
                // Cleared before anything else, so the flag and cursor are restored even when the
                // result is an error.
                operacionEnCurso = false;
                padre.setCursor(Cursor.getDefaultCursor());
                try {
                    ResultadoOperacion resultado = get();
                    // A null result skips the refresh and the dialog; every Callable this class
                    // passes in returns a non-null result.
                    if (resultado == null) {
                        return;
                    }
                    // Tabs are rebuilt from the database first, and the menus are reinstalled
                    // afterwards so they capture the new tab state.
                    controladorTabs.refrescarPestanasDesdeBase();
                    refrescarInstalaciones();
                    if (listenerOperacionCompletada != null) {
                        listenerOperacionCompletada.run();
                    }
                    if (!GraphicsEnvironment.isHeadless()) {
                        JOptionPane.showMessageDialog(
                                padre,
                                resultado.mensaje,
                                "BELDELOR - Abonados",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    mostrarError(mensajeError, e);
                } catch (ExecutionException e) {
                    // The worker wraps failures in ExecutionException; the cause carries the
                    // service's message that is shown to the user.
                    Throwable causa = e.getCause() == null ? e : e.getCause();
                    mostrarError(mensajeError, causa);
                }
            }
        };
        tarea.execute();
    }

    /**
     * Always logs to stderr with the stack trace and skips the dialog in headless environments. A
     * null error or message falls back to a generic detail.
     */
    private void mostrarError(String mensaje, Throwable error) {
        String detalle = error == null || error.getMessage() == null
                ? "Error no especificado."
                : error.getMessage();
        System.err.println("[ABONADOS] " + mensaje + " " + detalle);
        if (error != null) {
            error.printStackTrace();
        }
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(
                    padre,
                    mensaje + "\n\nDetalle: " + detalle,
                    "BELDELOR - Abonados",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void advertirSinSeleccion() {
        JOptionPane.showMessageDialog(
                padre,
                "Seleccione al menos una fila de la pestaña activa.",
                "BELDELOR - Abonados",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Example: number 1234 with alias Casa gives 1234 - Casa, and an alias equal to the number
     * ignoring case gives just 1234. An unknown id 7, or a blank number, gives Abonado #7. This is
     * called both on the EDT and from the reassignment worker.
     */
    private String describirAbonado(long idAbonado) {
        Abonado abonado = servicioAbonados.obtenerPorId(idAbonado);
        if (abonado == null) {
            return "Abonado #" + idAbonado;
        }
        String numero = texto(abonado.getNumeroMostrado());
        String alias = texto(abonado.getAlias());
        if (numero.isEmpty()) {
            numero = "Abonado #" + idAbonado;
        }
        if (alias.isEmpty() || alias.equalsIgnoreCase(numero)) {
            return numero;
        }
        return numero + " - " + alias;
    }

    private String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Runs accion on the EDT and returns its value, calling it directly when already on the EDT
     * because invokeAndWait cannot be used from that thread. Exceptions thrown by accion are
     * caught inside the Runnable and rethrown on the calling thread by propagar, keeping
     * RuntimeException and Error types.
     */
    private <T> T ejecutarEnEdtYEsperar(final Callable<T> accion) {
        if (SwingUtilities.isEventDispatchThread()) {
            return ejecutarCallable(accion);
        }

        final AtomicReference<T> resultado = new AtomicReference<T>();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        resultado.set(accion.call());
                    } catch (Throwable ex) {
                        error.set(ex);
                    }
                }
            });
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping.
            Thread.currentThread().interrupt();
            throw new RuntimeException("La operación de interfaz fue interrumpida.", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("No se pudo ejecutar la operación de interfaz.",
                    e.getCause() == null ? e : e.getCause());
        }
        if (error.get() != null) {
            propagar(error.get());
        }
        return resultado.get();
    }

    /**
     * Runtime exceptions pass through unchanged; checked ones are wrapped so callers need not
     * declare them.
     */
    private <T> T ejecutarCallable(Callable<T> accion) {
        try {
            return accion.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checked throwables are wrapped in RuntimeException.
     */
    private void propagar(Throwable error) {
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        throw new RuntimeException(error);
    }

    /**
     * Decides which items the popup menu gets.
     */
    private enum TipoVista {
        GENERAL,
        SIN_ASIGNAR,
        ABONADO
    }

    /**
     * Holds everything desinstalar needs to reverse one installation.
     */
    private static final class InstalacionTabla {
        private final JTable tabla;
        private final JPopupMenu menu;
        private final MouseAdapter listenerRaton;
        private final PopupMenuListener listenerMenu;

        private InstalacionTabla(JTable tabla,
                                 JPopupMenu menu,
                                 MouseAdapter listenerRaton,
                                 PopupMenuListener listenerMenu) {
            this.tabla = tabla;
            this.menu = menu;
            this.listenerRaton = listenerRaton;
            this.listenerMenu = listenerMenu;
        }
    }

    /**
     * Result passed from the worker to done; the message is the text of the summary dialog.
     */
    private static final class ResultadoOperacion {
        private final Set<Long> idsAbonadosAfectados;
        private final String mensaje;

        /**
         * Copies the ids into a new set, dropping null and non-positive ones; a null message
         * becomes empty.
         */
        private ResultadoOperacion(Collection<Long> idsAbonadosAfectados, String mensaje) {
            this.idsAbonadosAfectados = new LinkedHashSet<Long>();
            if (idsAbonadosAfectados != null) {
                for (Long id : idsAbonadosAfectados) {
                    if (id != null && id > 0L) {
                        this.idsAbonadosAfectados.add(id);
                    }
                }
            }
            this.mensaje = mensaje == null ? "" : mensaje;
        }

        /**
         * Used for outcomes where nothing changed, with no affected subscribers.
         */
        private static ResultadoOperacion informativa(String mensaje) {
            return new ResultadoOperacion(Collections.<Long>emptySet(), mensaje);
        }
    }
}
