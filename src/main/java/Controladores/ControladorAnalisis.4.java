package Controladores;
import Herramientas.NormalizadorFechaHora;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.CriterioEspacialAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.NivelRepresentacionAnalisis;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.FuenteOtra;
import Servicios.CacheCriteriosAnalisisPersonalizados;
import Servicios.ServicioAnalisisBase;
import Servicios.ServicioContinuidadAnaliticaForense;
import Servicios.ServicioIntegridadResultadoAnaliticoForense;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ControladorAnalisis {

    private final Component parent;
    private final JTabbedPane tabVistas;
    private final JTabbedPane tabReporte;

    private final JButton btnActualizar;
    private final JButton btnGenerarPaquete;

    private final JComboBox<String> cmbUniversoDatos;

    private final JComboBox<String> cmbRepresentacion;

    private final JList<String> listaAbonados;
    private final JCheckBox chkTodosAbonados;
    private final JCheckBox chkSinAsignar;

    private final JList<String> listaFuentesOtras;
    private final JCheckBox chkTodasFuentesOtras;
    private final JCheckBox chkLlamadas;
    private final JCheckBox chkSms;
    private final JCheckBox chkGprs;
    private final JCheckBox chkOtros;

    private final JCheckBox chkTodoPeriodo;
    private final JTextField txtDesde;
    private final JTextField txtHasta;

    private final JComboBox<String> cmbCriterioEspacial;
    private final JTextField txtVentana;
    private final JTextField txtRecurrencia;
    private final JComboBox<String> cmbPerfilCalculo;
    private final JLabel lblContexto;
    private final JLabel lblEstadoFiltros;
    private final JComboBox<String> cmbMetricaMatriz;
    private JComboBox<String> cmbAlcanceCriteriosAnalisis;
    private SwingWorker<ResumenUniversoAnaliticoUnificado, Void> tareaVistaPreviaUniversoAnalisis;

    private int ultimoGrupoCriteriosAnalisis = 1;
    private final List<CriterioAnalisisPersonalizado> criteriosAnalisisPersonalizados = new ArrayList<>();

    private final ServicioAnalisisBase servicioAnalisis;

    private List<EvidenciaCartograficaAnalitica> evidenciasMostradas;

    private List<EntidadAnalitica> entidadesDisponibles;
    private List<FuenteOtra> fuentesOtrasDisponibles;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private ResumenUniversoAnaliticoUnificado ultimoResumenUnificado;
    private UniversoDatosAnalisis ultimoUniversoDatos;
    private SwingWorker<ResultadoAnalisisUnificado, Void> tareaActual;
    private SwingWorker<ResultadoExploracionEntidad360, Void> tareaExplorador360;
    private boolean actualizandoControlesInternamente;
    private boolean operacionEnCurso;
    private long revisionDatosFuente;
    private boolean resultadoAnaliticoDesactualizado;
    private String motivoResultadoAnaliticoDesactualizado = "";

    /**
     * Resumes a previous analysis from the continuity service. It hops onto the event dispatch
     * thread first because it touches Swing controls and tareaActual. It does nothing while
     * another calculation is running. The steps run in order: find a candidate, check its
     * structure, restore the controls, recalculate in the background, then check the rebuilt
     * result before confirming.
     */
    private void intentarReanudarAnalisisForense() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::intentarReanudarAnalisisForense);
            return;
        }
        // tareaActual holds only one calculation, so a resume must not replace or overlap a
        // calculation that is still running.
        if (tareaActual != null && !tareaActual.isDone()) {
            return;
        }

        ServicioContinuidadAnaliticaForense continuidad = new ServicioContinuidadAnaliticaForense();
        final ServicioContinuidadAnaliticaForense.Candidato candidato;
        try {
            candidato = continuidad.buscarCandidato();
        } catch (RuntimeException ex) {
            lblEstadoFiltros.setText("No se pudo comprobar la continuidad del análisis anterior: "
                    + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
            return;
        }

        if (candidato == null) {
            return;
        }

        String errorEstructural = continuidad.validarCandidatoEstructural(candidato);
        // A blank error string counts as no error, the same as null.
        if (errorEstructural != null && !errorEstructural.trim().isEmpty()) {
            // If the candidate cannot be marked as not resumable, the method stops with an error
            // dialog and leaves the current results as they are.
            try {
                continuidad.marcarNoReanudable(candidato, errorEstructural);
            } catch (RuntimeException ex) {
                mostrarError("No se pudo registrar la pérdida de continuidad analítica.\n\nDetalle: "
                        + ex.getMessage());
                return;
            }
            informarAnalisisNoReanudable(candidato, errorEstructural);
            return;
        }

        ConfiguracionUniversoAnalitico configuracion = candidato.getConfiguracion();
        try {
            aplicarConfiguracionReanudadaAControles(configuracion);
        } catch (RuntimeException ex) {
            String motivo = "No se pudo restaurar la configuración del análisis: "
                    + (ex.getMessage() == null ? ex.toString() : ex.getMessage());
            continuidad.marcarNoReanudable(candidato, motivo);
            informarAnalisisNoReanudable(candidato, motivo);
            return;
        }

        setControlesCalculoHabilitados(false);
        lblContexto.setText("REANUDANDO ANÁLISIS " + candidato.getIdAnalisis() + "...");
        lblEstadoFiltros.setText("Verificando universo y reconstruyendo el resultado analítico persistido.");

        // The universe is captured here so that done() presents the result with the same universe
        // the configuration was run with.
        final UniversoDatosAnalisis universo = configuracion.getUniversoDatos();
        tareaActual = new SwingWorker<ResultadoAnalisisUnificado, Void>() {
            @Override
            protected ResultadoAnalisisUnificado doInBackground() {
                return servicioAnalisis.ejecutarUnificado(configuracion);
            }

            @Override
            protected void done() {
                try {
                    if (isCancelled()) {
                        lblContexto.setText("REANUDACIÓN ANALÍTICA CANCELADA");
                        lblEstadoFiltros.setText("La reanudación fue cancelada. El análisis anterior no se reutilizó.");
                        return;
                    }

                    // get() wraps any exception from doInBackground in an ExecutionException. The
                    // catch below unwraps it to get the real cause.
                    ResultadoAnalisisUnificado reconstruido = get();
                    String error = continuidad.validarReconstruccion(candidato, reconstruido);
                    if (error != null && !error.trim().isEmpty()) {
                        continuidad.marcarNoReanudable(candidato, error);
                        informarAnalisisNoReanudable(candidato, error);
                        return;
                    }

                    // Continuity is confirmed before the result is published. If confirming
                    // throws, the catch marks the candidate not resumable instead of showing it.
                    continuidad.confirmarReanudacion(candidato, reconstruido);
                    // The unified result replaces the base result, so the old base result is
                    // cleared to avoid mixing the two.
                    ultimoResultado = null;
                    ultimoResultadoUnificado = reconstruido;
                    ultimoResumenUnificado = reconstruido.getResumen();
                    ultimoUniversoDatos = universo;
                    resultadoAnaliticoDesactualizado = false;
                    motivoResultadoAnaliticoDesactualizado = "";

                    limpiarResultadosVisuales();
                    presentarResultadoUnificado(reconstruido, universo, configuracion);
                    lblContexto.setText("ANÁLISIS REANUDADO · "
                            + universo.getTextoVisible()
                            + " | " + reconstruido.getResumen().getRegistrosTotales()
                            + " registro(s) | ID " + reconstruido.getIdAnalisis());
                    lblEstadoFiltros.setText(continuidad.construirMensajeReanudado(candidato));
                } catch (Exception ex) {
                    // The message falls back to toString() when the cause has no message, so the
                    // recorded reason is never null.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    String motivo = causa.getMessage() == null ? causa.toString() : causa.getMessage();
                    // If recording fails, the original reason is kept and the recording error is
                    // appended to it.
                    try {
                        continuidad.marcarNoReanudable(candidato, motivo);
                    } catch (RuntimeException exRegistro) {
                        motivo = motivo + " | Además no pudo registrarse el estado NO_REANUDABLE: "
                                + exRegistro.getMessage();
                    }
                    informarAnalisisNoReanudable(candidato, motivo);
                } finally {
                    detenerMonitorCalculoAnalisis();
                    setControlesCalculoHabilitados(true);
                    tareaActual = null;
                }
            }
        };

        // While the task runs, this button works as a cancel button. actualizarAnalisis cancels
        // tareaActual when it is still active.
        btnActualizar.setText("CANCELAR ANÁLISIS");
        btnActualizar.setEnabled(true);
        iniciarMonitorCalculoAnalisis();
        tareaActual.execute();
    }

    /**
     * Clears every stored result and disables package generation, so nothing from the abandoned
     * analysis can be exported. candidato may be null, in which case the dialog shows an empty ID.
     */
    private void informarAnalisisNoReanudable(ServicioContinuidadAnaliticaForense.Candidato candidato, String motivo) {
        ultimoResultado = null;
        ultimoResultadoUnificado = null;
        ultimoResumenUnificado = null;
        resultadoAnaliticoDesactualizado = false;
        motivoResultadoAnaliticoDesactualizado = "";
        limpiarResultadosVisuales();
        lblContexto.setText("ANÁLISIS ANTERIOR NO REANUDABLE");
        String cierre = candidato != null && candidato.isCierreAnteriorNoConfirmado()
                ? " La ejecución anterior de BELDELOR no registró un cierre controlado." : "";
        lblEstadoFiltros.setText("El análisis anterior no puede continuar con el mismo ID. Debe ejecutar un nuevo análisis." + cierre);
        btnGenerarPaquete.setEnabled(false);
        JOptionPane.showMessageDialog(
                parent,
                "El análisis anterior no puede ser reanudado.\n\n"
                        + "ID anterior: " + (candidato == null ? "" : candidato.getIdAnalisis()) + "\n\n"
                        + "Motivo: " + (motivo == null ? "No verificable" : motivo) + "\n\n"
                        + (cierre.isEmpty() ? "" : "La instancia anterior no registró un cierre controlado.\n\n")
                        + "Los productos ya generados permanecen preservados. Para continuar debe realizar un nuevo análisis, que recibirá un nuevo ID.",
                "BELDELOR - Continuidad analítica",
                JOptionPane.WARNING_MESSAGE);
    }

    private void aplicarConfiguracionReanudadaAControles(ConfiguracionUniversoAnalitico cfg) {
        if (cfg == null) {
            return;
        }
        // The previous flag value is restored instead of being set to false. This keeps the flag
        // on when the call is nested inside another internal update, and the finally block
        // restores it even if restoring a control throws.
        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            cmbUniversoDatos.setSelectedItem(cfg.getUniversoDatos().getTextoVisible());
            seleccionarAbonadosPorId(cfg.getIdsAbonados());
            if (chkSinAsignar != null) {
                chkSinAsignar.setSelected(ContextoSinAsignarAnalitico.incluirSinAsignar(cfg));
            }
            seleccionarFuentesPorId(cfg.getIdsFuentesOtras(), cfg.isIncluirTodasFuentesOtras());
            seleccionar(chkLlamadas, cfg.getTiposEventoIncluidos().contains(TipoEventoAnalisis.LLAMADA));
            seleccionar(chkSms, cfg.getTiposEventoIncluidos().contains(TipoEventoAnalisis.SMS));
            seleccionar(chkGprs, cfg.getTiposEventoIncluidos().contains(TipoEventoAnalisis.GPRS));
            seleccionar(chkOtros, cfg.getTiposEventoIncluidos().contains(TipoEventoAnalisis.OTRO));
            chkTodoPeriodo.setSelected(cfg.isTodoPeriodo());
            txtDesde.setText(cfg.getDesde() == null ? "" : NormalizadorFechaHora.formatear(cfg.getDesde()));
            txtHasta.setText(cfg.getHasta() == null ? "" : NormalizadorFechaHora.formatear(cfg.getHasta()));
            txtVentana.setText(String.valueOf(cfg.getVentanaTemporalMinutos()));
            txtRecurrencia.setText(String.valueOf(cfg.getRecurrenciaMinima()));
            aplicarFamiliasAnalisis(cfg.getFamiliasAnalisis());
            if (cmbPerfilCalculo != null) {
                // The profile is inferred by comparing the family set with the two presets. Any
                // other set shows as "Personalizado".
                if (cfg.getFamiliasAnalisis().equals(FamiliaAnalisisSeleccionable.todas())) {
                    cmbPerfilCalculo.setSelectedItem("Todas las familias");
                } else if (cfg.getFamiliasAnalisis().equals(FamiliaAnalisisSeleccionable.rapido())) {
                    cmbPerfilCalculo.setSelectedItem("Rápido");
                } else {
                    cmbPerfilCalculo.setSelectedItem("Personalizado");
                }
            }
            criteriosAnalisisPersonalizados.clear();
            criteriosAnalisisPersonalizados.addAll(CacheCriteriosAnalisisPersonalizados.obtener(cfg));
            // The last group is the highest group among the restored criteria, never below 1, and
            // null entries are skipped. For example, groups 1, 3 and 2 give 3.
            ultimoGrupoCriteriosAnalisis = 1;
            for (CriterioAnalisisPersonalizado criterio : criteriosAnalisisPersonalizados) {
                if (criterio != null) {
                    ultimoGrupoCriteriosAnalisis = Math.max(ultimoGrupoCriteriosAnalisis, criterio.getGrupo());
                }
            }
            // Criteria and groups are rebuilt before the dependent states are refreshed.
            // Preparation state goes last because it reflects all the other controls.
            inicializarGruposCriteriosAnalisis();
            actualizarTablaCriteriosAnalisis();
            actualizarHabilitacionCriteriosAnalisis();
            actualizarEstadoPeriodo();
            actualizarControlesPorUniverso();
            sincronizarCheckTodosAbonadosConSeleccion();
            sincronizarCheckTodasFuentesConSeleccion();
            actualizarEstadoPreparacion();
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

    /**
     * Selects the entities whose subscriber ID is in ids. IDs that are not in the current list are
     * ignored, duplicates collapse in the set, and null selects nothing. "All" is checked only
     * when the list is not empty and every entry was selected, for example 3 of 3.
     */
    private void seleccionarAbonadosPorId(List<Long> ids) {
        Set<Long> buscados = ids == null ? Collections.emptySet() : new LinkedHashSet<>(ids);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < entidadesDisponibles.size(); i++) {
            EntidadAnalitica e = entidadesDisponibles.get(i);
            if (e != null && buscados.contains(e.getIdAbonado())) {
                indices.add(i);
            }
        }
        int[] valores = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            valores[i] = indices.get(i);
        }
        listaAbonados.setSelectedIndices(valores);
        if (chkTodosAbonados != null) {
            chkTodosAbonados.setSelected(!entidadesDisponibles.isEmpty() && valores.length == entidadesDisponibles.size());
        }
    }

    /**
     * When todas is true, ids is ignored and every source is selected.
     */
    private void seleccionarFuentesPorId(List<Long> ids, boolean todas) {
        if (chkTodasFuentesOtras != null) {
            chkTodasFuentesOtras.setSelected(todas);
        }
        if (todas) {
            aplicarSeleccionTodasFuentesOtras();
            return;
        }
        Set<Long> buscados = ids == null ? Collections.emptySet() : new LinkedHashSet<>(ids);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < fuentesOtrasDisponibles.size(); i++) {
            FuenteOtra f = fuentesOtrasDisponibles.get(i);
            // A source with a null ID never matches.
            if (f != null && f.getIdFuente() != null && buscados.contains(f.getIdFuente())) {
                indices.add(i);
            }
        }
        int[] valores = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            valores[i] = indices.get(i);
        }
        listaFuentesOtras.setSelectedIndices(valores);
    }

    public void recargarEntidadesDisponibles() {
        recargarEntidadesDisponibles(true);
    }

    public void refrescarSelectoresDisponibles() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refrescarSelectoresDisponibles);
            return;
        }
        // && binds tighter than ||. The refresh is skipped while any operation is in progress or
        // while a calculation is still running.
        if (operacionEnCurso || tareaActual != null && !tareaActual.isDone()) {
            return;
        }
        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            recargarEntidadesDisponibles(true);
            recargarFuentesOtrasDisponibles(true);
            recargarFuentes360Disponibles(true);
            sincronizarCheckTodosAbonadosConSeleccion();
            sincronizarCheckTodasFuentesConSeleccion();
            actualizarControlesPorUniverso();
            actualizarEstadoPreparacion();
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

    public ResultadoAnalisisBase getUltimoResultado() {
        return ultimoResultado;
    }

    public ResultadoAnalisisUnificado getUltimoResultadoUnificado() {
        return ultimoResultadoUnificado;
    }

    public UniversoDatosAnalisis getUltimoUniversoDatos() {
        return ultimoUniversoDatos;
    }

    /**
     * An ID that is null or not positive only reloads the evidence list. The report tabs are
     * enabled only when there is at least one evidence item.
     */
    public void notificarEvidenciaCartograficaRegistrada(Long idEvidencia) {
        recargarEvidencias();
        if (idEvidencia != null && idEvidencia > 0) {
            seleccionarEvidencia(idEvidencia);
        }
        if (evidenciasMostradas != null && !evidenciasMostradas.isEmpty()) {
            habilitarTabPorTitulo(tabVistas, "Reporte", true);
            habilitarTabPorTitulo(tabReporte, "Capturas del reporte", true);
        }
        actualizarFigurasHallazgos();
        actualizarEstadoAccionesCartograficas();
    }

    public void notificarCambioDatosFuente() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::notificarCambioDatosFuente);
            return;
        }
        // The revision is bumped before anything else, so the data change is recorded even if a
        // later step fails.
        revisionDatosFuente++;
        try {
            // Failing to mark stored results as obsolete is ignored so that the running tasks are
            // still cancelled and the lists still reloaded.
            new ServicioIntegridadResultadoAnaliticoForense().marcarResultadosAnaliticosObsoletos(
                    "Los datos de BELDELOR cambiaron después del cálculo analítico.");
        } catch (RuntimeException ignorado) { }
        // Cancelling makes done() run later with isCancelled() true. For a resume, that reports
        // the cancellation without reusing the old analysis.
        if (tareaActual != null && !tareaActual.isDone()) {
            tareaActual.cancel(true);
        }
        if (tareaExplorador360 != null && !tareaExplorador360.isDone()) {
            tareaExplorador360.cancel(true);
        }

        try {
            recargarEntidadesDisponibles(true);
            recargarFuentesOtrasDisponibles(true);
            recargarFuentes360Disponibles(true);
        } catch (Exception ignorado) { }
        invalidarExplorador360PorCambioFuente();
        // The current result is kept on screen but marked stale rather than discarded. The message
        // tells the user to recalculate before generating the package.
        marcarResultadoAnaliticoDesactualizado(
                "Resultado anterior — los datos de BELDELOR cambiaron. Actualice el análisis para recalcular antes de generar el Paquete Analítico.");
    }

    private void restablecerFiltros() {
        // Filters are not reset while a calculation is running.
        if (tareaActual != null && !tareaActual.isDone()) {
            return;
        }
        actualizandoControlesInternamente = true;
        try {
            cmbUniversoDatos.setSelectedItem(UniversoDatosAnalisis.LLAMADAS_SMS_GPRS.getTextoVisible());
            cmbRepresentacion.setSelectedItem(NivelRepresentacionAnalisis.POR_ABONADO.getTextoVisible());
            chkLlamadas.setSelected(true);
            chkSms.setSelected(true);
            chkGprs.setSelected(true);
            chkOtros.setSelected(true);
            chkTodoPeriodo.setSelected(true);
            txtDesde.setText("");
            txtHasta.setText("");
            cmbCriterioEspacial.setSelectedItem(CriterioEspacialAnalisis.MISMA_CELDA.getTextoVisible());
            cmbMetricaMatriz.setSelectedItem(MetricaMatrizRelacional.COMUNICACIONES_DIRECTAS.getTextoVisible());
            txtVentana.setText("10");
            txtRecurrencia.setText("2");
            if (chkTodosAbonados != null) {
                chkTodosAbonados.setSelected(true);
            }
            if (chkSinAsignar != null) {
                chkSinAsignar.setSelected(false);
            }
            chkTodasFuentesOtras.setSelected(true);
            if (cmbPerfilCalculo != null) {
                cmbPerfilCalculo.setSelectedItem("Todas las familias");
            }
            aplicarFamiliasAnalisis(FamiliaAnalisisSeleccionable.todas());
            actualizarEstadoPeriodo();
            // The lists are reloaded before the "all" selections are applied, so the selection
            // covers the current entries.
            recargarEntidadesDisponibles(false);
            recargarFuentesOtrasDisponibles(false);
            aplicarModoSeleccion();
            aplicarSeleccionTodosAbonados();
            aplicarSeleccionTodasFuentesOtras();
            criteriosAnalisisPersonalizados.clear();
            ultimoGrupoCriteriosAnalisis = 1;
            inicializarGruposCriteriosAnalisis();
            if (cmbAlcanceCriteriosAnalisis != null) {
                cmbAlcanceCriteriosAnalisis.setSelectedItem("Todo el universo seleccionado");
            }
            actualizarTablaCriteriosAnalisis();
            actualizarHabilitacionCriteriosAnalisis();
            marcarVistaPreviaUniversoPendiente();
        } finally {
            // Unlike the restore methods, this sets the flag to false rather than to its previous
            // value.
            actualizandoControlesInternamente = false;
        }
        // The result is discarded after the flag is cleared, so this change is not treated as an
        // internal control update.
        descartarResultadoAnaliticoVigente();
        // The stored universe goes back to the default that the combo was just set to.
        ultimoUniversoDatos = UniversoDatosAnalisis.LLAMADAS_SMS_GPRS;
        actualizarControlesPorUniverso();
        actualizarEstadoPreparacion();
    }

    private void actualizarAnalisis() {
        // A second click while a calculation runs cancels it. The button stays disabled until the
        // worker's done() enables it again.
        if (tareaActual != null && !tareaActual.isDone()) {
            lblEstadoFiltros.setText("Cancelando análisis en curso...");
            btnActualizar.setEnabled(false);
            tareaActual.cancel(true);
            return;
        }

        // A pending universe preview is superseded by the full calculation, so it is cancelled and
        // dropped.
        if (tareaVistaPreviaUniversoAnalisis != null && !tareaVistaPreviaUniversoAnalisis.isDone()) {
            tareaVistaPreviaUniversoAnalisis.cancel(true);
            tareaVistaPreviaUniversoAnalisis = null;
        }

        try {
            // The lists are reloaded before building the configuration, so the selected IDs refer
            // to the current data.
            recargarEntidadesDisponibles(true);
            recargarFuentesOtrasDisponibles(true);
            ConfiguracionUniversoAnalitico configuracionUnificada = construirConfiguracionUnificada();
            configuracionUnificada.validar();

            ejecutarEnSegundoPlano(configuracionUnificada);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            mostrarError(ex.getMessage());
        } catch (Exception ex) {
            mostrarError("No se pudo preparar el análisis.\n\nDetalle: " + ex.getMessage());
        }
    }
}
