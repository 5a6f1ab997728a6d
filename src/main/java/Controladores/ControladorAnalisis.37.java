package Controladores;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoContactoEntidad360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Modelo.Analisis.SolicitudExploracionEntidad360;

import Servicios.CacheConfiguracionAnalisisDirigido360;
import Servicios.ServicioExploradorEntidad360;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {
    private final JTextField txtConsulta360;
    private final JComboBox<String> cmbModo360;
    private final JComboBox<String> cmbProfundidadRed360;
    private final JTextField txtVentana360;
    private final JButton btnBuscar360;
    private final JComboBox<String> cmbResultado360;
    private final JButton btnVerRed360;
    private final JTable tablaExplorador360;
    private final JTable tablaRelaciones360;
    private final JTable tablaTiempo360;
    private final JTable tablaMovilidad360;
    private final JTable tablaTecnica360;
    private final JTable tablaComparador360;
    private final JTable tablaViajesMapa360;
    private final JLabel lblEstadoDirigido360;
    private final JCheckBox chkGeneral360;
    private final JCheckBox chkOtrasFuentes360;
    private final JCheckBox chkTodasFuentes360;
    private final ServicioExploradorEntidad360 servicioExplorador360;
    private SwingWorker<ResultadoExploracionEntidad360, Void> tareaExplorador360;
    private ResultadoExploracionEntidad360 ultimoExplorador360;
    private final Map<Integer, ResultadoAristaRedSocial360> aristasRed360PorFila;
    private final Map<Integer, ResultadoViajeEntidad360> viajes360PorFila;
    private final Map<Integer,ResultadoViajeEntidad360> viajesMapa360PorFila;
    private final Map<Integer,ResultadoComparacionEntidades360> comparaciones360PorFila;
    private final Map<Integer,String> tiposComparacion360PorFila;
    private final Map<Integer,ResultadoComparacionEntidades360>
            comparacionesRelaciones360PorFila;
    private final Map<Integer,String> tiposRelacionesComparacion360PorFila;
    private final Map<Integer,ResultadoContactoEntidad360>
            contactosRelaciones360PorFila;
    private final Map<Integer,ReferenciaRegistroAnalitico> referencias360PorFila;
    private long revisionDatosFuente;

    /**
     * The same button starts a search or cancels the one running. A press while a task is running
     * only cancels it. The next press after done() finishes starts a new search.
     */
    private void ejecutarExplorador360() {
        // The button is disabled so repeated presses do not cancel again. done() re-enables it in
        // its finally block, because cancellation also ends up there.
        if (tareaExplorador360 != null && !tareaExplorador360.isDone()) {
            if (lblEstadoDirigido360 != null) {
                lblEstadoDirigido360.setText("Cancelando búsqueda dirigida en curso...");
            }
            if (btnBuscar360 != null) {
                btnBuscar360.setEnabled(false);
            }
            // cancel(true) interrupts the background thread. done() still runs on the event thread
            // and reports that the search was cancelled, leaving ultimoExplorador360 untouched.
            tareaExplorador360.cancel(true);
            return;
        }

        try {
            SolicitudExploracionEntidad360 solicitud =
                    new SolicitudExploracionEntidad360();
            // A missing control counts as empty text, a missing window field as 10 minutes, and a
            // missing checkbox as selected.
            solicitud.setTextoTerminos(txtConsulta360 == null ? "" : txtConsulta360.getText());
            solicitud.setModo(ModoExploracionEntidad360.desdeTexto(
                    valorCombo(cmbModo360)));
            solicitud.setProfundidadRed(parsearEnteroPositivo(
                    valorCombo(cmbProfundidadRed360), "La profundidad de la red social"));
            solicitud.setVentanaTemporalMinutos(parsearEnteroPositivo(
                    txtVentana360 == null ? "10" : txtVentana360.getText(),
                    "La ventana temporal del ANÁLISIS DIRIGIDO"));
            solicitud.setIncluirGeneral(chkGeneral360 == null
                    || chkGeneral360.isSelected());
            solicitud.setIncluirOtrasFuentes(chkOtrasFuentes360 == null
                    || chkOtrasFuentes360.isSelected());
            solicitud.setIncluirTodasFuentesOtras(chkTodasFuentes360 == null
                    || chkTodasFuentes360.isSelected());
            solicitud.setIdsFuentesOtras(obtenerIdsFuentes360Seleccionadas());
            try {
                // If cargar returns null, the request keeps its own defaults. Only a thrown
                // exception applies km = true and an opening of 120.
                AjustesUsuario ajustes360 = AjustesManager.cargar();
                if (ajustes360 != null) {
                    solicitud.setRadioEnKilometros(ajustes360.isRadioEnKilometros());
                    solicitud.setAperturaPorDefecto(ajustes360.getAperturaPorDefecto());
                }
            } catch (Exception ignore) {
                // Valores por defecto si no se pueden cargar los ajustes.
                solicitud.setRadioEnKilometros(true);
                solicitud.setAperturaPorDefecto(120);
            }
            ConfiguracionAnalisisDirigido360 configuracionDirigida =
                    construirConfiguracionDirigida360();
            CacheConfiguracionAnalisisDirigido360.registrarSolicitud(
                    solicitud, configuracionDirigida);
            // validar and the parsers throw IllegalArgumentException, which the outer catch shows.
            // No worker is started and the buttons keep their state.
            solicitud.validar();

            // The button stays enabled with the CANCELAR label, so the next press reaches the
            // cancel branch above.
            if (btnBuscar360 != null) {
                btnBuscar360.setEnabled(true);
                btnBuscar360.setText("CANCELAR");
            }
            if (btnVerRed360 != null) {
                btnVerRed360.setEnabled(false);
            }
            if (cmbResultado360 != null) {
                cmbResultado360.setEnabled(false);
            }

            // Both values are captured on the event thread when the search starts. done() compares
            // the revision with the current one, and it picks the cancellation message by whether
            // an earlier result existed.
            final boolean habiaResultadoAnterior = ultimoExplorador360 != null;
            final long revisionFuenteAlIniciar = revisionDatosFuente;
            tareaExplorador360 = new SwingWorker<ResultadoExploracionEntidad360, Void>() {
                @Override
                protected ResultadoExploracionEntidad360 doInBackground() {
                    // This runs off the event thread and only uses the request built before
                    // execute().
                    return servicioExplorador360.ejecutar(solicitud);
                }

                @Override
                protected void done() {
                    try {
                        if (isCancelled()) {
                            if (lblEstadoDirigido360 != null) {
                                lblEstadoDirigido360.setText(habiaResultadoAnterior
                                        ? "Búsqueda cancelada · el resultado anterior se conserva."
                                        : "Búsqueda cancelada · sin resultado dirigido vigente.");
                            }
                            return;
                        }
                        // get() rethrows a failure of the service wrapped in an exception. The
                        // catch below reports it and leaves the previous result in place.
                        ResultadoExploracionEntidad360 nuevoResultado = get();
                        // If the source data revision changed while the search ran, the new result
                        // is thrown away and the previous result stays current.
                        if (revisionFuenteAlIniciar != revisionDatosFuente) {
                            if (lblEstadoDirigido360 != null) {
                                lblEstadoDirigido360.setText(
                                        "Los datos cambiaron durante la búsqueda. "
                                                + "El resultado calculado fue descartado.");
                            }
                            return;
                        }
                        // This must be assigned before presentarExplorador360, because
                        // actualizarVistaExplorador360 reads the field rather than the argument.
                        ultimoExplorador360 = nuevoResultado;
                        limpiarVisualizaciones360();
                        presentarExplorador360(ultimoExplorador360);
                        if (lblEstadoDirigido360 != null) {
                            lblEstadoDirigido360.setText(
                                    "Resultado vigente · "
                                    + ultimoExplorador360.getRegistrosRecorridos()
                                    + " registro(s) recorridos · "
                                    + describirAlcanceExplorador360(ultimoExplorador360)
                                    + " · " + describirConfiguracionDirigida360(
                                            ultimoExplorador360));
                        }
                        actualizarEstadoAcciones360();
                    } catch (Exception ex) {
                        mostrarError("No se pudo completar el ANÁLISIS DIRIGIDO.\n\n"
                                + "Detalle: " + mensajeCausa(ex)
                                + (habiaResultadoAnterior
                                ? "\n\nEl resultado anterior se conserva sin cambios."
                                : ""));
                    } finally {
                        // This runs after success, cancellation, discard and error alike. Clearing
                        // tareaExplorador360 makes the next press start a new search instead of
                        // cancelling.
                        if (btnBuscar360 != null) {
                            btnBuscar360.setText("ANALIZAR");
                            btnBuscar360.setEnabled(true);
                        }
                        if (cmbResultado360 != null) {
                            cmbResultado360.setEnabled(true);
                        }
                        tareaExplorador360 = null;
                        actualizarEstadoRed360();
                    }
                }
            };
            tareaExplorador360.execute();
        } catch (IllegalArgumentException ex) {
            mostrarError(ex.getMessage());
        }
    }


    /**
     * Example: general and other sources both included, not all others, with 3 ids gives
     * "LLAMADAS/SMS/GPRS + 3 OTRAS FUENTES seleccionada(s)". A null result gives "Sin resultado
     * vigente".
     */
    private String describirAlcanceExplorador360(ResultadoExploracionEntidad360 resultado) {
        if (resultado == null) return "Sin resultado vigente";

        boolean general = resultado.isIncluirGeneral();
        boolean otras   = resultado.isIncluirOtrasFuentes();

        if (general && otras) {
            if (!resultado.isIncluirTodasFuentesOtras()) {
                return "LLAMADAS/SMS/GPRS + "
                        + resultado.getIdsFuentesOtras().size() + " OTRAS FUENTES seleccionada(s)";
            }
            return "LLAMADAS/SMS/GPRS + todas las OTRAS FUENTES";
        } else if (general) {
            return "LLAMADAS/SMS/GPRS";
        } else if (otras) {
            if (resultado.isIncluirTodasFuentesOtras()) {
                return "Todas las OTRAS FUENTES";
            }
            return resultado.getIdsFuentesOtras().size() + " OTRAS FUENTES seleccionada(s)";
        }
        return "Sin fuentes";
    }

    private String describirConfiguracionDirigida360(
            ResultadoExploracionEntidad360 resultado) {
        ConfiguracionAnalisisDirigido360 c =
                CacheConfiguracionAnalisisDirigido360.obtenerResultado(resultado);
        String periodo = c.isTodoPeriodo()
                ? "todo el período" : "período acotado";
        return periodo + " · "
                + c.getTiposEventoIncluidos().size() + " tipo(s) · "
                + c.getFamilias().size() + " familia(s)";
    }

    /**
     * In entity mode the combo index matches the index in getEntidades().
     * actualizarVistaExplorador360 uses it for both entidades and redes. CONJUNTO gets a single
     * item.
     */
    private void presentarExplorador360(ResultadoExploracionEntidad360 resultado) {
        // Se limpia antes de agregar para que no queden entidades de una consulta anterior.
        if (cmbResultado360 != null) {
            cmbResultado360.removeAllItems();
            if (resultado != null) {
                if (resultado.getModo() == ModoExploracionEntidad360.CONJUNTO) {
                    cmbResultado360.addItem("CONJUNTO / CORRELACIONADO");
                } else {
                    for (ResultadoEntidad360 e : resultado.getEntidades()) {
                        cmbResultado360.addItem(e.getEntidadVisible() + "  ["
                                + e.getTipo().getTextoVisible() + "]");
                    }
                }
            }
            // Selecting the first item makes the view show entity 0 by default.
            if (cmbResultado360.getItemCount() > 0) {
                cmbResultado360.setSelectedIndex(0);
            }
        }
        actualizarVistaExplorador360();
        actualizarEstadoAcciones360();
    }

    private void actualizarVistaExplorador360() {
        limpiarTablasExplorador360();
        if (tablaExplorador360 == null) return;
        DefaultTableModel m = modelo(tablaExplorador360);

        // With no entities the tables stay empty after the clear above. Only the network state is
        // refreshed.
        if (ultimoExplorador360 == null || ultimoExplorador360.getEntidades().isEmpty()) {
            actualizarEstadoRed360();
            return;
        }
        if (ultimoExplorador360.getModo() == ModoExploracionEntidad360.CONJUNTO) {
            // En conjunto se muestran todos los perfiles y las correlaciones completas.
            for (ResultadoEntidad360 e : ultimoExplorador360.getEntidades()) {
                agregarPerfilExplorador360(m, e, true);
            }
            for (String correlacion : ultimoExplorador360.getCorrelacionesConjuntas()) {
                m.addRow(new Object[]{"CONJUNTO", "Correlación", "Cruce entre entidades", "Detectado", correlacion});
            }
            agregarComparaciones360(m, ultimoExplorador360.getComparaciones());
            agregarResumenRed360(m, ultimoExplorador360.getRedes(), true, 0);
            m.addRow(new Object[]{"CONJUNTO", "Cobertura", "Registros recorridos",
                ultimoExplorador360.getRegistrosRecorridos(),
                describirAlcanceExplorador360(ultimoExplorador360)});
        } else {
            // An out-of-range index, for example -1 when nothing is selected, falls back to 0. The
            // check above guarantees that entity 0 exists.
            int indice = cmbResultado360 == null ? 0 : cmbResultado360.getSelectedIndex();
            if (indice < 0 || indice >= ultimoExplorador360.getEntidades().size()) {
                indice = 0;
            }
            agregarPerfilExplorador360(m, ultimoExplorador360.getEntidades().get(indice), false);
            // redes can be shorter than entidades. A missing network yields an empty summary
            // instead of an exception.
            ResultadoRedSocialMultisalto360 red = indice < ultimoExplorador360.getRedes().size()
                    ? ultimoExplorador360.getRedes().get(indice) : null;
            agregarResumenRed360(m, red == null ? Collections.<ResultadoRedSocialMultisalto360>emptyList()
                    : Collections.singletonList(red), false, indice);
        }
        distribuirResultadosExplorador360();
        actualizarSintesisDirigida360();
        actualizarGraficosDirigidos360();
        actualizarEstadoRed360();
    }

    /**
     * The row maps are keyed by table row index, so they are cleared together with the tables. A
     * map left filled would point new rows at old objects.
     */
    private void limpiarTablasExplorador360() {
        aristasRed360PorFila.clear();
        viajes360PorFila.clear();
        viajesMapa360PorFila.clear();
        comparaciones360PorFila.clear();
        tiposComparacion360PorFila.clear();
        comparacionesRelaciones360PorFila.clear();
        tiposRelacionesComparacion360PorFila.clear();
        contactosRelaciones360PorFila.clear();
        referencias360PorFila.clear();
        if (tablaExplorador360 != null) modelo(tablaExplorador360).setRowCount(0);
        if (tablaRelaciones360 != null) modelo(tablaRelaciones360).setRowCount(0);
        if (tablaTiempo360 != null) modelo(tablaTiempo360).setRowCount(0);
        if (tablaMovilidad360 != null) modelo(tablaMovilidad360).setRowCount(0);
        if (tablaTecnica360 != null) modelo(tablaTecnica360).setRowCount(0);
        if (tablaComparador360 != null) modelo(tablaComparador360).setRowCount(0);
        if (tablaViajesMapa360 != null) modelo(tablaViajesMapa360).setRowCount(0);
        limpiarSintesisDirigida360();
    }


    /**
     * tablaExplorador360 is not cleared here because its rows are added before this call.
     */
    private void distribuirResultadosExplorador360() {
        aristasRed360PorFila.clear();
        viajes360PorFila.clear();
        comparaciones360PorFila.clear();
        tiposComparacion360PorFila.clear();
        comparacionesRelaciones360PorFila.clear();
        tiposRelacionesComparacion360PorFila.clear();
        contactosRelaciones360PorFila.clear();
        // Vistas que se arman a partir de todas las entidades del resultado actual.
        if (tablaRelaciones360 != null) modelo(tablaRelaciones360).setRowCount(0);
        if (tablaTiempo360 != null) modelo(tablaTiempo360).setRowCount(0);
        if (tablaMovilidad360 != null) modelo(tablaMovilidad360).setRowCount(0);
        if (tablaTecnica360 != null) modelo(tablaTecnica360).setRowCount(0);
        if (tablaComparador360 != null) modelo(tablaComparador360).setRowCount(0);

        // Time, mobility and technical tables receive rows for every entity, not just the one
        // selected in the combo.
        for (ResultadoEntidad360 entidad : entidadesResultado360Actual()) {
            if (entidad == null) continue;
            String visible = entidad.getEntidadVisible();

            if (tablaTiempo360 != null) {
                DefaultTableModel mt = modelo(tablaTiempo360);
                mt.addRow(new Object[]{visible, "Temporal", "Período observado",
                        fecha(entidad.getPrimera()) + " — " + fecha(entidad.getUltima()),
                        entidad.getDiasActivos() + " día(s) activo(s)"});
                mt.addRow(new Object[]{visible, "Temporal", "Registros con presencia",
                        entidad.getRegistros(),
                        "GENERAL: " + entidad.getGeneral() + " · OTRAS FUENTES: " + entidad.getOtrasFuentes()});
                mt.addRow(new Object[]{visible, "Temporal", "Horarios frecuentes",
                        entidad.getHorariosFrecuentes(),
                        "Franjas con mayor cantidad de registros de la entidad"});
                mt.addRow(new Object[]{visible, "Temporal", "LLAMADAS / SMS / GPRS / OTROS",
                        entidad.getLlamadas() + " / " + entidad.getSms() + " / "
                                + entidad.getGprs() + " / " + entidad.getOtros(),
                        "Distribución de los tipos habilitados en la configuración dirigida"});
            }

            if (tablaMovilidad360 != null) {
                DefaultTableModel mm = modelo(tablaMovilidad360);
                mm.addRow(new Object[]{visible, "Geografía", "Celdas / localidades / provincias",
                        entidad.getCeldas() + " / " + entidad.getLocalidades() + " / "
                                + entidad.getProvincias(),
                        entidad.getCeldas() == 0
                                ? "Sin geografía suficiente o no aplicable"
                                : "Presencia geográfica observada; una celda no equivale a una posición GPS"});
                mm.addRow(new Object[]{visible, "Movilidad", "Viajes / desplazamientos relevantes",
                        entidad.getViajesTotales(),
                        entidad.isViajesTruncados()
                                ? "La tabla visual está acotada; el total analítico se conserva"
                                : "Todos los viajes materializados para esta vista se listan debajo"});
            }

            if (tablaTecnica360 != null) {
                DefaultTableModel mt = modelo(tablaTecnica360);
                agregarIdentidadesTecnicas360(mt, visible, "IMEI", entidad.getImei(),
                        "Identificador técnico observado en registros asociados");
                agregarIdentidadesTecnicas360(mt, visible, "IMSI", entidad.getImsi(),
                        "Identificador técnico observado en registros asociados");
                agregarIdentidadesTecnicas360(mt, visible, "IP", entidad.getIp(),
                        "Una IP compartida/dinámica no identifica por sí sola a una persona");
                // The placeholder row is added only when IMEI, IMSI and IP are all empty.
                if (entidad.getImei().isEmpty()
                        && entidad.getImsi().isEmpty()
                        && entidad.getIp().isEmpty()) {
                    mt.addRow(new Object[]{visible, "Identidad técnica", "Sin datos", "—",
                            "No se observaron IMEI, IMSI o IP dentro del universo dirigido efectivo"});
                }
            }
        }

        for (ResultadoComparacionEntidades360 comparacion
                : (ultimoExplorador360 == null ? Collections.<ResultadoComparacionEntidades360>emptyList()
                : ultimoExplorador360.getComparaciones())) {
            if (comparacion == null) continue;
            // A comparison row goes to every table whose keywords match column 2. "coincidencia
            // espacio-temporal" matches both time and mobility. Each table gets its own copy of
            // the row array.
            for (Object[] fila : construirFilasComparacion360(comparacion)) {
                String dato = fila[2] == null ? "" : fila[2].toString();
                // Locale.ROOT keeps the lowercase mapping independent of the user's locale, so the
                // accented keywords below match consistently.
                String datoLower = dato.toLowerCase(Locale.ROOT);
                if (tablaTiempo360 != null && (datoLower.contains("coincidencia temporal")
                        || datoLower.contains("espacio-temporal"))) {
                    modelo(tablaTiempo360).addRow(fila.clone());
                }
                if (tablaMovilidad360 != null && (datoLower.contains("movilidad correlacionada")
                        || datoLower.contains("coincidencia espacial histórica")
                        || datoLower.contains("coincidencia espacio-temporal")
                        || datoLower.contains("contextos espaciales"))) {
                    modelo(tablaMovilidad360).addRow(fila.clone());
                }
                if (tablaTecnica360 != null && datoLower.contains("identidad técnica")) {
                    modelo(tablaTecnica360).addRow(fila.clone());
                }
                // El comparador recibe todas las filas y mapea cada una a su comparación.
                if (tablaComparador360 != null) {
                    DefaultTableModel mc = modelo(tablaComparador360);
                    // The row count read before addRow is the index of the row being added. That
                    // index keys both comparator maps.
                    int filaComparador = mc.getRowCount();
                    mc.addRow(fila.clone());
                    comparaciones360PorFila.put(filaComparador, comparacion);
                    tiposComparacion360PorFila.put(filaComparador, dato);
                }
            }
        }

        // The loaders run after the maps were cleared above, so they rebuild their own row
        // mappings.
        cargarRelacionesRed360();
        cargarViajesMovilidad360();
        cargarViajesMapa360();
        actualizarEstadoComparador360();
    }

}
