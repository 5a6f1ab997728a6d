package ValdeTor;

import Modelo.CampoImportacionUniversal;
import Modelo.InformacionArchivoExcelUniversal;
import Modelo.ResultadoProcesamientoExcelUniversal;

import Servicios.NormalizadorNumeroAbonado;
import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;

public class DialogoImportacionUniversal extends JDialog {

    private static final class CargaLibroReferencia {
        private final File archivo;
        private final InformacionArchivoExcelUniversal info;
        private final Map<String, Integer> encabezadosSugeridos;

        private CargaLibroReferencia(File archivo,
                                     InformacionArchivoExcelUniversal info,
                                     Map<String, Integer> encabezadosSugeridos) {
            this.archivo = archivo;
            this.info = info;
            // Keeps its own insertion-ordered copy, so later changes to the caller's map do not
            // show here. A null map becomes an empty immutable map.
            this.encabezadosSugeridos = encabezadosSugeridos == null
                    ? Collections.emptyMap()
                    : new LinkedHashMap<String, Integer>(encabezadosSugeridos);
        }
    }

    private final DefaultListModel<String> modeloAbonadosObjetivo = new DefaultListModel<String>();
    private final NormalizadorNumeroAbonado normalizadorNumeroAbonado = new NormalizadorNumeroAbonado();
    /**
     * Insertion-ordered, so results come back in the order the files were validated. An empty map
     * means nothing is validated yet.
     */
    private final Map<File, ResultadoProcesamientoExcelUniversal> validaciones = new LinkedHashMap<File, ResultadoProcesamientoExcelUniversal>();
    private boolean actualizandoUI = false;
    private boolean modoOtrasFuentesForzado = false;

    private String claveNombre(String valor) {
        // Locale.ROOT keeps the uppercase form the same whatever the default locale is, so keys
        // compare equally everywhere.
        return valor(valor).toUpperCase(Locale.ROOT);
    }

    private String valor(Object valor) {
        return valor == null ? "" : valor.toString().trim();
    }

    /**
     * Canonical paths resolve "." and ".." and links, but getting them can throw. The fallback
     * then compares absolute paths ignoring case.
     */
    private boolean mismaRuta(File primero, File segundo) {
        try {
            return primero.getCanonicalFile().equals(segundo.getCanonicalFile());
        } catch (Exception ex) {
            return primero.getAbsolutePath().equalsIgnoreCase(segundo.getAbsolutePath());
        }
    }

    // Convierte un índice base 0 en el nombre de columna de Excel (0 -> A, 26 -> AA).
    private String nombreColumnaExcel(int indice) {
        StringBuilder sb = new StringBuilder();
        int n = indice + 1;
        while (n > 0) {
            int resto = (n - 1) % 26;
            sb.insert(0, (char) ('A' + resto));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    /**
     * Lowercases, strips diacritics through NFD, turns each run of non-alphanumeric characters
     * into one space, and trims. Example: "  Fecha/Hora Inicio " gives "fecha hora inicio", and
     * "Céll-ID" gives "cell id".
     */
    private String normalizarTexto(String texto) {
        String s = valor(texto).toLowerCase(Locale.ROOT);
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        s = s.replaceAll("[^a-z0-9]+", " ").trim();
        return s.replaceAll("\\s+", " ");
    }

    /**
     * texto must already be normalized; each option is normalized here the same way. Empty options
     * are skipped because every string contains "", so they would match any header.
     */
    private boolean contiene(String texto, String... opciones) {
        for (String opcion : opciones) {
            String o = normalizarTexto(opcion);
            if (!o.isEmpty() && (texto.equals(o) || texto.contains(o))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first field whose keywords appear in the normalized header, so the order of
     * checks is a rule. Combined date-time headers are tested before the plain ones because "fecha
     * hora inicio" also contains "hora inicio". Matches are substrings, not whole words. An empty
     * or all-symbol header gives IGNORAR.
     */
    private CampoImportacionUniversal sugerirCampo(String encabezado) {
        String h = normalizarTexto(encabezado);
        if (h.isEmpty()) {
            return CampoImportacionUniversal.IGNORAR;
        }
        if (contiene(h, "celda id", "cell id", "cellid", "id celda")) {
            return CampoImportacionUniversal.CELDA;
        }
        // The exact test is already covered by contiene. Any header containing "cgi" maps here.
        if ("cgi".equals(h) || contiene(h, "cgi")) {
            return CampoImportacionUniversal.CGI;
        }
        // Short forms such as "lat", "lon" and "lng" must be the whole header, so longer words
        // that contain them are not taken.
        if (contiene(h, "latitud", "latitude") || "lat".equals(h)) {
            return CampoImportacionUniversal.LATITUD;
        }
        if (contiene(h, "longitud", "longitude") || "lon".equals(h) || "lng".equals(h)) {
            return CampoImportacionUniversal.LONGITUD;
        }
        if (contiene(h, "azimut", "azimuth")) {
            return CampoImportacionUniversal.AZIMUT;
        }
        if (contiene(h, "radio", "rad cob")) {
            return CampoImportacionUniversal.RADIO_COBERTURA;
        }
        if (contiene(h, "apertura", "a horiz")) {
            return CampoImportacionUniversal.APERTURA;
        }
        if (contiene(h, "localidad", "ciudad")) {
            return CampoImportacionUniversal.LOCALIDAD;
        }
        if (contiene(h, "provincia", "estado")) {
            return CampoImportacionUniversal.PROVINCIA;
        }
        if (contiene(h, "direccion antena", "celda direccion")) {
            return CampoImportacionUniversal.DIRECCION_ANTENA;
        }
        if (contiene(h, "calle")) {
            return CampoImportacionUniversal.CALLE;
        }
        if (contiene(h, "altura", "nro")) {
            return CampoImportacionUniversal.NRO;
        }
        if (contiene(h, "imei")) {
            return CampoImportacionUniversal.IMEI;
        }
        if (contiene(h, "imsi")) {
            return CampoImportacionUniversal.IMSI;
        }
        // normalizarTexto trims the spaces around " lac " and " cid ", so these options match any
        // header containing "lac" or "cid".
        if ("lac".equals(h) || contiene(h, " lac ")) {
            return CampoImportacionUniversal.LAC;
        }
        if ("cid".equals(h) || contiene(h, " cid ")) {
            return CampoImportacionUniversal.CID;
        }
        if (contiene(h, "ip")) {
            return CampoImportacionUniversal.IP;
        }
        if (contiene(h, "volumen", "bytes", "kb", "mb")) {
            return CampoImportacionUniversal.VOLUMEN_DATOS;
        }
        if (contiene(h, "duracion", "duration")) {
            return CampoImportacionUniversal.DURACION;
        }
        if (contiene(h, "fecha hora inicio", "fecha y hora inicio", "datetime inicio")) {
            return CampoImportacionUniversal.FECHA_HORA_INICIO;
        }
        if (contiene(h, "fecha inicio") || "fecha".equals(h)) {
            return CampoImportacionUniversal.FECHA_INICIO;
        }
        if (contiene(h, "hora inicio") || "hora".equals(h)) {
            return CampoImportacionUniversal.HORA_INICIO;
        }
        if (contiene(h, "fecha hora fin", "fecha y hora fin")) {
            return CampoImportacionUniversal.FECHA_HORA_FIN;
        }
        if (contiene(h, "fecha fin")) {
            return CampoImportacionUniversal.FECHA_FIN;
        }
        if (contiene(h, "hora fin")) {
            return CampoImportacionUniversal.HORA_FIN;
        }
        if (contiene(h, "direccion comunicacion", "sentido", "direccion llamada")) {
            return CampoImportacionUniversal.DIRECCION_COMUNICACION;
        }
        if (contiene(h, "tipo evento", "tipo llamada", "evento", "tipo")) {
            return CampoImportacionUniversal.TIPO_EVENTO;
        }
        if (contiene(h, "origen", "caller", "calling")) {
            return CampoImportacionUniversal.ORIGEN;
        }
        if (contiene(h, "destino", "called")) {
            return CampoImportacionUniversal.DESTINO;
        }
        if (contiene(h, "otro", "contraparte")) {
            return CampoImportacionUniversal.CONTRAPARTE;
        }
        // "número" normalizes to "numero", so those two options match the same headers.
        if (contiene(h, "abonado", "numero", "número", "msisdn")) {
            return CampoImportacionUniversal.ABONADO;
        }
        return CampoImportacionUniversal.IGNORAR;
    }

    private String limpiarNombre(String nombre) {
        // Each run of characters outside letters, digits, dot, underscore and hyphen becomes one
        // underscore. Example: "Mi config 2" gives "Mi_config_2". Only null or blank input falls
        // back to the default name.
        String limpio = valor(nombre).replaceAll("[^A-Za-z0-9._-]+", "_");
        return limpio.isEmpty() ? "CONFIG_IMPORTACION" : limpio;
    }

    private void mostrarError(String mensaje, Exception ex) {
        // When the exception or its message is null or blank, the "Detalle" section is left out.
        String detalle = ex == null || ex.getMessage() == null ? "" : ex.getMessage().trim();
        JOptionPane.showMessageDialog(this,
                mensaje + (detalle.isEmpty() ? "" : "\n\nDetalle: " + detalle),
                "BELDELOR - Importador Asistido",
                JOptionPane.ERROR_MESSAGE);
    }

    private void advertir(String mensaje) {
        JOptionPane.showMessageDialog(this, mensaje, "BELDELOR - Importador Asistido", JOptionPane.WARNING_MESSAGE);
    }

    private List<String> obtenerAbonadosObjetivoUI() {
        // Blank entries are skipped and list order is kept. Duplicates are blocked when rows are
        // added, not here.
        List<String> salida = new ArrayList<String>();
        for (int i = 0; i < modeloAbonadosObjetivo.size(); i++) {
            String numero = valor(modeloAbonadosObjetivo.get(i));
            if (!numero.isEmpty()) {
                salida.add(numero);
            }
        }
        return salida;
    }

    private void actualizarEstadoControlesAbonadosObjetivo() {
        // The controls are enabled only in target-subscriber mode, when other sources are not
        // forced and no job is running. Edit and delete also need a selected row.
        boolean habilitados = !modoOtrasFuentesForzado
                && rbAbonadosObjetivo.isSelected()
                && !hayTrabajoActivo();
        listaAbonadosObjetivo.setEnabled(habilitados);
        btnAgregarAbonadoObjetivo.setEnabled(habilitados);
        btnEditarAbonadoObjetivo.setEnabled(habilitados && listaAbonadosObjetivo.getSelectedIndex() >= 0);
        btnEliminarAbonadoObjetivo.setEnabled(habilitados && listaAbonadosObjetivo.getSelectedIndex() >= 0);
    }

    private void agregarAbonadoObjetivo() {
        String numero = JOptionPane.showInputDialog(this,
                "Ingrese el número del abonado objetivo:",
                "BELDELOR - Agregar abonado objetivo",
                JOptionPane.QUESTION_MESSAGE);
        // A null result means the dialog was cancelled. Blank input is passed on, and the shared
        // check warns about it.
        if (numero == null) {
            return;
        }
        agregarOActualizarAbonadoObjetivo(-1, numero);
    }

    private void editarAbonadoObjetivo() {
        int indice = listaAbonadosObjetivo.getSelectedIndex();
        if (indice < 0) {
            advertir("Seleccione un abonado objetivo para editar.");
            return;
        }
        String actual = modeloAbonadosObjetivo.get(indice);
        String numero = (String) JOptionPane.showInputDialog(this,
                "Modifique el número del abonado objetivo:",
                "BELDELOR - Editar abonado objetivo",
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                actual);
        // null means the edit was cancelled, and the row is left unchanged.
        if (numero == null) {
            return;
        }
        agregarOActualizarAbonadoObjetivo(indice, numero);
    }

    /**
     * indiceEdicion is -1 to add a row; any index outside the list also appends. Duplicates are
     * found by normalized key, and the row being edited is skipped so re-saving its own value is
     * not flagged. The list stores the trimmed typed text, not the key.
     */
    private void agregarOActualizarAbonadoObjetivo(int indiceEdicion, String numeroIngresado) {
        String numero = valor(numeroIngresado);
        String clave = normalizadorNumeroAbonado.normalizar(numero);
        if (numero.isEmpty() || clave.isEmpty()) {
            advertir("Ingrese un número de abonado válido. BELDELOR no pudo normalizar el valor indicado.");
            return;
        }
        for (int i = 0; i < modeloAbonadosObjetivo.size(); i++) {
            if (i == indiceEdicion) {
                continue;
            }
            String existente = modeloAbonadosObjetivo.get(i);
            if (clave.equals(normalizadorNumeroAbonado.normalizar(existente))) {
                advertir("Ese abonado objetivo ya se encuentra en la lista.");
                return;
            }
        }
        if (indiceEdicion >= 0 && indiceEdicion < modeloAbonadosObjetivo.size()) {
            modeloAbonadosObjetivo.set(indiceEdicion, numero);
            listaAbonadosObjetivo.setSelectedIndex(indiceEdicion);
        } else {
            modeloAbonadosObjetivo.addElement(numero);
            listaAbonadosObjetivo.setSelectedIndex(modeloAbonadosObjetivo.size() - 1);
        }
        // Validation results depend on the target subscribers, so any change to the list discards
        // them.
        invalidarValidaciones();
        actualizarEstadoControlesAbonadosObjetivo();
        actualizarEstadoNavegacion();
    }

    private void eliminarAbonadoObjetivo() {
        int indice = listaAbonadosObjetivo.getSelectedIndex();
        if (indice < 0) {
            advertir("Seleccione un abonado objetivo para eliminar.");
            return;
        }
        modeloAbonadosObjetivo.remove(indice);
        if (!modeloAbonadosObjetivo.isEmpty()) {
            // After removal the next row moves into the same index, so selecting that index picks
            // it. When the last row was removed, the new last row is selected. Nothing is selected
            // when the list becomes empty.
            listaAbonadosObjetivo.setSelectedIndex(Math.min(indice, modeloAbonadosObjetivo.size() - 1));
        }
        invalidarValidaciones();
        actualizarEstadoControlesAbonadosObjetivo();
        actualizarEstadoNavegacion();
    }

    private void cambiarModoClasificacionAbonados() {
        // The source mapping is resynced before the results are discarded, so navigation is then
        // updated against the new mode.
        actualizarEstadoControlesAbonadosObjetivo();
        sincronizarOrigenDesdeTabla(false);
        invalidarValidaciones();
        actualizarEstadoNavegacion();
    }

    // Declaración de variables - no modificar//GEN-BEGIN:variables
    private JButton btnAgregarAbonadoObjetivo;
    private JButton btnEditarAbonadoObjetivo;
    private JButton btnEliminarAbonadoObjetivo;
    private JList listaAbonadosObjetivo;
    private JRadioButton rbAbonadosObjetivo;
    private JTable tblDireccion;
    private JTable tblHojasOrigen;
    private JTable tblTipoEvento;
    // Fin de declaración de variables//GEN-END:variables

    private void btnAgregarArchivosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarArchivosActionPerformed
        agregarArchivos();
    }//GEN-LAST:event_btnAgregarArchivosActionPerformed

    private void btnQuitarArchivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarArchivoActionPerformed
        quitarArchivoSeleccionado();
    }//GEN-LAST:event_btnQuitarArchivoActionPerformed

    private void listaArchivosValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_listaArchivosValueChanged
        // actualizandoUI is set while the dialog changes the file list itself. This keeps those
        // changes from reloading the reference workbook.
        if (!evt.getValueIsAdjusting() && !actualizandoUI) {
            cargarLibroReferencia();
        }
    }//GEN-LAST:event_listaArchivosValueChanged

    private void tblHojasOrigenPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_tblHojasOrigenPropertyChange
        // A "tableCellEditor" change fires both when editing starts and when it stops. The
        // isEditing check lets the sync run only after the editor is removed, so the edited value
        // is already in the model.
        if (!actualizandoUI && "tableCellEditor".equals(evt.getPropertyName()) && !tblHojasOrigen.isEditing()) {
            sincronizarOrigenDesdeTabla(true);
            invalidarValidaciones();
        }
    }//GEN-LAST:event_tblHojasOrigenPropertyChange

    private void tblEstructuraHojasValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_tblEstructuraHojasValueChanged
        // Waits until the selection settles, so the structure view is rebuilt once per change.
        if (!evt.getValueIsAdjusting()) {
            actualizarVistaEstructura();
        }
    }//GEN-LAST:event_tblEstructuraHojasValueChanged

    private void btnAgregarRelacionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarRelacionActionPerformed
        agregarRelacion();
    }//GEN-LAST:event_btnAgregarRelacionActionPerformed

    private void btnDetectarRelacionesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDetectarRelacionesActionPerformed
        detectarRelaciones();
    }//GEN-LAST:event_btnDetectarRelacionesActionPerformed

    private void btnQuitarRelacionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarRelacionActionPerformed
        quitarRelacion();
    }//GEN-LAST:event_btnQuitarRelacionActionPerformed

    private void btnProponerMapeosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnProponerMapeosActionPerformed
        proponerMapeosTodos();
    }//GEN-LAST:event_btnProponerMapeosActionPerformed

    private void btnAgregarDireccionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarDireccionActionPerformed
        agregarFilaEquivalencia(tblDireccion);
    }//GEN-LAST:event_btnAgregarDireccionActionPerformed

    private void btnQuitarDireccionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarDireccionActionPerformed
        quitarFilaSeleccionada(tblDireccion);
    }//GEN-LAST:event_btnQuitarDireccionActionPerformed

    private void btnAgregarTipoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarTipoActionPerformed
        agregarFilaEquivalencia(tblTipoEvento);
    }//GEN-LAST:event_btnAgregarTipoActionPerformed

    private void btnQuitarTipoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarTipoActionPerformed
        quitarFilaSeleccionada(tblTipoEvento);
    }//GEN-LAST:event_btnQuitarTipoActionPerformed

    private void btnAgregarAbonadoObjetivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarAbonadoObjetivoActionPerformed
        agregarAbonadoObjetivo();
    }//GEN-LAST:event_btnAgregarAbonadoObjetivoActionPerformed

    private void btnEditarAbonadoObjetivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditarAbonadoObjetivoActionPerformed
        editarAbonadoObjetivo();
    }//GEN-LAST:event_btnEditarAbonadoObjetivoActionPerformed

    private void btnEliminarAbonadoObjetivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEliminarAbonadoObjetivoActionPerformed
        eliminarAbonadoObjetivo();
    }//GEN-LAST:event_btnEliminarAbonadoObjetivoActionPerformed

    private void rbAbonadosObjetivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbAbonadosObjetivoActionPerformed
        cambiarModoClasificacionAbonados();
    }//GEN-LAST:event_rbAbonadosObjetivoActionPerformed

    private void rbExtraerAbonadosArchivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbExtraerAbonadosArchivoActionPerformed
        cambiarModoClasificacionAbonados();
    }//GEN-LAST:event_rbExtraerAbonadosArchivoActionPerformed

    private void rbSinClasificacionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbSinClasificacionActionPerformed
        cambiarModoClasificacionAbonados();
    }//GEN-LAST:event_rbSinClasificacionActionPerformed

    private void listaAbonadosObjetivoValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_listaAbonadosObjetivoValueChanged
        if (!evt.getValueIsAdjusting()) {
            actualizarEstadoControlesAbonadosObjetivo();
        }
    }//GEN-LAST:event_listaAbonadosObjetivoValueChanged

    private void rbAgregarDatasetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbAgregarDatasetActionPerformed
        // The general summary is rebuilt only when validation results exist. Navigation is updated
        // in every case.
        if (!validaciones.isEmpty()) {
            actualizarResumenGeneralValidacion();
        }
        actualizarEstadoNavegacion();
    }//GEN-LAST:event_rbAgregarDatasetActionPerformed

    private void rbReemplazarDatasetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbReemplazarDatasetActionPerformed
        if (!validaciones.isEmpty()) {
            actualizarResumenGeneralValidacion();
        }
        actualizarEstadoNavegacion();
    }//GEN-LAST:event_rbReemplazarDatasetActionPerformed

    private void btnNuevaConfiguracionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNuevaConfiguracionActionPerformed
        nuevaConfiguracion();
    }//GEN-LAST:event_btnNuevaConfiguracionActionPerformed

    private void btnCargarConfiguracionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCargarConfiguracionActionPerformed
        cargarConfiguracionDesdeArchivo();
    }//GEN-LAST:event_btnCargarConfiguracionActionPerformed

    private void btnGuardarConfiguracionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGuardarConfiguracionActionPerformed
        guardarConfiguracionLocal();
    }//GEN-LAST:event_btnGuardarConfiguracionActionPerformed

    private void btnGuardarComoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGuardarComoActionPerformed
        guardarConfiguracionComo();
    }//GEN-LAST:event_btnGuardarComoActionPerformed

    private void btnValidarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnValidarActionPerformed
        iniciarValidacion();
    }//GEN-LAST:event_btnValidarActionPerformed

    private void btnImportarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnImportarActionPerformed
        iniciarImportacion();
    }//GEN-LAST:event_btnImportarActionPerformed

    private void btnCancelarArchivoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarArchivoActionPerformed
        cancelarArchivoActual();
    }//GEN-LAST:event_btnCancelarArchivoActionPerformed

    private void btnCancelarTodoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarTodoActionPerformed
        cancelarTodo();
    }//GEN-LAST:event_btnCancelarTodoActionPerformed

    private void btnAtrasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAtrasActionPerformed
        irAtras();
    }//GEN-LAST:event_btnAtrasActionPerformed

    private void btnSiguienteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSiguienteActionPerformed
        irSiguiente();
    }//GEN-LAST:event_btnSiguienteActionPerformed

    private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCerrarActionPerformed
        cerrarDialogo();
    }//GEN-LAST:event_btnCerrarActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        cerrarDialogo();
    }//GEN-LAST:event_formWindowClosing

    private void tabPasosStateChanged(ChangeEvent evt) {//GEN-FIRST:event_tabPasosStateChanged
        actualizarEstadoNavegacion();
    }//GEN-LAST:event_tabPasosStateChanged

}
