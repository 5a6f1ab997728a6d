package BELDELOR;
import Controladores.DialogoAsignacionAbonadosImportacion;

import License.GeneradorCodigo;
import License.GestorActivacion;

import Modelo.Abonado;
import Modelo.ConfiguracionFuenteForense;
import Modelo.ContextoLoteImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.EventoCelda;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Servicios.ServicioAbonados;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioEventos;
import Servicios.ServicioImportacionPlanillaBeldelorXlsDirecta;
import Servicios.ServicioTrazabilidadImportacionForense;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Pantalla_Principal extends JFrame {

    private ServicioEventos servicioEventos;
    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;
    private ContextoLoteImportacion contextoLoteImportacionActivo;

    private static final class ResultadoImportacionXlsAsincrona {
        private boolean exitoso;
        private boolean cancelado;
        private int cantidadEventos;
        private String resumenAsociacion = "";
        private String mensaje = "";
        private Throwable error;
    }

    /**
     * Runs off the event thread and never throws. Every outcome, including cancellation and
     * errors, is returned in the result object, and any failure after preparation is recorded in
     * the forensic trace unless success was already recorded.
     */
    private ResultadoImportacionXlsAsincrona procesarPlanillaXlsEnSegundoPlano(File archivoXls) {
        ResultadoImportacionXlsAsincrona salida = new ResultadoImportacionXlsAsincrona();
        PreparacionImportacionForense preparacion = null;
        boolean registroForenseCompletado = false;
        // Start time for the TOTAL line logged on success.
        long inicioTotal15CM = System.nanoTime();

        try {
            // This check comes before any forensic preparation, so there is nothing to record as
            // failed yet.
            if (cancelacionLoteSolicitada()) {
                salida.cancelado = true;
                salida.mensaje = "Cancelada antes de iniciar por solicitud del operador.";
                return salida;
            }

            String modoIncorporacionLote = null;
            ContextoLoteImportacion contextoLote = contextoLoteImportacionActivo;
            // An active batch supplies the incorporation mode, so the operator is not asked again
            // for each file.
            if (contextoLote != null && contextoLote.isActivo()) {
                modoIncorporacionLote = contextoLote.obtenerModoEfectivo();
                if (contextoLote.isCancelacionSolicitada()) {
                    salida.cancelado = true;
                    salida.mensaje = "Cancelada antes de iniciar por solicitud del operador.";
                    return salida;
                }
            }

            System.out.println("[ImportacionXLS][15CM] Inicio ruta nueva PLANILLA BELDELOR XLS: "
                    + archivoXls.getName());
            // Monitor updates are posted to the event thread because this method runs in the
            // background.
            SwingUtilities.invokeLater(() -> actualizarMonitorImportacion(
                    archivoXls,
                    "XLS",
                    EstadoMonitorImportacion.VALIDANDO,
                    2,
                    0L,
                    "Preparando trazabilidad de la PLANILLA BELDELOR XLS."
            ));

            preparacion = servicioTrazabilidadImportacionForense.prepararArchivo(
                    archivoXls,
                    ConfiguracionFuenteForense.planillaEstandar("XLS"),
                    (procesados, total) -> {
                        // Validation spans 2..8 percent, and an unknown total shows 5. For
                        // example, 50 of 100 gives 2 + round(3.0) = 5.
                        int porcentaje = total.intValue() <= 0
                                ? 5
                                : 2 + (int) Math.min(6L, Math.round(procesados.intValue() * 6.0 / total.intValue()));
                        SwingUtilities.invokeLater(() -> actualizarMonitorImportacion(
                                archivoXls,
                                "XLS",
                                EstadoMonitorImportacion.VALIDANDO,
                                porcentaje,
                                procesados.intValue(),
                                total.intValue() <= 0
                                        ? "Integridad previa verificada."
                                        : "Verificando integridad forense: " + procesados + " / " + total + " evento(s)."
                        ));
                    },
                    this::cancelacionLoteSolicitada
            );

            // From here on the preparation exists, so every early exit records a failure against
            // it.
            if (cancelacionLoteSolicitada()) {
                salida.cancelado = true;
                salida.mensaje = "Importación cancelada antes de persistir el XLS.";
                registrarFalloImportacionForenseSeguro(preparacion, salida.mensaje);
                return salida;
            }

            // Without a batch mode, the operator is asked on the event thread and this thread
            // waits for the answer. A null answer means the operator cancelled.
            String modoIncorporacion = modoIncorporacionLote != null
                    ? modoIncorporacionLote
                    : ejecutarEnEdtYEsperarResultado(() -> resolverModoIncorporacionImportacion(
                            "Archivo: " + archivoXls.getName() + "\nFormato: PLANILLA BELDELOR XLS"));

            // The failure is recorded before returning, so the forensic preparation is not left
            // open.
            if (modoIncorporacion == null) {
                registrarFalloImportacionForenseSeguro(
                        preparacion,
                        "Importación cancelada por el usuario."
                );
                salida.cancelado = true;
                salida.mensaje = "Importación cancelada por el usuario.";
                return salida;
            }

            SwingUtilities.invokeLater(() -> actualizarMonitorImportacion(
                    archivoXls,
                    "XLS",
                    EstadoMonitorImportacion.IMPORTANDO,
                    10,
                    0L,
                    "Leyendo XLS y guardando los registros en la Base de Datos Local."
            ));

            ServicioImportacionPlanillaBeldelorXlsDirecta servicioDirecto
                    = new ServicioImportacionPlanillaBeldelorXlsDirecta();
            ServicioImportacionPlanillaBeldelorXlsDirecta.Resultado resultadoDirecto
                    = servicioDirecto.importar(
                            archivoXls,
                            "REEMPLAZAR".equals(modoIncorporacion),
                            this::cancelacionLoteSolicitada,
                            (procesados, total) -> {
                                // Import spans 10..78 percent, and an unknown total shows 25 with
                                // "?" as the total. For example, 500 of 1000 gives 10 + 34 = 44.
                                int porcentaje = total <= 0L ? 25
                                        : 10 + (int) Math.min(68L, Math.round(procesados * 68.0 / total));
                                String detalle = "XLS → Base de Datos Local: "
                                        + procesados + " / " + (total <= 0L ? "?" : total) + " evento(s).";
                                actualizarMonitorImportacionDiferido(
                                        archivoXls,
                                        "XLS",
                                        EstadoMonitorImportacion.IMPORTANDO,
                                        porcentaje,
                                        procesados,
                                        detalle
                                );
                            }
                    );

            if (resultadoDirecto.isCancelado()) {
                salida.cancelado = true;
                salida.mensaje = resultadoDirecto.getMensaje();
                registrarFalloImportacionForenseSeguro(preparacion, salida.mensaje);
                return salida;
            }

            if (!resultadoDirecto.isExitoso()) {
                // An empty service message falls back to the generic text. The exception reaches
                // the outer catch, which records the failure.
                throw new IllegalStateException(resultadoDirecto.getMensaje().isEmpty()
                        ? "No se pudo importar la PLANILLA BELDELOR XLS." : resultadoDirecto.getMensaje());
            }

            List<Integer> idsEventosImportados = new ArrayList<>(resultadoDirecto.getIdsEventos());
            // This throws ArithmeticException if the count exceeds the int range. The general
            // catch then records it as a failed import.
            int cantidadImportada = Math.toIntExact(resultadoDirecto.getRegistrosImportados());
            // Both batch bookkeeping steps run only after the data is persisted and before the
            // forensic record is built.
            confirmarReemplazoLoteAplicadoSiCorresponde(modoIncorporacion);
            registrarLimiteInicialLoteDesdeIdsSiCorresponde(modoIncorporacion, idsEventosImportados);

            SwingUtilities.invokeLater(() -> actualizarMonitorImportacion(
                    archivoXls,
                    "XLS",
                    EstadoMonitorImportacion.IMPORTANDO,
                    82,
                    cantidadImportada,
                    "Registrando trazabilidad forense del XLS importado."
            ));

            // The descriptor strings are stored in the forensic record, so changing them changes
            // what the trace says about how the file was processed.
            ResultadoImportacionForense resultadoForense = servicioTrazabilidadImportacionForense.construirResultadoArchivo(
                    true,
                    resultadoDirecto.getMensaje(),
                    cantidadImportada,
                    modoIncorporacion,
                    "",
                    "COLUMNAS_LEGACY_EMPRESA_CAUSA_IGNORADAS",
                    "",
                    "procesamiento=PLANILLA_BELDELOR_XLS_15CM; lectura=BIFF8_EVENT_DIRECTA; "
                    + "persistencia=BASE_DATOS_LOCAL_LOTES_1000; materializacion_eventos=NO; "
                    + "empresa=IGNORADA; causa=IGNORADA; identidad=ID_EVENTO; edt_bloqueado=NO",
                    Collections.emptyList()
            );
            resultadoForense.setRangoIdsEventosImportados(idsEventosImportados);

            String resumenAsociacion = "solo General";
            // Policy 3 skips loading events and the dialog entirely. Policy 0 also lists active
            // subscribers for manual assignment. Any other value shows the dialog with an empty
            // subscriber list.
            int politica = obtenerPoliticaAsociacionLoteActual();
            Long idImportacionOperativa = null;
            try {
                Long idFuenteForense = null;
                Long idOperacionForense = null;
                if (politica == 3) {
                    // Solo General: se registra la importación a partir de los ids,
                    // sin volver a cargar los eventos importados.
                    ServicioAbonados.ContextoAuditoria contextoAuditoria
                            = construirContextoAuditoriaAbonados(
                                    "IMPORTACION_XLS_DIRECTA",
                                    preparacion,
                                    null);
                    ServicioAsociacionAsistidaImportacion servicioAsociacion
                            = new ServicioAsociacionAsistidaImportacion(
                                    new ServicioAbonados(contextoAuditoria));
                    ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion
                            = servicioAsociacion.registrarSoloGeneralSinEventos(
                                    archivoXls,
                                    archivoXls.getName(),
                                    "PLANILLA_BELDELOR_XLS",
                                    idsEventosImportados,
                                    idFuenteForense,
                                    idOperacionForense
                            );
                    idImportacionOperativa = asociacion.getImportacion() == null
                            ? null : asociacion.getImportacion().getIdImportacion();
                } else {
                    SwingUtilities.invokeLater(() -> actualizarMonitorImportacion(
                            archivoXls,
                            "XLS",
                            EstadoMonitorImportacion.IMPORTANDO,
                            88,
                            cantidadImportada,
                            "Datos importados. Resolviendo asociación de abonados."
                    ));
                    // Created lazily, on first use.
                    if (servicioEventos == null) {
                        servicioEventos = new ServicioEventos();
                    }
                    List<EventoCelda> eventosImportados
                            = servicioEventos.listarPorIds(idsEventosImportados);
                    ServicioAsociacionAsistidaImportacion servicioConsulta
                            = new ServicioAsociacionAsistidaImportacion(
                                    new ServicioAbonados("CONSULTA_ASOCIACION_XLS_15CM"));
                    ServicioAsociacionAsistidaImportacion.AnalisisCandidatos analisis
                            = servicioConsulta.analizarCandidatos(eventosImportados);
                    List<Abonado> abonadosActivos = politica == 0
                            ? servicioConsulta.listarAbonadosActivos() : Collections.emptyList();
                    ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision
                            = ejecutarEnEdtYEsperarResultado(() -> DialogoAsignacionAbonadosImportacion.solicitar(
                                    this, archivoXls.getName(), analisis, abonadosActivos));
                    // Closing the dialog without deciding keeps the import as General only instead
                    // of discarding it.
                    if (decision == null) {
                        decision = ServicioAsociacionAsistidaImportacion.DecisionAsociacion.soloGeneral();
                    }
                    ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion
                            = registrarAsociacionAsistida(
                                    archivoXls,
                                    archivoXls.getName(),
                                    "PLANILLA_BELDELOR_XLS",
                                    eventosImportados,
                                    idsEventosImportados,
                                    decision,
                                    preparacion,
                                    null
                            );
                    idImportacionOperativa = asociacion.getImportacion() == null
                            ? null : asociacion.getImportacion().getIdImportacion();
                    resumenAsociacion = asociacion.isSoloGeneral() ? "solo General"
                            : asociacion.getCantidadAbonados() + " abonado(s), "
                            + asociacion.getCantidadRelacionesAsignadas() + " relación(es)";
                }
            } catch (Exception exAsociacion) {
                // When the forensic session is active and requires general atomicity, an
                // association failure fails the whole import through the outer catch. Otherwise
                // the data stays imported and only the association is reported as pending.
                if (preparacion != null && preparacion.isActiva() && preparacion.isAtomicidadGeneral()) {
                    throw new IllegalStateException(
                            "Falló la asociación crítica del XLS dentro de la sesión forense.",
                            exAsociacion);
                }
                Logger.getLogger(Pantalla_Principal.class.getName()).log(
                        Level.WARNING,
                        "La PLANILLA BELDELOR XLS fue importada, pero la asociación posterior de abonados no pudo completarse.",
                        exAsociacion
                );
                resumenAsociacion = "General importado; asociación pendiente";
            }

            // The operational import id is checked against the preparation before success is
            // recorded.
            idImportacionOperativa = validarIdImportacionOperativaForense(
                    preparacion, idImportacionOperativa);
            RegistroOperacionImportacionForense registroForense
                    = servicioTrazabilidadImportacionForense.registrarExito(
                            preparacion, resultadoForense, idImportacionOperativa);
            validarRegistroForenseConfirmado(preparacion, registroForense);
            // This is set right after the success record is confirmed, so the catches below never
            // record a failure on top of it.
            registroForenseCompletado = true;
            salida.exitoso = true;
            salida.cantidadEventos = cantidadImportada;
            salida.resumenAsociacion = resumenAsociacion;
            salida.mensaje = "PLANILLA BELDELOR XLS importada correctamente. "
                    + "Empresa y Causa fueron ignoradas.";
            System.out.println("[ImportacionXLS][15CM][TIEMPO] TOTAL="
                    + ((System.nanoTime() - inicioTotal15CM) / 1_000_000L)
                    + " ms | archivo=" + archivoXls.getName()
                    + " | eventos=" + cantidadImportada);
            return salida;
        } catch (CancellationException ex) {
            salida.cancelado = true;
            salida.error = null;
            salida.mensaje = "Importación cancelada por el operador.";
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(preparacion, salida.mensaje);
            }
            return salida;
        } catch (Exception ex) {
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(
                        preparacion,
                        "No se pudo importar la PLANILLA BELDELOR XLS: " + ex.getMessage()
                );
            }
            salida.error = ex;
            // Exceptions without a message fall back to toString so the operator still sees the
            // type.
            salida.mensaje = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            return salida;
        }
    }

    /**
     * Holds the company and cause data entered in the interface. Empty strings are the defaults,
     * and cancelado marks an abandoned dialog.
     */
    private static final class DatosGeneralesImportacionUI {
        private String empresa = "";
        private String causa = "";
        private boolean cancelado = false;
    }

    private static final class DatosLoteCDUI {
        private String causa = "-";
        /**
         * LinkedHashMap keeps entries in the order they were added.
         */
        private final Map<String, String> prestatariasPorAbonado = new LinkedHashMap<>();
        private boolean cancelado = false;
    }

    /**
     * Defaults mean continue, with no declared cause and validation "NO_APLICA".
     */
    private static final class ValidacionCausaImportacionUI {
        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }

    /**
     * Modal activation dialog. Returns true only when GestorActivacion accepts the entered code.
     * Cancel or closing the window returns false.
     */
    public static boolean mostrarDialogoActivacion() {
        String codigoUnico = GeneradorCodigo.obtenerCodigoUnico();

        JLabel lblInstruccion = new JLabel(
                "<html><div style='text-align: center;'>🛈 <b>Este es su código de identificación.</b><br>"
                + "Envíelo mediante el formulario o por correo.<br>"
                + "Recibirá luego un <b>código de activación</b> que debe ingresar más abajo.</div></html>"
        );
        lblInstruccion.setFont(new Font("SansSerif", Font.PLAIN, 14));
        lblInstruccion.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel lblTitulo = new JLabel("Código de identificación:");
        lblTitulo.setFont(new Font("SansSerif", Font.BOLD, 15));
        lblTitulo.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel lblCodigo = new JLabel(codigoUnico);
        lblCodigo.setFont(new Font("Monospaced", Font.BOLD, 18));
        lblCodigo.setAlignmentX(Component.CENTER_ALIGNMENT);
        lblCodigo.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));

        JButton btnCopiar = new JButton("Copiar código");
        btnCopiar.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(codigoUnico), null);
            JOptionPane.showMessageDialog(null, "Código copiado al portapapeles.");
        });
        Box filaCopiar = Box.createHorizontalBox();
        filaCopiar.add(Box.createHorizontalGlue());
        filaCopiar.add(btnCopiar);
        filaCopiar.add(Box.createHorizontalGlue());

        JButton btnIrFormulario = new JButton("Ir al formulario");
        btnIrFormulario.addActionListener(e -> {
            try {
                Desktop.getDesktop().browse(new URI("https://formulario.example/solicitud"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "No se pudo abrir el navegador.");
            }
        });

        JButton btnCorreo = new JButton("Enviar por correo");
        btnCorreo.addActionListener(e -> {
            try {
                String destinatario = "registro@licencias.example";
                String asunto = URLEncoder.encode("Activación BELDELOR", StandardCharsets.UTF_8.toString());
                String cuerpoPlano = "Estimado equipo de BELDELOR,\n\n"
                        + "Solicito la activación de mi sistema.\n\n"
                        + "Código de identificación:\n" + codigoUnico + "\n\n"
                        + "Nombre:\nInstitución:\nCorreo de contacto:\n\n"
                        + "Muchas gracias.";
                String cuerpo = URLEncoder.encode(cuerpoPlano, StandardCharsets.UTF_8.toString())
                        .replace("+", "%20");
                Desktop.getDesktop().mail(new URI("mailto:" + destinatario
                        + "?subject=" + asunto + "&body=" + cuerpo));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(
                        null,
                        "No se pudo abrir el cliente de correo.\nEnvíe un mail a registro@licencias.example con su código."
                );
            }
        });

        Box filaBotones = Box.createHorizontalBox();
        filaBotones.add(Box.createHorizontalGlue());
        filaBotones.add(btnIrFormulario);
        filaBotones.add(Box.createHorizontalStrut(10));
        filaBotones.add(btnCorreo);
        filaBotones.add(Box.createHorizontalGlue());

        JLabel lblActivacion = new JLabel("🔒 Código de activación recibido:");
        lblActivacion.setFont(new Font("SansSerif", Font.BOLD, 15));
        lblActivacion.setAlignmentX(Component.CENTER_ALIGNMENT);

        JTextField txtCodigoUsuario = new JTextField();
        // Without a maximum size, BoxLayout would stretch the field to the full width and height
        // of the panel.
        txtCodigoUsuario.setMaximumSize(new Dimension(300, 28));

        JButton btnAceptar = new JButton("Aceptar");
        JButton btnCancelar = new JButton("Cancelar");

        // A one-element array lets the listener lambda set the result, since captured locals must
        // be effectively final.
        final boolean[] activado = {false};

        btnAceptar.addActionListener(e -> {
            String codigoIngresado = txtCodigoUsuario.getText().trim();
            // The identification code is rejected, ignoring case, before it reaches validation.
            // This catches pasting the wrong code into the field.
            if (codigoIngresado.equalsIgnoreCase(codigoUnico)) {
                JOptionPane.showMessageDialog(
                        null,
                        "Ese es el código de identificación, no el de activación.",
                        "Código incorrecto",
                        JOptionPane.WARNING_MESSAGE
                );
                return;
            }
            if (GestorActivacion.validarYGuardarCodigo(codigoIngresado)) {
                JOptionPane.showMessageDialog(null, "✅ Activación exitosa. Gracias por utilizar BELDELOR.");
                activado[0] = true;
                // Disposing the dialog ends the blocking setVisible call, so the method returns
                // with activado already true.
                SwingUtilities.getWindowAncestor(btnAceptar).dispose();
            } else {
                JOptionPane.showMessageDialog(null, "❌ Código incorrecto. Intente nuevamente.");
            }
        });
        btnCancelar.addActionListener(e -> SwingUtilities.getWindowAncestor(btnCancelar).dispose());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        panel.add(lblInstruccion);
        panel.add(Box.createVerticalStrut(15));
        panel.add(lblTitulo);
        panel.add(lblCodigo);
        panel.add(Box.createVerticalStrut(10));
        panel.add(filaCopiar);
        panel.add(Box.createVerticalStrut(10));
        panel.add(filaBotones);
        panel.add(Box.createVerticalStrut(15));
        panel.add(lblActivacion);
        panel.add(txtCodigoUsuario);
        panel.add(Box.createVerticalStrut(15));

        Box filaFinal = Box.createHorizontalBox();
        filaFinal.add(Box.createHorizontalGlue());
        filaFinal.add(btnAceptar);
        filaFinal.add(Box.createHorizontalStrut(10));
        filaFinal.add(btnCancelar);
        filaFinal.add(Box.createHorizontalGlue());

        panel.add(filaFinal);

        // With a null owner and modal set to true, setVisible blocks the caller until one of the
        // buttons or the window close disposes the dialog.
        JDialog dialog = new JDialog((Frame) null, "Activación de BELDELOR", true);
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

        return activado[0];
    }
}
