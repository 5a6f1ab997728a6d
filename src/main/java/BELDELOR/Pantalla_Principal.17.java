package BELDELOR;
import Mibelio.ImportadorCarpetaAudio;
import Mibelio.ImportadorCarpetaSMS;
import Mibelio.ImportadorSMS;
import Mibelio.ResultadoImportacionCarpeta;
import Mibelio.ResultadoImportacionEventos;
import Mibelio.ServicioImportacionCarpetas;
import Modelo.ConfiguracionFuenteForense;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.FamiliaFormatoForense;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioBusquedaTabla;
import Servicios.ServicioDuplicidadImportacionForense;
import Servicios.ServicioTabla;
import Servicios.ServicioTrazabilidadImportacionForense;
import java.awt.Color;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Pantalla principal de BELDELOR.
 */
public class Pantalla_Principal extends JFrame {

    /**
     * Services and importers are created lazily on first use by the import methods.
     */
    private ServicioTabla servicioTabla;
    private ServicioBusquedaTabla servicioBusquedaTabla;
    private ServicioImportacionCarpetas servicioImportacionCarpetas;
    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;

    private ImportadorSMS importadorSMS;
    private ImportadorCarpetaAudio importadorCarpetaAudio;
    private ImportadorCarpetaSMS importadorCarpetaSMS;

    private boolean busquedaActiva = false;

    /**
     * Result of the cause validation. By default it lets the import continue with no declared
     * cause and validation "NO_APLICA".
     */
    private static final class ValidacionCausaImportacionUI {
        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }

    private JTable PlanillaPPal;

    /**
     * Imports one SMS text file. It returns true only after the events are persisted and the
     * forensic success record is confirmed. Every cancellation or error returns false, with one
     * forensic outcome per preparation.
     */
    private boolean importarDesdeArchivoSMS(File fichero, String causa, String prestataria) {
        PreparacionImportacionForense preparacion = null;
        boolean registroForenseCompletado = false;
        // This default is overwritten before persistence, and null there means cancellation.
        String modoIncorporacion = "AGREGAR";
        // This is called outside the try block, so an exception here leaves the method directly
        // instead of being reported through the catch.
        actualizarMonitorImportacion(fichero, "SMS", EstadoMonitorImportacion.IMPORTANDO, -1, 0L, "Leyendo y normalizando el archivo SMS.");
        try {
            if (servicioTabla == null) {
                servicioTabla = new ServicioTabla();
            }
            if (servicioBusquedaTabla == null) {
                servicioBusquedaTabla = new ServicioBusquedaTabla();
            }
            if (importadorSMS == null) {
                importadorSMS = new ImportadorSMS();
            }

            // The filter is removed before obtenerSiguienteOrden reads the table, so the starting
            // order is taken with no search filter applied. The local flag is reset together with
            // it.
            if (busquedaActiva || servicioBusquedaTabla.tieneFiltroActivo(PlanillaPPal)) {
                servicioBusquedaTabla.quitarFiltroBusqueda(PlanillaPPal);
                busquedaActiva = false;
            }

            // The preparation is created before any reading. If this call throws, preparacion is
            // still null when the catch block registers the failure.
            preparacion = servicioTrazabilidadImportacionForense.prepararArchivo(
                    fichero,
                    ConfiguracionFuenteForense.archivoTextoCompatible("TXT")
            );
            // The importer always receives an empty cause and provider, whatever the caller
            // passed. The declared cause written to the forensic result comes from the validation
            // step instead.
            causa = "";
            prestataria = "";

            // The order is read after the filter is cleared and before importing, so the new
            // events are numbered from the next free position of the table.
            int ordenInicial = servicioTabla.obtenerSiguienteOrden(PlanillaPPal);

            ResultadoImportacionEventos resultado = importadorSMS.importar(
                    fichero,
                    causa,
                    prestataria,
                    ordenInicial
            );

            // A null result and an unsuccessful one are both treated as failure. The detail text
            // changes, and the method returns false after a single failure record.
            if (resultado == null || !resultado.isExitoso()) {
                String detalle = resultado == null
                        ? "El importador devolvió un resultado nulo."
                        : resultado.getDetalleErrores();
                registrarFalloImportacionForenseSeguro(preparacion, detalle);
                JOptionPane.showMessageDialog(
                        this,
                        "No se pudo importar el archivo SMS.\n\n" + detalle,
                        "BELDELOR - Importación SMS",
                        JOptionPane.ERROR_MESSAGE
                );
                return false;
            }

            ValidacionCausaImportacionUI validacion =
                    validarCausaEventosForense(preparacion, resultado.getEventos());
            // A cancelled validation is recorded as a forensic failure. Nothing has been persisted
            // at this point.
            if (!validacion.continuar) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada durante la validación forense.");
                return false;
            }

            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision =
                    solicitarDecisionAsociacionAsistida(fichero.getName(), resultado.getEventos());
            // A null decision means the association step was cancelled. Only this cancellation
            // also marks the monitor entry as cancelled, and the entry may be absent.
            if (decision == null) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada durante la asociación de abonados.");
                EntradaMonitorImportacion entrada =
                        obtenerEntradaMonitorImportacion(fichero, "SMS");
                if (entrada != null) {
                    entrada.cancelar("Cancelada durante la asociación de abonados.");
                }
                return false;
            }

            modoIncorporacion = resolverModoIncorporacionImportacion(
                    "Archivo: " + fichero.getName()
                    + "\nRegistros importables: "
                    + resultado.getCantidadEventos());
            // Null means the user cancelled. Nothing has been persisted yet, so only a failure
            // record is written.
            if (modoIncorporacion == null) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada por el usuario.");
                return false;
            }

            // Events are persisted before the association is registered, because the association
            // step receives the ids produced here.
            List<Integer> idsEventosImportados =
                    persistirEventosImportadosCentralizado(resultado.getEventos(),
                            modoIncorporacion, fichero.getName());

            ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion =
                    registrarAsociacionAsistida(fichero,
                            fichero.getName(),
                            "SMS_COMPATIBLE",
                            resultado.getEventos(),
                            idsEventosImportados,
                            decision,
                            preparacion,
                            null);
            // A null id is passed when the association produced no import record.
            Long idImportacionOperativa = validarIdImportacionOperativaForense(
                    preparacion,
                    asociacion.getImportacion() == null
                            ? null
                            : asociacion.getImportacion().getIdImportacion());

            ResultadoImportacionForense resultadoForense =
                    servicioTrazabilidadImportacionForense
                            .construirResultadoArchivo(true, resultado.getMensaje(),
                                    resultado.getCantidadEventos(),
                                    modoIncorporacion,
                                    validacion.causaDeclarada,
                                    validacion.validacion,
                                    validacion.motivoExcepcion,
                                    "formato_detectado=TXT_SMS_COMPATIBLE",
                                    resultado.getErrores());
            RegistroOperacionImportacionForense registroForense =
                    servicioTrazabilidadImportacionForense
                            .registrarExito(preparacion, resultadoForense,
                                    idImportacionOperativa);
            validarRegistroForenseConfirmado(preparacion, registroForense);
            // The flag is set only after the success record is confirmed. Any exception up to here
            // registers a forensic failure in the catch block. Exceptions from the reload, audit,
            // status or monitor calls that follow do not register a second outcome for the same
            // preparation, though the method still returns false.
            registroForenseCompletado = true;
            recargarTabla();

            registrarAuditoria("IMPORTACION",
                    "IMPORTAR_SMS",
                    "Archivo SMS compatible importado: " + fichero.getName(),
                    resultado.getCantidadEventos());

            mostrarEstado("SMS importado: " + resultado.getCantidadEventos()
                    + " registro(s), "
                    + (asociacion.isSoloGeneral()
                            ? "solo General."
                            : asociacion.getCantidadAbonados() + " abonado(s)."),
                    Color.BLUE);
            completarMonitorImportacion(fichero, "SMS", resultado.getCantidadEventos(),
                    "Importación SMS finalizada correctamente.");

            return true;

        } catch (Exception ex) {
            // Once a success record exists, a failure must not be registered over it. The error is
            // still logged, shown and marked on the monitor.
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "No se pudo importar el archivo SMS: " + ex.getMessage());
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo importar el archivo SMS.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE
            );
            marcarErrorMonitorImportacion(fichero, "SMS", ex.getMessage());
            return false;
        }
    }

    /**
     * Imports an audio folder. It follows the same order as the single-file SMS import, and also
     * handles duplicate-path rejections and the folder result.
     */
    private boolean importarDesdeCarpetaAudio(File carpetaAudio, String causa, String prestataria) {
        PreparacionImportacionForense preparacion = null;
        boolean registroForenseCompletado = false;
        String modoIncorporacion = "AGREGAR";
        actualizarMonitorImportacion(carpetaAudio, "CARPETA AUDIO", EstadoMonitorImportacion.IMPORTANDO, -1, 0L, "Leyendo la carpeta Audio.");
        try {
            if (servicioTabla == null) {
                servicioTabla = new ServicioTabla();
            }
            if (servicioImportacionCarpetas == null) {
                servicioImportacionCarpetas = new ServicioImportacionCarpetas();
            }
            if (importadorCarpetaAudio == null) {
                importadorCarpetaAudio = new ImportadorCarpetaAudio();
            }

            prepararTablaParaImportacion();
            preparacion = servicioTrazabilidadImportacionForense.prepararCarpeta(
                    carpetaAudio,
                    ConfiguracionFuenteForense.carpeta("CARPETA_ESTRUCTURADA",
                            FamiliaFormatoForense.CARPETA_ESTRUCTURADA,
                            "DIR-TXT-002",
                            "Carpeta estructurada de archivos de audio")
            );
            // The importer always receives an empty cause and provider. The declared cause stored
            // in the forensic result comes from validarCausaEventosForense.
            causa = "";
            prestataria = "";

            int ordenInicial = servicioTabla.obtenerSiguienteOrden(PlanillaPPal);

            // The paths rejected for this preparation are passed to the importer. Their count
            // later decides whether the monitor reports a PARCIAL import.
            ResultadoImportacionCarpeta resultado = importadorCarpetaAudio.importar(
                    carpetaAudio,
                    causa,
                    prestataria,
                    ordenInicial,
                    ServicioDuplicidadImportacionForense.rutasRechazadas(preparacion)
            );

            // A null result and an unsuccessful one are both treated as failure, unless the
            // duplicate-only case below closes the folder first.
            if (resultado == null || !resultado.isExitoso()) {
                // When this call returns true it has closed the folder itself. No failure record
                // or warning dialog is produced here, so the same preparation does not get two
                // outcomes.
                if (cerrarCarpetaSinEventosDuplicados15DK(preparacion, resultado,
                        carpetaAudio, "CARPETA AUDIO")) {
                    return false;
                }
                String detalle = resultado == null
                        ? "Resultado nulo." : resultado.construirResumen();
                registrarFalloImportacionForenseSeguro(preparacion, detalle);
                JOptionPane.showMessageDialog(
                        this,
                        "No se importaron registros desde la carpeta Audio.\n\n"
                        + detalle,
                        "BELDELOR - Importación Audio",
                        JOptionPane.WARNING_MESSAGE
                );
                return false;
            }

            ValidacionCausaImportacionUI validacion =
                    validarCausaEventosForense(preparacion, resultado.getEventos());
            if (!validacion.continuar) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Cancelada durante la validación forense.");
                return false;
            }

            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision =
                    solicitarDecisionAsociacionAsistida(carpetaAudio.getName(),
                            resultado.getEventos());
            // A null decision means the association step was cancelled. The monitor entry is
            // cancelled too, if it exists.
            if (decision == null) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada durante la asociación de abonados.");
                EntradaMonitorImportacion entrada =
                        obtenerEntradaMonitorImportacion(carpetaAudio, "CARPETA AUDIO");
                if (entrada != null) {
                    entrada.cancelar("Cancelada durante la asociación de abonados.");
                }
                return false;
            }

            modoIncorporacion = resolverModoIncorporacionImportacion(
                    "Fuente: " + carpetaAudio.getName()
                    + "\nRegistros importables: "
                    + resultado.getCantidadEventos());
            if (modoIncorporacion == null) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada por el usuario.");
                return false;
            }

            List<Integer> idsEventosImportados =
                    persistirEventosImportadosCentralizado(resultado.getEventos(),
                            modoIncorporacion, carpetaAudio.getName());
            // The folder result is applied to the preparation after persistence, and before the
            // association and the forensic result are built from it.
            servicioTrazabilidadImportacionForense.aplicarResultadoCarpeta(preparacion, resultado);

            ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion =
                    registrarAsociacionAsistida(carpetaAudio,
                            carpetaAudio.getName(),
                            "CARPETA_AUDIO",
                            resultado.getEventos(),
                            idsEventosImportados,
                            decision,
                            preparacion,
                            null);
            Long idImportacionOperativa = validarIdImportacionOperativaForense(
                    preparacion,
                    asociacion.getImportacion() == null
                            ? null
                            : asociacion.getImportacion().getIdImportacion());

            ResultadoImportacionForense resultadoForense =
                    servicioTrazabilidadImportacionForense
                            .construirResultadoCarpeta(resultado, modoIncorporacion,
                                    validacion.causaDeclarada,
                                    validacion.validacion,
                                    validacion.motivoExcepcion,
                                    "estructura=CARPETA_AUDIO");
            RegistroOperacionImportacionForense registroForense =
                    servicioTrazabilidadImportacionForense
                            .registrarExito(preparacion, resultadoForense,
                                    idImportacionOperativa);
            validarRegistroForenseConfirmado(preparacion, registroForense);
            registroForenseCompletado = true;
            // Child states are published only after the success record is confirmed.
            publicarEstadosHijosCarpeta15DK(preparacion);
            recargarTabla();
            // The dialog is optional. When any file was omitted it becomes a warning, and the
            // status line below turns orange.
            if (mostrarDialogosIndividualesImportacion()) {
                JOptionPane.showMessageDialog(
                        this,
                        resultado.getArchivosOmitidos() > 0
                        ? "Importación finalizada con observaciones.\n\n"
                        + resultado.construirResumen()
                        : "Importación finalizada correctamente.\n\n"
                        + resultado.construirResumen(),
                        "BELDELOR - Importación Audio",
                        resultado.getArchivosOmitidos() > 0
                        ? JOptionPane.WARNING_MESSAGE
                        : JOptionPane.INFORMATION_MESSAGE
                );
            }

            mostrarEstado("Importación Audio finalizada. Registros: "
                    + resultado.getCantidadEventos() + "; "
                    + (asociacion.isSoloGeneral()
                            ? "solo General."
                            : asociacion.getCantidadAbonados() + " abonado(s)."),
                    resultado.getArchivosOmitidos() > 0
                    ? Color.ORANGE
                    : Color.BLUE);
            // Rejected and omitted files are counted separately: omitted files decide the dialog
            // type and status colour, rejected files decide this text. For example, 2 rejected and
            // 40 events give "Importación PARCIAL: 2 archivo(s) RECHAZADOS por duplicidad; 40
            // registros incorporados."
            completarMonitorImportacion(carpetaAudio, "CARPETA AUDIO",
                    resultado.getCantidadEventos(),
                    resultado.getArchivosRechazados() > 0
                    ? "Importación PARCIAL: "
                    + resultado.getArchivosRechazados()
                    + " archivo(s) RECHAZADOS por duplicidad; "
                    + resultado.getCantidadEventos()
                    + " registros incorporados."
                    : "Importación de carpeta Audio finalizada correctamente.");

            return true;

        } catch (Exception ex) {
            // Duplicity rejections are handled first. When that call takes the exception, nothing
            // is registered, logged or shown here, and the monitor is not marked with an error.
            if (atenderRechazoDuplicidad15DHA(ex, carpetaAudio, "CARPETA AUDIO")) {
                return false;
            }
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "No se pudo importar la carpeta Audio: " + ex.getMessage());
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo importar la carpeta Audio.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE
            );
            marcarErrorMonitorImportacion(carpetaAudio, "CARPETA AUDIO", ex.getMessage());
            return false;
        }
    }

    /**
     * Imports an SMS folder. It follows the same steps as the audio folder, with its own source
     * code and structure label.
     */
    private boolean importarDesdeCarpetaSMS(File carpetaSMS, String causa, String prestataria) {
        PreparacionImportacionForense preparacion = null;
        boolean registroForenseCompletado = false;
        String modoIncorporacion = "AGREGAR";
        actualizarMonitorImportacion(carpetaSMS, "CARPETA SMS", EstadoMonitorImportacion.IMPORTANDO, -1, 0L, "Leyendo la carpeta SMS.");
        try {
            if (servicioTabla == null) {
                servicioTabla = new ServicioTabla();
            }
            if (servicioImportacionCarpetas == null) {
                servicioImportacionCarpetas = new ServicioImportacionCarpetas();
            }
            if (importadorCarpetaSMS == null) {
                importadorCarpetaSMS = new ImportadorCarpetaSMS();
            }

            prepararTablaParaImportacion();
            preparacion = servicioTrazabilidadImportacionForense.prepararCarpeta(
                    carpetaSMS,
                    ConfiguracionFuenteForense.carpeta("CARPETA_ESTRUCTURADA",
                            FamiliaFormatoForense.CARPETA_ESTRUCTURADA,
                            "DIR-TXT-003",
                            "Carpeta estructurada de archivos de mensajería")
            );
            // The importer always receives an empty cause and provider. The declared cause stored
            // in the forensic result comes from validarCausaEventosForense.
            causa = "";
            prestataria = "";

            int ordenInicial = servicioTabla.obtenerSiguienteOrden(PlanillaPPal);

            // The paths rejected for this preparation are passed to the importer. Their count
            // later decides whether the monitor reports a PARCIAL import.
            ResultadoImportacionCarpeta resultado = importadorCarpetaSMS.importar(
                    carpetaSMS,
                    causa,
                    prestataria,
                    ordenInicial,
                    ServicioDuplicidadImportacionForense.rutasRechazadas(preparacion)
            );

            if (resultado == null || !resultado.isExitoso()) {
                // When this call returns true it has closed the folder itself. No failure record
                // or warning dialog is produced here.
                if (cerrarCarpetaSinEventosDuplicados15DK(preparacion, resultado,
                        carpetaSMS, "CARPETA SMS")) {
                    return false;
                }
                String detalle = resultado == null
                        ? "Resultado nulo." : resultado.construirResumen();
                registrarFalloImportacionForenseSeguro(preparacion, detalle);
                JOptionPane.showMessageDialog(
                        this,
                        "No se importaron registros desde la carpeta SMS.\n\n"
                        + detalle,
                        "BELDELOR - Importación SMS",
                        JOptionPane.WARNING_MESSAGE
                );
                return false;
            }

            ValidacionCausaImportacionUI validacion =
                    validarCausaEventosForense(preparacion, resultado.getEventos());
            if (!validacion.continuar) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Cancelada durante la validación forense.");
                return false;
            }

            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision =
                    solicitarDecisionAsociacionAsistida(carpetaSMS.getName(), resultado.getEventos());
            // A null decision means the association step was cancelled. The monitor entry is
            // cancelled too, if it exists.
            if (decision == null) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada durante la asociación de abonados.");
                EntradaMonitorImportacion entrada =
                        obtenerEntradaMonitorImportacion(carpetaSMS, "CARPETA SMS");
                if (entrada != null) {
                    entrada.cancelar("Cancelada durante la asociación de abonados.");
                }
                return false;
            }

            modoIncorporacion = resolverModoIncorporacionImportacion(
                    "Fuente: " + carpetaSMS.getName()
                    + "\nRegistros importables: "
                    + resultado.getCantidadEventos());
            if (modoIncorporacion == null) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada por el usuario.");
                return false;
            }

            List<Integer> idsEventosImportados =
                    persistirEventosImportadosCentralizado(resultado.getEventos(),
                            modoIncorporacion, carpetaSMS.getName());
            servicioTrazabilidadImportacionForense.aplicarResultadoCarpeta(preparacion, resultado);

            ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion =
                    registrarAsociacionAsistida(carpetaSMS,
                            carpetaSMS.getName(),
                            "CARPETA_SMS",
                            resultado.getEventos(),
                            idsEventosImportados,
                            decision,
                            preparacion,
                            null);
            Long idImportacionOperativa = validarIdImportacionOperativaForense(
                    preparacion,
                    asociacion.getImportacion() == null
                            ? null
                            : asociacion.getImportacion().getIdImportacion());

            ResultadoImportacionForense resultadoForense =
                    servicioTrazabilidadImportacionForense
                            .construirResultadoCarpeta(resultado, modoIncorporacion,
                                    validacion.causaDeclarada,
                                    validacion.validacion,
                                    validacion.motivoExcepcion,
                                    "estructura=CARPETA_MENSAJERIA");
            RegistroOperacionImportacionForense registroForense =
                    servicioTrazabilidadImportacionForense
                            .registrarExito(preparacion, resultadoForense,
                                    idImportacionOperativa);
            validarRegistroForenseConfirmado(preparacion, registroForense);
            registroForenseCompletado = true;
            // Child states are published only after the success record is confirmed.
            publicarEstadosHijosCarpeta15DK(preparacion);
            recargarTabla();
            // The dialog is optional. When any file was omitted it becomes a warning, and the
            // status line below turns orange.
            if (mostrarDialogosIndividualesImportacion()) {
                JOptionPane.showMessageDialog(
                        this,
                        resultado.getArchivosOmitidos() > 0
                        ? "Importación finalizada con observaciones.\n\n"
                        + resultado.construirResumen()
                        : "Importación finalizada correctamente.\n\n"
                        + resultado.construirResumen(),
                        "BELDELOR - Importación SMS",
                        resultado.getArchivosOmitidos() > 0
                        ? JOptionPane.WARNING_MESSAGE
                        : JOptionPane.INFORMATION_MESSAGE
                );
            }

            mostrarEstado("Importación SMS finalizada. Registros: "
                    + resultado.getCantidadEventos() + "; "
                    + (asociacion.isSoloGeneral()
                            ? "solo General."
                            : asociacion.getCantidadAbonados() + " abonado(s)."),
                    resultado.getArchivosOmitidos() > 0
                    ? Color.ORANGE
                    : Color.BLUE);
            // Rejected and omitted files are counted separately: omitted files decide the dialog
            // type and status colour, rejected files decide this text. For example, 3 rejected and
            // 10 events give "Importación PARCIAL: 3 archivo(s) RECHAZADOS por duplicidad; 10
            // registros incorporados."
            completarMonitorImportacion(carpetaSMS, "CARPETA SMS",
                    resultado.getCantidadEventos(),
                    resultado.getArchivosRechazados() > 0
                    ? "Importación PARCIAL: "
                    + resultado.getArchivosRechazados()
                    + " archivo(s) RECHAZADOS por duplicidad; "
                    + resultado.getCantidadEventos()
                    + " registros incorporados."
                    : "Importación de carpeta SMS finalizada correctamente.");

            return true;

        } catch (Exception ex) {
            if (atenderRechazoDuplicidad15DHA(ex, carpetaSMS, "CARPETA SMS")) {
                return false;
            }
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "No se pudo importar la carpeta SMS: " + ex.getMessage());
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo importar la carpeta SMS.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE
            );
            marcarErrorMonitorImportacion(carpetaSMS, "CARPETA SMS", ex.getMessage());
            return false;
        }
    }

    /**
     * A missing path, or one that is not a directory, is rejected with a dialog. A valid folder is
     * processed as a one-element batch.
     */
    private boolean pedirCausaYProcesarCD(File carpetaCD) {
        if (carpetaCD == null || !carpetaCD.exists() || !carpetaCD.isDirectory()) {
            JOptionPane.showMessageDialog(
                    this,
                    "La carpeta seleccionada no es válida.",
                    "BELDELOR - Importación",
                    JOptionPane.ERROR_MESSAGE
            );
            return false;
        }

        return procesarLoteCarpetasCD(Collections.singletonList(carpetaCD));
    }

    private boolean esCarpetaCDEstructurada(File carpeta) {
        // A null, missing or non-directory path is never structured.
        if (carpeta == null || !carpeta.exists() || !carpeta.isDirectory()) {
            return false;
        }

        // Una carpeta de CD estructurada se reconoce por su archivo de datos de la causa
        File datosCausa = new File(carpeta, "DatosCausa.txt");
        // Both checks are needed: a directory named DatosCausa.txt does not mark the folder as
        // structured.
        return datosCausa.exists() && datosCausa.isFile();
    }
}
