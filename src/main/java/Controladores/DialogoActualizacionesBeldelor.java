/*
 * A non-modal Swing dialog that checks for a newer published release, shows its details, and can
 * either download a verified installer or open the downloads web page. The constructor builds the
 * layout, then shows a release it was given or starts a check right away. The check and the
 * download each run on a SwingWorker, so network work stays off the event thread, and their done()
 * callbacks update the shared publicacion and trabajando fields back on it. indicarTrabajo is the
 * one place that sets the busy flag, the button states and the status text, and it reads
 * publicacion, so publicacion must be assigned before it is called.
 */
package Controladores;

import Servicios.ServicioActualizacionesBeldelor;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public final class DialogoActualizacionesBeldelor extends JDialog {
    private final JLabel estado = new JLabel(" ");
    private final JTextArea detalles = new JTextArea();
    private final JButton comprobar = new JButton("Buscar actualizaciones");
    private final JButton descargar = new JButton("Descargar instalador");
    private final JButton pagina = new JButton("Ver descargas en la web");
    private final JButton cerrar = new JButton("Cerrar");
    /**
     * Release currently shown; null until one is shown and again after a failed check, which keeps
     * the download path closed.
     */
    private ServicioActualizacionesBeldelor.Publicacion publicacion;
    /**
     * True while a worker runs; consultar and descargar return early when set, so this dialog
     * never runs two of its tasks at once.
     */
    private boolean trabajando;

    public DialogoActualizacionesBeldelor(JFrame propietario, ServicioActualizacionesBeldelor.Publicacion avisoPrevio) {
        // The false argument makes the dialog non-modal, so the owner frame stays usable while it
        // is open.
        super(propietario, "BELDELOR - Actualizaciones", false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(550, 340));
        JPanel contenedor = new JPanel(new BorderLayout(12, 12));
        contenedor.setBorder(BorderFactory.createEmptyBorder(15, 18, 15, 18));
        JLabel titulo = new JLabel("ACTUALIZACIONES DE BELDELOR");
        titulo.setFont(new Font("Arial", Font.BOLD, 16));
        JPanel cabecera = new JPanel(new BorderLayout(0, 7));
        cabecera.add(titulo, BorderLayout.NORTH);
        cabecera.add(new JLabel("Versión instalada: 7.5.1-R6"), BorderLayout.CENTER);
        cabecera.add(estado, BorderLayout.SOUTH);
        contenedor.add(cabecera, BorderLayout.NORTH);
        detalles.setFont(new Font("Arial", Font.PLAIN, 13));
        detalles.setEditable(false);
        detalles.setLineWrap(true);
        detalles.setWrapStyleWord(true);
        detalles.setText("Comprobá si existe una nueva versión de BELDELOR.\n\n"
                + "Para instalar una actualización, primero cerrá el sistema y"
                + " completá cualquier operación pendiente.");
        contenedor.add(new JScrollPane(detalles), BorderLayout.CENTER);

        JPanel acciones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
        acciones.add(comprobar);
        acciones.add(descargar);
        acciones.add(pagina);
        acciones.add(cerrar);
        contenedor.add(acciones, BorderLayout.SOUTH);
        setContentPane(contenedor);

        // Starts disabled; only indicarTrabajo turns it on, once a release that admits verified
        // download has been shown.
        descargar.setEnabled(false);
        comprobar.addActionListener(e -> consultar());
        descargar.addActionListener(e -> descargar());
        pagina.addActionListener(e -> abrirPagina());
        cerrar.addActionListener(e -> dispose());
        pack();
        // pack sizes to the contents, then this enforces at least 650x360; for example a packed
        // width of 600 becomes 650, while 700 is kept.
        setSize(Math.max(650, getWidth()), Math.max(360, getHeight()));
        setLocationRelativeTo(propietario);
        // Runs last so every widget and listener exists before mostrar or consultar touch them.
        if (avisoPrevio != null) mostrar(avisoPrevio); else consultar();
    }

    private void indicarTrabajo(boolean activo, String mensaje) {
        trabajando = activo;
        comprobar.setEnabled(!activo);
        // Enabled only when idle and the shown release supports verified download; a newer release
        // without it leaves the button off, and the text points to the web page instead.
        descargar.setEnabled(!activo && publicacion != null && publicacion.admiteDescargaVerificada());
        estado.setText(mensaje);
    }

    private void consultar() {
        // Ignores repeated clicks while a check or download is still running.
        if (trabajando) return;
        indicarTrabajo(true, "Consultando el sitio oficial...");
        new SwingWorker<ServicioActualizacionesBeldelor.Publicacion, Void>() {
            @Override protected ServicioActualizacionesBeldelor.Publicacion doInBackground() throws Exception {
                return ServicioActualizacionesBeldelor.consultar();
            }
            @Override protected void done() {
                // get() rethrows any failure from doInBackground wrapped in an ExecutionException,
                // so a failed query lands in the catch.
                try { mostrar(get()); }
                catch (Exception ex) {
                    // Cleared before indicarTrabajo so the download button stays disabled after a
                    // failed check.
                    publicacion = null;
                    detalles.setText("No se pudieron consultar las actualizaciones.\n\n"
                            + "Podés visitar la página oficial de descargas.");
                    System.err.println("[Actualizaciones][R5] Consulta fallida: " + mensajeError(ex));
                    indicarTrabajo(false, "Consulta no disponible");
                    return;
                }
                // Reached only after mostrar succeeded, so publicacion is non-null here.
                indicarTrabajo(false, publicacion.esPosterior ? "Hay una actualización disponible"
                        : "BELDELOR está actualizado");
            }
        }.execute();
    }

    private void mostrar(ServicioActualizacionesBeldelor.Publicacion p) {
        publicacion = p;
        StringBuilder sb = new StringBuilder();
        sb.append("Última versión publicada: ").append(p.version).append('\n');
        // fecha and novedades are dereferenced directly, so they must not be null; a blank value
        // just omits its line.
        if (!p.fecha.isBlank()) sb.append("Fecha: ").append(p.fecha).append('\n');
        sb.append('\n').append(p.esPosterior ? "Hay una revisión más reciente que la instalada."
                : "No hay una revisión más reciente que la instalada.");
        if (!p.novedades.isBlank()) sb.append("\n\nNovedades:\n").append(p.novedades);
        // Three outcomes: newer without verified download gets the web page hint, newer with it
        // gets the in-window download hint, and a release that is not newer gets neither.
        if (p.esPosterior && !p.admiteDescargaVerificada()) {
            sb.append("\n\nPara instalar esta versión, accedé a la página oficial de descargas.");
        } else if (p.esPosterior) {
            sb.append("\n\nPodés descargar la actualización desde esta ventana.");
        }
        sb.append("\n\nLa actualización no se instala de forma silenciosa."
                + " Finalizá o cerrá controladamente cualquier sesión forense antes de instalar.");
        detalles.setText(sb.toString());
        // Moves the caret to the start so the scroll pane shows the top of the replaced text.
        detalles.setCaretPosition(0);
        indicarTrabajo(false, p.esPosterior ? "Hay una actualización disponible"
                : "BELDELOR está actualizado");
    }

    private void descargar() {
        if (trabajando || publicacion == null || !publicacion.admiteDescargaVerificada()) return;
        // Captured so the worker downloads the release selected at click time, even if publicacion
        // is replaced before it finishes.
        ServicioActualizacionesBeldelor.Publicacion seleccionada = publicacion;
        indicarTrabajo(true, "Descargando y verificando el instalador...");
        new SwingWorker<Path, Void>() {
            @Override protected Path doInBackground() throws Exception {
                return ServicioActualizacionesBeldelor.descargarVerificada(seleccionada);
            }
            @Override protected void done() {
                try {
                    // Throws if the download or its verification failed, which skips the success
                    // text and goes to the catch.
                    Path archivo = get();
                    detalles.append("\n\nDescarga completada y verificada:\n"
                            + archivo.toAbsolutePath() + "\n\n"
                            + "Cerrá BELDELOR desde ARCHIVO > Salir antes de ejecutar"
                            + " el instalador. Windows permite comprobar también la"
                            + " firma digital del EXE.");
                    int r = JOptionPane.showConfirmDialog(DialogoActualizacionesBeldelor.this,
                            "El instalador se descargó y verificó correctamente.\n\n"
                                    + "¿Abrir la carpeta donde está guardado?\n"
                                    + "No se ejecutará automáticamente.",
                            "BELDELOR - Descarga verificada",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);
                    // Only opens the containing folder; the installer itself is never launched
                    // from here.
                    if (r == JOptionPane.YES_OPTION)
                        Desktop.getDesktop().open(archivo.getParent().toFile());
                    // showConfirmDialog blocks until answered, so the busy state is cleared only
                    // after the user has replied.
                    indicarTrabajo(false, "Descarga verificada");
                } catch (Exception ex) {
                    System.err.println("[Actualizaciones][R5] Descarga no completada: " + mensajeError(ex));
                    detalles.append("\n\nNo se pudo completar la descarga. Podés descargar"
                            + " la actualización desde la página oficial.");
                    indicarTrabajo(false, "Descarga no completada");
                }
            }
        }.execute();
    }

    private void abrirPagina() {
        try {
            // A missing Desktop or browse action is turned into an exception so a single catch
            // handles every failure to open the browser.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(
                    Desktop.Action.BROWSE))
                throw new IOException("No hay navegador disponible.");
            Desktop.getDesktop().browse(URI.create(
                    "https://descargas-producto.example/actualizaciones-descargas/"));
        } catch (Exception ex) {
            // The message repeats the address so the user can open it manually.
            JOptionPane.showMessageDialog(this,
                    "No se pudo abrir la página de descargas.\n\n"
                            + "https://descargas-producto.example/actualizaciones-descargas/",
                    "BELDELOR", JOptionPane.WARNING_MESSAGE);
        }
    }

    // Usa el mensaje de la causa raíz, o el nombre de su clase si no tiene mensaje
    private static String mensajeError(Exception ex) {
        // Follows getCause to the innermost throwable; for example an ExecutionException wrapping
        // an IOException with message "timeout" yields "timeout".
        Throwable causa = ex;
        while (causa.getCause() != null) causa = causa.getCause();
        String mensaje = causa.getMessage();
        // isBlank also treats whitespace-only messages as missing, so a root cause with message "
        // " yields its simple class name.
        return mensaje == null || mensaje.isBlank() ? causa.getClass().getSimpleName() : mensaje;
    }
}
