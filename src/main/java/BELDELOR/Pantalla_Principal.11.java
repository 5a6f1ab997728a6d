package BELDELOR;
import Controladores.ControladorTabsAbonados;

import Herramientas.AdaptadorPlanillaEmpresa563043;
import Herramientas.AdaptadorPlanillaOperador;
import Herramientas.AdaptadorPlanillaTEMIS_PDF;
import Herramientas.CatalogoModelosImportacion;
import Herramientas.DetectorFormatoExcel;

import Mibelio.DetectorPerfilFuenteReal;
import Modelo.ConfiguracionFuenteForense;
import Modelo.ContextoLoteImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.EventoCelda;
import Modelo.FamiliaFormatoForense;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Modelo.SesionModoForense;
import Servicios.ServicioAbonados;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioAsociacionAutomaticaImportacion;
import Servicios.ServicioEventos;
import Servicios.ServicioModoForense;
import Servicios.ServicioTabla;
import Servicios.ServicioTrazabilidadImportacionForense;
import ValdeTor.DialogoImportacionUniversal;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class Pantalla_Principal extends JFrame{

    private ServicioEventos servicioEventos;
    private ServicioTabla servicioTabla;

    private ServicioModoForense servicioModoForense;

    private ControladorTabsAbonados controladorTabsAbonados;

    /** Contexto del lote de importación activo, entregado al Importador Universal. */
    private ContextoLoteImportacion contextoLoteImportacionActivo;

    /** Indica que el Importador Asistido derivó un candidato a OTRAS FUENTES. */
    private volatile boolean redireccionSemanticaAOtrasFuentes;

    /**
     * Defaults to empty values and not cancelled. Only cancelado is read by the external-format
     * import.
     */
    private static final class DatosGeneralesImportacionUI {
        private String empresa = "";
        private String causa = "";
        private boolean cancelado = false;
    }

    /**
     * Defaults allow the import to continue with validation "NO_APLICA". The three text fields are
     * copied into the forensic result.
     */
    private static final class ValidacionCausaImportacionUI {
        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }

    /**
     * volatile so that a change to the deletion state made on another thread is seen by the import
     * guard.
     */
    private volatile boolean eliminacionTablaEnCurso = false;

    private JTable PlanillaPPal;

    /**
     * Abre el Importador Universal con los archivos iniciales y actualiza las
     * vistas según el resultado.
     */
    private boolean abrirImportadorUniversal(List<File> archivosIniciales) {
        // No import may start while a dataset deletion is in progress. The method returns false
        // without opening the dialog.
        if (eliminacionTablaEnCurso) {
            permitirOperacionManual("IMPORTADOR_ASISTIDO",
                    "Espere a que finalice la eliminación del dataset.");
            return false;
        }

        // The flag is cleared before the dialog opens so that a redirection left over from an
        // earlier run cannot make a dialog closed without importing count as a redirection.
        redireccionSemanticaAOtrasFuentes = false;
        try {
            // The list is copied so that the dialog works on its own list and never changes the
            // caller's. A null argument becomes an empty, unmodifiable list.
            List<File> archivos = archivosIniciales == null
                    ? Collections.emptyList()
                    : new ArrayList<>(archivosIniciales);
            boolean importacionRealizada = DialogoImportacionUniversal.mostrar(
                    this, archivos, contextoLoteImportacionActivo,
                    this::redirigirAOtrasFuentes);
            if (!importacionRealizada) {
                // Redirection to OTRAS FUENTES counts as a handled outcome and returns true, but
                // the table and the forensic-mode controls are not reloaded because nothing was
                // added here.
                if (redireccionSemanticaAOtrasFuentes) {
                    mostrarEstado("Importación redirigida a OTRAS FUENTES.",
                            Color.BLUE);
                    return true;
                }
                mostrarEstado("El Importador Asistido se cerró sin incorporar nuevos registros.",
                        Color.RED);
                return false;
            }
            recargarTabla();
            actualizarEstadoControlesModoForense();
            mostrarEstado("Importación asistida finalizada y vistas actualizadas.",
                    Color.BLUE);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                    "No se pudo abrir o finalizar el Importador Asistido.", ex);
            JOptionPane.showMessageDialog(this,
                    "No se pudo completar la importación asistida.\n\nDetalle: "
                    + ex.getMessage(),
                    "BELDELOR - Importador Asistido",
                    JOptionPane.ERROR_MESSAGE);
            mostrarEstado("No se pudo completar la importación asistida.",
                    Color.RED);
            return false;
        }
    }

    /**
     * Adapta un archivo externo (.pdf, .xls o .xlsx) al esquema BELDELOR, lo
     * persiste, asocia sus abonados y registra la trazabilidad forense.
     */
    private boolean importarFormatoExternoSeleccionado(File fichero) {
        // Every rejection, error or cancellation returns false. True is returned only after
        // persistence, association and the confirmed forensic success record.
        if (fichero == null || !fichero.exists() || !fichero.isFile()) {
            JOptionPane.showMessageDialog(this,
                    "El archivo seleccionado no existe.",
                    "BELDELOR - Importación",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        actualizarMonitorImportacion(fichero, "FORMATO EXTERNO",
                EstadoMonitorImportacion.PREPARANDO, -1, 0,
                "Adaptando la fuente externa al esquema BELDELOR.");

        ServicioTrazabilidadImportacionForense trazabilidad =
                obtenerServicioTrazabilidadImportacionForense();
        SesionModoForense sesionAlIniciar =
                trazabilidad.obtenerSesionForenseActiva();
        // Forensic mode is read once, at the start. Every later check of whether forensic
        // preparation is mandatory uses this value, so a session that starts or ends during the
        // import does not change the rules halfway through.
        boolean modoForenseActivoAlIniciar = sesionAlIniciar != null;

        // The name is lower-cased with Locale.ROOT so that the extension checks ignore case and do
        // not depend on the default locale.
        String nombre = fichero.getName()
                == null ? "" : fichero.getName().toLowerCase(Locale.ROOT);
        PreparacionImportacionForense preparacionForense = null;
        boolean registroForenseCompletado = false;

        DetectorPerfilFuenteReal.Resultado perfilRealDetectado =
                new DetectorPerfilFuenteReal().detectar(fichero);
        // A profile clearly recognised as another source is rejected before any forensic
        // preparation, so no trace record is opened for it.
        if (perfilRealDetectado.isPerfilRealReconocido()
                && perfilRealDetectado.esOtraFuente()) {
            marcarFuenteOmitidaPorDestino(fichero,
                    "Perfil técnico inequívoco de OTRAS FUENTES: "
                    + "bloqueada la adaptación como abonado.");
            return false;
        }

        // Un Excel con perfil de abonado reconocido se adapta en modo automático.
        boolean excelAbonadoConocido =
                (nombre.endsWith(".xlsx") || nombre.endsWith(".xls"))
                        && perfilRealDetectado != null
                        && perfilRealDetectado.isPerfilRealReconocido()
                        && perfilRealDetectado.esAbonado();

        AdaptadorPlanillaOperador.ResultadoAdaptacion resultadoAdaptacion;
        try {
            if (nombre.endsWith(".pdf")) {
                if (!AdaptadorPlanillaTEMIS_PDF.esPlanillaCompatible(fichero)) {
                    throw new Exception(
                            "El PDF no coincide con un reporte externo estructurado compatible.");
                }
                ConfiguracionFuenteForense configuracionFuente =
                        ConfiguracionFuenteForense.formatoExterno(
                                "PDF",
                                "EXT-PDF-001",
                                "AUTOMATICO",
                                FamiliaFormatoForense.REPORTE_ESTRUCTURADO
                        );
                preparacionForense = trazabilidad.prepararArchivo(
                        fichero,
                        configuracionFuente
                );
                // Every branch prepares the forensic record and validates it before it reads the
                // file. A failure during adaptation can then be logged against an existing
                // preparation, and nothing is adapted when mandatory preparation is missing.
                validarPreparacionForenseObligatoria(
                        modoForenseActivoAlIniciar,
                        preparacionForense
                );
                resultadoAdaptacion = AdaptadorPlanillaTEMIS_PDF.adaptar(
                        fichero,
                        AdaptadorPlanillaTEMIS_PDF.Modo.AUTO
                );
            } else if (nombre.endsWith(".xlsx") || nombre.endsWith(".xls")) {
                String formatoExcel =
                        DetectorFormatoExcel.nombreFormato(fichero);
                if (AdaptadorPlanillaEmpresa563043.esPlanillaEmpresa563043(fichero)) {
                    ConfiguracionFuenteForense configuracionFuente =
                            ConfiguracionFuenteForense.formatoExterno(
                                    formatoExcel,
                                    CatalogoModelosImportacion.MOD_009.getCodigoVisible(),
                                    excelAbonadoConocido ? "AUTOMATICO" : "ASISTIDO",
                                    FamiliaFormatoForense.EXTERNO_ESPECIAL
                            );
                    preparacionForense = trazabilidad.prepararArchivo(
                            fichero,
                            configuracionFuente
                    );
                    validarPreparacionForenseObligatoria(
                            modoForenseActivoAlIniciar,
                            preparacionForense
                    );
                    resultadoAdaptacion =
                            AdaptadorPlanillaEmpresa563043.adaptar(
                                    fichero,
                                    excelAbonadoConocido
                                            ? AdaptadorPlanillaEmpresa563043.Modo.AUTO
                                            : AdaptadorPlanillaEmpresa563043.Modo.ASISTIDO
                            );
                } else {
                    ConfiguracionFuenteForense configuracionFuente =
                            ConfiguracionFuenteForense.formatoExterno(
                                    formatoExcel,
                                    "EXT-" + formatoExcel + "-001",
                                    excelAbonadoConocido ? "AUTOMATICO" : "ASISTIDO",
                                    FamiliaFormatoForense.EXTERNO_COMPATIBLE
                            );
                    preparacionForense = trazabilidad.prepararArchivo(
                            fichero,
                            configuracionFuente
                    );
                    validarPreparacionForenseObligatoria(
                            modoForenseActivoAlIniciar,
                            preparacionForense
                    );
                    resultadoAdaptacion = AdaptadorPlanillaOperador.adaptar(
                            fichero,
                            excelAbonadoConocido
                                    ? AdaptadorPlanillaOperador.Modo.AUTO
                                    : AdaptadorPlanillaOperador.Modo.ASISTIDO
                    );
                }
            } else {
                throw new Exception(
                        "Formato no soportado. Seleccione un archivo .xls, .xlsx o .pdf.");
            }
        } catch (Exception ex) {
            // A duplicate rejection is handled on its own terms and returns without recording a
            // forensic failure here.
            if (atenderRechazoDuplicidad15DHA(ex, fichero, "FORMATO EXTERNO")) {
                return false;
            }
            // preparacionForense is still null here when the exception came before
            // prepararArchivo, for example with an unsupported extension or an incompatible PDF.
            registrarFalloImportacionForenseSeguro(
                    preparacionForense,
                    "No se pudo adaptar la fuente: " + ex.getMessage()
            );
            JOptionPane.showMessageDialog(this,
                    "No se pudo importar el archivo.\n\nArchivo: " + fichero.getName()
                    + "\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Importación fallida",
                    JOptionPane.ERROR_MESSAGE);
            mostrarEstado("Error al importar: " + fichero.getName(), Color.RED);
            return false;
        }

        // A readable source that yields no rows ends as a recorded failure before anything is
        // persisted or any question is asked.
        if (resultadoAdaptacion == null
                || resultadoAdaptacion.filasBeldelor == null
                || resultadoAdaptacion.filasBeldelor.isEmpty()) {
            registrarFalloImportacionForenseSeguro(
                    preparacionForense,
                    "La fuente fue leída, pero no produjo filas válidas."
            );
            JOptionPane.showMessageDialog(this,
                    "El archivo fue leído, pero no se encontraron filas válidas para importar.",
                    "BELDELOR - Sin datos",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Si la fuente no declara abonados de forma completa, se pasa a asociación asistida.
        ServicioAsociacionAutomaticaImportacion.DiagnosticoDeteccion
                diagnosticoAbonados = null;
        String motivoAsociacionAsistida = "";
        // An exception means the source did not declare its subscribers completely. Its message
        // becomes the reason for assisted association, and the diagnostic stays null, which
        // selects the assisted path further on.
        try {
            diagnosticoAbonados =
                    new ServicioAsociacionAutomaticaImportacion()
                            .validarDeteccionCompleta(resultadoAdaptacion);
        } catch (Exception ex) {
            motivoAsociacionAsistida = ex.getMessage() == null
                    ? "La fuente no declaró un abonado inequívoco." : ex.getMessage().trim();
        }

        boolean asociacionAutomaticaDisponible = diagnosticoAbonados != null;
        // During a batch without automatic association, any earlier reason is replaced by the
        // batch-omission reason. That reason goes into the forensic technical data.
        if (omitirAsociacionInteractivaDuranteLote()
                && !asociacionAutomaticaDisponible) {
            // Durante un lote sin relación nativa segura se registra el motivo de la omisión.
            motivoAsociacionAsistida =
                    "Asociación asistida omitida durante lote; "
                            + "no existen relaciones nativas seguras.";
        }

        DatosGeneralesImportacionUI datos =
                solicitarDatosGeneralesImportacion(
                        "BELDELOR - Datos generales",
                        fichero.getName(),
                        true
                );
        // Cancelling the general-data dialog closes the forensic preparation as a failure.
        if (datos.cancelado) {
            registrarFalloImportacionForenseSeguro(
                    preparacionForense,
                    "Importación cancelada por el usuario."
            );
            mostrarEstado("Importación cancelada.", Color.RED);
            return false;
        }

        ValidacionCausaImportacionUI validacionCausa =
                validarCausaFilasAdaptadasForense(
                        preparacionForense,
                        resultadoAdaptacion.filasBeldelor
                );
        // If validation does not allow the import to continue, the failure is recorded and the
        // method stops before any event is built.
        if (!validacionCausa.continuar) {
            registrarFalloImportacionForenseSeguro(
                    preparacionForense,
                    "Importación cancelada durante la validación forense."
            );
            return false;
        }

        /*
         * Empresa y causa no se toman de la fuente adaptada: se vacían en cada
         * fila antes de construir los eventos.
         */
        String causaEfectiva = "";
        // The adapter's own rows are changed in place. Both the association events built next and
        // the persistence events built later therefore carry an empty empresa and causa. Null rows
        // are skipped.
        for (AdaptadorPlanillaOperador.FilaBeldelor fila
                : resultadoAdaptacion.filasBeldelor) {
            if (fila == null) {
                continue;
            }
            fila.empresa = "";
            fila.causaExpediente = "";
        }

        // These events are used for assisted association, both for the decision and for
        // registering it. The events actually persisted are built separately, with their order
        // numbers.
        List<EventoCelda> eventosAdaptados = convertirFilasAdaptadasAEventos(resultadoAdaptacion.filasBeldelor);

        StringBuilder informacion = new StringBuilder();
        informacion.append("IMPORTAR FORMATO EXTERNO\n\n")
                .append("Archivo: ").append(fichero.getName()).append("\n")
                .append("Descripción: ").append("Formato externo compatible").append("\n")
                .append("Tipo detectado: ").append(resultadoAdaptacion.tipoResultado == AdaptadorPlanillaOperador.TipoResultado.GPRS ? "GPRS" : "LLAMADAS / SMS").append("\n")
                .append("Filas importables: ").append(resultadoAdaptacion.filasBeldelor.size()).append("\n")
                .append("Asociación de abonados: ")
                .append(asociacionAutomaticaDisponible
                        ? "AUTOMÁTICA (" + diagnosticoAbonados.getCantidadAbonados()
                                + " detectado/s; declarada por la fuente)"
                        : omitirAsociacionInteractivaDuranteLote()
                                ? "OMITIDA DURANTE LOTE (sin relación nativa segura)"
                                : "REQUIERE CONFIRMACIÓN MANUAL");

        actualizarMonitorImportacion(
                fichero,
                "FORMATO EXTERNO",
                EstadoMonitorImportacion.IMPORTANDO,
                -1,
                resultadoAdaptacion.filasBeldelor.size(),
                "Fuente adaptada. Preparando persistencia y asociación de abonados."
        );

        String modoIncorporacion = resolverModoIncorporacionImportacion(informacion.toString());

        // A null mode means the user cancelled the incorporation choice.
        if (modoIncorporacion == null) {
            registrarFalloImportacionForenseSeguro(
                    preparacionForense,
                    "Importación cancelada por el usuario."
            );
            return false;
        }

        ServicioAsociacionAsistidaImportacion.DecisionAsociacion
                decisionAsistida = null;
        // Assisted association needs the user's decision before anything is persisted. Cancelling
        // here leaves the database unchanged.
        if (!asociacionAutomaticaDisponible) {
            decisionAsistida = solicitarDecisionAsociacionAsistida(
                    fichero.getName() + " — " + motivoAsociacionAsistida,
                    eventosAdaptados
            );
            if (decisionAsistida == null) {
                registrarFalloImportacionForenseSeguro(
                        preparacionForense,
                        "Importación cancelada durante la resolución manual "
                                + "de una asociación ambigua."
                );
                return false;
            }
        }

        // Only the exact value "REEMPLAZAR" replaces existing data. Any other mode appends.
        boolean reemplazar = "REEMPLAZAR".equals(modoIncorporacion);
        // The mode is validated against forensic rules before headers are written or events
        // persisted.
        servicioModoForense.validarModoIncorporacionForense(modoIncorporacion);

        try {
            // Encabezados según el tipo de resultado adaptado.
            if (resultadoAdaptacion.tipoResultado == AdaptadorPlanillaOperador.TipoResultado.GPRS) {
                aplicarEncabezadosSoloHeaderForzado("GPRS");
            } else {
                aplicarEncabezadosSoloHeaderForzado("LLAMADAS");
            }

            // Replacing restarts numbering at 1. Appending continues from the table's next order,
            // so three rows with ordenInicial 1 get orders 1, 2 and 3.
            int ordenInicial = reemplazar ? 1 : servicioTabla.obtenerSiguienteOrden(PlanillaPPal);

            /*
             * Construye los eventos a persistir, numerados desde ordenInicial.
             */
            List<EventoCelda> eventosPersistencia =
                    crearEventosAdaptadosParaPersistencia(resultadoAdaptacion.filasBeldelor, resultadoAdaptacion.tipoResultado, ordenInicial);

            System.out.println("[ImportadorExterno][HF24] Guardado directo en la Base de Datos Local: " + fichero.getName() + " | modo=" + modoIncorporacion + " | filas=" + eventosPersistencia.size() + " | ord_inicial=" + ordenInicial);

            /*
             * Persiste los eventos y devuelve sus id_evento; la cantidad debe
             * coincidir con la de filas adaptadas.
             */
            List<Integer> idsEventosImportados =
                    servicioEventos.incorporarEventosImportadosRetornandoIds(eventosPersistencia, reemplazar);

            // Each adapted row must receive exactly one id_evento before the list is handed to
            // association. A mismatch aborts the import through the catch block below.
            if (idsEventosImportados.size() != resultadoAdaptacion.filasBeldelor.size()) {
                throw new IllegalStateException(
                        "La Base de Datos devolvió una cantidad de "
                                + "id_evento distinta de la cantidad de filas "
                                + "importadas."
                );
            }
            // Runs only after the persisted ids have been checked against the row count.
            confirmarReemplazoLoteAplicadoSiCorresponde(modoIncorporacion);

            // The technical data ends with the association label and, when present, the reason,
            // for example "; asociacion_abonados=ASISTIDA; motivo_asistida=<reason>".
            ResultadoImportacionForense resultadoForense =
                    trazabilidad.construirResultadoArchivo(
                            true,
                            "Formato externo importado correctamente.",
                            resultadoAdaptacion.filasBeldelor.size(),
                            modoIncorporacion,
                            validacionCausa.causaDeclarada,
                            validacionCausa.validacion,
                            validacionCausa.motivoExcepcion,
                            construirDatosTecnicosAdaptacion(resultadoAdaptacion)
                                    + "; asociacion_abonados="
                                    + (asociacionAutomaticaDisponible
                                    ? "AUTOMATICA_NATIVA_FUENTE"
                                    : omitirAsociacionInteractivaDuranteLote()
                                    ? "OMITIDA_LOTE_RECURSIVO"
                                    : "ASISTIDA")
                                    + (motivoAsociacionAsistida.isEmpty()
                                    ? ""
                                    : "; motivo_asistida=" + motivoAsociacionAsistida),
                            new ArrayList<>()
                    );
            Long idImportacionOperativa = null;
            List<Long> idsAbonadosAfectados;
            int cantidadAbonadosAsociados;
            String modalidadAsociacion;

            if (asociacionAutomaticaDisponible) {
                ServicioAbonados.ContextoAuditoria contextoAbonados =
                        construirContextoAuditoriaAbonados(
                                resultadoAdaptacion,
                                preparacionForense,
                                null
                        );
                ServicioAsociacionAutomaticaImportacion
                        servicioAsociacionAutomatica =
                        new ServicioAsociacionAutomaticaImportacion(
                                new ServicioAbonados(contextoAbonados)
                        );

                // No forensic source or operation id is passed to automatic association.
                Long idFuenteForense = null;
                Long idOperacionForense = null;
                ServicioAsociacionAutomaticaImportacion.ResultadoAsociacionAutomatica
                        resultadoAsociacionAutomatica =
                        servicioAsociacionAutomatica.registrarAsociacion(
                                fichero,
                                resultadoAdaptacion,
                                idsEventosImportados,
                                idFuenteForense,
                                idOperacionForense
                        );
                idImportacionOperativa =
                        resultadoAsociacionAutomatica.getImportacion()
                                == null
                                ? null
                                : resultadoAsociacionAutomatica
                                        .getImportacion()
                                        .getIdImportacion();
                idsAbonadosAfectados =
                        resultadoAsociacionAutomatica.getIdsAbonadosAfectados();
                cantidadAbonadosAsociados =
                        resultadoAsociacionAutomatica.getCantidadAbonados();
                modalidadAsociacion = "automática";
            } else {
                ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida
                        resultadoAsociacionAsistida =
                        registrarAsociacionAsistida(
                                fichero,
                                fichero.getName(),
                                resolverTipoFuenteAsistidaExterna(
                                        resultadoAdaptacion
                                ),
                                eventosAdaptados,
                                idsEventosImportados,
                                decisionAsistida,
                                preparacionForense,
                                null
                        );
                idImportacionOperativa =
                        resultadoAsociacionAsistida.getImportacion()
                                == null
                                ? null
                                : resultadoAsociacionAsistida
                                        .getImportacion()
                                        .getIdImportacion();
                idsAbonadosAfectados =
                        resultadoAsociacionAsistida.getIdsAbonadosAfectados();
                cantidadAbonadosAsociados =
                        resultadoAsociacionAsistida.getCantidadAbonados();
                modalidadAsociacion =
                        resultadoAsociacionAsistida.isSoloGeneral()
                                ? "solo General"
                                : "asistida";
            }

            // The import id from either association path is checked against the forensic
            // preparation before it is used in the success record.
            idImportacionOperativa = validarIdImportacionOperativaForense(
                    preparacionForense,
                    idImportacionOperativa
            );

            RegistroOperacionImportacionForense registroForense =
                    trazabilidad.registrarExito(
                            preparacionForense,
                            resultadoForense,
                            idImportacionOperativa
                    );
            // The success record must be confirmed before the import is treated as complete.
            validarRegistroForenseConfirmado(
                    preparacionForense,
                    registroForense
            );
            // This flag is set only after the success record has been confirmed. If a later step
            // throws, such as reloading the table or writing the audit, the catch block sees the
            // flag and does not also record a failure for an import already registered as
            // successful.
            registroForenseCompletado = true;

            recargarTabla();

            // The subscriber tabs are refreshed only when the controller exists.
            if (controladorTabsAbonados != null) {
                controladorTabsAbonados.actualizarPestanasAfectadas(
                        idsAbonadosAfectados);
            }

            registrarAuditoria(
                    "IMPORTACION",
                    "IMPORTAR_FORMATO_EXTERNO",
                    "Se importó un formato externo compatible: " + fichero.getName(),
                    resultadoAdaptacion.filasBeldelor.size()
            );

            mostrarEstado("Archivo importado correctamente: "
                    + fichero.getName() + " ("
                    + resultadoAdaptacion.filasBeldelor.size()
                    + " filas, " + cantidadAbonadosAsociados
                    + " abonado(s), asociación " + modalidadAsociacion
                    + ").", Color.BLUE);
            completarMonitorImportacion(
                    fichero,
                    "FORMATO EXTERNO",
                    resultadoAdaptacion.filasBeldelor.size(),
                    "Formato externo importado correctamente."
            );
            return true;
        } catch (Exception ex) {
            // Duplicate rejections during persistence also return without recording a failure or
            // showing the generic error.
            if (atenderRechazoDuplicidad15DHA(ex, fichero,
                    "FORMATO EXTERNO")) {
                return false;
            }
            // The table is reloaded so that it shows whatever was persisted before the failure.
            // Any error from this reload is ignored so that the original exception is the one
            // reported.
            try {
                recargarTabla();
            } catch (Exception ignorado) {
            }
            // A failure is recorded only while the forensic success record is still unconfirmed.
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(
                        preparacionForense,
                        "Falló la incorporación o el registro del "
                                + "formato externo: " + ex.getMessage()
                );
            }
            JOptionPane.showMessageDialog(this,
                    "Ocurrió un error al incorporar o registrar las filas.\n\nDetalle: "
                    + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
            mostrarEstado("Error importando o registrando: " + fichero.getName(), Color.RED);
            marcarErrorMonitorImportacion(
                    fichero,
                    "FORMATO EXTERNO",
                    ex.getMessage()
            );
            return false;
        }
    }

    /**
     * Inicia la importación masiva del libro sin acción al finalizar.
     */
    private boolean iniciarImportacionLibroBeldelorMasivo(File archivoXLSX) {
        // Passes null as the action to run when the bulk import finishes.
        return iniciarImportacionLibroBeldelorMasivo(archivoXLSX, null);
    }

}
