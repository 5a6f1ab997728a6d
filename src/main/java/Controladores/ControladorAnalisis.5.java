package Controladores;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Herramientas.NormalizadorFechaHora;
import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.CriterioEspacialAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.ModoAnalisis;
import Modelo.Analisis.NivelRepresentacionAnalisis;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.FuenteOtra;
import Servicios.CacheCriteriosAnalisisPersonalizados;
import Servicios.ServicioAnalisisBase;
import Servicios.ServicioContinuidadAnaliticaForense;
import Servicios.ServicioIntegridadResultadoAnaliticoForense;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class ControladorAnalisis {

    private final JButton btnActualizar;
    private final JComboBox<String> cmbUniversoDatos;
    private final JComboBox<String> cmbRepresentacion;
    private final JList<String> listaAbonados;
    private final JCheckBox chkTodosAbonados;
    private final JCheckBox chkSinAsignar;
    private final JList<String> listaFuentesOtras;
    private final JCheckBox chkTodasFuentesOtras;
    private final JCheckBox chkTodoPeriodo;
    private final JTextField txtDesde;
    private final JTextField txtHasta;
    private final JTextField txtVentana;
    private final JTextField txtRecurrencia;
    private final JComboBox<String> cmbPerfilCalculo;
    private final JCheckBox chkAnalisisPatronesHorarios;
    private final JCheckBox chkAnalisisRelaciones;
    private final JCheckBox chkAnalisisContactos;
    private final JCheckBox chkAnalisisCoincidenciasTemporales;
    private final JCheckBox chkAnalisisCoincidenciasEspaciales;
    private final JCheckBox chkAnalisisCoincidenciasEspacioTemporales;
    private final JCheckBox chkAnalisisViajes;
    private final JCheckBox chkAnalisisIdentidadTecnica;
    private final JCheckBox chkAnalisisPerfilesHallazgos;
    private final JCheckBox chkAnalisisRedMultirrelacional;
    private final JLabel lblContexto;
    private final JLabel lblEstadoFiltros;
    private final ServicioAnalisisBase servicioAnalisis;
    private List<EntidadAnalitica> entidadesDisponibles;
    private List<FuenteOtra> fuentesOtrasDisponibles;

    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private ResumenUniversoAnaliticoUnificado ultimoResumenUnificado;
    private UniversoDatosAnalisis ultimoUniversoDatos;
    // Worker activo del análisis, para poder cancelarlo.
    private javax.swing.SwingWorker<ResultadoAnalisisUnificado, Void> tareaActual;
    // Evita que los cambios programáticos de los controles se traten como acciones del operador.
    private boolean actualizandoControlesInternamente;
    // Revisión de los datos fuente; si cambia durante el cálculo, el nuevo resultado no se aplica.
    private long revisionDatosFuente;
    private boolean resultadoAnaliticoDesactualizado;
    private String motivoResultadoAnaliticoDesactualizado = "";

    private void ejecutarEnSegundoPlano(ConfiguracionUniversoAnalitico configuracionUnificada) {
        // Snapshot of the source-data revision at launch. It is compared in done() so a result
        // computed on data that changed mid-run is never applied.
        final long revisionFuenteAlIniciar = revisionDatosFuente;
        final UniversoDatosAnalisis universo = configuracionUnificada.getUniversoDatos();
        // All calculation controls are disabled here. The button is re-enabled below as the cancel
        // action.
        setControlesCalculoHabilitados(false);
        lblContexto.setText("Calculando análisis...");
        lblEstadoFiltros.setText("Ejecutando el motor analítico único sobre el universo seleccionado.");

        tareaActual = new SwingWorker<ResultadoAnalisisUnificado, Void>() {
            @Override
            protected ResultadoAnalisisUnificado doInBackground() {
                return servicioAnalisis.ejecutarUnificado(configuracionUnificada);
            }

            @Override
            protected void done() {
                try {
                    // Cancelación: conserva el resultado anterior y la interfaz visible.
                    if (isCancelled()) {
                        lblContexto.setText("Análisis cancelado");
                        lblEstadoFiltros.setText("Análisis cancelado por el operador. No se reemplazó ningún resultado vigente.");
                        return;
                    }
                    // get() rethrows any failure of doInBackground wrapped in an
                    // ExecutionException. The cause is unwrapped in the catch.
                    ResultadoAnalisisUnificado resultadoUnificado = get();
                    // This check runs after get(). If the data changed during the run, the new
                    // result is dropped and the previous one stays on screen, marked stale. The
                    // finally block still re-enables the controls.
                    if (revisionFuenteAlIniciar != revisionDatosFuente) {
                        marcarResultadoAnaliticoDesactualizado("Resultado anterior — los datos cambiaron durante el cálculo. El resultado previo se conserva; vuelva a analizar para actualizarlo.");
                        return;
                    }
                    if (resultadoUnificado != null) {
                        ServicioIntegridadResultadoAnaliticoForense integridadForense =
                                new ServicioIntegridadResultadoAnaliticoForense();
                        // The result is registered as current before any field is assigned. If
                        // either registration throws, the catch keeps the previous result intact.
                        integridadForense.registrarResultadoVigente(resultadoUnificado);
                        // If the continuity registration fails, the integrity registration for
                        // this analysis id is withdrawn and the exception is rethrown. This leaves
                        // no result registered that was never shown.
                        try {
                            new ServicioContinuidadAnaliticaForense()
                                    .registrarAnalisisCalculado(resultadoUnificado);
                        } catch (RuntimeException ex) {
                            integridadForense.retirarResultadoVivo(
                                    resultadoUnificado.getIdAnalisis());
                            throw ex;
                        }
                    }
                    // A unified run replaces any traditional result, so both kinds of result are
                    // never held at the same time.
                    ultimoResultado = null;
                    ultimoResultadoUnificado = resultadoUnificado;
                    // A null result is accepted. The summary becomes null and the screen is
                    // cleared and redrawn from that null.
                    ultimoResumenUnificado = resultadoUnificado == null ? null : resultadoUnificado.getResumen();
                    ultimoUniversoDatos = universo;
                    resultadoAnaliticoDesactualizado = false;
                    motivoResultadoAnaliticoDesactualizado = "";
                    limpiarResultadosVisuales();
                    presentarResultadoUnificado(resultadoUnificado, universo, configuracionUnificada);
                } catch (Exception ex) {
                    // Uses the wrapped cause when present so the message shows the real failure
                    // rather than the ExecutionException.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    // The stale mark is only meaningful when an earlier result is still visible.
                    // With no previous result, only the error is shown.
                    if (ultimoResultado != null || ultimoResultadoUnificado != null) {
                        marcarResultadoAnaliticoDesactualizado("El nuevo cálculo no pudo completarse. Se conserva el resultado anterior hasta que vuelva a analizar.");
                    }
                    mostrarError("No se pudo calcular el análisis.\n\nDetalle: " +
                            (causa.getMessage() == null ? causa.toString() : causa.getMessage()));
                } finally {
                    detenerMonitorCalculoAnalisis();
                    setControlesCalculoHabilitados(true);
                    tareaActual = null;
                }
            }
        };
        // Set after the worker exists and before execute, so pressing it during the run has a task
        // to cancel.
        btnActualizar.setText("CANCELAR ANÁLISIS");
        btnActualizar.setEnabled(true);
        iniciarMonitorCalculoAnalisis();
        tareaActual.execute();
    }

    private ConfiguracionAnalisis construirConfiguracionTradicional() {
        ConfiguracionAnalisis configuracion = new ConfiguracionAnalisis();

        List<Long> idsSeleccionados = obtenerIdsSeleccionados();
        // Exactly one selected subscriber gives INDIVIDUAL. Zero or two or more give CONJUNTO, for
        // example 0 → CONJUNTO and 3 → CONJUNTO.
        ModoAnalisis modoAutomatico = idsSeleccionados.size() == 1
                ? ModoAnalisis.INDIVIDUAL
                : ModoAnalisis.CONJUNTO;

        configuracion.setModoAnalisis(modoAutomatico);
        configuracion.setNivelRepresentacion(NivelRepresentacionAnalisis.desdeTexto(valorCombo(cmbRepresentacion)));
        // The traditional configuration always uses the same-cell spatial criterion. No control
        // feeds it.
        configuracion.setCriterioEspacial(CriterioEspacialAnalisis.MISMA_CELDA);
        configuracion.setIdsAbonados(idsSeleccionados);
        configuracion.setTiposEventoIncluidos(construirTiposEventoSeleccionados());
        aplicarPeriodo(configuracion);
        configuracion.setVentanaTemporalMinutos(parsearEnteroPositivo(txtVentana.getText(), "Ventana temporal"));
        configuracion.setRecurrenciaMinima(parsearEnteroPositivo(txtRecurrencia.getText(), "Recurrencia mínima"));
        configuracion.setFamiliasAnalisis(obtenerFamiliasAnalisisSeleccionadas());
        CacheCriteriosAnalisisPersonalizados.asociar(
                configuracion,
                obtenerCriteriosAnalisisActivos());

        // Any failure loading settings falls back to kilometres and an aperture of 120. A null
        // settings object leaves both values as the configuration had them.
        try {
            AjustesUsuario ajustes = AjustesManager.cargar();
            if (ajustes != null) {
                configuracion.setRadioEnKilometros(ajustes.isRadioEnKilometros());
                configuracion.setAperturaPorDefecto(ajustes.getAperturaPorDefecto());
            }
        } catch (Exception ex) {
            configuracion.setRadioEnKilometros(true);
            configuracion.setAperturaPorDefecto(120);
        }

        return configuracion;
    }

    // ─── CONFIGURACIÓN UNIFICADA ──────────────────────────────────
    private ConfiguracionUniversoAnalitico construirConfiguracionUnificada() {
        ConfiguracionUniversoAnalitico configuracion = new ConfiguracionUniversoAnalitico();

        UniversoDatosAnalisis universo = UniversoDatosAnalisis.desdeTexto(valorCombo(cmbUniversoDatos));
        configuracion.setUniversoDatos(universo);

        configuracion.setIdsAbonados(obtenerIdsSeleccionados());
        // El contexto sin asignar solo se incluye en universos con llamadas/SMS/GPRS
        // y cuando el operador lo marca.
        ContextoSinAsignarAnalitico.establecer(configuracion,
                universo.incluyeLlamadasSmsGprs() && chkSinAsignar != null
                        && chkSinAsignar.isSelected());
        // Both the selected source ids and the "all sources" flag are passed. The flag is not
        // folded into the id list.
        configuracion.setIdsFuentesOtras(obtenerIdsFuentesSeleccionadas());
        configuracion.setIncluirTodasFuentesOtras(chkTodasFuentesOtras.isSelected());

        // Tipos de evento: siempre se incluyen todos.
        configuracion.setTiposEventoIncluidos(construirTiposEventoSeleccionados());

        // Período
        configuracion.setTodoPeriodo(chkTodoPeriodo.isSelected());
        // Dates are parsed only when the whole period is not selected. Otherwise desde and hasta
        // stay unset. Unparseable text throws, and no configuration is returned.
        if (!chkTodoPeriodo.isSelected()) {
            LocalDateTime desde = parsearFechaFiltro(txtDesde.getText());
            LocalDateTime hasta = parsearFechaFiltro(txtHasta.getText());
            configuracion.setDesde(desde);
            configuracion.setHasta(hasta);
        }

        configuracion.setVentanaTemporalMinutos(parsearEnteroPositivo(txtVentana.getText(), "Ventana temporal"));
        configuracion.setRecurrenciaMinima(parsearEnteroPositivo(txtRecurrencia.getText(), "Recurrencia mínima"));
        configuracion.setFamiliasAnalisis(obtenerFamiliasAnalisisSeleccionadas());
        CacheCriteriosAnalisisPersonalizados.asociar(
                configuracion,
                obtenerCriteriosAnalisisActivos());

        // Ajustes de usuario para espacial/legibilidad
        try {
            AjustesUsuario ajustes = AjustesManager.cargar();
            if (ajustes != null) {
                configuracion.setRadioEnKilometros(ajustes.isRadioEnKilometros());
                configuracion.setAperturaPorDefecto(ajustes.getAperturaPorDefecto());
            }
        } catch (Exception ex) {
            configuracion.setRadioEnKilometros(true);
            configuracion.setAperturaPorDefecto(120);
        }

        return configuracion;
    }


    private void instalarConfiguracionFamiliasAnalisis() {
        if (cmbPerfilCalculo != null) {
            cmbPerfilCalculo.addActionListener(e -> {
                // Ignores events raised while the controller itself is changing controls. Only
                // operator actions re-apply the profile and invalidate the result.
                if (actualizandoControlesInternamente) {
                    return;
                }
                aplicarPerfilCalculoSeleccionado();
                invalidarPorCambioParametros();
                actualizarEstadoPreparacion();
            });
        }
        JCheckBox[] controles = controlesFamiliasAnalisis();
        for (JCheckBox control : controles) {
            if (control != null) {
                control.addActionListener(e -> {
                    if (actualizandoControlesInternamente) {
                        return;
                    }
                    // The previous flag value is restored rather than reset to false, so the
                    // switch also works inside another internal update.
                    boolean anterior = actualizandoControlesInternamente;
                    actualizandoControlesInternamente = true;
                    try {
                        // Changing the profile to "Personalizado" from code would fire the combo's
                        // listener. The flag makes that listener return early, so invalidation and
                        // refresh run once, below.
                        if (cmbPerfilCalculo != null) {
                            cmbPerfilCalculo.setSelectedItem("Personalizado");
                        }
                    } finally {
                        actualizandoControlesInternamente = anterior;
                    }
                    invalidarPorCambioParametros();
                    actualizarEstadoPreparacion();
                });
            }
        }
    }

    /**
     * The ten family checkboxes. Entries may be null, and every caller skips nulls.
     */
    private JCheckBox[] controlesFamiliasAnalisis() {
        return new JCheckBox[]{
                chkAnalisisPatronesHorarios,
                chkAnalisisRelaciones,
                chkAnalisisContactos,
                chkAnalisisCoincidenciasTemporales,
                chkAnalisisCoincidenciasEspaciales,
                chkAnalisisCoincidenciasEspacioTemporales,
                chkAnalisisViajes,
                chkAnalisisIdentidadTecnica,
                chkAnalisisPerfilesHallazgos,
                chkAnalisisRedMultirrelacional
        };
    }

    /**
     * Recognised profiles, ignoring case, are "Rápido", "Todas las familias" and "Completo". Any
     * other value, such as "Personalizado", leaves the checkboxes unchanged.
     */
    private void aplicarPerfilCalculoSeleccionado() {
        String perfil = valorCombo(cmbPerfilCalculo);
        if ("Rápido".equalsIgnoreCase(perfil)) {
            aplicarFamiliasAnalisis(FamiliaAnalisisSeleccionable.rapido());
        } else if ("Todas las familias".equalsIgnoreCase(perfil)
                || "Completo".equalsIgnoreCase(perfil)) {
            aplicarFamiliasAnalisis(FamiliaAnalisisSeleccionable.todas());
        }
    }

    /**
     * A null set unchecks every family. The internal flag is raised so listeners that check it
     * treat these changes as programmatic.
     */
    private void aplicarFamiliasAnalisis(Set<FamiliaAnalisisSeleccionable> familias) {
        Set<FamiliaAnalisisSeleccionable> seleccion =
                familias == null ? Collections.emptySet() : familias;
        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            seleccionar(chkAnalisisPatronesHorarios,
                    seleccion.contains(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS));
            seleccionar(chkAnalisisRelaciones,
                    seleccion.contains(FamiliaAnalisisSeleccionable.RELACIONES));
            seleccionar(chkAnalisisContactos,
                    seleccion.contains(FamiliaAnalisisSeleccionable.CONTACTOS));
            seleccionar(chkAnalisisCoincidenciasTemporales,
                    seleccion.contains(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES));
            seleccionar(chkAnalisisCoincidenciasEspaciales,
                    seleccion.contains(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES));
            seleccionar(chkAnalisisCoincidenciasEspacioTemporales,
                    seleccion.contains(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES));
            seleccionar(chkAnalisisViajes,
                    seleccion.contains(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD));
            seleccionar(chkAnalisisIdentidadTecnica,
                    seleccion.contains(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA));
            seleccionar(chkAnalisisPerfilesHallazgos,
                    seleccion.contains(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS));
            seleccionar(chkAnalisisRedMultirrelacional,
                    seleccion.contains(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL));
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

    private void seleccionar(JCheckBox control, boolean valor) {
        if (control != null) {
            control.setSelected(valor);
        }
    }

    /**
     * An empty result means no family is checked. Null controls count as unchecked.
     */
    private EnumSet<FamiliaAnalisisSeleccionable> obtenerFamiliasAnalisisSeleccionadas() {
        EnumSet<FamiliaAnalisisSeleccionable> familias =
                EnumSet.noneOf(FamiliaAnalisisSeleccionable.class);
        agregarFamiliaSiMarcada(familias, chkAnalisisPatronesHorarios,
                FamiliaAnalisisSeleccionable.PATRONES_HORARIOS);
        agregarFamiliaSiMarcada(familias, chkAnalisisRelaciones,
                FamiliaAnalisisSeleccionable.RELACIONES);
        agregarFamiliaSiMarcada(familias, chkAnalisisContactos,
                FamiliaAnalisisSeleccionable.CONTACTOS);
        agregarFamiliaSiMarcada(familias, chkAnalisisCoincidenciasTemporales,
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES);
        agregarFamiliaSiMarcada(familias, chkAnalisisCoincidenciasEspaciales,
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES);
        agregarFamiliaSiMarcada(familias, chkAnalisisCoincidenciasEspacioTemporales,
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
        agregarFamiliaSiMarcada(familias, chkAnalisisViajes,
                FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD);
        agregarFamiliaSiMarcada(familias, chkAnalisisIdentidadTecnica,
                FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA);
        agregarFamiliaSiMarcada(familias, chkAnalisisPerfilesHallazgos,
                FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
        agregarFamiliaSiMarcada(familias, chkAnalisisRedMultirrelacional,
                FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL);
        return familias;
    }

    private void agregarFamiliaSiMarcada(EnumSet<FamiliaAnalisisSeleccionable> destino,
                                         JCheckBox control,
                                         FamiliaAnalisisSeleccionable familia) {
        if (control != null && control.isSelected()) {
            destino.add(familia);
        }
    }

    /**
     * Always returns every event type, so there is no per-type filter.
     */
    private EnumSet<TipoEventoAnalisis> construirTiposEventoSeleccionados() {
        // No hay subfiltro de tipo de evento: se incluyen todos los tipos.
        return EnumSet.allOf(TipoEventoAnalisis.class);
    }

    private void aplicarPeriodo(ConfiguracionAnalisis configuracion) {
        configuracion.setTodoPeriodo(chkTodoPeriodo.isSelected());
        if (!chkTodoPeriodo.isSelected()) {
            configuracion.setDesde(parsearFechaFiltro(txtDesde.getText()));
            configuracion.setHasta(parsearFechaFiltro(txtHasta.getText()));
        }
    }

    /**
     * Any text the normalizer cannot parse, signalled by null, becomes an IllegalArgumentException
     * that carries the recommended format.
     */
    private LocalDateTime parsearFechaFiltro(String texto) {
        LocalDateTime valor = NormalizadorFechaHora.intentarParsear(texto);
        if (valor == null) {
            throw new IllegalArgumentException("El período debe expresarse como fecha/hora válida. "
                    + "Formato recomendado: dd/MM/yyyy HH:mm:ss.");
        }
        return valor;
    }

    /**
     * Rebuilds the subscriber list and, when asked, keeps the selection by subscriber id rather
     * than by row position.
     */
    private void recargarEntidadesDisponibles(boolean conservarSeleccion) {
        // Read before the model is replaced, because JList.setModel clears the current selection.
        Set<Long> idsSeleccionados = conservarSeleccion
                ? new LinkedHashSet<>(obtenerIdsSeleccionados())
                : new LinkedHashSet<>();

        List<EntidadAnalitica> nuevas = servicioAnalisis.listarEntidadesActivas();
        DefaultListModel<String> modelo = new DefaultListModel<>();
        if (nuevas != null) {
            for (EntidadAnalitica entidad : nuevas) {
                modelo.addElement(entidad.getEtiquetaVisible());
            }
        }

        // A null service answer becomes an empty list so later index loops and lookups never see
        // null.
        this.entidadesDisponibles = nuevas == null ? new ArrayList<>() : nuevas;

        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            // La bandera interna evita que el cambio de modelo se trate como acción del operador.
            listaAbonados.setModel(modelo);

            // Con "Todos" marcado se vuelve a seleccionar todo tras recargar;
            // si no, se restaura la selección previa cuando se pide conservarla.
            if (chkTodosAbonados != null && chkTodosAbonados.isSelected()) {
                aplicarSeleccionTodosAbonados();
            } else if (conservarSeleccion && !idsSeleccionados.isEmpty()) {
                // Maps the kept ids to their rows in the new list. Subscribers that disappeared
                // drop out. If none remain, an empty array leaves nothing selected.
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < entidadesDisponibles.size(); i++) {
                    if (idsSeleccionados.contains(entidadesDisponibles.get(i).getIdAbonado())) {
                        indices.add(i);
                    }
                }
                int[] seleccion = new int[indices.size()];
                for (int i = 0; i < indices.size(); i++) {
                    seleccion[i] = indices.get(i);
                }
                listaAbonados.setSelectedIndices(seleccion);
            } else {
                listaAbonados.clearSelection();
            }
            // Realigns the "all subscribers" checkbox with whatever selection resulted from the
            // reload.
            sincronizarCheckTodosAbonadosConSeleccion();
            actualizarDisponibilidadAnalisis();
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

    /**
     * Same reload scheme as for subscribers, applied to the other sources.
     */
    private void recargarFuentesOtrasDisponibles(boolean conservarSeleccion) {
        Set<Long> idsSeleccionados = conservarSeleccion
                ? new LinkedHashSet<>(obtenerIdsFuentesSeleccionadas())
                : new LinkedHashSet<>();

        List<FuenteOtra> nuevas = servicioAnalisis.listarFuentesOtrasDisponibles();
        DefaultListModel<String> modelo = new DefaultListModel<>();
        if (nuevas != null) {
            for (FuenteOtra fuente : nuevas) {
                modelo.addElement(describirFuenteOtra(fuente));
            }
        }

        this.fuentesOtrasDisponibles = nuevas == null ? new ArrayList<>() : nuevas;

        boolean anterior = actualizandoControlesInternamente;
        actualizandoControlesInternamente = true;
        try {
            // La bandera interna evita que el cambio de modelo se trate como acción del operador.
            listaFuentesOtras.setModel(modelo);

            // "Todas las fuentes otras" manda sobre la selección previa.
            if (chkTodasFuentesOtras.isSelected()) {
                aplicarSeleccionTodasFuentesOtras();
            } else if (conservarSeleccion && !idsSeleccionados.isEmpty()) {
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < fuentesOtrasDisponibles.size(); i++) {
                    // Sources without an id are never reselected.
                    Long id = fuentesOtrasDisponibles.get(i).getIdFuente();
                    if (id != null && idsSeleccionados.contains(id)) {
                        indices.add(i);
                    }
                }
                int[] seleccion = new int[indices.size()];
                for (int i = 0; i < indices.size(); i++) {
                    seleccion[i] = indices.get(i);
                }
                listaFuentesOtras.setSelectedIndices(seleccion);
            } else {
                listaFuentesOtras.clearSelection();
            }
            sincronizarCheckTodasFuentesConSeleccion();
            actualizarDisponibilidadAnalisis();
        } finally {
            actualizandoControlesInternamente = anterior;
        }
    }

}
