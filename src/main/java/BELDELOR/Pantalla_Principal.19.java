package BELDELOR;

import Herramientas.AdaptadorPlanillaEmpresa563043;
import Herramientas.AdaptadorPlanillaOperador;
import Mibelio.ImportadorCarpetaGenerica;
import Mibelio.ImportadorXLSX;
import Mibelio.InspectorLibroBeldelorXLSXStreaming;
import Mibelio.PlanificadorImportacionRecursiva;
import Mibelio.ResultadoImportacionCarpeta;
import Mibelio.ServicioImportacionCarpetas;
import Modelo.ConfiguracionFuenteForense;
import Modelo.ContextoLoteImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.FamiliaFormatoForense;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioDuplicidadImportacionForense;
import Servicios.ServicioTabla;
import Servicios.ServicioTrazabilidadImportacionForense;
import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Main window. Imports folders and files, whether chosen or dropped, and records each folder
 * import in forensic traceability.
 */
public class Pantalla_Principal extends javax.swing.JFrame {

    private ServicioTabla servicioTabla;
    private ServicioImportacionCarpetas servicioImportacionCarpetas;
    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;
    private ImportadorCarpetaGenerica importadorCarpetaGenerica;
    private ImportadorXLSX importadorXLSX;
    /**
     * Guards inicializarDragAndDrop so drop targets are registered only once.
     */
    private boolean dragAndDropInicializado = false;

    /** Metadatos generales de una incorporación. */
    private static final class DatosGeneralesImportacionUI {
        /**
         * Empty values and cancelado false are what a caller sees unless the dialog fills them in.
         */
        private String empresa = "";
        private String causa = "";
        private boolean cancelado = false;
    }

    /** Resultado de la validación causal de una fuente. */
    private static final class ValidacionCausaImportacionUI {
        /**
         * Defaults let the import continue with no declared cause and validation "NO_APLICA".
         * importarCarpetaGenerica copies these three strings into the forensic result.
         */
        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }

    private javax.swing.JTable PlanillaPPal;
    private javax.swing.JTabbedPane TabCentral;
    private javax.swing.JPanel panelAreaCargaDatos;

    /**
     * Importación de carpeta genérica integrada con la trazabilidad forense. La
     * preparación se abre antes de importar y el éxito se registra tras persistir
     * los eventos, antes de recargar la tabla.
     */
    private boolean importarCarpetaGenerica(File carpeta, String causa, String prestataria) {
        // Stays null if the work before prepararCarpeta throws. In that case the catch block
        // passes null to registrarFalloImportacionForenseSeguro.
        PreparacionImportacionForense preparacion = null;
        // Set only after registrarExito returns and its confirmation passes. From then on the
        // catch block no longer records a failure, so a later error (publishing child states,
        // reloading the table, updating the status) cannot mark a registered import as failed.
        boolean registroForenseCompletado = false;
        // Overwritten by the user's choice before persistence. A null from that choice means
        // cancellation.
        String modoIncorporacion = "AGREGAR";
        actualizarMonitorImportacion(carpeta, "CARPETA GENÉRICA",
            EstadoMonitorImportacion.IMPORTANDO, -1, 0L,
            "Leyendo la carpeta genérica.");
        try {
            if (this.importadorCarpetaGenerica == null) {
                this.importadorCarpetaGenerica = new ImportadorCarpetaGenerica();
            }
            if (this.servicioImportacionCarpetas == null) {
                this.servicioImportacionCarpetas = new ServicioImportacionCarpetas();
            }

            if (this.servicioTabla == null) {
                this.servicioTabla = new ServicioTabla();
            }

            // Done before the next order number is read.
            prepararTablaParaImportacion();

            // Preparación forense previa a la importación operativa.
                preparacion = this.servicioTrazabilidadImportacionForense
                    .prepararCarpeta(carpeta, ConfiguracionFuenteForense.carpeta(
                        "CARPETA_GENERICA", FamiliaFormatoForense.CARPETA_GENERICA,
                        "DIR-GEN-001", "Carpeta genérica con archivos compatibles"));

            /* Metadatos fuera de carpetas estructuradas: el nombre de carpeta
               nunca se usa como causa o empresa. */
            causa = "";
            prestataria = "";

            // Read after prepararTablaParaImportacion, so numbering continues from the table in
            // its prepared state.
            int ordenInicial = this.servicioTabla.obtenerSiguienteOrden(PlanillaPPal);
            // The paths the preparation rejected as duplicates are passed in so the importer skips
            // them. That is why the result can count rejected files.
            ResultadoImportacionCarpeta resultado = this.importadorCarpetaGenerica.importar(carpeta, causa, prestataria, ordenInicial,
                ServicioDuplicidadImportacionForense.rutasRechazadas(preparacion));

            if (resultado == null || !resultado.isExitoso()) {
                // If the 15DK close handles the unsuccessful result, the method returns without
                // recording a failure and without the warning dialog. Otherwise the failure is
                // recorded with the result summary, or "Resultado nulo." when the result is null.
                if (cerrarCarpetaSinEventosDuplicados15DK(preparacion, resultado, carpeta, "CARPETA GENÉRICA")) {
                    return false;
                }
                String detalle = resultado == null ? "Resultado nulo." : resultado.construirResumen();
                registrarFalloImportacionForenseSeguro(preparacion, detalle);
                javax.swing.JOptionPane.showMessageDialog(this,
                    "No se importaron registros desde la carpeta.\n\n" + detalle,
                    "BELDELOR - Importación", javax.swing.JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // Validation, association, and the AGREGAR/REEMPLAZAR choice each run before anything
            // is persisted. Cancelling any of them records a failure and leaves the table
            // unchanged.
            ValidacionCausaImportacionUI validacion = validarCausaEventosForense(preparacion, resultado.getEventos());
            if (!validacion.continuar) {
                registrarFalloImportacionForenseSeguro(preparacion, "Cancelada durante la validación forense.");
                return false;
            }

                ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision =
                    solicitarDecisionAsociacionAsistida(carpeta.getName(), resultado.getEventos());
                if (decision == null) {
                    registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada durante la asociación de abonados.");
                    return false;
                }

                modoIncorporacion = resolverModoIncorporacionImportacion(
                    "Fuente: " + carpeta.getName()
                        + "\nRegistros importables: " + resultado.getCantidadEventos());
                if (modoIncorporacion == null) {
                    registrarFalloImportacionForenseSeguro(preparacion, "Importación cancelada por el usuario.");
                    return false;
                }

                // Events are persisted before the folder result is applied to the preparation and
                // before success is registered. The returned ids are needed later for the assisted
                // association.
                List<Integer> idsEventosImportados = persistirEventosImportadosCentralizado(
                    resultado.getEventos(), modoIncorporacion, carpeta.getName());

            this.servicioTrazabilidadImportacionForense.aplicarResultadoCarpeta(preparacion, resultado);
            ResultadoImportacionForense resultadoForense = this.servicioTrazabilidadImportacionForense
                    .construirResultadoCarpeta(resultado, modoIncorporacion,
                        validacion.causaDeclarada, validacion.validacion, validacion.motivoExcepcion,
                        "estructura=CARPETA_GENERICA_RECURSIVA");

                ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion =
                    registrarAsociacionAsistida(carpeta, carpeta.getName(), "CARPETA_GENERICA",
                    resultado.getEventos(), idsEventosImportados, decision, preparacion, null);
                Long idImportacionOperativa = asociacion.getImportacion() == null
                    ? null : asociacion.getImportacion().getIdImportacion();
            // The operative id is null when the association has no import. Either way it goes
            // through the forensic check before registrarExito receives it.
            idImportacionOperativa = validarIdImportacionOperativaForense(preparacion, idImportacionOperativa);

            RegistroOperacionImportacionForense registroForense = this.servicioTrazabilidadImportacionForense
                    .registrarExito(preparacion, resultadoForense, idImportacionOperativa);
                validarRegistroForenseConfirmado(preparacion, registroForense);
                registroForenseCompletado = true;
                publicarEstadosHijosCarpeta15DK(preparacion);

            // The table is reloaded only after the forensic record is confirmed.
            recargarTabla();
            mostrarEstado("Carpeta importada. Registros: " + resultado.getCantidadEventos()
                    + "; " + (asociacion.isSoloGeneral() ? "solo General."
                    : asociacion.getCantidadAbonados() + " abonado(s)."),
                    resultado.getArchivosOmitidos() > 0 ? Color.ORANGE : Color.BLUE);
            // The monitor reports a partial import whenever at least one file was rejected for
            // duplicity. Files that were merely skipped only turn the status colour orange.
            completarMonitorImportacion(carpeta, "CARPETA GENÉRICA",
                resultado.getCantidadEventos(),
                resultado.getArchivosRechazados() > 0
                    ? "Importación PARCIAL: " + resultado.getArchivosRechazados()
                    + " archivo(s) RECHAZADOS por duplicidad; "
                    + resultado.getCantidadEventos() + " registros incorporados."
                    : "Carpeta genérica importada correctamente.");
            return true;
        } catch (Exception ex) {
            // A duplicate rejection is handled first. It returns false with no failure record, no
            // error dialog and no monitor error.
            if (atenderRechazoDuplicidad15DHA(ex, carpeta, "CARPETA GENÉRICA")) {
                return false;
            }
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(preparacion,
                    "No se pudo importar la carpeta genérica: " + ex.getMessage());
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            javax.swing.JOptionPane.showMessageDialog(this,
                "No se pudo importar la carpeta.\n\nDetalle: " + ex.getMessage(),
                "BELDELOR - Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            marcarErrorMonitorImportacion(carpeta, "CARPETA GENÉRICA", ex.getMessage());
            return false;
        }
    }

    /**
     * Goes through DragAndDrop, so a single folder gets the same recursive planning and batch
     * context as dropped entries.
     */
    private void importarCarpetaUniversal(File carpeta) {
        if (carpeta == null) {
            return;
        }
        DragAndDrop(Collections.singletonList(carpeta));
    }

    /**
     * Importa una carpeta según su estructura: causa con DatosCausa.txt, raíz
     * Audio/SMS, abonado con subcarpetas Audio/SMS, o carpeta genérica.
     */
    private boolean importarCarpetaUniversalConResultado(File carpeta) {
        if (carpeta == null || !carpeta.exists() || !carpeta.isDirectory()) {
            JOptionPane.showMessageDialog(this,
                    "La carpeta seleccionada no es válida.",
                    "BELDELOR - Importación",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        File archivoCausa = new File(carpeta, "DatosCausa.txt");
        File carpetaAudioAbonado = new File(carpeta, "Audio");
        File carpetaSmsAbonado = new File(carpeta, "SMS");
        boolean esRaizAudio = carpeta.getName().equalsIgnoreCase("Audio");
        boolean esRaizSms = carpeta.getName().equalsIgnoreCase("SMS");
        // A DatosCausa.txt file takes precedence. A folder that has it and also has Audio or SMS
        // subfolders is processed as a CD batch.
        boolean esCaruat107 = archivoCausa.exists() && archivoCausa.isFile();
        boolean esAbonado = (carpetaAudioAbonado.exists() && carpetaAudioAbonado.isDirectory())
                || (carpetaSmsAbonado.exists() && carpetaSmsAbonado.isDirectory());

        if (esCaruat107) {
            return procesarLoteCarpetasCD(Collections.singletonList(carpeta));
        }

        // The root is recognised by folder name alone, case-insensitively, before looking for
        // subfolders.
        if (esRaizAudio || esRaizSms) {
            DatosGeneralesImportacionUI datosGenerales = solicitarDatosGeneralesImportacion(
                    "BELDELOR - Importar carpeta", carpeta.getName(), true);
            if (datosGenerales.cancelado) {
                return false;
            }
            return esRaizAudio
                    ? importarDesdeCarpetaAudio(carpeta, datosGenerales.causa, datosGenerales.empresa)
                    : importarDesdeCarpetaSMS(carpeta, datosGenerales.causa, datosGenerales.empresa);
        }

        if (esAbonado) {
            DatosGeneralesImportacionUI datosGenerales = solicitarDatosGeneralesImportacion(
                    "BELDELOR - Importar carpeta estructurada", carpeta.getName(), true);
            if (datosGenerales.cancelado) {
                return false;
            }
            // The non-short-circuit |= lets SMS import even after Audio succeeded. The result is
            // true if either import succeeded.
            boolean importado = false;
            if (carpetaAudioAbonado.exists() && carpetaAudioAbonado.isDirectory()) {
                importado |= importarDesdeCarpetaAudio(
                        carpetaAudioAbonado, datosGenerales.causa, datosGenerales.empresa);
            }
            if (carpetaSmsAbonado.exists() && carpetaSmsAbonado.isDirectory()) {
                importado |= importarDesdeCarpetaSMS(
                        carpetaSmsAbonado, datosGenerales.causa, datosGenerales.empresa);
            }
            return importado;
        }

        // Las carpetas sin estructura conocida pasan al importador genérico.
        DatosGeneralesImportacionUI datosGenerales = solicitarDatosGeneralesImportacion(
                "BELDELOR - Importar carpeta genérica", carpeta.getName(), true);
        if (datosGenerales.cancelado) {
            return false;
        }
        return importarCarpetaGenerica(carpeta, datosGenerales.causa, datosGenerales.empresa);
    }

    /**
     * Checks run from cheapest to most expensive. Any exception in a check counts as "not this
     * format" and moves on, except in the last one, where it returns false.
     */
    private boolean pareceFormatoExternoExcel(File archivo) {
        if (archivo == null || !archivo.exists() || !archivo.isFile()) {
            return false;
        }
        // Los libros que no deben abrirse con POI y los libros BELDELOR de 7 columnas
        // no se tratan como planillas externas.
        if (InspectorLibroBeldelorXLSXStreaming.debeEvitarPoi(archivo)) {
            return false;
        }
        try {
            if (this.importadorXLSX == null) {
                this.importadorXLSX = new ImportadorXLSX();
            }
            if (this.importadorXLSX.esLibroBeldelor7(archivo)) {
                return false;
            }
        } catch (Exception ignored) {
        }
        // Failures of the 7-column check fall through to the external recognisers.
        try {
            // Reconocimiento estructural antes de intentar la adaptación completa.
            if (AdaptadorPlanillaEmpresa563043.esPlanillaEmpresa563043(archivo)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        try {
            AdaptadorPlanillaOperador.ResultadoAdaptacion prueba =
                    AdaptadorPlanillaOperador.adaptar(archivo, AdaptadorPlanillaOperador.Modo.AUTO);
            // True only if the AUTO adaptation produces at least one BELDELOR row.
            return prueba != null && prueba.filasBeldelor != null && !prueba.filasBeldelor.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The flag makes repeated calls harmless. It is set only after all registrations have been
     * attempted.
     */
    private void inicializarDragAndDrop() {
        if (this.dragAndDropInicializado) {
            return;
        }
        DropTargetAdapter receptorArchivos = new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent evento) {
                // Only file lists are accepted. Any other data flavour is refused while dragging.
                if (evento.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    evento.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    evento.rejectDrag();
                }
            }

            @Override
            public void drop(DropTargetDropEvent evento) {
                // Tells the catch block how to finish the drop. After acceptDrop the drop must end
                // with dropComplete(false). Before it, the drop must be rejected.
                boolean transferenciaAceptada = false;
                try {
                    Transferable transferencia = evento.getTransferable();
                    if (transferencia == null
                        || !transferencia.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        evento.rejectDrop();
                        return;
                    }
                    evento.acceptDrop(DnDConstants.ACTION_COPY);
                    transferenciaAceptada = true;
                    Object datosTransferidos = transferencia.getTransferData(DataFlavor.javaFileListFlavor);
                    if (!(datosTransferidos instanceof List<?>)) {
                        evento.dropComplete(false);
                        return;
                    }
                    List<File> entradas = new ArrayList<>();
                    for (Object elemento : (List<?>) datosTransferidos) {
                        // Elements that are not files or do not exist are dropped. If nothing
                        // remains, the drop fails with a warning.
                        if (elemento instanceof File entrada && entrada.exists()) {
                            entradas.add(entrada);
                        }
                    }
                    if (entradas.isEmpty()) {
                        evento.dropComplete(false);
                        javax.swing.JOptionPane.showMessageDialog(Pantalla_Principal.this,
                                "No se recibieron archivos o carpetas válidos.",
                                "BELDELOR - Drag & Drop",
                                javax.swing.JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // The drop is completed before the import starts. The import itself is posted
                    // with invokeLater, so its dialogs and long work run after the drag operation
                    // has ended.
                    evento.dropComplete(true);
                    SwingUtilities.invokeLater(() -> Pantalla_Principal.this.DragAndDrop(entradas));
                } catch (Exception ex) {
                    // A failure while finishing the drop is ignored so that logging and the error
                    // dialog still happen.
                    try {
                        if (transferenciaAceptada) {
                            evento.dropComplete(false);
                        } else {
                            evento.rejectDrop();
                        }
                    } catch (Exception ignored) {
                    }
                    Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(Level.SEVERE, "No se pudo procesar el elemento arrastrado.", ex);
                    javax.swing.JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se pudo procesar el archivo o carpeta arrastrado.\n\nDetalle: "
                                    + ex.getMessage(),
                            "BELDELOR - Error de Drag & Drop",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        // The same listener is registered on several components so that a drop works over any of
        // them. If one registration fails, it is only logged and the others continue.
        registrarDestinoDragAndDrop(getContentPane(), receptorArchivos);
        registrarDestinoDragAndDrop(getRootPane(), receptorArchivos);
        registrarDestinoDragAndDrop(this.TabCentral, receptorArchivos);
        registrarDestinoDragAndDrop(this.PlanillaPPal, receptorArchivos);
        registrarDestinoDragAndDrop(this.panelAreaCargaDatos, receptorArchivos);
        this.dragAndDropInicializado = true;
        System.out.println("[UI] Drag & Drop de archivos y carpetas inicializado.");
    }

    private void registrarDestinoDragAndDrop(Component componente, DropTargetListener receptor) {
        if (componente == null || receptor == null) {
            return;
        }
        try {
            // Creating a DropTarget with a component attaches it to that component. It is active
            // and allows copy only.
            new DropTarget(componente, DnDConstants.ACTION_COPY, receptor, true);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(Level.WARNING,
                            "No se pudo registrar Drag & Drop sobre el componente "
                                    + componente.getClass().getName(),
                            ex);
        }
    }

    /**
     * Null and non-existent entries are filtered again here, because callers other than the drop
     * handler can pass any list.
     */
    public void DragAndDrop(List<File> entradas) {
        if (entradas == null || entradas.isEmpty()) {
            return;
        }
        List<File> validas = new ArrayList<>();
        for (File entrada : entradas) {
            if (entrada != null && entrada.exists()) {
                validas.add(entrada);
            }
        }
        if (validas.isEmpty()) {
            return;
        }

        PlanificadorImportacionRecursiva.ResultadoPlanificacion plan =
                planificarFuentesImportacionRecursiva(validas);

        List<File> importables = plan.getFuentes();
        if (importables.isEmpty()) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    "No se encontraron fuentes compatibles dentro de la selección.\n\n"
                            + "BELDELOR busca de forma recursiva TXT, XLS, XLSX, PDF compatibles "
                            + "y carpetas estructuradas CD/Audio/SMS.",
                    "BELDELOR - Importación",
                    javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }

        ContextoLoteImportacion contexto = iniciarContextoLoteImportacion(importables, null,
                construirDescripcionPlanImportacionRecursiva(validas, plan));
        // A null context stops the import without a message.
        if (contexto == null) {
            return;
        }

        // Los datos generales y la asociación del lote se resuelven desde el Monitor
        // antes de iniciar la primera fuente.
        contexto.configurarComportamientoLoteRecursivo(true, true, true);
        System.out.println("[ImportacionRecursiva][HF36C] Datos generales y asociación se resolverán desde el Monitor antes de iniciar el lote.");

        // Processing starts with the first planned source.
        procesarSiguienteEntradaDragAndDrop(importables, 0, contexto, 0, 0);
    }

    /** Planifica recursivamente las fuentes importables y registra el plan en consola. */
    private PlanificadorImportacionRecursiva.ResultadoPlanificacion planificarFuentesImportacionRecursiva(
            List<File> entradas) {
        PlanificadorImportacionRecursiva planificador = new PlanificadorImportacionRecursiva();
        PlanificadorImportacionRecursiva.ResultadoPlanificacion resultado =
                planificador.planificar(entradas);
        // A null entry list is logged as zero entries.
        System.out.println("[ImportacionRecursiva][HF27] Entradas seleccionadas="
                + (entradas == null ? 0 : entradas.size())
                + " | fuentes planificadas=" + resultado.getCantidadFuentes()
                + " | elementos omitidos=" + resultado.getCantidadOmitidos());
        for (File fuente : resultado.getFuentes()) {
            System.out.println("[ImportacionRecursiva][HF27] Fuente: "
                    + fuente.getAbsolutePath());
        }
        return resultado;
    }

    /** Describe el lote planificado para el usuario. */
    private String construirDescripcionPlanImportacionRecursiva(
            List<File> entradasSeleccionadas,
            PlanificadorImportacionRecursiva.ResultadoPlanificacion plan) {
        // Null inputs count as zero. Example: 3 entries, 5 sources and 2 omitted give the
        // multi-entry sentence, the omitted line and the REEMPLAZAR note.
        int seleccionadas = entradasSeleccionadas == null ? 0 : entradasSeleccionadas.size();
        int fuentes = plan == null ? 0 : plan.getCantidadFuentes();
        int omitidos = plan == null ? 0 : plan.getCantidadOmitidos();
        StringBuilder texto = new StringBuilder();
        // A single directory reports how many sources were found in it. A single file shows only
        // its name.
        if (seleccionadas == 1) {
            File entrada = entradasSeleccionadas.get(0);
            if (entrada != null && entrada.isDirectory()) {
                texto.append("Carpeta seleccionada: ").append(entrada.getName()).append(".\n")
                        .append("Se detectaron recursivamente ").append(fuentes)
                        .append(" fuente(s) importable(s).");
            } else {
                texto.append("Fuente: ")
                        .append(entrada == null ? "-" : entrada.getName());
            }
        } else {
            texto.append("Se seleccionaron ").append(seleccionadas)
                    .append(" entradas y se detectaron recursivamente ")
                    .append(fuentes).append(" fuente(s) importable(s).");
        }
        if (omitidos > 0) {
            texto.append("\nElementos no compatibles omitidos: ").append(omitidos).append(".");
        }
        // The REEMPLAZAR note appears only when there is more than one source.
        if (fuentes > 1) {
            texto.append("\n\nLa opción REEMPLAZAR se aplicará una sola vez a la primera fuente ")
                    .append("que efectivamente se incorpore; las restantes se agregarán al nuevo dataset.");
        }
        return texto.toString();
    }

}
