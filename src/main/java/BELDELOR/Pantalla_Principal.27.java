package BELDELOR;
import Controladores.ControladorTabsAbonados;
import Herramientas.NormalizadorFechaHora;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelor;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.model.PoligonoCoberturaVP;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

@SuppressWarnings("serial")
public class Pantalla_Principal extends JFrame {

    private ControladorTabsAbonados controladorTabsAbonados;
    private JTable tablaBusquedaActiva;
    /**
     * True only while this class changes the General selection to match a map row.
     */
    private boolean sincronizandoSeleccionVistaPrevia = false;

    private VistaPreviaController vistaPreviaController;

    // MÓDULO MAPA - motor del deslizador temporal.
    private ControladorTemporalMapa controladorTemporalMapa;
    // Universo analítico del Módulo Mapa: cuando está activo, el listado se limita
    // a los eventos de idsEventosUniversoAnaliticoMapa.
    private boolean universoAnaliticoMapaActivo = false;
    /**
     * Insertion order is kept. The row filter reads only membership, and a given id counts once.
     */
    private final Set<Integer> idsEventosUniversoAnaliticoMapa = new LinkedHashSet<>();

    private JPanel AreaPrincipal;
    private JTable PlanillaPPal;
    private JTabbedPane TabCentral;

    /**
     * Builds the plain-text detail report for a map polygon. It needs both the polygon and its
     * event context, and it warns and returns when either is missing.
     */
    private void mostrarDetallesEventoMapa(
            PoligonoCoberturaVP poligono
    ) {
        if (poligono == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo identificar el evento seleccionado.",
                    "BELDELOR - Detalles del evento",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        ContextoEventoKMZ contexto =
                poligono.getContextoEvento();

        EventoCelda evento =
                contexto == null
                        ? null
                        : contexto.getEvento();

        if (evento == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "La representación seleccionada no conserva los datos completos del evento.",
                    "BELDELOR - Detalles del evento",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        String estadoVisual;

        // Manual hiding takes precedence: a polygon that is both hidden and out of the time range
        // reports "OCULTO MANUALMENTE".
        if (vistaPreviaController.estaOcultoManualmente(poligono)) {

            estadoVisual = "OCULTO MANUALMENTE";

        } else if (vistaPreviaController.estaFueraRangoTemporal(poligono)) {

            estadoVisual = "FUERA DE RANGO TEMPORAL";

        } else {

            estadoVisual = "VISIBLE";
        }

        // A null or blank radius counts as not reported. That switches the radius line, adds the
        // representation warning and makes the dialog a warning instead of an information message.
        String radioOriginal =
                evento.getRadioCobertura() == null
                        ? ""
                        : evento.getRadioCobertura().trim();

        boolean radioNoInformado = radioOriginal.isEmpty();

        String contextoVisual;

        if (poligono.isSinAsignar()) {

            contextoVisual = "SIN ASIGNAR";

        } else if (poligono.isContextoGeneral()) {

            contextoVisual = "GENERAL";

        } else {

            contextoVisual =
                    poligono.getDescripcionContexto();
        }

        // Related subscribers are joined with " | ", for example two entries give "A | B"; a null
        // or empty list gives the placeholder.
        String relacionados =
                poligono.getAbonadosRelacionados() == null
                        || poligono
                        .getAbonadosRelacionados()
                        .isEmpty()
                ? "(sin relaciones declaradas)"
                : String.join(
                " | ",
                poligono.getAbonadosRelacionados()
        );

        StringBuilder sb = new StringBuilder();

        sb.append("BELDELOR - DETALLES DEL EVENTO\n");

        sb.append("========================================\n\n");

        sb.append("IDENTIDAD\n");

        sb.append("----------------------------------------\n");

        sb.append("ID evento: ")
                .append(
                        evento.getIdEvento() == null
                                ? "(sin ID)"
                                : (Object) evento.getIdEvento()
                )
                .append("\n");

        sb.append("Ord.: ")
                .append(
                        evento.getOrden() == null
                                ? ""
                                : (Object) evento.getOrden()
                )
                .append("\n");

        sb.append("Contexto / Abonado: ")
                .append(valorDetalleMapa(contextoVisual))
                .append("\n");

        sb.append("Abonados relacionados: ")
                .append(relacionados)
                .append("\n");

        sb.append("Modo de operación: ")
                .append(valorDetalleMapa(evento.getModoOperacion()))
                .append("\n\n");

        sb.append("COMUNICACIÓN\n");

        sb.append("----------------------------------------\n");

        sb.append("Origen: ")
                .append(valorDetalleMapa(evento.getOrigen()))
                .append("\n");

        sb.append("Destino: ")
                .append(valorDetalleMapa(evento.getDestino()))
                .append("\n");

        sb.append("Inicio: ")
                .append(valorDetalleMapa(evento.getInicio()))
                .append("\n");

        sb.append("Fin: ")
                .append(valorDetalleMapa(evento.getFin()))
                .append("\n\n");

        sb.append("CELDA / UBICACIÓN\n");

        sb.append("----------------------------------------\n");

        sb.append("ID Celda: ")
                .append(valorDetalleMapa(evento.getIdCelda()))
                .append("\n");

        sb.append("Calle: ")
                .append(valorDetalleMapa(evento.getCalle()))
                .append("\n");

        sb.append("Nro.: ")
                .append(valorDetalleMapa(evento.getNro()))
                .append("\n");

        sb.append("Localidad: ")
                .append(valorDetalleMapa(evento.getLocalidad()))
                .append("\n");

        sb.append("Provincia: ")
                .append(valorDetalleMapa(evento.getProvincia()))
                .append("\n");

        sb.append("Latitud: ")
                .append(valorDetalleMapa(evento.getLatitud()))
                .append("\n");

        sb.append("Longitud: ")
                .append(valorDetalleMapa(evento.getLongitud()))
                .append("\n");

        sb.append("Azimut: ")
                .append(valorDetalleMapa(evento.getAzimut()))
                .append("\n");

        sb.append("Apertura: ")
                .append(valorDetalleMapa(evento.getApertura()))
                .append("\n");

        if (radioNoInformado) {

            sb.append("Radio de cobertura: ")
                    .append("NO INFORMADO")
                    .append("\n");

        } else {

            sb.append("Radio de cobertura: ")
                    .append(radioOriginal)
                    .append("\n");
        }

        sb.append("\nREPRESENTACIÓN EN MAPA\n");

        sb.append("----------------------------------------\n");

        sb.append("Estado: ")
                .append(estadoVisual)
                .append("\n");

        sb.append("Color: ")
                .append(valorDetalleMapa(poligono.getNombreColor()))
                .append("\n");

        if (radioNoInformado) {

            sb.append("Representación: ")
                    .append("UBICACIÓN DE ANTENA / radio técnico mínimo 0.001 km")
                    .append("\n");

            sb.append("Advertencia: el radio real no fue informado; BELDELOR no infiere un área de cobertura.")
                    .append("\n");

        } else {

            sb.append("Representación: ")
                    .append("sector de cobertura informado.")
                    .append("\n");
        }

        sb.append("\nTRAZA DE CARGA\n");

        sb.append("----------------------------------------\n");

        sb.append("Fecha de carga: ")
                .append(valorDetalleMapa(evento.getFechaCarga()))
                .append("\n");

        // The last argument is a suggested file name, for example id 42 gives
        // "BELDELOR_Detalles_Evento_42.txt", and a missing id gives
        // "BELDELOR_Detalles_Evento_SIN_ID.txt".
        mostrarMensajeConScroll(
                "BELDELOR - Detalles del evento",
                sb.toString(),
                radioNoInformado
                        ? JOptionPane.WARNING_MESSAGE
                        : JOptionPane.INFORMATION_MESSAGE,
                "BELDELOR_Detalles_Evento_"
                        + (
                        evento.getIdEvento() == null
                                ? "SIN_ID"
                                : (Object) evento.getIdEvento()
                )
                        + ".txt"
        );
    }

    /**
     * Null, empty and whitespace-only values all render as "(sin informar)"; other values are
     * trimmed.
     */
    private String valorDetalleMapa(String valor) {

        String limpio =
                valor == null
                        ? ""
                        : valor.trim();

        return limpio.isEmpty()
                ? "(sin informar)"
                : limpio;
    }

    /**
     * Posiciona la línea temporal en el momento de inicio del evento
     * de la fila indicada del listado del mapa.
     */
    private void irFilaMapaALineaTemporal(int filaVistaMapa) {

        if (vistaPreviaController == null
                || controladorTemporalMapa == null) {
            return;
        }

        // Playback is paused before any validation, so it stays paused even when the jump is then
        // rejected.
        pausarReproduccionTemporalMapa();

        PoligonoCoberturaVP poligono =
                vistaPreviaController.getPoligonoEnFilaVista(filaVistaMapa);

        if (poligono == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo identificar el evento seleccionado.",
                    "BELDELOR - Línea temporal",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        LocalDateTime fecha =
                ControladorTemporalMapa
                        .parsearFechaHora(poligono.getInicio());

        if (fecha == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "El evento seleccionado no posee una fecha/hora compatible con la cronología del Módulo Mapa.",
                    "BELDELOR - Línea temporal",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        // A false return means the moment lies outside the loaded chronology. The map state is
        // applied and the tab switched only after a successful move.
        boolean movido = controladorTemporalMapa.irAMomento(fecha);

        if (!movido) {
            JOptionPane.showMessageDialog(
                    this,
                    "La fecha/hora del evento está fuera de la cronología actualmente cargada.",
                    "BELDELOR - Línea temporal",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        aplicarEstadoTemporalMapa();

        TabCentral.setSelectedComponent(panelModuloMapa);

        mostrarEstado(
                "Línea temporal posicionada en "
                        + NormalizadorFechaHora.formatear(fecha)
                        + ".",
                Color.BLUE
        );
    }

    /**
     * Selecciona en General el evento de la fila indicada del listado del mapa.
     */
    private void verFilaMapaEnAreaPrincipal(int filaVistaMapa) {

        if (vistaPreviaController == null) {
            return;
        }

        PoligonoCoberturaVP poligono =
                vistaPreviaController.getPoligonoEnFilaVista(filaVistaMapa);

        if (poligono == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo identificar la fila seleccionada del mapa.",
                    "BELDELOR - Módulo Mapa",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        verEventoMapaEnAreaPrincipal(poligono.getIdEvento());
    }

    private void verEventoMapaEnAreaPrincipal(Integer idEvento) {

        // Non-positive ids are treated as invalid along with null.
        if (idEvento == null || idEvento <= 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "La representación seleccionada no conserva un id_evento válido "
                            + "para localizarla en el Área Principal.",
                    "BELDELOR - Módulo Mapa",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        // Rows can be matched by id only through ModeloTablaEventosBeldelor, so any other model is
        // rejected before the tabs are touched.
        if (!(PlanillaPPal.getModel()
                instanceof ModeloTablaEventosBeldelor)) {

            JOptionPane.showMessageDialog(
                    this,
                    "La tabla General no conserva los identificadores internos "
                            + "necesarios para localizar el evento.",
                    "BELDELOR - Módulo Mapa",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // Initialization is attempted lazily, and the second null check covers the case where it
        // leaves the controller unset.
        if (controladorTabsAbonados == null) {
            inicializarTabsAbonados();
        }

        if (controladorTabsAbonados != null) {
            controladorTabsAbonados.seleccionarGeneral();
        }

        TabCentral.setSelectedComponent(AreaPrincipal);

        ModeloTablaEventosBeldelor modelo =
                (ModeloTablaEventosBeldelor) PlanillaPPal.getModel();

        int filaModelo = -1;

        // Linear scan over model rows; the first row with a matching id wins.
        for (int i = 0; i < modelo.getRowCount(); i++) {

            Integer idFila =
                    modelo.obtenerIdEventoEnFilaModelo(i);

            if (idEvento.equals(idFila)) {
                filaModelo = i;
                break;
            }
        }

        if (filaModelo < 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "El evento ya no se encuentra en la tabla General.\n\n"
                            + "id_evento: " + idEvento,
                    "BELDELOR - Módulo Mapa",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        int filaVista =
                PlanillaPPal.convertRowIndexToView(filaModelo);

        // convertRowIndexToView gives -1 when the row is filtered out. Only the search filter is
        // cleared, and only when that search is attached to PlanillaPPal; any other filter is left
        // alone and the event is reported as hidden.
        if (filaVista < 0
                && tablaBusquedaActiva == PlanillaPPal) {
            limpiarFiltroBusquedaActivo();
            aplicarRenderTabla();
            // The index is converted again because clearing the filter changes the view order.
            filaVista =
                    PlanillaPPal.convertRowIndexToView(filaModelo);
        }

        if (filaVista < 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "El evento existe en General, pero actualmente no puede mostrarse "
                            + "por el filtro u ordenamiento activo.",
                    "BELDELOR - Módulo Mapa",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        // The flag is raised only around the programmatic selection change and reset in finally,
        // so an exception in clearSelection or setRowSelectionInterval cannot leave it stuck at
        // true.
        sincronizandoSeleccionVistaPrevia = true;

        try {

            PlanillaPPal.clearSelection();

            PlanillaPPal.setRowSelectionInterval(
                    filaVista,
                    filaVista
            );

        } finally {

            sincronizandoSeleccionVistaPrevia = false;
        }

        Rectangle rectangulo =
                PlanillaPPal.getCellRect(
                        filaVista,
                        0,
                        true
                );

        PlanillaPPal.scrollRectToVisible(rectangulo);

        // The selection, scroll and focus all use the view index, which stays valid because the
        // filter was cleared before the conversion.
        PlanillaPPal.requestFocusInWindow();

        mostrarEstado(
                "Evento localizado en General (id_evento "
                        + idEvento
                        + ").",
                Color.BLUE
        );
    }


    /**
     * Installs a new sorter on the map table each time it is called, with chronological ordering
     * on column 0 only.
     */
    private void configurarOrdenamientoTablaMapa() {

        if (tablaEventosMapa == null
                || tablaEventosMapa.getModel() == null) {
            return;
        }

        TableRowSorter<TableModel> sorter =
                new TableRowSorter<>(
                        tablaEventosMapa.getModel()
                );

        // Solo la columna 0 (Fecha / Hora) admite ordenamiento.
        for (int columna = 0; columna < tablaEventosMapa.getModel().getColumnCount(); columna++) {

            sorter.setSortable(
                    columna,
                    columna == 0
            );
        }

        // Null cell values are compared as "", which lands them with the other unparseable text.
        sorter.setComparator(
                0,
                (valorA, valorB) -> compararFechaHoraMapa(
                        valorA == null
                                ? ""
                                : valorA.toString(),
                        valorB == null
                                ? ""
                                : valorB.toString()
                )
        );

        // The rows are re-sorted whenever the model changes, so the order holds after polygons are
        // added or removed.
        sorter.setSortsOnUpdates(true);

        tablaEventosMapa.setRowSorter(sorter);

        if (tablaEventosMapa.getTableHeader() != null) {
            tablaEventosMapa
                    .getTableHeader()
                    .setToolTipText("Clic en Fecha / Hora para ordenar cronológicamente.");
        }

        // The new sorter replaces the previous one and its row filter, so the filter has to be
        // reinstalled here.
        actualizarFiltroSoloVisiblesMapa();
    }

    private void actualizarFiltroSoloVisiblesMapa() {

        if (tablaEventosMapa == null
                || !(tablaEventosMapa.getRowSorter()
                instanceof TableRowSorter)) {
            return;
        }

        @SuppressWarnings("unchecked")
        TableRowSorter<TableModel> sorter =
                (TableRowSorter<TableModel>)
                        tablaEventosMapa.getRowSorter();

        boolean soloVisibles =
                chkdSoloVisibles != null
                        && chkdSoloVisibles.isSelected();
        // Both criteria are copied into locals when the filter is built, so toggling
        // chkdSoloVisibles or universoAnaliticoMapaActivo has no effect until this method runs
        // again. idsEventosUniversoAnaliticoMapa, however, is read live on every include call.
        boolean limitarAlAnalisis =
                universoAnaliticoMapaActivo;

        // With neither criterion active, or without a controller, the filter is removed and every
        // row is shown.
        if ((!soloVisibles && !limitarAlAnalisis)
                || vistaPreviaController == null) {

            sorter.setRowFilter(null);
            return;
        }

        sorter.setRowFilter(
                new RowFilter<TableModel, Integer>() {
                    @Override
                    public boolean include(
                            Entry<? extends TableModel, ? extends Integer> entry
                    ) {
                        if (entry == null
                                || entry.getIdentifier() == null
                                || vistaPreviaController == null) {
                            return false;
                        }

                        // For a TableRowSorter the entry identifier is the model row index, so the
                        // polygon is looked up by model position, not view position.
                        int filaModelo =
                                entry.getIdentifier();

                        PoligonoCoberturaVP poligono =
                                vistaPreviaController
                                        .getModeloTabla()
                                        .obtenerPoligono(filaModelo);

                        if (poligono == null) {
                            return false;
                        }
                        // The analytic-universe check runs first; a polygon without idEvento is
                        // always excluded while that mode is active.
                        if (limitarAlAnalisis) {
                            Integer idEvento = poligono.getIdEvento();
                            if (idEvento == null
                                    || !idsEventosUniversoAnaliticoMapa.contains(idEvento)) {
                                return false;
                            }
                        }

                        // With soloVisibles off, every row that passed the universe check is kept.
                        return !soloVisibles
                                || vistaPreviaController
                                .estaVisibleEfectivamente(
                                        poligono
                                );
                    }
                }
        );
    }

    private int compararFechaHoraMapa(
            String textoA,
            String textoB
    ) {
        LocalDateTime fechaA =
                parsearFechaHoraMapa(textoA);

        LocalDateTime fechaB =
                parsearFechaHoraMapa(textoB);

        // Rows with a parseable date sort before rows without one; two unparseable values fall
        // back to a trimmed, case-insensitive text comparison, so an empty cell sorts after every
        // parsed date in ascending order.
        if (fechaA != null && fechaB != null) {
            return fechaA.compareTo(fechaB);
        }

        if (fechaA != null) {
            return -1;
        }

        if (fechaB != null) {
            return 1;
        }

        String a =
                textoA == null
                        ? ""
                        : textoA.trim();

        String b =
                textoB == null
                        ? ""
                        : textoB.trim();

        return a.compareToIgnoreCase(b);
    }

    private LocalDateTime parsearFechaHoraMapa(
            String texto
    ) {
        return NormalizadorFechaHora
                .intentarParsear(texto);
    }
    /**
     * Adds every visible General row to Vista Previa, skipping rows with unparseable numbers and
     * Ords that are already loaded, then reports the three counts.
     */
    private void metodoAgregarTodoAVistaPrevia() {

        if (vistaPreviaController == null) {
            JOptionPane.showMessageDialog(this, "Vista Previa no está inicializada.",
                    "BELDELOR - Vista Previa", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int total = PlanillaPPal.getRowCount();
        if (total <= 0) {
            JOptionPane.showMessageDialog(this, "La tabla no tiene filas.",
                    "BELDELOR - Vista Previa", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Columnas localizadas por header visible
        int colOrd = buscarColumnaPorHeaderVisible(PlanillaPPal, "Ord.");
        int colIdCelda = buscarColumnaPorHeaderVisible(PlanillaPPal, "ID Celda");
        int colLat = buscarColumnaPorHeaderVisible(PlanillaPPal, "Latitud");
        int colLon = buscarColumnaPorHeaderVisible(PlanillaPPal, "Longitud");
        int colAzi = buscarColumnaPorHeaderVisible(PlanillaPPal, "Azimut");
        int colRad = buscarColumnaPorHeaderVisible(PlanillaPPal, "RadioCob");
        int colApe = buscarColumnaPorHeaderVisible(PlanillaPPal, "Apertura");

        if (colOrd < 0 || colIdCelda < 0 || colLat < 0 || colLon < 0
                || colAzi < 0 || colRad < 0 || colApe < 0) {

            JOptionPane.showMessageDialog(this,
                    "No se pudieron detectar las columnas necesarias.\n\n"
                    + "Se requieren (headers visibles):\n"
                    + "Ord. / ID Celda / Latitud / Longitud / Azimut / RadioCob / Apertura",
                    "BELDELOR - Vista Previa", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // ok, yaEstaba and err always add up to the number of view rows walked.
        int ok = 0, err = 0, yaEstaba = 0;

        // Evitar duplicados por Ord. ya cargado
        HashSet<Integer> ordsExistentes = new HashSet<>();
        // The set is seeded with Ords already loaded and grows as rows are added, so a repeated
        // Ord inside the table is added once and counted as "ya estaban" afterwards.
        for (PoligonoCoberturaVP p : vistaPreviaController.getPoligonos()) {
            ordsExistentes.add(p.getOrd());
        }

        // Only view rows are walked, so rows hidden by the current filter are skipped and rows are
        // added in the current sort order; cell values are read from the model row.
        for (int viewRow = 0; viewRow < total; viewRow++) {

            int modelRow = PlanillaPPal.convertRowIndexToModel(viewRow);

            Integer ord = parseIntSeguro(valorModelo(PlanillaPPal, modelRow, colOrd));
            String idCelda = valorModelo(PlanillaPPal, modelRow, colIdCelda);

            Double lat = parseDoubleSeguro(valorModelo(PlanillaPPal, modelRow, colLat));
            Double lon = parseDoubleSeguro(valorModelo(PlanillaPPal, modelRow, colLon));
            Double azi = parseDoubleSeguro(valorModelo(PlanillaPPal, modelRow, colAzi));
            Double rad = parseDoubleSeguro(valorModelo(PlanillaPPal, modelRow, colRad));
            Double ape = parseDoubleSeguro(valorModelo(PlanillaPPal, modelRow, colApe));

            // Validación mínima
            if (ord == null || lat == null || lon == null || azi == null || rad == null || ape == null) {
                err++;
                continue;
            }

            // No agregar si ya existe ese Ord.
            if (ordsExistentes.contains(ord)) {
                yaEstaba++;
                continue;
            }

            vistaPreviaController.agregarDesdeTabla(
                    ord,
                    idCelda,
                    lat,
                    lon,
                    azi,
                    rad,
                    ape
            );

            ordsExistentes.add(ord);
            ok++;
        }

        // The map-table selection is refreshed once, after all additions, not per row.
        vistaPreviaController.refrescarSeleccionDesdeTablaMapa();

        JOptionPane.showMessageDialog(this,
                "Agregados a Vista Previa: " + ok
                + (yaEstaba > 0 ? "\nYa estaban (por Ord.): " + yaEstaba : "")
                + (err > 0 ? "\nFilas con error: " + err : ""),
                "BELDELOR - Vista Previa", JOptionPane.INFORMATION_MESSAGE);
    }
    private JCheckBoxMenuItem VerADC;
    private JCheckBoxMenuItem VerExportar;
    private JCheckBoxMenuItem VerGDD;
    private JCheckBoxMenuItem VerHerramientasVP;
    private JCheckBoxMenuItem VerImportar;
    private JCheckBoxMenuItem VerListadoMapa;
    private JCheckBoxMenuItem VerMF;
    private JCheckBox chkdSoloVisibles;
    private JPanel jPanel_Acciones_Rápidas;
    private JPanel panelAreaCargaDatos;
    private JPanel panelExportarDatos;
    private JPanel panelImportarDatos;
    private JPanel panelListadoMapa;
    private JPanel panelModuloMapa;
    private JPanel panelTrazabilidadForense;
    private JScrollPane scrollPanelLateralMapa;
    private JTable tablaEventosMapa;

    private void MiLicenciaActionPerformed(ActionEvent evt) {
        mostrarLicencia();
    }

    private void jMenuItem2ActionPerformed(ActionEvent evt) {
        SeleccionarImportar_Operador();
    }

    private void jMenuItemImportadorAsistidoActionPerformed(ActionEvent evt) {
        abrirImportadorUniversal(Collections.emptyList());
    }

    /**
     * Each toggle follows the same order: set the panel from the menu item state, re-layout, then
     * persist the visibility.
     */
    private void VerADCActionPerformed(ActionEvent evt) {
        panelAreaCargaDatos.setVisible(VerADC.isSelected());
        AbriroCerrarPanel();
        guardarVisibilidadPanelesActual();
    }

    private void VerGDDActionPerformed(ActionEvent evt) {
        jPanel_Acciones_Rápidas.setVisible(VerGDD.isSelected());
        AbriroCerrarPanel();
        guardarVisibilidadPanelesActual();
    }

    private void VerImportarActionPerformed(ActionEvent evt) {
        panelImportarDatos.setVisible(VerImportar.isSelected());
        AbriroCerrarPanel();
        guardarVisibilidadPanelesActual();
    }

    private void VerExportarActionPerformed(ActionEvent evt) {
        panelExportarDatos.setVisible(VerExportar.isSelected());
        AbriroCerrarPanel();
        guardarVisibilidadPanelesActual();
    }

    /**
     * This toggle changes no panel visibility itself; it only re-lays out and saves.
     */
    private void VerVPActionPerformed(ActionEvent evt) {
        AbriroCerrarPanel();
        guardarVisibilidadPanelesActual();
    }

    private void VerMFActionPerformed(ActionEvent evt) {
        panelTrazabilidadForense.setVisible(VerMF.isSelected());
        AbriroCerrarPanel();
        guardarVisibilidadPanelesActual();
    }

    private void VerMostrarTodosPanelesAreaPrincipalActionPerformed(ActionEvent evt) {
        mostrarTodosLosPanelesAreaPrincipal(false);
    }

    private void VerRestablecerDisposicionAreaPrincipalActionPerformed(ActionEvent evt) {
        mostrarTodosLosPanelesAreaPrincipal(true);
    }

    private void VerHerramientasVPActionPerformed(ActionEvent evt) {
        // Panels in the map side area use the side-area refresh instead of AbriroCerrarPanel.
        scrollPanelLateralMapa.setVisible(VerHerramientasVP.isSelected());
        refrescarLateralMapaDespuesDeCambioVisibilidad();
        guardarVisibilidadPanelesActual();
    }

    private void VerListadoMapaActionPerformed(ActionEvent evt) {
        panelListadoMapa.setVisible(VerListadoMapa.isSelected());
        refrescarLateralMapaDespuesDeCambioVisibilidad();
        guardarVisibilidadPanelesActual();
    }

}
