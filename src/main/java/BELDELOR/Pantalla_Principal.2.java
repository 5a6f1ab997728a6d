package BELDELOR;

import BaseDatos.ConexionSQLite;
import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Herramientas.EstiloTablaGlobalBELDELOR;
import Herramientas.TemaVisual;
import Modelo.SesionModoForense;
import Servicios.ServicioGeneracionPaqueteForense;
import Servicios.ServicioModoForense;
import Servicios.ServicioRecuperacionForense15DX;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Pantalla_Principal extends JFrame {

    private ServicioModoForense servicioModoForense;
    private ServicioGeneracionPaqueteForense servicioGeneracionPaqueteForense;

    private final javax.swing.ButtonGroup grupoMenuModoVisual = new javax.swing.ButtonGroup();
    private javax.swing.Timer t;
    private javax.swing.JCheckBoxMenuItem VerModoClaro;
    private javax.swing.JCheckBoxMenuItem VerModoIntermedio;
    private javax.swing.JCheckBoxMenuItem VerModoOscuro;
    private javax.swing.JLabel lblEstado;

    /**
     * Runs at startup. If an open forensic session has unconfirmed import batches, it offers
     * either to keep the session or to build a new local database after a verified backup. The
     * backup needs two separate confirmations.
     */
    private void atenderInventarioInterrumpidoAlArrancar15DX() {
        ServicioRecuperacionForense15DX.Situacion situacion =
                ServicioRecuperacionForense15DX.detectarAntesDelArranque();

        // When nothing needs attention, no dialog is shown and startup goes on.
        if (!situacion.requiereAtencion()) {
            return;
        }

        String[] opciones = {
                "Conservar sesión y revisar después",
                "Crear entorno nuevo con respaldo"
        };
        final int respuesta = JOptionPane.showOptionDialog(
                this,
                "BELDELOR detectó una sesión forense ABIERTA con " + situacion.inventariosPendientes.size() + " "
                        + "lote(s) de importación sin confirmación documental.\n\n"
                        + "Esto puede ocurrir cuando una importación o la aplicación se interrumpe "
                        + "inesperadamente. No se presume la causa ni que los registros hayan sido revertidos.\n\n"
                        + "Por seguridad, la sesión anterior no puede cerrarse ni generar un paquete definitivo.\n\n"
                        + "Puede conservarla para revisión, o crear una Base de Datos Local nueva. En ese caso "
                        + "BELDELOR hará un respaldo verificado y preservará la base anterior sin modificar su historia.\n\n"
                        + "Sesión: " + situacion.uuidSesion,
                "BELDELOR - Recuperación del entorno de trabajo",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                opciones,
                opciones[0]);
        // Only index 1, "Crear entorno nuevo con respaldo", goes on. Closing the dialog returns
        // CLOSED_OPTION (-1), which keeps the session, the same as option 0.
        if (respuesta != 1) {
            return;
        }

        final int confirmacion = JOptionPane.showConfirmDialog(
                this,
                "CONFIRMAR CREACIÓN DE UNA BASE DE DATOS LOCAL NUEVA\n\n"
                        + "Los registros y la sesión forense anterior NO estarán disponibles en el entorno nuevo.\n"
                        + "La base original permanecerá intacta y se generará un respaldo con SHA-256.\n"
                        + "La sesión anterior NO figurará como cerrada ni como paquete emitido.\n\n"
                        + "Esta operación requiere espacio adicional en disco.\n\n"
                        + "¿Confirma que desea crear un nuevo entorno?",
                "BELDELOR - Confirmación de recuperación",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirmacion != JOptionPane.YES_OPTION) {
            return;
        }

        final JDialog progreso = new JDialog(this,
                "BELDELOR - Conservando la Base de Datos Local", true);
        final JPanel contenido = new JPanel(new java.awt.BorderLayout(12, 12));
        contenido.setBorder(BorderFactory.createEmptyBorder(15, 16, 15, 16));
        contenido.add(new JLabel("Generando y comprobando el respaldo. No cierre BELDELOR."),
                java.awt.BorderLayout.NORTH);
        JProgressBar barra = new JProgressBar();
        barra.setIndeterminate(true);
        contenido.add(barra, java.awt.BorderLayout.CENTER);
        // The user cannot dismiss the progress dialog while the backup runs. Only done() closes
        // it.
        progreso.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progreso.setContentPane(contenido);
        progreso.pack();
        progreso.setLocationRelativeTo(this);

        final java.util.concurrent.atomic.AtomicReference<Path> destino = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicReference<Throwable> fallo = new java.util.concurrent.atomic.AtomicReference<>();
        SwingWorker<Void, Void> tarea = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                try {
                    destino.set(ServicioRecuperacionForense15DX.crearEntornoNuevoConRespaldo(situacion));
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
        tarea.execute();
        // setVisible on this modal dialog blocks here until done() disposes it, so destino and
        // fallo are read only after the background work has ended. The atomic references carry the
        // result from the worker thread back to this one.
        progreso.setVisible(true);

        // Only one outcome message is shown. On failure, destino is never reported.
        if (fallo.get() != null) {
            JOptionPane.showMessageDialog(this,
                    "No pudo crearse el respaldo verificado.\n"
                            + "BELDELOR conservará la Base de Datos Local anterior y sus restricciones de integridad.\n\n"
                            + "Detalle: " + fallo.get().getMessage(),
                    "BELDELOR - Recuperación no completada",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        JOptionPane.showMessageDialog(this,
                "Se creó una Base de Datos Local nueva.\n\n"
                        + "La anterior se conservó y se verificó el respaldo ubicado en:\n"
                        + String.valueOf(destino.get()) + "\n\n"
                        + "La sesión anterior NO se considera finalizada. Puede continuar trabajando "
                        + "en el nuevo entorno.",
                "BELDELOR - Entorno de trabajo recuperado",
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void configurarCierreAplicacionControlado() {
        // The frame never closes by itself. X and Alt+F4 go through manejarCierreDesdeXoAltF4,
        // which may refuse to exit.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                manejarCierreDesdeXoAltF4();
            }
        });
    }

    /**
     * X and Alt+F4 never end the process while a forensic session is active or its state cannot be
     * checked. Only historical consultation mode or a confirmed absence of a session leads to the
     * plain exit prompt.
     */
    private void manejarCierreDesdeXoAltF4() {
        // Apertura histórica válida: salida directa sin requerir sesión forense.
        if (BaseDatos.ConexionSQLite.isModoConsultaHistoricaForense()) {
            solicitarSalidaAplicacionSinSesionForense();
            return;
        }

        SesionModoForense sesion = null;
        try {
            // With no service, no session is assumed and the plain exit prompt is offered.
            if (servicioModoForense != null) {
                sesion = servicioModoForense.obtenerSesionActiva();
            }
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.WARNING,
                    "No se pudo validar el estado forense al solicitar cierre por X/Alt+F4.",
                    ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se puede cerrar BELDELOR mediante la X o Alt+F4 porque no fue posible confirmar "
                            + "el estado de la sesión forense.\n\n"
                            + "Utilice ARCHIVO > Salir de la Aplicación. Si existe una sesión activa, "
                            + "esa vía intentará registrar un cierre controlado antes de terminar el proceso.",
                    "BELDELOR - Cierre protegido",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (sesion != null) {
            JOptionPane.showMessageDialog(
                    this,
                    "Durante una sesión forense activa, el cierre mediante la X y Alt+F4 está inhabilitado.\n\n"
                            + "Para cerrar BELDELOR sin finalizar la sesión forense utilice:\n"
                            + "ARCHIVO > Salir de la Aplicación.\n\n"
                            + "Esa vía registra el cierre controlado de la ejecución actual y permite "
                            + "documentar correctamente la reanudación posterior.",
                    "BELDELOR - Sesión forense activa",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        solicitarSalidaAplicacionSinSesionForense();
    }

    private void solicitarSalidaAplicacionDesdeMenu() {
        if (BaseDatos.ConexionSQLite.isModoConsultaHistoricaForense()) {
            solicitarSalidaAplicacionSinSesionForense();
            return;
        }

        final SesionModoForense sesion;
        try {
            sesion = servicioModoForense == null ? null : servicioModoForense.obtenerSesionActiva();
        } catch (Exception ex) {
            mostrarErrorModoForense(
                    "No se pudo validar la sesión forense antes de cerrar BELDELOR. "
                            + "Por seguridad la aplicación permanecerá abierta.", ex);
            return;
        }

        if (sesion == null) {
            solicitarSalidaAplicacionSinSesionForense();
            return;
        }

        final int opcion = JOptionPane.showConfirmDialog(
                this,
                "Existe una sesión forense ABIERTA.\n\n"
                        + "Se cerrará únicamente la aplicación BELDELOR; la sesión forense permanecerá abierta.\n\n"
                        + "Antes de salir se registrará un CIERRE CONTROLADO de esta ejecución. Al volver a "
                        + "iniciar BELDELOR se documentará la reanudación de la misma sesión.\n\n"
                        + "¿Desea cerrar BELDELOR?",
                "BELDELOR - Cierre controlado",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (opcion != JOptionPane.YES_OPTION) {
            return;
        }

        try {
            // servicioModoForense is non-null here, because a non-null session can only come from
            // it. A false result means the session ended in the meantime, and that is treated as
            // an error. System.exit runs only after the controlled close has been recorded.
            final boolean registrado = servicioModoForense.registrarCierreControladoAplicacionSesionActiva();
            if (!registrado) {
                throw new IllegalStateException(
                        "La sesión dejó de estar activa antes de registrar el cierre.");
            }
            System.exit(0);
        } catch (Exception ex) {
            mostrarErrorModoForense(
                    "No se pudo registrar el cierre controlado de BELDELOR. "
                            + "Por seguridad la aplicación NO se cerrará desde esta vía.", ex);
        }
    }

    private void solicitarSalidaAplicacionSinSesionForense() {
        final String[] opciones = {"SI", "NO"};
        final int eleccion = JOptionPane.showOptionDialog(this,
                "¿Seguro que desea salir de la Aplicación?",
                "BELDELOR",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                icono("Imágenes/ANTENA.png", 40, 40),
                opciones,
                opciones[0]);

        // Index 0 is "SI". Closing the dialog returns -1 and leaves the application open.
        if (eleccion == 0) {
            System.exit(0);
        }
    }

    private void inicializarSelectorModoVisualMenu() {
        grupoMenuModoVisual.add(VerModoClaro);
        grupoMenuModoVisual.add(VerModoIntermedio);
        grupoMenuModoVisual.add(VerModoOscuro);
        sincronizarMenuModoVisualDesdeAjustes();
    }

    private String normalizarModoVisual(String modoVisual) {
        // Null or unrecognised input becomes "CLARO". Locale.ROOT keeps the upper-casing
        // independent of the system locale. Example: " oscuro " becomes "OSCURO", and "azul"
        // becomes "CLARO".
        String modoNormalizado = modoVisual == null ? "" : modoVisual.trim().toUpperCase(Locale.ROOT);

        switch (modoNormalizado) {
            case "INTERMEDIO":
                return "INTERMEDIO";

            case "OSCURO":
                return "OSCURO";

            case "CLARO":
            default:
                return "CLARO";
        }
    }

    private String obtenerNombreVisualModo(String modoVisual) {
        String modoNormalizado = normalizarModoVisual(modoVisual);

        switch (modoNormalizado) {
            case "INTERMEDIO":
                return "Intermedio";

            case "OSCURO":
                return "Oscuro";

            case "CLARO":
            default:
                // The internal value "CLARO" is shown to the user as "Luminoso".
                return "Luminoso";
        }
    }

    private void sincronizarMenuModoVisual(String modoVisual) {
        String modoNormalizado = normalizarModoVisual(modoVisual);

        // normalizarModoVisual returns only three values, so exactly one item ends up selected.
        VerModoClaro.setSelected("CLARO".equals(modoNormalizado));
        VerModoIntermedio.setSelected("INTERMEDIO".equals(modoNormalizado));
        VerModoOscuro.setSelected("OSCURO".equals(modoNormalizado));
    }

    private void sincronizarMenuModoVisualDesdeAjustes() {
        try {
            AjustesUsuario ajustes = AjustesManager.cargar();
            // Missing settings fall back to the light mode.
            String modoVisual = ajustes == null ? "CLARO" : ajustes.getModoVisual();
            sincronizarMenuModoVisual(modoVisual);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.WARNING, "No se pudo sincronizar el menú de modo visual.", ex);
            sincronizarMenuModoVisual("CLARO");
        }
    }

    private void solicitarCambioModoVisualDesdeMenu(String nuevoModoVisual) {
        String modoSolicitado = normalizarModoVisual(nuevoModoVisual);

        AjustesUsuario ajustes;
        try {
            ajustes = AjustesManager.cargar();
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.SEVERE, "No se pudieron cargar los ajustes visuales.", ex);
            sincronizarMenuModoVisualDesdeAjustes();

            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo consultar el modo visual actualmente configurado.\n\n"
                            + "Detalle: " + ex.getMessage(),
                    "BELDELOR - Modo visual",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Settings that load as null leave the menu on the light mode, and nothing is saved.
        if (ajustes == null) {
            sincronizarMenuModoVisual("CLARO");
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudieron cargar los ajustes de BELDELOR.",
                    "BELDELOR - Modo visual",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String modoActual = normalizarModoVisual(ajustes.getModoVisual());
        // Clicking a menu item may already have changed its check mark. Re-syncing restores the
        // actual mode without prompting or saving.
        if (modoActual.equals(modoSolicitado)) {
            sincronizarMenuModoVisual(modoActual);
            return;
        }

        String nombreModoActual = obtenerNombreVisualModo(modoActual);
        String nombreModoNuevo = obtenerNombreVisualModo(modoSolicitado);

        int confirmacion = JOptionPane.showConfirmDialog(
                this,
                "El modo visual actual es \"" + nombreModoActual + "\".\n\n"
                        + "¿Desea cambiar la interfaz al modo \"" + nombreModoNuevo + "\"?",
                "BELDELOR - Confirmar cambio de modo visual",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        if (confirmacion != JOptionPane.YES_OPTION) {
            // The user declined, so the check mark returns to the stored mode.
            sincronizarMenuModoVisual(modoActual);
            return;
        }

        try {
            // The settings are saved before the theme is applied. If any later step throws, the
            // catch block writes the previous mode back and reapplies it.
            ajustes.setModoVisual(modoSolicitado);
            AjustesManager.guardar(ajustes);

            boolean aplicadoSinReinicio = TemaVisual.aplicar(modoSolicitado, this);
            // The table style is reinstalled only when the theme took effect live. Otherwise the
            // new mode applies at the next start.
            if (aplicadoSinReinicio) {
                EstiloTablaGlobalBELDELOR.instalar(this);
            }
            sincronizarMenuModoVisual(modoSolicitado);
            actualizarEncabezadosTabla();
            ponerTextPrompt();

            revalidate();
            repaint();

            lblEstado.setText(aplicadoSinReinicio
                    ? "Modo visual cambiado a " + obtenerNombreVisualModo(modoSolicitado) + "."
                    : "Modo " + obtenerNombreVisualModo(modoSolicitado)
                            + " guardado. Se aplicará al reiniciar BELDELOR.");

            if (!aplicadoSinReinicio) {
                JOptionPane.showMessageDialog(
                        this,
                        "El modo " + obtenerNombreVisualModo(modoSolicitado)
                                + " se aplicará la próxima vez que abra BELDELOR.\n"
                                + "Esta medida evita errores visuales durante el cambio de tema.",
                        "BELDELOR - Modo visual",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            lblEstado.setForeground(Color.BLUE);
            t.start();
        } catch (Exception ex) {
            try {
                ajustes.setModoVisual(modoActual);
                AjustesManager.guardar(ajustes);
                TemaVisual.aplicar(modoActual, this);
                EstiloTablaGlobalBELDELOR.instalar(this);
            } catch (Exception exRestauracion) {
                // A failed restoration is attached to the original exception, so the log shows
                // both failures.
                ex.addSuppressed(exRestauracion);
            }

            sincronizarMenuModoVisual(modoActual);
            revalidate();
            repaint();

            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.SEVERE, "No se pudo cambiar el modo visual.", ex);

            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo cambiar el modo visual.\n\n"
                            + "Se conservará el modo " + obtenerNombreVisualModo(modoActual) + ".\n\n"
                            + "Detalle: " + ex.getMessage(),
                    "BELDELOR - Error de modo visual",
                    JOptionPane.ERROR_MESSAGE);

            lblEstado.setText("No se pudo modificar el modo visual.");
            lblEstado.setForeground(Color.RED);
            t.start();
        }
    }

    /**
     * The service is created on first use, and the same instance is reused after that.
     */
    private ServicioGeneracionPaqueteForense obtenerServicioGeneracionPaqueteForense() {
        if (servicioGeneracionPaqueteForense == null) {
            servicioGeneracionPaqueteForense = new ServicioGeneracionPaqueteForense();
        }
        return servicioGeneracionPaqueteForense;
    }

    private File seleccionarDestinoPaqueteForense(SesionModoForense sesion) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Guardar paquete forense de BELDELOR");
        fc.setFileFilter(new FileNameExtensionFilter("Paquete ZIP (*.zip)", "zip"));

        // A null session, or a blank case number, yields "SIN_CAUSA" in the suggested file name.
        String causa = sesion == null ? "SIN_CAUSA" : limpiarNombreArchivoForense(sesion.getNumeroCausaExpediente());
        fc.setSelectedFile(new File("BELDELOR_REPORTE_FORENSE_" + causa + ".zip"));

        int seleccion = fc.showSaveDialog(this);
        if (seleccion != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File elegido = fc.getSelectedFile();
        String ruta = elegido.getAbsolutePath();
        // The extension check ignores case. "reporte.ZIP" is kept as is, and "reporte" becomes
        // "reporte.zip". The existence check below runs on this final name, so it checks the file
        // that will actually be written.
        if (!ruta.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            elegido = new File(ruta + ".zip");
        }

        if (elegido.exists()) {
            int sobrescribir = JOptionPane.showConfirmDialog(
                    this,
                    "El archivo ya existe.\n¿Desea sobrescribirlo?",
                    "BELDELOR - Confirmar sobrescritura",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (sobrescribir != JOptionPane.YES_OPTION) {
                return null;
            }
        }

        return elegido;
    }

    /**
     * Builds a file-name fragment from a case number. Null or blank input gives "SIN_CAUSA". Each
     * run of characters outside [A-Za-z0-9._-] becomes one underscore, repeated underscores are
     * collapsed, and the result is cut to 60 characters. Example: "Exp. 45/B (x)" becomes
     * "Exp._45_B_x_".
     */
    private String limpiarNombreArchivoForense(String valor) {
        String limpio = valor == null ? "" : valor.trim();
        if (limpio.isEmpty()) {
            limpio = "SIN_CAUSA";
        }
        limpio = limpio.replaceAll("[^A-Za-z0-9._-]+", "_");
        // The replacement can put a new underscore next to an existing one, so "a_ b" first
        // becomes "a__b" and then "a_b".
        while (limpio.contains("__")) {
            limpio = limpio.replace("__", "_");
        }
        if (limpio.length() > 60) {
            limpio = limpio.substring(0, 60);
        }
        return limpio;
    }

    private void configurarConsultaHistoricaForenseAlArranque() {
        // The flag is cleared first so that it is set to true only when this check proves
        // historical consultation.
        ConexionSQLite.establecerModoConsultaHistoricaForense(false);

        if (servicioModoForense == null) {
            return;
        }

        try {
            // If the active session validates, the application stays in normal mode. If it fails,
            // opening is allowed only when a persisted session exists for historical consultation.
            // Otherwise the original failure is rethrown, and a checked exception is wrapped in
            // IllegalStateException.
            servicioModoForense.obtenerSesionActiva();
            return;
        } catch (Exception continuidadEx) {
            final RuntimeException falloContinuidad = continuidadEx instanceof RuntimeException
                    ? (RuntimeException) continuidadEx
                    : new IllegalStateException(
                            "No se pudo validar la continuidad forense durante el arranque.",
                            continuidadEx);

            try {
                final SesionModoForense persistida =
                        servicioModoForense.obtenerSesionActivaPersistidaParaConsultaHistorica();
                if (persistida == null) {
                    throw falloContinuidad;
                }

                // The continuity error is logged here but not rethrown. Startup continues in
                // historical consultation mode.
                ConexionSQLite.establecerModoConsultaHistoricaForense(true);
                Logger.getLogger(Pantalla_Principal.class.getName()).log(
                        Level.WARNING,
                        "BELDELOR abrió una base con sesión forense ajena en MODO CONSULTA HISTÓRICA. "
                                + "La continuidad permanece rechazada y la Base de Datos Local permanece en modo "
                                + "de solo lectura para las conexiones posteriores. Sesión persistida: "
                                + persistida.getUuidSesion(),
                        continuidadEx);
            } catch (RuntimeException consultaEx) {
                // This identity check tells the rethrow at line 516 apart from a new failure in
                // the lookup. Calling addSuppressed on an exception with itself throws
                // IllegalArgumentException, and this check avoids that.
                if (consultaEx == falloContinuidad) {
                    throw consultaEx;
                }
                falloContinuidad.addSuppressed(consultaEx);
                throw falloContinuidad;
            }
        }
    }

}
