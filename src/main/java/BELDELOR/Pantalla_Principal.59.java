package BELDELOR;
import Controladores.ControladorTabsAbonados;
import Controladores.DialogoExportacionTabla;

import Renvatix.ConfiguracionExportacionKMZ;
import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Herramientas.TextPrompt;
import Modelo.SolicitudExportacionUnificada;
import Servicios.MonitorExportacionCentral;
import Servicios.ServicioBusquedaTabla;

import Vista_Previa.controller.ControladorReproduccionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ModeloTablaMapa;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class Pantalla_Principal extends JFrame {

    private ServicioBusquedaTabla servicioBusquedaTabla;
    private ControladorTabsAbonados controladorTabsAbonados;
    private boolean busquedaActiva = false;
    //LINEA DE TIEMPO//
    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private ControladorTemporalMapa controladorTemporalMapa;
    private ControladorReproduccionMapa controladorReproduccionMapa;
    private boolean reproduccionTemporalReversaSeleccionada = false;

    /**
     * Hold the current labels for the destination and end columns. They are set to
     * "Tipo"/"Duración" or "Destino"/"Fin" by actualizarEncabezadosTabla.
     */
    private String TipoDestino = "B"; //Cambio de nombre columnas
    private String DuracionFin = "A"; //Cambio de nombre columnas

    private JTable PlanillaPPal;
    private JTabbedPane TabCentral;
    private JButton btnLineaTiempoAnterior;
    private JButton btnLineaTiempoPrimero;
    private JButton btnLineaTiempoSiguiente;
    private JButton btnLineaTiempoUltimo;
    private JCheckBox chkdSoloVisibles;
    private JLabel lblDestino;
    private JLabel lblEstado;
    private JLabel lblFin;
    private JPanel panelModuloMapa;
    private JTable tablaEventosMapa;
    private JToggleButton tglLineaTiempoDireccionAdelante;
    private JToggleButton tglLineaTiempoDireccionReversa;
    private JToggleButton tglLineaTiempoReproducirPausar;
    private JTextField txtAperturaHorizontal;
    private JTextField txtAzimut;
    private JTextField txtCalle;
    private JTextField txtDestino;
    private JTextField txtFin;
    private JTextField txtIdCelda;
    private JTextField txtInformacionAdicional;
    private JTextField txtInicio;
    private JTextField txtLatitud;
    private JTextField txtLocalidad;
    private JTextField txtLongitud;
    private JTextField txtNumero;
    private JTextField txtOrigen;
    private JTextField txtProvincia;
    private JTextField txtRadioCobertura;

    private void actualizarEstadoVisualReproduccionMapa() {
        boolean reproduciendo = controladorReproduccionMapa != null && controladorReproduccionMapa.isReproduciendo();
        boolean navegable = controladorTemporalMapa != null
                && controladorTemporalMapa.getEstado() != null
                && controladorTemporalMapa.getEstado().getModo() != ModoTemporalMapa.TODOS
                && controladorTemporalMapa.getCantidadPosiciones() > 0;

        // The direction flag is copied from the controller only while playing. When stopped it
        // keeps the last chosen direction, so pressing play resumes that way.
        if (reproduciendo) {
            reproduccionTemporalReversaSeleccionada = controladorReproduccionMapa.isReproduciendoReversa();
        }

        configurarFuenteBotonesReproduccion();
        btnLineaTiempoPrimero.setText("|\u25C0");
        btnLineaTiempoAnterior.setText("\u25C0");
        tglLineaTiempoDireccionReversa.setText("\u25C0\u25C0");
        tglLineaTiempoReproducirPausar.setText(reproduciendo ? "II" : "\u25B6");
        tglLineaTiempoDireccionAdelante.setText("\u25B6\u25B6");
        btnLineaTiempoSiguiente.setText("\u25B6");
        btnLineaTiempoUltimo.setText("\u25B6|");

        btnLineaTiempoPrimero.setEnabled(navegable);
        btnLineaTiempoAnterior.setEnabled(navegable);
        btnLineaTiempoSiguiente.setEnabled(navegable);
        btnLineaTiempoUltimo.setEnabled(navegable);
        tglLineaTiempoDireccionReversa.setEnabled(navegable);
        tglLineaTiempoDireccionAdelante.setEnabled(navegable);
        tglLineaTiempoReproducirPausar.setEnabled(navegable);

        // Exactly one of the two direction toggles is ever selected.
        tglLineaTiempoDireccionReversa.setSelected(reproduccionTemporalReversaSeleccionada);
        tglLineaTiempoDireccionAdelante.setSelected(!reproduccionTemporalReversaSeleccionada);
        tglLineaTiempoReproducirPausar.setSelected(reproduciendo);

        aplicarFondoEstadoControlReproduccion(tglLineaTiempoDireccionReversa, reproduccionTemporalReversaSeleccionada);
        aplicarFondoEstadoControlReproduccion(tglLineaTiempoDireccionAdelante, !reproduccionTemporalReversaSeleccionada);
        aplicarFondoEstadoControlReproduccion(tglLineaTiempoReproducirPausar, reproduciendo);

        tglLineaTiempoDireccionReversa.setToolTipText(reproduccionTemporalReversaSeleccionada
                ? "Dirección seleccionada: reversa."
                : "Seleccionar reproducción en reversa.");
        tglLineaTiempoDireccionAdelante.setToolTipText(!reproduccionTemporalReversaSeleccionada
                ? "Dirección seleccionada: hacia adelante."
                : "Seleccionar reproducción hacia adelante.");
        String direccion = reproduccionTemporalReversaSeleccionada ? "reversa" : "adelante";
        tglLineaTiempoReproducirPausar.setToolTipText(reproduciendo
                ? "Pausar la reproducción temporal."
                : "Reproducir hacia " + direccion + ".");
        actualizarDisponibilidadMonitorReproduccionMapa();
        actualizarMonitorReproduccionMapa();
    }


    /**
     * Linear scan returning the first polygon with that id. Null and non-positive ids mean no
     * event.
     */
    private PoligonoCoberturaVP buscarPoligonoMapaPorIdEvento(Integer idEvento) {
        if (idEvento == null || idEvento <= 0 || vistaPreviaController == null) {
            return null;
        }
        for (PoligonoCoberturaVP poligono : vistaPreviaController.getPoligonos()) {
            if (poligono != null && idEvento.equals(poligono.getIdEvento())) {
                return poligono;
            }
        }
        return null;
    }

    /**
     * Returns a view index, or -1 when the event is absent or its row is hidden by the table's
     * sorter/filter. If an id repeats, the first matching row that is visible wins.
     */
    private int buscarFilaVistaMapaPorIdEvento(Integer idEvento) {
        if (idEvento == null || idEvento <= 0 || vistaPreviaController == null || tablaEventosMapa == null) {
            return -1;
        }
        ModeloTablaMapa modelo = vistaPreviaController.getModeloTabla();
        for (int filaModelo = 0; filaModelo < modelo.getRowCount(); filaModelo++) {
            PoligonoCoberturaVP poligono = modelo.obtenerPoligono(filaModelo);
            if (poligono != null && idEvento.equals(poligono.getIdEvento())) {
                int filaVista = tablaEventosMapa.convertRowIndexToView(filaModelo);
                if (filaVista >= 0) {
                    return filaVista;
                }
            }
        }
        return -1;
    }

    private void seleccionarEventoDesdeMonitor(Integer idEvento, boolean mostrarListado) {
        if (idEvento == null || idEvento <= 0 || vistaPreviaController == null) {
            return;
        }

        PoligonoCoberturaVP poligono = buscarPoligonoMapaPorIdEvento(idEvento);
        int filaVista = buscarFilaVistaMapaPorIdEvento(idEvento);
        // A row hidden by "solo visibles" cannot be scrolled to. The filter is cleared and the
        // lookup redone because view indices change once the filter is removed.
        if (mostrarListado && filaVista < 0 && chkdSoloVisibles != null && chkdSoloVisibles.isSelected()) {
            chkdSoloVisibles.setSelected(false);
            actualizarFiltroSoloVisiblesMapa();
            filaVista = buscarFilaVistaMapaPorIdEvento(idEvento);
        }

        vistaPreviaController.seleccionarPorIdsEventos(Collections.singleton(idEvento));

        // Scrolling the list is preferred. Centering the map is used only when the event has no
        // visible row but has a polygon.
        if (filaVista >= 0) {
            tablaEventosMapa.scrollRectToVisible(tablaEventosMapa.getCellRect(filaVista, 0, true));
        } else if (poligono != null && mapaPreviewPanel != null && mapaPreviewPanel.getMapViewer() != null) {
            mapaPreviewPanel.centrarEnPoligono(poligono, false);
        }

        if (mostrarListado) {
            TabCentral.setSelectedComponent(panelModuloMapa);
            tablaEventosMapa.requestFocusInWindow();
        }
    }

    private void actualizarEstado() {

        String Estado = "";

        lblEstado.setText(Estado);
    }


    /**
     * Colors are KML hex strings in aabbggrr order, not RGB: "800000ff" is alpha 0x80 (about half
     * opaque), blue 00, green 00, red ff, so it is red. Any unknown or null name falls back to the
     * Amarillo value.
     */
    private String colorHexDesdeNombre(String nombre) {
        String valor = nombre == null ? "" : nombre.trim();
        return switch (valor) {
            case "Rojo" -> "800000ff";
            case "Verde" -> "8000ff00";
            case "Azul" -> "80ff0000";
            case "Gris" -> "80808080";
            case "Naranja" -> "800080ff";
            case "Amarillo" -> "8000ffff";
            default -> "8000ffff";
        };
    }


    /**
     * Inverse of colorHexDesdeNombre, so both tables must change together. Input is trimmed and
     * lowercased first, so "800000FF" also maps to Rojo. Unknown or null input gives "Amarillo",
     * the same fallback the other direction uses.
     */
    private String colorNombreDesdeHex(String hex) {
        String valor = hex == null ? "" : hex.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (valor) {
            case "800000ff" -> "Rojo";
            case "8000ff00" -> "Verde";
            case "80ff0000" -> "Azul";
            case "80808080" -> "Gris";
            case "800080ff" -> "Naranja";
            case "8000ffff" -> "Amarillo";
            default -> "Amarillo";
        };
    }


    private void ponerTextPrompt() {

        new TextPrompt(" Campo Obligatorio", txtCalle);
        new TextPrompt(" Campo Obligatorio", txtNumero);
        new TextPrompt(" Campo Obligatorio", txtLocalidad);
        new TextPrompt(" Campo Obligatorio", txtProvincia);
        new TextPrompt(" Campo Obligatorio", txtIdCelda);
        new TextPrompt(" Campo Obligatorio", txtLatitud);
        new TextPrompt(" Campo Obligatorio", txtLongitud);
        new TextPrompt(" Campo Obligatorio", txtRadioCobertura);
        new TextPrompt(" Campo Obligatorio", txtAzimut);
        new TextPrompt(" Campo Obligatorio", txtAperturaHorizontal);
        new TextPrompt(" Campo Opcional", txtInformacionAdicional);
        new TextPrompt(" Campo Obligatorio", txtOrigen);
        new TextPrompt(" Campo Obligatorio", txtDestino);
        new TextPrompt(" Campo Obligatorio", txtInicio);
        new TextPrompt(" Campo Obligatorio", txtFin);


    }

    /**
     * Indices 11 and 12 are the blank columns 12 and 13 of the header arrays. Setting min,
     * preferred and max width to 0 hides them on screen while their data stays in the model.
     * Tables with 12 or fewer columns are left untouched.
     */
    private void ocultarColumnasMetadatosLegacyGeneral() {
        if (PlanillaPPal == null || PlanillaPPal.getColumnModel().getColumnCount() <= 12) {
            return;
        }
        for (int indice : new int[]{11, 12}) {
            javax.swing.table.TableColumn columna = PlanillaPPal.getColumnModel().getColumn(indice);
            columna.setHeaderValue("");
            columna.setMinWidth(0);
            columna.setPreferredWidth(0);
            columna.setMaxWidth(0);
            columna.setResizable(false);
        }
    }

    private void actualizarEncabezadosTabla() {

        AjustesUsuario ajustes = AjustesManager.cargar();
        String[] nuevasColumnas;
        if (ajustes.getModoOperacion().equals("GPRS")) {
            // Both layouts must keep 17 entries with the two blank placeholders at positions 12
            // and 13. The hiding code and the count check depend on that.
            nuevasColumnas = new String[]{"Ord.",     /*COLUMNA 1*/
                    "ID Celda",   /*COLUMNA 2*/
                    "Calle",      /*COLUMNA 3*/
                    "Nro",        /*COLUMNA 4*/
                    "Localidad",  /*COLUMNA 5*/
                    "Provincia",  /*COLUMNA 6*/
                    "Latitud",    /*COLUMNA 7*/
                    "Longitud",   /*COLUMNA 8*/
                    "Azimut",     /*COLUMNA 9*/
                    "RadioCob",   /*COLUMNA 10*/
                    "Apertura",   /*COLUMNA 11*/
                    "",           /*COLUMNA 12 - METADATOS OCULTOS LEGACY*/
                    "",           /*COLUMNA 13 - METADATOS OCULTOS LEGACY*/
                    "Origen",     /*COLUMNA 14*/
                    "Tipo",       /*COLUMNA 15*/
                    "Inicio",     /*COLUMNA 16*/
                    "Duración"    /*COLUMNA 17*/
            };
            //Cambio de nombre columnas//
            lblDestino.setText("Tipo");
            lblFin.setText("Duración");
            TipoDestino = "Tipo";
            DuracionFin = "Duración";

        } else {
            nuevasColumnas = new String[]{"Ord.",     /*COLUMNA 1*/
                    "ID Celda",   /*COLUMNA 2*/
                    "Calle",      /*COLUMNA 3*/
                    "Nro",        /*COLUMNA 4*/
                    "Localidad",  /*COLUMNA 5*/
                    "Provincia",  /*COLUMNA 6*/
                    "Latitud",    /*COLUMNA 7*/
                    "Longitud",   /*COLUMNA 8*/
                    "Azimut",     /*COLUMNA 9*/
                    "RadioCob",   /*COLUMNA 10*/
                    "Apertura",   /*COLUMNA 11*/
                    "",           /*COLUMNA 12 - METADATOS OCULTOS LEGACY*/
                    "",           /*COLUMNA 13 - METADATOS OCULTOS LEGACY*/
                    "Origen",     /*COLUMNA 14*/
                    "Destino",    /*COLUMNA 15*/
                    "Inicio",     /*COLUMNA 16*/
                    "Fin",        /*COLUMNA 17*/
            };
            //Cambio de nombre columnas//
            lblDestino.setText("Destino");
            lblFin.setText("Fin");
            TipoDestino = "Destino";
            DuracionFin = "Fin";
        }
        // Headers are replaced only when the column count matches exactly. On a mismatch the old
        // headers stay and only a warning is shown. The labels and the TipoDestino/DuracionFin
        // fields above have already switched either way.
        DefaultTableModel modeloActual = (DefaultTableModel) PlanillaPPal.getModel();
        int columnasActuales = modeloActual.getColumnCount();
        int columnasNuevas = nuevasColumnas.length;

        if (columnasActuales == columnasNuevas) {
            javax.swing.table.TableColumnModel columnModel = PlanillaPPal.getColumnModel();
            for (int i = 0; i < columnasNuevas; i++) {
                columnModel.getColumn(i).setHeaderValue(nuevasColumnas[i]);
            }
            JTableHeader header = PlanillaPPal.getTableHeader();
            Font fuenteHeader = new Font("Arial", Font.PLAIN, 14);
            header.setFont(fuenteHeader);
            header.setPreferredSize(new Dimension(header.getWidth(), 28));
            header.revalidate();
            header.repaint();
            // Runs after the relabeling so the two legacy columns end with an empty header and
            // zero width.
            ocultarColumnasMetadatosLegacyGeneral();
        } else {
            javax.swing.JOptionPane.showMessageDialog(this,
                    "No se puede cambiar el encabezado porque la cantidad de columnas no coincide con los datos actuales.\n" +
                            "Reinicie la tabla si desea aplicar el nuevo formato.",
                    "Advertencia", javax.swing.JOptionPane.WARNING_MESSAGE);
        }


        // The subscriber tabs copy the general table's look. This sync runs even when the header
        // change was refused.
        if (controladorTabsAbonados != null) {
            controladorTabsAbonados.sincronizarAparienciaConGeneral();
        }
    }

    /**
     * Returns 1 when the second line starts with "Ori", 2 when it starts with "Dir", and 0
     * otherwise. The match is case-sensitive. Every 0 result has already shown an error dialog, so
     * callers should not show another.
     */
    private int verificadorFormato(File ArchivoTXT) {
        int formato = 0;

        try (BufferedReader lector = new BufferedReader(new FileReader(ArchivoTXT))) {
            // La primera línea se descarta; el formato se reconoce por la segunda
            lector.readLine();
            // readLine returns null on a file with a single line, and substring throws on a line
            // shorter than 3 characters. Both land in the catch below, which reports a read error
            // and returns 0.
            String ln2 = lector.readLine().substring(0, 3);

            if (ln2.equals("Ori")) {
                formato = 1;
            }
            if (ln2.equals("Dir")) {
                formato = 2;
            }
            if (formato == 0) {
                JOptionPane.showMessageDialog(null,
                        "El archivo no es compatible con los formatos admitidos por el sistema.\n"
                                + "Verifique que el archivo .txt sea generado por una prestadora reconocida\n",
                        "Error de formato",
                        JOptionPane.ERROR_MESSAGE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,
                    "Se produjo un error al intentar leer el archivo.\n\n" + e.getMessage(),
                    "Error de lectura",
                    JOptionPane.ERROR_MESSAGE);
        }

        return formato;
    }


    /**
     * The search filter is removed before importing so that later row work sees every row.
     * Failures are only logged, and the import caller is not told.
     */
    private void prepararTablaParaImportacion() {
        try {
            // The search service is created on first use.
            if (servicioBusquedaTabla == null) {
                servicioBusquedaTabla = new ServicioBusquedaTabla();
            }

            if (busquedaActiva || servicioBusquedaTabla.tieneFiltroActivo(PlanillaPPal)) {
                servicioBusquedaTabla.quitarFiltroBusqueda(PlanillaPPal);
                busquedaActiva = false;
            }

            aplicarRenderTabla();
            actualizarEncabezadosTabla();
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * If loading the user settings throws, a default configuration for the same document name is
     * returned instead of failing the export.
     */
    private ConfiguracionExportacionKMZ crearConfiguracionKMZ(String nombreDocumento) {
        try {
            AjustesUsuario ajustes = AjustesManager.cargar();
            return ConfiguracionExportacionKMZ.desdeAjustes(ajustes, nombreDocumento);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            return ConfiguracionExportacionKMZ.crearPorDefecto(nombreDocumento);
        }
    }


    private File seleccionarArchivoDestinoKMZ(String tituloDialogo, String nombreSugerido) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(tituloDialogo == null || tituloDialogo.trim().isEmpty() ? "Guardar archivo KMZ" : tituloDialogo.trim());
        fc.setFileFilter(new FileNameExtensionFilter("Archivo KMZ (*.kmz)", "kmz"));

        if (nombreSugerido == null || nombreSugerido.trim().isEmpty()) {
            nombreSugerido = "BELDELOR_Exportacion.kmz";
        }
        if (!nombreSugerido.toLowerCase().endsWith(".kmz")) {
            nombreSugerido = nombreSugerido + ".kmz";
        }
        fc.setSelectedFile(new File(nombreSugerido));

        int seleccion = fc.showSaveDialog(this);
        if (seleccion != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File archivoDestino = fc.getSelectedFile();
        if (archivoDestino == null) {
            return null;
        }

        // The user may type a name without an extension, so it is appended again here. The check
        // ignores case, so "Datos.KMZ" is kept and "datos" becomes "datos.kmz".
        if (!archivoDestino.getName().toLowerCase().endsWith(".kmz")) {
            archivoDestino = new File(archivoDestino.getAbsolutePath() + ".kmz");
        }
        return archivoDestino;
    }

    private String obtenerNombreDocumentoKMZ(File archivoDestino) {
        if (archivoDestino == null) {
            return "BELDELOR";
        }
        String nombre = archivoDestino.getName();
        if (nombre == null || nombre.trim().isEmpty()) {
            return "BELDELOR";
        }
        // Strips a trailing ".kmz" in any case: "Informe.KMZ" gives "Informe". Null or blank names
        // fall back to "BELDELOR".
        return nombre.replaceAll("(?i)\\.kmz$", "").trim();
    }

    private List<String> obtenerOrdenesFilasSeleccionadasParaExportacion(JTable tabla) {
        if (tabla == null || tabla.getSelectedRowCount() <= 0) {
            return Collections.emptyList();
        }

        // Finds the order column by name, ignoring dots and case, so "Ord." matches "ORD". If no
        // column matches, column 0 is used.
        int columnaOrdModelo = -1;
        javax.swing.table.TableModel modelo = tabla.getModel();
        for (int columna = 0; columna < modelo.getColumnCount(); columna++) {
            String nombre = modelo.getColumnName(columna);
            String normalizado = nombre == null ? "" : nombre.trim().replace(".", "");
            if ("ORD".equalsIgnoreCase(normalizado)) {
                columnaOrdModelo = columna;
                break;
            }
        }
        if (columnaOrdModelo < 0 && modelo.getColumnCount() > 0) {
            columnaOrdModelo = 0;
        }
        if (columnaOrdModelo < 0) {
            return Collections.emptyList();
        }

        int[] filasVista = tabla.getSelectedRows();
        List<String> ordenes = new ArrayList<>(filasVista.length);
        for (int filaVista : filasVista) {
            if (filaVista < 0 || filaVista >= tabla.getRowCount()) {
                continue;
            }
            // Selected rows are view indices. They are converted so that sorting or filtering does
            // not read another row's value.
            int filaModelo = tabla.convertRowIndexToModel(filaVista);
            if (filaModelo < 0 || filaModelo >= modelo.getRowCount()) {
                continue;
            }
            Object valor = modelo.getValueAt(filaModelo, columnaOrdModelo);
            String orden = valor == null ? "" : valor.toString().trim();
            if (orden.isEmpty()) {
                // Empty order values are replaced by the 1-based visible row number, so the third
                // visible row becomes "(sin valor; fila visible 3)".
                orden = "(sin valor; fila visible " + (filaVista + 1) + ")";
            }
            ordenes.add(orden);
        }
        return ordenes;
    }

    private void abrirExportadorTabla(SolicitudExportacionUnificada.Alcance alcanceInicial) {
        // Only one export can run at a time. A second request is refused here before any dialog
        // opens.
        if (MonitorExportacionCentral.hayExportacionActiva()) {
            JOptionPane.showMessageDialog(this,
                    "Ya hay una exportación en curso.\n\nEspere a que finalice o cancélela desde la barra de estado.",
                    "BELDELOR - Exportación en curso",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            String vistaActiva = controladorTabsAbonados == null
                    ? "GENERAL"
                    : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();
            // The active table and its selected order values are read before the dialog opens, so
            // the dialog can offer "selected rows" with the current selection.
            JTable tablaActiva = obtenerTablaActivaSinPerderSeleccion();
            List<String> ordenesFilasSeleccionadas = obtenerOrdenesFilasSeleccionadasParaExportacion(tablaActiva);
            SolicitudExportacionUnificada solicitud = DialogoExportacionTabla.mostrar(
                    this,
                    alcanceInicial,
                    construirCatalogoPestanasExportacion(),
                    vistaActiva,
                    ordenesFilasSeleccionadas);

            // A null request means the user cancelled the dialog. Only a status message is shown,
            // with no error dialog.
            if (solicitud == null) {
                mostrarEstado("La exportación de tabla fue cancelada.", Color.RED);
                return;
            }

            ejecutarSolicitudExportacionTabla(solicitud);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll(
                    "BELDELOR - Exportar tabla",
                    "No se pudo preparar la exportación de datos.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_Exportacion_Tabla_HF37B.txt");
            mostrarEstado("No se pudo preparar la exportación de tabla.", Color.RED);
        }
    }


}
