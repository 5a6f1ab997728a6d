/*
 * Wires an export button to a heat-map preview panel, enabling it only while the panel's client
 * property holds a state with data and no export is running. A click runs these steps on the EDT:
 * re-read the state, ask for export options, pick a base file, then check that snapshot against
 * the panel's current property. A SwingWorker then captures the panel as an image on the EDT, only
 * when PNG or PDF is requested, and passes the snapshot, image, base file and options to the
 * export service. The volatile fields `estado` and `exportando` are shared by the property
 * listener, the button handler and the worker's `done`, which resets the button and reports the
 * generated files or the error.
 */
package Controladores;

import Modelo.Analisis.EstadoMapaCalorAnalitico;

import Servicios.ServicioExportacionMapaCalorAnalitico;

import Vista_Previa.map.MapaPreviewPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class ControladorExportacionMapaCalorAnalitico {
    private final MapaPreviewPanel mapa;
    private final JButton btnExportar;
    /**
     * Kept current by the property listener and used only for enabling the button; `exportar`
     * reads the client property directly instead.
     */
    private volatile EstadoMapaCalorAnalitico estado;
    /**
     * Set before the worker starts and cleared in `done`; it blocks re-entry and keeps the button
     * disabled during an export.
     */
    private volatile boolean exportando;

    public ControladorExportacionMapaCalorAnalitico(MapaPreviewPanel mapa, JButton btnExportar) {
        this.mapa = mapa;
        this.btnExportar = btnExportar;
        // Reads any state already present so the button is correct before the first property
        // change arrives.
        this.estado = obtenerEstadoActual();

        if (this.btnExportar != null) {
            this.btnExportar.addActionListener(evt -> exportar());
        }

        if (this.mapa != null) {
            this.mapa.addPropertyChangeListener(
                    "BELDELOR_ESTADO_MAPA_CALOR_ANALITICO_751",
                    evt -> {
                        Object nuevo = evt.getNewValue();
                        // Any value that is not a state, including null, clears the state and so
                        // disables the button.
                        estado = nuevo instanceof EstadoMapaCalorAnalitico
                                ? (EstadoMapaCalorAnalitico) nuevo
                                : null;
                        actualizarDisponibilidad();
                    });
        }

        actualizarDisponibilidad();
    }

    private EstadoMapaCalorAnalitico obtenerEstadoActual() {
        if (mapa == null) {
            return null;
        }
        Object valor = mapa.getClientProperty("BELDELOR_ESTADO_MAPA_CALOR_ANALITICO_751");
        return valor instanceof EstadoMapaCalorAnalitico
                ? (EstadoMapaCalorAnalitico) valor
                : null;
    }

    /**
     * Enables the button only when no export runs and the state exists and has data; posts itself
     * with `invokeLater` when called off the EDT, since a property change may fire on another
     * thread.
     */
    private void actualizarDisponibilidad() {
        if (btnExportar == null) {
            return;
        }

        Runnable tarea = () -> {
            EstadoMapaCalorAnalitico actual = estado;
            btnExportar.setEnabled(!exportando
                    && actual != null
                    && actual.tieneDatos());
        };

        if (SwingUtilities.isEventDispatchThread()) {
            tarea.run();
        } else {
            SwingUtilities.invokeLater(tarea);
        }
    }

    private void exportar() {
        // Ignores clicks that arrive before the disabled state takes effect.
        if (exportando) {
            return;
        }

        // This snapshot is the one validated at each later step and passed to the service, so
        // later view changes cannot mix into the export.
        EstadoMapaCalorAnalitico snapshot = obtenerEstadoActual();
        if (snapshot == null || !snapshot.tieneDatos()) {
            JOptionPane.showMessageDialog(
                    mapa,
                    "No hay un mapa de calor con datos para exportar.",
                    "BELDELOR - Exportar mapa de calor",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        DialogoExportacionMapaCalorAnalitico.Resultado opciones =
                DialogoExportacionMapaCalorAnalitico.mostrar(mapa);
        if (opciones == null) {
            return;
        }

        File base = seleccionarDestino(snapshot);
        if (base == null) {
            return;
        }

        // The option and file dialogs can take a while, so the snapshot is checked again against
        // the panel's current state; a rejected check shows its message as a warning and stops.
        try {
            PoliticaCoherenciaMapaCalor15DS.validarEstadoVista(snapshot, obtenerEstadoActual());
        } catch (IllegalStateException ex) {
            JOptionPane.showMessageDialog(
                    mapa,
                    ex.getMessage(),
                    "BELDELOR - Exportar mapa de calor",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Raised before `actualizarDisponibilidad` so that call disables the button.
        exportando = true;
        actualizarDisponibilidad();
        if (btnExportar != null) {
            btnExportar.setText("EXPORTANDO...");
        }

        new SwingWorker<ServicioExportacionMapaCalorAnalitico.Resultado, Void>() {
            @Override
            protected ServicioExportacionMapaCalorAnalitico.Resultado doInBackground() throws Exception {
                // Only PNG and PDF need pixels; for other formats the capture only revalidates and
                // returns null.
                BufferedImage imagen = capturarMapaCalorEnEdt(
                        snapshot,
                        opciones.isPng() || opciones.isPdf());

                return new ServicioExportacionMapaCalorAnalitico()
                        .exportar(snapshot, imagen, base, opciones);
            }

            @Override
            protected void done() {
                // `done` runs on the EDT; the flag and label are reset before `get` so the button
                // recovers even when the export failed.
                exportando = false;
                if (btnExportar != null) {
                    btnExportar.setText("EXPORTAR MAPA DE CALOR...");
                }
                actualizarDisponibilidad();

                try {
                    ServicioExportacionMapaCalorAnalitico.Resultado resultado = get();
                    mostrarResultado(resultado);
                } catch (Exception ex) {
                    // `get` wraps worker failures in an `ExecutionException`, so the cause is
                    // unwrapped; when it has no message, its simple class name is shown.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    JOptionPane.showMessageDialog(
                            mapa,
                            "No se pudo exportar el mapa de calor.\n\nDetalle: "
                                    + (causa.getMessage() == null
                                    ? causa.getClass().getSimpleName()
                                    : causa.getMessage()),
                            "BELDELOR - Exportar mapa de calor",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Runs the capture on the EDT, directly or through `invokeAndWait` from the worker. Exceptions
     * are stored in an `AtomicReference` and rethrown here, so the caller receives the original
     * exception rather than a wrapped one.
     */
    private BufferedImage capturarMapaCalorEnEdt(
            EstadoMapaCalorAnalitico snapshot,
            boolean requiereImagen) throws Exception {
        AtomicReference<BufferedImage> referencia = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();

        Runnable captura = () -> {
            try {
                PoliticaCoherenciaMapaCalor15DS.validarEstadoVista(
                        snapshot,
                        mapa == null ? null : mapa.getClientProperty(
                                "BELDELOR_ESTADO_MAPA_CALOR_ANALITICO_751"));

                if (!requiereImagen) {
                    return;
                }

                // A panel without a size cannot be painted into an image, so the export stops with
                // a message.
                if (mapa == null || mapa.getWidth() <= 0 || mapa.getHeight() <= 0) {
                    throw new IllegalStateException(
                            "El mapa de calor todavía no tiene un tamaño visible.");
                }

                // A render and refresh are requested before printing so the painted image comes
                // after them.
                mapa.solicitarRenderMapaCalorInmediato();
                mapa.refrescar();

                int ancho = Math.max(1, mapa.getWidth());
                int alto = Math.max(1, mapa.getHeight());
                BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = imagen.createGraphics();
                try {
                    // The white fill gives transparent parts of the ARGB image a white background.
                    g2.setColor(Color.WHITE);
                    g2.fillRect(0, 0, ancho, alto);
                    mapa.printAll(g2);
                } finally {
                    g2.dispose();
                }

                // A second check after painting discards the image if the panel's state changed
                // during rendering.
                PoliticaCoherenciaMapaCalor15DS.validarEstadoVista(
                        snapshot,
                        mapa.getClientProperty("BELDELOR_ESTADO_MAPA_CALOR_ANALITICO_751"));

                referencia.set(imagen);
            } catch (Exception ex) {
                error.set(ex);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            captura.run();
        } else {
            SwingUtilities.invokeAndWait(captura);
        }

        if (error.get() != null) {
            throw error.get();
        }
        // Guards the case where an image was required but none was stored, so the service never
        // receives a null image for PNG or PDF.
        if (requiereImagen && referencia.get() == null) {
            throw new IllegalStateException("No se pudo obtener la imagen visible del mapa de calor.");
        }
        return referencia.get();
    }

    private File seleccionarDestino(EstadoMapaCalorAnalitico snapshot) {
        JFileChooser selector = new JFileChooser();
        selector.setDialogTitle("Guardar mapa de calor analítico");
        selector.setFileFilter(new FileNameExtensionFilter(
                "Base de nombre para la exportación", "xlsx", "png", "pdf"));

        // For example, the context " Zona norte / 2 " becomes the default name
        // BELDELOR_MAPA_CALOR_Zona_norte_2, with no extension, because the file is passed to the
        // service as a base name.
        String sufijo = limpiarNombre(snapshot.getContexto());
        // A context that cleans to nothing, such as null or only symbols, falls back to the suffix
        // ANALISIS.
        if (sufijo.isEmpty()) {
            sufijo = "ANALISIS";
        }
        selector.setSelectedFile(new File("BELDELOR_MAPA_CALOR_" + sufijo));

        // Cancelling returns null, which makes `exportar` stop without starting the worker.
        if (selector.showSaveDialog(mapa) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return selector.getSelectedFile();
    }

    /**
     * Lists each generated file's type, absolute path and SHA-256 digest; the KMZ note is appended
     * even when the list is null or empty.
     */
    private void mostrarResultado(ServicioExportacionMapaCalorAnalitico.Resultado resultado) {
        StringBuilder mensaje = new StringBuilder("Mapa de calor exportado correctamente.\n\n");
        List<ServicioExportacionMapaCalorAnalitico.ArchivoGenerado> archivos =
                resultado == null ? null : resultado.getArchivos();
        if (archivos != null) {
            for (ServicioExportacionMapaCalorAnalitico.ArchivoGenerado archivo : archivos) {
                mensaje.append(archivo.getTipo())
                        .append("\n")
                        .append(archivo.getArchivo().getAbsolutePath())
                        .append("\nSHA-256: ")
                        .append(archivo.getSha256())
                        .append("\n\n");
            }
        }
        mensaje.append("KMZ no se genera para este producto porque la capa es raster/intensidad y no debe degradarse a puntos normales.");

        JOptionPane.showMessageDialog(
                mapa,
                mensaje.toString(),
                "BELDELOR - Exportar mapa de calor",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Replaces each run of characters other than ASCII letters, digits, Spanish accented vowels,
     * ñ, underscore and hyphen with one underscore. It then collapses doubles, trims edge
     * underscores and caps the result at 60 characters. For example, "Área #3 (sur)" becomes
     * "Área_3_sur_", then "Área_3_sur".
     */
    private static String limpiarNombre(String texto) {
        String valor = texto == null ? "" : texto.trim();
        valor = valor.replaceAll("[^A-Za-z0-9áéíóúÁÉÍÓÚñÑ_-]+", "_");
        // The regex merges only runs of disallowed characters, so an existing underscore next to
        // one can still form a double: "a_ b" becomes "a__b", then "a_b".
        while (valor.contains("__")) {
            valor = valor.replace("__", "_");
        }
        while (valor.startsWith("_")) {
            valor = valor.substring(1);
        }
        while (valor.endsWith("_")) {
            valor = valor.substring(0, valor.length() - 1);
        }
        if (valor.length() > 60) {
            valor = valor.substring(0, 60);
        }
        return valor;
    }
}
