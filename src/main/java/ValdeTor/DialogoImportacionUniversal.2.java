package ValdeTor;
import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.LectorExcelUniversal;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.FilaVistaPreviaExcel;
import Modelo.InformacionArchivoExcelUniversal;
import Modelo.InformacionHojaExcelUniversal;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.RolHojaImportacionUniversal;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Asistente para configurar la importación universal desde Excel.
 */
public class DialogoImportacionUniversal extends JDialog {

    private final LectorExcelUniversal lector = new LectorExcelUniversal();
    private ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();

    private final DefaultListModel<File> modeloArchivos = new DefaultListModel<>();
    private final List<RelacionHojasImportacionUniversal> relacionesTrabajo = new ArrayList<>();
    private final Map<String, PanelAsignacionHoja> panelesAsignacion = new LinkedHashMap<>();
    private SwingWorker<CargaLibroReferencia, Void> workerCargaOrigen = null;
    private long secuenciaCargaOrigen = 0L;
    private boolean actualizandoUI = false;
    private boolean modoOtrasFuentesForzado = false;
    private final DetectorPerfilFuenteReal detectorPerfilFuenteReal = new DetectorPerfilFuenteReal();
    private Consumer<List<File>> manejadorRedireccionSemantica = null;
    private boolean redireccionSemanticaRealizada = false;

    private JLabel lblArchivoReferencia;

    private JList<File> listaArchivos;

    private JTabbedPane tabHojasCampos;

    private JTable tblEstructuraHojas;

    private JTable tblHojasOrigen;

    private JTable tblVistaEstructura;

    /**
     * Immutable result of one background inspection. The suggestion map is copied, so later
     * changes to the worker's map do not reach the UI.
     */
    private static final class CargaLibroReferencia {
        private final File archivo;
        private final InformacionArchivoExcelUniversal info;
        private final Map<String, Integer> encabezadosSugeridos;

        private CargaLibroReferencia(File archivo,
                                     InformacionArchivoExcelUniversal info,
                                     Map<String, Integer> encabezadosSugeridos) {
            this.archivo = archivo;
            this.info = info;
            this.encabezadosSugeridos = encabezadosSugeridos == null
                    ? Collections.emptyMap() : new LinkedHashMap<>(encabezadosSugeridos);
        }
    }

    private void manejarArchivosDestinoContrario(List<File> archivos,
                                                 boolean preguntarRedireccion) {
        if (archivos == null || archivos.isEmpty()) {
            return;
        }

        // The two labels swap with modoOtrasFuentesForzado: the current sector in one mode is the
        // correct destination in the other.
        String destinoCorrecto = modoOtrasFuentesForzado
                ? "LLAMADAS, SMS Y GPRS"
                : "OTRAS FUENTES";
        String sectorActual = modoOtrasFuentesForzado
                ? "OTRAS FUENTES"
                : "LLAMADAS, SMS Y GPRS";

        StringBuilder nombres = new StringBuilder();
        // At most 5 names are listed. For example, 8 files show 5 names plus "... y 3 archivo(s)
        // más."
        int limite = Math.min(archivos.size(), 5); for (int i = 0; i < limite; i++) {
            if (i > 0) nombres.append("\n");
            nombres.append("• ").append(archivos.get(i).getName());
        }
        if (archivos.size() > limite) {
            nombres.append("\n• ... y ").append(archivos.size() - limite).append(" archivo(s) más.");
        }

        String mensaje = "BELDELOR detectó que "
                + (archivos.size() == 1 ? "este archivo" : "estos archivos")
                + " no corresponde"
                + (archivos.size() == 1 ? "" : "n")
                + " a "
                + sectorActual
                + ".\n\n"
                + nombres
                + "\n\nDestino correcto: "
                + destinoCorrecto
                + ".\nNo se incorporará nada en el sector actual.";

        // The user is asked only when a redirect handler exists. Either answer returns here, so
        // the plain warning below is never shown as well.
        if (preguntarRedireccion && manejadorRedireccionSemantica != null) {
            int opcion = JOptionPane.showConfirmDialog(this,
                    mensaje + "\n\n¿Desea continuar la importación en "
                            + destinoCorrecto + "?",
                    "BELDELOR - Redirigir importación",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (opcion == JOptionPane.YES_OPTION) {
                redireccionSemanticaRealizada = true;
                List<File> copia = new ArrayList<>(archivos);
                // The current assistant closes only when it is showing and holds no files of its
                // own. The list is copied first, so the handler gets its own list after dispose().
                boolean cerrarAsistenteActual = isShowing() && modeloArchivos.isEmpty();
                if (cerrarAsistenteActual) {
                    dispose();
                }
                manejadorRedireccionSemantica.accept(copia);
            }
            return;
        }

        JOptionPane.showMessageDialog(this,
                mensaje,
                "BELDELOR - Destino de importación",
                JOptionPane.WARNING_MESSAGE);
    }

    private void agregarArchivoSiValido(File archivo) {
        if (archivo == null || !archivo.exists() || !archivo.isFile()) {
            return;
        }
        String n = archivo.getName().toLowerCase(Locale.ROOT);
        if (!n.endsWith(".xls") && !n.endsWith(".xlsx")) {
            return;
        }
        // Files already in the list by path are skipped, so the same workbook is never added
        // twice.
        for (int i = 0; i < modeloArchivos.size(); i++) {
            if (mismaRuta(modeloArchivos.get(i), archivo)) {
                return;
            }
        }
        modeloArchivos.addElement(archivo);
    }

    private void quitarArchivoSeleccionado() {
        int indice = listaArchivos.getSelectedIndex();
        if (indice < 0) {
            return;
        }
        modeloArchivos.remove(indice);
        invalidarValidaciones();
        // After removal, the selection stays at the same index or moves to the new last item. When
        // the list is empty, cargarLibroReferencia() clears the sheet tables.
        if (!modeloArchivos.isEmpty()) {
            listaArchivos.setSelectedIndex(Math.min(indice, modeloArchivos.size() - 1));
        } else {
            cargarLibroReferencia();
        }
        actualizarPoliticaAbonadosSegunArchivos();
    }

    private File obtenerArchivoReferencia() {
        // The reference file is the selected one, else the first in the list, else null.
        File seleccionado = listaArchivos.getSelectedValue();
        if (seleccionado != null) {
            return seleccionado;
        }
        return modeloArchivos.isEmpty() ? null : modeloArchivos.get(0);
    }

    private List<File> obtenerArchivos() {
        List<File> salida = new ArrayList<>();
        for (int i = 0; i < modeloArchivos.size(); i++) {
            salida.add(modeloArchivos.get(i));
        }
        return salida;
    }

    private void cargarLibroReferencia() {
        // actualizandoUI is true while the tables are being filled by code. Starting a load in
        // that state would read half-built tables.
        if (actualizandoUI) {
            return;
        }

        File archivo = obtenerArchivoReferencia();
        if (archivo == null) {
            cancelarCargaOrigenPendiente();
            limpiarHojasUI();
            actualizarEstadoNavegacion();
            return;
        }

        // Todo acceso al Excel ocurre fuera del EDT; la UI solo consume el
        // resultado materializado al terminar correctamente.
        sincronizarOrigenDesdeTabla(false);
        cancelarCargaOrigenPendiente();

        // Each load gets a new sequence number. done() applies a result only if this number is
        // still current, so a slow inspection of a file that is no longer selected can never
        // overwrite a newer one.
        final long solicitud = ++secuenciaCargaOrigen;
        final File archivoTrabajo = archivo;
        SwingWorker<CargaLibroReferencia, Void> nuevoWorker = new SwingWorker<>() {
            @Override
            protected CargaLibroReferencia doInBackground() throws Exception {
                System.out.println("[ImportadorUniversal][HF20] Inspección de origen en segundo plano: "
                        + archivoTrabajo.getName());
                InformacionArchivoExcelUniversal info = lector.inspeccionar(archivoTrabajo);
                Map<String, Integer> encabezadosSugeridos = new LinkedHashMap<>();
                for (InformacionHojaExcelUniversal infoHoja : info.getHojas()) {
                    // Cancellation is checked between sheets. A partial map returned here is still
                    // ignored by done() because isCancelled() is true.
                    if (isCancelled()) {
                        break;
                    }
                    String nombreHoja = infoHoja.getNombreHoja();
                    RolHojaImportacionUniversal rol = inferirRol(nombreHoja);
                    // Ignored sheets get no suggestion. crearConfiguracionInicialHoja then falls
                    // back to header row 1 for them.
                    if (rol == RolHojaImportacionUniversal.IGNORAR) {
                        continue;
                    }
                    try {
                        int fila = inferirFilaEncabezados(archivoTrabajo, nombreHoja);
                        encabezadosSugeridos.put(claveNombre(nombreHoja), fila);
                    } catch (Exception ex) {
                        // Si la hoja no se puede leer se sugiere la fila 1.
                        encabezadosSugeridos.put(claveNombre(nombreHoja), 1);
                    }
                }
                return new CargaLibroReferencia(archivoTrabajo, info, encabezadosSugeridos);
            }

            @Override
            protected void done() {
                try {
                    // A result is dropped if it was cancelled, superseded by a newer request, or
                    // arrives after the dialog stopped being displayable.
                    if (isCancelled() || solicitud != secuenciaCargaOrigen || !isDisplayable()) {
                        return;
                    }
                    CargaLibroReferencia carga = get();
                    // Protección adicional contra cambios de selección que no
                    // alcancen cancelación inmediata.
                    File seleccionado = obtenerArchivoReferencia();
                    if (seleccionado == null || !mismaRuta(carga.archivo, seleccionado)) {
                        return;
                    }
                    cargarHojasOrigen(carga.info, carga.encabezadosSugeridos);
                    lblArchivoReferencia.setText("Archivo de referencia: "
                            + carga.archivo.getName() + " · "
                            + carga.info.getHojas().size() + " hoja(s)");
                    invalidarValidaciones();
                    System.out.println("[ImportadorUniversal][HF20] Origen listo: "
                            + carga.archivo.getName() + " · hojas="
                            + carga.info.getHojas().size());
                } catch (CancellationException ignorada) {
                    // La carga fue reemplazada o cancelada.
                } catch (Exception ex) {
                    // get() wraps worker failures, so the cause is unwrapped. A cause that is not
                    // an Exception is wrapped again because mostrarError takes an Exception.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    // Errors from a superseded request or a closed dialog are not shown.
                    if (isDisplayable() && solicitud == secuenciaCargaOrigen) {
                        Exception detalle = causa instanceof Exception
                                ? (Exception) causa : new Exception(causa);
                        mostrarError("No se pudo inspeccionar el archivo seleccionado.", detalle);
                    }
                } finally {
                    // Clear the field only if it still points to this worker. A newer worker may
                    // already be stored there and must stay visible to hayCargaOrigenActiva().
                    if (workerCargaOrigen == this) {
                        workerCargaOrigen = null;
                    }
                    actualizarEstadoNavegacion();
                }
            }
        };
        workerCargaOrigen = nuevoWorker;
        actualizarEstadoNavegacion();
        nuevoWorker.execute();
    }

    private void cancelarCargaOrigenPendiente() {
        // The sequence is bumped before cancelling. A worker that already finished but whose
        // done() has not run yet is then discarded as well.
        secuenciaCargaOrigen++;
        SwingWorker<CargaLibroReferencia, Void> worker = workerCargaOrigen;
        workerCargaOrigen = null;
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }
    }

    private boolean hayCargaOrigenActiva() {
        return workerCargaOrigen != null && !workerCargaOrigen.isDone();
    }

    private void limpiarHojasUI() {
        ((DefaultTableModel) tblHojasOrigen.getModel()).setRowCount(0);
        ((DefaultTableModel) tblEstructuraHojas.getModel()).setRowCount(0);
        ((DefaultTableModel) tblVistaEstructura.getModel()).setRowCount(0);
        tabHojasCampos.removeAll();
        panelesAsignacion.clear();
        relacionesTrabajo.clear();
        refrescarTablaRelaciones();
        lblArchivoReferencia.setText("Seleccione al menos un archivo Excel.");
    }

    private void cargarHojasOrigen(InformacionArchivoExcelUniversal info, Map<String, Integer> encabezadosSugeridos) {
        // Copies of the existing sheet settings are keyed by normalized name. Sheets of the new
        // reference file that share a name keep their role, rows and active flag.
        Map<String, ConfiguracionHojaImportacionUniversal> existentes = new LinkedHashMap<>();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (hoja != null) {
                existentes.put(claveNombre(hoja.getNombreHoja()), hoja.copiar());
            }
        }

        // The flag is reset in finally. It must be false before sincronizarOrigenDesdeTabla(true),
        // which returns early while it is set.
        actualizandoUI = true;
        try {
            DefaultTableModel modelo = (DefaultTableModel) tblHojasOrigen.getModel();
            modelo.setRowCount(0);
            for (InformacionHojaExcelUniversal infoHoja : info.getHojas()) {
                String clave = claveNombre(infoHoja.getNombreHoja());
                ConfiguracionHojaImportacionUniversal hoja = existentes.get(clave);
                if (hoja == null) {
                    Integer filaSugerida = encabezadosSugeridos == null
                            ? null : encabezadosSugeridos.get(clave);
                    hoja = crearConfiguracionInicialHoja(infoHoja.getNombreHoja(), filaSugerida);
                }
                // The checkbox is ticked only when the sheet is active and its role is not
                // IGNORAR.
                modelo.addRow(new Object[]{
                        hoja.isActiva() && hoja.getRol() != RolHojaImportacionUniversal.IGNORAR,
                        infoHoja.getNombreHoja(),
                        hoja.getRol()
                });
            }
            relacionesTrabajo.clear();
            for (RelacionHojasImportacionUniversal relacion : configuracion.getRelacionesHojas()) {
                if (relacion != null) {
                    relacionesTrabajo.add(relacion.copiar());
                }
            }
            refrescarTablaRelaciones();
        } finally {
            actualizandoUI = false;
        }

        sincronizarOrigenDesdeTabla(true);
    }

    private ConfiguracionHojaImportacionUniversal crearConfiguracionInicialHoja(String nombreHoja) {
        return crearConfiguracionInicialHoja(nombreHoja, null);
    }

    private ConfiguracionHojaImportacionUniversal crearConfiguracionInicialHoja(String nombreHoja, Integer filaEncabezadosSugerida) {
        ConfiguracionHojaImportacionUniversal hoja = new ConfiguracionHojaImportacionUniversal();
        hoja.setNombreHoja(nombreHoja);
        RolHojaImportacionUniversal rol = inferirRol(nombreHoja);
        hoja.setRol(rol);
        hoja.setActiva(rol != RolHojaImportacionUniversal.IGNORAR);
        // The header row is at least 1 and data starts on the next row. A suggestion of 0 gives
        // header 1 and data 2; a suggestion of 4 gives header 4 and data 5.
        int filaEncabezados = filaEncabezadosSugerida == null ? 1 : Math.max(1, filaEncabezadosSugerida);
        hoja.setFilaEncabezados(filaEncabezados);
        hoja.setFilaInicioDatos(filaEncabezados + 1);
        File referencia = obtenerArchivoReferencia();
        DetectorPerfilFuenteReal.Resultado perfil = referencia == null ? null : detectorPerfilFuenteReal.detectar(referencia);
        // Cell D2 is set as the subscriber cell only for event sheets of a reference file detected
        // with the CLARO_SABANA_ABONADO_XLSX profile.
        if (perfil != null
                && perfil.getPerfil() == DetectorPerfilFuenteReal.Perfil.CLARO_SABANA_ABONADO_XLSX
                && rol != null
                && rol.esHojaEventos()) {
            hoja.setCeldaAbonado("D2");
        }
        return hoja;
    }


    /**
     * Order matters. Exact names come first, then the ignore list, then keyword groups, and the
     * first match wins. For example, "linea saliente" is not ABONADOS because of the exclusion,
     * and becomes EVENTOS_SALIENTES. A name with both "entrante" and "saliente" becomes
     * EVENTOS_ENTRANTES.
     */
    private RolHojaImportacionUniversal inferirRol(String nombreHoja) {
        String n = normalizarTexto(nombreHoja);

        if ("general".equals(n)) {
            return RolHojaImportacionUniversal.EVENTOS;
        }

        if ("abonados".equals(n)
                || "sin asignar".equals(n)
                || "beldelor meta".equals(n)
                || "abonado numeros".equals(n)
                || n.startsWith("abo ")) {
            return RolHojaImportacionUniversal.IGNORAR;
        }
        if (contiene(n, "cliente", "titular", "linea", "línea")
                && !contiene(n, "saliente", "entrante", "imei")) {
            return RolHojaImportacionUniversal.ABONADOS;
        }
        if (contiene(n, "entrante", "incoming", "recibida"))
            return RolHojaImportacionUniversal.EVENTOS_ENTRANTES;
        if (contiene(n, "saliente", "outgoing", "emitida"))
            return RolHojaImportacionUniversal.EVENTOS_SALIENTES;
        if (contiene(n, "transfer", "desvio", "desvío"))
            return RolHojaImportacionUniversal.EVENTOS_TRANSFERENCIAS;
        if (contiene(n, "criterio", "busqueda", "búsqueda", "metadata", "metadato"))
            return RolHojaImportacionUniversal.METADATOS;
        if (contiene(n, "resultado", "result", "trafico", "tráfico", "llamada", "sms", "gprs"))
            return RolHojaImportacionUniversal.EVENTOS;
        if (contiene(n, "tecnico", "técnico", "antena", "site", "datos celda", "base celda", "celdas"))
            return RolHojaImportacionUniversal.DATOS_TECNICOS_CELDA;
        return RolHojaImportacionUniversal.IGNORAR;
    }

    private int inferirFilaEncabezados(String nombreHoja) throws Exception {
        File archivo = obtenerArchivoReferencia();
        return inferirFilaEncabezados(archivo, nombreHoja);
    }

    /**
     * Scans the first 25 visible rows. The row with the most cells recognized by sugerirCampo is
     * the header. Ties keep the earlier row because the comparison is strict. If no row has any
     * recognized cell, the result is 1. Example: rows 3 and 5 each with 4 hits give row 3.
     */
    private int inferirFilaEncabezados(File archivo, String nombreHoja) throws Exception {
        if (archivo == null) {
            return 1;
        }
        int mejorFila = 1;
        int mejorPuntaje = -1;
        List<FilaVistaPreviaExcel> filas = lector.leerFilasVisibles(archivo, nombreHoja, 1, 25);
        for (FilaVistaPreviaExcel fila : filas) {
            int puntaje = 0;
            for (String valor : fila.getValores()) {
                if (sugerirCampo(valor) != CampoImportacionUniversal.IGNORAR) {
                    puntaje++;
                }
            }
            if (puntaje > mejorPuntaje) {
                mejorPuntaje = puntaje;
                mejorFila = Math.max(1, fila.getNumeroFilaExcel());
            }
        }
        return mejorPuntaje <= 0 ? 1 : mejorFila;
    }

    /**
     * Rebuilds the sheet list from the table rows, starting from copies of the previous settings.
     * Unticked rows are forced to IGNORAR, and a cell without a valid role also becomes IGNORAR.
     * Multi-sheet mode is on whenever the table has at least one row.
     */
    private void sincronizarOrigenDesdeTabla(boolean reconstruirEstructura) {
        if (actualizandoUI || tblHojasOrigen.getModel() == null) {
            return;
        }
        detenerEdicion(tblHojasOrigen);
        Map<String, ConfiguracionHojaImportacionUniversal> anteriores = mapaHojasConfiguracion();
        List<ConfiguracionHojaImportacionUniversal> hojas = new ArrayList<>();
        DefaultTableModel modelo = (DefaultTableModel) tblHojasOrigen.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            boolean usar = Boolean.TRUE.equals(modelo.getValueAt(i, 0));
            String nombre = valor(modelo.getValueAt(i, 1));
            Object rolObj = modelo.getValueAt(i, 2);
            RolHojaImportacionUniversal rol = rolObj instanceof RolHojaImportacionUniversal
                    ? (RolHojaImportacionUniversal) rolObj : RolHojaImportacionUniversal.IGNORAR;
            ConfiguracionHojaImportacionUniversal hoja = anteriores.get(claveNombre(nombre));
            if (hoja == null) {
                hoja = crearConfiguracionInicialHoja(nombre);
            }
            hoja.setNombreHoja(nombre);
            hoja.setActiva(usar);
            hoja.setRol(usar ? rol : RolHojaImportacionUniversal.IGNORAR);
            hojas.add(hoja);
        }
        configuracion.setHojas(hojas);
        configuracion.setModoMultihoja(!hojas.isEmpty());
        configuracion.setRelacionesHojas(copiarRelaciones(relacionesTrabajo));
        configuracion.setModoClasificacionAbonados(obtenerModoClasificacionSeleccionado());
        configuracion.marcarModificada();
        if (reconstruirEstructura) {
            reconstruirTablaEstructura();
        }
    }

    private Map<String, ConfiguracionHojaImportacionUniversal> mapaHojasConfiguracion() {
        Map<String, ConfiguracionHojaImportacionUniversal> salida = new LinkedHashMap<>();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            if (hoja != null) {
                salida.put(claveNombre(hoja.getNombreHoja()), hoja.copiar());
            }
        }
        return salida;
    }

    /**
     * Only active sheets are listed. Displayed values are clamped to header >= 1, data start >= 2
     * and excluded rows >= 0. The first row is selected so the preview shows it; with no rows, the
     * preview is emptied.
     */
    private void reconstruirTablaEstructura() {
        actualizandoUI = true;
        try {
            DefaultTableModel modelo = (DefaultTableModel) tblEstructuraHojas.getModel();
            modelo.setRowCount(0);
            for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
                if (!esHojaActiva(hoja)) {
                    continue;
                }
                modelo.addRow(new Object[]{
                        hoja.getNombreHoja(),
                        hoja.getRol(),
                        Math.max(1, hoja.getFilaEncabezados()),
                        Math.max(2, hoja.getFilaInicioDatos()),
                        Math.max(0, hoja.getFilasFinalesExcluir())
                });
            }
            if (modelo.getRowCount() > 0) {
                tblEstructuraHojas.setRowSelectionInterval(0, 0);
                actualizarVistaEstructura();
            } else {
                ((DefaultTableModel) tblVistaEstructura.getModel()).setRowCount(0);
            }
        } finally {
            actualizandoUI = false;
        }
    }

    /**
     * Table rows are matched to sheets by normalized name. An unreadable header defaults to 1, and
     * an unreadable data start defaults to header + 1. The end row is cleared, and excluded rows
     * are never negative.
     */
    private void sincronizarEstructuraDesdeTabla() {
        detenerEdicion(tblEstructuraHojas);
        Map<String, ConfiguracionHojaImportacionUniversal> hojas = mapaHojasConfiguracion();
        DefaultTableModel modelo = (DefaultTableModel) tblEstructuraHojas.getModel();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            String nombre = valor(modelo.getValueAt(i, 0));
            ConfiguracionHojaImportacionUniversal hoja = hojas.get(claveNombre(nombre));
            if (hoja != null) {
                hoja.setFilaEncabezados(enteroTabla(modelo.getValueAt(i, 2), 1));
                hoja.setFilaInicioDatos(enteroTabla(modelo.getValueAt(i, 3), hoja.getFilaEncabezados() + 1));
                hoja.setFilaFinDatos(null);
                hoja.setFilasFinalesExcluir(Math.max(0, enteroTabla(modelo.getValueAt(i, 4), 0)));
                hojas.put(claveNombre(nombre), hoja);
            }
        }
        List<ConfiguracionHojaImportacionUniversal> actualizadas = new ArrayList<>();
        // Sheets missing from the table, such as inactive ones, are kept as copies. Configuration
        // order is preserved.
        for (ConfiguracionHojaImportacionUniversal original : configuracion.getHojas()) {
            ConfiguracionHojaImportacionUniversal nueva = hojas.get(claveNombre(original.getNombreHoja()));
            actualizadas.add(nueva == null ? original.copiar() : nueva);
        }
        configuracion.setHojas(actualizadas);
        configuracion.marcarModificada();
    }
}
