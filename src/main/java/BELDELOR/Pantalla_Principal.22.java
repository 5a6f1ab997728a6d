package BELDELOR;
import Controladores.ControladorTabsAbonados;

import Renvatix.ConfiguracionExportacionKMZ;
import Herramientas.EstiloTablaAnalisis;
import Herramientas.NormalizadorFechaHora;
import Modelo.SolicitudExportacionMapa;
import Modelo.SolicitudExportacionUnificada;
import Servicios.GestorBasesLocales;
import Servicios.ServicioEventos;
import Servicios.ServicioTabla;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Pantalla_Principal extends JFrame {

    private ServicioEventos servicioEventos;
    private ServicioTabla servicioTabla;
    private ControladorTabsAbonados controladorTabsAbonados;
    private javax.swing.JTable PlanillaPPal;
    private JLabel lblEstado;
    private javax.swing.JTextField txtAperturaHorizontal;
    private javax.swing.JTextField txtAzimut;
    private javax.swing.JTextField txtCalle;
    private javax.swing.JTextField txtDestino;
    private javax.swing.JTextField txtFin;
    private javax.swing.JTextField txtIdCelda;
    private javax.swing.JTextField txtInicio;
    private javax.swing.JTextField txtLatitud;
    private javax.swing.JTextField txtLocalidad;
    private javax.swing.JTextField txtLongitud;
    private javax.swing.JTextField txtNumero;
    private javax.swing.JTextField txtOrigen;
    private javax.swing.JTextField txtProvincia;
    private javax.swing.JTextField txtRadioCobertura;

    /**
     * Resolves the path against the classpath root: "img/a.png" is looked up as "/img/a.png". A
     * blank path or a missing resource returns null, so callers must accept a null icon.
     */
    public Icon icono(String path, int width, int height) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }

        String ruta = path.trim();
        if (!ruta.startsWith("/")) {
            ruta = "/" + ruta;
        }

        URL recurso = getClass().getResource(ruta);
        if (recurso == null) {
            Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(Level.WARNING, "No se encontró el recurso de icono: {0}", ruta);
            return null;
        }

        ImageIcon original = new ImageIcon(recurso);
        return new ImageIcon(original.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    /**
     * Subscriber tabs copy their look from the general table, so they are synchronized after the
     * general style is applied.
     */
    private void aplicarRenderTabla() {
        EstiloTablaAnalisis.aplicar(PlanillaPPal);
        PlanillaPPal.repaint();
        if (controladorTabsAbonados != null) {
            controladorTabsAbonados.sincronizarAparienciaConGeneral();
        }
    }

    private void jMenuItem_XLSXActionPerformed(ActionEvent evt) {
        abrirExportadorTabla(SolicitudExportacionUnificada.Alcance.GENERAL_COMPLETO);
    }

    private void JMenuItm_SalirActionPerformed(ActionEvent evt) {
        solicitarSalidaAplicacionDesdeMenu();
    }

    /**
     * The start and end values are normalized before the row is built, and the row always receives
     * the normalized end. In GPRS mode the end field is still not rewritten, so the text the user
     * typed stays visible.
     */
    private void agregarFilaDesdeCampos() {
        if (servicioTabla == null) {
            servicioTabla = new ServicioTabla();
        }

        String modoOperacion = obtenerModoOperacionActualParaForense();
        String inicioNormalizado = NormalizadorFechaHora.normalizarInicioEvento(txtInicio.getText());
        String finNormalizado = NormalizadorFechaHora.normalizarFinEvento(txtFin.getText(), modoOperacion);

        txtInicio.setText(inicioNormalizado);
        if (!"GPRS".equalsIgnoreCase(modoOperacion)) {
            txtFin.setText(finNormalizado);
        }

        // The next order is taken from the table before the row is added, so a new row continues
        // the existing numbering.
        int siguienteOrden = servicioTabla.obtenerSiguienteOrden(PlanillaPPal);

        servicioTabla.agregarFila(
                PlanillaPPal,
                siguienteOrden,
                txtIdCelda.getText(),
                txtCalle.getText(),
                txtNumero.getText(),
                txtLocalidad.getText(),
                txtProvincia.getText(),
                txtLatitud.getText(),
                txtLongitud.getText(),
                txtAzimut.getText(),
                txtRadioCobertura.getText(),
                txtAperturaHorizontal.getText(),
                "",
                "",
                txtOrigen.getText(),
                txtDestino.getText(),
                inicioNormalizado,
                finNormalizado
        );
    }
    private void REESTABLECERActionPerformed(ActionEvent evt) {//GEN-FIRST:event_REESTABLECERActionPerformed
        eliminarTablaCompleta();
    }//GEN-LAST:event_REESTABLECERActionPerformed

    /**
     * Does nothing until the subscriber tabs controller exists or while no event is selected. Any
     * failure is logged and shown to the user instead of being propagated.
     */
    private void filaSeleccionada() {
        try {
            if (controladorTabsAbonados == null) {
                return;
            }

            ControladorTabsAbonados.SeleccionEvento seleccion = controladorTabsAbonados.obtenerSeleccionEventoActual();
            if (seleccion != null) {
                cargarSeleccionEventoEnAreaCarga(seleccion);
            }
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(Level.SEVERE, "No se pudo cargar la fila seleccionada.", ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo cargar la fila seleccionada en el área de carga.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * The table service is created on first use, so reads work even before any other action has
     * run.
     */
    private String obtenerValorTabla(int filaModelo, int columna) {
        if (servicioTabla == null) {
            servicioTabla = new ServicioTabla();
        }
        return servicioTabla.obtenerValor(PlanillaPPal, filaModelo, columna);
    }

    /**
     * Creates a new SQLite base under the support folder's "Investigaciones" directory. The
     * running session keeps using the current base; a "yes" only marks the new one for the next
     * start.
     */
    private void jMenuItem5ActionPerformed(ActionEvent evt) {
        try {
            GestorBasesLocales.bloquearCambioPorContexto();
            Path carpeta = GestorBasesLocales.carpetaSoporte().resolve("Investigaciones");
            Files.createDirectories(carpeta);

            JFileChooser fc = new JFileChooser(carpeta.toFile());
            fc.setDialogTitle("Crear una Base de Datos Local independiente");
            fc.setFileFilter(new FileNameExtensionFilter("Base SQLite (*.db)", "db"));
            fc.setSelectedFile(carpeta.resolve("Investigacion_nueva.db").toFile());

            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File elegido = fc.getSelectedFile();
            String ruta = elegido.getAbsolutePath();
            // A chosen name without ".db" gets it appended, so "caso7" becomes "caso7.db". The
            // existence check below runs on the final name.
            if (!ruta.toLowerCase(java.util.Locale.ROOT).endsWith(".db")) {
                ruta = ruta + ".db";
            }

            File destino = new File(ruta);
            // An existing file is never overwritten; the user must pick another name.
            if (destino.exists()) {
                JOptionPane.showMessageDialog(this,
                        "Ya existe una base con ese nombre. No se sobrescribirá.",
                        "BELDELOR - Base de Datos Local", JOptionPane.WARNING_MESSAGE);
                return;
            }

            var info = GestorBasesLocales.crearNueva(destino.toPath());
            int opcion = JOptionPane.showConfirmDialog(this,
                    "Base creada correctamente.\n\n"
                    + "Archivo: " + info.ruta + "\n"
                    + "UUID: " + info.uuid + "\n\n"
                    + "¿Desea abrirla al próximo inicio de BELDELOR?\n"
                    + "La aplicación actual continuará utilizando la base anterior hasta cerrarse.",
                    "BELDELOR - Nueva Base de Datos Local",
                    JOptionPane.YES_NO_OPTION);
            if (opcion == JOptionPane.YES_OPTION) {
                GestorBasesLocales.seleccionarParaProximoInicio(info.ruta);
                informarReinicioBaseLocal(info);
            }
        } catch (Exception ex) {
            mostrarErrorGestionBasesLocales(ex);
        }
    }

    /**
     * Opening only inspects the chosen file and, on confirmation, marks it for the next start. The
     * active base is not switched during this run.
     */
    private void jMenuItem6ActionPerformed(ActionEvent evt) {
        try {
            GestorBasesLocales.bloquearCambioPorContexto();
            JFileChooser fc = new JFileChooser(GestorBasesLocales.baseActiva().toFile().getParentFile());
            fc.setDialogTitle("Abrir una Base de Datos Local BELDELOR");
            fc.setFileFilter(new FileNameExtensionFilter("Bases BELDELOR (*.db)", "db"));
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            var info = GestorBasesLocales.inspeccionar(fc.getSelectedFile().toPath());
            int opcion = JOptionPane.showConfirmDialog(this,
                    "Base seleccionada: " + info.nombre() + "\n"
                    + "UUID: " + info.uuid + "\n"
                    + "Sesión abierta: " + (info.sesionAbierta.isBlank() ? "NO" : info.sesionAbierta) + "\n\n"
                    + "¿Activarla al próximo inicio?\n"
                    + "La base actualmente abierta NO se modifica.\n"
                    + "Debe terminar las tareas en curso y reiniciar BELDELOR.",
                    "BELDELOR - Selección de base",
                    JOptionPane.YES_NO_OPTION);
            if (opcion != JOptionPane.YES_OPTION) {
                return;
            }

            GestorBasesLocales.seleccionarParaProximoInicio(info.ruta);
            informarReinicioBaseLocal(info);
        } catch (Exception ex) {
            mostrarErrorGestionBasesLocales(ex);
        }
    }

    /**
     * The table is emptied before the base, so if limpiarBase throws, the table stays empty while
     * the base keeps its rows.
     */
    private void limpiarTablaYExcel() {
        try {
            DefaultTableModel model = (DefaultTableModel) PlanillaPPal.getModel();
            model.setRowCount(0);

            if (servicioEventos == null) {
                servicioEventos = new ServicioEventos();
            }

            servicioEventos.limpiarBase();

        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo limpiar la tabla y la base de datos.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Appends the rows of the first sheet to the table without clearing existing rows, and then
     * renumbers the whole table. Each row is read into exactly 17 columns: extra cells are
     * ignored, and missing cells become empty strings.
     */
    private void leerExcelYAgregarATabla(String ruta) {
        DefaultTableModel model = (DefaultTableModel) PlanillaPPal.getModel();
        DataFormatter formatter = new DataFormatter();

        try (FileInputStream archivo = new FileInputStream(ruta);
             Workbook libro = WorkbookFactory.create(archivo)) {

            if (libro.getNumberOfSheets() == 0) {
                JOptionPane.showMessageDialog(
                        this,
                        "La planilla seleccionada no contiene hojas.",
                        "BELDELOR - Archivo inválido",
                        JOptionPane.WARNING_MESSAGE
                );
                return;
            }

            Sheet hoja = libro.getSheetAt(0);
            // A first cell reading "ORD." or "ORD" (any case, trimmed) marks a header row, which
            // is skipped. Any other value is imported as data.
            int filaInicio = 0;

            Row primeraFila = hoja.getRow(0);
            if (primeraFila != null) {
                Cell primeraCelda = primeraFila.getCell(0);
                if (primeraCelda != null) {
                    String texto = formatter.formatCellValue(primeraCelda).trim().toLowerCase(java.util.Locale.ROOT);
                    if (texto.equals("ord.") || texto.equals("ord")) {
                        filaInicio = 1;
                    }
                }
            }

            for (int i = filaInicio; i <= hoja.getLastRowNum(); i++) {
                Row fila = hoja.getRow(i);

                // Sheets can have gaps, and getRow returns null for rows that were never written.
                if (fila == null) {
                    continue;
                }

                Object[] datos = new Object[17];

                for (int j = 0; j < datos.length; j++) {
                    Cell celda = fila.getCell(j);

                    if (celda != null) {
                        String valor = formatter.formatCellValue(celda);

                        // En ORD., número, azimut y apertura horizontal se quita el ".0" final.
                        if (j == 0 || j == 3 || j == 8 || j == 10) {
                            // DataFormatter can render whole numbers as "12.0"; this turns that
                            // into "12". Only a trailing ".0" is removed, so "12.05" stays
                            // unchanged.
                            valor = valor.replaceAll("\\.0$", "");
                        }

                        datos[j] = valor;
                    } else {
                        datos[j] = "";
                    }
                }

                model.addRow(datos);
            }

            // Imported ORD values are overwritten, so the order stays contiguous after the append.
            reenumerarTabla();

        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(Level.SEVERE, "No se pudo leer la planilla Excel seleccionada.", ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo leer la planilla seleccionada.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }
    private void jMenuItem_GuardarActionPerformed(ActionEvent evt) {
        try {
            GestorBasesLocales.Info info = GestorBasesLocales.informacionActiva();
            JOptionPane.showMessageDialog(this,
                    "BASE DE DATOS LOCAL ACTIVA\n\n"
                    + "Nombre: " + info.nombre() + "\n"
                    + "Ruta: " + info.ruta + "\n"
                    + "UUID de la base: " + info.uuid + "\n"
                    + "Versión del esquema: " + info.esquema + "\n"
                    + "Sesión forense abierta: " + (info.sesionAbierta.isBlank() ? "NO" : info.sesionAbierta),
                    "BELDELOR - Información de la Base de Datos Local",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            mostrarErrorGestionBasesLocales(ex);
        }
    }

    /**
     * Renumbers first so that the order column written to the base is contiguous. The map is
     * re-synchronized only after a successful save. Returns false only after the user has been
     * shown the error.
     */
    private boolean guardarB() {
        try {
            if (servicioEventos == null) {
                servicioEventos = new ServicioEventos();
            }

            reenumerarTabla();
            servicioEventos.guardarTablaEnBase(PlanillaPPal);
            solicitarSincronizacionMapaAutomatica();
            return true;

        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo sincronizar la tabla con la base de datos.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE
            );
            return false;
        }
    }

    private void reenumerarTabla() {
        try {
            if (servicioTabla == null) {
                servicioTabla = new ServicioTabla();
            }

            servicioTabla.reenumerarTabla(PlanillaPPal);

        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Closing the option dialog returns -1, and "Cancelar" returns 2; neither branch matches, so
     * nothing is done.
     */
    private void jMenuItemGuardarComoActionPerformed(ActionEvent evt) {
        String[] opciones = {
                "Crear copia de seguridad",
                "Restaurar respaldo como otra base",
                "Cancelar"
        };
        int eleccion = JOptionPane.showOptionDialog(this,
                "La copia de seguridad conserva el UUID de la base original.\n"
                        + "Restaurar NO sobrescribe la base activa: crea una copia verificable separada.",
                "BELDELOR - Copias de seguridad",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                opciones,
                opciones[0]);

        if (eleccion == 0) {
            try {
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Crear copia consistente de SQLite");
                fc.setFileFilter(new FileNameExtensionFilter("SQLite (*.db)", "db"));
                // The suggested backup name carries the current timestamp, for example
                // "BELDELOR_respaldo_20240131_154500.db" for 15:45:00 on 31 January 2024.
                fc.setSelectedFile(new File("BELDELOR_respaldo_"
                        + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
                        + ".db"));
                if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                String ruta = fc.getSelectedFile().getAbsolutePath();
                if (!ruta.toLowerCase(java.util.Locale.ROOT).endsWith(".db")) {
                    ruta = ruta + ".db";
                }
                Path rutaRespaldo = Path.of(ruta);
                Path destino = ejecutarTareaGestionBasesLocales(
                        "Creando copia consistente SQLite",
                        () -> GestorBasesLocales.respaldar(rutaRespaldo));
                JOptionPane.showMessageDialog(this,
                        "Copia SQLite consistente y SHA-256 generado.\n\n" + destino,
                        "BELDELOR - Respaldo realizado", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                mostrarErrorGestionBasesLocales(ex);
            }
            return;
        }

        // Restoring always writes to a second, user-chosen file; the active base is only replaced
        // on a later start if the user accepts.
        if (eleccion == 1) {
            try {
                GestorBasesLocales.bloquearCambioPorContexto();
                JFileChooser origen = new JFileChooser();
                origen.setDialogTitle("Seleccionar respaldo .db");
                origen.setFileFilter(new FileNameExtensionFilter("SQLite (*.db)", "db"));
                if (origen.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                JFileChooser destino = new JFileChooser();
                destino.setDialogTitle("Restaurar en un archivo NUEVO (no sobrescribe)");
                destino.setFileFilter(new FileNameExtensionFilter("SQLite (*.db)", "db"));
                destino.setSelectedFile(new File("BELDELOR_restaurado.db"));
                if (destino.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                String ruta = destino.getSelectedFile().getAbsolutePath();
                if (!ruta.toLowerCase(java.util.Locale.ROOT).endsWith(".db")) {
                    ruta = ruta + ".db";
                }
                Path rutaOrigen = origen.getSelectedFile().toPath();
                Path rutaDestino = Path.of(ruta);
                Path restaurada = ejecutarTareaGestionBasesLocales(
                        "Verificando y restaurando copia",
                        () -> GestorBasesLocales.restaurarComoCopia(rutaOrigen, rutaDestino));
                // The restored file is inspected again so that the UUID shown and the path
                // selected for the next start come from the file that was actually written.
                var info = GestorBasesLocales.inspeccionar(restaurada);
                int activar = JOptionPane.showConfirmDialog(this,
                        "Respaldo restaurado sin modificar la base activa.\n"
                                + "UUID preservado: " + info.uuid + "\n\n"
                                + "¿Abrir la base restaurada al próximo inicio?",
                        "BELDELOR - Restauración conservadora",
                        JOptionPane.YES_NO_OPTION);
                if (activar == JOptionPane.YES_OPTION) {
                    GestorBasesLocales.seleccionarParaProximoInicio(info.ruta);
                    informarReinicioBaseLocal(info);
                }
            } catch (Exception ex) {
                mostrarErrorGestionBasesLocales(ex);
            }
        }
    }

    /**
     * Runs the action off the event thread while a modal, non-closable dialog blocks this call
     * until the worker's done() disposes it. When this is called from the event thread, done() is
     * queued behind it, so the dialog cannot be disposed before setVisible starts pumping events.
     * Any Throwable from the action, including Errors, is rethrown here wrapped in an
     * IllegalStateException; otherwise the action's result is returned, which may be null.
     */
    private <T> T ejecutarTareaGestionBasesLocales(String titulo,
            java.util.concurrent.Callable<T> accion) throws Exception {
        JDialog progreso = new JDialog(this, titulo, true);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        panel.add(new JLabel("Procesando la Base de Datos Local. No cierre BELDELOR."), BorderLayout.NORTH);
        JProgressBar barra = new JProgressBar();
        barra.setIndeterminate(true);
        panel.add(barra, BorderLayout.CENTER);
        // Closing the dialog is ignored so that the user cannot unblock the caller while the
        // database operation is still running.
        progreso.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progreso.setContentPane(panel);
        progreso.pack();
        progreso.setLocationRelativeTo(this);
        AtomicReference<T> resultado = new AtomicReference<>();
        AtomicReference<Throwable> fallo = new AtomicReference<>();
        SwingWorker<Void, Void> trabajador = new SwingWorker<>() {
            @Override
            protected Void doInBackground() {
                try {
                    resultado.set(accion.call());
                } catch (Throwable ex) {
                    fallo.set(ex);
                }
                return null;
            }

            @Override
            protected void done() {
                progreso.dispose();
            }
        };
        trabajador.execute();
        // For a modal dialog this call returns only after done() has disposed it, so both
        // references are final when they are read below.
        progreso.setVisible(true);
        if (fallo.get() != null) {
            throw new IllegalStateException("Falló la operación sobre SQLite.", fallo.get());
        }
        return resultado.get();
    }

    private void mostrarErrorGestionBasesLocales(Exception ex) {
        Logger.getLogger(Pantalla_Principal.class.getName())
                .log(Level.SEVERE, "Administración de Bases de Datos Locales", ex);
        JOptionPane.showMessageDialog(this,
                "La operación no se completó. No se ha cambiado la base de la ejecución actual.\n\n"
                        + "Detalle: " + ex.getMessage(),
                "BELDELOR - Base de Datos Local", JOptionPane.ERROR_MESSAGE);
    }

    private void informarReinicioBaseLocal(GestorBasesLocales.Info info) {
        JOptionPane.showMessageDialog(this,
                "La Base de Datos Local «" + info.nombre()
                        + "» quedó seleccionada para el PRÓXIMO inicio.\n\n"
                        + "La ejecución actual continúa en «"
                        + GestorBasesLocales.baseActiva().getFileName() + "».\n"
                        + "Termine las operaciones en curso y cierre normalmente BELDELOR para cambiar de base.",
                "BELDELOR - Reinicio necesario",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Only the first 12 characters of the UUID go into the title; a shorter UUID is shown whole.
     * The full value stays available in the status tooltip.
     */
    private void actualizarIdentificacionBaseActivaEnVentana() {
        try {
            GestorBasesLocales.Info info = GestorBasesLocales.informacionActiva();
            setTitle("BELDELOR 7.5.1-R6 | Base de Datos Local: "
                    + info.nombre() + " | ID: " + info.uuid.substring(0, Math.min(12, info.uuid.length())));
            lblEstado.setToolTipText("Base activa: " + info.ruta + " | UUID: " + info.uuid);
        } catch (Exception ex) {
            setTitle("BELDELOR 7.5.1-R6 | Base de Datos Local: "
                    + GestorBasesLocales.baseActiva().getFileName());
        }
    }

    private void jMenuItem_EXP_KML_AdCActionPerformed(ActionEvent evt) {
        abrirExportadorMapa(SolicitudExportacionMapa.Alcance.AREA_CARGA);
    }

    private void jMenuItem_EXP_KML_TABActionPerformed(ActionEvent evt) {
        abrirExportadorMapa(SolicitudExportacionMapa.Alcance.PESTANA_ACTUAL);
    }

    private String valorTexto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * A comma is accepted as the decimal separator, so "-34,6" is valid. A value using both
     * separators, such as "1,234.5", becomes "1.234.5" and is rejected.
     */
    private boolean esDoubleValido(String valor) {
        try {
            if (valor == null || valor.trim().isEmpty()) {
                return false;
            }
            String limpio = valor.trim().replace(",", ".");
            Double.parseDouble(limpio);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null or blank input gives 0.0, so an empty field cannot be told apart from a real zero. Any
     * other non-numeric text throws NumberFormatException.
     */
    private double parseDoubleLocal(String valor) {
        if (valor == null) {
            return 0.0;
        }

        String limpio = valor.trim().replace(",", ".");
        if (limpio.isEmpty()) {
            return 0.0;
        }

        return Double.parseDouble(limpio);
    }

    /**
     * Same as the general KMZ configuration, but with grouping turned off.
     */
    private ConfiguracionExportacionKMZ crearConfiguracionKMZIndividual(String nombreDocumento) {
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionKMZ(nombreDocumento);
        configuracion.desactivarAgrupacion();
        return configuracion;
    }

    /**
     * Characters not allowed in file names and runs of whitespace become underscores, so "Caso
     * 12/3" becomes "Caso_12_3". Null or blank input gives "BELDELOR_Carga".
     */
    private String limpiarNombreArchivo(String nombre) {
        if (nombre == null || nombre.trim().isEmpty()) {
            return "BELDELOR_Carga";
        }

        String limpio = nombre.trim();
        limpio = limpio.replaceAll("[\\\\/:*?\"<>|]", "_");
        limpio = limpio.replaceAll("\\s+", "_");

        if (limpio.isEmpty()) {
            limpio = "BELDELOR_Carga";
        }

        return limpio;
    }

}
