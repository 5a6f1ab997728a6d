package BELDELOR;
import Controladores.ControladorTabsAbonados;
import Mibelio.ImportadorCarpetaCD;
import Mibelio.InfoAbonadoCD;
import Mibelio.ResultadoImportacionCarpeta;
import Mibelio.ServicioImportacionCarpetas;
import Modelo.ConfiguracionFuenteForense;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.FamiliaFormatoForense;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioAbonados;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioAsociacionAutomaticaImportacion;
import Servicios.ServicioDuplicidadImportacionForense;
import Servicios.ServicioTabla;
import Servicios.ServicioTrazabilidadImportacionForense;
import java.awt.Color;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class Pantalla_Principal extends JFrame {

    // ------------------------------------------------------------------
    // Servicios y controladores reutilizados por la importacion
    // ------------------------------------------------------------------
    private ServicioTabla servicioTabla;
    private ServicioImportacionCarpetas servicioImportacionCarpetas;
    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;
    private ControladorTabsAbonados controladorTabsAbonados;
    private ImportadorCarpetaCD importadorCarpetaCD;

    // ------------------------------------------------------------------
    // Estructuras auxiliares para importacion por lote y validacion forense
    // ------------------------------------------------------------------
    static private final class DatosLoteCDUI {

        /**
         * Causa comun del lote.
         */
        private String causa = "-";

        /**
         * Prestataria asociada a cada abonado detectado dentro de las carpetas
         * CD. La clave es el numero de abonado normalizado.
         */
        private final Map<String, String> prestatariasPorAbonado = new LinkedHashMap<>();

        private boolean cancelado = false;
    }

    /**
     * Resultado operativo de la validacion de causa de una importacion.
     */
    static private final class ValidacionCausaImportacionUI {

        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }
    private JTable PlanillaPPal;

    // ------------------------------------------------------------------
    // Importacion por lote de carpetas CD.
    // Cada CD es importado y asociado de forma independiente.
    // ------------------------------------------------------------------
    private boolean procesarLoteCarpetasCD(List<File> carpetasCD) {
        // Null or empty input returns false without any dialog.
        if (carpetasCD == null || carpetasCD.isEmpty()) {
            return false;
        }
        if (importadorCarpetaCD == null) {
            importadorCarpetaCD = new ImportadorCarpetaCD();
        }

        // A LinkedHashMap keeps the selection order, so CDs are processed in the order they were
        // given. Unstructured folders and folders with no detected subscribers are skipped without
        // a message.
        Map<File, List<InfoAbonadoCD>> abonadosPorCarpeta = new LinkedHashMap<>();
        for (File carpetaCD : carpetasCD) {
            if (!esCarpetaCDEstructurada(carpetaCD)) {
                continue;
            }
            List<InfoAbonadoCD> abonados = importadorCarpetaCD.detectarAbonados(carpetaCD);
            if (abonados != null && !abonados.isEmpty()) {
                abonadosPorCarpeta.put(carpetaCD, abonados);
            }
        }

        if (abonadosPorCarpeta.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No se detectaron carpetas CD con contenido importable.",
                    "BELDELOR - Importaci\u00f3n",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        DatosLoteCDUI datos = solicitarDatosLoteCD(abonadosPorCarpeta);
        if (datos == null || datos.cancelado) {
            return false;
        }

        // La prestataria no se consulta; queda vacia.
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
        int correctas = 0;
        int rechazadas = 0;
        int fallidas = 0;
        // The total counts only folders that passed the structure check and had detected
        // subscribers, not the size of the input list.
        int total = abonadosPorCarpeta.size();
        for (Map.Entry<File, List<InfoAbonadoCD>> entrada : abonadosPorCarpeta.entrySet()) {
            File carpetaCD = entrada.getKey();
            List<InfoAbonadoCD> abonados = entrada.getValue();
            // La causa no se declara; cada CD se procesa con causa vacia.
            for (InfoAbonadoCD abonado : abonados) {
                if (abonado == null) {
                    continue;
                }
                obtenerClaveAbonadoCD(abonado.getAbonado(), normalizador);
                abonado.setPrestataria("");
            }
            // A batch with a single CD shows that CD's own summary. With more than one CD the
            // per-CD summary is suppressed and the batch summary below is shown instead.
            boolean ok = procesarCarpetaCDPreparada(carpetaCD, "", abonados, total == 1);
            // The monitor entry is read after processing, so rejected and failed CDs are told
            // apart by the state that procesarCarpetaCDPreparada left. A CD that returned false
            // with a RECHAZADO entry counts as a duplicity rejection. Every other false, including
            // user cancellation, counts as failed.
            EntradaMonitorImportacion estadoCD = obtenerEntradaMonitorImportacion(carpetaCD, "CARPETA CD");
            boolean rechazoDocumental = estadoCD != null
                    && estadoCD.getEstado() == EstadoMonitorImportacion.RECHAZADO;
            if (ok) {
                correctas++;
            } else if (rechazoDocumental) {
                rechazadas++;
            } else {
                fallidas++;
            }
        }

        // The batch summary appears only for more than one CD and only while individual dialogs
        // are enabled. Its warning icon depends only on failed CDs, not on rejected ones.
        if (total > 1 && mostrarDialogosIndividualesImportacion()) {
            JOptionPane.showMessageDialog(this,
                    "Importaci\u00f3n del lote finalizada.\n\n"
                    + "CD con registros incorporados: " + correctas + "\n"
                    + "CD rechazados por duplicidad: " + rechazadas + "\n"
                    + "CD con errores o cancelados: " + fallidas + "\n"
                    + "Total de CD detectados: " + total,
                    "BELDELOR - Importaci\u00f3n m\u00faltiple de CD",
                    fallidas > 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
        // Returns true when at least one CD incorporated records. For example, 3 CDs with 1
        // correct and 2 rejected still return true.
        return correctas > 0;
    }

    /**
     * In this code the result is never null, cancelado is always false, the cause is empty, and
     * every prestataria is empty.
     */
    private DatosLoteCDUI solicitarDatosLoteCD(Map<File, List<InfoAbonadoCD>> abonadosPorCarpeta) {
        DatosLoteCDUI resultado = new DatosLoteCDUI();
        resultado.cancelado = false;
        // La causa no se solicita; queda vacia.
        resultado.causa = "";

        if (abonadosPorCarpeta == null || abonadosPorCarpeta.isEmpty()) {
            return resultado;
        }
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

        // Se registra cada abonado por su clave normalizada, con prestataria vacia.
        for (List<InfoAbonadoCD> abonados : abonadosPorCarpeta.values()) {
            if (abonados == null) {
                continue;
            }
            for (InfoAbonadoCD abonado : abonados) {
                if (abonado == null) {
                    continue;
                }
                String clave = obtenerClaveAbonadoCD(abonado.getAbonado(), normalizador);
                if (!clave.isEmpty()) {
                    // A subscriber key repeated across folders keeps a single entry, and that
                    // entry stays in the position where it was first inserted.
                    resultado.prestatariasPorAbonado.put(clave, "");
                }
            }
        }
        return resultado;
    }

    /**
     * The returned key is never empty. An empty value gives "ABONADO:-". Otherwise the normalized
     * number is used, falling back to "TEXTO:" plus the upper-cased value when normalization
     * yields nothing. For example, "abc" with an empty normalization gives "TEXTO:ABC".
     * Locale.ROOT keeps the upper-casing independent of the user's locale.
     */
    private String obtenerClaveAbonadoCD(String abonado, NormalizadorNumeroAbonado normalizador) {
        String valor = valorSeguro(abonado);
        if (valor.isEmpty()) {
            return "ABONADO:-";
        }
        String clave = normalizador == null ? "" : normalizador.normalizar(valor);
        if (!clave.isEmpty()) {
            return clave;
        }
        return "TEXTO:" + valor.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns "-" for null or blank input, otherwise the trimmed value. For example, "  x "
     * becomes "x".
     */
    private String normalizarDatoLoteCD(String valor) {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? "-" : limpio;
    }

    /**
     * Imports one folder chosen on its own. It always shows its own summary and always passes an
     * empty cause. Unlike the batch path, it does not check the folder structure first.
     */
    private boolean procesarCarpetaCD(File carpetaCD, String causa) {
        if (importadorCarpetaCD == null) {
            importadorCarpetaCD = new ImportadorCarpetaCD();
        }
        List<InfoAbonadoCD> abonados = importadorCarpetaCD.detectarAbonados(carpetaCD);
        if (abonados == null || abonados.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No se detect\u00f3 contenido importable en la carpeta seleccionada.",
                    "BELDELOR - Importaci\u00f3n",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        Map<File, List<InfoAbonadoCD>> unico = new LinkedHashMap<>();
        unico.put(carpetaCD, abonados);
        DatosLoteCDUI datos = solicitarDatosLoteCD(unico);
        if (datos == null || datos.cancelado) {
            return false;
        }
        // La prestataria no se consulta; queda vacia y la causa se pasa vacia.
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
        for (InfoAbonadoCD abonado : abonados) {
            if (abonado == null) {
                continue;
            }
            obtenerClaveAbonadoCD(abonado.getAbonado(), normalizador);
            abonado.setPrestataria("");
        }
        return procesarCarpetaCDPreparada(carpetaCD, "", abonados, true);
    }

    private boolean procesarCarpetaCDPreparada(File carpetaCD,
                                               String causa,
                                               List<InfoAbonadoCD> abonados,
                                               boolean mostrarResumenIndividual) {
        PreparacionImportacionForense preparacion = null;
        // The catch block reads this flag. Once the forensic success is registered, a later
        // exception (while reloading the table, refreshing tabs or showing dialogs) does not also
        // record a failure for the same preparation.
        boolean registroForenseCompletado = false;
        String modoIncorporacion = "AGREGAR";
        // The monitor entry is set to IMPORTANDO before the try block, so the catch can mark an
        // error on an entry that already exists.
        actualizarMonitorImportacion(carpetaCD, "CARPETA CD", EstadoMonitorImportacion.IMPORTANDO, -1, 0L,
                "Leyendo la carpeta estructurada.");
        try {
            if (servicioTabla == null) {
                servicioTabla = new ServicioTabla();
            }
            if (servicioImportacionCarpetas == null) {
                servicioImportacionCarpetas = new ServicioImportacionCarpetas();
            }
            if (importadorCarpetaCD == null) {
                importadorCarpetaCD = new ImportadorCarpetaCD();
            }
            prepararTablaParaImportacion();

            preparacion = servicioTrazabilidadImportacionForense.prepararCarpeta(carpetaCD,
                    ConfiguracionFuenteForense.carpeta("CARPETA_ESTRUCTURADA",
                            FamiliaFormatoForense.CARPETA_ESTRUCTURADA,
                            "DIR-EXT-001",
                            "Carpeta estructurada de fuente externa"));
            // La causa no se exige; la carpeta se importa con causa vacia.
            causa = "";
            if (abonados == null || abonados.isEmpty()) {
                registrarFalloImportacionForenseSeguro(preparacion, "No se detectaron subcarpetas con contenido importable.");
                JOptionPane.showMessageDialog(this,
                        "No se detect\u00f3 contenido importable en la carpeta seleccionada.",
                        "BELDELOR - Importaci\u00f3n",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // The starting order is read from the current table before importing, so imported rows
            // continue the existing numbering.
            int ordenInicial = servicioTabla.obtenerSiguienteOrden(PlanillaPPal);
            ResultadoImportacionCarpeta resultado = importadorCarpetaCD.importar(carpetaCD, causa, abonados,
                    ordenInicial, ServicioDuplicidadImportacionForense.rutasRechazadas(preparacion));
            if (resultado == null || !resultado.isExitoso()) {
                // When this call has already closed a folder whose only problem was duplicate
                // events, the method returns false without the generic failure record or warning.
                if (cerrarCarpetaSinEventosDuplicados15DK(preparacion, resultado, carpetaCD, "CARPETA CD")) {
                    return false;
                }
                String detalle = resultado == null ? "Resultado nulo." : resultado.construirResumen();
                registrarFalloImportacionForenseSeguro(preparacion, detalle);
                JOptionPane.showMessageDialog(this,
                        "No se importaron registros.\n\n" + detalle,
                        "BELDELOR - Importaci\u00f3n",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            ValidacionCausaImportacionUI validacion = validarCausaEventosForense(preparacion, resultado.getEventos());
            if (!validacion.continuar) {
                registrarFalloImportacionForenseSeguro(preparacion, "Cancelada durante la validaci\u00f3n forense.");
                return false;
            }

            // In a mixed recursive batch no user prompt is shown here. The events are associated
            // only to General, and the deferral reason is stored in the forensic detail.
            boolean asociacionAutomaticaDisponible = !omitirAsociacionInteractivaDuranteLote();
            String motivoAsociacionAsistida = "";
            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decisionAsistida = null;
            if (!asociacionAutomaticaDisponible) {
                // Lote recursivo mixto: la asociacion queda diferida y se
                // registra solo en General.
                motivoAsociacionAsistida = "Asociaci\u00f3n diferida por lote recursivo mixto.";
                decisionAsistida = ServicioAsociacionAsistidaImportacion.DecisionAsociacion.soloGeneral();
            } else {
                // Automatic association is only attempted after a check that CD detection is
                // complete. A RuntimeException from that check switches to assisted association
                // and asks the user. A null decision means the user cancelled, and that is
                // recorded as a failure.
                try {
                    ServicioAsociacionAutomaticaImportacion servicioValidacionAutomatica = new ServicioAsociacionAutomaticaImportacion(new ServicioAbonados("VALIDACION_AUTOMATICA_CD"));
                    servicioValidacionAutomatica.validarDeteccionCompletaCarpetaCD(resultado);
                } catch (RuntimeException exValidacion) {
                    asociacionAutomaticaDisponible = false;
                    motivoAsociacionAsistida = valorSeguro(exValidacion.getMessage());
                    decisionAsistida = solicitarDecisionAsociacionAsistida(carpetaCD.getName(), resultado.getEventos());
                    if (decisionAsistida == null) {
                        registrarFalloImportacionForenseSeguro(preparacion,
                                "Importaci\u00f3n cancelada durante la asociaci\u00f3n de abonados. Motivo de derivaci\u00f3n: "
                                + motivoAsociacionAsistida);
                        return false;
                    }
                }
            }

            // A null mode means the user cancelled, and this is recorded as a failure.
            modoIncorporacion = resolverModoIncorporacionImportacion("Fuente: " + carpetaCD.getName()
                    + "\nRegistros importables: " + resultado.getCantidadEventos());
            if (modoIncorporacion == null) {
                registrarFalloImportacionForenseSeguro(preparacion, "Importaci\u00f3n cancelada por el usuario.");
                return false;
            }

            // Events are persisted before association because both association paths receive the
            // resulting ids.
            List<Integer> idsEventosImportados = persistirEventosImportadosCentralizado(resultado.getEventos(),
                    modoIncorporacion, carpetaCD.getName());

            // Se aplica el resultado de la carpeta a la trazabilidad forense y
            // se construye el resultado forense de la importacion.
            servicioTrazabilidadImportacionForense.aplicarResultadoCarpeta(preparacion, resultado);
            ResultadoImportacionForense resultadoForense
                    = servicioTrazabilidadImportacionForense.construirResultadoCarpeta(
                            resultado,
                            modoIncorporacion,
                            validacion.causaDeclarada,
                            validacion.validacion,
                            validacion.motivoExcepcion,
                            "estructura=CARPETA_ESTRUCTURADA_EXTERNA; abonados_detectados=" + abonados.size()
                            + "; asociacion_abonados=" + (omitirAsociacionInteractivaDuranteLote()
                                    ? "OMITIDA_LOTE_RECURSIVO"
                                    : asociacionAutomaticaDisponible ? "AUTOMATICA" : "ASISTIDA")
                            + (motivoAsociacionAsistida.isEmpty() ? "" : "; motivo_asistida=" + motivoAsociacionAsistida));

            Long idImportacionOperativa = null;
            List<Long> idsAbonadosAfectados;
            int cantidadAbonadosAsociados;
            String modalidadAsociacion;
            if (asociacionAutomaticaDisponible) {
                ServicioAbonados.ContextoAuditoria contextoAbonados = construirContextoAuditoriaAbonados(
                        "IMPORTACION_AUTOMATICA_CD",
                        preparacion,
                        null);
                ServicioAsociacionAutomaticaImportacion servicioAsociacionAutomatica
                        = new ServicioAsociacionAutomaticaImportacion(new ServicioAbonados(contextoAbonados));
                // Los identificadores forenses se pasan nulos.
                Long idFuenteForense = null;
                Long idOperacionForense = null;
                ServicioAsociacionAutomaticaImportacion.ResultadoAsociacionAutomatica asociacion
                        = servicioAsociacionAutomatica.registrarAsociacionCarpetaCD(
                                carpetaCD,
                                resultado,
                                idsEventosImportados,
                                idFuenteForense,
                                idOperacionForense);
                idImportacionOperativa = asociacion.getImportacion() == null ? null : asociacion.getImportacion().getIdImportacion();
                idsAbonadosAfectados = asociacion.getIdsAbonadosAfectados();
                cantidadAbonadosAsociados = asociacion.getCantidadAbonados();
                modalidadAsociacion = "autom\u00e1tica";
            } else {
                ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion
                        = registrarAsociacionAsistida(carpetaCD, carpetaCD.getName(), "CARPETA_ESTRUCTURADA_CD",
                                resultado.getEventos(), idsEventosImportados, decisionAsistida, preparacion, null);
                idImportacionOperativa = asociacion.getImportacion() == null ? null : asociacion.getImportacion().getIdImportacion();
                idsAbonadosAfectados = asociacion.getIdsAbonadosAfectados();
                cantidadAbonadosAsociados = asociacion.getCantidadAbonados();
                modalidadAsociacion = asociacion.isSoloGeneral() ? "solo General" : "asistida";
            }

            // The operative import id is validated before success is registered, and the success
            // record receives the validated value.
            idImportacionOperativa = validarIdImportacionOperativaForense(preparacion, idImportacionOperativa);
            RegistroOperacionImportacionForense registroForense
                    = servicioTrazabilidadImportacionForense.registrarExito(preparacion, resultadoForense, idImportacionOperativa);
            validarRegistroForenseConfirmado(preparacion, registroForense);
            // From here on the forensic record counts as complete, so later errors must not
            // register a failure.
            registroForenseCompletado = true;

            // Se publican los estados de los CD hijos de la carpeta.
            publicarEstadosHijosCarpeta15DK(preparacion);

            recargarTabla();
            if (controladorTabsAbonados != null) {
                controladorTabsAbonados.actualizarPestanasAfectadas(idsAbonadosAfectados);
            }

            if (mostrarResumenIndividual && mostrarDialogosIndividualesImportacion()) {
                JOptionPane.showMessageDialog(this,
                        resultado.getArchivosOmitidos() > 0 || resultado.tieneErrores()
                                ? "Importaci\u00f3n finalizada con observaciones.\n\n" + resultado.construirResumen()
                                : "Importaci\u00f3n finalizada correctamente.\n\n" + resultado.construirResumen(),
                        "BELDELOR - Importaci\u00f3n",
                        resultado.getArchivosOmitidos() > 0 || resultado.tieneErrores()
                                ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
            }
            mostrarEstado("Carpeta estructurada importada. Registros: " + resultado.getCantidadEventos()
                    + "; asociaci\u00f3n " + modalidadAsociacion
                    + (cantidadAbonadosAsociados > 0 ? "; " + cantidadAbonadosAsociados + " abonado(s)." : "."),
                    resultado.getArchivosOmitidos() > 0 ? Color.ORANGE : Color.BLUE);
            completarMonitorImportacion(carpetaCD, "CARPETA CD", resultado.getCantidadEventos(),
                    resultado.getArchivosRechazados() > 0
                            ? "Importaci\u00f3n PARCIAL: " + resultado.getArchivosRechazados()
                                    + " archivo(s) RECHAZADOS por duplicidad; "
                                    + resultado.getCantidadEventos() + " registros incorporados."
                            : "Carpeta estructurada importada correctamente.");
            return true;
        } catch (Exception ex) {
            // The duplicity rejection check runs first. When it handles the exception, the method
            // returns without a failure record, log entry, error dialog or monitor error.
            if (atenderRechazoDuplicidad15DHA(ex, carpetaCD, "CARPETA CD")) {
                return false;
            }
            // A failure is recorded only if the success was not already registered for this
            // preparation.
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(preparacion, "No se pudo importar la carpeta estructurada: " + ex.getMessage());
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this,
                    "No se pudo importar la carpeta.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
            marcarErrorMonitorImportacion(carpetaCD, "CARPETA CD", ex.getMessage());
            return false;
        }
    }

}
