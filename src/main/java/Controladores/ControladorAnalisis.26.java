package Controladores;
import Herramientas.EstiloTablaAnalisis;
import Herramientas.GeneradorGraficosAnalisisDirigido360;
import Herramientas.OrdenamientoTablaAnalisis;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.FuenteOtra;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Coordina el módulo de ANÁLISIS: filtros de abonados y fuentes externas, SIN ASIGNAR,
 * resultados analíticos, vistas tabulares y Análisis dirigido, incluido el Explorador 360.
 */
public class ControladorAnalisis {

    private final JButton btnActualizar;

    private final JButton btnGenerarPaquete;
    private final JComboBox<String> cmbRepresentacion;
    private final JList<String> listaAbonados;
    private final JCheckBox chkTodosAbonados;

    private final JCheckBox chkSinAsignar;
    private final JList<String> listaFuentesOtras;
    private final JCheckBox chkTodasFuentesOtras;
    private final JLabel lblContexto;
    private final JLabel lblEstadoFiltros;

    private SwingWorker<GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360, Void> tareaGraficosDirigidos360;
    private GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360 ultimoRenderGraficosDirigidos360;
    private long revisionGraficosDirigidos360;

    private JTable tablaViajesCoincidentesVisual;
    private JTable tablaPatronesViajesCoincidentesVisual;
    private JTable tablaOcurrenciasPatronViajesCoincidentesVisual;
    private JTable tablaGruposViajesCoincidentesVisual;

    private final JTable tablaContactos;
    private final JTable tablaRelacionesDirectas;
    private final JTable tablaContactosComunes;
    private final JTable tablaContactosExclusivos;
    private final JTable tablaNexos;
    private final JTable tablaMatriz;
    private final JTable tablaGeografia;
    private final JTable tablaViajes;
    private final JTable tablaMovilidad;
    private final JTable tablaClusters;
    private final JTable tablaGprs;
    private final JTable tablaComparativo;
    private final JComboBox<String> cmbResultado360;
    private final JTable tablaExplorador360;
    private final JTable tablaRelaciones360;
    private final JTable tablaTiempo360;
    private final JTable tablaMovilidad360;
    private final JTable tablaTecnica360;
    private final JTable tablaComparador360;
    private final JTable tablaHallazgosDirigido360;
    private final JTable tablaCronologiaDirigida360;
    private final JTabbedPane tabVistas360;

    private final JTable tablaViajesMapa360;

    private final JTable tablaEvidencias360;

    private final JLabel lblEstadoDirigido360;
    private SwingWorker<ResumenUniversoAnaliticoUnificado, Void> tareaVistaPreviaUniversoAnalisis;
    private final List<CriterioAnalisisPersonalizado> criteriosAnalisisPersonalizados =
            new ArrayList<>();

    private final JTable tablaSucesiones;
    private final JTable tablaCoincidencias;
    private final JTable tablaAlternancias;
    private final JTable tablaEvidencias;
    private final JTable tablaHallazgos;
    private final JTable tablaCronologia;

    private final JButton btnAyudaVista;

    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;

    private List<EntidadAnalitica> entidadesDisponibles;

    private List<FuenteOtra> fuentesOtrasDisponibles;

    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private ResumenUniversoAnaliticoUnificado ultimoResumenUnificado;

    private SwingWorker<ResultadoAnalisisUnificado, Void> tareaActual;
    private SwingWorker<ResultadoRenderRedVisual, Void> tareaRedRelacionalVisual;
    private long revisionRedRelacionalVisual;
    private SwingWorker<?, Void> tareaPaquete;
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapaUnificado;
    private SwingWorker<ResultadoViajesCoincidentesAnalitico, Void> tareaViajesCoincidentes;

    private long revisionViajesCoincidentes;
    private SwingWorker<ResultadoExploracionEntidad360, Void> tareaExplorador360;

    private ResultadoExploracionEntidad360 ultimoExplorador360;
    private ResultadoSintesisDirigida360 ultimaSintesisDirigida360;
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapa360;
    private long revisionMapa360;
    private long revisionMapaUnificado;
    private boolean actualizandoControlesInternamente;
    private boolean operacionEnCurso;
    private long revisionDatosFuente;
    private boolean resultadoAnaliticoDesactualizado;
    private String motivoResultadoAnaliticoDesactualizado = "";

    private void actualizarControlesPorUniverso() {
        UniversoDatosAnalisis universo = obtenerUniversoSeleccionado();
        // Every filter control is disabled while an operation runs, whatever the universe.
        boolean habilitable = !operacionEnCurso;
        boolean usaAbonados = universo.incluyeLlamadasSmsGprs();
        boolean usaFuentes = universo.incluyeOtrasFuentes();

        cmbRepresentacion.setEnabled(habilitable && usaAbonados);
        listaAbonados.setEnabled(habilitable && usaAbonados);
        // These two checkboxes may be null, so each is guarded before use.
        if (chkTodosAbonados != null) {
            chkTodosAbonados.setEnabled(habilitable && usaAbonados);
        }
        if (chkSinAsignar != null) {
            chkSinAsignar.setEnabled(habilitable && usaAbonados);
        }
        listaFuentesOtras.setEnabled(habilitable && usaFuentes);
        chkTodasFuentesOtras.setEnabled(habilitable && usaFuentes);
        actualizarDisponibilidadVistas(universo);
        actualizarDisponibilidadAnalisis();
    }

    private void actualizarDisponibilidadAnalisis() {
        if (operacionEnCurso) {
            // During an operation the button stays enabled only while the main analysis task is
            // still running. Any other busy task leaves it disabled.
            btnActualizar.setEnabled(tareaActual != null && !tareaActual.isDone());
            return;
        }
        UniversoDatosAnalisis universo = obtenerUniversoSeleccionado();
        boolean incluirSinAsignar = chkSinAsignar != null && chkSinAsignar.isSelected();
        // The subscriber side is satisfied when the universe excludes calls/SMS/GPRS, or when SIN
        // ASIGNAR is checked (even with no entities loaded), or when entities exist and at least
        // one is selected.
        boolean abonadosOk = !universo.incluyeLlamadasSmsGprs()
                || incluirSinAsignar
                || (entidadesDisponibles != null
                && !entidadesDisponibles.isEmpty()
                && !listaAbonados.isSelectionEmpty());
        // "Select all" only counts when at least one external source is available. With an empty
        // or null list the button stays disabled.
        boolean fuentesOk = !universo.incluyeOtrasFuentes()
                || (fuentesOtrasDisponibles != null
                && !fuentesOtrasDisponibles.isEmpty()
                && (chkTodasFuentesOtras.isSelected() || !listaFuentesOtras.isSelectionEmpty()));
        btnActualizar.setEnabled(abonadosOk && fuentesOk);
    }

    private void actualizarEstadoPreparacion() {
        // && binds tighter than ||. The status is left untouched while an operation is flagged or
        // the main task has not finished.
        if (operacionEnCurso || tareaActual != null && !tareaActual.isDone()) {
            return;
        }
        // Any existing result, current or stale, owns the status label, so the preparation text
        // never replaces it.
        if (ultimoResultado != null || ultimoResultadoUnificado != null || ultimoResumenUnificado != null) {
            return;
        }
        UniversoDatosAnalisis universo = obtenerUniversoSeleccionado();
        int abonados = listaAbonados.getSelectedIndices().length;
        int fuentes = listaFuentesOtras.getSelectedIndices().length;
        boolean incluirSinAsignar = chkSinAsignar != null && chkSinAsignar.isSelected();
        // This check runs before the pending checks. With custom criteria enabled and none added,
        // the pending-selection messages are never shown.
        if (criteriosPersonalizadosHabilitados() && criteriosAnalisisPersonalizados.isEmpty()) {
            // Ficha sin condiciones = sin filtro adicional. No bloquear el procesamiento.
            lblEstadoFiltros.setText("<html><b>Sin condiciones agregadas.</b><br>BELDELOR analizará todo el universo seleccionado arriba. Puede agregar criterios para acotarlo o pulsar <b>ANALIZAR</b>.</html>");
            return;
        }
        if (universo.incluyeLlamadasSmsGprs() && abonados <= 0 && !incluirSinAsignar) {
            lblEstadoFiltros.setText("<html><b>PENDIENTE:</b> seleccione al menos un abonado o marque <b>Incluir SIN ASIGNAR</b>.<br>Luego pulse <b>ANALIZAR</b>.</html>");
            return;
        }
        if (universo.incluyeOtrasFuentes() && fuentes <= 0) {
            lblEstadoFiltros.setText("<html><b>PENDIENTE:</b> seleccione al menos una fuente externa o marque <b>Seleccionar todas</b>.<br>Los reportes sin antena también son analizables.</html>");
            return;
        }
        if (universo == UniversoDatosAnalisis.LLAMADAS_SMS_GPRS) {
            // For example, 0 subscribers with SIN ASIGNAR gives "Sólo SIN ASIGNAR". 3 with SIN
            // ASIGNAR gives "3 abonado(s) + SIN ASIGNAR". 1 without it gives "1 abonado
            // seleccionado".
            String alcanceGeneral = abonados == 0 && incluirSinAsignar
                    ? "Sólo SIN ASIGNAR"
                    : incluirSinAsignar
                    ? abonados + " abonado(s) + SIN ASIGNAR"
                    : abonados == 1 ? "1 abonado seleccionado" : abonados + " abonados seleccionados";
            lblEstadoFiltros.setText("<html><b>" + alcanceGeneral + ".</b><br>SIN ASIGNAR se determina consultando las relaciones de abonados en la Base de Datos Local; no se crea un abonado ficticio.<br>Pulse <b>ANALIZAR</b>.</html>");
        } else if (universo == UniversoDatosAnalisis.OTRAS_FUENTES) {
            lblEstadoFiltros.setText("<html><b>" + fuentes + " fuente(s) externa(s) seleccionada(s).</b><br>Los registros participan aunque no informen antena, celda o coordenadas; la geografía sólo se usa cuando existe.<br>Pulse <b>ANALIZAR</b>.</html>");
        } else {
            lblEstadoFiltros.setText("<html><b>Universo combinado:</b> " + abonados + " abonado(s)" + (incluirSinAsignar ? " + SIN ASIGNAR" : "") + " y " + fuentes + " fuente(s) externa(s).<br>El resumen integrará ambos repositorios sin mover ni duplicar datos. Los registros sin antena permanecen incluidos.<br>Pulse <b>ANALIZAR</b>.</html>");
        }
    }

    private void invalidarPorCambioParametros() {
        // Changes made by the controller itself are ignored. User changes always mark the universe
        // preview pending, even when there is no result to invalidate.
        if (!actualizandoControlesInternamente) {
            marcarVistaPreviaUniversoPendiente();
        }
        if (actualizandoControlesInternamente
                || (ultimoResultado == null && ultimoResultadoUnificado == null
                && ultimoResumenUnificado == null)) {
            return;
        }
        marcarResultadoAnaliticoDesactualizado("Resultado anterior — los parámetros fueron modificados. El cálculo previo se conserva; pulse ANALIZAR para actualizarlo.");
    }

    private void marcarResultadoAnaliticoDesactualizado(String mensaje) {
        // Without any result there is nothing to mark, so the stale flag is never set on an empty
        // module.
        if (ultimoResultado == null && ultimoResultadoUnificado == null
                && ultimoResumenUnificado == null) {
            return;
        }
        resultadoAnaliticoDesactualizado = true;
        // A null message becomes "". A blank message falls back to the generic text below.
        motivoResultadoAnaliticoDesactualizado = mensaje == null
                ? ""
                : mensaje.trim();
        String idVisible = idAnalisisResultadoActual();
        // With an ID "A1" this reads "RESULTADO ANTERIOR · ACTUALIZACIÓN PENDIENTE | ID A1". With
        // no ID the suffix is omitted.
        lblContexto.setText("RESULTADO ANTERIOR · ACTUALIZACIÓN PENDIENTE"
                + (idVisible.isEmpty() ? "" : " | ID " + idVisible));
        lblEstadoFiltros.setText(motivoResultadoAnaliticoDesactualizado.isEmpty()
                ? "Resultado anterior — actualice el análisis para recalcular."
                : motivoResultadoAnaliticoDesactualizado);
        btnGenerarPaquete.setToolTipText("El resultado visible corresponde al cálculo anterior. "
                + "Actualice el análisis antes de generar el Paquete Analítico.");
        actualizarDisponibilidadAnalisis();
        actualizarEstadoAccionesCartograficas();
    }

    private String idAnalisisResultadoActual() {
        // The unified result's ID takes precedence over the base result's. The return value is
        // never null, and "" means no ID is available.
        if (ultimoResultadoUnificado != null
                && ultimoResultadoUnificado.getIdAnalisis() != null) {
            return ultimoResultadoUnificado.getIdAnalisis().trim();
        }
        if (ultimoResultado != null && ultimoResultado.getIdAnalisis() != null) {
            return ultimoResultado.getIdAnalisis().trim();
        }
        return "";
    }

    /**
     * Clears only the general analytical results. The 360 exploration and synthesis are kept, and
     * the tooltip warning about stale results is removed.
     */
    private void descartarResultadoAnaliticoVigente() {
        ultimoResultado = null;
        ultimoResultadoUnificado = null;
        ultimoResumenUnificado = null;
        seleccionCartograficaActual = null;
        resultadoAnaliticoDesactualizado = false;
        motivoResultadoAnaliticoDesactualizado = "";
        limpiarResultadosVisuales();
        actualizarDisponibilidadVistas(obtenerUniversoSeleccionado());
        lblContexto.setText("Análisis pendiente");
        btnGenerarPaquete.setToolTipText(null);
        actualizarDisponibilidadAnalisis();
    }

    public void prepararModuloParaNuevaSesionForense() {
        // The reset must run on the Swing event thread. Off-thread callers block in invokeAndWait
        // until it completes, and an interruption or failure there surfaces as
        // IllegalStateException. On the event thread the body runs directly.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(this::prepararModuloParaNuevaSesionForense);
                return;
            } catch (Exception ex) {
                throw new IllegalStateException("No se pudo establecer la frontera analítica de la nueva sesión forense.", ex);
            }
        }
        // The order matters. Tasks are stopped before results are cleared so none repopulates
        // them. Filters are reset before descartarResultadoAnaliticoVigente so view availability
        // is computed for the restored universe.
        cancelarTareasAnaliticasParaNuevaSesionForense();
        restablecerFiltros();
        descartarResultadoAnaliticoVigente();
        ultimoExplorador360 = null;
        ultimaSintesisDirigida360 = null;
        ultimoRenderGraficosDirigidos360 = null;
        limpiarTablasExplorador360();
        limpiarVisualizaciones360();
        if (cmbResultado360 != null) {
            cmbResultado360.removeAllItems();
        }
        if (lblEstadoDirigido360 != null) {
            lblEstadoDirigido360.setText("Sin análisis dirigido calculado.");
        }
        actualizarEstadoAcciones360();
        // These overwrite the texts set by descartarResultadoAnaliticoVigente with the new-session
        // wording.
        lblContexto.setText("Análisis pendiente");
        lblEstadoFiltros.setText("Nueva sesión iniciada. El módulo fue restablecido y está listo para un nuevo análisis.");
    }

    private void cancelarTareasAnaliticasParaNuevaSesionForense() {
        // Every revision counter advances before any task is cancelled. A worker that captured the
        // old value can then recognize its result as belonging to the previous session, even if it
        // finishes after cancel(true).
        revisionDatosFuente++;
        revisionRedRelacionalVisual++;
        revisionViajesCoincidentes++;
        revisionMapa360++;
        revisionMapaUnificado++;
        revisionGraficosDirigidos360++;
        if (tareaActual != null && !tareaActual.isDone()) {
            tareaActual.cancel(true);
        }
        if (tareaVistaPreviaUniversoAnalisis != null
                && !tareaVistaPreviaUniversoAnalisis.isDone()) {
            tareaVistaPreviaUniversoAnalisis.cancel(true);
        }
        if (tareaRedRelacionalVisual != null && !tareaRedRelacionalVisual.isDone()) {
            tareaRedRelacionalVisual.cancel(true);
        }
        if (tareaPaquete != null && !tareaPaquete.isDone()) {
            tareaPaquete.cancel(true);
        }
        if (tareaMapaUnificado != null && !tareaMapaUnificado.isDone()) {
            tareaMapaUnificado.cancel(true);
        }
        if (tareaViajesCoincidentes != null && !tareaViajesCoincidentes.isDone()) {
            tareaViajesCoincidentes.cancel(true);
        }
        if (tareaExplorador360 != null && !tareaExplorador360.isDone()) {
            tareaExplorador360.cancel(true);
        }
        if (tareaMapa360 != null && !tareaMapa360.isDone()) {
            tareaMapa360.cancel(true);
        }
        if (tareaGraficosDirigidos360 != null && !tareaGraficosDirigidos360.isDone()) {
            tareaGraficosDirigidos360.cancel(true);
        }
        // References are cleared only after cancelling, so later isDone() checks see no task at
        // all. Clearing first would leave the running workers unreachable and uncancelled.
        tareaActual = null;
        tareaVistaPreviaUniversoAnalisis = null;
        tareaRedRelacionalVisual = null;
        tareaPaquete = null;
        tareaMapaUnificado = null;
        tareaViajesCoincidentes = null;
        tareaExplorador360 = null;
        tareaMapa360 = null;
        tareaGraficosDirigidos360 = null;
        detenerMonitorCalculoAnalisis();
        // Reset last so actualizarControlesPorUniverso and actualizarDisponibilidadAnalisis no
        // longer treat the module as busy.
        operacionEnCurso = false;
    }

    /**
     * Public alias with the same behaviour as a full new-session reset.
     */
    public void descartarResultadosPorNuevaSesion() {
        prepararModuloParaNuevaSesionForense();
    }

    public boolean isResultadoAnaliticoDesactualizado() {
        return resultadoAnaliticoDesactualizado;
    }

    private boolean hayResultadoReportable() {
        return hayResultadoAnaliticoVigente() || hayResultadoDirigidoReportable();
    }

    private boolean hayResultadoAnaliticoVigente() {
        // A stale result is never reportable, regardless of its content.
        if (resultadoAnaliticoDesactualizado) {
            return false;
        }
        // When a unified result exists, it alone decides. It needs a summary with at least one
        // record and a completed traversal, and the base result is not consulted.
        if (ultimoResultadoUnificado != null) {
            return ultimoResultadoUnificado.getResumen() != null
                    && ultimoResultadoUnificado.getResumen().getRegistrosTotales() > 0
                    && ultimoResultadoUnificado.isRecorridoCompleto();
        }
        return ultimoResultado != null
                && ultimoResultado.getResumen() != null
                && ultimoResultado.getResumen().getEventos() > 0;
    }

    /**
     * A directed result is reportable independently of the stale flag, as long as it holds at
     * least one entity.
     */
    private boolean hayResultadoDirigidoReportable() {
        return ultimoExplorador360 != null
                && !ultimoExplorador360.getEntidades().isEmpty();
    }

    private boolean estaAnalisisDirigidoActivo() {
        // isShowing() is false whenever the 360 tab pane is not currently displayed on screen, not
        // merely when it is absent.
        return tabVistas360 != null && tabVistas360.isShowing();
    }

    private void ajustarColumnasAnaliticas() {
        // Only tables that are always assigned go in this array. The coincident-trip tables and
        // the matrix are assigned later or may be null, so each is checked separately.
        JTable[] tablas = {
            tablaContactos,
            tablaRelacionesDirectas,
            tablaContactosComunes,
            tablaContactosExclusivos,
            tablaNexos,
            tablaGeografia,
            tablaViajes,
            tablaMovilidad,
            tablaClusters,
            tablaGprs,
            tablaComparativo,
            tablaExplorador360,
            tablaRelaciones360,
            tablaTiempo360,
            tablaMovilidad360,
            tablaTecnica360,
            tablaComparador360,
            tablaHallazgosDirigido360,
            tablaCronologiaDirigida360,
            tablaViajesMapa360,
            tablaEvidencias360,
            tablaSucesiones,
            tablaCoincidencias,
            tablaAlternancias,
            tablaEvidencias,
            tablaHallazgos,
            tablaCronologia
        };
        for (JTable tabla : tablas) {
            EstiloTablaAnalisis.ajustarColumnasAlViewport(tabla);
        }
        if (tablaViajesCoincidentesVisual != null) {
            EstiloTablaAnalisis.ajustarColumnasAlViewport(tablaViajesCoincidentesVisual);
        }
        if (tablaPatronesViajesCoincidentesVisual != null) {
            EstiloTablaAnalisis.ajustarColumnasAlViewport(tablaPatronesViajesCoincidentesVisual);
        }
        if (tablaOcurrenciasPatronViajesCoincidentesVisual != null) {
            EstiloTablaAnalisis.ajustarColumnasAlViewport(tablaOcurrenciasPatronViajesCoincidentesVisual);
        }
        if (tablaGruposViajesCoincidentesVisual != null) {
            EstiloTablaAnalisis.ajustarColumnasAlViewport(tablaGruposViajesCoincidentesVisual);
        }
        if (tablaMatriz != null) {
            EstiloTablaAnalisis.ajustarColumnasAlViewport(tablaMatriz);
        }
    }

    private void instalarOrdenamientoAnalitico() {
        // The matrix table is adjusted to the viewport but gets no sorting.
        JTable[] tablas = {
            tablaContactos,
            tablaRelacionesDirectas,
            tablaContactosComunes,
            tablaContactosExclusivos,
            tablaNexos,
            tablaGeografia,
            tablaViajes,
            tablaMovilidad,
            tablaClusters,
            tablaGprs,
            tablaComparativo,
            tablaExplorador360,
            tablaRelaciones360,
            tablaTiempo360,
            tablaMovilidad360,
            tablaTecnica360,
            tablaComparador360,
            tablaHallazgosDirigido360,
            tablaCronologiaDirigida360,
            tablaViajesMapa360,
            tablaEvidencias360,
            tablaSucesiones,
            tablaCoincidencias,
            tablaAlternancias,
            tablaEvidencias,
            tablaHallazgos,
            tablaCronologia
        };
        for (JTable tabla : tablas) {
            OrdenamientoTablaAnalisis.aplicar(tabla);
        }
        if (tablaViajesCoincidentesVisual != null) {
            OrdenamientoTablaAnalisis.aplicar(tablaViajesCoincidentesVisual);
        }
        if (tablaPatronesViajesCoincidentesVisual != null) {
            OrdenamientoTablaAnalisis.aplicar(tablaPatronesViajesCoincidentesVisual);
        }
        if (tablaOcurrenciasPatronViajesCoincidentesVisual != null) {
            OrdenamientoTablaAnalisis.aplicar(tablaOcurrenciasPatronViajesCoincidentesVisual);
        }
        if (tablaGruposViajesCoincidentesVisual != null) {
            OrdenamientoTablaAnalisis.aplicar(tablaGruposViajesCoincidentesVisual);
        }
    }

    private void instalarAyudaContextual() {
        if (btnAyudaVista != null) {
            btnAyudaVista.addActionListener(e -> mostrarAyudaVistaActual());
        }
    }

    private void instalarMenusContextuales() {
        // Only this subset of tables, plus the two coincident-trip tables below, gets a context
        // menu.
        JTable[] tablas = {
            tablaContactos,
            tablaRelacionesDirectas,
            tablaContactosComunes,
            tablaContactosExclusivos,
            tablaNexos,
            tablaGeografia,
            tablaViajes,
            tablaMovilidad,
            tablaClusters,
            tablaSucesiones,
            tablaCoincidencias,
            tablaAlternancias,
            tablaHallazgos,
            tablaCronologia
        };
        for (JTable tabla : tablas) {
            instalarMenuContextual(tabla);
        }
        instalarMenuContextual(tablaViajesCoincidentesVisual);
        instalarMenuContextual(tablaOcurrenciasPatronViajesCoincidentesVisual);
    }

}
