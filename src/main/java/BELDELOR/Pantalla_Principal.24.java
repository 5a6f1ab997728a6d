package BELDELOR;
import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import ValdeTor.VentanaMonitorImportaciones;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Pantalla_Principal extends javax.swing.JFrame {
    private VentanaMonitorImportaciones ventanaMonitorImportaciones;
    private Timer t;
    private JLabel lblEstado;

    private void mostrarAcercaDeBeldelor() {

        // Cargar logo desde resources
        java.net.URL urlLogo =
                getClass().getResource("/Imágenes/LOGO.png");

        javax.swing.JLabel logoLabel;

        if (urlLogo != null) {
            javax.swing.ImageIcon iconoOriginal =
                    new javax.swing.ImageIcon(urlLogo);

            // Both dimensions are fixed at 140, so a logo that is not square will be stretched to
            // a square.
            Image imagenEscalada =
                    iconoOriginal.getImage()
                            .getScaledInstance(
                                    140,
                                    140,
                                    Image.SCALE_SMOOTH
                            );

            logoLabel = new javax.swing.JLabel(
                    new javax.swing.ImageIcon(imagenEscalada)
            );

            logoLabel.setHorizontalAlignment(
                    javax.swing.SwingConstants.CENTER
            );

        } else {
            // A missing resource only replaces the logo with a text label, so the dialog still
            // opens.
            logoLabel = new javax.swing.JLabel(
                    "Logo de BELDELOR no encontrado"
            );

            logoLabel.setHorizontalAlignment(
                    javax.swing.SwingConstants.CENTER
            );
        }

        // Información visible como texto HTML para permitir enlaces clicables.
        String textoHTML =
            "<html><body style='font-family: Arial, sans-serif; font-size: 11px; text-align: justify;'>"
                + "<div style='text-align: center;'>"
                + "<b>BELDELOR - SISTEMA DE MAPEO DE CELDAS</b><br>"
                + "Versión: 7.5.1-R6<br>"
                + "Fecha de compilación: 12 de noviembre de 2026"
                + "</div>"
                + "<br>"
                + "<b>Descripción del sistema:</b><br>"
                + "BELDELOR V.7.5.1-R6 es una herramienta especializada en el procesamiento, "
                + "análisis geográfico y representación de información de telecomunicaciones."
                + "<br><br>"
                + "Esta versión incorpora persistencia mediante una Base de Datos Local, gestión "
                + "integral de abonados y variantes numéricas, módulo MAPA con navegación y "
                + "reproducción temporal, módulo ANÁLISIS con herramientas individuales, "
                + "comparativas, relacionales y de movilidad, exportaciones documentales y "
                + "cartográficas, grabación de recorridos y funciones de integridad y trazabilidad "
                + "mediante el Modo Forense."
                + "<br><br>"
                + "<b>Licencia de uso:</b><br>"
                + "BELDELOR es un software de propiedad exclusiva. Su copia, modificación o "
                + "distribución no autorizada está prohibida y puede derivar en responsabilidades "
                + "legales."
                + "<br><br>"
                + "&#169; 2026 BELDELOR - Sistema registrado. Todos los derechos reservados."
                + "<br><br>"
                + "<b>Información de contacto:</b><br>"
                + "Correo electrónico: <a href='mailto:contacto@proveedor.example'>contacto@proveedor.example</a><br>"
                + "Teléfono: +00 0 0000 00 0000<br>"
                + "WhatsApp: <a href='https://wa.me/0000000000000'>+00 0 0000 00 0000</a><br>"
                + "Sitio oficial: <a href='https://www.proveedor.example'>www.proveedor.example</a>"
                + "<br><br>"
                + "<b>SERVICIOS CARTOGRÁFICOS Y ATRIBUCIONES</b>"
                + "<br><br>"
                + "BELDELOR utiliza servicios cartográficos externos y bibliotecas especializadas "
                + "para representar información geográfica. Los derechos y las condiciones de uso "
                + "corresponden a sus respectivos titulares."
                + "<br><br>"
                + "<b>ArgenMap - Instituto Geográfico Nacional (IGN):</b><br>"
                + "ArgenMap es un servicio de cartografía base de la República Argentina, "
                + "desarrollado y publicado por el Instituto Geográfico Nacional (IGN)."
                + "<br>"
                + "Atribución cartográfica: <b>Instituto Geográfico Nacional + OpenStreetMap</b>."
                + "<br>"
                + "Información oficial: <a href='https://www.ign.gob.ar/AreaServicios/Argenmap/introduccion'>ArgenMap - IGN</a><br>"
                + "Sitio institucional: <a href='https://www.ign.gob.ar'>www.ign.gob.ar</a>"
                + "<br><br>"
                + "<b>OpenStreetMap:</b><br>"
                + "OpenStreetMap proporciona información geográfica colaborativa utilizada por "
                + "diversos servicios cartográficos."
                + "<br>"
                + "Datos cartográficos: &#169; OpenStreetMap contributors.<br>"
                + "Licencia de datos: Open Database License (ODbL 1.0).<br>"
                + "Atribución y condiciones de uso: <a href='https://www.openstreetmap.org/copyright'>openstreetmap.org/copyright</a>"
                + "<br><br>"
                + "<b>Independencia institucional:</b><br>"
                + "El uso de servicios cartográficos externos no implica patrocinio, certificación, "
                + "homologación ni aval de BELDELOR por parte de sus proveedores o de los "
                + "organismos responsables de dichos servicios."
                + "<br><br>"
                + "<b>PRINCIPALES COMPONENTES DE SOFTWARE DE TERCEROS</b>"
                + "<br><br>"
                + "<b>Apache POI</b> - Apache License 2.0.<br>"
                + "Biblioteca utilizada para el procesamiento de documentos y planillas de cálculo "
                + "en formatos compatibles con Microsoft Excel.<br>"
                + "Sitio oficial: <a href='https://poi.apache.org/'>poi.apache.org</a>"
                + "<br><br>"
                + "<b>Apache PDFBox</b> - Apache License 2.0.<br>"
                + "Biblioteca para el procesamiento de documentos PDF.<br>"
                + "Sitio oficial: <a href='https://pdfbox.apache.org/'>pdfbox.apache.org</a>"
                + "<br><br>"
                + "<b>Jackson JSON Processor</b> - Apache License 2.0.<br>"
                + "Biblioteca para el procesamiento y la serialización de información JSON.<br>"
                + "Proyecto: <a href='https://github.com/FasterXML/jackson'>github.com/FasterXML/jackson</a>"
                + "<br><br>"
                + "<b>SQLite JDBC (Xerial)</b> - Apache License 2.0.<br>"
                + "Componente de acceso a la Base de Datos Local utilizada por BELDELOR.<br>"
                + "Proyecto y licencias: <a href='https://github.com/xerial/sqlite-jdbc'>github.com/xerial/sqlite-jdbc</a>"
                + "<br><br>"
                + "<b>FlatLaf</b> - Apache License 2.0.<br>"
                + "Biblioteca de apariencia visual para interfaces Java Swing.<br>"
                + "Sitio oficial: <a href='https://www.formdev.com/flatlaf/'>formdev.com/flatlaf</a>"
                + "<br><br>"
                + "<b>AbsoluteLayout para NetBeans</b> - CDDL/GPL.<br>"
                + "Componente de disposición visual utilizado en interfaces Java.<br>"
                + "Proyecto: <a href='https://netbeans.apache.org/'>netbeans.apache.org</a>"
                + "<br><br>"
                + "<b>JXMapViewer2</b> - LGPL.<br>"
                + "Biblioteca Java para la visualización de mapas y elementos geográficos.<br>"
                + "Proyecto: <a href='https://github.com/msteiger/jxmapviewer2'>github.com/msteiger/jxmapviewer2</a>"
                + "<br><br>"
                + "<b>TECNOLOGÍAS DE GRABACIÓN Y CODIFICACIÓN AUDIOVISUAL</b>"
                + "<br><br>"
                + "<b>FFmpeg:</b><br>"
                + "FFmpeg es un proyecto de software libre que proporciona herramientas y bibliotecas "
                + "para el procesamiento, conversión y codificación de contenido audiovisual."
                + "<br><br>"
                + "BELDELOR utiliza FFmpeg como componente externo para procesar fotogramas de las "
                + "representaciones cartográficas y generar grabaciones de video, incluido el "
                + "formato MP4/H.264 cuando está disponible un codificador compatible."
                + "<br><br>"
                + "FFmpeg se distribuye bajo condiciones LGPL o GPL, según la compilación, los "
                + "componentes habilitados y las bibliotecas incorporadas. La licencia aplicable "
                + "debe verificarse sobre la versión efectivamente utilizada o distribuida con "
                + "BELDELOR.<br>"
                + "Sitio oficial: <a href='https://ffmpeg.org/'>ffmpeg.org</a><br>"
                + "Licencias y condiciones: <a href='https://ffmpeg.org/legal.html'>ffmpeg.org/legal.html</a>"
                + "<br><br>"
                + "<b>Microsoft Media Foundation:</b><br>"
                + "Tecnología multimedia de Microsoft Windows que proporciona capacidades de "
                + "procesamiento y codificación audiovisual."
                + "<br><br>"
                + "Cuando está disponible, BELDELOR puede utilizar el codificador H.264 de "
                + "Microsoft Media Foundation a través de FFmpeg."
                + "<br><br>"
                + "La disponibilidad y el funcionamiento de esta tecnología dependen de la versión "
                + "y configuración de Microsoft Windows, así como de los componentes multimedia "
                + "instalados.<br>"
                + "Documentación: <a href='https://learn.microsoft.com/en-us/windows/win32/medfound/microsoft-media-foundation-sdk'>Microsoft Media Foundation</a>"
                + "<br><br>"
                + "<b>Compatibilidad de grabación:</b><br>"
                + "Según los codificadores y componentes disponibles en el equipo, BELDELOR puede "
                + "utilizar alternativas de grabación, incluido AVI/MJPEG."
                + "<br><br>"
                + "<b>Reconocimiento de terceros:</b><br>"
                + "Las marcas, nombres comerciales, bibliotecas, tecnologías y servicios mencionados "
                + "pertenecen a sus respectivos titulares."
                + "<br><br>"
                + "El reconocimiento de estos componentes no modifica los derechos de propiedad "
                + "intelectual correspondientes a BELDELOR ni sustituye las obligaciones de licencia, "
                + "atribución y distribución aplicables a cada componente de terceros."
                + "</body></html>";

        // Panel visual
        javax.swing.JEditorPane editorPane =
                new javax.swing.JEditorPane("text/html", textoHTML);

        // The editor pane only fires hyperlink events when it is not editable, so the link
        // listener depends on this line.
        editorPane.setEditable(false);
        // Lets the panel background show through, so the text does not sit on a white block.
        editorPane.setOpaque(false);
        // Keeps the view scrolled to the top of the text when the dialog opens.
        editorPane.setCaretPosition(0);

        // Abrir enlaces en el navegador o cliente de correo predeterminado.
        editorPane.addHyperlinkListener(evento -> {

            // Hover enter and exit events are ignored. Only a click opens a link.
            if (evento.getEventType()
                    != javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) {
                return;
            }

            try {
                java.net.URL destino = evento.getURL();

                // The URL is null when the href cannot be turned into a URL. The error dialog then
                // shows the raw description instead.
                if (destino == null) {
                    throw new IllegalArgumentException(
                            "El enlace no contiene una dirección válida."
                    );
                }

                String protocolo =
                        destino.getProtocol();

                // Only http, https and mailto links are opened. Any other scheme ends in the error
                // dialog.
                if (!"http".equalsIgnoreCase(protocolo)
                        && !"https".equalsIgnoreCase(protocolo)
                        && !"mailto".equalsIgnoreCase(protocolo)) {

                    throw new IllegalArgumentException(
                            "Protocolo de enlace no admitido."
                    );
                }

                // On platforms without desktop integration, every link ends in the error dialog.
                if (!java.awt.Desktop.isDesktopSupported()) {
                    throw new UnsupportedOperationException(
                            "La apertura de enlaces no está disponible."
                    );
                }

                java.awt.Desktop desktop =
                        java.awt.Desktop.getDesktop();

                // A URL that is not a valid URI throws here and is reported by the catch below.
                java.net.URI uri =
                        destino.toURI();

                // A mailto link is passed to the browser when the mail action is unsupported.
                // Other links never use the mail action.
                if ("mailto".equalsIgnoreCase(protocolo)
                        && desktop.isSupported(
                                java.awt.Desktop.Action.MAIL)) {

                    desktop.mail(uri);

                } else if (desktop.isSupported(
                        java.awt.Desktop.Action.BROWSE)) {

                    desktop.browse(uri);

                } else {

                    throw new UnsupportedOperationException(
                            "No existe una aplicación compatible para abrir este enlace."
                    );
                }

            } catch (Exception ex) {

                // Every failure, including the explicit throws above, ends here. The raw href and
                // the exception message are shown instead of propagating.
                javax.swing.JOptionPane.showMessageDialog(
                        null,
                        "No se pudo abrir el enlace:\n"
                        + evento.getDescription()
                        + "\n\nDetalle: " + ex.getMessage(),
                        "Error al abrir enlace",
                        javax.swing.JOptionPane.ERROR_MESSAGE
                );
            }
        });

        javax.swing.JScrollPane scroll =
                new javax.swing.JScrollPane(editorPane);

        // This preferred size sets the dialog size, and the text scrolls inside it.
        scroll.setPreferredSize(
                new java.awt.Dimension(620, 440)
        );

        scroll.setBorder(
                javax.swing.BorderFactory.createTitledBorder(
                        "Información, licencias y atribuciones"
                )
        );

        scroll.setVerticalScrollBarPolicy(
                javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
        );

        scroll.setHorizontalScrollBarPolicy(
                javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );

        // Panel final
        javax.swing.JPanel panel =
                new javax.swing.JPanel(
                        new java.awt.BorderLayout(10, 10)
                );

        // The logo sits above the scroll pane, so it stays visible while the text scrolls.
        panel.add(logoLabel, java.awt.BorderLayout.NORTH);
        panel.add(scroll, java.awt.BorderLayout.CENTER);

        // Mostrar ventana
        javax.swing.JOptionPane.showMessageDialog(
                null,
                panel,
                "Acerca de BELDELOR",
                javax.swing.JOptionPane.PLAIN_MESSAGE
        );
    }

/**
 * Incorpora los archivos del área de carga, salvo que la carga manual
 * esté bloqueada durante la sesión forense.
 */
private void MAImpAdCActionPerformed(java.awt.event.ActionEvent evt) {
    // When the operation is not permitted, nothing is imported. The refusal message is passed to
    // the check and handled there.
    if (!permitirOperacionManual(
            "IMPORTAR_AREA_CARGA",
            "La carga manual se encuentra bloqueada durante la sesión forense."
    )) {
        return;
    }

    importarAreaDeCarga();
}

private void XLSXActionPerformed(java.awt.event.ActionEvent evt) {
    SeleccionarImportarXLSX();
}

private void SeleccionarImportarXLSX() {

    javax.swing.JFileChooser fc = new javax.swing.JFileChooser();

    fc.setFileFilter(
            new javax.swing.filechooser.FileNameExtensionFilter(
                    "Libros / planillas BELDELOR (*.xlsx, *.xls)",
                    "xlsx", "xls"
            )
    );

    fc.setMultiSelectionEnabled(true);

    fc.setDialogTitle(
            "Seleccione uno o varios Libros / planillas BELDELOR XLSX o XLS."
    );

    int seleccion =
            fc.showOpenDialog(this);

    // Cancel, close and error all take this branch. The status shows the message in red and
    // nothing is imported.
    if (seleccion != javax.swing.JFileChooser.APPROVE_OPTION) {

        lblEstado.setText("La planilla xlsx no ha sido cargada.");
        lblEstado.setForeground(Color.RED);
        t.start();

        return;
    }

    File[] seleccionados =
            fc.getSelectedFiles();

    java.util.List<File> archivos =
            new java.util.ArrayList<>();

    // With multi-selection enabled the array may come back empty. The single selected file is then
    // used as a fallback. If both are empty, the batch method receives an empty list and returns
    // silently.
    if (seleccionados != null
            && seleccionados.length > 0) {

        archivos.addAll(
                java.util.Arrays.asList(seleccionados)
        );

    } else if (fc.getSelectedFile() != null) {

        archivos.add(fc.getSelectedFile());
    }

    procesarLotePlanillasBeldelor(
            archivos
    );
}

private void procesarLotePlanillasBeldelor(
        java.util.List<File> archivos) {

    // A null or empty selection does nothing and creates no monitor context.
    if (archivos == null || archivos.isEmpty()) {
        return;
    }

    ContextoLoteImportacion contexto =
            iniciarContextoLoteImportacion(
                    archivos,
                    "LIBRO / PLANILLA BELDELOR",
                    construirDescripcionLoteImportacion(archivos)
            );

    // If no context could be started, no file is processed.
    if (contexto == null) {
        return;
    }

    // Computed from the full list up front, because files are handled one by one later and the
    // batch kind must not change part way.
    boolean loteSoloXls =
            esLoteExclusivamenteXls(
                    archivos
            );

    // A copy of the list is passed, so the indices stay valid even if the caller's list changes.
    // The index and both counters start at zero.
    procesarSiguientePlanillaBeldelor(
            new java.util.ArrayList<>(archivos),
            0,
            contexto,
            0,
            0,
            loteSoloXls
    );
}

/**
 * Processes one file and then calls itself from the completion callback with the index advanced by
 * one. There is no loop, so the batch order is the list order. The counters travel as arguments
 * because the lambda can only capture effectively final values.
 */
private void procesarSiguientePlanillaBeldelor(
        java.util.List<File> archivos,
        int indice,
        ContextoLoteImportacion contexto,
        int correctas,
        int fallidas,
        boolean loteSoloXls) {

    // Every recursive step depends on the context, so without one the chain simply stops.
    if (contexto == null) {
        return;
    }

    // The batch ends when the index runs past the list or when cancellation has been requested.
    // Cancellation is only checked between files, so a file that is already in progress still
    // finishes and is counted.
    if (indice >= archivos.size()
            || contexto.isCancelacionSolicitada()) {

        // Las fuentes que no llegaron a procesarse quedan canceladas.
        if (contexto.isCancelacionSolicitada()) {
            // Only entries from the current index onward are touched. Entries already in a final
            // state keep the result they reached.
            for (int i = indice; i < archivos.size(); i++) {
                EntradaMonitorImportacion pendiente =
                        contexto.buscarPorArchivo(archivos.get(i));
                if (pendiente != null
                        && !pendiente.getEstado().esFinal()) {
                    pendiente.cancelar(
                            "Cancelada antes de iniciar por solicitud del operador.");
                }
            }
        }

        finalizarLotePlanillasBeldelorConRefresco(
                contexto,
                correctas,
                fallidas,
                loteSoloXls
        );

        return;
    }

    // El usuario debe poder cancelar antes de que se procese la planilla.
    if (!esperarInicioLoteAntesDeProcesar(contexto)) {
        for (int i = indice; i < archivos.size(); i++) {
            EntradaMonitorImportacion pendiente =
                    contexto.buscarPorArchivo(archivos.get(i));
            if (pendiente != null && !pendiente.getEstado().esFinal()) {
                pendiente.cancelar(
                        "Cancelada antes de iniciar por solicitud del operador.");
            }
        }

        finalizarLotePlanillasBeldelorConRefresco(
                contexto,
                correctas,
                fallidas,
                loteSoloXls
        );
        return;
    }

    File archivoActual =
            archivos.get(indice);

    actualizarMonitorImportacion(
            archivoActual,
            "LIBRO / PLANILLA BELDELOR",
            EstadoMonitorImportacion.PREPARANDO,
            -1,
            0,
            "Verificando el formato de la planilla BELDELOR."
    );

    procesarArchivoXLSXSeleccionado(
            archivoActual,
            ok -> {

                // New locals are used instead of mutating the parameters, because the parameters
                // are captured by the lambda and must stay unchanged.
                int nuevasCorrectas =
                        correctas + (ok ? 1 : 0);

                int nuevasFallidas =
                        fallidas + (ok ? 0 : 1);

                EntradaMonitorImportacion entrada =
                        contexto.buscarPorArchivo(
                                archivoActual
                        );

                // The entry is only moved to a final state if processing did not already do so. A
                // non-empty detail left by processing is kept in place of the generic message.
                if (ok) {
                    // A missing entry for the file is tolerated. The result is still counted and
                    // the batch continues.
                    if (entrada != null && !entrada.getEstado().esFinal()) {
                        entrada.completar(
                                entrada.getRegistros(),
                                entrada.getDetalle().isEmpty()
                                        ? "Planilla BELDELOR incorporada correctamente."
                                        : entrada.getDetalle()
                        );
                    }

                } else {

                    if (entrada != null && !entrada.getEstado().esFinal()) {
                        entrada.error(
                                entrada.getDetalle().isEmpty()
                                        ? "No se pudo incorporar la planilla BELDELOR."
                                        : entrada.getDetalle()
                        );
                    }
                }

                Runnable continuarLote = () -> procesarSiguientePlanillaBeldelor(
                        archivos,
                        indice + 1,
                        contexto,
                        nuevasCorrectas,
                        nuevasFallidas,
                        loteSoloXls
                );

                // La siguiente planilla se procesa siempre en el hilo de Swing.
                if (SwingUtilities.isEventDispatchThread()) {
                    // When the callback arrives on the event thread, the next file starts directly
                    // inside it. If processing calls the callback synchronously, each file adds
                    // frames to the stack rather than unwinding first.
                    continuarLote.run();
                } else {
                    SwingUtilities.invokeLater(continuarLote);
                }
            }
    );
}

/**
 * Closes a finished or cancelled batch. A view refresh happens only here and only once, and only
 * when at least one file succeeded.
 */
private void finalizarLotePlanillasBeldelorConRefresco(
        ContextoLoteImportacion contexto,
        int correctas,
        int fallidas,
        boolean loteSoloXls) {

    if (contexto == null) return;
    String detalleFinal =
            "Lote XLS/XLSX finalizado. Fuentes correctas: "
            + correctas
            + "; con error: "
            + fallidas
            + ".";

    // With zero successful files there is nothing new to show, so the context is closed
    // immediately without refreshing the views.
    if (correctas <= 0) {
        finalizarContextoLoteImportacion(
                contexto,
                detalleFinal
        );
        return;
    }

    // Aquí se ejecuta el único refresco de vistas del lote completo.
    System.out.println(
            "[ImportacionXLS][HF36B] Refresco final único del lote: correctas="
            + correctas + " | fallidas=" + fallidas
    );

    contexto.setDetalleGeneral(
            "Actualizando las vistas una sola vez después del lote."
    );

    // The monitor is forced to redraw only when it is currently showing this same batch context,
    // compared by reference.
    if (ventanaMonitorImportaciones != null
            && ventanaMonitorImportaciones.getContexto() == contexto) {
        ventanaMonitorImportaciones.actualizarAhora();
    }

    // Closing the context is handed to the refresh as a callback instead of being run here, so the
    // batch is not reported as finished before the views are updated.
    Runnable finalizar = () -> finalizarContextoLoteImportacion(contexto, detalleFinal);
    // The flag was computed once from the whole selection before any file was processed, so it
    // chooses the refresh path for the entire batch.
    if (loteSoloXls) {
        refrescarVistasTrasLoteXlsDirectoAsincrono(finalizar);
    } else {
        refrescarVistasTrasLotePlanillasBeldelorAsincrono(finalizar);
    }
}
}
